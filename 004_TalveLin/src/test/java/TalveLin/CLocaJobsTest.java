/*
 * Starts the program once, builds a SpatiaLite file with a table biotope of two polygons, and
 * tests two things. The first is how connection property files are saved, read back, renamed and
 * refused on a duplicate name. The second is the life of a local layer, driven through the layer
 * tree's context menu and dialogs. The helpers share the static frame and tree: Popup right-clicks
 * a node, WaitMap waits for a redrawn map and Msg confirms a message pane.
 */
package TalveLin;

import static org.junit.Assert.*;
import static ValdeTo.CTestStart.*;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sqlite.SQLiteConfig;
import ValdeTo.CCtrlImage;
import ValdeTo.CCtrlLayers;
import ValdeTo.CMainFrame;
import ValdeTo.CRect;
import ValdeTo.CTestStart;
import ValdeTo.TreeLayerInfo;

/**
 * Jobs (lokale SpatiaLite-Themen über LocaModul) im laufenden Programm, dazu die Regeln von
 * LocaPropsManager. Die SpatiaLite-Datei entsteht zur Testzeit mit mod_spatialite.
 */
public class CLocaJobsTest
{
	/**
	 * Set once by Init and shared by both tests and the helpers, which all work on one running
	 * program.
	 */
	static CMainFrame F;
	static JTree T;
	static File Db;

	@BeforeClass
	public static void Init() throws Exception
	{
		F = CTestStart.Start();
		T = (JTree)Find(F, CCtrlLayers.class, C -> true).GetPane();
		// A new temporary folder on each run; the layer later appears as !jcloca:biotope, and
		// LokalesThema deletes the files in ris named after it.
		Db = new File(Files.createTempDirectory("loca").toFile(), "jcloca.sqlite");
		SQLiteConfig Cfg = new SQLiteConfig();
		// load_extension is refused unless extension loading is enabled on the connection.
		Cfg.enableLoadExtension(true);
		try (Connection C = DriverManager.getConnection("jdbc:sqlite:" + Db, Cfg.toProperties()); Statement S = C.createStatement())
		{
			S.execute("select load_extension('mod_spatialite')");
			// The argument 1 makes SpatiaLite create its metadata tables in a single transaction.
			S.execute("select InitSpatialMetadata(1)");
			S.execute("create table biotope (id integer primary key, name text)");
			S.execute("select AddGeometryColumn('biotope', 'geom', 31468, 'POLYGON', 'XY')");
			PreparedStatement P = C.prepareStatement("insert into biotope (name, geom) values (?, GeomFromText(?, 31468))");
			P.setString(1, "Moor");
			// Moor is a square from 4470000 to 4471500 east and from 5331000 to 5332500 north.
			P.setString(2, "POLYGON((4470000 5331000, 4471500 5331000, 4471500 5332500, 4470000 5332500, 4470000 5331000))");
			P.execute();
			P.setString(1, "Heide");
			// Heide is a triangle reaching 4474000 east and 5336200 north, so both shapes together
			// span 4000 by 5200, the extent checked after the zoom.
			P.setString(2, "POLYGON((4473000 5335000, 4474000 5335000, 4474000 5336200, 4473000 5335000))");
			P.execute();
			S.execute("select CreateSpatialIndex('biotope', 'geom')");
		}
	}

	// Regel: Verbindungsdateien !<name>.properties schreiben, lesen (nach Name und Pfad), umbenennen, Doppelname
	@Test
	public void Regeln_LocaProps() throws Exception
	{
		CLocaLib Lib = new CLocaLib(F.GetMainInterface(), null);
		Properties P = new Properties();
		P.setProperty("GeoPath", "/tmp/jcA.sqlite");
		P.setProperty("SvcName", "jcA");
		// SaveProps returns null on success, otherwise a message.
		assertNull(Lib.LocaPropsMan.SaveProps(P));
		// A second manager reads the files afresh, so the values must have reached the disk.
		LocaPropsManager Read = new LocaPropsManager(Lib);
		Read.ReadConnections();
		assertEquals("jcA", Read.GetPathProps("/tmp/jcA.sqlite").getProperty("SvcName"));
		assertEquals("/tmp/jcA.sqlite", Read.GetConnProperty("jcA", "GeoPath"));
		Properties Q = (Properties)P.clone();
		Q.setProperty("SvcName", "jcB");
		// Same path under a new name: the file becomes !jcB.properties and the old !jcA.properties
		// disappears.
		assertNull(Lib.LocaPropsMan.SaveProps(Q));
		assertFalse(new File(Lib.BasePath, "!jcA.properties").exists());
		Properties R = (Properties)Q.clone();
		R.setProperty("GeoPath", "/tmp/jcC.sqlite");
		// Another path under the taken name jcB is refused with a message.
		assertTrue(Lib.LocaPropsMan.SaveProps(R).contains("existiert bereits"));
		assertTrue(new File(Lib.BasePath, "!jcB.properties").delete());
	}

