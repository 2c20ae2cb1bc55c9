package ValdeTo;

import ModBlend.CBlender;
import ModBlend.CDlgDescription;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Path2D;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CCtrlImage extends JComponent implements Printable, IExternModule {
	private CMainFrame MainFrame = null;
	private CMainPane MainPane = null;
	private CMapManager MapMan;
	private CImgInfo ImgInfo;
	private CPrnInfo PrnInfo = null;
	private CPrintProps PrnProps = null;
	private ArrayList Sectors = null;

	private Hashtable WfsTypes = null;
	 
	private Timer Snapper = null;
	private Timer InfoTimer = null;
	private Timer WheelTimer = null;
	
	protected WmsPropsManager ConnPropsMan = null;
	private CFeatureQueryThread DatThread = null;
	private QueryRecordCounter QueryCounter = null;
	
	private Path2D MarkerPath = null;
	protected CMeasureState MeasureState = null;
	protected CDlgMeasures DlgMeasures = null;
	protected CArea Mess = null;
	protected CMessText MessText = null;
	protected CBlender Blender = null;
	protected CSnapState SnapState = null;

	private long LastClick = 0;
	private CRect ZoomRect = null;
	private CRect MarkRect = null;
	private CRect InfoRect = null;
	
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
	private int Snapping = 0;
	private int CoordType = 0;
	private int WheelZoom = 0;
	private int InternEPSG = 0;
	private int PrnImgLoops = 5;
	private int InfoWarnCnt = 0;
	private int InfoTimeout = 45 * 1000; //45 Sekunden

	private double MapID = Double.NaN;
	private double Distance = Double.NaN;
	private double DistArc = Double.NaN;
	private double LastDist = -1;
	private double MinZoomIn = 0.001;

	DecimalFormat FormatD2 = new DecimalFormat("#0.00");
	private String WfsUrn = "urn:ogc:def:crs:";
	private String PrintItem = "Rauminformationssystem";

	private boolean Diag = false;
	private boolean Dragged = false;
	private boolean DigiArc = false;
	private boolean DigiDist = false;
	private boolean IgnoreME = false;
	private boolean AlterBlink = false;
	private boolean Initialized = false;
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
			if ((PropStr = DefProps.getProperty("InfoTimeout")) != null)
				InfoTimeout = 1000 * Integer.parseInt(PropStr);				
			if ((PropStr = DefProps.getProperty("InfoLayerWarningCount")) != null)
				InfoWarnCnt = Integer.parseInt(PropStr);				
			if ((PropStr = DefProps.getProperty("InfoRectMax")) != null)
				InfoRectMax = Double.parseDouble(PropStr);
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
		for (int idx = 1; idx < PtsX.length; idx++) {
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
}
