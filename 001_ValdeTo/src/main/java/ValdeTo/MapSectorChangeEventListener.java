package ValdeTo;

import java.util.EventListener;

/**
 * Benachrichtigt, wenn sich der Kartenausschnitt ändert.
 */
public interface MapSectorChangeEventListener extends EventListener
{
	public void OnMapSectorChange(MapSectorChangeEvent ev);
}
