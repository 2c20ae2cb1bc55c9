/*
 * Geometry helper for the overlap module, working on java.awt.geom Area objects in geo
 * coordinates. MakeGeoBuffer merges filled polygons with clockwise bands of segment rectangles and
 * vertex circles, and AreaToPolygons turns any Area back into CPolygon rings, assigning holes by
 * their winding sign. RingPath, built on WndProjPath with a Y scale of -1, is the shared way to
 * make a ring path for ShapesToArea and ContainsMost. The GML part walks a DOM tree recursively
 * and collects coordinate text into lines, points and polygons. ReadGeometry, FindSnapPoints and
 * OnSelLayers connect the container's data query, snapping and layer dialog to this geometry.
 */
package ModBlend;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ValdeTo.CGeoShape;
import ValdeTo.CLine;
import ValdeTo.CMainInterface;
import ValdeTo.CPoint;
import ValdeTo.CPolygon;
import ValdeTo.CRect;
import ValdeTo.CStringBox;
import ValdeTo.IModuleContainer;
import ValdeTo.ModFeatureInfo;
import ValdeTo.TreeLayerInfo;

/**
 * Geometrie-Werkzeug der Überschneidung: Puffer, Flächen und Längen, Area <-> Polygone,
 * Projektion ins Fenster, GML lesen, Fangpunkte und Ebenenauswahl. Koordinaten in EPSG_CRS
 * (Y nach oben), Areas in Geo-Koordinaten.
 */
public class CBlender
{
	/**
	 * Read from the container once, in the constructor; it becomes the CRS of FlattenArea results
	 * and the fallback CRS in GetElementShape.
	 */
	public int EPSG_CRS;
	protected IModuleContainer Container;
	/**
	 * Also the default flattening tolerance of AreaToShapes, and the value from which AddCircle
	 * derives its number of vertices.
	 */
	protected static final double Flatness = 0.01;		// Sehnenfehler beim Abflachen von Bögen

	public CBlender(IModuleContainer Container)
	{
		this.Container = Container;
		EPSG_CRS = Container.GetInternEPSG();
	}

	//===========================================================================
	// Puffer

	// Puffer mit dem Abstand jedes Elements (Buffer)
	public Area MakeGeoBuffer(Vector Shapes, Vector Lines, Vector Points, CRect BBox)
	{
		// With Dist 0, only elements that carry their own Buffer get a band, because AddPathBuffer
		// and AddCircle add nothing for distances of 0 or less.
		return MakeGeoBuffer(Shapes, Lines, Points, BBox, 0.0);
	}

	// Puffer mit dem Abstand jedes Elements, ohne eigenen Abstand mit Dist. Flächen bleiben auch
	// ohne Abstand enthalten, ein negativer Abstand verkleinert sie. BBox erhält die Ausdehnung.
	public Area MakeGeoBuffer(Vector Shapes, Vector Lines, Vector Points, CRect BBox, double Dist)
	{
		// alle Bänder im Uhrzeigersinn: die Nonzero-Regel vereinigt sie in einem Schritt
		Path2D.Double Grow = new Path2D.Double(Path2D.WIND_NON_ZERO);
		// Collects the bands of polygons with a negative buffer. Subtracting them removes a strip
		// inside the edge: Buffer -2 gives a band 4 wide, whose inner half of 2 is cut away.
		Path2D.Double Shrink = new Path2D.Double(Path2D.WIND_NON_ZERO);
		Area Result = new Area();
		if (Shapes != null)
		{
			// The filled polygons form the starting area, so they stay in the result even when
			// their buffer is 0.
			Result = ShapesToArea(Shapes);
			for (Object Obj : Shapes)
			{
				CPolygon Poly = (CPolygon)Obj;
				// A polygon's own nonzero Buffer wins; only a Buffer of 0 falls back to Dist.
				double Buf = Poly.Buffer != 0.0 ? Poly.Buffer : Dist;
				Path2D.Double Band = Buf < 0.0 ? Shrink : Grow;
				AddPathBuffer(Band, Poly.ExternX, Poly.ExternY, Math.abs(Buf), true);
				if (Poly.InternX != null)
					for (int idx = 0; idx < Poly.InternX.length; idx++)
						AddPathBuffer(Band, Poly.InternX[idx], Poly.InternY[idx], Math.abs(Buf), true);
			}
		}
		if (Lines != null)
			for (Object Obj : Lines)
			{
				CLine Line = (CLine)Obj;
				// Lines are buffered as open paths. A negative distance adds nothing, because
				// AddPathBuffer only draws for distances above 0.
				AddPathBuffer(Grow, Line.PosX, Line.PosY, Line.Buffer != 0.0 ? Line.Buffer : Dist, false);
			}
		if (Points != null)
			for (Object Obj : Points)
			{
				CPoint Pt = (CPoint)Obj;
				AddCircle(Grow, Pt.PosX, Pt.PosY, Pt.Buffer != 0.0 ? Pt.Buffer : Dist);
			}
		// All growth is added before any shrink is subtracted, so a negative band also cuts away
		// growth of other elements that overlaps it.
		Result.add(new Area(Grow));
		Result.subtract(new Area(Shrink));
		// On an empty result, BBox keeps its old values.
		if (BBox != null && !Result.isEmpty())
		{
			Rectangle2D Box = Result.getBounds2D();
			BBox.Pt1X = Box.getMinX();
			BBox.Pt1Y = Box.getMinY();
			BBox.Pt2X = Box.getMaxX();
			BBox.Pt2Y = Box.getMaxY();
		}
		return Result;
	}

