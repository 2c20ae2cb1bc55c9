package ValdeTo;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowFocusListener;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class CMainFrame extends JFrame implements Runnable, WindowFocusListener  {

	private String Username = "default";
	private String Password = "";
	private String UserGroups = "";
	private String UserRights = "";
	private Properties UsrProps = null;
	private boolean SaveCheck = false;
	private boolean ShowOverview = true;
	private boolean ShowLayers = true;
	private boolean UserSettings = false;
	private CMainInterface MainInterface = null;
	private JPanel TreePanel = null;
	private JSplitPane MainPane = null; 
	private JSplitPane TreePane = null; 
	private JSplitPane InfoPane = null; 
	private CCtrlOverview CtrlOverview = null;
	private CCtrlLayers CtrlLayers = null;
	private CCtrlImage CtrlImage = null;
	private CCtrlFeatureInfo CtrlFeatureInfo = null;
	public static String Impersonate = "Implizite Rechte persönlich angemeldeter Benutzer";
	protected CMainExtension MainExtension = null;

	class CStartupInfo
	{
		public Point OrgFeature = null;
		public Point OrgOverview = null;
		public Point OrgLayers = null;
		public Dimension FloatFeature = null;
		public Dimension FloatOverview = null;
		public Dimension FloatLayers = null;
		public Dimension DockOverview = null;
		public Dimension DockLayers = null;
		public int DockFeature = 0;
		public int FeatureCol1 = 0;
		public int FeatureCol2 = 0;
		public boolean FeatureIsDocked = true;
		public boolean FeatureIsVisible = false;
		public boolean OverviewIsDocked = true;
		public boolean OverviewIsVisible = true;
		public boolean LayersIsDocked = true;
		public boolean LayersIsVisible = true;
		public String Startup;
	}

	public boolean CheckUser(String Usr,String Pwd,CStringBox Error)
	{
		boolean Result = false;
		try
		{
			URLConnection MiscConnect = OpenMiscService("UserInfo","CheckGroups",Usr + '\u00ff' + Pwd,"",null);
			if (IsDiagMode())
			{
				InputStream ds = MiscConnect.getInputStream();
				byte[] buf = new byte[65544];
				int br = ds.read(buf,0,65536);
				ds.close();
				String res = new String(buf);
				System.out.println("UserInfo bytes returned=" + br + " result=" + res);
				MiscConnect = OpenMiscService("UserInfo","CheckGroups",Usr + '\u00ff' + Pwd,"",null);
			}
			long start = new Date().getTime();
			ObjectInputStream ObjStream = new ObjectInputStream(MiscConnect.getInputStream());
			CMiscResult Response = (CMiscResult)ObjStream.readObject();
			ObjStream.close();
			long stop = new Date().getTime();
			System.out.println("user " + Usr + " logon time is " + (stop - start) + " ms.");
			if (Error != null)
				Error.Text = (Response.Error != null)? Decrypt(Response.Error): null;
			if (Response.Error == null)
			{
				String[] Res = (String[])Response.Result;
				Username = Usr;
				Password = Pwd;
				MainInterface.SqlSetUser(Username,Password);
				UserGroups = (Res[0] != null)? Decrypt(Res[0]): "";
				UserRights = (Res[1] != null)? Decrypt(Res[1]): "";
				if (IsDiagMode())
				{
					System.out.println("UserGroups=" + UserGroups);
					System.out.println("UserRights=" + UserRights);
				}
				if (DefPropIsOn("FullUserName"))
				{
					if (IsDiagMode())
						System.out.println("FullUserName is on, reslen=" + Res.length);
					if (Res.length > 2)
						Username = Decrypt(Res[2]);
				}
				Result = true;	// Erfolgreicher Login
			}
		}
		catch (Throwable ex)
		{
			if (Error != null)
				if (Error.Text == null)
					Error.Text = ex.getMessage();
			ex.printStackTrace();
		}
		return Result;
	}

	public boolean ChangePwd(String Usr,String OrgPwd,String NewPwd,CStringBox Error)
	{
		if (NewPwd.length() > 0)
		{
			if (NewPwd.indexOf(0xff) >= 0)
			{
				Error.Text = "Das neue Passwort enhält den ungültigen Zeichencode 255.";
				return false;	// Error !
			}
		}
		else
			if (Error != null)
			{
				Error.Text = "Leere Kennwörter sind nicht zulässig.";
				return false;	// Error !
			}

		boolean Result = false;
		try
		{
			URLConnection MiscConnect = OpenMiscService("MiscInfo","ChangePassword",Usr + '\u00ff' + OrgPwd + '\u00ff' + NewPwd,"",null);
			ObjectInputStream ObjStream = new ObjectInputStream(MiscConnect.getInputStream());
			CMiscResult Response = (CMiscResult)ObjStream.readObject();
			ObjStream.close();
			if (Error != null)
				Error.Text = (Response.Error != null)? Decrypt(Response.Error): null;
			if (Response.Error == null)
			{
				if (! (Boolean)Response.Result)
					Error.Text = "Undefinierter Fehler.";
				else
					Result = true;	// Erfolg !
			}
		}
		catch (Throwable ex)
		{
			if (Error != null)
				if (Error.Text == null)
					Error.Text = ex.getMessage();
			ex.printStackTrace();
		}
		return Result;
	}

	protected void RestoreControls()
	{
		CtrlFeatureInfo.ResetSize();
		if (!CtrlFeatureInfo.IsDocked())
			CtrlFeatureInfo.OnChangeFeatureFrame();
		if (!CtrlFeatureInfo.IsVisible())
			ShowFeatures(true);
		CtrlOverview.ResetSize();
		CtrlLayers.ResetSize();
		if (!CtrlLayers.IsDocked())
			CtrlLayers.OnChangeLayersFrame();
		if (! ShowOverview)
			ViewOverview();
		if (! ShowLayers)
			ViewLayers();
		InfoPane.setBottomComponent(CtrlFeatureInfo);
		TreePane.setBottomComponent(CtrlLayers);
		TreePane.setTopComponent(CtrlOverview);
		MainPane.setLeftComponent(TreePanel);
		if (!CheckUserRight(Impersonate))
			if (UsrProps == null)
				return;			// Keine persönlichen Profile
		String[] Keys = new String[2];
		Keys[0] = "CtrlFeatureProps";
		Keys[1] = "CtrlOvrLayerProps";
		String[] Props = new String[Keys.length];
		Props[0] = CtrlFeatureInfo.GetProperties();
		Props[1] = GetOvrLayerProperties();
		String PropError;
		if ((PropError = SaveUserProperties("Ris",Keys,Props)) != null)
			System.err.println("SaveSettings Error: " + PropError);
	}
	
	private void OpenSettings(CStartupInfo StartupInfo)
	{
		if (!CheckUserRight(Impersonate))
			if (UsrProps == null)
			{
				MainExtension.OptionSettings = false;
				return;			// Keine persönlichen Profile
			}
		String Name = (UsrProps == null)? Username: MainExtension.BaseName;
		String[] Keys = {
			"SetSave",				// Erster Eintrag MUSS Option sein
			"FileDir",
			"StrokeWidth",
			"MessFlaeche",
			"MessStrecke",
			"MessDimens",
			"Prn_A4",
			"Prn_Tiling",
			"Prn_Orientation",
			"Prn_Legend",
			"Prn_Text",
			"Prn_Var",
			"CtrlFeatureProps",	// === Ctrl Feature, Layer, Overview
			"CtrlOvrLayerProps",
			"SelectColor",
			"SimpleFill",
			"MousePosZoom",
			"Prn_PinText",
			"WndW",
			"WndH",
			"WndX",
			"WndY",
			"Overview",
			"PreSelect",
			"ClientWms",
			"LocaLayer",
			"PreView"
		};
		CStringBox PropError = new CStringBox();
		String[] Props = ReadUserProperties("Ris",Keys,PropError);
		if (PropError.Text != null)
		{
			System.err.println("OpenSettings Error: " + PropError.Text);
			return;
		}
		if (Props[0] == null)
			System.err.println("Voreinstellungen für '" + Name + "' nicht gefunden!");
		else
		{
			UserSettings = true;
			System.out.println("Voreinstellungen für '" + Name + "' vorhanden.");
			if (Props[0].compareToIgnoreCase("false") == 0)
				MainExtension.OptionSettings = false;
		}
		if (Props[1] != null)
			SetFileDirectory(Props[1]);
		if (Props[2] != null)
			CtrlImage.SetStrokeWidth(Integer.parseInt(Props[2]));
		if (Props[3] != null)
			if (Props[3].compareToIgnoreCase("true") == 0)
				CtrlImage.MeasureState.ShowFlaeche = true;
			else
				CtrlImage.MeasureState.ShowFlaeche = false;
		if (Props[4] != null)
			if (Props[4].compareToIgnoreCase("true") == 0)
				CtrlImage.MeasureState.ShowStrecke = true;
			else
				CtrlImage.MeasureState.ShowStrecke = false;
		if (Props[5] != null)
			if (Props[5].compareToIgnoreCase("true") == 0)
				CtrlImage.MeasureState.ShowDimens = true;
			else
				CtrlImage.MeasureState.ShowDimens = false;
		CPrintProps PrnProps = CtrlImage.GetPrintProperties();
		if (Props[6] != null)
			if (Props[6].compareToIgnoreCase("true") == 0)
				PrnProps.SizeDinA = 4;
			else
				PrnProps.SizeDinA = 3;
		if (Props[7] != null)
			if (Props[7].compareToIgnoreCase("false") == 0)
				PrnProps.Tiled = false;
		if (Props[8] != null)
			PrnProps.Orientation = Integer.parseInt(Props[8]);
		if (Props[9] != null)
			if (Props[9].compareToIgnoreCase("true") == 0)
				PrnProps.Legend = true;
			else
				PrnProps.Legend = false;
		if (Props[10] != null)
			PrnProps.PrnText = Props[10];
		if (Props[11] != null)
			PrnProps.VarScale = Integer.parseInt(Props[11]);
		if (Props[17] != null)
			if (Props[17].compareToIgnoreCase("true") == 0)
				PrnProps.PinText = true;
			else
				PrnProps.PinText = false;
		CtrlImage.SetPrintProperties(PrnProps);
		if (Props[12] != null)
		{
			try
			{
				String Property = Props[12] + ',';	// Sicherheitshalber
				String Tmp,Val;
				if ((Val = GetTag(0,Property,',')).length() > 0)
					StartupInfo.DockFeature = Integer.parseInt(Val);
				if (((Tmp = GetTag(1,Property,',')).length() > 0) && ((Val = GetTag(2,Property,',')).length() > 0))
					StartupInfo.FloatFeature = new Dimension(Integer.parseInt(Val),Integer.parseInt(Tmp));
				if ((Val = GetTag(3,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.FeatureIsDocked = true;
					else
						StartupInfo.FeatureIsDocked = false;
				if ((Val = GetTag(4,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.FeatureIsVisible = true;
					else
						StartupInfo.FeatureIsVisible = false;
				if ((Val = GetTag(5,Property,',')).length() > 0)
					StartupInfo.FeatureCol1 = Integer.parseInt(Val);
				if ((Val = GetTag(6,Property,',')).length() > 0)
					StartupInfo.FeatureCol2 = Integer.parseInt(Val);
				if (((Tmp = GetTag(7,Property,',')).length() > 0) && ((Val = GetTag(8,Property,',')).length() > 0))
					StartupInfo.OrgFeature = new Point(Integer.parseInt(Tmp),Integer.parseInt(Val));
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		if (Props[13] != null)
		{
			try
			{
				String Property = Props[13] + ',';	// Sicherheitshalber
				String Tmp,Val;
				if (((Tmp = GetTag(0,Property,',')).length() > 0) && ((Val = GetTag(1,Property,',')).length() > 0))
					StartupInfo.DockOverview = new Dimension(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if (((Tmp = GetTag(2,Property,',')).length() > 0) && ((Val = GetTag(3,Property,',')).length() > 0))
					StartupInfo.FloatOverview = new Dimension(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if ((Val = GetTag(4,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.OverviewIsDocked = true;
					else
						StartupInfo.OverviewIsDocked = false;
				if ((Val = GetTag(5,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.OverviewIsVisible = true;
					else
						StartupInfo.OverviewIsVisible = false;
				if (((Tmp = GetTag(6,Property,',')).length() > 0) && ((Val = GetTag(7,Property,',')).length() > 0))
					StartupInfo.OrgOverview = new Point(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if (((Tmp = GetTag(8,Property,',')).length() > 0) && ((Val = GetTag(9,Property,',')).length() > 0))
					StartupInfo.DockLayers = new Dimension(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if (((Tmp = GetTag(10,Property,',')).length() > 0) && ((Val = GetTag(11,Property,',')).length() > 0))
					StartupInfo.FloatLayers = new Dimension(Integer.parseInt(Tmp),Integer.parseInt(Val));
				if ((Val = GetTag(12,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.LayersIsDocked = true;
					else
						StartupInfo.LayersIsDocked = false;
				if ((Val = GetTag(13,Property,',')).length() > 0)
					if (Val.compareToIgnoreCase("true") == 0)
						StartupInfo.LayersIsVisible = true;
					else
						StartupInfo.LayersIsVisible = false;
				if (((Tmp = GetTag(14,Property,',')).length() > 0) && ((Val = GetTag(15,Property,',')).length() > 0))
					StartupInfo.OrgLayers = new Point(Integer.parseInt(Tmp),Integer.parseInt(Val));
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		if (Props[14] != null)
			if (Props[14].length() > 0)
			{
				Color SelectColor = MainExtension.ColorFromString(Props[14]);
				if (SelectColor instanceof Color)
					MainExtension.SelectColor = SelectColor;
			}
		if (Props[15] != null)
			if (Props[15].compareToIgnoreCase("true") == 0)
				MainExtension.ShowSimpleFill = true;
			else
				MainExtension.ShowSimpleFill = false;
		if (Props[16] != null)
			if (Props[16].compareToIgnoreCase("true") == 0)
				MainExtension.MousePosZoom = true;
			else
				MainExtension.MousePosZoom = false;
		MainExtension.LonProps = new Hashtable<>();
		int len = Keys.length;
		for (int idx = 18 ; idx < len ; ++idx)
			if (Props[idx] != null)
				MainExtension.LonProps.put(Keys[idx],Props[idx]);
	}

	protected void SaveSettings(boolean SaveNow)
	{
		try
		{
			if (! CheckUserRight(Impersonate))
				if (UsrProps == null)
					return;		// Keine persönlichen Profile
			if (SaveCheck)
				return;
			boolean SetSave = MainExtension.OptionSettings;
			String Name = (UsrProps == null)? Username: MainExtension.BaseName;
			String[] Keys;
			String[] Props;
			String[] AllKeys = {
				"SetSave",				// Erster Eintrag MUSS Option sein
				"ClientWms",			// === Client Connections
				"LocaLayer",
				"WndW",					// === Window (Hauptfenster)
				"WndH",
				"PreView",
				"PreSelect",
				"Overview",
				"FileDir",				// === Images
				"StrokeWidth",
				"MessFlaeche",
				"MessStrecke",
				"MessDimens",
				"Prn_A4",
				"Prn_Tiling",
				"Prn_Orientation",
				"Prn_Legend",
				"Prn_Text",
				"Prn_Var",
				"CtrlFeatureProps",	// === Ctrl Feature, Layer, Overview
				"CtrlOvrLayerProps",
				"SelectColor",		// === globale Anwendungspreferences
				"SimpleFill",
				"MousePosZoom",
				"Prn_PinText",
				"WndX",				// === Window (Hauptfenster) Position
				"WndY"
			};
			if (SetSave || SaveNow)
			{
				CRect Rect = new CRect();
				CtrlImage.GetMapRect(Rect);
				int WndW = getSize().width;
				int WndH = getSize().height;
				int WndX = getLocation().x;
				int WndY = getLocation().y;
				Keys = AllKeys;
				Props = new String[Keys.length];
				if (WndW <= 0)
					Keys[3] = "NaV";
				if (WndH <= 0)
					Keys[4] = "NaV";
				if ((Rect.Pt1X == Rect.Pt2X) && (Rect.Pt1Y == Rect.Pt2Y))
					Keys[5] = "NaV";
				Props[3] = String.valueOf(WndW);
				Props[4] = String.valueOf(WndH);
				Props[5] = String.valueOf(Rect.Pt1X) + ',' + String.valueOf(Rect.Pt1Y) + ',' + String.valueOf(Rect.Pt2X) + ',' + String.valueOf(Rect.Pt2Y);
				Props[6] = CtrlLayers.GetAllCheckedMapLayers();
				Props[7] = CtrlOverview.GetActiveName();
				Props[8] = GetFileDirectory();
				Props[9] = String.valueOf(CtrlImage.GetStrokeWidth());
				Props[10] = String.valueOf(CtrlImage.MeasureState.ShowFlaeche);
				Props[11] = String.valueOf(CtrlImage.MeasureState.ShowStrecke);
				Props[12] = String.valueOf(CtrlImage.MeasureState.ShowDimens);
				CPrintProps PrnProps = CtrlImage.GetPrintProperties();
				Props[13] = String.valueOf(PrnProps.SizeDinA == 4);
				Props[14] = String.valueOf(PrnProps.Tiled);
				Props[15] = String.valueOf(PrnProps.Orientation);
				Props[16] = String.valueOf(PrnProps.Legend);
				Props[17] = PrnProps.PrnText;
				Props[18] = String.valueOf(PrnProps.VarScale);
				Props[19] = CtrlFeatureInfo.GetProperties();
				Props[20] = GetOvrLayerProperties();
				Props[21] = String.valueOf(MainExtension.ColorToString(MainExtension.SelectColor));
				Props[22] = String.valueOf(MainExtension.ShowSimpleFill);
				Props[23] = String.valueOf(MainExtension.MousePosZoom);
				Props[24] = String.valueOf(PrnProps.PinText);
				Props[25] = String.valueOf(WndX);
				Props[26] = String.valueOf(WndY);
			}
			else
			{
				Keys = new String[3];
				Props = new String[Keys.length];
				Keys[0] = AllKeys[0];
				Keys[1] = AllKeys[1];
				Keys[2] = AllKeys[2];
			}
			Props[0] = String.valueOf(SetSave);
			Props[1] = CtrlLayers.GetClientWmsString(false);
			Props[2] = CtrlLayers.GetLocaLayerString(false);
			String PropError;
			if ((PropError = SaveUserProperties("Ris",Keys,Props)) != null)
				System.err.println("SaveSettings Error: " + PropError);
			else
				if (SaveNow)
					MessageBox("Einstellungen für '" + Name + "' gespeichert.");
				else
			{
				if (SetSave)
					System.out.println("CMainFrame.OnExit: Settings for '" + Name + "' saved.");
				SaveCheck = true;
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

}
