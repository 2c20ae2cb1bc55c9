/*
 * Provides a local map data store on SQLite databases with the Spatialite extension: it loads the
 * native library, reads layer metadata, and returns map images and query results for the host
 * module. Layer geometry metadata, field lists, dictionary entries and record limits are read
 * through LocaConnManager connections and cached per database path, and for most of them also per
 * layer, in the Hashtables the class holds. ReadFeatures builds the SQL for each read: a
 * spatial-index prefilter plus an exact geometry test for a box, or a plain where clause,
 * returning GML geometry in column 1. ConvertToShape turns that GML into CGeoShape objects in the
 * blender's CRS. GetLocaMapImage paints those shapes with CPainter, and ReadAlphaLocaStd turns
 * them into result rows. MakeGucInfoEntry and MakeGucSqlEntry create and fill the GucLayerInfo and
 * GucSqlInfo tables that the read side consults.
 */
package TalveLin;

import ModBlend.CBlender;

import ValdeTo.CGeoShape;
import ValdeTo.CLayerInfo;
import ValdeTo.CPaintBrush;
import ValdeTo.CPaintDef;
import ValdeTo.CPainter;
import ValdeTo.CPoint;
import ValdeTo.CPolygon;
import ValdeTo.CRect;
import ValdeTo.IKeyHole;
import ValdeTo.IModuleContainer;
import ValdeTo.ModFeatureInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All instances share the static IsSpatialLoaded flag, so the native extension is set up at most
 * once per JVM. The caches are per instance and are filled lazily on first request for a path or
 * layer.
 */
public class CLocaLib
{
  /**
   * Host container, used for dialogs, the code base URL, XML parsing, CRS transforms and the
   * diagnostic flag.
   */
  protected IModuleContainer Container = null;
  protected CTalveLin ModLocal = null;
  /**
   * Resolves service keys and database paths to Properties; it runs on its own thread, which the
   * constructor starts.
   */
  protected LocaPropsManager LocaPropsMan = null;
  /**
   * Hands out JDBC connections keyed by database path; every database access in this class goes
   * through it.
   */
  protected LocaConnManager LocaConnMan = null;

  /**
   * Maps DbPath to a Hashtable of layer name to CdbField[], with the geometry field moved to index
   * 0 by GetFieldsInfo.
   */
  protected Hashtable FieldsTable = null;
  /**
   * Maps DbPath to a Hashtable of layer name to CDictInfo read from GucLayerInfo.
   */
  protected Hashtable LayerTable = null;
  /**
   * Maps DbPath to the Integer record limit, filled by GetRecordLimit and overwritten by
   * MakeGucSqlEntry.
   */
  protected Hashtable LimitTable = null;
  /**
   * Maps DbPath to the TableModel of all geometry columns built by ReadGeomTable.
   */
  protected Hashtable GeomTable = null;
  /**
   * Maps DbPath to a Hashtable of layer name to one Object[] row copied from the GeomTable model.
   */
  protected Hashtable GeomInfo = null;
  
  protected CBlender Blender = null;
  protected CPainter Painter = null;

  /**
   * ReadFeatures compares the mode with == against GeometryOnly, while GetFieldNames tests
   * WithRowID as a bit, so these two values must stay distinct bits.
   */
  protected final int GeometryOnly = 1;
  protected final int WithRowID = 2;

  /**
   * Geometry kind bits OR-ed together in MakeLayerInfo, for example Vektor|Fläche = 0x0011, and
   * tested bit by bit in MakeSampleImage.
   */
  protected final int Vektor = 0x0001;
  protected final int Punkt = 0x0004;
  protected final int Linie = 0x0008;
  protected final int Fläche= 0x0010;
  
  /**
   * Column indexes into a geometry info row, matching the order of ColN and of the SELECT in
   * ReadGeomTable.
   */
  protected final int LayerName = 0;
  protected final int GeomName = 1;
  protected final int GeomTypIdx = 2;
  protected final int CRSIdx = 3;
  protected final int GeomIdx = 4;
  
  protected final int EPSG_CRS;
  /**
   * User home plus "ris" and a trailing separator, for example "/home/u/ris/", or null when
   * user.home is empty, in which case LoadSpatialite stops with a message.
   */
  protected final String BasePath;
  /**
   * Part of both the local library folder name and the zip file name that LoadSpatialite
   * downloads.
   */
  protected final String SpatialVersion = "4.3";
  protected final String LayerInfoTable = "GucLayerInfo";
  protected final String SqlInfoTable = "GucSqlInfo";

  /**
   * Column headers of the geometry TableModel; their count also sets how many result columns
   * ReadGeomTable copies per row.
   */
  protected final String[] ColN = 
  {
    "Thema",
    "Geom",
    "Typ",
    "SRID",
    "Index"
  };
  
  /**
   * Indexed by the integer geometry_type read in ReadGeomTable, so 3 becomes "Polygon" and 6
   * "MultiPolygon"; a value outside 0..7 stays an Integer in the model.
   */
  protected final String[] GeoType =
  {
    "Geometry",
    "Point",
    "Line",
    "Polygon",
    "MultiPoint",
    "MultiLine",
    "MultiPolygon",
    "Collection"
  };
  
  protected final CdbField NullField = new CdbField();
    
  /**
   * Blender is created before Painter because the painter is built on it. The properties manager
   * thread is started before the cache tables exist, and the static IsDiagMode is overwritten by
   * each new instance.
   */
  public CLocaLib(IModuleContainer ModuleContainer, CTalveLin TalveLin)
    {
      IsDiagMode = ModuleContainer.isDiagMode();
      EPSG_CRS = ModuleContainer.GetInternEPSG();
      Container = ModuleContainer;
      ModLocal = TalveLin;
      
      String UserHome = System.getProperty("user.home","");
      if( UserHome.length() > 0 ) 
        BasePath = UserHome+File.separatorChar+"ris"+File.separatorChar;
      else
        BasePath = null;
      
      Blender = new CBlender(Container);
      Painter = new CPainter(Blender);
      
      LocaConnMan = new LocaConnManager(this);
      LocaPropsMan = new LocaPropsManager(this);
      new Thread(LocaPropsMan).start();
      
      FieldsTable = new Hashtable();
      LayerTable = new Hashtable();
      LimitTable = new Hashtable();
      GeomTable = new Hashtable();
      GeomInfo = new Hashtable();
      
      // The only setting the constructor makes on the shared placeholder field is marking it as
      // non-numeric.
      NullField.isNum = false;
    }

  protected EventListenerList ConnectionNameChangeListenerList = new EventListenerList();
  
  public void addConnectionNameChangeEventListener(ConnectionNameChangeEventListener listener)
  {
    ConnectionNameChangeListenerList.add(ConnectionNameChangeEventListener.class, listener);
  }

  public void removeConnectionNameEventListener(ConnectionNameChangeEventListener listener)
  {
    ConnectionNameChangeListenerList.remove(ConnectionNameChangeEventListener.class, listener);    
  }
  
  /**
   * EventListenerList stores pairs of class and listener in one flat array, so the loop steps by
   * two and reads the listener at idx+1. An exception thrown by one listener ends the loop, so
   * later listeners are not called, and it is printed rather than passed on.
   */
  protected void fireConnectionNameChangeEvent(ConnectionNameChangeEvent evt)
  {
    try {
    Object[] listeners = ConnectionNameChangeListenerList.getListenerList();
    for( int idx=0 ; idx<listeners.length ; idx+=2 )
      if( listeners[idx]==ConnectionNameChangeEventListener.class )
       ((ConnectionNameChangeEventListener)listeners[idx+1]).OnConnectionNameChange(evt);
    } catch( Throwable ex ) 
    { ex.printStackTrace(); }
  }

  /**
   * Wraps the old and new connection names in an event that has this library as its source, and
   * sends it to all registered listeners.
   */
  protected void OnConnectionNameChange(String OrgConnectionName, String NewConnectionName)
  {
    fireConnectionNameChangeEvent(new ConnectionNameChangeEvent(this, OrgConnectionName, NewConnectionName));
  }
    
  /**
   * The dialog receives this library, so it shares the caches and connections created here.
   */
  public CDlgImportLayer GetImportDialog(IModuleContainer Container, String Title, String Locas)
  {
    return new CDlgImportLayer(Container, this, Title, Locas);
  }

  public CDlgConfigureLayer GetConfigureDialog(IModuleContainer Container, CLayerInfo LayerInfo, String Title)
  {
    return new CDlgConfigureLayer(Container, this, LayerInfo, Title);
  }    
  