	// Band der Breite 2*Dist um einen Linienzug (Close: Ring): Rechteck je Segment, Kreis je Stützpunkt
	protected static void AddPathBuffer(Path2D Path, double[] X, double[] Y, double Dist, boolean Close)
	{
		if (Dist <= 0.0) return;
		int Len = X.length;
		for (int idx = 0; idx < Len; idx++)
		{
			AddCircle(Path, X[idx], Y[idx], Dist);
			int nxt = idx + 1;
			// An open line gets only a circle at its last vertex. A closed ring adds the edge from
			// the last vertex back to the first, and if the first point is repeated at the end,
			// that edge has length zero and is skipped.
			if (nxt == Len)
			{
				if (!Close) break;
				nxt = 0;
			}
			double dx = X[nxt] - X[idx], dy = Y[nxt] - Y[idx], Len2 = Math.hypot(dx, dy);
			// Consecutive duplicate points would divide by zero, so they are skipped.
			if (Len2 == 0.0) continue;
			// For the segment (0,0)-(10,0) with Dist 2, Len2 is 10, nx is 0 and ny is 2. This
			// gives corners (0,2), (10,2), (10,-2) and (0,-2), which run clockwise with Y up.
			double nx = -dy / Len2 * Dist, ny = dx / Len2 * Dist;		// linke Normale
			Path.moveTo(X[idx] + nx, Y[idx] + ny);
			Path.lineTo(X[nxt] + nx, Y[nxt] + ny);
			Path.lineTo(X[nxt] - nx, Y[nxt] - ny);
			Path.lineTo(X[idx] - nx, Y[idx] - ny);
			Path.closePath();
		}
	}

	// Kreis als Vieleck (Sehnenfehler höchstens Flatness), im Uhrzeigersinn (Y nach oben);
	// Vielecke statt Kurven halten die Vereinigung vieler Kreise schnell
	protected static void AddCircle(Path2D Path, double x, double y, double r)
	{
		if (r <= 0.0) return;
		// A chord spanning half-angle θ deviates r(1-cos θ) from the arc, so θ =
		// acos(1-Flatness/r) and Count = π/θ, clamped to 8..64. For r=1: acos(0.99)≈0.1415, giving
		// 22.2, so 23 vertices. For r=10 the count would be about 71, clamped to 64.
		// Math.max(-1.0, ...) keeps acos from returning NaN when r < Flatness/2.
		int Count = (int)Math.min(64, Math.max(8, Math.ceil(Math.PI / Math.acos(Math.max(-1.0, 1.0 - Flatness / r)))));
		Path.moveTo(x + r, y);
		for (int idx = 1; idx < Count; idx++)
			Path.lineTo(x + r * Math.cos(2 * Math.PI * idx / Count), y - r * Math.sin(2 * Math.PI * idx / Count));
		Path.closePath();
	}

	public boolean IsBuffered(CGeoShape Shape)
	{
		// Returns true as soon as any polygon, line or point carries a nonzero own buffer.
		for (Object Obj : Shape.Shapes) if (((CPolygon)Obj).Buffer != 0.0) return true;
		for (Object Obj : Shape.Lines) if (((CLine)Obj).Buffer != 0.0) return true;
		for (Object Obj : Shape.Points) if (((CPoint)Obj).Buffer != 0.0) return true;
		return false;
	}

