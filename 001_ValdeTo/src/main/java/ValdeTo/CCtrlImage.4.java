package ValdeTo;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;
import java.awt.print.Printable;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Die Klasse CCtrlImage beschreibt eine Komponente für die Darstellung
 * und Interaktion mit
 * einem Bild innerhalb der Rechteckfläche der Komponente.
 *
 * @see IExternTool
 * @see CToolManager
 */

public class CCtrlImage extends JComponent implements Printable, IExternModule {
    private CMainFrame MainFrame = null; // Hauptbezugsklasse
    private CMainPane MainPane = null; // Verwaltende Panklasse
    private CMapManager MapMan = null; // Verwaltenden Karteninformationen

    private CImgInfo ImgInfo = null; // Bildinformation und -maßstab
    private CPrnInfo PrnInfo = null; // Drucker- oder Vogabeinformation
    private CPrintProps PrnProps = null; // Ausdruckszusatzinformation
    protected CArea Mess = null; // Meßstreckeninformation
    private CRect MarkRect = null; // Markierung für Bildbereichsspeichern
    private Point LocOrg = null;
    private Point MoveOrg = null;
    private int MSW = 5; // Meßstreckenlinienbreite in Koordsystempixel
    private int CoordType = 0; // Koordinatentyp der Messung
    private boolean Dragged = false; // Gibt an ob die Karte aktuell verschoben
                                     // wird
    private boolean KickAntiLine = false; // Antialiasing nur alle 2 Zeichnen
                                          // bei Measure
    private boolean AntiDrawMode = false; // Mischung aus Antialiasing und
                                          // Xor-Modus
    private double LastDist = -1F; // Zuletzt angezeigte Entfernung

    class ImgFilter extends FileFilter {
        /**
         * Akzeptiert alle Directorie sowie *.PNG bzw. *.JPG Dateien
         *
         * @param f Vergleichsfile
         * @return true wenn Datei akzeptiert
         */
        public boolean accept(File f) {
            // Directories are accepted so the chooser can navigate. Extensions match
            // case-insensitively, and only .png and .jpg pass.
            if (f.isDirectory()) {
                return true;
            }
            if ((f.getName().toLowerCase().endsWith(".png"))
                    || (f.getName().toLowerCase().endsWith(".jpg"))) {
                return true;
            }
            return false;
        }

        /**
         * Beschreibungstext des FileFilters
         *
         * @return String Beschreibungstext
         */
        public String getDescription() {
            return "Bild-Dateien (PNG bzw. JPG Format)";
        }
    }

    /**
     * Löscht den gesamten MoveCache.
     *
     */
    public void ClearMoveCache() {
        this.MapMan.ClearMoveCache();
    }

    /**
     * Zieht Kartendaten und erzeugt das Bildern ohne CacheUpdate neu.
     *
     */
    public void UpdateMap() {
        this.MapMan.UpdateMap();
    }

    /**
     * Zieht Kartendaten und erzeugt das Bildern mit evtl. CacheUpdate neu.
     *
     * @param CacheActual Cache für aktuelle Auflösung aktualisieren
     * @param CacheNext   Cache für nächste Auflösung aktualisieren
     */
    public void UpdateMap(boolean CacheActual, boolean CacheNext) {
        this.MapMan.UpdateMap(CacheActual, CacheNext);
    }

