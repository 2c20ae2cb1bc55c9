/*
 * Builds the status bar from a fixed group of panes on the left and a label that takes the
 * remaining width. The fixed group holds a traffic light, two small text panes, a coordinates pane
 * and an optional height pane, and the bar itself also draws a grippie. Callers write text by pane
 * index, and a right-click on the double pane or on the coordinates pane pops up a menu fetched
 * from the main frame. Presses and moves over those two child labels are re-posted to the bar so
 * the grippie sees them too. All grippie painting and mouse handling is skipped while the main
 * extension reports the browser frame state.
 */
package ValdeTo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/********************************************************************************************
**** Encapsulation of all statusbar objects beneith the main status-panes.                 ***
*******************************************************************************************/

public class CMainStatusbar extends JComponent
{
 private CMainFrame MainFrame;
 private CFixedPanes FixedPanes=null;
 private JLabel RubberPane=null;                                               //Pane mit freier Text-Ausgabe
 private CGrippie Grippie=null;                                                //Bildfläche für Grippie-Symbol

 public CMainStatusbar(CMainFrame mainFrame)
 {MainFrame=mainFrame; try{jbInit();}catch(Throwable e){e.printStackTrace();}}
 private void jbInit() throws Exception
 {
  setPreferredSize(new Dimension(800,25));
  setBorder(BorderFactory.createEtchedBorder());

  setLayout(new BorderLayout());                                               //Subpanes nebeneinander

  FixedPanes=new CFixedPanes(MainFrame,this);

  RubberPane=new JLabel();                                                     //Dieses Pane wird dem verbleibenden Platz angepasst
  RubberPane.setForeground(Color.black);
  RubberPane.setBorder(BorderFactory.createLoweredBevelBorder());
  RubberPane.setHorizontalAlignment(SwingConstants.LEADING);

  add(FixedPanes,BorderLayout.WEST);                                           //Statusterminal
  add(RubberPane,BorderLayout.CENTER);

  CUIScaler UIScaler=MainFrame.GetUIScaler();
  // Scaling runs after both panes are added, so they are already children of this component when
  // it is passed in; the grippie icon is scaled separately.
  UIScaler.ScaleContent(this,null);

  ImageIcon ImgGrippie=UIScaler.GetScaledIcon(new ImageIcon(this.getClass().getResource("res_grippie.gif")));
  Grippie=new CGrippie(this,MainFrame,ImgGrippie);

  // One adapter serves as both listeners; it only overrides press, move and drag.
  MouseProcessor Mouser=new MouseProcessor();
  addMouseMotionListener(Mouser);                                              //Verarbeitung bewegter Maus
  addMouseListener(Mouser);                                                    //Verarbeitung Knopfdrücke
 }

 public void SetStatusbarText(String Text,int Pane)
 {
  // Index 0 and 1 are the left and right halves of the double pane, 2 is the coordinates and 4 the
  // height pane, and any other value, including 3, goes to the stretching label; a leading space
  // is prepended to every text.
  switch(Pane)
  {
   case 0: FixedPanes.PDoub.Pane0.setText(" "+Text); break;
   case 1: FixedPanes.PDoub.Pane1.setText(" "+Text); break;
   case 2: FixedPanes.Koords.setText(" "+Text); break;
   case 4: FixedPanes.Height.setText(" "+Text); break;
   default: RubberPane.setText(" "+Text);
  }
 }

 /**
  * The returned text includes the leading space added by SetStatusbarText.
  */
 public String GetRubberText() {return(RubberPane.getText());}

 public void SetTrafficState(int State) {FixedPanes.PTraf.SetState(State);}

 /**
  * The height pane starts hidden; showing it widens the fixed group by its 128 pixel preferred
  * width.
  */
 public void SetHeightVisible(boolean Visible) {FixedPanes.Height.setVisible(Visible);}
 public boolean IsHeightVisible() {return(FixedPanes.Height.isVisible());}

 public void paint(Graphics g)                                                 //Grippie-Icon
 {
  // Children are painted first, so the grippie is drawn over them.
  super.paint(g);
  if (!MainFrame.MainExtension.GetBrowserFrameState())
  Grippie.OnPaint(g);
 }

