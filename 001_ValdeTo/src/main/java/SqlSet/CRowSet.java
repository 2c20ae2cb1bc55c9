package SqlSet;

import java.io.Serializable;

// The row set structure; the last one carries the error in exception cases.
//
class CRowSet implements Serializable
{
  Object[] Row;
  String   Error;
  boolean  isLast;

  public
  CRowSet(Object[] row,
          String   err,
          boolean  last)
  {
    this.Row  = row;
    this.Error = err;
    this.isLast = last;
  } // CRowSet()
} // CRowSet
