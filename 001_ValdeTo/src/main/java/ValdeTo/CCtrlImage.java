package ValdeTo;

import ModBlend.CBlender;
import ModBlend.CDlgDescription;
import ModBlend.CDlgExportGeo;
import ModBlend.CPointRef;
import TalveLin.CLocaLib;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.WritableRaster;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import stopthread.StopThread;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CCtrlImage extends JComponent implements Printable, IExternModule {
	private CMainFrame MainFrame = null; // Instanz des Hauptfensters
	private CMainPane MainPane = null;
	private CMapManager MapMan; // Instanz des Map-Managers
	private CImgInfo ImgInfo; // Instanz der MapImage-Info-Klasse
	private CPrnInfo PrnInfo = null; // Drucker- oder Vorgabeinformation
	private CPrintProps PrnProps = null; // Instanz der Print-Properties-Klasse
	private ArrayList Sectors = null;

	private Hashtable WfsTypes = null;
	 
	private Timer Snapper = null; // Snap-Zeitgeber
	private Timer InfoTimer = null;
	private Timer WheelTimer = null;
	
	protected WmsPropsManager ConnPropsMan = null; // Verwaltung der WMS-Servicedaten
	private CFeatureQueryThread DatThread = null;
	private QueryRecordCounter QueryCounter = null;
	
	private Path2D MarkerPath = null;
	protected CMeasureState MeasureState = null; // Messzustand von Nutzerobjekten
	protected CDlgMeasures DlgMeasures = null;
	protected CArea Mess = null; // Vektorieller Messbereich
	protected CMessText MessText = null; // Messtexte
	protected CBlender Blender = null; // Overlay Snap-Geometrie Blender-Instanz
	protected CSnapState SnapState = null; // Overlay Snap-Geometrie Metadaten

	private long LastClick = 0;
	private CRect ZoomRect = null;
	private CRect MarkRect = null; // Kartenmarkierungsbereich
	private CRect InfoRect = null; // Informationsbereich
	
	private Point LocOrg = null;
	private Point PtPrev = null;
	private Point LastPos = null;
	private Point MoveOrg = null;
	private Point ZoomOrg = null;
	private Point RectOrg = null;
	private Point ScaleOrg = null;
	private Point DataOrg = null;
	private Point SnapOrg = null;	
	private CSize ArcDelta = new CSize();
	
	private final int MaxSectorSize = 5;
	private int MSW = MaxSectorSize;
	private int DlgOfs = 0;
	private int SnapR = 0;
	private int Snapping = 0; // Greifschwelle für Magnet-Funktion
	private int CoordType = 0; // Koordinatentyp der Messung
	private int WheelZoom = 0;
	private int InternEPSG = 0;
	private int PrnImgLoops = 5;
	private int InfoWarnCnt = 0;
	private int InfoTimeout = 45 * 1000; //45 Sekunden

	private double MapID = Double.NaN;
	private double Distance = Double.NaN;
	private double DistArc = Double.NaN;
	private double LastDist = -1; // Zuletzt angezeigte Entfernung
	private double MinZoomIn = 0.001;

	DecimalFormat FormatD2 = new DecimalFormat("#0.00");
	private String WfsUrn = "urn:ogc:def:crs:";
	private String PrintItem = "Rauminformationssystem";

	private boolean Diag = false; // Kontrolle für Diagnose-Funktion
	private boolean Dragged = false; // Dragging Indikator
	private boolean DigiArc = false;
	private boolean DigiDist = false;
	private boolean IgnoreME = false;
	private boolean AlterBlink = false;
	private boolean Initialized = false; // Indikator für den ersten Aufruf von OnMapResize
	private boolean KickAntiLine = false;
	private boolean AntiDrawMode = false;
	
	class CBufferingState {
		public final CCtrlImage CtrlImage;
		  
		public CImageBufferThread BufThread = null;
		public CGeoShape BufShape = null;
		public Vector Shapes = null;
		public Vector Lines = null;
		public Vector Points = null;

		CBufferingState(CCtrlImage ImageControl) {
		    CtrlImage = ImageControl; 
		}
	}
	private CBufferingState BufState;
	private double InfoRectMax = 0;

    class PrintTileThread extends Thread
    {
    	private CMapManager MapMan = null;
    	private CTiledImg TiledImg = null;
    	private int XTileIdx = -1;
    	private int YTileIdx = -1;
    	private TreeLayerInfo LayerInfo = null;
    	private Dimension ImgSize = null;
    	
        public PrintTileThread(CMapManager MapMan, CTiledImg TiledImg, int XTileIdx, int YTileIdx, 
        						TreeLayerInfo LayerInfo, Dimension ImgSize)
        {
        	this.MapMan = MapMan;
        	this.TiledImg = TiledImg;
        	this.XTileIdx = XTileIdx;
        	this.YTileIdx = YTileIdx;
        	this.LayerInfo = LayerInfo;
        	this.ImgSize = ImgSize;
        }

    	public void run()
    	{
    		try
    		{
    			// Errors are only printed here. The tile is judged by the error check after join.
    			CRect TileRect = TiledImg.GetTileRect(XTileIdx, YTileIdx);
    			ArrayList ImgList = MapMan.GetMapImages(LayerInfo, TileRect, ImgSize);
    			TiledImg.SetTileEntry(XTileIdx, YTileIdx, ImgList);
    		}
    		catch (Throwable ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    }

    class ImgFilter extends FileFilter {
        /**
         * Akzeptiert alle Directorie sowie *.PNG bzw. *.JPG Dateien
         *
         * @param f Vergleichsfile
         * @return true wenn Datei akzeptiert
         */
        public boolean accept(File f) {
            // Directories are accepted so the chooser can navigate. Extensions match
            // case-insensitively, and only .png and .jpg pass.
            if (f.isDirectory()) {
                return true;
            }
            if ((f.getName().toLowerCase().endsWith(".png"))
                    || (f.getName().toLowerCase().endsWith(".jpg"))) {
                return true;
            }
            return false;
        }

        /**
         * Beschreibungstext des FileFilters
         *
         * @return String Beschreibungstext
         */
        public String getDescription() {
            return "Bild-Dateien (PNG bzw. JPG Format)";
        }
    }


//============================================================================
//============================================================================

  public class doubleBox {
         /**
          * Out parameter: GetDistance stores the last segment length here.
          */
         public double Value=0.0;			// Rückgabewert per Referenz
  }

	class CImageBufferThread extends Thread
		{
		private CBufferingState BufState = null;
	
		public CImageBufferThread(CBufferingState BufferingState)
			{ BufState = BufferingState; }
		
		public void run()
			{
			try
				{ BufState.BufShape.BufferShape = 
					Blender.MakeGeoBuffer(BufState.Shapes, BufState.Lines, BufState.Points, null);
				// The view is refreshed only after the buffer shape has been assigned.
				BufState.CtrlImage.UpdateView();
				}
			catch(Throwable ex) { ex.printStackTrace(); }
			
			// These fields are reset even after a failure, so a new buffering run can start.
			BufState.BufShape = null;
			BufState.BufThread = null;
			}
		}


	/**
	 * One feature: attribute rows as [name, value, alias], or the placeholder [field, ""] when the
	 * feature has no attributes, plus its geometry.
	 */
	class ArstItem {
		Object[][]				Attribs		= null;
		CGeoShape				Geom		= null;
	}

    /**
     * Cached DescribeFeatureType result. GeometryField stays "NoGeom" when no gml: typed element
     * exists.
     */
    class TypeInfo {
      String TargetSpace;
      String GeometryField;
      String[] Fields;
      TypeInfo() {
        TargetSpace = "";
        GeometryField = "NoGeom";
        Fields = null;
      }
    }

	class FieldItem {
		String					Alias		= null;
		int						Type		= 0;

		public FieldItem(String Alias, int Type) {
			this.Alias = Alias;
			this.Type = Type;
		}
	}

class FlagBox
{
public boolean InGeom=false;
public boolean InRings=false;
public boolean InPaths=false;
public boolean InPoints=false;
}

	/**
	 * Line-parser state shared with ReadArstGeo. InComp is InLine with every space removed and is
	 * used only for matching; values are always cut from InLine.
	 */
	class GeomVar {
		String					InLine;
		String					InComp;
		FlagBox					Flags;
		BufferedReader			InReader;
		CGeoShape				GeoShape;
		double[]				ExteriorX;
		double[]				ExteriorY;
		double[][]				PosList;
		ArrayList				IBBoxesList;
		ArrayList				InteriorXList;
		ArrayList				InteriorYList;
		CRect					Envelope;

		public GeomVar(BufferedReader InReader) {
			this.InLine = null;
			this.InComp = new String("");
			this.Flags = new FlagBox();
			this.InReader = InReader;
			this.GeoShape = null;
			this.ExteriorX = null;
			this.ExteriorY = null;
			this.PosList = null;
			this.IBBoxesList = new java.util.ArrayList();
			this.InteriorXList = new java.util.ArrayList();
			this.InteriorYList = new java.util.ArrayList();
			this.Envelope = null;
		}

	}
	class CPrnInfo
		{
		public final int PRNTILES = 3;
		public final int PRNMARGL = 24; // Ränder links, top und rechts in 1/72 Inch
		public final int PRNMARGT = 24;
		public final int PRNMARGW = 48;
		public final int PRNMARGH = 72;
		public final int FrameStroke = 2; // Linienstärke für Umrandung des Druckbilds
		public final static double Inch = 2.54; // Inch in cm
		
		public final double TextBoxM = 0.029; // Höhe der Extra-Textbox Modus 3
		/**
		 * 82.2047 / 72 * 2.54 = 2.9 cm, the same height as TextBoxM (0.029 m), but in print units.
		 */
		public final double TextBoxH = 82.20472440944883; // Höhe der Extra-Textbox Modus 3

		public final double A4PaperW = 595.275590551181;		// Breite A4 Papier in 1/72 Inch
		public final double A4PaperH = 841.8897637795276;		// Höhe A4 Papier in 1/72 Inch
		public final double A3PaperW = 841.8897637795276;	// Breite A3 Papier in 1/72 Inch
		public final double A3PaperH = 1190.551181102362;	// Höhe A3 Papier in 1/72 Inch

		private double  	PrnY;
		private double	PrnX;			// Size in Inch
		/**
		 * Indexed as [x][y], each from 0 to PRNTILES - 1.
		 */
		private Image[][]	PrnImage = null;	// PRNTILES*PRNTILES Rasters
		private CGeoRect	PrnSector = null;
		private CSize	MapSize = null;		// Sichtbarer Bildteil (effektive Kartengröße)
		
		public CPrnInfo()
			{
			MapSize = new CSize();
			PrnImage = new Image[PRNTILES][PRNTILES];
			PrnSector = new CGeoRect();
			ResetPrnTiles();
			PrnY = 0;
			PrnX = 0;
			}
		
		public synchronized void ResetPrnTiles()
			{				
			for (int x = 0 ; x < PRNTILES ; x++)
				for (int y = 0 ; y < PRNTILES ; y++)
					PrnImage[x][y] = null;
			
			// System.gc only requests a collection after the tile images are dropped.
			System.gc();
			}

		public synchronized void SetPrnImg(int x, int y, Image img)
			{
			PrnImage[x][y] = img;
			}

		public synchronized Image GetPrnImg(int x, int y)
			{
			return PrnImage[x][y];
			}

		public synchronized void SetPrnSector(CRect Rect)
			{
			PrnSector.SetGeoRect(Rect);
			}

		public synchronized CRect GetPrnSector()
			{
			return PrnSector.GetGeoRect();
			}

		public synchronized double GetSectordX()
			{
			CRect Rect = PrnSector.GetGeoRect();
			return Math.abs(Rect.Pt2X - Rect.Pt1X);
			}

		public synchronized double GetSectordY()
			{
			CRect Rect = PrnSector.GetGeoRect();
			return Math.abs(Rect.Pt2Y - Rect.Pt1Y);
			}

		public synchronized double GetPrnX()
			{ return PrnX; }
	
		public synchronized double GetPrnY()
			{ return PrnY; }
	
		public synchronized void SetPrnSize(double prnX, double prnY)
			{
			PrnX = prnX;
			PrnY = prnY;
			}
		
		// Legend=true wenn Anmerkungsfeld gewünscht
		public synchronized void GetImageableSize(int DinA, int Orientation, boolean Legend, Object Size)
			{
			CSize ImgSize = (CSize)Size;
			double PaperW = PRNMARGW;
			double PaperH = PRNMARGH;

			// Only DinA 3 and 4 set a real paper size.
			switch (DinA)
				{
				case 3:
					PaperW = A3PaperW;
					PaperH = A3PaperH;
					break;
				case 4:
					PaperW = A4PaperW;
					PaperH = A4PaperH;
					break;
				default:
					break;
				}
			
			if (Orientation == 0)
				{
				// The paper size is in 1/72 inch, so dividing by 7200 and multiplying by 2.54
				// gives meters. For A4 portrait, (595.28 - 48 - 4) / 7200 * 2.54 ≈ 0.1917 m wide,
				// and (841.89 - 72 - 4) gives ≈ 0.2702 m high.
				ImgSize.dX = (PaperW - PRNMARGW - FrameStroke * 2) / 7200.0 * Inch;
				ImgSize.dY = (PaperH - PRNMARGH - FrameStroke * 2) / 7200.0 * Inch;
				}
			else
				{
				// In landscape the paper axes swap, and the margins swap with them.
				ImgSize.dX = (PaperH - PRNMARGH - FrameStroke * 2) / 7200.0 * Inch;
				ImgSize.dY = (PaperW - PRNMARGW - FrameStroke * 2) / 7200.0 * Inch;
				}
			if (Legend)
				ImgSize.dY -= TextBoxM;
				
			}
		
		public synchronized int GeoXDev(double PosX, double DevOrgX, double DevUnitX)
			{
			if (DevUnitX != 0.0)
				return (int)(((PosX - DevOrgX) / DevUnitX) + 0.5);
			return -1;
			}
		
		public synchronized int GeoYDev(double PosY, double DevOrgY, double DevUnitY)
			{
			if (DevUnitY != 0.0)
				return (int)(((DevOrgY - PosY) / DevUnitY) + 0.5);
			return -1;
			}
		}
	
	class CSnapState
		{
		protected CCtrlImage CtrlImage = null;
		protected Thread SnapReader = null;
		protected CRect LastSnapSector = null;
		protected Hashtable LastSnapLayers = null;
		protected Hashtable SnapSelLayers = null;
		protected Vector SnapGeometry = null;
		
		public CSnapState(CCtrlImage CtrlImage)
			{
			this.CtrlImage = CtrlImage;
			try
				{ jbInit(); }
			catch (Throwable ex)
				{ ex.printStackTrace(); }
			}
		
		void jbInit() throws Exception
			{
			SnapSelLayers = new Hashtable();
			SnapGeometry = new Vector();
			}

		public boolean TestForReadUpdate(Hashtable SnapLayers, CRect MapSector)
			{
			if (LastSnapSector == null)
				return true;

			// Sectors are compared by exact double equality. Any shift at all triggers a new read.
			if (LastSnapSector.Pt1X != MapSector.Pt1X || LastSnapSector.Pt1Y != MapSector.Pt1Y
				|| LastSnapSector.Pt2X != MapSector.Pt2X || LastSnapSector.Pt2Y != MapSector.Pt2Y)
				return true;
				
			if (LastSnapLayers == null)
				return true;

			if (!SnapLayers.equals(LastSnapLayers))
				return true;
			
			return false;
			}

		public Hashtable GetMatchingSnapLayers(double MapScale)
			{
			Hashtable MatchingSnaps = new Hashtable();
			Enumeration nKeys = SnapSelLayers.keys();
			while (nKeys.hasMoreElements())
				{
				String Key = (String)nKeys.nextElement();
				CLayerInfo Layer = (CLayerInfo)SnapSelLayers.get(Key);
				// ScaleMin is inclusive and ScaleMax is exclusive, so adjoining scale ranges never
				// both match.
				if (Layer.ScaleMin <= MapScale && Layer.ScaleMax > MapScale)
					MatchingSnaps.put(Key, Layer);
				}
			return MatchingSnaps;
			}

		public void StartReadingSnapGeometry(Hashtable SnapLayers, CRect SnapSector)
			{
			// The old geometry is cleared at once, so no snapping to stale shapes happens while
			// the thread reads.
			SnapGeometry.clear();
			
			new ReadSnapPointsThread(this, SnapLayers, SnapSector).start();
			}
		}

	class ReadSnapPointsThread extends Thread
		{
		private CSnapState SnapState = null;
		private Hashtable SnapLayers = null;
		private CRect SnapSector = null;
		
		public ReadSnapPointsThread(CSnapState SnapState, Hashtable SnapLayers, CRect SnapSector)
			{
			this.SnapState = SnapState;
			this.SnapLayers = SnapLayers;
			this.SnapSector = SnapSector;
			}
		
		public void run()
			{
			String Error = null;
			try
				{
				if (SnapState.SnapReader != null)
					SnapState.SnapReader.interrupt();

				// A newer reader first interrupts the running one, then registers itself. The
				// finally block clears the slot only while it still holds this thread, so a newer
				// reader is never unregistered.
				SnapState.SnapReader = this;
				
				Error = ReadSnapGeometry();
				}
			catch(Throwable ex)
				{ ex.printStackTrace(); return; }
			finally
				{
				if (SnapState.SnapReader == this)
					SnapState.SnapReader = null;
			
				if (Error != null)
					{
					final String Text = Error;
					// The message is handed to the Swing event thread, since this runs on a worker
					// thread.
					SwingUtilities.invokeLater(new Runnable()
						{ public void run() { MainFrame.MessageBox(Text); }} );
					}
				}
			}
		
		// kann Exception werfen
		private String ReadSnapGeometry() throws Exception
			{
			String Error = null;
			
			Vector SnapShapes = new Vector();
			TreeLayerInfo QueryInfo = new TreeLayerInfo();
			Enumeration nKeys = SnapLayers.keys();
			while (nKeys.hasMoreElements())
				{
				CLayerInfo Layer = (CLayerInfo)SnapLayers.get((String)nKeys.nextElement());
				QueryInfo.AddQueryLayer(Layer);
				}
 				
			Error = SnapState.CtrlImage.Blender.ReadGeometry(QueryInfo, SnapSector,
				false, SnapShapes, null);
			
			// The interrupt flag is checked only after ReadGeometry returns. An interrupted read
			// throws its shapes away and drops its error, so a stale result never replaces newer
			// geometry.
			if (Thread.currentThread().isInterrupted())
				{
				System.out.println("Interrupted thread found "+SnapShapes.size()+" shapes.");
				SnapShapes.clear();
				Error = null;
				}
			else if (Error == null)
				{
				// The Last* values are set only after a complete read. TestForReadUpdate then
				// reports no change until the sector or layers differ.
				SnapState.SnapGeometry = SnapShapes;
				SnapState.LastSnapLayers = SnapLayers;
				SnapState.LastSnapSector = SnapSector;
				}
			
			return Error;
			} // ReadSnapGeometry
		} // class ReadSnapPointsThread

	class CGeoRect
		{
		private CRect Rect = new CRect();
		public CGeoRect()
			{}
		
		public synchronized CRect GetGeoRect()
			{
			// This returns the internal rectangle itself. Callers see later changes, and their
			// reads are not covered by this lock.
			return Rect;
			}
	
		public synchronized void SetGeoRect(double Pt1X, double Pt1Y, double Pt2X, double Pt2Y)
			{
			Rect.Pt1X = Pt1X;
			Rect.Pt1Y = Pt1Y;
			Rect.Pt2X = Pt2X;
			Rect.Pt2Y = Pt2Y;
			// The corners are stored normalized, so Pt1 is always the lower left and Pt2 the upper
			// right.
			if (Pt2X < Pt1X)
				{
				Rect.Pt1X = Pt2X;
				Rect.Pt2X = Pt1X;
				}
			if (Pt2Y < Pt1Y)
				{
				Rect.Pt1Y = Pt2Y;
				Rect.Pt2Y = Pt1Y;
				}
			}
		
		public synchronized void SetGeoRect(CRect NewRect)
			{
			SetGeoRect(NewRect.Pt1X, NewRect.Pt1Y, NewRect.Pt2X, NewRect.Pt2Y);
			}
	
		public synchronized void MoveGeoRect(double dGeoX, double dGeoY)
			{
			if (IsGeoValid())
				{
				Rect.Pt1X += dGeoX;
				Rect.Pt2X += dGeoX;
				Rect.Pt1Y += dGeoY;
				Rect.Pt2Y += dGeoY;
				}
			}
		
		public synchronized boolean ScaleGeoRect(double Scale)
			{
			// Degenerate rectangles and a scale of 1.0 are left unchanged and return false.
			if (IsGeoValid() && Scale != 1.0)
				{
				double cX = (Rect.Pt1X + Rect.Pt2X) / 2.0;
				double cY = (Rect.Pt1Y + Rect.Pt2Y) / 2.0;
				// The rectangle scales around its center. For example, 0..10 with Scale 2 becomes
				// -5..15.
				double dX = Math.abs(Rect.Pt1X - Rect.Pt2X) / 2.0 * Scale;
				double dY = Math.abs(Rect.Pt1Y - Rect.Pt2Y) / 2.0 * Scale;
				SetGeoRect(cX - dX, cY - dY, cX + dX, cY + dY);
				
				return true;
				}
			else
				return false;
			}
	
		public synchronized boolean IsGeoValid()
			{
			// A zero width or a zero height counts as invalid.
			return (Rect.Pt1X != Rect.Pt2X && Rect.Pt1Y != Rect.Pt2Y);
			}
		}

	class CResInfo
		{
		// Entwicklung eines affinen Koordinatenwandlers
		private AffineTransform	BaseTransform = null;
	
		// Aktuelle Bildschirm-Auflösung
		private int	ResX = 0;
		private int ResY = 0;
	
		// Sichtbarer geographischer Ausschnitt
		private CRect	GeoRect = null;
		private double	GkdX;
		private double	GkdY;
		private double  Unit;
	
		// Wirklich nutzbare geographische Daten für Devices
		// (Koordinatenursprung ist OBEN LINKS)
		private double	DevOrgX;
		private double DevOrgY;	// Window-Origin
		private double DevUnitX = 0.0;
		private double DevUnitY = 0.0;	// Window-Erstreckung / Auflösung
	
		public CResInfo(int ResX, int ResY, double Pt1X, double Pt1Y, double Pt2X, double Pt2Y)
			{
			this.ResX = ResX;
			this.ResY = ResY;
			
			GeoRect = new CRect(Pt1X, Pt1Y, Pt2X, Pt2Y);
			GkdX = Math.abs(GeoRect.Pt2X - GeoRect.Pt1X);
			GkdY = Math.abs(GeoRect.Pt2Y - GeoRect.Pt1Y);
			
			// Ursprung ist immer oben links
			DevOrgX = Math.min(Pt1X, Pt2X);
			// The device origin is the top left, so it takes the smaller X and the larger Y.
			// Device rows grow as geographic Y falls.
			DevOrgY = Math.max(Pt1Y, Pt2Y);
			// N pixels span N - 1 intervals. For example, 1000 m across 101 pixels gives 10 m per
			// pixel, with the last pixel at 100. A width of 1 or less, or a zero extent, leaves
			// the unit at 0.0.
			if (ResX > 1 && (Unit = GkdX / (ResX - 1)) > 0.0)
				DevUnitX = Unit;
			if (ResY > 1 && (Unit = GkdY / (ResY - 1)) > 0.0)
				DevUnitY = Unit;
			
			if (DevUnitX > 0.0 && DevUnitY > 0.0)
				{
				// Y-Achse gespiegelt: -Y
				double dx = -DevOrgX;
				double dy = -DevOrgY;
				double sx = 1.0 / DevUnitX;
				double sy = 1.0 / DevUnitY;
				// This maps x to (x - DevOrgX) / DevUnitX and y to (DevOrgY - y) / DevUnitY,
				// matching GeoXDev and GeoYDev without the rounding. It stays null while either
				// unit is 0.0, so callers must check GetBaseTransform for null.
				BaseTransform = new AffineTransform(sx, 0.0, 0.0, -sy, sx * dx, -sy * dy);
				}
			}
		
		public AffineTransform GetBaseTransform()
			{ return BaseTransform; }
		
		public int GeoXDev(double GeoPosX)
			{
			if (DevUnitX != 0.0)
				return (int)(((GeoPosX - DevOrgX) / DevUnitX) + 0.5);
			return -1;
			}
	
		public int GeoYDev(double GeoPosY)
			{
			if (DevUnitY != 0.0)
				return (int)(((DevOrgY - GeoPosY) / DevUnitY) + 0.5);
			return -1;
			}
	
		public CPoint GetDevOrg()
			{ return new CPoint(DevOrgX, DevOrgY); }
		
		public CSize GetUnits()
			{ return new CSize(DevUnitX, DevUnitY); }
		}

	class CFeatureQueryThread extends Thread
		{
		private CCtrlImage CtrlImage = null;
		private TreeLayerInfo QueryLayers = null;
		private String Search;
		private double Pt1X, Pt1Y, Pt2X, Pt2Y;
		private int ResultMode = 1;
		
		public CFeatureQueryThread(CCtrlImage CtrlImage, TreeLayerInfo QueryLayers, CRect QueryRect,
			String SearchText, int ResultMode)
			{
			this.CtrlImage = CtrlImage;
			this.QueryLayers = QueryLayers;
			this.ResultMode = ResultMode;
			// With a rectangle, the search text is ignored. Without one, the coordinates are NaN
			// and the text search runs instead.
			if (QueryRect != null)
				{
				Pt1X = QueryRect.Pt1X;
				Pt1Y = QueryRect.Pt1Y;
				Pt2X = QueryRect.Pt2X;
				Pt2Y = QueryRect.Pt2Y;
				Search = null;
				}
			else
				{
				Pt2Y = Pt2X = Pt1Y = Pt1X = Double.NaN;
				Search = SearchText;
				}
			}
		
		public void run()
			{
			if (Search != null)
				CtrlImage.ReadFeatureSearch(QueryLayers, Search, ResultMode);
			else
				CtrlImage.ReadFeatureInfo(QueryLayers, Pt1X, Pt1Y, Pt2X, Pt2Y, ResultMode);
			}
		}
	
	public CCtrlImage(CMainFrame mainFrame, Properties DefProps) {
		try {
			MainFrame = mainFrame;
			// CoordType becomes 3 only when the internal system is WGS84 UTM; otherwise it stays
			// 0.
			if ((InternEPSG = MainFrame.GetInternEPSG()) == CGeoTrans.PCS_WGS84_UTM.EPSG)
				CoordType = 3;
			String PropStr;
			if ((PropStr = DefProps.getProperty("PrintItem")) != null)
				PrintItem = PropStr;
			// An unparsable value is ignored and the default of 5 loops stays.
			if ((PropStr = DefProps.getProperty("PrintImageLoops")) != null) try {
				PrnImgLoops = Integer.parseInt(PropStr);			
			} catch (Throwable E) {
			}
			// The property is given in seconds; for example, 30 becomes 30000 ms.
			if ((PropStr = DefProps.getProperty("InfoTimeout")) != null) try {
				InfoTimeout = 1000 * Integer.parseInt(PropStr);
			} catch (Throwable E) {
			}
			if ((PropStr = DefProps.getProperty("InfoLayerWarningCount")) != null) try {
				InfoWarnCnt = Integer.parseInt(PropStr);
			} catch (Throwable E) {
			}
			if ((PropStr = DefProps.getProperty("InfoRectMax")) != null) try {
				InfoRectMax = Double.parseDouble(PropStr);
			} catch (Throwable E) {
			}
			// Without the property the counter has no practical limit; an unparsable value also
			// keeps Integer.MAX_VALUE.
			int QueryCountMax = Integer.MAX_VALUE;
			if ((PropStr = DefProps.getProperty("InfoQueryCountMax")) != null) try {
				QueryCountMax = Integer.parseInt(PropStr);
			} catch (Throwable E) {		
			}
			QueryCounter = new QueryRecordCounter(QueryCountMax);
			if (MainFrame.IsDiagMode()) {
				System.out.println("CtrlImage InfoTimeout=" + 
					InfoTimeout + " InfoMaxCount=" + QueryCountMax);
			}
			// This must stay last, because jbInit creates InfoTimer from InfoTimeout, and property
			// values set after it would not reach the timer.
			jbInit();
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		// Diag must be set before CImgInfo is built, because it is passed in there.
		Diag = MainFrame.IsDiagMode();
		
		this.setMinimumSize(new Dimension(50, 50));
		this.setLayout(new BorderLayout());

		ConnPropsMan = new WmsPropsManager(MainFrame);
		MeasureState = new CMeasureState();
		SnapState = new CSnapState(this);
		BufState = new CBufferingState(this);

		ImgInfo = new CImgInfo(this, MainFrame, Diag);
		MapMan = new CMapManager(MainFrame, this);
		this.add(MainPane = new CMainPane(MainFrame, ImgInfo), BorderLayout.CENTER);
		LocOrg = new Point();
		PtPrev = new Point();
		Sectors = new ArrayList();
		PrnInfo = new CPrnInfo();
		PrnProps = new CPrintProps();
		// All corners start as NaN, so HasMarkRect reports false until a rectangle is set.
		MarkRect = new CRect(Double.NaN, Double.NaN, Double.NaN, Double.NaN);

		WfsTypes = new Hashtable();

		// Repeating timer that calls DrawSnap every 120 ms while running.
		Snapper = new Timer(120, null);
		Snapper.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DrawSnap();
			}
		});

		// One-shot timer: when it fires, the running feature query is stopped and a timeout
		// message goes to the status bar.
		InfoTimer = new Timer(InfoTimeout, null);
		InfoTimer.setRepeats(false);
		InfoTimer.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().beep();
				System.out.println("Info timeout exceeded.");
				StopFeatureThread();
				MainFrame.SetStatusbarText("Abfragezeitlimit überschritten.", 3);				
			}
		});

		// One-shot timer: 800 ms after it is started, the current ZoomRect, if any, is pushed as a
		// new sector and the map is redrawn. MousePosZoom selects the UpdateMap(false, true)
		// variant.
		WheelTimer = new Timer(800, null);
		WheelTimer.setRepeats(false);
		WheelTimer.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (ZoomRect != null) {
					CGeoRect NewSector = new CGeoRect();
					NewSector.SetGeoRect(ZoomRect);
					PushSector(NewSector);
					if (MainFrame.MainExtension.MousePosZoom)
						UpdateMap(false, true);
					else
						UpdateMap();
				}
			}
		});
		
		MainPane.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				OnMouseWheelMoved(e);
			}
		});

		MainPane.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				OnMouseEntered(e);
			}
			public void mouseExited(MouseEvent e) {
				OnMouseExited(e);
			}
			public void mousePressed(MouseEvent e) {
				OnMousePressed(e);
			}
			public void mouseReleased(MouseEvent e) {
				OnMouseReleased(e);
			}
		});
		MainPane.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				OnMouseMoved(e);
			}
			public void mouseDragged(MouseEvent e) {
				OnMouseDragged(e);
			}
		});
		// Typed keys go to the map unless a modal dialog has the focus
		KeyboardFocusManager.getCurrentKeyboardFocusManager().
			addKeyEventDispatcher(new KeyEventDispatcher() {
				// Registered on the global focus manager, so it sees key events from every window.
				// It always returns false, so the event still reaches the focused component as
				// usual. When no window has focus, OnKeyTyped is still called.
				public boolean dispatchKeyEvent(KeyEvent e) {
					if (e.getID() != KeyEvent.KEY_TYPED) return false;
					Window Focused = KeyboardFocusManager.
						getCurrentKeyboardFocusManager().getFocusedWindow();
					if (Focused == null || 
						!(Focused instanceof JDialog) || 
						!((JDialog)Focused).isModal())
					{
						OnKeyTyped(e);
					}
					return false;
				}
			});			    
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
			    // Deferred to a later turn of the event queue, so OnMapResize runs after the
			    // current event handling has finished.
			    SwingUtilities.invokeLater (new Runnable() {
			      public void run() {
			        OnMapResize();			        
			      }
			    });
			}
		});
	}

	public String GeoTransform(CGeoTrans.ProjectedCoordinateSystem PcsSrc, 
		CGeoTrans.ProjectedCoordinateSystem PcsDst, double[] PtX, double[] PtY, double[] PtZ)
	{
		return ImgInfo.GeoTrans.Transform(PcsSrc, PcsDst, PtX, PtY, PtZ);
	}
	
	public boolean IsMapUpdating() {
		return MapMan.IsUpdating();
	}

	/**
	 * A single NaN corner counts as no rectangle.
	 */
	public boolean HasMarkRect() {
		return !Double.isNaN(MarkRect.Pt1X) && !Double.isNaN(MarkRect.Pt1Y) &&
			!Double.isNaN(MarkRect.Pt2X) && !Double.isNaN(MarkRect.Pt2Y);
	}

	protected void ResetMarkRect() {
		this.MarkRect.SetNaN();
		MainFrame.UpdateMarkRectMenuState();
		repaint();		
	}

	protected CMessText GetMessText() {
		return MessText;
	}

	protected CPoint GetMessPartOrigin(Object Part) {
		if (Mess != null)
			return Mess.GetPartOrigin(Part);
		return null;
	}
	
	protected boolean IsMessPartComplete() {
		Object Part; 

		if (Mess != null && (Part = Mess.GetActivePart()) != null) 
			return Mess.IsPartComplete(Part);		
		return false;
	}

	protected void CompleteMessPart() {
		Object Part; 

		// Closing needs an origin, a part that is still open and more than one point; otherwise
		// nothing happens.
		if (Mess != null && (Part = Mess.GetActivePart()) != null && 
			Mess.GetPartOrigin(Part) != null && !Mess.IsPartComplete(Part) &&
			Mess.GetPartPointCount(Part) > 1)
		{
			Mess.ClosePartPath(Part);
			ShowMeasure(null, null);
		}
	}
	
	protected void DelMessPartPoint(boolean update) {
		Object Part; 
	
		if (Mess != null && (Part = Mess.GetActivePart()) != null) {
			if (Mess.GetPartOrigin(Part) != null && Mess.GetPartPointCount(Part) > 0) {
				if (Snapper.isRunning() && SnapOrg != null) StopSnapper();
				// For a part that was complete, PtPrev is reset to the last mouse position and the
				// dialog is updated before the point is removed.
				if (Mess.IsPartComplete(Part)) {
					PtPrev = LastPos;
					if (DlgMeasures != null) {
						if (!DlgMeasures.allButton.isSelected()) {
							DlgMeasures.SetShapeType(Mess.GetPartShapeType(Part));
						}				
						DlgMeasures.ChangeStateFreeze(true, Mess.PartList.size());
					}
				}
				CPoint PrevPt = Mess.DelPartPoint(Part);
				// With update the whole view is redrawn. Otherwise only the measurement is shown,
				// from the point now last in the part, converted to window coordinates; if there
				// is none, nothing is shown.
				if (update) {
					ShowMeasure(PtPrev, null);
					UpdateView();
				}
				else if (PrevPt != null) {
					ShowMeasure(new Point(ImgInfo.GeoXWnd(PrevPt.PosX), 
						ImgInfo.GeoYWnd(PrevPt.PosY)), null);
				}
			}
			else Toolkit.getDefaultToolkit().beep();
		}
	}
	
	protected void FinalizeMessPart() {
		Object Part; 
	
		// Unlike CompleteMessPart, this needs no minimum point count.
		if (Mess != null && (Part = Mess.GetActivePart()) != null && 
			Mess.GetPartOrigin(Part) != null && !Mess.IsPartComplete(Part))
		{
			Mess.SetPartComplete(Part);
			ShowMeasure(null, null);
			UpdateView();
		}
	}

	private void SetShapeEdit(boolean Selected) {
		if (MeasureState.ShapeEdit != Selected) {
			MeasureState.ShapeEdit = Selected;
		}
	}

	protected void SetMessPart(int PartIndex) {
		Mess.SetActivePart(PartIndex);
	}

	/**
	 * PtsX and PtsY must have the same length, at least 1; the first point is the origin. Closed
	 * parts get their path closed, open ones are only marked complete.
	 */
	protected void AddPart(double[] PtsX, double[] PtsY, boolean DoClose) {
		Mess.BeginPart();

		Object Part = Mess.GetActivePart();
		Mess.SetPartOrigin(Part, PtsX[0], PtsY[0]);		
		// den Schlusspunkt eines Rings (= Ursprung) setzt ClosePartPath selbst
		int Len = PtsX.length;
		if (DoClose && Len > 1 && PtsX[Len - 1] == PtsX[0] && PtsY[Len - 1] == PtsY[0]) Len--;
		for (int idx = 1; idx < Len; idx++) {
			Mess.AddPartPoint(Part, PtsX[idx], PtsY[idx]);
		}
		if (DoClose) {
			Mess.ClosePartPath(Part);
		}
		else {
			Mess.SetPartComplete(Part);
		}
	}

	protected void LoadArea(CGeoShape GeoShape) {
		try {
			// Existing parts are removed first. On an exception the parts loaded so far remain and
			// the error is only printed.
			Mess.RemoveParts();
			for (CPolygon Polygon : (Vector<CPolygon>)GeoShape.Shapes) {
				AddPart(Polygon.ExternX, Polygon.ExternY, true);
			}
			for (CLine Line : (Vector<CLine>)GeoShape.Lines) {
				AddPart(Line.PosX, Line.PosY, false);
			}
			for (CPoint Point : (Vector<CPoint>)GeoShape.Points) {
				// A single point becomes a part with just an origin.
				double[] PtsX = new double[1], PtsY = new double[1];
				
				PtsX[0] = Point.PosX; PtsY[0] = Point.PosY;
				AddPart(PtsX, PtsY, false);
			}		
		}
		catch (Throwable T) {
			T.printStackTrace();
		}
	}

	
	protected CGeoShape GetAreaGeoShape() {
		return Mess.GetAreaGeoShape();
	}

	protected CGeoShape GetAreaGeoShape(ArrayList Shapes, ArrayList Lines, ArrayList Points) {
		return Mess.GetAreaGeoShape(Shapes, Lines, Points);
	}

	protected CGeoShape GetAreaPartShape() {
		return Mess.GetAreaPartShape(Mess.GetActivePart());
	}
	
	protected void CopyPosition(int MouseX, int MouseY) {
		String TextPos = "";

		if (Snapping > 0 && MainFrame.GetActiveTool() == MainFrame.ToolArea) {
			CPoint SnapPos = new CPoint(Double.NaN, Double.NaN);
			SnapPosition(new Point(MouseX, MouseY), SnapPos);
			if (!Double.isNaN(SnapPos.PosX) && !Double.isNaN(SnapPos.PosY)) {
				TextPos = MainFrame.ShowPosition(SnapPos.PosX, SnapPos.PosY);
			}
		}
		if (TextPos.length() == 0) {
			TextPos = MainFrame.ShowPosition(ImgInfo.WndXGeo(MouseX), ImgInfo.WndYGeo(MouseY));
		}
		if (TextPos.length() > 0) {
			CMainFrame.ClipboardPutText(TextPos);
			new CToolTip(MainPane, "Die Koordinaten wurden in die Zwischenablage kopiert.", 
			    3000, MouseX, MouseY);
		}
	}

	public void DomDocToFile(Document DomDoc, String FileName) throws Exception {
		DOMSource DomSource = new DOMSource(DomDoc);
		TransformerFactory Factory = TransformerFactory.newInstance();
		Transformer Former = Factory.newTransformer();
		// UTF-8 is set both in the declaration and on the writer, so the declared encoding matches
		// the bytes written.
		Former.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		Former.setOutputProperty(OutputKeys.METHOD, "xml");			
		OutputStreamWriter Writer = new OutputStreamWriter(new FileOutputStream(FileName), "UTF-8");
		StreamResult Result = new StreamResult(Writer);
		Former.transform(DomSource, Result);
		Writer.close();
	}

	protected void ReadMeasures() {
		String FileName = null, Description = null, Error = null;
				
		try {
			// The dialog may change this flag; it defaults to "false".
			CStringBox FlipStr = new CStringBox(Boolean.FALSE.toString());
			// A null file name returns without any message.
			if ((FileName = Blender.GetFileName(MainFrame.GetMainInterface(), Mess.File, FlipStr)) == null) return;
			boolean FlipAxis = Boolean.parseBoolean(FlipStr.Text);			
			
			File InFile;
			FileInputStream InStream = null;
			if ((InFile = new File(FileName)) == null ||
				(InStream = new FileInputStream(InFile)) == null)
		        return; 

			// Set before parsing, so the error messages below and the next file dialog use this
			// name.
			Mess.File = FileName;			
			Document DomDoc = MainFrame.Xml2Dom(InStream);
			InStream.close();
			if (DomDoc == null) {
				Error = "=> Fehler bei der Interpretation des Xml Dokuments.";
				throw(new Exception("Import Error extracting DOM from " + Mess.File));
			}
			Node Node1, GeoElement = null;
			// The root must be GeoElement, with Description and Geometry children; if either
			// appears more than once, the last one wins.
			if ((Node1 = DomDoc.getFirstChild()).getNodeName().compareTo("GeoElement") == 0) {
				String NodeName;
				NodeList Childs = Node1.getChildNodes();
				int cnt = Childs.getLength();
				for (int frm = 0; frm < cnt; frm++) {
					NodeName = (Node1 = Childs.item(frm)).getNodeName();
					if (NodeName.compareTo("Description") == 0)
						Description = Node1.getTextContent();
					if (NodeName.compareTo("Geometry") == 0)
						GeoElement = Node1;					
				}
			}
			if (Description == null || GeoElement == null) {
				Error = "=> Das Format der Import Datei entspricht nicht den Vorgaben.";
				throw(new Exception("Error invalid Importfile: Wrong format of " + Mess.File));
			}
			CGeoShape ImportShape = Blender.GetElementShape(GeoElement, FlipAxis);
			// Error serves as a message fragment here: an empty shape reports "keine Geometrie".
			if (ImportShape.IsEmpty()) Error = "Geometrie";
			if (Error != null) {
				MainFrame.MessageBox("Die Importdatei '" + Mess.File + "'\r\nenthält keine " + Error + 
					", die zur Vermessung verwendet werden könnte.", 0, -1);
				return;
			}
			// The shape is converted into the internal EPSG system; a null result ends the import
			// without a message.
			if (ImportShape.EPSG_CRS != MainFrame.GetInternEPSG()) {
			    ImportShape = MainFrame.TransformCRS(ImportShape, MainFrame.GetInternEPSG(), false);
			    if (ImportShape == null) return;
			}
			LoadArea(ImportShape);
			if (ImportShape.BBox != null) {
				MainFrame.AreaZoom(ImportShape.BBox, true, null);
			}
			if (MainFrame.MainExtension.DlgDescript == null) {
				MainFrame.MainExtension.DlgDescript = 
					new CDlgDescription(MainFrame.GetMainInterface(), "Beschreibung");
			}
			MainFrame.MainExtension.DlgDescript.SetDescription(Description);
			MainFrame.MainExtension.DlgDescript.setVisible(true);
		}
		catch (Throwable T) {
			T.printStackTrace();
			// A detail text, if set, is appended after a blank line; otherwise nothing is added.
			Error = (Error == null ? "" : "\r\n\r\n" + Error);
			if (FileName == null) FileName = "";
			MainFrame.MessageBox("Die Importdatei '" + FileName + "'\r\nkonnte nicht eingelesen werden." + 
				Error, 0, -1);
		}
	}

    // speichert die Messungen als GML-Datei
    protected void SaveMeasures() {
        try {
            CGeoShape GeoShape = GetAreaGeoShape();
            if (GeoShape == null)
                MainFrame.MessageBox("Die Geometrie der Messpunkte konnte nicht aufgebaut werden.");
            else if (GeoShape.IsEmpty())
                MainFrame.MessageBox("Keine Messung vorhanden.");
            else {
                Document GeoDoc = MainFrame.GetNewDocument();
                Document GmlDoc = MakeGeoGml(GeoShape, 0, false, false);

                Element DocBBox = GeoDoc.createElement("gml:boundedBy");
                Element DocText = GeoDoc.createElement("Description");
                Element DocGeom = (Element) GeoDoc.importNode(GmlDoc.getDocumentElement(), true);

                Element DocRoot = GeoDoc.createElement("GeoElement");
                DocRoot.setAttribute("xsi:schemaLocation", "http://www.opengis.net/gml http://schemas.opengis.net/gml/3.1.1/base/gml.xsd");
                DocRoot.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                DocRoot.setAttribute("xmlns:gml", "http://www.opengis.net/gml");
                GeoDoc.appendChild(DocRoot);   // erst danach Nodes in den Root-Baum
                DocRoot.appendChild(DocText);
                DocRoot.appendChild(DocGeom);

                Element Parent = GeoDoc.createElement("gml:Envelope");
                // Without a BBox, an empty Envelope without srsName is still written.
                if (GeoShape.BBox != null) {
                    Parent.setAttribute("srsName", "EPSG:" + GeoShape.EPSG_CRS);
                    Element Child = GeoDoc.createElement("gml:lowerCorner");
                    Child.setTextContent(GeoShape.BBox.Pt1X + " " + GeoShape.BBox.Pt1Y);  // speichert beim Export auch die Grenzen
                    Parent.appendChild(Child);
                    Child = GeoDoc.createElement("gml:upperCorner");
                    Child.setTextContent(GeoShape.BBox.Pt2X + " " + GeoShape.BBox.Pt2Y);
                    Parent.appendChild(Child);
                }
                DocBBox.appendChild(Parent);
                // The bounding box becomes the first child of the geometry element, ahead of the
                // imported GML content.
                DocGeom.insertBefore(DocBBox, DocGeom.getFirstChild());
                CDlgExportGeo DlgExportGeo = new CDlgExportGeo(MainFrame.GetMainInterface(), "Export Datei auswählen", Mess.Text, true, Mess.File);
                DlgExportGeo.setVisible(true);
                // Close status 1 means the export was confirmed. The file name is kept even on
                // cancel, because it is passed to the dialog the next time.
                if (DlgExportGeo.GetCloseStatus() == 1) {
                    Mess.File = DlgExportGeo.FileName;
                    Mess.Text = DlgExportGeo.Description;
                    // An empty description leaves the Description element without text.
                    if (Mess.Text.length() > 0) // nur nicht leere Beschreibung übernehmen
                        DocText.setTextContent(MainFrame.Utf8EncodeStr(Mess.Text));
                    DomDocToFile(GeoDoc, DlgExportGeo.FileName);
                } else
                    Mess.File = DlgExportGeo.FileName;
            }
        } catch (Throwable ex) {  // Exception, Error
            ex.printStackTrace();
        }
    }

    protected boolean HasMessBackup() {
        // A backup can only be restored while no edit reference is set.
        return Mess.HasBackup() && MeasureState.ShapeEditRef == null;
    }

    /**
     * Basis zum Start eines neuen Messvorganges.
     */
    protected void BeginPart(Point Pos, CPoint GeoPos) {
        // A null Pos falls back to the last mouse position. If both are null, no part is started.
        if (Pos == null && (Pos = LastPos) == null)
            return;

        if (GeoPos == null)
            GeoPos = GetGeoPos(Pos);

        Mess.BeginPart();

        Object Part = Mess.GetActivePart();
        Mess.SetPartOrigin(Part, GeoPos.PosX, GeoPos.PosY);
        // For ShapeType 3, the part counts as complete as soon as its origin is set.
        if (MeasureState.ShapeType == 3)
            Mess.SetPartComplete(Part);

        ShowMeasure(Pos, GeoPos);
    }

    /**
     * Bricht die laufende Messung ab.
     */
    protected void CancelMeasure() {
        Object Part;
        if (Mess != null && (Part = Mess.GetActivePart()) != null &&
                Mess.GetPartOrigin(Part) != null) {  // mindestens 1 Element
            // In edit mode, cancelling only ends the edit. Otherwise an incomplete part is
            // removed, and edit mode ends when no parts remain.
            if (MeasureState.ShapeEdit) {    // wird noch editiert ?
                MeasureState.ShapeEditRef = null;
                SetShapeEdit(false);
            } else if (!Mess.IsPartComplete(Part) && Mess.RemovePart(Part) == 0)
                SetShapeEdit(false);
            if (DlgMeasures != null)
                DlgMeasures.ChangeStateFreeze(false, Mess.PartList.size());
            ShowMeasure(null, null);
            UpdateView();
        }
    }

    /** Eingabe von Distanz und Winkel für den nächsten Stützpunkt */
    protected void InputDistArc() {
        Object Part;
        CPoint Anchor;
        if (Mess != null && (Part = Mess.GetActivePart()) != null &&
                (!Mess.IsPartComplete(Part) || !MeasureState.ShapeEdit) &&
                (Anchor = Mess.GetPartAnchor(Part, null)) != null) {
            CPoint Previous = Mess.GetPartPreAnc(Part);
            IDlgDistArc DlgDistArc = CUIScaler.GetInstanceDistArc(MainFrame.GetMainInterface(),
                    "Festlegung nächster Stützpunkt", (Previous != null && Previous != Anchor), Distance, DistArc);
            DlgDistArc.SetVisible(true);
            if (DlgDistArc.GetCloseStatus() == 1) {
                final double NewDistance = DlgDistArc.GetDist();
                final double NewDistArc = DlgDistArc.GetArc();
                DigiDist = DigiArc = false;
                // If distance or angle is missing, no point is added. Only one preview mode
                // (DigiDist or DigiArc) is switched on, and it follows the mouse position.
                if (Double.isNaN(NewDistance) || Double.isNaN(NewDistArc)) {   // nur eine Eingabe
                    final java.awt.Point Pos;
                    // The screen pointer position is converted to map component coordinates,
                    // because the preview draws in that component.
                    SwingUtilities.convertPointFromScreen(Pos = java.awt.MouseInfo.getPointerInfo().getLocation(), MainFrame.GetMapComponent());
                    if (!Double.isNaN(NewDistance)) {
                        Distance = NewDistance;
                        DigiDist = true;
                        // The preview is drawn later on the event thread, so it is painted after
                        // UpdateView has redrawn the map.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                MainFrame.UpdateView();
                                DrawAntiDist(getGraphics(), Previous, Anchor, Pos);
                            }
                        });
                    } else if (!Double.isNaN(NewDistArc)) {
                        double dx = Anchor.PosX - Previous.PosX;
                        double dy = Anchor.PosY - Previous.PosY;
                        CPoint rot = new CPoint(dx, dy);
                        double arc = NewDistArc * Math.PI / 180;
                        rot = CImgInfo.PtRotate(rot, -arc);
                        dx = rot.PosX;
                        dy = rot.PosY;
                        // This scales the rotated direction to a fixed length of 1E8 (sqrt(1E16)),
                        // so ArcDelta holds only a direction for the preview ray, not a measured
                        // length.
                        double sf = Math.sqrt(1E16 / (dx * dx + dy * dy));
                        ArcDelta.dX = sf * dx;
                        ArcDelta.dY = sf * dy;
                        DistArc = NewDistArc;
                        DigiArc = true;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                MainFrame.UpdateView();
                                DrawAntiArc(getGraphics(), Anchor, Pos);
                            }
                        });
                    }
                    return;
                }
                double dx = Anchor.PosX - Previous.PosX;
                double dy = Anchor.PosY - Previous.PosY;
                // The direction is taken from the last segment, so a new point is only added if
                // that segment is longer than 0.001 on at least one axis.
                if (Math.abs(dx) > 0.001 || Math.abs(dy) > 0.001) {
                    Distance = NewDistance;
                    DistArc = NewDistArc;
                    CPoint rot = new CPoint(dx, dy);
                    // The angle is entered in degrees and is applied with a negative sign,
                    // relative to the direction of the last segment from Previous to Anchor.
                    double arc = DistArc * Math.PI / 180;
                    rot = CImgInfo.PtRotate(rot, -arc);
                    dx = rot.PosX;
                    dy = rot.PosY;
                    // sf scales the rotated segment to length Distance. For example, dx=3 and dy=4
                    // (length 5) with Distance 10 give sf=2, so the new point lies 10 units from
                    // Anchor.
                    double sf = Math.sqrt(Distance * Distance / (dx * dx + dy * dy));
                    Mess.AddPartPoint(Part, Anchor.PosX + sf * dx, Anchor.PosY + sf * dy);
                }
                MainFrame.UpdateView();
            }
        }
    }

    protected void RemoveAreaPart() {
        Object Part;
        // Removal is allowed after a finished measurement, or while editing if the edit reference
        // is gone.
        if (Mess != null && (Part = Mess.GetActivePart()) != null &&
                ((Mess.IsPartComplete(Part) && !MeasureState.ShapeEdit) ||
                        (MeasureState.ShapeEdit && MeasureState.ShapeEditRef == null))) { // nur nach Messung oder bei veraltetem Editpolygon
            // A return value of 0 from RemovePart ends edit mode.
            if (Mess.RemovePart(Part) == 0)     // entfernt immer aktive Messung
                SetShapeEdit(false);
            ShowMeasure(null, null);
            UpdateView();
        }
    }

    protected void RemoveAreaParts() {
        if (Mess != null && Mess.PartList.size() > 0 &&
                JOptionPane.showConfirmDialog(MainFrame.GetToplevelFrame(),
                        "Wollen Sie wirklich alle Messungen entfernen?", "Bestätigung zum Entfernen",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
            if (Mess.RemoveParts() == 0)
                SetShapeEdit(false);
            if (DlgMeasures != null)
                DlgMeasures.ChangeStateFreeze(false, Mess.PartList.size());
            ShowMeasure(null, null);
            UpdateView();
        }
    }

    protected void RestoreAreaPart() {
        if (Mess != null && HasMessBackup()) {
            // The view only zooms to the restored part if that part has a bounding box.
            if (Mess.RestorePart()) {
                CRect BBox = Mess.GetPartBBox(Mess.GetActivePart());
                if (BBox != null)
                    MainFrame.AreaZoom(BBox, true, null);
            }
            ShowMeasure(null, null);
        }
    }

    // Druckeinstellungen

    public CPrintProps GetPrintProperties() {
        return PrnProps.GetCopy();
    }

    public void SetPrintProperties(CPrintProps NewProps) {
        PrnProps.SetContent(NewProps);
    }

    /**
     * Verschiebt den Kartenausschnitt um dGeoX, dGeoY in Geo-Einheiten.
     */
    public void MoveMap(double dGeoX, double dGeoY) {
        CGeoRect NewSector = new CGeoRect();
        NewSector.SetGeoRect(GetActualSector());
        NewSector.MoveGeoRect(dGeoX, dGeoY);
        PushSector(NewSector);
        UpdateMap();
    }

    /**
     * Zoomt auf einen Ausschnitt der Breite Distance.
     * @param GeoPosX, GeoPosY Mittelpunkt des Ausschnitts
     * @param Distance Breite des Ausschnitts in Geo-Einheiten
     */
    public void ZoomRegion(double GeoPosX, double GeoPosY, double Distance) {
        final Dimension Extent = new Dimension();
        if (GetPaneExtent(Extent)) {
            // The height follows the pane's aspect ratio. For example, an 800x600 pane with
            // Distance 1000 gives a height of 750.
            double HeightD = ((double) Extent.height) / Extent.width * Distance;
            UpdateImage(GeoPosX - Distance / 2, GeoPosY - HeightD / 2, GeoPosX + Distance / 2, GeoPosY + HeightD / 2);
        }
    }

    // gleicher Mittelpunkt

    public void ZoomRegion(double Distance) {
        final CRect Sector;
        if ((Sector = GetActualSector()) != null)
            ZoomRegion((Sector.Pt1X + Sector.Pt2X) / 2, (Sector.Pt1Y + Sector.Pt2Y) / 2, Distance);
    }

    /**
     * @param Absolute true: Scale ist ein absoluter Maßstab, false: relativer Faktor zum aktuellen Ausschnitt
     */
    public boolean ZoomScale(double Scale, boolean Absolute) {
        if (Absolute) {
            // A scale within 1e-6 of the current one is treated as equal and does not trigger a
            // reload.
            if (Math.abs(Scale - GetMapScale()) < 1e-6) {
                System.out.println("MapScale is already " + Scale);
                return false;
            }
            final Dimension Extent = new Dimension();
            if (!GetPaneExtent(Extent))
                return false;
            // The width in geo units is pixel size times pane width times scale. For example,
            // 0.00028 times 1000 px times 5000 gives 1400.
            ZoomRegion(MainFrame.GetPixelSize() * Extent.width * Scale);
        } else {
            CGeoRect NewSector = new CGeoRect();
            NewSector.SetGeoRect(GetActualSector());
            if (NewSector.ScaleGeoRect(Scale)) {
                CRect Rect = NewSector.GetGeoRect();
                // A relative zoom is rejected if either side of the new sector would be below
                // MinZoomIn (0.001).
                if (LimitZoomIn(Rect.Pt1X, Rect.Pt1Y, Rect.Pt2X, Rect.Pt2Y))
                    return false;
                PushSector(NewSector);
                UpdateMap();
            }
        }
        return true;
    }

    public void ZoomPrintRect() {
        CRect Rect = new CRect();
        if (GetPrintFrame(Rect, false, true))
            UpdateImage(Rect.Pt1X, Rect.Pt1Y, Rect.Pt2X, Rect.Pt2Y);
    }

    // Prüfe, ob der Ausschnitt kleiner als MinZoomIn ist
    private boolean LimitZoomIn(double GeoPt1X, double GeoPt1Y, double GeoPt2X, double GeoPt2Y) {
        boolean Limit = false;
        double dX = Math.abs(GeoPt1X - GeoPt2X);
        double dY = Math.abs(GeoPt1Y - GeoPt2Y);
        // A sector is too small if just one of its sides falls below MinZoomIn.
        if (dX < MinZoomIn || dY < MinZoomIn) {
            Limit = true;
            System.err.println("LimitZoomIn (GeoRect) is out of Scale: dX=" + dX + " dY=" + dY);
            UpdateView();
        }
        return Limit;
    }

    protected void PushSector(CGeoRect NewSector) {
        // Sectors works as a stack with the current sector at index 0. A new sector is only
        // compared with the current one, so only an immediate repeat is rejected.
        synchronized (Sectors) {     // verweigere doppelten ersten Eintrag
            if (NewSector.IsGeoValid()) {
                boolean SameSector = false;
                if (Sectors.size() > 0) {
                    CRect NewRect = NewSector.GetGeoRect();
                    CRect ActRect = ((CGeoRect) Sectors.get(0)).GetGeoRect();
                    if (ActRect.Pt1X == NewRect.Pt1X && ActRect.Pt1Y == NewRect.Pt1Y && ActRect.Pt2X == NewRect.Pt2X && ActRect.Pt2Y == NewRect.Pt2Y)
                        SameSector = true;
                }
                if (!SameSector)
                    Sectors.add(0, NewSector);
            } else {
                CRect NewRect = NewSector.GetGeoRect();
                System.out.println("PushSector Invalid GeoRect X1=" + NewRect.Pt1X + " Y1=" + NewRect.Pt1Y + " X2=" + NewRect.Pt2X + " Y2=" + NewRect.Pt2Y);
            }
            // The list keeps at most 5 sectors. The oldest entries beyond index 4 are dropped.
            while (Sectors.size() > 5)    // höchstens 5 Sektoren
                Sectors.remove(5);
        }
    }

    // returns actual sector after pop, null if just one item
    public CGeoRect PopSector() {
        CGeoRect ActRect = null;
        synchronized (Sectors) {
            if (Sectors.size() > 1) {
                // The current sector moves to the end instead of being discarded. The list size
                // stays the same, so repeated pops cycle through all stored sectors.
                CGeoRect PrvRect = (CGeoRect) Sectors.remove(0);    // precursor
                ActRect = (CGeoRect) Sectors.get(0);
                Sectors.add(PrvRect);    // jederzeit wieder die ursprüngliche Abfolge aufbauen
            }
        }
        return ActRect;
    }

    public CRect GetActualSector() {
        CRect ActRect = null;
        synchronized (Sectors) {
            CGeoRect Sector;
            if (Sectors.size() > 0 && (Sector = (CGeoRect) Sectors.get(0)) != null && Sector.IsGeoValid())
                ActRect = Sector.GetGeoRect();
        }
        return ActRect;
    }

    public void ZoomPreviousSector() {
        // Going back is refused, with a beep, while the map is still updating or when only one
        // sector exists.
        if (MapMan.IsUpdating() || PopSector() == null) {  // Rückkehr zum vorigen Sektor nicht möglich
            Toolkit.getDefaultToolkit().beep();
        } else
            UpdateMap();
    }

    private String CombineMapFilters(String MapService, String Layers, CRect BBox, String FixedSqlFilter) {
        // Wandle Modulfilter in ARST-Filter um wenn notwendig
        String ModFilter = null;
        IExternModule FilterModule = MainFrame.GetFilterModule(MapService);
        if (FilterModule != null) {
            try {
                ModFilter = FilterModule.getFilter(1, MapService, Layers, BBox);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (ModFilter != null) {
                if (ModFilter.length() == 0)
                    ModFilter = null;
                else {
                    int idx;
                    // The module filter may have the form "layers:filter". If the layer part
                    // differs from Layers, even after trimming, the module filter is dropped.
                    if ((idx = ModFilter.indexOf(':')) >= 0) {
                        String ModLayers = ModFilter.substring(0, idx);
                        if (Layers.compareTo(ModLayers) != 0 && Layers.compareTo(ModLayers.trim()) != 0) { // ModLayers hat leading Whitespace
                            ModFilter = null;
                            System.err.println("CombineMapFilters: Keine Übereinstimmung bei den Layernamen (" + Layers + " <> " + ModLayers + ").");
                        }
                        if (ModFilter != null) {
                            ModFilter = ModFilter.substring(idx + 1);
                            // The module filter always ends up enclosed in parentheses before it
                            // is combined.
                            if (!ModFilter.startsWith("(") || !ModFilter.endsWith(")"))
                                ModFilter = "(" + ModFilter + ")";
                        }
                    } else if (!ModFilter.startsWith("(") || !ModFilter.endsWith(")"))
                        ModFilter = "(" + ModFilter + ")";
                }
            }
        }

        // Kombiniere Filter
        if (FixedSqlFilter == null)
            FixedSqlFilter = "";
        if (ModFilter != null) {
            // With no fixed filter, the result holds only the module filter for the active layers.
            if (FixedSqlFilter.length() == 0)
                return "{\"" + Layers + "\":\"" + ModFilter + "\"}";
            int idx;
            if ((idx = FixedSqlFilter.indexOf('(')) < 0) {
                System.err.println("CombineMapFilters: Position der ersten Klammer nicht gefunden.");
                // If the fixed filter has no '(', it is returned unchanged and the module filter
                // is ignored.
                return FixedSqlFilter;
            }
            // FixedSqlFilter is cut from its first '(' up to before its last two characters, and
            // then both filters are wrapped in one new JSON object. For example, {"0":"(a=1)"} and
            // module filter (b=2) give {"0":"((a=1) and (b=2))"}.
            return "{\"" + Layers + "\":\"(" + FixedSqlFilter.substring(idx, FixedSqlFilter.length() - 2) + " and " + ModFilter + ")\"}";
        }

        return FixedSqlFilter;
    }

    protected String MapArstImage(String Service, double MinX, double MinY, double MaxX, double MaxY, int Width, int Height, String ActiveLayers, String FilterTerm) {
        String MapFilter = CombineMapFilters(Service, ActiveLayers, new CRect(MinX, MinY, MaxX, MaxY), FilterTerm);
        // The decimal comma is replaced because the formatted dpi value may follow a locale that
        // uses commas.
        String dpi = ImgInfo.FormatD1.format(CImgInfo.PixelSizeToDpi(MainFrame.GetPixelSize())).replace(',', '.');
        final Properties SvcProps = MainFrame.GetServiceProperties(Service);
        try {
            // layerdefs is only added when a filter exists. The value is URL-encoded as UTF-8.
            if (MapFilter.length() > 0)
                MapFilter = "&layerdefs=" + URLEncoder.encode(MapFilter, "utf-8");
        } catch (Throwable ex) {   // Exception, Error
            ex.printStackTrace();
        }
        String Envelope = "/export?bbox=" + MinX + "," + MinY + "," + MaxX + "," + MaxY;
        String Result = Envelope +
                "&bboxSR=" + MainFrame.GetServiceProperty(SvcProps, "SRS") + "&layers=show:" + ActiveLayers + MapFilter +
                "&size=" + String.valueOf(Width) + "," + String.valueOf(Height) +
                "&format=" + MainFrame.GetServiceProperty(SvcProps, "ImgFormat") + "&transparent=" + (MainFrame.GetServiceProperty(SvcProps, "Transparent").compareTo("on") == 0 ? "true" : "false") +
                "&dpi=" + dpi + "&f=image";
        if (MainFrame.IsDiagMode())
            System.out.println("MapArstImage URI=" + Result);
        return Result;
    }

    protected String MapOgcImage(String Service, double MinX, double MinY, double MaxX, double MaxY, int Width, int Height, String ActiveLayers) {
        boolean FlipAxis = false;
        boolean Transparent = false;
        // A leading "§" marks a client connection. The marker is stripped before the lookup in
        // ConnPropsMan.
        boolean ClientConn = Service.startsWith("§");    // Verbindung aus dem WmsPropsManager
        final Properties SvcProps = ClientConn ? ConnPropsMan.GetProps(Service.substring(1)) : MainFrame.GetServiceProperties(Service);
        String Crs = null;
        String Map = null;
        String Format = null;
        String Version = null;
        if (SvcProps != null) {
            // Version lookup order is WmsVersion, then OGC_WmsVersion, then OGC_Version, and after
            // that the general service property.
            if ((Version = SvcProps.getProperty("WmsVersion")) == null)
                if ((Version = SvcProps.getProperty("OGC_WmsVersion")) == null)
                    Version = SvcProps.getProperty("OGC_Version");
            if ((Crs = SvcProps.getProperty("WmsCrs")) == null)
                Crs = SvcProps.getProperty("OGC_SRS");
        } else if (MainFrame.IsDiagMode())
            System.out.println("No SvcProps for Service '" + Service + "'.");
        if (Version == null)
            Version = MainFrame.GetServiceProperty(SvcProps, "WmsVersion");
        if (Crs == null)
            Crs = MainFrame.GetServiceProperty(SvcProps, "WmsCrs");
        Format = MainFrame.GetServiceProperty(SvcProps, "ImgFormat");
        String Flip = MainFrame.GetServiceProperty(SvcProps, "WmsFlipAxis");
        if (MainFrame.GetServiceProperty(SvcProps, "Transparent").compareTo("on") == 0)
            Transparent = true;
        double NumVers = 1.3;
        try {
            // Only the first three characters are parsed, so "1.1.1" gives 1.1. A short or
            // unparsable version keeps the default 1.3.
            NumVers = Double.parseDouble(Version.substring(0, 3));
        } catch (Throwable e) {
        }
        // An explicit WmsFlipAxis setting wins. Boolean parsing accepts "true" in any case, and
        // any other text means false.
        if (Flip.length() > 0)
            FlipAxis = new Boolean(Flip);
        else
            FlipAxis = NumVers >= 1.3;  // ab WMS 1.3 Achsen tauschen

        // With an internal UTM32 base and EPSG:25832, the zone prefix is removed from X. For
        // example, 32500000 becomes 500000. Other CRS values only log a mismatch.
        if (MainFrame.GetInternEPSG() == CGeoTrans.BaseUTM32) {
            if (Crs.compareTo("EPSG:25832") == 0) {
                MinX -= 32000000;    // ohne Zonenpräfix
                MaxX -= 32000000;
            } else if (Crs.compareTo("EPSG:" + String.valueOf(CGeoTrans.BaseUTM32)) != 0)
                System.err.println("MapOgcImage: " + Crs + " doesn't match intern base (" + CGeoTrans.BaseUTM32 + ").");
        }

        // The axis swap runs after the prefix removal, so the prefix is always taken off the
        // easting before it may move into the Y position.
        if (FlipAxis) {
            double flip = MinX;
            MinX = MinY;
            MinY = flip;
            flip = MaxX;
            MaxX = MaxY;
            MaxY = flip;
        }

        try {
            ActiveLayers = URLEncoder.encode(ActiveLayers, "utf-8");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // WMS 1.3 and later use the CRS parameter, and earlier versions use SRS.
        Map = "Version=" + Version + "&Service=WMS&Request=GetMap&BgColor=0xffffff&Styles=" +
                (NumVers >= 1.3 ? "&CRS=" : "&SRS=") + Crs + "&Transparent=" + (Transparent ? "TRUE" : "FALSE") + "&Format=" + Format +
                "&Layers=" + ActiveLayers + "&Width=" + String.valueOf(Width) + "&Height=" + String.valueOf(Height) +
                "&BBOX=" + String.valueOf(MinX) + ',' + String.valueOf(MinY) + ',' + String.valueOf(MaxX) + ',' + String.valueOf(MaxY);
        if (MainFrame.IsDiagMode())
            System.out.println("MapOgcImage URI=" + Map);
        return Map;
    }
    protected String CheckScaledService(String Service)
    {
    	String ScaledSvc = Service;
    	Properties SvcProps = MainFrame.GetServiceProperties(Service);
    	if (MainFrame.GetServiceProperty(SvcProps, "ScaledSvc").compareTo("on") == 0)
    	try
    	{
			int ScaleNum = 0;
    		double Scale = GetNextScale();
    		String MaxName = "MaxScale" + String.valueOf(++ScaleNum);
    		String ScaleVal;
    		// Checks MaxScale1, MaxScale2, ... until the first empty property, and the first limit
    		// not below the scale wins. For example, scale 5000 with MaxScale1=2500 and
    		// MaxScale2=10000 returns Service + "2". If no limit matches, or parsing fails, the
    		// service is returned unchanged.
    		while ((ScaleVal = MainFrame.GetServiceProperty(SvcProps, MaxName)).length() > 0)
    		{
	        	if (Scale <= Double.parseDouble(ScaleVal))
	        	{
	        		ScaledSvc = Service + String.valueOf(ScaleNum);
	        		if (MainFrame.IsDiagMode())
	        			System.out.println("RefScale checked for Scaled Service " + ScaledSvc);
	        		return ScaledSvc;
	        	}
	    		MaxName = "MaxScale" + String.valueOf(++ScaleNum);
    		}
    	}
    	catch (Exception ex) 
    	{
			ex.printStackTrace();
		}
    	return ScaledSvc;
    }

    protected double GetMapOpacity(String Service)
    {
    	double Opacity = 1.0;
        try
        {
        	double Property;
        	String OpaProp = MainFrame.MainExtension.GetConnProperty(Service, "Opacity");
        	if (OpaProp.length() > 0)
				Property = Double.parseDouble(OpaProp);
			else
				Property = 1.0;
        	// Clamp to the range 0..1. An empty property means fully opaque, and an unparsable one
        	// leaves the 1.0 default.
        	if (Property > 1.0)
         		Property = 1.0;
          	if (Property < 0.0)
        		Property = 0.0;
          	Opacity = Property;
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }
    	return Opacity;
    }

    public Image TransparentColor(Image img, final Color color)
    {
        ImageFilter ImgFilter = new RGBImageFilter() 
        {
			// Forcing alpha to opaque on both sides makes the match ignore the pixel's alpha.
			public int markerRGB = color.getRGB() | 0xFF000000;
			{
				// filterRGB does not depend on x or y, so palette entries can be filtered
				// directly.
				canFilterIndexColorModel = true;
			}

			public final int filterRGB(int x, int y, int rgb)
			{
				if ((rgb | 0xFF000000) == markerRGB)
					return 0x00FFFFFF & rgb;
				return rgb;
			}
		}; 
        ImageProducer ImgProd = new FilteredImageSource(img.getSource(), ImgFilter);
        return Toolkit.getDefaultToolkit().createImage(ImgProd);
    }
    
    protected void UpdateMapID()
    {
    	ResetMarkerPath();
  		// The first call turns NaN into 0.1, and each later call adds 0.1. The marker path is
  		// dropped first.
  		MapID = Double.isNaN(MapID) ? 0.1 : MapID + 0.1;
  		OnMapSectorChange(); // neues Kartenbild: Fang und Module benachrichtigen
    }

    protected void ResetMarkerPath()
    {
  		MarkerPath = null;
    }

    protected void ResetWheelZoom()
    {
    	WheelZoom = 0;
    }
    
    private TreeLayerInfo MakeHiResInfo(TreeLayerInfo LayerInfo, Hashtable HiResSvcs)
    {
    	TreeLayerInfo HiResInfo = new TreeLayerInfo();
		Enumeration Svcs = LayerInfo.MapServices.keys();
		while (Svcs.hasMoreElements())
		{
			String Svc = (String) Svcs.nextElement();
			Hashtable SvcLayers; 
			CLayerInfo Layer;
			
			if (HiResSvcs.get(Svc) != null)
			{
				SvcLayers = (Hashtable) LayerInfo.MapServices.get(Svc);
				Enumeration Keys = SvcLayers.keys();
				while (Keys.hasMoreElements())
				{
					String Key = (String) Keys.nextElement();
					Layer = (CLayerInfo) SvcLayers.get(Key);
					HiResInfo.AddMapLayer(Layer);
				}
			}
			else
			{
				SvcLayers = (Hashtable) LayerInfo.MapServices.get(Svc);
				Enumeration Keys = SvcLayers.keys();
				while (Keys.hasMoreElements())
				{
					String Key = (String) Keys.nextElement();
					Layer = (CLayerInfo) SvcLayers.get(Key);
					// Layers of services without high-resolution tiling are copied with "~"
					// appended to the map service name.
					CLayerInfo NoLayer = new CLayerInfo();
					NoLayer.SetInfo(Layer.Guid, Layer.Name, Layer.Text, 
	   						 		Layer.TypeName, Layer.ArcID, Layer.Filter, 
	   						 		Layer.MapService + "~", Layer.QueryService, null, Layer.SearchIdent, 
	   						 		Layer.SearchName, Layer.Abstract, Layer.Type, Layer.Priority,
	   						 		Layer.Expandable, Layer.Filterbase, Layer.Editable, 
	   						 		Layer.Dynamic, Layer.Sealed, Layer.Selected,
	   						 		Layer.ScaleMin, Layer.ScaleMax, Layer.AutoMin, Layer.AutoMax);
					HiResInfo.AddMapLayer(NoLayer);
				}
			}
		}

		// Returns null unless every layer of the input was added again, judged only by comparing
		// layer counts.
		if (HiResInfo.MapLayerCount == LayerInfo.MapLayerCount)
			return HiResInfo;
    	return null;
    }
    
    private String SetPrintImage(int Xdpi, int Ydpi, PageFormat PrintFormat)
    {
        try
        {
    		Object[] Options = {"Wiederholen", "Abbruch"};
            // Leave 2 points on each side of the imageable area.
            double ResX = PrintFormat.getImageableWidth() - 2 * 2;
            double ResY = PrintFormat.getImageableHeight() - 2 * 2;
            double GkdX = ImgInfo.GetMapSize().dX;
            double GkdY = ImgInfo.GetMapSize().dY;
            CRect MapRect = new CRect(ImgInfo.GetMapOrg().PosX, ImgInfo.GetMapOrg().PosY - GkdY, 
                        ImgInfo.GetMapOrg().PosX + GkdX, ImgInfo.GetMapOrg().PosY);
            // room for the legend
            if (PrnProps.Legend)
            	ResY -= 82.20472440944883;
            if (PrnProps.PrintScale > 0)
            	GetPrintFrame(MapRect, true, false);
            GkdX = Math.abs(MapRect.Pt2X - MapRect.Pt1X);
            GkdY = Math.abs(MapRect.Pt2Y - MapRect.Pt1Y);
            PrnInfo.SetPrnSector(MapRect);
            double PrnX;
            double PrnY;
            // Fit the map extent into the printable area while keeping its aspect ratio. For
            // example, with ResX 500, ResY 700 and a square extent, width is the limit, so the
            // image is 500 x 500.
            if ((double) ResX / (double) GkdX >= (double) ResY / (double) GkdY)
            {
            	PrnY = ResY;
            	PrnX = PrnY * (GkdX / GkdY);
            }
            else
            {
            	PrnX = ResX;
            	PrnY = PrnX / (GkdX / GkdY);
            }
            PrnInfo.SetPrnSize(PrnX, PrnY);
        	// PrnX is in points, so /72 gives inches and *2.54 gives cm. The extra /100 makes it
        	// metres of paper. For example, 720 pt is 0.254 m, so GkdX 2540 gives Scale 10000.
        	double Scale = GkdX / ((PrnX / 7200.0) * 2.54);	
			Hashtable HiResServices = new Hashtable();
			TreeLayerInfo OneInfo = null;
			TreeLayerInfo LayerInfo = MainFrame.GetVisibleLayers(Scale);
        	boolean UseOpacity = MainFrame.MainExtension.GetSemiTransparency();
			MainFrame.SetStatusbarText("Der Maßstab der Druck Ausgabe beträgt " + ImgInfo.FormatScale(Scale), 3);
			if (MainFrame.IsDiagMode())
				System.out.println("Print Image (Tile) Size dx=" + PrnX + " dy=" + PrnY);
			if (PrnProps.Tiled)
			{
				// 3 x 3 tiles at printer resolution
				PrnX *= Xdpi / 72.0 / 3.0;
				PrnY *= Ydpi / 72.0 / 3.0;
				double TidX = GkdX / 3.0;
				double TidY = GkdY / 3.0;
				Dimension OneSize = null;
				Dimension PrnSize = new Dimension((int) (PrnX + 0.5), (int) (PrnY + 0.5));
				CTiledImg OneTile = null;
				CTiledImg TiledImg = new CTiledImg(3, 3);
				TiledImg.PresetTileInfo(PrnSize, MapRect);
				Enumeration Svcs = LayerInfo.MapServices.keys();
				while (Svcs.hasMoreElements())
				{
					String Svc = (String) Svcs.nextElement();
					if (MainFrame.GetServiceProperty(Svc, "HiResTile").compareToIgnoreCase("ON") == 0)
						HiResServices.put(Svc, "");
				}
				if (HiResServices.size() > 0)
				{
					OneInfo = MakeHiResInfo(LayerInfo, HiResServices);
					OneTile = new CTiledImg(1, 1);
					// The full map for high-resolution services is fetched in one piece at the
					// combined size of all 3 x 3 tiles, and each tile is then cut out of it.
					OneSize = new Dimension(3 * PrnSize.width, 3 * PrnSize.height);
					OneTile.PresetTileInfo(OneSize, MapRect);
				}
				ArrayList ImgList;
				String ImgErr;
				int Count = 0;
				int Loop = 1;
				while (true)
				{
					String CountError = "";
					for (int row = 0; row < 3; row++)
						for (int col = 0; col < 3; col++)
						{
							if (TiledImg.GetTileObject(col, row) == null)
							{
								PrintTileThread TileThread = new PrintTileThread(MapMan, TiledImg, col, row, LayerInfo, PrnSize);
								// The thread is stored before it starts so that GetTileThread
								// finds it later for join. A tile whose fetch fails is set back to
								// null further down and gets a new thread on the next pass. Tiles
								// that succeeded keep their list and are skipped.
								TiledImg.SetTileEntry(col, row, TileThread);
								TileThread.start();
							}
						}
					// While the full-map high-resolution image is missing, the tile threads
					// started above are not joined in this pass. They keep running, and because
					// their entries are non-null they are not restarted; they are joined on the
					// next pass.
					if (OneTile != null)
					{
						ImgList = (ArrayList) OneTile.GetTileObject(0, 0);
						if (ImgList == null)
						{
							ImgList = MapMan.GetMapImages(OneInfo, MapRect, OneSize);
							if ((ImgErr = MapMan.GetImageError(ImgList, true, HiResServices)) == null)
								OneTile.SetTileEntry(0, 0, ImgList);
							else
							{
								CountError += "\n" + ImgErr;
								Count++;
								OneTile.SetTileEntry(0, 0, (Object) null);
							}
						}
					}
					if (CountError.length() == 0)
					{
						Thread TileThread;
						for (int row = 0; row < 3; row++)
							for (int col = 0; col < 3; col++)
							{
								if ((TileThread = TiledImg.GetTileThread(col, row)) != null)
								{
									try 
									{
										TileThread.join();
										TiledImg.SetTileEntry(col, row, (Thread) null);
										ImgList = (ArrayList) TiledImg.GetTileObject(col, row);
										if ((ImgErr = MapMan.GetImageError(ImgList, true)) == null)
										{
											if (OneTile != null)
											{
												ArrayList OneList = (ArrayList) OneTile.GetTileObject(0, 0);
												try
												{
													// Entries of the tile list and the full-map list are
													// paired by index. A length mismatch ends up in the
													// catch below, and the tile keeps its own
													// low-resolution images.
													int len = ImgList.size();
													for (int idx = 0; idx < len; idx++)
													{
														Object OneImgEntry = OneList.get(idx);
														Object TileImgEntry = ImgList.get(idx);
														if (HiResServices.get(MapMan.GetEntryMapService(TileImgEntry)) != null)
														{
														   Image OneImg = MapMan.GetEntrySvcImage(OneImgEntry);
															Dimension ImgSize = OneTile.GetTileImgSize();
															int ImgW = OneImg.getWidth(null);
															int ImgH = OneImg.getHeight(null);
															if ((ImgW != ImgSize.width) || (ImgH != ImgSize.height))
																OneTile.PresetTileInfo(new Dimension(ImgW, ImgH), MapRect);
															OneTile.SetTileEntry(0, 0, OneImg);
															Image TileImg = OneTile.GetRectTagImage(TiledImg.GetTileRect(col, row));
															if (TileImg != null)
         													  MapMan.SetEntrySvcImage(TileImgEntry, TileImg);
														}
													}
												}
												catch (Throwable ex)
												{
													ex.printStackTrace();
												}
												// Put the full list back after each tile, because
												// the single tile slot was overwritten with one
												// image while this tile was cut out of it.
												OneTile.SetTileEntry(0, 0, OneList);
											}
											Image Merged = MapMan.MergeImages(PrnSize, ImgList, UseOpacity);
											if (Merged != null)
											{
												PrnInfo.SetPrnImg(col, row, Merged);
												// Release the source images once merged, to keep
												// memory down while the other tiles are processed.
												ImgList.clear();
											}
											else
												return "Fehler bei der Erzeugung des Druckbildes!\n\n" +
											            	 "Die Bildkacheln konnten nicht überlagert werden.";
										}
										else
										{
											CountError += "\n" + ImgErr;
											Count++;
											TiledImg.SetTileEntry(col, row, (Object) null);
										}
									}
									catch (InterruptedException iex)
									{
										iex.printStackTrace();
									}
								}
							}
					}
					if (CountError.length() <= 0)
						break;
					// The first PrnImgLoops passes retry without asking. After that, every failed
					// pass asks the user: option 0 repeats, and any other answer aborts printing.
					if (Loop >= PrnImgLoops)
					{
						String Msg = "Es sind Fehler bei der Bildabfrage von " + Count + " Kacheln aufgetreten.\n\n" +
									 "Folgende Kartendienste haben kein Bild geliefert:" + CountError + "\n\n" +
					            	 "Wollen Sie die Bildabfrage wiederholen?";
						if (JOptionPane.showOptionDialog(this, Msg, "Wiederholungsbestätigung",
								JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
								Options, Options[0]) != 0)
							return "Fehler bei der Erzeugung des Druckbildes!\n\n" +
					            	 "Nicht alle Bildkacheln konnten erzeugt werden.";
					}
					Count = 0;
					Loop++;
				}
			}
			else
			{
				if (PrnProps.PrintScale > 0)
				{
					Dimension PrnSize = new Dimension((int) (PrnX + 0.5), (int) (PrnY + 0.5));
					ArrayList ImgList = MapMan.GetMapImages(LayerInfo, MapRect, PrnSize);
					String ImgErr;
					while ((ImgErr = MapMan.GetImageError(ImgList)) != null)
					{
						String Msg = "Es ist ein Fehler bei der Bildabfrage aufgetreten.\n\n" + ImgErr + "\n\n" +
						            	 "Wollen Sie die Bildabfrage wiederholen?";
						if (JOptionPane.showOptionDialog(this, Msg, "Wiederholungsestätigung",
								JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
								Options, Options[0]) != 0)
							return "Fehler bei der Erzeugung des Druckbildes!\n\n" + ImgErr;
						ImgList = MapMan.GetMapImages(LayerInfo, MapRect, PrnSize);
					}
					Image Merged = MapMan.MergeImages(PrnSize, ImgList, UseOpacity);
					if (Merged != null)
					{
						PrnInfo.SetPrnImg(0, 0, Merged);
						return null;
					}
					return "Fehler bei der Erzeugung des Druckbildes!\n\n" +
			            	 "Die Bildebenen konnten nicht überlagert werden.";
				}
				// Without a fixed print scale, the image currently shown on screen is printed.
				Image PrintImage = MapMan.GetMapImage(MainFrame.MainExtension.GetSemiTransparency());
	            if (PrintImage != null)
	            {
		    	    PrnInfo.SetPrnImg(0, 0, PrintImage);
	            }
	            else
	            	return "Fehler bei der Erzeugung des Druckbildes!\n" +
            	 	       "Keine Kartenanzeige vorhanden.";
			}
    	}
    	catch (Throwable ex)
    	{
    		ex.printStackTrace();
    		return "Fehler bei der Erzeugung des Druckbildes!\n\n" + ex.toString();
    	}
		return null;
    }

    public PageFormat GetPrintFormat(PrinterJob PrintJob, int DinA, int Orientation)
    {
        PageFormat PrintFormat = PrintJob.defaultPage();
        Paper PrintPaper = PrintFormat.getPaper();

        // paper sizes in points
   		switch(DinA)
        {
            case 3:
                // Sizes are in points at 72 per inch. Any other DinA value keeps the printer's
                // default paper.
                PrintPaper.setSize(841.8897637795276, 1190.551181102362);
                break;
            case 4:
                PrintPaper.setSize(595.275590551181, 841.8897637795276);
                break;
            default:
        }
        if (Orientation == 0)
        {
            PrintFormat.setOrientation(PageFormat.PORTRAIT);
    	    // Margins are 24 pt left, right and top, and 48 pt bottom.
    	    PrintPaper.setImageableArea(24.0, 
    	    							24.0, 
    	    							PrintPaper.getWidth()  - 48.0, 
    	    							PrintPaper.getHeight() - 72.0);
        }
        else
        {
            PrintFormat.setOrientation(PageFormat.LANDSCAPE);
    	    // In landscape the offsets give 48 pt at the top and 24 pt at the bottom.
    	    PrintPaper.setImageableArea(24.0, 
						    			24 + (72 - 2 * 24), 
						    			PrintPaper.getWidth()  - 48.0, 
						    			PrintPaper.getHeight() - 72.0);
        }
        PrintFormat.setPaper(PrintPaper);
	    return PrintFormat;
    }

    public void PrintSpooler()
    {
        try
        {
            PrinterJob PrintJob = PrinterJob.getPrinterJob();
            PrintJob.setJobName(MainFrame.GetIdentStr());
        	PageFormat PrintFormat = GetPrintFormat(PrintJob, PrnProps.SizeDinA, PrnProps.Orientation);
	    	Book PrintBook = new Book();
	    	PrintBook.append(this, PrintFormat);
            PrintJob.setPageable(PrintBook);
            if (PrintJob.printDialog())
            {
            	MainFrame.RegainFocus();
    	        PrnProps.SetAreaParts(Mess);
        		// Caches are emptied and collection requested before the print image is fetched,
        		// so the large print images have room.
        		MapMan.ClearAreaCache();
        		ClearScaleCache();
		    	System.gc();
            	String ImgError;
            	// The print image is built for 300 dpi, and only after the user confirmed the
            	// dialog.
            	if ((ImgError = SetPrintImage(300, 300, PrintFormat)) == null)
            		PrintJob.print();
            	else
            	{
            		System.err.println("PrintSpooler: ERROR = " + ImgError);
            		MainFrame.MessageBox(ImgError, 0);
            	}
        		// Printed tiles are dropped whether or not printing succeeded.
        		PrnInfo.ResetPrnTiles();
            }        
    		else
    			MainFrame.RegainFocus();
        } 
        catch (PrinterException pe)
        {
            pe.printStackTrace();
            MainFrame.MessageBox("Druckerfehler: " + pe.toString(), 0);
        }
        catch (OutOfMemoryError oom)
        {
            oom.printStackTrace();
            MainFrame.MessageBox("Druckfehler: Es steht nicht genügend Arbeitsspeicher zur Verfügung!\nKonfigurieren Sie mehr nutzbaren Arbeitsspeicher für das Java Plugin.\nDazu öffnen Sie mit einem Rechtsklick auf das Kaffeetassen-Symbol das\nJava Control Panel und betätigen im Reiter Java den Schalter 'Anzeigen...'\n" +
            "für Java Applet Laufzeiteinstellungen. Geben Sie nun bei der aktiven\nJRE Version den Java Runtime-Parameter -Xmx256m ein.", 
            			0);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            MainFrame.MessageBox("Druckerfehler: " + ex.toString(), 0);
        }
        // Runs on every path, including a cancelled dialog and caught errors.
        PrnProps.ResetAreaParts();
    	MainFrame.MainExtension.SetPrintEnd();
    }

	protected void UpdateCursor(IExternTool MainTool)
	{
		Component BasePane = GetPane();
		// While the map is updating or a feature query thread exists, the wait cursor replaces the
		// given tool's cursor.
		if (MapMan.IsUpdating() || (DatThread != null))
			MainTool = MainFrame.ToolWait;
		BasePane.setCursor(MainTool.getToolCursor());
	}

    public void UpdateView()
    {
    	final RepaintManager UpdateMan = RepaintManager.currentManager(this);
    	// On the event dispatch thread the repaint is done immediately. From other threads it is
    	// handed to that thread, where Swing painting must happen.
    	if(SwingUtilities.isEventDispatchThread())
		{
			UpdateMan.markCompletelyDirty(this);
			UpdateMan.paintDirtyRegions();
		}
        else
        {
        	final JComponent MapComponent = this;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                	UpdateMan.markCompletelyDirty(MapComponent);
    				UpdateMan.paintDirtyRegions();
                }
            });
        }
    }
  
    public void UpdateView(int hint)
    {
    	// Hint 1 sets IgnoreME and hint 2 sets KickAntiLine. Other values only repaint.
    	switch (hint)
    	{
	    	case 1:
	    		IgnoreME = true;
	    		break;
	    	case 2:
	    		KickAntiLine = true;
	    		break;
    	}
    	RepaintManager.currentManager(this).markCompletelyDirty(this);
    	repaint();
    }

    protected void ClearAreaCacheSvc(String MapService)
    {
    	MapMan.ClearAreaCacheSvc(MapService);
    }
    
	public void ClearAreaCache()
	{
		MapMan.ClearAreaCache();
	}

	public void ClearScaleCache()
	{
		MapMan.ClearScaleCache();
	}

    /**
     * Löscht den gesamten MoveCache.
     *
     */
    public void ClearMoveCache() {
        this.MapMan.ClearMoveCache();
    }

    /**
     * Zieht Kartendaten und erzeugt das Bildern ohne CacheUpdate neu.
     *
     */
    public void UpdateMap() {
        this.MapMan.UpdateMap();
    }

    /**
     * Zieht Kartendaten und erzeugt das Bildern mit evtl. CacheUpdate neu.
     *
     * @param CacheActual Cache für aktuelle Auflösung aktualisieren
     * @param CacheNext   Cache für nächste Auflösung aktualisieren
     */
    public void UpdateMap(boolean CacheActual, boolean CacheNext) {
        this.MapMan.UpdateMap(CacheActual, CacheNext);
    }

    /**
     * Zentriert Kartenausschnitt um Geokoordinatenposition.
     *
     * @param GeoCenterX Geokoordinaten-X in map-units
     * @param GeoCenterY Geokoordinaten-Y in map-units
     */
    public void UpdateImage(double GeoCenterX, double GeoCenterY) {
        CRect Sector;

        if ((Sector = this.GetActualSector()) != null) {
            // The sector is shifted so its centre lands on the given point; its size stays the
            // same. Example: X from 0 to 100 with target 70 gives dX = 20 and a new range of 20 to
            // 120.
            double dX = GeoCenterX - (Sector.Pt1X + Sector.Pt2X) / 2F;
            double dY = GeoCenterY - (Sector.Pt1Y + Sector.Pt2Y) / 2F;

            // Nothing is pushed or rebuilt when the sector is already centred there.
            if ((dX != 0F) || (dY != 0F)) {
                CGeoRect NewSector = new CGeoRect();
                NewSector.SetGeoRect(Sector.Pt1X + dX, Sector.Pt1Y + dY,
                        Sector.Pt2X + dX, Sector.Pt2Y + dY);
                this.PushSector(NewSector); // Neuen Sektor merken
                this.UpdateMap(); // Karte in der Hauptpane neu aufbauen
            }
        } else {
            System.err
                    .println("UpdateImage (GeoCenter) has invalid GeoRect.");
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Übergibt das gewünschte Koordinatenfenster.
     *
     * @param GeoPt1X Punktkoordinate der linken Ecke in gesteuerte Koordinaten.
     * @param GeoPt1Y
     * @param GeoPt2X
     * @param GeoPt2Y Punktkoordinate der rechten Ecke.
     */
    public void UpdateImage(double GeoPt1X, double GeoPt1Y, double GeoPt2X,
                            double GeoPt2Y) {
        // When LimitZoomIn returns true, the request is dropped and the sector stays unchanged.
        if (this.LimitZoomIn(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y)) {
            return;
        }

        CGeoRect NewSector = new CGeoRect();

        NewSector.SetGeoRect(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
        // The extent can change here, unlike when centring, so the scaling buffer is cleared
        // before the map is rebuilt.
        this.PushSector(NewSector); // Neuen
        // Sektor
        // merken
        this.ClearScaleCache(); // Skalierpuffer löschen
        this.UpdateMap(); // Karte in der Hauptpane neu aufbauen
    }

    /**
     * Führt die Bilddatenbeschaffung, Zusatzinformationsüberlagerung und
     * Bilddateispeicherung durch.
     *
     */
    public void SaveImage() {
        Point2D.Double PtLU = new Point2D.Double();
        Point2D.Double PtRO = new Point2D.Double();
        boolean RectOK = false;

        if (this.GetMarkRect(PtLU, PtRO)) {
            RectOK = true;
        } else {
            // Without a mark rectangle, the visible map is offered instead. Declining, or an
            // invalid map, leads to the hint message at the end.
            if (JOptionPane.showConfirmDialog(MainFrame.GetToplevelFrame(),
                    "Wollen Sie den gesamten sichtbaren\nKartenausschnitt abspeichern?",
                    MainFrame.GetIdentStr(), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                CRect ImgRect = new CRect();

                if (this.GetMapRect(ImgRect)) {
                    PtLU.setLocation(ImgRect.Pt1X, ImgRect.Pt1Y);
                    PtRO.setLocation(ImgRect.Pt2X, ImgRect.Pt2Y);
                    RectOK = true;
                }
            }
        }
        if (RectOK) {
            int ImgW = 0, ImgH = 0;
            double Aspect = (PtRO.getY() - PtLU.getY())
                    / (PtRO.getX() - PtLU.getX());

            final CRect Rect = new CRect(PtLU.getX(), PtLU.getY(), PtRO
                    .getX(), PtRO.getY());

            // The default width is the marked area's width in window pixels of the current view.
            // Aspect gives the height from the width, e.g. 800 × 0.75 = 600.
            ImgW = this.ImgInfo.GeoXWnd(PtRO.getX())
                    - this.ImgInfo.GeoXWnd(PtLU.getX());
            ImgH = (int) (ImgW * Aspect + 0.5F);

            final CDlgResolution Resolution = new CDlgResolution(MainFrame,
                    "Auflösung (Größe)", ImgW, Aspect);

            Resolution.setVisible(true);

            // Only CloseStatus 1 starts the query; any other close of the dialog saves nothing.
            if (Resolution.DlgExt.CloseStatus == 1) {
                this.UpdateCursor(this.MainFrame.ToolWait);

                // The loop is left only through break: after the file chooser has been opened, or
                // when the user declines to repeat the query. A thrown error is reported and also
                // ends the loop.
                do {
                    try {
                        final String Format = Resolution.GetFormat()
                                .toLowerCase();
                        final Dimension ImgSize = Resolution.GetImgSize();
                        final ArrayList ImgList = this.MapMan.GetMapImages(
                                MainFrame.GetVisibleLayers(), Rect, ImgSize);
                        String Error = null;

                        if ((Error = this.MapMan.GetImageError(ImgList)) == null) {
                            Image FileImage = this.MapMan
                                    .MergeImages(ImgSize, ImgList, this.MainFrame.MainExtension
                                            .GetSemiTransparency());

                            final CResInfo ResInfo = new CResInfo(ImgSize.width,
                                    ImgSize.height, PtLU.x, PtLU.y, PtRO.x,
                                    PtRO.y);
                            Graphics g = FileImage.getGraphics();

                            // The overlays are drawn onto the merged image with the transform of
                            // the target resolution, in the same order as paint, so the file shows
                            // what the screen shows.
                            this.DrawGeoBuffer(g, ResInfo.GetBaseTransform());
                            this.DrawMeasure(g, null, ResInfo);
                            this.MainFrame.OnMapPaint(g, ResInfo
                                    .GetBaseTransform());
                            this.MainFrame
                                    .ChooseFile(
                                            new ImgFilter(),
                                            new CInChooserHelper(this.MainFrame
                                                    .GetFileDirectory(),
                                                    Format, FileImage) {
                                                public void SetDirectory(
                                                        String Path) {
                                                    CCtrlImage.this.MainFrame
                                                            .SetFileDirectory(Path);
                                                }

                                                public void FileAction(
                                                        Object Info)
                                                        throws Exception {
                                                    BufferedImage OutImage = (BufferedImage) Info;

                                                    // JPEG has no alpha channel. A child raster with
                                                    // only bands 0, 1 and 2 and a colour model without
                                                    // an alpha mask hand ImageIO a plain RGB image. This
                                                    // requires the merged image to be a BufferedImage
                                                    // with a DirectColorModel.
                                                    if (this.FileExt
                                                            .compareToIgnoreCase("jpg") == 0) {
                                                        DirectColorModel cm = (DirectColorModel) OutImage
                                                                .getColorModel();
                                                        WritableRaster rgbRaster = OutImage
                                                                .getRaster()
                                                                .createWritableChild(
                                                                        0, 0,
                                                                        OutImage
                                                                                .getWidth(),
                                                                        OutImage
                                                                                .getHeight(),
                                                                        0, 0,
                                                                        new int[] {
                                                                                0,
                                                                                1,
                                                                                2 });
                                                        OutImage = new BufferedImage(
                                                                new DirectColorModel(
                                                                        cm
                                                                                .getPixelSize(),
                                                                        cm
                                                                                .getRedMask(),
                                                                        cm
                                                                                .getGreenMask(),
                                                                        cm
                                                                                .getBlueMask()),
                                                                rgbRaster,
                                                                false,
                                                                null);
                                                    }
                                                    ImageIO.write(OutImage,
                                                            this.FileExt,
                                                            this.ChosenFile);
                                                    CCtrlImage.this.MainFrame
                                                            .MessageBox(
                                                                    "Bild-Datei '"
                                                                            + this.ChosenFile
                                                                                    .getName()
                                                                            + "' abgespeichert.",
                                                                    JOptionPane.INFORMATION_MESSAGE);
                                                }
                                            });
                            // Leaves the retry loop as soon as the chooser returns, whether or not
                            // a file was written.
                            break;
                        } else {
                            Object[] Options = { "Wiederholen", "Abbruch" };
                            String Msg = "Es ist ein Fehler bei der Bildabfrage aufgetreten.\n\n"
                                    + Error
                                    + "\n\nWollen Sie die Bildabfrage wiederholen?";

                            // Any answer except "Wiederholen", including closing the dialog, ends
                            // the loop.
                            if (JOptionPane.showOptionDialog(this, Msg,
                                    "Wiederholungsestätigung",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.ERROR_MESSAGE, null, Options,
                                    Options[0]) != JOptionPane.YES_OPTION) {
                                break;
                            }
                        }
                    } catch (final Throwable ex) {
                        ex.printStackTrace();
                        this.MainFrame
                                .MessageBox("Bild-Datei konnte nicht gespeichert werden.",
                                        JOptionPane.ERROR_MESSAGE);
                        break;
                    }
                } while (true);
            }
        } else {
            // Reached when there is no mark rectangle and the visible map was declined or invalid.
            MainFrame
                    .MessageBox(
                            "Es ist noch kein Gebiet mit dem Werkzeug\n'Rechteck markieren' definiert worden.",
                            JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // ========================================================================

    private CDevInfo GetDevInfo(CPrnInfo PrnInfo, CPrintProps PrintProps) {
        CRect PrnRect = null;

        // The print frame is used only when a print scale is set and the frame can be built.
        // Otherwise the whole printer sector is used. OnPrint true reads the stored properties,
        // and Margin false gives the single-page frame.
        if (PrintProps.PrintScale > 0) {
            PrnRect = new CRect();
            if (!this.GetPrintFrame(PrnRect, true, false)) {
                PrnRect = null; // Druckvariable fehlerhaft
            }
        }
        if (PrnRect == null) {
            PrnRect = PrnInfo.GetPrnSector(); // gesamter Kartenbereich
        }
        CDevInfo DevInfo = new CDevInfo(PrnInfo, PrnRect);
        DevInfo.ShowPinText = PrintProps.PinText;

        return DevInfo;
    }

    /**
     * Schnittstelle zum Übergeben des ImgInfo-Objektes.
     *
     * @return CImgInfo aktuelles ImgInfo-Objekt.
     */
    public CImgInfo GetImgInfo() {
        return (this.ImgInfo);
    }

    /**
     * Prüft ob ein Druckerrahmen gezeichnet werden soll.
     *
     * @return true wenn ein Druckerrahmen aktuell anzuzeigen ist
     */
    public boolean GetPrintFrame() {
        // Same precedence as GetPrintFrame(Object, boolean, boolean) with OnPrint false: the
        // dialog copy wins over the stored print properties.
        if (MainFrame.MainExtension.PrnPropsCopy != null) {
            return (MainFrame.MainExtension.PrnPropsCopy.PrintScale > 0);
        } else {
            return (this.PrnProps.PrintScale > 0);
        }
    }

    /**
     * Übergibt Druckerrahmen in Geokoordinaten.
     *
     * @param Rectangle Übergabestructur für Druckerrahmen
     * @param OnPrint   Erzeuge nicht die Spiegelkopie für den Dialog
     *                  CCtrlImage::CDlgPrnProps
     * @param Margin    wenn true, Rahmen wird um 2 Seitenränder vergrössert
     * @return true wenn ein gültiger Druckerrahmen existiert
     */
    public boolean GetPrintFrame(Object Rectangle, boolean OnPrint,
                                 boolean Margin) {
        boolean Result = false;
        CPrintProps PrintProps = this.PrnProps;

        // Without OnPrint, the settings copy held by the main extension takes precedence, so the
        // frame follows the values currently set in the print dialog.
        if (!OnPrint) {
            if (this.MainFrame.MainExtension.PrnPropsCopy != null) {
                PrintProps = this.MainFrame.MainExtension.PrnPropsCopy
                        .GetCopy();
            }
        }
        if (PrintProps.PrintScale > 0) {
            CSize Size = new CSize();
            CRect Rect = (CRect) Rectangle;

            this.PrnInfo.GetImageableSize(PrintProps.SizeDinA,
                    PrintProps.Orientation, PrintProps.Legend, Size);
            double Scale;
            // With Margin the full scale is used, so the frame covers twice the page in each
            // direction. Example: an imageable width of 0.2 at scale 1000 gives dX = 100 and a
            // frame width of 200 without Margin, or dX = 200 and a width of 400 with it.
            if (Margin) {
                Scale = PrintProps.GetScale();
            } else {
                Scale = PrintProps.GetScale() / 2F;
            }
            Size.dX *= Scale; // Halbe Seitenfläche in Papierkoordinaten
            Size.dY *= Scale;
            Rect.Pt1X = PrintProps.PrnPosX - Size.dX; // Rahmen in Geokoordinaten
            Rect.Pt2X = PrintProps.PrnPosX + Size.dX;
            Rect.Pt1Y = PrintProps.PrnPosY - Size.dY;
            Rect.Pt2Y = PrintProps.PrnPosY + Size.dY;
            Size = null;
            Result = true;
        }
        PrintProps = null;

        return (Result);
    }

    /**
     * Schnittstelle zum Übergeben des ScanInfo-Objektes.
     *
     * @param WndPosX Suchposition innerhalb map-pane X
     * @param WndPosY Suchposition innerhalb map-pane Y
     * @return CRect-Objekt in Geokoordinaten
     */
    public CRect GetScanRect(int WndPosX, int WndPosY) {
        double min = 0.001;
        // The scan area spans ±3 window pixels around the position, widened by 0.001 geo units on
        // every side. The Y arguments are swapped because the geo Y axis runs opposite to window
        // Y, as in GetMapRect, where the origin is the top edge.
        CRect Scan = new CRect(this.ImgInfo.WndXGeo(WndPosX - 3) - min, this.ImgInfo.WndYGeo(WndPosY + 3) - min, this.ImgInfo.WndXGeo(WndPosX + 3) + min, this.ImgInfo.WndYGeo(WndPosY - 3) + min);

    	return (Scan);
    }

    /**
     * Übergibt Markierungsrechtecksausdehnung in Geo-Koordinaten.
     *
     * @param PtLU linke obere Ecke
     * @param PtRO rechte untere Ecke
     * @return true wenn Markierung auswertbar vorhanden
     */
    public boolean GetMarkRect(Point2D PtLU, Point2D PtRO) {
        if (this.HasMarkRect()) {
            // The mark rectangle keeps Y in geo orientation, so the upper-left point takes Pt2Y
            // and the lower-right point takes Pt1Y.
            PtLU.setLocation(this.MarkRect.Pt1X, this.MarkRect.Pt2Y);
            PtRO.setLocation(this.MarkRect.Pt2X, this.MarkRect.Pt1Y);
            return (true);
        }
        return (false);
    }

    /**
     * Gibt gemergtes Kartenbild zurück.
     *
     * @param Translucent halbtransparente Darstellung
     * @return aktuelleKartenbild
     */
    public Image GetMapImage(boolean Translucent) {
        return (this.MapMan.GetMapImage(Translucent));
    }

    /**
     * Übergibt Kartenbildarray für aktuelle Layer.
     *
     * @param LayerInfo Ebeneninformation
     * @param GeoRect   Koordinatenausschnitt
     * @param ImageSize Größe des Zielbildes
     * @return Kartenbild-Array
     */
    protected Image[] GetMapImageArray(TreeLayerInfo LayerInfo,
                                       CRect GeoRect, Dimension ImageSize) {
        return (this.MapMan.GetMapImageArray(LayerInfo, GeoRect,
                ImageSize));
    }

    /**
     * Übergibt Kartenrechtecksausdehnung in Geo-Koordinaten.
     *
     * @param Rectangle Übergabestructur für Kartenrechteck
     * @return true wenn aktuell Karte gültig
     */
    public boolean GetMapRect(Object Rectangle) {
        CRect Rect = (CRect) Rectangle;

        // The map origin is the upper-left corner; the lower edge lies dY below it in geo units.
        Rect.Pt1X = this.ImgInfo.GetMapOrg().PosX;
        Rect.Pt1Y = this.ImgInfo.GetMapOrg().PosY
                - this.ImgInfo.GetMapSize().dY;
        Rect.Pt2X = this.ImgInfo.GetMapOrg().PosX
                + this.ImgInfo.GetMapSize().dX;
        Rect.Pt2Y = this.ImgInfo.GetMapOrg().PosY;

        return (this.ImgInfo.IsImgValid());
    }

    /**
     * Übergibt Kartenausdehnung.
     *
     * @param Size Ausdehnung des Kartenbildes (in Äquivalent zu Pixelzahl der
     *             Monitoraufösung)
     * @return true wenn aktuell Karte gültig
     */
    public boolean GetMapExtent(CSize Size) {
        Size.dX = this.ImgInfo.GetMapSize().dX;
        Size.dY = this.ImgInfo.GetMapSize().dY;

        return (this.ImgInfo.IsImgValid());
    }

    /**
     * Übergibt aktuelle Zoomstufe.
     *
     * @return Aktuelle Zoomstufe
     */
    public double GetMapScale() {
        return (this.ImgInfo.GetScale(false));
    }

    /**
     * Übergibt nächste Zoomstufe.
     *
     * @return Zoomstufe nach Zoom In
     */
    public double GetNextScale() {
        return (this.ImgInfo.GetNextScale());
    }

    /**
     * Übergibt aktuellen Koordinatetyp.
     *
     * @return Koordinatenorientierung
     */
    public int GetCoordType() {
        return (this.CoordType);
    }

    /**
     * Übergibt aktuellen Meßstrecken-Koordinatetyp.
     *
     * @param CoordinateType Koordinatenorientierung
     */
    public void SetCoordType(int CoordinateType) {
        this.CoordType = CoordinateType;
    }

    /**
     * Übergibt aktuelle Linienbreite der Meßstrecken.
     *
     * @return Liniendicke in Koordsystem-Pixel
     */
    public int GetStrokeWidth() {
        return (this.MSW);
    }

    /**
     * Leitet setzen der Meßstecken-Linienbreite ein.
     *
     * @param StrokeWidth Liniendicke in Koordsystem-Pixel
     */
    public void SetStrokeWidth(int StrokeWidth) {
        // Widths below 2 are ignored, but the view is redrawn either way.
        if (StrokeWidth >= 2) {
            this.MSW = StrokeWidth;
        }
        this.UpdateView();
    }

    /**
     * Leitet Hinzufügen eines Pins ein.
     *
     * @param Pin in Kartenposition eingetragener Pin
     * @return true, wenn erfolgreich abgetragen
     */
    public boolean AddPin(CPinInfo Pin) {
        return (this.MainPane.AddPin(Pin));
    }

    /**
     * Leitet Löschen eines Pins ein.
     *
     * @param Pin in Kartenposition gefundener Pin
     * @return true, wenn erfolgreich aus Liste entfernt
     */
    public boolean RemovePin(CPinInfo Pin) {
        return (this.MainPane.RemovePin(Pin));
    }

    /**
     * Leitet Löschen aller Pins ein.
     *
     * @return Anzahl der gelöschten images
     */
    protected int RemoveAllPins() {
        return (this.MainPane.RemoveAllPins());
    }

    /**
     * Leitet Löschen aller Pins des Modules ein.
     *
     * @param ExtModule Registrierter Bearbeitungsmodul
     * @return Anzahl der gelöschten images
     */
    public int RemoveModulePins(IExternModule ExtModule) {
        return (this.MainPane.RemoveModulePins(ExtModule));
    }

    /**
     * Setzen der Sichtbarkeit aller Pins des Modules.
     *
     * @param ExtModule Registrierter Bearbeitungsmodul
     * @param Visible   Sichtbarkeitszustand
     * @return Anzahl der geänderten Sichtbarkeit
     */
    public int SetVisibleModulePins(IExternModule ExtModule, boolean Visible) {
        return (this.MainPane.SetVisibleModulePins(ExtModule, Visible));
    }

    /**
     * Schnittstellenmethode zur Übergabe einer Panereferenz.
     *
     * @return Referenz auf die Kartendarstellungsklasse
     */
    public Component GetPane() {
        return (this.MainPane);
    }

    /**
     * Übergibt aktuelle Panebreite.
     *
     * @return Anzahl der Pixel in X-Richtung
     */
    public int GetPaneWidth() {
        return (this.MainPane.getWidth());
    }

    /**
     * Übergibt aktuelle Panehöhe.
     *
     * @return Anzahl der Pixel in Y-Richtung
     */
    public int GetPaneHeight() {
        return (this.MainPane.getHeight());
    }

    /**
     * Übergibt aktuelle Panegrösse.
     *
     * @param Extent Aktuelle Paneninformationen
     * @return true wenn gültige Panegrössen
     */
    public boolean GetPaneExtent(Dimension Extent) {
        int PaneW = this.GetPaneWidth();
        int PaneH = this.GetPaneHeight();

        if ((PaneW > 0) && (PaneH > 0)) {
            Extent.width = PaneW;
            Extent.height = PaneH;
            return (true);
        } else {
            try {
                int cnt;

                // Waits at most 200 × 50 ms = 10 s for the pane to get a width. Only waits longer
                // than 10 steps (500 ms) are logged. The loop checks only the width; the height is
                // checked afterwards.
                for (cnt = 0; cnt < 200 && this.GetPaneWidth() <= 0; cnt++) {
                    Thread.sleep(50);
                }
                if (cnt > 10) {
                    System.err
                            .println("CCtrlImage.GetPaneExtent waits " + cnt
                                    + " * 50ms for valid Panesize.");
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            PaneW = this.GetPaneWidth();
            PaneH = this.GetPaneHeight();
            if ((PaneW > 0) && (PaneH > 0)) {
                Extent.width = PaneW;
                Extent.height = PaneH;
                return (true);
            } else {
                System.err
                        .println("CCtrlImage.GetPaneExtent exeeds waitlimit for valid Panesize.");
                return (false);
            }
        }
    }

    protected Object GetActivePart() {
        // Without measurement data there is no active part.
        return (this.Mess != null ? this.Mess.GetActivePart() : null);
    }

    /**
     * Meßstreckeninformation nach Auswahl.
     *
     * @param Part Referenz auf aktives Intervallteil
     * @return Anzahl Punkte des aktiven Intervalls
     */
    public int GetPartPointCount(Object Part) {
        // -1 signals that no measurement data exists, as opposed to a part with zero points.
        return (this.Mess != null ? this.Mess.GetPartPointCount(Part) : -1);
    }

    /**
     * paint ist die Methode, die ein Bild innerhalb der Rechteckfläche der
     * Komponente gemäß der aktuellen Einstellungen des Bild-Objektes darstellt.
     * Dargestellt werden das aktuelle Kartenbild (Puffer) sowie
     * Zusatzinformationen wie Auswahl, Messungen, Markierung und Pins.
     *
     * @param g Graphicscontext zum Zeichnen
     */
    public void paint(Graphics g) {
        Frame TopFrame;

        if ((TopFrame = this.MainFrame.GetToplevelFrame()) != null) {
            // getLocationOnScreen throws IllegalComponentStateException for a component that is
            // not showing, so painting stops before that call.
            if (!TopFrame.isShowing()) {
                return; // keine invaliden Rücksprünge
            }

            Point LocAct = TopFrame.getLocationOnScreen();

            // If the top-level frame has moved on screen, only the new position is stored and a
            // fresh repaint is requested; this pass draws nothing. LocOrg must already be non-null
            // here.
            if ((LocAct.x != this.LocOrg.x) || (LocAct.y != this.LocOrg.y)) {
                this.LocOrg.x = LocAct.x;
                this.LocOrg.y = LocAct.y;
                this.repaint(); // Hauptbild erfolgreich neu darstellen
                return;
            }
        }

        // Every paint ends mouse panning and marks the shown distance as invalid (-1), so the next
        // distance is always redrawn.
        this.StopSnapper(); // wenn nicht null, Mauspanning beenden
        this.LastDist = -1F; // Entfernung ungültig
        // The whole image and every overlay below are shifted by the pixel offset kept in ImgInfo.
        // The translate is skipped when both offsets are zero.
        if ((this.ImgInfo.xOfs != 0) || (this.ImgInfo.yOfs != 0)) {
            g.translate(this.ImgInfo.xOfs, this.ImgInfo.yOfs);
        }

        boolean Translucent = this.MainFrame.MainExtension
                .GetSemiTransparency();
        if (this.Dragged) {
            Image[][] MoveImg;

            // While dragging, the four move tiles meet at MoveOrg: [0][0] above left, [0][1] above
            // right, [1][0] below left, [1][1] below right. All tiles are assumed to share the
            // size of [0][0].
            if ((MoveImg = this.MapMan.GetMoveImages(Translucent, true)) != null) {
                int w = MoveImg[0][0].getWidth(null);
                int h = MoveImg[0][0].getHeight(null);
                // Without a move origin, the tiles meet at the pane origin.
                int ox = (this.MoveOrg == null ? 0 : this.MoveOrg.x);
                int oy = (this.MoveOrg == null ? 0 : this.MoveOrg.y);

                g.drawImage(MoveImg[0][0], ox - w, oy - h, null);
                g.drawImage(MoveImg[0][1], ox, oy - h, null);
                g.drawImage(MoveImg[1][0], ox - w, oy, null);
                g.drawImage(MoveImg[1][1], ox, oy, null);
            } else {
                Image ScaleImg;

                // If no move tiles exist, an enlarged buffered image fills the background and the
                // current map image is drawn over it.
                if ((ScaleImg = this.MapMan.GetScaleImage(Translucent, 2.0)) != null) {
                    int w = ScaleImg.getWidth(null);
                    int h = ScaleImg.getHeight(null);
                    // The buffered image is drawn at twice its size and shifted left and up by
                    // half its size, so its centre stays in place. For example, w = 400 gives a
                    // drawn width of 800 starting at -200, centred on x = 200 like the original.
                    int zw = w << 1, zh = h << 1;
                    int ox = -(w >> 1), oy = -(h >> 1);

                    g.drawImage(ScaleImg, ox, oy, zw, zh, null);
                }

                Image DrawImage;

                if ((DrawImage = this.MapMan.GetMapImage(Translucent)) != null) {
                    g.drawImage(DrawImage, 0, 0, null);
                }
            }
        } else {
            Image DrawImage;

            if ((DrawImage = this.MapMan.GetMapImage(Translucent)) != null) {
                g.drawImage(DrawImage, 0, 0, null);
            }
        }

        // Overlays are drawn only over a valid image; otherwise only the map buffer appears.
        if (this.ImgInfo.IsImgValid()) {
            this.DrawSelection(g, ImgInfo.GetBaseTransform(), false); // Markierte
            // Messungen
            // inkl.
            // Leitpunkte
            // im
            // Darstellungssatz
            // füllen
            this.DrawGeoBuffer(g, ImgInfo.GetBaseTransform()); // Messungen,
            // Texte und
            // Bilder aus
            // den
            // Geopuffern
            // streamen
            this.DrawPrintFrame(g); // Druckerrahmen zeichnen
            this.DrawMeasure(g, null, null); // Handmessung streamen
            this.DrawMark(g); // Markierungsrechteck streamen

            // von außen hinzugefügte Grafikinformation
            this.MainFrame.OnMapPaint(g, this.ImgInfo.GetBaseTransform());

            this.DrawInfoMark(g); // Pin und Profilposition einzeichnen
            this.DrawCoordinate(g); // Koordinaten einzeichnen
            this.MainPane.DrawPinImages(g, null); // Pin streamen
            // KickAntiLine lets exactly one paint keep AntiDrawMode; the paint after that clears
            // it.
            if (this.KickAntiLine) {
                this.KickAntiLine = false; // all other
            } else {
                this.AntiDrawMode = false; // Anti Modified
            }
        }
    }


    /**
     * layout and design the final printed map output - see java.awt.print.Printable
     * @param pg a graphics context for printing
     * @param pageFormat the page layout details, must include printable area
     * @param PageIndex the page being printed
     */
    @Override
    public int print(Graphics pg, PageFormat pageFormat, int PageIndex) throws PrinterException {
        // Only page 0 exists. Every higher index ends the print job.
        if(PageIndex > 0) return NO_SUCH_PAGE;
        try
        {
            //Allocate the available area of the printer paper, reserving room for the legend
            double ResX = pageFormat.getImageableWidth();
            double ResY = pageFormat.getImageableHeight();
            int PrnX, PrnY;
            // The reserved height keeps the footer inside the imageable area. It must stay in step
            // with the 82-based box drawn at the footer below.
            if(PrnProps.Legend) ResY -= 82.20472440944883;
            pg.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());
            ((Graphics2D) pg).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D) pg).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            int OrgX,OrgY;
            if(PrnProps.Tiled)
            {
                //Display the print image as 3 x 3 tiles, centered on the page
                int TileX = (int) (PrnInfo.GetPrnX() / 3.0 + 0.5);
                int TileY = (int) (PrnInfo.GetPrnY() / 3.0 + 0.5);
                PrnX = TileX * 3;
                PrnY = TileY * 3;
                // The image is centred in the space left after the legend. If the image is larger
                // than the page, OrgX is negative and the overflow is cut off on both sides.
                OrgX = ((int) (ResX - PrnX)) / 2;
                OrgY = ((int) (ResY - PrnY)) / 2;
                pg.translate(OrgX, OrgY);
                // The tile at column x, row y is drawn at TileX*x, TileY*y, so GetPrnImg must
                // accept indices 0..2 in both directions.
                for(int x = 0; x < 3; x++)
                    for(int y = 0; y < 3; y++)
                        pg.drawImage(PrnInfo.GetPrnImg(x, y), TileX * x, TileY * y, TileX, TileY, this);
            }
            else
            {
                //Display the generated single print image, centered on the page
                PrnX = (int) (PrnInfo.GetPrnX() + 0.5);
                PrnY = (int) (PrnInfo.GetPrnY() + 0.5);
                OrgX = (((int) (ResX - PrnX)) / 2);
                OrgY = (((int) (ResY - PrnY)) / 2);
                pg.translate(OrgX, OrgY);
                pg.drawImage(PrnInfo.GetPrnImg(0, 0), 0, 0, PrnX, PrnY, this);
            }
            //Add the dynamically drawn information over the pic
            Shape Clip = pg.getClip(); //Get actual clip
            // The clip uses the translated origin, so it must follow the translate. It keeps the
            // overlays from spilling onto the frame and footer.
            pg.setClip(0,0,PrnX,PrnY); //Restrict the clip to the printed image
            CDevInfo DevInfo = GetDevInfo(PrnInfo,PrnProps);//Calculate mapping devinfo between Geo und Device
            DrawSelection(pg, DevInfo.GetBaseTransform(),true);//Print the selected Items
            DrawGeoBuffer(pg, DevInfo.GetBaseTransform());//Print the GEO Puffer
            DrawMeasure(pg,PrnProps,null);
            MainFrame.OnMapPaint(pg,DevInfo.GetBaseTransform());
            MainPane.DrawPinImages(pg,DevInfo);

            // The clip is restored before the frame and footer are drawn, because both lie outside
            // the image area.
            pg.setClip(Clip); //Reset the clip

            //Print the image surround frame (one line)
            pg.translate(-OrgX,-OrgY);//Set Origin to Page (0,0)
            BasicStroke LStyle = new BasicStroke(2.0f);
            ((Graphics2D) pg).setStroke(LStyle);
            pg.setColor(Color.black);
            // The 2-pixel stroke is centred on the path, so insetting by 1 keeps it inside the
            // imageable area. ResY was already reduced, so this frame encloses only the image
            // part.
            pg.drawRect(1,1, ((int) ResX) - 2, ((int) ResY) - 2);

            //print the footer below the image border
            if(PrnProps.Legend)
            {
                int TextX = 12;
                // The footer box starts 4 pixels below the frame and is 76 pixels high.
                int TextY = (int)ResY + 2 * 2;
                pg.drawRect(1,TextY, ((int) ResX) - 2, 82 - 3 * 2);
                // The Canvas only supplies FontMetrics, so the text heights follow screen metrics,
                // not printer metrics.
                Canvas Can = new Canvas();
                Font StdFont = pg.getFont();
                Font TxtFont = StdFont.deriveFont(Font.BOLD, 20f);
                pg.setFont(TxtFont);
                pg.setColor(Color.black);
                FontMetrics FMetric = Can.getFontMetrics(TxtFont);
                int TextH = FMetric.getHeight();

                TextY += (TextH - 2 * 2);
                pg.drawString(PrintItem+" "+MainFrame.MainExtension.AreaName, TextX,TextY);
                
                pg.setFont(StdFont);
                FMetric = Can.getFontMetrics(StdFont);
                TextH = FMetric.getHeight();

                double Scale = PrnProps.GetScale();
                String MsgText = "";
                if(PrnProps.PrintScale > 0) MsgText = "Maßstab "+PrnProps.GetScaleStr();
                else
                {
                    //Calc automatic Scale
                    Scale = PrnInfo.GetSectordX()/(PrnInfo.GetPrnX()/7200*2.54);
                    MsgText = "Maßstab " + ImgInfo.FormatScale(Scale);
                }
                // Scale/100 is the geographic length that one centimetre of paper covers. For
                // example, scale 5000 gives 50.
                MsgText += " (1cm = "+ImgInfo.FormatGeo3(Scale/100,false)+" Breite = "+ImgInfo.FormatGeo3(PrnInfo.GetSectordX(),false)+" Höhe = "+ImgInfo.FormatGeo3(PrnInfo.GetSectordY(),false)+")";
                TextY += TextH;
                pg.drawString(MsgText,TextX, TextY);
                TextY += TextH;

                //Add Distance and Area if provided and activated
                if(Mess!=null&&MainFrame.GetMessVisibility())
                {
                    Object Part = Mess.GetActivePart();
                    if(Mess.IsPartComplete(Part)&& Mess.PartList.size()==1)
                    {
                        // Java passes doubles by value, so the holder receives the last segment
                        // length.
                        doubleBox LastSeg = new doubleBox();//Neccessary by reference
                        double Measure =0.0;
                        final char cb = ' ';
                        final char cm = 'm';
                        final char ck = 'k';
                        final char cs = '\u00B2'; //U+00B2
                        Measure = Mess.GetDistance(Part, null,LastSeg);
                        MsgText = "Vermessung (Strecke: " + ImgInfo.FormatGeo3(Measure,true);
                        Measure = Mess.GetArea(Part, null);
                        MsgText = MsgText + " / Fläche: ";
                        // Only areas strictly above 1,000,000 switch to km². For example,
                        // 2,500,000 prints as 2.5 km², while exactly 1,000,000 stays in m².
                        if(Measure > 1000000.0)MsgText = MsgText + ImgInfo.FormatD3.format(Measure/1000000.0) + cb+ck+cm+cs;
                        else MsgText = MsgText + ImgInfo.FormatD3.format(Measure) + cb+cm+cs;
                        MsgText+= ")";
                        pg.drawString(MsgText,TextX, TextY);
                    }
                }
                // TextY advances even when no measurement line was printed, so PrnText always sits
                // on the same line.
                TextY += TextH;
                pg.drawString(PrnProps.PrnText,TextX, TextY);
            }

            System.gc();
        }
        catch(Throwable ex)
        {
           ex.printStackTrace();
        }
        return Printable.PAGE_EXISTS;
    }

    private void DrawPrintFrame(Graphics g)
    {
        //Draw the print frame only for a fixed print scale
        if(PrnProps.PrintScale > 0)
        {
            CRect Rect = new CRect();
            if(GetPrintFrame(Rect,false,false))
            {
                int Pt1X = ImgInfo.GeoXWnd(Rect.Pt1X);
                // Rect.Pt2Y gives the top window edge and Pt1Y the bottom. The -n / +n offsets
                // then push each of the three rings outward.
                int Pt1Y = ImgInfo.GeoYWnd(Rect.Pt2Y);
                int Pt2X = ImgInfo.GeoXWnd(Rect.Pt2X);
                int Pt2Y = ImgInfo.GeoYWnd(Rect.Pt1Y);
                
                //Draw Shadowed Hair Line
                g.setColor(Color.black);
                g.drawLine(Pt1X-3,Pt1Y-3,Pt2X+3,Pt1Y-3);
                g.drawLine(Pt2X+3,Pt1Y-3,Pt2X+3,Pt2Y+3);
                g.drawLine(Pt2X+3,Pt2Y+3,Pt1X-3,Pt2Y+3);
                g.drawLine(Pt1X-3,Pt2Y+3,Pt1X-3,Pt1Y-3);

                // A white ring between two black rings keeps the frame visible on both dark and
                // light map areas.
                g.setColor(Color.white);
                g.drawLine(Pt1X-2,Pt1Y-2,Pt2X+2,Pt1Y-2);
                g.drawLine(Pt2X+2,Pt1Y-2,Pt2X+2,Pt2Y+2);
                g.drawLine(Pt2X+2,Pt2Y+2,Pt1X-2,Pt2Y+2);
                g.drawLine(Pt1X-2,Pt2Y+2,Pt1X-2,Pt1Y-2);

                //Draw Hard Line
                g.setColor(Color.black);
                g.drawLine(Pt1X-1,Pt1Y-1,Pt2X+1,Pt1Y-1);
                g.drawLine(Pt2X+1,Pt1Y-1,Pt2X+1,Pt2Y+1);
                g.drawLine(Pt2X+1,Pt2Y+1,Pt1X-1,Pt2Y+1);
                g.drawLine(Pt1X-1,Pt2Y+1,Pt1X-1,Pt1Y-1);
            }
            Rect = null;
        }
    }

    /*
     * Draw the selection rectangle
     */
    private void DrawMark(Graphics g)
    {
        if(HasMarkRect())
        {
            if(MainFrame.GetActiveTool() == MainFrame.ToolRect)
            {
                BasicStroke BStyle = new BasicStroke(3.0f);
                BasicStroke GStyle = new java.awt.BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                BasicStroke PStyle = new java.awt.BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL,0, new float[] {4.0f,6.0f}, 1.0f);
                int x = ImgInfo.GeoXWnd(MarkRect.Pt1X);
                int y = ImgInfo.GeoYWnd(MarkRect.Pt1Y);
                // Width and height are not normalised here. If Pt2 lies left of or above Pt1 in
                // the window, they come out negative, and drawRect draws nothing for negative
                // sizes.
                int w = ImgInfo.GeoXWnd(MarkRect.Pt2X) - ImgInfo.GeoXWnd(MarkRect.Pt1X);
                int h = ImgInfo.GeoYWnd(MarkRect.Pt2Y) - ImgInfo.GeoYWnd(MarkRect.Pt1Y);

                //Directly start from a Background Paint
                g.setXORMode(this.getBackground());
                ((Graphics2D) g).setStroke(BStyle);
                g.drawRect(x,y,w, h);
                g.setPaintMode();
                g.setColor(Color.black);
                ((Graphics2D) g).setStroke(GStyle);
                g.drawRect(x,y,w, h);
                g.setColor(Color.white);
                ((Graphics2D) g).setStroke(PStyle);
                g.drawRect(x,y,w, h);
            }
        }
    }

    /*
     * Draw the info point (selection point)
     */
    private void DrawInfoMark(Graphics g)
    {
        if(MainFrame.GetFeaturesState() && InfoRect != null)
        {
            double xmin = InfoRect.Pt1X;
            double ymin = InfoRect.Pt1Y;
            double xmax = InfoRect.Pt2X;
            double ymax = InfoRect.Pt2Y;
            double temp;

            // The corners are swapped into min/max order so the marker and box do not depend on
            // how the rectangle was dragged.
            if (xmax<xmin)
            {
                temp = xmin;
                xmin = xmax;
                xmax = temp;
            }
            if (ymax<ymin)
            {
                temp = ymin;
                ymin = ymax;
                ymax = temp;
            }

            {
                int x = ImgInfo.GeoXWnd(xmin);
                int y = ImgInfo.GeoYWnd(ymax);
                int cx = ImgInfo.GeoXWnd((xmin+xmax)/2.0);
                int cy = ImgInfo.GeoYWnd((ymin+ymax)/2.0);
                int w = Math.abs(ImgInfo.GeoXWnd(xmax) - ImgInfo.GeoXWnd(xmin));
                int h = Math.abs(ImgInfo.GeoYWnd(ymax) - ImgInfo.GeoYWnd(ymin));

                g.setColor(Color.black);
                g.drawOval(cx - 8,cy - 8,16,16);
                g.setColor(Color.white);
                g.drawOval(cx - 7,cy - 7,14,14);
                //Right Top Line
                g.drawLine(cx + 2,cy - 2,cx + 2,cy + 2);
                g.drawLine(cx + 2,cy - 2,cx + 6,cy - 6);
                //Top Left Line
                g.drawLine(cx - 2,cy - 2,cx + 2,cy - 2);
                g.drawLine(cx - 2,cy - 2,cx - 6,cy - 6);
                //Left Bottom Line
                g.drawLine(cx - 2,cy + 2,cx - 2,cy - 2);
                g.drawLine(cx - 2,cy + 2,cx - 6,cy + 6);
                //Bottom Right Line
                g.drawLine(cx + 2,cy + 2,cx - 2,cy + 2);
                g.drawLine(cx + 2,cy + 2,cx + 6,cy + 6);
                g.setColor(Color.black);
                //Right Top Line
                g.drawLine(cx + 1,cy - 1,cx + 1,cy + 1);
                //Top Left Line
                g.drawLine(cx - 1,cy - 1,cx + 1,cy - 1);
                //Left Bottom Line
                g.drawLine(cx - 1,cy + 1,cx - 1,cy - 1);
                //Bottom Right Line
                g.drawLine(cx + 1,cy + 1,cx - 1,cy + 1);
                g.drawLine(cx, cy - 3, cx, cy - 6);
                g.drawLine(cx + 3, cy, cx + 6, cy);
                g.drawLine(cx, cy + 3, cx, cy + 6);
                g.drawLine(cx - 3, cy, cx - 6, cy);

                // The box is only drawn when it is more than 20 pixels in both directions, so a
                // click-sized area shows just the circle marker.
                if(w > 20 && h > 20)
                {
                    g.setXORMode(this.getBackground());
                    ((Graphics2D) g).setStroke(new BasicStroke(2.0f));
                    g.drawRect(x,y,w, h);
                }
            }
        }
    }

    /*
     * Draw the dimensions of Lines and Rectangles
     */
    private void DrawDimension(Graphics2D g2D, AffineTransform Org, int[] PtsX, int[] PtsY, double[] Len)
    {
        int fh = 10;
        int x,y,idx,len;
        double l,a;
        Font ft = new Font("Helvetica", Font.PLAIN, 12);
        FontRenderContext rc = new FontRenderContext(ft.getTransform(),false,false);
        AffineTransform at = g2D.getTransform();
        g2D.setFont(ft);

        len = Len.length;
        // Label idx belongs to the segment from point idx-1 to point idx. Len[0] is never read,
        // and PtsX and PtsY must hold at least Len.length entries.
        for (idx=1;idx<len;idx++)
        {
            try
            {
                //Calculate the Position
                x = (PtsX[idx-1] + PtsX[idx])/2;  //Center Point
                y = (PtsY[idx-1] + PtsY[idx])/2;  //Center Point
                String s = ImgInfo.FormatGeo1(Len[idx],false);
                l = (ft.getStringBounds(s, rc)).getWidth();
                //Find the angle (atan2 can handle NeGaTiVe/0 and POsiTiVe arguments)
                a = Math.atan2((PtsY[idx] - PtsY[idx-1]),(PtsX[idx] - PtsX[idx-1]));
                // Rotating (-l/2, -fh) by the segment angle centres the text on the segment and
                // lifts it one font height above the line.
                CPoint pt = CImgInfo.PtRotate(new CPoint(-l/2,-fh),a);

                //Transformation Matrix is reset every time
                //Used Org, the entry matrix
                g2D.setTransform(Org);
                //Shift the origin
                g2D.translate((int)(x + pt.PosX + 0.5), (int)(y + pt.PosY + 0.5));
                //Rotate the current transform (context)
                g2D.rotate(a);
                g2D.setColor(Color.white);
                g2D.fillRect(-1,-fh,(int)l + 2,fh+2);
                g2D.setColor(Color.black);
                g2D.drawString(s, 0, 0);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        //Return to Base Matrix
        g2D.setTransform(at);
    }

    private void DrawSize(Graphics2D g2D, AffineTransform Org, Object Part, CPoint TxtPt, boolean HasArea)
    {
        int fh = 12;
        double d;
        Font ft = new Font("Helvetica", Font.PLAIN, 14);
        FontRenderContext rc = new FontRenderContext(ft.getTransform(),false,false);
        AffineTransform at = g2D.getTransform();
        g2D.setFont(ft);

        //Show distance output when selected
        if (MeasureState.ShowStrecke)
        {
            d = Mess.GetDistance(Part,null,new doubleBox());
            if (d>0)
            {
                String s = "S = " + ImgInfo.FormatGeo3(d,true);
                d = (ft.getStringBounds(s, rc)).getWidth();
                g2D.setTransform(Org);
                g2D.translate((int)(TxtPt.PosX - d/2), (int)(TxtPt.PosY));
                g2D.setColor(Color.white);
                g2D.fillRect(-1,-fh-7,(int)d + 2,fh+2);
                g2D.setColor(Color.black);
                // The distance label sits above TxtPt with its baseline at -7, and the area label
                // sits below at +7. Each is centred horizontally on TxtPt.
                g2D.drawString(s, 0, (int)-7);
            }
        }
        //Show area output when selected and the part has an area
        if (MeasureState.ShowFlaeche && HasArea)
        {
            d = Mess.GetArea(Part,null);
            if(d>0.0)
            {
                String s = "A = ";
                final char cb = ' ';
                final char cm = 'm';
                final char ck = 'k';
                final char cs = '\u00B2'; //U+00B2

                if(d > 1000000.0)s += ImgInfo.FormatD3.format(d/1000000.0) + cb+ck+cm+cs;
                else s += ImgInfo.FormatD3.format(d) + cb+cm+cs;

                d = (ft.getStringBounds(s, rc)).getWidth();
                g2D.setTransform(Org);
                g2D.translate((int)(TxtPt.PosX - d/2), (int)(TxtPt.PosY));
                g2D.setColor(Color.white);
                g2D.fillRect(-1,-fh+7,(int)d + 2,fh+2);
                g2D.setColor(Color.black);
                g2D.drawString(s, 0, (int)7);
            }
        }
        //Return to Base Matrix
        g2D.setTransform(at);
    }

    protected  CPoint GetTextPoint(CRect Box, CPrintProps PrintProps, CResInfo ResInfo, CDevInfo DevInfo)
    {
        double PosX,PosY;
        CPoint Result;

        //Point for Stage and Dimension output (Center of rectangle)
        PosX = (Box.Pt1X+Box.Pt2X)/2;
        PosY = (Box.Pt1Y+Box.Pt2Y)/2;
        // PrintProps takes precedence over ResInfo. The window mapping is used only when both are
        // null.
        if(PrintProps != null)// Active Printing
            Result = new CPoint(PrnInfo.GeoXDev(PosX,DevInfo.OrgX,DevInfo.UnitX),PrnInfo.GeoYDev(PosY,DevInfo.OrgY,DevInfo.UnitY));
        else
            if(ResInfo != null)// Active Export Image
                Result = new CPoint(ResInfo.GeoXDev(PosX),ResInfo.GeoYDev(PosY));
                //Active display on map
            else Result = new CPoint(ImgInfo.GeoXWnd(PosX),ImgInfo.GeoYWnd(PosY));
        return Result;
    }
    /*
     * Generate the temporary points array from the measure tool or quest tool
     */
    private void FillPointsArray(CPoint Origin, Iterator PartPoints,int[] PtsX, int[] PtsY, double[] Len, CPrintProps PrintProps, CResInfo ResInfo, CDevInfo DevInfo)
    {
        int Index = 1;
        CPoint Prev = Origin;

        if(PrintProps != null) //Active Printing
        {
            // Slot 0 and slot 1 both start at the origin. The first iterated point overwrites slot
            // 1, so an empty iterator leaves one zero-length segment.
            PtsX[0] = PtsX[1] = PrnInfo.GeoXDev(Origin.PosX,DevInfo.OrgX,DevInfo.UnitX);
            PtsY[0] = PtsY[1] = PrnInfo.GeoYDev(Origin.PosY,DevInfo.OrgY,DevInfo.UnitY);
            Iterator it = PartPoints;
            while(it.hasNext())
            {
                CPoint Point = (CPoint)it.next();
                PtsX[Index] = PrnInfo.GeoXDev(Point.PosX,DevInfo.OrgX,DevInfo.UnitX);
                PtsY[Index] = PrnInfo.GeoYDev(Point.PosY,DevInfo.OrgY,DevInfo.UnitY);
                // Lengths are measured in geographic units, not device pixels. Len[1] is the
                // distance from Origin to the first point, and the arrays need one more slot than
                // there are points.
                Len[Index] = Math.sqrt(Math.pow(Math.abs(Point.PosX-Prev.PosX),2)+Math.pow(Math.abs(Point.PosY-Prev.PosY),2));
                Prev = Point;
                Index++;
            }
        }
        else
        {
            if(ResInfo != null) // Active Export Image
            {
                PtsX[0] = PtsX[1] = ResInfo.GeoXDev(Origin.PosX);
                PtsY[0] = PtsY[1] = ResInfo.GeoYDev(Origin.PosY);
                Iterator it = PartPoints;
                while(it.hasNext())
                {
                    CPoint Point = (CPoint)it.next();
                    PtsX[Index] = ResInfo.GeoXDev(Point.PosX);
                    PtsY[Index] = ResInfo.GeoYDev(Point.PosY);
                    Len[Index] = Math.sqrt(Math.pow(Math.abs(Point.PosX-Prev.PosX),2)+Math.pow(Math.abs(Point.PosY-Prev.PosY),2));
                    Prev = Point;
                    Index++;
                }
            }
            else //Active display on map
            {
                PtsX[0] = PtsX[1] = ImgInfo.GeoXWnd(Origin.PosX);
                PtsY[0] = PtsY[1] = ImgInfo.GeoYWnd(Origin.PosY);
                Iterator it = PartPoints;
                while(it.hasNext())
                {
                    CPoint Point = (CPoint)it.next();
                    PtsX[Index] = ImgInfo.GeoXWnd(Point.PosX);
                    PtsY[Index] = ImgInfo.GeoYWnd(Point.PosY);
                    Len[Index] = Math.sqrt(Math.pow(Math.abs(Point.PosX-Prev.PosX),2)+Math.pow(Math.abs(Point.PosY-Prev.PosY),2));
                    Prev = Point;
                    Index++;
                }
            }
        }
    }
    /*
     * Create a dynamic line from startpoint beyond the map rectangle
     * in the same direction as the original arc delta
     */
    private Line2D.Double CreateArcLine(CPoint Anchor)
    {
        double Rep,CenterX,CenterY,dx,dy;
        //Calculate center of map
        CRect MapRect = ImgInfo.GetMapRect();
        CSize MapSize = ImgInfo.GetMapSize();
        CenterX = 0.5*(MapRect.Pt1X + MapRect.Pt2X);
        CenterY = 0.5*(MapRect.Pt1Y + MapRect.Pt2Y);

        //Calculate Max dynamic distance
        dx = Anchor.PosX - CenterX;
        dy = Anchor.PosY - CenterY;
        double DynDist = Math.sqrt(dx*dx+dy*dy);
        // Adding the larger map side to the distance from anchor to centre puts the end point
        // beyond the map from any anchor.
        DynDist += Math.max(MapSize.dX,MapSize.dY);

        //Calculate normalization factor to fit max size
        dx = ArcDelta.dX;
        dy = ArcDelta.dY;
        // Rep scales ArcDelta to length DynDist. For example, DynDist 300 and delta (3,4) give Rep
        // 60 and an end offset of (180,240). A zero ArcDelta yields non-finite coordinates.
        Rep = Math.sqrt(DynDist*DynDist/(dx*dx+dy*dy));
        //Result lengthen direction and fit len at the point when arcmeassure was started
        return new Line2D.Double(Anchor.PosX,Anchor.PosY,Anchor.PosX + Rep * dx,Anchor.PosY + Rep * dy);

    }

  private void DrawMeasure(Graphics Gra, CPrintProps PrintProps, CResInfo ResInfo)
  { if (MainFrame.GetMessVisibility() && Mess!=null)
    { CDevInfo DevInfo = null;
      Iterator Parts   = null;
      // Grundtransformation des Graphics-Objekts abspeichern
      AffineTransform Org = ((Graphics2D)Gra).getTransform();
      AffineTransform Trafo=null;
      try
      { boolean Dimmed = PrintProps==null && ResInfo==null;
        CRect   MapBox = null;
        Color   NormWhite = new Color(255,255,255,255);
        Color   DimmWhite = new Color(255,255,255,128);
        Color   NormRed   = new Color(255,  0,  0,255);
        Color   NormBlack = new Color(  0,  0,  0,255);
        Color   DimmBlack = new Color(  0,  0,  0,128);
        Color   NormPoly  = new Color(  0,  0,255,100);
        Color   DimmPoly  = new Color(  0,  0,255, 50);
        BasicStroke GStyle = new BasicStroke(MSW+2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
        // Zero-length dashes with square caps give square dots of MSW pixels every 2*MSW. With
        // MSW=5 that is 5 px dots 10 px apart, over the 7 px wide line of GStyle.
        BasicStroke PStyle = new BasicStroke(MSW, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1, new float[]{0,2*MSW}, 1);
        Graphics2D Gra2D = (Graphics2D) Gra.create();
        Gra2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Gra2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        if (PrintProps!=null)
        { DevInfo = GetDevInfo(PrnInfo, PrintProps);
          MapBox  = new CRect(DevInfo.OrgX,
                              DevInfo.OrgY-DevInfo.GkdY,
                              DevInfo.OrgX+DevInfo.GkdX,
                              DevInfo.OrgY);
          Trafo  = DevInfo.GetBaseTransform();
          Parts = PrintProps.AreaParts.iterator();
        }
        else
        { MapBox  = ResInfo!=null ? ResInfo.GeoRect : ImgInfo.GetMapRect();
          Trafo  = ResInfo!=null ? ResInfo.GetBaseTransform() : ImgInfo.GetBaseTransform();
          Parts  = Mess.PartList.iterator();
        }
        // alle Teile der Fläche
        Object Active = Mess.GetActivePart();
        while (Parts.hasNext())
        { Object Part = Parts.next();
          Iterator Points = Mess.GetPartPointsIterator(Part);
          // Bounding-Box
          CRect PartBox = Mess.GetPartBBox(Part);
          // nur sichtbare Flächen?
          if (PartBox==null || MapBox==null || PartBox.Intersects(MapBox))
          { CPoint Origin = Mess.GetPartOrigin(Part);
            int    Count  = Mess.GetPartPointCount(Part);
            int[]  PtsX=null, PtsY=null;
            double[]    Len=null;
            // Arrays einlegen
            if (Count>=0 && Origin!=null && Points!=null)
            {
              // Arrays get one slot more than the stored points, and at least two, so the segment
              // loops below always have one segment. Example: 3 points give 4 slots.
              if (Count==0) Count=2;
              else          Count++;
              PtsX = new int[Count];
              PtsY = new int[Count];
              Len  = new double[Count];
              FillPointsArray(Origin, Points, PtsX, PtsY, Len, PrintProps, ResInfo, DevInfo);
              // Pufferflächen zeichnen
              boolean FillArea = false;
              CGeoShape BufShape = Mess.GetAreaPartShape(Part);
              if (BufShape!=null)
              { // erzeugen
                // The buffer is built only once and kept in BufShape.BufferShape for later paints.
                if (Mess.GetPartBuffer(Part)>0 && BufShape.BufferShape==null)
                  BufShape.BufferShape = Blender.MakeGeoBuffer(BufShape.Shapes, BufShape.Lines, BufShape.Points, null);
                // zeichnen
                if (BufShape.BufferShape!=null) DrawGeoBuffer(Gra2D, Trafo, BufShape.BufferShape);
                // füllen
                if (BufShape.Shapes.size()>0) FillArea=true;
              }
              // .. oder automatische Fläche
              else if (Count>2) if (MeasureState.ShapeType==0 || MeasureState.ShapeType==1) FillArea=true;
              if (FillArea)
              { Gra2D.setColor(Dimmed ? (Part==Active ? NormPoly : DimmPoly) : NormPoly);
                Gra2D.fillPolygon(PtsX, PtsY, Count);
              }
              // breite Mittellinie
              Gra2D.setColor(Dimmed ? (Part==Active ? NormRed : DimmBlack) : NormBlack);
              Gra2D.setStroke(GStyle);
              for (int idx=1; idx<Count; idx++) Gra2D.drawLine(PtsX[idx-1], PtsY[idx-1], PtsX[idx], PtsY[idx]);
              // weisse, unterbrochene Linie darauf
              Gra2D.setColor(Dimmed ? (Part==Active ? NormWhite : DimmWhite) : NormWhite);
              Gra2D.setStroke(PStyle);
              for (int idx=1; idx<Count; idx++) Gra2D.drawLine(PtsX[idx-1], PtsY[idx-1], PtsX[idx], PtsY[idx]);
              // schwarze Beschriftung
              Gra2D.setStroke(new BasicStroke(1));
              Gra2D.setColor(NormBlack);
              // Distanzen
              if (MainFrame.MainExtension.GetMessShowDimens()) DrawDimension(Gra2D, Org, PtsX, PtsY, Len);
              // Flächen- Umfangsbeschriftung
              DrawSize(Gra2D, Org, Part, GetTextPoint(PartBox, PrintProps, ResInfo, DevInfo), FillArea);
            }
          }
        }
        // Messtext
        if (MessText!=null) MessText.DrawMessText(Gra2D,
                                                 PrintProps,
                                                 ResInfo,
                                                 DevInfo,
                                                 this);
        // digitalisierte Messhilfen
        if (Active!=null)
        { if (DigiDist) 
          { CPoint Anchor = Mess.GetPartAnchor(Active, null);
            Color EnvelColor = new Color(128,128,255);
            Gra2D.setColor(EnvelColor);
            // Circle of radius Distance in map units around the anchor, mapped to the output by
            // Trafo.
            Ellipse2D.Double DistCircle = new Ellipse2D.Double(Anchor.PosX-Distance, Anchor.PosY-Distance, 2*Distance, 2*Distance);
            Gra2D.draw(Trafo.createTransformedShape(DistCircle));
          }
          if (DigiArc)
          { CPoint Anchor = Mess.GetPartAnchor(Active, null);
            Color EnvelColor = new Color(128,128,255);
            Gra2D.setColor(EnvelColor);
            Gra2D.draw(Trafo.createTransformedShape(CreateArcLine(Anchor)));
          }
        }
        Gra2D.dispose();
      } catch (Exception ex) { ex.printStackTrace(); }
      // dann evtl. überzeichnete Messlinie wiederherstellen
      if (KickAntiLine) DrawAntiLine(Gra, PtPrev, false);
    }
  } // DrawMeasure

  //-----------------------------
  // Koordinatenkreuz
  private void DrawCoordinate(Graphics Gra)
  { CPoint CoPt;
  
    if ((CoPt=MainFrame.MainExtension.GetCoordZoomPoint())!=null)
    { int XPos = ImgInfo.GeoXWnd(CoPt.PosX);
      int YPos = ImgInfo.GeoYWnd(CoPt.PosY);
      int PaneW = GetPaneWidth();
      int PaneH = GetPaneHeight();
  
      Gra.setColor(Color.red);
      ((Graphics2D)Gra).setStroke(new BasicStroke(1));
      // Crosshair only when the point lies strictly inside the pane; otherwise a line from the
      // pane centre points toward it.
      if (XPos>0 && XPos<PaneW && YPos>0 && YPos<PaneH)
      { Gra.drawLine(0, YPos, PaneW, YPos);
        Gra.drawLine(XPos, 0, XPos, PaneH);
      }
      else
      { Gra.drawLine(PaneW/2, PaneH/2, XPos, YPos);
      }
    }
  } // DrawCoordinate
  
  //-----------------------------
  // Hilfsroutinen
  //-----------------------------
  public void DrawRubberRect(Point Pt1, Point Pt2, boolean restore)
  { Graphics g;

    if ((g=getGraphics())!=null)
    { g.setXORMode(getBackground());
      // Erases the rectangle from Pt1 to PtPrev, so Pt1 must be the same corner as in the previous
      // call.
      if (restore && AntiDrawMode)
      { g.drawLine(Pt1.x, Pt1.y, PtPrev.x, Pt1.y);
        g.drawLine(PtPrev.x, Pt1.y, PtPrev.x, PtPrev.y);
        g.drawLine(PtPrev.x, PtPrev.y, Pt1.x, PtPrev.y);
        g.drawLine(Pt1.x, PtPrev.y, Pt1.x, Pt1.y);
      }
      g.drawLine(Pt1.x,  Pt1.y,  Pt2.x, Pt1.y);
      g.drawLine(Pt2.x,  Pt1.y,  Pt2.x, Pt2.y);
      g.drawLine(Pt2.x,  Pt2.y,  Pt1.x, Pt2.y);
      g.drawLine(Pt1.x,  Pt2.y,  Pt1.x, Pt1.y);
      g.dispose();
    }
    // PtPrev is updated even when no Graphics was available.
    PtPrev.x = Pt2.x;
    PtPrev.y = Pt2.y;
    AntiDrawMode = true;
  } // DrawRubberRect

  private void DrawAntiLine(Point Actual, boolean restore)
  { DrawAntiLine(getGraphics(), Actual, restore);
  } // DrawAntiLine(Point,boolean)
  
  private void DrawAntiLine(Graphics g, Point Actual, boolean restore)
  { Object Part;
    CPoint Anchor;

    if (g!=null && Mess!=null && (Part=Mess.GetActivePart())!=null && (Anchor=Mess.GetPartAnchor(Part, MeasureState.ShapeEditRef))!=null)
    { int Type   = Mess.GetPartShapeType(Part);
      int Size   = Mess.GetPartPointCount(Part);
      int OrgX   = ImgInfo.GeoXWnd(Anchor.PosX);
      int OrgY   = ImgInfo.GeoYWnd(Anchor.PosY);
      CPoint Origin = null;
      boolean LineEdit=false;
      boolean ArcLines=false;
      // Editiermodus?
      Origin = MeasureState.ShapeEditRef!=null ? Mess.GetPartPrevious(Part, MeasureState.ShapeEditRef) : Mess.GetPartOrigin(Part);
      // Linienstück für Formtyp 0 oder 1?
      ArcLines = Type==0 || Type==1;
      // Linienstück beim Editieren (Formtyp 2)?
      if (MeasureState.ShapeEditRef!=null && Type==2)
      { LineEdit = true;
        // When editing shape type 2, the two-sided segment is used only for PointIdx 0 .. Size-2.
        if (MeasureState.ShapeEditRef.PointIdx>=0 &&
            MeasureState.ShapeEditRef.PointIdx<Size-1) ArcLines=true;
        // Wenn der zuletzt gesetzte Punkt beim Schließen geschoben wird
        if (MeasureState.ShapeEditRef.PointIdx==Size-1)
        { OrgX = ImgInfo.GeoXWnd(Origin.PosX);
          OrgY = ImgInfo.GeoYWnd(Origin.PosY);
        }
      }
      // jetzt greift das "XOR-Mode"
      g.setXORMode(getBackground());
      // Liniensegment für Verformung oder dynamisch
      if (Origin!=null && Origin!=Anchor && ArcLines)
      { // Zeichnen mit "Drag"
        int[] PtsX = new int[6];
        int[] PtsY = new int[6];
        // alte Position löschen und neue zeichnen
        if (restore && AntiDrawMode)
        { if (!MainFrame.MainExtension.IsFillModeSimple() && !LineEdit)
          { PtsX[0] = OrgX;                       PtsY[0]=OrgY;
            PtsX[1] = ImgInfo.GeoXWnd(Origin.PosX); PtsY[1]=ImgInfo.GeoYWnd(Origin.PosY);
            PtsX[2] = PtPrev.x;                   PtsY[2]=PtPrev.y;
            PtsX[3] = PtsX[0];                    PtsY[3]=PtsY[0];
            PtsX[4] = Actual.x;                   PtsY[4]=Actual.y;
            PtsX[5] = PtsX[1];                    PtsY[5]=PtsY[1];
            // fillPolygon uses the even-odd rule. The old triangle (Org, Origin, PtPrev) and the
            // new one (Org, Actual, Origin) in one polygon leave their overlap unfilled. One XOR
            // fill therefore removes the old triangle and adds the new one.
            g.fillPolygon(PtsX,PtsY,6);
          }
          else
          { PtsX[0] = OrgX;                       PtsY[0]=OrgY;
            PtsX[1] = PtPrev.x;                   PtsY[1]=PtPrev.y;
            PtsX[2] = ImgInfo.GeoXWnd(Origin.PosX); PtsY[2]=ImgInfo.GeoYWnd(Origin.PosY);
            // The old polyline is drawn first to erase it, then the same array with Actual in the
            // middle slot draws the new one.
            g.drawPolyline(PtsX,PtsY,3);
            PtsX[1] = Actual.x;                   PtsY[1]=Actual.y;
            g.drawPolyline(PtsX,PtsY,3);
          }
        }
        else
        { if (!MainFrame.MainExtension.IsFillModeSimple() && !LineEdit)
          { PtsX[0] = OrgX;                       PtsY[0]=OrgY;
            PtsX[1] = ImgInfo.GeoXWnd(Origin.PosX); PtsY[1]=ImgInfo.GeoYWnd(Origin.PosY);
            PtsX[2] = Actual.x;                   PtsY[2]=Actual.y;
            PtsX[3] = PtsX[0];                    PtsY[3]=PtsY[0];
            g.fillPolygon(PtsX, PtsY, 4);
          }
          else
          { PtsX[0] = OrgX;                       PtsY[0]=OrgY;
            PtsX[1] = Actual.x;                   PtsY[1]=Actual.y;
            PtsX[2] = ImgInfo.GeoXWnd(Origin.PosX); PtsY[2]=ImgInfo.GeoYWnd(Origin.PosY);
            g.drawPolyline(PtsX,PtsY,3);
          }
        }
      }
      else
      { if (restore && AntiDrawMode) g.drawLine(OrgX, OrgY, PtPrev.x, PtPrev.y);
        g.drawLine(OrgX, OrgY, Actual.x, Actual.y);
      }
      // Merker aktualisieren
      PtPrev.x = Actual.x;
      PtPrev.y = Actual.y;
      AntiDrawMode = true;
    }
  } // DrawAntiLine(Graphics,Point,boolean)

  /**
   * Anchor must match the previous call, or the erase misses the old line.
   */
  protected void Draw2AntiLine(Graphics g, Point Anchor, Point Actual)
  { if (g!=null)
    { g.setXORMode(getBackground());
      // letzte Linie löschen
      if (AntiDrawMode) g.drawLine(Anchor.x, Anchor.y, PtPrev.x, PtPrev.y);
      // neue Linie eintragen
      g.drawLine(Anchor.x, Anchor.y, Actual.x, Actual.y);
      // Merker aktualisieren
      PtPrev.x = Actual.x;
      PtPrev.y = Actual.y;
      AntiDrawMode = true;
    }
  } // Draw2AntiLine

  protected void DrawAntiDist(Graphics g, CPoint Previous, CPoint Anchor, Point Pos)
  { Point2D.Double MapPos = new Point2D.Double(ImgInfo.WndXGeo(Pos.x),
                                                   ImgInfo.WndYGeo(Pos.y));
    double arc = Double.NaN;
    // normieren auf vorgegebene Länge
    double ax  = Anchor.PosX;
    double ay  = Anchor.PosY;
    double dx  = MapPos.x - ax;
    double dy  = MapPos.y - ay;
    // Scales the cursor vector to length Distance. Example: Distance 10, cursor offset (3,4) of
    // length 5 gives sf=2 and the point anchor+(6,8).
    double sf  = Math.sqrt(Distance*Distance/(dx*dx+dy*dy));
    MapPos.setLocation(ax+sf*dx, ay+sf*dy);
    // Position auf Bildschirm eintragen
    Draw2AntiLine(g,
                  new Point(ImgInfo.GeoXWnd(Anchor.PosX), ImgInfo.GeoYWnd(Anchor.PosY)),
                  new Point(ImgInfo.GeoXWnd(MapPos.x),    ImgInfo.GeoYWnd(MapPos.y)));
    // Winkel bestimmen
    if (Previous!=null)
    { // Winkel zwischen den beiden Vektoren
      ax  = Anchor.PosX - Previous.PosX;
      ay  = Anchor.PosY - Previous.PosY;
      dx  = MapPos.x    - Anchor.PosX;
      dy  = MapPos.y    - Anchor.PosY;
      // acos yields 0..180 degrees between the previous segment and the new one.
      arc = Math.acos((ax*dx+ay*dy)/(Math.sqrt(ax*ax+ay*ay)*Math.sqrt(dx*dx+dy*dy)))*180/Math.PI;
      // ggf. "konvex"
      if (dy*ax-dx*ay>0) arc = 360-arc;
    }
    // auch in Statuszeile angeben
    ImgInfo.ShowStatusbarText("Abstand = "+ImgInfo.FormatGeo3(Distance, true)+"   "
                              +"Winkel = "+(Double.isNaN(arc) ? "" : ImgInfo.FormatD3.format(arc)+"°"));
  } // DrawAntiDist

  protected void DrawAntiArc(Graphics g, CPoint Anchor, Point Pos)
  { Point2D.Double MapPos = new Point2D.Double(ImgInfo.WndXGeo(Pos.x),
                                                   ImgInfo.WndYGeo(Pos.y));
    double AncDist = 0;
    // Lot auf Distanz-Vektor durch Maus-Cursor
    double dx = ArcDelta.dY;
    double dy = ArcDelta.dX;
    double Mobi1x = MapPos.x+dx;
    double Mobi1y = MapPos.y-dy;
    double Mobi2x = MapPos.x-dx;
    double Mobi2y = MapPos.y+dy;
    // Schnittpunkt des Lotes mit dem Distanz-Vektor
    Point2D.Double CrossPt = Blender.IntersectLines(Mobi1x, Mobi1y, Mobi2x, Mobi2y,
                                                    Anchor.PosX,
                                                    Anchor.PosY,
                                                    Anchor.PosX+ArcDelta.dX,
                                                    Anchor.PosY+ArcDelta.dY);
    // Without an intersection the anchor is used and the distance stays 0. AncDist is never
    // negative, even for a cursor behind the anchor.
    if (CrossPt==null) CrossPt = new Point2D.Double(Anchor.PosX, Anchor.PosY);
    else               { dx = CrossPt.x-Anchor.PosX; dy = CrossPt.y-Anchor.PosY; AncDist = Math.sqrt(dx*dx+dy*dy); }
    // Schnittpunkt ist neu?
    if (LastDist!=AncDist)
    { double CrossX = CrossPt.x;
      double CrossY = CrossPt.y;
      dx = ArcDelta.dY;
      dy = ArcDelta.dX;
      // Half length of the tick: ten times GetMapUnit().dX.
      double hl = ImgInfo.GetMapUnit().dX*10;
      // dx,dy are ArcDelta's components swapped, so dx*dx+dy*dy equals the squared length of
      // ArcDelta. sf scales the perpendicular to hl.
      double sf = Math.sqrt(hl*hl/(dx*dx+dy*dy));
      BasicStroke ArcStyle = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
      ((Graphics2D)g).setStroke(ArcStyle);
      g.setXORMode(getBackground());
      if (LastDist>=0)
      { double lf=Math.sqrt(LastDist*LastDist/(dx*dx+dy*dy));
        double lpx = Anchor.PosX+lf*ArcDelta.dX;
        double lpy = Anchor.PosY+lf*ArcDelta.dY;
        g.drawLine(ImgInfo.GeoXWnd(lpx+sf*dx), ImgInfo.GeoYWnd(lpy-sf*dy),
                  ImgInfo.GeoXWnd(lpx-sf*dx), ImgInfo.GeoYWnd(lpy+sf*dy));
      }
      g.drawLine(ImgInfo.GeoXWnd(CrossX+sf*dx), ImgInfo.GeoYWnd(CrossY-sf*dy),
                ImgInfo.GeoXWnd(CrossX-sf*dx), ImgInfo.GeoYWnd(CrossY+sf*dy));
      LastDist = AncDist;
    }
    // Distanz-Wert und Winkel anzeigen
    ImgInfo.ShowStatusbarText("Abstand = "+ImgInfo.FormatGeo3(AncDist, true)+"   "
                              +"Winkel = "+ImgInfo.FormatD3.format(DistArc)+"°");
  } // DrawAntiArc

  //=======================================================================
  // Rechteck für Print mit Anti-Aliasing
  //-----------------------------
  private void DrawPrintRect(Point Pt, boolean restore)
  { Graphics g;

    if ((g=getGraphics())!=null)
    { CRect Rect = new CRect();
      BasicStroke LStyle = new BasicStroke(3);
      ((Graphics2D)g).setStroke(LStyle);
      g.setXORMode(getBackground());
      if (GetPrintFrame(Rect, false, false))
      { // Abbildungsgröße
        int Pt1X = ImgInfo.GeoXWnd(Rect.Pt1X);
        // Y corners are taken crosswise, so Pt1Y is the upper window edge when the map y axis
        // grows upward.
        int Pt1Y = ImgInfo.GeoYWnd(Rect.Pt2Y);
        int Pt2X = ImgInfo.GeoXWnd(Rect.Pt2X);
        int Pt2Y = ImgInfo.GeoYWnd(Rect.Pt1Y);
        int CtrX = ImgInfo.GeoXWnd((Rect.Pt1X+Rect.Pt2X)/2);
        int CtrY = ImgInfo.GeoYWnd((Rect.Pt1Y+Rect.Pt2Y)/2);
        // "Drag"
        if (restore && AntiDrawMode)
          g.drawRect(PtPrev.x-(CtrX-Pt1X)-2, PtPrev.y-(CtrY-Pt1Y)-2, Pt2X-Pt1X+4, Pt2Y-Pt1Y+4);
        // Frame of the print size centred on the cursor, widened by 2 px on every side.
        g.drawRect(Pt.x-(CtrX-Pt1X)-2, Pt.y-(CtrY-Pt1Y)-2, Pt2X-Pt1X+4, Pt2Y-Pt1Y+4);
      }
      Rect = null;
      g.dispose();
    }
    PtPrev.x = Pt.x;
    PtPrev.y = Pt.y;
    AntiDrawMode = true;
  } // DrawPrintRect

protected void DrawGeoShape(CGeoShape GeoShape)
{
// Draws straight onto the component outside paint. In XOR mode a second call with the same shape
// erases the first.
Graphics2D g2D=(Graphics2D)getGraphics();
int Width=9;

if ((GeoShape!=null) && (g2D!=null) && (ImgInfo.IsImgValid()))
  {
  // Antialiasing einschalten, Rendering auf Geschwindigkeit setzen
	  g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	                       RenderingHints.VALUE_ANTIALIAS_ON);
	  g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
	                       RenderingHints.VALUE_RENDER_SPEED);

		if (MainFrame.MainExtension.IsFillModeSimple()==true)
	    {
			g2D.setPaintMode();
			// Farben tauschen fr schnelles Blinken
		  g2D.setColor ((AlterBlink==true) ? (new Color(48,48,48)):(new Color(208,208,208)));
			AlterBlink=!AlterBlink;
	    }
		else g2D.setXORMode(getBackground());

	if ((ImgInfo.xOfs!=0) || (ImgInfo.yOfs!=0)) g2D.translate(ImgInfo.xOfs, ImgInfo.yOfs);

  if (GeoShape.Shapes.size()>0)
	{
	java.awt.geom.Area ShapeArea;

	// The projected area is reused as long as the map state id has not moved past the cached one.
	if ((GeoShape.ShapeCache!=null) && (MapID-GeoShape.MapID<1E-4))
		{
		// Shape im Polygoncache ist noch aktuell -> dann einfach benutzen
		ShapeArea=GeoShape.ShapeCache;
		}
	else
		{
		// Shapes liegend im Cache sind nicht mehr aktuell -> Cache ggf. lschen
		// und Shape neu projiziert in Cache legen
		GeoShape.ShapeCache=null;
		GeoShape.MapID=MapID;

		ShapeArea=new java.awt.geom.Area();

		CRect View=ImgInfo.GetMapRect();
		CSize Unit=ImgInfo.GetMapUnit();
		CPoint Orig=ImgInfo.GetMapOrg();
		Path2D Holes=null;
		java.awt.geom.Area PartArea;
		Path2D Outer;
		for (CPolygon Polygon : (Vector<CPolygon>)GeoShape.Shapes)
			{
			if (View.Intersects(Polygon.BBox)==false) continue;
			Holes=null;
			Outer=new Path2D.Float(Path2D.WIND_NON_ZERO);
			Blender.WndProjPath(Outer, true, Orig.PosX, Orig.PosY, 1.0/Unit.dX, 1.0/Unit.dY,
			                    Polygon.ExternX, Polygon.ExternY);
			PartArea=new java.awt.geom.Area(Outer);
			if ((Polygon.InternX != null) && (Polygon.InternY != null))
				{
				// All holes go into one path and are subtracted in a single step. A hole with no
				// bounding box is always projected.
				Holes=new Path2D.Float(Path2D.WIND_NON_ZERO);
				int inlen=Polygon.InternX.length;
				CRect BBox;
				for (int inx=0; inx < inlen; inx++)
					{
					BBox=Polygon.IBBoxes[inx];
					if((BBox!=null) && (View.Intersects(BBox)==false)) continue;
					Blender.WndProjPath(Holes, true, Orig.PosX, Orig.PosY,
									  1.0/Unit.dX, 1.0/Unit.dY,
									  Polygon.InternX[inx], Polygon.InternY[inx]);
					}
				PartArea.subtract(new java.awt.geom.Area(Holes));
				}
			// The first part replaces the empty area instead of being added to it.
			if (ShapeArea.isEmpty()) ShapeArea=PartArea;
			else ShapeArea.add(PartArea);
			}

		// polygon to cache
		GeoShape.ShapeCache=ShapeArea;
		}
	g2D.fill(ShapeArea);
	}

  if (GeoShape.Lines.size()>0)
	{
  AffineTransform Trans=ImgInfo.GetBaseTransform();
  BasicStroke LStyle=new BasicStroke(Width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

  int[][] Proj;
  int[] TPtsX, TPtsY;

	g2D.setStroke(LStyle);
	for (CLine Line : (Vector<CLine>)GeoShape.Lines)
        {
        Proj=Blender.WndProj(Trans, Line.PosX, Line.PosY);
	    TPtsX=Proj[0]; TPtsY=Proj[1];
		g2D.drawPolyline(TPtsX, TPtsY, Line.PosX.length);
        }
	}

	if (GeoShape.Points.size()>0)
	{
	Path2D.Double PtsPath=new Path2D.Double();
	int PosX, PosY;

	for (CPoint Point : (Vector<CPoint>)GeoShape.Points)
		{
		PosX=ImgInfo.GeoXWnd(Point.PosX);
		PosY=ImgInfo.GeoYWnd(Point.PosY);
		// A zero-length segment with a round cap of width 21 draws each point as a 21-pixel disc.
		PtsPath.moveTo(PosX, PosY);
		PtsPath.lineTo(PosX, PosY);
		}
	BasicStroke LStyle=new BasicStroke(21.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	g2D.setStroke(LStyle);
	g2D.draw(PtsPath);
  }
  }
}
//---------------------------------------------------------------------------

private void DrawSelection(Graphics g, AffineTransform Trafo, boolean isPrint)
{
CSize MapSize=ImgInfo.GetMapSize();
CRect MapRect=ImgInfo.GetMapRect();

if ((MainFrame.IsMarkingMode()==true)
		&& (MapSize.dX > 0.0) && (MapSize.dY > 0.0))
  {
	Graphics2D g2D=(Graphics2D)g.create();

	// Antialiasing einschalten, Rendering auf Geschwindigkeit setzen
  g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_ON);
  g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
                       RenderingHints.VALUE_RENDER_SPEED);

  int SWidth=5;
	BasicStroke SelStyle=new BasicStroke(SWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
  g2D.setStroke(SelStyle);
  g2D.setColor(MainFrame.MainExtension.SelectColor);
	// Printing always rebuilds the path with the print transform and leaves the cached screen path
	// alone. On screen the path is built once and reused until MarkerPath is reset.
	if((isPrint==true) || (MarkerPath==null))
		{
		CGeoShape SelShape=MainFrame.GetSelectionShape(MapRect);
		Path2D.Double MarkPath=new Path2D.Double();
		for (CPolygon Polygon : (Vector<CPolygon>)SelShape.Shapes)
			{
			MarkPath.append(Blender.RingPath(Polygon.ExternX, Polygon.ExternY), false);
			if (Polygon.InternX!=null)
				{
				int len=Polygon.InternX.length;
				for (int hix=0; hix < len; hix++)
					MarkPath.append(Blender.RingPath(Polygon.InternX[hix],
							                             Polygon.InternY[hix]), false);
				}
			}
		for (CLine Line : (Vector<CLine>)SelShape.Lines)
			{
			if (Line.PosX.length > 1)
				{
				MarkPath.moveTo(Line.PosX[0], Line.PosY[0]);
				int len=Line.PosX.length;
				for (int lix=1; lix < len; lix++)
					MarkPath.lineTo(Line.PosX[lix], Line.PosY[lix]);
				}
			}
		// The map-coordinate geometry is transformed here. Point markers are added afterwards in
		// device units, so they stay 20x20 at any zoom.
		MarkPath.transform(Trafo);
		if (SelShape.Points.size()>0)
			{
			Point2D.Double Pt2D=new Point2D.Double();
			RoundRectangle2D.Double  RRect=new RoundRectangle2D.Double();
			for (CPoint Point : (Vector<CPoint>)SelShape.Points)
				{
				Pt2D.setLocation(Point.PosX, Point.PosY);
				Trafo.transform(Pt2D, Pt2D);
				RRect.setRoundRect(Pt2D.x-10, Pt2D.y-10, 20, 20, 12, 12);
				MarkPath.append(RRect.getPathIterator(null), false);
				}
			}
		if (isPrint==true) g2D.draw(MarkPath);
		else MarkerPath=MarkPath;
		}
	if (isPrint==false) g2D.draw(MarkerPath);
	g2D.dispose();
  }
}
//---------------------------------------------------------------------------

private void DrawGeoBuffer(Graphics g, AffineTransform Trafo, Shape BufShape)
{
if (BufShape!=null)
	{
	Color OrigColor=g.getColor();
	// Alpha 100 of 255 keeps the map visible under the buffer.
	Color BufferColor=new Color(255, 128, 0, 100);

	g.setColor(BufferColor);

	if (Trafo!=null)
		((Graphics2D)g).fill(Trafo.createTransformedShape(BufShape));
	else ((Graphics2D)g).fill(BufShape);

	g.setColor(OrigColor);
	}
}
//---------------------------------------------------------------------------

private void DrawGeoBuffer(Graphics g, AffineTransform Trafo)
{
Object[] ModInfo=MainFrame.GetSelectedFeature();
if (ModInfo==null) return;
// Index 2 of the selected feature info holds its shape.
CGeoShape GeoShape=(CGeoShape)ModInfo[2];
if ((GeoShape!=null) && (GeoShape.BufferShape!=null))
	DrawGeoBuffer(g, Trafo, GeoShape.BufferShape);
}

//---------------------------------------------------------------------------
// Shape Buffer Erzeugung
//---------------------------------------------------------------------------

public void StartShapeBuffering(CGeoShape GeoShape)
{
Vector Shapes=null;
Vector Lines=null;
Vector Points=null;

// Only the first element of each group decides whether the whole group is buffered.
if ((GeoShape.Shapes.size()>0) && (((CPolygon)GeoShape.Shapes.elementAt(0)).Buffer!=0))
  Shapes=GeoShape.Shapes;
if ((GeoShape.Lines.size()>0) && (((CLine)GeoShape.Lines.elementAt(0)).Buffer!=0))
  Lines=GeoShape.Lines;
if ((GeoShape.Points.size()>0) && (((CPoint)GeoShape.Points.elementAt(0)).Buffer!=0))
  Points=GeoShape.Points;

// Only one buffer thread runs at a time. If one is busy or nothing needs buffering, the view is
// just repainted.
if (((Shapes!=null) || (Lines!=null) || (Points!=null)) && (BufState.BufThread==null))
	{
	BufState.Shapes=Shapes;
	BufState.Lines=Lines;
	BufState.Points=Points;
	BufState.BufShape=GeoShape;
	GeoShape.MapID=MapID;
	BufState.BufThread=new CImageBufferThread(BufState);
	BufState.BufThread.start();
	}
else UpdateView();
}
//---------------------------------------------------------------------------

// liefert die URI fuer eine geographische Abfrage
private String MapArstGeo(String LayerID, String FldName, String UID)
{
String Arst="";
String FName="FID";
boolean isNumeric=true;
if(FldName!=null && FldName.length()>0)
{
// A leading '#' marks a numeric field whose value goes unquoted. Any other name gets a quoted
// value with single quotes doubled, e.g. A'B becomes where=NAME%3D'A''B'. %3D is the URL-encoded
// '='.
if(FldName.charAt(0)=='#') {FName=FldName.substring(1);}
else {isNumeric=false; FName=FldName;}
}
// Objektliste entsprechend Bedingung abfragen
String Where="where="+FName+"%3D"+(isNumeric?UID:("'"+(UID!=null?UID.replace("'", "''"):UID)+"'"));
Arst="/"+LayerID
+"/query?"+Where
+"&outSR="+MainFrame.GetInternEPSG()+"&returnGeometry=true&outFields=&f=pjson";
if(MainFrame.IsDiagMode()) System.out.println("MapArstGeo URI="+Arst);
return Arst;
}

//---------------------------------------------------------------
// Funktion fuegt ein Polygon mit ggf. Innenringen zum GeoShape hinzu
//---------------------------------------------------------------
void AddPolygon(CGeoShape GeoShape, double[] ExteriorX, double[] ExteriorY, CRect Envelope,
		ArrayList InteriorXList, ArrayList InteriorYList, ArrayList IBBoxesList)
{
// For the first ring there is no exterior yet. The hole lists are left untouched and carried to
// the next polygon.
if((ExteriorX==null) || (ExteriorY==null))return;
if(InteriorXList.size()>0 && InteriorYList.size()>0)
{
int cnt=InteriorXList.size();
CRect[] IBBoxes=new CRect[cnt];
double[][] InteriorX=new double[cnt][0];
double[][] InteriorY=new double[cnt][0];
for(int hix=0; hix<cnt; hix++)
{
InteriorX[hix]=(double[])InteriorXList.get(hix);
InteriorY[hix]=(double[])InteriorYList.get(hix);
IBBoxes[hix]=(CRect)IBBoxesList.get(hix);
}
// The lists are emptied after copying so the next polygon starts without holes. The arrays
// themselves are shared, not copied.
IBBoxesList.clear(); InteriorXList.clear(); InteriorYList.clear();
GeoShape.Add(new CPolygon(ExteriorX,ExteriorY, InteriorX,InteriorY, IBBoxes, Envelope));
}
else GeoShape.Add(new CPolygon(ExteriorX,ExteriorY, Envelope));
}

//---------------------------------------------------------------------------
/** Funktion prft die Orientierung eines Rings
 * @param MinIdx - Index des Koordinatenpaares mit kleinstem Y-Wert
 * @return 0 = gegen Uhrzeigersinn / 1 = im Uhrzeigersinn / -1 unbestimmt
 */
 //---------------------------------------------------------------------------
int CheckOrientation(int MinIdx, double[] ListX, double[] ListY)
{
double orient=0.0;
int len=ListX.length;

// The ring is closed (last point equals first), so the predecessor of index 0 is len-2, not len-1.
if(MinIdx==0)
orient=(ListX[0]-ListX[len-2])*(ListY[1]-ListY[len-2])
                -(ListX[1]-ListX[len-2])*(ListY[0]-ListY[len-2]);
else orient=(ListX[MinIdx]-ListX[MinIdx-1])*(ListY[MinIdx+1]-ListY[MinIdx-1])
-(ListX[MinIdx+1]-ListX[MinIdx-1])*(ListY[MinIdx]-ListY[MinIdx-1]);

// Cross product of (P - prev) and (next - prev). Example: ring (0,0),(1,0),(0,1),(0,0) gives
// MinIdx=1 and 1*1-0*0=1, so 0 (counterclockwise). Collinear neighbours give -1.
if(orient>0.0) return 0;  // gegen Uhrzeigersinn
else if(orient<0.0) return 1; // im Uhrzeigersinn
else return -1;
}
//---------------------------------------------------------------
// Funktion liest eine Koordinatenliste aus dem Reader aus und
// bestimmt ggf. Envelope und Orientierung des Rings
//---------------------------------------------------------------
 private double[][] GetArstPosList(BufferedReader InReader, CRect Envelope) throws Exception
 {
 String InLine;
 double[][] List=(double[][])null;
 ArrayList PosX=new ArrayList();
 ArrayList PosY=new ArrayList();

// Each position spans four lines: an opening line, X with one trailing character (the comma), Y,
// and a closing line. The list ends when an opening line contains ']'.
while(((InLine=InReader.readLine())!=null)&& (InLine.indexOf(']')<0))
{
InLine=InReader.readLine();
PosX.add(InLine.substring(0, InLine.length()-1));

InLine=InReader.readLine();
PosY.add(InLine);

InReader.readLine();
}

int len=PosX.size();
if((len>0) && (len==PosY.size()))
{
double[] ListX=new double[len];
double[] ListY=new double[len];
// Stays -1 when no Envelope is passed, because orientation is only computed together with the
// envelope.
double[] Type=new double[1]; Type[0]=-1;
if(Envelope!=null)
{
double MinX, MinY, MaxX, MaxY;
double ValX, ValY, xmax=0, ymin=0;
int minidx=0;
MinX=MinY=Double.MAX_VALUE;
MaxX=MaxY=-Double.MAX_VALUE;

for(int idx=0; idx<len; idx++)
{
ValX=java.lang.Double.parseDouble((String)PosX.get(idx));
if(ValX<MinX) MinX=ValX;
if(ValX>MaxX) MaxX=ValX;
ListX[idx]=ValX;
ValY=java.lang.Double.parseDouble((String)PosY.get(idx));
if(ValY<MinY) MinY=ValY;
if(ValY>MaxY) MaxY=ValY;
ListY[idx]=ValY;
if (idx>0)
	{
  // Keeps the point with the lowest Y, and on equal Y the larger X. The last index is never taken
  // because it repeats the first point of the closed ring, so MinIdx+1 stays in range.
  if ((ValY > ymin) || ((ValY == ymin) && (ValX < xmax))
			|| (idx == len-1))	continue;
  }
xmax=ValX; ymin=ValY; minidx=idx;
}
Envelope.Pt1X=MinX;
Envelope.Pt1Y=MinY;
Envelope.Pt2X=MaxX;
Envelope.Pt2Y=MaxY;

Type[0]=CheckOrientation(minidx, ListX, ListY);
}
else for(int idx=0; idx<len; idx++)
{
ListX[idx]=java.lang.Double.parseDouble((String)PosX.get(idx));
ListY[idx]=java.lang.Double.parseDouble((String)PosY.get(idx));
}
List=new double[3][0];
List[0]=ListX; List[1]=ListY; List[2]=Type;
} return List;
}

public String EsriDTtoString(String EsriDT, boolean DateOnly)
{
String DateTime=EsriDT;
try
{
if(EsriDT.length()>0)
{
// The value is milliseconds since the epoch, formatted in the default time zone.
Date dt=new Date(); dt.setTime(Long.parseLong(EsriDT));
SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
// The first 10 characters are "dd.MM.yyyy".
DateTime=(DateOnly==true)?((df.format(dt)).substring(0,10)):df.format(dt);
}
}
catch (Throwable ex) {ex.printStackTrace();}
// On empty or non-numeric input the original string is returned unchanged.
return DateTime;
}
//---------------------------------------------------------------------------

private boolean ReadArstGeo(GeomVar Var, ArstItem Item) throws Exception
{
if(Var.Flags.InGeom==true)
{
if(Var.InComp.startsWith("}")==true)
{ // Ende der Geometrie
Var.Flags.InGeom=false;
Item.Geom=Var.GeoShape;
return true;
}
else if(Var.Flags.InRings==true)
{
if(Var.InComp.startsWith("]")==true) // Ende der Polygon Ringe
{
Var.Flags.InRings=false;
// letztes Polygon hinzufuegen
AddPolygon(Var.GeoShape, Var.ExteriorX, Var.ExteriorY, Var.Envelope,	Var.InteriorXList, Var.InteriorYList, Var.IBBoxesList);
Var.ExteriorX=Var.ExteriorY=null;
Var.Envelope=null;
}
else if(Var.InComp.startsWith("[")==true)
{ // Polygon Ring
CRect BBox=new CRect();
if((Var.PosList=GetArstPosList(Var.InReader, BBox))!=null)
{
// A clockwise ring (1) starts a new polygon, so the previous exterior and the holes collected
// since then are flushed first. Counterclockwise (0) is a hole of the current exterior. Rings with
// -1 are dropped.
if(Var.PosList[2][0]==1) {// ExteriorRing
AddPolygon(Var.GeoShape, Var.ExteriorX, Var.ExteriorY, Var.Envelope,	Var.InteriorXList, Var.InteriorYList, Var.IBBoxesList);
Var.ExteriorX=Var.PosList[0]; Var.ExteriorY=Var.PosList[1];
Var.Envelope=BBox;
}
else if(Var.PosList[2][0]==0) // InteriorRing
{
Var.InteriorXList.add(Var.PosList[0]);
Var.InteriorYList.add(Var.PosList[1]);
Var.IBBoxesList.add(BBox);
}
}
}
}
else if(Var.Flags.InPaths==true)
{
if(Var.InComp.startsWith("]")==true) // Ende der LineStrings
{
Var.Flags.InPaths=false;
}
else if(Var.InComp.startsWith("[")==true) // LineString
{
CRect BBox=new CRect();
if((Var.PosList=GetArstPosList(Var.InReader, BBox))!=null)
{
Var.GeoShape.Add(new CLine(Var.PosList[0], Var.PosList[1], BBox));
}
}
}
else if(Var.Flags.InPoints==true)
{
// Points end only on a line that is exactly "]", unlike rings and paths, which accept any line
// starting with "]".
if(Var.InComp.compareTo("]")==0)
{
Var.Flags.InPoints=false;
}
else if(Var.InComp.startsWith("[")==true)
{
Var.InLine=Var.InReader.readLine();
double PosX=Double.parseDouble(Var.InLine.substring(0, Var.InLine.length()-1));
Var.InLine=Var.InReader.readLine();
double PosY=Double.parseDouble(Var.InLine);

Var.GeoShape.Add(new CPoint(PosX, PosY));
}
}
else if(Var.InComp.startsWith("\"x\":")==true)
{
// The Y line is cut at the same offset as the X line. This relies on "x" and "y" having equal key
// length and indentation.
int pos=Var.InLine.indexOf(':')+1;
double PosX=Double.parseDouble(Var.InLine.substring(pos, Var.InLine.length()-1));
Var.InLine=Var.InReader.readLine();
double PosY=Double.parseDouble(Var.InLine.substring(pos));
Var.GeoShape.Add(new CPoint(PosX, PosY));
}
else
{
if(Var.InComp.startsWith("\"rings\":[")==true)
{
Var.Flags.InRings=true;
}
if(Var.InComp.startsWith("\"paths\":[")==true)
{
Var.Flags.InPaths=true;
}
if(Var.InComp.startsWith("\"points\":[")==true)
{
Var.Flags.InPoints=true;
}
}
}
else if(Var.InComp.startsWith("\"geometry\":{")==true)
{
Var.Flags.InGeom=true;
Var.GeoShape=new CGeoShape(InternEPSG);
}
return false;
}

	//	Reads the geometry of a single feature from the JSON answer of a GeoService
	protected final CGeoShape ReadGeoArstStd(String GeoService, String LayerID, String FldName, String UID) {

		String						ErrorTxt	= null;
		InputStream					InStream	= null;
		BufferedReader				InReader	= null;
		ArstItem					Item		= new ArstItem();
		GeomVar						Var			= null;
		boolean						InError		= false;
		boolean						InFeatures	= false;

		try {
			InStream = GeoAlphaData(GeoService, MapArstGeo(LayerID, FldName, UID), null);
			InReader = new BufferedReader(new InputStreamReader(InStream, "UTF-8"));
			Var = new GeomVar(InReader);

			// Pretty-printed JSON is read line by line, so each key must start its own line.
			while ((Var.InLine = InReader.readLine()) != null) {
				Var.InComp = Var.InLine.replace(" ", "");

				if (InFeatures == true) {

					// Geometry coordinate arrays also close with "]", so the features list ends
					// only when not inside a geometry.
					if (Var.Flags.InGeom == false && Var.InComp.startsWith("]")) {
						InFeatures = false;
						continue;
					}
					ReadArstGeo(Var, Item);
					continue;
				}
				if (InError == true) {
					if (Var.InComp.startsWith("}")) {
						InError = false;
						continue;
					} else

					if (Var.InComp.startsWith("\"details\":[")) {
						// ErrorTxt is set together with InError, so it is not null here.
						ErrorTxt += "details=\n";

						while ((Var.InLine = InReader.readLine()) != null) {
							Var.InComp = Var.InLine.replace(" ", "");
							if (Var.InComp.startsWith("]")) break;
							ErrorTxt += (Var.InLine + "\n");
						}
					} else {
						int		fx1 = Var.InLine.indexOf("\"");
						int		fx2 = Var.InLine.indexOf("\":");
						if (fx2 < 0) fx2 = Var.InLine.indexOf("\" :");
						// fx1 > 0 takes only indented keys. The loop skips at most 8 spaces or
						// colons, e.g. '  "code" : 400,' becomes "code = 400," with the trailing
						// comma kept.
						if (fx1 > 0 && fx2 > fx1) {
							int		fx3 = fx2;
							for (int cnt = 0; cnt < 8; cnt++) {
								fx2 += 1;
								if (Var.InLine.charAt(fx2) != ' ' && Var.InLine.charAt(fx2) != ':') break;
							}
							ErrorTxt += (Var.InLine.substring(++fx1, fx3) + " = " + Var.InLine.substring(fx2) + "\n");
						}
					}
					continue;
				}
				if (Var.InComp.startsWith("\"features\":[")) {
					InFeatures = true;

					if (Item.Geom != null) {
						System.err.println("ReadGeoArstStd: More than one unique feature.");
					}
					continue;
				} else

				if (Var.InComp.startsWith("\"error\":")) {
					InError = true;
					ErrorTxt = new String("Der GeoService " + GeoService + " hat für\n" + "die Ebene " + LayerID
					 	+ "\n" + "keine gültige Xml-Antwort zurückgegeben.");
				}
			}
		} catch (Throwable ex) {
			// Any failure replaces earlier error text. Errors only go to stderr, and whatever
			// geometry was already read is still returned.
			ex.printStackTrace();
			ErrorTxt = new String("Der GeoService " + GeoService + " hat für\n" + "die Ebene " + LayerID
				+ "\n" + "keine gültige Xml-Antwort zurückgegeben.");
		}
		try {
			if (InReader != null) InReader.close();
			else if (InStream != null) InStream.close();
		} catch (Throwable cex) {
			cex.printStackTrace();
		}
		if (ErrorTxt != null) {
			System.err.println(ErrorTxt);
		}
		// Null when no feature was read.
		return Item.Geom;
	}

	//	Reads the attribute data of all query layers from the JSON answers of a GeoService
	private final String ReadAlphaArstStd(ModFeatureInfo Info, boolean AlphaSmart) {

		String						QueryService		= Info.QueryService;
		CLayerInfo					Layer				= null;
		CMapManager.PrioSort[]		Sort				= null;
		String						AlphaField;
		String						BetaField;
		int							QueryCountMax		= Info.QueryCountMax;
		ArstItem					Item				= null;
		ArrayList					ArrayRow			= new java.util.ArrayList();
		ArrayList					Features			= new java.util.ArrayList();
		ArrayList					ListData			= new java.util.ArrayList();
		InputStream					InStream			= null;
		BufferedReader				InReader			= null;
		boolean						InError				= false;
		boolean						InFields			= false;
		boolean						InTypes				= false;
		boolean						InFeatures			= false;
		boolean						InAttribs			= false;
		Hashtable					FieldTable			= new java.util.Hashtable();
		String						FeatureQuery		= null;
		int							FieldType			= 0;
		String						Thema				= "";
		String						ErrorTxt			= null;
		String						CODE_ID				= "ID";
		String						CODE_NAME			= "NAME";
		String						Prop;

		try {
			boolean		HideNulls	= false;

			if ((Prop = MainFrame.GetServiceProperty(QueryService, "HideNullValues")) != null && Prop
				.compareToIgnoreCase("true") == 0) HideNulls = true;

			if ((Prop = MainFrame.GetServiceProperty(QueryService, "CODE_ID")) != null && Prop.length() > 0)
				CODE_ID = Prop;

			if ((Prop = MainFrame.GetServiceProperty(QueryService, "CODE_NAME")) != null && Prop.length() > 0)
				CODE_NAME = Prop;

			int			SortIdx	= 0;
			Sort	= new CMapManager.PrioSort[Info.QueryLayers.size()];

			Enumeration Keys = Info.QueryLayers.keys();
			while (Keys.hasMoreElements()) {
				Layer = (CLayerInfo)Info.QueryLayers.get((String)Keys.nextElement());
				Sort[SortIdx++] = MapMan.new PrioSort(Layer);
			}
			// Sorted by PrioSort's ordering and walked from the end, so the last element after
			// sorting is queried first.
			Arrays.sort(Sort);

			for (int dsc = Sort.length - 1; dsc >= 0; dsc--) {
				Layer = Sort[dsc].Layer;
				int			AddCount		= 0;
				AlphaField = CODE_ID;
				BetaField = CODE_NAME;
				FeatureQuery = null;
				String		EmptyField		= "";

				if (Layer.SearchIdent.length() > 0) {
					AlphaField = Layer.SearchIdent;
					// A leading '#' on the configured field names is dropped.
					if (AlphaField.charAt(0) == '#') AlphaField = AlphaField.substring(1);
				}
				if (Layer.SearchName.length() > 0) {
					BetaField = Layer.SearchName;
					if (BetaField.charAt(0) == '#') BetaField = BetaField.substring(1);
				}
				String		FieldName		= "";
				int			ListCount		= 0;
				int			FieldCount		= 0;
				Thema = Layer.Text;
				InStream = null;
				InReader = null;
				FieldTable.clear();
				Features.clear();

				try {
					if (Info.FeatureQuery != null && Info.FeatureQuery.length() > 0)
						FeatureQuery = Info.FeatureQuery;

					// A layer query overrides the info query. The filter is URL-encoded and ANDed
					// on, e.g. "A=1" with filter "B=2" gives "(A=1) and B%3D2".
					if (Layer.FeatureQuery != null && Layer.FeatureQuery.length() > 0)
						FeatureQuery = Layer.FeatureQuery;

					if (Layer.Filter != null && Layer.Filter.length() > 0)
						FeatureQuery = (FeatureQuery != null && FeatureQuery.length() > 0)
						 	? ("(" + FeatureQuery + ")" + " and " + URLEncoder.encode(Layer.Filter, "UTF-8"))
						 	: URLEncoder.encode(Layer.Filter, "UTF-8");

					InStream	= GeoAlphaData(QueryService, MapArstInfo(QueryService, Layer.ArcID, FeatureQuery,
						 	Info.GeoRect, QueryCountMax), null);
					InReader	= new BufferedReader(new InputStreamReader(InStream, "UTF-8"));
					InError		= false;
					InFields	= false;
					InTypes		= false;
					InFeatures	= false;
					InAttribs	= false;
					GeomVar Var	= new GeomVar(InReader);

					while ((Var.InLine = InReader.readLine()) != null) {
						Var.InComp = Var.InLine.replace(" ", "");

						// The features branch is checked first so its nested "]" and "}" lines
						// never end the other sections.
						if (InFeatures == true) {

							if (Var.Flags.InGeom == false && Var.InComp.startsWith("]")) {
								InFeatures = false;
								continue;
							}
							if (InAttribs == true) {
								if (Var.InComp.startsWith("}")) {
									InAttribs	= false;
									// The item is built only when an attributes block closes, and
									// geometry lines go to that item, so attributes must precede
									// geometry within a feature.
									Item		= new ArstItem();

									// A feature without attributes gets one row, named after
									// EmptyField, with an empty value.
									if (ArrayRow.size() == 0) {
										Object[] Attrib = new Object[2];
										Attrib[0] = EmptyField;
										Attrib[1] = "";
										ArrayRow.add(Attrib);
									}
									Item.Attribs = new Object[ArrayRow.size()][0];
									Item.Attribs = (Object[][])ArrayRow.toArray(Item.Attribs);
									Features.add(Item);
								} else {
									int		fx1		= Var.InLine.indexOf("\"");
									int		fx2		= Var.InLine.indexOf("\":");
									if (fx2 < 0) fx2 = Var.InLine.indexOf("\" :");

									if (fx1 > 0 && fx2 > fx1) {
										Object[]	Attrib	= new Object[3];
										String		Name	= Var.InLine.substring(++fx1, fx2);
										Attrib[2] = Name;
										Attrib[0] = Name;

										FieldItem	FldItem	= (FieldItem)FieldTable.get(Name.toLowerCase());
										if (FldItem != null) Attrib[2] = FldItem.Alias;

										// Skips the colon and spaces after the key. Then one
										// leading quote and a trailing comma are cut, e.g. '"NAME"
										// : "A\/B",' yields A/B.
										for (int cnt = 0; cnt < 8; cnt++) {
											if (Var.InLine.charAt(++fx2) != ' ' && Var.InLine.charAt(fx2) != ':')
												break;
										}
										boolean		delimited	= true;
										fx1		= fx2;
										fx2		= Var.InLine.length() - 1;

										if (Var.InLine.charAt(fx1) == '"') ++fx1;
										if (Var.InLine.charAt(fx2) == ',') --fx2;

										// Without a closing quote the value is a bare JSON token
										// (number, boolean, null), and only null becomes "".
										if (Var.InLine.charAt(fx2) == '"') --fx2;
										else delimited = false;

										String		Value	= Var.InLine.substring(fx1, ++fx2);
										if (delimited) {

											Value = Value.replace("\\/", "/");
											Value = Value.replace("\\\"", "\"");
											Value = Value.replace("\\\\", "\\");
										} else if (Value.compareTo("null") == 0) Value = "";

										// Empty values, including JSON null, are dropped entirely
										// when HideNullValues is set.
										if (HideNulls && Value.length() == 0) continue;

										// Resolve \\uXXXX escapes through the Properties parser
										if (Value.indexOf("\\u0") >= 0) {
											Properties Props = new Properties();
											Props.load(new StringReader("Key=" + Value));
											Value = Props.getProperty("Key");
										}
										if (FldItem != null && FldItem.Type == 1)
											Value = EsriDTtoString(Value, false);
										Attrib[1] = Value;
										ArrayRow.add(Attrib);
									}
								}
								continue;
							}
							if (Var.InComp.startsWith("\"attributes\":{")) {
								InAttribs = true;
								ArrayRow.clear();
							}
							if (ReadArstGeo(Var, Item) == true) Item = null;
							continue;
						}
						if (InTypes == true) {
							if (Var.InComp.startsWith("]")) {
								InTypes = false;
								continue;
							}
							// Relies on name, type and alias appearing in that order within each
							// field object; 58 is ':' and 34 is '"'.
							if (Var.InComp.indexOf("\"name\":") >= 0) {
								int fx3 = Var.InLine.indexOf(58);
								int fx1 = Var.InLine.indexOf(34, ++fx3);
								int fx2 = Var.InLine.indexOf(34, ++fx1);
								FieldName = Var.InLine.substring(fx1, fx2);
								FieldType = 0;
							}
							if (Var.InComp.indexOf("\"type\":") >= 0
								&& Var.InComp.indexOf("\"esriFieldTypeDate\"") >= 0) FieldType = 1;

							if (Var.InComp.indexOf("\"alias\":") >= 0) {
								int fx3 = Var.InLine.indexOf(58);
								int fx1 = Var.InLine.indexOf(34, ++fx3);
								int fx2 = Var.InLine.indexOf(34, ++fx1);
								FieldTable.put(FieldName.toLowerCase(), new FieldItem(Var.InLine.substring(fx1, fx2),
									 	FieldType));
							}
							continue;
						}
						if (InFields == true) {
							if (Var.InComp.startsWith("}")) {
								InFields = false;
								continue;
							}
							int		fx1	= Var.InLine.indexOf("\"");
							int		fx2	= Var.InLine.indexOf("\":");
							if (fx2 < 0) fx2 = Var.InLine.indexOf("\" :");

							if (fx1 > 0 && fx2 > fx1) {
								FieldName = Var.InLine.substring(++fx1, fx2);
								// EmptyField priority: AlphaField, then OBJECTID, then PKFID, else
								// the first key listed.
								if (EmptyField.length() == 0) EmptyField = FieldName;
								else {
									if (FieldName.compareToIgnoreCase("PKFID") == 0 && EmptyField.compareToIgnoreCase(
										"OBJECTID") != 0 && EmptyField.compareToIgnoreCase(AlphaField) != 0)
										EmptyField = FieldName;
									if (FieldName.compareToIgnoreCase("OBJECTID") == 0 && EmptyField
										.compareToIgnoreCase(AlphaField) != 0) EmptyField = FieldName;
									if (FieldName.compareToIgnoreCase(AlphaField) == 0) EmptyField = FieldName;
								}
							}
							continue;
						}
						if (InError == true) {
							if (Var.InComp.startsWith("}")) {
								InError = false;
								continue;
							}
							if (Var.InComp.startsWith("\"details\":[")) {
								ErrorTxt += "details=\n";

								while ((Var.InLine = InReader.readLine()) != null) {
									Var.InComp = Var.InLine.replace(" ", "");
									if (Var.InComp.startsWith("]")) break;
									ErrorTxt += (Var.InLine + "\n");
								}
							} else {
								int		fx1	= Var.InLine.indexOf("\"");
								int		fx2	= Var.InLine.indexOf("\":");
								if (fx2 < 0) fx2 = Var.InLine.indexOf("\" :");

								if (fx1 > 0 && fx2 > fx1) {
									int		fx3	= fx2;
									for (int cnt = 0; cnt < 8; cnt++) {
										fx2 += 1;
										if (Var.InLine.charAt(fx2) != ' ' && Var.InLine.charAt(fx2) != ':')
											break;
									}
									ErrorTxt += Var.InLine.substring(++fx1, fx3) + " = " + Var.InLine.substring(fx2)
									 	+ "\n";
								}
							}
							continue;
						}
						// "fields" fills FieldTable through the InTypes branch; "fieldAliases"
						// only picks EmptyField.
						if (Var.InComp.startsWith("\"fields\":[")) InTypes = true;
						else if (Var.InComp.startsWith("\"fieldAliases\":{")) InFields = true;
						else if (Var.InComp.startsWith("\"features\":[")) {
							InFeatures = true;

							// Without field definitions no attributes can get aliases, so reading
							// stops and the error ends all layers.
							if (FieldTable.size() < 1) {
								ErrorTxt = "Der GeoService " + QueryService + " hat für das Thema\n" + Thema
								 	+ "\n" + "keine Attributfelder zurückgegeben.";
								break;
							}

							if (FieldTable.get(AlphaField.toLowerCase()) == null) System.out.println(
								"ReadAlphaArstStd: AlphaField '" + AlphaField + "' of '" + QueryService
								 	+ "' not found.");

							if (FieldTable.get(BetaField.toLowerCase()) == null) System.out.println(
								"ReadAlphaArstStd: BetaField '" + BetaField + "' of '" + QueryService
								 	+ "' not found.");
						} else if (Var.InComp.startsWith("\"error\":")) {
							InError = true;
							ErrorTxt = "Der GeoService " + QueryService + " hat für das Thema\n" + Thema + "\n"
							 	+ "folgenden Fehler zurückgegeben:\n";
						}
					}
					InReader.close();
				} catch (Exception ex) {
					// Only printed, so features read before the failure are still listed.
					ex.printStackTrace();
				}
				ListCount = Features.size();

				if (InStream != null) InStream.close();

				// ErrorTxt is never reset per layer, so one error discards this layer's rows and
				// skips all later layers.
				if (ErrorTxt != null) break;

				for (int idx = 0; idx < ListCount; idx++) {
					int			Idx_UID	= -1;
					int			Idx_FID	= -1;
					int			Idx_OID	= -1;
					int			Idx_NID	= -1;
					int			Idx_ID	= -1;
					int			Idx_Name	= -1;
					Item = (ArstItem)Features.get(idx);

					// Scanning backwards lets the first matching column win when names repeat.
					for (int fld = Item.Attribs.length - 1; fld >= 0; fld--) {
						FieldName = Item.Attribs[fld][0].toString();
						if (FieldName.compareToIgnoreCase("PKFID") == 0) Idx_FID = fld;
						if (FieldName.compareToIgnoreCase("OBJECTID") == 0) Idx_OID = fld;
						if (FieldName.compareToIgnoreCase("#ID#") == 0) Idx_NID = fld;
						if (FieldName.compareToIgnoreCase(AlphaField) == 0) Idx_ID = fld;
						if (FieldName.compareToIgnoreCase(BetaField) == 0) Idx_Name = fld;
					}
					// The unique id comes from PKFID, else OBJECTID, else "#ID#".
					if (Idx_FID >= 0) Idx_UID = Idx_FID;
					else if (Idx_OID >= 0) Idx_UID = Idx_OID;
					else if (Idx_NID >= 0) Idx_UID = Idx_NID;

					if (Idx_ID < 0) Idx_ID = 0;
					// Fallback name column, e.g. 5 attributes give index 2.
					if (Idx_Name < 0) Idx_Name = Item.Attribs.length > 2 ? Item.Attribs.length - 3 : 0;

					Object[][]	FieldRow	= Item.Attribs;
					// Row layout: fields, type name, geometry, query service, map service, layer
					// name, ArcID, "#"+UID field name, UID value, layer, id value, name value.
					Object[]	DataRow		= new Object[12];
					DataRow[0] = FieldRow;
					DataRow[1] = Layer.TypeName;
					DataRow[2] = Item.Geom;
					DataRow[3] = QueryService;
					DataRow[4] = Layer.MapService;
					DataRow[5] = Layer.Name;
					DataRow[6] = Layer.ArcID;
					DataRow[7] = (Idx_UID >= 0 ? "#" + FieldRow[Idx_UID][0] : null);
					DataRow[8] = (Idx_UID >= 0 ? FieldRow[Idx_UID][1] : null);
					DataRow[9] = Layer;
					DataRow[10] = FieldRow[Idx_ID][1];
					DataRow[11] = FieldRow[Idx_Name][1];
					ListData.add(DataRow);
				}
				// Rows are handed over per layer and ListData is cleared, so Info.Result is not
				// set in this mode.
				if (AlphaSmart == true) {
					Object[][] Data = new Object[ListData.size()][0];
					ListData.toArray(Data);
					ListData.clear();
					AddCount = AddQueryData(Data, Info);
					if (Info.RecordCounter != null && Info.RecordCounter.GetCounter() > Info.RecordCounter.QueryCountMax)
						break;
				}

				// AddCount is set only in AlphaSmart mode. E.g. a limit of 100 after 60 added
				// leaves 40. Without AlphaSmart the limit never shrinks, and a limit of 0 stops
				// after the first layer.
				if (Info.QueryCountMax >= 0) {
					QueryCountMax -= AddCount;
					if (QueryCountMax <= 0) break;
				}
			}
			// On error or with no rows, Info.Result is left as it was.
			if (ErrorTxt == null && ListData.size() > 0) {
				Object[][] Data = new Object[ListData.size()][0];
				ListData.toArray(Data);
				Info.Result = Data;
			}
		} catch (ThreadDeath td) {
			throw new ThreadDeath();
		} catch (Throwable ex) {
			ex.printStackTrace();
			ErrorTxt = "Der GeoService " + QueryService + " hat für\n" + "das Thema " + Thema + "\n"
			 	+ "keine gültige Xml-Antwort zurückgegeben.";
		}
		return ErrorTxt;
	}

  /**
   * Sends one GetFeatureInfo request per entry of Info.QueryLayers at the centre of Info.GeoRect.
   * It returns an error text for the user, or null, and collects the rows into Info.Result.
   */
  private final String ReadAlphaOgcWms(ModFeatureInfo Info, String InfoFormat) {
     // Thema starts as "" so the error texts are valid before the first layer is read.
     String  Version=null, Crs=null, Format=null, InfoForm=null, Thema="";
     String  ErrorTxt = null,
             CODE_ID = "ID", CODE_NAME="NAME";
    // ---------- Open GeoMap Alpha ----------
    String QueryService = Info.QueryService;
    try {
      ArrayList ListData = new ArrayList();
          // Conversion für Ausgabe mit Einträgen wie beim RDBMS...
      Dimension PaneExt = new Dimension();
      CRect MapExt;
      if (GetPaneExtent(PaneExt) &&
          (MapExt=ImgInfo.GetMapRect())!=null) { // Kartenbild-Rechteck, zu dem X/Y unten gehören
        boolean IsArcJson=InfoFormat.compareToIgnoreCase("ags")==0,
                IsArcPjson=InfoFormat.compareToIgnoreCase("gml")==0;
        // A leading '§' marks a client connection; the name without it is looked up in
        // ConnPropsMan.
        boolean IsClient = QueryService.startsWith("§");
        boolean Use_XY = false;
        Properties SvcProps = null;
        if (IsClient)
             SvcProps = ConnPropsMan.GetProps( QueryService.substring(1) );
        else SvcProps = MainFrame.GetServiceProperties(QueryService);
        if (SvcProps != null) {
          Version= SvcProps.getProperty("WmsVersion");
          // Version lookup order: WmsVersion, then OGC_WmsVersion, then OGC_Version, then
          // MainFrame's service default.
          if (Version == null)
            if ((Version=SvcProps.getProperty("OGC_WmsVersion")) == null)
                 Version= SvcProps.getProperty("OGC_Version");
          Crs = SvcProps.getProperty("WmsCrs");
          if (Crs == null)
              Crs = SvcProps.getProperty("OGC_SRS");
          } else if (MainFrame.IsDiagMode())
                      System.out.println("No SvcProps for Service '"+QueryService+"'.");
        if (Version == null) Version = MainFrame.GetServiceProperty(SvcProps,"WmsVersion");
        if (Crs     == null) Crs     = MainFrame.GetServiceProperty(SvcProps,"WmsCrs"    );
        if (IsClient)        InfoForm= MainFrame.GetServiceProperty(SvcProps,"InfoFormat");
        else                 InfoForm=(IsArcJson  ? "application/vnd.esri.wms_featureinfo_xml":
		                                IsArcPjson 	? "application/vnd.ogc.gml":
                                                    	 "text/"+InfoFormat);
        Format = MainFrame.GetServiceProperty(SvcProps,"ImgFormat");
        String Flip = MainFrame.GetServiceProperty(SvcProps,"WmsFlipAxis");
        double NumVers= 1.3;
        // Only the first three characters are parsed, so "1.3.0" gives 1.3 and "1.1.1" gives 1.1.
        // A null or unparsable Version keeps the 1.3 default, which then selects CRS/I/J and the
        // default axis swap.
        try { NumVers=Double.parseDouble(Version.substring(0,3));
        } catch (Throwable ex) {}
        // A non-empty WmsFlipAxis always decides the swap, and only "true" in any case yields
        // true. Without it, the axes are swapped for WMS 1.3 and later.
        if (Flip.length() > 0)
             Use_XY = new Boolean(Flip).booleanValue();
        else Use_XY = NumVers >= 1.3;
        int PtX=ImgInfo.GeoXWnd((Info.GeoRect.Pt1X+Info.GeoRect.Pt2X)/2.0),
            PtY=ImgInfo.GeoYWnd((Info.GeoRect.Pt1Y+Info.GeoRect.Pt2Y)/2.0);
        // Compute Coordinates, swap axes if required
        double MinX = MapExt.Pt1X,  MinY = MapExt.Pt1Y,
               MaxX = MapExt.Pt2X,  MaxY = MapExt.Pt2Y;
        // The 32000000 offset is subtracted from MinX/MaxX only when the internal base is
        // BaseUTM32 and Crs is exactly "EPSG:25832". It runs before the axis swap. Any other Crs
        // that differs from the base is only reported, and the box is left unchanged.
        if (MainFrame.GetInternEPSG() == CGeoTrans.BaseUTM32)
          if (Crs.compareTo("EPSG:25832") == 0) {
            MinX -= 32000000;
            MaxX -= 32000000;
          } else if (Crs.compareTo("EPSG:"+CGeoTrans.BaseUTM32) != 0)
            System.err.println("MapOgcImage: "+Crs+" doesn't match intern base ("+CGeoTrans.BaseUTM32+").");
        if (Use_XY) {
          double flip = MinX;
          MinX = MinY;
          MinY = flip;
          flip = MaxX;
          MaxX = MaxY;
          MaxY = flip;
          }
        DecimalFormat Form = new DecimalFormat("#.##########");
        // DecimalFormat uses the default locale's decimal separator, so ',' is turned back into
        // '.'. Otherwise a German locale would produce "7,5" and break the comma-separated BBOX.
        // The pattern has no grouping and allows at most 10 fraction digits.
        String Box = Form.format(MinX).replace(',','.')+','+
                     Form.format(MinY).replace(',','.')+','+
                     Form.format(MaxX).replace(',','.')+','+
                     Form.format(MaxY).replace(',','.');
        String Uri = "Version="+Version+
                  "&Service=WMS&Request=GetFeatureInfo&Styles="+
                  (NumVers >= 1.3 ? "&CRS=" : "&SRS=")+Crs+
                  "&BBOX=" +Box+
                  "&Width=" +PaneExt.width+
                  "&Height="+PaneExt.height+
                  (NumVers >= 1.3 ? "&I=" : "&X=")+PtX+
                  (NumVers >= 1.3 ? "&J=" : "&Y=")+PtY+
                  "&Format="+Format+
                  "&Info_Format="+InfoForm;

        // Frage die Themen mit Hilfe von Uri ab
        if (MainFrame.IsDiagMode())
          System.out.println("ReadAlphaOgcWms URI="+Uri);
        Enumeration nKeys = Info.QueryLayers.keys();
        while (nKeys.hasMoreElements()) {
          CLayerInfo Layer = (CLayerInfo)Info.QueryLayers.get((String)nKeys.nextElement());
          Thema = Layer.Text;
          InputStream InStream = null;
          Document DomDoc = null;
          try {
            if (IsClient) InStream = OpenClientService("GeoMap", QueryService.substring(1),
                                                       Uri+"&Layers="+Layer.Name+
                                                           "&Query_Layers="+Layer.Name, null).
                                                 getInputStream();
            else       InStream = GeoAlphaData(QueryService,Uri+"&Layers="+Layer.Name+
                                                                "&Query_Layers="+Layer.Name, null);
            // The plain text answer is rebuilt as a FeatureInfoResponse document so that the XML
            // handling below also covers it.
            if (InfoFormat.compareToIgnoreCase("plain") == 0) {
              // "if not XML then convert plain key/value dialect to Xml
              //  <FeatureInfoResponse>
              //    <FIELDS id="...." name="...." area="..." perimeter="..." ... />
              // </FeatureInfoResponse>
              Document TxtDoc = MainFrame.GetNewDocument();
              Element TxtRoot = TxtDoc.createElement("FeatureInfoResponse");
              Element FldElement = null;
              BufferedReader Reader = new BufferedReader(new InputStreamReader(InStream,"UTF-8"));
              String Line;
              while ((Line = Reader.readLine()) != null) {
                try {
                  if (MainFrame.IsDiagMode()) System.out.println(Line);
                  int px1=Line.indexOf('='),
                      px2=Line.indexOf(':'),
                      pix=(px1>0 && px2>0) ? Math.min(px1,px2) : Math.max(px1,px2);
                  // A key/value line is stored only while a FIELDS element is open. A header line
                  // starts a new one, and an empty line closes it.
                  if (FldElement != null && pix > 0) {
                    String Text=Line.substring(pix+1).trim();
                    // Removes at most one quote at each end, independently of each other.
                    if (Text.length() > 0 && Text.charAt(0) == '\'') Text = Text.substring(1);
                    if (Text.length() > 0 &&
                        Text.charAt(Text.length()-1) == '\'') Text = Text.substring(0,Text.length()-1);
                    FldElement.setAttribute(Line.substring(0,pix).trim(),Text);
                  } else
                    if ((Line.indexOf("Feature ") >= 0 || Line.indexOf("Feature:") >= 0) &&
                        (Line.indexOf('=') < 0 || Line.indexOf(':') < 0))
                         FldElement = TxtDoc.createElement("FIELDS");
                    else if (Line.length() == 0) {
                       if (FldElement != null) TxtRoot.appendChild(FldElement);
                       FldElement = null;
                     }
                } catch (Exception ex) {
                  if (MainFrame.IsDiagMode()) ex.printStackTrace();
                  }
                }
              // Keeps the last record when the text does not end with an empty line.
              if (FldElement != null)
                TxtRoot.appendChild(FldElement);
              Reader.close();
              TxtDoc.appendChild(TxtRoot);
              DomDoc = TxtDoc;
            } else
              DomDoc = MainFrame.Xml2Dom(InStream);
          } catch (Exception ex)
              { if (MainFrame.IsDiagMode()) ex.printStackTrace();
                }
          // The stream is closed after any parse failure too. A failure leaves DomDoc null and is
          // reported below.
          if (InStream != null) InStream.close();
          if (DomDoc == null) {
            MainFrame.SetStatusbarText("Ungültige XML Antwort von "+QueryService,3);
            System.err.println("Der GeoService "+QueryService+" hat für\n"+
                        "das Thema "+Thema+"\n"+
                        "keine gültige Xml-Antwort zurückgegeben.");
            } else {
            Node Node1 = DomDoc.getFirstChild();
            // Skips one leading non-element node, such as a comment, so that NodeName refers to
            // the root element.
            if (Node1.getNodeType() != Node.ELEMENT_NODE)
              Node1 = Node1.getNextSibling();
            String NodeName = Node1.getNodeName();
            if (NodeName.compareTo("ServiceExceptionReport")==0) {
              Node Item = null;
              NodeList Children = Node1.getChildNodes();
              int len = Children.getLength();
              for (int cix=0; cix < len; cix++) {
                Node1 = Children.item(cix);
                if (Node1.getNodeName().compareTo("ServiceException") == 0) {
                  Item = Node1;
                  break;
                  }
                }
              if (Item == null)
                ErrorTxt="Der GeoService "+QueryService+" hat für das Thema\n"+
                   Thema+"\neinen Fehler ohne Beschreibung zurückgegeben.";
              else
                ErrorTxt="Der GeoService "+QueryService+" hat für das Thema\n"+
                   Thema+"\nfolgenden Fehler zurückgegeben:\n"+
                   Node1.getAttributes().getNamedItem("code").getNodeValue()+
                   " => "+
                   Node1.getFirstChild().getNodeValue();
              // An exception report ends the whole layer loop, so later layers are not queried.
              // Because ErrorTxt is now set, Info.Result is not assigned and the rows collected so
              // far are dropped.
              break;
              }
            if (NodeName.compareTo("FeatureInfoResponse")==0) {
              NodeList Children = Node1.getChildNodes();
              // ArcGIS XML nests fields under FeatureInfoCollection, while the other answers give
              // one FIELDS element per feature with attributes.
              String Hit= IsArcJson ? "FeatureInfoCollection" : "FIELDS";
              int len = Children.getLength();
              for (int cix=0; cix < len; cix++) {
                Node1 = Children.item(cix);
                if (Node1.getNodeName().compareTo(Hit)==0) {
                  int Idx_ID=-1, Idx_Name=-1, FieldCount=0;
                  Object[][] FieldRow = null;
                  if (IsArcJson) {
                    // <FeatureInfoCollection>
                    //     <FeatureInfo>
                    //      <Field>
                    for (Node1 = Node1.getFirstChild();
                         Node1 != null && Node1.getNodeName().compareTo("FeatureInfo")!=0;
                         Node1 = Node1.getNextSibling());
                    if (Node1 == null) {
                      if (MainFrame.IsDiagMode()) System.out.println("Der GeoService "+QueryService+" hat für das Thema "+Thema+"\n"+
                                  "kein FeatureInfo Xml-Element zurückgegeben.");
                      // Leaves only the loop over this response's children, and no row is added
                      // for it.
                      break;
                      }
                    NodeList Items = Node1.getChildNodes();
                    ArrayList FieldList = new ArrayList( FieldCount=Items.getLength() );
                    String  AlphaField = CODE_ID;
                    // A leading '#' on the configured field name is dropped before comparing.
                    if (Layer.SearchIdent.length() > 0) {
                       AlphaField = Layer.SearchIdent;
                       if (AlphaField.charAt(0) == '#')
                           AlphaField = AlphaField.substring(1);
                       }
                    String BetaField = CODE_NAME;
                    if (Layer.SearchName.length() > 0) {
                       BetaField  = Layer.SearchName;
                       if (BetaField.charAt(0) == '#')
                           BetaField = BetaField.substring(1);
                       }
                    for (int fld=0; fld < FieldCount; fld++) {
                      Node1 = Items.item(fld);
                      if (Node1.getNodeName().compareTo("Field") == 0) {
                        // <Field> holds the child elements <FieldName> and <FieldValue>
                        String[] Prop = new String[2];
                        for (Node1 = Node1.getFirstChild(); Node1!=null; Node1 = Node1.getNextSibling()) {
                          if (Node1.getNodeName().compareTo("FieldName") == 0) {
                            String FieldName = Node1.getFirstChild().getNodeValue();
                            int nsi;
                            // Strips a namespace prefix, so "ms:NAME" becomes "NAME". A colon at
                            // position 0 is kept.
                            if ((nsi=FieldName.indexOf(':')) > 0)
                              FieldName=FieldName.substring(nsi+1);
                            // Comparison ignores case, and a later matching field overrides an
                            // earlier one.
                            if (FieldName.compareToIgnoreCase(AlphaField)==0) Idx_ID   = FieldList.size();
                            if (FieldName.compareToIgnoreCase(BetaField )==0) Idx_Name = FieldList.size();
                            Prop[0] = FieldName;
                            }
                          if (Node1.getNodeName().compareTo("FieldValue") == 0) {
                            Node Item;
                            if ((Item=Node1.getFirstChild()) == null)
                                 Prop[1]="";
                            else Prop[1]=Item.getNodeValue();
                            }
                          }
                        FieldList.add(Prop);
                        }
                      }
                    // FieldCount becomes the number of Field elements, not the raw child count,
                    // which includes text nodes.
                    FieldRow = new Object[FieldCount=FieldList.size()][2];
                    FieldList.toArray(FieldRow);
                    } else {
                    // ----- Not ArcJson
                    NamedNodeMap FieldMap = Node1.getAttributes();
                    FieldCount = FieldMap.getLength();
                    FieldRow = new Object[FieldCount][2];
                    String  AlphaField = CODE_ID;
                    if (Layer.SearchIdent.length() > 0) {
                       AlphaField = Layer.SearchIdent;
                       if (AlphaField.charAt(0) == '#')
                           AlphaField = AlphaField.substring(1);
                       }
                    String BetaField = CODE_NAME;
                    if (Layer.SearchName.length() > 0) {
                       BetaField  = Layer.SearchName;
                       if (BetaField.charAt(0) == '#')
                           BetaField = BetaField.substring(1);
                       }
                    for (int fld=0; fld < FieldCount; fld++) {
                      Node1 = FieldMap.item(fld);
                      String FieldName = Node1.getNodeName();
                      int nsi;
                      if ((nsi=FieldName.indexOf(':')) > 0)
                         FieldName=FieldName.substring(nsi+1);
                      FieldRow[fld][0] = FieldName;
                      FieldRow[fld][1] = Node1.getNodeValue();
                      if (FieldName.compareToIgnoreCase(AlphaField)==0) Idx_ID   = fld;
                      if (FieldName.compareToIgnoreCase(BetaField )==0) Idx_Name = fld;
                      }
                    }

                  if (FieldCount > 0) {   // throw away empty hits
                    if (Idx_ID   < 0) Idx_ID   = 0;
                    // With no configured name field matched, the default is the third field from
                    // the end. With 5 attributes that is index 2; with 2 or fewer it is index 0.
                    if (Idx_Name < 0) Idx_Name = FieldCount > 2 ? FieldCount-3 : 0;

                    // Row layout: 0 field pairs, 3 query service, 5 layer name, 9 layer, 10 ID
                    // value, 11 name value. Slots 2, 7 and 8 stay null.
                    Object[] DataRow = new Object[12];
                    DataRow[ 0] = FieldRow;             // Field Names+Values
                    DataRow[ 1] = Layer.TypeName;
                    DataRow[ 2] = null;
                    DataRow[ 3] = QueryService;
                    DataRow[ 4] = Layer.MapService;
                    DataRow[ 5] = Layer.Name;
                    DataRow[ 6] = Layer.ArcID;
                    DataRow[ 7] = null;
                    DataRow[ 8] = null;
                    DataRow[ 9] = Layer;
                    DataRow[10] = FieldRow[Idx_ID  ][1];
                    DataRow[11] = FieldRow[Idx_Name][1];
                    ListData.add(DataRow);
                    } else
                      System.out.println("Keine Felder beim Thema '"+Layer+
                                              "' gefunden.");
                  }
                }
              }

            // ---------- Translate MapServer Alpha Data ----------
            // MapServer Xml records:
            // <GetFeatureInfo_Result>
            //   <ROW>
            // <msGMLOutput>
            //   <..._feature>
            if (NodeName.compareTo("GetFeatureInfo_Result")==0) {
              NodeList Items = ((Element)Node1).getElementsByTagName("ROW");
              int all = Items.getLength();
              for (int iix=0; iix < all; iix++) ParseXmlProps(Layer,Items.item(iix),ListData);
              }
            if (NodeName.compareTo("msGMLOutput")==0) {
              // MapServer names feature elements "<layer>_feature", for example "roads_feature".
              // When none exist, the tag name of the element holding the first gml:boundedBy is
              // used for all features.
              NodeList Items = ((Element)Node1).getElementsByTagName(Layer.Name+"_feature");
              if (Items.getLength() <= 0) {
                Items = ((Element)Node1).getElementsByTagName( "gml:boundedBy");
                if (Items.getLength() > 0) {
                  Node Parent = Items.item(0).getParentNode();
                  Items = ((Element)Node1).getElementsByTagName(Parent.getNodeName());
                  }
                }
              int all = Items.getLength();
              for (int iix=0; iix < all; iix++) ParseXmlProps(Layer,Items.item(iix),ListData);
              }
            }
          }
      // Info.Result is replaced only on success with at least one row. Otherwise it keeps its
      // previous value.
      if (ErrorTxt == null && ListData.size()>0) {
        Object Data[][] = new Object[ListData.size()][];
        ListData.toArray(Data);
        Info.Result = Data;
        }
      // Returns null on success. When the pane extent or the map sector is unavailable, execution
      // reaches the final return, which also gives null.
      return ErrorTxt;
      }
    } catch (ThreadDeath td) {
        throw new ThreadDeath();
    } catch (Throwable ex) {
        ex.printStackTrace();
        ErrorTxt="Der GeoService "+QueryService+" hat für\n"+
                 "das Thema "+Thema+"\n"+
                 "keine gültige Xml-Antwort zurückgegeben.";
      }
    return ErrorTxt;
    }

  /**
   * Builds one row from the element children of Parent. gml:boundedBy and values equal to "null"
   * in any case are skipped, and nothing is added when no field remains.
   */
  protected void ParseXmlProps(CLayerInfo Layer, Node Parent, ArrayList ListData)
    {
      NodeList Fields = Parent.getChildNodes();
      int Idx_ID=-1, Idx_Name=-1, FieldCount=0;
      Object[][] FieldRow = null;
      ArrayList FieldList = new ArrayList( );
      String  AlphaField = "ID";
      String BetaField = "NAME";
      if (Layer.SearchIdent.length() > 0) {
         AlphaField = Layer.SearchIdent;
         if (AlphaField.charAt(0) == '#')
             AlphaField = AlphaField.substring(1);
         }
      if (Layer.SearchName.length() > 0) {
         BetaField  = Layer.SearchName;
         if (BetaField.charAt(0) == '#')
             BetaField = BetaField.substring(1);
         }
      for (int idx = 0, len=Fields.getLength(); idx < len; idx++) {
        // Get Field from Parent
        Node Field = Fields.item(idx);
        String FieldName = Field.getNodeName();
        if (Field.getNodeType()    == Node.ELEMENT_NODE &&
            FieldName.compareTo("gml:boundedBy") != 0) {
          String FieldText;
          // getTextContent joins all nested text of the field.
          if ((FieldText=Field.getTextContent()).compareToIgnoreCase("null")!=0) {
            String Prop[] = new String[2];
            int nsi;
            if ((nsi=FieldName.indexOf(':')) > 0)
              FieldName=FieldName.substring(nsi+1);
            if (FieldName.compareToIgnoreCase(AlphaField)==0) Idx_ID   = FieldList.size();
            if (FieldName.compareToIgnoreCase(BetaField )==0) Idx_Name = FieldList.size();
            Prop[0] = FieldName;
            Prop[1] = FieldText;
            FieldList.add(Prop);
            }
          }
        }
      if ((FieldCount=FieldList.size()) > 0) {
        FieldRow = new Object[FieldCount=FieldList.size()][2];
        FieldList.toArray(FieldRow);
        if (Idx_ID   < 0) Idx_ID   = 0;
        // Here the fallback is the last field instead. With 4 fields that is index 3.
        if (Idx_Name < 0) Idx_Name = FieldCount > 1 ? FieldCount-1 : 0;
        Object[] DataRow = new Object[12];
        DataRow[ 0] = FieldRow;             // Field Names+Values
        DataRow[ 1] = Layer.TypeName;
        DataRow[ 2] = null;
        DataRow[ 3] = Layer.QueryService;
        DataRow[ 4] = Layer.MapService;
        DataRow[ 5] = Layer.Name;
        DataRow[ 6] = Layer.ArcID;
        DataRow[ 7] = null;
        DataRow[ 8] = null;
        DataRow[ 9] = Layer;
        DataRow[10] = FieldRow[Idx_ID  ][1];
        DataRow[11] = FieldRow[Idx_Name][1];
        ListData.add(DataRow);
      } else
        System.out.println("Keine Felder beim Thema '"+Layer+
                                "' gefunden.");
    }

  protected String SingleCompToOgc(String Prefix, String Comp) {
    // " IS NULL" is 8 characters, so "STATUS IS NULL" gives the property "STATUS".
    if (Comp.endsWith(" IS NULL"))
      return "<ogc:PropertyIsNull><ogc:PropertyName>"+
             Prefix+
             Comp.substring(0,Comp.length()-8)+
             "</ogc:PropertyName></ogc:PropertyIsNull>";

    // Splits at the first '='. "A = 'x'" gives the property "A" and the literal "x". An '=' at
    // position 0 counts as not found.
    int six=Comp.indexOf('=');
    if (six > 0) {
      String Literal = Comp.substring(six+1).trim();
      if (Literal.startsWith("'") && Literal.endsWith("'"))
          Literal = Literal.substring(1,Literal.length()-1);
      return "<ogc:PropertyIsEqualTo><ogc:PropertyName>"+
             Prefix+
             Comp.substring(0,six).trim()+"</ogc:PropertyName>"+
             "<ogc:Literal>"+Literal+"</ogc:Literal>"+
             "</ogc:PropertyIsEqualTo>";
      }
    System.err.println("SingleCompToOgc: '=' sign not found in "+Comp);
    // Instead of throwing, an ErrorFilter element is embedded in the filter.
    return "<ogc:ErrorFilter>'=' sign not found.</ogc:ErrorFilter>";
    }

  protected String SingleFilterToOgc(String Prefix, String Single) {
    StringBuilder Ogc  = new StringBuilder();
    String Trail = "", Text = Single;
    // Removes one pair of outer parentheses only.
    if (Single.startsWith("(") && Single.endsWith(")"))
        Text = Single.substring(1,Single.length()-1);
    int aix;
    // Splits on " AND ", which is case-sensitive. A single comparison gets no ogc:And wrapper.
    // "(A=1 AND B='x')" gives an ogc:And holding two PropertyIsEqualTo elements.
    while ((aix=Text.indexOf(" AND ")) > 0) {
      if (Ogc.length()==0) {
        Ogc.append("<ogc:And>");
        Trail = "</ogc:And>";
        }
      Ogc.append(SingleCompToOgc(Prefix,Text.substring(0,aix)));
      Text = Text.substring(aix+5);
      }
    Ogc.append(SingleCompToOgc(Prefix,Text));
    Ogc.append(Trail);
    return Ogc.toString();
    }

  
  protected String SqlFilterToOgc(String Prefix, String Filter)
  //-----------------------------------------------------------
  {
    // Only a filter shaped like "(NOT (...))" is split. Six characters are cut from the front and
    // two from the back, so "(NOT (a=1 OR b=2))" leaves "a=1 OR b=2".
    if(Filter.startsWith("(NOT (") && Filter.endsWith("))"))
    {
      int aix;
      String Trail = "";
      String Text = Filter.substring(6, Filter.length()-2);
      StringBuilder Ogc = new StringBuilder();
      // Each " OR " found after position 0 splits off one term. With one or more ORs the terms are
      // wrapped as <ogc:Not><ogc:Or>..</ogc:Or></ogc:Not>; with none, only <ogc:Not> wraps the
      // single term.
      while((aix = Text.indexOf(" OR ")) > 0)
      {
        if(Ogc.length() == 0)
        {
          Ogc.append("<ogc:Not>");
          Ogc.append("<ogc:Or>");
          Trail = "</ogc:Or>";
        }
        Ogc.append(SingleFilterToOgc(Prefix, Text.substring(0, aix)));
        Text = Text.substring(aix+4);
      }
      if(Ogc.length() == 0)
        Ogc.append("<ogc:Not>");
      Ogc.append(SingleFilterToOgc(Prefix, Text));
      Ogc.append(Trail);
      Ogc.append("</ogc:Not>");
      return Ogc.toString();
    }
    // Any other filter goes through unchanged as one term.
    return SingleFilterToOgc(Prefix, Filter);
  }


  /**
   * Turns one GML feature element into a 12-slot row and appends it to ListData. Slot 0 holds the
   * name/value pairs, 2 the geometry, 7/8 the UID key and value, and 10/11 the ID and name values.
   */
  private void ReadGmlElement(Node Node, ArrayList ListData, CLayerInfo Layer, 
                              String AlphaField, String BetaField, boolean FlipAxis)
  //---------------------------------------------------------------------------
  {
    int Idx_UID=-1, Idx_FID=-1, Idx_OID=-1, Idx_ID=-1, Idx_Name=-1;
    int cnt, flx, nsi, WfsEPSG = 0;
    String FieldName, Value, ValTyp = "#";
    ArrayList Fields = new ArrayList(); 
    NodeList Nodes;
    Nodes = Node.getChildNodes();
    if((Value = MainFrame.GetServiceProperty(Layer.QueryService, "WfsCrs")).length() > 0)
    {
      try{
        // The EPSG code is taken after the last colon, so "urn:ogc:def:crs:EPSG::25832" gives
        // 25832. If parsing fails, it stays 0.
        WfsEPSG = Integer.parseInt(Value.substring(Value.lastIndexOf(':')+1));
      }
      catch(Throwable e) { }
    }
    CGeoShape GeoShape = null, Shapes = new CGeoShape(WfsEPSG);
    if(InternEPSG == CGeoTrans.BaseUTM32 && WfsEPSG == 25832)
    {
      Shapes = new CGeoShape(InternEPSG);
      // The MapID set here is reset to 0 after each geometry is read below.
      Shapes.MapID = 3.2E07;
    }
    // GMLID is added before all child fields, so it sits at index 0. The UID fallback further down
    // relies on that.
    if(MainFrame.GetServiceProperty(Layer.QueryService, "ShowGmlID").compareToIgnoreCase("on") == 0)
    {
      Object Prop[], Attr, Map;
      if((Map = Node.getAttributes()) != null)
      {
        if((Attr = ((NamedNodeMap)Map).getNamedItem("gml:id")) != null)
        {
          Value = ((Node)Attr).getNodeValue();
          if(Value == null)
            Value = "";
          Prop = new Object[]{"GMLID", Value};
          Fields.add(Prop);
        }
      }
    }
    for(cnt=Nodes.getLength(), flx=0; flx < cnt; flx++)
    {
      Node = Nodes.item(flx);
      if(Node.getNodeType() != Node.ELEMENT_NODE)
        continue;
      FieldName = Node.getNodeName();
      // The namespace prefix is dropped, so "app:OBJECTID" matches "OBJECTID". When a name
      // repeats, the last match wins.
      if((nsi = FieldName.indexOf(':')) > 0)
        FieldName = FieldName.substring(nsi+1);
      if(FieldName.compareToIgnoreCase("PKFID") == 0)
        Idx_FID = Fields.size();
      if(FieldName.compareToIgnoreCase("OBJECTID") == 0)
        Idx_OID = Fields.size();
      if(FieldName.compareToIgnoreCase(AlphaField) == 0)
        Idx_ID = Fields.size();
      if(FieldName.compareToIgnoreCase(BetaField) == 0)
        Idx_Name = Fields.size();
      Object[] Prop = new Object[]{FieldName, ""};
      if((Node = Node.getFirstChild()) != null)
      {
        Node Base = null;
        if(Node.getNodeType() == Node.ELEMENT_NODE)
          Base = Node;
        else
        {
          Node Next;
          // Only one leading non-element node, such as whitespace text, is skipped before the
          // child element.
          if((Next = Node.getNextSibling()) != null)
          {
            if(Next.getNodeType() == Node.ELEMENT_NODE)
              Base = Next;
          }
        }
        if(Base != null)
        {
          if(Base.getNodeName().startsWith("gml:"))
          {
            Prop[1] = "Form";
            ReadGmlGeo(Shapes, Base, FlipAxis);
            Shapes.MapID = 0;
          }
          else
          {
            System.out.println("Invalid prefix for GmlElement "+FieldName);
          }
        }
        else if(Node instanceof Text)
        {
          Value = Node.getNodeValue();
          if(Value == null)
            Value = "";
          Prop[1] = Value;
        }
      }
      Fields.add(Prop);
    }
    Object[] DataRow = new Object[12], FieldRow[] = new Object[Fields.size()][0];
    Fields.toArray(FieldRow);
    // UID precedence is PKFID, then OBJECTID, then AlphaField, then a leading GMLID. Only GMLID
    // gets an empty key prefix; the others get "#".
    if(Idx_FID >= 0) Idx_UID = Idx_FID;
    else if(Idx_OID >= 0) Idx_UID = Idx_OID;
    else if(Idx_ID >= 0) Idx_UID = Idx_ID;
    else if(FieldRow.length > 0)
    {
      if("GMLID".compareTo(FieldRow[0][0].toString()) == 0)
      {
        Idx_UID = 0;
        ValTyp = "";
      }
    }
    if(Idx_UID < 0)
      System.out.println("ReadAlphaOgcStd: No UID Field of '"+Layer+"' found.");
    if(Idx_ID < 0) Idx_ID = 0;
    if(Idx_Name < 0)
      Idx_Name = Fields.size() > 2 ? Fields.size() - 3 : 0;
    if(!Shapes.IsEmpty() && Shapes.BBox != null)
    {
      // The shapes are transformed only when the internal CRS is BaseUTM32 and differs from the
      // CRS they were read in.
      if(InternEPSG == CGeoTrans.BaseUTM32 && InternEPSG != Shapes.EPSG_CRS)
      {
        GeoShape = MainFrame.TransformCRS(Shapes, InternEPSG, true);
      }
      else
        GeoShape = Shapes;
    }
    DataRow[0] = FieldRow; DataRow[1] = Layer.TypeName; DataRow[2] = GeoShape;
    DataRow[3] = Layer.QueryService; DataRow[4] = Layer.MapService; DataRow[5] = Layer.Name;
    DataRow[6] = Layer.ArcID; DataRow[7] = Idx_UID >= 0 ? ValTyp+FieldRow[Idx_UID][0] : null; DataRow[8] = Idx_UID >= 0 ? FieldRow[Idx_UID][1] : null;
    DataRow[9] = Layer; DataRow[10] = FieldRow[Idx_ID][1];
    DataRow[11] = FieldRow[Idx_Name][1];  
    ListData.add(DataRow);
  }


  /**
   * Returns null on success, or a message text on error. Results reach Info either through
   * AddQueryData (AlphaSmart) or through Info.Result.
   */
  protected final String ReadAlphaOgcStd(ModFeatureInfo Info, boolean AlphaSmart)
  //----------------------------------------------------------------------
  {
    int cnt, flx, cix, len, QueryCountMax, SortIdx = 0;
    ArrayList ListData = new ArrayList();
    Object[][] Data;
    InputStream InStream;
    Document DomDoc;
    Node Node;
    NodeList Nodes, Children;
    String NodeName, QueryService, Property = null, ErrorTxt = null, Flip;
    String Format = "", AlphaField, BetaField, FeatureQuery, Thema = "";
    String CODE_ID = "ID", CODE_NAME = "NAME";
    boolean FlipAxis = true, SqlPrjDesc = true;
    Properties SvcProps;

    QueryService = Info.QueryService;
    // A leading "§" names a connection in ConnPropsMan instead of a service.
    if(QueryService.startsWith("\u00a7"))
    {
      if((Format = ConnPropsMan.GetConnProperty(QueryService.substring(1), "InfoFormat")).length() > 0)
      {
        if(ConnPropsMan.GetConnProperty(QueryService.substring(1), "WfsVersion").length() > 0)
          Format = null;
      }
    }
    else
    {
      Format = MainFrame.GetServiceProperty(QueryService, "InfoFormat");
      if(Format.length() == 0)
        Format = MainFrame.GetServiceProperty(QueryService, "InfoWms");
      if(Format.length() > 0)
      {
        SvcProps = MainFrame.GetServiceProperties(QueryService);
        if(SvcProps != null && SvcProps.getProperty("WfsVersion") != null)
          Format = null;
      }
    }
    if(Format != null)
    {
      if(Format.compareTo("text/xml") == 0)
        Property = "xml";
      else if(Format.compareTo("application/vnd.ogc.gml") == 0)
        Property = "gml";
      else if(Format.compareTo("application/vnd.esri.wms_featureinfo_xml") == 0)
        Property = "ags";
      else if(Format.compareTo("text/plain") == 0)
        Property = "plain";
      else if(Format.length() > 0)
        Property = Format;
    }
    if(MainFrame.IsDiagMode()) System.out.println("ReadAlphaOgcStd Format="+Format+" Property="+Property);
    // These four formats are read as WMS feature info, which needs Info.GeoRect. Without it, null
    // is returned.
    if(Property != null && (Property.compareToIgnoreCase("xml") == 0 ||
                            Property.compareToIgnoreCase("gml") == 0 ||
                            Property.compareToIgnoreCase("ags") == 0 ||
                            Property.compareToIgnoreCase("plain") == 0))
    {
      if(Info.GeoRect != null)
        return ReadAlphaOgcWms(Info, Property);
      return null;
    }
    else
    {
      try{
        QueryCountMax = Info.QueryCountMax;
        // WfsFlipAxis ("true") takes precedence over OGC_WfsFlipAxis ("on"). When neither is set,
        // axes are flipped.
        if((Flip = MainFrame.GetServiceProperty(QueryService, "WfsFlipAxis")).length() > 0)
          FlipAxis = Flip.compareToIgnoreCase("true") == 0;
        else if((Flip = MainFrame.GetServiceProperty(QueryService, "OGC_WfsFlipAxis")).length() > 0)
          FlipAxis = Flip.compareToIgnoreCase("on") == 0;
        if((Property = MainFrame.GetServiceProperty(QueryService, "CODE_ID")) != null && Property.length() > 0)
          CODE_ID = Property;
        if((Property = MainFrame.GetServiceProperty(QueryService, "CODE_NAME")) != null && Property.length() > 0)
          CODE_NAME = Property;
        CMapManager.PrioSort[] Sort = new CMapManager.PrioSort[Info.QueryLayers.size()];
        Enumeration nKeys = Info.QueryLayers.keys();
        while(nKeys.hasMoreElements())
        { String Key = (String)nKeys.nextElement();
          CLayerInfo Layer = (CLayerInfo)Info.QueryLayers.get(Key);
          Sort[SortIdx++] = MapMan.new PrioSort(Layer);
        }
        Arrays.sort(Sort);
        // Layers are queried from the last sorted PrioSort entry to the first.
        for(int dsc=Sort.length-1; dsc >= 0 ; dsc--)
        {
          CLayerInfo Layer = Sort[dsc].Layer;
          int AddCount = 0;
          SqlPrjDesc = true;
          Thema = Layer.Text;
          FeatureQuery=null;
          InStream = null;
          DomDoc = null;
          try{
            if(Info.FeatureQuery != null && Info.FeatureQuery.length() > 0)
              FeatureQuery = Info.FeatureQuery;
            // A layer's own FeatureQuery replaces the one from Info. The layer Filter is then
            // ANDed onto it.
            if(Layer.FeatureQuery != null && Layer.FeatureQuery.length() > 0)
              FeatureQuery = Layer.FeatureQuery;
            if(Layer.Filter != null && Layer.Filter.length() > 0)
            {
              String Prefix = MainFrame.MainExtension.WfsLayerPrefix(Layer.TypeName);
              if(FeatureQuery != null && FeatureQuery.length() > 0)
                FeatureQuery = "<ogc:And>"+FeatureQuery+SqlFilterToOgc(Prefix, Layer.Filter)+"</ogc:And>";
              else
                FeatureQuery = SqlFilterToOgc(Prefix, Layer.Filter);
            }
            InStream = GeoAlphaData(QueryService, "", MapOgcInfo(QueryService, Layer.TypeName, FeatureQuery, Info.GeoRect, Info.QueryCountMax));
            DomDoc = MainFrame.Xml2Dom(InStream);
          }
          catch(ThreadDeath td)
          {
            throw new ThreadDeath();
          }
          catch(Throwable ex)
          {
            ex.printStackTrace();
          }
          if(InStream != null) InStream.close();
          if(DomDoc == null)
          {
            MainFrame.SetStatusbarText("Ungültige XML Antwort von "+QueryService, 3);
            System.err.println("Der GeoService "+ QueryService +" hat für\ndas Thema "+Thema+"\nkeine gültige Xml-Antwort zurückgegeben.");
            // A layer with a failed request or unreadable XML is skipped, and the remaining layers
            // are still queried.
            continue;
          }
          Node = DomDoc.getFirstChild();
          NodeName = Node.getNodeName();
          if(NodeName.endsWith("ExceptionReport"))
          {
            String Ows = NodeName.startsWith("ows:") ? "ows:" : "";
            ErrorTxt = "Der GeoService "+ QueryService +" hat für das Thema\n"+Thema+"\neinen Fehler ohne Beschreibung zurückgegeben.";
            if((Node = Node.getFirstChild()) != null)
            {
              if(Node.getNodeType() != Node.ELEMENT_NODE)
                Node = Node.getNextSibling();
              if(Node.getNodeName().compareTo(Ows+"Exception") == 0)
              {
                ErrorTxt = "Der GeoService "+ QueryService +" hat für das Thema\n"+Thema+"\nfolgenden Fehler zurückgegeben:\n" +
                            ((NamedNodeMap)(Node.getAttributes())).getNamedItem("exceptionCode").getNodeValue() + " => " + Node.getTextContent();
              }
            }
            // An ExceptionReport stops all further layers. Because ErrorTxt is then set,
            // Info.Result is not assigned.
            break;
          }
          else if(NodeName.compareTo("wfs:FeatureCollection") == 0)
          {
            AlphaField = CODE_ID;
            if(Layer.SearchIdent.length() > 0)
            { AlphaField = Layer.SearchIdent;
              // A leading '#' on the configured field names is removed before matching.
              if(AlphaField.charAt(0) == '#') AlphaField = AlphaField.substring(1);
            }
            BetaField = CODE_NAME;
            if(Layer.SearchName.length() > 0)
            { SqlPrjDesc = false;
              BetaField = Layer.SearchName;
              if(BetaField.charAt(0) == '#') BetaField = BetaField.substring(1);
            }
            for(len=(Nodes=Node.getChildNodes()).getLength(), cix=0; cix < len; cix++)
            {
              Node = Nodes.item(cix);
              NodeName = Node.getNodeName();
              // WFS responses carry either one gml:featureMembers with many features, or one
              // member/featureMember element per feature.
              if(NodeName.compareTo("gml:featureMembers") == 0)
              {
                for(cnt=(Children=Node.getChildNodes()).getLength(), flx=0; flx < cnt; flx++)
                  ReadGmlElement(Children.item(flx), ListData, Layer, AlphaField, BetaField, FlipAxis);
              }
              else if(NodeName.endsWith(":member") || NodeName.endsWith(":featureMember"))
              {
                Node = Node.getFirstChild();
                if(Node.getNodeType() != Node.ELEMENT_NODE)
                  Node = Node.getNextSibling();
                ReadGmlElement(Node, ListData, Layer, AlphaField, BetaField, FlipAxis);
              }
            }
          }
          // With AlphaSmart, rows are handed over per layer and ListData is cleared. In that case
          // the Info.Result block below finds nothing to store.
          if(AlphaSmart)
          {
            Data = new Object[ListData.size()][0];
            ListData.toArray(Data);
            ListData.clear();
            AddCount = AddQueryData(Data, Info);
            if(Info.RecordCounter != null && Info.RecordCounter.GetCounter() > Info.RecordCounter.QueryCountMax)
              break;
          }
          // AddCount is only set when AlphaSmart is on. Without it, this check ends the loop only
          // when QueryCountMax starts at 0.
          if(Info.QueryCountMax >= 0 && (QueryCountMax -= AddCount) <= 0)
            break;
        }
        if(ErrorTxt == null && ListData.size() > 0)
        {
          Data = new Object[ListData.size()][0];
          ListData.toArray(Data);
          Info.Result = Data;
        }
      }
      catch(ThreadDeath td)
      {
        throw new ThreadDeath();
      }
      catch(Throwable ex)
      {
        ex.printStackTrace();
        ErrorTxt = "Der GeoService "+ QueryService +" hat für\ndas Thema "+Thema+"\nkeine gültige Xml-Antwort zurückgegeben.";
      }
    }
    return ErrorTxt;
  }

   /**
    * Builds a WFS GetFeature request that selects the geometry of the feature whose FldName equals
    * UID.
    */
   private String MapOgcGeo(String Service, String TypeName, String FldName, String UID)
   //-----------------------------------------------------------------------------
   {
     String Xml="",Pre="",Space="",WfsQuery="",Prop,Version,Srs,GeomName="NoGeom";
     TypeInfo Type;
     Properties SvcProps;
     double NumVers = 1.1;

     SvcProps = MainFrame.GetServiceProperties(Service);
     Version = MainFrame.GetServiceProperty(SvcProps, "WfsVersion");
     Srs = MainFrame.GetServiceProperty(SvcProps, "WfsCrs");
     // "EPSG:25832" becomes "urn:ogc:def:crs:EPSG::25832".
     if(Srs.startsWith("EPSG:")) Srs = WfsUrn+Srs.replace(":","::");
     try{
       // Only the first three characters are parsed, so "2.0.0" gives 2.0. A version that is too
       // short or not numeric keeps 1.1.
       NumVers = Double.parseDouble(Version.substring(0, 3));
     }
     catch(Throwable e){ };
     boolean UseFesFilter = false;
     if((Prop = MainFrame.GetServiceProperty(SvcProps, "WfsFesFilter")).length() > 0)
     {
       UseFesFilter = Prop.compareToIgnoreCase("true") == 0;
     }
     Type = MapWfsType(Service, TypeName, Version);
     if(Type != null)
     { int SplitIdx;
       Space = Type.TargetSpace;
       GeomName = Type.GeometryField;
       // "xmlns:abc=..." gives the prefix "abc:". The check on index > 6 needs a prefix of at
       // least one character.
       if(Space.startsWith("xmlns:") && (SplitIdx = Space.indexOf('=')) > 6)
       { Pre = Space.substring(6,SplitIdx)+":";
         Space += " ";
       }
     }
       if(FldName.charAt(0) == '#')
         FldName = FldName.substring(1);
     WfsQuery = "<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>"+Pre+FldName+"</ogc:PropertyName><ogc:Literal>"+UID+"</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter>";
    if(UseFesFilter)
    {
      Prop = "wfs:";
      // PropertyName must be replaced before the generic tag rename. Otherwise it would become
      // fes:PropertyName instead of fes:ValueReference.
      WfsQuery = WfsQuery.replace("ogc:PropertyName>", "fes:ValueReference>");
      WfsQuery = WfsQuery.replace("<ogc:", "<fes:");
      WfsQuery = WfsQuery.replace("</ogc:", "</fes:");
    }
    else
      Prop = "ogc:";
    Xml =
     "<wfs:GetFeature xmlns:ogc=\"http://www.opengis.net/ogc\" "+
     (UseFesFilter ? "xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\" xmlns:fes=\"http://www.opengis.net/fes/2.0\" " : "xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" " )+
     Space+"version=\""+Version+"\" service=\"WFS\">"+
     "<wfs:Query "+
     (NumVers < 2 ? "typeName=\""+TypeName : "typeNames=\""+TypeName)+
     "\" srsName=\""+Srs+"\"><"+Prop+"PropertyName>"+Pre+GeomName+"</"+Prop+"PropertyName>"+
     WfsQuery+
     "</wfs:Query></wfs:GetFeature>";
     if(MainFrame.IsDiagMode()) System.out.println("MapOgcGeo XML="+Xml);
     return Xml;
   }

    //Xml:<posList>289777.9 5341630.7 289824.6 5341847.1 290228.0 5341759.2 290201.7 5341524.2 289777.9 5341630.7</>
    //Xml:<coordinates>289777.9,5341630.7 289824.6,5341847.1 290228.0,5341759.2 290201.7,5341524.2 289777.9,5341630.7</>
    //Zeichen:  Leerzeichen
    private double[][] GetGmlPosList(Node nodGml,  CRect bBox, boolean FlipAxis, double MapID)
    {
        // Reads the coordinate list below the given geometry element and returns {X values, Y
        // values}, with MapID added to X. It returns null when no pair was read or the counts
        // differ. When bBox is given it receives the minimum and maximum of the returned axes.
        // Example with MapID 0: "289777.9,5341630.7 289824.6,5341847.1" gives X {289777.9,
        // 289824.6} and Y {5341630.7, 5341847.1}.
        double[][] aList = null;
        ArrayList<String> x = new ArrayList(), y = new ArrayList();                                 //Posisionsliste, X- und Y-wert

        double lx = 0, ly = 0;
        String Coords = null;
        String DataList = null;

        // The first child may be a whitespace text node. Only one such node is skipped, so the
        // next sibling must be the list element.
        nodGml = nodGml.getFirstChild();                                                    //Knoten warscheinlich gml:posList oder gml:coordinates
        if(nodGml.getNodeType() != Node.ELEMENT_NODE) nodGml = nodGml.getNextSibling();

        String Name = nodGml.getNodeName();

        // MapID is an offset added to every easting. With FlipAxis the file gives the northing
        // first, so the offset goes on the second value of each pair, which becomes aList[0] after
        // the swap below.
        if(FlipAxis) ly = MapID;
        else         lx = MapID;

        if(Name.compareTo("gml:posList") == 0)
        {
            DataList = nodGml.getTextContent() + " ";
            boolean IsX = true;
            int idx1 = (DataList.charAt(0) == ' ') ? 1 : 0;
            // Tokens alternate: the first goes to x, the second to y, and so on. The loop stops at
            // the end of the text or at the first doubled space, because indexOf then returns idx1
            // itself or -1. The space appended above lets the last token be read. An odd token
            // count leaves x one longer than y, and the method then returns null.
            for(int idx2; (idx2 = DataList.indexOf(' ', idx1)) > idx1; idx1 = idx2 + 1)  //sucht nach Leerzeichen und liest den Wert davor
                if(IsX = !IsX) y.add(DataList.substring(idx1, idx2));                   //kurz wechseln
                else           x.add(DataList.substring(idx1, idx2));
        }
        if(Name.compareTo("gml:coordinates") == 0)
        {
            Coords = nodGml.getTextContent() + " ";
            int idx1 = (Coords.charAt(0) == ' ') ? 1 : 0;
            for(int idx2; (idx2 = Coords.indexOf(' ', idx1)) > idx1; idx1 = idx2 + 1)  //sucht nach Leerzeichen und liest den Wert davor
            {
                String DataPos = Coords.substring(idx1, idx2);
                int idx3;
                // A pair without a comma, or one starting with a comma, is skipped. Any text after
                // the first comma becomes the Y value.
                if((idx3 = DataPos.indexOf(',')) > 0)
                {
                    x.add(DataPos.substring(0, idx3));
                    idx3++;
                    y.add(DataPos.substring(idx3));
                }
            }
        }

        int Len = x.size();
        if((Len > 0) && (Len == y.size()))
        {
            double[] PosX = new double[Len];                                                //neues Feld mit Positionen (X) der länge
            double[] PosY = new double[Len];                                                //neues Feld mit Positionen (y) der länge
            if(bBox != null)                                                                //rahmen bestimmen
            {
                // The maximum starts at -Double.MAX_VALUE, not Double.MIN_VALUE, since the latter
                // is the smallest positive double and would not work for negative coordinates.
                double Min1 = Double.MAX_VALUE, Min2 = Min1, Max1 = -Double.MAX_VALUE, Max2 = Max1;
                for(int idx = 0; idx < Len; idx++)
                {
                    double Pos = Double.parseDouble(x.get(idx)) + lx;
                    if(Pos < Min1) Min1 = Pos;
                    if(Pos > Max1) Max1 = Pos;
                    PosX[idx] = Pos;

                    Pos = Double.parseDouble(y.get(idx)) + ly;
                    if(Pos < Min2) Min2 = Pos;
                    if(Pos > Max2) Max2 = Pos;
                    PosY[idx] = Pos;
                }
                // Min1/Max1 come from x and Min2/Max2 from y, so with FlipAxis they are swapped to
                // match the axes of the returned arrays.
                if(FlipAxis)
                {
                    bBox.Pt1X = Min2;
                    bBox.Pt1Y = Min1;
                    bBox.Pt2X = Max2;
                    bBox.Pt2Y = Max1;
                }else
                {
                    bBox.Pt1X = Min1;
                    bBox.Pt1Y = Min2;
                    bBox.Pt2X = Max1;
                    bBox.Pt2Y = Max2;
                }
            }
            else                                                                            //ohne rahmen
                for(int idx = 0; idx < Len; idx++)
                {
                    PosX[idx] = Double.parseDouble(x.get(idx)) + lx;
                    PosY[idx] = Double.parseDouble(y.get(idx)) + ly;
                }
            aList = new double[2][0];                                                       //neues Feld für X- und Y-wert
            if(FlipAxis)                                                                    //X und Y Achse muss vogetauscht werden
            {
                aList[0] = PosY;                                                            //kommt auf erste Stelle
                aList[1] = PosX;                                                            //kommt auf zweite Stelle
            }else                                                                           //X und Y Achse ok
            {
                aList[0] = PosX;                                                            // kommt auf erste Stelle
                aList[1] = PosY;                                                            //kommt auf zweite Stelle
            }
        }
        return aList;
    }

    /**
     * Builds one CPolygon from a gml:Polygon. The first element child is taken as the outer ring
     * and all further ones as holes. The polygon is added only when the outer ring yields
     * coordinates. Expects at least one element child.
     */
    private void ReadGmlPolygon(CGeoShape GeoShape, Node GmlNode, boolean FlipAxis)
    {
        CRect[] iBBoxes = null;
        double[] ExternX = null;
        double[] ExternY = null;
        double[][] InternX = null;
        double[][] InternY = null;

        Node Node = GmlNode;
        NodeList ChildList = GmlNode.getChildNodes();
        Vector Rings = new Vector(ChildList.getLength());
        int Len = ChildList.getLength();
        for(int chd = 0; chd < Len; chd++)
        {
            Node = ChildList.item(chd);
            if(Node.getNodeType() == Node.ELEMENT_NODE) Rings.add(Node);
        }

                                                                                                             //erster Ring
        Node = (Node)Rings.get(0);
        // A ring wrapper is stepped into to reach the LinearRing. Any other first child is passed
        // on as the ring itself.
        String Name = Node.getNodeName();
        if((Name.compareTo("gml:exterior")) == 0 || (Name.compareTo("gml:outerBoundaryIs") == 0))           //äußerer Ring
            Node = Node.getFirstChild();                                                          //Knoten warscheinlich gml:LinearRing
        if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();

        CRect bBox = new CRect();
        double[][] aList;
                                                                                                             //Positionsliste suchen
        if((aList = GetGmlPosList(Node, bBox, FlipAxis, GeoShape.MapID)) != null)
        {
            ExternX = aList[0];                                                                //außenform X-position
            ExternY = aList[1];                                                                //außenform y-position

            int ChdCount = Rings.size() - 1;
            if(ChdCount > 0)                                                                                 //Anzahl Ringe ohne Erster
            {
                // A hole slot whose child is not interior or innerBoundaryIs keeps a zero-length
                // coordinate array and a null box. A hole whose list fails keeps empty arrays but
                // a fresh CRect.
                iBBoxes = new CRect[ChdCount];
                InternX = new double[ChdCount][0];                                                           //Array für X-position der inneren
                InternY = new double[ChdCount][0];                                                           //Array für y-position der inneren
                for(int chd = 0; chd < ChdCount; chd++)                                                      //jeder restliche Ring
                {
                    Node = (Node)Rings.get(chd + 1);
                    Name = Node.getNodeName();
                    if((Name.compareTo("gml:interior")) == 0 || (Name.compareTo("gml:innerBoundaryIs") == 0))
                    {
                        Node = Node.getFirstChild();
                        if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();

                        if((aList = GetGmlPosList(Node, iBBoxes[chd] = new CRect(), FlipAxis, GeoShape.MapID)) != null)
                        {
                            InternX[chd] = aList[0];
                            InternY[chd] = aList[1];
                        }
                    }
                }
            }
            GeoShape.Add(new CPolygon(ExternX, ExternY, InternX, InternY, iBBoxes, bBox));

        }
    }

    /**
     * Adds the shapes of one geometry element to GeoShape. Polygons and lines take the MapID
     * offset through GetGmlPosList; points add it to X here.
     */
    private void ReadGmlGeo(CGeoShape GeoShape, Node GmlNode, boolean FlipAxis)
    {
        Node Node = GmlNode;
        String Name = Node.getNodeName();

        if(Node.getNodeType() != Node.ELEMENT_NODE) return;

        if(Name.compareTo("gml:Polygon") == 0)
        {
            ReadGmlPolygon(GeoShape, Node, FlipAxis);
        }
        if(Name.compareTo("gml:LineString") == 0)   // einzelne Linie ohne MultiCurve
        {
            CRect bBox = new CRect();
            double[][] aList;
            if((aList = GetGmlPosList(Node, bBox, FlipAxis, GeoShape.MapID)) != null)
                GeoShape.Add(new CLine(aList[0], aList[1], bBox));
        }
        if(Name.compareTo("gml:MultiSurface") == 0 || Name.compareTo("gml:MultiPolygon") == 0)
        {
            NodeList NodeList = Node.getChildNodes();
            int ChildLen = NodeList.getLength();
            for(int chd = 0; chd < ChildLen; chd++)
            {
                Node = NodeList.item(chd);
                Name = Node.getNodeName();
                if(Name.compareTo("gml:surfaceMember") == 0 || Name.compareTo("gml:polygonMember") == 0)
                {
                    Node = Node.getFirstChild();
                    if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();
                    String iName = Node.getNodeName();
                    if(iName.compareTo("gml:Polygon") == 0)
                        ReadGmlPolygon(GeoShape, Node, FlipAxis);
                }
                if(Name.compareTo("gml:surfaceMembers") == 0)
                {
                    NodeList SnippetList = Node.getChildNodes();
                    int SnippetListLen = SnippetList.getLength();
                    for(int nd = 0; nd < SnippetListLen; nd++)
                    {
                        Node = SnippetList.item(nd);
                        Name = Node.getNodeName();
                        if(Name.compareTo("gml:Polygon") == 0)
                            ReadGmlPolygon(GeoShape, Node, FlipAxis);
                    }
                }
            }
        }
        if(Name.compareTo("gml:MultiCurve") == 0 || Name.compareTo("gml:MultiLineString") == 0)
        {
            NodeList NodeList = Node.getChildNodes();
            int ChildLen = NodeList.getLength();
            for(int chd = 0; chd < ChildLen; chd++)
            {
                Node = NodeList.item(chd);
                Name = Node.getNodeName();

                if(Name.compareTo("gml:curveMember") == 0 || Name.compareTo("gml:lineStringMember") == 0)
                {
                    CRect bBox = new CRect();
                    double[][] aList;
                    // The member's first element child is handed over as the curve element, and
                    // GetGmlPosList then looks inside it for the list.
                    Node = Node.getFirstChild();
                    if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();
                    if((aList = GetGmlPosList(Node, bBox, FlipAxis, GeoShape.MapID)) != null)
                        GeoShape.Add(new CLine(aList[0], aList[1], bBox));
                }
            }
        }
        if(Name.compareTo("gml:MultiPoint") == 0)
        {
            NodeList NodeList = Node.getChildNodes();
            int ChildLen = NodeList.getLength();
            for(int chd = 0; chd < ChildLen; chd++)
            {
                Node = NodeList.item(chd);
                Name = Node.getNodeName();
                if(Name.compareTo("gml:pointMember") == 0)
                {
                    Node = Node.getFirstChild();
                    if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();
                    if(Node.getNodeName().compareTo("gml:Point") == 0)
                    {
                        Node = Node.getFirstChild();
                        if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();
                        if(Node.getNodeName().compareTo("gml:pos") == 0)
                        {
                            String Property = Node.getTextContent().trim() + " ";

                            // With FlipAxis the file gives Y first, so X is read from token 1.
                            int XIdx = (FlipAxis) ? 1 : 0;
                            int YIdx = (FlipAxis) ? 0 : 1;

                            double Value = Double.parseDouble(MainFrame.GetTag(XIdx, Property, ' ')) + GeoShape.MapID;
                            double PosX = Value;
                            Value = Double.parseDouble(MainFrame.GetTag(YIdx, Property, ' '));
                            double PosY = Value;
                            GeoShape.Add(new CPoint(PosX, PosY));
                        }
                    }
                }
            }
        }
        if(Name.compareTo("gml:Point") == 0)
        {
            // Only a Point whose first element child is pos or coordinates is read; one whitespace
            // text node before it is skipped. pos splits on a space, coordinates on a comma.
            Node = Node.getFirstChild();
            if(Node != null && Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();
            if(Node != null)
            {
                String Delim = "";
                Name = Node.getNodeName();
                if(Name.compareTo("gml:pos") == 0) Delim = " ";
                else if(Name.compareTo("gml:coordinates") == 0) Delim = ",";

                if(Delim.length() > 0)
                {
                    String Property = Node.getTextContent().trim() + Delim;
                    int XIdx = (FlipAxis) ? 1 : 0;
                    int YIdx = (FlipAxis) ? 0 : 1;

                    double Value = Double.parseDouble(MainFrame.GetTag(XIdx, Property, Delim.charAt(0))) + GeoShape.MapID;
                    double PosX = Value;
                    Value = Double.parseDouble(MainFrame.GetTag(YIdx, Property, Delim.charAt(0)));
                    double PosY = Value;
                    GeoShape.Add(new CPoint(PosX, PosY));
                }
            }
        }
    }

    protected String GetGeometryName(String ServiceLayerKey)
    {
        // An unknown key gives an empty name, so GeomName is then only the prefix.
        TypeInfo Type = (TypeInfo)WfsTypes.get(ServiceLayerKey);
        if(Type != null) return Type.GeometryField;
        return "";
    }

    /**
     * Requests one feature from an OGC WFS service, parses the GML answer and returns its shapes
     * in the internal CRS. It returns null when there is none or any step throws. Error texts go
     * only to stderr.
     */
    protected final CGeoShape ReadGeoOgcStd(String GeoService, String LayerID, String FldName, String UID)
    {
        Document DomDoc = null;
        String ErrorText = null;
        String Property = "";
        CGeoShape GeoShape = null;

        try
        {
            InputStream InStream = GeoAlphaData(GeoService, "", MapOgcGeo(GeoService, LayerID, FldName, UID));

            DomDoc = MainFrame.Xml2Dom(InStream);
            InStream.close();

            if(DomDoc != null)
            {
                Node Node = DomDoc.getFirstChild();
                String NodeName = Node.getNodeName();

                // Exception reports may come with or without the ows prefix, and the same prefix
                // is then expected on the Exception child.
                if(NodeName.endsWith("ExceptionReport"))
                {
                    String prefix = (NodeName.startsWith("ows:") ? "ows:" : "");
                    ErrorText = "Der GeoService "+GeoService+" hat für die Ebene\n"+LayerID+"\neinen Fehler ohne Beschreibung zurückgegeben.";

                    Node = Node.getFirstChild();
                    if(Node != null)
                    {
                        if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();
                        if(Node.getNodeName().compareTo(prefix+"Exception")==0)
                            ErrorText = "Der GeoService "+GeoService+" hat für die Ebene\n"+LayerID+"\nfolgenden Fehler zurückgegeben:\n"+
                                Node.getAttributes().getNamedItem("exceptionCode").getNodeValue()+" => "+Node.getTextContent();
                    }
                }else
                if(NodeName.compareTo("wfs:FeatureCollection") == 0)
                {
                    NodeList NodeList = Node.getChildNodes();
                    int len = NodeList.getLength();
                    for(int cix = 0; cix < len; cix++)
                    {
                        Node Node2 = NodeList.item(cix);
                        if(Node2.getNodeType() != Node.ELEMENT_NODE) continue;
                        NodeName = Node2.getNodeName();
                        // Member elements are accepted with any namespace prefix, plus the plain
                        // gml:featureMember.
                        if(NodeName.compareTo("gml:featureMember") == 0 || NodeName.endsWith(":member") || NodeName.endsWith(":featureMember"))
                        {
                            Node = Node2.getFirstChild();
                            if(Node != null)
                            {
                                String NameSpace = "";
                                NodeName = Node.getNodeName();
                                int nsi = NodeName.indexOf(':');
                                // A first child without a colon is taken as whitespace text, and
                                // the next sibling is used as the feature.
                                if(nsi < 0)
                                {
                                    Node = Node.getNextSibling();
                                    NodeName = Node.getNodeName();
                                    nsi = NodeName.indexOf(':');
                                }
                                // nsi is -1 without a colon, so the prefix stays empty. Otherwise
                                // the prefix keeps the colon, e.g. "app:" plus "geom" gives
                                // "app:geom".
                                if(++nsi > 0) NameSpace = NodeName.substring(0, nsi);
                                String GeomName = NameSpace + GetGeometryName(GeoService+':'+LayerID);

                                // Axis order defaults to flipped. WfsFlipAxis is compared with
                                // "true", and only when it is empty is OGC_WfsFlipAxis compared
                                // with "on".
                                boolean FlipAxis = true;

                                if((Property=MainFrame.GetServiceProperty(GeoService, "WfsFlipAxis")).length() > 0) FlipAxis = Property.compareToIgnoreCase("true") == 0; else
                                if((Property=MainFrame.GetServiceProperty(GeoService, "OGC_WfsFlipAxis")).length() > 0) FlipAxis = Property.compareToIgnoreCase("on") == 0;

                                int WfsEPSG = 0;
                                // The code after the last colon is used, so "EPSG:25832" and
                                // "urn:ogc:def:crs:EPSG::25832" both give 25832. An unparsable
                                // value leaves 0.
                                if((Property=MainFrame.GetServiceProperty(GeoService, "WfsCrs")).length() > 0)
                                {
                                    try{ WfsEPSG=Integer.parseInt(Property.substring(Property.lastIndexOf(':')+1)); }catch(Throwable e){ }
                                }

                                // intern UTM32 und Dienst liefert EPSG:25832: Ostwert um die Zonenkennung 32000000 versetzen
                                CGeoShape Shapes = new CGeoShape(WfsEPSG);
                                // Here the offset replaces a transformation. The shapes are tagged
                                // with the internal CRS, so the TransformCRS call below is
                                // skipped. Example: easting 289777.9 becomes 32289777.9.
                                if(InternEPSG == CGeoTrans.BaseUTM32 && WfsEPSG == 25832)
                                {
                                    Shapes = new CGeoShape(InternEPSG);
                                    Shapes.MapID = 32000000;
                                }
                                NodeList Nodes = Node.getChildNodes();
                                for(int chd = 0; chd < Nodes.getLength(); chd++)
                                {
                                    Node = Nodes.item(chd);
                                    if(Node.getNodeName().compareTo(GeomName) == 0)
                                    {
                                        NodeList List2 = Node.getChildNodes();
                                        int ListLen = List2.getLength();
                                        for(int cnt = 0; cnt < ListLen; cnt++)
                                            ReadGmlGeo(Shapes, List2.item(cnt), FlipAxis);
                                        // The offset is cleared after the first matching geometry
                                        // property, so further matching properties of the same
                                        // feature are read without it.
                                        Shapes.MapID = 0;
                                    }
                                }
                                // Each feature builds its own shape set. A later non-empty feature
                                // replaces the earlier result, so the last one is returned.
                                if(!Shapes.IsEmpty() && Shapes.BBox != null)
                                {
                                    if(InternEPSG == CGeoTrans.BaseUTM32 && InternEPSG != Shapes.EPSG_CRS)
                                        GeoShape = MainFrame.TransformCRS(Shapes, InternEPSG, true);
                                    else GeoShape = Shapes;
                                }
                            }
                        }
                    }
                }
            }else ErrorText = "Der GeoService "+GeoService+" hat für\ndie Ebene "+LayerID+"\nkeine gültige Xml-Antwort zurückgegeben.";
        }catch(Throwable Oops)
        {
            Oops.printStackTrace();
            ErrorText = "Der GeoService "+GeoService+" hat für\ndie Ebene "+LayerID+"\nkeine gültige Xml-Antwort zurückgegeben.";
        }
        if(ErrorText != null)
        {
            System.err.println(ErrorText);
        }
        return GeoShape;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////

    private Element MakePosList(Document DomDoc, String Prefix, boolean FlipAxis, boolean InRing, double[] ListX, double[] ListY)
    {
        // Writes the pairs as one space-separated posList, Y first when FlipAxis is set, matching
        // the reading side. ListY must be at least as long as ListX. Example: X {1, 3} and Y {2,
        // 4} without flip give "1.0 2.0 3.0 4.0". Empty arrays give empty text.
        Element PosList = DomDoc.createElement(Prefix + "posList");
        StringBuilder Builder = new StringBuilder();
        if(FlipAxis)                                                                        //Y vor X schreiben
        {
            int Len = ListX.length;
            for(int idx = 0; idx < Len; idx++)
            {
                Builder.append(ListY[idx]);
                Builder.append(' ');
                Builder.append(ListX[idx]);
                Builder.append(' ');
            }
        }else
        {
            int Len = ListX.length;
            for(int idx = 0; idx < Len; idx++)
            {
                Builder.append(ListX[idx]);
                Builder.append(' ');
                Builder.append(ListY[idx]);
                Builder.append(' ');
            }
        }
        if(Builder.length() > 0) Builder.setLength(Builder.length() - 1);                  //letztes Leerzeichen entfernen
        PosList.setTextContent(Builder.toString());
        // Rings need a LinearRing around the list; lines take it bare.
        if(InRing)
        {
            Element Ring = DomDoc.createElement(Prefix + "LinearRing");
            Ring.appendChild(PosList);
            return Ring;
        }
        return PosList;
    }

    /**
     * Type 4 sets the GML namespace as the default namespace, matching the empty prefix in
     * MakeGeoGml, and sets no srsName. Every other type sets srsName.
     */
    protected void SetGmlAttribs(Element GmlNode, int Type, String CrsEpsg)
    {
        switch(Type)
        {
            case 4:
                GmlNode.setAttribute("xmlns", "http://www.opengis.net/gml");
                break;
            default:
                GmlNode.setAttribute("srsName", CrsEpsg);
                break;
        }
    }

    /**
     * Builds a "Geometry" document with up to three containers in the order surfaces, curves,
     * points. Each is present only when its list is non-empty. Returns null if anything throws.
     */
    public Document MakeGeoGml(CGeoShape GeoShape, int GmlType, boolean FlipAxis, boolean SinglePoint)
    {
        try
        {
            Document DomDoc = MainFrame.GetNewDocument();
            Element DocElement = DomDoc.createElement("Geometry");
            String Prefix = (GmlType == 4) ? "" : "gml:";
            // The URN form goes with FlipAxis, e.g. "urn:ogc:def:crs:EPSG::25832"; otherwise
            // "EPSG:25832".
            String CrsEpsg = (FlipAxis ? WfsUrn + "EPSG::" : "EPSG:") + GeoShape.EPSG_CRS;
            int Count;

            if((Count = GeoShape.Shapes.size()) > 0)                                        //Flächen
            {
                Element Container = DomDoc.createElement(Prefix + "MultiSurface");
                SetGmlAttribs(Container, GmlType, CrsEpsg);
                for(int idx = 0; idx < Count; idx++)
                {
                    // Shapes must hold only CPolygon entries. Any other type makes the cast throw,
                    // and the whole method returns null.
                    CPolygon Polygon = (CPolygon)GeoShape.Shapes.get(idx);
                    Element Member = DomDoc.createElement(Prefix + "surfaceMember");
                    Element PolyNode = DomDoc.createElement(Prefix + "Polygon");
                    Element Extern = DomDoc.createElement(Prefix + "exterior");
                    Extern.appendChild(MakePosList(DomDoc, Prefix, FlipAxis, true, Polygon.ExternX, Polygon.ExternY));
                    PolyNode.appendChild(Extern);
                    // Holes are written only when both arrays exist. A zero-length hole array
                    // still produces an empty ring.
                    if(Polygon.InternX != null && Polygon.InternY != null)
                    {
                        for(int rng = 0; rng < Polygon.InternX.length; rng++)
                        {
                            Element Intern = DomDoc.createElement(Prefix + "interior");
                            Intern.appendChild(MakePosList(DomDoc, Prefix, FlipAxis, true, Polygon.InternX[rng], Polygon.InternY[rng]));
                            PolyNode.appendChild(Intern);
                        }
                    }
                    Member.appendChild(PolyNode);
                    Container.appendChild(Member);
                }
                DocElement.appendChild(Container);
            }
            if((Count = GeoShape.Lines.size()) > 0)                                         //Linien
            {
                Element Container = DomDoc.createElement(Prefix + "MultiCurve");
                SetGmlAttribs(Container, GmlType, CrsEpsg);
                // Type 5 writes each line as Curve/segments/LineStringSegment; other types write a
                // plain LineString.
                if(GmlType == 5)
                {
                    for(int idx = 0; idx < Count; idx++)
                    {
                        CLine Line = (CLine)GeoShape.Lines.get(idx);
                        Element Member = DomDoc.createElement(Prefix + "curveMember");
                        Element Curve = DomDoc.createElement(Prefix + "Curve");
                        Element Segments = DomDoc.createElement(Prefix + "segments");
                        Element LineStr = DomDoc.createElement(Prefix + "LineStringSegment");
                        LineStr.appendChild(MakePosList(DomDoc, Prefix, FlipAxis, false, Line.PosX, Line.PosY));
                        Segments.appendChild(LineStr);
                        Curve.appendChild(Segments);
                        Member.appendChild(Curve);
                        Container.appendChild(Member);
                    }
                }else
                {
                    for(int idx = 0; idx < Count; idx++)
                    {
                        CLine Line = (CLine)GeoShape.Lines.get(idx);
                        Element Member = DomDoc.createElement(Prefix + "curveMember");
                        Element LineStr = DomDoc.createElement(Prefix + "LineString");
                        LineStr.appendChild(MakePosList(DomDoc, Prefix, FlipAxis, false, Line.PosX, Line.PosY));
                        Member.appendChild(LineStr);
                        Container.appendChild(Member);
                    }
                }
                DocElement.appendChild(Container);
            }
            if((Count = GeoShape.Points.size()) > 0)                                        //Punkte
            {
                // With SinglePoint one Point element receives every pos, so several points end up
                // in the same Point.
                Element Container = SinglePoint ? DomDoc.createElement(Prefix + "Point")
                                                : DomDoc.createElement(Prefix + "MultiPoint");
                SetGmlAttribs(Container, GmlType, CrsEpsg);
                for(int idx = 0; idx < Count; idx++)
                {
                    CPoint Pt = (CPoint)GeoShape.Points.get(idx);
                    Element Pos = DomDoc.createElement(Prefix + "pos");
                    String PosStr = "";
                    if(FlipAxis) PosStr = String.valueOf(Pt.PosY) + ' ' + String.valueOf(Pt.PosX);
                    else         PosStr = String.valueOf(Pt.PosX) + ' ' + String.valueOf(Pt.PosY);
                    Pos.setTextContent(PosStr);
                    if(SinglePoint) Container.appendChild(Pos);
                    else
                    {
                        Element PointStr = DomDoc.createElement(Prefix + "Point");
                        PointStr.appendChild(Pos);
                        Element Member = DomDoc.createElement(Prefix + "pointMember");
                        Member.appendChild(PointStr);
                        Container.appendChild(Member);
                    }
                }
                DocElement.appendChild(Container);
            }
            DomDoc.appendChild(DocElement);
            return DomDoc;
        }catch(Exception Oops)
        {
            Oops.printStackTrace();
            return null;
        }
    }
    
    // ##############################################################################################
    // ArcGIS Service functions
    // ##############################################################################################

    private String MapArstInfo(String Service, String LayerID, String Query, CRect GeoRect, int MaxCount) {
      boolean ForceGeometry = true;
      String Arst = "";
      String Area = "";
      String ModFilter = "";
      String UTF8Query = "";

      if (GeoRect != null) {
        String minx = String.valueOf(GeoRect.Pt1X);
        String maxx = String.valueOf(GeoRect.Pt2X);
        // Swaps so the min values come first. Area serves as temporary storage until its real
        // value is set below.
        if (GeoRect.Pt1X > GeoRect.Pt2X) {
          Area = minx;
          minx = maxx;
          maxx = Area; }
        String miny = String.valueOf(GeoRect.Pt1Y);
        String maxy = String.valueOf(GeoRect.Pt2Y);
        if (GeoRect.Pt1Y > GeoRect.Pt2Y) {
          Area = miny;
          miny = maxy;
          maxy = Area; }
        // A box with zero width or height is sent as a point at its min corner.
        if ((GeoRect.Pt1X == GeoRect.Pt2X) ||
            (GeoRect.Pt1Y == GeoRect.Pt2Y))
          Area = "spatialRel=esriSpatialRelIntersects&geometryType=esriGeometryPoint&geometry=" +
                 minx + ',' + miny;
        else
          Area = "spatialRel=esriSpatialRelIntersects&geometryType=esriGeometryEnvelope&geometry=" +
                 minx + ',' + miny + ',' + maxx + ',' + maxy;
        }

      if (Query == null) Query = "";

      IExternModule FilterModule = MainFrame.GetFilterModule(Service);
      if (FilterModule != null)
        try {ModFilter = FilterModule.getFilter(2, Service, LayerID, GeoRect);} catch (Exception ex) {ex.printStackTrace();}
      if ((ModFilter != null) && (ModFilter.length() > 0)) {
        // Wrapping keeps the module filter grouped when it is combined with "and".
        if (!ModFilter.startsWith("(") || !ModFilter.endsWith(")")) ModFilter = '(' + ModFilter + ')';
        if (Query.length() == 0) Query = ModFilter; else
          Query = "((" + Query + ") and " + ModFilter + ')';
        }
      // The leading & is needed only when the spatial part precedes the where clause.
      if (Query.length() > 0)
        UTF8Query = (Area.length() > 0) ? "&where=" + MainFrame.Utf8EncodeUrl(Query) : "where=" + MainFrame.Utf8EncodeUrl(Query);

      if (MainFrame.GetServiceProperty(Service, "AlphaGeometry").compareToIgnoreCase("off") == 0)
        ForceGeometry = false;

      int EPSG = MainFrame.GetInternEPSG();
      // Example: layer 3, EPSG 25832, box (10,20)-(30,40) gives
      // "/3/query?spatialRel=...&geometry=10.0,20.0,30.0,40.0&inSR=25832&outSR=25832&returnGeometry=true&outFields=*&f=pjson".
      Arst = '/' + LayerID + "/query?" + Area + UTF8Query + "&inSR=" + EPSG + "&outSR=" + EPSG +
             "&returnGeometry=" + ForceGeometry + "&outFields=*&f=pjson";

      if (MainFrame.IsDiagMode())
        System.out.println("MapArstInfo URI=" + Arst);

      return Arst;
    }


    // ##############################################################################################
    // OGC WFS Service functions
    // ##############################################################################################

    private TypeInfo MapWfsType(String Service, String TypeName, String Version) {
      // Results are cached under "Service:TypeName". Failures are not cached and are requested
      // again next time. Any exception, such as an element without a name attribute, yields null.
      try {
        TypeInfo Type;
        String Space = "";
        String FieldsKey = Service + ':' + TypeName;
        Object TypeObj = WfsTypes.get(FieldsKey);
        if (TypeObj != null) return (TypeInfo)TypeObj;

        String FieldsReq = "version=" + Version + "&service=wfs&request=DescribeFeatureType&TypeName=" + TypeName;
        InputStream InStream = GeoAlphaData(Service, FieldsReq, null);
        Document DomDoc = MainFrame.Xml2Dom(InStream);
        InStream.close();
        if (DomDoc == null) return null;

        NodeList Items;
        Node T, N, P;
        Node Sequence = null;
        String NodeName;
        int Cnt, i, NameSplit;

        NodeName = DomDoc.getDocumentElement().getNodeName();     //'xs:schema'
        // The prefix keeps its colon: "xs:schema" gives "xs:", and an unprefixed root gives "".
        if ((NameSplit = NodeName.indexOf(':')) > 0) Space = NodeName.substring(0, NameSplit + 1);

        // complexType
        Items = DomDoc.getElementsByTagName(Space + "complexType");
        // Only a schema with exactly one complexType is accepted. Its name must be the layer name
        // without prefix plus "Type" or "FeatureType", e.g. "app:roads" needs "roadsType".
        if (Items.getLength() == 1) {
          String LayerName = TypeName;
          if ((NameSplit = LayerName.indexOf(':')) > 0) LayerName = LayerName.substring(NameSplit + 1);
          P = Items.item(0);
          NodeName = P.getAttributes().getNamedItem("name").getNodeValue();
          if ((NodeName.compareTo(LayerName + "Type") == 0) ||
              (NodeName.compareTo(LayerName + "FeatureType") == 0)) {
            // sequence
            Items = ((Element)P).getElementsByTagName(Space + "sequence");
            if (Items.getLength() == 1) Sequence = Items.item(0);
            }
          }

        if (Sequence == null) {
          System.err.println("Sequence for " + TypeName + " not found!");
          return null;
          }

        Type = new TypeInfo();

        P = DomDoc.getDocumentElement();
        // targetNamespace
        if (P.getNodeName().endsWith("schema") &&
            ((N = P.getAttributes().getNamedItem("targetNamespace")) != null)) {
          String TargetSpace = N.getNodeValue();

          // This looks for the namespace attribute whose value equals targetNamespace, giving e.g.
          // xmlns:app="<uri>" for use in the request root.
          if (TargetSpace.length() > 0) {
           NamedNodeMap NodeMap = P.getAttributes();
           for (i = 0, Cnt = NodeMap.getLength(); i < Cnt; i++) {
            P = NodeMap.item(i);
            if (TargetSpace.compareTo(P.getNodeValue()) == 0) {
             NodeName = P.getNodeName();
             if (NodeName.compareTo("targetNamespace") != 0) {
              Type.TargetSpace = NodeName + "=\"" + TargetSpace + '\"';
              break;
              }
             }
            }
           }
          }

        // Feldliste einlesen
        ArrayList Fields = new ArrayList();
        Items = Sequence.getChildNodes();

        for (i = 0, Cnt = Items.getLength(); i < Cnt; i++) {
          N = Items.item(i);
          if (N.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap Attribs = N.getAttributes();
            if (Attribs != null) {
              NodeName = Attribs.getNamedItem("name").getNodeValue();
              // The last element with a gml: type becomes the geometry field. All elements,
              // including geometry, stay in Fields.
              if (((T = Attribs.getNamedItem("type")) != null) &&
                  (T.getNodeValue().startsWith("gml:")))
                Type.GeometryField = NodeName;
              Fields.add(NodeName);
              }
            }
          }

        //Liste der Attributfelder des WFS-FeatureType
        Type.Fields = (String[])Fields.toArray(new String[Fields.size()]);
        //Typenliste merken für weitere Filterabfragen
        WfsTypes.put(FieldsKey, Type);
        return Type;
        } catch (ThreadDeath td) {throw new ThreadDeath();
        } catch (Throwable e) {e.printStackTrace();}

      return null;
    }

    private String MapOgcInfo(String Service, String TypeName, String Query, CRect GeoRect, int MaxCount) {
      boolean UseFesFilter = false;
      boolean ForceGeometry = true;
      boolean FlipAxis = true;
      int WfsEPSG = 0;
      int InternEPSG = 0;
      int QueryParts = 0;
      String Pre = "";
      String Space = "";
      String ShapeName = "NoGeom";
      String Xml = "";
      String Max = "";
      String Fields = "";
      String Area = "";
      String ModFilter = "";
      String WfsQuery = "";
      String Prop;

      // Initial WFS parameters from property list
      Properties SvcProps = MainFrame.GetServiceProperties(Service);
      String Version = MainFrame.GetServiceProperty(SvcProps, "WfsVersion");
      String Srs = MainFrame.GetServiceProperty(SvcProps, "WfsCrs");
      // "EPSG:25832" gives WfsEPSG 25832 and Srs "urn:ogc:def:crs:EPSG::25832". A non-numeric code
      // leaves WfsEPSG 0, which disables the box transformation.
      if (Srs.startsWith("EPSG:")) {
        try {WfsEPSG = Integer.parseInt(Srs.substring(5));} catch (Throwable e) {}
        Srs = WfsUrn + Srs.replace(":", "::");
        }

      double NumVers = 1.1;
      // Only the first three characters count, so "2.0.0" gives 2.0. A short or non-numeric
      // version keeps 1.1.
      try {NumVers = Double.parseDouble(Version.substring(0, 3));} catch (Throwable e) {}

      // FesFilter
      if ((Prop = MainFrame.GetServiceProperty(SvcProps, "WfsFesFilter")).length() > 0)
        UseFesFilter = (Prop.compareToIgnoreCase("true") == 0);

      // Flip Axis
      if ((Prop = MainFrame.GetServiceProperty(SvcProps, "WfsFlipAxis")).length() > 0)
        FlipAxis = (Prop.compareToIgnoreCase("true") == 0);
      else if ((Prop = MainFrame.GetServiceProperty(SvcProps, "OGC_WfsFlipAxis")).length() > 0)
        FlipAxis = (Prop.compareToIgnoreCase("on") == 0);

      // Get feature type schema info
      TypeInfo Type = MapWfsType(Service, TypeName, Version);
      if (Type != null) {
        String Text = "ogc:";
        // Up to version 1.0 no prefix and no namespace declaration are used, so property names go
        // out unprefixed.
        if (NumVers > 1.0) {
          if (UseFesFilter) Text = "wfs:";

          // Get correct prefix
          Space = Type.TargetSpace;
          int SplitIdx;
          // The index must exceed 6 so a non-empty prefix follows "xmlns:". The trailing space
          // separates the declaration from the version attribute in the root tag.
          if (Space.startsWith("xmlns:") && ((SplitIdx = Space.indexOf('=')) > 6)) {
            Pre = Space.substring(6, SplitIdx) + ':';
            Space += " ";
            }
          }

        // Check GeometryField for Service
        if (MainFrame.GetServiceProperty(Service, "AlphaGeometry").compareToIgnoreCase("off") == 0)
          ForceGeometry = false;

        if (Type.Fields != null) { //Felder verarbeiten
          // If no schema was read, ShapeName stays "NoGeom".
          ShapeName = Pre + Type.GeometryField; //Geometrie wird gesondert behandelt

          for (int i = 0, Cnt = Type.Fields.length; i < Cnt; i++) {
            String Name;
            // The geometry field is requested only when AlphaGeometry is not off.
            if (((Name = Type.Fields[i]).compareTo(Type.GeometryField) != 0) || ForceGeometry) {
              Name = MainFrame.Utf8EncodeStr(Pre + Name);
              Fields += "<" + Text + "PropertyName>" + Name + "</" + Text + "PropertyName>";
            }
          }
        }
      }

      // Build Area and apply filter
      CRect WfsBox;
      if (GeoRect != null) {
        GeoRect.Normalize();
        String Text = "";
        // A copy is padded and transformed, so GeoRect as passed to the filter module keeps its
        // size.
        WfsBox = new CRect(GeoRect.Pt1X, GeoRect.Pt1Y, GeoRect.Pt2X, GeoRect.Pt2Y);
        // Höhe und Breite dürfen nicht Null sein!
        if (WfsBox.Pt1X == WfsBox.Pt2X) {WfsBox.Pt1X -= MinZoomIn; WfsBox.Pt2X += MinZoomIn;}
        if (WfsBox.Pt1Y == WfsBox.Pt2Y) {WfsBox.Pt1Y -= MinZoomIn; WfsBox.Pt2Y += MinZoomIn;}

        InternEPSG = MainFrame.GetInternEPSG();
        // Transformation runs only when the WFS CRS number was parsed and differs from the
        // internal one. The four corners are transformed and their bbox replaces WfsBox.
        if ((WfsEPSG > 0) && (WfsEPSG != InternEPSG)) {
          // Zu transformierende Box
          CGeoShape WfsShape = new CGeoShape(InternEPSG);
          WfsShape.Add(new CPoint(WfsBox.Pt1X, WfsBox.Pt1Y));
          WfsShape.Add(new CPoint(WfsBox.Pt1X, WfsBox.Pt2Y));
          WfsShape.Add(new CPoint(WfsBox.Pt2X, WfsBox.Pt2Y));
          WfsShape.Add(new CPoint(WfsBox.Pt2X, WfsBox.Pt1Y));
          WfsShape = MainFrame.TransformCRS(WfsShape, WfsEPSG, true);
          WfsBox = WfsShape.BBox;

          // Polygon mode needs BoxProject=true and is never used for the internal UTM32 to 25832
          // pair.
          if (((InternEPSG != CGeoTrans.BaseUTM32) || (WfsEPSG != 25832)) &&
              ((Prop = MainFrame.GetServiceProperty(SvcProps, "BoxProject")).length() > 0) &&
              (Prop.compareToIgnoreCase("true") == 0)) {
            // Zu transformierende Polygon Punkte
            WfsShape.Add((CPoint)WfsShape.Points.get(0));
            CPoint[] Box = (CPoint[])WfsShape.Points.toArray(new CPoint[0]);
          // A polygon is used only when the transformed corners are no longer axis aligned.
          // Otherwise Text stays empty and an Envelope of the transformed bbox is sent. The
          // polygon is always written in flipped (Y X) order.
          if ((Box[0].PosX != Box[1].PosX) ||
              (Box[2].PosX != Box[3].PosX) ||
              (Box[0].PosY != Box[3].PosY) ||
              (Box[2].PosY != Box[1].PosY))
            for (int i = 0; i < WfsShape.Points.size(); i++)
              if (FlipAxis)
                Text += ((Text.length() > 0) ? " " : "") + String.valueOf(Box[i].PosY) +
                               " "               + String.valueOf(Box[i].PosX);
              else
                Text += ((Text.length() > 0) ? " " : "") + String.valueOf(Box[i].PosX) +
                               " "               + String.valueOf(Box[i].PosY);
            }
        }

        // Below 1.1 a gml:Box with comma-joined pairs is sent. Otherwise the polygon is used if
        // one was built, else an Envelope.
        if (NumVers < 1.1)
          Text = "<gml:Box srsName=\"" + Srs + "\"><gml:coordinates>" +
            (FlipAxis ? String.valueOf(WfsBox.Pt1Y) + ',' + String.valueOf(WfsBox.Pt1X) +
                  ' ' + String.valueOf(WfsBox.Pt2Y) + ',' + String.valueOf(WfsBox.Pt2X) :
                        String.valueOf(WfsBox.Pt1X) + ',' + String.valueOf(WfsBox.Pt1Y) +
                  ' ' + String.valueOf(WfsBox.Pt2X) + ',' + String.valueOf(WfsBox.Pt2Y)) +
                 "</gml:coordinates></gml:Box>";
        else if (Text.length() > 0)
          Text = "<gml:Polygon srsName=\"" + Srs + "\"><gml:exterior><gml:LinearRing><gml:posList>" +
                 Text + "</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>";
        else
          Text = "<gml:Envelope srsName=\""+ Srs + "\"><gml:lowerCorner>" +
                 (FlipAxis ? String.valueOf(WfsBox.Pt1Y)+' '+String.valueOf(WfsBox.Pt1X) :
                    String.valueOf(WfsBox.Pt1X)+' '+String.valueOf(WfsBox.Pt1Y)) +
                 "</gml:lowerCorner><gml:upperCorner>" +
                 (FlipAxis ? String.valueOf(WfsBox.Pt2Y)+' '+String.valueOf(WfsBox.Pt2X) :
                    String.valueOf(WfsBox.Pt2X)+' '+String.valueOf(WfsBox.Pt2Y)) +
                 "</gml:upperCorner></gml:Envelope>";

        // Fertiges Query
        Area = "<ogc:Intersects><ogc:PropertyName>" + ShapeName + "</ogc:PropertyName>" + Text + "</ogc:Intersects>";
        }

      if (Query == null) Query = "";
      // QueryParts counts the filter pieces, and ogc:And wraps them only when there are two or
      // more.
      if (Query.length() > 0) QueryParts++;
      if (Area.length() > 0) {
        Query += Area;
        QueryParts++;
        }
      IExternModule FilterModule = MainFrame.GetFilterModule(Service);
      if (FilterModule != null)
        try {ModFilter = FilterModule.getFilter(2, Service, TypeName, GeoRect);} catch (Exception ex) {ex.printStackTrace();}
      if (ModFilter != null && ModFilter.length() > 0) {
        Query += SqlFilterToOgc(Pre, ModFilter);
        QueryParts++;
        }
      if (QueryParts > 0) {
        if (QueryParts > 1) Query = "<ogc:And>" + Query + "</ogc:And>";
        WfsQuery = "<ogc:Filter>" + Query + "</ogc:Filter>";
        }

      // PropertyName must be renamed before the general prefix swap, otherwise it would end up as
      // fes:PropertyName. The pattern matches both opening and closing tags.
      if (UseFesFilter) {
        WfsQuery = WfsQuery.replace("ogc:PropertyName>", "fes:ValueReference>");
        WfsQuery = WfsQuery.replace("<ogc:", "<fes:");
        WfsQuery = WfsQuery.replace("</ogc:", "</fes:");
        }

      // A negative MaxCount sends no limit. Versions below 2.0 use maxFeatures, later ones use
      // count.
      if (MaxCount >= 0)
        Max = ((NumVers < 2.0) ? " maxFeatures=\"" : " count=\"") + MaxCount + "\"";

      Xml = "<wfs:GetFeature xmlns:ogc=\"http://www.opengis.net/ogc\" " +
            ((UseFesFilter) ? "xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\" " +
                              "xmlns:fes=\"http://www.opengis.net/fes/2.0\" " :
                              "xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" ") +
            Space + "version=\"" + Version + "\" service=\"WFS\"" +
            Max + ">" +
            "<wfs:Query " + ((NumVers < 2.0) ? "typeName=\"" + TypeName : "typeNames=\"" + TypeName) +
            "\" srsName=\"" + Srs + "\">" +
            Fields + WfsQuery + "</wfs:Query></wfs:GetFeature>";

      if (MainFrame.IsDiagMode())
        System.out.println("MapOgcInfo XML="+Xml);

      return Xml;
    }


    // ##################
    // Feature queries

    protected int AddQueryData(Object[][] Data, ModFeatureInfo Info) {
      int AddCount = 0;
      // Query threads report here, so counter read, limit check and add run under one lock.
      synchronized (QueryCounter) {
        int RowCount = QueryCounter.GetCounter();
        int MaxCount = QueryCounter.QueryCountMax;
        // A batch at least as large as the layer's own record limit was probably cut off by the
        // server, so that layer's counter is marked incomplete.
        if ((Info.MaxRecordCount >= 0) && (Info.RecordCounter != null) && (Data.length >= Info.MaxRecordCount))
          Info.RecordCounter.SetIncomplete();

        // One row beyond MaxCount is let through so EndFeatureQuery can report "mehr als".
        // Example: max 100, 95 counted, batch of 10 gives AddCount 6, total 101.
        if (RowCount + Data.length <= MaxCount) AddCount = Data.length;
        else if (1 + MaxCount - RowCount > 0) AddCount = 1 + MaxCount - RowCount;

        if (AddCount > 0) {
          // ModifyFeatures may return a different count, and only its result is added to the
          // counter.
          AddCount = MainFrame.ModifyFeatures(Data, AddCount, Info.ResultMode);
          if (RowCount + AddCount >= MaxCount) QueryCounter.SetIncomplete();
          QueryCounter.AddValue(AddCount);
          }
      }
      return AddCount;
    }

    protected void StartFeatureQuery(TreeLayerInfo QueryLayers, CRect SearchRect, String SearchText, int ResultMode) {
      // Only one query may run at a time. InfoWarnCnt 0 turns off the layer-count warning, and the
      // query proceeds only when MessageBox returns 0.
      if (DatThread != null) {
        Toolkit.getDefaultToolkit().beep();
        System.out.println("StartFeatureQuery: Vorherige Abfrage läuft noch.");
        return;
        }
      else if (InfoWarnCnt > 0) {
        int AllLayerCount = (QueryLayers != null) ? QueryLayers.QueryLayerCount : MainFrame.GetVisibleLayers().QueryLayerCount;
        if (AllLayerCount < InfoWarnCnt)
          StartFeatureThread(QueryLayers, SearchRect, SearchText, ResultMode);
        else if (MainFrame.MessageBox("Die Anzahl der abzufragenden Informationsebenen beträgt "+AllLayerCount+".\n"+
                                      "\nDie Abfragedauer steigt stark mit der Anzahl\nder Ebenen an."+
                                      "\nDurch Verminderung der sichtbaren Ebenen\nwird diese Zeitdauer deutlich verkürzt."+
                                      "\n\nWollen Sie die Abfrage dennoch durchführen?",
                                      3, 0) == 0)
          StartFeatureThread(QueryLayers, SearchRect, SearchText, ResultMode);
        }
      else
        StartFeatureThread(QueryLayers, SearchRect, SearchText, ResultMode);
    }

    private void EndFeatureQuery(QueryRecordCounter RecordCounter, int ResultMode, boolean VisibleInfoLayers, boolean Envelope) {
      InfoTimer.stop();
      int RowCount = RecordCounter.GetCounter();
      String MsgText = "Suche abgeschlossen, ";
      String MaxCount = "";
      String Note = Envelope ? "Erzeugen Sie ein kleineres Auswahlrechteck"
                             : "Verfeinern Sie das Suchkriterium";
      // A count above the maximum comes from the extra row let through by AddQueryData.
      if (RowCount > RecordCounter.QueryCountMax) MsgText += "mehr als " + RecordCounter.QueryCountMax;
      else if (RowCount < 1)                      MsgText += "keine";
      else                                        MsgText += RowCount;

      // ResultMode 2 adds to earlier results, so the wording uses the German singular or plural of
      // "additional".
      if (ResultMode == 2) {
        if (RowCount < 1)      MsgText += " zusätzlichen";
        else if (RowCount > 1) MsgText += " zusätzliche";
        else                   MsgText += " zusätzlicher";
        }
      MsgText += " Treffer";

      MainFrame.SetStatusbarText(MsgText, 3);
      if (RowCount > RecordCounter.QueryCountMax) MaxCount = String.valueOf(RecordCounter.QueryCountMax) + ' ';

      if (RecordCounter.IsIncomplete() || (MaxCount.length() > 0)) {
        MainFrame.SetFeatureState(1);
        MainFrame.MessageBox("Die Liste der angezeigten Grafikobjekte ist unvollständig, weil\n" +
                           "mehr als die erlaubte Anzahl von "+MaxCount+"Objekten gefunden wurde.\n" +
                           "\nHinweis: "+Note+" oder reduzieren\n" +
                           "                 Sie die Anzahl der sichtbaren thematischen Ebenen.");
        }
      else {
        MainFrame.SetFeatureState(0);
        if (VisibleInfoLayers && (RowCount < 1) && (ResultMode != 2))
          MainFrame.MessageBox("Die Abfrage hat keine Treffer ergeben.");
        }
      if (RowCount > 0) MainFrame.GetAlbFlurIDs();

      // Clearing DatThread allows the next query to start.
      DatThread = null;
      UpdateCursor(MainFrame.GetActiveTool());
      UpdateView();
    }

    protected void StartFeatureThread(TreeLayerInfo QueryLayers, CRect SearchRect, String SearchText, int ResultMode) {
      // DatThread is set at once so a second request is rejected before the thread actually starts
      // on the event thread.
      DatThread = new CFeatureQueryThread(this, QueryLayers, SearchRect, SearchText, ResultMode);
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {DatThread.start();}
        } );
    }

    protected void StopFeatureThread() {
      if (DatThread != null) {
        InfoTimer.stop();

        // This clears the state directly, without the hit messages of EndFeatureQuery.
        new StopThread(DatThread);
        DatThread = null;
        MainFrame.SetFeatureState(0);
        UpdateCursor(MainFrame.GetActiveTool());
        UpdateView();
        }
    }

  /**
   *  Sachdaten abfragen
   *
   *  Sachdaten der Objekte in übergebener Koordinatenkarte unter
   *  Beachtung der aktiven Themen ermitteln
   *
   * QueryLayers enthält das Objekt TreeLayerInfo, das die Information über
   *   die QueryLayer auf den Selektionsservices enthält oder null.
   *   Im Falle null werden die QueryLayer dem übergeordneten
   *   Anwendungsobjekt MainFrame entnommen.
   *
   * Geo(Pt1X/Pt1Y) übergibt die untere linke Ecke der Koordinatenkarte
   *   in Geo-Koordinaten
   *
   * Geo(Pt2X/Pt2Y) übergibt die obere rechte Ecke der Koordinatenkarte
   *   in Geo-Koordinaten
   *
   * ResultMode gibt an, wie mit vorhandener Ergebnisliste zu verfahren ist;
   *   bei 1 wird die vorhandene Ergebnisliste vor der Abfrage gelöscht.
   */
   protected void ReadFeatureInfo(TreeLayerInfo QueryLayers, double GeoPt1X, double GeoPt1Y, 
                                  double GeoPt2X, double GeoPt2Y, int ResultMode) {
    MainFrame.SetStatusbarText("Sachdaten werden abgefragt, bitte warten...", 3);
    UpdateCursor(MainFrame.ToolWait);
    //
    // Bereichsgeometrie aufbauen
    // 
    CRect      GeoRect = new CRect(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
    TreeLayerInfo QueryInfo = (QueryLayers != null) ? QueryLayers : MainFrame.GetVisibleLayers();
    //
    // Falls nichts sichtbar ist, abbrechen
    // 
    if (QueryInfo.QueryLayerCount == 0) {
      MainFrame.MessageBox("Es ist kein Thema mit Sachdateninformation ausgewählt.");
    }
    else {
      //
      // Bearbeiten aller eingestellten Services
      // 
      // 1.VOR Aufruf der Selektionen
      // First of all initialize a counter to guarantee uniform global limitations 
      QueryCounter.Reset();
      // ResultMode 1: vorhandene Ergebnisliste löschen
      if (ResultMode == 1) {
        // The list is cleared once here; passing 0 on keeps each service and EndFeatureQuery from
        // clearing it again.
        ResultMode = 0;
        MainFrame.ClearFeatures();
      }
      MainFrame.SetFeatureState(2);
      MainFrame.ViewFeatures();
      // 2.Select Services
      Enumeration    nSvcs = QueryInfo.QueryServices.keys();
      while (nSvcs.hasMoreElements()) {
        // Errors are caught per service so one failing service does not stop the rest.
        try {
          // Only the remaining budget is offered to the next service; once it is used up, later
          // services are not queried.
          int MaxCount = QueryCounter.QueryCountMax - QueryCounter.GetCounter();
          if (MaxCount <= 0) break;
          String QueryService  = (String)nSvcs.nextElement();
          Hashtable /*<String, CLayerInfo>*/ Query_Layers = (Hashtable)QueryInfo.QueryServices.get(QueryService);
          ModFeatureInfo ModInfo = new ModFeatureInfo(QueryService, Query_Layers, null, GeoRect, ResultMode, MaxCount,
                                                      MainFrame.GetRecordLimit(QueryService));
          ModInfo.RecordCounter = QueryCounter;
          IExternModule Module = MainFrame.GetSelectionModule(QueryService);
          InfoTimer.restart();
          // A registered selection module handles the service; otherwise the built-in rectangle
          // query is used.
          if (Module != null) {
            Module.selectRectangle(ModInfo);
          }
          else {
            QueryRectangle(ModInfo);
          }
          // Ergebnis in interne Objekte übernehmen
          if (ModInfo.Result != null) AddQueryData(ModInfo.Result, ModInfo);
        }
        catch(ThreadDeath td) {
          throw new ThreadDeath();
        }
        catch(Throwable ex) {
          ex.printStackTrace();
        }
      } // endwhile Service
    } // endelse QueryInfo.QueryLayerCount==0
      // 3.NACH Aufrufe abschließen
      EndFeatureQuery(QueryCounter, ResultMode, QueryInfo.QueryLayerCount > 0, true);
   }

  
////////////////////////////////////////////////////////////////////////////////

  private String AddSqlSearch(String FieldName, String SearchText, boolean full)
  {
    // An empty field name or "ignore" yields "", which callers treat as no constraint.
    if ((FieldName.length() > 0) && (FieldName.compareToIgnoreCase("ignore") != 0)) {
      // A leading '#' marks a non-string field; it is cast to varchar(255) so LIKE works, and the
      // '#' is stripped from the name.
      if (FieldName.charAt(0) == '#') { // anything else than String
        if (SearchText.length() > 0) {
          String Search = MainFrame.ToUpperCase(CMainExtension.ApostSql(SearchText));
          try {
            // full gives a contains match ("%"+text+"%"), otherwise a prefix match (text+"%").
            Search = (full ? ("%"+Search+"%") : (Search+"%"));
            // The LIKE pattern is URL-encoded before it goes into the SQL text: '%' becomes "%25"
            // and a space becomes "+". If encoding throws, the unencoded pattern with wildcards is
            // used.
            Search = URLEncoder.encode(Search, "UTF-8");
          }
          catch (Throwable ex) {
            ex.printStackTrace();
          }
          return "upper(cast("+FieldName.substring(1)+" as varchar(255))) like '"+Search+"'";
        }
        else {
          // An empty search on a non-string field matches every row.
          return "1=1";
        }
      }
      else {
        String Search = MainFrame.ToUpperCase(CMainExtension.ApostSql(SearchText));
        try {
          Search = (full ? ("%"+Search+"%") : (Search+"%"));
          Search = URLEncoder.encode(Search, "UTF-8");
        }
        catch (Throwable ex) {
          ex.printStackTrace();
        }
        return "upper("+FieldName+") like '"+Search+"'";
      }
    }
    else {
      return "";
    }
  } // END AddSqlSearch


  private String MakeWfsLike(String FieldName, String Text)
  {
    // The text is wrapped in '*' on both sides, so this is a contains match.
    return "<ogc:PropertyIsLike wildCard='*' singleChar='?' escapeChar='!'>"
           +" <ogc:PropertyName>"+FieldName+"</ogc:PropertyName>"
           +"<ogc:Literal>*"+MainFrame.Utf8EncodeStr(Text)+"*</ogc:Literal>"
           +"</ogc:PropertyIsLike>";
  } // END MakeWfsLike()
  

  private String MakeWfsEqual(String FieldName, String Text)
  {
    return "<ogc:PropertyIsEqualTo>"
           +"<ogc:PropertyName>"+FieldName+"</ogc:PropertyName>"
           +"<ogc:Literal>"+MainFrame.Utf8EncodeStr(Text)+"</ogc:Literal>"
           +"</ogc:PropertyIsEqualTo>";
  } // END MakeWfsEqual()



  private String AddXmlSearch(String Prefix, String FieldName, String FieldID, String SearchText)
  {
    int Count = 0;
    StringBuilder Queries = new StringBuilder();
    // An empty search text gives an empty filter.
    if (SearchText.length() > 0) {
      if ((FieldName.length() > 0) && (FieldName.compareToIgnoreCase("ignore") != 0)) {
        if (FieldName.charAt(0) == '#') { // something else than String
          FieldName = FieldName.substring(1);
          try {
            // Numeric fields are only compared for equality, and only when SearchText parses as a
            // double; otherwise the field adds nothing.
            Double.parseDouble(SearchText);
            Queries.append(MakeWfsEqual(Prefix+FieldName, SearchText));
            Count++;
          }
          catch (Exception e) {
          }
        } // End Not String
        else if (Character.isLowerCase(SearchText.charAt(0))) {
          String Text = SearchText;
          Queries.append(MakeWfsLike(Prefix+FieldName, Text));
          Count++;
          Text = Character.toUpperCase(SearchText.charAt(0))+SearchText.substring(1);
          Queries.append(MakeWfsLike(Prefix+FieldName, Text));
          Count++;
        } // End lowerCase
        else {
          String Text = (SearchText.substring(0,1)).toLowerCase()+SearchText.substring(1);
          Queries.append(MakeWfsLike(Prefix+FieldName, Text));
          Count++;
          Text = SearchText;
          Queries.append(MakeWfsLike(Prefix+FieldName, Text));
          Count++;
        }
      } // End IF FieldName
      if ((FieldID.length() > 0) && (FieldID.compareToIgnoreCase("ignore") != 0)) {
        if (FieldID.compareTo("GMLID") == 0) {
          Queries.append("<ogc:ResourceId rid=\""+MainFrame.Utf8EncodeStr(SearchText)+"\"/>");
        } // End GMLID
        else if (FieldID.charAt(0) == '#') { // something else than String
          FieldID = FieldID.substring(1);
          try {
            Double.parseDouble(SearchText);
            Queries.append(MakeWfsEqual(Prefix+FieldID, SearchText));
            Count++;
          }
          catch(Exception e) {
          }
        } // End Not String
        else if (Character.isLowerCase(SearchText.charAt(0))) {
          String Text = SearchText;
          Queries.append(MakeWfsLike(Prefix+FieldID, Text));
          Count++;
          Text = Character.toUpperCase(SearchText.charAt(0))+SearchText.substring(1);
          Queries.append(MakeWfsLike(Prefix+FieldID, Text));
          Count++;
        } // End lowerCase
        else {
          String Text = SearchText.substring(0,1).toLowerCase()+SearchText.substring(1);
          Queries.append(MakeWfsLike(Prefix+FieldID, Text));
          Count++;
          Text = SearchText;
          Queries.append(MakeWfsLike(Prefix+FieldID, Text));
          Count++;
        }
      } // End IF FieldID
    } // End true data
    // Count > 1 means alternatives, which must be OR-combined; a single clause is returned bare.
    if (Count > 1)
      return "<ogc:Or>"+Queries.toString()+"</ogc:Or>";
    else
      return Queries.toString();
  } // END AddXmlSearch()


///////////////////////////////////////////////////////////////////////////////
//  
// Attributsuche über alle abfragbaren Themen
// 
///////////////////////////////////////////////////////////////////////////////
  protected void ReadFeatureSearch(TreeLayerInfo QueryLayers,
                                   String Query, int ResultMode) {
    MainFrame.SetStatusbarText("Sachdaten werden abgefragt, bitte warten...", 3);
    UpdateCursor(MainFrame.ToolWait);
    //
    // Themen ermitteln
    //
    TreeLayerInfo QueryInfo = (QueryLayers != null) ? QueryLayers : MainFrame.GetVisibleLayers();
    if (QueryInfo.QueryLayerCount == 0) {
      MainFrame.MessageBox("Es ist kein Thema mit Sachdateninformation ausgewählt.");
    }
    else {
      // First of all initialize a counter to guarantee uniform global limitations 
      QueryCounter.Reset();
      // ResultMode 1: vorhandene Ergebnisliste löschen
      if (ResultMode == 1) {
        ResultMode = 0;
        MainFrame.ClearFeatures();
      }
      MainFrame.SetFeatureState(2);
      MainFrame.ViewFeatures();
      Enumeration    nSvcs = QueryInfo.QueryServices.keys();
      while (nSvcs.hasMoreElements()) {
        try {
          //
          // select service
          //
          int MaxCount = QueryCounter.QueryCountMax - QueryCounter.GetCounter();
          if (MaxCount <= 0) break;
          String QueryService  = (String)nSvcs.nextElement();
          Hashtable /*<String, CLayerInfo>*/ Query_Layers = (Hashtable)QueryInfo.QueryServices.get(QueryService);
          // The service type picks the query dialect: 1 WFS filter XML, 2 SQL WHERE text, 3
          // CLocaLib.
          int QuerySvcType = MainFrame.GetGeoServiceType(QueryService);
          //
          // Falls Dienst selektierverboten ist, ignorieren
          //
          if (MainFrame.GetServiceProperty(QueryService, "NoSearch").toLowerCase().compareTo("on") == 0) {
            System.out.println("ReadFeatureSearch: GeoService '"+QueryService+"' ist für Attributabfrage gesperrt.");
            continue;
          }
          //
          // compile query for each separate layer
          //
          Enumeration nKeys = Query_Layers.keys();
          while (nKeys.hasMoreElements()) {
            CLayerInfo  Layer = (CLayerInfo)Query_Layers.get((String)nKeys.nextElement());
            String      FeatureQuery = "";

            switch (QuerySvcType) {
              case 1: {
                String Prefix = MainFrame.MainExtension.WfsLayerPrefix(Layer.TypeName);
                FeatureQuery = AddXmlSearch(Prefix, Layer.SearchName, Layer.SearchIdent, Query);
                break;
              }
              case 2: {
                // Ident and name clauses are joined with " or " without parentheses; either may be
                // empty.
                FeatureQuery = AddSqlSearch(Layer.SearchIdent, Query, true);
                String Constraint = AddSqlSearch(Layer.SearchName, Query, true);
                if (Constraint.length() > 0) {
                  if (FeatureQuery.length() > 0)
                    FeatureQuery = FeatureQuery+" or "+Constraint;
                  else
                    FeatureQuery = FeatureQuery+Constraint;
                }
                break;
              }
              case 3: {
                try {
                  // Only type 3 maps a null Query to "".
                  String Search = (Query == null) ? "" : CMainExtension.ApostSql(Query);
                  FeatureQuery = ((CLocaLib)MainFrame.MainExtension.GetLocaLib()).AddSqlSearch(Layer, Search);
                }
                catch(Throwable lex) {
                  lex.printStackTrace();
                }
                break;
              }
              default: {
              }
            } // END switch QuerySvcType
            // A skipped layer keeps whatever FeatureQuery it held before; a layer with search
            // fields but an empty query gets "".
            if ((FeatureQuery.length() == 0) && (Layer.SearchIdent.length() == 0) && (Layer.SearchName.length() == 0) ) {
              System.out.println("ReadFeatureSearch: Thema '"+Layer.Text+"' hat keine Suchfelder.");
              continue; // ignore this layer
            }
            Layer.FeatureQuery = FeatureQuery;
          } // End Layer
          //
          // Send query
          //
          ModFeatureInfo ModInfo = new ModFeatureInfo(QueryService, Query_Layers, null, null, ResultMode, MaxCount,
                                                      MainFrame.GetRecordLimit(QueryService));
          ModInfo.RecordCounter = QueryCounter;
          InfoTimer.restart();
          // Returns error text, or null on success.
          String ErrorTxt = ReadAlphaData(ModInfo, true);
          if (ErrorTxt != null) {
            MainFrame.MessageBox(ErrorTxt);
          }
          if (ModInfo.Result != null) {
              AddQueryData(ModInfo.Result, ModInfo);
          }
        }
        catch(ThreadDeath td) {
          throw new ThreadDeath();
        }
        catch(Throwable ex) {
          ex.printStackTrace();
        }
      } // End Service
    } // endelse QueryInfo.QueryLayerCount==0
    EndFeatureQuery(QueryCounter, ResultMode, QueryInfo.QueryLayerCount > 0, false);
  } // END ReadFeatureSearch()
  
////////////////////////////////////////////////////////////////////////////////////////////////  


////////////////////////////////////////////////////////////////////////////////////////////////
//
// Messaktion
//
////////////////////////////////////////////////////////////////////////////////////////////////
  protected void ShowMeasure(Point Pos, CPoint SnapPos){
    if ((Mess != null) && MainFrame.GetMessVisibility() && ImgInfo.IsImgValid()) {
      char cb = ' ';
      char cm = 'm';
      char ck = 'k';
      // 0xb2 is the superscript two, giving "m²" and "km²".
      char cs = (char)(0xb2);
      CPoint GeoPt = null;
      //
      // Koordinate innerhalb der Zeichenfläche? - dann Anti-Messlinie zeichnen
      //
      if (MainFrame.IsActiveWindow() && (Pos != null) && !MainFrame.GetPopMenuArea().isShowing()) {
        // The position is clamped in place to 0..width/height, which also changes the caller's
        // Point.
        if (Pos.x < 0) Pos.x = 0;
        if (Pos.y < 0) Pos.y = 0;
        if (Pos.x >= ImgInfo.GetImgSize().width) Pos.x = ImgInfo.GetImgSize().width;
        if (Pos.y >= ImgInfo.GetImgSize().height) Pos.y = ImgInfo.GetImgSize().height;
        DrawAntiLine(Pos, true);
        // A snapped point takes precedence over the converted mouse position; without a usable
        // position GeoPt stays null.
        GeoPt = (SnapPos != null) ? (SnapPos) : new CPoint(ImgInfo.WndXGeo(Pos.x), ImgInfo.WndYGeo(Pos.y));
      }
      //
      // Last segment length, and total length
      //
      Object Part = Mess.GetActivePart();
      doubleBox  LastSeg = new doubleBox();
      
      double Measure = Mess.GetDistance(Part, GeoPt, LastSeg);
      String MsgText = " Strecke: "+ImgInfo.FormatGeo3(Measure, true);
      if (!Mess.IsPartComplete(Part)) {
        // While the part is still open, the last segment length is shown in parentheses.
        MsgText += " ("+ImgInfo.FormatGeo3(LastSeg.Value, true)+")";
      }
      if (MainFrame.MainExtension.GetMessShowFlaeche()) {
        Measure = Mess.GetArea(Part, GeoPt);
        MsgText += " / Fläche: ";
        // Above 1e6 m² the area is shown in km². For example, 2500000 gives 2.5 before formatting.
        if (Measure > 1.0e6) MsgText += ImgInfo.FormatD3.format(Measure/1.0e6)+cb+ck+cm+cs;
        else                 MsgText += ImgInfo.FormatD3.format(Measure)+cb+cm+cs;
      }
      MainFrame.SetStatusbarText(MsgText, 3);
    }
    else {
      MainFrame.SetStatusbarText("", 3);
    }
  }


  void OnMouseWheelMoved(MouseWheelEvent e)
  {
    // No wheel zoom while dragging.
    if (Dragged)
      return;

    Image ScaleImg = null;
    Image DrawImage = null;
    double RelScale = 1.0;
    boolean MouseCenter = MainFrame.MainExtension.MousePosZoom;
    boolean Translucent = MainFrame.MainExtension.GetSemiTransparency();

    Point WheelPos = e.getPoint();
    
    // Wheel
    WheelZoom -= e.getWheelRotation();
    if (WheelZoom > 0) RelScale = 1.0/Math.pow(2.0, WheelZoom);
    if (WheelZoom < 0) RelScale = Math.pow(2.0, -WheelZoom);
    CRect NewZoomRect = null;

    CSize MapUnit = ImgInfo.GetMapUnit();
    if (MouseCenter && (MapUnit.dX > 0.0) && (MapUnit.dY > 0.0)) {
      double ZoomX = ImgInfo.WndXGeo(WheelPos.x);
      double ZoomY = ImgInfo.WndYGeo(WheelPos.y);
      Dimension ImgSize = ImgInfo.GetImgSize();
      //
      // Calculate geo unit
      //
      CSize Unit = new CSize(RelScale*MapUnit.dX, RelScale*MapUnit.dY);
      // keep geo position under mouse fixed
      double Pt1X = ZoomX - Unit.dX*WheelPos.x;
      double Pt2Y = ZoomY + Unit.dY*WheelPos.y;
      double Pt2X = Pt1X + Unit.dX*ImgSize.width;
      double Pt1Y = Pt2Y - Unit.dY*ImgSize.height;
      NewZoomRect = new CRect(Pt1X, Pt1Y, Pt2X, Pt2Y);
    }
    else  { // Zoom normal
      CGeoRect NewSector = new CGeoRect();
      NewSector.SetGeoRect(GetActualSector());
      //
      // calculate and verify new sector!
      //
      if (NewSector.ScaleGeoRect(RelScale)) {
        NewZoomRect = NewSector.GetGeoRect();
      }
      ScaleImg = MapMan.GetScaleImage(Translucent, RelScale);
    }
    //
    // Verify, return if geo area too small to prevent endless calculating cycle
    //
    if (NewZoomRect != null) {
      // Too small an area resets the accumulated steps and paints nothing, so repeated wheel turns
      // cannot drive the extent below the limit.
      if (LimitZoomIn(NewZoomRect.Pt1X, NewZoomRect.Pt1Y, NewZoomRect.Pt2X, NewZoomRect.Pt2Y)) {
        WheelZoom = 0;
      }
      else {
        ZoomRect = NewZoomRect;
        // Restarting delays WheelTimer while the wheel keeps turning; meanwhile only a quick
        // preview is painted below.
        WheelTimer.restart();
        DrawImage = (ScaleImg == null) ? MapMan.GetMapImage(Translucent) : ScaleImg;
      }
    }
    e.consume();
    if (DrawImage != null) {
      Graphics g = getGraphics();
      
      // Graphics.drawImage takes the destination corners first, so sx* are the target area on
      // screen and dx* the source area in DrawImage. s is only used as a shift count in the
      // zoom-out branch, where WheelZoom <= 0 keeps it non-negative.
      int s = -WheelZoom;
      int w = DrawImage.getWidth(null);
      int h = DrawImage.getHeight(null);
      if (MouseCenter) {
        int sx1, sy1, sx2, sy2, dx1, dy1, dx2, dy2;
        if (RelScale < 1.0) { // draw whole image into new zoom rect
          sx1 = 0; sy1 = 0; sx2 = w; sy2 = h;
          // Zoom in: the window area of the smaller ZoomRect is stretched over the whole window.
          dx1 = ImgInfo.GeoXWnd(ZoomRect.Pt1X);
          dy1 = ImgInfo.GeoYWnd(ZoomRect.Pt2Y);
          dx2 = ImgInfo.GeoXWnd(ZoomRect.Pt2X);
          dy2 = ImgInfo.GeoYWnd(ZoomRect.Pt1Y);
        }
        else { // Zoom Image
          dx1 = 0;       dy1 = 0; dx2 = w;       dy2 = h;
          // Shrinks the whole image to (w >> s) x (h >> s) so the mouse pixel stays put. For
          // example, s=1, WheelPos.x=200, w=800 gives target 100..500, and source pixel 200 lands
          // at 100+100=200.
          sx1 = WheelPos.x - (WheelPos.x >> s);
          sy1 = WheelPos.y - (WheelPos.y >> s);
          sx2 = sx1 + (w >> s);
          sy2 = sy1 + (h >> s);
          g.setColor(Color.white);
          // The shrunk image leaves a border uncovered, so the old picture is blanked first.
          g.fillRect(0, 0, w, h);
        }
        g.drawImage(DrawImage, sx1, sy1, sx2, sy2, dx1, dy1, dx2, dy2, null);
      }
      else { // scale image or real map, draw centered
        int zw = w, zh = h, ox = 0, oy = 0;
        if (ScaleImg == null) { // real map
          // The real map is drawn centered at 1/RelScale size. For example, RelScale 2, w=800
          // gives zw=400, ox=200. White fill covers the border when shrinking.
          zw = (int)(zw/RelScale); zh = (int)(zh/RelScale);
          ox = (w - zw) >> 1; oy = (h - zh) >> 1;
          if (RelScale > 1.0)  {
            g.setColor(Color.white);
            g.fillRect(0, 0, w, h);
          }
        }
        g.drawImage(DrawImage, ox, oy, zw, zh, null);
      }
      // KickAntiLine is one-shot: it lets the anti-line mode survive a single direct paint;
      // otherwise the paint has overwritten it and the mode is cleared.
      if (KickAntiLine) {
        KickAntiLine = false; // Keep drawing
      } 
      else {
        AntiDrawMode = false; // Clear
      }
    }
    else if (WheelZoom > 1) {
      WheelZoom = 1;
    }
    else if (WheelZoom < -1) {
      WheelZoom = -1;
    }
  }

  void OnMouseEntered(MouseEvent e)
  {
    UpdateView();
    if (MapMan.IsUpdating())
      UpdateCursor(MainFrame.ToolWait);
    else
      UpdateCursor(MainFrame.GetActiveTool());
    // With the area tool and a complete part, the measurement is shown again without a pointer
    // position.
    if ((Mess != null) && (MainFrame.GetActiveTool() == MainFrame.ToolArea) && Mess.IsPartComplete(Mess.GetActivePart()))
      ShowMeasure(null, null);
  }


  void OnMouseExited(MouseEvent e)
  {
    // Leaving the view stops snapping and clears status fields 2 and 4.
    StopSnapper();
    MainFrame.SetStatusbarText("", 2);
    MainFrame.SetStatusbarText("", 4);
  }

// Processing of mouse move events:
	void OnMouseMoved (MouseEvent e)
	{	
		// Only main tools are handled. Moves while another tool is active do not update status or
		// cursor.
		IExternTool toolActive = MainFrame.GetActiveTool ();
		
		// Do not process mouse moves if tool is not a main tool:
		if (!(toolActive instanceof CMainTool))
		{
			return;
		}

		// Status information:
		LastPos = e.getPoint();
		if (ImgInfo.IsImgValid ())
		{
			// Position and height query:
			if (MainFrame.IsHeightPaneVisible())
			{
				double dHeight = MapMan.GetMapHeight (LastPos);
				if (Double.isNaN (dHeight))
				{
					MainFrame.SetStatusbarText ("", 4);
				}
				else
				{
					MainFrame.SetStatusbarText ("H\u00f6he = " + FormatD2.format (dHeight) + "m", 4);
				}
			}
			
			//
			// Feature digitizing in measure mode:
			// ===================================
			CPoint snapPos = null;
			
			if (toolActive == MainFrame.ToolArea)
			{
				if ((MeasureState.ShapeType == 4) && (MessText.GetTextItemAtPos (LastPos) != null))
				{
					// Change cursor type if mouse is over a text item:
					MainFrame.ToolArea.setToolCursor (Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
				}
				else if (Mess != null)
				{
					// Snap cursor position in case of point snapping (snapping != 0):
					if (Snapping > 0)
					{
						CPoint ptGeo = new CPoint (Double.NaN, Double.NaN);
						LastPos = SnapPosition (LastPos, ptGeo);
						if (!Double.isNaN (ptGeo.PosX) && !Double.isNaN (ptGeo.PosY))
						{
							// Use snapped geographic position:
							snapPos = ptGeo;
						}
					}
					Object objPart = Mess.GetActivePart ();
					
					// Search for control point and adjust cursor accordingly:
					CRect rect = GetScanRect (LastPos.x, LastPos.y);
					// The hand cursor is offered only for a completed part with no node already
					// selected for editing. Otherwise the crosshair is used and rubber banding may
					// continue.
					boolean bTestSnap = Mess.IsPartComplete (objPart) && (MeasureState.ShapeEditRef == null);
					CPointRef ptRef = Mess.FindControlPoint (rect, bTestSnap);

					// The active part is captured before the control point search and compared
					// afterwards. A change triggers a full view and status refresh.
					if (objPart != Mess.GetActivePart ())
					{
						// Update main view and status information if active measure part changed:
						MainFrame.UpdateView ();
						ShowMeasure (null, snapPos);
					}					
					if (bTestSnap && (ptRef != null))
					{
						// Select hand cursor if existing control point was found:
						MainFrame.ToolArea.setToolCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
					}
					else
					{
						MainFrame.ToolArea.setToolCursor (Cursor.getPredefinedCursor (Cursor.CROSSHAIR_CURSOR));
					}
					if ((Mess.GetPartOrigin (objPart) != null) && !bTestSnap)
					{
						// Measure in progress, update message (if not disabled by flag IgnoreME or <SHIFT>):
						if (!IgnoreME && (e.getModifiers() & MouseEvent.SHIFT_MASK) != MouseEvent.SHIFT_MASK)
						{
							if (DigiDist || DigiArc)
							{
								// Keyboard digitizing in distance or angle/arc mode: Draw helper graphics:
								Point mousePos = e.getPoint();
								CPoint ptAnc = Mess.GetPartAnchor (objPart, null);
								CPoint ptPre = Mess.GetPartPreAnc (objPart);
								if (DigiDist)
								{
									DrawAntiDist (getGraphics(), ptPre, ptAnc, mousePos);
								}
								else if (DigiArc)
								{
									DrawAntiArc (getGraphics(), ptAnc, mousePos);
								}
							}
							else
							{
								ShowMeasure (LastPos, snapPos);
							}
						}
					}
				}
			}
			// The snapped geographic position is shown only for the area tool. All other cases
			// show the plain mouse position.
			if ((snapPos != null) && (toolActive == MainFrame.ToolArea))
			{
				// Using snapped position instead of mouse position:
				MainFrame.ShowPosition (snapPos.PosX, snapPos.PosY);
			}
			else
			{
				// Show position and information about image position and scale:
				ImgInfo.ShowPosition (LastPos.x, LastPos.y);
			}
		}
		// Clears the flag after one processed move, so a single tool-generated move is ignored.
		// The early return for non-main tools leaves it set.
		IgnoreME = false;	// reset flag 
	}

// Processing of mouse drag events:
	void OnMouseDragged (MouseEvent e)
	{
		IExternTool toolActive = MainFrame.GetActiveTool ();
		
		// Do not process mouse drags if tool is not a main tool:
		if (!(toolActive instanceof CMainTool))
		{
			return;
		}
		
		Point mousePos = e.getPoint();			// mouse position
		double dx = 0.0, dy = 0.0;				// Size of geographical extension of current drag area
		String strMessage = "";	// Message for dX/dY status bar display
		
		if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK)
		{
			// Action for left button:

			if (!Dragged && (MoveOrg != null))
			{
				// Prepare tiles for moving on first drag step:
				MapMan.UpdateMoveTiles (MoveOrg);
			}
			Dragged = true;
			
			// Clip position to image edges:
			if (mousePos.x < 0)
			{
				mousePos.x = 0;
			}
			if (mousePos.y < 0)
			{
				mousePos.y = 0;
			}
			// Keeps the drag position within 0..width-1 and 0..height-1, so geographic conversions
			// and rubber frames stay on the image.
			if (mousePos.x >= ImgInfo.GetImgSize().width)
			{
				mousePos.x = ImgInfo.GetImgSize().width - 1;
			}
			if (mousePos.y >= ImgInfo.GetImgSize().height)
			{
				mousePos.y = ImgInfo.GetImgSize().height - 1;
			}

			if (MapMan.GetMapImage (false) == null)
			{
				// Main map image not available: nothing to show
			}
			else if (!ImgInfo.IsImgValid())
			{
				// Invalid image (can also happen during update): nothing to show
			}
			else if ((ZoomOrg == null) && (RectOrg == null) && (ScaleOrg == null) && (DataOrg == null))
			{
				// Move drag operation:
				if (MoveOrg != null)
				{
					// Move map according to mouse drag:
					ImgInfo.xOfs = mousePos.x - MoveOrg.x;
					ImgInfo.yOfs = mousePos.y - MoveOrg.y;

					// Show offset between current drag point and start point:
					dx = ImgInfo.WndXGeo (mousePos.x) - ImgInfo.WndXGeo (MoveOrg.x);
					dy = ImgInfo.WndYGeo (mousePos.y) - ImgInfo.WndYGeo (MoveOrg.y);
					strMessage = "dX=" + ImgInfo.FormatGeo3 (dx, true) + " dY=" + ImgInfo.FormatGeo3 (dy, true);
					
					// Show offset map view while dragging:
					UpdateView ();
				}
				else if (toolActive == MainFrame.ToolArea)
				{
					// When set, the method returns before the final status bar update, so the
					// dX/dY text from the press stays unchanged during measuring.
					boolean bDone = false;		// Return early without status bar update
					if ((MessText != null) && (MessText.GetActiveMo() != null))
					{
						// Update of moving text item:
						MessText.SetMousePos (mousePos);
						UpdateView ();
					}
					else if (Mess != null)
					{
						// Further processing of mouse moves in case of measure control and no text:
						CPoint ptGeo = null;
						if (Snapping > 0)
						{
							CPoint ptSnap = new CPoint (Double.NaN, Double.NaN);
							mousePos = SnapPosition (mousePos, ptSnap);
							if (!Double.isNaN (ptSnap.PosX) && !Double.isNaN (ptSnap.PosY))
							{
								ptGeo = ptSnap;
							}
						}
						Object objPart = Mess.GetActivePart ();
						if ((Mess.GetPartOrigin (objPart) != null) && !Mess.IsPartComplete (objPart))
						{
							if (!IgnoreME && (e.getModifiers() & MouseEvent.SHIFT_MASK) != MouseEvent.SHIFT_MASK)
							{
								ShowMeasure (mousePos, ptGeo);
							}
						}
						if (ptGeo != null)
						{
							MainFrame.ShowPosition (ptGeo.PosX, ptGeo.PosY);
						}
						else
						{
							ImgInfo.ShowPosition (mousePos.x, mousePos.y);
						}
						bDone = true;
					}
					if (bDone)
					{
						return;
					}
				}
			}
			else
			{
				// Area mode: Show current area:
				// Zoom rect:
				if (ZoomOrg != null)
				{
					DrawRubberRect (ZoomOrg, mousePos, true);
					dx = Math.abs (ImgInfo.WndXGeo (mousePos.x) - ImgInfo.WndXGeo (ZoomOrg.x));
					dy = Math.abs (ImgInfo.WndYGeo (mousePos.y) - ImgInfo.WndYGeo (ZoomOrg.y));
				}

				// Query rectangle:
				if (RectOrg != null)
				{
					DrawRubberRect (RectOrg, mousePos, true);
					dx = Math.abs (ImgInfo.WndXGeo (mousePos.x) - ImgInfo.WndXGeo (RectOrg.x));
					dy = Math.abs (ImgInfo.WndYGeo (mousePos.y) - ImgInfo.WndYGeo (RectOrg.y));
				}

 				// Data area rect indicating active data query area:
				if (DataOrg != null)
				{
					// Constrain active window area to InfoRectMax:
					double xorg = ImgInfo.WndXGeo (DataOrg.x);
					double yorg = ImgInfo.WndYGeo (DataOrg.y);
					dx = Math.abs (ImgInfo.WndXGeo (mousePos.x) - xorg);
					dy = Math.abs (ImgInfo.WndYGeo (mousePos.y) - yorg);
					if (dx > InfoRectMax && InfoRectMax > 0)
					{
						// A larger window x maps to xorg+InfoRectMax. Example: xorg=1000,
						// InfoRectMax=200 and the mouse right of the origin clamp x to the window
						// position of geo 1200. A non-positive InfoRectMax disables the limit.
						mousePos.x = mousePos.x > DataOrg.x ?
							ImgInfo.GeoXWnd (xorg + InfoRectMax) :
							ImgInfo.GeoXWnd (xorg - InfoRectMax);
					}
					if (dy > InfoRectMax && InfoRectMax > 0)
					{
						// The signs are reversed against x: a larger window y is paired with
						// yorg-InfoRectMax, so geo y runs opposite to window y here.
						mousePos.y = mousePos.y > DataOrg.y ?
							ImgInfo.GeoYWnd (yorg - InfoRectMax) :
							ImgInfo.GeoYWnd (yorg + InfoRectMax);
					}

					// Use constrained mouse position for drawing rubber band rect:
					DrawRubberRect (DataOrg, mousePos, true);
				}

				// Print frame:
				if (ScaleOrg != null)
				{
					DrawPrintRect (mousePos, true);	// Show rubber frame on current position	
					
					// Use center of the current print frame as reference if available,
					// otherwise the drag origin:
					CRect rect = new CRect();
					int dlgX = ScaleOrg.x;
					int dlgY = ScaleOrg.y;
					if (GetPrintFrame (rect, false, false))
					{
						// Uses the centre of the print frame. Example: Pt1X=100, Pt2X=300 give geo
						// x 200, converted back to window coordinates.
						dlgX = ImgInfo.GeoXWnd ((rect.Pt1X + rect.Pt2X) / 2.0);
						dlgY = ImgInfo.GeoYWnd ((rect.Pt1Y + rect.Pt2Y) / 2.0);
					}
					rect = null;
					dx = Math.abs (ImgInfo.WndXGeo (mousePos.x) - ImgInfo.WndXGeo (dlgX));
					dy = Math.abs (ImgInfo.WndYGeo (mousePos.y) - ImgInfo.WndYGeo (dlgY));
				}

				// Message text for all drag rectangles:
				strMessage = "dX=" + ImgInfo.FormatGeo3 (dx, true) + " dY=" + ImgInfo.FormatGeo3 (dy, true);
			}
		}
		// Update statusbar display (dX/dY values):
		MainFrame.SetStatusbarText (strMessage, 2);
	}

// Processing of mouse button press events:
	void OnMousePressed (MouseEvent me)
	{
		// Actions depending on last tool usage:
		IExternTool toolActive = MainFrame.GetActiveTool ();
		
		// Do not process mouse pressed events if tool is not a main tool:
		if (!(toolActive instanceof CMainTool))
		{
			return;
		};

		// Event code:
		Date clickTime = new Date();
		int nModifiers = me.getModifiers();
		Point mousePos = me.getPoint();
		
		// Double click (second click must follow within that threshold)?
		boolean bTimeOut = clickTime.getTime() - LastClick < 330;
		// Updated before any early return, so every left or right press, including <ALT> and
		// <SHIFT> clicks, resets the double click timing.
		LastClick = clickTime.getTime();
	
		if ((nModifiers & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK)
		{
			//
			// Left mouse button:
			//

			if (toolActive == MainFrame.ToolNull)
			{
				// A press with no tool selected switches to the info tool first, so the info
				// branch below handles this same click.
				MainFrame.SetActiveTool (MainFrame.ToolInfo);
				toolActive = MainFrame.GetActiveTool ();
			}
			
			if ((nModifiers & MouseEvent.ALT_MASK) == MouseEvent.ALT_MASK)
			{
				// <ALT> + left click: copy position:
				CopyPosition (mousePos.x, mousePos.y);
				return;
			}			
			if ((nModifiers & MouseEvent.SHIFT_MASK) == MouseEvent.SHIFT_MASK)
			{
				// <SHIFT> + left click: start move drag:
				if (ImgInfo.IsImgValid())
				{
					MoveOrg = mousePos;
					UpdateView ();	// Redraw to remove temporary graphics
				}
				return;
			}
			
			// Move tool: save drag origin
			if ((toolActive == MainFrame.ToolMove) && ((nModifiers & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK))
			{
				MoveOrg = mousePos;
			}

			if (toolActive == MainFrame.ToolCent)
			{				
				// Center the map at click position:
				CenterMapPt (mousePos);
			}
			
			if (toolActive == MainFrame.ToolZoom)
			{				
				if ((nModifiers & MouseEvent.SHIFT_MASK) == MouseEvent.SHIFT_MASK)
				{
					// <SHIFT> behaves like move:
					MoveOrg = mousePos;
				}
				else
				{
					// Save drag region origin
					ZoomOrg = mousePos;
					// PtPrev is written in place, so it must already hold a Point before any drag
					// starts.
					PtPrev.x = ZoomOrg.x;
					PtPrev.y = ZoomOrg.y;
				}
			}

			if (toolActive == MainFrame.ToolRect)
			{				
				// Save drag region origin
				RectOrg = mousePos;
				PtPrev.x = RectOrg.x;
				PtPrev.y = RectOrg.y;
				
				// Clear old rect:
				MarkRect.Pt1X = MarkRect.Pt2X = MarkRect.Pt1Y = MarkRect.Pt2Y = Double.NaN;
				UpdateView ();
			}

			if (toolActive == MainFrame.ToolScale)
			{
				// Print frame: start dragging at mouse position if a print frame is available:
				if (GetPrintFrame() && !MapMan.IsUpdating())
				{
					ScaleOrg = mousePos;
					DrawPrintRect (ScaleOrg, false);
				}
				else
				{
					// Display warning:
					Toolkit.getDefaultToolkit().beep();
				}
			}
			
			if (toolActive == MainFrame.ToolInfo)
			{
				if (((nModifiers & MouseEvent.SHIFT_MASK) == MouseEvent.SHIFT_MASK) &&
					(DataOrg == null))
				{
					// <SHIFT> and no data query area pending: move drag
					MoveOrg = mousePos;
				}
				else if ((DatThread != null) || (MoveOrg != null))
				{
					// Query running or dragging active:
					Toolkit.getDefaultToolkit().beep();
				}
				else
				{
					DataOrg = mousePos;
					PtPrev.x = DataOrg.x;
					PtPrev.y = DataOrg.y;
				}
			}
		
			if (toolActive == MainFrame.ToolArea)
			{	
				if ((Mess != null) && MainFrame.GetMessVisibility())
				{
					// Measure event:
                    if (MeasureState.ShapeType == 4)
                    {
        				// Text item dialog:
        				MessText.OnTextClick (mousePos, ImgInfo.GetScale(false), this);
                    }
                    else
                    {
						// Record click position as drag origin, prepare rubber banding by copying that position:
						PtPrev.x = mousePos.x;
						PtPrev.y = mousePos.y;
                    	
    					// Process other measuring methods:

                    	Object objPart = Mess.GetActivePart ();
    					CPoint ptGeo = GetGeoPos (mousePos);
    					
    					// Pending repeated timer event makes no sense now:
    					if (Snapper.isRunning() && (SnapOrg != null))
    					{
    						StopSnapper ();
    					}    					

    					if ((Mess.GetPartOrigin (objPart) != null) && !Mess.IsPartComplete (objPart))
    					{
    						// Part is being digitized:
    						if (!bTimeOut)
    						{
                                if (DigiDist)
                                {
                                    // Keyboard digitizing in distance mode, recalculate position geometrically:
                                    CPoint ptAnc = Mess.GetPartAnchor (objPart, null);
                                    double dx = ptGeo.PosX - ptAnc.PosX;
                                    double dy = ptGeo.PosY - ptAnc.PosY;
                                    // Scales the anchor-to-click vector so its length equals
                                    // Distance, keeping only the click's direction. Example: dx=3,
                                    // dy=4 (length 5) and Distance=10 give sf=2, so the point
                                    // lands at anchor+(6,8).
                                    double sf = Math.sqrt (Distance * Distance / (dx * dx + dy * dy));
                                    
                                    // Add point at given distance:
                                    Mess.AddPartPoint (objPart, ptAnc.PosX + sf * dx, ptAnc.PosY + sf * dy);
                                    
                                    // Reset message status line:
                                    ImgInfo.ShowStatusbarText ("");
                                    // Distance mode applies to a single point only and is cleared
                                    // after use.
                                    DigiDist = false;	// reset modal mode                             
                                }
                                else if (DigiArc)
                                {
                                    // Keyboard digitizing in angle/arc mode:
                                    if (LastDist > 0.0)
                                    {
                                        // Restrain last digitized arc vertice to last arc segment length:
    	                                CPoint ptAnc = Mess.GetPartAnchor (objPart, null);
        	                            double dx = ArcDelta.dX;
            	                        double dy = ArcDelta.dY;
                            
                           		        // Same scaling as distance mode, but it uses the stored
                           		        // ArcDelta direction and the previous arc segment length.
                           		        // When LastDist is not positive, no point is added, yet
                           		        // DigiArc is still reset below.
                           		        double sf = Math.sqrt (LastDist * LastDist / (dx * dx + dy * dy));	// restrain to distance
                                
            		                    Mess.AddPartPoint (objPart, ptAnc.PosX + sf * dx, ptAnc.PosY + sf * dy);
                                    }

                                    // Reset message status line:
                                    ImgInfo.ShowStatusbarText ("");
                                    DigiArc = false;	// reset modal mode                             
                                }
                                else
                                {
                             		Mess.AddPartPoint (objPart, ptGeo.PosX, ptGeo.PosY);
                                }
    						}
    						else
    						{
    							// Double click: finish part depending on shape type:
    							int nPtCount = Mess.GetPartPointCount (objPart);
    							// Double click completion by shape type: type 0 closes with two or
    							// more points, otherwise it accepts a single point. Type 1 closes
    							// only with two or more. Type 2 completes with at least one point.
    							// Other types are left unchanged.
    							switch (MeasureState.ShapeType)
    							{
    								case 0:
    									if (nPtCount > 1)
    									{
    										// Close path with more than one point:
    										Mess.ClosePartPath (objPart);
    									}
    									else
    									{
    										// Accept degenerated part with a single point:
    										Mess.SetPartComplete (objPart);
    									}
    									break;
    									
    								case 1:
    									if (nPtCount > 1)
    									{
    										Mess.ClosePartPath (objPart);
    									}
    									break;
    									
                                    case 2:
                                        if (nPtCount > 0)
                                        {
                                            // No closing needed, complete directly:
                                            Mess.SetPartComplete (objPart);
                                        }
                                        break;

                                    default:
                                        break;
                            	}
    						}		
    						// The measure display is refreshed only once the part is complete.
    						// Incomplete parts are updated by mouse moves instead.
    						if (Mess.IsPartComplete (objPart))
    						{
    							// Update measured area
    							ShowMeasure (mousePos, ptGeo);
    						}
    					}
    					else
    					{
    						// Control point selected for editing: move it to click position
    						if ((MeasureState.ShapeEdit) && (MeasureState.ShapeEditRef != null))
    						{
    							// update selected control point
    							CPoint ptOne = (CPoint)MeasureState.ShapeEditRef.Element;
    							ptOne.PosX = ptGeo.PosX;
    							ptOne.PosY = ptGeo.PosY;
    		
    							// Closed part and last point selected:
    							if (Mess.IsPartClosed (objPart) && 
    								((MeasureState.ShapeEditRef.PointIdx) == (Mess.GetPartPointCount (objPart) - 1)))
    							{
    								// position must also be updated with the origin:
    								ptOne = Mess.GetPartOrigin (objPart);
    								ptOne.PosX = ptGeo.PosX;
    								ptOne.PosY = ptGeo.PosY;
    							}
    		
    							// Reset control point:
    							SetShapeEdit (false);
    							MeasureState.ShapeEditRef = null;
    		
    							// Notify Mess class about changes:
    							Mess.OnGeometryChanged ();
    		
    							// Update measured area:
    							ShowMeasure (mousePos, ptGeo);
    		
    							// Update measure dialog, if visible:
    							if (DlgMeasures != null)
    							{
    								DlgMeasures.ChangeStateFreeze (false, Mess.PartList.size());
    							}
    						}
    						else 
    						{
    							// A control point search runs only when no node is selected yet. A
    							// found node enters edit mode and freezes the measure dialog.
    							if (MeasureState.ShapeEditRef == null)
    							{
    								// Search area sensitive to pointer
    								CRect rect = GetScanRect (mousePos.x, mousePos.y);
    								// Node selected?
    								MeasureState.ShapeEditRef = Mess.FindControlPoint (rect, false);
    								if (MeasureState.ShapeEditRef != null)
    								{
    									SetShapeEdit (true);	// turn node edit mode on
    		 
    									// Update measure dialog, if visible:
    									if (DlgMeasures != null)
    									{
    										DlgMeasures.ChangeStateFreeze (true, Mess.PartList.size());
    									}
    								}
    							}
    							// Single click without node edit starts a new part:
    							if (!MeasureState.ShapeEdit && !bTimeOut)
    							{
    								BeginPart (mousePos, ptGeo);
    							}
    						}
    					}
                    }
    				UpdateView ();
    			}
    			else
    			{
    				// No measure available:
    				Toolkit.getDefaultToolkit().beep();
    			}
    		}
    		
    				
    		// Reset dX/dY status display when a drag operation starts:
    		if ((MoveOrg != null) || (ZoomOrg != null) || (DataOrg != null) || (ScaleOrg != null))
    		{
    			// Resets the dX/dY display only when one of the drag origins was set by this
    			// press.
    			MainFrame.SetStatusbarText ("dX=0m dY=0m", 2);
    		}
    	}
    	
		// The right button is tested separately from the left, so a press with both buttons runs
		// both blocks.
		if ((nModifiers & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK)
		{
			//
			// Right mouse button: Context menu
			//
			if (((nModifiers & MouseEvent.ALT_MASK) == MouseEvent.ALT_MASK))
			{
				// <ALT> + right click: copy position:
				CopyPosition (mousePos.x, mousePos.y);
				return;
			}
			
			if (toolActive == MainFrame.ToolArea)
			{
	            // enable some menuitems dependent on measuring state and last measure object
	            boolean bNodeSel = false;
	            boolean bEndEnabled = false;
	            boolean bRingExists = false;
				// Removes rubber band graphics before the popup menu covers the view.
				UpdateView ();	// remove rubber band before to show popup menu
	            if (MainFrame.GetMessVisibility())
	            {
	                Object objPart = null;
	                if ((Mess != null) && ((objPart = Mess.GetActivePart()) != null) && (Mess.GetPartOrigin (objPart) != null))
	                {
	                    bNodeSel = Mess.GetPartPointCount (objPart) > 0;
	                    if (!Mess.IsPartComplete (objPart))
	                    {
	                        // Ring closing is enabled only for shape types 0 and 1 with two or
	                        // more points. Ending is always enabled for type 0 and for type 2 once
	                        // it has a point.
	                        if ((MeasureState.ShapeType == 0) || (MeasureState.ShapeType == 1))
	                        {
	                            bRingExists = Mess.GetPartPointCount (objPart) > 1;
	                        }
	                        if (MeasureState.ShapeType == 0)
	                        {
	                            bEndEnabled = true;
	                        }
	                        else if (MeasureState.ShapeType == 2)
	                        {
	                            bEndEnabled = Mess.GetPartPointCount (objPart) > 0;
	                        }
	                    }
	                }
	            }
	            MainFrame.SetEnabledMessRing (bRingExists);
	            MainFrame.SetEnabledMessEnd (bEndEnabled);
				
	            // show contents of associated popup menu:
	            JPopupMenu popMenu = MainFrame.GetPopMenuArea();
	            Point popPos = CMainFrame.GetPopupPos (popMenu, me);
	            popMenu.show (me.getComponent(), popPos.x, popPos.y);
			}
    	}
	}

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
			if (Snapper.isRunning() && (!MainFrame.IsActiveWindow() || MainFrame.GetPopMenuArea().isShowing())) {
				StopSnapper();
				return;
			}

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
			g.dispose();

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
		} catch (ThreadDeath td) {
			// A stopped query (StopThread) ends here instead of going on with the next layer
			throw new ThreadDeath();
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

	public Window ShowGenericInfo(Object Info)
		{
		Window Result = null;
		Object[] ModInfo = (Object[])Info;
		// ModInfo must hold at least 11 entries, since index 10 names the object.
		CDlgGeneric DlgGeneric = new CDlgGeneric(MainFrame,
			"Details zu Objekt " + ModInfo[10],
			Info);
		DlgGeneric.setLocation(DlgOfs, DlgOfs);
		DlgGeneric.setVisible(true);
		Result = DlgGeneric;
		// Each new dialog is offset 20 pixels diagonally from the last. Past 320 it starts again
		// at 0, giving 17 positions.
		DlgOfs += 20;
		if (DlgOfs > 320)
			DlgOfs = 0;
		
		return Result;
		}

	@Override
	public String getModuleID()
		{
		return "StdModule";
		}

	@Override
	public void enableModule(boolean enable)
		{
		}

	@Override
	public JMenu getMenu()
		{
		return null;
		}

	@Override
	public void onInitialUpdate()
		{
		}

	@Override
	public Window onShowDetails(Object[] ModulInfo)
		{
		Object[] ModInfo = null;
		Window DlgWnd = null;

		if (ModulInfo != null && ModulInfo[0] != null)
			{
			String FeatureService = ModulInfo[3].toString();
			Object[][] FldInfo = (Object[][])ModulInfo[0];
			ModInfo = new Object[3];
			ModInfo[1] = null;
			ModInfo[2] = null;
			ModInfo[0] = "";
			String CODE_ID = "ID";
			String Prop;
			// The field holding the ID defaults to "ID" unless the service defines a non-empty
			// CODE_ID.
			if ((Prop = MainFrame.GetServiceProperty(FeatureService, "CODE_ID")) != null && Prop.length() > 0)
				CODE_ID = Prop;
			// Names match case-insensitively. If a name occurs twice, the later row wins.
			for (int idx = 0 ; idx < FldInfo.length ; idx++)
				{
				if (FldInfo[idx][0].toString().compareToIgnoreCase(CODE_ID) == 0)
					ModInfo[0] = FldInfo[idx][1];
				if (FldInfo[idx][0].toString().compareToIgnoreCase("GLOBALID") == 0)
					ModInfo[1] = FldInfo[idx][1];
				}
			// Without an ID value the dialog is not opened, and the message below is shown
			// instead. The same message appears when ModulInfo or its field table is null.
			if (ModInfo[0].toString().length() > 0)
				{
				// The service "StdServer" reads its data from "StdConnect". Every other service is
				// its own data source.
				String DataSource = (FeatureService.compareTo("StdServer") == 0) ? "StdConnect" : FeatureService;
				if (MainFrame.IsDiagMode())
					System.out.println("Rosa Details: FeatureService="+FeatureService
							+" DataSource="+DataSource
							+" PrjNr="+ModInfo[0].toString()
							+" GolbalID="+((ModInfo[1]==null) ? "" : ModInfo[1].toString()));

				CDlgRosa DlgRosa = new CDlgRosa(MainFrame,
					"Rosa Detail", DataSource, ModInfo);
				DlgRosa.setLocation(DlgOfs, DlgOfs);
				DlgRosa.setVisible(true);
				DlgWnd = DlgRosa;
				DlgOfs += 20;
				if (DlgOfs > 320)
					DlgOfs = 0;
				
				return DlgWnd;
				}
			}
		MainFrame.MessageBox("Zu dieser Projekt-Nr. wurde bisher noch kein Sachdatensatz erstellt.");
		return null;
		}

	@Override
	public void getInfoText(Object[] ModulInfo, javax.swing.text.Document TextDoc) throws Exception
		{
		Object[] ModInfo = null;

		if (ModulInfo != null && ModulInfo[0] != null)
			{
			String FeatureService = ModulInfo[3].toString();
			Object[][] FldInfo = (Object[][])ModulInfo[0];
			ModInfo = new Object[3];
			ModInfo[1] = null;
			ModInfo[2] = null;
			ModInfo[0] = "";
			String CODE_ID = "ID";
			String Prop;
			if ((Prop = MainFrame.GetServiceProperty(FeatureService, "CODE_ID")) != null && Prop.length() > 0)
				CODE_ID = Prop;
			for (int idx = 0 ; idx < FldInfo.length ; idx++)
				{
				if (FldInfo[idx][0].toString().compareToIgnoreCase(CODE_ID) == 0)
					ModInfo[0] = FldInfo[idx][1];
				if (FldInfo[idx][0].toString().compareToIgnoreCase("GLOBALID") == 0)
					ModInfo[1] = FldInfo[idx][1];
				}
			if (ModInfo[0].toString().length() > 0)
				{
				String DataSource = (FeatureService.compareTo("StdServer") == 0) ? "StdConnect" : FeatureService;
				
				// The dialog is built only to fill TextDoc and is never shown. Nothing is written
				// when no ID is found.
				CDlgRosa DlgRosa = new CDlgRosa(MainFrame, "Rosa Detail", DataSource, ModInfo);
				DlgRosa.GetInfoText(TextDoc);
				}
			}
		}

	@Override
	public void selectRectangle(ModFeatureInfo FeatureInfo)
		{
		String Error = ReadAlphaData(FeatureInfo, true);
		if (Error != null)
			MainFrame.MessageBox("selectRectangle: " + Error);
		}

	// ----- Def. v. IExternModule -----
	@Override
	public String getFilter(int EventType, String GeoService, String LayerName, CRect BBox)
		{ return ""; }
//---------------------------------------------------------------------------
}
