package ValdeTo;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class CMainFrame extends JFrame implements Runnable, WindowFocusListener
{
	private String ConfRights = "";
	/**
	 * Pixel size for 96 dpi, used until MeasureDpi replaces it with a measured value.
	 */
	private double PixelSize = CImgInfo.DpiToPixelSize(96.0); // Initialize with standard Windows pixel size
	private int DiagMode = 0;
	private Properties DefProps = null;
	private Properties UsrProps = null;
	private CMainMenu MainMenu = null;
	private CMainStatusbar MainStatusbar = null;
	private CMainToolbar MainToolbar = null;
	private CCtrlOverview CtrlOverview = null;
	private CCtrlLayers CtrlLayers = null;
	private CCtrlImage CtrlImage = null;
	private CCtrlFeatureInfo CtrlFeatureInfo = null;
	/**
	 * Placeholder tool so ActiveTool is never null; SetActiveTool maps a null argument to this
	 * tool.
	 */
	public CMainTool ToolNull = new CMainTool(this, "00268ad6-d82d-41cb-9f9f-3685ccaaa25b", null);
	public CMainTool ToolArea;
	public IExternTool ActiveTool = ToolNull;
	protected CMainExtension MainExtension = null;


	public boolean HasUserProps()
	{
		return this.UsrProps != null;
	}
	
	public boolean HasMarkRect()
	{
		return this.CtrlImage.HasMarkRect();
	}
	
	public Image GetMapImage(boolean Translucent)
	{
		return this.CtrlImage.GetMapImage(Translucent);
	}

	protected Image[] GetMapImageArray(TreeLayerInfo LayerInfo, CRect GeoRect, Dimension ImageSize)
	{
		return this.CtrlImage.GetMapImageArray(LayerInfo, GeoRect, ImageSize);
	}
	
	public boolean IsMapUpdating()
	{
		return this.CtrlImage.IsMapUpdating();
	}
	
	public boolean IsLayerVisible(String MapLayerName)
	{
		return this.CtrlLayers.IsLayerVisible(MapLayerName);
	}
	
	public boolean IsLayerExistent(String MapLayerName)
	{
		return this.CtrlLayers.IsLayerExistent(MapLayerName);
	}
	
	/**
	 * DiagMode above 0 is diagnostic mode; exactly 2 is also verbose mode.
	 */
	public boolean IsDiagMode()
	{
		if (this.DiagMode > 0)
		  return true;
		else
      return false;
	}
	
	public boolean IsMarkingMode()
	{
		return this.CtrlFeatureInfo.IsMarkingMode();
	}
	
	/**
	 * Returns null for a usable name, otherwise a user message. getCanonicalPath is called only so
	 * that it can throw on an invalid path; its result is overwritten. Only the last name
	 * component is checked for quote, '<' and '>'. Any Throwable, including one from a null
	 * argument, gives the message.
	 */
	public String IsValidPathName(String PathName)
	{
		String Error = null;
		
		try
		{
		  File TestFile = new File(PathName);
		  String Name = TestFile.getCanonicalPath();
		  Name = TestFile.getName();
		  if ((Name.indexOf('\"') >=0) || (Name.indexOf('<') >=0) || (Name.indexOf('>') >=0))
		    throw new IOException();
		}
		catch (Throwable ex)
		{
			Error = "Der Dateiname enthält ungültige Zeichen (z.B. < | \\ > : \" * ?)"; 
		}
  	return Error;
	}
	
	public boolean IsVerboseMode()
	{
		if (this.DiagMode==2)
		  return true;
		else
      return false;
	}
	
	public boolean IsActiveWindow()
	{
		return this.MainExtension.IsActiveWindow();
	}
	
	/**
	 * Disabled without an address connection. A missing or empty SearchAdr property enables the
	 * search. Otherwise it stays enabled only when the user's membership in Group.Text agrees with
	 * Show4Group.
	 */
	public boolean IsAdrSearchEnabled()
	{
		if (this.GetAdrConnect().length() > 0)
		{
			// Check for group entry
		  String Prop = this.DefProps.getProperty("SearchAdr");
			if (Prop!=null && Prop.length() > 0)
			{
				CStringBox Group = new CStringBox(Prop);
				boolean Show4Group = this.CheckForGroup(Group);
			  if (this.CheckUserGroup(Group.Text))
			  {
			  	if (!Show4Group)
            {
            System.err.println("AdrSearch disabled! User is in Group " + Group.Text + ".");
          	return false;
            }
			  }
			  else
			  {
			  	if (Show4Group)
            {
            System.err.println("AdrSearch disabled! User is not in Group " + Group.Text + ".");
          	return false;
            }
			  }
			}
		  return true;
		}
		return false;
	}
	
	/**
	 * Same rule as IsAdrSearchEnabled, using the Dfk connection and the SearchFlst property.
	 */
	public boolean IsFlstSearchEnabled()
	{
		if (this.GetDfkConnect().length() > 0)
		{
			// Check for group entry
		  String Prop = this.DefProps.getProperty("SearchFlst");
			if (Prop!=null && Prop.length() > 0)
			{
				CStringBox Group = new CStringBox(Prop);
				boolean Show4Group = this.CheckForGroup(Group);
			  if (this.CheckUserGroup(Group.Text))
			  {
			  	if (!Show4Group)
            {
            System.err.println("FlstSearch disabled! User is in Group " + Group.Text + ".");
          	return false;
            }
			  }
			  else
			  {
			  	if (Show4Group)
            {
            System.err.println("FlstSearch disabled! User is not in Group " + Group.Text + ".");
          	return false;
            }
			  }
			}
		  return true;
		}
		return false;
	}
	
	/**
	 * Same rule, using the Dfk connection and the SearchDfk property.
	 */
	public boolean IsDfkSearchEnabled()
	{
		if (this.GetDfkConnect().length() > 0)
		{
			// Check for group entry
		  String Prop = this.DefProps.getProperty("SearchDfk");
			if (Prop!=null && Prop.length() > 0)
			{
				CStringBox Group = new CStringBox(Prop);
				boolean Show4Group = this.CheckForGroup(Group);
			  if (this.CheckUserGroup(Group.Text))
			  {
			  	if (!Show4Group)
            {
            System.err.println("DfkSearch disabled! User is in Group " + Group.Text + ".");
          	return false;
            }
			  }
			  else
			  {
			  	if (Show4Group)
            {
            System.err.println("DfkSearch disabled! User is not in Group " + Group.Text + ".");
          	return false;
            }
			  }
			}
		  return true;
		}
		return false;
	}
	
	public boolean IsUserEnabledFor(String RightProperty)
	{
		return this.IsUserEnabledFor(RightProperty, false);
	}
	
	/**
	 * With the property set, the result follows the group rule of the search checks. Without it,
	 * NoPropReturn is returned, and a message is logged only when that value is false.
	 */
	public boolean IsUserEnabledFor(String RightProperty, boolean NoPropReturn)
	{
		String Prop = this.DefProps.getProperty(RightProperty);
		if (Prop!=null && Prop.length() > 0)
		{
			CStringBox Group = new CStringBox(Prop);
			boolean Show4Group = this.CheckForGroup(Group);
		  if (this.CheckUserGroup(Group.Text))
		  {
		  	if (!Show4Group)
          {
          System.err.println(RightProperty + " disabled! User is in Group " + Group.Text + ".");
        	return false;
          }
		  }
		  else
		  {
		  	if (Show4Group)
          {
          System.err.println(RightProperty + " disabled! User is not in Group " + Group.Text + ".");
        	return false;
          }
		  }
		  return true;
		}
	  if (!NoPropReturn)
      System.err.println(RightProperty + " disabled! (Property not defined).");
		return NoPropReturn;
	}
	
	public boolean IsConfiguredRight(String Right)
	{
		// Both delimiters are included so that a right never matches part of a longer name. An
		// empty ConfRights always gives false.
		return this.ConfRights.indexOf('\u00ff' + Right + '\u00ff') >= 0;
	}
	
	// Reset markerpath
	public void ResetMarkerPath()
	{
		this.CtrlImage.ResetMarkerPath();
	}

	// Reset mark rectangle
	public void ResetMarkRect()
	{
		this.CtrlImage.ResetMarkRect();
	}

  /**
   * The snapper is always stopped first. It restarts only for the area tool with measure snap on
   * and at least one editable snap layer.
   */
  private void CheckSnapUpdate()
  {
    this.CtrlImage.StopSnapper();
    if ((this.ActiveTool == this.ToolArea) && this.MainExtension.GetMeasureSnap())
    {
      boolean EditSnap = false;
      Enumeration Layers = this.CtrlImage.SnapState.SnapSelLayers.elements();
      while (Layers.hasMoreElements())
      {
        if (((CLayerInfo) Layers.nextElement()).Editable)
        {
          EditSnap = true;
          break;
        }
      }
      if (EditSnap)
      {
        // The last snap sector is cleared so the update starts from no sector.
        this.CtrlImage.SnapState.LastSnapSector = null;
        this.CtrlImage.CheckSnapUpdate();
      }
		}
 	}

  /**
   * The measure dialog and its CArea are created together on first selection of the area tool and
   * reused after that. Deselecting the tool only hides the dialog.
   */
  private void UpdateMainTools(IExternTool OrgTool, IExternTool NewTool)
  {
	  // Deselect old
		if (OrgTool == this.ToolArea)
		{
			if (this.CtrlImage.DlgMeasures != null)
				this.CtrlImage.DlgMeasures.setVisible(false);
		}
		
		// Select new
		if (NewTool == this.ToolArea)
		{
			if (this.CtrlImage.DlgMeasures == null)
      {
        this.CtrlImage.DlgMeasures = new CDlgMeasures(this, this.CtrlImage.MeasureState, "Messungen");
        this.CtrlImage.Mess = new CArea(this.GetInternEPSG(), this.CtrlImage.DlgMeasures);
      }
			this.CtrlImage.DlgMeasures.setVisible(true);
			Component MapComponent = this.GetMapComponent();
			if (MapComponent != null)
				MapComponent.requestFocus(); // Enable Key-Events for the map
		}
	}
	
  public void SetActiveTool(IExternTool NewTool)
  {
  	if (NewTool==null)
  		NewTool = this.ToolNull;
  	// ActiveTool is switched before UpdateMainTools and setDeselected run. That way the old tool
  	// receives the new tool's ID, and the snap check sees the new tool.
  	if (NewTool != this.ActiveTool)
    { // Only if tool has changed
  		IExternTool OrgTool = this.ActiveTool;// Memorize old tool
  		this.ActiveTool = NewTool; // Set new tool
		  this.UpdateMainTools(OrgTool, NewTool); // Activate the corresponding tool
  	  OrgTool.setDeselected(this.ActiveTool.getToolID()); // Propagate deselection
      this.CheckSnapUpdate();
      this.UpdateView(); // Update the image pane with the new cursor (Selected Tool has changed)
    }
  }
  
	public void SetToolDeselected(String NewActiveToolID)
	{
	  this.MainToolbar.SetToolDeselected(NewActiveToolID); // Individual handling of Tool deselection for Buttontoolbar
	}
	
  public void SetButtonUIState(String ButtonID, boolean Selected)
  {
  	if (this.MainToolbar != null) // Set button state in toolbar without propagation
  	  this.MainToolbar.SetButtonUIState(ButtonID, Selected);
  }

	public void SetFileDirectory(String Dir)
	{
		this.MainExtension.FileDir = Dir;
	}

	public void SetCoordType(int CoordinateType)
	{
		if (CoordinateType != this.CtrlImage.GetCoordType())
		{ // Erst die ControlImage-Eigenschaft setzen, dann die Anzeige im MenuItem
       this.CtrlImage.SetCoordType(CoordinateType); // CoordType im Control setzen
       this.MainMenu.UpdateCoordTypeMenus(CoordinateType);
		}
	}

	public void SetEnabledMessEnd(boolean enabled)
	{
		this.MainMenu.SetEnabledMessEnd(enabled);
	}

	public void SetEnabledMessRing(boolean enabled)
	{
		this.MainMenu.SetEnabledMessRing(enabled);
	}

	public void SetStrokeWidth(int StrokeWidth)
	{
		this.CtrlImage.SetStrokeWidth(StrokeWidth);
	}

	public void SetStatusbarText(String Text, int Pane)
	{
	  if (this.MainStatusbar != null)
	  	this.MainStatusbar.SetStatusbarText(Text, Pane);
	}
	
	public void SetHeightPaneVisible(boolean Visible)
	{
	  if (this.MainStatusbar != null)
	  	this.MainStatusbar.SetHeightVisible(Visible);
	}
	
	public boolean IsHeightPaneVisible()
	{
	  if (this.MainStatusbar != null)
	  	return this.MainStatusbar.IsHeightVisible();
	  else
      return false;
	}

	public void SetTrafficState(int State)
	{
	  if (this.MainStatusbar != null)
	  	this.MainStatusbar.SetTrafficState(State);
	}
	
	// Make the layer visible and reload the map if it changed
	public void SetLayerVisible(String MapLayerName)
	{
	  try
	  {
	  	if (this.CtrlLayers.SetLayerVisible(MapLayerName))
        {
        this.CtrlImage.ClearScaleCache();
	      this.CtrlImage.UpdateMap();
      }
		}
	  catch (Throwable ex)
	  {
	  	ex.printStackTrace();
		}
	}

	// Change layer visibility to a desired visibility
	public void SetLayerVisibility(String MapLayerName, boolean Visible)
	{
	  try
	  {
	  	if (this.CtrlLayers.SetLayerVisibility(MapLayerName, Visible))
        {
        this.CtrlImage.ClearScaleCache();
	      this.CtrlImage.UpdateMap();
      }
		}
	  catch (Throwable ex)
	  {
	  	ex.printStackTrace();
		}
	}
	
	public void AreaZoom(CRect Area, boolean Margin, final String MapLayerName)
	{
		CRect Rect = Area;
		// A rectangle that is flat in one axis is widened only in that axis; a point is widened in
		// both. The half-size is PixelSize * pane width * 50, for example 800 px gives 40000 *
		// PixelSize. The width is used for the height too. If the pane extent is unavailable, the
		// rectangle stays flat.
		if (Rect.Pt1X == Rect.Pt2X || Rect.Pt1Y == Rect.Pt2Y)
		{ // Expand AreaRect to minimum size
			final double Scale = 100.0;
			Dimension Extent = new Dimension();
			if (this.CtrlImage.GetPaneExtent(Extent)) // Image pane extents
			{
			  double h2,w2 = h2 = this.GetPixelSize() * Extent.width * (Scale/2.0);
				if (Rect.Pt1X != Rect.Pt2X) w2 = 0.0;
				if (Rect.Pt1Y != Rect.Pt2Y) h2 = 0.0;
				Rect = new CRect(Area.Pt1X-w2, Area.Pt1Y-h2, Area.Pt2X+w2, Area.Pt2Y+h2);
			}
		}
		final double GeoPt1X, GeoPt2X, GeoPt1Y, GeoPt2Y;
		// Keeps the centre and doubles each extent. For example, x 100..200 gives centre 150,
		// distance 100, result 50..250.
		if (Margin)
		{ // Double the extent in each direction around the center
			double Center, Distance = Center = (Rect.Pt1X + Rect.Pt2X) / 2.0;
			Distance = Math.abs(Rect.Pt1X-Rect.Pt2X);
			GeoPt1X = Center - Distance; GeoPt2X = Center + Distance;
			Distance = Center = (Rect.Pt1Y + Rect.Pt2Y) / 2.0;
			Distance = Math.abs(Rect.Pt1Y-Rect.Pt2Y);
			GeoPt1Y = Center - Distance; GeoPt2Y = Center + Distance;
		}
		else
		{
			GeoPt1X = Rect.Pt1X;
			GeoPt1Y = Rect.Pt1Y;
			GeoPt2X = Rect.Pt2X;
			GeoPt2Y = Rect.Pt2Y;
		}
	  
		if (MapLayerName == null)
		{
			this.UpdateImage(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
		}
		else
		{ // Make the listed layers visible first, then update the image
	  	// Runs on the event thread so the layers are switched before the image update. At most 8
	  	// ';'-separated names are processed, stopping at the first empty one. A name that is not
	  	// found is logged and skipped.
	  	SwingUtilities.invokeLater(new Runnable()
	  	{
	  		public void run()
	  		{
	  			try
	  			{
	  				String LayerName; int idx = 0;
			  		while (idx < 8 && (LayerName = CMainFrame.this.GetTag(idx, MapLayerName, ';').trim()).length() != 0)
			  		{
			  			  if (!CMainFrame.this.CtrlLayers.SetLayerVisible(LayerName))
			  				  System.err.println("MainFrame.AreaZoom: Layer '" + LayerName + "' not found.");
			  			  idx++;
			  		}
	          CMainFrame.this.UpdateImage(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
	  			}
	  			catch (Exception ex)
	  			{
	  				ex.printStackTrace();
	  			}
	  		}
	  	});
		}
	}
	
	public void UpdateFeaturesMenuState()
	{
		this.MainMenu.itemViewFeaturesUpdateUI();
	}
	
	public void UpdateMarkRectMenuState()
	{
		this.MainMenu.itemShowMarkRectUpdateUI();
	}
	
	public void UpdatePrintMenuState()
	{
		if (this.MainMenu != null)
		  this.MainMenu.itemFilePrintUpdateUI();
		// The print button stays disabled while printing is spooling.
		if (this.MainToolbar != null)
      this.MainToolbar.SetPrintEnabled(!this.MainExtension.IsPrintSpooling());
	}

	public void UpdateSaveMenuState()
	{
		if (this.MainMenu != null)
			this.MainMenu.itemFileSaveUpdateUI();
	}
	
	public void UpdateShowDGMState(boolean Selected)
	{
		if (this.MainMenu != null)
		  this.MainMenu.itemOptShowDGM(Selected);
	}

	public void UpdateFillModeMenuState()
	{
		if (this.MainMenu != null)
		  this.MainMenu.itemShowFillUpdateUI();
	}
	
	public void UpdateTransparencyMenuState()
	{
		if (this.MainMenu != null)
		  this.MainMenu.itemShowVectorUpdateUI();
	}
	
	// Show the current position mark in the overview
	public void UpdateOvrPos(double NewPosX, double NewPosY)
	{
	  this.CtrlOverview.SetGeoMark(NewPosX, NewPosY);
	}
	
	// Cursor update in image control
	public void UpdateCursor(IExternTool ExternTool)
	{
    this.CtrlImage.UpdateCursor(ExternTool);
	}

	// Redraw the image pane
	public void UpdateView()
	{
	  this.CtrlImage.UpdateView();
	}
	
	public void UpdateView(int hint)
	{
	  this.CtrlImage.UpdateView(hint);
	}
	
	public void ClearAreaCache()
	{
	  this.CtrlImage.ClearAreaCache();
	}

	public void ClearScaleCache()
	{
	  this.CtrlImage.ClearScaleCache();
	}
	
	public void UpdateMap()
	{
	  this.CtrlImage.UpdateMap();
	}
	
	public void UpdateMap(boolean CacheActual, boolean CacheNext)
	{
	  this.CtrlImage.UpdateMap(CacheActual,CacheNext);
	}
	
	public void UpdateImage(double GeoCenterX, double GeoCenterY)
	{
	  this.CtrlImage.UpdateImage(GeoCenterX, GeoCenterY);
	}

	public void UpdateImage(double GeoPt1X, double GeoPt1Y, double GeoPt2X, double GeoPt2Y)
	{
	  this.CtrlImage.UpdateImage(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
	}

	public void SaveImage()
	{
	  this.CtrlImage.SaveImage();
	}


	/**
	 * Repeats the save dialog until a file is confirmed or the dialog is cancelled. Returns
	 * Helper.ChosenFile, which this method sets only when FileAction is run.
	 */
	public File ChooseFile(FileFilter Filter, CInChooserHelper Helper)
	{
    JFileChooser Chooser = new JFileChooser();
	  Chooser.setMultiSelectionEnabled(false);
	  Chooser.setFileFilter(Filter);

    // An empty InitDir leaves the chooser's default directory.
    if (Helper.InitDir.length() > 0) Chooser.setCurrentDirectory(new File(Helper.InitDir));
    String Format = "";
    if (Helper.FileExt.length() > 0) Format = Helper.FileExt;

    boolean Retry = true;
    while (Retry)
    {
    	// Starts at 0, which equals JOptionPane.OK_OPTION. A new file with no overwrite question
    	// therefore reaches FileAction directly.
    	int Result = 0;
      Retry = false;
      String Name = "";
      try
      {
        if (Chooser.showSaveDialog(this.GetToplevelFrame()) ==  JFileChooser.APPROVE_OPTION)
        {
          // File selected
          File SelFile = Chooser.getSelectedFile();
          File SelFolder = SelFile.getParentFile();
          // Remember directory for the next call
          Helper.SetDirectory(SelFolder.getAbsolutePath());
          // Check that the filename is correct
          Name = SelFile.getName();
          String Msg;
          if ((Msg=this.IsValidPathName(SelFile.getPath())) != null)
          {
          	throw new java.io.IOException(Msg);
          }
          // Extension setzen          
          if ((Format.length()>0) && !Name.toLowerCase().endsWith("." + Format)) SelFile = new File(SelFile.getCanonicalPath() + "." + Format);

          // Write protection?
          if (!SelFolder.canWrite() && SelFolder.exists())
          {
          	Result = JOptionPane.showConfirmDialog(this.GetToplevelFrame(), // Message is modal
           "Das angegebene Verzeichnis " + SelFolder.getPath() + " ist nicht beschreibbar.\r\nWählen Sie ein Verzeichnis, in dem Sie Schreibrechte besitzen."
          , "Hinweis",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
	        Retry = true;
	        continue;
          }
          // Folder exists?
          if (!SelFolder.isDirectory())
          {
          	Result = JOptionPane.showConfirmDialog(this.GetToplevelFrame(), // Message is modal
           "Das angegebene Verzeichnis " + SelFolder.getPath() + " existiert nicht.\r\n"
          + "Mit der Funktion 'Neuen Ordner erstellen' können Sie neue Verzeichnisse anlegen."
          , "Hinweis",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
	        Retry = true;
	        continue;
          }
          
	        // Ask to overwrite if necessary
	        if (SelFile.exists())
		      {
	          Result = JOptionPane.showConfirmDialog(this.GetToplevelFrame(), // Message is modal    	
           "Die Datei existiert bereits. Soll Sie überschrieben werden?"
          , "Bestätigung zum Überschreiben",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
            // Declining asks again. Closing the question returns neither YES nor NO, so the loop
            // ends without saving.
            if (Result==JOptionPane.NO_OPTION)
            {
	          	Retry = true;
            }
	        } // if (SelFile.exists())
          if (Result == JOptionPane.OK_OPTION)
          {
            Helper.ChosenFile = SelFile;
            Helper.FileAction(Helper.InInfo);
          }
	      }
      }
      catch (Throwable ex)
      {
        // Names rejected with this message text get a hint dialog; any other failure, including
        // the IOException from IsValidPathName, is only printed. Both cases repeat the dialog.
        if (ex.getMessage().indexOf(" label syntax is incorrect") > 0)
        {
         	Result = JOptionPane.showConfirmDialog(this.GetToplevelFrame(), // Message is modal
           "Der Dateiname " + Name + " enthält ungültige Zeichen."
          + "\r\nWählen Sie einen Namen ohne die Zeichen < | > : \" "
          , "Hinweis",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
        }
        else
      	  ex.printStackTrace();
        Retry = true;
      }
    }
    return Helper.ChosenFile;
	}
	
	
	public void MeasureDpi()
	{
		CDlgMonitor DlgMonitor = new CDlgMonitor(this, "Monitor Dpi bestimmen", CImgInfo.PixelSizeToDpi(this.GetPixelSize()));
		DlgMonitor.setVisible(true);
	  // Only a dialog closed with status 1 changes the pixel size.
	  if (DlgMonitor.DlgExt.CloseStatus==1)
  	{
  		System.out.println("Monitor Dpi=" + DlgMonitor.GetDpiValue());
  		this.PixelSize = CImgInfo.DpiToPixelSize(DlgMonitor.GetDpiValue());
    	try
		  {
		  	final String Prefix = "display";
		  	final Dimension dxy = Toolkit.getDefaultToolkit().getScreenSize();
		  	final Properties DpiProps = this.MainExtension.LoadHomeProperties(Prefix);
		  	// Stored as "pixelsize;width;height" so the value stays tied to the screen size it was
		  	// measured on, e.g. "p;1920;1080".
		  	DpiProps.setProperty("MonitorPixel", String.valueOf(this.PixelSize) + ';' + dxy.width + ';' + dxy.height); // Store pixel size together with the screen dimensions
				this.StoreProperties(DpiProps,this.HomePropsPath(Prefix));
		  }
		  catch (Throwable ex)
		  {
		  	// A failed save is only printed; the new pixel size still applies for this session.
		  	ex.printStackTrace();
		  }
    	if (this.MainExtension.DlgMetaInfo != null)
		  	this.MainExtension.DlgMetaInfo.UpdateDpi();

		  this.GetImgInfo().ShowScaleInfo();
		  this.GetVisibleLayers();
	    // Scale display and cached images depend on the pixel size, so both caches are cleared
	    // before the map is reloaded.
	    this.ClearScaleCache(); // Clear the image cache
	    this.ClearAreaCache();
	    this.UpdateMap();
  	}
	}
}
