/*
 * Drives map viewing and navigation in the running program by pressing toolbar buttons and menu
 * items and by dispatching mouse and key events on the event thread. After each step Idle waits
 * until the map is drawn, and the test then checks the sector, the status bar or the clipboard.
 * One program instance is shared by every test, so Restore resets the tool and the view after each
 * test, and tests that change settings switch them back. The helpers find components by class and
 * text through a recursive search of the Swing tree.
 */
package ValdeTo;

import static org.junit.Assert.*;
import static ValdeTo.CTestStart.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Kartenansicht und Navigation im laufenden Programm, dazu die Regeln: Sektorring,
// Maßstab <-> Ausschnitt bei gegebener Pixelgröße, Koordinatenformat je Koordinatensystem
public class CMapJobsTest
{
	/**
	 * Static because the program is started only once for the whole class.
	 */
	private static CMainFrame Main;
	private static CCtrlImage Img;
	private static CImgInfo Info;
	/**
	 * 8000 units wide and high, centred at 4472000,5334000; every test starts from here.
	 */
	private static final CRect Home = new CRect(4468000, 5330000, 4476000, 5338000);	// PreView

	@BeforeClass
	public static void Open() throws Exception
	{
		Main = CTestStart.Start();
		Img = Main.MainExtension.CtrlImage;
		Info = Main.GetImgInfo();
		Zoom(Home);
	}

	@After
	public void Restore() throws Exception
	{
		// Another tool left active would change how the next test's clicks and drags are read.
		Edt(() -> Main.SetActiveTool(Main.ToolNull));
		Zoom(Home);
	}

	//--- Hilfen

	// bis das Kartenbild des aktuellen Sektors geladen ist
	private static void Idle() throws Exception
	{
		// The short pause lets an update started just before begin; without it Until could still
		// see the old valid image and return too early.
		Thread.sleep(150);
		Until(() -> !Main.IsMapUpdating() && Info.IsImgValid());
		CTestStart.WaitIdle();
	}

	private static void Zoom(CRect R) throws Exception
	{
		Edt(() -> Main.UpdateImage(R.Pt1X, R.Pt1Y, R.Pt2X, R.Pt2Y));
		Idle();
	}

	private static CRect Sec()
	{
		return Img.GetActualSector();
	}

	/**
	 * Midpoints and width of a rectangle; W takes the absolute value, so it does not depend on the
	 * corner order.
	 */
	private static double Cx(CRect R) { return (R.Pt1X + R.Pt2X) / 2; }
	private static double Cy(CRect R) { return (R.Pt1Y + R.Pt2Y) / 2; }
	private static double W(CRect R) { return Math.abs(R.Pt2X - R.Pt1X); }

	@SuppressWarnings("unchecked")
	private static <T> T Child(Container Parent, Class<T> Cls, Predicate<T> Test)
	{
		// A JMenu keeps its items in its popup, so getComponents would not find them;
		// getMenuComponents does.
		Component[] Kids = Parent instanceof JMenu ? ((JMenu) Parent).getMenuComponents() : Parent.getComponents();
		for (Component C : Kids)
		{
			// Depth-first search that returns the first match, or null if the whole tree has none.
			if (Cls.isInstance(C) && Test.test((T) C)) return (T) C;
			T Found = (C instanceof Container) ? Child((Container) C, Cls, Test) : null;
			if (Found != null) return Found;
		}
		return null;
	}

	// Knopf der Werkzeugleiste (nach Tooltip) oder Menüpunkt (nach Text) drücken
	private static void Press(Container Parent, String Text) throws Exception
	{
		AbstractButton B = Child(Parent, AbstractButton.class, b -> Text.equals(b.getToolTipText()) || Text.equals(b.getText()));
		// The text is the failure message, so a missing button is named in the report.
		assertNotNull(Text, B);
		Edt(() -> B.doClick());
	}

	private static void Menu(String Text) throws Exception
	{
		Press(Child(Main, CMainMenu.class, m -> true), Text);
	}

	// für modale Dialoge: Knopf/Menüpunkt später im EDT drücken
	private static void Later(Container Parent, String Text)
	{
		AbstractButton B = Child(Parent, AbstractButton.class, b -> Text.equals(b.getText()));
		// A modal dialog blocks the click until it closes, so waiting on the event thread would
		// hang; invokeLater returns at once, and Dlg then finds the dialog.
		SwingUtilities.invokeLater(() -> B.doClick());
	}

