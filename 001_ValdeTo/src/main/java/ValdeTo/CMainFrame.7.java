package ValdeTo;

import java.awt.Color;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

public class CMainFrame extends JFrame implements Runnable, WindowFocusListener
{
  private Properties DefProps = null;
  private CCtrlLayers CtrlLayers = null;
  private CCtrlImage CtrlImage = null;
  protected CMainExtension MainExtension = null;

/******************************************************************************
***
***   Karte abspeichern
***
******************************************************************************/

public void MapStore()
{
  try {
    CRect Rect = new CRect();
    String Layers = CtrlLayers.GetAllCheckedMapLayers();
    Properties MapProps = new Properties();

    // Storing is refused before the dialog opens if no layer is checked.
    if (Layers.length() == 0) {
      MessageBox("Es sind keine Themen aktiviert.", 0);
      return;
      }

    if (CtrlImage.GetMapRect(Rect)) {
      // The extent is stored as "x1,y1,x2,y2", the format read back as PreView.
      String View = String.valueOf(Rect.Pt1X) + ',' + String.valueOf(Rect.Pt1Y) + ',' +
          String.valueOf(Rect.Pt2X) + ',' + String.valueOf(Rect.Pt2Y);

      MapProps.setProperty("PreView", View);
      MapProps.setProperty("PreSelect", Layers);
      MapProps.setProperty("ClientWms", CtrlLayers.GetClientWmsString(true));
      MapProps.setProperty("LocaLayer", CtrlLayers.GetLocaLayerString(true));

      CDlgMapStore MapStore =
          new CDlgMapStore(this, "Karte abspeichern", "res_ris.gif", null);

      MapStore.setVisible(true);
      // Only a close status of 1 writes the file.
      if (MapStore.DlgExt.CloseStatus == 1) {
        StoreProperties(MapProps, new File(MapStore.GetMapPath()).getCanonicalPath());

        MessageBox("Karte '" + MapStore.GetMapName() + "' abgespeichert.");
        }
      }
    else
      MessageBox("Ung\u00FCltiges Gebiet der Karte.", 0);
    }
  catch (Throwable ex) {
    ex.printStackTrace();
    }
}

/******************************************************************************
***
***   Karte laden
***
******************************************************************************/

public void MapLoad()
{
  try {
    CDlgMapLoad DlgMapLoad = new CDlgMapLoad(this, "Karte laden", "");

    DlgMapLoad.setVisible(true);
    if (DlgMapLoad.DlgExt.CloseStatus == 1) {
      Properties MapProps = LoadProperties(new FileInputStream(DlgMapLoad.GetMapPath()));
      String Extent = MapProps.getProperty("PreView");
      String Layers = MapProps.getProperty("PreSelect");
      String CreateWms = MapProps.getProperty("ClientWms");
      String CreateLoca = MapProps.getProperty("LocaLayer");
      boolean AdjustLayers = DlgMapLoad.AdjustLayersChecked();

      // Older selection formats are converted before the layers are applied.
      Layers = CtrlLayers.ConvertOldSelection(Layers);
      // Without "adjust layers" only the extent is restored and the current layers stay as they
      // are.
      ZoomMap(Extent, AdjustLayers ? Layers : null);

      if (AdjustLayers) {
        MakeMapWmsLayers(CreateWms, Layers);
        MakeMapLocaLayers(CreateLoca, Layers);
        }
      }
    }
  catch (Throwable ex) {
    ex.printStackTrace();
    }
}

/******************************************************************************
***
***   zusätzliche Themen einfügen
***
******************************************************************************/

protected int FindLayerIndex(TableModel LayersModel, int SearchColn, String LayerName)
{
  // Returns the first row whose cell matches the name exactly (case-sensitive), or -1. Null cells
  // are skipped.
  int Index = -1;
  int len = LayersModel.getRowCount();

  for (int idx = 0; idx < len; idx++) {
    Object ModVal;
    if ((ModVal = LayersModel.getValueAt(idx, SearchColn)) != null)
      if (LayerName.compareTo(ModVal.toString()) == 0) {
        Index = idx;
        break;
        }
    }

  return Index;
}

protected CLayerInfo MakeLayerInfo(TableModel LayersModel, int RowIndex, String ConnectionName)
{
  CLayerInfo LayerInfo = new CLayerInfo();
  Object ModelVal;

  // Fixed column layout: 0 text, 1 name, 2 queryable, 3 abstract, 4 minimum scale, 5 maximum
  // scale. If column 1 is not a String, an empty info is returned rather than null.
  if ((ModelVal = LayersModel.getValueAt(RowIndex, 1)) instanceof String) {
    LayerInfo = new CLayerInfo();
    LayerInfo.Text = LayersModel.getValueAt(RowIndex, 0).toString();
    LayerInfo.Name = ModelVal.toString();
    LayerInfo.Abstract = LayersModel.getValueAt(RowIndex, 3).toString();
    LayerInfo.ScaleMax = 0;

    // A scale of zero or less leaves that bound unset. ScaleMax is then 0.
    Double Val = (Double)LayersModel.getValueAt(RowIndex, 4);
    if (Val > 0)
      LayerInfo.ScaleMin = Val;
    Val = (Double)LayersModel.getValueAt(RowIndex, 5);
    if (Val > 0)
      LayerInfo.ScaleMax = Val;
    if (LayerInfo.Abstract.length() == 0)
      LayerInfo.Abstract = null;

    Boolean Query = (Boolean)LayersModel.getValueAt(RowIndex, 2);
    // The "§" prefix ties the layer to its WMS connection, matching the prefix of the selection
    // tags.
    LayerInfo.MapService = "§" + ConnectionName;
    LayerInfo.QueryService = "ignore";

    // Queries go to the map service only if the layer is queryable and the connection defines an
    // InfoFormat; otherwise they are marked "ignore".
    if (Query)
      if (GetConnPropsManager().GetConnProperty(ConnectionName, "InfoFormat") != null)
        LayerInfo.QueryService = LayerInfo.MapService;
    }

  return LayerInfo;
}

protected TreeLayerInfo MakeTreeLayerInfo(String Layers, boolean MapSvcLayer)
{
  return CtrlLayers.MakeTreeLayerInfo(Layers, MapSvcLayer);
}

protected CPoint GetShapesLabelPoint(CGeoShape GeoShape)
{
  return CtrlImage.Blender.GetShapesLabelPoint(GeoShape);
}

private void AddWmsLayer(String LayerName, Hashtable ConnCaps, Hashtable LostConn, CCtrlLayers.CheckNode BaseNode, boolean Checked)
{
  String WmsCon = "";
  String WmsLyr = "";
  int six;
  Properties ConnProps;

  // The tag is "§conn:layer" or "!conn:layer", with '\377' accepted as an alternative separator.
  // The first character is the type prefix and is skipped. With neither separator present,
  // connection and layer stay empty.
  if ((six = LayerName.indexOf(':')) >= 0) {
    WmsLyr = LayerName.substring(six + 1);
    WmsCon = LayerName.substring(1, six);
    }
  else
  if ((six = LayerName.indexOf('\377')) >= 0) {
    WmsLyr = LayerName.substring(six + 1);
    WmsCon = LayerName.substring(1, six);
    }

  TableModel LayersModel;

  // ConnCaps caches the capabilities per connection, so each connection is queried once per
  // restore. LostConn remembers missing connections, so their message appears once and later
  // layers of that connection are skipped silently.
  if ((LayersModel = (TableModel)ConnCaps.get(WmsCon)) == null)
    if ((ConnProps = GetConnPropsManager().GetProps(WmsCon)) != null)
      ConnCaps.put(WmsCon, GetWmsCapabilities(ConnProps));
    else {
      LostConn.put(WmsCon, "");
      MessageBox("Die WMS Verbindung '" + WmsCon + "' wurde nicht gefunden.", 0);
      }

  if (LostConn.get(WmsCon) != null)
    return;

  // This reads back the entry just cached above.
  if ((LayersModel = (TableModel)ConnCaps.get(WmsCon)) == null)
    MessageBox("Die Eigenschaften der WMS Verbindung '" + WmsCon + "' konnten " +
        "nicht ermittelt werden.", 0);
  else {
    int LayerIdx;
    if ((LayerIdx = FindLayerIndex(LayersModel, 1, WmsLyr)) < 0)
      MessageBox("Der Layername '" + WmsLyr + "' wurde in der WMS Verbindung '" +
        WmsCon + "' nicht gefunden.", 0);
    else {
      CLayerInfo LayerInfo;
      if ((LayerInfo = MakeLayerInfo(LayersModel, LayerIdx, WmsCon)) == null)
        MessageBox("Die Eigenschaften des WMS Layers '" + LayerName + "' konnten " +
            "nicht erstellt werden.", 0);
      else
        CtrlLayers.AddClientLayer(LayerInfo, BaseNode, Checked);
      }
    }
}

protected void MakeMapWmsLayers(String Create, String Layers)
{
  ArrayList Creation = new ArrayList();

  if (Layers == null)
    Layers = "";

  // Without an explicit creation list, the selection itself supplies the layers to create.
  if (Create == null)
    Create = Layers;

  // The tag list ends at the first empty tag, so anything after an empty entry (e.g. "a;;b") is
  // ignored. Only tags starting with "§" are WMS layers.
  for (int lix = 0;; lix++) {
    String LayerName = GetTag(lix, Create, ';');
    if (LayerName.length() == 0)
      break;
    if (LayerName.startsWith("§"))
      Creation.add(LayerName);
    }

  if (Creation.size() < 1)
    return;

  ArrayList<CLayerInfo> WmsList = CtrlLayers.GetClientLayers(CtrlLayers.WmsBaseNode);
  boolean Existent = true;
  // Only the tail of the existing client layer list is compared, last entry against last entry.
  // For example, existing [a, b, c] and requested [b, c] count as already present, so nothing is
  // reloaded. Any mismatch, or fewer existing layers than requested, starts a reload.
  int lix = WmsList.size();
  int cix = Creation.size();

  // compare the last created layers with the requested ones, from the end
  if (lix >= cix) {
    for (lix--, cix--; lix >= 0 && cix >= 0; lix--, cix--) {
      CLayerInfo LayerInfo = WmsList.get(lix);
      // Rebuilds the selection tag form "§connection:layer", since MapService already carries the
      // "§" prefix from MakeLayerInfo.
      String LayerName = LayerInfo.MapService + ':' + LayerInfo.Name;

      if (LayerName.compareTo((String)Creation.get(cix)) != 0) {
        Existent = false;
        break;
        }
      }
    }
  else
    Existent = false;

  if (!Existent) {
    String[] Selection = new String[2];

    Selection[0] = Create;
    Selection[1] = Layers;

    CGenericReadThread ReadThread = new CGenericReadThread(this, 6, Selection);

    ReadThread.start();
    }
}

protected void RestoreWmsLayers(String[] Selection)
{
  Color TextColor = new Color(0, 128, 128, 220);
  ImageIcon Icon = GetUIScaler().GetScaledIcon(
      new ImageIcon(CMainFrame.class.getResource("res_ogc.png")));
  CLayerInfo LayerInfo = new CLayerInfo();
  LayerInfo.Text = "Zusätzliche WMS Themen";
  LayerInfo.Abstract = "Web Map Service Themen";
  LayerInfo.Name = "WmsLayerBaseNode";
  LayerInfo.Expandable = false;
  int Visibles = 0;

  // Builds a new base node. Its layers are added before it is inserted into the tree on the Swing
  // event thread below.
  final CCtrlLayers.CheckNode BaseNode = CtrlLayers.AppendLayer(null, TextColor, Icon, LayerInfo);
  String Layers = Selection[0];
  String PreSelect = Selection[1];

  if (PreSelect == null)
    PreSelect = "";
  if (Layers == null)
    Layers = PreSelect;

  PreSelect = CtrlLayers.ConvertOldSelection(PreSelect);
  Layers = CtrlLayers.ConvertOldSelection(Layers);

  if (BaseNode != null) {
    Hashtable PreSelected = new Hashtable();
    String LayerName;
    int lix;
    CCtrlLayers.CheckNode OrgBaseNode = CtrlLayers.WmsBaseNode;

    try {
      // WmsBaseNode points at the new node while loading and is restored afterwards. The catch
      // ends before the restore, so it also runs after a failure.
      CtrlLayers.WmsBaseNode = BaseNode;

      if (Layers.length() > 0) {
        Hashtable LostConn = new Hashtable();
        Hashtable ConnCaps = new Hashtable();

        for (lix = 0;; lix++) {
          LayerName = GetTag(lix, PreSelect, ';');
          if (LayerName.length() == 0)
            break;
          if (LayerName.startsWith("§"))
            PreSelected.put(LayerName, "");
          }

        for (lix = 0;; lix++) {
          LayerName = GetTag(lix, Layers, ';');
          if (LayerName.length() == 0)
            break;
          if (LayerName.startsWith("§")) {
            boolean Checked;
            // A layer is checked only if it also appears in the preselection. Only checked layers
            // count towards Visibles.
            if (Checked = (PreSelected.get(LayerName) != null))
              Visibles++;
            AddWmsLayer(LayerName, ConnCaps, LostConn, BaseNode, Checked);
            }
          }
        }
      }
    catch (Throwable ex) {
      ex.printStackTrace();
      }

    CtrlLayers.WmsBaseNode = OrgBaseNode;

    final int VisibleCount = Visibles;
    // The scale cache is cleared and the map redrawn only if at least one restored layer is
    // visible.
    final boolean MapUpdate = Visibles > 0;

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        CtrlLayers.AppendWmsBaseNode(BaseNode, VisibleCount, MapUpdate);
        if (MapUpdate) {
          ClearScaleCache();
          UpdateMap();
          }
        }
      });
    }
}

