/*
 * Tool object that carries an ID and a mouse cursor and reports cursor changes and deselection to
 * the main frame.
 */
package ValdeTo;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

public class CMainTool implements IExternTool
{
 private CMainFrame MainFrame=null;
 private String GUID=null;                                                     //Interne Signatur
 private Cursor ToolCursor=Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

 public CMainTool(CMainFrame MainFrame,String GUID,Cursor MouseCursor)
 {
  this.MainFrame=MainFrame;
  this.GUID=GUID;
  // instanceof is false for null, so a null cursor keeps the default cursor.
  if (MouseCursor instanceof Cursor) ToolCursor=MouseCursor;
 }

 public boolean hasID(String ID)
 {
  // Case-insensitive match; a null on either side throws NullPointerException.
  return(ID.compareToIgnoreCase(GUID)==0);
 }

 public String getToolID() {return(GUID);}
 public Cursor getToolCursor() {return(ToolCursor);}

 public void setToolCursor(Cursor ToolCursor)
 {
  // Reference comparison: the frame is told only when a different cursor object is set.
  if (this.ToolCursor!=ToolCursor)
  {this.ToolCursor=ToolCursor; MainFrame.UpdateCursor(this);}
 }

 public void onKeyTyped(KeyEvent e) {}

 public void setDeselected(String NewActiveToolID)
 {
  MainFrame.SetToolDeselected(NewActiveToolID);
 }
}
