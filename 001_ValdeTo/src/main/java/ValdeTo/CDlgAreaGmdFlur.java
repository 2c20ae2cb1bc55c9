package ValdeTo;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;

/**
 * Keeps its table in a static field shared by all instances, so only the first dialog queries the
 * database. The Geo variant keeps its own.
 */
public class CDlgAreaGmdFlur extends CDlgArea
{
	// Data
	public String GkzStr               = "";        // iso string type of GmdCode
	public String GmdStr               = "";        // Name of the selected community
	// Private data
	private static CTableView GmdTableFlur = null;  // Static read GmdTable buffer for continued usage

	public CDlgAreaGmdFlur(CMainFrame MainFrame, String Title)
	{
		// Get data source for flur
		super(MainFrame, Title, "res_areagmd.gif", MainFrame.GetDfkConnect());
	}

	// Set table
	public void SetCachedTable(CTableView CachedTable)
	{
		GmdTableFlur = CachedTable;
	}

	// Return table
	public CTableView GetCachedTable()
	{
		return(GmdTableFlur);
	}

	// Returns an Abstract (more or less general) SQL string for dbType
	public String GetAbstractSql(int DatabaseType)
	{
		String Schema = "RIS.";
		// Database types 2 and 5 use no schema prefix.
		if ((DatabaseType == 2) || (DatabaseType == 5))
			Schema = "";

		int Epsg = DlgExt.MainFrame.MainExtension.GetFlstEPSG();
		// The column order CODE, NAME, then four coordinates must match indexes 0 to 5 in
		// SetSelectedValues. Every row has a non-null CODE and NAME.
		String Sql = "Select CODE,NAME" + DlgExt.SqlBiasedBBox( new String[] {"XLU", "YLU", "XRO"}, Epsg) + ",YRO from " + Schema + "GEM where CODE is not NULL and NAME is not NULL";
		return(Sql);
	}

	// Set column information for table
	public void SetColumnInfo()
	{
		int MaxWidth    = GmdTableFlur.GetMaxViewWidth(GmdTableFlur.getRowCount());
		int TxtWidth    = 250;
		int IdWidth     = DlgExt.UIScaler.ScaleInt(52);
		// Code gets 52 scaled px and the name gets the rest, e.g. 302 - 52 = 250, the same as the
		// fallback.
		if (MaxWidth > 0)
			TxtWidth = MaxWidth - IdWidth;
		// Hides the coordinate columns in the view. The model keeps them for SetSelectedValues.
		GmdTableFlur.RemoveColumns(2, 5);
		GmdTableFlur.SetColumnInfo(0, "Code",     IdWidth);
		GmdTableFlur.SetColumnInfo(1, "Gemeinde", TxtWidth);
		GmdTableFlur.SetSortedColumn(1, SortOrder.ASCENDING);
	}

	// Table row has been selected 
	public void SetSelectedValues(int SelectedViewRow)
	{
		TableModel TabModel = GmdTableFlur.getModel();
		// View rows differ from model rows because the table is sorted by name.
		int ModRow = GmdTableFlur.convertRowIndexToModel(SelectedViewRow);

		// Gkz without leading zeros
		GkzStr = String.valueOf(new Double(DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 0))).intValue());
		GmdStr = TabModel.getValueAt(ModRow, 1).toString();
		GeoPt1X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 2));
		GeoPt1Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 3));
		GeoPt2X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 4));
		GeoPt2Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 5));
	}
}
