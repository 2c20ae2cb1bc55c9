/*
 * A street-search dialog built on CDlgArea that loads street rows by the first characters typed
 * and then searches within that loaded set. CheckSearchText compares the leading FirstMinLen
 * characters of the search text with FirstChars. When they differ, it calls ReadTable, which is
 * given the query from GetAbstractSql; when they match, it calls SearchTable on the rows already
 * loaded. The loaded table lives in a static field shared by all instances, and GetCachedTable
 * hands it out only while the current text still starts with the same prefix.
 */
package ValdeTo;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;

public class CDlgHomeStreet extends CDlgArea
{
   /**
    * Static, so a table stored through SetCachedTable outlives one dialog and is seen by every
    * later instance until GetCachedTable drops it.
    */
   private static CTableView StreetTable = null;

   /**
    * Length of the prefix that decides when to read again: 2 by default, 1 with the StreetsOneChar
    * property, 0 when a place is given.
    */
   private int FirstMinLen = 2;
   private int SelGkz = 0;
   private String FirstChars = "";
   private String SelOrt = "";


   public CDlgHomeStreet (CMainFrame MainFrame, String Title, String Ort, int Gkz)
   {
      super (MainFrame, Title, "res_areahaus.gif", MainFrame.GetAdrConnect());

      if (MainFrame.DefPropIsOn ("StreetsOneChar"))
         FirstMinLen = 1;

      SetVisibleRect (false);

      SelOrt = Ort;
      SelGkz = Gkz;

      // With a place, a prefix length of 0 makes every later text compare equal to the empty
      // FirstChars, so the rows are read once here and only searched afterwards.
      if (Ort.length() > 0)
      {
         FirstMinLen = 0;
         isSearching = true;
         ReadTable();
      }
   }

   public void SetCachedTable (CTableView CachedTable)
   {
      StreetTable = CachedTable;
   }

   public CTableView GetCachedTable()
   {
      if (StreetTable != null)
      {
         String SearchText = GetSearchText();

         // Any of these cases clears the shared cache: an empty text, a text shorter than the
         // prefix, or a different prefix. For example, with FirstChars "ba", the text "Bahnhof"
         // keeps the table (case is ignored) and "Berg" drops it.
         if (SearchText.length() == 0)
            StreetTable = null;
         else if (SearchText.length() < FirstMinLen)
            StreetTable = null;
         else if (FirstMinLen > 0)
            if (SearchText.substring (0,FirstMinLen).compareToIgnoreCase (FirstChars) != 0)
               StreetTable = null;
      }

      return StreetTable;
   }

   public String GetAbstractSql (int DatabaseType)
   {
      String Sql = "";
      String Where = "";
      String Schema = "RIS.";

      // Database types 2 and 5 address the tables without the "RIS." schema prefix.
      if (DatabaseType==2 || DatabaseType==5)
         Schema = "";

      if (SelOrt.length() > 0)
      {
         // quotes are doubled so the value stays inside the SQL literal
         String SelOrtUp = DlgExt.MainFrame.ToUpperCase (SelOrt).replace ("'","''");

         // The place filter accepts rows whose SUORT or SUOTN begins with the upper-cased place.
         Where = "and (SUORT like '"+SelOrtUp+"%' or SUOTN like '"+SelOrtUp+"%') ";
      }

      switch (DatabaseType)
      {
      case 1:
      case 2:
      case 4:
         // Types 1, 2 and 4 read distinct street/place pairs from ADRESSEN, and type 5 reads from
         // STRASSEN. Both filter on SUSTR beginning with the upper-cased FirstChars. Any other
         // type returns a message text instead of SQL.
         Sql = "Select distinct STN,ONM from "+Schema+"ADRESSEN where SUSTR like '"
             + DlgExt.MainFrame.ToUpperCase (FirstChars).replace ("'","''")+"%' "
             + Where
             + "order by STN,ONM";
         break;

      case 5:
         Sql = "Select STR,ORT from "+Schema+"STRASSEN where SUSTR like '"
             + DlgExt.MainFrame.ToUpperCase (FirstChars).replace ("'","''")+"%' "
             + Where
             + "order by STR,ORT";
         break;

      default:
         Sql = "Unknown Database Type";
         break;
      }

      return Sql;
   }

   public String GetSelectedStreet()
   {
      if (StreetTable != null && StreetTable.getSelectedRow() >= 0)
      {
         TableModel TabModel = StreetTable.getModel();
         // The selected view row is mapped to the model row because sorting can reorder the view;
         // column 0 holds the street.
         int ModRow = StreetTable.convertRowIndexToModel (StreetTable.getSelectedRow());

         return TabModel.getValueAt(ModRow,0).toString();
      }

      return "";
   }

   protected int GetSearchIdx()
   { return 0; }

   public void SetColumnInfo()
   {
      // With two columns the place column gets a scaled width of 100 and the street column gets
      // the rest; for example, MaxWidth 500 leaves 400. A single column takes MaxWidth, or 302
      // when that is not positive.
      int MaxWidth = StreetTable.GetMaxViewWidth (StreetTable.getRowCount());
      int IdWidth  = DlgExt.UIScaler.ScaleInt (100);
      int TxtWidth = 200;

      if (StreetTable.getColumnCount() == 2)
      {
         if (MaxWidth > 0)
            TxtWidth = MaxWidth - IdWidth;

         StreetTable.SetColumnInfo (0,"Strasse",TxtWidth);
         StreetTable.SetColumnInfo (1,"Ort",     IdWidth);
      }
      else StreetTable.SetColumnInfo (0,"Strasse",MaxWidth > 0 ? MaxWidth : 302);

      StreetTable.SetSortedColumn (0,SortOrder.ASCENDING);
   }

   public void SetSelectedValues (int SelectedRow)
   {}

   protected void InitTable()
   {
      // The superclass initialisation runs only when a read was requested, and the flag is then
      // cleared; any other call just resets the table.
      if (isSearching)
      {
         super.InitTable();
         isSearching = false;
      }
      else ResetTable();
   }

   protected void CheckSearchText()
   {
      String SearchText = GetSearchText();

      if (SearchText.length() >= FirstMinLen)
      {
         // For example, with a prefix length of 2, typing "Ba" after "" stores "Ba" and reads
         // again, while "Bah" matches "Ba" and only searches. Dropping below two characters resets
         // the table and clears FirstChars, so the next two characters read again.
         String TestChars = SearchText.substring (0,FirstMinLen);

         if (FirstChars.compareToIgnoreCase (TestChars) == 0)
            SearchTable (SearchText);
         else
         {
            FirstChars = TestChars;

            isSearching = true;
            StreetTable = null;
            // The typed text is put back after the read, so the user's input is kept.
            ReadTable(); SetSearchText (SearchText);
         }
      }
      else
      {
         ResetTable();
         FirstChars = "";
      }
   }
}