  /**
   * Returns null when the name is accepted, otherwise a German message. getCanonicalPath serves
   * only as a validity probe: its result is discarded, and only the IOException it may throw
   * matters. After that, the bare file name is rejected if it contains a double quote, '<' or '>'.
   */
  public String IsValidPathName(String PathName)
  {
    String Error = null;
    
    try {
      File TestFile = new File(PathName);
      
      String Name = TestFile.getCanonicalPath();
      Name = TestFile.getName();
      
      if( Name.indexOf('\"') >= 0 || Name.indexOf('<') >= 0 || Name.indexOf('>') >= 0 ) 
        throw( new IOException() );
      
    } catch( Throwable ex ) {
     Error = "Der Dateiname enthält ungültige Zeichen (z.B. < | \\ > : \" * ?)";
    }

    return Error;
   }    
    
  /**
   * True only for an existing directory that has no entries; a plain file, a missing path or an
   * error while listing all yield false. try-with-resources closes the directory stream.
   */
  public boolean isEmpty(File Folder)
  {
    if( Folder.isDirectory() ) try (Stream<Path> entries = Files.list(Folder.toPath())) {
        return !entries.findFirst().isPresent();
    } catch( Throwable ex ) { }
    return false;
  }
  
  /**
   * Static, and set by every constructor from the container's diagnostic mode.
   */
  protected static boolean IsDiagMode = false;
  private static boolean IsSpatialLoaded = false;

  /**
   * Synchronized and guarded by the static flag, so concurrent callers wait and later calls return
   * at once after a success. Every early return and every exception leaves the flag false, so the
   * next call tries again. The steps are: pick the OS and bitness, make sure the unpacked library
   * folder exists, then load the DLLs on Windows or ensure /usr/lib holds the .so on Linux.
   */
  protected synchronized void LoadSpatialite()
  {
    if( IsSpatialLoaded ) return;
    
    try {

      if( BasePath == null ) {
        JOptionPane.showMessageDialog(
         Container.getToplevelFrame(),
         "Das Benutzerverzeichnis konnte nicht ermittelt werden.",
         "Spatialite",
         JOptionPane.INFORMATION_MESSAGE
        );
        return;
      }
     
      Properties vm = System.getProperties();
      String os = vm.getProperty("os.name");      

      boolean isloaded = false;
      // Only os.name values that start with "Linux" or "Windows" go further; any other system gets
      // a message and returns.
      boolean isLinux = os.startsWith("Linux");
      boolean isWindows = os.startsWith("Windows");
      if( !isLinux && !isWindows ) {
        JOptionPane.showMessageDialog(
         Container.getToplevelFrame(),
         "Spatialite wird unter "+os+" noch nicht unterstützt.",
         "Spatialite",
         JOptionPane.INFORMATION_MESSAGE
        );
        return;
      }

      // sun.arch.data.model is "64" or "32" on JVMs that set it. If it is missing or has another
      // value, the user chooses: the first option maps to YES_OPTION and so to 64 bits. Closing
      // the dialog returns neither option, leaves bits at 0 and ends the call.
      int bits = 0;
      String bit = vm.getProperty("sun.arch.data.model");
      if( bit != null ) {
        if( bit.compareTo("64") == 0 )
          bits = 64;
        else if( bit.compareTo("32") == 0 )
          bits = 32;
      }
      if( bits == 0 ) {
        Object[] Options = { "64bit", "32bit" };
        int Choice = JOptionPane.showOptionDialog(
         Container.getToplevelFrame(),
         "Welche Java Variante verwenden Sie?",
         "Spatialite Bit Variante",
         JOptionPane.YES_NO_OPTION,
         JOptionPane.QUESTION_MESSAGE,
         null,
         Options,
         Options[0]
        );
        if( Choice == JOptionPane.YES_OPTION ) {
          bits = 64;
        } else if( Choice == JOptionPane.NO_OPTION ) {
          bits = 32;
        }
        if( bits == 0 ) return;
      }

      // For example "/home/u/ris/Spatialite-4.3(64bit)". An empty folder is deleted first, so a
      // folder left empty by an earlier attempt causes a new download.
      File SpatialiteDir = new File(BasePath+"Spatialite-"+SpatialVersion+"("+bits+"bit)");
      if( isEmpty(SpatialiteDir) )
        Delete(SpatialiteDir);
      
      if( !SpatialiteDir.exists() ) {
        // Builds a URL relative to the container code base, such as
        // "<codebase>../file/SpatiaLib-Win-4.3(64).zip", and unpacks it into a fresh
        // Spatialite.tmp folder, removing any leftover from before. The folder is then renamed to
        // its final name; the boolean result of DownloadLib is not checked before the rename.
        String Oss = "xxx";      
           if( isWindows ) Oss = "Win";
        else if( isLinux ) Oss = "Tux";
        String LibUrl = Container.getCodeBase()+"../file/SpatiaLib-"+Oss+"-"+SpatialVersion+"("+bits+").zip";

        File SpatialiteTmp = new File(BasePath+"Spatialite.tmp");
        if( SpatialiteTmp.exists() )
          Delete(SpatialiteTmp);
        SpatialiteTmp.mkdir();

        DownloadLib(LibUrl,SpatialiteTmp.getAbsolutePath()+File.separatorChar);
        SpatialiteTmp.renameTo(SpatialiteDir);
      }

      if( isWindows ) 
      {
        // The path ends with a separator because the library names are appended to it directly.
        String LibPath = SpatialiteDir.getAbsolutePath()+File.separatorChar;
        String LibExt = ".dll";
        
        // System.load takes these in array order and mod_spatialite last. The 32-bit list differs
        // in its libgcc and libstdc++ names and in where libgcc sits. If any load throws, the
        // outer catch prints the error and the flag stays false.
        String[] LibNames64 = {
          "zlib1",          
          "liblzma-5",
          "libproj-9",
          "libsqlite3-0",
          "libiconv-2",
          "libgcc_s_seh-1",
          "libstdc++_64-6",
          "libxml2-2",
          "libfreexl-1",
          "libgeos-3-5-0",
          "libgeos_c-1"};
        
        String[] LibNames32 = {
          "zlib1",
          "libgcc_s_dw2-1",
          "liblzma-5",
          "libproj-9",
          "libsqlite3-0",
          "libiconv-2",
          "libstdc++-6",
          "libxml2-2",
          "libfreexl-1",
          "libgeos-3-5-0",
          "libgeos_c-1"};
        
        // bits can only be 32 or 64 at this point, so one of the two lists is always chosen.
        String[] LibNames = new String[0];
        if( bits == 64 ) 
          LibNames = LibNames64;
        else if( bits == 32 )
          LibNames = LibNames32;

        for( int idx=0 ; idx<LibNames.length ; idx++ ) {
          if( Container.isDiagMode() )
            System.out.println( LibPath+LibNames[idx]+LibExt);
          System.load( LibPath+LibNames[idx]+LibExt);
        }
        System.load( LibPath+"mod_spatialite"+LibExt);

        isloaded = true;
        if( Container.isDiagMode() )
         System.out.println( "LoadSpatialite: mod_spatialite.dll geladen.");
        
      } 
      else if( isLinux )
      {
        File ChkFile = new File("/usr/lib/mod_spatialite.so");
        File LibFile = new File(SpatialiteDir.getAbsolutePath()+File.separatorChar+"mod_spatialite.so");
        
        if( ChkFile.exists() ) {
          isloaded = true;
          if( SpatialiteDir.exists() ) {
            Delete(SpatialiteDir);
          }
        } else {
          
          JOptionPane.showMessageDialog(
           Container.getToplevelFrame(),
           "Um die Spatialite Erweiterung verwenden zu können, ist es erforderlich\n"+
           "die Bibliothek mod_spatialite.so in das Verzeichnis /usr/lib zu kopieren.",
           "Spatialite Bibliothek",
           JOptionPane.INFORMATION_MESSAGE
          );          
          
          // The source path is wrapped in double quotes because the folder name contains
          // parentheses, which sh would otherwise parse as syntax.
          String cmd = " pkexec cp \""+LibFile.getAbsolutePath()+"\" /usr/lib";        
          ProcessBuilder builder = new ProcessBuilder();        
          builder.command("sh", "-c", cmd);
          Process process = builder.start();

     // Consume the process output in a separate thread so the process cannot block on it

          StreamGobbler gobbler = new StreamGobbler(process.getInputStream(), System.out::println);
          // The gobbler drains the child's standard output to System.out on its own thread while
          // waitFor blocks. Only exit code 0 counts as loaded.
          Executors.newSingleThreadExecutor().submit(gobbler);
          if( process.waitFor() == 0 ) {
            isloaded = true;
            if( Container.isDiagMode() )
             System.out.println( "LoadSpatialite: mod_spatialite.so kopiert.");
          }
        } 
      } 

      // Set only here, after every step of the chosen platform branch has run without throwing.
      IsSpatialLoaded = isloaded; 

    } catch( Throwable ex ) { ex.printStackTrace(); }    
  }

