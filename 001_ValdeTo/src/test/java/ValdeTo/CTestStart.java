package ValdeTo;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
		// Stand-in auf einem freien Port; die Code-Basis wird mit diesem Port als WebService kopiert
		File Work = Files.createTempDirectory("ris-test").toFile();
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
		CMainFrame.main(new String[] {"codebase=" + Code.toURI(),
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
