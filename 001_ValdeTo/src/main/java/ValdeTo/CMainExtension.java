/*
 * Holds the main window's settings and state that lie outside the map control, and forwards most
 * requests to the image control, the main frame, the basis info and the local library. The
 * constructor takes its base path and name from the system user properties, and Initialize must
 * then receive the image control before any method that reaches CtrlImage, because the field is
 * null until then. Printing starts on the caller's thread and ends on the Swing event thread
 * through SetPrintEnd. OnCheckJobs reads, deletes and runs a job file in one pass, and writes any
 * answers to a result file.
 */
package ValdeTo;

import ModBlend.CBlender;
import ModBlend.CDlgDescription;
import ModBlend.CDlgLayerSet;
import ModDigi.CModDigi;
import TalveLin.CLocaLib;
import TalveLin.CTalveLin;
import TalveLin.ILocaPropName;
import WebWindow.ModWebViewer;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Erweiterung des Hauptfensters: Applet/Rahmen, Basispfad und Heimat-Einstellungen, Gebiet,
 * Anzeige- und Messoptionen, Druck, gehaltene Dialoge, lokale Themen und die Siris Schnittstelle.
 * Gibt die meisten Aufrufe an CCtrlImage, CDbBasisInfo, CLocaLib und CMainFrame weiter.
 */
public class CMainExtension
{
	// Siris Schnittstelle: Auftrags- und Ergebnisdatei im Basispfad
	private static final String JobName = "siris.job";
	private static final String ResultName = "siris.res";

	protected CMainFrame MainFrame = null;
	protected CCtrlImage CtrlImage = null;
	private Properties HomeProps = null;
	private CPainter WfsPainter = null;
	private boolean BrowserFrame = false;
	/**
	 * Set while OnCheckJobs runs, so that a call arriving in that time returns at once.
	 */
	private boolean JobBusy = false;
	/**
	 * It is volatile because Print sets it on the calling thread while SetPrintEnd clears it
	 * inside a runnable on the event thread.
	 */
	private volatile boolean PrintSpooling = false;

	// Applet und Rahmen
	public CMainApplet MainApplet = null;
	public long StartTime = 0;
	public int StartSlot = 10000;					// ms, in denen der Fokus zurückgeholt wird
	/**
	 * WebStartFrame replaces this with screen dpi / 96; for example, 144 dpi gives 1.5.
	 */
	public float UIScale = 0.99f;
	public ModWebViewer WebViewer = null;
	public CModDigi DigiTool = null;

