package ValdeTo;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;

/**
 * Works like the Flur variant, but with its own static cache and the geo data source. It also
 * keeps the code as an int.
 */
public class CDlgAreaGmdGeo extends CDlgArea
{
	// Data
	public int GmdCode                 = -1;        // Code of the selected community
	public String GkzStr               = "";        // iso string type of GmdCode
	public String GmdStr               = "";        // Name of the selected community
	// Private data
	private static CTableView GmdTableGeo = null;   // Static read GmdTable buffer for continued usage

	public CDlgAreaGmdGeo(CMainFrame MainFrame, String Title)
	{
		// Get data source for geo data
		super(MainFrame, Title, "res_areagmd.gif", MainFrame.GetGeoConnect());
	}

	// Set table
	public void SetCachedTable(CTableView CachedTable)
	{
		GmdTableGeo = CachedTable;
	}

	// Return table
	public CTableView GetCachedTable()
	{
		return(GmdTableGeo);
	}

	// Returns an Abstract (more or less general) SQL string for dbType
	public String GetAbstractSql(int DatabaseType)
	{
		String Schema = "RIS.";
		if ((DatabaseType == 2) || (DatabaseType == 5))
			Schema = "";

		int Epsg = DlgExt.MainFrame.MainExtension.GetGeoEPSG();
		// Unlike the Flur query, rows are limited by GetGkzWhere on CODE and must have a non-null,
		// nonzero XLU. So every listed area has a lower-left X.
		String Sql = "Select CODE,NAME" + DlgExt.SqlBiasedBBox( new String[] {"XLU", "YLU", "XRO"}, Epsg) + ",YRO from " + Schema + "GEM where " + DlgExt.MainFrame.GetGkzWhere("CODE") + " and NAME is not NULL and XLU is not NULL and XLU <> 0";
		return(Sql);
	}

	// Set column information for table
	public void SetColumnInfo()
	{
		int MaxWidth    = GmdTableGeo.GetMaxViewWidth(GmdTableGeo.getRowCount());
		int TxtWidth    = 250;
		int IdWidth     = DlgExt.UIScaler.ScaleInt(52);
		// Code gets 52 scaled px and the name gets the rest, e.g. 302 - 52 = 250.
		if (MaxWidth > 0)
			TxtWidth = MaxWidth - IdWidth;
		// Hides the coordinate columns in the view. The model keeps them for SetSelectedValues.
		GmdTableGeo.RemoveColumns(2, 5);
		GmdTableGeo.SetColumnInfo(0, "Code",     IdWidth);
		GmdTableGeo.SetColumnInfo(1, "Gemeinde", TxtWidth);
		GmdTableGeo.SetSortedColumn(1, SortOrder.ASCENDING);
	}

	// Table row has been selected 
	public void SetSelectedValues(int SelectedViewRow)
	{
		TableModel TabModel = GmdTableGeo.getModel();
		// Needed because sorting by name reorders the view rows.
		int ModRow = GmdTableGeo.convertRowIndexToModel(SelectedViewRow);

		// Gkz without leading zeros
		GmdCode = new Double(DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 0))).intValue();
		GkzStr = String.valueOf(GmdCode);
		GmdStr = TabModel.getValueAt(ModRow, 1).toString();
		GeoPt1X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 2));
		GeoPt1Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 3));
		GeoPt2X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 4));
		GeoPt2Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(ModRow, 5));
	}
}
