package TalveLin;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;

/*
* LocaPropsManager manages a configuration file for each map
*/
public class LocaPropsManager implements Runnable {

  private CLocaLib LocaLib = null;

  protected Hashtable ConnTable = null;
  protected Hashtable PathTable = null;

  private boolean Init = false;

  public LocaPropsManager(CLocaLib LocalLib) { // Constructor
    super();
    LocaLib = LocalLib;
    ConnTable = new Hashtable();
    PathTable = new Hashtable();
  } // Constructor

  /**
   * Accepts only files named "!<name>.properties", compared case-insensitively.
   */
  class ConnFiles implements FileFilter {
    public boolean accept(File PathName) {
      if (PathName.isFile()) {
        String Name = PathName.getName().toLowerCase();
        if (Name.startsWith("!") && Name.endsWith(".properties")) return true;
      }
      return false;
    } // FileAccept
  } // ConnFiles

/**
* Method to read the connection configurations
*/
  public void run() { // Init
    ReadConnections();
  } // Run


/**
* Method to read a configuration file for each connection
*/
  protected void ReadConnections() {
    try {
      File Folder = new File(LocaLib.BasePath);
      File[] ConnFiles = Folder.listFiles(new ConnFiles());
      synchronized (ConnTable) {
        for (int idx = 0, len = ConnFiles.length; idx < len; idx++) {
    File PropsFile = ConnFiles[idx];
    Properties Props = null;
          if (((Props = LoadProperties(PropsFile)) == null))
      System.err.println("ReadWmsConnections error: No properties from "
            + PropsFile.getAbsolutePath());
    else { // got props
      String ConnFile = PropsFile.getName();
      // Strips the leading "!" and the 11-character ".properties"; "!Roads.properties" gives key
      // "Roads", keeping its original case.
      String KeyName = ConnFile.substring(1, ConnFile.length() - 11);
      ConnTable.put(KeyName, Props);
      // A second index by GeoPath; entries without a GeoPath can only be found by service name,
      // and a later file with the same GeoPath replaces the earlier one.
      KeyName = Props.getProperty("GeoPath");
      if (KeyName != null && KeyName.length() > 0) // Add path key for local search
          PathTable.put(KeyName, Props);
    } // got props
        } // Read connections per folder
      } // Connection table
    } // Try
    catch (Throwable ex) {
      ex.printStackTrace();
    } // Catch
    // Set even after a failed read, so waiting lookups stop waiting.
    Init = true;
  } // Connections

/**
* Method to load a configuration file for a connection
*/
  protected Properties LoadProperties(File PropsFile) {
    Properties Result = null;
    FileInputStream PropStream = null;

    try {
      if ((PropStream = new FileInputStream(PropsFile)) != null) {
        Properties Props = new Properties();
        try {
          Props.load(PropStream);
        } finally {
          PropStream.close();
        }
   Result = Props;
      }

    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
    return Result;
  } // Conn Props


/**
* Method to return the props for a service key
*/
  public Properties GetServiceProps(String ServiceKey) {
    if (ServiceKey != null) {
      // Waits at most 100 x 50 ms = 5 seconds for ReadConnections, then returns whatever is loaded
      // so far.
      for (int max = 100; max > 0 && !Init; max--) { // Wait for init
        try { Thread.sleep(50); } catch (Throwable e) {}
      } // Wait for init
      return (Properties)ConnTable.get(ServiceKey);
    } // Service Key
    return null;
  } // Get Service Props


/**
* Method to return the props for a service path
*/
  public Properties GetPathProps(String PathKey) {
    if (PathKey != null) {
      for (int max = 100; max > 0 && !Init; max--) { // Wait for init
        try { Thread.sleep(50); } catch (Throwable e) {}
      } // Wait for init
      return (Properties)PathTable.get(PathKey);
    } // Path Key
    return null;
  } // Get Path Props


/**
* Method to return a key property
*/
public String GetConnProperty(String ServiceKey, String Property) {
  String Prop = "";
  if (ServiceKey != null) {
    for (int max = 100; max > 0 && !Init; max--) { // Wait for init
      try { Thread.sleep(50); } catch (Throwable e) {}
    } // Wait for init
    Properties Props = (Properties)ConnTable.get(ServiceKey);
    String Text;
    // Returns an empty string, never null, when the key is null or unknown or the property is
    // missing.
    if (Props != null && (Text = Props.getProperty(Property)) != null) Prop = Text;
  } // Service Key
  return Prop;
} // Conn Property

/**
* Method to save new Map props
*/
public String SaveProps(Properties NewProps) {
  // Returns null on success, otherwise an error text or the duplicate-name message.
  String OrgSvc = null;
  String Error = null;
  try {
    File PropFile = null;
    File OrgProps = null;

// Look up existing props by path
Properties KeyProps = GetPathProps(NewProps.getProperty("GeoPath"));

    String NewSvc = NewProps.getProperty("SvcName");
    String Unique = "Der Serivcename '" + NewSvc + "' existiert bereits.\nBitte wählen Sie einen anderen Namen.";

    PropFile = new File(LocaLib.BasePath + File.separatorChar + "!" + NewSvc + ".properties");
    // A non-null result means the name holds invalid characters.
    if (LocaLib.IsValidPathName(PropFile.getPath()) != null)
      throw new Exception("Der Name enthält ungültige Zeichen wie </|\\>:*\"?.");

    if (KeyProps != null) { // Path exists
      OrgSvc = (KeyProps.getProperty("SvcName"));
      if (NewSvc.compareTo(OrgSvc) != 0) { // Name has changed
        KeyProps = GetServiceProps(NewSvc);
        if (KeyProps != null) return Unique; // Check duplicate
        // On rename, the old file is deleted only after the new one has been written.
        OrgProps = new File(LocaLib.BasePath + File.separatorChar + "!" + OrgSvc + ".properties");
      } // Name
    } // Exists
    else { // New
      KeyProps = GetServiceProps(NewSvc);
      if (KeyProps != null) return Unique; // Check duplicate
    } // New

    FileOutputStream OutStream = new FileOutputStream(PropFile);
    try {
      NewProps.store(OutStream, null); // Save config properties
    } finally {
      OutStream.close();
    }
    ConnTable.put(NewSvc, NewProps);
    // Overwrites the old entry for this path, so only the old service name needs removing.
    PathTable.put(NewProps.getProperty("GeoPath"), NewProps);
    if (OrgProps != null) { // Update
      OrgProps.delete();
      ConnTable.remove(OrgSvc);
    } // Update

  } // Try save props
  catch (Throwable ex) {
    Error = "SaveLocaProperties " + ex.getClass().getName() + " error: " + ex.getMessage();
  } // Catch save
  return Error;
}

} // LocaPropsManager