/*****************************************************************************/

private void AddLocaLayer(String LayerName, Hashtable LostConn, CCtrlLayers.CheckNode BaseNode, boolean Checked)
{
  String LocaCon = "";
  String LocaLyr = "";
  int six;
  Properties ConnProps;

  if ((six = LayerName.indexOf(':')) >= 0) {
    LocaLyr = LayerName.substring(six + 1);
    LocaCon = LayerName.substring(1, six);
    }
  else
  if ((six = LayerName.indexOf('\377')) >= 0) {
    LocaLyr = LayerName.substring(six + 1);
    LocaCon = LayerName.substring(1, six);
    }

  if ((ConnProps = MainExtension.GetLocaProps(LocaCon)) == null) {
    LostConn.put(LocaCon, "");
    MessageBox("Die Lokale Verbindung '" + LocaCon + "' wurde nicht gefunden.", 0);
    }

  if (LostConn.get(LocaCon) != null)
    return;

  String DbPath;
  if ((DbPath = MainExtension.GetLocaDbPath(ConnProps)) == null)
    MessageBox("Der Pfad zur Geo-Datei der Lokalen Verbindung '" + LocaCon + "' " +
         "konnte nicht ermittelt werden.", 0);

  TableModel LayersModel;


  if ((LayersModel = MainExtension.GetLocaGeomTable(DbPath)) == null)
    MessageBox("Die Eigenschaften der Lokalen Verbindung '" + LocaCon + "' konnten " +
        "nicht ermittelt werden.", 0);
  else {
    int LayerIdx;
    // Local layers are looked up by name in column 0, not column 1 as for WMS.
    if ((LayerIdx = FindLayerIndex(LayersModel, 0, LocaLyr)) < 0)
      MessageBox("Der Layername '" + LocaLyr + "' wurde in der Lokalen Verbindung '" +
        LocaCon + "' nicht gefunden.", 0);
    else {
      CLayerInfo LayerInfo;
      if ((LayerInfo = MainExtension.MakeLocaLayerInfo(LayersModel, LayerIdx, LocaCon)) == null)
        MessageBox("Die Eigenschaften des Lokalen Layers '" + LayerName + "' konnten " +
            "nicht erstellt werden.", 0);
      else
        CtrlLayers.AddClientLayer(LayerInfo, BaseNode, Checked);
      }
    }
}

