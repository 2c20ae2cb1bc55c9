package WebWindow;

import javax.swing.JMenu;

import ValdeTo.IExternModule;
import ValdeTo.IModuleContainer;

/**
 * Web-Viewer-Modul: wird nur geladen und in MainExtension.WebViewer gehalten (unsichtbares Menü,
 * damit LoadModules es behält).
 */
public class ModWebViewer implements IExternModule
{
	protected JMenu Menu = new JMenu("Web");

	public ModWebViewer(IModuleContainer Container)
	{
		Menu.setVisible(false);
	}

	public String getModuleID() { return "WebViewer"; }

	public JMenu getMenu() { return Menu; }
}
