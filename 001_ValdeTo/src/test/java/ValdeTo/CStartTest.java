package ValdeTo;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** Start des Programms über CMainFrame.main, Anmeldung und Startparameter. */
public class CStartTest
{
	// Start (PreSelect aus default.properties eingeschaltet, Module der Startparameter geladen)
	@Test
	public void DesktopStart() throws Exception
	{
		CMainFrame MainFrame = CTestStart.Start();
		assertTrue(MainFrame.isVisible());
		assertEquals(1, MainFrame.GetMainInterface().Init);
		assertTrue(MainFrame.GetMainInterface().isLayerVisible("StdServer", "bergbau"));
	}

	// PreView (x1,y1,x2,y2) und Gkz wie CheckParams (ShowGkz): die Karte zeigt den Ausschnitt bzw. das Gemeindegebiet aus GEM;
	// ein Gkz oder Fkz, das keine reine Zahl ist, wird als nicht gefunden gemeldet
	@Test
	public void StartViewAndGkz() throws Exception
	{
		CMainFrame F = CTestStart.Start();
		CRect Org = F.GetMainInterface().getImgInfo().GetMapRect();
		try
		{
			SwingUtilities.invokeAndWait(() -> F.ViewExtentRect("4468000,5330000,4476000,5338000", true));
			assertEquals(8000, Center(F, 4472000, 5334000), 1);
			F.ShowGkz("162002");	// Bergheim 4472000,5330000 – 4476000,5334000
			assertEquals(4000, Center(F, 4474000, 5332000), 1);
			F.ShowGkz("162002+1");	// kein reiner Code: keine Abfrage, Meldung statt Seefeld (162003)
			assertEquals("Gemeindegebiet f\u00fcr Code 162002+1 nicht gefunden.", Msg());
			F.ShowFkz("901/12/0+1");	// ebenso statt Flurstück 901/12/1
			assertEquals("Flurst\u00fccksgebiet f\u00fcr FKZ '901/12/0+1' nicht gefunden.", Msg());
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> F.UpdateImage(Org.Pt1X, Org.Pt1Y, Org.Pt2X, Org.Pt2Y));
		}
	}

	// wartet, bis die Karte um X,Y liegt, und gibt ihre kürzere Seite zurück
	static double Center(CMainFrame F, double X, double Y) throws Exception
	{
		CRect R = null;
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			if (Math.abs((R = F.GetMainInterface().getImgInfo().GetMapRect()).Pt1X + R.Pt2X - 2 * X) < 2 && Math.abs(R.Pt1Y + R.Pt2Y - 2 * Y) < 2)
				return Math.min(R.Pt2X - R.Pt1X, R.Pt2Y - R.Pt1Y);
		fail("Mitte " + (R.Pt1X + R.Pt2X) / 2 + "," + (R.Pt1Y + R.Pt2Y) / 2);
		return 0;
	}

	// CDlgLogon gegen die Benutzer des Stand-ins: falsches Kennwort mit Meldung abgewiesen (Dialog bleibt, Feld leer), dann angemeldet; danach zurück zur Standardanmeldung
	@Test
	public void LogonDialog() throws Exception
	{
		CMainFrame F = CTestStart.Start();
		CDlgLogon[] D = new CDlgLogon[1];
		SwingUtilities.invokeAndWait(() -> D[0] = new CDlgLogon(F, "Benutzer Anmeldung", "mueller", null));
		CDlgLogon Dlg = D[0];
		JPasswordField Pwd = null;
		for (Component C : Dlg.MainPanel.getComponents())
			if (C instanceof JPasswordField) Pwd = (JPasswordField) C;
		SwingUtilities.invokeLater(() -> Dlg.setVisible(true));
		try
		{
			Pwd.setText("falsch");
			SwingUtilities.invokeLater(() -> Dlg.OnOK(null));
			String Text = Msg();
			assertTrue(Text, Text.startsWith("Der Benutzer 'mueller' konnte nicht angemeldet werden!\n\nFehler: 1326 "));
			CTestStart.WaitIdle();
			assertTrue(Dlg.isVisible());
			assertEquals(0, Pwd.getPassword().length);
			Pwd.setText("geheim");
			SwingUtilities.invokeAndWait(() -> Dlg.OnOK(null));
			assertEquals(1, Dlg.DlgExt.CloseStatus);
			assertEquals("mueller", Dlg.GetValidUser());
			assertTrue(F.CheckUserRight(CMainFrame.Impersonate));
		}
		finally
		{
			SwingUtilities.invokeAndWait(Dlg::dispose);
			F.DefaultLogon();
		}
		assertEquals("gast", F.GetUsername());
	}

	// Antwort 1330 verlangt ein neues Kennwort (ChangePwd wie CDlgChangeUsrPwd), danach gelingt die Anmeldung
	@Test
	public void ForcedPasswordChange() throws Exception
	{
		CMainFrame F = CTestStart.Start();
		CStringBox Error = new CStringBox();
		try
		{
			assertFalse(F.CheckUser("weber", "alt2", Error));
			assertTrue(Error.Text.startsWith("1330 "));
			assertFalse(F.ChangePwd("weber", "alt2", "", Error));	// leeres Kennwort lokal abgewiesen
			assertTrue(F.ChangePwd("weber", "alt2", "neu2", Error));
			assertTrue(F.CheckUser("weber", "neu2", Error));
			assertEquals("weber", F.GetUsername());
		}
		finally
		{
			F.DefaultLogon();
		}
	}

	// version=check: die ausgelieferte version.properties wird angenommen, VersionMin über 6.9 bricht mit Meldung ab;
	// eine Code-Basis ohne default.properties weist ReadConfig ab
	@Test
	public void VersionAndConfig() throws Exception
	{
		CMainFrame F = CTestStart.Start();
		Properties Params = (Properties) Field(F, "Params").get(F);
		Field Base = Field(F, "CodeBase"), Def = Field(F, "DefProps");
		Object OrgBase = Base.get(F), OrgDef = Def.get(F);
		Method ReadVersion = CMainFrame.class.getDeclaredMethod("ReadVersion"), ReadConfig = CMainFrame.class.getDeclaredMethod("ReadConfig");
		ReadVersion.setAccessible(true);
		ReadConfig.setAccessible(true);
		File Dir = Files.createTempDirectory("codebase").toFile();
		Params.setProperty("version", "check");
		try
		{
			assertEquals(true, ReadVersion.invoke(F));
			Base.set(F, Dir.toURI().toURL());
			assertEquals(false, ReadConfig.invoke(F));
			Files.write(new File(Dir, "version.properties").toPath(), "Version=7.1\nVersionMin=7.0\n".getBytes());
			Throwable[] Err = {null};
			Thread T = new Thread(() -> { try { ReadVersion.invoke(F); } catch (Throwable ex) { Err[0] = ex.getCause(); } });
			T.start();
			assertTrue(Msg().startsWith("Die aktuelle Version 6.9 ist veraltet."));
			T.join();
			assertEquals("Unacceptable version 6.9 (Minimum is 7.0)", Err[0].getMessage());
		}
		finally
		{
			Params.remove("version");
			Base.set(F, OrgBase);
			Def.set(F, OrgDef);
		}
	}

	// WndW/WndH (Startparameter vor gespeicherten Werten) bestimmen die Fenstergröße
	@Test
	public void WindowSize() throws Exception
	{
		CMainFrame F = CTestStart.Start();
		Properties Params = (Properties) Field(F, "Params").get(F);
		Rectangle Org = F.getBounds();
		Params.setProperty("wndw", "900");
		Params.setProperty("wndh", "600");
		try
		{
			SwingUtilities.invokeAndWait(() -> F.MainExtension.InitFramePos(1));
			assertEquals(new java.awt.Dimension(900, 600), F.getSize());
		}
		finally
		{
			Params.remove("wndw");
			Params.remove("wndh");
			SwingUtilities.invokeAndWait(() -> F.setBounds(Org));
		}
	}

	static Field Field(CMainFrame F, String Name) throws Exception
	{
		Field Fld = CMainFrame.class.getDeclaredField(Name);
		Fld.setAccessible(true);
		return Fld;
	}

	// wartet auf das Meldungsfenster (JOptionPane) des Programms, schließt es und gibt seinen Text zurück
	static String Msg() throws Exception
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window W : Window.getWindows())
				if (W.isShowing() && W instanceof JDialog && ((JDialog) W).getContentPane().getComponent(0) instanceof JOptionPane)
				{
					JOptionPane P = (JOptionPane) ((JDialog) W).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(() -> P.setValue(JOptionPane.OK_OPTION));
					return String.valueOf(P.getMessage());
				}
		fail("keine Meldung");
		return null;
	}
}
