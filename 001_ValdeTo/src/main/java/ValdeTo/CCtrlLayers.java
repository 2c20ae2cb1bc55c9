/*
 * Builds and runs a checkbox tree of map layers: a background thread (run, ReadLayers, BuildTree)
 * turns the capabilities DOM from MainFrame into CheckNode objects, then OnInitialUpdate, queued
 * to the event thread, mounts the search toolbar, the scrolled tree and the title search bar.
 * Checkbox clicks go through NodeSelectionListener to CheckNode.SetOverLayerState, which spreads
 * the state up and down the tree; a one-shot timer then runs UpdateAction to redraw map and
 * legend, or in passive mode only sets UpdateMark. User-added WMS and local layers live under two
 * base nodes; AdjustPriority numbers them above the highest exclusive raster priority, and drag
 * and drop reorders them. Queries such as GetLayerInfo and FindNode walk the tree while holding
 * the TreeRenderer monitor, and the whole component can sit docked or inside a floating
 * CDlgFloatLayers dialog.
 */
package ValdeTo;

import TalveLin.CDlgConfigureLayer;
import TalveLin.CDlgImportLayer;
import TalveLin.CLocaLib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Position;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//##################################################################
//#
//# LayerTree controller
//#
//###################################################################

public class CCtrlLayers extends JComponent
                         implements Runnable,
                                    TreeWillExpandListener,
                                    TreeSelectionListener
{
  //=================================================
  //
  // Mitglieder
  //
  //=================================================

  private CMainFrame MainFrame = null;
  /**
   * Top toolbar with the frame and mode toggles and the content search field; built in jbInit but
   * only added to the layout in OnInitialUpdate.
   */
  private CLayersToolbar Layersbar = null;
  /**
   * Bottom toolbar that searches node titles; it only gets the tree through SetLayersTree in
   * OnInitialUpdate.
   */
  private CLayerSearch LayerSearch = null;
  /**
   * Floating dialog, created on first need by ShowDialog and reused afterwards; null while the
   * control has never floated.
   */
  private CDlgFloatLayers LayersDlg = null;
  /**
   * Assigned by ReadLayers on the background thread, so it is null until the build finishes;
   * GetPane returns this field.
   */
  private JTree LayersTree = null;
  /**
   * Created in OnInitialUpdate; OnChangeLayersFrame checks it for null because docking can be
   * toggled before the tree is mounted.
   */
  private JScrollPane TreeScroll = null;
  /**
   * Hidden root built by BuildTree; its direct children are the top-level groups, the local base
   * node and the WMS base node.
   */
  private CheckNode RootNode = null;

  /**
   * Parent nodes for user-added layers, set through AppendWmsBaseNode and AppendLocaBaseNode; the
   * popup menus, the transfer handler, TreeCrawler and AdjustPriority all compare nodes against
   * these two references.
   */
  protected CheckNode WmsBaseNode = null;
  protected CheckNode LocaBaseNode = null;

  /**
   * Single renderer reused for every row; it also serves as the lock object for tree reads and
   * writes, so it must exist before the build thread starts in jbInit.
   */
  private CheckRenderer TreeRenderer = null;

  /**
   * Last known dialog position and the remembered floating and docked sizes; ResetSize fills them
   * with the defaults, OnSize and SetStartup update them.
   */
  private Point Location = null;
  private Dimension FloatingSize = null;
  private Dimension DockedSize = null;

  /**
   * AutoUpdate true means a checkbox change triggers a redraw through the timer; when false,
   * UpdateMark records that a redraw is owed and SetUpdateMode replays it.
   */
  private boolean AutoUpdate = true;
  private boolean UpdateMark = false;
  /**
   * Switched off during CheckPreSelection so that vetoed expansions caused by programmatic
   * selection do not beep.
   */
  private boolean ExpandBeep = true;
  private boolean Docked = true;

  /**
   * LayerIcons maps "MapSvc:Name" to a symbol icon and is filled in AddLayer; MapSvcList collects
   * every map service name seen in the capabilities, seeded with "StdServer".
   */
  private Hashtable LayerIcons = null;
  private Hashtable MapSvcList = null;

  /**
   * Highest priority of any exclusive raster layer read from the capabilities; -1 means none was
   * found. BuildTree resets it and AdjustPriority places client layers directly above it.
   */
  private int TopRasterPrio = -1;

  /**
   * Defaults used by ResetSize: docked size 221 by 132, floating size 277 by 386, and the floating
   * dialog's start position.
   */
  private int DefLocX = 15, DefLocY = 261,             // Startposition und Startgrößen
              IniWd = 221, IniHd = 132, 
              IniWf = 277, IniHf = 386;

  private String SelectedWms = null;

  /**
   * Type bits are combined in one int: for example Vektor|Linie = 9 picks the line icon in
   * GetScaledClientIcon, and MultiRaster only counts together with Raster, so Raster|MultiRaster =
   * 258 is a multi raster while 256 alone is not.
   */
  public static final int Vektor   = 1,                // Layertypbits
                          Raster   = 2,
                          Punkt    = 4,
                          Linie    = 8,
                          Fläche   = 16,
                          MultiRaster = 256;

  /**
   * Mask bits read by CheckNode.SetInfo; BitExpand and BitCheck switch the feature off (a mask of
   * 3 yields a node that can neither expand nor be checked), while the other bits switch their
   * flag on.
   */
  public static final int BitExpand  = 1,              // Layermaskenbits
                          BitCheck   = 2,
                          BitEdit    = 4,
                          BitFilter  = 8,
                          BitDynamic = 16,
                          BitSealed  = 32;

  //###########################################
  // Mitgliedsobjekte innerhalb Controlklasse
  //###########################################
  class CInfoObj
  {
    /**
     * Result holder for the recursive node searches; TreeNode stays null when nothing matches, and
     * once set it stops both recursions.
     */
    public CheckNode TreeNode = null;
    public String VisLayers = "";
  }

  /**
   * Command passed down ParseCmdTree; with Nop the walk visits every node without changing
   * anything, with Clear it resets selection flags.
   */
  class CCmdObj
  {
    public static final int Nop = 0;
    public static final int Clear = 1;
    public int Cmd = 0;
  }

  //##################################
  //
  // Layer-Toolbar für den oberen Bereich
  //
  //##################################

  class CLayersToolbar extends JToolBar
  {
    /**
     * Back reference used by the listeners to reach the controller's actions.
     */
    private CCtrlLayers MainCtrl;
    /**
     * Scaled icons swapped onto modeButton when the update mode is toggled; the button starts with
     * an unscaled icon from the same resource.
     */
    private ImageIcon activeIcon = null,
                      passiveIcon = null;
    private CToggleButton frameButton = null,
                          modeButton = null;
    private JPopupMenu searchMenu = null;
    private JMenuItem searchInfo = null;
    private CToolButtonMenu searchButton = null;
    /**
     * Placeholder text and color; the gray foreground also acts as the flag for "placeholder
     * shown", compared by reference against the Color.gray constant.
     */
    private final String emptyText = "Inhalt suchen...";
    private final Color  emptyColor = Color.gray;
    private Font searchFont = null;
    private Font emptyFont = null;
    private JTextField searchField = null;

    /**
     * Errors during jbInit are only printed, so the toolbar may remain partly built.
     */
    public CLayersToolbar(CCtrlLayers mainCtrl)
    {
      MainCtrl = mainCtrl;
      try
      {
        jbInit();
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
    }

    /**
     * Builds the buttons, the search field with its placeholder behavior and all listeners.
     */
    private void jbInit() throws Exception
    {
       this.setBorder(BorderFactory.createEtchedBorder());
       this.setFloatable(false);

       // Reads MainFrame from the enclosing controller; the outer constructor assigns it before
       // jbInit creates this toolbar.
       CUIScaler Scaler = MainFrame.GetUIScaler();
       activeIcon = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_active.gif")));
       passiveIcon = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_passive.gif")));

       ImageIcon toolIcon = new ImageIcon(CMainFrame.class.getResource("res_frame.gif"));
       frameButton = new CToggleButton(false,toolIcon,"Rahmen ändern");
       toolIcon = new ImageIcon(CMainFrame.class.getResource("res_active.gif"));
       modeButton = new CToggleButton(false,toolIcon,"Aktiver Modus");
       toolIcon = new ImageIcon(CMainFrame.class.getResource("res_search.gif"));
       searchButton = new CToolButtonMenu(toolIcon,"Suche in den sichtbaren Themen starten");
       // searchMenu is assigned inside the argument, so it is non-null when the help item is added
       // to it below.
       searchButton.ShowMenu(false,searchMenu = new JPopupMenu());
       searchButton.setMaximumSize(new Dimension(36,22));

       toolIcon = new ImageIcon(CMainFrame.class.getResource("res_about.gif"));
       searchMenu.add(searchInfo = new JMenuItem("Anleitung für Suche",toolIcon));

       // Eingabefeld zeigt im leeren Zustand einen grauen Hinweistext
       searchField = new JTextField();
       searchField.setMaximumSize(new Dimension(180, 22));  
       searchField.setMinimumSize(new Dimension(30, 22));
       searchField.setToolTipText("Eingabefeld für Suchkriterium");          
       searchField.setForeground(emptyColor);
       searchFont = searchField.getFont();
       emptyFont = searchFont.deriveFont(Font.ITALIC);
       searchField.setFont(emptyFont);
       searchField.setText(emptyText);
       // While the placeholder is shown, every caret move is pinned to position 0, so a click
       // cannot place the caret inside the hint text.
       searchField.setCaret(new DefaultCaret()
       {
         public void setDot(int dot,Position.Bias dotBias)
         {
           if (getComponent().getForeground() == emptyColor)
             {super.setDot(0,Position.Bias.Forward);}
           else
             {super.setDot(dot,dotBias);}
         }
         public void moveDot(int dot,Position.Bias dotBias)
         {
           if (getComponent().getForeground() == emptyColor)
             {super.moveDot(0,Position.Bias.Forward);}
           else
             {super.moveDot(dot,dotBias);}
         }
       });

       // Left-to-right order: frame toggle, mode toggle, a 10 pixel gap, the search field and the
       // search button.
       this.add(frameButton);                         // LayerToolbarfelder aufnehmen
       this.add(modeButton);
       this.addSeparator(new Dimension(10,10));
       this.add(searchField);
       this.add(searchButton);

       frameButton.addActionListener(new ActionListener()
       {
         public void actionPerformed(ActionEvent e)
         {
           MainCtrl.OnChangeLayersFrame();
         }
       });

       // Starts selected to match AutoUpdate being true initially.
       modeButton.setSelected(true);
       modeButton.addActionListener(new ActionListener() // aktiver/passiver Aktualisierungsmodus
       {
         public void actionPerformed(ActionEvent e)
         {
           if (modeButton.isSelected())
           {
             modeButton.setIcon(activeIcon);
             modeButton.setToolTipText("Aktiver Modus");
             MainCtrl.SetUpdateMode(true);
           }
           else
           {
             modeButton.setIcon(passiveIcon);
             modeButton.setToolTipText("Passiver Modus");
             MainCtrl.SetUpdateMode(false);
           }
         }
       });

       // Enter (char 10) starts the search before the placeholder check, so Enter on the
       // placeholder searches with an empty query; any other first key clears the hint and
       // restores the normal font and black color, so the typed character lands in an empty field.
       searchField.addKeyListener(new KeyAdapter()
       {
         public void keyPressed(KeyEvent e)
         {
           if (e.getKeyChar() == (char)10)
             {StartSearch();}

           if (searchField.getForeground() == emptyColor)
           {
             searchField.setText("");
             searchField.setFont(searchFont);
             searchField.setForeground(Color.black);
           }
         }
         // Once the last character is deleted the placeholder returns, which also turns the gray
         // flag back on.
         public void keyReleased(KeyEvent e)
         {
           if (searchField.getText().length() == 0)
           {
             searchField.setForeground(emptyColor);
             searchField.setFont(emptyFont);
             searchField.setText(emptyText);
           }
         }
       });

       searchInfo.addActionListener(new ActionListener()
       {
         public void actionPerformed(ActionEvent e)
         {
           CMainFrame MainFrame = MainCtrl.GetMainFrame();
           // The help document is loaded from the code base of the application.
           MainFrame.ShowUrl(MainFrame.GetCodeBase()+"searchInfo.pdf");
         }
       });

       searchButton.addActionListener(new ActionListener()
       {
         public void actionPerformed(ActionEvent e)
         {
           // The search starts only when IsMenuClicked reports false.
           if (!searchButton.IsMenuClicked())
             {StartSearch();}
         }
       });

    }

    /**
     * Sends an empty query while the placeholder is shown, so the hint text never becomes a search
     * term.
     */
    protected void StartSearch()
    {
      MainCtrl.DirectSearch((searchField.getForeground() == emptyColor)?"":searchField.getText());
    }

    /**
     * Registers or removes the search field with the main frame's MouseTextExt.
     */
    public void EnableSearchMouseText(CMainFrame MainFrame,boolean Enabled)
    {
      if (Enabled)
        {MainFrame.MouseTextExt.AddFeature(searchField);}
      else
        {MainFrame.MouseTextExt.RemoveFeature(searchField);}
    }

    public void EnableSearchUI(boolean Enabled)
    {
      searchButton.setEnabled(Enabled);
    }

    //===============================================
    //
    // Updatefunktionen
    //
    //===============================================
    public void UpdateFrameUI()
    {
      // Keeps the frame toggle in step with the docked state after SetStartup or
      // OnChangeLayersFrame.
      frameButton.setSelected(MainCtrl.IsDocked());
    }

  }

  //##################################
  //
  // Layer Suchtoolbar für den unteren Bereich
  //
  //##################################
  class CLayerSearch extends JToolBar
  {
    /**
     * Title search bar: searches node titles in preorder with wrap-around, downward with +1 and
     * upward with -1, and selects the first hit.
     */
    private CCtrlLayers MainCtrl;
    /**
     * Tree to search; null until SetLayersTree runs, and then GetSelectedNode, GetFirstNode and
     * GetLastNode all return null.
     */
    private JTree LayersTree = null;           // Suchbaum
    /**
     * Last hit, used as the start point when nothing is selected so repeated searches continue
     * from the previous hit.
     */
    private TreeNode StartNode = null;
    private final String emptyText = "Thema suchen...";
    private final Color emptyColor = Color.gray;
    private Font titleFont = null;
    private Font emptyFont = null;
    private JTextField textTitle = null;
    private JButton dnButton = null;
    private JButton upButton = null;

    /**
     * Errors during jbInit are only printed, so the bar may remain partly built.
     */
    public CLayerSearch(CCtrlLayers mainCtrl)
    {
      MainCtrl = mainCtrl;
      try
      {
        jbInit();
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
    }

    private void jbInit() throws Exception
    {
       this.setBorder(BorderFactory.createEtchedBorder());
       this.setFloatable(false);

       textTitle = new JTextField();
       textTitle.setMaximumSize(new Dimension(280,22));
       textTitle.setMinimumSize(new Dimension(30,22));
       textTitle.setToolTipText("Eingabefeld für teilqualifizierten Titel");          
       textTitle.setForeground(emptyColor);
       titleFont = textTitle.getFont();
       emptyFont = titleFont.deriveFont(Font.ITALIC);
       textTitle.setFont(emptyFont);
       textTitle.setText(emptyText);
       // Same caret pinning as the content search field: while gray, the caret stays at position
       // 0.
       textTitle.setCaret(new DefaultCaret()
       {
         public void setDot(int dot,Position.Bias dotBias)
         {
           if (getComponent().getForeground() == emptyColor)
             {super.setDot(0,Position.Bias.Forward);}
           else
             {super.setDot(dot,dotBias);}
         }
         public void moveDot(int dot,Position.Bias dotBias)
         {
           if (getComponent().getForeground() == emptyColor)
             {super.moveDot(0,Position.Bias.Forward);}
           else
             {super.moveDot(dot,dotBias);}
         }
       });

       ImageIcon Icon = new ImageIcon(CMainFrame.class.getResource("res_dn.png"));
       dnButton = new JButton(Icon);
       dnButton.setToolTipText("Suche abwärts");
       dnButton.setBorder(null);

       Icon = new ImageIcon(CMainFrame.class.getResource("res_up.png"));
       upButton = new JButton(Icon);
       upButton.setToolTipText("Suche aufwärts");
       upButton.setMargin(new Insets(0,0,0,0));
       upButton.setBorder(null);

       this.add(textTitle);
       this.addSeparator(new Dimension(8,8));      
       this.add(dnButton);
       this.add(upButton);

       textTitle.addKeyListener(new KeyAdapter()
       {
         public void keyPressed(KeyEvent e)
         {
           // The search is queued with invokeLater, so it runs after this listener returns and
           // sees the text and color changes made just below.
           if (e.getKeyChar() == (char)10)
           {
             SwingUtilities.invokeLater(new Runnable()
             {
               public void run() {SearchNode(+1);}
             });
           }

           if (textTitle.getForeground() == emptyColor)
           {
             textTitle.setText("");
             textTitle.setFont(titleFont);
             textTitle.setForeground(Color.black);
           }
         }

         // Restores the placeholder once the field becomes empty.
         public void keyReleased(KeyEvent e)
         {
           if (textTitle.getText().length() == 0)
           {
             textTitle.setForeground(emptyColor);
             textTitle.setFont(emptyFont);
             textTitle.setText(emptyText);
           }
         }
       });

       // Down steps with +1 through getNextNode, up steps with -1 through getPreviousNode.
       dnButton.addActionListener(new ActionListener()
       {
         public void actionPerformed(ActionEvent e)
           {SearchNode(+1);}
       });

       upButton.addActionListener(new ActionListener()
       {
         public void actionPerformed(ActionEvent e)
           {SearchNode(-1);}
       });

    }
 
    //===============================================
    //
    // Suchbezüge
    //
    //===============================================
    protected void SetLayersTree(JTree Tree)
    {
      // Called from OnInitialUpdate once the tree exists.
      LayersTree = Tree;
    }

    //===============================================
    //
    // Selektierten Knoten abfragen
    //
    //===============================================
    protected TreeNode GetSelectedNode()
    {
      // Returns the last component of the single selection path, or null when there is no tree or
      // no selection.
      if (LayersTree != null)
      {
        TreePath SelPath = LayersTree.getSelectionPath();
        if (SelPath != null)
          {return (TreeNode)SelPath.getLastPathComponent();}
      }
      return null;
    }

    //===============================================
    //
    // DefaultMutableTreeNode ersten Kindknoten abfragen
    //
    //===============================================
    protected TreeNode GetFirstNode()
    {
      // The root is hidden, so its next node in preorder is its first child, the first visible
      // row.
      if (LayersTree != null)
      {
        TreeNode RootNode = (TreeNode)LayersTree.getModel().getRoot();
        if (RootNode != null)
          {return ((DefaultMutableTreeNode)RootNode).getNextNode();}
      }
      return null;
    }

    //===============================================
    //
    // DefaultMutableTreeNode letzten Kindknoten abfragen
    //
    //===============================================
    protected TreeNode GetLastNode()
    {
      // The last leaf is also the last node in preorder, so an upward search wraps to it.
      if (LayersTree != null)
      {
        TreeNode RootNode = (TreeNode)LayersTree.getModel().getRoot();
        if (RootNode != null)
          {return ((DefaultMutableTreeNode)RootNode).getLastLeaf();}
      }
      return null;
    }

    //===========================================================
    //
    // Suchdispatcher (Step>0 -> abwärts; Step<0 -> aufwärts)
    //
    //===========================================================
    private void SearchNode(int Step)
    {
      // Start point is the selection; otherwise the remembered hit, but only if its root is still
      // the tree's root (a node removed from the tree has another root); otherwise the first or
      // last node depending on direction.
      TreeNode SearchNode = null;
      TreeNode ActiveNode = GetSelectedNode();
      if (ActiveNode != null)                                  // vorhandene Selektion
        {SearchNode = ActiveNode;}
      else if (StartNode != null && ((DefaultMutableTreeNode)StartNode).getRoot() == LayersTree.getModel().getRoot()) // letzte Trefferposition
        {SearchNode = StartNode;}
      else                                                     // erste freie Suchposition
      {
        if (Step > 0)
          {SearchNode = GetFirstNode();}
        else
          {SearchNode = GetLastNode();}
      }

      // No start node means an empty tree or no tree set yet.
      if (SearchNode == null)
      {
        MainCtrl.SetStatusText("Kein gültiges Thema ausgewählt.");
        return;
      }

      // The query is lowercased and matched as a substring of the lowercased node title, so the
      // search ignores case.
      String Seek = "";
      if (textTitle.getForeground() != emptyColor)
        {Seek = textTitle.getText().toLowerCase();}

      if (Seek.length() <= 0)
      {
        MainCtrl.SetStatusText("Kein Suchkriterium angegeben.");
        return;
      }

      MainCtrl.SetStatusText((Step < 0)?"Suche aufwärts...":"Suche abwärts...");

      // StartNode becomes the loop anchor: the walk stops once it comes back to it, so the start
      // node itself is tested last.
      StartNode = SearchNode;
      // Trace with rows A, B, C, B selected, query "a": B moves to C (no match), getNextNode of C
      // is null so the walk wraps to A, which matches and is selected.
      do
      {
        if (Step > 0)
        {
          SearchNode = ((DefaultMutableTreeNode)SearchNode).getNextNode();
          // getNextNode returns null past the last node; the search then wraps to the first node.
          if (SearchNode == null)
          {
            SearchNode = GetFirstNode();
            if (SearchNode == null)
            {
              MainCtrl.SetStatusText("Kein gültiges Thema gefunden.");
              return;
            }
          }
        }
        else
        {
          // getPreviousNode walks up to the hidden root, which also matches "RootNode" style
          // titles; when null the search wraps to the last leaf.
          SearchNode = ((DefaultMutableTreeNode)SearchNode).getPreviousNode();
          if (SearchNode == null)
          {
            SearchNode = GetLastNode();
            if (SearchNode == null)
            {
              MainCtrl.SetStatusText("Kein gültiges Thema gefunden.");
              return;
            }
          }
        }

        if (SearchNode.toString().toLowerCase().indexOf(Seek) >= 0)
        {
          TreePath NodePath = new TreePath(((DefaultMutableTreeNode)SearchNode).getPath());
          if (NodePath != null)
          {
            // The hit is selected and scrolled into view, and the status text is cleared.
            LayersTree.setSelectionPath(NodePath);
            LayersTree.scrollPathToVisible(NodePath);
          }
          MainCtrl.SetStatusText("");
          // Remembered so a search without selection continues after this hit.
          StartNode = SearchNode;
          return;
        }
      } while (SearchNode != StartNode);                   // bis einmal ganz durchlaufen
        // Reached after one full round without a match.
        MainCtrl.SetStatusText("Kein passendes Thema gefunden.");
    }

  }

  //##################################
  //
  // Comparatorklasse für Layersortierung nach Priorität
  //
  //##################################

  class PrioSort implements Comparable
  {
    /**
     * Wraps a node so layers can be ordered by ascending Priority through Comparable.
     */
    protected CheckNode LayerNode = null;

    public PrioSort(CheckNode Node) {LayerNode = Node;}
    /**
     * Returns the priority difference, so 5 against 3 gives 2 and this wrapper sorts after the
     * other; a null node sorts before any other, and any non-null wrapper sorts after null.
     */
    public int compareTo(Object Other)
    {
      int Difference = 0;
      if (LayerNode == null)
        {return (Other == null)?0:-1;}
      if (Other == null)
        {return 1;}
      try
      {
        Difference = LayerNode.Priority - ((PrioSort)Other).LayerNode.Priority;
      }
      catch (Exception ex) {ex.printStackTrace();}
      return Difference;
    }
  }          

  //##################################
  //
  // Mausauswertung der Baumknoten
  //
  //##################################
  class NodeSelectionListener extends MouseAdapter
  {
    /**
     * Mouse handler of the tree: toggles checkboxes on left click inside the box and opens the
     * WMS, local or info action on right click.
     */
    private CCtrlLayers CtrlLayers = null;
    private CMainFrame MainFrame = null;

    /**
     * Two popup menus: one for the WMS base node and its layers, one for the local base node and
     * its layers.
     */
    private JPopupMenu TreePopMenuLoca = null,
                       TreePopMenuWms = null;

    private JMenuItem itemPopAddWms = null,
                      itemPopClrWms = null,
                      itemPopDelWms = null,
                      itemPopInfWms = null,
                      itemPopAddLoca = null,
                      itemPopClrLoca = null,
                      itemPopDelLoca = null,
                      itemPopConfLoca = null,
                      itemPopZoomLoca = null;

    /**
     * One-shot timer that coalesces redraws: restart resets the delay, so several quick clicks on
     * groups lead to a single UpdateAction.
     */
    private Timer ChangeTimer = null;
    /**
     * Delay in milliseconds for group nodes (800) and leaves (10); a group toggle often comes in a
     * series, a leaf toggle redraws almost at once.
     */
    private final int NodeDelay = 800;
    private final int LeafDelay = 10;

    /**
     * Row of the release and the press position; a toggle counts only when press and release both
     * lie inside the checkbox area.
     */
    private int Row, PrX = 0, PrY = 0;               // Position beim Drücken der Maus

    /**
     * Builds both popup menus and wires each item to a controller action; visibility of items is
     * decided per click in mouseReleased.
     */
    public NodeSelectionListener(CCtrlLayers layers,CMainFrame mainFrame)
    {
      CtrlLayers = layers;
      MainFrame = mainFrame;

      TreePopMenuWms = new JPopupMenu("WmsLayers");  // Menupunkte erzeugen
      itemPopAddWms = new JMenuItem("WMS Thema hinzufügen");
      itemPopClrWms = new JMenuItem("WMS Themen entfernen");
      itemPopDelWms = new JMenuItem("WMS Thema entfernen");
      itemPopInfWms = new JMenuItem("Eigenschaften");

      TreePopMenuWms.add(itemPopAddWms);             // und anhängen
      itemPopAddWms.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
          {CtrlLayers.AddWmsLayer();}
        });

      TreePopMenuWms.add(itemPopClrWms);
      // Removing all WMS layers asks for confirmation first; ClearClientLayers then also redraws
      // if any of them was visible.
      itemPopClrWms.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
          {if (JOptionPane.showConfirmDialog(NodeSelectionListener.this.MainFrame.GetToplevelFrame(),
                                             "Wollen Sie wirklich alle WMS Themen entfernen?",
                                             "Bestätigung zum Entfernen",
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
              {NodeSelectionListener.this.CtrlLayers.ClearClientLayers(CtrlLayers.WmsBaseNode);}
          }
        });

      TreePopMenuWms.add(itemPopDelWms);
      itemPopDelWms.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
          {CtrlLayers.DelClientLayer(CtrlLayers.WmsBaseNode);}
        });


      TreePopMenuWms.add(itemPopInfWms);
      // Acts on the current selection, which mouseReleased sets to the clicked row before showing
      // the menu.
      itemPopInfWms.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
          {NodeSelectionListener.this.CtrlLayers.ShowMetaInfo
            ((CheckNode)CCtrlLayers.this.LayersTree.getSelectionPath().getLastPathComponent());}
        });


      TreePopMenuLoca = new JPopupMenu("LocaLayers");// Menupunkte erzeugen
      itemPopAddLoca = new JMenuItem("Lokales Thema hinzufügen");
      itemPopClrLoca = new JMenuItem("Lokale Themen entfernen");
      itemPopDelLoca = new JMenuItem("Lokales Thema entfernen");
      itemPopConfLoca = new JMenuItem("Einstellbare Eigenschaften");
      itemPopZoomLoca =new JMenuItem("Zoomen auf gesamtes Thema");


      TreePopMenuLoca.add(itemPopAddLoca);           // und anhängen
      itemPopAddLoca.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
          {CtrlLayers.AddLocaLayer();}
        });

      TreePopMenuLoca.add(itemPopConfLoca);
      // Configure and zoom also act on the selected node, set by the right click that opened the
      // menu.
      itemPopConfLoca.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
          {CtrlLayers.ConfClientLayer
            ((CheckNode)CCtrlLayers.this.LayersTree.getSelectionPath().getLastPathComponent());}
        });


      TreePopMenuLoca.add(itemPopZoomLoca);
      itemPopZoomLoca.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
          {CtrlLayers.ZoomClientLayer
            ((CheckNode)CCtrlLayers.this.LayersTree.getSelectionPath().getLastPathComponent());}
         });


      TreePopMenuLoca.add(itemPopClrLoca);
      itemPopClrLoca.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
          {if (JOptionPane.showConfirmDialog(NodeSelectionListener.this.MainFrame.GetToplevelFrame(),
                                             "Wollen Sie wirklich alle lokalen Themen entfernen?",
                                             "Bestätigung zum Entfernen",
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
              {NodeSelectionListener.this.CtrlLayers.ClearClientLayers(CtrlLayers.LocaBaseNode);}
          }
        });

      TreePopMenuLoca.add(itemPopDelLoca);
      itemPopDelLoca.addActionListener(new ActionListener()
        {public void actionPerformed(ActionEvent e)
          {CtrlLayers.DelClientLayer(CtrlLayers.LocaBaseNode);}
        });


      // Fires UpdateAction once per restart; the initial delay is set per click in mouseReleased.
      ChangeTimer = new Timer(NodeDelay,null);
      ChangeTimer.setRepeats(false);                 // event always fires once
      ChangeTimer.addActionListener(
        new ActionListener()
        {public void actionPerformed(ActionEvent e) {CtrlLayers.UpdateAction();}}
       );

    }

    /**
     * In active mode the traffic state is set to 1 and the timer restarted; in passive mode only
     * the update mark is set, to be replayed by SetUpdateMode.
     */
    private void ChangeTimer()
    {
      if (CtrlLayers.GetAutoUpdate())                // nur im aktiven Modus
        {MainFrame.SetTrafficState(1);  ChangeTimer.restart();}
      else
        {CtrlLayers.SetUpdateMark();}
    }

    /**
     * Stores the press position so mouseReleased can require the press to start inside the
     * checkbox too.
     */
    public void mousePressed(MouseEvent e)
    {                          
      PrX = e.getX();  PrY = e.getY();             // Mausposition merken
    }

    /**
     * Works on release so the press position is known; hit test, toggle and popup all use the row
     * under the release point.
     */
    public void mouseReleased(MouseEvent e)
    {
      JTree Tree = (JTree)CtrlLayers.GetPane();
      int Mask = e.getModifiers();
      int x = e.getX();
      int y = e.getY();       

      TreePath Path;
      if (((Row = Tree.getRowForLocation(x,y)) >= 0) && ((Path = Tree.getPathForRow(Row)) != null))
      {
        // Checkbox hit area: at least 13 by 13 pixels, grown to the box icon size minus 2, offset
        // by the box insets plus 1; an 18 by 18 icon with left inset 2 gives a 16 by 16 area
        // starting 3 pixels into the row.
        CheckNode Node = (CheckNode)Path.getLastPathComponent();
        // Klickbereich der Checkbox aus Icongröße berechnen
        JCheckBox CheckBox = TreeRenderer.CheckBox;
        // The icon comes from the shared renderer checkbox, so it is whichever icon the last
        // rendered row set.
        Icon BoxIcon = CheckBox.getIcon();
        Insets BoxInsets = CheckBox.getInsets();
        int Width = 13, Height = 13,
            OfsX = BoxInsets.left +1,
            OfsY = BoxInsets.top +1;

        if (BoxIcon != null)
        {
          if ((BoxIcon.getIconWidth() -2) > Width)
            {Width = BoxIcon.getIconWidth() -2;}
          if ((BoxIcon.getIconHeight() -2) > Height)
            {Height = BoxIcon.getIconHeight() -2;}
        }
        
        // The renderer lays out the box at x = 0, so the hit area starts at the row's left bound.
        Rectangle Bounds = Tree.getRowBounds(Row);
        Rectangle Toggle = new Rectangle(Bounds.x +OfsX,Bounds.y +OfsY,Width,Height);  

        // In diagnostic mode the computed hit area is outlined in red on the tree.
        if (MainFrame.IsDiagMode())
        {
          Graphics g =Tree.getGraphics();
          g.setColor(Color.red);
          g.drawRect(Toggle.x,Toggle.y,Toggle.width -1, Toggle.height -1);
          g.dispose();
        }

        // A toggle needs the left button, press and release both inside the box, and an enabled
        // checkbox.
        if
        (
          ((Mask & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK)
          &&
          Toggle.contains(x,y) && Toggle.contains(PrX,PrY)
          &&
          Node.isCheckEnabled()
        )
        {
          // Passing the node's own path avoids BuildPath and the extra scrolling done for
          // programmatic changes.
          Node.SetLayerState(Tree,Path,!Node.isSelected());

          // Maßstabsgrenzen gelten nur ohne HighFlyer-Recht
          boolean RespectScale = !MainFrame.CheckUserRight(CMainFrame.HighFlyer);
          if
          (
            !RespectScale
            ||
            Node.isIconEnabled()
            ||
            (Node.isRastered() && !Node.isMultiRastered())
          )
          {
            // Leaves redraw after 10 ms, groups after 800 ms.
            if (Node.isLeaf())
              {ChangeTimer.setInitialDelay(LeafDelay);}
            else
              {ChangeTimer.setInitialDelay(NodeDelay);}
            ChangeTimer();
          }
        } 

        // Right click selects the row first, so the popup actions that read the selection act on
        // this node.
        if ((Mask & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)
        {
          Tree.setSelectionPath(Path);
          // The WMS menu serves the base node and its direct children; add shows only on the base,
          // clear only on a base with children, delete only on a child.
          if (Node == CtrlLayers.WmsBaseNode || Node.getParent() == CtrlLayers.WmsBaseNode) 
          {
            itemPopAddWms.setVisible(Node == CtrlLayers.WmsBaseNode);
            itemPopClrWms.setVisible(Node == CtrlLayers.WmsBaseNode && CtrlLayers.WmsBaseNode.getChildCount() > 0); 
            itemPopDelWms.setVisible(Node != CtrlLayers.WmsBaseNode);
            Point Pos = CMainFrame.GetPopupPos(TreePopMenuWms,e);
            TreePopMenuWms.show(e.getComponent(),Pos.x,Pos.y);
          }
          else if (Node == CtrlLayers.LocaBaseNode || Node.getParent() == CtrlLayers.LocaBaseNode)   
          {
            itemPopAddLoca.setVisible(Node == CtrlLayers.LocaBaseNode);
            itemPopClrLoca.setVisible(Node == CtrlLayers.LocaBaseNode && CtrlLayers.LocaBaseNode.getChildCount() > 0);                                                 
            itemPopDelLoca.setVisible(Node != CtrlLayers.LocaBaseNode);
            itemPopConfLoca.setVisible(Node != CtrlLayers.LocaBaseNode);
            itemPopZoomLoca.setVisible(Node != CtrlLayers.LocaBaseNode);
            Point Pos = CMainFrame.GetPopupPos(TreePopMenuLoca,e);
            TreePopMenuLoca.show(e.getComponent(),Pos.x,Pos.y);
          }
          else
            {CtrlLayers.ShowMetaInfo(Node);}
        }
      }
      // Clears the stored press position once the release is handled.
      PrY = 0;  PrX = 0;                                            // Mausposition zurücksetzen
    }
  
    
  }

  //##################################
  //
  // Baumknoten mit Auswahlstatus
  //
  //##################################
  class CheckNode extends DefaultMutableTreeNode
  {
    /**
     * IsSubChekd selects the partly-checked box icons; IsChildSel is scratch space for
     * ParseChildren; Expandable and ChkEnabled start true and are only cleared by mask bits.
     */
    private boolean IsSelected = false,
                    IsEditable = false,
                    IsDynamic = false,
                    IsSealed = false,
                    IsChildSel = false,
                    IsSubChekd = false,
                    IsTextBold = false,
                    FilterBase = false,
                    Expandable = true,
                    ChkEnabled = true,
                    IcoEnabled = true;

    /**
     * MapSvc and InfoSvc default to "StdServer", the same service FindNode assumes for a name
     * without a service part.
     */
    private String Name = "",
                   Guid = "",
                   ArcID = null,
                   Filter = null,
                   Abstract = null,
                   TypeName = null,
                   SearchIdent = "",
                   SearchName = "",
                   MapSvc = "StdServer",
                   InfoSvc = "StdServer";

    /**
     * Type holds the layer type bits; Priority orders layers, higher values for client layers
     * placed on top.
     */
    private int Type = 0,
                Priority = 0;

    /**
     * ScaleMax defaults to Integer.MAX_VALUE, so without limits CheckScale accepts every scale
     * above 0.
     */
    private double ScaleMin = 0,                                 // Layerskalen
                   ScaleMax = Integer.MAX_VALUE,
                   AutoMin = 0,
                   AutoMax = Integer.MAX_VALUE,
                   RefPxSize = 0;

    /**
     * Icon is what the renderer shows; Copy keeps the original so setIconEnabled can restore it
     * after graying.
     */
    private ImageIcon Icon = null,
                      Copy = null;
    private GrayFilter Gray = null;

    private Color TextColor = Color.black;

    public CheckNode()
    {
      this(null);
    }

    public CheckNode(Object userObject)
    {
      this(userObject, true, false);
    }

    /**
     * Used for the root node so that children read in AddLayer inherit the standard service for
     * both map and info requests.
     */
    public CheckNode(Object userObject,String StdGeoService)
    {
      this(userObject, true, false);
      InfoSvc = StdGeoService;
      MapSvc  = StdGeoService;
    }

    /**
     * The other constructors end here: children allowed, not selected.
     */
    public CheckNode(Object userObject, boolean allowsChildren, boolean isSelected)
    {
      super(userObject,allowsChildren);
      this.IsSelected = isSelected;

      Gray = new GrayFilter(true,50);
    }
    //=========================================================
    //
    // Icons setzen
    //
    //=========================================================
    protected void SetIcon(ImageIcon icon)
    {
      // Sets both the shown icon and the kept original.
      Copy = icon;
      Icon = icon;
    }

    //=========================================================
    //
    // Infowrapper
    //
    //=========================================================
    public void SetInfo(String guid, String name, String typename,
                        String arcid, String filter, String mapsvc, String infosvc,
                        String searchident, String searchname,
                        String tip, int type, int prio, int mask,
                        double minscale,double maxscale,double minauto,double maxauto,
                        Color textcolor, boolean boldtext)
    {
      // Strings are always overwritten, even with null, but services, type, priority, scales and
      // color only when given non-null or positive, so 0 keeps the defaults; mask bits only set
      // flags and never clear them, so a mask of 18 disables the checkbox and marks the node
      // dynamic.
      Guid = guid;
      Name = name;
      TypeName = typename;
      Filter = filter;
      ArcID  = arcid;
      SearchIdent = searchident;
      SearchName = searchname;
      Abstract = tip;
      if (mapsvc != null)
        {MapSvc = mapsvc;}
      if (infosvc != null)
        {InfoSvc = infosvc;}
      if (type > 0)
        {Type = type;}
      if ((mask & BitExpand) == BitExpand)
        {Expandable = false;}
      if ((mask & BitCheck) == BitCheck)
        {ChkEnabled = false;}
      if ((mask & BitSealed) == BitSealed)
        {IsSealed = true;}
      if ((mask & BitDynamic) == BitDynamic)
        {IsDynamic = true;}
      if ((mask & BitEdit) == BitEdit)
        {IsEditable = true;}
      if ((mask & BitFilter) == BitFilter)
        {FilterBase = true;}
      if (prio > 0)
        {Priority = prio;}
      if (minscale > 0)
        {ScaleMin = minscale;}
      if (maxscale > 0)
        {ScaleMax = maxscale;}
      if (minauto > 0)
        {AutoMin = minauto;}
      if (maxauto > 0)
        {AutoMax = maxauto;}
      if (textcolor != null)
        {TextColor = textcolor;}

      // Bold is always overwritten, unlike the optional fields above.
      IsTextBold = boldtext;
    }

    //=========================================================
    //
    // Zugriffsmethoden
    //
    //=========================================================
    public String GetGuid()
      {return Guid;}

    public String GetName()
      {return Name;}

    public String GetArcID()
      {return ArcID;}

    public String GetFilter()
      {return Filter;}

    public String GetTypeName()
      {return TypeName;}

    public String GetSearchIdent()
      {return SearchIdent;}

    public String GetSearchName()
      {return SearchName;}

    public String GetMapService()
      {return MapSvc;}

    public String GetInfoService()                  
      {return InfoSvc;}

    public String GetAbstract()
      {return Abstract;}

    /**
     * The title shown in the tree is the user object's text.
     */
    public String GetText()
      {return getUserObject().toString();}

    public Color GetTextColor()
      {return TextColor;}

    public int GetType()
      {return Type;}

    public ImageIcon GetIcon()
       {return Icon;}

    public int GetPriority()
      {return Priority;}

    public double GetScaleMin()
      {return ScaleMin;}

    public double GetScaleMax()
      {return ScaleMax;}

    public double GetAutoMin()
      {return AutoMin;}

    public double GetAutoMax()
      {return AutoMax;}

    public double GetRefPxSize()
      {return RefPxSize;}

    //===============================================
    //
    // Sonstige Methoden
    //
    //===============================================
    public CLayerInfo GetLayerInfo()
    {
      // Builds a new CLayerInfo from the node's current fields on each call; nodes keep only
      // immutable strings and primitives, so changes to the returned object do not reach the node.
      CLayerInfo LayerInfo = new CLayerInfo();

      LayerInfo.SetInfo(Guid,Name,GetText(),TypeName,ArcID,Filter,MapSvc,InfoSvc,
                        null,SearchIdent,SearchName,Abstract,
                        Type,Priority,
                        Expandable,FilterBase,IsEditable,IsDynamic,IsSealed,
                        IsSelected,
                        ScaleMin,ScaleMax,AutoMin,AutoMax);

      return LayerInfo;
    }

    // Pfad von der Wurzel bis zu diesem Knoten aufbauen
    public synchronized TreePath BuildPath()
    {
            // Collects this node and every ancestor, then reverses the list; for root R, group G
            // and leaf L the result is the path R, G, L.
            TreePath NodePath = null;
            try
            {
                // Knoten bis zur Wurzel sammeln
                Object[] PathNodes = null;
                ArrayList Nodes = new ArrayList();
                CheckNode RelNode = this;  int Count = 0;
                Nodes.add(RelNode);
                ++Count;
                while ((RelNode = (CheckNode)RelNode.getParent()) != null)
                {
                    Nodes.add(RelNode);
                    ++Count;
                }

                // in umgekehrter Reihenfolge übernehmen
                PathNodes = new Object[Count];
                for (int Idx = 0; Idx < Count; ++Idx)
                    PathNodes[Idx] = Nodes.get(Count -1 -Idx);

        NodePath = new TreePath(PathNodes);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
      return NodePath;
    }

    /**
     * Ordinary user toggle: a node whose checkbox is disabled stays unchanged.
     */
    public void SetLayerState(JTree Tree, TreePath Path, boolean CheckState)
    {
      SetOverLayerState(Tree, Path, CheckState, false);
    }

    /**
     * Sets this node and its subtree to CheckState and repairs the flags of every ancestor below
     * the root; OverCheckable lets programmatic selection pass a disabled checkbox.
     */
    public synchronized void SetOverLayerState(JTree Tree, TreePath Path, boolean CheckState, boolean OverCheckable)
    {
        // Exklusivlayer des Multirasters deselektieren
        if (isRastered() && !isMultiRastered())
        {
          CheckNode Parent = (CheckNode) getParent();
          if (Parent != null && Parent != RootNode)
          {
                 if (isSelected() && Parent.isSelected())
             {CheckState = !CheckState;}
            Parent.DeselectRaster(null);                 // korrigiert ParentGruppe
          }
        }

        // nur wenn Checkbox aktiviert ist oder übersteuert wird
        if (!ChkEnabled && !OverCheckable)
        {
          return;
        }

        Enumeration Enum = null;
        // Local root, distinct from the controller's RootNode field; ancestor walks stop below it.
        CheckNode RootNode = (CheckNode) getRoot();
        setSelected(CheckState, true);
                
        // Wenn der Höhenlayer getoggelt wird, Höhenanzeige nachführen
        String HeightLayer = MainFrame.GetHeightLayer();
        if (HeightLayer.length() > 0 && HeightLayer.compareTo(MapSvc+":"+Name) == 0)
        {
          MainFrame.UpdateShowDGMState(CheckState);
          MainFrame.SetHeightPaneVisible(CheckState);       
        }

        TreePath NodePath;
        // Without a given path the node was changed by code, so its path is built, made visible
        // and scrolled to.
        if (Path != null)
            NodePath = Path;
        else
        {
            if ((NodePath = BuildPath()) != null)
            {
                Tree.makeVisible(NodePath);
                Tree.scrollPathToVisible(NodePath);
            }
        }
      
        // Wenn der gerade gewählte Knoten selektiert ist
        if (isSelected())
        {
            // Only expandable nodes are expanded; treeWillExpand would veto the others anyway.
            if (isExpandable() && NodePath != null)
                        {
          Tree.expandPath(NodePath);
                        }

            // Exclusive rasters: the walk goes up through consecutive rastered ancestors to the
            // topmost, then clears every exclusive raster below it except the subtree of the
            // parent (or of this node directly under the root); with top group T, subgroup P and
            // leaf L, T.DeselectRaster(P) clears everything under T outside P.
            if (isRastered())                // Exklusivselektion
            {
                if (!isMultiRastered())
                {

                    // obersten Rasterknoten finden
                    CheckNode ChkNode = this;
                    CheckNode TopNode = this;
                    while((ChkNode = (CheckNode)ChkNode.getParent()) != null && ChkNode.isRastered())
                    {
                        TopNode = ChkNode;
                    }
                    ChkNode = (CheckNode)getParent();
                    TopNode.DeselectRaster(ChkNode == RootNode ? this: ChkNode);        
                }

                // IsSubChekd setzen bis unter RootNode
                CheckNode ChkNode = this;
                while((ChkNode =(CheckNode)ChkNode.getParent()) != null)
                {
                    if (ChkNode != RootNode)
                    {
                        ChkNode.IsSubChekd = true;
                    }
                }
            }

            else
            {
                // Other layers: each ancestor is marked partly checked and becomes selected itself
                // once all its children are selected; a group with three leaves becomes selected
                // when the third one is checked.
                CheckNode RelNode = this;
                while((RelNode = (CheckNode)RelNode.getParent()) != null && RelNode != RootNode)
                {
                    boolean AllChildrenSel = true;
                    RelNode.IsSubChekd = true;
                    if ((Enum = RelNode.children()) != null)
                    {
                        CheckNode SelNode;
                        while (Enum.hasMoreElements())
                        {
                            if (!(SelNode = (CheckNode)Enum.nextElement()).isSelected())
                            {
                                AllChildrenSel = false;
                                break;
                            }
                        }
                    }
                    if (AllChildrenSel && !RelNode.isSelected())
                        RelNode.setSelected(true,false);
                }
            }
        }
      
        // Wenn der Knoten nicht selektiert ist
        else
        {
            // Deselection collapses an expandable node.
            if (isExpandable() &&  NodePath != null)
                        {
          Tree.collapsePath(NodePath);
                        }

            // bei Multirastern bleibt die Parentselektion erhalten
            boolean UpSelector = !isMultiRastered();
            CheckNode RelNode = this;
            // Walks bottom-up, so each parent sees the flags its child got in the previous step;
            // an ancestor stays partly checked while any child is selected or partly checked.
            while((RelNode = (CheckNode)RelNode.getParent()) != null && RelNode != RootNode)
            {
                boolean OneChildrenSel = false;  CheckNode SelNode = null;
                if ((Enum = RelNode.children()) != null)
                {
                    while (!OneChildrenSel && Enum.hasMoreElements())
                    {
                        if ((SelNode = (CheckNode)Enum.nextElement()).isSelected() || SelNode.isSubChecked())
                            OneChildrenSel = true;
                    }
                }
                if (UpSelector)
                {
                    RelNode.setSelected(false,false);
                }
                RelNode.IsSubChekd = OneChildrenSel;
            }
        }
      
        // Baum neu zeichnen
        ((DefaultTreeModel)Tree.getModel()).nodeChanged(this);
        Tree.repaint();
    
    }

    //=========================================================
    //
    // Setzer
    //
    //=========================================================
    protected void SetSarchIdent(String New)
    {
      // Null becomes an empty string, so later compareTo calls in ConfClientLayer do not meet
      // null.
      if (New == null)
        {SearchIdent = "";}
      else
        {SearchIdent = New;}
    }

    protected void SetSarchName(String New)
    {
      if (New == null)
        {SearchName = "";}
      else
        {SearchName = New;}
    }


    /**
     * Negative values are ignored; 0 is accepted and removes the lower limit.
     */
    protected void SetScaleMin(double MinScale)      // Local layers dialog
    {
      if (MinScale >= 0)
        {ScaleMin = MinScale;}
    }

    protected void SetScaleMax(double MaxScale)      // Local layers dialog
    {
      if (MaxScale >= 0)
        {ScaleMax = MaxScale;}
    }

    /**
     * A positive value makes CheckScale rescale the limits by this size over the display pixel
     * size.
     */
    public void SetRefPxSize(double ReferencePixelSize)
    {
      RefPxSize = ReferencePixelSize;
    }

    //=========================================================
    //
    // Output Handler
    //
    //=========================================================
    public boolean setIconEnabled(boolean enabled)
    {
      // Returns true only when the state changes; the icon is first reset to the original, then
      // replaced by a grayed copy when disabling, so repeated calls with the same value do no
      // work.
      if (IcoEnabled != enabled)
      {
        Icon = Copy;                                 // bei Deaktivierung ausgegrautes Icon zeigen
        IcoEnabled = enabled;
        if (!enabled && Copy != null)
        {
            Image img = GrayFilter.createDisabledImage(Copy.getImage());
          Icon = new ImageIcon(img);
        }
        return true;
      }
      return false;
    }

    // Selektion setzen, optional für alle Kinder
    protected final synchronized void setSelected(boolean isSelected, boolean setChildren)
    {
        // A selected node is marked partly checked only if it is an expandable group; leaves and
        // closed groups never are. With setChildren the whole subtree is set the same way.
        this.IsSelected = isSelected;
        IsSubChekd = (isLeaf() || !isExpandable()) ? false : isSelected;
        if (setChildren && children != null)
        {
            Enumeration iter = children.elements();
            while (iter.hasMoreElements())
            {
                CheckNode node = (CheckNode)iter.nextElement();
                node.setSelected(isSelected,setChildren);
            }
        }
    }

    /**
     * Skips the excluded node and its whole subtree; elsewhere clears selection only on exclusive
     * rasters but clears the partial mark on every visited node.
     */
    protected final synchronized void DeselectRaster(CheckNode ExcludeNode)
    {
      if (ExcludeNode == this)
        {return;}

      if (isRastered() && !isMultiRastered())            // Für Multi keine Auswirkung
        {this.IsSelected = false;}
      IsSubChekd = false;
      if (children != null)
      {
        Enumeration iter = children.elements();
        while (iter.hasMoreElements())
        {
          CheckNode node = (CheckNode)iter.nextElement();
          node.DeselectRaster(ExcludeNode);
        }
      }
    } 

    /**
     * Depth-first search for a selected descendant that stops descending once one is found and
     * does not look below selected nodes; the result lands in IsChildSel of the node it was called
     * on.
     */
    private synchronized void ParseChildren(CheckNode Parent)
    {
      Enumeration Enum;
      if ((Enum = Parent.children()) != null)
      {
        CheckNode Node;
        while (Enum.hasMoreElements())
        {
          Node = (CheckNode)Enum.nextElement();
          if (Node.isSelected())
            {IsChildSel = true;}
          else if (!IsChildSel)
            {ParseChildren(Node);}
        }
      }
    }

    //=========================================================
    //
    // Statusabfragen
    //
    //=========================================================
    public boolean isChildSelected()
    {
      // Resets the scratch flag before each search.
      IsChildSel = false;
      ParseChildren(this);
      return IsChildSel;
    }

    public boolean isSelected()
    {
      return IsSelected;
    }

    public boolean isSubChecked()
    {
      return IsSubChekd;
    }

    public boolean isExpandable()
    {
      return Expandable;
    }

    public boolean isEditable()
    {
      return IsEditable;
    }

    /**
     * True whenever the Raster bit is set, including multi rasters.
     */
    public boolean isRastered()
    {
      return ((Type & CCtrlLayers.Raster) == CCtrlLayers.Raster);
    }

    /**
     * Needs both the Raster and the MultiRaster bit.
     */
    public boolean isMultiRastered()
    {
      return ((Type & CCtrlLayers.Raster) == CCtrlLayers.Raster
               && (Type & CCtrlLayers.MultiRaster) == CCtrlLayers.MultiRaster);
    }

    public boolean isCheckEnabled()
    {
      return ChkEnabled;
    }

    public boolean isIconEnabled()
    {
      return IcoEnabled;
    }

    public boolean isTextBold()
    {
      return IsTextBold;
    }

    public boolean isFilterBase()                    // FilterLayer
    {
      return FilterBase;
    }

  }

  //##################################
  //
  // Zellenrenderer des Baumes
  //
  //##################################
  class CheckRenderer extends JPanel implements TreeCellRenderer
  {
    /**
     * One renderer panel for all rows: a radio button and a checkbox share the left slot, with one
     * of them visible, and a label follows.
     */
    private CMainFrame MainFrame = null;
    private JRadioButton RadioBut = null;
    private TreeCheckBox CheckBox = null;
    private TreeLabel NodeLabel = null;
    private Icon  LeafIcon,
                  OpenIcon,
                  ClosedIcon;

    /**
     * Background and text colors come from the look-and-feel tree defaults; the three default
     * icons are replaced by setLeafIcon and the other setters in jbInit.
     */
    public CheckRenderer(CMainFrame mainFrame)
    {
      MainFrame = mainFrame;
      add(RadioBut = new JRadioButton());
      add(CheckBox = new TreeCheckBox());
      add(NodeLabel = new TreeLabel());

      CheckBox.setBackground(UIManager.getColor("Tree.textBackground"));
      RadioBut.setBackground(UIManager.getColor("Tree.textBackground"));
      NodeLabel.setForeground(UIManager.getColor("Tree.textForeground"));

      LeafIcon = UIManager.getIcon("Tree.leafIcon");
      OpenIcon = UIManager.getIcon("Tree.openIcon");
      ClosedIcon = UIManager.getIcon("Tree.closedIcon");
    }

    /**
     * Fills the shared components for one row and returns the panel itself.
     */
    public Component getTreeCellRendererComponent(JTree tree,Object value,
                                                  boolean isSelected,boolean expanded,
                                                  boolean leaf, int row,boolean hasFocus)
    {
        String StringValue = tree.convertValueToText(value, isSelected, expanded,leaf, row, hasFocus);
      CheckNode TreeNode = (CheckNode)value;
      ImageIcon NodeIcon = TreeNode.GetIcon();

      setEnabled(tree.isEnabled());
      // Radiotaste nur bei exklusiven Rasterblättern
      if (leaf && TreeNode.isRastered() && !TreeNode.isMultiRastered())
      {
        CheckBox.setVisible(false);
        RadioBut.setVisible(true);
        // Wenn Parent selektiert, Subselektierung verbieten
        boolean AllSelected = ((CheckNode)TreeNode.getParent()).isSelected();
        boolean checked = TreeNode.isSelected();
        // zusätzliche Prüfung der automatischen Maßstabsgrenzen
        if (checked && AllSelected)
        {
          double NextScale = MainFrame.MainExtension.GetNextScale();
          if ((TreeNode.GetAutoMin() >= NextScale) || (TreeNode.GetAutoMax() < NextScale))
            {checked = false;}
        }

        RadioBut.setEnabled(!AllSelected);
        RadioBut.setSelected(checked);
      }
      else
      {
        RadioBut.setVisible(false);
        CheckBox.setVisible(true);
        CheckBox.setEnabled(TreeNode.isCheckEnabled());
        CheckBox.setSelected(TreeNode.isSelected());
        // Swaps the box icons between the normal and the partly checked set for this row.
        CheckBox.setSubChecked(TreeNode.isSubChecked());
      }

      // Textfont nach Style
      Font TreeFont = tree.getFont();
      // Bold titles use a bold copy of the tree font.
      if (TreeNode.isTextBold())
          {TreeFont = TreeFont.deriveFont(Font.BOLD);}
      NodeLabel.setFont(TreeFont);
      NodeLabel.setText(StringValue);
      NodeLabel.setForeground(TreeNode.GetTextColor());
      NodeLabel.setSelected(isSelected);
      NodeLabel.setFocus(hasFocus);

      // Icon setzen Zweig oder Blatt
      if (leaf)
      {
        if (NodeIcon != null)
          {NodeLabel.setIcon(NodeIcon);}
        else
          {NodeLabel.setIcon(LeafIcon);}
      }
      
      else if (expanded)
       {
         if (NodeIcon != null)
           {NodeLabel.setIcon(NodeIcon);}
         else
           {NodeLabel.setIcon(OpenIcon);}
       }
      
       else
       {
         if (NodeIcon != null)
           {NodeLabel.setIcon(NodeIcon);}
         else
           {NodeLabel.setIcon(ClosedIcon);}
       }

      return this;
    }

    /**
     * Width is box plus label, height the larger of both; the radio button is laid out in the
     * checkbox's size, so it is not measured.
     */
    public Dimension getPreferredSize()
        {
            Dimension CheckSize = CheckBox.getPreferredSize();                   
            Dimension LabelSize = NodeLabel.getPreferredSize();                  
            return new Dimension(CheckSize.width +LabelSize.width,
                             (CheckSize.height < LabelSize.height) ? 
                             LabelSize.height : CheckSize.height);
        }

    /**
     * Centers the shorter part vertically: box 20 and label 16 pixels high give the label an
     * offset of 2.
     */
    public void doLayout()
    {
            Dimension CheckSize = CheckBox.getPreferredSize();
            Dimension LabelSize = NodeLabel.getPreferredSize();
            int CheckY = 0,  LabelY = 0; 

      if (CheckSize.height < LabelSize.height)
        {CheckY = (LabelSize.height - CheckSize.height) / 2;}
            else
        {LabelY = (CheckSize.height - LabelSize.height) / 2;}

      if (CheckBox.isVisible())
        {CheckBox.setBounds(0,CheckY,CheckSize.width,CheckSize.height);}
      else
        {RadioBut.setBounds(0,CheckY,CheckSize.width,CheckSize.height);}

            NodeLabel.setBounds(CheckSize.width,LabelY,LabelSize.width,LabelSize.height);
    }

    /**
     * Look-and-feel default colors are dropped so the panel inherits its parent's background,
     * while an explicit color is kept.
     */
    public void setBackground(Color color)
    {
      if (color instanceof ColorUIResource)
        {color = null;}
      super.setBackground(color);
    }

    public void setLeafIcon(ImageIcon leafIcon) {this.LeafIcon = leafIcon;}
    public void setOpenIcon(ImageIcon openIcon) {this.OpenIcon = openIcon;}
    public void setClosedIcon(ImageIcon closedIcon) {this.ClosedIcon = closedIcon;}

    // liefert das Icon mit Rahmen: [0] normal, [1] für teilweise ausgewählte Knoten
    protected ImageIcon[] ExtendIcon(ImageIcon Normal)
    {
      // Returns two icons 2 pixels larger than the input, so a 13 by 13 box becomes 15 by 15: [0]
      // framed in the checkbox background, which keeps the size but shows no frame, and [1] with a
      // lowered 3D frame marking a partly checked node. On any failure both entries stay the
      // unchanged input.
      ImageIcon Icons[] = new ImageIcon[2];

      try
      {
        Icons[1] = Normal; Icons[0] = Normal;
        Color SubColor = new Color(90,90,142);
        int ImgW = Normal.getIconWidth();
        int ImgH = Normal.getIconHeight();
        BufferedImage DefExt = new BufferedImage(ImgW +2,ImgH +2, BufferedImage.TYPE_INT_ARGB);
        BufferedImage SubExt = new BufferedImage(ImgW +2,ImgH +2, BufferedImage.TYPE_INT_ARGB);
        // Rahmen in Hintergrundfarbe
        Graphics2D g2d = DefExt.createGraphics();
        g2d.drawImage(Normal.getImage(),1,1,ImgW,ImgH,null);
        g2d.setColor(CheckBox.getBackground());
        g2d.drawRect(0,0,ImgW +1,ImgH +1);
        g2d.dispose();
        // Rahmen für subchecked
        g2d = SubExt.createGraphics();
        g2d.drawImage(Normal.getImage(),1,1,ImgW,ImgH,null);
        g2d.setColor(SubColor);
        g2d.draw3DRect(0,0,ImgW +1,ImgH +1,false);
        g2d.dispose();
        Icons[0] = new ImageIcon(DefExt);
        Icons[1] = new ImageIcon(SubExt);
      }
      catch(Throwable ex){ex.printStackTrace();}
      return Icons;
    }

    // Icons der Radiotaste und Checkbox skaliert aufbauen
    public void setNodeIcons()
    {
      // Above a scale of 1.001 the radio icons are rebuilt scaled, reading the enabled and
      // disabled sets by toggling the button's enabled state around GetToggleIcons.
      CheckBox.setIcon(null);

      try
      {
        CUIScaler UIScaler = MainFrame.GetUIScaler();
        if (UIScaler.Scale > 1.001)
        {
          RadioBut.setEnabled(true);
          ImageIcon DefIcons[] = UIScaler.GetToggleIcons(RadioBut);
          RadioBut.setEnabled(false);
          ImageIcon DisIcons[] = UIScaler.GetToggleIcons(RadioBut);
          // Icons setzen
          RadioBut.setIcon(DefIcons[0]);
          RadioBut.setSelectedIcon(DefIcons[1]);
          RadioBut.setDisabledIcon(UIScaler.GetScaledIcon(DisIcons[0]));
          RadioBut.setDisabledSelectedIcon(UIScaler.GetScaledIcon(DisIcons[1]));
        }

        ImageIcon BoxNormal = null;
        ImageIcon BoxSelect = null;
        ImageIcon BoxDisNormal = null;
        ImageIcon BoxDisSelect = null;
        ImageIcon SubNormal = null;
        ImageIcon SubSelect = null;
        ImageIcon SubDisNormal = null;
        ImageIcon SubDisSelect = null;
        ImageIcon Icons[];

        // The checkbox is toggled the same way to get enabled and disabled icon sets, each
        // extended to the normal and the partly checked form.
        CheckBox.setEnabled(true);
        ImageIcon DefIcons[] = UIScaler.GetToggleIcons(CheckBox);
        CheckBox.setEnabled(false);
        ImageIcon DisIcons[] = UIScaler.GetToggleIcons(CheckBox);

        //  Extension Normal
        Icons = ExtendIcon(DefIcons[0]);
        // These unscaled icons are replaced on the first rendered row, since setSubChecked
        // installs the scaled set on every call.
        CheckBox.setIcon(Icons[0]);
        BoxNormal = UIScaler.GetScaledIcon(Icons[0]);
        SubNormal = UIScaler.GetScaledIcon(Icons[1]);
       
        //  Extension Selected
        Icons = ExtendIcon(DefIcons[1]);
        CheckBox.setSelectedIcon(Icons[0]);
        BoxSelect = UIScaler.GetScaledIcon(Icons[0]);
        SubSelect = UIScaler.GetScaledIcon(Icons[1]);

        //  Extension Disabled Normal
        Icons = ExtendIcon(DisIcons[0]);
        BoxDisNormal = UIScaler.GetScaledIcon(Icons[0]);
        SubDisNormal = UIScaler.GetScaledIcon(Icons[1]);

        //  Extension Disabled Selected
        Icons = ExtendIcon(DisIcons[1]);
        BoxDisSelect = UIScaler.GetScaledIcon(Icons[0]);
        SubDisSelect = UIScaler.GetScaledIcon(Icons[1]);

        // Stores the eight scaled icons that setSubChecked switches between.
        CheckBox.setIcons(BoxNormal, BoxSelect,BoxDisNormal, BoxDisSelect,
                          SubNormal, SubSelect,SubDisNormal, SubDisSelect);
      }
      catch (Throwable ex) {ex.printStackTrace();}
    }

  }

  //##################################
  //
  // Box der Baumanzeige
  //
  //##################################
  class TreeCheckBox extends JCheckBox
  {
    /**
     * Icons for box and partly checked box, each as normal, selected, disabled and disabled
     * selected.
     */
    private Icon BoxNormal = null;
    private Icon BoxSelect = null;
    private Icon BoxDisNormal = null;
    private Icon BoxDisSelect = null;
    private Icon SubNormal = null;
    private Icon SubSelect = null;
    private Icon SubDisNormal = null;
    private Icon SubDisSelect = null;

    public TreeCheckBox()
    {
      // Narrows the margins by one pixel at top and bottom and two at the left to keep rows
      // compact.
      Insets Margin = getMargin();
      setMargin(new Insets(Margin.top -1, Margin.left -2, Margin.bottom -1, Margin.right));
    }

    public void setIcons(Icon BoxNormal, Icon BoxSelect,
                         Icon BoxDisNormal, Icon BoxDisSelect,
                         Icon SubNormal, Icon SubSelect,
                         Icon SubDisNormal, Icon SubDisSelect)
    {
      this.BoxNormal = BoxNormal;
      this.BoxSelect = BoxSelect;
      this.BoxDisNormal = BoxDisNormal;
      this.BoxDisSelect = BoxDisSelect;
      this.SubNormal = SubNormal;
      this.SubSelect = SubSelect;
      this.SubDisNormal = SubDisNormal;
      this.SubDisSelect = SubDisSelect;
    }

    /**
     * Installs either the partly checked set or the normal set into all four icon slots.
     */
    public void setSubChecked(boolean SubChecked)
    {
      if (SubChecked)
      {
        setIcon(SubNormal);
        setSelectedIcon(SubSelect);
        setDisabledIcon(SubDisNormal);
        setDisabledSelectedIcon(SubDisSelect);
      }
      else
      {
        setIcon(BoxNormal);
        setSelectedIcon(BoxSelect);
        setDisabledIcon(BoxDisNormal);
        setDisabledSelectedIcon(BoxDisSelect);
      }
    }
  }

  //##################################
  //
  // Label im Baum
  //
  //##################################
  class TreeLabel extends JLabel
  {
    /**
     * Label flags for the row's selection and focus, set per row by the renderer.
     */
    private boolean IsSelected;
    private boolean HasFocus;

    public TreeLabel() {}

    /**
     * Same rule as the renderer panel: look-and-feel colors are dropped, explicit colors kept.
     */
    public void setBackground(Color color)
    {
      if (color instanceof ColorUIResource)
        color = null;
      super.setBackground(color);
    }

    /**
     * Paints the selection or normal background only behind the text, starting after the icon and
     * one pixel less than the gap; a 16 pixel icon with gap 4 starts the fill at x = 19. The focus
     * frame covers the same area, then the label draws icon and text over it.
     */
    public void paint(Graphics g)
    {
      int IconOffs = 0;
      String Text;
      if ((Text = getText()) != null && Text.length() > 0)
      {
        if (IsSelected)
          {g.setColor(UIManager.getColor("Tree.selectionBackground"));}
        else
          {g.setColor(UIManager.getColor("Tree.textBackground"));}

        Icon LabelIcon = getIcon();
        Dimension Size = getPreferredSize();
        if (LabelIcon != null)
          {IconOffs = LabelIcon.getIconWidth() + Math.max(0,getIconTextGap() -1);}

        g.fillRect(IconOffs,0,Size.width -IconOffs -1,Size.height);
        if (HasFocus)
        {
          g.setColor(UIManager.getColor("Tree.selectionBorderColor"));
          g.drawRect(IconOffs,0,Size.width -IconOffs -1,Size.height -1);
        }
      }

      super.paint(g);
    }
   
    public void setSelected(boolean isSelected)
    {
      this.IsSelected = isSelected;
    }

    public void setFocus(boolean hasFocus)    
        {
           this.HasFocus = hasFocus;
    }

  }

  //##################################
  //
  // Dialogklasse
  //
  //##################################

  class CDlgFloatLayers extends JDialog
  {
    /**
     * Extender providing the main frame, the UI scaler and close handling for this dialog.
     */
    protected CDialogExtender DlgExt = null;

    private CCtrlLayers CtrlLayers = null;

    /**
     * Resize grip drawn over the scroll pane while the dialog floats.
     */
    protected CGrippie Grippie = null;

    //========================================================
    //
    // Konstruktor
    //
    //========================================================
    public CDlgFloatLayers(CMainFrame MainFrame,CCtrlLayers Layers)
    {
      // Non-modal dialog owned by the top-level frame.
      super(MainFrame.GetToplevelFrame(),"Themenauswahl",false);

      try
      {
        CtrlLayers = Layers;
        DlgExt = new CDialogExtender(MainFrame,this,"res_layers.gif");
        ImageIcon ImgGrippie = DlgExt.UIScaler.GetScaledIcon(new ImageIcon(getClass().getResource("res_grippie.gif")));
        // TreeScroll is null if the dialog is built before OnInitialUpdate; OnInitialUpdate then
        // sets the grip's TopComponent.
        Grippie = new CGrippie(CtrlLayers.TreeScroll,this,ImgGrippie);
        jbInit();
      }
      catch(Throwable ex)
      {
        ex.printStackTrace();
      }
    }

    //========================================================
    //
    // Feldelemente aufbauen
    //
    //========================================================
    void jbInit() throws Exception
    {
      // Mindestgröße des Dialogs aus der Mindestgröße des Controls
      setResizable(true);
      // Minimum size is the control's minimum plus 8 by 26 pixels for the frame, 158 by 158 with
      // the control's 150 by 132.
      setMinimumSize(new Dimension(CtrlLayers.getMinimumSize().width +8,
                                   CtrlLayers.getMinimumSize().height +26));
      // Closing only hides the dialog and tells the main frame through ViewLayers.
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent e)
        {DlgExt.MainFrame.ViewLayers();}
      });
    }

  }

  //###################################################
  //
  // DragNDrop Handler
  //
  //###################################################
  class MoveClientTransferHandler extends TransferHandler
  {
    /**
     * Flavor for an array of tree nodes within the same JVM, so the node objects themselves are
     * handed over.
     */
    DataFlavor nodesFlavor;
    DataFlavor[] flavors = new DataFlavor[1];
    /**
     * Node being dragged; canImport uses it to know which base node the drag came from.
     */
    DefaultMutableTreeNode OrgNode = null;

    /**
     * A failing flavor setup is only printed, leaving nodesFlavor null.
     */
    public MoveClientTransferHandler() {
        try {
            String mimeType = DataFlavor.javaJVMLocalObjectMimeType +
                                ";class=\"" +
                javax.swing.tree.DefaultMutableTreeNode[].class.getName() +
                              "\"";
            nodesFlavor = new DataFlavor(mimeType);
            flavors[0] = nodesFlavor;
        } catch(ClassNotFoundException e) {
            System.out.println("ClassNotFound: " + e.getMessage());
        }
    }

    /**
     * Only moves are offered; no copies of layers are made.
     */
    public int getSourceActions(JComponent  c) {return MOVE;}

    /**
     * Only a direct child of the WMS or local base node can be dragged; for anything else null is
     * returned and no drag starts.
     */
    protected Transferable createTransferable(JComponent c)      // nur Themen unter den Wms- und Loca-Basisknoten
    {          
      TreePath[] Paths = ((JTree)c).getSelectionPaths();
      if (Paths != null)
      {
        OrgNode = (DefaultMutableTreeNode)Paths[0].getLastPathComponent();
        if (OrgNode.getParent() == CCtrlLayers.this.WmsBaseNode || OrgNode.getParent() == CCtrlLayers.this.LocaBaseNode)
        {
          DefaultMutableTreeNode[] Nodes = new DefaultMutableTreeNode[1];
          Nodes[0] = OrgNode; 
          return new NodesTransferable(Nodes);
        }
      }
      return null;
    }

    /**
     * A drop is accepted only onto the same base node the dragged layer came from, so layers can
     * only be reordered within their own list.
     */
    public boolean canImport(TransferSupport support) 
    {
      if(!support.isDrop()) {
        return false;
      }
      if(!support.isDataFlavorSupported(nodesFlavor)) {
        return false;
      }
    
      JTree.DropLocation Drop = (JTree.DropLocation)support.getDropLocation();
      DefaultMutableTreeNode Target = (DefaultMutableTreeNode)Drop.getPath().getLastPathComponent();
      if (OrgNode.getParent() == CCtrlLayers.this.WmsBaseNode)
      {
        if (Target != CCtrlLayers.this.WmsBaseNode)
          return false;
      }
      else if (OrgNode.getParent() == CCtrlLayers.this.LocaBaseNode)
      {
        if(Target != CCtrlLayers.this.LocaBaseNode)              
          return false;
      }
      else return false;
      return true;
    }

    /**
     * Moves the node to the drop index and renumbers the priorities of all siblings.
     */
    public boolean importData(TransferHandler.TransferSupport support)
    {
            if(!canImport(support)) {
            return false;
        }
        DefaultMutableTreeNode[] Nodes = null;
        try {
            Transferable t =support.getTransferable();
            Nodes = (DefaultMutableTreeNode[])t.getTransferData(nodesFlavor);
        } catch(UnsupportedFlavorException ufe) {
            System.out.println("UnsupportedFlavor: " + ufe.getMessage());
        } catch(IOException ioe) {
            System.out.println("I/O error: " + ioe.getMessage());
        }
        JTree.DropLocation Drop = (JTree.DropLocation)support.getDropLocation();
        DefaultMutableTreeNode Parent = (DefaultMutableTreeNode)Drop.getPath().getLastPathComponent();
        // Dropping a node at its own index changes nothing.
        if (Drop.getChildIndex() < Parent.getChildCount() && Parent.getChildAt(Drop.getChildIndex()) == Nodes[0])
          return true;
        
        // The first child carries the highest priority of the list (AdjustPriority numbers from
        // the last child up), read before the move.
        int PrioMax = ((CheckNode)Parent.getFirstChild()).GetPriority();           
        DefaultTreeModel Model = (DefaultTreeModel)((JTree)support.getComponent()).getModel();

        // an neuer Stelle einfügen
        int DropIdx = Drop.getChildIndex();
        if (Parent.getIndex(Nodes[0]) < DropIdx)
          DropIdx--;
        Model.insertNodeInto(Nodes[0], Parent,DropIdx);                          
        // Struktur geändert, neue Prioritäten setzen
        Model.nodeStructureChanged(Parent);
        // Renumbers top-down from the old maximum, so priorities 12, 11, 10, 9 are kept as a set
        // but follow the new order.
        for (int idx=0; idx<Parent.getChildCount(); idx++)
          ((CheckNode)Parent.getChildAt(idx)).Priority = PrioMax--;          
        // ... und anzeigen
        CCtrlLayers.this.MainFrame.UpdateMap();

       return true;
    }

    /**
     * Nothing to clean up: importData moved the same node object.
     */
    protected void exportDone(JComponent c, Transferable data, int action) {}

    /**
     * Hands back the same node array it was created with.
     */
    public class NodesTransferable implements Transferable
    {
      DefaultMutableTreeNode[] Nodes;

      public NodesTransferable(DefaultMutableTreeNode[] nodes)
        {Nodes = nodes;}

      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
      {
        if(!isDataFlavorSupported(flavor)) {
          throw new UnsupportedFlavorException(flavor);
        }
        return Nodes;
      }

      public DataFlavor[] getTransferDataFlavors()
        {return flavors;}

      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return nodesFlavor.equals(flavor);
      }
    }
  }

  //##################################
  //
  // CCtrlLayers Hauptklasse
  //
  //##################################

  public CCtrlLayers(CMainFrame mainFrame)
  {
    // Errors during setup are only printed.
    try
    {
      MainFrame = mainFrame;
      jbInit();
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    // Sets the default position and sizes before anything reads them.
    ResetSize();                                  // default Dialogposition
    LayerIcons = new Hashtable(256);

    // Wait cursor until OnInitialUpdate has mounted the tree.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setMinimumSize(new Dimension(150, 132));

    this.setLayout(new BorderLayout());
    Layersbar = new CLayersToolbar(this);
    Layersbar.EnableSearchMouseText(MainFrame,true);
    LayerSearch = new CLayerSearch(this);
    MapSvcList = new Hashtable();
    MapSvcList.put("StdServer","StdServer");

    // Must exist before the thread below starts, since ReadLayers locks on it.
    TreeRenderer = new CheckRenderer(MainFrame);
    
    TreeRenderer.setLeafIcon(new ImageIcon(CMainFrame.class.getResource("res_layer.gif")));           
    TreeRenderer.setOpenIcon(new ImageIcon(CMainFrame.class.getResource("res_layeron.gif")));     
    TreeRenderer.setClosedIcon(new ImageIcon(CMainFrame.class.getResource("res_layeroff.gif")));

    // Every resize updates the remembered docked or floating size in OnSize.
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {OnSize(e);}
    });

    // Baum im eigenen Thread aufbauen
    new Thread(this).start();

  }

  /**
   * Thread body: builds the tree and registers its listeners.
   */
  public void run()
  {
    ReadLayers();
  }

  //###################################
  //
  // Updatefunktion
  //
  //###################################
  private void UpdateAction()
  {
    // Clears the scale cache first so the map and legend redraw with fresh scale results.
    MainFrame.ClearScaleCache();
    MainFrame.UpdateMap();
    MainFrame.UpdateLegend();
  }

  //#############################################
  //
  // Knoten bereinigen
  //
  //#############################################

  protected boolean RejectEditLayer(CheckNode BaseNode)
  {
    // Only for the local base node: refuses with true when any child is the active digitizing
    // layer; otherwise removes every child from the digitizing tool's edit layers and returns
    // false. The check pass runs first so nothing is removed when one child blocks; for the WMS
    // base node it returns false at once.
    ArrayList NodeList = new ArrayList();
    if (BaseNode == LocaBaseNode && BaseNode.getChildCount() > 0)
    {
      int len = BaseNode.getChildCount();
      for (int idx = 0; idx < len; idx++)
      {
        CheckNode DelNode = (CheckNode)BaseNode.getChildAt(idx);
        if (IsLayerActiveEdit(DelNode))              // aktives Digitalisierthema verhindert das Löschen
          return true;
        NodeList.add(DelNode);
      }
    }

    // Editlayer der lokalen Themen austragen
    for (Iterator it = NodeList.iterator(); it.hasNext(); )
    {
      CheckNode DelNode = (CheckNode)it.next();
      if (MainFrame.MainExtension.DigiTool != null)
        {MainFrame.MainExtension.DigiTool.RemoveFromEditLayers(DelNode.GetMapService(),DelNode.GetName());}
    }

    return false;
  }

  // entfernt alle Themen unterhalb des Basisknotens
  protected void ClearClientLayers(CheckNode BaseNode)
  {
    // Removes every layer under a base node unless a local one is the active digitizing layer,
    // clears the base node's own selection, and redraws only if one of the removed layers was
    // checked.
    try
    {
      if (RejectEditLayer(BaseNode))
        return;

      boolean Visible = false;
      ArrayList<CLayerInfo> Layers = GetClientLayers(BaseNode);
      for (CLayerInfo Info : Layers)
      {
        if (Info.Selected)
        {
          Visible =true;  break;
        }
      }
      // Knoten entfernen
      BaseNode.removeAllChildren();
      BaseNode.setSelected(false,false);
      ((DefaultTreeModel) LayersTree.getModel()).nodeStructureChanged(BaseNode);
      // Darstellung nur aktualisieren, wenn sichtbare Themen entfernt wurden
      if (Visible)
        {UpdateAction();}
    }
    catch (Throwable ex) {ex.printStackTrace();}
  }

  //#############################################
  //
  // Knoten löschen
  //
  //#############################################

  protected boolean IsLayerActiveEdit(CheckNode DelNode)
  {
    // Shows a message and returns true when the node is the digitizing tool's active layer.
    if (MainFrame.MainExtension.DigiTool != null && MainFrame.MainExtension.DigiTool.IsActiveLayer(DelNode.GetMapService(),DelNode.GetName()))
    {
      MainFrame.MessageBox("Das Thema '" + DelNode + "' ist das aktive Digitalisierthema.\n\n" +
                           "Wählen Sie zuerst ein anderes Digitalisierthema und versuchen Sie es erneut.",
                           2);
      return true;
    }
    return false;
  }

  // löscht das selektierte Thema
  protected void DelClientLayer(CheckNode BaseNode)
  {
    // Deletes the selected layer; BaseNode is only used afterwards to refresh the flags of the
    // remaining siblings.
    try
    {                                          
      TreePath DelPath = LayersTree.getSelectionPath();
      CheckNode DelNode = (CheckNode)DelPath.getLastPathComponent();
      if (IsLayerActiveEdit(DelNode))
        return;

      // A checked layer is first unchecked and the map redrawn, so it disappears from the display
      // before its node is removed.
      if (DelNode.isSelected())
      {
        DelNode.SetLayerState(LayersTree,DelPath,false);
        UpdateAction();
      }
      // Baumknoten entfernen
      ((DefaultTreeModel) LayersTree.getModel()).removeNodeFromParent(DelNode);
      
      // auch im Digitalisiertool austragen
      if (MainFrame.MainExtension.DigiTool != null)
        {MainFrame.MainExtension.DigiTool.RemoveFromEditLayers(DelNode.GetMapService(),DelNode.GetName());}

      // Status der verbleibenden Themen nachführen
      if (BaseNode.getChildCount() > 0)
      {
        // Re-applies the first remaining child's state without a path, which recomputes the base
        // node's selection and partial mark.
        CheckNode Node = (CheckNode)BaseNode.getChildAt(0);
        Node.SetLayerState(LayersTree,null,Node.isSelected());
      }                          
    }                          
    catch (Throwable ex) {ex.printStackTrace();}
  }

  //#############################################
  //
  // Eigenschaften lokaler Themen bearbeiten
  //
  //#############################################

  protected void ConfClientLayer(CheckNode ConfNode)
  {
    // Opens the configure dialog on a CLayerInfo copy of the node and, when closed with status 1,
    // copies back changed title, search fields and scale limits.
    try
    {                          
      CLayerInfo LayerInfo = ConfNode.GetLayerInfo();
      CDlgConfigureLayer DlgConf = ((CLocaLib) MainFrame.MainExtension.GetLocaLib()).GetConfigureDialog(MainFrame.GetMainInterface(),
                                                                                                        LayerInfo,
                                                                                                        "Eigenschaften eines lokalen Themas konfigurieren");
      
      // Without original layer information the dialog is not shown and only a message appears.
      if (DlgConf.HasOrgInfo())
        {DlgConf.setVisible(true);}
      else
      {
        MainFrame.MessageBox("Die Eigenschaften von " + LayerInfo.MapService + ":" + LayerInfo.Name + " konnten nicht ermittelt werden.",1);
         return;
      }

      if (DlgConf.GetCloseStatus() == 1)
      {
        if (LayerInfo.Text.compareTo(ConfNode.GetText()) != 0)  // Titel
        {
          ConfNode.setUserObject(LayerInfo.Text);

          ((DefaultTreeModel)LayersTree.getModel()).nodeChanged(ConfNode);
                        
          // A renamed local layer is registered again with the digitizing tool under its new
          // title.
          if (ConfNode.getParent() == LocaBaseNode && MainFrame.MainExtension.DigiTool != null)
           {MainFrame.MainExtension.DigiTool.AppendEditLayer(LayerInfo);}
        }
        if (LayerInfo.SearchIdent.compareTo(ConfNode.GetSearchIdent()) != 0)
          {ConfNode.SetSarchIdent(LayerInfo.SearchIdent);}
        if (LayerInfo.SearchName.compareTo(ConfNode.GetSearchName()) != 0)
          {ConfNode.SetSarchName(LayerInfo.SearchName);}

        // Skalen einsetzen
        boolean UpdMap = false;
        if (LayerInfo.ScaleMin != ConfNode.GetScaleMin() ) 
        {
          ConfNode.SetScaleMin(LayerInfo.ScaleMin);
          UpdMap = true;
        }

        if (LayerInfo.ScaleMax != ConfNode.GetScaleMax())  
        {
          ConfNode.SetScaleMax(LayerInfo.ScaleMax);
          UpdMap = true;
        }

        // Nothing to redraw when neither scale nor symbology changed.
        if (!UpdMap && !DlgConf.SymbologyHasChanged())
          {return;}

       // The result is not used; the call refreshes each node's icon enabled state against the
       // current scale.
       GetLayerInfo(null,false,true);          
       // Darstellung korrigieren
        MainFrame.MainExtension.ClearAreaCacheSvc(LayerInfo.MapService);

        MainFrame.ClearScaleCache();
        MainFrame.UpdateMap();
      }
    }
    catch (Throwable ex) {ex.printStackTrace();}
  }

  // zoomt auf die Ausdehnung eines lokalen Themas
  protected void ZoomClientLayer(CheckNode ConfNode)                          
  {
    // Local service names start with '!', so substring(1) gives the connection name; each failure
    // is only printed and ends the zoom.
    try
    {                          
      Properties ConnProps = MainFrame.MainExtension.GetLocaProps(ConfNode.MapSvc.substring(1) );          
      if (ConnProps != null)
      {
        String DbPath = MainFrame.MainExtension.GetLocaDbPath(ConnProps);
        if (DbPath == null)
        {
          System.out.println("Der Pfad zur Geo-Datei der Lokalen Verbindung '" + ConfNode.MapSvc + "' konnte nicht ermittelt werden.");
          return;
        }                          
       else
        {
          CGeoShape GeoRect;
          if ((GeoRect = ((CLocaLib) MainFrame.MainExtension.GetLocaLib()).GetLayerExtent(DbPath,ConfNode.Name)) == null)
          {
           System.out.println("Die Ausdehnung des Themas '" + ConfNode.Name + "' konnte nicht ermittelt werden.");
           return;
          }
          // An extent in another CRS is transformed into the internal EPSG before zooming.
          if (GeoRect.EPSG_CRS != MainFrame.GetInternEPSG())
          {
              GeoRect = MainFrame.TransformCRS(GeoRect,
                                              MainFrame.GetInternEPSG(),true);
          }

          final CRect ZoomRect = GeoRect.BBox;
          // The zoom runs later on the event thread, named by "MapSvc:Name".
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
                {MainFrame.AreaZoom(ZoomRect,false,ConfNode.MapSvc + ":" + ConfNode.Name);}
          });
          
          }
      }
       else System.out.println("Die Lokale Verbindung '" + ConfNode.MapSvc + "' wurde nicht gefunden.");
    }
    catch (Throwable ex) {ex.printStackTrace();}
  }

  //########################################################
  // Kartenanzeige für lokale und gekoppelte Geodienstlayer
  //########################################################

  protected ImageIcon GetScaledClientIcon(int LayerType)
  {
     // For vector types area wins over line, line over point; type 25 (Vektor|Linie|Fläche) gets
     // the area icon, while rasters and vectors without a geometry bit get the generic layer icon,
     // all scaled.
     ImageIcon NodeIcon = null;
     if ((LayerType & Vektor) == Vektor)
    {
        if ((LayerType & Fläche) == Fläche)
          {NodeIcon = new ImageIcon(CMainFrame.class.getResource("res_typ_area.gif"));}   
      else if ((LayerType & Linie) == Linie)
        {NodeIcon = new ImageIcon(CMainFrame.class.getResource("res_typ_line.gif"));} 
      else if ((LayerType & Punkt) == Punkt)
        {NodeIcon = new ImageIcon(CMainFrame.class.getResource("res_typ_point.gif"));}
    }
   if (NodeIcon == null)
        {NodeIcon = new ImageIcon(CMainFrame.class.getResource("res_layer.gif"));}
   return MainFrame.GetUIScaler().GetScaledIcon(NodeIcon);
  }

  /**
   * Appends under the base node with reference pixel size 0.00028, then sets the checkbox state;
   * the null path makes SetLayerState build it and scroll to the node.
   */
  protected void AddClientLayer(CLayerInfo LayerInfo,CheckNode BaseNode,boolean Checked)
  {
    CheckNode NewNode = AppendLayer(BaseNode,null,GetScaledClientIcon(LayerInfo.Type),LayerInfo);
    NewNode.SetRefPxSize(0.00028);
    NewNode.SetLayerState(LayersTree,null,Checked);            
  }

  //#############################################
  //
  // Clientthemen verwalten
  //
  //#############################################

  // WMS Themen hinzufügen
  protected void AddWmsLayer()
  {                                                      
    // Each layer chosen in the dialog is put on top of the WMS list, selected, scrolled to and
    // checked; one UpdateAction follows for all of them.
    try
    {
      CDlgOgcConnection DlgOgc = new CDlgOgcConnection(MainFrame,SelectedWms,
                                                       "WMS Layer einbinden");
      DlgOgc.setVisible(true);

      if (DlgOgc.DlgExt.CloseStatus == 1)
      {  
        CLayerInfo LayerInfos[] = DlgOgc.GetLayerInfos();
        int len = LayerInfos.length;
        for (int idx = 0; idx < len; ++idx)
        {
          CLayerInfo LayerInfo = LayerInfos[idx];             
          CheckNode WmsNode = AppendLayer(WmsBaseNode,null,GetScaledClientIcon(LayerInfo.Type),LayerInfo);
          WmsNode.SetRefPxSize(0.00028);

          TreePath NodePath = new TreePath(WmsNode.getPath());
          LayersTree.setSelectionPath(NodePath);
          LayersTree.scrollPathToVisible(NodePath);
          WmsNode.SetLayerState(LayersTree,NodePath,true);
        }
        UpdateAction();
      }
    }
    catch (Throwable ex)
          {ex.printStackTrace();}
  }


  // lokale Themen hinzufügen
  protected void AddLocaLayer()
  {
    // Same flow for local layers; the current local list is passed so the dialog knows what is
    // already present.
    try
    {
      CDlgImportLayer DlgImp = ((CLocaLib) MainFrame.MainExtension.GetLocaLib()).GetImportDialog(MainFrame.GetMainInterface(),
                                                                                                  "Lokales Thema einbinden",
                                                                                                  GetLocaLayerString(false));
      DlgImp.setVisible(true);

      if (DlgImp.GetCloseStatus() == 1)
      {
        CLayerInfo LayerInfos[] = DlgImp.GetLayerInfos();
        int len = LayerInfos.length;
        for(int idx=0; idx < len; ++idx)
        {
          CLayerInfo LayerInfo = LayerInfos[idx];

          CheckNode LocaNode = AppendLayer(LocaBaseNode,null,GetScaledClientIcon(LayerInfo.Type),LayerInfo);
          LocaNode.SetRefPxSize(0.00028);

          TreePath NodePath = new TreePath(LocaNode.getPath());
          LayersTree.setSelectionPath(NodePath);
          LayersTree.scrollPathToVisible(NodePath);
          LocaNode.SetLayerState(LayersTree,NodePath,true);
        }
        UpdateAction();
      }
    }
    catch (Throwable ex)
        {ex.printStackTrace();}
  }


  // Prioritäten der Clientthemen über den Capabilities-Rastern vergeben
  protected int AdjustPriority(CheckNode BaseNode) throws Exception
  {
    // Renumbers so client layers sit above the highest exclusive raster and local layers above WMS
    // layers, and returns the priority for a new node at the top of BaseNode's list.
    if (BaseNode == null)
        throw new Exception("BaseNode may not be null.");

    // Capabilities-Blätter oberhalb TopRasterPrio um eins anheben
    int NextPrio = 0;                         
    ArrayList LeaveLayers = GetCapsLeaveLayers();
    for (int idx=0, len = LeaveLayers.size(); idx < len; ++idx)
    {
      CheckNode Layer = (CheckNode)LeaveLayers.get(idx);
      if (TopRasterPrio < Layer.Priority)
        Layer.Priority++;
    }

    NextPrio = TopRasterPrio;

    // Wms Prio berechnen
    if (BaseNode == WmsBaseNode)                                            
    {
      // lokale Themen liegen über den WMS Themen
      if (LocaBaseNode != null)
        for (int idx=LocaBaseNode.getChildCount() -1; idx >= 0; --idx)
        {
          CheckNode Layer = (CheckNode)LocaBaseNode.getChildAt(idx);
          Layer.Priority++;
        }
         
      for (int idx=WmsBaseNode.getChildCount() -1; idx >= 0; --idx)
      {
        CheckNode Layer = (CheckNode)WmsBaseNode.getChildAt(idx);
        Layer.Priority = ++NextPrio;
      }
    }

    if (BaseNode == LocaBaseNode)
    {
      // oberhalb der WMS Themen beginnen
      if (WmsBaseNode != null)
         NextPrio += WmsBaseNode.getChildCount();

      for (int idx=LocaBaseNode.getChildCount() -1; idx >= 0; --idx)
      {
       CheckNode Layer = (CheckNode)LocaBaseNode.getChildAt(idx);
        Layer.Priority = ++NextPrio;
      }
    }

    return NextPrio +1;
  }

  // Basisknoten einsetzen
  public void AppendWmsBaseNode(CheckNode BaseNode, int VisibleCount, boolean Expand)
  {
    // Returns silently before the tree is built.
    if (RootNode == null)
        return;

    if (LayersTree == null)
        return;

    // A different base node replaces the old one, which is removed from the model first.
    if (WmsBaseNode != BaseNode)                 
    {
      if (WmsBaseNode != null)                   
        ((DefaultTreeModel)LayersTree.getModel()).removeNodeFromParent(WmsBaseNode);

      WmsBaseNode = BaseNode;                    
    }

    // Inserted as the last child of the root, under the root's monitor.
    synchronized (RootNode)
    {
      // als letzten Knoten einhängen
      ((DefaultTreeModel)LayersTree.getModel()).insertNodeInto(BaseNode,RootNode,
                                                               RootNode.getChildCount());
    }

    if (Expand)
      {LayersTree.expandPath(new TreePath(BaseNode.getPath()));}

    // setzt Boxstatus normal oder subchecked
    boolean Checked = ((VisibleCount > 0) && (BaseNode.getChildCount() == VisibleCount));      
    BaseNode.setSelected(Checked,false);                     
    BaseNode.IsSubChekd = VisibleCount > 0;              
    // Refreshes icon enabled states for the new nodes against the current scale.
    GetLayerInfo(null,false,true);
  }

  /**
   * Like AppendWmsBaseNode, but inserts before the WMS base node, or last when that node is
   * absent, and then lets the digitizing tool initialize its edit layers when there are children.
   */
  public void AppendLocaBaseNode(CheckNode BaseNode, int VisibleCount, boolean Expand)
  {
    if (RootNode == null)
        return;

    if (LayersTree == null)
        return;

    if (LocaBaseNode != BaseNode)                  
    {
      if (LocaBaseNode != null)
        ((DefaultTreeModel)LayersTree.getModel()).removeNodeFromParent(LocaBaseNode);
      // auswechseln
      LocaBaseNode = BaseNode;                      
    }

    // vor dem WMS Basisknoten einhängen
    synchronized (RootNode)
    {
      DefaultTreeModel TreeModel = (DefaultTreeModel) LayersTree.getModel();
      int Position = TreeModel.getIndexOfChild(RootNode,WmsBaseNode);
      if (Position < 0)
        Position = RootNode.getChildCount();

      TreeModel.insertNodeInto(BaseNode, RootNode, Position);
    }
    if (Expand)
        {LayersTree.expandPath(new TreePath(BaseNode.getPath()));}

    // setzt Boxstatus normal oder subchecked
    boolean Checked = ((VisibleCount > 0) && (BaseNode.getChildCount() == VisibleCount));      
    BaseNode.setSelected(Checked,false);
    BaseNode.IsSubChekd = VisibleCount > 0;              

    GetLayerInfo(null,false,true);

    if (MainFrame.MainExtension.DigiTool != null && BaseNode.getChildCount() > 0)
    {
      MainFrame.MainExtension.DigiTool.OnLocalInit();  // Editlayer initialisieren
    }
  }

  // Thema als ersten Knoten unter Parent einhängen
  public CheckNode AppendLayer(CheckNode Parent, Color TextColor, ImageIcon Icon,
                               CLayerInfo LayerInfo)
                               
  {
    // Validates the CLayerInfo, creates a node and inserts it as first child of Parent; on any
    // error a message box shows the last error found and null is returned.
    CheckNode NewNode = null;
    
    String TypeName = "",
           ArcID = "",
           MapSvc = "",
           InfoSvc = "",            
           SearchIdent = "",
           SearchName = "";
           
    String Error = null;

    try
    {
      // The checks do not stop at the first failure: the last failing check sets the message.
      if (LayerInfo.Text == null || LayerInfo.Text.length() == 0)
        {Error = "AppendLayer Invalid LayerText.";}
      if (LayerInfo.Name == null || LayerInfo.Name.length() == 0)
        {Error = "AppendLayer Invalid LayerName.";}
      // Only nodes with a parent need a map service; the query service is optional and stays empty
      // when missing.
      if (Parent != null)
      {
        if (LayerInfo.MapService == null || LayerInfo.MapService.length() == 0)
          {Error = "AppendLayer Invalid LayerMapService.";}
        else
          {MapSvc = LayerInfo.MapService;}
        if (LayerInfo.QueryService != null && LayerInfo.QueryService.length() > 0)
          {InfoSvc = LayerInfo.QueryService;}
      }

      // Knoten einschreiben
      if (Error == null)
      {
        int Priority = 0, Mask = 0;
        double AutoMin = 0, AutoMax = 0;
        
        CheckNode Node = new CheckNode(LayerInfo.Text);
        if (Icon != null)
          {Node.SetIcon(Icon);}      

        // Bold only for nodes directly under the root; a node without parent is bold.
        boolean BoldText = true;

        if (Parent != null)
        {
          // Priority is computed before duplicates are removed and before the node is inserted.
          Priority = AdjustPriority(Parent);      
          // fett nur direkt unter dem RootNode
          BoldText = Parent == RootNode;                                             
        }
        
        if (LayerInfo.SearchIdent != null && LayerInfo.SearchIdent.length() > 0)
          {SearchIdent = LayerInfo.SearchIdent;}
        if (LayerInfo.SearchName != null && LayerInfo.SearchName.length() > 0)
          {SearchName = LayerInfo.SearchName;}

        // A CLayerInfo with Expandable false gets a disabled checkbox.
        if (!LayerInfo.Expandable)
          {Mask |= BitCheck;}                            // nicht checkbar
        // Local layers become editable, also in the caller's CLayerInfo, when a digitizing tool
        // exists.
        if (Parent != null && Parent == LocaBaseNode)
        {
          if (MainFrame.MainExtension.DigiTool != null)
            {LayerInfo.Editable = true; Mask |= BitEdit;}      // lokale Themen sind editierbar
        }
        
        // Eigenschaften einsetzen
        Node.SetInfo(LayerInfo.Guid,LayerInfo.Name,TypeName,ArcID,LayerInfo.Filter,
                     MapSvc,InfoSvc,
                     SearchIdent,SearchName,
                     LayerInfo.Abstract,
                     LayerInfo.Type,Priority,Mask,
                     LayerInfo.ScaleMin,LayerInfo.ScaleMax,
                     AutoMin,AutoMax,
                     TextColor,BoldText);

        if (Parent != null)
        {
          // gleichnamige Themen desselben Dienstes ersetzen
          if ((Parent == WmsBaseNode) || (Parent == LocaBaseNode))
          {
            // Earlier children with the same name and map service are removed, walking backwards
            // so removals do not shift the indexes still to visit.
            for (int idx=Parent.getChildCount() -1; idx >= 0; --idx)
            {
              CheckNode DelNode = (CheckNode)Parent.getChildAt(idx);                  
              if (DelNode.Name.compareTo(Node.Name) == 0 && DelNode.MapSvc.compareTo(Node.MapSvc) == 0)
                {Parent.remove(idx);}
            }
          }
          // Insert at index 0 puts the newest layer at the top, matching the highest priority from
          // AdjustPriority.
          Parent.insert(Node,0);

          if (LayerInfo.Editable)
            {MainFrame.MainExtension.DigiTool.AppendEditLayer(LayerInfo);}

          // The model is notified only when Parent is attached to a tree.
          if (Parent.getParent() != null)
          {
            if (LayersTree != null)
              {((DefaultTreeModel) LayersTree.getModel()).nodeStructureChanged(Parent);}

            GetLayerInfo(null,false,true);
          }
        }
        NewNode = Node;
      }
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
      Error = "AppendLayer " + ex.getClass().getName() + " error: " + ex.getMessage();
    }
    
    if (Error != null)
    {
      MainFrame.MessageBox(Error,0);
    }
    return NewNode;
  }

  // Knoten zu einem Layer-Element der Capabilities erzeugen
  private CheckNode AddLayer(Node pLayer,CheckNode Parent,Hashtable Symbols,Properties Colors)
  {
    // Creates the node for one capabilities Layer element and appends it to Parent; returns null
    // for a null parent, a missing Title or Name, or a failed group condition.
    CheckNode LayerNode = null;
    if (Parent != null)
    {
      // Filter, abstract, search fields, services and text color start from the parent, so a child
      // without its own element inherits them.
      String Guid = "",
             Name = null,
             Title = null,
             Symbol = null,
             Typ = "0",
             Priority = "0",
             Mask = "0",
             ArcID = null,
             TypeName = null,
             ScaleMin = null, ScaleMax = null,
             AutoMin = null, AutoMax = null,
             Filter = Parent.GetFilter(),
             Abstract = Parent.GetAbstract(),
             SearchIdent = Parent.GetSearchIdent(),
             SearchName  = Parent.GetSearchName(),
             MapSvc  = Parent.GetMapService(),
             InfoSvc = Parent.GetInfoService();
      Color TextColor = Parent.GetTextColor();

      // Wenn gerade in RootNode geschrieben wird
      boolean BoldText = Parent == Parent.getRoot(); 

      // Kindelemente nach Namen ablegen
      NodeList Children = pLayer.getChildNodes();
      // Child elements are indexed by name; with duplicates the later one wins.
      Hashtable Elements = new Hashtable(Children.getLength());                                
      for (int idx=0, len = Children.getLength(); idx < len; ++idx)
      {
        Node Item = Children.item(idx);
        Elements.put(Item.getNodeName(),Item);
      }
      // Title und Name lesen  
      Node Child, TitleValue, NameValue;
      if ((Child = (Node)Elements.get("Title")) != null && (TitleValue = Child.getFirstChild()) != null)
        {Title = TitleValue.getNodeValue();}
      if ((Child = (Node)Elements.get("Name")) != null && (NameValue = Child.getFirstChild()) != null)
      {
        Name = NameValue.getNodeValue();

        // Farbe einstellen nur für Toplevellayer
        if (BoldText)
        {
          int r = -1, g = -1, b = -1, a = -1;
          try
          {
            String rgbaText;
            if ((rgbaText = Colors.getProperty(Name)) != null)
            {
              String compText;
              if ((compText = MainFrame.GetTag(0,rgbaText,',').trim()).length() > 0)
                {r = Integer.parseInt(compText);}
              if ((compText = MainFrame.GetTag(1,rgbaText,',').trim()).length() > 0)
                {g = Integer.parseInt(compText);}
              if ((compText = MainFrame.GetTag(2,rgbaText,',').trim()).length() > 0)
                {b = Integer.parseInt(compText);}
              if ((compText = MainFrame.GetTag(3,rgbaText,',').trim()).length() > 0)
                {a = Integer.parseInt(compText);}

              // Farbe nur bei vollständigem RGB-Wert übernehmen
              if (r >= 0 && g >= 0 && b >= 0)
                {TextColor = a >= 0 ? new Color(r,g,b,a) : new Color(r,g,b);}
            }
          }
          catch (Throwable ex) {ex.printStackTrace();}
        }
      }
      
      // restliche Properties lesen
      Node GuidValue;
      if ((Child = (Node)Elements.get("DictGuid")) != null && (GuidValue = Child.getFirstChild()) != null)
        {Guid = GuidValue.getNodeValue();}
      Node SymbolValue;
      if ((Child = (Node)Elements.get("Symbol")) != null && (SymbolValue = Child.getFirstChild()) != null)
        {Symbol = SymbolValue.getNodeValue();}
      Node AbstractValue;
      if ((Child = (Node)Elements.get("Abstract")) != null && (AbstractValue = Child.getFirstChild()) != null)
        {Abstract = AbstractValue.getNodeValue();}
      Node TypeNameValue;
      if ((Child = (Node)Elements.get("TypeName")) != null && (TypeNameValue = Child.getFirstChild()) != null)
        {TypeName = TypeNameValue.getNodeValue();}
      Node FilterValue;
      if ((Child = (Node)Elements.get("Filter")) != null && (FilterValue = Child.getFirstChild()) != null)
      {
        // Filterthemen übernehmen den TypeName der Filterbasis
        if ((Filter = FilterValue.getNodeValue()) != null && Filter.length() > 0 && TypeName == null)
        {
          String BaseType = Parent.GetTypeName();
          if (Parent.isFilterBase())
          {
            if (BaseType != null)
              {TypeName = BaseType;}
          }
        }
      }
      Node ArcIdValue;
      if ((Child = (Node)Elements.get("ArcID")) != null && (ArcIdValue = Child.getFirstChild()) != null)
        {ArcID = ArcIdValue.getNodeValue();}
      Node TypeValue;
      if ((Child = (Node)Elements.get("Type")) != null && (TypeValue = Child.getFirstChild()) != null)
        {Typ = TypeValue.getNodeValue();}
        
      // Bitmaske für Sonderzustände
      Node MaskValue;
      if ((Child = (Node)Elements.get("Mask")) != null && (MaskValue = Child.getFirstChild()) != null)
        {Mask = MaskValue.getNodeValue();}
        
      Node PriorityValue;
      if ((Child = (Node)Elements.get("Priority")) != null && (PriorityValue = Child.getFirstChild()) != null)
        {Priority = PriorityValue.getNodeValue();}

      // Optionale Maßstabsgrenzen
      Node ScaleMinValue;
      if ((Child = (Node)Elements.get("ScaleMin")) != null && (ScaleMinValue = Child.getFirstChild()) != null)
        {ScaleMin = ScaleMinValue.getNodeValue();}
      Node ScaleMaxValue;
      if ((Child = (Node)Elements.get("ScaleMax")) != null && (ScaleMaxValue = Child.getFirstChild()) != null)
        {ScaleMax = ScaleMaxValue.getNodeValue();}
      Node AutoMinValue;
      if ((Child = (Node)Elements.get("AutoMin")) != null && (AutoMinValue = Child.getFirstChild()) != null)
        {AutoMin = AutoMinValue.getNodeValue();}
      Node AutoMaxValue;
      if ((Child = (Node)Elements.get("AutoMax")) != null && (AutoMaxValue = Child.getFirstChild()) != null)
        {AutoMax = AutoMaxValue.getNodeValue();}
      // Suchfelder überschreiben die geerbten Werte
      Node IdentFieldValue;
      if ((Child = (Node)Elements.get("IdentField")) != null && (IdentFieldValue = Child.getFirstChild()) != null)
      {
        SearchIdent = IdentFieldValue.getNodeValue();
      }
      Node NameFieldValue;          // analog zu SearchIdent
      if ((Child = (Node)Elements.get("NameField")) != null && (NameFieldValue = Child.getFirstChild()) != null)        
       {SearchName = NameFieldValue.getNodeValue();}

      Node MapSvcValue;
      if ((Child = (Node)Elements.get("MapSvc")) != null && (MapSvcValue = Child.getFirstChild()) != null)
      {   
        MapSvc = MapSvcValue.getNodeValue();   
        // verwendete Kartendienste sammeln
        if (!MapSvcList.containsKey(MapSvc))
          {MapSvcList.put(MapSvc,MapSvc);}
      }
      
      // Infoservice
      Node InfoSvcValue;
      if ((Child = (Node)Elements.get("InfoSvc")) != null && (InfoSvcValue = Child.getFirstChild()) != null)
        {InfoSvc = InfoSvcValue.getNodeValue();}  

      if (Title == null || Name == null)
        {System.out.println("AddLayer: Inavlid Layer Property Title=" + Title + " Name=" + Name);}
      else
      {
        // Sichtbarkeit abhängig von der Gruppenzugehörigkeit des Nutzers
        boolean Condition = true;
        Node ConditionValue;
        // The group condition keeps the layer only when the user's membership in the group matches
        // Show4Group: a member is rejected when Show4Group is false, a non-member when it is true.
        if ((Child = (Node)Elements.get("Condition")) != null && (ConditionValue = Child.getFirstChild()) != null)                          
        {
          CStringBox Group = new CStringBox(ConditionValue.getNodeValue());
          boolean Show4Group = MainFrame.CheckForGroup(Group);                  
          if (MainFrame.CheckUserGroup(Group.Text))
          {
            if (!Show4Group)
            {
              Condition = false;
              System.err.println("Layer '" + Title + "' rejected! User is in Group " + Group.Text + ".");
            } 
          }
          else if (Show4Group)
            {
              Condition = false;
              System.err.println("Layer '" + Title + "' rejected! User is not in Group " + Group.Text + ".");
            }
        }

        if (Condition)
        {
          if ((LayerNode = new CheckNode(Title)) != null)
          {
            if (MainFrame.IsDiagMode())
                 System.out.println("BuildTree: Adding Layer '" + Name + "'.");                         

            // Missing scale limits are taken from the parent, so groups pass their limits down.
            LayerNode.SetInfo(Guid,Name,TypeName,ArcID,Filter,
                              MapSvc,InfoSvc,                             
                              SearchIdent,SearchName,
                              Abstract,
                              Integer.parseInt(Typ),                                        
                              Integer.parseInt(Priority),                                  
                              Integer.parseInt(Mask),
                              (ScaleMin == null) ? Parent.GetScaleMin() : java.lang.Double.parseDouble(ScaleMin),
                              (ScaleMax == null) ? Parent.GetScaleMax() : java.lang.Double.parseDouble(ScaleMax), 
                              (AutoMin == null) ? Parent.GetAutoMin() : java.lang.Double.parseDouble(AutoMin), 
                              (AutoMax == null) ? Parent.GetAutoMax() : java.lang.Double.parseDouble(AutoMax),
                              TextColor,BoldText);
            // Referenzpixelgröße für WMS Themen
            if (MainFrame.GetGeoServiceType(MapSvc) == 1)
            {
              LayerNode.SetRefPxSize(0.00028);
            }                                                      

            // Symbols are looked up by lowercased name plus ".gif" in the zip table and also
            // stored under "MapSvc:Name" for GetLayerIcon.
            if (Symbol != null && Symbol.length() > 0)
            {
             String SymbolKey = Symbol.toLowerCase() + ".gif";
             ImageIcon ImgIcon = null;
             if ((ImgIcon = (ImageIcon)Symbols.get(SymbolKey)) == null)
               {System.out.println("BuildTree: ImageIcon " + SymbolKey + " not found.");}
             else if (ImgIcon != null)
             {   
               LayerNode.SetIcon(ImgIcon);
               LayerIcons.put(MapSvc + ":" + Name,ImgIcon);
             }                        
            }
            // höchste Priorität der exklusiven Raster merken
            if (LayerNode.isRastered() && !LayerNode.isMultiRastered())
            {
              if (LayerNode.Priority > TopRasterPrio)
                 TopRasterPrio = LayerNode.Priority;
            }
            // add appends, so capabilities order is kept, unlike AppendLayer's insert at the top.
            Parent.add(LayerNode);
          }
        }
      }
    }
    return LayerNode;
  }

  // Knoten zu allen Layern rekursiv erzeugen
  private void BuildNodes(Node pLayer,CheckNode Parent,Hashtable Symbols,Properties Colors)
  {
    // Recurses only into child elements named "Layer"; a null result from AddLayer makes the next
    // call return at once, so a rejected layer drops its whole subtree.
    Node Child;
    NodeList Children = pLayer.getChildNodes();
    for (int idx=0, len = Children.getLength(); idx < len; ++idx)
    {
      if ((Child = Children.item(idx)) != null && Child.getNodeName().compareTo("Layer") == 0)
        {BuildNodes(Child,AddLayer(Child,Parent,Symbols,Colors),Symbols,Colors);}
    }
  }

  // Baum aus dem Capabilities-Dokument erzeugen
  private JTree BuildTree()
  {
    // Resets the raster priority, creates the root with the standard service, loads title colors
    // and the capabilities, and times fetch and build separately.
    TopRasterPrio = -1;
    RootNode = new CheckNode("RootNode",MainFrame.GetStdGeoService());

    Properties TitleColors = GetBaseProperties("titlecolors.properties");
    Document CapsDoc = null;
    long start = new Date().getTime();
    CapsDoc = MainFrame.GetGeoCapabilities(MainFrame.GetStdGeoService());
    long fetch = new Date().getTime();             
    // Capabilities in den RootNode einhängen
    if (CapsDoc == null)
        {System.err.println("BuildTree error: Capabilities Document is null.");}
    else
      BuildNodes(CapsDoc.getElementsByTagName("Capability").item(0),
                 RootNode,
                 ReadSymbols(),
                 TitleColors);                    
    long stop = new Date().getTime();
    if (MainFrame.IsDiagMode())
    {
      System.out.println("BuildTree: MapServiceCount detects " + MapSvcList.size() +
                         " GeoServices.");
      Enumeration Services = MapSvcList.keys();
      while (Services.hasMoreElements())
      {
        System.out.println("BuildTree MapService: " +(String)Services.nextElement());
      }
    }
    System.out.println("BuildTree: LeafCount detects " + RootNode.getLeafCount() +
                       " Layers, TopRasterPrio is " + TopRasterPrio +
                       ", FetchTime is " + (fetch - start) +
                       " ms, BuildTime is " + (stop - fetch) + " ms.");
    // Tooltips come from the node's abstract; they appear only after OnInitialUpdate registers the
    // tree with the ToolTipManager.
    return new JTree(RootNode)
    {
      public String getToolTipText(MouseEvent evt)   // ToolTip aus Abstract
      {
        // -1 means no row under the mouse, so no tooltip.
        if (getRowForLocation(evt.getX(), evt.getY()) == -1) return null;
        CheckNode TipNode =(CheckNode)getPathForLocation(evt.getX(), evt.getY()).getLastPathComponent();
        String TipText = TipNode.GetAbstract();    
        if (TipText != null && TipText.length() > 0)
          return TipText;
        return null;
      }
    };
  }

  // Properties aus der Codebase lesen, sonst leer
  public Properties GetBaseProperties(String FileName)
  {
    // Falls back to an empty Properties object when the file cannot be opened or loaded, so
    // callers never get null.
    Properties Props = null;
    InputStream InStream = MainFrame.UrlStream(MainFrame.GetCodeBase() + FileName,
                                               MainFrame.IsDiagMode());
    if (InStream == null || (Props = MainFrame.LoadProperties(InStream)) == null)
    Props = new java.util.Properties();

    return Props;
  }

  //###################################
  //
  //    Symbole aus der Zipdatei laden
  //
  //###################################
  private Hashtable ReadSymbols()
  {
    // Downloads the symbol zip from the code base and stores each entry as a scaled icon under its
    // lowercased entry name; an entry inside a folder keeps the folder in its key.
    ZipEntry Entry = null;
    Hashtable Symbols = new Hashtable(500);
    CUIScaler UIScaler = MainFrame.GetUIScaler();
    try
    {
      String ZipName = MainFrame.GetCodeBase() + MainFrame.MainExtension.SymbolsName;
      byte[] ZipBuf = new byte[2048];
      URL ZipUrl = new URL(ZipName);
      ByteArrayOutputStream ImgData = new ByteArrayOutputStream();
      ZipInputStream ZipInp = new ZipInputStream(ZipUrl.openConnection().getInputStream());

      while((Entry = ZipInp.getNextEntry()) != null)
      {
        try
        {
          ImgData.reset();
          int ReadCount;
          // read returns -1 at the end of the current entry, not of the whole zip.
          while((ReadCount = ZipInp.read(ZipBuf)) != -1)
            {ImgData.write(ZipBuf,0,ReadCount);}

          ImageIcon ImgIcon = UIScaler.GetScaledIcon(new ImageIcon(getToolkit().createImage(ImgData.toByteArray())));
          Symbols.put(Entry.getName().toLowerCase(),ImgIcon); 
          ImgData.reset();
        }
        catch(Exception ex) {ex.printStackTrace();}
      }
      ZipInp.close();                        
    }
    catch(Exception ex) {ex.printStackTrace();}

    return Symbols;
  }

  //###################################
  //
  //    Themenbaum aufbauen
  //
  //###################################
  protected void ReadLayers()
  {
    // Holds the renderer lock during the build so queries from other threads wait for a complete
    // tree.
    synchronized(TreeRenderer)
    {
      try
      {
        LayersTree = BuildTree();
        LayersTree.addTreeWillExpandListener(this);
        LayersTree.addTreeSelectionListener(this);
        LayersTree.addMouseListener(new NodeSelectionListener(this,MainFrame));
        // Single selection, so the popup and transfer code only need the first selected path.
        LayersTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        LayersTree.putClientProperty("JTree.lineStyle", "Angled");
        
        LayersTree.setBackground(Color.white);
        
        LayersTree.setShowsRootHandles(true);        // Expandnodes
        // The root stays hidden; root handles let the top-level groups expand.
        LayersTree.setRootVisible(false);
        LayersTree.setEditable(false);
        // UI mounting happens on the event thread after the build.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {OnInitialUpdate();}
        });
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
    }
  }

  
  //#############################################
  //
  //    Oberfläche nach dem Baumaufbau einhängen
  //
  //#############################################
  public void OnInitialUpdate()
  {
    // Mounts the tree: renderer icons are built before the renderer is installed, the scroll pane
    // is created, the grip fixed, content scaled and the main frame told last.
    ToolTipManager.sharedInstance().registerComponent(LayersTree);     
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    add(Layersbar,BorderLayout.NORTH);
    TreeRenderer.setNodeIcons();
    LayersTree.setCellRenderer(TreeRenderer);
      
    // zum Droppen
    LayersTree.setDragEnabled(true);
    LayersTree.setDropMode(DropMode.INSERT);
    LayersTree.setTransferHandler(new MoveClientTransferHandler());

    LayerSearch.SetLayersTree(LayersTree);

    // The grip is painted over the scroll pane only while the floating dialog is showing.
    TreeScroll = new JScrollPane(LayersTree)         // paint überladen für Grippie
    {
      public void paint(Graphics g)
      {
        super.paint(g);
        if
        (
          (LayersDlg != null) &&
          LayersDlg.isShowing()
        )
          { LayersDlg.Grippie.OnPaint(g); }  
      }
    };

    // Mouse events reach the grip only while the dialog is showing.
    TreeScroll.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
          if (LayersDlg == null || !LayersDlg.isShowing())
              return;
          LayersDlg.Grippie.OnMousePressed(e);
      }

      public void mouseExited(MouseEvent e)
      {
          if (LayersDlg == null || !LayersDlg.isShowing())
              return;                    
          LayersDlg.Grippie.OnMouseMoved(e);
      }
    });

    TreeScroll.addMouseMotionListener(new MouseAdapter()
    {
      public void mouseMoved(MouseEvent e)
      {
          if (LayersDlg == null || !LayersDlg.isShowing())
              return;                     
          LayersDlg.Grippie.OnMouseMoved(e);
      }

      public void mouseDragged(MouseEvent e)
      {
          if (LayersDlg == null || !LayersDlg.isShowing())
              return;
          LayersDlg.Grippie.OnMouseDragged(e);
      }   
    });
    // When floating both scrollbars are always shown; when docked only as needed.
    TreeScroll.setHorizontalScrollBarPolicy(IsDocked() ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED 
                                                       : JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS); 
    TreeScroll.setVerticalScrollBarPolicy(IsDocked() ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED 
                                                       : JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);                                   
    // Dialog kann schon vor dem ScrollPane existieren
    if (LayersDlg != null && LayersDlg.Grippie.TopComponent == null)    
      {LayersDlg.Grippie.TopComponent = TreeScroll;}

    add(TreeScroll,BorderLayout.CENTER);

    add(LayerSearch,BorderLayout.SOUTH);

    MainFrame.GetUIScaler().ScaleContent(this,null);

    MainFrame.OnInitialUpdate();
  }

  /**
   * Scrolls back to the top left; TreeScroll must exist, so this is only valid after
   * OnInitialUpdate.
   */
  public void ResetLayerbars()
  {
    TreeScroll.getVerticalScrollBar().setValue(0);
    TreeScroll.getHorizontalScrollBar().setValue(0);

    revalidate();
  }

  //#####################################################################
  //
  // Kommando rekursiv auf den Baum anwenden
  //
  //#####################################################################
  private void ParseCmdTree(CheckNode Parent,CCmdObj CmdObj)
  {
    // Visits every descendant depth-first; Clear deselects each node without its children, which
    // the recursion reaches anyway, and removes its partial mark.
    Enumeration Enum;                                
    if ((Enum = Parent.children()) != null)
    {
      CheckNode Node;
      while (Enum.hasMoreElements())
      {
        Node = (CheckNode)Enum.nextElement();
        if (CmdObj != null && CmdObj.Cmd == CCmdObj.Clear)
        {
          if (Node.isSelected())
            {Node.setSelected(false,false);}
          Node.IsSubChekd = false;
        }

                   ParseCmdTree(Node,CmdObj);
      }
    }
  }

  //#############################################
  //
  //    Alle Selektionen löschen
  //
  //#############################################
  protected void ClearLayers()
  {
    // Only flags change here; no model event or repaint follows.
    synchronized(TreeRenderer)
    {
      try
      {
        CCmdObj CmdObj = new CCmdObj();
        CmdObj.Cmd = CCmdObj.Clear;
        ParseCmdTree(RootNode,CmdObj);
      }
              catch (Exception ex) {ex.printStackTrace();}
    }
  }

  //#############################################
  //
  //    Knotensuche rekursiv
  //
  //#############################################
  private void FindMapTreeNode(CheckNode Parent,String MapService,String LayerName,CInfoObj InfoObj)
  {
    // Depth-first in preorder, taking the first node whose name and map service both match; once
    // found, the enumeration condition stops every level.
    Enumeration Enum;
    if ((Enum = Parent.children()) != null)
    {
      CheckNode Node;                            
      while (Enum.hasMoreElements() && InfoObj.TreeNode == null)
      {
        if ((Node = (CheckNode)Enum.nextElement()).GetName().compareTo(LayerName) == 0
            && Node.GetMapService().compareTo(MapService) == 0)
          {InfoObj.TreeNode = Node;}
        else  
          {FindMapTreeNode(Node,MapService,LayerName,InfoObj);}
      }
    }
  }

  // Suche über den Infoservice
  private void FindInfoTreeNode(CheckNode Parent, String InfoService, String LayerName, CInfoObj InfoObj)
  {
    // Same search matched on the info service instead.
    Enumeration Enum;                                
    if ((Enum = Parent.children()) != null)
    {
      CheckNode Node;                            
      while (Enum.hasMoreElements() && InfoObj.TreeNode == null)
      {
        if ((Node = (CheckNode)Enum.nextElement()).GetName().compareTo(LayerName) == 0
            && Node.GetInfoService().compareTo(InfoService) == 0)
          InfoObj.TreeNode = Node;
        else
          {FindInfoTreeNode(Node, InfoService, LayerName, InfoObj);}
      }
    }
  }  

  // Layername der Form "Dienst:Name"; ohne Dienst wird der Standarddienst angenommen
  private CInfoObj FindNode(String LayerName, boolean MapSvcLayer)
  {
    // Splits at the first ':', otherwise at char 255, otherwise assumes "StdServer": "svcA:roads"
    // gives service "svcA" and name "roads", "a:b:c" gives service "a" and name "b:c". Returns
    // null only before the tree exists; otherwise TreeNode may still be null.
    CInfoObj InfoObj = null;
    int SepIdx;           
    String Name;
    String Service;

    if ((SepIdx = LayerName.indexOf(':')) >= 0)
      {Name = LayerName.substring(SepIdx+1);  Service = LayerName.substring(0,SepIdx);}
    else if ((SepIdx = LayerName.indexOf((char)255)) >= 0)
      {Name = LayerName.substring(SepIdx+1);  Service = LayerName.substring(0,SepIdx);}
    else
    {
      Name = LayerName;  Service = "StdServer";
    }

    if (RootNode == null)
    {
      return null;
    }  
    synchronized(TreeRenderer)
    {
      try
      {
        InfoObj = new CInfoObj();                
        // MapSvcLayer chooses between matching on the map service and on the info service.
        if (MapSvcLayer) {FindMapTreeNode(RootNode, Service, Name, InfoObj);}
          else {FindInfoTreeNode(RootNode, Service, Name, InfoObj);}            
      }
      catch (Exception ex) {ex.printStackTrace();}
    }

    return InfoObj;
  }

  //#############################################
  //
  //    Sichtbarkeit von Themen setzen
  //
  //#############################################

  public boolean SetOverLayerVisible(String MapLayerName) throws Exception
  {
    // Only switches a layer on, also past a disabled checkbox; returns true whenever the node
    // exists, even if already visible. Changes off the event thread throw.
    synchronized(TreeRenderer)
    {
      CInfoObj InfoObj = null;
      if ((InfoObj = FindNode(MapLayerName,true)) != null && InfoObj.TreeNode != null)
      {
        CheckNode Node = InfoObj.TreeNode;
        if (!Node.isSelected())
        { 
          if (!SwingUtilities.isEventDispatchThread())
            {throw new Exception("Forbidden thread access to swing control (use invokeLater).");}
          // The renderer monitor is reentrant, so the nested lock in FindNode does not block here.
          Node.SetOverLayerState(LayersTree,null,true,true); 
        }
        return true;
      }
    }

    return false;
  }


  /**
   * Like SetOverLayerVisible but honors a disabled checkbox and prints a note when the layer is
   * missing.
   */
  public boolean SetLayerVisible(String MapLayerName) throws Exception
  {
    synchronized(TreeRenderer)
    {
      CInfoObj InfoObj = null;
      if ((InfoObj = FindNode(MapLayerName,true)) != null)
      {
        if (InfoObj.TreeNode != null)
        {
          CheckNode Node = InfoObj.TreeNode;
          if (!Node.isSelected())
          {
            if (!SwingUtilities.isEventDispatchThread())
              {throw new Exception("Forbidden thread access to swing control (use invokeLater).");}
            Node.SetLayerState(LayersTree,null,true);
          }
          return true;
        }
        System.out.println("SetLayerVisible: \'" + MapLayerName + "\' not found.");
      }
    }

    return false;
  }

  /**
   * Returns true only when the state differed and was changed; false when not found or already as
   * requested.
   */
  public boolean SetLayerVisibility(String MapLayerName,boolean Visible) throws Exception
    {                                                
     synchronized(TreeRenderer)
     {
      CInfoObj InfoObj = null;
      if ((InfoObj = FindNode(MapLayerName,true)) != null && InfoObj.TreeNode != null)
      {
        CheckNode Node = InfoObj.TreeNode;
        if (Visible != Node.isSelected())
        {
          if (SwingUtilities.isEventDispatchThread())
            {Node.SetLayerState(LayersTree,null,Visible);}
          else
            {throw new Exception("Forbidden thread access to swing control (use invokeLater).");}    
          return true;
        }
      }
     }

     return false;
  }

  /**
   * Reports the checkbox state only; scale limits are not considered.
   */
  public boolean IsLayerVisible(String MapLayerName)
  {
     boolean IsVisible = false;                                                        
     synchronized(TreeRenderer)
     {
      CInfoObj InfoObj = null;   
      if ((InfoObj = FindNode(MapLayerName,true)) != null && InfoObj.TreeNode != null)
        {IsVisible = (InfoObj.TreeNode).isSelected();}
    }
     return IsVisible; 
  }

  // Checks if the layer is in the loaded document                             
  public boolean IsLayerExistent(String MapLayerName)
  {
     // True when a node with that name exists on that map service.
     boolean IsExistent = false;                                                        
     synchronized(TreeRenderer)
     {
      CInfoObj InfoObj = null;   
      if ((InfoObj = FindNode(MapLayerName,true)) != null && InfoObj.TreeNode != null)
        {IsExistent = true;}        
    }
     return IsExistent; 
  }

  //#############################################
  //
  //    Allgemeine Dienste
  //
  //#############################################

  public synchronized boolean IsDocked()
    {return Docked;}

  /**
   * Sizes are copied, the location is stored as given; the preferred size follows the current mode
   * and the dialog opens when floating and the layers view is on.
   */
  public synchronized void SetStartup(Dimension DockSize, Dimension FloatSize, Point Location)
  {
    if (DockSize != null) {DockedSize = new Dimension(DockSize);}
    if (FloatSize != null) {FloatingSize = new Dimension(FloatSize);}
    if (Location != null) {this.Location = Location;}

    if (IsDocked())
      {setPreferredSize(new Dimension(DockedSize));}
    else
      {setPreferredSize(new Dimension(FloatingSize));}
    Layersbar.UpdateFrameUI();

    ShowDialog((!IsDocked()) && MainFrame.GetLayersState());
  }

  // Text in die Statuszeile schreiben
  protected void SetStatusText(String Text)
    {MainFrame.SetStatusbarText(Text,3);}

  // Blätter rekursiv sammeln
  private void TreeCrawler(CheckNode Parent,ArrayList List, boolean CapsOnlyLayers)
  {
    // Collects leaves depth-first; an empty group, including an empty base node, counts as a leaf.
    // With CapsOnlyLayers, leaves whose direct parent is a base node are left out.
    Enumeration Enum;
    if (Parent != null && (Enum = Parent.children()) != null)
    {
      CheckNode Node;
      while (Enum.hasMoreElements())
      {
        if (!(Node = (CheckNode)Enum.nextElement()).isLeaf()) // No leaf node
        {
          TreeCrawler(Node,List,CapsOnlyLayers);
          continue;
        }
        // nur Themen aus den Capabilities
        if (!CapsOnlyLayers)
          {List.add(Node);}
        else if (Parent != WmsBaseNode && Parent != LocaBaseNode)
          {List.add(Node);}
      }
    }
  }

  /**
   * Capabilities leaves only, used by AdjustPriority.
   */
  private ArrayList GetCapsLeaveLayers()
  {
    ArrayList List = new ArrayList(512);
    TreeCrawler(RootNode,List,true);

    return List;
  }


  /**
   * Reverses the crawl, so the bottom child of the list comes first.
   */
  protected ArrayList<CLayerInfo> GetClientLayers(CheckNode BaseNode)
  {
    ArrayList<CheckNode> List = new ArrayList<CheckNode>();                   
    ArrayList<CLayerInfo> Layers = new ArrayList<CLayerInfo>();

    TreeCrawler(BaseNode,List,false);

    for (int idx = List.size() - 1; idx >= 0; --idx)
      {Layers.add(List.get(idx).GetLayerInfo());}
    return Layers;
  }

  /**
   * Builds "svc:name;" entries from the bottom WMS layer up, for example
   * "svcA:roads;svcA:rivers;", optionally only checked layers.
   */
  protected String GetClientWmsString(boolean CheckedOnly)
  {
    StringBuilder WmsString = new StringBuilder();
    ArrayList<CheckNode> List = new ArrayList<CheckNode>();                   
    TreeCrawler(WmsBaseNode,List,false);

    for (int idx = List.size() - 1; idx >= 0; --idx)
    {
      CheckNode Node = List.get(idx);
      if (!CheckedOnly || Node.isSelected())
      {
        WmsString.append(Node.MapSvc + ':' + Node.Name);
        WmsString.append(';');
      }
    }
    return WmsString.toString();
  }

  /**
   * Same list for local layers.
   */
  protected String GetLocaLayerString(boolean CheckedOnly)
  {
    StringBuilder LocaString = new StringBuilder();
    ArrayList<CheckNode> List = new ArrayList<CheckNode>();                   
    TreeCrawler(LocaBaseNode,List,false);

    for (int idx = List.size() - 1; idx >= 0; --idx)
    {
      CheckNode Node = List.get(idx);
      if (!CheckedOnly || Node.isSelected())
      {
        LocaString.append(Node.MapSvc + ':' + Node.Name);
        LocaString.append(';');
      }
    }
    return LocaString.toString();
  }


  //#############################################
  //
  //    Alle vorhandenen Themen sammeln
  //
  //#############################################
  private void ParseTree(CheckNode Parent,TreeLayerInfo TreeInfo,ArrayList Order)
  {
    // Lists every leaf and every filter base group and still descends into them; services named
    // "ignore", in any case, are kept out of the respective table but stay in Order.
    Enumeration Enum;
    if ((Enum = Parent.children()) != null)
    {
      CheckNode Node;
      while (Enum.hasMoreElements())
      {
        if ((Node = (CheckNode)Enum.nextElement()).isLeaf() || Node.isFilterBase())
        {
          CLayerInfo LayerInfo = Node.GetLayerInfo();
          if (Order != null)
            {Order.add(LayerInfo);}

          if (LayerInfo.MapService.compareToIgnoreCase("ignore") != 0)
            {TreeInfo.AddMapLayer(LayerInfo);}

          if (LayerInfo.QueryService.compareToIgnoreCase("ignore") != 0)
            {TreeInfo.AddQueryLayer(LayerInfo);} 
        }
        ParseTree(Node,TreeInfo,Order);
      }
    }
  }

  // Gesamtinhalt des Baumes (auch nicht dargestellte Themen)
  public TreeLayerInfo GetExistentLayers()
    {return GetExistentLayers(RootNode,null);}

  /**
   * Overloads default to the whole tree and no order list.
   */
  public TreeLayerInfo GetExistentLayers(CheckNode Parent)
    {return GetExistentLayers(Parent,null);}

  public TreeLayerInfo GetExistentLayers(ArrayList Order)
    {return GetExistentLayers(RootNode,Order);}

  /**
   * Never returns null: on any error an empty result is returned.
   */
  public TreeLayerInfo GetExistentLayers(CheckNode Parent,ArrayList Order)
  {
    TreeLayerInfo Info = new TreeLayerInfo();
    TreeLayerInfo Result = null;

    synchronized(TreeRenderer)
    {
      try
      {
        ParseTree(Parent,Info,Order);
        Result = Info;
      }
      catch (Throwable ex) {ex.printStackTrace();}
    }
    if (Result == null)
      {Result = new TreeLayerInfo();}

    return Result;
  }

  //#############################################
  //
  //    Themeninfo eines Layers
  //
  //#############################################
  public CLayerInfo GetLayerInfo(String LayerName,boolean MapSvcLayer)
  {
    // Returns a fresh CLayerInfo for the found node, or null.
    synchronized(TreeRenderer)
    {
      CInfoObj InfoObj = null; CheckNode TreeNode;
      if
      (
        (InfoObj = FindNode(LayerName,MapSvcLayer)) != null
        &&
        (TreeNode = InfoObj.TreeNode) != null
      )
      {
        return TreeNode.GetLayerInfo();
      }
    }

    return null;
  }

  //#############################################
  //
  //    Sichtbare Themen sammeln
  //
  //#############################################
  private void ParseLayerTree(CheckNode Parent,TreeLayerInfo TreeInfo,ArrayList Order,
                              double NextScale,boolean RespectScale,boolean QueryOnly,
                              boolean ScaleCheck)
  {
    // Without ScaleCheck a node counts when checked; with it CheckLayer decides, which rejects all
    // groups so they are always descended. A counted base node is descended, any other counted
    // node is added and its children skipped.
    Enumeration Enum;
    if ((Enum = Parent.children()) != null)
    {
      CheckNode Node;
      while(Enum.hasMoreElements())
      {
        boolean ValidNode;
        if ((Node = (CheckNode)Enum.nextElement()) != null)
        {                                                            
          if ((ValidNode = ScaleCheck ? CheckLayer(Node,NextScale,RespectScale,QueryOnly) 
                                      : Node.isSelected()) == true)
          {
            // Basisknoten selbst sind keine Themen
            if (Node == WmsBaseNode || Node == LocaBaseNode)                          
            {
              ParseLayerTree(Node,TreeInfo,Order,NextScale,RespectScale,QueryOnly,ScaleCheck);
              continue;
            }
            CLayerInfo LayerInfo = Node.GetLayerInfo();
            if (Order != null)
              {Order.add(LayerInfo);}

            if (LayerInfo.MapService.compareToIgnoreCase("ignore") != 0)
              {TreeInfo.AddMapLayer(LayerInfo);}

            if (LayerInfo.QueryService.compareToIgnoreCase("ignore") != 0)
              {TreeInfo.AddQueryLayer(LayerInfo);}

            continue;
          }
        }
        // Nodes that do not count are searched further, so checked leaves inside unchecked groups
        // are still found.
        ParseLayerTree(Node,TreeInfo,Order,NextScale,RespectScale,QueryOnly,ScaleCheck);            
      }
    }
  }

  /**
   * Uses the next map scale from the main extension.
   */
  public TreeLayerInfo GetLayerInfo(ArrayList Order,boolean QueryOnly,boolean ScaleCheck)
    {return GetLayerInfo(Order,MainFrame.MainExtension.GetNextScale(),QueryOnly,ScaleCheck);}

  public TreeLayerInfo GetLayerInfo(ArrayList Order,double NextScale,boolean QueryOnly,boolean ScaleCheck)
  {
    TreeLayerInfo Info = new TreeLayerInfo();
    TreeLayerInfo Result = null;

    synchronized(TreeRenderer)
    {
      try
      {
        // HighFlyer users ignore scale limits.
        boolean RespectScale = !MainFrame.CheckUserRight(CMainFrame.HighFlyer); 
        ParseLayerTree(RootNode,Info,Order,NextScale,RespectScale,QueryOnly,ScaleCheck);
        Result = Info;
        // Repaints because CheckLayer may have grayed or restored icons.
        this.repaint();
      }
      catch (Throwable ex) {ex.printStackTrace();}
      // Diagnostics
      if (MainFrame.IsDiagMode())
      {
        // In diagnostic mode prints every map and query service with its layer names.
        synchronized(System.out)
        {
          StringBuilder Diag = new StringBuilder();
          Diag.append("GetLayerInfo: diagnostics =>");
           Hashtable SvcTable = Info.MapServices;                           
          String SvcName;
          for (Enumeration nSvcs = SvcTable.keys(),nKeys;nSvcs.hasMoreElements();)
          {
            Diag.append("\r\n   MapService " + (SvcName = (String)nSvcs.nextElement()) + " => ");
            CLayerInfo Layer;
            Hashtable LyrTable = (Hashtable)SvcTable.get(SvcName);
            for (nKeys = LyrTable.keys();;)
            {
              Diag.append((Layer = (CLayerInfo)LyrTable.get((String)nKeys.nextElement())).Name);
              if (nKeys.hasMoreElements())
                {Diag.append(',');}
              else break;
            }
          }

          SvcTable = Info.QueryServices;
          for (Enumeration nSvcs = SvcTable.keys(),nKeys;nSvcs.hasMoreElements();)
          {
            Diag.append("\r\n   QueryService " + (SvcName = (String)nSvcs.nextElement()) + " => ");
            CLayerInfo Layer;
            Hashtable LyrTable = (Hashtable)SvcTable.get(SvcName);
            for (nKeys = LyrTable.keys();;)
            {
              Diag.append((Layer = (CLayerInfo)LyrTable.get((String)nKeys.nextElement())).Name);
              if (nKeys.hasMoreElements()) 
                {Diag.append(',');}
              else break;
            }
          }

          System.out.println(Diag);
        }
      }
    }
    if (Result == null)
    {
      Result = new TreeLayerInfo();
    }  

    return Result;
  }

  // Themeninfo aus einer durch Semikolon getrennten Layerliste
  public TreeLayerInfo MakeTreeLayerInfo(String Layers,boolean MapSvcLayer)
  {
    // Reads a semicolon list into layer info; two adjacent semicolons end the parsing early.
    // "roads; svcA:rivers" yields roads on "StdServer" and rivers on "svcA".
    String LayerStr = Layers + ';';
    int sepIdx = 0, startIdx = 0;
    TreeLayerInfo Result = new TreeLayerInfo();

    while ((sepIdx = LayerStr.indexOf(';',startIdx)) > startIdx)
    {
      String Layer = LayerStr.substring(startIdx,sepIdx).trim(); startIdx = ++sepIdx;

      if (Layer.length() > 0)
      {
        String Service,LayerName,AliasName;
        // Alias auflösen
        if (Layer.startsWith("$(") && (AliasName = MainFrame.GetAliasName(Layer.substring(2,Layer.length() - 1).trim())) != null)
          {Layer = AliasName;}

        if ((sepIdx = Layer.indexOf(':')) > 0)
        {
          Service = Layer.substring(0,sepIdx);  LayerName = Layer.substring(sepIdx + 1);
        }
        else
        {
          Service = "StdServer";
          LayerName = Layer;
        }
        synchronized(TreeRenderer)
        {
          CInfoObj InfoObj = null;
          if ((InfoObj = FindNode(Service + ':' + LayerName,MapSvcLayer)) != null)
          {
            if (InfoObj.TreeNode == null)
            {
              if (MapSvcLayer)
                {System.out.println("MakeTreeLayerInfo: MapLayer \'" + Service + ':' + LayerName + "\' not found.");}
              else
                {System.out.println("MakeTreeLayerInfo: InfoLayer \'" + Service + ':' + LayerName + "\' not found.");}
            }
            else
            {
              CLayerInfo LayerInfo = InfoObj.TreeNode.GetLayerInfo();
              if (LayerInfo.MapService.compareToIgnoreCase("ignore") != 0)
                {Result.AddMapLayer(LayerInfo);}

              if (LayerInfo.QueryService.compareToIgnoreCase("ignore") != 0)
               {Result.AddQueryLayer(LayerInfo);}
            }
          }
        }
      }
    }

    return Result;
  }


  //#############################################
  //
  //    Alle ausgewählten Kartenthemen als Liste
  //
  //#############################################
  public String GetAllCheckedMapLayers()
  {
    // Collects checked layers without a scale check; the order follows the hashtables'
    // enumeration.
    TreeLayerInfo LayerInfo = GetLayerInfo(null,false,false);

    StringBuffer Layers = new StringBuffer();
    String SvcName;
    CLayerInfo Layer;
    Hashtable LyrTable;
    for (Enumeration nSvcs = LayerInfo.MapServices.keys(),nKeys;nSvcs.hasMoreElements();)
    {
      SvcName = (String)nSvcs.nextElement();
      LyrTable = (Hashtable)LayerInfo.MapServices.get(SvcName);
      for (nKeys = LyrTable.keys();nKeys.hasMoreElements();)
      {
        Layer = (CLayerInfo)LyrTable.get((String)nKeys.nextElement());
        Layers.append(SvcName);  Layers.append(':');  Layers.append(Layer.Name); Layers.append(';');
      }
    }
    return Layers.toString();
  }

  // alte kommagetrennte Listen in Semikolonlisten umwandeln
  protected String ConvertOldSelection(String Selection)
  {
    // Commas become semicolons only when the list has no semicolon: "a,b" turns into "a;b",
    // "a,b;c" stays.
    String NewSelection = Selection;
    if (NewSelection.indexOf(';') < 0)
      {NewSelection = NewSelection.replace(',',';');}
    return NewSelection;
  }

  /**
   * Checks each layer named in the selection string; it calls SetOverLayerVisible, so it must run
   * on the event thread.
   */
  protected void CheckPreSelection(String Selection)
  {
    String SelStr = Selection == null ? "" : Selection;
    int TagIdx = 0;
    ((DefaultTreeModel)LayersTree.getModel()).nodeStructureChanged(RootNode);
    if (MainFrame.IsDiagMode())                     
      {System.err.println("CheckPreSelection: " + SelStr);}
    // Vetoed expansions stay silent until the loop ends.
    ExpandBeep = false;                                             
    try
    {
      ArrayList Layers = new ArrayList();
      String SubSel, TagStr;

      SelStr = ConvertOldSelection(SelStr);

      // Parsing stops at the first empty entry; alias entries are split again on ';'.
      while ((TagStr = MainFrame.GetTag(TagIdx,SelStr,';')).length() > 0)
      {
        if (TagStr.startsWith("$("))
        {    
          SubSel = MainFrame.GetAliasName(TagStr.substring(2,TagStr.length() - 1));

          for (int SubIdx = 0;(TagStr = MainFrame.GetTag(SubIdx,SubSel,';')).length() > 0; SubIdx++)
          {
            Layers.add(TagStr);
          }
        }
        else
          {Layers.add(TagStr);}
       TagIdx++;
      }
      // A failing layer ends the whole loop, since one try covers all of them.
      int len = Layers.size();
      for (int idx = 0; idx < len; ++idx)
       {SetOverLayerVisible(Layers.get(idx).toString());}
    }
    catch (Exception ex) 
      {ex.printStackTrace();}
    ExpandBeep = true;
  }

  //#############################################
  //
  //    Maßstabsprüfung
  //
  //#############################################

  protected boolean CheckScale(CheckNode Node,double CheckScale,double MinScale,double MaxScale)
  {
    // With a reference pixel size the limits are multiplied by its ratio to the display pixel
    // size; the scale is valid when Min < scale <= Max. Min 1000 and Max 50000 at ratio 2 become
    // 2000 and 100000, so 1500 fails and 90000 passes.
    double RefPxSize;
    if ((RefPxSize = Node.GetRefPxSize()) > 0.0)         // Grenzen auf die Pixelgröße umrechnen
    {
      double DpiRatio = RefPxSize  / MainFrame.GetPixelSize();
      MinScale *= DpiRatio;
      MaxScale *= DpiRatio;
    }
    return !((MinScale >= CheckScale) || (MaxScale < CheckScale)); // true innerhalb der Grenzen
  }  

  /**
   * Decides whether a node is drawn: the icon shows the scale result, groups never count, rights
   * may override the scale, and the node must be checked. VectorOnly is the callers' QueryOnly and
   * leaves rasters out.
   */
  private boolean CheckLayer(CheckNode Node,double NextScale,boolean RespectScale,boolean VectorOnly)
  {
    boolean Auto = false;
    boolean Enabled = true;
    CheckNode ChkNode;
    if (Node.isRastered())
    {
      if (VectorOnly)
        {Enabled = false;}
      else
      {
        // automatische Auswahl bei selektiertem Parent
        if ((ChkNode = (CheckNode)Node.getParent()) != null)
        {
          if (ChkNode.isSelected())
            {Auto = true;}
        }

        if (NextScale > 0)
        {
          if ((Enabled = CheckScale(Node,NextScale,Node.GetScaleMin(),Node.GetScaleMax()))
              && Auto)
          {
            if ((Node.GetAutoMin() >= NextScale) || (Node.GetAutoMax() < NextScale))
              {Enabled = false;}
            if (MainFrame.IsDiagMode())
            {
              System.out.println("CheckAuto " + Node.GetText() + " NextScale=" + NextScale +
                                 " Enabled=" + Enabled + " AutoMin=" + Node.GetAutoMin() +
                                 " AutoMax=" + Node.GetAutoMax());                    
            }      
          }
        } 

        Node.setIconEnabled(Enabled);                        // Für Legendenanzeige
        if (!Node.isLeaf())
        {
          Enabled = false;
        }  
        else if (!RespectScale && !Auto && !Enabled)
        {
          Enabled = true;
        }
      }
    }
    else
    {
      // A vector leaf with Max 25000 at scale 50000 is grayed; it is drawn only for HighFlyer
      // users, and only if checked.
      if (NextScale > 0)
        {Enabled = CheckScale(Node,NextScale,Node.GetScaleMin(),Node.GetScaleMax());}
      Node.setIconEnabled(Enabled);
      if (!Node.isLeaf())
      {
        Enabled = false;
      }  
      else if (!RespectScale && !Enabled) 
        {Enabled = true;}
    }

    return (Enabled && Node.isSelected());
  }  


  // Eigenschaftsdialog eines Themas
  protected void ShowMetaInfo(CheckNode InfoNode)
  {
    // Selected is reused here to mark that the node has its own Guid.
    CLayerInfo LayerInfo = InfoNode.GetLayerInfo();
    LayerInfo.Selected = LayerInfo.Guid.length() > 0;
    // Guids der Elternknoten anhängen
    CheckNode Parent = (CheckNode)InfoNode.getParent();
    // Ancestor guids are appended after the node's own: own "g3" and parent "g2" give "g3,g2",
    // with no own guid just "g2".
    for (; Parent != null; Parent = (CheckNode)Parent.getParent())
    {
      if (Parent.GetGuid().length() > 0)
      {
        if (LayerInfo.Guid.length() > 0) {LayerInfo.Guid += ",";}
        LayerInfo.Guid += Parent.GetGuid();
      }
    }
    // Filterthemen erhalten den Titel des Elternknotens
    if (LayerInfo.Filter != null && InfoNode.getParent() != null)
    {
      LayerInfo.FeatureQuery = ((CheckNode)InfoNode.getParent()).GetText();
    }

    if (!InfoNode.isLeaf())
      {LayerInfo.Abstract = "Dieser Bereich enthält Themen des Titels " + LayerInfo.Text;}

    // The order list starts with the node itself when it is a leaf or filter base, then ParseTree
    // adds its descendants.
    ArrayList TreeOrder = new ArrayList();
    if (InfoNode.isLeaf() || InfoNode.isFilterBase())
      {TreeOrder.add(LayerInfo);}

    TreeLayerInfo SubLayers = GetExistentLayers(InfoNode,TreeOrder);
    // The dialog is created on first use and reused.
    if (MainFrame.MainExtension.DlgMetaInfo == null)
    {
      MainFrame.MainExtension.DlgMetaInfo = new CDlgMetaInfo(MainFrame,"Eigenschaften eines Themas");
    }
    MainFrame.MainExtension.DlgMetaInfo.SetLayer(LayerInfo,SubLayers,TreeOrder, 
                                                 InfoNode.GetRefPxSize());
    MainFrame.MainExtension.DlgMetaInfo.setVisible(true);
  }

  protected void SetUpdateMark()
  {
    UpdateMark = true;
  }

  // im passiven Modus werden Änderungen vorgemerkt und beim Wechsel nachgeholt
  protected void SetUpdateMode(boolean AutoUpd)
  {
    // Switching to passive drops any pending mark; switching to active redraws once if a change
    // was marked meanwhile.
    AutoUpdate = AutoUpd;
    if (!AutoUpd)
      {UpdateMark = false;}
    else if (UpdateMark)
      {UpdateAction();}
  }

  protected void EnableSearchUI(boolean Enabled)
  {
    Layersbar.EnableSearchUI(Enabled);
  }

  /**
   * Starts a feature query with the search text.
   */
  protected void DirectSearch(String Query)
  {
    MainFrame.StartFeatureQuery(null,null,Query,1);
  }



  //#############################################
  //
  //   Zugriff auf Komponenten
  //
  //#############################################

  public CMainFrame GetMainFrame()
    {return MainFrame;}

  /**
   * Null until the tree is built.
   */
  public Component GetPane()
    {return LayersTree;}

  /**
   * Prefers the dialog's current position and remembers it.
   */
  public Point GetLocation()
  {
    if (LayersDlg != null)
      {Location = LayersDlg.getLocation();}
    return Location;
  }

  public boolean GetAutoUpdate()
    {return AutoUpdate;}
  
  /**
   * Returns copies, so callers cannot change the stored sizes.
   */
  public Dimension GetDockedSize()
   {return new Dimension(DockedSize);}
  
  public Dimension GetFloatingSize()
   {return new Dimension(FloatingSize);}

  public ImageIcon GetLayerIcon(String MapName)
    {return (ImageIcon)LayerIcons.get(MapName);}


  //###########################################################
  //
  // Paintmethoden
  //
  //###########################################################
  public void update(Graphics g)
    {paint(g);}
 

  //###########################################################
  //
  // Layerauswahl
  //
  //###########################################################
  public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException
  {
    // Vetoes expanding nodes marked not expandable, also for programmatic expandPath, with a beep
    // unless suppressed.
    Object TreeNode = e.getPath().getLastPathComponent();  

    if ((TreeNode instanceof CheckNode) && !((CheckNode)TreeNode).isExpandable())
    {
      if (ExpandBeep)
          Toolkit.getDefaultToolkit().beep();

      throw new ExpandVetoException(e);
     }      
  }

  public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {}
  public void valueChanged(TreeSelectionEvent e) {}


  //###########################################################
  //
  // Controlmethoden
  //
  //###########################################################
  protected void OnSize(ComponentEvent e)
  {
    // Docked with overview and layers shown, the whole size is kept; with only layers shown, only
    // the width. The docked size then copies the preferred size; when floating the current size is
    // stored.
    if ((MainFrame != null) && IsDocked())
    {
      if (MainFrame.GetOverviewState() && MainFrame.GetLayersState())
      {
        setPreferredSize(new Dimension(getSize()));
      }
      else if (MainFrame.GetLayersState())
      {
       // nur die Breite übernehmen
       setPreferredSize(new Dimension(getSize().width,getPreferredSize().height));
      }
      DockedSize = new Dimension(getPreferredSize());
    }
    else
      {FloatingSize = new Dimension(getSize());}
  }

  // Größen und Position auf die Startwerte zurücksetzen
  public void ResetSize()
  {
    // Restores default position and sizes and moves an existing dialog.
    Location = new Point(DefLocX,DefLocY);
    FloatingSize = new Dimension(IniWf,IniHf);
    DockedSize   = new Dimension(IniWd,IniHd);

    setPreferredSize(new Dimension(DockedSize));
    if (LayersDlg != null)
      {LayersDlg.setLocation(Location);}
  }

  // zwischen angedocktem und schwebendem Zustand wechseln
  protected synchronized void OnChangeLayersFrame()
  {
    // Flips the docked state, applies the matching size and scrollbar policy, tells the main frame
    // and shows or hides the dialog.
    Docked = !Docked;
    setPreferredSize(IsDocked() ? DockedSize : FloatingSize);
    Layersbar.UpdateFrameUI();
    MainFrame.ChangeOvrLayersFrame();
    if (TreeScroll != null)
    {
      TreeScroll.setHorizontalScrollBarPolicy(IsDocked() ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED 
                                                         : JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS); 
      TreeScroll.setVerticalScrollBarPolicy(IsDocked() ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED 
                                                       : JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    }
    ShowDialog((!IsDocked()) && MainFrame.GetLayersState());
  }

  // WMS Dienstnamen beginnen mit '§'
  protected void OnWmsChangeConnectionName(String OrgName,String NewName)
  {
    // WMS service names carry a '§' prefix, added to both names when missing ("MyWms" becomes
    // "§MyWms"); matching services on WMS layers are renamed.
    if (!OrgName.startsWith("§")) {OrgName = "§" + OrgName;}
    if (!NewName.startsWith("§")) {NewName = "§" + NewName;}

    if (WmsBaseNode != null)
    {
      for (int idx = WmsBaseNode.getChildCount() - 1; idx >= 0; --idx)
      {
        CheckNode Layer = (CheckNode)WmsBaseNode.getChildAt(idx);
        if (Layer.MapSvc.compareTo(OrgName) == 0)
          {Layer.MapSvc = NewName;}
        if (Layer.InfoSvc.compareTo(OrgName) == 0)
          {Layer.InfoSvc = NewName;}
      }
    }
  } 

  // lokale Dienstnamen beginnen mit '!'
  protected void OnLocaChangeConnectionName(String OrgName,String NewName)
  {
    // Same for local connections with the '!' prefix.
    if (!OrgName.startsWith("!")) {OrgName = "!" + OrgName;}
    if (!NewName.startsWith("!")) {NewName = "!" + NewName;}

    if (LocaBaseNode != null)
    {
      for (int idx = LocaBaseNode.getChildCount() - 1; idx >= 0; --idx)
      {
        CheckNode Layer = (CheckNode)LocaBaseNode.getChildAt(idx);
        if (Layer.MapSvc.compareTo(OrgName) == 0)
          {Layer.MapSvc = NewName;}
        if (Layer.InfoSvc.compareTo(OrgName) == 0)
          {Layer.InfoSvc = NewName;}
      }
    }
  }

  //######################################################
  //
  // Dialog für den schwebenden Zustand
  //
  //######################################################
  public void ShowDialog(boolean IsVisible)
  {
    // Showing moves this component into the dialog's content pane, which takes it from its docked
    // container; the stored location applies only when the dialog is first created. Hiding returns
    // focus to the main frame.
    if (IsVisible)
    {
      if (LayersDlg == null)
      {
        LayersDlg = new CDlgFloatLayers(MainFrame,this);
        if (Location != null)
          {LayersDlg.setLocation(Location);}
      }

      LayersDlg.getContentPane().add(this);
      LayersDlg.pack();
      LayersDlg.setVisible(true);
    }
    else if (LayersDlg != null)
    {
      LayersDlg.setVisible(false);
      MainFrame.RegainFocus();
    }
  }

}