	//===========================================================================
	// Flächen und Längen

	public double GetArea(CGeoShape Shape)
	{
		double Sum = 0.0;
		// Adds up the polygon areas one by one, so area where polygons overlap is counted once for
		// each polygon.
		for (Object Obj : Shape.Shapes) Sum += GetArea((CPolygon)Obj);
		return Sum;
	}

	// Außenring minus Löcher
	public double GetArea(CPolygon Poly)
	{
		// abs makes ring orientation irrelevant; hole areas are simply subtracted from the outer
		// ring's area.
		double Sum = Math.abs(SignedArea(Poly.ExternX, Poly.ExternY));
		if (Poly.InternX != null)
			for (int idx = 0; idx < Poly.InternX.length; idx++)
				Sum -= Math.abs(SignedArea(Poly.InternX[idx], Poly.InternY[idx]));
		return Sum;
	}

	// Gaußsche Trapezformel, relativ zum ersten Punkt gerechnet (große Koordinaten); > 0 = gegen den Uhrzeigersinn
	protected static double SignedArea(double[] X, double[] Y)
	{
		double Sum = 0.0;
		int Len = X.length;
		// Triangle fan from the first point. For (0,0),(1,0),(1,1),(0,1) the terms are 1 and 1,
		// giving an area of 1 (counterclockwise). A repeated closing point adds a zero term, so
		// rings with or without it give the same result.
		for (int idx = 1; idx + 1 < Len; idx++)
			Sum += (X[idx] - X[0]) * (Y[idx + 1] - Y[0]) - (X[idx + 1] - X[0]) * (Y[idx] - Y[0]);
		return Sum / 2.0;
	}

	public double GetLength(double[] X, double[] Y)
	{
		double Sum = 0.0;
		// Open polyline length; a ring's closing edge counts only if its first point is repeated
		// at the end.
		for (int idx = 1; idx < X.length; idx++)
			Sum += Math.hypot(X[idx] - X[idx - 1], Y[idx] - Y[idx - 1]);
		return Sum;
	}

	//===========================================================================
	// Area <-> Polygone

	public Area ShapesToArea(Vector Shapes)
	{
		// Even-Odd: Löcher fallen aus dem Außenring heraus
		Path2D.Double Path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		// With even-odd filling, each hole ring adds one boundary crossing, so holes end up
		// outside the filled area.
		for (Object Obj : Shapes)
		{
			CPolygon Poly = (CPolygon)Obj;
			Path.append(RingPath(Poly.ExternX, Poly.ExternY), false);
			if (Poly.InternX != null)
				for (int idx = 0; idx < Poly.InternX.length; idx++)
					Path.append(RingPath(Poly.InternX[idx], Poly.InternY[idx]), false);
		}
		return new Area(Path);
	}

	public Vector<CPolygon> AreaToShapes(Area Shape)
	{
		return AreaToPolygons(Shape, Flatness);
	}

	// Area mit Sehnenfehler Flat in Polygone einer Geometrie in EPSG_CRS
	public CGeoShape FlattenArea(Area Shape, double Flat)
	{
		CGeoShape Result = new CGeoShape(EPSG_CRS);
		for (CPolygon Poly : AreaToPolygons(Shape, Flat)) Result.Add(Poly);
		return Result;
	}

