/*
 * Bean form of the SQL call, with a no-argument constructor and a get/set pair for each field, so
 * that XMLEncoder can write it. CSqlSet.TestOpen builds one from the encrypted commands and the
 * encrypted datasource and user string, then encodes it as XML into the request body.
 */
package SqlSet;

public
class CXSqlCall
{
  /**
   * The five-argument constructor sets neither SourceID nor SqlCmd; only their setters fill them.
   */
  private String   SourceID = null;
  private String[] SqlCmd   = null;
  /**
   * CmdCip has one encrypted entry per command, left null where the command was null; Cipher holds
   * the encrypted datasource, separator and user string.
   */
  private byte[][] CmdCip;
  private byte[]   Cipher;
  private Object[] Lob;
  private boolean  Diag;
  private boolean  N2ES;        // NULL values to empty strings ?

  /**
   * XMLEncoder needs this public no-argument constructor to create the default instance it
   * compares properties against.
   */
  public
  CXSqlCall()
  {
  } // CXSqlCall()

  public
  CXSqlCall(byte[][] SqlCmd,
            byte[]   Source,
            Object[] Lob,
            boolean  n2es,
            boolean  diag)
  {
    this.CmdCip = SqlCmd;
    this.Cipher = Source;
    this.Lob    = Lob;
    this.N2ES   = n2es;
    this.Diag   = diag;
  } // CXSqlCall()

  public
  String getSourceID()
  {
    return SourceID;
  } // getSourceID()

  public
  void setSourceID(String SourceID)
  {
    this.SourceID = SourceID;
  } // setSourceID()

  public
  String[] getSqlCmd()
  {
    return SqlCmd;
  } // getSqlCmd()

  public
  void setSqlCmd(String[] SqlCmd)
  {
    this.SqlCmd = SqlCmd;
  } // setSqlCmd()

  public
  byte[][] getCmdCip()
  {
    return CmdCip;
  } // getCmdCip()

  public
  void setCmdCip(byte[][] CmdCip)
  {
    this.CmdCip = CmdCip;
  } // setCmdCip()

  public
  byte[] getCipher()
  {
    return Cipher;
  } // getCipher()

  public
  void setCipher(byte[] Cipher)
  {
    this.Cipher = Cipher;
  } // setCipher()

  public
  Object[] getLob()
  {
    return Lob;
  } // getLob()

  public
  void setLob(Object[] Lob)
  {
    this.Lob = Lob;
  } // setLob()

  public
  boolean getDiag()
  {
    return Diag;
  } // getDiag()

  public
  void setDiag(boolean Diag)
  {
    this.Diag = Diag;
  } // setDiag()

  public
  boolean getN2ES()
  {
    return N2ES;
  } // getN2ES()

  public
  void setN2ES(boolean N2ES)
  {
    this.N2ES = N2ES;
  } // setN2ES()

} // CXSqlCall