protected void MakeMapLocaLayers(String Create, String Layers)
{
  ArrayList Creation = new ArrayList();

  if (Layers == null)
    Layers = "";

  if (Create == null)
    Create = Layers;

  // Only tags starting with "!" are local layers.
  for (int lix = 0;; lix++) {
    String LayerName = GetTag(lix, Create, ';');
    if (LayerName.length() == 0)
      break;
    if (LayerName.startsWith("!"))
      Creation.add(LayerName);
    }

  if (Creation.size() < 1)
    return;

  ArrayList<CLayerInfo> LocaList = CtrlLayers.GetClientLayers(CtrlLayers.LocaBaseNode);
  boolean Existent = true;
  // Same tail comparison as for WMS layers, applied to the local layer list.
  int lix = LocaList.size();
  int cix = Creation.size();

  // compare the last created layers with the requested ones, from the end
  if (lix >= cix) {
    for (lix--, cix--; lix >= 0 && cix >= 0; lix--, cix--) {
      CLayerInfo LayerInfo = LocaList.get(lix);
      String LayerName = LayerInfo.MapService + ':' + LayerInfo.Name;

      if (LayerName.compareTo((String)Creation.get(cix)) != 0) {
        Existent = false;
        break;
        }
      }
    }
  else
    Existent = false;

  if (!Existent) {
    String[] Selection = new String[2];

    Selection[0] = Create;
    Selection[1] = Layers;

    CGenericReadThread ReadThread = new CGenericReadThread(this, 7, Selection);

    ReadThread.start();
    }
}

