/*
 * Tests CBlender's area rules on rectangles shifted by X0/Y0: intersection with a slightly grown
 * origin area, positive and negative polygon buffers, line and point buffers, areas with holes,
 * and reading GML geometry. Each test object gets its own Blender. The Blender is built on an
 * IModuleContainer dynamic proxy that answers GetInternEPSG with 31468 and returns null for every
 * other method. Blend is the shared step: it intersects one polygon with a prepared Area and
 * measures the result.
 */
package ModBlend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import ValdeTo.CGeoShape;
import ValdeTo.CLine;
import ValdeTo.CPoint;
import ValdeTo.CPolygon;
import ValdeTo.CRect;
import ValdeTo.IModuleContainer;

/**
 * Regeln der Überschneidung (wie CMainFrame.CBlendThread), der Puffer und des GML-Imports an
 * erfundenen Formen im Gauß-Krüger-Bereich.
 */
public class CBlenderTest
{
	/**
	 * The offsets are added to every relative coordinate passed to Rect.
	 */
	static final double X0 = 4470000, Y0 = 5332000;
	/**
	 * The proxy's handler checks only the method name. Any call other than GetInternEPSG returns
	 * null.
	 */
	CBlender Blender = new CBlender((IModuleContainer)Proxy.newProxyInstance(getClass().getClassLoader(),
		new Class[] { IModuleContainer.class }, (p, m, a) -> m.getName().equals("GetInternEPSG") ? 31468 : null));

	/**
	 * Builds a closed five-point ring that starts and ends at (x1, y1) and runs up the x1 side
	 * first, with a matching box. For example, Rect(0,0,100,100) gives (X0,Y0), (X0,Y0+100),
	 * (X0+100,Y0+100), (X0+100,Y0), (X0,Y0).
	 */
	static CPolygon Rect(double x1, double y1, double x2, double y2)
	{
		return new CPolygon(new double[] { X0 + x1, X0 + x1, X0 + x2, X0 + x2, X0 + x1 },
			new double[] { Y0 + y1, Y0 + y2, Y0 + y2, Y0 + y1, Y0 + y1 }, new CRect(X0 + x1, Y0 + y1, X0 + x2, Y0 + y2));
	}

	// Schnittfläche eines Objekts mit der (gepufferten) Ursprungsfläche, 0 ohne Treffer
	double Blend(Area Orig, CPolygon Item)
	{
		Vector<CPolygon> Test = new Vector<CPolygon>();
		Test.add(Item);
		Area Cut = Blender.ShapesToArea(Test);
		// intersect changes Cut in place, so Orig stays unchanged for the next Blend call.
		Cut.intersect(Orig);
		CGeoShape Shape = new CGeoShape(31468);
		Shape.Shapes = Blender.AreaToShapes(Cut);
		return Blender.GetArea(Shape);
	}

	@Test
	public void IntersectAndBuffer()
	{
		CPolygon Origin = Rect(0, 0, 100, 100);
		Vector<CPolygon> Shapes = new Vector<CPolygon>();
		Shapes.add(Origin);
		CRect OriginBox = new CRect();
		// ungepuffert: nur der minimale Abstand 0.0002 des Blend-Threads
		Area Orig = Blender.MakeGeoBuffer(Shapes, null, null, OriginBox, 0.0002);
		assertEquals(X0 - 0.0002, OriginBox.Pt1X, 1e-6);
		assertEquals(Y0 + 100.0002, OriginBox.Pt2Y, 1e-6);
		// The overlap is x 50..100 by y 0..80, which is 4000; the 0.0002 growth adds about 0.026,
		// which fits within the tolerance.
		assertEquals(4000.0, Blend(Orig, Rect(50, 0, 150, 80)), 0.05);		// halb überlappend
		// A 3 m gap is far larger than 0.0002, so the intersection is empty and the area is
		// exactly 0.
		assertEquals(0.0, Blend(Orig, Rect(103, 0, 200, 100)), 0.0);		// 3 m daneben
		// Flurstück mit Loch: nur der Ring zählt
		CPolygon Holed = new CPolygon(Rect(-50, -50, 50, 50).ExternX, Rect(-50, -50, 50, 50).ExternY,
			new double[][] { Rect(-10, -10, 10, 10).ExternX }, new double[][] { Rect(-10, -10, 10, 10).ExternY },
			new CRect[] { null }, null);
		// The outer ring of 100 x 100 minus the 20 x 20 hole gives 9600.
		assertEquals(10000.0 - 400.0, Blender.GetArea(Holed), 1e-6);
		// Only the quadrant x,y 0..50 lies inside the origin: 2500 minus the hole's 10 x 10 part.
		assertEquals(2500.0 - 100.0, Blend(Orig, Holed), 0.05);

		// Puffer 5 m: das Nachbarstück 3 m daneben wird getroffen, die Fläche wächst
		Origin.Buffer = 5.0;
		CGeoShape OriginShape = new CGeoShape(31468);
		OriginShape.Add(Origin);
		// With Buffer 5 on its polygon, the shape counts as buffered.
		assertTrue(Blender.IsBuffered(OriginShape));
		// Shapes still holds Origin, so MakeGeoBuffer now sees Buffer 5. FlattenArea turns the
		// rounded result into a single polygon.
		CGeoShape Flat = Blender.FlattenArea(Blender.MakeGeoBuffer(Shapes, null, null, null, 0.0002), 0.1);
		assertEquals(1, Flat.Shapes.size());
		// The square is 10000, plus four 100 x 5 side strips, plus four quarter circles of radius
		// 5 that together make π·25; the tolerance covers flattening of the arcs.
		assertEquals(10000 + 4 * 500 + Math.PI * 25, Blender.GetArea(Flat), 1.0);
		Orig = Blender.ShapesToArea(Flat.Shapes);
		// The buffered edge now lies at x 105, and the neighbour starts at 103, so the strip is 2
		// m x 100 m.
		assertEquals(2 * 100, Blend(Orig, Rect(103, 0, 200, 100)), 0.5);
		// negativer Puffer verkleinert die Fläche
		Origin.Buffer = -10.0;
		// A buffer of -10 pulls each side in by 10, leaving 80 x 80.
		assertEquals(6400.0, Blender.GetArea(Blender.FlattenArea(Blender.MakeGeoBuffer(Shapes, null, null, null), 0.1)), 0.01);
	}

