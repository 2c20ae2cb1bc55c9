/*
 * Modal dialog that asks for a new password twice and hands it to the main frame for the current
 * user. OK is enabled only while both fields hold the same non-empty text. On OK, ChangePwd is
 * called with the stored username and old password. After a success the login is checked again
 * with the new password, and CrashStatus is set if that check fails. After a failure the error is
 * shown, both fields are cleared and the dialog stays open. Escape and Enter reach OnKey from both
 * fields and both buttons.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

// CDlgChangePwd - Dialog mit Übernahme des geänderten Passworts
public class CDlgChangePwd extends JDialog
{
	/**
	 * Set to true only when the password change succeeded but the following CheckUser with the new
	 * password failed; callers can read it after the dialog has closed.
	 */
	public boolean CrashStatus = false;

// CTor
	public CDlgChangePwd(CMainFrame MainFrame, String Title)
	{
		super(MainFrame.GetToplevelFrame(), Title, true);
		try {
			DlgExt = new CDialogExtender(MainFrame,this,"res_user.gif");
			jbInit();
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

// GUI-Element
	protected CDialogExtender DlgExt = null;
	protected JPanel MainPanel = null;
	private JPasswordField Password = null;
	private JPasswordField Confirm = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;
	private JLabel PASS_Icon = null;
	private JLabel lblText1 = null;
	private JLabel lblText2 = null;
	private JLabel lblPwd = null;
	private JLabel lblCnf = null;

// jbInit
	void jbInit() throws Exception {
// Basisdialog
		this.setSize(new Dimension(320,190));

// Icon
		PASS_Icon = new JLabel(new ImageIcon(getClass().getResource("res_pass.gif")));

// Button(s)
		// Button OK
		btnOK = new JButton("OK");
		btnOK.setPreferredSize(new Dimension(90,28));
		// Starts disabled; only the key listeners on the two fields enable it, once the entries
		// match.
		btnOK.setEnabled(false);

		// Button Cancel
		btnCancel = new JButton("Abbruch");
		btnCancel.setPreferredSize(new Dimension(90,28));
// Eigenschaft(en)
		Password = new JPasswordField();
		Password.setPreferredSize(new Dimension(160,20));

		Confirm = new JPasswordField();
		Confirm.setPreferredSize(new Dimension(160,20));

// Text(e)
		lblText1 = new JLabel("Geben Sie ein neues Passwort");
		lblText1.setForeground(Color.black);

		lblText2 = new JLabel("und dessen Bestätigung ein.");
		lblText2.setForeground(Color.black);

		lblPwd = new JLabel("Passwort:");
		lblPwd.setForeground(Color.black);

		lblCnf = new JLabel("Bestätigung:");
		lblCnf.setForeground(Color.black);

// Main-Panel
		MainPanel = new JPanel();
		MainPanel.setLayout(new GridBagLayout());
		this.getContentPane().add(MainPanel);

// Komponenten
		MainPanel.add(Password,    new GridBagConstraints(1,2,1,1,0,0,GridBagConstraints.WEST,     GridBagConstraints.NONE,new Insets(16,0,0,0),0,0));
		MainPanel.add(Confirm,     new GridBagConstraints(1,3,1,1,0,0,GridBagConstraints.WEST,     GridBagConstraints.NONE,new Insets(8,0,0,0),0,0));
		MainPanel.add(btnOK,       new GridBagConstraints(1,4,1,1,0,0,GridBagConstraints.WEST,     GridBagConstraints.NONE,new Insets(16,0,14,0),0,0));
		// Both buttons share grid cell (1,4); Cancel is anchored east with a left inset of 102, so
		// it sits beside the 90-pixel-wide OK button instead of over it.
		MainPanel.add(btnCancel,   new GridBagConstraints(1,4,1,1,0,0,GridBagConstraints.EAST,     GridBagConstraints.NONE,new Insets(16,102,14,14),0,0));
		MainPanel.add(PASS_Icon,   new GridBagConstraints(0,0,1,5,0,0,GridBagConstraints.NORTH,    GridBagConstraints.NONE,new Insets(12,10,0,10),0,0));
		MainPanel.add(lblText1,    new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.WEST,     GridBagConstraints.NONE,new Insets(10,0,0,10),0,0));
		MainPanel.add(lblText2,    new GridBagConstraints(1,1,1,1,0,0,GridBagConstraints.WEST,     GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		MainPanel.add(lblPwd,      new GridBagConstraints(0,2,1,1,0,0,GridBagConstraints.EAST,     GridBagConstraints.NONE,new Insets(16,10,0,8),0,0));
		MainPanel.add(lblCnf,      new GridBagConstraints(0,3,1,1,0,0,GridBagConstraints.EAST,     GridBagConstraints.NONE,new Insets(8,10,0,8),0,0));

// Dialog auf Parent
		DlgExt.CenterParent();

// Listener
		// KeyListener Confirm
		Confirm.addKeyListener(new KeyAdapter() {
			// Escape and Enter arrive as typed characters, so they are handled here, while the
			// match check runs on release after the field already holds the new text.
			public void keyTyped(KeyEvent e) {
				OnKey(e);
			}
			public void keyReleased(KeyEvent e) {
				String CnfStr = new String(Confirm.getPassword());
				String PwdStr = new String(Password.getPassword());

				// Example: Password "abc" with Confirm "ab" disables OK, Confirm "abc" enables it,
				// and two empty fields keep it disabled.
				btnOK.setEnabled((CnfStr.length() > 0)&&(CnfStr.compareTo(PwdStr) == 0));
				CnfStr = null;
				PwdStr = null;
			}
		} );

		// KeyListener Password
		Password.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				OnKey(e);
			}
			public void keyReleased(KeyEvent e) {
				String CnfStr = new String(Confirm.getPassword());
				String PwdStr = new String(Password.getPassword());

				btnOK.setEnabled((PwdStr.length() > 0)&&(PwdStr.compareTo(CnfStr) == 0));
				CnfStr = null;
				PwdStr = null;
			}
		} );

		// ActionListener OK
		btnOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnOK(e);
			}
		});

		// KeyListener OK
		btnOK.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				OnKey(e);
			}
		});

		// ActionListener Cancel
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnCancel(e);
			}
		});

		// KeyListener Cancel
		btnCancel.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				OnKey(e);
			}
		});
	}

