/*
 * Shows one of several overview images and converts between pane pixels and world coordinates
 * centred on that image. The constructor starts a thread that reads the map list from a properties
 * resource. It then uses the event thread to pick the active map, build the radio submenu, and run
 * RefreshActiveMap, which measures the image and sets the centre and unit used by painting and
 * mouse handling. Mouse presses inside the image send world coordinates to the main frame. The
 * component lives either docked or in a floating dialog, and separate sizes are kept for each
 * mode.
 */
package ValdeTo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Übersichtsansicht
 */

public class CCtrlOverview extends JComponent implements Runnable
{ private CMainFrame MainFrame=null;
  private JTree PaneCtrl=null;
  /**
   * Maps keyed by the name given in the properties; the menu items look up entries by that same
   * name.
   */
  private Hashtable Overviews=null;
  private COverviewMap ActiveMap=null;
  private CDlgFloatOverview OverviewDlg=null;
  private ButtonGroup SubmenuGroup=null;
  private Point Location=null;
  private Dimension DockedSize=null;
  private Dimension ImageSize=null;
  /**
   * World units per image pixel; it stays 0 until a map with known pixel size is measured, and
   * while it is 0 GeoXWnd/GeoYWnd return 0 and mouse positions are ignored.
   */
  private double ActUnit=0.0;
  /**
   * World coordinates of the image's centre pixel, which is drawn at CenterX/CenterY.
   */
  private double CenterGeoX=0.0,CenterGeoY=0.0;
  /**
   * A mark is drawn only if at least one of these is above 0, so (0,0) means no mark.
   */
  private double MarkGeoX=0.0,MarkGeoY=0.0;
  private int DefLocX=73,DefLocY=15;
  private int ActImgW=0,ActImgH=0;
  /**
   * Pixel centre of the tree pane, set in RefreshActiveMap; the image is drawn centred here.
   */
  private int CenterX=0,CenterY=0;
  private boolean Docked=true;

  /** Konstruktor */
  public CCtrlOverview(CMainFrame mainFrame)
  { try
    { MainFrame = mainFrame;
      jbInit();
    }
    catch(Exception ex)
    { ex.printStackTrace();
    }
  }

  /** GUI initialisieren */
  private void jbInit() throws Exception
  { Overviews=new Hashtable();
    SubmenuGroup=new ButtonGroup();
    // Both floating and docked sizes start at 221x221 pixels.
    ImageSize=new Dimension(221,221);
    DockedSize=new Dimension(ImageSize);
    Location=new Point(DefLocX,DefLocY);
    setPreferredSize(new Dimension(ImageSize));
    setMinimumSize(getPreferredSize());
    setLayout(new BorderLayout());
    // The tree has an empty, hidden root and receives the mouse events; paint() below does not
    // call super, so the image is what this component draws.
    PaneCtrl=new JTree(new DefaultMutableTreeNode(""));
    PaneCtrl.setRootVisible(false);
    add(PaneCtrl,BorderLayout.CENTER);
    PaneCtrl.addMouseListener(new java.awt.event.MouseAdapter()
    { public void mousePressed(MouseEvent e)
      { OnMousePressed(e);
      }
      public void mouseExited(MouseEvent e)
      { OnMouseExited(e);
      }
    });
    PaneCtrl.addMouseMotionListener(new MouseMotionAdapter()
    { public void mouseMoved(MouseEvent e)
      { OnMouseMoved(e);
      }
    });
    addComponentListener(new ComponentAdapter(){
      public void componentResized(ComponentEvent e)
      { OnSize(e);
      }
    });

    // Started last so that the pane, listeners and submenu group already exist when
    // CreateOverviewMaps runs in the new thread.
    new Thread(this).start();          // Startet Thread run(), s.u.
  }

  /** Liefert die Gr&ouml;&szlig;e im Docking-Fenster */
  public Dimension GetDockedSize() { return new Dimension(DockedSize); }

  /** Liefert die Gr&ouml;&szlig;e im Floating-Fenster */
  public Dimension GetImageSize() { return new Dimension(ImageSize); }

