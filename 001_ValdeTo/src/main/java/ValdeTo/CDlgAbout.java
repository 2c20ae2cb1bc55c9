/*
 * Modal information dialog showing the program identity, version, contact details and credits,
 * plus two clickable link texts. The constructor first builds a CDialogExtender, which sets the
 * icon and dialog flags and provides font scaling. jbInit then creates the labels, places them in
 * a GridBagLayout panel, packs and centres the dialog and installs the listeners. While the dialog
 * is open, a key dispatcher registered with the global KeyboardFocusManager closes it on Enter or
 * Escape. The overridden dispose removes that dispatcher so it does not outlive the dialog.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class CDlgAbout extends JDialog {

    /**
     * Holds the main frame as well; jbInit reads DlgExt.MainFrame for the title label and the link
     * handlers, so this must be set before jbInit runs.
     */
    protected CDialogExtender DlgExt = null;
    protected JPanel MainPanel = null;


    private JButton btnOK = null;
    private JTextPane WebUrl = null;
    private JTextPane LibUrl = null;


    private JLabel GUC_Logo = null;
    private JLabel lblText1 = null;
    private JLabel lblText2 = null;
    private JLabel lblText3 = null;
    private JLabel lblText4 = null;
    private JLabel lblText5 = null;
    private JLabel lblText6 = null;
    private JLabel lblText7 = null;
    private JLabel lblText8 = null;
    private JLabel lblText9 = null;
    private JLabel lblText10 = null;
    private JLabel lblText11 = null;
    private JLabel lblText12 = null;
    private JLabel lblText13 = null;
    private JLabel lblText14 = null;
    private JLabel lblText15 = null;
    private JLabel lblText16 = null;
    /**
     * Kept so that dispose can remove exactly the dispatcher that was added.
     */
    private KeyEventDispatcher KeyDispatcher = null;


    public CDlgAbout(CMainFrame MainFrame) {
        // The third argument true makes the dialog modal, so showing it blocks input to the owning
        // top-level frame until it is disposed.
        super (MainFrame.GetToplevelFrame(), "Info über " + MainFrame.GetIdentStr(), true);
        try {
            // Created before jbInit, which calls DlgExt.ScaleFont and reads DlgExt.MainFrame; an
            // exception here or in jbInit is only printed, which leaves a partly built dialog.
            DlgExt = new CDialogExtender (MainFrame, this, "res_ris.gif"); // setzt Icon und Dialog-Parameter
            jbInit();
        }
        catch(Throwable ex) {
            ex.printStackTrace();
        }
    }


    //Initialisieren des UI
    void jbInit() throws Exception {

        // This size is replaced once CenterParent packs the dialog to its preferred size.
        setSize (new Dimension(550, 430));

        GUC_Logo = new JLabel(new ImageIcon(getClass().getResource ("res_guc_logo.gif")));

        btnOK = new JButton("OK");
        btnOK.setPreferredSize (new Dimension(90, 28));

        WebUrl = new JTextPane();
        WebUrl.setOpaque (false);
        WebUrl.setEditable (false);
        WebUrl.setFont (DlgExt.ScaleFont (new Font("Dialog", Font.BOLD, 12)));
        WebUrl.setForeground (Color.blue);
        WebUrl.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
        // One attribute set underlines both link texts; it is reused for LibUrl below.
        SimpleAttributeSet SimpleSet = new SimpleAttributeSet();
        StyleConstants.setUnderline (SimpleSet, true);
        StyledDocument StyleDoc = WebUrl.getStyledDocument();
        StyleDoc.insertString (0, "www.vendor.example", SimpleSet);

        LibUrl = new JTextPane();
        LibUrl.setOpaque (false);
        LibUrl.setEditable (false);
        LibUrl.setFont (DlgExt.ScaleFont (new Font("Dialog", Font.BOLD, 12)));
        LibUrl.setForeground (Color.blue);
        LibUrl.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
        StyleDoc = LibUrl.getStyledDocument();
        StyleDoc.insertString (0, "PROJ4", SimpleSet);

        lblText1 = new JLabel();
        lblText1.setText("Programmentwicklung und Support:");
        lblText1.setForeground(Color.black);
        lblText2 = new JLabel();
        lblText2.setText("Beispielfirma AG");
        lblText2.setFont (DlgExt.ScaleFont (new Font("Serif", Font.BOLD, 28)));
        lblText2.setForeground(Color.black);
        lblText3 = new JLabel();
        lblText3.setText("Musterbetrieb Softwareentwicklung");
        lblText3.setForeground(Color.black);
        lblText4 = new JLabel();
        lblText4.setText("Beispielstraße 1 ");
        lblText4.setForeground(Color.black);
        lblText5 = new JLabel();
        lblText5.setText("D - 00000 Musterstadt");
        lblText5.setForeground(Color.black);
        lblText6 = new JLabel();
        lblText6.setText("Tel:  000 / 0000000 ");
        lblText6.setForeground(Color.black);
        lblText7 = new JLabel();
        lblText7.setText("Web:");
        lblText7.setForeground(Color.black);
        lblText8 = new JLabel();
        lblText8.setText("e-mail:  support@vendor.example");
        lblText8.setForeground(Color.black);
        lblText9 = new JLabel();
        lblText9.setText(DlgExt.MainFrame.GetIdentStr());
        lblText9.setFont (DlgExt.ScaleFont (new Font("Serif", Font.BOLD, 22)));
        lblText9.setForeground(Color.black);
        lblText10 = new JLabel();
        lblText10.setText("Version 6.9 ");
        lblText10.setForeground(Color.black);
        lblText11 = new JLabel();
        lblText11.setText("Fachliche Betreuung:");
        lblText11.setForeground(Color.black);
        lblText11.setHorizontalAlignment(SwingConstants.LEFT);
        lblText12 = new JLabel();
        lblText12.setText("Max Mustermann");
        lblText12.setForeground(Color.black);
        lblText13 = new JLabel();
        lblText13.setText("Entwicklung und technische Leitung:");
        lblText13.setForeground(Color.black);
        lblText14 = new JLabel();
        lblText14.setText("Erika Musterfrau");
        lblText14.setForeground(Color.black);
        lblText15 = new JLabel();
        lblText15.setText("Koordinaten Transformation unter Verwendung von");
        lblText15.setForeground(Color.black);
        lblText16 = new JLabel();
        lblText16.setText("Auszügen aus der quelloffenen Bibliothek ");
        lblText16.setForeground(Color.black);

        MainPanel = new JPanel();
        MainPanel.setLayout (new GridBagLayout());
        // The button sits alone in row 13 and spans all three columns, centred below the text
        // block.
        MainPanel.add (btnOK, new GridBagConstraints(0, 13, 3, 1, 0, 0 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(14, 0, 14, 0), 0, 0));

        // The logo occupies column 0 over rows 0 to 8, so the contact lines sit beside it in
        // columns 1 and 2.
        MainPanel.add (GUC_Logo, new GridBagConstraints(0, 0, 1, 9, 0, 0 ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(13, 10, 0, 10), 0, 0));
        MainPanel.add (lblText1, new GridBagConstraints(1, 0, 2, 1, 0, 0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        MainPanel.add (lblText2, new GridBagConstraints(1, 1, 1, 1, 0, 0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 0, 0), 0, 0));
        MainPanel.add (lblText3, new GridBagConstraints(1, 2, 2, 1, 0, 0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
        MainPanel.add (lblText4, new GridBagConstraints(1, 3, 1, 1, 0, 0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(14, 10, 0, 0), 0, 0));
        MainPanel.add (lblText5, new GridBagConstraints(1, 4, 1, 1, 0, 0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
        MainPanel.add (lblText6, new GridBagConstraints(1, 5, 1, 1, 0, 0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
        MainPanel.add (lblText7, new GridBagConstraints(1, 6, 1, 1, 0, 0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
        // WebUrl shares grid cell (1, 6) with the "Web:" label; its left inset of 44 pushes it
        // past that label, and the top inset of -1 lifts it by one pixel.
        MainPanel.add (WebUrl, new GridBagConstraints(1, 6, 1, 1, 0, 0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(-1, 44, 0, 0), 0, 0));
        MainPanel.add (lblText8, new GridBagConstraints(1, 7, 1, 1, 0, 0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(-1, 10, 14, 0), 0, 0));
        MainPanel.add (lblText9, new GridBagConstraints(1, 8, 1, 1, 0, 0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 66), 0, 0));
        // Negative left insets of -42 here and in rows 9 and 10 pull the column 2 labels leftwards
        // towards the column 1 entries, which keep a right inset of 66.
        MainPanel.add (lblText10, new GridBagConstraints(2, 8, 1, 1, 0, 0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, -42, 9, 0), 0, 0));

        MainPanel.add (lblText11, new GridBagConstraints(0, 9, 2, 1, 0, 0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 0, 66), 0, 0));
        MainPanel.add (lblText12, new GridBagConstraints(2, 9, 1, 1, 0, 0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, -42, 0, 0), 0, 0));

        MainPanel.add (lblText13, new GridBagConstraints(0, 10, 2, 1, 0, 0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 0, 66), 0, 0));
        MainPanel.add (lblText14, new GridBagConstraints(2, 10, 1, 1, 0, 0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, -42, 0, 0), 0, 0));
        MainPanel.add (lblText15, new GridBagConstraints(0, 11, 3, 1, 0, 0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 0, 0, 93), 0, 0));
        // This label and LibUrl share row 12. The label spans all columns with a right inset of
        // 147. LibUrl is right-aligned in columns 1 and 2 with an inset of 100, so it lands in the
        // space to the label's right.
        MainPanel.add (lblText16, new GridBagConstraints(0, 12, 3, 1, 0, 0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 147), 0, 0));
        MainPanel.add (LibUrl, new GridBagConstraints(1, 12, 2, 1, 0, 0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 100), 0, 0));

        getContentPane().add (MainPanel);

        // Called after the panel is added, so that scaling and pack() see the full content before
        // the dialog is centred.
        DlgExt.CenterParent();

        //******************
        // Key Manager um daraus das Schließen des Dialogs per ESC zu erleichtern
        //******************
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher (
                KeyDispatcher = new KeyEventDispatcher() {
                    @Override
                    public boolean dispatchKeyEvent (KeyEvent e) {
                        return OnKeyEvent (e);
                    }
                });

        WebUrl.addMouseListener (new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking either link text asks the main frame to open the address; how it is
                // opened is left to ShowUrl.
                DlgExt.MainFrame.ShowUrl ("http://www.vendor.example");
            }
        });

        LibUrl.addMouseListener (new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                DlgExt.MainFrame.ShowUrl ("http://proj4.org/");
            }
        });


        // The OK button, Enter and Escape all route through Close.
        btnOK.addActionListener (
                new ActionListener() { public void actionPerformed (ActionEvent e) { Close (true); } }
        );
    }

    /**
     * Receives every key event of the application while the dispatcher is registered, not only
     * those aimed at this dialog. Only a KEY_PRESSED of Enter or Escape acts, and returning false
     * lets each event continue to its normal target.
     */
    boolean OnKeyEvent (KeyEvent e) {
        if (e.getID () == KeyEvent.KEY_PRESSED) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER: Close (true); break;
                case KeyEvent.VK_ESCAPE: Close (false); break;
            }
        }
        return false;
    }

    /**
     * Both values of OK end in dispose(), so the dialog closes the same way whichever key or
     * button was used.
     */
    private void Close (boolean OK)
    {
        dispose();
    }

    // Also reached by the window's close button, which disposes without Close().
    @Override
    public void dispose() {
        // Removing the global dispatcher here rather than in Close covers both exit paths; if it
        // stayed registered, it would keep handling keys and keep this dialog referenced after
        // disposal.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher (KeyDispatcher);
        super.dispose();
    }



} //end class CDlgAbout
