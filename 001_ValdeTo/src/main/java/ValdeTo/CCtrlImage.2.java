package ValdeTo;
import ModBlend.CDlgExportGeo;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.print.Printable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCtrlImage extends JComponent implements Printable, IExternModule {
    private CMainFrame MainFrame = null;
    private CMapManager MapMan = null;
    private CImgInfo ImgInfo = null;
    private CPrintProps PrnProps = null;
    private ArrayList Sectors = null;
    protected WmsPropsManager ConnPropsMan = null;
    protected CMeasureState MeasureState = null;
    protected CDlgMeasures DlgMeasures = null;
    protected CArea Mess = null;
    private Point LastPos = null;                // für Measure
    private CSize ArcDelta = new CSize();
    private boolean DigiArc = false;
    private boolean DigiDist = false;
    private double Distance = Double.NaN;

    private double DistArc = Double.NaN;
    private double MinZoomIn = 0.001;

    // speichert die Messungen als GML-Datei
    protected void SaveMeasures() {
        try {
            CGeoShape GeoShape = GetAreaGeoShape();
            if (GeoShape == null)
                MainFrame.MessageBox("Die Geometrie der Messpunkte konnte nicht aufgebaut werden.");
            else if (GeoShape.IsEmpty())
                MainFrame.MessageBox("Keine Messung vorhanden.");
            else {
                Document GeoDoc = MainFrame.GetNewDocument();
                Document GmlDoc = MakeGeoGml(GeoShape, 0, false, false);

                Element DocBBox = GeoDoc.createElement("gml:boundedBy");
                Element DocText = GeoDoc.createElement("Description");
                Element DocGeom = (Element) GeoDoc.importNode(GmlDoc.getDocumentElement(), true);

                Element DocRoot = GeoDoc.createElement("GeoElement");
                DocRoot.setAttribute("xsi:schemaLocation", "http://www.opengis.net/gml http://schemas.opengis.net/gml/3.1.1/base/gml.xsd");
                DocRoot.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                DocRoot.setAttribute("xmlns:gml", "http://www.opengis.net/gml");
                GeoDoc.appendChild(DocRoot);   // erst danach Nodes in den Root-Baum
                DocRoot.appendChild(DocText);
                DocRoot.appendChild(DocGeom);

                Element Parent = GeoDoc.createElement("gml:Envelope");
                // Without a BBox, an empty Envelope without srsName is still written.
                if (GeoShape.BBox != null) {
                    Parent.setAttribute("srsName", "EPSG:" + GeoShape.EPSG_CRS);
                    Element Child = GeoDoc.createElement("gml:lowerCorner");
                    Child.setTextContent(GeoShape.BBox.Pt1X + " " + GeoShape.BBox.Pt1Y);  // speichert beim Export auch die Grenzen
                    Parent.appendChild(Child);
                    Child = GeoDoc.createElement("gml:upperCorner");
                    Child.setTextContent(GeoShape.BBox.Pt2X + " " + GeoShape.BBox.Pt2Y);
                    Parent.appendChild(Child);
                }
                DocBBox.appendChild(Parent);
                // The bounding box becomes the first child of the geometry element, ahead of the
                // imported GML content.
                DocGeom.insertBefore(DocBBox, DocGeom.getFirstChild());
                CDlgExportGeo DlgExportGeo = new CDlgExportGeo(MainFrame.GetMainInterface(), "Export Datei auswählen", Mess.Text, true, Mess.File);
                DlgExportGeo.setVisible(true);
                // Close status 1 means the export was confirmed. The file name is kept even on
                // cancel, because it is passed to the dialog the next time.
                if (DlgExportGeo.GetCloseStatus() == 1) {
                    Mess.File = DlgExportGeo.FileName;
                    Mess.Text = DlgExportGeo.Description;
                    // An empty description leaves the Description element without text.
                    if (Mess.Text.length() > 0) // nur nicht leere Beschreibung übernehmen
                        DocText.setTextContent(MainFrame.Utf8EncodeStr(Mess.Text));
                    DomDocToFile(GeoDoc, DlgExportGeo.FileName);
                } else
                    Mess.File = DlgExportGeo.FileName;
            }
        } catch (Throwable ex) {  // Exception, Error
            ex.printStackTrace();
        }
    }

    protected boolean HasMessBackup() {
        // A backup can only be restored while no edit reference is set.
        return Mess.HasBackup() && MeasureState.ShapeEditRef == null;
    }

    /**
     * Basis zum Start eines neuen Messvorganges.
     */
    protected void BeginPart(Point Pos, CPoint GeoPos) {
        // A null Pos falls back to the last mouse position. If both are null, no part is started.
        if (Pos == null && (Pos = LastPos) == null)
            return;

        if (GeoPos == null)
            GeoPos = GetGeoPos(Pos);

        Mess.BeginPart();

        Object Part = Mess.GetActivePart();
        Mess.SetPartOrigin(Part, GeoPos.PosX, GeoPos.PosY);
        // For ShapeType 3, the part counts as complete as soon as its origin is set.
        if (MeasureState.ShapeType == 3)
            Mess.SetPartComplete(Part);

        ShowMeasure(Pos, GeoPos);
    }

    /**
     * Bricht die laufende Messung ab.
     */
    protected void CancelMeasure() {
        Object Part;
        if (Mess != null && (Part = Mess.GetActivePart()) != null &&
                Mess.GetPartOrigin(Part) != null) {  // mindestens 1 Element
            // In edit mode, cancelling only ends the edit. Otherwise an incomplete part is
            // removed, and edit mode ends when no parts remain.
            if (MeasureState.ShapeEdit) {    // wird noch editiert ?
                MeasureState.ShapeEditRef = null;
                SetShapeEdit(false);
            } else if (!Mess.IsPartComplete(Part) && Mess.RemovePart(Part) == 0)
                SetShapeEdit(false);
            DlgMeasures.ChangeStateFreeze(false, Mess.PartList.size());
            ShowMeasure(null, null);
            UpdateView();
        }
    }

    /** Eingabe von Distanz und Winkel für den nächsten Stützpunkt */
    protected void InputDistArc() {
        Object Part;
        CPoint Anchor;
        if (Mess != null && (Part = Mess.GetActivePart()) != null &&
                (!Mess.IsPartComplete(Part) || !MeasureState.ShapeEdit) &&
                (Anchor = Mess.GetPartAnchor(Part, null)) != null) {
            CPoint Previous = Mess.GetPartPreAnc(Part);
            IDlgDistArc DlgDistArc = CUIScaler.GetInstanceDistArc(MainFrame.GetMainInterface(),
                    "Festlegung nächster Stützpunkt", (Previous != null && Previous != Anchor), Distance, DistArc);
            DlgDistArc.SetVisible(true);
            if (DlgDistArc.GetCloseStatus() == 1) {
                final double NewDistance = DlgDistArc.GetDist();
                final double NewDistArc = DlgDistArc.GetArc();
                DigiDist = DigiArc = false;
                // If distance or angle is missing, no point is added. Only one preview mode
                // (DigiDist or DigiArc) is switched on, and it follows the mouse position.
                if (Double.isNaN(NewDistance) || Double.isNaN(NewDistArc)) {   // nur eine Eingabe
                    final java.awt.Point Pos;
                    // The screen pointer position is converted to map component coordinates,
                    // because the preview draws in that component.
                    SwingUtilities.convertPointFromScreen(Pos = java.awt.MouseInfo.getPointerInfo().getLocation(), MainFrame.GetMapComponent());
                    if (!Double.isNaN(NewDistance)) {
                        Distance = NewDistance;
                        DigiDist = true;
                        // The preview is drawn later on the event thread, so it is painted after
                        // UpdateView has redrawn the map.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                MainFrame.UpdateView();
                                DrawAntiDist(getGraphics(), Previous, Anchor, Pos);
                            }
                        });
                    } else if (!Double.isNaN(NewDistArc)) {
                        double dx = Anchor.PosX - Previous.PosX;
                        double dy = Anchor.PosY - Previous.PosY;
                        CPoint rot = new CPoint(dx, dy);
                        double arc = NewDistArc * Math.PI / 180;
                        rot = CImgInfo.PtRotate(rot, -arc);
                        dx = rot.PosX;
                        dy = rot.PosY;
                        // This scales the rotated direction to a fixed length of 1E8 (sqrt(1E16)),
                        // so ArcDelta holds only a direction for the preview ray, not a measured
                        // length.
                        double sf = Math.sqrt(1E16 / (dx * dx + dy * dy));
                        ArcDelta.dX = sf * dx;
                        ArcDelta.dY = sf * dy;
                        DistArc = NewDistArc;
                        DigiArc = true;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                MainFrame.UpdateView();
                                DrawAntiArc(getGraphics(), Anchor, Pos);
                            }
                        });
                    }
                    return;
                }
                double dx = Anchor.PosX - Previous.PosX;
                double dy = Anchor.PosY - Previous.PosY;
                // The direction is taken from the last segment, so a new point is only added if
                // that segment is longer than 0.001 on at least one axis.
                if (Math.abs(dx) > 0.001 || Math.abs(dy) > 0.001) {
                    Distance = NewDistance;
                    DistArc = NewDistArc;
                    CPoint rot = new CPoint(dx, dy);
                    // The angle is entered in degrees and is applied with a negative sign,
                    // relative to the direction of the last segment from Previous to Anchor.
                    double arc = DistArc * Math.PI / 180;
                    rot = CImgInfo.PtRotate(rot, -arc);
                    dx = rot.PosX;
                    dy = rot.PosY;
                    // sf scales the rotated segment to length Distance. For example, dx=3 and dy=4
                    // (length 5) with Distance 10 give sf=2, so the new point lies 10 units from
                    // Anchor.
                    double sf = Math.sqrt(Distance * Distance / (dx * dx + dy * dy));
                    Mess.AddPartPoint(Part, Anchor.PosX + sf * dx, Anchor.PosY + sf * dy);
                }
                MainFrame.UpdateView();
            }
        }
    }

    protected void RemoveAreaPart() {
        Object Part;
        // Removal is allowed after a finished measurement, or while editing if the edit reference
        // is gone.
        if (Mess != null && (Part = Mess.GetActivePart()) != null &&
                ((Mess.IsPartComplete(Part) && !MeasureState.ShapeEdit) ||
                        (MeasureState.ShapeEdit && MeasureState.ShapeEditRef == null))) { // nur nach Messung oder bei veraltetem Editpolygon
            // A return value of 0 from RemovePart ends edit mode.
            if (Mess.RemovePart(Part) == 0)     // entfernt immer aktive Messung
                SetShapeEdit(false);
            ShowMeasure(null, null);
            UpdateView();
        }
    }

    protected void RemoveAreaParts() {
        if (Mess != null && Mess.PartList.size() > 0 &&
                JOptionPane.showConfirmDialog(MainFrame.GetToplevelFrame(),
                        "Wollen Sie wirklich alle Messungen entfernen?", "Bestätigung zum Entfernen",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
            if (Mess.RemoveParts() == 0)
                SetShapeEdit(false);
            if (DlgMeasures != null)
                DlgMeasures.ChangeStateFreeze(false, Mess.PartList.size());
            ShowMeasure(null, null);
            UpdateView();
        }
    }

    protected void RestoreAreaPart() {
        if (Mess != null && HasMessBackup()) {
            // The view only zooms to the restored part if that part has a bounding box.
            if (Mess.RestorePart()) {
                CRect BBox = Mess.GetPartBBox(Mess.GetActivePart());
                if (BBox != null)
                    MainFrame.AreaZoom(BBox, true, null);
            }
            ShowMeasure(null, null);
        }
    }

    // Druckeinstellungen

    public CPrintProps GetPrintProperties() {
        return PrnProps.GetCopy();
    }

    public void SetPrintProperties(CPrintProps NewProps) {
        PrnProps.SetContent(NewProps);
    }

    /**
     * Verschiebt den Kartenausschnitt um dGeoX, dGeoY in Geo-Einheiten.
     */
    public void MoveMap(double dGeoX, double dGeoY) {
        CGeoRect NewSector = new CGeoRect();
        NewSector.SetGeoRect(GetActualSector());
        NewSector.MoveGeoRect(dGeoX, dGeoY);
        PushSector(NewSector);
        UpdateMap();
    }

    /**
     * Zoomt auf einen Ausschnitt der Breite Distance.
     * @param GeoPosX, GeoPosY Mittelpunkt des Ausschnitts
     * @param Distance Breite des Ausschnitts in Geo-Einheiten
     */
    public void ZoomRegion(double GeoPosX, double GeoPosY, double Distance) {
        final Dimension Extent = new Dimension();
        if (GetPaneExtent(Extent)) {
            // The height follows the pane's aspect ratio. For example, an 800x600 pane with
            // Distance 1000 gives a height of 750.
            double HeightD = ((double) Extent.height) / Extent.width * Distance;
            UpdateImage(GeoPosX - Distance / 2, GeoPosY - HeightD / 2, GeoPosX + Distance / 2, GeoPosY + HeightD / 2);
        }
    }

    // gleicher Mittelpunkt

    public void ZoomRegion(double Distance) {
        final CRect Sector;
        if ((Sector = GetActualSector()) != null)
            ZoomRegion((Sector.Pt1X + Sector.Pt2X) / 2, (Sector.Pt1Y + Sector.Pt2Y) / 2, Distance);
    }

    /**
     * @param Absolute true: Scale ist ein absoluter Maßstab, false: relativer Faktor zum aktuellen Ausschnitt
     */
    public boolean ZoomScale(double Scale, boolean Absolute) {
        if (Absolute) {
            // A scale within 1e-6 of the current one is treated as equal and does not trigger a
            // reload.
            if (Math.abs(Scale - GetMapScale()) < 1e-6) {
                System.out.println("MapScale is already " + Scale);
                return false;
            }
            final Dimension Extent = new Dimension();
            if (!GetPaneExtent(Extent))
                return false;
            // The width in geo units is pixel size times pane width times scale. For example,
            // 0.00028 times 1000 px times 5000 gives 1400.
            ZoomRegion(MainFrame.GetPixelSize() * Extent.width * Scale);
        } else {
            CGeoRect NewSector = new CGeoRect();
            NewSector.SetGeoRect(GetActualSector());
            if (NewSector.ScaleGeoRect(Scale)) {
                CRect Rect = NewSector.GetGeoRect();
                // A relative zoom is rejected if either side of the new sector would be below
                // MinZoomIn (0.001).
                if (LimitZoomIn(Rect.Pt1X, Rect.Pt1Y, Rect.Pt2X, Rect.Pt2Y))
                    return false;
                PushSector(NewSector);
                UpdateMap();
            }
        }
        return true;
    }

    public void ZoomPrintRect() {
        CRect Rect = new CRect();
        if (GetPrintFrame(Rect, false, true))
            UpdateImage(Rect.Pt1X, Rect.Pt1Y, Rect.Pt2X, Rect.Pt2Y);
    }

    // Prüfe, ob der Ausschnitt kleiner als MinZoomIn ist
    private boolean LimitZoomIn(double GeoPt1X, double GeoPt1Y, double GeoPt2X, double GeoPt2Y) {
        boolean Limit = false;
        double dX = Math.abs(GeoPt1X - GeoPt2X);
        double dY = Math.abs(GeoPt1Y - GeoPt2Y);
        // A sector is too small if just one of its sides falls below MinZoomIn.
        if (dX < MinZoomIn || dY < MinZoomIn) {
            Limit = true;
            System.err.println("LimitZoomIn (GeoRect) is out of Scale: dX=" + dX + " dY=" + dY);
            UpdateView();
        }
        return Limit;
    }

    protected void PushSector(CGeoRect NewSector) {
        // Sectors works as a stack with the current sector at index 0. A new sector is only
        // compared with the current one, so only an immediate repeat is rejected.
        synchronized (Sectors) {     // verweigere doppelten ersten Eintrag
            if (NewSector.IsGeoValid()) {
                boolean SameSector = false;
                if (Sectors.size() > 0) {
                    CRect NewRect = NewSector.GetGeoRect();
                    CRect ActRect = ((CGeoRect) Sectors.get(0)).GetGeoRect();
                    if (ActRect.Pt1X == NewRect.Pt1X && ActRect.Pt1Y == NewRect.Pt1Y && ActRect.Pt2X == NewRect.Pt2X && ActRect.Pt2Y == NewRect.Pt2Y)
                        SameSector = true;
                }
                if (!SameSector)
                    Sectors.add(0, NewSector);
            } else {
                CRect NewRect = NewSector.GetGeoRect();
                System.out.println("PushSector Invalid GeoRect X1=" + NewRect.Pt1X + " Y1=" + NewRect.Pt1Y + " X2=" + NewRect.Pt2X + " Y2=" + NewRect.Pt2Y);
            }
            // The list keeps at most 5 sectors. The oldest entries beyond index 4 are dropped.
            while (Sectors.size() > 5)    // höchstens 5 Sektoren
                Sectors.remove(5);
        }
    }

    // returns actual sector after pop, null if just one item
    public CGeoRect PopSector() {
        CGeoRect ActRect = null;
        synchronized (Sectors) {
            if (Sectors.size() > 1) {
                // The current sector moves to the end instead of being discarded. The list size
                // stays the same, so repeated pops cycle through all stored sectors.
                CGeoRect PrvRect = (CGeoRect) Sectors.remove(0);    // precursor
                ActRect = (CGeoRect) Sectors.get(0);
                Sectors.add(PrvRect);    // jederzeit wieder die ursprüngliche Abfolge aufbauen
            }
        }
        return ActRect;
    }

    public CRect GetActualSector() {
        CRect ActRect = null;
        synchronized (Sectors) {
            CGeoRect Sector;
            if (Sectors.size() > 0 && (Sector = (CGeoRect) Sectors.get(0)) != null && Sector.IsGeoValid())
                ActRect = Sector.GetGeoRect();
        }
        return ActRect;
    }

    public void ZoomPreviousSector() {
        // Going back is refused, with a beep, while the map is still updating or when only one
        // sector exists.
        if (MapMan.IsUpdating() || PopSector() == null) {  // Rückkehr zum vorigen Sektor nicht möglich
            Toolkit.getDefaultToolkit().beep();
        } else
            UpdateMap();
    }

    private String CombineMapFilters(String MapService, String Layers, CRect BBox, String FixedSqlFilter) {
        // Wandle Modulfilter in ARST-Filter um wenn notwendig
        String ModFilter = null;
        IExternModule FilterModule = MainFrame.GetFilterModule(MapService);
        if (FilterModule != null) {
            try {
                ModFilter = FilterModule.getFilter(1, MapService, Layers, BBox);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (ModFilter != null) {
                if (ModFilter.length() == 0)
                    ModFilter = null;
                else {
                    int idx;
                    // The module filter may have the form "layers:filter". If the layer part
                    // differs from Layers, even after trimming, the module filter is dropped.
                    if ((idx = ModFilter.indexOf(':')) >= 0) {
                        String ModLayers = ModFilter.substring(0, idx);
                        if (Layers.compareTo(ModLayers) != 0 && Layers.compareTo(ModLayers.trim()) != 0) { // ModLayers hat leading Whitespace
                            ModFilter = null;
                            System.err.println("CombineMapFilters: Keine Übereinstimmung bei den Layernamen (" + Layers + " <> " + ModLayers + ").");
                        }
                        if (ModFilter != null) {
                            ModFilter = ModFilter.substring(idx + 1);
                            // The module filter always ends up enclosed in parentheses before it
                            // is combined.
                            if (!ModFilter.startsWith("(") || !ModFilter.endsWith(")"))
                                ModFilter = "(" + ModFilter + ")";
                        }
                    } else if (!ModFilter.startsWith("(") || !ModFilter.endsWith(")"))
                        ModFilter = "(" + ModFilter + ")";
                }
            }
        }

        // Kombiniere Filter
        if (FixedSqlFilter == null)
            FixedSqlFilter = "";
        if (ModFilter != null) {
            // With no fixed filter, the result holds only the module filter for the active layers.
            if (FixedSqlFilter.length() == 0)
                return "{\"" + Layers + "\":\"" + ModFilter + "\"}";
            int idx;
            if ((idx = FixedSqlFilter.indexOf('(')) < 0) {
                System.err.println("CombineMapFilters: Position der ersten Klammer nicht gefunden.");
                // If the fixed filter has no '(', it is returned unchanged and the module filter
                // is ignored.
                return FixedSqlFilter;
            }
            // FixedSqlFilter is cut from its first '(' up to before its last two characters, and
            // then both filters are wrapped in one new JSON object. For example, {"0":"(a=1)"} and
            // module filter (b=2) give {"0":"((a=1) and (b=2))"}.
            return "{\"" + Layers + "\":\"(" + FixedSqlFilter.substring(idx, FixedSqlFilter.length() - 2) + " and " + ModFilter + ")\"}";
        }

        return FixedSqlFilter;
    }

    protected String MapArstImage(String Service, double MinX, double MinY, double MaxX, double MaxY, int Width, int Height, String ActiveLayers, String FilterTerm) {
        String MapFilter = CombineMapFilters(Service, ActiveLayers, new CRect(MinX, MinY, MaxX, MaxY), FilterTerm);
        // The decimal comma is replaced because the formatted dpi value may follow a locale that
        // uses commas.
        String dpi = ImgInfo.FormatD1.format(CImgInfo.PixelSizeToDpi(MainFrame.GetPixelSize())).replace(',', '.');
        final Properties SvcProps = MainFrame.GetServiceProperties(Service);
        try {
            // layerdefs is only added when a filter exists. The value is URL-encoded as UTF-8.
            if (MapFilter.length() > 0)
                MapFilter = "&layerdefs=" + URLEncoder.encode(MapFilter, "utf-8");
        } catch (Throwable ex) {   // Exception, Error
            ex.printStackTrace();
        }
        String Envelope = "/export?bbox=" + MinX + "," + MinY + "," + MaxX + "," + MaxY;
        String Result = Envelope +
                "&bboxSR=" + MainFrame.GetServiceProperty(SvcProps, "SRS") + "&layers=show:" + ActiveLayers + MapFilter +
                "&size=" + String.valueOf(Width) + "," + String.valueOf(Height) +
                "&format=" + MainFrame.GetServiceProperty(SvcProps, "ImgFormat") + "&transparent=" + (MainFrame.GetServiceProperty(SvcProps, "Transparent").compareTo("on") == 0 ? "true" : "false") +
                "&dpi=" + dpi + "&f=image";
        if (MainFrame.IsDiagMode())
            System.out.println("MapArstImage URI=" + Result);
        return Result;
    }

    protected String MapOgcImage(String Service, double MinX, double MinY, double MaxX, double MaxY, int Width, int Height, String ActiveLayers) {
        boolean FlipAxis = false;
        boolean Transparent = false;
        // A leading "§" marks a client connection. The marker is stripped before the lookup in
        // ConnPropsMan.
        boolean ClientConn = Service.startsWith("§");    // Verbindung aus dem WmsPropsManager
        final Properties SvcProps = ClientConn ? ConnPropsMan.GetProps(Service.substring(1)) : MainFrame.GetServiceProperties(Service);
        String Crs = null;
        String Map = null;
        String Format = null;
        String Version = null;
        if (SvcProps != null) {
            // Version lookup order is WmsVersion, then OGC_WmsVersion, then OGC_Version, and after
            // that the general service property.
            if ((Version = SvcProps.getProperty("WmsVersion")) == null)
                if ((Version = SvcProps.getProperty("OGC_WmsVersion")) == null)
                    Version = SvcProps.getProperty("OGC_Version");
            if ((Crs = SvcProps.getProperty("WmsCrs")) == null)
                Crs = SvcProps.getProperty("OGC_SRS");
        } else if (MainFrame.IsDiagMode())
            System.out.println("No SvcProps for Service '" + Service + "'.");
        if (Version == null)
            Version = MainFrame.GetServiceProperty(SvcProps, "WmsVersion");
        if (Crs == null)
            Crs = MainFrame.GetServiceProperty(SvcProps, "WmsCrs");
        Format = MainFrame.GetServiceProperty(SvcProps, "ImgFormat");
        String Flip = MainFrame.GetServiceProperty(SvcProps, "WmsFlipAxis");
        if (MainFrame.GetServiceProperty(SvcProps, "Transparent").compareTo("on") == 0)
            Transparent = true;
        double NumVers = 1.3;
        try {
            // Only the first three characters are parsed, so "1.1.1" gives 1.1. A short or
            // unparsable version keeps the default 1.3.
            NumVers = Double.parseDouble(Version.substring(0, 3));
        } catch (Throwable e) {
        }
        // An explicit WmsFlipAxis setting wins. Boolean parsing accepts "true" in any case, and
        // any other text means false.
        if (Flip.length() > 0)
            FlipAxis = new Boolean(Flip);
        else
            FlipAxis = NumVers >= 1.3;  // ab WMS 1.3 Achsen tauschen

        // With an internal UTM32 base and EPSG:25832, the zone prefix is removed from X. For
        // example, 32500000 becomes 500000. Other CRS values only log a mismatch.
        if (MainFrame.GetInternEPSG() == CGeoTrans.BaseUTM32) {
            if (Crs.compareTo("EPSG:25832") == 0) {
                MinX -= 32000000;    // ohne Zonenpräfix
                MaxX -= 32000000;
            } else if (Crs.compareTo("EPSG:" + String.valueOf(CGeoTrans.BaseUTM32)) != 0)
                System.err.println("MapOgcImage: " + Crs + " doesn't match intern base (" + CGeoTrans.BaseUTM32 + ").");
        }

        // The axis swap runs after the prefix removal, so the prefix is always taken off the
        // easting before it may move into the Y position.
        if (FlipAxis) {
            double flip = MinX;
            MinX = MinY;
            MinY = flip;
            flip = MaxX;
            MaxX = MaxY;
            MaxY = flip;
        }

        try {
            ActiveLayers = URLEncoder.encode(ActiveLayers, "utf-8");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // WMS 1.3 and later use the CRS parameter, and earlier versions use SRS.
        Map = "Version=" + Version + "&Service=WMS&Request=GetMap&BgColor=0xffffff&Styles=" +
                (NumVers >= 1.3 ? "&CRS=" : "&SRS=") + Crs + "&Transparent=" + (Transparent ? "TRUE" : "FALSE") + "&Format=" + Format +
                "&Layers=" + ActiveLayers + "&Width=" + String.valueOf(Width) + "&Height=" + String.valueOf(Height) +
                "&BBOX=" + String.valueOf(MinX) + ',' + String.valueOf(MinY) + ',' + String.valueOf(MaxX) + ',' + String.valueOf(MaxY);
        if (MainFrame.IsDiagMode())
            System.out.println("MapOgcImage URI=" + Map);
        return Map;
    }

}
