package ValdeTo;

import TalveLin.CLocaLib;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.print.Printable;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.swing.JComponent;
import javax.swing.Timer;

/** 
  Objekt zur Bildbearbeitung (Bildbetrachter, Zeichnen von Objekten,
  Aufruf der einzelnen Funktionen).
*/
//============================================================================
public class CCtrlImage extends JComponent
  implements  Printable, IExternModule
{
  private CMainFrame      MainFrame = null;    // Verweis auf MainFrame

  private CMapManager     MapMan = null;       // Verweis auf Kartenarchiv
  private CImgInfo        ImgInfo = null;      // Verweis auf Bildinformation
  

  private Timer           InfoTimer = null;    // Timer für Sachdaten-Info
  
  private Timer           WheelTimer = null;

  private QueryRecordCounter QueryCounter = null;

  protected CArea         Mess = null;            // Objekt zum Messpolygon aufbauen
  private CRect           ZoomRect = null;
  private int             WheelZoom = 0;          // Mausrad-Zoom
  
  private boolean         Dragged = false;
  private boolean         KickAntiLine = false;
  private boolean         AntiDrawMode = false;   // Merker: 'Antilinie' gesetzt


//============================================================================
//============================================================================

  public class doubleBox {
         /**
          * Out parameter: GetDistance stores the last segment length here.
          */
         public double Value=0.0;			// Rückgabewert per Referenz
  }

  /**
   *  Sachdaten abfragen
   *
   *  Sachdaten der Objekte in übergebener Koordinatenkarte unter
   *  Beachtung der aktiven Themen ermitteln
   *
   * QueryLayers enthält das Objekt TreeLayerInfo, das die Information über
   *   die QueryLayer auf den Selektionsservices enthält oder null.
   *   Im Falle null werden die QueryLayer dem übergeordneten
   *   Anwendungsobjekt MainFrame entnommen.
   *
   * Geo(Pt1X/Pt1Y) übergibt die untere linke Ecke der Koordinatenkarte
   *   in Geo-Koordinaten
   *
   * Geo(Pt2X/Pt2Y) übergibt die obere rechte Ecke der Koordinatenkarte
   *   in Geo-Koordinaten
   *
   * ResultMode gibt an, wie mit vorhandener Ergebnisliste zu verfahren ist;
   *   bei 1 wird die vorhandene Ergebnisliste vor der Abfrage gelöscht.
   */
   protected void ReadFeatureInfo(TreeLayerInfo QueryLayers, double GeoPt1X, double GeoPt1Y, 
                                  double GeoPt2X, double GeoPt2Y, int ResultMode) {
    MainFrame.SetStatusbarText("Sachdaten werden abgefragt, bitte warten...", 3);
    UpdateCursor(MainFrame.ToolWait);
    //
    // Bereichsgeometrie aufbauen
    // 
    CRect      GeoRect = new CRect(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
    TreeLayerInfo QueryInfo = (QueryLayers != null) ? QueryLayers : MainFrame.GetVisibleLayers();
    //
    // Falls nichts sichtbar ist, abbrechen
    // 
    if (QueryInfo.QueryLayerCount == 0) {
      MainFrame.MessageBox("Es ist kein Thema mit Sachdateninformation ausgewählt.");
    }
    else {
      //
      // Bearbeiten aller eingestellten Services
      // 
      // 1.VOR Aufruf der Selektionen
      // First of all initialize a counter to guarantee uniform global limitations 
      QueryCounter.Reset();
      // ResultMode 1: vorhandene Ergebnisliste löschen
      if (ResultMode == 1) {
        // The list is cleared once here; passing 0 on keeps each service and EndFeatureQuery from
        // clearing it again.
        ResultMode = 0;
        MainFrame.ClearFeatures();
      }
      MainFrame.SetFeatureState(2);
      MainFrame.ViewFeatures();
      // 2.Select Services
      Enumeration    nSvcs = QueryInfo.QueryServices.keys();
      while (nSvcs.hasMoreElements()) {
        // Errors are caught per service so one failing service does not stop the rest.
        try {
          // Only the remaining budget is offered to the next service; once it is used up, later
          // services are not queried.
          int MaxCount = QueryCounter.QueryCountMax - QueryCounter.GetCounter();
          if (MaxCount <= 0) break;
          String QueryService  = (String)nSvcs.nextElement();
          Hashtable /*<String, CLayerInfo>*/ Query_Layers = (Hashtable)QueryInfo.QueryServices.get(QueryService);
          ModFeatureInfo ModInfo = new ModFeatureInfo(QueryService, Query_Layers, null, GeoRect, ResultMode, MaxCount,
                                                      MainFrame.GetRecordLimit(QueryService));
          ModInfo.RecordCounter = QueryCounter;
          IExternModule Module = MainFrame.GetSelectionModule(QueryService);
          InfoTimer.restart();
          // A registered selection module handles the service; otherwise the built-in rectangle
          // query is used.
          if (Module != null) {
            Module.selectRectangle(ModInfo);
          }
          else {
            QueryRectangle(ModInfo);
          }
          // Ergebnis in interne Objekte übernehmen
          if (ModInfo.Result != null) AddQueryData(ModInfo.Result, ModInfo);
        }
        catch(Throwable ex) {
          ex.printStackTrace();
        }
      } // endwhile Service
    } // endelse QueryInfo.QueryLayerCount==0
      // 3.NACH Aufrufe abschließen
      EndFeatureQuery(QueryCounter, ResultMode, QueryInfo.QueryLayerCount > 0, true);
   }

  
////////////////////////////////////////////////////////////////////////////////

  private String AddSqlSearch(String FieldName, String SearchText, boolean full)
  {
    // An empty field name or "ignore" yields "", which callers treat as no constraint.
    if ((FieldName.length() > 0) && (FieldName.compareToIgnoreCase("ignore") != 0)) {
      // A leading '#' marks a non-string field; it is cast to varchar(255) so LIKE works, and the
      // '#' is stripped from the name.
      if (FieldName.charAt(0) == '#') { // anything else than String
        if (SearchText.length() > 0) {
          String Search = MainFrame.ToUpperCase(CMainExtension.ApostSql(SearchText));
          try {
            // full gives a contains match ("%"+text+"%"), otherwise a prefix match (text+"%").
            Search = (full ? ("%"+Search+"%") : (Search+"%"));
            // The LIKE pattern is URL-encoded before it goes into the SQL text: '%' becomes "%25"
            // and a space becomes "+". If encoding throws, the unencoded pattern with wildcards is
            // used.
            Search = URLEncoder.encode(Search, "UTF-8");
          }
          catch (Throwable ex) {
            ex.printStackTrace();
          }
          return "upper(cast("+FieldName.substring(1)+" as varchar(255))) like '"+Search+"'";
        }
        else {
          // An empty search on a non-string field matches every row.
          return "1=1";
        }
      }
      else {
        String Search = MainFrame.ToUpperCase(CMainExtension.ApostSql(SearchText));
        try {
          Search = (full ? ("%"+Search+"%") : (Search+"%"));
          Search = URLEncoder.encode(Search, "UTF-8");
        }
        catch (Throwable ex) {
          ex.printStackTrace();
        }
        return "upper("+FieldName+") like '"+Search+"'";
      }
    }
    else {
      return "";
    }
  } // END AddSqlSearch


  private String MakeWfsLike(String FieldName, String Text)
  {
    // The text is wrapped in '*' on both sides, so this is a contains match.
    return "<ogc:PropertyIsLike wildCard='*' singleChar='?' escapeChar='!'>"
           +" <ogc:PropertyName>"+FieldName+"</ogc:PropertyName>"
           +"<ogc:Literal>*"+MainFrame.Utf8EncodeStr(Text)+"*</ogc:Literal>"
           +"</ogc:PropertyIsLike>";
  } // END MakeWfsLike()
  

  private String MakeWfsEqual(String FieldName, String Text)
  {
    return "<ogc:PropertyIsEqualTo>"
           +"<ogc:PropertyName>"+FieldName+"</ogc:PropertyName>"
           +"<ogc:Literal>"+MainFrame.Utf8EncodeStr(Text)+"</ogc:Literal>"
           +"</ogc:PropertyIsEqualTo>";
  } // END MakeWfsEqual()



  private String AddXmlSearch(String Prefix, String FieldName, String FieldID, String SearchText)
  {
    int Count = 0;
    StringBuilder Queries = new StringBuilder();
    // An empty search text gives an empty filter.
    if (SearchText.length() > 0) {
      if ((FieldName.length() > 0) && (FieldName.compareToIgnoreCase("ignore") != 0)) {
        if (FieldName.charAt(0) == '#') { // something else than String
          FieldName = FieldName.substring(1);
          try {
            // Numeric fields are only compared for equality, and only when SearchText parses as a
            // double; otherwise the field adds nothing.
            Double.parseDouble(SearchText);
            Queries.append(MakeWfsEqual(Prefix+FieldName, SearchText));
            Count++;
          }
          catch (Exception e) {
          }
        } // End Not String
        else if (Character.isLowerCase(SearchText.charAt(0))) {
          String Text = SearchText;
          Queries.append(MakeWfsLike(Prefix+FieldName, Text));
          Count++;
          Text = Character.toUpperCase(SearchText.charAt(0))+SearchText.substring(1);
          Queries.append(MakeWfsLike(Prefix+FieldName, Text));
          Count++;
        } // End lowerCase
        else {
          String Text = (SearchText.substring(0,1)).toLowerCase()+SearchText.substring(1);
          Queries.append(MakeWfsLike(Prefix+FieldName, Text));
          Count++;
          Text = SearchText;
          Queries.append(MakeWfsLike(Prefix+FieldName, Text));
          Count++;
        }
      } // End IF FieldName
      if ((FieldID.length() > 0) && (FieldID.compareToIgnoreCase("ignore") != 0)) {
        if (FieldID.compareTo("GMLID") == 0) {
          Queries.append("<ogc:ResourceId rid=\""+MainFrame.Utf8EncodeStr(SearchText)+"\"/>");
        } // End GMLID
        else if (FieldID.charAt(0) == '#') { // something else than String
          FieldID = FieldID.substring(1);
          try {
            Double.parseDouble(SearchText);
            Queries.append(MakeWfsEqual(Prefix+FieldID, SearchText));
            Count++;
          }
          catch(Exception e) {
          }
        } // End Not String
        else if (Character.isLowerCase(SearchText.charAt(0))) {
          String Text = SearchText;
          Queries.append(MakeWfsLike(Prefix+FieldID, Text));
          Count++;
          Text = Character.toUpperCase(SearchText.charAt(0))+SearchText.substring(1);
          Queries.append(MakeWfsLike(Prefix+FieldID, Text));
          Count++;
        } // End lowerCase
        else {
          String Text = SearchText.substring(0,1).toLowerCase()+SearchText.substring(1);
          Queries.append(MakeWfsLike(Prefix+FieldID, Text));
          Count++;
          Text = SearchText;
          Queries.append(MakeWfsLike(Prefix+FieldID, Text));
          Count++;
        }
      } // End IF FieldID
    } // End true data
    // Count > 1 means alternatives, which must be OR-combined; a single clause is returned bare.
    if (Count > 1)
      return "<ogc:Or>"+Queries.toString()+"</ogc:Or>";
    else
      return Queries.toString();
  } // END AddXmlSearch()


///////////////////////////////////////////////////////////////////////////////
//  
// Attributsuche über alle abfragbaren Themen
// 
///////////////////////////////////////////////////////////////////////////////
  protected void ReadFeatureSearch(TreeLayerInfo QueryLayers,
                                   String Query, int ResultMode) {
    MainFrame.SetStatusbarText("Sachdaten werden abgefragt, bitte warten...", 3);
    UpdateCursor(MainFrame.ToolWait);
    //
    // Themen ermitteln
    //
    TreeLayerInfo QueryInfo = (QueryLayers != null) ? QueryLayers : MainFrame.GetVisibleLayers();
    if (QueryInfo.QueryLayerCount == 0) {
      MainFrame.MessageBox("Es ist kein Thema mit Sachdateninformation ausgewählt.");
    }
    else {
      // First of all initialize a counter to guarantee uniform global limitations 
      QueryCounter.Reset();
      // ResultMode 1: vorhandene Ergebnisliste löschen
      if (ResultMode == 1) {
        ResultMode = 0;
        MainFrame.ClearFeatures();
      }
      MainFrame.SetFeatureState(2);
      MainFrame.ViewFeatures();
      Enumeration    nSvcs = QueryInfo.QueryServices.keys();
      while (nSvcs.hasMoreElements()) {
        try {
          //
          // select service
          //
          int MaxCount = QueryCounter.QueryCountMax - QueryCounter.GetCounter();
          if (MaxCount <= 0) break;
          String QueryService  = (String)nSvcs.nextElement();
          Hashtable /*<String, CLayerInfo>*/ Query_Layers = (Hashtable)QueryInfo.QueryServices.get(QueryService);
          // The service type picks the query dialect: 1 WFS filter XML, 2 SQL WHERE text, 3
          // CLocaLib.
          int QuerySvcType = MainFrame.GetGeoServiceType(QueryService);
          //
          // Falls Dienst selektierverboten ist, ignorieren
          //
          if (MainFrame.GetServiceProperty(QueryService, "NoSearch").toLowerCase().compareTo("on") == 0) {
            System.out.println("ReadFeatureSearch: GeoService '"+QueryService+"' ist für Attributabfrage gesperrt.");
            continue;
          }
          //
          // compile query for each separate layer
          //
          Enumeration nKeys = Query_Layers.keys();
          while (nKeys.hasMoreElements()) {
            CLayerInfo  Layer = (CLayerInfo)Query_Layers.get((String)nKeys.nextElement());
            String      FeatureQuery = "";

            switch (QuerySvcType) {
              case 1: {
                String Prefix = MainFrame.MainExtension.WfsLayerPrefix(Layer.TypeName);
                FeatureQuery = AddXmlSearch(Prefix, Layer.SearchName, Layer.SearchIdent, Query);
                break;
              }
              case 2: {
                // Ident and name clauses are joined with " or " without parentheses; either may be
                // empty.
                FeatureQuery = AddSqlSearch(Layer.SearchIdent, Query, true);
                String Constraint = AddSqlSearch(Layer.SearchName, Query, true);
                if (Constraint.length() > 0) {
                  if (FeatureQuery.length() > 0)
                    FeatureQuery = FeatureQuery+" or "+Constraint;
                  else
                    FeatureQuery = FeatureQuery+Constraint;
                }
                break;
              }
              case 3: {
                try {
                  // Only type 3 maps a null Query to "".
                  String Search = (Query == null) ? "" : CMainExtension.ApostSql(Query);
                  FeatureQuery = ((CLocaLib)MainFrame.MainExtension.GetLocaLib()).AddSqlSearch(Layer, Search);
                }
                catch(Throwable lex) {
                  lex.printStackTrace();
                }
                break;
              }
              default: {
              }
            } // END switch QuerySvcType
            // A skipped layer keeps whatever FeatureQuery it held before; a layer with search
            // fields but an empty query gets "".
            if ((FeatureQuery.length() == 0) && (Layer.SearchIdent.length() == 0) && (Layer.SearchName.length() == 0) ) {
              System.out.println("ReadFeatureSearch: Thema '"+Layer.Text+"' hat keine Suchfelder.");
              continue; // ignore this layer
            }
            Layer.FeatureQuery = FeatureQuery;
          } // End Layer
          //
          // Send query
          //
          ModFeatureInfo ModInfo = new ModFeatureInfo(QueryService, Query_Layers, null, null, ResultMode, MaxCount,
                                                      MainFrame.GetRecordLimit(QueryService));
          ModInfo.RecordCounter = QueryCounter;
          InfoTimer.restart();
          // Returns error text, or null on success.
          String ErrorTxt = ReadAlphaData(ModInfo, true);
          if (ErrorTxt != null) {
            MainFrame.MessageBox(ErrorTxt);
          }
          if (ModInfo.Result != null) {
              AddQueryData(ModInfo.Result, ModInfo);
          }
        }
        catch(Throwable ex) {
          ex.printStackTrace();
        }
      } // End Service
    } // endelse QueryInfo.QueryLayerCount==0
    EndFeatureQuery(QueryCounter, ResultMode, QueryInfo.QueryLayerCount > 0, false);
  } // END ReadFeatureSearch()
  
////////////////////////////////////////////////////////////////////////////////////////////////  


////////////////////////////////////////////////////////////////////////////////////////////////
//
// Messaktion
//
////////////////////////////////////////////////////////////////////////////////////////////////
  protected void ShowMeasure(Point Pos, CPoint SnapPos){
    if ((Mess != null) && MainFrame.GetMessVisibility() && ImgInfo.IsImgValid()) {
      char cb = ' ';
      char cm = 'm';
      char ck = 'k';
      // 0xb2 is the superscript two, giving "m²" and "km²".
      char cs = (char)(0xb2);
      CPoint GeoPt = null;
      //
      // Koordinate innerhalb der Zeichenfläche? - dann Anti-Messlinie zeichnen
      //
      if (MainFrame.IsActiveWindow() && (Pos != null) && !MainFrame.GetPopMenuArea().isShowing()) {
        // The position is clamped in place to 0..width/height, which also changes the caller's
        // Point.
        if (Pos.x < 0) Pos.x = 0;
        if (Pos.y < 0) Pos.y = 0;
        if (Pos.x >= ImgInfo.GetImgSize().width) Pos.x = ImgInfo.GetImgSize().width;
        if (Pos.y >= ImgInfo.GetImgSize().height) Pos.y = ImgInfo.GetImgSize().height;
        DrawAntiLine(Pos, true);
        // A snapped point takes precedence over the converted mouse position; without a usable
        // position GeoPt stays null.
        GeoPt = (SnapPos != null) ? (SnapPos) : new CPoint(ImgInfo.WndXGeo(Pos.x), ImgInfo.WndYGeo(Pos.y));
      }
      //
      // Last segment length, and total length
      //
      Object Part = Mess.GetActivePart();
      doubleBox  LastSeg = new doubleBox();
      
      double Measure = Mess.GetDistance(Part, GeoPt, LastSeg);
      String MsgText = " Strecke: "+ImgInfo.FormatGeo3(Measure, true);
      if (!Mess.IsPartComplete(Part)) {
        // While the part is still open, the last segment length is shown in parentheses.
        MsgText += " ("+ImgInfo.FormatGeo3(LastSeg.Value, true)+")";
      }
      if (MainFrame.MainExtension.GetMessShowFlaeche()) {
        Measure = Mess.GetArea(Part, GeoPt);
        MsgText += " / Fläche: ";
        // Above 1e6 m² the area is shown in km². For example, 2500000 gives 2.5 before formatting.
        if (Measure > 1.0e6) MsgText += ImgInfo.FormatD3.format(Measure/1.0e6)+cb+ck+cm+cs;
        else                 MsgText += ImgInfo.FormatD3.format(Measure)+cb+cm+cs;
      }
      MainFrame.SetStatusbarText(MsgText, 3);
    }
    else {
      MainFrame.SetStatusbarText("", 3);
    }
  }


  void OnMouseWheelMoved(MouseWheelEvent e)
  {
    // No wheel zoom while dragging.
    if (Dragged)
      return;

    Image ScaleImg = null;
    Image DrawImage = null;
    double RelScale = 1.0;
    boolean MouseCenter = MainFrame.MainExtension.MousePosZoom;
    boolean Translucent = MainFrame.MainExtension.GetSemiTransparency();

    Point WheelPos = e.getPoint();
    
    // Wheel
    WheelZoom -= e.getWheelRotation();
    if (WheelZoom > 0) RelScale = 1.0/Math.pow(2.0, WheelZoom);
    if (WheelZoom < 0) RelScale = Math.pow(2.0, -WheelZoom);
    CRect NewZoomRect = null;

    CSize MapUnit = ImgInfo.GetMapUnit();
    if (MouseCenter && (MapUnit.dX > 0.0) && (MapUnit.dY > 0.0)) {
      double ZoomX = ImgInfo.WndXGeo(WheelPos.x);
      double ZoomY = ImgInfo.WndYGeo(WheelPos.y);
      Dimension ImgSize = ImgInfo.GetImgSize();
      //
      // Calculate geo unit
      //
      CSize Unit = new CSize(RelScale*MapUnit.dX, RelScale*MapUnit.dY);
      // keep geo position under mouse fixed
      double Pt1X = ZoomX - Unit.dX*WheelPos.x;
      double Pt2Y = ZoomY + Unit.dY*WheelPos.y;
      double Pt2X = Pt1X + Unit.dX*ImgSize.width;
      double Pt1Y = Pt2Y - Unit.dY*ImgSize.height;
      NewZoomRect = new CRect(Pt1X, Pt1Y, Pt2X, Pt2Y);
    }
    else  { // Zoom normal
      CGeoRect NewSector = new CGeoRect();
      NewSector.SetGeoRect(GetActualSector());
      //
      // calculate and verify new sector!
      //
      if (NewSector.ScaleGeoRect(RelScale)) {
        NewZoomRect = NewSector.GetGeoRect();
      }
      ScaleImg = MapMan.GetScaleImage(Translucent, RelScale);
    }
    //
    // Verify, return if geo area too small to prevent endless calculating cycle
    //
    if (NewZoomRect != null) {
      // Too small an area resets the accumulated steps and paints nothing, so repeated wheel turns
      // cannot drive the extent below the limit.
      if (LimitZoomIn(NewZoomRect.Pt1X, NewZoomRect.Pt1Y, NewZoomRect.Pt2X, NewZoomRect.Pt2Y)) {
        WheelZoom = 0;
      }
      else {
        ZoomRect = NewZoomRect;
        // Restarting delays WheelTimer while the wheel keeps turning; meanwhile only a quick
        // preview is painted below.
        WheelTimer.restart();
        DrawImage = (ScaleImg == null) ? MapMan.GetMapImage(Translucent) : ScaleImg;
      }
    }
    e.consume();
    if (DrawImage != null) {
      Graphics g = getGraphics();
      
      // Graphics.drawImage takes the destination corners first, so sx* are the target area on
      // screen and dx* the source area in DrawImage. s is only used as a shift count in the
      // zoom-out branch, where WheelZoom <= 0 keeps it non-negative.
      int s = -WheelZoom;
      int w = DrawImage.getWidth(null);
      int h = DrawImage.getHeight(null);
      if (MouseCenter) {
        int sx1, sy1, sx2, sy2, dx1, dy1, dx2, dy2;
        if (RelScale < 1.0) { // draw whole image into new zoom rect
          sx1 = 0; sy1 = 0; sx2 = w; sy2 = h;
          // Zoom in: the window area of the smaller ZoomRect is stretched over the whole window.
          dx1 = ImgInfo.GeoXWnd(ZoomRect.Pt1X);
          dy1 = ImgInfo.GeoYWnd(ZoomRect.Pt2Y);
          dx2 = ImgInfo.GeoXWnd(ZoomRect.Pt2X);
          dy2 = ImgInfo.GeoYWnd(ZoomRect.Pt1Y);
        }
        else { // Zoom Image
          dx1 = 0;       dy1 = 0; dx2 = w;       dy2 = h;
          // Shrinks the whole image to (w >> s) x (h >> s) so the mouse pixel stays put. For
          // example, s=1, WheelPos.x=200, w=800 gives target 100..500, and source pixel 200 lands
          // at 100+100=200.
          sx1 = WheelPos.x - (WheelPos.x >> s);
          sy1 = WheelPos.y - (WheelPos.y >> s);
          sx2 = sx1 + (w >> s);
          sy2 = sy1 + (h >> s);
          g.setColor(Color.white);
          // The shrunk image leaves a border uncovered, so the old picture is blanked first.
          g.fillRect(0, 0, w, h);
        }
        g.drawImage(DrawImage, sx1, sy1, sx2, sy2, dx1, dy1, dx2, dy2, null);
      }
      else { // scale image or real map, draw centered
        int zw = w, zh = h, ox = 0, oy = 0;
        if (ScaleImg == null) { // real map
          // The real map is drawn centered at 1/RelScale size. For example, RelScale 2, w=800
          // gives zw=400, ox=200. White fill covers the border when shrinking.
          zw = (int)(zw/RelScale); zh = (int)(zh/RelScale);
          ox = (w - zw) >> 1; oy = (h - zh) >> 1;
          if (RelScale > 1.0)  {
            g.setColor(Color.white);
            g.fillRect(0, 0, w, h);
          }
        }
        g.drawImage(DrawImage, ox, oy, zw, zh, null);
      }
      // KickAntiLine is one-shot: it lets the anti-line mode survive a single direct paint;
      // otherwise the paint has overwritten it and the mode is cleared.
      if (KickAntiLine) {
        KickAntiLine = false; // Keep drawing
      } 
      else {
        AntiDrawMode = false; // Clear
      }
    }
    else if (WheelZoom > 1) {
      WheelZoom = 1;
    }
    else if (WheelZoom < -1) {
      WheelZoom = -1;
    }
  }

  void OnMouseEntered(MouseEvent e)
  {
    UpdateView();
    if (MapMan.IsUpdating())
      UpdateCursor(MainFrame.ToolWait);
    else
      UpdateCursor(MainFrame.GetActiveTool());
    // With the area tool and a complete part, the measurement is shown again without a pointer
    // position.
    if ((Mess != null) && (MainFrame.GetActiveTool() == MainFrame.ToolArea) && Mess.IsPartComplete(Mess.GetActivePart()))
      ShowMeasure(null, null);
  }


  void OnMouseExited(MouseEvent e)
  {
    // Leaving the view stops snapping and clears status fields 2 and 4.
    StopSnapper();
    MainFrame.SetStatusbarText("", 2);
    MainFrame.SetStatusbarText("", 4);
  }
}
