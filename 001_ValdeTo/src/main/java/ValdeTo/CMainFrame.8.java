package ValdeTo;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

//---------------------------------------------------------------
// Anwendungsfenster mit zugehörigen Methoden
// Abgeleitet wird von JFrame und Runnable
//---------------------------------------------------------------

public class CMainFrame extends JFrame implements Runnable, WindowFocusListener
{
	 private int Divider = 10;
	 private boolean ShowOverview = true;
	 private boolean ShowLayers = true;
	 private JPanel TreePanel = null;
	 private JPanel InfoPanel = null;
	 private JSplitPane MainPane = null;
	 private JSplitPane TreePane = null;
	 private JSplitPane InfoPane = null;
	 private CMainMenu MainMenu = null;
	 private CMainToolbar MainToolbar = null;
	 private CCtrlOverview CtrlOverview = null;
	 private CCtrlLayers CtrlLayers = null;
	 private CCtrlImage CtrlImage = null;
	 private CCtrlFeatureInfo CtrlFeatureInfo = null;
	 public CUIScaler UIScaler = null;
	 protected CMainExtension MainExtension = null;

	 // String-Funktionen

	 public String ToUpperCase(String Text)
	 {
	 	// Converts one char at a time and ignores the locale, so the result always has the same
	 	// length as the input. String.toUpperCase can instead turn "ß" into "SS"; here "ß" stays
	 	// as it is.
	 	char[] Result = new char[Text.length()];

		for (int idx = 0, len = Text.length(); idx < len; idx++)
		{
		  Result[idx] = Character.toUpperCase(Text.charAt(idx));
		}

		return new String(Result);
	 }

	 /**
	  * Percent-encodes only non-ASCII chars, one char at a time, as UTF-8. ASCII chars, including
	  * spaces, '&' and '=', pass through unchanged, so "Köln Süd" becomes "K%C3%B6ln S%C3%BCd"
	  * with the space kept.
	  */
	 public String Utf8EncodeUrl(String UniStr)
	 {
	 	String Utf8Str;
		
		try
		{
			StringBuffer StrBuf = new StringBuffer();

			for (int idx = 0, len = UniStr.length(); idx < len; idx++)
			{
				char chr = UniStr.charAt(idx);

				// Any char above 0x7F loses bits when masked with 0x7F, so it fails this
				// comparison.
				if ((chr & 0x7f) != chr)  // != Ascii
				{
					StrBuf.append(URLEncoder.encode("" + chr, "UTF-8"));
				}
					else StrBuf.append(chr);
			}

			Utf8Str = StrBuf.toString();
		}
			catch (UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
				Utf8Str = UniStr;

// Ersatz für Umlaute, falls UTF-8 nicht verfügbar ist

				Utf8Str = Utf8Str.replaceAll("ä", "%C3%A4");
				Utf8Str = Utf8Str.replaceAll("Ä", "%C3%84");
				Utf8Str = Utf8Str.replaceAll("ö", "%C3%B6");
				Utf8Str = Utf8Str.replaceAll("Ö", "%C3%96");
				Utf8Str = Utf8Str.replaceAll("ü", "%C3%BC");
				Utf8Str = Utf8Str.replaceAll("Ü", "%C3%9C");
				Utf8Str = Utf8Str.replaceAll("ß", "%C3%9F");
			}

		return Utf8Str;
	 }

	 public String Utf8EncodeStr(String UniStr)
	 {
	 	String Utf8Str;

		try
		{
			// Builds a String from the UTF-8 bytes using the platform default charset. With
			// ISO-8859-1 as the default, "ä" (bytes C3 A4) becomes the two chars "Ã¤", which is
			// what the fallback below reproduces.
			Utf8Str = new String(UniStr.getBytes("utf-8"));
		}
			catch (UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
				Utf8Str = UniStr;

// Ersatz für Umlaute, falls UTF-8 nicht verfügbar ist

				Utf8Str = Utf8Str.replaceAll("ä", "Ã¤");
				Utf8Str = Utf8Str.replaceAll("Ä", "Ã„");
				Utf8Str = Utf8Str.replaceAll("ö", "Ã¶");
				Utf8Str = Utf8Str.replaceAll("Ö", "Ã–");
				Utf8Str = Utf8Str.replaceAll("ü", "Ã¼");
				Utf8Str = Utf8Str.replaceAll("Ü", "Ãœ");
				Utf8Str = Utf8Str.replaceAll("ß", "ÃŸ");
			}

		return Utf8Str;
	 }

