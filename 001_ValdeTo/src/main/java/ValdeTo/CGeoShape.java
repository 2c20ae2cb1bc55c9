/*
 * Collects polygons, lines and points of one coordinate system and keeps one bounding box that
 * grows with each added element. Add sorts elements by type into the three lists; elements of any
 * other type are ignored and leave the box untouched.
 */
package ValdeTo;

import java.awt.geom.Area;
import java.util.Vector;

/**
 * Multi-Geometrie (Polygone, Linien, Punkte) in einem Koordinatensystem.
 */
public class CGeoShape
{
	public Vector<CPolygon> Shapes = new Vector<CPolygon>();
	public Vector<CLine> Lines = new Vector<CLine>();
	public Vector<CPoint> Points = new Vector<CPoint>();
	public CRect BBox = null;				// Gesamtrahmen, null solange leer
	public int EPSG_CRS;					// Koordinatensystem
	public double MapID = 0.0;				// Kartenstand des ShapeCache
	public Area ShapeCache = null;			// projizierte Fläche (Fensterkoordinaten)
	public Area BufferShape = null;			// Pufferfläche (Geokoordinaten)

	public CGeoShape(int EPSG_CRS)
	{
		this.EPSG_CRS = EPSG_CRS;
	}

	// Element (CPolygon, CLine oder CPoint) anhängen und Gesamtrahmen erweitern
	public void Add(Object Element)
	{
		// A null element matches none of the instanceof checks and is dropped without notice.
		if (Element instanceof CPolygon)
		{
			Shapes.add((CPolygon) Element);
			AddBox(((CPolygon) Element).BBox);
		}
		else if (Element instanceof CLine)
		{
			Lines.add((CLine) Element);
			AddBox(((CLine) Element).BBox);
		}
		else if (Element instanceof CPoint)
		{
			CPoint Pt = (CPoint) Element;
			Points.add(Pt);
			// A point adds a box of zero size; for example, point (5,7) adds (5,7)-(5,7).
			AddBox(new CRect(Pt.PosX, Pt.PosY, Pt.PosX, Pt.PosY));
		}
	}

	public boolean IsEmpty()
	{
		return (Shapes.isEmpty() && Lines.isEmpty() && Points.isEmpty());
	}

	private void AddBox(CRect Box)
	{
		if (Box == null)
			return;
		// The first box is copied instead of kept, because later widening writes into BBox and
		// would otherwise change the element's own box.
		if (BBox == null)
			BBox = new CRect(Box.Pt1X, Box.Pt1Y, Box.Pt2X, Box.Pt2Y);
		else
		{
			// Pt1 is taken as the minimum corner and Pt2 as the maximum; for example, BBox
			// (0,0)-(10,10) widened by Box (-2,3)-(4,12) gives (-2,0)-(10,12).
			if (Box.Pt1X < BBox.Pt1X) BBox.Pt1X = Box.Pt1X;
			if (Box.Pt1Y < BBox.Pt1Y) BBox.Pt1Y = Box.Pt1Y;
			if (Box.Pt2X > BBox.Pt2X) BBox.Pt2X = Box.Pt2X;
			if (Box.Pt2Y > BBox.Pt2Y) BBox.Pt2Y = Box.Pt2Y;
		}
	}
}
