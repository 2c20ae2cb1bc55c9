package ValdeTo;

/**
 * Begrenzungsrechteck in Kartenkoordinaten. Normalisiert ist Pt1 die linke untere
 * und Pt2 die rechte obere Ecke.
 */
public class CRect
{
	public double Pt1X = Double.NaN;
	public double Pt1Y = Double.NaN;
	public double Pt2X = Double.NaN;
	public double Pt2Y = Double.NaN;

	// Ohne Koordinaten ist das Rechteck ungesetzt (NaN)
	public CRect()
	{}

	public CRect(double Pt1X, double Pt1Y, double Pt2X, double Pt2Y)
	{
		this.Pt1X = Pt1X;
		this.Pt1Y = Pt1Y;
		this.Pt2X = Pt2X;
		this.Pt2Y = Pt2Y;
	}

	// Ecken vertauschen, so dass Pt1 <= Pt2 (wie CCtrlImage.CGeoRect.SetGeoRect)
	public void Normalize()
	{
		double Tmp;
		if (Pt2X < Pt1X)
		{
			Tmp = Pt1X;
			Pt1X = Pt2X;
			Pt2X = Tmp;
		}
		if (Pt2Y < Pt1Y)
		{
			Tmp = Pt1Y;
			Pt1Y = Pt2Y;
			Pt2Y = Tmp;
		}
	}

	// Überlappung zweier normalisierter Rechtecke, Berührung zählt mit
	public boolean Intersects(CRect Other)
	{
		return (Pt1X <= Other.Pt2X && Other.Pt1X <= Pt2X &&
			Pt1Y <= Other.Pt2Y && Other.Pt1Y <= Pt2Y);
	}

	// Rechteck zurücksetzen (kein Rechteck)
	public void SetNaN()
	{
		Pt1X = Pt1Y = Pt2X = Pt2Y = Double.NaN;
	}

	// true, wenn mindestens eine Koordinate NaN ist
	public boolean IsPartialNaN()
	{
		return (Double.isNaN(Pt1X) || Double.isNaN(Pt1Y) || Double.isNaN(Pt2X) || Double.isNaN(Pt2Y));
	}
}
