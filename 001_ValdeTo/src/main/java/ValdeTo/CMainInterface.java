/*
 * Connects the main frame to extension modules that are loaded by reflection, and hands each
 * module one object through which it reaches the map, the database, layers, pins and user
 * settings. LoadModules reads "modules.properties" from the code base and builds two lookups: an
 * ordered list mapping query services to modules (LoadInfo) and a table mapping filter tags to the
 * highest-weighted module (FilterTable). It also adds each module's visible menu under one
 * extension menu. SetInitReady must be called twice, once by LoadModules and once more afterwards,
 * before modules get onInitialUpdate. Map paint, sector change and exit notifications go out
 * through three listener lists, and SQL calls go to CSqlSet with "StdConnect" as the default
 * datasource.
 */
package ValdeTo;

import Crypto.Cipher;

import ModDigi.CModDigi;

import SqlSet.CSqlSet;
import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import WebWindow.ModWebViewer;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.w3c.dom.Document;

public class CMainInterface implements IModuleContainer, ISecurity, ISqlSet, IKeyHole
{
	/**
	 * Most of the interface methods below simply forward to this frame, so it must be non-null
	 * from construction on.
	 */
	private	CMainFrame	                    MainFrame = null;
	private	CMainMenu	                    MainMenu = null;
	/**
	 * CLoadMap entries in the order they were first registered; null until LoadModules finishes
	 * its loop, so lookups before then return null.
	 */
	private	ArrayList	                    LoadInfo = null;
	/**
	 * Filter tag to CFilterItem, holding for each tag the module with the highest weight; replaced
	 * as a whole at the end of LoadModules.
	 */
	private Hashtable	                    FilterTable = null;
   private CSqlSet                     SqlSet = null;

			/**
			 * Start-up state: -1 = loading, 0 = LoadModules finished, 1 = OnInitialUpdate has run.
			 * setLayerVisible acts only in state 1.
			 */
			protected	int 		               Init = -1;
			/**
			 * Set only after LoadModules completes without an exception escaping its outer try.
			 */
			protected	boolean 	               Loaded = false;


	public	CMainInterface(   CMainFrame MainFrame, CMainMenu MainMenu,
                             Cipher ConfigCipher  )
	{
		this.MainFrame = MainFrame;
		this.MainMenu = MainMenu;
      // The SQL layer gets the frame's web service, user name, password and diagnostic flag;
      // SqlSetUser can change the credentials later.
      SqlSet = new CSqlSet(MainFrame.GetWebService(), ConfigCipher,
                           MainFrame.GetUsername(), MainFrame.GetPassword(),
                           MainFrame.IsDiagMode() );
		// In diagnostic mode, prints the database type of the standard, geo and "Dfk" connections
		// once at start-up.
		if( MainFrame.IsDiagMode() )
      {
         System.out.println( "Config: STDCONNECT Type=" +
                             SqlSet.GetDatabaseType( "StdConnect" ) );
         System.out.println( "Config: GEOCONNECT Type=" +
                             SqlSet.GetDatabaseType(MainFrame.GetGeoConnect()) );
         System.out.println( "Config: DFKCONNECT Type=" +
                             SqlSet.GetDatabaseType(MainFrame.GetDfkConnect()) );
		}
	}


   /**
    * Passes new credentials to the SQL layer so that later sqlSelect/sqlCommand calls use them.
    */
   public   void  SqlSetUser( String Usr, String Pwd )
   {
      SqlSet.SetUser( Usr, Pwd );
   }


   /**
    * Returns the first LoadInfo entry whose module ID equals ModuleID, or null. An exception from
    * one module's getModuleID is printed and the search continues with the next entry.
    */
   public   IExternModule  GetExternModule(  String   ModuleID )
	{
		CLoadMap		Map;
		IExternModule	Module = null;

		if( LoadInfo != null )
		{	Iterator	iter = LoadInfo.iterator();
			while( iter.hasNext() )
			{	Map = (CLoadMap)iter.next();
				try{
					if( Map.Module.getModuleID().compareTo(ModuleID) == 0 )
					{	Module = Map.Module;
						break;
					}
				}
				catch( Throwable ex )
				{	ex.printStackTrace();
				}
			}
		}
		return( Module );
	}


   /**
    * Looks up the module registered for a filter tag. When several modules named the same tag, the
    * table holds the one with the highest weight, and on equal weight the one processed last.
    */
   public   IExternModule  GetFilterModule(  String   GeoService )
	{
		CFilterItem 		Item;

		if( (FilterTable != null) &&
             (Item = (CFilterItem)FilterTable.get(GeoService)) != null    )
			return( Item.Module );
      else
         return( null );
	}


   /**
    * Unlike GetExternModule this loop has no break, so the last entry with a matching query
    * service wins. Loading keeps one entry per query tag, so normally at most one matches.
    */
   public IExternModule  GetSelectionModule( String GeoService )
	{
		CLoadMap		Map;
		IExternModule	Module = null;

		if( LoadInfo != null )
		{	Iterator	iter = LoadInfo.iterator();
			while( iter.hasNext() )
			{	Map = (CLoadMap)iter.next();
				if( Map.GeoService.compareTo(GeoService) == 0 )
					Module = Map.Module;
			}
		}
		return( Module );
	}


