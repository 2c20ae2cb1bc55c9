/*
 * Drives the running map program the way a user would, through its print, image-export and
 * saved-map functions. One main frame and one image control are found once in Init and shared by
 * every test. Init also records the print properties and the map extent, and Done writes them
 * back, because CSettingsJobsTest reuses this frame through the same static fields. Helpers
 * trigger menu items, click buttons by label, wait for modal dialogs and answer message boxes from
 * the test thread, while component changes are wrapped in Edt calls. The tests cover the print
 * frame arithmetic, the setup dialog, the frame tool, rendering a page through Printable, image
 * export, and storing, renaming, loading and deleting a .map file.
 */
package ValdeTo;

import static org.junit.Assert.*;
import static ValdeTo.CTestStart.*;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.swing.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs (Druckeinstellungen, Druckrahmen, Drucken, Bild speichern, Karten) im laufenden Programm.
 * Ohne Drucker: der Test Drucken zeichnet die Druckseite über die Printable-Schnittstelle des Programms (300 dpi Druckbild).
 */
public class CPrintJobsTest
{
	/**
	 * Static so that CSettingsJobsTest, which imports these statics and calls Init, works on the
	 * same running frame.
	 */
	static CMainFrame F;
	static CCtrlImage I;
	/**
	 * Print properties as they were before any test; Done passes them back to SetPrintProperties
	 * and bases the toolbar scale state on them.
	 */
	static CPrintProps Old;
	/**
	 * Map rectangle at start; Done zooms back to it by joining the four corner values with commas
	 * for ViewExtentRect.
	 */
	static CRect View = new CRect();

	@BeforeClass
	public static void Init() throws Exception
	{
		F = CTestStart.Start();
		// The predicate accepts any component, so the first CCtrlImage that Find reaches is taken.
		I = Find(F, CCtrlImage.class, C -> true);
		Old = I.GetPrintProperties();
		I.GetMapRect(View);
	}

	@AfterClass
	public static void Done() throws Exception
	{
		I.SetPrintProperties(Old);
		// The toolbar scale control is enabled only when the restored PrintScale is above zero.
		Edt(() -> Find(F, CMainToolbar.class, C -> true).SetScaleEnabled(Old.PrintScale > 0));
		Edt(() -> F.ViewExtentRect(View.Pt1X + "," + View.Pt1Y + "," + View.Pt2X + "," + View.Pt2Y, false));
	}

	// Regel: Druckrahmen = bedruckbare Fläche (Papier, Ausrichtung, Legende) mal Maßstab, um die Druckmitte
	@Test
	public void Regeln_Druckrahmen()
	{
		Frame(4, 0, true, 7, 383.31, 482.38);	// 1:2000, Legendenkasten 2,9 cm
		Frame(4, 1, false, 1, 270.19, 191.66);	// 1:1000 quer
		Frame(3, 0, false, 1, 278.66, 393.19);
		Frame(4, 0, false, 0, 0, 0);		// aktueller Ausschnitt: kein Rahmen
		// A landscape PageFormat reports its width along the long paper side, so the width here
		// checks that orientation 1 was applied.
		PageFormat A3 = I.GetPrintFormat(PrinterJob.getPrinterJob(), 3, 1);
		assertEquals(PageFormat.LANDSCAPE, A3.getOrientation());
		assertEquals(1190.55, A3.getWidth(), 0.01);
	}

