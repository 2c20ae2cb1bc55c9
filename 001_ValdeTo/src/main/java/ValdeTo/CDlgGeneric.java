/*
 * Builds a non-modal dialog that lists an object's fields as a two-column table (field name,
 * content) in the first tab of a tabbed pane. If a properties file for the layer's query service
 * loads, it can also retitle, resize or hide that tab, add numbered SQL tabs and hand the pane to
 * an external tabs module. The constructor unpacks the info array into display rows and a lookup
 * table, then jbInit builds the UI. For each field with an SqlCode property, a background thread
 * looks up a value and swaps it into the shown cell. ColW holds the two column widths, kept in
 * step with header drags and resizes of the scroll pane.
 */
package ValdeTo;

import SqlSet.ISqlSet;
import SqlSet.SetBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

// Erzeugt Dialog zur generischen Anzeige von Sachdaten eines Objekts.
// Der Aufbau der Anzeige wird durch eine properties Datei beschrieben,
// deren Basisname bei QueryService steht.
// Folgende Properties werden ausgewertet:
// TAB<i>num</i>=<i>TabTitel</i> Titel des i.ten Sachdatenblatts
// TAB<i>num</i>.ID=<i>IdName</i>
//       Feldname fuer den Namen der Datensatznummer, default: ID
// TAB<i>num</i>.Size=<i>width,height</i> Preferred Size des TabbedPanes
// TAB<i>num</i>.Coln<i>i</i> Einstellungen zur Anzeige der Sachdaten i in Tab num.
// TAB0.Visible=0 blendet das Sachdatenblatt aus.
// <i>LayerName.FieldName</i>.SqlCode=<i>dsn; SqlCmd</i>
//       Abfrage eines Beiwerts zum Code im Feld <i>FieldName</i>;
//       die zweite Ergebnisspalte ersetzt den angezeigten Feldinhalt.
// TABS=<i> Name</i> Name eines externen Moduls. Dieses Modul erzeugt
//       und initialisiert die im Prop. TAB<i> num</i> nicht mehr erzeugten Panels.
//
public class CDlgGeneric extends JDialog
{

/**
 * Source of the main frame, UI scaler, packing and close status; it is created in the constructor
 * before jbInit, which depends on it.
 */
protected CDialogExtender DlgExt = null;

protected JPanel MainPanel = null;
protected ITabsMod TabsMod = null;
protected JTabbedPane TabbedPane = null;
protected JPanel TabPanel = null;
private CTableView TableView = null;
protected JScrollPane TablePane = null;
/**
 * Widths of the name and content columns; they are scaled in the constructor and may be replaced
 * by TAB0.Coln1 or by dragging the header.
 */
private int ColW[] = {180, 280};
/**
 * Maps each lowercased display name to its converted value; it is passed to every SQL panel and to
 * the tabs module.
 */
private Hashtable TypTable = null;
/**
 * Rows of [field name, raw value] with an optional third entry holding the display name.
 */
private Object TypInfo[][] = null;
/**
 * Table rows of [display name, value converted by GermanType].
 */
private Object GenInfo[][] = null;
/**
 * Record identifier taken from ModInfo[6]; it is used unless a field named like IdName has a
 * non-null value.
 */
private Object DefId = null;
private String SvcName = "", LyrName = "";

// Konstruktor Dialog der jeweiligen spez. Schnittstelle
public CDlgGeneric(CMainFrame MainFrame, String Title, Object Info)
{
  super(MainFrame.GetToplevelFrame(), Title, false /*non modal*/);
  // Any failure here, including a bad cast of Info, is only printed, so the dialog can be left
  // half built.
  try {
    Object ModInfo[] = (Object[])Info;

    TypInfo = (Object[][])ModInfo[0];
    GenInfo = new Object[TypInfo.length][2];
    TypTable = new Hashtable(TypInfo.length);
    for (int idx=0; idx < GenInfo.length; idx++) {
      // A row {"a", v, "b"} is shown as "b"; a two-entry row {"a", v} is shown under its own name
      // "a".
      if (TypInfo[idx].length > 2) GenInfo[idx][0] = TypInfo[idx][2];
      else                         GenInfo[idx][0] = TypInfo[idx][0];

      GenInfo[idx][1] = MainFrame.GermanType(TypInfo[idx][1]);
      // Keys are lowercased so lookups ignore case; for duplicate names the last row's value wins.
      TypTable.put(GenInfo[idx][0].toString().toLowerCase(), GenInfo[idx][1]);
    }
    CLayerInfo LayerInfo = (CLayerInfo)ModInfo[9];
    SvcName = LayerInfo.QueryService;
    // A WFS type name takes precedence over the plain layer name; if both are empty, LyrName stays
    // "" and SqlCode keys begin with ".".
    if (LayerInfo.TypeName.length() > 0)
      LyrName = MainFrame.MainExtension.WfsLayerName(LayerInfo.TypeName);
    else if (LayerInfo.Name.length() > 0)
      LyrName = LayerInfo.Name;
    DefId = ModInfo[6];

    DlgExt = new CDialogExtender(MainFrame, this, "res_ris.gif");
    ColW[0] = (int)DlgExt.UIScaler.ScaleInt(ColW[0]);
    ColW[1] = (int)DlgExt.UIScaler.ScaleInt(ColW[1]);
    jbInit();
  }
  catch(Throwable ex) { ex.printStackTrace(); }
}


void jbInit() throws Exception
{
  setResizable(true);
  TabbedPane = new JTabbedPane();
  TabbedPane.setPreferredSize(new Dimension(480, 180));
  TabPanel = new JPanel(new BorderLayout());
  TableView = new CTableView();
  TableView.SetMultiLineView(true);
  TablePane = new JScrollPane(TableView);
  TableView.AddData(GenInfo);
  // Pressing on a cell whose CObjectBox holds a non-empty string that MainExtension accepts as a
  // URL opens that URL.
  TableView.addMouseListener(new MouseAdapter() {
    public void mousePressed(MouseEvent me) {
      Point Pt = me.getPoint(); 
      JTable Table = (JTable)me.getSource();
      int Row = Table.rowAtPoint(Pt);
      int Col = Table.columnAtPoint(Pt);
      Object Cell = Table.getValueAt(Row, Col);
      String Text;
    
      if (Cell instanceof CObjectBox && 
          ((CObjectBox)Cell).Instance instanceof String &&
          (Text = (String)((CObjectBox)Cell).Instance).length() > 0) {
        if (DlgExt.MainFrame.MainExtension.IsUrl(Text)) {
          DlgExt.MainFrame.ShowUrl(Text);
        }
      }
    }
  });
  TabPanel.add(TablePane, BorderLayout.CENTER);
  TabbedPane.addTab("Sachdaten", TabPanel);
  
  if (SvcName != null) {
    String IdName = "ID", Prop;
    Object Ident = DefId;
    Properties SvcProps = new Properties();
    InputStream InStream;
    
    // Service names starting with this marker character skip loading; otherwise the file is read
    // from the code base as SvcName plus ".properties".
    if (!SvcName.startsWith("\u00A7") && (InStream = 
        DlgExt.MainFrame.UrlStream(DlgExt.MainFrame.GetCodeBase() + 
           SvcName + ".properties", DlgExt.MainFrame.IsDiagMode())) != null) {
      if (DlgExt.MainFrame.IsDiagMode())
        System.out.println("CDlgGeneric: Resource File for '" + SvcName + "' found.");
      SvcProps = DlgExt.MainFrame.LoadProperties(InStream);
      if ((Prop = SvcProps.getProperty("TAB0")) != null)
        TabbedPane.setTitleAt(0, DlgExt.MainFrame.Utf8DecodeStr(Prop));
      if ((Prop = SvcProps.getProperty("TAB0.ID")) != null)
        IdName = Prop;
      // The value is an unscaled pixel width; an invalid number leaves the scaled default in
      // place.
      if ((Prop = SvcProps.getProperty("TAB0.Coln1")) != null) {
        try {
          int cw = Integer.parseInt(Prop);
          ColW[0] = cw;
        }
        catch (NumberFormatException nfe) {
          nfe.printStackTrace();
        }
      }
      int idx=0;
      for (; idx < TypInfo.length; idx++) {
        String Fld = TypInfo[idx][0].toString();
        // The raw field name is matched without regard to case; if several fields match, the last
        // one with a non-null value becomes Ident.
        if (Fld.compareToIgnoreCase(IdName) == 0 && TypInfo[idx][1] != null)
          Ident = TypInfo[idx][1];
        // The key uses the raw field name, not the display name; the DSN and SQL are split at ';'.
        if ((Prop = SvcProps.getProperty(LyrName + '.' + Fld + ".SqlCode")) != null) {
          CCodeInfo CodeInfo = new CCodeInfo();

          CodeInfo.RowIdx = idx;
          CodeInfo.CodeVal = GenInfo[idx][1];
          CodeInfo.Field = Fld;
          CodeInfo.DSN = DlgExt.MainFrame.GetTag(0, Prop, ';');
          CodeInfo.SQL = DlgExt.MainFrame.GetTag(1, Prop, ';');
          // One thread runs per coded field, concurrently with the rest of the dialog
          // construction.
          new CCodeQueryThread(CodeInfo, TabbedPane).start();
        }
        else if (DlgExt.MainFrame.IsDiagMode())
          System.out.println("CDlgGeneric: No SqlCode Definition for '" 
                + LyrName + '.' + Fld + "' found.");
      }
      if (DlgExt.MainFrame.IsDiagMode()) 
        System.out.println("ID Fieldname=" + IdName + " Value=" + Ident);
      if ((Prop = SvcProps.getProperty("TAB0.Size")) != null) {
        try {
          // A separator is appended so the height is also followed by one; for example "600,300"
          // becomes "600,300," and gives w=600, h=300.
          Prop += ',';
          int w = Integer.parseInt(DlgExt.MainFrame.GetTag(0, Prop, ','));
          int h = Integer.parseInt(DlgExt.MainFrame.GetTag(1, Prop, ','));

          TabbedPane.setPreferredSize(new Dimension(w, h));
        }
        catch (NumberFormatException nfe) {
          nfe.printStackTrace();
        }
      }
      // Only the exact value "0" hides the first tab; any other value keeps it.
      if ((Prop = SvcProps.getProperty("TAB0.Visible")) != null && Prop.compareTo("0") == 0)
        TabbedPane.remove(0);
      // Tabs are read as TAB1, TAB2 and so on, and the first missing number ends the loop, so a
      // gap hides every later tab. Only the first SQL panel runs its query right away; the others
      // run theirs when selected.
      for (idx=1;; idx++) {
        String Tab = "TAB" + String.valueOf(idx);
        if ((Prop = SvcProps.getProperty(Tab)) == null) break;
        CSqlPanel SqlPanel = new CSqlPanel(DlgExt.MainFrame, idx, SvcProps, Ident, TypTable);
        TabbedPane.addTab(DlgExt.MainFrame.Utf8DecodeStr(Prop), SqlPanel);
        if (idx == 1) SqlPanel.CheckSql();
      }
      TabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
      if ((Prop = SvcProps.getProperty("TABS")) != null) {
        IExternModule Module = DlgExt.MainFrame.GetMainInterface().GetExternModule(Prop);

        // Only modules implementing ITabsMod are used; any other module returned is ignored.
        if (Module instanceof ITabsMod) {
          TabsMod = ((ITabsMod)Module).GetDelegate();
          TabsMod.AppendTabs(TabbedPane, false);
          TabsMod.SetProperties(TypTable);
        }
      }
    }
  }
  MainPanel = new JPanel();
  MainPanel.setLayout(new java.awt.BorderLayout());
  MainPanel.add(TabbedPane, null);
  getContentPane().add(MainPanel);
  // Packing comes first so the scroll pane has a real width before the column widths are computed
  // from it.
  DlgExt.DoPack();
  SetColumnDefaults();
  TableView.SetMultiLineHeight();
  SetColumnHeaders(true);
  TabbedPane.addChangeListener(new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      Component SqlPanel;

      // Selecting a tab that holds a CSqlPanel lets it run its query lazily.
      if (TabbedPane == e.getSource() &&
          (SqlPanel = TabbedPane.getComponent(TabbedPane.getSelectedIndex())) != null && 
          SqlPanel instanceof CSqlPanel) {
        ((CSqlPanel)SqlPanel).CheckSql();
      }
    }
  });
  TabbedPane.addKeyListener(new KeyAdapter() {
    public void keyTyped(KeyEvent e) {
      // Esc (character 27) closes the dialog without setting the OK status.
      if (e.getKeyChar() == (char)27) Close(false);
    }
  });
  TablePane.addComponentListener(new ComponentAdapter() {
    public void componentResized(ComponentEvent e) {
      SetColumnHeaders(true);
    }
  });
  TableView.getTableHeader().addMouseListener(new MouseAdapter() {
    public void mouseReleased(MouseEvent e) {
      OnHeaderMouseReleased(e);
    }
  });
}