	/**
	 * Calls onInitialUpdate once per run of consecutive LoadInfo entries with the same module ID.
	 * A module registered for several queries in a row is therefore called once. The same module
	 * appearing again after another module would be called again.
	 */
	private	void 	OnInitialUpdate()
	{
		CLoadMap		Map;
		IExternModule 	Module = null;
		String			PrevMod = "";

		if( LoadInfo != null )
		{	Iterator 	iter = LoadInfo.iterator();
			while( iter.hasNext() )
			{	Map = (CLoadMap)iter.next();
				try{
					// Comparing with the previous ID only removes adjacent duplicates. It relies
					// on LoadModules appending all of a module's query entries one after another.
					if( (Module = Map.Module).getModuleID().compareTo(PrevMod) != 0 )
					{	PrevMod = Map.Module.getModuleID();
						Module.onInitialUpdate();
					}
				}
				catch( Throwable ex )
				{	System.err.println( "InitUpdate Error for Module " + PrevMod );
					ex.printStackTrace();
				}
			}
		}
		// Resets the layer bars on the Swing event thread, after every module has had its initial
		// update.
		SwingUtilities.invokeLater( new Runnable()
			{
				public	void run()
				{
					MainFrame.ResetLayerbars();
				}
			}               );
	}


	/**
	 * Forwards a call to the module whose ID equals ModID through onShowDetails, using the same
	 * adjacent-duplicate skip as OnInitialUpdate. Exceptions are printed, and the loop then
	 * continues.
	 */
	public	void 	OnModCall( String ModID, Object[] Call )
	{
		CLoadMap		Map;
		IExternModule 	Module = null;
		String			PrevMod = "";

		if( LoadInfo != null )
		{	Iterator iter = LoadInfo.iterator();
			while( iter.hasNext() )
			{	Map = (CLoadMap)iter.next();
				try{
					if( (Module = Map.Module).getModuleID().compareTo(PrevMod) != 0 )
					{	PrevMod = (Module = Map.Module).getModuleID();
						if( PrevMod.compareTo(ModID) == 0 )
							Module.onShowDetails( Call );
					}
				}
				catch( Throwable ex )
				{	ex.printStackTrace();
				}
			}
		}
	}


	/**
	 * Wraps the frame's graphics and transform in an event for all map paint listeners; see
	 * fireMapPaintEvent for how each listener gets its own Graphics.
	 */
	public	void 	OnMapPaint( Graphics g, AffineTransform t )
	{
		fireMapPaintEvent( new MapPaintEvent(this, g, t) );
	}


	public	void 	OnMapSectorChange()
	{
		fireMapSectorChangeEvent( new MapSectorChangeEvent(this) );
	}


	/**
	 * Two-step latch. The first call moves Init from -1 to 0; the second moves it to 1 and runs
	 * OnInitialUpdate. Later calls do nothing. LoadModules resets Init to -1 and makes only the
	 * first call, so the caller must make the second call once the map is ready.
	 */
	protected	void 	SetInitReady()
	{
		if( Init < 0 )
			Init = 0;
		else
		if( Init < 1 )
		{	Init = 1;
			OnInitialUpdate();
		}
	}