protected void RestoreLocaLayers(String[] Selection)
{
  Color TextColor = new Color(255, 100, 50);
  ImageIcon Icon = GetUIScaler().GetScaledIcon(
      new ImageIcon(CMainFrame.class.getResource("res_loca.png")));
  CLayerInfo LayerInfo = new CLayerInfo();
  LayerInfo.Text = "Zusätzliche lokale Themen";
  LayerInfo.Abstract = "Lokale Spatialite Themen";
  LayerInfo.Name = "LocaLayerBaseNode";
  LayerInfo.Expandable = false;
  int Visibles = 0;

  final CCtrlLayers.CheckNode BaseNode = CtrlLayers.AppendLayer(null, TextColor, Icon, LayerInfo);
  String Layers = Selection[0];
  String PreSelect = Selection[1];

  if (PreSelect == null)
    PreSelect = "";
  if (Layers == null)
    Layers = PreSelect;

  PreSelect = CtrlLayers.ConvertOldSelection(PreSelect);
  Layers = CtrlLayers.ConvertOldSelection(Layers);

  if (BaseNode != null) {
    Hashtable PreSelected = new Hashtable();
    String LayerName;
    int lix;
    CCtrlLayers.CheckNode OrgBaseNode = CtrlLayers.LocaBaseNode;

    try {
      // As for WMS layers: LocaBaseNode is swapped during loading and restored even after a
      // failure.
      CtrlLayers.LocaBaseNode = BaseNode;

      if (Layers.length() > 0) {
        Hashtable LostConn = new Hashtable();

        for (lix = 0;; lix++) {
          LayerName = GetTag(lix, PreSelect, ';');
          if (LayerName.length() == 0)
            break;
          if (LayerName.startsWith("!"))
            PreSelected.put(LayerName, "");
          }

        for (lix = 0;; lix++) {
          LayerName = GetTag(lix, Layers, ';');
          if (LayerName.length() == 0)
            break;
          if (LayerName.startsWith("!")) {
            boolean Checked;
            if (Checked = (PreSelected.get(LayerName) != null))
              Visibles++;
            AddLocaLayer(LayerName, LostConn, BaseNode, Checked);
            }
          }
        }
      }
    catch (Throwable ex) {
      ex.printStackTrace();
      }

    CtrlLayers.LocaBaseNode = OrgBaseNode;

    final int VisibleCount = Visibles;
    final boolean MapUpdate = Visibles > 0;

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        CtrlLayers.AppendLocaBaseNode(BaseNode, VisibleCount, MapUpdate);
        if (MapUpdate) {
          ClearScaleCache();
          UpdateMap();
          }
        }
      });
    }
}

