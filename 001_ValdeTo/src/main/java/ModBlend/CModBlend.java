package ModBlend;

import java.awt.Window;

import javax.swing.JMenu;
import javax.swing.text.Document;

import ValdeTo.CRect;
import ValdeTo.IExternModule;
import ValdeTo.IModuleContainer;
import ValdeTo.ModFeatureInfo;

/**
 * Modul Überschneidung/Puffer. Sein Laden schaltet über MainExtension.InitBlender() den CBlender
 * ein; eigene Menüpunkte hat es nicht (unsichtbares Menü, damit LoadModules es behält).
 */
public class CModBlend implements IExternModule
{
	protected JMenu Menu = new JMenu("Überschneidung");

	public CModBlend(IModuleContainer Container)
	{
		Menu.setVisible(false);
	}

	public String getModuleID() { return "ModBlend"; }

	public void enableModule(boolean Enable) { }

	public JMenu getMenu() { return Menu; }

	public void onInitialUpdate() { }

	public void getInfoText(Object[] Info, Document Doc) throws Exception { }

	public void selectRectangle(ModFeatureInfo Info) { }

	public String getFilter(int EventType, String GeoService, String Layers, CRect BBox) { return ""; }

	public Window onShowDetails(Object[] Info) { return null; }
}