	/**
	 * Each module is described by keys "Module.<name>.Class" and "Module.<name>.Id", plus optional
	 * ".Weight", ".Filter" and ".Query". The module's class must have a constructor taking
	 * IModuleContainer; this object is passed to it. A module is loaded only if the frame has a
	 * parameter named after its Id, and it is kept only if getMenu returns a menu.
	 */
	protected	void 	LoadModules()
	{	CFilterItem	Item;
		CLoadMap		Map;

		// Resets the start-up latch so that a reload needs two more SetInitReady calls before
		// onInitialUpdate runs again.
		Init = -1;
		try
		{	String		PrevMod = "";
			boolean		Blender = false;
			JMenu		   InqMenu = new JMenu( "Erweiterung" );
			// New lists are filled locally and assigned to the fields only after all keys are
			// processed, so the lookups never see half-built tables.
			ArrayList	ModList = new ArrayList();
			Hashtable	TabFilter = new Hashtable();
			Object[] 	ActualParams =  { this };
			Class[]		FormalParams = null;
			Properties	ModConfig = null;
			InputStream	PropStream;

			// A missing stream is only logged; the result is still passed to LoadProperties, whose
			// behaviour on null decides whether loading goes on.
			if( (PropStream = MainFrame.UrlStream(
										MainFrame.GetCodeBase() +
										"modules.properties", false)   )
						== null                                                )
				System.err.println( "CMainInterface: Resource File 'modules' not found." );
			ModConfig = MainFrame.LoadProperties(PropStream);
			// Formal parameter list for the reflective constructor lookup below: a single
			// IModuleContainer.
			try{	FormalParams=new Class[]{Class.forName("ValdeTo.IModuleContainer")};
			}
			catch( Exception ex )
			{	ex.printStackTrace();
			}
			for( Enumeration iter = ModConfig.keys() ; iter.hasMoreElements() ; )
			{	String		Key;
				String		KeyVal;
				CLoadMap		ExMap;
				int			KeyIdx;
				String		Filters = "";
				// Default query list ";" is used when a module has no ".Query" key. CLoadMap
				// stores ";" as an empty GeoService.
				String		Querys = ";";
				String		ModParam;
				String		ClassName = "Undefined";

				try{
					Key = (String)iter.nextElement();
					// Only keys of the form "Module.<name>.Class" start a module; every other key,
					// including the Id, Weight and Filter keys, is skipped in this loop.
					if( Key.startsWith("Module.") &&
                   (KeyIdx=Key.indexOf(".Class")) >= 0   )
					{	IExternModule	Module;

						ClassName = ModConfig.getProperty(Key);
						// KeyIdx still points just past "Module.<name>", because only the suffix
						// changes. The same prefix is reused below to build the Weight, Filter and
						// Query keys.
						Key = Key.substring(0, KeyIdx) + ".Id";
						String	ModulName = ModConfig.getProperty(Key);
						if( MainFrame.IsDiagMode() )
							System.err.println(  "CMainInterface: Looking for Module '" +
                                          ModulName + "' by Class '" +
                                          ClassName + "'."              );
						// The frame parameter named after the module Id acts as the switch. With
						// no such parameter the module is not instantiated at all.
						if( (ModParam = MainFrame.GetParameter(ModulName)) != null )
						{	Module = (IExternModule)Class.forName(ClassName)
														.getDeclaredConstructor(FormalParams)
														.newInstance(ActualParams);
							JMenu	ModMenu;
							if( (ModMenu = Module.getMenu()) != null )
							{
								// Weight defaults to -1. A value that is not a number throws
								// NumberFormatException, which only the outer Throwable catch
								// handles. The module then ends up without filter or query
								// entries.
								try{	int	Weight = -1;
								
									try{	Key = Key.substring(0, KeyIdx) + ".Weight";
										if( (KeyVal = ModConfig.getProperty(Key)) != null )
											Weight = Integer.parseInt( KeyVal );
									}
									catch( MissingResourceException mre )
									{	if( MainFrame.IsDiagMode() )
											System.err.println(  "CMainInterface: No Weight for Module '" +
                                              ModulName + "'."                );
									}
									Key = Key.substring(0, KeyIdx) + ".Filter";
									if( (KeyVal = ModConfig.getProperty(Key)) != null )
										Filters = KeyVal;
									// Walks the comma-separated filter tags until GetTag yields an
									// empty tag. A tag is taken over when it is new or when the
									// current holder's weight is less than or equal to this
									// module's. Example: an existing weight of 5 is replaced by 5
									// or 7 but not by 3.
									for( int TagIdx = 0;; TagIdx++ )
									{	String	FilterTag =
													MainFrame.GetTag(TagIdx, Filters, ',').trim();
										if( FilterTag.length() > 0 )
										{	if( ((Item=(CFilterItem)TabFilter.get(FilterTag)) == null) ||
                                 (Item.Weight <= Weight                     )    )
												TabFilter.put( FilterTag,
																	new CFilterItem(FilterTag, Module, Weight) );
										}  
										else
											break;
									}
									Key = Key.substring(0, KeyIdx) + ".Query";
									if( (KeyVal = ModConfig.getProperty(Key)) != null )
										Querys = KeyVal;
									// Walks the comma-separated query tags the same way. Each tag
									// gets one CLoadMap entry in ModList; a tag that is already
									// registered goes to the weight contest below.
									for( int TagIdx = 0;; TagIdx++ )
									{	String	QueryTag;
									
										if( (QueryTag=MainFrame.GetTag(TagIdx, Querys, ',').trim()).length() > 0 )
										{	ExMap = null;
											// Matches against the stored GeoService. Entries made
											// from ";" are stored as empty, so a later ";" tag
											// never matches them, and each such module gets its
											// own entry.
											for( Iterator itor = ModList.iterator() ; itor.hasNext() ; )
											{	if( (Map = (CLoadMap)itor.next()).GeoService.compareTo(QueryTag) == 0 )
												{	ExMap = Map;
													break;
												}
											}
											if( ExMap == null )
												ModList.add( new CLoadMap(QueryTag, Module, Weight, ModMenu) );
											else
											{
												// Locks System.err so that the three lines about one
												// conflict are not mixed with output from other
												// threads.
												synchronized( System.err )
												{	System.err.println(  "CMainInterface: Module '" + ModulName +
                                                 "' (Weight " + Weight + ") is configured for Query '" +
                                                 QueryTag + "'."                                               );
													System.err.println(  "\tModule '" + ExMap.Module.getModuleID() +
                                                 "' (Weight " + ExMap.Weight + ") already registered for Query '" +
                                                 QueryTag + "'."                                                      );
													// Only a strictly higher weight takes over the
													// existing entry, in place, keeping its list
													// position. On equal weight the module registered
													// first keeps the query. Example: 2 replaces 1, but
													// 2 against 2 is rejected.
													if( Weight > ExMap.Weight )
													{	KeyVal = ExMap.Module.getModuleID();
														ExMap.ReplaceMap( QueryTag,
                                                       Module, Weight, ModMenu );
														System.err.println(  "\tModule '" + KeyVal +
                                                       "' replaced by Module '" + ModulName +
                                                       "' for Query '" + QueryTag + "'."            );
													}
													else
														System.err.println(  "\tModule '" + ModulName +
                                                       "' rejected for Query '" + QueryTag + "'."    );
												}
											}
										}  
										else
											break;
									}
								}
								catch( MissingResourceException mre )
								{	System.err.println(  "CMainInterface: Error reading Props for Module '" +
                                 ModulName + "'."                                    );
								}
								// A few module classes are recognised by their fully qualified
								// name and wired into the frame's extension: blending, the local
								// layer library, the digitising tool, the web viewer and one
								// module passed to InitAlbOwner.
								if( Module.getClass().getName().compareTo( "ModBlend.CModBlend" ) == 0 )
								{	MainFrame.MainExtension.InitBlender();
									Blender = true;
								}
			  					if( Module.getClass().getName().compareTo( "TalveLin.CTalveLin" ) == 0 )
			     				{	MainFrame.MainExtension.InitLocaLayer( Module );
			     				}
			  					if( Module.getClass().getName().compareTo( "ModDigi.CModDigi" ) == 0 )
                     {	MainFrame.MainExtension.DigiTool = (CModDigi)Module;
                     }
	                  if( Module.getClass().getName().compareTo( "WebWindow.ModWebViewer" ) == 0 )
			             {	MainFrame.MainExtension.WebViewer = (ModWebViewer)Module;
		                  System.out.println( "WebViewer Modul geladen." );
		              	}
			  					if( Module.getClass().getName().compareTo( "ModAlb.CModAlb" ) == 0 )
			     				{	MainFrame.InitAlbOwner( Module );
			     				}
								if( Module.getModuleID().compareTo(PrevMod) != 0 )
								{	PrevMod = Module.getModuleID();
								}
							}
							else
							{	System.err.println(  "CMainInterface: Error retrieving JMenu for '" +
															ClassName + "'."                          );
								// A module with no menu is dropped. Its filter and query entries
								// are never made, because that code runs only inside the menu
								// branch.
								continue;
							}
						}
						else
						{	if( MainFrame.IsDiagMode() )
								System.err.println(  "CMainInterface: No Parameter for Modul '" +
															ModulName + "'."									 );
							continue;
						}
					}
				}
				catch( Throwable ex )
				{	synchronized( System.err )
					{	System.err.println(  "CMainInterface: Error instanciating '" +
													ClassName + "'."                          );
						System.err.println( ex.getMessage() );
						ex.printStackTrace();
					}
				}
			}
			FilterTable = TabFilter;
			LoadInfo = ModList;
			// Adds each entry's menu to the extension menu if the menu is visible. isMenuComponent
			// prevents adding a module's menu twice when the module serves several queries.
			for( Iterator itor = LoadInfo.iterator() ; itor.hasNext() ; )
			{	Map = (CLoadMap)itor.next();
				if( Map.ModMenu.isVisible() )
				{	if( !InqMenu.isMenuComponent(Map.ModMenu) )
						InqMenu.add( Map.ModMenu );
				}
				System.out.println(  "CMainInterface Module: ID=" + Map.Module.getModuleID() +
											", Query=" + Map.GeoService + "."                        );
			}
			// The extension menu goes in at position 4 of the main menu only if at least one
			// module menu was added.
			if( InqMenu.getItemCount() > 0 )
			{	InqMenu.setMnemonic( KeyEvent.VK_A );
				MainMenu.add( InqMenu, 4 );
				MainMenu.revalidate();
			}
			if( !Blender )
			{	System.err.println( "CMainInterface: Blender Module not loaded." );
			}
			// First of the two SetInitReady calls; Init becomes 0 here, and OnInitialUpdate waits
			// for the second call.
			SetInitReady();
			Loaded = true;
		}
		catch( Throwable ex )
		{	ex.printStackTrace();
		}
	}


