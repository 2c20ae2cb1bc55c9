package TalveLin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import org.sqlite.SQLiteConfig;

/*
* LocaConnManager manages a SQLite connection for each DB
*/
public class LocaConnManager {

  private CLocaLib LocaLib = null;

  protected Hashtable PathTable = null;

  public LocaConnManager(CLocaLib LocalLib) { // Constructor
    super();
    LocaLib = LocalLib;
    PathTable = new Hashtable();
  } // Constructor

/**
* Method to open a connection to the DB
*/
  private Connection CreateConnect(String DbPath, boolean WithInit) {
    Connection Connect = null;
    try {
      Class.forName("org.sqlite.JDBC");

      SQLiteConfig config = new SQLiteConfig();
      config.enableLoadExtension(true);
      // Needed so that the load_extension SQL below is allowed on this connection.
      Connect = DriverManager.getConnection("jdbc:sqlite:" + DbPath, config.toProperties());
      if (CLocaLib.IsDiagMode) System.out.println("Sqlite Connection created for " + DbPath);

      // Connections opened with init, including those reopened after failing the validity check,
      // load mod_spatialite.
      if (WithInit) {
        LocaLib.LoadSpatialite();
        boolean spatloaded = false;
        Statement stmt = Connect.createStatement();
        stmt.setQueryTimeout(8);
          stmt.execute("SELECT load_extension('mod_spatialite')");
          if (CLocaLib.IsDiagMode) System.out.println("Select load mod_spatialite");
          stmt.close();
      } // With init

      // Replaces any cached entry for this exact path string; on any error nothing is cached and
      // null is returned.
      PathTable.put(DbPath, Connect);
    } // Try connect
    catch (Throwable ex) {
      if (Connect != null) try { Connect.close(); } catch (Throwable e) { }
      Connect = null;
      ex.printStackTrace();
    } // Connect err
    if (Connect == null) System.out.println("No connection to " + DbPath);
    return Connect;
  } // Create

private boolean IsValidConnect(Connection Connect) {
  try {
    // Waits up to 3 seconds; an exception also counts as invalid.
    return Connect.isValid(3);
  } // Try
  catch (Throwable ex) {
    ex.printStackTrace();
  } // Catch
  return false;
} // Valid

/**
* Method to get a cached connection to a DB, open on error
*/
  protected Connection GetDbConnection(String DbPath) {
    // Keyed by the literal path, so two spellings of one file get separate connections.
    Connection DbConn = (Connection)PathTable.get(DbPath); // Find an existing connection
    if (DbConn == null) DbConn = CreateConnect(DbPath, true); // Create a new connection
    else if (!IsValidConnect(DbConn)) { // Recreate failed connection
      try { DbConn.close(); } catch (Throwable ex) { }
      DbConn = CreateConnect(DbPath, true);
    }
    return DbConn;
  } // Get DB Connection

} // CLLM Conection