 //**********************
 //* Double Pane        *
 //**********************

 class CDoublePane extends JComponent
 {
  /**
   * The two 114 pixel labels, placed west and east, fill the 228 pixel width that the fixed group
   * gives this pane.
   */
  public JLabel Pane0=null;                                                    //Double pane
  public JLabel Pane1=null;
  public CDoublePane()
  {try{jbInit();}catch(Throwable e){e.printStackTrace();}}
  private void jbInit() throws Exception
  {
   setLayout(new BorderLayout());                                              //Subpanes nebeneinander

   Pane0=new JLabel();
   Pane0.setForeground(Color.black);
   Pane0.setHorizontalAlignment(SwingConstants.CENTER);
   Pane0.setPreferredSize(new Dimension(114,25));

   Pane1=new JLabel();
   Pane1.setForeground(Color.black);
   Pane1.setHorizontalAlignment(SwingConstants.CENTER);
   Pane1.setPreferredSize(new Dimension(114,25));

   add(Pane0,BorderLayout.WEST);
   add(Pane1,BorderLayout.EAST);
  }
 }

 //**********************
 //* Status-Panes       *
 //**********************

 class CFixedPanes extends JComponent
 {
  private CMainFrame MainFrame=null;                                            //Reference auf Hauptfenster
  private CMainStatusbar Statusbar=null;                                        //Reference auf Hauptliste
  public CTraffic PTraf=null;
  public CDoublePane PDoub=null;
  protected JPanel Kombi=null;
  public JLabel Height=null;
  public JLabel Koords=null;

  public CFixedPanes(CMainFrame MainFrame,CMainStatusbar Statusbar)
  {
   this.MainFrame=MainFrame; this.Statusbar=Statusbar; try{jbInit();}catch(Throwable e){e.printStackTrace();}
  }
  private void jbInit() throws Exception
  {
   setLayout(new BorderLayout());                                              //Subpanes nebeneinander

   PTraf=new CTraffic(MainFrame.GetUIScaler());
   // With the height pane hidden the preferred widths add up to 29 + 228 + 216 = 473 pixels,
   // leaving the rest of the bar's width to the stretching label.
   PTraf.setPreferredSize(new Dimension(29,25));
   PTraf.setBorder(BorderFactory.createEtchedBorder());

   PDoub=new CDoublePane();
   PDoub.setPreferredSize(new Dimension(228,25));
   PDoub.setBorder(BorderFactory.createEtchedBorder());

   Kombi=new JPanel();
   Kombi.setLayout(new BorderLayout());

   Koords=new JLabel();
   Koords.setForeground(Color.black);
   Koords.setBorder(BorderFactory.createLoweredBevelBorder());
   Koords.setHorizontalAlignment(SwingConstants.CENTER);
   Koords.setPreferredSize(new Dimension(216,25));

   Height=new JLabel();
   Height.setForeground(Color.black);
   Height.setBorder(BorderFactory.createLoweredBevelBorder());
   Height.setHorizontalAlignment(SwingConstants.CENTER);
   Height.setPreferredSize(new Dimension(128,25));
   Height.setVisible(false);
   Kombi.add(Koords,BorderLayout.WEST);
   Kombi.add(Height,BorderLayout.EAST);

   add(PTraf,BorderLayout.WEST);                                               //Statusterminal
   add(PDoub,BorderLayout.CENTER);
   add(Kombi,BorderLayout.EAST);

   PDoub.addMouseListener(new MouseAdapter()
   {
    public void mouseReleased(MouseEvent e)
    {
     // Only a right-button release opens a menu; releases are never forwarded to the bar, only
     // presses, moves and drags.
     if ((e.getModifiers()&MouseEvent.BUTTON3_MASK)==MouseEvent.BUTTON3_MASK)
      OnExtentChange(e);
    }
    // Passing the shifted copy to the bar's process method runs the bar's own listeners, so the
    // grippie reacts as if the bar itself had been pressed.
    public void mousePressed(MouseEvent e)
    {Statusbar.processMouseEvent(RemakeEvent(e,PDoub.getLocation()));}
   });
   PDoub.addMouseMotionListener(new MouseAdapter()
   {
    public void mouseMoved(MouseEvent e) {Statusbar.processMouseMotionEvent(RemakeEvent(e,PDoub.getLocation()));}
    public void mouseDragged(MouseEvent e) {Statusbar.processMouseMotionEvent(RemakeEvent(e,PDoub.getLocation()));}
   });

   Koords.addMouseListener(new MouseAdapter()
   {
    public void mouseReleased(MouseEvent e)
    {
     if ((e.getModifiers()&MouseEvent.BUTTON3_MASK)==MouseEvent.BUTTON3_MASK) OnCoordTypeChange(e);
    }
    public void mousePressed(MouseEvent e)
    {Statusbar.processMouseEvent(RemakeEvent(e,Koords.getLocation()));}
   });
   Koords.addMouseMotionListener(new MouseAdapter()
   {
    public void mouseMoved(MouseEvent e) {Statusbar.processMouseMotionEvent(RemakeEvent(e,Koords.getLocation()));}
    public void mouseDragged(MouseEvent e) {Statusbar.processMouseMotionEvent(RemakeEvent(e,Koords.getLocation()));}
   });
  }

