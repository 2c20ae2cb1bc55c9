/*
 * Drives the layer tree of the running frame the way a user does: tree content, scale and group
 * rules, switching in active and passive mode, layer search, terrain height under the mouse,
 * property and legend dialogs, docking, the legend menu, stored WMS connections and a client WMS
 * layer. Tests that change state switch it back in finally blocks. The helpers at the end find
 * tree nodes, send synthetic mouse and key events to components, wait for a new map image and
 * search component trees, including owned windows.
 */
package ValdeTo;

import static org.junit.Assert.*;
import static ValdeTo.CTestStart.*;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.function.Predicate;
import javax.swing.*;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs (Themenbaum, Schalten, Suche, Höhe, Eigenschaften, Fenster, Legenden, Client-WMS) im laufenden
 * Programm gegen den Stand-in, so wie ein Benutzer sie auslöst.
 */
public class CLayerJobsTest
{
	static CMainFrame F;
	static CCtrlLayers L;
	static JTree T;
	static CMainMenu M;

	@BeforeClass
	public static void Init() throws Exception
	{
		F = CTestStart.Start();
		L = Find(F, CCtrlLayers.class, C -> true);
		T = (JTree)L.GetPane();
		M = Find(F, CMainMenu.class, C -> true);
	}

	// Baum aus den GeoCapabilities, Symbole, Titelfarben, Condition-Gruppen
	@Test
	public void Themenbaum()
	{
		assertNotNull(Node("Gemeinden").GetIcon());
		assertEquals(new Color(0, 0, 160), Node("Verwaltung").GetTextColor());
		assertNotNull(Node("TK25 Blattschnitt"));
		// Node returns null when no tree node has this title.
		assertNull("Condition [berg, gast ist nicht in der Gruppe", Node("Landkreis"));
	}

	// Regeln: Maßstabsgrenzen (ausgegraut, HighFlyer ignoriert sie) und Gruppenregel [gruppe / ]gruppe
	@Test
	public void Regeln_MassstabUndGruppen() throws Exception
	{
		CCtrlLayers.CheckNode Tk = Node("TK25 Blattschnitt");	// ScaleMin 5000
		// 3000 lies below the minimum of 5000, so the check fails; 10000 passes.
		assertFalse(L.CheckScale(Tk, 3000, Tk.GetScaleMin(), Tk.GetScaleMax()));
		assertTrue(L.CheckScale(Tk, 10000, Tk.GetScaleMin(), Tk.GetScaleMax()));
		Edt(() -> F.SetLayerVisibility("StdServer:tk25", true));
		try
		{
			// erst nach dem Kartenaufbau: der setzt das Symbol für den aktuellen Maßstab neu
			CTestStart.WaitIdle();
			Wait(() -> !F.IsMapUpdating());
			// At scale 3000 the visible-layer list leaves out tk25 even though it is switched on.
			assertFalse(Has(F.GetVisibleLayers(3000), "tk25"));
			assertFalse("ausgegraut", Tk.isIconEnabled());
			assertTrue(F.CheckUser("mueller", "geheim", null));	// HighFlyer
			// After logging in as a HighFlyer user, the same scale includes tk25.
			assertTrue(Has(F.GetVisibleLayers(3000), "tk25"));
		}
		finally
		{
			// The default test user is restored and tk25 is switched off even if an assertion
			// failed.
			F.CheckUser("gast", "gast", null);
			Edt(() -> F.SetLayerVisibility("StdServer:tk25", false));
			F.GetVisibleLayers();
		}
		CStringBox G = new CStringBox("[berg");
		// With a leading '[', CheckForGroup reports a group entry, and the current user is not in
		// that group; with ']' both results are the other way round.
		assertTrue(F.CheckForGroup(G));
		assertFalse(F.CheckUserGroup(G.Text));
		G = new CStringBox("]gast");
		assertFalse(F.CheckForGroup(G));
		assertTrue(F.CheckUserGroup(G.Text));
	}

