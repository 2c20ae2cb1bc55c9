package StubServer;

import Crypto.Cipher;
import ValdeTo.CGeoCall;
import ValdeTo.CMiscCall;
import ValdeTo.CMiscResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in für den Web-Service (Servlet hinter "WebService" in default.properties) und dessen
 * GeoProxy. Dienste unter /ris: DataBase (SQL auf SQLite), MiscInfo/UserInfo (Anmeldung, Rechte,
 * Benutzereinstellungen, Legenden, Metainfo), GeoProxy (Diensttyp, Themenbaum, Karten und
 * Sachdaten über CMapServ/CArstServer); /wms = MapServer direkt; /file/ = statische Dateien.
 * Aufruf: java StubServer.CStubServer [port=18080] [data=stubs/data] [db=target/stub/ris.sqlite]
 * [file=001_ValdeTo/codebase/file]
 */
public class CStubServer
{
	// Platzhalter-Schlüssel wie in CMainFrame.FrameInit (16 Null-Bytes)
	static Cipher MainCipher;
	static String DbUrl;
	static File FileDir;
	static File LayersFile;
	static Document Layers;

	public static void main(String[] Args) throws Exception
	{
		Map<String, String> Par = new HashMap<>();
		for (String Arg : Args)
			Par.put(Arg.substring(0, Math.max(Arg.indexOf('='), 0)).toLowerCase(), Arg.substring(Arg.indexOf('=') + 1));
		HttpServer Server = Start(Integer.parseInt(Par.getOrDefault("port", "18080")), new File(Par.getOrDefault("data", "stubs/data")),
				new File(Par.getOrDefault("db", "target/stub/ris.sqlite")), new File(Par.getOrDefault("file", "001_ValdeTo/codebase/file")));
		System.out.println("CStubServer: http://127.0.0.1:" + Server.getAddress().getPort() + "/ris");
	}

	// Datenbank neu aufbauen, Kartendienst vorbereiten und HTTP-Dienst starten (Port 0 = frei)
	public static HttpServer Start(int Port, File Data, File Db, File FileBase) throws Exception
	{
		MainCipher = new Cipher(Cipher.Provider.AES, new byte[16]);
		FileDir = FileBase;
		LayersFile = new File(Data, "layers.xml");
		Db.delete();
		Db.getAbsoluteFile().getParentFile().mkdirs();
		DbUrl = "jdbc:sqlite:" + Db.getAbsolutePath();
		File[] Scripts = Data.listFiles((Dir, Name) -> Name.endsWith(".sql"));
		Arrays.sort(Scripts);
		try (Connection Con = DriverManager.getConnection(DbUrl); Statement Stmt = Con.createStatement())
		{
			for (File Script : Scripts)
				for (String Sql : new String(java.nio.file.Files.readAllBytes(Script.toPath()), StandardCharsets.UTF_8)
						.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)"))
					if (Sql.trim().length() > 0)
						Stmt.execute(Sql);
		}
		Layers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(LayersFile);
		CMapServ.Init(Db);
		HttpServer Server = HttpServer.create(new InetSocketAddress("127.0.0.1", Port), 0);
		CMapServ.SetPort(Server.getAddress().getPort());
		Server.createContext("/ris", CStubServer::OnRis);
		Server.createContext("/wms", Ex -> {
			String[] Type = {"text/plain"};
			String Query = Ex.getRequestURI().getRawQuery();
			byte[] Post = Ex.getRequestBody().readAllBytes();
			byte[] Body = CMapServ.Call(Query != null ? Query : "", Post.length > 0 ? Post : null, Type);
			Send(Ex, 200, Type[0], Body);
		});
		Server.createContext("/file/", Ex -> {
			File Item = new File(FileDir, Ex.getRequestURI().getPath().substring(6));
			if (Item.isFile())
				Send(Ex, 200, java.nio.file.Files.probeContentType(Item.toPath()), java.nio.file.Files.readAllBytes(Item.toPath()));
			else
				Send(Ex, 404, "text/plain", new byte[0]);
		});
		Server.setExecutor(Executors.newCachedThreadPool());
		Server.start();
		return Server;
	}

