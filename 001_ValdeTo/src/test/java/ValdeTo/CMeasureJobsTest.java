/*
 * Drives the measuring tool of the running program through its map, its measure dialog and the
 * measurement model. A class setup starts the program once and switches to the area tool. Before
 * each test the parts are removed and the map is set to a fixed extent, so geo coordinates map to
 * the same window pixels. Rule tests call the model directly on the event thread. Job tests click
 * the map, wait for dialogs with Dlg and drive them with Child and Press, and run modal actions on
 * another thread through Async.
 */
package ValdeTo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ValdeTo.CTestStart.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Messen und Zeichnen, Überschneidung und Puffer über die Knöpfe des Messdialogs
// im laufenden Programm, dazu die Regeln: Fläche/Strecke in Metern, Schließen je Formtyp, Höhenwert
public class CMeasureJobsTest
{
	/**
	 * Shared by all tests; set once in Open and never replaced.
	 */
	private static CMainFrame Main;
	private static CCtrlImage Img;
	/**
	 * Tool that was active before the tests; Close switches back to it.
	 */
	private static IExternTool OrgTool;
	/**
	 * Dialog windows that Dlg has already returned. A window object that is shown again is not
	 * returned a second time, so Dlg then waits for a different window.
	 */
	private static final Set<Window> Seen = new HashSet<Window>();

	@BeforeClass
	public static void Open() throws Exception
	{
		Main = CTestStart.Start();
		Img = Main.MainExtension.CtrlImage;
		// Runs on the event thread. The previous tool is read before ToolArea is set, so that
		// Close can restore it, and map clicks in the job tests then build measurement parts.
		SwingUtilities.invokeAndWait(() -> { OrgTool = Main.GetActiveTool(); Main.SetActiveTool(Main.ToolArea); });
	}

	@Before
	public void Clear() throws Exception
	{
		// Removes all parts, unfreezes the measure dialog and selects the all-shapes button. It
		// then requests an 8000 × 8000 extent centred on 4472000, 5334000: (4468000 + 4476000) / 2
		// and (5330000 + 5338000) / 2.
		SwingUtilities.invokeAndWait(() ->
		{
			Img.Mess.RemoveParts();
			Img.DlgMeasures.ChangeStateFreeze(false, 0);
			Img.DlgMeasures.allButton.doClick();
			Main.UpdateImage(4468000, 5330000, 4476000, 5338000);
		});
		// Waits for a valid, finished image whose vertical centre is within 1 unit of 5334000,
		// because the sum of both Y edges must be within 2 of twice that value. Only Y is checked.
		Until(() -> Main.GetImgInfo().IsImgValid() && !Main.IsMapUpdating()
			&& Math.abs(Main.GetImgInfo().GetMapRect().Pt1Y + Main.GetImgInfo().GetMapRect().Pt2Y - 2 * 5334000) < 2);
	}