	protected Vector<CPolygon> AreaToPolygons(Area Shape, double Flat)
	{
		// geschlossene Ringe sammeln
		Vector<double[][]> Rings = new Vector<double[][]>();
		ArrayList<Double> Xs = new ArrayList<Double>(), Ys = new ArrayList<Double>();
		double[] Coords = new double[6];
		for (PathIterator It = Shape.getPathIterator(null, Flat); !It.isDone(); It.next())
		{
			int Type = It.currentSegment(Coords);
			// The flattening iterator yields only MOVETO, LINETO and CLOSE. MOVETO or CLOSE ends
			// the current ring; MOVETO's point then starts the next ring, while CLOSE adds no
			// point.
			if (Type == PathIterator.SEG_MOVETO || Type == PathIterator.SEG_CLOSE) EndRing(Rings, Xs, Ys);
			if (Type != PathIterator.SEG_CLOSE)
			{
				Xs.add(Coords[0]);
				Ys.add(Coords[1]);
			}
		}
		// Ends the last ring in case the path does not end with CLOSE.
		EndRing(Rings, Xs, Ys);

		// Außenringe haben den Umlaufsinn des größten Rings, Löcher den anderen
		int Count = Rings.size(), Max = 0;
		double[] Signed = new double[Count];
		for (int idx = 0; idx < Count; idx++)
			if (Math.abs(Signed[idx] = SignedArea(Rings.get(idx)[0], Rings.get(idx)[1])) > Math.abs(Signed[Max])) Max = idx;
		Vector<CPolygon> Result = new Vector<CPolygon>();
		Hashtable<Integer, Vector<double[][]>> Holes = new Hashtable<Integer, Vector<double[][]>>();
		for (int idx = 0; idx < Count; idx++)
			if (Signed[idx] * Signed[Max] > 0.0) Holes.put(idx, new Vector<double[][]>());
		// Loch zum kleinsten Außenring, der die meisten seiner Punkte enthält
		for (int idx = 0; idx < Count; idx++)
		{
			if (Signed[idx] * Signed[Max] >= 0.0) continue;
			int Owner = -1;
			// Of all outer rings holding most of the hole's points, the smallest wins. Example:
			// outer ring A has a hole, and inside it an island B with a hole of its own; that
			// inner hole is contained by both A and B, and goes to the smaller B.
			for (Integer Out : Holes.keySet())
				if ((Owner < 0 || Math.abs(Signed[Out]) < Math.abs(Signed[Owner])) && ContainsMost(Rings.get(Out), Rings.get(idx)))
					Owner = Out;
			// A hole with no containing outer ring is dropped.
			if (Owner >= 0) Holes.get(Owner).add(Rings.get(idx));
		}
		for (int idx = 0; idx < Count; idx++)
			if (Holes.containsKey(idx)) Result.add(MakePolygon(Rings.get(idx), Holes.get(idx)));
		return Result;
	}

	// offenen Ring abschließen (erster Punkt am Ende wiederholt), zu kurze verwerfen
	protected static void EndRing(Vector<double[][]> Rings, ArrayList<Double> Xs, ArrayList<Double> Ys)
	{
		if (Xs.size() >= 3)
		{
			// The first point is repeated at the end, so every stored ring ends where it starts.
			Xs.add(Xs.get(0));
			Ys.add(Ys.get(0));
			double[][] Ring = new double[2][Xs.size()];
			for (int idx = 0; idx < Xs.size(); idx++)
			{
				Ring[0][idx] = Xs.get(idx);
				Ring[1][idx] = Ys.get(idx);
			}
			Rings.add(Ring);
		}
		Xs.clear();
		Ys.clear();
	}

	protected boolean ContainsMost(double[][] Outer, double[][] Inner)
	{
		Path2D Path = RingPath(Outer[0], Outer[1]);
		// Len leaves out the repeated closing point. "Most" means more than half: with 4 vertices,
		// 3 inside gives 6 > 4 (true), while 2 inside gives 4 > 4 (false).
		int Hits = 0, Len = Inner[0].length - 1;
		for (int idx = 0; idx < Len; idx++)
			if (Path.contains(Inner[0][idx], Inner[1][idx])) Hits++;
		return 2 * Hits > Len;
	}

	protected static CPolygon MakePolygon(double[][] Ext, Vector<double[][]> Holes)
	{
		if (Holes.isEmpty()) return new CPolygon(Ext[0], Ext[1], MakeBox(Ext[0], Ext[1]));
		int Count = Holes.size();
		double[][] IntX = new double[Count][], IntY = new double[Count][];
		CRect[] IBoxes = new CRect[Count];
		for (int idx = 0; idx < Count; idx++)
		{
			IntX[idx] = Holes.get(idx)[0];
			IntY[idx] = Holes.get(idx)[1];
			IBoxes[idx] = MakeBox(IntX[idx], IntY[idx]);
		}
		return new CPolygon(Ext[0], Ext[1], IntX, IntY, IBoxes, MakeBox(Ext[0], Ext[1]));
	}

	protected static CRect MakeBox(double[] X, double[] Y)
	{
		// Starts from the first point, so X and Y must not be empty.
		CRect Box = new CRect(X[0], Y[0], X[0], Y[0]);
		for (int idx = 1; idx < X.length; idx++)
		{
			Box.Pt1X = Math.min(Box.Pt1X, X[idx]);
			Box.Pt1Y = Math.min(Box.Pt1Y, Y[idx]);
			Box.Pt2X = Math.max(Box.Pt2X, X[idx]);
			Box.Pt2Y = Math.max(Box.Pt2Y, Y[idx]);
		}
		return Box;
	}

