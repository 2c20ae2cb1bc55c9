package ModBlend;

import javax.swing.JMenu;

import ValdeTo.IExternModule;
import ValdeTo.IModuleContainer;

/**
 * Modul Überschneidung/Puffer. Sein Laden ruft MainExtension.InitBlender() (den CBlender legt die
 * Erweiterung schon beim Start an); eigene Menüpunkte hat es nicht (unsichtbares Menü, damit LoadModules es behält).
 */
public class CModBlend implements IExternModule
{
	protected JMenu Menu = new JMenu("Überschneidung");

	public CModBlend(IModuleContainer Container)
	{
		Menu.setVisible(false);
	}

	public String getModuleID() { return "ModBlend"; }

	public JMenu getMenu() { return Menu; }
}
