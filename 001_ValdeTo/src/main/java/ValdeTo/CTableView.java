package ValdeTo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Point;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Nur lesbare Tabelle (sortierbar) mit Hilfen fuer Spaltentitel und -breiten, ausgeblendete
 * Spalten, Zeilen anfuegen/entfernen, Suche, Text fuer die Zwischenablage und mehrzeilige Zellen.
 * Spaltenindizes sind Ansichtsindizes, ausser bei Search (Modellspalte wie im Sql-Code).
 */
public class CTableView extends JTable
{
	{
		setAutoCreateRowSorter(true);				// Standard: sortierbar per Spaltenkopf
	}

	public CTableView()
	{
		super();
	}

	public CTableView(int Rows, int Cols)
	{
		super(Rows, Cols);
	}

	public CTableView(TableModel Model)
	{
		super(Model);
	}

	// Zellen sind nur lesbar; Unterklassen erlauben das Bearbeiten
	public boolean isCellEditable(int Row, int Col)
	{
		return false;
	}

	// Klasse der Spalte aus dem ersten Wert, damit z.B. Boolean als Checkbox erscheint und
	// bearbeitet Boolean bleibt
	public Class<?> getColumnClass(int Col)
	{
		Class<?> Type = super.getColumnClass(Col);
		Object Value;

		if (Type == Object.class && getModel().getRowCount() > 0 &&
			(Value = getModel().getValueAt(0, convertColumnIndexToModel(Col))) != null)
		{
			Type = Value.getClass();
		}
		return Type;
	}

	// Titel (null: unveraendert) und Breite einer Ansichtsspalte setzen
	public void SetColumnInfo(int Col, String Title, int Width)
	{
		TableColumn Column = getColumnModel().getColumn(Col);

		if (Title != null)
		{
			Column.setHeaderValue(Title);
			if (getTableHeader() != null)
			{
				getTableHeader().repaint();
			}
		}
		Column.setPreferredWidth(Width);
		Column.setWidth(Width);
	}

	public int GetColumnWidth(int Col)
	{
		return getColumnModel().getColumn(Col).getWidth();
	}

	// Nutzbare Breite im umgebenden Scrollbereich bei Rows Zeilen (abzueglich senkrechtem
	// Rollbalken, falls dieser noetig wird); 0, solange die Breite nicht bekannt ist
	public int GetMaxViewWidth(int Rows)
	{
		Container Parent = getParent();

		if (!(Parent instanceof JViewport) || !(Parent.getParent() instanceof JScrollPane))
		{
			return 0;
		}

		JScrollPane Pane = (JScrollPane)Parent.getParent();
		Insets In = Pane.getInsets();
		int Width = Pane.getWidth() - In.left - In.right;
		int Height = Parent.getHeight();
		int Need = 0;

		for (int Row = 0; Row < Rows; Row++)
		{
			Need += (Row < getRowCount()) ? getRowHeight(Row) : getRowHeight();
		}

		int Policy = Pane.getVerticalScrollBarPolicy();
		if (Policy == JScrollPane.VERTICAL_SCROLLBAR_ALWAYS ||
			(Policy == JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED && Need > Height))
		{
			Width -= Pane.getVerticalScrollBar().getPreferredSize().width;
		}
		return Math.max(Width, 0);
	}

	// Ansichtsspalte ausblenden; das Modell behaelt sie
	public void RemoveColumn(int Col)
	{
		removeColumn(getColumnModel().getColumn(Col));
	}

	// Ansichtsspalten From bis To (einschliesslich) ausblenden
	public void RemoveColumns(int From, int To)
	{
		for (int Col = To; Col >= From; Col--)
		{
			RemoveColumn(Col);
		}
	}

	// Zeilen (Ansichtsindizes) aus dem Modell entfernen
	public void RemoveRows(int[] Rows)
	{
		int[] ModelRows = new int[Rows.length];

		for (int idx = 0; idx < Rows.length; idx++)
		{
			ModelRows[idx] = convertRowIndexToModel(Rows[idx]);
		}
		Arrays.sort(ModelRows);
		for (int idx = ModelRows.length - 1; idx >= 0; idx--)
		{
			((DefaultTableModel)getModel()).removeRow(ModelRows[idx]);
		}
	}

	// Zeilen an das Modell anhaengen; fehlende Spalten werden ergaenzt
	public void AddData(Object[][] Data)
	{
		DefaultTableModel Model = (DefaultTableModel)getModel();

		for (Object[] Row : Data)
		{
			if (Row.length > Model.getColumnCount())
			{
				Model.setColumnCount(Row.length);
			}
			Model.addRow(Row);
		}
	}