	// Beschriftungspunkt: Mitte des breitesten Abschnitts der waagrechten Mittellinie der größten
	// Fläche, sonst mittlerer Stützpunkt der ersten Linie oder erster Punkt
	public CPoint GetShapesLabelPoint(CGeoShape Shape)
	{
		CPolygon Best = null;
		for (Object Obj : Shape.Shapes)
			if (Best == null || GetArea((CPolygon)Obj) > GetArea(Best)) Best = (CPolygon)Obj;
		if (Best != null)
		{
			CRect Box = MakeBox(Best.ExternX, Best.ExternY);
			// If no pair of crossings is found, the label falls back to the middle of the bounding
			// box on line MidY.
			double MidY = (Box.Pt1Y + Box.Pt2Y) / 2.0, PosX = (Box.Pt1X + Box.Pt2X) / 2.0, Width = -1.0;
			ArrayList<Double> Cross = new ArrayList<Double>();
			AddCrossings(Cross, Best.ExternX, Best.ExternY, MidY);
			if (Best.InternX != null)
				for (int idx = 0; idx < Best.InternX.length; idx++)
					AddCrossings(Cross, Best.InternX[idx], Best.InternY[idx], MidY);
			// Sorted crossings pair up into the inside intervals. Outer crossings at 0 and 10 plus
			// hole crossings at 3 and 5 give the intervals [0,3] and [5,10]; the wider one wins,
			// so PosX = 7.5.
			Collections.sort(Cross);
			for (int idx = 0; idx + 1 < Cross.size(); idx += 2)
				if (Cross.get(idx + 1) - Cross.get(idx) > Width)
				{
					Width = Cross.get(idx + 1) - Cross.get(idx);
					PosX = (Cross.get(idx + 1) + Cross.get(idx)) / 2.0;
				}
			return new CPoint(PosX, MidY);
		}
		if (Shape.Lines.size() > 0)
		{
			CLine Line = (CLine)Shape.Lines.get(0);
			// The middle vertex by index: for a two-point line, Mid is 1, which is the end point.
			int Mid = Line.PosX.length / 2;
			return new CPoint(Line.PosX[Mid], Line.PosY[Mid]);
		}
		if (Shape.Points.size() > 0)
		{
			CPoint Pt = (CPoint)Shape.Points.get(0);
			return new CPoint(Pt.PosX, Pt.PosY);
		}
		return null;
	}

	protected static void AddCrossings(ArrayList<Double> Cross, double[] X, double[] Y, double PosY)
	{
		int Len = X.length;
		for (int idx = 0; idx < Len; idx++)
		{
			int nxt = (idx + 1) % Len;
			// Treating Y == PosY as below counts each crossing once. It also ignores horizontal
			// edges, so the division below never has a zero denominator.
			if ((Y[idx] > PosY) != (Y[nxt] > PosY))
				Cross.add(X[idx] + (PosY - Y[idx]) * (X[nxt] - X[idx]) / (Y[nxt] - Y[idx]));
		}
	}

	// Schnittpunkt der Geraden durch (x1,y1)-(x2,y2) und (x3,y3)-(x4,y4); null wenn parallel
	public Point2D.Double IntersectLines(double x1, double y1, double x2, double y2,
										 double x3, double y3, double x4, double y4)
	{
		double Det = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		// Det is 0 for parallel lines, and also when either point pair coincides.
		if (Det == 0.0) return null;
		// t is the parameter along the first line; the lines are unbounded, so the point may lie
		// outside both segments.
		double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / Det;
		return new Point2D.Double(x1 + t * (x2 - x1), y1 + t * (y2 - y1));
	}

	//===========================================================================
	// Projektion ins Fenster

	// Punkte mit Trans abbilden und runden: {X[], Y[]}
	public int[][] WndProj(AffineTransform Trans, double[] X, double[] Y)
	{
		int Len = X.length;
		double[] Pts = new double[2 * Len];
		for (int idx = 0; idx < Len; idx++)
		{
			Pts[2 * idx] = X[idx];
			Pts[2 * idx + 1] = Y[idx];
		}
		// Transforms the interleaved x,y array in place.
		Trans.transform(Pts, 0, Pts, 0, Len);
		int[][] Proj = new int[2][Len];
		for (int idx = 0; idx < Len; idx++)
		{
			Proj[0][idx] = (int)Math.round(Pts[2 * idx]);
			Proj[1][idx] = (int)Math.round(Pts[2 * idx + 1]);
		}
		return Proj;
	}