  /**
   * Reads the stream line by line and passes each line to the consumer until the stream ends.
   */
  private class StreamGobbler implements Runnable {
    private InputStream inputStream;
    private Consumer<String> consumer;
 
    public StreamGobbler(InputStream inputStream, Consumer<String> consumer) {
      this.inputStream = inputStream;
      this.consumer = consumer;
    }
 
    @Override
    public void run() {
      new BufferedReader(new InputStreamReader(inputStream)).lines().forEach(consumer);
    }
  }

  public String ld_lib = "";
   
  /**
   * Reaches into the map that System.getenv returns through the declared field "m", made
   * accessible by reflection, and puts the pair into the map behind it. Lookup and access failures
   * are thrown as ReflectiveOperationException.
   */
  public static void updateEnv(String name, String val) throws ReflectiveOperationException {
    Map<String, String> env = System.getenv();
    Field field = env.getClass().getDeclaredField("m");
    field.setAccessible(true);
    ((Map<String, String>) field.get(env)).put(name, val);
  }
   
  /**
   * Deletes depth-first, so each directory is already empty when its own delete runs. The first
   * file that cannot be deleted throws FileNotFoundException and leaves the rest of the tree in
   * place.
   */
  void Delete(File f) throws IOException {
    if( f.isDirectory() )
      for (File c : f.listFiles())
        Delete(c);
    if( !f.delete() )
      throw new FileNotFoundException("Failed to delete file: " + f);
  }

  /**
   * Streams the zip from the URL and writes each entry into DestFolder, which must end with a
   * separator because entry names are appended to it as text. An entry whose canonical path falls
   * outside the target folder, such as "../x.dll", stops the unpacking with an IOException. Any
   * exception is printed and yields false; true means every entry was written.
   */
  boolean DownloadLib( String LibUrl, String DestFolder ) {
    try 
    {
      byte[] ZipBuf = new byte[4096];
      Path DestDir = new File(DestFolder).getCanonicalFile().toPath();
      URL ZipUrl = new URL(LibUrl);        
      ZipInputStream ZipInp = new ZipInputStream(ZipUrl.openConnection().getInputStream());

      ZipEntry Entry;
      while( (Entry = ZipInp.getNextEntry()) != null ) 
      {
        File LibFile = new File(DestFolder+Entry.getName());
        if( !LibFile.getCanonicalFile().toPath().startsWith(DestDir) ) {
          ZipInp.close();
          throw new IOException("Zip entry outside of target folder: " + Entry.getName());
        }
        LibFile.createNewFile();
        FileOutputStream FileOut = new FileOutputStream(LibFile);
        int ReadCount;
        while( (ReadCount = ZipInp.read(ZipBuf)) != -1 )
          FileOut.write(ZipBuf, 0, ReadCount);
        FileOut.close();
      }
      ZipInp.close();
      return true;
    } catch( Throwable ex ) { ex.printStackTrace(); }
    return false;
  }
  
  /**
   * Resolves the service key to its "GeoPath" property and opens or reuses the connection for that
   * path.
   */
  public Connection GetLocalDbConn(String GeoService )
  { 
    if( LocaConnMan != null )
      return LocaConnMan.GetDbConnection(GetLocaConnProperty(GeoService,"GeoPath"));
    else 
      return null;
  }

  /**
   * Falls back to an empty string when there is no properties manager.
   */
  public String GetLocaConnProperty(String ServiceKey, String Property)
  {
    if( LocaPropsMan != null )
      return LocaPropsMan.GetConnProperty(ServiceKey, Property);
    else
      return "";
  }
  
  public Properties GetLocaProps(String ServiceKey)
  {
    if( LocaPropsMan != null )
      return LocaPropsMan.GetServiceProps(ServiceKey);
    else
      return null;
  }
  
  /**
   * Checks the cache first; only on a miss does it open a connection and delegate to the
   * two-argument overload, which checks the cache again before reading.
   */
  public TableModel GetLocaGeomTable(String DbPath)
  {
    TableModel LocaGeomTable = (TableModel) GeomTable.get(DbPath);
    if( LocaGeomTable != null )
      return LocaGeomTable;    
    return GetLocaGeomTable(LocaConnMan.GetDbConnection(DbPath), DbPath);
  }

  protected TableModel GetLocaGeomTable(Connection Connect, String DbPath)
  {
    TableModel LocaGeomTable = (TableModel) GeomTable.get(DbPath);
    if( LocaGeomTable != null )
      return LocaGeomTable;    
    if( Connect != null )
      return ReadGeomTable(Connect, DbPath);
    return null;
  }
  
  /**
   * sqlite_master lists indexes and triggers under the tbl_name of their table, so the type filter
   * keeps one row per table; geometry rows with no sqlite_master match are kept under their own
   * name. The join also replaces the stored table name with the spelling sqlite_master has.
   * Sorting is case-insensitive first, with exact case breaking ties.
   */
  protected TableModel ReadGeomTable(Connection Connect, String DbPath)
  {
    try {
      String SqlSel = "Select "+
       "case when m.tbl_name is null then g.f_table_name else m.tbl_name end as f_table_name, "+
       "g.f_geometry_column, "+
       "g.geometry_type, "+
       "g.srid, "+
       "g.spatial_index_enabled "+
       "from geometry_columns as g "+
       " outer left join sqlite_master as m on lower(g.f_table_name) = lower(m.tbl_name)"+
       " where m.type is null or m.type = 'table'"+
       " order by lower(f_table_name), f_table_name";

      Statement Stmt = Connect.createStatement();
      ResultSet Result = Stmt.executeQuery(SqlSel);
      ArrayList<Object[]> Rows = new ArrayList();
      int Columns = ColN.length;
      while( Result.next() ) 
      {
        Object[] Row = new Object[Columns];
        for( int col=0 ; col<Columns ; col++ )
          Row[col] = Result.getObject(col+1);
        // Turns the geometry type code into text through GeoType, and turns the spatial index flag
        // into a Boolean: any nonzero value becomes true.
        Integer Value = (Integer) Row[2];
        if( Value >= 0 && Value < GeoType.length )
          Row[2] = GeoType[Value];
        Value = (Integer) Row[4];
        Row[4] = Value != 0;
        Rows.add(Row);
      }
      Stmt.close();

      Object[][] Model = new Object[Rows.size()][];
      for( int row=0 ; row<Model.length ; row++ )
        Model[row] = Rows.get(row);

      TableModel LocaGeomTable;
      // The model is cached only on success; after an exception null is returned, nothing is
      // cached, and the next call queries again.
      GeomTable.put(DbPath, LocaGeomTable = new DefaultTableModel(Model, ColN));
      return LocaGeomTable;

    } catch( Throwable ex ) { ex.printStackTrace(); }
    return null;
  }

  /**
   * Synchronized on the instance. The local LayerTable and GeomTable hide the fields of the same
   * name. The scan runs from the last row to the first and compares layer names exactly, case
   * included. The first match found is copied and cached. An unknown layer returns null and is not
   * cached, so every later call scans again.
   */
  synchronized Object[] GetGeomInfo(String DbPath, String Layer)
  {
    Hashtable LayerTable = (Hashtable) GeomInfo.get(DbPath);
    if( LayerTable == null )
      GeomInfo.put(DbPath, LayerTable = new Hashtable() );
    Object ObjInfo = LayerTable.get(Layer);
    if( ObjInfo != null )
      return (Object[]) ObjInfo;
    TableModel GeomTable = GetLocaGeomTable(DbPath);
    if( GeomTable == null )
      System.err.println("GetGeomInfo: No Info for "+DbPath);
    else for( int row=GeomTable.getRowCount()-1 ; row>=0 ; row-- ) 
    {
      String Name = (String) GeomTable.getValueAt(row,LayerName);
      if( Name.compareTo(Layer) == 0 ) 
      {
        Object[] Row = new Object[ColN.length];
        for( int col=ColN.length-1 ; col>=0 ; col-- )
          Row[col] = GeomTable.getValueAt(row, col);
        LayerTable.put(Layer, Row);
        return Row;  
      }    
    } 
    return null;
  }
  
