package ValdeTo;

import java.awt.Dimension;
import java.awt.print.Printable;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Swing component that can be printed. The methods shown turn WMS GetFeatureInfo answers into
 * 12-slot result rows and build OGC filter fragments.
 */
public class CCtrlImage extends JComponent implements Printable, IExternModule {

  private CMainFrame MainFrame = null;
  private CImgInfo ImgInfo = null;
  protected WmsPropsManager ConnPropsMan = null;

  /**
   * Sends one GetFeatureInfo request per entry of Info.QueryLayers at the centre of Info.GeoRect.
   * It returns an error text for the user, or null, and collects the rows into Info.Result.
   */
  private final String ReadAlphaOgcWms(ModFeatureInfo Info, String InfoFormat) {
     // Thema starts as "" so the error texts are valid before the first layer is read.
     String  Version=null, Crs=null, Format=null, InfoForm=null, Thema="";
     String  ErrorTxt = null,
             CODE_ID = "ID", CODE_NAME="NAME";
    // ---------- Open GeoMap Alpha ----------
    String QueryService = Info.QueryService;
    try {
      ArrayList ListData = new ArrayList();
          // Conversion für Ausgabe mit Einträgen wie beim RDBMS...
      Dimension PaneExt = new Dimension();
      CRect MapExt;
      if (GetPaneExtent(PaneExt) &&
          (MapExt=GetActualSector())!=null) {
        boolean IsArcJson=InfoFormat.compareToIgnoreCase("ags")==0,
                IsArcPjson=InfoFormat.compareToIgnoreCase("gml")==0;
        // A leading '§' marks a client connection; the name without it is looked up in
        // ConnPropsMan.
        boolean IsClient = QueryService.startsWith("§");
        boolean Use_XY = false;
        Properties SvcProps = null;
        if (IsClient)
             SvcProps = ConnPropsMan.GetProps( QueryService.substring(1) );
        else SvcProps = MainFrame.GetServiceProperties(QueryService);
        if (SvcProps != null) {
          Version= SvcProps.getProperty("WmsVersion");
          // Version lookup order: WmsVersion, then OGC_WmsVersion, then OGC_Version, then
          // MainFrame's service default.
          if (Version == null)
            if ((Version=SvcProps.getProperty("OGC_WmsVersion")) == null)
                 Version= SvcProps.getProperty("OGC_Version");
          Crs = SvcProps.getProperty("WmsCrs");
          if (Crs == null)
              Crs = SvcProps.getProperty("OGC_SRS");
          } else if (MainFrame.IsDiagMode())
                      System.out.println("No SvcProps for Service '"+QueryService+"'.");
        if (Version == null) Version = MainFrame.GetServiceProperty(SvcProps,"WmsVersion");
        if (Crs     == null) Crs     = MainFrame.GetServiceProperty(SvcProps,"WmsCrs"    );
        if (IsClient)        InfoForm= MainFrame.GetServiceProperty(SvcProps,"InfoFormat");
        else                 InfoForm=(IsArcJson  ? "application/vnd.esri.wms_featureinfo_xml":
		                                IsArcPjson 	? "application/vnd.ogc.gml":
                                                    	 "text/"+InfoFormat);
        Format = MainFrame.GetServiceProperty(SvcProps,"ImgFormat");
        String Flip = MainFrame.GetServiceProperty(SvcProps,"WmsFlipAxis");
        double NumVers= 1.3;
        // Only the first three characters are parsed, so "1.3.0" gives 1.3 and "1.1.1" gives 1.1.
        // A null or unparsable Version keeps the 1.3 default, which then selects CRS/I/J and the
        // default axis swap.
        try { NumVers=Double.parseDouble(Version.substring(0,3));
        } catch (Throwable ex) {}
        // A non-empty WmsFlipAxis always decides the swap, and only "true" in any case yields
        // true. Without it, the axes are swapped for WMS 1.3 and later.
        if (Flip.length() > 0)
             Use_XY = new Boolean(Flip).booleanValue();
        else Use_XY = NumVers >= 1.3;
        int PtX=ImgInfo.GeoXWnd((Info.GeoRect.Pt1X+Info.GeoRect.Pt2X)/2.0),
            PtY=ImgInfo.GeoYWnd((Info.GeoRect.Pt1Y+Info.GeoRect.Pt2Y)/2.0);
        // Compute Coordinates, swap axes if required
        double MinX = MapExt.Pt1X,  MinY = MapExt.Pt1Y,
               MaxX = MapExt.Pt2X,  MaxY = MapExt.Pt2Y;
        if (Use_XY) {
          double flip = MinX;
          MinX = MinY;
          MinY = flip;
          flip = MaxX;
          MaxX = MaxY;
          MaxY = flip;
          }
        // The 32000000 offset is subtracted from MinX/MaxX only when the internal base is
        // BaseUTM32 and Crs is exactly "EPSG:25832". It runs after the axis swap. Any other Crs
        // that differs from the base is only reported, and the box is left unchanged.
        if (MainFrame.GetInternEPSG() == CGeoTrans.BaseUTM32)
          if (Crs.compareTo("EPSG:25832") == 0) {
            MinX -= 32000000;
            MaxX -= 32000000;
          } else if (Crs.compareTo("EPSG:"+CGeoTrans.BaseUTM32) != 0)
            System.err.println("MapOgcImage: "+Crs+" doesn't match intern base ("+CGeoTrans.BaseUTM32+").");
        DecimalFormat Form = new DecimalFormat("#.##########");
        // DecimalFormat uses the default locale's decimal separator, so ',' is turned back into
        // '.'. Otherwise a German locale would produce "7,5" and break the comma-separated BBOX.
        // The pattern has no grouping and allows at most 10 fraction digits.
        String Box = Form.format(MinX).replace(',','.')+','+
                     Form.format(MinY).replace(',','.')+','+
                     Form.format(MaxX).replace(',','.')+','+
                     Form.format(MaxY).replace(',','.');
        String Uri = "Version="+Version+
                  "&Service=WMS&Request=GetFeatureInfo&Styles="+
                  (NumVers >= 1.3 ? "&CRS=" : "&SRS=")+Crs+
                  "&BBOX=" +Box+
                  "&Width=" +PaneExt.width+
                  "&Height="+PaneExt.height+
                  (NumVers >= 1.3 ? "&I=" : "&X=")+PtX+
                  (NumVers >= 1.3 ? "&J=" : "&Y=")+PtY+
                  "&Format="+Format+
                  "&Info_Format="+InfoForm;

        // Frage die Themen mit Hilfe von Uri ab
        if (MainFrame.IsDiagMode())
          System.out.println("ReadAlphaOgcWms URI="+Uri);
        Enumeration nKeys = Info.QueryLayers.keys();
        while (nKeys.hasMoreElements()) {
          CLayerInfo Layer = (CLayerInfo)Info.QueryLayers.get((String)nKeys.nextElement());
          Thema = Layer.Text;
          InputStream InStream = null;
          Document DomDoc = null;
          try {
            if (IsClient) InStream = OpenClientService("GeoMap", QueryService.substring(1),
                                                       Uri+"&Layers="+Layer.Name+
                                                           "&Query_Layers="+Layer.Name, null).
                                                 getInputStream();
            else       InStream = GeoAlphaData(QueryService,Uri+"&Layers="+Layer.Name+
                                                                "&Query_Layers="+Layer.Name, null);
            // The plain text answer is rebuilt as a FeatureInfoResponse document so that the XML
            // handling below also covers it.
            if (InfoFormat.compareToIgnoreCase("plain") == 0) {
              // "if not XML then convert plain key/value dialect to Xml
              //  <FeatureInfoResponse>
              //    <FIELDS id="...." name="...." area="..." perimeter="..." ... />
              // </FeatureInfoResponse>
              Document TxtDoc = MainFrame.GetNewDocument();
              Element TxtRoot = TxtDoc.createElement("FeatureInfoResponse");
              Element FldElement = null;
              BufferedReader Reader = new BufferedReader(new InputStreamReader(InStream,"UTF-8"));
              String Line;
              while ((Line = Reader.readLine()) != null) {
                try {
                  if (MainFrame.IsDiagMode()) System.out.println(Line);
                  int px1=Line.indexOf('='),
                      px2=Line.indexOf(':'),
                      pix=(px1>0 && px2>0) ? Math.min(px1,px2) : Math.max(px1,px2);
                  // A key/value line is stored only while a FIELDS element is open. A header line
                  // starts a new one, and an empty line closes it.
                  if (FldElement != null && pix > 0) {
                    String Text=Line.substring(pix+1).trim();
                    // Removes at most one quote at each end, independently of each other.
                    if (Text.length() > 0 && Text.charAt(0) == '\'') Text = Text.substring(1);
                    if (Text.length() > 0 &&
                        Text.charAt(Text.length()-1) == '\'') Text = Text.substring(0,Text.length()-1);
                    FldElement.setAttribute(Line.substring(0,pix).trim(),Text);
                  } else
                    if ((Line.indexOf("Feature ") >= 0 || Line.indexOf("Feature:") >= 0) &&
                        (Line.indexOf('=') < 0 || Line.indexOf(':') < 0))
                         FldElement = TxtDoc.createElement("FIELDS");
                    else if (Line.length() == 0) {
                       if (FldElement != null) TxtRoot.appendChild(FldElement);
                       FldElement = null;
                     }
                } catch (Exception ex) {
                  if (MainFrame.IsDiagMode()) ex.printStackTrace();
                  }
                }
              // Keeps the last record when the text does not end with an empty line.
              if (FldElement != null)
                TxtRoot.appendChild(FldElement);
              Reader.close();
              TxtDoc.appendChild(TxtRoot);
              DomDoc = TxtDoc;
            } else
              DomDoc = MainFrame.Xml2Dom(InStream);
          } catch (Exception ex)
              { if (MainFrame.IsDiagMode()) ex.printStackTrace();
                }
          // The stream is closed after any parse failure too. A failure leaves DomDoc null and is
          // reported below.
          if (InStream != null) InStream.close();
          if (DomDoc == null) {
            MainFrame.SetStatusbarText("Ungültige XML Antwort von "+QueryService,3);
            System.err.println("Der GeoService "+QueryService+" hat für\n"+
                        "das Thema "+Thema+"\n"+
                        "keine gültige Xml-Antwort zurückgegeben.");
            } else {
            Node Node1 = DomDoc.getFirstChild();
            // Skips one leading non-element node, such as a comment, so that NodeName refers to
            // the root element.
            if (Node1.getNodeType() != Node.ELEMENT_NODE)
              Node1 = Node1.getNextSibling();
            String NodeName = Node1.getNodeName();
            if (NodeName.compareTo("ServiceExceptionReport")==0) {
              Node Item = null;
              NodeList Children = Node1.getChildNodes();
              int len = Children.getLength();
              for (int cix=0; cix < len; cix++) {
                Node1 = Children.item(cix);
                if (Node1.getNodeName().compareTo("ServiceException") == 0) {
                  Item = Node1;
                  break;
                  }
                }
              if (Item == null)
                ErrorTxt="Der GeoService "+QueryService+" hat für das Thema\n"+
                   Thema+"\neinen Fehler ohne Beschreibung zurückgegeben.";
              else
                ErrorTxt="Der GeoService "+QueryService+" hat für das Thema\n"+
                   Thema+"\nfolgenden Fehler zurückgegeben:\n"+
                   Node1.getAttributes().getNamedItem("code").getNodeValue()+
                   " => "+
                   Node1.getFirstChild().getNodeValue();
              // An exception report ends the whole layer loop, so later layers are not queried.
              // Because ErrorTxt is now set, Info.Result is not assigned and the rows collected so
              // far are dropped.
              break;
              }
            if (NodeName.compareTo("FeatureInfoResponse")==0) {
              NodeList Children = Node1.getChildNodes();
              // ArcGIS XML nests fields under FeatureInfoCollection, while the other answers give
              // one FIELDS element per feature with attributes.
              String Hit= IsArcJson ? "FeatureInfoCollection" : "FIELDS";
              int len = Children.getLength();
              for (int cix=0; cix < len; cix++) {
                Node1 = Children.item(cix);
                if (Node1.getNodeName().compareTo(Hit)==0) {
                  int Idx_ID=-1, Idx_Name=-1, FieldCount=0;
                  Object[][] FieldRow = null;
                  if (IsArcJson) {
                    // <FeatureInfoCollection>
                    //     <FeatureInfo>
                    //      <Field>
                    for (Node1 = Node1.getFirstChild();
                         Node1 != null && Node1.getNodeName().compareTo("FeatureInfo")!=0;
                         Node1 = Node1.getNextSibling());
                    if (Node1 == null) {
                      if (MainFrame.IsDiagMode()) System.out.println("Der GeoService "+QueryService+" hat für das Thema "+Thema+"\n"+
                                  "kein FeatureInfo Xml-Element zurückgegeben.");
                      // Leaves only the loop over this response's children, and no row is added
                      // for it.
                      break;
                      }
                    NodeList Items = Node1.getChildNodes();
                    ArrayList FieldList = new ArrayList( FieldCount=Items.getLength() );
                    String  AlphaField = CODE_ID;
                    // A leading '#' on the configured field name is dropped before comparing.
                    if (Layer.SearchIdent.length() > 0) {
                       AlphaField = Layer.SearchIdent;
                       if (AlphaField.charAt(0) == '#')
                           AlphaField = AlphaField.substring(1);
                       }
                    String BetaField = CODE_NAME;
                    if (Layer.SearchName.length() > 0) {
                       BetaField  = Layer.SearchName;
                       if (BetaField.charAt(0) == '#')
                           BetaField = BetaField.substring(1);
                       }
                    for (int fld=0; fld < FieldCount; fld++) {
                      Node1 = Items.item(fld);
                      if (Node1.getNodeName().compareTo("Field") == 0) {
                        // <Field> holds the child elements <FieldName> and <FieldValue>
                        String[] Prop = new String[2];
                        for (Node1 = Node1.getFirstChild(); Node1!=null; Node1 = Node1.getNextSibling()) {
                          if (Node1.getNodeName().compareTo("FieldName") == 0) {
                            String FieldName = Node1.getFirstChild().getNodeValue();
                            int nsi;
                            // Strips a namespace prefix, so "ms:NAME" becomes "NAME". A colon at
                            // position 0 is kept.
                            if ((nsi=FieldName.indexOf(':')) > 0)
                              FieldName=FieldName.substring(nsi+1);
                            // Comparison ignores case, and a later matching field overrides an
                            // earlier one.
                            if (FieldName.compareToIgnoreCase(AlphaField)==0) Idx_ID   = FieldList.size();
                            if (FieldName.compareToIgnoreCase(BetaField )==0) Idx_Name = FieldList.size();
                            Prop[0] = FieldName;
                            }
                          if (Node1.getNodeName().compareTo("FieldValue") == 0) {
                            Node Item;
                            if ((Item=Node1.getFirstChild()) == null)
                                 Prop[1]="";
                            else Prop[1]=Item.getNodeValue();
                            }
                          }
                        FieldList.add(Prop);
                        }
                      }
                    // FieldCount becomes the number of Field elements, not the raw child count,
                    // which includes text nodes.
                    FieldRow = new Object[FieldCount=FieldList.size()][2];
                    FieldList.toArray(FieldRow);
                    } else {
                    // ----- Not ArcJson
                    NamedNodeMap FieldMap = Node1.getAttributes();
                    FieldCount = FieldMap.getLength();
                    FieldRow = new Object[FieldCount][2];
                    String  AlphaField = CODE_ID;
                    if (Layer.SearchIdent.length() > 0) {
                       AlphaField = Layer.SearchIdent;
                       if (AlphaField.charAt(0) == '#')
                           AlphaField = AlphaField.substring(1);
                       }
                    String BetaField = CODE_NAME;
                    if (Layer.SearchName.length() > 0) {
                       BetaField  = Layer.SearchName;
                       if (BetaField.charAt(0) == '#')
                           BetaField = BetaField.substring(1);
                       }
                    for (int fld=0; fld < FieldCount; fld++) {
                      Node1 = FieldMap.item(fld);
                      String FieldName = Node1.getNodeName();
                      int nsi;
                      if ((nsi=FieldName.indexOf(':')) > 0)
                         FieldName=FieldName.substring(nsi+1);
                      FieldRow[fld][0] = FieldName;
                      FieldRow[fld][1] = Node1.getNodeValue();
                      if (FieldName.compareToIgnoreCase(AlphaField)==0) Idx_ID   = fld;
                      if (FieldName.compareToIgnoreCase(BetaField )==0) Idx_Name = fld;
                      }
                    }

                  if (FieldCount > 0) {   // throw away empty hits
                    if (Idx_ID   < 0) Idx_ID   = 0;
                    // With no configured name field matched, the default is the third field from
                    // the end. With 5 attributes that is index 2; with 2 or fewer it is index 0.
                    if (Idx_Name < 0) Idx_Name = FieldCount > 2 ? FieldCount-3 : 0;

                    // Row layout: 0 field pairs, 3 query service, 5 layer name, 9 layer, 10 ID
                    // value, 11 name value. Slots 2, 7 and 8 stay null.
                    Object[] DataRow = new Object[12];
                    DataRow[ 0] = FieldRow;             // Field Names+Values
                    DataRow[ 1] = Layer.TypeName;
                    DataRow[ 2] = null;
                    DataRow[ 3] = QueryService;
                    DataRow[ 4] = Layer.MapService;
                    DataRow[ 5] = Layer.Name;
                    DataRow[ 6] = Layer.ArcID;
                    DataRow[ 7] = null;
                    DataRow[ 8] = null;
                    DataRow[ 9] = Layer;
                    DataRow[10] = FieldRow[Idx_ID  ][1];
                    DataRow[11] = FieldRow[Idx_Name][1];
                    ListData.add(DataRow);
                    } else
                      System.out.println("Keine Felder beim Thema '"+Layer+
                                              "' gefunden.");
                  }
                }
              }

            // ---------- Translate MapServer Alpha Data ----------
            // MapServer Xml records:
            // <GetFeatureInfo_Result>
            //   <ROW>
            // <msGMLOutput>
            //   <..._feature>
            if (NodeName.compareTo("GetFeatureInfo_Result")==0) {
              NodeList Items = ((Element)Node1).getElementsByTagName("ROW");
              int all = Items.getLength();
              for (int iix=0; iix < all; iix++) ParseXmlProps(Layer,Items.item(iix),ListData);
              }
            if (NodeName.compareTo("msGMLOutput")==0) {
              // MapServer names feature elements "<layer>_feature", for example "roads_feature".
              // When none exist, the tag name of the element holding the first gml:boundedBy is
              // used for all features.
              NodeList Items = ((Element)Node1).getElementsByTagName(Layer.Name+"_feature");
              if (Items.getLength() <= 0) {
                Items = ((Element)Node1).getElementsByTagName( "gml:boundedBy");
                if (Items.getLength() > 0) {
                  Node Parent = Items.item(0).getParentNode();
                  Items = ((Element)Node1).getElementsByTagName(Parent.getNodeName());
                  }
                }
              int all = Items.getLength();
              for (int iix=0; iix < all; iix++) ParseXmlProps(Layer,Items.item(iix),ListData);
              }
            }
          }
      // Info.Result is replaced only on success with at least one row. Otherwise it keeps its
      // previous value.
      if (ErrorTxt == null && ListData.size()>0) {
        Object Data[][] = new Object[ListData.size()][];
        ListData.toArray(Data);
        Info.Result = Data;
        }
      // Returns null on success. When the pane extent or the map sector is unavailable, execution
      // reaches the final return, which also gives null.
      return ErrorTxt;
      }
    } catch (Throwable ex) {
        ex.printStackTrace();
        ErrorTxt="Der GeoService "+QueryService+" hat für\n"+
                 "das Thema "+Thema+"\n"+
                 "keine gültige Xml-Antwort zurückgegeben.";
      }
    return ErrorTxt;
    }

