/*
 * Shows a non-modal list of evaluated pins: jbInit turns each GrkPinItem into a table row holding
 * the pin object, its formatted coordinates and three text parts split out of the item text, under
 * a dated header that states the entry count. Two buttons ask the module container to zoom the
 * map, one to a fixed box around the selected pin, one to the bounding box of all pins. Column
 * captions and widths are set only after CenterParent has scaled and packed the window, and
 * RemoveColumn(0) is applied last; both buttons fetch pins from column 0 of the table model.
 */
package FenroDor;

import ValdeTo.CPinInfo;
import ValdeTo.CRect;
import ValdeTo.CTableView;
import ValdeTo.IModuleContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

/**
* <p>Ueberschrift: CDlgQueryList</p>
* <p>Beschreibung: CDlgQueryList zeigt die Auswertungsliste der Grk Pins an
* </p>
*/


public class CDlgQueryList extends JDialog
  {
  protected CDialogExtender DlgExt = null;        /* Dialog Helper Class */
  protected JPanel MainPanel = null;

  private JLabel lblList = null;
  private JButton btnZoom = null;
  private JButton btnZoomAll = null;

  private JScrollPane TablePane = null;
  private CTableView GrkTable = null;

  /**
   * Raw list whose elements are cast to GrkPinItem; it is read only while jbInit builds the table.
   */
  private ArrayList GrkPins = null;


  /**************************************************************************
  *** Construction
  **************************************************************************/
  public CDlgQueryList (CFenroDor mod, ArrayList GrkPins, String Title)
    {
    // Non-modal, so the user can keep working with the map while the list stays open.
    super (mod.GetMod().getToplevelFrame(), Title, false);
    try
      {
      this.GrkPins = GrkPins;
      DlgExt = new CDialogExtender (mod, this, "res_grk.gif");
      jbInit();
      }
    catch (Exception ex)
      {
      ex.printStackTrace();
      }
    }


  void jbInit() throws Exception
    {
    this.setSize (new Dimension (550, 385));
    // Overrides the dispose-on-close that CDialogExtender set just before, so closing only hides
    // the window and it can be shown again.
    this.setDefaultCloseOperation (JDialog.HIDE_ON_CLOSE);

    int PinCount = GrkPins.size();
    String Now = DateFormat.getDateTimeInstance().format (new Date());
    String ListInfo = "Auswertungsliste vom " + Now;
    // Header suffix by count: 0 gives the empty marker, 1 the singular form, any larger count the
    // plural with the number, e.g. 5 gives five entries.
    switch (PinCount)
      {
      case 0:
        ListInfo += " (leer)";
        break;
      case 1:
        ListInfo += " (1 Eintrag)";
        break;
      default:
        ListInfo += " (" + PinCount + " Eintr" + '\u00E4' + "ge)";
        break;
      }
    // With no pins the table gets one placeholder column instead of six, which the else branch at
    // the end captions with a blank.
    GrkTable = new CTableView (PinCount, (PinCount > 0 ? 6 : 1));
    TablePane = new JScrollPane (GrkTable);
    TablePane.setPreferredSize (new Dimension (528, 151));
    TablePane.setSize (new Dimension (528, 151));

    DecimalFormat NumD3 = new DecimalFormat ("#0.000");
    TableModel GrkModel = GrkTable.getModel();
    for (int row = 0; row < PinCount; row++)
      {
      GrkPinItem Item = (GrkPinItem)GrkPins.get (row);
      // Drops a fixed 6 leading and 7 trailing characters, then expects two <br> separators in the
      // rest; e.g. A<br>B<br>C gives idx1 1 and idx2 6, so columns 3 to 5 receive A, B and C.
      String Text = Item.Text.substring (6, Item.Text.length() - 7);
      int idx1 = Text.indexOf ("<br>");
      int idx2 = Text.indexOf ("<br>", (idx1 + 4));
      // Column 0 stores the CPinInfo object itself so the zoom handlers can recover the pin from
      // the model.
      GrkModel.setValueAt (Item.Pin, row, 0);
      GrkModel.setValueAt (NumD3.format (Item.Pin.GeoPosX), row, 1);
      GrkModel.setValueAt (NumD3.format (Item.Pin.GeoPosY), row, 2);
      GrkModel.setValueAt (Text.substring (0, idx1), row, 3);
      GrkModel.setValueAt (Text.substring (idx1 + 4, idx2), row, 4);
      GrkModel.setValueAt (Text.substring (idx2 + 4), row, 5);
      }

    lblList = new JLabel (ListInfo);
    lblList.setBorder (BorderFactory.createEtchedBorder());
    lblList.setVerticalAlignment (SwingConstants.TOP);
    lblList.setForeground (Color.black);
    // The bordered label is taller than its text and shares cell (0,0) with the table, whose 30
    // pixel top inset leaves the header line visible above it, so the label also frames the table.
    lblList.setPreferredSize (new Dimension (538, 176));

    btnZoom = new JButton ("Zoom");
    btnZoom.setPreferredSize (new Dimension (90, 28));
    // Zoom needs at least one pin, zoom-all at least two.
    btnZoom.setEnabled (PinCount > 0);
    btnZoom.addActionListener
      (
      new ActionListener()
        {
        public void actionPerformed (ActionEvent e)
          {
          int SelRow;
          if ((SelRow = GrkTable.getSelectedRow()) >= 0)
            {                                                               // auf den selektierten Pin zoomen
            TableModel GrkModel = GrkTable.getModel();
            // The selected view row is converted to a model row so a reordered view still yields
            // the pin actually selected.
            CPinInfo Pin = (CPinInfo)GrkModel.getValueAt (GrkTable.convertRowIndexToModel (SelRow), 0);
            // A 200 by 200 box centred on the pin, with the larger Y value given in the first
            // corner.
            CRect Area = new CRect (Pin.GeoPosX - 100.0, Pin.GeoPosY + 100.0, Pin.GeoPosX + 100.0, Pin.GeoPosY - 100.0);
            IModuleContainer Mod = DlgExt.FenroDor.GetMod();
            Mod.AreaZoom (Area, false, Mod.getAliasName ("FLUR"));
            }
          else
            Toolkit.getDefaultToolkit().beep();
          }
        }
      );

    btnZoomAll = new JButton ("Auf Alle zoomen");
    btnZoomAll.setPreferredSize (new Dimension (130, 28));
    btnZoomAll.setEnabled (PinCount > 1);
    btnZoomAll.addActionListener
      (
      new ActionListener()
        {
        public void actionPerformed (ActionEvent e)
          {
          // Starts the box at the first pin and widens it to the smallest and largest X and Y
          // seen, so Pt1 ends as the minimum corner and Pt2 as the maximum.
          if (GrkTable.getRowCount() > 0)
            {                                                               // umschliessendes Rechteck aller Pins bilden
            TableModel GrkModel = GrkTable.getModel();
            CPinInfo Pin = (CPinInfo)GrkModel.getValueAt (0, 0);
            CRect All = new CRect (Pin.GeoPosX, Pin.GeoPosY, Pin.GeoPosX, Pin.GeoPosY);
            for (int idx = 0, len = GrkModel.getRowCount(); idx < len; idx++)
              {
              Pin = (CPinInfo)GrkModel.getValueAt (idx, 0);
              if (Pin.GeoPosX < All.Pt1X)
                All.Pt1X = Pin.GeoPosX;
              if (Pin.GeoPosX > All.Pt2X)
                All.Pt2X = Pin.GeoPosX;
              if (Pin.GeoPosY < All.Pt1Y)
                All.Pt1Y = Pin.GeoPosY;
              if (Pin.GeoPosY > All.Pt2Y)
                All.Pt2Y = Pin.GeoPosY;
              }
            // Pins sharing a coordinate give a flat box; each flat axis gets 50 added on both
            // sides, e.g. two pins at (10,20) become the box from (-40,-30) to (60,70).
            if (All.Pt1X == All.Pt2X)
              {                                                             // keine Ausdehnung - etwas Rand dazugeben
              All.Pt1X -= 50.0;
              All.Pt2X += 50.0;
              }
            if (All.Pt1Y == All.Pt2Y)
              {
              All.Pt1Y -= 50.0;
              All.Pt2Y += 50.0;
              }
            IModuleContainer Mod = DlgExt.FenroDor.GetMod();
            Mod.AreaZoom (All, true, Mod.getAliasName ("FLUR"));
            }
          else
            Toolkit.getDefaultToolkit().beep();
          }
        }
      );

    MainPanel = new JPanel();
    MainPanel.setLayout (new GridBagLayout());
    getContentPane().add (MainPanel);

    MainPanel.add (lblList,    new GridBagConstraints (0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,   GridBagConstraints.NONE, new Insets (10, 10, 8, 10), 0, 0));
    MainPanel.add (TablePane,  new GridBagConstraints (0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,   GridBagConstraints.NONE, new Insets (30, 15, 10, 0), 0, 0));
    // The large left inset on the first button shifts the button pair toward the middle under the
    // table.
    MainPanel.add (btnZoom,    new GridBagConstraints (0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,      GridBagConstraints.NONE, new Insets (6, 150, 10, 16), 0, 0));
    MainPanel.add (btnZoomAll, new GridBagConstraints (1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,      GridBagConstraints.NONE, new Insets (6, 20, 10, 16), 0, 0));

    // Runs once all components are in place; the column setup below depends on the scaled, packed
    // sizes.
    DlgExt.CenterParent();                                                  // zentriere Dialog auf dem parent zeug ...

    if (PinCount > 0)
      {
      // Base widths 85 and 120 pass through the scaler so the columns grow with the font size.
      int cwa = DlgExt.UIScaler.ScaleInt (85);
      int cwb = DlgExt.UIScaler.ScaleInt (120);
      GrkTable.setRowSelectionInterval (0, 0);
      GrkTable.SetColumnInfo (1, "XPos", cwa);
      GrkTable.SetColumnInfo (2, "YPos", cwa);
      // Grk Nr. gets the view width left after two narrow and two wide columns; with unscaled
      // widths that means 2 * (85 + 120) = 410 pixels subtracted.
      GrkTable.SetColumnInfo (3, "Grk Nr.", GrkTable.GetMaxViewWidth (GrkTable.getRowCount()) - 2 * (cwa + cwb));
      GrkTable.SetColumnInfo (4, "Kaufpreis", cwb);
      GrkTable.SetColumnInfo (5, "Bodenpreis", cwb);
      // Applied after the visible columns are captioned; the zoom handlers take pins from the
      // model, not from the view.
      GrkTable.RemoveColumn (0);
      }
    else
      GrkTable.SetColumnInfo (0, " ", GrkTable.GetMaxViewWidth (GrkTable.getRowCount()));

    }


  }
