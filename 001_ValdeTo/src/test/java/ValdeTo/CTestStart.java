package ValdeTo;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Testhilfe: startet einmal je JVM (je Testklasse, siehe pom.xml) den Stand-in-Server (stubs/) und das Programm selbst über CMainFrame.main,
 * mit der ausgelieferten Code-Basis und allen Modulen (oder nur den genannten), so wie README's Startbefehl.
 * Dazu die gemeinsamen Hilfen der Testklassen: Fenster und Bestandteile finden, warten, im EDT ausführen.
 */
public class CTestStart
{
	private static CMainFrame MainFrame = null;

	public static CMainFrame Start() throws Exception
	{
		return Start("FenroDor", "IxsaLix", "ModLocal", "ModBlend", "ModAlb", "ModDigi", "WebViewer");
	}

	/** Programm nur mit diesen Modul-Ids als Startparametern */
	public static synchronized CMainFrame Start(String... Modules) throws Exception
	{
		if (MainFrame != null) return MainFrame;
		// Stand-in auf einem freien Port; die Code-Basis wird mit diesem Port als WebService kopiert
		File Work = Files.createTempDirectory("ris-test").toFile();
		// eigenes Benutzerverzeichnis je JVM: jede Testklasse beginnt ohne Dateien einer vorigen
		System.setProperty("user.home", new File(Work, "home").getPath());
		int Port = StubServer.CStubServer.Start(0, new File("stubs/data"), new File(Work, "ris.sqlite"),
			new File("001_ValdeTo/codebase/file")).getAddress().getPort();
		File Code = new File(Work, "codebase");
		Code.mkdirs();
		for (File F : new File("001_ValdeTo/codebase").listFiles())
			if (F.isFile()) Files.copy(F.toPath(), new File(Code, F.getName()).toPath());
		Path Def = new File(Code, "default.properties").toPath();
		Files.write(Def, new String(Files.readAllBytes(Def), StandardCharsets.ISO_8859_1)
			.replace("127.0.0.1:18080", "127.0.0.1:" + Port).getBytes(StandardCharsets.ISO_8859_1));
		// Monitorauflösung als bestimmt hinterlegen, sonst fragt CheckDpi mit einem modalen Dialog
		File Base = new File(System.getProperty("user.home"), "ris");
		Base.mkdirs();
		Dimension Screen = Toolkit.getDefaultToolkit().getScreenSize();
		Properties Dpi = new Properties();
		Dpi.setProperty("MonitorPixel", CImgInfo.DpiToPixelSize(96) + ";" + Screen.width + ";" + Screen.height);
		try (FileOutputStream Out = new FileOutputStream(new File(Base, "display_" + System.getProperty("user.name") + ".properties")))
		{
			Dpi.store(Out, null);
		}
		String[] Args = new String[Modules.length + 1];
		Args[0] = "codebase=" + Code.toURI();
		System.arraycopy(Modules, 0, Args, 1, Modules.length);
		CMainFrame.main(Args);
		for (Frame F : Frame.getFrames())
			if (F instanceof CMainFrame) MainFrame = (CMainFrame) F;
		// warten, bis die Module geladen sind und der erste Kartenaufbau angestoßen ist
		for (int i = 0; i < 300 && MainFrame.GetMainInterface().Init < 1; i++) Thread.sleep(100);
		WaitIdle();
		return MainFrame;
	}

	/** Wartet, bis die Ereignisschlange des Programms abgearbeitet ist. */
	public static void WaitIdle() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Bestandteil der Art Cls unter Root (auch verschachtelt), der Test erfüllt, sonst null. */
	public static <C> C Find(Container Root, Class<C> Cls, Predicate<C> Test)
	{
		if (Root == null) return null;
		for (Component Item : Root.getComponents())
		{
			if (Cls.isInstance(Item) && Test.test(Cls.cast(Item))) return Cls.cast(Item);
			C Res = Item instanceof Container ? Find((Container)Item, Cls, Test) : null;
			if (Res != null) return Res;
		}
		return null;
	}

	/** Komponente in irgendeinem sichtbaren Fenster abwarten. */
	public static <C> C Wfind(Class<C> Cls) throws Exception
	{
		for (int i = 0; i < 150; i++, Thread.sleep(100))
			for (Window W : Window.getWindows())
			{
				C Res = W.isShowing() ? Find(W, Cls, X -> true) : null;
				if (Res != null) return Res;
			}
		throw new AssertionError("keine " + Cls.getSimpleName());
	}

	/** Sichtbares Fenster der Art Cls abwarten. */
	public static <W extends Window> W Win(Class<W> Cls) throws Exception
	{
		return Win(Cls, W -> true);
	}

	public static <W extends Window> W Win(Class<W> Cls, Predicate<W> Test) throws Exception
	{
		for (int i = 0; i < 150; i++, Thread.sleep(100))
			for (Window W : Window.getWindows())
				if (Cls.isInstance(W) && W.isShowing() && Test.test(Cls.cast(W))) return Cls.cast(W);
		throw new AssertionError("kein Fenster " + Cls.getSimpleName());
	}

	/** Menüpunkt mit diesem Text (auch in Untermenüs). */
	public static JMenuItem Item(MenuElement Menu, String Text)
	{
		for (MenuElement E : Menu.getSubElements())
		{
			if (E instanceof JMenuItem && Text.equals(((JMenuItem)E).getText())) return (JMenuItem)E;
			JMenuItem Res = Item(E, Text);
			if (Res != null) return Res;
		}
		return null;
	}

	public interface Cond { boolean Ok() throws Exception; }

	/** Bis zu 15 s warten, bis C gilt. */
	public static void Wait(Cond C) throws Exception
	{
		for (int i = 0; i < 150 && !C.Ok(); i++) Thread.sleep(100);
		assertTrue(C.Ok());
	}

	/** Bis zu 10 s warten, bis Cond gilt. */
	public static void Until(BooleanSupplier Cond) throws Exception
	{
		for (int i = 0; i < 100 && !Cond.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(Cond.getAsBoolean());
	}

	/** Bestandteil so zeichnen, wie Swing es zeichnet (im EDT; ein Fehler dort lässt den Test scheitern) */
	public static BufferedImage Paint(Component C) throws Exception
	{
		BufferedImage B = new BufferedImage(C.getWidth(), C.getHeight(), BufferedImage.TYPE_INT_RGB);
		Edt(() -> C.paint(B.getGraphics()));
		return B;
	}

	/** Gleiche Bildpunkte? */
	public static boolean Same(BufferedImage A, BufferedImage B)
	{
		return Arrays.equals(A.getRGB(0, 0, A.getWidth(), A.getHeight(), null, 0, A.getWidth()),
			B.getRGB(0, 0, B.getWidth(), B.getHeight(), null, 0, B.getWidth()));
	}

	public interface Act { void Run() throws Exception; }

	/** Im EDT ausführen und darauf warten (nie für modale Dialoge). */
	public static void Edt(Act A) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> { try { A.Run(); } catch (Exception ex) { throw new RuntimeException(ex); } });
	}

	/** Später im EDT ausführen, ohne zu warten (für modale Dialoge). */
	public static void Later(Runnable R)
	{
		SwingUtilities.invokeLater(R);
	}

	/** Im EDT ausführen wie ein Menüpunkt; der zurückgegebene Faden wartet darauf (für modale Dialoge, join). */
	public static Thread Async(Runnable R)
	{
		Thread T = new Thread(() -> { try { SwingUtilities.invokeAndWait(R); } catch (Exception ex) { throw new RuntimeException(ex); } });
		T.start();
		return T;
	}
}
