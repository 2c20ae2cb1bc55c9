package ValdeTo;

import Crypto.Cipher;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowFocusListener;
import java.awt.geom.AffineTransform;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Main application window. FrameInit builds it step by step; dispose saves settings and ends the
 * JVM.
 */
public class CMainFrame extends JFrame implements Runnable, WindowFocusListener
{
	//-----------------------------------------------------------------------------------------------------------------
	// private Data
	//-----------------------------------------------------------------------------------------------------------------
    private int DiagMode = 0;
	/**
	 * Replaced by the real divider size of the main split pane during FrameInit.
	 */
	private int Divider = 10;

	/**
	 * Reference pixel width of the test sentence; the PanGrWidth setting can override it.
	 */
	private float PanGrWidth = 345;

	private Properties DefProps;
	private Properties UsrProps;
	private boolean Logon;
	private boolean DpiAware;
	private boolean CheckJobs = true;
	private boolean ShowOverview = true;
	private boolean ShowLayers = true;

	private CMainInterface MainInterface;

	private JPanel RootPanel;
	private JPanel MainPanel;
	private JPanel TreePanel;
	private JPanel InfoPanel;
	private JSplitPane MainPane;
	private JSplitPane TreePane;
	private JSplitPane InfoPane;
	private CMainMenu MainMenu;
	private CMainStatusbar MainStatusbar;
	private CMainToolbar MainToolbar;
	private CCtrlOverview CtrlOverview;
	private CCtrlLayers CtrlLayers;
	private CCtrlImage CtrlImage;
	private CCtrlFeatureInfo CtrlFeatureInfo;

	private Cipher MainCipher;
	private Cipher.Provider CryptoMode = Cipher.Provider.AES;

	private CBlendState BlendState;
	
	/**
	 * Defaults to DHDN_GKK unless the CRS_Intern property names the WGS84 UTM code.
	 */
	private CGeoTrans.ProjectedCoordinateSystem CRS_Intern = CGeoTrans.PCS_DHDN_GKK;
	private CGeoTrans.ProjectedCoordinateSystem PCS_UTM15;
	private CGeoTrans.ProjectedCoordinateSystem PCS_GKK09;
	private CGeoTrans.ProjectedCoordinateSystem PCS_GKK15;

	//-----------------------------------------------------------------------------------------------------------------
	// public Data
	//-----------------------------------------------------------------------------------------------------------------
	public static String StartRight = "Start RIS-Applet";
	public static String Impersonate = "Implizite Rechte pers\u00f6nlich angemeldeter Benutzer";

    public CMainTool ToolWait;
    public CMainTool ToolMove;
    public CMainTool ToolZoom;
    public CMainTool ToolScale;
    public CMainTool ToolRect;
    public CMainTool ToolInfo;
    public CMainTool ToolArea;
    public CMainTool ToolCent;

    public CUIScaler UIScaler;

	//-----------------------------------------------------------------------------------------------------------------
	// protected Data
	//-----------------------------------------------------------------------------------------------------------------
    protected CMainExtension MainExtension;
    protected CMouseTextExtension MouseTextExt;
	
	//-----------------------------------------------------------------------------------------------------------------
	// StartupInfo
	//-----------------------------------------------------------------------------------------------------------------
	class CStartupInfo
	{
		//-------------------------------------------------------------------------------------------------------------
		// Data
		//-------------------------------------------------------------------------------------------------------------
  		public String   Startup;
  		/**
  		 * Start layout: feature info is docked but hidden, overview and layers are docked and
  		 * visible. Null points and sizes are passed on unchanged to SetStartup.
  		 */
  		public Point OrgFeature  = null;
  		public Point OrgOverview = null;
  		public Point OrgLayers   = null;
  		public Dimension FloatFeature  = null;
  		public Dimension FloatOverview = null;
  		public Dimension FloatLayers   = null;
  		public Dimension DockOverview  = null;
  		public Dimension DockLayers    = null;
  		public int DockFeature   = 0;
		public int FeatureCol1   = 0;
		public int FeatureCol2   = 0;
  		public boolean FeatureIsDocked  = true;
  		public boolean FeatureIsVisible = false;
  		public boolean OverviewIsDocked  = true;
  		public boolean OverviewIsVisible = true;
  		public boolean LayersIsDocked  = true;
  		public boolean LayersIsVisible = true;

	} // class CStartupInfo

