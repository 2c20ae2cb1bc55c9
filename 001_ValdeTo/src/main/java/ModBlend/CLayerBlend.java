package ModBlend;

import java.util.Vector;

import ValdeTo.CLayerInfo;

/**
 * Überschneidungsergebnis einer Ebene: Treffer (CBlendEntry) getrennt nach Flächen, Linien und
 * Punkten, oder ein Fehlertext.
 */
public class CLayerBlend
{
	public CLayerInfo LayerInfo;
	public String Error = null;
	public Vector ShapesBlend = new Vector();
	public Vector LinesBlend = new Vector();
	public Vector PointsBlend = new Vector();

	public CLayerBlend(CLayerInfo LayerInfo)
	{
		this.LayerInfo = LayerInfo;
	}
}