	//==================================================================================>
	//	Listeners
	//==================================================================================>

	protected   EventListenerList MapPaintListenerList =
										new EventListenerList();


	public	void 	addMapPaintEventListener(  MapPaintEventListener listener )
	{
		MapPaintListenerList.add( MapPaintEventListener.class, listener );
	}


	public	void 	removeMapPaintEventListener(  MapPaintEventListener listener )
	{
		MapPaintListenerList.remove( MapPaintEventListener.class, listener );
	}


	/**
	 * EventListenerList stores pairs of class and listener, hence the step of 2 and idx+1. Each
	 * listener gets its own Graphics copy and a new event around it, so changes to transform, clip
	 * or colour do not reach the next listener. The copy is disposed even if the listener throws.
	 */
	void 	fireMapPaintEvent(  MapPaintEvent evt )
	{	Object[] 	listeners;

		// The try wraps the whole loop, so an exception from one listener is printed and the
		// remaining listeners are not called for this paint.
		try{
			listeners = MapPaintListenerList.getListenerList();
			for( int idx = 0; idx < listeners.length; idx += 2 )
			{	if( listeners[idx] == MapPaintEventListener.class )
				{	Graphics	lg = evt.g.create();
					try{	((MapPaintEventListener)listeners[idx+1]).OnMapPaint(
					      new MapPaintEvent(evt.getSource(),lg,evt.t)  );
					}
					finally
					{	lg.dispose();
					}
				}
			}
		}
		catch( Throwable ex )
		{	ex.printStackTrace();
		}
	}


	protected   EventListenerList MapSectorChangeListenerList =
										new EventListenerList();


	public	void 	addMapSectorChangeEventListener(  MapSectorChangeEventListener listener )
	{
		MapSectorChangeListenerList.add(
								MapSectorChangeEventListener.class, listener );
	}


	public	void 	removeMapSectorChangeEventListener(  MapSectorChangeEventListener listener )
	{
		MapSectorChangeListenerList.remove(
								MapSectorChangeEventListener.class, listener );
	}


	/**
	 * Passes the same event object to every registered sector change listener; as with painting,
	 * an exception stops delivery to later listeners.
	 */
	void 	fireMapSectorChangeEvent(  MapSectorChangeEvent evt )
	{	Object[] 	listeners;

		try{
			listeners = MapSectorChangeListenerList.getListenerList();
			for( int idx = 0; idx < listeners.length; idx += 2 )
			{	if( listeners[idx] == MapSectorChangeEventListener.class )
				{	((MapSectorChangeEventListener)listeners[idx+1]).OnMapSectorChange(evt);
				}
			}
		}
		catch( Throwable ex )
		{	ex.printStackTrace();
		}
	}


	protected   EventListenerList ContainerExitListenerList =
										new EventListenerList();


	public	void 	addContainerExitEventListener(  ContainerExitEventListener listener )
	{
		ContainerExitListenerList.add(
								ContainerExitEventListener.class, listener );
	}


	public	void 	removeContainerExitEventListener(  ContainerExitEventListener listener )
	{
		ContainerExitListenerList.remove(
								ContainerExitEventListener.class, listener );
	}


	/**
	 * Builds one EventObject with this interface as its source and hands it to each exit listener.
	 */
	public	void 	NotifyExitListeners()
	{	Object[] 	listeners;
		EventObject	evt;

		try{
			listeners = ContainerExitListenerList.getListenerList();
			evt = new EventObject( this );
			for( int idx = 0; idx < listeners.length; idx += 2 )
			{	if( listeners[idx] == ContainerExitEventListener.class )
				{	((ContainerExitEventListener)listeners[idx+1]).OnContainerExit(evt);
				}
			}
		}
		catch( Throwable ex )
		{	ex.printStackTrace();
		}
	}


