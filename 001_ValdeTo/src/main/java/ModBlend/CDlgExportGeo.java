/*
 * Modal dialog for choosing a file and editing a description. The "..." button opens a file
 * chooser at the typed path, OnOk insists on a file name that is not blank, and the overridden
 * dispose copies the trimmed file name back whenever the dialog closes.
 */
package ModBlend;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ValdeTo.CMainInterface;

/**
 * Exportdatei und Beschreibung wählen. FileName gilt auch nach Abbruch (Vorschlag beim nächsten
 * Mal), Description nur nach OK.
 */
public class CDlgExportGeo extends CDlgBase
{
	public String FileName;
	public String Description;
	protected JTextField FileField = new JTextField(30);
	protected JTextArea DescText = new JTextArea(5, 30);

	// Save: Dateiauswahl als Speichern-Dialog
	public CDlgExportGeo(CMainInterface Main, String Title, String Description, boolean Save, String FileName)
	{
		super(Main, Title);
		this.FileName = FileName;
		// A null Description is shown, and kept, as empty text.
		this.Description = Description == null ? "" : Description;
		FileField.setText(FileName == null ? "" : FileName);
		DescText.setText(this.Description);
		JButton Browse = new JButton("...");
		Browse.addActionListener(e -> {
			JFileChooser Chooser = new JFileChooser(FileField.getText());
			// Save chooses a save dialog instead of an open dialog; cancelling the chooser leaves
			// the text field as it was.
			if ((Save ? Chooser.showSaveDialog(this) : Chooser.showOpenDialog(this)) == JFileChooser.APPROVE_OPTION)
				FileField.setText(Chooser.getSelectedFile().getPath());
		});
		JPanel FileLine = new JPanel(new BorderLayout(4, 4));
		FileLine.add(new JLabel("Datei:"), BorderLayout.WEST);
		FileLine.add(FileField, BorderLayout.CENTER);
		FileLine.add(Browse, BorderLayout.EAST);
		JPanel Panel = new JPanel(new BorderLayout(4, 4));
		Panel.add(FileLine, BorderLayout.NORTH);
		Panel.add(new JLabel("Beschreibung:"), BorderLayout.WEST);
		Panel.add(new JScrollPane(DescText), BorderLayout.CENTER);
		Build(Panel, true);
	}

	protected boolean OnOk()
	{
		// A blank file name makes a beep, keeps the dialog open and leaves Description unchanged.
		if (FileField.getText().trim().length() == 0)
		{
			Toolkit.getDefaultToolkit().beep();
			return false;
		}
		// The description is taken untrimmed.
		Description = DescText.getText();
		return true;
	}

	// Dateiname bei jedem Schließen übernehmen
	public void dispose()
	{
		// Runs for OK, cancel and closing the window alike; a blank field leaves FileName at its
		// constructor value, which may be null.
		if (FileField.getText().trim().length() > 0)
			FileName = FileField.getText().trim();
		super.dispose();
	}
}
