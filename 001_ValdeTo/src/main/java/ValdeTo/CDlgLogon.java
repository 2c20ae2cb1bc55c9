/*
 * Modal logon dialog that asks for a user name and password and checks them through the main frame
 * before it closes. Key and change listeners keep the OK button enabled only while both fields
 * hold text, or while the default-logon checkbox is ticked. OK, Enter and that checkbox all lead
 * into Close, which checks the credentials and the start right, and on two error codes runs a
 * password-change dialog and checks again. On success DlgExt.CloseStatus becomes 1 and ValidUser
 * holds the typed name, which the caller reads through GetValidUser after setVisible returns. On
 * failure the dialog shows an error, clears the password and stays open.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CDlgLogon extends JDialog {
    protected CDialogExtender DlgExt=null;
    
    /**
     * The caps-lock warning currently shown, kept so that it can be closed before a new one is
     * created and only one tip is visible at a time.
     */
    private CToolTip   ToolTip=null;
    
    protected JPanel MainPanel=null;

    private JTextField      Username=null;
    private JPasswordField  Password=null;

    private JCheckBox   checkDefault=null;

    private JButton     btnOK=null;
    private JButton     btnCancel=null;

    private JLabel      KEY_Icon=null;
    private JLabel      lblText1=null;
    private JLabel      lblText2=null;
    private JLabel      lblUsr=null;
    private JLabel      lblPwd=null;

    /**
     * ValidUser stays empty until Close succeeds. PreUser is the prefilled name and also the name
     * reported after a default logon.
     */
    private String ValidUser="", PreUser="";
    /**
     * Domain put in front of names that contain no backslash; null or empty turns this off.
     */
    private String PreDomain=null;

    /**
     * A null PreviousUser leaves the name field empty; a non-empty one also moves the first focus
     * to the password field.
     */
    public CDlgLogon(CMainFrame MainFrame, String Title, String PreviousUser, String DomainPrefix) {
        super(MainFrame.GetToplevelFrame(), Title, true);
        try {
            if( PreviousUser!=null )
                PreUser=PreviousUser;
            PreDomain=DomainPrefix;
            DlgExt=new CDialogExtender(MainFrame, this, "res_user.gif");
            jbInit();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception {
        this.setSize(new Dimension(320, 230));
        KEY_Icon=new JLabel(new ImageIcon(this.getClass().getResource("res_keys.gif")));
        checkDefault=new JCheckBox("Ohne Anmeldung starten.");
        // The "start without logon" checkbox only appears when the main frame's DefaultLogon
        // property is on.
        checkDefault.setVisible(DlgExt.MainFrame.DefPropIsOn("DefaultLogon"));
        btnOK=new JButton("OK");
        btnOK.setPreferredSize(new Dimension(90, 28));
        // OK starts disabled because the password field is always empty at construction.
        btnOK.setEnabled(false);
        btnCancel=new JButton("Abbruch");
        btnCancel.setPreferredSize(new Dimension(90, 28));
        Username=new JTextField(PreUser);
        Username.setPreferredSize(new Dimension(170, 20));
        Password=new JPasswordField();
        Password.setPreferredSize(new Dimension(170, 20));
        lblText1=new JLabel("Geben Sie Ihren Benutzernamen");
        lblText1.setForeground(Color.black);
        lblText2=new JLabel("und ein gültiges Passwort ein.");
        lblText2.setForeground(Color.black);
        lblUsr=new JLabel("Benutzer:");
        lblUsr.setForeground(Color.black);
        lblPwd=new JLabel("Passwort:");
        lblPwd.setForeground(Color.black);
        MainPanel=new JPanel();
        MainPanel.setLayout(new GridBagLayout());
        this.getContentPane().add(MainPanel);

        MainPanel.add(Username, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 0, 0, 0), 0, 0));
        MainPanel.add(Password, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 0, 0, 0), 0, 0));
        // The negative left inset pulls the checkbox box into line with the text fields above it.
        MainPanel.add(checkDefault, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4,-4, 0, 0), 0, 0));
        MainPanel.add(btnOK, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 0, 14, 0), 0, 0));
        // OK and Cancel share cell (1,5); the WEST and EAST anchors and the 102-pixel left inset
        // on Cancel keep them side by side.
        MainPanel.add(btnCancel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(16, 102, 14, 14), 0, 0));

        // The key icon spans rows 0 to 4 of column 0, while the field labels in rows 2 and 3 sit
        // right-aligned beside it.
        MainPanel.add(KEY_Icon, new GridBagConstraints(0, 0, 1, 5, 0.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 10, 0, 10), 0, 0));
        MainPanel.add(lblText1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));
        MainPanel.add(lblText2, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        MainPanel.add(lblUsr, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(16, 10, 0, 8), 0, 0));
        MainPanel.add(lblPwd, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 10, 0, 8), 0, 0));

        DlgExt.CenterParent();

        if( PreUser.length()>0  ) {
            // The focus request is queued on the event thread, so it is made once the dialog is
            // showing rather than during construction.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Password.requestFocus();
                }
            });
        }

        // keyTyped sends Escape and Enter to OnKey. The enable check is done on keyReleased, so
        // the field text already includes the typed character.
        Username.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                OnKey(e);
            }
            public void keyReleased(KeyEvent e) {
                btnOK.setEnabled( Username.getText().length()>0
                                  && new String(Password.getPassword()).length()>0 );
            }
        });
        Username.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                Username.selectAll();
            }
        });

        Password.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                OnKey(e);
            }
            public void keyReleased(KeyEvent e) {
                btnOK.setEnabled( Username.getText().length()>0
                                  && new String(Password.getPassword()).length()>0 );
                boolean   LockState;

                // The caps-lock state is read again after each key, so the warning appears or goes
                // away as the key is toggled while typing.
                LockState=Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);

                if( ToolTip!=null )
                    ToolTip.CloseTip();

                if( LockState ) {
                    ToolTip=new CToolTip(Password
                           ,"Die Feststelltaste ist aktiv! Zur Passworteingabe bitte ausschalten."
                           ,6400, -76, 42);
                }
            }
        });
        Password.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                Password.selectAll();
                // Failures while reading the lock state are ignored here, so gaining focus never
                // throws out of the listener.
                try {
                    if( Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK) ) {
                        if( ToolTip!=null )
                            ToolTip.CloseTip();
                        ToolTip=new CToolTip(Password
                               ,"Die Feststelltaste ist aktiv! Zur Passworteingabe bitte ausschalten."
                               ,6400, -76, 42);
                    }
                } catch (Throwable ex) {
                }
            }
        });
        checkDefault.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean   CheckOn=checkDefault.isSelected();
                Username.setEnabled( ! CheckOn );
                Password.setEnabled( ! CheckOn );
                // A ticked checkbox enables OK even with empty fields, because Close then skips
                // the credential check.
                btnOK.setEnabled( CheckOn || ( Username.getText().length()>0
                                  && new String(Password.getPassword()).length()>0 ) );
            }
        });

        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnOK(e);
            }
        });
        // Both buttons also forward typed keys, so Escape and Enter work wherever the focus sits.
        btnOK.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                OnKey(e);
            }
        });
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnCancel(e);
            }
        });
        btnCancel.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                OnKey(e);
            }
        });
    }
    /**
     * Empty unless the dialog closed successfully. After a default logon it returns PreUser;
     * otherwise it returns the name as typed, without the domain prefix.
     */
    public String GetValidUser() {
        return ValidUser;
    }

    void OnOK( ActionEvent e ) {
        Close(true);
    }
    void OnCancel( ActionEvent e ) {
        Close(false);
    }
    /**
     * Char 27 is Escape and cancels. Char 10 is the line feed produced by Enter; it confirms only
     * when OK is enabled and beeps otherwise.
     */
    void OnKey( KeyEvent e ) {
        if( e.getKeyChar()==27 ) {
            Close(false);
        }
        if( e.getKeyChar()==10 ) {
            if( btnOK.isEnabled() )
                Close(true);
            else
                Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * OK=false closes at once. OK=true closes only after a successful check and otherwise returns
     * with the dialog still open for another try.
     */
    private void Close( boolean OK ) {
        if( OK ) {
            // Error is passed to CheckUser, which can replace its Text; the default text is only
            // seen if nothing else sets one.
            CStringBox  Error=new CStringBox("Unbekannter Anmelde-Fehler!\nSetzen Sie sich mit dem Kundendienst in Verbindung.");
            char DomainSep='\\';
            String  Right="Sie haben leider nicht das Recht, dieses Applet zu benutzen!\nVerwenden Sie eine andere Kennung mit ausreichender Berechtigung.";
            String  Cont="\nKontrollieren Sie den Benutzernamen, die Feststelltaste und geben Sie Ihr Kennwort erneut ein.";
            String  Erro="' konnte nicht angemeldet werden!\n\nFehler: ";

            String         Text=Username.getText();
            String         User=Text;

            // Default logon bypasses the credential and right checks and returns before the typed
            // text is used.
            if( checkDefault.isSelected() ) {
                DlgExt.MainFrame.DefaultLogon();
                ValidUser=PreUser;
                DlgExt.CloseStatus=1;
                this.dispose();
                return;
            }

            if( PreDomain!=null && PreDomain.length()>0 && User.indexOf(DomainSep)<0 )
                User=PreDomain+DomainSep+User;

            if( DlgExt.MainFrame.CheckUser(User, new String(Password.getPassword()), Error) ) {
                // The start right is only required when it is configured; without it, valid
                // credentials alone set CloseStatus to 1.
                if( DlgExt.MainFrame.IsConfiguredRight(CMainFrame.StartRight) ) {
                    if( DlgExt.MainFrame.CheckUserRight(CMainFrame.StartRight) ) {
                        DlgExt.CloseStatus=1;
                    } else {
                        Error.Text=Right;
                    }
                } else {
                    DlgExt.CloseStatus=1;
                }
            } else {
                int PwdErr=-1;

                // error text starts with a numeric code; 1330 and 1907 require a password change
                try {
                    // For Error.Text "1330 message" the text before the first space, "1330", is
                    // parsed. Text with no space or no number makes substring or parseInt throw,
                    // and PwdErr stays -1.
                    PwdErr=Integer.parseInt(Error.Text.substring(0, Error.Text.indexOf(' ')));
                } catch (Exception e) {}

                if( PwdErr==1907 || PwdErr==1330 ) {
                    CDlgChangeUsrPwd  DlgChangeUsrPwd
                        =new CDlgChangeUsrPwd(DlgExt.MainFrame, (PwdErr==1330)?"Passwort ändern (Ablauf)":"Passwort ändern (Vorgabe)"
                                              , Text, User, new String(Password.getPassword()));
                    DlgChangeUsrPwd.setVisible(true);
                    if( DlgChangeUsrPwd.DlgExt.CloseStatus==1 ) {
                        // After a confirmed change the new password is checked again and then goes
                        // through the same start-right rules as a first attempt.
                        if( DlgExt.MainFrame.CheckUser(User, DlgChangeUsrPwd.NewPwd, Error) ) {
                            if( DlgExt.MainFrame.IsConfiguredRight(CMainFrame.StartRight) ) {
                                if( DlgExt.MainFrame.CheckUserRight(CMainFrame.StartRight) ) {
                                    DlgExt.CloseStatus=1;
                                } else {
                                    Error.Text=Right;
                                }
                            } else {
                                DlgExt.CloseStatus=1;
                            }
                        } else {
                            Error.Text="Der Benutzer '"+Text+Erro+Error.Text+Cont;
                        }
                    }
                } else {
                    Error.Text="Der Benutzer '"+User+Erro+Error.Text+Cont;
                }
            }

            // Only CloseStatus 1 counts as success; every failure branch above has left a message
            // in Error.Text.
            if( DlgExt.CloseStatus!=1 ) {
                DlgExt.MainFrame.MessageBox(Error.Text, 0);

                // Focus first goes back to the dialog and then to the password field, which is
                // cleared, so the user can retype the password after the message box closes.
                requestFocus();
                Password.requestFocus();
                Password.setText("");

                return;
            } else {
                // The stored name is the typed text, not the domain-prefixed name that was
                // checked.
                ValidUser=Text;
            }
        }
        this.dispose();
    }
}
