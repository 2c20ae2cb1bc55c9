/*
 * Builds a Swing panel that lists query-result features in a three-column table under a toolbar.
 * The panel sits either docked in the main frame or inside a floating dialog. AddResultData checks
 * each incoming row against UIdTableInfo, keyed by service:layer:field and GeoID, queues new rows
 * in SyncroData, and schedules OnChangeListData on the event thread to move them into the table.
 * Selection changes refresh the toolbar, the link menu and two timers: Changer updates the zoom
 * and blink icons once, and Blinker keeps handing the selected row's shape to the main frame.
 * Geometries are read on demand through the main frame and cached back into the row's ShapeIdx
 * slot.
 */
package ValdeTo;

import ModAlb.CModAlb;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Listens to its own table's selection model: jbInit registers this object there, so valueChanged
 * receives every selection change of the list.
 */
public class CCtrlFeatureInfo extends JComponent implements ListSelectionListener
{
  private CMainFrame			MainFrame = null;
  private CDlgFeatureInfo	FeatureInfoDlg = null;
  private CFeatureToolbar	FeatureBar = null;
  private CTableView			TableView = null;
  private JScrollPane			TablePane = null;
  
  private JMenuItem itemPopTableRemove = null;
  private JMenuItem itemPopZoomSel     = null;
  private JMenuItem itemPopZoomAll     = null;
  private JMenuItem itemPopDetails     = null;
  private JMenuItem itemPopWindowsClose= null;  
  
  /**
   * Queue of CDataEntry batches waiting for OnChangeListData. It is also the lock that every
   * change to the table model and to UIdTableInfo takes.
   */
  private ArrayList SyncroData = null;
  /**
   * Lets a repeated result for the same object find its existing CObjectBox, so the row is updated
   * in place instead of added twice. The remove menu item also uses it to unregister a row.
   */
  private Hashtable UIdTableInfo = null;
  protected IExternModule AlbModule = null;
  /**
   * Result of the last GetFlurIDs call on AlbModule. The owner button is enabled only while this
   * string is non-empty, and OnOwnerInfo passes it to the owner dialog.
   */
  private String AlbFlurIDs = "";
  
  /**
   * Docked and floating sizes are kept apart: OnSize updates the one for the current mode,
   * OnChangeFeatureFrame switches between them, and GetProperties writes both out.
   */
  private Dimension FloatingSize = null;
  private Dimension DockedSize = null;
  private Point Location = null;
  /**
   * Every window opened through OnRememberDetailWindow, kept so CloseDetailWindows can dispose
   * them. All accesses lock the Vector itself.
   */
  private Vector DetailWindows = null;
  
  private JPopupMenu LinkMenu = null;
  private JPopupMenu PopMenuTable = null;
  
  private ImageIcon ZoomOn = null;
  private ImageIcon ZoomOff = null;
  private ImageIcon ZoomAllOn = null;
  private ImageIcon ZoomAllOff = null;
  private ImageIcon BlinkOn = null;
  private ImageIcon BlinkOff = null;

  /**
   * Changer fires once, 520 ms after its last restart. Blinker repeats every 520 ms while blink
   * mode is on.
   */
  private Timer Changer = null;
  private Timer Blinker = null;
  private boolean Docked = true;
  private boolean Visible = true;
  /**
   * Set when the panel becomes visible or changes frame, and cleared by the next resize event of
   * this component. Other code reads it through GetBlockFlag.
   */
  private boolean BlockFlag = false;
  private boolean BlinkMode = false;
  private boolean MarkMode = false;
  /**
   * Time of the previous mouse release on the table in milliseconds. A left release less than 330
   * ms later counts as a double click.
   */
  private long LastClick = 0;
  /**
   * Model row index whose cached shape OnBlinkTimer draws; -1 means no row. Writes happen under
   * the Blinker lock.
   */
  private int BlinkIdx = -1;
  
  private int DefLocX   = 300;
  private int DefLocY   = 15;
  private int IniWd     = 202;
  private int IniHd     = 100;
  private int IniWf     = 632;
  private int IniHf     = 308;
  private int Col2Pref  = 120;
  /**
   * Widths of the three visible columns. The third starts at Col2Pref and can grow in
   * SetColumnHeaders to fill the table's width.
   */
  private int ColW[]={260,112,Col2Pref};
  
  /**
   * Besides these slots, AddResultData reads LayerInfo from slot 9, Ident from slot 10 and the
   * description from slot 11, and copies them into the visible columns.
   */
  public final static int ShapeIdx = 2;        // Position of ShapeInfo in the ResultObject Array
  public final static int QryIdx = 3;          // Position of InfoService in the ResultObject Array
  public final static int MapIdx = 4;          // Position of MapLayer in the ResultObject Array
  public final static int NamIdx = 5;          // Position of ObjectName in the ResultObject Array
  public final static int TypIdx = 1;          // Position of ObjectType in the ResultObject Array
  public final static int IDIdx = 6;           // Position of ObjectID in the ResultObject Array
  public final static int FldIdx = 7;          // Position of the ID field name in the ResultObject Array
  public final static int GeoIdx = 8;          // Position of the geometry ID in the ResultObject Array
  
  /**
   * Model column 0 holds the CObjectBox wrapping the original row and is always removed from the
   * view, so only three columns are displayed.
   */
  public final static int ModelCols = 4;       // Count of columns in the Infobox

  /**
   * Any exception from jbInit is printed and swallowed, which leaves the control partly built.
   */
  public CCtrlFeatureInfo(CMainFrame Frame)
  {
    MainFrame = Frame;
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * ResetSize runs first so that DockedSize, FloatingSize and Location exist before SetStartup,
   * OnSize or ShowDialog read them.
   */
  private void jbInit() throws Exception
  {
    ResetSize();
    setMinimumSize(new Dimension(IniWd,IniHd));
    setLayout(new BorderLayout());
    
    DetailWindows = new Vector(100);
    UIdTableInfo = new Hashtable();     // Object boxes by GeoID for each service:layer:field key
    SyncroData = new ArrayList();
    LinkMenu = new JPopupMenu();
    PopMenuTable = new JPopupMenu();
    ImageIcon DropImgOff = new ImageIcon(CMainFrame.class.getResource("res_dropmark.gif"));
    itemPopTableRemove = new JMenuItem("Markiertes Objekt entfernen",DropImgOff);
    itemPopTableRemove.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The view index is used both to read the row and to remove it from the table.
        int SelIdx = TableView.getSelectedRow();
        if(SelIdx < 0){ Toolkit.getDefaultToolkit().beep(); return; }
        // Holding SyncroData keeps AddResultData and OnChangeListData from changing the model or
        // the GeoID registry during the removal.
        synchronized(SyncroData)
        {
          try
          {
            int Re[] = {SelIdx};
            Object Row[] = GetObjectInfo(SelIdx);
            String GeoSvc = (String)Row[QryIdx];
            String LayerName = (String)Row[NamIdx];
            String FieldName = (String)Row[FldIdx];
            // Same key as when the row was added: a missing GeoID is registered as "null".
            String GeoID = ""+(String)Row[GeoIdx];
            String MainKey = GeoSvc +':'+LayerName+':'+FieldName;
            Hashtable LayerObjects;
            // A row that is not registered is left in the table, so the table and UIdTableInfo
            // stay consistent with each other.
            if((LayerObjects = (Hashtable)UIdTableInfo.get(MainKey)) == null){ return; }
            if(LayerObjects.get(GeoID) == null){ return; }
            LayerObjects.remove(GeoID);
            TableView.RemoveRows(Re);
            // Now repaint Map with now integral layer selection
            MainFrame.ResetMarkerPath();
            MainFrame.UpdateView();
            // The owner IDs are computed from the table contents, so they are extracted again once
            // a row is gone.
            if(AlbModule != null){ OnExtractFlurIDs(); }
          }
          catch(Throwable T){}
        }
      }
    });
    ImageIcon ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_details.gif"));
    itemPopDetails = new JMenuItem("Details anzeigen...",ToolIcon);
    itemPopDetails.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        OnShowDetails();
      }
    });
    ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_zoomoff.gif"));
    itemPopZoomSel = new JMenuItem("Zum Objekt zoomen",ToolIcon);
    itemPopZoomSel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        OnZoom();
      }
    });
    ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_allzoomoff.gif"));
    itemPopZoomAll = new JMenuItem("Zu allen Objekten zoomen",ToolIcon);
    itemPopZoomAll.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        OnZoomAll();
      }
    });
    ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_closeall.gif"));
    itemPopWindowsClose = new JMenuItem("Alle Detailfenster schließen",ToolIcon);
    itemPopWindowsClose.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        CloseDetailWindows();
      }
    });
    PopMenuTable.add(itemPopTableRemove);
    PopMenuTable.add(itemPopDetails);
    PopMenuTable.add(itemPopZoomSel);        
    PopMenuTable.add(itemPopZoomAll);        
    PopMenuTable.add(itemPopWindowsClose);
    // Each time the menu opens, the selection-based items are enabled only if a row is selected,
    // and zoom-all only if the table has rows.
    PopMenuTable.addPopupMenuListener(new PopupMenuListener()
    {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
        boolean Selected = TableView.getSelectedRow() >= 0;
        itemPopTableRemove.setEnabled(Selected);
        itemPopDetails.setEnabled(Selected);
        itemPopZoomSel.setEnabled(Selected);
        itemPopZoomAll.setEnabled(TableView.getRowCount() > 0);
      }
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e){}
      public void popupMenuCanceled(PopupMenuEvent e){}
    });

    // The popup menu and all six toolbar state icons are scaled with the main frame's UI scaler.
    // SetZoomIcon and its siblings compare icons by identity, so these exact instances must be
    // reused.
    CUIScaler Scaler = MainFrame.GetUIScaler();
    Scaler.ScaleMenu(PopMenuTable);
    ZoomOn      = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_zoomto.gif")));
    ZoomOff     = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_zoomoff.gif")));
    ZoomAllOn   = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_allzoomto.gif")));
    ZoomAllOff  = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_allzoomoff.gif")));
    BlinkOn     = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_blinkon.gif")));
    BlinkOff    = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_blinkoff.gif")));
    
    // The toolbar starts with the link menu hidden and the link button disabled; valueChanged
    // turns them on only when the selected row has links.
    FeatureBar = new CFeatureToolbar(this);
    FeatureBar.ShowLinkMenu(false,LinkMenu);
    FeatureBar.EnableLinkButton(false);
    // The model has four columns; hiding column 0 leaves Thema, Ident and Beschreibung.
    TableView = new CTableView(0,ModelCols);
    // Draws the dialog's grippie on top of the scroll pane, but only while the floating dialog is
    // showing.
    TablePane = new JScrollPane(TableView)
    {
      public void paint(Graphics g)
      {
        super.paint(g);
        if((FeatureInfoDlg == null) || !FeatureInfoDlg.isShowing()){ return; }
        FeatureInfoDlg.Grippie.OnPaint(g);
      }
    };
    add(FeatureBar, BorderLayout.NORTH);
    add(TablePane, BorderLayout.CENTER);