    /**
     * Zentriert Kartenausschnitt um Geokoordinatenposition.
     *
     * @param GeoCenterX Geokoordinaten-X in map-units
     * @param GeoCenterY Geokoordinaten-Y in map-units
     */
    public void UpdateImage(double GeoCenterX, double GeoCenterY) {
        CRect Sector;

        if ((Sector = this.GetActualSector()) != null) {
            // The sector is shifted so its centre lands on the given point; its size stays the
            // same. Example: X from 0 to 100 with target 70 gives dX = 20 and a new range of 20 to
            // 120.
            double dX = GeoCenterX - (Sector.Pt1X + Sector.Pt2X) / 2F;
            double dY = GeoCenterY - (Sector.Pt1Y + Sector.Pt2Y) / 2F;

            // Nothing is pushed or rebuilt when the sector is already centred there.
            if ((dX != 0F) || (dY != 0F)) {
                CGeoRect NewSector = new CGeoRect();
                NewSector.SetGeoRect(Sector.Pt1X + dX, Sector.Pt1Y + dY,
                        Sector.Pt2X + dX, Sector.Pt2Y + dY);
                this.PushSector(NewSector); // Neuen Sektor merken
                this.UpdateMap(); // Karte in der Hauptpane neu aufbauen
            }
        } else {
            System.err
                    .println("UpdateImage (GeoCenter) has invalid GeoRect.");
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Übergibt das gewünschte Koordinatenfenster.
     *
     * @param GeoPt1X Punktkoordinate der linken Ecke in gesteuerte Koordinaten.
     * @param GeoPt1Y
     * @param GeoPt2X
     * @param GeoPt2Y Punktkoordinate der rechten Ecke.
     */
    public void UpdateImage(double GeoPt1X, double GeoPt1Y, double GeoPt2X,
                            double GeoPt2Y) {
        // When LimitZoomIn returns true, the request is dropped and the sector stays unchanged.
        if (this.LimitZoomIn(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y)) {
            return;
        }

        CGeoRect NewSector = new CGeoRect();

        NewSector.SetGeoRect(GeoPt1X, GeoPt1Y, GeoPt2X, GeoPt2Y);
        // The extent can change here, unlike when centring, so the scaling buffer is cleared
        // before the map is rebuilt.
        this.PushSector(NewSector); // Neuen
        // Sektor
        // merken
        this.ClearScaleCache(); // Skalierpuffer löschen
        this.UpdateMap(); // Karte in der Hauptpane neu aufbauen
    }

    /**
     * Führt die Bilddatenbeschaffung, Zusatzinformationsüberlagerung und
     * Bilddateispeicherung durch.
     *
     */
    public void SaveImage() {
        Point2D.Double PtLU = new Point2D.Double();
        Point2D.Double PtRO = new Point2D.Double();
        boolean RectOK = false;

        if (this.GetMarkRect(PtLU, PtRO)) {
            RectOK = true;
        } else {
            // Without a mark rectangle, the visible map is offered instead. Declining, or an
            // invalid map, leads to the hint message at the end.
            if (JOptionPane.showConfirmDialog(MainFrame.GetToplevelFrame(),
                    "Wollen Sie den gesamten sichtbaren\nKartenausschnitt abspeichern?",
                    MainFrame.GetIdentStr(), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                CRect ImgRect = new CRect();

                if (this.GetMapRect(ImgRect)) {
                    PtLU.setLocation(ImgRect.Pt1X, ImgRect.Pt1Y);
                    PtRO.setLocation(ImgRect.Pt2X, ImgRect.Pt2Y);
                    RectOK = true;
                }
            }
        }
        if (RectOK) {
            int ImgW = 0, ImgH = 0;
            double Aspect = (PtRO.getY() - PtLU.getY())
                    / (PtRO.getX() - PtLU.getX());

            final CRect Rect = new CRect(PtLU.getX(), PtLU.getY(), PtRO
                    .getX(), PtRO.getY());

            // The default width is the marked area's width in window pixels of the current view.
            // Aspect gives the height from the width, e.g. 800 × 0.75 = 600.
            ImgW = this.ImgInfo.GeoXWnd(PtRO.getX())
                    - this.ImgInfo.GeoXWnd(PtLU.getX());
            ImgH = (int) (ImgW * Aspect + 0.5F);

            final CDlgResolution Resolution = new CDlgResolution(MainFrame,
                    "Auflösung (Größe)", ImgW, Aspect);

            Resolution.setVisible(true);

            // Only CloseStatus 1 starts the query; any other close of the dialog saves nothing.
            if (Resolution.DlgExt.CloseStatus == 1) {
                this.UpdateCursor(this.MainFrame.ToolWait);

                // The loop is left only through break: after the file chooser has been opened, or
                // when the user declines to repeat the query. A thrown error is reported and the
                // query runs again.
                do {
                    try {
                        final String Format = Resolution.GetFormat()
                                .toLowerCase();
                        final Dimension ImgSize = Resolution.GetImgSize();
                        final ArrayList ImgList = this.MapMan.GetMapImages(
                                MainFrame.GetVisibleLayers(), Rect, ImgSize);
                        String Error = null;

                        if ((Error = this.MapMan.GetImageError(ImgList)) == null) {
                            Image FileImage = this.MapMan
                                    .MergeImages(ImgSize, ImgList, this.MainFrame.MainExtension
                                            .GetSemiTransparency());

                            final CResInfo ResInfo = new CResInfo(ImgSize.width,
                                    ImgSize.height, PtLU.x, PtLU.y, PtRO.x,
                                    PtRO.y);
                            Graphics g = FileImage.getGraphics();

                            // The overlays are drawn onto the merged image with the transform of
                            // the target resolution, in the same order as paint, so the file shows
                            // what the screen shows.
                            this.DrawGeoBuffer(g, ResInfo.GetBaseTransform());
                            this.DrawMeasure(g, null, ResInfo);
                            this.MainFrame.OnMapPaint(g, ResInfo
                                    .GetBaseTransform());
                            this.MainFrame
                                    .ChooseFile(
                                            new ImgFilter(),
                                            new CInChooserHelper(this.MainFrame
                                                    .GetFileDirectory(),
                                                    Format, FileImage) {
                                                public void SetDirectory(
                                                        String Path) {
                                                    CCtrlImage.this.MainFrame
                                                            .SetFileDirectory(Path);
                                                }

                                                public void FileAction(
                                                        Object Info)
                                                        throws Exception {
                                                    BufferedImage OutImage = (BufferedImage) Info;

                                                    // JPEG has no alpha channel. A child raster with
                                                    // only bands 0, 1 and 2 and a colour model without
                                                    // an alpha mask hand ImageIO a plain RGB image. This
                                                    // requires the merged image to be a BufferedImage
                                                    // with a DirectColorModel.
                                                    if (this.FileExt
                                                            .compareToIgnoreCase("jpg") == 0) {
                                                        DirectColorModel cm = (DirectColorModel) OutImage
                                                                .getColorModel();
                                                        WritableRaster rgbRaster = OutImage
                                                                .getRaster()
                                                                .createWritableChild(
                                                                        0, 0,
                                                                        OutImage
                                                                                .getWidth(),
                                                                        OutImage
                                                                                .getHeight(),
                                                                        0, 0,
                                                                        new int[] {
                                                                                0,
                                                                                1,
                                                                                2 });
                                                        OutImage = new BufferedImage(
                                                                new DirectColorModel(
                                                                        cm
                                                                                .getPixelSize(),
                                                                        cm
                                                                                .getRedMask(),
                                                                        cm
                                                                                .getGreenMask(),
                                                                        cm
                                                                                .getBlueMask()),
                                                                rgbRaster,
                                                                false,
                                                                null);
                                                    }
                                                    ImageIO.write(OutImage,
                                                            this.FileExt,
                                                            this.ChosenFile);
                                                    CCtrlImage.this.MainFrame
                                                            .MessageBox(
                                                                    "Bild-Datei '"
                                                                            + this.ChosenFile
                                                                                    .getName()
                                                                            + "' abgespeichert.",
                                                                    JOptionPane.INFORMATION_MESSAGE);
                                                }
                                            });
                            // Leaves the retry loop as soon as the chooser returns, whether or not
                            // a file was written.
                            break;
                        } else {
                            Object[] Options = { "Wiederholen", "Abbruch" };
                            String Msg = "Es ist ein Fehler bei der Bildabfrage aufgetreten.\n\n"
                                    + Error
                                    + "\n\nWollen Sie die Bildabfrage wiederholen?";

                            // Any answer except "Wiederholen", including closing the dialog, ends
                            // the loop.
                            if (JOptionPane.showOptionDialog(this, Msg,
                                    "Wiederholungsestätigung",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.ERROR_MESSAGE, null, Options,
                                    Options[0]) != JOptionPane.YES_OPTION) {
                                break;
                            }
                        }
                    } catch (final Throwable ex) {
                        ex.printStackTrace();
                        this.MainFrame
                                .MessageBox("Bild-Datei konnte nicht gespeichert werden.",
                                        JOptionPane.ERROR_MESSAGE);
                    }
                } while (true);
            }
        } else {
            // Reached when there is no mark rectangle and the visible map was declined or invalid.
            MainFrame
                    .MessageBox(
                            "Es ist noch kein Gebiet mit dem Werkzeug\n'Rechteck markieren' definiert worden.",
                            JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // ========================================================================

    private CDevInfo GetDevInfo(CPrnInfo PrnInfo, CPrintProps PrintProps) {
        CRect PrnRect = null;

        // The print frame is used only when a print scale is set and the frame can be built.
        // Otherwise the whole printer sector is used. OnPrint true reads the stored properties,
        // and Margin false gives the single-page frame.
        if (PrintProps.PrintScale > 0) {
            PrnRect = new CRect();
            if (!this.GetPrintFrame(PrnRect, true, false)) {
                PrnRect = null; // Druckvariable fehlerhaft
            }
        }
        if (PrnRect == null) {
            PrnRect = PrnInfo.GetPrnSector(); // gesamter Kartenbereich
        }
        CDevInfo DevInfo = new CDevInfo(PrnInfo, PrnRect);
        DevInfo.ShowPinText = PrintProps.PinText;

        return DevInfo;
    }

    /**
     * Schnittstelle zum Übergeben des ImgInfo-Objektes.
     *
     * @return CImgInfo aktuelles ImgInfo-Objekt.
     */
    public CImgInfo GetImgInfo() {
        return (this.ImgInfo);
    }

    /**
     * Prüft ob ein Druckerrahmen gezeichnet werden soll.
     *
     * @return true wenn ein Druckerrahmen aktuell anzuzeigen ist
     */
    public boolean GetPrintFrame() {
        // Same precedence as GetPrintFrame(Object, boolean, boolean) with OnPrint false: the
        // dialog copy wins over the stored print properties.
        if (MainFrame.MainExtension.PrnPropsCopy != null) {
            return (MainFrame.MainExtension.PrnPropsCopy.PrintScale > 0);
        } else {
            return (this.PrnProps.PrintScale > 0);
        }
    }

    /**
     * Übergibt Druckerrahmen in Geokoordinaten.
     *
     * @param Rectangle Übergabestructur für Druckerrahmen
     * @param OnPrint   Erzeuge nicht die Spiegelkopie für den Dialog
     *                  CCtrlImage::CDlgPrnProps
     * @param Margin    wenn true, Rahmen wird um 2 Seitenränder vergrössert
     * @return true wenn ein gültiger Druckerrahmen existiert
     */
    public boolean GetPrintFrame(Object Rectangle, boolean OnPrint,
                                 boolean Margin) {
        boolean Result = false;
        CPrintProps PrintProps = this.PrnProps;

        // Without OnPrint, the settings copy held by the main extension takes precedence, so the
        // frame follows the values currently set in the print dialog.
        if (!OnPrint) {
            if (this.MainFrame.MainExtension.PrnPropsCopy != null) {
                PrintProps = this.MainFrame.MainExtension.PrnPropsCopy
                        .GetCopy();
            }
        }
        if (PrintProps.PrintScale > 0) {
            CSize Size = new CSize();
            CRect Rect = (CRect) Rectangle;

            this.PrnInfo.GetImageableSize(PrintProps.SizeDinA,
                    PrintProps.Orientation, PrintProps.Legend, Size);
            double Scale;
            // With Margin the full scale is used, so the frame covers twice the page in each
            // direction. Example: an imageable width of 0.2 at scale 1000 gives dX = 100 and a
            // frame width of 200 without Margin, or dX = 200 and a width of 400 with it.
            if (Margin) {
                Scale = PrintProps.GetScale();
            } else {
                Scale = PrintProps.GetScale() / 2F;
            }
            Size.dX *= Scale; // Halbe Seitenfläche in Papierkoordinaten
            Size.dY *= Scale;
            Rect.Pt1X = PrintProps.PrnPosX - Size.dX; // Rahmen in Geokoordinaten
            Rect.Pt2X = PrintProps.PrnPosX + Size.dX;
            Rect.Pt1Y = PrintProps.PrnPosY - Size.dY;
            Rect.Pt2Y = PrintProps.PrnPosY + Size.dY;
            Size = null;
            Result = true;
        }
        PrintProps = null;

        return (Result);
    }

    /**
     * Schnittstelle zum Übergeben des ScanInfo-Objektes.
     *
     * @param WndPosX Suchposition innerhalb map-pane X
     * @param WndPosY Suchposition innerhalb map-pane Y
     * @return CRect-Objekt in Geokoordinaten
     */
    public CRect GetScanRect(int WndPosX, int WndPosY) {
        double min = 0.001;
        // The scan area spans ±3 window pixels around the position, widened by 0.001 geo units on
        // every side. The Y arguments are swapped because the geo Y axis runs opposite to window
        // Y, as in GetMapRect, where the origin is the top edge.
        CRect Scan = new CRect(this.ImgInfo.WndXGeo(WndPosX - 3) - min, this.ImgInfo.WndYGeo(WndPosY + 3) - min, this.ImgInfo.WndXGeo(WndPosX + 3) + min, this.ImgInfo.WndYGeo(WndPosY - 3) + min);

    	return (Scan);
    }

    /**
     * Übergibt Markierungsrechtecksausdehnung in Geo-Koordinaten.
     *
     * @param PtLU linke obere Ecke
     * @param PtRO rechte untere Ecke
     * @return true wenn Markierung auswertbar vorhanden
     */
    public boolean GetMarkRect(Point2D PtLU, Point2D PtRO) {
        if (this.HasMarkRect()) {
            // The mark rectangle keeps Y in geo orientation, so the upper-left point takes Pt2Y
            // and the lower-right point takes Pt1Y.
            PtLU.setLocation(this.MarkRect.Pt1X, this.MarkRect.Pt2Y);
            PtRO.setLocation(this.MarkRect.Pt2X, this.MarkRect.Pt1Y);
            return (true);
        }
        return (false);
    }

    /**
     * Gibt gemergtes Kartenbild zurück.
     *
     * @param Translucent halbtransparente Darstellung
     * @return aktuelleKartenbild
     */
    public Image GetMapImage(boolean Translucent) {
        return (this.MapMan.GetMapImage(Translucent));
    }

    /**
     * Übergibt Kartenbildarray für aktuelle Layer.
     *
     * @param LayerInfo Ebeneninformation
     * @param GeoRect   Koordinatenausschnitt
     * @param ImageSize Größe des Zielbildes
     * @return Kartenbild-Array
     */
    protected Image[] GetMapImageArray(TreeLayerInfo LayerInfo,
                                       CRect GeoRect, Dimension ImageSize) {
        return (this.MapMan.GetMapImageArray(LayerInfo, GeoRect,
                ImageSize));
    }

    /**
     * Übergibt Kartenrechtecksausdehnung in Geo-Koordinaten.
     *
     * @param Rectangle Übergabestructur für Kartenrechteck
     * @return true wenn aktuell Karte gültig
     */
    public boolean GetMapRect(Object Rectangle) {
        CRect Rect = (CRect) Rectangle;

        // The map origin is the upper-left corner; the lower edge lies dY below it in geo units.
        Rect.Pt1X = this.ImgInfo.GetMapOrg().PosX;
        Rect.Pt1Y = this.ImgInfo.GetMapOrg().PosY
                - this.ImgInfo.GetMapSize().dY;
        Rect.Pt2X = this.ImgInfo.GetMapOrg().PosX
                + this.ImgInfo.GetMapSize().dX;
        Rect.Pt2Y = this.ImgInfo.GetMapOrg().PosY;

        return (this.ImgInfo.IsImgValid());
    }

    /**
     * Übergibt Kartenausdehnung.
     *
     * @param Size Ausdehnung des Kartenbildes (in Äquivalent zu Pixelzahl der
     *             Monitoraufösung)
     * @return true wenn aktuell Karte gültig
     */
    public boolean GetMapExtent(CSize Size) {
        Size.dX = this.ImgInfo.GetMapSize().dX;
        Size.dY = this.ImgInfo.GetMapSize().dY;

        return (this.ImgInfo.IsImgValid());
    }

    /**
     * Übergibt aktuelle Zoomstufe.
     *
     * @return Aktuelle Zoomstufe
     */
    public double GetMapScale() {
        return (this.ImgInfo.GetScale(false));
    }

    /**
     * Übergibt nächste Zoomstufe.
     *
     * @return Zoomstufe nach Zoom In
     */
    public double GetNextScale() {
        return (this.ImgInfo.GetNextScale());
    }

    /**
     * Übergibt aktuellen Koordinatetyp.
     *
     * @return Koordinatenorientierung
     */
    public int GetCoordType() {
        return (this.CoordType);
    }

    /**
     * Übergibt aktuellen Meßstrecken-Koordinatetyp.
     *
     * @param CoordinateType Koordinatenorientierung
     */
    public void SetCoordType(int CoordinateType) {
        this.CoordType = CoordinateType;
    }

    /**
     * Übergibt aktuelle Linienbreite der Meßstrecken.
     *
     * @return Liniendicke in Koordsystem-Pixel
     */
    public int GetStrokeWidth() {
        return (this.MSW);
    }

    /**
     * Leitet setzen der Meßstecken-Linienbreite ein.
     *
     * @param StrokeWidth Liniendicke in Koordsystem-Pixel
     */
    public void SetStrokeWidth(int StrokeWidth) {
        // Widths below 2 are ignored, but the view is redrawn either way.
        if (StrokeWidth >= 2) {
            this.MSW = StrokeWidth;
        }
        this.UpdateView();
    }

    /**
     * Leitet Hinzufügen eines Pins ein.
     *
     * @param Pin in Kartenposition eingetragener Pin
     * @return true, wenn erfolgreich abgetragen
     */
    public boolean AddPin(CPinInfo Pin) {
        return (this.MainPane.AddPin(Pin));
    }

    /**
     * Leitet Löschen eines Pins ein.
     *
     * @param Pin in Kartenposition gefundener Pin
     * @return true, wenn erfolgreich aus Liste entfernt
     */
    public boolean RemovePin(CPinInfo Pin) {
        return (this.MainPane.RemovePin(Pin));
    }

    /**
     * Leitet Löschen aller Pins ein.
     *
     * @return Anzahl der gelöschten images
     */
    protected int RemoveAllPins() {
        return (this.MainPane.RemoveAllPins());
    }

    /**
     * Leitet Löschen aller Pins des Modules ein.
     *
     * @param ExtModule Registrierter Bearbeitungsmodul
     * @return Anzahl der gelöschten images
     */
    public int RemoveModulePins(IExternModule ExtModule) {
        return (this.MainPane.RemoveModulePins(ExtModule));
    }

    /**
     * Setzen der Sichtbarkeit aller Pins des Modules.
     *
     * @param ExtModule Registrierter Bearbeitungsmodul
     * @param Visible   Sichtbarkeitszustand
     * @return Anzahl der geänderten Sichtbarkeit
     */
    public int SetVisibleModulePins(IExternModule ExtModule, boolean Visible) {
        return (this.MainPane.SetVisibleModulePins(ExtModule, Visible));
    }

    /**
     * Schnittstellenmethode zur Übergabe einer Panereferenz.
     *
     * @return Referenz auf die Kartendarstellungsklasse
     */
    public Component GetPane() {
        return (this.MainPane);
    }

    /**
     * Übergibt aktuelle Panebreite.
     *
     * @return Anzahl der Pixel in X-Richtung
     */
    public int GetPaneWidth() {
        return (this.MainPane.getWidth());
    }

    /**
     * Übergibt aktuelle Panehöhe.
     *
     * @return Anzahl der Pixel in Y-Richtung
     */
    public int GetPaneHeight() {
        return (this.MainPane.getHeight());
    }

    /**
     * Übergibt aktuelle Panegrösse.
     *
     * @param Extent Aktuelle Paneninformationen
     * @return true wenn gültige Panegrössen
     */
    public boolean GetPaneExtent(Dimension Extent) {
        int PaneW = this.GetPaneWidth();
        int PaneH = this.GetPaneHeight();

        if ((PaneW > 0) && (PaneH > 0)) {
            Extent.width = PaneW;
            Extent.height = PaneH;
            return (true);
        } else {
            try {
                int cnt;

                // Waits at most 200 × 50 ms = 10 s for the pane to get a width. Only waits longer
                // than 10 steps (500 ms) are logged. The loop checks only the width; the height is
                // checked afterwards.
                for (cnt = 0; cnt < 200 && this.GetPaneWidth() <= 0; cnt++) {
                    Thread.sleep(50);
                }
                if (cnt > 10) {
                    System.err
                            .println("CCtrlImage.GetPaneExtent waits " + cnt
                                    + " * 50ms for valid Panesize.");
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            PaneW = this.GetPaneWidth();
            PaneH = this.GetPaneHeight();
            if ((PaneW > 0) && (PaneH > 0)) {
                Extent.width = PaneW;
                Extent.height = PaneH;
                return (true);
            } else {
                System.err
                        .println("CCtrlImage.GetPaneExtent exeeds waitlimit for valid Panesize.");
                return (false);
            }
        }
    }

    protected Object GetActivePart() {
        // Without measurement data there is no active part.
        return (this.Mess != null ? this.Mess.GetActivePart() : null);
    }

    /**
     * Meßstreckeninformation nach Auswahl.
     *
     * @param Part Referenz auf aktives Intervallteil
     * @return Anzahl Punkte des aktiven Intervalls
     */
    public int GetPartPointCount(Object Part) {
        // -1 signals that no measurement data exists, as opposed to a part with zero points.
        return (this.Mess != null ? this.Mess.GetPartPointCount(Part) : -1);
    }

    /**
     * paint ist die Methode, die ein Bild innerhalb der Rechteckfläche der
     * Komponente gemäß der aktuellen Einstellungen des Bild-Objektes darstellt.
     * Dargestellt werden das aktuelle Kartenbild (Puffer) sowie
     * Zusatzinformationen wie Auswahl, Messungen, Markierung und Pins.
     *
     * @param g Graphicscontext zum Zeichnen
     */
    public void paint(Graphics g) {
        Frame TopFrame;

        if ((TopFrame = this.MainFrame.GetToplevelFrame()) != null) {
            // getLocationOnScreen throws IllegalComponentStateException for a component that is
            // not showing, so painting stops before that call.
            if (!TopFrame.isShowing()) {
                return; // keine invaliden Rücksprünge
            }

            Point LocAct = TopFrame.getLocationOnScreen();

            // If the top-level frame has moved on screen, only the new position is stored and a
            // fresh repaint is requested; this pass draws nothing. LocOrg must already be non-null
            // here.
            if ((LocAct.x != this.LocOrg.x) || (LocAct.y != this.LocOrg.y)) {
                this.LocOrg.x = LocAct.x;
                this.LocOrg.y = LocAct.y;
                this.repaint(); // Hauptbild erfolgreich neu darstellen
                return;
            }
        }

        // Every paint ends mouse panning and marks the shown distance as invalid (-1), so the next
        // distance is always redrawn.
        this.StopSnapper(); // wenn nicht null, Mauspanning beenden
        this.LastDist = -1F; // Entfernung ungültig
        // The whole image and every overlay below are shifted by the pixel offset kept in ImgInfo.
        // The translate is skipped when both offsets are zero.
        if ((this.ImgInfo.xOfs != 0) || (this.ImgInfo.yOfs != 0)) {
            g.translate(this.ImgInfo.xOfs, this.ImgInfo.yOfs);
        }

        boolean Translucent = this.MainFrame.MainExtension
                .GetSemiTransparency();
        if (this.Dragged) {
            Image[][] MoveImg;

            // While dragging, the four move tiles meet at MoveOrg: [0][0] above left, [0][1] above
            // right, [1][0] below left, [1][1] below right. All tiles are assumed to share the
            // size of [0][0].
            if ((MoveImg = this.MapMan.GetMoveImages(Translucent, true)) != null) {
                int w = MoveImg[0][0].getWidth(null);
                int h = MoveImg[0][0].getHeight(null);
                // Without a move origin, the tiles meet at the pane origin.
                int ox = (this.MoveOrg == null ? 0 : this.MoveOrg.x);
                int oy = (this.MoveOrg == null ? 0 : this.MoveOrg.y);

                g.drawImage(MoveImg[0][0], ox - w, oy - h, null);
                g.drawImage(MoveImg[0][1], ox, oy - h, null);
                g.drawImage(MoveImg[1][0], ox - w, oy, null);
                g.drawImage(MoveImg[1][1], ox, oy, null);
            } else {
                Image ScaleImg;

                // If no move tiles exist, an enlarged buffered image fills the background and the
                // current map image is drawn over it.
                if ((ScaleImg = this.MapMan.GetScaleImage(Translucent, 2.0)) != null) {
                    int w = ScaleImg.getWidth(null);
                    int h = ScaleImg.getHeight(null);
                    // The buffered image is drawn at twice its size and shifted left and up by
                    // half its size, so its centre stays in place. For example, w = 400 gives a
                    // drawn width of 800 starting at -200, centred on x = 200 like the original.
                    int zw = w << 1, zh = h << 1;
                    int ox = -(w >> 1), oy = -(h >> 1);

                    g.drawImage(ScaleImg, ox, oy, zw, zh, null);
                }

                Image DrawImage;

                if ((DrawImage = this.MapMan.GetMapImage(Translucent)) != null) {
                    g.drawImage(DrawImage, 0, 0, null);
                }
            }
        } else {
            Image DrawImage;

            if ((DrawImage = this.MapMan.GetMapImage(Translucent)) != null) {
                g.drawImage(DrawImage, 0, 0, null);
            }
        }

        // Overlays are drawn only over a valid image; otherwise only the map buffer appears.
        if (this.ImgInfo.IsImgValid()) {
            this.DrawSelection(g, ImgInfo.GetBaseTransform(), false); // Markierte
            // Messungen
            // inkl.
            // Leitpunkte
            // im
            // Darstellungssatz
            // füllen
            this.DrawGeoBuffer(g, ImgInfo.GetBaseTransform()); // Messungen,
            // Texte und
            // Bilder aus
            // den
            // Geopuffern
            // streamen
            this.DrawPrintFrame(g); // Druckerrahmen zeichnen
            this.DrawMeasure(g, null, null); // Handmessung streamen
            this.DrawMark(g); // Markierungsrechteck streamen

            // von außen hinzugefügte Grafikinformation
            this.MainFrame.OnMapPaint(g, this.ImgInfo.GetBaseTransform());

            this.DrawInfoMark(g); // Pin und Profilposition einzeichnen
            this.DrawCoordinate(g); // Koordinaten einzeichnen
            this.MainPane.DrawPinImages(g, null); // Pin streamen
            // KickAntiLine lets exactly one paint keep AntiDrawMode; the paint after that clears
            // it.
            if (this.KickAntiLine) {
                this.KickAntiLine = false; // all other
            } else {
                this.AntiDrawMode = false; // Anti Modified
            }
        }
    }


}
