/*
 * Tests the CTableView and CTableColumnModel behaviour that the dialogs rely on, using a small
 * six-column table of places with codes and corner coordinates. The behaviour covered is hiding
 * view columns while the model keeps them, titles and widths, clipboard text, sorting, prefix
 * search, removing rows by view index, building columns through AddData, hiding columns by model
 * index, the usable view width inside a scroll pane, and locale-dependent number text. Each test
 * builds its own table, so they share no state; the only global change, the default locale, is
 * restored in a finally block.
 */
package ValdeTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

// Verhalten der Tabelle, auf das die Dialoge bauen
public class CTableViewTest
{
	/**
	 * Fresh table per test; model order is Ulm, Augsburg, Aalen, so sorting by name visibly
	 * reorders rows.
	 */
	private CTableView NewAreaTable()
	{
		Object[][] Rows = {{5, "Ulm", 1, 2, 3, 4}, {3, "Augsburg", 1, 2, 3, 4}, {4, "Aalen", 1, 2, 3, 4}};
		CTableView Table = new CTableView();
		Table.setModel(new DefaultTableModel(Rows, new Object[] {"CODE", "NAME", "XLU", "YLU", "XRO", "YRO"}));
		return Table;
	}

	@Test
	public void HiddenColumnsTitlesAndClipText()
	{
		CTableView Table = NewAreaTable();
		// The assertions below show the four coordinate columns leave only the view: two view
		// columns remain, the model still has six.
		Table.RemoveColumns(2, 5);					// Modell behaelt die Koordinaten
		Table.SetColumnInfo(0, "Code", 52);
		Table.SetColumnInfo(1, "Gemeinde", 250);
		assertEquals(2, Table.getColumnCount());
		assertEquals(6, Table.getModel().getColumnCount());
		assertEquals(250, Table.GetColumnWidth(1));
		assertFalse(Table.isCellEditable(0, 0));
		// With true the first line holds the titles set by SetColumnInfo, not the model names;
		// cells are tab-separated, every line ends in CRLF, rows come in model order because
		// nothing is sorted.
		assertEquals("Code\tGemeinde\r\n5\tUlm\r\n3\tAugsburg\r\n4\tAalen\r\n", Table.GetClipText(true));

		Table.RemoveColumn(0);
		// With false no title line is written.
		assertEquals("Ulm\r\nAugsburg\r\nAalen\r\n", Table.GetClipText(false));
	}

	@Test
	public void SortSearchAndRemoveRows()
	{
		CTableView Table = NewAreaTable();
		JScrollPane Pane = new JScrollPane(Table);
		Table.SetSortedColumn(1, SortOrder.ASCENDING);
		assertEquals(SortOrder.ASCENDING, Table.GetSortOrder(1));
		assertEquals(SortOrder.UNSORTED, Table.GetSortOrder(0));
		assertEquals("Aalen", Table.getValueAt(0, 1));

		// Sorted ascending, the view is Aalen, Augsburg, Ulm; "au" matches Augsburg by prefix
		// ignoring case, so view row 1 is selected; a miss clears the selection to -1.
		Table.Search(Pane, 1, "au");				// Modellspalte, Anfang ohne Gross/Klein
		assertEquals(1, Table.getSelectedRow());
		Table.Search(Pane, 1, "xyz");
		assertEquals(-1, Table.getSelectedRow());

		// View rows 0 and 2 are Aalen and Ulm, that is model rows 2 and 0, so only Augsburg stays
		// in the model.
		Table.RemoveRows(new int[] {0, 2});			// Ansichtszeilen Aalen und Ulm
		assertEquals(1, Table.getModel().getRowCount());
		assertEquals("Augsburg", Table.getModel().getValueAt(0, 1));

		Table.SetSortable(false);
		assertNull(Table.getRowSorter());
	}

	@Test
	public void AddDataCreatesColumnsAndBooleanStaysBoolean()
	{
		CTableView Table = new CTableView();
		// Without a model, the first call creates two columns from the row width; the second call
		// only appends a row.
		Table.AddData(new Object[][] {{Boolean.TRUE, "Titel"}});
		Table.AddData(new Object[][] {{Boolean.FALSE, "Name"}});
		assertEquals(2, Table.getColumnCount());
		assertEquals(2, Table.getRowCount());
		assertEquals(Boolean.class, Table.getColumnClass(0));	// Checkbox in CDlgAttrConfig
	}

	@Test
	public void ColumnModelHidesAndShowsByModelIndex()
	{
		CTableView Table = NewAreaTable();
		CTableColumnModel Columns = new CTableColumnModel();
		Table.setColumnModel(Columns);
		// The custom column model is installed first so the default columns are created inside it.
		Table.createDefaultColumnsFromModel();

		Columns.setColumnVisible(Columns.getColumnByModelIndex(1), false);
		Columns.setColumnVisible(Columns.getColumnByModelIndex(3), false);
		assertEquals(4, Table.getColumnCount());
		assertFalse(Columns.isColumnVisible(Columns.getColumnByModelIndex(1)));

		Columns.setColumnVisible(Columns.getColumnByModelIndex(1), true);
		assertTrue(Columns.isColumnVisible(Columns.getColumnByModelIndex(1)));
		// Shown again, model column 1 returns to view position 1 rather than being appended at the
		// end.
		assertEquals(1, Table.getColumnModel().getColumn(1).getModelIndex());	// wieder an alter Stelle
	}

	@Test
	public void MaxViewWidthAndNumberFormat()
	{
		CTableView Table = NewAreaTable();
		assertEquals(0, Table.GetMaxViewWidth(0));				// ausserhalb eines Scrollbereichs
		JScrollPane Pane = new JScrollPane(Table);
		Pane.setBorder(null);
		// No border and a fixed 400 by 100 size make the viewport width equal the pane width, and
		// doLayout computes it without showing anything.
		Pane.setSize(400, 100);
		Pane.doLayout();
		int ScrollW = Pane.getVerticalScrollBar().getPreferredSize().width;
		assertEquals(400, Table.GetMaxViewWidth(0));
		// An argument of 100 against a pane 100 pixels high needs the vertical scroll bar, so its
		// preferred width is subtracted; 0 keeps all 400.
		assertEquals(400 - ScrollW, Table.GetMaxViewWidth(100));	// Rollbalken wird noetig

		Locale Saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try
		{
			// German format groups thousands with a dot and keeps the BigDecimal's two fraction
			// digits after a comma.
			assertEquals("1.234,50", CTableView.LocaNumForm(new java.math.BigDecimal("1234.50")));
			assertEquals("0,25", CTableView.LocaNumForm(0.25));
		}
		finally
		{
			Locale.setDefault(Saved);
		}
	}
}
