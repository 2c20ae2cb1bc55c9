package ValdeTo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Description:  Scale dialog for RIS-Files, relationship between 1 cm on the map to centimeter in reality.
 *
 */

public class CDlgScale extends JDialog
{
  protected CDialogExtender DlgExt=null;            // Functions for all dialog-boxes

  protected JPanel MainPanel=null;

  private JButton btnOK=null;
  private JButton btnCancel=null;
  private JLabel lblOneTo=null;
  private JTextField txtScale=null;                 // The scale factor
  private KeyEventDispatcher KeyDispatcher=null;    // Global key handler, removed on dispose


//-------------------------------------------------------------------------------------------------
// Constructor for the Scale dialog
//-------------------------------------------------------------------------------------------------

  public CDlgScale(CMainFrame MainFrame, String Title)
  {
    // Modal dialog. The chosen scale is applied inside Close(), so the caller needs no result
    // value.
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
// Init the dialog-box RIS-Files, Scale
//-------------------------------------------------------------------------------------------------

  void jbInit() throws Exception
  {
    setSize(new Dimension(210, 65));

    // Text field with the current scale, fully selected

    double MapScale=DlgExt.MainFrame.GetImgInfo().GetScale(true);

    // Six fixed decimals. Any '.' is replaced by ',' so the field always shows a comma as the
    // decimal separator. Close reverses this before parsing.
    txtScale=new JTextField(new DecimalFormat("#0.000000").format(MapScale).replace('.',','));
    txtScale.setPreferredSize(new Dimension(100, 20));
    // Caret at the end, then moved back to 0, selects the whole text so the first keystroke
    // replaces it.
    txtScale.setCaretPosition(txtScale.getText().length());
    txtScale.moveCaretPosition(0);

    lblOneTo=new JLabel("1:");
    lblOneTo.setHorizontalAlignment(SwingConstants.RIGHT);
    lblOneTo.setForeground(Color.black);


    btnOK=new JButton("OK");
    btnOK.setPreferredSize(new Dimension(54, 22));

    // Layout of dialog-box



    MainPanel=new JPanel();
    MainPanel.setLayout(new GridBagLayout());
    getContentPane().add(MainPanel);

    MainPanel.add(txtScale, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                       new Insets(5, 2, 5, 0), 0, 0));

    MainPanel.add(btnOK, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                       new Insets(5, 10, 5, 14), 0, 0));

    MainPanel.add(lblOneTo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(5, 0, 5, 0), 10, 0));

    DlgExt.CenterParent();                            // Position dialog in the center of the parent

    // Listeners for the scale dialog

    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher=new KeyEventDispatcher()
    {
      public boolean dispatchKeyEvent(KeyEvent e)
      {
        return OnKeyEvent(e);
      }
    });

    btnOK.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        OnOK(e);
      }
    });
  }


//-------------------------------------------------------------------------------------------------
// Check the key events of the Scale dialog
//-------------------------------------------------------------------------------------------------

  boolean OnKeyEvent(KeyEvent e)
  {
    Component Focused;

    // The dispatcher is global. Acting only when this dialog has a focus owner keeps Enter and
    // Escape in other windows from closing it.
    if ((Focused=getFocusOwner()) != null)
    {
      if (e.getID() == KeyEvent.KEY_PRESSED)
      {
        switch (e.getKeyCode())
        {
          case KeyEvent.VK_ENTER:                       // Mimic the behavior of the OK button
            if (btnOK.isEnabled())
              Close(true);
            break;

          // There is no Cancel button, so Escape is the only way to close without applying a
          // scale.
          case KeyEvent.VK_ESCAPE:                      // Mimic the behavior of the Cancel button
            Close(false);
            break;

          default:
            break;
        }
      }

      // The check runs on key release, after the typed character is already in the field.
      if (e.getID() == KeyEvent.KEY_RELEASED)           // Check valid inputs in edit boxes
      {
        if (Focused == txtScale )
        {
          // The comma argument matches the decimal separator the field is shown with.
          DlgExt.CheckDigitField((JTextField)e.getComponent(), ",");
        }
      }
    }

    // Returning false lets the key event continue to its normal target.
    return false;
  }


//-------------------------------------------------------------------------------------------------
// Actions after OK button is pressed
//-------------------------------------------------------------------------------------------------

  void OnOK(ActionEvent e)
  {
    Close(true);
  }


//-------------------------------------------------------------------------------------------------
// Actions after Abbruch button is pressed
//-------------------------------------------------------------------------------------------------

  void OnCancel(ActionEvent e)
  {
    Close(false);
  }


//-------------------------------------------------------------------------------------------------
// Close the Scale-dialog
//-------------------------------------------------------------------------------------------------

  private void Close(boolean ok)
  {
    if (ok)
    {
      // The comma is turned back into a dot because Double.parseDouble only accepts '.' as the
      // decimal separator.
      double Scale=Double.parseDouble(txtScale.getText().replace(',','.'));
      DlgExt.MainFrame.ZoomScale(Scale);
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
