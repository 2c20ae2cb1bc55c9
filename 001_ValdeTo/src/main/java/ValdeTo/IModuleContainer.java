/*
 * Declares what a host offers to plug-in modules and tools: its frame, map component and
 * parameters, add/remove pairs for map paint, sector change and exit listeners, pins per module,
 * layer lookup and visibility per geo service, selection, zoom and redraw, coordinate
 * transformation, GML and XML conversion, and blending a shape with layers. Shared constants
 * supply fixed column names, result codes and service addressing types, and two nested holders
 * carry blend input and output.
 */
package ValdeTo;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;

public interface IModuleContainer
{
	public static final String GeoDefault="StdServer";
	public static final String ObjID="OBJECTID";
	public static final String SqlID="PKFID";
	public static final char SvcSep=':';

	public static final int IDCANCEL=0;
	public static final int IDOK=1;
	public static final int Z32Bias=32000000;
	public static final int PCS_BaseUTM32=4647;
	public static final int PCS_AliasUTM32=25832;
	public static final int PCS_AliasUTM33=25833;
	public static final int PCS_AliasGKK4=31494;

// mögliche Status des Dienst- respektive des Layeradressierungstyps
	public static final int GS_UNKNOWN=-1;
	/**
	 * The known types run from 0 to 3 and GS_UNKNOWN is -1, so a test for any known type can check
	 * value >= 0.
	 */
	public static final int GS_DIRECT=0;
	public static final int GS_OGC=1;
	public static final int GS_ARST=2;
	public static final int GS_LOCA=3;

// Mausevent
	public static final int DoubleClick=0x14a;

	public String getParameter(String Name);
	public String getCodeBase();
	public Frame getToplevelFrame();
	public Component getMapComponent();
	/**
	 * Each add method is paired with a remove method that takes the same listener type.
	 */
	public void addMapPaintEventListener(MapPaintEventListener l);
	public void removeMapPaintEventListener(MapPaintEventListener l);
	public void addMapSectorChangeEventListener(MapSectorChangeEventListener l);
	public void removeMapSectorChangeEventListener(MapSectorChangeEventListener l);
	public void addContainerExitEventListener(ContainerExitEventListener l);
	public void removeContainerExitEventListener(ContainerExitEventListener l);
	public boolean addPin(CPinInfo Pin);
	public boolean removePin(CPinInfo Pin);
	/**
	 * Calls that cover all of a module's pins return an int, while the single-pin addPin and
	 * removePin report success as a boolean.
	 */
	public int removeModulePins(IExternModule Module);
	public int setVisibleModulePins(IExternModule Module,boolean Visible);
	public IExternModule getExternModule(String Name);
	public CLayerInfo getLayerInfo(String GeoService,String LayerName);
	public TreeLayerInfo getExistentLayers();
	public TreeLayerInfo getVisibleLayers();
	public CImgInfo getImgInfo();
	public CUIScaler getUIScaler();
	public Object[] getSelectedFeature();
	public String getTag(int Port,String Key,char TagBegin);
	public boolean isDiagMode();
	public boolean isLayerExistent(String GeoService,String GeoLayer);
	public boolean isLayerVisible(String GeoService,String GeoLayer);
	public void setLayerVisible(String GeoService,String GeoLayer,boolean Flag);
	public void setActiveTool(IExternTool Tool);
	public void registerAdditionalDetailWindow(Window Detail);
	public IExternTool getActiveTool();
	public void updateCursor(IExternTool Tool);
	public void updateImage();
	/**
	 * Overload that takes an explicit extent as minimum and maximum X and Y.
	 */
	public void updateImage(double Z64ExtMinX,double Z64ExtMinY,double Z64ExtMaxX,double Z64ExtMaxY);
	public void repaintNow();
	public Point2D[] getRectangleCoords();
	public String getAliasName(String FieldName);
	public void modifySelection(String GeoService,String GeoLayer,boolean AddToSelect,String SqlField,
		Object[][] SelectValues,int XClient);
	public void zoomToObjects(String BoxProject,String Select,double ComboMinX,double ComboMinY,double ComboMaxX,
		double ComboMaxY);
	public String getWebServiceUrl();
	public Hashtable GetBasisInfo();
	public int GetInternEPSG();
	public int GetRecordLimit(String GeoService);
	public int getGeoServiceType(String GeoService);
	public String getGeoServiceProperty(String GeoService,String Property);
	public void CenterMapPt(Point Pt);
	public void MoveMap();
	public void AreaZoom(CRect Area,boolean AddToZoom,String ZoomName);
	public void DrawRubberRect(Point Start,Point End,boolean Cancel);
	public void StartFeatureQuery(TreeLayerInfo Infos,CRect BBox,String Select);
	public String ReadAlphaData(ModFeatureInfo Feature);
	public InputStream GeoAlphaData(String GeoService,String GeoLayer,String SqlId);
	/**
	 * Both take the coordinate system as an int EPSG code, the same kind of value GetInternEPSG
	 * returns.
	 */
	public CGeoShape TransformCRS(CGeoShape GeoShape,int Epsg,boolean GmlServer);
	public Document MakeGeoGml(CGeoShape GeoShape,int Epsg,boolean IsNet,boolean UseNamespace);
	public Document Xml2Dom(InputStream XmlData);
	public void OnBlendWithLayers(Object[] KeyHolePoint,CGeoShape BlendArea);
   public CBlendResult OnLayersBlend(CBlendParams BlendParams);
	public void ShowFkz(String Fkz);
	public void ShowGkz(String Gkz);

	/**
	 * Input for OnLayersBlend; every field starts null, so the caller fills each one it needs.
	 */
	public static class CBlendParams
	{
		public Object[] OriginObject=null;
		public CGeoShape OriginShape=null;
		public Hashtable BlendLayers=null;
	}
	/**
	 * Output of OnLayersBlend; Error and OriginArea stay null and 0 until they are set.
	 */
	public static class CBlendResult
	{
		public Object[] OriginObject=null;
		public double OriginArea=0D;
		public Vector ResBlend=null;
		public String Error=null;

		/**
		 * Creates an empty ResBlend so results can be appended without a null check; OriginObject
		 * keeps the given array reference.
		 */
		public CBlendResult(Object[] OriginObject)
			{
			this.OriginObject=OriginObject;
			ResBlend=new Vector();
			}
	}
}
