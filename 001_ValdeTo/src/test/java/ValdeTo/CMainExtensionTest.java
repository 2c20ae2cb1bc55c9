package ValdeTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Regeln, auf denen Siris Schnittstelle, Gebietssuche und Heimat-Einstellungen ruhen
public class CMainExtensionTest
{
	@Rule
	public TemporaryFolder Temp = new TemporaryFolder();

	// Hauptfenster ohne FrameInit (braucht Server); merkt sich die Aufrufe der Einstiegspunkte
	public static class CJobFrame extends CMainFrame
	{
		List<String> Calls;

		@Override public void ShowGkz(String Gkz) { Calls.add("ShowGkz " + Gkz); }
		@Override public void ViewExtentRect(String View, boolean PromptError) { Calls.add("ViewExtentRect " + View); }
		@Override public void OnModCall(String ModID, Object[] Call) { Calls.add("OnModCall " + ModID + " " + Arrays.toString(Call)); }
		@Override public String ShowPosition(double GeoX, double GeoY) { return GeoX + "\t" + GeoY; }
	}

	private CMainExtension NewExtension() throws Exception
	{
		Field Unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		Unsafe.setAccessible(true);
		CJobFrame Frame = (CJobFrame) ((sun.misc.Unsafe) Unsafe.get(null)).allocateInstance(CJobFrame.class);
		Frame.Calls = new ArrayList<>();
		Frame.MainExtension = new CMainExtension(Frame, null);
		Frame.MainExtension.BasePath = Temp.getRoot().getPath();
		return Frame.MainExtension;
	}

	@Test
	public void JobFileRunsEntryPointsAndAnswersPosition() throws Exception
	{
		CMainExtension Ext = NewExtension();
		File Job = new File(Ext.BasePath, "siris.job");
		Files.write(Job.toPath(), ("ShowGkz\t162000\r\n" +
			"ViewExtentRect\t4460000,5330000,4470000,5340000\n" +
			"OnModCall\tFenroDor\tPunkte (EPSG:31468)\t4465000,5335000,A#B\t4466000,5336000,C\n" +
			"ShowPosition\t4465000.5\t5335000.25\n").getBytes(StandardCharsets.UTF_8));
		Ext.OnCheckJobs();

		assertEquals(Arrays.asList("ShowGkz 162000", "ViewExtentRect 4460000,5330000,4470000,5340000",
			"OnModCall FenroDor [Punkte (EPSG:31468), 4465000,5335000,A#B, 4466000,5336000,C]"),
			((CJobFrame) Ext.MainFrame).Calls);
		assertFalse(Job.exists());
		assertEquals("4465000.5\t5335000.25\r\n",
			new String(Files.readAllBytes(new File(Ext.BasePath, "siris.res").toPath()), StandardCharsets.UTF_8));

		Ext.OnCheckJobs();	// ohne Auftrag: nichts
		assertEquals(3, ((CJobFrame) Ext.MainFrame).Calls.size());
	}

	@Test
	public void AllAreaGkzRangeCoversEveryMunicipality() throws Exception
	{
		// Gebiets-Code 900000 laesst GkzStart/GkzStop auf den Vorgaben der Erweiterung
		CMainExtension Ext = NewExtension();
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
		assertTrue(Ext.LoadHomeProperties("Grk").isEmpty());
		assertEquals(null, Ext.MainFrame.SaveUserProperty("Grk", "SymbolName", "Kreuz"));

		assertTrue(new File(Ext.BasePath, "Grk_" + Ext.BaseName + ".properties").isFile());
		assertEquals("Kreuz", Ext.MainFrame.ReadUserProperty("Grk", "SymbolName", null));
	}
}
