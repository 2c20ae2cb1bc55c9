package stopthread;

// Stand-in (Ersatz) fuer die externe Klasse stopthread.StopThread, die kein Paket-Registry anbietet.
// new StopThread(t) kehrt sofort zurueck und beendet t im Hintergrund: interrupt, begrenzt warten, dann Thread.stop() bis er endet.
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
					// noch nicht beendet (z.B. in einem HTTP-Lesen blockiert, das interrupt nicht unterbricht):
					// Thread.stop(), erneut, solange der Thread den ThreadDeath abfängt und weiterläuft
					while (Target.isAlive())
					{
						Target.stop();
						Target.join(10);
					}
				}
				catch (InterruptedException ex)
				{
				}
			}
		}, "StopThread");
		Helper.setDaemon(true);
		Helper.start();
	}
}
