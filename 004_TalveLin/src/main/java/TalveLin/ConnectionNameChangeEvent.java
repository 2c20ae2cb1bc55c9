/*
 * Event that carries a connection's old and new name, along with the object that raised it.
 */
package TalveLin;

import java.util.EventObject;

public class ConnectionNameChangeEvent extends EventObject
{
	public String OrgName;
	public String NewName;

	public ConnectionNameChangeEvent(Object source, String OrgName, String NewName)
	{
		super(source);
		this.OrgName = OrgName;
		this.NewName = NewName;
	}
}
