package SqlSet;

// The XML row set structure; the last one carries the error in exception cases.
//
public
class CXRowSet
{
  private String   Error = null;
  private boolean  IsLast;
  private Object[] Row;

  public
  CXRowSet()
  {
  } // CXRowSet()

  public
  CXRowSet(Object[] row,
           String   err,
           boolean  last)
  {
    this.Row  = row;
    this.Error = err;
    this.IsLast = last;
  } // CXRowSet()

  public
  String getError()
  {
    return Error;
  } // getError()

  public
  void setError(String Error)
  {
    this.Error = Error;
  } // setError()

  public
  boolean getIsLast()
  {
    return IsLast;
  } // getIsLast()

  public
  void setIsLast(boolean IsLast)
  {
    this.IsLast = IsLast;
  } // setIsLast()

  public
  Object[] getRow()
  {
    return Row;
  } // getRow()

  public
  void setRow(Object[] Row)
  {
    this.Row = Row;
  } // setRow()

} // CXRowSet
