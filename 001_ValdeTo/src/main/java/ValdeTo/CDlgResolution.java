/*
 * Shows a modal dialog that lets the user scale an image by a percentage slider and pick png or
 * jpg as the output format. The constructor clamps the starting width and works out the slider's
 * percent range, so that both width and height stay between 50 and 4096 pixels. jbInit builds the
 * widgets and wires the listeners. Each slider move recomputes ActW and the three read-outs. OK or
 * Enter sets DlgExt.CloseStatus and disposes the dialog, after which GetImgSize and GetFormat
 * return the choice; the global key dispatcher added in jbInit is removed in dispose.
 */
package ValdeTo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Description:  Dialogbox for RIS-Files, to change resolution and image size.
 *
 */

public class CDlgResolution extends JDialog
{
  protected CDialogExtender DlgExt=null;            // Functions for all dialog-boxes

  protected JPanel MainPanel=null;

  private JLabel Layout1=null;
  private JLabel Layout2=null;
  private JLabel LblWidth=null;
  private JLabel LblHeight=null;
  private JLabel LblSize=null;
  private JLabel LblFormat=null;
  private JLabel Width=null;
  private JLabel Height=null;
  private JLabel ActSize=null;
  private JComboBox comboFormat=null;
  /**
   * Its value is a percentage of OrgW, from ceil(min) to (int)max.
   */
  private JSlider Resolution=null;
  private JButton btnOK=null;
  private JButton btnCancel=null;
  private KeyEventDispatcher KeyDispatcher=null;   // Global key handler, removed on close

  private int OrgW;                                 // Width of the original map
  /**
   * OnChangeResolution rewrites it and GetImgSize reads it, so it is the width the caller
   * receives.
   */
  private int ActW;                                 // Actual map width
  private int OrgSize=100;                          // Initial slider value in percent
  private double min,                               // Minimum resolution in percent
                 max;                               // Maximum resolution in percent
  private double Aspect=1;                          // Image aspect (height / width)



//-------------------------------------------------------------------------------------------------
// Constructor for the dialog to change resolution
//-------------------------------------------------------------------------------------------------

  public CDlgResolution(CMainFrame MainFrame, String Title, int w, double a)
  {
    // The third argument makes the dialog modal.
    super(MainFrame.GetToplevelFrame(), Title, true);

    // These are the pixel bounds for the short side and the long side of the output image.
    double BoxMin=50.0,
           BoxMax=4096.0;

    Aspect=a;

    // Portrait: the width is the short side, so it is bounded by BoxMin, and the height w*Aspect
    // is bounded by BoxMax. For example, w=1000 and a=2 give min=5% and max=204.8%; at 204% the
    // image is 2040 x 4080.
    if (a > 1)                                        // Height larger than width
    {
      if (w < BoxMin)
        w=(int)BoxMin;

      if (w > (int)(BoxMax/Aspect))
        w=(int)(BoxMax/Aspect);

      min=100.*(BoxMin/w);
      max=100.*(BoxMax/(w*Aspect));
    }
    else
    {
      // Landscape or square: the height w*Aspect is the short side and the width is the long side.
      // For example, w=1000 and a=0.5 give min=10% and max=409.6%, so the slider runs from 10 to
      // 409.
      if (w < (int)(BoxMin/Aspect))
        w=(int)(BoxMin/Aspect);

      if (w > BoxMax)
        w=(int)BoxMax;

      min=100.*(BoxMin/(w*Aspect));
      max=100.*(BoxMax/w);
    }


    // After clamping, 100% stands for the clamped width, not the w that was passed in.
    ActW=w;                                           // Store the size of the original map
    OrgW=w;

    // Any failure while building the dialog is only printed, so the constructor still returns a
    // dialog that may be partly built.
    try
    {
      DlgExt=new CDialogExtender(MainFrame, this, "res_ris.gif");   // Init the dialog

      jbInit();
    }

    catch(Throwable ex)
    {
      ex.printStackTrace();
    }
  }


//-------------------------------------------------------------------------------------------------
// Init the dialog-box RIS-Files, Image resolution
//-------------------------------------------------------------------------------------------------

