/*
 * Checks, in the running program, what the container interface offers to modules: loading modules
 * from a properties file, local SpatiaLite layers, feature queries, map control, layers, pins,
 * tools and listeners, selection and raw service data, coordinate transformation, user data and
 * SQL. Init starts the program once and waits up to about 10 s for the first map image. All tests
 * share F and Mod and put back what they change: files, extent, visibility, listeners, tables.
 * Many results arrive asynchronously, so tests poll the selection or the map rectangle in 100 ms
 * steps.
 */
package ValdeTo;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sqlite.SQLiteConfig;

import IxsaLix.CIxsaLix;
import SqlSet.SetBox;
import TalveLin.CLocaLib;

/** Was der Container (CMainInterface) den Modulen bietet, dazu ModAlb, im laufenden Programm. */
public class CModuleJobsTest
{
	static CMainFrame F;
	static CMainInterface Mod;

	@BeforeClass
	public static void Init() throws Exception
	{
		F = CTestStart.Start();
		Mod = F.GetMainInterface();
		// Polls at most 100 times, 100 ms apart; after that the tests run even without an image.
		for (int i = 0; i < 100 && !Mod.getImgInfo().IsImgValid(); i++) Thread.sleep(100);	// erstes Kartenbild
	}

	// wartet, bis die Kartenmitte bei X,Y liegt (auf 5 m)
	static void Center(double X, double Y) throws Exception
	{
		// R is assigned inside the condition, so it is set when the loop falls through to fail.
		CRect R = null;
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			if (Math.abs((R = Mod.getImgInfo().GetMapRect()).Pt1X + R.Pt2X - 2 * X) < 10 && Math.abs(R.Pt1Y + R.Pt2Y - 2 * Y) < 10) return;
		fail("Mitte " + (R.Pt1X + R.Pt2X) / 2 + "," + (R.Pt1Y + R.Pt2Y) / 2);
	}

	@Test
	public void LoadModulesByWeightFilterAndQueryTags() throws Exception
	{
		// eigene modules.properties in der Code-Basis des Programms; Id = Startparameter
		Path Cfg = new File(new java.net.URI(F.GetCodeBase() + "modules.properties")).toPath();
		// The original file is kept, so finally can write it back even when LoadModules throws.
		byte[] Org = Files.readAllBytes(Cfg);
		// A (weight 1) and B (weight 2) both claim Q1 and F1. B also claims F2, written after a
		// space, and Q2. C has the highest weight but names a start parameter the program lacks.
		Files.write(Cfg, ("Module.A.Class=FenroDor.CFenroDor\nModule.A.Id=FenroDor\nModule.A.Weight=1\nModule.A.Filter=F1\nModule.A.Query=Q1\n" +
			"Module.B.Class=IxsaLix.CIxsaLix\nModule.B.Id=IxsaLix\nModule.B.Weight=2\nModule.B.Filter=F1, F2\nModule.B.Query=Q1,Q2\n" +
			"Module.C.Class=FenroDor.CFenroDor\nModule.C.Id=Fehlt\nModule.C.Weight=9\nModule.C.Query=Q2\n").getBytes());
		Field Cipher = CMainFrame.class.getDeclaredField("MainCipher");
		Cipher.setAccessible(true);
		// The extension menu goes in at index 4, so four empty menus come first.
		CMainMenu Bar = new CMainMenu(F);	// "Erweiterung" kommt an Stelle 4
		for (int i = 0; i < 4; i++) Bar.add(new JMenu());
		// A fresh container with the frame's private cipher, read by reflection, loads the modules
		// without touching Mod.
		CMainInterface Fresh = new CMainInterface(F, Bar, (Crypto.Cipher) Cipher.get(F));
		try
		{
			Fresh.LoadModules();
		}
		finally
		{
			Files.write(Cfg, Org);
		}
		assertTrue(Fresh.GetSelectionModule("Q1") instanceof CIxsaLix);	// höheres Gewicht gewinnt
		// Q2 goes to B although C weighs 9, because C's Id is not a start parameter; Environment
		// shows getParameter returns null for it.
		assertSame(Fresh.GetSelectionModule("Q1"), Fresh.GetSelectionModule("Q2"));	// C ohne Startparameter
		assertSame(Fresh.GetSelectionModule("Q1"), Fresh.GetFilterModule("F1"));
		assertSame(Fresh.GetSelectionModule("Q1"), Fresh.GetFilterModule("F2"));
		// A lost every tag to B, so its Id no longer yields a module.
		assertNull(Fresh.getExternModule("FenroDor"));	// ohne Query-Tag nicht mehr erreichbar
	}