  /**
   * Returns column 1 of the cached geometry row, the geometry column name, or null for an unknown
   * layer.
   */
  public String GetGeomFieldname(String DbPath, String Layer)
  {
    Object[] Info = GetGeomInfo(DbPath, Layer);
    if( Info != null )
      return (String) Info[GeomName];
    return null;
  }
  
  /**
   * First uses the statistics table, but only a row with last_verified set and all four extents
   * non-null. Failing that, it aggregates min and max over the layer's spatial index table
   * idx_<layer>_<geom>. The shape holds two corner points, lower-left and then upper-right, in the
   * layer's own CRS. An unknown layer makes Info null; the resulting exception is printed and
   * yields null.
   */
  public CGeoShape GetLayerExtent(String DbPath, String Layer)
  {
    try {

      Object[] Info = GetGeomInfo(DbPath, Layer);

      CGeoShape GeoRect = null;

      String SqlCmd = "Select extent_min_x, extent_min_y, extent_max_x, extent_max_y from geometry_columns_statistics "+
          "where lower(f_table_name)='"+Layer.toLowerCase()+"' "+
            "and lower(f_geometry_column)='"+((String)Info[GeomName]).toLowerCase()+"' "+
            "and last_verified is not null "+
            "and extent_min_x is not null "+
            "and extent_min_y is not null "+
            "and extent_max_x is not null "+
            "and extent_max_y is not null";
      Connection Connect = LocaConnMan.GetDbConnection(DbPath);
      Statement Stmt = Connect.createStatement();
      ResultSet Result = Stmt.executeQuery(SqlCmd);
      if( Result.next() ) {
        GeoRect = new CGeoShape((Integer) Info[CRSIdx]);
        GeoRect.Add(new CPoint((Double)Result.getObject(1), (Double)Result.getObject(2)));
        GeoRect.Add(new CPoint((Double)Result.getObject(3), (Double)Result.getObject(4)));
      }
      Result.close();

      if( GeoRect == null ) {
        SqlCmd = "Select min(xmin) as xmin, min(ymin) as ymin, max(xmax) as xmax, max(ymax) as ymax from idx_"+Layer+"_"+Info[GeomName];
        Result = Stmt.executeQuery(SqlCmd);
        if( Result.next() ) {
          GeoRect = new CGeoShape((Integer) Info[CRSIdx]);
          GeoRect.Add(new CPoint((Double)Result.getObject(1), (Double)Result.getObject(2)));
          GeoRect.Add(new CPoint((Double)Result.getObject(3), (Double)Result.getObject(4)));
        }
        Result.close();
      }
      Stmt.close();

      return GeoRect;

    } catch(Throwable ex ) { ex.printStackTrace(); }
    return null;
  }

  /**
   * Reads the column list from JDBC metadata. A type such as "VARCHAR(40)" is split into Type
   * "VARCHAR" and Size 40. The '(' must not be the first character. If the number does not parse,
   * the type text stays unchanged and COLUMN_SIZE supplies the size. Only text and uuidtext
   * columns are marked non-numeric; all others keep the CdbField default. A row that throws is
   * skipped.
   */
  public CdbField[] ReadFieldsInfo(Connection Connect, String DbPath, String Layer)
  {
    try {
      DatabaseMetaData MetaData = Connect.getMetaData();

      ResultSet Result = MetaData.getColumns(null, null, Layer, "%");

      ArrayList<CdbField> List = new ArrayList();
      while( Result.next() ) try {
        CdbField Field = new CdbField();
        String Text = Result.getString("TYPE_NAME");
        int size = -1, openIdx = Text.lastIndexOf('(');
        try {
          if( openIdx > 0 ) {
            int closeIdx = Text.lastIndexOf(')');
            if( closeIdx > openIdx ) {
              size = Integer.parseInt(Text.substring(openIdx+1,closeIdx));
              Text = Text.substring(0, openIdx).trim();
            }
          }
        } catch( Throwable ex ) { }
        Field.Name = Result.getString("COLUMN_NAME");
        Field.Type = Text;
        Field.Size = size > 0 ? size : Result.getInt("COLUMN_SIZE");
        if( Field.Type.compareToIgnoreCase("text") == 0 
            || Field.Type.compareToIgnoreCase("uuidtext") == 0 )
           Field.isNum = false;
        List.add(Field);
      } catch( Throwable ex ) { };
      Result.close();    
      return List.toArray(new CdbField[0]);

    } catch( Throwable ex ) { ex.printStackTrace(); }
    return null;
  }

  /**
   * Matches names exactly, case included, and returns the first hit; null inputs or no match give
   * null.
   */
  protected CdbField FindField(CdbField[] DbFields, String Name)
  {
    if( DbFields != null && Name != null )
      for( CdbField Field: DbFields )
        if( Field.Name.compareTo(Name) == 0 )
          return Field;
    return null;
  }

  /**
   * Holds the FieldsTable lock while GetGeomFieldname takes the instance lock inside GetGeomInfo.
   * The field array is cached even when the geometry field is not found; a null from
   * ReadFieldsInfo is not cached.
   */
  public CdbField[] GetFieldsInfo(String DbPath, String Layer)
  {
    synchronized( FieldsTable ) {
      Hashtable InfoTable = (Hashtable) FieldsTable.get(DbPath);
      if( InfoTable == null )
      FieldsTable.put(DbPath, InfoTable = new Hashtable());
      CdbField[] DbFields = (CdbField[]) InfoTable.get(Layer);
      if( DbFields != null ) {
        return DbFields;
      }
      DbFields = ReadFieldsInfo(LocaConnMan.GetDbConnection(DbPath), DbPath, Layer);
      if( DbFields != null ) {
        CdbField GeomField = null;
        String GeomName = GetGeomFieldname(DbPath, Layer);
        if( GeomName == null ) {
          System.err.println("GetFieldsInfo error: No Geometry Fieldname.");
        } else {
          // move the geometry field to the front of the list
          for( int idx=DbFields.length-1 ; idx>0 ; idx-- )
            if( GeomField != null )
              DbFields[idx] = DbFields[idx-1];
            else if( GeomName.compareToIgnoreCase(DbFields[idx].Name) == 0 ) {
              GeomField = DbFields[idx];
              DbFields[idx] = DbFields[idx-1];
            }
          if( GeomField == null )
            System.err.println("GetFieldsInfo error: Geometry Fieldname '"+GeomName+"' not found.");
          else
            DbFields[0] = GeomField;
        }    
        InfoTable.put(Layer, DbFields);
        return DbFields;
      }
      return null;
    }
  }

  /**
   * Holds the LayerTable lock while ReadInfoTable calls GetFieldsInfo, so the FieldsTable lock is
   * taken inside this one. A layer with no GucLayerInfo row is not cached and is read again on the
   * next call.
   */
  protected CDictInfo GetDictInfo(String DbPath, String Layer)
  {
    synchronized( LayerTable ) {
      Hashtable InfoTable = (Hashtable) LayerTable.get(DbPath);
      if( InfoTable == null )
        LayerTable.put(DbPath, InfoTable = new Hashtable() );
      CDictInfo DictInfo = (CDictInfo) InfoTable.get(Layer);
      if( DictInfo != null )
        return DictInfo;
      DictInfo = ReadInfoTable(LocaConnMan.GetDbConnection(DbPath), DbPath, Layer);
      if( DictInfo != null ) {
        InfoTable.put(Layer, DictInfo);
        return DictInfo;
      }
    }
    return null;
  }
  
  /**
   * Doubles single quotes so the text stays inside the SQL literal. full wraps it as %text%,
   * otherwise the pattern is text%. A leading '#' on the field name casts the column to TEXT
   * first, so "#ROWID" with prefix "roads." and "12" gives "cast(roads.ROWID as TEXT) like
   * '%12%'". FieldName must not be empty, because its first character is read.
   */
  private String GetFieldSearch(String PreTab, String FieldName, String SearchText, boolean full)
  { 
    SearchText = SearchText.replace("'", "''");
    String Search = full ? '%'+SearchText+'%' : SearchText+'%';
    if( FieldName.charAt(0) == '#' )
      return "cast("+PreTab+FieldName.substring(1)+" as TEXT) like '"+Search+"'";
    return PreTab+FieldName+" like '"+Search+"'";
  }
  
