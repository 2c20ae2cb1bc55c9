/*
 * Checks three parts of CMainExtension: the job file that drives the running program, the
 * municipality and district filters, and where user settings are stored. NewExtension builds an
 * extension on a bare main frame whose constructor never ran, with a fresh temporary folder as
 * BasePath. The job-file test instead starts the full program through CTestStart and uses that
 * program's own BasePath. It then restores the view and removes the pins and dialog it created.
 */
package ValdeTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Regeln, auf denen Siris Schnittstelle, Gebietssuche und Heimat-Einstellungen ruhen
public class CMainExtensionTest
{
	/**
	 * A new empty folder for each test, used as BasePath, so property files from one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder Temp = new TemporaryFolder();

	private CMainExtension NewExtension() throws Exception
	{
		// theUnsafe is a static field, so it is read with get(null); allocateInstance then creates
		// the frame without running any constructor, leaving every field at its default.
		Field Unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		Unsafe.setAccessible(true);
		// Hauptfenster ohne FrameInit (braucht Server)
		CMainFrame Frame = (CMainFrame) ((sun.misc.Unsafe) Unsafe.get(null)).allocateInstance(CMainFrame.class);
		// The extension is hung on the frame so that frame calls such as GetGkzWhere and
		// SaveUserProperty reach it.
		Frame.MainExtension = new CMainExtension(Frame, null);
		Frame.MainExtension.BasePath = Temp.getRoot().getPath();
		return Frame.MainExtension;
	}

	@Test
	public void JobFileDrivesRunningProgram() throws Exception
	{
		// Auftragsdatei von Hand; der 512-ms-Takt des laufenden Programms arbeitet sie ab
		CMainFrame Frame = CTestStart.Start();
		// Waits up to 10 s for the first valid map image, so that Org holds the real start view.
		for (int i = 0; i < 100 && !Frame.GetMainInterface().getImgInfo().IsImgValid(); i++) Thread.sleep(100);
		CRect Org = Frame.GetMainInterface().getImgInfo().GetMapRect();
		File Res = new File(Frame.MainExtension.BasePath, "siris.res"), Tmp = new File(Res.getParent(), "j.tmp");
		// An old result file would end the wait below at once, before this job ran.
		Res.delete();
		Files.write(Tmp.toPath(), ("ShowGkz\t162003\r\nViewExtentRect\t4468000,5334000,4472000,5338000\n" +
			"OnModCall\tFenroDor\tPunkte (EPSG:31468)\t4469000,5335000,A#B\t4471000,5337000,C\n" +
			"ShowPosition\t4469000.5\t5335000.25\n").getBytes(StandardCharsets.UTF_8));
		// The job is written under another name and then moved, so siris.job is never seen
		// half-written.
		Files.move(Tmp.toPath(), new File(Res.getParent(), "siris.job").toPath());
		for (int i = 0; i < 300 && !Res.exists(); i++) Thread.sleep(100);
		// ShowPosition is answered with four decimals and CRLF, for example 4469000.5 becomes
		// 4469000.5000.
		assertEquals("4469000.5000\t5335000.2500\r\n", new String(Files.readAllBytes(Res.toPath()), StandardCharsets.UTF_8));
		// Gemeindegebiet liest ein eigener Thread; erst danach steht der Ausschnitt fest (sonst verstellt er ihn nach dem Aufräumen)
		for (int i = 0; i < 300 && Thread.getAllStackTraces().keySet().stream().anyMatch(T -> T instanceof CGenericReadThread); i++)
			Thread.sleep(100);
		CRect Map = Org;	// Karte entsteht im Hintergrund
		// 8940000 is twice the centre 4470000 of ViewExtentRect; a tolerance of 2 on the sum
		// allows one unit on the centre.
		for (int i = 0; i < 300 && Math.abs(Map.Pt1X + Map.Pt2X - 8940000) > 2; i++, Thread.sleep(100))
			Map = Frame.GetMainInterface().getImgInfo().GetMapRect();
		CTestStart.WaitIdle();
		assertEquals(4470000, (Map.Pt1X + Map.Pt2X) / 2, 1);
		assertEquals(5336000, (Map.Pt1Y + Map.Pt2Y) / 2, 1);
		Window List = Arrays.stream(Window.getWindows()).filter(W -> W.isShowing() && W instanceof JDialog
			&& "Grk Auswertung".equals(((JDialog) W).getTitle())).findFirst().get();
		IExternModule Grk = Frame.GetMainInterface().getExternModule("FenroDor");
		// The OnModCall line lists two point groups, so two pins are expected.
		assertEquals(2, Frame.GetMainInterface().removeModulePins(Grk));

		// aufräumen: Liste zu, Pins weg, alter Ausschnitt
		SwingUtilities.invokeAndWait(() -> { List.dispose(); Grk.onShowDetails(new Object[] {"(EPSG:31468)"});
			Frame.UpdateImage(Org.Pt1X, Org.Pt1Y, Org.Pt2X, Org.Pt2Y); });
	}

	@Test
	public void AllAreaGkzRangeCoversEveryMunicipality() throws Exception
	{
		// Gebiets-Code 900000 laesst GkzStart/GkzStop auf den Vorgaben der Erweiterung
		CMainExtension Ext = NewExtension();
		// Three rows at the low end, the middle and the high end of the code range; a count of 3
		// means neither filter drops any of them.
		String Sql = "select count(*) from (select 100000 GKZ, 100 LKR union select 509123, 509 union select 998999, 998)" +
			" where (" + Ext.MainFrame.GetGkzWhere("GKZ") + ") and " + Ext.MainFrame.GetLkrWhere("LKR");
		try (Connection Db = DriverManager.getConnection("jdbc:sqlite::memory:");
			 ResultSet Rs = Db.createStatement().executeQuery(Sql))
		{
			assertEquals(3, Rs.getInt(1));
		}
	}

	@Test
	public void LocalSettingsLiveInBasePath() throws Exception
	{
		// Benutzer ohne Server-Einstellungsrecht: Einstellungen in <BasePath>/<Prefix>_<BaseName>.properties
		CMainExtension Ext = NewExtension();
		// The folder is new, so nothing has been saved yet.
		assertTrue(Ext.LoadHomeProperties("Grk").isEmpty());
		assertEquals(null, Ext.MainFrame.SaveUserProperty("Grk", "SymbolName", "Kreuz"));

		assertTrue(new File(Ext.BasePath, "Grk_" + Ext.BaseName + ".properties").isFile());
		assertEquals("Kreuz", Ext.MainFrame.ReadUserProperty("Grk", "SymbolName", null));
	}
}
