/*
 * Shows every REGION row that has a name and a non-zero XLU as a code and name list, with no area
 * filter, and turns the chosen row into a map rectangle. Bounding-box values sit in query columns
 * 2 to 5. These columns are removed from the view, and SetSelectedValues reads them from the model
 * into GeoPt1 and GeoPt2.
 */
package ValdeTo;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;

//===========================================================================

public class        CDlgAreaRio extends CDlgArea
{
        /**
         * Class-wide cache of the loaded table, shared by all instances.
         */
        private static  CTableView      RioTable = null;           // Cached Table

//===========================================================================

public CDlgAreaRio(CMainFrame MainFrame,String Title)
{
        super(MainFrame, Title, "res_areario.gif", MainFrame.GetGeoConnect());
}

//  Put the table view to the cache or get it from there.
//---------------------------------------------------------------------------

@Override public void SetCachedTable(CTableView CachedTable) {RioTable = CachedTable;}
@Override public CTableView GetCachedTable() {return RioTable;}

//  Create abstract SQL code
//---------------------------------------------------------------------------

@Override
public String GetAbstractSql(int DatabaseType)
{
        String First,Sql;

        First = "RIS.";Sql="";
        // Only types 2 and 5 drop the RIS. schema prefix.
        if ((DatabaseType == 2) || (DatabaseType == 5))
                First  = "";

        int Epsg = DlgExt.MainFrame.MainExtension.GetGeoEPSG();
        // Unlike the other area lists, the region list has no GetGkzWhere or GetLkrWhere
        // restriction. The trailing YRO completes the four corner columns at positions 2 to 5.
        Sql = "Select CODE,NAME" + DlgExt.SqlBiasedBBox(new String[] {"XLU","YLU","XRO"}, Epsg) + ",YRO from " +
        First + "REGION where NAME is not NULL and XLU is not NULL and XLU <> 0";

        return (Sql);
}

//  Define number and title for columns
//---------------------------------------------------------------------------

@Override
public void SetColumnInfo()
    {
        int      MaxWidth,TxtWidth,IdWidth;

        MaxWidth = RioTable.GetMaxViewWidth(RioTable.getRowCount());
        TxtWidth = 250; IdWidth = DlgExt.UIScaler.ScaleInt(52);
        // A positive MaxWidth of 320 with IdWidth 52 leaves 268 for the name. A zero MaxWidth
        // keeps the default of 250.
        if (MaxWidth > 0) TxtWidth = MaxWidth - IdWidth;
        RioTable.RemoveColumns(2, 5);
        RioTable.SetColumnInfo(0,"Code", IdWidth);
        RioTable.SetColumnInfo(1,"Region",TxtWidth);
        RioTable.SetSortedColumn(1, SortOrder.ASCENDING);
    }

//  Extract column values of selected row from table into class members.
//---------------------------------------------------------------------------

@Override
public void SetSelectedValues(int SelectedViewRow)
    {
        TableModel TabModel = RioTable.getModel();
        // Maps the sorted view row to the model row that still holds the corner columns.
        SelectedViewRow = RioTable.convertRowIndexToModel(SelectedViewRow);

        GeoPt1X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,2)); GeoPt1Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,3));
        GeoPt2X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,4)); GeoPt2Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,5));
    }

//===========================================================================
}
