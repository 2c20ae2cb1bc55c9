/*
 * Shows a modal dialog with a text message in a single tab, a "don't show again" checkbox and an
 * OK button. A key dispatcher registered with the focus manager closes it on Enter (as OK) or
 * Escape (as cancel), and dispose unregisters it. After the dialog closes, the caller reads
 * CloseStatus on the extender and IsHideChecked.
 */
package ValdeTo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class CDlgNotify extends JDialog
{
protected CDialogExtender DlgExt=null;
protected JPanel MainPanel=null;
protected JTabbedPane TabbedPane=null;
protected JPanel TabPanel=null;
protected JScrollPane TablePane=null;
protected JTextArea TextView=null;
protected JCheckBox HideCheck=null;
protected String Text="";
private JButton btnOK=null;
private KeyEventDispatcher KeyDispatcher=null;

public CDlgNotify(CMainFrame MainFrame, String Title, String Text)
{
super(MainFrame.GetToplevelFrame(), Title, true);

 try
	{
	DlgExt=new CDialogExtender(MainFrame, this, "res_ris.gif");
	this.Text=Text;
	jbInit();
	}
 
 catch(Throwable ex)
	{
	ex.printStackTrace();
	}
}

void jbInit() throws Exception
	{
	setSize(new Dimension(480, 280));
	setResizable(true);

	TabbedPane=new JTabbedPane();
	TabbedPane.setPreferredSize(new Dimension(460, 180));

	TabPanel=new JPanel(new BorderLayout());

	TextView=new JTextArea();
	TablePane=new JScrollPane(TextView);
	TablePane.setMinimumSize(new Dimension(460, 160));
	TabPanel.add(TablePane, BorderLayout.CENTER);

	TabbedPane.addTab("Benachrichtigung", TabPanel);
	// A null Text leaves the text area empty.
	if(Text!=null) TextView.setText(Text);

	HideCheck=new JCheckBox("Diesen Text nicht mehr anzeigen.");
	btnOK=new JButton("OK");
	btnOK.setPreferredSize(new Dimension(90, 28));

  	MainPanel=new JPanel();
  	MainPanel.setLayout(new GridBagLayout());

  	MainPanel.add(TabbedPane, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.NORTH,
		GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));

  	MainPanel.add(HideCheck, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
		GridBagConstraints.NONE, new Insets(12, 20, 5, 0), 0, 0));

  	MainPanel.add(btnOK, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
		GridBagConstraints.NONE, new Insets(8, 10, 10, 30), 0, 0));

	getContentPane().add(MainPanel);
	DlgExt.CenterParent();

	// Closes on a typed Escape character while the tab pane has focus. The global dispatcher also
	// handles Escape on key press.
	TabbedPane.addKeyListener(
		new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if(e.getKeyChar()==KeyEvent.VK_ESCAPE) Close(false);
				}
			});

	btnOK.addActionListener(
		new ActionListener()
			{
			public void actionPerformed(ActionEvent e) { Close(true); }
			});

	KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
		KeyDispatcher=new KeyEventDispatcher()
			{
			public boolean dispatchKeyEvent(KeyEvent e)
				{ return(OnKeyEvent(e)); }
			});
	}

public boolean IsHideChecked()
{
// HideCheck stays null if building the dialog failed in the constructor, and it then reports
// false.
if(HideCheck!=null)
	return(HideCheck.isSelected());

return(false);
}

boolean OnKeyEvent(KeyEvent e)
{
if(e.getID()==KeyEvent.KEY_PRESSED)
	{
	switch(e.getKeyCode())
		{
		// Enter closes the dialog even while the text area has focus, so the message can't receive
		// line breaks.
		case KeyEvent.VK_ENTER:
			Close(true);
			break;

		case KeyEvent.VK_ESCAPE:
			Close(false);
			break;
		}
	}

// Always returns false, so the keys also reach the focused component.
return(false);
}

private void Close(boolean ok)
{
// Only OK or Enter sets CloseStatus to 1; Escape leaves it unchanged.
if(ok) DlgExt.CloseStatus=1;
dispose();
}

// Also reached by the window's close button, which disposes without Close().
public void dispose()
{
// Removes the application-wide dispatcher so it stops reacting to keys after the dialog is gone.
KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
super.dispose();
}
}
