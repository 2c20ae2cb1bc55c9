/*
 * Serves as the module's entry point for its container. It reads the connection and schema from a
 * properties file at the container's code base, then starts a background thread that loads two
 * code-to-name lookup tables from the database. After that it answers the container's callbacks: a
 * detail request opens a CDlgBerg window at a cascading position, and the menu offers the info
 * dialog. Dialogs call back into the getters for the container, SQL access, connection, schema and
 * cached names. The lookup tables are shared between the loading thread and callers, so lookups
 * return empty strings until loading finishes.
 */
package IxsaLix;

import ValdeTo.CRect;
import ValdeTo.IExternModule;
import ValdeTo.IModuleContainer;
import ValdeTo.ModFeatureInfo;

import SqlSet.ISqlSet;
import SqlSet.SetBox;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.text.Document;

public class CIxsaLix implements Runnable, IExternModule
{
	public static final String Version = "2.0";

	//===========================================================================
	private ISqlSet Sql = null;
	private IModuleContainer Mod = null;
	private Properties BergProps = null;
	/**
	 * Maps each signature to its name; InitBergData fills it only with signatures that start with
	 * 'B'.
	 */
	private Hashtable SigTitle = null;
	private Hashtable BodSchatz = null;
	/**
	 * Position offset for the next detail dialog, cycling from 0 to 320 in steps of 20.
	 */
	private int DlgOfs = 0;

	// DB-Variablen
	private String BergConnect = "StdConnect";
	private String BergSchema  = "BERG";


	//***************************************************************************
	public CIxsaLix(IModuleContainer mod)
	{
		try {
			Mod = mod;
			// The container is also expected to implement ISqlSet; if it does not, the cast
			// throws, the catch below handles it, and the rest of the setup is skipped.
			Sql = (ISqlSet)mod;

			// Signatur mit Bezeichnung
			SigTitle = new Hashtable();

			// Schatzcode mit Bezeichnung
			BodSchatz = new Hashtable();

			InputStream InStream = null;
			String Property = null;

			// Mod Properties
			if ((InStream = UrlStream(Mod.getCodeBase() + "mod_berg.properties")) == null) {
				System.out.println("CBergModule: Resource File 'mod_berg' not found.");
			}
			else {
				BergProps = new Properties();
				try {
					BergProps.load(InStream);
				}
				finally {
					// Closed in finally so that a load error does not leave the stream open; the
					// error itself still reaches the outer catch.
					InStream.close();
				}

				if ((Property = BergProps.getProperty("BergConnect")) != null) BergConnect = Property;
				if ((Property = BergProps.getProperty("BergSchema")) != null) BergSchema = Property;
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}

		System.out.println(
				"CIxsaLix " + (Mod.isDiagMode() ? "[diag] " : "") +
				"BergConnect = '" + BergConnect + "' " +
				"BergSchema = '" + BergSchema + "'");

		// Signaturen-Cache initialisieren
		(new Thread(this)).start();
	}  // CIxsaLix


	//***************************************************************************
	public void run()
	{
		InitBergData();
	}


	//***************************************************************************
	public String getModuleID()
	{
		return "IxsaLix";
	}


	//***************************************************************************
	public void enableModule(boolean enable)
	{
		// Nothing to do at the moment
	}


	//***************************************************************************
	public void onInitialUpdate()
	{
		// Nothing to do at the moment
	}


	//***************************************************************************
	public JMenu getMenu()
	{
		JMenu BergMenu = null;
		JMenuItem AboutItem = null;
		ImageIcon ItemIcon = null;

		try {
			ItemIcon = new ImageIcon(CIxsaLix.class.getResource("res_berg.gif"));
			AboutItem = new JMenuItem("Info über Bergbau...", ItemIcon);
			AboutItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					ActionAbout(e);
				}
			});