  /**
   * Empty search text yields "1=1", which matches every row. Otherwise the ident field, or ROWID
   * when none is set, is searched, and a name field, if set, is OR-ed in; for example "roads.id
   * like '%x%' or roads.name like '%x%'".
   */
  public String AddSqlSearch(CLayerInfo LayerInfo, String SearchText)
  {
    if( SearchText.length() > 0 ) {
      String AlphaWhere = "";
      String BetaWhere = "";
      String PreTab = "";
      if( LayerInfo.Name.length() > 0 )
        PreTab = LayerInfo.Name+".";
      if( LayerInfo.SearchIdent.length() > 0 ) 
        AlphaWhere = GetFieldSearch( PreTab, LayerInfo.SearchIdent, SearchText, true);
      else
        AlphaWhere = GetFieldSearch( PreTab, "#ROWID", SearchText, true);
      if( LayerInfo.SearchName.length() > 0 )
        BetaWhere = GetFieldSearch( PreTab, LayerInfo.SearchName, SearchText, true); 
      if( BetaWhere.length() > 0 ) {         
        if( AlphaWhere.length() > 0 )
          AlphaWhere = AlphaWhere+" or "+BetaWhere;
        else
          AlphaWhere = AlphaWhere+BetaWhere;
      }
      return AlphaWhere;
    }
    return "1=1";
  }
  
  /**
   * A leading '!' is stripped because layer service names carry it, as MakeLayerInfo adds. The
   * limit comes from the first GucSqlInfo row and is cached per database path. A missing path, a
   * missing row or an error gives -1, and that result is not cached.
   */
  public int GetRecordLimit(String Connect) 
  {
    Integer Limit = null;
    String DbConnect = Connect.startsWith("!") ? Connect.substring(1) : Connect;
    String DbPath = GetLocaConnProperty(DbConnect,"GeoPath");
    
    if( DbPath != null ) {
      if( (Limit = (Integer) LimitTable.get(DbPath)) != null )
        return Limit;
    
      try {
        String SqlSelect = "Select ROWID, MaxRecordCount from GucSqlInfo";
      
        Connection DbConnection = LocaConnMan.GetDbConnection(DbPath);
        Statement Stmt = DbConnection.createStatement();
        ResultSet Result = Stmt.executeQuery(SqlSelect);
        if( Result.next() )
          Limit = Result.getInt(2);
        Stmt.close();
        Result.close();      
      } catch( Throwable ex ) { ex.printStackTrace(); }
    
      if( Limit != null ) {
        LimitTable.put(DbPath,Limit);
        return Limit;      
      }
    }
    
    return -1;
  }
  
  /**
   * Reads one row for the layer. Ident and Descript are stored as CdbField objects looked up by
   * name, and are null when no field has that name. The scales are taken only if the driver
   * returns Double objects. A missing or empty PaintDef is replaced by a default CPaintDef. No row
   * or an error returns null.
   */
  protected CDictInfo ReadInfoTable(Connection Connect, String DbPath, String Layer)
  {
    CDictInfo DictInfo = null;

    try {
      String SqlSel = "Select NAME, Title, Ident, Descript, MinScale, MaxScale, PaintDef from "+LayerInfoTable+" where NAME = '"+Layer+"'";
      Statement Stmt = Connect.createStatement();
      ResultSet Result = Stmt.executeQuery(SqlSel);
      if( Result.next() ) 
      {
        Object Value = Result.getString(1);
        CDictInfo Info = new CDictInfo(DbPath,Value.toString());

        if( (Value = Result.getString(2)) != null && ((String)Value).length()>0 )
          Info.Title = Value.toString();

        if( (Value = Result.getString(3)) != null && ((String)Value).length()>0 )
          Info.Ident = FindField(GetFieldsInfo(DbPath,Layer),Value.toString());

        if( (Value = Result.getString(4)) != null && ((String)Value).length()>0 )
          Info.Descript = FindField(GetFieldsInfo(DbPath,Layer),Value.toString());

        if( (Value = Result.getObject(5)) != null && Value instanceof Double )
          Info.MinScale = (Double)Value;

        if( (Value = Result.getObject(6)) != null && Value instanceof Double )
          Info.MaxScale = (Double)Value;

        if( (Value = Result.getObject(7)) != null && ((String)Value).length()>0 )
          Info.PaintDef = new CPaintDef(Container,Value.toString());

        if( Info.PaintDef == null ) 
          Info.PaintDef = new CPaintDef();

        DictInfo = Info;
      }
      Stmt.close();

    } catch( Throwable ex ) { ex.printStackTrace(); }

    return DictInfo;
  }

  /**
   * The srsName attribute is expected to look like "EPSG:nnnn"; the first five characters are
   * skipped and the rest is parsed as the CRS code. The shape is converted to the blender's CRS
   * when it differs. Any parse or transform error is printed and yields null.
   */
  protected CGeoShape ConvertToShape(String Gml)
  {
    CGeoShape GeoShape = null;
    try {
      InputStream InStream = new ByteArrayInputStream(Gml.getBytes());
      Document Doc = Container.Xml2Dom(InStream);
      InStream.close();
      Node Root = Doc.getDocumentElement();
      NamedNodeMap Attr = Root.getAttributes();
      String Srs = Attr.getNamedItem("srsName").getNodeValue();
      CGeoShape Geo = new CGeoShape(Integer.parseInt(Srs.substring(5)));
      Blender.ReadGeoGml(Geo, Root, false);
      if( Geo.EPSG_CRS != Blender.EPSG_CRS )
        Geo = Container.TransformCRS(Geo, Blender.EPSG_CRS, true);
      GeoShape = Geo;
    } catch( Throwable ex ) { ex.printStackTrace(); }
    return GeoShape;
  }

  /**
   * Title and PaintDef XML have their single quotes doubled. A null Title is written as the text
   * "null", because String.valueOf turns null into that string. Scales of 0 or below and missing
   * fields become SQL NULL. Exceptions go to the caller, and the caches are not updated.
   */
  protected void UpdateDictInfo(CDictInfo DictInfo) throws Exception
  {
    String SqlUpd = "Update GucLayerInfo set"+
          " Title='"+String.valueOf(DictInfo.Title).replace("'", "''")+"'"+
          ",Ident="+ (DictInfo.Ident != null ? "'"+DictInfo.Ident.Name+"'" : "NULL")+
          ",Descript="+ (DictInfo.Descript != null ? "'"+DictInfo.Descript.Name+"'" : "NULL")+
          ",MinScale="+ (DictInfo.MinScale > 0.0 ? DictInfo.MinScale : "NULL")+
          ",MaxScale="+ (DictInfo.MaxScale > 0.0 ? DictInfo.MaxScale : "NULL")+
          ",PaintDef="+ (DictInfo.PaintDef != null ? "'"+String.valueOf(DictInfo.PaintDef.ToXml()).replace("'", "''")+"'" : "NULL")+
          " where NAME='"+DictInfo.Name+"'";

    Connection Connect = LocaConnMan.GetDbConnection(DictInfo.DbPath);
    Statement Stmt = Connect.createStatement();
    Stmt.executeUpdate(SqlUpd);
  }

  /**
   * Resolves the path to its service name and then to the record limit. A limit of 0 is replaced
   * by 1000000000, and a negative limit adds no clause; for example, 500 gives " Limit 500".
   */
  private String GetLimit(String DbPath )
  {
    Properties SvcProps;
    String Connect;
    if( DbPath != null )
    if( (SvcProps = LocaPropsMan.GetPathProps(DbPath)) != null )
    if( (Connect = SvcProps.getProperty("SvcName")) != null )
    {
      int Limit = GetRecordLimit(Connect);
      if( Limit == 0 ) Limit = 1000000000;
      if( Limit > 0 )
        return " Limit "+Limit;
    }
    return "";
  }
  
  /**
   * Builds a comma list of qualified column names that leaves out the geometry column, compared
   * case-insensitively. With the WithRowID bit set and no ROWID column of its own, "Layer.ROWID as
   * RowID" is put first. For example, fields [geom, name, len] give "roads.ROWID as
   * RowID,roads.name,roads.len". No columns give "NoFields".
   */
  private String GetFieldNames(String DbPath, String Layer, String GeomName, int Mode )
  {
    StringBuilder Builder = new StringBuilder();
    String RowID = "ROWID";
    String PreTab = Layer+".";
    String Names = "NoFields";
    boolean HasRowID = false;
    
    for( CdbField Field : GetFieldsInfo(DbPath,Layer) )
      if( GeomName==null || GeomName.compareToIgnoreCase(Field.Name) != 0 ) {
        if( RowID.compareToIgnoreCase(Field.Name) == 0 )
          HasRowID = true;
        if( Builder.length() > 0 )
          Builder.append(",");
        Builder.append(PreTab);
        Builder.append(Field.Name);        
      }
    if( !HasRowID && ((Mode & WithRowID) == WithRowID) ) {
      RowID = PreTab+RowID+" as RowID";
      if( Builder.length() > 0 )
        RowID = RowID+",";
      Builder.insert(0, RowID);
    }        
        
    if( Builder.length() > 0 )
      Names = Builder.toString();
    return Names;
  }
  