  /** Liefert die Position des Floating-Fensters */
  public Point GetLocation()
  { if(OverviewDlg!=null)
      Location=OverviewDlg.getLocation();
    // While a dialog exists, its current position replaces the stored one, so a moved floating
    // window is reported where it now is.
    return Location;
  }

  /** Liefert das Panel zurück */
  public Component GetPane() { return PaneCtrl; }

  /** Liefert den Name des aktiven Bilds */
  public String GetActiveName()
  { if(ActiveMap!=null && ActiveMap.GetName()!=null)
      return ActiveMap.GetName();
    return "";
  }

  /** Docking-Status anfragen */
  public synchronized boolean IsDocked() { return Docked; }

  /** 'Start app' initialisieren */
  public synchronized void SetStartup(Dimension DockSize, Dimension FloatSize, Point Location)
  { if(DockSize!=null)
      DockedSize = new Dimension(DockSize);
    if(FloatSize!=null)
      ImageSize=new Dimension(FloatSize);
    if(Location!=null)
      this.Location = Location;
    // Docked mode sets both preferred and minimum size; floating mode sets only the preferred
    // size.
    if(IsDocked())
    { setPreferredSize(new Dimension(DockedSize));
      setMinimumSize(getPreferredSize());
    }
    else
      setPreferredSize(new Dimension(ImageSize));
    // The floating dialog appears only when undocked and the main frame's overview state is on;
    // otherwise an existing dialog is hidden.
    ShowDialog(!IsDocked() && MainFrame.GetOverviewState());
  }

  /** Erzeugt die COverViewMap-Objekte */
  private void CreateOverviewMaps()
  { try
    { Properties OvrConfig=null;

      // A missing stream is only reported; the result of LoadProperties is used in either case.
      InputStream PropStream=MainFrame.UrlStream(MainFrame.GetCodeBase()+"overviews.properties", false);
      if(PropStream==null)
        System.err.println("CreateOverviewMaps: Resource File 'overviews' not found.");
      OvrConfig=MainFrame.LoadProperties(PropStream);

      Enumeration iter=OvrConfig.keys();
      while(iter.hasMoreElements())
      { String Key=(String)iter.nextElement();
        // Only keys of the form Overview.<x>.Name define a map; e.g. "Overview.A.Name" gives Base
        // "Overview.A", from which the .File, .GeoX, .GeoY, .Unit and .Show entries are read.
        int KeyIdx; if(!Key.startsWith("Overview.") || !Key.endsWith(".Name")) continue;
        KeyIdx=Key.length()-".Name".length();
        String Name=OvrConfig.getProperty(Key);
        String Base=Key.substring(0,KeyIdx);
        if(MainFrame.IsDiagMode()) System.out.println("CreateOverviewMaps: Looking for Overview '"+Name+"'.");
        try
        { COverviewMap Map=new COverviewMap(MainFrame,Name);
          // A map is stored only if CreateMap returns true; a failure in one entry is printed and
          // the loop continues with the next.
          if(Map.CreateMap(OvrConfig.getProperty(Base+".File"),OvrConfig.getProperty(Base+".GeoX"),
                           OvrConfig.getProperty(Base+".GeoY"),OvrConfig.getProperty(Base+".Unit")))
          { Overviews.put(Name,Map);
            // A map whose .Show is "true" in any letter case becomes active; if several have it,
            // the last one enumerated wins, and the order of Properties keys is not defined.
            Object Prop; if((Prop=OvrConfig.getProperty(Base+".Show"))  instanceof String &&
                           ((String)Prop).compareToIgnoreCase("true")==0)  ActiveMap=Map;
          }
        }
        catch(Exception ex)
        { ex.printStackTrace();
        }
      }

      // invokeAndWait blocks this thread until selection and menu building have finished on the
      // event thread, so the messages below see the final ActiveMap.
      SwingUtilities.invokeAndWait(new Runnable()
      { public void run()
        {
      String Setting;
      // A stored "Overview" setting that names a loaded map overrides the .Show choice.
      if((Setting=MainFrame.GetSetting("Overview"))!=null && Overviews.get(Setting)!=null)
        ActiveMap=(COverviewMap)Overviews.get(Setting);
      // The fallback takes the first Hashtable value, which is not the alphabetically first name.
      if(ActiveMap==null && Overviews.size()>0)  // Provisorisch
        ActiveMap=(COverviewMap)Overviews.values().toArray()[0];

      // Menu items are sorted by map name; each item's action command is its text, which is the
      // key used in the listener to find the map.
      Object[] Items=Overviews.keySet().toArray();
      Arrays.sort(Items);
      for(int idx=0; idx<Items.length; idx++)
      { JRadioButtonMenuItem itemMapName = new JRadioButtonMenuItem(Items[idx].toString());
        itemMapName.addActionListener(new ActionListener()
        { public void actionPerformed(ActionEvent e)
          { COverviewMap NewMap=(COverviewMap)Overviews.get(e.getActionCommand());
            if(NewMap!=null)
            { ActiveMap=NewMap;
              RefreshActiveMap();
            }
          }
        });
        SubmenuGroup.add(itemMapName);
        MainFrame.GetOverviewSubmenu().add(itemMapName);
        if(ActiveMap!=null && ActiveMap == Overviews.get(itemMapName.getText()))
          itemMapName.setSelected(true);
      }
      // The submenu is made visible only when there is a choice, i.e. more than one map.
      if(Overviews.size()>1)
        MainFrame.GetOverviewSubmenu().setVisible(true);

      RefreshActiveMap();
        }
      });
    }
    catch(Exception ex)
    { ex.printStackTrace();
    }
    // When at least one map exists, the fallback above ensures ActiveMap is set, so GetName() can
    // be called here.
    if(Overviews.size() > 0)
    { if(Overviews.size()==1)
        System.out.println("Es wird das Übersichtsbild '"+ActiveMap.GetName()+"' verwendet.");
      else
        System.out.println("Es können "+Overviews.size()+" Übersichtsbilder ("+ActiveMap.GetName()+", ...) verwendet werden.");
    }
    else
      System.err.println("Es konnten keine Übersichtsbilder erzeugt werden.");
  }

