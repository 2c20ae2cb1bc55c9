package ValdeTo;
import java.awt.print.Printable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CCtrlImage extends JComponent implements Printable, IExternModule
//-------------------------------------------------------------------
{
  private CMainFrame MainFrame = null;
  private CMapManager MapMan = null;
  protected WmsPropsManager ConnPropsMan = null;
  private int InternEPSG = 0;
  private String WfsUrn = "urn:ogc:def:crs:";

  class TypeInfo
  //-------------
  {
    String TargetSpace = "";
    String GeometryField = "NoGeom";
    String[] Fields = null;
  }

  
  protected String SqlFilterToOgc(String Prefix, String Filter)
  //-----------------------------------------------------------
  {
    // Only a filter shaped like "(NOT (...))" is split. Six characters are cut from the front and
    // two from the back, so "(NOT (a=1 OR b=2))" leaves "a=1 OR b=2".
    if(Filter.startsWith("(NOT (") && Filter.endsWith("))"))
    {
      int aix;
      String Trail = "";
      String Text = Filter.substring(6, Filter.length()-2);
      StringBuilder Ogc = new StringBuilder();
      // Each " OR " found after position 0 splits off one term. With one or more ORs the terms are
      // wrapped as <ogc:Not><ogc:Or>..</ogc:Or></ogc:Not>; with none, only <ogc:Not> wraps the
      // single term.
      while((aix = Text.indexOf(" OR ")) > 0)
      {
        if(Ogc.length() == 0)
        {
          Ogc.append("<ogc:Not>");
          Ogc.append("<ogc:Or>");
          Trail = "</ogc:Or>";
        }
        Ogc.append(SingleFilterToOgc(Prefix, Text.substring(0, aix)));
        Text = Text.substring(aix+4);
      }
      if(Ogc.length() == 0)
        Ogc.append("<ogc:Not>");
      Ogc.append(SingleFilterToOgc(Prefix, Text));
      Ogc.append(Trail);
      Ogc.append("</ogc:Not>");
      return Ogc.toString();
    }
    // Any other filter goes through unchanged as one term.
    return SingleFilterToOgc(Prefix, Filter);
  }


  /**
   * Turns one GML feature element into a 12-slot row and appends it to ListData. Slot 0 holds the
   * name/value pairs, 2 the geometry, 7/8 the UID key and value, and 10/11 the ID and name values.
   */
  private void ReadGmlElement(Node Node, ArrayList ListData, CLayerInfo Layer, 
                              String AlphaField, String BetaField, boolean FlipAxis)
  //---------------------------------------------------------------------------
  {
    int Idx_UID=-1, Idx_FID=-1, Idx_OID=-1, Idx_ID=-1, Idx_Name=-1;
    int cnt, flx, nsi, WfsEPSG = 0;
    String FieldName, Value, ValTyp = "#";
    ArrayList Fields = new ArrayList(); 
    NodeList Nodes;
    Nodes = Node.getChildNodes();
    if((Value = MainFrame.GetServiceProperty(Layer.QueryService, "WfsCrs")).length() > 0)
    {
      try{
        // The EPSG code is taken after the last colon, so "urn:ogc:def:crs:EPSG::25832" gives
        // 25832. If parsing fails, it stays 0.
        WfsEPSG = Integer.parseInt(Value.substring(Value.lastIndexOf(':')+1));
      }
      catch(Throwable e) { }
    }
    CGeoShape GeoShape = null, Shapes = new CGeoShape(WfsEPSG);
    if(InternEPSG == CGeoTrans.BaseUTM32 && WfsEPSG == 25832)
    {
      Shapes = new CGeoShape(InternEPSG);
      // The MapID set here is reset to 0 after each geometry is read below.
      Shapes.MapID = 3.2E07;
    }
    // GMLID is added before all child fields, so it sits at index 0. The UID fallback further down
    // relies on that.
    if(MainFrame.GetServiceProperty(Layer.QueryService, "ShowGmlID").compareToIgnoreCase("on") == 0)
    {
      Object Prop[], Attr, Map;
      if((Map = Node.getAttributes()) != null)
      {
        if((Attr = ((NamedNodeMap)Map).getNamedItem("gml:id")) != null)
        {
          Value = ((Node)Attr).getNodeValue();
          if(Value == null)
            Value = "";
          Prop = new Object[]{"GMLID", Value};
          Fields.add(Prop);
        }
      }
    }
    for(cnt=Nodes.getLength(), flx=0; flx < cnt; flx++)
    {
      Node = Nodes.item(flx);
      if(Node.getNodeType() != Node.ELEMENT_NODE)
        continue;
      FieldName = Node.getNodeName();
      // The namespace prefix is dropped, so "app:OBJECTID" matches "OBJECTID". When a name
      // repeats, the last match wins.
      if((nsi = FieldName.indexOf(':')) > 0)
        FieldName = FieldName.substring(nsi+1);
      if(FieldName.compareToIgnoreCase("PKFID") == 0)
        Idx_FID = Fields.size();
      if(FieldName.compareToIgnoreCase("OBJECTID") == 0)
        Idx_OID = Fields.size();
      if(FieldName.compareToIgnoreCase(AlphaField) == 0)
        Idx_ID = Fields.size();
      if(FieldName.compareToIgnoreCase(BetaField) == 0)
        Idx_Name = Fields.size();
      Object[] Prop = new Object[]{FieldName, ""};
      if((Node = Node.getFirstChild()) != null)
      {
        Node Base = null;
        if(Node.getNodeType() == Node.ELEMENT_NODE)
          Base = Node;
        else
        {
          Node Next;
          // Only one leading non-element node, such as whitespace text, is skipped before the
          // child element.
          if((Next = Node.getNextSibling()) != null)
          {
            if(Next.getNodeType() == Node.ELEMENT_NODE)
              Base = Next;
          }
        }
        if(Base != null)
        {
          if(Base.getNodeName().startsWith("gml:"))
          {
            Prop[1] = "Form";
            ReadGmlGeo(Shapes, Base, FlipAxis);
            Shapes.MapID = 0;
          }
          else
          {
            System.out.println("Invalid prefix for GmlElement "+FieldName);
          }
        }
        else if(Node instanceof Text)
        {
          Value = Node.getNodeValue();
          if(Value == null)
            Value = "";
          Prop[1] = Value;
        }
      }
      Fields.add(Prop);
    }
    Object[] DataRow = new Object[12], FieldRow[] = new Object[Fields.size()][0];
    Fields.toArray(FieldRow);
    // UID precedence is PKFID, then OBJECTID, then AlphaField, then a leading GMLID. Only GMLID
    // gets an empty key prefix; the others get "#".
    if(Idx_FID >= 0) Idx_UID = Idx_FID;
    else if(Idx_OID >= 0) Idx_UID = Idx_OID;
    else if(Idx_ID >= 0) Idx_UID = Idx_ID;
    else if(FieldRow.length > 0)
    {
      if("GMLID".compareTo(FieldRow[0][0].toString()) == 0)
      {
        Idx_UID = 0;
        ValTyp = "";
      }
    }
    if(Idx_UID < 0)
      System.out.println("ReadAlphaOgcStd: No UID Field of '"+Layer+"' found.");
    if(Idx_ID < 0) Idx_ID = 0;
    if(Idx_Name < 0)
      Idx_Name = Fields.size() > 2 ? Fields.size() - 3 : 0;
    if(!Shapes.IsEmpty() && Shapes.BBox != null)
    {
      // The shapes are transformed only when the internal CRS is BaseUTM32 and differs from the
      // CRS they were read in.
      if(InternEPSG == CGeoTrans.BaseUTM32 && InternEPSG != Shapes.EPSG_CRS)
      {
        GeoShape = MainFrame.TransformCRS(Shapes, InternEPSG, true);
      }
      else
        GeoShape = Shapes;
    }
    DataRow[0] = FieldRow; DataRow[1] = Layer.TypeName; DataRow[2] = GeoShape;
    DataRow[3] = Layer.QueryService; DataRow[4] = Layer.MapService; DataRow[5] = Layer.Name;
    DataRow[6] = Layer.ArcID; DataRow[7] = Idx_UID >= 0 ? ValTyp+FieldRow[Idx_UID][0] : null; DataRow[8] = Idx_UID >= 0 ? FieldRow[Idx_UID][1] : null;
    DataRow[9] = Layer; DataRow[10] = FieldRow[Idx_ID][1];
    DataRow[11] = FieldRow[Idx_Name][1];  
    ListData.add(DataRow);
  }


  /**
   * Returns null on success, or a message text on error. Results reach Info either through
   * AddQueryData (AlphaSmart) or through Info.Result.
   */
  protected final String ReadAlphaOgcStd(ModFeatureInfo Info, boolean AlphaSmart)
  //----------------------------------------------------------------------
  {
    int cnt, flx, cix, len, QueryCountMax, SortIdx = 0;
    ArrayList ListData = new ArrayList();
    Object[][] Data;
    InputStream InStream;
    Document DomDoc;
    Node Node;
    NodeList Nodes, Children;
    String NodeName, QueryService, Property = null, ErrorTxt = null, Flip;
    String Format = "", AlphaField, BetaField, FeatureQuery, Thema = "";
    String CODE_ID = "ID", CODE_NAME = "NAME";
    boolean FlipAxis = true, SqlPrjDesc = true;
    Properties SvcProps;

    QueryService = Info.QueryService;
    // A leading "§" names a connection in ConnPropsMan instead of a service.
    if(QueryService.startsWith("\u00a7"))
    {
      if((Format = ConnPropsMan.GetConnProperty(QueryService.substring(1), "InfoFormat")).length() > 0)
      {
        if(ConnPropsMan.GetConnProperty(QueryService.substring(1), "WfsVersion").length() > 0)
          Format = null;
      }
    }
    else
    {
      Format = MainFrame.GetServiceProperty(QueryService, "InfoFormat");
      if(Format.length() == 0)
        Format = MainFrame.GetServiceProperty(QueryService, "InfoWms");
      if(Format.length() > 0)
      {
        SvcProps = MainFrame.GetServiceProperties(QueryService);
        if(SvcProps != null && SvcProps.getProperty("WfsVersion") != null)
          Format = null;
      }
    }
    if(Format != null)
    {
      if(Format.compareTo("text/xml") == 0)
        Property = "xml";
      else if(Format.compareTo("application/vnd.ogc.gml") == 0)
        Property = "gml";
      else if(Format.compareTo("application/vnd.esri.wms_featureinfo_xml") == 0)
        Property = "ags";
      else if(Format.compareTo("text/plain") == 0)
        Property = "plain";
      else if(Format.length() > 0)
        Property = Format;
    }
    if(MainFrame.IsDiagMode()) System.out.println("ReadAlphaOgcStd Format="+Format+" Property="+Property);
    // These four formats are read as WMS feature info, which needs Info.GeoRect. Without it, null
    // is returned.
    if(Property != null && (Property.compareToIgnoreCase("xml") == 0 ||
                            Property.compareToIgnoreCase("gml") == 0 ||
                            Property.compareToIgnoreCase("ags") == 0 ||
                            Property.compareToIgnoreCase("plain") == 0))
    {
      if(Info.GeoRect != null)
        return ReadAlphaOgcWms(Info, Property);
      return null;
    }
    else
    {
      try{
        QueryCountMax = Info.QueryCountMax;
        // WfsFlipAxis ("true") takes precedence over OGC_WfsFlipAxis ("on"). When neither is set,
        // axes are flipped.
        if((Flip = MainFrame.GetServiceProperty(QueryService, "WfsFlipAxis")).length() > 0)
          FlipAxis = Flip.compareToIgnoreCase("true") == 0;
        else if((Flip = MainFrame.GetServiceProperty(QueryService, "OGC_WfsFlipAxis")).length() > 0)
          FlipAxis = Flip.compareToIgnoreCase("on") == 0;
        if((Property = MainFrame.GetServiceProperty(QueryService, "CODE_ID")) != null && Property.length() > 0)
          CODE_ID = Property;
        if((Property = MainFrame.GetServiceProperty(QueryService, "CODE_NAME")) != null && Property.length() > 0)
          CODE_NAME = Property;
        CMapManager.PrioSort[] Sort = new CMapManager.PrioSort[Info.QueryLayers.size()];
        Enumeration nKeys = Info.QueryLayers.keys();
        while(nKeys.hasMoreElements())
        { String Key = (String)nKeys.nextElement();
          CLayerInfo Layer = (CLayerInfo)Info.QueryLayers.get(Key);
          Sort[SortIdx++] = MapMan.new PrioSort(Layer);
        }
        Arrays.sort(Sort);
        // Layers are queried from the last sorted PrioSort entry to the first.
        for(int dsc=Sort.length-1; dsc >= 0 ; dsc--)
        {
          CLayerInfo Layer = Sort[dsc].Layer;
          int AddCount = 0;
          SqlPrjDesc = true;
          Thema = Layer.Text;
          FeatureQuery=null;
          InStream = null;
          DomDoc = null;
          try{
            if(Info.FeatureQuery != null && Info.FeatureQuery.length() > 0)
              FeatureQuery = Info.FeatureQuery;
            // A layer's own FeatureQuery replaces the one from Info. The layer Filter is then
            // ANDed onto it.
            if(Layer.FeatureQuery != null && Layer.FeatureQuery.length() > 0)
              FeatureQuery = Layer.FeatureQuery;
            if(Layer.Filter != null && Layer.Filter.length() > 0)
            {
              String Prefix = MainFrame.MainExtension.WfsLayerPrefix(Layer.TypeName);
              if(FeatureQuery != null && FeatureQuery.length() > 0)
                FeatureQuery = "<ogc:And>"+FeatureQuery+SqlFilterToOgc(Prefix, Layer.Filter)+"</ogc:And>";
              else
                FeatureQuery = SqlFilterToOgc(Prefix, Layer.Filter);
            }
            InStream = GeoAlphaData(QueryService, "", MapOgcInfo(QueryService, Layer.TypeName, FeatureQuery, Info.GeoRect, Info.QueryCountMax));
            DomDoc = MainFrame.Xml2Dom(InStream);
          }
          catch(Throwable ex)
          {
            ex.printStackTrace();
          }
          if(InStream != null) InStream.close();
          if(DomDoc == null)
          {
            MainFrame.SetStatusbarText("Ungültige XML Antwort von "+QueryService, 3);
            System.err.println("Der GeoService "+ QueryService +" hat für\ndas Thema "+Thema+"\nkeine gültige Xml-Antwort zurückgegeben.");
            // A layer with a failed request or unreadable XML is skipped, and the remaining layers
            // are still queried.
            continue;
          }
          Node = DomDoc.getFirstChild();
          NodeName = Node.getNodeName();
          if(NodeName.endsWith("ExceptionReport"))
          {
            String Ows = NodeName.startsWith("ows:") ? "ows:" : "";
            ErrorTxt = "Der GeoService "+ QueryService +" hat für das Thema\n"+Thema+"\neinen Fehler ohne Beschreibung zurückgegeben.";
            if((Node = Node.getFirstChild()) != null)
            {
              if(Node.getNodeType() != Node.ELEMENT_NODE)
                Node = Node.getNextSibling();
              if(Node.getNodeName().compareTo(Ows+"Exception") == 0)
              {
                ErrorTxt = "Der GeoService "+ QueryService +" hat für das Thema\n"+Thema+"\nfolgenden Fehler zurückgegeben:\n" +
                            ((NamedNodeMap)(Node.getAttributes())).getNamedItem("exceptionCode").getNodeValue() + " => " + Node.getTextContent();
              }
            }
            // An ExceptionReport stops all further layers. Because ErrorTxt is then set,
            // Info.Result is not assigned.
            break;
          }
          else if(NodeName.compareTo("wfs:FeatureCollection") == 0)
          {
            AlphaField = CODE_ID;
            if(Layer.SearchIdent.length() > 0)
            { AlphaField = Layer.SearchIdent;
              // A leading '#' on the configured field names is removed before matching.
              if(AlphaField.charAt(0) == '#') AlphaField = AlphaField.substring(1);
            }
            BetaField = CODE_NAME;
            if(Layer.SearchName.length() > 0)
            { SqlPrjDesc = false;
              BetaField = Layer.SearchName;
              if(BetaField.charAt(0) == '#') BetaField = BetaField.substring(1);
            }
            for(len=(Nodes=Node.getChildNodes()).getLength(), cix=0; cix < len; cix++)
            {
              Node = Nodes.item(cix);
              NodeName = Node.getNodeName();
              // WFS responses carry either one gml:featureMembers with many features, or one
              // member/featureMember element per feature.
              if(NodeName.compareTo("gml:featureMembers") == 0)
              {
                for(cnt=(Children=Node.getChildNodes()).getLength(), flx=0; flx < cnt; flx++)
                  ReadGmlElement(Children.item(flx), ListData, Layer, AlphaField, BetaField, FlipAxis);
              }
              else if(NodeName.endsWith(":member") || NodeName.endsWith(":featureMember"))
              {
                Node = Node.getFirstChild();
                if(Node.getNodeType() != Node.ELEMENT_NODE)
                  Node = Node.getNextSibling();
                ReadGmlElement(Node, ListData, Layer, AlphaField, BetaField, FlipAxis);
              }
            }
          }
          // With AlphaSmart, rows are handed over per layer and ListData is cleared. In that case
          // the Info.Result block below finds nothing to store.
          if(AlphaSmart)
          {
            Data = new Object[ListData.size()][0];
            ListData.toArray(Data);
            ListData.clear();
            AddCount = AddQueryData(Data, Info);
            if(Info.RecordCounter != null && Info.RecordCounter.GetCounter() > Info.RecordCounter.QueryCountMax)
              break;
          }
          // AddCount is only set when AlphaSmart is on. Without it, this check ends the loop only
          // when QueryCountMax starts at 0.
          if(Info.QueryCountMax >= 0 && (QueryCountMax -= AddCount) <= 0)
            break;
        }
        if(ErrorTxt == null && ListData.size() > 0)
        {
          Data = new Object[ListData.size()][0];
          ListData.toArray(Data);
          Info.Result = Data;
        }
      }
      catch(Throwable ex)
      {
        ex.printStackTrace();
        ErrorTxt = "Der GeoService "+ QueryService +" hat für\ndas Thema "+Thema+"\nkeine gültige Xml-Antwort zurückgegeben.";
      }
    }
    return ErrorTxt;
  }

   /**
    * Builds a WFS GetFeature request that selects the geometry of the feature whose FldName equals
    * UID.
    */
   private String MapOgcGeo(String Service, String TypeName, String FldName, String UID)
   //-----------------------------------------------------------------------------
   {
     String Xml="",Pre="",Space="",WfsQuery="",Prop,Version,Srs,GeomName="NoGeom";
     TypeInfo Type;
     Properties SvcProps;
     double NumVers = 1.1;

     SvcProps = MainFrame.GetServiceProperties(Service);
     Version = MainFrame.GetServiceProperty(SvcProps, "WfsVersion");
     Srs = MainFrame.GetServiceProperty(SvcProps, "WfsCrs");
     // "EPSG:25832" becomes "urn:ogc:def:crs:EPSG::25832".
     if(Srs.startsWith("EPSG:")) Srs = WfsUrn+Srs.replace(":","::");
     try{
       // Only the first three characters are parsed, so "2.0.0" gives 2.0. A version that is too
       // short or not numeric keeps 1.1.
       NumVers = Double.parseDouble(Version.substring(0, 3));
     }
     catch(Throwable e){ };
     boolean UseFesFilter = false;
     if((Prop = MainFrame.GetServiceProperty(SvcProps, "WfsFesFilter")).length() > 0)
     {
       UseFesFilter = Prop.compareToIgnoreCase("true") == 0;
     }
     Type = MapWfsType(Service, TypeName, Version);
     if(Type != null)
     { int SplitIdx;
       Space = Type.TargetSpace;
       GeomName = Type.GeometryField;
       // "xmlns:abc=..." gives the prefix "abc:". The check on index > 6 needs a prefix of at
       // least one character.
       if(Space.startsWith("xmlns:") && (SplitIdx = Space.indexOf('=')) > 6)
       { Pre = Space.substring(6,SplitIdx)+":";
         Space += " ";
       }
     }
       if(FldName.charAt(0) == '#')
         FldName = FldName.substring(1);
     WfsQuery = "<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>"+Pre+FldName+"</ogc:PropertyName><ogc:Literal>"+UID+"</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter>";
    if(UseFesFilter)
    {
      Prop = "wfs:";
      // PropertyName must be replaced before the generic tag rename. Otherwise it would become
      // fes:PropertyName instead of fes:ValueReference.
      WfsQuery = WfsQuery.replace("ogc:PropertyName>", "fes:ValueReference>");
      WfsQuery = WfsQuery.replace("<ogc:", "<fes:");
      WfsQuery = WfsQuery.replace("</ogc:", "</fes:");
    }
    else
      Prop = "ogc:";
    Xml =
     "<wfs:GetFeature xmlns:ogc=\"http://www.opengis.net/ogc\" "+
     (UseFesFilter ? "xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\" xmlns:fes=\"http://www.opengis.net/fes/2.0\" " : "xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" " )+
     Space+"version=\""+Version+"\" service=\"WFS\">"+
     "<wfs:Query "+
     (NumVers < 2 ? "typeName=\""+TypeName : "typeNames=\""+TypeName)+
     "\" srsName=\""+Srs+"\"><"+Prop+"PropertyName>"+Pre+GeomName+"</"+Prop+"PropertyName>"+
     WfsQuery+
     "</wfs:Query></wfs:GetFeature>";
     if(MainFrame.IsDiagMode()) System.out.println("MapOgcGeo XML="+Xml);
     return Xml;
   }
}
