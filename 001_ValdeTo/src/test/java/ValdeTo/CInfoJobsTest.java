/*
 * Drives the running main frame through feature queries: clicks and rectangles, full-text search,
 * the result list and its context menu, detail dialogs, clipboard copies and document links. It
 * also calls SqlFilterToOgc, the WFS request builder for each version, both GetFeatureInfo formats
 * and the QueryRecordCounter budget directly. Static fields hold the frame and its controls for
 * every test. Init switches on three layers and records the start sector; Reset, after each test,
 * closes message windows and detail windows, clears the features and zooms back. Relay installs a
 * ProxySelector and a local relay so the cancel test can hold back server answers.
 */
package ValdeTo;

import static org.junit.Assert.*;
import static ValdeTo.CTestStart.*;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.*;
import java.util.Hashtable;
import java.util.Properties;
import javax.swing.*;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs (Sachdatenabfrage, Volltextsuche, Ergebnisliste, Detaildialoge; ALB-Eigentümer mit ModAlb: CModuleJobsTest) im laufenden Programm gegen den
 * Stand-in, dazu die Regeln SqlFilterToOgc/WFS-Filter je Version, GML- und Textlesen von GetFeatureInfo und das
 * Trefferbudget von QueryRecordCounter.
 */
public class CInfoJobsTest
{
	static CMainFrame F;
	static CCtrlImage Img;
	static CCtrlFeatureInfo Info;
	static JTable Tab;
	static CRect Start;
	/**
	 * These are switched on in Init and off in Restore.
	 */
	static final String[] Layers = {"ArstServer:schutzgebiete", "StdServer:rosa", "StdServer:flurstuecke"};

	@BeforeClass
	public static void Init() throws Exception
	{
		F = CTestStart.Start(new String[0]);	// ohne Modul-Ids: Ergebnisliste, Markieren und Blinken brauchen kein Modul
		Img = Find(F, CCtrlImage.class, C -> true);
		// The private field is read through the reflective Field helper below.
		Info = (CCtrlFeatureInfo)Field(F, "CtrlFeatureInfo");
		Tab = Find(Info, CTableView.class, C -> true);
		// Reset zooms back to this sector after every test.
		Start = Img.GetActualSector();
		for (String L : Layers) Edt(() -> F.SetLayerVisibility(L, true));
	}

	@AfterClass
	public static void Restore() throws Exception
	{
		for (String L : Layers) Edt(() -> F.SetLayerVisibility(L, false));
	}

	@After
	public void Reset() throws Exception
	{
		// A message window left open by a test is disposed so it cannot stay in the way of the
		// next test.
		for (Window W : Window.getWindows())
			if (W.isShowing() && Find(W, JOptionPane.class, C -> true) != null) Later(W::dispose);
		Edt(() -> {Info.CloseDetailWindows(); F.ClearFeatures(); F.AreaZoom(Start, false, null);});
	}

	// Regel: SQL-Filter der Themen als OGC-Filter (Vergleich, AND, NOT/OR, IS NULL)
	@Test
	public void Regeln_SqlFilterToOgc()
	{
		// The prefix is put before the property name, and the quotes are dropped from the literal.
		assertEquals("<ogc:PropertyIsEqualTo><ogc:PropertyName>ms:NAME</ogc:PropertyName><ogc:Literal>Seefeld</ogc:Literal></ogc:PropertyIsEqualTo>",
			Img.SqlFilterToOgc("ms:", "NAME='Seefeld'"));
		// An empty prefix leaves the names bare. AND becomes ogc:And, and IS NULL becomes
		// PropertyIsNull, which has no literal.
		assertEquals("<ogc:And><ogc:PropertyIsEqualTo><ogc:PropertyName>A</ogc:PropertyName><ogc:Literal>1</ogc:Literal></ogc:PropertyIsEqualTo>"
			+ "<ogc:PropertyIsNull><ogc:PropertyName>B</ogc:PropertyName></ogc:PropertyIsNull></ogc:And>", Img.SqlFilterToOgc("", "(A=1 AND B IS NULL)"));
		// NOT applies to the whole parenthesised OR.
		assertEquals("<ogc:Not><ogc:Or><ogc:PropertyIsEqualTo><ogc:PropertyName>A</ogc:PropertyName><ogc:Literal>1</ogc:Literal></ogc:PropertyIsEqualTo>"
			+ "<ogc:PropertyIsEqualTo><ogc:PropertyName>A</ogc:PropertyName><ogc:Literal>2</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Or></ogc:Not>",
			Img.SqlFilterToOgc("", "(NOT (A=1 OR A=2))"));
	}

