package ValdeTo;

import Crypto.Cipher;
import ModBlend.CDlgBufDist;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.WindowFocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Properties;
import javax.swing.JFrame;

/**
 * Main frame that reads configuration, version and rights, and passes map, measuring and pin
 * actions on to CtrlImage, CtrlLayers and MainInterface.
 */
public class CMainFrame extends JFrame implements Runnable,WindowFocusListener
{ private String GeoConnect="StdConnect";                      // Connectnummer fuer Geodaten
  private String DfkConnect="StdConnect";
  private String AdrConnect="StdConnect";                      // Connectnummer fuer Adressdaten
  private String ConfRights="";                                // Zugriffsrechte vom Server
  private String WebService="";                                // Adresse der Serverschnittstelle
  private String GeoService="";                                // Alias für Adresse des gewählten GIS.
  private int Location=0;                                      // 1 Gemeinde, 2 Kreis, 3 Bezirk, 4 gesamt (aus dem Gebiets-Code)
  private Properties DefProps=null;                            // Inhalt von default.properties
  private Properties Params=new Properties();                  // Übergabeparameter
  private Properties Aliases=new Properties();                 // Inhalt von alias.properties
  private boolean Logon=false;
  private boolean DpiAware=false;
  private CMainInterface MainInterface=null;
  private Cipher.Provider CryptoMode=Cipher.Provider.AES;
  private CCtrlLayers CtrlLayers=null;
  private CCtrlImage CtrlImage=null;
  protected CMainExtension MainExtension=null;
//
  public void BlendArea()
  { CGeoShape GeoShape=CtrlImage.GetAreaGeoShape();
    if(GeoShape==null)
    { MessageBox("Die Geometrie der Messpunkte konnte nicht aufgebaut werden.");
    }
    else
    { Area BufferArea=CtrlImage.Blender.MakeGeoBuffer(GeoShape.Shapes,GeoShape.Lines,GeoShape.Points,null,0.001);
      // The flattened buffer replaces the measured geometry, so the blend uses the buffered
      // outline.
      GeoShape=CtrlImage.Blender.FlattenArea(BufferArea,0.1);
      // Objektbeschreibung fuer die Verschneidung mit den Ebenen
      Object[] ObjectInfo=new Object[12];
      CLayerInfo LayerInfo=new CLayerInfo();
      LayerInfo.QueryService="StdServer";
      LayerInfo.MapService="StdServer";
      LayerInfo.Text="Vermessungsebene";
      ObjectInfo[9]=LayerInfo;
      ObjectInfo[11]="Vermessungsobjekt";
      ObjectInfo[0]=new Object[0][0];
      // Slots 3 and 4 repeat the service names of LayerInfo; unset slots stay null.
      ObjectInfo[3]=LayerInfo.QueryService;
      ObjectInfo[4]=LayerInfo.MapService;
      ObjectInfo[2]=GeoShape;
      OnBlendWithLayers(ObjectInfo,GeoShape);
    }
  }
//
  protected boolean SetShapeBuffer(CGeoShape GeoShape)
  { boolean LinesOrPoints=false;
    double OrgBuffer=0.0;
    // Only the first element of each list supplies the initial distance; a nonzero polygon
    // distance overrides lines, which override points.
    if(GeoShape.Points.size()>0)
    { LinesOrPoints=true;
      if(((CPoint)GeoShape.Points.elementAt(0)).Buffer!=0.0)
        OrgBuffer=((CPoint)GeoShape.Points.elementAt(0)).Buffer;
    }
    if(GeoShape.Lines.size()>0)
    { LinesOrPoints=true;
      if(((CLine)GeoShape.Lines.elementAt(0)).Buffer!=0.0)
        OrgBuffer=((CLine)GeoShape.Lines.elementAt(0)).Buffer;
    }
    if(GeoShape.Shapes.size()>0 && ((CPolygon)GeoShape.Shapes.elementAt(0)).Buffer!=0.0)
      OrgBuffer=((CPolygon)GeoShape.Shapes.elementAt(0)).Buffer;
    // The dialog mode is 2 whenever lines or points are present, otherwise 0.
    int Mode=LinesOrPoints?2:0;
    CDlgBufDist DlgBufDist=new CDlgBufDist(GetMainInterface(),"Puffergr\u00f6sse einstellen",Mode);
    DlgBufDist.SetBufferDistance(String.valueOf(OrgBuffer));
    DlgBufDist.setVisible(true);
    // Status 1 applies the entered distance to every polygon, line and point; any other status
    // leaves the shape unchanged.
    if(DlgBufDist.GetCloseStatus()==1)
    { GeoShape.BufferShape=null;
      int len=GeoShape.Shapes.size();
      for(int idx=0;idx<len;idx++)
        ((CPolygon)GeoShape.Shapes.elementAt(idx)).Buffer=DlgBufDist.BufDist;
      int len1=GeoShape.Lines.size();
      for(int idx=0;idx<len1;idx++)
        ((CLine)GeoShape.Lines.elementAt(idx)).Buffer=DlgBufDist.BufDist;
      int len2=GeoShape.Points.size();
      for(int idx=0;idx<len2;idx++)
        ((CPoint)GeoShape.Points.elementAt(idx)).Buffer=DlgBufDist.BufDist;
      return(true);
    }
    return(false);
  }
//
  public void BufferArea()
  { CGeoShape GeoShape=CtrlImage.GetAreaPartShape();
    if(GeoShape==null)
    { MessageBox("Die Geometrie der Messpunkte konnte nicht aufgebaut werden.");
    }
    else if(SetShapeBuffer(GeoShape))
    { GeoShape.BufferShape=null;
      if(CtrlImage.Blender.IsBuffered(GeoShape))
        GeoShape.BufferShape=CtrlImage.Blender.MakeGeoBuffer(GeoShape.Shapes,GeoShape.Lines,GeoShape.Points,null);
      UpdateView();
    }
  }
//
  public void ReadMeasures()
  { CtrlImage.ReadMeasures();
  }
//
  public void SaveMeasures()
  { CtrlImage.SaveMeasures();
  }
//
  protected void CancelMeasure()
  { CtrlImage.CancelMeasure();
  }
//
  protected void InputDistArc()
  { CtrlImage.InputDistArc();
  }
//
  public void RemoveAreaPart()
  { CtrlImage.RemoveAreaPart();
  }
//
  public void RemoveAreaParts()
  { CtrlImage.RemoveAreaParts();
  }
//
  public void RestoreArea()
  { CtrlImage.RestoreAreaPart();
  }
//
  public void StartShapeBuffering(CGeoShape GeoShape)
  { CtrlImage.StartShapeBuffering(GeoShape);
  }
//
  public void CenterMapPt(Point MousePos)
  { CtrlImage.CenterMapPt(MousePos);
  }
//
  public void MoveMap()
  { CtrlImage.MoveMap();
  }
//
  public double ToDouble(Object ObjVal)
  { if(ObjVal instanceof BigDecimal)
      return(((BigDecimal)ObjVal).doubleValue());
    if(ObjVal instanceof Float)
      return(((Float)ObjVal).doubleValue());
    if(ObjVal instanceof Double)
      return((Double)ObjVal);
    if(ObjVal instanceof Integer)
      return(((Integer)ObjVal).doubleValue());
    // Other number types such as Long fail here, and a null argument throws NullPointerException
    // at getClass.
    throw(new ClassCastException("ToDouble Error casting from "+ObjVal.getClass().getName()));
  }
//
  public void ResetLayerbars()
  { CtrlLayers.ResetLayerbars();
    repaint();
  }
//
  @Override
  public void run()
  { try
    { MainInterface.SetInitReady();
    }
    catch(Throwable ex)
    { ex.printStackTrace();
    }
  }
//
  public void OnInitialUpdate()
  { CheckDpi();
    CheckParams();
    MainExtension.LonProps=null;
    // SetInitReady runs on its own thread; run catches Throwable so a failure is printed instead
    // of ending the thread uncaught.
    new Thread(this).start();
  }
//
  protected void OnMapPaint(Graphics g,AffineTransform t)
  { MainInterface.OnMapPaint(g,t);
  }
//
  protected void OnMapSectorChange()
  { CtrlImage.CheckSnapUpdate();
    MainInterface.OnMapSectorChange();
  }
//
  protected void OnWmsChangeConnectionName(String OrgName,String NewName)
  { CtrlLayers.OnWmsChangeConnectionName(OrgName,NewName);
  }
//
  protected void OnLocaChangeConnectionName(String OrgName,String NewName)
  { CtrlLayers.OnLocaChangeConnectionName(OrgName,NewName);
  }
//
  // wandelt "Haupt.Neben" in eine Zahl, -1 bei Fehler
  private double VersNum(String Vers)
  { int Man=0;
    int Min=0;
    double Frac=0.0;
    double Num=-1.0;
    try
    { String Major="";
      String Minor="";
      int Idx=0;
      int Len=Vers.length();
      char chr;
      for(;Idx<Len && Character.isDigit(chr=Vers.charAt(Idx));Idx++)
        Major=Major+chr;
      // An empty or non-numeric start makes parseInt throw; the catch below leaves Num at -1,
      // which callers treat as unusable.
      Man=Integer.parseInt(Major);
      // The character after the major digits is consumed even when it is not a dot; in that case
      // the rest is ignored and only the major number counts.
      if(Idx<Len && Vers.charAt(Idx++)=='.')
      { char chr1;
        for(;Idx<Len && Character.isDigit(chr1=Vers.charAt(Idx));Idx++)
          Minor=Minor+chr1;
        if(!Minor.isEmpty())
          Min+=Integer.parseInt(Minor);
      }
      if(Man>=0)
      { if((Len=Minor.length())>0)
          Frac=Min/Math.pow(10.0,Len);
        Num=Frac>0.0 && Frac<1.0?Man+Frac:Man;
      }
    }
    catch(Throwable ex)
    { ex.printStackTrace();
    }
    if(Num<0.0)
      System.out.println("Unable to convert Version '"+Vers+"' to Number.");
    return(Num);
  }
//
  private boolean ReadVersion() throws Exception
  { String Note="Neue Version verf\u00fcgbar";
    String NoteMin="";
    String VersionNext="?";
    String VersionMin=null;
    boolean Force=false;
    int MsgType=1;
    String Prop;
    // The check only runs when the parameter version=check is given; otherwise the result is
    // always true.
    if((Prop=Params.getProperty("version"))!=null && Prop.compareToIgnoreCase("check")==0)
    { InputStream InStream;
      if((InStream=UrlStream(GetCodeBase()+"version.properties",true))==null)
      { System.out.println("Non existent version.properties");
        return(false);
      }
      Properties VersProps=LoadProperties(InStream);
      if((Prop=VersProps.getProperty("Force"))!=null && Prop.compareToIgnoreCase("true")==0)
      { Force=true;
        MsgType=0;
      }
      if((Prop=VersProps.getProperty("NoteMin"))!=null)
        NoteMin=Prop;
      if((Prop=VersProps.getProperty("VersionMin"))==null)
      { System.out.println("Non existent key VersionMin");
        return(false);
      }
      VersionMin=Prop;
      if((Prop=VersProps.getProperty("Note"))!=null)
        Note=Prop;
      if((Prop=VersProps.getProperty("Version"))==null)
      { System.out.println("Non existent key Version");
        return(false);
      }
      VersionNext=Prop;
      // A version string converts as Haupt plus Neben divided by ten to the number of Neben
      // digits: "6.9" gives 6 + 9/10 = 6.9, but "6.10" gives 6 + 10/100 = 6.1, so it compares as
      // lower than 6.9.
      double VersAct=VersNum("6.9");
      double VersMin=VersNum(VersionMin);
      // An unparsable minimum version skips the check silently instead of blocking.
      if(VersAct<0.0 || VersMin<0.0)
        return(false);
      if(VersAct<VersMin)
      { NoteMin="Die aktuelle Version 6.9 ist veraltet.\n\n"+NoteMin;
        MessageBox(NoteMin,MsgType);
        throw(new Exception("Unacceptable version 6.9 (Minimum is "+VersionMin+")"));
      }
      // This is a text comparison, not a numeric one, so any differing spelling of the version,
      // even an older one, shows the note.
      if(VersionNext.compareTo("6.9")!=0)
      { Note="Es gibt eine neue Version "+VersionNext+".\n\n"+Note;
        MessageBox(Note,MsgType);
        if(Force)
          throw(new Exception("Unacceptable old version 6.9"));
      }
    }
    return(true);
  }
//
  private boolean ReadConfig() throws IOException
  { int MainArea=0;
    InputStream InStream;
    if((InStream=UrlStream(GetCodeBase()+"default.properties",true))==null)
    { System.err.println("ReadConfig: Resource File 'default' not found.");
      DefProps=new Properties();
    }
    else
    { DefProps=LoadProperties(InStream);
      WebService=DefProps.getProperty("WebService");
      if((GeoService=GetSetting("GeoService"))==null)
        GeoService="StdServer";
      String CnfStr;
      if((CnfStr=DefProps.getProperty("GeoConnect"))!=null)
        GeoConnect=CnfStr;
      if((CnfStr=DefProps.getProperty("DfkConnect"))!=null)
        DfkConnect=CnfStr;
      if((CnfStr=DefProps.getProperty("AdrConnect"))!=null)
        AdrConnect=CnfStr;
      if((CnfStr=DefProps.getProperty("SymbolsName"))!=null)
        MainExtension.SymbolsName=CnfStr;
      // Values other than AES or DES keep the current mode.
      if((CnfStr=DefProps.getProperty("CryptoMode"))!=null)
      { if(CnfStr.compareToIgnoreCase("AES")==0)
          CryptoMode=Cipher.Provider.AES;
        if(CnfStr.compareToIgnoreCase("DES")==0)
          CryptoMode=Cipher.Provider.DES;
      }
      if((CnfStr=DefProps.getProperty("StdOwner"))!=null)
        MainExtension.StdOwner=CnfStr;
      if((CnfStr=GetSetting("Notice"))!=null)
        MainExtension.Notice=CnfStr;
      if(DefPropIsOn("DpiAware"))
        DpiAware=true;
      if(DefPropIsOn("SimpleFillIni"))
        MainExtension.ShowSimpleFill=true;
      if(DefPropIsOn("VectorTransIni"))
        MainExtension.ShowSemiTrans=true;
      if(DefPropIsOff("MousePosZoom"))
        MainExtension.MousePosZoom=false;
      if((InStream=UrlStream(GetCodeBase()+"alias.properties",true))==null)
        System.err.println("ReadConfig: Resource File 'alias' not found.");
      else
        Aliases=LoadProperties(InStream);
      Properties GeoConfig;
      // True is returned only when the properties of the GEO service are found; a missing
      // default.properties leaves DefProps empty and returns false.
      if((GeoConfig=GetServiceProperties(GeoService))!=null)
      { if((CnfStr=GeoConfig.getProperty("Area_Name"))==null)
          System.err.println("ReadConfig: Property 'Area_Name' not defined for "+GeoService);
        else
          MainExtension.AreaName=CnfStr;
        if((CnfStr=GeoConfig.getProperty("Area_Code"))==null)
          System.err.println("ReadConfig: Property 'Area_Code' not defined for "+GeoService);
        else
          MainExtension.AreaCode=CnfStr+',';
        if((CnfStr=GetSetting("Logon"))!=null && Integer.parseInt(CnfStr)>0)
          Logon=true;
        // der erste Gebiets-Code legt Ebene und GKZ-Bereich fest
        CnfStr=GetTag(0,MainExtension.AreaCode,',');
        // A non-numeric first tag throws NumberFormatException out of ReadConfig.
        MainArea=Integer.parseInt(CnfStr);
        // The first area code selects the level: 900000 is everything, 300000 spans GKZ 300000 to
        // 400000, 301000 spans 301000 to 302000, and 301234 spans 301234 to 301235.
        if(MainArea<100000)
        { MessageBox("Ung\u00fcltiger Gebiets-Code: "+String.valueOf(MainArea),0);
        }
        else if(MainArea==900000)
        { Location=4;
        }
        else if(MainArea%100000==0)
        { Location=3;
          MainExtension.GkzStart=String.valueOf(MainArea);
          MainExtension.GkzStop=String.valueOf(MainArea+100000);
        }
        else if(MainArea%1000==0)
        { Location=2;
          MainExtension.GkzStart=String.valueOf(MainArea);
          MainExtension.GkzStop=String.valueOf(MainArea+1000);
        }
        else
        { Location=1;
          MainExtension.GkzStart=String.valueOf(MainArea);
          MainExtension.GkzStop=String.valueOf(MainArea+1);
        }
        // weitere Gebiets-Codes, dreistellige werden auf sechs Stellen ergaenzt
        ArrayList<String> AddList=new ArrayList<>();
        // The loop ends at the first empty tag, so codes after an empty entry are never read.
        for(int idx=1;(CnfStr=GetTag(idx,MainExtension.AreaCode,',')).length()>0;idx++)
        { int len=(CnfStr=CnfStr.trim()).length();
          // Only six-character codes are kept, three-character ones are padded, e.g. "123" becomes
          // "123000", and any other length is dropped without a message.
          if(len==6)
            AddList.add(CnfStr);
          else if(len==3)
            AddList.add(CnfStr+"000");
        }
        if(AddList.size()>0)
          MainExtension.GkzAdd=AddList.toArray(new String[0]);
        System.out.println("Gebietsname = "+MainExtension.AreaName);
        System.out.println("GEO Service = "+GeoService+" ("+GetGeoServiceType(GeoService)+")");
        System.out.println("Crypto package version = 1.8 ("+CryptoMode+")");
        // Rounds up to whole MiB, e.g. 1.5 MiB prints as 2m.
        System.out.println("Maximum assigned Memory = "+(Runtime.getRuntime().maxMemory()+1048575L)/1048576L+"m");
        if(IsDiagMode())
        { synchronized(System.err)
          { try
            { System.out.println();
              System.out.println("Proxy Configuration: "+System.getProperty("javaplugin.proxy.config.list"));
              System.out.println("Proxy Bypass: "+System.getProperty("javaplugin.proxy.config.bypass"));
              System.out.println();
            }
            catch(Exception ex)
            { ex.printStackTrace();
            }
            System.out.println("Config: SERVLET = "+WebService);
            System.out.println("Config: GEOSERVICE = "+GeoService);
            System.out.println("Config: GEOCONNECT = "+GeoConnect);
            System.out.println("Config: DFKCONNECT = "+DfkConnect);
            System.out.println("Config: ADRCONNECT = "+AdrConnect);
            System.out.println("Config: AREA_CODE = "+MainExtension.AreaCode);
            System.out.println("Config: GKZ_START = "+MainExtension.GkzStart+" GKZ_STOP = "+MainExtension.GkzStop);
          }
        }
        return(true);
      }
      System.err.println("ReadConfig: Resource File '"+GeoService+"' not found.");
    }
    return(false);
  }
//
  private boolean ReadRights()
  { BufferedReader InStream=null;
    boolean Result=false;
    String Url=GetWebService()+"?service=miscinfo&action=GetConfiguredRights";
    if((InStream=BuildConnection(Url))!=null)
    { try
      { String InLine;
        while((InLine=InStream.readLine())!=null)
        { if(InLine.length()>=10 && InLine.substring(0,10).compareTo("RightsOK: ")==0)
          { ConfRights=InLine.substring(10);
            Result=true;
          }
        }
        InStream.close();
      }
      catch(IOException ioe)
      { ioe.printStackTrace();
      }
    }
    if(IsDiagMode())
      System.out.println("ReadRights:  ConfRights = "+ConfRights);
    return(Result);
  }
//
  // erzeugt eine Instanz der genannten Klasse ueber den Konstruktor (Rahmen,Object)
  public void CallNamedClass(String ClassName,Object Param)
  { Object[] ActualParams={this,Param};
    try
    { Class<?>[] FormalParams={Class.forName(getClass().getName()),Class.forName("java.lang.Object")};
      // getDeclaredConstructor needs an exact match, so the class needs a constructor whose first
      // parameter is the runtime class of this frame, which may be a subclass, and whose second is
      // Object. The new instance is not kept, and failures are only printed.
      Class.forName(ClassName).getDeclaredConstructor(FormalParams).newInstance(ActualParams);
    }
    catch(Exception ex)
    { ex.printStackTrace();
    }
  }
//
  public void OnModCall(String ModID,Object[] Call)
  { MainInterface.OnModCall(ModID,Call);
  }
//
  public CPinInfo MakePin(Image PinImg,int PinOfsX,int PinOfsY,double PinPosX,double PinPosY,String TooltipText,String BubbleText)
  { return(new CPinInfo(GetMapComponent(),CtrlImage,PinImg,PinOfsX,PinOfsY,PinPosX,PinPosY,TooltipText,BubbleText));
  }
//
  public boolean AddPin(CPinInfo Pin)
  { return(CtrlImage.AddPin(Pin));
  }
//
  public boolean RemovePin(CPinInfo Pin)
  { return(CtrlImage.RemovePin(Pin));
  }
//
  public int RemoveModulePins(IExternModule ExtModule)
  { return(CtrlImage.RemoveModulePins(ExtModule));
  }
//
  public int SetVisibleModulePins(IExternModule ExtModule,boolean Visible)
  { return(CtrlImage.SetVisibleModulePins(ExtModule,Visible));
  }
}
