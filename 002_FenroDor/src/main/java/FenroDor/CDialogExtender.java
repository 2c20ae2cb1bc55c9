package FenroDor;

import ValdeTo.CUIScaler;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * <p>Ueberschrift: CDialogExtender</p>
 * <p>Beschreibung: CDialogExtender ist eine Hilfsklasse fuer jeden Modul-Dialog
 * Die Klasse sorgt dafuer, dass alle Dialoge passend zur Schriftgroesse skaliert
 * gezeichnet werden. Weiterhin werden die Dialoge in der Groesse nicht veraenderbar gesetzt.
 * </p>
 */


public class CDialogExtender
  {
  private JDialog Dialog = null;                          /* Dialog Window */
  public CFenroDor FenroDor = null;                           /* Module Instance */
  protected CUIScaler UIScaler = null;                    /* Class hilfe fuer Schriftgroessen Handling */
  public int CloseStatus = 0;                             /* DialogInfo - entweder OK oder Abgebrochen */


  /**************************************************************************
  *** Class Construction - und Destruction
  **************************************************************************/
  public CDialogExtender (CFenroDor mod, JDialog Dialog, String Icon)
    {
    /**
    Constructor - es wird das Dialog Window in das Extender geholt, ein Font-Scaling
    definiert und das Icon gesetzt.
    **/
    FenroDor = mod;
    // mod must be non-null; it is read before the Dialog null check and supplies the scaler every
    // later scaling call uses.
    UIScaler = mod.GetMod().getUIScaler();
    this.Dialog = Dialog;                                 // Dialog auf diese Instanz mappen
    // With a null Dialog no icon, resize lock or close handling is set, and CenterParent and
    // DoPack only print the resulting exception.
    if (Dialog != null)
      {
      // The icon name is resolved relative to this class's package; a null or empty name leaves
      // the platform default icon.
      if ((Icon != null) && (Icon.length() > 0))        // Icon verlangt ?
        Dialog.setIconImage (UIScaler.GetScaledIcon (new ImageIcon (getClass().getResource (Icon))).getImage());
      Dialog.setResizable (false);                        // 'Maximize' Fenster wird hier nicht benoetigt
      Dialog.setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
      Dialog.addWindowListener
        (
        new WindowAdapter()
          {                                               // 'Close' Window - X in der Titelbar, wird hier auf 'Cancel' gemappt
          // windowClosing fires before DISPOSE_ON_CLOSE disposes, so closing via the title bar
          // always leaves CloseStatus at 0 (Cancel).
          public void windowClosing (WindowEvent e)
            {
            CloseStatus = 0;                              // CloseStatus mit 'Cancel' belegen
            }
          }
        );
      }
    }


  /**************************************************************************
  *** help Methods
  **************************************************************************/
  protected Font ScaleFont (Font OrgFont)
    {
    return (UIScaler.ScaleFont (OrgFont));
    }


  /**
   * Packs first so the dialog has its final scaled size before it is centred on the top-level
   * frame.
   */
  protected void CenterParent()
    {
    try
      {
      DoPack ();
      Dialog.setLocationRelativeTo (FenroDor.GetMod().getToplevelFrame());
      }
    catch (Throwable ex)
      {
      ex.printStackTrace();
      }
    }


  protected void DoPack()
    {
    /*
    * *************************************************************************
    * Beschreibung:     Pack may never be called directly but only via the add-on
    *                   class. The reason for this is the rescaling of every dialog
    *                   component.
    * *************************************************************************
    */
    try
      {
      // Scaling runs before pack so preferred sizes already reflect the scaled fonts; packing
      // first would size the dialog for unscaled content.
      UIScaler.ScaleContent ((JComponent)Dialog.getContentPane(), null);
      Dialog.pack();
      }
    catch (Throwable ex)    // catch possible Dialog init errors !!
      {
      ex.printStackTrace();
      }
    }


  /**
   * Empty text does nothing. Each Goodies character may appear once; repeats are dropped like
   * other non-digits. Goodies ",", text "12,5,3" gives "12,53" and a beep.
   */
  protected void CheckDigitField (JTextField Field, String Goodies)
    {
    /*
    * *************************************************************************
    * Beschreibung:     CheckDigitField ueberprueft ein uebergebenes JTextField, ob
    *                   jedes enthaltene Zeichen entweder eine Ziffer ist oder zusaetzlich
    *                   in dem uebergebenen String Goodies enthalten ist.
    * Parameters:       Field = Text Field welches ueberprueft werden soll.
    *                   Goodies = String mit nicht boesen Zeichen.
    * RueckGabe:        --
    * **********************************************************************
    */
    boolean isOK = true;
    String Text = Field.getText();
    String Good = "";

    for (int idx = 0, len = Text.length(); idx < len; idx++)
      {
      char chr = Text.charAt (idx);
      int cix;
      // Goodies must be non-null once the text has a character. Character.isDigit also accepts
      // non-ASCII Unicode digits.
      if ((cix = Goodies.indexOf (chr)) < 0)
        {
        if (!Character.isDigit (chr))
          {
          isOK = false;
          continue;
          }
        else
          Good += chr;
        }
      else
        {                                             // use each Goodie only once ...
        Good += chr;
        // Removes only the character at cix, so a second occurrence in the text no longer matches.
        String Temp = Goodies.substring (0, cix);
        if (Goodies.length() > cix)
          Temp += Goodies.substring (cix + 1);
        Goodies = Temp;
        }
      }

    // The field is rewritten only when something was dropped, so valid input keeps its caret.
    if (!isOK)
      {
      int CPos = Field.getCaretPosition();        // damn ... different positions wenn Field genutzt wird ...
      Field.setText (Good);
      // Moves the caret back one for the removed character, clamped to 0..Good.length(); caret 6
      // with Good "12,53" gives 5.
      Field.setCaretPosition (Math.max (0, Math.min (CPos - 1, Good.length())));
      Toolkit.getDefaultToolkit().beep();
      }
    }


  }
