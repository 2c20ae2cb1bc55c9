package ValdeTo;

import Crypto.Cipher;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowFocusListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Main window that builds menus from XML, loads XML documents from the web service, opens the
 * dialogs and passes drawing, selection and encryption calls on to its controllers and MainCipher.
 */
public class CMainFrame  extends JFrame implements Runnable, WindowFocusListener
{
    // Software-Schlüssel
    private Cipher MainCipher = null;

    private CCtrlOverview CtrlOverview = null;
    private CCtrlImage CtrlImage = null;
    private CCtrlFeatureInfo CtrlFeatureInfo = null;

    protected CMainExtension MainExtension = null;

    private JMenu AddMenuNode(Node Item, JMenu Parent)
    /*
     * Creates a menu child item in the menu.
     */
    {
        String Title = "";
            
        CMainFrame FinalFrame = this; // Kompatible Variable für anonyme innere Klasse

        CLegendAction.ActionInfo Info;
        JMenuItem MenuItem;
        JMenu ChildMenu = null;
        Node Child, Property, Element;
        
        // MenuItem-Elemente als Hashtable aufbereiten.
        Info = new CLegendAction.ActionInfo();
        NodeList Children = Item.getChildNodes();
        // Children are indexed by node name, so when a name repeats only the last child with that
        // name is kept; text and whitespace nodes are stored too, under their DOM node names.
        Hashtable Elements = new Hashtable(Children.getLength());
        int len = Children.getLength();
        for (int idx = 0; idx < len; idx++)
        {
            Element = Children.item(idx);
            Elements.put(Element.getNodeName(), Element);
        }

        if ((Element = (Node) Elements.get("Title")) != null && (Property = (Node) Element.getFirstChild()) != null)
            Title = Property.getNodeValue();

        if (IsDiagMode())
            System.out.println("AddMenuNode Parent=" + (Parent != null ? Parent.getText() : null) + " Title=" + Title);

        // An empty Title or a null Parent adds nothing and returns null, which makes the whole
        // subtree under this item disappear.
        if (Title.length() > 0 && Parent != null)
        {
            // The nested MenuItem node itself is not used here; its presence only marks this item
            // as a submenu, and BuildMenu fills the submenu afterwards.
            if ((Element = (Node) Elements.get("MenuItem")) != null)
            {
                ChildMenu = new JMenu(Title);
                Parent.add(ChildMenu);
            }
            else
            {
                // Items without nested MenuItem elements become clickable entries; Param and
                // Action are both optional, and a missing Action leaves Info.Action unset.
                if ((Element = (Node) Elements.get("Param")) != null && (Property = (Node) Element.getFirstChild()) != null)
                    Info.Param = Property.getNodeValue();
                if ((Element = (Node) Elements.get("Action")) != null && (Property = (Node) Element.getFirstChild()) != null)
                    Info.Action = this.getClass().getPackage().getName() + "." + Property.getNodeValue();

                // Effektive MenuItem erzeugen
                MenuItem = new JMenuItem(Title);
                MenuItem.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Ruft die konfigurierte Aktionsklasse auf.
                        FinalFrame.CallNamedClass(Info.Action, Info);
                    }
                });
                
