package ValdeTo;

import java.util.Hashtable;

/**
 * Eine Sachdatenabfrage für einen Abfragedienst, an ein Modul oder die Standardleser übergeben.
 */
public class ModFeatureInfo
{
	public String QueryService;
	public Hashtable QueryLayers;			// Themenname -> CLayerInfo
	public String FeatureQuery;				// Filter oder null
	public CRect GeoRect;					// Abfragerechteck oder null
	public int ResultMode;					// 1 = Liste ersetzen
	public int QueryCountMax;				// Trefferbudget, -1 = ohne
	public int MaxRecordCount;				// Satzgrenze des Dienstes, -1 = ohne
	public QueryRecordCounter RecordCounter = null;
	public Object[][] Result = null;		// von den Lesern gefüllt

	public ModFeatureInfo(String QueryService, Hashtable QueryLayers, String FeatureQuery, CRect GeoRect,
		int ResultMode, int QueryCountMax, int MaxRecordCount)
	{
		this.QueryService = QueryService;
		this.QueryLayers = QueryLayers;
		this.FeatureQuery = FeatureQuery;
		this.GeoRect = GeoRect;
		this.ResultMode = ResultMode;
		this.QueryCountMax = QueryCountMax;
		this.MaxRecordCount = MaxRecordCount;
	}
}