	// Regel: WFS-GetFeature mit Themenfilter und Rechteck für WFS 1.0/1.1/2.0 (FES) – MapServer liefert genau Seefeld
	@Test
	public void Regeln_WfsFilterVersionen() throws Exception
	{
		// The service properties are changed in place here; the finally block removes the three
		// keys again.
		Properties P = Props("StdServer");
		// MapOgcInfo is private, so it is looked up by reflection with its exact parameter types.
		Method Map = CCtrlImage.class.getDeclaredMethod("MapOgcInfo", String.class, String.class, String.class, CRect.class, int.class);
		Map.setAccessible(true);
		// WFS 1.0 (gml:Box) nennt x,y: der Dienst braucht dafür WfsFlipAxis=false
		String[][] Cases = {{"1.0.0", "false", "<gml:Box", "maxFeatures=", "false"}, {"1.1.0", "false", "<gml:Envelope", "typeName=", "true"},
			{"2.0.0", "true", "<fes:ValueReference>", "typeNames=", "true"}};
		try
		{
			// Each case gives the version, the FES flag, the expected geometry element, the
			// expected request parameter and the flip-axis flag.
			for (String[] C : Cases)
			{
				P.setProperty("WfsVersion", C[0]);
				P.setProperty("WfsFesFilter", C[1]);
				P.setProperty("WfsFlipAxis", C[4]);
				String Xml = (String)Map.invoke(Img, "StdServer", "ms:gemeinden", null, new CRect(4468000, 5330000, 4476000, 5338000), 5);
				// The request text is the failure message, so a mismatch shows what was built.
				assertTrue(Xml, Xml.contains(C[2]) && Xml.contains(C[3]));
				CLayerInfo L = Layer("StdServer:gemeinden");
				L.Filter = "NAME='Seefeld'";
				// Runs the real query on a copy of the layer with the filter set; column 11
				// carries the name.
				Object[][] R = Read("StdServer", L, new CRect(4468000, 5330000, 4476000, 5338000));
				assertEquals(C[0], 1, R.length);
				assertEquals("Seefeld", R[0][11]);
			}
		}
		finally
		{
			P.remove("WfsVersion");
			P.remove("WfsFesFilter");
			P.remove("WfsFlipAxis");
		}
	}

	// Regel: WMS-GetFeatureInfo über den GeoProxy, Antwort als MapServer-GML und als MapServer-Text
	@Test
	public void Regeln_GetFeatureInfoGmlUndText() throws Exception
	{
		Properties P = Props("StdServer");
		try
		{
			for (String Format : new String[] {"application/vnd.ogc.gml", "text/plain"})
			{
				P.setProperty("InfoFormat", Format);
				// Identical corners make this a point click.
				Object[][] R = Read("StdServer", Layer("StdServer:gemeinden"), new CRect(4469000, 5337000, 4469000, 5337000));
				assertEquals(Format, 1, R.length);
				// Both formats must fill the same columns, 10 and 11, with the same values.
				assertEquals(Format, "162003", R[0][10]);
				assertEquals(Format, "Seefeld", R[0][11]);
			}
		}
		finally
		{
			P.remove("InfoFormat");
		}
	}

