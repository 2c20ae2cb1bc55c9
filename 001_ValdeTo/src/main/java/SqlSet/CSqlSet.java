package SqlSet;

import Crypto.Cipher;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Properties;

public
class CSqlSet
{
  public static final String CONTENT_BYTE  = "application/zip";

  protected String WebService;
  protected String User;
  protected String NoInfo = "No further particulars.";
  private Cipher   MainCipher = null;
  private Properties DsnType = new Properties();
  private String   CipherID = null;
  private final char DatSep = (char)0xFF;
  private boolean  Diag = false;

  public
  CSqlSet(String WebService,
          Cipher CurrentCipher,
          String UserID,
          String UserPassword,
          boolean DiagFlag)
  {
    this.WebService = WebService;
    this.MainCipher = CurrentCipher;
    this.CipherID = MainCipher.GetMethodID();
    this.User = UserID + DatSep + UserPassword;
    this.Diag = DiagFlag;
  } // CSqlSet()

  synchronized public
  void SetUser(String UserID,
               String UserPassword)
  {
    this.User = UserID + DatSep + UserPassword;
  } // SetUser()

  synchronized protected
  CSqlInfo WrapInfo(String Datasource,
                    String SqlCmd,
                    boolean NullToEmptyStr)
  {
    String[] Sql = new String[1];

    Sql[0]  = SqlCmd;
    return new CSqlInfo(Datasource,
                        Sql,
                        null,
                        NullToEmptyStr);
  } // WrapInfo()

  synchronized protected
  CSqlInfo WrapInfo(String Datasource,
                    String[] SqlCmd,
                    Object[] Lob)
  {
    return new CSqlInfo(Datasource,
                        SqlCmd,
                        Lob,
                        false);
  } // WrapInfo()

  protected String GetTypeName(int DbType)
  {
    String Name = "";

    switch (DbType)
      {
      default:
      case ISqlSet.DB_UNKNOWN:  Name= "unknown"; break;
      case ISqlSet.DB_INFORMIX: Name = "informix"; break;
      case ISqlSet.DB_ORACLE:   Name = "oracle"; break;
      case ISqlSet.DB_ACCESS:   Name = "access"; break;
      case ISqlSet.DB_POSTGRES: Name = "postgres"; break;
      case ISqlSet.DB_MSSQL:    Name = "mssql"; break;
      case ISqlSet.DB_SQLITE:   Name = "sqlite"; break;
      }

    return Name;
  } // GetTypeName()

  public
  int GetDatabaseType(String Datasource)
  {
    int    Result = -1; // unknown type
    String Type = null;

    try
      {
        if ((Type = DsnType.getProperty(Datasource)) == null) // Client cache not filled ?
          {
            // Ask the Web server for the datasource type.
            ObjectInputStream InStream = OpenWebService("?service=DataBase&action=SqlGetType",
                                                        WrapInfo(Datasource,
                                                                 (String[])null,
                                                                 (Object[])null));
            // Get the result set. The type is returned in the error field.
            CRowSet RowSet = (CRowSet)InStream.readObject();

            // Close the data stream
            InStream.close();

            if ((Type = RowSet.Error) != null)
              {
                if (Type.compareToIgnoreCase("DbType=mssql") == 0)
                  Result = ISqlSet.DB_MSSQL;
                else if (Type.compareToIgnoreCase("DbType=access") == 0)
                  Result = ISqlSet.DB_ACCESS;
                else if (Type.compareToIgnoreCase("DbType=sqlite") == 0)
                  Result = ISqlSet.DB_SQLITE;
                else if (Type.compareToIgnoreCase("DbType=oracle") == 0)
                  Result = ISqlSet.DB_ORACLE;
                else if (Type.compareToIgnoreCase("DbType=postgres") == 0)
                  Result = ISqlSet.DB_POSTGRES;
                else if (Type.compareToIgnoreCase("DbType=informix") == 0)
                  Result = ISqlSet.DB_INFORMIX;
              } // if return message valid

            if (Result != -1)
              DsnType.setProperty(Datasource, String.valueOf(Result));
          } // get datasource type from webserver
        else
          Result = Integer.parseInt(Type);
      } // try

    catch (Throwable ex)
      {
        String Error;
        if ((Error = ex.getMessage()) == null)
          Error = this.NoInfo;
        Error = ex.getClass().getName() + ": " + Error;
        System.err.println("GetDatabaseType(" + Datasource + "): " + Error);
      }

    if (this.Diag)
    {
      String res = Type == null ? "null" : Type;
      System.err.println("GetDatabaseType(" + Datasource + ") => result='" + res
                         + "' type=" + GetTypeName(Result) + "(" + Result + ").");
    }

    return Result;
  } // GetDatabaseType()

