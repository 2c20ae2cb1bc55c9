package ValdeTo;
import ModBlend.CDlgLayerSet;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import stopthread.StopThread;

public class CMainFrame
    extends JFrame
    implements Runnable, WindowFocusListener {

private String    GeoConnect     = "StdConnect";     // Connection string for map database
private String    DfkConnect     = "StdConnect";     // Connection string for cadaster database
private String    AdrConnect     = "StdConnect";     // Connection string for address database
private String    UserGroups     = "";
private String    UserRights     = "";
private String    WebService     = "";
private String    GeoService     = "";
private Properties        DefProps        = null;
private Properties        GeoType         = new Properties();   // cache of already determined service types
private CMainInterface    MainInterface   = null;
private JSplitPane        TreePane        = null;
private CCtrlImage        CtrlImage       = null;
private CCtrlFeatureInfo  CtrlFeatureInfo = null;
private CBlendState       BlendState      = null;

public static String HighFlyer   = "Kann sich über die Regeln hinwegsetzen";
public static String Impersonate = "Implizite Rechte persönlich angemeldeter Benutzer";

protected CMainExtension  MainExtension   = null;

//*****************************************************************************************************************************************************
// Focus

@Override
public void windowLostFocus(WindowEvent e) {
  if (!MainExtension.GetBrowserFrameState()) {
    long Now = new java.util.Date().getTime();
    // Only during the start slot, and only when focus moves to a plugin's embedded frame, is focus
    // taken back. It is posted with invokeLater so it runs after the current focus change has been
    // processed.
    if ((Now - MainExtension.StartTime) < MainExtension.StartSlot) {
      /// Swallow focus in the starting phase, when a plugin embeds own Frames
      Window OppWin = e.getOppositeWindow();
      if (OppWin != null) {
        if (OppWin.getClass().getName().endsWith(".main.client.PluginEmbeddedFrame")) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              RegainFocus();

              System.out.println("MainFrame Focus Regain");
            }
          });
          }
        }
    }
    }
  // The view is refreshed on every focus loss, whether or not focus was taken back.
  UpdateView();
}

@Override
public void windowGainedFocus(WindowEvent e) {
}

// Focus
//*****************************************************************************************************************************************************
// Image Preparations:

  private void SetTitleAndIcons() {
    String          Symbol  = DefProps.getProperty("Symbol");
    String          Title   = DefProps.getProperty("Title");
    ArrayList       IconList = new ArrayList();
    if (Symbol == null) {
      // The first default icon is loaded outside the try, so a failure here propagates; only the
      // second default icon is optional.
      IconList.add(new javax.swing.ImageIcon(getClass().getResource("res_ris.gif")).getImage());
      try {
        IconList.add(new javax.swing.ImageIcon(getClass().getResource("res_ris2.gif")).getImage());
        }
      catch (Throwable ex) {
        ex.printStackTrace();
        }
      }
     else {
      try {
        IconList.add(javax.imageio.ImageIO.read(new java.net.URL(GetCodeBase() + Symbol)));
        }
      catch (Throwable ex) {
        ex.printStackTrace();
        }

      // The second icon name comes from inserting "2" before the extension, for example "logo.png"
      // becomes "logo2.png". It is tried only when the first icon was added and the name has a dot
      // after its first character.
      int idx = Symbol.lastIndexOf(".");
      if (IconList.size() > 0 && idx > 0) {
        Symbol = Symbol.substring(0, idx) + "2" + Symbol.substring(idx);
        try {
          IconList.add(javax.imageio.ImageIO.read(new java.net.URL(GetCodeBase() + Symbol)));
          }
        catch (Throwable ex) {
          ex.printStackTrace();
          }
        }
      }
    setTitle(Title == null ? GetIdentStr() + "  " + MainExtension.AreaName : Title);
    setIconImages(IconList);
    }


  public static String ClipboardGetText() {
    // Returns "" when the clipboard is empty, holds no text, or cannot be read.
    String Text = "";

    try {
      Transferable        Trans       = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

      if (Trans != null) {
        DataFlavor        StringFlavor = DataFlavor.stringFlavor;

        if (Trans.isDataFlavorSupported(StringFlavor)) {
          Text = Trans.getTransferData(StringFlavor).toString();
          }
        }
      }
    catch (Throwable ex) {
      ex.printStackTrace();
      }
    return Text;
    }


  public static void ClipboardPutText(String Text) {
    try {
      StringSelection   StrSel;

      StrSel = new StringSelection(Text);
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(StrSel, null);
      }
    catch (Throwable ex) {
      ex.printStackTrace();
      }
    }

