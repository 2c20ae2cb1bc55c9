package ValdeTo;

/**
 * Hülle für ein beliebiges Objekt, z.B. als Tabellenzelle, deren Inhalt später ersetzt wird.
 */
public class CObjectBox
{
	public Object Instance;

	public CObjectBox(Object Instance)
	{
		this.Instance = Instance;
	}

	// Als Tabellenzelle wird der Inhalt angezeigt
	public String toString()
	{
		return (Instance == null) ? "" : Instance.toString();
	}
}