// Event-Handler
	void OnOK(ActionEvent e)	{ Close(true);  }
	void OnCancel(ActionEvent e){ Close(false); }

	/**
	 * Escape always closes without a change; Enter closes through the OK path only if OK is
	 * enabled and otherwise just beeps.
	 */
	void OnKey(KeyEvent e)
	{
		if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
			Close(false);
		if (e.getKeyChar() == KeyEvent.VK_ENTER) {
			if (btnOK.isEnabled())
				Close(true);
			else
				Toolkit.getDefaultToolkit().beep();
		}
	}

// Close
	private void Close(boolean OK)
	{
		if (OK) {
		// Error starts with a generic message; whatever Error.Text holds after the calls below is
		// what the user sees on failure.
		CStringBox Error = new CStringBox("Unbekannter Passwort-Fehler!\nSetzen Sie sich mit dem Kundendienst in Verbindung.");

			if (DlgExt.MainFrame.ChangePwd(DlgExt.MainFrame.GetUsername(),DlgExt.MainFrame.GetPassword(),new String(Password.getPassword()),Error)) {
				DlgExt.CloseStatus = 1; // erfolgreich geschlossen
				DlgExt.MainFrame.MessageBox("Ihr Passwort wurde erfolgreich geändert.");
				// The change has already succeeded here, so a failed re-login still closes the
				// dialog because CloseStatus is 1; only CrashStatus and the error box report it.
				if (DlgExt.MainFrame.CheckUser(DlgExt.MainFrame.GetUsername(),new String(Password.getPassword()),Error) == false) {
					CrashStatus = true;
					DlgExt.MainFrame.MessageBox(Error.Text,JOptionPane.ERROR_MESSAGE);
				}
			}

			// When CloseStatus is not 1, the method shows the error, resets both fields and OK,
			// and returns without disposing, so the user can try again.
			if (DlgExt.CloseStatus != 1) {
				DlgExt.MainFrame.MessageBox(Error.Text,JOptionPane.ERROR_MESSAGE);
				requestFocus();
				Password.requestFocus();

				Password.setText("");
				Confirm.setText("");
				btnOK.setEnabled(false);
				return;
			}
		}
		// Reached on Cancel or Escape, or after a successful change.
		this.dispose();
	}
}
