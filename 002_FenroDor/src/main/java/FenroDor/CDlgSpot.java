/*
 * Modal dialog that asks for the pixel inside an image that should stand for an object's position,
 * prefilled with the values passed to the constructor. The constructor builds the controls through
 * jbInit and registers a key dispatcher with the global keyboard focus manager, so Escape and
 * Enter work from either text field. OK, Enter and Cancel all end in Close, which records
 * acceptance in DlgExt.CloseStatus and disposes the dialog. Callers read the result afterwards
 * with GetSpotX and GetSpotY.
 */
package FenroDor;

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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CDlgSpot extends JDialog {

    protected CDialogExtender DlgExt = null;

    protected JPanel MainPanel = null;
    private JButton btnOK = null;
    private JButton btnCancel = null;
    private JLabel lblMsg1 = null;
    private JLabel lblMsg2 = null;
    private JLabel lblMsg3 = null;
    private JLabel lblX = null;
    private JLabel lblY = null;
    private JTextField txtSpotX = null;
    private JTextField txtSpotY = null;
    private KeyEventDispatcher KeyDispatcher = null;

    /**
     * The dialog is modal and owned by the module's top-level frame. Any failure while building it
     * is only printed, leaving a dialog that may be incomplete.
     */
    public CDlgSpot(CFenroDor fenroDor, String Title, int SpotX, int SpotY) {
	super(fenroDor.GetMod().getToplevelFrame(), Title, true);
	try {
	    DlgExt = new CDialogExtender(fenroDor, this, "res_grk.gif");
            jbInit();
            txtSpotX.setText(String.valueOf(SpotX));
            txtSpotY.setText(String.valueOf(SpotY));

        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception
    {
        // The size is set before CenterParent runs further down, so the centring can use these 300
        // by 200 pixels.
        setSize(new Dimension(300, 200));

        lblMsg1 = new JLabel("Geben Sie den X-Wert und den Y-Wert des Pixels an,");
        lblMsg1.setForeground(Color.black);
        lblMsg2 = new JLabel("das der Position des Objekts entsprechen soll,");
        lblMsg2.setForeground(Color.black);
        lblMsg3 = new JLabel("z.B. für einen Kreis (21x21) das Zentrum 10 / 10.");
        lblMsg3.setForeground(Color.black);
        lblX = new JLabel("X = ");
        lblX.setForeground(Color.black);
        txtSpotX = new JTextField();
        txtSpotX.setPreferredSize(new Dimension(66, 20));
        lblY = new JLabel("Y = ");
        lblY.setForeground(Color.black);
        txtSpotY = new JTextField();
        txtSpotY.setPreferredSize(new Dimension(66, 20));

        btnOK = new JButton("OK");
        btnOK.setPreferredSize(new Dimension(90, 26));
        btnCancel = new JButton("Abbruch");
        btnCancel.setPreferredSize(new Dimension(90, 26));

        // Hauptpanel und Layout
        MainPanel = new JPanel();
        MainPanel.setLayout(new GridBagLayout());
        getContentPane().add(MainPanel);

        // Steuerelemente an Position im Fenster setzen
        MainPanel.add(lblMsg1, new GridBagConstraints(0, 0, 4, 1, 0, 0
                ,GridBagConstraints.CENTER
                ,GridBagConstraints.NONE
                ,new Insets(10, 15, 0, 15), 0, 0));
        MainPanel.add(lblMsg2, new GridBagConstraints(0, 1, 4, 1, 0, 0
                ,GridBagConstraints.CENTER
                ,GridBagConstraints.NONE
                ,new Insets(5, 0, 0, 0), 0, 0));
        MainPanel.add(lblMsg3, new GridBagConstraints(0, 2, 4, 1, 0, 0
                ,GridBagConstraints.CENTER
                ,GridBagConstraints.NONE
                ,new Insets(5, 0, 5, 0), 0, 0));
        // Grid row 3 is left empty. The three message rows above span all four columns, and the X
        // and Y pairs below take one column each.
        MainPanel.add(lblX, new GridBagConstraints(0, 4, 1, 1, 0, 0
                ,GridBagConstraints.WEST
                ,GridBagConstraints.NONE
                ,new Insets(10, 58, 5, 0), 0, 0));
        MainPanel.add(txtSpotX, new GridBagConstraints(1, 4, 1, 1, 0, 0
                ,GridBagConstraints.WEST
                ,GridBagConstraints.NONE
                ,new Insets(10, 0, 5, 0), 0, 0));
        MainPanel.add(lblY, new GridBagConstraints(2, 4, 1, 1, 0, 0
                ,GridBagConstraints.WEST
                ,GridBagConstraints.NONE
                ,new Insets(10, 34, 5, 0), 0, 0));
        MainPanel.add(txtSpotY, new GridBagConstraints(3, 4, 1, 1, 0, 0
                ,GridBagConstraints.WEST
                ,GridBagConstraints.NONE
                ,new Insets(10, 0, 5, 0), 0, 0));
        // Each button spans two of the four columns, so OK sits under the X pair and Abbruch under
        // the Y pair.
        MainPanel.add(btnOK, new GridBagConstraints(0, 5, 2, 1, 0, 0
                ,GridBagConstraints.WEST
                ,GridBagConstraints.NONE
                ,new Insets(10, 55, 20, 0), 0, 0));
        MainPanel.add(btnCancel, new GridBagConstraints(2, 5, 2, 1, 0, 0
                ,GridBagConstraints.WEST
                ,GridBagConstraints.NONE
                ,new Insets(10, 30, 20, 10), 0, 0));

        DlgExt.CenterParent();
        // ESC, RETURN abfangen
        KeyDispatcher = new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
                return OnKeyEvent(e);
            }
        };
        // The dispatcher is global, so it sees every key event in the application until dispose
        // removes it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher);
        // Listener eintragen
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnOK(e);
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnCancel(e);
            }
        });

    }

    /**
     * A blank or non-numeric field, or one out of int range, prints the exception and yields 0.
     * For example, "10" gives 10 and "1a" gives 0.
     */
    public int GetSpotX() {
        int SpotX = 0;
        try {
            SpotX = Integer.parseInt(txtSpotX.getText());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return SpotX;
    }

    public int GetSpotY() {
        int SpotY = 0;
        try {
            SpotY = Integer.parseInt(txtSpotY.getText());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return SpotY;
    }

    /**
     * Keys are handled only while this dialog owns the focus, since getFocusOwner returns null
     * otherwise. The method always returns false, so every event still reaches its normal target.
     */
    boolean OnKeyEvent(KeyEvent e) {
        Component Focused;
        boolean KeyEventHandled = false;

        if ((Focused = getFocusOwner()) != null)
        {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                switch(e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        // Escape closes without setting CloseStatus, so callers see it the same
                        // way as Cancel.
                        Close(false);
                        break;
                    case KeyEvent.VK_ENTER:
                        // Enter accepts only while the OK button is enabled.
                        if (btnOK.isEnabled())
                            Close(true);
                        KeyEventHandled = false;
                        break;
                }
            }
            // Taste losgelassen
            if (e.getID() == KeyEvent.KEY_RELEASED) {
                // Both fields are checked on key release.
                if (Focused == txtSpotX || Focused == txtSpotY) {
                    // The event's own component is cast to JTextField. This is sound because the
                    // focus check above ensures the key was released in one of the two text
                    // fields.
                    DlgExt.CheckDigitField((JTextField)e.getComponent(), "");
                }
            }
        }
        return(KeyEventHandled);
    }

    void OnOK(ActionEvent e) {
        Close(true);
    }

    void OnCancel(ActionEvent e) {
        Close(false);
    }

    /**
     * Only acceptance writes CloseStatus (1). Cancel and Escape leave it at whatever value it
     * already had.
     */
    private void Close(boolean ok) {
        if (ok) {
            DlgExt.CloseStatus = 1;
        }
        dispose();
    }

    /**
     * All close paths end here, so the global key dispatcher is removed exactly when the dialog
     * goes away. Without this, the disposed dialog would stay registered with the focus manager.
     */
    public void dispose() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
        super.dispose();
    }

}
