/*
 * Main window of a map viewer. It reads configuration, checks the server version and rights, logs
 * the user on, sets up coordinate systems and UI scaling, and builds the Swing layout of map,
 * overview, layer tree and feature info panels; most map operations are then passed to the image
 * control. FrameInit fixes the start order, and any failure there ends the VM through the
 * constructor. Plain server requests go through GetWebService URLs and UrlStream/BuildConnection,
 * while user and settings calls use the encrypted, serialized OpenMiscService request. Personal
 * settings are parsed into a CStartupInfo and LonProps at start and saved by SaveSettings on
 * dispose. An inner thread intersects one geometry with chosen layers, sharing its progress
 * through CBlendState.
 */
package ValdeTo;

import Crypto.Cipher;
import ModBlend.CBlendEntry;
import ModBlend.CBlender;
import ModBlend.CDlgBufDist;
import ModBlend.CDlgLayerSet;
import ModBlend.CLayerBlend;
import SqlSet.ISqlSet;
import SqlSet.SetBox;
import TalveLin.CLocaLib;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import stopthread.StopThread;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Runnable is used by OnInitialUpdate, which runs this frame on a new thread to signal module
 * readiness. WindowFocusListener lets the frame take focus back from embedded plugin frames during
 * the start phase.
 */
public class CMainFrame extends JFrame implements Runnable, WindowFocusListener {

	//-----------------------------------------------------------------------------------------------------------------
	// CBlendState
	//-----------------------------------------------------------------------------------------------------------------
	class CBlendState
	{
		//-------------------------------------------------------------------------------------------------------------
		// Data
		//-------------------------------------------------------------------------------------------------------------
		protected CMainFrame MainFrame;
		/**
		 * Image control whose Blender does the buffering, geometry reading and area arithmetic for
		 * the intersection.
		 */
		protected CCtrlImage CtrlImage;
		/**
		 * Set by CBlendThread.run to the working thread and cleared in its finally block. A
		 * non-null value means an intersection is running; OnBlendWithLayers asks before stopping
		 * it, and a second thread refuses to start while it is set.
		 */
		protected Thread  BlenderThread;
		/**
		 * Geometry whose buffered area is intersected with the layers; set by OnBlendWithLayers
		 * just before a thread starts.
		 */
		protected CGeoShape BlendOrigin;
		/**
		 * Layer selection keyed by String with CLayerInfo values. It preselects the layer dialog
		 * and is replaced by the dialog's selection, then iterated by BlendGeometry.
		 */
		protected Hashtable BlendLayers;
		/**
		 * Feature row of the origin object. It is handed to the result object and to the result
		 * pane so the pane can name what was intersected.
		 */
		protected Object[] OriginObject;
		//-------------------------------------------------------------------------------------------------------------
		public IModuleContainer.CBlendResult BlendResult;
		//-------------------------------------------------------------------------------------------------------------
		// Methods
		//-------------------------------------------------------------------------------------------------------------
		public CBlendState (CMainFrame MainFrame, CCtrlImage CtrlImage)
		{
			// A new state has no running thread and no origin, and an empty layer table so the
			// first layer dialog starts with nothing preselected.
			this.BlenderThread = null;
			this.BlendOrigin = null;
			this.OriginObject = null;
			this.MainFrame = MainFrame;
			this.CtrlImage = CtrlImage;
			this.BlendLayers = new Hashtable();
		}
	} // class CBlendState

	/**
	 * Username keeps this value until a logon succeeds. IsDefaultUser compares against the same
	 * literal when no DefaultUsr property is configured.
	 */
	public static final String DefUser = "default";
	/**
	 * ReadVersion compares the version server file against this number as a literal string and
	 * through VersNum.
	 */
	public static final String Version = "6.9";
	/**
	 * The three connection names default to StdConnect and are replaced in ReadConfig by the
	 * GeoConnect, DfkConnect and AdrConnect properties when present.
	 */
	private String GeoConnect = "StdConnect"; // Connectnummer fuer Geodaten
	private String DfkConnect = "StdConnect"; // Connection string for cadaster database
	private String AdrConnect = "StdConnect"; // Connectnummer fuer Adressdaten
	private String Username   = DefUser;
	private String Password   = "";
	private String UserGroups = "";
	private String UserRights = "";
	/**
	 * Filled by ReadRights from the server line that starts with "RightsOK: ". IsConfiguredRight
	 * searches it for a right enclosed in char 255 delimiters.
	 */
	private String ConfRights = ""; // Zugriffsrechte vom Server
	/**
	 * If this contains "//", GetWebService uses it unchanged as a full address; otherwise it is
	 * appended to the scheme and host part of the code base.
	 */
	private String WebService = ""; // Adresse der Serverschnittstelle
    private String GeoService = ""; // Alias für Adresse des gewählten GIS.
    /**
     * Ground size of one screen pixel. It starts from 96 dpi and is replaced by the stored monitor
     * value in CheckDpi or by a measured value in MeasureDpi; all scale-to-extent conversions
     * multiply by it.
     */
    private double PixelSize  = CImgInfo.DpiToPixelSize(96);
	/**
	 * Single-element arrays so CtrlImage.GeoTransform can write the transformed coordinate back in
	 * place. ShowPosition reuses them on every mouse position update.
	 */
	private double[] PosPtX = new double[1];
    private double[] PosPtY = new double[1];
    private double[] PosPtZ = new double[1];

	/**
	 * 0 is off, 1 comes from Diag=log and 2 from Diag=out. IsDiagMode is true for both non-zero
	 * values, IsVerboseMode only for 2.
	 */
	private int DiagMode  = 0;
	/**
	 * Replaced in FrameInit by the real divider width of the main split pane. The view toggles set
	 * a pane's divider to this width when both sides are filled, and to 0 when one side is empty.
	 */
	private int Divider   = 10;
	/**
	 * Set in ReadConfig from the first area code: 1 for a single municipality code, 2 for a
	 * thousand-multiple, 3 for a hundred-thousand-multiple and 4 for 900000.
	 */
	private int Location  = 0; // 1 Gemeinde, 2 Kreis, 3 Bezirk, 4 gesamt (aus dem Gebiets-Code)

	/**
	 * Expected pixel width of the test sentence in the label font. FrameInit divides it by the
	 * measured width to decide whether bold UI fonts are squeezed horizontally; the PanGrWidth
	 * setting overrides it.
	 */
	private float PanGrWidth = 345;

    /**
     * Loaded by ReadConfig; when default.properties is missing it is an empty Properties, so
     * callers that test it for null still read nothing from it.
     */
    private Properties DefProps   = null; // Inhalt von default.properties
    /**
     * Set to the home properties only for users without the Impersonate right. When non-null,
     * personal settings are read from and written to the local file instead of the server.
     */
    private Properties UsrProps   = null;
    /**
     * Start parameters from main (keys already lower-case) or replaced by the constructor
     * argument; GetParameter reads them in application mode.
     */
    private Properties Params     = new Properties(); // Übergabeparameter
    private Properties Aliases    = new Properties(); // Inhalt von alias.properties
    /**
     * Cache filled by GetGeoServiceType, mapping a service name to its type number as a string.
     * Only successful determinations are stored, so a failed lookup is repeated on the next call.
     */
    private Properties GeoType    = new Properties(); // cache of already determined service types

    /**
     * Cache of service property files loaded from the code base by GetServiceProperties, keyed by
     * service name.
     */
    private Hashtable  SvcProps   = new Hashtable();

	/**
	 * Set by ReadConfig when the Logon setting is a positive number; it forces the logon dialog
	 * even if the server does not configure StartRight.
	 */
	private boolean Logon        = false;
	/**
	 * Enabled by the DpiAware property; without it FrameInit never rescales UI fonts, whatever the
	 * desktop scale factor.
	 */
	private boolean DpiAware     = false;
	private boolean FkzWithLand  = false;
	/**
	 * Set after a successful save that was not requested by the user, so the save in dispose runs
	 * only once even if SaveSettings is called again.
	 */
	private boolean SaveCheck    = false;
    /**
     * When true, FrameInit starts the job-check timer after the window is shown; the timer is
     * still created when false, just not started.
     */
    private boolean CheckJobs    = true;
    private boolean ShowOverview = true; // Ansichtszustand Uebersicht
    private boolean ShowLayers   = true; // Ansichtszustand Kartenebenen
    /**
     * Set by OpenSettings when stored settings exist for the user; only then does GetSetting
     * consult user settings between parameters and defaults.
     */
    private boolean UserSettings = false; // Jede Benutzerkennung speichert Einstellungen separat

    /**
     * Cached result of GetCodeBase or of the codebase start parameter; every resource and
     * properties URL is built on it.
     */
    private URL CodeBase = null;

	private CMainInterface     MainInterface     = null;
    /**
     * Built in FrameInit before CMainInterface, which receives it. It encrypts the credential
     * string of every OpenMiscService call and decrypts server error texts and user data.
     */
    private Cipher             MainCipher        = null;
    /**
     * AES unless ReadConfig finds CryptoMode set to DES; it must be final before FrameInit builds
     * MainCipher.
     */
    private Cipher.Provider    CryptoMode        = Cipher.Provider.AES;

	private JPanel RootPanel    = null;
    private JPanel MainPanel    = null;
    private JPanel TreePanel    = null;
    private JPanel InfoPanel    = null;
    private JSplitPane MainPane = null;
    private JSplitPane TreePane = null;
    private JSplitPane InfoPane = null;

    private CMainMenu                              MainMenu        = null; // Menuezeile und Popupmenues
    private CMainStatusbar                         MainStatusbar   = null;
	private CMainToolbar                           MainToolbar     = null; // Buttonleiste
	private CCtrlOverview                          CtrlOverview    = null; // Uebersicht
    private CCtrlLayers                            CtrlLayers      = null; // Kartenebenen
	private CCtrlImage                             CtrlImage       = null; // Bildbereich
	private CCtrlFeatureInfo                       CtrlFeatureInfo = null; // Registerkarte
	private CBlendState                            BlendState      = null;

	/**
	 * Internal coordinate system of the map. The CRS_Intern property may switch it to UTM; its
	 * EPSG code then steers WMS capability parsing, axis detection and transformations.
	 */
	private CGeoTrans.ProjectedCoordinateSystem CRS_Intern = CGeoTrans.PCS_DHDN_GKK; // Interne Koordinaten, derzeit auf GKK gesetzt
	/**
	 * The three zone copies are null until FrameInit clones and configures them, so GetCRS,
	 * GetMenuIdCRS and ShowPosition depend on FrameInit having run.
	 */
	private CGeoTrans.ProjectedCoordinateSystem  PCS_UTM15 = null;
	private CGeoTrans.ProjectedCoordinateSystem PCS_GKK09  = null;
    private CGeoTrans.ProjectedCoordinateSystem PCS_GKK15  = null;

	// Rights strings
	public static String StartRight    = "Start RIS-Applet";
	public static String HighFlyer     = "Kann sich über die Regeln hinwegsetzen";
	public static String Impersonate   = "Implizite Rechte persönlich angemeldeter Benutzer";
	
	/**
	 * Tool identifiers handed to CMainTool and passed on deselection through getToolID; FrameInit
	 * repeats these literals when it builds the tools, so both places must change together.
	 */
	public final String TOOL_NULL            = "00268ad6-d82d-41cb-9f9f-3685ccaaa25b";
	public final String TOOL_WAIT            = "0835c3a0-283f-4bf9-960a-7aa74fc5e9df";
	public final String TOOL_MOVE            = "1a51b9fb-47ba-44f3-b2d1-0b8ff3c9ac320";
	public final String TOOL_ZOOM            = "1e6c8aad-e95e-425b-92f3-b10c596e64d5";
	public final String TOOL_SCALE           = "37948414-53d2-4e1d-9938-35e1b80320c2";
	public final String TOOL_RECT            = "cb266d92-eec3-4748-ab26-988b8963bef2";
	public final String TOOL_INFO            = "da8dffab-ce9c-4da0-a0ed-7a28fbf5c3a9";
	public final String TOOL_AREA            = "e959e7ec-88cb-477e-9cf9-05fd437c00ef";
	public final String TOOL_CENT            = "f794303d-51f6-4a59-afca-0cf13b54a81a";

	/**
	 * ToolNull is created at field initialisation because ActiveTool needs a non-null start value;
	 * the other tools are created in FrameInit after UI scaling.
	 */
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
	 * Never null after construction: SetActiveTool substitutes ToolNull for a null argument, and
	 * tools are compared by reference.
	 */
	public IExternTool ActiveTool            = ToolNull;

	/**
	 * Created in FrameInit; MessageBox and the layer icon code use it, so message boxes need
	 * FrameInit to have reached the scaling step.
	 */
	public CUIScaler UIScaler = null;

	protected CMainExtension MainExtension = null;

	protected CMouseTextExtension MouseTextExt = null;

	/**
	 * Separators used in service and layer strings. DatSep is char 255, the same code that
	 * delimits rights, credential strings and image format lists.
	 */
	public static final char SvcSep = ':';
	public static final char LaySep = ';';
	public static final char DatSep = 255;
	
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
  		 * Defaults used when no personal settings exist. OpenSettings overwrites the fields it can
  		 * parse from CtrlFeatureProps and CtrlOvrLayerProps, and FrameInit then passes them to the
  		 * panels' SetStartup calls.
  		 */
  		public Point OrgFeature  = null;
  		public Point OrgOverview = null;
  		public Point OrgLayers   = null;
  		public Dimension FloatFeature  = null;
  		public Dimension FloatOverview = null;
  		public Dimension FloatLayers   = null;
  		public Dimension DockOverview  = null;
  		public Dimension DockLayers    = null;
  		/**
  		 * Docked size of the feature panel, taken from the first field of CtrlFeatureProps.
  		 */
  		public int DockFeature   = 0;
		public int FeatureCol1   = 0;
		public int FeatureCol2   = 0;
  		/**
  		 * Together with FeatureIsVisible, decides in FrameInit whether the map starts inside the
  		 * info split pane or alone.
  		 */
  		public boolean FeatureIsDocked  = true;
  		public boolean FeatureIsVisible = false;
  		public boolean OverviewIsDocked  = true;
  		public boolean OverviewIsVisible = true;
  		public boolean LayersIsDocked  = true;
  		public boolean LayersIsVisible = true;

	} // class CStartupInfo

