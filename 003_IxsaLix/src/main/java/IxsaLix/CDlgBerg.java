/*
 * Shows a non-modal, read-only dialog with a single "Aktuell" tab for one book number. The
 * constructor builds a code-to-label table and the Swing layout, then starts a background thread
 * that runs three SQL queries on the connection chosen by InfoSvc. The BB_BUCH query fills the
 * upper panel and decides whether the other two run at all. The BB_VORGANG query fills the lower
 * panel from one row, and the BB_SCHATZ query loads all its rows into a table. Each result reaches
 * the widgets through SwingUtilities.invokeAndWait, and Escape closes the dialog through a global
 * key dispatcher that dispose unregisters.
 */
package IxsaLix;

import ValdeTo.CTableView;

import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

/**
 * Implements Runnable so that jbInit can hand this object to a new Thread, whose run method does
 * all the database work off the Swing event thread.
 */
public
class CDlgBerg
	extends JDialog
	implements Runnable
{

  /**
   * Helper through which the code reaches the main object (DlgExt.IxsaLix) for SQL access,
   * connections, schemas, lookups and message boxes; it also provides font scaling, packing and
   * the CloseStatus that Close writes.
   */
  protected CDialogExtender DlgExt = null;

  protected JPanel		MainPanel = null;
  protected JTabbedPane		TabbedPane = null;
  protected JPanel		ActualPanel = null;
  /**
   * NamePane and DescPane wrap the word-wrapping text areas at fixed preferred sizes; SchatzPane
   * wraps SchatzTable and is hidden while that table's model is replaced.
   */
  private   JScrollPane     	NamePane = null;
  private   JScrollPane         DescPane = null;
  private   JScrollPane         SchatzPane = null;

  /**
   * ID_Panel holds the BB_BUCH fields and AN_Panel the fields of one BB_VORGANG row plus the
   * BB_SCHATZ table; jbInit stacks both inside ActualPanel.
   */
  private   JPanel		ID_Panel = null;
  private   JPanel		AN_Panel = null;
  private   CTableView		SchatzTable = null;

  private   JLabel		lblBuchNr = null;
  private   JLabel		lblEintrag = null;
  private   JLabel		lblAntrad = null;
  private   JLabel		lblErteil = null;
  private   JLabel		lblBefrist = null;
  private   JLabel		lblErlosch = null;
  private   JLabel		lblAufgrund = null;
  private   JLabel		lblName = null;
  private   JLabel		lblAuszugNr = null;
  private   JLabel		lblEintragu = null;
  private   JLabel		lblErfasst = null;
  private   JLabel		lblGroesse = null;
  private   JLabel		lblAZ = null;
  private   JLabel		lblInkraft = null;
  private   JLabel		lblFrist = null;
  private   JLabel		lblRecht = null;
  private   JLabel		lblBeteil = null;
  private   JLabel		lblDesc = null;

  /**
   * Every text field is made non-editable in jbInit and is written only from the runnables in
   * ReadActualTab; a field whose column comes back null keeps its empty text.
   */
  private   JTextField		BuchNr = null;
  private   JTextField		Eintrag = null;
  private   JTextField		Antrad = null;
  private   JTextField		Erteil = null;
  private   JTextField		Befrist = null;
  private   JTextField		Erlosch = null;
  private   JTextField		Aufgrund = null;
  private   JTextField		AuszugNr = null;
  private   JTextField		Eintragu = null;
  private   JTextField		Erfasst = null;
  private   JTextField		Groesse = null;
  private   JTextField		AZ = null;
  private   JTextField		Recht = null;
  private   JTextField		Inkraft = null;
  private   JTextField		Frist = null;
  private   JTextField		Beteil = null;
  private   JTextArea		Name = null;
  private   JTextArea           Desc = null;

  /**
   * Taken from DlgExt.IxsaLix.GetSql() in jbInit; ReadActualTab uses it to run the selects and to
   * turn date values into text with getGermanDate.
   */
  private   ISqlSet		SqlSet = null;

  /**
   * Book number as passed to the constructor; ReadActualTab trims and parses it for the queries,
   * while the error message shows it unchanged.
   */
  private   String		BB_Num = "";
  /**
   * Key handed to GetBergConnect and GetBergSchema to pick the connection and, for some database
   * types, the schema prefix of the tables.
   */
  private   String		InfoSvc = "";

  /**
   * One-letter codes found in the AUFGRUND and EINTRAG columns; the constructor maps each one to
   * the label that Aufgrund or Eintragu displays.
   */
  private   final String	Antrag = "A";
  private   final String	Erteilung = "E";
  private   final String	Verlängerung = "V";
  private   final String	Übertragung = "U";
  private   final String	Änderung = "G";
  private   final String	Aufrechterhaltung = "R";
  private   final String	Vereinigung = "N";
  private   final String	Austausch = "S";
  private   final String	Veräusserung = "J";
  private   final String	Beteiligung = "B";
  private   final String	Teilung = "T";
  private   final String	Widerruf = "W";
  private   final String	Fristablauf = "F";
  private   final String	Aufhebung_k = "H";
  private   final String	Aufhebung_t = "I";

  /**
   * Raw Hashtable keyed by the codes above, filled once in the constructor and only read
   * afterwards; a code without an entry yields null, which leaves the target field empty.
   */
  private   Hashtable		Eintragungen = null;

  /**
   * Kept in a field so that dispose can remove exactly this instance from the application-wide
   * KeyboardFocusManager.
   */
  private   KeyEventDispatcher	EscDispatcher = null;

public
  CDlgBerg(
    CIxsaLix		ixsaLix,
    String		Title,
    String		BuchNr,
    String		InfoSvc
	  )
	{
	  // The false flag makes the dialog non-modal, so the constructor returns while the loading
	  // thread may still be running and the owner frame stays usable.
	  super(ixsaLix.GetMod().getToplevelFrame(), Title, false);
	  // Any exception while building the dialog is only printed, so the caller still receives a
	  // dialog object that may be only partly built.
	  try
	  {
	    // Created first because jbInit needs DlgExt for the SqlSet, for font scaling and for
	    // packing.
	    DlgExt = new CDialogExtender(ixsaLix, this, "res_berg.gif");

	    // Both values are stored before jbInit runs, because jbInit ends by starting the thread
	    // that reads them.
	    this.BB_Num = BuchNr;
	    this.InfoSvc = InfoSvc;

	    // Fifteen distinct codes, each mapped to its display text; a code looked up later that is
	    // not among them gives null.
	    Eintragungen = new Hashtable ();
	    Eintragungen.put(Antrag,		"Antrag");
	    Eintragungen.put(Erteilung,		"Erteilung");
	    Eintragungen.put(Verlängerung,	"Verlängerung");
	    Eintragungen.put(Übertragung,	"Übertragung");
	    Eintragungen.put(Änderung,		"Änderung");
	    Eintragungen.put(Aufrechterhaltung,	"Aufrechterhaltung");
	    Eintragungen.put(Vereinigung,	"Vereinigung");
	    Eintragungen.put(Austausch,		"Austausch");
	    Eintragungen.put(Veräusserung,	"Veräusserung");
	    Eintragungen.put(Beteiligung,	"Beteiligung");
	    Eintragungen.put(Teilung,		"Teilung");
	    Eintragungen.put(Widerruf,		"Widerruf");
	    Eintragungen.put(Fristablauf,	"Fristablauf");
	    Eintragungen.put(Aufhebung_k,	"Aufhebung komplett");
	    Eintragungen.put(Aufhebung_t,	"Aufhebung teilweise");

	    // Builds the components and starts the loading thread as its last step.
	    jbInit();
	  }
	  catch(Exception ex) {ex.printStackTrace();}
	}

  void
    jbInit()
	throws Exception
	{
	  // Fixed starting size; the tabbed pane's preferred size of 660x420 set below fits inside it.
	  setSize(new Dimension(680, 480));

	  // Must be assigned here, before the thread started at the end of this method begins
	  // querying.
	  SqlSet = DlgExt.IxsaLix.GetSql();

	  TabbedPane = new JTabbedPane();

	  ActualPanel = new JPanel(new GridBagLayout());

	    // Both sub-panels use GridBag constraints with weight 0.0 and fill NONE, so every
	    // component keeps its preferred size and the column widths follow from those sizes.
	    ID_Panel = new JPanel(new GridBagLayout());
	      ID_Panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
	    AN_Panel = new JPanel(new GridBagLayout());
	      AN_Panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

	      // All labels are black; where they appear is decided by the GridBag constraints further
	      // down, not by the order in which they are created.
	      lblBuchNr = new JLabel("BB Nummer");
	        lblBuchNr.setForeground(Color.black);
	      lblEintrag = new JLabel("Eintrag");
	        lblEintrag.setForeground(Color.black);
	      lblAntrad = new JLabel("Antrag");
	        lblAntrad.setForeground(Color.black);
	      lblErteil = new JLabel("Erteilung");
	        lblErteil.setForeground(Color.black);
	      lblBefrist = new JLabel("Befristung");
	        lblBefrist.setForeground(Color.black);
	      lblErlosch = new JLabel("Erloschen");
	        lblErlosch.setForeground(Color.black);
	      lblAufgrund = new JLabel("Aufgrund");
	        lblAufgrund.setForeground(Color.black);
	      lblName = new JLabel("Name");
	        lblName.setForeground(Color.black);
	      lblAuszugNr = new JLabel("Auszug Nr");
	        lblAuszugNr.setForeground(Color.black);
	      lblEintragu = new JLabel("Eintragung");
	        lblEintragu.setForeground(Color.black);
	      lblErfasst = new JLabel("Erfasst");
	        lblErfasst.setForeground(Color.black);
	      lblGroesse = new JLabel("Größe [m²]");
	        lblGroesse.setForeground(Color.black);
	      lblAZ = new JLabel("Aktenzeichen");
	        lblAZ.setForeground(Color.black);
	      lblRecht = new JLabel("Rechtsinhaber");
	        lblRecht.setForeground(Color.black);
	      lblInkraft = new JLabel("Inkraft");
	        lblInkraft.setForeground(Color.black);
	      lblFrist = new JLabel("Frist");
	        lblFrist.setForeground(Color.black);
	      lblBeteil = new JLabel("Beteiligungen");
	        lblBeteil.setForeground(Color.black);
	      lblDesc = new JLabel("Beschreibung");
	        lblDesc.setForeground(Color.black);

	      BuchNr = new JTextField();
	        BuchNr.setEditable(false);
	        BuchNr.setBackground(Color.white);
		// Only BuchNr and Eintrag get the scaled 14-point Arial font and a height of 22; the other
		// fields keep the default font and a height of 20.
		BuchNr.setFont(DlgExt.ScaleFont(new Font("Arial", Font.PLAIN, 14)));
	        BuchNr.setPreferredSize(new Dimension(80, 22));
		BuchNr.setHorizontalAlignment(SwingConstants.CENTER);
	      Eintrag = new JTextField();
	        Eintrag.setEditable(false);
	        Eintrag.setBackground(Color.white);
		Eintrag.setFont(DlgExt.ScaleFont(new Font("Arial", Font.PLAIN, 14)));
		Eintrag.setPreferredSize(new Dimension(525, 22));
	      Antrad = new JTextField();
	        Antrad.setEditable(false);
	        Antrad.setBackground(Color.white);
		Antrad.setPreferredSize(new Dimension(80, 20));
		Antrad.setHorizontalAlignment(SwingConstants.CENTER);
	      Erteil = new JTextField();
	        Erteil.setEditable(false);
	        Erteil.setBackground(Color.white);
		Erteil.setPreferredSize(new Dimension(80, 20));
		Erteil.setHorizontalAlignment(SwingConstants.CENTER);
	      Befrist = new JTextField();
	        Befrist.setEditable(false);
	        Befrist.setBackground(Color.white);
		Befrist.setPreferredSize(new Dimension(80, 20));
		Befrist.setHorizontalAlignment(SwingConstants.CENTER);
	      Erlosch = new JTextField();
	        Erlosch.setEditable(false);
	        Erlosch.setBackground(Color.white);
		Erlosch.setPreferredSize(new Dimension(80, 20));
		Erlosch.setHorizontalAlignment(SwingConstants.CENTER);
	      Aufgrund = new JTextField();
	        Aufgrund.setEditable(false);
	        Aufgrund.setBackground(Color.white);
		Aufgrund.setPreferredSize(new Dimension(255, 20));
	      AuszugNr = new JTextField();
	        AuszugNr.setEditable(false);
	        AuszugNr.setBackground(Color.white);
		AuszugNr.setPreferredSize(new Dimension(60, 20));
		AuszugNr.setHorizontalAlignment(SwingConstants.CENTER);
	      Eintragu = new JTextField();
	        Eintragu.setEditable(false);
	        Eintragu.setBackground(Color.white);
		Eintragu.setPreferredSize(new Dimension(125, 20));
	      Erfasst = new JTextField();
	        Erfasst.setEditable(false);
	        Erfasst.setBackground(Color.white);
		Erfasst.setPreferredSize(new Dimension(80, 20));
		Erfasst.setHorizontalAlignment(SwingConstants.CENTER);
	      Groesse = new JTextField();
	        Groesse.setEditable(false);
	        Groesse.setBackground(Color.white);
		Groesse.setPreferredSize(new Dimension(100, 20));
		Groesse.setHorizontalAlignment(SwingConstants.CENTER);
	      AZ = new JTextField();
	        AZ.setEditable(false);
	        AZ.setBackground(Color.white);
		AZ.setPreferredSize(new Dimension(209, 20));
	      Recht = new JTextField();
	        Recht.setEditable(false);
	        Recht.setBackground(Color.white);
		Recht.setPreferredSize(new Dimension(429, 20));
	      Inkraft = new JTextField();
	        Inkraft.setEditable(false);
	        Inkraft.setBackground(Color.white);
		Inkraft.setPreferredSize(new Dimension(80, 20));
		Inkraft.setHorizontalAlignment(SwingConstants.CENTER);
	      Frist = new JTextField();
	        Frist.setEditable(false);
	        Frist.setBackground(Color.white);
		Frist.setPreferredSize(new Dimension(80, 20));
		Frist.setHorizontalAlignment(SwingConstants.CENTER);
	      Beteil = new JTextField();
	        Beteil.setEditable(false);
	        Beteil.setBackground(Color.white);
		Beteil.setPreferredSize(new Dimension(614, 20));
	      // Name and Desc wrap at word boundaries, so a long name or remark breaks into lines
	      // inside its fixed-size scroll pane instead of scrolling sideways.
	      Name = new JTextArea();
	        Name.setEditable(false);
	        Name.setBackground(Color.white);
		Name.setLineWrap(true);
		Name.setWrapStyleWord(true);

	      NamePane = new JScrollPane(Name);
	      NamePane.setPreferredSize(new Dimension(615, 36));

	      Desc = new JTextArea();
	        Desc.setEditable(false);
	        Desc.setBackground(Color.white);
		Desc.setLineWrap(true);
		Desc.setWrapStyleWord(true);

	      DescPane = new JScrollPane(Desc);
	      DescPane.setPreferredSize(new Dimension(395, 68));

	      // The table starts empty with a blank header; ReadActualTab later replaces its model
	      // once the BB_SCHATZ rows arrive.
	      SchatzTable =  new CTableView(0, 1);
	        SchatzTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	        SchatzTable.getColumnModel().getColumn(0).setHeaderValue(" ");

	      SchatzPane = new JScrollPane(SchatzTable);
	      SchatzPane.setPreferredSize(new Dimension(209, 71));

	      // ID_Panel grid: row 0 holds labels, row 1 BuchNr and Eintrag, row 2 labels, row 3 the
	      // four date fields and Aufgrund, row 4 lblName and row 5 NamePane across five columns.
	      ID_Panel
		.add(
		  BuchNr,
		  new GridBagConstraints(
		    0, 1, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 6, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  Eintrag,
		  new GridBagConstraints(
		    1, 1, 4, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 6), 0, 0)
		    );

	      ID_Panel
		.add(
		  Antrad,
		  new GridBagConstraints(
		    0, 3, 1, 2, 0.0, 0.0,
		    GridBagConstraints.NORTHWEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 6, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  Erteil,
		  new GridBagConstraints(
		    1, 3, 1, 2, 0.0, 0.0,
		    GridBagConstraints.NORTHWEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  Befrist,
		  new GridBagConstraints(
		    2, 3, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  Erlosch,
		  new GridBagConstraints(
		    3, 3, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  Aufgrund,
		  new GridBagConstraints(
		    4, 3, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 6), 0, 0)
		    );

	      ID_Panel
		.add(
		  NamePane,
		  new GridBagConstraints(
		    0, 5, 5, 2, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 6, 3, 6), 0, 0)
		    );

	      ID_Panel
		.add(
		  lblBuchNr,
		  new GridBagConstraints(
		    0, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 8, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  lblEintrag,
		  new GridBagConstraints(
		    1, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 12, 0, 0), 1, 0)
		    );

	      ID_Panel
		.add(
		  lblAntrad,
		  new GridBagConstraints(
		    0, 2, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(6, 8, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  lblErteil,
		  new GridBagConstraints(
		    1, 2, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(6, 12, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  lblBefrist,
		  new GridBagConstraints(
		    2, 2, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(6, 12, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  lblErlosch,
		  new GridBagConstraints(
		    3, 2, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(6, 12, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  lblAufgrund,
		  new GridBagConstraints(
		    4, 2, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(6, 12, 0, 0), 0, 0)
		    );

	      ID_Panel
		.add(
		  lblName,
		  new GridBagConstraints(
		    0, 4, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(2, 8, 0, 0), 0, 0)
		    );

	      // AN_Panel grid: row 0 labels, row 1 Auszug number, Eintragung, Erfasst, Größe and AZ,
	      // rows 2 and 3 Recht, Inkraft and Frist, rows 4 and 5 Beteiligungen, rows 6 and 7 the
	      // description.
	      AN_Panel
		.add(
		  AuszugNr,
		  new GridBagConstraints(
		    0, 1, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 6, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  Eintragu,
		  new GridBagConstraints(
		    1, 1, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  Erfasst,
		  new GridBagConstraints(
		    2, 1, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  Groesse,
		  new GridBagConstraints(
		    3, 1, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  AZ,
		  new GridBagConstraints(
		    4, 1, 2, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 10, 0, 6), 0, 0)
		    );

	      AN_Panel
		.add(
		  Recht,
		  new GridBagConstraints(
		    0, 3, 5, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 6, 0, 6), 0, 0)
		    );

	      AN_Panel
		.add(
		  Inkraft,
		  new GridBagConstraints(
		    4, 3, 5, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 46, 0, 6), 0, 0)
		    );

	      AN_Panel
		.add(
		  Frist,
		  new GridBagConstraints(
		    5, 3, 5, 1, 0.0, 0.0,
		    GridBagConstraints.EAST,
		    GridBagConstraints.NONE,
		    new Insets(0, 8, 0, 6), 0, 0)
		    );

	      AN_Panel
		.add(
		  Beteil,
		  new GridBagConstraints(
		    0, 5, 6, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 6, 0, 6), 0, 0)
		    );

	      AN_Panel
		.add(
		  DescPane,
		  new GridBagConstraints(
		    0, 7, 4, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(0, 6, 3, 0), 0, 0)
		    );

	      // SchatzPane covers columns 4 and 5 across rows 6 and 7, to the right of the
	      // description, and its 16-pixel top inset moves it down within that area.
	      AN_Panel
		.add(
		  SchatzPane,
		  new GridBagConstraints(
		    4, 6, 2, 2, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(16, 10, 2, 6), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblAuszugNr,
		  new GridBagConstraints(
		    0, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 8, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblEintragu,
		  new GridBagConstraints(
		    1, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 12, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblErfasst,
		  new GridBagConstraints(
		    2, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 12, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblGroesse,
		  new GridBagConstraints(
		    3, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 12, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblAZ,
		  new GridBagConstraints(
		    4, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 12, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblRecht,
		  new GridBagConstraints(
		    0, 2, 2, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 8, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblInkraft,
		  new GridBagConstraints(
		    4, 2, 2, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 48, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblFrist,
		  new GridBagConstraints(
		    5, 2, 2, 1, 0.0, 0.0,
		    GridBagConstraints.EAST,
		    GridBagConstraints.NONE,
		    new Insets(4, 8, 0, 59), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblBeteil,
		  new GridBagConstraints(
		    0, 4, 2, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 8, 0, 0), 0, 0)
		    );

	      AN_Panel
		.add(
		  lblDesc,
		  new GridBagConstraints(
		    0, 6, 2, 1, 0.0, 0.0,
		    GridBagConstraints.WEST,
		    GridBagConstraints.NONE,
		    new Insets(4, 8, 0, 0), 0, 0)
		    );

	    // ID_Panel sits in row 0 and AN_Panel in row 1 below it, with a 20-pixel gap from the top
	    // inset.
	    ActualPanel
	      .add(
		ID_Panel,
		new GridBagConstraints(
		  0, 0,
		  1, 1, 0.0, 0.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.NONE,
		  new Insets(0, 0, 0, 0),
		  0, 0)
		  );

	    ActualPanel
	      .add(
		AN_Panel,
		new GridBagConstraints(
		  0, 1,
		  1, 1, 0.0, 0.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.NONE,
		  new Insets(20, 0, 0, 0),
		  0, 0)
		  );

	  // MainPanel holds only the tabbed pane; ReadActualTab sets the wait cursor on it while the
	  // queries run.
	  MainPanel = new JPanel();
	  MainPanel.setLayout(new GridBagLayout());
	  getContentPane().add(MainPanel);

	  TabbedPane.setPreferredSize(new Dimension(660, 420));
	  MainPanel.add(TabbedPane,null);
	  TabbedPane.addTab("Aktuell", ActualPanel);

	  // Packing happens after all components and the tab are added, so their preferred sizes are
	  // known.
	  DlgExt.DoPack();

          // Registered with the global focus manager so that Escape is seen whichever child
          // component holds the focus.
          EscDispatcher =
                new KeyEventDispatcher()
                  {
                    public
                      boolean
                        dispatchKeyEvent(KeyEvent e)
                          {
                            // getFocusOwner is non-null only while the focus is inside this
                            // dialog, so an Escape pressed in another window of the application
                            // does not close it.
                            if (CDlgBerg.this.getFocusOwner() != null)
                              if (e.getID() == KeyEvent.KEY_PRESSED 
                                  && e.getKeyCode() == KeyEvent.VK_ESCAPE)
                                Close(false);
                            // Returning false lets the key event go on to normal dispatch, so the
                            // focused component still receives the key press.
                            return false;
                          }
                        };
          KeyboardFocusManager
            .getCurrentKeyboardFocusManager()
              .addKeyEventDispatcher(EscDispatcher);

	  // Tab changes are forwarded to OnChangeTab.
	  TabbedPane.addChangeListener(
	    new ChangeListener()
	      {
		public void stateChanged(ChangeEvent e)
		{
		  OnChangeTab(e);
		}
	        }
	      );

	  // Started last, so every component and SqlSet already exist when the worker reads them; the
	  // constructor does not wait for the queries.
	  new Thread(this).start();
	}

/**
 * Thread entry point: ReadActualTab runs here on the worker thread, never on the Swing event
 * thread.
 */
public void
  run()
	{
	  ReadActualTab();
	}

/**
 * Runs on the worker thread. Each query's SQL is built from the connection's database type, and
 * each result is pushed to the widgets through invokeAndWait; the second and third queries run
 * only when the first returns exactly one row.
 */
protected void
ReadActualTab()
	{
	  // Result and Header are reused by all three queries, so each sqlSelect replaces the previous
	  // rows; because invokeAndWait blocks this thread until the runnable has read Result.Set, the
	  // next query cannot overwrite rows before they are shown.
	  final SetBox Result = new SetBox();
	  InfoBox Header = new InfoBox();
	  String SelectStr;
	  String Error;
	  // Stays 0 unless the first query returns a non-null set; it alone decides whether the error
	  // message appears at the end.
	  int Records = 0;

	  // The wait cursor is set here and reset after the catch block, so it is cleared after
	  // success and after any caught exception.
	  MainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	  try
	  {
	    // Parsing normalizes the key: " 00123 " becomes "123" and "1E+3" becomes "1000"; text that
	    // is not a number throws NumberFormatException before any query runs, and the catch leaves
	    // Records at 0, so the message box follows.
	    String BuchKey = new BigDecimal(BB_Num.trim()).toPlainString();

	    // Database types 1 and 4 qualify the table name with the schema from GetBergSchema, and
	    // types 2 and 5 use the bare name; any other type puts placeholder text into SelectStr,
	    // which sqlSelect then receives unchanged.
	    switch (DlgExt.IxsaLix.GetSql().getDatabaseType(
			      DlgExt.IxsaLix.GetBergConnect(InfoSvc))
		   )
	    {
	      case 1:
	      case 4:
		SelectStr = "Select"
			    + " BB_NUMMER," 
			    + "NAME," 
			    + "ANTRAG," 
			    + "EINTRAG," 
		  	    + "ERTEILUNG," 
			    + "BEFRISTUNG," 
			    + "AUFHEBUNG," 
			    + "AUFGRUND"
			    + " from "
			    + DlgExt.IxsaLix.GetBergSchema(InfoSvc)
			    + ".BB_BUCH"
			    + " where BB_NUMMER = "
			    + BuchKey
			    ;
		  break;
	      case 2:
	      case 5:
		SelectStr = "Select"
			    + " BB_NUMMER," 
			    + "NAME," 
			    + "ANTRAG," 
			    + "EINTRAG," 
		  	    + "ERTEILUNG," 
			    + "BEFRISTUNG," 
			    + "AUFHEBUNG," 
			    + "AUFGRUND"
			    + " from "
			    + "BB_BUCH"
			    + " where BB_NUMMER = "
			    + BuchKey
			    ;
		  break;
	      default:
		SelectStr = "Unknown Database Type";
	    }

	    // A non-null return from sqlSelect is an error text; the statement and the error are then
	    // written to stderr and no widget is touched.
	    if (
	      (Error = SqlSet.sqlSelect(
	                 DlgExt.IxsaLix.GetBergConnect(InfoSvc),
		         SelectStr,
		         Result,
		         Header,
		         true)
		        ) != null)
	    {
	      System.err.println("CDlgBerg Sql=" + SelectStr);
	      System.err.println("CDlgBerg Error=" + Error);
	    }

	    else if (Result.Set != null && (Records = Result.Set.length) == 1)
	    {
	      // Only an exactly-one-row result gets here; zero or several BB_BUCH rows skip this
	      // update and both later queries.
	      SwingUtilities.invokeAndWait(
	        new Runnable()
	          {
	            public void run()
	            {
	      // Columns are read by their position in the select list: 0 BB_NUMMER, 1 NAME, 2 ANTRAG,
	      // 3 EINTRAG, 4 ERTEILUNG, 5 BEFRISTUNG, 6 AUFHEBUNG, 7 AUFGRUND. A null in column 0, 1
	      // or 3 throws inside this runnable, and invokeAndWait rethrows it wrapped to the outer
	      // catch.
	      BuchNr.setText(Result.Set[0][0].toString());

	      Name.setText(Result.Set[0][1].toString());

	      Antrad.setText(SqlSet.getGermanDate(Result.Set[0][2]));

	      // The EINTRAG code is turned into text by GetBergEintrag, not by the local Eintragungen
	      // table.
	      Eintrag.setText(
	        DlgExt.IxsaLix.GetBergEintrag(Result.Set[0][3].toString())
	        );

	      Erteil.setText(SqlSet.getGermanDate(Result.Set[0][4]));

	      Befrist.setText(SqlSet.getGermanDate(Result.Set[0][5]));

	      Erlosch.setText(SqlSet.getGermanDate(Result.Set[0][6]));

	      if (Result.Set[0][7] != null)
	      {
		// AUFGRUND is cast to String before the lookup; a code with no entry leaves Aufgrund
		// empty.
		Object Code = (Object) Eintragungen.get((String) Result.Set[0][7]);
		if (Code != null)
		  Aufgrund.setText(Code.toString());
	      }
	            }
	          }
	        );

	      // Same choice of database type, this time for BB_VORGANG; sorting by AUSZUGSNR
	      // descending puts the highest extract number in row 0, and only row 0 is displayed.
	      switch (DlgExt.IxsaLix.GetSql().getDatabaseType(
			DlgExt.IxsaLix.GetBergConnect(InfoSvc))
	             )
	      {
	        case 1:
	        case 4:
		  SelectStr = "Select"
			    + " BB_NUMMER," 
			    + "AUSZUGSNR," 
			    + "ERFASST," 
			    + "EINTRAG," 
			    + "GROESSE," 
			    + "RECHT," 
			    + " INKRAFT,"
			    + "FRIST,"
			    + "BETEILIGT,"
			    + "AZ,"
			    + "BEMERKUNG"
			    + " from "
			    + DlgExt.IxsaLix.GetBergSchema(InfoSvc)
			    + ".BB_VORGANG"
			    + " where BB_NUMMER = "
			    + BuchKey
			    + " order by AUSZUGSNR desc"
			    ;
		  break;
	        case 2:
	        case 5:
		  SelectStr = "Select"
			    + " BB_NUMMER," 
			    + "AUSZUGSNR," 
			    + "ERFASST," 
			    + "EINTRAG," 
			    + "GROESSE," 
			    + "RECHT," 
			    + " INKRAFT,"
			    + "FRIST,"
			    + "BETEILIGT,"
			    + "AZ,"
			    + "BEMERKUNG"
			    + " from "
			    + "BB_VORGANG"
			    + " where BB_NUMMER = "
			    + BuchKey
			    + " order by AUSZUGSNR desc"
			    ;
		  break;
	        default:
		  SelectStr = "Unknown Database Type";
	      }

	      if (
		(Error = SqlSet.sqlSelect(
			   DlgExt.IxsaLix.GetBergConnect(InfoSvc),
			   SelectStr,
			   Result,
			   Header,
			   true)
			  ) != null)
	      {
		System.err.println("CDlgBerg Sql=" + SelectStr);
		System.err.println("CDlgBerg Error=" + Error);
	      }

	      else if (Result.Set != null && Result.Set.length >= 1)
	      {
	      // Runs when at least one row came back; with several rows, only the first one is shown.
	      SwingUtilities.invokeAndWait(
	        new Runnable()
	          {
	            public void run()
	            {
		// Column order here: 1 AUSZUGSNR, 2 ERFASST, 3 EINTRAG, 4 GROESSE, 5 RECHT, 6 INKRAFT, 7
		// FRIST, 8 BETEILIGT, 9 AZ, 10 BEMERKUNG; columns 1 and 3 must be non-null for toString.
		AuszugNr.setText(Result.Set[0][1].toString());

		Erfasst.setText(SqlSet.getGermanDate(Result.Set[0][2]));

		String Text = Result.Set[0][3].toString();
		// Unlike the header panel, EINTRAG is looked up in Eintragungen here; the instanceof test
		// skips both an empty code and a code without an entry.
		if (Text.length() > 0 && Eintragungen.get(Text) instanceof String)
		  Eintragu.setText(Eintragungen.get(Text).toString());

		// BigDecimal and Double are rounded to whole numbers with %1.0f, so 1234.6 shows as
		// "1235"; Integer and Long print unchanged. Any other type throws ClassCastException
		// inside the runnable, the outer catch prints it, Recht through Desc stay empty and the
		// BB_SCHATZ query is skipped.
		if (Result.Set[0][4] != null)
		  if (Result.Set[0][4] instanceof BigDecimal)
		    Groesse.setText(
		      String.format("%1.0f", ((BigDecimal) Result.Set[0][4]).doubleValue())
		      );
		  else if (Result.Set[0][4] instanceof Double)
		    Groesse.setText(
		      String.format("%1.0f", ((Double) Result.Set[0][4]).doubleValue())
		      );
		  else if (Result.Set[0][4] instanceof Integer)
		    Groesse.setText(
		      String.format("%d", ((Integer) Result.Set[0][4]).intValue())
		      );
		  else if (Result.Set[0][4] instanceof Long)
		    Groesse.setText(
		      String.format("%d", ((Long) Result.Set[0][4]).longValue())
		      );
		  else 
		    throw new ClassCastException(
			 "Error casting from "
			 + Result.Set[0][4].getClass().getName()
			  );

		// Columns 5 to 10 are optional: a null value leaves the matching field as it was.
		if (Result.Set[0][5] != null)
		  Recht.setText(Result.Set[0][5].toString());

		if (Result.Set[0][6] != null)
		  Inkraft.setText(SqlSet.getGermanDate(Result.Set[0][6]));

		if (Result.Set[0][7] != null)
		  Frist.setText(SqlSet.getGermanDate(Result.Set[0][7]));

		if (Result.Set[0][8] != null)
		  Beteil.setText(Result.Set[0][8].toString());

		if (Result.Set[0][9] != null)
		  AZ.setText(Result.Set[0][9].toString());

		if (Result.Set[0][10] != null)
		  Desc.setText(Result.Set[0][10].toString());
	            }
	          }
	        );
	      }

	      // The BB_SCHATZ query runs whenever the BB_BUCH query found one row, whether the
	      // BB_VORGANG query failed or returned nothing; its rows come sorted by AUSZUGSNR
	      // ascending.
	      switch (DlgExt.IxsaLix.GetSql().getDatabaseType(
			DlgExt.IxsaLix.GetBergConnect(InfoSvc))
	             )
	      {
	        case 1:
	        case 4:
		  SelectStr = "Select"
			    + " BB_NUMMER," 
			    + "AUSZUGSNR," 
			    + "BODENSCHATZ"
			    + " from "
			    + DlgExt.IxsaLix.GetBergSchema(InfoSvc)
			    + ".BB_SCHATZ"
			    + " where BB_NUMMER = "
			    + BuchKey
			    + " order by AUSZUGSNR"
			    ;
		  break;
	        case 2:
	        case 5:
		  SelectStr = "Select"
			    + " BB_NUMMER," 
			    + "AUSZUGSNR," 
			    + "BODENSCHATZ"
			    + " from "
			    + "BB_SCHATZ"
			    + " where BB_NUMMER = "
			    + BuchKey
			    + " order by AUSZUGSNR"
			    ;
		  break;
	        default:
		  SelectStr = "Unknown Database Type";
	      }

	      if (
		(Error = SqlSet.sqlSelect(
			   DlgExt.IxsaLix.GetBergConnect(InfoSvc),
			   SelectStr,
			   Result,
			   Header,
			   true)
			  ) != null)
	      {
		System.err.println("CDlgBerg Sql=" + SelectStr);
		System.err.println("CDlgBerg Error=" + Error);
	      }

	      else if (Result.Set != null)
	      {
	      // Any successful query rebuilds the table, including one with zero rows, which gives an
	      // empty model.
	      SwingUtilities.invokeAndWait(
	        new Runnable()
	          {
	            public void run()
	            {
		// Four model columns: BB_NUMMER, AUSZUGSNR, the raw BODENSCHATZ value and the text
		// GetBergSchatz returns for it; BODENSCHATZ must be non-null for toString.
		DefaultTableModel SchatzModel = new DefaultTableModel(Result.Set.length, 4);

		for (int idx = 0; idx < Result.Set.length; idx++)
		{
		  SchatzModel.setValueAt(Result.Set[idx][0], idx, 0);
		  SchatzModel.setValueAt(Result.Set[idx][1], idx, 1);
		  String Text = Result.Set[idx][2].toString();
		  SchatzModel.setValueAt(Text, idx, 2);
		  SchatzModel.setValueAt(DlgExt.IxsaLix.GetBergSchatz(Text), idx, 3);
		}

		// The pane is hidden while the model is swapped and its columns rearranged, then shown
		// again; auto-resize is switched off so the width passed to SetColumnInfo is kept.
		SchatzPane.setVisible(false);
		SchatzTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		SchatzTable.setModel(SchatzModel);
		// After RemoveColumns(0, 2), view column 0 gets the "Bodenschatz" header, a width from
		// GetMaxViewWidth over all rows, and an ascending sort.
		SchatzTable.RemoveColumns(0, 2);
		SchatzTable.SetColumnInfo(
		  0, 
		  "Bodenschatz",
		  SchatzTable.GetMaxViewWidth(SchatzTable.getRowCount())
		  );
		SchatzTable.SetSortedColumn(0, SortOrder.ASCENDING);
		SchatzPane.setVisible(true);
	            }
	          }
	        );
	      }

	    }
	  }
	  catch(Exception ex) {ex.printStackTrace();}

	  // Reached after success as well as after any caught exception, because the catch above
	  // swallows them.
	  MainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	  // Records is 1 only when BB_BUCH returned exactly one row, so a parse failure, query error,
	  // null set or duplicate rows all lead to this message, while failures in the two later
	  // queries do not.
	  if (Records != 1)
	    DlgExt.IxsaLix.MessageBox(
	      "Die Buch-Nr. "
	      + BB_Num
	      + " (Aktuell)"
	      + "\nkonnte nicht gelesen werden."
	      );
	}

/**
 * The dispatcher lives in the application-wide KeyboardFocusManager, so without this removal it
 * would keep reacting to Escape and keep a reference to this dialog after it is gone.
 */
public void
  dispose()
	{
	  if (EscDispatcher != null)
	    KeyboardFocusManager
	      .getCurrentKeyboardFocusManager()
	        .removeKeyEventDispatcher(EscDispatcher);
	  super.dispose();
	}

  void
  OnChangeTab(ChangeEvent e)
  {
  }

  /**
   * The shown code calls Close only with false, from the Escape dispatcher, so CloseStatus keeps
   * its value; passing true records 1 before the dialog is disposed.
   */
  private void
    Close(boolean OK)
    {
      if (OK)
        DlgExt.CloseStatus = 1;

      dispose();
    }
}