	 public String Utf8DecodeStr(String Utf8Str)
	 {
	 	String UniStr;

		try
		{
			// This reverses Utf8EncodeStr. Each char is taken as one byte and the bytes are
			// decoded as UTF-8, so "Ã¤" becomes "ä". Chars above 0xFF cannot be turned into a
			// single byte and are replaced before decoding.
			UniStr = new String(Utf8Str.getBytes("iso-8859-1"), "utf-8");
		}
			catch (UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
				UniStr = Utf8Str;

// Ersatz für Umlaute, falls UTF-8 nicht verfügbar ist

				UniStr = UniStr.replaceAll("Ã¤", "ä");
				UniStr = UniStr.replaceAll("Ã„", "Ä");
				UniStr = UniStr.replaceAll("Ã¶", "ö");
				UniStr = UniStr.replaceAll("Ã–", "Ö");
				UniStr = UniStr.replaceAll("Ã¼", "ü");
				UniStr = UniStr.replaceAll("Ãœ", "Ü");
				UniStr = UniStr.replaceAll("ÃŸ", "ß");
			}

		return UniStr;
	 }

	// Ende String-Funktionen


		// Druckereinstellungen
		
		public void PrintProperties()  //////////////////////////////
		{
		CPrintProps PrintProps;

			// While a stored copy exists, the dialog edits that copy rather than the properties
			// held by CtrlImage.
			if (MainExtension.PrnPropsCopy != null)
			{
				PrintProps = MainExtension.PrnPropsCopy.GetCopy();
			}
				else PrintProps = CtrlImage.GetPrintProperties();

			CDlgPrintSetup DlgPrintSetup = new CDlgPrintSetup(this, "Druckeinstellungen", PrintProps);
			DlgPrintSetup.setVisible(true);

			if (DlgPrintSetup.DlgExt.CloseStatus == 1) // 1=OK
			{
			CRect ImgRect = new CRect();

				CtrlImage.GetMapRect(ImgRect);  // Print-Mitte merken
				// The print position is the centre of the current map rectangle. For corners (0,0)
				// and (100,50) it is (50,25).
				PrintProps.PrnPosX = (ImgRect.Pt1X + ImgRect.Pt2X) / 2.0;
				PrintProps.PrnPosY = (ImgRect.Pt1Y + ImgRect.Pt2Y) / 2.0;
				
				// During printing the new settings are only stored in PrnPropsCopy, so the running
				// job is not affected.
				if (MainExtension.IsPrinting())
				{
					MainExtension.PrnPropsCopy = PrintProps;
				}
					else CtrlImage.SetPrintProperties(PrintProps);

				if (PrintProps.PrintScale > 0)
				{
					ZoomPrintRect();
				}

				// Queued on the event thread so the view is redrawn after the dialog has fully
				// closed.
				SwingUtilities.invokeLater(new Runnable()
				{
			  	public void run() { UpdateView(); }
				});
			}

			// This runs after Cancel too, so the toolbar always matches the scale of the
			// properties that were shown.
			MainToolbar.SetScaleEnabled(PrintProps.PrintScale > 0);

			MainMenu.itemShowPrnRectUpdateUI();
			UpdatePrintMenuState();

			PrintProps = null;
		}

