package StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in fuer den WMS/WFS-Kartenserver hinter dem GeoProxy: ruft Debians MapServer (Paket cgi-mapserver)
 * als CGI-Programm mit der einen Mapdatei stubs/map/ris.map ueber der SQLite-Datei des Stand-ins auf.
 */
public class CMapServ
{
	static File Db;							// SQLite-Datei, auch fuer CArstServer
	private static File MapFile;			// vorbereitete Mapdatei neben der Datenbank
	private static File ConfFile;			// MapServer-8-Konfiguration (Pflicht)

	/**
	 * Schreibt die Mapdatei mit dem Pfad der Datenbank neben die Datenbank, dazu die leere MapServer-Konfiguration
	 * und das Hoehenraster dgm.png mit Weltdatei (Pixel RGB24 = Hoehe in cm + 0x200000, 10 m Raster).
	 */
	public static void Init(File db)
	{
		try
		{
			Db = db.getAbsoluteFile();
			File Dir = Db.getParentFile();
			String Map = new String(Files.readAllBytes(new File("stubs/map/ris.map").toPath()), StandardCharsets.UTF_8);
			MapFile = new File(Dir, "ris.map");
			Files.write(MapFile.toPath(), Map.replace("@DB@", Db.getPath()).getBytes(StandardCharsets.UTF_8));
			ConfFile = new File(Dir, "mapserver.conf");
			Files.write(ConfFile.toPath(), "CONFIG\n  ENV\n  END\nEND\n".getBytes(StandardCharsets.UTF_8));

			// Gelaende: Grundhoehe 450 m, nach Norden ansteigend, mit Huegeln
			BufferedImage Dgm = new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB);
			for (int row = 0; row < 800; row++)
				for (int col = 0; col < 800; col++)
				{
					double x = col * 10 + 5, y = (799 - row) * 10 + 5;
					double Height = 450 + y / 200 + 40 * Math.sin(x / 900) * Math.cos(y / 1100);
					Dgm.setRGB(col, row, (int)Math.round(Height * 100) + 0x200000);
				}
			ImageIO.write(Dgm, "png", new File(Dir, "dgm.png"));
			Files.write(new File(Dir, "dgm.pgw").toPath(), "10\n0\n0\n-10\n4468005\n5337995\n".getBytes(StandardCharsets.US_ASCII));
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	// tatsaechlichen Port des Stand-ins in die Online-Adresse der Mapdatei (LegendURL der Capabilities)
	static void SetPort(int Port) throws IOException
	{
		Files.write(MapFile.toPath(), new String(Files.readAllBytes(MapFile.toPath()), StandardCharsets.UTF_8)
				.replace("127.0.0.1:18080", "127.0.0.1:" + Port).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Fuehrt eine WMS/WFS-Anfrage aus: Query = Query-String ohne '?', Post = WFS-XML oder null.
	 * Liefert den Rumpf ohne CGI-Kopf, ContentType[0] = dessen Content-Type.
	 */
	public static byte[] Call(String Query, byte[] Post, String[] ContentType)
	{
		try
		{
			File Cgi = new File("/usr/lib/cgi-bin/mapserv");
			ProcessBuilder Pb = new ProcessBuilder(Cgi.canExecute() ? Cgi.getPath() : "/usr/bin/mapserv");
			Map<String, String> Env = Pb.environment();
			Env.put("MAPSERVER_CONFIG_FILE", ConfFile.getPath());
			Env.put("MS_MAPFILE", MapFile.getPath());
			Env.put("QUERY_STRING", Query != null ? Query : "");
			Env.put("REQUEST_METHOD", Post != null ? "POST" : "GET");
			if (Post != null)
			{
				Env.put("CONTENT_TYPE", "text/xml");
				Env.put("CONTENT_LENGTH", String.valueOf(Post.length));
			}
			Pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process Proc = Pb.start();
			try (OutputStream In = Proc.getOutputStream())
			{
				if (Post != null) In.write(Post);
			}
			byte[] Out = Proc.getInputStream().readAllBytes();
			Proc.waitFor();

			// CGI-Kopf bis zur Leerzeile abtrennen
			int End = 0;
			while (End + 3 < Out.length && !(Out[End] == '\r' && Out[End + 1] == '\n' && Out[End + 2] == '\r' && Out[End + 3] == '\n'))
				End++;
			if (End + 3 >= Out.length) throw new IOException("mapserv: kein CGI-Kopf");
			for (String Line : new String(Out, 0, End, StandardCharsets.ISO_8859_1).split("\r\n"))
				if (Line.regionMatches(true, 0, "Content-Type:", 0, 13))
					ContentType[0] = Line.substring(13).trim();
			byte[] Body = Arrays.copyOfRange(Out, End + 4, Out.length);
			// DOCTYPE mit externer DTD (WMS 1.1.1) entfernen: der Parser des Clients würde sie sonst von
			// schemas.opengis.net laden, und Läufe gegen den Stand-in rufen nichts außerhalb auf
			if (ContentType[0] != null && ContentType[0].contains("xml"))
				Body = new String(Body, StandardCharsets.ISO_8859_1).replaceFirst("(?s)<!DOCTYPE[^\\[>]*(\\[.*?\\])?\\s*>", "")
						.getBytes(StandardCharsets.ISO_8859_1);
			return Body;
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			throw new IllegalStateException(ex);
		}
	}
}
