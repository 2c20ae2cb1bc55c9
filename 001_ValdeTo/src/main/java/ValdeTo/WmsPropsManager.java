/*
 * Keeps named connection settings as Properties, one file per service in the main frame's base
 * folder, each named by a one-character prefix, the service name and .properties. run allows the
 * first load on a separate thread. After that, entries are read by key, and SaveProps and
 * DeleteProps change both file and map, returning failures as text.
 */
package ValdeTo;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

public class WmsPropsManager implements Runnable
{
	private CMainFrame MainFrame=null;
	/**
	 * Also the lock that ReadConnections and GetKeys synchronize on, so a listing never sees a
	 * half-finished load.
	 */
	protected Hashtable ConnTable=null;		// Key=OGC-ServiceName,Property=Properties

	public WmsPropsManager(CMainFrame MainFrame)
		{
		this.MainFrame=MainFrame;
		ConnTable=new Hashtable();
		}

	public void run()
		{
		ReadConnections();
		}

	class ConnFiles implements FileFilter
		{
		/**
		 * Directories are skipped, and the name is lowercased only for this test, so matching
		 * ignores case.
		 */
		public boolean accept(File PathName)
			{
			if (PathName.isFile())
				{
				String Name=PathName.getName().toLowerCase();

				if (Name.startsWith("\u00a7") && Name.endsWith(".properties")) return true;
				}

			return false;
			}
		}

	protected void ReadConnections()
		{
		try
			{
			File Folder=new File(MainFrame.GetBasePath());
			// If the folder cannot be listed, listFiles gives null and reading its length throws
			// into the catch, so nothing is loaded.
			File ConnFiles[]=Folder.listFiles(new ConnFiles());

			synchronized (ConnTable)
				{
				for (int idx=0,len=ConnFiles.length ; idx<len ; idx++)
					{
					File PropsFile=ConnFiles[idx];
					Properties Props;

					if ((Props=LoadProperties(PropsFile))==null)
						{
						System.err.println("ReadWmsConnections error: No properties from "+PropsFile.getAbsolutePath());
						continue;
						}

					// The key drops the first character and the last 11, the length of
					// .properties: the prefix plus "Demo.properties" yields "Demo", in the file's
					// own case.
					String ConnFile=PropsFile.getName();

					// Praefix und ".properties" abschneiden
					ConnTable.put(ConnFile.substring(1,ConnFile.length()-11),Props);
					}
				}
			}
		catch (Throwable ex) { ex.printStackTrace(); }
		}

	/**
	 * Gives null after printing the trace on any read failure; load from a byte stream reads ISO
	 * 8859-1 text with unicode escapes.
	 */
	protected Properties LoadProperties(File PropsFile)
		{
		Properties Result=null;
		FileInputStream PropStream=null;

		try
			{
			if ((PropStream=new FileInputStream(PropsFile))!=null)
				{
				Properties Props=new Properties();

				Props.load(PropStream);
				PropStream.close();
				Result=Props;
				}
			}
		catch (Throwable ex) { ex.printStackTrace(); }
		finally
			{
			if (PropStream!=null) try { PropStream.close(); } catch (IOException ex) {}
			}

		return Result;
		}

	/**
	 * Returns a sorted array separate from the map, so it stays unchanged while entries change; it
	 * is empty before any load.
	 */
	public String[] GetKeys()
		{
		String Keys[]=null;

		synchronized (ConnTable)
			{
			Keys=(String[])ConnTable.keySet().toArray(new String[0]);
			Arrays.sort(Keys);
			}

		return Keys;
		}

	public Properties GetProps(String ServiceKey)
		{
		if (ServiceKey!=null) return (Properties)ConnTable.get(ServiceKey);

		return null;
		}

	public String GetConnProperty(String ServiceKey,String Property)
		{
		String Prop="";

		if (ServiceKey!=null)
			{
			Properties Props=(Properties)ConnTable.get(ServiceKey);
			String Text;

			if (Props!=null && (Text=Props.getProperty(Property))!=null) Prop=Text;
			}

		return Prop;
		}

	/**
	 * Returns null on success, or an error text. The saved name comes from the GeoService entry of
	 * NewProps, while Service only picks the old entry. Renaming A to B is refused if B exists;
	 * otherwise B's file is written, the main frame is told, and A's file and entry are removed.
	 */
	public String SaveProps(String Service,Properties NewProps)
		{
		String OrgSvc=null;
		String Error=null;

		try
			{
			File PropFile=null,OrgProps=null;
			Properties KeyProps=GetProps(Service);

			Service=NewProps.getProperty("GeoService");

			String Unique="Der Serivcename '"+Service+"' existiert bereits.\nBitte w\u00e4hlen Sie einen anderen Namen.";
			PropFile=new File(MainFrame.GetBasePath()+File.separatorChar+"\u00a7"+Service+".properties");
			if (MainFrame.IsValidPathName(PropFile.getPath())!=null)
				throw new Exception("Der Name enth\u00e4lt ung\u00fcltige Zeichen wie </|\\>:*\"?.");

			if (KeyProps!=null)
				{
				OrgSvc=KeyProps.getProperty("GeoService");
				if (Service.compareTo(OrgSvc)!=0)	// geaendert
					{
					if ((KeyProps=GetProps(Service))!=null) return Unique;

					// alte Dateien und Eintraege merken, nicht namensgleich
					OrgProps=new File(MainFrame.GetBasePath()+File.separatorChar+"\u00a7"+OrgSvc+".properties");
					}
				}
			else if ((KeyProps=GetProps(Service))!=null) return Unique;

			// The file is written before the map changes, so a write failure leaves the map as it
			// was and comes back as error text.
			FileOutputStream OutStream=new FileOutputStream(PropFile);

			try { NewProps.store(OutStream,null); }
			finally { OutStream.close(); }
			ConnTable.put(Service,NewProps);

			if (OrgProps!=null)
				{
				MainFrame.OnWmsChangeConnectionName(OrgSvc,Service);

				// alte Service loeschen
				OrgProps.delete();
				ConnTable.remove(OrgSvc);
				}
			}
		catch (Throwable ex) { Error="SaveWmsProperties "+ex.getClass().getName()+" error: "+ex.getMessage(); }

		return Error;
		}

	/**
	 * The map entry is removed whatever File.delete returns; a failed path check throws before
	 * either one changes.
	 */
	public String DeleteProps(String Service)
		{
		String Error=null;

		try
			{
			File PropFile=new File(MainFrame.GetBasePath()+File.separatorChar+"\u00a7"+Service+".properties");
			String Msg;

			if ((Msg=MainFrame.IsValidPathName(PropFile.getPath()))!=null) throw new IOException(Msg);

			PropFile.delete();
			ConnTable.remove(Service);
			}
		catch (Throwable ex) { Error="DeleteWmsProperties "+ex.getClass().getName()+" error: "+ex.getMessage(); }

		return Error;
		}
	}