	static void Send(HttpExchange Ex, int Code, String Type, byte[] Body) throws java.io.IOException
	{
		if (Type != null)
			Ex.getResponseHeaders().set("Content-Type", Type);
		Ex.sendResponseHeaders(Code, Body.length > 0 ? Body.length : -1);
		if (Body.length > 0)
			Ex.getResponseBody().write(Body);
		Ex.close();
	}

	// Verteilung nach service/action (Dienstnamen ohne Beachtung der Groß-/Kleinschreibung)
	static void OnRis(HttpExchange Ex) throws java.io.IOException
	{
		try
		{
			Map<String, String> Par = new HashMap<>();
			String Query = Ex.getRequestURI().getRawQuery();
			for (String Item : (Query == null ? "" : Query).split("&"))
				Par.put(URLDecoder.decode(Item.substring(0, Math.max(Item.indexOf('='), 0)), "UTF-8").toLowerCase(),
						URLDecoder.decode(Item.substring(Item.indexOf('=') + 1), "UTF-8"));
			String Service = Par.getOrDefault("service", "").toLowerCase(), Action = Par.getOrDefault("action", "");
			if (Service.equals("database"))
				Send(Ex, 200, "application/zip", DataBase(Action, new ObjectInputStream(Ex.getRequestBody()).readObject()));
			else if (Service.equals("geoproxy"))
				GeoProxy(Ex, Action, Par);
			else if (Action.equals("GetConfiguredRights"))
				Send(Ex, 200, "text/plain; charset=UTF-8", ("RightsOK: " + ConfiguredRights() + "\n").getBytes(StandardCharsets.UTF_8));
			else if (Action.equals("GetLegendInfo"))
				Send(Ex, 200, "text/xml; charset=UTF-8", LegendInfo(Par).getBytes(StandardCharsets.UTF_8));
			else if (Action.equals("GetMetaInfo"))
				Send(Ex, 200, "text/xml; charset=UTF-8", MetaInfo(Par.get("dictguid"), Ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
			else if (Action.equals("GetCapabilities"))
			{
				String[] Type = {"text/xml"};
				byte[] Body = "ogc".equals(GeoType(Par.get("param")))
						? CMapServ.Call("SERVICE=WMS&VERSION=1.1.1&REQUEST=GetCapabilities", null, Type)
						: Xml("Error", "Keine Capabilities für den Dienst '" + Par.get("param") + "'.").getBytes(StandardCharsets.UTF_8);
				Send(Ex, 200, Type[0], Body);
			}
			else
				Send(Ex, 200, "application/zip", Misc(Action, Par.get("prefix"), (CMiscCall)new ObjectInputStream(Ex.getRequestBody()).readObject()));
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Send(Ex, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
		}
	}

	// Kennung bzw. Parameter entschlüsseln (Gegenstück zu Encrypt(ParMarshal(...)) des Clients)
	static String Decode(byte[] Cip)
	{
		return MainCipher.PunMarshal(MainCipher.Decrypt(Cip));
	}

	// Kennung "Name\u00ffBenutzer\u00ffPasswort" zerlegen
	static String[] Ident(byte[] Cip)
	{
		return Decode(Cip).split("\u00ff", -1);
	}

	static byte[] Serialize(Object... Items) throws Exception
	{
		ByteArrayOutputStream Bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream Out = new ObjectOutputStream(Bytes))
		{
			for (Object Item : Items)
				Out.writeObject(Item);
		}
		return Bytes.toByteArray();
	}

	//-------------------------------------------------------------------------------------------
	// DataBase: SqlGetType, SqlSelect, SqlCommand, SqlPrepared auf der einen SQLite-Datei
	//-------------------------------------------------------------------------------------------

	// CRowSet und CSqlCall sind paketintern in SqlSet: Zugriff über Reflection
	static Object RowSet(Object[] Row, String Error, boolean Last) throws Exception
	{
		Constructor<?> Ctor = Class.forName("SqlSet.CRowSet").getDeclaredConstructor(Object[].class, String.class, boolean.class);
		Ctor.setAccessible(true);
		return Ctor.newInstance(Row, Error, Last);
	}

	static Object Field(Object Call, String Name) throws Exception
	{
		Field Item = Call.getClass().getDeclaredField(Name);
		Item.setAccessible(true);
		return Item.get(Call);
	}

	static byte[] DataBase(String Action, Object Call) throws Exception
	{
		if (Action.equals("SqlGetType"))
			return Serialize(RowSet(null, "DbType=sqlite", true));
		byte[][] CmdCip = (byte[][])Field(Call, "CmdCip");
		Object[] Lob = (Object[])Field(Call, "Lob");
		try (Connection Con = DriverManager.getConnection(DbUrl))
		{
			if (Action.equals("SqlSelect"))
				return Select(Con, Decode(CmdCip[0]), (Boolean)Field(Call, "N2ES"));
			// Alle Anweisungen in einer Transaktion; SqlCommand: Lob[i] = LOB der i-ten Anweisung,
			// SqlPrepared: Lob = Parameter aller Anweisungen der Reihe nach
			Con.setAutoCommit(false);
			try
			{
				for (int idx = 0, lix = 0; idx < CmdCip.length; idx++)
					try (PreparedStatement Stmt = Con.prepareStatement(Decode(CmdCip[idx])))
					{
						for (int pix = 1; pix <= Stmt.getParameterMetaData().getParameterCount(); pix++)
							Stmt.setObject(pix, Action.equals("SqlPrepared") ? Lob[lix++] : Lob[idx]);
						Stmt.execute();
					}
				Con.commit();
				return Serialize(RowSet(null, null, true));
			}
			catch (SQLException ex)
			{
				Con.rollback();
				return Serialize(RowSet(null, ex.getMessage(), true));
			}
		}
	}

	// Kopf (InfoBox), eine CRowSet je Zeile, abschließende CRowSet; Ganzzahlen als Integer
	static byte[] Select(Connection Con, String Sql, boolean N2ES) throws Exception
	{
		ArrayList<Object> Items = new ArrayList<>();
		try (Statement Stmt = Con.createStatement(); ResultSet Res = Stmt.executeQuery(Sql))
		{
			ResultSetMetaData Meta = Res.getMetaData();
			int Count = Meta.getColumnCount();
			SqlSet.InfoBox Head = new SqlSet.InfoBox();
			Head.Info = new Object[2][Count];
			Head.Type = new int[Count];
			for (int idx = 0; idx < Count; idx++)
			{
				Head.Info[0][idx] = Meta.getColumnLabel(idx + 1);
				Head.Info[1][idx] = Meta.getColumnTypeName(idx + 1);
				Head.Type[idx] = Meta.getColumnType(idx + 1);
			}
			Items.add(Head);
			while (Res.next())
			{
				Object[] Row = new Object[Count];
				for (int idx = 0; idx < Count; idx++)
				{
					Object Value = Res.getObject(idx + 1);
					if (Value instanceof Long)
						Value = (Long)Value == ((Long)Value).intValue() ? (Object)((Long)Value).intValue() : new BigDecimal((Long)Value);
					Row[idx] = Value == null && N2ES ? "" : Value;
				}
				Items.add(RowSet(Row, null, false));
			}
			Items.add(RowSet(null, null, true));
		}
		catch (SQLException ex)
		{
			return Serialize(RowSet(null, ex.getMessage(), true));
		}
		return Serialize(Items.toArray());
	}

	//-------------------------------------------------------------------------------------------
	// MiscInfo/UserInfo: Rechte, Anmeldung, Passwort, Benutzereinstellungen, Legenden, Metainfo
	//-------------------------------------------------------------------------------------------

	// Alle bei Benutzern eingetragenen Rechte, getrennt durch \u00ff
	static String ConfiguredRights() throws Exception
	{
		LinkedHashSet<String> Rights = new LinkedHashSet<>();
		try (Connection Con = DriverManager.getConnection(DbUrl); ResultSet Res = Con.createStatement().executeQuery("select rights from users"))
		{
			while (Res.next())
				for (String Right : Res.getString(1).split(";"))
					if (Right.length() > 0)
						Rights.add(Right);
		}
		return Rights.isEmpty() ? "" : "\u00ff" + String.join("\u00ff", Rights) + "\u00ff";
	}

	static byte[] Misc(String Action, String Prefix, CMiscCall Call) throws Exception
	{
		String[] Id = Ident(Call.Cipher);
		CMiscResult Result = new CMiscResult();
		try (Connection Con = DriverManager.getConnection(DbUrl))
		{
			PreparedStatement Stmt = Con.prepareStatement("select groups, rights, fullname, pwdchange from users where name = ? and password = ?");
			Stmt.setString(1, Id[0]);
			Stmt.setString(2, Id[1]);
			ResultSet User = Stmt.executeQuery();
			boolean Valid = User.next();
			if (!Valid)
				Result.Error = "1326 Anmeldung fehlgeschlagen: unbekannter Benutzername oder falsches Kennwort.";
			else if (Action.equals("ChangePassword"))
			{
				Stmt = Con.prepareStatement("update users set password = ?, pwdchange = 0 where name = ?");
				Stmt.setString(1, Id[2]);
				Stmt.setString(2, Id[0]);
				Result.Result = Stmt.executeUpdate() == 1;
			}
			else if (User.getInt(4) == 1330)
				Result.Error = "1330 Das Kennwort für dieses Konto ist abgelaufen.";
			else if (User.getInt(4) == 1907)
				Result.Error = "1907 Das Kennwort muss vor der ersten Anmeldung geändert werden.";
			else if (Action.equals("CheckGroups"))
				Result.Result = new String[] {MainCipher.Encrypt("," + User.getString(1) + ","),
						MainCipher.Encrypt(User.getString(2).length() > 0 ? "\u00ff" + User.getString(2).replace(';', '\u00ff') + "\u00ff" : ""),
						MainCipher.Encrypt(User.getString(3))};
			else if (Action.equals("ReadUsrProps"))
			{
				String[] Values = new String[Call.MiscObj.length];
				Stmt = Con.prepareStatement("select val from user_props where usr = ? and prefix = ? and prop = ?");
				for (int idx = 0; idx < Values.length; idx++)
				{
					Stmt.setString(1, Id[0]);
					Stmt.setString(2, Prefix);
					Stmt.setString(3, (String)Call.MiscObj[idx]);
					ResultSet Res = Stmt.executeQuery();
					Values[idx] = Res.next() ? Res.getString(1) : null;
				}
				Result.Result = Values;
			}
			else if (Action.equals("SaveUsrProps"))
			{
				Stmt = Con.prepareStatement("insert or replace into user_props (usr, prefix, prop, val) values (?, ?, ?, ?)");
				for (Object Item : Call.MiscObj)
				{
					Stmt.setString(1, Id[0]);
					Stmt.setString(2, Prefix);
					Stmt.setString(3, ((String[])Item)[0]);
					Stmt.setString(4, ((String[])Item)[1]);
					Stmt.executeUpdate();
				}
			}
			else
				Result.Error = "Unbekannte Aktion '" + Action + "'.";
		}
		if (Result.Error != null)
			Result.Error = MainCipher.Encrypt(Result.Error);
		return Serialize(Result);
	}

	static String Xml(String Tag, String Text)
	{
		return "<" + Tag + ">" + Text.replace("&", "&amp;").replace("<", "&lt;") + "</" + Tag + ">";
	}

	// Themen-Element des Themenbaums nach einem Kindelement suchen (Name, DictGuid, ...)
	static Element FindLayer(String Tag, String Value)
	{
		NodeList Items = Layers.getElementsByTagName(Tag);
		for (int idx = 0; idx < Items.getLength(); idx++)
			if (Items.item(idx).getTextContent().equals(Value) && Items.item(idx).getParentNode().getNodeName().equals("Layer"))
				return (Element)Items.item(idx).getParentNode();
		return null;
	}

	// Legende je WMS-Thema aus GetLegendGraphic von MapServer, Beschriftung = Titel im Themenbaum
	static String LegendInfo(Map<String, String> Par) throws Exception
	{
		if (!"ogc".equals(GeoType(Par.get("mapservice"))) || Par.get("layers") == null)
			return Xml("Error", "Keine Legende für das Thema '" + Par.getOrDefault("layers", Par.get("arcids")) + "'.");
		StringBuilder Doc = new StringBuilder("<LegendInfo>");
		for (String Name : Par.get("layers").split(","))
		{
			String[] Type = {""};
			byte[] Image = CMapServ.Call("SERVICE=WMS&VERSION=1.1.1&REQUEST=GetLegendGraphic&FORMAT=image/png&LAYER=" + Name, null, Type);
			Element Layer = FindLayer("Name", Name);
			if (Type[0].startsWith("image/"))
				Doc.append("<layer id=\"").append(Name).append("\"><legend>")
						.append(Xml("label", Layer != null ? Layer.getElementsByTagName("Title").item(0).getTextContent() : Name))
						.append(Xml("imageData", Base64.getEncoder().encodeToString(Image))).append("</legend></layer>");
		}
		return Doc.append("</LegendInfo>").toString();
	}

	// Metainfo zu einem Thema: Verweis auf die Capabilities seines WMS
	static String MetaInfo(String Guid, String Host)
	{
		Element Layer = FindLayer("DictGuid", Guid);
		if (Layer == null)
			return Xml("Error", "Keine Metainformation zu '" + Guid + "' vorhanden.");
		return "<MetaInfo><Links><Link>" + Xml("URL", "http://" + Host + "/wms?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetCapabilities")
				+ Xml("TEXT", "WMS-Capabilities: " + Layer.getElementsByTagName("Title").item(0).getTextContent()) + "</Link></Links></MetaInfo>";
	}

	//-------------------------------------------------------------------------------------------
	// GeoProxy: Diensttyp, Themenbaum, Karten- und Sachdatenabfragen
	//-------------------------------------------------------------------------------------------

	// Bekannte Dienste: StdServer (und BergServer als Info-Dienst des Bergbaus, DgmServer für das
	// Höhenraster, das allein abgefragt wird, AlkisServer als WFS 2.0 der Flurstückssuche) = OGC, ArstServer = Arst
	static String GeoType(String Name)
	{
		return "StdServer".equals(Name) || "BergServer".equals(Name) || "DgmServer".equals(Name) || "AlkisServer".equals(Name) ? "ogc"
			: "ArstServer".equals(Name) ? "arst" : null;
	}

	static void GeoProxy(HttpExchange Ex, String Action, Map<String, String> Par) throws Exception
	{
		if (Action.equals("GeoGetType"))
		{
			String Type = GeoType(Par.get("server"));
			Send(Ex, 200, "text/plain", (Type != null ? "TypeOK: " + Type + "\n" : "").getBytes(StandardCharsets.UTF_8));
		}
		else if (Action.equals("GeoCapabilities"))
			Send(Ex, 200, "text/xml", java.nio.file.Files.readAllBytes(LayersFile.toPath()));
		else
		{
			// GeoMap/GeoAlphaData: Parameter entschlüsseln und an den Kartendienst weiterreichen
			CGeoCall Call = (CGeoCall)new ObjectInputStream(Ex.getRequestBody()).readObject();
			String Service = Ident(Call.Cipher)[0];
			String Param = Call.CipCmd != null ? Decode(Call.CipCmd) : "";
			String[] Type = {"application/octet-stream"};
			byte[] Body = new byte[0];
			if ("ogc".equals(GeoType(Service)))
				Body = CMapServ.Call(Param, Call.GeoXml != null ? Call.GeoXml.getBytes(StandardCharsets.UTF_8) : null, Type);
			else if ("arst".equals(GeoType(Service)))
				Body = CArstServer.Call(Param, Type);
			Send(Ex, 200, Type[0], Body);
		}
	}
}
