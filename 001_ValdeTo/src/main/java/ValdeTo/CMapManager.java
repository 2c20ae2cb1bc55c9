/*
 * Keeps the map image shown in a drawing pane up to date. A background thread asks each map
 * service for its layers in parallel, merges the results into an opaque and a translucent
 * composite, and publishes both under a lock for the painting code. Four caches cut down
 * refetching. AreaCache holds per-service images for an unchanged bounding box. ScaleCache holds
 * composites at other scales around one center and prefetches the doubled scale. MoveCache holds a
 * 2x2 tile grid built for panning. HeightCache keeps one service's raster so GetMapHeight can read
 * heights. Update requests that arrive during a run are counted, and one rerun starts at its end.
 */
package ValdeTo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.awt.image.ToolkitImage;

/**
 * Three different monitors guard the shared state: MapChange for the displayed pair, MoveChange
 * for the pan thread and its tiles, and the cache tables themselves. The manager's own monitor
 * guards UpdCount and the starting of the update thread. The nested classes are inner classes, so
 * they read this manager's fields directly.
 */
public class CMapManager {
	
/**
 * Collaborators that supply layers, status bar, cursor, pane extent and sector.
 */
private CMainFrame MainFrame = null;
private CCtrlImage CtrlImage = null;

/**
 * Current opaque and translucent composites; written as a pair under MapChange and read through
 * GetMapImage.
 */
private Image MapOpac = null;
private Image MapLuce = null;

/**
 * MapChange keeps readers from seeing a half-swapped image pair. MoveChange serializes replacing
 * the pan thread with building its tile threads.
 */
private Object MapChange = new Object();
private Object MoveChange = new Object();

/**
 * Non-null only while a full update thread runs; UpdMap clears it just before deciding on a rerun.
 */
private CMapUpdateThread MapUpdate = null;
private CMoveUpdateThread MoveUpdate = null;

private CMoveCache MoveCache = null;


/**
 * Offset subtracted from the 24-bit raster value in GetMapHeight before dividing by 100.
 */
static final public int NN = 2097152;
final public double DoubleSame = 0.00000001;
/**
 * Smallest and largest scale now held in ScaleCache, with 0 meaning empty; ActScale is the scale
 * of the displayed image.
 */
private double MinScale = 0;
private double MaxScale = 0;
private double ActScale = 0;
/**
 * Replaced in the constructor by the runtime's maximum heap; CheckMemory trims at two thirds of
 * it.
 */
private long MaxMemory = 0x400000L;
/**
 * Default maximum request width and height per service when its connection properties give no
 * MaxImgW or MaxImgH.
 */
private int MaxImgRes = 2048;              // Max Image Width/Height
/**
 * Number of UpdateMap calls since the running update began; a value above 1 at its end causes a
 * rerun.
 */
private int UpdCount = 0;

/**
 * Exact bounding-box string of the last cached area; AreaCache entries are valid only for this
 * box.
 */
private String AreaID = "";                // compare Coords for Cache
/**
 * Height layer in the form service:layer, compared verbatim by IsDGM.
 */
private String HeightLayer = "";
/**
 * Geo center the ScaleCache entries belong to; null means the next update adopts its own center.
 */
private CPoint Center = null;
/**
 * Six-decimal format that produces the ScaleCache keys. Its decimal separator follows the locale,
 * so parsed values first have a comma replaced by a dot.
 */
private DecimalFormat FormatD6 = null;
/**
 * Per-service size limits keyed by service name, filled lazily the first time a service is
 * queried.
 */
private Hashtable SvcInfo = null;
/**
 * Service name mapped to a table of image ID to Image.
 */
private Hashtable AreaCache = null;
/**
 * Six-decimal scale string mapped to Image[2], holding the opaque image at index 0 and the
 * translucent one at index 1.
 */
private Hashtable ScaleCache = null;
/**
 * CScaleImgThread captures this at construction and drops its result if a clear happened
 * meanwhile.
 */
private int ScaleCacheGen = 0;              // counts ClearScaleCache calls
protected CHeightMap HeightCache = null;

public CMapManager(CMainFrame MainFrame, CCtrlImage CtrlImage) {
	this.MainFrame = MainFrame;
	this.CtrlImage = CtrlImage;
	
	 SvcInfo = new Hashtable();
	 AreaCache = new Hashtable();
	 ScaleCache = new Hashtable();
	 HeightCache = new CHeightMap();
	 MoveCache = new CMoveCache();
	 
	 // Heap ceiling taken from the JVM. For example, a 900 MB maximum puts the trimming threshold
	 // at 600 MB.
	 MaxMemory = Runtime.getRuntime().maxMemory();
	 FormatD6= new DecimalFormat("#0.000000");
	 
	 if (MainFrame != null) {
		 // Read once; with a null frame it stays empty, so IsDGM matches no layer.
		 HeightLayer = MainFrame.GetHeightLayer();
	 }
}

/**
 * When used heap exceeds two thirds of the maximum, it frees up to two ScaleCache entries at the
 * end of the cached range farthest from ActScale, then shrinks MinScale or MaxScale to the next
 * entry left.
 */
private void CheckMemory() {
// This method will compare Runtime Memory to Topborder and free some Cached Images if needed.
double Half = 0.5;
double Doub = 2;
double ActMin = -1;
double ActMax = -1;
double Direct = 0.0;
double Probe = 0.0;
int NumCut = 2;
int CutCount = 0;
Runtime Mem = Runtime.getRuntime();
// Integer arithmetic: multiply first so the fraction is not lost.
long TopMemory = (MaxMemory * 2) / 3;
long ActMemory = Mem.totalMemory() - Mem.freeMemory();	
	if (ActMemory > TopMemory) {
		System.out.println("Memory Low !!! ActMem=" + ActMemory);
			// Nothing is freed when no image is displayed yet or at most one scale is cached,
			// since Direct then stays 0.
			if ((ActScale > 0) && (ScaleCache.size() > 1)) {			
				// First Find the actual Scale Direction in Cache
				ActMin = ActMax = ActScale;
				// Halves and doubles ActScale in lockstep; whichever bound is reached first shows
				// that side is nearer. Example: Min 1000, Max 16000, Act 2000 halves to 1000 on
				// the first step, so Direct is Half and probing starts at 16000.
				for (int idx=0; idx<10000; idx++) {
					if ((ActMin *= Half) <= MinScale) {
						Direct = Half;
						Probe = MaxScale;
						break;
					}
					if ((ActMax *= Doub) >= MaxScale) {
						Direct = Doub;
						Probe = MinScale;
						break;
					}
				}
			}
			// ActScale is nearer MaxScale, so entries are probed upward from MinScale by doubling.
			// Only keys lying a power of two from the start bound are found.
			if (Direct == Doub) {
				// Release a Few Min Scale Images first
				while((CutCount < NumCut) && (Probe <= MaxScale)) {
					if (ScaleCache.get(FormatD6.format(Probe)) != null) {
						ScaleCache.remove(FormatD6.format(Probe));
						CutCount++;
					}
					Probe *= Direct;
				}
				// Find new Image Extent
				while(Probe <= MaxScale) {
					if(ScaleCache.get(FormatD6.format(Probe)) != null) {
						MinScale = Probe;
						break;
					}
					Probe *= Direct;
				}				
			}
			// Mirror case. Continuing the example, the entries at 16000 and 8000 are removed if
			// present, and the next cached key, e.g. 4000, becomes MaxScale.
			if (Direct == Half) {
				// Release a Few Max Scale Images first
				while((CutCount < NumCut) && (Probe >= MinScale)) {
					if (ScaleCache.get(FormatD6.format(Probe)) != null) {
						ScaleCache.remove(FormatD6.format(Probe));
						CutCount++;
					}
					Probe *= Direct;
				}
				// Find new Image Extent
				while(Probe >= MinScale) {
					if(ScaleCache.get(FormatD6.format(Probe)) != null) {
						MaxScale = Probe;
						break;
					}
					Probe *= Direct;
				}				
			}			
	}
}

public void ClearAreaCacheSvc(String MapService) {
synchronized(AreaCache) {
	// Only this service's entries go; AreaID stays, so the other services' cached images still
	// count as current.
	AreaCache.remove(MapService);
}
}

public void ClearAreaCache() {
// AreaCache will store the Images for a specific Position and Scale independently of Scaling or Zooming
synchronized(AreaCache) {
	// Resetting AreaID lets GetMapImages record the next box without clearing again.
	AreaCache.clear();
	AreaID = "";		
}
synchronized(HeightCache) {
	// Hides the height raster, so GetMapHeight returns NaN until a height layer is loaded again.
	HeightCache.HeightMap = null;
	HeightCache.Sector = null;
	HeightCache.MapService = "";
	HeightCache.Visible = false;
}
}

public void ClearScaleCache() {
// Will be reset if Position change or Zoom action is done
synchronized(ScaleCache) {
	ScaleCache.clear();
	// The generation bump makes any prefetch started before this clear discard its image.
	ScaleCacheGen++;
	MaxScale = 0.0;	
	MinScale = 0.0;	
	// The next UpdMap treats the view as new and adopts its center.
	Center = null;
}
}

public void ClearMoveCache() {
	MoveCache.ClearTiles();
}

/**
 * Returns the height at a pixel of the displayed image, or NaN when no raster is visible, the
 * pixel is outside it, or the value is a no-data marker.
 */
public double GetMapHeight(Point Pos) {	
double Height = Double.NaN;

try {
	// Visible is read outside the lock; a raster cleared in between throws inside the try and
	// yields NaN.
	if (HeightCache.Visible)
	{
		synchronized(HeightCache) {
				// Alpha is masked off. The extremes 0 and 0xFFFFFF count as no data.
				int Value = HeightCache.HeightMap.getRGB(Pos.x, Pos.y) & 0x00FFFFFF;
				if ((Value > 0) && (Value < 0x00FFFFFF)) {
					// Example: a pixel value of NN + 12345 gives 123.45.
					Height = ((double)(Value - NN)) / 100.0;					
				}
			}
	}
	
} catch (Throwable e) {
	// Nothing
}

	return Height;
}

public Image GetMapImage(boolean Translucent) {
	synchronized(MapChange) {
		// Falls back to the opaque image when no translucent one exists; both may be null before
		// the first update.
		if ((Translucent) && (MapLuce != null)) return MapLuce;	
			else return MapOpac;
	}
}

/**
 * Callers hold the ScaleCache lock. A MinScale of 0 or less marks an empty cache, so the first
 * scale stored sets it.
 */
private void CacheScaleImage(Image[] ScaleImg, double Scale) {
	ScaleCache.put(FormatD6.format(Scale), ScaleImg);
	if (MinScale <= 0) MinScale = Scale;
	else
		if (Scale < MinScale) MinScale = Scale;
	if (Scale > MaxScale) MaxScale = Scale;
}
	
/**
 * RelScale is relative to the displayed scale. For example, ActScale 5000 and RelScale 2 look up
 * the six-decimal key for 10000. It returns null for non-positive RelScale or a scale not cached.
 */
public Image GetScaleImage(boolean Translucent, double RelScale) {
Image[] ScaleImg = null;

	if (RelScale > 0) {
		// Exactly 1 means the current image, which is not kept under its own key until
		// UpdateNextScale stores it.
		if (RelScale == 1) return GetMapImage(Translucent);
			else {
				synchronized(ScaleCache) {				
					if ((ScaleImg = (Image[])ScaleCache.get(FormatD6.format(RelScale * ActScale))) == null) 
						return null;
				return Translucent ? ScaleImg[1] : ScaleImg[0];
				}
			}
	}
	return null;
}

/**
 * Copies the pan tiles row by row. With Complete set, a single missing tile makes the result null;
 * otherwise missing tiles stay null in the array.
 */
public Image[][] GetMoveImages(boolean Translucent, boolean Complete) {
Image[][] MoveImg = (Image [][])null;
	
synchronized(MoveChange) {	
	// The array is sized from the grid's own tile counts, but only Tupel by Tupel entries are
	// filled.
	MoveImg = new Image[MoveCache.TiledImg.GetNumTilesY()][MoveCache.TiledImg.GetNumTilesX()];	
	for (int row=0, nty = MoveCache.Tupel; row < nty; row++) {
		for (int col=0, ntx = MoveCache.Tupel; col < ntx; col++) {
			 if ((MoveImg[row][col] = MoveCache.TiledImg.GetTileImage(col, row, Translucent)) == null)
				 if (Complete) return (Image [][]) null;
		}
	}
  }

	return MoveImg;
}

public TreeLayerInfo GetNextLayers(double NextScale) {
// Rounds to six decimals the same way ScaleCache keys are rounded, converting a locale comma to a
// dot so parseDouble accepts it.
double RoundedScale = Double.parseDouble(FormatD6.format(NextScale).replace(',', '.'));
TreeLayerInfo NextLayers = MainFrame.GetVisibleLayers(RoundedScale);
MainFrame.GetVisibleLayers();
	return NextLayers;
}

/**
 * Entries are passed as Object; anything that is not a CImgEntry reads as an empty service name, a
 * null image, or is ignored when set.
 */
public String GetEntryMapService(Object ImgEntry) {
	if (ImgEntry instanceof CImgEntry)
	 return ((CImgEntry)ImgEntry).MapSvc;
	else return "";
}

public void SetEntrySvcImage(Object ImgEntry, Image SvcImage) {
	if (ImgEntry instanceof CImgEntry)
		((CImgEntry)ImgEntry).SvcImg = SvcImage;
}

public Image GetEntrySvcImage(Object ImgEntry) {
	if (ImgEntry instanceof CImgEntry)
		return ((CImgEntry)ImgEntry).SvcImg;
	else return null;	
}

/**
 * Gives one image per entry in list order, with null for services that delivered nothing. A
 * non-CImgEntry element stops filling and leaves the rest null.
 */
public Image[] GetImageArray(ArrayList ImgEntryList) {
int Count = ((ImgEntryList != null) ? ImgEntryList.size() : 0); 
Image[] ImgArr = new Image[Count];
	
	try {
		for (int idx=0; idx<Count; idx++)
			ImgArr[idx] = ((CImgEntry)ImgEntryList.get(idx)).SvcImg;					

	} catch (Throwable ex) {
		ex.printStackTrace();
	}
	
	return ImgArr;
}

public String GetImageError(ArrayList ImgEntryList) {
	
	return GetImageError(ImgEntryList, false);
}

public String GetImageError(ArrayList ImgEntryList, boolean OnlySvcNames) {

	return GetImageError(ImgEntryList, OnlySvcNames, null);
}

/**
 * Lists the services whose image is missing, separated by comma and space, or returns null when
 * none is. CheckServices, when given, limits this to services present among its keys. Example: A
 * and B missing with OnlySvcNames set gives A, B; without it, a fixed message is placed before the
 * first name.
 */
public String GetImageError(ArrayList ImgEntryList, boolean OnlySvcNames, Hashtable CheckServices) {
String Error = null;
	
int Count = ((ImgEntryList != null) ? ImgEntryList.size() : 0); 

	try {
		for (int idx=0; idx<Count; idx++) {
			CImgEntry ImgEntry = (CImgEntry)ImgEntryList.get(idx);
			if (ImgEntry.SvcImg == null) {
				if ((CheckServices == null) || (CheckServices.get(ImgEntry.MapSvc) != null))
				if (Error != null) Error += ", " + ImgEntry.MapSvc;
					else 
						if (OnlySvcNames) Error = ImgEntry.MapSvc;
							else Error = "Folgende Kartendienste haben kein Bild geliefert: \n" + ImgEntry.MapSvc;
			}
		}
	} catch (Throwable ex) {
		ex.printStackTrace();
	}
	
	return Error;
}

/**
 * An empty string means every image arrived. An empty list or the first missing image gives one of
 * two fixed messages. CMoveImgThread treats only the empty string as success.
 */
public String GetImageStatus(ArrayList ImgEntryList) {
int Count = ((ImgEntryList != null) ? ImgEntryList.size() : 0); 
String Status = Count > 0 ? "" : "Keine Anzeige, weil keine Themen aktiviert sind!"; 

	try {
		for (int idx=0; idx<Count; idx++) {
			CImgEntry ImgEntry = (CImgEntry)ImgEntryList.get(idx);
				if (ImgEntry.SvcImg == null) {
					Status = "Falsche Anzeige, weil ein Server kein Bild liefert!";
					break;
				}
		}
	} catch (Throwable ex) {
		ex.printStackTrace();
	}
	return Status;
}

/**
 * False for an empty or null list, any missing image, or an element of another type.
 */
public boolean IsImglistOK(ArrayList ImgEntryList) {
int Count = ((ImgEntryList != null) ? ImgEntryList.size() : 0); 

	if (Count == 0) return false;
	
	try {
		for (int idx=0; idx<Count; idx++) {
			CImgEntry ImgEntry = (CImgEntry)ImgEntryList.get(idx);
				if (ImgEntry.SvcImg == null)
						return false;
		}
		
	} catch (Throwable ex) {
		ex.printStackTrace();
		return false;
	}
	
	return true;
}

public boolean IsUpdating() {
return (MapUpdate != null);
}

public void UpdateMap() {
	UpdateMap(true, true);
}

/**
 * Every call is counted, but a thread starts only when none is running. Calls made during a run
 * are served by the rerun at the end of UpdMap, which always uses UpdateMap() with both flags
 * true.
 */
public synchronized void UpdateMap(boolean CacheActual, boolean CacheNext) {
	
  UpdCount++;	
  if (MapUpdate == null) {
	  MapUpdate = new CMapUpdateThread(this, CacheActual, CacheNext);
	  MapUpdate.start();
  }
}	

/**
 * Body of the update thread. It computes the geo rectangle and scale for the pane, reuses a
 * ScaleCache pair or fetches and merges fresh images, publishes them, and may cache them and start
 * a prefetch at twice the scale. Status bar, traffic light and menus are restored afterwards.
 */
protected void UpdMap(boolean CacheActual, boolean CacheNext) {
Dimension PaneExt = new Dimension();
CRect Sector = null;
CRect GeoRect = null;
CPoint NewCenter = null;
double Scale = 0.0;

	try {
		MainFrame.SetStatusbarText("Bild wird aktualisiert, bitte warten...", 3);
		MainFrame.SetTrafficState(2);
		MainFrame.UpdatePrintMenuState();
		MainFrame.UpdateSaveMenuState();
		MainFrame.UpdateCursor(MainFrame.ToolWait);
		// Hidden until GetSvcImage or UpdateHeightCache finds a raster matching the new area.
		HeightCache.Visible = false;
		
		// Setup	
		ArrayList ImgList = null;
		// Both the pane extent and a sector are required; without them it only logs an error and
		// runs the cleanup below.
		if (CtrlImage.GetPaneExtent(PaneExt) && ((Sector = CtrlImage.GetActualSector()) != null)) {
			CImgInfo ImgInfo = MainFrame.GetImgInfo();
			ImgInfo.SetGeoPos(Sector, PaneExt.width, PaneExt.height); // PaneExt is the Draw Panel extent and Not the visible Window extent
			GeoRect = ImgInfo.GetMapRect(); 
			// Geo width per pane width in pixels, divided by pixel size. For example, width 1000,
			// pixel size 0.00028 and 1000 pixels give about 3571.43.
			Scale =  Math.abs(GeoRect.Pt2X - GeoRect.Pt1X) / (MainFrame.GetPixelSize() * PaneExt.width);
			NewCenter = new CPoint((GeoRect.Pt1X + GeoRect.Pt2X) / 2.0, (GeoRect.Pt1Y + GeoRect.Pt2Y) / 2.0); 
			MainFrame.UpdateOvrPos(NewCenter.PosX, NewCenter.PosY);
						
			// Trimming runs before the cache lookup so a freed entry is refetched rather than
			// used.
			CheckMemory();
			
			// Get Image from Cache if Scale and Position are the same (resp. near): 
			Image NewMapImage = null;
			Image NewLucImage = null;
			TreeLayerInfo NextLayers = null;
			synchronized(ScaleCache) {
				// The first update adopts the center. Afterwards, a shift of more than 1e-7 in
				// either axis empties the cache, which also resets Center to null.
				if (Center == null) {
					ClearScaleCache();					
					Center = NewCenter;
				} else
					if ((Math.abs(Center.PosX - NewCenter.PosX) > 0.0000001) ||
						(Math.abs(Center.PosY - NewCenter.PosY) > 0.0000001)) ClearScaleCache();

				// Is Actual scale cached ?
				Image[] ScaleImg = (Image[])ScaleCache.get(FormatD6.format(Scale)); 
					if (ScaleImg != null) {
						NewMapImage = ScaleImg[0];
						NewLucImage = ScaleImg[1];					
						CtrlImage.ResetWheelZoom();
					}
				
					// NextLayers is asked for only when the doubled scale is not cached yet; it
					// stays null otherwise, which blocks a prefetch.
					String NextScale = FormatD6.format(Scale * 2.0);
					if (ScaleCache.get(NextScale) == null)
						NextLayers = MainFrame.GetVisibleLayers(Double.parseDouble(NextScale.replace(',', '.')));
			}
			
			// else Calculate Image
			TreeLayerInfo ActLayers = MainFrame.GetVisibleLayers();
			// Dynamic layers and the height layer must always be fetched fresh, so a cached pair
			// is dropped and neither caching nor prefetching happens below.
			boolean ContainsDynamic = ContainsDynamic(ActLayers);
			
			// Get/Clear Cache if needed...
			if (ContainsDynamic)
			if ((NewMapImage != null) && (NewLucImage != null)) {
				ClearScaleCache();
				NewMapImage = NewLucImage = null;
			}
			
			// Get New Map Images if cache was cleared...
			if ((NewMapImage == null) || (NewLucImage == null)) {
				// The area cache is used here, so unchanged services are not requested again. An
				// incomplete list keeps this result out of ScaleCache.
				if (!IsImglistOK(ImgList = GetMapImages(ActLayers, GeoRect, PaneExt, true))) CacheActual = false;

				NewMapImage = MergeImages(PaneExt, ImgList, false);		// none Transparency
				NewLucImage = MergeImages(PaneExt, ImgList, true);		// Transparency
			}
				
			// The image size is set only when both images exist and the pane is non-empty;
			// otherwise it is reset so the view treats the image as invalid.
			synchronized(MapChange) {
				MapOpac = NewMapImage;   // Activate Image and enable refresh
				MapLuce = NewLucImage;
				if ((MapOpac != null) && (MapLuce != null) &&
					(PaneExt.width > 0) && (PaneExt.height > 0))
					ImgInfo.SetImgSize(PaneExt.width, PaneExt.height);
				else ImgInfo.ResetImgSize();
			}

			// The legend is refreshed only on a real scale change beyond 1e-8.
			if (Math.abs(Scale - ActScale) > 0.00000001) MainFrame.UpdateLegend();
			ActScale = Scale;
			ImgInfo.ShowScaleInfo();
			// The new image covers the pane exactly, so earlier drag offsets no longer apply.
			ImgInfo.yOfs = ImgInfo.xOfs = 0;
			
			// Doubling the rectangle around the same center matches the doubled scale that
			// NextLayers was requested for.
			if (!ContainsDynamic)
				UpdateNextScale(NextLayers, ScaleRect(GeoRect, 2.0), PaneExt, CacheActual, CacheNext);
			CtrlImage.UpdateMapID();
				
		} else System.err.println("CMapManager UpdateMap Error Extent and Sector");
		
		MainFrame.UpdateView();
		MainFrame.SetStatusbarText("", 2);
		MainFrame.SetStatusbarText((ImgList == null) ? "" : GetImageStatus(ImgList), 3);
		// Cleared before the rerun check so UpdateMap can start a new thread.
		MapUpdate = null;
		MainFrame.SetTrafficState(0);
		MainFrame.UpdateCursor(MainFrame.GetActiveTool());
		MainFrame.UpdateTransparencyMenuState();
		MainFrame.UpdatePrintMenuState();
		MainFrame.UpdateSaveMenuState();
			
		synchronized(this) {
		// UpdCount counts this run's own request too, so a value above 1 means newer requests
		// arrived. Example: 3 is reset to 0, and UpdateMap raises it to 1 and starts a fresh
		// thread.
		if (UpdCount > 1) {
			UpdCount = 0;
			UpdateMap();				
		} else {
			UpdCount = 0;
			CtrlImage.ResetWheelZoom();
		}
		}
	} catch (Throwable ex) {
		// Resets the running state so later UpdateMap calls can start a thread again.
		UpdCount = 0;
		MapUpdate = null;
		MainFrame.SetTrafficState(0);
		MainFrame.UpdateCursor(MainFrame.GetActiveTool());
		MainFrame.SetStatusbarText("Darstellungsfehler: Bitte wenden Sie sich an die Hotline.", 3);
		ex.printStackTrace();
	}			
}


/**
 * Returns the same object when it is already a BufferedImage. A ToolkitImage's internal buffer is
 * used when that API exists. Anything else is drawn into a new ARGB image. An image with unknown
 * size (-1) makes the constructor throw, giving null.
 */
protected static BufferedImage ToBufferedImage(Image Img) {
	
if (Img instanceof BufferedImage)
	return (BufferedImage)Img;
else
	try {
		if (Img instanceof ToolkitImage)
			return ((ToolkitImage)Img).getBufferedImage();
	} catch (Throwable e) { /* This is not sun java */ }
		
	try {
		BufferedImage BufImg = new BufferedImage(Img.getWidth(null),
												 Img.getHeight(null),
												 BufferedImage.TYPE_INT_ARGB);
		Graphics Graph = BufImg.createGraphics();
		Graph.drawImage(Img, 0, 0, null);
		Graph.dispose();
		return BufImg;
	} catch (Throwable e) {
		return null;
	}
	
}

/**
 * Stores the image as the height raster only when asked and only when its pixel size equals Size
 * exactly, since GetMapHeight indexes it with pane pixels. It returns MapImg unchanged so fetch
 * calls can be wrapped by it.
 */
protected Image UpdateHeightCache(String MapService, CRect Sector, Dimension Size, Image MapImg, boolean DoCache) {
	
if ((DoCache) && (MapImg != null))
	try {
		BufferedImage HeightMap = ToBufferedImage(MapImg);
		if ((HeightMap != null) &&
		    (HeightMap.getWidth() == Size.width) &&
		    (HeightMap.getHeight() == Size.height))
			synchronized(HeightCache) {
				HeightCache.HeightMap = HeightMap;
				HeightCache.Sector = Sector;
				HeightCache.MapService = MapService;
				HeightCache.Visible = true;
				if (MainFrame.IsDiagMode()) System.out.println("HeightCache for " + MapService + " updated.");
			}
	} catch (Throwable ex) {
		ex.printStackTrace();
	}

return MapImg;
}

protected void UpdateNextScale(TreeLayerInfo NextLayers, CRect Sector, Dimension ImgSize, boolean CacheActual, boolean CacheNext) {
	
synchronized(ScaleCache) {
// UpdCount above 1 means a newer view is pending, so this image is not cached under the current
// scale.
if ((CacheActual) && (UpdCount <= 1)) {
	if (ScaleCache.get(FormatD6.format(ActScale)) == null) {
			Image[] ScaleImage =  new Image[2];
			ScaleImage[0] = MapOpac;
			ScaleImage[1] = MapLuce;
			CacheScaleImage(ScaleImage, ActScale);
		}
	}
}

// The prefetch needs the flag, layers for the next scale, a non-zero width and at least one layer,
// none of them dynamic.
if ((CacheNext) && (NextLayers != null) && (ImgSize.width > 0) && (NextLayers.MapLayerCount > 0) && (!ContainsDynamic(NextLayers)))
		new CScaleImgThread(this, NextLayers, Sector, ImgSize).start();
}

/**
 * Builds the 2x2 pan grid around the point the view is being dragged to. The point is converted to
 * geo coordinates and the grid spans MapSize in each direction from it. Nothing happens while the
 * image is invalid.
 */
public void UpdateMoveTiles(Point MoveOrg) {
CImgInfo ImgInfo = MainFrame.GetImgInfo();
Dimension ImgSize = ImgInfo.GetImgSize();
CSize MapSize = ImgInfo.GetMapSize();
CPoint MapMove = new CPoint(ImgInfo.WndXGeo(MoveOrg.x), ImgInfo.WndYGeo(MoveOrg.y)); 

if (!ImgInfo.IsImgValid()) return;
		
synchronized(MoveChange) {
	// The old thread is interrupted and replaced inside the lock. Its run checks
	// MapManager.MoveUpdate under the same lock and returns once it has been superseded.
	if (MoveUpdate != null) MoveUpdate.interrupt();
	MoveUpdate = new CMoveUpdateThread(this);
	
	ClearMoveCache();
	CRect GlobalRect = new CRect(
		MapMove.PosX - MapSize.dX, MapMove.PosY - MapSize.dY,
		MapMove.PosX + MapSize.dX, MapMove.PosY + MapSize.dY);
	// The grid geometry must be set before the thread starts, because tile threads read their
	// rectangles from it.
	MoveCache.UpdateInfo(ImgSize, GlobalRect);		
	MoveUpdate.start();
}
}
	
public void StopMoveUpdate() {
synchronized(MoveChange) {	
	// The interrupted thread stops waiting for its tiles; tile threads already running keep going.
	if (MoveUpdate != null) MoveUpdate.interrupt();
}
}

/**
 * Keeps the center and multiplies both half-extents. Example: (0,0,100,50) scaled by 2 gives
 * (-50,-25,150,75).
 */
protected CRect ScaleRect(CRect Rect, double Scale) {
	
double cX = (Rect.Pt1X + Rect.Pt2X) / 2.0;	
double cY = (Rect.Pt1Y + Rect.Pt2Y) / 2.0;	
double dX = (Math.abs(Rect.Pt1X - Rect.Pt2X) / 2.0) * Scale;	
double dY = (Math.abs(Rect.Pt1Y - Rect.Pt2Y) / 2.0) * Scale;
	
	return new CRect(cX-dX, cY-dY, cX+dX, cY+dY);
}

private void CheckDpiLimit(String MapSvc, Dimension Size, CRect GeoRect) {
//
// Limit the image size so that one pixel covers at least the service's "Blur" distance
//
double Blur = 0.0;
	// A missing or unparsable Blur property leaves it at 0, which means no limit.
	try { 
		Blur = Double.parseDouble(MainFrame.MainExtension.GetConnProperty(MapSvc, "Blur"));
	} catch (Exception e) {
		// Nothing
	}
	if (Blur != 0.0) {
		 // Example: a box 1000 units wide with Blur 2 allows 500 pixels, so a width of 800 is cut
		 // to 500. Size is changed in place.
		 double dxb = Math.abs(GeoRect.Pt1X - GeoRect.Pt2X) / Blur;
		 double dyb = Math.abs(GeoRect.Pt1Y - GeoRect.Pt2Y) / Blur;
		 if (dxb < Size.width) Size.width = (int)dxb;
		 if (dyb < Size.height) Size.height = (int)dyb;
	}
}

protected boolean IsDGM(String MapService, String LayerName) {

// Exact match against the configured service:layer string.
return (HeightLayer.compareTo(MapService + ":" + LayerName) == 0);
}

protected boolean IsDynamicLayer(CLayerInfo Layer) {

	// A layer is dynamic when flagged dynamic or editable, or when it has a filter together with a
	// non-empty TypeName.
	if ((Layer.Dynamic) || (Layer.Editable) || ((Layer.Filter != null) && (Layer.TypeName.length() > 0)))
		return true;
		else return false;
}

/**
 * Scans every layer of every service and stops at the first dynamic or height layer. Null layer
 * info gives false.
 */
public boolean ContainsDynamic(TreeLayerInfo LayerInfo) {

if (LayerInfo != null) {
	Enumeration nSvcs = LayerInfo.MapServices.keys();
	while (nSvcs.hasMoreElements()) {
		String SvcName = (String)nSvcs.nextElement();
		Hashtable LyrTable = (Hashtable)LayerInfo.MapServices.get(SvcName);
			Enumeration nKeys = LyrTable.keys();
			while (nKeys.hasMoreElements()) {
				CLayerInfo Layer = (CLayerInfo)LyrTable.get((String)nKeys.nextElement());
				if (IsDynamicLayer(Layer)) return true;
				if (IsDGM(SvcName, Layer.Name)) return true;
			}		
	}
}
	
	return false;
}

/**
 * Checks only the named service and does not test for the height layer, unlike the one-argument
 * form.
 */
public boolean ContainsDynamic(TreeLayerInfo LayerInfo, String MapSvcFilter) {
		
Hashtable LyrTable = (Hashtable)LayerInfo.MapServices.get(MapSvcFilter);
if (LyrTable != null) {
		Enumeration nKeys = LyrTable.keys();
		while (nKeys.hasMoreElements()) {
			if (IsDynamicLayer((CLayerInfo)LyrTable.get((String)nKeys.nextElement())))
				return true;
		}
	
	}	
	return false;
}

/**
 * Builds a term of {"ArcID":"filter"} objects for the filtered layers whose ArcID appears in the
 * comma-separated QueryLayers. Filters sharing an ArcID are joined with OR. Objects are
 * concatenated with no separator, in Hashtable order. Example: QueryLayers 3,5 and two layers with
 * ArcID 3 and filters x=1 and y=2 give one object for key 3 with both filters joined.
 */
public String GetFilterTerm(TreeLayerInfo LayerInfo, String MapSvcFilter, String QueryLayers) {
String LayerSep = ",";
String Key;
String Filter;
String Term = "";
Hashtable DefTable = new Hashtable();

Hashtable LyrTable = (Hashtable)LayerInfo.MapServices.get(MapSvcFilter);
if (LyrTable != null) {
		// Adding a trailing comma and searching for the ID wrapped in commas keeps ID 1 from
		// matching 11.
		if (!QueryLayers.endsWith(LayerSep)) QueryLayers += LayerSep;
		
		Enumeration nKeys = LyrTable.keys();
		while (nKeys.hasMoreElements()) {
			CLayerInfo Layer = (CLayerInfo)LyrTable.get((String)nKeys.nextElement());
				if ((Layer.Filter != null) && (Layer.ArcID != null) && (Layer.ArcID.length() > 0) &&
					((LayerSep + QueryLayers).indexOf(LayerSep + Layer.ArcID + LayerSep) >= 0))
				{
					if ((Filter = (String)DefTable.get(Layer.ArcID)) == null) Filter = "";
					else Filter += " OR ";
					DefTable.put(Layer.ArcID, Filter + Layer.Filter);
				}		
		}
		Enumeration nKeys1 = DefTable.keys();
		while (nKeys1.hasMoreElements()) {
			Filter = (String)DefTable.get(Key = (String)nKeys1.nextElement());
			Term += "{\"" + Key + "\":\"" + Filter + "\"}";
		}
	}	

	return Term;
}

/**
 * Sends one request for the given size and box, chosen by service type. Type 2 is an Arc service
 * with a filter term. Type 1 is OGC: names beginning with § go through the client service with
 * that character removed, names with WfsPaint on are painted from WFS, and the rest use the geo
 * service. Type 3 is a local service with the first character removed. Other types and any
 * exception give null.
 */
private Image GetSingleImage(CImgParams ImgParms) {
	
	try {
		URLConnection MapCon = null;		
		String MapSvc = ImgParms.MapSvc;
		int ImgW = ImgParms.ImgSize.width;
		int ImgH = ImgParms.ImgSize.height;
		CRect BBox = ImgParms.GeoRect;
		double MinX = BBox.Pt1X;
		double MinY = BBox.Pt1Y;
		double MaxX = BBox.Pt2X;
		double MaxY = BBox.Pt2Y;
		
		if (ImgParms.SvcType == 2)
		{  // Arcservice			
			String FilterTerm = GetFilterTerm(ImgParms.LayerInfo, ImgParms.MapSvc, ImgParms.Layers);
			MapCon = CtrlImage.OpenGeoService("GeoMap", CtrlImage.CheckScaledService(MapSvc),
				CtrlImage.MapArstImage(MapSvc, MinX, MinY, MaxX, MaxY, ImgW, ImgH, ImgParms.Layers, FilterTerm), null);
		} else
			if (ImgParms.SvcType == 1) // OGC Services
		   if (MapSvc.startsWith("§"))
				  MapCon = CtrlImage.OpenClientService("GeoMap", MapSvc.substring(1),
						CtrlImage.MapOgcImage(MapSvc, MinX, MinY, MaxX, MaxY, ImgW, ImgH, ImgParms.Layers), null);
			else
				{
				if (MainFrame.GetServiceProperty(MapSvc, "WfsPaint").compareTo("on") == 0)
				{ // WFS Service
				  return MainFrame.MainExtension.GetWfsMapImage(MapSvc,
						(Hashtable)ImgParms.LayerInfo.QueryServices.get(MapSvc), ImgParms.Layers,	
						ImgW, ImgH, BBox);
				} else
					MapCon = CtrlImage.OpenGeoService("GeoMap", CtrlImage.CheckScaledService(MapSvc),
						CtrlImage.MapOgcImage(MapSvc, MinX, MinY, MaxX, MaxY, ImgW, ImgH, ImgParms.Layers), null);  
			}
			
			else
				if  (ImgParms.SvcType == 3)
				{ // Local map service				
					return MainFrame.MainExtension.GetLocaMapImage(MapSvc.substring(1), 
															ImgParms.Layers,							
														ImgW, ImgH, BBox);
				}	
			if (MapCon == null) return null;			
			return MainFrame.ReadStreamImage(MapCon.getInputStream());
		
	} catch (Throwable ex) {
		ex.printStackTrace();
	}
	return null;
}

/**
 * Fetches one service's image while respecting its size limits. The limits are loaded once per
 * service. When the size fits, one request is made. When it is too large and SizeLimit is on, the
 * size shrinks proportionally to fit. Otherwise the request is split into tiles fetched in
 * parallel and cut back to the box. Each result passes through UpdateHeightCache.
 */
private Image GetMapImage(CImgParams ImgParms) {
	
	if (MainFrame.IsDiagMode()) System.out.println("GetMapImage from " + ImgParms.MapSvc + " with Layers=" + ImgParms.Layers);

	try {		
		
		Dimension ImgSize = ImgParms.ImgSize;
		CSvcEntry SvcEntry = (CSvcEntry)SvcInfo.get(ImgParms.MapSvc);
		if (SvcEntry == null) {
			SvcEntry = new CSvcEntry();
			String Prop; 

			// Unparsable limit values are ignored, keeping the MaxImgRes default.
			if ((Prop = MainFrame.MainExtension.GetConnProperty(ImgParms.MapSvc, "MaxImgW")).length() > 0) {
				try {
					SvcEntry.MaxImgW = Integer.parseInt(Prop);						
				} catch (Throwable ex) {
					// Nothing
				}
			}
			if ((Prop = MainFrame.MainExtension.GetConnProperty(ImgParms.MapSvc, "MaxImgH")).length() > 0) {
				try {
					SvcEntry.MaxImgH = Integer.parseInt(Prop);
				} catch (Throwable ex) { 
					// Nothing
				}
			}
			if (((Prop = MainFrame.MainExtension.GetConnProperty(ImgParms.MapSvc, "SizeLimit")).length() > 0) &&
			    (Prop.compareToIgnoreCase("ON") == 0)) 
				SvcEntry.SizeLimit = true;
			
			SvcInfo.put(ImgParms.MapSvc, SvcEntry);
		}
		
		if ((ImgSize.width > SvcEntry.MaxImgW) || (ImgSize.height > SvcEntry.MaxImgH))		
		if (SvcEntry.SizeLimit) {
			// The side that exceeds its limit by the larger ratio is set to the limit. Example:
			// 3000x1500 against 2048x2048 gives ratios 1.46 and 0.73, so the width becomes 2048
			// and the height int(2048/3000*1500+0.5)=1024. ImgSize is the params' own Dimension,
			// so it changes in place.
			if ((double)ImgSize.width / SvcEntry.MaxImgW > (double)ImgSize.height / SvcEntry.MaxImgH) {
				ImgSize.height = (int)(((double)SvcEntry.MaxImgW / (double)ImgSize.width) * (double)ImgSize.height + 0.5);								
				ImgSize.width = SvcEntry.MaxImgW;
			} else {
				ImgSize.width = (int)(((double)SvcEntry.MaxImgH / (double)ImgSize.height) * (double)ImgSize.width + 0.5);
				ImgSize.height = SvcEntry.MaxImgH;
			}				
			ImgParms.ImgSize = ImgSize;
			return UpdateHeightCache(ImgParms.MapSvc, ImgParms.GeoRect, ImgParms.ImgSize, GetSingleImage(ImgParms),
					IsDGM(ImgParms.MapSvc, ImgParms.Layers) && (ImgParms.UseCache));
		} else {					
			
			int TileImgW = 0;
			double dux = 0.0;
			int TileImgH = 0;
			double duy = 0.0;
			// Integer division plus one, so an exact multiple also gets an extra tile: 4096 with
			// limit 2048 gives 3 tiles.
			int TileX = ImgSize.width / SvcEntry.MaxImgW + 1; // round up for remainder
			int TileY = ImgSize.height / SvcEntry.MaxImgH + 1;
			
			// If the tiles do not add up to the width, each tile grows by one pixel. The box grows
			// by the geo width of the surplus pixels to keep the geo size per pixel. Example: 3001
			// pixels in 2 tiles gives tiles of 1501 and one surplus pixel of geo width.
			if ((TileImgW = ImgSize.width / TileX)*TileX <	ImgSize.width) {
				TileImgW++;			           				// round up for remainder
				dux = Math.abs(ImgParms.GeoRect.Pt2X - ImgParms.GeoRect.Pt1X) / ImgSize.width;
				dux *= (TileX * TileImgW - ImgSize.width);    // increment Tilesize x
			}			
	
			if ((TileImgH = ImgSize.height / TileY)*TileY < ImgSize.height) {
				TileImgH++; 				                 // round up for remainder
				duy = Math.abs(ImgParms.GeoRect.Pt2Y - ImgParms.GeoRect.Pt1Y) / ImgSize.height;
				duy *= (TileY * TileImgH - ImgSize.height);    // increment Tilesize y
			}
	
			Dimension TileImgSize = new Dimension(TileImgW, TileImgH);
			// The enlarged box grows only at Pt2; GetRectTagImage later cuts out the requested
			// GeoRect again.
			CRect GlobalGeoRect = new CRect(ImgParms.GeoRect.Pt1X, ImgParms.GeoRect.Pt1Y,
					ImgParms.GeoRect.Pt2X + dux, ImgParms.GeoRect.Pt2Y + duy);
			CTiledImg TiledImg = new CTiledImg(TileX, TileY);
			TiledImg.PresetTileInfo(TileImgSize, GlobalGeoRect);

			for (int row=0; row < TileY; row++)
				for (int col=0; col < TileX; col++)
					if (TiledImg.GetTileObject(col, row) == null) {
						
						// The tile params leave the box null, because each tile thread takes its
						// own rectangle from the grid. UseCache is false so tiles never touch the
						// height cache.
						CImgParams TiledParams = new CImgParams(ImgParms.MapSvc, ImgParms.SvcType, ImgParms.LayerInfo, null, TileImgSize, false);
							TiledParams.Layers = ImgParms.Layers;
						CTileImgThread TileThread = new CTileImgThread(TiledImg, TiledParams, col, row);
						TiledImg.SetTileEntry(col, row, TileThread);
						TileThread.start();
					}

			boolean ValidTiles = true;
			
			for (int row=0; row < TileY; row++)
				for (int col=0; col < TileX; col++) {
					Thread TileThread = TiledImg.GetTileThread(col, row);
					if (TileThread != null) {
						// Waits for every tile. A tile left without an image rejects the whole
						// set. An interrupt lands in the outer catch and gives null.
						TileThread.join();
						TiledImg.SetTileEntry(col, row, (Thread)null);
						if (TiledImg.GetTileObject(col, row) == null) ValidTiles = false;
					}
					
				}
	
			if (ValidTiles)
				return UpdateHeightCache(ImgParms.MapSvc, ImgParms.GeoRect, ImgParms.ImgSize, TiledImg.GetRectTagImage(ImgParms.GeoRect),
						IsDGM(ImgParms.MapSvc, ImgParms.Layers) && (ImgParms.UseCache));
			else return null;
		
		}
		else 
			return UpdateHeightCache(ImgParms.MapSvc, ImgParms.GeoRect, ImgParms.ImgSize, GetSingleImage(ImgParms),
					IsDGM(ImgParms.MapSvc, ImgParms.Layers) && (ImgParms.UseCache));	
		
	} catch (Throwable ex) {
		ex.printStackTrace();
	}
	return null;
}

/**
 * Finishes the layers collected for one service. It copies them and the filter keys into the
 * request, empties both builders for the next service and appends the entry. Appending before
 * fetching keeps the list in priority order. With caching on and no dynamic layer, it tries
 * AreaCache first. A miss starts a query thread that GetMapImages joins.
 */
private void GetSvcImage(ArrayList ImgList, CImgParams ImgParms, StringBuilder Keys, StringBuilder Layers) {
CImgEntry ImgEntry = new CImgEntry();

		ImgEntry.MapSvc = ImgParms.MapSvc;
		ImgEntry.Opacity = CtrlImage.GetMapOpacity(ImgEntry.MapSvc);
		ImgParms.Layers = Layers.toString();
		String IDKeys = Keys.toString();
		Layers.setLength(0);
		Keys.setLength(0);
		ImgList.add(ImgEntry);
		
		if ((ImgParms.UseCache) && (!ContainsDynamic(ImgParms.LayerInfo, ImgEntry.MapSvc)))
			synchronized(AreaCache) {
				
				// The bounding box is not part of the ID because AreaCache is emptied whenever the
				// box changes. Size, layers and filtered names tell the entries apart.
				ImgParms.ImgID =
					" W=" + ImgParms.ImgSize.width + " H=" + ImgParms.ImgSize.height + " " + ImgParms.Layers + " " + IDKeys;
				if ((ImgParms.SvcCache = (Hashtable)AreaCache.get(ImgParms.MapSvc)) != null)
					ImgEntry.SvcImg = (Image)(ImgParms.SvcCache).get(ImgParms.ImgID);
				
				// A stored height raster for this service and a sector equal within 1e-8 becomes
				// visible again without refetching.
				if ((HeightCache.MapService != null) && (HeightCache.HeightMap != null) &&
					(HeightCache.MapService.compareTo(ImgParms.MapSvc) == 0) &&
					(Math.abs(HeightCache.Sector.Pt1X - ImgParms.GeoRect.Pt1X) < 0.00000001) &&
					(Math.abs(HeightCache.Sector.Pt1Y - ImgParms.GeoRect.Pt1Y) < 0.00000001) &&
					(Math.abs(HeightCache.Sector.Pt2X - ImgParms.GeoRect.Pt2X) < 0.00000001) &&
					(Math.abs(HeightCache.Sector.Pt2Y - ImgParms.GeoRect.Pt2Y) < 0.00000001)) HeightCache.Visible = true;
				
			}
		
		if (ImgEntry.SvcImg == null) {
			ImgEntry.SvcThread = new CImgQueryThread(ImgParms, ImgEntry);
			ImgEntry.SvcThread.start();
		}
}


/**
 * Uncached fetch returning just the images, in the same priority order as the entries.
 */
protected Image[] GetMapImageArray(TreeLayerInfo LayerInfo, CRect GeoRect, Dimension ImageSize) {
	
ArrayList List = GetMapImages(LayerInfo, GeoRect, ImageSize, false);

Image[] Images = new Image[List.size()];
	for (int idx=0; idx<Images.length; idx++)
		Images[idx] = (Image)((CImgEntry)List.get(idx)).SvcImg;
	
	return Images;
}

protected ArrayList GetMapImages(TreeLayerInfo LayerInfo, CRect GeoRect, Dimension ImageSize) {
	
	return GetMapImages(LayerInfo, GeoRect, ImageSize, false); 
}

/**
 * Sorts all visible layers by priority and groups consecutive layers of the same service into one
 * request each. Example: A (priority 1, service S), B (2, T) and C (3, S) give three requests: S
 * with A, T with B, and S with C. MapLayerCount must equal the number of layers across MapServices
 * to fill the sort array exactly. It waits for all fetch threads before returning.
 */
private ArrayList GetMapImages(TreeLayerInfo LayerInfo, CRect GeoRect, Dimension ImageSize, boolean UseCache) {
	
ArrayList ImgList = new ArrayList();

if (LayerInfo.MapLayerCount > 0) {
	int DataIdx = 0; 
	int SvcType = 0;
	
	// Create Sort Array
	PrioSort[] Sort = new PrioSort[LayerInfo.MapLayerCount];
	Enumeration nSvcs = LayerInfo.MapServices.keys();
	while (nSvcs.hasMoreElements()) {
		String SvcName = (String)nSvcs.nextElement();
		Hashtable LyrTable = (Hashtable)LayerInfo.MapServices.get(SvcName);
			Enumeration nKeys = LyrTable.keys();
			while (nKeys.hasMoreElements()) {
				CLayerInfo Layer = (CLayerInfo)LyrTable.get((String)nKeys.nextElement());
				Sort[DataIdx++] = new PrioSort(Layer);
			}		
	}
	
	String MapSvc = "";
	String LastID = "";	
	
	// Exact coordinate text; any change in the box invalidates AreaCache and the height raster.
	String Area = " X1=" + GeoRect.Pt1X + " Y1=" + GeoRect.Pt1Y + " X2=" + GeoRect.Pt2X + " Y2=" + GeoRect.Pt2Y;	
	if (MainFrame.IsDiagMode()) System.out.println("GetMapImages BBox:" + Area);

	// Clear Cache if Bounding Box (Area) is different...
	if (UseCache) {
		if (Area.compareTo(AreaID) != 0) {
			synchronized(AreaCache) {
				// Nothing is cleared the first time, when no box has been recorded yet.
				if (AreaID.length() > 0) ClearAreaCache();				
				AreaID = Area;
			}
		}
	}
		
	StringBuilder Key = new StringBuilder();
	StringBuilder Akku = new StringBuilder();
	
	// Object sorting is stable, so layers with equal priority keep their enumeration order.
	Arrays.sort(Sort);
	MapSvc = Sort[0].Layer.MapService;
	SvcType = MainFrame.GetGeoServiceType(MapSvc);
	// Each service gets a fresh copy because CheckDpiLimit and the size-limited path shrink the
	// Dimension in place.
	Dimension ImgSize = new Dimension(ImageSize);
	CheckDpiLimit(MapSvc, ImgSize, GeoRect);
	int len = Sort.length; 
	for (int idx=0; idx<len; idx++)
		try {
			if (MainFrame.IsDiagMode()) System.out.println("Name=" + Sort[idx].Layer.Name + " Prio=" + Sort[idx].Layer.Priority + " Service=" + Sort[idx].Layer.MapService);
			if (MapSvc.compareTo(Sort[idx].Layer.MapService) != 0) {
				GetSvcImage(ImgList, new CImgParams(MapSvc, SvcType, LayerInfo, GeoRect, ImgSize, UseCache), Key, Akku);
				LastID = "";
				MapSvc = Sort[idx].Layer.MapService;
				SvcType = MainFrame.GetGeoServiceType(MapSvc);
				CheckDpiLimit(MapSvc, ImgSize = new Dimension(ImageSize), GeoRect);
			}
			// OGC and local services take comma-joined layer names. Arc services take ArcIDs,
			// where a repeat of the previous ArcID is skipped. Filtered Arc layer names also go
			// into the cache key.
			switch (SvcType) {
				case 1:
				case 3:
					if (Akku.length() > 0) Akku.append(',');
					   Akku.append(Sort[idx].Layer.Name);
				break;
			
				case 2:
					CLayerInfo ArcLayer = Sort[idx].Layer;
						if (ArcLayer.ArcID == null) System.err.println("No ArcID in cababilities?!"); 
						else {
							if (ArcLayer.ArcID.compareTo(LastID) != 0)
							{ // several layers may share the same ArcID
								if (Akku.length() > 0) Akku.append(',');
								   Akku.append(LastID = ArcLayer.ArcID);
							}
							if (ArcLayer.Filter != null)
								{ // filtered layers become part of the cache key
								if (Key.length() > 0) Key.append(',');
								   Key.append(ArcLayer.Name);
								}	
						}
				break;
				
				default:
					System.err.println("CMapManager.GetMapImages: ServiceType(" + SvcType + ") of " + MapSvc + " is invalid.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	
	// The last service group is sent after the loop, because only a service change flushes a group
	// inside it.
	GetSvcImage(ImgList, new CImgParams(MapSvc, SvcType, LayerInfo, GeoRect, ImgSize, UseCache), Key, Akku);
	
	int len1 = ImgList.size();
	for (int idx=0; idx<len1; idx++) {
		CImgEntry ImgEntry = (CImgEntry)ImgList.get(idx);
		if (ImgEntry.SvcThread != null)
			try {
				// Once joined, every entry holds its final image or null. An interrupted join
				// leaves the thread reference set.
				ImgEntry.SvcThread.join();
				ImgEntry.SvcThread = null;  // fertig
			} catch (InterruptedException iex) {
				iex.printStackTrace();
			}
	}	
}
	
	return ImgList;
}

/**
 * Draws the entries' images in list order onto a white ARGB canvas of ImageSize, each scaled to
 * the full size, so later entries (higher priority values) lie on top. With UseOpacity, each image
 * is blended at its service's opacity. Missing images are skipped. It returns null for an empty
 * list or if the canvas cannot be made, for example at zero size.
 */
protected Image MergeImages(Dimension ImageSize, ArrayList ImgEntryList, boolean UseOpacity) {
	
int Width = ImageSize.width;
int Height = ImageSize.height;
int Count = ((ImgEntryList != null) ? ImgEntryList.size() : 0); 
if (MainFrame.IsDiagMode()) System.out.println("MergeImages : MapImages=" + Count);

	if ((ImgEntryList != null) && (Count > 0))			
		try {
			
			BufferedImage Merged = new BufferedImage(Width, Height, BufferedImage.TYPE_INT_ARGB); 	
			Graphics2D og = Merged.createGraphics();
			og.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			Composite DefComp = og.getComposite();
			og.setColor(Color.white);
			og.fillRect(0, 0, Width, Height);
			
			for (int idx=0; idx<Count; idx++) {
			CImgEntry ImgEntry = (CImgEntry)ImgEntryList.get(idx);
			Image SvcImg = (Image)ImgEntry.SvcImg;
			if (SvcImg != null)
				try {
				    if (UseOpacity)
					  og.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)ImgEntry.Opacity));
				    else 
					  og.setComposite(DefComp);
					og.drawImage(SvcImg, 0, 0, Width, Height, null);
				} catch (Throwable ex) {
					ex.printStackTrace();			
			}
			}
			og.dispose();
			return (Image) Merged;
		} catch (Throwable ex) {
			ex.printStackTrace();
			return null;
		}
	return null; 
}

/**
 * Shows the part of the pan grid covering GeoRect as the current map, if both the opaque and the
 * translucent cut exist and the pane has an extent. The height raster follows from the height grid
 * when a height service was found; otherwise the grid is cleared and heights are hidden.
 */
public void MakeMovedMap(CRect GeoRect) {
Image[] Moved = MoveCache.TiledImg.GetRectImage(GeoRect);

	if ((Moved[0] != null) && (Moved[1] != null)) {
		
		Dimension PaneExt = new Dimension();
		if (CtrlImage.GetPaneExtent(PaneExt)) {
			CImgInfo ImgInfo = MainFrame.GetImgInfo();
			ImgInfo.SetGeoPos(GeoRect, PaneExt.width, PaneExt.height); // PaneExt is the Draw Panel extent and Not the visible Window extent
			ImgInfo.SetImgSize(PaneExt.width, PaneExt.height);
			
			synchronized(MapChange) {
				MapOpac = Moved[0];
				MapLuce = Moved[1];
			}
			
			Image HeightImg = null;
				if ((MoveCache.HeightSvc != null) && (MoveCache.HeightSvc.length() > 0))
					HeightImg = MoveCache.HeightImg.GetRectTagImage(GeoRect);
					
			if (HeightImg != null)
				UpdateHeightCache(MoveCache.HeightSvc, GeoRect, PaneExt, HeightImg, true); 
			else {
				MoveCache.ClearTiles();
				synchronized(HeightCache) { HeightCache.Visible = false; }
			}
				
			
		}
	}
		
}

/**
 * Pan grid state: map tiles holding opaque and translucent pairs, a matching height grid, the
 * layers used and the height service name, which is empty until a tile finds the height layer.
 */
class CMoveCache {
	CTiledImg TiledImg    = null;	
	CTiledImg HeightImg   = null;
	TreeLayerInfo Layers  = null;
	String HeightSvc      = "";
	
