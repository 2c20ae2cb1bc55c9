package StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import Crypto.Cipher;
import SqlSet.CSqlSet;
import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Eine SQL-Abfrage des Clients (CSqlSet) über den Stand-in-Web-Service liefert die Zeilen des
 * SQL-Skripts in den Typen, die der Client erwartet (Ganzzahlen als Integer).
 */
public class CStubServerTest
{
	@Test
	public void SelectThroughSqlSet() throws Exception
	{
		File Db = new File(Files.createTempDirectory("stub").toFile(), "ris.sqlite");
		HttpServer Server = CStubServer.Start(0, new File("stubs/data"), Db, new File("001_ValdeTo/codebase/file"));
		try
		{
			CSqlSet Sql = new CSqlSet("http://127.0.0.1:" + Server.getAddress().getPort() + "/ris",
					new Cipher(Cipher.Provider.AES, new byte[16]), "default", "", false);
			SetBox Rows = new SetBox();
			InfoBox Head = new InfoBox();
			assertEquals(ISqlSet.DB_SQLITE, Sql.GetDatabaseType("StdConnect"));
			assertNull(Sql.SqlSelect("StdConnect", "select CODE, NAME from GEM where LKR = 162 order by CODE", Rows, Head, false));
			assertEquals("NAME", Head.Info[0][1]);
			assertEquals(4, Rows.Set.length);
			assertArrayEquals(new Object[] {162001, "Altdorf"}, Rows.Set[0]);
			assertArrayEquals(new Object[] {162004, "Waldkirchen"}, Rows.Set[3]);
		}
		finally
		{
			Server.stop(0);
			for (File Item : Db.getParentFile().listFiles())
				Item.delete();
			Db.getParentFile().delete();
		}
	}
}
