/*
 * Offers the TK50 sheets as a name and code list and converts a chosen sheet into the rectangle
 * from GeoPt1 to GeoPt2 held in the inherited fields. GetAbstractSql builds the query,
 * SetColumnInfo narrows and sorts the shown columns, and SetSelectedValues reads the corners of
 * the picked row. All three work on the static TK50Table shared by every instance.
 */
package ValdeTo;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;

// CDlgCards50 - Dialog mit TK50-Tabelle
public class CDlgCards50 extends CDlgArea
{
	private static CTableView TK50Table = null;

// CTor
	public CDlgCards50(CMainFrame MainFrame, String Title)
	{ super(MainFrame, Title, "res_cards50.gif", MainFrame.GetGeoConnect()); }

// SetCachedTable
	public void SetCachedTable(CTableView CachedTable)
	{ TK50Table = CachedTable; }

// GetCachedTable
	public CTableView GetCachedTable()
	{ return(TK50Table); }

// GetAbstractSql
	public String GetAbstractSql(int SqlDbType)
	{
	String Schema = "RIS.";
	String Sql = "";

		// For SqlDbType 2 and 5 the query names the table plain TK50, for any other type RIS.TK50.
		if ((SqlDbType == 2)||(SqlDbType == 5)) // Datenbanktypen ohne Schema-Praefix
			Schema = "";
		int Epsg = DlgExt.MainFrame.MainExtension.GetGeoEPSG();
		Sql  = "Select NAME,CODE" + DlgExt.SqlBiasedBBox(new String[] {"XLU","XLO","XRO","XRU"},Epsg);
		Sql += ",YLU,YLO,YRO,YRU from " + Schema + "TK50 ";
		Sql += "where NAME is not NULL and XLU is not NULL and XLU <> 0";
		return(Sql);
	}

// SetColumnInfo
	public void SetColumnInfo()
	{
	int MaxWidth = TK50Table.GetMaxViewWidth(TK50Table.getRowCount());
	int TxtWidth = 246;
	int IdWidth = DlgExt.UIScaler.ScaleInt(56);

		if (MaxWidth > 0)
			TxtWidth = MaxWidth-IdWidth;

		TK50Table.RemoveColumns(2,9);
		TK50Table.SetColumnInfo(0,"Name",TxtWidth);
		TK50Table.SetColumnInfo(1,"Code",IdWidth);
		TK50Table.SetSortedColumn(1,SortOrder.ASCENDING);
	}

// SetSelectedValues
	public void SetSelectedValues(int SelectedViewRow)
	{
	TableModel TabModel = TK50Table.getModel();
	int ModRow = TK50Table.convertRowIndexToModel(SelectedViewRow);

		// GeoPt1X is the smaller of the first two X columns and GeoPt2X the larger of the last
		// two. GeoPt1Y takes the smaller of YLU and YRU and GeoPt2Y the larger of YLO and YRO,
		// e.g. YLU 5 and YRU 4 give GeoPt1Y 4.
		GeoPt1X = Math.min(DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow,2)),DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow,3)));
		GeoPt1Y = Math.min(DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow,6)),DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow,9)));
		GeoPt2X = Math.max(DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow,4)),DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow,5)));
		GeoPt2Y = Math.max(DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow,7)),DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow,8)));
	}
}
