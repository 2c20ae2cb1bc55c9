/*
 * Answers requests shaped like those of an ArcGIS REST map service from two polygon tables in the
 * SQLite file CMapServ.Db. Call splits the path and parameters, Export draws the requested layers
 * as PNG or JPEG, and Query lists matching features as JSON. SQL failures become a JSON error
 * reply.
 */
package StubServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in fuer einen ArcGIS-REST-artigen Kartendienst ("Arst", GeoProxy-Dienst ArstServer): Ebene 0 =
 * Schutzgebiete aus der Tabelle SCHUTZGEBIETE der SQLite-Datei (OBJECTID, NAME, DATUM, WKT-Polygon), Ebene 1 =
 * Flurstuecke aus ARST_FLST (OBJECTID, FLSTKZ, NAME, WKT; Alias FLUR der Flurstueckssuche).
 * /export zeichnet die Ebenen aus layers=show:... als PNG/JPEG, /<Ebene>/query antwortet im zeilenweise gelesenen pjson-Format.
 */
public class CArstServer
{
	// Ebenen (ArcID = Index): Tabelle und ihre zwei Sachfelder neben OBJECTID und WKT; ein Feld DATUM ist ein Datum
	private static final String[][] Layers = {{"SCHUTZGEBIETE", "NAME", "DATUM"}, {"ARST_FLST", "FLSTKZ", "NAME"}};
	private static final Pattern WhereEq = Pattern.compile("\\s*(\\w+)\\s*=\\s*(?:'((?:[^']|'')*)'|([-0-9.]+))\\s*");
	// Volltextsuche des Clients: upper(FELD) bzw. upper(cast(FELD as varchar(255))) like '...'
	private static final Pattern WhereLike = Pattern.compile("\\s*upper\\((?:cast\\((\\w+) as varchar\\(255\\)\\)|(\\w+))\\) like '((?:[^']|'')*)'\\s*", Pattern.CASE_INSENSITIVE);

