package ValdeTo;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

/**
 * Aktueller Kartenausschnitt mit Umrechnung Geo <-> Fenster, Maßstab und Formatierung.
 * Ursprung oben links, Einheit = Ausdehnung / Pixelzahl (wie das Kartenbild des WMS, BBOX über W x H Pixel).
 */
public class CImgInfo
{
	public DecimalFormat FormatD1 = new DecimalFormat("#0.0");
	public DecimalFormat FormatD3 = new DecimalFormat("#0.000");
	public CGeoTrans GeoTrans = new CGeoTrans();
	public int xOfs = 0;			// Pixelversatz beim Verschieben der Karte
	public int yOfs = 0;

	private CCtrlImage CtrlImage;
	private CMainFrame MainFrame;
	private boolean Diag;

	private int PaneW = 0, PaneH = 0;		// Zeichenfläche (SetGeoPos)
	private int ImgW = 0, ImgH = 0;			// gültiges Kartenbild (SetImgSize)
	private double OrgX = 0.0, OrgY = 0.0;	// Geo-Ursprung oben links
	private double MapW = 0.0, MapH = 0.0;	// Geo-Ausdehnung
	private double Unit = 0.0;				// Karteneinheiten je Pixel

	public CImgInfo(CCtrlImage CtrlImage, CMainFrame MainFrame, boolean Diag)
	{
		this.CtrlImage = CtrlImage;
		this.MainFrame = MainFrame;
		this.Diag = Diag;
	}

	// Einheit je Pixel, damit der ganze Sektor in die Zeichenfläche passt (Seitenverhältnis der Fläche)
	private static double FitUnit(CRect Sector, int W, int H)
	{
		if (W < 2 || H < 2)
			return 0.0;
		return Math.max(Math.abs(Sector.Pt2X - Sector.Pt1X) / W, Math.abs(Sector.Pt2Y - Sector.Pt1Y) / H);
	}

	// Sektor um seinen Mittelpunkt auf das Seitenverhältnis der Zeichenfläche erweitern
	public synchronized void SetGeoPos(CRect Sector, int PaneW, int PaneH)
	{
		this.PaneW = PaneW;
		this.PaneH = PaneH;
		Unit = FitUnit(Sector, PaneW, PaneH);
		if (Unit > 0.0)
		{
			MapW = Unit * PaneW;
			MapH = Unit * PaneH;
		}
		else
		{
			MapW = Math.abs(Sector.Pt2X - Sector.Pt1X);
			MapH = Math.abs(Sector.Pt2Y - Sector.Pt1Y);
		}
		OrgX = (Sector.Pt1X + Sector.Pt2X - MapW) / 2.0;
		OrgY = (Sector.Pt1Y + Sector.Pt2Y + MapH) / 2.0;
		if (Diag)
			System.out.println("CImgInfo SetGeoPos X1=" + OrgX + " Y1=" + (OrgY - MapH) + " X2=" + (OrgX + MapW) + " Y2=" + OrgY + " Pane=" + PaneW + "x" + PaneH);
	}

	public synchronized void SetImgSize(int W, int H)
	{
		ImgW = W;
		ImgH = H;
	}

	public synchronized void ResetImgSize()
	{
		ImgW = ImgH = 0;
	}

	public synchronized Dimension GetImgSize()
	{
		return new Dimension(ImgW, ImgH);
	}

	public synchronized boolean IsImgValid()
	{
		return (ImgW > 0 && ImgH > 0 && Unit > 0.0);
	}

	public synchronized CRect GetMapRect()
	{
		return new CRect(OrgX, OrgY - MapH, OrgX + MapW, OrgY);
	}

	public synchronized CPoint GetMapOrg()
	{
		return new CPoint(OrgX, OrgY);
	}

	public synchronized CSize GetMapSize()
	{
		return new CSize(MapW, MapH);
	}

	public synchronized CSize GetMapUnit()
	{
		return new CSize(Unit, Unit);
	}

	// Geo -> Fenster ohne Rundung; null solange keine Einheit bekannt ist
	public synchronized AffineTransform GetBaseTransform()
	{
		if (Unit <= 0.0)
			return null;
		double s = 1.0 / Unit;
		return new AffineTransform(s, 0.0, 0.0, -s, -s * OrgX, s * OrgY);
	}

