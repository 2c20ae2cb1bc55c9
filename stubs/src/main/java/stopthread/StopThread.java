package stopthread;

// Stand-in (Ersatz) fuer die externe Klasse stopthread.StopThread, die kein Paket-Registry anbietet.
// new StopThread(t) kehrt sofort zurueck und beendet t im Hintergrund: interrupt, dann begrenzt warten.
public class StopThread
{
	private static final long WaitMillis = 5000;

	public StopThread(final Thread Target)
	{
		if (Target == null || !Target.isAlive())
		{
			return;
		}

		Thread Helper = new Thread(new Runnable()
		{
			public void run()
			{
				Target.interrupt();
				try
				{
					Target.join(WaitMillis);
				}
				catch (InterruptedException ex)
				{
				}
				if (Target.isAlive())
				{
					System.out.println("StopThread: " + Target.getName() + " did not end within " + WaitMillis + " ms");
				}
			}
		}, "StopThread");
		Helper.setDaemon(true);
		Helper.start();
	}
}