		public void ViewOverview()
		{
			try
			{
				// ShowOverview still holds the old state throughout this block. It is flipped only
				// after the layout has been changed.
				if (CtrlOverview.IsDocked())
				{
					if (ShowOverview)
					{
						TreePane.remove(CtrlOverview);
					}
						else
						{
							if (CtrlFeatureInfo.IsDocked() && CtrlFeatureInfo.IsVisible())
							{
								CtrlFeatureInfo.setPreferredSize(new Dimension(CtrlFeatureInfo.getMinimumSize().width, CtrlFeatureInfo.getPreferredSize().height));
							}
							// Shrinking the layer tree to its minimum height lets the overview
							// claim space when it is inserted above it.
							CtrlLayers.setPreferredSize(new Dimension(CtrlLayers.getPreferredSize().width, CtrlLayers.getMinimumSize().height));
							TreePane.setTopComponent(CtrlOverview);
							CtrlOverview.SizeChange();
						}

					// A divider is shown only when both halves are filled. A lone component gets a
					// zero-width sash.
					if (TreePane.getTopComponent() != null && TreePane.getBottomComponent() != null)
					{
						TreePane.setDividerSize(Divider);
					}
						else
						{
							TreePane.setDividerSize(0);  // Sash mit 0 px Breite
						}
				}
					else
					{
						CtrlOverview.ShowDialog(!ShowOverview);
					}

				ShowOverview = !ShowOverview;
				MainMenu.itemViewOverviewUpdateUI();

				TreePane.revalidate();

				// The left panel of MainPane is added or removed only when the layer tree is
				// hidden. Otherwise the tree still needs the panel.
				if (!ShowLayers && CtrlOverview.IsDocked())
				{
					if (ShowOverview)
					{
						MainPane.setLeftComponent(TreePanel);
					}
						else MainPane.remove(TreePanel);

					if (MainPane.getLeftComponent() == null)  // kein Ebenen-Panel mehr
					{
						MainPane.setDividerSize(0);  // Sash mit 0 px Breite
					}
						else
						{
							MainPane.setDividerSize(Divider);
						}

					MainPane.revalidate();
				}
			}
				catch (Throwable ex) { ex.printStackTrace(); }
		}

		public void ViewLayers()
		{
			try
			{
				if (CtrlLayers.IsDocked())
				{
					if (ShowLayers)
					{
						TreePane.remove(CtrlLayers);
					}
						else
						{
							if (CtrlFeatureInfo.IsDocked() && CtrlFeatureInfo.IsVisible())
							{
								CtrlFeatureInfo.setPreferredSize(new Dimension(CtrlFeatureInfo.getMinimumSize().width, CtrlFeatureInfo.getPreferredSize().height));
							}
							CtrlLayers.setPreferredSize(new Dimension(CtrlLayers.getPreferredSize().width, CtrlLayers.getMinimumSize().height));
							TreePane.setBottomComponent(CtrlLayers);
						}
	
					if (TreePane.getTopComponent() != null && TreePane.getBottomComponent() != null)
					{
						TreePane.setDividerSize(Divider);
					}
						else
						{
							TreePane.setDividerSize(0);  // Sash mit 0 px Breite
						}
				}
					else
					{
						CtrlLayers.ShowDialog(!ShowLayers);
					}
	
				ShowLayers = !ShowLayers;
				MainMenu.itemViewLayersUpdateUI();
	
				TreePane.revalidate();
	
				// This mirrors ViewOverview. TreePanel leaves MainPane only when the overview is
				// hidden as well.
				if (!ShowOverview && CtrlLayers.IsDocked())
				{
					if (ShowLayers)
					{
						MainPane.setLeftComponent(TreePanel);
					}
						else MainPane.remove(TreePanel);

					if (MainPane.getLeftComponent() == null)  // kein Ebenen-Panel mehr
					{
						MainPane.setDividerSize(0);  // Sash mit 0 px Breite
					}
						else
						{
							MainPane.setDividerSize(Divider);
						}
		
					MainPane.revalidate();
				}
			}
				catch (Throwable ex) { ex.printStackTrace(); }
		}


		public Image ReadStreamImage(InputStream InStream) throws Exception
		{
			// In diagnostic mode the whole response is buffered, so an XML reply sent in place of
			// an image can be logged. The bytes are read with the default charset.
			if (IsDiagMode())  // Diagnose-Modus ?
			{
			byte[] Inp = null;
			byte[] Buf = new byte[8192];
			ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(131072);
			int Count;

				while ((Count = InStream.read(Buf)) > 0)
				{
					ByteStream.write(Buf, 0, Count);
				}

				InStream.close();

				Inp = ByteStream.toByteArray();

				String Xml = new String(Inp);

				if (Xml.length() >= 5 && Xml.startsWith("<?xml"))
				{
					System.out.println("ReadStreamImage XML=" + Xml);
				}

				return new ImageIcon(Inp).getImage();
			}

			// ImageIO.read returns null when no reader recognises the data. The stream is closed
			// on both paths.
			BufferedImage StreamImg = ImageIO.read(InStream);
			InStream.close();

			return StreamImg;
		}