/*****************************************************************************/

public void ShowLegend()
{
  ArrayList TreeOrder = new ArrayList();
  TreeLayerInfo VisLayers = CtrlLayers.GetLayerInfo(TreeOrder, false, true);

  // The legend dialog is created once and reused afterwards.
  if (MainExtension.DlgLegend == null)
    MainExtension.DlgLegend = new CDlgLegend(this, "Kartenlegende");

  MainExtension.DlgLegend.SetLayer(VisLayers, TreeOrder);
  MainExtension.DlgLegend.setVisible(true);
}

protected void UpdateLegend()
{
  // The legend is refreshed only while the dialog is showing. A hidden legend is not rebuilt.
  if (MainExtension.DlgLegend != null)
    if (MainExtension.DlgLegend.isShowing())
      ShowLegend();
}

/*****************************************************************************/

public void ZoomPrintRect()
{
  CtrlImage.ZoomPrintRect();
}

public void ZoomDefault()
{
  String View, Layers;

  // Both PreView and PreSelect must be present in the defaults, otherwise nothing happens.
  if (DefProps != null)
    if ((View = DefProps.getProperty("PreView")) != null)
      if ((Layers = DefProps.getProperty("PreSelect")) != null)
        ZoomMap(View, Layers);
}

public void ZoomStart()
{
  String View;

  if ((View = GetSetting("PreView")) != null) {
    // Layers are cleared before the preselection is applied, so earlier checks do not remain.
    CtrlLayers.ClearLayers();
    CtrlLayers.CheckPreSelection(GetSetting("PreSelect"));
    ViewExtentRect(View, true);
    }
}

public void ZoomMap(String Extent, String Layers)
{
  try {
    if (Layers != null) {
      String TagStr;
      // A trailing separator is appended before the list is split.
      Layers += ';';
      // Existing layers are cleared first, so only the listed layers end up visible.
      CtrlLayers.ClearLayers();

      for (int idx = 0; (TagStr = GetTag(idx, Layers, ';')).length() > 0; idx++)
        CtrlLayers.SetOverLayerVisible(TagStr);
      }
    ViewExtentRect(Extent, true);
    }
  catch (Throwable ex) {
    ex.printStackTrace();
    }
}

public void ZoomRegion(double Distance)
{
  CtrlImage.ZoomRegion(Distance);
}

public void ZoomScale(double Scale)
{
  CtrlImage.ZoomScale(Scale, true);
}

public void ZoomIn()
{
  CtrlImage.ZoomScale(0.5, false);
}

public void ZoomOut()
{
  CtrlImage.ZoomScale(2.0, false);
}

public void ZoomLast()
{
  CtrlImage.ZoomPreviousSector();
}

/*****************************************************************************/

}

//--- EOF -------------------------------------------------------------------
