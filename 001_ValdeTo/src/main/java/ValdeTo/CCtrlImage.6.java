package ValdeTo;

import ModBlend.CBlender;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.print.Printable;
import java.util.Iterator;
import javax.swing.JComponent;

/**
 * Image pane that paints measured areas and gives rubber-band feedback while digitising. All
 * rubber-band helpers draw in XOR mode: drawing the same figure twice removes it again. So each
 * helper first repeats the previous figure at PtPrev, then draws the new one.
 */
public class CCtrlImage extends JComponent implements Printable, IExternModule
{
  // Instanzen
  private  CMainFrame     MainFrame     = null;
  private  CImgInfo       ImgInfo       = null;
  private  CPrnInfo       PrnInfo       = null;
  protected CMeasureState MeasureState  = null;

  // Software-Messungen
  protected CArea         Mess          = null;
  protected CMessText     MessText      = null;
  protected CBlender      Blender       = null;

  // Drawing
  private Point           PtPrev        = null;
  private CSize           ArcDelta      = new CSize();

  // einstellbare Parameter
  private int  MSW            = 5;

  // Modi für Anti-Aliasing
  private boolean DigiArc       = false;
  private boolean DigiDist      = false;
  private boolean KickAntiLine  = false;   // Messlinie nach dem Zeichnen wiederherstellen
  /**
   * Set by every XOR helper once something is drawn. Without it, the first call would "erase" a
   * figure that was never there and leave it visible.
   */
  private boolean AntiDrawMode  = false;   // "es wurde schon gezeichnet"
  private double  Distance      = Double.NaN;
  private double  DistArc       = Double.NaN;
  /**
   * -1 means no tick of DrawAntiArc is on screen yet; any value >= 0 is the distance of the tick
   * currently drawn.
   */
  private double  LastDist      = -1;

