package ValdeTo;

import static org.junit.Assert.*;
import org.junit.Test;

/** J01: der Desktop-Start bis zum sichtbaren Hauptfenster mit Ebenenbaum. */
public class CStartTest
{
	@Test
	public void DesktopStart() throws Exception
	{
		CMainFrame MainFrame = CTestStart.Start();
		assertTrue(MainFrame.isVisible());
		assertEquals(1, MainFrame.GetMainInterface().Init);
	}
}