   /**
    * Turns an SQL date, an SQL timestamp or a "yyyy-mm-dd[ ...]" string into "dd.mm.yyyy". A null
    * stamp or an empty string gives "". A value of any other type, or a string whose dashes are
    * not at index 4 and 7, gives ".?.".
    */
   public   String   getGermanDate(  Object Stamp )
	{
		String	Time = "";
		String	Date = null;

		if( Stamp != null )
		{	if( (Stamp instanceof java.sql.Date)  ||
             (Stamp instanceof java.sql.Timestamp)         )
			{	if( (Time = Stamp.toString()) == null )
					Time = "";
			}
			else
			if( Stamp instanceof String )
			{	if( (Time = Stamp.toString()) == null )
					Time = "";
				else
				if( Time.length() > 0 )
				{	if( Time.length() <= 10 )
					{	if( Time.length() > 7      &&
							  Time.charAt(4) == '-'  &&
							  Time.charAt(7) == '-'      )
						{
						}
						else
							Time = "?";
					}
					else
					if( Time.charAt(4) == '-'  &&
						   Time.charAt(7) == '-'  &&
						   Time.charAt(10) == ' '     )
					{
					}
					else
						Time = "?";
				}
			}
			else
				Time = "?";
		}
		// Takes only the first ten characters. Example: "yyyy-mm-dd hh:mm:ss" becomes
		// "dd.mm.yyyy". An 8- or 9-character string that passed the dash check fails here and ends
		// as ".?.".
		if( Time.length() >= 10 && (Time.length() == 10 || Time.indexOf(' ') == 10) )
			Date = new String( Time.substring(8, 10) + '.' +
										Time.substring(5, 7)  + '.' +
										Time.substring(0, 4)          );
		if( Date == null )
		{	if( Time.length() == 0 )
				Date = new String( "" );
			else
				Date = new String( ".?." );
		}
		return( Date );
	}


   // ISqlSet
	public   int      getDatabaseType()
	{
	   // "StdConnect" is the default datasource for every ISqlSet method that has no Datasource
	   // argument.
	   return( SqlSet.GetDatabaseType("StdConnect") );
	}
	
	
	public   int      getDatabaseType( String Datasource )
	{
	   return( SqlSet.GetDatabaseType(Datasource) );
	}


	public   String   sqlSelect(  String SqlCmd, SetBox Result )
	{
      // The forms without a header or null flag pass null and false, so they behave like the
      // fullest form with those values.
      return( SqlSet.SqlSelect("StdConnect", SqlCmd, Result, null, false) );
   }


	public   String   sqlSelect(  String SqlCmd, SetBox Result, InfoBox Header )
	{
      return( SqlSet.SqlSelect("StdConnect", SqlCmd, Result, Header, false) );
   }


	public   String   sqlSelect(  String  SqlCmd, 
                                 SetBox   Result,
                                 InfoBox  Header, 
                                 boolean  NullToEmptyStr )
	{
      return( SqlSet.SqlSelect( "StdConnect", SqlCmd, Result, Header,
                                NullToEmptyStr ) );
   }


	public   String   sqlSelect(  String  Datasource,
                                 String  SqlCmd, 
                                 SetBox   Result )
	{
      return( SqlSet.SqlSelect(Datasource, SqlCmd, Result, null, false) );
   }


	public   String   sqlSelect(  String Datasource,
                                 String   SqlCmd, 
                                 SetBox   Result,
                                 InfoBox  Header )
	{
      return( SqlSet.SqlSelect(Datasource, SqlCmd, Result, Header, false) );
   }


	public   String   sqlSelect(  String  Datasource,
                                 String   SqlCmd, 
                                 SetBox   Result,
                                 InfoBox  Header, 
                                 boolean  NullToEmptyStr )
	{
      return( SqlSet.SqlSelect( Datasource, SqlCmd, Result, Header,
                                NullToEmptyStr ) );
   }


	public   String   sqlPrepared(   String      SqlCmd,
                                    Object[]    Lob    )
	{String[] Sql = new String[1];
    Sql[0] = SqlCmd;
		return( SqlSet.SqlPrepared("StdConnect", Sql, Lob) );
	}
	
	
	public   String   sqlPrepared(   String[]    SqlCmd,
                                    Object[]    Lob    )
	{
		return( SqlSet.SqlPrepared("StdConnect", SqlCmd, Lob) );
	}
	
	
	public   String   sqlPrepared(   String      Datasource, 
                                    String      SqlCmd,
                                    Object[]    Lob )
	{String[] Sql = new String[1];
    Sql[0] = SqlCmd;
		return( SqlSet.SqlPrepared(Datasource, Sql, Lob) );
	}
	
	
	public   String   sqlPrepared(   String      Datasource, 
                                    String[]    SqlCmd,
                                    Object[]    Lob )
	{
		return( SqlSet.SqlPrepared(Datasource, SqlCmd, Lob) );
	}
	
	
	public   String   sqlCommand( String SqlCmd )
	{String[] Sql = new String[1];
    Sql[0] = SqlCmd;
		return( SqlSet.SqlCommand("StdConnect", Sql, null) );
	}
	
	
	public   String   sqlCommand( String[] SqlCmd )
	{
	   return( SqlSet.SqlCommand("StdConnect", SqlCmd, null) );
   }


	public   String   sqlCommand( String     SqlCmd,
                                 Object     Lob    )
	{String[]   Sql = new String[1];
    Sql[0] = SqlCmd;
    Object[]  lob = new Object[1];
    lob[0] = Lob;
		return( SqlSet.SqlCommand("StdConnect", Sql, lob) );
	}
	
	
	public   String   sqlCommand( String[]    SqlCmd,
                                 Object[]    Lob    )
	{
		return( SqlSet.SqlCommand("StdConnect", SqlCmd, Lob) );
	}
	
	
	public   String   sqlCommand(    String Datasource, 
                                    String SqlCmd       )
	{String[] Sql = new String[1];
    Sql[0] = SqlCmd;
		return( SqlSet.SqlCommand(Datasource, Sql, null) );
	}
	
	
	public   String   sqlCommand( String Datasource,
                                 String[] SqlCmd )
	{
	   return( SqlSet.SqlCommand(Datasource, SqlCmd, null) );
   }


