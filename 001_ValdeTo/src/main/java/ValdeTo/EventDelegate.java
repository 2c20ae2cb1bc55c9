/*
 * Passes connection name changes from a CLocaLib to the main frame: once Register adds this object
 * as a listener, each event's old and new names go to OnLocaChangeConnectionName.
 */
package ValdeTo;

import TalveLin.CLocaLib;
import TalveLin.ConnectionNameChangeEvent;
import TalveLin.ConnectionNameChangeEventListener;

public class EventDelegate implements ConnectionNameChangeEventListener
{
	private CMainFrame MainFrame;

	public EventDelegate(CMainFrame MainFrame)
		{
		this.MainFrame=MainFrame;
		}

	public void Register(CLocaLib LocaLib)
		{
		LocaLib.addConnectionNameChangeEventListener(this);
		}

	public void OnConnectionNameChange(ConnectionNameChangeEvent evt)
		{
		MainFrame.OnLocaChangeConnectionName(evt.OrgName,evt.NewName);
		}
	}