	//-----------------------------------------------------------------------------------------------------------------
	// CBlendState
	//-----------------------------------------------------------------------------------------------------------------
	class CBlendState
	{
		//-------------------------------------------------------------------------------------------------------------
		// Data
		//-------------------------------------------------------------------------------------------------------------
		protected CMainFrame MainFrame;
		protected CCtrlImage CtrlImage;
		protected Thread  BlenderThread;
		protected CGeoShape BlendOrigin;
		protected Hashtable BlendLayers;
		protected Object[] OriginObject;
		//-------------------------------------------------------------------------------------------------------------
		public IModuleContainer.CBlendResult BlendResult;
		//-------------------------------------------------------------------------------------------------------------
		// Methods
		//-------------------------------------------------------------------------------------------------------------
		public CBlendState (CMainFrame MainFrame, CCtrlImage CtrlImage)
		{
			this.BlenderThread = null;
			this.BlendOrigin = null;
			this.OriginObject = null;
			this.MainFrame = MainFrame;
			this.CtrlImage = CtrlImage;
			// Starts with an empty layer table; thread, origin and origin object stay null until
			// set.
			this.BlendLayers = new Hashtable();
		}
	} // class CBlendState

	//-----------------------------------------------------------------------------------------------------------------
	// FrameInit
	//-----------------------------------------------------------------------------------------------------------------
    private void FrameInit () throws Throwable
    {
        String Error = "";

		System.out.println ("SirisWeb (v. 6.9)");
		System.out.println ("CodeBase = " + GetCodeBase());

        //-------------------------------------------------------------------------------------------------------------
        // Interne Version prüfen
        //-------------------------------------------------------------------------------------------------------------
        if (!ReadVersion())
        {
            // Version, configuration and rights are checked in this order. Each failure shows a
            // message box and then throws, so nothing after it runs.
            Error = "Die Versionsvorgaben konnten nicht ermittelt werden.";
            MessageBox (Error, 0);
            throw new Exception(Error);
        }

        //-------------------------------------------------------------------------------------------------------------
        // Initialisierungen
        //-------------------------------------------------------------------------------------------------------------
        if (!ReadConfig())
        {
            Error = "Fehler beim Lesen der Konfigurations-Daten.";
            MessageBox (Error, 0);
            throw new Exception(Error);
        }

        if (!ReadRights())
        {
            Error = "Fehler beim Ermitteln der konfigurierten Rechte.";
            MessageBox (Error, 0);
            throw new Exception(Error);
        }

        //-------------------------------------------------------------------------------------------------------------
        // Parameter beim Start der Applikation auswerten
        //-------------------------------------------------------------------------------------------------------------

        int DiagState = 0;
        // Defaults to frame mode 0 when running as an applet and 1 otherwise. PreFrame overrides
        // this only for exactly "0", "1" or "2"; any other value is ignored.
        int InitialBrowserFrame = (MainExtension.MainApplet != null) ? 0 : 1;
        String Param;

        if ((Param = GetParameter("PreFrame")) != null)
        {
            if (Param.compareTo("0") == 0)
            {
                InitialBrowserFrame = 0;
            }
            else if (Param.compareTo("1") == 0)
            {
                InitialBrowserFrame = 1;
            }
            else if (Param.compareTo("2") == 0)
            {
                InitialBrowserFrame = 2;
            }
        }

        // Diag "log" gives 1 and "out" gives 2; anything else leaves 0.
        if ((Param = GetParameter("Diag")) != null)
        {
            if (Param.compareTo("log") == 0)
            {
                DiagState = 1;
            }
            else if (Param.compareTo("out") == 0)
            {
                DiagState = 2;
            }
        }

        //-------------------------------------------------------------------------------------------------------------
        // Java Version, bei HiDPI relevant !
        //-------------------------------------------------------------------------------------------------------------
        boolean UIScaleEnabled = true;
        int   MainVersion = 8;
        String Text = "Java";
        String Prop;
		Properties Props = System.getProperties();

        // Only the value "false", in any case, turns JVM UI scaling off; a missing or other value
        // counts as enabled.
        if ((Prop = Props.getProperty("sun.java2d.uiScale.enabled")) != null && Prop.compareToIgnoreCase("false") == 0 )
        {
            UIScaleEnabled = false;
        }
        if ((Prop = Props.getProperty("java.version")) != null)
        {
            try
            {
                if (Prop.startsWith("1."))
                {
                    // "1.8.0_292" gives 8 from the single digit after "1.". Newer strings use the
                    // part before the first dot ("17.0.2" gives 17, "17" gives 17). If parsing
                    // fails, as with "9-ea", MainVersion stays 8 and manual scaling stays
                    // possible.
                    MainVersion = Integer.parseInt(Prop.substring(2, 3));
                 }
                else
                {
                    // Versionen ohne Punkt (z.B. "17") vollständig auswerten
                    int Dot = Prop.indexOf('.');
                    MainVersion = Integer.parseInt(Dot < 0 ? Prop : Prop.substring(0, Dot));
                }
            }
            catch (Throwable e)
            {
            }
            Text += " Version = " + Prop;
            if ((Prop = Props.getProperty("java.vendor")) != null)
            {
                Text += " (" + Prop + ")";
            }
        }
        System.out.println (Text);

        // DiagMode is set before the font code below checks the diag state.
        DiagMode = DiagState;

        MainExtension.WebStartFrame (InitialBrowserFrame);

        //-------------------------------------------------------------------------------------------------------------
        // Hauptfenster erzeugen
        //-------------------------------------------------------------------------------------------------------------
        setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension (500,440));
        addWindowFocusListener (this);

