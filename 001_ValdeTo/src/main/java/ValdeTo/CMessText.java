/*
 * Keeps the measurement texts placed on the map, each anchored at a geographic point, with at most
 * one of them active for editing in CDlgMessText. OnTextClick either picks an existing text under
 * the mouse and starts a drag, or creates a new text at the clicked position. The Set and Upd
 * methods then change only the active text, while SetMousePos and DelActiveMo move it.
 * DrawMessText renders all texts for screen, print or image export, and on screen it stores each
 * text's pixel bounds for GetTextItemAtPos. A text can therefore be hit only after it has been
 * drawn on screen once.
 */
package ValdeTo;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class CMessText 
{
  private CDlgMessText DlgMessText = null;
  public CMessText(CDlgMessText DlgMessText)
  {
   TextList = new ArrayList();
   this.DlgMessText = DlgMessText;
  }
  private CTextItem ActiveText = null;
  protected ArrayList TextList = null;
  /**
   * Walks the list in insertion order and returns the first text whose last screen bounds contain
   * Pos, so overlapping texts resolve to the older one; returns null when none matches or none has
   * bounds yet.
   */
  public CTextItem GetTextItemAtPos(Point Pos)
  {
   //Gib das erste gefundene zurück
   CTextItem Result = null;
   Iterator Itr = TextList.iterator();
   while (Itr.hasNext()) 
   {
    CTextItem Item = (CTextItem)Itr.next();
    Rectangle Rect = Item.Sr;
    if ((Rect != null) && Rect.contains(Pos.x,Pos.y))
    {
     Result = Item;
     break;
    }
   }
   return Result;
  }
  /**
   * Asks for confirmation first. After the active text is removed, the text that moved into its
   * index becomes active, or the previous one if the last was removed: with three texts, deleting
   * index 2 leaves index 1 active, and deleting the only text leaves none active.
   */
  public void DelMessText(boolean EntireList)
  {
   if (TextList == null) return;
   if ((!EntireList) && (ActiveText == null)) return;
   String Msg = "Bitte bestätigen Sie, "+(EntireList ? "alle Messtexte" : "den akuellen Messtext")+" zu löschen.";
   if (JOptionPane.showConfirmDialog(DlgMessText,Msg,"Bestätigung zum Löschen",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
   {
    if (EntireList)
    {
     ActiveText = null;
     TextList.clear();
    }
    else
    {
     int Index = TextList.indexOf(ActiveText);
     if (Index >= 0)
     {
      ActiveText = null;
      TextList.remove(Index);
      if (Index >= TextList.size()) Index--;
      if (Index >= 0) ActiveText = (CTextItem)TextList.get(Index);
     }
    }
   }
  }
  /**
   * Commits a drag: Mo holds the press point in x/y and the current mouse point in width/height,
   * so subtracting the geo difference of the two shifts the anchor by the drag distance in map
   * units. Mo is cleared even when no image info is available.
   */
  public void DelActiveMo(CCtrlImage CtrlImage)
  {
   if (ActiveText != null)
   {
    CImgInfo ImgInfo = CtrlImage.GetImgInfo();
    if (ImgInfo != null)
    {
     ActiveText.Pt.PosX-=ImgInfo.WndXGeo(ActiveText.Mo.x)-ImgInfo.WndXGeo(ActiveText.Mo.width);
     ActiveText.Pt.PosY-=ImgInfo.WndYGeo(ActiveText.Mo.y)-ImgInfo.WndYGeo(ActiveText.Mo.height);
    }
    ActiveText.Mo = null;
    CtrlImage.UpdateView();
   }
  }
  public Rectangle GetActiveMo()
  {
   Rectangle Mo = null;
   if (ActiveText != null) Mo = ActiveText.Mo;
   return Mo;
  }
  /**
   * A non-positive RefScale leaves everything unchanged; otherwise the active text is cleared
   * before deciding, so a click with no image info or no dialog leaves nothing active.
   */
  public void OnTextClick(Point Pos,double RefScale,CCtrlImage CtrlImage)
  {
   if (RefScale <= 0) return;
   ActiveText = null;
   CTextItem TextItem = null;
   CImgInfo ImgInfo = CtrlImage.GetImgInfo();
   if (ImgInfo != null && DlgMessText != null)
   {                         
    if ((TextItem = this.GetTextItemAtPos(Pos)) != null)
    {
     //Beim Verschieben
     TextItem.Mo = new Rectangle(Pos);
     TextItem.Mo.setSize(Pos.x,Pos.y);
     DlgMessText.UpdateControls(ActiveText = TextItem);
     DlgMessText.TextArea.requestFocus();
    }
    else
    {
     CPoint GeoPos = new CPoint(ImgInfo.WndXGeo(Pos.x),ImgInfo.WndYGeo(Pos.y));
     // The current map scale is stored as the text's reference scale, against which its font is
     // rescaled whenever it is drawn.
     TextItem = new CTextItem(GeoPos,RefScale,CDlgMessText.TxtCol);
     DlgMessText.SetInputStatus(true);
     TextList.add(ActiveText = TextItem);
     DlgMessText.OnFontChanged();
     DlgMessText.TextArea.requestFocus();
    }
   }
  }
  public void SetMousePos(Point Mp)
  {
   if (ActiveText != null)
   {
    ActiveText.Mo.setSize(Mp.x,Mp.y);
   }
  }
  public void SetActiveOt(int Ot)
  {
   if (ActiveText != null)
   {
    ActiveText.Ot = Ot;
   }
  }
  public void SetActiveText(String ActualText)
  {
   if (ActiveText != null)
   {
    ActiveText.SetText(ActualText);
   }
  }
  public void SetActiveFont(String FontFamily,int FontStyle,int PointSize)//Font.PLAIN,Font.BOLD,Font.ITALIC
  {
   if (ActiveText != null)
   {
    ActiveText.Ft = new Font(FontFamily,FontStyle,PointSize);
   }
  }
  public void SetActiveColor(Color ActualColor)
  {
   if (ActiveText != null)
   {
    ActiveText.Co = ActualColor;
   }
  }
  public void UpdActiveFontSize(int PointSize)
  {
   if (ActiveText != null)
   {
    // deriveFont(float) changes only the size; the int overload in UpdActiveFontStyle changes only
    // the style.
    ActiveText.Ft = ActiveText.Ft.deriveFont((float)PointSize);
   }
  }
  public void UpdActiveFontStyle(int Style)//Font.PLAIN,Font.BOLD,Font.ITALIC
  {
   if (ActiveText != null)
   {
    ActiveText.Ft = ActiveText.Ft.deriveFont(Style);
   }
  }
  public void DrawMessText(Graphics2D g2D,CPrintProps PrintProps,CCtrlImage.CResInfo ResInfo,CDevInfo DevInfo,CCtrlImage CtrlImage)
  {
   //Device-Parameter holen
   Font  OrgFont = g2D.getFont();
   Color OrgCol  = g2D.getColor();
   FontRenderContext ReCo = g2D.getFontRenderContext();
   // All three output descriptors being null means drawing into the map window.
   boolean OnScreen =((PrintProps == null) && (ResInfo == null) && (DevInfo == null));
   double fs = 1.32; //Kompensationsfaktor
   double RefScale = 1.0;   //Abweichungsfaktor auf die verwendete Ausgabeeinheit mm - 1:1=horizontaler dpi
   // Printing with device info converts by the printer raster, image export by the image's map
   // units per pixel. Other off-screen output keeps RefScale at 1.0.
   if ((PrintProps != null) && (DevInfo != null))
   {
    RefScale =(fs*DevInfo.GkdX)/((DevInfo.PrnInfo.GetPrnX()/7200.0)*2.54);//tatsächliche Umrechnung bei beliebigem Ausgaberaster
   }
   else if (ResInfo != null)
   {
    // Maßstab des Bildes bei der Pixelgröße des Bildschirms: der Text bleibt relativ zur Karte gleich groß
    RefScale = CtrlImage.GetImgInfo().GetScale(false)*ResInfo.GetUnits().dX/CtrlImage.GetImgInfo().GetMapUnit().dX;
   }
   else if (OnScreen)
   {
    RefScale = CtrlImage.GetImgInfo().GetScale(false);
   }
   Iterator Itr = TextList.iterator();
   while (Itr.hasNext()) 
   {
    CTextItem Item = (CTextItem)Itr.next();
    //Basispunkt
    CRect PtRect = new CRect(Item.Pt.PosX,Item.Pt.PosY,Item.Pt.PosX,Item.Pt.PosY);
    CPoint BasePt= CtrlImage.GetTextPoint(PtRect,PrintProps,ResInfo,DevInfo);
    // On screen the active text is shifted by the current drag (width minus x, height minus y),
    // while its stored anchor stays unchanged until DelActiveMo.
    if (OnScreen && Item == ActiveText && Item.Mo != null)
    {
     BasePt.PosX -= Item.Mo.x-Item.Mo.width;
     BasePt.PosY -= Item.Mo.y-Item.Mo.height;
    }
    //Text aufbereiten
    String[] Lines = Item.Text.split("\n");
    TextLayout[] TeLaL = new TextLayout[Lines.length];
    Rectangle2D[] TeBoR= new Rectangle2D[Lines.length];
    //Dimensionen
    double lAsc = 0.0;
    double lHgt = 0.0;
    double wMax = 0.0;
    // The point size is scaled by reference scale over output scale: a 14 pt text created at scale
    // 1000 is drawn at 7 pt when the screen shows scale 2000, so it keeps its size relative to the
    // map.
    Font ActFont = Item.Ft.deriveFont((float)((Item.Ft.getSize2D()*Item.Rf)/RefScale));
    g2D.setFont(ActFont);
    FontMetrics fm = new Canvas().getFontMetrics(ActFont);
    lAsc = fm.getAscent();
    lHgt = fm.getHeight();
    //Schreibbreite:
    for (int i=0;i<Lines.length;i++)
    { 
     String Line = Lines[i];
     // Empty lines get no layout and are skipped when drawing, but they still advance the baseline
     // by one line height.
     if (Line.length() > 0)
     {
      TextLayout TeLa = TeLaL[i] = new TextLayout(Line,ActFont,ReCo);
      TeBoR[i] = TeLa.getBounds();
      double dVal;
      if ((dVal = TeBoR[i].getWidth()) > wMax) wMax = dVal;
     }
    }
    //Am Bildschirm den Selektionsrahmen zeichnen
    if (OnScreen)
    { 
     // These bounds serve both hit testing and the selection frame; the width is at least half a
     // line height, so a text with no visible characters can still be clicked.
     if (wMax < lHgt/2)wMax = lHgt/2; //Im Leerfall wenigstens aktive Strichbreite
     Item.Sr = new Rectangle((int)(BasePt.PosX-0.5),(int)(BasePt.PosY-0.5),(int)(wMax+2.5),(int)((Lines.length*lHgt)+0.5));
     Item.Ht = (int)lHgt;
     if (Item == ActiveText)
     {
      //Rahmen um den aktiven Text
      Stroke OrgStroke = g2D.getStroke();
      int x = Item.Sr.x-2;
      int y = Item.Sr.y-2;
      int w = Item.Sr.width+4;
      int h = Item.Sr.height+4;
      // A thick black line is drawn with a white dashed line on top of it, keeping the frame
      // visible over both light and dark map areas.
      g2D.setStroke(BStyle);
      g2D.setColor(Color.black);
      g2D.drawRect(x,y,w,h);
      g2D.setStroke(PStyle);
      g2D.setColor(Color.white);
      g2D.drawRect(x,y,w,h);
      g2D.setStroke(OrgStroke);
      g2D.setColor(OrgCol);
     }
    }
    //Jetzt den Text Darstellen
    g2D.setColor(Item.Co);
    double LiPoY = BasePt.PosY+lAsc;
    for (int i=0;i<Lines.length;i++)
    {
     TextLayout TeLa = TeLaL[i];
     if (TeLa != null)
     {
      float PtX = (float)BasePt.PosX;
      // Ot 2 aligns each line to the right and Ot 1 centres it within the widest line; any other
      // value keeps the line left-aligned.
      if (Item.Ot == 2)
      {//rechtsbündig
       PtX += (float)(wMax-TeBoR[i].getWidth());
      }
      else if (Item.Ot == 1)
      {//zentral
       PtX += (float)(0.5*(wMax-TeBoR[i].getWidth()));
      }
      TeLa.draw(g2D,PtX,(float)LiPoY);
     }
     LiPoY+=lHgt;
    }
   }
   g2D.setColor(OrgCol);
   g2D.setFont(OrgFont);
  }
  //Klasse für die Speicherung in der Liste
  protected class CTextItem
  {
   public String Text =""   ;
   public CPoint Pt   =null ;
   /**
    * Reference scale fixed at creation; it is the map scale in effect when the text was placed.
    */
   public final double Rf;
   public Font  Ft    =FtDefault;
   public Color Co    =Color.black;
   public int   Ot    =0;
   /**
    * Line height and hit bounds in window pixels, written only by on-screen drawing.
    */
   public int   Ht    =0;
   /**
    * Drag rectangle with the press point in x/y and the current mouse point in width/height; set
    * by a click on an existing text and cleared by DelActiveMo.
    */
   public Rectangle Mo=null;
   public Rectangle Sr=null;
   protected CTextItem(CPoint Pos,double Ref,Color Col)
   {
    Pt = Pos;
    Rf = Ref;
    Co = Col;
   }
   public void SetText(String Text)
   {
    if (Text != null) this.Text = Text;
   }
  }
  BasicStroke BStyle = new BasicStroke(3f);
  BasicStroke PStyle = new BasicStroke(1f, BasicStroke.CAP_ROUND,
                                           BasicStroke.JOIN_ROUND, 0f,
                                           new float [] {4f,6f}, 1.0f);
  /**
   * Shared by every new item until a font is set; the Set and Upd methods replace Ft with a new
   * Font instead of changing this one.
   */
  protected static Font FtDefault = new Font("Helvetica", Font.PLAIN, 14);
}
