/*
 * Builds and maintains a map frame's menu bar along with four context popups: one for measuring,
 * one for fixed scales, one for fixed zoom extents and one for coordinate display type. The owning
 * CMainFrame is stored by the constructor. CreateMenu must then run once to build the items and
 * wire their listeners. SetInitialState runs later to load the legend menu from an XML document
 * and to pull current state back into the items. Nearly every listener forwards straight to a
 * method of the frame or of its MainExtension, while the *UpdateUI methods read frame state into
 * check marks and enabled flags. Coordinate types appear twice, as popup radios and as option
 * radios, and UpdateCoordTypeMenus keeps the two groups in step.
 */
package ValdeTo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStream;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.w3c.dom.Document;

/**
 * Being a JMenuBar, the object is itself the bar that CreateMenu fills. Between construction and
 * CreateMenu every item field is null, so the popup getters return null and SetEnabledMessEnd or
 * SetEnabledMessRing would throw a NullPointerException.
 */
public class CMainMenu extends JMenuBar
{
	//##################################################################
    // privates
    //##################################################################
    private CMainFrame     MainFrame         = null;
    /**
     * Scale popup items in menu order. The first opens a dialog for a typed-in scale. The other
     * seven zoom to the scale in their label, using the same ActionShowScale handlers as the
     * itemShowScale entries.
     */
    private JMenuItem      itemPopScale1     = null;
    private JMenuItem      itemPopScale2     = null;
    private JMenuItem      itemPopScale3     = null;
    private JMenuItem      itemPopScale4     = null;
    private JMenuItem      itemPopScale5     = null;
    private JMenuItem      itemPopScale6     = null;
    private JMenuItem      itemPopScale7     = null;
    private JMenuItem      itemPopScale8     = null;
    /**
     * Zoom popup items. Each passes a fixed extent in metres to ZoomRegion and shares its
     * ActionShowZoom handler with the matching itemShowZoom entry of the Darstellung submenu.
     */
    private JMenuItem      itemPopZoom1      = null;
    private JMenuItem      itemPopZoom2      = null;
    private JMenuItem      itemPopZoom3      = null;
    private JMenuItem      itemPopZoom4      = null;
    private JMenuItem      itemPopZoom5      = null;
    private JMenuItem      itemPopZoom6      = null;
    private JMenuItem      itemPopZoom7      = null;
    private JMenuItem      itemPopZoom8      = null;
    /**
     * Measuring popup entries. Their enabled flags are recomputed each time the popup is about to
     * show, with three exceptions: itemPopMessEnd and itemPopMessRing change only through
     * SetEnabledMessEnd and SetEnabledMessRing, and itemPopMessStroke is never disabled in this
     * class.
     */
    private JMenuItem      itemPopMessEnd    = null;
    private JMenuItem      itemPopMessDel    = null;
    private JMenuItem      itemPopMessRing   = null;
    private JMenuItem      itemPopMessRemove = null;
    private JMenuItem      itemPopMessRemall = null;
    private JMenuItem      itemPopMessBack   = null;
    private JMenuItem      itemPopMessCancel = null;
    private JMenuItem      itemPopMessDiArc  = null;
    private JMenuItem      itemPopMessStroke = null;
    /**
     * File menu entries. Save, Print and Exit take their enabled flags from itemFileSaveUpdateUI,
     * itemFilePrintUpdateUI and itemFileExitUpdateUI; the print-properties entry is never disabled
     * here.
     */
    private JMenuItem      itemFileSave      = null;
    private JMenuItem      itemFilePrnProps  = null;
    private JMenuItem      itemFilePrint     = null;
    private JMenuItem      itemFileExit      = null;
    /**
     * Darstellung menu actions. PrnRect and MarkRect are enabled or disabled by their UpdateUI
     * methods. The map store and load entries sit in the Karten submenu rather than directly in
     * Darstellung.
     */
    private JMenuItem      itemShowPrnRect   = null;
    private JMenuItem      itemShowMarkRect  = null;
    private JMenuItem      itemShowLegend    = null;
    private JMenuItem      itemShowDefault   = null;
    private JMenuItem      itemShowStart     = null;
    private JMenuItem      itemShowMapStore  = null;
    private JMenuItem      itemShowMapLoad   = null;
    /**
     * Scale submenu of Darstellung, which copies the scale popup item by item and is wired to the
     * same handlers, so both places zoom identically.
     */
    private JMenuItem      itemShowScale1    = null;
    private JMenuItem      itemShowScale2    = null;
    private JMenuItem      itemShowScale3    = null;
    private JMenuItem      itemShowScale4    = null;
    private JMenuItem      itemShowScale5    = null;
    private JMenuItem      itemShowScale6    = null;
    private JMenuItem      itemShowScale7    = null;
    private JMenuItem      itemShowScale8    = null;
    /**
     * Zoom submenu of Darstellung, which copies the zoom popup item by item and is wired to the
     * same ActionShowZoom handlers.
     */
    private JMenuItem      itemShowZoom1     = null;
    private JMenuItem      itemShowZoom2     = null;
    private JMenuItem      itemShowZoom3     = null;
    private JMenuItem      itemShowZoom4     = null;
    private JMenuItem      itemShowZoom5     = null;
    private JMenuItem      itemShowZoom6     = null;
    private JMenuItem      itemShowZoom7     = null;
    private JMenuItem      itemShowZoom8     = null;
    /**
     * Area search entries. Every one except itemAreaCrd calls MainFrame.AreaDlg with its own fixed
     * integer code. itemAreaFlst and itemAreaAdr are shown or hidden by CheckVisibleItemsUI rather
     * than being enabled or disabled.
     */
    private JMenuItem      itemAreaCrd       = null;
    private JMenuItem      itemAreaCards25   = null;
    private JMenuItem      itemAreaCards50   = null;
    private JMenuItem      itemAreaCards100  = null;
    private JMenuItem      itemAreaRio       = null;
    private JMenuItem      itemAreaLkr       = null;
    private JMenuItem      itemAreaGmd       = null;
    private JMenuItem      itemAreaOrt       = null;
    private JMenuItem      itemAreaGmk       = null;
    private JMenuItem      itemAreaFlst      = null;
    private JMenuItem      itemAreaAdr       = null;
    /**
     * Option entries. itemOptionChangePwd is enabled only with the Impersonate right, and
     * itemOptionPropNow follows the rights or properties check in itemAllRegisteredPersonUI; the
     * remaining entries stay enabled.
     */
    private JMenuItem      itemOptionColor   = null;
    private JMenuItem      itemOptionClearPins = null;
    private JMenuItem      itemOptionMeasureDpi = null;
    private JMenuItem      itemOptionChangePwd = null;
    private JMenuItem      itemOptionPropNow = null;
    private JMenuItem      itemOptionPropDef = null;
    /**
     * Help entries; no method in this class changes their enabled state.
     */
    private JMenuItem      itemHelpTopics    = null;
    private JMenuItem      itemHelpMapInfo   = null;
    private JMenuItem      itemHelpAbout     = null;
    /**
     * Check boxes whose tick mirrors frame state. Each is set by an UpdateUI method. A click calls
     * a frame method without passing the box state, except itemOptionShowDGM, whose listener hands
     * isSelected on to SetLayerVisibility.
     */
    private JCheckBoxMenuItem itemViewOverview = null;
    private JCheckBoxMenuItem itemViewLayers   = null;
    private JCheckBoxMenuItem itemViewFeatures = null;
    private JCheckBoxMenuItem itemShowSimpleFill = null;
    private JCheckBoxMenuItem itemShowVector     = null;
    private JCheckBoxMenuItem itemShowPins       = null;
    private JCheckBoxMenuItem itemShowMeasure    = null;
    private JCheckBoxMenuItem itemOptionWheelPos = null;
    private JCheckBoxMenuItem itemOptionSaveProp = null;
    private JCheckBoxMenuItem itemOptionShowDGM  = null;
    /**
     * OverviewSubmenu sits hidden inside Darstellung and is handed out by GetOverviewSubmenu.
     * menuLegend sits hidden on the bar and is made visible only when ImportLegends has built it
     * from a parsed XML document.
     */
    private JMenu          OverviewSubmenu     = null;
    private JMenu          menuLegend          = null;
    /**
     * The four popups are built in CreateMenu but are not added to the menu bar. Callers fetch
     * them through the GetPopMenu getters and show them on their own components.
     */
    protected JPopupMenu   PopMenuMess    = null;
    protected JPopupMenu   PopMenuScale   = null;
    protected JPopupMenu   PopMenuSize    = null;
    protected JPopupMenu   PopMenuCoordType = null;
    /**
     * Radio items of the coordinate popup, one per coordinate constant, placed in a ButtonGroup of
     * their own.
     */
    private JRadioButtonMenuItem itemPopGkk12 = null;
    private JRadioButtonMenuItem itemPopGkk09 = null;
    private JRadioButtonMenuItem itemPopGkk15 = null;
    private JRadioButtonMenuItem itemPopUtm09 = null;
    private JRadioButtonMenuItem itemPopUtm15 = null;
    private JRadioButtonMenuItem itemPopDhdn = null;
    private JRadioButtonMenuItem itemPopWgs84 = null;
    /**
     * Radio items of the Koordinatendarstellung option submenu. They use a second ButtonGroup that
     * is independent of the popup group, so agreement between the two groups depends entirely on
     * UpdateCoordTypeMenus.
     */
    private JRadioButtonMenuItem itemOptionGkk12 = null;
    private JRadioButtonMenuItem itemOptionGkk09 = null;
    private JRadioButtonMenuItem itemOptionGkk15 = null;
    private JRadioButtonMenuItem itemOptionUtm09 = null;
    private JRadioButtonMenuItem itemOptionUtm15 = null;
    private JRadioButtonMenuItem itemOptionDhdn = null;
    private JRadioButtonMenuItem itemOptionWgs84 = null;
    