  void jbInit() throws Exception
  {
    setSize(new Dimension(420, 260));                 // Set the size of the dialog  by pixel

    LblFormat=new JLabel("Bildformat:");
    LblWidth=new JLabel("Breite [pixel]:");
    LblHeight=new JLabel("H\u00f6he [pixel]:");
    LblSize=new JLabel("Gr\u00f6\u00dfe [%]");
    Layout1=new JLabel(" ");
    Layout2=new JLabel(" ");

    // Label with 100%, user can see the Scaling

    ActSize=new JLabel(String.valueOf((int)(100 * ActW / (double)OrgW + 0.5)));
    // ActW equals OrgW at this point, so the label starts at 100.
    ActSize.setBorder(BorderFactory.createLoweredBevelBorder());
    ActSize.setHorizontalAlignment(SwingConstants.CENTER);
    ActSize.setPreferredSize(new Dimension(40, 20));

    // The actual width and height of the map

    Width=new JLabel();
    Width.setBorder(BorderFactory.createLoweredBevelBorder());
    Width.setHorizontalAlignment(SwingConstants.CENTER);
    Width.setPreferredSize(new Dimension(50, 20));
    Width.setText(String.valueOf(ActW));

    Height=new JLabel();
    Height.setBorder(BorderFactory.createLoweredBevelBorder());
    Height.setHorizontalAlignment(SwingConstants.CENTER);
    Height.setPreferredSize(new Dimension(50, 20));
    // Height is rounded in the same way here, in OnChangeResolution and in GetImgSize, so the
    // label and the returned size agree.
    Height.setText(String.valueOf((int)(ActW * Aspect + 0.5)));

    // Slider to change the resolution

    if (OrgSize < (int)Math.ceil(min))                // Keep the initial value inside the slider range
      OrgSize=(int)Math.ceil(min);

    // The integer truncations in the constructor can push min slightly above 100. For example,
    // Aspect=0.3 with a small width gives w=(int)166.67=166 and min=100*50/49.8≈100.4, so the
    // slider minimum becomes 101 and OrgSize is raised to match.
    if (OrgSize > (int)max)
      OrgSize=(int)max;

    Resolution=new JSlider(SwingConstants.HORIZONTAL);
    Resolution.setPreferredSize(new Dimension(330, 50));
    // Both bounds are rounded inward, up for min and down for max, so every slider value stays
    // inside the pixel limits.
    Resolution.setMinimum((int)Math.ceil(min));
    Resolution.setMaximum((int)max);
    Resolution.setValue(OrgSize);
    Resolution.setMajorTickSpacing(100);
    Resolution.setMinorTickSpacing(100);

    // When the range is wider than 1000%, ticks and labels are spaced every 200 instead of every
    // 100, which halves their number.
    if (max > 1000)
    {
      Resolution.setMajorTickSpacing(200);
      Resolution.setMinorTickSpacing(200);
    }

    Resolution.setPaintLabels(true);
    Resolution.setPaintTicks(true);

    // Select the output image format

    comboFormat=new JComboBox();
    comboFormat.setPreferredSize(new Dimension(60, 22));
    comboFormat.addItem("png");
    comboFormat.addItem("jpg");

    comboFormat.setSelectedIndex(0);

    // OK and Cancel button

    btnOK=new JButton("OK");
    btnOK.setPreferredSize(new Dimension(100, 28));
    btnCancel=new JButton("Abbruch");
    btnCancel.setPreferredSize(new Dimension(100, 28));

    // Insert the objects into the dialog

    MainPanel=new JPanel();
    // The grid has five columns. Columns 1 and 2 hold the width, height and percent labels and
    // their values, column 3 holds the format chooser and Cancel, and the slider spans all five
    // columns in row 3.
    MainPanel.setLayout(new GridBagLayout());
    getContentPane().add(MainPanel);

    MainPanel.add(LblWidth, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                   new Insets(12, 0, 0, 0), 0, 0));
    MainPanel.add(LblHeight, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                    new Insets(-1, 0, 0, 0), 0, 0));
    MainPanel.add(LblSize, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));
    MainPanel.add(Width, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                new Insets(14, 0, 0, 0), 0, 0));
    MainPanel.add(Height, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    // Layout1 and Layout2 are blank labels in columns 0 and 4. Their ipadx of 20 pads the outer
    // edges of the percent row.
    MainPanel.add(Layout1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(10, 10, 10, 10), 20, 0));
    MainPanel.add(ActSize, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                  new Insets(10, 10, 10, 10), 10, 0));
    MainPanel.add(Layout2, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                  new Insets(10, 10, 10, 10), 20, 0));
    MainPanel.add(Resolution, new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                     new Insets(10, 14, 10, 14), 0, 0));

    MainPanel.add(btnCancel, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                                                    new Insets(4, 0, 14, 10), 0, 0));
    // OK sits in column 1 and Cancel in column 3 of the last row.
    MainPanel.add(btnOK, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                                                new Insets(4, 10, 14, 0), 0, 0));

    MainPanel.add(LblFormat, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                    new Insets(10, 0, 0, 0), 0, 0));

    MainPanel.add(comboFormat, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                      new Insets(0, 0, 0, 0), 0, 0));

    DlgExt.CenterParent();                            // Position dialog in the center of the parent

    // Listener for the dialog

    KeyDispatcher=new KeyEventDispatcher()
    {
      public boolean dispatchKeyEvent(KeyEvent e)
      {
        // This receives key events from the whole application for as long as it is registered, not
        // only events aimed at this dialog.
        return OnKeyEvent(e);
      }
    };
    // The dispatcher is removed only in dispose, so every way of closing the dialog must pass
    // through dispose.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher);

    // The listener is added only after the slider is configured, so the setValue above does not
    // call OnChangeResolution.
    Resolution.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        OnChangeResolution(e);
      }
    });

    btnOK.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Close(true);
      }
    });

    btnCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Close(false);
      }
    });
  }


