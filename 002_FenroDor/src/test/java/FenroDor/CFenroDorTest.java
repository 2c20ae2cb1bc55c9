/*
 * Runs the FenroDor module inside the program started once by CTestStart, either as a fresh
 * CFenroDor behind a proxy container or as the instance the program loaded itself. The proxy
 * answers the code base with a temporary folder holding the test's mod_grk.properties, answers the
 * user groups with a fixed string, and records every addPin call in Added instead of passing it
 * on; every other call goes to the real main interface. Tests feed onShowDetails arrays made of a
 * header naming an EPSG code followed by coordinate lines, then check the recorded pins, the menu
 * gating, the toggles, zooming from the result list on the real map and the saved symbol settings.
 * Dialogs left open are disposed after each test so later waits do not find them.
 */
package FenroDor;

import static org.junit.Assert.*;

import ValdeTo.CGeoShape;
import ValdeTo.CMainInterface;
import ValdeTo.CPinInfo;
import ValdeTo.CPoint;
import ValdeTo.CRect;
import ValdeTo.CTestStart;
import ValdeTo.IModuleContainer;
import ValdeTo.ISecurity;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Das Grk-Modul im laufenden Programm, wie LoadModules es einbindet. */
public class CFenroDorTest
{
	/**
	 * Gives each test its own folders, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder Tmp = new TemporaryFolder();
	/**
	 * JUnit creates a new test instance per method, so each test starts with an empty list.
	 */
	private List<CPinInfo> Added = new ArrayList<>();

	// Modul über den echten Container, mit eigener mod_grk.properties, Benutzergruppen und mitgeschriebenen Pins
	private CFenroDor NewGrk(String Props, String Groups) throws Exception
	{
		// Start returns the same frame for the whole JVM, so every module built here talks to one
		// running program.
		CMainInterface Real = CTestStart.Start().GetMainInterface();
		File Code = Tmp.newFolder();
		// An empty Props string yields an empty properties file, which the tests treat as no
		// settings.
		Files.write(new File(Code, "mod_grk.properties").toPath(), Props.getBytes());
		// Real is called through the interface method, so it must implement both proxied
		// interfaces; addPin answers the Boolean returned by List.add.
		return new CFenroDor((IModuleContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {IModuleContainer.class, ISecurity.class}, (P, M, A) ->
				M.getName().equals("getCodeBase") ? Code.toURI().toString() :
				M.getName().equals("getUsergroups") ? Groups :
				M.getName().equals("addPin") ? Added.add((CPinInfo) A[0]) : M.invoke(Real, A)));
	}

	/**
	 * Depth-first and, unlike CTestStart.Find, tests the root itself as well.
	 */
	static Component Find(Container C, Predicate<Component> Is)
	{
		if (Is.test(C)) return C;
		for (Component K : C.getComponents())
			if (K instanceof Container && (K = Find((Container) K, Is)) != null) return K;
		return null;
	}

	// wartet auf ein gezeigtes Fenster mit einer Komponente dieser Art
	static <T> T Await(Class<T> Type) throws Exception
	{
		// Polls about 10 s, 100 ms at a time, across every shown window.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window W : Window.getWindows())
				if (W.isShowing() && Find(W, Type::isInstance) != null) return Type.cast(Find(W, Type::isInstance));
		throw new AssertionError(Type.getSimpleName() + " erscheint nicht");
	}

	@After
	public void CloseLists() throws Exception
	{
		// Runs on the EDT so no list or about dialog from this test is still around when the next
		// one waits for a window.
		SwingUtilities.invokeAndWait(() -> { for (Window W : Window.getWindows())
			if (W instanceof CDlgQueryList || W instanceof CDlgAbout) W.dispose(); });
	}

	@Test
	public void LineFormatAndAxisFlip() throws Exception
	{
		// With FlipAxis the first value is Y: "5335000,4469000" gives GeoPosX 4469000 and GeoPosY
		// 5335000; "#" in the label becomes an HTML break, the unparsable line adds no pin, and a
		// line without label leaves the tooltip null.
		CFenroDor Grk = NewGrk("FlipAxis=TRUE", "");
		SwingUtilities.invokeAndWait(() -> { Grk.onInitialUpdate(); Grk.onShowDetails(new Object[] {
			"Grk (EPSG:31468)", "5335000,4469000,A#B#C", "kaputt", "5336000.5,4470000"}); });
		assertEquals(2, Added.size());
		assertEquals(4469000, Added.get(0).GeoPosX, 0);
		assertEquals(5335000, Added.get(0).GeoPosY, 0);
		assertEquals("<html>A<br>B<br>C</html>", Added.get(0).PinTipText);
		assertEquals(4470000, Added.get(1).GeoPosX, 0);
		assertEquals(null, Added.get(1).PinTipText);

		// anderes EPSG im Kopf: Pin nach Transformation ins interne System
		CGeoShape Gk = new CGeoShape(31468);
		Gk.Add(new CPoint(4470000, 5336000));
		// Converts a point to EPSG:25832 and sends it back Y first; the expected values are the
		// original EPSG:31468 coordinates within 0.01, so the pin is transformed from the header's
		// system.
		CPoint Utm = (CPoint) CTestStart.Start().GetMainInterface().TransformCRS(Gk, 25832, true).Points.get(0);
		SwingUtilities.invokeAndWait(() -> Grk.onShowDetails(new Object[] {"(EPSG:25832)", Utm.PosY + "," + Utm.PosX + ",U"}));
		assertEquals(4470000, Added.get(Added.size() - 1).GeoPosX, 0.01);
		assertEquals(5336000, Added.get(Added.size() - 1).GeoPosY, 0.01);
	}