  private void DrawMeasure(Graphics Gra, CPrintProps PrintProps, CResInfo ResInfo)
  { if (MainFrame.GetMessVisibility() && Mess!=null)
    { CDevInfo DevInfo = null;
      Iterator Parts   = null;
      // Grundtransformation des Graphics-Objekts abspeichern
      AffineTransform Org = ((Graphics2D)Gra).getTransform();
      AffineTransform Trafo=null;
      try
      { boolean Dimmed = PrintProps==null && ResInfo==null;
        CRect   MapBox = null;
        Color   NormWhite = new Color(255,255,255,255);
        Color   DimmWhite = new Color(255,255,255,128);
        Color   NormRed   = new Color(255,  0,  0,255);
        Color   NormBlack = new Color(  0,  0,  0,255);
        Color   DimmBlack = new Color(  0,  0,  0,128);
        Color   NormPoly  = new Color(  0,  0,255,100);
        Color   DimmPoly  = new Color(  0,  0,255, 50);
        BasicStroke GStyle = new BasicStroke(MSW+2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
        // Zero-length dashes with square caps give square dots of MSW pixels every 2*MSW. With
        // MSW=5 that is 5 px dots 10 px apart, over the 7 px wide line of GStyle.
        BasicStroke PStyle = new BasicStroke(MSW, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1, new float[]{0,2*MSW}, 1);
        Graphics2D Gra2D = (Graphics2D) Gra.create();
        Gra2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Gra2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        if (PrintProps!=null)
        { DevInfo = GetDevInfo(PrnInfo, PrintProps);
          MapBox  = new CRect(DevInfo.OrgX,
                              DevInfo.OrgY-DevInfo.GkdY,
                              DevInfo.OrgX+DevInfo.GkdX,
                              DevInfo.OrgY);
          Trafo  = DevInfo.GetBaseTransform();
          Parts = PrintProps.AreaParts.iterator();
        }
        else
        { MapBox  = ResInfo!=null ? ResInfo.GeoRect : ImgInfo.GetMapRect();
          Trafo  = ResInfo!=null ? ResInfo.GetBaseTransform() : ImgInfo.GetBaseTransform();
          Parts  = Mess.PartList.iterator();
        }
        // alle Teile der Fläche
        Object Active = Mess.GetActivePart();
        while (Parts.hasNext())
        { Object Part = Parts.next();
          Iterator Points = Mess.GetPartPointsIterator(Part);
          // Bounding-Box
          CRect PartBox = Mess.GetPartBBox(Part);
          // nur sichtbare Flächen?
          if (PartBox==null || MapBox==null || PartBox.Intersects(MapBox))
          { CPoint Origin = Mess.GetPartOrigin(Part);
            int    Count  = Mess.GetPartPointCount(Part);
            int[]  PtsX=null, PtsY=null;
            double[]    Len=null;
            // Arrays einlegen
            if (Count>=0 && Origin!=null && Points!=null)
            {
              // Arrays get one slot more than the stored points, and at least two, so the segment
              // loops below always have one segment. Example: 3 points give 4 slots.
              if (Count==0) Count=2;
              else          Count++;
              PtsX = new int[Count];
              PtsY = new int[Count];
              Len  = new double[Count];
              FillPointsArray(Origin, Points, PtsX, PtsY, Len, PrintProps, ResInfo, DevInfo);
              // Pufferflächen zeichnen
              boolean FillArea = false;
              CGeoShape BufShape = Mess.GetAreaPartShape(Part);
              if (BufShape!=null)
              { // erzeugen
                // The buffer is built only once and kept in BufShape.BufferShape for later paints.
                if (Mess.GetPartBuffer(Part)>0 && BufShape.BufferShape==null)
                  BufShape.BufferShape = Blender.MakeGeoBuffer(BufShape.Shapes, BufShape.Lines, BufShape.Points, null);
                // zeichnen
                if (BufShape.BufferShape!=null) DrawGeoBuffer(Gra2D, Trafo, BufShape.BufferShape);
                // füllen
                if (BufShape.Shapes.size()>0) FillArea=true;
              }
              // .. oder automatische Fläche
              else if (Count>2) if (MeasureState.ShapeType==0 || MeasureState.ShapeType==1) FillArea=true;
              if (FillArea)
              { Gra2D.setColor(Dimmed ? (Part==Active ? NormPoly : DimmPoly) : NormPoly);
                Gra2D.fillPolygon(PtsX, PtsY, Count);
              }
              // breite Mittellinie
              Gra2D.setColor(Dimmed ? (Part==Active ? NormRed : DimmBlack) : NormBlack);
              Gra2D.setStroke(GStyle);
              for (int idx=1; idx<Count; idx++) Gra2D.drawLine(PtsX[idx-1], PtsY[idx-1], PtsX[idx], PtsY[idx]);
              // weisse, unterbrochene Linie darauf
              Gra2D.setColor(Dimmed ? (Part==Active ? NormWhite : DimmWhite) : NormWhite);
              Gra2D.setStroke(PStyle);
              for (int idx=1; idx<Count; idx++) Gra2D.drawLine(PtsX[idx-1], PtsY[idx-1], PtsX[idx], PtsY[idx]);
              // schwarze Beschriftung
              Gra2D.setStroke(new BasicStroke(1));
              Gra2D.setColor(NormBlack);
              // Distanzen
              if (MainFrame.MainExtension.GetMessShowDimens()) DrawDimension(Gra2D, Org, PtsX, PtsY, Len);
              // Flächen- Umfangsbeschriftung
              DrawSize(Gra2D, Org, Part, GetTextPoint(PartBox, PrintProps, ResInfo, DevInfo), FillArea);
            }
          }
        }
        // Messtext
        if (MessText!=null) MessText.DrawMessText(Gra2D,
                                                 PrintProps,
                                                 ResInfo,
                                                 DevInfo,
                                                 this);
        // digitalisierte Messhilfen
        if (Active!=null)
        { if (DigiDist) 
          { CPoint Anchor = Mess.GetPartAnchor(Active, null);
            Color EnvelColor = new Color(128,128,255);
            Gra2D.setColor(EnvelColor);
            // Circle of radius Distance in map units around the anchor, mapped to the output by
            // Trafo.
            Ellipse2D.Double DistCircle = new Ellipse2D.Double(Anchor.PosX-Distance, Anchor.PosY-Distance, 2*Distance, 2*Distance);
            Gra2D.draw(Trafo.createTransformedShape(DistCircle));
          }
          if (DigiArc)
          { CPoint Anchor = Mess.GetPartAnchor(Active, null);
            Color EnvelColor = new Color(128,128,255);
            Gra2D.setColor(EnvelColor);
            Gra2D.draw(Trafo.createTransformedShape(CreateArcLine(Anchor)));
          }
        }
      } catch (Exception ex) { ex.printStackTrace(); }
      // dann evtl. überzeichnete Messlinie wiederherstellen
      if (KickAntiLine) DrawAntiLine(Gra, PtPrev, false);
    }
  } // DrawMeasure

  //-----------------------------
  // Koordinatenkreuz
  private void DrawCoordinate(Graphics Gra)
  { CPoint CoPt;
  
    if ((CoPt=MainFrame.MainExtension.GetCoordZoomPoint())!=null)
    { int XPos = ImgInfo.GeoXWnd(CoPt.PosX);
      int YPos = ImgInfo.GeoYWnd(CoPt.PosY);
      int PaneW = GetPaneWidth();
      int PaneH = GetPaneHeight();
  
      Gra.setColor(Color.red);
      ((Graphics2D)Gra).setStroke(new BasicStroke(1));
      // Crosshair only when the point lies strictly inside the pane; otherwise a line from the
      // pane centre points toward it.
      if (XPos>0 && XPos<PaneW && YPos>0 && YPos<PaneH)
      { Gra.drawLine(0, YPos, PaneW, YPos);
        Gra.drawLine(XPos, 0, XPos, PaneH);
      }
      else
      { Gra.drawLine(PaneW/2, PaneH/2, XPos, YPos);
      }
    }
  } // DrawCoordinate
  
  //-----------------------------
  // Hilfsroutinen
  //-----------------------------
  public void DrawRubberRect(Point Pt1, Point Pt2, boolean restore)
  { Graphics g;

    if ((g=getGraphics())!=null)
    { g.setXORMode(getBackground());
      // Erases the rectangle from Pt1 to PtPrev, so Pt1 must be the same corner as in the previous
      // call.
      if (restore && AntiDrawMode)
      { g.drawLine(Pt1.x, Pt1.y, PtPrev.x, Pt1.y);
        g.drawLine(PtPrev.x, Pt1.y, PtPrev.x, PtPrev.y);
        g.drawLine(PtPrev.x, PtPrev.y, Pt1.x, PtPrev.y);
        g.drawLine(Pt1.x, PtPrev.y, Pt1.x, Pt1.y);
      }
      g.drawLine(Pt1.x,  Pt1.y,  Pt2.x, Pt1.y);
      g.drawLine(Pt2.x,  Pt1.y,  Pt2.x, Pt2.y);
      g.drawLine(Pt2.x,  Pt2.y,  Pt1.x, Pt2.y);
      g.drawLine(Pt1.x,  Pt2.y,  Pt1.x, Pt1.y);
      g.dispose();
    }
    // PtPrev is updated even when no Graphics was available.
    PtPrev.x = Pt2.x;
    PtPrev.y = Pt2.y;
    AntiDrawMode = true;
  } // DrawRubberRect

  private void DrawAntiLine(Point Actual, boolean restore)
  { DrawAntiLine(getGraphics(), Actual, restore);
  } // DrawAntiLine(Point,boolean)
  
  private void DrawAntiLine(Graphics g, Point Actual, boolean restore)
  { Object Part;
    CPoint Anchor;

    if (g!=null && Mess!=null && (Part=Mess.GetActivePart())!=null && (Anchor=Mess.GetPartAnchor(Part, MeasureState.ShapeEditRef))!=null)
    { int Type   = Mess.GetPartShapeType(Part);
      int Size   = Mess.GetPartPointCount(Part);
      int OrgX   = ImgInfo.GeoXWnd(Anchor.PosX);
      int OrgY   = ImgInfo.GeoYWnd(Anchor.PosY);
      CPoint Origin = null;
      boolean LineEdit=false;
      boolean ArcLines=false;
      // Editiermodus?
      Origin = MeasureState.ShapeEditRef!=null ? Mess.GetPartPrevious(Part, MeasureState.ShapeEditRef) : Mess.GetPartOrigin(Part);
      // Linienstück für Formtyp 0 oder 1?
      ArcLines = Type==0 || Type==1;
      // Linienstück beim Editieren (Formtyp 2)?
      if (MeasureState.ShapeEditRef!=null && Type==2)
      { LineEdit = true;
        // When editing shape type 2, the two-sided segment is used only for PointIdx 0 .. Size-2.
        if (MeasureState.ShapeEditRef.PointIdx>=0 &&
            MeasureState.ShapeEditRef.PointIdx<Size-1) ArcLines=true;
        // Wenn der zuletzt gesetzte Punkt beim Schließen geschoben wird
        if (MeasureState.ShapeEditRef.PointIdx==Size-1)
        { OrgX = ImgInfo.GeoXWnd(Origin.PosX);
          OrgY = ImgInfo.GeoYWnd(Origin.PosY);
        }
      }
      // jetzt greift das "XOR-Mode"
      g.setXORMode(getBackground());
      // Liniensegment für Verformung oder dynamisch
      if (Origin!=null && Origin!=Anchor && ArcLines)
      { // Zeichnen mit "Drag"
        int[] PtsX = new int[6];
        int[] PtsY = new int[6];
        // alte Position löschen und neue zeichnen
        if (restore && AntiDrawMode)
        { if (!MainFrame.MainExtension.IsFillModeSimple() && !LineEdit)
          { PtsX[0] = OrgX;                       PtsY[0]=OrgY;
            PtsX[1] = ImgInfo.GeoXWnd(Origin.PosX); PtsY[1]=ImgInfo.GeoYWnd(Origin.PosY);
            PtsX[2] = PtPrev.x;                   PtsY[2]=PtPrev.y;
            PtsX[3] = PtsX[0];                    PtsY[3]=PtsY[0];
            PtsX[4] = Actual.x;                   PtsY[4]=Actual.y;
            PtsX[5] = PtsX[1];                    PtsY[5]=PtsY[1];
            // fillPolygon uses the even-odd rule. The old triangle (Org, Origin, PtPrev) and the
            // new one (Org, Actual, Origin) in one polygon leave their overlap unfilled. One XOR
            // fill therefore removes the old triangle and adds the new one.
            g.fillPolygon(PtsX,PtsY,6);
          }
          else
          { PtsX[0] = OrgX;                       PtsY[0]=OrgY;
            PtsX[1] = PtPrev.x;                   PtsY[1]=PtPrev.y;
            PtsX[2] = ImgInfo.GeoXWnd(Origin.PosX); PtsY[2]=ImgInfo.GeoYWnd(Origin.PosY);
            // The old polyline is drawn first to erase it, then the same array with Actual in the
            // middle slot draws the new one.
            g.drawPolyline(PtsX,PtsY,3);
            PtsX[1] = Actual.x;                   PtsY[1]=Actual.y;
            g.drawPolyline(PtsX,PtsY,3);
          }
        }
        else
        { if (!MainFrame.MainExtension.IsFillModeSimple() && !LineEdit)
          { PtsX[0] = OrgX;                       PtsY[0]=OrgY;
            PtsX[1] = ImgInfo.GeoXWnd(Origin.PosX); PtsY[1]=ImgInfo.GeoYWnd(Origin.PosY);
            PtsX[2] = Actual.x;                   PtsY[2]=Actual.y;
            PtsX[3] = PtsX[0];                    PtsY[3]=PtsY[0];
            g.fillPolygon(PtsX, PtsY, 4);
          }
          else
          { PtsX[0] = OrgX;                       PtsY[0]=OrgY;
            PtsX[1] = Actual.x;                   PtsY[1]=Actual.y;
            PtsX[2] = ImgInfo.GeoXWnd(Origin.PosX); PtsY[2]=ImgInfo.GeoYWnd(Origin.PosY);
            g.drawPolyline(PtsX,PtsY,3);
          }
        }
      }
      else
      { if (restore && AntiDrawMode) g.drawLine(OrgX, OrgY, PtPrev.x, PtPrev.y);
        g.drawLine(OrgX, OrgY, Actual.x, Actual.y);
      }
      // Merker aktualisieren
      PtPrev.x = Actual.x;
      PtPrev.y = Actual.y;
      AntiDrawMode = true;
    }
  } // DrawAntiLine(Graphics,Point,boolean)

  /**
   * Anchor must match the previous call, or the erase misses the old line.
   */
  protected void Draw2AntiLine(Graphics g, Point Anchor, Point Actual)
  { if (g!=null)
    { g.setXORMode(getBackground());
      // letzte Linie löschen
      if (AntiDrawMode) g.drawLine(Anchor.x, Anchor.y, PtPrev.x, PtPrev.y);
      // neue Linie eintragen
      g.drawLine(Anchor.x, Anchor.y, Actual.x, Actual.y);
      // Merker aktualisieren
      PtPrev.x = Actual.x;
      PtPrev.y = Actual.y;
      AntiDrawMode = true;
    }
  } // Draw2AntiLine

  protected void DrawAntiDist(Graphics g, CPoint Previous, CPoint Anchor, Point Pos)
  { Point2D.Double MapPos = new Point2D.Double(ImgInfo.WndXGeo(Pos.x),
                                                   ImgInfo.WndYGeo(Pos.y));
    double arc = Double.NaN;
    // normieren auf vorgegebene Länge
    double ax  = Anchor.PosX;
    double ay  = Anchor.PosY;
    double dx  = MapPos.x - ax;
    double dy  = MapPos.y - ay;
    // Scales the cursor vector to length Distance. Example: Distance 10, cursor offset (3,4) of
    // length 5 gives sf=2 and the point anchor+(6,8).
    double sf  = Math.sqrt(Distance*Distance/(dx*dx+dy*dy));
    MapPos.setLocation(ax+sf*dx, ay+sf*dy);
    // Position auf Bildschirm eintragen
    Draw2AntiLine(g,
                  new Point(ImgInfo.GeoXWnd(Anchor.PosX), ImgInfo.GeoYWnd(Anchor.PosY)),
                  new Point(ImgInfo.GeoXWnd(MapPos.x),    ImgInfo.GeoYWnd(MapPos.y)));
    // Winkel bestimmen
    if (Previous!=null)
    { // Winkel zwischen den beiden Vektoren
      ax  = Anchor.PosX - Previous.PosX;
      ay  = Anchor.PosY - Previous.PosY;
      dx  = MapPos.x    - Anchor.PosX;
      dy  = MapPos.y    - Anchor.PosY;
      // acos yields 0..180 degrees between the previous segment and the new one.
      arc = Math.acos((ax*dx+ay*dy)/(Math.sqrt(ax*ax+ay*ay)*Math.sqrt(dx*dx+dy*dy)))*180/Math.PI;
      // ggf. "konvex"
      if (dy*ax-dx*ay>0) arc = 360-arc;
    }
    // auch in Statuszeile angeben
    ImgInfo.ShowStatusbarText("Abstand = "+ImgInfo.FormatGeo3(Distance, true)+"   "
                              +"Winkel = "+(Double.isNaN(arc) ? "" : ImgInfo.FormatD3.format(arc)+"°"));
  } // DrawAntiDist

  protected void DrawAntiArc(Graphics g, CPoint Anchor, Point Pos)
  { Point2D.Double MapPos = new Point2D.Double(ImgInfo.WndXGeo(Pos.x),
                                                   ImgInfo.WndYGeo(Pos.y));
    double AncDist = 0;
    // Lot auf Distanz-Vektor durch Maus-Cursor
    double dx = ArcDelta.dY;
    double dy = ArcDelta.dX;
    double Mobi1x = MapPos.x+dx;
    double Mobi1y = MapPos.y-dy;
    double Mobi2x = MapPos.x-dx;
    double Mobi2y = MapPos.y+dy;
    // Schnittpunkt des Lotes mit dem Distanz-Vektor
    Point2D.Double CrossPt = Blender.IntersectLines(Mobi1x, Mobi1y, Mobi2x, Mobi2y,
                                                    Anchor.PosX,
                                                    Anchor.PosY,
                                                    Anchor.PosX+ArcDelta.dX,
                                                    Anchor.PosY+ArcDelta.dY);
    // Without an intersection the anchor is used and the distance stays 0. AncDist is never
    // negative, even for a cursor behind the anchor.
    if (CrossPt==null) CrossPt = new Point2D.Double(Anchor.PosX, Anchor.PosY);
    else               { dx = CrossPt.x-Anchor.PosX; dy = CrossPt.y-Anchor.PosY; AncDist = Math.sqrt(dx*dx+dy*dy); }
    // Schnittpunkt ist neu?
    if (LastDist!=AncDist)
    { double CrossX = CrossPt.x;
      double CrossY = CrossPt.y;
      dx = ArcDelta.dY;
      dy = ArcDelta.dX;
      // Half length of the tick: ten times GetMapUnit().dX.
      double hl = ImgInfo.GetMapUnit().dX*10;
      // dx,dy are ArcDelta's components swapped, so dx*dx+dy*dy equals the squared length of
      // ArcDelta. sf scales the perpendicular to hl.
      double sf = Math.sqrt(hl*hl/(dx*dx+dy*dy));
      BasicStroke ArcStyle = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
      ((Graphics2D)g).setStroke(ArcStyle);
      g.setXORMode(getBackground());
      if (LastDist>=0)
      { double lf=Math.sqrt(LastDist*LastDist/(dx*dx+dy*dy));
        double lpx = Anchor.PosX+lf*ArcDelta.dX;
        double lpy = Anchor.PosY+lf*ArcDelta.dY;
        g.drawLine(ImgInfo.GeoXWnd(lpx+sf*dx), ImgInfo.GeoYWnd(lpy-sf*dy),
                  ImgInfo.GeoXWnd(lpx-sf*dx), ImgInfo.GeoYWnd(lpy+sf*dy));
      }
      g.drawLine(ImgInfo.GeoXWnd(CrossX+sf*dx), ImgInfo.GeoYWnd(CrossY-sf*dy),
                ImgInfo.GeoXWnd(CrossX-sf*dx), ImgInfo.GeoYWnd(CrossY+sf*dy));
      LastDist = AncDist;
    }
    // Distanz-Wert und Winkel anzeigen
    ImgInfo.ShowStatusbarText("Abstand = "+ImgInfo.FormatGeo3(AncDist, true)+"   "
                              +"Winkel = "+ImgInfo.FormatD3.format(DistArc)+"°");
  } // DrawAntiArc

  //=======================================================================
  // Rechteck für Print mit Anti-Aliasing
  //-----------------------------
  private void DrawPrintRect(Point Pt, boolean restore)
  { Graphics g;

    if ((g=getGraphics())!=null)
    { CRect Rect = new CRect();
      BasicStroke LStyle = new BasicStroke(3);
      ((Graphics2D)g).setStroke(LStyle);
      g.setXORMode(getBackground());
      if (GetPrintFrame(Rect, false, false))
      { // Abbildungsgröße
        int Pt1X = ImgInfo.GeoXWnd(Rect.Pt1X);
        // Y corners are taken crosswise, so Pt1Y is the upper window edge when the map y axis
        // grows upward.
        int Pt1Y = ImgInfo.GeoYWnd(Rect.Pt2Y);
        int Pt2X = ImgInfo.GeoXWnd(Rect.Pt2X);
        int Pt2Y = ImgInfo.GeoYWnd(Rect.Pt1Y);
        int CtrX = ImgInfo.GeoXWnd((Rect.Pt1X+Rect.Pt2X)/2);
        int CtrY = ImgInfo.GeoYWnd((Rect.Pt1Y+Rect.Pt2Y)/2);
        // "Drag"
        if (restore && AntiDrawMode)
          g.drawRect(PtPrev.x-(CtrX-Pt1X)-2, PtPrev.y-(CtrY-Pt1Y)-2, Pt2X-Pt1X+4, Pt2Y-Pt1Y+4);
        // Frame of the print size centred on the cursor, widened by 2 px on every side.
        g.drawRect(Pt.x-(CtrX-Pt1X)-2, Pt.y-(CtrY-Pt1Y)-2, Pt2X-Pt1X+4, Pt2Y-Pt1Y+4);
      }
      Rect = null;
      g.dispose();
    }
    PtPrev.x = Pt.x;
    PtPrev.y = Pt.y;
    AntiDrawMode = true;
  } // DrawPrintRect
  
} // CCtrlImage