	@Test
	public void LocalLayerEngine() throws Exception
	{
		// SpatiaLite-Datei und Verbindung !jm wie nach dem Einbinden
		CLocaLib Lib = F.MainExtension.GetLocaLib();	// von InitLocaLayer für TalveLin gebaut
		// A fresh temporary directory holds the SpatiaLite file that serves as the local layer.
		File Db = new File(Files.createTempDirectory("jm").toFile(), "jm.sqlite");
		SQLiteConfig Ext = new SQLiteConfig();
		Ext.enableLoadExtension(true);
		try (Connection C = DriverManager.getConnection("jdbc:sqlite:" + Db, Ext.toProperties()); Statement S = C.createStatement())
		{
			S.execute("select load_extension('mod_spatialite')");
			S.execute("select InitSpatialMetadata(1)");
			S.execute("create table teiche (id integer primary key, name text)");
			S.execute("select AddGeometryColumn('teiche', 'geom', 31468, 'POLYGON', 'XY')");
			// One 1000 × 1000 m square, stored in EPSG 31468 like the map.
			S.execute("insert into teiche (name, geom) values ('Weiher', GeomFromText('POLYGON((4470000 5331000, 4471000 5331000, 4471000 5332000, 4470000 5332000, 4470000 5331000))', 31468))");
			S.execute("select CreateSpatialIndex('teiche', 'geom')");
		}
		Properties Conn = new Properties();
		Conn.setProperty("GeoPath", Db.getPath());
		Conn.setProperty("SvcName", "jm");
		Field Props = CLocaLib.class.getDeclaredField("LocaPropsMan");
		Props.setAccessible(true);
		// SaveProps is expected to return null here; the connection is saved under the service
		// name jm.
		assertNull(((TalveLin.LocaPropsManager) Props.get(Lib)).SaveProps(Conn));
		// Both private entry builders are called by reflection, with the same file path and their
		// own second argument.
		for (String[] Entry : new String[][] {{"MakeGucInfoEntry", "teiche"}, {"MakeGucSqlEntry", "0"}})
		{
			Method Make = CLocaLib.class.getDeclaredMethod(Entry[0], String.class, String.class);
			Make.setAccessible(true);
			Make.invoke(Lib, Db.getPath(), Entry[1]);
		}
		try
		{
			// The container reaches the connection under the name !jm, with the leading mark.
			try (ResultSet Rs = Mod.GetLocalDbConn("!jm").createStatement().executeQuery("select count(*) from teiche"))
			{
				assertEquals(1, Rs.getInt(1));
			}
			CRect Box = new CRect(4469000, 5330000, 4472000, 5333000);
			// The 30 × 30 image spans 3000 m, so pixel (15,15) lies at 4470500, 5331500, inside
			// the square, and must not be zero.
			assertNotEquals(0, ((java.awt.image.BufferedImage) F.MainExtension.GetLocaMapImage("jm", "teiche", 30, 30, Box)).getRGB(15, 15));

			// Abfrage über den Container wie ein Modul; Geometrie des Treffers
			TreeLayerInfo Query = new TreeLayerInfo();
			Query.AddQueryLayer(F.MainExtension.MakeLocaLayerInfo(F.MainExtension.GetLocaGeomTable(Db.getPath()), 0, "jm"));
			Mod.StartFeatureQuery(Query, Box, null);
			Object[] Row = null;
			// Polls for up to about 5 s until the query has produced a selected row.
			for (int i = 0; i < 50 && Row == null; i++, Thread.sleep(100))
				Row = Mod.getSelectedFeature();
			assertEquals("!jm", Row[3]);
			// Fields 7 and 8 of the result row are passed on, so the geometry is read for the hit
			// itself; its east edge is 4471000.
			CGeoShape Geo = Mod.ReadGeometry("!jm", "teiche", null, null, (String) Row[7], (String) Row[8]);
			assertEquals(4471000, Geo.BBox.Pt2X, 0.001);
			SwingUtilities.invokeAndWait(F::ClearFeatures);
		}
		finally
		{
			// Runs even after a failed check, so the next run does not find the service file
			// already in place.
			new File(F.MainExtension.BasePath, "!jm.properties").delete();
		}
	}