  /**
   * Builds one row from the element children of Parent. gml:boundedBy and values equal to "null"
   * in any case are skipped, and nothing is added when no field remains.
   */
  protected void ParseXmlProps(CLayerInfo Layer, Node Parent, ArrayList ListData)
    {
      NodeList Fields = Parent.getChildNodes();
      int Idx_ID=-1, Idx_Name=-1, FieldCount=0;
      Object[][] FieldRow = null;
      ArrayList FieldList = new ArrayList( );
      String  AlphaField = "ID";
      String BetaField = "NAME";
      if (Layer.SearchIdent.length() > 0) {
         AlphaField = Layer.SearchIdent;
         if (AlphaField.charAt(0) == '#')
             AlphaField = AlphaField.substring(1);
         }
      if (Layer.SearchName.length() > 0) {
         BetaField  = Layer.SearchName;
         if (BetaField.charAt(0) == '#')
             BetaField = BetaField.substring(1);
         }
      for (int idx = 0, len=Fields.getLength(); idx < len; idx++) {
        // Get Field from Parent
        Node Field = Fields.item(idx);
        String FieldName = Field.getNodeName();
        if (Field.getNodeType()    == Node.ELEMENT_NODE &&
            FieldName.compareTo("gml:boundedBy") != 0) {
          String FieldText;
          // getTextContent joins all nested text of the field.
          if ((FieldText=Field.getTextContent()).compareToIgnoreCase("null")!=0) {
            String Prop[] = new String[2];
            int nsi;
            if ((nsi=FieldName.indexOf(':')) > 0)
              FieldName=FieldName.substring(nsi+1);
            if (FieldName.compareToIgnoreCase(AlphaField)==0) Idx_ID   = FieldList.size();
            if (FieldName.compareToIgnoreCase(BetaField )==0) Idx_Name = FieldList.size();
            Prop[0] = FieldName;
            Prop[1] = FieldText;
            FieldList.add(Prop);
            }
          }
        }
      if ((FieldCount=FieldList.size()) > 0) {
        FieldRow = new Object[FieldCount=FieldList.size()][2];
        FieldList.toArray(FieldRow);
        if (Idx_ID   < 0) Idx_ID   = 0;
        // Here the fallback is the last field instead. With 4 fields that is index 3.
        if (Idx_Name < 0) Idx_Name = FieldCount > 1 ? FieldCount-1 : 0;
        Object[] DataRow = new Object[12];
        DataRow[ 0] = FieldRow;             // Field Names+Values
        DataRow[ 1] = Layer.TypeName;
        DataRow[ 2] = null;
        DataRow[ 3] = Layer.QueryService;
        DataRow[ 4] = Layer.MapService;
        DataRow[ 5] = Layer.Name;
        DataRow[ 6] = Layer.ArcID;
        DataRow[ 7] = null;
        DataRow[ 8] = null;
        DataRow[ 9] = Layer;
        DataRow[10] = FieldRow[Idx_ID  ][1];
        DataRow[11] = FieldRow[Idx_Name][1];
        ListData.add(DataRow);
      } else
        System.out.println("Keine Felder beim Thema '"+Layer+
                                "' gefunden.");
    }