			BergMenu = new JMenu("Bergbau");
			BergMenu.add(AboutItem);
		}
		catch (Exception ex) {
			BergMenu = null;
			ex.printStackTrace();
		}

		return BergMenu;
	}  // getMenu


	//***************************************************************************
	public Window onShowDetails(Object[] abContainer)
	{
		boolean NoAlphaID = true;
		Window Result = null;

		try {
			// Slot 0 holds the feature's info array, slot 3 the service name and slot 10 the
			// record id. A missing slot or wrong type throws and ends in the not-found message
			// below.
			Object[] BergInfo = (Object[])abContainer[0];
			String InfoSvc = abContainer[3].toString();
			String BergID = abContainer[10].toString();
			if (BergInfo[0] != null)
				if ((BergID != null) && (BergInfo[0].toString().length() > 0)) {
					CDlgBerg DlgBerg = new CDlgBerg(this, "Bergbau Detail", BergID, InfoSvc);

					// Cascade: offsets 0, 20, ... 320 are used in turn. After 320 the next value,
					// 340, exceeds the limit and resets to 0, so 17 positions repeat.
					DlgBerg.setLocation(DlgOfs, DlgOfs);
					DlgBerg.setVisible(true);
					Result = DlgBerg;

					DlgOfs += 20;
					if (DlgOfs > 320) DlgOfs = 0;

					NoAlphaID = false;
				}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reached when the first info entry is null or empty, or when reading the container's
		// array failed; null is then returned.
		if (NoAlphaID)
			MessageBox("Der Sachdatensatz zu dieser Buchnummer ist nicht auffindbar.", 0, -1);

		return Result;
	}  // onShowDetails


	//***************************************************************************
	public void getInfoText(Object[] NodeInfo, Document BaseDoc) throws Exception
	{
		// Nothing to do at the moment
	}


	//***************************************************************************
	public void selectRectangle(ModFeatureInfo FeatureInfo)
	{
		// ReadAlphaData returns a message on failure, which is shown here; null means success.
		String Error = Mod.ReadAlphaData(FeatureInfo);
		if (Error != null)
			this.MessageBox(Error, 0, -1);
	}


	//***************************************************************************
	public String getFilter(int ActionType, String GeoService, String QueryLayers, CRect BBox)
	{
		return "";
	}  // getFilter


	//***************************************************************************
	//***************************************************************************
	public IModuleContainer GetMod()
	{
		return Mod;
	}


	//***************************************************************************
	public ISqlSet GetSql()
	{
		return Sql;
	}


	//***************************************************************************
	public String GetBergSchema(String InfoSvc)
	{
		// Nur global
		return BergSchema;
	}


	//***************************************************************************
	public String GetBergConnect(String InfoSvc)
	{
		String SvcProp = null;

		// A property named after the info service overrides the global connection, so each service
		// can use its own connection.
		if ((BergProps != null) && ((SvcProp = BergProps.getProperty(InfoSvc)) != null)) return SvcProp;

		return BergConnect;
	}


	//***************************************************************************
	public String GetBergEintrag(String Sig)
	{
		String Eintrag = "";
		// Returns an empty string for unknown signatures, and for every signature until the
		// background load has filled the table.
		Object Title = SigTitle.get(Sig);

		if (Title != null) Eintrag = Title.toString();
		return Eintrag;
	}


	//***************************************************************************
	public String GetBergSchatz(String Code)
	{
		String Schatz = "";
		Object Name = BodSchatz.get(Code);

		if (Name != null) Schatz = Name.toString();
		return Schatz;
	}


	//***************************************************************************
	private void InitBergData()
	{
		String SelectStr = null;
		String Error = null;
		SetBox Result = new SetBox();
		int idx;

		try {
			// Diverse DB Dynamik --------------------------------------------------------
			switch (GetSql().getDatabaseType(BergConnect)) {
				case 1:
				case 4:
					SelectStr =
							"Select" +
							" SIGNATUR,NAME" +
							" from " + BergSchema + ".SIGNATUREN" +
							" where SIGNATUR like 'B%'";
					break;
				case 2:
				case 5:
					SelectStr =
							"Select" +
							" SIGNATUR,NAME" +
							" from SIGNATUREN" +
							" where SIGNATUR like 'B%'";
					break;
				default:
					SelectStr = "Unknown Database Type";
			}
			// ---------------------------------------------------------------------------

			if ((Error = GetSql().sqlSelect(BergConnect, SelectStr, Result, null, true)) != null) {
				System.err.println("ReadBergSignatures Sql=" + SelectStr);
				System.err.println("ReadBergSignatures Error=" + Error);
			}
			else {
				// The table is cleared only after a successful select, so a failed load keeps the
				// previous entries, which are empty on the first run.
				SigTitle.clear();

				// Column 0 of each row is the key and column 1 the name. A later duplicate key
				// overwrites the earlier one, and a null cell throws, which abandons the rest of
				// the load.
				if (Result.Set != null)
					for (idx = 0; idx < Result.Set.length; ++idx)
						SigTitle.put(Result.Set[idx][0].toString(), Result.Set[idx][1].toString());
			}

			switch (GetSql().getDatabaseType(BergConnect)) {
				case 1:
				case 4:
					SelectStr =
							"Select" +
							" CODE,NAME" +
							" from " + BergSchema + ".BB_SCHATZCODE" +
							" order by CODE";
					break;
				case 2:
				case 5:
					SelectStr =
							"Select" +
							" CODE,NAME" +
							" from BB_SCHATZCODE" +
							" order by CODE";
					break;
				default:
					SelectStr = "Unknown Database Type";
			}

			// Runs even when the signature select failed, so each table loads independently.
			if ((Error = GetSql().sqlSelect(BergConnect, SelectStr, Result, null, true)) != null) {
				System.err.println("ReadBergSchatzCodes Sql=" + SelectStr);
				System.err.println("ReadBergSchatzCodes Error=" + Error);
			}
			else {
				BodSchatz.clear();

				if (Result.Set != null)
					for (idx = 0; idx < Result.Set.length; ++idx)
						BodSchatz.put(Result.Set[idx][0].toString(), Result.Set[idx][1].toString());
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}  // InitBergData


	//***************************************************************************
	public int MessageBox(String Msg)
	{
		return MessageBox(Msg, JOptionPane.INFORMATION_MESSAGE, -1);
	}


	//***************************************************************************
	public int MessageBox(String Msg, int MessageType, int OptionType)
	{
		Component Parent = null;
		// Without a container the message box has no parent and is centred on the screen.
		if (Mod != null) Parent = Mod.getToplevelFrame();

		JOptionPane.showMessageDialog(Parent, Msg, "Bergbau", MessageType);
		// Always -1, so callers cannot learn which button was pressed.
		return -1;
	}  // MessageBox


	//***************************************************************************
	public InputStream UrlStream(String FileName)
	{
		try {
			URL Resource = new URL(FileName);
			URLConnection Connection = Resource.openConnection();

			// Caching is off so that an edited properties file is read fresh rather than from the
			// URL cache.
			Connection.setUseCaches(false);

			return Connection.getInputStream();
		}
		catch (MalformedURLException me) {
			me.printStackTrace();
		}
		catch (IOException ioe) {
			// A missing file is reported only by the message below; any other I/O error also
			// prints its stack trace.
			if (!(ioe instanceof FileNotFoundException)) ioe.printStackTrace();
		}

		System.err.println("URL Verbindungs-Fehler: " + FileName);
		return null;
	}  // UrlStream


	//***************************************************************************
	public void ShowUrl(String Url)
	{
		try {
			// Opens the address in the system browser; where the desktop API is unsupported, the
			// exception is only printed.
			Desktop.getDesktop().browse(new URI(Url));
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}


	//***************************************************************************
	public void ActionAbout(ActionEvent e)
	{
		CDlgAbout DlgAbout = new CDlgAbout(this, "Info über Bergbau");
		// Blocks until the modal dialog is disposed.
		DlgAbout.setVisible(true);
	}  // ActionAbout


} // class CIxsaLix