	public   String   sqlCommand(    String   Datasource,
                                    String   SqlCmd, 	
                                    Object   Lob    )
	{String[]   Sql = new String[1];
    Sql[0] = SqlCmd;
    Object[]  lob = new Object[1];
    lob[0] = Lob;
		return( SqlSet.SqlCommand(Datasource, Sql, lob) );
	}
	
	
	public   String   sqlCommand(    String      Datasource,
                                    String[]    SqlCmd,
                                    Object[]    Lob    )
	{
		return( SqlSet.SqlCommand(Datasource, SqlCmd, Lob) );
	}
	
	
	public	String   GetUserRights()
	{
		return( MainFrame.GetUserRights() );
	}

	public	boolean  CheckUserRight( String Right )
	{
		return( MainFrame.CheckUserRight(Right) );
	}


	public	boolean  IsConfiguredRight( String Right )
	{
		return( MainFrame.IsConfiguredRight(Right) );
	}


	public	String[] ReadUserProperties(  String     Prefix,
												String[]   Keys,
												CStringBox Error   )
	{
		return( MainFrame.ReadUserProperties(Prefix, Keys, Error) );
	}
	
	
	public	String   ReadUserProperty(  String     Prefix,
                                       String     Key,
                                       CStringBox Error    )
	{
		return( MainFrame.ReadUserProperty(Prefix, Key, Error) );
	}
	
	
	public	String   SaveUserProperties(  String     Prefix,
                                          String[]   Keys,
								                  String[]   Properties   )
	{
		return( MainFrame.SaveUserProperties(Prefix, Keys, Properties) );
	}
	
	
	public	String   SaveUserProperty(  String   Prefix,
                                       String   Key,
								               String   Property   )
	{
		return( MainFrame.SaveUserProperty(Prefix, Key, Property) );
	}
	
	
	public	String   getParameter(  String Name )
	{
		return( MainFrame.GetParameter(Name) );
	}
	

	public	String   getCodeBase()
	{
		return( MainFrame.GetCodeBase() );
	}
	

	public	Frame    getToplevelFrame()
	{
		return( MainFrame.GetToplevelFrame() );
	}


	public	Component 	getMapComponent()
	{
		return( MainFrame.GetMapComponent() );
	}


	public	int 	   AddToSelection(   Object[][]      Data,
                                       ModFeatureInfo Info  )
	{
		return( MainFrame.MainExtension.AddQueryData(Data, Info) );
	}


	public	CGeoShape   ReadGeometry(  String GeoService,
                                       String LayerName,
                                       String TypeName,
                                       String ArcID,
                                       String FldName,
                                       String UID    )
	{
		return( MainFrame.ReadGeometry( GeoService, LayerName, 
                                      TypeName, ArcID, FldName, UID ) );
	}


	/**
	 * Only service names beginning with "!" refer to the local library. The prefix is removed
	 * before the lookup, so "!abc" asks for "abc". Without the prefix, or with no local library
	 * loaded, the result is null.
	 */
	public	Connection	  GetLocalDbConn(  String GeoService )
	{
		if( MainFrame.MainExtension.LocaLib != null &&
             GeoService.startsWith("!")                )
			 return( MainFrame.MainExtension.LocaLib.GetLocalDbConn(GeoService.substring(1)) );
		else
			return( null );
	}
	

	public   boolean  addPin(  CPinInfo   Pin )
	{
		return( MainFrame.AddPin(Pin) );
	}


	public	boolean  removePin(  CPinInfo   Pin )
	{
		return( MainFrame.RemovePin(Pin) );
	}
	
	
	public	int      removeModulePins(  IExternModule   Module )
	{
		return( MainFrame.RemoveModulePins(Module) );
	}
	
	
	public	int      setVisibleModulePins(  IExternModule Module, 
                                          boolean       Visible )
	{
		return( MainFrame.SetVisibleModulePins(Module, Visible) );
	}
	
	
	public	String   getTag(  int Index, String TagStr, char Tag )
	{
		return( MainFrame.GetTag(Index, TagStr, Tag) );
	}
	

	public	String   getUsername()
	{
		return( MainFrame.GetUsername() );
	}
	

	public	String   getPassword()
	{
		return( MainFrame.GetPassword() );
	}
	

	public	String   getUsergroups()
	{
		return( MainFrame.GetUserGroups() );
	}
	

	public   IExternModule getExternModule(  String ModuleID )
	{
		return( GetExternModule(ModuleID) );
	}


	public	CLayerInfo getLayerInfo(  String MapService, String LayerName )
	{
		// Layers are addressed as "service:layer"; the second argument asks for a map-service
		// layer. modifySelection lets the caller choose this flag instead.
		return( MainFrame.GetLayerInfo(MapService+':'+LayerName, true) );
	}
	
	
	public	TreeLayerInfo  getVisibleLayers()
	{
		return( MainFrame.GetVisibleLayers() );
	}
	

	public	TreeLayerInfo  getExistentLayers()
	{
		return( MainFrame.GetExistentLayers() );
	}


	public	boolean   isDiagMode()
	{
		return( MainFrame.IsDiagMode() );
	}


	/**
	 * Uses the same "service:layer" key format as getLayerInfo.
	 */
	public   boolean   isLayerExistent( String GeoService,
                                       String LayerName )
	{
		return( MainFrame.IsLayerExistent(GeoService+':'+LayerName) );
	}


	public   boolean   isLayerVisible(  String GeoService,
                                       String LayerName )
	{
		return( MainFrame.IsLayerVisible(GeoService+':'+LayerName) );
	}