		protected String ReadAlphaData(ModFeatureInfo FeatureInfo, boolean Smart)
		{
			return CtrlImage.ReadAlphaData(FeatureInfo, Smart);
		}

		protected CGeoShape ReadGeometry(String GeoService, String LayerName, String TypeName, String ArcID, String FldName, String UID)
		{
			return CtrlImage.ReadGeometry(GeoService, LayerName, TypeName, ArcID, FldName, UID);
		}

		protected Object[] GetSelectedFeature()
		{
			return CtrlFeatureInfo.GetSelectedFeature();
		}

	 public void EnableSearchUI(boolean Enabled)
	 {
		CtrlLayers.EnableSearchUI(Enabled);
	 }

	 public void StartFeatureQuery(TreeLayerInfo QueryLayers, CRect SearchRect, String SearchText, int ResultMode)
	 {
	 	CtrlImage.StartFeatureQuery(QueryLayers, SearchRect, SearchText, ResultMode);
	 }

	 public void StopFeatureThread()
	 {
	 	CtrlImage.StopFeatureThread();
	 }

	 public void ClearFeatures()
	 {
	 	CtrlFeatureInfo.ClearFeatures();
	 }

	 public int ModifyFeatures(Object[][] Data, int Section, int ResultMode)
	 {
		return CtrlFeatureInfo.AddResultData(Data, Section, ResultMode);
	 }

	 public void ListSelect(String Layers, String Query, double Pt1X, double Pt1Y, double Pt2X, double Pt2Y, int ResultMode)
	 {
		try
		{
		CRect GeoRect = null;

			// A NaN in any coordinate means the query runs without a spatial rectangle.
			if (!Double.isNaN(Pt1X) && !Double.isNaN(Pt2X) &&
				!Double.isNaN(Pt1Y) && !Double.isNaN(Pt2Y))
			{
				GeoRect = new CRect(Pt1X, Pt1Y, Pt2X, Pt2Y);
			}

			// Surrounding double quotes are removed only when both ends have them.
			if (Query != null && Query.startsWith("\"") && Query.endsWith("\""))
			{
				Query = Query.substring(1, Query.length() - 1);
			}

		TreeLayerInfo LayerInfo;

			if ((LayerInfo = CtrlLayers.MakeTreeLayerInfo(Layers, true)) != null)
			{
				ViewFeatures();  // Info-Panel anzeigen 

			Enumeration nSvcs = LayerInfo.QueryServices.keys();

				while (nSvcs.hasMoreElements())
				{
				String QueryService = (String) nSvcs.nextElement();

				Hashtable QueryLayers = (Hashtable) LayerInfo.QueryServices.get(QueryService);

				ModFeatureInfo ModInfo = new ModFeatureInfo(QueryService, QueryLayers, Query, GeoRect, ResultMode, -1, -1);

				String Error = ReadAlphaData(ModInfo, false);

					if (Error != null)
					{
						System.out.println("ListSelect: " + Error);

						// A service that reports an error or no result is skipped, and the
						// remaining services are still queried.
						continue;
					}
					else if (ModInfo.Result == null)
					{
						System.out.println("ListSelect: No Result.");

						continue;
					}
					else if (ModInfo.Result.length > 0)
					{
						ModifyFeatures(ModInfo.Result, ModInfo.Result.length, ResultMode);
						// Only the first non-empty result uses the caller's mode. Later services
						// append to it, and empty results leave the mode unchanged.
						ResultMode = 0;  // weitere Ergebnisse anhängen
					}
				}
			}
		}
			catch (Throwable ex) { ex.printStackTrace(); }
	 }

	 public void SetFeatureState(int TrafficState)
	 {
		CtrlFeatureInfo.SetTrafficState(TrafficState);
	 }