	// Sichtbare Spalten und Zeilen in Ansichtsreihenfolge, getrennt durch Tab, jede Zeile mit
	// CR LF abgeschlossen; Headers: Spaltentitel als erste Zeile
	public String GetClipText(boolean Headers)
	{
		StringBuilder Text = new StringBuilder();
		Object Value;

		if (Headers)
		{
			for (int Col = 0; Col < getColumnCount(); Col++)
			{
				Value = getColumnModel().getColumn(Col).getHeaderValue();
				Text.append(Col > 0 ? "\t" : "").append(Value != null ? Value.toString() : "");
			}
			Text.append("\r\n");
		}
		for (int Row = 0; Row < getRowCount(); Row++)
		{
			for (int Col = 0; Col < getColumnCount(); Col++)
			{
				Value = getValueAt(Row, Col);
				Text.append(Col > 0 ? "\t" : "").append(Value != null ? Value.toString() : "");
			}
			Text.append("\r\n");
		}
		return Text.toString();
	}

	// Sortieren per Spaltenkopf ein- oder ausschalten
	public void SetSortable(boolean Sortable)
	{
		setAutoCreateRowSorter(Sortable);
		if (!Sortable)
		{
			setRowSorter(null);
		}
	}

	// Nach der Ansichtsspalte Col sortieren
	public void SetSortedColumn(int Col, SortOrder Order)
	{
		if (getRowSorter() != null)
		{
			getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(convertColumnIndexToModel(Col), Order)));
		}
	}

	public SortOrder GetSortOrder(int Col)
	{
		if (getRowSorter() != null)
		{
			for (RowSorter.SortKey Key : getRowSorter().getSortKeys())
			{
				if (Key.getColumn() == convertColumnIndexToModel(Col))
				{
					return Key.getSortOrder();
				}
			}
		}
		return SortOrder.UNSORTED;
	}

	// Erste Zeile, deren Wert in Modellspalte Col mit Text beginnt (ohne Gross/Klein), markieren
	// und oben im Scrollbereich zeigen; ohne Treffer wird die Markierung aufgehoben
	public void Search(JScrollPane Pane, int Col, String Text)
	{
		String Key = Text.toLowerCase();
		Object Value;

		for (int Row = 0; Key.length() > 0 && Row < getRowCount(); Row++)
		{
			if ((Value = getModel().getValueAt(convertRowIndexToModel(Row), Col)) != null &&
				Value.toString().toLowerCase().startsWith(Key))
			{
				setRowSelectionInterval(Row, Row);
				JViewport Port = Pane.getViewport();
				int MaxY = Math.max(0, getHeight() - Port.getExtentSize().height);
				Port.setViewPosition(new Point(Port.getViewPosition().x, Math.min(getCellRect(Row, 0, true).y, MaxY)));
				return;
			}
		}
		clearSelection();
	}

	// Mehrzeilige Darstellung (Zeilenumbruch) fuer Zellen ohne eigene Darstellung
	public void SetMultiLineView(boolean MultiLine)
	{
		setDefaultRenderer(Object.class, MultiLine ? new CMultiLineRenderer() : new DefaultTableCellRenderer());
	}

	// Zeilenhoehen an den umgebrochenen Inhalt bei den aktuellen Spaltenbreiten anpassen
	public void SetMultiLineHeight()
	{
		for (int Row = 0; Row < getRowCount(); Row++)
		{
			int Height = getRowHeight();
			for (int Col = 0; Col < getColumnCount(); Col++)
			{
				Component Cell = prepareRenderer(getCellRenderer(Row, Col), Row, Col);
				Cell.setSize(getColumnModel().getColumn(Col).getWidth(), Short.MAX_VALUE);
				Height = Math.max(Height, Cell.getPreferredSize().height);
			}
			setRowHeight(Row, Height);
		}
	}

	// Zahl im Format der Landeseinstellung mit ihren Nachkommastellen, z.B. 1234.5 -> "1.234,5";
	// "" wenn keine Zahl
	public static String LocaNumForm(Object Number)
	{
		try
		{
			BigDecimal Value = (Number instanceof BigDecimal) ? (BigDecimal)Number : new BigDecimal(Number.toString());
			NumberFormat Format = NumberFormat.getNumberInstance();
			Format.setMinimumFractionDigits(Math.max(Value.scale(), 0));
			Format.setMaximumFractionDigits(Math.max(Value.scale(), 0));
			return Format.format(Value);
		}
		catch (Throwable ex)
		{
			return "";
		}
	}

	// Zelldarstellung mit Zeilenumbruch an Wortgrenzen
	protected static class CMultiLineRenderer extends JTextArea implements TableCellRenderer
	{
		public CMultiLineRenderer()
		{
			setLineWrap(true);
			setWrapStyleWord(true);
		}

		public Component getTableCellRendererComponent(JTable Table, Object Value, boolean Selected, boolean Focus, int Row, int Col)
		{
			setForeground(Selected ? Table.getSelectionForeground() : Table.getForeground());
			setBackground(Selected ? Table.getSelectionBackground() : Table.getBackground());
			setFont(Table.getFont());
			setText(Value != null ? Value.toString() : "");
			return this;
		}
	}
}