  /** Start Thread CreateOverviewMaps */
  public void run() { CreateOverviewMaps(); }

  /** update */
  public void update(Graphics g)
  { paint(g);
  }

  /** paint */
  public void paint(Graphics g)
  { if(Docked)
    { Dimension Size=getSize();
      // Only the docked view clears its background to white before drawing.
      g.setColor(Color.white);
      g.fillRect(0,0,Size.width,Size.height);
    }

    Image Map;
    if(ActiveMap!=null && (Map=ActiveMap.GetMap())!=null)
    { g.drawImage(Map,CenterX-ActImgW/2,CenterY-ActImgH/2, null);
      drawGeoMark(g, false);
    }
  }

  /** Zeichnet die Markierung (Kreis mit Fadenkreuz). */
  private void drawGeoMark(Graphics g, boolean Restore)
  { if(MarkGeoX>0 || MarkGeoY>0)
    { int MarkX=GeoXWnd(MarkGeoX);
      int MarkY=GeoYWnd(MarkGeoY);
      g.setColor(Color.black);
      g.drawOval(MarkX-8,MarkY-8,16,16);
      g.setColor(Color.white);
      g.drawOval(MarkX-7,MarkY-7,14,14);
      g.setColor(Color.black);
      g.drawLine(MarkX-8,MarkY-8,MarkX-2,MarkY-2);
      g.drawLine(MarkX+8,MarkY-8,MarkX+2,MarkY-2);
      g.drawLine(MarkX+8,MarkY+8,MarkX+2,MarkY+2);
      g.drawLine(MarkX-8,MarkY+8,MarkX-2,MarkY+2);
      g.setColor(Color.white);
      g.drawLine(MarkX-10,MarkY,MarkX-2,MarkY);
      g.drawLine(MarkX,MarkY-10,MarkX,MarkY-2);
      g.drawLine(MarkX+2,MarkY,MarkX+10,MarkY);
      g.drawLine(MarkX,MarkY+2,MarkX,MarkY+10);
    }
  }

  public double GetGeoCenterX() { return CenterGeoX; }
  public double GetGeoCenterY() { return CenterGeoY; }
  public double GetGeoMarkX() { return MarkGeoX; }
  public double GetGeoMarkY() { return MarkGeoY; }

