package SqlSet;

// The SQL data structure to be transmitted
//
class CSqlInfo
{
  String   Source;
  String[] SqlCmd;
  Object[] Lob;
  boolean  N2ES;

  public
  CSqlInfo(String   Source,
           String[] SqlCmd,
           Object[] Lob,
           boolean  NullToEmptyStr)
  {
    this.Source = Source;
    this.SqlCmd = SqlCmd;
    this.Lob = Lob;
    this.N2ES = NullToEmptyStr;
  } // CSqlInfo()
} // CSqlInfo