	@Test
	public void StdModuleServesOwnInfoDefault() throws Exception
	{
		// The StdServer module is the map control itself and gives no menu.
		IExternModule Std = F.GetSelectionModule("StdServer");	// InfoDefault fehlt: StdServer nennt sich selbst
		assertTrue(Std instanceof CCtrlImage);
		assertNull(Std.getMenu());
		TreeLayerInfo Query = new TreeLayerInfo();
		Query.AddQueryLayer(Mod.getLayerInfo("StdServer", "rosa"));
		// Clears first, so an older row cannot pass the wait below.
		SwingUtilities.invokeAndWait(F::ClearFeatures);	// keine Zeile einer früheren Abfrage
		Mod.StartFeatureQuery(Query, new CRect(4469500, 5330800, 4469600, 5330900), null);
		Object[] Row = null;
		// Polls for up to about 15 s until the selected row names the layer rosa in field 5.
		for (int i = 0; i < 150 && (Row == null || !"rosa".equals(Row[5])); i++, Thread.sleep(100))
			Row = Mod.getSelectedFeature();
		assertTrue(Row != null && "rosa".equals(Row[5]));
		Object[] Sel = Row;
		Window[] Dlg = new Window[1];
		// nicht auf den EDT warten: ohne ID käme ein modales Meldungsfenster
		SwingUtilities.invokeLater(() -> Dlg[0] = Std.onShowDetails(Sel));
		for (int i = 0; i < 100 && Dlg[0] == null; i++) Thread.sleep(100);
		// The returned dialog and any window holding an option pane are disposed, and the
		// selection is cleared before the check below, so a failing check leaves no windows open.
		SwingUtilities.invokeAndWait(() -> { for (Window W : Window.getWindows())
			if (W == Dlg[0] || CTestStart.Find(W, javax.swing.JOptionPane.class, C -> true) != null) W.dispose();
			F.ClearFeatures(); });
		assertTrue(Dlg[0] instanceof CDlgRosa);
	}

	@Test
	public void Environment() throws Exception
	{
		// An empty string means a start parameter without value; null means no such parameter.
		assertEquals("", Mod.getParameter("FenroDor"));
		assertNull(Mod.getParameter("Fehlt"));
		assertTrue(Mod.getWebServiceUrl().startsWith("http://127.0.0.1:"));
		assertEquals("31468", Mod.GetBasisInfo().get("GeoEPSG"));
		assertEquals("ArstServer:kataster", Mod.getAliasName("FLUR"));
		assertEquals(1, Mod.getGeoServiceType("StdServer"));
		assertEquals(2, Mod.getGeoServiceType("ArstServer"));
		assertEquals("Landkreis Musterland", Mod.getGeoServiceProperty("StdServer", "Area_Name"));
		assertTrue(Mod.getExternModule("IxsaLix") instanceof CIxsaLix);
		assertSame(F, Mod.getToplevelFrame());
	}

	@Test
	public void MapControl() throws Exception
	{
		CRect Org = Mod.getImgInfo().GetMapRect();
		// 4000 × 4000 m centred on 4470000, 5332000.
		Mod.updateImage(4468000, 5330000, 4472000, 5334000);
		Center(4470000, 5332000);
		Mod.zoomToObjects("StdServer:gemeinden", null, 4469000, 5335000, 4469100, 5335100);	// Hülle von Seefeld
		Center(4470000, 5336000);
		// The zoom target is 1000 m wide, and with the border the extent must be at least twice
		// that.
		Mod.AreaZoom(new CRect(4469000, 5331000, 4470000, 5332000), true, null);
		Center(4469500, 5331500);
		CRect R = Mod.getImgInfo().GetMapRect();
		assertTrue(R.Pt2X - R.Pt1X >= 2000);	// mit Rand: doppelte Ausdehnung
		// The window pixel is taken from the current image before centring, so centring on it must
		// keep the centre at this point.
		Point Px = new Point(Mod.getImgInfo().GeoXWnd(4470000), Mod.getImgInfo().GeoYWnd(5332000));
		SwingUtilities.invokeAndWait(() -> Mod.CenterMapPt(Px));
		Center(4470000, 5332000);
		assertNull(Mod.getRectangleCoords());	// kein Markierungsrechteck
		// Puts back the extent read at the start.
		Mod.updateImage(Org.Pt1X, Org.Pt1Y, Org.Pt2X, Org.Pt2Y);
	}