  /**
   * Tiles per axis; the grid and the loops over it use this count.
   */
  public static final int Tupel = 2;
	
  public CMoveCache() {
	TiledImg  = new CTiledImg(2, 2); 
	HeightImg = new CTiledImg(2, 2);
  }

  /**
   * Both grids are emptied together so map and height tiles always describe the same area.
   */
  public void ClearTiles() {
	TiledImg.ResetTiles(Tupel, Tupel);	
	HeightImg.ResetTiles(Tupel, Tupel);
	HeightSvc = "";
	Layers = null;
  }
  
  public void UpdateInfo(Dimension ImgSize, CRect GlobalRect) {
	TiledImg.PresetTileInfo(ImgSize, GlobalRect);
	HeightImg.PresetTileInfo(ImgSize, GlobalRect);
  }
}

//  Priority Sortierung...
class PrioSort implements Comparable {
	/**
	 * Orders layers by ascending Priority, so lower values are requested and drawn first.
	 */
	Integer Prio;
	protected CLayerInfo Layer = null;
	public PrioSort(CLayerInfo Layer)
	{
		this.Layer = Layer;
		Prio = new Integer(Layer.Priority);
	}
    public int compareTo(Object Other) {
		return Prio.compareTo(((PrioSort) Other).Prio);
	}			
};

/**
 * Height raster with the sector and service it belongs to; Visible decides whether GetMapHeight
 * reads it.
 */
class CHeightMap {
    BufferedImage HeightMap = null;
    CRect Sector = null;
    String MapService = "";
    boolean Visible = false;
}


/**
 * One request: service, type, layers, box and size, plus the cache table and image ID that
 * GetSvcImage sets when caching is used.
 */
class CImgParams {
protected Hashtable SvcCache = null;
protected String ImgID = null;
protected String MapSvc = null;
protected String Layers = null;
protected int SvcType = 0;
protected boolean UseCache = false;
protected CRect GeoRect = null;
protected Dimension ImgSize = null;
protected TreeLayerInfo LayerInfo = null;
	public CImgParams(String MapSvc, int SvcType, TreeLayerInfo LayerInfo, CRect GeoRect, Dimension ImgSize, boolean UseCache) {
		this.LayerInfo = LayerInfo;
		this.MapSvc = MapSvc;
		this.SvcType = SvcType;
		this.GeoRect = GeoRect;
		this.ImgSize = ImgSize;
		this.UseCache = UseCache;
	}	
}

/**
 * Result slot for one request; SvcThread is non-null while its fetch thread is still to be joined.
 */
class CImgEntry {
protected String MapSvc = null;
protected Image SvcImg = null;
protected Thread SvcThread = null;
protected double Opacity = 1.0;    // Default is no transparency
}

class CSvcEntry {
/**
 * Defaults come from the enclosing manager and are replaced by connection properties when present.
 */
protected int MaxImgW = MaxImgRes;
protected int MaxImgH = MaxImgRes;
protected boolean SizeLimit = false;
}

/**
 * Runs UpdMap with the flags captured when the update was requested.
 */
class CMapUpdateThread extends Thread {
private CMapManager MapManager = null;
private boolean CacheActual = true;
private boolean CacheNext = true;

