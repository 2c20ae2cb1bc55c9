/*
 * Starts the whole program through CTestStart and checks the IxsaLix module from outside: its
 * registration as selection module BergServer, its lookup tables, and the path from a feature
 * query on the bergbau layer to the details dialog. Texts gathers texts from a component tree;
 * Message waits for the dialog titled Bergbau, returns its first text and closes it.
 */
package IxsaLix;

import static org.junit.Assert.*;

import ValdeTo.CMainFrame;
import ValdeTo.CMainInterface;
import ValdeTo.CRect;
import ValdeTo.CTestStart;
import ValdeTo.TreeLayerInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** Das Bergbau-Modul im laufenden Programm, wie LoadModules es einbindet. */
public class CIxsaLixTest
{
	/**
	 * Walks depth first in component order; an option pane adds its message before its own
	 * children are visited.
	 */
	static void Texts(Container C, List<String> Out)
	{
		for (Component K : C.getComponents())
		{
			if (K instanceof JTextComponent) Out.add(((JTextComponent) K).getText());
			if (K instanceof JOptionPane) Out.add(((JOptionPane) K).getMessage().toString());
			if (K instanceof Container) Texts((Container) K, Out);
		}
	}

	// wartet auf die Meldung "Bergbau", liefert ihren Text und schließt sie
	static String Message() throws Exception
	{
		// Checks at once and sleeps 100 ms after each pass, so it gives up after about 10 s.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window W : Window.getWindows())
				if (W.isShowing() && W instanceof JDialog && "Bergbau".equals(((JDialog) W).getTitle()))
				{
					List<String> Text = new ArrayList<>();
					Texts(W, Text);
					// Disposed before returning, so a later call cannot find this dialog again.
					SwingUtilities.invokeAndWait(W::dispose);
					return Text.get(0);
				}
		throw new AssertionError("keine Meldung");
	}

	@Test
	public void InfoQueryAndDetailsOnMiningLayer() throws Exception
	{
		CMainFrame Frame = CTestStart.Start();
		CMainInterface Mod = Frame.GetMainInterface();
		CIxsaLix Berg = (CIxsaLix) Mod.getExternModule("IxsaLix");
		assertSame(Berg, Frame.GetSelectionModule("BergServer"));	// Query-Tag aus modules.properties
		// The tables fill in the background, so this waits up to 5 s for QS to resolve.
		for (int i = 0; i < 50 && Berg.GetBergSchatz("QS").isEmpty(); i++) Thread.sleep(100);
		assertEquals("Quarzsand", Berg.GetBergSchatz("QS"));
		assertEquals("Bergwerkseigentum", Berg.GetBergEintrag("B2"));
		assertEquals("", Berg.GetBergEintrag("PV1"));	// nur Signaturen 'B%'

		// Info-Abfrage auf dem Thema bergbau (im Kartenausschnitt) → Ergebnisliste → Detaildialog
		CRect Org = Mod.getImgInfo().GetMapRect(), Map = Org;
		Mod.updateImage(4472000, 5336000, 4474000, 5338000);
		// Waits until the map centre reaches x = 4473000, that is until both x edges add up to
		// 8946000 within 10.
		for (int i = 0; i < 100 && Math.abs(Map.Pt1X + Map.Pt2X - 8946000) > 10; i++, Thread.sleep(100))
			Map = Mod.getImgInfo().GetMapRect();
		TreeLayerInfo Query = new TreeLayerInfo();
		Query.AddQueryLayer(Mod.getLayerInfo("StdServer", "bergbau"));
		Mod.StartFeatureQuery(Query, new CRect(4472800, 5337000, 4472900, 5337100), null);
		Object[] Row = null;
		for (int i = 0; i < 50 && Row == null; i++, Thread.sleep(100))
			Row = Mod.getSelectedFeature();	// die erste Zeile wird gewählt
		// Column 10 holds 1002, the number the details dialog must show.
		assertEquals("1002", Row[10].toString());
		Window[] Dlg = new Window[1];
		Object[] Sel = Row;
		SwingUtilities.invokeAndWait(() -> Dlg[0] = Berg.onShowDetails(Sel));
		List<String> Text = new ArrayList<>();
		// The dialog fills its fields later, so the texts are gathered anew on each pass until
		// BB-1002-19 appears.
		for (int i = 0; i < 50 && !Text.contains("BB-1002-19"); i++, Thread.sleep(100))
		{
			Text.clear();
			Texts((Container) Dlg[0], Text);
		}
		assertTrue(Text.toString(), Text.containsAll(Arrays.asList("1002", "Tongrube Waldkirchen", "Bergwerkseigentum", "BB-1002-19")));
		SwingUtilities.invokeAndWait(() -> { Dlg[0].dispose(); Frame.ClearFeatures(); });
		Mod.updateImage(Org.Pt1X, Org.Pt1Y, Org.Pt2X, Org.Pt2Y);

		// ohne Buchnummer: Meldung statt Dialog
		new Thread(() -> Berg.onShowDetails(new Object[] {new Object[] {""}})).start();
		// The call above runs on its own thread because it shows a message; a row with an empty
		// number must yield this message.
		assertEquals("Der Sachdatensatz zu dieser Buchnummer ist nicht auffindbar.", Message());
		// invokeLater leaves the test thread free to search for the about window.
		SwingUtilities.invokeLater(() -> Berg.ActionAbout(null));
		Window About = null;
		for (int i = 0; i < 50 && About == null; i++, Thread.sleep(100))
			About = Arrays.stream(Window.getWindows()).filter(W -> W instanceof CDlgAbout && W.isShowing()).findFirst().orElse(null);
		SwingUtilities.invokeAndWait(About::dispose);
	}
}