	// Linienzug an Path anhängen: Fenster-X = (X-OrgX)*ScaleX, Fenster-Y = (OrgY-Y)*ScaleY (Org = links oben)
	public void WndProjPath(Path2D Path, boolean Close, double OrgX, double OrgY, double ScaleX, double ScaleY,
							double[] X, double[] Y)
	{
		if (X.length == 0) return;
		// Window Y grows downward, hence OrgY minus Y.
		Path.moveTo((X[0] - OrgX) * ScaleX, (OrgY - Y[0]) * ScaleY);
		for (int idx = 1; idx < X.length; idx++)
			Path.lineTo((X[idx] - OrgX) * ScaleX, (OrgY - Y[idx]) * ScaleY);
		if (Close) Path.closePath();
	}

	// geschlossener Ring in Geo-Koordinaten
	public Path2D RingPath(double[] X, double[] Y)
	{
		Path2D.Double Path = new Path2D.Double();
		// With origin 0 and ScaleY -1, (0-Y)*-1 gives Y back, so the path keeps geo coordinates
		// unchanged.
		WndProjPath(Path, true, 0.0, 0.0, 1.0, -1.0, X, Y);
		return Path;
	}

	//===========================================================================
	// GML lesen (Formen wie die WFS-Leser von CCtrlImage und MakeGeoGml)

	// Importdatei wählen; Flip.Text erhält "true", wenn die Achsen zu tauschen sind; null bei Abbruch
	public String GetFileName(CMainInterface Main, String LastFile, CStringBox Flip)
	{
		JFileChooser Chooser = new JFileChooser(LastFile);
		Chooser.setDialogTitle("Messungen importieren");
		Chooser.setFileFilter(new FileNameExtensionFilter("GML-Dateien (*.gml, *.xml)", "gml", "xml"));
		// Boolean.parseBoolean gives false for null or any text other than "true", so the checkbox
		// then starts unticked.
		JCheckBox FlipBox = new JCheckBox("Achsen tauschen (Y,X)", Boolean.parseBoolean(Flip.Text));
		Chooser.setAccessory(FlipBox);
		if (Chooser.showOpenDialog(Main.getToplevelFrame()) != JFileChooser.APPROVE_OPTION) return null;
		// Flip is only updated when the user confirms; on cancel it keeps its value.
		Flip.Text = String.valueOf(FlipBox.isSelected());
		return Chooser.getSelectedFile().getPath();
	}

	// Geometrie-Element lesen; EPSG aus dem ersten srsName darin, sonst EPSG_CRS
	public CGeoShape GetElementShape(Node Geometry, boolean FlipAxis)
	{
		int Epsg = FindEpsg(Geometry);
		CGeoShape Shape = new CGeoShape(Epsg > 0 ? Epsg : EPSG_CRS);
		ReadGeoGml(Shape, Geometry, FlipAxis);
		return Shape;
	}

	// "EPSG:31468" oder "urn:ogc:def:crs:EPSG::31468"; 0 ohne srsName
	protected static int FindEpsg(Node GmlNode)
	{
		if (GmlNode instanceof Element && ((Element)GmlNode).hasAttribute("srsName"))
		{
			String Srs = ((Element)GmlNode).getAttribute("srsName");
			// Takes the text after the last colon; if that is not a number, the search moves on to
			// the child nodes.
			try { return Integer.parseInt(Srs.substring(Srs.lastIndexOf(':') + 1)); }
			catch (NumberFormatException ex) { }
		}
		int Epsg = 0;
		// Depth-first search in document order; the first nonzero EPSG found ends it.
		for (Node Child = GmlNode.getFirstChild(); Child != null && Epsg == 0; Child = Child.getNextSibling())
			Epsg = FindEpsg(Child);
		return Epsg;
	}

