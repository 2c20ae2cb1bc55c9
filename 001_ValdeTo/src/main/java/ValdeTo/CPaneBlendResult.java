/*
 * Shows the result of an overlap computation between one origin geometry object and map layers, as
 * a tree on the left and a table on the right inside a non-modal dialog. The constructor builds
 * the tree with only the origin node; SetBlendedData must then be called with the finished result,
 * which adds a branch for all layers plus one child per layer and clears the worker thread
 * reference. Selecting a tree node rebuilds the table from that node's data, and selecting a table
 * row refreshes the toolbar (links, blend, owner query). In blink mode a one-shot timer resolves
 * and caches the selected row's geometry and a repeating timer redraws it on the main frame; both
 * use the Blinker object as a shared lock around column 2 and BlinkIdx.
 */
package ValdeTo;

import ModAlb.CModAlb;

import ModBlend.CBlendEntry;
import ModBlend.CLayerBlend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import stopthread.StopThread;

/**
 * Listens both to the tree (which node's data to list) and to the table's selection model (which
 * row is current); the two overloaded valueChanged methods tell them apart by their event type.
 */
public class CPaneBlendResult extends JPanel implements TreeSelectionListener, ListSelectionListener {
  private CMainFrame MainFrame = null;
  private CBlendedToolbar BlendedBar = null;
  private CDlgBlendResult DlgBlendResult = null;          // Fenster mit Steuerelementen

  /**
   * Non-null while the overlap computation is still running; SetBlendedData and StopWorkingThread
   * set it back to null, so closing the dialog only stops a thread that has not delivered its
   * result yet.
   */
  protected Thread BlendThread = null;                    // Zeiger auf laufenden Schnitt-Thread
  /**
   * Filled by SetBlendedData from the main frame; when non-null the owner button is shown and each
   * table fill extracts parcel IDs for it.
   */
  IExternModule AlbModule = null;                         // Zeiger auf Alb-Modul oder Null

  private JPanel TreePanel = null;
  private JPanel ListPanel = null;
  private JPanel InfoPanel = null;
  private JPanel InfoPane = null;
  private JSplitPane MainPane = null;
  private CTableView TableView = null;
  private JScrollPane TablePane = null;
  private JTree LayersTree = null;
  private JScrollPane TreeScroll = null;
  private JLabel lblCount = null,
                 lblArea = null,
                 lblArea2 = null,
                 lblPCent = null;
  private JTextField txtCount = null,
                     txtArea = null,
                     txtArea2 = null,
                     txtPCent = null;

  /**
   * RootNode is hidden, so OrigNode is tree row 0 and LyrsNode, once added, is row 1.
   */
  private BlendNode RootNode = null,                      // Wurzelknoten von TreeView
                    OrigNode = null,                      // Ursprungszweig in TreeView
                    LyrsNode = null;                      // Ebenenzweig   in TreeView
  private BlendRenderer TreeRenderer = null;              // Renderer fuer TreeView

  private JPopupMenu LinkMenu = null;                     // Auswahlmenue fuer Links

  /**
   * The toolbar setters compare icons by identity, so these same instances must be passed each
   * time for the "already set" check to work.
   */
  private ImageIcon ZoomOn = null,                        // Zoom-Knopf markiert
                    ZoomOff = null,                       // Zoom-Knopf neutral
                    ZoomAllOn = null,                     // Zoom-Knopf alle markiert
                    ZoomAllOff = null,                    // Zoom-Knopf alle neutral
                    BlinkOn = null,                       // Blink-Knopf markiert
                    BlinkOff = null,                      // Blink-Knopf neutral
                    Blending = null;                      // Schnittobjekte

  /**
   * One-shot, 520 ms: restarted on every row change in blink mode, so quick row changes lead to a
   * single geometry lookup.
   */
  private Timer Changer = null;                           // Grafikobjekt wechseln
  /**
   * Repeats every 520 ms while blink mode is on; each tick redraws the geometry of model row
   * BlinkIdx.
   */
  private Timer Blinker = null;                           // Blinken starten

  /**
   * These strings are written into model column 12 of every row; OrigType stays "?" when the
   * origin has no areas, lines or points.
   */
  private String OrigType = "?",
                 AreaType = "Fl\u00e4che",                // Flaechenart
                 LineType = "Linie",                      // Linienart
                 PointType = "Punkt",                     // Punktart
                 AlbFlurIDs = "";                         // ALB-Flurstuck-IDs fuer Ownerabfrage

  /**
   * ExtendCols is reset at the start of each table fill and becomes true only if some layer
   * produced area rows while AreaOrig is above zero; it controls the three extra columns and the
   * sum fields.
   */
  private boolean ExtendCols = false,                     // Zusatzspalten sollen gezeigt werden
                  BlinkMode = false;                      // Laeuft Blinker

  /**
   * Basis for the "in % Ur." percentages; zero or less hides or blanks the values derived from it.
   */
  private double AreaOrig = 0.0;                          // Originalflaeche

  /**
   * Compared with the next release time to detect a double click.
   */
  private long LastClick = 0;                             // Zeit des letzten Mausklicks in der Tabelle

  /**
   * Model row (not view row) whose geometry the blink timer draws; -1 means none. Written and read
   * only under the Blinker lock.
   */
  private int BlinkIdx = -1;                              // Modellzeile des blinkenden Grafikobjekts

  /**
   * Model layout: columns 0 to 11 copied from the item info, 12 the type string, 13 the overlap
   * area, 14 the percentage of the origin area, 15 the percentage of the item's own area.
   */
  private int ColnCount = 16;                             // Standard Spaltenanzahl
  /**
   * Lower bound for the description column: SetColumnHeaders only grows or shrinks it while it
   * stays above this value, and a user drag of that column resets it.
   */
  private int Col2Pref = 240;                             // Standard/Minimal Spaltenbreite PreferredWidth
  /**
   * Widths of the up to seven visible columns, indexed by view position; updated from header drags
   * and recomputed for column 2 on resize.
   */
  private int[] ColW = { 200, 112, Col2Pref, 60, 110, 60, 60 };


  /**
   * OriginObject must hold a CGeoShape at index 2, and its first 12 entries become the origin row.
   * Any exception is only printed, so the panel may be left partly built.
   */
  public CPaneBlendResult(CMainFrame MainFrame, Thread BlenderThread, Object[] OriginObject) {
    try {
      CGeoShape OrigShape = (CGeoShape) OriginObject[2];

      // The first non-empty list decides: an origin with both areas and lines is typed as an area.
      if(OrigShape.Shapes.size() > 0)         OrigType = AreaType;
      else if(OrigShape.Lines.size() > 0)    OrigType = LineType;
      else if(OrigShape.Points.size() > 0)    OrigType = PointType;

      // Built before jbInit because jbInit sets its icon and attaches it to the root.
      OrigNode = new BlendNode("Ursprungselement", OriginObject);

      this.MainFrame = MainFrame;
      jbInit();

      // Stored last, so the thread reference exists only once the panel and its dialog were
      // created without error.
      BlendThread = BlenderThread;
    }
    catch(Throwable ex) { ex.printStackTrace(); }
  }

