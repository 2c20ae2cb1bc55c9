/*
 * Keeps the list of editable layers and a radio-button menu that makes one of them, or none, the
 * active digitizing layer. Every change to the list rebuilds the menu through UpdateMenu, and the
 * menu's listeners write ActiveLayer directly. Layers are matched by map service and name, so
 * appending a layer with the same pair replaces the older entry and takes over its active role.
 */
package ModDigi;

import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import ValdeTo.CLayerInfo;
import ValdeTo.IExternModule;
import ValdeTo.IModuleContainer;

/**
 * Digitalisiermodul: führt die Liste der editierbaren lokalen Ebenen; das aktive
 * Digitalisierthema wird im Menü gewählt.
 */
public class CModDigi implements IExternModule
{
	protected JMenu Menu = new JMenu("Digitalisierthema");
	protected Vector<CLayerInfo> EditLayers = new Vector<CLayerInfo>();
	protected CLayerInfo ActiveLayer = null;

	public CModDigi(IModuleContainer Container)
	{
		UpdateMenu();
	}

	// Ebene aufnehmen; eine gleichnamige des Dienstes wird ersetzt
	public synchronized void AppendEditLayer(CLayerInfo Layer)
	{
		CLayerInfo Old = Find(Layer.MapService, Layer.Name);
		EditLayers.remove(Old);
		// This is an identity check, so the new layer becomes active only if the exact object it
		// replaces was the active one.
		if (Old != null && Old == ActiveLayer) ActiveLayer = Layer;
		EditLayers.add(Layer);
		UpdateMenu();
	}

	public synchronized void RemoveFromEditLayers(String Service, String Name)
	{
		CLayerInfo Old = Find(Service, Name);
		EditLayers.remove(Old);
		// When nothing matched, Old is null, so a null ActiveLayer stays null and any other active
		// layer is kept.
		if (Old == ActiveLayer) ActiveLayer = null;
		UpdateMenu();
	}

	public synchronized boolean IsActiveLayer(String Service, String Name)
	{
		// Both sides are compared by identity, so only the listed object for that service and name
		// counts as active.
		return ActiveLayer != null && ActiveLayer == Find(Service, Name);
	}

	// Editlayer initialisieren: ein nicht mehr vorhandenes aktives Thema verwerfen
	public synchronized void OnLocalInit()
	{
		// Makes ActiveLayer point only at a layer that is still in the list before the menu is
		// rebuilt.
		if (!EditLayers.contains(ActiveLayer)) ActiveLayer = null;
		UpdateMenu();
	}

	// ein Menüpunkt je Ebene, der gewählte ist das aktive Thema
	protected void UpdateMenu()
	{
		Menu.removeAll();
		ButtonGroup Group = new ButtonGroup();
		JRadioButtonMenuItem Item = new JRadioButtonMenuItem("kein Digitalisierthema", ActiveLayer == null);
		// The button group moves the tick by itself, so the listener only has to record the
		// choice.
		Item.addActionListener(e -> ActiveLayer = null);
		Group.add(Item);
		Menu.add(Item);
		for (CLayerInfo Layer : EditLayers)
		{
			Item = new JRadioButtonMenuItem(Layer.Text, Layer == ActiveLayer);
			// Each listener captures its own loop layer, so picking an item sets exactly that
			// layer as active.
			Item.addActionListener(e -> ActiveLayer = Layer);
			Group.add(Item);
			Menu.add(Item);
		}
	}

	protected CLayerInfo Find(String Service, String Name)
	{
		for (CLayerInfo Layer : EditLayers)
			if (Layer.MapService.equals(Service) && Layer.Name.equals(Name)) return Layer;
		return null;
	}

	public String getModuleID() { return "ModDigi"; }

	public JMenu getMenu() { return Menu; }
}