	// Klick auf die Checkbox schaltet und lädt die Karte; im passiven Modus erst beim Zurückschalten
	@Test
	public void SchaltenAktivPassiv() throws Exception
	{
		CCtrlLayers.CheckNode N = Node("Adressen");
		JToggleButton Mode = Find(L, JToggleButton.class, B -> "Aktiver Modus".equals(B.getToolTipText()));
		CTestStart.WaitIdle();
		Wait(() -> !F.IsMapUpdating());	// ein Kartenaufbau nach Fensteränderungen des vorigen Tests ist fertig
		Image Map = F.GetMapImage(false);
		// BUTTON1 on the checkbox selects the node, and the map is rebuilt into a new image.
		Click(N, InputEvent.BUTTON1_MASK);
		assertTrue(N.isSelected());
		WaitMap(Map);
		Edt(Mode::doClick);
		assertFalse(L.GetAutoUpdate());
		Map = F.GetMapImage(false);
		Click(N, InputEvent.BUTTON1_MASK);
		// In passive mode, the image object must stay the same for 1.5 s after the click.
		Thread.sleep(1500);
		assertSame(Map, F.GetMapImage(false));
		// Switching back to active mode rebuilds the map, and the node is now deselected.
		Edt(Mode::doClick);
		WaitMap(Map);
		assertFalse(N.isSelected());
	}

	// Thema suchen (Teilstring), kein Treffer, leere Suche
	@Test
	public void ThemaSuchen() throws Exception
	{
		JTextField Field = Find(L, JTextField.class, C -> "Thema suchen...".equals(C.getText()));
		Type(Field, "stra\n");
		// The match ignores case and uses substrings: "stra" finds "Straßen".
		assertEquals("Straßen", T.getSelectionPath().getLastPathComponent().toString());
		Edt(() -> Field.setText(""));
		Type(Field, "xyz\n");
		// The message is searched in every component of the frame, including its showing owned
		// windows.
		assertNotNull(Find(F, JComponent.class, C -> Text(C).contains("Kein passendes Thema gefunden.")));
		Edt(() -> Field.setText(""));
		Type(Field, "\n");
		assertNotNull(Find(F, JComponent.class, C -> Text(C).contains("Kein Suchkriterium angegeben.")));
	}

	// Geländemodell einschalten, Höhe unter der Maus aus der Pixelfarbe
	@Test
	public void Hoehe() throws Exception
	{
		JMenuItem Item = Item(M, "Geländemodell zur Höhenangabe");
		Image Map = F.GetMapImage(false);
		Edt(Item::doClick);
		try
		{
			assertTrue(F.IsLayerVisible(F.GetHeightLayer()));
			WaitMap(Map);
			// The map component is the one that has mouse motion listeners.
			JComponent Img = Find(Find(F, CCtrlImage.class, C -> true), JComponent.class, C -> C.getMouseMotionListeners().length > 0);
			// Mouse moves to the centre are sent again and again until the height label appears,
			// because the height only shows once the terrain image is there.
			Wait(() -> {
				Edt(() -> Img.dispatchEvent(new MouseEvent(Img, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
					Img.getWidth() / 2, Img.getHeight() / 2, 0, false)));
				return Find(F, JLabel.class, C -> Text(C).contains("Höhe = ")) != null;
			});
			String H = Text(Find(F, JLabel.class, C -> Text(C).contains("Höhe = "))).trim();
			assertTrue(H, H.matches("Höhe = [0-9.,]+m"));
			// Everything except digits, dots and commas is removed, and the comma becomes a
			// decimal point, so "Höhe = 512,3m" gives 512.3.
			double m = Double.parseDouble(H.replaceAll("[^0-9.,]", "").replace(',', '.'));
			assertTrue(H, m > 400 && m < 600);
		}
		finally
		{
			// Clicking the menu item again switches the terrain layer off.
			Edt(Item::doClick);
		}
	}

	// Rechtsklick auf ein Thema zeigt Inhalt (Abstract) und Legende
	@Test
	public void Eigenschaften() throws Exception
	{
		// BUTTON3 on the node opens the properties dialog.
		Click(Node("Gemeinden"), InputEvent.BUTTON3_MASK);
		CDlgMetaInfo Dlg = Win(CDlgMetaInfo.class);
		// The label gets its icon only when the legend has loaded.
		Wait(() -> Find(Dlg, JLabel.class, C -> "Gemeinden".equals(C.getText()) && C.getIcon() != null) != null);
		assertNotNull(Find(Dlg, JTextComponent.class, C -> C.getText().contains("Landkreis Musterland")));
		Edt(Find(Dlg, JButton.class, B -> "Schließen".equals(B.getText()))::doClick);
	}

