/*
 * Modal dialog that collects the old password and a new password typed twice for a fixed user,
 * then asks the main frame to change it. The constructor stores the initial values and jbInit
 * builds the layout and wires the listeners. Key listeners send Enter and Escape to OnKey, and the
 * keyReleased handlers on the two new-password fields enable OK only when both match. Close(true)
 * tries the change: on success it sets CloseStatus to 1 and NewPwd and disposes, otherwise it
 * shows the error and keeps the dialog open for another try.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

//----------------------------------------------------------------------------------
/**
 * Modal dialog to change user password.
 */
public class CDlgChangeUsrPwd extends JDialog
{
	/**
	 * Holds the main frame used for ChangePwd and MessageBox, plus the CloseStatus that Close sets
	 * to 1 only after a successful change.
	 */
	protected CDialogExtender DlgExt = null;
	protected JPanel MainPanel = null;
	/**
	 * UsrIni and PwdIni are never null after the constructor, because null arguments become empty
	 * strings, so jbInit can call length() on them.
	 */
	public String UsrIni = null;
	public String PwdIni = null;
	/**
	 * Logon user passed to ChangePwd; it can differ from the name shown in the field, which comes
	 * from UsrIni.
	 */
	public String User = null;
	/**
	 * Stays null unless a change succeeded, so a caller can read it after the dialog closes to
	 * tell success from cancel.
	 */
	public String NewPwd = null;
	private JTextField Usrname = null;
	private JPasswordField OrgPwd = null;
	private JPasswordField Password = null;
	private JPasswordField Confirm = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;
	private JLabel PASS_Icon = null;
	private JLabel lblMsg1 = null;
	private JLabel lblMsg2 = null;
	private JLabel lblText1 = null;
	private JLabel lblText2 = null;
	private JLabel lblUsr = null;
	private JLabel lblOrg = null;
	private JLabel lblPwd = null;
	private JLabel lblCnf = null;

