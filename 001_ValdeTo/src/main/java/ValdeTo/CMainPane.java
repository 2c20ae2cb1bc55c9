/*
 * Keeps a lock-guarded list of map pins on a tree component whose empty root is hidden. Callers
 * add and remove pins, or show and hide them per module, and each visible pin is painted with an
 * optional text bubble onto the window or onto a print device. Window painting converts the pin's
 * geographic position through the image info and stores the resulting image rectangle in the pin.
 * Tooltip lookup hit-tests the mouse against those stored rectangles, so a pin is found only after
 * a window paint has placed it.
 */
package ValdeTo;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class CMainPane extends JTree
{
 private CMainFrame MainFrame=null;                                            //Reference auf Hauptfenster
 private CImgInfo ImgInfo=null;                                                //Schnelleinstieg Bildstats
 private List PinList=null;

 public CMainPane(CMainFrame MainFrame,CImgInfo ImgInfo)
 {
  super(new DefaultMutableTreeNode(""));
  setRootVisible(false);
  // An empty, non-null tooltip registers the tree with Swing's tooltip manager, so the overriding
  // getToolTipText below is asked on hover.
  setToolTipText("");

  this.MainFrame=MainFrame;
  this.ImgInfo=ImgInfo;

  PinList=Collections.synchronizedList(new ArrayList());
 }

 public boolean AddPin(CPinInfo Pin)
 {
  synchronized(PinList)
  {
   // Duplicates, judged by the pin's equals, are rejected with false, so a pin is listed at most
   // once.
   if (PinList.contains(Pin)) return(false);
   return(PinList.add(Pin));
  }
 }

 public boolean RemovePin(CPinInfo Pin)
 {
  synchronized(PinList)
  {
   return(PinList.remove(Pin));
  }
 }

 public int RemoveModulePins(IExternModule ExtModule)
 {
  int PinCount=0;
  synchronized(PinList)
  {
   // Walks from the end so that removing an entry does not shift indices still to be visited; a
   // module matches only by reference.
   for(int idx=PinList.size(); idx>0;)
   {
    CPinInfo Pin=(CPinInfo)PinList.get(--idx);
    if (ExtModule==Pin.Module)
    if (PinList.remove(Pin))
     PinCount++;
   }
  }
  return(PinCount);
 }

 public int RemoveAllPins()
 {
  int PinCount=0;
  synchronized(PinList)
  {
   PinCount=PinList.size();
   PinList.clear();
  }
  return(PinCount);
 }

 public int SetVisibleModulePins(IExternModule ExtModule,boolean Visible)
 {
  int PinCount=0;
  synchronized(PinList)
  {
   for(int idx=PinList.size(); idx>0;)
   {
    CPinInfo Pin=(CPinInfo)PinList.get(--idx);
    // Only pins whose flag actually changes are counted, so a repeated call returns 0 and skips
    // the repaint.
    if ((ExtModule==Pin.Module)&&(Pin.Visible!=Visible)) {Pin.Visible=Visible; PinCount++;}
   }
  }
  if (PinCount>0) repaint();
  return(PinCount);
 }

 //***********************
 //* ToolTip Management  *
 //***********************

 public String getToolTipText(MouseEvent e)
 {
  Point Pos=e.getPoint();

  synchronized(PinList)
  {
   int len=PinList.size();
   // Searches upward from index 0, the reverse of the paint order, so the pin painted last, lying
   // on top, wins; e.g. a 16 pixel wide image at x 100 covers 100 to 115.
   for(int idx=0; idx<len; idx++)
   {
    CPinInfo Pin=(CPinInfo)PinList.get(idx);
    if (!Pin.Visible) continue;
    if ((Pos.getX()>=Pin.ImgPosX)&&(Pos.getX()<Pin.ImgPosX+Pin.ImgW))
    if ((Pos.getY()>=Pin.ImgPosY)&&(Pos.getY()<Pin.ImgPosY+Pin.ImgH))
     return(Pin.PinTipText);
   }
   return(null);
  }
 }

 //*********************
 //* Bild-Stuff (Pins) *
 //*********************

 private ArrayList GetTextLines(String PinText)
 {
  ArrayList Lines=new ArrayList();
  String Text=PinText;

  // Only text wrapped in html tags is split: "<html>A<br>B</html>" loses its 6 and 7 character
  // tags and yields A and B, while plain text comes back as one line.
  if (Text.toLowerCase().startsWith("<html>"))
  if (Text.toLowerCase().endsWith("</html>"))
  {
   Text=Text.substring(6,Text.length()-7);                                     //HTML entfernen

   for(int idx=-1; (idx=Text.toLowerCase().indexOf("<br>"))>=0;)               //Zeilenumbruch "br"
   {
    String Line=Text.substring(0,idx);
    Text=Text.substring(idx+4);                                                //'+4' String 'br' entfernen
    Lines.add(Line);
   }
  }
  Lines.add(Text);
  return(Lines);
 }

 private void DrawBubbleText(CPinInfo Pin,Graphics g,int PosX,int PosY,String Text)
 {
  if (Text==null) return;
  
  ArrayList Lines=GetTextLines(Text);
  int mw=0;
  int lc=Lines.size();
  if (lc<1) return;
  FontMetrics Fm=new Canvas().getFontMetrics(g.getFont());
  int lh=Fm.getHeight();
  int sx=PosX+24;
  int sy=PosY+24;
  for(int idx=0; idx<lc; idx++)
  {
   int lw;
   if ((lw=Fm.stringWidth((String)Lines.get(idx)))>mw) mw=lw;
  }
  // Box height is one line height per line plus 10, e.g. 2 lines at 15 pixels give 40; width is
  // the widest line plus 7 pixels of padding on each side.
  int mh=lc*lh+10;

  g.setColor(new java.awt.Color(250,250,210));                                 //Zelle füllen
  g.fillArc(PosX-40,PosY-40,80,80,-39,-12);

  g.setColor(Color.black);                                                     //Zelle
  g.drawArc(PosX-40,PosY-40,80,80,-39,-12);
  g.drawLine(PosX,PosY,PosX+31,PosY+25);
  g.drawLine(PosX,PosY,PosX+25,PosY+31);

  g.setColor(new java.awt.Color(250,250,210));                                 //Box füllen
  g.fillRoundRect(sx,sy,mw+14,mh,14,14);

  g.setColor(Color.black);                                                     //Box
  g.drawRoundRect(sx,sy,mw+14,mh,14,14);

  sx+=7;                                                                       //Text
  sy+=2;
  for(int idx=0; idx<lc; idx++)
  {
   sy+=lh;
   g.drawString((String)Lines.get(idx),sx,sy);
  }
 }

 private void DrawPin(CPinInfo Pin,Graphics g,CDevInfo PrnDev)
 {
  if (!Pin.Visible) return;

  java.awt.Color OrgCol=g.getColor();
  g.setPaintMode();
  if (PrnDev==null)
  {
   int PosX=ImgInfo.GeoXWnd(Pin.GeoPosX);
   int PosY=ImgInfo.GeoYWnd(Pin.GeoPosY);
   // The tip offset shifts the image so its tip lands on the geographic point; this stored corner
   // is what getToolTipText tests.
   Pin.ImgPosX=PosX-Pin.TipOfsX;                                                //-i-: Toleranzbereich
   Pin.ImgPosY=PosY-Pin.TipOfsY;
   DrawBubbleText(Pin,g,PosX,PosY,Pin.PinBubbleText);
   g.drawImage(Pin.PinImg,Pin.ImgPosX,Pin.ImgPosY,this);
  }
  else
  {
   // Print output uses device coordinates and leaves the stored window rectangle as it was; the
   // bubble falls back to the tooltip text.
   int PosX=PrnDev.PrnInfo.GeoXDev(Pin.GeoPosX,PrnDev.OrgX,PrnDev.UnitX);
   int PosY=PrnDev.PrnInfo.GeoYDev(Pin.GeoPosY,PrnDev.OrgY,PrnDev.UnitY);
   if (PrnDev.ShowPinText)
    DrawBubbleText(Pin,g,PosX,PosY,(Pin.PinBubbleText!=null) ? Pin.PinBubbleText:Pin.PinTipText);
   g.drawImage(Pin.PinImg,PosX-Pin.TipOfsX,PosY-Pin.TipOfsY,this);
  }
  g.setColor(OrgCol);
 }

 public void DrawPinImages(Graphics g,CDevInfo PrnDev)
 {
  synchronized(PinList)
  {
   // Painting runs from last to first, so earlier pins end up on top.
   for(int idx=PinList.size(); idx>0;)
    DrawPin((CPinInfo)PinList.get(--idx),g,PrnDev);
  }
 }
}
