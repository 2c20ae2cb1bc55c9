package ValdeTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;

import org.junit.Test;

// Umrechnung Geo <-> Fenster des Kartenausschnitts und Pixelgröße aus dpi
public class CImgInfoTest
{
	@Test
	public void GeoWindowRoundTrip()
	{
		CImgInfo Info = new CImgInfo(null, null, false);
		// 1000 x 1000 m auf 100 x 200 Pixel: 10 m je Pixel, die Höhe wird auf 2000 m erweitert
		Info.SetGeoPos(new CRect(1000.0, 1000.0, 0.0, 0.0), 100, 200);
		assertFalse(Info.IsImgValid());
		Info.SetImgSize(100, 200);
		assertTrue(Info.IsImgValid());

		assertEquals(10.0, Info.GetMapUnit().dX, 1e-9);
		CRect Map = Info.GetMapRect();
		assertEquals(0.0, Map.Pt1X, 1e-9);
		assertEquals(-500.0, Map.Pt1Y, 1e-9);
		assertEquals(1000.0, Map.Pt2X, 1e-9);
		assertEquals(1500.0, Map.Pt2Y, 1e-9);

		// Ursprung oben links, Y wächst nach unten
		assertEquals(0, Info.GeoXWnd(0.0));
		assertEquals(0, Info.GeoYWnd(1500.0));
		assertEquals(50, Info.GeoXWnd(500.0));
		assertEquals(100, Info.GeoYWnd(500.0));
		assertEquals(500.0, Info.WndXGeo(Info.GeoXWnd(500.0)), 1e-9);
		assertEquals(500.0, Info.WndYGeo(Info.GeoYWnd(500.0)), 1e-9);
		assertEquals(123.0, Info.WndXGeo(Info.GeoXWnd(123.0)), 5.0);	// höchstens ein halbes Pixel

		Point2D Wnd = Info.GetBaseTransform().transform(new Point2D.Double(500.0, 500.0), null);
		assertEquals(50.0, Wnd.getX(), 1e-9);
		assertEquals(100.0, Wnd.getY(), 1e-9);

		// Karte um 10 Pixel nach rechts und 5 nach unten gezogen: Ausschnitt wandert nach links/oben
		Info.RelocateMap(Map, 10, 5);
		assertEquals(-100.0, Map.Pt1X, 1e-9);
		assertEquals(1550.0, Map.Pt2Y, 1e-9);
	}

	@Test
	public void DpiAndPixelSize()
	{
		assertEquals(0.000254, CImgInfo.DpiToPixelSize(100.0), 1e-12);
		assertEquals(96.0, CImgInfo.PixelSizeToDpi(CImgInfo.DpiToPixelSize(96.0)), 1e-9);
	}
}