// Scale all UI elements
    MainFrame.GetUIScaler().ScaleContent(this,null);
    
    // Because Changer fires only once, each restart in valueChanged postpones OnChangeTimer until
    // 520 ms after the last selection change.
    Changer = new Timer(520,null);
    Changer.setRepeats(false);
    Changer.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e){ OnChangeTimer(e); }
    });
    Blinker = new Timer(520,null);
    Blinker.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e){ OnBlinkTimer(e); }
    });
    
    // Hides the CObjectBox column of the initial model. UpdateTable and OnChangeListData repeat
    // this after every model change.
    TableView.RemoveColumn(0);
    TableView.getSelectionModel().addListSelectionListener(this);
    TableView.getTableHeader().setReorderingAllowed(false);
    // Enter on the table opens the details of the selected row, just like a double click.
    TableView.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"Enter");
    TableView.getActionMap().put("Enter",new DetailEnterEvent(this));
    TableView.getTableHeader().addMouseListener(new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e){ OnHeaderMouseReleased(e); }
    });
    // A left-button release within 330 ms of the previous release opens details: releases at 1000
    // and 1200 ms trigger it, releases at 1000 and 1400 ms do not. LastClick is updated on every
    // release, whatever the button. A right-button release opens the popup menu, and other buttons
    // are ignored.
    TableView.addMouseListener(new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e)
      {
        int Mask = e.getModifiers();
        Date Now = new Date();
        long Then = LastClick;
        LastClick = Now.getTime();
        if((Mask & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK)
        {
          if((Now.getTime() - Then) < 330){ OnShowDetails(); } // Double click
          return;
        }
        if((Mask & InputEvent.BUTTON3_MASK) != InputEvent.BUTTON3_MASK){ return; }
        Point Pos = CMainFrame.GetPopupPos(PopMenuTable,e);
        PopMenuTable.show(e.getComponent(),Pos.x,Pos.y);
      }
    });
    // Mouse presses, moves, drags and exits over the scroll pane go to the grippie while the
    // floating dialog shows. A right release on empty pane space opens the same popup as on the
    // table.
    TablePane.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {        
        if((FeatureInfoDlg == null) || !FeatureInfoDlg.isShowing()){ return; }
        FeatureInfoDlg.Grippie.OnMousePressed(e);
      }
      public void mouseReleased(MouseEvent e)
      {
        int Mask = e.getModifiers();
        if((Mask & InputEvent.BUTTON3_MASK) != InputEvent.BUTTON3_MASK){ return; }
        Point Pos = CMainFrame.GetPopupPos(PopMenuTable,e);
        PopMenuTable.show(e.getComponent(),Pos.x,Pos.y);
      }
      public void mouseExited(MouseEvent e)
      {
        if((FeatureInfoDlg == null) || !FeatureInfoDlg.isShowing()){ return; }
        FeatureInfoDlg.Grippie.OnMouseMoved(e);
      }
    });
    TablePane.addMouseMotionListener(new MouseAdapter()
    {
      public void mouseMoved(MouseEvent e)
      {
        if((FeatureInfoDlg == null) || !FeatureInfoDlg.isShowing()){ return; }
        FeatureInfoDlg.Grippie.OnMouseMoved(e);
      }
      public void mouseDragged(MouseEvent e)
      {
        if((FeatureInfoDlg == null) || !FeatureInfoDlg.isShowing()){ return; }
        FeatureInfoDlg.Grippie.OnMouseDragged(e);
      }
    });
    TablePane.addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e){ OnSize(e); }
    });
    addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        // A resize of this component ends the blocking that ChangeVisibility or
        // OnChangeFeatureFrame set.
        BlockFlag = false; // Jeder Resize-Event hebt die Blockade auf
      }
    });
  } // CCtrlFeatureInfo.jbInit

  public boolean GetBlockFlag(){ return BlockFlag; }

  /**
   * The dialog is created on first use and placed at Location only then. Every show adds this
   * component to the dialog's content pane again, which takes it out of its previous parent, and
   * packs the dialog. Hiding also returns focus to the main frame.
   */
  private void ShowDialog(boolean IsVisible)
  {
    if(IsVisible)
    {
      if(FeatureInfoDlg == null)
      {
        FeatureInfoDlg = new CDlgFeatureInfo(MainFrame,this);
        FeatureInfoDlg.setLocation(Location);
      }
      FeatureInfoDlg.getContentPane().add(this);
      FeatureInfoDlg.pack();
      FeatureInfoDlg.setVisible(true);
    }
    else if(FeatureInfoDlg != null)
    {
      FeatureInfoDlg.setVisible(false);
      MainFrame.RegainFocus();
    }
  }
  public synchronized boolean IsDocked(){ return Docked; }
  public synchronized boolean IsVisible(){ return Visible; }
  public boolean IsMarkingMode(){ return MarkMode; }
  /**
   * Applies stored layout values. Column widths and DockSize replace the defaults only when
   * positive, and FloatSize and Location only when non-null. A docked size keeps only the height,
   * with a width of 1. The flags are set directly, the preferred size follows the mode, and the
   * dialog is shown only for a visible floating panel.
   */
  public synchronized void SetStartup( boolean IsDocked, 
                                       boolean IsVisible, 
                                       int DockSize, 
                                       Dimension FloatSize, 
                                       Point Location,
                                       int ColW1,
                                       int ColW2 )
  {
    if(MainFrame.IsDiagMode()){ System.out.println("CtrlFeatureInfo ColW1="+ColW1+" ColW2="+ColW2); }
    if(ColW1 > 0){ ColW[0]=ColW1; }
    if(ColW2 > 0){ ColW[1]=ColW2; }
    if(DockSize > 0){ DockedSize = new Dimension(1,DockSize); }
    if(FloatSize != null){ FloatingSize = new Dimension(FloatSize); }
    if(Location != null){ this.Location = Location; }
    Visible = IsVisible;
    Docked = IsDocked;
    if(IsDocked()){ setPreferredSize(new Dimension(DockedSize)); }
    else          { setPreferredSize(new Dimension(FloatingSize)); }
    FeatureBar.UpdateFrameUI();
    MainFrame.UpdateFeaturesMenuState();
    ShowDialog(IsVisible() && !IsDocked());
  }
  
  /**
   * Once the pane has a width, the third column takes up the gap between the table's widest view
   * width and the sum of all three, but only if the result stays above Col2Pref. Example:
   * 260+112+120 = 492. A view width of 600 gives a FillW of 108, so the third column becomes 228.
   * A view width of 450 gives -42, and 78 is not above 120, so the column keeps 120.
   */
  protected void SetColumnHeaders()
  {
    int Width = 0;
    if((Width = TablePane.getWidth()) > 0)
    {
      int ColsW = ColW[0] + ColW[1] + ColW[2];
      int FillW = TableView.GetMaxViewWidth(TableView.getRowCount()) - ColsW;
      if((ColW[2] + FillW) > Col2Pref){ ColW[2] += FillW; }
    }
    TableView.SetColumnInfo(0,"Thema",ColW[0]);
    TableView.SetColumnInfo(1,"Ident",ColW[1]);
    TableView.SetColumnInfo(2,"Beschreibung",ColW[2]);
  } // CCtrlFeatureInfo.SetColumnHeaders
  
  /**
   * State 2 disables the search UI and enables the cancel button. Any other state reverses both;
   * the traffic light shows the state as given.
   */
  public void SetTrafficState(int State)
  {
    MainFrame.EnableSearchUI(State != 2);
    FeatureBar.SetState(State);
  }

  /**
   * Produces nine comma-separated values: docked height, floating height, floating width, docked
   * flag, visible flag, widths of the first two columns, and the location x and y. Right after
   * ResetSize, with column widths of 260 and 112, this gives 100,308,632,true,true,260,112,300,15.
   */
  public synchronized String GetProperties()
  {
    String Names = "";
    Names += String.valueOf(DockedSize.height);
    Names += ',';
    Names += String.valueOf(FloatingSize.height);
    Names += ',';
    Names += String.valueOf(FloatingSize.width);
    Names += ',';
    Names += String.valueOf(IsDocked()) + ',';
    Names += String.valueOf(IsVisible()) + ',';
    Names += String.valueOf(TableView.GetColumnWidth(0)) + ',';
    Names += String.valueOf(TableView.GetColumnWidth(1)) + ',';

    // Save the floating frame location
    if(FeatureInfoDlg != null){ Location = FeatureInfoDlg.getLocation(); }
    Names += String.valueOf(Location.x) + ',';
    Names += String.valueOf(Location.y);
    return Names;
  }

  /**
   * Counts rows under the SyncroData lock, so a count is never taken while a batch is being moved
   * into the table. The traffic-light tooltip uses it.
   */
  protected int GetResultObjCount()
  {
    int Result = 0;
    synchronized(SyncroData)
    {    
      Result = TableView.getRowCount();
    }
    return Result;
  }
  
  public int GetDetailWndCount()
  {
    int Result = 0;
    synchronized(DetailWindows)
    {
      Result = DetailWindows.size();
    }
    return Result;
  }
  
  /**
   * A null window is ignored, so callers can pass on whatever the detail call returned. Otherwise
   * the window is shown before it is recorded.
   */
  public void OnRememberDetailWindow(Window DetailWnd)
  {
    if(DetailWnd != null)
    { // A new DetailWindow is added to the list
      DetailWnd.setVisible(true);
      synchronized(DetailWindows)
      {
        DetailWindows.add(DetailWnd);
      }
    }
  }
  
  /**
   * Walks the list from the end, so removing by index never shifts an entry that has not been
   * visited yet. An empty list only beeps.
   */
  public void CloseDetailWindows()
  {
    synchronized(DetailWindows)
    {
      Window DetailWnd = null;
      int len = DetailWindows.size();
      if(len <= 0){ Toolkit.getDefaultToolkit().beep(); return; }
      for(int idx=len - 1; idx >= 0; idx--)
      {
        DetailWnd = (Window)DetailWindows.get(idx);
        DetailWindows.remove(idx);
        DetailWnd.dispose();
      }
    }
  }

  /**
   * Copies the table text only when rows exist; an empty table beeps instead.
   */
  public void ClipboardPutText()
  {
    if(TableView.getRowCount() > 0)
    {
      CMainFrame.ClipboardPutText(TableView.GetClipText(false));
    }
    else
    {
      Toolkit.getDefaultToolkit().beep();
    }
  }
  