	// Themenauswahl lösen/andocken, aus-/einblenden, Fenstereinstellungen zurücksetzen
	@Test
	public void Fenster() throws Exception
	{
		// Each call switches between the floating dialog and the docked panel.
		Edt(L::OnChangeLayersFrame);
		assertFalse(L.IsDocked());
		Win(CCtrlLayers.CDlgFloatLayers.class);
		Edt(L::OnChangeLayersFrame);
		assertTrue(L.IsDocked());
		JMenuItem View = Item(M, "Themenauswahl");
		// The menu item hides the panel, and RestoreControls shows it again.
		Edt(View::doClick);
		assertFalse(L.isShowing());
		Edt(F::RestoreControls);
		assertTrue(L.isShowing());
	}

	// Aktuelle Kartenlegende, folgt dem Einschalten eines Themas
	@Test
	public void Kartenlegende() throws Exception
	{
		Later(F::ShowLegend);
		CDlgLegend Dlg = Win(CDlgLegend.class);
		Wait(() -> Find(Dlg, JLabel.class, C -> "Gemeinden".equals(C.getText()) && C.getIcon() != null) != null);
		try
		{
			Edt(() -> F.SetLayerVisibility("StdServer:flurstuecke", true));
			Edt(F::UpdateLegend);
			// After the layer is switched on, UpdateLegend adds its entry with an icon.
			Wait(() -> Find(Dlg, JLabel.class, C -> "Flurstücke".equals(C.getText()) && C.getIcon() != null) != null);
		}
		finally
		{
			Edt(() -> F.SetLayerVisibility("StdServer:flurstuecke", false));
			Edt(Dlg::dispose);
		}
	}

	// Menü Legende aus legends.xml, alpha:-Eintrag lädt die Legende über GeoAlphaData
	@Test
	public void LegendenMenue() throws Exception
	{
		File Png = new File(F.GetBasePath(), "StdServer.png");
		// File.length is 0 for a missing file, so after the delete a length above 0 proves the
		// menu entry wrote the file again.
		Png.delete();
		Edt(Item(Item(M, "Kartenlegenden"), "Gemeinden")::doClick);
		Wait(() -> Png.length() > 0);
		assertNotNull(Item(M, "Datenbeschreibung"));
	}

	// Regel: WMS-Verbindungen speichern, lesen, umbenennen, löschen (§<name>.properties im Basisordner)
	@Test
	public void Regeln_WmsProps() throws Exception
	{
		WmsPropsManager Man = F.GetConnPropsManager();
		Properties P = new Properties();
		P.setProperty("GeoService", "jcA");
		P.setProperty("WmsUrl", "http://127.0.0.1:9/wms");
		// A null result means the connection was saved. Reading with a new manager shows that it
		// was stored in the base folder.
		assertNull(Man.SaveProps(null, P));
		WmsPropsManager Read = new WmsPropsManager(F);
		Read.ReadConnections();
		assertEquals("http://127.0.0.1:9/wms", Read.GetConnProperty("jcA", "WmsUrl"));
		Properties Q = (Properties)P.clone();
		Q.setProperty("GeoService", "jcB");
		// Saving under the old name "jcA" renames the connection, so the old file is gone.
		assertNull(Man.SaveProps("jcA", Q));
		assertFalse(new File(F.GetBasePath(), "\u00a7jcA.properties").exists());
		// Saving a new connection whose name already exists returns a message instead of null.
		assertNotNull(Man.SaveProps(null, Q));		// Name schon vergeben
		assertNull(Man.DeleteProps("jcB"));
		assertFalse(new File(F.GetBasePath(), "\u00a7jcB.properties").exists());
	}

