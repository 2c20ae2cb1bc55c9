/*
 * Drives the personal settings, coordinate display, mouse wheel zoom, calibration and help menus
 * of the running program. It reuses CPrintJobsTest's frame, image control and menu helpers through
 * static imports and by calling that class's Init and Done. The settings file given by
 * HomePropsPath("Ris") is kept as bytes in Init and written back in Done, or deleted when it did
 * not exist, so the tests may overwrite it freely. Save triggers the save menu item and confirms
 * its message, while Load reads the file anew on each call. Tests that switch a menu option switch
 * it back in finally.
 */
package ValdeTo;

import static org.junit.Assert.*;
import static ValdeTo.CTestStart.*;
import static ValdeTo.CPrintJobsTest.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;
import javax.swing.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs (persönliche Einstellungen, Koordinatendarstellung, Mausrad, Kalibrierung, Hilfe) im laufenden
 * Programm; gast hat kein Recht Impersonate (Einstellungen im Basispfad), mueller hat es (Einstellungen beim Stand-in).
 */
public class CSettingsJobsTest
{
	static CMainMenu M;
	static File RisFile;
	static byte[] RisOld;

	@BeforeClass
	public static void Init() throws Exception
	{
		CPrintJobsTest.Init();
		M = Find(F, CMainMenu.class, C -> true);
		RisFile = new File(F.HomePropsPath("Ris"));
		// null means no file existed, and Done then deletes the file the tests create.
		RisOld = RisFile.isFile() ? Files.readAllBytes(RisFile.toPath()) : null;
	}

	// Ansicht, Druck und die Einstellungsdatei wie vorher, damit der nächste Start unverändert beginnt
	@AfterClass
	public static void Done() throws Exception
	{
		CPrintJobsTest.Done();
		if (RisOld != null) Files.write(RisFile.toPath(), RisOld);
		else RisFile.delete();
	}

	// Regel: gespeichert werden diese Schlüssel; ohne Impersonate in Ris_<BaseName>.properties des Basispfads
	@Test
	public void JetztSpeichernLokal() throws Exception
	{
		Save();
		// Compares the exact key set of the saved file, not only the presence of a few keys.
		assertEquals(new TreeSet<>(Arrays.asList("SetSave", "ClientWms", "LocaLayer", "WndW", "WndH", "PreView", "PreSelect",
			"Overview", "FileDir", "StrokeWidth", "MessFlaeche", "MessStrecke", "MessDimens", "Prn_A4", "Prn_Tiling",
			"Prn_Orientation", "Prn_Legend", "Prn_Text", "Prn_Var", "CtrlFeatureProps", "CtrlOvrLayerProps", "SelectColor",
			"SimpleFill", "MousePosZoom", "Prn_PinText", "WndX", "WndY")), Load().stringPropertyNames());
		assertEquals(String.valueOf(F.getWidth()), Load().getProperty("WndW"));
	}

	// Schalter "beim Beenden speichern": aus → beim Beenden nur SetSave=false (Ansicht bleibt), an → alles
	@Test
	public void BeimBeendenSpeichern() throws Exception
	{
		Save();
		// Moving the view after the save means that a full save on exit would change PreView.
		Edt(() -> F.ViewExtentOfs("500,0", false));
		Wait(() -> !F.IsMapUpdating());
		Edt(Item(M, "Einstellungen beim Beenden speichern")::doClick);
		try
		{
			assertFalse(F.MainExtension.OptionSettings);
			// PreView as saved before the move; with the option off, Exit must leave it unchanged
			// and store only SetSave=false.
			String View = Load().getProperty("PreView");
			Exit();
			assertEquals("false", Load().getProperty("SetSave"));
			assertEquals(View, Load().getProperty("PreView"));
		}
		finally
		{
			Edt(Item(M, "Einstellungen beim Beenden speichern")::doClick);
		}
		Exit();
		assertEquals("true", Load().getProperty("SetSave"));
		CRect R = new CRect();
		Find(F, CCtrlImage.class, C -> true).GetMapRect(R);
		// With the option back on, Exit stores the current map rectangle as the four corners
		// joined by commas.
		assertEquals(R.Pt1X + "," + R.Pt1Y + "," + R.Pt2X + "," + R.Pt2Y, Load().getProperty("PreView"));
	}

	// Was beim Beenden (dispose) gespeichert wird; die Sperre gegen doppeltes Speichern danach wieder lösen
	static void Exit() throws Exception
	{
		// SaveSettings(false) stores what closing the window stores. Resetting the private
		// SaveCheck lets a second Exit in the same test save again.
		Edt(() -> F.SaveSettings(false));
		Field Check = CMainFrame.class.getDeclaredField("SaveCheck");
		Check.setAccessible(true);
		Check.set(F, false);
	}

