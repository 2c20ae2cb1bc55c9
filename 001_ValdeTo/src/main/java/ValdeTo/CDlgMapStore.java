/*
 * Shows a modal dialog that asks for a map name, turns it into a file path under the main frame's
 * base path with the ".map" extension, checks that path, and asks before replacing an existing
 * file. The constructor builds the controls through jbInit and registers a global key dispatcher
 * plus button and window listeners. Every way out of the dialog goes through Close, which on
 * acceptance stores the path in MapPath and sets CloseStatus to 1, then unregisters the dispatcher
 * and disposes. Callers read GetMapPath and GetMapName after the modal dialog returns; MapPath
 * stays empty unless a name was accepted.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

//---------------------------------------------------------------------------

public class CDlgMapStore extends JDialog
{
  /**
   * Gives access to the main frame for paths, validation and messages, centres the dialog, and
   * carries CloseStatus, which Close sets to 1 only on acceptance.
   */
  protected CDialogExtender DlgExt = null;

  protected JPanel MainPanel = null;
  private String OrgName = "";
  private String MapPath = "";
  /**
   * Appended to the entered name to build the path, and stripped off an existing file's name again
   * to compare it with OrgName.
   */
  private String MapExt = ".map";
  private JTextField textMapName = null;
  private JButton btnOK = null;
  private JButton btnCancel = null;
  private JLabel lblText1 = null;
  private JLabel lblText2 = null;
  /**
   * Kept so Close can remove it from the global focus manager; otherwise it would keep receiving
   * key events after the dialog is gone.
   */
  private KeyEventDispatcher KeyDispatcher = null;

  //---------------------------------------------------------------------------
  public CDlgMapStore(CMainFrame MainFrame, String Title, String Icon, String PreName)
  {
    // The third argument makes the dialog modal, so showing it blocks the caller until Close
    // disposes it.
    super(MainFrame.GetToplevelFrame(), Title, true);
    try
    {
      // A null name leaves OrgName empty, which marks a new map; a non-empty one marks a resave,
      // and storing under that same name skips the overwrite question.
      if(PreName != null)
        OrgName = PreName;
      DlgExt = new CDialogExtender(MainFrame, this, Icon);
      jbInit();
    }
    catch(Throwable ex)
    {
      // Construction failures are only printed, so the dialog may be left partly built.
      ex.printStackTrace();
    }
  }

  //---------------------------------------------------------------------------
  void jbInit() throws Exception
  {
    setSize(new Dimension(485, 280));

    //create labels
    lblText1 = new JLabel("Geben Sie oben im Eingabefeld");
    lblText1.setForeground(Color.black);
    lblText2 = new JLabel("einen eindeutigen Namen ein.");
    lblText2.setForeground(Color.black);

    //create input box
    textMapName = new JTextField();
    textMapName.setPreferredSize(new Dimension(266, 26));
    // The field starts with OrgName, and OK requires a different name, which is why OK starts
    // disabled.
    textMapName.setText(OrgName);
    //create OK button
    btnOK = new JButton("OK");
    btnOK.setPreferredSize(new Dimension(90, 28));
    btnOK.setEnabled(false);
    //create Cancel button
    btnCancel = new JButton("Abbruch");
    btnCancel.setPreferredSize(new Dimension(90, 28));

    //create main panel layout
    MainPanel = new JPanel();
    MainPanel.setLayout(new GridBagLayout());
    getContentPane().add(MainPanel);
    // Name field and OK share row 0, Cancel sits under OK in column 2, and the two labels sit in
    // column 0 at rows 1 and 7.
    MainPanel.add(textMapName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(19, 12, 0, 10), 0, 0));
    MainPanel.add(btnCancel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 0, 0, 12), 0, 0));
    MainPanel.add(btnOK, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(18, 0, 0, 12), 0, 0));
    MainPanel.add(lblText1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(20, 0, 0, 0), 0, 0));
    MainPanel.add(lblText2, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));

    //center dialog
    DlgExt.CenterParent();

    //add listeners
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher
    (
      KeyDispatcher = new KeyEventDispatcher()
      {
        // While registered, this sees every key event in the application, not only those of this
        // dialog.
        public boolean dispatchKeyEvent(KeyEvent e)
        {
          return CDlgMapStore.this.OnKeyEvent(e);
        }
      }
    );
    btnOK.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          CDlgMapStore.this.OnOK(e);
        }
      }
    );
    btnCancel.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          CDlgMapStore.this.OnCancel(e);
        }
      }
    );
    addWindowListener
    (
      new WindowAdapter()
      {
        public void windowClosing(WindowEvent e)
        {
          CDlgMapStore.this.OnClose(e);
        }
      }
    );
  }

  //---------------------------------------------------------------------------
  protected String GetMapPath()
  {
    return MapPath;
  }
  //---------------------------------------------------------------------------
  protected String GetMapName()
  {
    return textMapName.getText();
  }

  //---------------------------------------------------------------------------
  boolean OnKeyEvent(KeyEvent e)
  {
    // getFocusOwner is null when this dialog is not the focused window, so keys typed elsewhere
    // are ignored.
    if(getFocusOwner() != null)
    {
      if(e.getID() == KeyEvent.KEY_RELEASED)
      {
        //enable OK button in case the map name is changed
        String MapName = textMapName.getText();
        // With OrgName "Nord", the text "Nord" keeps OK disabled while "Nord2" enables it; the
        // state is refreshed only on key release.
        btnOK.setEnabled((MapName.length() > 0) && (MapName.compareTo(OrgName) != 0));

        //close dialog box depending on ENTER or ESCAPE key
        switch(e.getKeyCode())
        {
          case KeyEvent.VK_ENTER:
            // Enter with an unchanged or empty name does nothing, matching the disabled OK button.
            if(btnOK.isEnabled())
              Close(true);
            break;

          case KeyEvent.VK_ESCAPE:
            Close(false);
            break;
        }
      }
    }

    // Returning false lets the event continue to normal dispatch, so the text field still receives
    // the typed characters.
    return false;
  }

  //---------------------------------------------------------------------------
  void OnOK(ActionEvent e)
  {
    Close(true);
  }

  //---------------------------------------------------------------------------
  void OnCancel(ActionEvent e)
  {
    Close(false);
  }

  //---------------------------------------------------------------------------
  public void OnClose(WindowEvent e)
  {
    Close(false);
  }

  //---------------------------------------------------------------------------
  private void Close(boolean OK)
  {
    // A cancel skips all checks and only cleans up, leaving MapPath empty and CloseStatus
    // unchanged.
    if(OK)
    {
      //check if anything was entered
      String Name = textMapName.getText();
      // An empty name accepted by OK falls through to dispose just like a cancel.
      if(Name.length() > 0)
      {
        //check for invalid file system characters
        String Error;
        // With base path "/maps" and name "Nord" on a system using '/', this gives
        // "/maps/Nord.map".
        String Path = DlgExt.MainFrame.GetBasePath() + File.separatorChar + Name + MapExt;
        // IsValidPathName returns an error text or null; on error the message is shown and the
        // dialog stays open for correction.
        if((Error = DlgExt.MainFrame.IsValidPathName(Path)) != null)
        {
          DlgExt.MainFrame.MessageBox(Error);
          return;
        }

        //check if file already exists
        File MapFile = new File(Path);
        if(MapFile.exists())
        {
          //if a map is "resaved" confirmation is not needed
          String MapName = MapFile.getName();
          // "Nord.map" becomes "Nord", so the comparison with OrgName uses the bare map name.
          MapName = MapName.substring(0, MapName.length() - MapExt.length());
          if(MapName.compareTo(OrgName) != 0)
          {
            Error = "Die Karte '" + MapName + "'" + "\n" + "existiert bereits. Soll sie überschrieben werden?";
            // Only an explicit Yes overwrites; any other answer keeps the dialog open for another name.
            if(JOptionPane.showConfirmDialog(DlgExt.MainFrame.GetToplevelFrame(), Error, "Bestätigung zum Überschreiben", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
              return;
          }
        }

        //everything OK
        MapPath = Path;
        // Set only after every check has passed, so it marks a confirmed path in MapPath.
        DlgExt.CloseStatus = 1;
      }
    }

    // Runs for both acceptance and cancel; the early returns above keep the dispatcher active
    // because the dialog stays open.
    if(KeyDispatcher != null)
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
    dispose();
  }

}

//---------------------------------------------------------------------------
