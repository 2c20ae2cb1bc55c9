package ValdeTo;

import ModBlend.CBlender;
import java.awt.Image;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.print.Printable;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class CCtrlImage extends JComponent implements Printable, IExternModule
	{
	private CMainFrame MainFrame = null;
	protected CBlender Blender = null;
	protected CSnapState SnapState = null;
	private	int	DlgOfs = 0;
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

	public class doubleBox
		{
		public double Value = 0.0;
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

	class CBufferingState
		{
		public final CCtrlImage CtrlImage;
		
		public CImageBufferThread BufThread = null;
		public CGeoShape BufShape = null;
		public Vector Shapes = null;
		public Vector Lines = null;
		public Vector Points = null;
	
		CBufferingState(CCtrlImage ImageControl)
			{
			CtrlImage = ImageControl;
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
	
	class ImgFilter	extends	FileFilter
		{
	
		// Accept all directories and all png's and jpg's
		public boolean accept(File f)
			{
			// Directories are accepted so the chooser can navigate. Extensions match
			// case-insensitively, and only .png and .jpg pass.
			if (f.isDirectory())
				return true;
	
			if (f.getName().toLowerCase().endsWith(".png") ||
					f.getName().toLowerCase().endsWith(".jpg"))
				return true;
			return false;
			}
	
		// Description for the type of files
		public String getDescription()
			{	return "Bild-Dateien (PNG bzw. JPG Format)"; }
		}

	}