	// Beim nächsten Start: OpenSettings liest die gespeicherten Einstellungen zurück
	@Test
	public void NaechsterStart() throws Exception
	{
		CPrintProps Old = I.GetPrintProperties(), P = I.GetPrintProperties();
		P.PrnText = "Lesetest";
		I.SetPrintProperties(P);
		Edt(() -> F.MainExtension.MousePosZoom = false);
		// Saves "Lesetest" and MousePosZoom false, then resets both in memory, so only
		// OpenSettings can bring the saved values back.
		Save();
		I.SetPrintProperties(Old);
		F.MainExtension.MousePosZoom = true;
		Field User = CMainFrame.class.getDeclaredField("UserSettings");
		User.setAccessible(true);
		try
		{
			Method Open = CMainFrame.class.getDeclaredMethod("OpenSettings", CMainFrame.CStartupInfo.class);
			Open.setAccessible(true);
			// The private OpenSettings is invoked with a fresh CStartupInfo, as at program start.
			Open.invoke(F, F.new CStartupInfo());
			assertEquals("Lesetest", I.GetPrintProperties().PrnText);
			assertFalse(F.MainExtension.MousePosZoom);
			assertEquals(Load().getProperty("WndW"), F.GetSetting("WndW"));
		}
		finally
		{
			// Resets the fields that OpenSettings changed and the restored values, leaving the
			// frame as other tests expect it.
			User.set(F, false);
			F.MainExtension.LonProps = null;
			F.MainExtension.MousePosZoom = true;
			I.SetPrintProperties(Old);
		}
	}

	// Regel: mit dem Recht Impersonate (mueller) gehen die Einstellungen an den Stand-in, nicht in die Datei
	@Test
	public void MitImpersonateBeimStandIn() throws Exception
	{
		Save();
		byte[] Local = Files.readAllBytes(RisFile.toPath());
		// Logs in as the user who holds Impersonate. The SimpleFill value must then be readable
		// through ReadUserProperty while the local file stays identical byte for byte.
		assertTrue(F.CheckUser("mueller", "geheim", null));
		try
		{
			assertTrue(F.CheckUserRight(CMainFrame.Impersonate));
			Edt(() -> F.MainExtension.ShowSimpleFill = true);
			Save();
			assertEquals("true", F.ReadUserProperty("Ris", "SimpleFill", null));
			assertArrayEquals(Local, Files.readAllBytes(RisFile.toPath()));
		}
		finally
		{
			// Switches back to the default user and clears the flag, after which SimpleFill reads
			// false again.
			F.CheckUser("gast", "gast", null);
			F.MainExtension.ShowSimpleFill = false;
		}
		assertEquals("false", F.ReadUserProperty("Ris", "SimpleFill", null));
	}

	static void Save() throws Exception
	{
		Menu("Einstellungen jetzt speichern");
		Msg("Einstellungen für '" + F.MainExtension.BaseName + "' gespeichert.");
	}

	static Properties Load() throws Exception
	{
		Properties P = new Properties();
		try (FileInputStream In = new FileInputStream(RisFile)) { P.load(In); }
		return P;
	}

	// Optionen › Koordinatendarstellung und das Popup der Statusleiste; beide Menüs bleiben gleich
	@Test
	public void Koordinatendarstellung() throws Exception
	{
		try
		{
			Edt(Item(M, "Länge Breite WGS84")::doClick);
			// ShowPosition returns both values separated by a tab; for WGS84 they parse with a
			// decimal point.
			String[] LoLa = F.ShowPosition(4470000, 5334000).split("\t");
			assertEquals(11.6, Double.parseDouble(LoLa[0]), 0.1);
			assertEquals(48.1, Double.parseDouble(LoLa[1]), 0.1);
			assertNotNull(Find(F, JLabel.class, L -> String.valueOf(L.getText()).contains("L=11.")));
			// Choosing from the status bar popup must also select the same item in the main menu,
			// so both menus stay in step.
			Edt(Item(F.GetPopMenuCoordType(), "Mercator UTM  9°")::doClick);
			assertEquals(CMainMenu.Utm09, F.GetCoordType());
			assertTrue(Item(M, "Mercator UTM  9°").isSelected());
			// A UTM value begins with its zone number, here 32.
			assertTrue(F.ShowPosition(4470000, 5334000).startsWith("32"));	// Zone vor dem Rechtswert
		}
		finally
		{
			Edt(Item(M, "Gauss Krüger 12°")::doClick);
		}
		assertEquals(CMainMenu.Gkk12, F.GetCoordType());
	}

	// Mausrad vergrößert um die Mausposition (an) oder um die Mitte (aus)
	@Test
	public void Mausrad() throws Exception
	{
		assertTrue(F.MainExtension.MousePosZoom);
		Wheel(true);
		Edt(Item(M, "Auf Mausposition zoomen")::doClick);
		try
		{
			assertFalse(F.MainExtension.MousePosZoom);
			Wheel(false);
		}
		finally
		{
			Edt(Item(M, "Auf Mausposition zoomen")::doClick);
		}
	}

