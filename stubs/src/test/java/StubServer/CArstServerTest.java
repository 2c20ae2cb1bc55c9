package StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

import ValdeTo.CCtrlImage;
import ValdeTo.CGeoShape;
import ValdeTo.CGeoTrans;
import ValdeTo.CMainFrame;
import ValdeTo.CPolygon;

// pjson-Antwort des Arst-Stand-ins, gelesen von CCtrlImage.ReadGeoArstStd ("Objekt zoomen" per where=OBJECTID=2)
public class CArstServerTest
{
	// Bildsteuerung, deren GeoAlphaData den Stand-in direkt statt ueber den GeoProxy fragt
	static class CArstImage extends CCtrlImage
	{
		CArstImage(CMainFrame Frame)
		{
			super(Frame, new Properties());
		}

		@Override
		public InputStream GeoAlphaData(String GeoService, String GeoParam, String GeoPost)
		{
			return new ByteArrayInputStream(CArstServer.Call(GeoParam, new String[1]));
		}

		CGeoShape ReadGeo(String FldName, String UID)
		{
			return ReadGeoArstStd("ArstServer", "0", FldName, UID);
		}
	}

	@Test
	public void ReadGeoArstStdGetsPolygonWithHole() throws Exception
	{
		File Db = File.createTempFile("ris", ".sqlite");
		Db.deleteOnExit();
		try (Connection Conn = DriverManager.getConnection("jdbc:sqlite:" + Db); Statement Stmt = Conn.createStatement())
		{
			for (String Sql : new String(Files.readAllBytes(new File("stubs/data/10_ris.sql").toPath()), StandardCharsets.UTF_8).split(";\\s*\\n"))
				if (Sql.trim().length() > 0) Stmt.execute(Sql);
		}
		CMapServ.Db = Db;

		// Hauptfenster ohne Konstruktor (kein Fenster, kein Webdienst), nur mit internem System GK4
		Field Unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		Unsafe.setAccessible(true);
		Object U = Unsafe.get(null);
		CMainFrame Frame = (CMainFrame)U.getClass().getMethod("allocateInstance", Class.class).invoke(U, CMainFrame.class);
		Field Crs = CMainFrame.class.getDeclaredField("CRS_Intern");
		Crs.setAccessible(true);
		Crs.set(Frame, CGeoTrans.PCS_DHDN_GKK);

		CArstImage Image = new CArstImage(Frame);
		CGeoShape Shape = Image.ReadGeo("#OBJECTID", "2");
		assertEquals(1, Shape.Shapes.size());
		CPolygon Poly = Shape.Shapes.get(0);
		// Aussenring im Uhrzeigersinn, ein Loch
		assertArrayEquals(new double[] {4474500, 4474500, 4475800, 4475800, 4474500}, Poly.ExternX, 0.0);
		assertArrayEquals(new double[] {5333000, 5335500, 5335500, 5333000, 5333000}, Poly.ExternY, 0.0);
		assertEquals(1, Poly.InternX.length);
		assertArrayEquals(new double[] {5334000, 5334000, 5334500, 5334500, 5334000}, Poly.InternY[0], 0.0);

		// Name mit Umlaut als Textschluessel
		Poly = Image.ReadGeo("NAME", "Wasserschutzgebiet Altdorf-Süd").Shapes.get(0);
		assertEquals(4469500, Poly.BBox.Pt1X, 0.0);
		assertEquals(5331500, Poly.BBox.Pt2Y, 0.0);
	}
}
