package ValdeTo;

/**
 * Ausdehnung in Karteneinheiten (auch Karteneinheiten je Pixel).
 */
public class CSize
{
	public double dX = 0.0;
	public double dY = 0.0;

	public CSize()
	{}

	public CSize(double dX, double dY)
	{
		this.dX = dX;
		this.dY = dY;
	}
}
