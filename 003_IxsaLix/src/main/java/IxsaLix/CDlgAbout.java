/*
 * Builds and shows a modal information dialog for the module: a logo, a block of fixed contact and
 * version labels on a GridBagLayout, a clickable web address that opens the system browser through
 * CIxsaLix.ShowUrl, and an OK button. The constructor hands the dialog to a CDialogExtender for
 * icon and window setup, and jbInit then builds the content and centres it. While the dialog
 * exists, a global key dispatcher closes it on Enter or Escape. Each close path shown here ends in
 * dispose, which unregisters that dispatcher.
 */
package IxsaLix;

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

public class CDlgAbout extends JDialog
{
	/**
	 * Created before jbInit runs, because jbInit uses it for font scaling and centring.
	 */
	protected CDialogExtender DlgExt = null;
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
	 * Kept so that dispose can unregister exactly the dispatcher this dialog added.
	 */
	private KeyEventDispatcher KeyDispatcher = null;
	
	
	//*********************************************************************************
	public CDlgAbout(CIxsaLix ixsaLix, String title)
	{
		// The dialog is modal and owned by the container's top-level frame, so setVisible(true)
		// blocks the caller until the dialog is disposed.
		super(ixsaLix.GetMod().getToplevelFrame() , title, true);

		try {
			DlgExt = new CDialogExtender(ixsaLix, this, "res_berg.gif");
			jbInit();
		}
		catch (Throwable ex) {
			// A failure while building is only printed, so the dialog may then be shown partly
			// built.
			ex.printStackTrace();
		}
	}  // CDlgAbout
	
	
	//*********************************************************************************
	void jbInit() throws Exception
	{
		// This size is provisional: CenterParent later packs the dialog, which resizes it to the
		// layout's preferred size.
		setSize(new Dimension(550, 385));

		// MainPanel Elements
		GUC_Logo = new JLabel(new ImageIcon(this.getClass().getResource("res_guc_logo.gif")));
		btnOK = new JButton("OK");
		btnOK.setPreferredSize(new Dimension(90, 28));

		WebUrl = new JTextPane();
		WebUrl.setOpaque(false);
		WebUrl.setEditable(false);
		WebUrl.setFont(DlgExt.ScaleFont(new Font("Dialog", Font.BOLD, 12)));
		WebUrl.setForeground(Color.blue);
		WebUrl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The address goes in as underlined styled text in a read-only, transparent pane, so it
		// looks like a link; the mouse listener below handles clicks.
		SimpleAttributeSet SimpleSet =  new SimpleAttributeSet();
		StyleConstants.setUnderline(SimpleSet, true);
		StyledDocument StyleDoc = WebUrl.getStyledDocument();
		StyleDoc.insertString(0, "www.vendor.example", SimpleSet);

		lblText1 = new JLabel("Programmentwicklung und Support:");
		lblText1.setForeground(Color.black);
		lblText2 = new JLabel("Musterfirma AG");
		lblText2.setFont(DlgExt.ScaleFont(new Font("Serif", Font.BOLD, 28)));
		lblText2.setForeground(Color.black);
		lblText3 = new JLabel("Beispielunternehmen Kartografie");
		lblText3.setForeground(Color.black);
		lblText4 = new JLabel("Musterstra\u00dfe 1");
		lblText4.setForeground(Color.black);
		lblText5 = new JLabel("D - 12345 Musterstadt");
		lblText5.setForeground(Color.black);
		lblText6 = new JLabel("Tel:  000 / 0000000");
		lblText6.setForeground(Color.black);
		lblText7 = new JLabel("Web:");
		lblText7.setForeground(Color.black);
		lblText8 = new JLabel("e-mail:  support@vendor.example");
		lblText8.setForeground(Color.black);
		lblText9 = new JLabel("Bergbau");
		lblText9.setFont(DlgExt.ScaleFont(new Font("Serif", Font.BOLD, 22)));
		lblText9.setForeground(Color.black);
		lblText10 = new JLabel("Version 2.0");
		lblText10.setForeground(Color.black);
		lblText11 = new JLabel("Fachliche Betreuung:");
		lblText11.setForeground(Color.black);
		lblText11.setHorizontalAlignment(SwingConstants.LEFT);
		lblText12 = new JLabel("Max Mustermann");
		lblText12.setForeground(Color.black);
		lblText13 = new JLabel("Entwicklung und technische Leitung:");
		lblText13.setForeground(Color.black);
		lblText14 = new JLabel("Erika Musterfrau");
		lblText14.setForeground(Color.black);

		MainPanel = new JPanel();
		MainPanel.setLayout(new GridBagLayout());
		this.getContentPane().add(MainPanel);

		// Grid plan: the logo occupies column 0 over rows 0 to 8, the text labels fill columns 1
		// and 2, and the OK button spans all three columns in row 12.
		MainPanel.add(btnOK, new
				GridBagConstraints(0, 12, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 14, 0, 14, 0), 0, 0));
		MainPanel.add(GUC_Logo, new
				GridBagConstraints(0, 0, 1, 9, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));

