package StubServer;

import ValdeTo.CMainApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Stand-in für den Applet-Host eines Browsers (für Java 17 gibt es keinen mehr): zeigt ValdeTo.CMainApplet
 * in einem Fenster, ruft init() und gibt dem Applet über den AppletStub die Startparameter name=value
 * (Namen klein wie bei CMainFrame.main) und die Code-Basis (Parameter codebase=).
 * Aufruf: java StubServer.CAppletHost codebase=file:<Pfad>/001_ValdeTo/codebase/ [name=value ...]
 */
@SuppressWarnings("removal")
public class CAppletHost implements AppletStub
{
	private final Properties Params = new Properties();
	private URL CodeBase = null;

	public static void main(String[] args) throws Exception
	{
		CAppletHost Host = new CAppletHost();
		for (String Arg : args)
		{
			int i = Arg.indexOf('=');
			Host.Params.put((i > 0 ? Arg.substring(0, i) : Arg).trim().toLowerCase(), i > 0 ? Arg.substring(i + 1).trim() : "");
		}
		Host.CodeBase = new URL(Host.Params.getProperty("codebase"));
		CMainApplet Applet = new CMainApplet();
		Applet.setStub(Host);
		JFrame Frame = new JFrame("SirisWeb Applet");
		Frame.getContentPane().add(Applet);
		Frame.setSize(1050, 700);
		Frame.setLocationRelativeTo(null);
		// Seite schließen: der Browser beendet das Applet mit stop() und destroy()
		Frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		Frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				Applet.stop();
				Applet.destroy();
			}
		});
		Frame.setVisible(true);
		Applet.init();
		Applet.start();
		Frame.validate();
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return CodeBase;
	}

	public URL getCodeBase()
	{
		return CodeBase;
	}

	public String getParameter(String Name)
	{
		return Params.getProperty(Name.toLowerCase());
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int Width, int Height)
	{
	}
}
