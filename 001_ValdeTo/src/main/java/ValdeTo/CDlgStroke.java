package ValdeTo;

import java.awt.BorderLayout;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Description:  Dialogbox for RIS files to change the stroke width of the measuring lines.
 *
 */


public class CDlgStroke extends JDialog
{
  protected CDialogExtender DlgExt=null;            // Functions for all dialog-boxes

  protected JPanel MainPanel=null;
  protected JTabbedPane TabbedPane=null;
  protected JPanel StrokePanel=null;

  private JLabel Layout1=null;
  private JLabel Layout2=null;
  private JLabel ActWidth=null;
  private JSlider StrokeWidth=null;
  private JButton btnOK=null;
  private JButton btnCancel=null;
  private KeyEventDispatcher KeyDispatcher=null;    // Global key handler, removed on dispose

  private int OrgWidth=2;



//-------------------------------------------------------------------------------------------------
// Constructor for the dialog to change the stroke width
//-------------------------------------------------------------------------------------------------

  public CDlgStroke(CMainFrame MainFrame, String Title)
  {
    // Modal dialog: the caller waits until Close() disposes it.
    super(MainFrame.GetToplevelFrame(), Title, true);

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
// Init the dialog to change the stroke width
//-------------------------------------------------------------------------------------------------

  void jbInit() throws Exception
  {
    setSize(new Dimension(370, 210));

    // Tabbed pane and its panel

    TabbedPane=new JTabbedPane();
    StrokePanel=new JPanel(new GridBagLayout());

    // Slider to define the stroke width of the measuring line

    Layout1=new JLabel(" ");
    Layout2=new JLabel(" ");

    // The current stroke width is the reference for enabling OK. Confirming with the same width is
    // never possible.
    OrgWidth=DlgExt.MainFrame.GetStrokeWidth();

    ActWidth=new JLabel(String.valueOf(OrgWidth));
    ActWidth.setBorder(BorderFactory.createLoweredBevelBorder());
    ActWidth.setHorizontalAlignment(SwingConstants.CENTER);
    ActWidth.setPreferredSize(new Dimension(30, 20));

    StrokeWidth=new JSlider(SwingConstants.HORIZONTAL);
    StrokeWidth.setPreferredSize(new Dimension(320, 50));
    // Widths from 2 to 32. JSlider clamps a start value outside this range to the nearest limit.
    StrokeWidth.setMinimum(2);
    StrokeWidth.setMaximum(32);
    StrokeWidth.setValue(OrgWidth);
    // Labels start at the minimum, so major ticks fall on 2, 12, 22 and 32, and minor ticks on
    // every even width.
    StrokeWidth.setMajorTickSpacing(10);
    StrokeWidth.setMinorTickSpacing(2);
    StrokeWidth.setPaintTicks(true);
    StrokeWidth.setPaintLabels(true);

    // OK and Cancel button

    btnOK=new JButton("OK");
    btnOK.setPreferredSize(new Dimension(90, 28));
    // OK stays disabled until the slider differs from the current width. Enter checks the same
    // flag.
    btnOK.setEnabled(false);                        // Enabled once the width changes
    btnCancel=new JButton("Abbruch");
    btnCancel.setPreferredSize(new Dimension(90, 28));

    // Insert the objects into the actual panel-object


    StrokePanel.add(Layout1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                   new Insets(10, 10, 10, 10), 20, 0));
    StrokePanel.add(ActWidth, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                     new Insets(14, 10, 10, 10), 0, 0));
    StrokePanel.add(Layout2, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                    new Insets(10, 10, 10, 10), 20, 0));
    StrokePanel.add(StrokeWidth, new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0,
                                                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                        new Insets(5, 14, 5, 14), 0, 0));

    StrokePanel.add(btnCancel, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                                                     new Insets(4, 0, 14, 10), 0, 0));
    StrokePanel.add(btnOK, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                                                  new Insets(4, 10, 14, 0), 0, 0));

    // Insert panels in the main layout

    MainPanel=new JPanel();
    MainPanel.setLayout(new BorderLayout());
    getContentPane().add(MainPanel);

    // The only tab holds the whole stroke panel.
    TabbedPane.addTab("Strichst\u00e4rke der Vermessungslinien", StrokePanel);

    // BorderLayout treats a null constraint as CENTER, so the tabbed pane fills the dialog.
    MainPanel.add(TabbedPane, null);

    DlgExt.CenterParent();                            // Position dialog in the center of the parent

    // Listener for the dialog

    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher=new KeyEventDispatcher()
    {
      public boolean dispatchKeyEvent(KeyEvent e)
      {
        return OnKeyEvent(e);
      }
    });

    // The listener is attached after setValue(OrgWidth), so the initial value does not enable OK.
    StrokeWidth.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        OnChangeStrokeWidth(e);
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
// Actions if the stroke-width slider changes
//-------------------------------------------------------------------------------------------------

  void OnChangeStrokeWidth(ChangeEvent e)
  {
    int Value=StrokeWidth.getValue();

    ActWidth.setText(String.valueOf(Value));

    // Moving the slider back to the starting width disables OK again.
    btnOK.setEnabled(Value != OrgWidth);            // Check if there is a new entree
  }


//-------------------------------------------------------------------------------------------------
// Check the key events of the Stroke dialog
//-------------------------------------------------------------------------------------------------

  boolean OnKeyEvent(KeyEvent e)
  {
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

    // Returning false lets the key event continue to its normal target.
    return false;
  }


//-------------------------------------------------------------------------------------------------
// Close the Stroke-dialog
//-------------------------------------------------------------------------------------------------

  private void Close(boolean OK)
  {
    // The new width is handed to the main frame only on confirmation. Cancel and Escape leave it
    // unchanged.
    if (OK)                                           // Update the stroke-width
    {
      DlgExt.MainFrame.SetStrokeWidth(StrokeWidth.getValue());

      // Set only on confirmation. Otherwise the status stays as CDialogExtender left it.
      DlgExt.CloseStatus=1;                           // Mark the dialog as confirmed
    }

    dispose();
  }

  // Also reached by the window's close button, which disposes without Close().
  public void dispose()
  {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
    super.dispose();
  }
}