/**
 * Set the default position and size of the feature bar
 */
  public void ResetSize()
  {
    Location     = new Point(DefLocX,DefLocY);
    FloatingSize = new Dimension(IniWf,IniHf);
    DockedSize   = new Dimension(IniWd,IniHd);
    setPreferredSize(new Dimension(DockedSize));
    if(FeatureInfoDlg != null){ FeatureInfoDlg.setLocation(Location); }
  }

  public void ClearFeatures()
  {
    ClearTable(true);
  }
  
  /**
   * Holds the Blinker lock so OnBlinkTimer cannot read a model row while the model is replaced.
   * BlinkIdx goes back to -1 and both icons turn off. Only when ClearExclusive is true are the
   * queue and the GeoID registry emptied too.
   */
  private void ClearTable(boolean ClearExclusive)
  {
    synchronized(Blinker)
    {
      BlinkIdx = -1;
      FeatureBar.SetZoomIcon(ZoomOff);
      FeatureBar.SetBlinkIcon(BlinkOff);
      UpdateTable(new DefaultTableModel(0,ModelCols),ClearExclusive);
    }
  }
  
  /**
   * Setting a new model brings all four columns back, so column 0 is hidden again before the
   * widths are applied. If the panel was hidden, it is made visible, and in docked mode the main
   * frame's feature frame is switched as well.
   */
  private void UpdateTable(TableModel Model,boolean ClearExclusive)
  {
    synchronized(SyncroData)
    {
      if(ClearExclusive)
      {
        SyncroData.clear();
        ClearUIdTableInfo();
      }
      TablePane.setVisible(false);
      TableView.setModel(Model);
      TableView.RemoveColumn(0);
      SetColumnHeaders();
      TablePane.setVisible(true);
      TableView.clearSelection();
      if(!IsVisible())
      {
        ChangeVisibility();
        if(IsDocked()){ MainFrame.ChangeFeaturesFrame(); }
      }
      TableView.requestFocus();
    }
  }
  
  /**
   * Only the description in slot 11 is compared. If old or new is null, or both are equal, nothing
   * changes. Otherwise the model row whose column 0 is this exact box, found by identity, gets the
   * new text in model column 3.
   */
  private void UpdateDescript(CObjectBox Box,Object Row[])
  {
    Object Org[] = (Object[])Box.Instance;
    String Desco = (String)Org[11];
    String Descr = (String)Row[11];
    if((Desco == null) || (Descr == null)){ return; }
    if(Desco.compareTo(Descr) == 0){ return; } // Nothing to do for same description
    TableModel Model = TableView.getModel();
    int idx=-1;
    int len = Model.getRowCount();
    for(int row=0; row<len; row++)
    {
      if(Model.getValueAt(row,0) != Box){ continue; }
      idx = row;
      break;
    }
    if(idx >= 0){ Model.setValueAt(Descr,idx,3); }
  }

  /**
   * Section caps how many new rows are taken, and ResultMode 1 first forgets every registered
   * GeoID so that all rows count as new. An unknown row becomes a four-column feature wrapped in a
   * new CObjectBox. A known row only replaces its box's data when its layer is editable or
   * dynamic. New features are queued as one batch, and a refresh is scheduled whenever something
   * was added or updated. Returns the number of new rows.
   */
  public int AddResultData(Object Data[][],int Section,int ResultMode)
  {
    int AddCount = 0;
    synchronized(SyncroData)
    {
      boolean Updated = false;
      if(ResultMode == 1){ ClearUIdTableInfo(); }
      ArrayList Exclusive = new ArrayList();

      Object Row[];
      Object ObjBox;
      CObjectBox Box;
      int len = Data.length;
      for(int idx=0; (idx < len) && (AddCount < Section); idx++)            // CAUTION: Ensure, that all objects belongs to the same Layer
      {
        Row = Data[idx];
        String GeoSvc = (String)Row[QryIdx];
        String LayerName = (String)Row[NamIdx];
        String FieldName = (String)Row[FldIdx];
        // A null GeoID turns into the string "null", the same key the remove action builds. So a
        // second row without GeoID in the same layer counts as already known.
        String GeoID = ""+(String)Row[GeoIdx];
        String MainKey = GeoSvc +':'+LayerName+':'+FieldName;
        Hashtable LayerObjects;
        if(((LayerObjects = (Hashtable)UIdTableInfo.get(MainKey)) == null)
          || ((ObjBox = LayerObjects.get(GeoID)) == null))
        { // New Data
          Object Feature[] = new Object[ModelCols];
          Feature[0] = new CObjectBox(Row);                           // Original row is added as underlying data
          Feature[1] = Row[9];                                                 // LayerInfo
          Feature[2] = Row[10];                                                // Ident
          Feature[3] = Row[11];                                                // Description
          Exclusive.add(Feature);
          if(LayerObjects == null)
          { // Create a new Hashtable for an additional layer key
            UIdTableInfo.put(MainKey,LayerObjects = new Hashtable());
          }
          LayerObjects.put(GeoID,Feature[0]);                         // Keep the object container for data updates
          AddCount++;
          continue;
        }
// Currently we modify existing data only for layers, which are defined editable, or dynamic
        CLayerInfo Layer = (CLayerInfo)Row[9];
        if((Layer.Editable) || (Layer.Dynamic))
        {
          Box = (CObjectBox)ObjBox;
          // Only a Section of 1 changes the visible description. The box receives the new row in
          // every case, so details and geometry reads see the new data.
          if(Section == 1){ UpdateDescript(Box,Row); }
          Box.Instance = Row;
          Updated = true;
        }
      } // for all data rows
      // Recounts from the queued list, which holds exactly the rows added in this call.
      if((AddCount = Exclusive.size()) > 0)
      {
        // toArray fills the outer array with the four-element feature arrays; the zero inner
        // length is never used.
        Object AddData[][] = new Object[Exclusive.size()][0];
        Exclusive.toArray(AddData);
        SyncroData.add(new CDataEntry(AddData,Section,ResultMode));
        Updated = true;
      }
      if(Updated)
      {
        SwingUtilities.invokeLater(new Runnable(){ public void run(){ OnChangeListData(); } });
      }
    }
    return AddCount;
  }
  
  /**
   * Empties each per-layer table before dropping the outer map, all under the SyncroData lock.
   */
  public void ClearUIdTableInfo()
  {
    Hashtable LayerTable;
    synchronized(SyncroData)
    {
      Enumeration nKeys = UIdTableInfo.keys();
      while(nKeys.hasMoreElements())
      {
        if((LayerTable = (Hashtable)UIdTableInfo.get((String)nKeys.nextElement())) == null){ continue; }
        LayerTable.clear();
      }
      UIdTableInfo.clear();
    }
  }

  /**
   * Toggles visibility and refreshes the menu state. Showing the panel sets BlockFlag. In floating
   * mode the dialog is shown or hidden here; in docked mode only the flag and the menu change.
   */
  public synchronized void ChangeVisibility()
  {
    Visible = !Visible;
    MainFrame.UpdateFeaturesMenuState();
    if(IsVisible()){ BlockFlag = true; }
    if(!IsDocked())
    { // Floating frame in a single dialog
      setPreferredSize(new Dimension(FloatingSize));
      ShowDialog(IsVisible());
    }
  }
  
  /**
   * The row's InfoService (QryIdx) selects an extern module through the main frame. If one is
   * found it builds the detail window, otherwise the main frame's generic info window is used.
   * Either result is shown and remembered. Any failure beeps and prints its stack trace.
   */
  public synchronized void OnShowDetails()
  {
    try {
      int SelRow = -1;
      if((SelRow = TableView.getSelectedRow()) < 0)
      {
        Toolkit.getDefaultToolkit().beep(); // Nothing selected
      }
      else
      {
        Object Row[] = GetModelRow(TableView.convertRowIndexToModel(SelRow));
        String InfoService = Row[QryIdx].toString();
        IExternModule Module;                           // The InfoService is used to locate the extern module
        if((Module = MainFrame.GetSelectionModule(InfoService)) != null)
        {
          OnRememberDetailWindow(Module.onShowDetails(GetObjectInfo(SelRow)));
        }
        else
        {
          OnRememberDetailWindow(MainFrame.ShowGenericInfo(GetObjectInfo(SelRow)));
        }
      }
    }
    catch(Throwable Throw)
    {
      Toolkit.getDefaultToolkit().beep();
      Throw.printStackTrace();
    }
  }
  
  /**
   * Builds an attribute table for every row whose QueryService and layer name match the selected
   * row, including that row itself. Slot 0 of each row holds name/value pairs. The selected row's
   * names fix the first column order, and a name found later is inserted at the position it has in
   * its own row. Example: A,B first and then A,C,B gives A,C,B. Missing values become empty
   * strings.
   */
  public synchronized void OnAttributeList()
  {
    try {
      int SelRow = -1;
      if((SelRow = TableView.getSelectedRow()) < 0)
      {
        Toolkit.getDefaultToolkit().beep(); // Nothing selected
      }
      else
      {
        Object Row[] = GetModelRow(TableView.convertRowIndexToModel(SelRow));
        Hashtable AttribNames = new Hashtable();
        ArrayList AttribList = new ArrayList();
        ArrayList ResultList = new ArrayList();
        Hashtable Item;
        Object Obj[] = (Object[])Row[0];                      // The first entry contains the attribute pairs
        String AttribName = null;
        for(int idx=0; idx<Obj.length; idx++)
        {
          AttribName = ((Object[])Obj[idx])[0].toString();
          if(AttribNames.get(AttribName) == null)
          {
            AttribNames.put(AttribName,"");
            AttribList.add(AttribName);
          }
        }
        CLayerInfo SourceInfo = (CLayerInfo)Row[9];
        String LayerName = SourceInfo.Name;
        String QueryService = SourceInfo.QueryService;
        int len = TableView.getModel().getRowCount();
        for(int row=0; row<len; row++)
        {
          Row = GetModelRow(row);
          CLayerInfo ItemInfo = (CLayerInfo)Row[9];
          if((QueryService.compareTo(ItemInfo.QueryService) != 0)
            || (LayerName.compareTo(ItemInfo.Name) != 0)){ continue; }
          Obj = (Object[])Row[0];
          Item = new Hashtable(Obj.length);
          for(int idx=0; idx<Obj.length; idx++)
          {
            Object Attrib[] = (Object[])Obj[idx];
            AttribName = Attrib[0].toString();
            if(AttribNames.get(AttribName) == null)
            {
              AttribNames.put(AttribName,"");
              AttribList.add(idx,AttribName);
            }
            ((Hashtable)Item).put(AttribName,(Object)Attrib);
          }
          ResultList.add(Item);
        }
        int AttribCount = AttribList.size();
        String Attribs[] = (String[])AttribList.toArray(new String[0]);
        Object AttributeList[][] = new Object[ResultList.size()][AttribCount];
        int len1 = ResultList.size();
        for(int row=0; row<len1; row++)
        {
          Item = (Hashtable)ResultList.get(row);
          for(int col=0; col<AttribCount; col++)
          {
            Object Attrib[] = (Object[])Item.get(Attribs[col]);
            AttributeList[row][col] = (Attrib == null)? "" : Attrib[1].toString();
          }
        }
        TableModel LayerModel = new DefaultTableModel(AttributeList,Attribs); 
        CDlgAttributeList DlgAttList = new CDlgAttributeList( MainFrame, LayerModel, 
                                                              SourceInfo.Sealed,
                                                              "Attributliste von Thema '"+SourceInfo.Text+"'" );
        DlgAttList.setVisible(true);
      }
    }
    catch(Throwable Throw)
    {
      Toolkit.getDefaultToolkit().beep();
      Throw.printStackTrace();
    }
  }
  
  /**
   * The diagnostics only print. When the module exists, even an empty ID string is passed on to
   * the owner dialog.
   */
  public synchronized void OnOwnerInfo()
  {
    try {
      if(AlbFlurIDs.length() == 0){ System.out.println("OnOwnerInfo: Empty AlbFlurIDs"); }
      if(AlbModule == null){ System.out.println("OnOwnerInfo: AlbModule not loaded"); }
      else { ((CModAlb)AlbModule).ShowDlgOwner(AlbFlurIDs); }
    }
    catch(Throwable Throw)
    {
      Throw.printStackTrace();
    }
  }

  /**
   * Opens a dialog for the selected row with a copy of its data; without a selection it only
   * beeps.
   */
  public synchronized void OnShowInfoText()
  {
    try {
      int SelRow = -1;
      if((SelRow = TableView.getSelectedRow()) < 0)
      {
        Toolkit.getDefaultToolkit().beep(); // Nothing selected
      }
      else
      {
        CDlgInfoText DlgInfoText = new CDlgInfoText(MainFrame,"Detail-Information abfragen",GetObjectInfo(SelRow));
        DlgInfoText.setVisible(true);
      }
    }
    catch(Throwable Throw)
    {
      Toolkit.getDefaultToolkit().beep();
      Throw.printStackTrace();
    }
  }

  /**
   * Turning blink mode on restarts Blinker and runs OnChangeTimer at once, so the icons and
   * BlinkIdx follow the current selection without waiting 520 ms. Turning it off stops the timer,
   * repaints the map and resets the blink icon.
   */
  public synchronized void OnChangeBlinkMode(boolean isActive)
  {
    BlinkMode = isActive;
    if(isActive)
    {
      Blinker.restart();
      if(TableView.getSelectedRow() < 0){ TableView.clearSelection(); }
      OnChangeTimer(new ActionEvent(this,0,"change"));
    }
    else
    {
      Blinker.stop();
      MainFrame.UpdateView();
      FeatureBar.SetBlinkIcon(BlinkOff);
    }
  }
  
  /**
   * The map is repainted so the main frame can draw the list objects according to the new mark
   * flag.
   */
  public void OnChangeMarkMode(boolean isActive)
  {
    MarkMode = isActive;
    MainFrame.UpdateView();
  }
  
  /**
   * If there is no envelope yet, OnChangeTimer refreshes the icons for the selection and the
   * envelope is requested once more. With a bounding box, the map zooms to it, naming the row's
   * map layer when known.
   */
  public void OnZoom()
  {
    CZoomInfo ZoomInfo;
    if((ZoomInfo = Envelope()) == null)
    {
      OnChangeTimer(new ActionEvent(this,0,"change"));
      ZoomInfo = Envelope();
    }
    if((ZoomInfo == null) || (ZoomInfo.BBox == null))
    {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    MainFrame.AreaZoom(ZoomInfo.BBox,true,ZoomInfo.MapLayerName);
  }
  
  /**
   * The box starts inverted at (max,max,-max,-max), so the first shape sets all four bounds. Boxes
   * (0,0,10,10) and (5,-2,20,8) give (0,-2,20,10). A bound still at its start means no row had a
   * shape, so the method beeps. The zoom-all icon is on only when every row contributed a shape.
   */
  public void OnZoomAll()
  {
    CRect AllBox = new CRect(Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE);
    boolean Complete = true;
    for(int idx=0; idx<TableView.getRowCount(); idx++)
    {
      try {
        CGeoShape GeoShape = null;
        if((GeoShape = GetValidShape(idx)) == null){ Complete = false; continue; }
        if(GeoShape.BBox.Pt1X < AllBox.Pt1X){ AllBox.Pt1X = GeoShape.BBox.Pt1X; }
        if(GeoShape.BBox.Pt1Y < AllBox.Pt1Y){ AllBox.Pt1Y = GeoShape.BBox.Pt1Y; }
        if(GeoShape.BBox.Pt2X > AllBox.Pt2X){ AllBox.Pt2X = GeoShape.BBox.Pt2X; }
        if(GeoShape.BBox.Pt2Y > AllBox.Pt2Y){ AllBox.Pt2Y = GeoShape.BBox.Pt2Y; }
      }
      catch(Throwable Throw){ Throw.printStackTrace(); }
    }
    if(   (AllBox.Pt1X >= Double.MAX_VALUE)
       || (AllBox.Pt1Y >= Double.MAX_VALUE)
       || (AllBox.Pt2X <= -Double.MAX_VALUE)
       || (AllBox.Pt2Y <= -Double.MAX_VALUE) )
    {
      Toolkit.getDefaultToolkit().beep();
      FeatureBar.SetZoomAllIcon(ZoomAllOff);
      return;
    }
    MainFrame.AreaZoom(AllBox,true,null);
    FeatureBar.SetZoomAllIcon(Complete? ZoomAllOn : ZoomAllOff);
  }
  
  /**
   * A click on the menu part of the link button opens nothing. Otherwise the first item of the
   * link menu is opened.
   */
  public void OnShowLink()
  {
    if(FeatureBar.IsLinkMenuClicked()){ return; } // Do nothing
    if(LinkMenu.getComponentCount() <= 0){ return; }
    MainFrame.ShowUrl(MainFrame.GetItemLink(LinkMenu.getComponent(0)));
  }


  /**
   * Events that are still adjusting are skipped. For the table's own selection model, the link
   * menu is rebuilt from the main frame's links for a copy of the selected row, and the
   * row-dependent buttons follow whether a row is selected. In blink mode, BlinkIdx becomes -1 and
   * Changer restarts, so OnChangeTimer later sees a changed row and forces a repaint.
   */
  public void valueChanged(ListSelectionEvent e)
  {
    if(e.getValueIsAdjusting()){ return; }
    if(e.getSource() == TableView.getSelectionModel())
    {
      int SelRow = TableView.getSelectedRow();
      LinkMenu.removeAll();
      FeatureBar.ShowLinkMenu(false);
      FeatureBar.EnableLinkButton(false);
      FeatureBar.EnableDetailsButton(SelRow >= 0);
      FeatureBar.EnableAttlistButton(SelRow >= 0);
      FeatureBar.EnableTextButton(SelRow >= 0);
      FeatureBar.EnableCopyButton(SelRow >= 0);
      FeatureBar.EnableBlendButton(SelRow >= 0);
      FeatureBar.EnableBufButton(SelRow >= 0);
      String[] Links = MainFrame.GetFeatureLinks(GetObjectInfo(SelRow));
      for(int idx=0; idx < Links.length; idx++)
      {
        JMenuItem Item = new JMenuItem(Links[idx]);
        Item.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            MainFrame.ShowUrl(MainFrame.GetItemLink(e.getSource()));
          }
        });
        LinkMenu.add(Item);
      }
      if(LinkMenu.getComponentCount() > 0)
      {
        FeatureBar.EnableLinkButton(true);
        FeatureBar.ShowLinkMenu(true);
      }
      TableView.requestFocusInWindow();
    }
    if(BlinkMode)
    {
      BlinkIdx = -1;                  // Force Timer restart
      Changer.restart();
    }
  } // CCtrlFeatureInfo.valueChanged

  protected void StopFeatureThread()
  {
    MainFrame.StopFeatureThread();
    MainFrame.SetStatusbarText("Abfrage wurde abgebrochen.",3);
  }

  /**
   * Takes a model index and returns the array inside the row's CObjectBox itself, not a copy.
   * Writes to it, as GetShape makes, change the stored row. A negative index gives null.
   */
  private Object[] GetModelRow(int ModelRowIndex)
  {
    if (ModelRowIndex >= 0)
    {
    	return (Object[]) ((CObjectBox) TableView.getModel().getValueAt(ModelRowIndex, 0)).Instance;
    }
    return null;
  }

  /**
   * Takes a view index and returns a new array with the same elements. Replacing an entry in the
   * result leaves the table row unchanged, but the element objects are shared. A negative index
   * gives null.
   */
  protected Object[] GetObjectInfo(int ViewRowIndex)
  {
    if (ViewRowIndex >= 0)
    {
    	Object RowInfo[] = GetModelRow(TableView.convertRowIndexToModel(ViewRowIndex));
      Object ObjectInfo[] = new Object[RowInfo.length];
      for(int col=0; col<RowInfo.length; col++){ ObjectInfo[col] = RowInfo[col]; }
      return ObjectInfo;
    }
    return null;
  }

  /**
   * GetShape runs first so that a geometry it can read is cached in the stored row, and the copy
   * returned afterwards already carries it at ShapeIdx.
   */
  public Object[] GetSelectedFeature()
  {
    try
    {
      int SelRow = TableView.getSelectedRow();
      if (SelRow < 0){ return null; }
      Object Row[] = GetModelRow(TableView.convertRowIndexToModel(SelRow));
      if ((Row != null) && (Row[0] != null))
      {
        GetShape(Row);
      }
      return GetObjectInfo(SelRow);
    }
    catch (Throwable Throw)
    {
      Throw.printStackTrace();
      return null;
    }
  }

  /**
   * Uses the cached shape when it is non-empty and has a bounding box. Otherwise, if the row has a
   * GeoID, the geometry is read through the main frame and stored back under the Blinker lock, but
   * only when it is non-empty with a box. An empty result is not cached, so the next call reads
   * again. Returns null when no usable shape exists.
   */
  private CGeoShape GetShape(Object Row[])
  {
    CGeoShape GeoShape = null;
    if (Row != null)                                          // Some info available?
    {
      Object Info;
      if ((Info = (Object) Row[ShapeIdx]) instanceof CGeoShape)
      { // The row data contains a shape
        GeoShape = (CGeoShape) Info;
        if (GeoShape.IsEmpty() || (GeoShape.BBox == null))
        {
          GeoShape = null;
        }
      }
      if ((GeoShape == null) && (Row[GeoIdx] != null)
          && ((GeoShape = ReadGeometry(Row)) != null))
      { // We have to update our row data
        if (!GeoShape.IsEmpty() && (GeoShape.BBox != null))
        {
          synchronized (Blinker)
          {
            Row[ShapeIdx] = (Object) GeoShape;
          }
        }
        else
        {
          GeoShape = null;
        }
      }
    }
    return GeoShape;
  }

  protected CGeoShape GetValidShape(int ViewRowIndex)
  {
    return GetShape(GetModelRow(TableView.convertRowIndexToModel(ViewRowIndex)));
  }
  
  /**
   * Returns null without a selected row or usable shape. Otherwise it carries the shape's box and,
   * when both are present, the name "mapservice:layer" built from slots 4 and 5.
   */
  protected CZoomInfo Envelope()
  {
    CZoomInfo Result = null;
    try
    {
      int SelRow;
      CGeoShape GeoShape;
      if(((SelRow = TableView.getSelectedRow()) < 0)
        || ((GeoShape = GetValidShape(SelRow)) == null)){ return null; }
      Object Row[] = GetModelRow(TableView.convertRowIndexToModel(SelRow));
      Object MapService = Row[MapIdx];
      Object LayerName = Row[NamIdx];
      Result = new CZoomInfo();
      Result.BBox = GeoShape.BBox;
      if((MapService != null)&&(LayerName != null))
      {
        Result.MapLayerName = (String)MapService +':'+ (String)LayerName;
      }
    }
    catch(Throwable Throw){ Throw.printStackTrace(); }
    return Result;
  }
  
  /**
   * Passes service, layer, type, object ID, field name and GeoID from the row to the main frame's
   * geometry reader. In diagnostic mode every slot of the row is printed first.
   */
  protected CGeoShape ReadGeometry(Object Row[])
  {
    if(Row != null)
    {
      String GeoSvc = (String)Row[QryIdx];
      String LayerName = (String)Row[NamIdx];
      String TypeName = (String)Row[TypIdx];
      String ArcID = (String)Row[IDIdx];
      String FieldName = (String)Row[FldIdx];
      String GeoID = (String)Row[GeoIdx];
      if(MainFrame.IsDiagMode())
      {
        for(int idx=0; idx < Row.length; idx++)
        {
          System.out.println("DataRow["+idx+"]="+Row[idx]);
        }
        System.out.println( "GeoSvc="+GeoSvc+" LayerName="+LayerName+" ArcID="+ArcID
                           +" FieldName="+FieldName+" GeoID="+GeoID);
      }
      return MainFrame.ReadGeometry(GeoSvc,LayerName,TypeName,ArcID,FieldName,GeoID);
    }
    return null;
  }

  /**
   * Without a selection, both the zoom and the blink icon turn off. A row without a usable shape
   * turns off blink, zoom and zoom-all. With a shape, the blink icon follows BlinkMode and zoom
   * turns on. The map repaints only when the model row differs from BlinkIdx, which valueChanged
   * forces by setting -1.
   */
  protected void OnChangeTimer(ActionEvent e)
  {
    int SelRow;
    CRect BBox = null;
    CGeoShape GeoShape = null;
    if((SelRow = TableView.getSelectedRow()) < 0)
    {
      FeatureBar.SetZoomIcon(ZoomOff);
      FeatureBar.SetBlinkIcon(BlinkOff);
      return;
    }
    if((GeoShape = GetValidShape(SelRow)) == null)
    {
      FeatureBar.SetBlinkIcon(BlinkOff);
    }
    else
    {
      if(BlinkMode){ FeatureBar.SetBlinkIcon(BlinkOn); }
      else { FeatureBar.SetBlinkIcon(BlinkOff); }
      int ModRow = TableView.convertRowIndexToModel(SelRow);
      if(BlinkIdx != ModRow)
      { // Blink object is changed
        MainFrame.UpdateView();      // Force repaint
        synchronized(Blinker)
        {
          BlinkIdx = ModRow;
        }
      }
      BBox = GeoShape.BBox;
    }
    if(BBox != null){ FeatureBar.SetZoomIcon(ZoomOn); }
    else            {
      FeatureBar.SetZoomIcon(ZoomOff);
      FeatureBar.SetZoomAllIcon(ZoomAllOff);
    }
  }
  
  /**
   * Draws only a shape already cached in the blink row; nothing is read here. A row whose geometry
   * was never read makes it pass null. The lock covers only the row access, not the drawing.
   */
  protected void OnBlinkTimer(ActionEvent e)
  {
    Object Row[];
    Object Info = null;
    CGeoShape GeoShape = null;
    synchronized(Blinker)
    {
      try
      {
        if (BlinkIdx >= 0)
        {
          Row = GetModelRow(BlinkIdx);
          if ((Info = (Object) Row[ShapeIdx]) instanceof CGeoShape)
          { // The row data contains a shape
            GeoShape = (CGeoShape) Info;
            if (GeoShape.IsEmpty() || (GeoShape.BBox == null))
            {
              GeoShape = null;
            }
          }
        }
      }
      catch(Throwable Throw){ Throw.printStackTrace(); }
    }
    MainFrame.DrawGeoShape(GeoShape);
  }
  
  /**
   * Keeps the module and shows the owner button disabled; it is enabled once OnExtractFlurIDs
   * finds IDs.
   */
  protected void InitOwnerButton(IExternModule Module)
  {
    try
    {
      AlbModule = Module;
      FeatureBar.EnableOwnerButton(false);
      FeatureBar.ShowOwnerButton(true);
    }
    catch(Throwable Throw)
    {
      Throw.printStackTrace();
    }
  } // CCtrlFeatureInfo.InitOwnerButton
  
  public Hashtable OnGetUIdListInfo()
  {
    Hashtable UIdListObjects = null;
    return UIdListObjects;
  }
  
  /**
   * Disables the owner button at once and extracts the IDs later on the event thread, so the
   * button stays off until the result is known.
   */
  protected void GetAlbFlurIDs()
  {
    if(AlbModule == null){ return; }
    FeatureBar.EnableOwnerButton(false);
    SwingUtilities.invokeLater(new Runnable(){ public void run(){ OnExtractFlurIDs(); } });
  }

  /**
   * Callers check AlbModule for null first; the cast needs it to be a CModAlb. Holding SyncroData
   * keeps the model from changing while the IDs are read.
   */
  protected void OnExtractFlurIDs()
  {
    synchronized(SyncroData)
    {
      try
      {
        AlbFlurIDs = ((CModAlb)AlbModule).GetFlurIDs(TableView.getModel());
        FeatureBar.EnableOwnerButton(AlbFlurIDs.length() > 0);
      }
      catch(Throwable Throw){ Throw.printStackTrace(); }
    }
  }
  
