package ValdeTo;

/**
 * Rückgabeparameter für einen Text (z.B. Fehlermeldung) per Referenz.
 */
public class CStringBox
{
	public String Text = null;

	public CStringBox()
	{}

	public CStringBox(String Text)
	{
		this.Text = Text;
	}
}