  /** Setzt Markierung und Ebene */
  public void SetGeoMark(double NewGeoMarkX, double NewGeoMarkY)
  { if(NewGeoMarkX!=MarkGeoX || NewGeoMarkY!=MarkGeoY)
    { MarkGeoX=NewGeoMarkX;  MarkGeoY=NewGeoMarkY;
      repaint();
    }
  }

  /**
   * Restores the default dialog position (73,15) and makes DockedSize the same Dimension object as
   * ImageSize.
   */
  public void ResetSize() { Location=new Point(DefLocX,DefLocY);  setPreferredSize(DockedSize=ImageSize);
                            if(OverviewDlg!=null) OverviewDlg.setLocation(Location);
                          }

  /** Aktualisiert das aktive Bild später im Event-Thread */
  public void SizeChange()
  { SwingUtilities.invokeLater(new Runnable()
    { public void run() { RefreshActiveMap(); }
    });
  }

  /** Berechnet Umrechungsfaktoren in BE, und ruft repaint() auf */
  private void RefreshActiveMap()
  { if(PaneCtrl==null)
    { System.err.println("RefreshActiveMap: PaneCtrl not existent.");
      return;
    }

    try
    { for(int idx=0; idx<100 && PaneCtrl.getWidth()<=0 && !SwingUtilities.isEventDispatchThread(); ++idx)
      { Thread.sleep(50);
      }
      if(PaneCtrl.getWidth()<=0) System.err.println("RefreshActiveMap: PaneCtrl not ready.");
    }
    catch(Exception ex) {}

    // The centre is taken even if the pane still has no size; the warning below is the only
    // reaction.
    CenterX=PaneCtrl.getWidth()/2;
    CenterY=PaneCtrl.getHeight()/2;
    if(CenterX<=0 || CenterY<=0) System.err.println("RefreshActiveMap: Invalid Center.");
    Image Map;
    if(ActiveMap!=null && (Map=ActiveMap.GetMap())!=null)
    { int ImgW=Map.getWidth(this);
      int ImgH=Map.getHeight(this);
      // Image.getWidth/getHeight return -1 while the size is unknown, and in that case the
      // previous unit and centre are kept.
      if(ImgW>0 && ImgH>0)
      { ActImgW=ImgW;
        ActImgH=ImgH;
        ActUnit=ActiveMap.GetUnit();
        // GeoX/GeoY are treated as the top-left pixel, with x growing to the right and y shrinking
        // downward; e.g. GeoX 1000, GeoY 5000, unit 2 and a 201x201 image give a centre of (1200,
        // 4800).
        CenterGeoX=ActiveMap.GetGeoX()+(ActUnit*((double)(ActImgW-1)/2.0));
        CenterGeoY=ActiveMap.GetGeoY()-(ActUnit*((double)(ActImgH-1)/2.0));
      }
    }
    repaint();
  }

  /** X-Koordinate Welt => Fenster */
  private int GeoXWnd(double PosX)
  { return ActUnit>0.0 ? CenterX+(int)((PosX-CenterGeoX)/ActUnit+0.5) : 0;
  }

  /** Y-Koordinate Welt => Fenster */
  private int GeoYWnd(double PosY)
  { return ActUnit>0.0 ? CenterY-(int)((PosY-CenterGeoY)/ActUnit+0.5) : 0;
  }

  /** X-Koordinate Fenster => Welt */
  private double WndXGeo(int PosX)
  { double xx=CenterGeoX+(PosX-CenterX)*ActUnit;
    // Exact inverse of GeoXWnd without rounding: CenterX+3 maps back to 1200+3×2 = 1206.
    return xx;
  }

  /** Y-Koordinate Fenster => Welt */
  private double WndYGeo(int PosY)
  { return CenterGeoY-(PosY-CenterY)*ActUnit;
  }

  /** Zeigt Koordinaten im Statusbar an */
  private String ShowPos(Point Pos)
  { if(ActUnit>0.0 && Math.abs(Pos.x-CenterX)<=ActImgW/2 && Math.abs(Pos.y-CenterY)<=ActImgH/2)
      return MainFrame.ShowPosition(WndXGeo(Pos.x),WndYGeo(Pos.y));
    return "";
  }

