/*
 * Modal dialog for a single buffer distance. The caller may preset the text with
 * SetBufferDistance. After OK, BufDist holds the parsed value; after cancel, it keeps its previous
 * value.
 */
package ModBlend;

import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ValdeTo.CMainInterface;

/**
 * Puffergröße einstellen. Mode 0 (nur Flächen) lässt auch negative Abstände zu (Innenpuffer),
 * sonst (Linien oder Punkte dabei) nur Abstände ab 0.
 */
public class CDlgBufDist extends CDlgBase
{
	public double BufDist = 0.0;
	protected int Mode;
	protected JTextField DistField = new JTextField(10);

	public CDlgBufDist(CMainInterface Main, String Title, int Mode)
	{
		super(Main, Title);
		this.Mode = Mode;
		JPanel Panel = new JPanel();
		Panel.add(new JLabel("Pufferabstand [m]:"));
		Panel.add(DistField);
		Build(Panel, true);
	}

	public void SetBufferDistance(String Dist)
	{
		DistField.setText(Dist);
	}

	protected boolean OnOk()
	{
		try {
			// A comma is accepted as the decimal separator, so "2,5" gives 2.5. Text that does not
			// parse, or a negative value when Mode is not 0, makes a beep and keeps the dialog
			// open.
			double Dist = Double.parseDouble(DistField.getText().trim().replace(',', '.'));
			if (Dist >= 0.0 || Mode == 0)
			{
				BufDist = Dist;
				return true;
			}
		}
		catch (NumberFormatException ex) { }
		Toolkit.getDefaultToolkit().beep();
		return false;
	}
}
