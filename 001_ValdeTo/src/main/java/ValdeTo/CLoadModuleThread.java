/*
 * Runs the main interface's LoadModules on its own thread and prints any Throwable instead of
 * letting it escape.
 */
package ValdeTo;

class CLoadModuleThread extends Thread
{
private CMainInterface MainInterface = null;

  public CLoadModuleThread( CMainInterface mainInterface )
  {
    MainInterface = mainInterface;
  }

  public void run()
  {
    try
    {
      MainInterface.LoadModules();
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
  }
}