	// Verbindung zum Stand-in-WMS anlegen (erst mit falscher Adresse), Thema einbinden, entfernen
	@Test
	public void ClientWms() throws Exception
	{
		CCtrlLayers.CheckNode Base = Node("Zusätzliche WMS Themen");
		Popup(Base, "WMS Thema hinzufügen");
		CDlgOgcConnection Dlg = Win(CDlgOgcConnection.class);
		Later(Find(Dlg, JButton.class, B -> "Anlegen...".equals(B.getText()))::doClick);
		CDlgOgcConnConf Conf = Win(CDlgOgcConnConf.class);
		// At this point, the URL field is the field whose default text ends with "/wms"; that text
		// is saved to be restored later.
		JTextField Url = Find(Conf, JTextField.class, C -> C.getText().endsWith("/wms"));
		String WmsUrl = Url.getText();
		// The first editable field gets the connection name; the URL is set to an unreachable
		// address.
		Edt(() -> {Find(Conf, JTextField.class, C -> C.isEditable()).setText("jc"); Url.setText("http://127.0.0.1:9/wms");});
		Later(Find(Conf, JButton.class, B -> "Testen".equals(B.getText()))::doClick);
		// Testing the unreachable address must report a ConnectException.
		assertTrue(Msg().contains("ConnectException"));
		Edt(() -> Url.setText(WmsUrl));
		Later(Find(Conf, JButton.class, B -> "Speichern".equals(B.getText()))::doClick);
		Wait(() -> !Conf.isShowing());
		try
		{
			JTable Tab = Find(Dlg, JTable.class, C -> true);
			// The capability table is filled asynchronously, so the test waits for more than five
			// rows.
			Wait(() -> Tab.getRowCount() > 5);
			Edt(() -> {for (int r = 0; r < Tab.getRowCount(); r++) if ("flurstuecke".equals(Tab.getValueAt(r, 1))) Tab.setRowSelectionInterval(r, r);});
			Image Map = F.GetMapImage(false);
			Edt(Find(Dlg, JButton.class, B -> "OK".equals(B.getText()))::doClick);
			WaitMap(Map);
			CTestStart.WaitIdle();
			CCtrlLayers.CheckNode W = (CCtrlLayers.CheckNode)Base.getChildAt(0);
			// The client layer's name is the connection name with the § prefix, followed by the
			// layer name.
			assertTrue(W.GetMapService() + ":" + W.GetName(), F.IsLayerVisible("\u00a7jc:flurstuecke"));
			// Info-Abfrage: die Zeile des Client-Themas hat keine Geometrie-ID und lässt sich dennoch aus der Liste entfernen
			CCtrlFeatureInfo List = (CCtrlFeatureInfo)CInfoJobsTest.Field(F, "CtrlFeatureInfo");
			JTable Res = Find(List, CTableView.class, C -> true);
			Edt(() -> Find(F, CCtrlImage.class, C -> true).StartFeatureQuery(null, new CRect(4474140, 5332130, 4474160, 5332150), null, 1));
			Wait(() -> Listed(Res, "Flurst\u00fccke") >= 0);
			Edt(() -> Res.setRowSelectionInterval(Listed(Res, "Flurst\u00fccke"), Listed(Res, "Flurst\u00fccke")));
			Edt(((JMenuItem)CInfoJobsTest.Field(List, "itemPopTableRemove"))::doClick);
			assertEquals(-1, Listed(Res, "Flurst\u00fccke"));
			Edt(F::ClearFeatures);
			Popup(W, "Eigenschaften");		// Legende über die LegendURL des Client-WMS
			CDlgMetaInfo Info = Win(CDlgMetaInfo.class);
			Wait(() -> Find(Info, JLabel.class, C -> "Flurstücke".equals(C.getText()) && C.getIcon() != null) != null);
			Edt(Find(Info, JButton.class, B -> "Schließen".equals(B.getText()))::doClick);
			Map = F.GetMapImage(false);
			Popup(W, "WMS Thema entfernen");
			Wait(() -> Base.getChildCount() == 0);
			WaitMap(Map);
		}
		finally
		{
			// The client layers and the saved connection are removed even if the test stops early.
			Edt(() -> L.ClearClientLayers(Base));
			F.GetConnPropsManager().DeleteProps("jc");
		}
	}

	//------------------------------------------------------------------------------------------------------------

	static CCtrlLayers.CheckNode Node(String Title)
	{
		// Searches the whole tree depth-first and returns the first node whose toString equals
		// Title.
		Enumeration<?> E = ((DefaultMutableTreeNode)T.getModel().getRoot()).depthFirstEnumeration();
		while (E.hasMoreElements())
		{
			Object N = E.nextElement();
			if (Title.equals(N.toString())) return (CCtrlLayers.CheckNode)N;
		}
		return null;
	}

	static boolean Has(TreeLayerInfo Info, String Layer)
	{
		// Only the "StdServer" map service is checked.
		Hashtable<?, ?> Layers = (Hashtable<?, ?>)Info.MapServices.get("StdServer");
		return Layers != null && Layers.containsKey(Layer);
	}

