package SqlSet;

import java.io.Serializable;

// This class describes the result set header.
//
public
class InfoBox implements Serializable
{
  public Object[][] Info = null;
  public int[]      Type = null;
} // InfoBox
