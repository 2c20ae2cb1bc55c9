package ValdeTo;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

/**
 * Aktives Mauswerkzeug der Karte.
 */
public interface IExternTool
{
	public String getToolID();

	public Cursor getToolCursor();

	public void onKeyTyped(KeyEvent e);

	/** Werkzeug wird zugunsten von NewActiveToolID abgewählt */
	public void setDeselected(String NewActiveToolID);
}