	/** Beantwortet PathAndQuery ("/export?..." oder "/0/query?..."); ContentType[0] erhaelt den Content-Type. */
	public static byte[] Call(String PathAndQuery, String[] ContentType)
	{
		int qx = PathAndQuery.indexOf('?');
		String Path = qx < 0 ? PathAndQuery : PathAndQuery.substring(0, qx);
		HashMap<String, String> Par = new HashMap<String, String>();
		if (qx >= 0)
			for (String Item : PathAndQuery.substring(qx + 1).split("&"))
			{
				int ex = Item.indexOf('=');
				if (ex > 0) Par.put(Item.substring(0, ex).toLowerCase(), URLDecoder.decode(Item.substring(ex + 1), StandardCharsets.UTF_8));
			}
		try
		{
			if (Path.endsWith("/export")) return Export(Par, ContentType);
			ContentType[0] = "text/plain; charset=UTF-8";
			if (!Path.matches("/[01]/query")) return Error("Layer oder Operation nicht vorhanden: " + Path);
			return Query(Layers[Path.charAt(1) - '0'], Par);
		}
		catch (SQLException ex)
		{
			return Error(ex.getMessage());
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	// Verbindung zur SQLite-Datei; upper() wandelt wie die Datenbanken hinter echten Diensten alle Buchstaben
	// zeichenweise um, auch Umlaute (SQLites eigenes upper() nur ASCII)
	private static Connection Open() throws SQLException
	{
		Connection Conn = DriverManager.getConnection("jdbc:sqlite:" + CMapServ.Db.getPath());
		org.sqlite.Function.create(Conn, "upper", new org.sqlite.Function()
		{
			protected void xFunc() throws SQLException
			{
				String Text = value_text(0);
				result(Text == null ? null : Text.codePoints().map(Character::toUpperCase)
					.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
			}
		});
		return Conn;
	}

	// Liest die Objekte der Ebene, optional gefiltert nach where = mit " or " verbundenen Bedingungen FELD=Wert oder like
	private static ArrayList<Object[]> Read(String[] Layer, String Where) throws SQLException
	{
		String Sql = "select OBJECTID, " + Layer[1] + ", " + Layer[2] + ", WKT from " + Layer[0];
		ArrayList<String> Values = new ArrayList<String>();
		// Accepts only terms of the form FIELD = value, a numeric constant equation such as 1=1,
		// or upper(...) like '...' on the layer's own fields, joined with or. Any other where
		// clause, including one with and, gets an error reply, while a real ArcGIS REST service
		// takes general SQL where clauses.
		if (Where != null && Where.length() > 0)
			for (String Term : Where.split("(?i) or "))
			{
				Matcher Match = WhereEq.matcher(Term), Like = WhereLike.matcher(Term);
				boolean Eq = Match.matches(), Const = Eq && Match.group(1).matches("[0-9]+");	// Konstante wie 1=1 (leere Suche)
				String Field = Eq ? Match.group(1) : Like.matches() ? (Like.group(1) != null ? Like.group(1) : Like.group(2)) : "";
				if (!Const && !java.util.Arrays.asList("OBJECTID", Layer[1], Layer[2]).contains(Field.toUpperCase()))
					throw new SQLException("where nicht unterstuetzt: " + Where);
				Sql += (Values.isEmpty() ? " where " : " or ") + (Const ? "? = ?" : Eq ? Field.toUpperCase() + " = ?" : "upper(" + Field.toUpperCase() + ") like ?");
				if (Const) Values.add(Field);
				Values.add(Eq ? (Match.group(2) != null ? Match.group(2).replace("''", "'") : Match.group(3)) : Like.group(3).replace("''", "'"));
			}
		ArrayList<Object[]> Rows = new ArrayList<Object[]>();
		try (Connection Conn = Open(); PreparedStatement Stmt = Conn.prepareStatement(Sql))
		{
			for (int idx = 0; idx < Values.size(); idx++)
				Stmt.setString(idx + 1, Values.get(idx));
			ResultSet Res = Stmt.executeQuery();
			while (Res.next())
				Rows.add(new Object[] {Res.getInt(1), Res.getString(2), Res.getString(3), Shape(Res.getString(4))});
		}
		return Rows;
	}

	// WKT-Polygon "POLYGON((x y,...),(...))" als Path2D (Innenringe ueber even-odd)
	private static Path2D.Double Shape(String Wkt)
	{
		Path2D.Double Path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (String Ring : Wkt.substring(Wkt.indexOf("((") + 2, Wkt.lastIndexOf("))")).split("\\)\\s*,\\s*\\("))
		{
			String[] Pts = Ring.split(",");
			for (int idx = 0; idx < Pts.length; idx++)
			{
				String[] Xy = Pts[idx].trim().split("\\s+");
				if (idx == 0) Path.moveTo(Double.parseDouble(Xy[0]), Double.parseDouble(Xy[1]));
				else Path.lineTo(Double.parseDouble(Xy[0]), Double.parseDouble(Xy[1]));
			}
			Path.closePath();
		}
		return Path;
	}

	// /export: Polygone im Ausschnitt bbox auf ein Bild der Groesse size zeichnen
	private static byte[] Export(HashMap<String, String> Par, String[] ContentType) throws SQLException, IOException
	{
		String[] Box = Par.get("bbox").split(",");
		String[] Size = Par.get("size").split(",");
		double MinX = Double.parseDouble(Box[0]), MinY = Double.parseDouble(Box[1]);
		double MaxX = Double.parseDouble(Box[2]), MaxY = Double.parseDouble(Box[3]);
		int Width = Integer.parseInt(Size[0]), Height = Integer.parseInt(Size[1]);
		boolean Jpeg = Par.getOrDefault("format", "png").contains("jp");
		boolean Transparent = !Jpeg && "true".equals(Par.get("transparent"));

		BufferedImage Image = new BufferedImage(Width, Height, Transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D Gr = Image.createGraphics();
		if (!Transparent)
		{
			Gr.setColor(Color.WHITE);
			Gr.fillRect(0, 0, Width, Height);
		}
		Gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		AffineTransform Trans = new AffineTransform(Width / (MaxX - MinX), 0, 0, -Height / (MaxY - MinY), -MinX * Width / (MaxX - MinX), MaxY * Height / (MaxY - MinY));
		Gr.setStroke(new BasicStroke(2));
		// Only the show: form of layers is read, and dpi and bboxSR are ignored; a real service
		// also understands hide:, include: and exclude:.
		for (String Id : Par.getOrDefault("layers", "show:0").replace("show:", "").split(","))
			for (Object[] Row : Read(Layers[Integer.parseInt(Id.trim())], null))
			{
				java.awt.Shape Area = Trans.createTransformedShape((Path2D)Row[3]);
				Gr.setColor(new Color(0, 160, 0, 90));
				if (Id.trim().equals("0")) Gr.fill(Area);			// Flurstuecke nur als Umring
				Gr.setColor(Id.trim().equals("0") ? new Color(0, 110, 0) : new Color(160, 80, 0));
				Gr.draw(Area);
			}
		Gr.dispose();
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		ImageIO.write(Image, Jpeg ? "jpg" : "png", Out);
		ContentType[0] = Jpeg ? "image/jpeg" : "image/png";
		return Out.toByteArray();
	}

	// /<Ebene>/query: Objekte, die Umring (esriGeometryEnvelope) oder Punkt (esriGeometryPoint) schneiden und where erfuellen
	private static byte[] Query(String[] Layer, HashMap<String, String> Par) throws SQLException
	{
		// All fields are always returned, and outFields, spatialRel and the spatial reference
		// parameters are ignored, unlike a real service, which returns only the requested
		// outFields. A two-number geometry must lie inside the polygon, and a four-number one is
		// an envelope that must intersect it.
		String Geometry = Par.get("geometry");
		double[] Geo = null;
		if (Geometry != null && Geometry.length() > 0)
		{
			String[] Parts = Geometry.split(",");
			Geo = new double[Parts.length];
			for (int idx = 0; idx < Parts.length; idx++) Geo[idx] = Double.parseDouble(Parts[idx]);
		}
		boolean WithGeom = !"false".equals(Par.get("returngeometry"));

		StringBuilder Json = new StringBuilder("{\n \"displayFieldName\" : \"" + Layer[1] + "\",\n \"fieldAliases\" : {\n");
		Json.append("  \"OBJECTID\" : \"OBJECTID\",\n  \"" + Layer[1] + "\" : \"" + Layer[1] + "\",\n  \"" + Layer[2] + "\" : \"" + Layer[2] + "\"\n },\n");
		Json.append(" \"geometryType\" : \"esriGeometryPolygon\",\n \"spatialReference\" : {\n  \"wkid\" : 31468\n },\n \"fields\" : [\n");
		Json.append(Field("OBJECTID", "esriFieldTypeOID", ",")).append(Field(Layer[1], "esriFieldTypeString", ","))
			.append(Field(Layer[2], Layer[2].equals("DATUM") ? "esriFieldTypeDate" : "esriFieldTypeString", ""));
		Json.append(" ],\n \"features\" : [\n");
		String Sep = "";
		for (Object[] Row : Read(Layer, Par.get("where")))
		{
			Path2D Area = (Path2D)Row[3];
			if (Geo != null && (Geo.length == 2 ? !Area.contains(Geo[0], Geo[1]) : !Area.intersects(new Rectangle2D.Double(Geo[0], Geo[1], Geo[2] - Geo[0], Geo[3] - Geo[1]))))
				continue;
			Json.append(Sep).append("  {\n   \"attributes\" : {\n    \"OBJECTID\" : ").append(Row[0]).append(",\n    \"" + Layer[1] + "\" : \"");
			Json.append(((String)Row[1]).replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\n    \"" + Layer[2] + "\" : ");
			if (Layer[2].equals("DATUM"))
				Json.append(Row[2] == null ? "null" : String.valueOf(LocalDate.parse((String)Row[2]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
			else
				Json.append('"').append(Row[2]).append('"');
			Json.append("\n   }");
			if (WithGeom) Rings(Json, Area);
			Json.append("\n  }");
			Sep = ",\n";
		}
		Json.append("\n ]\n}\n");
		return Json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String Field(String Name, String Type, String Comma)
	{
		return "  {\n   \"name\" : \"" + Name + "\",\n   \"type\" : \"" + Type + "\",\n   \"alias\" : \"" + Name + "\"\n  }" + Comma + "\n";
	}

	// "geometry" mit "rings": je Koordinatenpaar vier Zeilen, Aussenring im Uhrzeigersinn, Innenringe dagegen
	private static void Rings(StringBuilder Json, Path2D Area)
	{
		ArrayList<ArrayList<double[]>> Rings = new ArrayList<ArrayList<double[]>>();
		double[] Pt = new double[6];
		for (java.awt.geom.PathIterator It = Area.getPathIterator(null); !It.isDone(); It.next())
		{
			int Seg = It.currentSegment(Pt);
			if (Seg == java.awt.geom.PathIterator.SEG_MOVETO) Rings.add(new ArrayList<double[]>());
			if (Seg != java.awt.geom.PathIterator.SEG_CLOSE) Rings.get(Rings.size() - 1).add(new double[] {Pt[0], Pt[1]});
		}
		Json.append(",\n   \"geometry\" : {\n    \"rings\" : [\n");
		for (int rx = 0; rx < Rings.size(); rx++)
		{
			ArrayList<double[]> Ring = Rings.get(rx);
			double Sum = 0;
			for (int idx = 1; idx < Ring.size(); idx++)
				Sum += (Ring.get(idx)[0] - Ring.get(idx - 1)[0]) * (Ring.get(idx)[1] + Ring.get(idx - 1)[1]);
			// Sum > 0: im Uhrzeigersinn; der erste Ring ist der Aussenring
			if ((Sum > 0) != (rx == 0)) java.util.Collections.reverse(Ring);
			Json.append("     [\n");
			for (int idx = 0; idx < Ring.size(); idx++)
				Json.append("      [\n       ").append(Num(Ring.get(idx)[0])).append(",\n       ").append(Num(Ring.get(idx)[1]))
					.append("\n      ]").append(idx + 1 < Ring.size() ? ",\n" : "\n");
			Json.append(rx + 1 < Rings.size() ? "     ],\n" : "     ]\n");
		}
		Json.append("    ]\n   }");
	}

	private static String Num(double Value)
	{
		return BigDecimal.valueOf(Value).stripTrailingZeros().toPlainString();
	}

	// Fehlerantwort im pjson-Format
	private static byte[] Error(String Detail)
	{
		String Json = "{\n \"error\" : {\n  \"code\" : 400,\n  \"message\" : \"Unable to complete operation.\",\n  \"details\" : [\n   \""
			+ Detail.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n  ]\n }\n}\n";
		return Json.getBytes(StandardCharsets.UTF_8);
	}
}