	// Datei einbinden (erst eine fehlende), Eigenschaften und Farben ändern, darauf zoomen, entfernen
	@Test
	public void LokalesThema() throws Exception
	{
		DefaultMutableTreeNode Base = Node("Zusätzliche lokale Themen");
		CCtrlImage Img = Find(F, CCtrlImage.class, C -> true);
		CRect Start = Img.GetActualSector();
		Popup(Base, "Lokales Thema hinzufügen");
		CDlgImportLayer Dlg = Win(CDlgImportLayer.class);
		try
		{
			// Clicked through Later, since the file chooser it opens would otherwise hold the
			// caller until it is closed.
			Later(Find(Dlg, JButton.class, B -> "...".equals(B.getText()))::doClick);
			JFileChooser Fc = Wfind(JFileChooser.class);
			// A missing file first: the program answers with a message and then opens the chooser
			// again.
			Edt(() -> {Fc.setSelectedFile(new File(Db.getParent(), "fehlt.sqlite")); Fc.approveSelection();});
			assertTrue(Msg().contains("existiert nicht"));
			JFileChooser Fc2 = Wfind(JFileChooser.class);
			Edt(() -> {Fc2.setSelectedFile(Db); Fc2.approveSelection();});
			JTable Tab = Find(Dlg, JTable.class, C -> true);
			Wait(() -> Tab.getRowCount() > 0);
			Edt(() -> {for (int r = 0; r < Tab.getRowCount(); r++) if ("biotope".equals(Tab.getValueAt(r, 0))) Tab.setRowSelectionInterval(r, r);});
			// The current image is taken before OK, so WaitMap can tell when a new one has been
			// drawn.
			Image Map = F.GetMapImage(false);
			Edt(Find(Dlg, JButton.class, B -> "OK".equals(B.getText()))::doClick);
			WaitMap(Map);
			assertTrue(F.IsLayerVisible("!jcloca:biotope"));
			// mod_spatialite liegt in /usr/lib: einmal geladen, wird es nicht bei jeder Verbindung neu geholt
			Field Loaded = CLocaLib.class.getDeclaredField("IsSpatialLoaded");
			Loaded.setAccessible(true);
			assertTrue(Loaded.getBoolean(null));

			// Titel und Füllfarbe (CDlgConfigureLayer -> CDlgSymbology -> CDlgColor), gespeichert in GucLayerInfo
			DefaultMutableTreeNode N = (DefaultMutableTreeNode)Base.getChildAt(0);
			Popup(N, "Einstellbare Eigenschaften");
			CDlgConfigureLayer Conf = Win(CDlgConfigureLayer.class);
			Edt(() -> Find(Conf, JTextField.class, C -> "biotope".equals(C.getText())).setText("Biotope"));
			Later(Find(Conf, JButton.class, B -> B.getToolTipText() != null && B.getToolTipText().contains("Farben"))::doClick);
			CDlgSymbology Sym = Win(CDlgSymbology.class);
			Later(Find(Sym, JButton.class, B -> "Füllfarbe...".equals(B.getText()))::doClick);
			JColorChooser Cc = Wfind(JColorChooser.class);
			Edt(() -> Cc.setColor(Color.RED));
			// The color chooser's OK lies in its own window; the dialogs close innermost first:
			// color, symbology, then configuration.
			Edt(Find(SwingUtilities.getWindowAncestor(Cc), JButton.class, B -> "OK".equals(B.getText()))::doClick);
			Edt(Find(Sym, JButton.class, B -> "OK".equals(B.getText()))::doClick);
			Map = F.GetMapImage(false);
			Edt(Find(Conf, JButton.class, B -> "OK".equals(B.getText()))::doClick);
			WaitMap(Map);
			assertEquals("Biotope", N.toString());
			// Title and colour are stored in the GucLayerInfo table inside the data file itself.
			try (Connection C = DriverManager.getConnection("jdbc:sqlite:" + Db); Statement S = C.createStatement();
				ResultSet Rs = S.executeQuery("select Title, PaintDef from GucLayerInfo where NAME = 'biotope'"))
			{
				assertTrue(Rs.next());
				assertEquals("Biotope", Rs.getString(1));
				assertTrue(Rs.getString(2), Rs.getString(2).contains("<Fill>255,0,0,"));
			}

			// Zoom auf die Ausdehnung der Datei
			Map = F.GetMapImage(false);
			Popup(N, "Zoomen auf gesamtes Thema");
			WaitMap(Map);
			CRect S = Img.GetActualSector();
			// The sector must contain the whole extent, 4470000 to 4474000 by 5331000 to 5336200.
			assertTrue(S.Pt1X <= 4470000 && S.Pt2X >= 4474000 && S.Pt1Y <= 5331000 && S.Pt2Y >= 5336200);
			// The smaller of width/4000 and height/5200 must stay under 1.05, so the zoom fits the
			// extent closely.
			assertTrue(Math.min((S.Pt2X - S.Pt1X) / 4000, (S.Pt2Y - S.Pt1Y) / 5200) < 1.05);

			// Info-Abfrage auf das Thema einer Datei ohne Eintrag in GucLayerInfo (frisch gelesen) findet das Moor
			try (Connection C = DriverManager.getConnection("jdbc:sqlite:" + Db); Statement St = C.createStatement())
			{
				// With the GucLayerInfo row gone and the cached LayerTable emptied, the layer
				// description must be read afresh.
				St.execute("delete from GucLayerInfo where NAME = 'biotope'");
			}
			Field Ext = CMainFrame.class.getDeclaredField("MainExtension");
			Ext.setAccessible(true);
			((ValdeTo.CMainExtension)Ext.get(F)).LocaLib.LayerTable.clear();
			TreeLayerInfo Query = new TreeLayerInfo();
			Query.AddQueryLayer(F.GetMainInterface().getLayerInfo("!jcloca", "biotope"));
			// A 100 by 100 rectangle inside the Moor square and far from the Heide triangle.
			F.GetMainInterface().StartFeatureQuery(Query, new CRect(4470500, 5331500, 4470600, 5331600), null);
			Object[] Row = null;
			for (int i = 0; i < 50 && Row == null; i++, Thread.sleep(100))
				Row = F.GetMainInterface().getSelectedFeature();
			assertTrue(Arrays.deepToString((Object[])Row[0]).contains("Moor"));
			Edt(F::ClearFeatures);

			// Entfernen
			Popup(N, "Lokales Thema entfernen");
			Wait(() -> Base.getChildCount() == 0);
			assertFalse(F.IsLayerExistent("!jcloca:biotope"));
		}
		finally
		{
			Edt(() -> F.AreaZoom(Start, false, null));
			for (File P : new File(System.getProperty("user.home"), "ris").listFiles((d, n) -> n.startsWith("!jcloca")))
				P.delete();
		}
	}