	@Test
	public void Layers() throws Exception
	{
		assertEquals("Bergbau", Mod.getLayerInfo("StdServer", "bergbau").Text);
		assertTrue(Mod.isLayerExistent("StdServer", "tk25"));
		assertFalse(Mod.isLayerExistent("StdServer", "kreis"));	// Condition [berg
		assertFalse(Mod.isLayerVisible("StdServer", "tk25"));
		assertTrue(Mod.getExistentLayers().MapLayerCount > Mod.getVisibleLayers().MapLayerCount);
		// Called on the event thread, the change takes effect.
		SwingUtilities.invokeAndWait(() -> Mod.setLayerVisible("StdServer", "tk25", true));
		assertTrue(Mod.isLayerVisible("StdServer", "tk25"));
		// Called from the test thread, the layer stays visible.
		Mod.setLayerVisible("StdServer", "tk25", false);	// nur gemeldet
		assertTrue(Mod.isLayerVisible("StdServer", "tk25"));
		// Hides the layer again through the frame.
		SwingUtilities.invokeAndWait(() -> F.SetLayerVisibility("StdServer:tk25", false));
	}

	@Test
	public void Pins() throws Exception
	{
		IExternModule Grk = Mod.getExternModule("FenroDor");
		CPinInfo Pin = new CPinInfo(Mod.getMapComponent(), Grk, null, 0, 0, 4470000, 5332000, "T", null);
		assertTrue(Mod.addPin(Pin));
		// The same pin cannot be added twice.
		assertFalse(Mod.addPin(Pin));
		// The count of pins changed is returned: one.
		assertEquals(1, Mod.setVisibleModulePins(Grk, false));
		assertFalse(Pin.Visible);
		assertTrue(Mod.removePin(Pin));
		// Nothing is left for the module after removePin, so 0 is returned.
		assertEquals(0, Mod.removeModulePins(Grk));
	}

