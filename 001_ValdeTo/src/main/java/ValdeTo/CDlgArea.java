package ValdeTo;

import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog for picking an area from a list that filters as you type. Subclasses supply the
 * cached table, the SQL, the column setup and SetSelectedValues, which fills GeoPt1X to GeoPt2Y
 * from the chosen row.
 */
public abstract class CDlgArea extends JDialog implements ICachedTable, ListSelectionListener
{
	// Data
	protected CDialogExtender DlgExt   = null;      // Reuse many dialog funtions (dlgext.)
	protected JPanel MainPanel         = null;      // The main panel holding all elements
	protected DecimalFormat FormatD3   = null;      // Decimal format for three numbers after the comma
	public double GeoPt1X              = 0.0;       // Bounding box lower left X value
	public double GeoPt1Y              = 0.0;       // Bounding box lower left Y value
	public double GeoPt2X              = 0.0;       // Bounding box upper right X value
	public double GeoPt2Y              = 0.0;       // Bounding box upper right Y value
	// Private data
	private String DatSource           = "StdConnect";   // Which data source (which database) to use
	private String SearchStr           = "";        // Current search text
	private ISqlSet SqlSet             = null;      // SqlSet interface to use
	private Timer BeatTimer            = null;      // Input search delay timer
	private JScrollPane TablePane      = null;      // Scroll pane for shown table content
	private CTableView AreaTable       = null;      // Display table
	private JTextField SearchField     = null;      // Text search field
	private JButton btnOK              = null;      // Panel OK button
	private JButton btnCancel          = null;      // Panel cancel button
	private JLabel lblText1            = null;      // First row for text label output
	private JLabel lblText2            = null;      // Second row for text label output
	private JLabel lblXmin             = null;      // Label for Xmin
	private JLabel lblYmin             = null;      // Label for Ymin
	private JLabel lblXmax             = null;      // Label for Xmax
	private JLabel lblYmax             = null;      // Label for Ymax
	private JLabel txtXmin             = null;      // Text field for Xmin
	private JLabel txtYmin             = null;      // Text field for Ymin
	private JLabel txtXmax             = null;      // Text field for Xmax
	private JLabel txtYmax             = null;      // Text field for Ymax
	// Protected data
	protected boolean isSearching     = false;      // Flag to signal currently searching for a string
	// Misc
	private long  LastClick            = 0;         // Last click time to interpret double clicks
	private KeyEventDispatcher KeyDispatcher = null; // Dispatcher for return and escape
	private MouseAdapter TableMouse    = null;      // Mouse listener on the table

	// Construction
	public CDlgArea(CMainFrame MainFrame, String Title, String Icon, String DataSource)
	{
		// true makes the dialog modal.
		super(MainFrame.GetToplevelFrame(), Title, true);
		try
		{
			DlgExt        = new CDialogExtender(MainFrame, this, Icon);
			SqlSet        = MainFrame.GetMainInterface();
			DatSource     = DataSource;
			jbInit();
		}
		catch (Throwable e)
		{
			// Setup failures are only printed, and the constructor returns normally.
			e.printStackTrace();
		}
	}