	public synchronized int GeoXWnd(double GeoX)
	{
		if (Unit != 0.0)
			return (int) Math.round((GeoX - OrgX) / Unit);
		return -1;
	}

	public synchronized int GeoYWnd(double GeoY)
	{
		if (Unit != 0.0)
			return (int) Math.round((OrgY - GeoY) / Unit);
		return -1;
	}

	public synchronized double WndXGeo(int WndX)
	{
		return OrgX + WndX * Unit;
	}

	public synchronized double WndYGeo(int WndY)
	{
		return OrgY - WndY * Unit;
	}

	// Rechteck in-place um den Pixelversatz der verschobenen Karte verlegen
	public synchronized void RelocateMap(CRect Rect, int xOfs, int yOfs)
	{
		double dX = xOfs * Unit;
		double dY = yOfs * Unit;
		Rect.Pt1X -= dX;
		Rect.Pt2X -= dX;
		Rect.Pt1Y += dY;
		Rect.Pt2Y += dY;
	}

	// Maßstabszahl = Kartenbreite / (Pixelgröße * Pixelbreite), wie CMapManager.UpdMap;
	// Rounded rundet auf 6 Nachkommastellen (wie die Maßstabsschlüssel in CMapManager)
	public double GetScale(boolean Rounded)
	{
		double Scale;
		synchronized (this)
		{
			Scale = (PaneW > 0) ? MapW / (MainFrame.GetPixelSize() * PaneW) : 0.0;
		}
		return Rounded ? Math.round(Scale * 1.0E6) / 1.0E6 : Scale;
	}

	// Maßstab des anstehenden Sektors (oberster Sektor von CtrlImage)
	public double GetNextScale()
	{
		CRect Sector = CtrlImage.GetActualSector();
		int W = CtrlImage.GetPaneWidth();
		int H = CtrlImage.GetPaneHeight();
		double NextUnit;
		if (Sector == null || (NextUnit = FitUnit(Sector, W, H)) <= 0.0)
			return GetScale(false);
		return NextUnit / MainFrame.GetPixelSize();
	}

	public String FormatScale(double Scale)
	{
		return "1:" + new DecimalFormat("#,##0").format(Scale);
	}

	// Länge mit Einheit; Km schaltet ab 1000 m auf km um
	public String FormatGeo1(double Value, boolean Km)
	{
		return FormatGeo(FormatD1, Value, Km);
	}

	public String FormatGeo3(double Value, boolean Km)
	{
		return FormatGeo(FormatD3, Value, Km);
	}

	private String FormatGeo(DecimalFormat Form, double Value, boolean Km)
	{
		if (Km && Math.abs(Value) > 1000.0)
			return Form.format(Value / 1000.0) + " km";
		return Form.format(Value) + " m";
	}

	// Geoposition unter dem Mauszeiger in der Statuszeile
	public void ShowPosition(int WndX, int WndY)
	{
		if (IsImgValid())
			MainFrame.ShowPosition(WndXGeo(WndX), WndYGeo(WndY));
		else
			MainFrame.ShowPosition(Double.NaN, Double.NaN);
	}

	// Maßstab (Feld 0) und Kartenbreite (Feld 1) in der Statuszeile
	public void ShowScaleInfo()
	{
		MainFrame.SetStatusbarText(FormatScale(GetScale(false)), 0);
		MainFrame.SetStatusbarText(FormatGeo1(GetMapSize().dX, true), 1);
	}

	public void ShowStatusbarText(String Text)
	{
		MainFrame.SetStatusbarText(Text, 3);
	}

	public static double DpiToPixelSize(double Dpi)
	{
		return 0.0254 / Dpi;	// Meter je Pixel
	}

	public static double PixelSizeToDpi(double PixelSize)
	{
		return 0.0254 / PixelSize;
	}

	// Punkt um den Ursprung drehen (wie Graphics2D.rotate)
	public static CPoint PtRotate(CPoint Pt, double Arc)
	{
		double Cos = Math.cos(Arc);
		double Sin = Math.sin(Arc);
		return new CPoint(Pt.PosX * Cos - Pt.PosY * Sin, Pt.PosX * Sin + Pt.PosY * Cos);
	}
}
