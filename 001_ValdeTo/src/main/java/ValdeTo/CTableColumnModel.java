package ValdeTo;

import java.util.Vector;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Spaltenmodell mit ausblendbaren Spalten: ausgeblendete Spalten bleiben bekannt und lassen sich
 * ueber den Modellindex wieder finden und einblenden.
 */
public class CTableColumnModel extends DefaultTableColumnModel
{
	protected Vector<TableColumn> AllColumns = new Vector<TableColumn>();	// sichtbare und ausgeblendete

	public void addColumn(TableColumn Column)
	{
		AllColumns.add(Column);
		super.addColumn(Column);
	}

	public void removeColumn(TableColumn Column)
	{
		AllColumns.remove(Column);
		super.removeColumn(Column);
	}

	// Spalte (auch ausgeblendet) zum Modellindex, null wenn keine
	public TableColumn getColumnByModelIndex(int ModelIndex)
	{
		for (TableColumn Column : AllColumns)
		{
			if (Column.getModelIndex() == ModelIndex)
			{
				return Column;
			}
		}
		return null;
	}

	public boolean isColumnVisible(TableColumn Column)
	{
		return tableColumns.contains(Column);
	}

	// Ein- oder ausblenden; eine eingeblendete Spalte kommt hinter ihre sichtbaren Vorgaenger
	public void setColumnVisible(TableColumn Column, boolean Visible)
	{
		if (Visible == isColumnVisible(Column))
		{
			return;
		}
		if (!Visible)
		{
			super.removeColumn(Column);
			return;
		}

		int Pos = 0;
		for (TableColumn Other : AllColumns)
		{
			if (Other == Column)
			{
				break;
			}
			if (isColumnVisible(Other))
			{
				Pos++;
			}
		}
		super.addColumn(Column);
		moveColumn(getColumnCount() - 1, Pos);
	}
}
