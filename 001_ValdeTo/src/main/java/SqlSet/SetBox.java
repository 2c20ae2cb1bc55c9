/*
 * CSqlSet.SqlSelect fills Set with one Object[] per row.
 */
package SqlSet;

public
class SetBox
{
  public Object[][] Set = null;
} // SetBox
