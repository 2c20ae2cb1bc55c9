package ValdeTo;

import ModBlend.CPointRef;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////
// 	Klasse: CCtrlImage
//
//	Image Steuerungs-Control
//
////////////////////////////////////////////////////////////////////////////////

public class CCtrlImage extends javax.swing.JComponent implements java.awt.print.Printable, IExternModule
{
///////////////////////////////////////////////////////////////////////////////
// Felder der Klasse CCtrlImage

// Instanz des Hauptfensters
private CMainFrame MainFrame = null;

// Instanz des Map-Managers
private CMapManager MapMan = null;

// Instanz der MapImage-Info-Klasse
private CImgInfo ImgInfo = null;

// Instanz der Print-Properties-Klasse
private CPrintProps PrnProps = null;

// Snap-Zeitgeber
private javax.swing.Timer Snapper 					= null;

// Verwaltung der WMS-Servicedaten
protected WmsPropsManager ConnPropsMan 				= null;

// Messzustand von Nutzerobjekten
protected CMeasureState MeasureState	 			= null;

// Vektorieller Messbereich
protected CArea Mess 								= null;
// Messtexte
protected CMessText MessText 						= null;
// Overlay Snap-Geometrie Blender-Instanz
protected ModBlend.CBlender Blender					= null;
// Overlay Snap-Geometrie Metadaten
protected CSnapState SnapState					 	= null;
// Kartenmarkierungsbereich
private CRect MarkRect 								= null;
// Informationsbereich
private CRect InfoRect								= null;

// Mauspositionen der Werkzeuge
private Point PtPrev 								= null;
/**
 * A non-null origin marks a gesture in progress for that tool. Release or Esc sets it back to
 * null.
 */
private Point MoveOrg 								= null;
private Point ZoomOrg								= null;
private Point RectOrg								= null;
private Point ScaleOrg								= null;
private Point DataOrg								= null;
private Point SnapOrg								= null;
/**
 * Radius in pixels of the ring currently drawn. 0 means no ring is on screen.
 */
private int   SnapR 								= 0;

// Greifschwelle für Magnet-Funktion
private int	  Snapping 								= 0;

// Kontrolle für Diagnose-Funktion
private boolean Diag								= false;
// Dragging Indikator
private boolean Dragged								= false;

// Indikator für den ersten Aufruf von OnMapResize
private boolean Initialized							= false;

// Maustaste über der Karte losgelassen
void OnMouseReleased(java.awt.event.MouseEvent evt)
{
	// Aktives Tool bestimmen
	IExternTool Tool = MainFrame.GetActiveTool();
	if (!(Tool instanceof CMainTool))
		return;

	// Mausbuttonmaske halten und Position auf Null-normalisieren
	int Mask	= evt.getModifiers();
	Point Pos	= evt.getPoint();
	// The release can happen outside the component. Negative window coordinates are clamped to 0.
	if (Pos.x < 0)
		Pos.x = 0;
	if (Pos.y < 0)
		Pos.y = 0;

	// Linke Maustaste
	if ((Mask & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK)
	{
		// Bewegungstool
		if (MoveOrg != null) {
			CGeoRect NewSector = new CGeoRect();
			CRect NewRect = ImgInfo.GetMapRect();

			// Bewegungspuffer holen
			Image[][] MoveImgOpac = MapMan.GetMoveImages(false, true);
			Image[][] MoveImgLuce = MapMan.GetMoveImages(true, true);

			// Wenn Puffer nicht angefordert oder vorhanden:
			if (MoveImgOpac == null || MoveImgLuce == null) {
				// Keine Positionsänderung
				if (MoveOrg.x == Pos.x && MoveOrg.y == Pos.y) {

					// Karte auf Klickpunkt zentrieren
					if (!Dragged)
						CenterMapPt(MoveOrg);

				} else {

					// Laufendes Bewegungs-Update stoppen
					MapMan.StopMoveUpdate();
					// Zeichnungsmatrix als Georechteck retten und auf Sektor erweitern
					ImgInfo.RelocateMap (NewRect, ImgInfo.xOfs, ImgInfo.yOfs);
					NewSector.SetGeoRect(NewRect);
					// Kartenhistorie aktualisieren
					PushSector(NewSector);
					// Geodaten von WMSServer auslesen
					MapMan.UpdateMap();
				}
			} else {
				// The relocated rectangle already contains the drag shift, so the offsets are
				// zeroed to keep it from being applied twice.
				ImgInfo.RelocateMap(NewRect, ImgInfo.xOfs, ImgInfo.yOfs);
				(ImgInfo.xOfs) = (ImgInfo.yOfs) = 0;
				// Neues Kartenrechteck generieren
				NewSector.SetGeoRect(NewRect);
				MapMan.MakeMovedMap(NewRect);
				// Kartenhistorie aktualisieren
				PushSector(NewSector);
				// Skalierungscache löschen
				ClearScaleCache();
				// Nächsten Maßstab vorausladen
				MapMan.UpdateNextScale(MapMan.GetNextLayers(ImgInfo.GetScale(false) * 2.0), MapMan.ScaleRect(NewRect, 2.0), ImgInfo.GetImgSize(), true, true);

				// Übersichtsfenster nachführen
				CPoint NewCenter = new  CPoint((NewRect.Pt1X + NewRect.Pt2X) / 2.0, (NewRect.Pt1Y + NewRect.Pt2Y) / 2.0);
				MainFrame.UpdateOvrPos(NewCenter.PosX, NewCenter.PosY);
				UpdateMapID();

				// Ansicht jetzt aktualisieren
				UpdateView();
			}
			// Alten Navigationspunkt verwerfen
			ClearMoveCache();
		    // Always cleared on a left release so that the next press starts a new move.
		    MoveOrg	= null;
		    evt.consume();
		}

		// Zoomtool
		if (Tool == MainFrame.ToolZoom && ZoomOrg != null) {
			// Zooms to the rectangle between the press point and the last drag position (PtPrev),
			// not the release point.
			UpdateImage(ImgInfo.WndXGeo(ZoomOrg.x), ImgInfo.WndYGeo(ZoomOrg.y), ImgInfo.WndXGeo(PtPrev.x), ImgInfo.WndYGeo(PtPrev.y));
			ZoomOrg = null;
		}

		// Bereichstool
		if (Tool == MainFrame.ToolRect && RectOrg != null) {
			// min/max put Pt1 at the smaller window coordinates whatever the drag direction.
			MarkRect.Pt1X = ImgInfo.WndXGeo(Math.min(RectOrg.x, PtPrev.x));
			MarkRect.Pt1Y = ImgInfo.WndYGeo(Math.min(RectOrg.y, PtPrev.y));
			MarkRect.Pt2X = ImgInfo.WndXGeo(Math.max(RectOrg.x, PtPrev.x));
			MarkRect.Pt2Y = ImgInfo.WndYGeo(Math.max(RectOrg.y, PtPrev.y));
			MainFrame.UpdateMarkRectMenuState();
			RectOrg = null;
			UpdateView();
		}

		// Maßstabstool
		if (Tool == MainFrame.ToolScale && ScaleOrg != null) {
			// Nur neuen PrintPos annehmen wenn kein Update aktiv
			if (!MapMan.IsUpdating()) {
				// Wenn Kopie der Druckeigenschaften vorhanden, diese verändern
				if (MainFrame.MainExtension.PrnPropsCopy != null) {
					MainFrame.MainExtension.PrnPropsCopy.PrnPosX = ImgInfo.WndXGeo(PtPrev.x);
					MainFrame.MainExtension.PrnPropsCopy.PrnPosY = ImgInfo.WndYGeo(PtPrev.y);
				} else {
					// Sonst die normalen Druckeigenschaften
					PrnProps.PrnPosX = ImgInfo.WndXGeo(PtPrev.x);
					PrnProps.PrnPosY = ImgInfo.WndYGeo(PtPrev.y);
				}
				UpdateView();
			}
			// Cleared even while an update is running, so a drop made then is discarded.
			ScaleOrg = null;
		}

		// Infotool
		if (Tool == MainFrame.ToolInfo && DataOrg != null)
		{
			// Ziehrechteck löschen
			DrawRubberRect(DataOrg, PtPrev, false);

			// Keine Ansicht? Beep!
			if (!ImgInfo.IsImgValid()) {
				java.awt.Toolkit.getDefaultToolkit().beep();
			} else {
				// Ctrl held gives query mode 2, otherwise mode 1.
				int CtrlMode = (Mask & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK ? 2 : 1;
				InfoRect = new CRect(ImgInfo.WndXGeo(DataOrg.x), ImgInfo.WndYGeo(DataOrg.y), ImgInfo.WndXGeo(PtPrev.x), ImgInfo.WndYGeo(PtPrev.y));
				StartFeatureQuery(null, InfoRect, null, CtrlMode);
			}
			DataOrg = null;
		}
		// Erstellmodus für Flächenobjekte
		if (Tool == MainFrame.ToolArea)	{

			// Wenn Focus im Messtextfenster, Cursortext löschen
			if (MessText != null && MessText.GetActiveMo() != null) {
	    		MessText.DelActiveMo(this);
				
			} else if (Mess != null && Dragged) {
				// Prüfe ob Messgebiet aktiv
				Object Part = Mess.GetActivePart();
				CPoint Orig = Mess.GetPartOrigin(Part);
				if (Part != null && Orig != null) {
					// Prüfe ob Messgebiet Stützpunkte besitzt
					if (Mess.GetPartPointCount(Part) == 0) {
						// Laufendes Snapping stoppen
						if (Snapper.isRunning() && SnapOrg != null)
							StopSnapper();
						// Nicht für Formtyp 3
						if (MeasureState.ShapeType != 3) {
							// Window distance between the part origin and the release point.
							// Origin (100,100) and release (112,116) give exactly 20, which adds
							// no point. Only a longer drag completes the part.
							double Len = Math.sqrt(Math.pow(ImgInfo.GeoXWnd(Orig.PosX) - Pos.x, 2.0) + Math.pow(ImgInfo.GeoYWnd(Orig.PosY) - Pos.y, 2.0));
							if (Len > 20.0) {
								CPoint GeoPos = GetGeoPos(Pos);
								Mess.AddPartPoint(Part, GeoPos.PosX, GeoPos.PosY);
								Mess.SetPartComplete(Part);
								UpdateView();
							}
						}
					}
				}
			}
		}
	}
	// Drag-Zustand zurücksetzen
	Dragged = false;
}


	// Kartenbezogenen Tastendruck
	void OnKeyTyped(java.awt.event.KeyEvent e)
	{
		// Fremde Tools erhalten den Tastendruck selbst
		IExternTool Tool = MainFrame.GetActiveTool();
		if (!(Tool instanceof CMainTool)) {
			// Tools that are not CMainTool handle keys on their own, and nothing below runs for
			// them.
			Tool.onKeyTyped(e);
			return;
		}

		// Löschen von Stützpunkten im Fächenmodus
		if (e.getKeyChar() == '-' && Tool == MainFrame.ToolArea) {
			DelMessPartPoint(true);
			// Focus is requested back so that further '-' keys reach the map.
			this.requestFocus();
		}

		// Strg+R verwerfen
		if (e.getKeyChar() == (char)18) {
			// Ctrl+R arrives as character 18. Consuming it keeps it from being processed further.
			e.consume();
		}

		// Esc-Key für allgemeines Aufhören
		if (e.getKeyChar() == (char)27) {
			ZoomOrg = null;
			ScaleOrg = null;
			RectOrg = null;
			DataOrg = null;
			MoveOrg = null;
			(ImgInfo.xOfs) = (ImgInfo.yOfs) = 0;
			// The move cache is dropped only when a drag was under way.
			if (Dragged) {
				Dragged = false;
				ClearMoveCache();
			}
			UpdateView();
		}
	}

	// Karte nach Größenänderung neu laden
	private void OnMapResize()
	{
		// The first call only marks the control as initialized and shows the notice URL. A map is
		// loaded only on later resizes with a valid pane and a current sector.
		if (Initialized) {
		    Dimension Extent = new Dimension();		// Pixelgröße des Map-Fensters
		    if (GetPaneExtent(Extent) && GetActualSector() != null) {
			    ClearScaleCache();	// Skalierungscache löschen
			    UpdateMap();
			}
		// Beim ersten Aufruf Hinweis-URL anzeigen
		} else {
			Initialized = true;
			String NoticeUrl = MainFrame.MainExtension.Notice;
			if (NoticeUrl.length() > 0)
				MainFrame.ShowUrl(NoticeUrl);
		}
	}

	// Callback für MapSektor-Änderungen
	protected void OnMapSectorChange()
	{
		if (Blender != null) {
			// Update Snappoints
			CheckSnapUpdate();
		}
		MainFrame.OnMapSectorChange();
	}

	// Toggle zwischen Fangmodi
	protected void ChangeEdgeOption() {
		MeasureState.EdgeSnap = !MeasureState.EdgeSnap;
	}

	// Toggle zwischen Fangfunktion
	protected void ChangeMeasureSnap() {
		if (Blender == null)
			return;
		MeasureState.SnapActive = !MeasureState.SnapActive;
		if (MeasureState.SnapActive) {
			// Capture half-size in pixels used by SnapPosition. 0 disables snapping in GetGeoPos.
			Snapping = 16;
			CheckSnapUpdate();
		} else {
			StopSnapper();
			Snapping = 0;
		}
	}

	// Geometrien in das SnapState-Objekt laden
	protected void CheckSnapUpdate() {

		// Fehler beim Laden der Snap-Geometrie abfangen
		try {
			// Wenn aktiviert und Messlayer eingeschaltet
			if (MeasureState.SnapActive && MainFrame.GetMessVisibility()) {
				CRect SnapSector = ImgInfo.GetMapRect();
				Hashtable ActiveSnaps = SnapState.GetMatchingSnapLayers(ImgInfo.GetScale(true));
				// Geometry is read only when TestForReadUpdate reports a change for these layers
				// and this sector.
				if (SnapState.TestForReadUpdate(ActiveSnaps, SnapSector))
					SnapState.StartReadingSnapGeometry(ActiveSnaps, SnapSector);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	// Setze visuellen Snappoint und starte Snap-Zeitgeber
	private void StartSnapper(Point NewPos)
	{
		// Snap Automat neu starten
		if (SnapOrg == null) {
			SnapOrg = NewPos;
		} else if (SnapOrg.x != NewPos.x || SnapOrg.y != NewPos.y) {
			// A new position first erases the ring at the old origin, because StopSnapper draws
			// through DrawSnap while SnapOrg still holds the old point.
			StopSnapper();
			SnapOrg = NewPos;
		}

		// Snap Automat starten, wenn er noch nicht läuft
		if (!Snapper.isRunning()) {
			Snapper.start();
		}
	}

	// Stoppe den Snap-Zeitgeber und lösche den HotSnap-Ring
	protected void StopSnapper()
	{
		// Stopping the timer before DrawSnap makes it take its reset branch (SnapR = 0) after the
		// XOR erase.
		if (Snapper.isRunning()) {
			Snapper.stop();
			// HotSnap Ring löschen
			DrawSnap();
		}
		SnapOrg = null;
	}

	// Zeichne Snap-Ringe für aktuelle Position
	private void DrawSnap()
	{
		try {
			if (SnapOrg == null)
				return;
			int x = SnapOrg.x;
			int y = SnapOrg.y;
			int r = SnapR;
			int d = r << 1;

			// Stoppe den Snapper, wenn das Hauptfenster nicht aktiv oder die PopMenuArea sichtbar ist
			if (!MainFrame.IsActiveWindow() || MainFrame.GetPopMenuArea().isShowing())
				StopSnapper();

			// Zeichnungsfunktion holen und initialisieren
			Graphics g = this.getGraphics();
			if (g == null)
				return;
			// XOR drawing means that drawing the same oval twice removes it. The first oval here
			// erases the ring of the previous tick.
			g.setXORMode(getBackground());

			// HotSnap löschen
			if (r > 0)
				((Graphics2D)g).drawOval(x - r, y - r, d, d);

			// Ring verkleinern, unter 5 wieder bei 15 beginnen
			if (Snapper.isRunning()) {
				// The radius cycles 15, 14 … 5, then 15 again. From SnapR 0 nothing is erased, and
				// the decrement gives -1, so the first ring drawn has radius 15.
				SnapR--;
				if (SnapR < 5)
					SnapR = 15;
				r = SnapR;
				d = r << 1;
				((Graphics2D)g).drawOval(x - r, y - r, d, d);
			} else {
				// Snapper gestoppt, Radius zurücksetzen
				SnapR = 0;
			}
			// Zeichenmodus zurücksetzen
			g.setPaintMode();

		} catch (Throwable ex) {
			// Dont breake it
			ex.printStackTrace();
		}
	}

	// Position auf den nächstliegenden Snap-Punkt ziehen
	private Point SnapPosition(Point Pos, CPoint GeoPos)
	{
		// Aktuelles Inputsnapkästchen erzeugen
		CRect Snap = new CRect(ImgInfo.WndXGeo(Pos.x - Snapping), ImgInfo.WndYGeo(Pos.y + Snapping), ImgInfo.WndXGeo(Pos.x + Snapping), ImgInfo.WndYGeo(Pos.y - Snapping));

		// Snap-Punkte im Fangbereich suchen
		Vector Pts = Blender.FindSnapPoints(Snap, SnapState.SnapGeometry, MeasureState.EdgeSnap);
		// Zunächst gewinnt Punkt 0
		if (Pts.size() > 0) {
			// Point 0 is the first candidate. If it has neither a point index nor a CPoint
			// element, it keeps the huge start distance, so any measured candidate replaces it.
			CPointRef Nearest = (CPointRef)Pts.get(0);
			double dx = 4.4942328371557893E307;
			double dy = dx;
			double SrcX = (Snap.Pt1X + Snap.Pt2X) / 2.0;
			double SrcY = (Snap.Pt1Y + Snap.Pt2Y) / 2.0;
			// The capture radius is half the geo width of the capture box. With Snapping 16 the
			// box is 32 pixels wide, so only points within 16 pixels (converted to geo units) are
			// taken.
			double Max = SrcX - Snap.Pt2X;

			// Berechne kürzeste Entfernung
			if (Nearest.PointIdx >= 0) {
				dx = SrcX - ((Double)Nearest.XPoints.get(Nearest.PointIdx)).doubleValue();
				dy = SrcY - ((Double)Nearest.YPoints.get(Nearest.PointIdx)).doubleValue();
			} else if (Nearest.Element instanceof CPoint) {
				CPoint Pt = (CPoint)Nearest.Element;
				dx = SrcX - Pt.PosX;
				dy = SrcY - Pt.PosY;
			}
			Nearest.Distance = dx * dx + dy * dy;

			// Restliche Punkte prüfen
			int len = Pts.size();
			for (int idx = 1 ; idx < len ; ++idx) {
				CPointRef EditSnap = (CPointRef)Pts.get(idx);
				if (EditSnap.PointIdx >= 0) {
					dx = SrcX - ((Double)EditSnap.XPoints.get(EditSnap.PointIdx)).doubleValue();
					dy = SrcY - ((Double)EditSnap.YPoints.get(EditSnap.PointIdx)).doubleValue();
				} else if (EditSnap.Element instanceof CPoint) {
					CPoint Pt = (CPoint)EditSnap.Element;
					dx = SrcX - Pt.PosX;
					dy = SrcY - Pt.PosY;
				}
				EditSnap.Distance = dx * dx + dy * dy;
				if (EditSnap.Distance < Nearest.Distance)
					Nearest = EditSnap;
			}

			// Nur innerhalb des Fangradius übernehmen
	        if (Max * Max >= Nearest.Distance) {
				if (Nearest.PointIdx >= 0) {
					SrcX = ((Double)Nearest.XPoints.get(Nearest.PointIdx)).doubleValue();
					SrcY = ((Double)Nearest.YPoints.get(Nearest.PointIdx)).doubleValue();
				} else if (Nearest.Element instanceof CPoint) {
					CPoint Pt = (CPoint)Nearest.Element;
					SrcX = Pt.PosX;
					SrcY = Pt.PosY;
				}
				if (GeoPos != null) {
					GeoPos.PosX = SrcX;
					GeoPos.PosY = SrcY;
				}
				// The caller's window point is changed in place to the snapped position, and the
				// ring is drawn there.
				Pos.x = ImgInfo.GeoXWnd(SrcX);
				Pos.y = ImgInfo.GeoYWnd(SrcY);
				StartSnapper(Pos);
				return Pos;
			}
		}
		// When nothing is in range, an existing ring is erased and the snap origin dropped.
		StopSnapper();
		return Pos;
	}

	// Position gleich entweder aus sich selber oder aus dem nächstliegenden Snapobjekt herleiten
	private CPoint GetGeoPos(Point WndPos)
	{
		// NaN kennzeichnet eine noch nicht gefundene Position
		CPoint GeoPos = new CPoint(Double.NaN, Double.NaN);
		// Finde Snappos
		if (Snapping > 0)
			SnapPosition(WndPos, GeoPos);

		// Kein Snap-Punkt gefunden: eigene Position verwenden
		if (Double.isNaN(GeoPos.PosX) && Double.isNaN(GeoPos.PosY)) {
			GeoPos.PosX = ImgInfo.WndXGeo(WndPos.x);
			GeoPos.PosY = ImgInfo.WndYGeo(WndPos.y);
		}
		return GeoPos;
	}

	// Karte auf den angeklickten Punkt zentrieren
	protected void CenterMapPt(Point Pos)
	{
		if (ImgInfo.IsImgValid()) {
			CPoint Org = ImgInfo.GetMapOrg();
			CSize Size = ImgInfo.GetMapSize();
			CPoint Center = new CPoint(Org.PosX + Size.dX / 2.0, Org.PosY - Size.dY / 2.0);
			// Offset = window position of the map centre minus the click point. A centre at
			// (400,300) and a click at (500,350) give xOfs -100 and yOfs -50.
			ImgInfo.xOfs = ImgInfo.GeoXWnd(Center.PosX) - Pos.x;
			ImgInfo.yOfs = ImgInfo.GeoYWnd(Center.PosY) - Pos.y;
			UpdateView();
			MoveMap();
		}
	}

	// Karte um den aktuellen Offset verschieben
	protected void MoveMap()
	{
		// Aktuellen Kartensektor holen
		CRect Sector = GetActualSector();
		// With zero offsets or no current sector nothing is pushed or reloaded.
		if ((ImgInfo.xOfs != 0 || ImgInfo.yOfs != 0) && Sector != null) {
			// Zeichnungsmatrix als Georechteck retten und auf Sektor erweitern
			CGeoRect NewSector = new CGeoRect();
			NewSector.SetGeoRect(Sector);
			ImgInfo.RelocateMap (NewSector.GetGeoRect(), ImgInfo.xOfs, ImgInfo.yOfs);
			// Kartenhistorie aktualisieren
			PushSector(NewSector);
			// Geodaten von WMSServer auslesen
			UpdateMap();
		}
	}

	// Direkte Verbindung zum Geodienst herstellen (mit evtl. Authentifizierung)
	protected URLConnection OpenClientService(String Action, String GeoService, String GeoParam, String GeoPost) throws Exception
	{
		// Properties holen
		Properties SvcProps = ConnPropsMan.GetProps(GeoService);
		String Auth = SvcProps.getProperty("WmsAuthCred");
		String Url = SvcProps.getProperty("WmsUrl");

		// Doppelten Versionsstring aus letzerem Bereich entfernen
		int idx;
		// If the service URL already has a version parameter and GeoParam starts with one, that
		// first parameter is dropped. "version=x&request=y" becomes "request=y". Without an '&',
		// GeoParam stays as it is.
		if (Url.toLowerCase().indexOf("version=") > 0 && GeoParam.toLowerCase().startsWith("version="))
			if ((idx = GeoParam.indexOf('&')) > 0)
				GeoParam = GeoParam.substring(idx + 1);

		// URL-String erzeugen
		Url += (Url.indexOf('?') > 0 ? "&" : "?") + GeoParam;

		// Leerzeichen ersetzen
		Url = Url.replace(" ", "%20");

		URL Resource = new URL(Url);

		// Diagnose
		if (MainFrame.IsDiagMode())
			System.out.println("OpenClientService: SRV=" + GeoService + " URL=" + Url);

		// Verbindung herstellen
		URLConnection Connection = Resource.openConnection();
		Connection.setUseCaches(false);

		// Authentication Parameter addieren
		if (Auth != null)
			Connection.addRequestProperty("Authorization", "Basic " + Auth);

		// Fertig!
		return Connection;
	}

	// Verbindung zum Geodienstproxy herstellen
	protected URLConnection OpenGeoService(String Action, String GeoService, String GeoParam, String GeoPost) throws Exception
	{
		// Mit URLConnection
		String SourceID = GeoService + (char)255 + MainFrame.GetUsrPwd();
		String Url = MainFrame.GetWebService() + "?service=GeoProxy&action=" + Action;
		URL Resource = new URL(Url);

		// Diagnose
		if (MainFrame.IsDiagMode()) {
			String DiagStr = "OpenGeoService: ";
			if (Action.compareToIgnoreCase("GeoMap") == 0)
				DiagStr += "MAP: ";
			else if (Action.compareToIgnoreCase("GeoAlphaData") == 0)
				DiagStr += "ALPHA: ";
			DiagStr += "URL=" + Url + " SRV=" + GeoService;
			if (GeoParam == null)
				DiagStr += " GEO=null";
			else
				DiagStr += " GEO=" + GeoParam;
			System.out.println(DiagStr);
		}

		// Aufrufobjekt erzeugen und verschlüsseln
		byte[] CipParam = null;
		if (GeoParam != null && GeoParam.length() > 0)
			CipParam = MainFrame.Encrypt(MainFrame.ParMarshal(GeoParam));
		CGeoCall Call = new CGeoCall(CipParam, GeoPost, MainFrame.Encrypt(MainFrame.ParMarshal(SourceID)), Diag);
		int length = Call.Cipher.length;

		// Aufrufobjekt serialisieren
		ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(16 * 1024);
		ObjectOutputStream OutStream = new ObjectOutputStream(ByteStream);
		OutStream.writeObject(Call);
		// The cipher length follows the object twice. The reader must expect this same order.
		OutStream.writeInt(length);	// Zum Abgleichen
		OutStream.writeInt(length);	// Zum Abgleichen
		OutStream.flush();

		// Verbindung herstellen und POST-Parameter
		URLConnection Connection = Resource.openConnection();
		Connection.setUseCaches(false);
		Connection.setDoOutput(true);
		Connection.setRequestProperty("Content-Type", "application/zip");
		Connection.setRequestProperty("Content-Length", String.valueOf(ByteStream.size()));

		// Objektdaten übertragen
		OutputStream ConStream = Connection.getOutputStream();
		// The buffered bytes are written to the connection before any stream is closed.
		ByteStream.writeTo(ConStream);
		ByteStream.flush();
		ByteStream.close();
		OutStream.close();
		ConStream.close();
		return Connection;
	}

	// Verbindung zum Geodienstproxy herstellen und Resultat zuruecklesen
	public InputStream GeoAlphaData(String GeoService, String GeoParam, String GeoPost)
	{
		InputStream InStream = null;
		try {
			URLConnection GeoCon = OpenGeoService("GeoAlphaData", GeoService, GeoParam, GeoPost);
			InStream = GeoCon.getInputStream();
		} catch (Throwable ex) {
			// Dont breake it
			ex.printStackTrace();
		}
		// Returns null on any failure, so callers must check for it.
		return InStream;
	}

	// Sachdaten aus aktivem Geometrieservice auslesen
	protected String ReadAlphaData(ModFeatureInfo FeatureInfo, boolean Smart)
	{
		String ErrorText = null;
		switch (MainFrame.GetGeoServiceType(FeatureInfo.QueryService)) {

		// Antwort nach Standard-WMS-Regeln
		case 1:
			ErrorText = ReadAlphaOgcStd(FeatureInfo, Smart);
			break;

		// Antwort nach Standard-GIS-Regeln
		case 2:
			ErrorText = ReadAlphaArstStd(FeatureInfo, Smart);
			break;

		// Lokaler Dienst
		case 3:
			ErrorText = MainFrame.MainExtension.ReadAlphaLocaStd(FeatureInfo, Smart);
			break;

		// Unbekannter Dienst
		default:
			ErrorText = "ReadAlphaData: Unknown GeoServiceType '" + MainFrame.GetGeoServiceType(FeatureInfo.QueryService) + "'";
			break;
		}

		// Maximale Datensatzanzahl erreicht: Zähler als unvollständig markieren
		if (FeatureInfo.Result != null && !Smart && FeatureInfo.MaxRecordCount >= 0 && FeatureInfo.RecordCounter != null) {
			if (FeatureInfo.Result.length >= FeatureInfo.MaxRecordCount) {
				FeatureInfo.RecordCounter.AddValue(FeatureInfo.Result.length);
				FeatureInfo.RecordCounter.SetIncomplete();
			}
		}
		return ErrorText;
	}

	// Geometrie aus aktivem Geometrieservice auslesen
	protected CGeoShape ReadGeometry(String GeoService, String LayerName, String TypeName, String ArcID, String FldName, String UID)
	{
		CGeoShape GeoShape = null;
		// Returns null on a missing parameter, on type 2 without ArcID, and on an unknown service
		// type.
		if (GeoService == null || LayerName == null || FldName == null || UID == null) {
			System.err.println("ReadGeometry Parameter Error: GeoService=" + GeoService + " LayerName=" + LayerName + " FldName=" + FldName + " UID=" + UID);
		} else {
			switch (MainFrame.GetGeoServiceType(GeoService)) {

			// Antwort nach Standard-WMS-Regeln
			case 1:
				GeoShape = ReadGeoOgcStd(GeoService, TypeName, FldName, UID);
				break;

			// Antwort nach Standard-GIS-Regeln
			case 2:
				if (ArcID == null) {
					System.err.println("ReadGeometry Parameter Error: ArcID=null");
					break;
				}
				GeoShape = ReadGeoArstStd(GeoService, ArcID, FldName, UID);
				break;

			// Lokaler Dienst
			case 3:
				GeoShape = MainFrame.MainExtension.ReadGeoLocaStd(GeoService, LayerName, FldName, UID);
				break;

			// Unbekannter Dienst
			default:
				System.err.println("ReadGeometry: Unknown GeoServiceType '" + MainFrame.GetGeoServiceType(GeoService) + "'");
				break;
			}
		}
		return GeoShape;
	}

	// Sachdaten im Rechteck abfragen
	public void QueryRectangle(ModFeatureInfo FeatureInfo)
	{
		// Diagnosehinweis
		if (MainFrame.IsDiagMode())
			System.out.println("Modul für Sachdatenabfrage des GeoService '" + FeatureInfo.QueryService + "' nicht geladen.");

		// Nutze interne Abfrageroutine
		String Error = ReadAlphaData(FeatureInfo, true);
		if (Error != null)
			MainFrame.MessageBox("QueryRectangle: " + Error);
	}
}
