package ValdeTo;

/**
 * Punkt in Kartenkoordinaten (X = Rechtswert, Y = Hochwert).
 */
public class CPoint
{
	public double PosX;
	public double PosY;
	public double Buffer = 0.0;		// Pufferabstand, 0 = ungepuffert

	public CPoint(double PosX, double PosY)
	{
		this.PosX = PosX;
		this.PosY = PosY;
	}
}