  /**
   * Creates icons, toolbar, table, info bar, tree, split pane and the dialog in this order; the
   * dialog needs the finished panel, and the listeners and timers are attached only after all
   * components exist.
   */
  void jbInit() throws Exception {  // Init der Steuerelemente
    this.setSize(new Dimension(470, 390));
    this.setLayout(new java.awt.BorderLayout());

    // Icons einlesen, skalieren und fuer verschiedene Button-Zustaende zuordnen
    CUIScaler Scaler = MainFrame.GetUIScaler();
    // Each icon is scaled once here by the main frame's UI scaler and reused by identity later.
    ZoomOn = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_zoomto.gif")));
    ZoomOff = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_zoomoff.gif")));
    ZoomAllOn = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_allzoomto.gif")));
    ZoomAllOff = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_allzoomoff.gif")));
    BlinkOn = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_blinkon.gif")));
    BlinkOff = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_blinkoff.gif")));
    Blending = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_layers.gif")));
    OrigNode.SetIcon(Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_org.gif"))));

    // The link menu starts empty and hidden; valueChanged(ListSelectionEvent) refills it for each
    // selected row.
    LinkMenu = new JPopupMenu();
    BlendedBar = new CBlendedToolbar(this);                     // Buttonbar anlegen und konfigurieren
    BlendedBar.ShowLinkMenu(false, LinkMenu);
    BlendedBar.EnableLinkButton(false);
    // Neutral traffic state until SetBlendedData reports 0 (no layer errors) or 1 (at least one
    // layer error).
    BlendedBar.SetState(2);                                     // Traffic-Anzeige initialisieren

    // Tabellenansicht der Schnittflaechen anlegen und konfigurieren
    TableView = new CTableView(0, ColnCount) {
      protected String[] columnToolTips = { null, null, null, null, null, null, null, null, null, null, null,
                                            null, null, null, "Schnittfl\u00e4chenanteil in % an der Ursprungselementfl\u00e4che",
                                            "Schnittfl\u00e4chenanteil in % an der aktuellen Grafikobjektfl\u00e4che" };

      protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
          public String getToolTipText(MouseEvent e) {
            int idx = columnModel.getColumnIndexAtX(e.getPoint().x);
  
            return columnToolTips[columnModel.getColumn(idx).getModelIndex()];
          }
        };
      }
    };

    // Row selection changes arrive in valueChanged(ListSelectionEvent).
    TableView.getSelectionModel().addListSelectionListener(this);
    // OnHeaderMouseReleased stores widths into ColW by view position, so letting the user move
    // columns would mix up the stored widths.
    TableView.getTableHeader().setReorderingAllowed(false);  // Spaltenpositionen nicht veraenderbar

    TablePane = new JScrollPane(TableView);
    TablePane.setPreferredSize(new Dimension(520, 300));

    // Info bar below the table: row count, area sum, percentage of the origin and the origin area;
    // which fields are visible is decided per fill in ShowAdditiveInfo.
    InfoPanel = new JPanel(new BorderLayout());
    InfoPanel.setPreferredSize(new Dimension(320, 32));
    InfoPanel.setBorder(BorderFactory.createEtchedBorder());
    InfoPane = new JPanel(new GridBagLayout());

    lblCount = new JLabel("Anzahl:");
    lblCount.setHorizontalAlignment(SwingConstants.RIGHT);
    lblCount.setForeground(Color.black);
    txtCount = new JTextField();
    txtCount.setPreferredSize(new Dimension(60, 23));
    txtCount.setEditable(false);

    lblArea = new JLabel("Schnittfl\u00e4chensumme[m\u00b2]:");
    lblArea.setHorizontalAlignment(SwingConstants.RIGHT);
    lblArea.setForeground(Color.black);
    txtArea = new JTextField();
    txtArea.setPreferredSize(new Dimension(90, 23));
    txtArea.setEditable(false);

    lblPCent = new JLabel("in % Ur.:");
    lblPCent.setHorizontalAlignment(SwingConstants.RIGHT);
    lblPCent.setForeground(Color.black);
    txtPCent = new JTextField();
    txtPCent.setPreferredSize(new Dimension(60, 23));
    txtPCent.setEditable(false);

    lblArea2 = new JLabel("Fl\u00e4che[m\u00b2]:");
    lblArea2.setHorizontalAlignment(SwingConstants.RIGHT);
    lblArea2.setForeground(Color.black);
    txtArea2 = new JTextField();
    txtArea2.setPreferredSize(new Dimension(90, 23));
    txtArea2.setEditable(false);

