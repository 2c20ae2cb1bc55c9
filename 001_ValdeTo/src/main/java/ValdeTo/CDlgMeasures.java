/*
 * Builds and runs a non-modal measuring dialog whose toggle buttons write a shape-type code (0
 * all, 1 area, 2 line, 3 point, 4 text) into the shared CMeasureState and then ask the main frame
 * to redraw. Most other buttons and checkboxes pass their action straight to DlgExt.MainFrame or
 * its MainExtension, so the dialog keeps little state of its own. GPX import runs from a file
 * chooser to a DOM, then through GetGpxShape and ReadGeoGpx into lines in EPSG 4326, which are
 * transformed to the internal CRS when it differs, loaded as measures and zoomed to. SetShapeType
 * and ChangeStateFreeze let outside code bring the buttons' selection and enabled state into line
 * with the measuring state.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// ================================================================================
public class CDlgMeasures extends JDialog {

  /**
   * Created in the constructor before jbInit runs; every handler reaches the main frame through
   * it, so jbInit must not run without it.
   */
  protected CDialogExtender DlgExt = null;
  /**
   * Created on the first click of the text button and reused after that; OnShapeTypeChanged hides
   * it whenever a type other than text is chosen.
   */
  protected CDlgMessText DlgMessText = null;
  /**
   * Shared with the caller; OnShapeTypeChanged, SetShapeType and ChangeStateFreeze all read or
   * write its ShapeType code.
   */
  protected CMeasureState State = null;

  protected JPanel MainPanel = null;

  protected JPanel ShapePanel = null;
  private JLabel lblSnap = null;
  private JLabel lblEdge = null;
  protected CToggleButton allButton = null;
  protected CToggleButton areaButton = null;
  protected CToggleButton lineButton = null;
  protected CToggleButton pointButton = null;
  protected CToggleButton textButton = null;
  protected CToolButton gpxButton = null;
  protected CToolButton importButton = null;
  protected CToolButton exportButton = null;
  protected CToolButton blendButton = null;
  protected CToolButton bufferButton = null;
  protected CToolButton routeButton = null;
  protected JButton newButton = null;
  protected JButton snapsButton = null;
  /**
   * Snap and edge checkboxes start disabled; only the snapsButton handler enables them, and only
   * once at least one snap layer is selected.
   */
  protected JCheckBox SnapOption = null;
  protected JCheckBox EdgeOption = null;

  protected JCheckBox checkDimens = null;
  protected JCheckBox checkStrecke = null;
  protected JCheckBox checkFlaeche = null;

  /**
   * Owned by the main frame's top-level frame and non-modal, so the map stays usable while the
   * dialog is open.
   */
  public CDlgMeasures(CMainFrame MainFrame,
                       CMeasureState MeasureState,
                       String Title) {

    super(MainFrame.GetToplevelFrame(), Title, false);
    // Any failure, including one inside jbInit, is only printed, so a caller always gets an
    // instance, possibly with some components never created.
    try {
      DlgExt = new CDialogExtender(MainFrame, this, "res_area.gif");
      State = MeasureState;
      jbInit();
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  // Component initialization
  void jbInit() throws Exception  {

    this.setSize(new Dimension(320, 185));
    // Hiding instead of disposing keeps this instance, its lazily created text dialog and its
    // button states ready to be shown again.
    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    final ImageIcon imgIcon = new ImageIcon(CMainFrame.class.getResource("res_typ_all.gif"));
    allButton = new CToggleButton(false, imgIcon, "Keine Einschr\u00e4nkung");
    allButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OnShapeTypeChanged(e);
      }
    });
    // setSelected fires no ActionEvent, so this marks the button visually without writing
    // State.ShapeType.
    allButton.setSelected(true);

    final ImageIcon imgIcon2 = new ImageIcon(CMainFrame.class.getResource("res_typ_area.gif"));
    areaButton = new CToggleButton(false, imgIcon2, "Nur Fl\u00e4chen");
    areaButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OnShapeTypeChanged(e);
      }
    });

    final ImageIcon imgIcon3 = new ImageIcon(CMainFrame.class.getResource("res_typ_line.gif"));
    lineButton = new CToggleButton(false, imgIcon3, "Nur Linien");
    lineButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OnShapeTypeChanged(e);
      }
    });

    final ImageIcon imgIcon4 = new ImageIcon(CMainFrame.class.getResource("res_typ_point.gif"));
    pointButton = new CToggleButton(false, imgIcon4, "Nur Punkte");
    pointButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OnShapeTypeChanged(e);
      }
    });

    final ImageIcon imgIcon5 = new ImageIcon(CMainFrame.class.getResource("res_typ_text.gif"));
    textButton = new CToggleButton(false, imgIcon5, "Text eingeben");
    textButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Runs first so ShapeType is already 4 when the text dialog appears.
        OnShapeTypeChanged(e);
        if (DlgMessText == null)
          DlgMessText = new CDlgMessText(DlgExt.MainFrame,
                                         (CDlgMeasures)DlgExt.Dialog,
                                         "Texteingabe");
        DlgMessText.setVisible(true);
      }
    });

    // The group keeps the five type toggles mutually exclusive, so exactly one code is active at a
    // time.
    ButtonGroup typButtons = new ButtonGroup();
    typButtons.add(allButton);
    typButtons.add(areaButton);
    typButtons.add(lineButton);
    typButtons.add(pointButton);
    typButtons.add(textButton);

    ShapePanel = new JPanel();
    ShapePanel.setLayout(new BoxLayout(ShapePanel, BoxLayout.X_AXIS));
    ShapePanel.add(allButton);
    // Two-pixel gaps between the type toggles along the horizontal box.
    ShapePanel.add(Box.createRigidArea(new Dimension(2,0)));
    ShapePanel.add(areaButton);
    ShapePanel.add(Box.createRigidArea(new Dimension(2,0)));
    ShapePanel.add(lineButton);
    ShapePanel.add(Box.createRigidArea(new Dimension(2,0)));
    ShapePanel.add(pointButton);
    ShapePanel.add(Box.createRigidArea(new Dimension(2,0)));
    ShapePanel.add(textButton);

    final ImageIcon imgIcon6 = new ImageIcon(CMainFrame.class.getResource("res_new.gif"));
    newButton = new JButton("Neue Messung", imgIcon6);
    newButton.setToolTipText("Neue Messung beginnen");
    newButton.setPreferredSize(new Dimension(140, 26));
    newButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Starting a new measurement means clearing the measured parts held by the main frame.
        DlgExt.MainFrame.RemoveAreaParts();
      }
    });

    lblSnap = new JLabel("Snap");
    lblSnap.setFocusable(false);
    lblSnap.setForeground(Color.black);
    lblEdge = new JLabel("Kante");
    lblEdge.setFocusable(false);
    lblEdge.setForeground(Color.black);

    SnapOption = new JCheckBox();
    SnapOption.setEnabled(false);
    SnapOption.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgExt.MainFrame.ChangeAreaSnap();
      }
    });

    snapsButton = new JButton("...");
    snapsButton.setToolTipText("Snap Themen auswählen");
    snapsButton.setPreferredSize(new Dimension(32, 22));
    snapsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // After the user picks snap layers, the snap state is read again; with one or more
        // selected layers both checkboxes are enabled, with none both are disabled, and with a
        // null state they keep their current setting.
        DlgExt.MainFrame.MainExtension.OnMessSnapSel();
        CCtrlImage.CSnapState SnapState = DlgExt.MainFrame.MainExtension.GetSnapState();
        if (SnapState != null) {
          boolean Enabled = SnapState.SnapSelLayers.size() > 0;
          SnapOption.setEnabled(Enabled);
          EdgeOption.setEnabled(Enabled);
        }
      }
    });

    EdgeOption = new JCheckBox();
    EdgeOption.setEnabled(false);
    EdgeOption.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgExt.MainFrame.ChangeEdgeOption();
      }
    });

    checkDimens = new JCheckBox("Bemaßung");
    // Each display checkbox starts from the MainExtension setting and writes back on every click,
    // so the dialog and the extension stay in step.
    checkDimens.setSelected(DlgExt.MainFrame.MainExtension.GetMessShowDimens());
    checkDimens.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgExt.MainFrame.MainExtension.SetMessShowDimens(checkDimens.isSelected());
      }
    });
    checkStrecke = new JCheckBox("Streckenangabe");
    checkStrecke.setSelected(DlgExt.MainFrame.MainExtension.GetMessShowStrecke());
    checkStrecke.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgExt.MainFrame.MainExtension.SetMessShowStrecke(checkStrecke.isSelected());
      }
    });
    checkFlaeche = new JCheckBox("Flächenangabe");
    checkFlaeche.setSelected(DlgExt.MainFrame.MainExtension.GetMessShowFlaeche());
    checkFlaeche.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgExt.MainFrame.MainExtension.SetMessShowFlaeche(checkFlaeche.isSelected());
      }
    });

    final ImageIcon imgIcon7 = new ImageIcon(CMainFrame.class.getResource("res_gpx.gif"));
    gpxButton = new CToolButton(imgIcon7, "GPX Route Importieren...");
    gpxButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OnImportGpx();
      }
    });

    final ImageIcon imgIcon8 = new ImageIcon(CMainFrame.class.getResource("res_import.gif"));
    importButton = new CToolButton(imgIcon8, "Messungen Importieren...");
    importButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgExt.MainFrame.ReadMeasures();
      }
    });

    final ImageIcon imgIcon9 = new ImageIcon(CMainFrame.class.getResource("res_export.gif"));
    exportButton = new CToolButton(imgIcon9, "Messungen Exportieren...");
    exportButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgExt.MainFrame.SaveMeasures();
      }
    });

    final ImageIcon imgIcon10 = new ImageIcon(CMainFrame.class.getResource("res_blend.gif"));
    blendButton = new CToolButton(imgIcon10, "Überschneidungen...");
    // Blend, buffer and route start disabled; ChangeStateFreeze enables them once measured parts
    // exist.
    blendButton.setEnabled(false);
    blendButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgExt.MainFrame.BlendArea();
      }
    });

    final ImageIcon imgIcon11 = new ImageIcon(CMainFrame.class.getResource("res_buf_cnf.gif"));
    bufferButton = new CToolButton(imgIcon11, "Puffergrösse...");
    bufferButton.setEnabled(false);
    bufferButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgExt.MainFrame.BufferArea();
      }
    });

    final ImageIcon imgIcon12 = new ImageIcon(CMainFrame.class.getResource("res_route.gif"));
    routeButton = new CToolButton(imgIcon12, "Höhenprofil... (bei entspr. Konfiguration)");
    routeButton.setEnabled(false);
    routeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // GetMessGeometry fills the three empty lists and returns the route shape; the lists and
        // the shape then go together to SetRoute.
        ArrayList Shapes = new ArrayList();
        ArrayList Lines = new ArrayList();
        ArrayList Points = new ArrayList();
        CGeoShape Route = DlgExt.MainFrame.MainExtension.GetMessGeometry(Shapes, Lines, Points);
        DlgExt.MainFrame.MainExtension.SetRoute(Route, Shapes, Lines, Points);
      }
    });

    MainPanel = new JPanel();
    MainPanel.setLayout(new GridBagLayout());
    getContentPane().add(MainPanel);

    // Grid layout: row 2 holds the top action buttons, row 3 the shape toggles and snap controls,
    // and rows 4 to 6 the display checkboxes on the left with blend, buffer and route on the
    // right.
    MainPanel.add(newButton, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(10, 6, 5, 5), 0, 0));
    MainPanel.add(gpxButton, new GridBagConstraints(2, 2, 1, 1, 1.0, 1.0,
          GridBagConstraints.NORTH, GridBagConstraints.NONE,
          new Insets(10, 12, 5, 0), 0, 0));
    MainPanel.add(importButton, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0,
          GridBagConstraints.NORTH, GridBagConstraints.NONE,
          new Insets(10, 12, 5, 0), 0, 0));
    MainPanel.add(exportButton, new GridBagConstraints(4, 2, 1, 1, 1.0, 1.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(10, 0, 5, 5), 0, 0));

    MainPanel.add(ShapePanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(8, 6, 0, 5), 0, 0));
    // The label and its checkbox share cell (2,3); top insets of 0 and 16 stack the label above
    // the box, and lblEdge and EdgeOption use the same trick in column 4.
    MainPanel.add(lblSnap, new GridBagConstraints(2, 3, 1, 1, 1.0, 1.0,
          GridBagConstraints.NORTH, GridBagConstraints.NONE,
          new Insets(0, 13, 5, 4), 0, 0));
    MainPanel.add(SnapOption, new GridBagConstraints(2, 3, 1, 1, 1.0, 1.0,
          GridBagConstraints.NORTH, GridBagConstraints.NONE,
          new Insets(16, 10, 5, 0), 0, 0));
    MainPanel.add(snapsButton, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(10, 0, 5, 5), 0, 0));
    MainPanel.add(lblEdge, new GridBagConstraints(4, 3, 1, 1, 1.0, 1.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(0, 0, 5, 8), 0, 0));
    MainPanel.add(EdgeOption, new GridBagConstraints(4, 3, 2, 1, 1.0, 1.0,
          GridBagConstraints.NORTH, GridBagConstraints.NONE,
          new Insets(16, -10, 5, 5), 0, 0));

    MainPanel.add(blendButton, new GridBagConstraints(3, 4, 1, 2, 1.0, 1.0,
          GridBagConstraints.NORTH, GridBagConstraints.NONE,
          new Insets(5, 12, 5, 0), 0, 0));
    MainPanel.add(bufferButton, new GridBagConstraints(4, 4, 1, 2, 1.0, 1.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(5, 0, 5, 5), 0, 0));
    MainPanel.add(routeButton, new GridBagConstraints(4, 5, 1, 2, 1.0, 1.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(12, 0, 0, 5), 0, 0));
    MainPanel.add(checkDimens, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
          GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
          new Insets(8, 10, 0, 5), 0, 0));
    MainPanel.add(checkStrecke, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(0, 10, 0, 5), 0, 0));
    MainPanel.add(checkFlaeche, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(0, 10, 5, 5), 0, 0));

    // Centered only after the layout and size are set, so it uses the final dialog size.
    DlgExt.CenterParent();

    // Without the "HiBlender" permission blend and buffer are hidden; ChangeStateFreeze may still
    // enable them, but they stay invisible.
    if (DlgExt.MainFrame.IsUserEnabledFor("HiBlender", true)) {
      blendButton.setVisible(true);
      bufferButton.setVisible(true);
    } else {
      blendButton.setVisible(false);
      bufferButton.setVisible(false);
    }

    // Closing the window clears the main frame's active tool.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        DlgExt.MainFrame.SetActiveTool(null);
      }
    });
    // When the mouse leaves the dialog, focus returns to the map; invokeLater defers the request
    // until the current event has been handled.
    addMouseListener(new MouseAdapter() {
      public void mouseExited(MouseEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            DlgExt.MainFrame.GetMapComponent().requestFocus();
          }
        });
      }
    });
  }

  //------------------------------------------------------------------
  protected void OnImportGpx() {

    // GpxFile is filled in for the error text; Error carries a user-facing detail that is set just
    // before each deliberate throw.
    String GpxFile = null;
    String Error = null;
    JFileChooser Chooser = new JFileChooser();

    Chooser.setFileFilter(new GpxFilter());
    Chooser.setMultiSelectionEnabled(false);
    Chooser.setDialogType(JFileChooser.OPEN_DIALOG);

    // Nothing happens when the chooser is cancelled.
    if (Chooser.showOpenDialog(DlgExt.MainFrame.GetToplevelFrame()) ==
          JFileChooser.APPROVE_OPTION) {
      try {
        File SelFile = Chooser.getSelectedFile();
        GpxFile = SelFile.getAbsolutePath();
        FileInputStream InStream = null;
        if ((InStream = new FileInputStream(SelFile)) == null) return;

        CMainFrame Main = DlgExt.MainFrame;
        Document DomDoc = Main.Xml2Dom(InStream);
        InStream.close();
        // A null DOM means parsing failed; the detail message is set first so the catch block can
        // append it.
        if (DomDoc == null) {
          Error = "=> Fehler bei der Interpretation des Gpx Dokuments.";
          throw new Exception("Import Error extracting DOM from " + GpxFile);
        }
        Node GpxElement = DomDoc.getFirstChild();
        // The document's first child must be named exactly "gpx" (case-sensitive compareTo);
        // anything else is reported as a wrong format.
        if (GpxElement.getNodeName().compareTo("gpx") != 0) {
          Error = "=> Das Format der Gpx Datei entspricht nicht den Vorgaben.";
          throw new Exception("Error invalid Importfile: Wrong format of " + GpxFile);
        }
        CGeoShape GpxRoute = GetGpxShape(GpxElement);
        // An empty result is reported here and the method returns without reaching the catch
        // block.
        if (GpxRoute.IsEmpty()) {
          Main.MessageBox("Die Route-Datei '" + GpxFile +
                          "'\r\nenthält keine Geometrie, die zur Vermessung verwendet werden könnte.",
                          JOptionPane.ERROR_MESSAGE);
          return;
        }
        else if (GpxRoute.EPSG_CRS != Main.GetInternEPSG()) {
          GpxRoute = Main.TransformCRS(GpxRoute, Main.GetInternEPSG(), true);
          if (GpxRoute == null) return;
        }
        // The route is loaded as measures first, then the view zooms to its bounding box when
        // there is one.
        Main.MainExtension.LoadMeasures(GpxRoute);
        if (GpxRoute.BBox != null) Main.AreaZoom(GpxRoute.BBox, true, null);
      }
      catch (Throwable ex) {
        ex.printStackTrace();
        // With a detail set, it is appended after a blank line; for example a missing gpx root
        // yields the generic text followed by the format message, while an unexpected exception
        // gives the generic text alone.
        Error = Error == null ? "" : "\r\n\r\n" + Error;
        if (GpxFile == null) GpxFile = "";
        DlgExt.MainFrame.MessageBox(
            "Die Route-Datei '" + GpxFile + "'\r\nkonnte nicht eingelesen werden." + Error,
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  /**
   * Gathers every descendant named ElementName and turns them into one CLine with its bounding
   * box, taking lon as X and lat as Y. Lists of zero or one point add nothing. A point whose lon
   * or lat is missing or unparsable is passed over by the empty catch, so its array slot stays 0.0
   * and the box is not widened by it.
   */
  private void ReadGeoGpx(CGeoShape GpxShape, Node GpxNode, String ElementName) {

    NodeList Points = ((Element)GpxNode).getElementsByTagName(ElementName);
    int PointCount, idx;
    if ((PointCount=Points.getLength()) > 1) {
      Node Node1;
      NamedNodeMap Attr;
      double PosX, PosY;
      // The box starts inverted so the first valid point sets both corners; for example points
      // (8,47) and (9,46) give Pt1 (8,46) and Pt2 (9,47).
      CRect BBox = new CRect(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
      double[] CoordsX = new double[PointCount];
      double[] CoordsY = new double[PointCount];
      for (idx=0; idx < PointCount; idx++) {
        Node1 = Points.item(idx);
        Attr = Node1.getAttributes();
        try {
          PosX = Double.parseDouble(Attr.getNamedItem("lon").getNodeValue());
          PosY = Double.parseDouble(Attr.getNamedItem("lat").getNodeValue());
          CoordsX[idx] = PosX; CoordsY[idx] = PosY;
          if (PosX < BBox.Pt1X) BBox.Pt1X = PosX;
          if (PosX > BBox.Pt2X) BBox.Pt2X = PosX;
          if (PosY < BBox.Pt1Y) BBox.Pt1Y = PosY;
          if (PosY > BBox.Pt2Y) BBox.Pt2Y = PosY;
        }
        catch (Throwable e) {}
      }
      GpxShape.Add(new CLine(CoordsX, CoordsY, BBox));
    }
  }
  /**
   * Looks only at direct children of the root. Each "rte" becomes one line built from its "rtept"
   * elements, and each "trkseg" of a "trk" becomes its own line built from "trkpt" elements.
   * Children with other names are ignored. An input with no usable routes or tracks yields an
   * empty shape, which OnImportGpx reports.
   */
  protected CGeoShape GetGpxShape(Node ElementRoot) {

    CGeoShape GpxShape = new CGeoShape(4326);
    NodeList Children = ElementRoot.getChildNodes();
    int idx, len = Children.getLength();
    Node Node1;
    String NodeName;
    for (idx=0; idx < len; idx++) {
      Node1 = Children.item(idx);
      NodeName = Node1.getNodeName();
      if (NodeName.compareTo("rte") == 0)                  // Route eines GPS Empfängers
        ReadGeoGpx(GpxShape, Node1, "rtept");
      else if (NodeName.compareTo("trk") == 0) {           // Weg, z.B. von einem GPS Empfänger
        // getElementsByTagName finds trkseg at any depth below the track element, not only direct
        // children.
        NodeList TrackSegs = ((Element)Node1).getElementsByTagName("trkseg");
        int max = TrackSegs.getLength();
        for (int seg=0; seg < max; seg++)
          ReadGeoGpx(GpxShape, TrackSegs.item(seg), "trkpt");
      }
    }
    return GpxShape;
  }

  //------------------------------------------------------------------
  class GpxFilter extends FileFilter {

    /**
     * Matching lowercases the file name first, so ".GPX" is accepted too; directories pass so the
     * user can browse into them.
     */
    static final String Ext = ".gpx";
    //Accept all directories and *.gpx files.
    public boolean accept(File f) {

      if (f.isDirectory()) return true;
      String Name = f.getName().toLowerCase();
      if (Name.endsWith(Ext)) return true;
      return false;
    }
    //The description of this filter
    public String getDescription() {
      return "Gpx-Datei";
    }
  }

  /**
   * The loop runs once and serves only as a block that break can leave, so the first matching
   * button ends the checks. The text button sets 4 and leaves the text dialog open. Every other
   * button hides the text dialog before setting its code. UpdateView runs in every case, including
   * when the source matches none of the five buttons.
   */
  public void OnShapeTypeChanged(ActionEvent e) {

    AbstractButton typeButton = (AbstractButton)e.getSource();
    for (int loop=0; loop < 1; loop++) {             // Loop not more than ONCE !!!
      if (typeButton == textButton) {
        State.ShapeType = 4;
        break;
      }
      if (DlgMessText != null) DlgMessText.setVisible(false);

      if (typeButton == allButton) {
        State.ShapeType = 0;
        break;
      }
      if (typeButton == areaButton) {
        State.ShapeType = 1;
        break;
      }
      if (typeButton == lineButton) {
        State.ShapeType = 2;
        break;
      }
      if (typeButton == pointButton) {
        State.ShapeType = 3;
        break;
      }
    }
    DlgExt.MainFrame.UpdateView();
  }
  /**
   * Changes the selection from code. setSelected fires no ActionEvent, so OnShapeTypeChanged and
   * UpdateView are not triggered. Codes outside 0 to 3, including 4 for text, change no button but
   * are still stored in State.ShapeType.
   */
  protected void SetShapeType(int ShapeType) {

    // Passing the current code does nothing at all.
    if (State.ShapeType != ShapeType) {
      switch (State.ShapeType) {
        case 0:
          allButton.setSelected(false);
          break;
        case 1:
          areaButton.setSelected(false);
          break;
        case 2:
          lineButton.setSelected(false);
          break;
        case 3:
          pointButton.setSelected(false);
          break;
      }

      switch (ShapeType) {
        case 0:
          allButton.setSelected(true);
          break;
        case 1:
          areaButton.setSelected(true);
          break;
        case 2:
          lineButton.setSelected(true);
          break;
        case 3:
          pointButton.setSelected(true);
          break;
      }
      State.ShapeType = ShapeType;
    }
  }
  /**
   * Enables or disables the controls for a frozen or unfrozen measuring state. Blend and buffer
   * also need PartCount above zero, and route further needs a non-empty height layer name. For
   * example, unfrozen with 0 parts leaves gpx, import, export and the type toggles enabled, with
   * blend, buffer and route disabled.
   */
  protected void ChangeStateFreeze(boolean Freezed, int PartCount) {

    boolean HasParts = PartCount > 0;
    boolean Enable = !Freezed;

    gpxButton.setEnabled(Enable);
    importButton.setEnabled(Enable);
    exportButton.setEnabled(Enable);
    blendButton.setEnabled(Enable && HasParts);
    bufferButton.setEnabled(Enable && HasParts);
    routeButton.setEnabled(Enable && HasParts && 
                           DlgExt.MainFrame.GetHeightLayer().length() > 0);
    allButton.setEnabled(Enable);
    areaButton.setEnabled(Enable);
    lineButton.setEnabled(Enable);
    pointButton.setEnabled(Enable);
    textButton.setEnabled(Enable);

    // When frozen, every toggle was just disabled; only the one matching the current ShapeType is
    // enabled again, so the active choice stays usable.
    if (Freezed) {
      switch (State.ShapeType) {
        case 0:
          allButton.setEnabled(true);
          break;
        case 1:
          areaButton.setEnabled(true);
          break;
        case 2:
          lineButton.setEnabled(true);
          break;
        case 3:
          pointButton.setEnabled(true);
          break;
        case 4:
          textButton.setEnabled(true);
          break;
      }
    }
  }
  
}
