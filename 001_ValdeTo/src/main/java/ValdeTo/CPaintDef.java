/*
 * Holds a paint definition, a base brush plus an optional named filter that maps symbol values to
 * their own brushes, and converts it to and from XML. FromXml walks the DOM by child position and
 * builds brushes through XmlToBrush with FromBaseProps or FromHatchProps, while ToXml writes the
 * same layout through BrushToXml. The filter name and symbol values are stored as Base64-encoded
 * UTF-8, so any text fits in attributes. Colours travel as "r,g,b,a" strings through
 * ColorFromString and ColorToString, which CPaintBrush also uses.
 */
package ValdeTo;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 Defined paint sets
 */

public class CPaintDef {
    public CPaintBrush BaseBrush=null;
    public String FilterName="";
    /**
     * Symbol value to brush; stays null when the definition has no filter or the filter had no
     * symbols.
     */
    public Hashtable<String,CPaintBrush> Filter=null;
    /**
     * Symbol values in the order they appeared in the XML; ToXml uses it only when its size equals
     * Filter's.
     */
    public ArrayList<String> KeyOrder=null;

/**
 Constructor
 */
    public CPaintDef() { BaseBrush=new CPaintBrush(); }

/**
 Create via xml data
 @param Container Container used to parse the XML data
 @param XmlDef Xml data
 */
    public CPaintDef(IModuleContainer Container, String XmlDef){
        // Always starts with an empty list that FromXml fills in document order; BaseBrush is left
        // to FromXml, which falls back to a default brush.
        if (KeyOrder==null) KeyOrder=new ArrayList<>();
        KeyOrder.clear();
        FromXml(Container, XmlDef,KeyOrder);
    }

/**
 Convert to color
 @param Param Encoded color data
 @return Color
 */
    public static Color ColorFromString(String Param){
        // Expects four comma-separated integers for red, green, blue and alpha, e.g. "255,0,0,128"
        // gives half-transparent red; fewer parts or non-numbers throw and are caught, and any
        // component outside 0 to 255 also returns null.
        try{
            int r,g,b,a;

            r=-1;
            g=-1;
            b=-1;
            a=-1;
            String[] Comps=Param.split(",");
            r=Integer.parseInt(Comps[0]);
            g=Integer.parseInt(Comps[1]);
            b=Integer.parseInt(Comps[2]);
            a=Integer.parseInt(Comps[3]);
            if (r<0||r>=256||g<0||g>=256||b<0||b>=256||a<0||a>=256) return(null);
            return(new Color(r,g,b,a));
        }catch(Throwable ex){ ex.printStackTrace(); }
        return(null);
    }

/**
 Encode color
 @param ThisColor Color instance
 @return String
 */
    public static String ColorToString(Color ThisColor){
        // Inverse of ColorFromString: Color.red gives "255,0,0,255", and a null colour gives null.
        if (ThisColor!=null)
            return(ThisColor.getRed()+","+ThisColor.getGreen()+","+ThisColor.getBlue()+","+ThisColor.getAlpha());
        else
            return(null);
    }

/**
 Retrieve base brush from properties
 @param Class Name of the brush
 @param Props Brush properties
 */
    public static CPaintBrush BaseBrushFromProps(String Class, Properties Props){
        // Only the class names "Base" and "Hatch" are recognized; any other name, or null, gives
        // null.
        if (Class!=null){
            if (Class.compareTo(CPaintBrush.BaseBrush)==0) return(new CPaintBrush(Props));
            if (Class.compareTo(CPaintHatch.HatchBrush)==0) return(new CPaintHatch(Props));
        }
        return(null);
    }

/**
 Convert from XML node
 @param Brush XML node
 @return CPaintBrush
 */
    protected CPaintBrush XmlToBrush(Node Brush){
        CPaintBrush PaintBrush=null;

        // A brush node without a Class attribute throws here, which FromXml catches; an
        // unrecognized class returns null.
        String Class=Brush.getAttributes().getNamedItem("Class").getNodeValue();
        if (Class.compareTo(CPaintBrush.BaseBrush)==0) PaintBrush=new CPaintBrush(FromBaseProps((Element)Brush));
        else if (Class.compareTo(CPaintHatch.HatchBrush)==0) PaintBrush=new CPaintHatch(FromHatchProps((Element)Brush));
        return(PaintBrush);
        
    }

/**
 Convert from XML
 @param Container Container used to parse the XML data
 @param XmlDef XML paint definition
 @param KeyOrder List for defined keys
 */
    public void FromXml(IModuleContainer Container,String XmlDef,ArrayList<String> KeyOrder){
        try{
            // The string is turned into bytes in the platform default charset before the container
            // parses it into a DOM.
            Document DefDoc=Container.Xml2Dom(new ByteArrayInputStream(XmlDef.getBytes()));

            Node Root=DefDoc.getDocumentElement();
            // Navigation is by position: the root's first child holds the base brush as its own
            // first child, and its next sibling, if any, is the filter, so whitespace text nodes
            // between elements would break the lookup; ToXml writes none.
            Node Other=Root.getFirstChild();
            BaseBrush=XmlToBrush(Other.getFirstChild());

            Node XmlFilter;
            if ((XmlFilter=Other.getNextSibling())!=null){
                Base64.Decoder B64Decoder=Base64.getDecoder();
                NodeList Items=((Element)XmlFilter).getElementsByTagName("Symbol");
                Hashtable<String,CPaintBrush> Symbols=new Hashtable<>();
                int len=Items.getLength();
                for(int idx=0;idx<len;idx++){
                    Node Symbol=Items.item(idx);
                    // Each Symbol's Value attribute is Base64 UTF-8 text and becomes the key; a
                    // repeated value overwrites the earlier brush in the table but is appended to
                    // KeyOrder again.
                    String Value=new String(B64Decoder.decode(Symbol.getAttributes().getNamedItem("Value").getNodeValue()),"utf-8");
                    Symbols.put(Value,XmlToBrush(Symbol.getFirstChild()));
                    if (KeyOrder!=null) KeyOrder.add(Value);
                }
                FilterName=new String(B64Decoder.decode(XmlFilter.getAttributes().getNamedItem("Name").getNodeValue()),"utf-8");
                // An empty filter leaves Filter at its previous value, while FilterName is still
                // set.
                if (Symbols.size()>0) Filter=Symbols;
            }
        }catch(Throwable ex){
            ex.printStackTrace();
        }
        // Any parse failure stops the walk part way; this guarantees that a base brush exists
        // afterwards.
        if (BaseBrush==null) BaseBrush=new CPaintBrush();
    }

/**
 Convert generic brush data to properties
 @param Brush Element node
 @return Properties
 */
    public Properties FromBaseProps(Element Brush){
        // Takes the text of the first descendant element with each property tag; missing tags are
        // left out so CPaintBrush keeps its defaults.
        Properties Props=new Properties();

        String Prop;
        NodeList Nodes;
        Nodes=Brush.getElementsByTagName(CPaintBrush.PropStrokeWidth);
        if (Nodes.getLength()>0){
            if ((Prop=Nodes.item(0).getTextContent())!=null) Props.setProperty(CPaintBrush.PropStrokeWidth,Prop);
        }
        Nodes=Brush.getElementsByTagName(CPaintBrush.PropBorderColor);
        if (Nodes.getLength()>0){
            if ((Prop=Nodes.item(0).getTextContent())!=null) Props.setProperty(CPaintBrush.PropBorderColor,Prop);
        }
        Nodes=Brush.getElementsByTagName(CPaintBrush.PropFillColor);
        if (Nodes.getLength()>0){
            if ((Prop=Nodes.item(0).getTextContent())!=null) Props.setProperty(CPaintBrush.PropFillColor,Prop);
        }
        return(Props);
    }

/**
 Convert hatch brush data to properties
 @param Brush Element node
 @return Properties
 */
    public Properties FromHatchProps(Element Brush){
        // Starts from the base properties and adds the hatch-specific tags, found the same way.
        Properties Props=FromBaseProps(Brush);

        String Prop;
        NodeList Nodes;
        Nodes=Brush.getElementsByTagName(CPaintHatch.PropWay);
        if (Nodes.getLength()>0){
            if ((Prop=Nodes.item(0).getTextContent())!=null) Props.setProperty(CPaintHatch.PropWay,Prop);
        }
        Nodes=Brush.getElementsByTagName(CPaintHatch.PropGap);
        if (Nodes.getLength()>0){
            if ((Prop=Nodes.item(0).getTextContent())!=null) Props.setProperty(CPaintHatch.PropGap,Prop);
        }
        Nodes=Brush.getElementsByTagName(CPaintHatch.PropHatchWidth);
        if (Nodes.getLength()>0){
            if ((Prop=Nodes.item(0).getTextContent())!=null) Props.setProperty(CPaintHatch.PropHatchWidth,Prop);
        }
        return(Props);
    }

/**
 Convert to XML node
 @param Doc Document
 @param PaintBrush Brush data
 @return Element node
 */
    protected Element BrushToXml(Document Doc,CPaintBrush PaintBrush){
        // Stroke, border and fill children are always written; a Class attribute is set only for
        // the Base and Hatch classes, and Hatch brushes also get Way, Gap and HatchWidth children.
        Element Brush=Doc.createElement("Brush");
        Element Stroke=Doc.createElement(CPaintBrush.PropStrokeWidth);
        Element Border=Doc.createElement(CPaintBrush.PropBorderColor);
        Element Fill=Doc.createElement(CPaintBrush.PropFillColor);
        Stroke.setTextContent(String.valueOf(PaintBrush.StrokeWidth));
        Border.setTextContent(ColorToString(PaintBrush.BorderColor));
        Fill.setTextContent(ColorToString(PaintBrush.FillColor));
        Brush.appendChild(Stroke);
        Brush.appendChild(Border);
        Brush.appendChild(Fill);

        if (PaintBrush.BrushClass.compareTo(CPaintBrush.BaseBrush)==0){
            Brush.setAttribute("Class",CPaintBrush.BaseBrush);
        }
        else if (PaintBrush.BrushClass.compareTo(CPaintHatch.HatchBrush)==0){
            Brush.setAttribute("Class",CPaintHatch.HatchBrush);
            Element Way=Doc.createElement(CPaintHatch.PropWay);
            Element Gap=Doc.createElement(CPaintHatch.PropGap);
            Element Width=Doc.createElement(CPaintHatch.PropHatchWidth);
            Way.setTextContent(String.valueOf(((CPaintHatch)PaintBrush).Way));
            Gap.setTextContent(String.valueOf(((CPaintHatch)PaintBrush).Gap));
            Width.setTextContent(String.valueOf(((CPaintHatch)PaintBrush).HatchWidth));
            Brush.appendChild(Way);
            Brush.appendChild(Gap);
            Brush.appendChild(Width);
        }
        return(Brush);
    }

/**
 Export to xml 
 @return String
 */
    public String ToXml(){
        try{
            Document DefDoc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element Root=DefDoc.createElement("SirisPaintDef");
            Element Base=DefDoc.createElement("OtherValues");
            DefDoc.appendChild(Root);
            Root.appendChild(Base);

            Base.appendChild(BrushToXml(DefDoc, BaseBrush));

            // The Filter element is written only when FilterName is non-empty, so a filter table
            // without a name is not exported.
            if (FilterName.length()>0){
                Base64.Encoder B64Encoder=Base64.getEncoder();
                Element XmlFilter=DefDoc.createElement("Filter");
                XmlFilter.setAttribute("Name",new String(B64Encoder.encode(FilterName.getBytes("utf-8")),"utf-8"));
                if (Filter!=null){
                    Enumeration nKeys=Filter.keys();
                    // Hashtable order is arbitrary, so the recorded KeyOrder replaces it when the
                    // sizes match, keeping symbols in their loaded order.
                    if (KeyOrder!=null&&KeyOrder.size()==Filter.size()) nKeys=Collections.enumeration(KeyOrder);
                    while(nKeys.hasMoreElements()){
                        String Key=(String)nKeys.nextElement();
                        CPaintBrush Brush=Filter.get(Key);
                        Element Symbol=DefDoc.createElement("Symbol");
                        Symbol.setAttribute("Value",new String(B64Encoder.encode(Key.getBytes("utf-8")),"utf-8"));

                        Symbol.appendChild(BrushToXml(DefDoc, Brush));
                        XmlFilter.appendChild(Symbol);
                    }
                }
                Root.appendChild(XmlFilter);
            }
            DOMSource DomSource=new DOMSource(DefDoc);
            Transformer Former=TransformerFactory.newInstance().newTransformer();
            // Serialized without an XML declaration and without indentation, which gives the
            // compact layout FromXml's positional navigation expects; on any error null is
            // returned.
            Former.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
            Former.setOutputProperty(OutputKeys.METHOD,"xml");
            StringWriter Writer=new StringWriter();
            StreamResult Result=new StreamResult(Writer);
            Former.transform(DomSource,Result);

            return(Writer.toString());
        }catch(Throwable ex){
            ex.printStackTrace();
        }
        return(null);
    }
}
