/*
 * Builds a scrollable column of check boxes, one for each layer of every service, and ticks a box
 * when that layer's key is in the previous selection. GetSelectedLayers then returns the ticked
 * layers under the same kind of key, made of the service, the separator and the layer name. Boxes
 * and Layers are filled in step, so both lists share each index.
 */
package ModBlend;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ValdeTo.CLayerInfo;
import ValdeTo.CMainInterface;
import ValdeTo.IModuleContainer;

/**
 * Auswahl von Ebenen (je Dienst) mit Kontrollkästchen. Schlüssel der Auswahl: Dienst:Ebene,
 * Wert: CLayerInfo.
 */
public class CDlgLayerSet extends CDlgBase
{
	/**
	 * Kept parallel to Layers, so the box at index idx belongs to the layer at index idx, and
	 * GetSelectedLayers depends on that pairing.
	 */
	protected Vector<JCheckBox> Boxes = new Vector<JCheckBox>();
	protected Vector<CLayerInfo> Layers = new Vector<CLayerInfo>();
	/**
	 * Picks the service that forms the key: QueryService when true, MapService otherwise.
	 */
	protected boolean QueryLayers;

	// Services: Dienst -> Hashtable<Ebenenname, CLayerInfo>; Selected: bisherige Auswahl
	public CDlgLayerSet(CMainInterface Main, String Title, Hashtable Services, Hashtable Selected, boolean QueryLayers)
	{
		super(Main, Title);
		this.QueryLayers = QueryLayers;
		JPanel Panel = new JPanel();
		Panel.setLayout(new BoxLayout(Panel, BoxLayout.Y_AXIS));
		for (Enumeration Svcs = Services.elements(); Svcs.hasMoreElements(); )
			for (Object Layer : ((Hashtable)Svcs.nextElement()).values())
			{
				// Only the layer's key decides the tick, so the same layer object is not needed;
				// with a null Selected, every box starts unticked.
				JCheckBox Box = new JCheckBox(Layer.toString(), Selected != null && Selected.containsKey(Key((CLayerInfo)Layer)));
				Boxes.add(Box);
				Layers.add((CLayerInfo)Layer);
				Panel.add(Box);
			}
		JScrollPane Scroll = new JScrollPane(Panel);
		// Height is 30 plus 24 px for each box, at most 400; for example, 10 boxes give 270 and 20
		// boxes give 510, which is cut to 400.
		Scroll.setPreferredSize(new java.awt.Dimension(360, Math.min(400, 30 + 24 * Boxes.size())));
		Build(Scroll, true);
	}

	protected String Key(CLayerInfo Layer)
	{
		return (QueryLayers ? Layer.QueryService : Layer.MapService) + IModuleContainer.SvcSep + Layer.Name;
	}

	public Hashtable GetSelectedLayers()
	{
		Hashtable Result = new Hashtable();
		for (int idx = 0; idx < Boxes.size(); idx++)
			if (Boxes.get(idx).isSelected())
				Result.put(Key(Layers.get(idx)), Layers.get(idx));
		return Result;
	}
}
