package ModBlend;

/**
 * Ein Treffer der Überschneidung: Fläche des Schnitts, Fläche des Objekts und seine Objektinfo
 * (Zeile der Sachdatenabfrage).
 */
public class CBlendEntry
{
	public double BlendArea = 0.0;
	public double ItemArea = 0.0;
	public Object[] ItemInfo = null;
}
