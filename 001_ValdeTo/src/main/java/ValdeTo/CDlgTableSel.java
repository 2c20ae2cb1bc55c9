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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Auswahldialog mit Tabelle und zwei Infozeilen unter der Tabelle. Nach dem
 * Beenden mit OK wird die ausgewaehlte Zeile als Zeilennummer des Modells
 * geliefert.
 */
public class CDlgTableSel extends JDialog implements ListSelectionListener {

	protected CDialogExtender DlgExt = null;	// Fensterverwaltung mit Position und Groesse
	protected JPanel MainPanel = null;
	private JScrollPane TablePane = null;		// Scrollpanel um Tabelle
	private CTableView SqlTable = null;			// Tabelle fuer Treffer anzeigen und sortieren
	private Object[][] TabHeader = null;		// Liste mit Spaltennamen und Breiten (Alias)
	private SetBox Result = null;				// Ergebnis der Datenbankabfrage
	private InfoBox Header = null;				// Spaltennamen fuer Ergebnis aus Abfrage
	private String DatSource = "StdConnect";	// Datenquelle fuer Abfrage
	private String MsgTxt1 = null;				// Text fuer erste Zeile unter Tabelle
	private String MsgTxt2 = null;				// Text fuer zweite Zeile unter Tabelle
	private String SqlSel = null;				// Die Select-Anweisung
	private JLabel MsgLabel1 = null;			// Info Erste Zeile unter Tabelle
	private JLabel MsgLabel2 = null;			// Info Zweite Zeile unter Tabelle
	private JButton btnOK = null;				// OK-Button
	private JButton btnCancel = null;			// Abbruch-Button
	private KeyEventDispatcher KeyDispatcher = null;	// Tastenauswertung, wird beim Schliessen entfernt
	private long LastClick = 0;					// Zeitpunkt des letzten Mausklicks in ms
	private int MaxCols = 0;					// Anzahl Spalten zu denen verkleinert werden soll
	private int SortCol = 1;					// Spalte nach der sortiert werden soll
	private int SelModRow = -1;					// Ausgewaehlte Zeile nach Sortierung (Zeilennummer Model)

