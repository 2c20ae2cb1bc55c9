/*
 * Shows the rows of the GEMARK table as a code and name list and turns the chosen row into a map
 * rectangle. GetAbstractSql builds a query whose columns 2 to 5 hold the bounding box.
 * SetColumnInfo takes those columns out of the view and sorts by name. SetSelectedValues then
 * reads them back from the model into GeoPt1 and GeoPt2.
 */
package ValdeTo;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;

//===========================================================================

public class        CDlgAreaGmk extends CDlgArea
{
        /**
         * Static, so every instance of this dialog shares one cached table until SetCachedTable
         * replaces it.
         */
        private static  CTableView      GmkTable = null;           // Cached Table

//===========================================================================

public CDlgAreaGmk(CMainFrame MainFrame,String Title)
{
        super(MainFrame, Title, "res_areagmk.gif", MainFrame.GetGeoConnect());
}

//  Put the table view to the cache or get it from there.
//---------------------------------------------------------------------------

@Override public void SetCachedTable(CTableView CachedTable) {GmkTable = CachedTable;}
@Override public CTableView GetCachedTable() {return GmkTable;}

//  Create abstract SQL code for gmk table
//---------------------------------------------------------------------------

@Override
public String GetAbstractSql(int DatabaseType)
{
        String First, Sql;

        First = "RIS.";
        // Database types 2 and 5 use bare table names; every other type gets the RIS. prefix.
        if ((DatabaseType == 2) || (DatabaseType == 5))
                First  = "";

        int Epsg = DlgExt.MainFrame.MainExtension.GetGeoEPSG();
        // Distinct collapses the duplicates the outer join gives when one GMKG_SCHL has several
        // GEM_GEMARK rows matching the GetGkzWhere filter. Rows with no name, or with a missing or
        // zero XLU, are dropped.
        Sql = "Select distinct GEMARK.GMKG_SCHL,GEMARK.GMKG_NAME" + DlgExt.SqlBiasedBBox(new String[] {"XLU","YLU","XRO"}, Epsg) + ",YRO from " +
        First + "GEMARK left outer Join " + First + "GEM_GEMARK on GEMARK.GMKG_SCHL=GEM_GEMARK.GMKG_SCHL where " + DlgExt.MainFrame.GetGkzWhere("GEM_GEMARK.GKZ") +
        " and GEMARK.GMKG_NAME is not NULL and XLU is not NULL and XLU <> 0";

        return (Sql);
}

//  Define number and title for columns
//---------------------------------------------------------------------------

@Override
public void SetColumnInfo()
    {
        int      MaxWidth,TxtWidth,IdWidth;

        MaxWidth = GmkTable.GetMaxViewWidth(GmkTable.getRowCount());
        TxtWidth = 250; IdWidth = DlgExt.UIScaler.ScaleInt(52);
        // Example: a view width of 400 and an IdWidth of 52 give the name column 348. A width of 0
        // or less keeps 250.
        if (MaxWidth > 0) TxtWidth = MaxWidth - IdWidth;
        GmkTable.RemoveColumns(2, 5);
        GmkTable.SetColumnInfo(0,"Code", IdWidth);
        GmkTable.SetColumnInfo(1,"Gemarkung",TxtWidth);
        GmkTable.SetSortedColumn(1, SortOrder.ASCENDING);
    }

//  Extract column values of selected row from table into class members.
//---------------------------------------------------------------------------

@Override
public void SetSelectedValues(int SelectedViewRow)
    {
        TableModel TabModel = GmkTable.getModel();
        // The view is sorted on the name column, so the view row must be mapped to its model row
        // before reading.
        SelectedViewRow = GmkTable.convertRowIndexToModel(SelectedViewRow);

        GeoPt1X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,2)); GeoPt1Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,3));
        GeoPt2X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,4)); GeoPt2Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,5));
    }

//===========================================================================
}
