package SqlSet;

import java.io.Serializable;

// The SQL data structure to be transmitted across the external channel.
//
class CSqlCall implements Serializable
{
  String[]   SqlCmd   = null;
  String     SourceID = null;
  byte[][]   CmdCip;
  byte[]     Cipher;
  Object[]   Lob;
  boolean    Diag;
  boolean    N2ES;                   // NULL values to empty strings ?

  public
  CSqlCall(byte[][] sqlcmd,
           byte[]   source,
           Object[] lob,
           boolean  n2es,
           boolean  diag)
  {
    this.CmdCip = sqlcmd;
    this.Cipher = source;
    this.Lob    = lob;
    this.N2ES   = n2es;
    this.Diag   = diag;
  } // CSqlCall()
} // CSqlCall
