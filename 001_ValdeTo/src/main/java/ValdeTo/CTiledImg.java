/*
 * Keeps a grid of map tiles, each holding an opaque image, a translucent image, a tag object and a
 * thread, and cuts rectangular map regions out of them. ResetTiles allocates empty entries, then
 * PresetTileInfo gives every entry its map rectangle and fixes the map units per pixel. Only after
 * that do GetRectImage and GetRectTagImage produce anything. Tiles are stored as [row][column]
 * with row 0 at the top (largest Y) of the map, while image rows grow downward, so every Y offset
 * is measured down from a top edge. Callers fill entry contents through the SetTileEntry
 * overloads.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class CTiledImg
{
	private Dimension ImgSize     = null ;
	private CSize     MapSize     = null ;
	/**
	 * Map units covered by one pixel on each axis. They stay 0.0 until PresetTileInfo sees a
	 * positive image size, map extent and tile count, and both region methods refuse to work while
	 * either is not positive.
	 */
	private double    XMapUnit    = 0.0 ;
	private double    YMapUnit    = 0.0 ;
	private int       XTiles      = 0 ;
	private int       YTiles      = 0 ;

	private CTileEntry Tiles[][]  = null ;

	//======================================================//

	class CTileEntry
	{
		protected Object TagObj    = null ;
		protected CRect  GeoRect   = null ;
		protected Image  OpacTile  = null ;
		protected Image  LuceTile  = null ;
		protected Thread SvcThread = null ;
	}

	//======================================================//

	public CTiledImg()
	{
		this(0,0) ;
	}

	//==============================================================//

	public CTiledImg(int XTileCount, int YTileCount)
	{
		ResetTiles(XTileCount,YTileCount) ;
	}

	//==============================================================//

	public void ResetTiles(int XTileCount, int YTileCount)
	{
		YTiles   = YTileCount ;
		XTiles   = XTileCount ;
		// Replaces the whole grid, dropping all images, tags, threads and rectangles. ImgSize and
		// the map units from an earlier PresetTileInfo stay as they were, so PresetTileInfo has to
		// run again before regions are cut.
		Tiles    = new CTileEntry[YTileCount][XTileCount] ;
		for (int row=0;row<YTiles;row++)
		{
			for (int col=0;col<XTiles;col++)
				Tiles[row][col] = new CTileEntry() ;
		}
	}

	//==============================================================//

	public void PresetTileInfo(Dimension TileImgSize, CRect GlobalGeoRect)
	{
		int XImg = 0 ;
		int YImg = 0 ;
		if (TileImgSize.width  > XImg) XImg = TileImgSize.width  ;
		if (TileImgSize.height > YImg) YImg = TileImgSize.height ;

		ImgSize = new Dimension(XImg,YImg) ;
		GlobalGeoRect.Normalize() ;

		double XMapSize  = GlobalGeoRect.Pt2X - GlobalGeoRect.Pt1X ;
		double YMapSize  = GlobalGeoRect.Pt2Y - GlobalGeoRect.Pt1Y ;
		double XTileSize = (XTiles>  0) ? XMapSize/(double)XTiles : 0.0 ;
		double YTileSize = (YTiles > 0) ? YMapSize/(double)YTiles : 0.0 ;

		MapSize  = new CSize(XMapSize,YMapSize) ;
		XMapUnit = YMapUnit = 0.0 ;
		// Unit is map width over total pixel width: a 1000-unit-wide map split into 4 tiles of 250
		// px gives 1000 / (250*4) = 1.0 map unit per pixel.
		if ((XImg > 0) && (XMapSize > 0) && (XTiles > 0)) XMapUnit = XMapSize/(double)(XImg*XTiles) ;
		if ((YImg > 0) && (YMapSize > 0) && (YTiles > 0)) YMapUnit = YMapSize/(double)(YImg*YTiles) ;

		// Rows are laid out from the top edge (Pt2Y) downward and columns from the left edge
		// (Pt1X) rightward. For a map spanning Y 0 to 100 with 2 rows, row 0 covers Y 50..100 and
		// row 1 covers 0..50.
		double YMapOrg = GlobalGeoRect.Pt2Y ;
		for (int row=0;row<YTiles;row++)
		{
			double XMapOrg = GlobalGeoRect.Pt1X ;
			for (int col=0;col<XTiles;col++)
			{
				Tiles[row][col].GeoRect = new CRect(XMapOrg,YMapOrg-YTileSize,XMapOrg+XTileSize,YMapOrg) ;
				XMapOrg += XTileSize ;
			}
			YMapOrg -= YTileSize ;
		}
	}

	//==============================================================//

	public Image[] GetRectImage(CRect GeoRect)
	{
		// Returns a two-slot array: [0] is cut from the opaque tiles and [1] from the translucent
		// ones. Both slots stay null when no positive units have been set or when any step throws.
		Image RectImg[] = new Image[2] ;
		if ((ImgSize != null) && !(XMapUnit <= 0.0) && !(YMapUnit <= 0.0))
		{
			try{
			GeoRect.Normalize() ;
			double XrMapUnit  = 1.0/XMapUnit ;
			double YrMapUnit  = 1.0/YMapUnit ;
			double RectdX     = GeoRect.Pt2X - GeoRect.Pt1X ;
			double RectdY     = GeoRect.Pt2Y - GeoRect.Pt1Y ;
			// Output size is the region's extent in pixels, rounded to nearest; a 37.6-unit-wide
			// region at 1.0 unit per pixel gives 38 px. A zero size makes the BufferedImage
			// constructor throw, and the catch then leaves the result empty.
			int XRectSize     = (int)(RectdX / XMapUnit + 0.5) ;
			int YRectSize     = (int)(RectdY / YMapUnit + 0.5) ;

			BufferedImage RectOpac = new BufferedImage(XRectSize,YRectSize,BufferedImage.TYPE_INT_ARGB) ;
			BufferedImage RectLuce = new BufferedImage(XRectSize,YRectSize,BufferedImage.TYPE_INT_ARGB) ;

			Graphics2D go = RectOpac.createGraphics() ;
			Graphics2D gl = RectLuce.createGraphics() ;
			go.setColor(Color.white) ; 
			go.fillRect(0,0,XRectSize,YRectSize) ;

			gl.setColor(Color.white) ; 
			gl.fillRect(0,0,XRectSize,YRectSize) ;

			for (int row=0; row<YTiles; row++)
			{
				for (int col=0; col<XTiles; col++)
				{
					CTileEntry Entry = Tiles[row][col] ;
					if (GeoRect.Intersects(Entry.GeoRect))
					{
						CRect InterSection = new CRect
						(
							Math.max(GeoRect.Pt1X,Entry.GeoRect.Pt1X),
							Math.max(GeoRect.Pt1Y,Entry.GeoRect.Pt1Y),
							Math.min(GeoRect.Pt2X,Entry.GeoRect.Pt2X),
							Math.min(GeoRect.Pt2Y,Entry.GeoRect.Pt2Y)
						) ;

						// Source offset inside the tile and destination offset inside the output
						// are measured from the left edge for X and down from the top edge for Y,
						// then turned into pixels through the reciprocal unit. With 1.0 unit per
						// pixel, a tile spanning X 250..500 and a region starting at X 300 give
						// TileX = 50 and ImgX = 0.
						int TileX = (int)((InterSection.Pt1X-Entry.GeoRect.Pt1X)*XrMapUnit + 0.5) ;
						int TileY = (int)((Entry.GeoRect.Pt2Y-InterSection.Pt2Y)*YrMapUnit + 0.5) ;
						int TileW = (int)((InterSection.Pt2X - InterSection.Pt1X)*XrMapUnit + 0.5) ;
						int TileH = (int)((InterSection.Pt2Y - InterSection.Pt1Y)*YrMapUnit + 0.5) ;
						int ImgX  = (int)((InterSection.Pt1X-GeoRect.Pt1X)*XrMapUnit + 0.5) ;
						int ImgY  = (int)((GeoRect.Pt2Y-InterSection.Pt2Y)*YrMapUnit + 0.5) ;
	
						go.drawImage(Entry.OpacTile,ImgX,ImgY,ImgX+TileW,ImgY+TileH,TileX,TileY,TileX+TileW,TileY+TileH,null) ;
						gl.drawImage(Entry.LuceTile,ImgX,ImgY,ImgX+TileW,ImgY+TileH,TileX,TileY,TileX+TileW,TileY+TileH,null) ;
					}
				}
			}
			go.dispose() ;
			gl.dispose() ;
			RectImg[0] = RectOpac ;
			RectImg[1] = RectLuce ;
			}
			catch(Throwable ex)
			{
				ex.printStackTrace() ;
			}
		}
		return(RectImg) ;
	}

	//==============================================================//

	public Image GetRectTagImage(CRect GeoRect)
	{
		if ((ImgSize != null) && !(XMapUnit <= 0.0) && !(YMapUnit <= 0.0))
		{
			try
			{
				GeoRect.Normalize() ;
				double XrMapUnit  = 1.0/XMapUnit ;
				double YrMapUnit  = 1.0/YMapUnit ;
				double RectdX     = GeoRect.Pt2X - GeoRect.Pt1X ;
				double RectdY     = GeoRect.Pt2Y - GeoRect.Pt1Y ;
				int XRectSize     = (int)(RectdX / XMapUnit + 0.5) ;
				int YRectSize     = (int)(RectdY / YMapUnit + 0.5) ;

				// This canvas is not filled first, so pixels no tile covers stay fully
				// transparent; the two canvases in GetRectImage start white instead.
				BufferedImage RectImg = new BufferedImage(XRectSize,YRectSize,BufferedImage.TYPE_INT_ARGB) ;
				Graphics2D g = RectImg.createGraphics() ;
				for (int row=0; row<YTiles; row++)
				{
					for (int col=0; col<XTiles; col++)
					{
						CTileEntry Entry = Tiles[row][col] ;
						if (GeoRect.Intersects(Entry.GeoRect))
						{
							CRect InterSection = new CRect
							(
								Math.max(GeoRect.Pt1X,Entry.GeoRect.Pt1X),
								Math.max(GeoRect.Pt1Y,Entry.GeoRect.Pt1Y),
								Math.min(GeoRect.Pt2X,Entry.GeoRect.Pt2X),
								Math.min(GeoRect.Pt2Y,Entry.GeoRect.Pt2Y)
							) ;

							int TileX = (int)((InterSection.Pt1X-Entry.GeoRect.Pt1X)*XrMapUnit + 0.5) ;
							int TileY = (int)((Entry.GeoRect.Pt2Y-InterSection.Pt2Y)*YrMapUnit + 0.5) ;
							int TileW = (int)((InterSection.Pt2X - InterSection.Pt1X)*XrMapUnit + 0.5) ;
							int TileH = (int)((InterSection.Pt2Y - InterSection.Pt1Y)*YrMapUnit + 0.5) ;
							int ImgX  = (int)((InterSection.Pt1X-GeoRect.Pt1X)*XrMapUnit + 0.5) ;
							int ImgY  = (int)((GeoRect.Pt2Y-InterSection.Pt2Y)*YrMapUnit + 0.5) ;
	
							// Every intersecting entry's tag must be an Image. Any other object
							// makes the cast throw, and the method then returns null.
							g.drawImage((Image)Entry.TagObj,ImgX,ImgY,ImgX+TileW,ImgY+TileH,TileX,TileY,TileX+TileW,TileY+TileH,null) ;
						}
					}
				}
				g.dispose() ;
				return(RectImg) ;
			}
			catch(Throwable ex)
			{
				ex.printStackTrace() ;
				return(null) ;
			}
		}
		return(null) ;
	}

	//==============================================================//

	public Object GetTileObject(int XTile, int YTile)
	{
		// Arguments are given as (column, row) but the grid is indexed [row][column]. Values
		// outside the counts throw ArrayIndexOutOfBoundsException, and the same holds for the
		// other per-tile accessors.
		return(Tiles[YTile][XTile].TagObj) ;
	}

	//==============================================================//

	public Thread GetTileThread(int XTile, int YTile)
	{
		return(Tiles[YTile][XTile].SvcThread) ;
	}

	//==============================================================//

	public CRect GetTileRect(int XTile, int YTile)
	{
		return(Tiles[YTile][XTile].GeoRect) ;
	}

	//==============================================================//

	public Image GetTileImage(int XTile, int YTile, boolean Translucent)
	{
		return((Translucent) ? Tiles[YTile][XTile].LuceTile : Tiles[YTile][XTile].OpacTile) ;
	}

	//==============================================================//

	public int GetNumTilesX()
	{
		return(XTiles) ;
	}

	//==============================================================//

	public int GetNumTilesY()
	{
		return(YTiles) ;
	}

	//==============================================================//

	public double GetMapUnitX()
	{
		// NaN marks that no positive unit has been computed yet.
		double XUnit = Double.NaN ;
		if (XMapUnit > 0.0) XUnit = XMapUnit ;
		return(XUnit) ;
	}

	//==============================================================//

	public double GetMapUnitY()
	{
		double YUnit = Double.NaN ;
		if (YMapUnit > 0.0) YUnit = YMapUnit ;
		return(YUnit) ;
	}

	//==============================================================//

	public Dimension GetTileImgSize()
	{
		if (ImgSize != null) return(new Dimension(ImgSize)) ;
		return(null) ;
	}

	//==============================================================//

	public void SetTileEntry(int XTile, int YTile, Object TagObject)
	{
		Tiles[YTile][XTile].TagObj = TagObject ;
	}

	//==============================================================//

	public void SetTileEntry(int XTile, int YTile, Thread GetTileThread)
	{
		// An argument whose static type is Thread selects this overload. Anything else typed as
		// Object, including a lone Image, is stored as the tag by the overload above.
		Tiles[YTile][XTile].SvcThread = GetTileThread ;
	}

	//==============================================================//

	public void SetTileEntry(int XTile, int YTile, Image TileOpac, Image TileLuce)
	{
		CTileEntry Entry = Tiles[YTile][XTile] ;
		Entry.OpacTile = TileOpac ;
		Entry.LuceTile = TileLuce ;
	}

	//==============================================================//
}