        //-------------------------------------------------------------------------------------------------------------
        // Fontskalierung für Windows-Display-Skalierung
        //-------------------------------------------------------------------------------------------------------------

        // Breite von 'Franz' ..
        FontUIResource font = null;
        Object FoRes = UIManager.get ("Label.font");
        // Rescaling is skipped when NoFontRescale is set or when Label.font is not a
        // FontUIResource.
        if (GetSetting("NoFontRescale") == null &&  FoRes instanceof FontUIResource)
        {
            String PanGr = "Franz jagt im komplett verwahrlosten Taxi quer durch Bayern";
            // An unparsable PanGrWidth setting is printed and the 345 default is kept.
            if ((Prop = GetSetting("PanGrWidth")) != null)
            {
                try
                {
                    PanGrWidth = Float.parseFloat(Prop);
                }
                catch (Exception pgw)
                {
                    pgw.printStackTrace();
                }
            }
            if (IsDiagMode())
            {
                System.out.println ("PanGrWidth=" + String.valueOf(PanGrWidth));
            }
            Canvas CanVa = new Canvas();
            AffineTransform FontStretch;
            float FoSca;
            font = (FontUIResource) FoRes;
            // FoSca = reference width / measured width of the test sentence. Example: 345 / 400 px
            // = 0.8625, which is in range, so bold fonts are narrowed to about 86 %. Measuring 345
            // px gives 1.0 and 500 px gives 0.69; both leave the fonts unchanged.
            FoSca = PanGrWidth / CanVa.getFontMetrics(font).stringWidth (PanGr);
            // The rescale only applies when the factor lies strictly between 0.75 and 0.95.
            if (FoSca < 0.95 && FoSca > 0.75)
            {
                System.out.println ("Font Reskalierung = " + FoSca);
                FontStretch = new AffineTransform();
                FontStretch.scale (FoSca, 1);
                Enumeration FoKeys = UIManager.getDefaults().keys();
                while (FoKeys.hasMoreElements())
                {
                    Object FoKey = FoKeys.nextElement();
                    if ((FoRes = UIManager.get (FoKey)) instanceof FontUIResource)
                    {
                        FontUIResource FontRes = (FontUIResource) FoRes;
                        // Only bold UI fonts are stretched, and only along x, so heights and line
                        // spacing stay the same.
                        if (FontRes.isBold())
                        {
                            UIManager.put (FoKey, FontRes.deriveFont(FontStretch));
                        }
                    }
                }
            }
        }

