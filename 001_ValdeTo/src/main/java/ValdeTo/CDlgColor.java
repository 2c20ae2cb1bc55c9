package ValdeTo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.colorchooser.AbstractColorChooserPanel;

//----------------------------------------------------------------------------------
/**
 * Interface-Fassade für JColorChooser:
 * <br>- Instanziert den JColorChooser<br>
 * - Entfernt alle Panels außer dem RGB-Panel
 * - Synchronisiert die Farbauswahl
 */
public class CDlgColor extends JDialog
{
	// Attribute =======================================================================
	private CMainFrame MainFrame = null;
	/**
	 * ColorDialog is the window actually shown. This JDialog only wraps it, and setVisible
	 * forwards to it.
	 */
	private JDialog ColorDialog = null;
	protected JColorChooser ColorChooser = null;

	// Methoden ========================================================================
	//------------------------------------------------------------------------------
	/**
	 * Konstruktor
	 * Create a color dialog showing only the RGB panel, preset with the
	 * current selection color. On OK the selection color is stored and the
	 * view is updated.
	 * @param MainFrame CMainFrame
	 */
	public CDlgColor(CMainFrame MainFrame)
	{
		try
		{
			this.MainFrame = MainFrame;

			// Full color RGB dialog =======================================
			ColorChooser = new JColorChooser(MainFrame.MainExtension.SelectColor);

			// Suche im ColorChooser alle Panels ab...
			AbstractColorChooserPanel[] Panels = ColorChooser.getChooserPanels();
			// Only panels whose display name is exactly "RGB" survive. If none matches, the
			// chooser is left without panels.
			for (AbstractColorChooserPanel Panel : Panels)
				// ... und entferne alle, die nicht "RGB" heißen
				if (!Panel.getDisplayName().equals("RGB"))
					ColorChooser.removeChooserPanel(Panel);

			// Anonymer OK-Handler
			ActionListener okListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					// Runs on OK only. Cancel passes no listener, so SelectColor is left
					// unchanged.
					MainFrame.MainExtension.SelectColor = ColorChooser.getColor();
					MainFrame.UpdateView();
				}
			};

			// Erzeuge den Dialog
			ColorDialog = ColorChooser.createDialog(MainFrame.GetToplevelFrame(),
				"Selektionsfarbe einstellen", true, ColorChooser, okListener, null);

			// The extender is attached to the created chooser dialog, not to this wrapper.
			CDialogExtender DlgExt = new CDialogExtender(MainFrame, ColorDialog, "res_color.gif");
			DlgExt.CenterParent();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * SetVisible.
	 *
	 * @param Visible a boolean.
	 */
	public void setVisible(boolean Visible)
	{
		// The chooser dialog is modal, so showing it blocks until it is closed.
		ColorDialog.setVisible(Visible);
	}
}