	@Test
	public void BufferLinesAndPoints()
	{
		CLine Line = new CLine(new double[] { X0, X0 + 100 }, new double[] { Y0, Y0 }, null);
		CPoint Point = new CPoint(X0 + 500, Y0);
		Vector<CLine> Lines = new Vector<CLine>();
		Lines.add(Line);
		Vector<CPoint> Points = new Vector<CPoint>();
		Points.add(Point);
		// ohne Abstand keine Fläche
		assertTrue(Blender.MakeGeoBuffer(null, Lines, Points, null).isEmpty());
		Line.Buffer = 2.0;
		Point.Buffer = 1.0;
		CGeoShape Buf = Blender.FlattenArea(Blender.MakeGeoBuffer(null, Lines, Points, null), 0.01);
		// The line's area ends at X0+102 and the point's circle starts at X0+499, so they stay two
		// separate shapes.
		assertEquals(2, Buf.Shapes.size());
		// The line gives 100 x 4 plus two half circles of radius 2 (π·4); the point gives a circle
		// of radius 1 (π).
		assertEquals(400 + Math.PI * 4 + Math.PI, Blender.GetArea(Buf), 0.2);
		// ohne eigenen Abstand gilt der Mindestabstand (Linientreffer im Blend-Thread)
		Line.Buffer = 0.0;
		Area Thin = Blender.MakeGeoBuffer(null, Lines, null, null, 0.0000002);
		assertTrue(Thin.contains(X0 + 50, Y0));
		// Linie am Rand der Ursprungsfläche trifft, 3 m daneben nicht
		Vector<CPolygon> Origin = new Vector<CPolygon>();
		Origin.add(Rect(0, 3, 100, 100));
		// The clone keeps Thin intact for the second check.
		Area Miss = (Area)Thin.clone();
		Miss.intersect(Blender.MakeGeoBuffer(Origin, null, null, null, 0.0002));
		assertTrue(Miss.isEmpty());
		// The new origin starts at y 0, so the line runs along its lower edge.
		Origin.set(0, Rect(0, 0, 100, 100));
		Thin.intersect(Blender.MakeGeoBuffer(Origin, null, null, null, 0.0002));
		assertFalse(Thin.isEmpty());
	}

	@Test
	public void ReadExportedGml() throws Exception
	{
		// Form von CCtrlImage.SaveMeasures (MakeGeoGml mit boundedBy), Achsen getauscht (Y X)
		String Gml = "<GeoElement xmlns:gml='http://www.opengis.net/gml'><Description>Test</Description><Geometry>"
			+ "<gml:boundedBy><gml:Envelope srsName='urn:ogc:def:crs:EPSG::25832'><gml:lowerCorner>1 2</gml:lowerCorner></gml:Envelope></gml:boundedBy>"
			+ "<gml:MultiSurface><gml:surfaceMember><gml:Polygon>"
			+ "<gml:exterior><gml:LinearRing><gml:posList>0 0 10 0 10 10 0 10 0 0</gml:posList></gml:LinearRing></gml:exterior>"
			+ "<gml:interior><gml:LinearRing><gml:posList>2 2 4 2 4 4 2 4 2 2</gml:posList></gml:LinearRing></gml:interior>"
			+ "</gml:Polygon></gml:surfaceMember></gml:MultiSurface>"
			+ "<gml:MultiCurve><gml:curveMember><gml:LineString><gml:posList>5 1 6 1 7 3</gml:posList></gml:LineString></gml:curveMember></gml:MultiCurve>"
			+ "<gml:MultiPoint><gml:pointMember><gml:Point><gml:pos>20 30</gml:pos></gml:Point></gml:pointMember></gml:MultiPoint>"
			+ "</Geometry></GeoElement>";
		// The default factory is not namespace-aware, so the unprefixed name "Geometry" finds the
		// element.
		Document Doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(Gml.getBytes("UTF-8")));
		// With true, each coordinate pair is read as Y then X, as the line string and point checks
		// below show.
		CGeoShape Shape = Blender.GetElementShape(Doc.getElementsByTagName("Geometry").item(0), true);
		// The CRS is taken from the srsName of the boundedBy envelope.
		assertEquals(25832, Shape.EPSG_CRS);
		// The 10 x 10 ring minus the 2 x 2 hole is 96; swapping the axes does not change either
		// area.
		assertEquals(100.0 - 4.0, Blender.GetArea(Shape), 1e-9);
		assertEquals(1, Shape.Lines.size());
		assertEquals(3.0, Shape.Lines.get(0).PosX[2], 0.0);			// getauscht: X aus dem zweiten Wert
		// After the swap, the points are (1,5), (1,6), (3,7): segment lengths 1 and √(2²+1²).
		assertEquals(1.0 + Math.sqrt(5), Blender.GetLength(Shape.Lines.get(0).PosX, Shape.Lines.get(0).PosY), 1e-9);
		assertEquals(30.0, Shape.Points.get(0).PosX, 0.0);
		assertEquals(1, Shape.Points.size());
	}
}