        float ParamScale = 0.99f;

        if ((Prop = GetParameter("UIScale")) != null)
        {
            try
            {
                // A comma is accepted as the decimal separator, e.g. "1,5" becomes 1.5. A parse
                // error keeps 0.99.
                ParamScale = Float.parseFloat(Prop.replace(',', '.'));
            }
            catch (Exception psc)
            {
                psc.printStackTrace();
            }
        }

        UIScaler = new CUIScaler();

		// Scale by hand only when the display is scaled (factor above 1.001) or the UIScale
		// parameter asks for at least 1, and the JVM does not scale itself (Java 8 or older, or
		// uiScale disabled). The marker key limits this to once per UIManager; a second frame in
		// the same JVM would otherwise scale again, e.g. 1.5 applied twice gives 2.25.
		if (DpiAware && (MainExtension.UIScale > 1.001 || ParamScale >= 1) &&
           ((MainVersion <= 8 || !UIScaleEnabled)  && UIManager.get("siriswebScaleOnce") == null))
        {
            // An explicit UIScale of 1 or more wins over the desktop factor; the 0.99 default
            // means no parameter was given.
            UIScaler.Scale = ParamScale >= 1 ? ParamScale : MainExtension.UIScale;

            // The marker has to be set before scaling so the check above fails for every later
            // frame.
            UIManager.put ("siriswebScaleOnce", new Integer (1));

            // Scrollbar Breite
            FoRes = UIManager.get ("ScrollBar.width");
            // ScrollBar.width is an Integer, not a font, so it is scaled separately.
            if (FoRes instanceof Integer)
            {
                UIManager.put ("ScrollBar.width", new Integer (UIScaler.ScaleInt (((Integer) FoRes).intValue())));
            }

            Iterator it = UIManager.getLookAndFeelDefaults().keySet().iterator();
            while (it.hasNext())
            {
                Object key = it.next();
                if(key.toString().endsWith(".font"))
                {
                    Font font2 = UIManager.getFont(key.toString());
                    // Scales the point size, e.g. 12 pt at 1.5 becomes 18 pt. UIManager.getFont
                    // returns the bold fonts already narrowed above, so size scaling is applied on
                    // top of that stretch.
                    Font dpiFont = font2.deriveFont(UIScaler.Scale * font2.getSize2D());
                    UIManager.put(key.toString(), dpiFont);
                }
            }
        }

        System.out.println ("Desktop Scaling Factor = " + MainExtension.UIScale + " uiScale.enabled = " + UIScaleEnabled + " UIScale = " + UIScaler.Scale);

        // Afterwards MainExtension.UIScale always equals the factor actually held by UIScaler.
        if (MainExtension.UIScale != UIScaler.Scale)
        {
            MainExtension.UIScale = UIScaler.Scale;
        }