	public   void  setLayerVisible(  String  GeoService,
                                    String  LayerName,
                                    boolean Visible    )
	{	if( Visible )
		{	if( Init > 0 )
				MainFrame.SetLayerVisible(GeoService+':'+LayerName);
		}
		else
			System.err.println( "CMainInterface.setLayerVisible: Setting a layer invisible is not yet implemented." );
	}
	
	
	public   void		setActiveTool(  IExternTool NewTool )
	{
		MainFrame.SetActiveTool( NewTool );
	}


	public	IExternTool 	getActiveTool()
	{
		return( MainFrame.GetActiveTool() );
	}


	public	void 	   updateCursor(  IExternTool ExternTool )
	{
		MainFrame.UpdateCursor( ExternTool );
	}


	public	void 	updateImage()
	{
		MainFrame.UpdateMap();
	}


	public	void 	updateImage(	double Pt1X,
										double Pt1Y,
										double Pt2X,
										double Pt2Y	)
	{
		MainFrame.UpdateImage( Pt1X, Pt1Y, Pt2X, Pt2Y );
	}


	/**
	 * Returns the two points filled in by GetMarkRect, in that order, or null when no rectangle is
	 * marked or the call throws.
	 */
	public	Point2D[] 	getRectangleCoords()
	{
		Point2D.Double	PtLU = new Point2D.Double();
		Point2D.Double	PtRO = new Point2D.Double();
		Point2D[] 		PtsResult = null;
		
		try{	if( MainFrame.MainExtension.GetMarkRect(PtLU, PtRO) )
				{	PtsResult = new Point2D[2];
					PtsResult[0] = PtLU;
					PtsResult[1] = PtRO;
				}
		}
		catch( Exception ex )
		{	ex.printStackTrace();
		}
		return( PtsResult );
	}
	
	
	public	String   getAliasName(  String Alias )
	{
		return( MainFrame.GetAliasName(Alias) );
	}
	
	
	/**
	 * Adds feature rows to the result list on its own thread, so modifySelection returns at once.
	 * The rows are changed in place, which means the caller's arrays are modified.
	 */
	class	CModifySelectionThread	extends	Thread
	{
		private	String 	   Service;
		private	String 	   LayerName;
		private	String 	   IdField;
		/**
		 * Each row must have 12 columns. Columns 3 to 9 are overwritten with layer data, and
		 * column 10 serves as a fallback for column 8.
		 */
		private	Object[][] Data = (Object[][])null;
		private	boolean	   MapSvc = true;	
		private	int 		   ResultMode = 1;
		
		
		public	CModifySelectionThread( String     Service,
												  String     LayerName,
												  String     IdField,
												  Object[][] Data,
												  boolean    MapSvcLayer,
												  int        ResultMode )
		{
			this.Service = Service;
			this.LayerName = LayerName;
			this.IdField = IdField;
			this.Data = Data;
			MapSvc = MapSvcLayer;
			this.ResultMode = ResultMode;
		}


		public	void 	run()
		{	CLayerInfo  LayerInfo;
			Object[]    DataRow;
			String 		Text;
			int 		   Added;
			
			try{
				// Stops with a message when the layer is unknown or the first row is not 12
				// columns long. An empty Data array throws on Data[0] and is caught below.
				if( (LayerInfo=MainFrame.GetLayerInfo(Service+':'+LayerName, MapSvc)) == null )
					System.err.println( "MainInterface.modifySelection: Layer '" +
												Service+':'+LayerName + "' is not existent." );
				else
				if( Data[0].length != 12 )
					System.err.println( "MainInterface.modifySelection: Invalid Data format (Entry length != ModFeatureInfo.AttribCount)." );
				else
				{	if( MainFrame.IsDiagMode() )
						System.out.println( "MainInterface.modifySelection: IdField = '" + IdField + "'." );
					for( int idx = 0; idx < Data.length; idx++ )
					{	DataRow = Data[idx];
						DataRow[3] = LayerInfo.QueryService;
						DataRow[4] = LayerInfo.MapService;
						DataRow[5] = LayerInfo.Name;
						DataRow[6] = LayerInfo.ArcID;
						DataRow[7] = IdField;
						// Keeps a value the caller put in column 8 and copies column 10 only when
						// column 8 is null.
						if( DataRow[8] == null )
							DataRow[8] = DataRow[10];
						DataRow[9] = LayerInfo;
					}
					// ModifyFeatures returns the number of rows added; the remainder is reported
					// as updated. Example: 10 rows with 7 added give the status "7 … (3
					// aktualisiert)".
					Added = MainFrame.ModifyFeatures( Data, Data.length, ResultMode );
					Text = Added + " S\u00e4tze zur Ergebnisliste hinzugef\u00fcgt";
					if( Added < Data.length )
						Text += " (" + (Data.length-Added) + " aktualisiert)";
					MainFrame.SetStatusbarText( Text, 3 );
					MainFrame.ViewFeatures();
				}
			}
			catch( Throwable ex )
			{	ex.printStackTrace();
			}
		}
	}
	
	
	/**
	 * The argument order differs from the thread's constructor: MapSvc comes before IdField here.
	 */
	public	void				modifySelection( String     GeoService,
															  String     LayerName,
															  boolean    MapSvc,
														     String     IdField,
														     Object[][] Data,
														     int        ResultMode )
	{
		(new CModifySelectionThread(GeoService, LayerName, IdField, Data, MapSvc, ResultMode)).start();
	}


	public	void				zoomToObjects(    String	Layers,
                                             String	Query,
                                             double	xmin,
                                             double	ymin,
                                             double	xmax,
                                             double	ymax	)
	{
		MainFrame.ViewExtentObjects( Layers, Query, xmin, ymin, xmax, ymax );
	}