	/**
	 * Konstruktor ruft die Initialisierung der Dialog-Komponenten auf und liest anschliessend
	 * die Daten aus der uebergebenen Abfrage in einem eigenen Thread.
	 * @param DlgName		Titel des Dialogfensters
	 * @param Icon			Titelbildchen in Form des IconStrings (ohne .gif Endung) oder NULL
	 * @param DatSource		Datenquelle fuer Abfrage, z.B. 'StdConnect'
	 * @param Sql			Die Select-Anweisung
	 * @param TabHeader		Object-Array mit Spaltennamen und Spaltenbreiten in Pixel als Integer
	 * @param MaxCols		Anzahl Spalten ab der verkleinert wird bzw. <= 0 -> keine
	 * @param SortCol		Spalte nach der sortiert werden soll
	 */
	public CDlgTableSel(CMainFrame MainFrame, String DlgName, String Icon, 
						String DatSource, String Sql, Object TabHeader, int MaxCols, int SortCol) {
		super(MainFrame.GetToplevelFrame(), DlgName, true);
		this.TabHeader = (Object[][])TabHeader;
		this.DatSource = DatSource;
		this.SqlSel = Sql;
		this.SortCol = SortCol;
		if(MaxCols > 0)
			this.MaxCols = MaxCols;
		try {
			DlgExt = new CDialogExtender(MainFrame, this, Icon);
			jbInit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}	// Ende Konstruktor 1

	/**
	 * Konstruktor wie oben, zusaetzlich mit zwei Textzeilen unter der Tabelle.
	 * @param MainFrame		MainFrame fuer Verwaltung der Fenster und Infozugriff.
	 * @param DlgName		Titel des Dialogfensters.
	 * @param Icon			Titelbildchen in Form des IconStrings (ohne .gif Endung) oder NULL.
	 * @param DatSource		Datenquelle fuer Abfrage, z.B. 'StdConnect'.
	 * @param Sql			Die Select-Anweisung.
	 * @param TabHeader		Object-Array mit Spaltennamen und Spaltenbreiten in Pixel als Integer.
	 * @param MaxCols		Anzahl Spalten ab der verkleinert wird bzw. <= 0 -> keine.
	 * @param SortCol		Spalte nach der sortiert werden soll.
	 * @param Msg1			Erste Zeile unter Tabelle.
	 * @param Msg2			Zweite Zeile unter Tabelle.
	 */
	public CDlgTableSel(CMainFrame MainFrame, String DlgName, String Icon, String DatSource, String Sql, 
						Object TabHeader, int MaxCols, int SortCol, String Msg1, String Msg2) {
		super(MainFrame.GetToplevelFrame(), DlgName, true);
		this.TabHeader = (Object[][])TabHeader;
		this.DatSource = DatSource;
		this.SqlSel = Sql;
		this.MsgTxt1 = Msg1;
		this.MsgTxt2 = Msg2;
		this.SortCol = SortCol;
		if(MaxCols > 0)
			this.MaxCols = MaxCols;
		try {
			DlgExt = new CDialogExtender(MainFrame, this, Icon);
			jbInit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}	// Ende Konstruktor 2

	/**
	 * Konstruktor fuer ein bereits vorhandenes Abfrageergebnis, das direkt
	 * angezeigt wird.
	 * @param MainFrame		MainFrame fuer Verwaltung der Fenster und Infozugriff.
	 * @param DlgName		Titel des Dialogfensters.
	 * @param Icon			Titelbildchen in Form des IconStrings (ohne .gif Endung) oder NULL.
	 * @param TabHeader		Object-Array mit Spaltennamen und Spaltenbreiten in Pixel als Integer.
	 * @param MaxCols		Anzahl Spalten ab der verkleinert wird bzw. <= 0 -> keine.
	 * @param SortCol		Spalte nach der sortiert werden soll.
	 * @param Set			Eine schon bestehende Menge von Ergebnissen.
	 * @param Info			Die Header-Informationen zum schon bestehenden Ergebnis.
	 * @param Msg1			Erste Zeile unter Tabelle.
	 * @param Msg2			Zweite Zeile unter Tabelle.
	 */
	public CDlgTableSel(CMainFrame MainFrame, String DlgName, String Icon,
				Object TabHeader, int MaxCols, int SortCol, SetBox Set, InfoBox Info,
				String Msg1, String Msg2) {
		super(MainFrame.GetToplevelFrame(), DlgName, true);
		this.TabHeader = (Object[][])TabHeader;
		this.Result = Set;
		this.Header = Info;			// Spaltennamen fuer Ergebnis aus Abfrage
		this.MsgTxt1 = Msg1;
		this.MsgTxt2 = Msg2;
		this.SortCol = SortCol;
		if(MaxCols > 0)
			this.MaxCols = MaxCols;
		try {
			DlgExt = new CDialogExtender(MainFrame, this, Icon);
			jbInit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}	// Ende Konstruktor 3

	/**
	 * Initialisierung und Hinzufuegen der Dialogkomponenten.
	 * @throws Exception
	 */
	protected void jbInit() throws Exception {
		this.setSize(new Dimension(500, 280));
		if(Result == null)					// Wird nicht angegeben -> Lese Tabelle aus Datenbank
			SqlTable = new CTableView(0, 1);
		else								// Ergebnis ist bereits gelesen
			SqlTable = new CTableView();
		TablePane = new JScrollPane(SqlTable);
		TablePane.setPreferredSize(new Dimension(320, 151));
		SqlTable.getSelectionModel().addListSelectionListener(this);
		SqlTable.registerKeyboardAction(new TableEnterEvent(), 
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 0);
		SqlTable.registerKeyboardAction(new TableTabEvent(this, 0), 
				KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), 0);
		SqlTable.registerKeyboardAction(new TableTabEvent(this, 1), 
				KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), 0);

		MsgLabel1 = new JLabel("");
		MsgLabel1.setPreferredSize(new Dimension(320, 20));
		MsgLabel1.setHorizontalAlignment(JLabel.CENTER);
		MsgLabel1.setForeground(Color.black);
		MsgLabel2 = new JLabel("");
		MsgLabel2.setPreferredSize(new Dimension(320, 20));
		MsgLabel2.setHorizontalAlignment(JLabel.CENTER);
		MsgLabel2.setForeground(Color.black);
		if(MsgTxt1 != null)
			MsgLabel1.setText(MsgTxt1);
		else
			MsgLabel1.setVisible(false);
		if(MsgTxt2 != null)
			MsgLabel2.setText(MsgTxt2);
		else
			MsgLabel2.setVisible(false);

		Dimension btnSize = new Dimension(90, 28);
		btnOK = new JButton("OK");
		btnOK.setMinimumSize(btnSize);
		btnOK.setPreferredSize(btnSize);
		btnOK.setEnabled(false);		// wird bei Auswahl einer Tabellenzeile freigegeben
		btnCancel = new JButton("Abbruch");
		btnCancel.setMinimumSize(btnSize);
		btnCancel.setPreferredSize(btnSize);

		this.MainPanel = new JPanel();
		this.MainPanel.setLayout(new GridBagLayout());
		this.getContentPane().add(MainPanel);
		MainPanel.add(TablePane, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0 ,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 
				new Insets(10, 10, 10, 20), 0, 0));
		MainPanel.add(btnOK, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0 ,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, 
				new Insets(10, 0, 0, 14), 0, 0));
		MainPanel.add(btnCancel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0 ,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, 
				new Insets(10, 0, 0, 14), 0, 0));
		MainPanel.add(MsgLabel1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0 ,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets(0, 10, 0, 20), 0, 0));
		MainPanel.add(MsgLabel2, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0 ,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets(0, 10, 10, 20), 0, 0));
		DlgExt.CenterParent();

		if(Result == null) {				// Lese Ergebnis aus Datenbank
			int MaxWidth = SqlTable.GetMaxViewWidth(0);		// 0: Hier noch keine Zeilen
			  // Ersatzbreite wird skaliert
			SqlTable.SetColumnInfo(0, "Tabelle wird gelesen...",
											(MaxWidth > 0) ? MaxWidth : DlgExt.UIScaler.ScaleInt(300));
			SqlTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			CGenericReadThread ReadThread = new CGenericReadThread(this, CGenericReadThread.CtlTableRead);
			ReadThread.start();			// Ruft InitTable auf
		} else
			SetResultAsModel();

		KeyDispatcher = new KeyEventDispatcher() {
				public boolean dispatchKeyEvent(KeyEvent e) { return OnKeyEvent(e); }
			};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().
			addKeyEventDispatcher(KeyDispatcher);
		SqlTable.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(MouseEvent mvt) {
				Date Now = new Date();
				if(((Now.getTime() - LastClick) < 330)		// Doppelklick
						&& btnOK.isEnabled() && (SqlTable.getSelectedRow() >= 0))
					Close(true);
				LastClick = Now.getTime();
			}
		});
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { OnOK(e); } 
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { OnCancel(e); } 
		});
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(WindowEvent e) { OnClose(e); }
		});
	}	// Ende jbInit

	/**
	 * Liefert die selektierte Zeilennummer bezogen auf das Tabellenmodell (nicht View)
	 * Die Methode muss aufgerufen werden wenn dieser Dialog mit Status DLG_OK beendet wurde.
	 * @return	Zeilennummer
	 */
	public int GetSelected() {
		return SelModRow;
	}

	/**
	 * Liefert die Anzahl Spalten aus diesem Ergebnis.
	 * @return	Spaltenzahl
	 */
	public int GetColnCount() {
		TableModel Model = SqlTable.getModel();
		if(Model != null)
			return Model.getColumnCount();
		return 0;
	}

	/**
	 * Liefert das Objekt gespeichert in angegebener Zeile und Spalte.
	 * @param row
	 * @param col
	 * @return	Objekt in dieser Tabellenposition.
	 */
	public Object GetObjValue(int row, int col) {
		return SqlTable.getModel().getValueAt(row, col);
	}

	/**
	 * Liefert ein String gespeichert in angegebener Zeile und Spalte.
	 * @param row
	 * @param col
	 * @return	String in dieser Tabellenposition.
	 */
	public String GetStrValue(int row, int col) {
		return SqlTable.getModel().getValueAt(row, col).toString();
	}

	/**
	 * Konstruktion des DefaultTable-Modells aus dem Ergebnis und Setzen der
	 * Spaltennamen und Spaltenbreiten.
	 */
	private void SetResultAsModel() {
		DefaultTableModel Model = new DefaultTableModel(Result.Set, Header.Info[0]);
		SqlTable.setModel(Model);
		SqlTable.SetSortedColumn(SortCol, SortOrder.ASCENDING);
		if(MaxCols > 0)		// Zeigt an dass der Anspruch an die maximale Spalten Anzahl gestellt ist
			SqlTable.RemoveColumns(MaxCols, Model.getColumnCount() - 1);
		if(TabHeader != null) {
			int HdrLen = 0;
			int Fields = TabHeader.length;
			int MaxWidth = SqlTable.GetMaxViewWidth(SqlTable.getRowCount());
			for(int idx = 0; idx < Fields; idx++) {
				  // Spaltenbreiten aus TabHeader werden skaliert
				int FldLen = DlgExt.UIScaler.ScaleInt((Integer)TabHeader[idx][1]);
				if((idx == (Fields - 1)) && ((HdrLen + FldLen) < MaxWidth))
					FldLen = MaxWidth - HdrLen;		// Rest bis maximale Breite
				else
					HdrLen += FldLen;
				SqlTable.SetColumnInfo(idx, (String)TabHeader[idx][0], FldLen);
			}
		}
	}

	/**
	 * [Methode aus CGenericReadThread Liste]
	 * Liest das Ergebnis der Selectanfrage an die Oberflaeche. 
	 */
	protected void InitTable() {
		Result = new SetBox();
		Header = new InfoBox();
		ISqlSet IfSet = DlgExt.MainFrame.GetMainInterface();
		String Error;
		if((Error = IfSet.sqlSelect(DatSource, SqlSel, Result, Header)) != null) {
			System.err.println("CDlgTableSel DSN=" + DatSource + " Sql=" + SqlSel);
			System.err.println("CDlgTableSel Error=" + Error);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					SqlTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					DlgExt.MainFrame.MessageBox("Fehler bei Datenbankabfrage!", 0);
					Close(false);
				}
			});
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SqlTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				if((Result.Set != null) && (Result.Set.length > 0)) {
					TablePane.setVisible(false);
					SetResultAsModel();
					TablePane.setVisible(true);

					SqlTable.requestFocus();
					DlgExt.MainFrame.SetStatusbarText("Suche abgeschlossen, " + 
								Result.Set.length + " Treffer", 3);
				} else {
					TableColumn Column = SqlTable.getColumnModel().getColumn(0);
					if(Column != null)						// Keine Saetze gefunden
						Column.setHeaderValue("Keine Datensätze gefunden.");
					SqlTable.getTableHeader().repaint();
				}
			}
		});
	}

	void OnOK(ActionEvent e) { Close(true); }
	void OnCancel(ActionEvent e) { Close(false); }
	public void OnClose(WindowEvent e) { Close(false); }

	/**
	 * Bringt den Dialog zum Beenden und gibt einen Dialogstatuscode (DLG_OK) zurueck.
	 * @param OK
	 */
	private void Close(boolean OK) {
		if(KeyDispatcher != null)
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
		DlgExt.MainFrame.SetStatusbarText("", 3);
		if(OK) {
			SelModRow = SqlTable.convertRowIndexToModel(SqlTable.getSelectedRow());
			DlgExt.CloseStatus = 1;
		}
		this.dispose();
	}

	/**
	 * Auswertung der Tastenbetaetigung auf Dialog.
	 * @param e
	 */
	boolean OnKeyEvent(KeyEvent e) {
		if(e.getID() == KeyEvent.KEY_PRESSED) {
			switch(e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					if(btnCancel.isFocusOwner())
						Close(false);
					else if(btnOK.isEnabled() && (SqlTable.getSelectedRow() >= 0))
						Close(true);
					break;
				case KeyEvent.VK_ESCAPE:
					Close(false);
					break;
			}
		}
		return false;
	}	// Ende OnKeyEvent

	/**
	 * Diese Methode wird bei Shift-Tab in der Tabelle ueber TableTabEvent aufgerufen.
	 */
	public void SetPrevFocus() {
		btnCancel.requestFocus();
	}

	/**
	 * Diese Methode wird bei Tab in der Tabelle ueber TableTabEvent aufgerufen.
	 */
	public void SetNextFocus() {
		if(btnOK.isEnabled())
			btnOK.requestFocus();
		else
			btnCancel.requestFocus();
	}

	/**
	 * Zeile in Tabelle wurde selektiert -> OK Button freigeben.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if(SqlTable.getSelectedRow() >= 0)
			btnOK.setEnabled(true);
	}

	/**
	 * Behandlung ENTER-KeyEvent fuer Tabelle, die Auswahl springt nicht weiter.
	 */
	class TableEnterEvent extends AbstractAction {
		public void actionPerformed(ActionEvent e) {}
		public boolean isEnabled() { return true; }
	}

	/**
	 * Behandlung TAB-KeyEvent fuer Tabelle. Diese Klasse
	 * springt dann weiter zu den Buttons.
	 */
	class TableTabEvent extends AbstractAction {
		CDlgTableSel Dlg = null;
		int Shift = 0;

		public TableTabEvent(CDlgTableSel Dlg, int Shift) {
			this.Dlg = Dlg;
			this.Shift = Shift;
		}

		public void actionPerformed(ActionEvent e) {
			switch(Shift) {
				case 0: Dlg.SetNextFocus(); break;
				case 1: Dlg.SetPrevFocus(); break;
			}
		}
		public boolean isEnabled() { return true; }
	}

}	// Ende Klasse CDlgTableSel
