package ModAlb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import SqlSet.ISqlSet;
import SqlSet.SetBox;
import ValdeTo.CObjectBox;
import ValdeTo.IExternModule;
import ValdeTo.IModuleContainer;

/**
 * ALB-Modul (Liegenschaftsbuch): Flurstückskennzeichen (Attribut FLSTKZ) aus einer Ergebnisliste
 * sammeln und die Eigentümer dieser Flurstücke (Tabelle EIGENTUEMER) anzeigen (unsichtbares Menü,
 * damit LoadModules es behält).
 */
public class CModAlb implements IExternModule
{
	public static final String FlstField = "FLSTKZ";
	protected IModuleContainer Container;
	protected JMenu Menu = new JMenu("ALB");

	public CModAlb(IModuleContainer Container)
	{
		this.Container = Container;
		Menu.setVisible(false);
	}

	// Kennzeichen aller Zeilen, durch Komma getrennt, jedes einmal. Spalte 0 hält die Objektzeile
	// (CObjectBox der Ergebnisliste) oder direkt deren Attributpaare [Name, Wert] (Überschneidungsliste).
	public String GetFlurIDs(TableModel Model)
	{
		LinkedHashSet<String> Ids = new LinkedHashSet<String>();
		for (int row = 0; row < Model.getRowCount(); row++)
		{
			Object Cell = Model.getValueAt(row, 0);
			if (Cell instanceof CObjectBox && ((CObjectBox)Cell).Instance instanceof Object[])
				Cell = ((Object[])((CObjectBox)Cell).Instance)[0];
			if (Cell instanceof Object[][])
				for (Object[] Pair : (Object[][])Cell)
					if (Pair.length > 1 && FlstField.equalsIgnoreCase(String.valueOf(Pair[0])) && Pair[1] != null
						&& Pair[1].toString().length() > 0)
						Ids.add(Pair[1].toString());
		}
		return String.join(",", Ids);
	}

	// Eigentümer der Flurstücke anzeigen. Das SQL-Set kennt keine Parameter bei Abfragen, daher wird
	// die Tabelle ohne Werte im SQL gelesen und hier nach den Kennzeichen gefiltert.
	public void ShowDlgOwner(String FlurIDs)
	{
		HashSet<String> Ids = new HashSet<String>(Arrays.asList(FlurIDs.split(",")));
		SetBox Result = new SetBox();
		String Error = ((ISqlSet)Container).sqlSelect(ISqlSet.DataDefault,
			"select FLSTKZ, NAME, ANSCHRIFT from EIGENTUEMER order by FLSTKZ, NAME", Result);
		if (Error != null)
		{
			JOptionPane.showMessageDialog(Container.getToplevelFrame(), "Eigentümer konnten nicht gelesen werden:\n" + Error,
				"ALB Eigentümer", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Vector<Vector<Object>> Rows = new Vector<Vector<Object>>();
		if (Result.Set != null)
			for (Object[] Row : Result.Set)
				if (Ids.contains(String.valueOf(Row[0]))) Rows.add(new Vector<Object>(Arrays.asList(Row)));
		JTable Table = new JTable(Rows, new Vector<Object>(Arrays.asList("Flurstück", "Eigentümer", "Anschrift")));
		Table.setEnabled(false);
		JOptionPane.showMessageDialog(Container.getToplevelFrame(), new JScrollPane(Table),
			"ALB Eigentümer der Flurstücke", JOptionPane.PLAIN_MESSAGE);
	}

	public String getModuleID() { return "ModAlb"; }

	public JMenu getMenu() { return Menu; }
}