	// Einstellungen und Dateien
	public String BasePath = "";
	public String BaseName = "";
	public String BaseDir = "Ris";
	public String FileDir = "";
	public String SymbolsName = "symbols.zip";
	public String StdOwner = "";
	public String Notice = "";
	public Hashtable<String, String> LonProps = null;
	public boolean OptionSettings = true;
	public DocumentBuilderFactory DomFactory = DocumentBuilderFactory.newInstance();
	/**
	 * Locale.ROOT keeps '.' as the decimal separator whatever the user's locale is; for example,
	 * 3.5 is written as 3.5000.
	 */
	public DecimalFormat FormatD4 = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));
	public DecimalFormat FormatD9 = new DecimalFormat("0.000000000", DecimalFormatSymbols.getInstance(Locale.ROOT));
	public Color SelectColor = new Color(255, 0, 0, 128);

	// Gebiet (Gebiets-Code 900000 = alle Gemeinden)
	public String AreaCode = "";
	public String AreaName = "";
	public String GkzStart = "100000";
	public String GkzStop = "999999";
	public String[] GkzAdd = null;
	public CDlgAreaHome.AddressInfo AdrInfo = new CDlgAreaHome.AddressInfo();
	public CDbBasisInfo DbBasisInfo = null;

	// Anzeige, Druck, Dialoge, Schnittstelle
	public boolean ShowSemiTrans = false;
	public boolean ShowSimpleFill = false;
	public boolean MousePosZoom = true;
	public boolean ShowPinsVisible = true;
	public CPrintProps PrnPropsCopy = null;
	public CDlgLegend DlgLegend = null;
	public CDlgCoords DlgCoords = null;
	public CDlgMetaInfo DlgMetaInfo = null;
	public CDlgDescription DlgDescript = null;
	public JDialog DlgProfile = null;
	public CLocaLib LocaLib = null;
	public Timer OnJobCheck = null;

	public CMainExtension(CMainFrame MainFrame, CMainApplet MainApplet)
	{
		this.MainFrame = MainFrame;
		this.MainApplet = MainApplet;
		// An empty default leaves BasePath empty when user.home is missing, and UserHomeProps then
		// returns null.
		String Home = System.getProperty("user.home", "");
		// Basispfad wie bei TalveLin: <user.home>/ris
		if (Home.length() > 0)
			BasePath = Home + File.separatorChar + "ris";
		BaseName = System.getProperty("user.name", "RIS");
		FileDir = Home;
		DbBasisInfo = new CDbBasisInfo(MainFrame);
	}

	public void Initialize(CCtrlImage CtrlImage)
	{
		this.CtrlImage = CtrlImage;
		InitBlender();		// Geometriehilfe des Kerns (Pfade, Puffer, Beschriftungspunkte), auch ohne das Modul ModBlend
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Applet und Rahmen
	//-----------------------------------------------------------------------------------------------------------------
	/** PreFrame: 0 = im Browserfenster (nur Applet), 1 = eigenes Fenster, 2 = eigenes Fenster maximiert */
	public void WebStartFrame(int InitialBrowserFrame)
	{
		// The applet is embedded in the page only when an applet exists and the mode is 0; without
		// an applet, mode 0 still gets its own window.
		BrowserFrame = MainApplet != null && InitialBrowserFrame == 0;
		UIScale = Toolkit.getDefaultToolkit().getScreenResolution() / 96f;
	}

	public void InitFramePos(int InitialBrowserFrame)
	{
		if (BrowserFrame)
			return;
		Rectangle Desk = GetDesktopBounds();
		// Uses the stored size, or else three quarters of the desktop, never more than the
		// desktop; for example, a 1920x1040 desktop gives 1440x780.
		int W = Math.min(SettingInt("WndW", Desk.width * 3 / 4), Desk.width);
		int H = Math.min(SettingInt("WndH", Desk.height * 3 / 4), Desk.height);
		// The default position centres the window; with the numbers above, X is the desktop x plus
		// (1920-1440)/2 = 240.
		int X = SettingInt("WndX", Desk.x + (Desk.width - W) / 2);
		int Y = SettingInt("WndY", Desk.y + (Desk.height - H) / 2);
		// gespeicherte Position im Desktop halten
		X = Math.max(Desk.x, Math.min(X, Desk.x + Desk.width - W));
		// For example, a stored Y of 500 with H 780 on a 1040-high desktop at y 0 is pulled back
		// to 260, so the whole window stays visible.
		Y = Math.max(Desk.y, Math.min(Y, Desk.y + Desk.height - H));
		MainFrame.setBounds(X, Y, W, H);
		// Maximizing after setBounds keeps the computed bounds as the size to restore.
		if (InitialBrowserFrame == 2)
			MainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
	}

	private int SettingInt(String Key, int Default)
	{
		try
		{
			// A missing setting fails on trim and is caught, like blanks or non-numbers, so each
			// of these cases gives Default.
			return Integer.parseInt(MainFrame.GetSetting(Key).trim());
		}
		catch (Exception ex)
		{
			return Default;
		}
	}

	public void SetAppletFrame(JPanel RootPanel)
	{
		// WebStartFrame decides the mode and must run first; until it does, BrowserFrame is false
		// and the frame is used.
		if (BrowserFrame)
		{
			MainApplet.getContentPane().add(RootPanel);
			MainApplet.validate();
		}
		else
		{
			MainFrame.getContentPane().add(RootPanel);
			MainFrame.setVisible(true);
		}
	}

	public boolean GetBrowserFrameState()
	{
		return BrowserFrame;
	}

	public Frame GetToplevelFrame()
	{
		// In browser mode, the frame that holds the applet serves as the owner for dialogs.
		return BrowserFrame ? JOptionPane.getFrameForComponent(MainApplet) : MainFrame;
	}

	public boolean IsActiveWindow()
	{
		Window Wnd = BrowserFrame ? SwingUtilities.getWindowAncestor(MainApplet) : MainFrame;
		return Wnd != null && Wnd.isActive();
	}

	public static Rectangle GetDesktopBounds()
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	public String GetIdentStr()
	{
		return "SirisWeb " + CMainFrame.Version;
	}

	/** Server-Kontext: Web-Service-URL bis einschließlich des letzten '/' (…/ris/servlet → …/ris/) */
	public String GetContext()
	{
		String Service = MainFrame.GetWebService();
		return Service.substring(0, Service.lastIndexOf('/') + 1);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Einstellungen und Dateien
	//-----------------------------------------------------------------------------------------------------------------
	/** Liest <BasePath>/<Prefix>_<BaseName>.properties; fehlt die Datei, leere Properties */
	public Properties LoadHomeProperties(String Prefix)
	{
		Properties Props = new Properties();
		File PropFile = new File(MainFrame.HomePropsPath(Prefix));
		// A missing file gives empty Properties; a read error is printed, and whatever was loaded
		// before it is returned.
		if (PropFile.isFile())
			try (InputStream In = new FileInputStream(PropFile))
			{
				Props.load(In);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		return Props;
	}

	/** Heimat-Einstellungen (PreviousUser, lokale Ris-Einstellungen), null ohne Basispfad */
	public Properties UserHomeProps()
	{
		// Loaded once and then cached; mkdirs creates the folder, so a later StoreProperties into
		// the base path has somewhere to write.
		if (HomeProps == null && BasePath.length() > 0)
		{
			new File(BasePath).mkdirs();
			HomeProps = LoadHomeProperties(BaseDir);
		}
		return HomeProps;
	}

	/** Benachrichtigung (Einstellung "Notification") bis zum Abwählen einmal je Text zeigen */
	public void ShowNotification()
	{
		String Text = MainFrame.GetSetting("Notification");
		Properties Props = UserHomeProps();
		if (Text == null || Text.length() == 0)
			return;
		// The text's hash stands for the text, so a changed notification gets a new key and is
		// shown again.
		String Key = String.valueOf(Text.hashCode());
		if (Props != null && Key.equals(Props.getProperty("NotificationHidden")))
			return;
		CDlgNotify DlgNotify = new CDlgNotify(MainFrame, GetIdentStr(), Text);
		DlgNotify.setVisible(true);
		// The key is stored only when home settings exist and the hide box was ticked; failures to
		// store are printed and not passed on.
		if (Props != null && DlgNotify.IsHideChecked())
			try
			{
				Props.setProperty("NotificationHidden", Key);
				MainFrame.StoreProperties(Props, MainFrame.HomePropsPath(BaseDir));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
	}

	/** Verbindungseigenschaft: §Name = eigene WMS-Verbindung, !Name = lokale Verbindung, sonst Dienst */
	public String GetConnProperty(String Service, String Key)
	{
		// The section sign or '!' prefix is stripped before the lookup, so the name is passed on
		// without it.
		if (Service.startsWith("\u00a7"))
			return CtrlImage.ConnPropsMan.GetConnProperty(Service.substring(1), Key);
		// Without a local library, local connections yield an empty string rather than null.
		if (Service.startsWith("!"))
			return LocaLib != null ? LocaLib.GetLocaConnProperty(Service.substring(1), Key) : "";
		return MainFrame.GetServiceProperty(Service, Key);
	}

	public String ColorToString(Color Col)
	{
		return CPaintDef.ColorToString(Col);
	}

	public Color ColorFromString(String Text)
	{
		return CPaintDef.ColorFromString(Text);
	}

	public void SetSelectionColor()
	{
		new CDlgColor(MainFrame).setVisible(true);
	}

	public boolean IsUrl(String Text)
	{
		String Low = Text.trim().toLowerCase();
		return Low.startsWith("http://") || Low.startsWith("https://");
	}

	/** Text für ein SQL-Literal: ' wird verdoppelt */
	public static String ApostSql(String Text)
	{
		// For example, O'Brien becomes O''Brien.
		return Text.replace("'", "''");
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Gebiet und Basisinfo (Schlüssel aus IBaseInfoKeys, Werte aus den Einstellungen)
	//-----------------------------------------------------------------------------------------------------------------
	public boolean OrtHasCounted() { return DbBasisInfo.hasCounted(); }
	public boolean OrtIsCounting() { return DbBasisInfo.isCounting(); }
	public boolean OrtNotExeeds() { return DbBasisInfo.notExeeds(); }

	public int GetGeoEPSG()
	{
		return BasisEPSG(IBaseInfoKeys.GeoEPSG);
	}

	public int GetFlstEPSG()
	{
		return BasisEPSG(IBaseInfoKeys.FlstEPSG);
	}

	// Ohne Angabe liegen die Daten im internen Koordinatensystem
	private int BasisEPSG(String Key)
	{
		try
		{
			return Integer.parseInt(MainFrame.GetSetting(Key).trim());
		}
		catch (Exception ex)
		{
			// A missing setting throws on trim and lands here too, as does text that is blank or
			// not a number.
			return MainFrame.GetInternEPSG();
		}
	}

	public Hashtable GetBasisInfo()
	{
		Hashtable<String, String> Info = new Hashtable<>();
		String[] Keys = {IBaseInfoKeys.GeoLand, IBaseInfoKeys.GeoStand, IBaseInfoKeys.FlstLand,
			IBaseInfoKeys.FlstStand, IBaseInfoKeys.FlurStand};
		for (String Key : Keys)
		{
			String Value = MainFrame.GetSetting(Key);
			// Keys without a setting are left out, because a Hashtable does not accept null
			// values.
			if (Value != null)
				Info.put(Key, Value);
		}
		// Both EPSG entries are always present, resolved through the same fallback as the getters.
		Info.put(IBaseInfoKeys.GeoEPSG, String.valueOf(GetGeoEPSG()));
		Info.put(IBaseInfoKeys.FlstEPSG, String.valueOf(GetFlstEPSG()));
		return Info;
	}

	public void ClearAreaCacheSvc(String MapService)
	{
		CtrlImage.ClearAreaCacheSvc(MapService);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Messen
	//-----------------------------------------------------------------------------------------------------------------
	public boolean GetMessShowDimens() { return CtrlImage.MeasureState.ShowDimens; }
	public boolean GetMessShowStrecke() { return CtrlImage.MeasureState.ShowStrecke; }
	public boolean GetMessShowFlaeche() { return CtrlImage.MeasureState.ShowFlaeche; }
	public boolean GetMeasureSnap() { return CtrlImage.MeasureState.SnapActive; }

	public void SetMessShowDimens(boolean Show)
	{
		CtrlImage.MeasureState.ShowDimens = Show;
		MainFrame.UpdateView();
	}

	public void SetMessShowStrecke(boolean Show)
	{
		CtrlImage.MeasureState.ShowStrecke = Show;
		MainFrame.UpdateView();
	}

	public void SetMessShowFlaeche(boolean Show)
	{
		CtrlImage.MeasureState.ShowFlaeche = Show;
		MainFrame.UpdateView();
	}

	/** Ref: true = Referenzpunkt in Bearbeitung, false = Bearbeitungsmodus */
	public boolean GetMessEdition(boolean Ref)
	{
		return Ref ? CtrlImage.MeasureState.ShapeEditRef != null : CtrlImage.MeasureState.ShapeEdit;
	}

	/** Fangthemen wählen */
	public void OnMessSnapSel()
	{
		// Does nothing until InitBlender has created the blender.
		if (CtrlImage.Blender == null)
			return;
		CDlgLayerSet DlgLayerSel = CtrlImage.Blender.OnSelLayers(MainFrame.GetMainInterface(),
			CtrlImage.SnapState.SnapSelLayers, true, "Themen für den Fang wählen", false);
		// Only close status 1 replaces the selection and triggers CheckSnapUpdate; any other
		// status keeps the current selection.
		if (DlgLayerSel.GetCloseStatus() == 1)
		{
			CtrlImage.SnapState.SnapSelLayers = DlgLayerSel.GetSelectedLayers();
			CtrlImage.CheckSnapUpdate();
		}
	}

	public CCtrlImage.CSnapState GetSnapState()
	{
		return CtrlImage.SnapState;
	}

	public Object GetMessActivePart()
	{
		return CtrlImage.GetActivePart();
	}

	public int GetMessPartPointCount(Object Part)
	{
		return CtrlImage.GetPartPointCount(Part);
	}

	public void SetMessPart(int PartIndex)
	{
		CtrlImage.SetMessPart(PartIndex);
		MainFrame.UpdateView();
	}

	public CMessText GetMessText()
	{
		return CtrlImage.GetMessText();
	}

	/** Der Textdialog meldet sich an und erhält seine Messtexte */
	public void SetMessText(CDlgMessText DlgMessText)
	{
		CtrlImage.MessText = new CMessText(DlgMessText);
	}

	public CGeoShape GetMessGeometry(ArrayList Shapes, ArrayList Lines, ArrayList Points)
	{
		return CtrlImage.GetAreaGeoShape(Shapes, Lines, Points);
	}

	/** Höhenprofil der Route zeigen */
	public void SetRoute(CGeoShape Route, ArrayList Shapes, ArrayList Lines, ArrayList Points)
	{
		// The profile dialog is created once and then reused; it is shown before the route is
		// handed to it.
		if (DlgProfile == null)
			DlgProfile = new CDlgHeightProfile(MainFrame, "Höhenprofil");
		DlgProfile.setVisible(true);
		((CDlgHeightProfile) DlgProfile).SetRoute(Route, Shapes, Lines, Points);
	}

	public void LoadMeasures(CGeoShape GeoShape)
	{
		CtrlImage.LoadArea(GeoShape);
		MainFrame.UpdateView();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Druck (läuft im eigenen Thread; neue Einstellungen gehen solange nach PrnPropsCopy)
	//-----------------------------------------------------------------------------------------------------------------
	public void Print()
	{
		// A second call while printing is ignored; only SetPrintEnd clears the flag again.
		if (PrintSpooling)
			return;
		PrintSpooling = true;
		MainFrame.UpdatePrintMenuState();
		// Because only SetPrintEnd clears the flag, the print thread must call it when it
		// finishes, or printing stays blocked.
		new CGenericReadThread(CtrlImage, CGenericReadThread.CtlImgPrint).start();
	}

	public boolean IsPrinting()
	{
		return PrintSpooling;
	}

	public boolean IsPrintSpooling()
	{
		return PrintSpooling;
	}

	public void SetPrintEnd()
	{
		// Runs on the Swing event thread, so the flag reset and the menu and view updates happen
		// there.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				PrintSpooling = false;
				// Während des Drucks geänderte Einstellungen übernehmen
				if (PrnPropsCopy != null)
				{
					// Settings saved while the print ran are applied now and then dropped, so they
					// are not applied twice.
					CtrlImage.SetPrintProperties(PrnPropsCopy);
					PrnPropsCopy = null;
				}
				MainFrame.UpdatePrintMenuState();
				MainFrame.UpdateView();
			}
		});
	}

	public boolean GetPrintFrame()
	{
		return CtrlImage.GetPrintFrame();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Anzeigeoptionen und Pins
	//-----------------------------------------------------------------------------------------------------------------
	public boolean GetSemiTransparency()
	{
		return ShowSemiTrans;
	}

	public void ChangeSemiTrans()
	{
		ShowSemiTrans = !ShowSemiTrans;
		MainFrame.UpdateTransparencyMenuState();
		MainFrame.UpdateView();
	}

	public boolean IsFillModeSimple()
	{
		return ShowSimpleFill;
	}

	public void ChangeSimpleFill()
	{
		ShowSimpleFill = !ShowSimpleFill;
		MainFrame.UpdateFillModeMenuState();
		MainFrame.UpdateView();
	}

	public boolean GetPinsVisibility()
	{
		return ShowPinsVisible;
	}

	public void RemoveAllPins()
	{
		CtrlImage.RemoveAllPins();
		MainFrame.UpdateView();
	}

	public double GetNextScale()
	{
		return CtrlImage.GetNextScale();
	}

	/** Markierter Punkt des Koordinatendialogs, solange dieser offen ist */
	public CPoint GetCoordZoomPoint()
	{
		return (DlgCoords != null && DlgCoords.isVisible()) ? DlgCoords.GetCoordZoomPoint() : null;
	}

	public boolean GetMarkRect(Point2D.Double PtLU, Point2D.Double PtRO)
	{
		return CtrlImage.GetMarkRect(PtLU, PtRO);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Überschneidung und Koordinatentransformation
	//-----------------------------------------------------------------------------------------------------------------
	public void InitBlender()
	{
		// Replaces any earlier blender; this needs CtrlImage, so it runs from Initialize after the
		// control is stored.
		CtrlImage.Blender = new CBlender(MainFrame.GetMainInterface());
	}

	public CBlender GetBlender()
	{
		return CtrlImage.Blender;
	}

	/** Überschneidung für Module: derselbe Ablauf wie im Menü, hier im Thread des Aufrufers */
	public IModuleContainer.CBlendResult OnLayersBlend(IModuleContainer.CBlendParams BlendParams)
	{
		// Fills a blend state the way the menu does, then calls run() rather than start(), so the
		// result is complete when this method returns.
		CMainFrame.CBlendState State = MainFrame.new CBlendState(MainFrame, CtrlImage);
		State.OriginObject = BlendParams.OriginObject;
		State.BlendOrigin = BlendParams.OriginShape;
		State.BlendLayers = BlendParams.BlendLayers;
		MainFrame.new CBlendThread(State).run();
		return State.BlendResult;
	}

	/** Biaswerte werden vor (Pre) und nach (Post) der Transformation addiert; null bei Fehler */
	public CGeoShape TransformCRS(CGeoShape GeoShape, int DestinationEPSG,
		CGeoTrans.ProjectedCoordinateSystem PCS_Src, CGeoTrans.ProjectedCoordinateSystem PCS_Dst,
		int PreX, int PreY, int PostX, int PostY)
	{
		CGeoShape Result = new CGeoShape(DestinationEPSG);
		// The order is fixed as pre X, pre Y, post X, post Y, because Project reads indexes 0 to
		// 3.
		int[] Bias = {PreX, PreY, PostX, PostY};
		for (CPolygon Polygon : (Vector<CPolygon>) GeoShape.Shapes)
		{
			// The arrays are cloned because Project changes them in place; this leaves the input
			// shape's coordinates untouched.
			double[] ExtX = Polygon.ExternX.clone(), ExtY = Polygon.ExternY.clone();
			double[][] IntX = null, IntY = null;
			CRect[] IBoxes = null;
			CRect Box = Project(PCS_Src, PCS_Dst, ExtX, ExtY, Bias);
			// Any part that fails ends the whole transformation with null, so no partial shape is
			// returned.
			if (Box == null)
				return null;
			if (Polygon.InternX != null)
			{
				int Count = Polygon.InternX.length;
				IntX = new double[Count][];
				IntY = new double[Count][];
				IBoxes = new CRect[Count];
				for (int idx = 0; idx < Count; idx++)
				{
					IntX[idx] = Polygon.InternX[idx].clone();
					IntY[idx] = Polygon.InternY[idx].clone();
					if ((IBoxes[idx] = Project(PCS_Src, PCS_Dst, IntX[idx], IntY[idx], Bias)) == null)
						return null;
				}
			}
			CPolygon NewPolygon = new CPolygon(ExtX, ExtY, IntX, IntY, IBoxes, Box);
			NewPolygon.Buffer = Polygon.Buffer;
			Result.Add(NewPolygon);
		}
		for (CLine Line : (Vector<CLine>) GeoShape.Lines)
		{
			double[] PosX = Line.PosX.clone(), PosY = Line.PosY.clone();
			CRect Box = Project(PCS_Src, PCS_Dst, PosX, PosY, Bias);
			if (Box == null)
				return null;
			CLine NewLine = new CLine(PosX, PosY, Box);
			NewLine.Buffer = Line.Buffer;
			Result.Add(NewLine);
		}
		for (CPoint Point : (Vector<CPoint>) GeoShape.Points)
		{
			// A point is projected as one-element arrays; its box is not kept, because Add builds
			// one from the coordinates.
			double[] PosX = {Point.PosX}, PosY = {Point.PosY};
			if (Project(PCS_Src, PCS_Dst, PosX, PosY, Bias) == null)
				return null;
			CPoint NewPoint = new CPoint(PosX[0], PosY[0]);
			NewPoint.Buffer = Point.Buffer;
			Result.Add(NewPoint);
		}
		return Result;
	}

	// Transformiert die Felder an Ort und Stelle und liefert ihr Umgebungsrechteck
	private CRect Project(CGeoTrans.ProjectedCoordinateSystem PCS_Src, CGeoTrans.ProjectedCoordinateSystem PCS_Dst,
		double[] PosX, double[] PosY, int[] Bias)
	{
		int Count = PosX.length;
		for (int idx = 0; idx < Count; idx++)
		{
			// For example, pre bias (100, 200) moves (5, 5) to (105, 205) before the transform;
			// the post bias is added to the transformed values.
			PosX[idx] += Bias[0];
			PosY[idx] += Bias[1];
		}
		// The third argument is a zero-filled array of the same length; its content after the call
		// is not used here.
		String Error = CtrlImage.GeoTransform(PCS_Src, PCS_Dst, PosX, PosY, new double[Count]);
		if (Error != null)
		{
			System.err.println("TransformCRS Fehler: " + Error);
			return null;
		}
		// The box starts inverted, so the first point sets all four sides; with no points it stays
		// inverted.
		CRect Box = new CRect(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (int idx = 0; idx < Count; idx++)
		{
			PosX[idx] += Bias[2];
			PosY[idx] += Bias[3];
			Box.Pt1X = Math.min(Box.Pt1X, PosX[idx]);
			Box.Pt1Y = Math.min(Box.Pt1Y, PosY[idx]);
			Box.Pt2X = Math.max(Box.Pt2X, PosX[idx]);
			Box.Pt2Y = Math.max(Box.Pt2Y, PosY[idx]);
		}
		return Box;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// WFS und Metadaten
	//-----------------------------------------------------------------------------------------------------------------
	/** "prefix:name" → "name" */
	public String WfsLayerName(String TypeName)
	{
		// Without ':', indexOf gives -1 and the whole name is returned.
		return TypeName.substring(TypeName.indexOf(':') + 1);
	}

	/** "prefix:name" → "prefix:", ohne Präfix "" */
	public String WfsLayerPrefix(String TypeName)
	{
		// The colon is included; without one, substring(0, 0) gives an empty prefix.
		return TypeName.substring(0, TypeName.indexOf(':') + 1);
	}

	/** Kartenbild aus WFS-Objekten (WfsPaint=on), gezeichnet mit dem Grundpinsel */
	public Image GetWfsMapImage(String MapSvc, Hashtable QueryLayers, String Layers, int ImgW, int ImgH, CRect BBox)
	{
		ModFeatureInfo Info = new ModFeatureInfo(MapSvc, QueryLayers, null, BBox, 1, -1, MainFrame.GetRecordLimit(MapSvc));
		String Error = MainFrame.ReadAlphaData(Info, false);
		// A read error and an empty result both give null after logging.
		if (Error != null || Info.Result == null)
		{
			System.err.println("GetWfsMapImage " + MapSvc + ": " + Error);
			return null;
		}
		ArrayList<Object[]> Rows = new ArrayList<>();
		// Only rows whose third column holds a geometry are drawn; all other rows are skipped.
		for (Object[] Row : Info.Result)
			if (Row[2] instanceof CGeoShape)
				Rows.add(Row);
		// The painter is created on first use and kept for later images.
		if (WfsPainter == null)
			WfsPainter = new CPainter(new CBlender(MainFrame.GetMainInterface()));
		return WfsPainter.Render(BBox, ImgW, ImgH, Rows.toArray(new Object[0][]), new CPaintDef());
	}

	/** Text des Metadokuments (TextUrl der GetMetaInfo-Antwort), "" wenn keiner vorliegt */
	public String QueryMetaText(String MetaGuid)
	{
		String Text = "";
		try
		{
			Document XmlDoc;
			// MetaGuid is URL-encoded, so reserved characters stay inside the parameter value.
			try (InputStream In = MainFrame.UrlStream(MainFrame.GetWebService() +
				"?service=MiscInfo&action=GetMetaInfo&DictGuid=" + URLEncoder.encode(MetaGuid, "UTF-8"), true))
			{
				XmlDoc = MainFrame.Xml2Dom(In);
			}
			NodeList Nodes = XmlDoc.getElementsByTagName("TextUrl");
			if (Nodes.getLength() > 0)
			{
				// Only the first TextUrl and its first URL are used; a missing or blank URL leaves
				// Text empty.
				Nodes = ((Element) Nodes.item(0)).getElementsByTagName("URL");
				String Url;
				if (Nodes.getLength() > 0 && (Url = Nodes.item(0).getTextContent().trim()).length() > 0)
				{
					try (InputStream TextStream = MainFrame.UrlStream(Url, true))
					{
						// The bytes are decoded with the platform's default charset.
						Text = new String(TextStream.readAllBytes());
					}
				}
			}
		}
		catch (Throwable ex)
		{
			// Text is assigned only after a complete read, so any failure returns the empty
			// string.
			ex.printStackTrace();
		}
		return Text;
	}

	public int AddQueryData(Object[][] Data, ModFeatureInfo Info)
	{
		return CtrlImage.AddQueryData(Data, Info);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Lokale Themen (TalveLin)
	//-----------------------------------------------------------------------------------------------------------------
	public void InitLocaLayer(IExternModule Module)
	{
		// Module is cast to CTalveLin, so only a module of that class can be passed here.
		LocaLib = new CLocaLib(MainFrame.GetMainInterface(), (CTalveLin) Module);
	}

	public CLocaLib GetLocaLib()
	{
		return LocaLib;
	}

	public Properties GetLocaProps(String ConnName)
	{
		return LocaLib != null ? LocaLib.GetLocaProps(ConnName) : null;
	}

	public String GetLocaDbPath(Properties ConnProps)
	{
		return ConnProps != null ? ConnProps.getProperty(ILocaPropName.GeoPath) : null;
	}

	public TableModel GetLocaGeomTable(String DbPath)
	{
		return (LocaLib != null && DbPath != null) ? LocaLib.GetLocaGeomTable(DbPath) : null;
	}

	public CLayerInfo MakeLocaLayerInfo(TableModel LayersModel, int Row, String ConnName)
	{
		// Unlike the getters above, these calls require InitLocaLayer to have set LocaLib first.
		return LocaLib.MakeLayerInfo(LayersModel, Row, ConnName);
	}

	public Image GetLocaMapImage(String Connect, String Layers, int ImgW, int ImgH, CRect BBox)
	{
		return LocaLib.GetLocaMapImage(Connect, Layers, ImgW, ImgH, BBox);
	}

	public String ReadAlphaLocaStd(ModFeatureInfo Info, boolean Smart)
	{
		return LocaLib.ReadAlphaLocaStd(Info, Smart);
	}

	public CGeoShape ReadGeoLocaStd(String GeoService, String LayerID, String FldName, String UID)
	{
		return LocaLib.ReadGeoLocaStd(GeoService, LayerID, FldName, UID);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Siris Schnittstelle
	//
	// Ein anderes Programm legt <BasePath>/siris.job ab (UTF-8, fertig geschrieben, z.B. per Umbenennen).
	// Je Zeile ein Auftrag: Name und Argumente durch Tabulator getrennt. Die Datei wird vor der Ausführung
	// gelöscht; Antworten (ShowPosition) stehen danach zeilenweise in <BasePath>/siris.res.
	//-----------------------------------------------------------------------------------------------------------------
	public void OnCheckJobs()
	{
		File JobFile = new File(BasePath, JobName);
		// If no job file exists, or jobs are already running, the call returns without reading
		// anything.
		if (JobBusy || !JobFile.isFile())
			return;
		JobBusy = true;
		try
		{
			// The whole file is read before it is deleted, so the lines survive the delete; a
			// failed delete leaves the file for the next check.
			String[] Lines = new String(Files.readAllBytes(JobFile.toPath()), StandardCharsets.UTF_8).split("\r?\n");
			// Noch vom Schreiber geöffnet (Windows): beim nächsten Takt erneut
			if (!JobFile.delete())
				return;
			StringBuilder Answers = new StringBuilder();
			// Blank lines are skipped; a failing job is reported, and the jobs after it still run.
			for (String Line : Lines)
				if (Line.trim().length() > 0)
					try
					{
						String Answer = RunJob(Line.split("\t"));
						if (Answer != null)
							Answers.append(Answer).append("\r\n");
					}
					catch (Exception ex)
					{
						System.err.println("Siris Auftrag fehlerhaft: " + Line + " (" + ex + ")");
					}
			if (Answers.length() > 0)
			{
				// Written to a .tmp file and then moved, so the result name appears only with its
				// full content; with no answers, no result file is written.
				File Temp = new File(BasePath, ResultName + ".tmp");
				Files.write(Temp.toPath(), Answers.toString().getBytes(StandardCharsets.UTF_8));
				Files.move(Temp.toPath(), new File(BasePath, ResultName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Also runs when the method returns early after a failed delete, so later checks are
			// not blocked.
			JobBusy = false;
		}
	}

	// Ein Auftrag an die Einstiegspunkte des Hauptfensters; liefert die Antwort oder null
	private String RunJob(String[] Arg)
	{
		// Arg[0] is the job name; missing fields or bad numbers throw here, and OnCheckJobs
		// catches that for each line.
		switch (Arg[0].trim())
		{
			case "ShowGkz": MainFrame.ShowGkz(Arg[1]); break;
			case "ShowFkz": MainFrame.ShowFkz(Arg[1]); break;
			case "ViewExtentRect": MainFrame.ViewExtentRect(Arg[1], true); break;
			case "ViewExtentOfs": MainFrame.ViewExtentOfs(Arg[1], true); break;
			// The third field is optional and is passed as null when absent.
			case "ZoomMap": MainFrame.ZoomMap(Arg[1], Arg.length > 2 ? Arg[2] : null); break;
			case "ListSelect":
				MainFrame.ListSelect(Arg[1], Arg[2], Double.parseDouble(Arg[3]), Double.parseDouble(Arg[4]),
					Double.parseDouble(Arg[5]), Double.parseDouble(Arg[6]), Integer.parseInt(Arg[7].trim()));
				break;
			case "ViewExtentInfoList": MainFrame.ViewExtentInfoList(); break;
			// ShowPosition is the only job that returns an answer; every other job returns null
			// and adds nothing to the result file.
			case "ShowPosition": return MainFrame.ShowPosition(Double.parseDouble(Arg[1]), Double.parseDouble(Arg[2]));
			case "SetLayerVisible": MainFrame.SetLayerVisible(Arg[1]); break;
			// Fields after the module name are passed on; with only two fields, the array is
			// empty.
			case "OnModCall": MainFrame.OnModCall(Arg[1], Arrays.copyOfRange(Arg, 2, Arg.length)); break;
			default: System.err.println("Siris: unbekannter Auftrag '" + Arg[0] + "'");
		}
		return null;
	}
}