// Setzen der initialen Spaltenbreiten
protected void SetColumnDefaults()
{
  TableColumnModel ColumnModel = TableView.getColumnModel();

  ColumnModel.getColumn(0).setPreferredWidth(ColW[0]);
  ColumnModel.getColumn(0).setWidth(ColW[0]);
  ColumnModel.getColumn(1).setPreferredWidth(ColW[1]);
  ColumnModel.getColumn(1).setWidth(ColW[1]);
}

// Anpassen der Inhaltsspalte an die Tabellenbreite und Setzen der Spaltentitel
protected void SetColumnHeaders(boolean SnapToView)
{
  int Width = TablePane.getWidth();
  
  // The content column is refitted when snapping, or when both columns together are narrower than
  // the pane; if GetMaxViewWidth returns 600 and the name column is 180, the content column
  // becomes 420. A zero width, as before the dialog is laid out, keeps the stored widths.
  if (Width > 0 && (SnapToView || (ColW[0]+ColW[1]) < Width))
    ColW[1] = TableView.GetMaxViewWidth(TableView.getRowCount()) - ColW[0];
  TableView.SetColumnInfo(0, "Feldname", ColW[0]);
  TableView.SetColumnInfo(1, "Inhalt", ColW[1]);
}

// Kontrolle auf veraenderte Spaltenbreiten; merken der neuen Breiten
protected void OnHeaderMouseReleased(MouseEvent e)
{
  boolean WidthChanged = false;
  TableColumnModel ColumnModel = ((JTableHeader)e.getComponent()).getColumnModel();

  for (int idx=0; idx < 2; idx++) {
    int Width;
    // Only columns 0 and 1 exist; any width that differs from ColW was changed by a drag.
    if ((Width = ColumnModel.getColumn(idx).getWidth()) != ColW[idx]) {
      ColW[idx] = Width;
      WidthChanged = true;
    }
  }
  // Refitting without snapping keeps a width the user widened unless the columns no longer fill
  // the pane.
  if (WidthChanged) SetColumnHeaders(false);
}

