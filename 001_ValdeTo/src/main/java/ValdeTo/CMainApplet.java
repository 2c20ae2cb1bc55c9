/*
 * Applet entry point: init creates the main frame for this applet, destroy disposes of it, and the
 * other two methods report the applet's name and the parameters it accepts.
 */
package ValdeTo;

import javax.swing.JApplet;

public class CMainApplet extends JApplet
{
  private CMainFrame MainFrame = null;

  public CMainApplet()
  {
  }

  public void init()
  {
    MainFrame = new CMainFrame(this, null);
  }

  public void destroy()
  {
    // The null check covers destroy being called when init never created the frame.
    if (MainFrame != null)
    {
      MainFrame.dispose();
    }
  }

  public String getAppletInfo()
  {
    return "SirisWeb";
  }

  public String[][] getParameterInfo()
  {
    // Each row gives the parameter name, its type, and a description; every parameter is passed as
    // a String.
    String[][] ParamInfo = {{"Logon",     "String", "Request Logon Dialog"},
                            {"PreFrame",  "String", "Preselected Window Frame"},
                            {"GeoService","String", "Selecting the active WMS"},
                            {"PreSelect", "String", "Preselected Layers"},
                            {"PreView",   "String", "Preselected Viewport"},
                            {"MapPoint",  "String", "Preselected Point and Scale"},
                            {"WndW",      "String", "Width of MainWindow"},
                            {"WndH",      "String", "Height of MainWindow"},
                            {"Gkz",       "String", "View Gemeindekennziffer"},
                            {"Fkz",       "String", "View Flurstückskennziffer"}};
    return ParamInfo;
  }
}