//-------------------------------------------------------------------------------------------------
// Get the choosen image size
//-------------------------------------------------------------------------------------------------

  public Dimension GetImgSize()
  {
    // The result is only meaningful once the dialog has closed with CloseStatus set to 1;
    // otherwise it is the last slider state.
    return new Dimension(ActW, (int)(ActW * Aspect + 0.5));
  }


//-------------------------------------------------------------------------------------------------
// Get the choosen output format
//-------------------------------------------------------------------------------------------------

  public String GetFormat()
  {
    // Index 0 is selected at startup, so "png" is returned unless the user changes the choice.
    return comboFormat.getSelectedItem().toString();
  }


//-------------------------------------------------------------------------------------------------
// Change the actual resolution of the map
//-------------------------------------------------------------------------------------------------

  void OnChangeResolution(ChangeEvent e)
  {
    int Value=Resolution.getValue();

    // The percentage is applied to OrgW and rounded to the nearest pixel. For example, 150% of
    // 1000 gives (int)(1500.5)=1500, and the height is then derived from that rounded width.
    ActW=(int)((double)Value / 100 * OrgW + 0.5);
    ActSize.setText(String.valueOf(Value));
    Width.setText(String.valueOf(ActW));
    Height.setText(String.valueOf((int)(ActW * Aspect + 0.5)));
  }


//-------------------------------------------------------------------------------------------------
// Check the key events of the Resolution dialog
//-------------------------------------------------------------------------------------------------

  boolean OnKeyEvent(KeyEvent e)
  {
    // Only KEY_PRESSED is handled, so Enter or Escape closes the dialog once per press and not
    // again on release.
    if (e.getID() == KeyEvent.KEY_PRESSED)
    {
      switch (e.getKeyCode())
      {
        case KeyEvent.VK_ENTER:                       // Mimic the behavior of the OK button
          if (btnOK.isEnabled())
            Close(true);
          break;

        case KeyEvent.VK_ESCAPE:                      // Mimic the behavior of the Cancel button
          Close(false);
          break;

        default:
          break;
      }
    }

    // Returning false lets every key event continue through normal dispatch after it is inspected.
    return false;
  }


//-------------------------------------------------------------------------------------------------
// Close the Resolution-dialog
//-------------------------------------------------------------------------------------------------

  private void Close(boolean OK)
  {
    if (OK)
    {
      // When cancelled, CloseStatus is left at whatever value CDialogExtender holds, and only a
      // value of 1 marks a confirmed choice.
      DlgExt.CloseStatus=1;                           // Mark the dialog as confirmed
    }

    // The dialog is disposed for both outcomes, and the overridden dispose also unregisters the
    // key dispatcher.
    dispose();
  }

  public void dispose()
  {
    // Because the unregistering happens here and not in Close, the dispatcher is also removed when
    // the dialog is disposed without going through Close.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
    super.dispose();
  }
}
