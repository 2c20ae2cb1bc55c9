package ValdeTo;

import java.util.Hashtable;

/**
 * Themen nach Diensten gruppiert: Dienstname -> Hashtable (Themenname -> CLayerInfo).
 */
public class TreeLayerInfo
{
	public Hashtable MapServices = new Hashtable();
	public Hashtable QueryServices = new Hashtable();
	public int MapLayerCount = 0;		// Anzahl Themen in MapServices
	public int QueryLayerCount = 0;		// Anzahl Themen in QueryServices

	public TreeLayerInfo()
	{}

	public void AddMapLayer(CLayerInfo Layer)
	{
		if (AddLayer(MapServices, Layer.MapService, Layer))
			MapLayerCount++;
	}

	public void AddQueryLayer(CLayerInfo Layer)
	{
		if (AddLayer(QueryServices, Layer.QueryService, Layer))
			QueryLayerCount++;
	}

	// true, wenn das Thema im Dienst neu ist (gleicher Name ersetzt den Eintrag)
	private boolean AddLayer(Hashtable Services, String Service, CLayerInfo Layer)
	{
		Hashtable Layers = (Hashtable) Services.get(Service);
		if (Layers == null)
			Services.put(Service, Layers = new Hashtable());
		return (Layers.put(Layer.Name, Layer) == null);
	}
}