	private static void Mouse(int Id, int x, int y, int Mods) throws Exception
	{
		Component Map = Main.GetMapComponent();
		// Moves carry no button, a BUTTON3 mask gives button 3, and everything else counts as
		// button 1.
		int Button = Id == MouseEvent.MOUSE_MOVED ? 0 : (Mods & InputEvent.BUTTON3_DOWN_MASK) != 0 ? 3 : 1;
		Edt(() -> Map.dispatchEvent(new MouseEvent(Map, Id, System.currentTimeMillis(), Mods, x, y, 1, false, Button)));
	}

	// linker Zug auf der Karte; Mods z.B. SHIFT_DOWN_MASK
	private static void Drag(int x1, int y1, int x2, int y2, int Mods) throws Exception
	{
		int B = InputEvent.BUTTON1_DOWN_MASK | Mods;
		Mouse(MouseEvent.MOUSE_PRESSED, x1, y1, B);
		// A midpoint drag event comes before the end point, so the tool sees movement; the release
		// keeps only the modifiers because the button is no longer down.
		Mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, B);
		Mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, B);
		Mouse(MouseEvent.MOUSE_RELEASED, x2, y2, Mods);
	}

	private static void Key(char c) throws Exception
	{
		Component Map = Main.GetMapComponent();
		// Typed key events must have VK_UNDEFINED as their key code, and the character carries the
		// key.
		Edt(() -> Map.dispatchEvent(new KeyEvent(Map, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c)));
	}

	// Text der Statusleiste: Feld 0 Maßstab, 1 Breite, 2 Koordinaten
	private static String Pane(int Idx)
	{
		CMainStatusbar.CFixedPanes P = Child(Main.getRootPane(), CMainStatusbar.CFixedPanes.class, b -> true);
		return new JLabel[] {P.PDoub.Pane0, P.PDoub.Pane1, P.Koords}[Idx].getText().trim();
	}

	private static Dialog Dlg(String Title) throws Exception
	{
		// Polls all windows for up to 10 s for a showing dialog with this exact title; fail ends
		// the test, and the return after it only satisfies the compiler.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window Wnd : Window.getWindows())
				if (Wnd instanceof Dialog && Wnd.isShowing() && Title.equals(((Dialog) Wnd).getTitle())) return (Dialog) Wnd;
		fail(Title);
		return null;
	}

	//--- Jobs

	// Vergrößern/Verkleinern um den Faktor 2 um die Mitte; unter 0,001 Einheiten verweigert
	@Test
	public void ZoomInOut() throws Exception
	{
		Press(Main, "Vergrößern (Doppelt)");
		Idle();
		// Home is 8000 wide, so one step inward gives 4000 with the same centre.
		assertEquals(W(Home) / 2, W(Sec()), 1e-6);
		assertEquals(Cx(Home), Cx(Sec()), 1e-6);
		Press(Main, "Verkleinern (Hälfte)");
		Idle();
		assertEquals(W(Home), W(Sec()), 1e-6);

		// Width 0.0015; halving it would give 0.00075, below the 0.001 limit, so the view must not
		// change.
		CRect Tiny = new CRect(4470000, 5334000, 4470000.0015, 5334000.0015);
		Zoom(Tiny);
		Press(Main, "Vergrößern (Doppelt)");
		Idle();
		assertEquals(W(Tiny), W(Sec()), 1e-9);	// zu klein: Ausschnitt bleibt

		// das Vorabbild der nächsten Stufe, das erst nach dem Leeren des Caches (Verschieben) fertig ist, wird nicht abgelegt
		CMapManager Man = (CMapManager) CInfoJobsTest.Field(Img, "MapMan");
		CMapManager.CScaleImgThread Pre = Man.new CScaleImgThread(Man, Main.GetVisibleLayers(), Home, Img.getSize());
		// The cache is cleared after the thread is created, so the image it makes is out of date;
		// run() is called directly, so it finishes before the check.
		Man.ClearScaleCache();
		Pre.run();
		assertTrue(((java.util.Hashtable<?, ?>) CInfoJobsTest.Field(Man, "ScaleCache")).isEmpty());
	}

	// Vorheriger Ausschnitt; Regel: Ring aus höchstens fünf Sektoren, direkte Wiederholung zählt nicht
	@Test
	public void VorherigerAusschnittRing() throws Exception
	{
		// Six views with widths 200 to 1200, then a second view 1200 wide that repeats the sixth
		// and must not be stored again.
		for (int i = 1; i <= 6; i++)
			Zoom(new CRect(4470000 - 100 * i, 5334000 - 100 * i, 4470000 + 100 * i, 5334000 + 100 * i));
		Zoom(new CRect(4469400, 5333400, 4470600, 5334600));	// Wiederholung
		double[] Seen = new double[5];
		for (int i = 0; i < 5; i++)
		{
			Press(Main, "Vorheriger Ausschnitt");
			Idle();
			Seen[i] = W(Sec());
		}
		// The ring holds 400 to 1200 with 1200 current; stepping back gives 1000, 800, 600, 400,
		// then it wraps around to 1200, and 200 has dropped out.
		assertArrayEquals(new double[] {1000, 800, 600, 400, 1200}, Seen, 1e-6);
	}

	// Zoomrechteck zieht den Ausschnitt auf den Rahmen; SHIFT-Zug verschiebt stattdessen
	@Test
	public void Zoomrechteck() throws Exception
	{
		Press(Main, "Vergrößern (mit Rahmen)");
		// Geo values are taken before the drag changes the view; window y grows downward, so the
		// lower geo Y comes from pixel row 250.
		double X1 = Info.WndXGeo(100), Y1 = Info.WndYGeo(250), X2 = Info.WndXGeo(300), Y2 = Info.WndYGeo(100);
		Drag(100, 100, 300, 250, 0);
		Idle();
		assertEquals(X1, Sec().Pt1X, 1e-6);
		assertEquals(X2, Sec().Pt2X, 1e-6);
		assertEquals(Y1, Math.min(Sec().Pt1Y, Sec().Pt2Y), 1e-6);
		assertEquals(Y2, Math.max(Sec().Pt1Y, Sec().Pt2Y), 1e-6);

		CRect Before = Info.GetMapRect();
		double Unit = Info.GetMapUnit().dX;
		// Dragging 100 px to the left with SHIFT pans instead of zooming, so the width stays and
		// the centre moves 100 map units to the right.
		Drag(300, 200, 200, 200, InputEvent.SHIFT_DOWN_MASK);
		Idle();
		assertEquals(W(Before), W(Sec()), 1e-6);
		assertEquals(Cx(Before) + 100 * Unit, Cx(Sec()), 1e-6);
	}

	// Verschieben durch Ziehen, Klick ohne Zug zentriert
	@Test
	public void Verschieben() throws Exception
	{
		Press(Main, "Verschieben");
		double Unit = Info.GetMapUnit().dX;
		Drag(400, 300, 300, 250, 0);
		Idle();
		// The map follows the pointer: 100 px left and 50 px up move the centre by +100 and −50
		// units.
		assertEquals(Cx(Home) + 100 * Unit, Cx(Sec()), 1e-6);
		assertEquals(Cy(Home) - 50 * Unit, Cy(Sec()), 1e-6);

		CRect Before = Info.GetMapRect();
		int x = Info.GeoXWnd(Cx(Before)) + 40;
		Mouse(MouseEvent.MOUSE_PRESSED, x, 200, InputEvent.BUTTON1_DOWN_MASK);
		Mouse(MouseEvent.MOUSE_RELEASED, x, 200, 0);
		Idle();
		// GeoXWnd rounds to whole pixels, so the tolerance is one unit.
		assertEquals(Cx(Before) + 40 * Unit, Cx(Sec()), Unit);
	}

	// Zentrieren-Werkzeug
	@Test
	public void Zentrieren() throws Exception
	{
		Press(Main, "Auf Position zentrieren");
		double X = Info.WndXGeo(150), Y = Info.WndYGeo(120);
		Mouse(MouseEvent.MOUSE_PRESSED, 150, 120, InputEvent.BUTTON1_DOWN_MASK);
		Mouse(MouseEvent.MOUSE_RELEASED, 150, 120, 0);
		Idle();
		assertEquals(X, Cx(Sec()), Info.GetMapUnit().dX);
		assertEquals(Y, Cy(Sec()), Info.GetMapUnit().dX);
	}

	// Mausrad je Raste Faktor 2, mit "Auf Mausposition zoomen" bleibt der Punkt unter der Maus stehen
	@Test
	public void Mausrad() throws Exception
	{
		assertTrue(Main.MainExtension.MousePosZoom);
		Component Map = Main.GetMapComponent();
		double X = Info.WndXGeo(200), Y = Info.WndYGeo(150), Width = W(Info.GetMapRect());
		// A rotation of −1 is one notch toward the user, which zooms in by 2 and keeps the geo
		// point under pixel 200,150 in place.
		Edt(() -> Map.dispatchEvent(new MouseWheelEvent(Map, MouseEvent.MOUSE_WHEEL, 0, 0, 200, 150, 0, false,
			MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
		// Notches are gathered by an 800 ms timer, so the view changes only after it fires.
		Thread.sleep(900);	// Rad-Timer 800 ms
		Idle();
		assertEquals(Width / 2, W(Info.GetMapRect()), 1e-6);
		assertEquals(X, Info.WndXGeo(200), 1e-6);
		assertEquals(Y, Info.WndYGeo(150), 1e-6);

		// The menu item toggles mouse-position zoom off; zooming out then keeps the centre, and
		// the finally block switches it back for the other tests.
		Menu("Auf Mausposition zoomen");
		try
		{
			CRect Before = Info.GetMapRect();
			Edt(() -> Map.dispatchEvent(new MouseWheelEvent(Map, MouseEvent.MOUSE_WHEEL, 0, 0, 200, 150, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
			Thread.sleep(900);
			Idle();
			assertEquals(2 * W(Before), W(Info.GetMapRect()), 1e-6);
			assertEquals(Cx(Before), Cx(Info.GetMapRect()), 1e-6);	// um die Mitte
		}
		finally
		{
			Menu("Auf Mausposition zoomen");
		}
	}

	// Fester Maßstab (Breite = Pixelgröße x Fensterbreite x Maßstab) und feste Breite, über Menü,
	// Statusleisten-Popups und CDlgScale; ein Buchstabe im Maßstab wird entfernt
	@Test
	public void MassstabUndBreite() throws Exception
	{
		Menu("1:25000");
		Idle();
		// For example, at scale 25000 the width is pixel size × pane width in pixels × 25000.
		assertEquals(Main.GetPixelSize() * Img.GetPaneWidth() * 25000, W(Info.GetMapRect()), 1e-6);
		assertEquals(Info.FormatScale(25000), Pane(0));

		// The size popup labels carry leading spaces, and Press compares the text exactly.
		Press(Main.GetPopMenuSize(), "  5km");
		Idle();
		assertEquals(5000, W(Info.GetMapRect()), 1e-6);
		assertEquals(Info.FormatGeo1(5000, true), Pane(1));
		Press(Main.GetPopMenuScale(), "1:5000");
		Idle();
		assertEquals(Info.FormatScale(5000), Pane(0));

		// The scale dialog is modal, so the item is clicked later and Dlg waits for it.
		Later(Main.GetPopMenuScale(), "Eingabe");
		Dialog D = Dlg("Selbstdefinerter Maßstab");
		JTextField F = Child(D, JTextField.class, f -> true);
		Until(() -> D.getFocusOwner() != null);
		Edt(() -> F.setText("1a0000"));
		// The key release makes the field drop the letter: 1a0000 becomes 10000.
		Edt(() -> F.dispatchEvent(new KeyEvent(F, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a')));
		assertEquals("10000", F.getText());
		// Enter closes the dialog and applies the scale, which the status bar then shows.
		Edt(() -> F.dispatchEvent(new KeyEvent(F, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
		Until(() -> !D.isShowing());
		Idle();
		assertEquals(Info.FormatScale(10000), Pane(0));
	}

	// Standardbild (PreView + PreSelect aus default.properties) und Startbild (Ebenen zuerst gelöscht)
	@Test
	public void StandardUndStartbild() throws Exception
	{
		for (String Item : new String[] {"Standardbild laden", "Startbild laden"})
		{
			Zoom(new CRect(4470000, 5332000, 4471000, 5333000));
			// tk25 is turned on first, so each menu item has to hide it again while gemeinden
			// stays visible.
			Edt(() -> Main.SetLayerVisibility("StdServer:tk25", true));
			Menu(Item);
			Idle();
			assertEquals(Cx(Home), Cx(Sec()), 1e-6);
			assertEquals(W(Home), W(Sec()), 1e-6);
			assertFalse(Main.IsLayerVisible("StdServer:tk25"));
			assertTrue(Main.IsLayerVisible("StdServer:gemeinden"));
		}
	}

	// Übersicht: ALT+Rechtsklick kopiert die Position, Linksklick zentriert die Karte darauf
	@Test
	public void Uebersicht() throws Exception
	{
		JTree Pane = Child(Child(Main.getRootPane(), CCtrlOverview.class, o -> true), JTree.class, t -> true);
		int x = Pane.getWidth() / 2 + 30, y = Pane.getHeight() / 2 - 20;
		// ALT with the right button copies the geo position under the click; a plain left press
		// then centres the map there, and the copied text gives the expected values.
		Edt(() -> Pane.dispatchEvent(new MouseEvent(Pane, MouseEvent.MOUSE_PRESSED, 0,
			InputEvent.BUTTON3_DOWN_MASK | InputEvent.ALT_DOWN_MASK, x, y, 1, false, 3)));
		String[] Pos = CMainFrame.ClipboardGetText().split("\t");
		Edt(() -> Pane.dispatchEvent(new MouseEvent(Pane, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, 1)));
		Idle();
		assertEquals(Double.parseDouble(Pos[0]), Cx(Sec()), 1e-3);
		assertEquals(Double.parseDouble(Pos[1]), Cy(Sec()), 1e-3);
	}

	// Statusleiste: Maßstab, Breite, Mausposition
	@Test
	public void Statusleiste() throws Exception
	{
		assertEquals(Info.FormatScale(Info.GetScale(false)), Pane(0));
		assertEquals(Info.FormatGeo1(W(Info.GetMapRect()), true), Pane(1));
		Mouse(MouseEvent.MOUSE_MOVED, 10, 10, 0);
		// The mouse position is shown with FormatD4 for the current coordinate system.
		assertEquals("X=" + Main.MainExtension.FormatD4.format(Info.WndXGeo(10)) + " Y="
			+ Main.MainExtension.FormatD4.format(Info.WndYGeo(10)), Pane(2));
	}

	// ALT+Klick kopiert "X<TAB>Y"; Regel: Format je Koordinatensystem (GK 4 Stellen, WGS84 L/B 9 Stellen)
	@Test
	public void KoordinateKopieren() throws Exception
	{
		Mouse(MouseEvent.MOUSE_PRESSED, 50, 60, InputEvent.BUTTON1_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
		assertEquals(String.format(java.util.Locale.ROOT, "%.4f\t%.4f", Info.WndXGeo(50), Info.WndYGeo(60)),
			CMainFrame.ClipboardGetText());
		// Type 5 shows geographic L/B with nine decimals, 11.x and 48.x in this area; the finally
		// block returns to type 0 for the other tests.
		Edt(() -> Main.SetCoordType(5));
		try
		{
			Mouse(MouseEvent.MOUSE_PRESSED, 50, 60, InputEvent.BUTTON1_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
			assertTrue(CMainFrame.ClipboardGetText().matches("11\\.\\d{9}\t48\\.\\d{9}"));
			assertTrue(Pane(2).matches("L=11\\.\\d{9}° B=48\\.\\d{9}°"));
		}
		finally
		{
			Edt(() -> Main.SetCoordType(0));
		}
	}

	// ESC bricht einen Zug ab; '-' löscht im Messwerkzeug den letzten Stützpunkt
	@Test
	public void Tasten() throws Exception
	{
		Press(Main, "Verschieben");
		int B = InputEvent.BUTTON1_DOWN_MASK;
		Mouse(MouseEvent.MOUSE_PRESSED, 300, 300, B);
		Mouse(MouseEvent.MOUSE_DRAGGED, 200, 250, B);
		// Character 27 is ESC, which cancels the drag, so the release that follows must not move
		// the view.
		Key((char) 27);
		Mouse(MouseEvent.MOUSE_RELEASED, 200, 250, 0);
		Idle();
		assertEquals(Cx(Home), Cx(Sec()), 1e-6);

		Edt(() -> Main.SetActiveTool(Main.ToolArea));
		try
		{
			for (int x : new int[] {100, 200})
			{
				// Clicks 400 ms apart are not read as a double click, which would end the
				// measurement.
				Thread.sleep(400);	// kein Doppelklick
				Mouse(MouseEvent.MOUSE_PRESSED, x, 100, B);
				Mouse(MouseEvent.MOUSE_RELEASED, x, 100, 0);
			}
			assertEquals(1, Img.Mess.GetPartPointCount(Img.Mess.GetActivePart()));	// Ursprung + 1
			// '-' removes the last point, so the count drops from 1 to 0.
			Key('-');
			assertEquals(0, Img.Mess.GetPartPointCount(Img.Mess.GetActivePart()));
		}
		finally
		{
			Edt(() -> Img.Mess.RemoveParts());
		}
	}

	// Nadeln aus-/einblenden und alle entfernen
	@Test
	public void Nadeln() throws Exception
	{
		CPinInfo Pin = Main.MakePin(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), 1, 14, 4472000, 5334000, "Nadel", null);
		Main.AddPin(Pin);
		// The same item toggles pin visibility, so pressing it twice shows the pin again.
		Menu("Pin-Symbole ausblenden");
		assertFalse(Pin.Visible);
		Menu("Pin-Symbole ausblenden");
		assertTrue(Pin.Visible);
		Menu("Alle Pin Markierungen entfernen");
		// RemovePin returns false because "Alle Pin Markierungen entfernen" has already removed
		// the pin.
		assertFalse(Main.RemovePin(Pin));	// schon entfernt
	}

	// Einfacher Füllmodus, Vektortransparenz, Selektionsfarbe (CDlgColor), Strichstärke (CDlgStroke)
	@Test
	public void Darstellung() throws Exception
	{
		CMainExtension X = Main.MainExtension;
		boolean Fill = X.IsFillModeSimple(), Trans = X.GetSemiTransparency();
		BufferedImage Before = Paint(Img);
		Menu("Einfacher Füllmodus");
		Menu("Vektortransparenz");
		assertEquals(!Fill, X.IsFillModeSimple());
		assertEquals(!Trans, X.GetSemiTransparency());
		// die Vektorkarte des StdServer ist nun durchscheinend (Opacity in StdServer.properties)
		assertFalse(Same(Before, Paint(Img)));
		Menu("Einfacher Füllmodus");
		Menu("Vektortransparenz");
		assertEquals(Fill, X.IsFillModeSimple());

		Color Sel = X.SelectColor;
		SwingUtilities.invokeLater(() -> X.SetSelectionColor());
		Dialog D = Dlg("Selektionsfarbe einstellen");
		Edt(() -> Child(D, JColorChooser.class, c -> true).setColor(Color.BLUE));
		Press(D, "OK");
		assertEquals(Color.BLUE, X.SelectColor);
		// Set back directly so the next tests use the old selection colour.
		X.SelectColor = Sel;

		int Width = Main.GetStrokeWidth();
		SwingUtilities.invokeLater(() -> Main.ChangeStrokeWidth());
		Dialog S = Dlg("Strichstärke");
		Edt(() -> Child(S, JSlider.class, s -> true).setValue(15));
		Press(S, "OK");
		assertEquals(15, Main.GetStrokeWidth());
		// The old stroke width is restored on the event thread.
		Edt(() -> Main.SetStrokeWidth(Width));
	}

	// Rechteck markieren; "Markierung entfernen" nur mit Rechteck aktiv
	@Test
	public void Markierung() throws Exception
	{
		Press(Main, "Rechteck markieren");
		Drag(100, 100, 200, 150, 0);
		Point2D.Double Lu = new Point2D.Double(), Ro = new Point2D.Double();
		assertTrue(Img.GetMarkRect(Lu, Ro));
		// The drag was 100 px wide, so the marked width is 100 map units per pixel.
		assertEquals(100 * Info.GetMapUnit().dX, Math.abs(Ro.x - Lu.x), 1e-6);
		JMenuItem Remove = Child(Main, JMenuItem.class, m -> "Markierung entfernen".equals(m.getText()));
		assertTrue(Remove.isEnabled());
		Menu("Markierung entfernen");
		assertFalse(Img.GetMarkRect(Lu, Ro));
		// The menu item is enabled only while a mark rectangle exists.
		assertFalse(Remove.isEnabled());
	}
}
