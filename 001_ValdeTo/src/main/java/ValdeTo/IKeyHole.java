/*
 * Declares adding to a selection, reading geometry by table, column and id, and looking up a named
 * local Connection.
 */
package ValdeTo;

import java.sql.Connection;

public interface IKeyHole {

	public int AddToSelection(Object[][] Selection,ModFeatureInfo Feature);
	public CGeoShape ReadGeometry(String Schema,String Table,String GeomCol,String IdCol,String IdValue,String Filter);
	public Connection GetLocalDbConn(String Name);
}