	public	String 	getWebServiceUrl()
	{
		return( MainFrame.GetWebService() );
	}

	
	public	int 				GetRecordLimit( String QueryService )
	{
		return( MainFrame.GetRecordLimit(QueryService) );
	}


	public	Hashtable		GetBasisInfo()
	{
		return( MainFrame.MainExtension.GetBasisInfo() );
	}


	public	int 	GetInternEPSG()
	{
		return( MainFrame.GetInternEPSG() );
	}


	public	CGeoShape		TransformCRS(  CGeoShape GeoShape,
													  int		  DestinationEPSG,
													  boolean     NonInteractive )
	{
		return( MainFrame.TransformCRS(GeoShape, DestinationEPSG, NonInteractive) );
	}


	public	int         getGeoServiceType( String   ServiceName )
	{
		return( MainFrame.GetGeoServiceType(ServiceName) );
	}


	public	String		getGeoServiceProperty(	String Service, String Key )
	{
		return( MainFrame.MainExtension.GetConnProperty(Service, Key) );
	}


	public	CImgInfo	getImgInfo()
	{
		return( MainFrame.GetImgInfo() );
	}


	public	CUIScaler	getUIScaler()
	{
		return( MainFrame.GetUIScaler() );
	}


	public	Object[] 				getSelectedFeature()
	{
		return( MainFrame.GetSelectedFeature() );
	}


	public	void 					registerAdditionalDetailWindow( Window DetailWindow )
	{
		MainFrame.RegisterAdditionalDetailWindow( DetailWindow );
	}


	public	void					repaintNow()
	{
		MainFrame.UpdateView();
	}
	

	public   void 			CenterMapPt( Point MousePos )
	{
		MainFrame.CenterMapPt( MousePos );
	}
	

	public   void        MoveMap()
	{
		MainFrame.MoveMap();
	}
	

	public   void        AreaZoom(   CRect  Area,
                                    boolean Margin,
                                    String  MapLayerName )
	{
		MainFrame.AreaZoom( Area, Margin, MapLayerName );
	}
	

	public   void        DrawRubberRect(    Point   Pt1,
                                          Point   Pt2,
                                          boolean restore   )
	{
		MainFrame.DrawRubberRect( Pt1, Pt2, restore );
	}


	/**
	 * Always starts the query with result mode 1; callers cannot choose another mode here, unlike
	 * modifySelection.
	 */
	public	void				StartFeatureQuery( TreeLayerInfo LayerSet,
                                             CRect         SearchRect,
                                             String        SearchText   )
	{
		int ResultMode;
		ResultMode = 1;
		MainFrame.StartFeatureQuery(LayerSet, SearchRect, SearchText, ResultMode);
	}


	public	String				ReadAlphaData( ModFeatureInfo FeatureInfo )
	{
		// Always reads with the second argument false.
		return( MainFrame.ReadAlphaData(FeatureInfo, false) );
	}


	public	InputStream			GeoAlphaData(   String  GeoService,
															 String	 GeoParam,
															 String	 GeoPost )
	{
		return( MainFrame.GeoAlphaData(GeoService, GeoParam, GeoPost) );
	}
	
	
	public	Document		MakeGeoGml(  CGeoShape  GeoShape,
                                             int		GmlType,
                                             boolean	FlipAxis,
                                             boolean	SinglePoint )
	{
		return( MainFrame.MakeGeoGml( GeoShape, GmlType, FlipAxis, SinglePoint ) );
	}


	public	Document			Xml2Dom( InputStream XmlStream )
	{
		return( MainFrame.Xml2Dom(XmlStream) );
	}


	public	void 				OnBlendWithLayers(  Object[]   ObjectInfo,
                                                CGeoShape  Origin )
	{
		MainFrame.OnBlendWithLayers( ObjectInfo, Origin );
	}


	public	CBlendResult	OnLayersBlend( CBlendParams BlendParams ) 
	{
		return( MainFrame.MainExtension.OnLayersBlend(BlendParams) );
	}


   public   void  ShowFkz( String Fkz )
   {
      MainFrame.ShowFkz( Fkz );
   }


   public   void  ShowGkz( String Gkz )
   {
      MainFrame.ShowGkz( Gkz );
   }
   
   
	/**
	 * One winning module per filter tag, with the weight it was registered at, so later modules
	 * can compare against it while loading.
	 */
	class	CFilterItem
	{
		public	int 			   Weight = -1;
		public	String		   FilterService = "";
		public	IExternModule	Module = null;


		public	CFilterItem( String         FilterService, 
									IExternModule  Module,	
									int				 Weight	 )
		{
			this.FilterService = FilterService;
			this.Module = Module;
			this.Weight = Weight;
		}
	}


	/**
	 * One query service registration: the module answering the query, its weight for conflict
	 * checks and the menu shown for it.
	 */
	class	CLoadMap
	{
		public	int 			   Weight = -1;
		public	JMenu 		   ModMenu = null;
		public	String		   GeoService = "";
		public	String		   FilterService = "";
		public	IExternModule	Module = null;


		public	CLoadMap(   String         geoService,
									IExternModule  module,
									int				 weight,
									JMenu          modMenu	)
		{
			// A ";" tag, which is the default when no query list is given, is stored as an empty
			// service name.
			GeoService = geoService.compareTo(";") == 0 ? "" : geoService;
			Module = module;
			Weight = weight;
			ModMenu = modMenu;
		}


		/**
		 * Overwrites the entry in place when a higher-weighted module takes over a query, so the
		 * entry keeps its position in LoadInfo.
		 */
		public	synchronized void ReplaceMap(	   String         geoService,
															   IExternModule  module,
															   int				 weight,
															   JMenu          modMenu	)
		{
			GeoService = geoService.compareTo(";") == 0 ? "" : geoService;
			Module = module;
			Weight = weight;
			ModMenu = modMenu;
		}
	}

}
