/*
 * Shows a height profile of a route in a non-modal dialog. A background thread resamples the
 * route's polygons and lines into evenly spaced points, requests a height-map image covering the
 * route's bounding box, and reads each point's height from its pixel colour. The resulting Vertex
 * array, one entry per graph pixel column, is the shared state: it is swapped under the dialog's
 * lock and read by painting and mouse handlers. Painting draws one vertical bar per column between
 * fixed grid lines. Moving the mouse marks the column, places a pin showing the height on the main
 * map and pans the map when the point lies outside it.
 */
package ValdeTo;

import ModBlend.CBlender;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

//--------------------------------------------------------------------------------------------------

public class CDlgHeightProfile extends JDialog
{
	protected CDialogExtender DlgExt = null;
	protected JPanel MainPanel = null;
	protected JPanel GraphPanel = null;
	private JLabel GraphPane = null;
	private JLabel lblMin = null;
	private JLabel lblMid = null;
	private JLabel lblMax = null;

	/**
	 * One sample point along the route: map coordinates, a height that stays NaN until read or
	 * when the pixel carries no value, the index of the route part it belongs to, and whether it
	 * is the last sample of a polyline, which the graph draws as a highlighted column.
	 */
	class Vertex
	{
		public double x = Double.NaN;
		public double y = Double.NaN;
		public double z = Double.NaN;
		public int    part = -1;
		public boolean change = false;
	};
	
	/**
	 * Running state while all polylines of a route are resampled into v: idx is the next free
	 * slot, Step the distance between samples, and StepPart the distance still to walk into the
	 * next segment before the next sample is due, carried across segments and polylines.
	 */
	class ScanInfo
	{
		public  Vertex[] v = null;
		public int PartIdx = -1;
		public int Count = 0;
		public int idx = 0;
		double Length = 0.0;
		double LenAkku = 0.0;
		double Step = 0.0;
		double StepPart = 0.0;
	};
	
	/**
	 * Worker thread that runs the height query off the calling thread; while it runs, the dialog's
	 * MapQuery field points at it, and the finally block clears that field even when the query
	 * throws, so a new route can be started afterwards.
	 */
	class MapRequester extends Thread
	{
		private CDlgHeightProfile DlgProfile = null;
		CGeoShape GeoShape = null;
		ArrayList Shapes = null;
		ArrayList Lines = null;
		ArrayList Points = null;
		
		public MapRequester(CDlgHeightProfile DlgHeightProfile, 
		                    CGeoShape Route, ArrayList Shapes, ArrayList Lines, ArrayList Points)
		{
			this.DlgProfile = DlgHeightProfile;
			this.GeoShape = Route;
			this.Shapes = Shapes;
			this.Lines = Lines;
			this.Points = Points;
		}

		public void run()
		{
			try
			{
				DlgProfile.MapQuery = this;
				DlgProfile.QueryHeightMap (GeoShape, Shapes, Lines);
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				return;
			}
			finally
			{
				DlgProfile.MapQuery = null;
			}
		}
	}
	
	/**
	 * Non-null while a query is running; SetRoute checks it to refuse a second concurrent query.
	 */
	private Thread MapQuery = null;
	/**
	 * Profile samples indexed by graph pixel column, null while no profile is available; the
	 * reference is replaced as a whole under the dialog lock, so readers copy it once and work on
	 * that copy.
	 */
	private Vertex[] Vertices = null;
	private CPinInfo MovePin = null;
	private Image PinImg = null;
	/**
	 * Pixels per height unit and the y coordinate of height zero, computed in DrawGraph and reused
	 * by DrawValue when bars are redrawn from DrawMark.
	 */
	private double GraphScale = 0.0;
	private int GraphZero = 0;
	/**
	 * Column currently marked by the mouse, so the next DrawMark can paint it back.
	 */
	private int PrevMark = -1;
	private int PrevPart = -1;
	protected Color GraphColor = new Color(100,120,140);
	protected Color MarkColor = new Color(0,0,255,64);
	protected Color ChangeColor = new Color(200,160,50,128);
	protected DecimalFormat FormatD0 = new DecimalFormat("#0");

	/**
	 * Graph width in pixels, equal to the number of samples QueryHeightMap requests, followed by
	 * the distances of the bottom, middle and top grid lines from the lower edge of the graph.
	 */
	protected final int HRes = 512;
	protected final int HTop = 10;
	protected final int HMid = 80;
	protected final int HBot = 150;
	