  public
  String SqlSelect(String Datasource,
                   String SqlCmd,
                   SetBox    Result,
                   InfoBox   Header,
                   boolean   NullToEmptyStr)
  {
    String Error = null;
    ObjectInputStream InStream = null;

    try
      {
      if (this.Diag)
        {
          System.out.println("SqlSelect diag(open): DB=" + Datasource);
          System.out.println("SqlSelect diag(ois): DB=" + Datasource + " SQL=" + SqlCmd);
          InputStream ds = OWSDiag("?service=DataBase&action=SqlSelect",
                                   WrapInfo(Datasource,
                                            SqlCmd,
                                            NullToEmptyStr));
          byte[] buf = new byte[64 * 1024 + 8];
          String res;
          int br = ds.read(buf, 0, 64 * 1024);
          ds.close();
          res = new String(buf);
          System.out.println("sql bytes returned=" + br + " result=" + res);
        }

      // Send the SQL command to execute on Web server.
      InStream = OpenWebService("?service=DataBase&action=SqlSelect",
                                                  WrapInfo(Datasource,
                                                           SqlCmd,
                                                           NullToEmptyStr));

      // The first object list is the server response.
      //
      Object Response = (Object)InStream.readObject();

      if (this.Diag)
        System.out.println("SqlSelect response class = " + Response.getClass().getName());

      // Usually we get a InfoBox if all succeeded.
      if (Response instanceof InfoBox)
        {
          CRowSet    RowSet  = null;
          LinkedList RowList = new LinkedList();

          if (Header != null)
          {
            // Get the field descriptions and types for later use
	    Header.Info = ((InfoBox)Response).Info;
	    Header.Type = ((InfoBox)Response).Type;
          }

          // Read row sets until the last one arrives.
          for ( ; ; )
            {
              // Get the current row
              RowSet = (CRowSet)InStream.readObject();
              if (RowSet.isLast)
                {
                  if (this.Diag)
                    System.out.println("SqlSelect all RowSets received.");

                  if (RowSet.Error != null)
                    {
                      System.err.println(RowSet.Error);
                      Error = RowSet.Error;
                    }

                  // Did we get any result set ?
                  if (Error == null)
                    {
                      Object[][] SqlSet1 = new Object[RowList.size()][0];
                      RowList.toArray(SqlSet1);
                      Result.Set = SqlSet1;
                    }
		                  break;
                } // if last rowset in packet received

              RowList.add(RowSet.Row);
            } // for all rowsets
        } // if object instanceof InfoBox
      else // The object is a CRowSet
        {
          // We have received no data row for the client so we where not able to get the
          // field names to pack them into the object structure. So we get the exception
          // message directly from the response.
          Error = ((CRowSet)Response).Error;
        }

      // Close the data stream
      InStream.close();
    } // try

    catch (Throwable ex)
      {
        // Compose the server error message
        if ((Error = ex.getMessage()) == null)
          Error = this.NoInfo;
        Error = ex.getClass().getName() + ": " + Error;
        // Release the response stream and connection
        if (InStream != null)
          try { InStream.close(); } catch (Exception CloseEx) { }
      }

    return Error;
  } // SqlSelect()

  public
  String SqlPrepared(String Datasource,
                     String[]   SqlCmd,
                     Object[]   Lob)
  {
    String Error = null;

    try
      {
        // Send the SQL command to execute on Web server.
        ObjectInputStream InStream = OpenWebService("?service=DataBase&action=SqlPrepared",
                                                    WrapInfo(Datasource, SqlCmd, Lob));

        // Get the result set(s)
        CRowSet RowSet = (CRowSet)InStream.readObject();

        // Close the data stream
        InStream.close();

        // Pickup the error message
        Error = RowSet.Error;
      }

    catch (Throwable ex)
      {
        // Compose the server error message
        if ((Error = ex.getMessage()) == null)
          Error = this.NoInfo;
        Error = ex.getClass().getName() + ": " + Error;
      }

    return Error;
  } // SqlPrepared()

  public
  String SqlCommand(String   Datasource,
                    String[] SqlCmd,
                    Object[] Lob)
  {
    String Error = null;

    try
      {
        // Send the SQL command to execute on Web server.
        ObjectInputStream InStream = OpenWebService("?service=DataBase&action=SqlCommand",
                                                    WrapInfo(Datasource, SqlCmd, Lob));

        // Get the result set(s). This includes the exceptions.
        CRowSet RowSet = (CRowSet)InStream.readObject();

        // Close the data stream
        InStream.close();

        // Pickup the error message
        Error = RowSet.Error;
      }

    catch (Throwable ex)
      {
        // Compose the server error message
        if ((Error = ex.getMessage()) == null)
          Error = this.NoInfo;
        Error = ex.getClass().getName() + ": " + Error;
      }
    return Error;
  } // SqlCommand()