    /**
     * Coordinate type codes exchanged with MainFrame.GetCoordType and MainFrame.SetCoordType. The
     * codes run from 0 to 6, but both menus list Dhdn (6) before Wgs84 (5), so a menu position is
     * not the code. UpdateCoordTypeMenus shows any code outside 1..6 as Gkk12.
     */
    public static final int Gkk12 = 0;
    public static final int Gkk09 = 1;
    public static final int Gkk15 = 2;
    public static final int Utm09 = 3;
    public static final int Utm15 = 4;
    public static final int Wgs84 = 5;
    public static final int Dhdn  = 6;

	//##################################################################
	// public functions
	//##################################################################
    //##################################################################
    // CMainMenu
    //##################################################################
    public CMainMenu(CMainFrame mainFrame)
    {
        // Only stores the frame; no item exists yet. CreateMenu has to run before the getters
        // return menus or the SetEnabled methods can be used.
        MainFrame = mainFrame;
    }
    //##################################################################
    // GetOverviewSubmenu
    //##################################################################
    public JMenu GetOverviewSubmenu()
    {
        // Returns null before CreateMenu. Afterwards it returns the hidden submenu placed in
        // Darstellung, so anything a caller adds to it or makes visible appears in that menu.
        return OverviewSubmenu;
    }
    //##################################################################
    // GetPopMenuMeasure
    //##################################################################
    public JPopupMenu GetPopMenuMeasure()
    {
        // Returns the measuring popup. Its entries are enabled by its own PopupMenuListener each
        // time it is about to appear. Returns null before CreateMenu.
        return PopMenuMess;
    }
    //##################################################################
    // GetPopMenuScale
    //##################################################################
    public JPopupMenu GetPopMenuScale()
    {
        // Returns the scale popup, or null before CreateMenu; its entries have no enabling logic.
        return PopMenuScale;
    }
    //##################################################################
    // GetPopMenuSize
    //##################################################################
    public JPopupMenu GetPopMenuSize()
    {
        // Returns the zoom popup, whose entries call ZoomRegion; null before CreateMenu.
        return PopMenuSize;
    }
    //##################################################################
    // GetPopMenuCoordType
    //##################################################################
    public JPopupMenu GetPopMenuCoordType()
    {
        // Returns the coordinate-type popup, whose radio selection is kept by
        // UpdateCoordTypeMenus; null before CreateMenu.
        return PopMenuCoordType;
    }
    //##################################################################
    // SetEnabledMessEnd
    //##################################################################
    public void SetEnabledMessEnd(boolean enabled)
    {
        // The popup listener never touches this flag, so the value set here holds until the next
        // call.
        itemPopMessEnd.setEnabled(enabled);
    }
    //##################################################################
    // SetEnabledMessRing
    //##################################################################
    public void SetEnabledMessRing(boolean enabled)
    {
        // Like SetEnabledMessEnd, this throws before CreateMenu, and the popup listener leaves the
        // flag alone.
        itemPopMessRing.setEnabled(enabled);
    }
    //##################################################################
    // UpdateCoordTypeMenus
    //##################################################################
    public void UpdateCoordTypeMenus(int CoordinateType)
    {
        // Selects the item for the code in both radio groups, and each ButtonGroup clears its
        // previous choice. Example: 3 (Utm09) selects itemPopUtm09 and itemOptionUtm09. The null
        // checks let it run before a group exists, and the isSelected tests skip the call when the
        // item is already chosen.
        switch(CoordinateType)
        {
            case Gkk09:
                if(itemPopGkk09 != null && !itemPopGkk09.isSelected()) itemPopGkk09.setSelected(true);
                if(itemOptionGkk09 != null && !itemOptionGkk09.isSelected()) itemOptionGkk09.setSelected(true);
                break;
            case Gkk15:
                if(itemPopGkk15 != null && !itemPopGkk15.isSelected()) itemPopGkk15.setSelected(true);
                if(itemOptionGkk15 != null && !itemOptionGkk15.isSelected()) itemOptionGkk15.setSelected(true);
                break;
            case Utm09:
                if(itemPopUtm09 != null && !itemPopUtm09.isSelected()) itemPopUtm09.setSelected(true);
                if(itemOptionUtm09 != null && !itemOptionUtm09.isSelected()) itemOptionUtm09.setSelected(true);
                break;
            case Utm15:
                if(itemPopUtm15 != null && !itemPopUtm15.isSelected()) itemPopUtm15.setSelected(true);
                if(itemOptionUtm15 != null && !itemOptionUtm15.isSelected()) itemOptionUtm15.setSelected(true);
                break;
            case Wgs84:
                if(itemPopWgs84 != null && !itemPopWgs84.isSelected()) itemPopWgs84.setSelected(true);
                if(itemOptionWgs84 != null && !itemOptionWgs84.isSelected()) itemOptionWgs84.setSelected(true);
                break;
            case Dhdn:
                if(itemPopDhdn != null && !itemPopDhdn.isSelected()) itemPopDhdn.setSelected(true);
                if(itemOptionDhdn != null && !itemOptionDhdn.isSelected()) itemOptionDhdn.setSelected(true);
                break;
            // Gkk12 (0) lands here, and so does any unknown value such as 7 or -1, so an invalid
            // code is displayed as Gkk12.
            default:
                if(itemPopGkk12 != null && !itemPopGkk12.isSelected()) itemPopGkk12.setSelected(true);
                if(itemOptionGkk12 != null && !itemOptionGkk12.isSelected()) itemOptionGkk12.setSelected(true);
                break;
        }
    }
    //##################################################################
    // CreateMenu
    //##################################################################
    public void CreateMenu() throws Exception
    {
        // The top-level menus are locals and stay reachable only through the bar once the method
        // ends. itemIcon is reused for every icon, so each item must be created right after its
        // icon is loaded.
        JMenu     menuFile   = null;
        JMenu     menuView   = null;
        JMenu     menuShow   = null;
        JMenu     menuArea   = null;
        JMenu     menuQuery  = null;
        JMenu     menuOption = null;
        JMenu     menuHelp   = null;
        ImageIcon itemIcon   = null;
        
        // One try block covers the whole build. An exception stops construction at that point and
        // is printed, later fields stay null and later menus are never added to the bar, yet the
        // method still returns normally.
        try
        {
            // PopupMenu Measure
            PopMenuMess    = new JPopupMenu("Area");
            // The measuring popup entries are created first so that the popup listener below can
            // refer to their fields.
            itemPopMessCancel = new JMenuItem("Abbruch");
            itemPopMessRing   = new JMenuItem("Polygonzug schließen");
            itemPopMessEnd    = new JMenuItem("Messung abschließen");
            itemPopMessDiArc  = new JMenuItem("Eingabe Abstand und/oder Winkel...");
            itemPopMessDel    = new JMenuItem("Letzten Stützpunkt löschen (-)");
            itemPopMessRemove = new JMenuItem("Ausgewählte Messung löschen");
            itemPopMessRemall = new JMenuItem("Alle Messungen löschen");
            itemPopMessBack   = new JMenuItem("Gelöschte Messung wiederherstellen");
            itemPopMessStroke = new JMenuItem("Strichstärke...");
            // Popup order: close polygon, finish, cancel, then the editing entries, and stroke
            // width last, with separators between the groups.
            PopMenuMess.add(itemPopMessRing);
            PopMenuMess.add(itemPopMessEnd);
            PopMenuMess.add(itemPopMessCancel);
            PopMenuMess.addSeparator();
            PopMenuMess.add(itemPopMessDiArc);
            PopMenuMess.add(itemPopMessDel);
            PopMenuMess.add(itemPopMessRemove);
            PopMenuMess.add(itemPopMessRemall);
            PopMenuMess.add(itemPopMessBack);
            PopMenuMess.addSeparator();
            PopMenuMess.add(itemPopMessStroke);
            // Enabling is recomputed from the measuring state just before the popup shows, so the
            // entries always match the part that is active at that moment.
            PopMenuMess.addPopupMenuListener(new PopupMenuListener()
            {
                // Left empty; the view refresh happens in popupMenuWillBecomeInvisible instead.
                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    
                }
                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {
                    // Gathers the inputs for the rules below: the active part, its point count,
                    // the two GetMessEdition queries (false gives AreaEdit, true gives
                    // AreaEditRef), whether the part has an origin, and whether it is complete.
                    Object  Part            = MainFrame.MainExtension.GetMessActivePart();
                    int     PartPointCount  = MainFrame.MainExtension.GetMessPartPointCount(Part);
                    boolean AreaEdit        = MainFrame.MainExtension.GetMessEdition(false);
                    boolean AreaEditRef     = MainFrame.MainExtension.GetMessEdition(true);
                    boolean AreaOrigin      = MainFrame.GetMessPartOrigin(Part) != null;
                    boolean AreaComplete    = MainFrame.IsMessPartComplete();
                    
                    // Distance and angle input needs an origin, no editing and an incomplete part.
                    // Deleting the last point needs no editing and at least one point. Example:
                    // origin set, not editing, incomplete, 3 points gives DiArc and Del enabled,
                    // Remove and Remall disabled, and Cancel enabled.
                    itemPopMessDiArc.setEnabled((AreaOrigin && !AreaEdit && !AreaComplete)?true:false);
                    itemPopMessDel.setEnabled((!AreaEdit && PartPointCount > 0)?true:false);
                    // The ternary binds last, so the whole OR is its condition. Removal is allowed
                    // for a completed part outside editing, or during editing when
                    // GetMessEdition(true) is false.
                    itemPopMessRemove.setEnabled(
                        (AreaComplete && !AreaEdit) || (AreaEdit && !AreaEditRef)?true:false
                    );
                    // Removing all measurements needs all three: a completed part, editing on, and
                    // GetMessEdition(true) false.
                    itemPopMessRemall.setEnabled(
                        (AreaComplete && AreaEdit && !AreaEditRef)?true:false
                    );
                    // Restoring depends only on whether the frame holds a backup, not on the
                    // active part.
                    itemPopMessBack.setEnabled(MainFrame.HasMessBackup());
                    // Cancel needs only an origin on the active part, whatever its editing or
                    // completion state.
                    itemPopMessCancel.setEnabled((AreaOrigin)?true:false);
                }
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {
                    // Every time the popup hides, whether an entry was chosen or not, the frame is
                    // asked to update its view with argument 1.
                    MainFrame.UpdateView(1);
                }
            });
            // PopupMenu Measure listeners
            itemPopMessCancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.CancelMeasure(); } });
            // This line and its neighbours wire each measuring entry to exactly one frame method
            // with no checks of their own, relying on the enabled flags set above.
            // DelMessPartPoint is always called with false here.
            itemPopMessRing.addActionListener  (new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.CompleteMessPart(); } });
            itemPopMessEnd.addActionListener   (new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.FinalizeMessPart(); } });
            itemPopMessDiArc.addActionListener (new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.InputDistArc(); } });
            itemPopMessDel.addActionListener   (new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.DelMessPartPoint(false); } });
            itemPopMessRemove.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.RemoveAreaPart(); } });
            itemPopMessRemall.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.RemoveAreaParts(); } });
            itemPopMessBack.addActionListener  (new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.RestoreArea(); } });
            itemPopMessStroke.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.ChangeStrokeWidth(); } });
            // PopupMenu Scale
            PopMenuScale = new JPopupMenu("Scale");
            // Each label carries a scale denominator, and the handler passes that same number as a
            // double to ZoomScale; for example, 1:25000 becomes 25000.0. The first entry opens a
            // dialog instead.
            itemPopScale1 = new JMenuItem("Eingabe");
            itemPopScale2 = new JMenuItem("1:1000");
            itemPopScale3 = new JMenuItem("1:5000");
            itemPopScale4 = new JMenuItem("1:10000");
            itemPopScale5 = new JMenuItem("1:25000");
            itemPopScale6 = new JMenuItem("1:50000");
            itemPopScale7 = new JMenuItem("1:100000");
            itemPopScale8 = new JMenuItem("1:500000");
            PopMenuScale.add(itemPopScale1);
            PopMenuScale.add(itemPopScale2);
            PopMenuScale.add(itemPopScale3);
            PopMenuScale.add(itemPopScale4);
            PopMenuScale.add(itemPopScale5);
            PopMenuScale.add(itemPopScale6);
            PopMenuScale.add(itemPopScale7);
            PopMenuScale.add(itemPopScale8);
            // The popup reuses the ActionShowScale handlers, so a change to a handler affects both
            // the popup and the Darstellung submenu.
            itemPopScale1.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale1(e); } });
            itemPopScale2.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale2(e); } });
            itemPopScale3.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale3(e); } });
            itemPopScale4.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale4(e); } });
            itemPopScale5.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale5(e); } });
            itemPopScale6.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale6(e); } });
            itemPopScale7.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale7(e); } });
            itemPopScale8.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale8(e); } });
            // PopupMenu Zoom
            PopMenuSize = new JPopupMenu("Zoom");
            // The labels show the extent, and the leading spaces are only part of the text. The
            // handlers pass fixed metre values; for example, '  5km' leads to ZoomRegion(5000.0).
            itemPopZoom1 = new JMenuItem("200m");
            itemPopZoom2 = new JMenuItem("500m");
            itemPopZoom3 = new JMenuItem("  1km");
            itemPopZoom4 = new JMenuItem("  2km");
            itemPopZoom5 = new JMenuItem("  5km");
            itemPopZoom6 = new JMenuItem("10km");
            itemPopZoom7 = new JMenuItem("20km");
            itemPopZoom8 = new JMenuItem("50km");
            PopMenuSize.add(itemPopZoom1);
            PopMenuSize.add(itemPopZoom2);
            PopMenuSize.add(itemPopZoom3);
            PopMenuSize.add(itemPopZoom4);
            PopMenuSize.add(itemPopZoom5);
            PopMenuSize.add(itemPopZoom6);
            PopMenuSize.add(itemPopZoom7);
            PopMenuSize.add(itemPopZoom8);
            // These are the same ActionShowZoom handlers used by the Darstellung Zoom submenu.
            itemPopZoom1.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom1(e); } });
            itemPopZoom2.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom2(e); } });
            itemPopZoom3.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom3(e); } });
            itemPopZoom4.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom4(e); } });
            itemPopZoom5.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom5(e); } });
            itemPopZoom6.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom6(e); } });
            itemPopZoom7.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom7(e); } });
            itemPopZoom8.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom8(e); } });

            // PopupMenu Coordinate Types
            PopMenuCoordType = new JPopupMenu("Koordinatendarstellung");
            // One radio item per coordinate code, with the label text as the only description of
            // each type.
            itemPopGkk12 = new JRadioButtonMenuItem("Gauss Krüger 12°");
            itemPopGkk09 = new JRadioButtonMenuItem("Gauss Krüger  9°");
            itemPopGkk15 = new JRadioButtonMenuItem("Gauss Krüger 15°");
            itemPopUtm09 = new JRadioButtonMenuItem("Mercator UTM  9°");
            itemPopUtm15 = new JRadioButtonMenuItem("Mercator UTM 15°");
            itemPopDhdn  = new JRadioButtonMenuItem("Länge Breite DHDN");
            itemPopWgs84 = new JRadioButtonMenuItem("Länge Breite WGS84");

            // Popup order is Gkk12, Gkk09, Gkk15, Utm09, Utm15, Dhdn, Wgs84, which differs from
            // the numeric order of the codes.
            PopMenuCoordType.add(itemPopGkk12);
            PopMenuCoordType.add(itemPopGkk09);
            PopMenuCoordType.add(itemPopGkk15);
            PopMenuCoordType.add(itemPopUtm09);
            PopMenuCoordType.add(itemPopUtm15);
            PopMenuCoordType.add(itemPopDhdn);
            PopMenuCoordType.add(itemPopWgs84);

            // This ButtonGroup keeps at most one popup item selected. It has no link to the option
            // group built further down.
            ButtonGroup CoordTypes = new ButtonGroup();
            CoordTypes.add(itemPopGkk12);
            CoordTypes.add(itemPopGkk09);
            CoordTypes.add(itemPopGkk15);
            CoordTypes.add(itemPopUtm09);
            CoordTypes.add(itemPopUtm15);
            CoordTypes.add(itemPopDhdn);
            CoordTypes.add(itemPopWgs84);

            // ChangeListeners fire on every model change, including arming and deselection, so the
            // OnXxx handlers filter on source and isSelected. These are attached before
            // UpdateCoordTypeMenus runs, so the first selection of a popup item already calls
            // SetCoordType with the frame's current type.
            itemPopGkk12.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnGkk12(e); } });
            itemPopGkk09.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnGkk09(e); } });
            itemPopGkk15.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnGkk15(e); } });
            itemPopUtm09.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnUtm09(e); } });
            itemPopUtm15.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnUtm15(e); } });
            itemPopDhdn.addChangeListener (new ChangeListener() { public void stateChanged(ChangeEvent e) { OnDhdn(e);  } });
            itemPopWgs84.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnWgs84(e); } });
            // Menu Datei
            menuFile = new JMenu("Datei");
            // Each top-level menu gets its own mnemonic letter: D here, S for Ansicht, R for
            // Darstellung, then G, O and H.
            menuFile.setMnemonic(KeyEvent.VK_D);
            // Icons are looked up with getResource relative to CMainFrame's class, so every image
            // must sit beside that class for its item to be built.
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_save.gif"));
            itemFileSave = new JMenuItem("Bild abspeichern...", itemIcon);
            menuFile.add(itemFileSave);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_prnset.gif"));
            itemFilePrnProps = new JMenuItem("Druckeinstellungen...", itemIcon);
            menuFile.add(itemFilePrnProps);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_print.gif"));
            itemFilePrint = new JMenuItem("Drucken...", itemIcon);
            menuFile.add(itemFilePrint);
            menuFile.addSeparator();
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_exit.gif"));
            itemFileExit = new JMenuItem("Beenden", itemIcon);
            menuFile.add(itemFileExit);
            // Menu Ansicht
            menuView = new JMenu("Ansicht");
            // Ansicht uses S as its mnemonic because D already belongs to Datei.
            menuView.setMnemonic(KeyEvent.VK_S);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_overview.gif"));
            // The check mark is set from GetOverviewState by itemViewOverviewUpdateUI. A click
            // calls ViewOverview, which does not receive the box state.
            itemViewOverview = new JCheckBoxMenuItem("Übersicht", itemIcon);
            menuView.add(itemViewOverview);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_layers.gif"));
            itemViewLayers = new JCheckBoxMenuItem("Themenauswahl", itemIcon);
            menuView.add(itemViewLayers);
            // View Queries
            menuView.addSeparator();
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_features.gif"));
            // The features box is refreshed only in SetInitialState; CreateMenu's first pass skips
            // it.
            itemViewFeatures = new JCheckBoxMenuItem("Abfrageliste", itemIcon);
            menuView.add(itemViewFeatures);

            // Menu Darstellung
            menuShow = new JMenu("Darstellung");
            menuShow.setMnemonic(KeyEvent.VK_R);
            // The pins and Vermessung labels mean 'hide', so those boxes are ticked when the item
            // is hidden, and their UpdateUI methods invert the visibility flags to match.
            itemShowSimpleFill = new JCheckBoxMenuItem("Einfacher Füllmodus");
            itemShowPins       = new JCheckBoxMenuItem("Pin-Symbole ausblenden");
            itemShowMeasure    = new JCheckBoxMenuItem("Vermessung ausblenden");
            itemShowVector     = new JCheckBoxMenuItem("Vektortransparenz");
            itemShowLegend     = new JMenuItem("Aktuelle Kartenlegende");
            itemShowMarkRect   = new JMenuItem("Markierung entfernen");
            itemShowPrnRect    = new JMenuItem("Druckrahmen finden");
            itemShowDefault    = new JMenuItem("Standardbild laden");
            itemShowStart      = new JMenuItem("Startbild laden");
            // Sichtbarkeitsschalter
            OverviewSubmenu    = new JMenu("Übersicht");
            OverviewSubmenu.setVisible(false);
            // keyboard-only zoom
            JMenu   menuShowScale     = new JMenu("Maßstab");
            itemShowScale1 = new JMenuItem("Eingabe");
            itemShowScale2 = new JMenuItem("1:1000");
            itemShowScale3 = new JMenuItem("1:5000");
            itemShowScale4 = new JMenuItem("1:10000");
            itemShowScale5 = new JMenuItem("1:25000");
            itemShowScale6 = new JMenuItem("1:50000");
            itemShowScale7 = new JMenuItem("1:100000");
            itemShowScale8 = new JMenuItem("1:500000");
            menuShowScale.add(itemShowScale1);
            menuShowScale.add(itemShowScale2);
            menuShowScale.add(itemShowScale3);
            menuShowScale.add(itemShowScale4);
            menuShowScale.add(itemShowScale5);
            menuShowScale.add(itemShowScale6);
            menuShowScale.add(itemShowScale7);
            menuShowScale.add(itemShowScale8);
    
            // Zoom submenu entries, wired further down to the same handlers as the zoom popup.
            JMenu   menuShowZoom      = new JMenu("Zoom");
            itemShowZoom1  = new JMenuItem("200m");
            itemShowZoom2  = new JMenuItem("500m");
            itemShowZoom3  = new JMenuItem("  1km");
            itemShowZoom4  = new JMenuItem("  2km");
            itemShowZoom5  = new JMenuItem("  5km");
            itemShowZoom6  = new JMenuItem("10km");
            itemShowZoom7  = new JMenuItem("20km");
            itemShowZoom8  = new JMenuItem("50km");
            menuShowZoom.add(itemShowZoom1);
            menuShowZoom.add(itemShowZoom2);
            menuShowZoom.add(itemShowZoom3);
            menuShowZoom.add(itemShowZoom4);
            menuShowZoom.add(itemShowZoom5);
            menuShowZoom.add(itemShowZoom6);
            menuShowZoom.add(itemShowZoom7);
            menuShowZoom.add(itemShowZoom8);
    
            // Karten submenu with the two entries that call MapStore and MapLoad on the frame.
            JMenu   menuShowMaps     = new JMenu("Karten");
            itemShowMapStore = new JMenuItem("Aktuelle Karte speichern...");
            itemShowMapLoad  = new JMenuItem("Definierte Karte laden...");
            menuShowMaps.add(itemShowMapStore);
            menuShowMaps.add(itemShowMapLoad);
    
            // Darstellung order: four check boxes, then the actions and the three submenus, with
            // the legend entry after the last separator.
            menuShow.add(itemShowSimpleFill);
            menuShow.add(itemShowPins);
            menuShow.add(itemShowMeasure);
            menuShow.add(itemShowVector);
            menuShow.addSeparator();
            menuShow.add(itemShowMarkRect);
            menuShow.add(itemShowPrnRect);
            menuShow.add(itemShowDefault);
            menuShow.add(itemShowStart);
            menuShow.add(OverviewSubmenu);
            menuShow.add(menuShowScale);
            menuShow.add(menuShowZoom);
            menuShow.add(menuShowMaps);
            menuShow.addSeparator();
            menuShow.add(itemShowLegend);
            // Menu Gebiet suchen
            menuArea = new JMenu("Gebiet suchen");
            // Gebiet suchen uses G as its mnemonic.
            menuArea.setMnemonic(KeyEvent.VK_G);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_dlgarea.gif"));
            // itemIcon still holds the dialog icon when it is given to menuAreaCards, so
            // Koordinate and Kartenblätter share that image before the next line reassigns the
            // variable.
            itemAreaCrd = new JMenuItem("Koordinate...", itemIcon);
            JMenu   menuAreaCards = new JMenu("Kartenblätter");
            menuAreaCards.setIcon(itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_cards25.gif"));
            // The three sheet entries differ only in scale; their AreaDlg codes are 7, 8 and 9 for
            // 25.000, 50.000 and 100.000 respectively.
            itemAreaCards25 = new JMenuItem("Maßstab 1 : 25.000 ...", itemIcon);
            menuAreaCards.add(itemAreaCards25);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_cards50.gif"));
            itemAreaCards50 = new JMenuItem("Maßstab 1 : 50.000 ...", itemIcon);
            menuAreaCards.add(itemAreaCards50);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_cards100.gif"));
            itemAreaCards100 = new JMenuItem("Maßstab 1 : 100.000 ...", itemIcon);
            menuAreaCards.add(itemAreaCards100);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_areario.gif"));
            itemAreaRio = new JMenuItem("Region...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_arealkr.gif"));
            itemAreaLkr = new JMenuItem("Landkreis...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_areagmd.gif"));
            itemAreaGmd = new JMenuItem("Gemeinde...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_areaort.gif"));
            itemAreaOrt = new JMenuItem("Ort...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_areagmk.gif"));
            itemAreaGmk = new JMenuItem("Gemarkung...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_areaflur.gif"));
            itemAreaFlst = new JMenuItem("Flurstück...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_areahaus.gif"));
            itemAreaAdr = new JMenuItem("Adresse...", itemIcon);
            // Set up menu
            menuArea.add(itemAreaCrd);
            menuArea.add(menuAreaCards);
            menuArea.add(itemAreaRio);
            menuArea.add(itemAreaLkr);
            menuArea.add(itemAreaGmd);
            menuArea.add(itemAreaOrt);
            menuArea.add(itemAreaGmk);
            menuArea.add(itemAreaFlst);
            menuArea.add(itemAreaAdr);
            // Menu Optionen
            menuOption = new JMenu("Optionen");
            menuOption.setMnemonic(KeyEvent.VK_O);
            // SubMenu Settings
            JMenu   menuSettings = new JMenu("Einstellungen");
            menuSettings.setIcon(new ImageIcon(CMainFrame.class.getResource("res_settings.gif")));
            itemOptionSaveProp = new JCheckBoxMenuItem("Einstellungen beim Beenden speichern");
            itemOptionPropNow  = new JMenuItem("Einstellungen jetzt speichern");
            itemOptionPropDef  = new JMenuItem("Fenstereinstellungen zurücksetzen");
    
            menuSettings.add(itemOptionSaveProp);
            menuSettings.add(itemOptionPropNow);
            menuSettings.addSeparator();
            menuSettings.add(itemOptionPropDef);
            // SubMenu Coordinate Types
            JMenu   menuCoordType = new JMenu("Koordinatendarstellung");
            menuCoordType.setIcon(new ImageIcon(CMainFrame.class.getResource("res_coord.gif")));
            itemOptionGkk12 = new JRadioButtonMenuItem("Gauss Krüger 12°");
            itemOptionGkk09 = new JRadioButtonMenuItem("Gauss Krüger  9°");
            itemOptionGkk15 = new JRadioButtonMenuItem("Gauss Krüger 15°");
            itemOptionUtm09 = new JRadioButtonMenuItem("Mercator UTM  9°");
            itemOptionUtm15 = new JRadioButtonMenuItem("Mercator UTM 15°");
            itemOptionDhdn  = new JRadioButtonMenuItem("Länge Breite DHDN");
            itemOptionWgs84 = new JRadioButtonMenuItem("Länge Breite WGS84");

            menuCoordType.add(itemOptionGkk12);
            menuCoordType.add(itemOptionGkk09);
            menuCoordType.add(itemOptionGkk15);
            menuCoordType.add(itemOptionUtm09);
            menuCoordType.add(itemOptionUtm15);
            menuCoordType.add(itemOptionDhdn);
            menuCoordType.add(itemOptionWgs84);

            // This second ButtonGroup enforces single selection only among the option items.
            ButtonGroup CoordOpts = new ButtonGroup();
            CoordOpts.add(itemOptionGkk12);
            CoordOpts.add(itemOptionGkk09);
            CoordOpts.add(itemOptionGkk15);
            CoordOpts.add(itemOptionUtm09);
            CoordOpts.add(itemOptionUtm15);
            CoordOpts.add(itemOptionDhdn);
            CoordOpts.add(itemOptionWgs84);

            // Syncs both groups to the frame's current type. The option listeners are attached
            // only after this call, so the option group's initial selection triggers no handler,
            // whereas the popup group's selection does.
            UpdateCoordTypeMenus(MainFrame.GetCoordType());

            // From here on, choosing an option radio reaches the same OnXxx handler as the
            // matching popup radio.
            itemOptionGkk12.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnGkk12(e); } });
            itemOptionGkk09.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnGkk09(e); } });
            itemOptionGkk15.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnGkk15(e); } });
            itemOptionUtm09.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnUtm09(e); } });
            itemOptionUtm15.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnUtm15(e); } });
            itemOptionDhdn.addChangeListener (new ChangeListener() { public void stateChanged(ChangeEvent e) { OnDhdn(e);  } });
            itemOptionWgs84.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) { OnWgs84(e); } });
            // SubMenu mouse wheel zoom settings
            JMenu   menuWheelZoom = new JMenu("Zoomen mit Mausrad (bzw. Geste)");
            menuWheelZoom.setIcon(new ImageIcon(CMainFrame.class.getResource("res_excentzoom.gif")));
            itemOptionWheelPos = new JCheckBoxMenuItem("Auf Mausposition zoomen");
            menuWheelZoom.add(itemOptionWheelPos);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_monitor.gif"));
            itemOptionMeasureDpi = new JMenuItem("Kalibrierung der Maßstabsanzeige...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_color.gif"));
            itemOptionColor = new JMenuItem("Selektionsfarbe einstellen...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_pin_haus.gif"));
            itemOptionClearPins = new JMenuItem("Alle Pin Markierungen entfernen", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_dgm.gif"));
            itemOptionShowDGM = new JCheckBoxMenuItem("Geländemodell zur Höhenangabe", itemIcon);
            // The terrain model box is enabled only when the frame names a height layer, so an
            // empty name greys it out. It is set once here and is not refreshed by
            // SetInitialState.
            itemOptionShowDGM.setEnabled(MainFrame.GetHeightLayer().length() > 0);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_user.gif"));
            itemOptionChangePwd = new JMenuItem("Passwort ändern...", itemIcon);
            // Set up menu
            menuOption.add(menuSettings);
            menuOption.add(menuCoordType);
            menuOption.add(menuWheelZoom);
            menuOption.add(itemOptionMeasureDpi);
            menuOption.add(itemOptionColor);
            menuOption.add(itemOptionClearPins);
            menuOption.add(itemOptionShowDGM);
            menuOption.add(itemOptionChangePwd);
            // Menü Legende
            menuLegend = new JMenu("Legende");
            menuLegend.setVisible(false);
            // Menu Hilfe
            menuHelp = new JMenu("Hilfe");
            menuHelp.setMnemonic(KeyEvent.VK_H);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_about.gif"));
            itemHelpAbout = new JMenuItem("Programm-Info...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_layers.gif"));
            itemHelpMapInfo = new JMenuItem("Daten-Info...", itemIcon);
            itemIcon = new ImageIcon(CMainFrame.class.getResource("res_help.gif"));
            itemHelpTopics = new JMenuItem("Bedienung...", itemIcon);
            menuHelp.add(itemHelpAbout);
            menuHelp.add(itemHelpMapInfo);
            menuHelp.add(itemHelpTopics);
            // Setup menu
            this.add(menuFile);
            this.add(menuView);
            this.add(menuShow);
            this.add(menuArea);
            if(menuQuery != null) this.add(menuQuery);
            this.add(menuOption);
            this.add(menuLegend);
            this.add(menuHelp);
            // Setup initial state UI
            itemFileExitUpdateUI();
            itemFilePrintUpdateUI();
            itemFileSaveUpdateUI();
            itemViewOverviewUpdateUI();
            itemViewLayersUpdateUI();
            itemShowFillUpdateUI();
            itemShowVectorUpdateUI();
            itemShowPinsUpdateUI();
            itemShowMessUpdateUI();
            itemShowPrnRectUpdateUI();
            itemShowMarkRectUpdateUI();
            itemOptSaveSettingsUI();
            itemOptWheelSettingsUI();
            itemAllRegisteredPersonUI();
            // MENU-LISTENERS
            itemFileSave.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionFileSave(e); } });
            itemFilePrnProps.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionFilePrintProperties(e); } });
            itemFilePrint.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionFilePrint(e); } });
            itemFileExit.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionFileExit(e); } });
            itemViewOverview.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionViewOverview(e); } });
            itemViewLayers.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionViewLayers(e); } });
            itemViewFeatures.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionViewFeatures(e); } });
            itemShowSimpleFill.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowSimpleFill(e); } });
            itemShowVector.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowVector(e); } });
            itemShowPins.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowPins(e); } });
            itemShowMeasure.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowArea(e); } });
            itemShowDefault.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowDefault(e); } });
            itemShowStart.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowStart(e); } });
            itemShowLegend.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowLegend(e); } });
            itemShowMapStore.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowMapStore(e); } });    
            itemShowMapLoad.addActionListener (new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowMapLoad(e); } });
            itemShowPrnRect.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowPrnRect(e); } });
            itemShowMarkRect.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowMarkRect(e); } });
            itemShowScale1.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale1(e); } });
            itemShowScale2.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale2(e); } });
            itemShowScale3.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale3(e); } });
            itemShowScale4.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale4(e); } });
            itemShowScale5.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale5(e); } });
            itemShowScale6.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale6(e); } });
            itemShowScale7.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale7(e); } });
            itemShowScale8.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowScale8(e); } });
            itemShowZoom1.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom1(e); } });
            itemShowZoom2.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom2(e); } });
            itemShowZoom3.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom3(e); } });
            itemShowZoom4.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom4(e); } });
            itemShowZoom5.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom5(e); } });
            itemShowZoom6.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom6(e); } });
            itemShowZoom7.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom7(e); } });
            itemShowZoom8.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionShowZoom8(e); } });
            itemAreaCrd.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionAreaCrd(e); } });
            // The sheet and search entries pass fixed codes to AreaDlg: 9, 8, 7 for the sheets,
            // then 6, 4, 1, 2, 5, 3, 10. The codes do not follow menu order, so a new entry needs
            // the code AreaDlg expects, not the next free number.
            itemAreaCards100.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(9); } });
            itemAreaCards50.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(8); } });
            itemAreaCards25.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(7); } });
            itemAreaRio.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(6); } });
            itemAreaLkr.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(4); } });
            itemAreaGmd.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(1); } });
            itemAreaOrt.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(2); } });
            itemAreaGmk.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(5); } });
            itemAreaFlst.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(3); } });
            itemAreaAdr.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.AreaDlg(10); } });
            itemOptionSaveProp.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionOptionSaveProp(e); } });
            itemOptionPropNow.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionOptionPropNow(e); } });
            itemOptionPropDef.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionOptionPropDef(e); } });
            itemOptionWheelPos.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionOptionWheelPos(e); } });
            itemOptionColor.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionOptionColor(e); } });
            // Clearing pins goes straight to MainExtension.RemoveAllPins, with no confirmation and
            // no refresh of the pins box.
            itemOptionClearPins.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainFrame.MainExtension.RemoveAllPins(); } });
            itemOptionMeasureDpi.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionOptionMeasureDpi(e); } });
            itemOptionShowDGM.addActionListener(new ActionListener() {
                // The height layer name is read again at click time. When it is empty, only the
                // box's own tick changes and no layer is touched.
                public void actionPerformed(ActionEvent e)
                {   // DGM layer found?
                    String HeightLayer = MainFrame.GetHeightLayer();
                    if(HeightLayer.length() > 0)
                        MainFrame.SetLayerVisibility(HeightLayer,itemOptionShowDGM.isSelected());
                }
            });
            // Password, about, help and data-info entries are wired to their handlers last.
            itemOptionChangePwd.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionOptionChangePwd(e); } });
            itemHelpAbout.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionHelpAbout(e); } });
            itemHelpTopics.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionHelpTopics(e); } });
            itemHelpMapInfo.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { ActionHelpDatainfo(e); } });
            // Runs only after every menu is on the bar, so it receives the complete bar. Legend
            // items that SetInitialState adds later come after this call.
            MainFrame.GetUIScaler().ScaleMenu(this);
        }
        catch(Exception ex)
        {
            // Any failure during the build ends up here and is only printed, so callers cannot
            // tell from the return whether the menus were built.
            ex.printStackTrace();
        }
    }
    //##################################################################
    // SetInitialState
    //##################################################################
    public void SetInitialState()
    {   // Import Legends nodes
        // Everything runs in a single try block. If ImportLegends throws, CheckVisibleItemsUI and
        // every refresh below are skipped and the exception is only printed. A null stream from
        // UrlStream does not throw; it only prints a message.
        try
        {
            ImportLegends();
            // Check available items.
            CheckVisibleItemsUI();
            // Compared with CreateMenu's first pass, this adds the features box and leaves out the
            // Exit, Print, Save and rectangle refreshes.
            itemViewOverviewUpdateUI();
            itemViewLayersUpdateUI();
            itemViewFeaturesUpdateUI();
            itemShowFillUpdateUI();
            itemShowVectorUpdateUI();
            itemShowPinsUpdateUI();
            itemShowMessUpdateUI();
            itemOptSaveSettingsUI();
            itemOptWheelSettingsUI();
            itemAllRegisteredPersonUI();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // Import Legends from XML file !!
    //##################################################################
    private void ImportLegends()
    throws Exception
    {
        // legends.xml is kept when the property is missing or empty, when the group check does not
        // select the group's file, or when that file name is empty.
        String Name      = "";
        String Legends   = "legends.xml";
        String Prop      = MainFrame.GetDefaultProp("Legends");
        // retrieve valid legends definition file
        if(Prop != null && Prop.length() > 0)
        {
            // The property format is 'Group/File'. idx > 0 requires the slash to come after the
            // first character. A leading slash, or no slash at all, takes the else branch, and the
            // whole trimmed value becomes the file name. Example: 'Admins / adm.xml' gives Name
            // 'Admins' and File 'adm.xml'.
            int    idx = Prop.indexOf('/');
            if(idx > 0)
            {
                Name          = Prop.substring(0,idx).trim();
                String   File =Prop.substring(idx+1).trim();
                // try to check for a specific definition
                CStringBox   Group        = new CStringBox(Name);
                boolean      Show4Group   = MainFrame.CheckForGroup(Group);
                // The group's file is used when CheckUserGroup and CheckForGroup agree, whether
                // both are true or both are false. Example: user in the group but Show4Group false
                // keeps legends.xml.
                if(MainFrame.CheckUserGroup(Group.Text))
                {   // should/could the group drop out during logon ??
                    if(Show4Group && File.length() > 0)
                        Legends = File;
                }
                else
                {   // should this group be excluded !?
                    if(!Show4Group && File.length() > 0)
                        Legends = File;
                }
            }
            else
            {   // retrieve single occurence !!
                // Without a usable group prefix the property value names the file directly; for
                // example, ' my.xml ' becomes 'my.xml'.
                Legends = Prop.trim();
            }
        }
        // Debug?
        if(MainFrame.IsDiagMode()) System.out.println("Verwendet wird Legendendatei '"+Legends+"'.");
        // The legends name is appended to GetCodeBase() as is, with no separator added, so the
        // file is looked up relative to that base.
        InputStream XmlStream;
        // Import legends definition file (XML)
        if((XmlStream = MainFrame.UrlStream(MainFrame.GetCodeBase()+Legends,false)) == null)
        {   // no legends definition found.
            // A missing file only prints a message. menuLegend stays hidden and the method returns
            // without an exception.
            System.out.println("Keine Menübeschreibung für Legenden ("+Legends+") gefunden.");
        }
        else
        {   // scan XML build menus
            // The stream is closed once parsing ends, whether it succeeds or not. A null document leaves the menu hidden;
            // exceptions go up to SetInitialState, which prints them.
            Document Doc;
            try { Doc = MainFrame.Xml2Dom(XmlStream); }
            finally { XmlStream.close(); }
            // A null document also leaves the legend menu hidden; only a parsed document is turned
            // into menu items.
            if(Doc != null)
            {
                // BuildSubMenu fills menuLegend from the DOM before it is made visible, so the
                // menu never shows empty.
                MainFrame.BuildSubMenu(Doc,menuLegend);
                menuLegend.setVisible(true);
                // debug?
                if(MainFrame.IsDiagMode()) System.out.println("LegendenMenü '"+Legends+"' aktiviert.");
            }
        }
    }
    //##################################################################
    // CheckVisibleItemsUI
    //##################################################################
    public void CheckVisibleItemsUI()
    {   // visibility of "Flurstueck" or "DFK" item
        try
        {
            // Parcel search is visible if either the Dfk or the Flst search is enabled, while
            // address search follows its own flag. Only visibility changes, so hidden items keep
            // their listeners.
            itemAreaFlst.setVisible(MainFrame.IsDfkSearchEnabled() || MainFrame.IsFlstSearchEnabled());
            itemAreaAdr.setVisible(MainFrame.IsAdrSearchEnabled());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemFileExitUpdateUI
    //##################################################################
    public void itemFileExitUpdateUI()
    {
        try
        {   // update item state
            // Exit is greyed out while GetBrowserFrameState reports true. It changes only when
            // this method is called again.
            itemFileExit.setEnabled((!MainFrame.MainExtension.GetBrowserFrameState()));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemFilePrintUpdateUI
    //##################################################################
    public void itemFilePrintUpdateUI()
    {
        try
        {   // update item state
            // Print is greyed out while IsPrintSpooling is true. The flag is not updated
            // automatically; it changes only when this method runs again.
            itemFilePrint.setEnabled((!MainFrame.MainExtension.IsPrintSpooling()));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemFileSaveUpdateUI
    //##################################################################
    public void itemFileSaveUpdateUI()
    {
        try
        {   // update item state
            // Saving the image is disabled while IsMapUpdating is true. The flag is set here at
            // build time and again only when this method is called.
            itemFileSave.setEnabled((!MainFrame.IsMapUpdating()));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemViewOverviewUpdateUI
    //##################################################################
    public void itemViewOverviewUpdateUI()
    {
        try
        {   // update item state
            // The tick follows GetOverviewState; clicking the box calls ViewOverview, which does
            // not update the tick itself.
            itemViewOverview.setSelected(MainFrame.GetOverviewState());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemViewLayersUpdateUI
    //##################################################################
    public void itemViewLayersUpdateUI()
    {
        try
        {   // update item state
            // The tick and the frame button named by the fixed identifier string both take the
            // same GetLayersState value, so the two always agree after this call.
            itemViewLayers.setSelected(MainFrame.GetLayersState());
            MainFrame.SetButtonUIState("7493c6e4-f824-4e16-a063-139717874cc3",MainFrame.GetLayersState());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemViewFeaturesUpdateUI
    //##################################################################
    public void itemViewFeaturesUpdateUI()
    {
        try
        {   // update item state
            // Same pairing as for layers: the box and the frame button with this identifier both
            // follow GetFeaturesState.
            itemViewFeatures.setSelected(MainFrame.GetFeaturesState());
            MainFrame.SetButtonUIState("75070ffa-93f3-4d18-b724-039b76f07ee5",MainFrame.GetFeaturesState());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemShowFillUpdateUI
    //##################################################################
    public void itemShowFillUpdateUI()
    {
        try
        {   // update item state
            // Ticked when MainExtension reports simple fill mode.
            itemShowSimpleFill.setSelected(MainFrame.MainExtension.IsFillModeSimple());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemShowVectorUpdateUI
    //##################################################################
    public void itemShowVectorUpdateUI()
    {
        try
        {   // update item state
            // Ticked when MainExtension reports semi-transparency on, matching the
            // Vektortransparenz label.
            itemShowVector.setSelected(MainFrame.MainExtension.GetSemiTransparency());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemShowPinsUpdateUI
    //##################################################################
    public void itemShowPinsUpdateUI()
    {
        try
        {   // update item state
            // Inverted because the label reads 'Pin-Symbole ausblenden': the box is ticked when
            // GetPinsVisibility is false.
            itemShowPins.setSelected(!MainFrame.MainExtension.GetPinsVisibility());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemShowMessUpdateUI
    //##################################################################
    public void itemShowMessUpdateUI()
    {
        try
        {   // update item state
            // Inverted for the same reason: ticked when GetMessVisibility is false, that is, when
            // measurements are hidden.
            itemShowMeasure.setSelected(!MainFrame.GetMessVisibility());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemShowPrnRectUpdateUI
    //##################################################################
    public void itemShowPrnRectUpdateUI()
    {
        try
        {   // update item state
            // Finding the print frame is possible only while MainExtension.GetPrintFrame is true.
            itemShowPrnRect.setEnabled(MainFrame.MainExtension.GetPrintFrame());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemShowMarkRectUpdateUI
    //##################################################################
    public void itemShowMarkRectUpdateUI()
    {
        try
        {   // update item state
            // Removing the marking is enabled only while the frame has a mark rectangle.
            itemShowMarkRect.setEnabled(MainFrame.HasMarkRect());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemOptSaveSettingsUI
    //##################################################################
    public void itemOptSaveSettingsUI()
    {
        try
        {   // update item state
            // Reads the OptionSettings field of MainExtension directly rather than calling a
            // getter.
            itemOptionSaveProp.setSelected(MainFrame.MainExtension.OptionSettings);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemOptWheelSettingsUI
    //##################################################################
    public void itemOptWheelSettingsUI()
    {
        try
        {   // update item state
            // Reads MainExtension.MousePosZoom directly for the wheel-zoom tick.
            itemOptionWheelPos.setSelected(MainFrame.MainExtension.MousePosZoom);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemOptShowDGM
    //##################################################################
    public void itemOptShowDGM(boolean Selected)
    {
        try
        {   // update item state
            // Sets only the tick. setSelected fires no ActionListener, so this cannot loop back
            // into SetLayerVisibility.
            itemOptionShowDGM.setSelected(Selected);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // itemAllRegisteredPersonUI
    //##################################################################
    public void itemAllRegisteredPersonUI()
    {
        try
        {   // update item state
            // Changing the password needs the Impersonate right, and saving settings needs that
            // right or stored user properties. Example: no right but stored properties leaves the
            // password entry disabled and both save entries enabled. The non-short-circuit | only
            // combines two values that are already computed.
            boolean hasProps = MainFrame.HasUserProps();
            boolean hasRight = MainFrame.CheckUserRight(CMainFrame.Impersonate);
            itemOptionChangePwd.setEnabled(hasRight);
            itemOptionSaveProp.setEnabled((hasRight|hasProps));
            itemOptionPropNow.setEnabled((hasRight|hasProps));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //##################################################################
    // OnGkk12
    //##################################################################
    void OnGkk12(ChangeEvent e)
    {
        // Both radio groups share this handler. The source test picks which item fired, and
        // isSelected drops deselection and arming events, so only a selected Gkk12 item reaches
        // SetCoordType(Gkk12).
        if(e.getSource() == itemPopGkk12 && itemPopGkk12.isSelected())
            MainFrame.SetCoordType(Gkk12);
        if(e.getSource() == itemOptionGkk12 && itemOptionGkk12.isSelected())
            MainFrame.SetCoordType(Gkk12);
    }
    //##################################################################
    // OnGkk09
    //##################################################################
    void OnGkk09(ChangeEvent e)
    {
        // Code 1 (Gkk09); same filtering as OnGkk12.
        if(e.getSource() == itemPopGkk09 && itemPopGkk09.isSelected())
            MainFrame.SetCoordType(Gkk09);
        if(e.getSource() == itemOptionGkk09 && itemOptionGkk09.isSelected())
            MainFrame.SetCoordType(Gkk09);
    }
    //##################################################################
    // OnGkk15
    //##################################################################
    void OnGkk15(ChangeEvent e)
    {
        // Code 2 (Gkk15), reached from either group.
        if(e.getSource() == itemPopGkk15 && itemPopGkk15.isSelected())
            MainFrame.SetCoordType(Gkk15);
        if(e.getSource() == itemOptionGkk15 && itemOptionGkk15.isSelected())
            MainFrame.SetCoordType(Gkk15);
    }
    //##################################################################
    // OnUtm09
    //##################################################################
    void OnUtm09(ChangeEvent e)
    {
        // Code 3 (Utm09).
        if(e.getSource() == itemPopUtm09 && itemPopUtm09.isSelected())
            MainFrame.SetCoordType(Utm09);
        if(e.getSource() == itemOptionUtm09 && itemOptionUtm09.isSelected())
            MainFrame.SetCoordType(Utm09);
    }
    //##################################################################
    // OnUtm15
    //##################################################################
    void OnUtm15(ChangeEvent e)
    {
        // Code 4 (Utm15).
        if(e.getSource() == itemPopUtm15 && itemPopUtm15.isSelected())
            MainFrame.SetCoordType(Utm15);
        if(e.getSource() == itemOptionUtm15 && itemOptionUtm15.isSelected())
            MainFrame.SetCoordType(Utm15);
    }
    //##################################################################
    // OnDhdn
    //##################################################################
    void OnDhdn(ChangeEvent e)
    {
        // Code 6 (Dhdn), even though Dhdn is listed before Wgs84 in both menus.
        if(e.getSource() == itemPopDhdn && itemPopDhdn.isSelected())
            MainFrame.SetCoordType(Dhdn);
        if(e.getSource() == itemOptionDhdn && itemOptionDhdn.isSelected())
            MainFrame.SetCoordType(Dhdn);
    }
    //##################################################################
    // OnWgs84
    //##################################################################
    void OnWgs84(ChangeEvent e)
    {
        // Code 5 (Wgs84).
        if(e.getSource() == itemPopWgs84 && itemPopWgs84.isSelected())
            MainFrame.SetCoordType(Wgs84);
        if(e.getSource() == itemOptionWgs84 && itemOptionWgs84.isSelected())
            MainFrame.SetCoordType(Wgs84);
    }
    //##################################################################
    // ActionFileSave
    //##################################################################
    public void ActionFileSave(ActionEvent e)
    {
        // Saving is delegated entirely to the frame; the enabled flag from itemFileSaveUpdateUI is
        // the only guard.
        MainFrame.SaveImage();
    }
    //##################################################################
    // ActionFilePrintProperties
    //##################################################################
    public void ActionFilePrintProperties(ActionEvent e)
    {
        // Opens the frame's print settings. The entry is never disabled here.
        MainFrame.PrintProperties();
    }
    //##################################################################
    // ActionFilePrint
    //##################################################################
    public void ActionFilePrint(ActionEvent e)
    {
        // Printing goes through MainExtension. The entry is disabled only while IsPrintSpooling
        // was true at the last refresh.
        MainFrame.MainExtension.Print();
    }
    //##################################################################
    // ActionFileExit
    //##################################################################
    public void ActionFileExit(ActionEvent e)
    {
        // Exit only disposes the frame; anything further depends on the frame's own dispose
        // handling.
        MainFrame.dispose();
    }
    //##################################################################
    // ActionViewOverview
    //##################################################################
    public void ActionViewOverview(ActionEvent e)
    {
        // Delegates the overview toggle to the frame. The tick is refreshed by
        // itemViewOverviewUpdateUI, not here.
        MainFrame.ViewOverview();
    }
    //##################################################################
    // ActionViewLayers
    //##################################################################
    public void ActionViewLayers(ActionEvent e)
    {
        // Delegates the layer panel toggle to the frame. The tick and the toolbar state come back
        // through itemViewLayersUpdateUI.
        MainFrame.ViewLayers();
    }
    //##################################################################
    // ActionViewFeatures
    //##################################################################
    public void ActionViewFeatures(ActionEvent e)
    {
        // Switches the feature list in the frame; the tick follows through
        // itemViewFeaturesUpdateUI.
        MainFrame.SwitchFeatures();
    }
    //##################################################################
    // ActionShowSimpleFill
    //##################################################################
    public void ActionShowSimpleFill(ActionEvent e)
    {
        // Fill mode is changed in MainExtension without passing the box state.
        MainFrame.MainExtension.ChangeSimpleFill();
    }
    //##################################################################
    // ActionShowVector
    //##################################################################
    public void ActionShowVector(ActionEvent e)
    {
        // Transparency is changed in MainExtension without passing the box state.
        MainFrame.MainExtension.ChangeSemiTrans();
    }
    //##################################################################
    // ActionShowPins
    //##################################################################
    public void ActionShowPins(ActionEvent e)
    {
        // The frame changes pin visibility, and the inverted tick is set by itemShowPinsUpdateUI.
        MainFrame.ChangePinsVisible();
    }
    //##################################################################
    // ActionShowArea
    //##################################################################
    public void ActionShowArea(ActionEvent e)
    {
        // Toggles by negating the current visibility rather than reading the box, so the box and
        // the visibility stay in step only if they agreed before the click.
        MainFrame.SetMessVisibility(!MainFrame.GetMessVisibility());
    }
    //##################################################################
    // ActionShowPrnRect
    //##################################################################
    public void ActionShowPrnRect(ActionEvent e)
    {
        // Enabled only while a print frame exists, according to itemShowPrnRectUpdateUI.
        MainFrame.ZoomPrintRect();
    }
    //##################################################################
    // ActionShowMarkRect
    //##################################################################
    public void ActionShowMarkRect(ActionEvent e)
    {
        // Enabled only while a mark rectangle exists, according to itemShowMarkRectUpdateUI.
        MainFrame.ResetMarkRect();
    }
    //##################################################################
    // ActionShowLegend
    //##################################################################
    public void ActionShowLegend(ActionEvent e)
    {
        // Shows the current map legend through the frame; this is separate from the XML-built
        // Legende menu.
        MainFrame.ShowLegend();
    }
    //##################################################################
    // ActionShowDefault
    //##################################################################
    public void ActionShowDefault(ActionEvent e)
    {
        // Loads the default image through the frame.
        MainFrame.ZoomDefault();
    }
    //##################################################################
    // ActionShowStart
    //##################################################################
    public void ActionShowStart(ActionEvent e)
    {
        // Loads the start image through the frame.
        MainFrame.ZoomStart();
    }
    //##################################################################
    // ActionShowMapStore
    //##################################################################
    public void ActionShowMapStore(ActionEvent e)
    {
        // Stores the current map definition through the frame.
        MainFrame.MapStore();
    }
    //##################################################################
    // ActionShowMapLoad
    //##################################################################
    public void ActionShowMapLoad(ActionEvent e)
    {
        // Loads a stored map definition through the frame.
        MainFrame.MapLoad();
    }
    //##################################################################
    // ActionShowScale1
    //##################################################################
    public void ActionShowScale1(ActionEvent e)
    {
        // Opens a dialog, titled as shown, where the user types a scale of their own. It is shared
        // by the popup and the submenu.
        CDlgScale DlgScale = new CDlgScale(MainFrame,"Selbstdefinerter Maßstab");
        DlgScale.setVisible(true);
    }
    //##################################################################
    // ActionShowScale2
    //##################################################################
    public void ActionShowScale2(ActionEvent e)
    {
        // 1:1000 leads to ZoomScale(1000.0); the denominator is passed unchanged.
        MainFrame.ZoomScale(1000.0);
    }
    //##################################################################
    // ActionShowScale3
    //##################################################################
    public void ActionShowScale3(ActionEvent e)
    {
        // 1:5000 becomes 5000.0.
        MainFrame.ZoomScale(5000.0);
    }
    //##################################################################
    // ActionShowScale4
    //##################################################################
    public void ActionShowScale4(ActionEvent e)
    {
        // 1:10000 becomes 10000.0.
        MainFrame.ZoomScale(10000.0);
    }
    //##################################################################
    // ActionShowScale5
    //##################################################################
    public void ActionShowScale5(ActionEvent e)
    {
        // 1:25000 becomes 25000.0.
        MainFrame.ZoomScale(25000.0);
    }
    //##################################################################
    // ActionShowScale6
    //##################################################################
    public void ActionShowScale6(ActionEvent e)
    {
        // 1:50000 becomes 50000.0.
        MainFrame.ZoomScale(50000.0);
    }
    //##################################################################
    // ActionShowScale7
    //##################################################################
    public void ActionShowScale7(ActionEvent e)
    {
        // 1:100000 becomes 100000.0.
        MainFrame.ZoomScale(100000.0);
    }
    //##################################################################
    // ActionShowScale8
    //##################################################################
    public void ActionShowScale8(ActionEvent e)
    {
        // 1:500000 becomes 500000.0, the largest fixed scale offered.
        MainFrame.ZoomScale(500000.0);
    }
    //##################################################################
    // ActionShowZoom1
    //##################################################################
    public void ActionShowZoom1(ActionEvent e)
    {
        // '200m' becomes ZoomRegion(200.0), the smallest extent offered.
        MainFrame.ZoomRegion(200.0);
    }
    //##################################################################
    // ActionShowZoom2
    //##################################################################
    public void ActionShowZoom2(ActionEvent e)
    {
        // '500m' becomes 500.0.
        MainFrame.ZoomRegion(500.0);
    }
    //##################################################################
    // ActionShowZoom3
    //##################################################################
    public void ActionShowZoom3(ActionEvent e)
    {
        // '  1km' becomes 1000.0, converted to metres.
        MainFrame.ZoomRegion(1000.0);
    }
    //##################################################################
    // ActionShowZoom4
    //##################################################################
    public void ActionShowZoom4(ActionEvent e)
    {
        // '  2km' becomes 2000.0.
        MainFrame.ZoomRegion(2000.0);
    }
    //##################################################################
    // ActionShowZoom5
    //##################################################################
    public void ActionShowZoom5(ActionEvent e)
    {
        // '  5km' becomes 5000.0.
        MainFrame.ZoomRegion(5000.0);
    }
    //##################################################################
    // ActionShowZoom6
    //##################################################################
    public void ActionShowZoom6(ActionEvent e)
    {
        // '10km' becomes 10000.0.
        MainFrame.ZoomRegion(10000.0);
    }
    //##################################################################
    // ActionShowZoom7
    //##################################################################
    public void ActionShowZoom7(ActionEvent e)
    {
        // '20km' becomes 20000.0.
        MainFrame.ZoomRegion(20000.0);
    }
    //##################################################################
    // ActionShowZoom8
    //##################################################################
    public void ActionShowZoom8(ActionEvent e)
    {
        // '50km' becomes 50000.0, the largest extent offered.
        MainFrame.ZoomRegion(50000.0);
    }
    //##################################################################
    // ActionAreaCrd
    //##################################################################
    public void ActionAreaCrd(ActionEvent e)
    {
        // The coordinate search uses its own frame method rather than an AreaDlg code.
        MainFrame.AreaCoordinate();
    }
    //##################################################################
    // ActionOptionSaveProp
    //##################################################################
    public void ActionOptionSaveProp(ActionEvent e)
    {
        // Changes the save-on-exit setting in the frame; the tick is refreshed by
        // itemOptSaveSettingsUI.
        MainFrame.ChangeSaveSettings();
    }
    //##################################################################
    // ActionOptionPropNow
    //##################################################################
    public void ActionOptionPropNow(ActionEvent e)
    {
        // Saves at once, passing true to SaveSettings.
        MainFrame.SaveSettings(true);
    }
    //##################################################################
    // ActionOptionPropDef
    //##################################################################
    public void ActionOptionPropDef(ActionEvent e)
    {
        // Resets the window settings through RestoreControls; the entry is never disabled.
        MainFrame.RestoreControls();
    }
    //##################################################################
    // ActionOptionWheelPos
    //##################################################################
    public void ActionOptionWheelPos(ActionEvent e)
    {
        // Changes the wheel-zoom setting in the frame; the tick follows MousePosZoom through
        // itemOptWheelSettingsUI.
        MainFrame.ChangeWheelSettings();
    }
    //##################################################################
    // ActionOptionColor
    //##################################################################
    public void ActionOptionColor(ActionEvent e)
    {
        // Selection colour is chosen through MainExtension.
        MainFrame.MainExtension.SetSelectionColor();
    }
    //##################################################################
    // ActionOptionMeasureDpi
    //##################################################################
    public void ActionOptionMeasureDpi(ActionEvent e)
    {
        // Starts the calibration of the scale display in the frame.
        MainFrame.MeasureDpi();
    }
    //##################################################################
    // ActionOptionChangePwd
    //##################################################################
    public void ActionOptionChangePwd(ActionEvent e)
    {
        // The right is checked again at click time, so the dialog never opens without Impersonate,
        // whatever the enabled flag says.
        if(MainFrame.CheckUserRight(CMainFrame.Impersonate))
        {
            // The dialog title includes the name returned by GetUsername.
            CDlgChangePwd DlgChangePwd = new CDlgChangePwd(MainFrame,"Passwort für "+MainFrame.GetUsername()+" ändern");
            DlgChangePwd.setVisible(true);
            // CrashStatus is read as soon as setVisible returns. When it is set, an error line is
            // printed, the toolkit beeps and the whole frame is disposed.
            if(DlgChangePwd.CrashStatus)
            {   // crash status after dialog
                System.err.println("Crash Status after DlgChangePwd");
                Toolkit.getDefaultToolkit().beep();
                MainFrame.dispose();
            }
        }
    }
    //##################################################################
    // ActionHelpAbout
    //##################################################################
    public void ActionHelpAbout(ActionEvent e)
    {
        // Shows the program information dialog, which gets the frame as its owner.
        CDlgAbout DlgAbout = new CDlgAbout(MainFrame);
        DlgAbout.setVisible(true);
    }
    //##################################################################
    // ActionHelpTopics
    //##################################################################
    public void ActionHelpTopics(ActionEvent e)
    {
        // Opens the operating help through the frame.
        MainFrame.ShowHelp();
    }
    //##################################################################
    // ActionHelpDatainfo
    //##################################################################
    public void ActionHelpDatainfo(ActionEvent e)
    {
        // The text is collected in a buffer so that a failed connection and an empty file both
        // leave it empty.
        StringBuffer   Buffer = new StringBuffer();
        BufferedReader Reader;
        // DataInfo.txt is looked up next to the code base. A null reader skips reading altogether.
        if((Reader = MainFrame.BuildConnection(MainFrame.GetCodeBase()+"DataInfo.txt")) != null)
        {
            try
            {
                // Each line is re-terminated with '\n' because readLine strips line ends; lines
                // 'A' and 'B' give 'A\nB\n'.
                String Line;
                while((Line = Reader.readLine()) != null) Buffer.append(Line+'\n');
            }
            catch(Throwable ex)
            {
                // An error in mid-read keeps the lines already appended and is only printed. The
                // finally block still closes the reader.
                ex.printStackTrace();
            }
            finally
            {
                try { Reader.close(); } catch(Exception ex) { ex.printStackTrace(); }
            }
        }
        // An empty buffer, from a missing or empty file, is replaced by the fallback text, so the
        // message box never shows blank.
        String Info = Buffer.toString();
        if(Info.length() < 1) Info = "Keine Daten-Info vorhanden.";
        // finally show information
        MainFrame.MessageBox(Info);
    }
};
