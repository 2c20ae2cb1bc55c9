package ValdeTo;

import java.util.Hashtable;
import javax.swing.JTabbedPane;

/**
 * Modul, das dem Detaildialog (CDlgGeneric) eigene Karteireiter anhängt.
 */
public interface ITabsMod
{
	public ITabsMod GetDelegate();

	public void AppendTabs(JTabbedPane TabbedPane, boolean Select);

	public void SetProperties(Hashtable TypTable);
}