  /**
   * Column 1 of the result is always the geometry as GML. The statement is left open, so the
   * caller must close Features.getStatement(). With neither a box nor a query, the text stays
   * "NoSelect", which the database rejects, and the call throws.
   */
  protected ResultSet ReadFeatures(String DbPath, String Layer, String Query, CRect BBox, CDictInfo DictInfo, int Mode) throws Exception
  {
    Object[] Info = GetGeomInfo(DbPath, Layer);
    int Epsg = (Integer) Info[CRSIdx];
    String Geom = (String) Info[GeomName];
    String TabIdx = "idx_"+Layer+"_"+Geom;  
    String SqlSel = "NoSelect";
    String Crosses = "";

    if( BBox == null ) {
    
      if( Query != null && Query.length() > 0 ) {
        if( Mode == GeometryOnly )
          SqlSel = "Select AsGml(3,"+Layer+"."+Geom+") from "+Layer;
        else {
          String Fields = GetFieldNames(DbPath,Layer,Geom,Mode);
          SqlSel = "Select AsGml(3,"+Layer+"."+Geom+"),"+Fields+" from "+Layer;
        }
        SqlSel = SqlSel+" where ("+Query+") "+GetLimit(DbPath);
      }
      
    } else {

      // Normalize is called on the caller's box object; the transform below reassigns only the
      // local variable.
      BBox.Normalize();

      double MinX = BBox.Pt1X;
      double MaxX = BBox.Pt2X;
      double MinY = BBox.Pt1Y;
      double MaxY = BBox.Pt2Y;

    // transform to service coordinateSystem
    
      if( Epsg != Blender.EPSG_CRS ) {
        // For this one CRS pair only X is shifted by 32000000. Every other mismatch transforms all
        // four corners and takes the bounding box of the result.
        if( Epsg == 25832 && Blender.EPSG_CRS == 4647 ) {
          MinX -= 32000000;
          MaxX -= 32000000;
        } else {
          CGeoShape BoxShape = new CGeoShape(Blender.EPSG_CRS);
          BoxShape.Add(new CPoint(BBox.Pt1X, BBox.Pt1Y ));  
          BoxShape.Add(new CPoint(BBox.Pt1X, BBox.Pt2Y ));  
          BoxShape.Add(new CPoint(BBox.Pt2X, BBox.Pt2Y ));  
          BoxShape.Add(new CPoint(BBox.Pt2X, BBox.Pt1Y ));  
          BoxShape = Container.TransformCRS(BoxShape, Epsg, true);
          BBox = BoxShape.BBox;
          MinX = BBox.Pt1X; 
          MaxX = BBox.Pt2X; 
          MinY = BBox.Pt1Y; 
          MaxY = BBox.Pt2Y; 
        }
      }
    
      // A zero-size box is treated as a point, tested with Within; any other box uses Intersects
      // against its MBR, given the layer's CRS code.
      if( MinX == MaxX && MinY == MaxY )
        Crosses = " and Within(GeomFromText('POINT('||"+MinX+"||' '||"+MinY+"||')',"+Epsg+"),"+Geom+")";
      else
        Crosses = " and Intersects(BuildMbr("+MinX+","+MinY+","+MaxX+","+MaxY+","+Epsg+"),"+Geom+")";
        
      // The index join keeps only rows whose index box overlaps the search box. For example,
      // search X 0..10 and index xmin 5, xmax 15 pass because 5<10 and 15>0. The exact Crosses
      // test then runs on those rows. In geometry-only mode the filter column is added as column 2
      // and no limit is applied.
      if( Mode == GeometryOnly ) {
        String Fields = "";
        if( DictInfo.PaintDef.Filter != null && DictInfo.PaintDef.FilterName.length() > 0 )
          Fields = Fields+","+DictInfo.PaintDef.FilterName;
        SqlSel = "Select AsGml(3,"+Layer+"."+Geom+")"+Fields+" from "+Layer+", "+TabIdx+
               " where "+Layer+".rowid="+TabIdx+".pkid and xmin<"+MaxX+" and xmax>"+MinX+" and ymin<"+MaxY+" and ymax>"+MinY+Crosses;
      } else {
        String Fields = GetFieldNames(DbPath,Layer,Geom,Mode);
        SqlSel = "Select AsGml(3,"+Layer+"."+Geom+")"+","+Fields+" from "+Layer+", "+TabIdx+
               " where "+Layer+".rowid="+TabIdx+".pkid and xmin<"+MaxX+" and xmax>"+MinX+" and ymin<"+MaxY+" and ymax>"+MinY+Crosses+GetLimit(DbPath);
      }
    }
    Connection Connect = LocaConnMan.GetDbConnection(DbPath);
    Statement Stmt = Connect.createStatement();
    return Stmt.executeQuery(SqlSel);
  }

  /**
   * Layers are drawn in the order of the comma list, so later ones paint over earlier ones. The
   * image is transparent ARGB. Any error drops the whole image and returns null.
   */
  public Image GetLocaMapImage( String Connect, String Layers, int ImgW, int ImgH, CRect BBox)
  {
    try {
      String[] MapLayers = Layers.split(",");
      Properties Props = GetLocaProps(Connect);
      String DbPath = Props.getProperty("GeoPath");
      
      AffineTransform Trans = GetTransform(ImgW, ImgH, BBox);
      BufferedImage Map = new BufferedImage(ImgW, ImgH, BufferedImage.TYPE_INT_ARGB);
      Graphics2D mg = Map.createGraphics();
      mg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      mg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

      for( String Layer : MapLayers ) {
        
        CDictInfo DictInfo = GetDictInfo(DbPath, Layer);
        if( DictInfo == null )
          DictInfo = new CDictInfo(DbPath, Layer);

        ResultSet Features = ReadFeatures( DbPath, Layer, "", BBox, DictInfo, GeometryOnly);
        Hashtable Filter = null;
        // Uses the same condition as ReadFeatures, which adds the filter column as column 2 only
        // in this case, so the key is read only when that column exists.
        if( DictInfo.PaintDef.Filter != null && DictInfo.PaintDef.FilterName.length() > 0 ) 
          Filter = DictInfo.PaintDef.Filter;
        CPaintBrush BaseBrush = DictInfo.PaintDef.BaseBrush;
              
        while( Features.next() ) 
        {
          CGeoShape Geo = ConvertToShape((String)Features.getObject(1));
          CPaintBrush PaintBrush;
          
          if( Filter == null )
            PaintBrush = BaseBrush;
          else {
            // The filter column's value as a string selects a brush; a value with no entry falls
            // back to the base brush.
            String Key = Features.getObject(2).toString();          
            if( (PaintBrush = (CPaintBrush)Filter.get(Key)) == null )
              PaintBrush = BaseBrush;
          }

          Painter.RenderObj( mg, Trans, BBox, Geo, PaintBrush);
        }
        // Closes the statement that ReadFeatures left open for this layer.
        Features.getStatement().close();
        Features.close();
      }
      return Map;

    } catch( Throwable ex ) { ex.printStackTrace(); }
    return null;
  }