	// Polygon, LineString/LineStringSegment und Point an Shape anhängen; Multi-, Member- und
	// Curve-Elemente werden durchlaufen, boundedBy übergangen
	public void ReadGeoGml(CGeoShape Shape, Node GmlNode, boolean FlipAxis)
	{
		String Name = LocalName(GmlNode);
		if (Name.equals("Polygon"))
		{
			double[][] Ext = null;
			Vector<double[][]> Holes = new Vector<double[][]>();
			for (Node Ring = GmlNode.getFirstChild(); Ring != null; Ring = Ring.getNextSibling())
			{
				double[][] Pos = GetPosList(Ring, FlipAxis);
				if (Pos == null) continue;
				String RingName = LocalName(Ring);
				// Any other child that has coordinates becomes a hole, for example interior or
				// innerBoundaryIs. Children without coordinates, such as whitespace text, give
				// null and are skipped.
				if (RingName.equals("exterior") || RingName.equals("outerBoundaryIs")) Ext = Pos;
				else Holes.add(Pos);
			}
			// A polygon without an exterior ring is ignored.
			if (Ext != null) Shape.Add(MakePolygon(Ext, Holes));
		}
		else if (Name.equals("LineString") || Name.equals("LineStringSegment"))
		{
			double[][] Pos = GetPosList(GmlNode, FlipAxis);
			if (Pos != null) Shape.Add(new CLine(Pos[0], Pos[1], MakeBox(Pos[0], Pos[1])));
		}
		else if (Name.equals("Point"))
		{
			double[][] Pos = GetPosList(GmlNode, FlipAxis);
			// Every coordinate pair becomes its own point.
			for (int idx = 0; Pos != null && idx < Pos[0].length; idx++)
				Shape.Add(new CPoint(Pos[0][idx], Pos[1][idx]));
		}
		else if (!Name.equals("boundedBy"))
			for (Node Child = GmlNode.getFirstChild(); Child != null; Child = Child.getNextSibling())
				ReadGeoGml(Shape, Child, FlipAxis);
	}

	// Koordinaten aller posList/pos/coordinates unter GmlNode als {X[], Y[]}; null ohne Paar
	protected static double[][] GetPosList(Node GmlNode, boolean FlipAxis)
	{
		StringBuilder Text = new StringBuilder();
		CollectPos(GmlNode, Text);
		// The text "1,2 3,4" from a coordinates element becomes the tokens 1 2 3 4, giving two
		// pairs. With an odd number of tokens, the last one is ignored. Empty text splits into a
		// single empty token, which gives Len 0 and null.
		String[] Tokens = Text.toString().trim().split("\\s+");
		int Len = Tokens.length / 2;
		if (Len == 0) return null;
		double[][] Pos = new double[2][Len];
		for (int idx = 0; idx < Len; idx++)
		{
			// With FlipAxis, the first value of each pair goes to Y and the second to X.
			Pos[FlipAxis ? 1 : 0][idx] = Double.parseDouble(Tokens[2 * idx]);
			Pos[FlipAxis ? 0 : 1][idx] = Double.parseDouble(Tokens[2 * idx + 1]);
		}
		return Pos;
	}

	protected static void CollectPos(Node GmlNode, StringBuilder Text)
	{
		String Name = LocalName(GmlNode);
		if (Name.equals("posList") || Name.equals("pos"))
			Text.append(' ').append(GmlNode.getTextContent());
		else if (Name.equals("coordinates"))
			Text.append(' ').append(GmlNode.getTextContent().replace(',', ' '));
		else
			for (Node Child = GmlNode.getFirstChild(); Child != null; Child = Child.getNextSibling())
				CollectPos(Child, Text);
	}

	protected static String LocalName(Node GmlNode)
	{
		String Name = GmlNode.getNodeName();
		// Without a colon, indexOf returns -1, so the whole name is kept.
		return Name.substring(Name.indexOf(':') + 1);
	}

	//===========================================================================
	// Geometrien der Ebenen, Fangpunkte, Ebenenauswahl

	// Geometrien (CGeoShape) aller Objekte der Abfrageebenen im Rechteck über die Sachdatenabfrage
	// des Containers; mit AlphaData kommt die Objektzeile (Index 2 = Geometrie) nach Objects.
	// Liefert die Fehlertexte der Dienste oder null.
	public String ReadGeometry(TreeLayerInfo QueryInfo, CRect Box, boolean AlphaData, Vector Shapes, Vector Objects)
	{
		String Error = null;
		// Each query service is read separately. A failing service adds its error text, separated
		// by a newline, and the remaining services are still read.
		for (Enumeration Svcs = QueryInfo.QueryServices.keys(); Svcs.hasMoreElements(); )
		{
			String Service = (String)Svcs.nextElement();
			ModFeatureInfo Info = new ModFeatureInfo(Service, (Hashtable)QueryInfo.QueryServices.get(Service), null, Box,
													 0, -1, Container.GetRecordLimit(Service));
			String SvcError = Container.ReadAlphaData(Info);
			if (SvcError != null)
				Error = (Error == null ? "" : Error + "\n") + SvcError;
			else if (Info.Result != null)
				for (Object[] Row : Info.Result)
					if (Row[2] instanceof CGeoShape && ((CGeoShape)Row[2]).BBox != null)
					{
						Shapes.add(Row[2]);
						if (AlphaData && Objects != null) Objects.add(Row);
					}
		}
		return Error;
	}