/**
 * Get the geometries of the contained shapes as a single CGeoShape,
 * if they intersect with the specified zoom rectangle.
 * @param GeoRect the rectangle to intersect with
 * @return the union of all intersecting geometries
 */
  protected CGeoShape GetSelectionShape(CRect GeoRect)
  {
    // Starts empty in the main frame's internal EPSG, so the result is an empty shape rather than
    // null when nothing intersects.
    CGeoShape GeoShape = new CGeoShape(MainFrame.GetInternEPSG());
    synchronized(SyncroData)
    { // Find all entries intersecting the GeoRect, and merge them to a multiShape
      Object[] Row;
      CGeoShape RowShape;
      final int ShapeIndex = ShapeIdx;
      TableModel Model = TableView.getModel();
      int len = Model.getRowCount();
      for (int row = 0; row < len; row++)
      {
        Row = (Object[]) ((CObjectBox) Model.getValueAt(row, 0)).Instance;
        // A row without a cached shape gets one read here, and GetShape stores it into this same
        // array, so the cast below sees it.
        if (Row[ShapeIndex] == null)
        {
          GetShape(Row);
        }
        if (((RowShape = (CGeoShape) Row[ShapeIndex]) != null)
            && (RowShape.BBox != null) && GeoRect.Intersects(RowShape.BBox))
        { // The item has an intersection with the GeoRect
          int max = RowShape.Shapes.size();
          for (int idx = 0; idx < max; idx++)
          {
            GeoShape.Add((CPolygon) RowShape.Shapes.get(idx));
          }
          int max1 = RowShape.Lines.size();
          for (int idx = 0; idx < max1; idx++)
          {
            GeoShape.Add((CLine) RowShape.Lines.get(idx));
          }
          int max2 = RowShape.Points.size();
          for (int idx = 0; idx < max2; idx++)
          {
            GeoShape.Add((CPoint)RowShape.Points.get(idx));
          }
        }
      }
    }
    return GeoShape;
  } // CCtrlFeatureInfo.GetSelectionShape
  
  /*
   * Called on the event thread after new result data was queued by AddResultData
   */
  protected void OnChangeListData()
  {
    synchronized(SyncroData)
    {
      try
      {
        // All queued batches are taken and the queue is emptied under the lock. A refresh that was
        // scheduled later finds nothing to add and only repeats the focus step.
        CDataEntry DataEntries[] = (CDataEntry[])SyncroData.toArray(new CDataEntry[0]);
        SyncroData.clear();
        MainFrame.ResetMarkerPath();
        TablePane.setVisible(false);
        for(CDataEntry Entry : DataEntries)
        {
          // A ResMode 1 batch clears the table, but not the GeoID registry, before it adds its
          // rows. Rows from earlier batches in this same loop are dropped too.
          if (Entry.ResMode == 1){ ClearTable(false); }
          TableView.AddData(Entry.Data);
          // When the view shows all four model columns after the addition, the CObjectBox column
          // is hidden again.
          if(TableView.getColumnCount() == ModelCols){ TableView.RemoveColumn(0); }
          SetColumnHeaders();                       // Realize the column widths after data additions
        }
        TablePane.setVisible(true);
        if((DataEntries.length > 0) && MainFrame.IsDiagMode())
        {
          Object Row[] = (Object[])((CObjectBox)DataEntries[0].Data[0][0]).Instance;
          System.out.println("CtrlFeatureInfo: "+DataEntries.length+" features added.");
          System.out.println("ID="+Row[IDIdx]);
          System.out.println("Name="+Row[NamIdx]);
          System.out.println("InfoSvc="+Row[QryIdx]);
          System.out.println("MapSvc="+Row[MapIdx]);
          System.out.println("IdField="+Row[FldIdx]);
          System.out.println("Ident="+Row[GeoIdx]);
        }
        // Runs after the current event, so selecting the first row fires valueChanged only once
        // the table holds the new rows.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            TableView.requestFocus();
            if((TableView.getRowCount() >= 1) && (TableView.getSelectedRow() < 0))
            { // Immediately after the query is done, we will select the first object
              TableView.setRowSelectionInterval(0,0);
            }
          }
        });
      }
      catch(Throwable T){ T.printStackTrace(); }
    }
  } // CCtrlFeatureInfo.OnChangeListData
  
  /**
   * After a header drag, each of the three columns whose width differs from ColW is stored. A new
   * description width also becomes Col2Pref, the floor SetColumnHeaders keeps for growing that
   * column.
   */
  protected void OnHeaderMouseReleased(MouseEvent e)
  {
    int Width = 0;
    int idx = 0;
    boolean WidthChanged = false;
    TableColumnModel ColumnModel = ((JTableHeader)e.getComponent()).getColumnModel();
    for(idx=0; idx<ModelCols-1; idx++)
    {
      if((Width = ColumnModel.getColumn(idx).getWidth()) == ColW[idx]){ continue; }
      ColW[idx] = Width;
      WidthChanged = true;
      if(idx == 2) // Remember the preferred width of the description column
      {
        Col2Pref = Width;
      }
    }
    if(WidthChanged){ SetColumnHeaders(); }
  } // CCtrlFeatureInfo.OnHeaderMouseReleased
  
  /**
   * In docked mode, when the main frame's feature state is set, the preferred height follows the
   * current height while the width stays; the result becomes DockedSize. In floating mode, the
   * actual size becomes FloatingSize.
   */
  protected void OnSize(ComponentEvent e)
  {
    SetColumnHeaders();  // Realize the column widths on every pane resize
    if((MainFrame != null) && IsDocked())
    {
      if(MainFrame.GetFeaturesState()){ setPreferredSize(new Dimension(getPreferredSize().width,getSize().height)); }
      DockedSize = new Dimension(getPreferredSize());
    }
    else{ FloatingSize = new Dimension(getSize()); }
  } // CCtrlFeatureInfo.OnSize
  
  /**
   * Switches between docked and floating with BlockFlag set until the next resize. The floating
   * dialog always shows both scroll bars, while the docked pane shows them as needed. The dialog
   * opens only when floating and the main frame's feature state is set.
   */
  public synchronized void OnChangeFeatureFrame()
  {
    BlockFlag = true;     // We block an unintended resize
    Docked = !Docked;
    setPreferredSize((IsDocked())? DockedSize : FloatingSize);
    FeatureBar.UpdateFrameUI();
    MainFrame.ChangeFeaturesFrame();
    TablePane.setHorizontalScrollBarPolicy(  IsDocked()
                                           ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                                           : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    TablePane.setVerticalScrollBarPolicy(    IsDocked()
                                           ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
                                           : ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    ShowDialog(!IsDocked() && MainFrame.GetFeaturesState());
  }
  
  /**
   * Result of Envelope: the bounding box to zoom to and an optional map layer name.
   */
  class CZoomInfo
  {
    CRect BBox = null;
    String MapLayerName = null;
  } // CCtrlFeatureInfo.CZoomInfo
  
  /**
   * One batch of new table rows with the Section and ResMode given to AddResultData. A ResMode of
   * 1 makes OnChangeListData clear the table first.
   */
  class CDataEntry
  {
    int Section = 0;
    int ResMode = 1;
    Object Data[][] = null;

    public CDataEntry(Object Data[][],int Section,int ResMode)
    {
      this.Data = Data;
      this.Section = Section;
      this.ResMode = ResMode;
    }
  } // CCtrlFeatureInfo.CDataEntry
  
  /**
   * Toolbar of the list. Its actions call back into the enclosing control, and buttons registered
   * in ButtonTips swap their tooltip when they change enabled state.
   */
  class CFeatureToolbar extends JToolBar
  {
    /**
     * Holds the tooltip for the enabled and the disabled state of one button.
     */
    class TwoTips
    {
      String Enabled = null;
      String Disabled = null;
      
      public TwoTips(String Enabled,String Disabled)
      {
        this.Enabled = Enabled;
        this.Disabled = Disabled;
      }
    }
    
    private CCtrlFeatureInfo MainCtrl;
    private Hashtable ButtonTips = null;

    private CTraffic Traffic = null;
    private CToolButton bankButton = null;
    private CToolButton copyButton = null;
    private CToolButton textButton = null;
    private CToolButton zoomButton = null;
    private CToolButton zoomAllButton = null;
    private CToolButton attlistButton = null;
    private CToolButton detailsButton = null;
    private CToolButton cancelButton = null;
    private CToolButton closeallButton = null;
    private CToolButton blendButton = null;
    private CToolButton bufferButton = null;
    private CToolButtonMenu linkButton = null;
    private CToggleButton frameButton = null;
    private CToggleButton blinkButton = null;
    private CToggleButton markButton = null;

    public CFeatureToolbar(CCtrlFeatureInfo Control)
    {
      MainCtrl = Control;
      try
      {
        jbInit();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    
    private void jbInit() throws Exception
    {
      setBorder(BorderFactory.createEtchedBorder());
      setFloatable(false);
      String Marked = " || Diese Funktion ist nur aktiv, wenn ein Objekt aus der Liste markiert ist";
      ButtonTips = new Hashtable();
      Dimension TrafficSize = new Dimension(24,26);
      Dimension SeparatSize = new Dimension(10,10);
      // The tooltip is computed on each request: none for an empty list, "Ein Objekt" for one row,
      // and otherwise the count followed by "Objekte".
      Traffic = new CTraffic(MainFrame.GetUIScaler())
      { // The tooltip text is generated on demand
        public String getToolTipText(MouseEvent e)
        {
          int Entries = GetResultObjCount();
          if(Entries == 0){ return null; }
          String Tip = Entries == 1? "Ein Objekt" : Entries+" Objekte";
          return Tip;
        }
      };
      ToolTipManager.sharedInstance().registerComponent(Traffic);
      Traffic.setPreferredSize(new Dimension(TrafficSize));
      Traffic.setMinimumSize(new Dimension(TrafficSize));
      Traffic.setMaximumSize(new Dimension(TrafficSize));
      ImageIcon ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_frame.gif"));
      frameButton = new CToggleButton(false,ToolIcon,"Rahmen ändern");
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_blinkoff.gif"));
      blinkButton = new CToggleButton(false,ToolIcon,"Blink Modus");
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_allmark.gif"));
      markButton = new CToggleButton(false,ToolIcon,"Listenobjekte markieren");
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_zoomoff.gif"));
      zoomButton = new CToolButton(ToolIcon,"Zum Objekt zoomen");
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_allzoomoff.gif"));
      zoomAllButton = new CToolButton(ToolIcon,"Zu allen Objekten zoomen");
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_attlist.gif"));
      // The disabled tooltip adds the Marked note, which says a list object must be selected.
      TwoTips TipInfo = new TwoTips("Attributliste erzeugen...","Attributliste erzeugen..."+Marked);
      attlistButton = new CToolButton(ToolIcon,TipInfo.Disabled);
      ButtonTips.put(attlistButton,TipInfo);
      attlistButton.setEnabled(false);
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_details.gif"));
      TipInfo = new TwoTips("Details anzeigen...","Details anzeigen..."+Marked);
      detailsButton = new CToolButton(ToolIcon,TipInfo.Disabled);
      ButtonTips.put(detailsButton,TipInfo);
      detailsButton.setEnabled(false);
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_link.gif"));
      linkButton = new CToolButtonMenu(ToolIcon,"Verknüpftes Dokument anzeigen");
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_cancel.gif"));
      cancelButton = new CToolButton(ToolIcon,"Aktive Abfrage abbrechen");
      cancelButton.setEnabled(false);
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_bank.gif"));
      TipInfo = new TwoTips("ALB Eigentümerabfrage der Flurstücke","ALB Eigentümerabfrage || Es konnten keine Flurstücke in der Liste gefunden werden");
      bankButton = new CToolButton(ToolIcon,TipInfo.Disabled);
      ButtonTips.put(bankButton,TipInfo);
      // Stays hidden until InitOwnerButton shows it for a loaded module.
      bankButton.setVisible(false);
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_text.gif"));
      TipInfo = new TwoTips("Detail Information in Zwischenablage kopieren...","Detail Information in Zwischenablage kopieren..."+Marked);
      textButton = new CToolButton(ToolIcon,TipInfo.Disabled);
      ButtonTips.put(textButton,TipInfo);
      textButton.setEnabled(false);
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_copy.gif"));
      TipInfo = new TwoTips("Aktuelle Abfrageliste in Zwischenablage kopieren","Aktuelle Abfrageliste in Zwischenablage kopieren"+Marked);
      copyButton = new CToolButton(ToolIcon,TipInfo.Disabled);
      ButtonTips.put(copyButton,TipInfo);
      copyButton.setEnabled(false);
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_closeall.gif"));
      closeallButton = new CToolButton(ToolIcon,"Alle Detailfenster schließen");
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_blend.gif"));
      TipInfo = new TwoTips("Überschneidungen...","Überschneidungen..."+Marked);
      blendButton = new CToolButton(ToolIcon,TipInfo.Disabled);
      ButtonTips.put(blendButton,TipInfo);
      blendButton.setEnabled(false);
      ToolIcon = new ImageIcon(CMainFrame.class.getResource("res_buf_cnf.gif"));
      TipInfo = new TwoTips("Puffergrösse...","Puffergrösse..."+Marked);
      bufferButton = new CToolButton(ToolIcon,TipInfo.Disabled);
      ButtonTips.put(bufferButton,TipInfo);
      bufferButton.setEnabled(false);
      add(Traffic);
      Traffic.setBorder(BorderFactory.createEtchedBorder());
      add(cancelButton);
      add(frameButton);
      addSeparator(SeparatSize);
      add(detailsButton);
      addSeparator(SeparatSize);
      add(blinkButton);
      add(markButton);
      add(zoomButton);
      add(zoomAllButton);
      addSeparator(SeparatSize);
      add(attlistButton);
      add(linkButton);
      addSeparator(SeparatSize);
      add(bankButton);
      add(textButton);
      add(copyButton);
      add(closeallButton);
      // Blend and buffer buttons are always created so the Enable calls work, but they are only
      // added to the bar for a user enabled for "HiBlender".
      if(MainFrame.IsUserEnabledFor("HiBlender",true))
      {
        addSeparator(SeparatSize);
        add(blendButton);
        add(bufferButton);
      }
      // ---------------------------- ActionListener -------------------------------
      frameButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionChangeFrame(ev); } });
      detailsButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionShowDetails(ev); } });
      attlistButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionAttributeList(ev); } });
      linkButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionShowLink(ev); } });
      blinkButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionBlinkModus(ev); } });
      markButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionMarkModus(ev); } });
      zoomButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionZoomTo(ev); } });
      zoomAllButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionAllZoomTo(ev); } });
      cancelButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionCancel(ev); } });
      bankButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionOwnerInfo(ev); } });
      textButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionInfoText(ev); } });
      copyButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionCopy(ev); } });
      closeallButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionCloseAll(ev); } });
      blendButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionBlend(ev); } });
      bufferButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent ev){ ActionBufConf(ev); } });
    } // CFeatureToolBar.jbInit
    
    public void UpdateFrameUI()
    {
      frameButton.setSelected(MainCtrl.IsDocked());
    } // CFeatureToolbar.UpdateFrameUI
    
    /**
     * Only state 2 enables the cancel button; the traffic light receives every state.
     */
    public void SetState(int State)
    {
      Traffic.SetState(State);
      cancelButton.setEnabled(State == 2);
    }
    
    /**
     * Icons are compared by identity, so setIcon runs only when a different icon instance is
     * passed.
     */
    public void SetZoomIcon(ImageIcon Icon)
    {
      if(zoomButton.getIcon() != Icon){ zoomButton.setIcon(Icon); }
    }
    
    public void SetZoomAllIcon(ImageIcon Icon)
    {
      if(zoomAllButton.getIcon() != Icon){ zoomAllButton.setIcon(Icon); }
    }
    
    public void SetBlinkIcon(ImageIcon Icon)
    {
      if(blinkButton.getIcon() != Icon){ blinkButton.setIcon(Icon); }
    }
    
    public void ShowOwnerButton(boolean Visible)
    {
      bankButton.setVisible(Visible);
    }

    public boolean IsButtonEnabled(AbstractButton Button)
    {
      return Button.isEnabled();
    }
    
    /**
     * Acts only on a real change of state. A button without TwoTips keeps its tooltip and just
     * changes state.
     */
    private void EnableButton(AbstractButton Button,boolean Enabled)
    { // Only update button and tooltip, if the state changes
      if(Button.isEnabled() != Enabled)
      {
        TwoTips TipInfo = (TwoTips)ButtonTips.get(Button);
        if(TipInfo != null){ Button.setToolTipText(Enabled? TipInfo.Enabled : TipInfo.Disabled); }
        Button.setEnabled(Enabled);
      }
    }
    public void EnableOwnerButton(boolean Enabled){ EnableButton(bankButton,Enabled); }
    public void EnableAttlistButton(boolean Enabled){ EnableButton(attlistButton,Enabled); }
    public void EnableDetailsButton(boolean Enabled){ EnableButton(detailsButton,Enabled); }
    public void EnableTextButton(boolean Enabled){ EnableButton(textButton,Enabled); }
    public void EnableCopyButton(boolean Enabled){ EnableButton(copyButton,Enabled); }
    public void EnableBlendButton(boolean Enabled){ EnableButton(blendButton,Enabled); }
    public void EnableBufButton(boolean Enabled){ EnableButton(bufferButton,Enabled); }

    public boolean IsLinkMenuClicked(){ return linkButton.IsMenuClicked(); }
    public void EnableLinkButton(boolean Enabled){ linkButton.setEnabled(Enabled); }
    public void ShowLinkMenu(boolean Visible){ linkButton.ShowMenu(Visible); }
    public void ShowLinkMenu(boolean Visible,JPopupMenu NewMenu){ linkButton.ShowMenu(Visible,NewMenu); }
    
    public void ActionChangeFrame(ActionEvent e){ MainCtrl.OnChangeFeatureFrame(); }
    public void ActionAttributeList(ActionEvent e){ MainCtrl.OnAttributeList(); }
    public void ActionShowDetails(ActionEvent e){ MainCtrl.OnShowDetails(); }
    /**
     * Same guard as OnShowLink: a click on the menu part does not open the first link.
     */
    public void ActionShowLink(ActionEvent e){ if(!linkButton.IsMenuClicked()){ MainCtrl.OnShowLink(); } }
    public void ActionBlinkModus(ActionEvent e){ MainCtrl.OnChangeBlinkMode(blinkButton.isSelected()); }
    public void ActionMarkModus(ActionEvent e){ MainCtrl.OnChangeMarkMode(markButton.isSelected()); }
    public void ActionZoomTo(ActionEvent e){ MainCtrl.OnZoom(); }
    public void ActionAllZoomTo(ActionEvent e){ MainCtrl.OnZoomAll(); }
    public void ActionCancel(ActionEvent e){ MainCtrl.StopFeatureThread(); }
    public void ActionOwnerInfo(ActionEvent e){ MainCtrl.OnOwnerInfo(); }
    public void ActionInfoText(ActionEvent e){ MainCtrl.OnShowInfoText(); }
    public void ActionCopy(ActionEvent e){ MainCtrl.ClipboardPutText(); }
    public void ActionCloseAll(ActionEvent e){ MainCtrl.CloseDetailWindows(); }
    /**
     * Needs a selected row with a usable geometry, and then passes a copy of the row and its shape
     * on to the blend step. Otherwise nothing happens, and errors are printed.
     */
    public void ActionBlend(ActionEvent e)
    {
      try
      {
        int SelRow = -1;
        CGeoShape GeoShape = null;        // The shape of the selected object
        if( ((SelRow = TableView.getSelectedRow()) >= 0)
          && ((GeoShape = GetValidShape(SelRow)) != null) )
        {
          MainFrame.OnBlendWithLayers(GetObjectInfo(SelRow),GeoShape);
        }
      }
      catch(Throwable Throw){ Throw.printStackTrace(); }
    } // CFeatureToolBar.ActionBlend
    
    /**
     * Buffering starts only when the main frame accepts the selected shape as the buffer source.
     */
    public void ActionBufConf(ActionEvent e)
    {
      int RowIndex;
      CGeoShape GeoShape = null;
      if( ((RowIndex = TableView.getSelectedRow()) >= 0)
        && ((GeoShape = GetValidShape(RowIndex)) != null) )
      {
        if(MainFrame.SetShapeBuffer(GeoShape))
        {
          MainFrame.StartShapeBuffering(GeoShape);
        }
      }
    } // CFeatureToolBar.ActionBufConf
  } // CCtrlFeatureInfo.CFeatureToolbar

  /**
   * Non-modal dialog owned by the main frame's top-level frame. Closing it only hides it and asks
   * the main frame to switch the features off, so the control keeps its state.
   */
  class CDlgFeatureInfo extends JDialog
  {
    protected CDialogExtender DlgExt = null;
    private CCtrlFeatureInfo Control = null;
    protected CGrippie Grippie = null;
    
    public CDlgFeatureInfo(CMainFrame MainFrame,CCtrlFeatureInfo Control)
    {
      super(MainFrame.GetToplevelFrame(),"Abfrageliste",false);
      try {
        this.Control = Control;
        DlgExt = new CDialogExtender(MainFrame,this,"res_features.gif");
        ImageIcon ImgGrippie = DlgExt.UIScaler.GetScaledIcon(new ImageIcon(getClass().getResource("res_grippie.gif")));
        // The grippie sits on the table's scroll pane, whose listeners in the outer jbInit paint
        // it and pass it mouse events while this dialog shows.
        Grippie = new CGrippie(Control.TablePane,this,ImgGrippie);
        jbInit();
      }
      catch(Throwable Throw){ Throw.printStackTrace(); }
    }
    
    void jbInit() throws Exception
    {
      setResizable(true);
      // Leaves 8 pixels of width and 26 of height beyond the control's own minimum.
      setMinimumSize(new Dimension(Control.getMinimumSize().width + 8
                                  ,Control.getMinimumSize().height + 26));
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent e){ MainFrame.SwitchFeatures(); }
      });
    }
  } // CCtrlFeatureInfo.CDlgFeatureInfo
  
  /**
   * Key action that opens the details of the selected row when Enter is pressed in the table.
   */
  class DetailEnterEvent extends AbstractAction
  {
    CCtrlFeatureInfo MainCtrl = null;
    
    public DetailEnterEvent(CCtrlFeatureInfo Control)
    {
      MainCtrl = Control;
    }
    public void actionPerformed(ActionEvent e)
    {
      MainCtrl.OnShowDetails();
    }
  } // CCtrlFeatureInfo.DetailEnterEvent
  
} // CCtrlFeatureInfo
