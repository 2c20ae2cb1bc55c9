/*
 * Builds the vertical, non-floatable tool bar of the main frame and forwards every button click to
 * the CMainFrame passed in. The constructor runs jbInit, which loads the icons and creates the
 * buttons. It puts the seven map tools and one invisible button into a single ButtonGroup, adds
 * everything in separated groups and wires one ActionListener per button to an Action method.
 * Those Action methods call straight into MainFrame. The public setters work the other way: they
 * select a tool, mirror the two panel toggles and enable or disable the print, scale and measure
 * buttons.
 */
package ValdeTo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;

public class CMainToolbar extends JToolBar
{
  /**
   * Opaque command IDs compared case-insensitively in SetButtonUIState; only CMD_LAYERS and
   * CMD_FEATURES are handled there.
   */
  public static final String CMD_FRAME    = "71873c98-442e-4566-8a31-b9098ccc7f6c";
  public static final String CMD_LAYERS   = "7493c6e4-f824-4e16-a063-139717874cc3";
  public static final String CMD_FEATURES = "75070ffa-93f3-4d18-b724-039b76f07ee5";

  public  CMainToolbar(CMainFrame MainFrame)
  {
   super(JToolBar.VERTICAL);
   this.MainFrame = MainFrame;
   try
   {
    // Any exception from jbInit is only printed, so the toolbar can exist with some buttons still
    // null; the null checks in the Set...Enabled methods cover that case.
    jbInit();
   }
   catch (Exception ex)
   {
    ex.printStackTrace();
   }
  }
  private CMainFrame MainFrame;
  //Deklaration der Buttons
  private CToolButton zoominButton = null;
  private CToolButton zoomoutButton = null;
  private CToolButton zoomlastButton = null;
  private CToolButton printButton = null;
  private CToolButton helpButton = null;

  /**
   * Never shown; selecting it through the ButtonGroup deselects whichever visible tool was
   * selected, so it stands for the state of having no visible tool selected.
   */
  private CToggleButton hiddenButton = null;
  private CToggleButton layersButton = null;
  private CToggleButton featuresButton = null;

  private CToggleButton centerButton = null;
  private CToggleButton moveButton = null;
  private CToggleButton zoomButton = null;
  private CToggleButton scaleButton = null;
  private CToggleButton rectButton = null;

  private CToggleButton dataButton = null;
  private CToggleButton areaButton = null;
  /**
   * Maps string tool IDs to the tool toggle buttons so SetToolDeselected can select a button by
   * ID; only the seven grouped tools are entered, not the panel toggles or the hidden button.
   */
  private Hashtable MainTools =null;

