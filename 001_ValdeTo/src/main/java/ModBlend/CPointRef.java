package ModBlend;

import java.util.ArrayList;

/**
 * Verweis auf einen Fang- oder Steuerpunkt: entweder Stützpunkt PointIdx der Listen XPoints/YPoints
 * oder (PointIdx -1) das Element selbst, meist ein CPoint. Virtual = Punkt auf einer Kante.
 */
public class CPointRef
{
	public Object Element;
	public ArrayList<Double> XPoints, YPoints;
	public int PointIdx;
	public double Distance;				// Quadrat des Abstands, vom Aufrufer gesetzt
	public boolean Virtual;

	public CPointRef(Object Element, ArrayList XPoints, ArrayList YPoints, int PointIdx, double Distance, boolean Virtual)
	{
		this.Element = Element;
		this.XPoints = XPoints;
		this.YPoints = YPoints;
		this.PointIdx = PointIdx;
		this.Distance = Distance;
		this.Virtual = Virtual;
	}
}
