package ValdeTo;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowFocusListener;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class CMainFrame extends JFrame implements Runnable , WindowFocusListener {

	private double PixelSize    = CImgInfo.DpiToPixelSize(96);
	
	private Properties UsrProps = null;
	
    private CCtrlOverview    CtrlOverview    = null;
    private CCtrlLayers 	 CtrlLayers      = null;
    private CCtrlImage       CtrlImage       = null;
    private CCtrlFeatureInfo CtrlFeatureInfo = null;
    
    public static String Impersonate = "Implizite Rechte persönlich angemeldeter Benutzer";
    
    protected CMainExtension MainExtension = null;

	protected String[] ReadUserProperties(String Prefix, String[] Keys, CStringBox
									      Error) {
		String[] Result=null;
		try {
    		if (CheckUserRight(Impersonate)) {
    			URLConnection MiscConnect = OpenMiscService("MiscInfo", "ReadUsrProps&prefix="+
				 									    Prefix, GetUsrPwd(), "CheckGroups", Keys);
				ObjectInputStream ObjStream = new ObjectInputStream(MiscConnect.getInputStream());
				CMiscResult Response = (CMiscResult) ObjStream.readObject();
				ObjStream.close();
   				if (Error!=null)
   					Error.Text = Response.Error!=null? Decrypt(Response.Error) : null;
			    if (Response.Error==null)
			    	Result = (String[]) (String[]) Response.Result;
    		} else {
    			String Msg = "No local properties available.";
   				if (Prefix.compareToIgnoreCase(MainExtension.BaseDir)!=0) {
   					Properties ExtProps = MainExtension.LoadHomeProperties(Prefix);
   					String[] Props = new String[Keys.length];
    				for (int idx=0; idx<Keys.length; idx++)
   						Props[idx] = ExtProps.getProperty(Keys[idx].toString());
    				Msg=null; Result=Props;
   				} else if (UsrProps!=null) {
   					String[] Props = new String[Keys.length];
    				for (int idx=0; idx<Keys.length; idx++)
   						Props[idx] = UsrProps.getProperty(Keys[idx].toString());
    				Msg=null; Result=Props;
   				}
   				if (Error!=null) Error.Text = Msg;
    		}
		} catch (Throwable ex) {
    		if (Error!=null && Error.Text==null)
    			Error.Text = ex.getMessage();
			ex.printStackTrace();
		}
		return Result;
	}

    protected String ReadUserProperty(String Prefix, String Key, CStringBox Error) {
        String   Property = null;
        String[] Keys     = new String[1];
        Keys[0] = Key;
        String[] Result;
        if ((Result=ReadUserProperties(Prefix, Keys, Error))!=null)
        	Property = Result[0];
        return Property;
    } 

    protected String SaveUserProperties(String Prefix, String Keys[], String Properties[]) {
		String Error = null;
		try {
    		if (CheckUserRight(Impersonate)) {
	    		String[][] Data = new String[Keys.length][2];
	    		for (int idx=0; idx<Keys.length; idx++) {
	    			Data[idx][0] = Keys[idx];
	    			Data[idx][1] = Properties[idx];
	    		}
    			URLConnection MiscConnect = OpenMiscService("MiscInfo", "SaveUsrProps&prefix="+
				 									   		Prefix, GetUsrPwd(), "CheckGroups", Data);
				ObjectInputStream ObjStream = new ObjectInputStream(MiscConnect.getInputStream());
				CMiscResult Response = (CMiscResult) ObjStream.readObject();
				ObjStream.close();
			    if (Response.Error!=null)
			    	Error = Decrypt(Response.Error);
    		} else if (Prefix.compareToIgnoreCase(MainExtension.BaseDir)!=0) {
    			Properties ExtProps = MainExtension.LoadHomeProperties(Prefix);
    			for (int idx=0; idx<Keys.length; idx++)
    				ExtProps.setProperty(Keys[idx], Properties[idx]);
    			StoreProperties(ExtProps, HomePropsPath(Prefix));
    		} else if (UsrProps!=null) {
    			for (int idx=0; idx<Keys.length; idx++)
    				UsrProps.setProperty(Keys[idx], Properties[idx]);
    			StoreProperties(UsrProps, HomePropsPath(MainExtension.BaseDir));
    		} else Error = "No local properties available.";
		} catch (Throwable ex) {
    		if (Error==null) Error = ex.getClass().getName()+" : "+ex.getMessage();
			ex.printStackTrace();
		}
		return Error;
    } 

    protected String SaveUserProperty(String Prefix, String Key, String Property) {
        String[] Keys = new String[1];
        String[] Props = new String[1];
        Keys[0]  = Key;
        Props[0] = Property;
	    return SaveUserProperties(Prefix, Keys, Props);
    } 

    protected void StoreProperties(Properties Props, String PropFile)
    				   			   throws Exception {
    	FileOutputStream OutStream = null;
    	if ((OutStream = new FileOutputStream(PropFile))!=null) {
    		Props.store(OutStream, null);
    		OutStream.close();
    	}
    }
    
    protected Object GermanType(Object Value) {
    	final Object Cvt = NumStr(Value);
    	Value = Cvt;
    	if (Cvt instanceof String) {
    		String ConStr = (String) Value;
    		// ISO timestamp "yyyy-MM-ddTHH:mm:ss"
    		if (ConStr.length()==19 &&
    			ConStr.charAt(4)==45 &&
    			ConStr.charAt(7)==45 &&
    			ConStr.charAt(10)==84 &&
    			ConStr.charAt(13)==58 &&
    			ConStr.charAt(16)==58)
    			try {
					Value = DateFormat.getDateTimeInstance().format((new
										   SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(ConStr));
				} catch (Throwable e) {
				}
    	}    	
    	return new CObjectBox(Value);
    }

    protected Object NumStr(Object Value) {
    	if (Value instanceof String) {
    		String StrVal = (String) Value;
   	   		int PtIdx = StrVal.lastIndexOf('.');
    		if (PtIdx>0 &&
    			Character.isDigit(StrVal.charAt(PtIdx-1)))
	    		try {
	    			StrVal = CTableView.LocaNumForm(new BigDecimal(StrVal));
	    			if (StrVal.length()>0) Value = StrVal;
				} catch (Throwable e) {
				}
    	} else if (Value instanceof Float ||
    			   Value instanceof Double ||
    			   Value instanceof BigDecimal)
    		Value = CTableView.LocaNumForm(Value);
    	return Value;
    	}

    protected void RegainFocus() {
    	if (isShowing()) requestFocus();
    }

    protected void CheckParams() {
    	String PreSelect = GetSetting("PreSelect");
    	String[] Selection = new String[2];
    	Selection[0] = GetSetting("ClientWms");
    	Selection[1] = PreSelect;
    if (IsUserEnabledFor("WmsClient"))
    	(new CGenericReadThread(this, 6, Selection)).start();
    	Selection = new String[2];
    	Selection[0] = GetSetting("LocaLayer");
    	Selection[1] = PreSelect;
    if (IsUserEnabledFor("LocaModul"))
    	(new CGenericReadThread(this, 7, Selection)).start();
    	
    	CtrlLayers.CheckPreSelection(PreSelect);
    	    
    	String PreSet;
    	if ((PreSet=GetParameter("Gkz"))!=null)
 			ShowGkz(PreSet);
    	else if ((PreSet=GetParameter("Fkz"))!=null)
 			ShowFkz(PreSet);
    	else if ((PreSet=GetParameter("MapPoint"))!=null)
    		ViewMapPoint(PreSet);
    	else {
    		String PreView;
    	    if ((PreView=GetSetting("PreView"))!=null)
    	    	ViewExtentRect(PreView, true);
    	    else {
    	    	ClearAreaCache(); ClearScaleCache();
    	    	UpdateMap();
    	    }
    	}
    }

    private void CheckDpi() {
    	final Object[] Options = {"Ja","Nein"};
		String
		Prefix="display", Text = "Ihre Bildschirmauflösung ",
		Opti1 = "konnte leider\nnicht automatisch ermittelt werden.",
		Opti2 = "hat sich geändert.",
		Text2 = "\n\nDas hat Auswirkungen auf die Maßstabsanzeige,\n"+
			 	"die ohne diese Angabe nur mit Näherungswerten\nbetrieben werden kann.\n\n",
		Text3 = "Sie haben nun die Möglichkeit, mit dem Monitor Dpi\n"+
				"Dialog den korrekten Wert zu bestimmen.\n\n"+
				"Möchten Sie die Bestimmung jetzt durchführen?\n\n";
		try {
			Dimension dxy = Toolkit.getDefaultToolkit().getScreenSize();
			Properties DpiProps = MainExtension.LoadHomeProperties(Prefix);
			String Prop;
			// stored as "pixelsize;width;height"
			if ((Prop=DpiProps.getProperty("MonitorPixel"))==null)
			  Text += Opti1 + Text2 + Text3;
			else {
				int dx=0, dy=0; double px=0.0;
				try {
					 px = Double.parseDouble(GetTag(0, Prop, ';'));
				     dx = Integer.parseInt(GetTag(1, Prop, ';'));
				     dy = Integer.parseInt(GetTag(2, Prop, ';'));
				} catch (Exception nex) {
					nex.printStackTrace();
				} 
				if (px>0.0 && dx>0 && dx==dxy.width &&
							  dy>0 && dy==dxy.height) {
				  PixelSize = px; return;
				} else Text += Opti2 + Text2 + Text3;
			}
			if (JOptionPane.showOptionDialog(GetToplevelFrame(),
					  Text, "Bildschirmauflösung bestimmen",
					  JOptionPane.YES_NO_OPTION,
				      JOptionPane.WARNING_MESSAGE,
				      null, Options, Options[0])==0)
				MeasureDpi();
			else {
		     DpiProps.setProperty("MonitorPixel",
		    		 			  String.valueOf(PixelSize)+";"+
		    		 			  dxy.width+";"+dxy.height);
		     StoreProperties(DpiProps, HomePropsPath(Prefix));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

    public void ViewExtentObjects(String Layers, String Query,
						   		  double Pt1X, double Pt1Y, double Pt2X, double Pt2Y) {
		try {
			StringBuilder LayerNames = new StringBuilder();
			CRect GeoRect = null,
   			      AllBox = new CRect(
   				  	Double.MAX_VALUE, Double.MAX_VALUE,
   				  	-Double.MAX_VALUE, -Double.MAX_VALUE);
		    if (!Double.isNaN(Pt1X) && !Double.isNaN(Pt2X) &&
		    	!Double.isNaN(Pt1Y) && !Double.isNaN(Pt2Y))
		    	GeoRect = new CRect(Pt1X, Pt1Y, Pt2X, Pt2Y);
			if (Query!=null)
				if (Query.startsWith("\"") && Query.endsWith("\""))
					Query = Query.substring(1, Query.length()-1);
			TreeLayerInfo LayerInfo = CtrlLayers.MakeTreeLayerInfo(Layers, true);
			if (LayerInfo!=null) {
				boolean Complete = true; String Error;
				Enumeration nSvcs = LayerInfo.QueryServices.keys();
				while (nSvcs.hasMoreElements()) {
					String QueryService = (String) nSvcs.nextElement();
					Hashtable QueryLayers = (Hashtable) LayerInfo.QueryServices.get(QueryService);
					ModFeatureInfo ModInfo = new ModFeatureInfo(QueryService, QueryLayers,
											      Query, GeoRect, 1, -1, -1);
					if ((Error=ReadAlphaData(ModInfo, false))!=null) {
						System.out.println("ExtentObjects: " + Error);
						continue;
					}
					if (ModInfo.Result==null) {
						System.out.println("ExtentObjects: No Result."); continue;
					}
					for (Enumeration nKeys=QueryLayers.keys(); nKeys.hasMoreElements();) {
						CLayerInfo Layer = (CLayerInfo) QueryLayers.get((String)nKeys.nextElement());
						if (LayerNames.length()>0) LayerNames.append(';');
						LayerNames.append(Layer.MapService); LayerNames.append(':');
						LayerNames.append(Layer.Name);
					}
					for (int idx=0; idx<ModInfo.Result.length; idx++) {
						try {
							CGeoShape GeoShape;
							// geometry not delivered with the result: read it separately
							if ((GeoShape=(CGeoShape) ModInfo.Result[idx][2])==null) {
								Object[] Res = ModInfo.Result[idx];
								GeoShape = ReadGeometry(Res[3].toString(), Res[5].toString(),
											 			Res[1].toString(), Res[6].toString(),
											 			Res[7].toString(), Res[8].toString());
							}
							if (GeoShape!=null) {
								if (GeoShape.BBox==null) Complete = false;
								else {
									if (GeoShape.BBox.Pt1X<AllBox.Pt1X) AllBox.Pt1X = GeoShape.BBox.Pt1X;
									if (GeoShape.BBox.Pt1Y<AllBox.Pt1Y) AllBox.Pt1Y = GeoShape.BBox.Pt1Y;
									if (GeoShape.BBox.Pt2X>AllBox.Pt2X) AllBox.Pt2X = GeoShape.BBox.Pt2X;
									if (GeoShape.BBox.Pt2Y>AllBox.Pt2Y) AllBox.Pt2Y = GeoShape.BBox.Pt2Y;
								}
							}
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				}
				if (AllBox.Pt1X<Double.MAX_VALUE &&
					AllBox.Pt1Y<Double.MAX_VALUE &&
					AllBox.Pt2X>-Double.MAX_VALUE &&
					AllBox.Pt2Y>-Double.MAX_VALUE)
			        AreaZoom(AllBox, true, LayerNames.toString());
				else {
					System.out.println("ExtentObjects: Invalid Envelope.");
					Toolkit.getDefaultToolkit().beep();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
    }

    public void ViewExtentRect(String View, boolean PromptError) {
    	double Scale = 0.0,
    		   GeoX  = Double.NaN,
    		   GeoY  = Double.NaN,
    		   PtX1  = Double.NaN,
    		   PtY1  = Double.NaN,
    		   PtX2  = Double.NaN,
    		   PtY2  = Double.NaN;

    // "x1,y1,x2,y2" gives a rectangle, "x,y,scale," a center with scale
    try {
    	Double DVal = null;
    	String SVal = null;
		DVal   = new Double(GetTag(0, View, ','));
		GeoX   = PtX1 = DVal.doubleValue();
		DVal   = new Double(GetTag(1, View, ','));
		GeoY   = PtY1 = DVal.doubleValue();
		DVal   = new Double(GetTag(2, View, ','));
		PtX2   = DVal.doubleValue();
		SVal   =		GetTag(3, View, ',');
   		if (SVal.length()>0) {
   			DVal   = new Double(SVal);
   			PtY2   = DVal.doubleValue();
   		} else Scale = PtX2;
    } catch (Throwable ex) {
		ex.printStackTrace();
    }
    if (!Double.isNaN(PtX1) && !Double.isNaN(PtX2) &&
        !Double.isNaN(PtY1) && !Double.isNaN(PtY2) &&
        (PtX1!=PtX2 || PtY1!=PtY2)) // Rectangle
    	UpdateImage(PtX1, PtY1, PtX2, PtY2);
    else
    if (Double.isNaN(PtX1) ||
        Double.isNaN(PtY1) ||
        Scale<1E-3) {
    	if (PromptError)
    		MessageBox("Fehler bei PreView Parameter\n'"+GetUsername()+
    			   	   "' : "+View, JOptionPane.ERROR_MESSAGE);
	    GeoX = CtrlOverview.GetGeoCenterX();
	    GeoY = CtrlOverview.GetGeoCenterY();
		UpdateImage(GeoX-100, GeoY-100, GeoX+100, GeoY+100);
	} else ViewExtentCenter(GeoX, GeoY, Scale); // Center
	}
    
    private void ViewMapPoint(String Param) {
    	try {
    		double PtX = Double.parseDouble(GetTag(0, Param, ',')),
    			   PtY = Double.parseDouble(GetTag(1, Param, ','));
    		double Scale = Double.parseDouble(GetTag(2, Param, ','));
    		String Abstract="", Code="", Epsg = GetTag(3, Param, ',').trim();
    		int EPSG = GetInternEPSG(), idx=-1;
    		// the text after the fourth comma is the pin tooltip
    		for (int tag=0; tag<4; tag++) {
    			idx++;
    			if ((idx = Param.indexOf(',', idx))<0) break;
    		}
    		if (idx>0) Abstract = Param.substring(++idx);
    		if (Epsg.length()>0) {
    			boolean hasEpsg = false;
    			Code = Epsg.startsWith("EPSG:")? Epsg.substring(5).trim() : Epsg;
    			if (Code.length()>0) {
    				int len;
        			for (idx=0, len=Code.length(); idx<len; idx++)
        				if (!Character.isDigit(Code.charAt(idx))) break;
        			if (idx==len) {
        				EPSG = Integer.parseInt(Code); hasEpsg = true;
        			}
    			}
    			// not a CRS code: the fourth field belongs to the tooltip
    			if (!hasEpsg) Abstract = Epsg+','+Abstract;
    		}
    		if (EPSG!=GetInternEPSG()) {
    			CGeoShape Point = new CGeoShape(EPSG);
    			Point.Add(new CPoint(PtX, PtY));
    			if ((Point=TransformCRS(Point, GetInternEPSG(), true))==null) {
    				System.out.println("Invalid TransformCRS result.");
    				return;
    			} else {
    				CPoint Puntos = (CPoint) Point.Points.get(0);
    				PtX = Puntos.PosX; PtY = Puntos.PosY;
    			}
    		}
			ViewExtentCenter(PtX, PtY, Scale);
    		Image PinImg = ((new ImageIcon(CMainFrame.class.getResource("res_pin_point.gif")))).getImage();
    		AddPin(MakePin(PinImg, 1, 14, PtX, PtY, Abstract, null));
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    	}
    }
    
    public void ViewExtentCenter(double X, double Y, double Scale) {
		Dimension Extent = new Dimension();
		if ((CtrlImage.GetPaneExtent(Extent)))
			CtrlImage.ZoomRegion(X, Y, GetPixelSize()*Extent.width*Scale);
    }
    
    public void ViewExtentOfs(String Vector, boolean PromptError) {
    	double dGeoX = Double.NaN,
    		   dGeoY = Double.NaN;
    	int idx;
    try {
       	if ((idx=Vector.indexOf(','))>0) {
       		Double DVal = new Double(Vector.substring(0, idx));
       		dGeoX    = DVal.doubleValue();
       		DVal     = new Double(Vector.substring(idx+1));
       		dGeoY    = DVal.doubleValue();
       	}
    } catch (Throwable ex) {
		ex.printStackTrace();
    }
	if (Double.isNaN(dGeoX) ||
		Double.isNaN(dGeoY)) {
		if (PromptError) {
			int len = Vector.length();
			UpdateMap();
    		MessageBox("Fehler bei Offset Parameter\n'"+GetUsername()+
    			   	   "' : "+Vector.substring(0,len>0? len-1 : 0),
    			   	   	   JOptionPane.ERROR_MESSAGE);
    		repaint();
		}
	} else CtrlImage.MoveMap(dGeoX, dGeoY);
	}

    public void ViewExtentInfoList() {
    	CtrlFeatureInfo.OnZoomAll();
    }
    
    public void ShowGkz(String Gkz) {
    	(new CGenericReadThread(this, 9,
   		   					    Gkz)).start();
    	SetStatusbarText("Gemeindegebiet wird abgefragt, bitte warten...",
    			   		 3); 
    }
}