	// Regel: das gemeinsame Trefferbudget lässt eine Zeile über die Grenze (für "mehr als"), danach keine mehr
	@Test
	public void Regeln_Trefferbudget() throws Exception
	{
		// The counter shared by all queries of the image is taken from the private field.
		Field Fld = CCtrlImage.class.getDeclaredField("QueryCounter");
		Fld.setAccessible(true);
		QueryRecordCounter Cnt = (QueryRecordCounter)Fld.get(Img);
		int Max = Cnt.QueryCountMax;
		// The rows are read before the budget is lowered, so R has at least the three rows the
		// first call below adds.
		Object[][] R = Read("StdServer", Layer("StdServer:gemeinden"), new CRect(4468000, 5330000, 4476000, 5338000));
		ModFeatureInfo Mi = new ModFeatureInfo("StdServer", null, null, null, 1, 2, -1);
		try
		{
			// With a maximum of 2, the first call adds 3 rows (one past the limit so the list can
			// show "more than"). The second call then adds 0.
			Cnt.QueryCountMax = 2;
			Cnt.Reset();
			assertEquals(3, Img.AddQueryData(R, Mi));
			assertEquals(0, Img.AddQueryData(R, Mi));
			assertTrue(Cnt.GetCounter() > Cnt.QueryCountMax && Cnt.IsIncomplete());
		}
		finally
		{
			// The old maximum is restored and the counter reset even if an assertion fails.
			Cnt.QueryCountMax = Max;
			Cnt.Reset();
		}
	}

	// Klick (Gemeinde + Arst-Schutzgebiet), Strg fügt hinzu (ROSA), Rechteck über zwei Flurstücke
	@Test
	public void Infoabfrage() throws Exception
	{
		Query(new CRect(4469000, 5337000, 4469000, 5337000), null, 1);
		assertEquals("Gemeinden=162003 Schutzgebiete=1 ", Rows());
		// Mode 2 keeps the rows already listed and appends the new hits, as the expected list
		// below shows.
		Query(new CRect(4469400, 5330800, 4469400, 5330800), null, 2);
		assertTrue(Status().contains("zusätzliche Treffer"));
		assertEquals("Gemeinden=162003 Schutzgebiete=1 Raumordnung (ROSA)=R-2024-001 Gemeinden=162001 ", Rows());
		// A 160 x 40 m rectangle covering two parcels lists both of them.
		Query(new CRect(4470120, 5332120, 4470280, 5332160), null, 1);
		assertTrue(Rows().contains("Flurstücke=9/901//10/0 Flurstücke=9/901//11/0"));
	}

	// Volltextsuche in den sichtbaren Themen (WFS und Arst)
	@Test
	public void Volltextsuche() throws Exception
	{
		// A null rectangle with a search text starts the full-text search over the visible layers.
		Query(null, "see", 1);
		assertEquals("Suche abgeschlossen, 3 Treffer", Status().trim());
		assertTrue(Rows().contains("Gemeinden=162003") && Rows().contains("Schutzgebiete=1") && Rows().contains("Straßen=Seestraße"));
	}