	//------------------------------------------------------------------------------
	/**
	 * Konstruktor
	 * Create a new password change dialog.
	 * @param   MainFrame   Parent main frame
	 * @param   Title       Title of dialog
	 * @param   ShowUser    Initialized user name
	 * @param   LogonUser   Current user for password validation
	 * @param   Pwd         Initial old password
	 */
	public CDlgChangeUsrPwd(CMainFrame MainFrame, String Title, String ShowUser, String LogonUser, String Pwd)
	{
		// Modal, so showing the dialog blocks the caller until dispose runs in Close.
		super(MainFrame.GetToplevelFrame(), Title, true);
		try
		{
			User = LogonUser;
			UsrIni = (ShowUser == null) ? "" : ShowUser;
			PwdIni = (Pwd == null) ? "" : Pwd;
			DlgExt = new CDialogExtender(MainFrame, this, "res_user.gif" );
			// Must run after UsrIni and PwdIni are set, since it fills the fields from them and
			// checks their lengths to choose the first focus.
			jbInit();
		}
		catch(Throwable ex)
		{
			// Any failure while building the dialog is only printed; the object is still created,
			// possibly with fields left null.
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception
	{
		this.setSize(new Dimension(400, 300));

		PASS_Icon = new JLabel(new ImageIcon(getClass().getResource("res_pass.gif")));
		btnOK = new JButton("OK");
		btnOK.setPreferredSize(new Dimension(90, 28));
		// OK starts disabled; only the keyReleased handlers on Password and Confirm enable it.
		btnOK.setEnabled(false);
		btnCancel = new JButton("Abbruch");
		btnCancel.setPreferredSize(new Dimension(90, 28));
		lblMsg1 = new JLabel("Sie müssen Ihr Passwort ändern, um sich anmelden zu können.");
		lblMsg1.setForeground(Color.black);
		lblMsg2 = new JLabel("Geben Sie dazu Ihren Benutzernamen und das alte Passwort,");
		lblMsg2.setForeground(Color.black);
		lblText1 = new JLabel("ein gültiges neues Passwort und");
		lblText1.setForeground(Color.black);
		lblText2 = new JLabel("schließlich dessen Bestätigung ein.");
		lblText2.setForeground(Color.black);
		lblUsr = new JLabel("Benutzer:");
		lblUsr.setForeground(Color.black);
		lblOrg = new JLabel("Altes Passwort:");
		lblOrg.setForeground(Color.black);
		lblPwd = new JLabel("Neues Passwort:");
		lblPwd.setForeground(Color.black);
		lblCnf = new JLabel("Bestätigung:");
		lblCnf.setForeground(Color.black);
		Usrname = new JTextField(UsrIni);
		// Disabled, so the shown user name cannot be edited here.
		Usrname.setEnabled(false);
		Usrname.setPreferredSize(new Dimension(204, 20));
		OrgPwd = new JPasswordField(PwdIni);
		OrgPwd.setPreferredSize(new Dimension(204, 20));
		Password = new JPasswordField();
		Password.setPreferredSize(new Dimension(204, 20));
		Confirm = new JPasswordField();
		Confirm.setPreferredSize(new Dimension(204, 20));
		MainPanel = new JPanel();
		MainPanel.setLayout(new GridBagLayout());
		this.getContentPane().add(MainPanel);
		MainPanel.add(Usrname, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 0, 0, 0), 0, 0));
		MainPanel.add(OrgPwd, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 0, 0, 0), 0, 0));
		MainPanel.add(Password, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 0, 0, 0), 0, 0));
		MainPanel.add(Confirm, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 0, 0, 0), 0, 0));
		MainPanel.add(btnOK, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 0, 14, 0), 0, 0));
		// Shares cell (1,8) with OK; the left inset of 112 pushes Cancel past the 90-pixel OK
		// button, leaving a 22-pixel gap.
		MainPanel.add(btnCancel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 112, 14, 14), 0, 0));
		MainPanel.add(lblMsg1,  new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 10), 0, 0));
		MainPanel.add(lblMsg2,  new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 0, 0), 0, 0));
		// The icon spans five rows (2 to 6) in column 0, to the left of the text and input fields.
		MainPanel.add(PASS_Icon, new GridBagConstraints(0, 2, 1, 5, 0.0, 0.0 ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 10, 0, 10), 0, 0));
		MainPanel.add(lblText1, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 10), 0, 0));
		MainPanel.add(lblText2,  new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		MainPanel.add(lblUsr, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(16, 10, 0, 8), 0, 0));
		MainPanel.add(lblOrg, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 10, 0, 8), 0, 0));
		MainPanel.add(lblPwd, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(16, 10, 0, 8), 0, 0));
		MainPanel.add(lblCnf, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 10, 0, 8), 0, 0));
		DlgExt.CenterParent();

		// User and old password known: start with the new password field
		if ((UsrIni.length() > 0) && (PwdIni.length() > 0))
		{
			// When both user and old password are preset, focus goes straight to the new password;
			// invokeLater queues the request so it runs after the current event processing instead
			// of during construction.
			SwingUtilities.invokeLater( new Runnable()
				{
					public void run ()
					{
						Password.requestFocus();
					}
				});
		}

		Usrname.addKeyListener(new java.awt.event.KeyAdapter()
			{
				public void keyTyped(KeyEvent e)
				{
					OnKey(e);
				}
			});

		Usrname.addFocusListener(new java.awt.event.FocusAdapter()
			{
				public void focusGained(FocusEvent e)
				{
					Usrname.selectAll();
				}
			});

		OrgPwd.addKeyListener(new java.awt.event.KeyAdapter()
			{
				public void keyTyped(KeyEvent e)
				{
					OnKey(e);
				}
			});

		OrgPwd.addFocusListener(new java.awt.event.FocusAdapter()
			{
				public void focusGained(FocusEvent e)
				{
					OrgPwd.selectAll();
				}
			});

		Confirm.addKeyListener(new KeyAdapter()
			{
				public void keyTyped(KeyEvent e)
				{
					OnKey(e);
				}

				public void keyReleased(KeyEvent e)
				{
					String CnfStr = new String(Confirm.getPassword());
					String PwdStr = new String(Password.getPassword());

					// OK is enabled only when Confirm is non-empty and equal to Password; for
					// example, Password "abc" with Confirm "ab" keeps OK disabled, and typing the
					// final "c" enables it.
					btnOK.setEnabled((CnfStr.length() > 0) &&
						(CnfStr.compareTo(PwdStr) == 0));

					CnfStr = null;
					PwdStr = null;
				}
			});

		Confirm.addFocusListener(new java.awt.event.FocusAdapter()
			{
				public void focusGained(FocusEvent e)
				{
					Confirm.selectAll();
				}
			});

		Password.addKeyListener(new java.awt.event.KeyAdapter()
			{
				public void keyTyped(KeyEvent e)
				{
					OnKey(e);
				}

				public void keyReleased(KeyEvent e)
				{
					String CnfStr = new String(Confirm.getPassword());
					String PwdStr = new String(Password.getPassword());

					// Same check seen from Password, so editing Password after Confirm also
					// re-evaluates OK, e.g. changing Password to "abd" disables it again.
					btnOK.setEnabled((PwdStr.length() > 0) &&
						(PwdStr.compareTo(CnfStr) == 0));

					CnfStr = null;
					PwdStr = null;
				}
			});

		Password.addFocusListener(new java.awt.event.FocusAdapter()
			{
				public void focusGained(FocusEvent e)
				{
					Password.selectAll();
				}
			});

		btnOK.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OnOK(e);
				}
			});

		btnOK.addKeyListener(new java.awt.event.KeyAdapter()
			{
				public void keyTyped(KeyEvent e)
				{
					OnKey(e);
				}
			});

		btnCancel.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OnCancel(e);
				}
			});

		btnCancel.addKeyListener(new java.awt.event.KeyAdapter()
			{
				public void keyTyped(KeyEvent e)
				{
					OnKey(e);
				}
			});
	}

	//------------------------------------------------------------------------------
	/**
	 * OK button handler
	 * @param e ActionEvent
	 */
	void OnOK(ActionEvent e)
	{
		Close(true);
	}

	//------------------------------------------------------------------------------
	/**
	 * Cancel button handler
	 * @param e ActionEvent
	 */
	void OnCancel(ActionEvent e)
	{
		Close(false);
	}

	//------------------------------------------------------------------------------
	/**
	 * Key handler for ESC and Return
	 * @param e KeyEvent
	 */
	void OnKey(KeyEvent e)
	{
		// Character 27 is Escape, which closes without changing anything.
		if (e.getKeyChar() == 27)  // ESC
		{
			Close(false);
		}

		// Character 10 is the newline typed by Enter; it acts like OK only while the OK button is
		// enabled.
		if (e.getKeyChar() == 10)  // Return
		{
			if (btnOK.isEnabled())
			{
				Close(true);
			}
			else
			{
				// Enter with empty or mismatching new passwords only beeps and leaves the dialog
				// open.
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	//------------------------------------------------------------------------------
	/**
	 * Changes the password on OK and closes the dialog on success or cancel
	 * @param OK boolean
	 */
	private void Close(boolean OK)
	{
		if (true == OK)
		{
			// Default error text, shown when ChangePwd returns false; the box is passed to
			// ChangePwd, and its Text is what gets displayed.
			CStringBox Error = new CStringBox("Unbekannter Passwort-Fehler!\n" +
				"Setzen Sie sich mit dem Kundendienst in Verbindung.");

			String Org = new String(OrgPwd.getPassword());
			String Pwd = new String(Password.getPassword());
			// Sends the logon user from the constructor, not the shown name, with the old and the
			// new password.
			if (DlgExt.MainFrame.ChangePwd(User, Org, Pwd, Error))
			{
				DlgExt.CloseStatus = 1;
				NewPwd = Pwd;

				DlgExt.MainFrame.MessageBox("Ihr Passwort wurde erfolgreich geändert.", 1);
			}

			Pwd = null;
			Org = null;

			// Failure path: the message is shown and the dialog stays open, with both new-password
			// fields cleared and OK disabled again, matching its state for empty fields.
			if (DlgExt.CloseStatus != 1)
			{
				DlgExt.MainFrame.MessageBox(Error.Text, 0);
				// Focuses the dialog first, then the new-password field, so the user can retype at
				// once.
				requestFocus();
				Password.requestFocus();
				Password.setText("");
				Confirm.setText("");
				btnOK.setEnabled(false);
				return;
			}
		}
		// Reached on cancel, Escape, or a successful change; a failed change has already returned
		// above.
		dispose();
	}
}