	// Initializer
	void jbInit() throws Exception
	{
		setSize(new Dimension(485, 280));
		boolean DoRead  = false;

		// Set 3 numbers after the comma format
		FormatD3        = new DecimalFormat("#0.000");

		// Generate the bounding box value labels first
		txtXmin = new JLabel("___");
		txtXmin.setPreferredSize(new Dimension(90, 20));
		txtXmin.setHorizontalAlignment(SwingConstants.CENTER);
		txtYmin = new JLabel("___");
		txtYmin.setPreferredSize(new Dimension(90, 20));
		txtYmin.setHorizontalAlignment(SwingConstants.CENTER);
		txtXmax = new JLabel("___");
		txtXmax.setPreferredSize(new Dimension(90, 20));
		txtXmax.setHorizontalAlignment(SwingConstants.CENTER);
		txtYmax = new JLabel("___");
		txtYmax.setPreferredSize(new Dimension(90, 20));
		txtYmax.setHorizontalAlignment(SwingConstants.CENTER);

		// Input timer to reduce searhing when not necessary
		BeatTimer = new Timer(100, null);
		// Ticks that pile up while the event thread is busy are merged into one, so a slow search
		// is not followed by a burst of queued ticks.
		BeatTimer.setCoalesce(true);
		BeatTimer.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ActionBeatTimer(e);
			}
		});
		BeatTimer.start();

		// Is there no stored content, yet?
		if ((AreaTable = GetCachedTable()) == null)
		{
			// Without a cache a fresh table is created and read. The "___" placeholders stay until
			// InitTable clears them.
			TablePane = new JScrollPane(AreaTable = new CTableView());
			DoRead = true;
		}
		else
		{
			// A cached table needs no read, so the placeholders are cleared and the hit count is
			// shown at once.
			txtXmin.setText("");
			txtYmin.setText("");
			txtXmax.setText("");
			txtYmax.setText("");
			TablePane = new JScrollPane(AreaTable);
			// Row height is rescaled only above a factor of 1, with a small tolerance for floating
			// point.
			if (DlgExt.UIScaler.Scale > 1.001)
				AreaTable.setRowHeight(DlgExt.UIScaler.RescaleInt(AreaTable.getRowHeight()));
			DlgExt.MainFrame.SetStatusbarText("Suche abgeschlossen, " + AreaTable.getRowCount() + " Treffer", 3);
		}
		TablePane.setPreferredSize(new Dimension(320, 131));
		AreaTable.getSelectionModel().addListSelectionListener(this);
		// Bound to an always-enabled action that does nothing, so JTable's own Enter handling
		// (moving to the next row) never runs. Enter is handled in OnKeyEvent instead.
		AreaTable.registerKeyboardAction(new AreaEnterEvent(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		// Tab and Shift+Tab leave the table instead of moving between cells. 0 goes forward to the
		// buttons, 1 goes back to the search field.
		AreaTable.registerKeyboardAction(new AreaTabEvent(this, 0), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);
		AreaTable.registerKeyboardAction(new AreaTabEvent(this, 1), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		// Starts without a selection, so OK stays disabled until a row is picked.
		AreaTable.clearSelection();

		// And the label texts
		lblText1 = new JLabel("Geben Sie oben im Eingabefeld ein");
		lblText1.setForeground(Color.black);
		lblText2 = new JLabel("(teilqualifiziertes) Suchkriterium ein.");
		lblText2.setForeground(Color.black);

		// The label for the four bounding box values
		lblXmin = new JLabel("Xmin:");
		lblXmin.setPreferredSize(new Dimension(40, 20));
		lblXmin.setHorizontalAlignment(SwingConstants.RIGHT);
		lblYmin = new JLabel("Ymin:");
		lblYmin.setPreferredSize(new Dimension(40, 20));
		lblYmin.setHorizontalAlignment(SwingConstants.RIGHT);
		lblXmax = new JLabel("Xmax:");
		lblXmax.setPreferredSize(new Dimension(40, 20));
		lblXmax.setHorizontalAlignment(SwingConstants.RIGHT);
		lblYmax = new JLabel("Ymax:");
		lblYmax.setPreferredSize(new Dimension(40, 20));
		lblYmax.setHorizontalAlignment(SwingConstants.RIGHT);

		SearchField = new JTextField();
		SearchField.setPreferredSize(new Dimension(266, 26));
		btnOK = new JButton("OK");
		btnOK.setPreferredSize(new Dimension(90, 28));
		btnOK.setEnabled(false);
		btnCancel = new JButton("Abbruch");
		btnCancel.setPreferredSize(new Dimension(90, 28));

		// Generate panel and add its layout
		MainPanel = new JPanel();
		MainPanel.setLayout(new GridBagLayout());
		getContentPane().add(MainPanel);

		// The panel with column and row additions and their dimensions
		MainPanel.add(SearchField,   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
		// Spans rows 1 to 5, next to Cancel and the four coordinate rows. The extra 20 px pad its
		// height.
		MainPanel.add(TablePane,     new GridBagConstraints(0, 1, 1, 5, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 20));
		MainPanel.add(btnCancel,     new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));
		MainPanel.add(btnOK,         new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));
		MainPanel.add(lblText1,      new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		MainPanel.add(lblText2,      new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
		// The top inset of 42 px pushes the coordinate block below the Cancel button.
		MainPanel.add(lblXmin,       new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(42, 4, 0, 0), 0, 0));
		MainPanel.add(lblYmin,       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
		MainPanel.add(lblXmax,       new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
		MainPanel.add(lblYmax,       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
		MainPanel.add(txtXmin,       new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(42, 2, 0, 0), 0, 0));
		MainPanel.add(txtYmin,       new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
		MainPanel.add(txtXmax,       new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
		MainPanel.add(txtYmax,       new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		// Move dialog to center of its parent and read its data
		DlgExt.CenterParent();
		// Reading starts only after MainPanel and TablePane exist, because InitTable uses both.
		if (DoRead == true)
			ReadTable();

		// Handling return and escape using a keyboard event dispatcher
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher = new KeyEventDispatcher()
		{
			public boolean dispatchKeyEvent(KeyEvent e)
			{
				return OnKeyEvent(e);
			}
		});
		// Both press and release are passed on, so the table receives the full key pair.
		SearchField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				SendKeyEvent(e);
			}

			public void keyPressed(KeyEvent e)
			{
				SendKeyEvent(e);
			}
		});
		AreaTable.addMouseListener(TableMouse = new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				Date Now = new Date();
				// Two releases less than 330 ms apart count as a double click, e.g. at 1000 and
				// 1250 ms. LastClick starts at 0, so the first click never qualifies.
				if ((Now.getTime() - LastClick) < 330)
					Close(true);
				LastClick = Now.getTime();
			}
		});
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnOK(e);
			}
		});
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnCancel(e);
			}
		});
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				OnClose(e);
			}
		});
	}

	// Set a search text to start with
	public void SetSearchText(String SearchText)
	{
		// So that it will trigger the search
		SearchStr = "";
		// The search runs on the next timer tick, which now sees a difference even if the text
		// equals the previous search.
		SearchField.setText(SearchText);
	}

	// Set visibility of the X and Y min/max text fields
	public void SetVisibleRect(boolean Visible)
	{
		txtXmin.setVisible(Visible);
		txtYmin.setVisible(Visible);
		txtXmax.setVisible(Visible);
		txtYmax.setVisible(Visible);
	}

	// Empty X and Y min/max text fields
	protected void EmptyRectText()
	{
		// Called on every timer tick without a selection. Labels that are already empty are not
		// touched.
		if (txtXmin.getText().length() > 0)
			txtXmin.setText("");
		if (txtYmin.getText().length() > 0)
			txtYmin.setText("");
		if (txtXmax.getText().length() > 0)
			txtXmax.setText("");
		if (txtYmax.getText().length() > 0)
			txtYmax.setText("");
	}

	// Read result table only once
	protected void ReadTable()
	{
		int MaxWidth = AreaTable.GetMaxViewWidth(0);
		// Falls back to 302 scaled pixels when no width is reported.
		int TxtWidth = (MaxWidth > 0) ? MaxWidth : DlgExt.UIScaler.ScaleInt(302);

		// A single empty column whose header says the table is being read, until the read
		// finishes.
		AreaTable.setModel(new DefaultTableModel(0, 1));
		AreaTable.SetColumnInfo(0, "Tabelle wird gelesen...", TxtWidth);
		DlgExt.MainFrame.SetStatusbarText("", 3);
		CGenericReadThread ReadThread = new CGenericReadThread(this, 2);
		ReadThread.start();
	}

	// Reset a table to show no column and no rows
	protected void ResetTable()
	{
		// Used by InitTable when the query fails.
		int ColCnt = AreaTable.getColumnCount();
		if (AreaTable.getRowCount() > 0)
		{
			// The sorter is dropped before the model is replaced, so it cannot map rows of the old
			// model.
			AreaTable.setRowSorter(null);
			AreaTable.setModel(new DefaultTableModel(0, ColCnt));
			// Leaves only the first column, which then gets a blank header.
			AreaTable.RemoveColumns(1, ColCnt - 1);
		}
		if (AreaTable.getColumnCount() == 1)
			AreaTable.SetColumnInfo(0, " ", AreaTable.GetMaxViewWidth(0));
	}

	// Search in string-fields for subsets of the search string
	protected void SearchTable(String SearchText)
	{
		if (AreaTable != null)
		{
			// ActionBeatTimer skips its checks while this flag is set.
			isSearching = true;
			AreaTable.Search(TablePane, GetSearchIdx(), SearchText);
			isSearching = false;
		}
	}

	// Read the table from the database and show its content
	protected void InitTable()
	{
		int Records = 0;
		SetBox Result = new SetBox();
		InfoBox Header = new InfoBox();

		EmptyRectText();
		AreaTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The SQL text depends on the database type of the chosen data source.
		String SelectStr = GetAbstractSql(SqlSet.getDatabaseType(DatSource));
		String Error;
		// sqlSelect returns null on success and the error text otherwise. On error the table is
		// reset and the status line shows 0 hits.
		if ((Error = SqlSet.sqlSelect(DatSource, SelectStr, Result, Header)) != null)
		{
			System.err.println("CDlgArea: ERROR = " + Error + " SQL = " + SelectStr);
			DlgExt.MainFrame.MessageBox(Error, 0);
			ResetTable();
		}
		else
		if ((Result.Set != null) && ((Records = Result.Set.length) >= 0))
		{
			// The pane is hidden while the model is swapped and the columns are set up, then shown
			// again.
			TablePane.setVisible(false);
			AreaTable.setModel(new DefaultTableModel(Result.Set, Header.Info[0]));
			// Stored before SetColumnInfo, which in the subclasses works on the cached table.
			// Later dialogs of the same subclass reuse it without a new query.
			SetCachedTable(AreaTable);
			this.SetColumnInfo();
			TablePane.setVisible(true);
		}
		MainPanel.revalidate();
		AreaTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// Records stays 0 when the query fails or returns no set.
		DlgExt.MainFrame.SetStatusbarText("Suche abgeschlossen, " + Records + " Treffer", 3);
	}

	// Check current search text for subsets not allowed
	protected void CheckSearchText()
	{
		// Overridden when necessary
	}
	
	// Return current search text
	protected String GetSearchText()
	{
		return(SearchStr);
	}

	// Get the search column index (name field)
	protected int GetSearchIdx()
	{
		// The second column by default. Subclasses override this for another column.
		return(1);
	}

	// Check for search string modification and term panels
	private void ActionBeatTimer(ActionEvent e)
	{
		boolean enable = false;

		// Set during the cached table search
		if (isSearching == false)
		{
			// The text is polled every 100 ms instead of on each keystroke. Typing three letters
			// within one tick causes a single search for the whole text.
			String SearchText = SearchField.getText();
			if (SearchText.compareTo(SearchStr) != 0)
			{
				SearchStr = SearchText;
				// Until a table has been read and cached there is nothing to search, so changed
				// text only goes to CheckSearchText.
				if (GetCachedTable() == null)
					CheckSearchText();
				else
					SearchTable(SearchText);
			}
			if (AreaTable != null)
			{
				// OK is enabled only with a selected row, and stays disabled while isSearching is
				// set. Without a selection the coordinate labels are cleared.
				if (AreaTable.getSelectedRow() >= 0)
					enable = true;
				else
				{
					EmptyRectText();
				}
			}
		}
		// Enable the OK button only with a selected row
		btnOK.setEnabled(enable);
	}

	// Instead of default we use a dispatcher to catch return (Done) and escape (Cancel)
	boolean OnKeyEvent(KeyEvent e)
	{
		// Only if the visible window belongs to this dialog
		if ((getFocusOwner() != null) && (e.getID() == KeyEvent.KEY_PRESSED))
		{
			// Runs for every key event in the application, because the dispatcher is global. Only
			// key presses are handled, and only while this dialog has a focus owner, so keys meant
			// for other windows pass by. Returning false lets every event continue to its target.
			switch(e.getKeyCode())
			{
			case KeyEvent.VK_ENTER:
				// Enter confirms only from the table or the search field, and only with a selected
				// row. Enter on a focused button is left to the button.
				if ((AreaTable != null) && (AreaTable.isFocusOwner() || SearchField.isFocusOwner()))
				{
					if (AreaTable.getSelectedRow() >= 0)
						Close(true);
				}
				break;
			// Escape cancels from any component of the dialog.
			case KeyEvent.VK_ESCAPE:
				Close(false);
				break;
			default:
				break;
			}
		}
		return(false);
	}

	// Send a couple of keys to the table, if it is not currently in focus
	void SendKeyEvent(KeyEvent e)
	{
		if (AreaTable != null)
		{
			// Arrow and page keys typed in the search field move the table selection while the
			// focus stays in the field.
			switch(e.getKeyCode())
			{
			case KeyEvent.VK_PAGE_DOWN:
			case KeyEvent.VK_PAGE_UP:
			case KeyEvent.VK_KP_DOWN:
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_KP_UP:
			case KeyEvent.VK_UP:
				AreaTable.dispatchEvent(e);
				break;
			case KeyEvent.VK_END:
			case KeyEvent.VK_HOME:
				// Home and End are forwarded only with exactly Ctrl held (mask value 2,
				// InputEvent.CTRL_MASK). Plain Home and End keep moving the text cursor.
				if (e.getModifiers() == 2)
					AreaTable.dispatchEvent(e);
				break;
			}
		}
	}

	// Button OK
	void OnOK(ActionEvent e)
	{
		Close(true);
	}

	// Button Cancel
	void OnCancel(ActionEvent e)
	{
		Close(false);
	}

	// Dialog closed by the system
	public void OnClose(WindowEvent e)
	{
		Close(false);
	}

	// Finish with return values if necessary
	private void Close(boolean OK)
	{
		int SelRow;

		DlgExt.MainFrame.SetStatusbarText("", 3);
		// Nothing else stops the timer, so it is stopped before dispose.
		BeatTimer.stop();
		// On OK the values are taken once more from the current row. On cancel CloseStatus is not
		// set, but the public fields may still hold the last selected row, because valueChanged
		// fills them on every selection.
		if (OK == true)
		{
			if ((SelRow = AreaTable.getSelectedRow()) >= 0)
				SetSelectedValues(SelRow);
			DlgExt.CloseStatus = 1;
		}
		AreaTable.getSelectionModel().removeListSelectionListener(this);
		AreaTable.removeMouseListener(TableMouse);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
		dispose();
	}

	// List selection event, search changed
	public void valueChanged(ListSelectionEvent e)
	{
		int SelRow;

		// The row is a view index, and SetSelectedValues converts it. Coordinates show three
		// decimals, e.g. 12.3456 becomes 12.346, with the decimal separator of the default locale.
		if ((SelRow = AreaTable.getSelectedRow()) >= 0)
		{
			// Set returnvalues from table (subclass will do that)
			SetSelectedValues(SelRow);
			// And display corresponding bounding box values
			txtXmin.setText(FormatD3.format(GeoPt1X));
			txtYmin.setText(FormatD3.format(GeoPt1Y));
			txtXmax.setText(FormatD3.format(GeoPt2X));
			txtYmax.setText(FormatD3.format(GeoPt2Y));
		}
	}

	// Set focus backward (search text field)
	public void SetPrevFocus()
	{
		SearchField.requestFocus();
	}

	// Set focus forward (OK or cancel button)
	public void SetNextFocus()
	{
		// A disabled OK button cannot take the focus, so Tab then goes to Cancel.
		if (btnOK.isEnabled())
			btnOK.requestFocus();
		else
			btnCancel.requestFocus();
	}

	// Enter action on the table, handled by the key event dispatcher
	class AreaEnterEvent extends AbstractAction
	{
		// Intercept actions
		public void actionPerformed(ActionEvent e)
		{
			// Not here - inside the key event dispatcher
		}
		/**
		 * Always enabled, so this binding consumes the Enter stroke.
		 */
		public boolean isEnabled()
		{
			return(true);
		}
	}

	// Tab or shift tab on the table, moving the focus forward or backward
	class AreaTabEvent extends AbstractAction
	{
		CDlgArea Dlg = null;
		/**
		 * 0 moves forward and 1 moves backward. Other values do nothing.
		 */
		int Shift = 0;

		// Constructor
		public AreaTabEvent(CDlgArea dlg, int shift)
		{
			Dlg = dlg;
			Shift = shift;
		}

		// Catches changing focus
		public void actionPerformed(ActionEvent e)
		{
			switch(Shift)
			{
			case 0:
				Dlg.SetNextFocus();
				break;
			case 1:
				Dlg.SetPrevFocus();
				break;
			}
		}
		public boolean isEnabled()
		{
			return(true);
		}
	}
}
