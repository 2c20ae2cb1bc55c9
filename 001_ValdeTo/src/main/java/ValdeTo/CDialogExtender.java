/*
 * Shared helper that each dialog creates and holds, giving it common setup and utilities based on
 * the main frame's UI scaler. The constructor sets the passed dialog's scaled icon, makes it
 * non-resizable and dispose-on-close, and resets CloseStatus to cancel whenever the window is
 * closed. Dialogs then call CenterParent, which scales and packs through DoPack before centring,
 * and may use the font, label-width, input-filter and SQL column helpers.
 */
package ValdeTo;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**Enthält gemeinsame Eigenschaften und Funktionen für die JDialoge
 *
 */

public class CDialogExtender {
    protected JDialog Dialog = null;
    protected CMainFrame MainFrame = null;
    protected CUIScaler UIScaler = null;

    /**
     * 0 means cancel; the listener below resets it to 0 whenever the window is closed from its
     * frame.
     */
    public int CloseStatus = 0; // 0 = abbruch

    public CDialogExtender (CMainFrame MainFrame, JDialog Dialog, String Icon) {
        this.MainFrame = MainFrame;
        UIScaler = MainFrame.GetUIScaler();
        this.Dialog = Dialog;
        if (Dialog != null) {
            if (Icon != null && Icon.length() > 0) {
                Dialog.setIconImage (UIScaler.GetScaledIcon (new ImageIcon (getClass().getResource (Icon))).getImage());
            }
            Dialog.setResizable (false);
            Dialog.setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);

            // on close = Abbruch
            Dialog.addWindowListener (new WindowAdapter() {
                @Override
                public void windowClosing (WindowEvent e) {
                    CloseStatus = 0;
                }
            });
        }
    }


    //************************
    // Anpassung aller Fonts an die Bildgröße
    //************************
    protected Font ScaleFont (Font OrgFont) {
        return UIScaler.ScaleFont (OrgFont);
    }

    /**
     * Packs first so the dialog has its final size before it is centred on the main frame's
     * top-level window; failures are only printed.
     */
    protected void CenterParent() {
        try {
            DoPack();
            Dialog.setLocationRelativeTo (MainFrame.GetToplevelFrame());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    protected void DoPack() {
        try {
            // Scaling comes before pack() so the packed size reflects the scaled components.
            UIScaler.ScaleContent ((JComponent)Dialog.getContentPane(), null);
            Dialog.pack();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Narrows the font horizontally when the text is wider than MaxWidth: a width of 125 against a
     * MaxWidth of 100 gives an x scale of 0.8, and the height is unchanged; exceptions are
     * swallowed.
     */
    protected void TextWidthRestricter (JLabel Label, int MaxWidth) {
        try {
            Font TextFont = Label.getFont();
            float TextWidth = new Canvas().getFontMetrics (TextFont).stringWidth (Label.getText());
            System.out.println ("maxw=" + MaxWidth + " txtw=" + TextWidth + " scale=" + (double)MaxWidth/TextWidth);
            if (TextWidth > MaxWidth) {
                AffineTransform FontStretch = new AffineTransform();
                FontStretch.scale ((double)MaxWidth/TextWidth, 1);
                Label.setFont (TextFont.deriveFont (FontStretch));
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Keeps digits plus characters from Goodies, and each matched Goodies character is removed, so
     * it is allowed only as often as it occurs there: with Goodies ".-", the text "1.2.3" becomes
     * "1.23", the caret moves back one place and a beep sounds.
     */
    protected void CheckDigitField (JTextField Field, String Goodies) {
        String Good = "";
        String Text = Field.getText();
        boolean isOK = true;
        for (int idx = 0, len = Text.length(); idx < len; idx++) {
            char chr = Text.charAt (idx);
            int cix;
            if ((cix = Goodies.indexOf (chr)) < 0) {
                if (! Character.isDigit (chr)) {
                    isOK = false;
                } else {
                    Good = Good + chr;
                }
            } else {
                Good = Good + chr;
                String Temp = Goodies.substring (0, cix);
                if (Goodies.length() > cix) Temp = Temp + Goodies.substring (cix + 1);
                Goodies = Temp;
            }
        }
        if (! isOK) {
            int CPos = Field.getCaretPosition() - 1;
            Field.setText (Good);
            if (CPos >= 0 && CPos <= Good.length()) Field.setCaretPosition (CPos);
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Each field gets a leading comma, so the result starts with ","; the names XLU, XLO, XRO and
     * XRU match in any case and get ZoBias appended, for example ",id,xlu+32000000".
     */
    protected String SqlBiasedBBox (String[] Fields, int Epsg) {
        String[] Lifter = { "XLU", "XLO", "XRO", "XRU" };
        String Sql = "";
        String ZoBias = "";
        if (MainFrame.GetInternEPSG() == CGeoTrans.BaseUTM32 && Epsg == 25832) ZoBias = "+32000" + "000";
        for (String Field : Fields) {
            boolean lifted = false;
            for (String Lift : Lifter) {
                if (Lift.compareTo (Field.toUpperCase()) == 0) {
                    Sql += ("," + Field + ZoBias);
                    lifted = true;
                    break;
                }
            }
            if (! lifted) Sql += ("," + Field);
        }
        return Sql;
    }


} // end class CDialogExtender
