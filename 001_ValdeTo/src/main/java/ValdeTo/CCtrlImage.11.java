package ValdeTo;
import java.awt.Point;
import java.awt.Shape;
import java.awt.print.Printable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CCtrlImage extends JComponent implements Printable, IExternModule
{
    private CMainFrame MainFrame    = null;

    //Xml:<posList>289777.9 5341630.7 289824.6 5341847.1 290228.0 5341759.2 290201.7 5341524.2 289777.9 5341630.7</>
    //Xml:<coordinates>289777.9,5341630.7 289824.6,5341847.1 290228.0,5341759.2 290201.7,5341524.2 289777.9,5341630.7</>
    //Zeichen:  Leerzeichen
    private double[][] GetGmlPosList(Node nodGml,  CRect bBox, boolean FlipAxis, double MapID)
    {
        // Reads the coordinate list below the given geometry element and returns {X values, Y
        // values}, with MapID added to X. It returns null when no pair was read or the counts
        // differ. When bBox is given it receives the minimum and maximum of the returned axes.
        // Example with MapID 0: "289777.9,5341630.7 289824.6,5341847.1" gives X {289777.9,
        // 289824.6} and Y {5341630.7, 5341847.1}.
        double[][] aList = null;
        ArrayList<String> x = new ArrayList(), y = new ArrayList();                                 //Posisionsliste, X- und Y-wert

        double lx = 0, ly = 0;
        String Coords = null;
        String DataList = null;

        // The first child may be a whitespace text node. Only one such node is skipped, so the
        // next sibling must be the list element.
        nodGml = nodGml.getFirstChild();                                                    //Knoten warscheinlich gml:posList oder gml:coordinates
        if(nodGml.getNodeType() != Node.ELEMENT_NODE) nodGml = nodGml.getNextSibling();

        String Name = nodGml.getNodeName();

        // MapID is an offset added to every easting. With FlipAxis the file gives the northing
        // first, so the offset goes on the second value of each pair, which becomes aList[0] after
        // the swap below.
        if(FlipAxis) ly = MapID;
        else         lx = MapID;

        if(Name.compareTo("gml:posList") == 0)
        {
            DataList = nodGml.getTextContent() + " ";
            boolean IsX = true;
            int idx1 = (DataList.charAt(0) == ' ') ? 1 : 0;
            // Tokens alternate: the first goes to x, the second to y, and so on. The loop stops at
            // the end of the text or at the first doubled space, because indexOf then returns idx1
            // itself or -1. The space appended above lets the last token be read. An odd token
            // count leaves x one longer than y, and the method then returns null.
            for(int idx2; (idx2 = DataList.indexOf(' ', idx1)) > idx1; idx1 = idx2 + 1)  //sucht nach Leerzeichen und liest den Wert davor
                if(IsX = !IsX) y.add(DataList.substring(idx1, idx2));                   //kurz wechseln
                else           x.add(DataList.substring(idx1, idx2));
        }
        if(Name.compareTo("gml:coordinates") == 0)
        {
            Coords = nodGml.getTextContent() + " ";
            int idx1 = (Coords.charAt(0) == ' ') ? 1 : 0;
            for(int idx2; (idx2 = Coords.indexOf(' ', idx1)) > idx1; idx1 = idx2 + 1)  //sucht nach Leerzeichen und liest den Wert davor
            {
                String DataPos = Coords.substring(idx1, idx2);
                int idx3;
                // A pair without a comma, or one starting with a comma, is skipped. Any text after
                // the first comma becomes the Y value.
                if((idx3 = DataPos.indexOf(',')) > 0)
                {
                    x.add(DataPos.substring(0, idx3));
                    idx3++;
                    y.add(DataPos.substring(idx3));
                }
            }
        }

        int Len = x.size();
        if((Len > 0) && (Len == y.size()))
        {
            double[] PosX = new double[Len];                                                //neues Feld mit Positionen (X) der länge
            double[] PosY = new double[Len];                                                //neues Feld mit Positionen (y) der länge
            if(bBox != null)                                                                //rahmen bestimmen
            {
                // The maximum starts at -Double.MAX_VALUE, not Double.MIN_VALUE, since the latter
                // is the smallest positive double and would not work for negative coordinates.
                double Min1 = Double.MAX_VALUE, Min2 = Min1, Max1 = -Double.MAX_VALUE, Max2 = Max1;
                for(int idx = 0; idx < Len; idx++)
                {
                    double Pos = Double.parseDouble(x.get(idx)) + lx;
                    if(Pos < Min1) Min1 = Pos;
                    if(Pos > Max1) Max1 = Pos;
                    PosX[idx] = Pos;

                    Pos = Double.parseDouble(y.get(idx)) + ly;
                    if(Pos < Min2) Min2 = Pos;
                    if(Pos > Max2) Max2 = Pos;
                    PosY[idx] = Pos;
                }
                // Min1/Max1 come from x and Min2/Max2 from y, so with FlipAxis they are swapped to
                // match the axes of the returned arrays.
                if(FlipAxis)
                {
                    bBox.Pt1X = Min2;
                    bBox.Pt1Y = Min1;
                    bBox.Pt2X = Max2;
                    bBox.Pt2Y = Max1;
                }else
                {
                    bBox.Pt1X = Min1;
                    bBox.Pt1Y = Min2;
                    bBox.Pt2X = Max1;
                    bBox.Pt2Y = Max2;
                }
            }
            else                                                                            //ohne rahmen
                for(int idx = 0; idx < Len; idx++)
                {
                    PosX[idx] = Double.parseDouble(x.get(idx)) + lx;
                    PosY[idx] = Double.parseDouble(y.get(idx)) + ly;
                }
            aList = new double[2][0];                                                       //neues Feld für X- und Y-wert
            if(FlipAxis)                                                                    //X und Y Achse muss vogetauscht werden
            {
                aList[0] = PosY;                                                            //kommt auf erste Stelle
                aList[1] = PosX;                                                            //kommt auf zweite Stelle
            }else                                                                           //X und Y Achse ok
            {
                aList[0] = PosX;                                                            // kommt auf erste Stelle
                aList[1] = PosY;                                                            //kommt auf zweite Stelle
            }
        }
        return aList;
    }

    /**
     * Builds one CPolygon from a gml:Polygon. The first element child is taken as the outer ring
     * and all further ones as holes. The polygon is added only when the outer ring yields
     * coordinates. Expects at least one element child.
     */
    private void ReadGmlPolygon(CGeoShape GeoShape, Node GmlNode, boolean FlipAxis)
    {
        CRect[] iBBoxes = null;
        double[] ExternX = null;
        double[] ExternY = null;
        double[][] InternX = null;
        double[][] InternY = null;

        Node Node = GmlNode;
        NodeList ChildList = GmlNode.getChildNodes();
        Vector Rings = new Vector(ChildList.getLength());
        int Len = ChildList.getLength();
        for(int chd = 0; chd < Len; chd++)
        {
            Node = ChildList.item(chd);
            if(Node.getNodeType() == Node.ELEMENT_NODE) Rings.add(Node);
        }

                                                                                                             //erster Ring
        Node = (Node)Rings.get(0);
        // A ring wrapper is stepped into to reach the LinearRing. Any other first child is passed
        // on as the ring itself.
        String Name = Node.getNodeName();
        if((Name.compareTo("gml:exterior")) == 0 || (Name.compareTo("gml:outerBoundaryIs") == 0))           //äußerer Ring
            Node = Node.getFirstChild();                                                          //Knoten warscheinlich gml:LinearRing
        if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();

        CRect bBox = new CRect();
        double[][] aList;
                                                                                                             //Positionsliste suchen
        if((aList = GetGmlPosList(Node, bBox, FlipAxis, GeoShape.MapID)) != null)
        {
            ExternX = aList[0];                                                                //außenform X-position
            ExternY = aList[1];                                                                //außenform y-position

            int ChdCount = Rings.size() - 1;
            if(ChdCount > 0)                                                                                 //Anzahl Ringe ohne Erster
            {
                // A hole slot whose child is not interior or innerBoundaryIs keeps a zero-length
                // coordinate array and a null box. A hole whose list fails keeps empty arrays but
                // a fresh CRect.
                iBBoxes = new CRect[ChdCount];
                InternX = new double[ChdCount][0];                                                           //Array für X-position der inneren
                InternY = new double[ChdCount][0];                                                           //Array für y-position der inneren
                for(int chd = 0; chd < ChdCount; chd++)                                                      //jeder restliche Ring
                {
                    Node = (Node)Rings.get(chd + 1);
                    Name = Node.getNodeName();
                    if((Name.compareTo("gml:interior")) == 0 || (Name.compareTo("gml:innerBoundaryIs") == 0))
                    {
                        Node = Node.getFirstChild();
                        if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();

                        if((aList = GetGmlPosList(Node, iBBoxes[chd] = new CRect(), FlipAxis, GeoShape.MapID)) != null)
                        {
                            InternX[chd] = aList[0];
                            InternY[chd] = aList[1];
                        }
                    }
                }
            }
            GeoShape.Add(new CPolygon(ExternX, ExternY, InternX, InternY, iBBoxes, bBox));

        }
    }

    /**
     * Adds the shapes of one geometry element to GeoShape. Polygons and lines take the MapID
     * offset through GetGmlPosList; points add it to X here.
     */
    private void ReadGmlGeo(CGeoShape GeoShape, Node GmlNode, boolean FlipAxis)
    {
        Node Node = GmlNode;
        String Name = Node.getNodeName();

        if(Node.getNodeType() != Node.ELEMENT_NODE) return;

        if(Name.compareTo("gml:Polygon") == 0)
        {
            ReadGmlPolygon(GeoShape, Node, FlipAxis);
        }
        if(Name.compareTo("gml:MultiSurface") == 0 || Name.compareTo("gml:MultiPolygon") == 0)
        {
            NodeList NodeList = Node.getChildNodes();
            int ChildLen = NodeList.getLength();
            for(int chd = 0; chd < ChildLen; chd++)
            {
                Node = NodeList.item(chd);
                Name = Node.getNodeName();
                if(Name.compareTo("gml:surfaceMember") == 0 || Name.compareTo("gml:polygonMember") == 0)
                {
                    Node = Node.getFirstChild();
                    if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();
                    String iName = Node.getNodeName();
                    if(iName.compareTo("gml:Polygon") == 0)
                        ReadGmlPolygon(GeoShape, Node, FlipAxis);
                }
                if(Name.compareTo("gml:surfaceMembers") == 0)
                {
                    NodeList SnippetList = Node.getChildNodes();
                    int SnippetListLen = SnippetList.getLength();
                    for(int nd = 0; nd < SnippetListLen; nd++)
                    {
                        Node = SnippetList.item(nd);
                        Name = Node.getNodeName();
                        if(Name.compareTo("gml:Polygon") == 0)
                            ReadGmlPolygon(GeoShape, Node, FlipAxis);
                    }
                }
            }
        }
        if(Name.compareTo("gml:MultiCurve") == 0 || Name.compareTo("gml:MultiLineString") == 0)
        {
            NodeList NodeList = Node.getChildNodes();
            int ChildLen = NodeList.getLength();
            for(int chd = 0; chd < ChildLen; chd++)
            {
                Node = NodeList.item(chd);
                Name = Node.getNodeName();

                if(Name.compareTo("gml:curveMember") == 0 || Name.compareTo("gml:lineStringMember") == 0)
                {
                    CRect bBox = new CRect();
                    double[][] aList;
                    // The member's first child is handed over as the curve element, and
                    // GetGmlPosList then looks inside it for the list.
                    if((aList = GetGmlPosList(Node.getFirstChild(), bBox, FlipAxis, GeoShape.MapID)) != null)
                        GeoShape.Add(new CLine(aList[0], aList[1], bBox));
                }
            }
        }
        if(Name.compareTo("gml:MultiPoint") == 0)
        {
            NodeList NodeList = Node.getChildNodes();
            int ChildLen = NodeList.getLength();
            for(int chd = 0; chd < ChildLen; chd++)
            {
                Node = NodeList.item(chd);
                Name = Node.getNodeName();
                if(Name.compareTo("gml:pointMember") == 0)
                {
                    Node = Node.getFirstChild();
                    if(Node.getNodeName().compareTo("gml:Point") == 0)
                    {
                        Node = Node.getFirstChild();
                        if(Node.getNodeName().compareTo("gml:pos") == 0)
                        {
                            String Property = Node.getTextContent().trim() + " ";

                            // With FlipAxis the file gives Y first, so X is read from token 1.
                            int XIdx = (FlipAxis) ? 1 : 0;
                            int YIdx = (FlipAxis) ? 0 : 1;

                            double Value = Double.parseDouble(MainFrame.GetTag(XIdx, Property, ' ')) + GeoShape.MapID;
                            double PosX = Value;
                            Value = Double.parseDouble(MainFrame.GetTag(YIdx, Property, ' '));
                            double PosY = Value;
                            GeoShape.Add(new CPoint(PosX, PosY));
                        }
                    }
                }
            }
        }
        if(Name.compareTo("gml:Point") == 0)
        {
            NodeList NodeList = Node.getChildNodes();
            // Only a Point whose single child node is pos or coordinates is read. Whitespace text
            // beside it raises the count, and the point is skipped. pos splits on a space,
            // coordinates on a comma.
            if(NodeList.getLength() == 1)
            {
                String Delim = "";
                Node = NodeList.item(0);
                Name = Node.getNodeName();
                if(Name.compareTo("gml:pos") == 0) Delim = " ";
                else if(Name.compareTo("gml:coordinates") == 0) Delim = ",";

                if(Delim.length() > 0)
                {
                    String Property = Node.getTextContent().trim() + Delim;
                    int XIdx = (FlipAxis) ? 1 : 0;
                    int YIdx = (FlipAxis) ? 0 : 1;

                    double Value = Double.parseDouble(MainFrame.GetTag(XIdx, Property, Delim.charAt(0))) + GeoShape.MapID;
                    double PosX = Value;
                    Value = Double.parseDouble(MainFrame.GetTag(YIdx, Property, Delim.charAt(0)));
                    double PosY = Value;
                    GeoShape.Add(new CPoint(PosX, PosY));
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    class TypeInfo
    {
        String TargetSpace;
        String GeometryField;
        String[] Fields;

        TypeInfo()
        {
            TargetSpace = "";
            GeometryField = "NoGeom";
            Fields = null;
        }
    }
    private Hashtable WfsTypes = null;

    private int InternEPSG = 0;

    protected String GetGeometryName(String ServiceLayerKey)
    {
        // An unknown key gives an empty name, so GeomName is then only the prefix.
        TypeInfo Type = (TypeInfo)WfsTypes.get(ServiceLayerKey);
        if(Type != null) return Type.GeometryField;
        return "";
    }

    private String WfsUrn = "urn:ogc:def:crs:";

    /**
     * Requests one feature from an OGC WFS service, parses the GML answer and returns its shapes
     * in the internal CRS. It returns null when there is none or any step throws. Error texts go
     * only to stderr.
     */
    protected final CGeoShape ReadGeoOgcStd(String GeoService, String LayerID, String FldName, String UID)
    {
        Document DomDoc = null;
        String ErrorText = null;
        String Property = "";
        CGeoShape GeoShape = null;

        try
        {
            InputStream InStream = GeoAlphaData(GeoService, "", MapOgcGeo(GeoService, LayerID, FldName, UID));

            DomDoc = MainFrame.Xml2Dom(InStream);
            InStream.close();

            if(DomDoc != null)
            {
                Node Node = DomDoc.getFirstChild();
                String NodeName = Node.getNodeName();

                // Exception reports may come with or without the ows prefix, and the same prefix
                // is then expected on the Exception child.
                if(NodeName.endsWith("ExceptionReport"))
                {
                    String prefix = (NodeName.startsWith("ows:") ? "ows:" : "");
                    ErrorText = "Der GeoService "+GeoService+" hat für die Ebene\n"+LayerID+"\neinen Fehler ohne Beschreibung zurückgegeben.";

                    Node = Node.getFirstChild();
                    if(Node != null)
                    {
                        if(Node.getNodeType() != Node.ELEMENT_NODE) Node = Node.getNextSibling();
                        if(Node.getNodeName().compareTo(prefix+"Exception")==0)
                            ErrorText = "Der GeoService "+GeoService+" hat für die Ebene\n"+LayerID+"\nfolgenden Fehler zurückgegeben:\n"+
                                Node.getAttributes().getNamedItem("exceptionCode").getNodeValue()+" => "+Node.getTextContent();
                    }
                }else
                if(NodeName.compareTo("wfs:FeatureCollection") == 0)
                {
                    NodeList NodeList = Node.getChildNodes();
                    int len = NodeList.getLength();
                    for(int cix = 0; cix < len; cix++)
                    {
                        Node Node2 = NodeList.item(cix);
                        if(Node2.getNodeType() != Node.ELEMENT_NODE) continue;
                        NodeName = Node2.getNodeName();
                        // Member elements are accepted with any namespace prefix, plus the plain
                        // gml:featureMember.
                        if(NodeName.compareTo("gml:featureMember") == 0 || NodeName.endsWith(":member") || NodeName.endsWith(":featureMember"))
                        {
                            Node = Node2.getFirstChild();
                            if(Node != null)
                            {
                                String NameSpace = "";
                                NodeName = Node.getNodeName();
                                int nsi = NodeName.indexOf(':');
                                // A first child without a colon is taken as whitespace text, and
                                // the next sibling is used as the feature.
                                if(nsi < 0)
                                {
                                    Node = Node.getNextSibling();
                                    NodeName = Node.getNodeName();
                                    nsi = NodeName.indexOf(':');
                                }
                                // nsi is -1 without a colon, so the prefix stays empty. Otherwise
                                // the prefix keeps the colon, e.g. "app:" plus "geom" gives
                                // "app:geom".
                                if(++nsi > 0) NameSpace = NodeName.substring(0, nsi);
                                String GeomName = NameSpace + GetGeometryName(GeoService+':'+LayerID);

                                // Axis order defaults to flipped. WfsFlipAxis is compared with
                                // "true", and only when it is empty is OGC_WfsFlipAxis compared
                                // with "on".
                                boolean FlipAxis = true;

                                if((Property=MainFrame.GetServiceProperty(GeoService, "WfsFlipAxis")).length() > 0) FlipAxis = Property.compareToIgnoreCase("true") == 0; else
                                if((Property=MainFrame.GetServiceProperty(GeoService, "OGC_WfsFlipAxis")).length() > 0) FlipAxis = Property.compareToIgnoreCase("on") == 0;

                                int WfsEPSG = 0;
                                // The code after the last colon is used, so "EPSG:25832" and
                                // "urn:ogc:def:crs:EPSG::25832" both give 25832. An unparsable
                                // value leaves 0.
                                if((Property=MainFrame.GetServiceProperty(GeoService, "WfsCrs")).length() > 0)
                                {
                                    try{ WfsEPSG=Integer.parseInt(Property.substring(Property.lastIndexOf(':')+1)); }catch(Throwable e){ }
                                }

                                // intern UTM32 und Dienst liefert EPSG:25832: Ostwert um die Zonenkennung 32000000 versetzen
                                CGeoShape Shapes = new CGeoShape(WfsEPSG);
                                // Here the offset replaces a transformation. The shapes are tagged
                                // with the internal CRS, so the TransformCRS call below is
                                // skipped. Example: easting 289777.9 becomes 32289777.9.
                                if(InternEPSG == CGeoTrans.BaseUTM32 && WfsEPSG == 25832)
                                {
                                    Shapes = new CGeoShape(InternEPSG);
                                    Shapes.MapID = 32000000;
                                }
                                NodeList Nodes = Node.getChildNodes();
                                for(int chd = 0; chd < Nodes.getLength(); chd++)
                                {
                                    Node = Nodes.item(chd);
                                    if(Node.getNodeName().compareTo(GeomName) == 0)
                                    {
                                        NodeList List2 = Node.getChildNodes();
                                        int ListLen = List2.getLength();
                                        for(int cnt = 0; cnt < ListLen; cnt++)
                                            ReadGmlGeo(Shapes, List2.item(cnt), FlipAxis);
                                        // The offset is cleared after the first matching geometry
                                        // property, so further matching properties of the same
                                        // feature are read without it.
                                        Shapes.MapID = 0;
                                    }
                                }
                                // Each feature builds its own shape set. A later non-empty feature
                                // replaces the earlier result, so the last one is returned.
                                if(!Shapes.IsEmpty() && Shapes.BBox != null)
                                {
                                    if(InternEPSG == CGeoTrans.BaseUTM32 && InternEPSG != Shapes.EPSG_CRS)
                                        GeoShape = MainFrame.TransformCRS(Shapes, InternEPSG, true);
                                    else GeoShape = Shapes;
                                }
                            }
                        }
                    }
                }
            }else ErrorText = "Der GeoService "+GeoService+" hat für\ndie Ebene "+LayerID+"\nkeine gültige Xml-Antwort zurückgegeben.";
        }catch(Throwable Oops)
        {
            Oops.printStackTrace();
            ErrorText = "Der GeoService "+GeoService+" hat für\ndie Ebene "+LayerID+"\nkeine gültige Xml-Antwort zurückgegeben.";
        }
        if(ErrorText != null)
        {
            System.err.println(ErrorText);
        }
        return GeoShape;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////

    private Element MakePosList(Document DomDoc, String Prefix, boolean FlipAxis, boolean InRing, double[] ListX, double[] ListY)
    {
        // Writes the pairs as one space-separated posList, Y first when FlipAxis is set, matching
        // the reading side. ListY must be at least as long as ListX. Example: X {1, 3} and Y {2,
        // 4} without flip give "1.0 2.0 3.0 4.0". Empty arrays give empty text.
        Element PosList = DomDoc.createElement(Prefix + "posList");
        StringBuilder Builder = new StringBuilder();
        if(FlipAxis)                                                                        //Y vor X schreiben
        {
            int Len = ListX.length;
            for(int idx = 0; idx < Len; idx++)
            {
                Builder.append(ListY[idx]);
                Builder.append(' ');
                Builder.append(ListX[idx]);
                Builder.append(' ');
            }
        }else
        {
            int Len = ListX.length;
            for(int idx = 0; idx < Len; idx++)
            {
                Builder.append(ListX[idx]);
                Builder.append(' ');
                Builder.append(ListY[idx]);
                Builder.append(' ');
            }
        }
        if(Builder.length() > 0) Builder.setLength(Builder.length() - 1);                  //letztes Leerzeichen entfernen
        PosList.setTextContent(Builder.toString());
        // Rings need a LinearRing around the list; lines take it bare.
        if(InRing)
        {
            Element Ring = DomDoc.createElement(Prefix + "LinearRing");
            Ring.appendChild(PosList);
            return Ring;
        }
        return PosList;
    }

    /**
     * Type 4 sets the GML namespace as the default namespace, matching the empty prefix in
     * MakeGeoGml, and sets no srsName. Every other type sets srsName.
     */
    protected void SetGmlAttribs(Element GmlNode, int Type, String CrsEpsg)
    {
        switch(Type)
        {
            case 4:
                GmlNode.setAttribute("xmlns", "http://www.opengis.net/gml");
                break;
            default:
                GmlNode.setAttribute("srsName", CrsEpsg);
                break;
        }
    }

    /**
     * Builds a "Geometry" document with up to three containers in the order surfaces, curves,
     * points. Each is present only when its list is non-empty. Returns null if anything throws.
     */
    public Document MakeGeoGml(CGeoShape GeoShape, int GmlType, boolean FlipAxis, boolean SinglePoint)
    {
        try
        {
            Document DomDoc = MainFrame.GetNewDocument();
            Element DocElement = DomDoc.createElement("Geometry");
            String Prefix = (GmlType == 4) ? "" : "gml:";
            // The URN form goes with FlipAxis, e.g. "urn:ogc:def:crs:EPSG::25832"; otherwise
            // "EPSG:25832".
            String CrsEpsg = (FlipAxis ? WfsUrn + "EPSG::" : "EPSG:") + GeoShape.EPSG_CRS;
            int Count;

            if((Count = GeoShape.Shapes.size()) > 0)                                        //Flächen
            {
                Element Container = DomDoc.createElement(Prefix + "MultiSurface");
                SetGmlAttribs(Container, GmlType, CrsEpsg);
                for(int idx = 0; idx < Count; idx++)
                {
                    // Shapes must hold only CPolygon entries. Any other type makes the cast throw,
                    // and the whole method returns null.
                    CPolygon Polygon = (CPolygon)GeoShape.Shapes.get(idx);
                    Element Member = DomDoc.createElement(Prefix + "surfaceMember");
                    Element PolyNode = DomDoc.createElement(Prefix + "Polygon");
                    Element Extern = DomDoc.createElement(Prefix + "exterior");
                    Extern.appendChild(MakePosList(DomDoc, Prefix, FlipAxis, true, Polygon.ExternX, Polygon.ExternY));
                    PolyNode.appendChild(Extern);
                    // Holes are written only when both arrays exist. A zero-length hole array
                    // still produces an empty ring.
                    if(Polygon.InternX != null && Polygon.InternY != null)
                    {
                        for(int rng = 0; rng < Polygon.InternX.length; rng++)
                        {
                            Element Intern = DomDoc.createElement(Prefix + "interior");
                            Intern.appendChild(MakePosList(DomDoc, Prefix, FlipAxis, true, Polygon.InternX[rng], Polygon.InternY[rng]));
                            PolyNode.appendChild(Intern);
                        }
                    }
                    Member.appendChild(PolyNode);
                    Container.appendChild(Member);
                }
                DocElement.appendChild(Container);
            }
            if((Count = GeoShape.Lines.size()) > 0)                                         //Linien
            {
                Element Container = DomDoc.createElement(Prefix + "MultiCurve");
                SetGmlAttribs(Container, GmlType, CrsEpsg);
                // Type 5 writes each line as Curve/segments/LineStringSegment; other types write a
                // plain LineString.
                if(GmlType == 5)
                {
                    for(int idx = 0; idx < Count; idx++)
                    {
                        CLine Line = (CLine)GeoShape.Lines.get(idx);
                        Element Member = DomDoc.createElement(Prefix + "curveMember");
                        Element Curve = DomDoc.createElement(Prefix + "Curve");
                        Element Segments = DomDoc.createElement(Prefix + "segments");
                        Element LineStr = DomDoc.createElement(Prefix + "LineStringSegment");
                        LineStr.appendChild(MakePosList(DomDoc, Prefix, FlipAxis, false, Line.PosX, Line.PosY));
                        Segments.appendChild(LineStr);
                        Curve.appendChild(Segments);
                        Member.appendChild(Curve);
                        Container.appendChild(Member);
                    }
                }else
                {
                    for(int idx = 0; idx < Count; idx++)
                    {
                        CLine Line = (CLine)GeoShape.Lines.get(idx);
                        Element Member = DomDoc.createElement(Prefix + "curveMember");
                        Element LineStr = DomDoc.createElement(Prefix + "LineString");
                        LineStr.appendChild(MakePosList(DomDoc, Prefix, FlipAxis, false, Line.PosX, Line.PosY));
                        Member.appendChild(LineStr);
                        Container.appendChild(Member);
                    }
                }
                DocElement.appendChild(Container);
            }
            if((Count = GeoShape.Points.size()) > 0)                                        //Punkte
            {
                // With SinglePoint one Point element receives every pos, so several points end up
                // in the same Point.
                Element Container = SinglePoint ? DomDoc.createElement(Prefix + "Point")
                                                : DomDoc.createElement(Prefix + "MultiPoint");
                SetGmlAttribs(Container, GmlType, CrsEpsg);
                for(int idx = 0; idx < Count; idx++)
                {
                    CPoint Pt = (CPoint)GeoShape.Points.get(idx);
                    Element Pos = DomDoc.createElement(Prefix + "pos");
                    String PosStr = "";
                    if(FlipAxis) PosStr = String.valueOf(Pt.PosY) + ' ' + String.valueOf(Pt.PosX);
                    else         PosStr = String.valueOf(Pt.PosX) + ' ' + String.valueOf(Pt.PosY);
                    Pos.setTextContent(PosStr);
                    if(SinglePoint) Container.appendChild(Pos);
                    else
                    {
                        Element PointStr = DomDoc.createElement(Prefix + "Point");
                        PointStr.appendChild(Pos);
                        Element Member = DomDoc.createElement(Prefix + "pointMember");
                        Member.appendChild(PointStr);
                        Container.appendChild(Member);
                    }
                }
                DocElement.appendChild(Container);
            }
            DomDoc.appendChild(DocElement);
            return DomDoc;
        }catch(Exception Oops)
        {
            Oops.printStackTrace();
            return null;
        }
    }

}
