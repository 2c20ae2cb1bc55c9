package ValdeTo;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;

//===========================================================================

public class        CDlgAreaSite extends CDlgArea
{
        private static  CTableView      SiteTable = null;           // Cached Table
        /**
         * How many leading search characters the table is loaded by. 0 means all sites are loaded
         * at once.
         */
        private         int             FirstMinLen = 1;
        /**
         * Leading characters the current table was loaded with. It is empty until the first load
         * by letters and is reset when the search text gets too short.
         */
        private         String          FirstChars = "";

//===========================================================================

public CDlgAreaSite(CMainFrame MainFrame, String Title)
{
        super(MainFrame, Title, "res_areaort.gif", MainFrame.GetGeoConnect());

        // All sites fit into one table, no loading by first letters needed
        if (MainFrame.MainExtension.OrtHasCounted() && MainFrame.MainExtension.OrtNotExeeds()) FirstMinLen = 0;
        SetVisibleRect(false);
}

//  Put the table view to the cache or get it from there.
//---------------------------------------------------------------------------

@Override public void SetCachedTable(CTableView CachedTable) {SiteTable = CachedTable;}
@Override public CTableView GetCachedTable()
{
        if (SiteTable != null)
        {                       // Drop the cache if the search text no longer
                                // matches the first letters the table was loaded with
                String SearchText = GetSearchText();
                // With FirstMinLen 0 the cache is always kept.
                if (SearchText.length() < FirstMinLen) SiteTable = null;
                else if (FirstMinLen > 0)
                if (SearchText.substring(0,FirstMinLen).compareToIgnoreCase(FirstChars) != 0) SiteTable = null;
        }

        return (SiteTable);
}

//  Create abstract SQL code
//---------------------------------------------------------------------------

@Override
public String GetAbstractSql(int DatabaseType)
{
        String First, ZoBias, Chunk, Collate, Sql;

        First = "RIS.";ZoBias = "";Chunk="";Collate="";Sql="";
        if ((DatabaseType == 2) || (DatabaseType == 5))
                First  = "";
        // Type 5 sorts case-insensitively.
        if (DatabaseType == 5) Collate = " collate nocase";
        // Add the UTM zone prefix to the easting values
        if ((DlgExt.MainFrame.GetInternEPSG() == CGeoTrans.BaseUTM32) &&
                (DlgExt.MainFrame.MainExtension.GetGeoEPSG() == 25832)) ZoBias = "+32000000";

        // Normalises the letters to a capital first letter, e.g. "mü" becomes "Mü%". Quotes are
        // doubled so the SQL literal stays closed.
        if ((FirstChars != null) && (FirstChars.length() > 0))
        Chunk = " and ORTGEMNAME like '" + (Character.toUpperCase(FirstChars.charAt(0)) + FirstChars.substring(1).toLowerCase()).replace("'", "''") + "%'";

        switch(DatabaseType)
        {
        default:
                        Sql = "Unknown Database Type"; break;
        case    1:
        case    2:
        case    4:
        case    5:
                        // An easting of 500000 becomes 32500000 when the zone prefix applies.
                        // SetSelectedValues relies on the column order 0 name, 1 GEMNR, 2 easting,
                        // 3 northing.
                        Sql = "Select ORTGEMNAME,GEMNR,RWERT"+ZoBias+",HWERT from " + First + "ORTE where " +
                                DlgExt.MainFrame.GetGkzWhere("GEMNR") + Chunk + " order by ORTGEMNAME" + Collate; break;
        }

        return (Sql);
}

//  Define index column for search
//---------------------------------------------------------------------------

@Override
protected int GetSearchIdx() {return(0);}       // Index wie in Sql-Code!

//  Define number and title for columns
//---------------------------------------------------------------------------

@Override
public void SetColumnInfo()
{
int             MaxWidth, TxtWidth;

        MaxWidth = SiteTable.GetMaxViewWidth(SiteTable.getRowCount());
        TxtWidth = 302;if (MaxWidth > 0) TxtWidth = MaxWidth;
        // Skipped when the table already shows fewer than four columns, so a cached table is not
        // trimmed twice.
        if (SiteTable.getColumnCount() == 4) SiteTable.RemoveColumns(1, 3);
        SiteTable.SetColumnInfo(0,"Ort",TxtWidth);
        SiteTable.SetSortedColumn(0, SortOrder.ASCENDING);
}

//  Extract column values of selected row from table into class members.
//---------------------------------------------------------------------------

@Override
public void SetSelectedValues(int SelectedViewRow)
{
        TableModel TabModel = SiteTable.getModel();
        SelectedViewRow = SiteTable.convertRowIndexToModel(SelectedViewRow);

        // A site is a single point, so both corners get the same easting and northing.
        GeoPt1X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,2));GeoPt1Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,3));
        GeoPt2X = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,2));GeoPt2Y = DlgExt.MainFrame.ToDouble(TabModel.getValueAt(SelectedViewRow,3));
}

//  Perform InitTable() after counting of the sites has ended
//---------------------------------------------------------------------------

@Override
protected void InitTable()
{
        // Polls every 64 ms until counting ends. An interrupt only ends the wait early.
        try
        {while (DlgExt.MainFrame.MainExtension.OrtIsCounting()) Thread.sleep(64);}
        catch (InterruptedException e) {}

        // If all sites fit, everything is loaded. Otherwise a load happens only when
        // CheckSearchText asked for one; else the table stays empty until letters are typed.
        if (DlgExt.MainFrame.MainExtension.OrtNotExeeds()) isSearching = true;
        if (isSearching) {super.InitTable();isSearching = false;}
        else
                ResetTable();
}

//  Reload the table when the first letters of the search text change,
//  otherwise search within the loaded table
//---------------------------------------------------------------------------

@Override
protected void CheckSearchText()
{
        // Acts only after counting has finished and the sites are too many for one table.
        if (DlgExt.MainFrame.MainExtension.OrtHasCounted())
        if (!DlgExt.MainFrame.MainExtension.OrtNotExeeds())
        {
                String SearchText = GetSearchText();
                if (SearchText.length() >= FirstMinLen)
                {
                        String TestChars = SearchText.substring(0, FirstMinLen);

                        if (FirstChars.compareToIgnoreCase(TestChars) == 0)
                            SearchTable(SearchText);
                        else
                        {
                                // Must be set before ReadTable, because GetAbstractSql builds the
                                // like filter from it. Clearing SiteTable keeps the old letters'
                                // table from being reused.
                                FirstChars = TestChars;
                                isSearching = true; SiteTable = null;
                                ReadTable();
                        }
                }
                else
                {
                        // Clearing FirstChars makes the next long-enough search text trigger a
                        // fresh load.
                        ResetTable(); FirstChars = "";
                }
        }
}

//===========================================================================
}
