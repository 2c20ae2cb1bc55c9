/*
 * Callback interface for receivers of ConnectionNameChangeEvent, which carries old and new
 * connection names.
 */
package TalveLin;

import java.util.EventListener;

public interface ConnectionNameChangeEventListener extends EventListener
{
	public void OnConnectionNameChange(ConnectionNameChangeEvent ev);
}