	public CMapUpdateThread(CMapManager MapManager, boolean CacheActual, boolean CacheNext) {
		this.MapManager = MapManager;
		this.CacheActual = CacheActual;
		this.CacheNext = CacheNext;
	}
	
	public void run() {
		MapManager.UpdMap(CacheActual, CacheNext);
	}	
	
}

class CMoveUpdateThread extends Thread {
private CMapManager MapManager = null;

	public CMoveUpdateThread(CMapManager MapManager) {
		this.MapManager = MapManager;
	}
	
	/**
	 * Lights the traffic state, starts one thread per tile inside MoveChange, waits for all of
	 * them and repaints. An interrupt from a newer pan ends the wait silently. The traffic state
	 * is reset only when no full update is running.
	 */
	public void run() {
				
		MainFrame.SetTrafficState(2);
		try
		{
			TreeLayerInfo Layers = MainFrame.GetVisibleLayers();
			CTiledImg TiledImg = MapManager.MoveCache.TiledImg;
			Thread[][] TileThread = new Thread[MoveCache.Tupel][MoveCache.Tupel];
			synchronized(MoveChange) {
			// Returns at once when UpdateMoveTiles has already put a newer thread in its place.
			if (this != MapManager.MoveUpdate) return;
			for (int row=0, nty = MoveCache.Tupel; row < nty; row++) {
				for (int col=0, ntx = MoveCache.Tupel; col < ntx; col++) {
					CMoveImgThread MoveImgThread = new CMoveImgThread(MapManager, Layers, col, row);
					// Registering each thread as the tile's owner lets the tile thread check later
					// that its result is still wanted.
					TiledImg.SetTileEntry(col, row, MoveImgThread);
					TileThread[row][col] = MoveImgThread;
 					MoveImgThread.start();
				}
			}
			}
			for (int row=0, nty = MoveCache.Tupel; row < nty; row++)
			for (int col=0, ntx = MoveCache.Tupel; col < ntx; col++)
				TileThread[row][col].join();
			
			MainFrame.UpdateView();
		} catch (InterruptedException e) {
			/* do nothing */
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		if (!MapManager.IsUpdating()) MainFrame.SetTrafficState(0);
	}	
	
}

/**
 * Fetches one service image. A result is accepted only with positive width and height, and is then
 * stored in the entry and, when caching, in AreaCache under the image ID. The service's table is
 * created on first store and remembered in the params.
 */
class CImgQueryThread extends Thread {

private CImgParams ImgParms = null;
private CImgEntry ImgEntry = null;

