package ValdeTo;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import javax.swing.SwingUtilities;

/**
 * Testhilfe: startet einmal je JVM den Stand-in-Server (stubs/) und das Programm selbst über CMainFrame.main,
 * mit der ausgelieferten Code-Basis und allen Modulen, so wie README's Startbefehl.
 */
public class CTestStart
{
	private static CMainFrame MainFrame = null;

	public static synchronized CMainFrame Start() throws Exception
	{
		if (MainFrame != null) return MainFrame;
		StubServer.CStubServer.Start(18080, new File("stubs/data"), new File("target/stub/ris.sqlite"),
			new File("001_ValdeTo/codebase/file"));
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
		CMainFrame.main(new String[] {"codebase=" + new File("001_ValdeTo/codebase").toURI(),
			"FenroDor", "IxsaLix", "ModLocal", "ModBlend", "ModAlb", "ModDigi", "WebViewer"});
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
}
