/*
 * A modal dialog identifies one land parcel by Land, Gemarkung, Flur, Zähler and Nenner, and then
 * resolves that parcel to coordinates through one of two selectable query sources. The constructor
 * copies the static MemState into the working ActState and builds the controls. A background
 * thread reads the Landkreis/Gemeinde/Gemarkung hierarchy into a tree, and TreeSync then selects
 * the node matching the current state. Tree clicks, the chooser buttons and the Gemarkung text
 * field all update ActState. OK or a list pick runs the selected ASourceType, which fills in
 * Zähler, Nenner, bounding box and label position. Only a successful Close(true) copies ActState
 * back into MemState, so the values survive to the next dialog and to SingleQuery().
 */
package ValdeTo;

import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CDlgQueryDfk extends JDialog
                          implements Runnable,
                                     TreeSelectionListener
 {

    // extension for dialog functions
    protected CDialogExtender DlgExt = null;

    //-----------------------------------------------------------------------------------------------------------

    /** 
     * The names of the Land - location in the German DFK.
     * Note that they are labeled starting with '1' not 0!
     */
    protected static Hashtable Laender = new Hashtable();
    
    //-----------------------------------------------------------------------------------------------------------

    /**
     * Gemarkung code -> (Gemeinde code -> Gemarkung tree node)
     */
    protected Hashtable GmkTable = null;

    // main panel
    protected JPanel MainPanel = null;

    // panel for 'Ort'
    protected JPanel PlacePanel = null;

    // panel for 'Flurstuecks - Bezeichnung'
    protected JPanel NamePanel = null;

    // tab panel with selectable panels
    protected JTabbedPane PlacePane = null;
    /**
     * Second tab pane, holding only the parcel identifier row; like PlacePane it is not focusable,
     * so tabbing moves between the fields and buttons.
     */
    protected JTabbedPane NamePane = null;

    // scroll container for Gemeinde/Gemarkung-Tree
    private JScrollPane TreeScroll = null;

    // tree for Gemeinde/Gemarkung-Selection
    private JTree GmkTree = null;    

    // labels for Gemeinde/Gemarkung selection
    private JLabel lblGmd = null;
    private JLabel lblGmk = null;

    // labels for 'Flurstuecks - Bezeichnung'
    private JLabel lblLand = null;
    private JLabel lblSlash1 = null;
    private JLabel lblGemark = null;
    private JLabel lblSlash2 = null;
    private JLabel lblFlur = null;
    private JLabel lblSlash3 = null;
    private JLabel lblZaehl = null;
    private JLabel lblSlash4 = null;
    private JLabel lblNenn = null;

    // fields for Gemeinde/Gemarkung-Fields
    private JLabel txtGmd = null;
    private JLabel txtGmk = null;

    // fields for 'Flurstuecks - Bezeichnung'
    private JTextField txtLand = null;
    private JTextField txtGemark = null;
    private JTextField txtFlur = null;
    private JTextField txtZaehl = null;
    private JTextField txtNenn = null;

    // buttons for Gemeinde/Gemarkung-Selection
    private JButton selGmd = null;
    private JButton selGmk = null;
    private JButton selFlst = null;

    // buttons OK and Cancel
    private JButton btnOK = null;
    private JButton btnCancel = null;
    private JComboBox cmbSources = null;

    // dispatcher for the hot keys, removed again when the dialog closes
    private KeyEventDispatcher KeyDispatcher = null;

    /**
     * A numeric code paired with its display name; a Code of -1 or 0 means nothing has been
     * chosen, since every check in the dialog tests Code > 0.
     */
    protected class CCodeItem {
        protected String Text = "";
        protected int Code = -1;
    }

    /**
     * All data describing one parcel query and its result. Nenn -1 means no Nenner was entered and
     * Flur 0 means no Flur was given. The GeoPt and GeoPos values stay 0.0 until a source's
     * ParseItem fills them.
     */
    protected class CMemState {
        /**
         * Gemeinde of the parcel, kept so that a Gemarkung shared by several Gemeinden can be
         * resolved to the right tree node.
         */
        protected CCodeItem Gemein = new CCodeItem();
        protected CCodeItem Gemark = new CCodeItem();
        /**
         * Holds the toString() text of the chosen source ("Online" or "lokale DB"); jbInit
         * compares it against the combo items to restore the previous choice.
         */
        protected String DfkSource = null;
        /**
         * Land code; 0 is replaced by Bay in jbInit before the tree is built.
         */
        protected int Land = 0;
        protected int Flur = 0;
        protected int Zaehl = 0;
        /**
         * -1 keeps "no Nenner" apart from an explicit Nenner 0, which CFlurZoom does filter on.
         */
        protected int Nenn = -1;
        /**
         * Bounding box corners of the parcel, taken from the query result.
         */
        protected double GeoPt1X = 0.0;
        protected double GeoPt1Y = 0.0;
        protected double GeoPt2X = 0.0;
        protected double GeoPt2Y = 0.0;
        /**
         * Label position of the parcel, also taken from the query result.
         */
        protected double GeoPosX = 0.0;
        protected double GeoPosY = 0.0;

        /**
         * Builds the slash separated identifier used by CFlurZoom.SingleQuery. A Flur of 0 gives
         * an empty part and a Nenn below 0 gives "0". Example: Land 9, Gemarkung 1234, Flur 0,
         * Zähler 56, Nenn -1 gives "9/1234//56/0".
         */
        protected String Ident() {
            return String.valueOf(Land) + "/" + String.valueOf(Gemark.Code) +
                   "/" + (Flur > 0 ? String.valueOf(Flur) : "") +
                   "/" + String.valueOf(Zaehl) + "/" + (Nenn < 0 ? "0" : String.valueOf(Nenn));
        }

        /**
         * Copies every field into the passed state rather than returning a new one. The two
         * CCodeItem objects are freshly allocated, so later edits to ActState never change
         * MemState through a shared item.
         */
        protected void Clone(CMemState Clone) {
            Clone.Gemein = new CCodeItem();
            Clone.Gemein.Code = Gemein.Code;
            Clone.Gemein.Text = Gemein.Text;
            Clone.Gemark = new CCodeItem();
            Clone.Gemark.Code = Gemark.Code;
            Clone.Gemark.Text = Gemark.Text;
            Clone.DfkSource = DfkSource;
            Clone.Land = Land;
            Clone.Flur = Flur;
            Clone.Zaehl = Zaehl;
            Clone.Nenn = Nenn;
            Clone.GeoPt1X = GeoPt1X;
            Clone.GeoPt1Y = GeoPt1Y;
            Clone.GeoPt2X = GeoPt2X;
            Clone.GeoPt2Y = GeoPt2Y;
            Clone.GeoPosX = GeoPosX;
            Clone.GeoPosY = GeoPosY;
        }
    }

    /**
     * Working copy edited by the dialog; it becomes MemState only through Close(true).
     */
    private CMemState ActState = null;
    /**
     * Static, so the last accepted parcel is shared by every dialog instance and is the state
     * SingleQuery() reports on. It is created lazily by the first constructor call.
     */
    protected static CMemState MemState = null;

    // Land code of Bayern and the types of the tree nodes
    protected static int Bay = 9;
    /**
     * Node type codes stored in GmkTreeNode.Type; the single Land node below the root is created
     * with type 0.
     */
    protected static int Lkr = 1;
    protected static int Gmd = 2;
    protected static int Gmk = 3;

    /**
     * Tree node that also keeps its numeric code, plain name and a parent link. UpNode is set
     * before the node is attached to the tree, so ReadTree can build the whole hierarchy while the
     * nodes are still detached.
     */
    protected class GmkTreeNode
              extends DefaultMutableTreeNode {

        /**
         * Plain name without the code prefix, used for sorting and for the Gemeinde/Gemarkung
         * display fields.
         */
        protected String Name = "";
        /**
         * Extra identifier shown in Landkreis labels; empty for all other node types.
         */
        protected String Kennz = "";
        protected int  Type = -1;
        protected int  Code = -1;

        /**
         * Parent in the location hierarchy (Gemarkung to Gemeinde, Gemeinde to Landkreis).
         * ReadTree attaches a node only if this is non-null.
         */
        protected GmkTreeNode UpNode = null;

        /**
         * Label form "(code) name", as produced by ItemText, e.g. "(1234) Musterdorf".
         */
        GmkTreeNode(int Type, int Code, String Name) {
            super(ItemText(Code, Name));
            this.Type = Type;
            this.Code = Code;
            this.Name = Name;
        }

        /**
         * Label form "(code kennz) name", used for the Landkreis nodes.
         */
        GmkTreeNode(int Type, int Code, String Name, String Kennz) {
            super("(" + String.valueOf(Code) + " " + Kennz + ") " + Name);
            this.Type = Type;
            this.Code = Code;
            this.Name = Name;
            this.Kennz = Kennz;
        }
    }

    /**
     * Common base of the parcel query sources. FlstList lets the user pick from a list, and
     * SingleSelect resolves the typed identifier; both return 1 when a parcel was accepted into
     * the passed state. SingleQuery builds a layer filter string for an already known parcel.
     */
    protected abstract class ASourceType {
        /**
         * Application frame giving access to aliases, connections, properties and data reads.
         */
        protected CMainFrame MainFrame = null;
        /**
         * Alias names are normalised to "" when missing. jbInit offers a source only when its
         * QueryLayer is non-empty.
         */
        protected final String ZoomLayer;
        protected final String QueryLayer;
        ASourceType(CMainFrame MainFrame, String ZoomAlias, String QueryAlias) {
            this.MainFrame = MainFrame;
            ZoomLayer = ZoomAlias == null ? "" : ZoomAlias;
            QueryLayer = QueryAlias == null ? "" : QueryAlias;
        }
        protected abstract int FlstList(CMemState QueryState);
        /**
         * Resolves the parcel from the typed fields, showing a chooser only when more than one row
         * matches.
         */
        protected abstract int SingleSelect(CMemState QueryState);
        protected abstract String SingleQuery(CMemState QueryState);
    }

    /**
     * Source that reads parcels with SQL from the DFK database connection. It is shown as "lokale
     * DB" in the source combo.
     */
    protected class CFlurZoom extends ASourceType {
        /**
         * Lazily read settings for SingleQuery; IdField being null marks that the properties have
         * not been read yet.
         */
        private String IdField = null;
        private boolean IsLand = true;
        private boolean HideFlur = false;

        //-----------------------------------------------------------------------------------------------------------

        CFlurZoom(CMainFrame MainFrame) {
            // Zoom and query layers come from the "DFK" and "FLUR" aliases.
            super(MainFrame, MainFrame.GetAliasName("DFK"), MainFrame.GetAliasName("FLUR"));
        }

        //-----------------------------------------------------------------------------------------------------------

        private void ParseItem(String[] ItemRow, CMemState QueryState) {
            // Row columns follow the order of the SELECT in GetSelect: ZAEHLER, NENNER, XMIN,
            // YMIN, XMAX, YMAX, POS_X, POS_Y. Commas are turned into dots so that decimal commas
            // parse with Double.parseDouble.
            try {
                // ToIntNum yields 0 for an empty or non-numeric Zähler or Nenner.
                QueryState.Zaehl  = ToIntNum(ItemRow[0]);
                QueryState.Nenn   = ToIntNum(ItemRow[1]);
                QueryState.GeoPt1X = Double.parseDouble(ItemRow[2].replace(',','.'));
                QueryState.GeoPt1Y = Double.parseDouble(ItemRow[3].replace(',','.'));
                QueryState.GeoPt2X = Double.parseDouble(ItemRow[4].replace(',','.'));
                QueryState.GeoPt2Y = Double.parseDouble(ItemRow[5].replace(',','.'));
                QueryState.GeoPosX = Double.parseDouble(ItemRow[6].replace(',','.'));
                QueryState.GeoPosY = Double.parseDouble(ItemRow[7].replace(',','.'));
                // Only when the internal reference system is CGeoTrans.BaseUTM32 and the parcel
                // data reports EPSG 25832 is 32000000 added to the X values. For example, XMIN
                // 691234.5 becomes 32691234.5.
                if (MainFrame.GetInternEPSG() == CGeoTrans.BaseUTM32 &&
                    MainFrame.MainExtension.GetFlstEPSG() == 25832) {
                  QueryState.GeoPt1X += 32000000;
                  QueryState.GeoPt2X += 32000000;
                  QueryState.GeoPosX += 32000000;
                }
            }
            catch (Exception ex) {
                // A parse failure is only printed; fields assigned before the failing column keep
                // their new values and the rest keep their old ones.
                ex.printStackTrace();
            }
            // Diagnostic output prints the raw column strings, not the parsed values.
            if (DlgExt.MainFrame.IsDiagMode()) {
                System.out.println("CFlurZoom ParseFlst: x1=" + ItemRow[2] +
                                                       " y1=" + ItemRow[3] +
                                                       " x2=" + ItemRow[4] +
                                                       " y2=" + ItemRow[5] +
                                                       " px=" + ItemRow[6] +
                                                       " py=" + ItemRow[7] +
                                                       " z=" + ItemRow[0] + " n=" + ItemRow[1]);
            }
        }

        //-----------------------------------------------------------------------------------------------------------

        private void ParseItem(CDlgTableSel DlgTableSel, CMemState QueryState) {
            // Does nothing when no row is selected, leaving QueryState unchanged.
            int SelRow = DlgTableSel.GetSelected();
            if (SelRow >= 0) {
                // Reads the same eight columns as the SQL row form, so both overloads share one
                // parser.
                String[] ItemRow = new String[8];
                for (int idx = 0; idx < 8; idx += 1) {
                    ItemRow[idx] = DlgTableSel.GetStrValue(SelRow, idx);
                }
                ParseItem(ItemRow, QueryState);
            }
        }

        //-----------------------------------------------------------------------------------------------------------

        private String GetSelect(CMemState QueryState) {
            // Builds the parcel SELECT for the DFK connection. Example: Gemarkung 1234, Zähler 56,
            // Nenn -1 gives "... where (GMKGCODE=1234) and ZAEHLER=56 order by ZAEHLER,NENNER".
            String GmkCode = String.valueOf(QueryState.Gemark.Code);

            String DfkConnect = MainFrame.GetDfkConnect();
            String Seek = "";
            String SqlSel = "Unknown Database Type";

            // A Zähler of 0 adds no filter, so every parcel of the Gemarkung is listed.
            if (QueryState.Zaehl > 0)
                Seek = " and ZAEHLER=" + String.valueOf(QueryState.Zaehl);

            // Unlike CAlkisWfs, Nenn 0 is filtered here as NENNER=0; only -1 leaves the Nenner
            // open.
            if (QueryState.Nenn >= 0)
                Seek += " and NENNER=" + String.valueOf(QueryState.Nenn);

            // The table name and Gemarkung column depend on the database type reported for the
            // connection. For any type other than 1, 4 or 5 the returned text stays "Unknown
            // Database Type".
            switch (MainFrame.GetMainInterface().getDatabaseType(DfkConnect)) {
            case 1:
            case 4:
                SqlSel = "Select ZAEHLER,NENNER,XMIN,YMIN,XMAX,YMAX,POS_X,POS_Y from RIS.FLURSTÜCKE where" +
                         " (GMKGCODE=" + GmkCode + ")" + Seek + " order by ZAEHLER,NENNER";
                break;
            case 5:
                SqlSel = "Select ZAEHLER,NENNER,XMIN,YMIN,XMAX,YMAX,POS_X,POS_Y from FLST where" +
                         " GEMARKUNG=" + GmkCode + Seek + " order by ZAEHLER,NENNER";
                break;
            }
            return SqlSel;
        }

        //-----------------------------------------------------------------------------------------------------------

        @Override
        public int FlstList(CMemState QueryState) {
            // Column titles and widths for the chooser's two visible columns.
            Object[][] HeaderInfo = {{"Zähler", 152},
                                     {"Nenner", 150}};

            String SqlSel = GetSelect(QueryState);

            // This form of CDlgTableSel gets the connection and SQL and runs the query itself.
            CDlgTableSel DlgTableSel =
               new CDlgTableSel(MainFrame, "Flurstück auswählen",
                                "res_areaflur.gif", MainFrame.GetDfkConnect(),
                                SqlSel, HeaderInfo, 2, 0);
            DlgTableSel.setVisible(true);
            // CloseStatus 1 means a row was accepted; only then is QueryState overwritten with the
            // chosen row.
            if (DlgTableSel.DlgExt.CloseStatus == 1) {
                ParseItem(DlgTableSel, QueryState);
            }
            // Returned as is, so OnSelFlst closes the main dialog only on 1.
            return DlgTableSel.DlgExt.CloseStatus;
        }

        //-----------------------------------------------------------------------------------------------------------

        @Override
        public int SingleSelect(CMemState QueryState) {
            // build SELECT statement
            String SqlSel = GetSelect(QueryState);

            // Result and Header are filled by sqlSelect and, on several rows, handed on to the
            // chooser, so the query runs only once.
            SetBox Result = new SetBox();
            InfoBox Header = new InfoBox();

            ISqlSet SqlSet = MainFrame.GetMainInterface();
            String Error;
            // A non-null return value is the error text; the SQL and error go to stderr and the
            // user sees a generic message.
            if ((Error = SqlSet.sqlSelect(MainFrame.GetDfkConnect(), SqlSel, Result, Header)) != null) {
                System.err.println("CFlurZoom Sql=" + SqlSel);
                System.err.println("CFlurZoom Error=" + Error);
                DlgExt.MainFrame.MessageBox("Fehler bei der Flurstücksabfrage!", JOptionPane.ERROR_MESSAGE);
                return 0;
            } else if (Result.Set != null) {
                // Exactly one match is taken without asking.
                if (Result.Set.length == 1) {
                    String[] ItemRow = new String[8];
                    for (int idx = 0; idx < 8; idx += 1) {
                        ItemRow[idx] = Result.Set[0][idx].toString();
                    }
                    ParseItem(ItemRow, QueryState);
                    return 1;
                }
                else if (Result.Set.length > 1) {
                    // multiple rows selected
                    Object[][] HeaderInfo = {{"Zähler", 152},
                                             {"Nenner", 150}};

                    CDlgTableSel DlgTableSel =
                        new CDlgTableSel(DlgExt.MainFrame, "Flurstück auswählen",
                                         "res_areaflur.gif", HeaderInfo, 2, 0, Result, Header,
                                         "Mehrdeutige Flurstücksangabe!",
                                         " Wählen Sie bitte genau ein Flurstück aus.");
                    DlgTableSel.setVisible(true);
                    if (DlgTableSel.DlgExt.CloseStatus == 1) {
                        ParseItem(DlgTableSel, QueryState);
                        return 1;
                    }
                }
            }
            // Reached for zero rows, a null result set or a cancelled chooser.
            DlgExt.MainFrame.MessageBox("Kein Flurstück gefunden.\nBitte korrigieren Sie Ihre Angaben.",
                                        JOptionPane.ERROR_MESSAGE);
            return 0;
        }

        //-----------------------------------------------------------------------------------------------------------

        @Override
        protected String SingleQuery(CMemState QueryState) {
            // The properties are read once per source object. "Flst.ID" names the filter field and
            // defaults to "NAME". "Flst.Land" switched off drops the Land part, and
            // "Flst.HideFlur" switched on removes the empty Flur part.
            if (IdField == null) {
                IdField = MainFrame.GetDefaultProp("Flst.ID");
                if (IdField == null)
                    IdField = "NAME";
                if (MainFrame.DefPropIsOff("Flst.Land"))
                    IsLand = false;
                if (MainFrame.DefPropIsOn("Flst.HideFlur"))
                    HideFlur = true;
            }
            String Ident = QueryState.Ident();
            // Removes everything up to the first slash. Example: "9/1234//56/0" becomes
            // "1234//56/0".
            if (IsLand == false) {
                int idx = Ident.indexOf('/');
                if (idx >= 0) {
                   Ident = Ident.substring(idx + 1);
                }
            }
            // Collapses the empty Flur part: "1234//56/0" becomes "1234/56/0". A non-zero Flur
            // leaves no "//" to replace.
            if (HideFlur)
                Ident = Ident.replace("//", "/");
            // The result is enclosed in double quotes, e.g. "NAME='1234/56/0'" including the outer
            // quotes.
            return "\"" + IdField + "='" + Ident + "'\"";
        }
    
        //-----------------------------------------------------------------------------------------------------------

        @Override
        public String toString() {
            // This text is shown in the combo box and stored in DfkSource, so it must stay stable
            // for the restore in jbInit to find the entry.
            return "lokale DB";
        }
    }

    /**
     * Source that queries parcels through a feature service layer with filter expressions. It is
     * shown as "Online" in the source combo.
     */
    protected class CAlkisWfs extends ASourceType {
        /**
         * Filter property name for SingleQuery, read lazily from "Alki.ID" with the default
         * "flstkennz".
         */
        private String IdField = null;
        /**
         * Layer description created on first use from QueryLayer and then reused by both query
         * methods.
         */
        private TreeLayerInfo FlstLayer = null;
        /**
         * Zero-padding formatters for fixed-width key parts of 2, 3, 4 and 5 digits; a value with
         * more digits is printed in full, e.g. 123 with "#00" gives "123".
         */
        private DecimalFormat TwoForm = new DecimalFormat("#00");
        private DecimalFormat TreForm = new DecimalFormat("#000");
        private DecimalFormat GrkForm = new DecimalFormat("#0000");
        private DecimalFormat FivForm = new DecimalFormat("#00000");

        //-----------------------------------------------------------------------------------------------------------

        CAlkisWfs(CMainFrame MainFrame) {
            // Both the zoom and the query layer use the "ALKI" alias.
            super(MainFrame, MainFrame.GetAliasName("ALKI"), MainFrame.GetAliasName("ALKI"));
        }

        //-----------------------------------------------------------------------------------------------------------

        private void ParseItem(Object[] Item, CMemState QueryState) {
            // The locals start at -1 so the diagnostic output shows which values were not reached
            // when an exception cuts parsing short.
            int Zaehl = -1;
            int Nenn  = -1;
            double GeoPt1X = -1;
            double GeoPt1Y = -1;
            double GeoPt2X = -1;
            double GeoPt2Y = -1;
            double GeoPosX = -1;
            double GeoPosY = -1;
            try {
                // Item layout is [Zähler, Nenner, shape, sort key] as built in FlstList and
                // SingleSelect; the casts expect Integer and CGeoShape objects.
                QueryState.Zaehl = Zaehl = (int) Item[0];
                QueryState.Nenn  = Nenn = (int) Item[1];
                // The shape's bounding box supplies the two corner points.
                CGeoShape GeoShape = (CGeoShape) Item[2];
                QueryState.GeoPt1X = GeoPt1X = GeoShape.BBox.Pt1X;
                QueryState.GeoPt1Y = GeoPt1Y = GeoShape.BBox.Pt1Y;
                QueryState.GeoPt2X = GeoPt2X = GeoShape.BBox.Pt2X;
                QueryState.GeoPt2Y = GeoPt2Y = GeoShape.BBox.Pt2Y;
                // The label position comes from the frame's label point for the shape, not from
                // the box centre.
                CPoint Label = MainFrame.GetShapesLabelPoint(GeoShape);
                QueryState.GeoPosX = GeoPosX = Label.PosX;
                QueryState.GeoPosY = GeoPosY = Label.PosY;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (DlgExt.MainFrame.IsDiagMode()) {
                System.out.println("CFlurZoom ParseFlst: x1=" + GeoPt1X +
                                                       " y1=" + GeoPt1Y +
                                                       " x2=" + GeoPt2X +
                                                       " y2=" + GeoPt2Y +
                                                       " px=" + GeoPosX +
                                                       " py=" + GeoPosY +
                                                       " z=" +  Zaehl + " n=" + Nenn);
            }
        }

        //-----------------------------------------------------------------------------------------------------------

        private void ParseItem(CDlgTableSel DlgTableSel, CMemState QueryState) {
            // Leaves QueryState unchanged when nothing is selected.
            int SelRow = DlgTableSel.GetSelected();
            if (SelRow >= 0) {
                // Only the first three columns are copied; the sort key at index 3 stays null
                // because ParseItem does not read it.
                Object[] Item = new Object[4];
                for (int idx = 0; idx < 3; idx += 1) {
                    Item[idx] = DlgTableSel.GetObjValue(SelRow, idx);
                }
                ParseItem(Item, QueryState);
            }
        }

        //-----------------------------------------------------------------------------------------------------------

        private String GetSelect(CMemState QueryState) {
            // Gemarkung key of 2-digit Land plus 4-digit Gemarkung. Example: Land 9 and Gemarkung
            // 1234 give "091234".
            String GmkSchl = TwoForm.format(QueryState.Land) +
                             GrkForm.format(QueryState.Gemark.Code);

            // Equality condition on the ave:gemaschl property, always part of the filter.
            String GemaSchl = "<fes:PropertyIsEqualTo><fes:ValueReference>ave:gemaschl</fes:ValueReference>" +
                              "<fes:Literal>" + GmkSchl + "</fes:Literal></fes:PropertyIsEqualTo>";
            String Seek = "";

            // Zähler and Nenner conditions are added only for positive values, so Nenn 0 or -1
            // returns all Nenner of a Zähler.
            if (QueryState.Zaehl > 0)
                Seek +=
                    "<fes:PropertyIsEqualTo><fes:ValueReference>ave:flstnrzae</fes:ValueReference>" +
                    "<fes:Literal>" + String.valueOf(QueryState.Zaehl) + "</fes:Literal></fes:PropertyIsEqualTo>";

            if (QueryState.Nenn > 0)
                Seek +=
                    "<fes:PropertyIsEqualTo><fes:ValueReference>ave:flstnrnen</fes:ValueReference>" +
                    "<fes:Literal>" + String.valueOf(QueryState.Nenn) + "</fes:Literal></fes:PropertyIsEqualTo>";

            // Several conditions are wrapped in fes:And; a single Gemarkung condition is returned
            // bare.
            if (Seek.length() > 0)
                return "<fes:And>" + GemaSchl + Seek + "</fes:And>";
            else
                return GemaSchl;
        }

        //-----------------------------------------------------------------------------------------------------------

        @Override
        public int FlstList(CMemState QueryState) {
            // Queries all matching parcels and always shows them in a chooser, even when there is
            // only one.
            String Error;
            // A missing layer is reported on stderr only; the user then gets the "not found"
            // message at the end.
            if (FlstLayer == null)
                if ((FlstLayer = MainFrame.MakeTreeLayerInfo(QueryLayer, true)) == null)
                    System.err.println("AlkisWfs.FlstList: QueryLayer '" + QueryLayer + "' not found.");
            if (FlstLayer != null) {
                String QueryFilter = GetSelect(QueryState);
                // Takes the first service of the layer and its table of query layers; the layer is
                // expected to have at least one query service.
                String QueryService = FlstLayer.QueryServices.keys().nextElement().toString();
                Hashtable QueryLayers = (Hashtable) FlstLayer.QueryServices.get(QueryService);
                ModFeatureInfo ModInfo =
                   new ModFeatureInfo(QueryService, QueryLayers, QueryFilter, null, 1, -1, -1);
                // A non-null return is the error text; ModInfo.Result holds the rows on success.
                if ((Error = MainFrame.ReadAlphaData(ModInfo, false)) != null) {
                    System.err.println("CAlkisWfs Query=" + QueryFilter);
                    System.err.println("CAlkisWfs Error=" + Error);
                    DlgExt.MainFrame.MessageBox("Fehler bei der Flurstücksabfrage!", JOptionPane.ERROR_MESSAGE);
                    return 0;
                }
                else if (ModInfo.Result != null) {
                    Object[][] MoRes = ModInfo.Result;
                    // Converts each raw row into the [Zähler, Nenner, shape, sort key] form used
                    // by the chooser and ParseItem.
                    Object[][] Items = new Object[MoRes.length][4];
                    try {
                        for (int idx = 0, len = MoRes.length; idx < len; idx += 1) {
                           Object[] Item = MoRes[idx];
                           // Column 10 holds the parcel key. Its layout matches the literal built
                           // in SingleQuery: 6 characters Land and Gemarkung, 3 Flur, 5 Zähler, 4
                           // Nenner, then 2 more.
                           String Kennz = (String) Item[10];
                           // Characters 9 to 13 are the Zähler and 14 to 17 the Nenner, e.g.
                           // "09123400100056____" yields Zähler "00056" (56) and Nenner "____".
                           String Zaehl = Kennz.substring(9, 14);
                           String Nenn  = Kennz.substring(14, 18);
                           int Zaehler = ToIntNum(Zaehl);
                           // Underscores mark a missing Nenner; replacing them with zeros turns
                           // "____" into 0.
                           int Nenner  = ToIntNum(Nenn.replace('_', '0'));
                           Items[idx][0] = Zaehler;
                           Items[idx][1] = Nenner;
                           Items[idx][2] = Item[2];
                           // Sort key ordering by Zähler first and then by Nenner, which has at
                           // most four digits. Example: 56/3 gives 560003 and 57/0 gives 570000.
                           Items[idx][3] = 10000 * Zaehler + Nenner;
                        }
                    }
                    catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    Object[][] HeaderInfo = {{"Zähler", 152},
                                             {"Nenner", 150}};
                    // Column names and type names for the in-memory result set; the shape column
                    // carries the CGeoShape object.
                    Object[][] HeaderName = {{"ZAEHLER","NENNER","SHAPE", "SORT"},
                                             {"INTEGER", "INTEGER", "OBJECT", "INTEGER"}};
                    int[] Types = {4, 4, 8, 4};

                    InfoBox Header = new InfoBox();
                    Header.Info = HeaderName;
                    Header.Type = Types;
                    SetBox Result = new SetBox();
                    Result.Set = Items;
                    // This form of CDlgTableSel displays the given result set instead of running a
                    // query.
                    CDlgTableSel DlgTableSel =
                        new CDlgTableSel(MainFrame, "Flurstück auswählen",
                                         "res_areaflur.gif", HeaderInfo, 2, 3, Result, Header, null, null);
                    DlgTableSel.setVisible(true);
                    if (DlgTableSel.DlgExt.CloseStatus == 1) {
                        ParseItem(DlgTableSel, QueryState);
                    }
                    // Returns the chooser's status; a cancel returns it without showing the "not
                    // found" message.
                    return DlgTableSel.DlgExt.CloseStatus;
                }
            }
            // Reached when the layer is missing or the result is null.
            DlgExt.MainFrame.MessageBox("Kein Flurstück gefunden.\nBitte korrigieren Sie Ihre Angaben.",
                                        JOptionPane.ERROR_MESSAGE);
            return 0;
        }

        //-----------------------------------------------------------------------------------------------------------

        @Override
        public int SingleSelect(CMemState QueryState) {
            // Same query as FlstList, but a single match or an exact Zähler match with Nenner 0 is
            // accepted without a chooser.
            String Error;
            if (FlstLayer == null)
                if ((FlstLayer = MainFrame.MakeTreeLayerInfo(QueryLayer, true)) == null)
                    System.err.println("AlkisWfs.SingleSelect: QueryLayer '" + QueryLayer + "' not found.");
            if (FlstLayer != null) {
                String QueryFilter = GetSelect(QueryState);
                String QueryService = FlstLayer.QueryServices.keys().nextElement().toString();
                Hashtable QueryLayers = (Hashtable) FlstLayer.QueryServices.get(QueryService);
                ModFeatureInfo ModInfo =
                   new ModFeatureInfo(QueryService, QueryLayers, QueryFilter, null, 1, -1, -1);
                if ((Error = MainFrame.ReadAlphaData(ModInfo, false)) != null) {
                    System.err.println("CAlkisWfs Query=" + QueryFilter);
                    System.err.println("CAlkisWfs Error=" + Error);
                    DlgExt.MainFrame.MessageBox("Fehler bei der Flurstücksabfrage!", JOptionPane.ERROR_MESSAGE);
                    return 0;
                }
                else if (ModInfo.Result != null) {
                    Object[][] MoRes = ModInfo.Result;
                    // Items are filled row by row; the early return below may leave later rows
                    // unconverted.
                    Object[][] Items = new Object[MoRes.length][4];
                    try {
                        for (int idx = 0, len = MoRes.length; idx < len; idx += 1) {
                           Object[] Item = MoRes[idx];
                           String Kennz = (String) Item[10];
                           String Zaehl = Kennz.substring(9, 14);
                           String Nenn  = Kennz.substring(14, 18);
                           int Zaehler = ToIntNum(Zaehl);
                           int Nenner  = ToIntNum(Nenn.replace('_', '0'));
                           Items[idx][0] = Zaehler;
                           Items[idx][1] = Nenner;
                           Items[idx][2] = Item[2];
                           Items[idx][3] = 10000 * Zaehler + Nenner;
                           // if selected row is found take it directly
                           if (QueryState.Nenn == 0 && Nenner == 0 &&
                               QueryState.Zaehl == Zaehler) {
                               ParseItem(Items[idx], QueryState);
                               return 1;
                           }
                        }
                    }
                    catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    // Exactly one row is accepted as is, and several rows go to the chooser; an
                    // empty result falls through to the "not found" message.
                    if (Items.length > 0) {
                        if (Items.length == 1) {
                            ParseItem(Items[0], QueryState);
                            return 1;
                        }
                        else if (Items.length > 1) {
                            Object[][] HeaderInfo = {{"Zähler", 152},
                                                     {"Nenner", 150}};
                            Object[][] HeaderName = {{"ZAEHLER","NENNER","SHAPE", "SORT"},
                                                     {"INTEGER", "INTEGER", "OBJECT", "INTEGER"}};
                            int[] Types = {4, 4, 8, 4};

                            InfoBox Header = new InfoBox();
                            Header.Info = HeaderName;
                            Header.Type = Types;
                            SetBox Result = new SetBox();
                            Result.Set = Items;
                            CDlgTableSel DlgTableSel =
                                new CDlgTableSel(MainFrame, "Flurstück auswählen",
                                                 "res_areaflur.gif", HeaderInfo, 2, 3, Result, Header,
                                                 "Mehrdeutige Flurstücksangabe!",
                                                 " Wählen Sie bitte genau ein Flurstück aus.");
                            DlgTableSel.setVisible(true);
                            if (DlgTableSel.DlgExt.CloseStatus == 1) {
                                ParseItem(DlgTableSel, QueryState);
                            }
                            // The chooser's status is returned, so a cancel skips the "not found"
                            // message.
                            return DlgTableSel.DlgExt.CloseStatus;
                        }
                    }
                }
            }
            DlgExt.MainFrame.MessageBox("Kein Flurstück gefunden.\nBitte korrigieren Sie Ihre Angaben.",
                                        JOptionPane.ERROR_MESSAGE);
            return 0;
        }

        //-----------------------------------------------------------------------------------------------------------

        @Override
        protected String SingleQuery(CMemState QueryState) {
            // The filter property name is read once; the default is "flstkennz".
            if (IdField == null) {
                IdField = MainFrame.GetDefaultProp("Alki.ID");
                if (IdField == null)
                    IdField = "flstkennz";
            }
            // build WFS filter statement
            String GmkSchl = TwoForm.format(QueryState.Land) +
                             GrkForm.format(QueryState.Gemark.Code);

            // Missing parts are filled with underscores of the field's width, so the literal
            // always keeps the fixed layout that FlstList parses.
            String Flur = QueryState.Flur > 0 ? TreForm.format(QueryState.Flur) : "___";
            String Zaehl = QueryState.Zaehl > 0 ? FivForm.format(QueryState.Zaehl) : "_____";
            // Nenn 0 and -1 both give "____" here, so a Nenner of 0 is written as if no Nenner
            // were given.
            String Nenn = QueryState.Nenn > 0 ? GrkForm.format(QueryState.Nenn) : "____";

            // Example: Land 9, Gemarkung 1234, Flur 0, Zähler 56, Nenn -1 give the literal
            // "091234___00056______", which ends in two extra underscores.
            String Query =
                "<fes:PropertyIsEqualTo><fes:ValueReference>ave:" + IdField + "</fes:ValueReference>" +
                "<fes:Literal>" + GmkSchl + Flur + Zaehl + Nenn + "__</fes:Literal></fes:PropertyIsEqualTo>";
            return Query;
        }

        //-----------------------------------------------------------------------------------------------------------

        @Override
        public String toString() {
            // Display and DfkSource text of this source; it must stay stable for the restore in
            // jbInit.
            return "Online";
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * Dialog for selecting plots
     */
    public CDlgQueryDfk(CMainFrame MainFrame, String Title) {
        // Modal dialog owned by the application's top-level frame.
        super(MainFrame.GetToplevelFrame(), Title, true);
        // Any failure during construction is only printed, so the dialog can be shown incomplete.
        try {
            DlgExt = new CDialogExtender(MainFrame, this, "res_areaflur.gif");
            // MemState is created once and then kept across dialog instances.
            if (MemState == null) {
               MemState  = new CMemState();
            }
            // The dialog edits its own copy; MemState changes only in Close(true).
            ActState = new CMemState();
            MemState.Clone(ActState);
            // Must exist before jbInit starts the background reader, which fills it.
            GmkTable = new Hashtable();
            jbInit();
        }
        catch(Throwable ex) {
            ex.printStackTrace();
        }
    }
    //-----------------------------------------------------------------------------------------------------------

    private void jbInit() throws Exception {
        // scale the dialog
        setSize(new Dimension(460, 450));

        // set names of Laender
        Laender.put(8,  "Baden-Württemberg");
        // The static Land name table is refilled on each construction with the same values, so
        // repeated calls do not change it.
        Laender.put(9,  "Bayern");
        Laender.put(11, "Berlin");
        Laender.put(12, "Brandenburg");
        Laender.put(4,  "Bremen");
        Laender.put(2,  "Hamburg");
        Laender.put(6,  "Hessen");
        Laender.put(13, "Mecklenburg-Vorpommern");
        Laender.put(3,  "Niedersachsen");
        Laender.put(5,  "Nordrhein-Westfalen");
        Laender.put(7,  "Rheinland-Pfalz");
        Laender.put(10, "Saarland");
        Laender.put(14, "Sachsen");
        Laender.put(15, "Sachsen-Anhalt");
        Laender.put(1,  "Schleswig-Holstein");
        Laender.put(16, "Thüringen");

        // create panel for place selection
        PlacePanel = new JPanel();
        // The place panel holds the location tree plus the Gemeinde and Gemarkung display rows.
        PlacePanel.setLayout(new GridBagLayout());
        PlacePanel.setPreferredSize(new Dimension(400, 220));

        // create tabbed pane for place selection
        PlacePane = new JTabbedPane();
        PlacePane.setFocusable(false);
        PlacePane.addTab("Ort", PlacePanel);

        // create panel for flst name display
        NamePanel = new JPanel();
        // The name panel holds one row of labels and one row of fields for the parcel identifier.
        NamePanel.setLayout(new GridBagLayout());
        NamePanel.setPreferredSize(new Dimension(400, 68));

        // create tab pane for flst name selection
        NamePane = new JTabbedPane();
        NamePane.setFocusable(false);
        NamePane.addTab("Flurstücks - Bezeichnung", NamePanel);

        // label for bundesland
        lblLand = new JLabel();
        lblLand.setPreferredSize(new Dimension(40, 20));
        lblLand.setHorizontalAlignment(SwingConstants.CENTER);
        lblLand.setForeground(Color.black);
        lblLand.setFocusable(false);
        lblLand.setText("Land");

        // label for slash between Land and Gemarkung
        lblSlash1 = new JLabel();
        lblSlash1.setPreferredSize(new Dimension(20, 24));
        lblSlash1.setFont(lblSlash1.getFont().deriveFont(Font.BOLD, 16.0f));
        lblSlash1.setHorizontalAlignment(SwingConstants.CENTER);
        lblSlash1.setForeground(Color.black);
        lblSlash1.setText("/");
  
        // Label fuer Gemarkung
        lblGemark = new JLabel();
        lblGemark.setPreferredSize(new Dimension(68, 20));
        lblGemark.setHorizontalAlignment(SwingConstants.CENTER);
        lblGemark.setForeground(Color.black);
        lblGemark.setFocusable(false);
        lblGemark.setText("Gemarkung");

        // second slash between Gemarkung and Flur
        lblSlash2 = new JLabel();
        lblSlash2.setPreferredSize(new Dimension(20, 24));
        lblSlash2.setFont(lblSlash1.getFont());
        lblSlash2.setHorizontalAlignment(SwingConstants.CENTER);
        lblSlash2.setForeground(Color.black);
        lblSlash2.setText("/");

        // label for Flur
        lblFlur = new JLabel();
        lblFlur.setPreferredSize(new Dimension(28, 20));
        lblFlur.setHorizontalAlignment(SwingConstants.CENTER);
        lblFlur.setForeground(Color.black);
        lblFlur.setFocusable(false);
        lblFlur.setText("Flur");

        // third slash between Flur and Zaehler
        lblSlash3 = new JLabel();
        lblSlash3.setPreferredSize(new Dimension(20, 24));
        lblSlash3.setFont(lblSlash1.getFont());
        lblSlash3.setHorizontalAlignment(SwingConstants.CENTER);
        lblSlash3.setForeground(Color.black);
        lblSlash3.setText("/");

        // label for Zaehler
        lblZaehl = new JLabel();
        lblZaehl.setPreferredSize(new Dimension(58, 20));
        lblZaehl.setHorizontalAlignment(SwingConstants.CENTER);
        lblZaehl.setForeground(Color.black);
        lblZaehl.setFocusable(false);
        lblZaehl.setText("Zähler");

        // fourth slash between Zaehler and Nenner
        lblSlash4 = new JLabel();
        lblSlash4.setPreferredSize(new Dimension(20, 24));
        lblSlash4.setFont(lblSlash1.getFont());
        lblSlash4.setHorizontalAlignment(SwingConstants.CENTER);
        lblSlash4.setForeground(Color.black);
        lblSlash4.setText("/");

        // label for Nenner
        lblNenn = new JLabel();
        lblNenn.setPreferredSize(new Dimension(58, 20));
        lblNenn.setHorizontalAlignment(SwingConstants.CENTER);
        lblNenn.setForeground(Color.black);
        lblNenn.setFocusable(false);
        lblNenn.setText("Nenner");

        // label for Gemeinde
        lblGmd = new JLabel();
        lblGmd.setPreferredSize(new Dimension(75, 20));
        lblGmd.setHorizontalAlignment(SwingConstants.RIGHT);
        lblGmd.setForeground(Color.black);
        lblGmd.setFocusable(false);
        lblGmd.setText("Gemeinde:");

        // label for Gemarkung
        lblGmk = new JLabel();
        lblGmk.setPreferredSize(new Dimension(75, 20));
        lblGmk.setHorizontalAlignment(SwingConstants.RIGHT);
        lblGmk.setForeground(Color.black);
        lblGmk.setFocusable(false);
        lblGmk.setText("Gemarkung:");

        // empty field for Gemeinde
        txtGmd = new JLabel();
        txtGmd.setBackground(Color.white);
        txtGmd.setBorder(BorderFactory.createEtchedBorder());
        txtGmd.setPreferredSize(new Dimension(230, 22));
        txtGmd.setForeground(Color.black);

        // empty field for Gemarkung
        txtGmk = new JLabel();
        txtGmk.setBackground(Color.white);
        txtGmk.setBorder(BorderFactory.createEtchedBorder());
        txtGmk.setPreferredSize(new Dimension(230, 22));
        txtGmk.setForeground(Color.black);

        // button for Gemeinde selection
        selGmd = new JButton();
        selGmd.setText("...");
        selGmd.setToolTipText("Gemeindeliste");
        selGmd.setPreferredSize(new Dimension(40, 23));

        // button for Gemarkung selection
        selGmk = new JButton();
        selGmk.setText("...");
        selGmk.setToolTipText("Gemarkungsliste");
        selGmk.setPreferredSize(new Dimension(40, 23));

        // insert text field for Land
        selGmk.setEnabled(ActState.Gemein.Code > 0 && ActState.Gemark.Code > 0);
        txtLand = new JTextField();
        Font txtFont;
        // All five identifier fields share this scaled bold font.
        txtLand.setFont(txtFont = DlgExt.MainFrame.GetUIScaler().ScaleFont(txtLand.getFont().deriveFont(Font.BOLD, 14.0f)));
        // Each identifier field takes at most as many characters as its key part: Land 2,
        // Gemarkung 4, Flur 3, Zähler 5, Nenner 4.
        txtLand.setDocument(new LimitedDocument(2));
        txtLand.setHorizontalAlignment(SwingConstants.CENTER);
        txtLand.setBorder(BorderFactory.createEtchedBorder());
        txtLand.setPreferredSize(new Dimension(32, 26));
        // Land cannot be typed; it is fixed to ActState.Land below.
        txtLand.setEditable(false);
        // Selecting the whole text on focus lets a new value replace the old one directly.
        txtLand.addFocusListener(
          new java.awt.event.FocusListener() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
               txtLand.selectAll();
             }
            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
             }
          }
        );

        // insert text field for Gemarkung
        txtGemark = new JTextField();
        txtGemark.setFont(txtFont);
        // Four digits matches the 1 to 9999 range that OnLeaveGemark and the key filter accept.
        txtGemark.setDocument(new LimitedDocument(4));
        txtGemark.setHorizontalAlignment(SwingConstants.CENTER);
        txtGemark.setBorder(BorderFactory.createEtchedBorder());
        txtGemark.setPreferredSize(new Dimension(60, 26));
        // Leaving the Gemarkung field resolves the typed code against the tree table through
        // OnLeaveGemark.
        txtGemark.addFocusListener(
          new java.awt.event.FocusListener() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
               txtGemark.selectAll();
            }
            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
               // Also runs on focus changes to other windows, e.g. when a chooser dialog opens.
               OnLeaveGemark();
            }
        });

        // insert text field for Flur
        txtFlur = new JTextField();
        txtFlur.setFont(txtFont);
        // Flur allows three digits, matching the three-character Flur part in
        // CAlkisWfs.SingleQuery.
        txtFlur.setDocument(new LimitedDocument(3));
        txtFlur.setHorizontalAlignment(SwingConstants.CENTER);
        txtFlur.setBorder(BorderFactory.createEtchedBorder());
        txtFlur.setPreferredSize(new Dimension(38, 26));
        txtFlur.addFocusListener(
           new java.awt.event.FocusListener() {
             @Override
             public void focusGained(java.awt.event.FocusEvent e) {
               txtFlur.selectAll();
             }
             @Override
             public void focusLost(java.awt.event.FocusEvent e) {
             }
           }
        );

        // insert text field for Zaehler
        txtZaehl = new JTextField();
        txtZaehl.setFont(txtFont);
        // Zähler allows five digits, matching its five-character part in the parcel key.
        txtZaehl.setDocument(new LimitedDocument(5));
        txtZaehl.setHorizontalAlignment(SwingConstants.CENTER);
        txtZaehl.setBorder(BorderFactory.createEtchedBorder());
        txtZaehl.setPreferredSize(new Dimension(54, 26));
        txtZaehl.addFocusListener(
           new java.awt.event.FocusListener() {
             @Override
             public void focusGained(java.awt.event.FocusEvent e) {
               txtZaehl.selectAll();
             }
             @Override
             public void focusLost(java.awt.event.FocusEvent e) {
             }
           }
        );

        // insert text field for Nenner
        txtNenn = new JTextField();
        txtNenn.setFont(txtFont);
        // Nenner allows four digits; an empty Nenner field is read as -1 by OnOK and OnSelFlst.
        txtNenn.setDocument(new LimitedDocument(4));
        txtNenn.setHorizontalAlignment(SwingConstants.CENTER);
        txtNenn.setBorder(BorderFactory.createEtchedBorder());
        txtNenn.setPreferredSize(new Dimension(50, 26));
        txtNenn.addFocusListener(
           new java.awt.event.FocusListener() {
              @Override
              public void focusGained(java.awt.event.FocusEvent e) {
                txtNenn.selectAll();
              }
              @Override
              public void focusLost(java.awt.event.FocusEvent e) {
              }
           }
         );

        // insert button for Flurstuecks selection
        selFlst = new JButton();
        selFlst.setText("...");
        selFlst.setToolTipText("Flurstücksliste");
        selFlst.setPreferredSize(new Dimension(40, 23));
        // The parcel list needs a Gemarkung, so it starts enabled only when one is preset.
        selFlst.setEnabled(ActState.Gemark.Code > 0);

        // create tree with location hierarchy
        DefaultMutableTreeNode GmkRoot = new DefaultMutableTreeNode("Root");
        GmkTree = new JTree(GmkRoot);
        // Single selection, since valueChanged takes only the new lead path.
        GmkTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        GmkTree.putClientProperty("JTree.lineStyle", "Angled");
        GmkTree.addTreeSelectionListener(this);
        GmkTree.setBackground(Color.white);
        GmkTree.setShowsRootHandles(true);
        // The hidden root means row 0 is the Land node, which TreeSync selects when no better path
        // exists.
        GmkTree.setRootVisible(false);
        GmkTree.setEditable(false);
        TreeScroll = new JScrollPane(GmkTree);
        TreeScroll.setPreferredSize(new Dimension(365, 121));

        // The combo items are ASourceType objects; their toString() gives the displayed text.
        cmbSources = new JComboBox();
        cmbSources.setToolTipText("Quelle der Flurstücksabfragen");
        ASourceType FlstSource;
        // The online source is added first, so it is the default whenever both sources have a
        // query layer.
        if ((FlstSource = new CAlkisWfs(DlgExt.MainFrame)).QueryLayer.length() > 0)
            cmbSources.addItem(FlstSource);
        // A source is left out when its query layer alias is empty; with no items, OK and the list
        // button do nothing.
        if ((FlstSource = new CFlurZoom(DlgExt.MainFrame)).QueryLayer.length() > 0)
            cmbSources.addItem(FlstSource);
        cmbSources.setPreferredSize(new Dimension(120, 25));
        // Restores the source of the last accepted query by comparing display texts.
        if (ActState.DfkSource != null) {
            for (int idx = 0, len = cmbSources.getItemCount(); idx < len; idx += 1) {
                if (cmbSources.getItemAt(idx).toString().compareTo(ActState.DfkSource) == 0) {
                   cmbSources.setSelectedIndex(idx);
                   break;
                }
            }
        }

        // the OK button
        btnOK = new JButton("OK");
        btnOK.setPreferredSize(new Dimension(90, 27));

        // the cancel button
        btnCancel = new JButton("Abbruch");
        btnCancel.setPreferredSize(new Dimension(90, 27));

        //--- insert controls into place panel

        // Gemeinde-/Gemarkung-Baum
        PlacePanel.add(TreeScroll, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
                                                          GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                          new Insets(10, 6, 2, 4), 0, 0));

        // Select-Buttons
        PlacePanel.add(selGmd, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                      new Insets(9, 17, 0, 9), 0, 0));

        // The Gemarkung chooser sits in column 2 below the Gemeinde chooser, in line with the
        // display fields in column 1.
        PlacePanel.add(selGmk, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                      new Insets(13, 17, 5, 9), 0, 0));

        // Gemeinde-/Gemarkung-Text
        PlacePanel.add(txtGmd, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                      new Insets(10, 3, 0, 5), 0, 0));

        PlacePanel.add(txtGmk, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                      new Insets(14, 3, 5, 5), 0, 0));

        // Gemeinde-/Gemark-Labels
        PlacePanel.add(lblGmd, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                      new Insets(10, 3, 0, 0), 0, 0));

        PlacePanel.add(lblGmk, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                      new Insets(14, 3, 5, 0), 0, 0));

        //---- insert controls into name panel
        NamePanel.add(lblLand, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                      new Insets(5, 5, 0, 0), 0, 0));

        NamePanel.add(txtLand, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                      new Insets(0, 5, 0, 0), 0, 0));

        NamePanel.add(lblSlash1, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                        new Insets(0, -6, 0, 0), 0, 0));

        NamePanel.add(lblGemark, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                        new Insets(5, -6, 0, 0), 0, 0));

        NamePanel.add(txtGemark, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                        new Insets(0, -6, 0, 0), 0, 0));

        NamePanel.add(lblSlash2, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                        new Insets(0, -6, 0, 0), 0, 0));

        NamePanel.add(lblFlur, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                      new Insets(5, -4, 0, 0), 0, 0));

        NamePanel.add(txtFlur, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                      new Insets(0, -2, 0, 0), 0, 0));

        NamePanel.add(lblSlash3, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                        new Insets(0, -2, 0, 0), 0, 0));

        NamePanel.add(lblZaehl, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
                                                       GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                       new Insets(5, -5, 0, 0), 0, 0));

        NamePanel.add(txtZaehl, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                                       GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                       new Insets(0, -3, 0, 0), 0, 0));

        NamePanel.add(lblSlash4, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                        new Insets(0, -3, 0, 0), 0, 0));

        NamePanel.add(lblNenn, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                      new Insets(5, -7, 0, 0), 0, 0));

        NamePanel.add(txtNenn, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                      new Insets(0, -5, 0, 0), 0, 0));

        NamePanel.add(selFlst, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                      new Insets(1, 19, 11, 5), 0, 0));

        // create main panel and place tab panels, cmbSources and OK and Cancel button
        MainPanel = new JPanel();
        MainPanel.setLayout(new GridBagLayout());
        getContentPane().add(MainPanel);
        MainPanel.add(PlacePane, new GridBagConstraints(0, 0, 5, 2, 0.0, 0.0,
                                                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                        new Insets(5, 10, 3, 10), 0, 0));

        MainPanel.add(NamePane, new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0,
                                                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                        new Insets(5, 10, 5, 10), 0, 0));

        // source selection
        MainPanel.add(cmbSources, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
                                                         GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                         new Insets(6, 10, 10, 0), 0, 0));

        // OK and Cancel button
        MainPanel.add(btnOK, new GridBagConstraints(3, 5, 2, 1, 0.0, 0.0,
                                                    GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                                                    new Insets(5, 10, 10, 140), 0, 0));

        MainPanel.add(btnCancel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                                                        new Insets(5, 10, 10, 10), 0, 0));

        // Centers the dialog over its parent before the contents are filled in.
        DlgExt.CenterParent();

        // Land 0 means no Land was ever stored, so Bayern is used.
        if (ActState.Land <= 0)
            ActState.Land = Bay;
        // The Land node is the only child of the hidden root; GetLandNode finds it again by this
        // code.
        GmkRoot.add(new GmkTreeNode(0, ActState.Land, (String) Laender.get(ActState.Land)));

        // create a background task to read the tree with Gemarkungen
        new Thread(this).start();

        // set the text fields with start values
        txtLand.setText(String.valueOf(ActState.Land));
        // For Bayern the Flur field is disabled and shown in the panel background, and
        // IsIdentComplete then accepts Flur 0.
        if (ActState.Land == Bay) {
            txtFlur.setEnabled(false);
            txtFlur.setBackground(NamePanel.getBackground());
        }

        // show preset in Gemeinde-/Gemarkung-field
        if (ActState.Gemein.Code > 0) {
            // A preset Gemeinde enables the Gemarkung chooser, which lists the Gemarkungen of that
            // Gemeinde.
            txtGmd.setText(ItemText(ActState.Gemein.Code, ActState.Gemein.Text));
            selGmk.setEnabled(true);
        }
        // A preset Gemarkung fills both the display label and the editable code field.
        if (ActState.Gemark.Code > 0) {
            txtGmk.setText(ItemText(ActState.Gemark.Code, ActState.Gemark.Text));
            txtGemark.setText(String.valueOf(ActState.Gemark.Code));
        }
        // Focus starts in the Gemarkung field; with a preset Zähler the request below moves it to
        // the Zähler field.
        txtGemark.requestFocus();

        // show zaehler and nenner
        if (ActState.Zaehl > 0) {
            txtZaehl.setText(String.valueOf(ActState.Zaehl));
            txtZaehl.requestFocus();
        }
        // Nenn 0 is shown as "0" and only -1 leaves the field empty.
        if (ActState.Nenn >= 0)
            txtNenn.setText(String.valueOf(ActState.Nenn));

        // OK is enabled only when the preset state already identifies a parcel.
        btnOK.setEnabled(IsIdentComplete());

        // register a hot keys to extended event system
        KeyboardFocusManager.getCurrentKeyboardFocusManager().
            addKeyEventDispatcher(
            KeyDispatcher = new KeyEventDispatcher() {
                // The dispatcher sees key events for the whole application, not just this dialog;
                // OnKeyEvent filters by this dialog's focus owner.
                @Override
                public boolean dispatchKeyEvent(KeyEvent e) {
                    return OnKeyEvent(e);
                }
            }
        );

        //---- Attach actions to buttons

        // attach a action handler to button btnOK
        btnOK.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    OnOK();
                }
            }
        );

        // attach a action handler to button btnCancel
        btnCancel.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    OnCancel();
                }
            }
        );

        // attach a action handler to button selGmd
        selGmd.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    OnSelGmd();
                }
            }
        );

        // attach a action handler to button selGmk
        selGmk.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    OnSelGmk();
                }
            }
        );

        // attach a action handler to button selFlst
        selFlst.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    OnSelFlst();
                }
            }
        );

        // Attached after the combo is filled, so DfkSource changes only when the user picks
        // another source.
        cmbSources.addItemListener(
            new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // The selection can be null while items change; DfkSource is then left as it
                    // is.
                    if (cmbSources.getSelectedItem() != null)
                        ActState.DfkSource = cmbSources.getSelectedItem().toString();
                }
            }
        );
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * implements the interface es TreeSelectionListener
     * A tree selection will be interpreted as the selection of a Gemarkung
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Deselection events carry a null lead path and are ignored.
        TreePath SelPath = e.getNewLeadSelectionPath();
 
       //If nothing is selected
        if (SelPath == null) {
            return;
        }

        //Retrieve the node that was selected 
        Object LastComp = SelPath.getLastPathComponent();
        // Only the hierarchy nodes carry codes; the plain root is skipped.
        if (LastComp instanceof GmkTreeNode) {
            GmkTreeNode Selected = (GmkTreeNode) LastComp;
            // Leaves are taken as Gemarkungen. Gemeinde nodes always have at least one Gemarkung
            // child, so selecting one, including through TreeSync, changes nothing.
            if (Selected.isLeaf()) {
                // Reselecting the current Gemarkung does nothing, so the selection TreeSync makes
                // does not feed back into the state.
                if (Selected.Code != ActState.Gemark.Code) {
                    ActState.Gemark.Code = Selected.Code;
                    ActState.Gemark.Text = Selected.Name;

                    txtGmk.setText(ItemText(Selected.Code, Selected.Name));
                    txtGemark.setText(String.valueOf(Selected.Code));
                    selGmk.setEnabled(true);
                    selFlst.setEnabled(true);
                    btnOK.setEnabled(IsIdentComplete());
                    // Focus moves to the parcel list button because a Gemarkung is now known.
                    selFlst.requestFocus();

                    // A Gemarkung can appear under several Gemeinden, and the clicked path decides
                    // which Gemeinde becomes current.
                    if (Selected.UpNode != null && Selected.UpNode.Code != ActState.Gemein.Code) {
                        ActState.Gemein.Code = Selected.UpNode.Code;
                        ActState.Gemein.Text = Selected.UpNode.Name;
                        txtGmd.setText(ItemText(Selected.UpNode.Code, Selected.UpNode.Name));
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * background task to read the tree with Gemarkung information 
     */
    @Override
    public void run() {
        // Runs on the thread started in jbInit so the database reads do not block the dialog.
        ReadTree();
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * Initialize the tree with Gemarkungen in background
     */
    private void ReadTree() {
        // Every failure in the load is printed and leaves the tree with just the Land node.
        try {
            // Stays as this placeholder text when the geo connection has a database type other
            // than 1, 4 or 5.
            String SqlSel = "Unknown Database Type";
            String GeoConnect = DlgExt.MainFrame.GetGeoConnect();
            SetBox Result = new SetBox();
            InfoBox Header = new InfoBox();

            ISqlSet SqlSet = DlgExt.MainFrame.GetMainInterface();
            // The type is kept because the second query below picks its table names the same way.
            int GeoType = DlgExt.MainFrame.GetMainInterface().getDatabaseType(GeoConnect);
            switch (GeoType) {
            case 1:
            case 4:
                SqlSel = "Select CODE, NAME, KENNZ from RIS.LK";
                break;
            case 5:
                SqlSel = "Select CODE, NAME, KENNZ from LK";
                break;
            }

            String Error;
            // If the Landkreis query fails, nothing is added and TreeSync is never run.
            if ((Error = SqlSet.sqlSelect(GeoConnect, SqlSel, Result, Header)) != null) {
                System.err.println("CDlgQueryDfk Sql=" + SqlSel);
                System.err.println("CDlgQueryDfk Error=" + Error);
            }
            else if (Result.Set != null) {
                // sort Landkreise by name
                ArrayList<GmkTreeNode> LkrList = new ArrayList<GmkTreeNode>();
                // Each Landkreis row is (CODE, NAME, KENNZ); the casts expect an Integer code and
                // String texts.
                for (Object[] LkrItem : Result.Set) {
                    LkrList.add(new GmkTreeNode(Lkr, (int) LkrItem[0],
                                                (String) LkrItem[1],
                                                (String) LkrItem[2]));
                }
                // Sorted by plain name, so the Landkreise appear alphabetically regardless of
                // code.
                LkrList.sort(new Comparator<GmkTreeNode>() {
                                 @Override
                                 public int compare(GmkTreeNode one, GmkTreeNode other) {
                                    return one.Name.compareTo(other.Name);
                                 }
                             });

                // create tree and table with location items
                Hashtable LkrTable = new Hashtable();
                // Read now, while the tree holds only the Land node added in jbInit.
                GmkTreeNode LandNode = GetLandNode(ActState.Land);
 
                // Lookup from Landkreis code to node, used to link each Gemeinde to its Landkreis.
                for (GmkTreeNode Node : LkrList) {
                    LkrTable.put(Node.Code, Node);
                }

                // Joins Gemeinden with their Gemarkungen; each row is (Landkreis code, Gemeinde
                // code, Gemeinde name, Gemarkung code, Gemarkung name).
                switch (GeoType) {
                case 1:
                case 4:
                    SqlSel = "Select GEM.LKR, GEM.CODE, GEM.NAME, gk.gmkg_schl_num as GMK_CODE, gk.gmkg_name as GMK_NAME" +
                             " from RIS.GEM_GEMARK as gg inner join RIS.GEM on gg.GKZ = gem.CODE" +
                             " left join RIS.GEMARK as gk on gg.GMKG_SCHL = gk.GMKG_SCHL";
                    break;
                case 5:
                    SqlSel = "Select GEM.LKR, GEM.CODE, GEM.NAME, gk.gmkg_schl_num as GMK_CODE, gk.gmkg_name as GMK_NAME" +
                             " from GEM_GEMARK as gg inner join GEM on gg.GKZ = gem.CODE" +
                             " left join GEMARK as gk on gg.GMKG_SCHL = gk.GMKG_SCHL";
                    break;
                }

                // Result and Header are reused; the Landkreis rows are no longer needed because
                // LkrList already holds their nodes.
                if ((Error = SqlSet.sqlSelect(GeoConnect, SqlSel, Result, Header)) != null) {
                    System.err.println("CDlgQueryDfk Sql=" + SqlSel);
                    System.err.println("CDlgQueryDfk Error=" + Error);
                }
                else if (Result.Set != null) {
                    GmkTreeNode GmkNode;
                    GmkTreeNode GmdNode;
                    // A scratch item reused for every row; only its values are copied into nodes.
                    CCodeItem Gemein = new CCodeItem();
                    // One node per Gemeinde code, so Gemeinden listed with several Gemarkungen
                    // appear once.
                    Hashtable GmdTable = new Hashtable();

                    ArrayList<GmkTreeNode> GmdList = new ArrayList<GmkTreeNode>();
                    ArrayList<GmkTreeNode> GmkList = new ArrayList<GmkTreeNode>();

                    // A Gemarkung row appears once per Gemeinde it belongs to, so one Gemarkung
                    // code can produce several nodes under different Gemeinden.
                    for (Object[] GmkItem : Result.Set) {
                        int LkrCode = (int) GmkItem[0];

                        Gemein.Code = (int) GmkItem[1];
                        Gemein.Text = (String) GmkItem[2];

                        // Looks up whether this Gemeinde already has a node from an earlier row.
                        GmdNode = (GmkTreeNode) GmdTable.get(Gemein.Code);
                        GmkNode = new GmkTreeNode(Gmk, (int) GmkItem[3],
                                                  (String) GmkItem[4]);
                        // A new Gemeinde is linked to its Landkreis by code; if that Landkreis is
                        // unknown, UpNode stays null and the Gemeinde is later left out of the
                        // tree.
                        if (GmdNode == null) { // create Gemeinde node
                            GmdNode = new GmkTreeNode(Gmd, Gemein.Code, Gemein.Text);
                            GmdNode.UpNode = (GmkTreeNode) LkrTable.get(LkrCode);
                            GmdTable.put(GmdNode.Code, GmdNode);
                            GmdList.add(GmdNode);
                        }
                        // Every Gemarkung node gets a Gemeinde parent, which is why Gemeinde nodes
                        // are never leaves.
                        GmkNode.UpNode = GmdNode;
                        GmkList.add(GmkNode);
                    }
                    // The lookup tables are only needed while linking nodes.
                    LkrTable.clear();
                    GmdTable.clear();

                    // sort Gemarkungen and add to Gemeinden
                    GmkList.sort(new Comparator<GmkTreeNode>() {
                                    @Override
                                    public int compare(GmkTreeNode one, GmkTreeNode other) {
                                        return one.Name.compareTo(other.Name);
                                    }
                                });
                    // Children are added in sorted order, so each Gemeinde lists its Gemarkungen
                    // alphabetically.
                    for (GmkTreeNode Node : GmkList) {
                        if (Node.UpNode != null) {
                            Node.UpNode.add(Node);
                            // Fills GmkTable with Gemarkung code to (Gemeinde code to node).
                            // OnLeaveGemark and TreeSync use it to find a node from typed codes.
                            Hashtable GmkGmd = (Hashtable) GmkTable.get(Node.Code);
                            if (GmkGmd == null) {
                                GmkTable.put(Node.Code, GmkGmd = new Hashtable());
                            }
                            // A second row with the same Gemarkung and Gemeinde codes replaces the
                            // earlier node in this table, but both nodes stay in the tree.
                            GmkGmd.put(((GmkTreeNode) Node.UpNode).Code, Node);
                        }
                    }
                    GmkList.clear();

                    // sort Geminden and add to Landkreise
                    GmdList.sort(new Comparator<GmkTreeNode>() {
                                    @Override
                                    public int compare(GmkTreeNode one, GmkTreeNode other) {
                                        return one.Name.compareTo(other.Name);
                                    }
                                });
                    // Gemeinden are attached to Landkreise in name order; those without a known
                    // Landkreis are dropped.
                    for (GmkTreeNode Node : GmdList) {
                        if (Node.UpNode != null) {
                            Node.UpNode.add(Node);
                        }
                    }
                    GmdList.clear();
                }

                // attach the Landkreise and redisplay the tree on the event dispatch thread
                SwingUtilities.invokeLater(
                    new Runnable () {
                        @Override
                        public void run() {
                            // Attaching to the visible tree happens only here on the event
                            // dispatch thread; it runs even when the Gemeinde query failed,
                            // leaving Landkreise without children.
                            for (GmkTreeNode Node : LkrList) {
                                LandNode.add(Node);
                            }
                            LkrList.clear();
                            // nodeStructureChanged on the root makes the tree redisplay the nodes
                            // added outside the model.
                            DefaultTreeModel GmkModel = (DefaultTreeModel) GmkTree.getModel();
                            GmkModel.nodeStructureChanged(((DefaultMutableTreeNode) GmkModel.getRoot()));

                            // With the hierarchy in place, the preset Gemarkung or Gemeinde can
                            // now be found and selected.
                            TreeSync();
                        }
                    });
            }
        }
        catch(Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared label format, e.g. code 1234 and name "Musterdorf" give "(1234) Musterdorf".
     */
    protected static String ItemText(int Code, String Name) {
        return "(" + String.valueOf(Code) + ") " + Name;
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * Test if our plot is identified
     * @return true if plot is identified
     *         false if state is incomplete
     */
    private boolean IsIdentComplete() {
        // Flur 0 is accepted only for Bayern, whose Flur field is disabled; other Länder need Flur
        // 1 or higher. A Zähler is always required, the Nenner never.
        int FlurMin = (ActState.Land == Bay) ? 0 : 1;
        return ActState.Land > 0 && ActState.Gemark.Code > 0 && ActState.Flur >= FlurMin && ActState.Zaehl > 0;
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * get the Land node with the passed Land code
     * @param LandCode
     */
    GmkTreeNode GetLandNode(int LandCode) {
        // The root's children are the Land nodes; jbInit adds exactly one. Null is returned when
        // no code matches.
        DefaultMutableTreeNode Root = (DefaultMutableTreeNode) (GmkTree.getModel().getRoot());
        for (Enumeration nChild = Root.children(); nChild.hasMoreElements() ;) {
            GmkTreeNode LandNode = (GmkTreeNode) nChild.nextElement();
            if (LandNode.Code == LandCode)
                return LandNode;
        }
        return null;
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * sync the tree selection to the current location
     */
    private void TreeSync() {
        // Chooses the tree path for the current state: the Gemarkung node when a Gemarkung is set,
        // otherwise the Gemeinde node.
        try {
            GmkTree.clearSelection();
            TreePath SelPath = null;

            // LandNode is only needed for the Gemeinde search below.
            GmkTreeNode LandNode = GetLandNode(ActState.Land);
            // A Gemarkung node is found only when its Gemarkung and Gemeinde codes both match
            // GmkTable. Example: Gemarkung 1234 under Gemeinde 162000 is found only while
            // ActState.Gemein.Code is 162000.
            if (ActState.Gemark.Code > 0) {
                Hashtable GmdTable = (Hashtable) GmkTable.get(ActState.Gemark.Code);
                if (GmdTable != null) {
                    GmkTreeNode GmkNode = (GmkTreeNode) GmdTable.get(ActState.Gemein.Code);
                    if (GmkNode != null) {
                        SelPath = new TreePath(GmkNode.getPath());
                    }
                }
            }
            else if (ActState.Gemein.Code > 0) {
                // The Landkreis is taken as the Gemeinde code divided by 1000 with integer
                // division, e.g. 162000 gives 162. Only a direct child of the Land node with that
                // code is searched.
                int LkrCode = ActState.Gemein.Code / 1000;
                GmkTreeNode LkrNode = null;

                // A linear scan over the Landkreis children of the Land node.
                for (Enumeration nChild = LandNode.children(); nChild.hasMoreElements() ;) {
                    GmkTreeNode Node = (GmkTreeNode) nChild.nextElement();
                    if (Node.Code == LkrCode) {
                        LkrNode = Node;
                        break;
                    }
                }

                // Without a matching Landkreis, no path is found and row 0 is selected.
                if (LkrNode != null)
                    for (Enumeration nChild = LkrNode.children(); nChild.hasMoreElements() ;) {
                        GmkTreeNode Node = (GmkTreeNode) nChild.nextElement();
                        if (Node.Code == ActState.Gemein.Code) {
                            SelPath = new TreePath(Node.getPath());
                            break;
                        }
                    }
            }

            // Copied to a final local so that the runnable below can use it.
            final TreePath SelectPath = SelPath;
            // The selection is applied later on the event dispatch thread. A path that was not
            // found selects row 0, which is the Land node because the root is hidden.
            SwingUtilities.invokeLater(
                new Runnable () {
                    @Override
                    public void run() {
                        btnOK.setEnabled(IsIdentComplete());
                        if (SelectPath == null)
                            GmkTree.setSelectionRow(0);
                        else {
                            GmkTree.expandPath(SelectPath);
                            GmkTree.setSelectionPath(SelectPath);
                            GmkTree.scrollPathToVisible(SelectPath);
                        }
                    }
                });
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * Open 'Gemeindeliste' with current Landkreis
     */
    private void OnSelGmd() {
        // The Gemeinde chooser is modal, so the result can be read right after setVisible returns.
        CDlgAreaGmdGeo DlgAreaGmd =
                new CDlgAreaGmdGeo(DlgExt.MainFrame, "Gemeinde auswählen");
        DlgAreaGmd.setVisible(true);
        // Only an accepted choice changes the state; a cancel leaves everything as it was.
        if (DlgAreaGmd.DlgExt.CloseStatus == 1) {
            // The parcel list is disabled until a Gemarkung is chosen again, even when the same
            // Gemeinde was picked.
            selFlst.setEnabled(false);
            selGmk.setEnabled(true);
            selGmk.requestFocus();

            // check if ActGmd has changed
            if (ActState.Gemein.Code != DlgAreaGmd.GmdCode) {
                // Delete Gemarkung selection
                // if  Gemeinde has changed
                ActState.Gemark.Code = 0;
                ActState.Gemark.Text = "";
                txtGmk.setText("");
                txtGemark.setText("");
            }
            // A changed Gemeinde clears the Gemarkung first, so the old Gemarkung cannot stay
            // paired with the new Gemeinde.
            ActState.Gemein.Code = DlgAreaGmd.GmdCode;
            ActState.Gemein.Text = DlgAreaGmd.GmdStr;
            txtGmd.setText(ItemText(ActState.Gemein.Code, ActState.Gemein.Text));
            // With the Gemarkung cleared, TreeSync selects the Gemeinde node.
            TreeSync();
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * Open 'Gemarkungsliste' within the current Gemeinde
     */
    private void OnSelGmk() {
        // Two-column chooser of the Gemarkungen of the current Gemeinde.
        Object[][] HeaderInfo = {{"Code", 52},
                                 {"Gemarkung", 250}};
        String SqlSel = null;
        String GmdCode = String.valueOf(ActState.Gemein.Code);
        String GeoConnect = DlgExt.MainFrame.GetGeoConnect();

        // The table names depend on the geo connection's database type, as in ReadTree.
        switch (DlgExt.MainFrame.GetMainInterface().getDatabaseType(GeoConnect)) {
        case 1:
        case 4:
            SqlSel = "Select GEMARK.GMKG_SCHL_NUM,GEMARK.GMKG_NAME from RIS.GEMARK, RIS.GEM_GEMARK" +
                     " where (GEMARK.GMKG_SCHL = GEM_GEMARK.GMKG_SCHL" +
                     " and GEM_GEMARK.GKZ ="+GmdCode+")";
            break;
        case 5:
            SqlSel = "Select GEMARK.GMKG_SCHL_NUM,GEMARK.GMKG_NAME from GEMARK,GEM_GEMARK" +
                     " where GEMARK.GMKG_SCHL = GEM_GEMARK.GMKG_SCHL" +
                     " and GEM_GEMARK.GKZ ="+GmdCode;
            break;
        default:
            SqlSel = "Unknown Database Type";
        }

        // The chooser runs the query itself on the geo connection.
        CDlgTableSel DlgTableSel =
            new CDlgTableSel(DlgExt.MainFrame, "Gemarkung auswählen",
                             "res_areagmk.gif", GeoConnect, SqlSel, HeaderInfo, 0, 1);
        DlgTableSel.setVisible(true);
        if (DlgTableSel.DlgExt.CloseStatus == 1) {
            // Code and name come from the selected row's first two columns; a non-numeric code
            // becomes 0.
            ActState.Gemark.Code = ToIntNum(DlgTableSel.GetStrValue(DlgTableSel.GetSelected(), 0));
            ActState.Gemark.Text = DlgTableSel.GetStrValue(DlgTableSel.GetSelected(), 1);
            txtGmk.setText(ItemText(ActState.Gemark.Code, ActState.Gemark.Text));
            // Only codes from 1 to 9999 fit the four-digit field and enable the parcel list.
            if (ActState.Gemark.Code > 0 && ActState.Gemark.Code <= 9999) {
                txtGemark.setText(String.valueOf(ActState.Gemark.Code));
                selFlst.setEnabled(true);
            } else {
                txtGemark.setText("");

            }
            // Selects the chosen Gemarkung in the tree, if it belongs to the current Gemeinde.
            TreeSync();
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * Open 'Flurstuecksliste' in the current Gemarkung with entered Flurstucksname
     */
    private void OnSelFlst() {
        // The list uses the typed Zähler and Nenner as filters; an empty Zähler reads as 0, which
        // means no Zähler filter.
        ActState.Zaehl = ToIntNum(txtZaehl.getText());
        // An empty Nenner field becomes -1, so no Nenner condition is added.
        ActState.Nenn = txtNenn.getText().length() > 0 ? ToIntNum(txtNenn.getText()) : -1;
        // Nothing happens when no source is available.
        ASourceType SourceType = (ASourceType) cmbSources.getSelectedItem();
        // A parcel accepted from the list ends the dialog as if OK had been pressed, storing it
        // into MemState.
        if (SourceType != null && SourceType.FlstList(ActState) == 1) {
            Close(true);
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * Test the plausibilty of the entered Gemarkung code
     * Copy Gemeinde and Gemarkungen name to the text fields
     */
    private void OnLeaveGemark() {
        // Runs on focus loss and on Enter; a non-numeric or empty field reads as 0.
        int GmkNum = ToIntNum(txtGemark.getText());
        // An unchanged code does nothing, which also keeps repeated focus changes from clearing
        // the Gemeinde.
        if (GmkNum != ActState.Gemark.Code) {
            // A code from 1 to 9999 is taken even when it is not in the tree table; the name then
            // stays empty.
            if (GmkNum > 0 && GmkNum <= 9999) {
                txtGmk.setText("");
                ActState.Gemark.Text = "";
                ActState.Gemark.Code = GmkNum;
                // Null while the tree is still loading or when the code does not exist; the
                // Gemeinde is then left unchanged.
                Hashtable GmdTable = (Hashtable) GmkTable.get(GmkNum);

                if (GmdTable != null) {
                    GmkTreeNode GmkNode = null;
                    // A Gemarkung owned by one Gemeinde is resolved directly; a shared one needs
                    // the current Gemeinde to choose.
                    if (GmdTable.size() == 1) {
                       GmkNode = (GmkTreeNode) GmdTable.get(GmdTable.keys().nextElement());
                    }
                    else {
                       // If the current Gemeinde is not one of the owners, no node is found and
                       // the Gemeinde is cleared below.
                       GmkNode = (GmkTreeNode) GmdTable.get(ActState.Gemein.Code);
                    }

                    // The found node's parent becomes the current Gemeinde, so typing a code alone
                    // sets both display fields.
                    if (GmkNode != null) {
                        ActState.Gemark.Text = GmkNode.Name;
                        if (GmkNode.UpNode != null) {
                            ActState.Gemein.Code = GmkNode.UpNode.Code;
                            ActState.Gemein.Text = GmkNode.UpNode.Name;
                            txtGmd.setText(ItemText(GmkNode.UpNode.Code, GmkNode.UpNode.Name));
                            txtGmk.setText(ItemText(GmkNode.Code, GmkNode.Name));
                            selGmk.setEnabled(true);
                        }
                    } else {
                        // With an ambiguous Gemarkung and no matching Gemeinde, the Gemeinde is
                        // reset and the Gemarkung chooser disabled.
                        txtGmd.setText("");
                        selGmk.setEnabled(false);
                        ActState.Gemein.Code = 0;
                        ActState.Gemein.Text = "";
                    }
                }
            } else {
                // A code of 0 or above 9999 clears both the field and the state.
                txtGmk.setText("");
                txtGemark.setText("");
                ActState.Gemark.Code = 0;
                ActState.Gemark.Text = "";
            }
            // Moves the tree selection to the new state.
            TreeSync();
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * build the query for the stored plot with the selected source
     * @return the query of the selected source
     */
    public String SingleQuery() {
        // Uses MemState, i.e. the last accepted parcel, not the unsaved ActState.
        ASourceType SourceType = (ASourceType) cmbSources.getSelectedItem();
        if (SourceType != null) {
            return SourceType.SingleQuery(MemState);
        }
        return "";
    }

    /**
     * Zoom layer alias of the selected source, or "" when no source is offered.
     */
    protected String ZoomLayerName() {
        ASourceType SourceType = (ASourceType) cmbSources.getSelectedItem();
        if (SourceType != null) {
            return SourceType.ZoomLayer;
        }
        return "";
    }
    
    /**
     * Query layer alias of the selected source, or "" when no source is offered.
     */
    protected String QueryLayerName() {
        ASourceType SourceType = (ASourceType) cmbSources.getSelectedItem();
        if (SourceType != null) {
            return SourceType.QueryLayer;
        }
        return "";
    }

    //-----------------------------------------------------------------------------------------------------------

    static int ToIntNum(String Int) {
        // Returns 0 for an empty string and for text that does not parse, e.g. "12a" gives 0.
        int Num = 0;
        if (Int.length() >  0) {
            try {
                Num = Integer.parseInt(Int);
            } catch(Throwable e) {
            }
        }
        return Num;
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * Keystrokes, which will be registered even if in another window
     */
    private boolean OnKeyEvent(KeyEvent e) {
        // Called for key events of the whole application. getFocusOwner() returns null when this
        // dialog is not focused, so keys in other windows are not handled.
        Component Focused;
        // Focused is also used by the digit filter below, and it is null there when the dialog has
        // no focus.
        if ((Focused = getFocusOwner()) != null)
            // Escape and Return
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                int KeyCode = e.getKeyCode();
                switch (KeyCode) {
                // Enter on a chooser button or on Cancel triggers that button.
                case KeyEvent.VK_ENTER:
                    // Enter with focus elsewhere checks the Gemarkung field and then runs OK if it
                    // is enabled, otherwise opens the parcel list.
                    if (Focused == selGmd)
                        OnSelGmd();
                    else if (Focused == selGmk)
                        OnSelGmk();
                    else if (Focused == selFlst)
                        OnSelFlst();
                    else if (Focused == btnCancel)
                        OnCancel();
                    else if (txtLand.getText().length() > 0 && txtGemark.getText().length() > 0) {
                        // Resolves the Gemarkung first, so Enter works even before the field loses
                        // focus.
                        OnLeaveGemark();
                        if (btnOK.isEnabled())
                            OnOK();
                        else
                            OnSelFlst();
                    }
                    break;
                // Escape closes without storing, whatever component has focus.
                case KeyEvent.VK_ESCAPE:
                    Close(false);
                    break;
                }
            }

        // Digit filter
        if (e.getID() == KeyEvent.KEY_RELEASED) {
            // Runs after a key is released in one of the five identifier fields, when the text
            // already contains the typed character.
            if (Focused == txtLand || Focused == txtGemark || Focused == txtFlur || Focused == txtZaehl || Focused == txtNenn) {
                // The dialog extender checks the field's text against digits first.
                DlgExt.CheckDigitField((JTextField) Focused, "");
                JTextField TextField = (JTextField) Focused;
                String Text = TextField.getText();
                // Leading zeros are stripped. "007" becomes "7". In other fields "0" or "00000" is
                // cleared, while the Nenner keeps or is set to "0", since Nenner 0 is a valid
                // entry.
                if (Text.startsWith("0")) {
                    // Values up to 9999 are rewritten without zeros. The limits on field length
                    // mean a text starting with "0" never has more than four significant digits.
                    int TxtNum = ToIntNum(Text);
                    if (TxtNum > 0 && TxtNum <= 9999)
                        TextField.setText(String.valueOf(TxtNum));
                    else if (Focused != txtNenn) {
                        TextField.setText("");
                    } else if (Text.compareTo("0") != 0) {
                        TextField.setText("0");
                    }
                }
                // The parcel list button follows the typed Gemarkung, enabled only for 1 to 9999.
                if (Focused == txtGemark) {
                    int GmkNum = ToIntNum(txtGemark.getText());
                    selFlst.setEnabled(GmkNum > 0 && GmkNum <= 9999);
                }
                // The Zähler is copied into ActState on each key so the OK button follows
                // IsIdentComplete while typing.
                if (Focused == txtZaehl) {
                    ActState.Zaehl = ToIntNum(txtZaehl.getText());
                    btnOK.setEnabled(IsIdentComplete());
                }
            }
        }

        // Returning false lets every key event continue to its normal target.
        return false;
    }

    //-----------------------------------------------------------------------------------------------------------
    /**
     * if OK pressed write back entered data and close dialog
     */
    private void OnOK() {
        // The fields are read again here because only the Zähler is kept up to date while typing.
        ActState.Zaehl = ToIntNum(txtZaehl.getText());
        ActState.Nenn = txtNenn.getText().length() > 0 ? ToIntNum(txtNenn.getText()) : -1;
        ASourceType SourceType = (ASourceType) cmbSources.getSelectedItem();
        // The dialog closes only when the source resolved exactly one parcel; otherwise it stays
        // open for corrections.
        if (SourceType != null && SourceType.SingleSelect(ActState) == 1) {
            Close(true);
        }
    }

    //-----------------------------------------------------------------------------------------------------------

    private void OnCancel() {
        // Closes without copying ActState, so MemState keeps the previous parcel.
        Close(false);
    }

    //-----------------------------------------------------------------------------------------------------------

    private void Close(boolean OK) {
        // Only an accepted parcel is stored and marked with CloseStatus 1 for the caller.
        if (OK) {
            // Copies into the static state, so the next dialog and SingleQuery() see this parcel.
            ActState.Clone(MemState);
            DlgExt.CloseStatus = 1;
        }
        // Goes through the overridden dispose, which also removes the key dispatcher.
        dispose();
    }

    /**
     * Removes the application-wide key dispatcher first; otherwise OnKeyEvent would keep being
     * called after the dialog is closed.
     */
    public void dispose() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
        super.dispose();
    }
    
    /**
     * Text document that rejects any insert which would make the text longer than the limit.
     */
    protected class LimitedDocument extends PlainDocument {

       /**
        * At least 1, since the constructor ignores smaller values.
        */
       private int Limit = 1;

       LimitedDocument(int Limit) {
          // A limit of 0 or less keeps the default of one character.
          if (Limit > 1)
              this.Limit = Limit; 
       }
    
       /**
        * Override to test for Limit and then call super method.
        */
       @Override
       public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
          // A null insert is ignored rather than passed on.
          if (str == null) {
             return;
          }
          // An insert that does not fit is dropped whole, not cut. Example: pasting "12345" into
          // an empty field with limit 4 inserts nothing.
          if (getLength() + str.length() <= Limit) {
             super.insertString(offset, str, attr);
          }
       }
    } // class LimitedDocument
}