private void Close(boolean ok)
{
  // A status of 1 marks an OK close; the Esc path passes false and leaves the status unchanged.
  if (ok) DlgExt.CloseStatus = 1;
  dispose();
}


//*******************************************************************
// Hilfsklasse: Information zum Starten einer Code-Abfrage
//
class CCodeInfo
{
  /**
   * Set by the dialog but not read by the query thread.
   */
  public int RowIdx = -1;
  public Object CodeVal = null;
  public String Field = "", DSN = "", SQL = "";
}


//*******************************************************************
// Hilfsklasse fuer das Starten eines separaten Threads zur Abfrage
// von CodeValue-Beiwerten und aktualisieren der Anzeige der Komponenten.
//
class CCodeQueryThread extends Thread
{
  private CCodeInfo CodeInfo = null;
  private JComponent Component = null;

  // Konstruktor .Definition der Eingabeparameter fuer separaten Thread
  public CCodeQueryThread(CCodeInfo CodeInfo, JComponent Component)
  {
    this.CodeInfo = CodeInfo;
    this.Component = Component;
  }

  // Einmalige Abfrage des Beiwerts und Ersetzen des angezeigten Feldinhalts
  public void run()
  {
    try {
      int ix1, ix2;
      String SqlCmd;
      
      // Codefeldname steht zwischen erstem Leerzeichen und erstem Komma
      ix1 = CodeInfo.SQL.indexOf(' ');
      ix2 = CodeInfo.SQL.indexOf(',');
      // For "select code, text from t", ix1=6 and ix2=11, so the code column is "code". If there
      // is no space or comma, the exception is caught below and nothing is replaced.
      String CodeName = CodeInfo.SQL.substring(ix1, ix2).trim();
      Double Number = Double.NaN;
      
      try { Number = Double.parseDouble(CodeInfo.CodeVal.toString()); }
      catch (NumberFormatException e) {}
      // Numeric codes are compared unquoted, as in "= 12"; other values are quoted with
      // apostrophes doubled, so A'1 becomes 'A''1'.
      String Where = Double.isNaN(Number.doubleValue())
           ? (" where " + CodeName + " = '" + CodeInfo.CodeVal.toString().replace("'", "''") + "'")
           : (" where " + CodeName + " = " + CodeInfo.CodeVal.toString());
      // The where clause goes before a case-insensitive " order by " that is not at position 0;
      // otherwise it is appended to the end.
      if ((ix1 = CodeInfo.SQL.toLowerCase().indexOf(" order by ")) > 0)
        SqlCmd = (CodeInfo.SQL.substring(0, ix1) + Where + CodeInfo.SQL.substring(ix1));
      else
        SqlCmd = (CodeInfo.SQL + Where);
      if (CDlgGeneric.this.DlgExt.MainFrame.IsDiagMode()) 
        System.out.println("CodeQuery Field " + CodeInfo.Field + " sql=" + SqlCmd);
      ISqlSet SqlSet1 = CDlgGeneric.this.DlgExt.MainFrame.GetMainInterface();
      SetBox Result = new SetBox();
      String Error;
      
      // sqlSelect returns an error text or null; only a result of exactly one row is used, and
      // zero or several rows are only logged.
      if ((Error = SqlSet1.sqlSelect(CodeInfo.DSN, SqlCmd, Result)) != null) {
        System.out.println("CodeQuery Field " + CodeInfo.Field + " Error: " + Error);
      }
      else if (Result.Set != null && Result.Set.length == 1) {
        ((CObjectBox)CodeInfo.CodeVal).Instance = Result.Set[0][1];
        Component.repaint();
      }
      else {
        System.out.println("CodeQuery Field " + CodeInfo.Field + " No Code Row.");
      }
    }
    catch(Throwable ex) { ex.printStackTrace(); }
  }
}

}