	@Test
	public void AuthGroupGatesMenu() throws Exception
	{
		// Cases: "[grk" shows the menu only when the groups contain grk; "]grk" hides it when grk
		// is present and shows it for the different group gr; no setting shows it.
		assertTrue(NewGrk("AuthGroup=[grk", ",admin,grk,").getMenu().isVisible());
		assertFalse(NewGrk("AuthGroup=[grk", ",admin,").getMenu().isVisible());
		assertFalse(NewGrk("AuthGroup=]grk", ",grk,").getMenu().isVisible());
		assertTrue(NewGrk("AuthGroup=]grk", ",gr,").getMenu().isVisible());
		assertTrue(NewGrk("", "").getMenu().isVisible());
	}

	@Test
	public void TogglesAndAbout() throws Exception
	{
		CFenroDor Grk = NewGrk("", "");
		SwingUtilities.invokeAndWait(() -> { Grk.onInitialUpdate(); Grk.onShowDetails(new Object[] {"(EPSG:31468)", "1,2,A"});
			Grk.ActionShowTooltips(null); Grk.ActionShowBubbles(null); Grk.ActionShowPoints(null); });
		// After one point and the three toggles there are three recorded pins; the last has no
		// tooltip but a bubble with the label and two breaks.
		assertEquals(3, Added.size());	// Auswertung aus: keine Pins mehr
		assertEquals(null, Added.get(2).PinTipText);
		assertEquals("<html>A<br><br></html>", Added.get(2).PinBubbleText);
		// invokeLater keeps the test thread free while the dialog opens; CloseLists disposes it.
		SwingUtilities.invokeLater(() -> Grk.ActionAbout(null));
		Await(CDlgAbout.class);
	}

	@Test
	public void ListZoomsToOneAndAll() throws Exception
	{
		// Am geladenen Modul: erste Zeile ist gewählt
		CMainInterface Mod = CTestStart.Start().GetMainInterface();
		// Uses the loaded module so pins and zooms reach the real map.
		CFenroDor Grk = (CFenroDor) Mod.getExternModule("FenroDor");
		for (int i = 0; i < 100 && !Mod.getImgInfo().IsImgValid(); i++) Thread.sleep(100);	// erstes Kartenbild
		CRect Org = Mod.getImgInfo().GetMapRect();
		SwingUtilities.invokeAndWait(() -> Grk.onShowDetails(new Object[] {"(EPSG:31468)", "4469000,5335000,A", "4471000,5337000,B"}));
		CDlgQueryList List = Await(CDlgQueryList.class);
		for (String Button : new String[] {"Zoom", "Auf Alle zoomen"})
		{
			SwingUtilities.invokeAndWait(() -> ((JButton) Find(List, K -> K instanceof JButton && Button.equals(((JButton) K).getText()))).doClick());
			// Zoom centres on the first point; zooming to all centres on the midpoint of 4469000
			// and 4471000, that is 4470000.
			double X = Button.equals("Zoom") ? 4469000 : 4470000;
			CRect Map = Org;
			// Compares doubled centres to avoid division; a tolerance of 2 allows one unit of
			// drift in the centre.
			for (int i = 0; i < 100 && Math.abs(Map.Pt1X + Map.Pt2X - 2 * X) > 2; i++, Thread.sleep(100))
				Map = Mod.getImgInfo().GetMapRect();
			assertEquals(Button, 2 * X, Map.Pt1X + Map.Pt2X, 2);
		}
		// A header without points clears the list's pins, then the original map extent is
		// restored.
		SwingUtilities.invokeAndWait(() -> { List.dispose(); Grk.onShowDetails(new Object[] {"(EPSG:31468)"});
			Mod.updateImage(Org.Pt1X, Org.Pt1Y, Org.Pt2X, Org.Pt2Y); });
	}

	@Test
	public void OwnSymbolIsSavedAsUserProperty() throws Exception
	{
		// Ja → Dateiauswahl → Positions-Pixel OK; danach Nein → Standardsymbol
		ISecurity Sec = CTestStart.Start().GetMainInterface();
		CFenroDor Grk = (CFenroDor) CTestStart.Start().GetMainInterface().getExternModule("FenroDor");
		File Png = Tmp.newFile("flag.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", Png);
		for (int Answer : new int[] {JOptionPane.YES_OPTION, JOptionPane.NO_OPTION})
		{
			// invokeLater because the question, file chooser and spot dialog block the EDT caller
			// until answered.
			SwingUtilities.invokeLater(() -> Grk.SelectPinImage());
			JOptionPane Ask = Await(JOptionPane.class);
			SwingUtilities.invokeAndWait(() -> Ask.setValue(Answer));
			if (Answer == JOptionPane.YES_OPTION)
			{
				JFileChooser Chooser = Await(JFileChooser.class);
				SwingUtilities.invokeAndWait(() -> { Chooser.setSelectedFile(Png); Chooser.approveSelection(); });
				CDlgSpot Spot = Await(CDlgSpot.class);
				// CloseStatus 1 before dispose makes the spot dialog count as confirmed, as OnOK
				// does in CDlgLogon.
				SwingUtilities.invokeAndWait(() -> { Spot.DlgExt.CloseStatus = 1; Spot.dispose(); });
				// Lets the code after the spot dialog finish storing the property before it is
				// read.
				CTestStart.WaitIdle();
				assertEquals("flag.png", Sec.ReadUserProperty("Grk", "SymbolName", null));
			}
		}
		CTestStart.WaitIdle();
		// The No answer resets the name to empty, while the spot is still stored.
		assertEquals("", Sec.ReadUserProperty("Grk", "SymbolName", null));
		assertEquals("1,14", Sec.ReadUserProperty("Grk", "SymbolSpot", null));
	}
}
