package ValdeTo;
import java.awt.Toolkit;
import java.awt.print.Printable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stopthread.StopThread;

  public class CCtrlImage extends JComponent implements Printable, IExternModule {

    private CMainFrame MainFrame = null;

    private Hashtable WfsTypes = null;

    private Timer InfoTimer = null;
    private CFeatureQueryThread DatThread = null;
    private QueryRecordCounter QueryCounter = null;
    private int InfoWarnCnt = 0;
    private String WfsUrn = "urn:ogc:def:crs:";
    private double MinZoomIn = 0.001;

    /**
     * Cached DescribeFeatureType result. GeometryField stays "NoGeom" when no gml: typed element
     * exists.
     */
    class TypeInfo {
      String TargetSpace;
      String GeometryField;
      String[] Fields;
      TypeInfo() {
        TargetSpace = "";
        GeometryField = "NoGeom";
        Fields = null;
      }
    }
    
    // ##############################################################################################
    // ArcGIS Service functions
    // ##############################################################################################

    private String MapArstInfo(String Service, String LayerID, String Query, CRect GeoRect, int MaxCount) {
      boolean ForceGeometry = true;
      String Arst = "";
      String Area = "";
      String ModFilter = "";
      String UTF8Query = "";

      if (GeoRect != null) {
        String minx = String.valueOf(GeoRect.Pt1X);
        String maxx = String.valueOf(GeoRect.Pt2X);
        // Swaps so the min values come first. Area serves as temporary storage until its real
        // value is set below.
        if (GeoRect.Pt1X > GeoRect.Pt2X) {
          Area = minx;
          minx = maxx;
          maxx = Area; }
        String miny = String.valueOf(GeoRect.Pt1Y);
        String maxy = String.valueOf(GeoRect.Pt2Y);
        if (GeoRect.Pt1Y > GeoRect.Pt2Y) {
          Area = miny;
          miny = maxy;
          maxy = Area; }
        // A box with zero width or height is sent as a point at its min corner.
        if ((GeoRect.Pt1X == GeoRect.Pt2X) ||
            (GeoRect.Pt1Y == GeoRect.Pt2Y))
          Area = "spatialRel=esriSpatialRelIntersects&geometryType=esriGeometryPoint&geometry=" +
                 minx + ',' + miny;
        else
          Area = "spatialRel=esriSpatialRelIntersects&geometryType=esriGeometryEnvelope&geometry=" +
                 minx + ',' + miny + ',' + maxx + ',' + maxy;
        }

      if (Query == null) Query = "";

      IExternModule FilterModule = MainFrame.GetFilterModule(Service);
      if (FilterModule != null)
        try {ModFilter = FilterModule.getFilter(2, Service, LayerID, GeoRect);} catch (Exception ex) {ex.printStackTrace();}
      if ((ModFilter != null) && (ModFilter.length() > 0)) {
        // Wrapping keeps the module filter grouped when it is combined with "and".
        if (!ModFilter.startsWith("(") || !ModFilter.endsWith(")")) ModFilter = '(' + ModFilter + ')';
        if (Query.length() == 0) Query = ModFilter; else
          Query = "((" + Query + ") and " + ModFilter + ')';
        }
      // The leading & is needed only when the spatial part precedes the where clause.
      if (Query.length() > 0)
        UTF8Query = (Area.length() > 0) ? "&where=" + MainFrame.Utf8EncodeUrl(Query) : "where=" + MainFrame.Utf8EncodeUrl(Query);

      if (MainFrame.GetServiceProperty(Service, "AlphaGeometry").compareToIgnoreCase("off") == 0)
        ForceGeometry = false;

      int EPSG = MainFrame.GetInternEPSG();
      // Example: layer 3, EPSG 25832, box (10,20)-(30,40) gives
      // "/3/query?spatialRel=...&geometry=10.0,20.0,30.0,40.0&inSR=25832&outSR=25832&returnGeometry=true&outFields=*&f=pjson".
      Arst = '/' + LayerID + "/query?" + Area + UTF8Query + "&inSR=" + EPSG + "&outSR=" + EPSG +
             "&returnGeometry=" + ForceGeometry + "&outFields=*&f=pjson";

      if (MainFrame.IsDiagMode())
        System.out.println("MapArstInfo URI=" + Arst);

      return Arst;
    }


    // ##############################################################################################
    // OGC WFS Service functions
    // ##############################################################################################

    private TypeInfo MapWfsType(String Service, String TypeName, String Version) {
      // Results are cached under "Service:TypeName". Failures are not cached and are requested
      // again next time. Any exception, such as an element without a name attribute, yields null.
      try {
        TypeInfo Type;
        String Space = "";
        String FieldsKey = Service + ':' + TypeName;
        Object TypeObj = WfsTypes.get(FieldsKey);
        if (TypeObj != null) return (TypeInfo)TypeObj;

        String FieldsReq = "version=" + Version + "&service=wfs&request=DescribeFeatureType&TypeName=" + TypeName;
        InputStream InStream = GeoAlphaData(Service, FieldsReq, null);
        Document DomDoc = MainFrame.Xml2Dom(InStream);
        InStream.close();
        if (DomDoc == null) return null;

        NodeList Items;
        Node T, N, P;
        Node Sequence = null;
        String NodeName;
        int Cnt, i, NameSplit;

        NodeName = DomDoc.getDocumentElement().getNodeName();     //'xs:schema'
        // The prefix keeps its colon: "xs:schema" gives "xs:", and an unprefixed root gives "".
        if ((NameSplit = NodeName.indexOf(':')) > 0) Space = NodeName.substring(0, NameSplit + 1);

        // complexType
        Items = DomDoc.getElementsByTagName(Space + "complexType");
        // Only a schema with exactly one complexType is accepted. Its name must be the layer name
        // without prefix plus "Type" or "FeatureType", e.g. "app:roads" needs "roadsType".
        if (Items.getLength() == 1) {
          String LayerName = TypeName;
          if ((NameSplit = LayerName.indexOf(':')) > 0) LayerName = LayerName.substring(NameSplit + 1);
          P = Items.item(0);
          NodeName = P.getAttributes().getNamedItem("name").getNodeValue();
          if ((NodeName.compareTo(LayerName + "Type") == 0) ||
              (NodeName.compareTo(LayerName + "FeatureType") == 0)) {
            // sequence
            Items = ((Element)P).getElementsByTagName(Space + "sequence");
            if (Items.getLength() == 1) Sequence = Items.item(0);
            }
          }

        if (Sequence == null) {
          System.err.println("Sequence for " + TypeName + " not found!");
          return null;
          }

        Type = new TypeInfo();

        P = DomDoc.getDocumentElement();
        // targetNamespace
        if (P.getNodeName().endsWith("schema") &&
            ((N = P.getAttributes().getNamedItem("targetNamespace")) != null)) {
          String TargetSpace = N.getNodeValue();

          // This looks for the namespace attribute whose value equals targetNamespace, giving e.g.
          // xmlns:app="<uri>" for use in the request root.
          if (TargetSpace.length() > 0) {
           NamedNodeMap NodeMap = P.getAttributes();
           for (i = 0, Cnt = NodeMap.getLength(); i < Cnt; i++) {
            P = NodeMap.item(i);
            if (TargetSpace.compareTo(P.getNodeValue()) == 0) {
             NodeName = P.getNodeName();
             if (NodeName.compareTo("targetNamespace") != 0) {
              Type.TargetSpace = NodeName + "=\"" + TargetSpace + '\"';
              break;
              }
             }
            }
           }
          }

        // Feldliste einlesen
        ArrayList Fields = new ArrayList();
        Items = Sequence.getChildNodes();

        for (i = 0, Cnt = Items.getLength(); i < Cnt; i++) {
          N = Items.item(i);
          if (N.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap Attribs = N.getAttributes();
            if (Attribs != null) {
              NodeName = Attribs.getNamedItem("name").getNodeValue();
              // The last element with a gml: type becomes the geometry field. All elements,
              // including geometry, stay in Fields.
              if (((T = Attribs.getNamedItem("type")) != null) &&
                  (T.getNodeValue().startsWith("gml:")))
                Type.GeometryField = NodeName;
              Fields.add(NodeName);
              }
            }
          }

        //Liste der Attributfelder des WFS-FeatureType
        Type.Fields = (String[])Fields.toArray(new String[Fields.size()]);
        //Typenliste merken für weitere Filterabfragen
        WfsTypes.put(FieldsKey, Type);
        return Type;
        } catch (Throwable e) {e.printStackTrace();}

      return null;
    }

    private String MapOgcInfo(String Service, String TypeName, String Query, CRect GeoRect, int MaxCount) {
      boolean UseFesFilter = false;
      boolean ForceGeometry = true;
      boolean FlipAxis = true;
      int WfsEPSG = 0;
      int InternEPSG = 0;
      int QueryParts = 0;
      String Pre = "";
      String Space = "";
      String ShapeName = "NoGeom";
      String Xml = "";
      String Max = "";
      String Fields = "";
      String Area = "";
      String ModFilter = "";
      String WfsQuery = "";
      String Prop;

      // Initial WFS parameters from property list
      Properties SvcProps = MainFrame.GetServiceProperties(Service);
      String Version = MainFrame.GetServiceProperty(SvcProps, "WfsVersion");
      String Srs = MainFrame.GetServiceProperty(SvcProps, "WfsCrs");
      // "EPSG:25832" gives WfsEPSG 25832 and Srs "urn:ogc:def:crs:EPSG::25832". A non-numeric code
      // leaves WfsEPSG 0, which disables the box transformation.
      if (Srs.startsWith("EPSG:")) {
        try {WfsEPSG = Integer.parseInt(Srs.substring(5));} catch (Throwable e) {}
        Srs = WfsUrn + Srs.replace(":", "::");
        }

      double NumVers = 1.1;
      // Only the first three characters count, so "2.0.0" gives 2.0. A short or non-numeric
      // version keeps 1.1.
      try {NumVers = Double.parseDouble(Version.substring(0, 3));} catch (Throwable e) {}

      // FesFilter
      if ((Prop = MainFrame.GetServiceProperty(SvcProps, "WfsFesFilter")).length() > 0)
        UseFesFilter = (Prop.compareToIgnoreCase("true") == 0);

      // Flip Axis
      if ((Prop = MainFrame.GetServiceProperty(SvcProps, "WfsFlipAxis")).length() > 0)
        FlipAxis = (Prop.compareToIgnoreCase("true") == 0);
      else if ((Prop = MainFrame.GetServiceProperty(SvcProps, "OGC_WfsFlipAxis")).length() > 0)
        FlipAxis = (Prop.compareToIgnoreCase("on") == 0);

      // Get feature type schema info
      TypeInfo Type = MapWfsType(Service, TypeName, Version);
      if (Type != null) {
        String Text = "ogc:";
        // Up to version 1.0 no prefix and no namespace declaration are used, so property names go
        // out unprefixed.
        if (NumVers > 1.0) {
          if (UseFesFilter) Text = "wfs:";

          // Get correct prefix
          Space = Type.TargetSpace;
          int SplitIdx;
          // The index must exceed 6 so a non-empty prefix follows "xmlns:". The trailing space
          // separates the declaration from the version attribute in the root tag.
          if (Space.startsWith("xmlns:") && ((SplitIdx = Space.indexOf('=')) > 6)) {
            Pre = Space.substring(6, SplitIdx) + ':';
            Space += " ";
            }
          }

        // Check GeometryField for Service
        if (MainFrame.GetServiceProperty(Service, "AlphaGeometry").compareToIgnoreCase("off") == 0)
          ForceGeometry = false;

        if (Type.Fields != null) { //Felder verarbeiten
          // If no schema was read, ShapeName stays "NoGeom".
          ShapeName = Pre + Type.GeometryField; //Geometrie wird gesondert behandelt

          for (int i = 0, Cnt = Type.Fields.length; i < Cnt; i++) {
            String Name;
            // The geometry field is requested only when AlphaGeometry is not off.
            if (((Name = Type.Fields[i]).compareTo(Type.GeometryField) != 0) || ForceGeometry) {
              Name = MainFrame.Utf8EncodeStr(Pre + Name);
              Fields += "<" + Text + "PropertyName>" + Name + "</" + Text + "PropertyName>";
            }
          }
        }
      }

      // Build Area and apply filter
      CRect WfsBox;
      if (GeoRect != null) {
        GeoRect.Normalize();
        String Text = "";
        // A copy is padded and transformed, so GeoRect as passed to the filter module keeps its
        // size.
        WfsBox = new CRect(GeoRect.Pt1X, GeoRect.Pt1Y, GeoRect.Pt2X, GeoRect.Pt2Y);
        // Höhe und Breite dürfen nicht Null sein!
        if (WfsBox.Pt1X == WfsBox.Pt2X) {WfsBox.Pt1X -= MinZoomIn; WfsBox.Pt2X += MinZoomIn;}
        if (WfsBox.Pt1Y == WfsBox.Pt2Y) {WfsBox.Pt1Y -= MinZoomIn; WfsBox.Pt2Y += MinZoomIn;}

        InternEPSG = MainFrame.GetInternEPSG();
        // Transformation runs only when the WFS CRS number was parsed and differs from the
        // internal one. The four corners are transformed and their bbox replaces WfsBox.
        if ((WfsEPSG > 0) && (WfsEPSG != InternEPSG)) {
          // Zu transformierende Box
          CGeoShape WfsShape = new CGeoShape(InternEPSG);
          WfsShape.Add(new CPoint(WfsBox.Pt1X, WfsBox.Pt1Y));
          WfsShape.Add(new CPoint(WfsBox.Pt1X, WfsBox.Pt2Y));
          WfsShape.Add(new CPoint(WfsBox.Pt2X, WfsBox.Pt2Y));
          WfsShape.Add(new CPoint(WfsBox.Pt2X, WfsBox.Pt1Y));
          WfsShape = MainFrame.TransformCRS(WfsShape, WfsEPSG, true);
          WfsBox = WfsShape.BBox;

          // Polygon mode needs BoxProject=true and is never used for the internal UTM32 to 25832
          // pair.
          if (((InternEPSG != CGeoTrans.BaseUTM32) || (WfsEPSG != 25832)) &&
              ((Prop = MainFrame.GetServiceProperty(SvcProps, "BoxProject")).length() > 0) &&
              (Prop.compareToIgnoreCase("true") == 0)) {
            // Zu transformierende Polygon Punkte
            WfsShape.Add((CPoint)WfsShape.Points.get(0));
            CPoint[] Box = (CPoint[])WfsShape.Points.toArray(new CPoint[0]);
          // A polygon is used only when the transformed corners are no longer axis aligned.
          // Otherwise Text stays empty and an Envelope of the transformed bbox is sent. The
          // polygon is always written in flipped (Y X) order.
          if ((Box[0].PosX != Box[1].PosX) ||
              (Box[2].PosX != Box[3].PosX) ||
              (Box[0].PosY != Box[3].PosY) ||
              (Box[2].PosY != Box[1].PosY))
            for (int i = 0; i < WfsShape.Points.size(); i++)
              if (FlipAxis)
                Text += ((Text.length() > 0) ? " " : "") + String.valueOf(Box[i].PosY) +
                               " "               + String.valueOf(Box[i].PosX);
              else
                Text += ((Text.length() > 0) ? " " : "") + String.valueOf(Box[i].PosX) +
                               " "               + String.valueOf(Box[i].PosY);
            }
        }

        // Below 1.1 a gml:Box with comma-joined pairs is sent. Otherwise the polygon is used if
        // one was built, else an Envelope.
        if (NumVers < 1.1)
          Text = "<gml:Box srsName=\"" + Srs + "\"><gml:coordinates>" +
            (FlipAxis ? String.valueOf(WfsBox.Pt1Y) + ',' + String.valueOf(WfsBox.Pt1X) +
                  ' ' + String.valueOf(WfsBox.Pt2Y) + ',' + String.valueOf(WfsBox.Pt2X) :
                        String.valueOf(WfsBox.Pt1X) + ',' + String.valueOf(WfsBox.Pt1Y) +
                  ' ' + String.valueOf(WfsBox.Pt2X) + ',' + String.valueOf(WfsBox.Pt2Y)) +
                 "</gml:coordinates></gml:Box>";
        else if (Text.length() > 0)
          Text = "<gml:Polygon srsName=\"" + Srs + "\"><gml:exterior><gml:LinearRing><gml:posList>" +
                 Text + "</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>";
        else
          Text = "<gml:Envelope srsName=\""+ Srs + "\"><gml:lowerCorner>" +
                 (FlipAxis ? String.valueOf(WfsBox.Pt1Y)+' '+String.valueOf(WfsBox.Pt1X) :
                    String.valueOf(WfsBox.Pt1X)+' '+String.valueOf(WfsBox.Pt1Y)) +
                 "</gml:lowerCorner><gml:upperCorner>" +
                 (FlipAxis ? String.valueOf(WfsBox.Pt2Y)+' '+String.valueOf(WfsBox.Pt2X) :
                    String.valueOf(WfsBox.Pt2X)+' '+String.valueOf(WfsBox.Pt2Y)) +
                 "</gml:upperCorner></gml:Envelope>";

        // Fertiges Query
        Area = "<ogc:Intersects><ogc:PropertyName>" + ShapeName + "</ogc:PropertyName>" + Text + "</ogc:Intersects>";
        }

      if (Query == null) Query = "";
      // QueryParts counts the filter pieces, and ogc:And wraps them only when there are two or
      // more.
      if (Query.length() > 0) QueryParts++;
      if (Area.length() > 0) {
        Query += Area;
        QueryParts++;
        }
      IExternModule FilterModule = MainFrame.GetFilterModule(Service);
      if (FilterModule != null)
        try {ModFilter = FilterModule.getFilter(2, Service, TypeName, GeoRect);} catch (Exception ex) {ex.printStackTrace();}
      if (ModFilter != null && ModFilter.length() > 0) {
        Query += SqlFilterToOgc(Pre, ModFilter);
        QueryParts++;
        }
      if (QueryParts > 0) {
        if (QueryParts > 1) Query = "<ogc:And>" + Query + "</ogc:And>";
        WfsQuery = "<ogc:Filter>" + Query + "</ogc:Filter>";
        }

      // PropertyName must be renamed before the general prefix swap, otherwise it would end up as
      // fes:PropertyName. The pattern matches both opening and closing tags.
      if (UseFesFilter) {
        WfsQuery = WfsQuery.replace("ogc:PropertyName>", "fes:ValueReference>");
        WfsQuery = WfsQuery.replace("<ogc:", "<fes:");
        WfsQuery = WfsQuery.replace("</ogc:", "</fes:");
        }

      // A negative MaxCount sends no limit. Versions below 2.0 use maxFeatures, later ones use
      // count.
      if (MaxCount >= 0)
        Max = ((NumVers < 2.0) ? " maxFeatures=\"" : " count=\"") + MaxCount + "\"";

      Xml = "<wfs:GetFeature xmlns:ogc=\"http://www.opengis.net/ogc\" " +
            ((UseFesFilter) ? "xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\" " +
                              "xmlns:fes=\"http://www.opengis.net/fes/2.0\" " :
                              "xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" ") +
            Space + "version=\"" + Version + "\" service=\"WFS\"" +
            Max + ">" +
            "<wfs:Query " + ((NumVers < 2.0) ? "typeName=\"" + TypeName : "typeNames=\"" + TypeName) +
            "\" srsName=\"" + Srs + "\">" +
            Fields + WfsQuery + "</wfs:Query></wfs:GetFeature>";

      if (MainFrame.IsDiagMode())
        System.out.println("MapOgcInfo XML="+Xml);

      return Xml;
    }


    // ##################
    // Feature queries

    protected int AddQueryData(Object[][] Data, ModFeatureInfo Info) {
      int AddCount = 0;
      // Query threads report here, so counter read, limit check and add run under one lock.
      synchronized (QueryCounter) {
        int RowCount = QueryCounter.GetCounter();
        int MaxCount = QueryCounter.QueryCountMax;
        // A batch at least as large as the layer's own record limit was probably cut off by the
        // server, so that layer's counter is marked incomplete.
        if ((Info.MaxRecordCount >= 0) && (Info.RecordCounter != null) && (Data.length >= Info.MaxRecordCount))
          Info.RecordCounter.SetIncomplete();

        // One row beyond MaxCount is let through so EndFeatureQuery can report "mehr als".
        // Example: max 100, 95 counted, batch of 10 gives AddCount 6, total 101.
        if (RowCount + Data.length <= MaxCount) AddCount = Data.length;
        else if (1 + MaxCount - RowCount > 0) AddCount = 1 + MaxCount - RowCount;

        if (AddCount > 0) {
          // ModifyFeatures may return a different count, and only its result is added to the
          // counter.
          AddCount = MainFrame.ModifyFeatures(Data, AddCount, Info.ResultMode);
          if (RowCount + AddCount >= MaxCount) QueryCounter.SetIncomplete();
          QueryCounter.AddValue(AddCount);
          }
      }
      return AddCount;
    }

    protected void StartFeatureQuery(TreeLayerInfo QueryLayers, CRect SearchRect, String SearchText, int ResultMode) {
      // Only one query may run at a time. InfoWarnCnt 0 turns off the layer-count warning, and the
      // query proceeds only when MessageBox returns 0.
      if (DatThread != null) {
        Toolkit.getDefaultToolkit().beep();
        System.out.println("StartFeatureQuery: Vorherige Abfrage läuft noch.");
        return;
        }
      else if (InfoWarnCnt > 0) {
        int AllLayerCount = (QueryLayers != null) ? QueryLayers.QueryLayerCount : MainFrame.GetVisibleLayers().QueryLayerCount;
        if (AllLayerCount < InfoWarnCnt)
          StartFeatureThread(QueryLayers, SearchRect, SearchText, ResultMode);
        else if (MainFrame.MessageBox("Die Anzahl der abzufragenden Informationsebenen beträgt "+AllLayerCount+".\n"+
                                      "\nDie Abfragedauer steigt stark mit der Anzahl\nder Ebenen an."+
                                      "\nDurch Verminderung der sichtbaren Ebenen\nwird diese Zeitdauer deutlich verkürzt."+
                                      "\n\nWollen Sie die Abfrage dennoch durchführen?",
                                      3, 0) == 0)
          StartFeatureThread(QueryLayers, SearchRect, SearchText, ResultMode);
        }
      else
        StartFeatureThread(QueryLayers, SearchRect, SearchText, ResultMode);
    }

    private void EndFeatureQuery(QueryRecordCounter RecordCounter, int ResultMode, boolean VisibleInfoLayers, boolean Envelope) {
      InfoTimer.stop();
      int RowCount = RecordCounter.GetCounter();
      String MsgText = "Suche abgeschlossen, ";
      String MaxCount = "";
      String Note = Envelope ? "Erzeugen Sie ein kleineres Auswahlrechteck"
                             : "Verfeinern Sie das Suchkriterium";
      // A count above the maximum comes from the extra row let through by AddQueryData.
      if (RowCount > RecordCounter.QueryCountMax) MsgText += "mehr als " + RecordCounter.QueryCountMax;
      else if (RowCount < 1)                      MsgText += "keine";
      else                                        MsgText += RowCount;

      // ResultMode 2 adds to earlier results, so the wording uses the German singular or plural of
      // "additional".
      if (ResultMode == 2) {
        if (RowCount < 1)      MsgText += " zusätzlichen";
        else if (RowCount > 1) MsgText += " zusätzliche";
        else                   MsgText += " zusätzlicher";
        }
      MsgText += " Treffer";

      MainFrame.SetStatusbarText(MsgText, 3);
      if (RowCount > RecordCounter.QueryCountMax) MaxCount = String.valueOf(RecordCounter.QueryCountMax) + ' ';

      if (RecordCounter.IsIncomplete() || (MaxCount.length() > 0)) {
        MainFrame.SetFeatureState(1);
        MainFrame.MessageBox("Die Liste der angezeigten Grafikobjekte ist unvollständig, weil\n" +
                           "mehr als die erlaubte Anzahl von "+MaxCount+"Objekten gefunden wurde.\n" +
                           "\nHinweis: "+Note+" oder reduzieren\n" +
                           "                 Sie die Anzahl der sichtbaren thematischen Ebenen.");
        }
      else {
        MainFrame.SetFeatureState(0);
        if (VisibleInfoLayers && (RowCount < 1) && (ResultMode != 2))
          MainFrame.MessageBox("Die Abfrage hat keine Treffer ergeben.");
        }
      if (RowCount > 0) MainFrame.GetAlbFlurIDs();

      // Clearing DatThread allows the next query to start.
      DatThread = null;
      UpdateCursor(MainFrame.GetActiveTool());
      UpdateView();
    }

    protected void StartFeatureThread(TreeLayerInfo QueryLayers, CRect SearchRect, String SearchText, int ResultMode) {
      // DatThread is set at once so a second request is rejected before the thread actually starts
      // on the event thread.
      DatThread = new CFeatureQueryThread(this, QueryLayers, SearchRect, SearchText, ResultMode);
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {DatThread.start();}
        } );
    }

    protected void StopFeatureThread() {
      if (DatThread != null) {
        InfoTimer.stop();

        // This clears the state directly, without the hit messages of EndFeatureQuery.
        new StopThread(DatThread);
        DatThread = null;
        MainFrame.SetFeatureState(0);
        UpdateCursor(MainFrame.GetActiveTool());
        UpdateView();
        }
    }
  }