// ****************************** Blender Thread *****************************
	class CBlendThread extends Thread
	{
		/**
		 * Shared state of the frame; the thread reads origin, layers and image control from it and
		 * registers itself in it.
		 */
		private CBlendState State = null;
		/**
		 * Result dialog created once the origin area is known; the stop handler closes it when the
		 * thread is killed.
		 */
		private CPaneBlendResult BlendedPane = null;

		public CBlendThread(CBlendState BlendState)
		{
			State = BlendState;
		}

		/**
		 * Claims the single blend slot if it is free, runs BlendGeometry and frees the slot in
		 * finally only if this thread still owns it. Errors are collected in Error and shown
		 * afterwards on the event thread.
		 */
		public void run()
		{
			String Error = null;

			try
			{
				// A second thread started while one is registered only produces an error message
				// and leaves the running one alone.
				if (State.BlenderThread != null)
					Error = "Fehler beim Starten der \u00dcberschneidung: Eine Instanz ist noch aktiv.";
				else
				{
					State.BlenderThread = this;
					BlendGeometry();
				}
			}
			catch (ThreadDeath td)
			{
				// ThreadDeath is how the thread unwinds when it is stopped from OnBlendWithLayers.
				// The open result dialog is closed and the method returns; Error stays null, so no
				// message follows.
				if (BlendedPane != null)
				{
					if (BlendedPane.isShowing())
						BlendedPane.OnCloseDialog();
					BlendedPane = null;
				}
				return;
			}
			catch (Throwable ex)
			{
				// Any other failure is logged. The return still passes through finally, which
				// shows this message on the event thread.
				Error = "Fehler in \u00dcberschneidungsfunktion: "+ex.getClass().getName()+" => "+ex.getMessage();
				ex.printStackTrace();
				return;
			}
			finally
			{
				// Releasing only when the slot holds this thread keeps a rejected second thread
				// from clearing the registration of the running one.
				if (State.BlenderThread == this)
					State.BlenderThread = null;
				if (Error != null)
				{
					final String Text = Error;
					// Dialogs must be shown on the event thread, and this method runs on the blend
					// thread.
					SwingUtilities.invokeLater (new Runnable()
					{
						public void run()
						{
							if (BlendedPane != null) BlendedPane.OnCloseDialog();
							MessageBox(Text,JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}
		}

		/**
		 * Builds the result pane with the running thread and the origin row, registers its dialog
		 * as a detail window of the feature info panel so it is managed with the others, and shows
		 * it.
		 */
		public void CreateDlgBlend()
		{
			BlendedPane = new CPaneBlendResult(State.MainFrame,State.BlenderThread,State.OriginObject);
			JDialog DlgBlended = BlendedPane.GetDialog();
			State.MainFrame.RegisterAdditionalDetailWindow(DlgBlended);
			DlgBlended.setVisible(true);
		}

		/**
		 * Turns the origin into an Area and, for each selected layer, reads the geometries inside
		 * the origin box and records every polygon, line and point that overlaps it. Results go
		 * into the shared CBlendResult and are handed to the result pane on the event thread.
		 */
		private void BlendGeometry() throws Exception
		{
			String Error = null;
			CRect TestBox = null;
			CRect OriginBox = new CRect();
			TreeLayerInfo QueryInfo = null;
			Area AreaOrig = null;
			Vector BlendShapes = new Vector();
			Vector BlendObjects = new Vector();
			double FlatArea = 0.0;
			// BufDist widens both the origin buffer and each candidate's box; MinDist is the tiny
			// buffer that gives lines an area so they can be intersected.
			double BufDist = 0.0002;
			double MinDist = 0.0000002;
			Vector FlatShapes;
			CBlender Blender = State.CtrlImage.Blender;
			// Stored in the shared state so the Runnable posted at the end hands the same result
			// object to the pane.
			IModuleContainer.CBlendResult BlendResult = State.BlendResult = new IModuleContainer.CBlendResult(State.OriginObject);

			// Builds one Area from all polygons, lines and points of the origin and fills
			// OriginBox with its bounds, used below for the quick rectangle test.
			AreaOrig = Blender.MakeGeoBuffer(State.BlendOrigin.Shapes,State.BlendOrigin.Lines,
				State.BlendOrigin.Points,OriginBox,BufDist);

			// For a buffered origin the area is flattened with tolerance 0.1 and rebuilt from
			// polygons, so its measured area comes from straight-edged shapes.
			if (Blender.IsBuffered(State.BlendOrigin))
			{
				CGeoShape FlatShape = Blender.FlattenArea(AreaOrig,0.1);
				AreaOrig = Blender.ShapesToArea(FlatShape.Shapes);
				FlatShapes = FlatShape.Shapes;
			}
			else FlatShapes = State.BlendOrigin.Shapes;

			// The origin area is the sum of the polygon areas. Zero means unbuffered points or
			// lines, and the warning in the else branch is shown instead of any dialog.
			int len = FlatShapes.size();
			for (int idx=0; idx<len; idx++)
				FlatArea += Blender.GetArea((CPolygon)FlatShapes.get(idx));

			if (FlatArea > 0.0)
			{
				CreateDlgBlend();
				BlendedPane.SetAreaOrig(FlatArea);
				// Each selected layer is queried separately with a single-layer TreeLayerInfo
				// restricted to OriginBox.
				Enumeration nKeys = State.BlendLayers.keys();
				while (nKeys.hasMoreElements())
				{
					CLayerInfo Layer = (CLayerInfo)State.BlendLayers.get((String)nKeys.nextElement());
					CLayerBlend LayerBlends = new CLayerBlend(Layer);
					try {
						QueryInfo = new TreeLayerInfo();
						QueryInfo.AddQueryLayer(Layer);
						// The two vectors are reused for each layer and must be emptied first, or
						// geometries of the previous layer would be tested again.
						BlendShapes.clear();
						BlendObjects.clear();
						Error = Blender.ReadGeometry(QueryInfo,OriginBox,true,BlendShapes,BlendObjects);
						// The layer is added to the result before its error is checked, so a
						// failing layer still appears in the result with its message.
						BlendResult.ResBlend.add(LayerBlends);
						if (Error != null)
						{
							LayerBlends.Error = Error;
							// The per-layer error is moved to the layer entry and reset here, so
							// the final Error == null check still posts the results.
							Error = null;
							continue;
						}

						int len1 = BlendShapes.size();
						for (int idx=0; idx<len1; idx++)
						{
							CGeoShape TestShape = (CGeoShape)BlendShapes.get(idx);
							// BlendObjects runs parallel to BlendShapes; the row at the same index
							// describes the geometry.
							Object[] BlendInfo = (Object[])BlendObjects.get(idx);
	
							// Each candidate box is widened by BufDist on every side before the
							// rectangle test; a box from 10 to 20 becomes 9.9998 to 20.0002.
							TestBox = new CRect (TestShape.BBox.Pt1X-BufDist,TestShape.BBox.Pt1Y-BufDist,
								TestShape.BBox.Pt2X+BufDist,TestShape.BBox.Pt2Y+BufDist);
							if ((TestShape.Shapes.size() > 0) && OriginBox.Intersects(TestBox))
							{
								Area AreaTest = Blender.ShapesToArea(TestShape.Shapes);
								AreaTest.intersect(AreaOrig);
								// ItemArea must be read before TestShape.Shapes is overwritten
								// with the intersection, whose area becomes BlendArea; swapping
								// the steps would report the cut area twice.
								if (!AreaTest.isEmpty())
								{
									CBlendEntry Entry = new CBlendEntry();
									Entry.ItemArea = Blender.GetArea(TestShape);
									TestShape.Shapes = Blender.AreaToShapes(AreaTest);
									Entry.BlendArea = Blender.GetArea(TestShape);
									// Index 2 of a feature row is its geometry slot; it is cleared
									// before the row is stored in the entry.
									BlendInfo[2] = null;
									Entry.ItemInfo = BlendInfo;
									LayerBlends.ShapesBlend.add(Entry);
								}
							}
							if ((TestShape.Lines.size() > 0) && OriginBox.Intersects(TestBox))
							{
								// Lines have no area of their own, so they are buffered by MinDist
								// before intersecting; any non-empty overlap counts, without an
								// area value.
								Area AreaTest = Blender.MakeGeoBuffer(null,TestShape.Lines,null,null,MinDist);
								{
									AreaTest.intersect(AreaOrig);
									if (!AreaTest.isEmpty())
									{
										CBlendEntry Entry = new CBlendEntry();
										BlendInfo[2] = null;
										Entry.ItemInfo = BlendInfo;
										LayerBlends.LinesBlend.add(Entry);
									}
								}
							}
							// Points skip the rectangle test and are tested directly against the
							// origin area. Each contained point adds its own entry, all sharing
							// the same feature row.
							if (TestShape.Points.size() > 0)
							{
								int cnt = TestShape.Points.size();
								for (int pnt=0; pnt<cnt; pnt++)
								{
									CPoint Pt = (CPoint)TestShape.Points.elementAt(pnt);
									if (AreaOrig.contains(Pt.PosX,Pt.PosY))
									{
										CBlendEntry Entry = new CBlendEntry();
										BlendInfo[2] = null;
										Entry.ItemInfo = BlendInfo;
										LayerBlends.PointsBlend.add(Entry);
									}
								}
							}
						}
					}
					catch (ThreadDeath td)
					{
						// A stop must reach run, so ThreadDeath is thrown again instead of being
						// recorded as a layer error.
						throw new ThreadDeath();
					}
					catch (Throwable ex)
					{
						// Any other failure is stored on the layer, and the loop goes on with the
						// next layer.
						LayerBlends.Error = ex.getClass().getName()+" : "+ex.getMessage();
					}
				}
				if (Error == null)
				{
					// The pane is captured when the Runnable is created, so the results reach the
					// dialog that existed when the work finished.
					SwingUtilities.invokeLater (new Runnable()
					{
						final CPaneBlendResult BlendPane = BlendedPane;
						public void run()
						{
							if (BlendPane!= null)BlendPane.SetBlendedData(State.BlendResult);
						}
					});
				}
			}
			else MessageBox("Bei einem Ursprungselement ohne Fl\u00e4chenausdehnung\n"+
				"kann keine \u00dcberschneidung durchgef\u00fchrt werden.\n\n"+
				"Durch Pufferung k\u00f6nnen Linien und Punkte\nauch eine Fl\u00e4chenausdehnung erhalten.",JOptionPane.WARNING_MESSAGE);
		}
	}

	static {
		// Runs once per class load, before any frame exists: cross-platform look and feel and a 12
		// second tooltip display time. Failures are only logged.
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			ToolTipManager.sharedInstance().setDismissDelay(12000);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Application start without parameters behaves like running with none given.
	 */
	public CMainFrame() {
        this(null, null);
	}

	/**
	 * The parameters come from main or from the caller. A codebase parameter is normalised to end
	 * with a slash; any failure while building the frame ends the VM with status 0.
	 */
	public CMainFrame(CMainApplet MainApplet, Properties Parameters) {
        super();
		try {
  		 	if (Parameters != null) {
				Params = Parameters;

                Object BaseParm;

				// Three cases: a value ending in '/' is used unchanged; "a.b/c" (dot before the
				// first slash) becomes "a.b/c/"; "a/b/c.jar" is cut after its last slash to
				// "a/b/".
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

			// Built before FrameInit, because GetParameter and GetCodeBase already read
			// MainExtension.MainApplet.
			MainExtension = new CMainExtension(this,MainApplet);	// For Applet runnig in web context
			FrameInit();

		} catch (Throwable ex) {
			ex.printStackTrace();
			System.exit(0);	// Silently terminate all Java threads.
		}
	}

	/**
	 * Arguments have the form name=value; names are lower-cased and trimmed. "PreFrame=2" stores
	 * "preframe" with "2", and a bare "DevRun" stores "devrun" with an empty value, so
	 * GetParameter returns "" rather than null for such flags.
	 */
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
				Parameters.put(Name.toLowerCase(), Value);
			}

			new CMainFrame(null, Parameters);

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Names are lower-cased before lookup, so parameters match without regard to case; returns
	 * null when the parameter is absent.
	 */
	protected String GetParameter(String Name) {
        // For running in Applet and Application-Mode
        if (MainExtension.MainApplet != null) return MainExtension.MainApplet.getParameter(Name.toLowerCase());
        else                            return Params.getProperty(Name.toLowerCase());
	}

    /**
     * Returns the cached code base if known. In application mode it is derived from the location
     * of this class's code source, or from the fixed development address when the DevRun parameter
     * is present; otherwise the applet's code base is used.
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
                
                if(GetParameter("DevRun") != null) {
                    CodeBase = new URL("http://devserver.example/app/classes/");
                    return CodeBase.toString();
                } else {
                    if(SourcePath.endsWith("/")) {
                        CodeBase = CodeSource;
                    } else {
                        // A location without a trailing slash is cut after its last slash, so
                        // "x/y/app.jar" becomes "x/y/".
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

	//-----------------------------------------------------------------------------------------------------------------
	// FrameInit
	//-----------------------------------------------------------------------------------------------------------------
    private void FrameInit () throws Throwable
    {
        // Startup runs strictly in this order, as later steps read what earlier ones set: version
        // check, configuration, server rights, start parameters, Java version, font and UI
        // scaling, tool cursors, cipher, coordinate systems, controls, logon, personal settings,
        // layout, start configuration and the job timer.
        String Error = "";

		System.out.println ("SirisWeb (v. 6.9)");
		System.out.println ("CodeBase = " + GetCodeBase());

        //-------------------------------------------------------------------------------------------------------------
        // Interne Version prüfen
        //-------------------------------------------------------------------------------------------------------------
        if (!ReadVersion())
        {
            // Each of the three checks aborts startup with a message and an exception; the
            // constructor then ends the VM.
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
        // Standalone starts default to browser-frame mode 1 and embedded starts to 0. PreFrame
        // accepts only 0, 1 or 2; any other value keeps the default.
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

        // Diag=log selects mode 1 and Diag=out mode 2; the mode is stored in DiagMode only after
        // the Java version is printed.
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
        // Defaults to 8 if the version cannot be parsed. "1.8.0_281" reads the single digit at
        // index 2 and gives 8; "17.0.1" gives 17 from the part before the first dot; "21" gives
        // 21.
        int   MainVersion = 8;
        String Text = "Java";
        String Prop;
		Properties Props = System.getProperties();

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

        DiagMode = DiagState;

        // The browser-frame mode must be known to MainExtension before the window is configured
        // and positioned.
        MainExtension.WebStartFrame (InitialBrowserFrame);

        //-------------------------------------------------------------------------------------------------------------
        // Hauptfenster erzeugen
        //-------------------------------------------------------------------------------------------------------------
        setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
        // Keeps the frame at least 500 by 440 pixels; the focus listener handles the start-phase
        // focus logic.
        setMinimumSize(new Dimension (500,440));
        addWindowFocusListener (this);

        //-------------------------------------------------------------------------------------------------------------
        // Fontskalierung für Windows-Display-Skalierung
        //-------------------------------------------------------------------------------------------------------------

        // Breite von 'Franz' ..
        FontUIResource font = null;
        // Measures the test sentence in the label font. If PanGrWidth divided by the measured
        // width lies strictly between 0.75 and 0.95, every bold UI font is squeezed horizontally
        // by that factor; with 345 expected and 400 measured the factor 0.8625 applies, with 345
        // measured it is 1.0 and nothing changes.
        Object FoRes = UIManager.get ("Label.font");
        if (GetSetting("NoFontRescale") == null &&  FoRes instanceof FontUIResource)
        {
            String PanGr = "Franz jagt im komplett verwahrlosten Taxi quer durch Bayern";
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
            FoSca = PanGrWidth / CanVa.getFontMetrics(font).stringWidth (PanGr);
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
                        if (FontRes.isBold())
                        {
                            UIManager.put (FoKey, FontRes.deriveFont(FontStretch));
                        }
                    }
                }
            }
        }

        // 0.99 means no explicit scale: only values of 1 or more from the UIScale parameter are
        // used directly, and a comma is accepted as decimal mark.
        float ParamScale = 0.99f;

        if ((Prop = GetParameter("UIScale")) != null)
        {
            try
            {
                ParamScale = Float.parseFloat(Prop.replace(',', '.'));
            }
            catch (Exception psc)
            {
                psc.printStackTrace();
            }
        }

        UIScaler = new CUIScaler();

		// Manual scaling applies only if DpiAware is on, the desktop factor is above 1.001 or an
		// explicit factor of 1 or more is given, and Java is 8 or older or its own scaling is off.
		// The UIManager marker keeps fonts from being scaled twice in the same VM; with factor 1.5
		// a 12 point font becomes 18.
		if (DpiAware && (MainExtension.UIScale > 1.001 || ParamScale >= 1) &&
           ((MainVersion <= 8 || !UIScaleEnabled)  && UIManager.get("siriswebScaleOnce") == null))
        {
            UIScaler.Scale = ParamScale >= 1 ? ParamScale : MainExtension.UIScale;

            UIManager.put ("siriswebScaleOnce", new Integer (1));

            // Scrollbar Breite
            FoRes = UIManager.get ("ScrollBar.width");
            if (FoRes instanceof Integer)
            {
                // Scrollbar width is scaled with the same factor so scrollbars match the enlarged
                // fonts.
                UIManager.put ("ScrollBar.width", new Integer (UIScaler.ScaleInt (((Integer) FoRes).intValue())));
            }

            Iterator it = UIManager.getLookAndFeelDefaults().keySet().iterator();
            while (it.hasNext())
            {
                Object key = it.next();
                if(key.toString().endsWith(".font"))
                {
                    Font font2 = UIManager.getFont(key.toString());
                    Font dpiFont = font2.deriveFont(UIScaler.Scale * font2.getSize2D());
                    UIManager.put(key.toString(), dpiFont);
                }
            }
        }

        System.out.println ("Desktop Scaling Factor = " + MainExtension.UIScale + " uiScale.enabled = " + UIScaleEnabled + " UIScale = " + UIScaler.Scale);

        // From here on MainExtension reports the factor actually used, which stays at the scaler's
        // default when no scaling took place.
        if (MainExtension.UIScale != UIScaler.Scale)
        {
            MainExtension.UIScale = UIScaler.Scale;
        }

        //-------------------------------------------------------------------------------------------------------------
        // Tool-Cursor erzeugen
        //-------------------------------------------------------------------------------------------------------------
        ToolWait = new CMainTool (this, "0835c3a0-283f-4bf9-960a-7aa74fc5e9df", Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Cursors are created after scaling; the Point values are the hotspots within each cursor
        // image. The identifiers match the TOOL_ fields.
        ToolMove = new CMainTool (this, "1a51b9fb-47ba-44f3-b2d1-0b8ff3c9ac320", Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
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

       // The sixteen key bytes are taken from the table in a fixed permuted order and given to the
       // cipher. MainCipher must exist before CMainInterface is constructed below, which receives
       // it.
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
     // HK_DHDN_WGS84 sets the datum shift of both DHDN systems together, so geographic and
     // projected DHDN coordinates stay consistent.
     String Helmert = DefProps.getProperty ("HK_DHDN_WGS84");
     String CrsCode = DefProps.getProperty ("CRS_Intern");

     // Only the EPSG codes of the two base systems are recognised; any other code is logged and
     // the default internal system is kept.
     if (CrsCode != null)
     {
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

     if (Helmert != null)
     {
         CGeoTrans.PCS_DHDN_LOLA.Datum.SetHelmert (Helmert);
         CGeoTrans.PCS_DHDN_GKK.Datum.SetHelmert  (Helmert);
     }

     // The variable is reused for the log text showing the first three Helmert values actually in
     // effect.
     Helmert = " (" + DHDN_GKK.Datum.Helmert[0] + "," + DHDN_GKK.Datum.Helmert[1] + "," + DHDN_GKK.Datum.Helmert[2] + ")";

     System.out.println ("Internes Koordinatensystem verwendet EPSG:" + CRS_Intern.EPSG + Helmert);

     //-------------------------------------------------------------------------------------------------------------
     // Verwendete Koordinatensysteme
     //-------------------------------------------------------------------------------------------------------------
     PCS_UTM15 = (CGeoTrans.ProjectedCoordinateSystem) WGS84_UTM.clone();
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

     // The connection properties manager is started on its own thread before logon, so WMS
     // connection data loads in parallel.
     MainExtension.ShowNotification();

     new Thread(CtrlImage.ConnPropsMan).start();

     // The logon dialog appears when the Logon setting is on or the server configures StartRight;
     // otherwise only the configured default account is tried.
     if (Logon || IsConfiguredRight (StartRight))
     {
         DoLogon (HomeProps);
     }
     else
     {
         DefaultLogon();
     }

     // Users without the Impersonate right keep their settings in the local home properties; for
     // others UsrProps stays null and settings go to the server.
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
     // The panels are created after the menu, since they read menu state; the module loader thread
     // starts once they exist.
     CtrlOverview = new CCtrlOverview (this);
     CtrlFeatureInfo = new CCtrlFeatureInfo (this);

     new CLoadModuleThread (MainInterface).start();

     //-------------------------------------------------------------------------------------------------------------
     // Ebene für Overview und Layersteuerung
     //-------------------------------------------------------------------------------------------------------------
     TreePanel = new JPanel (new BorderLayout());
     TreePanel.setBorder (BorderFactory.createEtchedBorder());
     // Overview on top and layer tree below, without continuous layout during divider drags.
     TreePane = new JSplitPane (JSplitPane.VERTICAL_SPLIT, false, CtrlOverview, CtrlLayers);

     TreePanel.add (TreePane, BorderLayout.CENTER);

     //-------------------------------------------------------------------------------------------------------------
     // Ebene für Karte und Info
     //-------------------------------------------------------------------------------------------------------------
     InfoPanel = new JPanel (new BorderLayout());
     InfoPane = new JSplitPane (JSplitPane.VERTICAL_SPLIT, false, CtrlImage, CtrlFeatureInfo);
     // Extra height goes to the map rather than the feature panel.
     InfoPane.setResizeWeight (1);           // Karte erhält den zusätzlichen Platz

     // The feature panel joins the split pane only when it starts docked and visible; otherwise
     // the map fills the info panel alone.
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
     // Real divider width kept so the toggles can restore it after hiding it with width 0.
     Divider = MainPane.getDividerSize();
     MainPanel.add (MainPane, BorderLayout.CENTER);

     //-------------------------------------------------------------------------------------------------------------
     // Statusbar und Toolbar erzeugen
     //-------------------------------------------------------------------------------------------------------------
     MainStatusbar = new CMainStatusbar (this);
     MainToolbar   = new CMainToolbar (this);
     // The measure button state follows the stored measure visibility.
     MainToolbar.SetMeasureEnabled (CtrlImage.MeasureState.ShowVisible);

     //-------------------------------------------------------------------------------------------------------------
     // Rootpanel
     //-------------------------------------------------------------------------------------------------------------
     RootPanel = new JPanel (new BorderLayout());
     // The menu bar is added as a panel component instead of through setJMenuBar, so the same
     // RootPanel also works when placed in the browser frame.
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
         // Panels start visible, so these calls hide them. Only one of them runs: when layers are
         // hidden, the overview toggle is skipped even if it is hidden too.
         ViewLayers();
     }
     else if (!StartupInfo.OverviewIsVisible)
     {
         ViewOverview();
     }

     if (!StartupInfo.LayersIsDocked)
     {
         // Both flags are cleared only while OnChangeLayersFrame undocks the panels, so it sees
         // them as hidden; the stored visibility is restored right after.
         ShowOverview = false;
         ShowLayers   = false;

         CtrlLayers.OnChangeLayersFrame();

         ShowLayers   = StartupInfo.LayersIsVisible;
         ShowOverview = StartupInfo.OverviewIsVisible;
     }

     // Start of the start-phase window used by windowLostFocus to swallow focus losses to plugin
     // frames.
     MainExtension.StartTime = (new Date()).getTime();

     // Stored sizes and positions are applied only after all panels exist; null values leave each
     // panel's defaults.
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
         // Embedded starts place the root panel in the host frame; standalone starts put it into
         // this frame and show it.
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
         // The timer fires every 512 ms and calls MainExtension.OnCheckJobs on the event thread;
         // it runs only if CheckJobs is true.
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
    	// Settings are saved after the window is released, then exit listeners are notified;
    	// System.exit follows, so closing this frame ends the whole program.
    	super.dispose();

		//-------------------------------------------------------------------------------------------------------------
		// Persönliche Settings sichern
		//-------------------------------------------------------------------------------------------------------------
    	SaveSettings (false);

    	//-------------------------------------------------------------------------------------------------------------
    	// Schnittstelle informieren (NOTIFY_EXIT)
    	//-------------------------------------------------------------------------------------------------------------
    	MainInterface.NotifyExitListeners();

    	System.exit (0);
    } // public void dispose()

//*****************************************************************************************************************************************************
// Focus

@Override
public void windowLostFocus(WindowEvent e) {
  // During the start slot, losing focus to a window whose class name ends with the plugin frame
  // suffix triggers RegainFocus later on the event thread. The map is repainted on every focus
  // loss.
  if (!MainExtension.GetBrowserFrameState()) {
    long Now = new java.util.Date().getTime();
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
  UpdateView();
}

/**
 * Gaining focus needs no action; only focus loss is handled.
 */
@Override
public void windowGainedFocus(WindowEvent e) {
}

// Focus
//*****************************************************************************************************************************************************
// Image Preparations:

  private void SetTitleAndIcons() {
    // Without a Symbol property the built-in icons are used. Otherwise the symbol is loaded from
    // the code base, and a second icon is tried with "2" inserted before the extension, so
    // "logo.png" also loads "logo2.png". The title defaults to the ident string plus the area
    // name.
    String          Symbol  = DefProps.getProperty("Symbol");
    String          Title   = DefProps.getProperty("Title");
    ArrayList       IconList = new ArrayList();
    if (Symbol == null) {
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


  /**
   * Returns "" when the clipboard is empty, holds no text, or cannot be read; never null.
   */
  public static String ClipboardGetText() {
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


  /**
   * Failures to reach the system clipboard are only logged.
   */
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
    // The dialog is prefilled with the previous user from the home properties. Any close status
    // other than 1 throws, which aborts startup. A changed user name is saved back; a non-default
    // user lacking the Impersonate right is told so and falls back to the default account.
    CDlgLogon         DlgLogon;
    String            PreviousUser = "";
    String            Prop;

    if (HomeProps != null) {
      if ((Prop = HomeProps.getProperty("PreviousUser")) != null)
        PreviousUser = Prop;
      }
    DlgLogon = new CDlgLogon(this, "Benutzer Anmeldung", PreviousUser, DefProps.getProperty("DomainPrefix"));
    DlgLogon.setVisible(true);
    if (DlgLogon.DlgExt.CloseStatus != 1)
      throw new Exception("Logon authentication failure."); // Wenn an dieser Stelle nicht abgebrochen wird, sind wir bereits eingeloggt

    if (HomeProps != null && PreviousUser.compareTo(DlgLogon.GetValidUser()) != 0) {
      HomeProps.setProperty("PreviousUser", DlgLogon.GetValidUser());
      StoreProperties(HomeProps, HomePropsPath(MainExtension.BaseDir));
      }
    System.err.println("Benutzer '" + GetUsername() + (CheckUserRight(HighFlyer) ? "' mit Sonderstatus" : "'") + " angemeldet.");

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
    // With DefaultUsr configured the comparison ignores case; without it only the exact name
    // "default" counts.
    String Usr = DefProps.getProperty("DefaultUsr");
    if (Usr != null) {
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
    // Runs only when both DefaultUsr and DefaultPwd are non-empty; a failed check leaves the
    // current user unchanged and prints nothing.
    if (DefProps != null) {
      String Usr = "", Pwd = "";
      String Cnf;

      if ((Cnf = DefProps.getProperty("DefaultUsr")) != null && Cnf.length() > 0)
        Usr = Cnf;

      if ((Cnf = DefProps.getProperty("DefaultPwd")) != null && Cnf.length() > 0)
        Pwd = Cnf;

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
    // A leading ']' means the item is hidden for group members (returns false), '[' or no prefix
    // means it is shown only for members (returns true). The prefix is removed from Group.Text;
    // "]Gast" returns false and leaves "Gast".
    boolean Show4Group = true;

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
  // UserGroups must start and end with a comma, so ",A,B," matches "B" but never a group name that
  // merely contains it.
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
  // Each right in UserRights is enclosed in char 255 on both sides, so only whole right names
  // match.
  if (UserRights == null)
    return false;
  else
    return (UserRights.indexOf('\u00ff' + Right + '\u00ff') >= 0);
  }

//*****************************************************************************************************************************************************
// Properties Handling:

public Properties LoadProperties(InputStream PropStream) {
  // Returns null on any failure; the stream is closed in both cases, so callers must not reuse it.
  Properties        Result = null;

  try {
    Properties      Props = new Properties();

    // Returns null on any load failure; the stream is closed whether loading succeeded or not.
    try { Props.load(PropStream); }
    finally { PropStream.close(); }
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
  // Returns a new String instance with the base path's content.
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
  // The separator is a backslash when the base path contains one after its first character,
  // otherwise a slash. For BasePath "C:\x", prefix "display" and base name "app" the result is
  // "C:\x\display_app.properties".
  char              ds = MainExtension.BasePath.lastIndexOf('\\') > 0 ? '\\' : '/';

  return MainExtension.BasePath + ds + Prefix + "_" + MainExtension.BaseName + ".properties";
  }

// Properties Handling:
//*****************************************************************************************************************************************************
// General Functions:

protected void OnBlendWithLayers(Object[] ObjectInfo, CGeoShape Origin) {
  // If an intersection is running, the user must confirm cancelling it; "Nein" returns without
  // change. The running thread is then stopped, the layer dialog is shown, and a new blend thread
  // starts only when at least one layer is chosen.
  try {
    if (BlendState.BlenderThread != null) {
      Object[] Options = { "Ja", "Nein" };
      String   Msg     = "Eine Überschneidung ist noch aktiv.\r\n\r\n" +
                         "Wollen Sie diese Bearbeitung abbrechen?";

      if (JOptionPane.showOptionDialog(GetToplevelFrame(), Msg,
                                       "Abbruchbestätigung", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                       null, Options, Options[1]) != JOptionPane.YES_OPTION)
        return;
      }
    if (BlendState.BlenderThread != null)
      new StopThread(BlendState.BlenderThread);

    CDlgLayerSet DlgLayerSel = CtrlImage.Blender.OnSelLayers(MainInterface, BlendState.BlendLayers, true,
                                                             "Themen für die Überschneidung wählen", false);
    if (DlgLayerSel.GetCloseStatus() == 1) {
      BlendState.OriginObject = ObjectInfo;
      BlendState.BlendOrigin  = Origin;
      BlendState.BlendLayers = DlgLayerSel.GetSelectedLayers();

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

/**
 * Passes the module to the feature info panel so it can set up its owner button.
 */
protected void InitAlbOwner(IExternModule Module) {
  CtrlFeatureInfo.InitOwnerButton(Module);
  }


/**
 * Gives resize weight 1.0 to the overview side when the overview image is taller than Height, else
 * 0.0 so extra space goes to the layer tree; a null size counts as not taller.
 */
protected void AdjustOvrResize(Dimension ImgSize, int Height) {
  boolean   Top = false;

  if (ImgSize != null) {
    Top = ImgSize.height > Height;
    }
  if (TreePane != null)
    TreePane.setResizeWeight(Top ? 1.0 : 0.0);
  }


/**
 * Returns null when no defaults are loaded or the key is absent.
 */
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
  // Manager owned by the image control; WMS connection properties are resolved through it.
  return CtrlImage.ConnPropsMan;
  }

/**
 * Service alias chosen in ReadConfig: the GeoService setting, or StdServer when none is set.
 */
public String GetStdGeoService() {
  return GeoService;
  }


/**
 * A WebService value with "//" is used as is. Otherwise everything of the code base up to the
 * first '/' after "//" is kept and WebService appended; with no "//" in the code base, localhost
 * is used as host.
 */
public String GetWebService() {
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
  // Only forwards to the image control, which performs the request.
  return CtrlImage.GeoAlphaData(GeoService, GeoParam, GeoPost);
  }


/**
 * Let the feature info control obtain the ALB Flur IDs
 */
  protected void GetAlbFlurIDs() {
    // Forwards so the feature info panel can obtain the ALB Flur IDs.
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
    // Names starting with '§' are WMS connections and give type 1 if the connection exists; names
    // starting with '!' are local connections and give 3. Other names are asked from the server,
    // whose "TypeOK: " line yields 1 for ogc and 2 for arst. Only results other than -1 are
    // cached.
    int         Result = -1;
    String      Type;

    if ((Type = GeoType.getProperty(ServiceName)) == null) {
      try {
        if (IsDiagMode())
          System.err.println("GetGeoServiceType:  ServiceName = " + ServiceName);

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

	// Read the WMS capabilities
	//

	protected TableModel GetWmsCapabilities(Properties WmsProps) {
		// Downloads GetCapabilities of a WMS connection, stores service, CRS, axis order and
		// format information into WmsProps, and returns one table row per usable layer. Errors are
		// shown later on the event thread; the returned model is empty when no layer uses the
		// internal coordinate system.
		String Auth = null;
		String Url;
		String Crs = null;
		String Error = null;
		Document DomDoc;
		DefaultTableModel Layers;
		Node Root;
		Node Node;
		Node Map = null;
		Node Info = null;
		NodeList List;
		NodeList Nodes;
		NodeList Items;
		NodeList Layer;
		NamedNodeMap Attr;
		String NodeName;

		// Collect the layers in a new table model
		//
		Auth = WmsProps.getProperty("WmsAuthCred");
		// Six columns, filled by ParseWmsLayer: title, name, queryable, abstract, minimum and
		// maximum scale denominator.
		Layers = new DefaultTableModel(0, 6);

		try {
			// Download the WMS capabilities
			//
			Url = WmsProps.getProperty("WmsUrl");
			// The request parameters are added with '&' when the URL already has a query part,
			// else with '?'.
			Url += ((Url.indexOf('?') > 0) ? "&" : "?") + "service=WMS&request=GetCapabilities";
			URL Resource = new URL(Url);
			URLConnection Connection = Resource.openConnection();
			Connection.setUseCaches(false);
			// The stored credential is sent as the value of a Basic authorization header.
			if (Auth != null)
				Connection.addRequestProperty("Authorization", "Basic " + Auth);
			InputStream InStream = Connection.getInputStream();
			if (InStream == null)
				MessageBox("GetWmsCapabilities: Der Server hat die Verbindung unterbrochen.", JOptionPane.ERROR_MESSAGE);
			DomDoc = Xml2Dom(InStream);
			if (DomDoc == null)
				MessageBox("GetWmsCapabilities: Das Xml Dokument konnte nicht eingelesen werden.", JOptionPane.ERROR_MESSAGE);

			// Get the root element, or the last top level node if there is none
			//
			for (Node = DomDoc.getFirstChild(); Node.getNodeType() != Node.ELEMENT_NODE && Node.getNextSibling() != null; Node = Node.getNextSibling()) {
			}
			// Root is the first element child of the document, or the last top-level node if none
			// is an element.
			Root = Node;
			NodeName = Root.getNodeName();
			// For an exception report the message includes the request URL, the code attribute if
			// present and the text of the first ServiceException.
			if (NodeName.compareTo("ServiceExceptionReport") == 0) {
				Error = "GetWmsCapabilities: Der Server hat einen Fehler ohne Beschreibung zurückgegeben.";
				List = ((Element) Root).getElementsByTagName("ServiceException");
				if (List.getLength() > 0) {
					Root = List.item(0);
					String Text = Root.getTextContent();
					Error = "GetWmsCapabilities: Beim Auruf von\n" + Url + "\nist folgender Fehler aufgetreten:\n";
					if ((Node = Root.getAttributes().getNamedItem("code")) != null)
						Error += Node.getNodeValue() + " => ";
					Error += Text;
				}
			}

			// Check the Xml document
			//
			if (Error == null) {
				// Stale service keys from an earlier query are cleared before new values are
				// stored.
				WmsProps.remove("WmsAbstract");
				WmsProps.remove("WmsTitle");
				WmsProps.remove("WmsName");
				WmsProps.remove("WmsContactPerson");
				WmsProps.remove("WmsContactMail");
				WmsProps.remove("WmsContactTel");
				WmsProps.remove("WmsCrs");
				WmsProps.remove("ImgFormats");
				if (NodeName.compareTo("WMS_Capabilities") == 0 || NodeName.compareTo("WMT_MS_Capabilities") == 0) {

					// Get the WmsVersion number
					//
					String Text = Root.getAttributes().getNamedItem("version").getNodeValue();
					// Both capability root names are accepted; the version attribute becomes
					// WmsVersion.
					WmsProps.setProperty("WmsVersion", Text);
					List = Root.getChildNodes();
					int len = List.getLength();
					for (int idx=0; idx<len; idx++) {
						Node = List.item(idx);
						NodeName = Node.getNodeName();

						// Get Service information
						//
						if (Node.getNodeType() == Node.ELEMENT_NODE) {
							// Contact data is taken from the first matching descendant anywhere
							// under Service; Name, Title and Abstract only from direct children.
							if (NodeName.compareTo("Service") == 0) {
								String Name = null;
								String Title = null;
								String Abstract = null;
								Nodes = ((Element) Node).getElementsByTagName("ContactPerson");
								if (Nodes.getLength() > 0)
									WmsProps.setProperty("WmsContactPerson", Nodes.item(0).getTextContent());
								Nodes = ((Element) Node).getElementsByTagName("ContactVoiceTelephone");
								if (Nodes.getLength() > 0)
									WmsProps.setProperty("WmsContactTel", Nodes.item(0).getTextContent());
								Nodes = ((Element) Node).getElementsByTagName("ContactElectronicMailAddress");
								if (Nodes.getLength() > 0)
									WmsProps.setProperty("WmsContactMail", Nodes.item(0).getTextContent());
								Nodes = Node.getChildNodes();
								int cnt = Nodes.getLength();
								for (int nix=0; nix<cnt; nix++) {
									Node = Nodes.item(nix);
									NodeName = Node.getNodeName();
									if (NodeName.compareTo("Name") == 0)
										Name = Node.getTextContent();
									if (NodeName.compareTo("Title") == 0)
										Title = Node.getTextContent();
									if (NodeName.compareTo("Abstract") == 0)
										Abstract = Node.getTextContent();
								}
								if (Name != null)
									WmsProps.setProperty("WmsName", Name);
								if (Title != null)
									WmsProps.setProperty("WmsTitle", Title);
								if (Abstract != null)
									WmsProps.setProperty("WmsAbstract", Abstract);

								// Set the GeoService
								//
								String Service;
								// A GeoService already set is kept. Otherwise Name is used; Title
								// replaces it when Name is shorter than 8 characters and Title has
								// at least 8; the first word of Abstract wins when it is longer
								// still. Name "WMS", Title "Landkreis Karten" and Abstract "Topo"
								// give the Title.
								if ((Service = WmsProps.getProperty("GeoService")) == null) {
									int SvcLen = 0;
									if (Name != null) {
										Service = Name;
										SvcLen = Service.length();
									}
									if (Title != null && SvcLen < 8 && Title.length() >= 8) {
										Service = Title;
										SvcLen = Service.length();
									}
									int TxtLen;
									if (Abstract != null && (TxtLen = (Abstract.indexOf(' ') > 0) ? Abstract.indexOf(' ') : Abstract.length()) > SvcLen)
										Service = Abstract.substring(0, TxtLen);
									if (Service != null)
										WmsProps.setProperty("GeoService", Service);
								}
							}

							// Parse the capability nodes
							//
							if (NodeName.compareTo("Capability") == 0) {
								// Within Capability, Layer elements supply rows and CRS, and the
								// Request element supplies the GetMap and GetFeatureInfo nodes.
								Nodes = Node.getChildNodes();
								int cnt = Nodes.getLength();
								for (int nix=0; nix<cnt; nix++) {
									Node = Nodes.item(nix);
									NodeName = Node.getNodeName();
									if (Node.getNodeType() == Node.ELEMENT_NODE) {

										// Check if a Layer element
										//
										if (NodeName.compareTo("Layer") == 0) {
											// The top layer is parsed first, then every nested
											// Layer descendant; the first CRS found becomes WmsCrs
											// and later ones do not replace it.
											if ((Crs = ParseWmsLayer(Node, Layers, WmsProps)) != null)
												WmsProps.setProperty("WmsCrs", Crs);
											Layer = ((Element) Node).getElementsByTagName("Layer");
											int all = Layer.getLength();
											for (int lix=0; lix<all; lix++) {
												if ((Text = ParseWmsLayer(Layer.item(lix), Layers, WmsProps)) != null && Crs == null) {
													Crs = Text;
													WmsProps.setProperty("WmsCrs", Text);
												}
											}
											// Axis order is guessed from the value ranges of the
											// bounding box in the chosen CRS, with an EPSG:4326
											// box as a fallback.
											if (Crs != null) {
												Boolean Flip = null;
												Boolean LoLa = null;
												Items = ((Element) Node).getElementsByTagName("BoundingBox");
												int all1 = Items.getLength();
												for (int iix=0; iix<all1; iix++) {
													Node = Items.item(iix);
													Attr = Node.getAttributes();
													Node Box = null;
													if ((Node = Attr.getNamedItem("CRS")) != null)
														Box = Node;
													else
														if ((Node = Attr.getNamedItem("SRS")) != null)
														Box = Node;
													// Node holds the CRS or SRS attribute here, so Text
													// is the bounding box's coordinate system.
													if (Box != null && (Text = Node.getNodeValue()) != null) {
														if (Text.compareTo(Crs) == 0) {

															// Swap axis if neccessary
															//
															double minx = 0, maxx = 0, miny = 0, maxy = 0;
															try {
																minx = Double.parseDouble(Attr.getNamedItem("minx").getNodeValue());
															} catch (Exception ex) { }
															try {
																miny = Double.parseDouble(Attr.getNamedItem("miny").getNodeValue());
															} catch (Exception ex) { }
															try {
																maxx = Double.parseDouble(Attr.getNamedItem("maxx").getNodeValue());
															} catch (Exception ex) { }
															try {
																maxy = Double.parseDouble(Attr.getNamedItem("maxy").getNodeValue());
															} catch (Exception ex) { }
															
															// Set WmsFlipAxis for UTM32
															//
															if (CRS_Intern.EPSG == CGeoTrans.BaseUTM32) {
																// For EPSG:25832 an easting between 200000 and
																// 900000 with a northing between 4000000 and 7000000
																// means no flip, the swapped ranges mean flip; any
																// other CRS is tested with zone-prefixed eastings
																// between 31000000 and 34000000.
																if (Crs.compareTo("EPSG:25832") == 0) {
																	if (minx > 200000 && minx < 900000 && maxx > 200000 && maxx < 900000 &&
																			miny > 4000000 && miny < 7000000 && maxy > 4000000 && maxy < 7000000)
																		Flip = new Boolean(false);
																	else
																		if (minx > 4000000 && minx < 7000000 && maxx > 4000000 && maxx < 7000000 &&
																		miny > 200000 && miny < 900000 && maxy > 200000 && maxy < 900000)
																		Flip = new Boolean(true);
																} else {
																	if (minx > 31000000 && minx < 34000000 && maxx > 31000000 && maxx < 34000000 &&
																			miny > 4000000 && miny < 7000000 && maxy > 4000000 && maxy < 7000000)
																		Flip = new Boolean(false);
																	else
																		if (minx > 4000000 && minx < 7000000 && maxx > 4000000 && maxx < 7000000 &&
																		miny > 31000000 && miny < 340000000 && maxy > 31000000 && maxy < 340000000)
																		Flip = new Boolean(true);
																}
															}
															
															// Set WmsFlipAxis for GKK4
															//
															if (CRS_Intern.EPSG == CGeoTrans.BaseGKK4) {
																// For the GKK4 internal system, x between 4100000
																// and 4800000 with y between 5100000 and 5800000
																// means normal order, the swapped ranges mean
																// flipped.
																if (minx > 4100000 && minx < 4800000 && maxx > 4100000 && maxx < 4800000 &&
																		miny > 5100000 && miny < 5800000 && maxy > 5100000 && maxy < 5800000) {
																	Flip = new Boolean(false);
																	break;
																}
																if (minx > 5100000 && minx < 5800000 && maxx > 5100000 && maxx < 5800000 &&
																		miny > 4100000 && miny < 4800000 && maxy > 4100000 && maxy < 4800000) {
																	Flip = new Boolean(true);
																	break;
																}
															}
															// The first box in the chosen CRS decides; later
															// boxes are not examined.
															break;
														} else {
															
															// Allow geographic latitude and longitude
															//
															if (LoLa == null && Text.compareTo("EPSG:4326") == 0) {
																// For an EPSG:4326 box, a value above 90 cannot be a
																// latitude, so it shows which axis holds the
																// longitude; only the first such box is evaluated.
																double minx = 0, maxx = 0, miny = 0, maxy = 0;
																try {
																	minx = Double.parseDouble(Attr.getNamedItem("minx").getNodeValue());
																} catch (Exception ex) { }
																try {
																	miny = Double.parseDouble(Attr.getNamedItem("miny").getNodeValue());
																} catch (Exception ex) { }
																try {
																	maxx = Double.parseDouble(Attr.getNamedItem("maxx").getNodeValue());
																} catch (Exception ex) { }
																try {
																	maxy = Double.parseDouble(Attr.getNamedItem("maxy").getNodeValue());
																} catch (Exception ex) { }
																if (minx > 90 || maxx > 90)
																	LoLa = new Boolean(false);
																if (miny > 90 || maxy > 90)
																	LoLa = new Boolean(true);
															}
														}
													}
												}
												
												// Set the global WmsFlipAxis
												//
												if (Flip == null && LoLa != null)
													Flip = LoLa;
												// A WmsFlipAxis already present is never
												// overwritten, so a configured value wins over the
												// guess.
												if (Flip != null && WmsProps.getProperty("WmsFlipAxis") == null)
													WmsProps.setProperty("WmsFlipAxis", Flip.toString());
											}
										}

										// Get the GetMap and GetFeatureInfo nodes
										//
										if (NodeName.compareTo("Request") == 0) {
											// Only the first GetMap and GetFeatureInfo elements
											// are used.
											Items = ((Element) Node).getElementsByTagName("GetMap");
											if (Items.getLength() > 0)
												Map = Items.item(0);
											Items = ((Element) Node).getElementsByTagName("GetFeatureInfo");
											if (Items.getLength() > 0)
												Info = Items.item(0);
										}
									}
								}
								
								// Load all image formats
								//
								if (Map != null) {
									// Every format is followed by char 255, so "image/png" and
									// "image/jpeg" give two terminated entries.
									Text = "";
									Items = ((Element) Map).getElementsByTagName("Format");
									int cnt1 = Items.getLength();
									for (int iix=0; iix<cnt1; iix++) {
										Node = Items.item(iix);
										Text += Node.getTextContent() + '\377';
									}
									if (Text.length() > 0)
										WmsProps.setProperty("ImgFormats", Text);
								}
								
								// Load all info formats
								//
								if (Info != null) {
									Text = "";
									Items = ((Element) Info).getElementsByTagName("Format");
									int cnt1 = Items.getLength();
									for (int iix=0; iix<cnt1; iix++) {
										Node = Items.item(iix);
										Text += Node.getTextContent() + '\377';
									}
									if (Text.length() > 0)
										WmsProps.setProperty("InfoFormats", Text);
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// A message with HTTP status 401 asks for credentials; other failures name the
			// exception class.
			String Text = e.getMessage();
			if (Text != null) {
				if (Text.indexOf("HTTP response code: 401") > 0)
					Error = "GetWmsCapabilities: Der Service verlangt eine Benutzer Authentifizierung.\n=> Bitte geben Sie Name und Passwort ein.";
				else
					Error = "GetWmsCapabilities " + e.getClass().getName() + " error: " + Text;
			}
			e.printStackTrace();
		}

		// Check if no CRS was found
		//
		if (Error == null && Crs == null && Layers.getRowCount() > 0) {
			Error = "GetWmsCapabilities: Der Service unterstützt das interne Koordinatensystem nicht.";
			Layers.setRowCount(0);
		}

		// Display errors
		//
		if (Error != null) {
			final String ErrorMsg = Error;
			// The error dialog is posted to the event thread, because this method also runs on
			// reader threads.
			SwingUtilities.invokeLater(
					new Runnable() {
						@Override
						public void run() {
							MessageBox(ErrorMsg, JOptionPane.ERROR_MESSAGE);
						}
					} );
		}

		return Layers;
	}

	// Parse one Layer Node
	//

	private String ParseWmsLayer(Node Node, DefaultTableModel Layers, Properties WmsProps) {
		// Collects one layer's direct children: CRS or SRS, name, title, abstract, scale limits
		// and the first legend URL. A row is added only when name and title are both non-empty;
		// the return value is this layer's CRS, or null.
		String LegUrl = "";
		String Name = null;
		String Title = null;
		String Abstract = null;
		String Crs = null;
		double ScaleMin = 0;
		double ScaleMax = 0;
		// ScaleHint values are divided by 0.00028 times the square root of 2 (about 0.000396). A
		// hint of 1 gives a minimum of ceil(2525.4) = 2526 and a maximum of floor(2525.4) = 2525.
		double hint = 0.00028 * Math.sqrt(2);
		boolean Queryable = false;
		Node Child;
		NodeList Children;
		NodeList Items;
		NamedNodeMap Attr;
		String NodeName;
		String Txt;

		Attr = Node.getAttributes();
		Children = Node.getChildNodes();
		int len = Children.getLength();
		for (int idx=0; idx<len; idx++) {
			Child = Children.item(idx);
			NodeName = Child.getNodeName();
			if (NodeName.compareTo("CRS") == 0 || NodeName.compareTo("SRS") == 0)
				if ((Txt = Child.getTextContent()) != null) {
					Txt = Txt.toUpperCase();
					// The exact internal EPSG code always wins; the alias codes 31494 and 25832
					// are taken only if no CRS was set before.
					if (CRS_Intern.EPSG == CGeoTrans.BaseGKK4) {
						if (Txt.compareTo("EPSG:" + CGeoTrans.BaseGKK4) == 0)
							Crs = Txt;
						if (Txt.compareTo("EPSG:31494") == 0 && Crs == null)
							Crs = Txt;
					}
					if (CRS_Intern.EPSG == CGeoTrans.BaseUTM32) {
						if (Txt.compareTo("EPSG:" + CGeoTrans.BaseUTM32) == 0)
							Crs = Txt;
						if (Txt.compareTo("EPSG:25832") == 0 && Crs == null)
							Crs = Txt;
					}
				}
			if (NodeName.compareTo("Name") == 0)
				if ((Txt = Child.getTextContent()) != null)
					Name = Txt;
			if (NodeName.compareTo("Title") == 0)
				if ((Txt = Child.getTextContent()) != null)
					Title = Txt;
			if (NodeName.compareTo("Abstract") == 0)
				if ((Txt = Child.getTextContent()) != null)
					Abstract = Txt;
			// A minimum of 0 is accepted, a maximum only when positive; unparsable text leaves the
			// earlier value.
			if (NodeName.compareTo("MinScaleDenominator") == 0)
				if ((Txt = Child.getTextContent()) != null) {
					double Val = -1;
					try {
						Val = Double.parseDouble(Txt);
					} catch (Exception ex) { }
					if (Val >= 0)
						ScaleMin = Val;
				}
			if (NodeName.compareTo("MaxScaleDenominator") == 0)
				if ((Txt = Child.getTextContent()) != null) {
					double Val = -1;
					try {
						Val = Double.parseDouble(Txt);
					} catch (Exception ex) { }
					if (Val > 0)
						ScaleMax = Val;
				}
			if (NodeName.compareTo("ScaleHint") == 0) {
				NamedNodeMap Hint = Child.getAttributes();
				if ((Child = Hint.getNamedItem("min")) != null && (Txt = Child.getNodeValue()) != null) {
					double Val = -1;
					try {
						Val = Double.parseDouble(Txt);
					} catch (Exception ex) { }
					if (Val > 0)
						ScaleMin = Math.ceil(Val / hint);
				}
				if ((Child = Hint.getNamedItem("max")) != null && (Txt = Child.getNodeValue()) != null) {
					double Val = -1;
					try {
						Val = Double.parseDouble(Txt);
					} catch (Exception ex) { }
					if (Val > 0)
						ScaleMax = Math.floor(Val / hint);
				}
			}
			// Only the first Style that yields a legend URL is used; later styles are skipped once
			// LegUrl is set.
			if (LegUrl.length() == 0 && NodeName.compareTo("Style") == 0) {
				Items = ((Element) Child).getElementsByTagName("LegendURL");
				if (Items.getLength() > 0) {
					Items = ((Element) Items.item(0)).getElementsByTagName("OnlineResource");
					if (Items.getLength() > 0)
						LegUrl = ((Element) Items.item(0)).getAttribute("xlink:href");
				}
			}
		}

		// Check the queryable attribute
		//
		if ((Node = Attr.getNamedItem("queryable")) != null && (Txt = Node.getNodeValue()) != null && Txt.length() > 0 && Txt.charAt(0) == '1')
			Queryable = true;

		// Add the layer if it has a name and a title
		//
		if (Name != null && Title != null && Name.length() > 0 && Title.length() > 0) {
			// Row layout must match MakeLayerInfo and FindLayerIndex, which read title from column
			// 0, name from 1, queryable from 2, abstract from 3 and scales from 4 and 5.
			Object[] Item = new Object[6];
			Item[0] = Title;
			Item[1] = Name;
			Item[2] = new Boolean(Queryable);
			Item[3] = (Abstract == null) ? "" : Abstract;
			Item[4] = new Double(ScaleMin);
			Item[5] = new Double(ScaleMax);
			Layers.addRow(Item);
			// Legend URLs are stored per layer name in the connection properties.
			if (LegUrl.length() > 0)
				WmsProps.put("LegendURL-" + Name, LegUrl);
		}
		return Crs;
	}

  //-----------------------------------
  // Service Properties, Default Keywords, Service-Tag
  //-----------------------------------
  protected Properties GetServiceProperties(String ServiceName)
  {
    // Names starting with '§' are WMS connections and never load a file. Others are loaded from
    // the code base once and cached; a failed load is not cached and is retried on the next call.
    Properties ServiceProps = null;
    if (!ServiceName.startsWith("\u00a7"))
    {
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

  protected String GetServiceProperty(Properties ServiceProps, String Key)
  {
    // When the service file lacks the key, fixed defaults apply for a few keys; any other missing
    // key gives "" rather than null, so callers can compare without a null check.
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

  /**
   * Convenience form that first loads or reuses the service's property file.
   */
  protected String GetServiceProperty(String ServiceName, String Key)
  {
    return GetServiceProperty(GetServiceProperties(ServiceName), Key);
  }

  /**
   * Returns field Index of a string split by Tag, or "" when the field is missing or empty. A
   * final separator is added if missing. GetTag(1, "a;b;c", ';') yields "b"; GetTag(1, "a;;c",
   * ';') yields "", so callers looping until "" stop at the first empty field.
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
    // User and password joined by char 255, the same delimiter the server request uses in
    // CheckUser.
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
   * Returns "" when no HeightService is configured or it is empty.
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
    // Local services ('!') ask the local library; others parse MaxRecordCount from their service
    // file. A missing key gives "", which fails to parse, so the result stays -1 for no limit.
    int MaxRecordCount = -1;  /* no record limit */
    try
    {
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
    // Menu ids match the coordinate types of ShowPosition: 0 GKK, 1 and 2 the zone copies, 3 UTM,
    // 4 the UTM zone copy, 5 and 6 geographic. Unknown ids give null.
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
    // The single-pass loop only lets break leave the if chain. Besides the primary codes, 25832,
    // 25833 and 31494 are accepted as aliases; an unknown code returns null.
    CGeoTrans.ProjectedCoordinateSystem PCS_Dest=null;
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

  public CGeoShape TransformCRS(CGeoShape GeoShape, int DestinationEPSG, boolean NonInteractive)
  {
    // For a 25832 or 25833 source mapped to a UTM system the bias is zone times 1000000, so zone
    // 33 gives 33000000; a 25832 or 25833 destination gets the negated value. Unless
    // non-interactive, the user confirms first; cancelling or an unknown system returns null.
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
    // Builds a range test plus single extra codes: with start 162000, stop 163000 and one extra
    // code 171000, field G gives "G >= 162000 and G < 163000 or G = 171000".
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
    // Uses the first three characters of both bounds, so 162000 and 163000 give the range 162 to
    // 163.
    String Where = "("+LkrField+" >= "+MainExtension.GkzStart.substring(0, 3)+" and "+LkrField+" < "+MainExtension.GkzStop.substring(0, 3)+")";
    return Where;
  }

  //-----------------------------------
  // Panels
  //-----------------------------------
  protected Component GetMapComponent()
  {
    // Component that shows the map; UpdateMainTools gives it focus for key events.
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
      int Idx = Url.indexOf(" => ");
      if (Idx > 0) return Url.substring(Idx+4);
    }
    return "";
  }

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
    // Converts the click to screen coordinates and, when the popup would overflow the desktop to
    // the right or bottom, moves it left or up by its own size. With desktop width 1920, x at 1800
    // and a 200 pixel menu, x becomes 1600. The result is relative to the clicked component.
    Rectangle Desktop = CMainExtension.GetDesktopBounds();
    Point Org = Evt.getComponent().getLocationOnScreen();
    Point Pos = new Point(Evt.getPoint());
    Pos.translate(Org.x, Org.y);

    // Groesse des Popup ermitteln
    int PdX, PdY;
    if ((PdX = PopMenu.getSize().width) < 1) PdX = PopMenu.getPreferredSize().width;
    if ((PdY = PopMenu.getSize().height) < 1) PdY = PopMenu.getPreferredSize().height;

    // Gefahr, dass Popup ins Desktop laeuft?
    if (Pos.x + PdX > Desktop.x + Desktop.width) PdX *= -1;
    else PdX = 0;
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
    // Sixteen comma-separated fields: overview docked size, image size, docked and visible flags,
    // location; then layers docked size, floating size, docked and visible flags, location.
    // OpenSettings reads them back by these positions.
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
    // The current tool, never null.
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
    // The area popup is the measure popup of the menu.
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
   * True only when the property exists and equals OFF in any case; a missing property counts as
   * not off.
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

  /**
   * True only when the property exists and equals ON in any case.
   */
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
   * Looks up a setting in three tiers: start parameter, then personal settings when UserSettings
   * is on, then defaults. Personal values come from LonProps while it exists, otherwise from a
   * server or local read. A stored PreView containing "0,0" counts as unset.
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
        if ((Setting = (MainExtension.LonProps != null ? (String)MainExtension.LonProps.get(Key) : ReadUserProperty("Ris", Key, null)))!=null)
        {
          if (Key.compareTo("PreView")==0)
          {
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

  /**
   * The main interface looks up the filter module for the service.
   */
  public IExternModule GetFilterModule(String GeoService)
  {
    if (IsDiagMode()) System.out.println("GetFilterModule: looking for Filter Service '"+GeoService+"'.");
    return MainInterface.GetFilterModule(GeoService);
  }

  /**
   * When a service's InfoDefault names the service itself, the image control handles selection;
   * otherwise the main interface supplies the module. Without a service file InfoDefault is
   * StdServer.
   */
  public IExternModule GetSelectionModule(String GeoService)
  {
    if (IsDiagMode()) System.out.println("GetSelectionModule: looking for InfoDefault Value ("+GetServiceProperty(GeoService, "InfoDefault")+") of GeoService '"+GeoService+"', and when equal is ROSA. ");
    if (GeoService.compareTo(GetServiceProperty(GeoService, "InfoDefault"))==0)
    {
      if (IsDiagMode()) System.out.println("GetSelectionModule: ROSA Module for "+GeoService+" identified.");
      return CtrlImage;
    }
    return MainInterface.GetSelectionModule(GeoService);
  }


	/**
	 * True when settings are stored in the local home properties rather than on the server.
	 */
	public boolean HasUserProps()
	{
		return this.UsrProps != null;
	}
	
	public boolean HasMarkRect()
	{
		return this.CtrlImage.HasMarkRect();
	}
	
	public Image GetMapImage(boolean Translucent)
	{
		return this.CtrlImage.GetMapImage(Translucent);
	}

	protected Image[] GetMapImageArray(TreeLayerInfo LayerInfo, CRect GeoRect, Dimension ImageSize)
	{
		return this.CtrlImage.GetMapImageArray(LayerInfo, GeoRect, ImageSize);
	}
	
	public boolean IsMapUpdating()
	{
		return this.CtrlImage.IsMapUpdating();
	}
	
	public boolean IsLayerVisible(String MapLayerName)
	{
		return this.CtrlLayers.IsLayerVisible(MapLayerName);
	}
	
	public boolean IsLayerExistent(String MapLayerName)
	{
		return this.CtrlLayers.IsLayerExistent(MapLayerName);
	}
	
	/**
	 * True for both log and out modes.
	 */
	public boolean IsDiagMode()
	{
		if (this.DiagMode > 0)
		  return true;
		else
      return false;
	}
	
	public boolean IsMarkingMode()
	{
		return this.CtrlFeatureInfo.IsMarkingMode();
	}
	
	/**
	 * Returns null for a usable name, else the message. Canonicalising throws for names the file
	 * system rejects, and names containing a quote, '<' or '>' are rejected explicitly.
	 */
	public String IsValidPathName(String PathName)
	{
		String Error = null;
		
		try
		{
		  File TestFile = new File(PathName);
		  String Name = TestFile.getCanonicalPath();
		  Name = TestFile.getName();
		  if ((Name.indexOf('\"') >=0) || (Name.indexOf('<') >=0) || (Name.indexOf('>') >=0))
		    throw new IOException();
		}
		catch (Throwable ex)
		{
			Error = "Der Dateiname enthält ungültige Zeichen (z.B. < | \\ > : \" * ?)"; 
		}
  	return Error;
	}
	
	/**
	 * True only for Diag=out, which also logs every URL opened by UrlStream.
	 */
	public boolean IsVerboseMode()
	{
		if (this.DiagMode==2)
		  return true;
		else
      return false;
	}
	
	/**
	 * Delegates to MainExtension, which tracks the active window.
	 */
	public boolean IsActiveWindow()
	{
		return this.MainExtension.IsActiveWindow();
	}
	
	/**
	 * Needs a non-empty address connection; a SearchAdr property may add a group rule using the
	 * CheckForGroup prefixes. Without that property the search is enabled.
	 */
	public boolean IsAdrSearchEnabled()
	{
		if (this.GetAdrConnect().length() > 0)
		{
			// Check for group entry
		  String Prop = this.DefProps.getProperty("SearchAdr");
			if (Prop!=null && Prop.length() > 0)
			{
				CStringBox Group = new CStringBox(Prop);
				boolean Show4Group = this.CheckForGroup(Group);
			  if (this.CheckUserGroup(Group.Text))
			  {
			  	if (!Show4Group)
            {
            System.err.println("AdrSearch disabled! User is in Group " + Group.Text + ".");
          	return false;
            }
			  }
			  else
			  {
			  	if (Show4Group)
            {
            System.err.println("AdrSearch disabled! User is not in Group " + Group.Text + ".");
          	return false;
            }
			  }
			}
		  return true;
		}
		return false;
	}
	
	/**
	 * Same rule as the address search, with the cadaster connection and the SearchFlst property.
	 */
	public boolean IsFlstSearchEnabled()
	{
		if (this.GetDfkConnect().length() > 0)
		{
			// Check for group entry
		  String Prop = this.DefProps.getProperty("SearchFlst");
			if (Prop!=null && Prop.length() > 0)
			{
				CStringBox Group = new CStringBox(Prop);
				boolean Show4Group = this.CheckForGroup(Group);
			  if (this.CheckUserGroup(Group.Text))
			  {
			  	if (!Show4Group)
            {
            System.err.println("FlstSearch disabled! User is in Group " + Group.Text + ".");
          	return false;
            }
			  }
			  else
			  {
			  	if (Show4Group)
            {
            System.err.println("FlstSearch disabled! User is not in Group " + Group.Text + ".");
          	return false;
            }
			  }
			}
		  return true;
		}
		return false;
	}
	
	/**
	 * Same rule as the address search, with the cadaster connection and the SearchDfk property.
	 */
	public boolean IsDfkSearchEnabled()
	{
		if (this.GetDfkConnect().length() > 0)
		{
			// Check for group entry
		  String Prop = this.DefProps.getProperty("SearchDfk");
			if (Prop!=null && Prop.length() > 0)
			{
				CStringBox Group = new CStringBox(Prop);
				boolean Show4Group = this.CheckForGroup(Group);
			  if (this.CheckUserGroup(Group.Text))
			  {
			  	if (!Show4Group)
            {
            System.err.println("DfkSearch disabled! User is in Group " + Group.Text + ".");
          	return false;
            }
			  }
			  else
			  {
			  	if (Show4Group)
            {
            System.err.println("DfkSearch disabled! User is not in Group " + Group.Text + ".");
          	return false;
            }
			  }
			}
		  return true;
		}
		return false;
	}
	
	/**
	 * A missing property means disabled.
	 */
	public boolean IsUserEnabledFor(String RightProperty)
	{
		return this.IsUserEnabledFor(RightProperty, false);
	}
	
	/**
	 * A property with a group rule decides by membership as in CheckForGroup. Without the property
	 * NoPropReturn is returned, and a message is printed only when that result is false.
	 */
	public boolean IsUserEnabledFor(String RightProperty, boolean NoPropReturn)
	{
		String Prop = this.DefProps.getProperty(RightProperty);
		if (Prop!=null && Prop.length() > 0)
		{
			CStringBox Group = new CStringBox(Prop);
			boolean Show4Group = this.CheckForGroup(Group);
		  if (this.CheckUserGroup(Group.Text))
		  {
		  	if (!Show4Group)
          {
          System.err.println(RightProperty + " disabled! User is in Group " + Group.Text + ".");
        	return false;
          }
		  }
		  else
		  {
		  	if (Show4Group)
          {
          System.err.println(RightProperty + " disabled! User is not in Group " + Group.Text + ".");
        	return false;
          }
		  }
		  return true;
		}
	  if (!NoPropReturn)
      System.err.println(RightProperty + " disabled! (Property not defined).");
		return NoPropReturn;
	}
	
	/**
	 * Same char 255 delimited search as CheckUserRight, but over rights configured on the server.
	 */
	public boolean IsConfiguredRight(String Right)
	{
		return this.ConfRights.indexOf('\u00ff' + Right + '\u00ff') >= 0;
	}
	
	// Reset markerpath
	public void ResetMarkerPath()
	{
		this.CtrlImage.ResetMarkerPath();
	}

	// Reset mark rectangle
	public void ResetMarkRect()
	{
		this.CtrlImage.ResetMarkRect();
	}

  /**
   * The snapper is always stopped first. It restarts only with the area tool active, measure
   * snapping on and at least one snap layer editable; clearing the last sector forces a fresh snap
   * load.
   */
  private void CheckSnapUpdate()
  {
    this.CtrlImage.StopSnapper();
    if ((this.ActiveTool == this.ToolArea) && this.MainExtension.GetMeasureSnap())
    {
      boolean EditSnap = false;
      Enumeration Layers = this.CtrlImage.SnapState.SnapSelLayers.elements();
      while (Layers.hasMoreElements())
      {
        if (((CLayerInfo) Layers.nextElement()).Editable)
        {
          EditSnap = true;
          break;
        }
      }
      if (EditSnap)
      {
        this.CtrlImage.SnapState.LastSnapSector = null;
        this.CtrlImage.CheckSnapUpdate();
      }
		}
 	}

  /**
   * Leaving the area tool hides the measure dialog. Entering it creates the dialog and its CArea
   * on first use, shows it and gives the map focus so key events reach it.
   */
  private void UpdateMainTools(IExternTool OrgTool, IExternTool NewTool)
  {
	  // Deselect old
		if (OrgTool == this.ToolArea)
		{
			if (this.CtrlImage.DlgMeasures != null)
				this.CtrlImage.DlgMeasures.setVisible(false);
		}
		
		// Select new
		if (NewTool == this.ToolArea)
		{
			if (this.CtrlImage.DlgMeasures == null)
      {
        this.CtrlImage.DlgMeasures = new CDlgMeasures(this, this.CtrlImage.MeasureState, "Messungen");
        this.CtrlImage.Mess = new CArea(this.GetInternEPSG(), this.CtrlImage.DlgMeasures);
      }
			this.CtrlImage.DlgMeasures.setVisible(true);
			Component MapComponent = this.GetMapComponent();
			if (MapComponent != null)
				MapComponent.requestFocus(); // Enable Key-Events for the map
		}
	}
	
  /**
   * Acts only when the tool changes. The new tool is set first, so the old tool learns the id of
   * its successor; then dialogs, snapper and cursor are updated.
   */
  public void SetActiveTool(IExternTool NewTool)
  {
  	if (NewTool==null)
  		NewTool = this.ToolNull;
  	if (NewTool != this.ActiveTool)
    { // Only if tool has changed
  		IExternTool OrgTool = this.ActiveTool;// Memorize old tool
  		this.ActiveTool = NewTool; // Set new tool
		  this.UpdateMainTools(OrgTool, NewTool); // Activate the corresponding tool
  	  OrgTool.setDeselected(this.ActiveTool.getToolID()); // Propagate deselection
      this.CheckSnapUpdate();
      this.UpdateView(); // Update the image pane with the new cursor (Selected Tool has changed)
    }
  }
  
	/**
	 * The toolbar releases its button for the previous tool.
	 */
	public void SetToolDeselected(String NewActiveToolID)
	{
	  this.MainToolbar.SetToolDeselected(NewActiveToolID); // Individual handling of Tool deselection for Buttontoolbar
	}
	
  /**
   * No-op before the toolbar exists, which is the case during early startup.
   */
  public void SetButtonUIState(String ButtonID, boolean Selected)
  {
  	if (this.MainToolbar != null) // Set button state in toolbar without propagation
  	  this.MainToolbar.SetButtonUIState(ButtonID, Selected);
  }

	public void SetFileDirectory(String Dir)
	{
		this.MainExtension.FileDir = Dir;
	}

	/**
	 * The control is updated before the menu, so the menu reflects the stored value.
	 */
	public void SetCoordType(int CoordinateType)
	{
		if (CoordinateType != this.CtrlImage.GetCoordType())
		{ // Erst die ControlImage-Eigenschaft setzen, dann die Anzeige im MenuItem
       this.CtrlImage.SetCoordType(CoordinateType); // CoordType im Control setzen
       this.MainMenu.UpdateCoordTypeMenus(CoordinateType);
		}
	}

	public void SetEnabledMessEnd(boolean enabled)
	{
		this.MainMenu.SetEnabledMessEnd(enabled);
	}

	public void SetEnabledMessRing(boolean enabled)
	{
		this.MainMenu.SetEnabledMessRing(enabled);
	}

	public void SetStrokeWidth(int StrokeWidth)
	{
		this.CtrlImage.SetStrokeWidth(StrokeWidth);
	}

	public void SetStatusbarText(String Text, int Pane)
	{
	  if (this.MainStatusbar != null)
	  	this.MainStatusbar.SetStatusbarText(Text, Pane);
	}
	
	public void SetHeightPaneVisible(boolean Visible)
	{
	  if (this.MainStatusbar != null)
	  	this.MainStatusbar.SetHeightVisible(Visible);
	}
	
	public boolean IsHeightPaneVisible()
	{
	  if (this.MainStatusbar != null)
	  	return this.MainStatusbar.IsHeightVisible();
	  else
      return false;
	}

	public void SetTrafficState(int State)
	{
	  if (this.MainStatusbar != null)
	  	this.MainStatusbar.SetTrafficState(State);
	}
	
	// Make the layer visible and reload the map if it changed
	public void SetLayerVisible(String MapLayerName)
	{
	  try
	  {
	  	// The map is reloaded only when the layer panel reports a change; the scale cache is
	  	// cleared first so the new layer set is not mixed with cached images.
	  	if (this.CtrlLayers.SetLayerVisible(MapLayerName))
        {
        this.CtrlImage.ClearScaleCache();
	      this.CtrlImage.UpdateMap();
      }
		}
	  catch (Throwable ex)
	  {
	  	ex.printStackTrace();
		}
	}

	// Change layer visibility to a desired visibility
	public void SetLayerVisibility(String MapLayerName, boolean Visible)
	{
	  try
	  {
	  	// Same as SetLayerVisible, with the requested visibility instead of always visible.
	  	if (this.CtrlLayers.SetLayerVisibility(MapLayerName, Visible))
        {
        this.CtrlImage.ClearScaleCache();
	      this.CtrlImage.UpdateMap();
      }
		}
	  catch (Throwable ex)
	  {
	  	ex.printStackTrace();
		}
	}
	
	/**
	 * A zero-width or zero-height rectangle is first widened on that axis by half the width of the
	 * pane at scale 100. With Margin, the extent is doubled around the centre: x from 100 to 200
	 * becomes 50 to 250. Named layers (';' separated, at most 8) are made visible before the image
	 * update.
	 */
	public void AreaZoom(CRect Area, boolean Margin, final String MapLayerName)
	{
		CRect Rect = Area;
		if (Rect.Pt1X == Rect.Pt2X || Rect.Pt1Y == Rect.Pt2Y)
		{ // Expand AreaRect to minimum size
			final double Scale = 100.0;
			Dimension Extent = new Dimension();
			if (this.CtrlImage.GetPaneExtent(Extent)) // Image pane extents
			{
			  // Both half sizes start from pane width times pixel size times 50; with pixel size
			  // 0.000265 and 1000 pixels that is 13.25 on each side, and only the degenerate axis
			  // keeps it.
			  double h2,w2 = h2 = this.GetPixelSize() * Extent.width * (Scale/2.0);
				if (Rect.Pt1X != Rect.Pt2X) w2 = 0.0;
				if (Rect.Pt1Y != Rect.Pt2Y) h2 = 0.0;
				Rect = new CRect(Area.Pt1X-w2, Area.Pt1Y-h2, Area.Pt2X+w2, Area.Pt2Y+h2);
			}
		}
		final double GeoPt1X, GeoPt2X, GeoPt1Y, GeoPt2Y;
		if (Margin)
		{ // Double the extent in each direction around the center
			double Center, Distance = Center = (Rect.Pt1X + Rect.Pt2X) / 2.0;
			Distance = Math.abs(Rect.Pt1X-Rect.Pt2X);
			GeoPt1X = Center - Distance; GeoPt2X = Center + Distance;
			Distance = Center = (Rect.Pt1Y + Rect.Pt2Y) / 2.0;
			Distance = Math.abs(Rect.Pt1Y-Rect.Pt2Y);
			GeoPt1Y = Center - Distance; GeoPt2Y = Center + Distance;
		}
		else
		{
			GeoPt1X = Rect.Pt1X;
			GeoPt1Y = Rect.Pt1Y;
			GeoPt2X = Rect.Pt2X;
			GeoPt2Y = Rect.Pt2Y;
		}
	  
		if (MapLayerName == null)
		{
			this.UpdateImage(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
		}
		else
		{ // Make the listed layers visible first, then update the image
	  	// Layer switching and zoom run together later on the event thread; a missing layer is
	  	// logged and the remaining ones are still shown.
	  	SwingUtilities.invokeLater(new Runnable()
	  	{
	  		public void run()
	  		{
	  			try
	  			{
	  				String LayerName; int idx = 0;
			  		while (idx < 8 && (LayerName = CMainFrame.this.GetTag(idx, MapLayerName, ';').trim()).length() != 0)
			  		{
			  			  if (!CMainFrame.this.CtrlLayers.SetLayerVisible(LayerName))
			  				  System.err.println("MainFrame.AreaZoom: Layer '" + LayerName + "' not found.");
			  			  idx++;
			  		}
	          CMainFrame.this.UpdateImage(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
	  			}
	  			catch (Exception ex)
	  			{
	  				ex.printStackTrace();
	  			}
	  		}
	  	});
		}
	}
	
	/**
	 * Refreshes the features menu item to the panel's state.
	 */
	public void UpdateFeaturesMenuState()
	{
		this.MainMenu.itemViewFeaturesUpdateUI();
	}
	
	public void UpdateMarkRectMenuState()
	{
		this.MainMenu.itemShowMarkRectUpdateUI();
	}
	
	/**
	 * The print button is disabled while a print is spooling.
	 */
	public void UpdatePrintMenuState()
	{
		if (this.MainMenu != null)
		  this.MainMenu.itemFilePrintUpdateUI();
		if (this.MainToolbar != null)
      this.MainToolbar.SetPrintEnabled(!this.MainExtension.IsPrintSpooling());
	}

	public void UpdateSaveMenuState()
	{
		if (this.MainMenu != null)
			this.MainMenu.itemFileSaveUpdateUI();
	}
	
	public void UpdateShowDGMState(boolean Selected)
	{
		if (this.MainMenu != null)
		  this.MainMenu.itemOptShowDGM(Selected);
	}

	public void UpdateFillModeMenuState()
	{
		if (this.MainMenu != null)
		  this.MainMenu.itemShowFillUpdateUI();
	}
	
	public void UpdateTransparencyMenuState()
	{
		if (this.MainMenu != null)
		  this.MainMenu.itemShowVectorUpdateUI();
	}
	
	// Show the current position mark in the overview
	public void UpdateOvrPos(double NewPosX, double NewPosY)
	{
	  // Moves the position mark of the overview to the new point.
	  this.CtrlOverview.SetGeoMark(NewPosX, NewPosY);
	}
	
	// Cursor update in image control
	public void UpdateCursor(IExternTool ExternTool)
	{
    this.CtrlImage.UpdateCursor(ExternTool);
	}

	// Redraw the image pane
	public void UpdateView()
	{
	  // Repaints without reloading map data; UpdateMap reloads.
	  this.CtrlImage.UpdateView();
	}
	
	public void UpdateView(int hint)
	{
	  this.CtrlImage.UpdateView(hint);
	}
	
	public void ClearAreaCache()
	{
	  this.CtrlImage.ClearAreaCache();
	}

	public void ClearScaleCache()
	{
	  this.CtrlImage.ClearScaleCache();
	}
	
	public void UpdateMap()
	{
	  this.CtrlImage.UpdateMap();
	}
	
	public void UpdateMap(boolean CacheActual, boolean CacheNext)
	{
	  this.CtrlImage.UpdateMap(CacheActual,CacheNext);
	}
	
	public void UpdateImage(double GeoCenterX, double GeoCenterY)
	{
	  this.CtrlImage.UpdateImage(GeoCenterX, GeoCenterY);
	}

	public void UpdateImage(double GeoPt1X, double GeoPt1Y, double GeoPt2X, double GeoPt2Y)
	{
	  this.CtrlImage.UpdateImage(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
	}

	public void SaveImage()
	{
	  this.CtrlImage.SaveImage();
	}


	/**
	 * Repeats the save dialog until the user cancels or a file is accepted. Bad names,
	 * write-protected or missing folders and a refused overwrite show a hint and retry. Result
	 * starts at OK, so a new file is accepted at once; an accepted file is stored in Helper and
	 * FileAction runs. The return value is Helper.ChosenFile, which is unchanged after a cancel.
	 */
	public File ChooseFile(FileFilter Filter, CInChooserHelper Helper)
	{
    JFileChooser Chooser = new JFileChooser();
	  Chooser.setMultiSelectionEnabled(false);
	  Chooser.setFileFilter(Filter);

    if (Helper.InitDir.length() > 0) Chooser.setCurrentDirectory(new File(Helper.InitDir));
    String Format = "";
    if (Helper.FileExt.length() > 0) Format = Helper.FileExt;

    boolean Retry = true;
    while (Retry)
    {
    	int Result = 0;
      Retry = false;
      String Name = "";
      try
      {
        if (Chooser.showSaveDialog(this.GetToplevelFrame()) ==  JFileChooser.APPROVE_OPTION)
        {
          // File selected
          File SelFile = Chooser.getSelectedFile();
          // The folder is remembered in the helper even if the name turns out invalid.
          File SelFolder = SelFile.getParentFile();
          // Remember directory for the next call
          Helper.SetDirectory(SelFolder.getAbsolutePath());
          // Check that the filename is correct
          Name = SelFile.getName();
          String Msg;
          if ((Msg=this.IsValidPathName(SelFile.getPath())) != null)
          {
          	throw new java.io.IOException(Msg);
          }
          // Extension setzen          
          if ((Format.length()>0) && !Name.toLowerCase().endsWith("." + Format)) SelFile = new File(SelFile.getCanonicalPath() + "." + Format);

          // Write protection?
          if (!SelFolder.canWrite() && SelFolder.exists())
          {
          	Result = JOptionPane.showConfirmDialog(this.GetToplevelFrame(), // Message is modal
           "Das angegebene Verzeichnis " + SelFolder.getPath() + " ist nicht beschreibbar.\r\nWählen Sie ein Verzeichnis, in dem Sie Schreibrechte besitzen."
          , "Hinweis",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
	        Retry = true;
	        continue;
          }
          // Folder exists?
          if (!SelFolder.isDirectory())
          {
          	Result = JOptionPane.showConfirmDialog(this.GetToplevelFrame(), // Message is modal
           "Das angegebene Verzeichnis " + SelFolder.getPath() + " existiert nicht.\r\n"
          + "Mit der Funktion 'Neuen Ordner erstellen' können Sie neue Verzeichnisse anlegen."
          , "Hinweis",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
	        Retry = true;
	        continue;
          }
          
	        // Ask to overwrite if necessary
	        if (SelFile.exists())
		      {
	          Result = JOptionPane.showConfirmDialog(this.GetToplevelFrame(), // Message is modal    	
           "Die Datei existiert bereits. Soll Sie überschrieben werden?"
          , "Bestätigung zum Überschreiben",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
            if (Result==JOptionPane.NO_OPTION)
            {
	          	Retry = true;
            }
	        } // if (SelFile.exists())
          if (Result == JOptionPane.OK_OPTION)
          {
            Helper.ChosenFile = SelFile;
            Helper.FileAction(Helper.InInfo);
          }
	      }
      }
      catch (Throwable ex)
      {
        // Any failure leads to another round; only the label syntax message gets its own hint.
        if (ex.getMessage().indexOf(" label syntax is incorrect") > 0)
        {
         	Result = JOptionPane.showConfirmDialog(this.GetToplevelFrame(), // Message is modal
           "Der Dateiname " + Name + " enthält ungültige Zeichen."
          + "\r\nWählen Sie einen Namen ohne die Zeichen < | > : \" "
          , "Hinweis",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
        }
        else
      	  ex.printStackTrace();
        Retry = true;
      }
    }
    return Helper.ChosenFile;
	}
	
	
	/**
	 * After confirmation the new pixel size is stored as "pixelsize;width;height", the format
	 * CheckDpi reads, so the value is reused while the screen resolution stays the same. Scale
	 * display, caches and map are then refreshed.
	 */
	public void MeasureDpi()
	{
		CDlgMonitor DlgMonitor = new CDlgMonitor(this, "Monitor Dpi bestimmen", CImgInfo.PixelSizeToDpi(this.GetPixelSize()));
		DlgMonitor.setVisible(true);
	  if (DlgMonitor.DlgExt.CloseStatus==1)
  	{
  		System.out.println("Monitor Dpi=" + DlgMonitor.GetDpiValue());
  		this.PixelSize = CImgInfo.DpiToPixelSize(DlgMonitor.GetDpiValue());
    	try
		  {
		  	final String Prefix = "display";
		  	final Dimension dxy = Toolkit.getDefaultToolkit().getScreenSize();
		  	final Properties DpiProps = this.MainExtension.LoadHomeProperties(Prefix);
		  	DpiProps.setProperty("MonitorPixel", String.valueOf(this.PixelSize) + ';' + dxy.width + ';' + dxy.height); // Store pixel size together with the screen dimensions
				this.StoreProperties(DpiProps,this.HomePropsPath(Prefix));
		  }
		  catch (Throwable ex)
		  {
		  	ex.printStackTrace();
		  }
    	if (this.MainExtension.DlgMetaInfo != null)
		  	this.MainExtension.DlgMetaInfo.UpdateDpi();

		  this.GetImgInfo().ShowScaleInfo();
		  this.GetVisibleLayers();
	    this.ClearScaleCache(); // Clear the image cache
	    this.ClearAreaCache();
	    this.UpdateMap();
  	}
	}

/******************************************************************************
***
***   Karte abspeichern
***
******************************************************************************/

public void MapStore()
{
  // Stores the current map rectangle, checked layers, client WMS and local layer strings under the
  // keys that MapLoad and the startup settings read. Nothing is saved when no layer is checked or
  // the rectangle is invalid.
  try {
    CRect Rect = new CRect();
    String Layers = CtrlLayers.GetAllCheckedMapLayers();
    Properties MapProps = new Properties();

    if (Layers.length() == 0) {
      MessageBox("Es sind keine Themen aktiviert.", 0);
      return;
      }

    if (CtrlImage.GetMapRect(Rect)) {
      String View = String.valueOf(Rect.Pt1X) + ',' + String.valueOf(Rect.Pt1Y) + ',' +
          String.valueOf(Rect.Pt2X) + ',' + String.valueOf(Rect.Pt2Y);

      MapProps.setProperty("PreView", View);
      MapProps.setProperty("PreSelect", Layers);
      MapProps.setProperty("ClientWms", CtrlLayers.GetClientWmsString(true));
      MapProps.setProperty("LocaLayer", CtrlLayers.GetLocaLayerString(true));

      CDlgMapStore MapStore =
          new CDlgMapStore(this, "Karte abspeichern", "res_ris.gif", null);

      MapStore.setVisible(true);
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
  // Reads a stored map file. The layer selection is converted from older formats first; with
  // AdjustLayers the layers are switched and client WMS and local layers are recreated, otherwise
  // only the extent is restored.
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

      Layers = CtrlLayers.ConvertOldSelection(Layers);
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
  // Returns the first row whose column value equals LayerName as a string, or -1.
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

/**
 * Turns a capabilities row into a layer with map service '§' plus the connection name. Only a
 * queryable layer on a connection with an InfoFormat gets the same service for queries; others get
 * "ignore". Rows without a String name return an empty CLayerInfo rather than null.
 */
protected CLayerInfo MakeLayerInfo(TableModel LayersModel, int RowIndex, String ConnectionName)
{
  CLayerInfo LayerInfo = new CLayerInfo();
  Object ModelVal;

  if ((ModelVal = LayersModel.getValueAt(RowIndex, 1)) instanceof String) {
    LayerInfo = new CLayerInfo();
    LayerInfo.Text = LayersModel.getValueAt(RowIndex, 0).toString();
    LayerInfo.Name = ModelVal.toString();
    LayerInfo.Abstract = LayersModel.getValueAt(RowIndex, 3).toString();
    LayerInfo.ScaleMax = 0;

    Double Val = (Double)LayersModel.getValueAt(RowIndex, 4);
    if (Val > 0)
      LayerInfo.ScaleMin = Val;
    Val = (Double)LayersModel.getValueAt(RowIndex, 5);
    if (Val > 0)
      LayerInfo.ScaleMax = Val;
    if (LayerInfo.Abstract.length() == 0)
      LayerInfo.Abstract = null;

    Boolean Query = (Boolean)LayersModel.getValueAt(RowIndex, 2);
    LayerInfo.MapService = "§" + ConnectionName;
    LayerInfo.QueryService = "ignore";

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

/**
 * Splits "§conn:layer" (or char 255 as separator) after the prefix character, so "§Topo:roads"
 * gives connection "Topo" and layer "roads". Capabilities are fetched once per connection into
 * ConnCaps; a missing connection is recorded in LostConn so its message appears once.
 */
private void AddWmsLayer(String LayerName, Hashtable ConnCaps, Hashtable LostConn, CCtrlLayers.CheckNode BaseNode, boolean Checked)
{
  String WmsCon = "";
  String WmsLyr = "";
  int six;
  Properties ConnProps;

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

  if ((LayersModel = (TableModel)ConnCaps.get(WmsCon)) == null)
    if ((ConnProps = GetConnPropsManager().GetProps(WmsCon)) != null)
      ConnCaps.put(WmsCon, GetWmsCapabilities(ConnProps));
    else {
      LostConn.put(WmsCon, "");
      MessageBox("Die WMS Verbindung '" + WmsCon + "' wurde nicht gefunden.", 0);
      }

  if (LostConn.get(WmsCon) != null)
    return;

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

/**
 * Collects the requested '§' layers and compares them, from the end, with the WMS layers already
 * created. Existing [A,B,C] and request [B,C] match, so nothing is loaded; otherwise a reader
 * thread of type 6 restores them.
 */
protected void MakeMapWmsLayers(String Create, String Layers)
{
  ArrayList Creation = new ArrayList();

  if (Layers == null)
    Layers = "";

  if (Create == null)
    Create = Layers;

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
  int lix = WmsList.size();
  int cix = Creation.size();

  // compare the last created layers with the requested ones, from the end
  if (lix >= cix) {
    for (lix--, cix--; lix >= 0 && cix >= 0; lix--, cix--) {
      CLayerInfo LayerInfo = WmsList.get(lix);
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

/**
 * Builds a new base node, sets it as WmsBaseNode while the layers are added, restores the previous
 * node afterwards, and appends the new node on the event thread. The map is refreshed only when at
 * least one added layer is preselected.
 */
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
  // Same split as AddWmsLayer for '!' layer names. Missing connections are recorded once in
  // LostConn; layers are looked up by column 0 of the geometry table of the connection's database
  // file.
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

/**
 * Same tail comparison as MakeMapWmsLayers for '!' local layers; differences start a reader thread
 * of type 7.
 */
protected void MakeMapLocaLayers(String Create, String Layers)
{
  ArrayList Creation = new ArrayList();

  if (Layers == null)
    Layers = "";

  if (Create == null)
    Create = Layers;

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

/**
 * Local-layer counterpart of RestoreWmsLayers, temporarily replacing LocaBaseNode while layers are
 * added.
 */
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
  // GetLayerInfo fills TreeOrder so the legend follows the layer tree order; the dialog is created
  // once and reused.
  ArrayList TreeOrder = new ArrayList();
  TreeLayerInfo VisLayers = CtrlLayers.GetLayerInfo(TreeOrder, false, true);

  if (MainExtension.DlgLegend == null)
    MainExtension.DlgLegend = new CDlgLegend(this, "Kartenlegende");

  MainExtension.DlgLegend.SetLayer(VisLayers, TreeOrder);
  MainExtension.DlgLegend.setVisible(true);
}

/**
 * Rebuilds the legend only while its dialog is on screen.
 */
protected void UpdateLegend()
{
  if (MainExtension.DlgLegend != null)
    if (MainExtension.DlgLegend.isShowing())
      ShowLegend();
}

/*****************************************************************************/

public void ZoomPrintRect()
{
  // Zooms to the print rectangle of the image control.
  CtrlImage.ZoomPrintRect();
}

/**
 * Needs both PreView and PreSelect in the defaults; otherwise nothing happens.
 */
public void ZoomDefault()
{
  String View, Layers;

  if (DefProps != null)
    if ((View = DefProps.getProperty("PreView")) != null)
      if ((Layers = DefProps.getProperty("PreSelect")) != null)
        ZoomMap(View, Layers);
}

/**
 * Uses the personal or default start view and preselection; without a PreView nothing changes.
 */
public void ZoomStart()
{
  String View;

  if ((View = GetSetting("PreView")) != null) {
    CtrlLayers.ClearLayers();
    CtrlLayers.CheckPreSelection(GetSetting("PreSelect"));
    ViewExtentRect(View, true);
    }
}

/**
 * With a layer list, all layers are cleared and each listed layer switched on up to the first
 * empty entry; then the view is set from Extent. A null layer list keeps the current layers.
 */
public void ZoomMap(String Extent, String Layers)
{
  try {
    if (Layers != null) {
      String TagStr;
      Layers += ';';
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

/**
 * Factor 0.5 halves the scale denominator, 2.0 doubles it.
 */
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

	 // String-Funktionen

	 public String ToUpperCase(String Text)
	 {
	 	// Converts per character, so the length never changes; String.toUpperCase would turn "ß"
	 	// into "SS".
	 	char[] Result = new char[Text.length()];

		for (int idx = 0, len = Text.length(); idx < len; idx++)
		{
		  Result[idx] = Character.toUpperCase(Text.charAt(idx));
		}

		return new String(Result);
	 }

	 /**
	  * Percent-encodes only non-ASCII characters, one at a time in UTF-8, leaving ASCII including
	  * spaces unchanged: "Straße" becomes "Stra%C3%9Fe". Without UTF-8 support only German umlauts
	  * and ß are replaced.
	  */
	 public String Utf8EncodeUrl(String UniStr)
	 {
	 	String Utf8Str;
		
		try
		{
			StringBuffer StrBuf = new StringBuffer();

			for (int idx = 0, len = UniStr.length(); idx < len; idx++)
			{
				char chr = UniStr.charAt(idx);

				if ((chr & 0x7f) != chr)  // != Ascii
				{
					StrBuf.append(URLEncoder.encode("" + chr, "UTF-8"));
				}
					else StrBuf.append(chr);
			}

			Utf8Str = StrBuf.toString();
		}
			catch (UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
				Utf8Str = UniStr;

// Ersatz für Umlaute, falls UTF-8 nicht verfügbar ist

				Utf8Str = Utf8Str.replaceAll("ä", "%C3%A4");
				Utf8Str = Utf8Str.replaceAll("Ä", "%C3%84");
				Utf8Str = Utf8Str.replaceAll("ö", "%C3%B6");
				Utf8Str = Utf8Str.replaceAll("Ö", "%C3%96");
				Utf8Str = Utf8Str.replaceAll("ü", "%C3%BC");
				Utf8Str = Utf8Str.replaceAll("Ü", "%C3%9C");
				Utf8Str = Utf8Str.replaceAll("ß", "%C3%9F");
			}

		return Utf8Str;
	 }

	 /**
	  * Encodes the text as UTF-8 bytes and reads them back with the platform charset. With an
	  * ISO-8859-1 default "ä" becomes "Ã¤", which Utf8DecodeStr reverses.
	  */
	 public String Utf8EncodeStr(String UniStr)
	 {
	 	String Utf8Str;

		try
		{
			Utf8Str = new String(UniStr.getBytes("utf-8"));
		}
			catch (UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
				Utf8Str = UniStr;

// Ersatz für Umlaute, falls UTF-8 nicht verfügbar ist

				Utf8Str = Utf8Str.replaceAll("ä", "Ã¤");
				Utf8Str = Utf8Str.replaceAll("Ä", "Ã„");
				Utf8Str = Utf8Str.replaceAll("ö", "Ã¶");
				Utf8Str = Utf8Str.replaceAll("Ö", "Ã–");
				Utf8Str = Utf8Str.replaceAll("ü", "Ã¼");
				Utf8Str = Utf8Str.replaceAll("Ü", "Ãœ");
				Utf8Str = Utf8Str.replaceAll("ß", "ÃŸ");
			}

		return Utf8Str;
	 }

	 /**
	  * Inverse of Utf8EncodeStr: characters back to ISO-8859-1 bytes, those read as UTF-8, so "Ã¤"
	  * becomes "ä".
	  */
	 public String Utf8DecodeStr(String Utf8Str)
	 {
	 	String UniStr;

		try
		{
			UniStr = new String(Utf8Str.getBytes("iso-8859-1"), "utf-8");
		}
			catch (UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
				UniStr = Utf8Str;

// Ersatz für Umlaute, falls UTF-8 nicht verfügbar ist

				UniStr = UniStr.replaceAll("Ã¤", "ä");
				UniStr = UniStr.replaceAll("Ã„", "Ä");
				UniStr = UniStr.replaceAll("Ã¶", "ö");
				UniStr = UniStr.replaceAll("Ã–", "Ö");
				UniStr = UniStr.replaceAll("Ã¼", "ü");
				UniStr = UniStr.replaceAll("Ãœ", "Ü");
				UniStr = UniStr.replaceAll("ÃŸ", "ß");
			}

		return UniStr;
	 }

	// Ende String-Funktionen


		// Druckereinstellungen
		
		public void PrintProperties()  //////////////////////////////
		{
		// While a print job runs, a copy is edited and kept for later, so the running job keeps
		// its settings; otherwise the control's properties are set directly. On OK the print
		// centre becomes the map centre and, with a fixed print scale, the map zooms to the print
		// rectangle.
		CPrintProps PrintProps;

			if (MainExtension.PrnPropsCopy != null)
			{
				PrintProps = MainExtension.PrnPropsCopy.GetCopy();
			}
				else PrintProps = CtrlImage.GetPrintProperties();

			CDlgPrintSetup DlgPrintSetup = new CDlgPrintSetup(this, "Druckeinstellungen", PrintProps);
			DlgPrintSetup.setVisible(true);

			if (DlgPrintSetup.DlgExt.CloseStatus == 1) // 1=OK
			{
			CRect ImgRect = new CRect();

				CtrlImage.GetMapRect(ImgRect);  // Print-Mitte merken
				PrintProps.PrnPosX = (ImgRect.Pt1X + ImgRect.Pt2X) / 2.0;
				PrintProps.PrnPosY = (ImgRect.Pt1Y + ImgRect.Pt2Y) / 2.0;
				
				if (MainExtension.IsPrinting())
				{
					MainExtension.PrnPropsCopy = PrintProps;
				}
					else CtrlImage.SetPrintProperties(PrintProps);

				if (PrintProps.PrintScale > 0)
				{
					ZoomPrintRect();
				}

				SwingUtilities.invokeLater(new Runnable()
				{
			  	public void run() { UpdateView(); }
				});
			}

			MainToolbar.SetScaleEnabled(PrintProps.PrintScale > 0);

			MainMenu.itemShowPrnRectUpdateUI();
			UpdatePrintMenuState();

			PrintProps = null;
		}

		/**
		 * Toggles the overview. A docked overview is removed from or put back into the tree split,
		 * and the divider is hidden when one side is empty; an undocked overview shows or hides
		 * its dialog. When the layers are hidden too, the whole tree panel leaves or rejoins the
		 * main split.
		 */
		public void ViewOverview()
		{
			try
			{
				if (CtrlOverview.IsDocked())
				{
					if (ShowOverview)
					{
						TreePane.remove(CtrlOverview);
					}
						else
						{
							if (CtrlFeatureInfo.IsDocked() && CtrlFeatureInfo.IsVisible())
							{
								// Shrinking the preferred sizes of the feature and layer panels
								// leaves room for the returning overview.
								CtrlFeatureInfo.setPreferredSize(new Dimension(CtrlFeatureInfo.getMinimumSize().width, CtrlFeatureInfo.getPreferredSize().height));
							}
							CtrlLayers.setPreferredSize(new Dimension(CtrlLayers.getPreferredSize().width, CtrlLayers.getMinimumSize().height));
							TreePane.setTopComponent(CtrlOverview);
							CtrlOverview.SizeChange();
						}

					if (TreePane.getTopComponent() != null && TreePane.getBottomComponent() != null)
					{
						TreePane.setDividerSize(Divider);
					}
						else
						{
							TreePane.setDividerSize(0);  // Sash mit 0 px Breite
						}
				}
					else
					{
						CtrlOverview.ShowDialog(!ShowOverview);
					}

				ShowOverview = !ShowOverview;
				MainMenu.itemViewOverviewUpdateUI();

				TreePane.revalidate();

				if (!ShowLayers && CtrlOverview.IsDocked())
				{
					if (ShowOverview)
					{
						MainPane.setLeftComponent(TreePanel);
					}
						else MainPane.remove(TreePanel);

					if (MainPane.getLeftComponent() == null)  // kein Ebenen-Panel mehr
					{
						MainPane.setDividerSize(0);  // Sash mit 0 px Breite
					}
						else
						{
							MainPane.setDividerSize(Divider);
						}

					MainPane.revalidate();
				}
			}
				catch (Throwable ex) { ex.printStackTrace(); }
		}

		/**
		 * Toggles the layer tree with the same rules as ViewOverview, the tree being the bottom
		 * component of the tree split.
		 */
		public void ViewLayers()
		{
			try
			{
				if (CtrlLayers.IsDocked())
				{
					if (ShowLayers)
					{
						TreePane.remove(CtrlLayers);
					}
						else
						{
							if (CtrlFeatureInfo.IsDocked() && CtrlFeatureInfo.IsVisible())
							{
								CtrlFeatureInfo.setPreferredSize(new Dimension(CtrlFeatureInfo.getMinimumSize().width, CtrlFeatureInfo.getPreferredSize().height));
							}
							CtrlLayers.setPreferredSize(new Dimension(CtrlLayers.getPreferredSize().width, CtrlLayers.getMinimumSize().height));
							TreePane.setBottomComponent(CtrlLayers);
						}
	
					if (TreePane.getTopComponent() != null && TreePane.getBottomComponent() != null)
					{
						TreePane.setDividerSize(Divider);
					}
						else
						{
							TreePane.setDividerSize(0);  // Sash mit 0 px Breite
						}
				}
					else
					{
						CtrlLayers.ShowDialog(!ShowLayers);
					}
	
				ShowLayers = !ShowLayers;
				MainMenu.itemViewLayersUpdateUI();
	
				TreePane.revalidate();
	
				if (!ShowOverview && CtrlLayers.IsDocked())
				{
					if (ShowLayers)
					{
						MainPane.setLeftComponent(TreePanel);
					}
						else MainPane.remove(TreePanel);

					if (MainPane.getLeftComponent() == null)  // kein Ebenen-Panel mehr
					{
						MainPane.setDividerSize(0);  // Sash mit 0 px Breite
					}
						else
						{
							MainPane.setDividerSize(Divider);
						}
		
					MainPane.revalidate();
				}
			}
				catch (Throwable ex) { ex.printStackTrace(); }
		}


		/**
		 * In diagnostic mode the whole stream is buffered so a server XML error document can be
		 * printed before it is decoded as an image; otherwise ImageIO reads it. The stream is
		 * closed in both cases.
		 */
		public Image ReadStreamImage(InputStream InStream) throws Exception
		{
			if (IsDiagMode())  // Diagnose-Modus ?
			{
			byte[] Inp = null;
			byte[] Buf = new byte[8192];
			ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(131072);
			int Count;

				while ((Count = InStream.read(Buf)) > 0)
				{
					ByteStream.write(Buf, 0, Count);
				}

				InStream.close();

				Inp = ByteStream.toByteArray();

				String Xml = new String(Inp);

				if (Xml.length() >= 5 && Xml.startsWith("<?xml"))
				{
					System.out.println("ReadStreamImage XML=" + Xml);
				}

				return new ImageIcon(Inp).getImage();
			}

			BufferedImage StreamImg = ImageIO.read(InStream);
			InStream.close();

			return StreamImg;
		}

		protected String ReadAlphaData(ModFeatureInfo FeatureInfo, boolean Smart)
		{
			return CtrlImage.ReadAlphaData(FeatureInfo, Smart);
		}

		protected CGeoShape ReadGeometry(String GeoService, String LayerName, String TypeName, String ArcID, String FldName, String UID)
		{
			return CtrlImage.ReadGeometry(GeoService, LayerName, TypeName, ArcID, FldName, UID);
		}

		protected Object[] GetSelectedFeature()
		{
			return CtrlFeatureInfo.GetSelectedFeature();
		}

	 public void EnableSearchUI(boolean Enabled)
	 {
		CtrlLayers.EnableSearchUI(Enabled);
	 }

	 public void StartFeatureQuery(TreeLayerInfo QueryLayers, CRect SearchRect, String SearchText, int ResultMode)
	 {
	 	CtrlImage.StartFeatureQuery(QueryLayers, SearchRect, SearchText, ResultMode);
	 }

	 public void StopFeatureThread()
	 {
	 	CtrlImage.StopFeatureThread();
	 }

	 public void ClearFeatures()
	 {
	 	CtrlFeatureInfo.ClearFeatures();
	 }

	 public int ModifyFeatures(Object[][] Data, int Section, int ResultMode)
	 {
		return CtrlFeatureInfo.AddResultData(Data, Section, ResultMode);
	 }

	 /**
	  * Builds a query rectangle only when all four coordinates are numbers and strips surrounding
	  * double quotes from the query. Each query service is asked separately; the first non-empty
	  * result uses ResultMode, later ones are appended with mode 0.
	  */
	 public void ListSelect(String Layers, String Query, double Pt1X, double Pt1Y, double Pt2X, double Pt2Y, int ResultMode)
	 {
		try
		{
		CRect GeoRect = null;

			if (!Double.isNaN(Pt1X) && !Double.isNaN(Pt2X) &&
				!Double.isNaN(Pt1Y) && !Double.isNaN(Pt2Y))
			{
				GeoRect = new CRect(Pt1X, Pt1Y, Pt2X, Pt2Y);
			}

			if (Query != null && Query.startsWith("\"") && Query.endsWith("\""))
			{
				Query = Query.substring(1, Query.length() - 1);
			}

		TreeLayerInfo LayerInfo;

			if ((LayerInfo = CtrlLayers.MakeTreeLayerInfo(Layers, true)) != null)
			{
				ViewFeatures();  // Info-Panel anzeigen 

			Enumeration nSvcs = LayerInfo.QueryServices.keys();

				while (nSvcs.hasMoreElements())
				{
				String QueryService = (String) nSvcs.nextElement();

				Hashtable QueryLayers = (Hashtable) LayerInfo.QueryServices.get(QueryService);

				ModFeatureInfo ModInfo = new ModFeatureInfo(QueryService, QueryLayers, Query, GeoRect, ResultMode, -1, -1);

				String Error = ReadAlphaData(ModInfo, false);

					if (Error != null)
					{
						System.out.println("ListSelect: " + Error);

						continue;
					}
					else if (ModInfo.Result == null)
					{
						System.out.println("ListSelect: No Result.");

						continue;
					}
					else if (ModInfo.Result.length > 0)
					{
						ModifyFeatures(ModInfo.Result, ModInfo.Result.length, ResultMode);
						ResultMode = 0;  // weitere Ergebnisse anhängen
					}
				}
			}
		}
			catch (Throwable ex) { ex.printStackTrace(); }
	 }

	 public void SetFeatureState(int TrafficState)
	 {
		CtrlFeatureInfo.SetTrafficState(TrafficState);
	 }

 	 /**
 	  * Toggles the feature panel, unlike ViewFeatures, which only shows it.
 	  */
 	 public void SwitchFeatures()
	 {
		ShowFeatures(true);
	 }

 	 public void ViewFeatures()
	 {
		ShowFeatures(false);
	 }

	 /**
	  * reverse toggles visibility; otherwise the panel is only shown when hidden. A docked panel
	  * is moved into or out of the info split. When showing, it then waits up to 256 times 8 ms,
	  * about 2 s, for the panel's block flag to clear.
	  */
	 private void ShowFeatures(boolean reverse)
	 {
		try
		{
			if (reverse || !CtrlFeatureInfo.IsVisible())
			{
				CtrlFeatureInfo.ChangeVisibility();
				UpdateView();

				if (CtrlFeatureInfo.IsVisible())
				{
					if (CtrlFeatureInfo.IsDocked())
					{
						InfoPanel.remove(CtrlImage);

						InfoPane.setTopComponent(CtrlImage);
						InfoPane.setBottomComponent(CtrlFeatureInfo);
	
						InfoPanel.add(InfoPane, BorderLayout.CENTER);
						InfoPanel.revalidate();
					}
				}
					else
					{
						if (CtrlFeatureInfo.IsDocked())
						{
							InfoPanel.remove(InfoPane);
							InfoPanel.add(CtrlImage, BorderLayout.CENTER);
							InfoPanel.revalidate();
						}
					}
			}

			if ( !reverse && CtrlFeatureInfo.GetBlockFlag() )
			{
				// höchstens ca. 2 s auf das Ende der Blockierung warten
				try
				{
					for (int loop=0; loop<256; ++loop)
					{
						Thread.sleep(8);

						if ( !CtrlFeatureInfo.GetBlockFlag() )
						{
							return;
						}
					}
				}
					catch (InterruptedException e)
					{
					}
			}
		}
			catch (Throwable ex) { ex.printStackTrace(); }
	 }

	 /**
	  * A docked panel goes into the info split below the map; an undocked one leaves the map alone
	  * in the info panel.
	  */
	 public void ChangeFeaturesFrame()
	 {
		try
		{
			if (CtrlFeatureInfo.IsDocked())
			{
				InfoPanel.remove(CtrlImage);

				InfoPane.setTopComponent(CtrlImage);

				CtrlFeatureInfo.setPreferredSize(new Dimension(CtrlFeatureInfo.getMinimumSize().width, CtrlFeatureInfo.getPreferredSize().height));

				InfoPane.setBottomComponent(CtrlFeatureInfo);

				InfoPanel.add(InfoPane, BorderLayout.CENTER);
			}
				else
				{
					InfoPanel.remove(InfoPane);

					InfoPanel.add(CtrlImage, BorderLayout.CENTER);
				}

			InfoPanel.revalidate();
		}
			catch (Throwable ex) { ex.printStackTrace(); }
	 }

	 /**
	  * Docking puts layers and, when shown, overview back into the tree split and the tree panel
	  * back into the main split; undocking removes them all. The dividers follow which sides are
	  * filled.
	  */
	 public void ChangeOvrLayersFrame()
	 {
		try
		{
			if (CtrlLayers.IsDocked())
			{
				CtrlOverview.OnChangeOvrFrame();

				CtrlLayers.setPreferredSize(new Dimension(CtrlLayers.getPreferredSize().width, CtrlLayers.getMinimumSize().height));

				TreePane.setBottomComponent(CtrlLayers);

					if (ShowOverview)
					{
						TreePane.setTopComponent(CtrlOverview);
					}

				CtrlOverview.SizeChange();

				MainPane.setLeftComponent(TreePanel);
			
					if (TreePane.getTopComponent() != null && TreePane.getBottomComponent() != null)
					{
						TreePane.setDividerSize(Divider);
					}
						else
						{
							TreePane.setDividerSize(0);  // Sash mit 0 px Breite
						}
			}
				else
				{
					TreePane.remove(CtrlLayers);

					if (ShowOverview)
					{
						TreePane.remove(CtrlOverview);
					}

					MainPane.remove(TreePanel);

					CtrlOverview.OnChangeOvrFrame();
				}
		
			if (MainPane.getLeftComponent() == null)
			{
				MainPane.setDividerSize(0);
			}
				else
				{
					MainPane.setDividerSize(Divider);
				}
		
			TreePane.revalidate();
		}
			catch (Throwable ex) { ex.printStackTrace(); }
	 }

	 /**
	  * Registers a window with the feature info panel, which remembers it as a detail window.
	  */
	 protected void RegisterAdditionalDetailWindow(Window DetailWindow)
	 {
		CtrlFeatureInfo.OnRememberDetailWindow(DetailWindow);
	 }

	 /**
	  * Information box with default buttons; returns the chosen option.
	  */
	 public int MessageBox(String Msg)
	 {
		return MessageBox(Msg, JOptionPane.INFORMATION_MESSAGE, -1);
	 }

	 public int MessageBox(String Msg, int MessageType)
	 {
	 	return MessageBox(Msg, MessageType, -1);
	 }

	 /**
	  * Wraps long text in a read-only, word-wrapped, scrollable area with the scaled bold dialog
	  * font; MessageArea sets its preferred size, and null leaves sizing to the layout.
	  */
	 public int MessageBox(String Msg, int MessageType, Dimension MessageArea)  // Text kann viel sein
	 {
	 JTextArea Area = new JTextArea(Msg);

		Area.setWrapStyleWord(true);
		Area.setLineWrap(true);
		Area.setEditable(false);

		Area.setFont(UIScaler.ScaleFont(new Font("Dialog", Font.BOLD, 12)));
		Area.setBackground(UIManager.getColor("Panel.background"));

	 JScrollPane Scroll = new JScrollPane(Area);

		Scroll.getViewport().add(Area);

		Scroll.setBorder(null);
		Scroll.setPreferredSize(MessageArea);

		return MessageBox(Scroll, MessageType, -1);
	 }

	 /**
	  * Shows the message with the ident string as title; option type -1 is the default button set.
	  */
	 public int MessageBox(Object Msg, int MessageType, int OptionType)
	 {
		return JOptionPane.showConfirmDialog(this, Msg, GetIdentStr(), OptionType, MessageType);
	 }

	 /**
	  * A one-shot 32 ms Swing timer shows the error on the event thread after the caller has
	  * returned, so it can be called from any thread.
	  */
	 public void DelayErrorMessage(final String Msg)
	 {
	 Timer DelayTimer = new Timer(32, null);  // 32 ms Timer

		DelayTimer.setRepeats(false);
		DelayTimer.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MessageBox(Msg, JOptionPane.ERROR_MESSAGE);
			}
		});

		DelayTimer.start();
	 }

	 /**
	  * Toggles the global pin visibility and applies it to the image control's own pins.
	  */
	 public void ChangePinsVisible()  // Optionen
	 {
		MainExtension.ShowPinsVisible = !MainExtension.ShowPinsVisible;
		MainMenu.itemShowPinsUpdateUI();

		SetVisibleModulePins(CtrlImage, MainExtension.ShowPinsVisible);
	 }

	 public void ChangeAreaSnap()
	 {
		CtrlImage.ChangeMeasureSnap();
	 }

	 public void ChangeEdgeOption() 
	 {
		CtrlImage.ChangeEdgeOption();
	 }

	 public void ChangeStrokeWidth() 
	 {
		CDlgStroke DlgStroke = new CDlgStroke(this, "Strichstärke");

		DlgStroke.setVisible(true);
	 }

	 public void ChangeSaveSettings()  // Optionen
	 {
		MainExtension.OptionSettings = !MainExtension.OptionSettings;
		MainMenu.itemOptSaveSettingsUI();
	 }

	 public void ChangeWheelSettings()  // Optionen
	 {
		MainExtension.MousePosZoom = !MainExtension.MousePosZoom;
		MainMenu.itemOptWheelSettingsUI();
	 }

	 public CPoint GetMessPartOrigin(Object Part)
	 {
		return CtrlImage.GetMessPartOrigin(Part);
	 }

 	public boolean HasMessBackup()
 	{
 		return CtrlImage.HasMessBackup();
 	}

 	public boolean IsMessPartComplete()
 	{
 		return CtrlImage.IsMessPartComplete();
 	}

 	public void CompleteMessPart()
 	{
 		CtrlImage.CompleteMessPart();
 	}

 	public void DelMessPartPoint(boolean upd)
 	{
 		CtrlImage.DelMessPartPoint(upd);
 	}

 	public void FinalizeMessPart()
 	{
 		CtrlImage.FinalizeMessPart();
 	}
//
  public void BlendArea()
  { CGeoShape GeoShape=CtrlImage.GetAreaGeoShape();
    // Buffers the measured geometry by 0.001, flattens it with tolerance 0.1 and wraps it in a
    // twelve-slot feature row: empty attributes in 0, geometry in 2, services in 3 and 4, layer in
    // 9 and a label in 11. The row and geometry then go to OnBlendWithLayers.
    if(GeoShape==null)
    { MessageBox("Die Geometrie der Messpunkte konnte nicht aufgebaut werden.");
    }
    else
    { Area BufferArea=CtrlImage.Blender.MakeGeoBuffer(GeoShape.Shapes,GeoShape.Lines,GeoShape.Points,null,0.001);
      GeoShape=CtrlImage.Blender.FlattenArea(BufferArea,0.1);
      // Objektbeschreibung fuer die Verschneidung mit den Ebenen
      Object[] ObjectInfo=new Object[12];
      CLayerInfo LayerInfo=new CLayerInfo();
      LayerInfo.QueryService="StdServer";
      LayerInfo.MapService="StdServer";
      LayerInfo.Text="Vermessungsebene";
      ObjectInfo[9]=LayerInfo;
      ObjectInfo[11]="Vermessungsobjekt";
      ObjectInfo[0]=new Object[0][0];
      ObjectInfo[3]=LayerInfo.QueryService;
      ObjectInfo[4]=LayerInfo.MapService;
      ObjectInfo[2]=GeoShape;
      OnBlendWithLayers(ObjectInfo,GeoShape);
    }
  }
//
  protected boolean SetShapeBuffer(CGeoShape GeoShape)
  { boolean LinesOrPoints=false;
    // The dialog starts with the buffer of the first polygon, else of the first line, else of the
    // first point; mode 2 when lines or points exist, else 0. On OK every element gets the chosen
    // distance and the cached buffer shape is dropped, then true is returned.
    double OrgBuffer=0.0;
    if(GeoShape.Points.size()>0)
    { LinesOrPoints=true;
      if(((CPoint)GeoShape.Points.elementAt(0)).Buffer!=0.0)
        OrgBuffer=((CPoint)GeoShape.Points.elementAt(0)).Buffer;
    }
    if(GeoShape.Lines.size()>0)
    { LinesOrPoints=true;
      if(((CLine)GeoShape.Lines.elementAt(0)).Buffer!=0.0)
        OrgBuffer=((CLine)GeoShape.Lines.elementAt(0)).Buffer;
    }
    if(GeoShape.Shapes.size()>0 && ((CPolygon)GeoShape.Shapes.elementAt(0)).Buffer!=0.0)
      OrgBuffer=((CPolygon)GeoShape.Shapes.elementAt(0)).Buffer;
    int Mode=LinesOrPoints?2:0;
    CDlgBufDist DlgBufDist=new CDlgBufDist(GetMainInterface(),"Puffergr\u00f6sse einstellen",Mode);
    DlgBufDist.SetBufferDistance(String.valueOf(OrgBuffer));
    DlgBufDist.setVisible(true);
    if(DlgBufDist.GetCloseStatus()==1)
    { GeoShape.BufferShape=null;
      int len=GeoShape.Shapes.size();
      for(int idx=0;idx<len;idx++)
        ((CPolygon)GeoShape.Shapes.elementAt(idx)).Buffer=DlgBufDist.BufDist;
      int len1=GeoShape.Lines.size();
      for(int idx=0;idx<len1;idx++)
        ((CLine)GeoShape.Lines.elementAt(idx)).Buffer=DlgBufDist.BufDist;
      int len2=GeoShape.Points.size();
      for(int idx=0;idx<len2;idx++)
        ((CPoint)GeoShape.Points.elementAt(idx)).Buffer=DlgBufDist.BufDist;
      return(true);
    }
    return(false);
  }
//
  public void BufferArea()
  { CGeoShape GeoShape=CtrlImage.GetAreaPartShape();
    // After a confirmed buffer change the buffer shape is rebuilt only if the geometry is now
    // buffered, then the map repaints.
    if(GeoShape==null)
    { MessageBox("Die Geometrie der Messpunkte konnte nicht aufgebaut werden.");
    }
    else if(SetShapeBuffer(GeoShape))
    { GeoShape.BufferShape=null;
      if(CtrlImage.Blender.IsBuffered(GeoShape))
        GeoShape.BufferShape=CtrlImage.Blender.MakeGeoBuffer(GeoShape.Shapes,GeoShape.Lines,GeoShape.Points,null);
      UpdateView();
    }
  }
//
  public void ReadMeasures()
  { CtrlImage.ReadMeasures();
  }
//
  public void SaveMeasures()
  { CtrlImage.SaveMeasures();
  }
//
  protected void CancelMeasure()
  { CtrlImage.CancelMeasure();
  }
//
  protected void InputDistArc()
  { CtrlImage.InputDistArc();
  }
//
  public void RemoveAreaPart()
  { CtrlImage.RemoveAreaPart();
  }
//
  public void RemoveAreaParts()
  { CtrlImage.RemoveAreaParts();
  }
//
  public void RestoreArea()
  { CtrlImage.RestoreAreaPart();
  }
//
  public void StartShapeBuffering(CGeoShape GeoShape)
  { CtrlImage.StartShapeBuffering(GeoShape);
  }
//
  public void CenterMapPt(Point MousePos)
  { CtrlImage.CenterMapPt(MousePos);
  }
//
  public void MoveMap()
  { CtrlImage.MoveMap();
  }
//
  public double ToDouble(Object ObjVal)
  { if(ObjVal instanceof BigDecimal)
      return(((BigDecimal)ObjVal).doubleValue());
    // Accepts BigDecimal, Float, Double and Integer only; any other type, Long included, raises
    // ClassCastException naming its class.
    if(ObjVal instanceof Float)
      return(((Float)ObjVal).doubleValue());
    if(ObjVal instanceof Double)
      return((Double)ObjVal);
    if(ObjVal instanceof Integer)
      return(((Integer)ObjVal).doubleValue());
    throw(new ClassCastException("ToDouble Error casting from "+ObjVal.getClass().getName()));
  }
//
  public void ResetLayerbars()
  { CtrlLayers.ResetLayerbars();
    // Resets the layer bars, then repaints the frame.
    repaint();
  }
//
  @Override
  public void run()
  { try
    { MainInterface.SetInitReady();
    }
    catch(Throwable ex)
    { ex.printStackTrace();
    }
  }
//
  public void OnInitialUpdate()
  { CheckDpi();
    // CheckDpi runs before CheckParams so the first map uses the right pixel size. LonProps is
    // dropped afterwards so GetSetting reads personal values freshly; then run signals readiness
    // on a new thread.
    CheckParams();
    MainExtension.LonProps=null;
    new Thread(this).start();
  }
//
  protected void OnMapPaint(Graphics g,AffineTransform t)
  { MainInterface.OnMapPaint(g,t);
  }
//
  protected void OnMapSectorChange()
  { CtrlImage.CheckSnapUpdate();
    // The snapper is refreshed before modules hear of the new sector.
    MainInterface.OnMapSectorChange();
  }
//
  protected void OnWmsChangeConnectionName(String OrgName,String NewName)
  { CtrlLayers.OnWmsChangeConnectionName(OrgName,NewName);
  }
//
  protected void OnLocaChangeConnectionName(String OrgName,String NewName)
  { CtrlLayers.OnLocaChangeConnectionName(OrgName,NewName);
  }
//
  // wandelt "Haupt.Neben" in eine Zahl, -1 bei Fehler
  private double VersNum(String Vers)
  { int Man=0;
    // Reads leading digits as the major number and digits after one dot as a fraction of their own
    // length. "6.9" gives 6.9, "6.10" gives 6 + 10/100 = 6.1, and text without leading digits
    // gives -1.
    int Min=0;
    double Frac=0.0;
    double Num=-1.0;
    try
    { String Major="";
      String Minor="";
      int Idx=0;
      int Len=Vers.length();
      char chr;
      for(;Idx<Len && Character.isDigit(chr=Vers.charAt(Idx));Idx++)
        Major=Major+chr;
      Man=Integer.parseInt(Major);
      if(Idx<Len && Vers.charAt(Idx++)=='.')
      { char chr1;
        for(;Idx<Len && Character.isDigit(chr1=Vers.charAt(Idx));Idx++)
          Minor=Minor+chr1;
        if(!Minor.isEmpty())
          Min+=Integer.parseInt(Minor);
      }
      if(Man>=0)
      { if((Len=Minor.length())>0)
          Frac=Min/Math.pow(10.0,Len);
        Num=Frac>0.0 && Frac<1.0?Man+Frac:Man;
      }
    }
    catch(Throwable ex)
    { ex.printStackTrace();
    }
    if(Num<0.0)
      System.out.println("Unable to convert Version '"+Vers+"' to Number.");
    return(Num);
  }
//
  private boolean ReadVersion() throws Exception
  { String Note="Neue Version verf\u00fcgbar";
    // Runs only when the version parameter equals "check". A missing file or key returns false,
    // which stops startup. Below VersionMin the program refuses to start; a different current
    // version is announced, and with Force=true that is fatal too and the message becomes an
    // error.
    String NoteMin="";
    String VersionNext="?";
    String VersionMin=null;
    boolean Force=false;
    int MsgType=1;
    String Prop;
    if((Prop=Params.getProperty("version"))!=null && Prop.compareToIgnoreCase("check")==0)
    { InputStream InStream;
      if((InStream=UrlStream(GetCodeBase()+"version.properties",true))==null)
      { System.out.println("Non existent version.properties");
        return(false);
      }
      Properties VersProps=LoadProperties(InStream);
      if((Prop=VersProps.getProperty("Force"))!=null && Prop.compareToIgnoreCase("true")==0)
      { Force=true;
        MsgType=0;
      }
      if((Prop=VersProps.getProperty("NoteMin"))!=null)
        NoteMin=Prop;
      if((Prop=VersProps.getProperty("VersionMin"))==null)
      { System.out.println("Non existent key VersionMin");
        return(false);
      }
      VersionMin=Prop;
      if((Prop=VersProps.getProperty("Note"))!=null)
        Note=Prop;
      if((Prop=VersProps.getProperty("Version"))==null)
      { System.out.println("Non existent key Version");
        return(false);
      }
      VersionNext=Prop;
      double VersAct=VersNum("6.9");
      double VersMin=VersNum(VersionMin);
      if(VersAct<0.0 || VersMin<0.0)
        return(false);
      if(VersAct<VersMin)
      { NoteMin="Die aktuelle Version 6.9 ist veraltet.\n\n"+NoteMin;
        MessageBox(NoteMin,MsgType);
        throw(new Exception("Unacceptable version 6.9 (Minimum is "+VersionMin+")"));
      }
      if(VersionNext.compareTo("6.9")!=0)
      { Note="Es gibt eine neue Version "+VersionNext+".\n\n"+Note;
        MessageBox(Note,MsgType);
        if(Force)
          throw(new Exception("Unacceptable old version 6.9"));
      }
    }
    return(true);
  }
//
  private boolean ReadConfig() throws IOException
  { int MainArea=0;
    // Loads defaults, aliases and the service's own property file. Without default.properties an
    // empty set is used and false returned; without the service file false is returned as well.
    // Settings read here come only from parameters and defaults, since user settings are loaded
    // later.
    InputStream InStream;
    if((InStream=UrlStream(GetCodeBase()+"default.properties",true))==null)
    { System.err.println("ReadConfig: Resource File 'default' not found.");
      DefProps=new Properties();
    }
    else
    { DefProps=LoadProperties(InStream);
      WebService=DefProps.getProperty("WebService");
      if((GeoService=GetSetting("GeoService"))==null)
        GeoService="StdServer";
      String CnfStr;
      if((CnfStr=DefProps.getProperty("GeoConnect"))!=null)
        GeoConnect=CnfStr;
      if((CnfStr=DefProps.getProperty("DfkConnect"))!=null)
        DfkConnect=CnfStr;
      if((CnfStr=DefProps.getProperty("AdrConnect"))!=null)
        AdrConnect=CnfStr;
      if((CnfStr=DefProps.getProperty("SymbolsName"))!=null)
        MainExtension.SymbolsName=CnfStr;
      if((CnfStr=DefProps.getProperty("CryptoMode"))!=null)
      { if(CnfStr.compareToIgnoreCase("AES")==0)
          CryptoMode=Cipher.Provider.AES;
        if(CnfStr.compareToIgnoreCase("DES")==0)
          CryptoMode=Cipher.Provider.DES;
      }
      if((CnfStr=DefProps.getProperty("StdOwner"))!=null)
        MainExtension.StdOwner=CnfStr;
      if((CnfStr=GetSetting("Notice"))!=null)
        MainExtension.Notice=CnfStr;
      if(DefPropIsOn("DpiAware"))
        DpiAware=true;
      if(DefPropIsOn("SimpleFillIni"))
        MainExtension.ShowSimpleFill=true;
      if(DefPropIsOn("VectorTransIni"))
        MainExtension.ShowSemiTrans=true;
      if(DefPropIsOff("MousePosZoom"))
        MainExtension.MousePosZoom=false;
      if((InStream=UrlStream(GetCodeBase()+"alias.properties",true))==null)
        System.err.println("ReadConfig: Resource File 'alias' not found.");
      else
        Aliases=LoadProperties(InStream);
      Properties GeoConfig;
      if((GeoConfig=GetServiceProperties(GeoService))!=null)
      { if((CnfStr=GeoConfig.getProperty("Area_Name"))==null)
          System.err.println("ReadConfig: Property 'Area_Name' not defined for "+GeoService);
        else
          MainExtension.AreaName=CnfStr;
        if((CnfStr=GeoConfig.getProperty("Area_Code"))==null)
          System.err.println("ReadConfig: Property 'Area_Code' not defined for "+GeoService);
        else
          MainExtension.AreaCode=CnfStr+',';
        // The first area code selects the level and municipality range: 900000 means all; 100000
        // becomes 100000 to 200000; 162000 becomes 162000 to 163000; 162123 becomes 162123 to
        // 162124. Codes below 100000 only show an error.
        if((CnfStr=GetSetting("Logon"))!=null && Integer.parseInt(CnfStr)>0)
          Logon=true;
        // der erste Gebiets-Code legt Ebene und GKZ-Bereich fest
        CnfStr=GetTag(0,MainExtension.AreaCode,',');
        MainArea=Integer.parseInt(CnfStr);
        if(MainArea<100000)
        { MessageBox("Ung\u00fcltiger Gebiets-Code: "+String.valueOf(MainArea),0);
        }
        else if(MainArea==900000)
        { Location=4;
        }
        else if(MainArea%100000==0)
        { Location=3;
          MainExtension.GkzStart=String.valueOf(MainArea);
          MainExtension.GkzStop=String.valueOf(MainArea+100000);
        }
        else if(MainArea%1000==0)
        { Location=2;
          MainExtension.GkzStart=String.valueOf(MainArea);
          MainExtension.GkzStop=String.valueOf(MainArea+1000);
        }
        else
        { Location=1;
          MainExtension.GkzStart=String.valueOf(MainArea);
          MainExtension.GkzStop=String.valueOf(MainArea+1);
        }
        // weitere Gebiets-Codes, dreistellige werden auf sechs Stellen ergaenzt
        ArrayList<String> AddList=new ArrayList<>();
        // Further codes with six characters are kept and three-character ones padded with "000",
        // so "171" becomes "171000"; other lengths are dropped.
        for(int idx=1;(CnfStr=GetTag(idx,MainExtension.AreaCode,',')).length()>0;idx++)
        { int len=(CnfStr=CnfStr.trim()).length();
          if(len==6)
            AddList.add(CnfStr);
          else if(len==3)
            AddList.add(CnfStr+"000");
        }
        if(AddList.size()>0)
          MainExtension.GkzAdd=AddList.toArray(new String[0]);
        System.out.println("Gebietsname = "+MainExtension.AreaName);
        System.out.println("GEO Service = "+GeoService+" ("+GetGeoServiceType(GeoService)+")");
        System.out.println("Crypto package version = 1.8 ("+CryptoMode+")");
        // Adding 1048575 before dividing rounds the byte count up to whole megabytes.
        System.out.println("Maximum assigned Memory = "+(Runtime.getRuntime().maxMemory()+1048575L)/1048576L+"m");
        if(IsDiagMode())
        { synchronized(System.err)
          { try
            { System.out.println();
              System.out.println("Proxy Configuration: "+System.getProperty("javaplugin.proxy.config.list"));
              System.out.println("Proxy Bypass: "+System.getProperty("javaplugin.proxy.config.bypass"));
              System.out.println();
            }
            catch(Exception ex)
            { ex.printStackTrace();
            }
            System.out.println("Config: SERVLET = "+WebService);
            System.out.println("Config: GEOSERVICE = "+GeoService);
            System.out.println("Config: GEOCONNECT = "+GeoConnect);
            System.out.println("Config: DFKCONNECT = "+DfkConnect);
            System.out.println("Config: ADRCONNECT = "+AdrConnect);
            System.out.println("Config: AREA_CODE = "+MainExtension.AreaCode);
            System.out.println("Config: GKZ_START = "+MainExtension.GkzStart+" GKZ_STOP = "+MainExtension.GkzStop);
          }
        }
        return(true);
      }
      System.err.println("ReadConfig: Resource File '"+GeoService+"' not found.");
    }
    return(false);
  }
//
  private boolean ReadRights()
  { BufferedReader InStream=null;
    // Reads the server line starting with "RightsOK: "; without it, or if the connection fails,
    // false stops startup.
    boolean Result=false;
    String Url=GetWebService()+"?service=miscinfo&action=GetConfiguredRights";
    if((InStream=BuildConnection(Url))!=null)
    { try
      { String InLine;
        while((InLine=InStream.readLine())!=null)
        { if(InLine.length()>=10 && InLine.substring(0,10).compareTo("RightsOK: ")==0)
          { ConfRights=InLine.substring(10);
            Result=true;
          }
        }
        InStream.close();
      }
      catch(IOException ioe)
      { ioe.printStackTrace();
      }
    }
    if(IsDiagMode())
      System.out.println("ReadRights:  ConfRights = "+ConfRights);
    return(Result);
  }
//
  // erzeugt eine Instanz der genannten Klasse ueber den Konstruktor (Rahmen,Object)
  public void CallNamedClass(String ClassName,Object Param)
  { Object[] ActualParams={this,Param};
    // Creates the named class through its constructor taking this frame's exact runtime class and
    // an Object; failures are only logged.
    try
    { Class<?>[] FormalParams={Class.forName(getClass().getName()),Class.forName("java.lang.Object")};
      Class.forName(ClassName).getDeclaredConstructor(FormalParams).newInstance(ActualParams);
    }
    catch(Exception ex)
    { ex.printStackTrace();
    }
  }
//
  public void OnModCall(String ModID,Object[] Call)
  { MainInterface.OnModCall(ModID,Call);
  }
//
  public CPinInfo MakePin(Image PinImg,int PinOfsX,int PinOfsY,double PinPosX,double PinPosY,String TooltipText,String BubbleText)
  { return(new CPinInfo(GetMapComponent(),CtrlImage,PinImg,PinOfsX,PinOfsY,PinPosX,PinPosY,TooltipText,BubbleText));
  }
//
  public boolean AddPin(CPinInfo Pin)
  { return(CtrlImage.AddPin(Pin));
  }
//
  public boolean RemovePin(CPinInfo Pin)
  { return(CtrlImage.RemovePin(Pin));
  }
//
  public int RemoveModulePins(IExternModule ExtModule)
  { return(CtrlImage.RemoveModulePins(ExtModule));
  }
//
  public int SetVisibleModulePins(IExternModule ExtModule,boolean Visible)
  { return(CtrlImage.SetVisibleModulePins(ExtModule,Visible));
  }

    /**
     * Indexes the item's children by node name, later duplicates replacing earlier ones. An item
     * with a nested MenuItem becomes a submenu and is returned; otherwise a leaf menu item runs
     * its Action class, resolved in this package, with Param through CallNamedClass. Without a
     * title or parent nothing is added and null is returned.
     */
    private JMenu AddMenuNode(Node Item, JMenu Parent)
    /*
     * Creates a menu child item in the menu.
     */
    {
        String Title = "";
            
        CMainFrame FinalFrame = this; // Kompatible Variable für anonyme innere Klasse

        CLegendAction.ActionInfo Info;
        JMenuItem MenuItem;
        JMenu ChildMenu = null;
        Node Child, Property, Element;
        
        // MenuItem-Elemente als Hashtable aufbereiten.
        Info = new CLegendAction.ActionInfo();
        NodeList Children = Item.getChildNodes();
        Hashtable Elements = new Hashtable(Children.getLength());
        int len = Children.getLength();
        for (int idx = 0; idx < len; idx++)
        {
            Element = Children.item(idx);
            Elements.put(Element.getNodeName(), Element);
        }

        if ((Element = (Node) Elements.get("Title")) != null && (Property = (Node) Element.getFirstChild()) != null)
            Title = Property.getNodeValue();

        if (IsDiagMode())
            System.out.println("AddMenuNode Parent=" + (Parent != null ? Parent.getText() : null) + " Title=" + Title);

        if (Title.length() > 0 && Parent != null)
        {
            if ((Element = (Node) Elements.get("MenuItem")) != null)
            {
                ChildMenu = new JMenu(Title);
                Parent.add(ChildMenu);
            }
            else
            {
                if ((Element = (Node) Elements.get("Param")) != null && (Property = (Node) Element.getFirstChild()) != null)
                    Info.Param = Property.getNodeValue();
                if ((Element = (Node) Elements.get("Action")) != null && (Property = (Node) Element.getFirstChild()) != null)
                    Info.Action = this.getClass().getPackage().getName() + "." + Property.getNodeValue();

                // Effektive MenuItem erzeugen
                MenuItem = new JMenuItem(Title);
                MenuItem.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Ruft die konfigurierte Aktionsklasse auf.
                        FinalFrame.CallNamedClass(Info.Action, Info);
                    }
                });
                
                Parent.add(MenuItem);
            }
        }

        return ChildMenu;
    }

    /**
     * Recurses through MenuItem children. A null parent yields no menu, so the whole subtree below
     * an item that was not added is skipped.
     */
    private void BuildMenu(Node Item, JMenu Parent)
    /*
     * Rekursives Erzeugen der MenuItems im Menu.
     */
    {
        Node Child;
        JMenu ChildMenu;
        NodeList Children = Item.getChildNodes();
        int len = Children.getLength();
        for (int idx = 0; idx < len; idx++)
        {
            Child = Children.item(idx);
            if (Child != null && Child.getNodeName().compareTo("MenuItem") == 0)
            {
                ChildMenu = AddMenuNode(Child, Parent);
                BuildMenu(Child, ChildMenu);
            }
        }
    }
    
    /**
     * Builds from the first MenuInfo element of the document into the given submenu.
     */
    public void BuildSubMenu(Document XmlDoc, JMenu SubMenu)
    {
        Node Item = (Node) XmlDoc.getElementsByTagName("MenuInfo").item(0);
        BuildMenu(Item, SubMenu);
    }
    
    /**
     * Returns null when the builder cannot be created.
     */
    public Document GetNewDocument()
    /*
     * Create empty XML document.
     */
    {
        Document NewDoc; NewDoc = null;
        try
        {
            DocumentBuilder Builder = MainExtension.DomFactory.newDocumentBuilder();
            NewDoc = Builder.newDocument();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        
        return NewDoc;
    }
    
    /**
     * Requests the capabilities document through the server proxy. When the FileZipStream header
     * names an .xml file and the content type is application/zip, the first zip entry is parsed
     * instead. Returns null on any failure; the stream is always closed.
     */
    public Document GetGeoCapabilities(String GeoService)
    /*
     * GeoProxy-REQUEST für die Abfrage aller von dem GeoServer unterstützten
     * Funktionen, bzw. seine Capabilities.
     */
    {
        Document CapsDoc;
        InputStream XmlStream = null;
        ZipInputStream ZipStream; // Needed if Capabilities doc is zipped.
        String FileZipStream, ContentZip; // needed if GeoCaps is a zipped stream file
        
        CapsDoc = null;
        try
        {
            String Service = GetWebService();
            String Url = Service + "?service=GeoProxy&action=GeoCapabilities&server=" + GeoService + "&param=REQUEST=capabilities";
            if (IsDiagMode())
                System.out.println("GeoCapabilities URL=" + Url);
            URL Resource = new URL(Url);
            URLConnection Connection = Resource.openConnection();
            Connection.setUseCaches(false);
            FileZipStream = Connection.getHeaderField("FileZipStream");
            ContentZip = Connection.getContentType();
            XmlStream = Connection.getInputStream();
            if (FileZipStream != null && ContentZip != null &&
                FileZipStream.toLowerCase().endsWith(".xml") && //  Beispiel "Caps.xml"
                ContentZip.toLowerCase().compareTo("application/zip") == 0)
            {
                ZipStream = new ZipInputStream(XmlStream);
                ZipStream.getNextEntry();
                XmlStream = ZipStream;
            }
            
            CapsDoc = Xml2Dom(XmlStream);
        }
        catch (Throwable ex)
        {
            System.out.println("GetGeoCapabilities " + ex.getClass().getName() + " getting capabilities document.");
            ex.printStackTrace();
            CapsDoc = null;
        }
        finally
        {
            try
            {
                if (XmlStream != null)
                    XmlStream.close();
            }
            catch (IOException ie)
            {    
            }
        }
        return CapsDoc;
    }

    public Document Xml2Dom(InputStream XmlStream)
    {
        return Xml2Dom(XmlStream, false);
    }
    
    /**
     * Returns null on any parse or read failure. In diagnostic mode the stream is first read into
     * a string, printed and turned back into bytes with the platform charset before parsing.
     */
    public Document Xml2Dom(InputStream XmlStream, boolean ForceDiag)
    /*
     * Convert XML input stream to DOM Document.
     */
    {
        Document DomDoc;
        
        DomDoc = null;
        try
        {
            InputStream InStream = XmlStream;
            // Stream to string and again to stream for diagnosis purpose.
            if (ForceDiag || IsDiagMode())
            {
                int InpCnt, BufLen = 16384; // Lesepuffergröße
                byte[] StreamBuf = new byte[BufLen + 16];
                StringBuffer InString = new StringBuffer();
                while ((InpCnt = InStream.read(StreamBuf, 0, BufLen)) != -1)
                    InString.append(new String(StreamBuf, 0, InpCnt));
                String InStr = InString.toString();
                System.out.println("XML=" + InStr);
                InStream = new ByteArrayInputStream(InStr.getBytes());
            }
            DocumentBuilder Builder = MainExtension.DomFactory.newDocumentBuilder();
            DomDoc = Builder.parse(InStream);
        }
        catch (SAXParseException spe)
        {
            // Error generated by the parser
            System.err.println("Xml2Dom: XML parsing error at line " + spe.getLineNumber() + "\n         " + spe.getMessage());
            // Use the contained exception, if present
            Exception x = spe;
            if (spe.getException() != null) x = spe.getException();
            x.printStackTrace();
        }
        catch (SAXException sxe)
        {  // Error generated by this application
            // (or a parser-initialization error)
            Exception x = sxe;
            if (sxe.getException() != null) x = sxe.getException();
            x.printStackTrace();
        }
        catch (ParserConfigurationException pce)
        {  // Parser with specified options can't be built
            pce.printStackTrace();
        }
        catch (IOException ioe)
        {  // I/O error
            ioe.printStackTrace();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }    
        return DomDoc;
    }
    
    public Document MakeGeoGml(CGeoShape GeoShape, int GmlType, boolean FlipAxis, boolean SinglePoint)
    {
        return CtrlImage.MakeGeoGml(GeoShape, GmlType, FlipAxis, SinglePoint);
    }

    /**
     * Returns null on any failure. A missing resource is logged only when notice is true, so
     * optional files such as alias.properties stay quiet.
     */
    public InputStream UrlStream(String Url, boolean notice)
    {
        InputStream InStream;
        try
        {
            if (IsVerboseMode())
                System.err.println("URL: " + Url);
            URL Resource = new URL(Url);
            URLConnection Connection = Resource.openConnection();
            Connection.setUseCaches(false);
            InStream = Connection.getInputStream();
        }
        catch (MalformedURLException me)
        {
            me.printStackTrace();
            InStream = null;
        }
        catch (IOException ioe)
        {  // I/O error
            InStream = null;
            // FileNotFoundException nur bei gewünschter Meldung ausgeben.
            if (!(ioe instanceof FileNotFoundException)) 
                ioe.printStackTrace();
            else if (notice)
                ioe.printStackTrace();
        }
        catch (Throwable ex)
        {
            InStream = null;
            ex.printStackTrace();
        }
        
        if (InStream == null && notice)
            System.err.println("URL Verbindungs-Fehler: " + Url);
        
        return InStream;
    }
    
    /**
     * A null stream from UrlStream makes the reader constructor throw, so a failed connection ends
     * here: null is returned and an error is shown after a short delay.
     */
    public BufferedReader BuildConnection(String Url)
    {
        BufferedReader Reader;
        
        try
        {
            Reader = new BufferedReader(new InputStreamReader(UrlStream(Url, false)));
        }
        catch (Throwable ex)
        {
            Reader = null;
            ex.printStackTrace();
            DelayErrorMessage("Fehler beim Aufbau der URL Server-Verbindung:\n" + Url);
        }
        
        return Reader;
    }

    /**
     * Appends the two low nibbles of the value as upper-case hex digits, so 0xA7 becomes "A7";
     * masking keeps negative byte values in range.
     */
    private void ByteToHex(int hexByte, StringBuffer strBuf)
        throws Exception
    /*
     * Hängt das Byte als zwei Hex-Ziffern an den Puffer an.
     */
    {
        int hex = (hexByte >> 4) & 0x0f;
        if (hex >= 10 && hex <= 15)
            strBuf.append((char) ('A' + (hex - 10)));
        else if (hex < 0 || hex > 9)
            throw new Exception("ByteToHex: invalid character '" + hexByte + "'(" + String.valueOf(hexByte) + ")");
        else
            strBuf.append((char) ('0' + hex));

        hex = hexByte & 0x0f;
        if (hex >= 10 && hex <= 15)
            strBuf.append((char) ('A' + (hex - 10)));
        else if (hex < 0 || hex > 9)
            throw new Exception("ByteToHex: invalid character '" + hexByte + "'(" + String.valueOf(hexByte) + ")");
        else
            strBuf.append((char) ('0' + hex));
    }
    
    /**
     * Posts a serialized CMiscCall holding the command, objects and the encrypted identity string,
     * followed by the cipher length written twice. It is sent as application/zip with an explicit
     * length; the caller reads the answer from the returned connection.
     */
    protected URLConnection OpenMiscService(String Service,
                                            String Action,
                                            String Ident,
                                            String MiscCmd,
                                            Object[] MiscObj)
        throws Exception
    {        
        URLConnection Connection = null;
        String Url = GetWebService() + "?service=" + Service + "&action=" + Action;
        URL Resource = new URL(Url);

        if (IsDiagMode())
        {
            String Diag;
            
            Diag = "OpenMiscService: ";
            
            // Show actual interpretation of Request for diagnosis purposes.
            
            Diag += "URL=" + Url;
            
            if (MiscCmd == null)
                Diag += " CMD=null";
            else
                Diag += " CMD=" + MiscCmd;
            
            if (MiscObj == null)
                Diag += " OBJ=null";
            else
            {
                for (int idx = 0; idx < MiscObj.length; idx ++)
                {
                    Object Item = MiscObj[idx];
                    String Text;
                    if (Item.getClass().isArray())
                    {
                        Object Items[] = (Object[]) Item;
                        Text = "";
                        for (Object Word : Items)
                            Text += "[" + Word + "]";
                    }
                    else
                        Text = MiscObj[idx].toString();
                    Diag += " OBJ[" + idx + "]='" + Text.toString() + "'";
                }
            }
            
            System.out.println(Diag);
        }
        
        CMiscCall Misc = new CMiscCall(MiscCmd,
                                       MiscObj,
                                       MainCipher.Encrypt(MainCipher.ParMarshal(Ident)),
                                       IsDiagMode());
        
        int length = Misc.Cipher.length;
        ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(16384);
        ObjectOutputStream OutStream = new ObjectOutputStream(ByteStream);

        // Serialize request data
        OutStream.writeObject(Misc);
        OutStream.writeInt(length);
        OutStream.writeInt(length);
        OutStream.flush();
        OutStream.close();

        // Transfer  request data
        Connection = Resource.openConnection();
        Connection.setUseCaches(false);
        Connection.setDoOutput(true);
        Connection.setRequestProperty("Content-Type", "application/zip");
        Connection.setRequestProperty("Content-Length", String.valueOf(ByteStream.size()));
        ByteStream.writeTo(Connection.getOutputStream());
        ByteStream.flush();
        ByteStream.close();

        return Connection;
    }

    /**
     * Frame cursor changes are refused and logged with a stack trace; tool cursors go through
     * UpdateCursor of the image control.
     */
    public void setCursor(Cursor cursor)
    {
        System.err.println("CMainFrame.setCursor: This function is no longer accessible!");
        Thread.dumpStack();
    }

    public void DrawGeoShape(CGeoShape GeoShape)
        {
            CtrlImage.DrawGeoShape(GeoShape);
        }

    public void DrawRubberRect(Point Pt1, Point Pt2, boolean restore)
    {
        CtrlImage.DrawRubberRect(Pt1, Pt2, restore);
    }

    protected CGeoShape GetSelectionShape(CRect GeoRect)
    {
        return CtrlFeatureInfo.GetSelectionShape(GeoRect);
    }

    /**
     * Created once and reused; it opens at the current overview mark.
     */
    public void AreaCoordinate()
    {
        if (MainExtension.DlgCoords == null)
            MainExtension.DlgCoords = new CDlgCoords(this, "Koordinate suchen");

        MainExtension.DlgCoords.setVisible(true);

        MainExtension.DlgCoords.SetPosition(CtrlOverview.GetGeoMarkX(),
                                            CtrlOverview.GetGeoMarkY());
    }
    
    /**
     * Each type opens its own search dialog and disposes it afterwards. Type 2 zooms to the width
     * of scale 12500 around the found centre, types 7 to 9 zoom without margin, type 10 to 100 by
     * 100 units around the address, and type 3 may also set a pin and select the parcel. Unknown
     * types do nothing.
     */
    public void AreaDlg(int Type)
    /*
     * Zeigt den Suchdialog des gewählten Typs und zoomt bei Bestätigung
     * (CloseStatus 1) auf das gefundene Gebiet.
     */
    {
        CRect Area;
        
        switch (Type)
        {
            case 1:
                {
                    CDlgAreaGmdGeo DlgAreaGmd = new CDlgAreaGmdGeo(this, "Gemeindegebiet suchen");
                    DlgAreaGmd.setVisible(true);

                    if (DlgAreaGmd.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgAreaGmd.GeoPt1X, DlgAreaGmd.GeoPt1Y, DlgAreaGmd.GeoPt2X, DlgAreaGmd.GeoPt2Y);
                        AreaZoom(Area, true, GetAliasName("GMD"));
                    }

                    DlgAreaGmd.dispose();
                }
            	break;
            case 2:
                {
                    CDlgAreaSite DlgAreaSite = new CDlgAreaSite(this, "Ortsgebiet suchen");
                    DlgAreaSite.setVisible(true);

                    if (DlgAreaSite.DlgExt.CloseStatus == 1)
                    {
                        Dimension Extent = new Dimension();
                        
                        if (CtrlImage.GetPaneExtent(Extent))
                        {
                            CtrlImage.ZoomRegion((DlgAreaSite.GeoPt1X + DlgAreaSite.GeoPt2X) / 2.0,
                                                 (DlgAreaSite.GeoPt1Y + DlgAreaSite.GeoPt2Y) / 2.0,
                                                 GetPixelSize() * Extent.width * 12500.0);
                        }
                    }

                    DlgAreaSite.dispose();
                }
            	break;
            case 3:
                {
                    CDlgQueryDfk DlgDfk = new CDlgQueryDfk(this, "Flurst\u00fcck suchen");
                    DlgDfk.setVisible(true);
                
                    if (DlgDfk.DlgExt.CloseStatus == 1)
                    {
                        CDlgQueryDfk.CMemState MemState = CDlgQueryDfk.MemState;

                        String Ident = MemState.Ident();

                        // Set marker
                        if (MemState.GeoPosX > 0.0 && MemState.GeoPosY > 0.0)
                        {
                            AddPin(MakePin(new ImageIcon(CMainFrame.class.getResource("res_pin_haus.gif")).getImage(),
                                           1, 14,
                                           MemState.GeoPosX, MemState.GeoPosY,
                                           Ident,
                                           null));
                        }
                        
                        if (MemState.GeoPt1X > 0.0 && MemState.GeoPt1Y > 0.0 &&
                            MemState.GeoPt2X > 0.0 && MemState.GeoPt2Y > 0.0)
                        {
                            Area = new CRect(MemState.GeoPt1X, MemState.GeoPt1Y, MemState.GeoPt2X, MemState.GeoPt2Y);
                            AreaZoom(Area, true, DlgDfk.ZoomLayerName());
                        }

                        // Selektion
                        String Query = DlgDfk.SingleQuery();
                        if (Query.length() > 0)
                            ListSelect(DlgDfk.QueryLayerName(),
                                       Query,
                                       MemState.GeoPt1X, MemState.GeoPt1Y, MemState.GeoPt2X, MemState.GeoPt2Y,
                                       0);
                    }

                    DlgDfk.dispose();
                }
            	break;
            case 4:
                {
                    CDlgAreaLkr DlgAreaLkr = new CDlgAreaLkr(this, "Landkreisgebiet suchen");
                    DlgAreaLkr.setVisible(true);

                    if (DlgAreaLkr.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgAreaLkr.GeoPt1X, DlgAreaLkr.GeoPt1Y, DlgAreaLkr.GeoPt2X, DlgAreaLkr.GeoPt2Y);
                        AreaZoom(Area, true, GetAliasName("LKR"));
                    }

                    DlgAreaLkr.dispose();
                }
            	break;
            case 5:
                {
                    CDlgAreaGmk DlgAreaGmk = new CDlgAreaGmk(this, "Gemarkungsgebiet suchen");
                    DlgAreaGmk.setVisible(true);

                    if (DlgAreaGmk.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgAreaGmk.GeoPt1X, DlgAreaGmk.GeoPt1Y, DlgAreaGmk.GeoPt2X, DlgAreaGmk.GeoPt2Y);
                        AreaZoom(Area, true, GetAliasName("GMK"));
                    }

                    DlgAreaGmk.dispose();
                }
            	break;
            case 6:
                {
                    CDlgAreaRio DlgAreaRio = new CDlgAreaRio(this, "Regionsgebiet suchen");
                    DlgAreaRio.setVisible(true);

                    if (DlgAreaRio.DlgExt.CloseStatus == 1)
                    	UpdateImage(DlgAreaRio.GeoPt1X, DlgAreaRio.GeoPt1Y, DlgAreaRio.GeoPt2X, DlgAreaRio.GeoPt2Y);

                    DlgAreaRio.dispose();
                }
            	break;
            case 7:
                {
                    CDlgCards25 DlgCards25 = new CDlgCards25(this, "TK25 Gebiet suchen");
                    DlgCards25.setVisible(true);

                    if (DlgCards25.DlgExt.CloseStatus == 1)
                    {
                    	Area = new CRect(DlgCards25.GeoPt1X, DlgCards25.GeoPt1Y, DlgCards25.GeoPt2X, DlgCards25.GeoPt2Y);
                        AreaZoom(Area, false, GetAliasName("TK25"));
                    }

                    DlgCards25.dispose();
                }
            	break;
            case 8:
                {
                    CDlgCards50 DlgCards50 = new CDlgCards50(this, "TK50 Gebiet suchen");
                    DlgCards50.setVisible(true);

                    if (DlgCards50.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgCards50.GeoPt1X, DlgCards50.GeoPt1Y, DlgCards50.GeoPt2X, DlgCards50.GeoPt2Y);
                        AreaZoom(Area, false, GetAliasName("TK50"));
                    }

                    DlgCards50.dispose();
                }
            	break;
            case 9:
                {
                    CDlgCards100 DlgCards100 = new CDlgCards100(this, "TK100 Gebiet suchen");
                    DlgCards100.setVisible(true);
                    
                    if (DlgCards100.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgCards100.GeoPt1X, DlgCards100.GeoPt1Y, DlgCards100.GeoPt2X, DlgCards100.GeoPt2Y);
                        AreaZoom(Area, false, GetAliasName("TK100"));
                    }

                    DlgCards100.dispose();
                }
            	break;
            case 10:
                {
                    CDlgAreaHome DlgHome = new CDlgAreaHome(this, "Adresse suchen", MainExtension.AdrInfo);
                    DlgHome.setVisible(true);
                
                    if (DlgHome.DlgExt.CloseStatus == 1)
                    	AreaZoom(new CRect(DlgHome.AdrInfo.GeoPtX - 50.0, DlgHome.AdrInfo.GeoPtY - 50.0, DlgHome.AdrInfo.GeoPtX + 50.0, DlgHome.AdrInfo.GeoPtY + 50.0), true, GetAliasName("HAUS"));

                    DlgHome.dispose();
                }
            	break;
            default:
                break;
        }
    }

    public String Encrypt(String PlainText)
    {
        return MainCipher.Encrypt(PlainText);
    }

    public String Decrypt(String CipherText)
    {
        return MainCipher.Decrypt(CipherText);
    }
    
    public byte[] Encrypt(byte[] OriginalBytes)
    /*
    * Encrypt value of a byte array.
    */
    {
        return MainCipher.Encrypt(OriginalBytes);
    }
    
    public byte[] Decrypt(byte[] CipherBytes)
    /*
    * Decrypt value of a byte array.
    */
    {
        return MainCipher.Decrypt(CipherBytes);
    }

    public byte[] ParMarshal(String Param)
    /*
    * Serialize (marshall) string parameter and return
    * content as byte array.
    * 
    * @param Param the parameter value which is to marshal.
    * @return the marshalled value, or null on error.
    * 
    */
	{
        byte[] Result = null;
        
        try
        {
            Result = MainCipher.ParMarshal(Param);
        }
        catch (Throwable ex)
        {
            System.err.println(Param);
            ex.printStackTrace();
        }
            
        return Result;
    }

	/**
	 * Sends user and password to the server. A missing error marks success: name, password, groups
	 * and rights are taken over, and with FullUserName the third entry replaces the name. In
	 * diagnostic mode the reply is read once for logging, then the request is repeated, since the
	 * first stream is used up.
	 */
	public boolean CheckUser(String Usr,String Pwd,CStringBox Error)
	{
		boolean Result = false;
		try
		{
			URLConnection MiscConnect = OpenMiscService("UserInfo","CheckGroups",Usr + '\u00ff' + Pwd,"",null);
			if (IsDiagMode())
			{
				InputStream ds = MiscConnect.getInputStream();
				byte[] buf = new byte[65544];
				int br = ds.read(buf,0,65536);
				ds.close();
				String res = new String(buf);
				System.out.println("UserInfo bytes returned=" + br + " result=" + res);
				MiscConnect = OpenMiscService("UserInfo","CheckGroups",Usr + '\u00ff' + Pwd,"",null);
			}
			long start = new Date().getTime();
			ObjectInputStream ObjStream = new ObjectInputStream(MiscConnect.getInputStream());
			CMiscResult Response = (CMiscResult)ObjStream.readObject();
			ObjStream.close();
			long stop = new Date().getTime();
			System.out.println("user " + Usr + " logon time is " + (stop - start) + " ms.");
			if (Error != null)
				Error.Text = (Response.Error != null)? Decrypt(Response.Error): null;
			if (Response.Error == null)
			{
				String[] Res = (String[])Response.Result;
				Username = Usr;
				Password = Pwd;
				MainInterface.SqlSetUser(Username,Password);
				UserGroups = (Res[0] != null)? Decrypt(Res[0]): "";
				UserRights = (Res[1] != null)? Decrypt(Res[1]): "";
				if (IsDiagMode())
				{
					System.out.println("UserGroups=" + UserGroups);
					System.out.println("UserRights=" + UserRights);
				}
				if (DefPropIsOn("FullUserName"))
				{
					if (IsDiagMode())
						System.out.println("FullUserName is on, reslen=" + Res.length);
					if (Res.length > 2)
						Username = Decrypt(Res[2]);
				}
				Result = true;	// Erfolgreicher Login
			}
		}
		catch (Throwable ex)
		{
			if (Error != null)
				if (Error.Text == null)
					Error.Text = ex.getMessage();
			ex.printStackTrace();
		}
		return Result;
	}

	/**
	 * Rejects a password containing char 255, the field delimiter of the request, and an empty
	 * one; the empty check runs only when Error is given. The server answers with a Boolean; false
	 * reports an undefined error.
	 */
	public boolean ChangePwd(String Usr,String OrgPwd,String NewPwd,CStringBox Error)
	{
		if (NewPwd.length() > 0)
		{
			if (NewPwd.indexOf(0xff) >= 0)
			{
				Error.Text = "Das neue Passwort enhält den ungültigen Zeichencode 255.";
				return false;	// Error !
			}
		}
		else
			if (Error != null)
			{
				Error.Text = "Leere Kennwörter sind nicht zulässig.";
				return false;	// Error !
			}

		boolean Result = false;
		try
		{
			URLConnection MiscConnect = OpenMiscService("MiscInfo","ChangePassword",Usr + '\u00ff' + OrgPwd + '\u00ff' + NewPwd,"",null);
			ObjectInputStream ObjStream = new ObjectInputStream(MiscConnect.getInputStream());
			CMiscResult Response = (CMiscResult)ObjStream.readObject();
			ObjStream.close();
			if (Error != null)
				Error.Text = (Response.Error != null)? Decrypt(Response.Error): null;
			if (Response.Error == null)
			{
				if (! (Boolean)Response.Result)
					Error.Text = "Undefinierter Fehler.";
				else
					Result = true;	// Erfolg !
			}
		}
		catch (Throwable ex)
		{
			if (Error != null)
				if (Error.Text == null)
					Error.Text = ex.getMessage();
			ex.printStackTrace();
		}
		return Result;
	}

	/**
	 * Docks and shows every panel with reset sizes, then reinserts them into their split panes. If
	 * personal settings are possible, the reset feature and panel layout are saved at once.
	 */
	protected void RestoreControls()
	{
		CtrlFeatureInfo.ResetSize();
		if (!CtrlFeatureInfo.IsDocked())
			CtrlFeatureInfo.OnChangeFeatureFrame();
		if (!CtrlFeatureInfo.IsVisible())
			ShowFeatures(true);
		CtrlOverview.ResetSize();
		CtrlLayers.ResetSize();
		if (!CtrlLayers.IsDocked())
			CtrlLayers.OnChangeLayersFrame();
		if (! ShowOverview)
			ViewOverview();
		if (! ShowLayers)
			ViewLayers();
		InfoPane.setBottomComponent(CtrlFeatureInfo);
		TreePane.setBottomComponent(CtrlLayers);
		TreePane.setTopComponent(CtrlOverview);
		MainPane.setLeftComponent(TreePanel);
		if (!CheckUserRight(Impersonate))
			if (UsrProps == null)
				return;			// Keine persönlichen Profile
		String[] Keys = new String[2];
		Keys[0] = "CtrlFeatureProps";
		Keys[1] = "CtrlOvrLayerProps";
		String[] Props = new String[Keys.length];
		Props[0] = CtrlFeatureInfo.GetProperties();
		Props[1] = GetOvrLayerProperties();
		String PropError;
		if ((PropError = SaveUserProperties("Ris",Keys,Props)) != null)
			System.err.println("SaveSettings Error: " + PropError);
	}
	
	/**
	 * Reads the personal keys in a fixed order; the index of each key is how its value is found
	 * below, and key 0 must stay SetSave. A stored SetSave marks that settings exist, and "false"
	 * turns automatic saving off. Keys from index 18 on are kept in LonProps for GetSetting.
	 */
	private void OpenSettings(CStartupInfo StartupInfo)
	{
		if (!CheckUserRight(Impersonate))
			if (UsrProps == null)
			{
				MainExtension.OptionSettings = false;
				return;			// Keine persönlichen Profile
			}
		String Name = (UsrProps == null)? Username: MainExtension.BaseName;
		String[] Keys = {
			"SetSave",				// Erster Eintrag MUSS Option sein
			"FileDir",
			"StrokeWidth",
			"MessFlaeche",
			"MessStrecke",
			"MessDimens",
			"Prn_A4",
			"Prn_Tiling",
			"Prn_Orientation",
			"Prn_Legend",
			"Prn_Text",
			"Prn_Var",
			"CtrlFeatureProps",	// === Ctrl Feature, Layer, Overview
			"CtrlOvrLayerProps",
			"SelectColor",
			"SimpleFill",
			"MousePosZoom",
			"Prn_PinText",
			"WndW",
			"WndH",
			"WndX",
			"WndY",
			"Overview",
			"PreSelect",
			"ClientWms",
			"LocaLayer",
			"PreView"
		};
		// Any read error ends here, leaving the defaults of StartupInfo and the controls in place.
		CStringBox PropError = new CStringBox();
		String[] Props = ReadUserProperties("Ris",Keys,PropError);
		if (PropError.Text != null)
		{
			System.err.println("OpenSettings Error: " + PropError.Text);
			return;
		}
		if (Props[0] == null)
			System.err.println("Voreinstellungen für '" + Name + "' nicht gefunden!");
		else
		{
			UserSettings = true;
			System.out.println("Voreinstellungen für '" + Name + "' vorhanden.");
			if (Props[0].compareToIgnoreCase("false") == 0)
				MainExtension.OptionSettings = false;
		}
		if (Props[1] != null)
			SetFileDirectory(Props[1]);
		if (Props[2] != null)
			CtrlImage.SetStrokeWidth(Integer.parseInt(Props[2]));
		if (Props[3] != null)
			if (Props[3].compareToIgnoreCase("true") == 0)
				CtrlImage.MeasureState.ShowFlaeche = true;
			else
				CtrlImage.MeasureState.ShowFlaeche = false;
		if (Props[4] != null)
			if (Props[4].compareToIgnoreCase("true") == 0)
				CtrlImage.MeasureState.ShowStrecke = true;
			else
				CtrlImage.MeasureState.ShowStrecke = false;
		if (Props[5] != null)
			if (Props[5].compareToIgnoreCase("true") == 0)
				CtrlImage.MeasureState.ShowDimens = true;
			else
				CtrlImage.MeasureState.ShowDimens = false;
		CPrintProps PrnProps = CtrlImage.GetPrintProperties();
		if (Props[6] != null)
			if (Props[6].compareToIgnoreCase("true") == 0)
				PrnProps.SizeDinA = 4;
			else
				PrnProps.SizeDinA = 3;
		if (Props[7] != null)
			if (Props[7].compareToIgnoreCase("false") == 0)
				PrnProps.Tiled = false;
		if (Props[8] != null)
			PrnProps.Orientation = Integer.parseInt(Props[8]);
		if (Props[9] != null)
			if (Props[9].compareToIgnoreCase("true") == 0)
				PrnProps.Legend = true;
			else
				PrnProps.Legend = false;
		if (Props[10] != null)
			PrnProps.PrnText = Props[10];
		if (Props[11] != null)
			PrnProps.VarScale = Integer.parseInt(Props[11]);
		if (Props[17] != null)
			if (Props[17].compareToIgnoreCase("true") == 0)
				PrnProps.PinText = true;
			else
				PrnProps.PinText = false;
		CtrlImage.SetPrintProperties(PrnProps);
		if (Props[12] != null)
		{
			try
			{
				// Fields of CtrlFeatureProps by position: docked size, floating height and width,
				// docked and visible flags, two column widths and location. The floating width
				// comes from field 2 and the height from field 1.
				String Property = Props[12] + ',';	// Sicherheitshalber
				String Tmp,Val;
				if ((Val = GetTag(0,Property,',')).length() > 0)
					StartupInfo.DockFeature = Integer.parseInt(Val);
				if (((Tmp = GetTag(1,Property,',')).length() > 0) && ((Val = GetTag(2,Property,',')).length() > 0))
					StartupInfo.FloatFeature = new Dimension(Integer.parseInt(Val),Integer.parseInt(Tmp));
				if ((Val = GetTag(3,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.FeatureIsDocked = true;
					else
						StartupInfo.FeatureIsDocked = false;
				if ((Val = GetTag(4,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.FeatureIsVisible = true;
					else
						StartupInfo.FeatureIsVisible = false;
				if ((Val = GetTag(5,Property,',')).length() > 0)
					StartupInfo.FeatureCol1 = Integer.parseInt(Val);
				if ((Val = GetTag(6,Property,',')).length() > 0)
					StartupInfo.FeatureCol2 = Integer.parseInt(Val);
				if (((Tmp = GetTag(7,Property,',')).length() > 0) && ((Val = GetTag(8,Property,',')).length() > 0))
					StartupInfo.OrgFeature = new Point(Integer.parseInt(Tmp),Integer.parseInt(Val));
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		if (Props[13] != null)
		{
			try
			{
				// Fields of CtrlOvrLayerProps follow the order written by GetOvrLayerProperties; a
				// pair is used only when both values are present.
				String Property = Props[13] + ',';	// Sicherheitshalber
				String Tmp,Val;
				if (((Tmp = GetTag(0,Property,',')).length() > 0) && ((Val = GetTag(1,Property,',')).length() > 0))
					StartupInfo.DockOverview = new Dimension(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if (((Tmp = GetTag(2,Property,',')).length() > 0) && ((Val = GetTag(3,Property,',')).length() > 0))
					StartupInfo.FloatOverview = new Dimension(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if ((Val = GetTag(4,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.OverviewIsDocked = true;
					else
						StartupInfo.OverviewIsDocked = false;
				if ((Val = GetTag(5,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.OverviewIsVisible = true;
					else
						StartupInfo.OverviewIsVisible = false;
				if (((Tmp = GetTag(6,Property,',')).length() > 0) && ((Val = GetTag(7,Property,',')).length() > 0))
					StartupInfo.OrgOverview = new Point(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if (((Tmp = GetTag(8,Property,',')).length() > 0) && ((Val = GetTag(9,Property,',')).length() > 0))
					StartupInfo.DockLayers = new Dimension(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if (((Tmp = GetTag(10,Property,',')).length() > 0) && ((Val = GetTag(11,Property,',')).length() > 0))
					StartupInfo.FloatLayers = new Dimension(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if ((Val = GetTag(12,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.LayersIsDocked = true;
					else
						StartupInfo.LayersIsDocked = false;
				if ((Val = GetTag(13,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.LayersIsVisible = true;
					else
						StartupInfo.LayersIsVisible = false;
				if (((Tmp = GetTag(14,Property,',')).length() > 0) && ((Val = GetTag(15,Property,',')).length() > 0))
					StartupInfo.OrgLayers = new Point(Integer.parseInt(Tmp),Integer.parseInt(Val));
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		if (Props[14] != null)
			if (Props[14].length() > 0)
			{
				Color SelectColor = MainExtension.ColorFromString(Props[14]);
				if (SelectColor instanceof Color)
					MainExtension.SelectColor = SelectColor;
			}
		if (Props[15] != null)
			if (Props[15].compareToIgnoreCase("true") == 0)
				MainExtension.ShowSimpleFill = true;
			else
				MainExtension.ShowSimpleFill = false;
		if (Props[16] != null)
			if (Props[16].compareToIgnoreCase("true") == 0)
				MainExtension.MousePosZoom = true;
			else
				MainExtension.MousePosZoom = false;
		// WndW, WndH, WndX, WndY, Overview, PreSelect, ClientWms, LocaLayer and PreView are not
		// applied here but served through GetSetting until OnInitialUpdate clears LonProps.
		MainExtension.LonProps = new Hashtable<>();
		int len = Keys.length;
		for (int idx = 18 ; idx < len ; ++idx)
			if (Props[idx] != null)
				MainExtension.LonProps.put(Keys[idx],Props[idx]);
	}

	/**
	 * With automatic saving on or SaveNow, every key is written; otherwise only SetSave and the
	 * client WMS and local layer strings. Invalid window sizes and an empty map rectangle have
	 * their key renamed "NaV", so the stored values stay untouched. A non-forced successful save
	 * sets SaveCheck so it is not repeated.
	 */
	protected void SaveSettings(boolean SaveNow)
	{
		try
		{
			if (! CheckUserRight(Impersonate))
				if (UsrProps == null)
					return;		// Keine persönlichen Profile
			if (SaveCheck)
				return;
			boolean SetSave = MainExtension.OptionSettings;
			String Name = (UsrProps == null)? Username: MainExtension.BaseName;
			String[] Keys;
			String[] Props;
			String[] AllKeys = {
				"SetSave",				// Erster Eintrag MUSS Option sein
				"ClientWms",			// === Client Connections
				"LocaLayer",
				"WndW",					// === Window (Hauptfenster)
				"WndH",
				"PreView",
				"PreSelect",
				"Overview",
				"FileDir",				// === Images
				"StrokeWidth",
				"MessFlaeche",
				"MessStrecke",
				"MessDimens",
				"Prn_A4",
				"Prn_Tiling",
				"Prn_Orientation",
				"Prn_Legend",
				"Prn_Text",
				"Prn_Var",
				"CtrlFeatureProps",	// === Ctrl Feature, Layer, Overview
				"CtrlOvrLayerProps",
				"SelectColor",		// === globale Anwendungspreferences
				"SimpleFill",
				"MousePosZoom",
				"Prn_PinText",
				"WndX",				// === Window (Hauptfenster) Position
				"WndY"
			};
			if (SetSave || SaveNow)
			{
				CRect Rect = new CRect();
				CtrlImage.GetMapRect(Rect);
				int WndW = getSize().width;
				int WndH = getSize().height;
				int WndX = getLocation().x;
				int WndY = getLocation().y;
				Keys = AllKeys;
				Props = new String[Keys.length];
				if (WndW <= 0)
					Keys[3] = "NaV";
				if (WndH <= 0)
					Keys[4] = "NaV";
				if ((Rect.Pt1X == Rect.Pt2X) && (Rect.Pt1Y == Rect.Pt2Y))
					Keys[5] = "NaV";
				Props[3] = String.valueOf(WndW);
				Props[4] = String.valueOf(WndH);
				Props[5] = String.valueOf(Rect.Pt1X) + ',' + String.valueOf(Rect.Pt1Y) + ',' + String.valueOf(Rect.Pt2X) + ',' + String.valueOf(Rect.Pt2Y);
				Props[6] = CtrlLayers.GetAllCheckedMapLayers();
				Props[7] = CtrlOverview.GetActiveName();
				Props[8] = GetFileDirectory();
				Props[9] = String.valueOf(CtrlImage.GetStrokeWidth());
				Props[10] = String.valueOf(CtrlImage.MeasureState.ShowFlaeche);
				Props[11] = String.valueOf(CtrlImage.MeasureState.ShowStrecke);
				Props[12] = String.valueOf(CtrlImage.MeasureState.ShowDimens);
				CPrintProps PrnProps = CtrlImage.GetPrintProperties();
				Props[13] = String.valueOf(PrnProps.SizeDinA == 4);
				Props[14] = String.valueOf(PrnProps.Tiled);
				Props[15] = String.valueOf(PrnProps.Orientation);
				Props[16] = String.valueOf(PrnProps.Legend);
				Props[17] = PrnProps.PrnText;
				Props[18] = String.valueOf(PrnProps.VarScale);
				Props[19] = CtrlFeatureInfo.GetProperties();
				Props[20] = GetOvrLayerProperties();
				Props[21] = String.valueOf(MainExtension.ColorToString(MainExtension.SelectColor));
				Props[22] = String.valueOf(MainExtension.ShowSimpleFill);
				Props[23] = String.valueOf(MainExtension.MousePosZoom);
				Props[24] = String.valueOf(PrnProps.PinText);
				Props[25] = String.valueOf(WndX);
				Props[26] = String.valueOf(WndY);
			}
			else
			{
				Keys = new String[3];
				Props = new String[Keys.length];
				Keys[0] = AllKeys[0];
				Keys[1] = AllKeys[1];
				Keys[2] = AllKeys[2];
			}
			// These three values are written in both cases, so client layers are always stored.
			Props[0] = String.valueOf(SetSave);
			Props[1] = CtrlLayers.GetClientWmsString(false);
			Props[2] = CtrlLayers.GetLocaLayerString(false);
			String PropError;
			if ((PropError = SaveUserProperties("Ris",Keys,Props)) != null)
				System.err.println("SaveSettings Error: " + PropError);
			else
				if (SaveNow)
					MessageBox("Einstellungen für '" + Name + "' gespeichert.");
				else
			{
				if (SetSave)
					System.out.println("CMainFrame.OnExit: Settings for '" + Name + "' saved.");
				SaveCheck = true;
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Users with the Impersonate right read from the server. Others read a local file: a prefix
	 * other than the base directory loads that prefix's home file, the base directory prefix uses
	 * UsrProps. Without either, Error gets a message and null is returned; missing keys give null
	 * entries.
	 */
	protected String[] ReadUserProperties(String Prefix, String[] Keys, CStringBox
									      Error) {
		String[] Result=null;
		try {
    		if (CheckUserRight(Impersonate)) {
    			URLConnection MiscConnect = OpenMiscService("MiscInfo", "ReadUsrProps&prefix="+
				 									    Prefix, GetUsrPwd(), "CheckGroups", Keys);
				ObjectInputStream ObjStream = new ObjectInputStream(MiscConnect.getInputStream());
				CMiscResult Response = (CMiscResult) ObjStream.readObject();
				ObjStream.close();
   				if (Error!=null)
   					Error.Text = Response.Error!=null? Decrypt(Response.Error) : null;
			    if (Response.Error==null)
			    	Result = (String[]) (String[]) Response.Result;
    		} else {
    			String Msg = "No local properties available.";
   				if (Prefix.compareToIgnoreCase(MainExtension.BaseDir)!=0) {
   					Properties ExtProps = MainExtension.LoadHomeProperties(Prefix);
   					String[] Props = new String[Keys.length];
    				for (int idx=0; idx<Keys.length; idx++)
   						Props[idx] = ExtProps.getProperty(Keys[idx].toString());
    				Msg=null; Result=Props;
   				} else if (UsrProps!=null) {
   					String[] Props = new String[Keys.length];
    				for (int idx=0; idx<Keys.length; idx++)
   						Props[idx] = UsrProps.getProperty(Keys[idx].toString());
    				Msg=null; Result=Props;
   				}
   				if (Error!=null) Error.Text = Msg;
    		}
		} catch (Throwable ex) {
    		if (Error!=null && Error.Text==null)
    			Error.Text = ex.getMessage();
			ex.printStackTrace();
		}
		return Result;
	}

    /**
     * Single-key form; null when the read fails or the key is absent.
     */
    protected String ReadUserProperty(String Prefix, String Key, CStringBox Error) {
        String   Property = null;
        String[] Keys     = new String[1];
        Keys[0] = Key;
        String[] Result;
        if ((Result=ReadUserProperties(Prefix, Keys, Error))!=null)
        	Property = Result[0];
        return Property;
    } 

    /**
     * Same three targets as ReadUserProperties. Returns null on success or the error text; with no
     * local properties it reports that none are available.
     */
    protected String SaveUserProperties(String Prefix, String Keys[], String Properties[]) {
		String Error = null;
		try {
    		if (CheckUserRight(Impersonate)) {
	    		String[][] Data = new String[Keys.length][2];
	    		for (int idx=0; idx<Keys.length; idx++) {
	    			Data[idx][0] = Keys[idx];
	    			Data[idx][1] = Properties[idx];
	    		}
    			URLConnection MiscConnect = OpenMiscService("MiscInfo", "SaveUsrProps&prefix="+
				 									   		Prefix, GetUsrPwd(), "CheckGroups", Data);
				ObjectInputStream ObjStream = new ObjectInputStream(MiscConnect.getInputStream());
				CMiscResult Response = (CMiscResult) ObjStream.readObject();
				ObjStream.close();
			    if (Response.Error!=null)
			    	Error = Decrypt(Response.Error);
    		} else if (Prefix.compareToIgnoreCase(MainExtension.BaseDir)!=0) {
    			Properties ExtProps = MainExtension.LoadHomeProperties(Prefix);
    			for (int idx=0; idx<Keys.length; idx++)
    				ExtProps.setProperty(Keys[idx], Properties[idx]);
    			StoreProperties(ExtProps, HomePropsPath(Prefix));
    		} else if (UsrProps!=null) {
    			for (int idx=0; idx<Keys.length; idx++)
    				UsrProps.setProperty(Keys[idx], Properties[idx]);
    			StoreProperties(UsrProps, HomePropsPath(MainExtension.BaseDir));
    		} else Error = "No local properties available.";
		} catch (Throwable ex) {
    		if (Error==null) Error = ex.getClass().getName()+" : "+ex.getMessage();
			ex.printStackTrace();
		}
		return Error;
    } 

    /**
     * Single-key form of SaveUserProperties.
     */
    protected String SaveUserProperty(String Prefix, String Key, String Property) {
        String[] Keys = new String[1];
        String[] Props = new String[1];
        Keys[0]  = Key;
        Props[0] = Property;
	    return SaveUserProperties(Prefix, Keys, Props);
    } 

    /**
     * Overwrites the file completely with the given properties.
     */
    protected void StoreProperties(Properties Props, String PropFile)
    				   			   throws Exception {
    	FileOutputStream OutStream = null;
    	if ((OutStream = new FileOutputStream(PropFile))!=null) {
    		Props.store(OutStream, null);
    		OutStream.close();
    	}
    }
    
    /**
     * Formats numbers as NumStr does and turns text in the form yyyy-MM-ddTHH:mm:ss into the
     * default date-time format; anything unparsable stays as it is. The result is always wrapped
     * in a CObjectBox.
     */
    protected Object GermanType(Object Value) {
    	final Object Cvt = NumStr(Value);
    	Value = Cvt;
    	if (Cvt instanceof String) {
    		String ConStr = (String) Value;
    		// ISO timestamp "yyyy-MM-ddTHH:mm:ss"
    		if (ConStr.length()==19 &&
    			ConStr.charAt(4)==45 &&
    			ConStr.charAt(7)==45 &&
    			ConStr.charAt(10)==84 &&
    			ConStr.charAt(13)==58 &&
    			ConStr.charAt(16)==58)
    			try {
					Value = DateFormat.getDateTimeInstance().format((new
										   SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(ConStr));
				} catch (Throwable e) {
				}
    	}    	
    	return new CObjectBox(Value);
    }

    /**
     * Strings with a '.' right after a digit are formatted as local numbers: "3.5" is formatted,
     * ".5" is not. Float, Double and BigDecimal are formatted directly; anything else is returned
     * unchanged.
     */
    protected Object NumStr(Object Value) {
    	if (Value instanceof String) {
    		String StrVal = (String) Value;
   	   		int PtIdx = StrVal.lastIndexOf('.');
    		if (PtIdx>0 &&
    			Character.isDigit(StrVal.charAt(PtIdx-1)))
	    		try {
	    			StrVal = CTableView.LocaNumForm(new BigDecimal(StrVal));
	    			if (StrVal.length()>0) Value = StrVal;
				} catch (Throwable e) {
				}
    	} else if (Value instanceof Float ||
    			   Value instanceof Double ||
    			   Value instanceof BigDecimal)
    		Value = CTableView.LocaNumForm(Value);
    	return Value;
    	}

    /**
     * Asks for focus only while the frame is on screen.
     */
    protected void RegainFocus() {
    	if (isShowing()) requestFocus();
    }

    /**
     * Starts the client WMS and local layer readers when their rights allow, applies the layer
     * preselection, then positions the map by the first start parameter found: Gkz, Fkz or
     * MapPoint. Without one the stored PreView is used, or the map is simply reloaded.
     */
    protected void CheckParams() {
    	String PreSelect = GetSetting("PreSelect");
    	String[] Selection = new String[2];
    	Selection[0] = GetSetting("ClientWms");
    	Selection[1] = PreSelect;
    if (IsUserEnabledFor("WmsClient"))
    	(new CGenericReadThread(this, 6, Selection)).start();
    	Selection = new String[2];
    	Selection[0] = GetSetting("LocaLayer");
    	Selection[1] = PreSelect;
    if (IsUserEnabledFor("LocaModul"))
    	(new CGenericReadThread(this, 7, Selection)).start();
    	
    	CtrlLayers.CheckPreSelection(PreSelect);
    	    
    	String PreSet;
    	if ((PreSet=GetParameter("Gkz"))!=null)
 			ShowGkz(PreSet);
    	else if ((PreSet=GetParameter("Fkz"))!=null)
 			ShowFkz(PreSet);
    	else if ((PreSet=GetParameter("MapPoint"))!=null)
    		ViewMapPoint(PreSet);
    	else {
    		String PreView;
    	    if ((PreView=GetSetting("PreView"))!=null)
    	    	ViewExtentRect(PreView, true);
    	    else {
    	    	ClearAreaCache(); ClearScaleCache();
    	    	UpdateMap();
    	    }
    	}
    }

    /**
     * A stored "pixelsize;width;height" is reused when the screen size is unchanged. Otherwise the
     * user is asked to measure; a refusal stores the current pixel size with the screen size so
     * the question returns only after a resolution change.
     */
    private void CheckDpi() {
    	final Object[] Options = {"Ja","Nein"};
		String
		Prefix="display", Text = "Ihre Bildschirmauflösung ",
		Opti1 = "konnte leider\nnicht automatisch ermittelt werden.",
		Opti2 = "hat sich geändert.",
		Text2 = "\n\nDas hat Auswirkungen auf die Maßstabsanzeige,\n"+
			 	"die ohne diese Angabe nur mit Näherungswerten\nbetrieben werden kann.\n\n",
		Text3 = "Sie haben nun die Möglichkeit, mit dem Monitor Dpi\n"+
				"Dialog den korrekten Wert zu bestimmen.\n\n"+
				"Möchten Sie die Bestimmung jetzt durchführen?\n\n";
		try {
			Dimension dxy = Toolkit.getDefaultToolkit().getScreenSize();
			Properties DpiProps = MainExtension.LoadHomeProperties(Prefix);
			String Prop;
			// stored as "pixelsize;width;height"
			if ((Prop=DpiProps.getProperty("MonitorPixel"))==null)
			  Text += Opti1 + Text2 + Text3;
			else {
				int dx=0, dy=0; double px=0.0;
				try {
					 px = Double.parseDouble(GetTag(0, Prop, ';'));
				     dx = Integer.parseInt(GetTag(1, Prop, ';'));
				     dy = Integer.parseInt(GetTag(2, Prop, ';'));
				} catch (Exception nex) {
					nex.printStackTrace();
				} 
				if (px>0.0 && dx>0 && dx==dxy.width &&
							  dy>0 && dy==dxy.height) {
				  PixelSize = px; return;
				} else Text += Opti2 + Text2 + Text3;
			}
			if (JOptionPane.showOptionDialog(GetToplevelFrame(),
					  Text, "Bildschirmauflösung bestimmen",
					  JOptionPane.YES_NO_OPTION,
				      JOptionPane.WARNING_MESSAGE,
				      null, Options, Options[0])==0)
				MeasureDpi();
			else {
		     DpiProps.setProperty("MonitorPixel",
		    		 			  String.valueOf(PixelSize)+";"+
		    		 			  dxy.width+";"+dxy.height);
		     StoreProperties(DpiProps, HomePropsPath(Prefix));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Queries the given layers and merges the bounding boxes of all results, reading geometry
     * separately when a result row has none. The box starts inverted so the first real box
     * replaces it. The map then zooms to the box with margin and shows the layers; with no box it
     * only beeps.
     */
    public void ViewExtentObjects(String Layers, String Query,
						   		  double Pt1X, double Pt1Y, double Pt2X, double Pt2Y) {
		try {
			StringBuilder LayerNames = new StringBuilder();
			CRect GeoRect = null,
   			      AllBox = new CRect(
   				  	Double.MAX_VALUE, Double.MAX_VALUE,
   				  	-Double.MAX_VALUE, -Double.MAX_VALUE);
		    if (!Double.isNaN(Pt1X) && !Double.isNaN(Pt2X) &&
		    	!Double.isNaN(Pt1Y) && !Double.isNaN(Pt2Y))
		    	GeoRect = new CRect(Pt1X, Pt1Y, Pt2X, Pt2Y);
			if (Query!=null)
				if (Query.startsWith("\"") && Query.endsWith("\""))
					Query = Query.substring(1, Query.length()-1);
			TreeLayerInfo LayerInfo = CtrlLayers.MakeTreeLayerInfo(Layers, true);
			if (LayerInfo!=null) {
				boolean Complete = true; String Error;
				Enumeration nSvcs = LayerInfo.QueryServices.keys();
				while (nSvcs.hasMoreElements()) {
					String QueryService = (String) nSvcs.nextElement();
					Hashtable QueryLayers = (Hashtable) LayerInfo.QueryServices.get(QueryService);
					ModFeatureInfo ModInfo = new ModFeatureInfo(QueryService, QueryLayers,
											      Query, GeoRect, 1, -1, -1);
					if ((Error=ReadAlphaData(ModInfo, false))!=null) {
						System.out.println("ExtentObjects: " + Error);
						continue;
					}
					if (ModInfo.Result==null) {
						System.out.println("ExtentObjects: No Result."); continue;
					}
					for (Enumeration nKeys=QueryLayers.keys(); nKeys.hasMoreElements();) {
						CLayerInfo Layer = (CLayerInfo) QueryLayers.get((String)nKeys.nextElement());
						if (LayerNames.length()>0) LayerNames.append(';');
						LayerNames.append(Layer.MapService); LayerNames.append(':');
						LayerNames.append(Layer.Name);
					}
					for (int idx=0; idx<ModInfo.Result.length; idx++) {
						try {
							CGeoShape GeoShape;
							// geometry not delivered with the result: read it separately
							if ((GeoShape=(CGeoShape) ModInfo.Result[idx][2])==null) {
								Object[] Res = ModInfo.Result[idx];
								GeoShape = ReadGeometry(Res[3].toString(), Res[5].toString(),
											 			Res[1].toString(), Res[6].toString(),
											 			Res[7].toString(), Res[8].toString());
							}
							if (GeoShape!=null) {
								if (GeoShape.BBox==null) Complete = false;
								else {
									if (GeoShape.BBox.Pt1X<AllBox.Pt1X) AllBox.Pt1X = GeoShape.BBox.Pt1X;
									if (GeoShape.BBox.Pt1Y<AllBox.Pt1Y) AllBox.Pt1Y = GeoShape.BBox.Pt1Y;
									if (GeoShape.BBox.Pt2X>AllBox.Pt2X) AllBox.Pt2X = GeoShape.BBox.Pt2X;
									if (GeoShape.BBox.Pt2Y>AllBox.Pt2Y) AllBox.Pt2Y = GeoShape.BBox.Pt2Y;
								}
							}
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				}
				if (AllBox.Pt1X<Double.MAX_VALUE &&
					AllBox.Pt1Y<Double.MAX_VALUE &&
					AllBox.Pt2X>-Double.MAX_VALUE &&
					AllBox.Pt2Y>-Double.MAX_VALUE)
			        AreaZoom(AllBox, true, LayerNames.toString());
				else {
					System.out.println("ExtentObjects: Invalid Envelope.");
					Toolkit.getDefaultToolkit().beep();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Four values "x1,y1,x2,y2" give a rectangle; three values "x,y,scale" a centre with scale,
     * "100,200,5000" zooming to scale 5000 around 100,200. Unparsable text, a point-sized
     * rectangle or a scale below 0.001 fall back to a 200 by 200 box around the overview centre.
     */
    public void ViewExtentRect(String View, boolean PromptError) {
    	double Scale = 0.0,
    		   GeoX  = Double.NaN,
    		   GeoY  = Double.NaN,
    		   PtX1  = Double.NaN,
    		   PtY1  = Double.NaN,
    		   PtX2  = Double.NaN,
    		   PtY2  = Double.NaN;

    // "x1,y1,x2,y2" gives a rectangle, "x,y,scale," a center with scale
    try {
    	Double DVal = null;
    	String SVal = null;
		DVal   = new Double(GetTag(0, View, ','));
		GeoX   = PtX1 = DVal.doubleValue();
		DVal   = new Double(GetTag(1, View, ','));
		GeoY   = PtY1 = DVal.doubleValue();
		DVal   = new Double(GetTag(2, View, ','));
		PtX2   = DVal.doubleValue();
		SVal   =		GetTag(3, View, ',');
   		if (SVal.length()>0) {
   			DVal   = new Double(SVal);
   			PtY2   = DVal.doubleValue();
   		} else Scale = PtX2;
    } catch (Throwable ex) {
		ex.printStackTrace();
    }
    if (!Double.isNaN(PtX1) && !Double.isNaN(PtX2) &&
        !Double.isNaN(PtY1) && !Double.isNaN(PtY2) &&
        (PtX1!=PtX2 || PtY1!=PtY2)) // Rectangle
    	UpdateImage(PtX1, PtY1, PtX2, PtY2);
    else
    if (Double.isNaN(PtX1) ||
        Double.isNaN(PtY1) ||
        Scale<1E-3) {
    	if (PromptError)
    		MessageBox("Fehler bei PreView Parameter\n'"+GetUsername()+
    			   	   "' : "+View, JOptionPane.ERROR_MESSAGE);
	    GeoX = CtrlOverview.GetGeoCenterX();
	    GeoY = CtrlOverview.GetGeoCenterY();
		UpdateImage(GeoX-100, GeoY-100, GeoX+100, GeoY+100);
	} else ViewExtentCenter(GeoX, GeoY, Scale); // Center
	}
    
    /**
     * Parameter "x,y,scale[,epsg][,tooltip]". For "500,600,2000,31467,Pin text" the point is
     * transformed from EPSG 31467 to the internal system, the map centred at scale 2000 and a pin
     * set with tooltip "Pin text". A fourth field that is not a number is put in front of the
     * tooltip.
     */
    private void ViewMapPoint(String Param) {
    	try {
    		double PtX = Double.parseDouble(GetTag(0, Param, ',')),
    			   PtY = Double.parseDouble(GetTag(1, Param, ','));
    		double Scale = Double.parseDouble(GetTag(2, Param, ','));
    		String Abstract="", Code="", Epsg = GetTag(3, Param, ',').trim();
    		int EPSG = GetInternEPSG(), idx=-1;
    		// the text after the fourth comma is the pin tooltip
    		for (int tag=0; tag<4; tag++) {
    			idx++;
    			if ((idx = Param.indexOf(',', idx))<0) break;
    		}
    		if (idx>0) Abstract = Param.substring(++idx);
    		if (Epsg.length()>0) {
    			boolean hasEpsg = false;
    			Code = Epsg.startsWith("EPSG:")? Epsg.substring(5).trim() : Epsg;
    			if (Code.length()>0) {
    				int len;
        			for (idx=0, len=Code.length(); idx<len; idx++)
        				if (!Character.isDigit(Code.charAt(idx))) break;
        			if (idx==len) {
        				EPSG = Integer.parseInt(Code); hasEpsg = true;
        			}
    			}
    			// not a CRS code: the fourth field belongs to the tooltip
    			if (!hasEpsg) Abstract = Epsg+','+Abstract;
    		}
    		if (EPSG!=GetInternEPSG()) {
    			CGeoShape Point = new CGeoShape(EPSG);
    			Point.Add(new CPoint(PtX, PtY));
    			if ((Point=TransformCRS(Point, GetInternEPSG(), true))==null) {
    				System.out.println("Invalid TransformCRS result.");
    				return;
    			} else {
    				CPoint Puntos = (CPoint) Point.Points.get(0);
    				PtX = Puntos.PosX; PtY = Puntos.PosY;
    			}
    		}
			ViewExtentCenter(PtX, PtY, Scale);
    		Image PinImg = ((new ImageIcon(CMainFrame.class.getResource("res_pin_point.gif")))).getImage();
    		AddPin(MakePin(PinImg, 1, 14, PtX, PtY, Abstract, null));
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Map width in ground units is pixel size times pane width times scale: 0.000265 times 1000
     * pixels times 5000 gives 1325. Nothing happens when the pane has no size.
     */
    public void ViewExtentCenter(double X, double Y, double Scale) {
		Dimension Extent = new Dimension();
		if ((CtrlImage.GetPaneExtent(Extent)))
			CtrlImage.ZoomRegion(X, Y, GetPixelSize()*Extent.width*Scale);
    }
    
    /**
     * Parses "dx,dy" and moves the map by that offset; an unparsable value only shows an error
     * when PromptError is set, with the last character of the value left out.
     */
    public void ViewExtentOfs(String Vector, boolean PromptError) {
    	double dGeoX = Double.NaN,
    		   dGeoY = Double.NaN;
    	int idx;
    try {
       	if ((idx=Vector.indexOf(','))>0) {
       		Double DVal = new Double(Vector.substring(0, idx));
       		dGeoX    = DVal.doubleValue();
       		DVal     = new Double(Vector.substring(idx+1));
       		dGeoY    = DVal.doubleValue();
       	}
    } catch (Throwable ex) {
		ex.printStackTrace();
    }
	if (Double.isNaN(dGeoX) ||
		Double.isNaN(dGeoY)) {
		if (PromptError) {
			int len = Vector.length();
			UpdateMap();
    		MessageBox("Fehler bei Offset Parameter\n'"+GetUsername()+
    			   	   "' : "+Vector.substring(0,len>0? len-1 : 0),
    			   	   	   JOptionPane.ERROR_MESSAGE);
    		repaint();
		}
	} else CtrlImage.MoveMap(dGeoX, dGeoY);
	}

    /**
     * The feature panel zooms to all listed objects.
     */
    public void ViewExtentInfoList() {
    	CtrlFeatureInfo.OnZoomAll();
    }
    
    /**
     * The query runs on a reader thread of type 9 while the status bar shows the wait text.
     */
    public void ShowGkz(String Gkz) {
    	(new CGenericReadThread(this, 9,
   		   					    Gkz)).start();
    	SetStatusbarText("Gemeindegebiet wird abgefragt, bitte warten...",
    			   		 3); 
    }

	/**
	 * Looks up the bounding box of a municipality code with SQL fitted to the database type.
	 * Exactly one row is required. With an internal UTM32 system and geo data in 25832, eastings
	 * get the same 32000000 offset TransformCRS derives for zone 32. No row or a failed query
	 * shows a delayed error.
	 */
	public void ViewGkz(String Gkz)
	{
// SQL-Anfrage für die Gemeindegebiete an DB
		String GeoConnect = GetGeoConnect();
		ISqlSet SqlSet1 = GetMainInterface();
		SetBox Result = new SetBox();
		int Records = -1;
		String SelectStr;
		switch (SqlSet1.getDatabaseType(GeoConnect))
		{
			case 1:
			case 4:
			SelectStr = "Select CODE,XLU,YLU,XRO,YRO from RIS.GEM where (CODE ="+Gkz+") and (XLU is not NULL and XLU <> 0)";
			break;

			case 2:
			SelectStr = "Select CODE,XLU,YLU,XRO,YRO from RIS_GEM where (CODE ="+Gkz+") and (XLU is not NULL and XLU <> 0)";
			break;

			case 5:
			SelectStr = "Select CODE,XLU,YLU,XRO,YRO from GEM where CODE ="+Gkz+" and XLU is not NULL and XLU <> 0";
			break;

			default:
			SelectStr = "Unknown Database Type";
			break;
		}
		String Error;
		// Only a plain number goes into the SQL; any other code is reported as not found.
		if (Gkz.matches("[0-9 ]+") && (Error=SqlSet1.sqlSelect(GeoConnect,SelectStr,Result)) != null)
		{
			System.err.println("ViewGkz Sql="+SelectStr);
			System.err.println("ViewGkz Error="+Error);
		}
		else if ((Result.Set != null) && ((Records=Result.Set.length) == 1))
		{
			String FieldStr;
			Double FieldVal;
			FieldStr = Result.Set[0][1].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt1X = FieldVal.doubleValue();
			FieldStr = Result.Set[0][2].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt1Y = FieldVal.doubleValue();
			FieldStr = Result.Set[0][3].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt2X = FieldVal.doubleValue();
			FieldStr = Result.Set[0][4].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt2Y = FieldVal.doubleValue();
			if (GetInternEPSG() == CGeoTrans.BaseUTM32)
			{
				if (MainExtension.GetGeoEPSG() == 25832)
				{
					GeoPt1X += 3.2E07;
					GeoPt2X += 3.2E07;
				}
			}
			UpdateImage(GeoPt1X,GeoPt1Y,GeoPt2X,GeoPt2Y);
		}
		if (Records <= 0)
		DelayErrorMessage("Gemeindegebiet f\u00fcr Code "+Gkz+" nicht gefunden.");
	}

	/**
	 * The parcel query runs on a reader thread of type 8 while the status bar shows the wait text.
	 */
	public void ShowFkz(String Fkz)
	{
		CGenericReadThread ReadThread = new CGenericReadThread(this,8,Fkz);
		ReadThread.start();
		SetStatusbarText("Flurst\u00fccksgebiet wird abgefragt, bitte warten...",3);
	}

	/**
	 * Accepts "land/gemarkung/zaehler/nenner" or "gemarkung/zaehler/nenner", so "1234/56/7" gives
	 * Gemarkung 1234, Zaehler 56, Nenner 7 and Land "9". One matching row zooms the map, with the
	 * same UTM offset rule as ViewGkz, and selects the parcel by name in the parcel layer.
	 */
	public void ViewFkz(String Fkz)
	{
		String Land = "9";
		String Gemark = "";
		String Zaehler = "";
		String Nenner = "";
		String TmpLan = GetTag(0,Fkz,'/').trim();
		String TmpGmk = GetTag(1,Fkz,'/').trim();
		String TmpZae = GetTag(2,Fkz,'/').trim();
		String TmpNen = GetTag(3,Fkz,'/').trim();

// SQL-Anfrage an DB
		ISqlSet SqlSet1 = GetMainInterface();
		SetBox Result = new SetBox();
		int Records = -1;
		String SqlSel;

		if (TmpNen.length() > 0)
		{
			Land = TmpLan;
			Gemark = TmpGmk;
			Zaehler = TmpZae;
			Nenner = TmpNen;
		}
		else
		{
			Gemark = TmpLan;
			Zaehler = TmpGmk;
			Nenner = TmpZae;
		}
		switch (SqlSet1.getDatabaseType(DfkConnect))
		{
			case 1:
			case 4:
			SqlSel = "Select GMKGCODE,ZAEHLER,NENNER,XMIN,YMIN,XMAX,YMAX from RIS.FLURST\u00dcCKE where "+
			"(GMKGCODE="+Gemark+" and ZAEHLER="+Zaehler+" and NENNER="+Nenner+")";
			break;

			case 2:
			SqlSel = "Select GMKGCODE,ZAEHLER,NENNER,XMIN,YMIN,XMAX,YMAX from FLURST\u00dcCKE where "+
			"(GMKGCODE="+Gemark+" and ZAEHLER="+Zaehler+" and NENNER="+Nenner+")";
			break;

			case 5:
			SqlSel = "Select GEMARKUNG,ZAEHLER,NENNER,XMIN,YMIN,XMAX,YMAX from FLST where GEMARKUNG="+Gemark
				+" and ZAEHLER="+Zaehler+" and NENNER="+Nenner;
			break;

			default:
			SqlSel = "Unknown Database Type";
			break;
		}
		String Error;
		// Only numbers and slashes go into the SQL and the list filter; any other FKZ is reported as not found.
		if (Fkz.matches("[0-9/ ]+") && (Error=SqlSet1.sqlSelect(DfkConnect,SqlSel,Result)) != null)
		{
			System.err.println("ViewFkz Sql="+SqlSel);
			System.err.println("ViewFkz Error="+Error);
		}
		else if ((Result.Set != null) && ((Records=Result.Set.length) == 1))
		{
			String FieldStr;
			Double FieldVal;
			FieldStr = Result.Set[0][3].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt1X = FieldVal;
			FieldStr = Result.Set[0][4].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt1Y = FieldVal;
			FieldStr = Result.Set[0][5].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt2X = FieldVal;
			FieldStr = Result.Set[0][6].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt2Y = FieldVal;
			if (GetInternEPSG() == CGeoTrans.BaseUTM32)
			{
				if (MainExtension.GetFlstEPSG() == 25832)
				{
					GeoPt1X += 3.2E07;
					GeoPt2X += 3.2E07;
				}
			}

			final CRect ZoomRect = new CRect(GeoPt1X,GeoPt1Y,GeoPt2X,GeoPt2Y);
			// FkzWithLand decides whether the name used in the list filter includes the Land part.
			final String Name = (FkzWithLand) ? Land+'/'+Gemark+'/'+Zaehler+'/'+Nenner : Gemark+'/'+Zaehler+'/'+Nenner;

			SwingUtilities.invokeLater (new Runnable()
			{
			 public void run()
				{
					AreaZoom(ZoomRect,true,GetAliasName("DFK"));
					ListSelect(GetAliasName("FLUR"),"\"NAME='"+Name+"'\"",
						ZoomRect.Pt1X,ZoomRect.Pt1Y,ZoomRect.Pt2X,ZoomRect.Pt2Y,1);
				}
			});
		}
		if (Records <= 0)
			DelayErrorMessage("Flurst\u00fccksgebiet f\u00fcr FKZ '"+Fkz+"' nicht gefunden.");
	}

	/**
	 * Transforms the internal position into the coordinate type chosen for display and shows it in
	 * status pane 2. Projected types get X/Y with the four-decimal format, geographic ones L/B in
	 * degrees with nine decimals. Returns the two numbers separated by a tab, or a lone tab on
	 * error.
	 */
	public String ShowPosition(double GeoX, double GeoY)
	{
		String PosX = "", PosY = "", Info = "";
		String ValA = "", ValB = "", ValC = "";
		String Error = null;
		DecimalFormat PosForm = MainExtension.FormatD4;
		CGeoTrans.ProjectedCoordinateSystem PCS_Source = CRS_Intern;
		CGeoTrans.ProjectedCoordinateSystem PCS_Dest = null;

		if (!Double.isNaN(GeoX) && !Double.isNaN(GeoY))
		{
			PosPtX[0] = GeoX;
			PosPtY[0] = GeoY;
			PosPtZ[0] = 0.0;

			switch (GetCoordType())
			{
				case 0: // Gauss-Krueger
				PCS_Dest = CGeoTrans.PCS_DHDN_GKK;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 1: // Gauss-Krueger 09
				PCS_Dest = PCS_GKK09;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 2: // Gauss-Krueger 15
				PCS_Dest = PCS_GKK15;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 3: // WGS84 - UTM
				PCS_Dest = CGeoTrans.PCS_WGS84_UTM;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 4: // UTM 15
				PCS_Dest = PCS_UTM15;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 5: // WGS84 - Lat/Lon
				PCS_Dest = CGeoTrans.PCS_WGS84_LOLA;
				ValA = "L=";
				ValB = "\u00b0 B=";
				ValC = "\u00b0";
				PosForm = MainExtension.FormatD9;
				break;

				case 6: // DHDN - Lat/Lon
				PCS_Dest = CGeoTrans.PCS_DHDN_LOLA;
				ValA = "L=";
				ValB = "\u00b0 B=";
				ValC = "\u00b0";
				PosForm = MainExtension.FormatD9;
				break;
			}
			// No transformation is needed when source and display system share the EPSG code.
			if (PCS_Source.EPSG != PCS_Dest.EPSG)
				Error = CtrlImage.GeoTransform(PCS_Source,PCS_Dest,PosPtX,PosPtY,PosPtZ);

			if (Error != null)
				System.err.println("ShowPosition Error "+Error);
			else
			{
				PosX = PosForm.format(PosPtX[0]);
				PosY = PosForm.format(PosPtY[0]);
				Info = ValA+PosX+ValB+PosY+ValC;
			}
		}
		if (Error != null)
			System.err.println("ShowPosition Error "+Error);

		SetStatusbarText(Info,2);
		return PosX+'\t'+PosY;
	}

// Hilfe anzeigen
	public void ShowHelp()
	{
		// The manual defaults to manual.pdf in the code base. A HelpPage starting with "http" is
		// used as is, any other value is appended to the context of MainExtension.
		String Url = GetCodeBase()+"manual.pdf";
		String Prop;

		if ((Prop = GetSetting("HelpPage")) != null)
		{
			if (Prop.startsWith("http"))
				Url = Prop;
			else Url = MainExtension.GetContext()+Prop;
		}
		ShowUrl(Url);
	}

// Externe URL anzeigen
	public void ShowUri(URI Uri)
	{
		// Opens the address in the system browser; failures are only logged.
		try {
			java.awt.Desktop.getDesktop().browse(Uri);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

// Externe URL anzeigen
	public void ShowUrl(String Url)
	{
		// Only spaces are encoded, as %20; other illegal characters make the URI invalid, which is
		// logged.
		try {
			ShowUri(new URI(Url.replace(" ","%20")));
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

// Dialog zu QueryObject anzeigen
	public Window ShowGenericInfo(Object Info)
	{
		// The image control shows the dialog and returns its window.
		return CtrlImage.ShowGenericInfo(Info);
	}

    //=================================================================================================================


// General Functions:
//*****************************************************************************************************************************************************

/*****************************************************************************/
}