                Parent.add(MenuItem);
            }
        }

        // Non-null only for a submenu; plain items return null, so their MenuItem children are not
        // added.
        return ChildMenu;
    }

    /**
     * Only direct children named exactly "MenuItem" are considered; every item is added before its
     * own children are built, so menu order follows document order.
     */
    private void BuildMenu(Node Item, JMenu Parent)
    /*
     * Rekursives Erzeugen der MenuItems im Menu.
     */
    {
        Node Child;
        JMenu ChildMenu;
        NodeList Children = Item.getChildNodes();
        int len = Children.getLength();
        for (int idx = 0; idx < len; idx++)
        {
            Child = Children.item(idx);
            if (Child != null && Child.getNodeName().compareTo("MenuItem") == 0)
            {
                ChildMenu = AddMenuNode(Child, Parent);
                BuildMenu(Child, ChildMenu);
            }
        }
    }
    
    public void BuildSubMenu(Document XmlDoc, JMenu SubMenu)
    {
        // Uses the first MenuInfo element in the document; the document must contain at least one.
        Node Item = (Node) XmlDoc.getElementsByTagName("MenuInfo").item(0);
        BuildMenu(Item, SubMenu);
    }
    
    /**
     * Returns null if no builder can be created, after printing the stack trace.
     */
    public Document GetNewDocument()
    /*
     * Create empty XML document.
     */
    {
        Document NewDoc; NewDoc = null;
        try
        {
            DocumentBuilder Builder = MainExtension.DomFactory.newDocumentBuilder();
            NewDoc = Builder.newDocument();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        
        return NewDoc;
    }
    
    public Document GetGeoCapabilities(String GeoService)
    /*
     * GeoProxy-REQUEST für die Abfrage aller von dem GeoServer unterstützten
     * Funktionen, bzw. seine Capabilities.
     */
    {
        Document CapsDoc;
        InputStream XmlStream = null;
        ZipInputStream ZipStream; // Needed if Capabilities doc is zipped.
        String FileZipStream, ContentZip; // needed if GeoCaps is a zipped stream file
        
        CapsDoc = null;
        try
        {
            String Service = GetWebService();
            String Url = Service + "?service=GeoProxy&action=GeoCapabilities&server=" + GeoService + "&param=REQUEST=capabilities";
            if (IsDiagMode())
                System.out.println("GeoCapabilities URL=" + Url);
            URL Resource = new URL(Url);
            URLConnection Connection = Resource.openConnection();
            Connection.setUseCaches(false);
            FileZipStream = Connection.getHeaderField("FileZipStream");
            ContentZip = Connection.getContentType();
            XmlStream = Connection.getInputStream();
            // The body is unzipped only if the FileZipStream header ends in ".xml" and the content
            // type is exactly "application/zip", ignoring case; otherwise it is parsed as plain
            // XML.
            if (FileZipStream != null && ContentZip != null &&
                FileZipStream.toLowerCase().endsWith(".xml") && //  Beispiel "Caps.xml"
                ContentZip.toLowerCase().compareTo("application/zip") == 0)
            {
                ZipStream = new ZipInputStream(XmlStream);
                // Only the first zip entry is read; later entries are ignored.
                ZipStream.getNextEntry();
                // From here on, closing XmlStream also closes the zip stream and the connection
                // stream it wraps.
                XmlStream = ZipStream;
            }
            
            CapsDoc = Xml2Dom(XmlStream);
        }
        catch (Throwable ex)
        {
            System.out.println("GetGeoCapabilities " + ex.getClass().getName() + " getting capabilities document.");
            ex.printStackTrace();
            // Any failure, including a parse failure inside Xml2Dom, gives null to the caller.
            CapsDoc = null;
        }
        finally
        {
            try
            {
                if (XmlStream != null)
                    XmlStream.close();
            }
            catch (IOException ie)
            {    
            }
        }
        return CapsDoc;
    }

    public Document Xml2Dom(InputStream XmlStream)
    {
        return Xml2Dom(XmlStream, false);
    }
    
    /**
     * Returns null on any failure after printing the error. The caller still owns and closes
     * XmlStream.
     */
    public Document Xml2Dom(InputStream XmlStream, boolean ForceDiag)
    /*
     * Convert XML input stream to DOM Document.
     */
    {
        Document DomDoc;
        
        DomDoc = null;
        try
        {
            InputStream InStream = XmlStream;
            // Stream to string and again to stream for diagnosis purpose.
            if (ForceDiag || IsDiagMode())
            {
                // In diagnosis mode the whole stream is read and printed first, so the parser must
                // then read from an in-memory copy of the text.
                int InpCnt, BufLen = 16384; // Lesepuffergröße
                byte[] StreamBuf = new byte[BufLen + 16];
                StringBuffer InString = new StringBuffer();
                while ((InpCnt = InStream.read(StreamBuf, 0, BufLen)) != -1)
                    InString.append(new String(StreamBuf, 0, InpCnt));
                String InStr = InString.toString();
                System.out.println("XML=" + InStr);
                InStream = new ByteArrayInputStream(InStr.getBytes());
            }
            DocumentBuilder Builder = MainExtension.DomFactory.newDocumentBuilder();
            DomDoc = Builder.parse(InStream);
        }
        catch (SAXParseException spe)
        {
            // Error generated by the parser
            System.err.println("Xml2Dom: XML parsing error at line " + spe.getLineNumber() + "\n         " + spe.getMessage());
            // Use the contained exception, if present
            Exception x = spe;
            if (spe.getException() != null) x = spe.getException();
            x.printStackTrace();
        }
        catch (SAXException sxe)
        {  // Error generated by this application
            // (or a parser-initialization error)
            Exception x = sxe;
            if (sxe.getException() != null) x = sxe.getException();
            x.printStackTrace();
        }
        catch (ParserConfigurationException pce)
        {  // Parser with specified options can't be built
            pce.printStackTrace();
        }
        catch (IOException ioe)
        {  // I/O error
            ioe.printStackTrace();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }    
        return DomDoc;
    }
    
    public Document MakeGeoGml(CGeoShape GeoShape, int GmlType, boolean FlipAxis, boolean SinglePoint)
    {
        return CtrlImage.MakeGeoGml(GeoShape, GmlType, FlipAxis, SinglePoint);
    }

    /**
     * Returns an open stream that the caller must close, or null on any failure.
     */
    public InputStream UrlStream(String Url, boolean notice)
    {
        InputStream InStream;
        try
        {
            if (IsVerboseMode())
                System.err.println("URL: " + Url);
            URL Resource = new URL(Url);
            URLConnection Connection = Resource.openConnection();
            Connection.setUseCaches(false);
            InStream = Connection.getInputStream();
        }
        catch (MalformedURLException me)
        {
            me.printStackTrace();
            InStream = null;
        }
        catch (IOException ioe)
        {  // I/O error
            // A FileNotFoundException is printed only when notice is set; every other error is
            // always printed.
            InStream = null;
            // FileNotFoundException nur bei gewünschter Meldung ausgeben.
            if (!(ioe instanceof FileNotFoundException)) 
                ioe.printStackTrace();
            else if (notice)
                ioe.printStackTrace();
        }
        catch (Throwable ex)
        {
            InStream = null;
            ex.printStackTrace();
        }
        
        // With notice set, every failure also prints the URL.
        if (InStream == null && notice)
            System.err.println("URL Verbindungs-Fehler: " + Url);
        
        return InStream;
    }
    
    public BufferedReader BuildConnection(String Url)
    {
        BufferedReader Reader;
        
        try
        {
            // If UrlStream returns null, the InputStreamReader constructor throws, so that case
            // also ends in a null reader and the delayed error message.
            Reader = new BufferedReader(new InputStreamReader(UrlStream(Url, false)));
        }
        catch (Throwable ex)
        {
            Reader = null;
            ex.printStackTrace();
            DelayErrorMessage("Fehler beim Aufbau der URL Server-Verbindung:\n" + Url);
        }
        
        return Reader;
    }

    /**
     * Writes the low 8 bits of hexByte as two uppercase digits, high nibble first. For example,
     * 0xA7 gives "A7", and -1 gives "FF" because each nibble is masked.
     */
    private void ByteToHex(int hexByte, StringBuffer strBuf)
        throws Exception
    /*
     * Hängt das Byte als zwei Hex-Ziffern an den Puffer an.
     */
    {
        int hex = (hexByte >> 4) & 0x0f;
        if (hex >= 10 && hex <= 15)
            strBuf.append((char) ('A' + (hex - 10)));
        else if (hex < 0 || hex > 9)
            throw new Exception("ByteToHex: invalid character '" + hexByte + "'(" + String.valueOf(hexByte) + ")");
        else
            strBuf.append((char) ('0' + hex));

        hex = hexByte & 0x0f;
        if (hex >= 10 && hex <= 15)
            strBuf.append((char) ('A' + (hex - 10)));
        else if (hex < 0 || hex > 9)
            throw new Exception("ByteToHex: invalid character '" + hexByte + "'(" + String.valueOf(hexByte) + ")");
        else
            strBuf.append((char) ('0' + hex));
    }
    
    /**
     * Posts a serialized CMiscCall to the web service and returns the connection after the body
     * has been written. The caller reads the response from it.
     */
    protected URLConnection OpenMiscService(String Service,
                                            String Action,
                                            String Ident,
                                            String MiscCmd,
                                            Object[] MiscObj)
        throws Exception
    {        
        URLConnection Connection = null;
        String Url = GetWebService() + "?service=" + Service + "&action=" + Action;
        URL Resource = new URL(Url);

        if (IsDiagMode())
        {
            String Diag;
            
            Diag = "OpenMiscService: ";
            
            // Show actual interpretation of Request for diagnosis purposes.
            
            Diag += "URL=" + Url;
            
            if (MiscCmd == null)
                Diag += " CMD=null";
            else
                Diag += " CMD=" + MiscCmd;
            
            if (MiscObj == null)
                Diag += " OBJ=null";
            else
            {
                for (int idx = 0; idx < MiscObj.length; idx ++)
                {
                    Object Item = MiscObj[idx];
                    String Text;
                    if (Item.getClass().isArray())
                    {
                        // In the diagnosis text, array elements must be object arrays, which are
                        // shown as "[a][b]".
                        Object Items[] = (Object[]) Item;
                        Text = "";
                        for (Object Word : Items)
                            Text += "[" + Word + "]";
                    }
                    else
                        Text = MiscObj[idx].toString();
                    Diag += " OBJ[" + idx + "]='" + Text.toString() + "'";
                }
            }
            
            System.out.println(Diag);
        }
        
        CMiscCall Misc = new CMiscCall(MiscCmd,
                                       MiscObj,
                                       MainCipher.Encrypt(MainCipher.ParMarshal(Ident)),
                                       IsDiagMode());
        
        int length = Misc.Cipher.length;
        // The request is serialized completely into memory first, so that Content-Length can be
        // set before the body is sent.
        ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(16384);
        ObjectOutputStream OutStream = new ObjectOutputStream(ByteStream);

        // Serialize request data
        OutStream.writeObject(Misc);
        OutStream.writeInt(length);
        OutStream.writeInt(length);
        OutStream.flush();
        OutStream.close();

        // Transfer  request data
        Connection = Resource.openConnection();
        Connection.setUseCaches(false);
        Connection.setDoOutput(true);
        Connection.setRequestProperty("Content-Type", "application/zip");
        Connection.setRequestProperty("Content-Length", String.valueOf(ByteStream.size()));
        ByteStream.writeTo(Connection.getOutputStream());
        ByteStream.flush();
        ByteStream.close();

        return Connection;
    }

    /**
     * Overridden so that setting the cursor on the frame has no effect; each call only logs and
     * dumps the calling stack.
     */
    public void setCursor(Cursor cursor)
    {
        System.err.println("CMainFrame.setCursor: This function is no longer accessible!");
        Thread.dumpStack();
    }

    public void DrawGeoShape(CGeoShape GeoShape)
        {
            CtrlImage.DrawGeoShape(GeoShape);
        }

    public void DrawRubberRect(Point Pt1, Point Pt2, boolean restore)
    {
        CtrlImage.DrawRubberRect(Pt1, Pt2, restore);
    }

    protected CGeoShape GetSelectionShape(CRect GeoRect)
    {
        return CtrlFeatureInfo.GetSelectionShape(GeoRect);
    }

    public void AreaCoordinate()
    {
        if (MainExtension.DlgCoords == null)
            MainExtension.DlgCoords = new CDlgCoords(this, "Koordinate suchen");

        MainExtension.DlgCoords.setVisible(true);

        MainExtension.DlgCoords.SetPosition(CtrlOverview.GetGeoMarkX(),
                                            CtrlOverview.GetGeoMarkY());
    }
    
    /**
     * Type 1 to 10 selects the dialog; any other value does nothing. Each dialog is modal, is
     * disposed after use, and acts only on CloseStatus 1.
     */
    public void AreaDlg(int Type)
    /*
     * Zeigt den Suchdialog des gewählten Typs und zoomt bei Bestätigung
     * (CloseStatus 1) auf das gefundene Gebiet.
     */
    {
        CRect Area;
        
        switch (Type)
        {
            case 1:
                {
                    CDlgAreaGmdGeo DlgAreaGmd = new CDlgAreaGmdGeo(this, "Gemeindegebiet suchen");
                    DlgAreaGmd.setVisible(true);

                    if (DlgAreaGmd.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgAreaGmd.GeoPt1X, DlgAreaGmd.GeoPt1Y, DlgAreaGmd.GeoPt2X, DlgAreaGmd.GeoPt2Y);
                        AreaZoom(Area, true, GetAliasName("GMD"));
                    }

                    DlgAreaGmd.dispose();
                }
            	break;
            case 2:
                {
                    CDlgAreaSite DlgAreaSite = new CDlgAreaSite(this, "Ortsgebiet suchen");
                    DlgAreaSite.setVisible(true);

                    if (DlgAreaSite.DlgExt.CloseStatus == 1)
                    {
                        Dimension Extent = new Dimension();
                        
                        // Nothing happens if the pane extent cannot be read. Otherwise the view is
                        // centred on the midpoint of the found area; for corners (100, 200) and
                        // (300, 400) the centre is (200, 300).
                        if (CtrlImage.GetPaneExtent(Extent))
                        {
                            CtrlImage.ZoomRegion((DlgAreaSite.GeoPt1X + DlgAreaSite.GeoPt2X) / 2.0,
                                                 (DlgAreaSite.GeoPt1Y + DlgAreaSite.GeoPt2Y) / 2.0,
                                                 GetPixelSize() * Extent.width * 12500.0);
                        }
                    }

                    DlgAreaSite.dispose();
                }
            	break;
            case 3:
                {
                    CDlgQueryDfk DlgDfk = new CDlgQueryDfk(this, "Flurst\u00fcck suchen");
                    DlgDfk.setVisible(true);
                
                    if (DlgDfk.DlgExt.CloseStatus == 1)
                    {
                        CDlgQueryDfk.CMemState MemState = CDlgQueryDfk.MemState;

                        String Ident = MemState.Ident();

                        // Set marker
                        if (MemState.GeoPosX > 0.0 && MemState.GeoPosY > 0.0)
                        {
                            AddPin(MakePin(new ImageIcon(CMainFrame.class.getResource("res_pin_haus.gif")).getImage(),
                                           1, 14,
                                           MemState.GeoPosX, MemState.GeoPosY,
                                           Ident,
                                           null));
                        }
                        
                        // The map zooms only when all four corner coordinates are positive.
                        if (MemState.GeoPt1X > 0.0 && MemState.GeoPt1Y > 0.0 &&
                            MemState.GeoPt2X > 0.0 && MemState.GeoPt2Y > 0.0)
                        {
                            Area = new CRect(MemState.GeoPt1X, MemState.GeoPt1Y, MemState.GeoPt2X, MemState.GeoPt2Y);
                            AreaZoom(Area, true, DlgDfk.ZoomLayerName());
                        }

                        // Selektion
                        String Query = DlgDfk.SingleQuery();
                        // The selection runs whenever a query exists, even if the corners were
                        // zero and no zoom took place.
                        if (Query.length() > 0)
                            ListSelect(DlgDfk.QueryLayerName(),
                                       Query,
                                       MemState.GeoPt1X, MemState.GeoPt1Y, MemState.GeoPt2X, MemState.GeoPt2Y,
                                       0);
                    }

                    DlgDfk.dispose();
                }
            	break;
            case 4:
                {
                    CDlgAreaLkr DlgAreaLkr = new CDlgAreaLkr(this, "Landkreisgebiet suchen");
                    DlgAreaLkr.setVisible(true);

                    if (DlgAreaLkr.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgAreaLkr.GeoPt1X, DlgAreaLkr.GeoPt1Y, DlgAreaLkr.GeoPt2X, DlgAreaLkr.GeoPt2Y);
                        AreaZoom(Area, true, GetAliasName("LKR"));
                    }

                    DlgAreaLkr.dispose();
                }
            	break;
            case 5:
                {
                    CDlgAreaGmk DlgAreaGmk = new CDlgAreaGmk(this, "Gemarkungsgebiet suchen");
                    DlgAreaGmk.setVisible(true);

                    if (DlgAreaGmk.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgAreaGmk.GeoPt1X, DlgAreaGmk.GeoPt1Y, DlgAreaGmk.GeoPt2X, DlgAreaGmk.GeoPt2Y);
                        AreaZoom(Area, true, GetAliasName("GMK"));
                    }

                    DlgAreaGmk.dispose();
                }
            	break;
            case 6:
                {
                    CDlgAreaRio DlgAreaRio = new CDlgAreaRio(this, "Regionsgebiet suchen");
                    DlgAreaRio.setVisible(true);

                    if (DlgAreaRio.DlgExt.CloseStatus == 1)
                    	UpdateImage(DlgAreaRio.GeoPt1X, DlgAreaRio.GeoPt1Y, DlgAreaRio.GeoPt2X, DlgAreaRio.GeoPt2Y);

                    DlgAreaRio.dispose();
                }
            	break;
            case 7:
                {
                    CDlgCards25 DlgCards25 = new CDlgCards25(this, "TK25 Gebiet suchen");
                    DlgCards25.setVisible(true);

                    if (DlgCards25.DlgExt.CloseStatus == 1)
                    {
                    	Area = new CRect(DlgCards25.GeoPt1X, DlgCards25.GeoPt1Y, DlgCards25.GeoPt2X, DlgCards25.GeoPt2Y);
                        // The map-sheet searches (TK25, TK50, TK100) pass false to AreaZoom, while
                        // the area and address searches pass true.
                        AreaZoom(Area, false, GetAliasName("TK25"));
                    }

                    DlgCards25.dispose();
                }
            	break;
            case 8:
                {
                    CDlgCards50 DlgCards50 = new CDlgCards50(this, "TK50 Gebiet suchen");
                    DlgCards50.setVisible(true);

                    if (DlgCards50.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgCards50.GeoPt1X, DlgCards50.GeoPt1Y, DlgCards50.GeoPt2X, DlgCards50.GeoPt2Y);
                        AreaZoom(Area, false, GetAliasName("TK50"));
                    }

                    DlgCards50.dispose();
                }
            	break;
            case 9:
                {
                    CDlgCards100 DlgCards100 = new CDlgCards100(this, "TK100 Gebiet suchen");
                    DlgCards100.setVisible(true);
                    
                    if (DlgCards100.DlgExt.CloseStatus == 1)
                    {
                        Area = new CRect(DlgCards100.GeoPt1X, DlgCards100.GeoPt1Y, DlgCards100.GeoPt2X, DlgCards100.GeoPt2Y);
                        AreaZoom(Area, false, GetAliasName("TK100"));
                    }

                    DlgCards100.dispose();
                }
            	break;
            case 10:
                {
                    CDlgAreaHome DlgHome = new CDlgAreaHome(this, "Adresse suchen", MainExtension.AdrInfo);
                    DlgHome.setVisible(true);
                
                    // The address point becomes a 100 x 100 box around it; for point (1000, 2000)
                    // the box is (950, 1950) to (1050, 2050).
                    if (DlgHome.DlgExt.CloseStatus == 1)
                    	AreaZoom(new CRect(DlgHome.AdrInfo.GeoPtX - 50.0, DlgHome.AdrInfo.GeoPtY - 50.0, DlgHome.AdrInfo.GeoPtX + 50.0, DlgHome.AdrInfo.GeoPtY + 50.0), true, GetAliasName("HAUS"));

                    DlgHome.dispose();
                }
            	break;
            default:
                break;
        }
    }

    public String Encrypt(String PlainText)
    {
        return MainCipher.Encrypt(PlainText);
    }

    public String Decrypt(String CipherText)
    {
        return MainCipher.Decrypt(CipherText);
    }
    
    public byte[] Encrypt(byte[] OriginalBytes)
    /*
    * Encrypt value of a byte array.
    */
    {
        return MainCipher.Encrypt(OriginalBytes);
    }
    
    public byte[] Decrypt(byte[] CipherBytes)
    /*
    * Decrypt value of a byte array.
    */
    {
        return MainCipher.Decrypt(CipherBytes);
    }

    /**
     * Unlike Encrypt and Decrypt, errors are caught here: the parameter is printed to stderr and
     * null is returned.
     */
    public byte[] ParMarshal(String Param)
    /*
    * Serialize (marshall) string parameter and return
    * content as byte array.
    * 
    * @param Param the parameter value which is to marshal.
    * @return the marshalled value, or null on error.
    * 
    */
	{
        byte[] Result = null;
        
        try
        {
            Result = MainCipher.ParMarshal(Param);
        }
        catch (Throwable ex)
        {
            System.err.println(Param);
            ex.printStackTrace();
        }
            
        return Result;
    }
}