	//--------------------------------------------------------------------------

	public CDlgHeightProfile(CMainFrame MainFrame, String Title ) 
	{
		// Non-modal dialog owned by the main frame's top-level window; construction errors are
		// printed rather than thrown.
		super( MainFrame.GetToplevelFrame(), Title, false );
		try 
		{
			DlgExt = new CDialogExtender(MainFrame,this,"res_route.gif");
			jbInit();
		}
		catch(Throwable ex) 
		{ 
			ex.printStackTrace();
		}
	}

	//--------------------------------------------------------------------------

	void jbInit() throws Exception 
	{
		// Builds the layout: three right-aligned height labels (max, middle, min) beside a graph
		// label HRes pixels wide, and hooks up the mouse handlers.
		this.setSize( new Dimension(600,190) );
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);

		MainPanel = new JPanel();
		MainPanel.setLayout(new GridBagLayout());
		this.getContentPane().add(MainPanel);
		
		PinImg = (new ImageIcon(CMainFrame.class.getResource("res_pin_haus.gif"))).getImage();
		Dimension LabelSize = new Dimension(47,20);
		Dimension GraphSize = new Dimension(HRes,160);

		lblMin = new JLabel();
		lblMin.setHorizontalAlignment(SwingConstants.TRAILING);
		lblMin.setPreferredSize( LabelSize );

		lblMid = new JLabel();
		lblMid.setHorizontalAlignment(SwingConstants.TRAILING);
		lblMid.setPreferredSize( LabelSize );

		lblMax = new JLabel();
		lblMax.setHorizontalAlignment(SwingConstants.TRAILING);
		lblMax.setPreferredSize( LabelSize );

		GraphPanel = new JPanel();
		GraphPanel.setLayout(new GridBagLayout());
		GraphPanel.setBorder(BorderFactory.createLoweredBevelBorder());