	// Abbrechen und InfoTimeout: laufende Abfrage mit "Aktive Abfrage abbrechen" beenden; das Zeitlimit beendet sie selbst.
	// Der Stand-in antwortet erst nach dem Abbruch (wie ein angehaltener Server): die abgebrochene Abfrage fügt nichts mehr hinzu.
	@Test
	public void AbbrechenUndZeitlimit() throws Exception
	{
		// The time-limit timer's delay is saved, then restored after each pass.
		Timer T = (Timer)Field(Img, "InfoTimer");
		int Delay = T.getInitialDelay();
		for (boolean Timeout : new boolean[] {false, true})
		{
			((Hashtable<?, ?>)Field(Img, "WfsTypes")).clear();	// wie die erste Abfrage: erst DescribeFeatureType
			// From here on, answers passing through the relay are held back.
			Held = true;
			// In the timeout pass, 200 ms lets the timer fire while the answers are still held.
			if (Timeout) T.setInitialDelay(200);
			Edt(() -> Img.StartFeatureQuery(null, new CRect(4469000, 5337000, 4469000, 5337000), null, 2));
			// The thread is captured now because the field is cleared when the query ends.
			Thread Q = (Thread)Field(Img, "DatThread");
			AbstractButton B = Button("Aktive Abfrage abbrechen");
			if (!Timeout)
			{
				// In the cancel pass, the test clicks as soon as the button becomes enabled.
				Wait(B::isEnabled);
				Later(B::doClick);
			}
			// Both passes wait for the query thread to be cleared. The timeout pass also waits for
			// the time-limit message.
			Wait(() -> Field(Img, "DatThread") == null && (!Timeout || Status().contains("Abfragezeitlimit überschritten.")));
			T.setInitialDelay(Delay);
			// The answers are released only after the first join, then the thread is given up to
			// 20 s to finish. The empty list and missing completion message show that late answers
			// add nothing.
			Q.join(3000);
			Held = false;					// der Server antwortet jetzt
			Q.join(20000);
			Thread.sleep(500);
			CTestStart.WaitIdle();
			assertEquals("", Rows());
			assertFalse(Status().contains("Suche abgeschlossen"));
		}
		// After both passes, an ordinary query fills the list again.
		Query(new CRect(4469000, 5337000, 4469000, 5337000), null, 1);
		assertEquals("Gemeinden=162003 Schutzgebiete=1 ", Rows());	// die nächste Abfrage füllt die Liste
	}

	// Held hält die Antworten des Stand-ins zurück: HTTP läuft dann über einen lokalen Proxy, der die Anfragen sofort
	// weiterreicht, die Antworten aber erst, wenn Held wieder false ist
	static volatile boolean Held = false;

	@BeforeClass
	public static void Relay() throws Exception
	{
		// The relay listens on a free loopback port with a backlog of 50.
		ServerSocket Relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		ProxySelector Direct = ProxySelector.getDefault();
		// This one-element array lets the selector and the relay thread share the target port.
		int[] Port = {0};
		ProxySelector.setDefault(new ProxySelector()
		{
			public java.util.List<Proxy> select(URI Uri)
			{
				// The port of the most recent URI is recorded; the relay connects there.
				Port[0] = Uri.getPort();
				// While Held is true, requests go through the relay as an HTTP proxy; otherwise
				// the previous default selector decides.
				return Held ? java.util.List.of(new Proxy(Proxy.Type.HTTP, Relay.getLocalSocketAddress())) : Direct.select(Uri);
			}
			public void connectFailed(URI Uri, SocketAddress Addr, java.io.IOException Ex) {}
		});
		Daemon(() -> {
			while (true)
			{
				// Each accepted connection gets its own socket to the recorded loopback port, with
				// one pipe thread for each direction.
				Socket Client = Relay.accept(), Server = new Socket(InetAddress.getLoopbackAddress(), Port[0]);
				Daemon(() -> Pipe(Client, Server, false));
				Daemon(() -> Pipe(Server, Client, true));
			}
		});
	}

	/**
	 * Copies chunks until read returns 0 or less. In the answer direction, each chunk waits in 10
	 * ms steps while Held is true before it is written. Closing both sockets in finally ends the
	 * opposite pipe too.
	 */
	static void Pipe(Socket From, Socket To, boolean Answer) throws Exception
	{
		byte[] Buf = new byte[8192];
		try
		{
			for (int n; (n = From.getInputStream().read(Buf)) > 0; To.getOutputStream().write(Buf, 0, n))
				while (Answer && Held) Thread.sleep(10);
		}
		finally
		{
			From.close();
			To.close();
		}
	}

	/**
	 * Runs A on a daemon thread so that relay threads never keep the JVM alive; every exception is
	 * swallowed.
	 */
	static void Daemon(Act A)
	{
		Thread D = new Thread(() -> { try { A.Run(); } catch (Exception ex) { } });
		D.setDaemon(true);
		D.start();
	}

