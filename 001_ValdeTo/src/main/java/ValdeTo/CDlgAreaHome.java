/*
 * Runs a modal address search: the user fills postcode, place, street and house number, a
 * background thread queries an address table, and the chosen hit becomes a map pin. The input
 * fields and the two picker dialogs (place, street) feed GetSqlWhere, while IsSearchEnabled gates
 * the search button. DoSearch starts a Thread on this Runnable, QueryAddresses runs the SQL off
 * the event thread, and it hands the rows back through invokeLater to fill HomeTable. Close reads
 * the selected model row, including the two hidden coordinate columns, writes it into AdrInfo and
 * adds the pin. The shared state SearchThread, OrtGkz and SelStr decides whether a search may
 * start and how the place clause is built.
 */
package ValdeTo;

import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.MaskFormatter;

import stopthread.StopThread;

/**
 * Implements Runnable so that the search runs on its own thread, and ListSelectionListener so that
 * a selected hit enables OK.
 */
public class CDlgAreaHome extends JDialog implements Runnable, ListSelectionListener
{
	/**
	 * Carries the caller's prefill values into the dialog and, after a confirmed close, the
	 * entered address and the chosen point's coordinates back out.
	 */
	public static class AddressInfo
	{
        public String AdrPlz    = "";       // Postleitzahl
        public String AdrOrt    = "";       // Ortsname
        public String AdrStr    = "";       // Strassenname
        public String AdrHnr    = "";       // Hausnummer

        public double GeoPtX = 0.0;         // X-Koordinate des Planeintrags
        public double GeoPtY = 0.0;         // Y-Koordinate des Planeintrags
	}

    /**
     * Shared with the caller: jbInit reads it to prefill the fields, and Close overwrites it on
     * OK.
     */
    public AddressInfo AdrInfo = null;

	protected CDialogExtender DlgExt            = null;
	protected JPanel          MainPanel         = null;
    protected JPanel          AddrPanel         = null;
	protected JTabbedPane     AddrPane          = null;
	protected JTabbedPane     ListPane          = null;

	/**
	 * Obtained from the main frame; QueryAddresses uses it for the database type and the select
	 * call.
	 */
	private   ISqlSet         SqlSet            = null;
	/**
	 * Non-null from DoSearch until the result has been applied on the event thread; while it is
	 * set, IsSearchEnabled returns false.
	 */
	private   Thread          SearchThread      = null;
	/**
	 * Registered with the global focus manager, so it sees key events for the whole application
	 * until dispose removes it.
	 */
	private   KeyEventDispatcher KeyDispatcher  = null;
    private   JScrollPane     TablePane         = null;
	/**
	 * Its model holds all eight selected columns, but only the first six are shown; Close still
	 * reads model columns 6 and 7 for X and Y.
	 */
	private   CTableView      HomeTable         = null;

	private   Image           PinImg            = null; // Pin-Image

	private   JFormattedTextField  txtPlz       = null;
	private   JFormattedTextField  txtHnr       = null;
	private   JTextField           txtOrt       = null;
	private   JTextField           txtStr       = null;

	private   JButton         selOrt            = null;
	private   JButton         selStr            = null;

	private   JButton         btnOK             = null;
	private   JButton         btnSearch         = null;
	private   JButton         btnCancel         = null;


	private   JLabel          lblPlz            = null;
	private   JLabel          lblOrt            = null;
	private   JLabel          lblStr            = null;
	private   JLabel          lblHnr            = null;

    /**
     * Set only by OnSelStr after a pick from the street list, and cleared as soon as a key is
     * typed in the street field.
     */
    private   boolean         SelStr = false;   // Strasse per Liste gewaehlt?
    /**
     * When above zero, GetSqlWhere matches the place exactly within this code instead of by
     * prefix; typing in the place field resets it to zero.
     */
    private   int             OrtGkz = 0;       // Gemeindekennziffer

	/**
	 * Time of the previous mouse release on the table, in milliseconds, used to detect a double
	 * click.
	 */
	private long LastClick = 0L;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// CDlgAreaHome
	//
	// Konstruktor
	///////////////////////////////////////////////////////////////////////////////////////////////

