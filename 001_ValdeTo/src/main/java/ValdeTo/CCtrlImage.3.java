package ValdeTo;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Path2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class CCtrlImage extends JComponent implements Printable, IExternModule 
{
	private CMainFrame MainFrame = null;
    private CMapManager MapMan = null;
    private CImgInfo ImgInfo = null;
    private CPrnInfo PrnInfo = null;
    private CPrintProps PrnProps = null;
    private CFeatureQueryThread DatThread = null;
    private Path2D MarkerPath = null;
	protected CArea Mess = null;
    private int WheelZoom = 0;
    private int PrnImgLoops = 5;
    private boolean IgnoreME = false;
    private boolean KickAntiLine = false;
    private double MapID = Double.NaN;
    protected String CheckScaledService(String Service)
    {
    	String ScaledSvc = Service;
    	Properties SvcProps = MainFrame.GetServiceProperties(Service);
    	if (MainFrame.GetServiceProperty(SvcProps, "ScaledSvc").compareTo("on") == 0)
    	try
    	{
			int ScaleNum = 0;
    		double Scale = GetNextScale();
    		String MaxName = "MaxScale" + String.valueOf(++ScaleNum);
    		String ScaleVal;
    		// Checks MaxScale1, MaxScale2, ... until the first empty property, and the first limit
    		// not below the scale wins. For example, scale 5000 with MaxScale1=2500 and
    		// MaxScale2=10000 returns Service + "2". If no limit matches, or parsing fails, the
    		// service is returned unchanged.
    		while ((ScaleVal = MainFrame.GetServiceProperty(SvcProps, MaxName)).length() > 0)
    		{
	        	if (Scale <= Double.parseDouble(ScaleVal))
	        	{
	        		ScaledSvc = Service + String.valueOf(ScaleNum);
	        		if (MainFrame.IsDiagMode())
	        			System.out.println("RefScale checked for Scaled Service " + ScaledSvc);
	        		return ScaledSvc;
	        	}
	    		MaxName = "MaxScale" + String.valueOf(++ScaleNum);
    		}
    	}
    	catch (Exception ex) 
    	{
			ex.printStackTrace();
		}
    	return ScaledSvc;
    }

    protected double GetMapOpacity(String Service)
    {
    	double Opacity = 1.0;
        try
        {
        	double Property;
        	String OpaProp = MainFrame.MainExtension.GetConnProperty(Service, "Opacity");
        	if (OpaProp.length() > 0)
				Property = Double.parseDouble(OpaProp);
			else
				Property = 1.0;
        	// Clamp to the range 0..1. An empty property means fully opaque, and an unparsable one
        	// leaves the 1.0 default.
        	if (Property > 1.0)
         		Property = 1.0;
          	if (Property < 0.0)
        		Property = 0.0;
          	Opacity = Property;
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }
    	return Opacity;
    }

    public Image TransparentColor(Image img, final Color color)
    {
        ImageFilter ImgFilter = new RGBImageFilter() 
        {
			// Forcing alpha to opaque on both sides makes the match ignore the pixel's alpha.
			public int markerRGB = color.getRGB() | 0xFF000000;
			{
				// filterRGB does not depend on x or y, so palette entries can be filtered
				// directly.
				canFilterIndexColorModel = true;
			}

			public final int filterRGB(int x, int y, int rgb)
			{
				if ((rgb | 0xFF000000) == markerRGB)
					return 0x00FFFFFF & rgb;
				return rgb;
			}
		}; 
        ImageProducer ImgProd = new FilteredImageSource(img.getSource(), ImgFilter);
        return Toolkit.getDefaultToolkit().createImage(ImgProd);
    }
    
    protected void UpdateMapID()
    {
    	ResetMarkerPath();
  		// The first call turns NaN into 0.1, and each later call adds 0.1. The marker path is
  		// dropped first.
  		MapID = Double.isNaN(MapID) ? 0.1 : MapID + 0.1;
    }

    protected void ResetMarkerPath()
    {
  		MarkerPath = null;
    }

    protected void ResetWheelZoom()
    {
    	WheelZoom = 0;
    }

    class PrintTileThread extends Thread
    {
    	private CMapManager MapMan = null;
    	private CTiledImg TiledImg = null;
    	private int XTileIdx = -1;
    	private int YTileIdx = -1;
    	private TreeLayerInfo LayerInfo = null;
    	private Dimension ImgSize = null;
    	
        public PrintTileThread(CMapManager MapMan, CTiledImg TiledImg, int XTileIdx, int YTileIdx, 
        						TreeLayerInfo LayerInfo, Dimension ImgSize)
        {
        	this.MapMan = MapMan;
        	this.TiledImg = TiledImg;
        	this.XTileIdx = XTileIdx;
        	this.YTileIdx = YTileIdx;
        	this.LayerInfo = LayerInfo;
        	this.ImgSize = ImgSize;
        }

    	public void run()
    	{
    		try
    		{
    			// Errors are only printed here. The tile is judged by the error check after join.
    			CRect TileRect = TiledImg.GetTileRect(XTileIdx, YTileIdx);
    			ArrayList ImgList = MapMan.GetMapImages(LayerInfo, TileRect, ImgSize);
    			TiledImg.SetTileEntry(XTileIdx, YTileIdx, ImgList);
    		}
    		catch (Throwable ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    }
    
    private TreeLayerInfo MakeHiResInfo(TreeLayerInfo LayerInfo, Hashtable HiResSvcs)
    {
    	TreeLayerInfo HiResInfo = new TreeLayerInfo();
		Enumeration Svcs = LayerInfo.MapServices.keys();
		while (Svcs.hasMoreElements())
		{
			String Svc = (String) Svcs.nextElement();
			Hashtable SvcLayers; 
			CLayerInfo Layer;
			
			if (HiResSvcs.get(Svc) != null)
			{
				SvcLayers = (Hashtable) LayerInfo.MapServices.get(Svc);
				Enumeration Keys = SvcLayers.keys();
				while (Keys.hasMoreElements())
				{
					String Key = (String) Keys.nextElement();
					Layer = (CLayerInfo) SvcLayers.get(Key);
					HiResInfo.AddMapLayer(Layer);
				}
			}
			else
			{
				SvcLayers = (Hashtable) LayerInfo.MapServices.get(Svc);
				Enumeration Keys = SvcLayers.keys();
				while (Keys.hasMoreElements())
				{
					String Key = (String) Keys.nextElement();
					Layer = (CLayerInfo) SvcLayers.get(Key);
					// Layers of services without high-resolution tiling are copied with "~"
					// appended to the map service name.
					CLayerInfo NoLayer = new CLayerInfo();
					NoLayer.SetInfo(Layer.Guid, Layer.Name, Layer.Text, 
	   						 		Layer.TypeName, Layer.ArcID, Layer.Filter, 
	   						 		Layer.MapService + "~", Layer.QueryService, null, Layer.SearchIdent, 
	   						 		Layer.SearchName, Layer.Abstract, Layer.Type, Layer.Priority,
	   						 		Layer.Expandable, Layer.Filterbase, Layer.Editable, 
	   						 		Layer.Dynamic, Layer.Sealed, Layer.Selected,
	   						 		Layer.ScaleMin, Layer.ScaleMax, Layer.AutoMin, Layer.AutoMax);
					HiResInfo.AddMapLayer(NoLayer);
				}
			}
		}

		// Returns null unless every layer of the input was added again, judged only by comparing
		// layer counts.
		if (HiResInfo.MapLayerCount == LayerInfo.MapLayerCount)
			return HiResInfo;
    	return null;
    }
    
    private String SetPrintImage(int Xdpi, int Ydpi, PageFormat PrintFormat)
    {
        try
        {
    		Object[] Options = {"Wiederholen", "Abbruch"};
            // Leave 2 points on each side of the imageable area.
            double ResX = PrintFormat.getImageableWidth() - 2 * 2;
            double ResY = PrintFormat.getImageableHeight() - 2 * 2;
            double GkdX = ImgInfo.GetMapSize().dX;
            double GkdY = ImgInfo.GetMapSize().dY;
            CRect MapRect = new CRect(ImgInfo.GetMapOrg().PosX, ImgInfo.GetMapOrg().PosY - GkdY, 
                        ImgInfo.GetMapOrg().PosX + GkdX, ImgInfo.GetMapOrg().PosY);
            // room for the legend
            if (PrnProps.Legend)
            	ResY -= 82.20472440944883;
            if (PrnProps.PrintScale > 0)
            	GetPrintFrame(MapRect, true, false);
            GkdX = Math.abs(MapRect.Pt2X - MapRect.Pt1X);
            GkdY = Math.abs(MapRect.Pt2Y - MapRect.Pt1Y);
            PrnInfo.SetPrnSector(MapRect);
            double PrnX;
            double PrnY;
            // Fit the map extent into the printable area while keeping its aspect ratio. For
            // example, with ResX 500, ResY 700 and a square extent, width is the limit, so the
            // image is 500 x 500.
            if ((double) ResX / (double) GkdX >= (double) ResY / (double) GkdY)
            {
            	PrnY = ResY;
            	PrnX = PrnY * (GkdX / GkdY);
            }
            else
            {
            	PrnX = ResX;
            	PrnY = PrnX / (GkdX / GkdY);
            }
            PrnInfo.SetPrnSize(PrnX, PrnY);
        	// PrnX is in points, so /72 gives inches and *2.54 gives cm. The extra /100 makes it
        	// metres of paper. For example, 720 pt is 0.254 m, so GkdX 2540 gives Scale 10000.
        	double Scale = GkdX / ((PrnX / 7200.0) * 2.54);	
			Hashtable HiResServices = new Hashtable();
			TreeLayerInfo OneInfo = null;
			TreeLayerInfo LayerInfo = MainFrame.GetVisibleLayers(Scale);
        	boolean UseOpacity = MainFrame.MainExtension.GetSemiTransparency();
			MainFrame.SetStatusbarText("Der Maßstab der Druck Ausgabe beträgt " + ImgInfo.FormatScale(Scale), 3);
			if (MainFrame.IsDiagMode())
				System.out.println("Print Image (Tile) Size dx=" + PrnX + " dy=" + PrnY);
			if (PrnProps.Tiled)
			{
				// 3 x 3 tiles at printer resolution
				PrnX *= Xdpi / 72.0 / 3.0;
				PrnY *= Ydpi / 72.0 / 3.0;
				double TidX = GkdX / 3.0;
				double TidY = GkdY / 3.0;
				Dimension OneSize = null;
				Dimension PrnSize = new Dimension((int) (PrnX + 0.5), (int) (PrnY + 0.5));
				CTiledImg OneTile = null;
				CTiledImg TiledImg = new CTiledImg(3, 3);
				TiledImg.PresetTileInfo(PrnSize, MapRect);
				Enumeration Svcs = LayerInfo.MapServices.keys();
				while (Svcs.hasMoreElements())
				{
					String Svc = (String) Svcs.nextElement();
					if (MainFrame.GetServiceProperty(Svc, "HiResTile").compareToIgnoreCase("ON") == 0)
						HiResServices.put(Svc, "");
				}
				if (HiResServices.size() > 0)
				{
					OneInfo = MakeHiResInfo(LayerInfo, HiResServices);
					OneTile = new CTiledImg(1, 1);
					// The full map for high-resolution services is fetched in one piece at the
					// combined size of all 3 x 3 tiles, and each tile is then cut out of it.
					OneSize = new Dimension(3 * PrnSize.width, 3 * PrnSize.height);
					OneTile.PresetTileInfo(OneSize, MapRect);
				}
				ArrayList ImgList;
				String ImgErr;
				int Count = 0;
				int Loop = 1;
				while (true)
				{
					String CountError = "";
					for (int row = 0; row < 3; row++)
						for (int col = 0; col < 3; col++)
						{
							if (TiledImg.GetTileObject(col, row) == null)
							{
								PrintTileThread TileThread = new PrintTileThread(MapMan, TiledImg, col, row, LayerInfo, PrnSize);
								// The thread is stored before it starts so that GetTileThread
								// finds it later for join. A tile whose fetch fails is set back to
								// null further down and gets a new thread on the next pass. Tiles
								// that succeeded keep their list and are skipped.
								TiledImg.SetTileEntry(col, row, TileThread);
								TileThread.start();
							}
						}
					// While the full-map high-resolution image is missing, the tile threads
					// started above are not joined in this pass. They keep running, and because
					// their entries are non-null they are not restarted; they are joined on the
					// next pass.
					if (OneTile != null)
					{
						ImgList = (ArrayList) OneTile.GetTileObject(0, 0);
						if (ImgList == null)
						{
							ImgList = MapMan.GetMapImages(OneInfo, MapRect, OneSize);
							if ((ImgErr = MapMan.GetImageError(ImgList, true, HiResServices)) == null)
								OneTile.SetTileEntry(0, 0, ImgList);
							else
							{
								CountError += "\n" + ImgErr;
								Count++;
								OneTile.SetTileEntry(0, 0, (Object) null);
							}
						}
					}
					if (CountError.length() == 0)
					{
						Thread TileThread;
						for (int row = 0; row < 3; row++)
							for (int col = 0; col < 3; col++)
							{
								if ((TileThread = TiledImg.GetTileThread(col, row)) != null)
								{
									try 
									{
										TileThread.join();
										TiledImg.SetTileEntry(col, row, (Thread) null);
										ImgList = (ArrayList) TiledImg.GetTileObject(col, row);
										if ((ImgErr = MapMan.GetImageError(ImgList, true)) == null)
										{
											if (OneTile != null)
											{
												ArrayList OneList = (ArrayList) OneTile.GetTileObject(0, 0);
												try
												{
													// Entries of the tile list and the full-map list are
													// paired by index. A length mismatch ends up in the
													// catch below, and the tile keeps its own
													// low-resolution images.
													int len = ImgList.size();
													for (int idx = 0; idx < len; idx++)
													{
														Object OneImgEntry = OneList.get(idx);
														Object TileImgEntry = ImgList.get(idx);
														if (HiResServices.get(MapMan.GetEntryMapService(TileImgEntry)) != null)
														{
														   Image OneImg = MapMan.GetEntrySvcImage(OneImgEntry);
															Dimension ImgSize = OneTile.GetTileImgSize();
															int ImgW = OneImg.getWidth(null);
															int ImgH = OneImg.getHeight(null);
															if ((ImgW != ImgSize.width) || (ImgH != ImgSize.height))
																OneTile.PresetTileInfo(new Dimension(ImgW, ImgH), MapRect);
															OneTile.SetTileEntry(0, 0, OneImg);
															Image TileImg = OneTile.GetRectTagImage(TiledImg.GetTileRect(col, row));
															if (TileImg != null)
         													  MapMan.SetEntrySvcImage(TileImgEntry, TileImg);
														}
													}
												}
												catch (Throwable ex)
												{
													ex.printStackTrace();
												}
												// Put the full list back after each tile, because
												// the single tile slot was overwritten with one
												// image while this tile was cut out of it.
												OneTile.SetTileEntry(0, 0, OneList);
											}
											Image Merged = MapMan.MergeImages(PrnSize, ImgList, UseOpacity);
											if (Merged != null)
											{
												PrnInfo.SetPrnImg(col, row, Merged);
												// Release the source images once merged, to keep
												// memory down while the other tiles are processed.
												ImgList.clear();
											}
											else
												return "Fehler bei der Erzeugung des Druckbildes!\n\n" +
											            	 "Die Bildkacheln konnten nicht überlagert werden.";
										}
										else
										{
											CountError += "\n" + ImgErr;
											Count++;
											TiledImg.SetTileEntry(col, row, (Object) null);
										}
									}
									catch (InterruptedException iex)
									{
										iex.printStackTrace();
									}
								}
							}
					}
					if (CountError.length() <= 0)
						break;
					// The first PrnImgLoops passes retry without asking. After that, every failed
					// pass asks the user: option 0 repeats, and any other answer aborts printing.
					if (Loop >= PrnImgLoops)
					{
						String Msg = "Es sind Fehler bei der Bildabfrage von " + Count + " Kacheln aufgetreten.\n\n" +
									 "Folgende Kartendienste haben kein Bild geliefert:" + CountError + "\n\n" +
					            	 "Wollen Sie die Bildabfrage wiederholen?";
						if (JOptionPane.showOptionDialog(this, Msg, "Wiederholungsbestätigung",
								JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
								Options, Options[0]) != 0)
							return "Fehler bei der Erzeugung des Druckbildes!\n\n" +
					            	 "Nicht alle Bildkacheln konnten erzeugt werden.";
					}
					Count = 0;
					Loop++;
				}
			}
			else
			{
				if (PrnProps.PrintScale > 0)
				{
					Dimension PrnSize = new Dimension((int) (PrnX + 0.5), (int) (PrnY + 0.5));
					ArrayList ImgList = MapMan.GetMapImages(LayerInfo, MapRect, PrnSize);
					String ImgErr;
					if ((ImgErr = MapMan.GetImageError(ImgList)) != null)
					{
						String Msg = "Es ist ein Fehler bei der Bildabfrage aufgetreten.\n\n" + ImgErr + "\n\n" +
						            	 "Wollen Sie die Bildabfrage wiederholen?";
						if (JOptionPane.showOptionDialog(this, Msg, "Wiederholungsestätigung",
								JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
								Options, Options[0]) != 0)
							return "Fehler bei der Erzeugung des Druckbildes!\n\n" + ImgErr;
					}
					Image Merged = MapMan.MergeImages(PrnSize, ImgList, UseOpacity);
					if (Merged != null)
					{
						PrnInfo.SetPrnImg(0, 0, Merged);
						return null;
					}
					return "Fehler bei der Erzeugung des Druckbildes!\n\n" +
			            	 "Die Bildebenen konnten nicht überlagert werden.";
				}
				// Without a fixed print scale, the image currently shown on screen is printed.
				Image PrintImage = MapMan.GetMapImage(MainFrame.MainExtension.GetSemiTransparency());
	            if (PrintImage != null)
	            {
		    	    PrnInfo.SetPrnImg(0, 0, PrintImage);
	            }
	            else
	            	return "Fehler bei der Erzeugung des Druckbildes!\n" +
            	 	       "Keine Kartenanzeige vorhanden.";
			}
    	}
    	catch (Throwable ex)
    	{
    		ex.printStackTrace();
    	}
		return null;
    }

    public PageFormat GetPrintFormat(PrinterJob PrintJob, int DinA, int Orientation)
    {
        PageFormat PrintFormat = PrintJob.defaultPage();
        Paper PrintPaper = PrintFormat.getPaper();

        // paper sizes in points
   		switch(DinA)
        {
            case 3:
                // Sizes are in points at 72 per inch. Any other DinA value keeps the printer's
                // default paper.
                PrintPaper.setSize(841.8897637795276, 1190.551181102362);
                break;
            case 4:
                PrintPaper.setSize(595.275590551181, 841.8897637795276);
                break;
            default:
        }
        if (Orientation == 0)
        {
            PrintFormat.setOrientation(PageFormat.PORTRAIT);
    	    // Margins are 24 pt left, right and top, and 48 pt bottom.
    	    PrintPaper.setImageableArea(24.0, 
    	    							24.0, 
    	    							PrintPaper.getWidth()  - 48.0, 
    	    							PrintPaper.getHeight() - 72.0);
        }
        else
        {
            PrintFormat.setOrientation(PageFormat.LANDSCAPE);
    	    // In landscape the offsets give 48 pt at the top and 24 pt at the bottom.
    	    PrintPaper.setImageableArea(24.0, 
						    			24 + (72 - 2 * 24), 
						    			PrintPaper.getWidth()  - 48.0, 
						    			PrintPaper.getHeight() - 72.0);
        }
        PrintFormat.setPaper(PrintPaper);
	    return PrintFormat;
    }

    public void PrintSpooler()
    {
        try
        {
            PrinterJob PrintJob = PrinterJob.getPrinterJob();
            PrintJob.setJobName(MainFrame.GetIdentStr());
        	PageFormat PrintFormat = GetPrintFormat(PrintJob, PrnProps.SizeDinA, PrnProps.Orientation);
	    	Book PrintBook = new Book();
	    	PrintBook.append(this, PrintFormat);
            PrintJob.setPageable(PrintBook);
            if (PrintJob.printDialog())
            {
            	MainFrame.RegainFocus();
    	        PrnProps.SetAreaParts(Mess);
        		// Caches are emptied and collection requested before the print image is fetched,
        		// so the large print images have room.
        		MapMan.ClearAreaCache();
        		ClearScaleCache();
		    	System.gc();
            	String ImgError;
            	// The print image is built for 300 dpi, and only after the user confirmed the
            	// dialog.
            	if ((ImgError = SetPrintImage(300, 300, PrintFormat)) == null)
            		PrintJob.print();
            	else
            	{
            		System.err.println("PrintSpooler: ERROR = " + ImgError);
            		MainFrame.MessageBox(ImgError, 0);
            	}
        		// Printed tiles are dropped whether or not printing succeeded.
        		PrnInfo.ResetPrnTiles();
            }        
    		else
    			MainFrame.RegainFocus();
        } 
        catch (PrinterException pe)
        {
            pe.printStackTrace();
            MainFrame.MessageBox("Druckerfehler: " + pe.toString(), 0);
        }
        catch (OutOfMemoryError oom)
        {
            oom.printStackTrace();
            MainFrame.MessageBox("Druckfehler: Es steht nicht genügend Arbeitsspeicher zur Verfügung!\nKonfigurieren Sie mehr nutzbaren Arbeitsspeicher für das Java Plugin.\nDazu öffnen Sie mit einem Rechtsklick auf das Kaffeetassen-Symbol das\nJava Control Panel und betätigen im Reiter Java den Schalter 'Anzeigen...'\n" +
            "für Java Applet Laufzeiteinstellungen. Geben Sie nun bei der aktiven\nJRE Version den Java Runtime-Parameter -Xmx256m ein.", 
            			0);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            MainFrame.MessageBox("Druckerfehler: " + ex.toString(), 0);
        }
        // Runs on every path, including a cancelled dialog and caught errors.
        PrnProps.ResetAreaParts();
    	MainFrame.MainExtension.SetPrintEnd();
    }

	protected void UpdateCursor(IExternTool MainTool)
	{
		Component BasePane = GetPane();
		// While the map is updating or a feature query thread exists, the wait cursor replaces the
		// given tool's cursor.
		if (MapMan.IsUpdating() || (DatThread != null))
			MainTool = MainFrame.ToolWait;
		BasePane.setCursor(MainTool.getToolCursor());
	}

    public void UpdateView()
    {
    	final RepaintManager UpdateMan = RepaintManager.currentManager(this);
    	// On the event dispatch thread the repaint is done immediately. From other threads it is
    	// handed to that thread, where Swing painting must happen.
    	if(SwingUtilities.isEventDispatchThread())
		{
			UpdateMan.markCompletelyDirty(this);
			UpdateMan.paintDirtyRegions();
		}
        else
        {
        	final JComponent MapComponent = this;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                	UpdateMan.markCompletelyDirty(MapComponent);
    				UpdateMan.paintDirtyRegions();
                }
            });
        }
    }
  
    public void UpdateView(int hint)
    {
    	// Hint 1 sets IgnoreME and hint 2 sets KickAntiLine. Other values only repaint.
    	switch (hint)
    	{
	    	case 1:
	    		IgnoreME = true;
	    		break;
	    	case 2:
	    		KickAntiLine = true;
	    		break;
    	}
    	RepaintManager.currentManager(this).markCompletelyDirty(this);
    	repaint();
    }

    protected void ClearAreaCacheSvc(String MapService)
    {
    	MapMan.ClearAreaCacheSvc(MapService);
    }
    
	public void ClearAreaCache()
	{
		MapMan.ClearAreaCache();
	}

	public void ClearScaleCache()
	{
		MapMan.ClearScaleCache();
	}
}