	// Sortieren, Blinken, Markieren, Entfernen über das Kontextmenü; Blinken und Markieren zeichnen die Objekte
	@Test
	public void Ergebnisliste() throws Exception
	{
		Query(new CRect(4469000, 5337000, 4469000, 5337000), null, 1);
		// The sort uses the model index of view column 1. As strings, "1" sorts before "162003",
		// so Schutzgebiete comes first.
		Edt(() -> Tab.getRowSorter().toggleSortOrder(Tab.convertColumnIndexToModel(1)));
		assertEquals("Schutzgebiete=1 Gemeinden=162003 ", Rows());
		Edt(() -> Tab.setRowSelectionInterval(1, 1));
		Edt(Button("Blink Modus")::doClick);
		assertTrue((Boolean)Field(Info, "BlinkMode"));
		// Waits until the blink timer has chosen a row, then runs one more timer step directly.
		Wait(() -> (Integer)Field(Info, "BlinkIdx") >= 0);
		Edt(() -> Info.OnBlinkTimer(null));
		// BlinkIdx is a model row: the table cell holds a CObjectBox whose Instance is the row
		// array with the shape at ShapeIdx.
		Object[] Row = (Object[])((CObjectBox)Tab.getModel().getValueAt((Integer)Field(Info, "BlinkIdx"), 0)).Instance;
		assertNotNull(((CGeoShape)Row[CCtrlFeatureInfo.ShapeIdx]).ShapeCache);	// in das Fenster projiziert
		Edt(Button("Blink Modus")::doClick);
		// This image is painted before marking so it can be compared with the marked one.
		java.awt.image.BufferedImage Plain = Paint(Img);
		Edt(Button("Listenobjekte markieren")::doClick);
		assertTrue(Info.IsMarkingMode());
		assertFalse(Same(Plain, Paint(Img)));		// die Objekte der Liste sind markiert
		Edt(Button("Listenobjekte markieren")::doClick);
		Edt(() -> Tab.setRowSelectionInterval(0, 0));
		// Row 0 is Schutzgebiete, so only Gemeinden remains afterwards.
		Edt(((JMenuItem)Field(Info, "itemPopTableRemove"))::doClick);
		assertEquals("Gemeinden=162003 ", Rows());
		// The sort keys are cleared so later tests see the list in insertion order.
		Edt(() -> Tab.getRowSorter().setSortKeys(null));
	}

	// [arst]: zum Arst-Objekt zoomen (Geometrie über /query), dann zu allen Objekten
	@Test
	public void ZoomZuObjekten() throws Exception
	{
		Query(new CRect(4469000, 5337000, 4469000, 5337000), null, 1);
		Select("Schutzgebiete");
		Edt(Button("Zum Objekt zoomen")::doClick);
		// Besides containing the object, the zoom must be narrower than 4000 m to show that it
		// zoomed to the single object.
		Wait(() -> Sector(4468500, 5336500, 4469800, 5337600) && Img.GetActualSector().Pt2X - Img.GetActualSector().Pt1X < 4000);
		Edt(Button("Zu allen Objekten zoomen")::doClick);
		Wait(() -> Sector(4468000, 5334000, 4472000, 5338000));
	}