	// Maustaste auf der Checkbox (links) bzw. dem Knoten (rechts) drücken und loslassen
	static void Click(CCtrlLayers.CheckNode N, int Mask) throws Exception
	{
		Edt(() -> {
			// The path is scrolled into view first, because getPathBounds gives row bounds that
			// the events must hit.
			TreePath P = new TreePath(N.getPath());
			T.scrollPathToVisible(P);
			Rectangle R = T.getPathBounds(P);
			// The press and the release land 7 pixels from the row's left edge, at half its
			// height; the button constant follows from the mask.
			for (int Id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
				T.dispatchEvent(new MouseEvent(T, Id, System.currentTimeMillis(), Mask, R.x + 7, R.y + R.height / 2, 1,
					false, Mask == InputEvent.BUTTON3_MASK ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
		});
	}

	// Kontextmenü eines Knotens öffnen und einen Punkt wählen (modale Folgedialoge blockieren nicht)
	static void Popup(CCtrlLayers.CheckNode N, String Text) throws Exception
	{
		Click(N, InputEvent.BUTTON3_MASK);
		JMenuItem It = Item(Find(F, JPopupMenu.class, C -> C.isShowing()), Text);
		// Clearing the selection path closes the popup before the item runs.
		Edt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		// Later is used so that a modal dialog opened by the item does not stop the test.
		Later(It::doClick);
	}

	static void Type(JTextField Field, String Text) throws Exception
	{
		for (char c : Text.toCharArray())
			Edt(() -> {
				// A newline becomes VK_ENTER with no KEY_TYPED; any other character sends PRESSED,
				// TYPED and RELEASED with an undefined key code.
				int Code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_UNDEFINED;
				Field.dispatchEvent(new KeyEvent(Field, KeyEvent.KEY_PRESSED, 0, 0, Code, c));
				if (c != '\n') Field.dispatchEvent(new KeyEvent(Field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
				Field.dispatchEvent(new KeyEvent(Field, KeyEvent.KEY_RELEASED, 0, 0, Code, c));
			});
		CTestStart.WaitIdle();
	}

	// Zeile des Themas in der Ergebnisliste, sonst -1
	static int Listed(JTable Res, String Thema)
	{
		for (int r = 0; r < Res.getRowCount(); r++)
			if (Thema.equals(String.valueOf(Res.getValueAt(r, 0)))) return r;
		return -1;
	}

	static void WaitMap(Image Old) throws Exception
	{
		// The image is compared by reference, so any rebuild counts. The test then waits until the
		// update label is gone.
		Wait(() -> F.GetMapImage(false) != Old);
		Wait(() -> Find(F, JLabel.class, C -> Text(C).contains("Bild wird aktualisiert")) == null);
		CTestStart.WaitIdle();
	}

	static String Text(Component C)
	{
		// Returns the text of a label or text component, and "" otherwise, never null.
		String S = C instanceof JLabel ? ((JLabel)C).getText() : C instanceof JTextComponent ? ((JTextComponent)C).getText() : null;
		return S != null ? S : "";
	}

	static <C> C Find(Container Root, Class<C> Cls, Predicate<C> Test)
	{
		// A null root gives null, so callers can chain searches safely.
		if (Root == null) return null;
		for (Component Item : Root.getComponents())
		{
			// Depth-first: the first match in child order wins, checked before that child's own
			// children.
			if (Cls.isInstance(Item) && Test.test(Cls.cast(Item))) return Cls.cast(Item);
			C Res = Item instanceof Container ? Find((Container)Item, Cls, Test) : null;
			if (Res != null) return Res;
		}
		// For a window, its showing owned windows are searched after its own components.
		if (Root instanceof Window)
			for (Window Own : ((Window)Root).getOwnedWindows())
			{
				C Res = Own.isShowing() ? Find(Own, Cls, Test) : null;
				if (Res != null) return Res;
			}
		return null;
	}

	// Meldung (JOptionPane) abwarten, Text liefern und schließen
	static String Msg() throws Exception
	{
		// Tries 150 times, 100 ms apart, so it gives up after about 15 s.
		for (int i = 0; i < 150; i++, Thread.sleep(100))
			for (Window W : Window.getWindows())
			{
				// Only showing dialogs are searched for a JOptionPane.
				JOptionPane P = W.isShowing() && W instanceof JDialog ? Find(W, JOptionPane.class, C -> true) : null;
				if (P != null)
				{
					// Setting the value answers the message with OK, which closes it.
					Edt(() -> P.setValue(JOptionPane.OK_OPTION));
					return String.valueOf(P.getMessage());
				}
			}
		throw new AssertionError("keine Meldung");
	}
}
