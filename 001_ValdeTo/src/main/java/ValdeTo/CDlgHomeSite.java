/*
 * Place-search dialog listing localities from the ORTE table. Typing a new first letter reloads
 * the table with all names starting with that letter, while further letters only filter the rows
 * already loaded. The loaded table is kept in a static field, so all instances share it and reuse
 * it while the search text keeps the same first letter. Only the place column is shown; the name
 * and GKZ of the selected row are read from hidden model columns.
 */
package ValdeTo;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;

public class CDlgHomeSite extends CDlgArea 
{
	/**
	 * Static, so the cached table outlives any single dialog instance.
	 */
	private static CTableView SiteTable = null;
	private final int FirstMinLen = 1;
	/**
	 * First letter the loaded table was queried for; empty when nothing is loaded.
	 */
	private String FirstChars = "";

	//--------------------------------------------------------------------------
	// Konstruktor
	//--------------------------------------------------------------------------
		
	public CDlgHomeSite (CMainFrame MainFrame, String Title) 
	{
		super (MainFrame, Title, "res_areahaus.gif", MainFrame.GetAdrConnect());
		
		SetVisibleRect (false);
	}
	
	//--------------------------------------------------------------------------
	// Zwischengespeicherte Tabelle
	//--------------------------------------------------------------------------
	
	public void SetCachedTable (CTableView CachedTable)
	{
		SiteTable = CachedTable;
	}
	
	public CTableView GetCachedTable()
	{
		// The cache is dropped when the search text is empty or starts with a different letter,
		// case ignored.
		if (SiteTable != null)
		{
			String SearchText = GetSearchText();
			if (SearchText.length() < FirstMinLen)
			{
				SiteTable = null;
			}
			else
			{
				if (SearchText.substring(0,1).compareToIgnoreCase(FirstChars) != 0)
				{
					SiteTable = null;
				}
			}
		}
		return SiteTable;
	}
	
	//--------------------------------------------------------------------------
	// Abstraktions-Teil des SQL-Statements 
	//--------------------------------------------------------------------------

	public String GetAbstractSql (int DatabaseType)
	{
		String Schema = "RIS.";
		String Chunk = "";
		String Sql = "";

		// Database types 2 and 5 address the table without the schema prefix.
		if (DatabaseType == 2 || DatabaseType == 5) Schema = "";

		if (FirstChars != null && FirstChars.length() > 0)
		{
			// Upper-cases the stored letter and doubles any single quote, so 'b' gives the
			// condition NAME like 'B%'.
			String Prefix = Character.toUpperCase(FirstChars.charAt(0)) + FirstChars.substring(1).toLowerCase();
			Chunk = "NAME like '" + Prefix.replace("'", "''") + "%' order by NAME,GEM";
		}
		
		// Verkettungsoperator je nach Datenbanktyp
		switch (DatabaseType)
		{
			case 1:
			case 4:  
				Sql = "Select NAME+GEM as ORTGEMNAME,NAME,GKZ from " + Schema + "ORTE where " + Chunk;
				break;
			case 2: 
				Sql = "Select NAME&GEM as ORTGEMNAME,NAME,GKZ from " + Schema + "ORTE where " + Chunk;
				break;
			case 5: 
				Sql = "Select NAME||GEM as ORTGEMNAME,NAME,GKZ from " + Schema + "ORTE where " + Chunk;
				break;
			default:
				// Unsupported types yield this text instead of SQL.
				Sql = "Unknown Database Type";
		}
		
		return Sql;
	}

	//--------------------------------------------------------------------------
	// Welche Daten wurden in der Tabelle selektiert? 
	//--------------------------------------------------------------------------
	
	public String GetSelectedSite()
	{
		if (SiteTable != null && SiteTable.getSelectedRow() >= 0)
		{
			TableModel TabModel = SiteTable.getModel();
			// The table may be sorted, so the view row is converted before reading the model;
			// column 1 holds NAME.
			int ModRow = SiteTable.convertRowIndexToModel ( SiteTable.getSelectedRow() );
			return TabModel.getValueAt (ModRow, 1).toString();
		}
		return "";
	}

	public int GetSelectedGkz()
	{
		if (SiteTable != null && SiteTable.getSelectedRow() >= 0)
		{
			try
			{
				TableModel TabModel = SiteTable.getModel();
				int ModRow = SiteTable.convertRowIndexToModel ( SiteTable.getSelectedRow() );
				Object Gkz = TabModel.getValueAt (ModRow, 2);
				// Column 2 holds GKZ; 0 is returned when nothing is selected or the value does not
				// parse as an integer.
				return Integer.parseInt( Gkz.toString() );
			}
			catch (Throwable ex) { ex.printStackTrace(); }
		}
		return 0;
	}

	//--------------------------------------------------------------------------
	//  Tabellenspalte, die den Suchtext aufnehmen soll
	//--------------------------------------------------------------------------

	protected int GetSearchIdx()
	{
		return 0;  // Spalte Ort
	}

	//--------------------------------------------------------------------------
	//  Spaltenbreiten und Sortierung
	//--------------------------------------------------------------------------
	
	public void SetColumnInfo()
	{
		// Uses the widest text among all rows, or 302 pixels when that is not positive.
		int MaxWidth = SiteTable.GetMaxViewWidth(SiteTable.getRowCount());
		int TxtWidth = 302;
		if (MaxWidth > 0) TxtWidth = MaxWidth;
		
		// The name and GKZ columns are removed from view while the table still has three columns.
		if (SiteTable.getColumnCount() == 3)
			SiteTable.RemoveColumns (1, 2);
		
		SiteTable.SetColumnInfo (0, "Ort", TxtWidth);

		SiteTable.SetSortedColumn(0, SortOrder.ASCENDING);
	}

	//--------------------------------------------------------------------------
	//  Auswahl wird direkt aus der Tabelle gelesen
	//--------------------------------------------------------------------------

	public void SetSelectedValues (int SelectedViewRow)
	{
	}

	//--------------------------------------------------------------------------
	//  Tabelle aufbauen
	//--------------------------------------------------------------------------

	protected void InitTable()
	{
		// CheckSearchText sets isSearching before ReadTable, so the table is built for a new
		// letter and the flag is reset; any other call empties the table.
		if (isSearching)
		{
			super.InitTable();
			isSearching = false;
		}
		else
		{
			ResetTable();
		}
	}

	//--------------------------------------------------------------------------
	//  Befuellen der Tabelle abhaengig vom eingegebenen String 
	//--------------------------------------------------------------------------

	protected void CheckSearchText()
	{
		String SearchText = GetSearchText();
		String TestChars;

		// Same first letter: filter the loaded rows. New letter: drop the cache, query again, then
		// put the search text back.
		if (SearchText.length() >= FirstMinLen)
		{
			TestChars = SearchText.substring(0,1);
			if (FirstChars.compareToIgnoreCase(TestChars) == 0)
			{
				SearchTable(SearchText);
			}
			else
			{
				FirstChars = TestChars;
				isSearching = true;
				SiteTable = null;
				ReadTable();
				SetSearchText(SearchText);  // und zurueck 
			}
		}
		else
		{
			// Empty text clears the table and forgets the letter, so the next letter typed always
			// triggers a query.
			ResetTable();
			FirstChars = "";
		}
	}

	//--------------------------------------------------------------------------
}