  protected String SingleCompToOgc(String Prefix, String Comp) {
    // " IS NULL" is 8 characters, so "STATUS IS NULL" gives the property "STATUS".
    if (Comp.endsWith(" IS NULL"))
      return "<ogc:PropertyIsNull><ogc:PropertyName>"+
             Prefix+
             Comp.substring(0,Comp.length()-8)+
             "</ogc:PropertyName></ogc:PropertyIsNull>";

    // Splits at the first '='. "A = 'x'" gives the property "A" and the literal "x". An '=' at
    // position 0 counts as not found.
    int six=Comp.indexOf('=');
    if (six > 0) {
      String Literal = Comp.substring(six+1).trim();
      if (Literal.startsWith("'") && Literal.endsWith("'"))
          Literal = Literal.substring(1,Literal.length()-1);
      return "<ogc:PropertyIsEqualTo><ogc:PropertyName>"+
             Prefix+
             Comp.substring(0,six).trim()+"</ogc:PropertyName>"+
             "<ogc:Literal>"+Literal+"</ogc:Literal>"+
             "</ogc:PropertyIsEqualTo>";
      }
    System.err.println("SingleCompToOgc: '=' sign not found in "+Comp);
    // Instead of throwing, an ErrorFilter element is embedded in the filter.
    return "<ogc:ErrorFilter>'=' sign not found.</ogc:ErrorFilter>";
    }

  protected String SingleFilterToOgc(String Prefix, String Single) {
    StringBuilder Ogc  = new StringBuilder();
    String Trail = "", Text = Single;
    // Removes one pair of outer parentheses only.
    if (Single.startsWith("(") && Single.endsWith(")"))
        Text = Single.substring(1,Single.length()-1);
    int aix;
    // Splits on " AND ", which is case-sensitive. A single comparison gets no ogc:And wrapper.
    // "(A=1 AND B='x')" gives an ogc:And holding two PropertyIsEqualTo elements.
    while ((aix=Text.indexOf(" AND ")) > 0) {
      if (Ogc.length()==0) {
        Ogc.append("<ogc:And>");
        Trail = "</ogc:And>";
        }
      Ogc.append(SingleCompToOgc(Prefix,Text.substring(0,aix)));
      Text = Text.substring(aix+5);
      }
    Ogc.append(SingleCompToOgc(Prefix,Text));
    Ogc.append(Trail);
    return Ogc.toString();
    }

  }
