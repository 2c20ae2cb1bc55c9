/*
 * Shows one ROSA project, read-only, in a non-modal dialog with four tabs: general data, features,
 * graphic objects and links. Every value comes from SQL selects run through the main frame's
 * ISqlSet. jbInit builds the layout and calls CheckTab. CheckTab starts one CGenericReadThread
 * that serves tabs 0 and 2 and another that serves tabs 1 and 3, and each read method fills its
 * widgets and then sets the TabRead flags. The feature read waits for PlanKombi, which the general
 * read sets. The general read also builds a bounding box for the zoom button and a per-theme
 * extent list for the CDlgDimList popup. GetInfoText polls TabRead to export all tabs as text.
 */
package ValdeTo;

import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.Document;

/** Kapselt das ROSA-Projekt-Dialogfenster.
 *  Das ROSA-Projekt-Fenster besteht aus vier Tabs:
 *  <ul>
 *  <li> GeneralTab mit den allgemeinen Angaben,
 *  <li> FeatureTab mit den Merkmalen des Projektes,
 *  <li> die zugehoerigen Objekte mit Zoom-Knopf,
 *  <li> die Verknuepfungen.
 *  </ul>
 */
public class CDlgRosa extends JDialog
        implements ListSelectionListener
{

  /** Referenz auf das Dialogverwaltungsobjekt. */
  protected CDialogExtender DlgExt = null;
  /** Das Haupt-Panel. */
  protected JPanel MainPanel = null;
  /** Die Tabbed Pane. */
  protected JTabbedPane TabbedPane = null;
  /** Tab fuer allgemeine Angaben. */
  protected JPanel GeneralPanel = null;
  /** Tab fuer Merkmale des Projektes. */
  protected JPanel FeaturePanel = null;
  /** Tab fuer zugehoerige Objekte. */
  protected JPanel ProjectPanel = null;
  /** Tab fuer Verknuepfungen. */
  protected JPanel LinkPanel = null;
  /** Projektbeschreibung, TextArea. */
  private JTextArea  TextPrjBesch = null;
  /** Bemerkung, TextArea. */
  private JTextArea  TextBemerk = null;

  /* ScrollPanes fuer die Tabellen-Views.
   */
  private JScrollPane Mal2Pane = null;
  private JScrollPane Mal3Pane = null;
  private JScrollPane Mal4Pane = null;
  private JScrollPane Mal5Pane = null;
  private JScrollPane StatePane = null;
  private JScrollPane PrjPane = null;
  private JScrollPane GkzPane = null;
  private JScrollPane BeschPane = null;
  private JScrollPane BemPane = null;
  private JScrollPane LinkPane = null;

  /** Panel fuer Projektdaten. */
  private JPanel PrjPanel = null;
  /** Panel fuer Aktenzeichendaten. */
  private JPanel AzPanel = null;
  /** Panel fuer Zoom/Wiedervorlage. */
  private JPanel ZoomPanel = null;
  /** Panel fuer Detailangaben Projekt. */
  private JPanel GrafPanel = null;
  /* Tabellen-Views fuer Allgemeine Angaben.
   */
  private CTableView Mal2Table = null;
  private CTableView Mal3Table = null;
  private CTableView Mal4Table = null;
  private CTableView Mal5Table = null;
  private CTableView StateTable = null;
  private CTableView PrjTable = null;
  private CTableView GkzTable = null;
  private CTableView LinkTable = null;

  /* Declaration of Window-Assist-Elements.
   */
  private JButton PrjZoom = null;
  private JButton DimList = null;
  private JButton LinkShow = null;
  private JLabel lblPrjNr = null;
  private JLabel lblAusdehnung = null;
  private JLabel lblErfasst = null;
  private JLabel lblThema = null;
  private JLabel lblGeaendert = null;
  private JLabel lblWiedervor = null;
  private JLabel lblAz = null;
  private JLabel lblKap = null;
  private JLabel lblTraeger = null;
  private JLabel lblPrjBesch = null;
  private JLabel lblBemerk = null;
  private JLabel lbdThema = null;
  private JLabel lbdAusdehnung = null;
  private JLabel lbdMassstab = null;
  private JLabel lbdHersteller = null;
  private JLabel lbdOneTo = null;
  private JLabel lbdDatum = null;
  private JLabel lbdFatDot1 = null;
  private JLabel lbdFatDot2 = null;
  private JTextField PrjNr = null;
  private JTextField Ausdehnung = null;
  private JTextField Erfasst = null;
  private JTextField Thema = null;
  private JTextField Geaendert = null;
  private JTextField Wiedervor = null;
  private JTextField Az = null;
  private JTextField Kap = null;
  private JTextField Traeger = null;
  private JTextField dThema = null;
  private JTextField dAusdehnung = null;
  private JTextField dMassstab = null;
  private JTextField dHersteller = null;
  private JTextField dTag = null;
  private JTextField dMonat = null;
  private JTextField dJahr = null;
  /* Daten */
  /** Actual read-thread. */
  private CGenericReadThread GeneralRead = null;
  /**
   * Non-null only while a feature read is running. ResetThread sets it back to null, so CheckTab
   * can start a new read if tabs 1 and 3 are still marked unread.
   */
  private CGenericReadThread FeatureRead = null;
  /** Hastable fuer Merkmal2 Uebersetzungen. */
  private Hashtable Mal2Kombi = null;
  /** Hastable fuer Merkmal3 Uebersetzungen. */
  private Hashtable Mal3Kombi = null;
  /** Fuer die Aufnahme der Ausdehnungsliste. */
  private DefaultTableModel DimModel = null;
  /** Liste der Ausdehnungen nach Thematik. */
  private CDlgDimList DlgDimList = null;
  /** Rechteck fuer Zoom auf das Projekt. */
  private CRect ZoomBox = null;

  /** The Sql-Set object. */
  private ISqlSet SqlSet = null;
  /** The actual used source. */
  private String StrDsn = null;
  /** The project number. */
  private String StrPrjNr = null;
  /** Object selection string. */
  private String StrSelObj = null;
  /**
   * Set from the KATEGORIE column of the project row. It is the key of the feature-definition
   * query in ReadGeneralTab.
   */
  private String Kategorie = "";
  /**
   * Stays empty until ReadGeneralTab copies PLAN_KOMBI from the project row. ReadFeatureTab polls
   * for a non-empty value before it joins the planning states, and after that wait it runs the
   * join with whatever value is present.
   */
  private String PlanKombi = "";
  /**
   * Default column titles for the four feature tables. ReadGeneralTab overwrites each one only
   * with a non-empty value from the feature-definition rows, and ReadFeatureTab uses the current
   * value as the header once its data has arrived.
   */
  private String Mal2Titel = "Merkmal2";
  private String Mal3Titel = "Merkmal3";
  private String Mal4Text = "Merkmal4";
  private String Mal5Text = "Merkmal5";
  /** Einheit der Ausdehnung. */
  private String DimUnit = "";
  /** Identifikation der Datenbank. */
  private int DbType = -1;
  /** Number of tabs. */
  private int MaxTabs = 0;
  /** Flags für gelesene Tabs. */
  private boolean[] TabRead = null;
  /** Globaler Tastatur-Dispatcher, wird in dispose entfernt. */
  private KeyEventDispatcher KeyDispatcher = null;


  /** Konstruktor.
   *
   *  @param MainFrame A reference to the CMainFrame.
   *  @param Title The frame title.
   *  @param Datasource The database source.
   *  @param ModInfo Projektnummer und optional das auszuwaehlende Objekt.
   */
  public CDlgRosa(CMainFrame MainFrame, String Title, String Datasource,
                  Object[] ModInfo)
  {
    // Passes false, so the dialog is non-modal and the main frame stays usable while the
    // background reads fill it.
    super(MainFrame.GetToplevelFrame(), Title, false);
    // ModInfo[0] is required, because it supplies the project number that every query filters on.
    // ModInfo[1] is optional; when it is present, the objects tab is selected and that object is
    // searched for after loading. Any exception, including a missing ModInfo entry, is only
    // printed, which can leave the dialog partly built.
    try {
      StrDsn = Datasource;
      StrPrjNr = ModInfo[0].toString();
      if (ModInfo[1] != null)
        StrSelObj = ModInfo[1].toString();
      DlgExt = new CDialogExtender(MainFrame, this, "res_ris.gif");
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  } //Konstruktor


  /** Die Initialisierung des Dialogfensters. */
  void jbInit() throws Exception
  {
    // DbType picks which table-naming form the queries use. Types 1 and 4 use dotted names such as
    // RIS.ROSA, and types 2 and 5 use underscore names such as RIS_ROSA.
    setSize(new Dimension(660, 440));
    SqlSet = DlgExt.MainFrame.GetMainInterface();
    DbType = SqlSet.getDatabaseType(StrDsn);
    // Maps from feature code to display text, filled by the feature-definition query in
    // ReadGeneralTab and looked up by ReadFeatureTab to translate MERKMAL2 and MERKMAL3 codes.
    Mal2Kombi = new Hashtable();
    Mal3Kombi = new Hashtable();
    // Sentinel box: the minimum corner starts at Double.MAX_VALUE and the maximum corner at
    // -Double.MAX_VALUE, so the first coordinate read replaces each. The UTM32 offset and OnPrjZoom
    // compare against these start values to tell whether any coordinate arrived.
    ZoomBox = new CRect(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE,
                         -Double.MAX_VALUE);
    // All panels use GridBagLayout with zero weights, so components keep their preferred sizes and
    // the insets alone set the spacing.
    TabbedPane = new JTabbedPane();
    GeneralPanel = new JPanel(new GridBagLayout());
    FeaturePanel = new JPanel(new GridBagLayout());
    ProjectPanel = new JPanel(new GridBagLayout());
    LinkPanel = new JPanel(new GridBagLayout());
    PrjPanel = new JPanel(new GridBagLayout());
    AzPanel = new JPanel(new GridBagLayout());
    ZoomPanel = new JPanel(new GridBagLayout());
    GrafPanel = new JPanel(new GridBagLayout());
    GrafPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    GrafPanel.setPreferredSize(new Dimension(600, 104));
    lblPrjNr = new JLabel("Projekt Nummer");
    DlgExt.TextWidthRestricter(lblPrjNr, 106);
    lblPrjNr.setForeground(Color.black);
    lblAusdehnung = new JLabel("Ausdehnung");
    DlgExt.TextWidthRestricter(lblAusdehnung, 88);
    lblAusdehnung.setForeground(Color.black);
    lblErfasst = new JLabel("Erstellt");
    lblErfasst.setForeground(Color.black);
    lblThema = new JLabel("Thema");
    lblThema.setForeground(Color.black);
    lblGeaendert = new JLabel("Geändert");
    lblGeaendert.setForeground(Color.black);
    lblWiedervor = new JLabel(" Wiedervorlage");
    DlgExt.TextWidthRestricter(lblWiedervor, 86);
    lblWiedervor.setForeground(Color.black);
    lblAz = new JLabel("Aktenzeichen");
    lblAz.setForeground(Color.black);
    lblKap = new JLabel("Kapazität");
    lblKap.setForeground(Color.black);
    lblTraeger = new JLabel("Träger");
    lblTraeger.setForeground(Color.black);
    lblPrjBesch = new JLabel("Beschreibung");
    lblPrjBesch.setForeground(Color.black);
    lblBemerk = new JLabel("Bemerkung");
    lblBemerk.setForeground(Color.black);
    lbdThema = new JLabel("Thema");
    lbdThema.setForeground(Color.black);
    lbdAusdehnung = new JLabel("Ausdehnung");
    lbdAusdehnung.setForeground(Color.black);
    lbdMassstab = new JLabel("Maßstab");
    lbdMassstab.setForeground(Color.black);
    lbdHersteller = new JLabel("Hersteller");
    lbdHersteller.setForeground(Color.black);
    lbdOneTo = new JLabel("1 :");
    lbdOneTo.setForeground(Color.black);
    lbdDatum = new JLabel("Datum");
    lbdDatum.setForeground(Color.black);
    lbdFatDot1 = new JLabel(".");
    // Style 1 is bold. The enlarged dots sit between the day, month and year fields to look like a
    // date separator.
    lbdFatDot1.setFont(new Font("Dialog", 1, 18));
    lbdFatDot1.setForeground(Color.black);
    lbdFatDot2 = new JLabel(".");
    lbdFatDot2.setFont(new Font("Dialog", 1, 18));
    lbdFatDot2.setForeground(Color.black);
    PrjNr = new JTextField();
    PrjNr.setEditable(false);
    PrjNr.setBackground(Color.white);
    PrjNr.setPreferredSize(new Dimension(106, 21));
    Ausdehnung = new JTextField();
    Ausdehnung.setEditable(false);
    Ausdehnung.setHorizontalAlignment(SwingConstants.CENTER);
    Ausdehnung.setBackground(Color.white);
    Ausdehnung.setPreferredSize(new Dimension(90, 21));
    DimList = new JButton(new ImageIcon(
                             CMainFrame.class.getResource("res_zoom.gif")));
    DimList.setPreferredSize(new Dimension(32, 30));
    // Stays disabled until ReadGeneralTab has built a per-theme extent model with at least one
    // row.
    DimList.setEnabled(false);
    Erfasst = new JTextField();
    Erfasst.setEditable(false);
    Erfasst.setBackground(Color.white);
    Erfasst.setPreferredSize(new Dimension(78, 21));
    Thema = new JTextField();
    Thema.setEditable(false);
    Thema.setBackground(Color.white);
    Thema.setPreferredSize(new Dimension(330, 21));
    Geaendert = new JTextField();
    Geaendert.setEditable(false);
    Geaendert.setBackground(Color.white);
    Geaendert.setPreferredSize(new Dimension(78, 21));
    Wiedervor = new JTextField();
    Wiedervor.setEditable(false);
    Wiedervor.setBackground(Color.white);
    Wiedervor.setPreferredSize(new Dimension(78, 21));
    Az = new JTextField();
    Az.setEditable(false);
    Az.setBackground(Color.white);
    Az.setPreferredSize(new Dimension(210, 21));
    Kap = new JTextField();
    Kap.setEditable(false);
    Kap.setBackground(Color.white);
    Kap.setPreferredSize(new Dimension(90, 21));
    Traeger = new JTextField();
    Traeger.setEditable(false);
    Traeger.setBackground(Color.white);
    Traeger.setPreferredSize(new Dimension(330, 21));
    PrjZoom = new JButton(new ImageIcon(
                             CMainFrame.class.getResource("res_allzoomto.gif")));
    PrjZoom.setPreferredSize(new Dimension(32, 30));
    // Stays disabled until ReadGeneralTab finds coordinates on every graphic object of the
    // project.
    PrjZoom.setEnabled(false);
    dThema = new JTextField();
    dThema.setEditable(false);
    dThema.setBackground(Color.white);
    dThema.setPreferredSize(new Dimension(400, 21));
    dAusdehnung = new JTextField();
    dAusdehnung.setEditable(false);
    dAusdehnung.setHorizontalAlignment(SwingConstants.CENTER);
    dAusdehnung.setBackground(Color.white);
    dAusdehnung.setPreferredSize(new Dimension(110, 21));
    dMassstab = new JTextField();
    dMassstab.setEditable(false);
    dMassstab.setBackground(Color.white);
    dMassstab.setPreferredSize(new Dimension(50, 21));
    dHersteller = new JTextField();
    dHersteller.setEditable(false);
    dHersteller.setBackground(Color.white);
    dHersteller.setPreferredSize(new Dimension(320, 21));
    dTag = new JTextField();
    dTag.setEditable(false);
    dTag.setHorizontalAlignment(SwingConstants.CENTER);
    dTag.setBackground(Color.white);
    dTag.setPreferredSize(new Dimension(25, 21));
    dMonat = new JTextField();
    dMonat.setEditable(false);
    dMonat.setHorizontalAlignment(SwingConstants.CENTER);
    dMonat.setBackground(Color.white);
    dMonat.setPreferredSize(new Dimension(25, 21));
    dJahr = new JTextField();
    dJahr.setEditable(false);
    dJahr.setHorizontalAlignment(SwingConstants.CENTER);
    dJahr.setBackground(Color.white);
    dJahr.setPreferredSize(new Dimension(40, 21));

    // Enabled only after the link read finds at least one link. A click opens the address of the
    // selected link row.
    LinkShow = new JButton("Mit diesem Schalter können Sie die Adresse im Browser aufrufen",
                           new ImageIcon(CMainFrame.class.getResource("res_link.gif")));
    LinkShow.setEnabled(false);
    LinkShow.setPreferredSize(new Dimension(440, 30));

    TextPrjBesch = new JTextArea();
    TextPrjBesch.setEditable(false);
    TextPrjBesch.setBackground(Color.white);
    TextPrjBesch.setLineWrap(true);
    TextPrjBesch.setWrapStyleWord(true);
    // Description and remark wrap at word boundaries with no horizontal scrollbar, so long texts
    // grow vertically inside the fixed 86-pixel-high panes.
    BeschPane = new JScrollPane((TextPrjBesch));
    BeschPane.setPreferredSize(new Dimension(330, 86));
    BeschPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    TextBemerk = new JTextArea();
    TextBemerk.setEditable(false);
    TextBemerk.setBackground(Color.white);
    TextBemerk.setLineWrap(true);
    TextBemerk.setWrapStyleWord(true);
    BemPane = new JScrollPane(TextBemerk);
    BemPane.setPreferredSize(new Dimension(220, 86));
    BemPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    GkzTable = new CTableView(0, 1); // 0 raws, 1 column
    GkzPane = new JScrollPane(GkzTable);
    GkzPane.setPreferredSize(new Dimension(220, 87));

    StateTable = new CTableView(0, 1); // 0 raws, 1 column
    StatePane = new JScrollPane(StateTable);
    StatePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    StatePane.setPreferredSize(new Dimension(600, 103));
    // Tables start disabled and grey. The read methods enable a table only once they load data
    // into it, and Tab0Text and Tab1Text treat isEnabled as meaning that the table holds data to
    // export.
    DefaultEnableTable(StateTable, false);

    Mal2Table = new CTableView(0, 1); // 0 raws, 1 column
    Mal2Pane = new JScrollPane(Mal2Table);
    Mal2Pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    Mal2Pane.setPreferredSize(new Dimension(290, 87));
    DefaultEnableTable(Mal2Table, false);

    Mal3Table = new CTableView(0, 1); // 0 raws, 1 column
    Mal3Pane = new JScrollPane(Mal3Table);
    Mal3Pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    Mal3Pane.setPreferredSize(new Dimension(290, 87));
    DefaultEnableTable(Mal3Table, false);

    Mal4Table = new CTableView(0, 1); // 0 raws, 1 column
    Mal4Pane = new JScrollPane(Mal4Table);
    Mal4Pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    Mal4Pane.setPreferredSize(new Dimension(290, 87));
    DefaultEnableTable(Mal4Table, false);

    Mal5Table = new CTableView(0, 1); // 0 raws, 1 column
    Mal5Pane = new JScrollPane(Mal5Table);
    Mal5Pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    Mal5Pane.setPreferredSize(new Dimension(290, 87));
    DefaultEnableTable(Mal5Table, false);

    PrjTable = new CTableView(0, 1); // 0 raws, 1 column
    // Selecting a row in the object table calls valueChanged, which copies that row into the
    // detail fields of GrafPanel above the table.
    PrjTable.getSelectionModel().addListSelectionListener(this);
    PrjPane = new JScrollPane(PrjTable);
    // The object table always shows a horizontal scrollbar, because its model carries all nineteen
    // selected columns while only the first seven get explicit widths.
    PrjPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    PrjPane.setPreferredSize(new Dimension(600, 182));
    DefaultEnableTable(PrjTable, false);

    LinkTable = new CTableView(0, 1); // 0 raws, 1 column
    LinkPane = new JScrollPane(LinkTable);
    LinkPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    LinkPane.setPreferredSize(new Dimension(600, 215));
    DefaultEnableTable(LinkTable, false);

    PrjPanel.add(lblPrjNr, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 12, 4, 0), 0, 0));
    PrjPanel.add(lblAusdehnung, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 12, 4, 0), 0, 0));
    PrjPanel.add(lblErfasst, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 4, 0), 0, 0));
    PrjPanel.add(lblThema, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 12, 0, 0), 0, 0));
    PrjPanel.add(PrjNr, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 10, 0, 0), 0, 0));
    PrjPanel.add(Ausdehnung, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets( 0, 8, 0, 0), 0, 0));
    // The extent-list button spans both label and field rows and is anchored south-west, so it
    // lines up with the Ausdehnung field rather than its label.
    PrjPanel.add(DimList, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
            new Insets(0, 8, 0, 0), 0, 0));
    PrjPanel.add(Erfasst, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 8, 0, 0), 0, 0));
    PrjPanel.add(Thema, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 10, 0, 0), 0, 0));

    AzPanel.add(lblAz, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 12, 4, 0), 0, 0));
    AzPanel.add(lblKap, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 32, 4, 0), 0, 0));
    AzPanel.add(lblTraeger, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 12, 4, 0), 0, 0));
    AzPanel.add(Az, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 10, 0, 0), 0, 0));
    AzPanel.add(Kap, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 30, 0, 0), 0, 0));
    AzPanel.add(Traeger, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 10, 0, 0), 0, 0));

    ZoomPanel.add(lblGeaendert, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 22, 4, 0), 0, 0));
    ZoomPanel.add(PrjZoom, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0,
            GridBagConstraints.SOUTH, GridBagConstraints.NONE,
            new Insets(0, 16, 0, 0), 0, 0));
    ZoomPanel.add(lblWiedervor, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 12, 4, 5), 0, 0));
    ZoomPanel.add(Geaendert, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 20, 0, 0), 0, 0));
    ZoomPanel.add(Wiedervor, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 16, 0, 0), 0, 0));

    // GrafPanel's grid: row 0 holds the theme and extent labels, row 1 their fields, row 2 the
    // scale, producer and date labels, and row 3 the scale, producer, day, month and year fields.
    GrafPanel.add(lbdThema, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 2, 4, 0), 0, 0));
    GrafPanel.add(lbdAusdehnung, new GridBagConstraints(3, 0, 3, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 32, 4, 0), 0, 0));
    GrafPanel.add(lbdMassstab, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 2, 4, 0), 0, 0));
    GrafPanel.add(lbdOneTo, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(-6, 12, 0, 4), 0, 0));
    GrafPanel.add(lbdHersteller, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 2, 4, 0), 0, 0));
    GrafPanel.add(lbdDatum, new GridBagConstraints(3, 2, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 32, 4, 0), 0, 0));
    GrafPanel.add(dThema, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    GrafPanel.add(dAusdehnung, new GridBagConstraints(3, 1, 3, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 30, 0, 0), 0, 0));
    GrafPanel.add(dMassstab, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 30), 0, 0));
    GrafPanel.add(dHersteller, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    GrafPanel.add(dTag, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 30, 6, 0), 0, 0));
    // Each dot shares a grid cell with the following date field. The dot is anchored south-west
    // with a 2-pixel inset, and the field has a 10-pixel left inset, so the dot shows in the gap
    // before the field.
    GrafPanel.add(lbdFatDot1, new GridBagConstraints(4, 3, 1, 2, 0.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
            new Insets(0, 2, 4, 0), 0, 0));
    GrafPanel.add(dMonat, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 10, 6, 0), 0, 0));
    GrafPanel.add(lbdFatDot2, new GridBagConstraints(5, 3, 1, 2, 0.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
            new Insets(0, 2, 4, 0), 0, 0));
    GrafPanel.add(dJahr, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 10, 6, 0), 0, 0));

    GeneralPanel.add(PrjPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 0, 0, 0), 0, 0));
    GeneralPanel.add(GkzPane, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
            new Insets(10, 20, 0, 0), 0, 0));
    GeneralPanel.add(AzPanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    GeneralPanel.add(ZoomPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    GeneralPanel.add(lblPrjBesch, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 10, 4, 0), 0, 0));
    GeneralPanel.add(BeschPane, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 10, 10, 0), 0, 0));
    GeneralPanel.add(lblBemerk, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(10, 22, 4, 0), 0, 0));
    GeneralPanel.add(BemPane, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 20, 10, 10), 0, 0));

    FeaturePanel.add(StatePane, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(10, 0, 10, 0), 0, 0));
    FeaturePanel.add(Mal2Pane, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(10, 0, 10, 0), 0, 0));
    FeaturePanel.add(Mal3Pane, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(10, 0, 10, 0), 0, 0));
    FeaturePanel.add(Mal4Pane, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(10, 0, 10, 0), 0, 0));
    FeaturePanel.add(Mal5Pane, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(10, 0, 10, 0), 0, 0));

    ProjectPanel.add(GrafPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 10, 0), 0, 0));
    ProjectPanel.add(PrjPane, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(20, 0, 2, 0), 0, 0));

    LinkPanel.add(LinkPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 10, 0), 0, 0));
    LinkPanel.add(LinkShow, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(30, 0, 10, 0), 0, 0));

    // MainPanel is the component whose cursor the reads switch to the wait cursor and ResetThread
    // switches back.
    MainPanel = new JPanel();
    MainPanel.setLayout(new BorderLayout());
    getContentPane().add(MainPanel);
    getContentPane().add(TabbedPane, BorderLayout.CENTER);

    // Kap and Ausdehnung receive tooltips later, from the feature-definition query, and
    // ReadGeneralTab clears the Ausdehnung tooltip again when the project has no extent.
    ToolTipManager.sharedInstance().registerComponent(Kap);
    ToolTipManager.sharedInstance().registerComponent(Ausdehnung);

    TabbedPane.setPreferredSize(new Dimension(620, 370));
    TabbedPane.addTab("Allgemein",GeneralPanel);
    TabbedPane.addTab("Merkmale",FeaturePanel);
    TabbedPane.addTab("Objekte",ProjectPanel);
    TabbedPane.addTab("Verknüpfungen",LinkPanel);

    // Column titles and widths are set after DoPack has sized the dialog, with GetMaxViewWidth
    // supplying the width for each single-column table.
    DlgExt.DoPack();

    GkzTable.SetColumnInfo(0, "Gemeinden", GkzTable.GetMaxViewWidth(0));
    StateTable.SetColumnInfo(0, "Planungsstand", StateTable.GetMaxViewWidth(0));
    Mal2Table.SetColumnInfo(0, Mal2Titel, Mal2Table.GetMaxViewWidth(0));
    Mal3Table.SetColumnInfo(0, Mal3Titel, Mal3Table.GetMaxViewWidth(0));
    Mal4Table.SetColumnInfo(0, Mal4Text, Mal4Table.GetMaxViewWidth(0));
    Mal5Table.SetColumnInfo(0, Mal5Text, Mal5Table.GetMaxViewWidth(0));
    PrjTable.SetColumnInfo(0, "Grafikelemente", PrjTable.GetMaxViewWidth(0));
    LinkTable.SetColumnInfo(0, "Verknüpfungen", LinkTable.GetMaxViewWidth(0));


    // With the four tabs added above, TabRead has four entries, matching the tab indices 0 to 3
    // that CheckTab handles.
    MaxTabs = TabbedPane.getTabCount();
    TabRead = new boolean[MaxTabs];
    for (int idx = 0; idx < MaxTabs; ++idx)
      TabRead[idx] = false;
    // Lesen von Tab0 (und Tab2) starten.
    CheckTab(0);

    // The objects tab is selected before the change listener below is registered, so this switch
    // starts no read itself; the general read started by CheckTab(0) already serves tab 2.
    if (StrSelObj != null)
      TabbedPane.setSelectedComponent(ProjectPanel);

    // The dispatcher is registered globally with the focus manager, so it sees key events of all
    // windows until dispose removes it. Keeping the reference in KeyDispatcher is what makes that
    // removal possible.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
        KeyDispatcher = new KeyEventDispatcher() {
      public boolean dispatchKeyEvent(KeyEvent e) {
        return(OnKeyEvent(e));
      }
    });

    // Each tab switch calls CheckTab, which starts the matching read only if the tab is unread and
    // no read for it is running.
    TabbedPane.addChangeListener(
        new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        CheckTab(TabbedPane.getSelectedIndex());
      }
    });

    DimList.addActionListener(
        new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each click builds a new modal list dialog from the current DimModel. It takes the
        // Ausdehnung tooltip text as the title of the value column and places the list 80 pixels
        // right and 125 pixels below this dialog's origin.
        DlgDimList = new CDlgDimList(DlgExt.MainFrame,
            "Zusammensetzung der Ausdehnung nach Thema", DimModel,
            Ausdehnung.getToolTipText());
        Point Origin = getLocation();
        Origin.translate(80, 125);
        DlgDimList.setLocation(Origin);
        DlgDimList.setVisible(true);
      }
    });

    PrjZoom.addActionListener(
        new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OnPrjZoom(e);
      }
    });

    LinkShow.addActionListener(
        new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OnLinkShow(e);
      }
    });

  } // jbInit


  /** Default Enable-Disable-Regelung im Table-Element. */
  void DefaultEnableTable(JTable Table, boolean enabled)
  {
    // Disabled tables get a grey header and a light grey background. Enabled ones get black and
    // white, so an empty table looks visibly inactive.
    Table.getTableHeader().setForeground(enabled ? Color.black : Color.gray);
    Table.setBackground(enabled ? Color.white : Color.lightGray);
    Table.setEnabled(enabled);
  } // DefaultEnableTable


  /** Check also the underlying tab pageds. */
  protected void CheckTab(int TabIdx)
  {
    // Tabs 0 and 2 share GeneralRead, and tabs 1 and 3 share FeatureRead. The null check on the
    // thread field keeps a second thread from starting while one is still reading, and the TabRead
    // flag keeps a finished tab from being read again.
    if (!TabRead[TabIdx]) {
      switch (TabIdx) {
        case 0:
        case 2:
          if (GeneralRead == null) {
            GeneralRead = new CGenericReadThread(this, 4);
            GeneralRead.start();
          }
        break;
        case 1:
        case 3:
          if (FeatureRead == null) {
            FeatureRead = new CGenericReadThread(this, 5);
            FeatureRead.start();
          }
        break;
        default:
          // Only reachable with an index outside 0 to 3, which this four-tab dialog does not
          // produce through its own calls.
          System.err.println("CDlgRosaNew: CheckTab can't map TabIdx = " + TabIdx + ".");
      }
    }
  } // CheckTab


  /** Reset the just running thread. */
  private void ResetThread(CGenericReadThread ReadThread)
  {
    // Clears only the field that matches the finished thread. The default cursor returns only when
    // neither read is running, so a general read that ends first leaves the wait cursor in place
    // while the feature read continues.
    if (ReadThread != null) {
      if (ReadThread == GeneralRead)
        GeneralRead = null;
      else if (ReadThread == FeatureRead)
        FeatureRead = null;
      if (GeneralRead == null && FeatureRead == null)
        MainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  } // ResetThread


  /** Verdoppelt Hochkommas fuer SQL-Textliterale. */
  private static String SqlQuote(String Value)
  {
    // Doubles every single quote so that a value ends inside its SQL literal. For example, O'Brien
    // becomes O''Brien. A null value stays null, and string concatenation then writes the text
    // null into the query.
    return (Value == null) ? null : Value.replace("'", "''");
  } // SqlQuote


  /** Call from CGenericReadThread. */
  protected void ReadGeneralTab()
  {
    // Runs four selects in sequence: the project row, the feature definitions for its category,
    // the graphic objects with their extents and coordinates, and the municipality list. Steps 2
    // to 4 run only when step 1 returns exactly one row, and each of them has its own try block,
    // so one failing does not stop the others.
    String AusEinheit = "";
    String MalEinheit = "";
    String Error;
    String SqlSel;
    SetBox Result = new SetBox();
    InfoBox Header = new InfoBox();
    // Starts at 1 so that divisions are unchanged when the feature definitions supply no
    // AUSDEHNUNG_FAKTOR or a value of another type.
    double Faktor = 1;
    int ObjCnt = 0;
    // Becomes 1 only when the project query returns exactly one row. Later steps set it to -1 when
    // their select fails, and any value other than 1 triggers the error message at the end.
    int Records = 0;

	  MainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	  try{
      // 1.) Beschreibende Post-Felder lesen:
	    switch (DbType) {
        case 1:
        case 4:
          SqlSel = "Select PROJEKTNR, PROJEKTBESCH, BEMERKUNG, TRAEGER, AZ, " +
              "MERKMAL1, ERFASST_AM, GEAENDERT_AM, WIEDERVORLAGE, PLAN_KOMBI, " +
              "KATEGORIE, STATUS from RIS.ROSA where PROJEKTNR = '"
              + SqlQuote(StrPrjNr) + "'";
        break;
        case 2:
        case 5:
          SqlSel = "Select PROJEKTNR, PROJEKTBESCH, BEMERKUNG, TRAEGER, AZ, " +
              "MERKMAL1, ERFASST_AM, GEAENDERT_AM, WIEDERVORLAGE, PLAN_KOMBI, " +
              "KATEGORIE, STATUS from RIS_ROSA where PROJEKTNR = '"
              + SqlQuote(StrPrjNr) + "'";
        break;
        default:
          // For any other DbType, this text itself is passed to sqlSelect as the statement.
          SqlSel = "Unknown Database Type";
      } // Switch
	    // The project query passes no header box, because the values go into individual fields
	    // rather than into a table model.
	    if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, null, true)) != null)
	      System.err.println("RosaGeneralTab: ERROR = " + Error + "SQL = " + SqlSel);
      else {
        // Zero rows or more than one row skips all further steps and leaves TabRead[0] and
        // TabRead[2] false. A later tab switch can then start the read again, because ResetThread
        // clears GeneralRead.
        if (Result.Set != null && (Records = Result.Set.length) == 1) {
		      PrjNr.setText(Result.Set[0][0].toString());
          TextPrjBesch.setText(Result.Set[0][1].toString());
          TextBemerk.setText(Result.Set[0][2].toString());
          Traeger.setText(Result.Set[0][3].toString());
          Az.setText(Result.Set[0][4].toString());
          // The capacity field stays empty when MERKMAL1 is null. NumStr formats the value
          // otherwise.
          if (Result.Set[0][5] != null)
            Kap.setText(DlgExt.MainFrame.NumStr(Result.Set[0][5]).toString());
          Erfasst.setText(SqlSet.getGermanDate(Result.Set[0][6]));
          Geaendert.setText(SqlSet.getGermanDate(Result.Set[0][7]));
          Wiedervor.setText(SqlSet.getGermanDate(Result.Set[0][8]));
          // Setting PlanKombi here releases the wait loop at the start of ReadFeatureTab. Calling
          // toString on these two columns throws if either is null, and the outer catch then ends
          // the read.
          PlanKombi = Result.Set[0][9].toString();
          Kategorie = Result.Set[0][10].toString();

          try {
            // 2.) Merkmale lesen (Kategorie):
            switch (DbType) {
              case 1:
              case 4:
                SqlSel = "Select THEMA, AUSDEHNUNG_KURZ, AUSDEHNUNG_TEXT, " +
                    "AUSDEHNUNG_FAKTOR, MERKMAL1_KURZ, MERKMAL1_TEXT, " +
                    "MERKMAL2_WERT, MERKMAL2_TEXT, MERKMAL3_WERT, MERKMAL3_TEXT, " +
                    "MERKMAL4_TEXT, MERKMAL5_TEXT, MERKMAL2_TITEL, MERKMAL3_TITEL " +
                    "from RIS.RIS_MERKMAL where KATEGORIE = '" +
                    SqlQuote(Kategorie) + "'";
              break;
              case 2:
              case 5:
              SqlSel = "Select THEMA, AUSDEHNUNG_KURZ, AUSDEHNUNG_TEXT, " +
                    "AUSDEHNUNG_FAKTOR, MERKMAL1_KURZ, MERKMAL1_TEXT, " +
                    "MERKMAL2_WERT, MERKMAL2_TEXT, MERKMAL3_WERT, MERKMAL3_TEXT, " +
                    "MERKMAL4_TEXT, MERKMAL5_TEXT, MERKMAL2_TITEL, MERKMAL3_TITEL " +
                    "from RIS_RIS_MERKMAL where KATEGORIE = '" +
                    SqlQuote(Kategorie) + "'";
              break;
              default:
                SqlSel = "Unknown Database Type";
            } // Switch
            // The same Result box is reused for each query, so after this call it holds the
            // feature definitions and the project row is no longer available.
            if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, null, true)) != null) {
              System.err.println("RosaGeneralTab: ERROR = " + Error +"SQL = " + SqlSel);
              Records = -1;
            }
            else {
              if (Result.Set != null) {
                int len = Result.Set.length;
                // Scalar settings such as theme, unit, factor and titles are overwritten by each
                // row that has a non-empty value, so the last such row wins. The code maps instead
                // collect the pairs from every row.
                for (int idx = 0; idx < len; ++idx) {
                  if (Result.Set[idx][0] != null && Result.Set[idx][0].toString().length() > 0)
                    Thema.setText(Result.Set[idx][0].toString());
                  if (Result.Set[idx][1] != null && Result.Set[idx][1].toString().length() > 0) {
                    // The unit gets a leading space so that it can be appended directly to a
                    // number, for example 2.50 followed by the unit.
                    AusEinheit = " " + Result.Set[idx][1].toString();
                    DimUnit = AusEinheit;
                    if (Result.Set[idx][2] != null && Result.Set[idx][2].toString().length() > 0)
                      Ausdehnung.setToolTipText(Result.Set[idx][2].toString());
                    // Only BigDecimal and Double values replace the factor. A value of any other
                    // type leaves the previous factor, which is 1 at first.
                    if (Result.Set[idx][3] != null) {
                      if (Result.Set[idx][3] instanceof BigDecimal)
                        Faktor = ((BigDecimal)Result.Set[idx][3]).doubleValue();
                      else if (Result.Set[idx][3] instanceof Double)
                        Faktor = ((Double)Result.Set[idx][3]).doubleValue();
                    }
                  }
                  if (Result.Set[idx][4] != null && Result.Set[idx][4].toString().length() > 0) {
                    MalEinheit = Result.Set[idx][4].toString();
                    if (Result.Set[idx][5] != null && Result.Set[idx][5].toString().length() > 0)
                      Kap.setToolTipText(DlgExt.MainFrame.NumStr(Result.Set[0][5]).toString());
                  }
                  if (Result.Set[idx][10] != null && Result.Set[idx][10].toString().length() > 0)
                    Mal4Text = Result.Set[idx][10].toString();
                  if (Result.Set[idx][11] != null && Result.Set[idx][11].toString().length() > 0)
                    Mal5Text = Result.Set[idx][11].toString();
                  if (Result.Set[idx][12] != null && Result.Set[idx][12].toString().length() > 0)
                    Mal2Titel = Result.Set[idx][12].toString();
                  if (Result.Set[idx][13] != null && Result.Set[idx][13].toString().length() > 0)
                    Mal3Titel = Result.Set[idx][13].toString();
                  // Both code and text must be non-empty. A duplicate code replaces the earlier
                  // text in the Hashtable.
                  if (Result.Set[idx][6] != null && Result.Set[idx][7] != null
                      && Result.Set[idx][6].toString().length() > 0
                      && Result.Set[idx][7].toString().length() > 0)
                    Mal2Kombi.put(Result.Set[idx][6], Result.Set[idx][7]);
                  if (Result.Set[idx][8] != null && Result.Set[idx][9] != null
                      && Result.Set[idx][8].toString().length() > 0
                      && Result.Set[idx][9].toString().length() > 0)
                    Mal3Kombi.put(Result.Set[idx][8], Result.Set[idx][9]);
                }
              }
            } // if (Error
          } catch(Exception ex) {
            ex.printStackTrace();
          }


          try {
            // 3.) Grafische Angaben zum Projekt lesen:
            switch (DbType) {
              case 1:
              case 4:
                SqlSel = "Select RIS.SIGNATUREN.NAME, RIS.ROSA_KEY.HERSTELLER, " +
                    "RIS.ROSA_KEY.HERSTELL_TAG, RIS.ROSA_KEY.HERSTELL_MONAT, " +
            		    "RIS.ROSA_KEY.HERSTELL_JAHR, RIS.ROSA_KEY.MASSSTAB, " +
                        "(RIS.ROSA_KEY.GROSS + RIS.ROSA_KEY.LANG) / " + Faktor +
                        " as DIMENSION, " +
                        "RIS.ROSA_KEY.GROSS, RIS.ROSA_KEY.LANG, " +
                        "RIS.ROSA_KEY.X_MIN, RIS.ROSA_KEY.Y_MIN, " +
                        "RIS.ROSA_KEY.X_MAX, RIS.ROSA_KEY.Y_MAX, " +
                        "RIS.ROSA_KEY.GLOBALID, RIS.ROSA_KEY.FEATURECLASS, " +
                        "RIS.ROSA_KEY.DIGITIZER, RIS.ROSA_KEY.PROJEKTNR, " +
                        "RIS.ROSA_KEY.SIGNATUR, RIS.SIGNATUREN.AUSDEHNUNG " +
                        "from RIS.ROSA_KEY " +
                        "left outer Join RIS.SIGNATUREN on " +
                        "RIS.ROSA_KEY.SIGNATUR = RIS.SIGNATUREN.SIGNATUR " +
                        "where RIS.ROSA_KEY.PROJEKTNR = '" +
                        SqlQuote(StrPrjNr) + "' order by RIS.ROSA_KEY.SIGNATUR";
 	          break;
              case 2:
              case 5:
              SqlSel = "Select RIS_SIGNATUREN.NAME, RIS_ROSA_KEY.HERSTELLER, " +
                  "RIS_ROSA_KEY.HERSTELL_TAG, RIS_ROSA_KEY.HERSTELL_MONAT, " +
                  "RIS_ROSA_KEY.HERSTELL_JAHR, RIS_ROSA_KEY.MASSSTAB, " +
                      "(RIS_ROSA_KEY.GROSS + RIS_ROSA_KEY.LANG) / " + Faktor +
                      " as DIMENSION, " +
                      "RIS_ROSA_KEY.GROSS, RIS_ROSA_KEY.LANG, " +
                      "RIS_ROSA_KEY.X_MIN, RIS_ROSA_KEY.Y_MIN, " +
                      "RIS_ROSA_KEY.X_MAX, RIS_ROSA_KEY.Y_MAX, " +
                      "RIS_ROSA_KEY.GLOBALID, RIS_ROSA_KEY.FEATURECLASS, " +
                      "RIS_ROSA_KEY.DIGITIZER, RIS_ROSA_KEY.PROJEKTNR, " +
                      "RIS_ROSA_KEY.SIGNATUR, RIS_SIGNATUREN.AUSDEHNUNG " +
                      "from RIS_ROSA_KEY " +
                      "left outer Join RIS_SIGNATUREN on " +
                      "RIS_ROSA_KEY.SIGNATUR = RIS_SIGNATUREN.SIGNATUR " +
                      "where RIS_ROSA_KEY.PROJEKTNR = '" +
                      SqlQuote(StrPrjNr) + "' order by RIS_ROSA_KEY.SIGNATUR";
 	          break;
              default:
                SqlSel = "Unknown Database Type";
            } // Switch
	        // The columns come in this order: 0 theme name, 1 producer, 2 day, 3 month, 4 year, 5
	        // scale, 6 DIMENSION, 7 GROSS, 8 LANG, 9 to 12 the box corners, 13 GLOBALID, then
	        // FEATURECLASS, DIGITIZER, PROJEKTNR, 17 SIGNATUR and 18 AUSDEHNUNG. valueChanged, the
	        // search below and the grouping loop depend on these positions.
	        if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, Header, true)) != null) {
	          System.err.println("RosaProjektTab: ERROR = " + Error + "SQL = " + SqlSel);
              Records = -1;
            }
            else {
              // Signatur starts empty, so the first row always opens the first extent group.
              if (Result.Set != null) {
                String Signatur = "";
                double AccuG = 0;
                double AccuL = 0;
                double Gross = 0;
                double Lang = 0;
                ArrayList DimData = new ArrayList();
                CDimRow DimRow = null;
                int len = Result.Set.length;
                for (int idx = 0; idx < len; ++idx) {
                  // Die Gesamtausdehnung zaehlt nur Signaturen mit AUSDEHNUNG = 'J'.
                  double ValueG = 0;
                  // A null GROSS or LANG, or one of a type other than BigDecimal or Double, counts
                  // as 0 in the sums.
                  if (Result.Set[idx][7] != null) {
                    if (Result.Set[idx][7] instanceof BigDecimal)
                      ValueG = ((BigDecimal)Result.Set[idx][7]).doubleValue();
                    else if (Result.Set[idx][7] instanceof Double)
                      ValueG = ((Double)Result.Set[idx][7]).doubleValue();
                  }
                  double ValueL = 0;
                  if (Result.Set[idx][8] != null) {
                    if (Result.Set[idx][8] instanceof BigDecimal)
                      ValueL = ((BigDecimal)Result.Set[idx][8]).doubleValue();
                    else if (Result.Set[idx][8] instanceof Double)
                      ValueL = ((Double)Result.Set[idx][8]).doubleValue();
                  }

                  // A row counts toward ObjCnt and the zoom box only if all four corner columns
                  // are non-null. The minimum corner takes the smallest X_MIN and Y_MIN, and the
                  // maximum corner the largest X_MAX and Y_MAX.
                  if (Result.Set[idx][9] != null && Result.Set[idx][10] != null
                      && Result.Set[idx][11] != null && Result.Set[idx][12] != null) {
                    double ZVal;
                    if (Result.Set[idx][9] instanceof BigDecimal) {
                        ZVal = ((BigDecimal)Result.Set[idx][9]).doubleValue();
                        if (ZVal < ZoomBox.Pt1X)
                          ZoomBox.Pt1X = ZVal;
                    }
                    if (Result.Set[idx][9] instanceof Double) {
                        ZVal = ((Double)Result.Set[idx][9]).doubleValue();
                        if (ZVal < ZoomBox.Pt1X)
                          ZoomBox.Pt1X = ZVal;
                    }
                    if (Result.Set[idx][10] instanceof BigDecimal) {
                        ZVal = ((BigDecimal)Result.Set[idx][10]).doubleValue();
                        if (ZVal < ZoomBox.Pt1Y)
                          ZoomBox.Pt1Y = ZVal;
                    }
                    if (Result.Set[idx][10] instanceof Double) {
                        ZVal = ((Double)Result.Set[idx][10]).doubleValue();
                        if (ZVal < ZoomBox.Pt1Y)
                          ZoomBox.Pt1Y = ZVal;
                    }
                    if (Result.Set[idx][11] instanceof BigDecimal) {
                        ZVal = ((BigDecimal)Result.Set[idx][11]).doubleValue();
                        if (ZVal > ZoomBox.Pt2X)
                          ZoomBox.Pt2X = ZVal;
                    }
                    if (Result.Set[idx][11] instanceof Double) {
                        ZVal = ((Double)Result.Set[idx][11]).doubleValue();
                        if (ZVal > ZoomBox.Pt2X)
                          ZoomBox.Pt2X = ZVal;
                    }
                    if (Result.Set[idx][12] instanceof BigDecimal) {
                        ZVal = ((BigDecimal)Result.Set[idx][12]).doubleValue();
                        if (ZVal > ZoomBox.Pt2Y)
                          ZoomBox.Pt2Y = ZVal;
                    }
                    if (Result.Set[idx][12] instanceof Double) {
                        ZVal = ((Double)Result.Set[idx][12]).doubleValue();
                        if (ZVal > ZoomBox.Pt2Y)
                          ZoomBox.Pt2Y = ZVal;
                    }
                    ++ObjCnt;
                  }
                  // Rows are ordered by SIGNATUR, so each change of signature closes the previous
                  // group: its sums divided by Faktor go into that group's CDimRow. For example,
                  // with signatures A, A, B, GROSS values 10, 20, 5 and factor 10, the groups end
                  // as A 3.0 and B 0.5. A null SIGNATUR throws here, and the catch below ends step
                  // 3.
                  if (Signatur.compareTo(Result.Set[idx][17].toString()) != 0) {
                    Signatur = Result.Set[idx][17].toString();
                    if (DimRow != null) {
                      DimRow.Gross = AccuG / Faktor;
                      DimRow.Lang = AccuL / Faktor;
                    }
                    AccuL = 0;
                    AccuG = 0;
                    DimRow = new CDimRow();
                    DimData.add(DimRow);
                    if (Result.Set[idx][0] != null && Result.Set[idx][0].toString().length() > 0)
                      DimRow.Thema = Result.Set[idx][0].toString();
                  }
                  // The current row is added after any group change, so it counts toward the group
                  // it just opened. Group sums include every signature, whatever its AUSDEHNUNG
                  // flag.
                  AccuG += ValueG;
                  AccuL += ValueL;
                  // Achtung: AUSDEHNUNG wird in DB als String gefuehrt!
                  if (Result.Set[idx][18] != null &&
                      Result.Set[idx][18].toString().compareToIgnoreCase("J") == 0) {
                    Gross += ValueG;
                    Lang += ValueL;
                  }
                }
                // Bei UTM32 den X-Versatz addieren.
                if (DlgExt.MainFrame.GetInternEPSG() == CGeoTrans.BaseUTM32 &&
                     ZoomBox.Pt1X < Double.MAX_VALUE && ZoomBox.Pt2X > -Double.MAX_VALUE) {
                  ZoomBox.Pt1X += 3.2E07;
                  ZoomBox.Pt2X += 3.2E07;
                 }

                // The last group is never followed by a signature change inside the loop, so its
                // sums are written here.
                if (DimRow != null) {
                  DimRow.Gross = AccuG / Faktor;
                  DimRow.Lang = AccuL / Faktor;
                }
                // Zoom-Knopf freigeben, wenn alle Objekte Koordinaten haben:
                if (ObjCnt == Result.Set.length)
                  PrjZoom.setEnabled(true);
                // MalEinheit comes from MERKMAL1_KURZ in the feature definitions, so the capacity
                // label shows the unit only when that column was non-empty.
                if (MalEinheit.length() > 0)
          	      lblKap.setText("Kapazität [" + MalEinheit + "]");
                // With no counted extent, the unit is cleared as well, so valueChanged shows
                // object extents without a unit, and the extent-list button stays disabled.
                if (Gross == 0 && Lang == 0) {
                  DimUnit = "";
        	      Ausdehnung.setText("0");
        	      Ausdehnung.setToolTipText(null);
        	    }
                else {
                  DecimalFormat FormatD2 = new DecimalFormat("#0.00");
                  // The summed GROSS value takes precedence. LANG is shown only when GROSS sums to
                  // zero or less. For example, a GROSS sum of 2500 with factor 1000 displays 2.50
                  // plus the unit, and the extent list then shows each group's GROSS share.
                  if (Gross > 0) {
                    double ValueG = Gross / Faktor;
                    Ausdehnung.setText(FormatD2.format(ValueG) + AusEinheit);
                    if (DimData.size() > 0) {
                      // Column 0 of the two-column model holds the theme and column 1 the already
                      // divided group value. CDlgDimList shows this model directly.
                      DimModel = new DefaultTableModel(DimData.size(), 2);
                      int len1 = DimData.size();
                      for (int idx = 0; idx < len1; ++idx) {
                        DimRow = (CDimRow)DimData.get(idx);
                        DimModel.setValueAt(DimRow.Thema, idx, 0);
                        DimModel.setValueAt(new Double(DimRow.Gross), idx, 1);
                      }
                      DimList.setEnabled(true);
                    }
          	      }
                  else { // Nur Lang Laenge:
                    double ValueL = Lang / Faktor;
                    Ausdehnung.setText(FormatD2.format(ValueL) + AusEinheit);
                    if (DimData.size() > 0) {
                      DimModel = new DefaultTableModel(DimData.size(), 2);
                      int len1 = DimData.size();
                      for (int idx = 0; idx < len1; ++idx) {
                        DimRow = (CDimRow)DimData.get(idx);
                        DimModel.setValueAt(DimRow.Thema, idx, 0);
                        DimModel.setValueAt(new Double(DimRow.Lang), idx, 1);
                      }
                      DimList.setEnabled(true);
                    }
          	      }
                }

                // The pane is hidden while the model and column widths change and is shown again
                // afterwards.
                PrjPane.setVisible(false);
                // The model keeps every selected column, with header names from the select's
                // metadata. The titles set below replace only the first seven headers.
                PrjTable.setModel(new DefaultTableModel(Result.Set, Header.Info[0]));

                // The fixed widths are scaled by the UI scale factor. Unscaled they add up to 422
                // pixels.
                int cw1 = DlgExt.UIScaler.ScaleInt(132);
                int cw2 = DlgExt.UIScaler.ScaleInt(35);
                int cw3 = DlgExt.UIScaler.ScaleInt(40);
                int cw4 = DlgExt.UIScaler.ScaleInt(45);
                int cw5 = DlgExt.UIScaler.ScaleInt(80);
                int cw6 = DlgExt.UIScaler.ScaleInt(90);

                // The theme column takes whatever view width remains after the six fixed columns.
                PrjTable.SetColumnInfo(0, "Thema", PrjTable.GetMaxViewWidth(
                    PrjTable.getRowCount()) - cw1 - cw2 - cw3 - cw4 - cw5 - cw6);
                PrjTable.SetColumnInfo(1, "Hersteller", cw1);
                PrjTable.SetColumnInfo(2, "Tag", cw2);
                PrjTable.SetColumnInfo(3, "Monat", cw3);
                PrjTable.SetColumnInfo(4, "Jahr", cw4);
                PrjTable.SetColumnInfo(5, "Maßstab", cw5);
                PrjTable.SetColumnInfo(6, "Ausdehnung", cw6);
                DefaultEnableTable(PrjTable, true);
                PrjPane.setVisible(true);
                // Both selection paths raise a selection event, so valueChanged fills the detail
                // fields of GrafPanel.
                if (Result.Set.length > 0) {
                  if (StrSelObj != null) {
                    // Waits at most 100 times 20 ms, so two seconds, for the table to become valid
                    // before searching. The search runs even if the wait runs out.
                    for (int cnt = 0; cnt < 100; ++cnt) {
                      Thread.sleep(20);
                      if (PrjTable.isValid())
                        break;
                    }
                    // Column 13 is GLOBALID in this select list, so the object passed in
                    // ModInfo[1] is matched against global IDs.
                    PrjTable.Search(PrjPane, 13, StrSelObj);
                  }
                  else
                    PrjTable.setRowSelectionInterval(0, 0);
        	    }
              } // if ROSA_KEY != null
            } // if (Error
          } catch(Exception ex) {
            ex.printStackTrace();
          }

          // The select returns PROJEKTNR, GKZ and NAME. The left outer join keeps codes that have
          // no matching municipality, which then carry a null name.
          try {
            // 4.) Die Gemeindezugehoerigkeiten lesen:
            switch (DbType) {
              case 1:
              case 4:
                SqlSel = "Select PROJEKTNR, GKZ, NAME from RIS.ROSA_GKZ " +
                    "Left Outer Join RIS.GEM " +
                    "On RIS.ROSA_GKZ.GKZ = RIS.GEM.CODE " +
                    "where PROJEKTNR = '" +
                    SqlQuote(StrPrjNr) + "' order by GKZ";
              break;
              case 2:
              case 5:
                SqlSel = "Select PROJEKTNR, GKZ, NAME from RIS_ROSA_GKZ " +
                    "Left Outer Join RIS_GEM " +
                    "On RIS_ROSA_GKZ.GKZ = RIS_GEM.CODE " +
                    "where PROJEKTNR = '" +
                    SqlQuote(StrPrjNr) + "' order by GKZ";
              break;
              default:
                SqlSel = "Unknown Database Type";
      	    } // Switch
            if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, Header, true)) != null) {
              System.err.println("RosaGeneralTab: ERROR = " + Error + "SQL = " + SqlSel);
              Records = -1;
            }
            else {
              if (Result.Set != null && Result.Set.length > 0) {
				  GkzPane.setVisible(false);
                GkzTable.setModel(new DefaultTableModel(Result.Set, Header.Info[0]));
				  // After removing PROJEKTNR from view, column 0 shows the code with a fixed
				  // 52-pixel scaled width, and column 1 takes the rest.
				  GkzTable.RemoveColumn(0);
                int cw1 = DlgExt.UIScaler.ScaleInt(52);
				  GkzTable.SetColumnInfo(0, "Gkz", cw1);
                GkzTable.SetColumnInfo(1, "Gemeindename",
                  GkzTable.GetMaxViewWidth(GkzTable.getRowCount()) - cw1);
                GkzPane.setVisible(true);
              }
            } // if (Error

          } catch(Exception ex) {
            ex.printStackTrace();
          }
          // These flags are set whenever the project row was found, even if steps 2 to 4 failed.
          // Those failures show only through Records and the message below.
          ProjectPanel.revalidate();
          TabRead[0] = true;
          TabRead[2] = true;
        } // if (Result.Set.length == 1
      } // else if (Error
		} catch(Exception ex) {
	  	ex.printStackTrace();
		}
		// Runs on success and after any caught exception, so the thread field is always cleared
		// and a later tab switch may read again.
		ResetThread(GeneralRead);

    // The message appears for zero or several project rows, or when any later step set Records to
    // -1.
    if (Records != 1)
  	  DlgExt.MainFrame.MessageBox("Die Projekt-Nr. " + StrPrjNr +
   		    " (Allgemein)\nkonnte nicht gelesen werden.", JOptionPane.OK_OPTION);
  } // ReadGeneralTab


  /** Der Thread zum Lesen des Merkmal-Tab. */
  protected void ReadFeatureTab()
  {
    String SqlSel;
    String Error;
    SetBox Result = new SetBox();
    InfoBox Header = new InfoBox();
    // Starts at -1, so a failing first query, which leaves it unchanged, produces the error
    // message at the end.
    int Records = -1;

    MainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      // Waits at most 100 times 30 ms, so three seconds, for the general read to set PlanKombi.
      // After that, the query runs with whatever value is present, possibly an empty one.
      for (int chk = 0; chk < 100; ++chk) {
        // Warteschleife, bis GeneralRead den PlanKombi besorgt hat.
        if (PlanKombi.length() > 0)
          break;
        Thread.sleep(30);
      }
  	  // 0.) Tab "Merkmale" lesen:
  	  // 0A.) Actual Planstaende lesen:
      switch (DbType) {
        case 1:
        case 4:
          // The plan combination is part of the join condition, not of the WHERE clause, so every
          // planning state of the project is listed. A state without a matching title keeps a null
          // TITEL.
          SqlSel = "Select PROJEKTNR, AUTOID, PLANUNGSSTAND, DATUM, TITEL " +
              "from RIS.ROSA_PLST " +
              "left outer Join RIS.RIS_PLANKOMBI " +
              "on RIS.ROSA_PLST.PLANUNGSSTAND = " +
              "RIS.RIS_PLANKOMBI.CODE and " +
              "RIS.RIS_PLANKOMBI.PLAN_KOMBI = '" +
              SqlQuote(PlanKombi) + "' " +
              "where PROJEKTNR = '" + SqlQuote(StrPrjNr) + "' order by DATUM";
 	      break;
        case 2:
        case 5:
          SqlSel = "Select PROJEKTNR, AUTOID, PLANUNGSSTAND, DATUM, TITEL " +
              "from RIS_ROSA_PLST " +
              "left outer Join RIS_RIS_PLANKOMBI " +
              "on (RIS_ROSA_PLST.PLANUNGSSTAND = " +
              "RIS_RIS_PLANKOMBI.CODE and " +
              "RIS_RIS_PLANKOMBI.PLAN_KOMBI = '" +
              SqlQuote(PlanKombi) + "') " +
              "where PROJEKTNR = '" + SqlQuote(StrPrjNr) + "' order by DATUM";
 	      break;
        default:
          SqlSel = "Unknown Database Type";
      } // Switch
		// If this first query fails, no later query runs, and tabs 1 and 3 stay marked unread.
		// GetInfoText then keeps polling until its limit.
		if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, null, true)) != null)
			System.err.println("RosaFeatureTab: ERROR = " + Error + "SQL = " + SqlSel);
    else {
		  if (Result.Set != null) {
        // Zero planning states gives Records 0. No error message follows, and the remaining
        // feature queries still run.
        if ((Records = Result.Set.length) > 0) {
		      StatePane.setVisible(false);
          // Column 0 holds the title joined from the plan combination, and column 1 the date
          // formatted by getGermanDate.
          DefaultTableModel StateModel = new DefaultTableModel(Result.Set.length, 2);
          int len = Result.Set.length;
          for (int idx = 0; idx < len; ++idx) {
            StateModel.setValueAt(Result.Set[idx][4], idx, 0);
            StateModel.setValueAt(SqlSet.getGermanDate(Result.Set[idx][3]), idx, 1);
          }
          StateTable.setModel(StateModel);
          int cw1 = DlgExt.UIScaler.ScaleInt(72);
          StateTable.SetColumnInfo(0, "Planungsstand", StateTable.GetMaxViewWidth(
              StateTable.getRowCount()) - cw1);
          StateTable.SetColumnInfo(1, "Datum", cw1);
          DefaultEnableTable(StateTable, true);
          StatePane.setVisible(true);
        }

      try {
        // 0B.) Actual Merkmal2s lesen:
        switch (DbType) {
          case 1:
          case 4:
            SqlSel = "Select PROJEKTNR, MERKMAL2 from RIS.ROSA_MAL2 where PROJEKTNR = '" +
                SqlQuote(StrPrjNr) + "' order by MERKMAL2";
          break;
          case 2:
          case 5:
            SqlSel = "Select PROJEKTNR, MERKMAL2 from RIS_ROSA_MAL2 where PROJEKTNR = '" +
                SqlQuote(StrPrjNr) + "' order by MERKMAL2";
          break;
          default:
            SqlSel = "Unknown Database Type";
        } // Switch
        if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, null, true)) != null) {
          System.err.println("RosaFeatureTab: ERROR = " + Error + "SQL = " + SqlSel);
          Records = -1;
        }
        else {
          if (Result.Set != null && Result.Set.length > 0) {
            Mal2Pane.setVisible(false);
            DefaultTableModel Mal2Model = new DefaultTableModel(Result.Set.length, 1);
            int len = Result.Set.length;
            for (int idx = 0; idx < len; ++idx)
              Mal2Model.setValueAt(Mal2Kombi.get(Result.Set[idx][1].toString().trim()), idx, 0);

            Mal2Table.setModel(Mal2Model);
            Mal2Table.SetColumnInfo(0, Mal2Titel, Mal2Table.GetMaxViewWidth(
              Mal2Table.getRowCount()));
            DefaultEnableTable(Mal2Table, true);
            Mal2Pane.setVisible(true);
          }
        } // if (Error
      } catch(Exception ex) {
        ex.printStackTrace();
      }

      try {
        // 0C.) Actual Merkmal3s lesen:
        switch (DbType) {
          case 1:
          case 4:
            SqlSel = "Select PROJEKTNR, MERKMAL3 from RIS.ROSA_MAL3 where PROJEKTNR = '" +
                SqlQuote(StrPrjNr) + "' order by MERKMAL3";
          break;
          case 2:
          case 5:
            SqlSel = "Select PROJEKTNR, MERKMAL3 from RIS_ROSA_MAL3 where PROJEKTNR = '" +
                SqlQuote(StrPrjNr) + "' order by MERKMAL3";
          break;
          default:
            SqlSel = "Unknown Database Type";
        } // Switch
        if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, null, true)) != null) {
          System.err.println("RosaFeatureTab: ERROR = " + Error + "SQL = " + SqlSel);
          Records = -1;
        }
        else {
          if (Result.Set != null && Result.Set.length > 0) {
            Mal3Pane.setVisible(false);
            DefaultTableModel Mal3Model = new DefaultTableModel(Result.Set.length, 1);
            int len = Result.Set.length;
            for (int idx = 0; idx < len; ++idx)
              Mal3Model.setValueAt(Mal3Kombi.get(Result.Set[idx][1].toString().trim()), idx, 0);

            Mal3Table.setModel(Mal3Model);
            Mal3Table.SetColumnInfo(0, Mal3Titel, Mal3Table.GetMaxViewWidth(
                Mal3Table.getRowCount()));
            DefaultEnableTable(Mal3Table, true);
            Mal3Pane.setVisible(true);
          }
        } // if (Error
      } catch(Exception ex) {
        ex.printStackTrace();
      }

      try {
        // 0D.) Actual Merkmal4s lesen:
        switch (DbType) {
          case 1:
          case 4:
            SqlSel = "Select PROJEKTNR, MERKMAL4 from RIS.ROSA_MAL4 where PROJEKTNR = '" +
                SqlQuote(StrPrjNr) + "' order by MERKMAL4";
          break;
          case 2:
          case 5:
            SqlSel = "Select PROJEKTNR, MERKMAL4 from RIS_ROSA_MAL4 where PROJEKTNR = '" +
                SqlQuote(StrPrjNr) + "' order by MERKMAL4";
          break;
          default:
            SqlSel = "Unknown Database Type";
        } // Switch
        if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, Header, true)) != null) {
          System.err.println("RosaFeatureTab: ERROR = " + Error + "SQL = " + SqlSel);
          Records = -1;
        }
        else {
          if (Result.Set != null && Result.Set.length > 0) {
            Mal4Pane.setVisible(false);
            // Unlike MERKMAL2 and MERKMAL3, these values are shown as stored, without translation.
            // Only PROJEKTNR is taken out of view.
            Mal4Table.setModel(new DefaultTableModel(Result.Set, Header.Info[0]));
            Mal4Table.RemoveColumn(0);
            Mal4Table.SetColumnInfo(0, Mal4Text, Mal4Table.GetMaxViewWidth(
                Mal4Table.getRowCount()));
            DefaultEnableTable(Mal4Table, true);
            Mal4Pane.setVisible(true);
          }
        } // if (Error
      } catch(Exception ex) {
        ex.printStackTrace();
      }

      try {
        // 0E.) Actual Merkmal5s lesen:
        switch (DbType) {
          case 1:
          case 4:
            SqlSel = "Select PROJEKTNR, MERKMAL5 from RIS.ROSA_MAL5 where PROJEKTNR = '" +
                SqlQuote(StrPrjNr) + "' order by MERKMAL5";
          break;
          case 2:
          case 5:
            SqlSel = "Select PROJEKTNR, MERKMAL5 from RIS_ROSA_MAL5 where PROJEKTNR = '" +
                SqlQuote(StrPrjNr) + "' order by MERKMAL5";
          break;
          default:
            SqlSel = "Unknown Database Type";
        } // Switch
        if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, Header, true)) != null) {
          System.err.println("RosaFeatureTab: ERROR = " + Error + "SQL = " + SqlSel);
          Records = -1;
        }
        else {
          if (Result.Set != null && Result.Set.length > 0) {
            Mal5Pane.setVisible(false);
            Mal5Table.setModel(new DefaultTableModel(Result.Set, Header.Info[0]));
            Mal5Table.RemoveColumn(0);
            Mal5Table.SetColumnInfo(0, Mal5Text, Mal5Table.GetMaxViewWidth(
                Mal5Table.getRowCount()));
            DefaultEnableTable(Mal5Table, true);
            Mal5Pane.setVisible(true);
          }
        } // if (Error
      } catch(Exception ex) {
        ex.printStackTrace();
      }

      try {
        // 0F.)  Actual Links lesen:
        switch (DbType) {
          case 1:
          case 4:
            SqlSel = "Select PROJEKTNR, NAME, ADRESSE from RIS.ROSA_LINK where " +
                  "PROJEKTNR = '" + SqlQuote(StrPrjNr) + "'";
          break;
          case 2:
          case 5:
            SqlSel = "Select PROJEKTNR, NAME, ADRESSE from RIS_ROSA_LINK where " +
                  "PROJEKTNR = '" + SqlQuote(StrPrjNr) + "'";
          break;
          default:
            SqlSel = "Unknown Database Type";
        } // Switch
        if ((Error = SqlSet.sqlSelect(StrDsn, SqlSel, Result, Header, true)) != null) {
          System.err.println("RosaLinkTab: ERROR = " + Error + "SQL = " + SqlSel);
          Records = -1;
        }
        else {
          if (Result.Set != null && Result.Set.length > 0) {
            int rct;
            LinkPane.setVisible(false);
            // Once PROJEKTNR is out of view, column 0 is the link name and column 1 the address,
            // which OnLinkShow reads.
            LinkTable.setModel(new DefaultTableModel(Result.Set, Header.Info[0]));
            LinkTable.RemoveColumn(0);
            rct = LinkTable.getRowCount();
            int cw1 = DlgExt.UIScaler.ScaleInt(140);
            LinkTable.SetColumnInfo(0, "Name", cw1);
            LinkTable.SetColumnInfo(1, "Adresse (URL)",
                                    LinkTable.GetMaxViewWidth(rct) - cw1);
            // The first link is preselected, so the LinkShow button has a row to open right away.
            if (rct > 0)
              LinkTable.getSelectionModel().addSelectionInterval(0, 0);
            DefaultEnableTable(LinkTable, true);
            LinkPane.setVisible(true);
            LinkShow.setEnabled(true);
          }
        } // if (Error
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      FeaturePanel.revalidate();
      // These flags are set whenever the first query succeeded with a non-null result, even if
      // later queries failed.
      TabRead[1] = true;
      TabRead[3] = true;
    } // if (Result.Set != null)
  } // if (Error
} catch(Exception ex) {
ex.printStackTrace();
}
    ResetThread(FeatureRead);

    // Only failed selects set a negative count. Empty results on their own raise no message.
    if (Records < 0)
  	  DlgExt.MainFrame.MessageBox("Die Projekt-Nr. " + StrPrjNr +
   	    " (Merkmale)\nkonnte nicht gelesen werden.", JOptionPane.OK_OPTION);
  } // ReadFeatureTab


  /** Implement of ListSelectionListener. */
  public void valueChanged(ListSelectionEvent e) {
    // Only reacts once the selection has settled and only to the object table. Each detail field
    // is cleared first, so a null cell leaves it empty instead of keeping the previous row's
    // value.
    if (!e.getValueIsAdjusting()) {
      if (e.getSource() == PrjTable.getSelectionModel()) {
        int SelRow = PrjTable.getSelectedRow();
        if (SelRow >= 0) {
          Object Cell;
          dThema.setText("");
          if ((Cell = PrjTable.getValueAt(SelRow, 0)) != null)
            dThema.setText(Cell.toString());
          dAusdehnung.setText("");
          if ((Cell = PrjTable.getValueAt(SelRow, 6)) != null) {
            // Column 6 is DIMENSION, already divided by the factor in SQL. It is formatted with
            // the main frame's three-decimal format and followed by the project's extent unit,
            // which is empty when the project has no counted extent.
            dAusdehnung.setText(DlgExt.MainFrame.GetImgInfo().FormatD3.format(Cell) +
                                DimUnit);
          }
          dMassstab.setText("");
          if ((Cell = PrjTable.getValueAt(SelRow, 5)) != null)
            dMassstab.setText(Cell.toString());
          dHersteller.setText("");
          if ((Cell = PrjTable.getValueAt(SelRow, 1)) != null)
            dHersteller.setText(Cell.toString());
          dTag.setText("");
          if ((Cell = PrjTable.getValueAt(SelRow, 2)) != null)
            dTag.setText(Cell.toString());
          dMonat.setText("");
          if ((Cell = PrjTable.getValueAt(SelRow, 3)) != null)
            dMonat.setText(Cell.toString());
          dJahr.setText("");
          if ((Cell = PrjTable.getValueAt(SelRow, 4)) != null)
            dJahr.setText(Cell.toString());
        }
      }
    }
  } // valueChanged


  /** Fill actual tab0. */
  private void Tab0Text(StringBuilder Text0, StringBuilder Text2)
  {
    // Writes the general fields into Text0 and the object table into Text2. The caller inserts
    // Text2 only at the end, so the objects come after the features in the exported text.
    Text0.append("Allgemein\nProjekt Nummer = " + PrjNr.getText());
    Text0.append("\r\nAusdehnung = " + Ausdehnung.getText());
    Text0.append("\r\nErstellt = " + Erfasst.getText());
    Text0.append("\r\nThema = " + Thema.getText());
    Text0.append("\r\nAktenzeichen = " + Az.getText());
    Text0.append("\r\nKapazität = " + Kap.getText());
    Text0.append("\r\nTräger = " + Traeger.getText());
    Text0.append("\r\nGeändert = " + Geaendert.getText());
    Text0.append("\r\nWiedervorlage = " + Wiedervor.getText());
    Text0.append("\r\nBeschreibung = " + TextPrjBesch.getText());
    Text0.append("\r\nBemerkung = " + TextBemerk.getText());
    Text0.append("\r\nGemeindezugehörigkeit\r\n");
    // A table's clip text is added only if the table is enabled, which happens only after a read
    // has filled it.
    if (GkzTable.isEnabled())
      Text0.append(GkzTable.GetClipText(true) + "\r\n");
    Text2.append("Objekte\r\n");
    if (PrjTable.isEnabled())
      Text2.append(PrjTable.GetClipText(true) + "\r\n");
  } // Tab0Text


  /** Fill actual tab1. */
  private void Tab1Text(StringBuilder Text1, StringBuilder Text3)
  {
    // Writes the feature tables into Text1 and the links into Text3. Each enabled table adds a
    // fixed heading followed by its clip text.
    Text1.append("Merkmale\r\n");
    if (StateTable.isEnabled())
      Text1.append("Planungsstand\r\n" + StateTable.GetClipText(true));
    if (Mal2Table.isEnabled())
      Text1.append("Merkmal2\r\n" + Mal2Table.GetClipText(true));
    if (Mal3Table.isEnabled())
      Text1.append("Merkmal3\r\n" + Mal3Table.GetClipText(true));
    if (Mal4Table.isEnabled())
      Text1.append("Merkmal4\r\n" + Mal4Table.GetClipText(true));
    if (Mal5Table.isEnabled())
      Text1.append("Merkmal5\r\n" + Mal5Table.GetClipText(true));
    Text1.append("\r\n");
    //Link-Informationen:
    Text3.append("Verknüpfungen\r\n");
    if (LinkTable.isEnabled())
      Text3.append(LinkTable.GetClipText(true) + "\r\n");
  } // Tab1Text


  /** Holt den Text vom Tab bzw. von allen Tabs. */
  public void GetInfoText(Document TextDoc)
          throws Exception
  {
    // Collects the text of all tabs into TextDoc in the order general, features, objects, links.
    // It blocks the calling thread while the reads finish.
    boolean Tab0 = false;
    boolean Tab1 = false;
    StringBuilder Text0 = new StringBuilder();
    StringBuilder Text1 = new StringBuilder();
    StringBuilder Text2 = new StringBuilder();
    StringBuilder Text3 = new StringBuilder();

    // Starts the feature read if it has not run yet. The general read was already started by
    // jbInit.
    CheckTab(1);
    // Warten auf Ende der Threads:
    for (int chk = 0; chk < 6000; ++chk) {
      if (TabRead[0] && !Tab0) {
        Tab0 = true;
        Tab0Text(Text0, Text2);
        // General text goes in at position 0, so it comes before the feature text even when the
        // feature read finishes first.
        TextDoc.insertString(0, Text0.toString(), null);
      }
      if (TabRead[1]&& !Tab1) {
        Tab1 = true;
        Tab1Text(Text1, Text3);
        TextDoc.insertString(TextDoc.getLength(), Text1.toString(), null);
      }
      if (Tab0 && Tab1)
        break;
      Thread.sleep(60);
    }
    // The object and link sections are added last, after both loops have produced them, or empty
    // if their tab was never read.
    TextDoc.insertString(TextDoc.getLength(), Text2.toString(), null);
    TextDoc.insertString(TextDoc.getLength(), Text3.toString(), null);
  } //GetInfoText


  /** Der Dialog reagiert nur auf ESC. */
  boolean OnKeyEvent(KeyEvent e)
  {
    // ESC first closes an open extent list and hands focus back to this dialog. Only when no list
    // is showing and this dialog has the focus does it close this dialog, without setting
    // CloseStatus.
    if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      if (DlgDimList != null && DlgDimList.isShowing()) {
        DlgDimList.dispose();
        requestFocus();
      }
      else if (isFocused())
        Close(false);
    }
    // Always returns false, so every key event, ESC included, still goes through normal dispatch.
    return(false);
  } // OnKeyEvent


  /** Action-Methode fuer PrjZoom. */
  void OnPrjZoom(ActionEvent e) {
    // All four corners must have left their start values, meaning at least one object supplied
    // coordinates. Otherwise, no zoom is requested.
    if (ZoomBox.Pt1X < Double.MAX_VALUE && ZoomBox.Pt1Y < Double.MAX_VALUE &&
        ZoomBox.Pt2X > -Double.MAX_VALUE && ZoomBox.Pt2Y > -Double.MAX_VALUE)
      DlgExt.MainFrame.AreaZoom(ZoomBox, true, null);
  } // OnPrjZoom


  /** Action-Methode fuer LinkShow. */
  void OnLinkShow(ActionEvent e)
  {
    int SelRow;
    Object Cell;

    // Does nothing without a selected row or with a null address. Column 1 is the address column
    // set up by the link read.
    if ((SelRow = LinkTable.getSelectedRow()) >= 0) {
      if ((Cell = LinkTable.getValueAt(SelRow, 1)) != null)
        DlgExt.MainFrame.ShowUrl(Cell.toString());
    }
  } // OnLinkShow


  /** Schliesst den Dialog.
   *
   * @param ok State.
   */
  private void Close(boolean ok)
  {
    // Only a true argument sets CloseStatus. The ESC path passes false and leaves it unchanged.
    if (ok)
      DlgExt.CloseStatus = 1;
    dispose();
  } // Close


  /** Gibt den Dialog frei, auch beim Schliessen ueber den Fensterrahmen ohne Close. */
  public void dispose()
  {
    // Runs on every close, including the window frame's close button, so the global key dispatcher
    // never outlives the dialog.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
    super.dispose();
  } // dispose


  /** Container zum Speichern der Zeilen fuer Thematik-Ausdehnungen. */
  class CDimRow
  {
    /**
     * One extent group per signature. Gross and Lang already hold the group sums divided by the
     * project factor.
     */
    public String Thema = "";
    public double Gross = 0;
    public double Lang = 0;
  } // CDimRow


  /** Nested Class fuer die Listung der Ausdehnungen. */
  class CDlgDimList
          extends JDialog {
    /** Reference to Assist Class. */
    protected CDialogExtender DlgExt = null;

    /** The main panel. */
    protected JPanel MainPanel = null;
    /** Die Auflistung der Ausdehnungen nach Thematik. */
    private CTableView TableView = null;
    /** The scrolling Base für TableView. */
    protected JScrollPane TablePane = null;
    /** Das TableModel. */
    private DefaultTableModel TableModel = null;
    /** Der Spaltentitel. */
    private String HeaderText = null;


    /** Nested-Class Konstruktor.
     *
     * @param Datamodel Fuer die Aufnahme der Ausdehnungsliste.
     * @param Headertext Titel der Ausdehnungsspalte.
     */
    public CDlgDimList(CMainFrame MainFrame, String Title, DefaultTableModel Datamodel,
                       String Headertext)
    {
      // Opens modal, so the parent dialog is blocked until the list is closed, by its frame or by
      // ESC through the parent's key dispatcher.
      super(MainFrame.GetToplevelFrame(), Title, true);
      try {
        TableModel = Datamodel;
        HeaderText = Headertext;

        DlgExt = new CDialogExtender(MainFrame, this, "res_ris.gif");
        jbInit();
      }
      catch(Throwable ex) {
        ex.printStackTrace();
      }
    } // CDlgDimList


    /** Autogeneriertes Gestalt. */
    private void jbInit() throws Exception
    {
      // Shows at most eight rows without scrolling. The height is 23 plus 16 per row, so 3 rows
      // give 71 pixels, and 12 rows are capped at 23 + 8 × 16 = 151.
      int Themaw = DlgExt.UIScaler.ScaleInt(348);
      int MaxRows = 8;
      int Unitw = DlgExt.UIScaler.ScaleInt(120);
      int Height;
      int RowCount = TableModel.getRowCount();
      if(RowCount > MaxRows)
        Height = 23+MaxRows*16;
      else
        Height = 23+RowCount*16;

      TableView = new CTableView();
      TableView.setModel(TableModel);
      TablePane = new JScrollPane(TableView);
      // The pane is 2 pixels wider than the two column widths together, so the theme and value
      // columns fill it exactly.
      TablePane.setPreferredSize(new Dimension(2+Themaw+Unitw, Height));
      TablePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

      MainPanel = new JPanel();
      MainPanel.setLayout(new GridBagLayout());
      getContentPane().add(MainPanel);
      MainPanel.add(TablePane, null);

      DlgExt.DoPack();

      // The theme column takes the view width left after the value column's 120 scaled pixels. The
      // value column's title is the header text passed from the parent.
      TableView.SetColumnInfo(0, "Thema", TableView.GetMaxViewWidth(RowCount) - Unitw);
      TableView.SetColumnInfo(1, HeaderText, Unitw);
    } // jbInit

  } // Nested Class CDlgDimList

} // CDlgRosa