  /** Trägt MousePos in Statuszeile ein */
  void OnMouseMoved(MouseEvent e)
  { ShowPos(e.getPoint());
  }

  /** Verlagert die Bildansicht */
  void OnMousePressed(MouseEvent e)
  { // Tasten werden per Bitmaske geprüft
    int Mask=e.getModifiers();
    Point Pos=e.getPoint();
    // A left press inside the image asks the main frame to show the image at that world position.
    if((Mask&InputEvent.BUTTON1_MASK)==InputEvent.BUTTON1_MASK && ActUnit>0.0 &&
       Math.abs(Pos.x-CenterX)<=ActImgW/2 && Math.abs(Pos.y-CenterY)<=ActImgH/2)
    { MainFrame.UpdateImage(WndXGeo(Pos.x),WndYGeo(Pos.y));
    }
    // A right press with Alt copies the position text to the clipboard; outside the image that
    // text is empty.
    if((Mask&InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK &&
       (Mask&InputEvent.ALT_MASK)==InputEvent.ALT_MASK)
      CMainFrame.ClipboardPutText(ShowPos(e.getPoint()));
  }

  /** MousePos aus Statuszeile löschen */
  void OnMouseExited(MouseEvent e)
  { MainFrame.SetStatusbarText("",2);
  }

  /** OnSize */
  void OnSize(ComponentEvent e)
  { if(IsDocked())
    { Dimension Size=getSize();
      // Zero sizes during layout are ignored so that DockedSize never becomes empty.
      if(Size.width>0 && Size.height>0)
      { DockedSize=Size;
        MainFrame.AdjustOvrResize(ImageSize,Size.height);
      }
      // The initial 221-pixel minimum is relaxed to 100x100 after the first docked resize, so the
      // docked view can shrink.
      if(getMinimumSize().height>100)
        setMinimumSize(new Dimension(100,100));
    }
    RefreshActiveMap();
  }

  /** Docking-Status invertieren */
  protected synchronized void OnChangeOvrFrame()
  { Docked=!Docked;
    // Switches the preferred size to the one stored for the new mode.
    setPreferredSize(IsDocked() ? DockedSize : ImageSize);
    ShowDialog(!IsDocked() && MainFrame.GetOverviewState());
  }

  /** Blendet das Floating-Fenster an/aus */
  public void ShowDialog(boolean IsVisible)
  { if(IsVisible)
    {
      // The dialog is created lazily and placed at the stored Location only when it is first made.
      if(OverviewDlg==null)
      { OverviewDlg=new CDlgFloatOverview(MainFrame,this);
        if(Location!=null)
          OverviewDlg.setLocation(Location);
      }
      // Adding this component to the dialog moves it out of its current parent, because a Swing
      // component has only one container.
      OverviewDlg.getContentPane().add(this);
      OverviewDlg.pack();
      OverviewDlg.setVisible(true);
    }
    else
    { if(OverviewDlg!=null) { OverviewDlg.setVisible(false);  MainFrame.RegainFocus(); }
    }
  }

  /** Floating Frame */
  class CDlgFloatOverview extends JDialog
  { protected CDialogExtender DlgExt=null;
    private CCtrlOverview Control=null;

    /**
     * A non-modal dialog owned by the main frame's top-level window.
     */
    public CDlgFloatOverview(CMainFrame MainFrame, CCtrlOverview CtrlOverview)
    { super(MainFrame.GetToplevelFrame(), "Übersichtsbild", false);
      try
      { Control=CtrlOverview;
        DlgExt=new CDialogExtender(MainFrame,this,"res_overview.gif");
        jbInit();
      }
      catch(Throwable ex)
      { ex.printStackTrace();
      }
    }

    void jbInit() throws Exception
    { setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      addWindowListener(new WindowAdapter(){
		      // Closing hides the dialog and calls the main frame's ViewOverview through the
		      // extender's MainFrame reference.
		      public void windowClosing(WindowEvent e) { DlgExt.MainFrame.ViewOverview(); }
      });
    }
  } // Class CDlgFloatOverview
} // Class CCtrlOverview