	@Test
	public void ToolsAndEvents() throws Exception
	{
		List<String> Seen = new ArrayList<>();
		IExternTool Tool = new IExternTool()
		{
			public String getToolID() { return "JmTool"; }
			public java.awt.Cursor getToolCursor() { return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR); }
			public void onKeyTyped(java.awt.event.KeyEvent e) { }
			// Receives the ID of the tool that replaces this one; the check below expects the
			// original tool's ID.
			public void setDeselected(String NewID) { Seen.add("ab:" + NewID); }
		};
		IExternTool Org = Mod.getActiveTool();
		MapPaintEventListener Paint = e -> Seen.add("Zeichnen");
		MapSectorChangeEventListener Sector = e -> Seen.add("Ausschnitt");
		ContainerExitEventListener Exit = e -> Seen.add("Ende");
		CRect R = Mod.getImgInfo().GetMapRect();
		SwingUtilities.invokeAndWait(() -> { Mod.setActiveTool(Tool);
			Mod.addMapPaintEventListener(Paint); Mod.addMapSectorChangeEventListener(Sector); Mod.addContainerExitEventListener(Exit); });
		assertSame(Tool, Mod.getActiveTool());
		java.awt.Component Pane = ((javax.swing.JComponent) F.GetMapComponent()).getComponent(0);
		// While the map is being drawn the cursor is replaced, so it is set again until the tool's
		// cursor shows.
		for (int i = 0; i < 50 && Pane.getCursor() != Tool.getToolCursor(); i++, Thread.sleep(100))
			SwingUtilities.invokeAndWait(() -> Mod.updateCursor(Tool));	// während des Kartenaufbaus: Sanduhr
		assertEquals(Tool.getToolCursor(), Pane.getCursor());
		// Shifting the extent 100 m east sends both a paint event and a sector-change event.
		Mod.updateImage(R.Pt1X + 100, R.Pt1Y, R.Pt2X + 100, R.Pt2Y);
		for (int i = 0; i < 50 && !(Seen.contains("Zeichnen") && Seen.contains("Ausschnitt")); i++) Thread.sleep(100);
		Mod.NotifyExitListeners();
		SwingUtilities.invokeAndWait(() -> { Mod.setActiveTool(Org); Mod.removeMapPaintEventListener(Paint);
			Mod.removeMapSectorChangeEventListener(Sector); Mod.removeContainerExitEventListener(Exit); });
		// The listener is already removed, so only the first call adds an entry and the count
		// below stays 1.
		Mod.NotifyExitListeners();
		assertTrue(Seen.toString(), Seen.containsAll(List.of("Zeichnen", "Ausschnitt", "Ende", "ab:" + Org.getToolID())));
		assertEquals(1, Seen.stream().filter("Ende"::equals).count());
		// Puts back the extent read at the start.
		Mod.updateImage(R.Pt1X, R.Pt1Y, R.Pt2X, R.Pt2Y);
	}

	@Test
	public void SelectionAndData() throws Exception
	{
		// A 12-field result row: attribute pairs in field 0, type name in field 1, key and label
		// in fields 10 and 11.
		Object[] Row = new Object[12];
		Row[0] = new Object[][] {{"GKZ", "162003"}, {"NAME", "Seefeld"}};
		Row[1] = "ms:gemeinden";
		Row[10] = "162003";
		Row[11] = "Seefeld";
		Mod.modifySelection("StdServer", "gemeinden", true, "#GKZ", new Object[][] {Row}, 1);
		Object[] Sel = null;
		// The selection is set asynchronously and polled for up to about 5 s; fields 5 and 3 carry
		// layer and service.
		for (int i = 0; i < 50 && Sel == null; i++, Thread.sleep(100))
			Sel = Mod.getSelectedFeature();
		assertEquals("gemeinden", Sel[5]);
		assertEquals("StdServer", Sel[3]);
		SwingUtilities.invokeAndWait(F::ClearFeatures);

		JDialog Detail = new JDialog(F, "Detail");
		// Registering the window also makes it visible.
		SwingUtilities.invokeAndWait(() -> Mod.registerAdditionalDetailWindow(Detail));
		assertTrue(Detail.isVisible());
		SwingUtilities.invokeAndWait(Detail::dispose);

		// Rohdaten des GeoProxy (Xml2Dom)
		org.w3c.dom.Document Doc = Mod.Xml2Dom(Mod.GeoAlphaData("StdServer",
			"version=1.1.0&service=wfs&request=DescribeFeatureType&TypeName=ms:bergbau", null));
		assertEquals("BB_NUMMER", javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate("//*[@name='BB_NUMMER']/@name", Doc));
	}

	@Test
	public void TransformAndGml() throws Exception
	{
		CGeoShape Gk = new CGeoShape(31468);
		Gk.Add(new CPoint(4470000, 5336000));
		CGeoShape Utm = Mod.TransformCRS(Gk, 25832, true);
		CPoint P = (CPoint) Utm.Points.get(0);
		// After transforming to EPSG 25832 the easting must fall in 600000–800000 and the northing
		// within 10 km of its old value.
		assertTrue(P.PosX + "," + P.PosY, P.PosX > 600000 && P.PosX < 800000 && Math.abs(P.PosY - 5336000) < 10000);
		CPoint Back = (CPoint) Mod.TransformCRS(Utm, 31468, true).Points.get(0);
		// The round trip back to 31468 must agree to 1 cm.
		assertEquals(4470000, Back.PosX, 0.01);
		assertEquals(5336000, Back.PosY, 0.01);
		org.w3c.dom.Document Gml = Mod.MakeGeoGml(Gk, 3, false, true);
		assertTrue(Gml.getDocumentElement().getTextContent().contains("4470000"));
	}

	// ALB-Eigentümer zweier Flurstücke über den Knopf, den ModAlb der Ergebnisliste gibt
	@Test
	public void AlbEigentuemer() throws Exception
	{
		TreeLayerInfo Query = new TreeLayerInfo();
		Query.AddQueryLayer(Mod.getLayerInfo("StdServer", "flurstuecke"));
		// A small box that must hit exactly two parcels.
		Mod.StartFeatureQuery(Query, new CRect(4470120, 5332120, 4470280, 5332160), null);
		Field Fld = CMainFrame.class.getDeclaredField("CtrlFeatureInfo");
		Fld.setAccessible(true);
		CCtrlFeatureInfo Info = (CCtrlFeatureInfo) Fld.get(F);
		// The result list is private and read by reflection. The button is found by the start of
		// its tooltip.
		javax.swing.AbstractButton B = CTestStart.Find(Info, javax.swing.AbstractButton.class,
			C -> C.getToolTipText() != null && C.getToolTipText().startsWith("ALB Eigentümerabfrage"));
		// Waits for two rows and an enabled button before clicking.
		CTestStart.Until(() -> CTestStart.Find(Info, CTableView.class, C -> true).getRowCount() == 2 && B.isVisible() && B.isEnabled());
		// The click opens a modal option pane, so it is queued; Wfind then waits for the pane.
		CTestStart.Later(B::doClick);
		javax.swing.JOptionPane O = CTestStart.Wfind(javax.swing.JOptionPane.class);
		javax.swing.JTable T = CTestStart.Find(O, javax.swing.JTable.class, C -> true);
		String Text = "";
		for (int r = 0; r < T.getRowCount(); r++)
			for (int c = 0; c < T.getColumnCount(); c++) Text += T.getValueAt(r, c) + ";";
		// Closes the pane through its value and clears the selection before the check, so a
		// failing check leaves nothing open.
		CTestStart.Edt(() -> { O.setValue(javax.swing.JOptionPane.OK_OPTION); F.ClearFeatures(); });
		assertTrue(Text, Text.contains("Huber, Maria") && Text.contains("Gemeinde Altdorf") && !Text.contains("Maier"));
	}

	@Test
	public void SecurityAndUserProperties() throws Exception
	{
		assertEquals("gast", Mod.getUsername());
		assertEquals("gast", Mod.getPassword());
		// Group names are wrapped in commas, so a contains check matches only a whole group.
		assertTrue(Mod.getUsergroups().contains(",gast,"));
		assertFalse(Mod.CheckUserRight("Kann sich über die Regeln hinwegsetzen"));
		// The right is configured but not granted to this user.
		assertTrue(Mod.IsConfiguredRight("Kann sich über die Regeln hinwegsetzen"));
		assertEquals("", Mod.GetUserRights());
		assertNull(Mod.SaveUserProperties("JmTest", new String[] {"A", "B"}, new String[] {"1", "zwei"}));
		// Values come back in the order of the requested keys, not the order in which they were
		// saved.
		assertArrayEquals(new String[] {"zwei", "1"}, Mod.ReadUserProperties("JmTest", new String[] {"B", "A"}, null));
		// Removes the properties file written by SaveUserProperties.
		new File(F.MainExtension.BasePath, "JmTest_" + F.MainExtension.BaseName + ".properties").delete();
	}

	@Test
	public void SqlWebService() throws Exception
	{
		assertEquals(5, Mod.getDatabaseType());
		// Each SQL call returns null on success.
		assertNull(Mod.sqlCommand("create table JM_T (K text, V blob)"));
		try
		{
			// Three bytes go into the blob, so length(V) must be 3.
			assertNull(Mod.sqlPrepared("insert into JM_T values ('a', ?)", new Object[] {"xyz".getBytes()}));
			SetBox Box = new SetBox();
			assertNull(Mod.sqlSelect("select K, length(V) from JM_T", Box));
			assertEquals("a", Box.Set[0][0].toString());
			assertEquals(3, ((Number) Box.Set[0][1]).intValue());
		}
		finally
		{
			// The table is dropped even when a check fails.
			Mod.sqlCommand("drop table JM_T");
		}
		// Converts year-month-day into day.month.year.
		assertEquals("04.11.2019", Mod.getGermanDate("2019-11-04"));
	}

	@Test
	public void LayersBlendForModules() throws Exception
	{
		// Fläche in Seefeld gegen das Thema gemeinden; Ergebnisfenster wie im Menü
		IModuleContainer.CBlendParams Params = new IModuleContainer.CBlendParams();
		Params.OriginShape = new CGeoShape(31468);
		// A closed 2000 × 2000 m square whose last point repeats the first.
		Params.OriginShape.Add(new CPolygon(new double[] {4469000, 4471000, 4471000, 4469000, 4469000},
			new double[] {5335000, 5335000, 5337000, 5337000, 5335000}, new CRect(4469000, 5335000, 4471000, 5337000)));
		// Built like a row of the result list, with the shape in field 2 and service and layer in
		// fields 3–5.
		Params.OriginObject = new Object[] {new Object[][] {{"NAME", "Fläche"}}, "ms:flaeche", Params.OriginShape, "StdServer",
			"StdServer", "flaeche", null, "NAME", null, null, "1", "Fläche"};	// Zeile der Ergebnisliste
		Params.BlendLayers = new Hashtable();
		Params.BlendLayers.put("gemeinden", Mod.getLayerInfo("StdServer", "gemeinden"));
		// Windows present before the call are recorded, so only the result windows opened by
		// OnLayersBlend are disposed.
		List<Window> Before = List.of(Window.getWindows());
		IModuleContainer.CBlendResult Res = Mod.OnLayersBlend(Params);
		SwingUtilities.invokeAndWait(() -> { for (Window W : Window.getWindows()) if (!Before.contains(W)) W.dispose(); });
		ModBlend.CLayerBlend Blend = (ModBlend.CLayerBlend) Res.ResBlend.get(0);
		assertNull(Blend.Error);
		// Only one municipality overlaps the square.
		assertEquals(1, Blend.ShapesBlend.size());	// nur Seefeld
	}
}
