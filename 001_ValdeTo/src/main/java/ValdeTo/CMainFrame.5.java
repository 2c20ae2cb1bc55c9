package ValdeTo;

import TalveLin.CLocaLib;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowFocusListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class CMainFrame extends JFrame implements Runnable, WindowFocusListener
{
  // Hauptfenster Defaultwerte
  private String Username = "default";
  private String Password = "";
  private String UserGroups = "";
  private String UserRights = "";
  /**
   * Defaults to 96 dpi.
   */
  private double PixelSize  = CImgInfo.DpiToPixelSize(96.0);

  private Properties DefProps       = null;;
  private Properties Aliases        = new Properties();
  private Hashtable SvcProps        = new Hashtable();

  private boolean ShowOverview      = true;   // Ansichtszustand Uebersicht
  private boolean ShowLayers        = true;   // Ansichtszustand Kartenebenen

  private boolean UserSettings      = false;  // Jede Benutzerkennung speichert Einstellungen separat

  private CMainInterface MainInterface  = null;
  private CMainMenu MainMenu            = null;           // Menuezeile und Popupmenues
  private CMainToolbar MainToolbar      = null;           // Buttonleiste
  private CCtrlOverview CtrlOverview    = null;           // Uebersicht
  private CCtrlLayers CtrlLayers        = null;           // Kartenebenen
  private CCtrlImage CtrlImage          = null;           // Bildbereich
  private CCtrlFeatureInfo CtrlFeatureInfo = null;        // Registerkarte

  private CGeoTrans.ProjectedCoordinateSystem
    CRS_Intern    = CGeoTrans.PCS_DHDN_GKK;               // Interne Koordinaten, derzeit auf GKK gesetzt
  private CGeoTrans.ProjectedCoordinateSystem
    PCS_UTM15     = null;                                 // Platzhalter fuer UTMxx erzeugen
  private CGeoTrans.ProjectedCoordinateSystem
    PCS_GKK09     = null;                                 // Platzhalter fuer GKKxx erzeugen
  private CGeoTrans.ProjectedCoordinateSystem
    PCS_GKK15     = null;                                 // Platzhalter fuer GKKxx erzeugen

  public IExternTool ActiveTool     = ToolNull;
  public CUIScaler UIScaler         = null;
  protected CMainExtension MainExtension = null;

  //-----------------------------------
  // Service Properties, Default Keywords, Service-Tag
  //-----------------------------------
  protected Properties GetServiceProperties(String ServiceName)
  {
    Properties ServiceProps = null;
    if (!ServiceName.startsWith("\u00a7"))
    {
      // Only successful loads are cached. A missing or failing file is fetched again on every
      // call.
      if ((ServiceProps = (Properties) SvcProps.get(ServiceName)) == null)
        try
        {
          if (IsDiagMode()) System.out.println("GetServiceProperties is going to load "+GetCodeBase()+ServiceName+".properties");
          InputStream InStream;
          Properties NewProps;
          if ((InStream = UrlStream(GetCodeBase()+ServiceName+".properties", false)) != null)
            if ((NewProps = LoadProperties(InStream)) != null)
            {
              SvcProps.put(ServiceName, NewProps);
              ServiceProps = NewProps;
              if (IsDiagMode()) System.out.println("GetServiceProperties in "+ServiceName+" put "+NewProps);
            }
        }
        catch (Throwable ex)
        {
          ex.printStackTrace();
        }
    }
    return ServiceProps;
  }

  /**
   * Never returns null. A key missing from the file gets the built-in default here, and an unknown
   * key gets "". The CRS defaults follow the internal EPSG.
   */
  protected String GetServiceProperty(Properties ServiceProps, String Key)
  {
    String Prop = null;
    String Property = "";
    if (ServiceProps != null) Prop = ServiceProps.getProperty(Key);
    if (Prop != null) Property = Prop;
    else
    {
      if (Key.compareTo("InfoDefault") == 0)
        Property = "StdServer";
      if (Key.compareTo("WmsVersion") == 0)
        Property = "1.1.1";
      if (Key.compareTo("ImgFormat") == 0)
        Property = "image/png";
      if (Key.compareTo("WmsCrs") == 0)
        Property = "EPSG:"+GetInternEPSG();
      if (Key.compareTo("WfsCrs") == 0)
        Property = "EPSG:"+GetInternEPSG();
      if (Key.compareTo("WfsVersion") == 0)
        Property = "1.1.0";
      if (Key.compareTo("SRS") == 0)
        Property = String.valueOf(GetInternEPSG());
      if (Key.compareTo("Transparent") == 0)
        Property = "on";
    }
    return Property;
  }

  protected String GetServiceProperty(String ServiceName, String Key)
  {
    return GetServiceProperty(GetServiceProperties(ServiceName), Key);
  }

  /**
   * Returns field number Index (counting from 0) of TagStr split at Tag, or "" if the string is
   * empty, the field is empty or there are fewer fields. A missing trailing Tag is added first so
   * the last field is closed. Example: GetTag(1, "a;bb;c", ';') works on "a;bb;c;", steps past the
   * first ';' at 1 and returns "bb" from 2 to 4. Index 0 gives "a"; Index 1 of "a;;c" gives "".
   */
  public String GetTag(int Index, String TagStr, char Tag)
  {
    int idx, chi=-1;
    String TagItem="";
    if (TagStr.length() > 0)
    {
      if (TagStr.charAt(TagStr.length() - 1) != Tag) TagStr += Tag;
      for (idx=0; idx<Index; idx++)
        if ((chi = TagStr.indexOf(Tag, ++chi)) < 0) break;
      if (idx == Index)
      {
        if ((idx = TagStr.indexOf(Tag, ++chi)) > chi)
          TagItem=TagStr.substring(chi, idx);
      }
    }
    return TagItem;
  }

  //-----------------------------------
  // Login
  //-----------------------------------
  protected String GetUsername()
  {
    return Username;
  }

  protected String GetPassword()
  {
    return Password;
  }

  protected String GetUsrPwd()
  {
    // Char 255 separates user name and password.
    return (Username + (char) 255 + Password);
  }

  protected String GetUserGroups()
  {
    return UserGroups;
  }

  protected String GetUserRights()
  {
    return UserRights;
  }

  protected String GetIdentStr()
  {
    return MainExtension.GetIdentStr();
  }

  /**
   * Returns "" when there are no defaults or HeightService is missing or empty.
   */
  protected String GetHeightLayer()
  {
    String HeightLayer;
    if (DefProps != null)
    {
      if ((HeightLayer = DefProps.getProperty("HeightService")) != null)
        if (HeightLayer.length() > 0) return HeightLayer;
    }
    return "";
  }

  protected int GetRecordLimit(String QueryService)
  {
    // -1 means no limit. It is also returned when the property is missing or not an integer,
    // because the parse error is swallowed.
    int MaxRecordCount = -1;  /* no record limit */
    try
    {
      // Services starting with "!" take their limit from the local library instead of a properties
      // file.
      if (QueryService.startsWith("!"))
      {
        MaxRecordCount = ((CLocaLib) MainExtension.GetLocaLib()).GetRecordLimit(QueryService);
      }
      else
      {
        MaxRecordCount = Integer.parseInt(GetServiceProperty(QueryService, "MaxRecordCount"));
      }
    }
    catch (Throwable e)
    {
    }
    return MaxRecordCount;
  }

  //-----------------------------------
  // Zielkoordinatensystem mit Id
  //-----------------------------------
  protected CGeoTrans.ProjectedCoordinateSystem GetMenuIdCRS(int MenuID)
  {
    // IDs 0 to 6 only; any other ID returns null.
    CGeoTrans.ProjectedCoordinateSystem PCS = null;
    switch (MenuID)
    {
      case 0: PCS = CGeoTrans.PCS_DHDN_GKK; break;
      case 1: PCS = PCS_GKK09; break;
      case 2: PCS = PCS_GKK15; break;
      case 3: PCS = CGeoTrans.PCS_WGS84_UTM; break;
      case 4: PCS = PCS_UTM15; break;
      case 5: PCS = CGeoTrans.PCS_WGS84_LOLA; break;
      case 6: PCS = CGeoTrans.PCS_DHDN_LOLA; break;
    }
    return PCS;
  }

  protected CGeoTrans.ProjectedCoordinateSystem GetCRS(int EPSG)
  {
    CGeoTrans.ProjectedCoordinateSystem PCS_Dest=null;
    // The loop runs exactly once and serves as a block that break can leave. Unknown codes return
    // null. 25832 maps to the WGS84 UTM system, 25833 to PCS_UTM15 and 31494 to DHDN GKK.
    for (int idx=0; idx<1;idx++)
    {
      if (EPSG==CGeoTrans.PCS_WGS84_LOLA.EPSG)
      {
        if ((PCS_Dest = CGeoTrans.PCS_WGS84_LOLA) != null) break;
      }
      else if (EPSG==CGeoTrans.PCS_DHDN_LOLA.EPSG)
      {
        if ((PCS_Dest = CGeoTrans.PCS_DHDN_LOLA) != null) break;
      }
      else if (EPSG==CGeoTrans.PCS_WGS84_UTM.EPSG || EPSG==25832)
      {
        if ((PCS_Dest = CGeoTrans.PCS_WGS84_UTM) != null) break;
      }
      else if (EPSG==PCS_UTM15.EPSG || EPSG==25833)
      {
        if ((PCS_Dest = PCS_UTM15) != null) break;
      }
      else if (EPSG==PCS_GKK09.EPSG)
      {
        if ((PCS_Dest = PCS_GKK09) != null) break;
      }
      else if (EPSG==CGeoTrans.PCS_DHDN_GKK.EPSG || EPSG==31494)
      {
        if ((PCS_Dest = CGeoTrans.PCS_DHDN_GKK) != null) break;
      }
      else if (EPSG==PCS_GKK15.EPSG)
      {
        if ((PCS_Dest = PCS_GKK15) != null) break;
      }
    }
    return PCS_Dest;
  }

  //-----------------------------------
  // Koordinatentransformation
  //-----------------------------------
  public int GetInternEPSG()
  {
    return CRS_Intern.EPSG;
  }

  /**
   * Returns null if either EPSG code is not recognized or the user declines. Errors go to the
   * console when NonInteractive, otherwise to a message box.
   */
  public CGeoShape TransformCRS(CGeoShape GeoShape, int DestinationEPSG, boolean NonInteractive)
  {
    CGeoTrans.ProjectedCoordinateSystem PCS_Src = GetCRS(GeoShape.EPSG_CRS);
    CGeoTrans.ProjectedCoordinateSystem PCS_Dst = GetCRS(DestinationEPSG);
    
    if (PCS_Src != null)
    {
      if (PCS_Dst != null)
      {
        int Option = -1;
        int UtmZone = 1000000;
        int PreBias = 0;
        int PostBias = 0;
        // EPSG 25832/25833 resolve to the internal UTM systems. Their zone times 1,000,000 is
        // passed as a bias, added before and removed after the transformation. Example: zone 32
        // gives PreBias 32000000.
        if ((GeoShape.EPSG_CRS == 25832 || GeoShape.EPSG_CRS == 25833))
        {
          if ((PCS_Src.EPSG==CGeoTrans.BaseUTM32 || PCS_Src.EPSG==PCS_UTM15.EPSG))
            PreBias = PCS_Src.Proj.Zone * UtmZone;
        }
        if ((DestinationEPSG==25832 || DestinationEPSG==25833))
        {
          if ((PCS_Dst.EPSG==CGeoTrans.BaseUTM32 || PCS_Dst.EPSG==PCS_UTM15.EPSG))
            PostBias = -PCS_Dst.Proj.Zone * UtmZone;
        }
        // Without a dialog the transformation is always done. In the dialog, cancelling or closing
        // it returns null just like an unknown system.
        if (NonInteractive)
        {
          Option = JOptionPane.YES_OPTION;
        }
        else
        {
          Object[] Options = {"OK", "Abbruch"};
          String Msg = "Zur Weiterverarbeitung der Geometrie m\u00fcssen die EPSG:" + GeoShape.EPSG_CRS + " Koordinaten\r\n"+
                       "in EPSG:" + DestinationEPSG + " Koordinaten transformiert werden.\r\n";

          Option = JOptionPane.showOptionDialog(GetToplevelFrame(), Msg, "Koordinatentransformation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, Options, Options[JOptionPane.YES_OPTION]);
        }
        if (Option == JOptionPane.YES_OPTION)
          return MainExtension.TransformCRS(GeoShape, DestinationEPSG, PCS_Src, PCS_Dst, PreBias, 0, PostBias, 0);
      }
      else
      {
        String Msg = "Das Ziel-Koordinatensystem EPSG:"+DestinationEPSG+" wurde nicht erkannt.";
        if (NonInteractive)
          System.err.println("TransformCRS Fehler: "+Msg);
        else
          MessageBox(Msg, 0);
      }
    }
    else
    {
      String Msg = "Das Start-Koordinatensystem EPSG:"+GeoShape.EPSG_CRS+" wurde nicht erkannt.";
      if (NonInteractive)
        System.err.println("TransformCRS Fehler: "+Msg);
      else
        MessageBox(Msg, 0);
    }
    return null;
  }

  // Lokale Dateien
  protected String GetFileDirectory()
  {
    return MainExtension.FileDir;
  }

  //-----------------------------------
  // GKZ-Abfragetext
  //-----------------------------------
  protected String GetGkzWhere(String GkzField)
  {
    // Half-open range GkzStart <= x < GkzStop, plus one equality per GkzAdd entry. The OR terms
    // are not bracketed, so callers combining this with further conditions must add parentheses.
    String Where = GkzField+" >= "+MainExtension.GkzStart+" and "+GkzField+" < "+MainExtension.GkzStop;
    if (MainExtension.GkzAdd != null)
      for (int idx=0; idx<MainExtension.GkzAdd.length; idx++)
        Where += " or "+GkzField+" = "+MainExtension.GkzAdd[idx];
    return Where;
  }

  //-----------------------------------
  // LKR-Abfragetext:
  // Bereich aus den ersten 3 Zeichen von GkzStart und GkzStop
  //-----------------------------------
  protected String GetLkrWhere(String LkrField)
  {
    // Needs GkzStart and GkzStop to have at least 3 characters. Example: "12345" becomes 123.
    String Where = "("+LkrField+" >= "+MainExtension.GkzStart.substring(0, 3)+" and "+LkrField+" < "+MainExtension.GkzStop.substring(0, 3)+")";
    return Where;
  }

  //-----------------------------------
  // Panels
  //-----------------------------------
  protected Component GetMapComponent()
  {
    return (CtrlImage.GetPane());
  }

  protected CImgInfo GetImgInfo()
  {
    return (CtrlImage.GetImgInfo());
  }

  protected CUIScaler GetUIScaler()
  {
    return (UIScaler);
  }

  protected Frame GetToplevelFrame()
  {
    return MainExtension.GetToplevelFrame();
  }

  //-----------------------------------
  // Menue + Leiste
  //-----------------------------------
  protected boolean GetMessVisibility()
  {
    return CtrlImage.MeasureState.ShowVisible;
  }

  protected void SetMessVisibility(boolean Selected)
  {
    // The flag is written first, then menu, toolbar and view are refreshed.
    CtrlImage.MeasureState.ShowVisible = Selected;
    MainMenu.itemShowMessUpdateUI();
    MainToolbar.SetMeasureEnabled(Selected);
    CtrlImage.ShowMeasure(null, null);
    UpdateView();
  }

  //-----------------------------------
  // Verweise
  //-----------------------------------
  protected String GetItemLink(Object Source)
  {
    if (Source instanceof JMenuItem)
    {
      String Url = ((JMenuItem) Source).getActionCommand();
      // Splits the "Field => Url" command built by GetFeatureLinks. Idx > 0 means a command
      // without a field part yields "".
      int Idx = Url.indexOf(" => ");
      if (Idx > 0) return Url.substring(Idx+4);
    }
    return "";
  }

  /**
   * Row[0] holds field/value pairs. Only string values that IsUrl accepts become "Field => Url"
   * entries. Never returns null; any exception yields an empty array.
   */
  protected String[] GetFeatureLinks(Object[] Row)
  {
    try
    {
      if (Row != null)
      {
        Object Obj1, Obj2;
        Obj1 = Row[0];
        Object[][] Info;
        ArrayList LinkList = new ArrayList();
        if (Obj1 instanceof Object[][])
        {
          Info = (Object[][]) Obj1;
          for (int col=0; col<Info.length; col++)
            if (Info[col][0] instanceof String && Info[col][1] instanceof String)
            {
              String Field = (String) Info[col][0];
              String Url   = (String) Info[col][1];
              if (MainExtension.IsUrl(Url))
                  LinkList.add(Field+" => "+Url);
            }
        }

        // In diagnostic mode Row must have at least 10 elements. Otherwise the exception discards
        // the collected links.
        if (IsDiagMode())
          if ((Obj2 = Row[9]) instanceof CLayerInfo)
            System.out.println("GetFeatureLinks of Layer '" + ((CLayerInfo) Obj2) + "' Type=" + ((CLayerInfo) Obj2).Type);

        if (LinkList.size() > 0)
          return (String[]) LinkList.toArray(new String[LinkList.size()]);
      }
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
    return new String[0];
  }

  //-----------------------------------
  // Controls
  //-----------------------------------
  protected boolean GetFeaturesState()
  {
    return (CtrlFeatureInfo.IsVisible());
  }

  protected boolean GetOverviewState()
  {
    return (ShowOverview);
  }

  protected boolean GetLayersState()
  {
    return (ShowLayers);
  }

  //-----------------------------------
  // CCtrlLayers
  //-----------------------------------
  protected ImageIcon GetLayerIcon(String MapName)
  {
    return (CtrlLayers.GetLayerIcon(MapName));
  }

  protected CLayerInfo GetLayerInfo(String LayerName, boolean MapSvcLayer)
  {
    return CtrlLayers.GetLayerInfo(LayerName, MapSvcLayer);
  }

  protected TreeLayerInfo GetExistentLayers()
  {
    return CtrlLayers.GetExistentLayers();
  }

  protected TreeLayerInfo GetVisibleLayers()
  {
    return CtrlLayers.GetLayerInfo(null, false, true);
  }

  protected TreeLayerInfo GetVisibleLayers(double NextScale)
  {
    return CtrlLayers.GetLayerInfo(null, NextScale, false, true);
  }

  //--------------------------------
  // Name zum Alias
  //--------------------------------
  protected String GetAliasName(String Alias)
  {
    // Returns null when no alias is defined.
    String Name = null;
    if ((Name = Aliases.getProperty(Alias)) != null)
    {
      if (IsDiagMode()) System.out.println("GetAliasName for '"+Alias+"' found:"+Name);
      return Name;
    }
    if (IsDiagMode()) System.out.println("GetAliasName: no Alias for '"+Alias+"' found.");
    return null;
  }

  //-----------------------------------
  // Helper
  //-----------------------------------
  protected static Point GetPopupPos(JPopupMenu PopMenu, MouseEvent Evt)
  {
    // The result is relative to the event component, as the screen origin is subtracted again at
    // the end.
    Rectangle Desktop = CMainExtension.GetDesktopBounds();
    Point Org = Evt.getComponent().getLocationOnScreen();
    Point Pos = new Point(Evt.getPoint());
    Pos.translate(Org.x, Org.y);

    // Groesse des Popup ermitteln
    int PdX, PdY;
    // Before the first display the popup size is 0, so the preferred size is used.
    if ((PdX = PopMenu.getSize().width) < 1) PdX = PopMenu.getPreferredSize().width;
    if ((PdY = PopMenu.getSize().height) < 1) PdY = PopMenu.getPreferredSize().height;

    // Gefahr, dass Popup ins Desktop laeuft?
    if (Pos.x + PdX > Desktop.x + Desktop.width) PdX *= -1;
    else PdX = 0;
    // If the popup would run past the desktop edge, it opens to the left or upward by its own size
    // instead.
    if (Pos.y + PdY > Desktop.y + Desktop.height) PdY *= -1;
    else PdY = 0;

    // Falls ja, Popup auf naechsten Rand positionieren
    Pos.translate(PdX - Org.x, PdY - Org.y);
    return (Pos);
  }

  //-----------------------------------
  // Pixelwert je nach DPI der Anzeige
  //-----------------------------------
  protected double GetPixelSize()
  {
    return (PixelSize);
  }

  //-----------------------------------
  // Uebersicht und Kartenebenen
  //-----------------------------------
  protected String GetOvrLayerProperties()
  {
    // 16 comma-separated values with no trailing comma. Overview docked w,h, image w,h, docked,
    // visible, x,y; then layers docked w,h, floating w,h, docked, visible, x,y. Any reader must
    // use the same order.
    Dimension Size;
    String Props = "";

    Size = CtrlOverview.GetDockedSize();
    Props += (String.valueOf(Size.width) + ',' + String.valueOf(Size.height) + ',');
    Size = CtrlOverview.GetImageSize();
    Props += (String.valueOf(Size.width) + ',' + String.valueOf(Size.height) + ',');
    Props += (String.valueOf(CtrlOverview.IsDocked()) + ',' + String.valueOf(GetOverviewState()) + ',');
    Props += (String.valueOf(CtrlOverview.GetLocation().x) + ',' + String.valueOf(CtrlOverview.GetLocation().y) + ',');
    Size = CtrlLayers.GetDockedSize();
    Props += (String.valueOf(Size.width) + ',' + String.valueOf(Size.height) + ',');
    Size = CtrlLayers.GetFloatingSize();
    Props += (String.valueOf(Size.width) + ',' + String.valueOf(Size.height) + ',');
    Props += (String.valueOf(CtrlLayers.IsDocked()) + ',' + String.valueOf(GetLayersState()) + ',');
    Props += (String.valueOf(CtrlLayers.GetLocation().x) + ',' + String.valueOf(CtrlLayers.GetLocation().y));

    return Props;
  }

  //-----------------------------------
  // Gibt aktuelles Tool zurueck.
  //-----------------------------------
  public IExternTool GetActiveTool()
  {
    return ActiveTool;
  }

  public JMenu GetOverviewSubmenu()
  {
    return (MainMenu.GetOverviewSubmenu());
  }

  //-----------------------------------
  // Popups
  //-----------------------------------
  public JPopupMenu GetPopMenuArea()
  {
    return (MainMenu.GetPopMenuMeasure());
  }

  public JPopupMenu GetPopMenuScale()
  {
    return (MainMenu.GetPopMenuScale());
  }

  public JPopupMenu GetPopMenuSize()
  {
    return (MainMenu.GetPopMenuSize());
  }

  public JPopupMenu GetPopMenuCoordType()
  {
    return (MainMenu.GetPopMenuCoordType());
  }

  //-----------------------------------
  // UI + Settings: Master
  //-----------------------------------
  public int GetCoordType()
  {
    return (CtrlImage.GetCoordType());
  }

  public int GetStrokeWidth()
  {
    return (CtrlImage.GetStrokeWidth());
  }

  /**
   * Case-insensitive. A missing key is neither on nor off, so DefPropIsOff and DefPropIsOn can
   * both be false.
   */
  public boolean DefPropIsOff(String Property)
  {
    String Prop = null;
    if (DefProps != null)
      if ((Prop = DefProps.getProperty(Property)) != null)
        if (Prop.compareToIgnoreCase("OFF") == 0)
          return true;
    return false;
  }

  public boolean DefPropIsOn(String Property)
  {
    String Prop = null;
    if (DefProps != null)
      if ((Prop = DefProps.getProperty(Property)) != null)
        if (Prop.compareToIgnoreCase("ON") == 0)
          return true;
    return false;
  }

  /**
   * Lookup order: login parameter, then per-user settings (only if UserSettings), then defaults.
   * Returns null if none has the key.
   */
  public String GetSetting(String Key)
  {
    String Setting = null;
    // 1. Login-Parameter
    if ((Setting = GetParameter(Key))==null)
    {
      // 2. User-Settings
      if (UserSettings)
      {
        // Stored LonProps take precedence over the "Ris" user property store.
        if ((Setting = (MainExtension.LonProps != null ? (String)MainExtension.LonProps.get(Key) : ReadUserProperty("Ris", Key, null)))!=null)
        {
          if (Key.compareTo("PreView")==0)
          {
            // A PreView value containing "0,0" counts as unset, so the default is used instead.
            if (Setting.indexOf("0,0")>=0) Setting=null;
          }
        }
        else
        {
          if (IsDiagMode()) System.err.println("CMainFrame.GetSetting: Key '"+Key+"' in Resource '"+Username+"' not found.");
        }
      }
      // 3. Default-Einstellungen
      if (Setting==null && DefProps != null)
      {
          if ((Setting = DefProps.getProperty(Key)) == null)
            if (IsDiagMode()) System.err.println("CMainFrame.GetSetting: Key '"+Key+"' in Resource 'default' not found.");
      }
    }
    return Setting;
  }

  //-----------------------------------
  // Mainmodule
  //-----------------------------------
  public CMainInterface GetMainInterface()
  {
    return MainInterface;
  }

  public IExternModule GetFilterModule(String GeoService)
  {
    if (IsDiagMode()) System.out.println("GetFilterModule: looking for Filter Service '"+GeoService+"'.");
    return MainInterface.GetFilterModule(GeoService);
  }

  public IExternModule GetSelectionModule(String GeoService)
  {
    if (IsDiagMode()) System.out.println("GetSelectionModule: looking for InfoDefault Value ("+GetServiceProperty(GeoService, "InfoDefault")+") of GeoService '"+GeoService+"', and when equal is ROSA. ");
    // A service whose InfoDefault names itself is served by the image control. With no InfoDefault
    // property this holds only for a service named "StdServer".
    if (GeoService.compareTo(GetServiceProperty(GeoService, "InfoDefault"))==0)
    {
      if (IsDiagMode()) System.out.println("GetSelectionModule: ROSA Module for "+GeoService+" identified.");
      return CtrlImage;
    }
    return MainInterface.GetSelectionModule(GeoService);
  }
}