	static void Wheel(boolean AtMouse) throws Exception
	{
		// Wheel records the geo position of pixel (100,100) and the map width, then sends one
		// wheel step of rotation -1 at that pixel. It waits until the map is narrower than 60 % of
		// its old width and finally zooms back to the old extent.
		Wait(() -> !F.IsMapUpdating());
		CImgInfo Info = I.GetImgInfo();
		CRect Old = new CRect(), New = new CRect();
		I.GetMapRect(Old);
		double X = Info.WndXGeo(100), Y = Info.WndYGeo(100);
		JComponent P = Find(I, CMainPane.class, C -> true);
		Edt(() -> P.dispatchEvent(new MouseWheelEvent(P, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0, false,
			MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
		Wait(() -> !F.IsMapUpdating() && I.GetMapRect(New) && New.Pt2X - New.Pt1X < (Old.Pt2X - Old.Pt1X) * 0.6);
		// Zooming at the mouse keeps the same geo X under pixel 100 within two new pixel widths;
		// zooming at the centre keeps the centre X within 1.
		if (AtMouse)
			assertEquals(X, Info.WndXGeo(100), 2 * (New.Pt2X - New.Pt1X) / P.getWidth());
		else
			assertEquals((Old.Pt1X + Old.Pt2X) / 2, (New.Pt1X + New.Pt2X) / 2, 1);
		Edt(() -> F.ViewExtentRect(Old.Pt1X + "," + Old.Pt1Y + "," + Old.Pt2X + "," + Old.Pt2Y, false));
	}

	// Kalibrierung: "120,5" (Dezimalkomma) im Feld + Enter → display_<BaseName>.properties und Maßstab; danach zurück auf 96
	@Test
	public void Kalibrierung() throws Exception
	{
		Menu("Kalibrierung der Maßstabsanzeige...");
		CDlgMonitor D = Win(CDlgMonitor.class);
		Edt(D.SpinText::requestFocusInWindow);
		Wait(D.SpinText::isFocusOwner);
		// The value uses a decimal comma and is confirmed with a synthetic Enter key press in the
		// spinner's text field; the dialog must then close.
		Edt(() -> { D.SpinText.setText("120,5"); D.SpinText.dispatchEvent(new KeyEvent(D.SpinText, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')); });
		Wait(() -> !D.isShowing());
		CTestStart.WaitIdle();
		Wait(() -> !F.IsMapUpdating());
		try
		{
			assertEquals(CImgInfo.DpiToPixelSize(120.5f), F.GetPixelSize(), 1e-12);
			// MonitorPixel holds the pixel size and the screen width, separated by a semicolon.
			String[] Val = F.MainExtension.LoadHomeProperties("display").getProperty("MonitorPixel").split(";");
			assertEquals(CImgInfo.DpiToPixelSize(120.5f), Double.parseDouble(Val[0]), 1e-12);
			assertEquals(java.awt.Toolkit.getDefaultToolkit().getScreenSize().width, Integer.parseInt(Val[1]));
		}
		finally
		{
			// Calibrate(96) resets the display even when an assertion fails.
			Calibrate(96);
		}
	}

	static void Calibrate(float Dpi) throws Exception
	{
		Menu("Kalibrierung der Maßstabsanzeige...");
		CDlgMonitor D = Win(CDlgMonitor.class);
		// The spinner receives a Float, since Dpi is a float here.
		Edt(() -> Find(D, JSpinner.class, C -> true).setValue(Dpi));
		Click(D, "OK");
		CTestStart.WaitIdle();
		Wait(() -> !F.IsMapUpdating());
	}

	// Programm-Info, Daten-Info aus der Code-Basis und ihre Meldung, wenn DataInfo.txt fehlt
	@Test
	public void Hilfe() throws Exception
	{
		Menu("Programm-Info...");
		CDlgAbout A = Win(CDlgAbout.class);
		assertNotNull(Find(A, JLabel.class, L -> String.valueOf(L.getText()).contains("Version 6.9")));
		Edt(A::dispose);
		Menu("Daten-Info...");
		Msg("Daten des Landkreises Musterland");
		// DataInfo.txt under the code base is renamed away to provoke the missing-file message and
		// the error that follows it; the finally block renames it back.
		File Info = new File(new java.net.URI(F.GetCodeBase() + "DataInfo.txt")), Away = new File(Info.getPath() + ".weg");
		assertTrue(Info.renameTo(Away));
		try
		{
			Menu("Daten-Info...");
			Msg("Keine Daten-Info vorhanden.");
			Msg("Fehler beim Aufbau der URL Server-Verbindung");
		}
		finally
		{
			Away.renameTo(Info);
		}
	}
}
