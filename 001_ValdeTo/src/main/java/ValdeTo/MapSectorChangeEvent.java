package ValdeTo;

import java.util.EventObject;

/**
 * Kartenausschnitt hat sich geändert.
 */
public class MapSectorChangeEvent extends EventObject
{
	public MapSectorChangeEvent(Object source)
	{
		super(source);
	}
}