	/**
	 * Sets one combination of paper, orientation, legend and scale, with variable scale 2000 and
	 * print centre X 4470000, then checks the width and height of the resulting frame and that its
	 * X centre stays on 4470000. For example, the first call expects a 383.31 wide frame, so its
	 * corners lie 191.655 either side of 4470000.
	 */
	static void Frame(int DinA, int Orient, boolean Legend, int Scale, double W, double H)
	{
		CPrintProps P = new CPrintProps();
		P.SizeDinA = DinA;
		P.Orientation = Orient;
		P.Legend = Legend;
		P.PrintScale = Scale;
		P.VarScale = 2000;
		P.PrnPosX = 4470000;
		I.SetPrintProperties(P);
		CRect R = new CRect();
		// GetPrintFrame reports whether a frame exists; the result must be true exactly when Scale
		// is above zero. With Scale 0 the sizes are not checked.
		assertEquals(Scale > 0, I.GetPrintFrame(R, true, false));
		if (Scale == 0) return;
		assertEquals(W, R.Pt2X - R.Pt1X, 0.01);
		assertEquals(H, R.Pt2Y - R.Pt1Y, 0.01);
		assertEquals(4470000, (R.Pt1X + R.Pt2X) / 2, 1e-6);
	}

	// Datei › Druckeinstellungen: Querformat, Rahmen 1:5000, Legendentext → Rahmen um die Kartenmitte
	@Test
	public void Druckeinstellungen() throws Exception
	{
		CDlgPrintSetup D = Setup(5000, "Probedruck");
		Click(D, "Querformat");
		Edt(() -> D.OnOK(null));
		// OnOK runs on the event thread; WaitIdle lets its follow-up work finish before the
		// properties are read back.
		CTestStart.WaitIdle();
		CPrintProps P = I.GetPrintProperties();
		assertEquals(1, P.Orientation);
		// Choosing the 1:5000 radio button in Setup is stored as PrintScale 2.
		assertEquals(2, P.PrintScale);
		assertEquals("Probedruck", P.PrnText);
		CRect M = new CRect();
		// Polls until the map has stopped updating, is re-centred on the print X position within
		// 1, and is wider than 1351, so that the whole frame lies inside it.
		Wait(() -> !F.IsMapUpdating() && I.GetMapRect(M) && Math.abs((M.Pt1X + M.Pt2X) / 2 - P.PrnPosX) < 1
			&& M.Pt2X - M.Pt1X > 1351);	// Rahmen 0,27 m × 5000 passt in die Karte
		assertTrue(I.GetPrintFrame());
		// The tool button is located by its tooltip; finding it means the frame tool is offered
		// once a frame exists.
		assertNotNull("Druckrahmen-Werkzeug frei", Find(F, AbstractButton.class, B -> "Druckrahmen setzen".equals(B.getToolTipText())));
	}

	// Dialog Druckeinstellungen öffnen (wie der Menüpunkt) und Hochformat, A4, Maßstab und Text wählen
	static CDlgPrintSetup Setup(int Scale, String Text) throws Exception
	{
		// Menu returns as soon as the item's action has started, so the modal dialog may still be
		// opening; Win waits for it.
		Menu("Druckeinstellungen...");
		CDlgPrintSetup D = Win(CDlgPrintSetup.class);
		Click(D, "Hochformat");
		Click(D, "DIN A4");
		Click(D, "Druckrahmen im Maßstab 1:" + Scale);
		JCheckBox B = Find(D, JCheckBox.class, C -> C.getText().startsWith("Text Legende"));
		// The box is clicked only while unchecked, so the legend ends up selected whatever state
		// an earlier test left.
		if (!B.isSelected()) Edt(B::doClick);
		// The first enabled text field is taken as the legend text; OnPrnText is called in the
		// same event-thread step right after setText.
		JTextField T = Find(D, JTextField.class, C -> C.isEnabled());
		Edt(() -> { T.setText(Text); D.OnPrnText(null); });
		return D;
	}

