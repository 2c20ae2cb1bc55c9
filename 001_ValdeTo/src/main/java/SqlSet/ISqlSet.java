/*
 * Contract for running SQL against named datasources. CSqlSet.GetDatabaseType maps the server's
 * "DbType=..." reply to the DB_* codes below, and GetTypeName maps them back to names. In CSqlSet,
 * the matching select, command and prepared calls return null on success or an error text.
 */
package SqlSet;

public
interface ISqlSet {

  /**
   * CSqlSet.GetDatabaseType returns -1, equal to this, when the reply is unrecognised or the call
   * throws.
   */
  static final int DB_UNKNOWN  = -1;
  static final int DB_INFORMIX =  0;
  static final int DB_ORACLE   =  1;
  static final int DB_ACCESS   =  2;
  static final int DB_POSTGRES =  3;
  static final int DB_MSSQL    =  4;
  static final int DB_SQLITE   =  5;

  // This value is used to construct a datasource.
  // 
  static final String DataDefault = "StdConnect";

  String getGermanDate(Object aDate);
  int    getDatabaseType();
  int    getDatabaseType(String Datasource);
  String sqlCommand(String SqlCmd);
  String sqlCommand(String[] SqlCmd);
  String sqlCommand(String SqlCmd, Object Lob);
  String sqlCommand(String[] SqlCmd, Object[] Lob);
  String sqlCommand(String Datasource, String SqlCmd);
  String sqlCommand(String Datasource, String[] SqlCmd);
  String sqlCommand(String Datasource, String SqlCmd, Object Lob);
  String sqlCommand(String Datasource, String[] SqlCmd, Object[] Lob);
  String sqlPrepared(String SqlCmd, Object[] Lob);
  String sqlPrepared(String[] SqlCmd, Object[] Lob);
  String sqlPrepared(String Datasource, String SqlCmd, Object[] Lob);
  String sqlPrepared(String Datasource, String[] SqlCmd, Object[] Lob);
  String sqlSelect(String Datasource, SetBox Result);
  String sqlSelect(String Datasource, SetBox Result, InfoBox Header);
  String sqlSelect(String Datasource, SetBox Result, InfoBox Header, boolean NullToEmptyStr);
  String sqlSelect(String Datasource, String SqlCmd, SetBox Result);
  String sqlSelect(String Datasource, String SqlCmd, SetBox Result, InfoBox Header);
  /**
   * As in CSqlSet.SqlSelect, Result.Set is filled only when the final row set carries no error,
   * and a non-null Header receives column info and types.
   */
  String sqlSelect(String Datasource, String SqlCmd, SetBox Result, InfoBox Header, boolean NullToEmptyStr);
} // ISqlSet
