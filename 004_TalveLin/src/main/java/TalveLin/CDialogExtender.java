/*
 * Wraps an existing JDialog so that it follows the module container's display settings. The
 * constructor applies a scaled icon, fixes the dialog's size, makes closing dispose it, and sets
 * CloseStatus to 0 whenever the window is closed from its frame. CenterParent scales and packs the
 * dialog through DoPack, then places it over the container's top-level frame. CheckDigitField is a
 * separate helper that strips unwanted characters from a text field.
 */
package TalveLin;

import ValdeTo.CUIScaler;
import ValdeTo.IModuleContainer;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

public class CDialogExtender {

// Member variables

    private JDialog Dialog = null;

    public IModuleContainer Container = null;
    public CUIScaler UIScaler = null;
    public int CloseStatus = 0;

// Methods

    public CDialogExtender(IModuleContainer Container, final JDialog Dialog, String Icon) {
        this.Container = Container;
        // Container must not be null, because it is used here before the Dialog null check.
        UIScaler = Container.getUIScaler();
        this.Dialog = Dialog;
        if (Dialog != null) {
            if (Icon != null && Icon.length() > 0) {
                // The icon name is resolved with getResource, relative to this class's package,
                // and then scaled before it is set.
                Dialog.setIconImage(UIScaler.GetScaledIcon(new ImageIcon(getClass().getResource(Icon))).getImage());
            }
            Dialog.setResizable(false);
            Dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            Dialog.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    // This runs only when the dialog is closed from its window frame, so whatever
                    // status was set before is replaced by 0.
                    CloseStatus = 0;
                }
            });
        }
    }    // Constructor

    protected void CenterParent() {
        try {
            // Packing has to come first, because setLocationRelativeTo centres the dialog using
            // its current size.
            DoPack();
            Dialog.setLocationRelativeTo(Container.getToplevelFrame());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }    // CenterParent

    protected void DoPack() {
        try {
            // Content is scaled before pack, so pack computes sizes from the scaled components.
            UIScaler.ScaleContent((JComponent)Dialog.getContentPane(), null);
            Dialog.pack();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }    // DoPack

    protected void CheckDigitField(JTextField Field, String Goodies) {
        String Good = "";
        String Text = Field.getText();
        boolean isOK = true;
        int len = Text.length();
        for (int idx = 0; idx < len; idx++) {
            char chr = Text.charAt(idx);
            int cix;
            // Each character in Goodies is allowed only once, while digits are always allowed. For
            // example, with Goodies "." the text "1.2.3" becomes "1.23".
            if ((cix = Goodies.indexOf(chr)) < 0) {
                if (!Character.isDigit(chr)) {
                    isOK = false;
                }
                else {
                    Good = Good + chr;
                }
            }
            else {
                Good = Good + chr;
                String Temp = Goodies.substring(0, cix);
                if (Goodies.length() > cix) {
                    Temp = Temp + Goodies.substring(cix+1);
                }
                // The matched character is removed from Goodies, so a repeat of it is rejected.
                Goodies = Temp;
            }
        }
        // The field is rewritten and a beep sounds only when at least one character was rejected.
        if (!isOK) {
            int CPos = Field.getCaretPosition();
            Field.setText(Good);
            // Keep the caret inside the shortened text
            Field.setCaretPosition(Math.max(0, Math.min(CPos-1, Good.length())));
            Toolkit.getDefaultToolkit().beep();
        }
    }    // CheckDigitField

}
