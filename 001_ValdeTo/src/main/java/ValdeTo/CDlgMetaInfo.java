/*
 * Shows the metadata of one map layer in a non-modal dialog: title, visible scale range, abstract
 * text, legend and links. SetLayer fills the immediate parts at once, then starts a MetaRequester
 * (web service metadata, optional text URL and WMS capabilities) or a DirectRequester (legend
 * only) as a background thread. The running thread is kept in RequestThread and passes itself to
 * every callback; InitProgress, ReportStatus, SetAbstract, SetLinks and SetLegend act only while
 * it is still the current one, so results of a superseded request are dropped. Worker updates
 * reach the UI through SwingUtilities.invokeLater, and ResetAbstractThread ends a request by
 * clearing the token, hiding the progress bar and showing the collected errors.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements IMetaStatus so the worker threads can drive its progress bar; SetLayer passes the
 * dialog itself to them as that status object.
 */
public class CDlgMetaInfo extends JDialog implements IMetaStatus {

    /**
     * Supplies main frame, UI scaling and centering; it is created before jbInit because jbInit
     * already uses it for CenterParent and the link column widths.
     */
    protected CDialogExtender DlgExt = null;
    protected JPanel MainPanel = null, VisiPanel = null, LinkPanel = null;
    private JScrollPane LinkPane = null;
    private CTableView LinkTable = null;
    private JTabbedPane TitlePane = null, VisiblePane = null, AbstractPane = null;
    private JScrollPane scrAbstract = null;
    /**
     * Hidden until InitProgress of the current request shows it; ResetAbstractThread hides it
     * again.
     */
    JProgressBar Progress = null;
    private JLabel lblTo = null;
    private JLabel lblNumTo = null;
    private JLabel lblNumFrom = null;
    private JLabel lblDpi = null;
    private JLabel lblScale = null;
    private JCheckBox StaticBand = null;
    private JTextArea txtAbstract = null;
    private JButton LinkShow = null, btnClose = null;
    /**
     * Token of the active background request, null when none runs. Each SetLayer replaces it,
     * which turns the previous thread's later callbacks into no-ops without stopping that thread.
     */
    private Thread RequestThread = null;
    /**
     * Base label of the checkbox; UpdateDpi appends the display Dpi to it, and non-static layers
     * reset it to this text.
     */
    private final String StaticText = "Statischer Bereich";
    /**
     * Layer last passed to SetLayer; UpdateDpi reads its scale limits.
     */
    private CLayerInfo InfoLayer = null;
    /**
     * Reference pixel size of an image service; a value above zero marks the scale range as static
     * and is the numerator of the ratio in UpdateDpi.
     */
    private double RefPxSize = 0;
    /**
     * Position of the Legende tab in AbstractPane, after Inhalt (0) and before Verknüpfungen (2);
     * every legend replacement and every collector lookup of the legend scroll pane uses it.
     */
    private final int LegendTabIndex = 1;

