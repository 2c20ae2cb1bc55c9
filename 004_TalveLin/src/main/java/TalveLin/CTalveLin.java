/*
 * Entry object that the module container loads as the "ModLocal" module. It supplies a hidden
 * "Loca" menu, leaves most container callbacks empty and offers helpers for message boxes and for
 * reading URLs.
 */
package TalveLin;

import ValdeTo.CRect;
import ValdeTo.IExternModule;
import ValdeTo.IModuleContainer;
import ValdeTo.ModFeatureInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class CTalveLin implements IExternModule
{
	private IModuleContainer Mod = null;
	public static final String Version = "1.6";

	public CTalveLin(IModuleContainer mod)
	{
		Mod = mod;
		System.out.println("Lokal Modul Version " + Version + " geladen.");
	}
	public String getModuleID()
	{
		return "ModLocal";
	}
	public void enableModule(boolean enable)
	{
	}
	public void onInitialUpdate()
	{
	}
	/**
	 * The menu starts invisible, and null is returned if creating it throws.
	 */
	public javax.swing.JMenu getMenu()
	{
		JMenu LocaMenu = null;

		try
		{
			LocaMenu = new JMenu("Loca");
			LocaMenu.setVisible(false);	// Defaultmäßig unsichtbar
		}
		catch (Throwable ex)
		{
			LocaMenu = null;
			ex.printStackTrace();
		}
		return LocaMenu;
	}
	public java.awt.Window onShowDetails(Object[] ModulInfo)
	{
		return null;
	}
	public void getInfoText(Object[] ModulInfo, javax.swing.text.Document TextDoc) throws Exception
	{
	}
	public void selectRectangle(ModFeatureInfo FeatureInfo)
	{
	}
	public String getFilter(int EventType, String GeoService, String Layers, CRect BBox)
	{
		return null;
	}
	public IModuleContainer GetMod()
	{
		return Mod;
	}
	public int MessageBox(String Msg)
	{
		return MessageBox(Msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
	}
	/**
	 * Only shows a message dialog, so OptionType has no effect and the result is always -1.
	 */
	public int MessageBox(String Msg, int MessageType, int OptionType)
	{
		java.awt.Component Parent = null;
		
		if (Mod != null)
			Parent = Mod.getToplevelFrame();
		
		JOptionPane.showMessageDialog(Parent, Msg, "Local Module", MessageType);

		return -1;
	}
	/**
	 * Returns the connection's input stream with caching turned off, or null after logging the
	 * URL. A FileNotFoundException is logged without its stack trace. The caller must close the
	 * stream.
	 */
	public InputStream UrlStream(String Url)
	{
		try
		{
			URL Resource = new URL(Url);

			URLConnection Connection = Resource.openConnection();
			Connection.setUseCaches(false);
			
			return Connection.getInputStream();
		}
		catch(MalformedURLException me)
		{
			me.printStackTrace();
		}
		catch(IOException ioe)
		{
			if (!(ioe instanceof FileNotFoundException))
				ioe.printStackTrace();
		}
		System.err.println("URL Verbindungs-Fehler: " + Url);
		
		return null;
	}
}