	// Werkzeug "Druckrahmen setzen" ziehen setzt die Druckmitte, "Druckrahmen finden" zoomt dorthin
	@Test
	public void DruckrahmenSetzenUndFinden() throws Exception
	{
		CDlgPrintSetup D = Setup(5000, "");
		Edt(() -> D.OnOK(null));
		CTestStart.WaitIdle();
		Wait(() -> !F.IsMapUpdating());
		Tool("Druckrahmen setzen");
		JComponent P = Find(I, CMainPane.class, C -> true);
		Edt(() -> {
			// Sends a synthetic press at (200,200), then a drag and release at (150,120). The
			// print centre must land on the geo position of the release point, as converted by
			// WndXGeo and WndYGeo.
			for (int Id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED})
				P.dispatchEvent(new MouseEvent(P, Id, 0, InputEvent.BUTTON1_MASK, Id == MouseEvent.MOUSE_PRESSED ? 200 : 150,
					Id == MouseEvent.MOUSE_PRESSED ? 200 : 120, 1, false, MouseEvent.BUTTON1));
		});
		CPrintProps Pr = I.GetPrintProperties();
		assertEquals(I.GetImgInfo().WndXGeo(150), Pr.PrnPosX, 1e-6);
		assertEquals(I.GetImgInfo().WndYGeo(120), Pr.PrnPosY, 1e-6);
		// Shifting the view moves the frame away from the centre. "Druckrahmen finden" must then
		// bring the map centre back to PrnPosX within 1.
		Edt(() -> F.ViewExtentOfs("5000,5000", false));
		Wait(() -> !F.IsMapUpdating());
		Menu("Druckrahmen finden");
		CRect M = new CRect();
		Wait(() -> !F.IsMapUpdating() && I.GetMapRect(M) && Math.abs((M.Pt1X + M.Pt2X) / 2 - Pr.PrnPosX) < 1);
		// Switches back to the move tool so later tests do not drag print frames by accident.
		Tool("Verschieben");
	}

	static void Tool(String Tip) throws Exception
	{
		Edt(() -> Find(F, AbstractButton.class, B -> Tip.equals(B.getToolTipText())).doClick());
	}

	// Druckbild bei 300 dpi vom Stand-in und die Seite 0 (Karte, Rahmen, Fußzeile); ohne Seite 1
	@Test
	public void Drucken() throws Exception
	{
		// Shows the gemeinden layer and fixes the extent, so the red boundary lines that are
		// counted below are on the page.
		Edt(() -> { F.SetLayerVisibility("StdServer:gemeinden", true); F.UpdateImage(4468000, 5330000, 4476000, 5338000); });
		Wait(() -> !F.IsMapUpdating());
		CPrintProps P = I.GetPrintProperties();
		// As Regeln_Druckrahmen shows, scale 0 gives no frame, so the current view is printed.
		P.PrintScale = 0;
		P.Legend = true;
		P.PrnText = "Probedruck";
		I.SetPrintProperties(P);
		PageFormat Fmt = I.GetPrintFormat(PrinterJob.getPrinterJob(), 4, 0);
		// SetPrintImage is private and is reached by reflection; a null result is the expected
		// outcome for 300 by 300.
		Method Set = CCtrlImage.class.getDeclaredMethod("SetPrintImage", int.class, int.class, PageFormat.class);
		Set.setAccessible(true);
		assertNull(Set.invoke(I, 300, 300, Fmt));
		// Printing starts only after a label with the print scale message has appeared.
		Wait(() -> Find(F, JLabel.class, L -> String.valueOf(L.getText()).contains("Der Maßstab der Druck Ausgabe beträgt 1:")) != null);
		BufferedImage Page = new BufferedImage(596, 842, BufferedImage.TYPE_INT_RGB);
		Graphics2D G = Page.createGraphics();
		G.setColor(Color.white);
		G.fillRect(0, 0, 596, 842);
		// Page 0 exists and page 1 does not, so the job is a single page.
		assertEquals(Printable.PAGE_EXISTS, I.print(G, Fmt, 0));
		assertEquals(Printable.NO_SUCH_PAGE, I.print(G, Fmt, 1));
		// Red counts strongly red pixels anywhere on the page. Text counts pixels with a low red
		// channel inside the footer box x 36–299, y 721–784.
		int Red = 0, Text = 0;
		for (int y = 0; y < 842; y++)
			for (int x = 0; x < 596; x++)
			{
				Color C = new Color(Page.getRGB(x, y));
				if (C.getRed() > 150 && C.getGreen() < 90) Red++;
				if (y > 720 && y < 785 && x > 35 && x < 300 && C.getRed() < 100) Text++;
			}
		assertTrue("Gemeindegrenzen auf der Seite", Red > 100);
		assertTrue("Fußzeile mit Titel, Maßstab und Text", Text > 300);
		// A black pixel at (25,400) shows the left page border.
		assertEquals(Color.black.getRGB(), Page.getRGB(25, 400));	// Seitenrahmen links
	}

	// Datei › Bild abspeichern ohne Markierung: ganzer Ausschnitt, kleinste Größe als JPG, 210 % als PNG;
	// mit Messtext: er steht im Bild, wo er am Bildschirm steht, und gleich groß zur Karte
	@Test
	public void BildAbspeichern() throws Exception
	{
		// The active tool is remembered so that the finally block can restore it.
		IExternTool Org = F.GetActiveTool();
		Edt(() ->
		{
			// With the area tool active, the text button followed by a click at (200,150) places a
			// measurement text. Its colour is then set to magenta so that Magenta can locate it on
			// screen and in the export.
			F.SetActiveTool(F.ToolArea);
			I.DlgMeasures.textButton.doClick();
			Component Map = F.GetMapComponent();
			Map.dispatchEvent(new MouseEvent(Map, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 200, 150, 1, false, 1));
			Map.dispatchEvent(new MouseEvent(Map, MouseEvent.MOUSE_RELEASED, 0, 0, 200, 150, 1, false, 1));
			I.DlgMeasures.DlgMessText.TextArea.setText("Grenzstein 7");
			((CMessText.CTextItem)I.MessText.TextList.get(0)).Co = Color.MAGENTA;
		});
		BufferedImage Screen = Paint(I);
		try
		{
			// The JPG at the smallest size only checks that export works; only the 210 % PNG is
			// compared with the screen.
			Export(0, "jpg");
			BufferedImage Img = Export(210, "png");
			// k scales screen pixels to export pixels. For example, a component 800 wide with an
			// export 1680 wide gives k = 2.1, so a text box at screen x 100 is expected near x
			// 210, within 0.1 × text width × k.
			double k = Img.getWidth() / (double)I.getWidth();
			Rectangle S = Magenta(Screen), B = Magenta(Img);
			assertTrue(S.width > 20);
			for (int[] V : new int[][] {{S.x, B.x}, {S.y, B.y}, {S.width, B.width}, {S.height, B.height}})
				assertEquals(S + " " + B, V[0] * k, V[1], 0.1 * S.width * k);
		}
		finally
		{
			// Clearing TextList removes the magenta text so later tests start without it.
			Edt(() -> { I.MessText.TextList.clear(); F.SetActiveTool(Org); });
		}
	}

	// Bild abspeichern mit der Größe in Prozent (0: kleinste) und dem Format; liefert das gelesene Bild
	static BufferedImage Export(int Percent, String Format) throws Exception
	{
		// A fresh temporary directory keeps karte.<format> from meeting an older file.
		File Dir = Files.createTempDirectory("bild").toFile();
		Menu("Bild abspeichern...");
		// Answers the program's question about saving the whole visible area, since nothing is
		// marked.
		Msg("gesamten sichtbaren");
		CDlgResolution D = Win(CDlgResolution.class);
		JSlider S = Find(D, JSlider.class, C -> true);
		Edt(() -> { S.setValue(Percent == 0 ? S.getMinimum() : Percent); Find(D, JComboBox.class, C -> true).setSelectedItem(Format); });
		// The size shown by the dialog is read before OK and must equal the size of the file that
		// is read back.
		Dimension Size = D.GetImgSize();
		Click(D, "OK");
		JFileChooser C = Comp(JFileChooser.class, X -> true);
		// The name is given without an extension; the message and the read below expect the chosen
		// format to be appended.
		Edt(() -> { C.setSelectedFile(new File(Dir, "karte")); C.approveSelection(); });
		Msg("Bild-Datei 'karte." + Format + "' abgespeichert.");
		BufferedImage Img = ImageIO.read(new File(Dir, "karte." + Format));
		assertEquals(Size, new Dimension(Img.getWidth(), Img.getHeight()));
		return Img;
	}

	// Umriss der magentafarbenen Bildpunkte (der Messtext)
	static Rectangle Magenta(BufferedImage Img)
	{
		// Holds null until the first matching pixel. If no pixel matches, an empty rectangle is
		// returned, whose width 0 fails the check S.width > 20.
		Rectangle R = null;
		for (int x = 0; x < Img.getWidth(); x++)
			for (int y = 0; y < Img.getHeight(); y++)
			{
				// A pixel counts as magenta when red and blue are above 180 and green is below
				// 100; each hit grows R to the union of all hits.
				Color C = new Color(Img.getRGB(x, y));
				if (C.getRed() > 180 && C.getGreen() < 100 && C.getBlue() > 180)
					if (R == null) R = new Rectangle(x, y, 1, 1); else R.add(new Rectangle(x, y, 1, 1));
			}
		return R == null ? new Rectangle() : R;
	}

	// Karte speichern (Schlüssel der .map-Datei), umbenennen, mit Themen laden, löschen
	@Test
	public void Karten() throws Exception
	{
		CCtrlLayers L = Find(F, CCtrlLayers.class, C -> true);
		Edt(() -> F.SetLayerVisibility("StdServer:flurstuecke", true));
		Wait(() -> !F.IsMapUpdating() && I.GetMapRect(new CRect()));	// erst eine stehende Karte hat ein Gebiet
		Menu("Aktuelle Karte speichern...");
		CDlgMapStore S = Win(CDlgMapStore.class);
		Edt(() -> { Find(S, JTextField.class, C -> true).setText("Test"); S.OnOK(null); });
		Msg("Karte 'Test' abgespeichert.");
		Properties Map = new Properties();
		File File = new File(F.GetBasePath(), "Test.map");
		try (FileInputStream In = new FileInputStream(File)) { Map.load(In); }
		// Sorting the keys in a TreeSet makes the string comparison independent of the order of
		// the Properties entries.
		assertEquals("[ClientWms, LocaLayer, PreSelect, PreView]", new java.util.TreeSet<>(Map.stringPropertyNames()).toString());
		assertTrue(Map.getProperty("PreSelect").contains("StdServer:flurstuecke;"));
		Edt(() -> { F.SetLayerVisibility("StdServer:flurstuecke", false); F.ViewExtentOfs("3000,0", false); });
		Wait(() -> !F.IsMapUpdating());	// verschobene Karte steht, dann erst laden
		// An empty Test2.map makes the rename hit an existing file, which brings up the overwrite
		// question.
		Files.writeString(new File(F.GetBasePath(), "Test2.map").toPath(), "");	// Umbenennen auf eine vorhandene Karte fragt nach
		CDlgMapLoad D = Load("Test");
		// Later is used because OnRename opens a modal dialog that would block the caller.
		Later(D::OnRename);
		CDlgMapStore R = Win(CDlgMapStore.class);
		Later(() -> { Find(R, JTextField.class, C -> true).setText("Test2"); R.OnOK(null); });
		Msg("Die Karte 'Test2'\nexistiert bereits.");
		// The rename is complete once Test2.map exists and the original Test.map is gone.
		Wait(() -> new File(F.GetBasePath(), "Test2.map").isFile() && !File.exists());
		Edt(D::OnLoad);
		// PreView holds four comma-separated values; the expected X centre is the mean of the
		// first and the third.
		String[] V = Map.getProperty("PreView").split(",");
		CRect M = new CRect();
		Wait(() -> !F.IsMapUpdating() && I.GetMapRect(M)
			&& Math.abs((M.Pt1X + M.Pt2X) / 2 - (Double.parseDouble(V[0]) + Double.parseDouble(V[2])) / 2) < 1);
		// The layer was hidden before loading, so it can only be checked again if it came back
		// from the stored map.
		assertTrue(L.GetAllCheckedMapLayers().contains("StdServer:flurstuecke;"));
		CDlgMapLoad E = Load("Test2");
		Later(E::OnDelete);
		Msg("Wollen Sie die Karte 'Test2' wirklich löschen?");
		Wait(() -> !new File(F.GetBasePath(), "Test2.map").exists());
		// Closes the load dialog and hides the layer again.
		Edt(() -> { E.OnCancel(null); F.SetLayerVisibility("StdServer:flurstuecke", false); });
	}

	static CDlgMapLoad Load(String Name) throws Exception
	{
		Menu("Definierte Karte laden...");
		CDlgMapLoad D = Win(CDlgMapLoad.class);
		Edt(() -> Find(D, JComboBox.class, C -> true).setSelectedItem(Name));
		return D;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Hilfen: Menüs und Meldungen wie ein Benutzer bedienen (modale Dialoge aus dem Testfaden); weitere in CTestStart
	//-----------------------------------------------------------------------------------------------------------------
	// Menüpunkt der Menüzeile auslösen, sobald er frei ist (kehrt sofort zurück, auch vor einem modalen Dialog)
	static void Menu(String Text) throws Exception
	{
		JMenuItem It = Item(Find(F, CMainMenu.class, C -> true), Text);
		// Each attempt resets Done to 0 and queues a click that happens only if the item is
		// enabled. compareAndSet then marks the attempt as blocked unless Fired has already set 1.
		// Wait returns as soon as either has happened.
		AtomicInteger Done = new AtomicInteger();	// 1 = ausgelöst, 2 = gesperrt
		// ausgelöst erst, wenn die Aktion läuft: ein Kartenaufbau kann den Punkt zwischen Prüfen und Klick sperren
		java.awt.event.ActionListener Fired = e -> Done.set(1);	// zuletzt angemeldet: meldet vor der Aktion
		It.addActionListener(Fired);
		try
		{
			// Up to 150 attempts, 100 ms apart, until the action has fired.
			for (int i = 0; i < 150 && Done.get() != 1; i++, Thread.sleep(100))
			{
				Done.set(0);
				Later(() -> { if (It.isEnabled()) It.doClick(); Done.compareAndSet(0, 2); });
				Wait(() -> Done.get() > 0);
			}
		}
		finally
		{
			It.removeActionListener(Fired);
		}
		// Fails with the menu text when the item never fired within the attempts.
		assertEquals(Text, 1, Done.get());
	}

	static void Click(Container C, String Text) throws Exception
	{
		Edt(() -> Find(C, AbstractButton.class, B -> Text.equals(B.getText())).doClick());
	}

	// Bestandteil eines gezeigten Dialogs abwarten
	static <C> C Comp(Class<C> Cls, Predicate<C> Test) throws Exception
	{
		// Polls every showing JDialog up to 150 times, 100 ms apart, returns the first component
		// that matches, and throws when none appears.
		for (int i = 0; i < 150; i++, Thread.sleep(100))
			for (Window W : Window.getWindows())
			{
				C Res = W.isShowing() && W instanceof JDialog ? Find(W, Cls, Test) : null;
				if (Res != null) return Res;
			}
		throw new AssertionError("kein " + Cls.getSimpleName());
	}

	// Meldung oder Frage (JOptionPane) mit diesem Text abwarten und mit OK/Ja schließen
	static void Msg(String Part) throws Exception
	{
		// Setting the value on the pane closes its dialog. OK_OPTION has the same value as
		// YES_OPTION, so this also answers yes/no questions with yes.
		JOptionPane P = Comp(JOptionPane.class, C -> String.valueOf(C.getMessage()).contains(Part));
		Edt(() -> P.setValue(JOptionPane.OK_OPTION));
	}
}
