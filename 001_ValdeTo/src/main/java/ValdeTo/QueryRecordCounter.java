package ValdeTo;

/**
 * Trefferzähler, den sich die Dienste einer Abfrage teilen.
 */
public class QueryRecordCounter
{
	public int QueryCountMax;
	private int Counter = 0;
	private boolean Incomplete = false;

	public QueryRecordCounter(int QueryCountMax)
	{
		this.QueryCountMax = QueryCountMax;
	}

	public synchronized int GetCounter()
	{
		return Counter;
	}

	public synchronized void AddValue(int Value)
	{
		Counter += Value;
	}

	// Ergebnis ist unvollständig (Grenze erreicht)
	public synchronized void SetIncomplete()
	{
		Incomplete = true;
	}

	public synchronized boolean IsIncomplete()
	{
		return Incomplete;
	}

	// Für eine neue Abfrage zurücksetzen
	public synchronized void Reset()
	{
		Counter = 0;
		Incomplete = false;
	}
}