	//------------------------------------------------------------------------------------------------------------

	static DefaultMutableTreeNode Node(String Title)
	{
		// Searches the whole tree depth first and returns the first node whose text equals Title,
		// or null if there is none.
		Enumeration<?> E = ((DefaultMutableTreeNode)T.getModel().getRoot()).depthFirstEnumeration();
		while (E.hasMoreElements())
		{
			Object N = E.nextElement();
			if (Title.equals(N.toString())) return (DefaultMutableTreeNode)N;
		}
		return null;
	}

	// Rechtsklick auf den Knoten, Punkt des Kontextmenüs wählen (modale Folgedialoge blockieren nicht)
	static void Popup(DefaultMutableTreeNode N, String Text) throws Exception
	{
		// Press and release are both sent with the right button, 7 pixels into the node's row, so
		// a handler on either event sees the click.
		Edt(() -> {
			TreePath P = new TreePath(N.getPath());
			T.scrollPathToVisible(P);
			Rectangle R = T.getPathBounds(P);
			for (int Id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
				T.dispatchEvent(new MouseEvent(T, Id, System.currentTimeMillis(), InputEvent.BUTTON3_MASK, R.x + 7,
					R.y + R.height / 2, 1, false, MouseEvent.BUTTON3));
		});
		JMenuItem It = Find(Find(F, JPopupMenu.class, C -> C.isShowing()), JMenuItem.class, C -> Text.equals(C.getText()));
		// Clearing the menu selection closes the popup before the item is clicked.
		Edt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		Later(It::doClick);
	}

	static void WaitMap(Image Old) throws Exception
	{
		// First the image object must change, then the label Bild wird aktualisiert must vanish,
		// then the program must be idle.
		Wait(() -> F.GetMapImage(false) != Old);
		Wait(() -> Find(F, JLabel.class, C -> String.valueOf(C.getText()).contains("Bild wird aktualisiert")) == null);
		CTestStart.WaitIdle();
	}

	static String Msg() throws Exception
	{
		JOptionPane P = Wfind(JOptionPane.class);
		// Setting the value on the event thread closes the dialog showing the pane; the message is
		// read afterwards.
		Edt(() -> P.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(P.getMessage());
	}
}