        //-------------------------------------------------------------------------------------------------------------
        // Tool-Cursor erzeugen
        //-------------------------------------------------------------------------------------------------------------
        ToolWait = new CMainTool (this, "0835c3a0-283f-4bf9-960a-7aa74fc5e9df", Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        ToolMove = new CMainTool (this, "1a51b9fb-47ba-44f3-b2d1-0b8ff3c9ac320", Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The Point is the cursor hot spot inside the gif, i.e. the pixel the click refers to. A
        // missing gif makes getResource return null, and ImageIcon then throws, which aborts
        // startup.
        ToolZoom = new CMainTool (this, "1e6c8aad-e95e-425b-92f3-b10c596e64d5",
        Toolkit.getDefaultToolkit().createCustomCursor
        (
            new ImageIcon (CMainFrame.class.getResource("res_crszoom.gif")).getImage(),
            new Point (11,11),       // ZoomCenter
            "ZoomCursor"
        ));

        ToolScale = new CMainTool (this, "37948414-53d2-4e1d-9938-35e1b80320c2",
        Toolkit.getDefaultToolkit().createCustomCursor
        (
            new ImageIcon (CMainFrame.class.getResource("res_crsscale.gif")).getImage(),
            new Point (7,7),         // ScaleCenter
            "ScaleCursor"
        ));

        ToolRect = new CMainTool (this, "cb266d92-eec3-4748-ab26-988b8963bef2",
        Toolkit.getDefaultToolkit().createCustomCursor
        (
            new ImageIcon (CMainFrame.class.getResource("res_crsrect.gif")).getImage(),
            new Point (11,11),       // RectCenter
			"RectCursor"
        ));

        ToolInfo = new CMainTool (this, "da8dffab-ce9c-4da0-a0ed-7a28fbf5c3a9",
        Toolkit.getDefaultToolkit().createCustomCursor
        (
            new ImageIcon (CMainFrame.class.getResource("res_crsinfo.gif")).getImage(),
            new Point (5, 5),        // InfoCenter
			"InfoCursor"
        ));

        ToolArea = new CMainTool (this, "e959e7ec-88cb-477e-9cf9-05fd437c00ef", Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

        ToolCent = new CMainTool (this, "f794303d-51f6-4a59-afca-0cf13b54a81a", Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

        //-------------------------------------------------------------------------------------------------------------
        // Schlüssel für die Verschlüsselung (Platzhalterwerte) permutiert zusammensetzen
        //-------------------------------------------------------------------------------------------------------------
    	int chismatrix[] =
    		{0,0,0,0,0,0,0,0,0,0,0,0,
    		0,0,0,0};

       // Builds the 16-byte key by reordering the entries above; every index 0..15 is used exactly
       // once. Each int is cast to byte, which keeps only the low 8 bits (0x1A3 becomes 0xA3).
       // Changing either array or the order changes the key handed to Cipher.
       byte cryptotext[] =
       {
       		(byte)chismatrix[10],
        	(byte)chismatrix[12],
        	(byte)chismatrix[11],
       		(byte)chismatrix[2],
       		(byte)chismatrix[1],
       		(byte)chismatrix[15],
       		(byte)chismatrix[0],
       		(byte)chismatrix[8],
       		(byte)chismatrix[14],
       		(byte)chismatrix[13],
       		(byte)chismatrix[3],
       		(byte)chismatrix[7],
       		(byte)chismatrix[9],
       		(byte)chismatrix[5],
       		(byte)chismatrix[6],
       		(byte)chismatrix[4]
       };

      MainCipher = new Cipher (CryptoMode,cryptotext);

     //-------------------------------------------------------------------------------------------------------------
     // Koodinatensysteme und Projektionen definieren
     //-------------------------------------------------------------------------------------------------------------
     CGeoTrans.ProjectedCoordinateSystem WGS84_UTM = CGeoTrans.PCS_WGS84_UTM;
     CGeoTrans.ProjectedCoordinateSystem DHDN_GKK  = CGeoTrans.PCS_DHDN_GKK;
     String Helmert = DefProps.getProperty ("HK_DHDN_WGS84");
     String CrsCode = DefProps.getProperty ("CRS_Intern");

     if (CrsCode != null)
     {
         // CRS_Intern must match an EPSG code exactly as a string. Any other value is logged and
         // the DHDN_GKK default is kept.
         if (CrsCode.compareTo (String.valueOf (WGS84_UTM.EPSG)) == 0)
         {
             CRS_Intern = WGS84_UTM;
         }
         else if (CrsCode.compareTo (String.valueOf (CGeoTrans.PCS_DHDN_GKK.EPSG)) == 0)
         {
             CRS_Intern = DHDN_GKK;
         }
         else
         {
             System.err.println("EPSG:" + CrsCode + " not supported in 'CRS_Intern'.");
         }
     }

     // Sets the Helmert parameters on the shared datum objects of CGeoTrans, so every user of
     // these systems sees them. DHDN_GKK is the same object, which is why the log line below
     // prints the new values.
     if (Helmert != null)
     {
         CGeoTrans.PCS_DHDN_LOLA.Datum.SetHelmert (Helmert);
         CGeoTrans.PCS_DHDN_GKK.Datum.SetHelmert  (Helmert);
     }

     Helmert = " (" + DHDN_GKK.Datum.Helmert[0] + "," + DHDN_GKK.Datum.Helmert[1] + "," + DHDN_GKK.Datum.Helmert[2] + ")";

     System.out.println ("Internes Koordinatensystem verwendet EPSG:" + CRS_Intern.EPSG + Helmert);

     //-------------------------------------------------------------------------------------------------------------
     // Verwendete Koordinatensysteme
     //-------------------------------------------------------------------------------------------------------------
     PCS_UTM15 = (CGeoTrans.ProjectedCoordinateSystem) WGS84_UTM.clone();
     // Each derived system starts as a clone of a base system. Its EPSG code is set by hand and
     // has to be kept in step with the zone passed to SetZone.
     PCS_UTM15.Proj.SetZone (33, 6);
     PCS_UTM15.EPSG = 5650;

     PCS_GKK09 = (CGeoTrans.ProjectedCoordinateSystem) DHDN_GKK.clone();
     PCS_GKK09.Proj.SetZone (3, 3);
     PCS_GKK09.EPSG = 31467;                                 // GKK09 (Streifen 3)

     PCS_GKK15 = (CGeoTrans.ProjectedCoordinateSystem) DHDN_GKK.clone();
     PCS_GKK15.Proj.SetZone (5, 3);
     PCS_GKK15.EPSG = 31469;                                 // GKK15 (Streifen 5)

     //-------------------------------------------------------------------------------------------------------------
     // Image/Geometrielayer/Blenden-Thread erzeugen
     //-------------------------------------------------------------------------------------------------------------
     CtrlImage  = new CCtrlImage (this, DefProps);
     BlendState = new CBlendState (this, CtrlImage);
     MouseTextExt = new CMouseTextExtension();

     //-------------------------------------------------------------------------------------------------------------
     // Menu und Hauptschnittstelle initialisieren
     //-------------------------------------------------------------------------------------------------------------
     MainInterface = new CMainInterface (this, MainMenu = new CMainMenu (this), MainCipher);

     //-------------------------------------------------------------------------------------------------------------
     // Erweiterung initialisieren
     //-------------------------------------------------------------------------------------------------------------
     MainExtension.Initialize (CtrlImage);

     //-------------------------------------------------------------------------------------------------------------
     // Anmeldung und Benutzerrechte ermitteln
     //-------------------------------------------------------------------------------------------------------------
     Properties HomeProps = MainExtension.UserHomeProps();

     MainExtension.ShowNotification();

     // The connection properties manager runs on its own thread and is started before logon.
     new Thread(CtrlImage.ConnPropsMan).start();

     // Interactive logon happens when the Logon flag is set or the start right is configured;
     // otherwise DefaultLogon is used.
     if (Logon || IsConfiguredRight (StartRight))
     {
         DoLogon (HomeProps);
     }
     else
     {
         DefaultLogon();
     }

     // Has to follow logon, because the right is checked for the user who has just logged on.
     // Without that right the user properties are replaced by the home properties.
     if (!CheckUserRight (Impersonate))
     {
         UsrProps = HomeProps;
     }

     //-------------------------------------------------------------------------------------------------------------
     // Startup-Info setzen
     //-------------------------------------------------------------------------------------------------------------
     CStartupInfo StartupInfo = new CStartupInfo();

     //-------------------------------------------------------------------------------------------------------------
     // Ggf. vorhandene persönliche Konfigurationen auslesen
     //-------------------------------------------------------------------------------------------------------------
     OpenSettings (StartupInfo);

     //-------------------------------------------------------------------------------------------------------------
     // Fensterposition initialisieren
     //-------------------------------------------------------------------------------------------------------------
     MainExtension.InitFramePos (InitialBrowserFrame);

     //-------------------------------------------------------------------------------------------------------------
     // Menüzeile erzeugen
     //-------------------------------------------------------------------------------------------------------------
     MainMenu.CreateMenu ();

     //-------------------------------------------------------------------------------------------------------------
     // Layout erzeugen (Layer, Overview, Objektinfo)
     //-------------------------------------------------------------------------------------------------------------
     CtrlLayers  = new CCtrlLayers (this);
     CtrlOverview = new CCtrlOverview (this);
     CtrlFeatureInfo = new CCtrlFeatureInfo (this);

     // The module loader thread starts only after the image, layer, overview and feature info
     // controls exist.
     new CLoadModuleThread (MainInterface).start();

     //-------------------------------------------------------------------------------------------------------------
     // Ebene für Overview und Layersteuerung
     //-------------------------------------------------------------------------------------------------------------
     TreePanel = new JPanel (new BorderLayout());
     TreePanel.setBorder (BorderFactory.createEtchedBorder());
     TreePane = new JSplitPane (JSplitPane.VERTICAL_SPLIT, false, CtrlOverview, CtrlLayers);

     TreePanel.add (TreePane, BorderLayout.CENTER);

     //-------------------------------------------------------------------------------------------------------------
     // Ebene für Karte und Info
     //-------------------------------------------------------------------------------------------------------------
     InfoPanel = new JPanel (new BorderLayout());
     InfoPane = new JSplitPane (JSplitPane.VERTICAL_SPLIT, false, CtrlImage, CtrlFeatureInfo);
     InfoPane.setResizeWeight (1);           // Karte erhält den zusätzlichen Platz

     // Swing allows one parent per component. If feature info starts hidden or floating, CtrlImage
     // goes straight into InfoPanel, which removes it from InfoPane; showing docked feature info
     // later means putting it back into InfoPane.
     if (StartupInfo.FeatureIsDocked && StartupInfo.FeatureIsVisible)
     {
         InfoPanel.add (InfoPane, BorderLayout.CENTER);
     }
     else
     {
         InfoPanel.add (CtrlImage, BorderLayout.CENTER);
     }

     //-------------------------------------------------------------------------------------------------------------
     // Gesamtebene für Rootpanel
     //-------------------------------------------------------------------------------------------------------------
     MainPanel = new JPanel (new BorderLayout());
     MainPane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, false, TreePanel, InfoPanel);
     // Replaces the initial 10 with the divider size of the look and feel.
     Divider = MainPane.getDividerSize();
     MainPanel.add (MainPane, BorderLayout.CENTER);

     //-------------------------------------------------------------------------------------------------------------
     // Statusbar und Toolbar erzeugen
     //-------------------------------------------------------------------------------------------------------------
     MainStatusbar = new CMainStatusbar (this);
     MainToolbar   = new CMainToolbar (this);
     MainToolbar.SetMeasureEnabled (CtrlImage.MeasureState.ShowVisible);

     //-------------------------------------------------------------------------------------------------------------
     // Rootpanel
     //-------------------------------------------------------------------------------------------------------------
     RootPanel = new JPanel (new BorderLayout());
     // JMenuBar.add returns the menu passed in, so the menu itself, not the bar, goes into NORTH.
     // Adding it to RootPanel takes it out of the temporary bar.
     RootPanel.add (new JMenuBar().add (MainMenu), BorderLayout.NORTH);         // Menu
     RootPanel.add (MainPanel, BorderLayout.CENTER);       // Hauptinterface
     RootPanel.add (MainStatusbar, BorderLayout.SOUTH);    // Statuszeile
     RootPanel.add (MainToolbar, BorderLayout.WEST);

     //-------------------------------------------------------------------------------------------------------------
     // Menüs enabled/disabled-Status auf Anfangswert setzen
     //-------------------------------------------------------------------------------------------------------------
     MainMenu.SetInitialState();

     //-------------------------------------------------------------------------------------------------------------
     // Persönliche Startkonfiguration durchführen
     //-------------------------------------------------------------------------------------------------------------
     if (!StartupInfo.LayersIsVisible)
     {
         ViewLayers();
     }
     else if (!StartupInfo.OverviewIsVisible)
     {
         ViewOverview();
     }

     // Both Show flags are false during OnChangeLayersFrame and are then set to the stored
     // visibility.
     if (!StartupInfo.LayersIsDocked)
     {
         ShowOverview = false;
         ShowLayers   = false;

         CtrlLayers.OnChangeLayersFrame();

         ShowLayers   = StartupInfo.LayersIsVisible;
         ShowOverview = StartupInfo.OverviewIsVisible;
     }

     // Milliseconds since the epoch, taken after the startup layout is applied.
     MainExtension.StartTime = (new Date()).getTime();

     CtrlLayers.SetStartup (StartupInfo.DockLayers, StartupInfo.FloatLayers, StartupInfo.OrgLayers);
     CtrlOverview.SetStartup (StartupInfo.DockOverview, StartupInfo.FloatOverview, StartupInfo.OrgOverview);
     CtrlFeatureInfo.SetStartup
     (StartupInfo.FeatureIsDocked, StartupInfo.FeatureIsVisible, StartupInfo.DockFeature, StartupInfo.FloatFeature, StartupInfo.OrgFeature, StartupInfo.FeatureCol1, StartupInfo.FeatureCol2);

     SetTitleAndIcons ();

     //-------------------------------------------------------------------------------------------------------------
     // Hauptfenster visuell aktivieren
     //-------------------------------------------------------------------------------------------------------------
     if (MainExtension.MainApplet != null)
     {
         MainExtension.SetAppletFrame (RootPanel);
         MainMenu.itemFileExitUpdateUI();
     }
     else
     {
         getContentPane().add (RootPanel);
         setVisible (true);
     }

     MainExtension.DbBasisInfo.StartCount();

     //-------------------------------------------------------------------------------------------------------------
     // Timer für Siris Schnittstelle
     //-------------------------------------------------------------------------------------------------------------
     if (GetBasePath().length() == 0)
     {
         System.err.println ("Siris BasePath ist leer!");
     }
     else
     {
         // Polls every 512 ms on the Swing event thread. The timer is only created when the base
         // path is not empty and only started when CheckJobs is set.
         MainExtension.OnJobCheck = new Timer (512, null);
         MainExtension.OnJobCheck.addActionListener (new ActionListener() {

        	 @Override
        	 public void actionPerformed(ActionEvent e)
             {
        		 MainExtension.OnCheckJobs();
             }
         });

         if (CheckJobs)
         {
        	 MainExtension.OnJobCheck.restart();
             System.out.println ("Siris Schnittstelle aktiviert.");
         }
     }
    } // private void FrameInit ()

	@Override
	public void dispose()
    {
    	// The window is released first, then settings are saved and listeners notified;
    	// System.exit comes last so both of those steps still run.
    	super.dispose();

		//-------------------------------------------------------------------------------------------------------------
		// Persönliche Settings sichern
		//-------------------------------------------------------------------------------------------------------------
    	SaveSettings (false);

    	//-------------------------------------------------------------------------------------------------------------
    	// Schnittstelle informieren (NOTIFY_EXIT)
    	//-------------------------------------------------------------------------------------------------------------
    	MainInterface.NotifyExitListeners();

    	// Ends the whole JVM after settings are saved and exit listeners are told, so every other
    	// window and thread ends here too. DISPOSE_ON_CLOSE routes closing the window through this
    	// method.
    	System.exit (0);
    } // public void dispose()

    //=================================================================================================================
} // public class CMainFrame extends JFrame implements Runnable, WindowFocusListener
//=====================================================================================================================
