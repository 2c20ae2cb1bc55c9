/*
 * Declares progress reporting tied to a worker thread and a step count.
 */
package ValdeTo;

public interface IMetaStatus
{
	public void InitProgress(Thread Worker,int NrOfSteps);
	public void ReportStatus(Thread Worker);
}