	public CImgQueryThread(CImgParams ImgParms, CImgEntry ImgEntry) {
		this.ImgParms = ImgParms;
		this.ImgEntry = ImgEntry;
	}
	
	public void run() {
Image SvcImg;		
		try {
			
			if (((SvcImg = GetMapImage(ImgParms)) != null) &&
				(SvcImg.getWidth(null) > 0) && (SvcImg.getHeight(null) > 0)) {			
				ImgEntry.SvcImg = SvcImg;
				if ((ImgParms.UseCache) && (ImgParms.ImgID != null))
					synchronized(AreaCache) {					
						if (ImgParms.SvcCache == null)
							AreaCache.put(ImgParms.MapSvc, ImgParms.SvcCache = new Hashtable());
						((Hashtable)ImgParms.SvcCache).put(ImgParms.ImgID, ImgEntry.SvcImg);
					} 
			} else {
				System.out.println("Der Kartendienst " + ImgParms.MapSvc + " lieferte ein ungültiges Bild.");
			}
			
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}


class CScaleImgThread extends Thread {
	
	private CMapManager MapMan = null;
	private TreeLayerInfo MapLayers = null;
	private CRect MapRect = null;
	private Dimension ImgSize = null;
	/**
	 * Initialized on the creating thread at construction, so it records the generation current
	 * when the prefetch was requested.
	 */
	private int CacheGen = ScaleCacheGen;
	
	public CScaleImgThread(CMapManager MapManager, TreeLayerInfo Layers, CRect GeoRect, Dimension PaneSize) {
	     MapMan = MapManager;
	     MapLayers = Layers;
	     MapRect = GeoRect;
	     ImgSize = PaneSize;
	}
	
	/**
	 * Fetches and merges the layers for the doubled rectangle without the area cache, and stores
	 * the pair only if every service delivered and no clear happened meanwhile.
	 */
	public void run() {
	ArrayList ImgList = GetMapImages(MapLayers, MapRect, ImgSize, false);
	
		if (MapMan.IsImglistOK(ImgList)) {
			Image[] ScaleImage = new Image[2];
			ScaleImage[0] = MergeImages(ImgSize, ImgList, false);
			ScaleImage[1] = MergeImages(ImgSize, ImgList, true);				
			// With the doubled rectangle and the same pixel width this is twice the display scale.
			// For example, 5000 becomes 10000, matching the key that UpdMap checked.
			double Scale =  (MapRect.Pt2X - MapRect.Pt1X) / (MainFrame.GetPixelSize() * ImgSize.width);
			// Images of a cache that was cleared meanwhile (e.g. after a pan) belong to the old center.
			synchronized(ScaleCache) {
				if (CacheGen == ScaleCacheGen) CacheScaleImage(ScaleImage, Scale);		
			}
		}
	}	
}

class CMoveImgThread extends Thread {
	
	private CMapManager MapMan = null;
	private TreeLayerInfo Layers = null;
	private int TileX = -1;
	private int TileY = -1;
	public CMoveImgThread(CMapManager MapManager, TreeLayerInfo Layers, int TileX, int TileY) {
	  MapMan = MapManager;
	  // Also records the layers in the shared pan cache, so the last tile thread created sets
	  // them.
	  MapMan.MoveCache.Layers = Layers;	
	  this.Layers = Layers;
	  this.TileX = TileX;
	  this.TileY = TileY;
	}
	
	/**
	 * Fetches and merges one pan tile, but only while this thread still owns the tile. It checks
	 * again after the slow fetch so a replaced thread never overwrites newer tiles. The first
	 * successful tile also records which service holds the height layer.
	 */
	public void run() {
	try
	{
		CTiledImg TiledImg = MapMan.MoveCache.TiledImg;
		CRect TileRect = TiledImg.GetTileRect(TileX, TileY);
		Dimension TileSize = TiledImg.GetTileImgSize();
		if (TiledImg.GetTileThread(TileX, TileY) == this) {
		Image ImgOpac = null;
		Image ImgLuce = null;							
		ArrayList ImgList = GetMapImages(Layers, TileRect, TileSize);
		// A tile is stored only when every service delivered; otherwise the status is logged and
		// the slot keeps no image.
		if (GetImageStatus(ImgList).length() == 0) {
			ImgOpac = MergeImages(TileSize, ImgList, false);
			ImgLuce = MergeImages(TileSize, ImgList, true);				
			if (TiledImg.GetTileThread(TileX, TileY) == this) {
				TiledImg.SetTileEntry(TileX, TileY, ImgOpac, ImgLuce);
				if ((MoveCache.HeightSvc == null) || (MoveCache.HeightSvc.length() <= 0)) {
					Enumeration Svcs = Layers.MapServices.keys();
					while (Svcs.hasMoreElements()) {
						String Svc = (String)Svcs.nextElement(); 
						Hashtable SvcLayers = (Hashtable)Layers.MapServices.get(Svc);
						Enumeration Keys = SvcLayers.keys();
						while (Keys.hasMoreElements())
						{
							String Key = (String)Keys.nextElement();
							CLayerInfo Layer = (CLayerInfo)SvcLayers.get(Key);
							if (IsDGM(Layer.MapService, Layer.Name))
							{ MapMan.MoveCache.HeightSvc = Layer.MapService; break; }
						}
					}
				}
			}
		} else {
			System.out.println("### Image Status=" + GetImageStatus(ImgList) + "   for tile x=" + TileX + " y=" + TileY);
		}
		}
	
	} catch (Throwable ex) {
		ex.printStackTrace();
	}	
	
	}
}

/**
 * Fetches one tile of an oversized request into its grid slot. The slot gets null when no valid
 * image arrives, which makes the whole tiled request fail.
 */
class CTileImgThread extends Thread {

private CTiledImg TiledImg = null;
private CImgParams TiledParams = null;
private int XTileIdx = -1;
private int YTileIdx = -1;

	public CTileImgThread(CTiledImg TiledImg, CImgParams TiledParams, int XTileIdx, int YTileIdx) {
		this.TiledImg = TiledImg;
		this.TiledParams = TiledParams;
		this.XTileIdx = XTileIdx;
		this.YTileIdx = YTileIdx;
	}
	
	public void run() {
		try {
			TiledParams.GeoRect = TiledImg.GetTileRect(XTileIdx, YTileIdx);
			Image SingleImg = GetSingleImage(TiledParams);
			// A null result or one with no positive size is tried a second time.
			if (SingleImg == null) { // retry once
				SingleImg = GetSingleImage(TiledParams);
			} else if ((SingleImg.getWidth(null) <= 0) || (SingleImg.getHeight(null) <= 0)) {
				SingleImg = GetSingleImage(TiledParams);				
			}
			
			// A second attempt that still has no positive size is turned into null so the caller
			// sees the tile as missing.
			if ((SingleImg != null) && ((SingleImg.getWidth(null) <= 0) || (SingleImg.getHeight(null) <= 0))) SingleImg = null;
			
			TiledImg.SetTileEntry(XTileIdx, YTileIdx, SingleImg);
			
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}

}
