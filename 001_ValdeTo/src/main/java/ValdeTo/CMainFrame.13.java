package ValdeTo;

import ModBlend.CBlendEntry;
import ModBlend.CBlender;
import ModBlend.CLayerBlend;

import SqlSet.ISqlSet;
import SqlSet.SetBox;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Area;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CMainFrame extends JFrame implements Runnable,WindowFocusListener
{
	private String DfkConnect = "StdConnect";
	private double[] PosPtX  = new double[1];
	private double[] PosPtY  = new double[1];
	private double[] PosPtZ  = new double[1];
	private boolean FkzWithLand = false;

// interne Variablen
	private CCtrlImage CtrlImage = null;
	private CBlendState BlendState = null;

// Geo Transformation
	private CGeoTrans.ProjectedCoordinateSystem CRS_Intern = CGeoTrans.PCS_DHDN_GKK;
	private CGeoTrans.ProjectedCoordinateSystem PCS_UTM15 = null;
	private CGeoTrans.ProjectedCoordinateSystem PCS_GKK09 = null;
	private CGeoTrans.ProjectedCoordinateSystem PCS_GKK15 = null;

// Kontext Anbindung
	protected CMainExtension MainExtension = null;

	public void ViewGkz(String Gkz)
	{
// SQL-Anfrage für die Gemeindegebiete an DB
		String GeoConnect = GetGeoConnect();
		ISqlSet SqlSet1 = GetMainInterface();
		SetBox Result = new SetBox();
		int Records = -1;
		String SelectStr;
		switch (SqlSet1.getDatabaseType(GeoConnect))
		{
			case 1:
			case 4:
			SelectStr = "Select CODE,XLU,YLU,XRO,YRO from RIS.GEM where (CODE ="+Gkz+") and (XLU is not NULL and XLU <> 0)";
			break;

			case 2:
			SelectStr = "Select CODE,XLU,YLU,XRO,YRO from RIS_GEM where (CODE ="+Gkz+") and (XLU is not NULL and XLU <> 0)";
			break;

			case 5:
			SelectStr = "Select CODE,XLU,YLU,XRO,YRO from GEM where CODE ="+Gkz+" and XLU is not NULL and XLU <> 0";
			break;

			default:
			SelectStr = "Unknown Database Type";
			break;
		}
		String Error;
		if ((Error=SqlSet1.sqlSelect(GeoConnect,SelectStr,Result)) != null)
		{
			System.err.println("ViewGkz Sql="+SelectStr);
			System.err.println("ViewGkz Error="+Error);
		}
		else if ((Result.Set != null) && ((Records=Result.Set.length) == 1))
		{
			String FieldStr;
			Double FieldVal;
			FieldStr = Result.Set[0][1].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt1X = FieldVal.doubleValue();
			FieldStr = Result.Set[0][2].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt1Y = FieldVal.doubleValue();
			FieldStr = Result.Set[0][3].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt2X = FieldVal.doubleValue();
			FieldStr = Result.Set[0][4].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt2Y = FieldVal.doubleValue();
			if (GetInternEPSG() == CGeoTrans.BaseUTM32)
			{
				if (MainExtension.GetGeoEPSG() == 25832)
				{
					GeoPt1X += 3.2E07;
					GeoPt2X += 3.2E07;
				}
			}
			UpdateImage(GeoPt1X,GeoPt1Y,GeoPt2X,GeoPt2Y);
		}
		if (Records <= 0)
		DelayErrorMessage("Gemeindegebiet f\u00fcr Code "+Gkz+" nicht gefunden.");
	}

	public void ShowFkz(String Fkz)
	{
		CGenericReadThread ReadThread = new CGenericReadThread(this,8,Fkz);
		ReadThread.start();
		SetStatusbarText("Flurst\u00fccksgebiet wird abgefragt, bitte warten...",3);
	}

	public void ViewFkz(String Fkz)
	{
		String Land = "9";
		String Gemark = "";
		String Zaehler = "";
		String Nenner = "";
		String TmpLan = GetTag(0,Fkz,'/').trim();
		String TmpGmk = GetTag(1,Fkz,'/').trim();
		String TmpZae = GetTag(2,Fkz,'/').trim();
		String TmpNen = GetTag(3,Fkz,'/').trim();

// SQL-Anfrage an DB
		ISqlSet SqlSet1 = GetMainInterface();
		SetBox Result = new SetBox();
		int Records = -1;
		String SqlSel;

		if (TmpNen.length() > 0)
		{
			Land = TmpLan;
			Gemark = TmpGmk;
			Zaehler = TmpZae;
			Nenner = TmpNen;
		}
		else
		{
			Gemark = TmpLan;
			Zaehler = TmpGmk;
			Nenner = TmpZae;
		}
		switch (SqlSet1.getDatabaseType(DfkConnect))
		{
			case 1:
			case 4:
			SqlSel = "Select GMKGCODE,ZAEHLER,NENNER,XMIN,YMIN,XMAX,YMAX from RIS.FLURST\u00dcCKE where "+
			"(GMKGCODE="+Gemark+" and ZAEHLER="+Zaehler+" and NENNER="+Nenner+")";
			break;

			case 2:
			SqlSel = "Select GMKGCODE,ZAEHLER,NENNER,XMIN,YMIN,XMAX,YMAX from FLURST\u00dcCKE where "+
			"(GMKGCODE="+Gemark+" and ZAEHLER="+Zaehler+" and NENNER="+Nenner+")";
			break;

			case 5:
			SqlSel = "Select GEMARKUNG,ZAEHLER,NENNER,XMIN,YMIN,XMAX,YMAX from FLST where GEMARKUNG="+Gemark
				+" and ZAEHLER="+Zaehler+" and NENNER="+Nenner;
			break;

			default:
			SqlSel = "Unknown Database Type";
			break;
		}
		String Error;
		if ((Error=SqlSet1.sqlSelect(DfkConnect,SqlSel,Result)) != null)
		{
			System.err.println("ViewFkz Sql="+SqlSel);
			System.err.println("ViewFkz Error="+Error);
		}
		else if ((Result.Set != null) && ((Records=Result.Set.length) == 1))
		{
			String FieldStr;
			Double FieldVal;
			FieldStr = Result.Set[0][3].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt1X = FieldVal;
			FieldStr = Result.Set[0][4].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt1Y = FieldVal;
			FieldStr = Result.Set[0][5].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt2X = FieldVal;
			FieldStr = Result.Set[0][6].toString();
			FieldVal = new Double(FieldStr.replace(',','.'));
			double GeoPt2Y = FieldVal;
			if (GetInternEPSG() == CGeoTrans.BaseUTM32)
			{
				if (MainExtension.GetFlstEPSG() == 25832)
				{
					GeoPt1X += 3.2E07;
					GeoPt2X += 3.2E07;
				}
			}

			final CRect ZoomRect = new CRect(GeoPt1X,GeoPt1Y,GeoPt2X,GeoPt2Y);
			final String Name = (FkzWithLand) ? Land+'/'+Gemark+'/'+Zaehler+'/'+Nenner : Gemark+'/'+Zaehler+'/'+Nenner;

			SwingUtilities.invokeLater (new Runnable()
			{
			 public void run()
				{
					AreaZoom(ZoomRect,true,GetAliasName("DFK"));
					ListSelect(GetAliasName("FLUR"),"\"NAME='"+Name+"'\"",
						ZoomRect.Pt1X,ZoomRect.Pt1Y,ZoomRect.Pt2X,ZoomRect.Pt2Y,1);
				}
			});
		}
		if (Records <= 0)
			DelayErrorMessage("Flurst\u00fccksgebiet f\u00fcr FKZ '"+Fkz+"' nicht gefunden.");
	}

	public String ShowPosition(double GeoX, double GeoY)
	{
		String PosX = "", PosY = "", Info = "";
		String ValA = "", ValB = "", ValC = "";
		String Error = null;
		DecimalFormat PosForm = MainExtension.FormatD4;
		CGeoTrans.ProjectedCoordinateSystem PCS_Source = CRS_Intern;
		CGeoTrans.ProjectedCoordinateSystem PCS_Dest = null;

		if (!Double.isNaN(GeoX) && !Double.isNaN(GeoY))
		{
			PosPtX[0] = GeoX;
			PosPtY[0] = GeoY;
			PosPtZ[0] = 0.0;

			switch (GetCoordType())
			{
				case 0: // Gauss-Krueger
				PCS_Dest = CGeoTrans.PCS_DHDN_GKK;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 1: // Gauss-Krueger 09
				PCS_Dest = PCS_GKK09;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 2: // Gauss-Krueger 15
				PCS_Dest = PCS_GKK15;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 3: // WGS84 - UTM
				PCS_Dest = CGeoTrans.PCS_WGS84_UTM;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 4: // UTM 15
				PCS_Dest = PCS_UTM15;
				ValA = "X=";
				ValB = " Y=";
				break;

				case 5: // WGS84 - Lat/Lon
				PCS_Dest = CGeoTrans.PCS_WGS84_LOLA;
				ValA = "L=";
				ValB = "\u00b0 B=";
				ValC = "\u00b0";
				PosForm = MainExtension.FormatD9;
				break;

				case 6: // DHDN - Lat/Lon
				PCS_Dest = CGeoTrans.PCS_DHDN_LOLA;
				ValA = "L=";
				ValB = "\u00b0 B=";
				ValC = "\u00b0";
				PosForm = MainExtension.FormatD9;
				break;
			}
			if (PCS_Source.EPSG != PCS_Dest.EPSG)
				Error = CtrlImage.GeoTransform(PCS_Source,PCS_Dest,PosPtX,PosPtY,PosPtZ);

			if (Error != null)
				System.err.println("ShowPosition Error "+Error);
			else
			{
				PosX = PosForm.format(PosPtX[0]);
				PosY = PosForm.format(PosPtY[0]);
				Info = ValA+PosX+ValB+PosY+ValC;
			}
		}
		if (Error != null)
			System.err.println("ShowPosition Error "+Error);

		SetStatusbarText(Info,2);
		return PosX+'\t'+PosY;
	}

// Hilfe anzeigen
	public void ShowHelp()
	{
		String Url = GetCodeBase()+"manual.pdf";
		String Prop;

		if ((Prop = GetSetting("HelpPage")) != null)
		{
			if (Prop.startsWith("http"))
				Url = Prop;
			else Url = MainExtension.GetContext()+Prop;
		}
		ShowUrl(Url);
	}

// Externe URL anzeigen
	public void ShowUri(URI Uri)
	{
		try {
			java.awt.Desktop.getDesktop().browse(Uri);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

// Externe URL anzeigen
	public void ShowUrl(String Url)
	{
		try {
			ShowUri(new URI(Url.replace(" ","%20")));
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

// Dialog zu QueryObject anzeigen
	public Window ShowGenericInfo(Object Info)
	{
		return CtrlImage.ShowGenericInfo(Info);
	}

// ****************************** Startup-Info speichern *****************************
	class CStartupInfo
	{
		public String Startup;
		public Point OrgFeature = null;
		public Point OrgOverview = null;
		public Point OrgLayers = null;
		public Dimension FloatFeature = null;
		public Dimension FloatOverview = null;
		public Dimension FloatLayers = null;
		public Dimension DockOverview = null;
		public Dimension DockLayers = null;
		public int DockFeature = 0;
		public int FeatureCol1 = 0;
		public int FeatureCol2 = 0;
		public boolean FeatureIsDocked = true;
		public boolean FeatureIsVisible = false;
		public boolean OverviewIsDocked = true;
		public boolean OverviewIsVisible = true;
		public boolean LayersIsDocked = true;
		public boolean LayersIsVisible = true;
	}

// ****************************** Blending Objekte speichern *****************************
	class CBlendState
	{
		protected CMainFrame MainFrame = null;
		protected CCtrlImage CtrlImage = null;
		protected Thread BlenderThread = null;
		protected CGeoShape BlendOrigin = null;
		protected Hashtable BlendLayers = null;
		protected Object[] OriginObject = null;
		public IModuleContainer.CBlendResult BlendResult = null;

		public CBlendState(CMainFrame MainFrame, CCtrlImage CtrlImage)
		{
			this.MainFrame = MainFrame;
			this.CtrlImage = CtrlImage;
			BlendLayers = new Hashtable();
		}
	}

// ****************************** Blender Thread *****************************
	class CBlendThread extends Thread
	{
		private CBlendState State = null;
		private CPaneBlendResult BlendedPane = null;

		public CBlendThread(CBlendState BlendState)
		{
			State = BlendState;
		}

		public void run()
		{
			String Error = null;

			try
			{
				if (State.BlenderThread != null)
					Error = "Fehler beim Starten der \u00dcberschneidung: Eine Instanz ist noch aktiv.";
				else
				{
					State.BlenderThread = this;
					BlendGeometry();
				}
			}
			catch (ThreadDeath td)
			{
				if (BlendedPane != null)
				{
					if (BlendedPane.isShowing())
						BlendedPane.OnCloseDialog();
					BlendedPane = null;
				}
				return;
			}
			catch (Throwable ex)
			{
				Error = "Fehler in \u00dcberschneidungsfunktion: "+ex.getClass().getName()+" => "+ex.getMessage();
				ex.printStackTrace();
				return;
			}
			finally
			{
				if (State.BlenderThread == this)
					State.BlenderThread = null;
				if (Error != null)
				{
					final String Text = Error;
					SwingUtilities.invokeLater (new Runnable()
					{
						public void run()
						{
							if (BlendedPane != null) BlendedPane.OnCloseDialog();
							MessageBox(Text,JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}
		}

		public void CreateDlgBlend()
		{
			BlendedPane = new CPaneBlendResult(State.MainFrame,State.BlenderThread,State.OriginObject);
			JDialog DlgBlended = BlendedPane.GetDialog();
			State.MainFrame.RegisterAdditionalDetailWindow(DlgBlended);
			DlgBlended.setVisible(true);
		}

		private void BlendGeometry() throws Exception
		{
			String Error = null;
			CRect TestBox = null;
			CRect OriginBox = new CRect();
			TreeLayerInfo QueryInfo = null;
			Area AreaOrig = null;
			Vector BlendShapes = new Vector();
			Vector BlendObjects = new Vector();
			double FlatArea = 0.0;
			double BufDist = 0.0002;
			double MinDist = 0.0000002;
			Vector FlatShapes;
			CBlender Blender = State.CtrlImage.Blender;
			IModuleContainer.CBlendResult BlendResult = State.BlendResult = new IModuleContainer.CBlendResult(State.OriginObject);

			AreaOrig = Blender.MakeGeoBuffer(State.BlendOrigin.Shapes,State.BlendOrigin.Lines,
				State.BlendOrigin.Points,OriginBox,BufDist);

			if (Blender.IsBuffered(State.BlendOrigin))
			{
				CGeoShape FlatShape = Blender.FlattenArea(AreaOrig,0.1);
				AreaOrig = Blender.ShapesToArea(FlatShape.Shapes);
				FlatShapes = FlatShape.Shapes;
			}
			else FlatShapes = State.BlendOrigin.Shapes;

			int len = FlatShapes.size();
			for (int idx=0; idx<len; idx++)
				FlatArea += Blender.GetArea((CPolygon)FlatShapes.get(idx));

			if (FlatArea > 0.0)
			{
				CreateDlgBlend();
				BlendedPane.SetAreaOrig(FlatArea);
				Enumeration nKeys = State.BlendLayers.keys();
				while (nKeys.hasMoreElements())
				{
					CLayerInfo Layer = (CLayerInfo)State.BlendLayers.get((String)nKeys.nextElement());
					CLayerBlend LayerBlends = new CLayerBlend(Layer);
					try {
						QueryInfo = new TreeLayerInfo();
						QueryInfo.AddQueryLayer(Layer);
						BlendShapes.clear();
						BlendObjects.clear();
						Error = Blender.ReadGeometry(QueryInfo,OriginBox,true,BlendShapes,BlendObjects);
						BlendResult.ResBlend.add(LayerBlends);
						if (Error != null)
						{
							LayerBlends.Error = Error;
							Error = null;
							continue;
						}

						int len1 = BlendShapes.size();
						for (int idx=0; idx<len1; idx++)
						{
							CGeoShape TestShape = (CGeoShape)BlendShapes.get(idx);
							Object[] BlendInfo = (Object[])BlendObjects.get(idx);
	
							TestBox = new CRect (TestShape.BBox.Pt1X-BufDist,TestShape.BBox.Pt1Y-BufDist,
								TestShape.BBox.Pt2X+BufDist,TestShape.BBox.Pt2Y+BufDist);
							if ((TestShape.Shapes.size() > 0) && OriginBox.Intersects(TestBox))
							{
								Area AreaTest = Blender.ShapesToArea(TestShape.Shapes);
								AreaTest.intersect(AreaOrig);
								if (!AreaTest.isEmpty())
								{
									CBlendEntry Entry = new CBlendEntry();
									Entry.ItemArea = Blender.GetArea(TestShape);
									TestShape.Shapes = Blender.AreaToShapes(AreaTest);
									Entry.BlendArea = Blender.GetArea(TestShape);
									BlendInfo[2] = null;
									Entry.ItemInfo = BlendInfo;
									LayerBlends.ShapesBlend.add(Entry);
								}
							}
							if ((TestShape.Lines.size() > 0) && OriginBox.Intersects(TestBox))
							{
								Area AreaTest = Blender.MakeGeoBuffer(null,TestShape.Lines,null,null,MinDist);
								{
									AreaTest.intersect(AreaOrig);
									if (!AreaTest.isEmpty())
									{
										CBlendEntry Entry = new CBlendEntry();
										BlendInfo[2] = null;
										Entry.ItemInfo = BlendInfo;
										LayerBlends.LinesBlend.add(Entry);
									}
								}
							}
							if (TestShape.Points.size() > 0)
							{
								int cnt = TestShape.Points.size();
								for (int pnt=0; pnt<cnt; pnt++)
								{
									CPoint Pt = (CPoint)TestShape.Points.elementAt(pnt);
									if (AreaOrig.contains(Pt.PosX,Pt.PosY))
									{
										CBlendEntry Entry = new CBlendEntry();
										BlendInfo[2] = null;
										Entry.ItemInfo = BlendInfo;
										LayerBlends.PointsBlend.add(Entry);
									}
								}
							}
						}
					}
					catch (ThreadDeath td)
					{
						throw new ThreadDeath();
					}
					catch (Throwable ex)
					{
						LayerBlends.Error = ex.getClass().getName()+" : "+ex.getMessage();
					}
				}
				if (Error == null)
				{
					SwingUtilities.invokeLater (new Runnable()
					{
						final CPaneBlendResult BlendPane = BlendedPane;
						public void run()
						{
							if (BlendPane!= null)BlendPane.SetBlendedData(State.BlendResult);
						}
					});
				}
			}
			else MessageBox("Bei einem Ursprungselement ohne Fl\u00e4chenausdehnung\n"+
				"kann keine \u00dcberschneidung durchgef\u00fchrt werden.\n\n"+
				"Durch Pufferung k\u00f6nnen Linien und Punkte\nauch eine Fl\u00e4chenausdehnung erhalten.",JOptionPane.WARNING_MESSAGE);
		}
	}
}
