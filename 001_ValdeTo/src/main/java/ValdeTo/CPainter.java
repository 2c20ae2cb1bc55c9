/*
 * Draws geographic shapes onto Java2D graphics: filled polygons with holes, polylines and round
 * point markers. The image form of Render builds a world-to-pixel transform, paints into a new
 * ARGB image and hands off to the Graphics form of Render. That method picks a brush for each row,
 * either the definition's base brush or one looked up in its filter table by a field value, and
 * passes the row's shape to RenderObj. RenderObj draws polygons, then lines, then points.
 * Projection of coordinate arrays into window pixels is delegated to the blender, and each
 * stroking method restores the caller's stroke afterwards.
 */
package ValdeTo;

import ModBlend.CBlender;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class CPainter
{
  // //////////////////////////////////////////////////////////////////
  // Members
  // //////////////////////////////////////////////////////////////////
  protected CBlender  Blender   = null;
  public Hashtable<String, CPaintDef>    PaintDefs = null;

  /**
   * Translation by (0, 0), so applying it leaves coordinates unchanged.
   */
  public final AffineTransform NoTrans = 
                  AffineTransform.getTranslateInstance(0.0D, 0.0D);
                  
  /**
   * Filter key used when the filter field is not found in a row or its value is null.
   */
  protected final static String NullKey = "<Null>";
  
  // //////////////////////////////////////////////////////////////////
  // Construction / Destruction
	// //////////////////////////////////////////////////////////////////
  
	public CPainter(CBlender MainBlender)
	{ // CPainter
	  Blender = MainBlender;
	  PaintDefs = new Hashtable<String, CPaintDef>();
	} // CPainter

  // //////////////////////////////////////////////////////////////////
  // Drawing Methods
  // //////////////////////////////////////////////////////////////////
	  
  public void DrawPoint(Graphics g, AffineTransform t, CPoint Point, 
              CPaintBrush Brush)
	{ // DrawPoint
	  // The world point is transformed and rounded to whole pixels, then drawn as a filled 17x17
	  // box with 16-pixel corner arcs and a 16x16 oval border, both centred on the point.
	  Graphics2D g2 = (Graphics2D)g;
    Point2D Org = new Point2D.Double();
    Point2D Trans = new Point2D.Double();
    Org.setLocation(Point.PosX, Point.PosY);
    t.transform(Org, Trans);
	  int Radius = 8;
	  int Dime = 2 * Radius + 1;
	  // Adding 0.5 before the int cast rounds positive coordinates to the nearest pixel, e.g.
	  // 100.6 becomes 101, while the cast itself truncates toward zero.
	  int PosX = (int)(Trans.getX() + 0.5D);
	  int PosY = (int)(Trans.getY() + 0.5D);
    g.setColor(Brush.FillColor);
	  // Fill the dot with the fill color
	  g.fillRoundRect(PosX - Radius, PosY - Radius, Dime,  Dime, Dime - 1, Dime - 1);
    // The current stroke is saved here and put back at the end so the caller's stroke is
    // unchanged.
    Stroke GStroke = g2.getStroke();
    g2.setStroke(new BasicStroke(Brush.StrokeWidth, 
              BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
	  // Set the border color
	  g.setColor(Brush.BorderColor);
    g.drawOval(PosX - Radius, PosY - Radius, Dime - 1, Dime - 1);
    g2.setStroke(GStroke);
	} // DrawPoint
	  
  public void DrawPolyLine(Graphics g, AffineTransform t,
              double[] PtsX, double[] PtsY,
              boolean Bold, CPaintBrush Brush)
  { // DrawPolyLine
    Graphics2D g2 = (Graphics2D)g;
    int Len = PtsX.length;
    int[][] Proj = Blender.WndProj(t, PtsX, PtsY);
    int[] TPtsX = Proj[0];
    int[] TPtsY = Proj[1];
    Stroke GStroke = g2.getStroke();
    g2.setStroke(new BasicStroke(Brush.StrokeWidth, 
              BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g2.setColor(Brush.BorderColor);
    g2.drawPolyline(TPtsX, TPtsY, Len);
    // A bold line is drawn twice: first in the border colour at full width, then in the fill
    // colour at half width on top, leaving a border-coloured edge. With width 4 this is a 4-pixel
    // line with a 2-pixel core. Widths under 2 get only the first pass.
    if (Bold && Brush.StrokeWidth >= 2.0)
    { // bold
      g2.setStroke(new BasicStroke(Brush.StrokeWidth / 2.0F, 
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g2.setColor(Brush.FillColor);
      g2.drawPolyline(TPtsX, TPtsY, Len);
    } // bold
    g2.setStroke(GStroke);
  } // DrawPolyLine

  public void DrawPolyLine(Graphics g, Path2D Path,
              boolean Bold, CPaintBrush Brush)
  { // DrawPolyLine
    Graphics2D g2 = (Graphics2D)g;
    Stroke GStroke = g2.getStroke();
    g2.setStroke(new BasicStroke(Brush.StrokeWidth, 
              BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g2.setColor(Brush.BorderColor);
    g2.draw(Path);
    if (Bold && Brush.StrokeWidth >= 2.0)
    { // bold
      g2.setStroke(new BasicStroke(Brush.StrokeWidth / 2.0F, 
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g2.setColor(Brush.FillColor);
      g2.draw(Path);
    } // bold
    g2.setStroke(GStroke);
  } // DrawPolyLine

  /**
   * Only the scale and translation entries of the transform are read. With a transform from
   * GetTransform, UnitY = sy is positive, OrigX = Pt1X and OrigY = Pt2Y, the world coordinates of
   * the top-left pixel.
   */
  public void DrawPolygon(Graphics g, AffineTransform t, 
              CRect View, CPolygon Polygon, CPaintBrush Brush)
  { // DrawPolygon
    double UnitX = t.getScaleX();
    double UnitY = -t.getScaleY();
    double OrigX = -t.getTranslateX() / UnitX;
    double OrigY = t.getTranslateY() / UnitY;
    // Externe Form uebertragen
    Path2D Holes = null;
    Path2D Outer = new Path2D.Float(Path2D.WIND_NON_ZERO);
    Blender.WndProjPath(Outer, true, OrigX, OrigY, UnitX, UnitY, 
              Polygon.ExternX, Polygon.ExternY);
    // The outer ring becomes an Area so the holes can be cut out of it by area subtraction.
    Area ShapeArea = new Area(Outer);
    // Interne Formen uebertragen
    if (Polygon.InternX != null && Polygon.InternY != null)
    { // intern
      Holes = new Path2D.Float(Path2D.WIND_NON_ZERO);
      int inlen = Polygon.InternX.length;
      for (int inx = 0; inx < inlen; inx++)
      { // inx
        CRect BBox = Polygon.IBBoxes[inx];
        // A hole with no bounding box is always projected; one whose box misses the view is left
        // out of the subtraction.
        if (BBox == null || View.Intersects(BBox))
        { // paint
          Blender.WndProjPath(Holes, true, OrigX, OrigY, UnitX, UnitY, 
                    Polygon.InternX[inx], Polygon.InternY[inx]);
        } // paint
      } // inx
      ShapeArea.subtract(new Area(Holes));
    } // intern
    // A set FillPaint takes priority over FillColor.
    if (Brush.FillPaint != null)
      ((Graphics2D)g).setPaint(Brush.FillPaint);
    else
      g.setColor(Brush.FillColor);
    ((Graphics2D)g).fill(ShapeArea);
    // Outlines are drawn only for a non-transparent border colour: the outer ring and the hole
    // paths, each with a single non-bold pass.
    if (Brush.BorderColor.getAlpha() > 0)
    { // border
      DrawPolyLine(g, Outer, false, Brush);
      if (Holes != null)
        DrawPolyLine(g, Holes, false, Brush);
    } // border
  } // DrawPolygon

  /**
   * Returns null after printing the stack trace if anything fails. The graphics context is
   * disposed in the finally block even when painting throws.
   */
  public Image Render(CRect BBox, int ImgW, int ImgH, 
            Object[][] Obj, CPaintDef Def)
  { // Render
    try
    { // try
      // Erzeuge die Transformation
      AffineTransform Trans = GetTransform(ImgW, ImgH, BBox);

      BufferedImage Map = new BufferedImage(ImgW, ImgH, 
                          BufferedImage.TYPE_INT_ARGB);
      Graphics2D mg = Map.createGraphics(); 
      mg.setRenderingHint(RenderingHints.KEY_RENDERING, 
          RenderingHints.VALUE_RENDER_SPEED);
      mg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
          RenderingHints.VALUE_ANTIALIAS_ON);
      mg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);

      try
      { // paint
        Render(mg, Trans, BBox, Obj, Def);
      } // paint
      finally
      { // dispose
        mg.dispose();
      } // dispose
      return Map;
    } // try
    catch (Throwable ex)
    { // catch
      ex.printStackTrace();
      return null;
    } // catch
  } // Render

  /**
   * Each row holds an array of fields at index 0, each a {name, value} pair, and its shape at
   * index 2. The filter is applied only when the definition has a filter table and a non-empty
   * filter name.
   */
  public void Render(Graphics g, AffineTransform t, CRect View, 
            Object[][] Obj, CPaintDef Def)
  { // Render
    int FilterIdx = -1;
    Hashtable Filter = null;
    if (Def.Filter != null && Def.FilterName.length() > 0)
      Filter = Def.Filter;
    CPaintBrush BaseBrush = Def.BaseBrush;

    for (Object[] Row : Obj) 
    { // Row
      CPaintBrush PaintBrush;
      if (Filter == null)
        PaintBrush = BaseBrush;
      else
      { // filter
        // Pruefung, ob die Fields noch angenommen werden koennen
        Object[] Field = null;
        Object[] Fields = (Object[])Row[0];
        // FilterIdx carries over from the previous row. If that slot still holds a field with the
        // filter name it is reused; otherwise the fields are searched again.
        if (FilterIdx >= 0 && Fields.length > FilterIdx)
          if ((Field = (Object[])Fields[FilterIdx]) != null
              && Def.FilterName.compareToIgnoreCase(Field[0].toString()) != 0)
            Field = null;
        if (Field == null)
        { // new
          // When nothing matches, the search leaves FilterIdx at -1 while Field may still refer to
          // the last field checked. The FilterIdx test below prevents that field's value from
          // being used as the key.
          FilterIdx = -1;
          int len = Fields.length;
          for (int idx = 0; idx < len; idx++)
          { // field
            Field = (Object[])Fields[idx];
            if (Def.FilterName.compareToIgnoreCase(Field[0].toString()) == 0)
            { // found
              FilterIdx = idx;
              break;
            } // found
          } // field
        } // new
        Object Key = NullKey;
        if (Field != null && FilterIdx >= 0)
          if (Field[1] != null)
            Key = Field[1];
        // A key with no entry in the filter table, the null key included, logs a message and falls
        // back to the base brush.
        PaintBrush = (CPaintBrush)Filter.get(Key);
        if (PaintBrush == null)
        { // not found
          System.out.println("Render Filter '" + Key.toString() +
                    "' of FieldName '" + Def.FilterName + "' not found.");
          // Nehme Basis
          PaintBrush = BaseBrush;
        } // not found
      } // filter
      RenderObj(g, t, View, (CGeoShape)Row[2], PaintBrush);
    } // Row
  } // Render    

  public void RenderObj(Graphics g, AffineTransform t, CRect View, 
            CGeoShape Geo, CPaintBrush Brush)
  { // RenderObj
    int len = Geo.Shapes.size();
    for (int idx = 0; idx < len; idx++)
    { // shape
      CPolygon Polygon = (CPolygon)Geo.Shapes.elementAt(idx);
      DrawPolygon(g, t, View, Polygon, Brush);
    } // shape
    int len1 = Geo.Lines.size();
    // The alpha test is part of the loop condition, so with a transparent border colour no lines
    // are drawn at all; drawn lines always use the bold pass.
    for (int idx = 0; idx < len1 && 
          Brush.BorderColor.getAlpha() > 0; idx++)
    { // line
      CLine Line = (CLine)Geo.Lines.elementAt(idx);
      DrawPolyLine(g, t, Line.PosX, Line.PosY, true, Brush);
    } // line
    int len2 = Geo.Points.size();
    for (int idx = 0; idx < len2; idx++)
    { // point
      CPoint Point = (CPoint)Geo.Points.elementAt(idx);
      DrawPoint(g, t, Point, Brush);
    } // point
  } // RenderObj    

	/**
	 * Maps the box onto the image with Y flipped so north is up. Box (0,0)-(1000,500) on a 200x100
	 * image gives sx = sy = 0.2, x' = 0.2x and y' = -0.2y + 100, so (0,500) lands on (0,0) and
	 * (1000,0) on (200,100). A box of zero width or height makes the scale infinite.
	 */
	protected AffineTransform GetTransform(int ImgW, int ImgH, CRect BBox)
	{ // GetTransform
		double MapdX = BBox.Pt2X - BBox.Pt1X;
		double MapdY = BBox.Pt2Y - BBox.Pt1Y;
		double UnitdX = MapdX / ImgW;
		double UnitdY = MapdY / ImgH;
		double sx = 1.0D / UnitdX;
		double sy = 1.0D / UnitdY;
	  return new AffineTransform(sx, 0.0D, 0.0D, -sy, -BBox.Pt1X * sx, BBox.Pt2Y * sy);
	} // GetTransform

} // CPainter.java
