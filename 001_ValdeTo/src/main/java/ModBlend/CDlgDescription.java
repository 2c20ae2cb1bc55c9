/*
 * Modal read-only text viewer with a single close button; SetDescription replaces the text and
 * moves the caret to the start, so the view opens at the top.
 */
package ModBlend;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ValdeTo.CMainInterface;

/**
 * Zeigt die Beschreibung einer importierten Geometrie (nur lesen).
 */
public class CDlgDescription extends CDlgBase
{
	protected JTextArea Text = new JTextArea(8, 40);

	public CDlgDescription(CMainInterface Main, String Title)
	{
		super(Main, Title);
		Text.setEditable(false);
		Text.setLineWrap(true);
		Text.setWrapStyleWord(true);
		Build(new JScrollPane(Text), false);
	}

	public void SetDescription(String Description)
	{
		Text.setText(Description);
		Text.setCaretPosition(0);
	}
}
