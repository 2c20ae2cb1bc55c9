package ValdeTo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

//----------------------------------------------------------------------------------
/**
 * Dialog for distance (and arc) calculation<br>
 * Implements an interface to:<br>
 *<ul>
 * <li>Constructor to initialize the dialog</li>
 * <li>Get field content</li>
 * <li>Get the close status</li>
 * <li>Shows the dialog</li>
 *</ul>
 */
public class CDlgDistArc extends JDialog implements IDlgDistArc
{
	//------------------------------------------------------------------------------
	// Interface to parent

	private IModuleContainer Container = null;
	/**
	 * CloseStatus is 1 only after OK and 0 after cancel, ESC or the window close box.
	 */
	protected int CloseStatus = 0;

	//------------------------------------------------------------------------------
	// Dialog items

	protected JPanel MainPanel = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;
	private JLabel lblPikto = null;
	private JLabel lblDist = null;
	private JLabel lblDiArc = null;
	private JTextField txtDist = null;
	private JTextField txtDiArc = null;
	/**
	 * NaN means "no value". GetDist and GetArc return NaN for fields left empty or invalid.
	 */
	private double IniA = Double.NaN;
	private double IniD = Double.NaN;
	private double Arc = Double.NaN;
	private double Dist = Double.NaN;
	private boolean ArcEnabled;
	private KeyEventDispatcher KeyDispatcher = null;

	//------------------------------------------------------------------------------
	/**
	 * Class constructor
	 * Fill dialog source object
	 * @param Container IModuleContainer - Interface object to parent container
	 * @param Title String is possible dialog title
	 * @param isArcValid boolean to enable input of arc too
	 * @param InitDist double is initial distance, used only if positive
	 * @param InitArc double is initial arc, used only if not NaN
	 **/
	public CDlgDistArc(IModuleContainer Container, String Title
		, boolean isArcValid, double InitDist, double InitArc)
	{
		super(Container.getToplevelFrame(), Title, true);

		try
		{
			this.Container = Container;
			ArcEnabled = isArcValid;

			// Only a positive distance is prefilled. Zero, negative or NaN leaves the field empty.
			if (0.0 < InitDist)
			{
				IniD = InitDist;
			}

			// Any arc except NaN is prefilled, including negative and zero.
			if (!Double.isNaN(InitArc))
			{
				IniA = InitArc;
			}

			jbInit();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	//------------------------------------------------------------------------------
	/**
	 * Construct dialog items
	 * @throws Exception
	 */
	void jbInit() throws Exception
	{
		this.setSize(new Dimension(260, 185));
		CUIScaler UIScaler = Container.getUIScaler();
		this.setIconImage(UIScaler.GetScaledIcon(new ImageIcon(getClass()
			.getResource("res_diarc.gif"))).getImage());
		this.setResizable(false);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		this.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					CloseStatus = 0;
				}

				public void windowClosed(WindowEvent e)
				{
					KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
				}
			});