	// Stützpunkte im Fangrechteck, mit EdgeSnap auch Lotfußpunkte der Mitte auf den Kanten (Virtual)
	public Vector FindSnapPoints(CRect Snap, Vector Geometry, boolean EdgeSnap)
	{
		Vector Result = new Vector();
		if (Geometry == null) return Result;
		for (Object Obj : Geometry)
		{
			CGeoShape Shape = (CGeoShape)Obj;
			// Shapes without a BBox are not filtered out and are always searched.
			if (Shape.BBox != null && !Shape.BBox.Intersects(Snap)) continue;
			for (Object Part : Shape.Shapes)
			{
				CPolygon Poly = (CPolygon)Part;
				SnapPath(Result, Snap, Poly.ExternX, Poly.ExternY, EdgeSnap);
				if (Poly.InternX != null)
					for (int idx = 0; idx < Poly.InternX.length; idx++)
						SnapPath(Result, Snap, Poly.InternX[idx], Poly.InternY[idx], EdgeSnap);
			}
			for (Object Part : Shape.Lines)
				SnapPath(Result, Snap, ((CLine)Part).PosX, ((CLine)Part).PosY, EdgeSnap);
			for (Object Part : Shape.Points)
				SnapPath(Result, Snap, new double[] { ((CPoint)Part).PosX }, new double[] { ((CPoint)Part).PosY }, false);
		}
		return Result;
	}

	protected static void SnapPath(Vector Result, CRect Snap, double[] X, double[] Y, boolean EdgeSnap)
	{
		// The foot-point target is the centre of the snap rectangle.
		double TipX = (Snap.Pt1X + Snap.Pt2X) / 2.0, TipY = (Snap.Pt1Y + Snap.Pt2Y) / 2.0;
		for (int idx = 0; idx < X.length; idx++)
		{
			if (Inside(Snap, X[idx], Y[idx]))
				Result.add(new CPointRef(new CPoint(X[idx], Y[idx]), null, null, -1, -1.0, false));
			if (!EdgeSnap || idx == 0) continue;
			double dx = X[idx] - X[idx - 1], dy = Y[idx] - Y[idx - 1], Len2 = dx * dx + dy * dy;
			if (Len2 == 0.0) continue;
			// Projection parameter of the centre on the segment. For the segment (0,0)-(10,0) and
			// the centre (4,1): r = 40/100 = 0.4, so the foot is (4,0), and it is added only if it
			// lies inside Snap.
			double r = ((TipX - X[idx - 1]) * dx + (TipY - Y[idx - 1]) * dy) / Len2;
			// Endpunkte sind schon als Stützpunkte erfasst
			if (r > 0.0 && r < 1.0 && Inside(Snap, X[idx - 1] + r * dx, Y[idx - 1] + r * dy))
				Result.add(new CPointRef(new CPoint(X[idx - 1] + r * dx, Y[idx - 1] + r * dy), null, null, -1, -1.0, true));
		}
	}

	protected static boolean Inside(CRect Box, double x, double y)
	{
		// The inequalities are strict, so points exactly on the border do not count, and Pt1 must
		// be the lower-left corner.
		return Box.Pt1X < x && x < Box.Pt2X && Box.Pt1Y < y && y < Box.Pt2Y;
	}

	// Ebenenauswahl (modal): QueryLayers wählt aus den Abfrage-, sonst aus den Kartenebenen;
	// AllLayers aus allen vorhandenen, sonst aus den sichtbaren Ebenen. Selected ist vorgewählt.
	public CDlgLayerSet OnSelLayers(CMainInterface Main, Hashtable Selected, boolean QueryLayers, String Title, boolean AllLayers)
	{
		TreeLayerInfo Layers = AllLayers ? Main.getExistentLayers() : Main.getVisibleLayers();
		CDlgLayerSet Dlg = new CDlgLayerSet(Main, Title, QueryLayers ? Layers.QueryServices : Layers.MapServices,
											Selected, QueryLayers);
		// The dialog is modal, so this returns only after it is closed, and the caller can then
		// read the choice from Dlg.
		Dlg.setVisible(true);
		return Dlg;
	}
}
