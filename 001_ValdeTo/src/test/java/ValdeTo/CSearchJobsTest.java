/*
 * Tests the area search dialogs, the coordinate dialog, datum and zone transformations, and parcel
 * key building against the running program's test data. Every test except the transformation test
 * calls Start, which launches the program and records the visibility of six alias layers;
 * RestoreView resets those layers and the extent after each test. Modal search dialogs are opened
 * on a separate thread through Menu and found by polling the windows. They are driven with
 * invokeAndWait, and the opening thread is then joined with a 10 s limit. AssertCentre and Confirm
 * poll through Until until the map centre or a message matches.
 */
package ValdeTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ValdeTo.CTestStart.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

// Menü "Gebiet suchen" gegen die Stand-in-Daten, dazu Koordinatentransformation,
// GKZ-Bereich und Flurstückskennzeichen
public class CSearchJobsTest
{
	/**
	 * Stays null in tests that never call Start, and RestoreView then does nothing.
	 */
	private CMainFrame Main = null;
	/**
	 * Maps each resolved layer name to its visibility at start, so RestoreView can set every layer
	 * back.
	 */
	private final java.util.HashMap<String, Boolean> Shown = new java.util.HashMap<>();

	// Referenzpunkt DHDN GK Streifen 4 (Mitte des Stand-in-Gebiets) in den übrigen Systemen,
	// berechnet mit PROJ (cs2cs, +towgs84 = Standard-Helmertsatz des Programms)
	private static final double RefX = 4472000.0, RefY = 5334000.0;

	// Programm starten und die Sichtbarkeit der Alias-Themen merken
	private void Start() throws Exception
	{
		Main = CTestStart.Start();
		// Aliases are resolved through GetAliasName first, so the map keys are real layer names.
		for (String Alias : new String[] {"GMK", "TK25", "DFK", "FLUR", "ALKI", "HAUS"})
			Shown.put(Main.GetAliasName(Alias), Main.IsLayerVisible(Main.GetAliasName(Alias)));
	}

	@After
	public void RestoreView() throws Exception
	{
		if (Main != null)
			SwingUtilities.invokeAndWait(() ->
			{
				Shown.forEach((Layer, On) -> Main.SetLayerVisibility(Layer, On));
				Main.UpdateImage(4468000, 5330000, 4476000, 5338000);
			});
	}

	/**
	 * Clones the system so that the shared static constants keep their zone; SetZone changes only
	 * the copy.
	 */
	private static CGeoTrans.ProjectedCoordinateSystem Zone(CGeoTrans.ProjectedCoordinateSystem Base, int Zone, int Width)
	{
		CGeoTrans.ProjectedCoordinateSystem Pcs = (CGeoTrans.ProjectedCoordinateSystem) Base.clone();
		Pcs.Proj.SetZone(Zone, Width);
		return Pcs;
	}

	/**
	 * The one-element arrays serve as input and output: Transform writes the results into them,
	 * and a null return is asserted as success.
	 */
	private static double[] Trans(CGeoTrans.ProjectedCoordinateSystem Src, CGeoTrans.ProjectedCoordinateSystem Dst, double X, double Y)
	{
		double[] PtX = {X}, PtY = {Y}, PtZ = {0.0};
		assertNull(new CGeoTrans().Transform(Src, Dst, PtX, PtY, PtZ));
		return new double[] {PtX[0], PtY[0]};
	}

