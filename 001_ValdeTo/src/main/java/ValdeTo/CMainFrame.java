package ValdeTo;

import Crypto.Cipher;
import java.awt.event.WindowFocusListener;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class CMainFrame extends JFrame implements Runnable, WindowFocusListener {
    
    class CBlendState {
        protected CMainFrame      MainFrame     = null;
        protected CCtrlImage      CtrlImage     = null;
        protected Thread          BlenderThread = null;
        protected CGeoShape       BlendOrigin   = null;
        protected Hashtable       BlendLayers   = null;
        protected Object[]        OriginObject  = null;
        public    IModuleContainer.CBlendResult BlendResult = null;

		public CBlendState( CMainFrame MainFrame, CCtrlImage CtrlImage ) {
			this.MainFrame = MainFrame;
			this.CtrlImage = CtrlImage;
            // BlendLayers starts empty rather than null.
            this.BlendLayers = new Hashtable();
		}
    }

	public static final String DefUser = "default";
	public static final String Version = "6.9";
	private String GeoConnect = "StdConnect";
	private String DfkConnect = "StdConnect";
	private String AdrConnect = "StdConnect";
	private String Username   = DefUser;
	private String Password   = "";
	private String UserGroups = "";
	private String UserRights = "";
	private String ConfRights = "";
	private String WebService = "";
    private String GeoService = "";
    private double PixelSize  = CImgInfo.DpiToPixelSize(96);
	private double[] PosPtX = new double[1];
    private double[] PosPtY = new double[1];
    private double[] PosPtZ = new double[1];

	private int DiagMode  = 0;
	private int Divider   = 10;
	private int Location  = 0;

	private float PanGrWidth = 345;

    private Properties DefProps   = null;
    private Properties UsrProps   = null;
    private Properties Params     = new Properties();
    private Properties Aliases    = new Properties();
    private Properties GeoType    = new Properties();

    private Hashtable  SvcProps   = new Hashtable();

	private boolean Logon        = false;
	private boolean DpiAware     = false;
	private boolean FkzWithLand  = false;
	private boolean SaveCheck    = false;
    private boolean CheckJobs    = true;
    private boolean ShowOverview = true;
    private boolean ShowLayers   = true;
    private boolean UserSettings = false;

    private URL CodeBase = null;

	private CMainInterface     MainInterface     = null;
    private Cipher             MainCipher        = null;
    private Cipher.Provider    CryptoMode        = Cipher.Provider.AES;

	private JPanel RootPanel    = null;
    private JPanel MainPanel    = null;
    private JPanel TreePanel    = null;
    private JPanel InfoPanel    = null;
    private JSplitPane MainPane = null;
    private JSplitPane TreePane = null;
    private JSplitPane InfoPane = null;

    private CMainMenu                              MainMenu        = null;
    private CMainStatusbar                         MainStatusbar   = null;
	private CMainToolbar                           MainToolbar     = null;
	private CCtrlOverview                          CtrlOverview    = null;
    private CCtrlLayers                            CtrlLayers      = null;
	private CCtrlImage                             CtrlImage       = null;
	private CCtrlFeatureInfo                       CtrlFeatureInfo = null;
	private CBlendState                            BlendState      = null;

	private CGeoTrans.ProjectedCoordinateSystem CRS_Intern = CGeoTrans.PCS_DHDN_GKK;
	private CGeoTrans.ProjectedCoordinateSystem  PCS_UTM15 = null;
	private CGeoTrans.ProjectedCoordinateSystem PCS_GKK09  = null;
    private CGeoTrans.ProjectedCoordinateSystem PCS_GKK15  = null;

	// Rights strings
	public static String StartRight    = "Start RIS-Applet";
	public static String HighFlyer     = "Kann sich über die Regeln hinwegsetzen";
	public static String Impersonate   = "Implizite Rechte persönlich angemeldeter Benutzer";
	
	public final String TOOL_NULL            = "00268ad6-d82d-41cb-9f9f-3685ccaaa25b";
	public final String TOOL_WAIT            = "0835c3a0-283f-4bf9-960a-7aa74fc5e9df";
	public final String TOOL_MOVE            = "1a51b9fb-47ba-44f3-b2d1-0b8ff3c9ac320";
	public final String TOOL_ZOOM            = "1e6c8aad-e95e-425b-92f3-b10c596e64d5";
	public final String TOOL_SCALE           = "37948414-53d2-4e1d-9938-35e1b80320c2";
	public final String TOOL_RECT            = "cb266d92-eec3-4748-ab26-988b8963bef2";
	public final String TOOL_INFO            = "da8dffab-ce9c-4da0-a0ed-7a28fbf5c3a9";
	public final String TOOL_AREA            = "e959e7ec-88cb-477e-9cf9-05fd437c00ef";
	public final String TOOL_CENT            = "f794303d-51f6-4a59-afca-0cf13b54a81a";

	public CMainTool ToolNull                = new CMainTool(this, TOOL_NULL, null);
	public CMainTool ToolWait;
	public CMainTool ToolMove;
	public CMainTool ToolZoom;
	public CMainTool ToolScale;
	public CMainTool ToolRect;
	public CMainTool ToolInfo;
	public CMainTool ToolArea;
	public CMainTool ToolCent;

	/**
	 * ToolNull must stay declared above this line. Field initializers run in order, so moving it
	 * below would leave ActiveTool null.
	 */
	public IExternTool ActiveTool            = ToolNull;

	public CUIScaler UIScaler = null;

	protected CMainExtension MainExtension = null;

	protected CMouseTextExtension MouseTextExt = null;

	public static final char SvcSep = ':';
	public static final char LaySep = ';';
	public static final char DatSep = 255;

	static {
		// This runs once at class load, before any frame exists, so every component gets this look
		// and feel. A failure is only printed.
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			// 12000 ms keeps tooltips visible for 12 seconds.
			ToolTipManager.sharedInstance().setDismissDelay(12000);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This runs in application mode with no applet and no parameters.
	 */
	public CMainFrame() {
        this(null, null);
	}

	public CMainFrame(CMainApplet MainApplet, Properties Parameters) {
        super();
		try {
  		 	if (Parameters != null) {
				// The caller's Properties object is used as is, from now on.
				Params = Parameters;

                Object BaseParm;

				if ((BaseParm = Params.getProperty("codebase")) != null) {
                    String BaseUrl = BaseParm.toString();
                    if (BaseUrl.endsWith("/")) {
                        CodeBase = new URL(BaseUrl);
                    } else
                    if (BaseUrl.indexOf('.') < BaseUrl.indexOf('/')) {
                        CodeBase = new URL(BaseUrl + "/");                      // append slash if missing
                    } else {
                        CodeBase = new URL(BaseUrl.substring(0, BaseUrl.lastIndexOf('/') + 1));
                    }
                }
			}

			// This must run before FrameInit. GetParameter and GetCodeBase dereference
			// MainExtension.MainApplet.
			MainExtension = new CMainExtension(this,MainApplet);	// For Applet runnig in web context
			FrameInit();

		} catch (Throwable ex) {
			ex.printStackTrace();
			// Any failure while building the frame, including a malformed codebase URL, ends the
			// whole JVM with status 0.
			System.exit(0);	// Silently terminate all Java threads.
		}
	}

	public static void main(String[] args) {
		try {
			Properties Parameters = new Properties();

            for( String arg : args ) {
				String Name = "";
				String Value = "";
				int i = arg.indexOf('=');
				if (i > 0) {
					Name = arg.substring(0, i).trim();
					Value = arg.substring(i + 1).trim();
				} else {
					Name = arg.trim();
				}
				// Names are lowercased so that GetParameter's lowercase lookup finds them. An
				// argument without '=' is stored with an empty value. One starting with '=' keeps
				// the whole text as its name. For duplicate names, the last one wins.
				Parameters.put(Name.toLowerCase(), Value);
			}

			new CMainFrame(null, Parameters);

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	protected String GetParameter(String Name) {
        // For running in Applet and Application-Mode
        if (MainExtension.MainApplet != null) return MainExtension.MainApplet.getParameter(Name.toLowerCase());
        else                            return Params.getProperty(Name.toLowerCase());
	}

    /**
     * The result is cached in CodeBase, so only the first call does the lookup.
     */
    protected String GetCodeBase() {
        if(CodeBase != null) return CodeBase.toString();

        if(MainExtension.MainApplet == null) {
            try {
                // Get the full base (directory) of the RIS code source
                String SourcePath;
                URL CodeSource  = this.getClass().getProtectionDomain().getCodeSource().getLocation();
                SourcePath = CodeSource.toString();
                System.out.println("basePath=" + SourcePath);
                
                // Only the presence of DevRun matters. Even an empty value from a bare "DevRun"
                // argument selects the fixed URL.
                if(GetParameter("DevRun") != null) {
                    CodeBase = new URL("http://devserver.example/app/classes/");
                    return CodeBase.toString();
                } else {
                    if(SourcePath.endsWith("/")) {
                        CodeBase = CodeSource;
                    } else {
                        // A jar location is trimmed to its directory, so "file:/opt/ris/ris.jar"
                        // becomes "file:/opt/ris/".
                        SourcePath = SourcePath.substring(0, SourcePath.lastIndexOf('/') + 1);
                        CodeBase   = new URL(SourcePath);
                    }
                    return SourcePath;
                }
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        CodeBase  = MainExtension.MainApplet.getCodeBase();
        return CodeBase.toString();
    }
}
