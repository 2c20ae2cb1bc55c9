package ValdeTo;

import java.util.EventListener;

/**
 * Benachrichtigt, wenn die Karte gezeichnet wird.
 */
public interface MapPaintEventListener extends EventListener
{
	public void OnMapPaint(MapPaintEvent ev);
}