	// Details – CDlgGeneric mit SQL-Blättern (ArstServer.properties), CDlgRosa (CDlgBerg des Moduls: CIxsaLixTest)
	@Test
	public void Details() throws Exception
	{
		Query(new CRect(4469000, 5337000, 4469000, 5337000), null, 1);
		Select("Schutzgebiete");
		Later(Button("Details anzeigen...")::doClick);
		CDlgGeneric G = Win(CDlgGeneric.class);
		JTabbedPane P = Find(G, JTabbedPane.class, C -> true);
		assertEquals("Weitere Schutzgebiete", P.getTitleAt(2));
		Edt(() -> P.setSelectedIndex(2));
		// The table of the third tab is loaded later, so the test waits for its two rows.
		Wait(() -> Find((Container)P.getComponentAt(2), JTable.class, C -> C.getRowCount() == 2) != null);
		assertEquals("Landschaftsschutzgebiet Bergwald", Find((Container)P.getComponentAt(2), JTable.class, C -> true).getValueAt(0, 1));
		// Mode 1 replaces the list with the hits at the new point.
		Query(new CRect(4469400, 5330800, 4469400, 5330800), null, 1);
		Select("Raumordnung (ROSA)");
		Later(Button("Details anzeigen...")::doClick);
		CDlgRosa R = Win(CDlgRosa.class);
		Wait(() -> Find(R, JTextField.class, C -> "R-2024-001".equals(C.getText())) != null);
		CTestStart.WaitIdle();	// gemerkt wird das Fenster erst nach dem Anzeigen
		// Both detail dialogs opened by this test are counted.
		assertEquals(2, Info.GetDetailWndCount());
		// Escape im Hauptfenster lässt den Projektdialog offen
		Edt(() -> F.requestFocus());
		Wait(() -> F.isFocused());
		// The key event has the main frame as its source, which the project dialog must ignore.
		Edt(() -> R.OnKeyEvent(new KeyEvent(F, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
		assertTrue(R.isShowing());
	}

	// Attributliste, Detailtext und Ergebnisliste in die Zwischenablage
	@Test
	public void Zwischenablage() throws Exception
	{
		Query(new CRect(4469000, 5337000, 4469000, 5337000), null, 1);
		Select("Schutzgebiete");
		Later(Button("Attributliste erzeugen...")::doClick);
		CDlgAttributeList A = Win(CDlgAttributeList.class);
		Edt(Find(A, AbstractButton.class, B -> "Tabelle der Attribute in Zwischenablage kopieren".equals(B.getToolTipText()))::doClick);
		// The attribute list is copied as one tab-separated line of values.
		assertEquals("1\tNaturschutzgebiet Seewiesen\t01.07.1998 00:00:00", Clip().trim());
		Edt(Find(A, JButton.class, B -> "Schließen".equals(B.getText()))::doClick);
		Later(Button("Detail Information in Zwischenablage kopieren...")::doClick);
		CDlgInfoText T = Win(CDlgInfoText.class);
		Edt(Find(T, JButton.class, B -> "Kopieren".equals(B.getText()))::doClick);
		// Carriage returns are removed so the comparison does not depend on line endings.
		assertEquals("OBJECTID = 1\nNAME = Naturschutzgebiet Seewiesen\nDATUM = 01.07.1998 00:00:00", Clip().trim().replace("\r", ""));
		Edt(Button("Aktuelle Abfrageliste in Zwischenablage kopieren")::doClick);
		// Each list row is copied as layer, id and name, separated by tabs.
		assertEquals("Gemeinden\t162003\tSeefeld\nSchutzgebiete\t1\tNaturschutzgebiet Seewiesen", Clip().trim().replace("\r", ""));
	}

	// Verknüpftes Dokument des ROSA-Objekts; der Browseraufruf darf hier scheitern (nur Ausgabe)
	@Test
	public void Dokument() throws Exception
	{
		Query(new CRect(4469400, 5330800, 4469400, 5330800), null, 1);
		Select("Raumordnung (ROSA)");
		// GetFeatureLinks returns "FIELD => target" texts for the object's linked documents.
		assertArrayEquals(new String[] {"DOKUMENT => http://127.0.0.1:18080/file/rosa/R-2024-001.pdf"},
			F.GetFeatureLinks(Info.GetObjectInfo(Tab.getSelectedRow())));
		AbstractButton B = Button("Verknüpftes Dokument anzeigen");
		assertTrue(B.isEnabled());
		Edt(B::doClick);
	}

	//------------------------------------------------------------------------------------------------------------

	static Properties Props(String Svc)
	{
		return F.GetServiceProperties(Svc);
	}

	// eigene Kopie eines Themas (Filter ändert nicht den Themenbaum)
	static CLayerInfo Layer(String Name) throws Exception
	{
		// Takes the first layer of the first query service that MakeTreeLayerInfo returns for
		// Name. Every public non-static, non-final field is copied into a new CLayerInfo; this
		// copy is shallow, so reference fields point to the same objects.
		Hashtable<?, ?> H = (Hashtable<?, ?>)F.MakeTreeLayerInfo(Name, true).QueryServices.values().iterator().next();
		CLayerInfo L = (CLayerInfo)H.values().iterator().next(), C = new CLayerInfo();
		for (Field Fl : CLayerInfo.class.getFields())
			if (!java.lang.reflect.Modifier.isStatic(Fl.getModifiers()) && !java.lang.reflect.Modifier.isFinal(Fl.getModifiers())) Fl.set(C, Fl.get(L));
		return C;
	}

	static Object[][] Read(String Svc, CLayerInfo L, CRect R)
	{
		Hashtable<String, CLayerInfo> H = new Hashtable<>();
		H.put(L.Name, L);
		// The single-layer table is keyed by layer name, as the query expects.
		ModFeatureInfo Mi = new ModFeatureInfo(Svc, H, null, R, 1, -1, -1);
		// ReadAlphaData must return null here; the rows come back in Mi.Result.
		assertNull(Img.ReadAlphaData(Mi, false));
		// A null result becomes an empty array so callers can check its length.
		return Mi.Result == null ? new Object[0][] : Mi.Result;
	}

	// Abfrage wie das Infowerkzeug bzw. das Suchfeld starten und ihr Ende abwarten
	static void Query(CRect R, String Search, int Mode) throws Exception
	{
		Edt(() -> Img.StartFeatureQuery(null, R, Search, Mode));
		Thread.sleep(200);
		// The query counts as finished when its thread field is null and the pending SyncroData
		// list is empty.
		Wait(() -> Field(Img, "DatThread") == null && ((java.util.List<?>)Field(Info, "SyncroData")).isEmpty());
		CTestStart.WaitIdle();
		CTestStart.WaitIdle();
	}

	// der Kartenausschnitt enthält das Rechteck
	static boolean Sector(double X1, double Y1, double X2, double Y2)
	{
		CRect S = Img.GetActualSector();
		// True only when all four edges of the sector lie outside or on the rectangle.
		return S.Pt1X <= X1 && S.Pt2X >= X2 && S.Pt1Y <= Y1 && S.Pt2Y >= Y2;
	}

	static String Rows() throws Exception
	{
		String[] S = {""};
		// Builds "layer=value " for each row in view order, for example "Gemeinden=162003 ".
		Edt(() -> {for (int r = 0; r < Tab.getRowCount(); r++) S[0] += Tab.getValueAt(r, 0) + "=" + Tab.getValueAt(r, 1) + " ";});
		return S[0];
	}

	static void Select(String Thema) throws Exception
	{
		Wait(() -> Rows().contains(Thema + "="));
		// Every matching row is selected in turn, so the last match stays selected.
		Edt(() -> {for (int r = 0; r < Tab.getRowCount(); r++) if (Thema.equals(String.valueOf(Tab.getValueAt(r, 0)))) Tab.setRowSelectionInterval(r, r);});
	}

	static String Status()
	{
		return Find(F, CMainStatusbar.class, C -> true).GetRubberText();
	}

	static String Clip() throws Exception
	{
		return (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	static AbstractButton Button(String Tip)
	{
		// Returns the first button under Info whose tooltip starts with Tip.
		return Find(Info, AbstractButton.class, B -> B.getToolTipText() != null && B.getToolTipText().startsWith(Tip));
	}

	static Object Field(Object O, String Name) throws Exception
	{
		// getDeclaredField only sees fields declared on the object's own class, not inherited
		// ones.
		Field Fl = O.getClass().getDeclaredField(Name);
		Fl.setAccessible(true);
		return Fl.get(O);
	}
}