		// The label paints the whole profile after its normal painting; the mouse handlers below
		// draw only the moving mark directly onto it.
		GraphPane = new JLabel() {
			public void paint(Graphics g) {
				super.paint(g);
				DrawGraph (g);
			}
		};
		GraphPane.setMinimumSize( GraphSize );
		GraphPane.setPreferredSize( GraphSize );
		GraphPane.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				OnMouseMoved (e);
			}
		});
		// Removes the mark when the pointer leaves the graph; x = -1 erases without drawing a new
		// one.
		GraphPane.addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				Vertex[] v = null;
				synchronized (CDlgHeightProfile.this)
				{
					v = Vertices;
				}
				if (v != null)
				{
					Graphics g = GraphPane.getGraphics();
					DrawMark (g, v, -1);
					g.dispose();
				}
			}
		});

		GraphPanel.add(GraphPane); 
		MainPanel.add(lblMax,   new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(12,  0, 0,  0), 0, 0));
		MainPanel.add(lblMid,   new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,  GridBagConstraints.NONE, new Insets( 0,  0, 0,  0), 0, 0));
		MainPanel.add(lblMin,   new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets( 0,  0, 12, 0), 0, 0));
		MainPanel.add(GraphPanel, new GridBagConstraints(1, 0, 1, 3, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,  5, 10,  15), 0, 0));

		DlgExt.DoPack();  // Fenstergroesse so wie alle Controls
	}

	//--------------------------------------------------------------------------
	
	void OnMouseMoved (MouseEvent e)
	{
		// The pointer's pixel column selects the sample; the map is told which route part lies
		// under it, and a single pin with the rounded height replaces the previous pin.
		Point m = e.getPoint();
		Vertex[] v = null;
		synchronized (this)
		{
			v = Vertices;
		}
		if (m == null || v == null) return;
		
		CMainFrame Main = DlgExt.MainFrame;
		Vertex vx = v[m.x];
		CPinInfo NewPin = null;
		String Text = null;
		
		if (vx != null)
		{
			// SetMessPart is called only when the part changes, not for every pixel.
			if (vx.part != PrevPart) Main.MainExtension.SetMessPart (PrevPart = vx.part);
			CImgInfo ImgInfo = Main.GetImgInfo();
			if (ImgInfo != null && ImgInfo.IsImgValid())
			{
				if (! ImgInfo.GetMapRect().Intersects( new CRect(vx.x, vx.y, vx.x, vx.y) ))
				{
					CRect NewRect = ImgInfo.GetMapRect(); 
					double dx = vx.x - (NewRect.Pt1X + NewRect.Pt2X) / 2.0;
					double dy = vx.y - (NewRect.Pt1Y + NewRect.Pt2Y) / 2.0;
					// Pans by the offset from the centre of the visible map rect: a sample at x =
					// 1200 with the map spanning 0..1000 gives dx = 700, bringing the sample to
					// the centre.
					Main.ViewExtentOfs (String.valueOf(dx)+","+String.valueOf(dy), false);
				}
			}
			if (! Double.isNaN (vx.z)) Text = FormatD0.format(vx.z);
			NewPin = Main.MakePin (PinImg, 1, 14, vx.x, vx.y, Text, null);
		}
		
		if (MovePin != null)
		{
			Main.RemovePin (MovePin);
		}
		if (NewPin != null)
		{
			MovePin = NewPin;
			Main.AddPin (NewPin);

			Main.UpdateView();
		}

		// The tooltip is cleared when the column has no sample or no height.
		GraphPane.setToolTipText(Text);
		Graphics g = GraphPane.getGraphics();
		DrawMark (g, v, m.x);
		g.dispose();
	}
	
	//--------------------------------------------------------------------------
	
	public void DrawMark (Graphics g, Vertex[] v, int x)
	{
		// Moves the column mark: the previous column is painted over with the background, the
		// single grid-line pixels on it are restored and its bar is redrawn, then a translucent
		// line is drawn at x unless x is negative.
		Dimension s = GraphPane.getSize();
		if (s == null) return;
		int h = s.height;
		
		if (PrevMark >= 0)
		{
			g.setColor( lblMid.getBackground() );
			g.drawLine (PrevMark, 0, PrevMark, s.height);
			g.setColor( Color.gray );
			g.drawLine (PrevMark, h-HTop, PrevMark, h-HTop);
			g.drawLine (PrevMark, h-HMid, PrevMark, h-HMid);
			g.drawLine (PrevMark, h-HBot, PrevMark, h-HBot);
			g.setColor( GraphColor );
			DrawValue (g, PrevMark, v[PrevMark]);
		}
		if (x >= 0)
		{
			g.setColor( MarkColor );
			g.drawLine (x, 0, x, s.height);
			PrevMark = x;
		}
	}
	
	//--------------------------------------------------------------------------
	
	public void DrawGraph (Graphics g)
	{
		// Repaints the whole graph and sets the axis labels from the lowest and highest height;
		// NaN heights never win the comparisons and are skipped, and when no sample has a height
		// the labels are cleared and the previous scale is kept.
		Dimension s = GraphPane.getSize();
		if (s == null) return;
		
		g.setColor( lblMid.getBackground() );
		g.fillRect (0, 0, s.width, s.height);

		Vertex[] v = Vertices;
		if (v == null)
		{
			lblMin.setText("");
			lblMid.setText("");
			lblMax.setText("");
			return;
		}

		int h = s.height;
		double gMin = HTop;
		double gMax = HBot;
		double vMin = Double.MAX_VALUE;
		double vMax = -Double.MAX_VALUE;

		g.setColor( Color.gray );
		g.drawLine (0, h - HTop, HRes, h - HTop);
		g.drawLine (0, h - HMid, HRes, h - HMid);
		g.drawLine (0, h - HBot, HRes, h - HBot);
		g.setColor( GraphColor );

		for (Vertex vx: v)
		{
			if (vx != null)
			{
				if (vx.z < vMin) vMin = vx.z;
				if (vx.z > vMax) vMax = vx.z;
			}
		}

		if (vMin < Double.MAX_VALUE && vMax > -Double.MAX_VALUE)
		{
			lblMin.setText(String.valueOf((int)vMin));
			lblMid.setText(String.valueOf((int)((vMax+vMin)/2)));
			lblMax.setText(String.valueOf((int)vMax));
			if (vMax > vMin)
			{
				// With a 160-pixel label this maps vMax to y = HTop and vMin to y = HBot: vMin 200
				// and vMax 300 give scale 1.4 and GraphZero 430, so height 300 reaches 430 - 420 =
				// 10 and height 200 reaches 150.
				GraphScale = (gMax - gMin) / (vMax - vMin);
				double gZero = vMax / (vMax - vMin) * (gMax - gMin) + gMin;
				GraphZero = (int)(gZero + 0.5);
			}
			else
			{
				// All heights are equal: a zero scale puts every bar at the middle grid line.
				GraphScale = 0.0;
				GraphZero = h - HMid;
			}
		}
		else
		{
			lblMin.setText("");
			lblMid.setText("");
			lblMax.setText("");
		}

		for (int x = 0; x < v.length; x++)
		{
			DrawValue (g, x, v[x]);
		}
	}
	
	//--------------------------------------------------------------------------
	
	private void DrawValue (Graphics g, int x, Vertex vx)
	{
		// Draws a bar from the zero line to the scaled height, rounding away from zero; samples
		// without a height get neither a bar nor a change marker.
		if (vx == null) return;
		
		double zv, rnd;
		if (! Double.isNaN(zv = vx.z))
		{
			rnd = zv < 0.0 ? -0.5 : 0.5;
			g.drawLine (x, GraphZero, x, GraphZero - (int)(GraphScale*zv + rnd));
			
			if (vx.change)
			{
				g.setColor( ChangeColor );
				// Part boundaries are marked over the full 160-pixel graph height, after which the
				// bar colour is restored for the following columns.
				g.drawLine (x, 0, x, 160);
				g.setColor( GraphColor );
			}
		}
	}
	
	//--------------------------------------------------------------------------
	
	private void UpdBBox (CRect BBox, CRect Box)
	{
		// Grows BBox so that it also covers Box.
		if (Box.Pt1X < BBox.Pt1X)  BBox.Pt1X = Box.Pt1X;
		if (Box.Pt1Y < BBox.Pt1Y)  BBox.Pt1Y = Box.Pt1Y; 
		if (Box.Pt2X > BBox.Pt2X)  BBox.Pt2X = Box.Pt2X; 
		if (Box.Pt2Y > BBox.Pt2Y)  BBox.Pt2Y = Box.Pt2Y;
	}
	
	/**
	 * Sums the lengths, as measured by the blender, of every polygon ring and line of the route,
	 * and returns their joint bounding box in BBox, which is first reset to an inverted empty box;
	 * on any error the partial length is returned.
	 */
	private double ComputeLength (CGeoShape GeoShape, CRect BBox)
	{
		double Length = 0.0;
		
		try
		{
			CBlender Blender = (CBlender) DlgExt.MainFrame.MainExtension.GetBlender();
			
			BBox.Pt1Y = Double.MAX_VALUE;
			BBox.Pt1X = Double.MAX_VALUE;
			BBox.Pt2Y = -Double.MAX_VALUE;
			BBox.Pt2X = -Double.MAX_VALUE;
			
			int len = GeoShape.Shapes.size();
			for (int idx = 0; idx < len; idx++)
			{
			    CPolygon Polygon = (CPolygon) GeoShape.Shapes.get(idx);
				
			    Length += Blender.GetLength(Polygon.ExternX, Polygon.ExternY);
			    if (Polygon.InternX != null && Polygon.InternY != null)
			    {
			    	int rings = Polygon.InternX.length;
			    	for (int ring = 0; ring < rings; ring++)
			    	{
			    		Length += Blender.GetLength(Polygon.InternX[ring], Polygon.InternY[ring]);
			    	}
			    }
				
				UpdBBox (BBox, Polygon.BBox);
			}
			
			int len1 = GeoShape.Lines.size();
			for (int idx = 0; idx < len1; idx++)
			{
			    CLine Line = (CLine) GeoShape.Lines.get(idx);
			    Length += Blender.GetLength(Line.PosX, Line.PosY);
				
				UpdBBox (BBox, Line.BBox);
			}
		}
		catch (Throwable ex) { ex.printStackTrace(); }
		
		return Length;
	}
	
	/**
	 * Stores a sample at Ratio along the segment starting at (PtX, PtY) with extent (dx, dy),
	 * tagged with the current part; once Count samples exist, further ones are dropped with a
	 * message.
	 */
	private void NextVertex (double PtX, double PtY, double dx, double dy, double Ratio, ScanInfo Info)
	{
		if (Info.idx < Info.Count)
		{
			Vertex vx = new Vertex();
			vx.part = Info.PartIdx;
			vx.x = PtX + Ratio * dx;
			vx.y = PtY + Ratio * dy;
			Info.v[Info.idx++] = vx;
		}
		else
		{
			System.err.println ("NextVertex: All Indices consumed.");
		}
	}
	
	/**
	 * Walks one polyline and emits a sample every Step of path length, continuing the spacing of
	 * the previous polyline through StepPart. With Step 4, a segment of length 10 yields samples
	 * at 4 and 8 and leaves StepPart 2; a following segment of length 5 gets a sample at 2 and
	 * leaves StepPart 1; a segment shorter than StepPart only reduces it.
	 */
	private void Rescan (double[] PosListX, double[] PosListY, ScanInfo Info)
	{
		double PtX = PosListX[0];
		double PtY = PosListY[0];
		// Only the very first polyline contributes its start point; later ones continue the
		// spacing.
		if (Info.idx == 0)
		{
			NextVertex (PtX, PtY, 0, 0, 0.0, Info);
		}
		
		int len = PosListX.length;
		for (int idx = 1; idx < len; idx++)
		{
			double PosX = PosListX[idx];
			double PosY = PosListY[idx];
			double LenAkku = 0.0;
			
		    double dx = PosX - PtX;
		    double dy = PosY - PtY;
		    double PartLen = Math.sqrt (Math.pow(dx,2.0) + Math.pow(dy,2.0));
			
		    // The pending remainder fits into this segment, so that sample is placed first and
		    // whole steps continue from it.
		    if (Info.StepPart > 0.0 && Info.StepPart <= PartLen)
		    {
		    	LenAkku += Info.StepPart;
		    	Info.StepPart = 0.0;
		    	NextVertex (PtX, PtY, dx, dy, LenAkku / PartLen, Info);
		    	Info.LenAkku += Info.Step;
		    }
		    if (Info.StepPart > 0.0)
		    {
		    	Info.StepPart -= PartLen;
		    }
		    else
		    {
			    // Whole steps are placed while they end inside the segment, with a tolerance of
			    // 1E-7.
			    while (Info.Step > 0.0 && LenAkku + Info.Step - 1E-7 < PartLen)
			    {
			    	LenAkku += Info.Step;
			    	NextVertex (PtX, PtY, dx, dy, LenAkku / PartLen, Info);
			    	Info.LenAkku += Info.Step;
			    }
			    // The part of the step that reaches past the segment end becomes StepPart for the
			    // next segment.
			    Info.StepPart += Info.Step + LenAkku - PartLen;
		    }

		    PtX = PosX;
		    PtY = PosY;
		}
		// Flags the last sample of this polyline as a part change, unless the array is already
		// full.
		if (Info.idx < Info.v.length)
		{
			if (Info.v[Info.idx-1] != null)
			{
				Info.v[Info.idx-1].change = true;
			}
		}
    }

	/**
	 * Resamples the route's polygons (outer and inner rings), then its lines, into Count vertices
	 * spaced by Count - 1 steps over the total length; Shapes and Lines supply each geometry's
	 * part index in the same order. BBox receives the route's bounding box, unfilled slots stay
	 * null, and null is returned if anything throws.
	 */
	protected Vertex[] RescanRoute (CGeoShape Route, ArrayList Shapes, ArrayList Lines, CRect BBox, int Count)
	{
		Vertex[] v = null;
		
		try
		{
			ScanInfo Info = new ScanInfo();
			Info.v = new Vertex[Count];
			Info.Count = Count;

			Info.Length = ComputeLength (Route, BBox);

			Info.Step = Info.Length / (Info.Count - 1);
			
			int len = Route.Shapes.size();
			for (int idx = 0; idx < len; idx++)
			{
			    CPolygon Polygon = (CPolygon) Route.Shapes.get(idx);
			    Info.PartIdx = (Integer) Shapes.get(idx);
			    Rescan (Polygon.ExternX, Polygon.ExternY, Info);
			    if (Polygon.InternX != null && Polygon.InternY != null)
			    {
			    	int rings = Polygon.InternX.length;
			    	for (int ring = 0; ring < rings; ring++)
			    	{
				    	Rescan (Polygon.InternX[ring], Polygon.InternY[ring], Info);
			    	}
			    }
			}
			
			int len1 = Route.Lines.size();
			for (int idx = 0; idx < len1; idx++)
			{
			    CLine Line = (CLine) Route.Lines.get(idx);
			    Info.PartIdx = (Integer) Lines.get(idx);
			    Rescan (Line.PosX, Line.PosY, Info);
			}
			
			v = Info.v;
		}
		catch (Throwable ex) { ex.printStackTrace(); }
		
		return v;
	}

	/**
	 * Reads each vertex's height from the pixel at its position in an image covering BBox, with
	 * the left edge at Pt1X and the top edge at Pt2Y. BBox 0..100 by 0..50 with a 1024x512 image
	 * gives mapw 1023 and maph 511, so point (50, 25) reads pixel (512, 256). Black and white
	 * pixels leave NaN; otherwise 0x200000 + 12345 gives 123.45.
	 */
	protected void SetVerticesHeight (Vertex[] v, CRect BBox, BufferedImage HeightMap)
	{
		int mapw = HeightMap.getWidth() - 1;
		int maph = HeightMap.getHeight() - 1;
		double orgx = BBox.Pt1X;
		double orgy = BBox.Pt2Y;
		double geow = Math.abs(BBox.Pt1X - BBox.Pt2X);
		double geoh = Math.abs(BBox.Pt1Y - BBox.Pt2Y);
		
		int mapx, mapy;
		for (Vertex vx: v)
		{
			if (vx != null)
			{
				mapx = (int)(((vx.x - orgx) * mapw / geow) + 0.5);
				mapy = (int)(((orgy - vx.y) * maph / geoh) + 0.5);
				double height = Double.NaN;
				
				int hv = HeightMap.getRGB(mapx, mapy) & 0xffffff;
				if (hv > 0 && hv < 0xffffff)
				{
				    height = (hv - 0x200000) / 100.;
				}
				vx.z = height;
			}
		}
	}
	
	/**
	 * Runs on the worker thread and does nothing when no height layer is configured. Otherwise it
	 * samples the route at 512 points, requests an image of the height layer for the bounding box,
	 * fills in the heights and publishes the vertices, even when no image came back and the
	 * heights stay NaN.
	 */
	protected  void QueryHeightMap (CGeoShape Route, ArrayList Shapes, ArrayList Lines)
	{
		String HeightLayer = DlgExt.MainFrame.GetHeightLayer();
		if (HeightLayer.length() > 0)
		{
			Image[] Images;
			CRect BBox = new CRect();
			Vertex[] v = RescanRoute (Route, Shapes, Lines, BBox, 512);
			
			if (v != null)
			{
			    double dx = Math.abs(BBox.Pt1X - BBox.Pt2X);
			    double dy = Math.abs(BBox.Pt1Y - BBox.Pt2Y);
			    // achsparallele Route: quer einige Bildpunkte, sonst liefert der Dienst kein Bild
			    if (dy < dx / 64) { BBox.Pt1Y -= dx / 128; BBox.Pt2Y += dx / 128; dy = dx / 64; }
			    if (dx < dy / 64) { BBox.Pt1X -= dy / 128; BBox.Pt2X += dy / 128; dx = dy / 64; }

			    // The longer side gets 1024 pixels and the other keeps the aspect ratio, so dx
			    // 2000 and dy 500 give 1024 by 256.
			    Dimension ImgSize = (dx > dy) ? 
	            	new Dimension (1024, (int) (1024 * dy / dx)) :
	            		new Dimension ((int) (1024 * dx / dy), 1024);
			    TreeLayerInfo LayerInfo = DlgExt.MainFrame.MakeTreeLayerInfo(HeightLayer, true);
			    Images = DlgExt.MainFrame.GetMapImageArray (LayerInfo, BBox, ImgSize);
			    
	            BufferedImage HeightMap = CMapManager.ToBufferedImage (Images[0]);
	            if (HeightMap == null)
	            {
	            	DlgExt.MainFrame.MessageBox ("Es konnte keine Höhenkarte ("+HeightLayer+") abgefragt werden.", JOptionPane.ERROR_MESSAGE);
	            }
	            else
	            {				    				    					    
	            	SetVerticesHeight (v, BBox, HeightMap);
	            }
	            // Published under the same lock the mouse handlers use to read Vertices.
	            synchronized (this)
	            {
	            	Vertices = v;
	            	GraphPane.repaint();
	            }
			}
		}
	}
	
	//--------------------------------------------------------------------------
	
	protected  void SetRoute (CGeoShape Route, ArrayList Shapes, ArrayList Lines, ArrayList Points)
	{
		// Clears the current profile at once, then starts a background query unless the route is
		// null or a query is still running, in which case a message is shown instead.
		synchronized (this)
		{
			Vertices = null;
			GraphPane.repaint();
		}
		
		if (Route == null)
		{
			DlgExt.MainFrame.MessageBox ("Ungültige Geometrie der Route.", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (MapQuery != null)
		{
			DlgExt.MainFrame.MessageBox ("Es ist noch eine Abfrage aktiv.", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		MapQuery = new MapRequester (this, Route, Shapes, Lines, Points);
		MapQuery.start();
	}

	//--------------------------------------------------------------------------
}

//--------------------------------------------------------------------------------------------------
