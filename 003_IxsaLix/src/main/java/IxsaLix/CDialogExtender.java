/*
 * Gives a Swing dialog the module's common setup: a scaled window icon, a fixed size, dispose on
 * close, and a listener that resets CloseStatus when the window is closed. A dialog builds its
 * content and then calls CenterParent. CenterParent runs DoPack to scale and pack the content
 * pane, then centres the dialog on the container's top-level frame.
 */
package IxsaLix;

import ValdeTo.CUIScaler;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;

public class CDialogExtender
{
	private JDialog Dialog = null;
	private Component Parent = null;

	public CIxsaLix IxsaLix = null;
	protected CUIScaler UIScaler = null;

	/**
	 * Reset to 0 whenever the user closes the window through its frame.
	 */
	public int CloseStatus = 0;


	//*********************************************************************************
	public CDialogExtender(CIxsaLix ixsaLix, JDialog dialog, String iconName)
	{
		IxsaLix = ixsaLix;
		// ixsaLix must be non-null even when dialog is null, because it is dereferenced here
		// before the null check.
		UIScaler = ixsaLix.GetMod().getUIScaler();
		Dialog = dialog;

		if (Dialog != null) {
			if ((iconName != null) && (iconName.length() > 0)) {
				// The icon name is resolved relative to this class's package, and the image is
				// scaled before it becomes the window icon.
				Dialog.setIconImage(UIScaler.GetScaledIcon(new ImageIcon(getClass().getResource(iconName))).getImage());
			}

			Dialog.setResizable(false);
			Dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			Dialog.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					CloseStatus = 0;
				}
			});
		}
	}  // CDialogExtender


	//*********************************************************************************
	protected Font ScaleFont(Font orgFont)
	{
		return UIScaler.ScaleFont(orgFont);
	}  // ScaleFont


	//*********************************************************************************
	protected void CenterParent()
	{
		try {
			// Packing first gives the dialog its final size, which setLocationRelativeTo needs in
			// order to centre it.
			DoPack();

			Dialog.setLocationRelativeTo(IxsaLix.GetMod().getToplevelFrame());
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}  // CenterParent


	//*********************************************************************************
	protected void DoPack()
	{
		try {
			// Scaling runs before pack so that pack measures the scaled fonts and sizes; otherwise
			// the window would fit the unscaled content.
			UIScaler.ScaleContent((JComponent)Dialog.getContentPane(), null);

			Dialog.pack();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}  // DoPack


}  // class CDialogExtender
