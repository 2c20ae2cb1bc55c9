package ValdeTo;

/**
 * Linienzug; die Koordinatenfelder werden übernommen, nicht kopiert.
 */
public class CLine
{
	public double[] PosX;
	public double[] PosY;
	public CRect BBox;
	public double Buffer = 0.0;		// Pufferabstand, 0 = ungepuffert

	public CLine(double[] PosX, double[] PosY, CRect BBox)
	{
		this.PosX = PosX;
		this.PosY = PosY;
		this.BBox = BBox;
	}
}
