package ValdeTo;

/**
 * Polygon mit Außenring und Löchern (InternX/InternY null = keine Löcher).
 * Die Koordinatenfelder werden übernommen, nicht kopiert.
 */
public class CPolygon
{
	public double[] ExternX;
	public double[] ExternY;
	public double[][] InternX = null;
	public double[][] InternY = null;
	public CRect[] IBBoxes = null;	// Rahmen der Löcher, Einträge dürfen null sein
	public CRect BBox;				// Rahmen des Außenrings
	public double Buffer = 0.0;		// Pufferabstand, 0 = ungepuffert

	public CPolygon(double[] ExternX, double[] ExternY, CRect BBox)
	{
		this.ExternX = ExternX;
		this.ExternY = ExternY;
		this.BBox = BBox;
	}

	public CPolygon(double[] ExternX, double[] ExternY, double[][] InternX, double[][] InternY,
		CRect[] IBBoxes, CRect BBox)
	{
		this(ExternX, ExternY, BBox);
		this.InternX = InternX;
		this.InternY = InternY;
		this.IBBoxes = IBBoxes;
	}
}