  // Component initialization
  private void jbInit() throws Exception
  {
   //Größe für den Trenner
   Dimension SeparatSize = new Dimension(0, 10);
   //Bilder
   ImageIcon frameIcon = new ImageIcon(CMainFrame.class.getResource("res_frame.gif"));

   ImageIcon layersIcon = new ImageIcon(CMainFrame.class.getResource("res_layers.gif"));;
   ImageIcon featuresIcon = new ImageIcon(CMainFrame.class.getResource("res_features.gif"));;

   ImageIcon printIcon = new ImageIcon(CMainFrame.class.getResource("res_print.gif"));;
   ImageIcon helpIcon = new ImageIcon(CMainFrame.class.getResource("res_help.gif"));;

   ImageIcon moveIcon = new ImageIcon(CMainFrame.class.getResource("res_move.gif"));;
   ImageIcon zoomIcon = new ImageIcon(CMainFrame.class.getResource("res_zoom.gif"));;
   ImageIcon scaleIcon = new ImageIcon(CMainFrame.class.getResource("res_scale.gif"));;
   ImageIcon rectIcon = new ImageIcon(CMainFrame.class.getResource("res_rect.gif"));;

   ImageIcon dataIcon = new ImageIcon(CMainFrame.class.getResource("res_data.gif"));;
   ImageIcon areaIcon = new ImageIcon(CMainFrame.class.getResource("res_area.gif"));;

   ImageIcon centerIcon = new ImageIcon(CMainFrame.class.getResource("res_center.gif"));;
   ImageIcon zoominIcon = new ImageIcon(CMainFrame.class.getResource("res_zoomin.gif"));;
   ImageIcon zoomoutIcon = new ImageIcon(CMainFrame.class.getResource("res_zoomout.gif"));;
   ImageIcon zoomlastIcon = new ImageIcon(CMainFrame.class.getResource("res_zoomlast.gif"));;

   //Erzeugen der Buttons
   layersButton = new CToggleButton(false,layersIcon,"Themenauswahl ein-/ausblenden");
   featuresButton = new CToggleButton(false,featuresIcon,"Abfrageliste ein-/ausblenden");
   zoominButton = new CToolButton(zoominIcon,"Vergrößern (Doppelt)");
   zoomoutButton = new CToolButton(zoomoutIcon,"Verkleinern (Hälfte)");
   zoomlastButton = new CToolButton(zoomlastIcon,"Vorheriger Ausschnitt");

   moveButton = new CToggleButton(false,moveIcon,"Verschieben");
   zoomButton = new CToggleButton(false,zoomIcon,"Vergrößern (mit Rahmen)");
   dataButton = new CToggleButton(false,dataIcon,"Sachdaten Information");
   areaButton = new CToggleButton(false,areaIcon,"Messung Strecke/Fläche");
   scaleButton = new CToggleButton(false,scaleIcon,"Druckrahmen setzen");
   rectButton = new CToggleButton(false,rectIcon,"Rechteck markieren");
   centerButton = new CToggleButton(false,centerIcon,"Auf Position zentrieren");
   // No icon and an empty tooltip; setVisible(false) keeps it out of sight while it still takes
   // part in the group.
   hiddenButton = new CToggleButton(false,null,"");
   hiddenButton.setVisible(false);

   //Map für die Datenkomponenten erzeugen
   MainTools = new Hashtable();
   //Jetzt die Daten der Hashmap zuweisen
   MainTools.put("1a51b9fb-47ba-44f3-b2d1-0b8ff3c9ac320",  moveButton);
   MainTools.put("1e6c8aad-e95e-425b-92f3-b10c596e64d5",  zoomButton);
   MainTools.put("da8dffab-ce9c-4da0-a0ed-7a28fbf5c3a9",  dataButton);
   MainTools.put("e959e7ec-88cb-477e-9cf9-05fd437c00ef",  areaButton);
   MainTools.put("37948414-53d2-4e1d-9938-35e1b80320c2", scaleButton);
   MainTools.put("cb266d92-eec3-4748-ab26-988b8963bef2",  rectButton);
   MainTools.put("f794303d-51f6-4a59-afca-0cf13b54a81a",  centerButton);

   //Button-Gruppen erzeugen
   ButtonGroup ToolButtons = new ButtonGroup();
   ToolButtons.add(hiddenButton);
   ToolButtons.add(moveButton);
   ToolButtons.add(zoomButton);
   ToolButtons.add(dataButton);
   ToolButtons.add(areaButton);
   ToolButtons.add(scaleButton);
   ToolButtons.add(rectButton);
   ToolButtons.add(centerButton);

   printButton = new CToolButton(printIcon,"Drucken");
   helpButton = new CToolButton(helpIcon,"Hilfe");

   //Menüpunkte
   this.add(layersButton);
   this.add(featuresButton);
   this.addSeparator(SeparatSize);
   this.add(zoominButton);
   this.add(zoomoutButton);
   this.add(zoomlastButton);
   this.addSeparator(SeparatSize);
   this.add(moveButton);
   this.add(zoomButton);
   this.addSeparator(SeparatSize);
   this.add(dataButton);
   this.add(areaButton);
   this.addSeparator(SeparatSize);
   this.add(scaleButton);
   this.add(rectButton);
   this.add(centerButton);
   this.addSeparator(SeparatSize);
   this.add(printButton);
   this.add(helpButton);

   //Größen skalieren
   MainFrame.GetUIScaler().ScaleContent(this,null);
   this.SetScaleEnabled(false);
   this.SetPrintEnabled(false);

   //Kann nicht separiert werden
   this.setFloatable(false);

   ////////////////////////////////////////////////////////////////////////
   //Eventhandling
   ////////////////////////////////////////////////////////////////////////
   layersButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionViewLayers(e);
    }
   });
   featuresButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionViewFeatures(e);
    }
   });
   zoominButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionZoomIn(e);
    }
   });
   zoomoutButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionZoomOut(e);
    }
   });
   zoomlastButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionZoomLast(e);
    }
   });
   moveButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionMove(e);
    }
   });
   zoomButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionZoom(e);
    }
   });
   scaleButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionScale(e);
    }
   });
   rectButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionRect(e);
    }
   });

   centerButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionCenter(e);
    }
   });

   dataButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionData(e);
    }
   });
   areaButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionArea(e);
    }
   });

   printButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionPrint(e);
    }
   });
   helpButton.addActionListener(new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     ActionHelp(e);
    }
   });
  }
  //Öffentliche Funktionen
  public void SetToolDeselected(String ActiveID)
  {
   // Selects the tool button registered under ActiveID in MainTools; a null or unknown ID selects
   // the hidden button instead, which clears the visible selection. setSelected raises no
   // ActionEvent, so this does not call back into SetActiveTool.
   CToggleButton ToolbarButton = null;
   if (ActiveID != null)
   {
    ToolbarButton = (CToggleButton)MainTools.get(ActiveID);
   }
   if (ToolbarButton != null)
   {
    //Aktuelle Auswahl initialisieren
    ToolbarButton.setSelected(true);
   }
   else
   {
    //Es muss doch eins gesetzt werden
    hiddenButton.setSelected(true);
   }
  }
  /**
   * ButtonID must not be null, since compareToIgnoreCase is called on it; IDs other than
   * CMD_LAYERS and CMD_FEATURES are ignored.
   */
  public void SetButtonUIState(String ButtonID, boolean Selected)
  {
   if (ButtonID.compareToIgnoreCase(CMD_LAYERS) == 0)
   {
    layersButton.setSelected(Selected);
   }
   else if (ButtonID.compareToIgnoreCase(CMD_FEATURES) == 0)
   {
    featuresButton.setSelected(Selected);
   }
  }
  /**
   * Returns the enabled state the print button had before this call, or false when the button was
   * never created.
   */
  public boolean SetPrintEnabled(boolean Enabled)
  {
   boolean Result = false;
   if (printButton != null)
   {
    Result = printButton.isEnabled();
    printButton.setEnabled(Enabled);
   }
   return Result;
  }
  /**
   * Same contract as SetPrintEnabled; the tooltip is switched too, so a disabled scale button
   * tells the user to choose a scale other than the current one in the print settings dialog.
   */
  public boolean SetScaleEnabled(boolean Enabled)
  {
   boolean Result = false;
   if (scaleButton != null)
   {
    Result = scaleButton.isEnabled();
    scaleButton.setEnabled(Enabled);
    scaleButton.setToolTipText(Enabled ? "Druckrahmen setzen" : "Wählen Sie im Dialog Druckeinstellungen einen anderen als den 'aktuellen Maßstab', um den Druckrahmen zu setzen");
   }
   return Result;
  }
  /**
   * Same contract for the measure button; when disabled, its tooltip points to the display option
   * that hides measurement.
   */
  public boolean SetMeasureEnabled(boolean Enabled)
  {
   boolean Result = false;
   if (areaButton != null)
   {
    Result = areaButton.isEnabled();
    areaButton.setEnabled(Enabled);
    areaButton.setToolTipText(Enabled ? "Messung Strecke/Fläche" : "Deaktivieren Sie 'Darstellung|Vermessung ausblenden', um das Messwerkzeug zu aktivieren");
   }
   return Result;
  }
  //Aktionen der Buttons
  public void ActionViewLayers(ActionEvent e)
  {
   MainFrame.ViewLayers();
  }

  public void ActionViewFeatures(ActionEvent e)
  {
   MainFrame.SwitchFeatures();
  }
  public void ActionZoomIn(ActionEvent e)
  {
   MainFrame.ZoomIn();
  }

  public void ActionZoomOut(ActionEvent e)
  {
   MainFrame.ZoomOut();
  }

  public void ActionZoomLast(ActionEvent e)
  {
   MainFrame.ZoomLast();
  }

  /**
   * Tool buttons only select a mode in the frame through SetActiveTool with the frame's matching
   * Tool field, whereas zoom in, zoom out and zoom last act immediately.
   */
  public void ActionMove(ActionEvent e)
  {
   MainFrame.SetActiveTool(MainFrame.ToolMove);
  }

  public void ActionZoom(ActionEvent e)
  {
   MainFrame.SetActiveTool(MainFrame.ToolZoom);
  }

  public void ActionScale(ActionEvent e)
  {
   MainFrame.SetActiveTool(MainFrame.ToolScale);
  }

  public void ActionRect(ActionEvent e)
  {
   MainFrame.SetActiveTool(MainFrame.ToolRect);
  }

  public void ActionCenter(ActionEvent e)
  {
   MainFrame.SetActiveTool(MainFrame.ToolCent);
  }

  public void ActionData(ActionEvent e)
  {
   MainFrame.SetActiveTool(MainFrame.ToolInfo);
  }

  public void ActionArea(ActionEvent e)
  {
   MainFrame.SetActiveTool(MainFrame.ToolArea);
  }

  /**
   * Printing goes through the frame's MainExtension rather than through the frame itself.
   */
  public void ActionPrint(ActionEvent e)
  {
   MainFrame.MainExtension.Print();
  }

  public void ActionHelp(ActionEvent e)
  {
   MainFrame.ShowHelp();
  }
}