 	 public void SwitchFeatures()
	 {
		ShowFeatures(true);
	 }

 	 public void ViewFeatures()
	 {
		ShowFeatures(false);
	 }

	 private void ShowFeatures(boolean reverse)
	 {
		try
		{
			// With reverse the panel always toggles. Without it, the panel is only ever shown,
			// never hidden.
			if (reverse || !CtrlFeatureInfo.IsVisible())
			{
				CtrlFeatureInfo.ChangeVisibility();
				UpdateView();

				if (CtrlFeatureInfo.IsVisible())
				{
					if (CtrlFeatureInfo.IsDocked())
					{
						// When docked, CtrlImage moves into InfoPane above the feature list. A
						// component can have only one parent, so it is removed here first.
						InfoPanel.remove(CtrlImage);

						InfoPane.setTopComponent(CtrlImage);
						InfoPane.setBottomComponent(CtrlFeatureInfo);
	
						InfoPanel.add(InfoPane, BorderLayout.CENTER);
						InfoPanel.revalidate();
					}
				}
					else
					{
						if (CtrlFeatureInfo.IsDocked())
						{
							InfoPanel.remove(InfoPane);
							InfoPanel.add(CtrlImage, BorderLayout.CENTER);
							InfoPanel.revalidate();
						}
					}
			}

			// Waits at most 256 × 8 ms ≈ 2 s for the block flag to clear. An interrupt ends the
			// wait early without notice.
			if ( !reverse && CtrlFeatureInfo.GetBlockFlag() )
			{
				// höchstens ca. 2 s auf das Ende der Blockierung warten
				try
				{
					for (int loop=0; loop<256; ++loop)
					{
						Thread.sleep(8);

						if ( !CtrlFeatureInfo.GetBlockFlag() )
						{
							return;
						}
					}
				}
					catch (InterruptedException e)
					{
					}
			}
		}
			catch (Throwable ex) { ex.printStackTrace(); }
	 }

	 public void ChangeFeaturesFrame()
	 {
		try
		{
			if (CtrlFeatureInfo.IsDocked())
			{
				InfoPanel.remove(CtrlImage);

				InfoPane.setTopComponent(CtrlImage);

				CtrlFeatureInfo.setPreferredSize(new Dimension(CtrlFeatureInfo.getMinimumSize().width, CtrlFeatureInfo.getPreferredSize().height));

				InfoPane.setBottomComponent(CtrlFeatureInfo);

				InfoPanel.add(InfoPane, BorderLayout.CENTER);
			}
				else
				{
					InfoPanel.remove(InfoPane);

					InfoPanel.add(CtrlImage, BorderLayout.CENTER);
				}

			InfoPanel.revalidate();
		}
			catch (Throwable ex) { ex.printStackTrace(); }
	 }

	 public void ChangeOvrLayersFrame()
	 {
		try
		{
			// The docked state of the layer tree decides for the overview as well. Both are moved
			// into or out of TreePane together.
			if (CtrlLayers.IsDocked())
			{
				CtrlOverview.OnChangeOvrFrame();

				CtrlLayers.setPreferredSize(new Dimension(CtrlLayers.getPreferredSize().width, CtrlLayers.getMinimumSize().height));

				TreePane.setBottomComponent(CtrlLayers);

					if (ShowOverview)
					{
						TreePane.setTopComponent(CtrlOverview);
					}

				CtrlOverview.SizeChange();

				MainPane.setLeftComponent(TreePanel);
			
					if (TreePane.getTopComponent() != null && TreePane.getBottomComponent() != null)
					{
						TreePane.setDividerSize(Divider);
					}
						else
						{
							TreePane.setDividerSize(0);  // Sash mit 0 px Breite
						}
			}
				else
				{
					TreePane.remove(CtrlLayers);

					if (ShowOverview)
					{
						TreePane.remove(CtrlOverview);
					}

					MainPane.remove(TreePanel);

					CtrlOverview.OnChangeOvrFrame();
				}
		
			if (MainPane.getLeftComponent() == null)
			{
				MainPane.setDividerSize(0);
			}
				else
				{
					MainPane.setDividerSize(Divider);
				}
		
			TreePane.revalidate();
		}
			catch (Throwable ex) { ex.printStackTrace(); }
	 }

