/*
 * Shows the rows of the LK table, limited by GetLkrWhere, as a code and name list and turns the
 * chosen row into a map rectangle. The query puts the bounding box in columns 2 to 5.
 * SetColumnInfo keeps only code and name visible, sorted by name. SetSelectedValues copies the
 * four corner values of the selected model row into GeoPt1 and GeoPt2.
 */
package ValdeTo;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;

//===========================================================================

public class        CDlgAreaLkr extends CDlgArea
{
        /**
         * Static: one cached table is shared by all instances of this class.
         */
        private static  CTableView      LkrTable = null;           // Cached Table

//===========================================================================

public CDlgAreaLkr(CMainFrame MainFrame,String Title)
{
        super(MainFrame, Title, "res_arealkr.gif", MainFrame.GetGeoConnect());
}

//  Put the table view to the cache or get it from there.
//---------------------------------------------------------------------------

@Override public void SetCachedTable(CTableView CachedTable) {LkrTable = CachedTable;}
@Override public CTableView GetCachedTable() {return LkrTable;}

//  Create abstract SQL code
//---------------------------------------------------------------------------

@Override
public String GetAbstractSql(int DatabaseType)
{
        String First, Sql;

        First = "RIS.";
        // Types 2 and 5 address LK without the RIS. prefix.
        if ((DatabaseType == 2) || (DatabaseType == 5))
                First  = "";

        int Epsg = DlgExt.MainFrame.MainExtension.GetGeoEPSG();
        // Column order is CODE, NAME, then the SqlBiasedBBox part for XLU, YLU and XRO, then YRO.
        // SetSelectedValues depends on these being positions 2 to 5.
        Sql = "Select CODE,NAME" + DlgExt.SqlBiasedBBox(new String[] {"XLU","YLU","XRO"}, Epsg) + ",YRO from " +
        First + "LK where "+ DlgExt.MainFrame.GetLkrWhere("CODE") + " and NAME is not NULL and XLU is not NULL and XLU <> 0";

        return (Sql);
}

//  Define number and title for columns
//---------------------------------------------------------------------------

@Override
public void SetColumnInfo()
    {
        int      MaxWidth,TxtWidth,IdWidth;

        MaxWidth = LkrTable.GetMaxViewWidth(LkrTable.getRowCount());
        TxtWidth = 250; IdWidth = DlgExt.UIScaler.ScaleInt(52);
        // With, say, MaxWidth 300 and IdWidth 52, the name column gets 248. Otherwise it stays at
        // 250.
        if (MaxWidth > 0) TxtWidth = MaxWidth - IdWidth;
        LkrTable.RemoveColumns(2, 5);
        LkrTable.SetColumnInfo(0,"Code", IdWidth);
        LkrTable.SetColumnInfo(1,"Landkreis",TxtWidth);
        LkrTable.SetSortedColumn(1, SortOrder.ASCENDING);
    }

//  Extract column values of selected row from table into class members.
//---------------------------------------------------------------------------

@Override
public void SetSelectedValues(int SelectedViewRow)
    {
        TableModel TabModel = LkrTable.getModel();
        // Sorting reorders view rows, so the index is converted before the model is read.
        SelectedViewRow = LkrTable.convertRowIndexToModel(SelectedViewRow);

        GeoPt1X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,2)); GeoPt1Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,3));
        GeoPt2X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,4)); GeoPt2Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,5));
    }

//===========================================================================
}
