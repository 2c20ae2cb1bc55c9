/*
 * Builds a modal, fixed-size information dialog: the constructor hands the window to
 * CDialogExtender for icon, resize lock and font scaling, then jbInit creates the labels, logo,
 * link text and OK button and lays them out on a grid. Layout must be finished before CenterParent
 * runs, because that call scales every component and packs the window. A key dispatcher registered
 * with the global keyboard focus manager lets Enter and Escape close the dialog, and the
 * overridden dispose unregisters it. Clicking the link text asks the module to open a web address.
 */
package FenroDor;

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

/**
* <p>Ueberschrift: CDlgAbout</p>
* <p>Beschreibung: CDlgAbout stellt den About Dialog des RIS dar
* </p>
*/


public class CDlgAbout extends JDialog
  {
  /**
   * Created first in the constructor; jbInit uses it for scaled fonts and centering, and the link
   * handler reaches the module through its public FenroDor field.
   */
  protected CDialogExtender DlgExt = null;        /* Dialog Helper Class */
  protected JPanel MainPanel = null;

  private JButton btnOK = null;
  private JTextPane WebUrl = null;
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
  /**
   * Kept as a field so dispose can remove exactly the instance that jbInit registered.
   */
  private KeyEventDispatcher KeyDispatcher = null;


  /**************************************************************************
  *** Construction
  **************************************************************************/
  public CDlgAbout (CFenroDor mod, String Title)
    {
    // Modal, with the application's top-level frame as owner, so showing it blocks the caller
    // until the dialog is closed.
    super (mod.GetMod().getToplevelFrame(), Title, true);
    // Any failure during setup, including a missing image resource, is only printed, so the dialog
    // object can still exist half built.
    try
      {
      DlgExt = new CDialogExtender (mod, this, "res_grk.gif");
      jbInit();
      }
    catch (Throwable ex)
      {
      ex.printStackTrace();
      }
    }
  
  
  void jbInit() throws Exception
    {
    // Only an initial size; the pack inside CenterParent later replaces it with the preferred size
    // of the scaled content.
    this.setSize (new Dimension (550, 385));
    GUC_Logo = new JLabel (new ImageIcon (getClass().getResource ("res_guc_logo.gif")));

    btnOK = new JButton ("OK");
    btnOK.setPreferredSize (new Dimension (90, 28));

    WebUrl = new JTextPane();
    WebUrl.setOpaque (false);
    WebUrl.setEditable (false);
    // Style 1 is bold; fonts set here go through the scaler so they follow the user's font size
    // setting like the rest of the dialog.
    WebUrl.setFont (DlgExt.ScaleFont (new Font ("Dialog", 1, 12)));
    WebUrl.setForeground (Color.blue);
    WebUrl.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
    // The link is styled text in a transparent, non-editable text pane, underlined through a
    // character attribute set and shown blue with a hand cursor so it reads as a hyperlink.
    SimpleAttributeSet SimpleSet = new SimpleAttributeSet();
    StyleConstants.setUnderline (SimpleSet, true);
    StyledDocument StyleDoc = WebUrl.getStyledDocument();
    StyleDoc.insertString (0, "www.vendor.example", SimpleSet);

    lblText1 = new JLabel ("Programmentwicklung und Support:");
    lblText1.setForeground (Color.black);

    lblText2 = new JLabel ("Musterfirma AG");
    lblText2.setFont (DlgExt.ScaleFont (new Font ("Serif", 1, 28)));
    lblText2.setForeground (Color.black);

    lblText3 = new JLabel ("Musterfirma Softwareentwicklung");
    lblText3.setForeground (Color.black);

    lblText4 = new JLabel ("Musterweg 1");
    lblText4.setForeground (Color.black);
    lblText5 = new JLabel ("12345 Musterstadt");
    lblText5.setForeground (Color.black);
    lblText6 = new JLabel ("Tel:  000 / 0000000");
    lblText6.setForeground (Color.black);
    lblText7 = new JLabel ("Web:");
    lblText7.setForeground (Color.black);
    lblText8 = new JLabel ("e-mail:  info@vendor.example");
    lblText8.setForeground (Color.black);
    lblText9 = new JLabel ("Grk Modul");
    lblText9.setFont (DlgExt.ScaleFont (new Font ("Serif", 1, 22)));
    lblText9.setForeground (Color.black);
    lblText10 = new JLabel ("Version 2.0");
    lblText10.setForeground (Color.black);
    lblText11 = new JLabel ("Fachliche Betreuung:");
    lblText11.setForeground (Color.black);
    lblText11.setHorizontalAlignment (SwingConstants.LEFT);
    lblText12 = new JLabel ("Max Mustermann");
    lblText12.setForeground (Color.black);
    lblText13 = new JLabel ("Entwicklung und technische Leitung:");
    lblText13.setForeground (Color.black);
    lblText14 = new JLabel ("Erika Mustermann");
    lblText14.setForeground (Color.black);

    MainPanel = new JPanel();
    MainPanel.setLayout (new GridBagLayout());
    getContentPane().add (MainPanel);

    // The button spans all three columns in row 12, below every text row, and is centred.
    MainPanel.add (btnOK,        new GridBagConstraints (0, 12, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,      GridBagConstraints.NONE, new Insets (14, 0, 14, 0), 0, 0));
    // The logo fills column 0 across rows 0 to 8, leaving columns 1 and 2 for the text block.
    MainPanel.add (GUC_Logo,     new GridBagConstraints (0, 0,  1, 9, 0.0, 0.0, GridBagConstraints.NORTH,       GridBagConstraints.NONE, new Insets (10, 10, 0, 10), 0, 0));

    MainPanel.add (lblText1,   new GridBagConstraints (1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,        GridBagConstraints.NONE, new Insets (10, 10, 0, 0), 0, 0));
    MainPanel.add (lblText2,   new GridBagConstraints (1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,        GridBagConstraints.NONE, new Insets (6, 10, 0, 0), 0, 0));
    MainPanel.add (lblText3,   new GridBagConstraints (1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,   GridBagConstraints.NONE, new Insets (0, 10, 0, 10), 0, 0));

    MainPanel.add (lblText4,   new GridBagConstraints (1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,   GridBagConstraints.NONE, new Insets (14, 10, 0, 0), 0, 0));
    MainPanel.add (lblText5,   new GridBagConstraints (1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,   GridBagConstraints.NONE, new Insets (2, 10, 0, 0), 0, 0));

    MainPanel.add (lblText6,   new GridBagConstraints (1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,   GridBagConstraints.NONE, new Insets (2, 10, 0, 0), 0, 0));
    MainPanel.add (lblText7,   new GridBagConstraints (1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,   GridBagConstraints.NONE, new Insets (2, 10, 0, 0), 0, 0));
    // Shares cell (1,6) with the preceding label; the 44 pixel left inset moves the link to the
    // right of that label and the internal x padding of 75 widens it so its text is not clipped.
    MainPanel.add (WebUrl,     new GridBagConstraints (1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,   GridBagConstraints.NONE, new Insets (-1, 44, 0, 0), 75, 0));
    MainPanel.add (lblText8,   new GridBagConstraints (1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,   GridBagConstraints.NONE, new Insets (-1, 10, 14, 0), 0, 0));

    MainPanel.add (lblText9,   new GridBagConstraints (1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,        GridBagConstraints.NONE, new Insets (0, 0, 0, 66), 0, 0));
    // Negative left insets in column 2 pull each value back toward column 1 so it sits close to
    // its caption.
    MainPanel.add (lblText10,  new GridBagConstraints (2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,        GridBagConstraints.NONE, new Insets (16, -42, 9, 0), 0, 0));
    MainPanel.add (lblText11,  new GridBagConstraints (0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,        GridBagConstraints.NONE, new Insets (2, 0, 0, 66), 0, 0));
    MainPanel.add (lblText12,  new GridBagConstraints (2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,        GridBagConstraints.NONE, new Insets (2, -42, 0, 0), 0, 0));
    MainPanel.add (lblText13,  new GridBagConstraints (0, 10, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,        GridBagConstraints.NONE, new Insets (2, 0, 0, 66), 0, 0));
    MainPanel.add (lblText14,  new GridBagConstraints (2, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,        GridBagConstraints.NONE, new Insets (2, -42, 0, 0), 0, 0));

    // Must stay after every component is added, since it scales the content pane and then packs
    // the window.
    DlgExt.CenterParent();                                                // zentriere Dialog auf dem parent zeug ...

    // Registered globally, so it sees key events before the focused component does for as long as
    // it stays registered.
    KeyDispatcher = new KeyEventDispatcher()
          {
          public boolean dispatchKeyEvent (KeyEvent e) { return (OnKeyEvent (e)); }
          };
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher (KeyDispatcher);

    WebUrl.addMouseListener
      (
      new MouseAdapter ()
        {
        public void mouseClicked (MouseEvent e)
          {
          // The address opened here is separate from the text shown in the pane, so both must be
          // changed together.
          DlgExt.FenroDor.ShowUrl ("http://www.vendor.example");
          }
        }
      );

    btnOK.addActionListener
      (
      new ActionListener()
        {
        public void actionPerformed (ActionEvent e)
          {
          Close (true);
          }
        }
      );

    }


  /**************************************************************************
  *** Class EventHandler
  **************************************************************************/
  boolean OnKeyEvent (KeyEvent e)
    {
    // dispatcher, falls Key in einem Text Field gedrueckt wurde und der Dialog Focus hat.
    if (e.getID() == KeyEvent.KEY_PRESSED)
      {
      // Only key presses are handled; released and typed events pass through untouched.
      switch (e.getKeyCode())
        {
        case KeyEvent.VK_ENTER:
          Close (true);
          break;
        case KeyEvent.VK_ESCAPE:
          Close (false);
          break;
        }
      }
    // Returning false lets the focus manager continue normal dispatch, so other components still
    // receive the key.
    return (false);
    }


  private void Close (boolean OK)
    {
    this.dispose();
    }

  public void dispose ()
    {
    // Removing the dispatcher before super.dispose keeps the global focus manager from holding
    // this dialog and its handlers after it closes.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher (KeyDispatcher);
    super.dispose();
    }
  }