  protected
  ObjectInputStream OpenWebService(String Service, CSqlInfo Info)
    throws Exception
  {
    String Url = this.WebService + Service;
    URL Resource = new URL(Url);
    byte[][] SqlCmd = null;

    if (Info.SqlCmd != null)
      {
        SqlCmd = new byte[Info.SqlCmd.length][];

        for (int idx = 0; idx < Info.SqlCmd.length; idx++)
          {
            if (Info.SqlCmd[idx] != null)
              SqlCmd[idx] =
                this.MainCipher.Encrypt(this.MainCipher.ParMarshal(Info.SqlCmd[idx]));
          }
      }
    byte[] SourceID =
      this.MainCipher.Encrypt(this.MainCipher.ParMarshal(Info.Source + DatSep + this.User));

    // Create a SQL structure
    CSqlCall Call = new CSqlCall(SqlCmd,
                                 SourceID,
                                 Info.Lob,
                                 Info.N2ES,
                                 this.Diag);
    // Save cipher id to transmit
    Call.SourceID = this.CipherID;

    // Get length of user parameter data
    int length = SourceID.length;

    // Create an output array and stream.
    ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(16 * 1024);
    ObjectOutputStream OutStream     = new ObjectOutputStream(ByteStream);

    OutStream.writeObject(Call);
    OutStream.writeInt(length);
    OutStream.writeInt(length);
    OutStream.flush();
    OutStream.close();

    // Open the HTTP client connection and get the response.
    URLConnection Connection = Resource.openConnection();
    Connection.setUseCaches(false);
    Connection.setDoOutput(true);
    Connection.setRequestProperty("Content-Type", CONTENT_BYTE);
    Connection.setRequestProperty("Content-Length", String.valueOf(ByteStream.size()));
    ByteStream.writeTo(Connection.getOutputStream());
    ByteStream.flush();
    ByteStream.close();

    // Create an object input stream on the return channel; it accepts the
    // package's own response types and the standard Java value types only.
    ObjectInputStream InStream = new ObjectInputStream(Connection.getInputStream());
    InStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("SqlSet.*;java.**;!*"));
    return InStream;
  } // OpenWebService()

  protected
  InputStream TestOpen(String Service, CSqlInfo Info)
    throws Exception
  {
    String Url = this.WebService + Service;
    URL Resource = new URL(Url);
    byte[][] SqlCmd = null;

    if (Info.SqlCmd != null)
      {
        SqlCmd = new byte[Info.SqlCmd.length][];

        for (int idx = 0; idx < Info.SqlCmd.length; idx++)
          {
            if (Info.SqlCmd[idx] != null)
              SqlCmd[idx] =
                this.MainCipher.Encrypt(this.MainCipher.ParMarshal(Info.SqlCmd[idx]));
          }
      }

    byte[] SourceID =
      this.MainCipher.Encrypt(this.MainCipher.ParMarshal(Info.Source + DatSep + this.User));

    // Create a SQL structure
    CXSqlCall XCall = new CXSqlCall(SqlCmd,
                                    SourceID,
                                    Info.Lob,
                                    Info.N2ES,
                                    this.Diag);

    ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(16 * 1024);

    XMLEncoder XmlEncoder = new XMLEncoder(ByteStream);
    XmlEncoder.writeObject(XCall);
    XmlEncoder.close();

    // Open the HTTP client connection and get the response.
    URLConnection Connection = Resource.openConnection();
    Connection.setUseCaches(false);
    Connection.setDoOutput(true);
    Connection.setRequestProperty("Content-Type", CONTENT_BYTE);
    Connection.setRequestProperty("Content-Length", String.valueOf(ByteStream.size()));
    ByteStream.writeTo(Connection.getOutputStream());
    ByteStream.flush();
    ByteStream.close();

    // Return the response input stream
    return Connection.getInputStream();
  } // TestOpen()

  protected
  InputStream OWSDiag(String Service, CSqlInfo Info)
    throws Exception
  {
    String Url = this.WebService + Service;
    URL Resource = new URL(Url);
    byte[][] SqlCmd = null;

    if (Info.SqlCmd != null)
      {
        SqlCmd = new byte[Info.SqlCmd.length][];

        for (int idx = 0; idx < Info.SqlCmd.length; idx++)
          {
            if (Info.SqlCmd[idx] != null)
              SqlCmd[idx] =
                this.MainCipher.Encrypt(this.MainCipher.ParMarshal(Info.SqlCmd[idx]));
          }
      }
    byte[] SourceID =
      this.MainCipher.Encrypt(this.MainCipher.ParMarshal(Info.Source + DatSep + this.User));

    // Create a SQL structure
    CSqlCall Call = new CSqlCall(SqlCmd,
                                 SourceID,
                                 Info.Lob,
                                 Info.N2ES,
                                 this.Diag);
    // Save cipher id to transmit
    Call.SourceID = this.CipherID;

    // Get length of user parameter data
    int length = SourceID.length;

    // Create an output array and stream.
    ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(16 * 1024);
    ObjectOutputStream OutStream     = new ObjectOutputStream(ByteStream);

    OutStream.writeObject(Call);
    OutStream.writeInt(length);
    OutStream.writeInt(length);
    OutStream.flush();
    OutStream.close();

    // Open the HTTP client connection and get the response.
    URLConnection Connection = Resource.openConnection();
    Connection.setUseCaches(false);
    Connection.setDoOutput(true);
    Connection.setRequestProperty("Content-Type", CONTENT_BYTE);
    Connection.setRequestProperty("Content-Length", String.valueOf(ByteStream.size()));
    ByteStream.writeTo(Connection.getOutputStream());
    ByteStream.flush();
    ByteStream.close();

    // Return the raw response input stream
    return Connection.getInputStream();
  } // OWSDiag()
} // CSqlSet