  /**
   * The copy keeps the source, time, modifiers, click count and popup flag, and shifts the
   * position by org, the child's location inside its own parent.
   */
  MouseEvent RemakeEvent(MouseEvent e,Point org)
  {
   return(new MouseEvent
   (
    (Component)e.getSource(),                                                   //Source
    e.getID(),                                                                  //ID
    e.getWhen(),                                                                //Zeit
    e.getModifiers(),                                                           //modifiers
    e.getX()+org.x,                                                             //X-relativ zum gesamt-Mainpane
    e.getY()+org.y,                                                             //Y-relativ zum gesamt-Mainpane
    e.getClickCount(),                                                          //Takte
    e.isPopupTrigger()                                                          //Popup ?
   ));
  }

  void OnExtentChange(MouseEvent e)
  {
   JPopupMenu PopMenuExt;
   // The right half opens the size menu and the left half the scale menu; e.g. at the 228 pixel
   // width, x 150 is past 114 and picks size.
   if (e.getX()>PDoub.getWidth()/2)                                         //Linke oder rechte Seite?
   {PopMenuExt=MainFrame.GetPopMenuSize();} else {PopMenuExt=MainFrame.GetPopMenuScale();}

   // The main frame computes the menu position, and the menu is shown relative to the clicked
   // label.
   Point Pos=CMainFrame.GetPopupPos(PopMenuExt,e);                               //Neue Position
   PopMenuExt.show(e.getComponent(),Pos.x,Pos.y);                                //Anzeigen
  }

  void OnCoordTypeChange(MouseEvent e)
  {

   // A single menu serves the whole coordinates pane, with no split by click position.
   JPopupMenu PopMenuCoordType=MainFrame.GetPopMenuCoordType();
   Point Pos=CMainFrame.GetPopupPos(PopMenuCoordType,e);                         //Neue Position
   PopMenuCoordType.show(e.getComponent(),Pos.x,Pos.y);                          //Anzeigen
  }
 }

 //**********************
 //* Maus-Interface     *
 //**********************

 class MouseProcessor extends MouseAdapter
 {                                                                      
  public void mousePressed(MouseEvent e)
  {
   // Each handler forwards to the grippie only while the browser frame state is false, matching
   // the check in paint.
   if (!MainFrame.MainExtension.GetBrowserFrameState())
   Grippie.OnMousePressed(e);
  }

  public void mouseMoved(MouseEvent e)
  {
   if (!MainFrame.MainExtension.GetBrowserFrameState())
   Grippie.OnMouseMoved(e);
  }

  public void mouseDragged(MouseEvent e)
  {
   if (!MainFrame.MainExtension.GetBrowserFrameState())
   Grippie.OnMouseDragged(e);
  }
 }

}
