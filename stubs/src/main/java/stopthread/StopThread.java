package stopthread;

// Stand-in (Ersatz) fuer die externe Klasse stopthread.StopThread, die kein Paket-Registry anbietet.
// new StopThread(t) kehrt sofort zurueck und beendet t im Hintergrund: interrupt, dann Thread.stop(), wenn t nach kurzer Wartezeit (200 ms) noch laeuft.
public class StopThread
{
	private static final long WaitMillis = 200;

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
					// z.B. in einem HTTP-Lesen blockiert, das interrupt nicht unterbricht
					Target.stop();
				}
			}
		}, "StopThread");
		Helper.setDaemon(true);
		Helper.start();
	}
}
