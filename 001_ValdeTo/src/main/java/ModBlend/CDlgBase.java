package ModBlend;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import ValdeTo.CMainInterface;
import ValdeTo.IModuleContainer;

/**
 * Gemeinsamer Rahmen der modalen Blend-Dialoge: Inhalt, OK/Abbrechen und Schließstatus
 * (IDOK = 1, sonst IDCANCEL).
 */
abstract class CDlgBase extends JDialog
{
	protected int CloseStatus = IModuleContainer.IDCANCEL;

	protected CDlgBase(CMainInterface Main, String Title)
	{
		super(Main.getToplevelFrame(), Title, true);
	}

	// Inhalt und Knöpfe einsetzen; ohne Cancel nur ein Schließen-Knopf
	protected void Build(JComponent Content, boolean Cancel)
	{
		JPanel Buttons = new JPanel();
		JButton Ok = new JButton(Cancel ? "OK" : "Schließen");
		Ok.addActionListener(e -> { if (OnOk()) { CloseStatus = IModuleContainer.IDOK; dispose(); } });
		Buttons.add(Ok);
		if (Cancel)
		{
			JButton Abort = new JButton("Abbrechen");
			Abort.addActionListener(e -> { CloseStatus = IModuleContainer.IDCANCEL; dispose(); });
			Buttons.add(Abort);
		}
		getContentPane().add(Content, BorderLayout.CENTER);
		getContentPane().add(Buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(Ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(getOwner());
	}

	// Eingaben prüfen und übernehmen; false lässt den Dialog offen
	protected boolean OnOk()
	{
		return true;
	}

	public int GetCloseStatus()
	{
		return CloseStatus;
	}
}