	@AfterClass
	public static void Close() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> Main.SetActiveTool(OrgTool));
	}

	//--- Hilfen

	// Mausdruck (Presses=2: Doppelklick) an einer Geoposition der Karte
	private static void Click(double X, double Y, int Presses) throws Exception
	{
		// Converts the geo point to window pixels with the current image info, so the extent set
		// in Clear must be in place. Each loop pass sends one press and release pair with click
		// count i. For Presses = 2 the second pair carries click count 2, which the map handles as
		// a double click.
		SwingUtilities.invokeAndWait(() ->
		{
			Component Map = Main.GetMapComponent();
			int x = Main.GetImgInfo().GeoXWnd(X), y = Main.GetImgInfo().GeoYWnd(Y);
			for (int i = 1; i <= Presses; i++)
			{
				long T = System.currentTimeMillis();
				Map.dispatchEvent(new MouseEvent(Map, MouseEvent.MOUSE_PRESSED, T, InputEvent.BUTTON1_DOWN_MASK, x, y, i, false, 1));
				Map.dispatchEvent(new MouseEvent(Map, MouseEvent.MOUSE_RELEASED, T, 0, x, y, i, false, 1));
			}
		});
		Thread.sleep(400);		// nächster Klick zählt nicht als Doppelklick
	}

	// neu geöffneter Dialog mit diesem Titel
	private static Dialog Dlg(String Title) throws Exception
	{
		// Polls every window about every 100 ms, up to 100 rounds (roughly 10 s). It returns the
		// first showing dialog whose title matches exactly and that Seen does not yet hold.
		// Otherwise it fails the test.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window W : Window.getWindows())
				if (W instanceof Dialog && W.isShowing() && Title.equals(((Dialog) W).getTitle()) && Seen.add(W)) return (Dialog) W;
		fail(Title + " nicht geöffnet");
		return null;
	}

	/**
	 * Depth-first search of the component tree. Each component is tested before its children, and
	 * the first match wins. It returns null when nothing matches. The cast follows the isInstance
	 * check.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T Child(Container Parent, Class<T> Cls, Predicate<T> Test)
	{
		for (Component C : Parent.getComponents())
		{
			if (Cls.isInstance(C) && Test.test((T) C)) return (T) C;
			T Found = (C instanceof Container) ? Child((Container) C, Cls, Test) : null;
			if (Found != null) return Found;
		}
		return null;
	}

	private static void Press(Container Parent, String Text) throws Exception
	{
		// Matches the button text exactly. If no button matches, B is null and the click inside
		// invokeAndWait throws, which ends the test with an error.
		AbstractButton B = Child(Parent, AbstractButton.class, b -> Text.equals(b.getText()));
		SwingUtilities.invokeAndWait(() -> B.doClick());
	}

	private static Object Part()
	{
		// Tests read this right after AddPart or a map click to get the part that was just built.
		return Img.Mess.GetActivePart();
	}

	// Datei im modalen Dateidialog wählen
	private static void Choose(String Title, File F) throws Exception
	{
		// The chooser sits inside a modal dialog, so the action that opened it must run through
		// Async. Otherwise this thread would never get here.
		JFileChooser Chooser = Child(Dlg(Title), JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> { Chooser.setSelectedFile(F); Chooser.approveSelection(); });
	}

	// Fehlermeldung des Programms prüfen und schließen
	private static void Message(String Part) throws Exception
	{
		// The error dialog carries the program's main title. The test fails when the message lacks
		// Part, and OK is pressed only after a match.
		Dialog D = Dlg("SirisWeb 6.9");
		JOptionPane Pane = Child(D, JOptionPane.class, p -> true);
		assertTrue(Pane.getMessage().toString(), Pane.getMessage().toString().contains(Part));
		Press(D, "OK");
	}

	//--- Regeln

	@Test
	public void AreaLengthAndShapeTypeRules() throws Exception
	{
		// Runs entirely on the event thread, so the model calls do not race with map events.
		double X = 4470000, Y = 5332000;
		SwingUtilities.invokeAndWait(() ->
		{
			// Dreieck 3-4-5 geschlossen: 6 m², Umfang 12 m, Typ Fläche
			Img.AddPart(new double[] {X, X + 3, X, X}, new double[] {Y, Y, Y + 4, Y}, true);
			// Triangle (0,0), (3,0), (0,4): area 3 · 4 / 2 = 6, perimeter 3 + 5 + 4 = 12.
			assertEquals(6.0, Img.Mess.GetArea(Part(), null), 1e-6);
			assertEquals(12.0, Img.Mess.GetDistance(Part(), null, null), 1e-6);
			assertEquals(CMeasureState.ShapeArea, Img.Mess.GetPartShapeType(Part()));
			// Schleife mit Kreuzung: beide Teilflächen zählen (1 + 1 m²)
			Img.AddPart(new double[] {X, X + 2, X + 2, X}, new double[] {Y, Y + 2, Y, Y + 2}, true);
			// Edges (0,0)→(2,2) and (2,0)→(0,2) cross at (1,1), leaving two triangles of 1 m²
			// each. A signed shoelace sum over this ring would give 0, so the expected 2 means
			// each lobe is counted on its own.
			assertEquals(2.0, Img.Mess.GetArea(Part(), null), 1e-6);
			// offene Linie: Strecke bis zur Mausposition, letzter Abschnitt extra; Fläche gegen den Ursprung
			Img.Mess.BeginPart();
			Img.Mess.SetPartOrigin(Part(), X, Y);
			Img.Mess.AddPartPoint(Part(), X + 3, Y + 4);
			CCtrlImage.doubleBox Last = Img.new doubleBox();
			// Segment (0,0)→(3,4) is 5 m long, and the step to the mouse at (3,0) adds 4 m. The
			// total is 9, and Last receives the 4.
			assertEquals(9.0, Img.Mess.GetDistance(Part(), new CPoint(X + 3, Y), Last), 1e-6);
			assertEquals(4.0, Last.Value, 1e-6);
			// With the mouse point the open line encloses the triangle (0,0), (3,4), (3,0): 3 · 4
			// / 2 = 6.
			assertEquals(6.0, Img.Mess.GetArea(Part(), new CPoint(X + 3, Y)), 1e-6);
			// geschlossen mit nur einem Punkt bleibt Linie, fertige offene Linie ist Linie, Einzelpunkt ist Punkt
			Img.AddPart(new double[] {X, X + 5}, new double[] {Y, Y}, true);
			assertEquals(CMeasureState.ShapeLine, Img.Mess.GetPartShapeType(Part()));
			Img.AddPart(new double[] {X, X + 5, X + 5}, new double[] {Y, Y, Y + 5}, false);
			assertEquals(CMeasureState.ShapeLine, Img.Mess.GetPartShapeType(Part()));
			assertFalse(Img.Mess.IsPartClosed(Part()));
			Img.AddPart(new double[] {X}, new double[] {Y}, false);
			assertEquals(CMeasureState.ShapePoint, Img.Mess.GetPartShapeType(Part()));
		});
	}

	@Test
	public void HeightDecoding() throws Exception
	{
		// Only SetVerticesHeight is used. It reads a 2 × 1 image whose first pixel carries the
		// height given in the comment and whose second pixel is zero, which must yield NaN.
		CDlgHeightProfile Dlg = new CDlgHeightProfile(Main, "Höhenprofil");
		BufferedImage Map = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		Map.setRGB(0, 0, 0x200000 + 50012);		// 500,12 m
		Map.setRGB(1, 0, 0);						// kein Wert
		CDlgHeightProfile.Vertex[] V = {Dlg.new Vertex(), Dlg.new Vertex()};
		V[0].x = 0; V[0].y = 10; V[1].x = 10; V[1].y = 10;
		Dlg.SetVerticesHeight(V, new CRect(0, 0, 10, 10), Map);
		assertEquals(500.12, V[0].z, 1e-9);
		assertTrue(Double.isNaN(V[1].z));
		Dlg.dispose();
	}

	//--- Jobs

	@Test
	public void MeasureAndMoveVertex() throws Exception
	{
		// Clears start at the extent set in Clear, so these points lie inside the visible map.
		double X = 4469000, Y = 5331000;
		// alle Formen: Doppelklick schließt ab zwei Punkten
		Click(X, Y, 1);
		Click(X + 2000, Y, 1);
		Click(X + 2000, Y + 1000, 1);
		Click(X, Y + 1000, 2);
		Object Poly = Part();
		assertTrue(Img.Mess.IsPartClosed(Poly));
		// Clicks land on whole pixels, so each tolerance is measured in pixel widths. The area
		// tolerance is the 6000 m perimeter times three pixels.
		double Tol = 3 * Main.GetImgInfo().GetMapUnit().dX;		// Pixelraster
		// Rectangle 2000 × 1000 m: area 2,000,000 m², perimeter 6000 m.
		assertEquals(2e6, Img.Mess.GetArea(Poly, null), 6000 * Tol);
		assertEquals(6000, Img.Mess.GetDistance(Poly, null, null), 4 * Tol);
		// The status label must show the perimeter and end with km².
		assertNotNull(Child(Main.getContentPane(), JLabel.class, l -> l.getText() != null && l.getText().contains("Strecke: 6.0") && l.getText().endsWith("km²")));
		// Stützpunkt anklicken und versetzen: Fläche 2,75 km²
		Click(X + 2000, Y + 1000, 1);
		assertTrue(Img.MeasureState.ShapeEdit);
		Click(X + 2500, Y + 1500, 1);
		// New ring (0,0), (2000,0), (2500,1500), (0,1000): the shoelace sum is 3,000,000 +
		// 2,500,000, and half of that is 2,750,000 m².
		assertEquals(2.75e6, Img.Mess.GetArea(Poly, null), 8000 * Tol);
		// nur Linien: Doppelklick beendet ohne zu schließen
		SwingUtilities.invokeAndWait(() -> Img.DlgMeasures.lineButton.doClick());
		Click(X, Y + 3000, 1);
		Click(X + 1000, Y + 3000, 1);
		Click(X + 1000, Y + 4000, 2);
		assertTrue(Img.Mess.IsPartComplete(Part()) && !Img.Mess.IsPartClosed(Part()));
		assertEquals(CMeasureState.ShapeLine, Img.Mess.GetPartShapeType(Part()));
		// Open line (0,3000)→(1000,3000)→(1000,4000): 1000 + 1000 = 2000 m.
		assertEquals(2000, Img.Mess.GetDistance(Part(), null, null), 3 * Tol);
	}

	@Test
	public void VertexByDistanceAndAngle() throws Exception
	{
		Click(4469000, 5335000, 1);
		Click(4470000, 5335000, 1);
		for (String[] In : new String[][] {{"abc", ""}, {"500", "90"}})
		{
			// InputDistArc opens a modal dialog, so it runs on another thread while this one fills
			// the fields.
			Async(() -> Img.InputDistArc());
			Dialog D = Dlg("Festlegung nächster Stützpunkt");
			JTextField[] Fld = new JTextField[2];
			int[] n = {0};
			// The predicate records every text field it is offered and stops at the second one.
			// Fld therefore holds the first two fields in depth-first order: distance, then angle.
			Child(D, JTextField.class, f -> { Fld[n[0]++] = f; return n[0] == 2; });
			SwingUtilities.invokeAndWait(() -> { Fld[0].setText(In[0]); Fld[1].setText(In[1]); });
			Press(D, "OK");
			// Waits until the dialog has closed before the next round, so the next Dlg call finds
			// the new dialog.
			Until(() -> !D.isShowing());
		}
		// "abc" ohne Winkel setzt keinen Punkt; 500 m, 90° im Uhrzeigersinn: nach Süden
		Until(() -> Img.Mess.GetPartPointCount(Part()) == 2);
		CPoint Anchor = Img.Mess.GetPartPreAnc(Part()), New = Img.Mess.GetPartAnchor(Part(), null);
		// Only Y changes: the new anchor lies 500 map units below the previous one.
		assertEquals(Anchor.PosX, New.PosX, 1e-6);
		assertEquals(Anchor.PosY - 500, New.PosY, 1e-6);
	}

	@Test
	public void TextAnnotation() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> Img.DlgMeasures.textButton.doClick());
		CDlgMessText Dlg = Img.DlgMeasures.DlgMessText;
		// The dialog is read from the measure dialog after the text button is clicked, and its
		// text area stays disabled until a map click places the text.
		assertFalse(Dlg.TextArea.isEnabled());		// Texteingabe erst nach dem Klick in die Karte
		Click(4472000, 5334000, 1);
		SwingUtilities.invokeAndWait(() -> Dlg.TextArea.setText("Grenzstein 7"));
		// The last entry of TextList is the one just placed, and typing into the area updates it
		// directly.
		CMessText.CTextItem Item = (CMessText.CTextItem) Img.MessText.TextList.get(Img.MessText.TextList.size() - 1);
		assertEquals("Grenzstein 7", Item.Text);
		assertEquals(4472000, Item.Pt.PosX, 2 * Main.GetImgInfo().GetMapUnit().dX);
		// Clear does not touch texts, so the list is emptied here.
		SwingUtilities.invokeAndWait(() -> Img.MessText.TextList.clear());
	}

	@Test
	public void SnapToLayerVertex() throws Exception
	{
		// The snap button opens a modal layer choice, hence Async.
		Async(() -> Img.DlgMeasures.snapsButton.doClick());
		Dialog D = Dlg("Themen für den Fang wählen");
		Press(D, "Gemeinden");
		Press(D, "Straßen");
		Press(D, "OK");
		Until(() -> Img.DlgMeasures.SnapOption.isEnabled());
		SwingUtilities.invokeAndWait(() -> Img.DlgMeasures.SnapOption.doClick());
		// Flächen und Linien (gml:LineString der Straßen) aus dem Dienst
		Until(() -> Img.SnapState.SnapGeometry.stream().anyMatch(G -> !((CGeoShape) G).Lines.isEmpty()));
		assertTrue(Img.SnapState.SnapGeometry.stream().anyMatch(G -> !((CGeoShape) G).Shapes.isEmpty()));
		// 3 Pixel neben der gemeinsamen Ecke der vier Gemeinden (4472000, 5334000) gerastet
		double Px = Main.GetImgInfo().GetMapUnit().dX;
		// Clicks 3 pixels east and 3 pixels south of the corner. The origin must then equal the
		// corner exactly, which shows it was snapped rather than taken from the pixel.
		Click(4472000 + 3 * Px, 5334000 - 3 * Px, 1);
		assertEquals(4472000, Img.Mess.GetPartOrigin(Part()).PosX, 1e-6);
		assertEquals(5334000, Img.Mess.GetPartOrigin(Part()).PosY, 1e-6);
		// Switching snapping off and clearing the chosen layers keeps later tests' clicks
		// unsnapped.
		SwingUtilities.invokeAndWait(() -> { Img.DlgMeasures.SnapOption.doClick(); Img.SnapState.SnapSelLayers.clear(); });
	}

	@Test
	public void ExportAndImportGml() throws Exception
	{
		double X = 4470000, Y = 5332000;
		SwingUtilities.invokeAndWait(() ->
		{
			// The closed part's coordinates end on the start point; the second part is an open
			// two-point line.
			Img.AddPart(new double[] {X, X + 100, X + 100, X}, new double[] {Y, Y, Y + 50, Y}, true);
			Img.AddPart(new double[] {X + 200, X + 300}, new double[] {Y, Y + 10}, false);
		});
		// The first polygon is saved before export, so its coordinates can be compared after the
		// reimport.
		CPolygon Before = (CPolygon) Img.GetAreaGeoShape().Shapes.get(0);
		File Gml = File.createTempFile("mess", ".gml"), Bad = File.createTempFile("bad", ".gml");
		Thread Save = Async(() -> Main.SaveMeasures());
		Dialog D = Dlg("Export Datei auswählen");
		SwingUtilities.invokeAndWait(() ->
		{
			// The first text field takes the target path and the text area takes the description
			// that the import must show later.
			Child(D, JTextField.class, f -> true).setText(Gml.getPath());
			Child(D, JTextArea.class, f -> true).setText("Feldweg Süd");
		});
		Press(D, "OK");
		Save.join(15000);	// Datei fertig geschrieben
		Until(() -> Gml.length() > 0);
		// Removes the parts, so the polygon and line checked after the import come from the file.
		SwingUtilities.invokeAndWait(() -> Img.Mess.RemoveParts());
		// Datei ohne GeoElement wird abgewiesen
		Files.write(Bad.toPath(), "<gml:Point xmlns:gml='http://www.opengis.net/gml'><gml:pos>1 2</gml:pos></gml:Point>".getBytes());
		Async(() -> Main.ReadMeasures());
		Choose("Messungen importieren", Bad);
		Message("entspricht nicht den Vorgaben");
		Thread Read = Async(() -> Main.ReadMeasures());
		Choose("Messungen importieren", Gml);
		Dialog Desc = Dlg("Beschreibung");
		assertEquals("Feldweg Süd", Child(Desc, JTextArea.class, a -> true).getText());
		// The description dialog must be closed before the read can finish, so the join follows
		// the press.
		Press(Desc, "Schließen");
		Read.join(15000);	// Messungen erst nach dem Einlesen vollständig
		CGeoShape After = Img.GetAreaGeoShape();
		assertEquals(1, After.Shapes.size());
		// The import must hold four ring coordinates, without an extra closing point.
		assertEquals(4, ((CPolygon) After.Shapes.get(0)).ExternX.length);		// Ring ohne doppelten Schlusspunkt
		assertArrayEquals(Before.ExternX, ((CPolygon) After.Shapes.get(0)).ExternX, 1e-6);
		assertArrayEquals(Before.ExternY, ((CPolygon) After.Shapes.get(0)).ExternY, 1e-6);
		assertEquals(X + 300, ((CLine) After.Lines.get(0)).PosX[1], 1e-6);
		Gml.delete(); Bad.delete();
	}

	@Test
	public void ImportGpxRoute() throws Exception
	{
		File Gpx = File.createTempFile("route", ".gpx");
		Files.write(Gpx.toPath(), ("<?xml version='1.0'?><gpx version='1.1'><rte><rtept lat='48.143413194' lon='11.622309188'/>"
			+ "<rtept lat='48.143413' lon='11.635'/><rtept lat='48.15' lon='11.635'/></rte></gpx>").getBytes());
		// The GPX button opens a file chooser, which for a modal dialog must be served from this
		// thread.
		Thread Read = Async(() -> Img.DlgMeasures.gpxButton.doClick());
		Choose("Open", Gpx);
		Read.join(15000);	// Route erst nach dem Einlesen vollständig
		Until(() -> Img.Mess.PartList.size() == 1);
		CLine Route = (CLine) Img.GetAreaGeoShape().Lines.get(0);
		assertEquals(3, Route.PosX.length);
		// The test expects the first WGS84 route point to land within 1 m of the map centre used
		// in Clear.
		assertEquals(4472000, Route.PosX[0], 1);
		assertEquals(5334000, Route.PosY[0], 1);
		Gpx.delete();
	}

	@Test
	public void HeightProfile() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> Img.AddPart(new double[] {4470000, 4474000}, new double[] {5333000, 5333000}, false));
		SwingUtilities.invokeAndWait(() -> Img.DlgMeasures.routeButton.doClick());
		CDlgHeightProfile Dlg = (CDlgHeightProfile) Main.MainExtension.DlgProfile;
		// The profile vertices are private, so reflection reads them. They are polled until the
		// profile has been built.
		java.lang.reflect.Field F = CDlgHeightProfile.class.getDeclaredField("Vertices");
		F.setAccessible(true);
		Until(() -> { try { return F.get(Dlg) != null; } catch (Exception e) { return false; } });
		CDlgHeightProfile.Vertex[] V = (CDlgHeightProfile.Vertex[]) F.get(Dlg);
		// The profile has 512 samples.
		assertEquals(512, V.length);
		// Gelände des Stand-ins: 450 m + Anstieg nach Norden + Hügel, 10-m-Raster; die Route ist waagrecht
		for (CDlgHeightProfile.Vertex Vx : new CDlgHeightProfile.Vertex[] {V[0], V[255], V[511]})
		{
			// x and y are offsets from the south-west corner of the extent set in Clear. The
			// expected height is 450 m, plus 1 m for every 200 m of northing, plus a hill term up
			// to ±40 m. The tolerance is 0.5 m.
			double x = Vx.x - 4468000, y = Vx.y - 5330000;
			assertEquals(450 + y / 200 + 40 * Math.sin(x / 900) * Math.cos(y / 1100), Vx.z, 0.5);
		}
		SwingUtilities.invokeAndWait(() -> Dlg.setVisible(false));
	}

	@Test
	public void BlendAndBufferFromMeasureDialog() throws Exception
	{
		// The overlap needs at least one visible map service.
		assertFalse(Main.GetMainInterface().getVisibleLayers().MapServices.isEmpty());
		double X = 4473400, Y = 5336600;		// 900 m × 900 m in Waldkirchen, 1 km neben der Tongrube
		// A closed 900 × 900 m square.
		SwingUtilities.invokeAndWait(() -> Img.AddPart(new double[] {X, X + 900, X + 900, X}, new double[] {Y, Y, Y + 900, Y + 900}, true));
		SwingUtilities.invokeAndWait(() -> Main.SetLayerVisibility("StdServer:adressen", true));
		int[] Rows = new int[2];
		java.lang.reflect.Field Bs = CMainFrame.class.getDeclaredField("BlendState");
		Bs.setAccessible(true);
		// The private blend state is read once; its BlenderThread field shows when the overlap has
		// finished.
		CMainFrame.CBlendState State = (CMainFrame.CBlendState) Bs.get(Main);
		for (int Run = 0; Run < 2; Run++)
		{
			if (Run == 1)
			{
				// In run 1 a 1500 m buffer is built first through its own modal dialog. The join
				// ensures the buffer exists before the overlap starts.
				Thread Buf = Async(() -> Img.DlgMeasures.bufferButton.doClick());
				Dialog D = Dlg("Puffergrösse einstellen");
				SwingUtilities.invokeAndWait(() -> Child(D, JTextField.class, f -> true).setText("1500"));
				Press(D, "OK");
				Buf.join(15000);	// Puffer steht, bevor verschnitten wird
			}
			Async(() -> Img.DlgMeasures.blendButton.doClick());
			Dialog D = Dlg("Themen für die Überschneidung wählen");
			// Only run 0 ticks the layers; run 1 presses OK and relies on the choice made in run
			// 0.
			if (Run == 0) { Press(D, "Gemeinden"); Press(D, "Bergbau"); Press(D, "Adressen"); }
			Press(D, "OK");
			Dialog Res = Dlg("Überschneidungsergebnis");
			JTable Table = Child(Res, JTable.class, t -> true);
			Until(() -> State.BlenderThread == null);	// Überschneidung fertig, dann füllt der EDT die Tabelle
			CTestStart.WaitIdle();
			// Waits until the table has rows and its first row no longer holds that placeholder
			// text in column 2.
			Until(() -> Table.getRowCount() > 0 && !"Vermessungsobjekt".equals(Table.getValueAt(0, 2)));
			Rows[Run] = Table.getRowCount();
			int Points = 0;
			for (int r = 0; r < Rows[Run]; r++)
				if ((Table.getValueAt(r, 0) + " " + Table.getValueAt(r, 3)).equals("Adressen Punkt")) Points++;
			assertEquals(Run == 0 ? 0 : 6, Points);		// Punktebene: die sechs Adressen Waldkirchens liegen im Puffer
			if (Run == 0)
			{
				assertEquals("Waldkirchen", Table.getValueAt(0, 2));
				// Column 4 holds the overlap area. With the square grown by 1 mm on each side,
				// 900.002² ≈ 810,003.6, which lies within the tolerance of 10 of 810,000.
				assertEquals(810000.0, (Double) Table.getValueAt(0, 4), 10.0);		// 900,002² (Mindestpuffer 1 mm)
			}
			SwingUtilities.invokeAndWait(() -> Res.dispose());
		}
		assertEquals(1, Rows[0]);
		// Run 0 yields 1 row; run 1 yields 8 rows: one more municipality and the six address
		// points.
		assertEquals(8, Rows[1]);		// mit 1500 m Puffer auch Seefeld und die Adressen
		SwingUtilities.invokeAndWait(() -> Main.SetLayerVisibility("StdServer:adressen", false));
	}
}