// Image Preparations:
//*****************************************************************************************************************************************************
// User Management:

  /**
   * Obtain the user credentials by initiating a login dialog if necessary.
   * @param HomeProps
   * @throws Exception
   */
  private void DoLogon(Properties HomeProps)  throws Exception {
    CDlgLogon         DlgLogon;
    String            PreviousUser = "";
    String            Prop;

    if (HomeProps != null) {
      if ((Prop = HomeProps.getProperty("PreviousUser")) != null)
        PreviousUser = Prop;
      }
    DlgLogon = new CDlgLogon(this, "Benutzer Anmeldung", PreviousUser, DefProps.getProperty("DomainPrefix"));
    DlgLogon.setVisible(true);
    // Any close status other than 1 aborts the start.
    if (DlgLogon.DlgExt.CloseStatus != 1)
      throw new Exception("Logon authentication failure."); // Wenn an dieser Stelle nicht abgebrochen wird, sind wir bereits eingeloggt

    // The last user name is written to the home properties only when it changed, which avoids
    // rewriting the file on every start.
    if (HomeProps != null && PreviousUser.compareTo(DlgLogon.GetValidUser()) != 0) {
      HomeProps.setProperty("PreviousUser", DlgLogon.GetValidUser());
      StoreProperties(HomeProps, HomePropsPath(MainExtension.BaseDir));
      }
    System.err.println("Benutzer '" + GetUsername() + (CheckUserRight(HighFlyer) ? "' mit Sonderstatus" : "'") + " angemeldet.");

    // Users lacking the implicit rights who are not the default user are told so and then logged
    // on again with the default credentials, which limits them to the free topics.
    if (!CheckUserRight(Impersonate) && !IsDefaultUser(GetUsername())) {
      MessageBox("Obwohl Sie erfolgreich angemeldet wurden, fehlen Ihnen implizite Rechte.\n" +
                 "Bitte wenden Sie sich an den Herausgeber des Programms. Bis zur endgültigen\n" +
                 "Berechtigungseinstufung wird Ihnen nur der freie Themenumfang angeboten.",
             1);
      DefaultLogon();
      }
    if (IsDiagMode()) {
      System.err.println("Rechte: <" + GetUserRights() + ">");
      }
    }


  /**
   * Compare the User string with the preset (or default) Name
   * @param User
   * @return
   */
  protected boolean IsDefaultUser(String User) {
    String Usr = DefProps.getProperty("DefaultUsr");
    if (Usr != null) {
      // A configured default user name is compared ignoring case; without one, only the exact name
      // "default" counts.
      if (Usr.equalsIgnoreCase(User))
        return true;
      }
    else {
      if ("default".compareTo(User) == 0)
        return true;
      }

    return false;
    }


  /**
   * If configured, obtain default credentials
   */
  protected void DefaultLogon() {
    if (DefProps != null) {
      String Usr = "", Pwd = "";
      String Cnf;

      if ((Cnf = DefProps.getProperty("DefaultUsr")) != null && Cnf.length() > 0)
        Usr = Cnf;

      if ((Cnf = DefProps.getProperty("DefaultPwd")) != null && Cnf.length() > 0)
        Pwd = Cnf;

      // Default credentials are tried only when both user and password are configured and
      // non-empty.
      if (Usr.length() > 0 && Pwd.length() > 0) {
        if (CheckUser(Usr, Pwd, null))
          System.err.println("Default Benutzer '" + GetUsername() + "' angemeldet.");
        }
      }
    }


  /**
   * verifies if a required group, given by the string parameter is enabled
   * the string pointer will be advanced upon removal of the verification flag
   * @param   Group
   * @return
   */
  public boolean CheckForGroup(CStringBox Group) {
    boolean Show4Group = true;

    // A leading "]" means hide for the group and "[" means show; the marker is removed from the
    // box. Text with neither marker counts as show and stays unchanged.
    if (Group.Text.startsWith("]")) {
      Show4Group = false;
      Group.Text = Group.Text.substring(1);
      }
     else if (Group.Text.startsWith("[")) {
      Show4Group = true;
      Group.Text = Group.Text.substring(1);
      }
    return Show4Group;
    }