	@Test
	public void GeoTransRoundTripsAndHelmertSetting()
	{
		CGeoTrans.ProjectedCoordinateSystem Gk4 = CGeoTrans.PCS_DHDN_GKK;
		Object[][] Refs = {
			{CGeoTrans.PCS_WGS84_LOLA, 11.622309188, 48.143413194, 1e-7},
			{CGeoTrans.PCS_DHDN_LOLA, 11.623695691, 48.144328070, 1e-8},
			{CGeoTrans.PCS_WGS84_UTM, 32695062.3205, 5335566.0233, 0.01},
			{Zone(CGeoTrans.PCS_WGS84_UTM, 33, 6), 33248754.3892, 5337759.1309, 0.01},
			{Zone(Gk4, 3, 3), 3695216.3394, 5337261.7665, 0.01},
			{Zone(Gk4, 5, 3), 5248792.0245, 5339447.4239, 0.01}};
		// Each row holds a target system, the expected X and Y, and a tolerance (1e-7 or 1e-8 for
		// longitude and latitude, 0.01 for metric systems). The point is transformed forward and
		// compared, then transformed back, and must return to the reference within 0.01.
		for (Object[] Ref : Refs)
		{
			CGeoTrans.ProjectedCoordinateSystem Pcs = (CGeoTrans.ProjectedCoordinateSystem) Ref[0];
			double[] Pt = Trans(Gk4, Pcs, RefX, RefY);
			assertEquals((double) Ref[1], Pt[0], (double) Ref[3]);
			assertEquals((double) Ref[2], Pt[1], (double) Ref[3]);
			Pt = Trans(Pcs, Gk4, Pt[0], Pt[1]);
			assertEquals(RefX, Pt[0], 0.01);
			assertEquals(RefY, Pt[1], 0.01);
		}
		// HK_DHDN_WGS84 als CSV: nur Verschiebung (PROJ +towgs84=598.1,73.7,418.2)
		CGeoTrans.ProjectedCoordinateSystem Own = (CGeoTrans.ProjectedCoordinateSystem) Gk4.clone();
		// With only three values, SetHelmert gives a pure shift; the expected longitude and
		// latitude are checked to 1e-7.
		Own.Datum.SetHelmert("598.1,73.7,418.2");
		double[] Pt = Trans(Own, CGeoTrans.PCS_WGS84_LOLA, RefX, RefY);
		assertEquals(11.623046410, Pt[0], 1e-7);
		assertEquals(48.143408569, Pt[1], 1e-7);
		// Sieben Parameter, eine Verschiebung und eine Drehung 0: rechnet wie mit fast 0
		Own.Datum.SetHelmert("598.1,0,418.2,0.202,0.045,0,6.7");
		Pt = Trans(Own, CGeoTrans.PCS_WGS84_LOLA, RefX, RefY);
		// The same set with 1e-6 in place of both zeros must give results within 1e-9 of the zero
		// case.
		Own.Datum.SetHelmert("598.1,1e-6,418.2,0.202,0.045,1e-6,6.7");
		double[] Near = Trans(Own, CGeoTrans.PCS_WGS84_LOLA, RefX, RefY);
		assertEquals(Near[0], Pt[0], 1e-9);
		assertEquals(Near[1], Pt[1], 1e-9);
	}

	//--- Hilfen: Menüdialog im eigenen Faden öffnen (modal), finden, auf Zustände warten

	private Thread Menu(int Type)
	{
		// AreaDlg blocks while its modal dialog is open, so it runs on its own thread; the caller
		// joins that thread after OK or cancel.
		return Async(() -> Main.AreaDlg(Type));
	}