	 protected void RegisterAdditionalDetailWindow(Window DetailWindow)
	 {
		CtrlFeatureInfo.OnRememberDetailWindow(DetailWindow);
	 }

	 public int MessageBox(String Msg)
	 {
		return MessageBox(Msg, JOptionPane.INFORMATION_MESSAGE, -1);
	 }

	 public int MessageBox(String Msg, int MessageType)
	 {
	 	return MessageBox(Msg, MessageType, -1);
	 }

	 /**
	  * Long text goes into a read-only, word-wrapped area that scrolls inside the given size.
	  */
	 public int MessageBox(String Msg, int MessageType, Dimension MessageArea)  // Text kann viel sein
	 {
	 JTextArea Area = new JTextArea(Msg);

		Area.setWrapStyleWord(true);
		Area.setLineWrap(true);
		Area.setEditable(false);

		Area.setFont(UIScaler.ScaleFont(new Font("Dialog", Font.BOLD, 12)));
		Area.setBackground(UIManager.getColor("Panel.background"));

	 JScrollPane Scroll = new JScrollPane(Area);

		Scroll.getViewport().add(Area);

		Scroll.setBorder(null);
		Scroll.setPreferredSize(MessageArea);

		return MessageBox(Scroll, MessageType, -1);
	 }

	 /**
	  * An OptionType of -1 equals JOptionPane.DEFAULT_OPTION. The return value is the chosen
	  * option or CLOSED_OPTION.
	  */
	 public int MessageBox(Object Msg, int MessageType, int OptionType)
	 {
		return JOptionPane.showConfirmDialog(this, Msg, GetIdentStr(), OptionType, MessageType);
	 }

	 public void DelayErrorMessage(final String Msg)
	 {
	 // This is a single-shot Swing timer, so the dialog opens on the event thread about 32 ms
	 // later and the caller returns before the modal dialog blocks.
	 Timer DelayTimer = new Timer(32, null);  // 32 ms Timer

		DelayTimer.setRepeats(false);
		DelayTimer.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MessageBox(Msg, JOptionPane.ERROR_MESSAGE);
			}
		});

		DelayTimer.start();
	 }

	 public void ChangePinsVisible()  // Optionen
	 {
		// The flag is flipped first, so the menu and the pins both read the new value.
		MainExtension.ShowPinsVisible = !MainExtension.ShowPinsVisible;
		MainMenu.itemShowPinsUpdateUI();

		SetVisibleModulePins(CtrlImage, MainExtension.ShowPinsVisible);
	 }

	 public void ChangeAreaSnap()
	 {
		CtrlImage.ChangeMeasureSnap();
	 }

	 public void ChangeEdgeOption() 
	 {
		CtrlImage.ChangeEdgeOption();
	 }

	 public void ChangeStrokeWidth() 
	 {
		CDlgStroke DlgStroke = new CDlgStroke(this, "Strichstärke");

		DlgStroke.setVisible(true);
	 }

	 public void ChangeSaveSettings()  // Optionen
	 {
		MainExtension.OptionSettings = !MainExtension.OptionSettings;
		MainMenu.itemOptSaveSettingsUI();
	 }

	 public void ChangeWheelSettings()  // Optionen
	 {
		MainExtension.MousePosZoom = !MainExtension.MousePosZoom;
		MainMenu.itemOptWheelSettingsUI();
	 }

	 public CPoint GetMessPartOrigin(Object Part)
	 {
		return CtrlImage.GetMessPartOrigin(Part);
	 }

 	public boolean HasMessBackup()
 	{
 		return CtrlImage.HasMessBackup();
 	}

 	public boolean IsMessPartComplete()
 	{
 		return CtrlImage.IsMessPartComplete();
 	}

 	public void CompleteMessPart()
 	{
 		CtrlImage.CompleteMessPart();
 	}

 	public void DelMessPartPoint(boolean upd)
 	{
 		CtrlImage.DelMessPartPoint(upd);
 	}

 	public void FinalizeMessPart()
 	{
 		CtrlImage.FinalizeMessPart();
 	}

}