	public CDlgAreaHome(CMainFrame MainFrame, String Title, AddressInfo Info)
	{
		// The dialog is modal, so the caller blocks until Close disposes it and can then read
		// AdrInfo and DlgExt.CloseStatus.
		super(MainFrame.GetToplevelFrame(), Title, true);
		// Any exception from building the dialog is only printed, so the constructor always
		// returns, even with a partly built dialog.
		try
		{
			AdrInfo = Info;

            PinImg = (new ImageIcon(CMainFrame.class.getResource("res_pin_haus.gif"))).getImage();
            DlgExt = new CDialogExtender(MainFrame, this, "res_areahaus.gif");
			SqlSet = MainFrame.GetMainInterface();

			jbInit();
		}
			catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// jbInit
	//
	// Beschreibung
	//
	// Argumente:   keine
	//
	// Resultat:
	///////////////////////////////////////////////////////////////////////////////////////////////

	void jbInit() throws Exception
	{
	    // Builds every component, lays out the grid and wires all listeners; it must run after
	    // AdrInfo and DlgExt are set, because it reads both.
	    setSize(new Dimension(570,340));

		// The table starts with a single placeholder column; QueryAddresses later replaces the
		// model with the full result.
		HomeTable = new CTableView(0, 1); // Eine Spalte
        HomeTable.SetSortable(false);

		TablePane = new JScrollPane(HomeTable);
        // Binds Enter, while the table has focus, to an action that does nothing, so the table's
        // own Enter handling does not run; the global dispatcher in OnKeyEvent sees the key first
        // and decides what happens.
        HomeTable.registerKeyboardAction(new AdrEnterEvent(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        // Tab and Shift+Tab are bound to HomeTabEvent with 0 and 1 so that focus leaves the table
        // for the buttons or the street field instead of moving between cells.
        HomeTable.registerKeyboardAction(new HomeTabEvent(this, 0), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);
        HomeTable.registerKeyboardAction(new HomeTabEvent(this, 1), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

        HomeTable.getSelectionModel().addListSelectionListener(this);

		AddrPanel  = new JPanel();
		AddrPanel.setLayout(new GridBagLayout());

        AddrPane   = new JTabbedPane();
		AddrPane.setFocusable(false);
		AddrPane.setPreferredSize(new Dimension(430,100));
		AddrPane.addTab("Adresse", AddrPanel);

        ListPane  = new JTabbedPane();
		ListPane.setFocusable(false);
		ListPane.setPreferredSize(new Dimension(538,176));
		ListPane.addTab("Trefferliste", TablePane);

		lblPlz = new JLabel("PLZ:");    lblPlz.setForeground(Color.black);
		lblOrt = new JLabel("Ort:");    lblOrt.setForeground(Color.black);
		lblStr = new JLabel("Straße:"); lblStr.setForeground(Color.black);
		lblHnr = new JLabel("HNr:");    lblHnr.setForeground(Color.black);

// Eingabefelder

        String AdrPlz = AdrInfo.AdrPlz;
        String AdrOrt = AdrInfo.AdrOrt;
        String AdrStr = AdrInfo.AdrStr;
        String AdrHnr = AdrInfo.AdrHnr;

		// Postcode accepts at most five digits and house number at most four; COMMIT on focus loss
		// keeps whatever was typed, even a partial entry.
		txtPlz = new JFormattedTextField(new MaskFormatter("#####"));
        txtPlz.setFocusLostBehavior(JFormattedTextField.COMMIT);
        txtPlz.setPreferredSize(new Dimension(52,22));
        txtPlz.setText(AdrPlz);

		txtOrt = new JTextField();
		txtOrt.setPreferredSize(new Dimension(210,22));
        txtOrt.setText(AdrOrt);

		txtStr = new JTextField();
		txtStr.setPreferredSize(new Dimension(220,22));
        txtStr.setText(AdrStr);

		txtHnr = new JFormattedTextField(new MaskFormatter("####"));
        txtHnr.setFocusLostBehavior(JFormattedTextField.COMMIT);
        txtHnr.setPreferredSize(new Dimension(40,22));
        txtHnr.setText(AdrHnr);

// Auswahl-Knoepfe

		selOrt = new JButton();
		selOrt.setMaximumSize(new Dimension(40, 24));
		selOrt.setMinimumSize(new Dimension(40, 24));
		selOrt.setPreferredSize(new Dimension(40, 24));
		selOrt.setText("...");

		selStr = new JButton();
		selStr.setMaximumSize(new Dimension(40, 24));
		selStr.setMinimumSize(new Dimension(40, 24));
		selStr.setPreferredSize(new Dimension(40, 24));
		selStr.setText("...");

// Standard-Knoepfe

		btnOK = new JButton("OK");
	    btnOK.setPreferredSize(new Dimension(90, 28));
	    // OK starts disabled and is enabled only by valueChanged once a row is selected.
	    btnOK.setEnabled(false);

		btnSearch = new JButton("Suche");
	    btnSearch.setPreferredSize(new Dimension(90, 28));
	    // Evaluated with the prefilled values; OrtGkz and SelStr are still unset here, so only the
	    // length rules apply.
	    btnSearch.setEnabled(IsSearchEnabled());

		btnCancel = new JButton("Abbruch");
	    btnCancel.setPreferredSize(new Dimension(90, 28));

// Hauptpanel

		MainPanel   = new JPanel();
		MainPanel.setLayout(new GridBagLayout());

		getContentPane().add(MainPanel);

		AddrPanel.add(lblPlz,    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0),   0, 0));
		AddrPanel.add(txtPlz,    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0),   0, 0));
		AddrPanel.add(lblOrt,    new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 16, 0, 0),  0, 0));
		AddrPanel.add(txtOrt,    new GridBagConstraints(3, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 4, 0, -140),  0, 0));
		AddrPanel.add(selOrt,    new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(-2, 14, 0, 4), 0, 0));

		AddrPanel.add(lblStr,    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(15, 4, 0, 0),    0, 0));
		AddrPanel.add(txtStr,    new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(11, 4, 0, 10),   0, 0));
		AddrPanel.add(lblHnr,    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(15, 0, 0, 45), 0, 0));
		AddrPanel.add(txtHnr,    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(11, 11, 0, 0),  0, 0));
		AddrPanel.add(selStr,    new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(9, 14, 0, 4), 0, 0));

        MainPanel.add(AddrPane,  new GridBagConstraints(0, 0, 1, 3, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 0),    0, 0));
        MainPanel.add(ListPane,  new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 10, 10, 0),   0, 0));

		MainPanel.add(btnOK,     new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH    , GridBagConstraints.NONE, new Insets(18, 16, 0, 16),  0, 0));
		MainPanel.add(btnSearch, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH    , GridBagConstraints.NONE, new Insets(6, 16, 0, 16),  0, 0));
		MainPanel.add(btnCancel, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH    , GridBagConstraints.NONE, new Insets(6, 16, 0, 16),  0, 0));

		DlgExt.CenterParent();
		// Shows an empty one-column table until the first search.
		InitBlankTable(0, " ");

        // Deferred so that focus is placed after the current event; it goes to the prefilled
        // street, else to the prefilled place, else to the place picker button.
        SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
                if (AdrInfo.AdrStr.length() > 0)
				{
					txtStr.requestFocus();
					txtStr.selectAll();
                }
                else if (AdrInfo.AdrOrt.length() > 0)
                {
                    txtOrt.requestFocus();
                    txtOrt.selectAll();
                }
                else
				{
					selOrt.requestFocus();
				}
			}
		});

        // Every key event in the application passes through OnKeyEvent first; because OnKeyEvent
        // returns false, normal dispatch still follows.
        KeyDispatcher = new KeyEventDispatcher()
		{
			public boolean dispatchKeyEvent(KeyEvent e)
			{
				return OnKeyEvent(e);
			}
		};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher);

		txtPlz.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				// The masks pad unused positions, so trimming on focus gain lets the user type
				// from the first free position.
				txtPlz.setText(txtPlz.getText().trim());
			}
		});

		// Both press and release go to SendKeyEvent, so a navigation key reaches the table as a
		// full press/release pair while the text field keeps focus.
		txtPlz.addKeyListener(new KeyAdapter()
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

		txtOrt.addKeyListener(new KeyAdapter()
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

		txtStr.addKeyListener(new KeyAdapter()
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

		txtHnr.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				txtHnr.setText(txtHnr.getText().trim());
			}
		});

		txtHnr.addKeyListener(new KeyAdapter()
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

		// A second release within 330 ms of the previous one, with a row selected, counts as a
		// double click and confirms that row.
		HomeTable.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				Date Now = new Date();

				if ((Now.getTime() - LastClick < 330) && (HomeTable.getSelectedRow() >= 0))
				{
					Close(true);
				}

				// Updated on every release, so three quick clicks can trigger Close twice in a
				// row.
				LastClick = Now.getTime();
			}

		   });

		selOrt.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnSelOrt();
			}
		});

		selStr.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnSelStr();
			}
		});

		btnOK.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnOK(e);
			}
		});

		btnCancel.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnCancel(e);
			}
		});

		btnSearch.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnSearch(e);
			}
		});

		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				OnClose(e);
			}
		});

	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// dispose
	//
	// Basisklasse schließen: Fenster und Thread
	///////////////////////////////////////////////////////////////////////////////////////////////

	public void dispose()
	{
		// Hands a still running query thread to StopThread before the window goes away, so that
		// its invokeLater step is not left behind.
		if (SearchThread != null)
		{
			new StopThread(SearchThread);
			SearchThread = null;
		}

		// Must be removed here, or the global dispatcher would keep routing the application's key
		// events to this closed dialog.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
		super.dispose();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// valueChanged
	//
	// Zeilenauswahl in HomeTable geändert
	///////////////////////////////////////////////////////////////////////////////////////////////

	public void valueChanged(ListSelectionEvent e)
	{
		int SelIdx;

		// Acts only on the final, settled selection of this table's model; it never disables OK,
		// even when the selection is cleared.
		if(!e.getValueIsAdjusting() && (e.getSource() == HomeTable.getSelectionModel()) && ( (SelIdx = HomeTable.getSelectedRow()) >= 0))
		{
			btnOK.setEnabled(true);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// run
	//
	// Abfrage in eigenem Thread ausführen
	///////////////////////////////////////////////////////////////////////////////////////////////

	public void run()
	{
		// Entered only through SearchThread.start() in DoSearch.
		QueryAddresses();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// InitBlankTable
	//
	// Tabelle mit n leeren Zeilen und einer Spaltenüberschrift belegen
	///////////////////////////////////////////////////////////////////////////////////////////////

	void InitBlankTable(int Lines, String Heading)
	{
		// Replaces the model with Lines empty rows and one column, and uses the heading to carry a
		// status text such as "querying" or "no hits".
		HomeTable.setModel(new DefaultTableModel(Lines, 1));

		// Falls back to 525 pixels when the table reports no usable width.
		int MaxWidth = HomeTable.GetMaxViewWidth(0);
		int TxtWidth = 525;

		if (MaxWidth > 0)
		{
			TxtWidth = MaxWidth;
		}

		HomeTable.SetColumnInfo(0, Heading, TxtWidth);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// GetSqlWhere
	//
	// SQL where-Statement zusammensetzen
	///////////////////////////////////////////////////////////////////////////////////////////////

    String GetSqlWhere(char LikeWildChar)
	{
        // Used only when all four fields are empty; it then matches only rows whose street name is
        // null.
        String Result = " where STN is null"; // no street name, illegal address

		String Akku = "";
		String Temp;

		// A postcode of fewer than five digits becomes a range, for example "803": Raiser = 5 - 3
		// = 2, Upper = 804, so Lower = 80300 and Upper = 80400, giving "PLZ >= 80300 and PLZ <
		// 80400".
		if ((Temp = txtPlz.getText().trim()).length() > 0)
		{
			int Rank    = 5;
			int Raiser  = 1;
			int Lower   = -1;
			int Upper   = -1;

            try
			{
                // If parsing fails, Lower stays -1 and the postcode adds no condition at all.
                Lower = Integer.parseInt(Temp);

				if (Temp.length() < Rank)
				{
					Raiser  = Rank - Temp.length();
					Upper   = Lower + 1;
					Lower   = (int)((double)Lower * Math.pow(10.0, Raiser));
					Upper   = (int)((double)Upper * Math.pow(10.0, Raiser));
				}
			}
            	catch(Exception ex)
			{
                ex.printStackTrace();
			}

			// Even "0" or "00" pass this test, for example "00" gives "PLZ >= 0 and PLZ < 100".
			if (Lower >= 0)
			{
				if (Akku.length() == 0)
				{
                    Akku += " where ";
				}
				else
				{
                    Akku += " and ";
				}

                // A full five-digit code leaves Upper at -1 and therefore takes the equality
                // branch.
                if (Upper > 0)
				{
                    Akku += "PLZ >= " + Lower + " and PLZ < " + Upper;  // part of the zip code given
				}
				else
				{
                    Akku += "PLZ = " + Lower;   // whole zip code given
				}
			}
		}

		if ((Temp = txtOrt.getText().trim()).length() > 0)
		{
			if (Akku.length() == 0)
			{
                Akku += " where ";
			}
			else
			{
                Akku += " and ";
			}

			// The place text goes through ApostSql and is then upper-cased before it is quoted,
			// matching the upper-case SUORT and SUOTN columns.
			Temp = DlgExt.MainFrame.ToUpperCase(CMainExtension.ApostSql(Temp));

            // With a picked place, the code pins the query to that GKZ and requires an exact name
            // match in either name column; typed text uses a prefix match with the driver's
            // wildcard.
            if (OrtGkz > 0) // GKZ selected
			{
                Akku += "(GKZ = " + OrtGkz + " and (SUORT = " + '\'' + Temp + '\'' + " or SUOTN = " + '\'' + Temp + '\'' + "))";
			}
			else
			{
                Akku += "(SUORT like " + '\'' + Temp + LikeWildChar + '\'' +
                        " or SUOTN like " + '\'' + Temp + LikeWildChar + '\'' + ")";
			}
        }

		if ((Temp = txtStr.getText().trim()).length() > 0)
        {
            if (Akku.length() == 0)
            {
                Akku += " where ";
            }
            else
            {
                Akku += " and ";
            }

			Temp = DlgExt.MainFrame.ToUpperCase(CMainExtension.ApostSql(Temp));
            // A street is always a prefix match, whether it was typed or picked from the list.
            Akku += "SUSTR like " + '\'' + Temp + LikeWildChar + '\'';
		}

		if ((Temp = txtHnr.getText().trim()).length() > 0)
		{
			if (Akku.length() == 0)
			{
                Akku += " where ";
			}
			else
			{
                Akku += " and ";
			}

            // The house number is compared as a quoted string, with no wildcard and no
            // upper-casing.
            Akku += " HNR = " + '\'' + Temp + '\'';
		}

		if (Akku.length() > 0)
		{
			Result = Akku;
		}

		return Result;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// QueryAddresses
	//
	// Adressenliste ermitteln
	///////////////////////////////////////////////////////////////////////////////////////////////

	void QueryAddresses()
	{
		// Runs on SearchThread; only the SQL call happens here, and every Swing change is deferred
		// to the invokeLater block below.
		String AdrConnect = DlgExt.MainFrame.GetAdrConnect();

        final SetBox  Result = new SetBox();
        final InfoBox Header = new InfoBox();

		String SelectStr;

        // The database type picks the table name, schema-qualified for types 1 and 4 and
        // unqualified for types 2 and 5; any other type yields a text that is not SQL.
        switch (SqlSet.getDatabaseType(AdrConnect))
		{
            case 1:
            case 4:
                // The coordinate columns follow the frame's internal EPSG: GKX/GKY when it equals
                // CGeoTrans.BaseGKK4, otherwise POSX/POSY. Both are selected as columns 6 and 7,
                // which Close relies on.
                if (DlgExt.MainFrame.GetInternEPSG() == CGeoTrans.BaseGKK4)
                {
                    SelectStr = "Select STN,HNR,ADZ,PLZ,ONM,ZON,GKX,GKY from RIS.ADRESSEN" + GetSqlWhere('%') + " order by SUORT,SUSTR,HNR,ADZ"; // Gauss
                }
                else
                {
                    SelectStr = "Select STN,HNR,ADZ,PLZ,ONM,ZON,POSX,POSY from RIS.ADRESSEN" + GetSqlWhere('%') + " order by SUORT,SUSTR,HNR,ADZ";
                }
                break;

            case 2:
            case 5:
                if (DlgExt.MainFrame.GetInternEPSG() == CGeoTrans.BaseGKK4)
                {
                    SelectStr = "Select STN,HNR,ADZ,PLZ,ONM,ZON,GKX,GKY from ADRESSEN" + GetSqlWhere('%') + " order by SUORT,SUSTR,HNR,ADZ"; // Gauss
                }
                else
                {
                    SelectStr = "Select STN,HNR,ADZ,PLZ,ONM,ZON,POSX,POSY from ADRESSEN" + GetSqlWhere('%') + " order by SUORT,SUSTR,HNR,ADZ";
                }
                break;

            default:
                SelectStr = "Unknown Database Type";
				break;
		}

        // Blocks until the query returns; a non-null result is an error text, and the rows and
        // headings are written into Result and Header.
        final String Error = SqlSet.sqlSelect(AdrConnect, SelectStr, Result, Header);

        // Applies the result on the event thread, because HomeTable, the buttons and SearchThread
        // are also touched there.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
		int    Records = 0;

		// On error only a message is shown; Records stays 0, so the table then gets the no-hits
		// heading.
		if (Error != null)
		{
            System.err.println("CDlgAreaHaus: ERROR = " + Error + "SQL = " + SelectStr);
            DlgExt.MainFrame.MessageBox(Error, 0);
		}
		else if (Result.Set != null && (Records = Result.Set.length) > 0)
		{
            int MaxWidth;
            int ColW1, ColW2, ColW3, ColW4, ColW5, ColW6;

			// Hidden while the model and column widths change, and shown again once all are set.
			TablePane.setVisible(false);
            HomeTable.SetSortable(true);
			HomeTable.setModel(new DefaultTableModel(Result.Set, Header.Info[0]));

            // Removes the coordinate columns from the view only; the model keeps all eight
            // columns.
            HomeTable.RemoveColumns(6, 7);  // w/o X and Y
			MaxWidth = HomeTable.GetMaxViewWidth(HomeTable.getRowCount());

			// Fixed widths are scaled for the display; the last column gets whatever remains of
			// MaxWidth after the first five.
			ColW1 = DlgExt.UIScaler.ScaleInt(223);
			ColW2 = DlgExt.UIScaler.ScaleInt( 32);
			ColW3 = DlgExt.UIScaler.ScaleInt( 30);
			ColW4 = DlgExt.UIScaler.ScaleInt( 40);
			ColW5 = DlgExt.UIScaler.ScaleInt(120);

			ColW6 = MaxWidth - ColW1 - ColW2 - ColW3 - ColW4 - ColW5;

			HomeTable.SetColumnInfo(0, "Straße", ColW1);
			HomeTable.SetColumnInfo(1, "Nr",     ColW2);
			HomeTable.SetColumnInfo(2, " ",      ColW3);
			HomeTable.SetColumnInfo(3, "PLZ",    ColW4);
			HomeTable.SetColumnInfo(4, "Ort",    ColW5);
			HomeTable.SetColumnInfo(5, " ",      ColW6);

            HomeTable.SetSortedColumn(0, SortOrder.ASCENDING);
			TablePane.setVisible(true);
		}

		// Zero records means an empty result, a null set or an error; all three show the blank
		// table with the no-hits message.
		if (Records == 0)
		{
            HomeTable.SetSortable(false);
			InitBlankTable(0, "Die Suche hat keine Treffer ergeben.");
		}
		else if (Records == 1)
		{
			// A single hit is selected automatically, and that selection enables OK through
			// valueChanged.
			HomeTable.setRowSelectionInterval(0, 0);
		}

		MainPanel.revalidate();

		// Cleared before IsSearchEnabled is called on the next line, so the search button can
		// become enabled again.
		SearchThread = null;

        btnSearch.setEnabled(IsSearchEnabled());

		TablePane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        DlgExt.MainFrame.SetStatusbarText("Suche abgeschlossen, " + Records + " Treffer", 3);
            }
        });
    }

	///////////////////////////////////////////////////////////////////////////////////////////////
    // IndexOfAny
	//
	// Gibt die Position des ersten in einem String
	// gefundenen Zeichens eines Feldes von u.U.
	// alternativen Zeichen zurück
	//
	// Argumente:   Str     = String, der untersucht werden soll
	//              Any     = Feld von alternativ in Str zu findenden Zeichen
	//
	// Resultat:    Position des ersten in Str gefundenen Zeichens
	//              einer der Alternativen (-1 = keines der Zeichen gefunden)
	///////////////////////////////////////////////////////////////////////////////////////////////

    int IndexOfAny(String Str, char[] Any)
	{
		// Returns the smallest index at which any of the characters occurs, for example "ab-c d"
		// with {' ', '-'} gives 2, because '-' is at 2 and ' ' is at 4; it returns -1 when none
		// occurs.
		int min    = -1;
		int Result = -1;

        for (int idx = 0; idx < Any.length; idx++)
		{
			int res;

            if ((res = Str.indexOf(Any[idx])) >= 0)
			{
				if (min < 0) min = res;
				if (res < min) min = res;
			}
        }

        if (min >= 0) Result = min;

        return Result;
    }

	///////////////////////////////////////////////////////////////////////////////////////////////
    // SiteValid
	//
	// Dauerhaft ungültige Orte: "München" "Augsburg" "Ingolstadt" "Nürnberg" "Rosenheim"
	//
    // Argumente:   Site    = Zu prüfender Ort
	//
	// Resultat:    true, wenn der Name der Site dauerhaft gültig ist
	///////////////////////////////////////////////////////////////////////////////////////////////

    boolean SiteValid(String Site)
	{
        // Compares without regard to case against five fixed place names; for these names the
        // place alone, even when picked with a GKZ, does not enable a search.
        if (Site.compareToIgnoreCase("münchen")  != 0 &&
            Site.compareToIgnoreCase("augsburg") != 0   &&
            Site.compareToIgnoreCase("ingolstadt") != 0  &&
            Site.compareToIgnoreCase("nürnberg") != 0  &&
            Site.compareToIgnoreCase("rosenheim") != 0)
		{
			return true;
		}

		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// IsSearchEnabled
	//
	// Liefert "true", wenn die Suche aufgerufen werden darf, sonst "false"
	///////////////////////////////////////////////////////////////////////////////////////////////

	boolean IsSearchEnabled()
	{
		// Always false while a search runs. Otherwise the first matching rule wins, for example a
		// postcode "80" (length 2) with a street "Hau" (length 3) is enough, while a typed place
		// of five letters alone is not.
		if (SearchThread == null)
		{
			// Trimmed so that the mask's padding spaces do not count toward a length.
			String PlzStr = txtPlz.getText().trim();
			String OrtStr = txtOrt.getText().trim();
			String TxtStr = txtStr.getText().trim();
			String HnrStr = txtHnr.getText().trim();

			int PlzLen = PlzStr.length();
			int OrtLen = OrtStr.length();
			int StrLen = TxtStr.length();
			int HnrLen = HnrStr.length();

            //================
            // Ort per Auswahl
            //================

            if (OrtGkz > 0 && SiteValid(OrtStr))
			{
				return true;
			}

            //===================
            // Strasse per Auswahl
            //===================

            if (SelStr)
			{
				return true;
			}

            //==============
            // PLZ
            //==============

            if (PlzLen >= 5)    // always OK
			{
				return true;
			}

            //=================
            // Ort
            //=================

            if (OrtLen >= 6 && SiteValid(OrtStr))
			{
				return true;
			}

            //=====================
            // Strasse
            //=====================

            if (StrLen >= 8)
			{
				return true;
			}

            //=======
            // Rest
            //=======

            if (PlzLen > 1 && StrLen >= 3) // PLZ + Strasse
			{
				return true;
			}

            // A place of three or more characters still qualifies here and in the later rules even
            // when it is one of the names SiteValid rejects.
            if (PlzLen > 1 && OrtLen >= 3) // PLZ + Ort
			{
				return true;
			}

            if (OrtLen >= 3 && StrLen >= 3) // Ort + Strasse
			{
				return true;
			}

			// House number plus a street of at least three characters.
			if (HnrLen > 0 && StrLen >= 3)
			{
				return true;
			}

            if (HnrLen > 0 && OrtLen >= 3) // HNr + Ort
			{
				return true;
			}

            if (PlzLen > 0 && OrtLen > 0 && StrLen > 0) // PLZ + Ort + Strasse
			{
				return true;
			}
		}

		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// DoSearch
	//
	// Suche starten
	///////////////////////////////////////////////////////////////////////////////////////////////

	void DoSearch()
	{
		// The thread is assigned before IsSearchEnabled is called below, so the search button is
		// disabled for as long as the query runs.
		SearchThread = new Thread(this);

		InitBlankTable(0, "Daten werden abgefragt...");
		TablePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        DlgExt.MainFrame.SetStatusbarText("", 3);

        btnSearch.setEnabled(IsSearchEnabled());
		// Disabled because the coming model swap discards any current selection.
		btnOK.setEnabled(false);

        // Started last, after the table shows its waiting state, so the result from the thread
        // always replaces that state.
        SearchThread.start();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// OnSelOrt
	//
	// Dialogbox zum Auswählen der Orte aufrufen
	///////////////////////////////////////////////////////////////////////////////////////////////

    void OnSelOrt()
	{
		// After setVisible returns, a CloseStatus of 1 together with a non-empty site counts as a
		// pick.
		CDlgHomeSite DlgHomeSite    = new CDlgHomeSite(DlgExt.MainFrame, "Auswahl des Ortes");

        DlgHomeSite.SetSearchText(txtOrt.getText()); // pre-select search entry

		DlgHomeSite.setVisible(true);

        if (DlgHomeSite.DlgExt.CloseStatus == 1)
		{
			String Site = DlgHomeSite.GetSelectedSite();

			if (Site.length() > 0)
			{
				txtOrt.setText(Site);
                // setText does not produce a KEY_TYPED event, so the GKZ set here survives until
                // the user types into the place field.
                OrtGkz = DlgHomeSite.GetSelectedGkz();

				txtStr.requestFocus();

                btnSearch.setEnabled(IsSearchEnabled());

				// Searches at once only if a street is already entered; otherwise focus moves to
				// the street field to await input.
				if (txtStr.getText().length() > 0)
				{
					DoSearch();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// OnSelStr
	//
	// Dialogbox zum Auswählen der Strassennamen aufrufen
	///////////////////////////////////////////////////////////////////////////////////////////////

	void OnSelStr()
	{
        // The current place text and GKZ are passed in, so the street list can be narrowed to that
        // place.
        CDlgHomeStreet DlgHomeStreet = new CDlgHomeStreet(DlgExt.MainFrame, "Auswahl der Straße", txtOrt.getText(), OrtGkz);

        DlgHomeStreet.SetSearchText(txtStr.getText()); // pre-select search entry

		DlgHomeStreet.setVisible(true);

        if (DlgHomeStreet.DlgExt.CloseStatus == 1)
		{
            String Street = DlgHomeStreet.GetSelectedStreet();

            if (Street.length() > 0)
			{
                // Makes IsSearchEnabled return true regardless of field lengths until the street
                // field is typed in again.
                SelStr = true;
                txtStr.setText(Street);

                txtHnr.requestFocus();

                btnSearch.setEnabled(IsSearchEnabled());

				// Searches at once only when a place is also entered.
				if (txtOrt.getText().length() > 0)
				{
					DoSearch();
				}
			}
        }
    }

	///////////////////////////////////////////////////////////////////////////////////////////////
	// OnSearch
	///////////////////////////////////////////////////////////////////////////////////////////////

	void OnSearch(ActionEvent e)
	{
		DoSearch();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// OnOK
	///////////////////////////////////////////////////////////////////////////////////////////////

	void OnOK(ActionEvent e)
	{
		Close(true);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// OnCancel
	///////////////////////////////////////////////////////////////////////////////////////////////

	void OnCancel(ActionEvent e)
	{
		Close(false);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// OnKeyEvent
	//
	// Behandelt die Tastaturfilterung
	///////////////////////////////////////////////////////////////////////////////////////////////

	boolean OnKeyEvent(KeyEvent e)
	{
		// Window.getFocusOwner is null when this dialog is not the focused window, so keys meant
		// for other windows are ignored.
		if (getFocusOwner() != null)
		{
			// Escape always cancels; Enter is handled in the order picker buttons, Cancel,
			// confirm, search.
			if (e.getID() == KeyEvent.KEY_PRESSED)
			{
				switch(e.getKeyCode())
				{
					case KeyEvent.VK_ESCAPE:
						Close(false);
						break;

					case KeyEvent.VK_ENTER:
						if (selOrt.isFocusOwner())
						{
							OnSelOrt(); // select name
						}

						if (selStr.isFocusOwner())
						{
							OnSelStr(); // select name
						}

						// Enter on the cancel button cancels. Otherwise Enter confirms only when a table
						// row is selected, and Enter in any input field starts a search, but only if
						// the field rules allow it.
						if (btnCancel.isFocusOwner())
						{
							Close(false);
						}
						else if (btnOK.isEnabled() && HomeTable.getSelectedRow() >= 0)
						{
							Close(true);
                        }
                        else if ((txtPlz.isFocusOwner() || txtOrt.isFocusOwner() || txtStr.isFocusOwner() || txtHnr.isFocusOwner()) && IsSearchEnabled())
                        {
							DoSearch();
                        }

						break;

					default:
						break;
				}
			}

			// Typing in the place or street field invalidates an earlier list pick, so the next
			// search goes back to prefix matching.
			if (e.getID() == KeyEvent.KEY_TYPED)
			{
				if (txtOrt.isFocusOwner() && OrtGkz > 0) // new entry -> de-select
				{
					OrtGkz = 0; // reset
				}

				if (txtStr.isFocusOwner() && SelStr) // new entry -> de-select street
				{
					SelStr = false;
				}

				if (txtPlz.isFocusOwner() || txtOrt.isFocusOwner() || txtStr.isFocusOwner() || txtHnr.isFocusOwner())
				{
                    // Clearing the selection means a later Enter in a field starts a new search
                    // instead of confirming an old hit; the KEY_TYPED event of Enter itself is
                    // skipped so that it cannot clear the row Enter has just confirmed.
                    if (btnOK.isEnabled() && e.getKeyChar() != '\n')    // ENTER keeps the selection
					{
						HomeTable.clearSelection();
					}

					btnSearch.setEnabled(IsSearchEnabled());
				}
			}
		}

		// Never consumes the event, so components still receive every key normally.
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// SendKeyEvent
	//
	// Sendet den Key-Event an die Tabelle weiter
	///////////////////////////////////////////////////////////////////////////////////////////////

	void SendKeyEvent(KeyEvent e)
	{
		// Forwards navigation keys from a text field to the table, so the user can move through
		// the hits while still typing.
		if (HomeTable != null)
		{
			switch(e.getKeyCode())
			{
				case KeyEvent.VK_PAGE_DOWN: // Page Down/Up, Up/Down Arrow
				case KeyEvent.VK_PAGE_UP:
				case KeyEvent.VK_UP:
				case KeyEvent.VK_DOWN:
                case KeyEvent.VK_KP_UP:
                case KeyEvent.VK_KP_DOWN:
					HomeTable.dispatchEvent(e);
					break;

				case KeyEvent.VK_HOME:
				case KeyEvent.VK_END:
					// The check is for equality, so only Ctrl alone forwards Home or End;
					// Ctrl+Shift, for example, does not.
					if (e.getModifiers() == KeyEvent.CTRL_MASK) // CTRL+Home
					{
						HomeTable.dispatchEvent(e);
					}

				default:
					break;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// == Enter-Tasten-Handling ==
	//////////////////////////////////////////////////////////////////////////////////////////

	class AdrEnterEvent extends AbstractAction
	{
		/**
		 * An empty action bound to Enter on the table; isEnabled returns true so the binding
		 * always swallows the key.
		 */
		public AdrEnterEvent()
		{
		}

		public boolean isEnabled()
		{
			return true;
		}

		// Overridden: Action
		public void actionPerformed(ActionEvent e)
		{
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// Steuerung des Tabulator-Events
	//////////////////////////////////////////////////////////////////////////////////////////

	class HomeTabEvent extends AbstractAction
	{
		/**
		 * Shift 0 is bound to Tab and 1 to Shift+Tab; any other value does nothing.
		 */
		CDlgAreaHome Dlg    = null;
		int     Shift       = 0;

		public HomeTabEvent(CDlgAreaHome dlg, int shift)
		{
			Dlg     = dlg;
			Shift   = shift;
		}

		public boolean isEnabled()
		{
			return true;
		}

		// Overridden: Action
		public void actionPerformed(ActionEvent e)
		{
			switch(Shift)
			{
				case 0: Dlg.SetNextFocus(); break;
				case 1: Dlg.SetPrevFocus(); break;
				default:                    break;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// SetPrevFocus
	//
	// Fokus im Hauptfenster setzen
	//////////////////////////////////////////////////////////////////////////////////////////

	public void SetPrevFocus()
	{
		// Shift+Tab from the table always jumps back to the street field.
		txtStr.requestFocus();
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// SetNextFocus
	//
	// Fokus im Hauptfenster setzen
	//////////////////////////////////////////////////////////////////////////////////////////

	public void SetNextFocus()
	{
		// Tab from the table goes to OK when a hit can be confirmed, otherwise to Cancel.
		if (btnOK.isEnabled())
		{
			btnOK.requestFocus();
		}
		else
		{
			btnCancel.requestFocus();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// OnClose
	///////////////////////////////////////////////////////////////////////////////////////////////

	public void OnClose(WindowEvent e)
	{
		Close(false);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Close
	//
	// Pin erzeugen und eintragen
	///////////////////////////////////////////////////////////////////////////////////////////////

	public void Close(boolean OK)
	{
		// Runs for every way of closing: OK, Cancel, Escape, double click and the window's close
		// box.
		DlgExt.MainFrame.SetStatusbarText("", 3); // clear statusbar

		if (OK)
		{
			int SelRow;

			// Confirming without a selected row still sets CloseStatus to 1, but it leaves AdrInfo
			// unchanged and adds no pin.
			if ((SelRow = HomeTable.getSelectedRow()) >= 0)
			{
                double FieldVal = 0.0;
                Object ModelVal;

                String TooltipText = "";

                TableModel Model = HomeTable.getModel();
                // The table can be sorted, so the view row is mapped to the model row before any
                // column is read.
                int    ModRow = HomeTable.convertRowIndexToModel(SelRow); // map: view -> model

                // The tooltip takes the form "<html>STN HNR+ADZ<br>PLZ ONM (ZON)</html>"; ADZ is
                // appended right after the number with no space, and it is built only when the
                // street column holds a String.
                if ((ModelVal = Model.getValueAt(ModRow, 0)) instanceof String)
                {

                    TooltipText = "<html>" + ModelVal.toString();

                    if ((ModelVal = Model.getValueAt(ModRow, 1)) != null)
                    {
                        TooltipText += " " + ModelVal.toString();
                    }

                    if ((ModelVal = Model.getValueAt(ModRow, 2)) != null)
                    {
                        TooltipText += ModelVal.toString();
                    }

                    TooltipText += "<br>";

                    if ((ModelVal = Model.getValueAt(ModRow, 3)) != null)
                    {
                        TooltipText += ModelVal.toString();
                    }

                    if ((ModelVal = Model.getValueAt(ModRow, 4)) != null)
                    {
                        TooltipText += " " + ModelVal.toString();
                    }

                    if ((ModelVal = Model.getValueAt(ModRow, 5)) != null)
                    {
                        TooltipText += " (" + ModelVal.toString() + ")";
                    }

                    TooltipText +=  "</html>";
                }

                // X-Koordinate

                   ModelVal = Model.getValueAt(ModRow, 6);

                   // The coordinate's type depends on the database driver; BigDecimal, Integer and
                   // Double are turned into double.
                   if (ModelVal instanceof BigDecimal)
                   {
                        FieldVal = ((BigDecimal)ModelVal).doubleValue();
                   }
                   else
                   {
                       if (ModelVal instanceof Integer)
                       {
                            FieldVal = ((Integer)ModelVal).doubleValue();
                       }
                       else
                       {
                           if (ModelVal instanceof Double)
                            {
                                 FieldVal = ((Double)ModelVal).doubleValue();
                            }
                            else
                            {
                                 // Any other type throws out of Close before CloseStatus or
                                 // dispose is reached, so the dialog stays open.
                                 throw new ClassCastException("Error casting from " + ModelVal.getClass().getName());
                            }
                       }
                   }

                   AdrInfo.GeoPtX = FieldVal;
                   FieldVal = 0.0;


                // Y-Koordinate

                   ModelVal = Model.getValueAt(ModRow, 7);

                   if (ModelVal instanceof BigDecimal)
                   {
                       FieldVal = ((BigDecimal)ModelVal).doubleValue();
                   }
                   else
                   {
                       if (ModelVal instanceof Integer)
                       {
                            FieldVal = ((Integer)ModelVal).doubleValue();
                       }
                       else
                       {
                           if (ModelVal instanceof Double)
                            {
                                 FieldVal = ((Double)ModelVal).doubleValue();
                            }
                            else
                            {
                                 throw new ClassCastException("Error casting from " + ModelVal.getClass().getName());
                            }
                       }
                   }

                   AdrInfo.GeoPtY = FieldVal;
                   FieldVal = 0.0;


				// The field texts are stored as entered, not as read from the selected row, so the
				// caller receives exactly the search input.
				AdrInfo.AdrPlz = txtPlz.getText().trim();
				AdrInfo.AdrOrt = txtOrt.getText().trim();
				AdrInfo.AdrStr = txtStr.getText().trim();
				AdrInfo.AdrHnr = txtHnr.getText().trim();

				// The pin uses the house image loaded in the constructor and the tooltip built
				// above, placed at the selected row's coordinates.
				DlgExt.MainFrame.AddPin(DlgExt.MainFrame.MakePin(PinImg, 1, 14, AdrInfo.GeoPtX,AdrInfo.GeoPtY, TooltipText, null));
			}

			// Callers check for 1, as this class does with its own picker dialogs; after a cancel
			// the value is left as it was.
			DlgExt.CloseStatus = 1;
		}

		// Always disposes, which also stops a running search and removes the global key
		// dispatcher.
		dispose();
	}
}