  /**
   * QueryService is expected to start with '!', which is stripped before looking up the path.
   * Returns null on success, with rows in Info.Result unless they were handed to the selection.
   * Any exception ends all layers and returns a German message naming the service and layer.
   */
  public String ReadAlphaLocaStd(ModFeatureInfo Info, boolean AlphaSmart )
  {
    String Thema = "";
    String DbPath = "";
    String QueryService = Info.QueryService;
    String CODE_ID = "ROWID";
    String ErrorTxt = null;
    ArrayList ListData = new ArrayList();
    int QueryCountMax = Info.QueryCountMax;
    
    try {

      DbPath = GetLocaConnProperty(QueryService.substring(1),"GeoPath");

      for( Enumeration nKeys=Info.QueryLayers.keys() 
         ; nKeys.hasMoreElements() 
         ; ) 
      {
        String NameKey = (String) nKeys.nextElement();
        CLayerInfo Layer = (CLayerInfo) Info.QueryLayers.get(NameKey);
        String AlphaField = CODE_ID;
        String BetaField = "";
        String FeatureQuery = "";
        
        // A feature query set on Info applies to every layer and takes precedence over each
        // layer's own query.
        if( Info.FeatureQuery != null && Info.FeatureQuery.length() > 0 )
          FeatureQuery = Info.FeatureQuery;
        if( FeatureQuery.length() == 0 )
          FeatureQuery = Layer.FeatureQuery;

        CDictInfo DictInfo = GetDictInfo(DbPath, Layer.Name);
        if( DictInfo == null )
          DictInfo = new CDictInfo(DbPath, Layer.Name);
        if( DictInfo.Ident != null && DictInfo.Ident.Name.length() > 0 )
          AlphaField = DictInfo.Ident.Name;
        if( DictInfo.Descript != null && DictInfo.Descript.Name.length() > 0 )
          BetaField = DictInfo.Descript.Name;
            
        String Header[];
        Object[][] FieldRow;
        Object Value;
        int Mode = WithRowID;
        int RoIdx = -1;
        int IdIdx = -1;
        int NmIdx = -1;
        int AddCount = 0;
        Thema = Layer.Text;

        ResultSet Features = ReadFeatures( DbPath, Layer.Name, FeatureQuery, Info.GeoRect, DictInfo, Mode);
        ResultSetMetaData SetMeta = Features.getMetaData();    
        // Column 1 is the GML, so headers and values start at JDBC column 2. For example, a select
        // of GML, ROWID, id, name gives three headers with RoIdx 0.
        int ColnCount = SetMeta.getColumnCount()-1;
        Header = new String[ColnCount];

        for( int coln=0 ; coln<ColnCount ; coln++ ) 
        { 
          Header[coln] = SetMeta.getColumnName(coln+2);
          if( CODE_ID.compareToIgnoreCase(Header[coln])==0)
            RoIdx = coln;
          if( AlphaField.compareToIgnoreCase(Header[coln])==0)
            IdIdx = coln;
          if( BetaField.compareToIgnoreCase(Header[coln])==0)
            NmIdx = coln;
        }
        // Without a matching description column, the second-to-last column is used, or column 0
        // when there is only one; five headers give index 3.
        if( NmIdx < 0 )
          NmIdx = Header.length > 1 ? Header.length-2 : 0;
        
        while( Features.next() ) 
        {
          String Gml = (String) Features.getObject(1);
          CGeoShape Geom = ConvertToShape(Gml);
          
          FieldRow = new Object[ColnCount][2];
          for( int coln=0 ; coln<ColnCount ; coln++ ) 
          { 
            Value = Features.getObject(coln+2);
            FieldRow[coln][0] = Header[coln];
            FieldRow[coln][1] = Value != null ? Value.toString() : "";
          }         
          // Each data row holds the name/value pairs first, then layer type, shape, services,
          // layer name, ArcID, the "#ROWID" key name and its value, the layer info, and the ident
          // and name values.
          Object[] DataRow = new Object[12];
          DataRow[0] = FieldRow;
          DataRow[1] = Layer.TypeName;
          DataRow[2] = Geom;
          DataRow[3] = QueryService;
          DataRow[4] = Layer.MapService;
          DataRow[5] = Layer.Name;
          DataRow[6] = Layer.ArcID;
          DataRow[7] = "#ROWID";
          DataRow[8] = RoIdx >= 0 ? FieldRow[RoIdx][1] : null;
          DataRow[9] = Layer;
          DataRow[10] = IdIdx >= 0 ? FieldRow[IdIdx][1] : "";
          DataRow[11] = NmIdx >= 0 ? FieldRow[NmIdx][1] : "";
          ListData.add(DataRow);
        }
        Features.close();
        
        // With AlphaSmart, each layer's rows go straight to the container's selection and the list
        // is emptied. The loop stops once the shared counter passes its maximum. Without
        // AlphaSmart, AddCount stays 0, so the countdown below never ends the loop.
        if( AlphaSmart )
        {
          Object[][] Data = new Object[ListData.size()][0];
          ListData.toArray(Data);
          ListData.clear();
          IKeyHole Key = (IKeyHole) Container;
          AddCount = Key.AddToSelection(Data,Info);
          if( Info.RecordCounter != null &&
              Info.RecordCounter.GetCounter() > Info.RecordCounter.QueryCountMax )
            break;        
        }
        if( Info.QueryCountMax < 0 ) continue;
        QueryCountMax -= AddCount;
        if( QueryCountMax <= 0 ) break;
      }

      if( ErrorTxt == null && ListData.size() > 0 ) {
        Object[][] Data = new Object[ListData.size()][0];
        ListData.toArray(Data);
        Info.Result = Data;
      }
      return ErrorTxt;

    } catch( Throwable ex ) { ex.printStackTrace(); }
    
    ErrorTxt = "Der GeoService "+QueryService+" hat für\n"+
                    "das Thema "+Thema+"\n"+
                    "kein gültiges Ergebnis zurückgegeben.";

    return ErrorTxt;
  }

  /**
   * A field name starting with '#' is compared as a number without quotes, any other name as a
   * quoted string, and no name means numeric FID. For example, "#GID" with 17 gives "GID=17", and
   * "Name" with O'Neil gives "Name='O''Neil'". Only the first matching row's geometry is returned;
   * no match or an error gives null.
   */
  public final CGeoShape ReadGeoLocaStd(String GeoService, String LayerID, String FldName, String UID)
  {
    CGeoShape GeoShape = null;
    try {
      boolean isNumeric = true;
      String FName = "FID";
      if( FldName != null && FldName.length() > 0 ) {
        if( FldName.charAt(0) == '#' )
          FName = FldName.substring(1);
        else { 
          isNumeric = false;
          FName = FldName;
        }
      }
      String Query = FName+"="+(isNumeric ? UID : "'"+String.valueOf(UID).replace("'", "''")+"'");

      String DbPath = GetLocaConnProperty(GeoService.substring(1),"GeoPath");
      CDictInfo DictInfo = GetDictInfo(DbPath, LayerID);
      
      ResultSet Features = ReadFeatures( DbPath, LayerID, Query, null, DictInfo, GeometryOnly );

      if( Features.next() ) 
      {
        GeoShape = ConvertToShape((String)Features.getObject(1));
      }
    } catch( Throwable ex ) { ex.printStackTrace(); }
    return GeoShape;
  }
  
  /**
   * Maps map coordinates to pixels, with Y flipped so that north is at the top. For example, box
   * (0,0)-(100,50) on 200×100 pixels gives sx=sy=2; map point (0,50) maps to pixel (0,0) and
   * (100,0) maps to (200,100). A zero-width or zero-height box makes the scale infinite.
   */
  protected AffineTransform GetTransform( int ImgW, int ImgH, CRect BBox)
  {
    double MapdX = BBox.Pt2X-BBox.Pt1X;
    double MapdY = BBox.Pt2Y-BBox.Pt1Y;
    double UnitdX = MapdX/ImgW;
    double UnitdY = MapdY/ImgH;
    double sx = 1/UnitdX;
    double sy = 1/UnitdY;    
    
    return new AffineTransform(sx, 0,  0, -sy, -BBox.Pt1X*sx, BBox.Pt2Y*sy );        
  }
  
  /**
   * Looks only at direct children. The Envelope must be the first child node of gml:boundedBy, so
   * a whitespace text node before it makes that element skipped. The first positive code found is
   * returned; a code that does not parse or no match at all throws.
   */
  public int GetElementEPSG(Node ElementRoot) throws Exception
  {
    int EPSG = 0;
    NodeList Tops = ElementRoot.getChildNodes();
    int len = Tops.getLength();
    for(int idx=0 ; idx<len ; idx++ ) 
    {
      Node Top = (Node) Tops.item(idx), Box, Srs;
      if( Top.getNodeName().compareTo("gml:boundedBy")==0 && (Box = Top.getFirstChild()) != null )
      {
        if( Box.getNodeName().compareTo("gml:Envelope")==0 && (Srs = Box.getAttributes().getNamedItem("srsName")) != null )
        {
          try {
            EPSG = Integer.parseInt(Srs.getNodeValue().substring(5));
          } catch( Exception ex ) { }
          if( EPSG > 0 )
            return EPSG;
        }
      }
    }
    if( EPSG <= 0 )
      throw( new Exception("GetElementEPSG: srsName Attribute in Envelope tag not found or not valid."));
    return EPSG;
  }

