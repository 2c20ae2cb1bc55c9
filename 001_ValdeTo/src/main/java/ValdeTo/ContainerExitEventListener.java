package ValdeTo;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Benachrichtigt, wenn die Anwendung (der Modul-Container) beendet wird.
 */
public interface ContainerExitEventListener extends EventListener
{
	public void OnContainerExit(EventObject ev);
}