	/**
	 * Polls the top-level windows 100 times, 100 ms apart; fail throws, so the null return is
	 * never reached.
	 */
	private static <T> T Find(Class<T> Cls) throws Exception
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window W : Window.getWindows())
				if (W.isShowing() && Cls.isInstance(W)) return Cls.cast(W);
		fail(Cls.getSimpleName() + " nicht geöffnet");
		return null;
	}

	/**
	 * Searches depth first. A non-null Text casts the match to AbstractButton, so Text may only be
	 * given for button classes, while null matches any instance.
	 */
	private static <T> T Child(Container Parent, Class<T> Cls, String Text)
	{
		for (Component C : Parent.getComponents())
		{
			if (Cls.isInstance(C) && (Text == null || Text.equals(((AbstractButton) C).getText()))) return Cls.cast(C);
			T Found = (C instanceof Container) ? Child((Container) C, Cls, Text) : null;
			if (Found != null) return Found;
		}
		return null;
	}

	/**
	 * The map centre is the mean of opposite corners, and both axes must lie within Tol of the
	 * target.
	 */
	private void AssertCentre(double X, double Y, double Tol) throws Exception
	{
		Until(() ->
		{
			CRect R = Main.GetImgInfo().GetMapRect();
			return Math.abs((R.Pt1X + R.Pt2X) / 2 - X) <= Tol && Math.abs((R.Pt1Y + R.Pt2Y) / 2 - Y) <= Tol;
		});
	}

	// Meldung des Programms (JOptionPane) mit diesem Text bestätigen
	private static void Confirm(String Text) throws Exception
	{
		// The one-element array lets the lambda keep the pane it found.
		JOptionPane[] Pane = {null};
		Until(() ->
		{
			// Returns the check for the first showing window that holds an option pane; if that
			// message does not contain Text, Until polls again.
			for (Window W : Window.getWindows())
				if (W.isShowing() && W instanceof Container && (Pane[0] = Child((Container) W, JOptionPane.class, null)) != null)
					return String.valueOf(Pane[0].getMessage()).contains(Text);
			return false;
		});
		SwingUtilities.invokeAndWait(() -> Pane[0].setValue(JOptionPane.OK_OPTION));
	}

	// Listendialog: erst ein Fehlgriff (keine Auswahl, OK bleibt aus), dann Eingabe wählen und OK
	private void Pick(int Type, Class<? extends CDlgArea> Cls, String Text) throws Exception
	{
		Thread Run = Menu(Type);
		CDlgArea Dlg = Find(Cls);
		CTableView Table = Child(Dlg, CTableView.class, null);
		// The search text "xyz" must leave the table without a selected row; the 300 ms pause
		// gives the dialog time to react before the check.
		SwingUtilities.invokeAndWait(() -> Dlg.SetSearchText("xyz"));
		Thread.sleep(300);
		assertEquals(-1, Table.getSelectedRow());
		SwingUtilities.invokeAndWait(() -> Dlg.SetSearchText(Text));
		Until(() -> Table.getSelectedRow() >= 0);
		SwingUtilities.invokeAndWait(() -> Dlg.OnOK(null));
		Run.join(10000);
	}

	@Test
	public void CoordinatePasteTransformCopyZoom() throws Exception
	{
		Start();
		SwingUtilities.invokeAndWait(() -> Main.AreaCoordinate());
		CDlgCoords Dlg = Main.MainExtension.DlgCoords;
		// UTM Zone 33 (PROJ) aus der Zwischenablage, Typ wird erkannt
		CMainFrame.ClipboardPutText("33248754,3892\t5337759,1309");
		SwingUtilities.invokeAndWait(() -> Dlg.OnPaste(null));
		CPoint Pt = Dlg.GetCoordZoomPoint();
		assertEquals(RefX, Pt.PosX, 0.01);
		assertEquals(RefY, Pt.PosY, 0.01);
		// Ziel Gauss Krüger 12° in die Zwischenablage
		SwingUtilities.invokeAndWait(() -> Dlg.OnCopy(null));
		// Commas are replaced by points because parseDouble expects a decimal point.
		String[] Copy = CMainFrame.ClipboardGetText().replace(',', '.').split("\t");
		assertEquals(RefX, Double.parseDouble(Copy[0]), 0.01);
		assertEquals(RefY, Double.parseDouble(Copy[1]), 0.01);
		SwingUtilities.invokeAndWait(() -> Dlg.OnZoom(null));
		AssertCentre(RefX, RefY, 0.05);
		// Fehlgriff: Wert in keinem System, kein Zoompunkt
		SwingUtilities.invokeAndWait(() -> Dlg.SetPosition(123.0, 5334000.0));
		assertNull(Dlg.GetCoordZoomPoint());
		SwingUtilities.invokeAndWait(() -> Dlg.setVisible(false));
	}

	@Test
	public void AreaListsZoomInGkzRange() throws Exception
	{
		Start();
		assertEquals("CODE >= 162000 and CODE < 163000", Main.GetGkzWhere("CODE"));
		// Each row gives the menu type, the expected dialog class, the search text and the
		// expected centre X and Y.
		Object[][] Runs = {
			{6, CDlgAreaRio.class, "reg", 4472000.0, 5334000.0},
			{4, CDlgAreaLkr.class, "land", 4472000.0, 5334000.0},
			{1, CDlgAreaGmdGeo.class, "berg", 4474000.0, 5332000.0},
			{5, CDlgAreaGmk.class, "wald", 4474000.0, 5336000.0},
			{2, CDlgAreaSite.class, "moos", 4469000.0, 5331000.0}};
		for (Object[] Run : Runs)
		{
			Pick((int) Run[0], (Class<? extends CDlgArea>) Run[1], (String) Run[2]);
			AssertCentre((double) Run[3], (double) Run[4], 0.5);
		}
		assertTrue(Main.IsLayerVisible(Main.GetAliasName("GMK")));
	}

	@Test
	public void MapSheetsZoomWithoutMargin() throws Exception
	{
		Start();
		// Each row gives the menu type, the dialog class, the sheet number, the expected centre X
		// and the sheet width.
		Object[][] Runs = {{7, CDlgCards25.class, "7732", 4474000.0, 4000.0}, {8, CDlgCards50.class, "L7", 4472000.0, 8000.0},
			{9, CDlgCards100.class, "C7", 4472000.0, 8000.0}};
		for (Object[] Run : Runs)
		{
			Pick((int) Run[0], (Class<? extends CDlgArea>) Run[1], (String) Run[2]);
			AssertCentre((double) Run[3], 5334000.0, 0.5);
			// The larger of the two ratios must be 1. For example, a 4000 wide sheet in a 4000 ×
			// 10000 map gives max(1.0, 0.8), and in a 5000 × 8000 map gives max(0.8, 1.0).
			CRect R = Main.GetImgInfo().GetMapRect();
			// das Blatt (Breite x 8000 m) füllt die Karte in einer Richtung, ohne Rand
			assertEquals(1.0, Math.max((double) Run[4] / (R.Pt2X - R.Pt1X), 8000.0 / (R.Pt2Y - R.Pt1Y)), 0.0025);
		}
		assertTrue(Main.IsLayerVisible(Main.GetAliasName("TK25")));
	}

	// Flurstücksdialog mit vorbelegtem Zustand öffnen und OK drücken; Source "lokale DB" (FlurZoom) oder "Online" (ALKIS WFS)
	private Thread ParcelOk(String Source, int Gemark, int Zaehl, int Nenn) throws Exception
	{
		// MemState is filled only after the dialog has been opened once, so it is opened and
		// cancelled first to allow its fields to be preset.
		if (CDlgQueryDfk.MemState == null)
		{
			Thread Run = Menu(3);
			CDlgQueryDfk Dlg = Find(CDlgQueryDfk.class);
			SwingUtilities.invokeAndWait(() -> Child(Dlg, AbstractButton.class, "Abbruch").doClick());
			Run.join(10000);
		}
		CDlgQueryDfk.MemState.DfkSource = Source;
		CDlgQueryDfk.MemState.Land = 9;
		CDlgQueryDfk.MemState.Gemark.Code = Gemark;
		CDlgQueryDfk.MemState.Zaehl = Zaehl;
		CDlgQueryDfk.MemState.Nenn = Nenn;
		Thread Run = Menu(3);
		CDlgQueryDfk Dlg = Find(CDlgQueryDfk.class);
		// invokeLater is used because OK may open a further modal dialog or message, which would
		// block invokeAndWait; the caller handles that dialog and joins the thread.
		SwingUtilities.invokeLater(() -> Child(Dlg, AbstractButton.class, "OK").doClick());
		return Run;
	}

	@Test
	public void ParcelSearchFlurZoomAndAlkisWfs() throws Exception
	{
		Start();
		// Fehlgriff: Zähler 99 gibt es nicht
		Thread Run = ParcelOk("lokale DB", 902, 99, -1);
		Confirm("Kein Flurstück gefunden.");
		CDlgQueryDfk Dlg = Find(CDlgQueryDfk.class);
		// After the not-found message the parcel dialog stays open and has to be cancelled.
		SwingUtilities.invokeAndWait(() -> Child(Dlg, AbstractButton.class, "Abbruch").doClick());
		Run.join(10000);
		// 11/0 in Gemarkung 902 (Bergheim): Nadel in der Mitte, Karte darauf
		ParcelOk("lokale DB", 902, 11, 0).join(10000);
		assertEquals("9/902//11/0", CDlgQueryDfk.MemState.Ident());
		assertEquals(4474250.0, CDlgQueryDfk.MemState.GeoPosX, 0.001);
		assertEquals(5332140.0, CDlgQueryDfk.MemState.GeoPosY, 0.001);
		AssertCentre(4474250.0, 5332140.0, 0.5);
		assertTrue(Main.IsLayerVisible(Main.GetAliasName("DFK")));
		// Auswahl über Alias FLUR in der Ergebnisliste
		Until(() -> String.valueOf(java.util.Arrays.deepToString(Main.GetSelectedFeature())).contains("9/902//11/0"));
		// RemoveAllPins must return 1, so the search set exactly one pin.
		assertEquals(1, ((CMainPane) Main.GetMapComponent()).RemoveAllPins());

		// ALKIS WFS über Alias ALKI: Zähler 12 ist mehrdeutig (12/1, 12/2), Auswahl 12/2
		SwingUtilities.invokeAndWait(() -> Main.ClearFeatures());
		Run = ParcelOk("Online", 902, 12, -1);
		CDlgTableSel Sel = Find(CDlgTableSel.class);
		CTableView Table = Child(Sel, CTableView.class, null);
		Until(() -> Table.getRowCount() == 2);
		// Selects the row whose column 1 value equals 2, whichever order the two rows arrive in.
		SwingUtilities.invokeAndWait(() -> Table.setRowSelectionInterval(Table.getValueAt(0, 1).equals(2) ? 0 : 1, Table.getValueAt(0, 1).equals(2) ? 0 : 1));
		SwingUtilities.invokeAndWait(() -> Child(Sel, AbstractButton.class, "OK").doClick());
		Run.join(10000);
		assertEquals("9/902//12/2", CDlgQueryDfk.MemState.Ident());
		AssertCentre(4474150.0, 5332220.0, 0.5);
		assertTrue(Main.IsLayerVisible(Main.GetAliasName("ALKI")));
		Until(() -> String.valueOf(java.util.Arrays.deepToString(Main.GetSelectedFeature())).contains("090902___000120002__"));
		assertEquals(1, ((CMainPane) Main.GetMapComponent()).RemoveAllPins());
		SwingUtilities.invokeAndWait(() -> Main.ClearFeatures());
	}

	@Test
	public void ParcelKeyBuilding() throws Exception
	{
		Start();
		// The dialog is constructed without being shown; CMemState and the query classes are inner
		// classes, so they are created through Dlg.new.
		CDlgQueryDfk Dlg = new CDlgQueryDfk(Main, "Flurstück suchen");
		CDlgQueryDfk.CMemState State = Dlg.new CMemState();
		State.Land = 9;
		State.Gemark.Code = 902;
		State.Zaehl = 12;
		State.Nenn = 2;
		assertEquals("9/902//12/2", State.Ident());
		assertEquals("\"FLSTKZ='9/902//12/2'\"", Dlg.new CFlurZoom(Main).SingleQuery(State));
		assertEquals("<fes:PropertyIsEqualTo><fes:ValueReference>ave:flstkennz</fes:ValueReference>" +
			"<fes:Literal>090902___000120002__</fes:Literal></fes:PropertyIsEqualTo>", Dlg.new CAlkisWfs(Main).SingleQuery(State));
		State.Flur = 3;
		// With a Flur set, Ident places it between the Gemarkung and the Zähler, and a Nenn of -1
		// appears as 0.
		State.Nenn = -1;
		assertEquals("9/902/3/12/0", State.Ident());
		SwingUtilities.invokeAndWait(() -> Dlg.dispose());
	}

	@Test
	public void AddressSearchPinAndBox() throws Exception
	{
		Start();
		CDlgAreaHome.AddressInfo Adr = Main.MainExtension.AdrInfo;
		// The first street must produce no hits, which shows up as the column 0 header text. The
		// second must give two rows, and the first row is taken.
		String[][] Runs = {{"Birkenweg", "Die Suche hat keine Treffer ergeben."}, {"Lindenweg", null}};
		for (String[] Step : Runs)
		{
			Adr.AdrOrt = "Bergheim";
			Adr.AdrStr = Step[0];
			Adr.AdrHnr = "";
			Thread Run = Menu(10);
			CDlgAreaHome Dlg = Find(CDlgAreaHome.class);
			CTableView Table = Child(Dlg, CTableView.class, null);
			SwingUtilities.invokeAndWait(() -> Dlg.DoSearch());
			if (Step[1] != null)
			{
				Until(() -> Step[1].equals(Table.getColumnModel().getColumn(0).getHeaderValue()));
				SwingUtilities.invokeAndWait(() -> Dlg.OnCancel(null));
			}
			else
			{
				Until(() -> Table.getRowCount() == 2);
				SwingUtilities.invokeAndWait(() -> Table.setRowSelectionInterval(0, 0));
				SwingUtilities.invokeAndWait(() -> Dlg.OnOK(null));
			}
			Run.join(10000);
		}
		assertEquals("Lindenweg", Adr.AdrStr);
		// The tolerance of 20 allows either of the two result rows, one on each side of the
		// street.
		assertEquals(4474000.0, Adr.GeoPtX, 20.0);			// Nr. 1 oder 2 beidseits der Straße
		assertEquals(5332300.0, Adr.GeoPtY, 0.001);
		AssertCentre(Adr.GeoPtX, Adr.GeoPtY, 0.5);
		assertTrue(Main.IsLayerVisible(Main.GetAliasName("HAUS")));
		assertEquals(1, ((CMainPane) Main.GetMapComponent()).RemoveAllPins());
	}
}
