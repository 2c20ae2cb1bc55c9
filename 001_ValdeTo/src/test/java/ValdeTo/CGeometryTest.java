/*
 * Checks CRect corner ordering, edge-inclusive overlap, the NaN state of an unset rectangle, and
 * how CGeoShape.Add grows its bounding box.
 */
package ValdeTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Geometrieregeln, auf die Kartenausschnitt, Messung und Abfragen bauen
public class CGeometryTest
{
	@Test
	public void NormalizeSwapsCornersInPlace()
	{
		// Both axes are given reversed; Normalize swaps them so that Pt1 holds the minima.
		CRect Rect = new CRect(10.0, 20.0, 0.0, 5.0);
		Rect.Normalize();
		assertEquals(0.0, Rect.Pt1X, 0.0);
		assertEquals(5.0, Rect.Pt1Y, 0.0);
		assertEquals(10.0, Rect.Pt2X, 0.0);
		assertEquals(20.0, Rect.Pt2Y, 0.0);
	}

	@Test
	public void IntersectsAndNaN()
	{
		CRect View = new CRect(0.0, 0.0, 100.0, 100.0);
		assertTrue(View.Intersects(new CRect(50.0, 50.0, 150.0, 150.0)));
		// A zero-size rectangle on the corner counts as a hit, so the edges are inclusive.
		assertTrue(View.Intersects(new CRect(100.0, 100.0, 100.0, 100.0)));	// Punkt auf dem Rand
		// Starting at x 101, one unit past the edge, there is no overlap.
		assertFalse(View.Intersects(new CRect(101.0, 0.0, 200.0, 100.0)));
		assertFalse(View.Intersects(new CRect(0.0, -50.0, 100.0, -1.0)));

		// The default constructor leaves the rectangle at least partly NaN, and Intersects with it
		// is false.
		CRect Unset = new CRect();
		assertTrue(Unset.IsPartialNaN());
		assertFalse(View.Intersects(Unset));
		View.SetNaN();
		assertTrue(View.IsPartialNaN());
	}

	@Test
	public void GeoShapeAddGrowsBBox()
	{
		CGeoShape Shape = new CGeoShape(25832);
		assertTrue(Shape.IsEmpty());
		CRect PolyBox = new CRect(0.0, 0.0, 10.0, 10.0);
		Shape.Add(new CPolygon(new double[] {0, 10, 10, 0}, new double[] {0, 0, 10, 10}, PolyBox));
		// The point at (-5, 20) extends the polygon's 0..10 box to x -5..10 and y 0..20.
		Shape.Add(new CPoint(-5.0, 20.0));
		assertFalse(Shape.IsEmpty());
		assertEquals(1, Shape.Shapes.size());
		assertEquals(1, Shape.Points.size());
		assertEquals(-5.0, Shape.BBox.Pt1X, 0.0);
		assertEquals(0.0, Shape.BBox.Pt1Y, 0.0);
		assertEquals(10.0, Shape.BBox.Pt2X, 0.0);
		assertEquals(20.0, Shape.BBox.Pt2Y, 0.0);
		assertEquals(10.0, PolyBox.Pt2Y, 0.0);		// Rahmen des Polygons bleibt unverändert
	}
}