    // Konstruktor
    //  Erzeugt einen neuen Dialog.
    //  Parameter:
    //  MainFrame           Hauptfenster
    //  Title               Überschrift
    public CDlgMetaInfo(CMainFrame MainFrame, String Title) {
        // The owner is the main frame's top-level window; false makes the dialog non-modal, so the
        // map stays usable while requests run.
        super(MainFrame.GetToplevelFrame(), Title, false);
        try {
            DlgExt = new CDialogExtender(MainFrame, this, "res_layer.gif");
            jbInit();
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }

    // jbInit
    //  Erzeugt und platziert die Steuerelemente des Dialogs.
    void jbInit() throws Exception {
        this.setSize(new Dimension(500, 420));

        Progress = new JProgressBar(JProgressBar.HORIZONTAL);
        Progress.setPreferredSize(new Dimension(220, 20));
        Progress.setVisible(false);
        // Indeterminate mode is set only here; InitProgress later changes just the maximum, the
        // value and the visibility.
        Progress.setMinimum(0); Progress.setMaximum(1); Progress.setValue(0);
        Progress.setStringPainted(true); Progress.setIndeterminate(true);

        TitlePane = new JTabbedPane();
        TitlePane.setFocusable(false);
        TitlePane.setPreferredSize(new Dimension(420, 22));
        // The single tab only frames the title; SetLayer writes the layer text into its tab title.
        TitlePane.addTab("Thema", new JLabel());

        VisiPanel = new JPanel(new GridBagLayout());
        lblDpi = new JLabel("Dpi");
        lblDpi.setForeground(Color.black);
        lblScale = new JLabel("Im Maßstabsbereich   von ");
        lblScale.setForeground(Color.black);
        lblTo = new JLabel("bis "); lblTo.setForeground(Color.black);
        lblNumTo = new JLabel(); lblNumTo.setForeground(Color.black);
        lblNumTo.setPreferredSize(new Dimension(105, 20));
        lblNumTo.setHorizontalAlignment(SwingConstants.CENTER);
        lblNumTo.setBorder(BorderFactory.createLoweredBevelBorder());
        lblNumFrom = new JLabel(); lblNumFrom.setForeground(Color.black);
        lblNumFrom.setHorizontalTextPosition(SwingConstants.CENTER);
        lblNumFrom.setPreferredSize(new Dimension(105, 20));
        lblNumFrom.setHorizontalAlignment(SwingConstants.CENTER);
        lblNumFrom.setBorder(BorderFactory.createLoweredBevelBorder());
        // Disabled and not focusable; its state is set only by SetLayer and UpdateDpi.
        StaticBand = new JCheckBox(StaticText);
        StaticBand.setFocusable(false); StaticBand.setEnabled(false);
        // Mausbedienung der Checkbox unterbinden, sie dient nur der Anzeige
        MouseListener[] CheckList = StaticBand.getListeners(MouseListener.class);
        for (int i = CheckList.length - 1; i >= 0; i--)
            StaticBand.removeMouseListener(CheckList[i]);
        // Row 0 holds label, lower scale, "bis" and upper scale; row 1 holds the checkbox spanning
        // all four columns.
        VisiPanel.add(lblScale, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(4, 2, 0, 2), 0, 0));
        VisiPanel.add(lblNumFrom, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(3, 0, 0, 0), 0, 0));
        VisiPanel.add(lblTo, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(4, 12, 0, 2), 0, 0));
        VisiPanel.add(lblNumTo, new GridBagConstraints(3, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(3, 0, 0, 0), 0, 0));
        VisiPanel.add(StaticBand, new GridBagConstraints(0, 1, 4, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(1, 0, 0, 0), 0, 0));
        VisiblePane = new JTabbedPane();
        VisiblePane.setFocusable(false);
        VisiblePane.setPreferredSize(new Dimension(420, 80));
        VisiblePane.addTab("Sichtbarkeit", VisiPanel);

        LinkPanel = new JPanel(new GridBagLayout());
        LinkTable = new CTableView();
        LinkPane = new JScrollPane(LinkTable);
        LinkPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        LinkPane.setPreferredSize(new Dimension(408, 87));
        // Stays disabled while the link table is empty, see SetLinksTable.
        LinkShow = new JButton("Klicken Sie hier, um die Adresse im Browser aufzurufen",
                new ImageIcon(CMainFrame.class.getResource("res_link.gif")));
        LinkShow.setPreferredSize(new Dimension(380, 24));
        LinkPanel.add(LinkPane, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 8, 0), 0, 0));
        LinkPanel.add(LinkShow, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        txtAbstract = new JTextArea();
        txtAbstract.setWrapStyleWord(true);
        txtAbstract.setLineWrap(true);
        txtAbstract.setEditable(false);
        scrAbstract = new JScrollPane(txtAbstract);
        scrAbstract.setBorder(null);
        AbstractPane = new JTabbedPane();
        AbstractPane.setFocusable(false);
        AbstractPane.setPreferredSize(new Dimension(420, 158));
        AbstractPane.addTab("Inhalt", scrAbstract);
        // This empty panel is replaced by a scroll pane on every SetLayer and again by SetLegend
        // once a legend arrives.
        AbstractPane.addTab("Legende", new JPanel());
        AbstractPane.addTab("Verknüpfungen", LinkPanel);

        btnClose = new JButton("Schließen"); btnClose.setPreferredSize(new Dimension(90, 28));

        MainPanel = new JPanel();
        MainPanel.setLayout(new GridBagLayout());
        MainPanel.add(TitlePane, new GridBagConstraints(0, 0, 3, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(10, 10, 0, 10), 0, 0));
        MainPanel.add(VisiblePane, new GridBagConstraints(0, 1, 3, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(10, 10, 0, 10), 0, 0));
        MainPanel.add(AbstractPane, new GridBagConstraints(0, 2, 3, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        MainPanel.add(btnClose, new GridBagConstraints(0, 3, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 42, 16, 10), 0, 0));
        MainPanel.add(Progress, new GridBagConstraints(1, 3, 2, 1, 0, 0,
               GridBagConstraints.EAST, GridBagConstraints.NONE,
               new Insets(5, 25, 16, 10), 0, 0));

        this.getContentPane().add(MainPanel);
        DlgExt.CenterParent();

        // Builds the empty two-column link table once, so the columns are sized and LinkShow is
        // disabled before any layer is shown.
        SetLinksTable(new Object[0][2]);

        // Escape-Globalhandler
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Registered with the global focus manager, so it sees every key press of the
                // application; it consumes Escape only while this dialog has focus and otherwise
                // returns false so normal dispatch continues.
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                        if (CDlgMetaInfo.this.isFocused()) {
                            CDlgMetaInfo.this.dispose();
                            return true;
                        }
                }
                return false;
            }
        });
        // LinkShow-Ereignisverwaltung
        LinkShow.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object Cell;
                int SelRow;
                // Opens the URL column (index 1) of the selected row; nothing happens without a
                // selection or when that cell is null.
                if ((SelRow = LinkTable.getSelectedRow()) >= 0)
                    if ((Cell = LinkTable.getValueAt(SelRow, 1)) != null)
                        DlgExt.MainFrame.ShowUrl(Cell.toString());
            }
        });
        // Schließen-Ereignisverwaltung
        btnClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) { CDlgMetaInfo.this.dispose(); }
        });

    }

    // GetXmlText
    //  Gibt den Text des übergebenen DOM-Knotens zurück.
    //  Parameter:
    //  XmlNode         Gewünschter XML-Knoten
    //  Ergebnis:       Text oder "" bei Fehler
    private String GetXmlText(Node XmlNode) {
        // Reads only the first child's value: <URL>abc</URL> gives "abc", while a null node, an
        // empty element or a first child that is an element (node value null) gives "". Text after
        // a nested element is not included.
        String Text = "";
        Node FirstChild;
        String Value;

        if (XmlNode != null)
            if ((FirstChild = XmlNode.getFirstChild()) != null)
                if ((Value = FirstChild.getNodeValue()) != null)
                    Text = Value;
        return Text;
    }

    // AddError
    //  Fügt die Fehlerzeichenfolge in den Fehlerpuffer ein.
    //  Parameter:
    //		Error       Einzufügende Fehlerzeichenfolge.
    //		ErrorBuffer	Fehlerpuffer-Parameter für alle möglichen Fehlerzeichenfolgen.
    public void AddError(String Error, StringBuilder ErrorBuffer) {
        AddError(Error, ErrorBuffer, -1);
    }

    // AddError
    //  Fügt die Fehlerzeichenfolge in den Fehlerpuffer ein.
    //  Parameter:
    //		Error       Einzufügende Fehlerzeichenfolge.
    //		ErrorBuffer	Fehlerpuffer-Parameter für alle möglichen Fehlerzeichenfolgen.
    //      Position    Platzierposition, -1 für Anhängen
    public void AddError(String Error, StringBuilder ErrorBuffer, int Position) {
        // Appending puts a blank line between entries but none before the first, so "A" then "B"
        // gives "A\n\nB". Inserting at Position adds no separator; the caller has to include it,
        // as MetaRequester does for the legend notice.
        if (Position < 0) {
            if (ErrorBuffer.length() > 0)
                ErrorBuffer.append("\n\n");
            ErrorBuffer.append(Error);
        } else
            ErrorBuffer.insert(Position, Error);
    }

    // ShowError
    //  Zeigt eine Nachricht an.
    //  Parameter:
    //  Error		aufbereiteter Fehlertext
    public void ShowError(final String Error) {
        // Deferred to the event thread because ResetAbstractThread calls it from the worker
        // threads.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                DlgExt.MainFrame.MessageBox(Error, 0,
                        DlgExt.UIScaler.ScaleDimension(new Dimension(420, 210)));
            }
        });
    }

    // IMetaStatus
    // InitProgress
    //  Initialisiert die Fortschrittsanzeige.
    //  Parameter:
    //  Requester       zugehöriger Thread
    //  Maximum         Fortschrittsmaximum
    @Override
    public void InitProgress(Thread Requester, int Maximum) {
        // Calls from a superseded thread are ignored; the bar starts at value 1 of Maximum and
        // each ReportStatus adds one.
        if (Requester == RequestThread) {
            Progress.setMinimum(0);
            Progress.setMaximum(Maximum);
            Progress.setVisible(true);
            Progress.setValue(1);
        }
    }

    /**
     * Advances the bar by one for the current request only; reports of other threads are ignored.
     */
    @Override
    public void ReportStatus(Thread Requester) {
        if (Requester == RequestThread)
            Progress.setValue(Progress.getValue() + 1);
    }

    /**
     * Called once at the end of each worker's run, also after exceptions. Only the current thread
     * clears RequestThread and hides the bar, so an old request finishing late cannot hide the
     * progress of a newer one; its errors are dropped as well. Errors of the current one appear
     * together in one message box.
     */
    public void ResetAbstractThread(Thread Abstracter, StringBuilder ErrorBuf) {
        synchronized(this) {
            if (Abstracter == RequestThread) {
                RequestThread = null;
                Progress.setVisible(false);
                if (ErrorBuf.length() > 0)
                    ShowError(ErrorBuf.toString());
            }
        }
    }

    /**
     * Collapsing the selection at offset 0 leaves the caret at the start of the new text.
     */
    private void SetAbstractText(String Abstract) {
        txtAbstract.setText(Abstract);
        txtAbstract.setSelectionStart(0); txtAbstract.setSelectionEnd(0);
    }

    /**
     * Checks the token under the dialog's lock, the same lock SetLayer holds while replacing it,
     * then defers the text update to the event thread.
     */
    public void SetAbstract(final String Abstract, Thread Abstracter) {
        synchronized(this) {
            if (Abstracter == RequestThread)
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() { SetAbstractText(Abstract); }
                });
        }
    }

    /**
     * Wraps the finished legend panel in a new scroll pane at the Legende tab, replacing the empty
     * one SetLayer installed.
     */
    public void SetLegend(final JPanel LegendPanel, Thread Abstracter) {
        synchronized(this) {
            if (Abstracter == RequestThread)
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() { AbstractPane.setComponentAt(LegendTabIndex, new JScrollPane(LegendPanel)); }
                });
        }
    }

    /**
     * LinkList holds Object[]{name, url} pairs as built by MetaRequester; toArray turns them into
     * the rows of the table model.
     */
    public void SetLinks(final ArrayList LinkList, Thread Abstracter) {
        synchronized(this) {
            if (Abstracter == RequestThread)
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        SetLinksTable((Object[][]) LinkList.toArray(new Object[LinkList.size()][0]));
                    }
                });
        }
    }

    /**
     * Rebuilds the model on each call. Column 0 gets 120 scaled pixels and column 1 the rest of
     * GetMaxViewWidth for the row count, so the table fills the view without a horizontal
     * scrollbar. The first row is preselected so LinkShow works without a click, and the button is
     * enabled only when rows exist.
     */
    private void SetLinksTable(final Object[][] Data) {
        LinkTable.setModel(new DefaultTableModel(Data, new String[]{"N", "A"}));
        int rct = LinkTable.getRowCount();
        int cw1 = DlgExt.UIScaler.ScaleInt(120);
        LinkTable.SetColumnInfo(0, "Name", cw1);
        LinkTable.SetColumnInfo(1, "Adresse (URL)", LinkTable.GetMaxViewWidth(rct) - cw1);
        if (rct > 0)
            LinkTable.getSelectionModel().addSelectionInterval(0, 0);
        LinkShow.setEnabled(rct > 0);
    }

    // SetLayer
    //  Setzt einen Anzeigefensterinhalt.
    //  Parameter:
    //      LayerInfo           Beschreibungsdaten des ausgewählten Layers
    //      SubLayers           Untergeordnete Dienste, die den Layer bestücken
    //      TreeOrder           Hierarchie-Informationen
    //      RefPxSize           berechnete Pixelgröße für Bilddienste
    public void SetLayer(final CLayerInfo LayerInfo, TreeLayerInfo SubLayers, ArrayList TreeOrder, double RefPxSize) {
        // Holding the lock while RequestThread is replaced keeps a worker's Set* call from
        // checking the token in the middle of the switch.
        synchronized(this) {
            // RefPxSize above zero marks an image service with a static scale range; zero or less
            // shows the layer's own ScaleMin and ScaleMax.
            boolean IsStatic = RefPxSize > 0;
            boolean MetaInfo, IsWMS;

            InfoLayer = LayerInfo;
            this.RefPxSize = RefPxSize;
            TitlePane.setTitleAt(0, LayerInfo.Text);
            StaticBand.setSelected(IsStatic);
            StaticBand.setEnabled(IsStatic);
            // Tooltips are cleared here because only the static branch (UpdateDpi) sets them.
            lblNumFrom.setToolTipText(null); lblNumTo.setToolTipText(null);
            if (IsStatic) {
                UpdateDpi();
            } else {
                // A limit of 0 or less means no lower bound and leaves the field empty; ScaleMin
                // 25000 shows "1 : 25.000" with '.' grouping.
                if (LayerInfo.ScaleMin > 0)
                    lblNumFrom.setText("1 : " + GetScale(LayerInfo.ScaleMin));
                else
                    lblNumFrom.setText("");
                // An upper limit of 0 or Integer.MAX_VALUE counts as unlimited and leaves the
                // field empty.
                if (LayerInfo.ScaleMax > 0 && LayerInfo.ScaleMax < Integer.MAX_VALUE)
                    lblNumTo.setText("1 : " + GetScale(LayerInfo.ScaleMax));
                else
                    lblNumTo.setText("");
                StaticBand.setText(StaticText);
            }
            // Clears abstract, legend and links of the previous layer before the new request fills
            // them.
            txtAbstract.setText("");
            AbstractPane.setComponentAt(LegendTabIndex, new JScrollPane(new JPanel()));
            SetLinksTable(new Object[0][2]);
            String Abstract = "";
            // Layers named WmsLayerBaseNode get no metadata request, only a legend.
            MetaInfo = LayerInfo.Name.compareTo("WmsLayerBaseNode") != 0;
            // Only a GetGeoServiceType result of 1 enables the capabilities lookup in
            // MetaRequester.
            IsWMS = DlgExt.MainFrame.GetGeoServiceType(LayerInfo.MapService) == 1;
            // Direkt angebundene Dienste: Beschreibung aus den Verbindungseigenschaften
            if (LayerInfo.MapService.startsWith("§")) {
                // The text after the leading § is the key into the connection properties. Such
                // services skip the metadata request, and their WmsAbstract property is merged
                // with the layer abstract below.
                Properties WmsProps = DlgExt.MainFrame.GetConnPropsManager().GetProps(LayerInfo.MapService.substring(1));
                String Prop;
                if (WmsProps != null)
                    if (((Prop = (String)WmsProps.get("WmsAbstract")) != null))
                        Abstract = Prop;
                MetaInfo = false;
            }
            // The previous thread is not stopped; replacing RequestThread makes its later
            // callbacks no-ops.
            if (MetaInfo) {
                RequestThread = new MetaRequester(this, LayerInfo, SubLayers, TreeOrder, IsWMS);
                RequestThread.start();
            } else {
                // Merge rule: the layer abstract alone, or layer abstract, blank line and
                // connection abstract when both exist and differ; equal texts appear once.
                if (LayerInfo.Abstract != null && LayerInfo.Abstract.length() > 0) {
                    if (Abstract.length() == 0)
                        Abstract = LayerInfo.Abstract;
                    else
                        if (Abstract.compareTo(LayerInfo.Abstract) != 0)
                            Abstract = LayerInfo.Abstract + "\r\n\r\n" + Abstract;
                }
                // This branch runs on the calling thread, so the text is set directly instead of
                // through SetAbstract.
                if (Abstract.length() > 0)
                    SetAbstractText(Abstract);
                // DirectRequester only collects the legend.
                RequestThread = new DirectRequester(this, LayerInfo, SubLayers, TreeOrder);
                RequestThread.start();
            }
        }
    }

    // UpdateDpi
    //  Aktualisiert die Wirkungsbereich-Angaben.
    protected void UpdateDpi() {
        // Only static image services have a reference pixel size; without one the labels keep what
        // SetLayer wrote.
        if (RefPxSize <= 0)
            return;

        double DpiPixel = DlgExt.MainFrame.GetPixelSize();
        // The limits refer to the service's pixel size; scaling them by its ratio to the display's
        // pixel size gives the scale on this screen. RefPxSize 0.0004 against a display size of
        // 0.0002 gives ratio 2, so ScaleMin 5000 shows "1 : 10.000" with a tooltip of "1 : 5.000
        // bei ... Dpi".
        double DpiRatio = RefPxSize / DpiPixel;

        if (InfoLayer.ScaleMin > 0) {
            lblNumFrom.setText("1 : " + GetScale(DpiRatio * InfoLayer.ScaleMin));
            lblNumFrom.setToolTipText("1 : " + GetScale(InfoLayer.ScaleMin) + " bei " + GetDpi(RefPxSize) + " Dpi");
        } else
            lblNumFrom.setText("");
        if (InfoLayer.ScaleMax > 0 && InfoLayer.ScaleMax < Integer.MAX_VALUE) {
            lblNumTo.setText("1 : " + GetScale(DpiRatio * InfoLayer.ScaleMax));
            lblNumTo.setToolTipText("1 : " + GetScale(InfoLayer.ScaleMax) + " bei " + GetDpi(RefPxSize) + " Dpi");
        } else
            lblNumTo.setText("");

        String BandText = StaticText;

        // Without any limit the note on the display Dpi says nothing, so only the base text
        // remains and the checkbox is disabled.
        if (lblNumFrom.getText().length() > 0 || lblNumTo.getText().length() > 0)
            BandText += " bezogen auf eine Anzeige mit " + GetDpi(DpiPixel) + " Dpi";
        else
            StaticBand.setEnabled(false);
        StaticBand.setText(BandText);
    }

    // GetDpi
    //  Gibt den Wert als Dpi-Zeichenfolge zurück.
    //  Parameter:
    //  PixelSize       Größe des Pixels in Metern
    //  Ergebnis:       formatierte Dpi-Zahl
    protected String GetDpi(double PixelSize) {
        // Formatted with one decimal and a trailing ",0" removed: 96.0 gives "96", while 90.7
        // stays "90,7" with a comma decimal separator.
        double dpi = CImgInfo.PixelSizeToDpi(PixelSize);
        String Dpi = new DecimalFormat("#0.0").format(dpi);

        if (Dpi.endsWith(",0"))
            Dpi = Dpi.substring(0, Dpi.length() - 2);
        return Dpi;
    }

    // GetScale
    //  Gibt den Wert als Maßstabsziffern-Zeichenfolge zurück.
    //  Parameter:
    //  Scale           Gewünschter Maßstabsnenner
    //  Ergebnis:       formatierte Maßstabszahl
    protected String GetScale(double Scale) {
        // Grouped with one decimal: 12500.0 gives "12.500" and 1234.5 gives "1.234,5" with '.'
        // grouping and ',' decimals. The ",0" strip matches only when the default locale uses a
        // comma as decimal separator.
        String scale = new DecimalFormat("###,##0.0").format(Scale);

        if (scale.endsWith(",0"))
            scale = scale.substring(0, scale.length() - 2);
        return scale;
    }

    // Nested class MetaRequester
    //  Hintergrundthread, um die Oberfläche nicht zu blockieren.
    class MetaRequester extends Thread {

        /**
         * Receives the progress calls; for threads started by SetLayer it is the dialog itself.
         */
        private IMetaStatus Status = null;
        private CLayerInfo Info = null;
        private TreeLayerInfo Subs = null;
        private ArrayList Order = null;
        private boolean IsWMS = false;

        public MetaRequester(IMetaStatus Status, CLayerInfo Info, TreeLayerInfo SubLayers, ArrayList TreeOrder, boolean IsWMS) {
            this.Status = Status;
            this.Info = Info;
            Subs = SubLayers;
            Order = TreeOrder;
            this.IsWMS = IsWMS;
        }

        @Override
        public void run() {
            // Errors of every stage collect here and are shown together by ResetAbstractThread.
            StringBuilder ErrorBuf = new StringBuilder();
            String Abstract = "", LayerAbstract = "";

            try {
                // For selected layers the extension's metadata text is tried first, using only the
                // part of Guid before the first comma, so "a1,b2" becomes "a1"; a comma at
                // position 0 leaves the Guid whole.
                if (Info.Selected) {
                    String MetaGuid = Info.Guid; int gix;

                    if ((gix = MetaGuid.indexOf(',')) > 0)
                        MetaGuid = MetaGuid.substring(0, gix);
                    Abstract = DlgExt.MainFrame.MainExtension.QueryMetaText(MetaGuid);
                }
                // The maximum is the number of services plus 3; it is set after the extension
                // query, so that query runs before the bar appears.
                Status.InitProgress(this, Subs.MapServices.size() + 3);

                String Url = DlgExt.MainFrame.GetWebService() + "?service=MiscInfo&action=GetMetaInfo&DictGuid=" + Info.Guid;

                if (DlgExt.MainFrame.IsDiagMode())
                    System.out.println("GetMetaInfoUrl=" + Url);
                // The stream is closed in finally even when parsing throws.
                InputStream UrlStream = DlgExt.MainFrame.UrlStream(Url, true);
                Document XmlDoc;
                try {
                    XmlDoc = DlgExt.MainFrame.Xml2Dom(UrlStream);
                } finally {
                    UrlStream.close();
                }
                // An Error element skips the links and every abstract source below; only
                // Info.Abstract and the legend remain.
                NodeList Nodes = XmlDoc.getElementsByTagName("Error");
                if (Nodes.getLength() > 0)
                    AddError("MetaAbstracter: " + GetXmlText(Nodes.item(0)), ErrorBuf);
                else {
                    Nodes = XmlDoc.getElementsByTagName("Links");
                    if (Nodes.getLength() > 0) {
                        Nodes = ((Element)Nodes.item(0)).getElementsByTagName("Link");
                        int Length;

                        if ((Length = Nodes.getLength()) > 0) {
                            ArrayList LinkList = new ArrayList(Length);
                            // Links with a missing or empty URL are skipped; a missing TEXT
                            // element gives an empty name.
                            for (int idx = 0; idx < Length; idx++) {
                                NodeList Items = ((Element)Nodes.item(idx)).getElementsByTagName("URL");
                                String LinkUrl;

                                if (Items.getLength() > 0)
                                    if ((LinkUrl = GetXmlText(Items.item(0))).length() > 0) {
                                        String LinkName = "";
                                        Items = ((Element)Nodes.item(idx)).getElementsByTagName("TEXT");
                                        if (Items.getLength() > 0)
                                            LinkName = GetXmlText(Items.item(0));
                                        LinkList.add(new Object[]{LinkName, LinkUrl});
                                    }
                            }
                            // Links are sent only when at least one exists; otherwise the table
                            // keeps the empty state SetLayer gave it.
                            if (LinkList.size() > 0)
                                SetLinks(LinkList, this);
                        }
                    }
                    // The text file named by TextUrl is read only when the extension supplied no
                    // abstract.
                    if (Abstract.length() == 0) {
                        Nodes = XmlDoc.getElementsByTagName("TextUrl");
                        if (Nodes.getLength() > 0) {
                            Nodes = ((Element)Nodes.item(0)).getElementsByTagName("URL");
                            String TextUrl;

                            if (Nodes.getLength() > 0)
                                if ((TextUrl = GetXmlText(Nodes.item(0))).length() > 0){
                                    UrlStream = DlgExt.MainFrame.UrlStream(TextUrl, true);
                                    byte[] Inp = null;
                                    byte[] Buf = new byte[16384];
                                    int Count;
                                    ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(131072);

                                    try {
                                        // Copies the response in 16 KB chunks until read returns a
                                        // value below 1.
                                        while ((Count = UrlStream.read(Buf)) > 0)
                                            ByteStream.write(Buf, 0, Count);
                                    } finally {
                                        UrlStream.close();
                                    }
                                    Inp = ByteStream.toByteArray();
                                    ByteStream.close();
                                    // Decoded with the platform's default charset.
                                    Abstract = new String(Inp);
                                }
                        }
                    }
                    if (IsWMS && Abstract.length() == 0) {      // zusätzliche WMS Informationen
                        // Capabilities are fetched only for WMS layers still lacking an abstract;
                        // a null document aborts to the catch block with a message naming the
                        // service.
                        Url = DlgExt.MainFrame.GetWebService() + "?service=MiscInfo&action=GetCapabilities&param=" + Info.MapService;

                        if (DlgExt.MainFrame.IsDiagMode())
                            System.out.println("AbstractUrl=" + Url);
                        UrlStream = DlgExt.MainFrame.UrlStream(Url, true);
                        XmlDoc = DlgExt.MainFrame.Xml2Dom(UrlStream);
                        UrlStream.close();
                        if (XmlDoc == null)
                            throw new Exception("Keine Capabilities-Datei für den Dienst '" + Info.MapService + "' erhalten.");
                        // Service/Abstract describes the whole service; the layer abstract is the
                        // first Abstract below the parent of the first Name element whose text
                        // equals Info.Name.
                        NodeList ServiceAbst = XmlDoc.getElementsByTagName("Service");
                        NodeList Names = XmlDoc.getElementsByTagName("Name");
                        if (ServiceAbst.getLength() > 0)
                            ServiceAbst = ((Element)ServiceAbst.item(0)).getElementsByTagName("Abstract");
                        if (ServiceAbst.getLength() > 0)
                            Abstract = GetXmlText(ServiceAbst.item(0));
                        for (int idx = 0, len = Names.getLength(); idx < len; idx++) {
                            Node Item = Names.item(idx), Parent = Item.getParentNode();

                            if (Parent != null)
                                if (Info.Name.compareTo(GetXmlText(Item)) == 0) {
                                    NodeList AbstractNode = ((Element)Parent).getElementsByTagName("Abstract");

                                    if (AbstractNode.getLength() > 0)
                                        LayerAbstract = GetXmlText(AbstractNode.item(0));
                                    break;
                                }
                        }
                        // Same merge as in SetLayer: layer text first, then a blank line and the
                        // service text, unless the two are equal.
                        if (LayerAbstract.length() > 0) {
                            if (Abstract.length() == 0)
                                Abstract = LayerAbstract;
                            else
                                if (Abstract.compareTo(LayerAbstract) != 0)
                                    Abstract = LayerAbstract + "\r\n\r\n" + Abstract;
                        }
                    }
                }
                // Info.Abstract is the last fallback, also after an Error reply or a failed lookup
                // that left Abstract empty.
                if (Abstract.length() == 0 && Info.Abstract != null)
                    Abstract = Info.Abstract;
                if (Abstract.length() > 0)
                    SetAbstract(Abstract, this);
                Status.ReportStatus(this);
                // Remembers the buffer length so any error text the collector adds can be detected
                // and headed by a notice.
                int BufCnt = ErrorBuf.length();
                // The collector receives the Legende tab's current scroll pane, the empty one
                // installed by SetLayer.
                CLegendCollector Collector = new CLegendCollector(DlgExt.MainFrame, (JScrollPane)AbstractPane.getComponentAt(LegendTabIndex), Status);
                JPanel LegendPanel;

                if ((LegendPanel = Collector.GetLegendPanel(Info, Subs, Order, ErrorBuf)) != null)
                    SetLegend(LegendPanel, this);
                if (ErrorBuf.length() > BufCnt) {
                    String Msg = "Unvollständige Legende!";

                    // The notice is inserted at BufCnt, between older errors and the collector's
                    // text: if the buffer "A" became "A\n\nL", it ends as "A\n\nUnvollständige
                    // Legende!\n\nL"; if the buffer was empty and became "L", it ends as
                    // "Unvollständige Legende!\n\nL".
                    Msg = BufCnt > 0 ? "\n\n" + Msg : Msg + "\n\n";
                    AddError(Msg, ErrorBuf, BufCnt);
                }
            } catch(Throwable ex) {
                // Any Throwable ends the request early; its class and message join the error
                // buffer and are printed with the stack trace.
                String Msg = "MetaRequester " + ex.getClass().getName() + ": " + ex.getMessage();

                AddError(Msg, ErrorBuf);
                System.out.println(Msg);
                ex.printStackTrace();
            }
            // Always reached, so the token is released and the bar hidden even after failures.
            ResetAbstractThread(this, ErrorBuf);
        }
    }

    // Nested class DirectRequester
    //  Hintergrundthread, um die Oberfläche nicht zu blockieren.
    class DirectRequester extends Thread {

        /**
         * Same fields as MetaRequester without the WMS flag, since only the legend is collected.
         */
        private IMetaStatus Status = null;
        private CLayerInfo Info = null;
        private TreeLayerInfo Subs = null;
        private ArrayList Order = null;

        public DirectRequester(IMetaStatus Status, CLayerInfo Info, TreeLayerInfo SubLayers, ArrayList TreeOrder) {
            this.Status = Status;
            this.Info = Info;
            Subs = SubLayers;
            Order = TreeOrder;
        }

        @Override
        public void run() {
            StringBuilder ErrorBuf = new StringBuilder();

            try {
                CLegendCollector Collector = new CLegendCollector(DlgExt.MainFrame, (JScrollPane)AbstractPane.getComponentAt(LegendTabIndex), Status);
                JPanel LegendPanel;

                // The maximum is the number of services plus 1, two fewer than MetaRequester,
                // which also has the metadata stage before the legend.
                Status.InitProgress(this, Subs.MapServices.size() + 1);
                if ((LegendPanel = Collector.GetLegendPanel(Info, Subs, Order, ErrorBuf)) != null)
                    SetLegend(LegendPanel, this);
            } catch(Throwable ex) {
                String Msg = "DirectRequester " + ex.getClass().getName() + ": " + ex.getMessage();

                AddError(Msg, ErrorBuf);
                System.out.println(Msg);
                ex.printStackTrace();
            }
            // Reached after success or failure alike, releasing the token as in MetaRequester.
            ResetAbstractThread(this, ErrorBuf);
        }
    }
}