		lblPikto = new JLabel(new ImageIcon(getClass().getResource("res_distarc.gif")));
		lblDist = new JLabel("Abstand [m] vom letzten Punkt:");
		lblDist.setHorizontalAlignment(SwingConstants.RIGHT);
		lblDist.setForeground(Color.black);
		lblDiArc = new JLabel("Winkel [°] im Uhrzeigersinn:");
		lblDiArc.setHorizontalAlignment(SwingConstants.RIGHT);
		lblDiArc.setForeground(Color.black);
		lblDiArc.setEnabled(ArcEnabled);
		txtDist = new JTextField();
		if (!Double.isNaN(IniD))
		{
			// Three decimals with a comma separator: 12.5 becomes "12,500". Close converts the
			// comma back before parsing.
			txtDist.setText(new DecimalFormat("#0.000").format(IniD).replace('.', ','));
		}
		txtDist.setPreferredSize(new Dimension(120, 20));
		// Caret at the end, then moved to 0, selects the whole text so the first keystroke
		// replaces it.
		txtDist.setCaretPosition(txtDist.getText().length());
		txtDist.moveCaretPosition(0);
		txtDiArc = new JTextField();
		// The arc field is only disabled here. Close still parses whatever text it holds.
		txtDiArc.setEnabled(ArcEnabled);
		if (!Double.isNaN(IniA))
		{
			txtDiArc.setText(new DecimalFormat("#0.000").format(IniA).replace('.', ','));
		}
		txtDiArc.setPreferredSize(new Dimension(120, 20));
		txtDiArc.setCaretPosition(txtDiArc.getText().length());
		txtDiArc.moveCaretPosition(0);
		btnOK = new JButton("OK");
		btnOK.setPreferredSize(new Dimension(60, 24));
		btnCancel = new JButton("Abbruch");
		btnCancel.setPreferredSize(new Dimension(90, 24));
		MainPanel = new JPanel();
		MainPanel.setLayout(new GridBagLayout());
		this.getContentPane().add(MainPanel);
		MainPanel.add(txtDist, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0));
		MainPanel.add(txtDiArc, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0));
		MainPanel.add(btnOK, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 12), 0, 0));
		MainPanel.add(btnCancel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 2), 0, 0));
		MainPanel.add(lblPikto, new GridBagConstraints(2, 1, 1, 4, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 7, 7, 10), 0, 0));
		MainPanel.add(lblDist, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 2, 0, 0), 10, 0));
		MainPanel.add(lblDiArc, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 0, 0), 10, 0));

		// Scaling comes before pack so the packed size fits the scaled content. pack replaces the
		// size set at the top.
		UIScaler.ScaleContent(getContentPane(), null);
		pack();

		// Positioned after pack so centering uses the final size.
		this.setLocationRelativeTo(Container.getToplevelFrame());

		// Only one keyboard handler for all input fields
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher
			(
				KeyDispatcher = new KeyEventDispatcher()
				{
					// This dispatcher is global and sees key events of every window. OnKeyEvent
					// ignores events while this dialog has no focus owner.
					public boolean dispatchKeyEvent(KeyEvent e)
					{
						return OnKeyEvent(e);
					}
				}
			);

		btnOK.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OnOK(e);
				}
			});
		btnCancel.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OnCancel(e);
				}
			});
	}

	/**
	 * Shows or hides the dialog.
	 * @param Visible boolean
	 */
	@Override
	public void SetVisible(boolean Visible)
	{
		setVisible(Visible);
	}

	/**
	 * GetDist.
	 *
	 * @return a double.
	 */
	@Override
	public double GetDist()
	{
		return Dist;
	}

	/**
	 * GetArc.
	 *
	 * @return a double.
	 */
	@Override
	public double GetArc()
	{
		return Arc;
	}

	/**
	 * GetCloseStatus.
	 *
	 * @return a int.
	 */
	@Override
	public int GetCloseStatus()
	{
		return CloseStatus;
	}

	/**
	 * Helper method - remove illegal characters from field
	 * @param Field JTextField
	 * @param Goodies String of allowed non-digit characters, each allowed once
	 */
	protected void CheckDigitField(JTextField Field, String Goodies)
	{
		// Each Goodies character is allowed once. Later repeats are dropped like any non-digit.
		// Position isn't checked, so "1-2" passes the "-," filter.
		String Good = "";
		String Text = Field.getText();
		char chr;
		int cix;
		boolean isOK = true;

		int len = Text.length();

		for (int idx = 0; idx < len; idx++)
		{
			chr = Text.charAt(idx);

			if ((cix = Goodies.indexOf(chr)) < 0)
			{
				if (!Character.isDigit(chr))
				{
					isOK = false;
				}
				else
				{
					Good += chr;
				}
			}
			else
			{
				// Remove the used character so a second occurrence is rejected. With "-,",
				// "-1,2,3" becomes "-1,23".
				Good += chr;
				String Temp = Goodies.substring(0, cix);
				if (Goodies.length() > cix)
				{
					Temp += Goodies.substring(cix + 1);
				}
				Goodies = Temp;
			}
		}

		// Text is rewritten only if something was dropped, so valid input keeps its caret and
		// causes no beep.
		if (!isOK)
		{
			int CPos = Field.getCaretPosition();
			Field.setText(Good);
			// The caret moves back by one for the removed character, clamped to 0..length. For
			// example, caret 5 becomes 4.
			Field.setCaretPosition(Math.max(0, Math.min(CPos - 1, Good.length())));
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * OnKeyEvent handler<br>
	 * Closes on Enter/Escape and filters the input fields.
	 * @param e KeyEvent
	 * @return always false, the event is handled further
	 */
	boolean OnKeyEvent(KeyEvent e)
	{
		Component Focused;

		// Special key mapping for <enter> and <escape>
		if ((Focused = getFocusOwner()) != null)
		{
			// Enter and Escape act on press. Filtering acts on release, after the typed character
			// is already in the field.
			if (e.getID() == KeyEvent.KEY_PRESSED)
			{
				switch (e.getKeyCode())
				{
					case KeyEvent.VK_ENTER:
						if (btnOK.isEnabled())
						{
							Close(true);
						}
						break;

					case KeyEvent.VK_ESCAPE:
						Close(false);
						break;
				}
			}

			if (e.getID() == KeyEvent.KEY_RELEASED)
			{
				if (Focused == txtDist)
				{
					// Checking for numeric only field
					CheckDigitField((JTextField)e.getComponent(), ",");
				}
				else
				{
					if (Focused == txtDiArc)
					{
						// Checking for signed numeric field
						CheckDigitField((JTextField)e.getComponent(), "-,");
					}
				}
			}
		}

		// Don't implicit handle any further
		return false;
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

	/**
	 * Cancel button handler.
	 */
	void OnCancel(ActionEvent e)
	{
		Close(false);
	}

	/**
	 * Closes the dialog and sets the results on OK.
	 * @param ok boolean
	 */
	private void Close(boolean ok)
	{
		if (ok)
		{
			double ValD = Double.NaN;
			double ValA = Double.NaN;

			try
			{
				// parseDouble needs a point, so the comma from the field is converted first.
				ValD = Double.parseDouble(txtDist.getText().replace(',', '.'));
				// disallow distance <= 0.0
				if (ValD <= 0.0)
				{
					ValD = Double.NaN;
				}
			}
			catch (Exception e)
			{
			} // text was empty or not a number

			try
			{
				// Any number is accepted for the arc, negative included. Empty or unparsable text
				// gives NaN.
				ValA = Double.parseDouble(txtDiArc.getText().replace(',', '.'));
			}
			catch (Exception e)
			{
			} // text was empty or not a number

			Dist = ValD;
			Arc = ValA;
			// OK is reported even if both values are NaN, so callers must test the values.
			CloseStatus = 1;
		}
		// Disposes on both OK and cancel, which ends the modal wait.
		dispose();
	}
}