    // One row of eight cells, each label followed by its read-only field; labels after the first
    // get a 20 pixel gap to separate the pairs.
    InfoPane.add(lblCount, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 10, 0, 0), 0, 0));
    InfoPane.add(txtCount, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 5, 0, 0), 0, 0));
    InfoPane.add(lblArea, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                 new Insets(0, 20, 0, 0), 0, 0));
    InfoPane.add(txtArea, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                 new Insets(0, 5, 0, 0), 0, 0));
    InfoPane.add(lblPCent, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 20, 0, 0), 0, 0));
    InfoPane.add(txtPCent, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 5, 0, 0), 0, 0));
    InfoPane.add(lblArea2, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 20, 0, 0), 0, 0));
    InfoPane.add(txtArea2, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 5, 0, 0), 0, 0));
    InfoPanel.add(InfoPane, BorderLayout.WEST);

    // The root stays invisible; it only holds the origin node and later the layers node.
    RootNode = new BlendNode("RootNode");
    RootNode.add(OrigNode);

    TreeRenderer = new BlendRenderer();
    LayersTree = new JTree(RootNode);
    LayersTree.setCellRenderer(TreeRenderer);
    // Single selection lets ChangeListData take one node from getLastSelectedPathComponent.
    LayersTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    LayersTree.addTreeSelectionListener(this);
    LayersTree.setBackground(Color.white);
    LayersTree.setShowsRootHandles(true);
    LayersTree.setRootVisible(false);
    LayersTree.setEditable(false);
    // The tree must be registered with the tooltip manager for the error texts the renderer sets
    // per node to show.
    ToolTipManager.sharedInstance().registerComponent(LayersTree);
    TreeScroll = new JScrollPane(LayersTree);
    TreeScroll.setPreferredSize(new Dimension(200, 300));

    TreePanel = new JPanel(new BorderLayout());
    TreePanel.add(TreeScroll, BorderLayout.CENTER);

    ListPanel = new JPanel(new BorderLayout());
    ListPanel.add(BlendedBar, BorderLayout.NORTH);
    ListPanel.add(TablePane, BorderLayout.CENTER);
    ListPanel.add(InfoPanel, BorderLayout.SOUTH);

    MainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, TreePanel, ListPanel);

    add(MainPane, BorderLayout.CENTER);

    // The dialog adds this panel as its content, so it can only be built once the panel is
    // complete.
    DlgBlendResult = new CDlgBlendResult(MainFrame, this, "\u00dcberschneidungsergebnis");

    // Enter in the focused table opens the details window instead of the table's own Enter
    // handling.
    TableView.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "Enter");
    TableView.getActionMap().put("Enter", new DetailEnterEvent(this));

    // Two mouse releases less than 330 ms apart count as a double click on the selected row.
    TableView.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        Date Now = new Date();
        long Then = LastClick;
  
        LastClick = Now.getTime();
        // Example: releases at 1000 and 1250 ms give 250 < 330 and open the details; the first
        // release compares against LastClick 0 and never qualifies.
        if(Now.getTime() - Then < 330)    OnShowDetails();
      }
    });

    // A resize of the scroll pane recomputes the fill width of the description column.
    TablePane.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) { OnSize(e); }
    });
	
    // Picks up column widths the user dragged in the header.
    TableView.getTableHeader().addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) { OnHeaderMouseReleased(e); }
    });

    Changer = new Timer(520, null);                           // Grafikobjekt verzoegert aktualisieren
    Changer.setRepeats(false);                                // ...nur einmal passiert das
    Changer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { OnChangeTimer(); }
    });

    // Repeats by default; it only starts when blink mode is switched on.
    Blinker = new Timer(520, null);                           // Timer anlegen
    Blinker.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { OnBlinkTimer(e); }
    });

    // gleich den Ursprung selektieren
    SwingUtilities.invokeLater(new Runnable() { public void run() { LayersTree.setSelectionInterval(0, 0); }});
  }

  public JDialog GetDialog() { return DlgBlendResult; }

  /**
   * Refreshes the current list so the percentages and area fields use the new origin area.
   */
  public void SetAreaOrig(double Area) { AreaOrig = Area; ChangeListData(); }

  // Verarbeitung des Ergebnis einer Schnitmenge
  public void SetBlendedData(IModuleContainer.CBlendResult BlendResult) {
    int State = 0;

    RootNode.add(LyrsNode = new BlendNode("\u00dcberschneidungsthemen", BlendResult.ResBlend));
    LyrsNode.SetIcon(Blending);

    int len = BlendResult.ResBlend.size();
    for(int idx=0; idx < len; idx++) {
      CLayerBlend LayerBlend = (CLayerBlend) BlendResult.ResBlend.get(idx);

      BlendNode NewNode = new BlendNode(LayerBlend.LayerInfo, LayerBlend);

      NewNode.SetIcon(MainFrame.GetLayerIcon(LayerBlend.LayerInfo.MapService+":"+LayerBlend.LayerInfo.Name));
      LyrsNode.add(NewNode);
      if(LayerBlend.Error != null)    State = 1;
    }

    // With a loaded ALB module the owner button becomes visible but stays disabled until parcel
    // IDs have been extracted from a filled table.
    if((AlbModule = MainFrame.GetAlbModule()) != null) {
      BlendedBar.ShowOwnerButton(true);
      BlendedBar.EnableOwnerButton(false);
    }
    ((DefaultTreeModel) LayersTree.getModel()).setRoot(RootNode);
    // Row 1 is the layers branch directly below the origin; selecting it lists the rows of all
    // layers.
    LayersTree.setSelectionInterval(1, 1);

    BlendedBar.SetState(State);
    // The result has arrived, so closing the dialog no longer has a thread to stop.
    BlendThread = null;
  }


  /**
   * Appends the rows of one layer to the current table and returns the sum of its area overlaps; a
   * layer with an Error adds no rows and returns 0.0. Each entry's ItemInfo must hold at least Len
   * values or the copy throws and the rest of this layer is skipped.
   */
  protected double AppendLayerData(CLayerBlend LayerBlend) {
    final int Len = 12;
    double BlendAreaSum = 0.0;

    if(LayerBlend.Error != null)    return 0.0;

    try {
      int Rows;
      boolean ExtCols = false;

      // Area entries below 0.05 are removed from the layer's own list, so they are also gone from
      // every later fill. Walking backwards keeps the indexes of the entries still to visit valid
      // after a removal.
      for(int idx=LayerBlend.ShapesBlend.size()-1; idx >= 0; idx--) {
        CBlendEntry Entry = (CBlendEntry) LayerBlend.ShapesBlend.elementAt(idx);
  
        if(Entry.BlendArea < 0.05)
          LayerBlend.ShapesBlend.remove(idx);
      }
      if((Rows = LayerBlend.ShapesBlend.size()) > 0) {
        Vector List = LayerBlend.ShapesBlend;
        Object[][] Data = new Object[Rows][ColnCount];

        for(int idx = 0; idx < Rows; idx++) {
          CBlendEntry Entry = (CBlendEntry) List.elementAt(idx);
          Object[] Info = Data[idx];

          System.arraycopy(Entry.ItemInfo, 0, Info, 0, Len);
          Info[Len] = AreaType;
	
          // Example: BlendArea 25 with AreaOrig 200 gives 12.5 % of the origin; with ItemArea 50
          // it gives 50.0 % of the item. Column 15 stays null when ItemArea is zero or less.
          Info[Len+1] = Double.valueOf(Entry.BlendArea);
          Info[Len+2] = Double.valueOf(100.0 * Entry.BlendArea / AreaOrig);
          if(Entry.ItemArea > 0.0)
            Info[Len+3] = Double.valueOf(100.0 * Entry.BlendArea / Entry.ItemArea);
          BlendAreaSum += Entry.BlendArea;
        }
        TableView.AddData(Data);

        // Extra columns are only worth showing when area rows exist and the origin area is known.
        ExtCols = AreaOrig > 0.0;
      }

      // Line and point rows carry only the copied info and their type string; their area columns
      // stay null and they add nothing to the sum.
      if((Rows = LayerBlend.LinesBlend.size()) > 0) {
        Vector List = LayerBlend.LinesBlend;
        Object[][] Data = new Object[Rows][ColnCount];

        for(int idx = 0; idx < Rows; idx++) {
          CBlendEntry Entry = (CBlendEntry) List.elementAt(idx);
          Object[] Info = Data[idx];

          System.arraycopy(Entry.ItemInfo, 0, Info, 0, Len);
          Info[Len] = LineType;
        }
        TableView.AddData(Data);
      }

      if((Rows = LayerBlend.PointsBlend.size()) > 0) {
        Vector List = LayerBlend.PointsBlend;
        Object[][] Data = new Object[Rows][ColnCount];

        for(int idx = 0; idx < Rows; idx++) {
          CBlendEntry Entry = (CBlendEntry) List.elementAt(idx);
          Object[] Info = Data[idx];

          System.arraycopy(Entry.ItemInfo, 0, Info, 0, Len);
          Info[Len] = PointType;
        }
        TableView.AddData(Data);
      }

      // Several layers are appended in one fill, so the flag is only ever turned on here: once one
      // layer produced area rows, a following line-only layer keeps it on.
      if(ExtendCols == false)   ExtendCols = ExtCols;
      if(AlbModule != null) {
        BlendedBar.EnableOwnerButton(false);

        if(TableView.getRowCount() > 0) {
          // Deferred so it runs after the current fill has added all layers; each queued call
          // reads the whole table model again.
          SwingUtilities.invokeLater(new Runnable() { public void run() { OnExtractFlurIDs(); }});
        }
      }
    }
    catch(Throwable ex) { ex.printStackTrace(); }

    return BlendAreaSum;
  }

  /**
   * Asks the ALB module for the parcel IDs found in the current table model and enables the owner
   * button only for a non-empty result.
   */
  protected void OnExtractFlurIDs() {
    try {
      AlbFlurIDs = ((CModAlb) AlbModule).GetFlurIDs(TableView.getModel());
      BlendedBar.EnableOwnerButton(AlbFlurIDs.length() > 0);
    }
    catch(Throwable ex) { ex.printStackTrace(); }
  }

  /**
   * Fills the info bar from the current table. Example: sum 37.5 and AreaOrig 150 show "37.5" and
   * "25.000"; with AreaOrig 0 the percentage field is left empty.
   */
  private void ShowAdditiveInfo(double BlendAeraSum, boolean ShowOrigArea) {
    DecimalFormat FormatD1 = new DecimalFormat("#0.0");
    DecimalFormat FormatD3 = new DecimalFormat("#0.000");

    txtCount.setText(String.valueOf(TableView.getRowCount())); // Zeilenanzahl anzeigen
    lblArea.setVisible(ExtendCols);
    txtArea.setVisible(ExtendCols);
    lblPCent.setVisible(ExtendCols);
    txtPCent.setVisible(ExtendCols);
    lblArea2.setVisible(ShowOrigArea);
    txtArea2.setVisible(ShowOrigArea);

    if(ExtendCols) {
      txtArea.setText(FormatD1.format(BlendAeraSum));

      if(AreaOrig > 0.0) {
        txtPCent.setText(FormatD3.format(100.0 * BlendAeraSum / AreaOrig));
      }
      else  txtPCent.setText("");
    }

    if(ShowOrigArea) {
      if(AreaOrig > 0.0) {
        txtArea2.setText(FormatD1.format(AreaOrig));
      }
      else
        txtArea2.setText("");
    }
  }

  /**
   * Rebuilds the table for one tree node: the layers branch appends every layer, a layer node only
   * its own layer, the origin node a single origin row, and the hidden root leaves the table
   * empty. Column setup follows the fill because ExtendCols is only known afterwards.
   */
  private void OnChangeListData(BlendNode Node) {
    synchronized(TableView) {
      // The scroll pane stays hidden while the model is replaced and columns are rebuilt and is
      // shown again at the end.
      TablePane.setVisible(false);
      // A fresh model also drops geometries cached in column 2 and resets BlinkIdx.
      InternalClearTable();

      boolean ShowOrigArea = false;
      double BlendAeraSum = 0.0;

      // Cleared before the fill so AppendLayerData can turn it on for this node only.
      ExtendCols = false;

      if(Node.Layers != null) {             // alle Ebenen?
        int len = Node.Layers.size();
  
        for(int idx=0; idx < len; idx++)
          BlendAeraSum = BlendAeraSum + AppendLayerData((CLayerBlend) Node.Layers.elementAt(idx));
      }
      else if(Node.Layer != null)           // nur eine Ebene
        BlendAeraSum = BlendAeraSum + AppendLayerData(Node.Layer);
      else if(Node.Origin != null) {        // die Ursprungszeile
        try {
          Object[][] Data = new Object[1][ColnCount];
          // The origin row copies the same 12 leading values as the layer rows, so details, zoom
          // and blend work the same on it.
          System.arraycopy(Node.Origin, 0, Data[0], 0,  12); // Ursprungsdaten uebernehmen
          Data[0][12] = OrigType;
          TableView.AddData(Data);
          TableView.getSelectionModel().setSelectionInterval(0,0);  // Ursprungszeile markieren
          // The origin area field is shown only on the origin row and only when the area is known.
          ShowOrigArea = AreaOrig > 0.0;
        }
        catch(Throwable ex) { ex.printStackTrace(); }
      }
      SetColumnHeaders();
      ShowAdditiveInfo(BlendAeraSum, ShowOrigArea); // Anzahl und Flaechensummen anzeigen
      TablePane.setVisible(true);
    }
  }

  /**
   * Does nothing while no tree node is selected.
   */
  private void ChangeListData() {
    BlendNode SelNode = (BlendNode) LayersTree.getLastSelectedPathComponent();  // Knoten aktuell markiert ?

    if(SelNode != null)   OnChangeListData(SelNode);  // sind Daten vorhanden, einbinden
  }

  public void valueChanged(TreeSelectionEvent e) {
    ChangeListData();
  }

  // Handler fuer Listenselectionwechsel, hier insbesondere Wechsel innerhalb der Schnitttabelle
  public void valueChanged(ListSelectionEvent e) {
    // Ignores intermediate events so the link menu is rebuilt once per settled selection.
    if(e.getValueIsAdjusting() == true) return;

    if(e.getSource() == TableView.getSelectionModel()) {
      int SelRow = TableView.getSelectedRow();      // markierte Zeile
  
      LinkMenu.removeAll();                         // Linkmenue it ihren Unterpunkten
      BlendedBar.ShowLinkMenu(false);               // Linkmenue nicht zeigen
      BlendedBar.EnableLinkButton(false);           // Linkbutton nicht freigeben
      BlendedBar.EnableBlendButton(SelRow >= 0);    // Schnittbutton freigeben wenn eine Zeile markiert ist
  
      String[] Links = MainFrame.GetFeatureLinks(GetObjectInfo(SelRow));
  
      for(int idx = 0; idx < Links.length; idx++) {
        JMenuItem Item = new JMenuItem(Links[idx]);
  
        Item.addActionListener(new ActionListener() {
          // Each menu item resolves its own link from the item that fired the event.
          public void actionPerformed(ActionEvent e) { MainFrame.ShowUrl(MainFrame.GetItemLink(e.getSource())); }
        });
        LinkMenu.add(Item);
      }
  
      if(LinkMenu.getComponentCount() > 0) {
        BlendedBar.EnableLinkButton(true);
        BlendedBar.ShowLinkMenu(true);
      }
      TableView.requestFocusInWindow();
      // In blink mode the new row's geometry is resolved 520 ms after the last selection change.
      if(BlinkMode)   Changer.restart();
    }
  }

  public void ClipboardPutText() {
    if(TableView.getRowCount() > 0) {
      String SaveString = TableView.GetClipText(false);  // nur sichtbare Spalten
      CMainFrame.ClipboardPutText(SaveString);
    }
    else  Toolkit.getDefaultToolkit().beep();
  }

  /**
   * An empty ID list is only logged; the owner dialog is still opened when the module is loaded.
   */
  public void OnOwnerInfo() {
    try {
      if(AlbFlurIDs.length() == 0)
        System.out.println("OnOwnerInfo: Empty AlbFlurIDs");
      if(AlbModule == null)
        System.out.println("OnOwnerInfo: AlbModule not loaded");
      else
        ((CModAlb) AlbModule).ShowDlgOwner(AlbFlurIDs);
    }
    catch(Throwable ex) { ex.printStackTrace(); }
  }

  /**
   * Shows the selected row's full model data in a text dialog; beeps with no selection or on any
   * error.
   */
  public void OnShowInfoText() {
    try {
      int SelRow;

      if((SelRow = TableView.getSelectedRow()) < 0)
        Toolkit.getDefaultToolkit().beep();
      else {
        CDlgInfoText DlgInfoText = new CDlgInfoText(MainFrame, "Detail-Information abfragen", GetObjectInfo(SelRow));

        DlgInfoText.setVisible(true);
      }
    }
    catch(Throwable ex) { Toolkit.getDefaultToolkit().beep(); ex.printStackTrace(); }
  }

  /**
   * Model column 3 names the info service: a registered selection module for it shows the details,
   * otherwise the main frame's generic view does; either window is registered with the main frame.
   */
  public void OnShowDetails() {
    try {
      int SelRow;

      if((SelRow = TableView.getSelectedRow()) < 0)
        Toolkit.getDefaultToolkit().beep();
      else {
        // View and model row order can differ when the table sorts or filters, so model values are
        // read through the converted index.
        int ModRow = TableView.convertRowIndexToModel(SelRow);
        String InfoService = TableView.getModel().getValueAt(ModRow, 3).toString();
        IExternModule Module;

        if((Module = MainFrame.GetSelectionModule(InfoService)) != null)
          MainFrame.RegisterAdditionalDetailWindow(Module.onShowDetails(GetObjectInfo(SelRow)));
        else
          MainFrame.RegisterAdditionalDetailWindow(MainFrame.ShowGenericInfo(GetObjectInfo(SelRow)));
      }
    }
    catch(Throwable ex) { Toolkit.getDefaultToolkit().beep(); ex.printStackTrace(); }
  }

  /**
   * Opens the first link of the menu when the button was pressed outside its menu part.
   */
  public void OnShowLink() {
    if(!BlendedBar.IsLinkMenuClicked() && (LinkMenu.getComponentCount() > 0)) {
      MainFrame.ShowUrl(MainFrame.GetItemLink(LinkMenu.getComponent(0)));
    }
  }

  // Extrahiert die Koordinaten des aktuellen Geometrieobjektes einhuellenden Rechteckes
  protected CZoomInfo Envelope() {
    CGeoShape          GeoShape;
    int                SelRow;
    CZoomInfo Result = null;

    try {
      if(((SelRow = TableView.getSelectedRow()) >= 0) && ((GeoShape = GetValidShape(SelRow)) != null)) {
        int ModRow = TableView.convertRowIndexToModel(SelRow);
        Object MapService = TableView.getModel().getValueAt(ModRow, 4);
        Object LayerName =  TableView.getModel().getValueAt(ModRow, 5);

        Result = new CZoomInfo();
        Result.BBox = GeoShape.BBox;
        if((MapService != null) && (LayerName != null))
          Result.MapLayerName = (String) MapService + ':' + (String) LayerName;
      }
    }
    catch(Throwable ex) { ex.printStackTrace(); }

    return Result;
  }

  /**
   * Copies every model column of the view row, including a geometry cached in column 2; returns
   * null for a negative index.
   */
  protected Object[] GetObjectInfo(int ViewRowIndex) {
    if(ViewRowIndex >= 0) {
      TableModel TabModel = TableView.getModel();
      int ModRow = TableView.convertRowIndexToModel(ViewRowIndex);
      int ColCnt = TabModel.getColumnCount();
      Object[] ObjectInfo = new Object[ColCnt];
  
      for(int col=0; col < ColCnt; col++)
        ObjectInfo[col] = TabModel.getValueAt(ModRow, col);
      return ObjectInfo;
    }
    return null; 
  }

  // Geometrie der angegebenen Modelzeile zusammenstellen oder Null sowie Daten auslesen
  protected CGeoShape ReadGeometry(int ModelRowIndex) {
    if(ModelRowIndex >= 0) {
      TableModel TabModel = TableView.getModel();

      String GeoSvc = (String) TabModel.getValueAt(ModelRowIndex, 3),
             LayerName = (String) TabModel.getValueAt(ModelRowIndex, 5),
             TypeName = (String) TabModel.getValueAt(ModelRowIndex, 1),
             ArcID = (String) TabModel.getValueAt(ModelRowIndex, 6),
             FieldName = (String) TabModel.getValueAt(ModelRowIndex, 7),
             GeoID = (String) TabModel.getValueAt(ModelRowIndex, 8);

      if(MainFrame.IsDiagMode()) {
        for(int idx = 0; idx < TabModel.getColumnCount(); idx++)
          System.out.println("DataRow[" + idx + "]=" + TabModel.getValueAt(ModelRowIndex, idx));
        System.out.println("GeoSvc=" + GeoSvc + " LayerName=" + LayerName + " ArcID=" + ArcID + " FieldName=" +
                           FieldName + " GeoID=" + GeoID);
      }
      return MainFrame.ReadGeometry(GeoSvc, LayerName, TypeName, ArcID, FieldName, GeoID);
    }
    return null; 
  }

  // Geometrie der angegebenen Viewzeile zusammenstellen oder Null sowie Daten auslesen
  protected CGeoShape GetValidShape(int ViewRowIndex) {
    CGeoShape          GeoShape = null;
    int ModRow;
    Object Info;

    ModRow = TableView.convertRowIndexToModel(ViewRowIndex);
    if((Info = TableView.getModel().getValueAt(ModRow, 2)) instanceof CGeoShape) {
      GeoShape = (CGeoShape) Info;
      if(GeoShape.IsEmpty() || (GeoShape.BBox == null)) {
        GeoShape = null;
      }
    }
    if(GeoShape == null) {
      if((GeoShape = ReadGeometry(ModRow)) != null) {
        if(GeoShape.IsEmpty() || (GeoShape.BBox == null)) {
          GeoShape = null;
        }
        else {
          // The same lock as OnBlinkTimer, which reads column 2 on every tick.
          synchronized(Blinker) {   // also synchron mit OnBlinkTimer(...)
            TableView.getModel().setValueAt(GeoShape, ModRow, 2);
          }
        }
      }
    }
    return GeoShape; 
  }

  // Modus aendert sich, passendes Grafikobjekt zeigen
  protected void OnChangeTimer() {
    CRect              BBox = null;
    CGeoShape          GeoShape = null;
    int                SelRow;

    if((SelRow = TableView.getSelectedRow()) >= 0) {
      if((GeoShape = GetValidShape(SelRow)) == null)  BlendedBar.SetBlinkIcon(BlinkOff);
      else {
        if(BlinkMode == true)
          BlendedBar.SetBlinkIcon(BlinkOn);
        else
          BlendedBar.SetBlinkIcon(BlinkOff);

        int ModRow = TableView.convertRowIndexToModel(SelRow);
        if(BlinkIdx != ModRow) {
          MainFrame.UpdateView();
          synchronized(Blinker) {
            BlinkIdx = ModRow;      // synchron mit endgueltig verwendeter Geometrie
          }
        }
        // GetValidShape returns only shapes with a box, so BBox stays null only when no geometry
        // was found.
        BBox = GeoShape.BBox;
      }

      if(BBox != null)    BlendedBar.SetZoomIcon(ZoomOn);
      else {
        BlendedBar.SetZoomIcon(ZoomOff);
        BlendedBar.SetZoomAllIcon(ZoomAllOff);
      }
    }
    else {
      BlendedBar.SetZoomIcon(ZoomOff);
      BlendedBar.SetBlinkIcon(BlinkOff);
    }
  }

  // Darstellung ist aktiv, Grafikobjekt bei jedem Timertakt neu zeichnen
  protected void OnBlinkTimer(ActionEvent e) {
    Object Info = null;
    CGeoShape GeoShape = null;

    synchronized(Blinker) {
      try {
 
        if((BlinkIdx >= 0) && ((Info = TableView.getModel().getValueAt(BlinkIdx, 2)) instanceof CGeoShape)) {
          GeoShape = (CGeoShape) Info;
          if(GeoShape.IsEmpty() || (GeoShape.BBox == null)) {
            GeoShape = null;
          }
        }
      }
      catch(Throwable ex) { ex.printStackTrace(); }
    }
    MainFrame.DrawGeoShape(GeoShape);
  }

  public boolean IsBlinking() { return BlinkMode; }

  /**
   * Switching on starts the repeating redraw and resolves the current row at once instead of after
   * the Changer delay; switching off stops the timer, refreshes the view to remove the drawn shape
   * and resets the icon.
   */
  public void OnChangeBlinkMode(boolean isActive) {
    BlinkMode = isActive;
    if(isActive) {
      Blinker.restart();

      if(TableView.getSelectedRow() < 0)    TableView.clearSelection();
      OnChangeTimer();
    }
    else {
      Blinker.stop();
      MainFrame.UpdateView();   //	entfernt blinkende Grafikobjekte wieder
      BlendedBar.SetBlinkIcon(BlinkOff);
    }
  }

  // Interessensbereich extrahieren
  public void OnZoom() {
    CZoomInfo ZoomInfo;

    if((ZoomInfo = Envelope()) == null) {   // nur bei unkompletter Bereichsbestimmung
      OnChangeTimer();                      // neu messen
      ZoomInfo = Envelope();
    }  
    if((ZoomInfo != null) && (ZoomInfo.BBox != null))
      MainFrame.AreaZoom(ZoomInfo.BBox, true, ZoomInfo.MapLayerName);
    else    Toolkit.getDefaultToolkit().beep();
  }

  // Gesamtinteressensbereich aller Grafikobjekte extrahieren
  public void OnZoomAll() {
    // Starts inverted at the extreme values so the first box found replaces all four bounds.
    CRect AllBox = new CRect(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    CGeoShape GeoShape;
    boolean Complete = true;

    for(int idx = 0; idx < TableView.getRowCount(); idx++) {
      try {
        if((GeoShape = GetValidShape(idx)) == null)   Complete = false;
        else {
          if(GeoShape.BBox.Pt1X < AllBox.Pt1X)  AllBox.Pt1X = GeoShape.BBox.Pt1X;
          if(GeoShape.BBox.Pt1Y < AllBox.Pt1Y)  AllBox.Pt1Y = GeoShape.BBox.Pt1Y;
          if(GeoShape.BBox.Pt2X > AllBox.Pt2X)  AllBox.Pt2X = GeoShape.BBox.Pt2X;
          if(GeoShape.BBox.Pt2Y > AllBox.Pt2Y)  AllBox.Pt2Y = GeoShape.BBox.Pt2Y;
        }
      }
      catch(Throwable ex) { ex.printStackTrace(); }
    }

    // nur wenn ein Gesamtbereich ermittelt wurde
    if((AllBox.Pt1X < Double.MAX_VALUE) && (AllBox.Pt1Y < Double.MAX_VALUE) &&
       (AllBox.Pt2X > -Double.MAX_VALUE) && (AllBox.Pt2Y > -Double.MAX_VALUE)) {
      MainFrame.AreaZoom(AllBox, true, null);
      BlendedBar.SetZoomAllIcon(Complete ? ZoomAllOn : ZoomAllOff);
    }
    else {
      Toolkit.getDefaultToolkit().beep();
      BlendedBar.SetZoomAllIcon(ZoomAllOff);
    }
  }

  /**
   * Under the Blinker lock the drawn shape is removed, BlinkIdx reset to -1 and an empty model
   * with all ColnCount columns installed, so a running blink timer never reads a row of the
   * replaced model.
   */
  private void InternalClearTable() {
    synchronized(Blinker) {
      if(BlinkMode)   MainFrame.UpdateView();
      BlinkIdx = -1;

      BlendedBar.SetZoomIcon(ZoomOff);
      BlendedBar.SetBlinkIcon(BlinkOff);

      TableView.setModel(new DefaultTableModel(0, ColnCount));
    }
  }

  // Spaltenbeschriftung anpassen
  protected void SetColumnHeaders() {
    int Width;

    if((Width = TablePane.getWidth()) > 0) {                      // verfuegbare Breite vorhanden
      int ColsW = ColW[0] + ColW[1] + ColW[2] + ColW[3] + (ExtendCols ? ColW[4] + ColW[5] + ColW[6] : 0);
      int FillW = Width - ColsW - 3;                              // verfuegbare Restbreite

      // Rows are taken as about 16 pixels high below a 23 pixel header; more rows than fit means a
      // vertical scrollbar, whose 15 pixels are taken from the fill width.
      if(TableView.getRowCount() > ((TablePane.getHeight() - 23) >> 4))
        FillW -= 15;                                              // Scrollbar?
      // The width is only changed while the result stays above Col2Pref; otherwise it keeps its
      // value.
      if(ColW[2] + FillW > Col2Pref)
        ColW[2] += FillW;
    }

    // Column removal runs only while the view still has all ColnCount columns, which holds right
    // after InternalClearTable installs a new model; later calls only relabel and resize.
    if(TableView.getColumnCount() == ColnCount) {
      TableView.RemoveColumns(0, 8);
      if(ExtendCols) {
        TableColumnModel ColumnModel = TableView.getColumnModel();
        // Area with one decimal, both percentages with three.
        ColumnModel.getColumn(4).setCellRenderer(new DoubleFractionCellRenderer(1));
        ColumnModel.getColumn(5).setCellRenderer(new DoubleFractionCellRenderer(3));
        ColumnModel.getColumn(6).setCellRenderer(new DoubleFractionCellRenderer(3));
      }
      else TableView.RemoveColumns(4, 6);
    }
    TableView.SetColumnInfo(0, "Thema"      , ColW[0]);
    TableView.SetColumnInfo(1, "Ident"      , ColW[1]);
    TableView.SetColumnInfo(2, "Beschreibung", ColW[2]);
    TableView.SetColumnInfo(3, "Typ"        , ColW[3]);

    if(ExtendCols) {
      TableView.SetColumnInfo(4, "Schnittfl\u00e4che [m\u00b2]", ColW[4]);
      TableView.SetColumnInfo(5, "in % Ur." , ColW[5]);
      TableView.SetColumnInfo(6, "in % Gr." , ColW[6]);
    }
  }

  // Mausbenutzeraktionen
  protected void OnHeaderMouseReleased(MouseEvent e) {
    int idx, Width, len;
    boolean WidthChanged = false;
    TableColumnModel ColumnModel = ((JTableHeader) e.getComponent()).getColumnModel();

    for(idx = 0, len = ColumnModel.getColumnCount(); idx < len; idx++) {
      if((Width = ColumnModel.getColumn(idx).getWidth()) != ColW[idx]) {
        ColW[idx] = Width;
        WidthChanged = true;
        if(idx == 2)    Col2Pref = Width;
      }
    }
    if(WidthChanged)    SetColumnHeaders();
  }

  /**
   * Any resize of the table's scroll pane recomputes the column widths.
   */
  protected void OnSize(ComponentEvent e) { SetColumnHeaders(); }

  /**
   * Disposing the dialog also stops blinking and removes its key dispatcher.
   */
  protected void OnCloseDialog() { DlgBlendResult.dispose(); }

  /**
   * Renders numbers right aligned with a fixed number of decimals: 1 gives the pattern "#0.0", 3
   * gives "#0.000".
   */
  class DoubleFractionCellRenderer extends DefaultTableCellRenderer {
    DecimalFormat FormatD = null;

    public DoubleFractionCellRenderer(int FractionLength) { // Nachkommastellenanzahl
      StringBuffer FormBuf = new StringBuffer("#0.0");

      for(int idx = 1; idx < FractionLength; idx++)
        FormBuf.append("0");

      FormatD = new DecimalFormat(FormBuf.toString());
    }

    /**
     * Reparses the text the base renderer set from the value; example with 3 decimals: "12.3456"
     * becomes "12.346". Empty cells stay empty and text that is not a number is shown unchanged.
     */
    public String getText() {
      String Text = super.getText();

      if(Text.length() > 0) {
        try {
          double Value = Double.parseDouble(Text);

          Text = FormatD.format(Value);
        }
        catch(Throwable ex) {ex.printStackTrace(); }
      }
      return Text;
    }
 
    public int getHorizontalAlignment() { return SwingConstants.RIGHT; }
  }

  /**
   * A tree node with at most one payload: the origin row data, the list of all layer results, or
   * one layer result. Nodes for the origin and the all-layers branch are bold; text turns magenta
   * when its layer, or any layer in its list, carries an error.
   */
  class BlendNode extends DefaultMutableTreeNode {
    private Object[] Origin = null;                       // Ursprungsobjekt
    private Vector Layers = null;                         // alle Themen der Schnitte
    private CLayerBlend Layer = null;                     // nur eine Ebene der Schnittinformation
    private ImageIcon Icon = null;                        // Icon dieses Knotens
    private Color TextColor = Color.black;                // Farbe der Beschriftung

    public BlendNode() { this(null); }

    public BlendNode(Object userObject) { this(userObject, (CLayerBlend) null); }
  
    public BlendNode(Object userObject, Object[] OriginObject) { this(userObject, OriginObject, null, null); }

    public BlendNode(Object userObject, Vector LayersBlend) { this(userObject, null, LayersBlend, null); }

    public BlendNode(Object userObject, CLayerBlend LayerBlend) { this(userObject, null, null, LayerBlend); }

    public BlendNode(Object userObject, Object[] OriginObject, Vector LayersBlend, CLayerBlend LayerBlend) {
      super(userObject);
      Origin = OriginObject;
      Layers = LayersBlend;
      Layer = LayerBlend;

      if((Layer != null) && (Layer.Error != null)) {      // nur 1 Ebene und Fehler ?
        TextColor = Color.magenta;
      }
      if(Layers != null) {                                // alle Ebenen pruefen
        int len = Layers.size();

        for(int idx=0; idx < len; idx++) {                // nun nach Fehlern suchen
          CLayerBlend CheckLayer = (CLayerBlend) Layers.get(idx);

          if(CheckLayer.Error != null) {                  // liegt ein Fehler vor?
            TextColor = Color.magenta;
            break;
          }
        }
      }
    }

    public ImageIcon GetIcon() { return Icon; }    // Iconreferenz abfragen

    public String GetToolTip() {                // Beschreibungstext zurueckgeben
      // Only single-layer nodes show their error text as a tooltip.
      return ((Layer != null) && (Layer.Error != null)) ? Layer.Error : null;
    }

    public Color GetTextColor() { return TextColor; }

    // gibt an, ob der Text des Knotens im Sondermodus (fett) ausgegeben werden soll
    public boolean IsTextBold() { return (Origin != null) || (Layers != null); }

    public void SetIcon(ImageIcon Icon) { this.Icon = Icon; }    // Iconbild aktualisieren
  }

  /**
   * One label is reused for every tree cell, so each call sets all of its state again for the node
   * being drawn.
   */
  class BlendRenderer extends JLabel implements TreeCellRenderer {
    private boolean IsSelected = false;       // Datenelement zur Kennzeichnung des markierten Zustand
    private Icon LeafIcon,                    // Blattsymbol
                 OpenIcon,                    // Symbol wenn der Eintrag geoeffnet
                 ClosedIcon;                  // Symbol wenn Eintrag geschlossen

    public BlendRenderer() {
      setLayout(null);
      setForeground(UIManager.getColor("Tree.textForeground"));
      LeafIcon   = UIManager.getIcon("Tree.leafIcon");
      OpenIcon   = UIManager.getIcon("Tree.openIcon");
      ClosedIcon = UIManager.getIcon("Tree.closedIcon");
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
      String StringValue = tree.convertValueToText(value, isSelected, expanded, leaf, row, hasFocus);
      BlendNode TreeNode = (BlendNode) value;
      ImageIcon NodeIcon = TreeNode.GetIcon();

      setEnabled(tree.isEnabled());
      setToolTipText(TreeNode.GetToolTip());
      IsSelected = isSelected;

      Font TreeFont = tree.getFont();       // eigenen Font feststellen
      // Bold only for the origin and all-layers nodes, based on the tree's current font.
      if(TreeNode.IsTextBold())
        TreeFont = TreeFont.deriveFont(Font.BOLD);
      setFont(TreeFont);                    // gueltigen Font setzen

      setText(StringValue);
      setForeground(TreeNode.GetTextColor());

      // eigenes Knotensymbol bevorzugen, sonst Standardsymbol
      if(leaf) {
        if(NodeIcon != null)
          setIcon(NodeIcon);
        else setIcon(LeafIcon);
      }
      else if(expanded) {
        if(NodeIcon != null)
          setIcon(NodeIcon);
        else    setIcon(OpenIcon);
      }
      else {                      // nicht erweitert
        if(NodeIcon != null)
          setIcon(NodeIcon);
        else    setIcon(ClosedIcon);
      }
      return this;
    }
    /**
     * JLabel does not paint its background by default, so the selection or plain background is
     * filled here before text and icon.
     */
    public void paint(Graphics g) {                       // Renderer malen
      if(IsSelected)
        g.setColor(UIManager.getColor("Tree.selectionBackground"));
      else
        g.setColor(UIManager.getColor("Tree.textBackground"));
      g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);  // Hintergrund belegen
      super.paint(g);                                     // inklusive Icon und Text
    }
    /**
     * Colors supplied by the look and feel are replaced by null; colors set by code pass through
     * unchanged.
     */
    public void setBackground(Color color) {              // Hintergrundfarbe des Renderers setzen
      if(color instanceof ColorUIResource)  color = null;
      super.setBackground(color);
    }
  }

  /**
   * Toolbar of the result panel; every button forwards to a method of MainCtrl. Icons loaded here
   * are unscaled and are replaced by the scaled ones through the Set...Icon methods once the state
   * changes.
   */
  class CBlendedToolbar extends JToolBar {
    private CPaneBlendResult MainCtrl;       // Zeiger auf uebergeordnetes Panel (fuer Menuhooks)
    private CTraffic      Traffic = null;
    private CToolButton   bankButton = null;
    private CToolButton   copyButton = null;
    private CToolButton   textButton = null;
    private CToolButton   zoomButton = null;
    private CToolButton   zoomAllButton = null;
    private CToolButton   detailsButton = null;
    private CToolButton   blendButton = null;
    private CToolButtonMenu linkButton = null;
    private CToggleButton blinkButton = null;

    public CBlendedToolbar(CPaneBlendResult mainCtrl) {
      MainCtrl = mainCtrl;
      try { jbInit(); }
      catch(Throwable ex) { ex.printStackTrace(); }
    }

    private void jbInit() throws Exception {
      this.setBorder(BorderFactory.createEtchedBorder());
      this.setFloatable(false);

      Dimension TrafficSize = new Dimension(24, 26);
      Dimension SeparatSize = new Dimension(10, 10);

      Traffic = new CTraffic(MainFrame.GetUIScaler());
      Traffic.setPreferredSize(new Dimension(TrafficSize));
      Traffic.setMinimumSize(new Dimension(TrafficSize));
      Traffic.setMaximumSize(new Dimension(TrafficSize));

      ImageIcon  toolIcon = new ImageIcon(CMainFrame.class.getResource("res_blinkoff.gif"));
      blinkButton = new CToggleButton(false, toolIcon, "Blink Modus");

      toolIcon = new ImageIcon(CMainFrame.class.getResource("res_zoomoff.gif"));
      zoomButton = new CToolButton(toolIcon, "Zum Objekt zoomen");
      toolIcon = new ImageIcon(CMainFrame.class.getResource("res_allzoomoff.gif"));
      zoomAllButton = new CToolButton(toolIcon, "Zu allen Objekten zoomen");

      toolIcon = new ImageIcon(CMainFrame.class.getResource("res_details.gif"));
      detailsButton = new CToolButton(toolIcon, "Details anzeigen");

      toolIcon = new ImageIcon(CMainFrame.class.getResource("res_link.gif"));
      linkButton = new CToolButtonMenu(toolIcon, "Verkn\u00fcpftes Dokument anzeigen");

      toolIcon = new ImageIcon(CMainFrame.class.getResource("res_bank.gif"));
      bankButton = new CToolButton(toolIcon, "ALB Eigent\u00fcmerabfrage der Flurst\u00fccke");
      // Hidden until SetBlendedData finds a loaded ALB module.
      bankButton.setVisible(false);

      toolIcon = new ImageIcon(CMainFrame.class.getResource("res_text.gif"));
      textButton = new CToolButton(toolIcon, "Detail Information in Zwischenablage kopieren");

      toolIcon = new ImageIcon(CMainFrame.class.getResource("res_copy.gif"));
      copyButton = new CToolButton(toolIcon, "Aktuelle Abfrageliste in Zwischenablage kopieren");

      toolIcon = new ImageIcon(CMainFrame.class.getResource("res_blend.gif"));
      blendButton = new CToolButton(toolIcon, "\u00dcberschneidungen...");
      // Enabled only while a table row is selected.
      blendButton.setEnabled(false);

      add(Traffic);
      Traffic.setBorder(BorderFactory.createEtchedBorder());
      addSeparator(SeparatSize);

      add(blinkButton);
      add(zoomButton);
      add(zoomAllButton);
      addSeparator(SeparatSize);

      add(detailsButton);
      add(linkButton);
      addSeparator(SeparatSize);

      add(bankButton);
      add(textButton);
      add(copyButton);
      addSeparator(SeparatSize);

      add(blendButton);

      detailsButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {  ActionShowDetails(e); }
      });
      linkButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {  ActionShowLink(e); }
      });
      blinkButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {  ActionBlinkModus(e); }
      });
      zoomButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { ActionZoomTo(e); }
      });
      zoomAllButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { ActionAllZoomTo(e); }
      });
      bankButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {  ActionOwnerInfo(e); }
      });
      textButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {  ActionInfoText(e); }
      });
      copyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {  ActionCopy(e); }
      });
      blendButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {  ActionBlend(e); }
      });
    }

    public void SetState(int State) { Traffic.SetState(State); }

    public void SetZoomIcon(ImageIcon Icon) {
	  // Comparing by identity skips setting an icon that is already shown.
	  if(zoomButton.getIcon() != Icon)    zoomButton.setIcon(Icon);
    }

    public void SetZoomAllIcon(ImageIcon Icon) {
	  if(zoomAllButton.getIcon() != Icon)    zoomAllButton.setIcon(Icon);
    }

    public void SetBlinkIcon(ImageIcon Icon) {
	  if(blinkButton.getIcon() != Icon)    blinkButton.setIcon(Icon);
    }

    public void ShowOwnerButton(boolean Visible) {
	  bankButton.setVisible(Visible);
    }

    public void EnableOwnerButton(boolean Enabled) { bankButton.setEnabled(Enabled); }
    public void EnableBlendButton(boolean Enabled) { blendButton.setEnabled(Enabled); }


    public boolean IsLinkMenuClicked() { return linkButton.IsMenuClicked(); }
    public void EnableLinkButton(boolean Enabled) { linkButton.setEnabled(Enabled); }
    public void ShowLinkMenu(boolean Visible) { linkButton.ShowMenu(Visible); }
    public void ShowLinkMenu(boolean Visible, JPopupMenu NewMenu) { linkButton.ShowMenu(Visible, NewMenu); }

    // die Action-Teile der Toolbarbehandlung
    public void ActionShowDetails(ActionEvent e) {  MainCtrl.OnShowDetails(); }
    /**
     * A click on the menu part of the link button opens the menu only; otherwise the first link is
     * opened.
     */
    public void ActionShowLink(ActionEvent e) {  if(!linkButton.IsMenuClicked())  MainCtrl.OnShowLink(); }
    public void ActionBlinkModus(ActionEvent e) {  MainCtrl.OnChangeBlinkMode(blinkButton.isSelected()); }
    public void ActionZoomTo(ActionEvent e) { MainCtrl.OnZoom(); }
    public void ActionAllZoomTo(ActionEvent e) { MainCtrl.OnZoomAll(); }
    public void ActionOwnerInfo(ActionEvent e) { MainCtrl.OnOwnerInfo(); }
    public void ActionInfoText(ActionEvent e) { MainCtrl.OnShowInfoText(); }
    public void ActionCopy(ActionEvent e) { MainCtrl.ClipboardPutText(); }

    /**
     * Starts a new overlap for the selected row, passing its full data and loaded geometry; does
     * nothing without a selection or without a geometry.
     */
    public void ActionBlend(ActionEvent e) {
      CGeoShape          GeoShape = null;
      int                SelRow;

      try {
        if(((SelRow = TableView.getSelectedRow()) >= 0) && ((GeoShape = GetValidShape(SelRow)) != null))
          MainFrame.OnBlendWithLayers(GetObjectInfo(SelRow), GeoShape);
      }
      catch(Throwable ex) { ex.printStackTrace(); }
    }
  }

  /**
   * Bound to Enter in the table, so the key does the same as the details button and a double
   * click.
   */
  class DetailEnterEvent extends AbstractAction {   // TableView-Enter abfangen
    CPaneBlendResult MainCtrl = null;               // dafuer benoetigte Referenz auf uebergeordnetes Control

    public DetailEnterEvent(CPaneBlendResult MainCtrl) { this.MainCtrl = MainCtrl; }

    public void actionPerformed(ActionEvent e) {  MainCtrl.OnShowDetails(); }
  }

  /**
   * Result of Envelope: the box to zoom to and, when known, "service:layer" for the main frame.
   */
  class CZoomInfo {
    CRect BBox = null;
    String MapLayerName = null;
  }

  /**
   * Non-modal dialog that only hides on the close button, but the closing handler also stops a
   * running computation and disposes it through the panel.
   */
  class CDlgBlendResult extends JDialog {   // Ergebnisdialog der Schnittbereiche
    protected CDialogExtender DlgExt = null;      // erledigt die allgemeine und immer wiederkehrende Funktionalitaet
    protected CPaneBlendResult BlendedPanel = null; // Zeiger auf Darstellungseinheit
    private KeyEventDispatcher KeyDispatcher = null;  // globaler Tastatur-Dispatcher dieses Dialogs

    /**
     * The global key dispatcher is added here and must be removed in dispose, or it keeps
     * receiving key events after the dialog is gone.
     */
    public CDlgBlendResult(CMainFrame MainFrame, CPaneBlendResult BlendedPanel, String Title) {
      super(MainFrame, Title, false);

      try {
        this.setSize(new Dimension(370, 390));
        this.setLayout(new java.awt.BorderLayout());
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        this.BlendedPanel = BlendedPanel;
        DlgExt = new CDialogExtender(MainFrame,this,"res_blend.gif");
        add(BlendedPanel, BorderLayout.CENTER);

        setResizable(true);
        DlgExt.CenterParent();

        // Registered with the global focus manager and removed again in dispose. Returning false lets the key
        // event reach its target as usual.
        KeyDispatcher = new KeyEventDispatcher() {
          public boolean dispatchKeyEvent(KeyEvent e) { return OnKeyEvent(e); }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher);
        addWindowListener(new WindowAdapter() {
          // The thread is stopped before closing so a late result does not reach a dialog that has
          // been disposed.
          public void windowClosing(WindowEvent e) { StopWorkingThread(); Close(false); }
        });
      }
      catch(Throwable ex) { ex.printStackTrace(); }
    }

    /**
     * Escape closes the dialog only when it has the focus, even though every key event of the
     * application passes through here.
     */
    boolean OnKeyEvent(KeyEvent e) {
      if((e.getID() == KeyEvent.KEY_PRESSED) && (e.getKeyCode() == KeyEvent.VK_ESCAPE))
        if(isFocused()) Close(false);

      return false;
    }

    // stoppt den laufenden Schnitt-Thread
    void StopWorkingThread() {
      if(BlendedPanel.BlendThread  == null)    return;
  
      Thread WorkingThread = BlendedPanel.BlendThread;
  
      BlendedPanel.BlendThread = null;
      setVisible(false);
      new StopThread(WorkingThread);                                  // Thread gegebenenfalls terminieren
    }

    // Schliessen des Fensters / Bescheid sagen
    public void Close(boolean OK) {
      if(OK)    DlgExt.CloseStatus = 1;
      BlendedPanel.OnCloseDialog();
      DlgExt.MainFrame.RegainFocus();
    }

    /**
     * Blinking is stopped first so the timer stops and the drawn shape is removed; nulling the
     * dispatcher makes a repeated dispose skip the removal.
     */
    public void dispose() {
      if(BlendedPanel.IsBlinking())
        BlendedPanel.OnChangeBlinkMode(false);
      if(KeyDispatcher != null) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
        KeyDispatcher = null;
      }
      super.dispose();
    }
  }
}