/**
 * Check the group membership
 * @param   Group
 * @return
 */
public boolean CheckUserGroup(String Group) {
  if (UserGroups == null)
    return false;
  else
    return (UserGroups.indexOf(',' + Group + ',') >= 0);
  }


/**
 * Check the allowance for a well known user right
 * @param   Right     either defined here or any manual defined guid
 * @return
 */
public boolean CheckUserRight(String Right) {
  if (UserRights == null)
    return false;
  else
    return (UserRights.indexOf('\u00ff' + Right + '\u00ff') >= 0);
  }

//*****************************************************************************************************************************************************
// Properties Handling:

public Properties LoadProperties(InputStream PropStream) {
  Properties        Result = null;

  try {
    Properties      Props = new Properties();

    // Returns null on any load failure; the stream is closed here only when loading succeeded.
    Props.load(PropStream);
    PropStream.close();
    Result = Props;
    }
  catch (Throwable ex) {
    Result = null;
    ex.printStackTrace();
    }
  return Result;
  }


/**
 * @return a copy of the base path
 */
public String GetBasePath() {
  return new String(MainExtension.BasePath);
  }

/**
 * derives a properties file name that is stored in the base path
 * taking the application base name and the given prefix
 *
 * @param Prefix
 * @return the full path name of the comprised properties file
 */
protected String HomePropsPath(String Prefix) {
  // The separator follows the style of BasePath. Example: BasePath "C:\ris", prefix "home",
  // BaseName "RIS" gives "C:\ris\home_RIS.properties".
  char              ds = MainExtension.BasePath.lastIndexOf('\\') > 0 ? '\\' : '/';

  return MainExtension.BasePath + ds + Prefix + "_" + MainExtension.BaseName + ".properties";
  }

// Properties Handling:
//*****************************************************************************************************************************************************
// General Functions:

protected void OnBlendWithLayers(Object[] ObjectInfo, CGeoShape Origin) {
  try {
    if (BlendState.BlenderThread != null) {
      Object[] Options = { "Ja", "Nein" };
      String   Msg     = "Eine Überschneidung ist noch aktiv.\r\n\r\n" +
                         "Wollen Sie diese Bearbeitung abbrechen?";

      // "Nein" is the preselected option, and anything but an explicit "Ja" keeps the running
      // blend untouched.
      if (JOptionPane.showOptionDialog(GetToplevelFrame(), Msg,
                                       "Abbruchbestätigung", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                       null, Options, Options[1]) != JOptionPane.YES_OPTION)
        return;
      }
    if (BlendState.BlenderThread != null)
      new StopThread(BlendState.BlenderThread);

    // The previous blend has already been stopped at this point, even if this layer dialog is then
    // cancelled.
    CDlgLayerSet DlgLayerSel = CtrlImage.Blender.OnSelLayers(MainInterface, BlendState.BlendLayers, true,
                                                             "Themen für die Überschneidung wählen", false);
    if (DlgLayerSel.GetCloseStatus() == 1) {
      BlendState.OriginObject = ObjectInfo;
      BlendState.BlendOrigin  = Origin;
      BlendState.BlendLayers = DlgLayerSel.GetSelectedLayers();

      // A blend thread is started only with at least one selected layer.
      if (BlendState.BlendLayers.size() > 0)
        new CBlendThread(BlendState).start();
       else
        MessageBox("Wenn nicht mindestens ein Thema ausgewählt ist, kann damit keine Überschneidung durchgeführt werden.",
                   1);
      }
    }
  catch (Throwable ex) {
    ex.printStackTrace();
    }
  }

/**
 * @return the ALB module held by the feature info control, or null
 */
protected IExternModule GetAlbModule() {
  return CtrlFeatureInfo.AlbModule;
  }

protected void InitAlbOwner(IExternModule Module) {
  CtrlFeatureInfo.InitOwnerButton(Module);
  }


protected void AdjustOvrResize(Dimension ImgSize, int Height) {
  boolean   Top = false;

  if (ImgSize != null) {
    // A resize weight of 1.0 gives extra split space to the top component when the image is taller
    // than Height; with no image size the weight is 0.0.
    Top = ImgSize.height > Height;
    }
  if (TreePane != null)
    TreePane.setResizeWeight(Top ? 1.0 : 0.0);
  }


protected String GetDefaultProp(String Key) {
  if (DefProps != null)
    return (String)DefProps.get(Key);
  else
    return (String)null;
  }



