package ValdeTo;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Iterator;
import javax.swing.JComponent;

/**
 *
 * The central class containing and controlling all data and methods to display the map image and related data
 *
 */
public class CCtrlImage extends JComponent implements Printable,IExternModule {

    //Declaration of local data
    private CMainFrame MainFrame = null;
    private CMainPane MainPane = null;
    private CImgInfo ImgInfo = null;
    private CPrnInfo PrnInfo = null;
    private CPrintProps PrnProps = null;
    //Special Properties used to hold persistent information in active documentlink  (PropertiesNode)
    protected CMeasureState MeasureState = null; //Measurement State
    protected CArea Mess=null;                   //The Measurement itself
    private CRect MarkRect = null;               //A temporary rectangle enclosing a queried zoom area
    private CRect InfoRect = null;               //A temporary rectangle enclosing a queried shape
    private CSize ArcDelta = new CSize();        //Used to define lines in LineMeasure mode
    private String PrintItem = "Rauminformationssystem"; //Usually Heading Information on Print Outs


    /**
     * A mutable holder that lets a called method return an extra double.
     */
    public class doubleBox
    {
        public double Value=0.0;
    }


    /**
     * layout and design the final printed map output - see java.awt.print.Printable
     * @param pg a graphics context for printing
     * @param pageFormat the page layout details, must include printable area
     * @param PageIndex the page being printed
     */
    @Override
    public int print(Graphics pg, PageFormat pageFormat, int PageIndex) throws PrinterException {
        // Only page 0 exists. Every higher index ends the print job.
        if(PageIndex > 0) return NO_SUCH_PAGE;
        try
        {
            //Allocate the available area of the printer paper, reserving room for the legend
            double ResX = pageFormat.getImageableWidth();
            double ResY = pageFormat.getImageableHeight();
            int PrnX, PrnY;
            // The reserved height keeps the footer inside the imageable area. It must stay in step
            // with the 82-based box drawn at the footer below.
            if(PrnProps.Legend) ResY -= 82.20472440944883;
            pg.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());
            ((Graphics2D) pg).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D) pg).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            int OrgX,OrgY;
            if(PrnProps.Tiled)
            {
                //Display the print image as 3 x 3 tiles, centered on the page
                int TileX = (int) (PrnInfo.GetPrnX() / 3.0 + 0.5);
                int TileY = (int) (PrnInfo.GetPrnY() / 3.0 + 0.5);
                PrnX = TileX * 3;
                PrnY = TileY * 3;
                // The image is centred in the space left after the legend. If the image is larger
                // than the page, OrgX is negative and the overflow is cut off on both sides.
                OrgX = ((int) (ResX - PrnX)) / 2;
                OrgY = ((int) (ResY - PrnY)) / 2;
                pg.translate(OrgX, OrgY);
                // The tile at column x, row y is drawn at TileX*x, TileY*y, so GetPrnImg must
                // accept indices 0..2 in both directions.
                for(int x = 0; x < 3; x++)
                    for(int y = 0; y < 3; y++)
                        pg.drawImage(PrnInfo.GetPrnImg(x, y), TileX * x, TileY * y, TileX, TileY, this);
            }
            else
            {
                //Display the generated single print image, centered on the page
                PrnX = (int) (PrnInfo.GetPrnX() + 0.5);
                PrnY = (int) (PrnInfo.GetPrnY() + 0.5);
                OrgX = (((int) (ResX - PrnX)) / 2);
                OrgY = (((int) (ResY - PrnY)) / 2);
                pg.translate(OrgX, OrgY);
                pg.drawImage(PrnInfo.GetPrnImg(0, 0), 0, 0, PrnX, PrnY, this);
            }
            //Add the dynamically drawn information over the pic
            Shape Clip = pg.getClip(); //Get actual clip
            // The clip uses the translated origin, so it must follow the translate. It keeps the
            // overlays from spilling onto the frame and footer.
            pg.setClip(0,0,PrnX,PrnY); //Restrict the clip to the printed image
            CDevInfo DevInfo = GetDevInfo(PrnInfo,PrnProps);//Calculate mapping devinfo between Geo und Device
            DrawSelection(pg, DevInfo.GetBaseTransform(),true);//Print the selected Items
            DrawGeoBuffer(pg, DevInfo.GetBaseTransform());//Print the GEO Puffer
            DrawMeasure(pg,PrnProps,null);
            MainFrame.OnMapPaint(pg,DevInfo.GetBaseTransform());
            MainPane.DrawPinImages(pg,DevInfo);

            // The clip is restored before the frame and footer are drawn, because both lie outside
            // the image area.
            pg.setClip(Clip); //Reset the clip

            //Print the image surround frame (one line)
            pg.translate(-OrgX,-OrgY);//Set Origin to Page (0,0)
            BasicStroke LStyle = new BasicStroke(2.0f);
            ((Graphics2D) pg).setStroke(LStyle);
            pg.setColor(Color.black);
            // The 2-pixel stroke is centred on the path, so insetting by 1 keeps it inside the
            // imageable area. ResY was already reduced, so this frame encloses only the image
            // part.
            pg.drawRect(1,1, ((int) ResX) - 2, ((int) ResY) - 2);

            //print the footer below the image border
            if(PrnProps.Legend)
            {
                int TextX = 12;
                // The footer box starts 4 pixels below the frame and is 76 pixels high.
                int TextY = (int)ResY + 2 * 2;
                pg.drawRect(1,TextY, ((int) ResX) - 2, 82 - 3 * 2);
                // The Canvas only supplies FontMetrics, so the text heights follow screen metrics,
                // not printer metrics.
                Canvas Can = new Canvas();
                Font StdFont = pg.getFont();
                Font TxtFont = StdFont.deriveFont(Font.BOLD, 20f);
                pg.setFont(TxtFont);
                pg.setColor(Color.black);
                FontMetrics FMetric = Can.getFontMetrics(TxtFont);
                int TextH = FMetric.getHeight();

                TextY += (TextH - 2 * 2);
                pg.drawString(PrintItem+" "+MainFrame.MainExtension.AreaName, TextX,TextY);
                
                pg.setFont(StdFont);
                FMetric = Can.getFontMetrics(StdFont);
                TextH = FMetric.getHeight();

                double Scale = PrnProps.GetScale();
                String MsgText = "";
                if(PrnProps.PrintScale > 0) MsgText = "Maßstab "+PrnProps.GetScaleStr();
                else
                {
                    //Calc automatic Scale
                    Scale = PrnInfo.GetSectordX()/(PrnInfo.GetPrnX()/7200*2.54);
                    MsgText = "Maßstab " + ImgInfo.FormatScale(Scale);
                }
                // Scale/100 is the geographic length that one centimetre of paper covers. For
                // example, scale 5000 gives 50.
                MsgText += " (1cm = "+ImgInfo.FormatGeo3(Scale/100,false)+" Breite = "+ImgInfo.FormatGeo3(PrnInfo.GetSectordX(),false)+" Höhe = "+ImgInfo.FormatGeo3(PrnInfo.GetSectordY(),false)+")";
                TextY += TextH;
                pg.drawString(MsgText,TextX, TextY);
                TextY += TextH;

                //Add Distance and Area if provided and activated
                if(Mess!=null&&MainFrame.GetMessVisibility())
                {
                    Object Part = Mess.GetActivePart();
                    if(Mess.IsPartComplete(Part)&& Mess.PartList.size()==1)
                    {
                        // Java passes doubles by value, so the holder receives the last segment
                        // length.
                        doubleBox LastSeg = new doubleBox();//Neccessary by reference
                        double Measure =0.0;
                        final char cb = ' ';
                        final char cm = 'm';
                        final char ck = 'k';
                        final char cs = '\u00B2'; //U+00B2
                        Measure = Mess.GetDistance(Part, null,LastSeg);
                        MsgText = "Vermessung (Strecke: " + ImgInfo.FormatGeo3(Measure,true);
                        Measure = Mess.GetArea(Part, null);
                        MsgText = MsgText + " / Fläche: ";
                        // Only areas strictly above 1,000,000 switch to km². For example,
                        // 2,500,000 prints as 2.5 km², while exactly 1,000,000 stays in m².
                        if(Measure > 1000000.0)MsgText = MsgText + ImgInfo.FormatD3.format(Measure/1000000.0) + cb+ck+cm+cs;
                        else MsgText = MsgText + ImgInfo.FormatD3.format(Measure) + cb+cm+cs;
                        MsgText+= ")";
                        pg.drawString(MsgText,TextX, TextY);
                    }
                }
                // TextY advances even when no measurement line was printed, so PrnText always sits
                // on the same line.
                TextY += TextH;
                pg.drawString(PrnProps.PrnText,TextX, TextY);
            }

            System.gc();
        }
        catch(Throwable ex)
        {
           ex.printStackTrace();
        }
        return Printable.PAGE_EXISTS;
    }

    private void DrawPrintFrame(Graphics g)
    {
        //Draw the print frame only for a fixed print scale
        if(PrnProps.PrintScale > 0)
        {
            CRect Rect = new CRect();
            if(GetPrintFrame(Rect,false,false))
            {
                int Pt1X = ImgInfo.GeoXWnd(Rect.Pt1X);
                // Rect.Pt2Y gives the top window edge and Pt1Y the bottom. The -n / +n offsets
                // then push each of the three rings outward.
                int Pt1Y = ImgInfo.GeoYWnd(Rect.Pt2Y);
                int Pt2X = ImgInfo.GeoXWnd(Rect.Pt2X);
                int Pt2Y = ImgInfo.GeoYWnd(Rect.Pt1Y);
                
                //Draw Shadowed Hair Line
                g.setColor(Color.black);
                g.drawLine(Pt1X-3,Pt1Y-3,Pt2X+3,Pt1Y-3);
                g.drawLine(Pt2X+3,Pt1Y-3,Pt2X+3,Pt2Y+3);
                g.drawLine(Pt2X+3,Pt2Y+3,Pt1X-3,Pt2Y+3);
                g.drawLine(Pt1X-3,Pt2Y+3,Pt1X-3,Pt1Y-3);

                // A white ring between two black rings keeps the frame visible on both dark and
                // light map areas.
                g.setColor(Color.white);
                g.drawLine(Pt1X-2,Pt1Y-2,Pt2X+2,Pt1Y-2);
                g.drawLine(Pt2X+2,Pt1Y-2,Pt2X+2,Pt2Y+2);
                g.drawLine(Pt2X+2,Pt2Y+2,Pt1X-2,Pt2Y+2);
                g.drawLine(Pt1X-2,Pt2Y+2,Pt1X-2,Pt1Y-2);

                //Draw Hard Line
                g.setColor(Color.black);
                g.drawLine(Pt1X-1,Pt1Y-1,Pt2X+1,Pt1Y-1);
                g.drawLine(Pt2X+1,Pt1Y-1,Pt2X+1,Pt2Y+1);
                g.drawLine(Pt2X+1,Pt2Y+1,Pt1X-1,Pt2Y+1);
                g.drawLine(Pt1X-1,Pt2Y+1,Pt1X-1,Pt1Y-1);
            }
            Rect = null;
        }
    }

    /*
     * Draw the selection rectangle
     */
    private void DrawMark(Graphics g)
    {
        if(HasMarkRect())
        {
            if(MainFrame.GetActiveTool() == MainFrame.ToolRect)
            {
                BasicStroke BStyle = new BasicStroke(3.0f);
                BasicStroke GStyle = new java.awt.BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                BasicStroke PStyle = new java.awt.BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL,0, new float[] {4.0f,6.0f}, 1.0f);
                int x = ImgInfo.GeoXWnd(MarkRect.Pt1X);
                int y = ImgInfo.GeoYWnd(MarkRect.Pt1Y);
                // Width and height are not normalised here. If Pt2 lies left of or above Pt1 in
                // the window, they come out negative, and drawRect draws nothing for negative
                // sizes.
                int w = ImgInfo.GeoXWnd(MarkRect.Pt2X) - ImgInfo.GeoXWnd(MarkRect.Pt1X);
                int h = ImgInfo.GeoYWnd(MarkRect.Pt2Y) - ImgInfo.GeoYWnd(MarkRect.Pt1Y);

                //Directly start from a Background Paint
                g.setXORMode(this.getBackground());
                ((Graphics2D) g).setStroke(BStyle);
                g.drawRect(x,y,w, h);
                g.setPaintMode();
                g.setColor(Color.black);
                ((Graphics2D) g).setStroke(GStyle);
                g.drawRect(x,y,w, h);
                g.setColor(Color.white);
                ((Graphics2D) g).setStroke(PStyle);
                g.drawRect(x,y,w, h);
            }
        }
    }

    /*
     * Draw the info point (selection point)
     */
    private void DrawInfoMark(Graphics g)
    {
        if(MainFrame.GetFeaturesState() && InfoRect != null)
        {
            double xmin = InfoRect.Pt1X;
            double ymin = InfoRect.Pt1Y;
            double xmax = InfoRect.Pt2X;
            double ymax = InfoRect.Pt2Y;
            double temp;

            // The corners are swapped into min/max order so the marker and box do not depend on
            // how the rectangle was dragged.
            if (xmax<xmin)
            {
                temp = xmin;
                xmin = xmax;
                xmax = temp;
            }
            if (ymax<ymin)
            {
                temp = ymin;
                ymin = ymax;
                ymax = temp;
            }

            {
                int x = ImgInfo.GeoXWnd(xmin);
                int y = ImgInfo.GeoYWnd(ymax);
                int cx = ImgInfo.GeoXWnd((xmin+xmax)/2.0);
                int cy = ImgInfo.GeoYWnd((ymin+ymax)/2.0);
                int w = Math.abs(ImgInfo.GeoXWnd(xmax) - ImgInfo.GeoXWnd(xmin));
                int h = Math.abs(ImgInfo.GeoYWnd(ymax) - ImgInfo.GeoYWnd(ymin));

                g.setColor(Color.black);
                g.drawOval(cx - 8,cy - 8,16,16);
                g.setColor(Color.white);
                g.drawOval(cx - 7,cy - 7,14,14);
                //Right Top Line
                g.drawLine(cx + 2,cy - 2,cx + 2,cy + 2);
                g.drawLine(cx + 2,cy - 2,cx + 6,cy - 6);
                //Top Left Line
                g.drawLine(cx - 2,cy - 2,cx + 2,cy - 2);
                g.drawLine(cx - 2,cy - 2,cx - 6,cy - 6);
                //Left Bottom Line
                g.drawLine(cx - 2,cy + 2,cx - 2,cy - 2);
                g.drawLine(cx - 2,cy + 2,cx - 6,cy + 6);
                //Bottom Right Line
                g.drawLine(cx + 2,cy + 2,cx - 2,cy + 2);
                g.drawLine(cx + 2,cy + 2,cx + 6,cy + 6);
                g.setColor(Color.black);
                //Right Top Line
                g.drawLine(cx + 1,cy - 1,cx + 1,cy + 1);
                //Top Left Line
                g.drawLine(cx - 1,cy - 1,cx + 1,cy - 1);
                //Left Bottom Line
                g.drawLine(cx - 1,cy + 1,cx - 1,cy - 1);
                //Bottom Right Line
                g.drawLine(cx + 1,cy + 1,cx - 1,cy + 1);
                g.drawLine(cx, cy - 3, cx, cy - 6);
                g.drawLine(cx + 3, cy, cx + 6, cy);
                g.drawLine(cx, cy + 3, cx, cy + 6);
                g.drawLine(cx - 3, cy, cx - 6, cy);

                // The box is only drawn when it is more than 20 pixels in both directions, so a
                // click-sized area shows just the circle marker.
                if(w > 20 && h > 20)
                {
                    g.setXORMode(this.getBackground());
                    ((Graphics2D) g).setStroke(new BasicStroke(2.0f));
                    g.drawRect(x,y,w, h);
                }
            }
        }
    }

    /*
     * Draw the dimensions of Lines and Rectangles
     */
    private void DrawDimension(Graphics2D g2D, AffineTransform Org, int[] PtsX, int[] PtsY, double[] Len)
    {
        int fh = 10;
        int x,y,idx,len;
        double l,a;
        Font ft = new Font("Helvetica", Font.PLAIN, 12);
        FontRenderContext rc = new FontRenderContext(ft.getTransform(),false,false);
        AffineTransform at = g2D.getTransform();
        g2D.setFont(ft);

        len = Len.length;
        // Label idx belongs to the segment from point idx-1 to point idx. Len[0] is never read,
        // and PtsX and PtsY must hold at least Len.length entries.
        for (idx=1;idx<len;idx++)
        {
            try
            {
                //Calculate the Position
                x = (PtsX[idx-1] + PtsX[idx])/2;  //Center Point
                y = (PtsY[idx-1] + PtsY[idx])/2;  //Center Point
                String s = ImgInfo.FormatGeo1(Len[idx],false);
                l = (ft.getStringBounds(s, rc)).getWidth();
                //Find the angle (atan2 can handle NeGaTiVe/0 and POsiTiVe arguments)
                a = Math.atan2((PtsY[idx] - PtsY[idx-1]),(PtsX[idx] - PtsX[idx-1]));
                // Rotating (-l/2, -fh) by the segment angle centres the text on the segment and
                // lifts it one font height above the line.
                CPoint pt = CImgInfo.PtRotate(new CPoint(-l/2,-fh),a);

                //Transformation Matrix is reset every time
                //Used Org, the entry matrix
                g2D.setTransform(Org);
                //Shift the origin
                g2D.translate((int)(x + pt.PosX + 0.5), (int)(y + pt.PosY + 0.5));
                //Rotate the current transform (context)
                g2D.rotate(a);
                g2D.setColor(Color.white);
                g2D.fillRect(-1,-fh,(int)l + 2,fh+2);
                g2D.setColor(Color.black);
                g2D.drawString(s, 0, 0);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        //Return to Base Matrix
        g2D.setTransform(at);
    }

    private void DrawSize(Graphics2D g2D, AffineTransform Org, Object Part, CPoint TxtPt, boolean HasArea)
    {
        int fh = 12;
        double d;
        Font ft = new Font("Helvetica", Font.PLAIN, 14);
        FontRenderContext rc = new FontRenderContext(ft.getTransform(),false,false);
        AffineTransform at = g2D.getTransform();
        g2D.setFont(ft);

        //Show distance output when selected
        if (MeasureState.ShowStrecke)
        {
            d = Mess.GetDistance(Part,null,new doubleBox());
            if (d>0)
            {
                String s = "S = " + ImgInfo.FormatGeo3(d,true);
                d = (ft.getStringBounds(s, rc)).getWidth();
                g2D.setTransform(Org);
                g2D.translate((int)(TxtPt.PosX - d/2), (int)(TxtPt.PosY));
                g2D.setColor(Color.white);
                g2D.fillRect(-1,-fh-7,(int)d + 2,fh+2);
                g2D.setColor(Color.black);
                // The distance label sits above TxtPt with its baseline at -7, and the area label
                // sits below at +7. Each is centred horizontally on TxtPt.
                g2D.drawString(s, 0, (int)-7);
            }
        }
        //Show area output when selected and the part has an area
        if (MeasureState.ShowFlaeche && HasArea)
        {
            d = Mess.GetArea(Part,null);
            if(d>0.0)
            {
                String s = "A = ";
                final char cb = ' ';
                final char cm = 'm';
                final char ck = 'k';
                final char cs = '\u00B2'; //U+00B2

                if(d > 1000000.0)s += ImgInfo.FormatD3.format(d/1000000.0) + cb+ck+cm+cs;
                else s += ImgInfo.FormatD3.format(d) + cb+cm+cs;

                d = (ft.getStringBounds(s, rc)).getWidth();
                g2D.setTransform(Org);
                g2D.translate((int)(TxtPt.PosX - d/2), (int)(TxtPt.PosY));
                g2D.setColor(Color.white);
                g2D.fillRect(-1,-fh+7,(int)d + 2,fh+2);
                g2D.setColor(Color.black);
                g2D.drawString(s, 0, (int)7);
            }
        }
        //Return to Base Matrix
        g2D.setTransform(at);
    }

    protected  CPoint GetTextPoint(CRect Box, CPrintProps PrintProps, CResInfo ResInfo, CDevInfo DevInfo)
    {
        double PosX,PosY;
        CPoint Result;

        //Point for Stage and Dimension output (Center of rectangle)
        PosX = (Box.Pt1X+Box.Pt2X)/2;
        PosY = (Box.Pt1Y+Box.Pt2Y)/2;
        // PrintProps takes precedence over ResInfo. The window mapping is used only when both are
        // null.
        if(PrintProps != null)// Active Printing
            Result = new CPoint(PrnInfo.GeoXDev(PosX,DevInfo.OrgX,DevInfo.UnitX),PrnInfo.GeoYDev(PosY,DevInfo.OrgY,DevInfo.UnitY));
        else
            if(ResInfo != null)// Active Export Image
                Result = new CPoint(ResInfo.GeoXDev(PosX),ResInfo.GeoYDev(PosY));
                //Active display on map
            else Result = new CPoint(ImgInfo.GeoXWnd(PosX),ImgInfo.GeoYWnd(PosY));
        return Result;
    }
    /*
     * Generate the temporary points array from the measure tool or quest tool
     */
    private void FillPointsArray(CPoint Origin, Iterator PartPoints,int[] PtsX, int[] PtsY, double[] Len, CPrintProps PrintProps, CResInfo ResInfo, CDevInfo DevInfo)
    {
        int Index = 1;
        CPoint Prev = Origin;

        if(PrintProps != null) //Active Printing
        {
            // Slot 0 and slot 1 both start at the origin. The first iterated point overwrites slot
            // 1, so an empty iterator leaves one zero-length segment.
            PtsX[0] = PtsX[1] = PrnInfo.GeoXDev(Origin.PosX,DevInfo.OrgX,DevInfo.UnitX);
            PtsY[0] = PtsY[1] = PrnInfo.GeoYDev(Origin.PosY,DevInfo.OrgY,DevInfo.UnitY);
            Iterator it = PartPoints;
            while(it.hasNext())
            {
                CPoint Point = (CPoint)it.next();
                PtsX[Index] = PrnInfo.GeoXDev(Point.PosX,DevInfo.OrgX,DevInfo.UnitX);
                PtsY[Index] = PrnInfo.GeoYDev(Point.PosY,DevInfo.OrgY,DevInfo.UnitY);
                // Lengths are measured in geographic units, not device pixels. Len[1] is the
                // distance from Origin to the first point, and the arrays need one more slot than
                // there are points.
                Len[Index] = Math.sqrt(Math.pow(Math.abs(Point.PosX-Prev.PosX),2)+Math.pow(Math.abs(Point.PosY-Prev.PosY),2));
                Prev = Point;
                Index++;
            }
        }
        else
        {
            if(ResInfo != null) // Active Export Image
            {
                PtsX[0] = PtsX[1] = ResInfo.GeoXDev(Origin.PosX);
                PtsY[0] = PtsY[1] = ResInfo.GeoYDev(Origin.PosY);
                Iterator it = PartPoints;
                while(it.hasNext())
                {
                    CPoint Point = (CPoint)it.next();
                    PtsX[Index] = ResInfo.GeoXDev(Point.PosX);
                    PtsY[Index] = ResInfo.GeoYDev(Point.PosY);
                    Len[Index] = Math.sqrt(Math.pow(Math.abs(Point.PosX-Prev.PosX),2)+Math.pow(Math.abs(Point.PosY-Prev.PosY),2));
                    Prev = Point;
                    Index++;
                }
            }
            else //Active display on map
            {
                PtsX[0] = PtsX[1] = ImgInfo.GeoXWnd(Origin.PosX);
                PtsY[0] = PtsY[1] = ImgInfo.GeoYWnd(Origin.PosY);
                Iterator it = PartPoints;
                while(it.hasNext())
                {
                    CPoint Point = (CPoint)it.next();
                    PtsX[Index] = ImgInfo.GeoXWnd(Point.PosX);
                    PtsY[Index] = ImgInfo.GeoYWnd(Point.PosY);
                    Len[Index] = Math.sqrt(Math.pow(Math.abs(Point.PosX-Prev.PosX),2)+Math.pow(Math.abs(Point.PosY-Prev.PosY),2));
                    Prev = Point;
                    Index++;
                }
            }
        }
    }
    /*
     * Create a dynamic line from startpoint beyond the map rectangle
     * in the same direction as the original arc delta
     */
    private Line2D.Double CreateArcLine(CPoint Anchor)
    {
        double Rep,CenterX,CenterY,dx,dy;
        //Calculate center of map
        CRect MapRect = ImgInfo.GetMapRect();
        CSize MapSize = ImgInfo.GetMapSize();
        CenterX = 0.5*(MapRect.Pt1X + MapRect.Pt2X);
        CenterY = 0.5*(MapRect.Pt1Y + MapRect.Pt2Y);

        //Calculate Max dynamic distance
        dx = Anchor.PosX - CenterX;
        dy = Anchor.PosY - CenterY;
        double DynDist = Math.sqrt(dx*dx+dy*dy);
        // Adding the larger map side to the distance from anchor to centre puts the end point
        // beyond the map from any anchor.
        DynDist += Math.max(MapSize.dX,MapSize.dY);

        //Calculate normalization factor to fit max size
        dx = ArcDelta.dX;
        dy = ArcDelta.dY;
        // Rep scales ArcDelta to length DynDist. For example, DynDist 300 and delta (3,4) give Rep
        // 60 and an end offset of (180,240). A zero ArcDelta yields non-finite coordinates.
        Rep = Math.sqrt(DynDist*DynDist/(dx*dx+dy*dy));
        //Result lengthen direction and fit len at the point when arcmeassure was started
        return new Line2D.Double(Anchor.PosX,Anchor.PosY,Anchor.PosX + Rep * dx,Anchor.PosY + Rep * dy);

    }
}