  /**
   * Column 0 of the model is the layer name and column 2 its geometry type text. Point and
   * MultiPoint map to Vektor|Punkt, Line kinds to Vektor|Linie, and Polygon kinds to
   * Vektor|Fläche. Any other type leaves the CLayerInfo default. Both services are set to "!" plus
   * the connection name, which GetRecordLimit and ReadAlphaLocaStd later strip.
   */
  public CLayerInfo MakeLayerInfo(TableModel LayersModel, int ModelIndex, String ConnectionName)
  {
    String DbPath = "";
    String Name = LayersModel.getValueAt(ModelIndex, 0).toString();
    CDictInfo DictInfo = null;
    CLayerInfo LayerInfo = new CLayerInfo();
    
    LayerInfo.Text = Name;
    LayerInfo.Name = Name;
    String Type = LayersModel.getValueAt(ModelIndex, GeomTypIdx).toString();
    if( Type.compareTo(GeoType[1]) == 0 ||
        Type.compareTo(GeoType[4]) == 0 )
      LayerInfo.Type = Vektor | Punkt;
    else if( Type.compareTo(GeoType[2]) == 0 ||
      Type.compareTo(GeoType[5]) == 0 )
      LayerInfo.Type = Vektor | Linie;
    else if( Type.compareTo(GeoType[3]) == 0 ||
      Type.compareTo(GeoType[6]) == 0 )
      LayerInfo.Type = Vektor | Fläche;
    LayerInfo.MapService = LayerInfo.QueryService = "!"+ConnectionName;

    Properties ConnProps = GetLocaProps(ConnectionName);
    if( ConnProps != null && (DbPath = ConnProps.getProperty("GeoPath")) != null )
      DictInfo = GetDictInfo(DbPath, Name);
    if( DictInfo == null )
      DictInfo = new CDictInfo(DbPath, Name);

    // Text is replaced by the dictionary title, which also happens for a new default CDictInfo
    // when no entry exists.
    LayerInfo.Text = DictInfo.Title;
    if( DictInfo.Ident != null )
      LayerInfo.SearchIdent = DictInfo.Ident.toString();
    if( DictInfo.Descript != null )
      LayerInfo.SearchName = DictInfo.Descript.toString();
    LayerInfo.ScaleMin = DictInfo.MinScale;
    LayerInfo.ScaleMax = DictInfo.MaxScale;
    
    return LayerInfo;    
  }
  
  /**
   * Returns "r,g,b,a" with each colour part from 0 to 255. Alpha is 120 for fills, so they stay
   * partly see-through, and 255 for borders.
   */
  protected String MakeRandColor(boolean Fill)
  {
    int g = (int)(Math.random()*256);
    int b = (int)(Math.random()*256);
    int a = Fill ? 120 : 255;
    int r = (int)(Math.random()*256);    
    return r+","+g+","+b+","+a;
  }
  
  /**
   * Draws an 80×40 preview over a gray background with white lower-left and upper-right quadrants.
   * The area bit is tested before the line bit, and the line bit before the point bit, so combined
   * flags show the first match. The area is the rectangle (20,10)-(60,30). The line runs
   * (80,0)→(0,40)→(0,0)→(80,40), and the point sits at (40,20).
   */
  protected ImageIcon MakeSampleImage(int Type, CPaintBrush Brush)
  {
    int w = 80, h = 40;
    int w2 = w/2, h2 = h/2;
    BufferedImage Img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    
    Graphics2D mg = Img.createGraphics();
    mg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    mg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    mg.setColor(Color.gray);
    mg.fillRect(0, 0, w, h);
    mg.setColor(Color.white);
    mg.fillRect(0, h2, w2, h2);
    mg.fillRect(w2, 0, w2, h2);
   
    if( (Type & Fläche) == Fläche )
    {
      double w4 = w2/2, h4 = h2/2;
      double[] PtsX = { w4, w-w4, w-w4,  w4, w4 };
      double[] PtsY = { h4,  h4, h-h4, h-h4, h4 };
      CPolygon Poly = new CPolygon(PtsX, PtsY, new CRect(w4, h4, w-w4, h-h4));
      Painter.DrawPolygon(mg, Painter.NoTrans, new CRect(0d,0d,w,h), Poly, Brush );            
    } else if( (Type & Linie) == Linie ) {
      double[] PtsX = { w,0d   ,0d,w    };
      double[] PtsY = {0d,  h,0d, h };
      Painter.DrawPolyLine(mg, Painter.NoTrans, PtsX, PtsY, true, Brush );      
    } else if( (Type & Punkt) == Punkt ) {
      Painter.DrawPoint(mg, Painter.NoTrans, new CPoint(w2,h2), Brush );            
    }
    
    return new ImageIcon(Img);
  }

  /**
   * Creates the table and a unique index on NAME if missing, then inserts a row only when none
   * exists for the layer. Existing rows are never changed. A new row gets the layer name as title
   * and a base brush with random border and fill colours. Errors are printed and otherwise
   * ignored.
   */
  protected void MakeGucInfoEntry(String DbPath, String Layer) 
  {
    try {
      String SqlCreate = "Create Table if not exists "+LayerInfoTable+" ("
                             +      "ROWID INTEGER NOT NULL Primary Key"
                             +",NAME TEXT NOT NULL"
                             +",Title TEXT NOT NULL"
                             +",Ident TEXT"
                             +",Descript TEXT"
                             +",MinScale REAL"
                             +",MaxScale REAL"
                             +",PaintDef TEXT)";

      String SqlIndex = "Create unique Index if not exists idx_"+LayerInfoTable+"_name on "+LayerInfoTable+" (NAME)";

      String SqlInsert = "Insert into "+LayerInfoTable+" (NAME, Title, PaintDef) Values ('"+Layer+"','"+Layer+"','";
      String SqlSelect = "Select * from "+LayerInfoTable+" where NAME = '"+Layer+"'";      
      Connection Connect = LocaConnMan.GetDbConnection(DbPath);
      Statement Stmt = Connect.createStatement();
      Stmt.execute(SqlCreate);
      Stmt.close();

      Stmt = Connect.createStatement();
      Stmt.execute(SqlIndex);
      Stmt.close();

      Stmt = Connect.createStatement();
      ResultSet Result = Stmt.executeQuery(SqlSelect);
      if( Result.next() ) 
        Stmt.close(); 
      else 
      {
        Stmt.close();
        Stmt = Connect.createStatement();
        String PaintDef = "<SirisPaintDef><OtherValues><Brush Class=\"Base\"><Border>"+MakeRandColor(false)+"</Border><Fill>"+MakeRandColor(true)+"</Fill></Brush></OtherValues></SirisPaintDef>";
        Stmt.execute(SqlInsert+PaintDef+"')");
        Stmt.close();
      }
      Result.close();

    } catch( Throwable ex ) { ex.printStackTrace(); }
  }

  /**
   * MaxCount above 0 is used as given, 0 becomes 1000000000, and a negative or unparsable value
   * gives 25000; "-5" and "abc" both give 25000. The first existing row is updated, otherwise one
   * is inserted. The cache is set directly, so GetRecordLimit returns the new value without
   * reading the table.
   */
  protected void MakeGucSqlEntry(String DbPath, String MaxCount) 
  {
    try {
      Integer Limit, SqlLimit = new Integer(25000);
      try {
        if( (Limit = new Integer(Integer.parseInt(MaxCount))).intValue() > 0 )
          SqlLimit = Limit;
        else if( Limit.intValue() == 0 )
          SqlLimit = new Integer(1000000000);
      }
      catch( Throwable ex ) { }

      String SqlCreate = "Create Table if not exists "+SqlInfoTable+" (ROWID INTEGER NOT NULL Primary Key, MaxRecordCount INTEGER)";
      String SqlInsert = "Insert into "+SqlInfoTable+" (MaxRecordCount) Values ("+SqlLimit.intValue()+")";
      String SqlSelect = "Select ROWID from "+SqlInfoTable;
      
      Connection Connect = LocaConnMan.GetDbConnection(DbPath);
      Statement Stmt = Connect.createStatement();
      Stmt.execute(SqlCreate);
      Stmt.close();

      Stmt = Connect.createStatement();
      ResultSet Result = Stmt.executeQuery(SqlSelect);
      if( Result.next() ) 
        SqlInsert = "Update "+SqlInfoTable+" set MaxRecordCount = "+SqlLimit.intValue()+" where ROWID="+Result.getInt(1);
      Stmt.close();
      Result.close();
      
      Stmt = Connect.createStatement();
      Stmt.execute(SqlInsert);
      Stmt.close();

      LimitTable.put(DbPath,SqlLimit);
      
    } catch( Throwable ex ) { ex.printStackTrace(); }
  }

}