		MainPanel.add(lblText1, new
				GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
		MainPanel.add(lblText2, new
				GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,	GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 6, 10, 0, 0), 0, 0));
		MainPanel.add(lblText3, new
				GridBagConstraints(1, 2, 2, 1, 0.0, 0.0,	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 10, 0, 10), 0, 0));
		MainPanel.add(lblText4, new
				GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(14, 10, 0, 0), 0, 0));
		MainPanel.add(lblText5, new
				GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 2, 10, 0, 0), 0, 0));
		MainPanel.add(lblText6, new
				GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 2, 10, 0, 0), 0, 0));
		MainPanel.add(lblText7, new
				GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
		// Shares cell (1,6) with the "Web:" label. The 44-pixel left inset pushes it to the right
		// of that label, the -1 top inset raises it by one pixel, and ipadx 75 widens it to fit
		// the address.
		MainPanel.add(WebUrl, new
				GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(-1, 44, 0, 0), 75, 0));
		MainPanel.add(lblText8, new
				GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(-1, 10, 14, 0), 0, 0));

		// Rows 8 to 10 hold label pairs: the left item is right-aligned with a 66-pixel right
		// inset, and the right item's -42 left inset pulls it back toward the left one.
		MainPanel.add(lblText9,  new
				GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,	GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 66), 0, 0));
		MainPanel.add(lblText10, new
				GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,	GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, -42, 9, 0), 0, 0));

		MainPanel.add(lblText11, new
				GridBagConstraints(0, 9, 2, 1, 0.0, 0.0,	GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 0, 66), 0, 0));
		MainPanel.add(lblText12, new
				GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,	GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, -42, 0, 0), 0, 0));

		MainPanel.add(lblText13, new
				GridBagConstraints(0, 10, 2, 1, 0.0, 0.0,	GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 0, 66), 0, 0));
		MainPanel.add(lblText14, new
				GridBagConstraints(2, 10, 1, 1, 0.0, 0.0,	GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, -42, 0, 0), 0, 0));

		// Must run after every component is added, because it scales and packs the content pane
		// before centring.
		DlgExt.CenterParent();

		// Create a key event dispatcher
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher = new KeyEventDispatcher()
		{
			public boolean dispatchKeyEvent(KeyEvent e)
			{
				return OnKeyEvent(e);
			}
		});

		WebUrl.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				DlgExt.IxsaLix.ShowUrl("http://www.vendor.example");
			}
		});

		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Close(true);
			}
		});
	}  // jbInit


	//*********************************************************************************
	boolean OnKeyEvent(KeyEvent e)
	{
		// Only KEY_PRESSED is handled, so the matching KEY_TYPED and KEY_RELEASED events do not
		// trigger a second close.
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					Close(true);
					break;
				case KeyEvent.VK_ESCAPE:
					Close(false);
					break;
			}
		}

		// Returning false lets the focus manager keep dispatching the event, so other components
		// still receive the key.
		return false;
	}  // OnKeyEvent


	//*********************************************************************************
	private void Close(boolean ok)
	{
		// Routed through dispose so that the key dispatcher is removed as well.
		dispose();
	}  // Close


	//*********************************************************************************
	// Also reached by the window's close button, which disposes without Close().
	public void dispose()
	{
		// Removing the dispatcher stops it from reacting to keys after the dialog is gone, and
		// stops the focus manager from keeping this dialog reachable through it.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
		super.dispose();
	}  // dispose


}  // class CDlgAbout