/**
 @return Connection string
*/
public String GetGeoConnect() { return GeoConnect; }

/**
 @return Connection string
*/
public String GetDfkConnect() { return DfkConnect; }

/**
 @return Connection string
*/
public String GetAdrConnect() { return AdrConnect; }


/**
 @return wms properties manager of the image control
*/
protected WmsPropsManager GetConnPropsManager() {
  return CtrlImage.ConnPropsMan;
  }

public String GetStdGeoService() {
  return GeoService;
  }


public String GetWebService() {
  // A "//" after the first character marks an absolute URL, which is used unchanged. Otherwise
  // WebService is taken as a path on the code base host.
  if (WebService.indexOf("//") > 0) {
    return WebService;
    }
   else {
    int ChIdx;
    String CodeBase = GetCodeBase();
    if ((ChIdx = CodeBase.indexOf("//")) > 0) {
      ChIdx += 2;
      if (CodeBase.length() >= ChIdx && (ChIdx = CodeBase.indexOf('/', ChIdx)) > 0) {
        if (CodeBase.length() >= ChIdx) {
          return CodeBase.substring(0, ChIdx) + WebService;
          }
        }
      }
    return "http://localhost" + WebService;
    }
  }

/**
 * Delegates the request to the image control.
 * @param GeoService service address
 * @param GeoParam request parameters
 * @param GeoPost request data to be sent
 * @return  the response stream
 */
public InputStream GeoAlphaData(String GeoService, String GeoParam, String GeoPost) {
  return CtrlImage.GeoAlphaData(GeoService, GeoParam, GeoPost);
  }


/**
 * Let the feature info control obtain the ALB Flur IDs
 */
  protected void GetAlbFlurIDs() {
    CtrlFeatureInfo.GetAlbFlurIDs();
    }


  /**
   * obtain the type of the given server, the result is taken from the cached list or explicitly queried
   * @param ServiceName
   * @return  -1 = not contained in the list or determination not possible / error
   *           1 = servertype is OGC
   *           2 = servertype is ARST
   *           3 = local properties service
   */
  protected int GetGeoServiceType(String ServiceName) {
    int         Result = -1;
    String      Type;

    // Only successful results are cached. A -1 from a failed or unanswered lookup is not stored,
    // so the next call for the same name queries again.
    if ((Type = GeoType.getProperty(ServiceName)) == null) {
      try {
        if (IsDiagMode())
          System.err.println("GetGeoServiceType:  ServiceName = " + ServiceName);

        // Names starting with "§" are resolved via the WMS properties manager (type 1), and names
        // starting with "!" via local properties (type 3). The prefix character is stripped before
        // the lookup.
        if (ServiceName.startsWith("§")) {
          if (GetConnPropsManager().GetProps(ServiceName.substring(1)) != null) {
            GeoType.setProperty(ServiceName, String.valueOf(Result = 1));
            }
          }
         else if (ServiceName.startsWith("!")) {
          if (MainExtension.GetLocaProps(ServiceName.substring(1)) != null) {
            GeoType.setProperty(ServiceName, String.valueOf(Result = 3));
            }
          }
         else {
          String Url = GetWebService() + "?service=GeoProxy&action=GeoGetType&server=" + ServiceName;
          BufferedReader InStream = BuildConnection(Url);
          if (InStream != null) {
            String InLine;
            while ((InLine = InStream.readLine()) != null) {
              // Only lines beginning with "TypeOK: " count. If several are sent, the last
              // recognised one wins, and unknown type names leave -1.
              if (InLine.length() >= 8 && InLine.substring(0, 8).compareTo("TypeOK: ") == 0) {
                Type = InLine.substring(8);
                if (Type.compareToIgnoreCase("ogc") == 0)
                  Result = 1;
                 else if (Type.compareToIgnoreCase("arst") == 0)
                  Result = 2;
                }
              }
            InStream.close();
            if (Result != -1)
              GeoType.setProperty(ServiceName, String.valueOf(Result));
            }
          }
        }
      catch (Throwable ex) {
        ex.printStackTrace();
        }
      }
     else
      Result = Integer.parseInt(Type);

    if (IsDiagMode())
      System.err.println("GetGeoServiceType:  ServiceName = " + ServiceName + "; Type = " + Type);

    return Result;
    }


// General Functions:
//*****************************************************************************************************************************************************
}
