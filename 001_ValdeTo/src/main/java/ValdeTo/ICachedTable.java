/*
 * Declares storage of a cached CTableView plus SQL, column info and selected-row values.
 */
package ValdeTo;

public interface ICachedTable
{
	public void SetCachedTable(CTableView Table);
	public CTableView GetCachedTable();

	public String GetAbstractSql(int Flag);
	public void SetColumnInfo();
	public void SetSelectedValues(int SelRow);
}
