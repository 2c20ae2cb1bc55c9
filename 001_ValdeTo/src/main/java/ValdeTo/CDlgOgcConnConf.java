/*
 * Edits one map service connection in a modal dialog with four tabbed sections: the connection
 * name and URL, optional Basic Authentication credentials, read-only service information with a
 * choice of image format, and axis order and vector transparency. The constructor clones the
 * passed Properties into NewProps, and every edit goes there, while OrgProps is only read for the
 * connection name it held at opening. UpdateFields copies NewProps into the controls, and
 * CheckInput copies the controls back into NewProps. Save and Test both run CheckInput, request
 * the service capabilities with NewProps, and then call UpdateFields again to show the response.
 * Save also stores NewProps through the main frame's connection manager and closes with status 1,
 * after which callers read GetNewProps and GetLayers.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

//**************************************************************************************************
//*********************************** CDlgOgcConnConf.java *****************************************
//**************************************************************************************************
//*** Dialog zum Konfigurieren einer Verbindung zu einem OGC-Dienst                              ***
//**************************************************************************************************

public class CDlgOgcConnConf extends JDialog
{
protected CDialogExtender DlgExt = null;  // Klasse für Standardeigenschaften
protected Properties OrgProps = null;     // Sichern der übergebenen Properties
protected Properties NewProps = null;     // Veränderter Inhalt der übergebenen Properties

protected JPanel MainPanel = null;
protected JPanel ConnPanel = null;
protected JPanel AuthPanel = null;
protected JPanel InfoPanel = null;
protected JPanel PropPanel = null;
       private JTabbedPane ConnPane = null;
       private JTabbedPane AuthPane = null;
       private JTabbedPane InfoPane = null;
       private JTabbedPane PropPane = null;
       private JScrollPane scrAbstr = null;
       private JComboBox   ComboForm = null;
       /**
        * Last item reported by the format combo's action listener, and null until the combo fires.
        * UpdateFields prefers it over the stored ImgFormat when choosing the preselection, and
        * OnOK writes it to ImgFormat.
        */
       private Object      SelForm = null;
       private JTextPane   PortalUrl = null;
       private JTextField  txtService = null;
       private JTextField  txtUrl = null;
       private JTextField  txtUser = null;
       private JTextField  txtName = null;
       private JTextField  txtVersion = null;
       private JTextField  txtCrs = null;
       private JTextField  txtTitle = null;
       private JTextField  txtKontakt = null;
       private JTextField  txtMail = null;
       private JTextField  txtTel = null;
       private JTextArea   txtAbstr = null;
       private JPasswordField txtPass = null;
/**
 * Lets at most one of the two axis buttons be selected. UpdateFields may clear it so that neither
 * is selected, and Save treats that state as an axis order that still has to be chosen.
 */
ButtonGroup  radButtons = null;
       private JRadioButton  radXY = null;
       private JRadioButton  radYX = null;
       private JCheckBox     checkOpacity = null;
       private JButton     btnSave = null;
       private JButton     btnTest = null;
       private JButton     btnCancel = null;
       private JLabel      lblPortal = null;
       private JLabel      lblService = null;
       private JLabel      lblUrl = null;
       private JLabel      lblUser = null;
       private JLabel      lblPass = null;
       private JLabel      lblName = null;
       private JLabel      lblVersion = null;
       private JLabel      lblCrs = null;
       private JLabel      lblTitle = null;
       private JLabel      lblAbstr = null;
       private JLabel      lblForm = null;
       private JLabel      lblKontakt = null;
       private JLabel      lblMail = null;
       private JLabel      lblTel = null;
       private JLabel      lblAxis = null;
       private JLabel      lblOpac = null;

private TableModel Layers = null;                        // Layerdaten für Dokumentenfenster
/**
 * Target of the underlined link text in the connection tab. The constructor replaces it with the
 * main frame's GeoPortal default when that default exists.
 */
private String GeoPortal = "https://geoportal.bayern.de/geoportalbayern/seiten/dienste";
/**
 * Put into the URL field only when NewProps has no WmsUrl and the field is empty. The constructor
 * replaces it with the main frame's WmsDefault default when that default exists.
 */
private String WmsDefault = "https://geoservices.bayern.de/wms/v1/ogc_dtk500_oa.cgi";
/**
 * Vector opacity. jbInit replaces it with the Opacity property rounded to two decimals, and only
 * values strictly between 0 and 1 count as transparency switched on.
 */
private double Opacity = 0.66;

  //****************************************************************************
  //** Konstruktor der Klasse CDlgOgcConnConf                                 **
  //****************************************************************************
  //** Parameter: Parent....Das übergeordnete Fenster                         **
  //**            Props.....Properties mit Verbindungsdaten                   **
  //**            Title.....Fenstertitel                                      **
  //****************************************************************************

  public CDlgOgcConnConf(CMainFrame Parent, Properties Props,
                         String Title)
   {
    // Modal dialog, owned by the top-level frame of the main window.
    super(Parent.GetToplevelFrame(), Title, true);
    try
     {
      OrgProps = Props;
      // The clone receives all edits, so the caller's Props object is left unchanged when the
      // dialog is cancelled.
      NewProps = (Properties)Props.clone();
      // DlgExt must exist before the default lookups and jbInit, because both reach the main
      // frame, font scaling and the close status through it.
      DlgExt = new CDialogExtender(Parent, this, "res_ogc.png");
      String Prop;
      if((Prop=DlgExt.MainFrame.GetDefaultProp("GeoPortal"))!=null) GeoPortal = Prop;
      if((Prop=DlgExt.MainFrame.GetDefaultProp("WmsDefault"))!=null) WmsDefault = Prop;
      // Any exception while building the controls is printed and swallowed, so the constructor
      // still returns a dialog that may be incomplete.
      jbInit();
     }
    catch(Throwable thr) {thr.printStackTrace();}
   }

  //****************************************************************************
  //** Initialisieren der Dialogelemente                                      **
  //****************************************************************************

  void jbInit() throws Exception
   {
    this.setSize(new Dimension(580,690));

    ConnPanel = new JPanel();
    ConnPanel.setLayout(new GridBagLayout());

    ConnPane = new JTabbedPane();
    ConnPane.setFocusable(false);
    ConnPane.setPreferredSize(new Dimension(526,140));
    ConnPane.addTab("Verbindung definieren", ConnPanel);

    AuthPanel = new JPanel();
    AuthPanel.setLayout(new GridBagLayout());

    AuthPane = new JTabbedPane();
    AuthPane.setFocusable(false);
    AuthPane.setPreferredSize(new Dimension(526,75));
    AuthPane.addTab("Zugangsdaten für \"Basic Authentication\"", AuthPanel);
    // The authentication tab is shown when the main frame's code base contains no "//". Otherwise
    // it is shown only to users enabled for WmsAuth. Hidden fields are still filled by
    // UpdateFields and read by CheckInput.
    boolean AuthPaneVisible = DlgExt.MainFrame.GetCodeBase().indexOf("//") < 0; // Applikation oder Applet
    if(AuthPaneVisible == false)
      AuthPaneVisible = DlgExt.MainFrame.IsUserEnabledFor("WmsAuth");
    AuthPane.setVisible(AuthPaneVisible);

    InfoPanel = new JPanel();
    InfoPanel.setLayout(new GridBagLayout());

    InfoPane = new JTabbedPane();
    InfoPane.setFocusable(false);
    InfoPane.setPreferredSize(new Dimension(526,250));
    InfoPane.addTab("Auskunft", InfoPanel);

    PropPanel = new JPanel();
    PropPanel.setLayout(new GridBagLayout());

    PropPane = new JTabbedPane();
    PropPane.setFocusable(false);
    PropPane.setPreferredSize(new Dimension(526,90));
    PropPane.addTab("Dienst Eigenschaften", PropPanel);

    PortalUrl = new JTextPane();
    PortalUrl.setOpaque(false);
    PortalUrl.setEditable(false);
    PortalUrl.setFont(DlgExt.ScaleFont(new Font("Dialog", Font.BOLD, 12)));
    PortalUrl.setForeground(Color.blue);
    PortalUrl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // The underline and the blue hand-cursor text make this pane act as a link. The mouse listener
    // added near the end of jbInit opens GeoPortal when it is clicked.
    SimpleAttributeSet SimpleSet = new SimpleAttributeSet();
    StyleConstants.setUnderline(SimpleSet, true);
    StyledDocument StyleDoc = PortalUrl.getStyledDocument();
    StyleDoc.insertString(0, "Geoportal Bayern", SimpleSet);

    lblPortal = new JLabel(" Geodatensuche über das ");
    lblPortal.setForeground(Color.black);
    lblPortal.setFocusable(false);

    lblService = new JLabel(" Eindeutiger Verbindungsname:");
    lblService.setForeground(Color.black);
    lblService.setFocusable(false);

    lblUrl = new JLabel(" Url:");
    lblUrl.setForeground(Color.black);
    lblUrl.setFocusable(false);

    txtService = new JTextField();
    txtService.setPreferredSize(new Dimension(270,22));
    // LimitedDocument caps the name at 50 characters and the URL at 255. An insertion that would
    // pass the cap is dropped whole.
    txtService.setDocument(new LimitedDocument(50));

    txtUrl = new JTextField();
    txtUrl.setPreferredSize(new Dimension(460,22));
    txtUrl.setDocument(new LimitedDocument(255));

    lblUser = new JLabel("Name:");
    lblUser.setForeground(Color.black);
    lblUser.setFocusable(false);

    lblPass = new JLabel("Passwort:");
    lblPass.setForeground(Color.black);
    lblPass.setFocusable(false);

    txtUser = new JTextField();
    txtUser.setPreferredSize(new Dimension(140,22));

    txtPass = new JPasswordField();
    txtPass.setPreferredSize(new Dimension(140,22));

    lblName = new JLabel("Name:");
    lblName.setForeground(Color.black);
    lblName.setFocusable(false);

    txtName = new JTextField();
    txtName.setPreferredSize(new Dimension(160,22));
    // Like the other info fields, this is read-only and is only filled by UpdateFields from the
    // capabilities properties in NewProps.
    txtName.setEditable(false);

    lblVersion = new JLabel(" Version:");
    lblVersion.setForeground(Color.black);
    lblVersion.setFocusable(false);

    txtVersion = new JTextField();
    txtVersion.setPreferredSize(new Dimension(45,22));
    txtVersion.setEditable(false);
    txtVersion.setHorizontalAlignment(JTextField.CENTER);

    lblCrs = new JLabel("CRS:");
    lblCrs.setForeground(Color.black);
    lblCrs.setFocusable(false);

    txtCrs = new JTextField();
    txtCrs.setPreferredSize(new Dimension(89,22));
    txtCrs.setEditable(false);
    txtCrs.setHorizontalAlignment(JTextField.CENTER);

    lblTitle = new JLabel("Titel:");
    lblTitle.setForeground(Color.black);
    lblTitle.setFocusable(false);

    txtTitle = new JTextField();
    txtTitle.setPreferredSize(new Dimension(160,22));
    txtTitle.setEditable(false);

    lblAbstr = new JLabel(" Inhalt:");
    lblAbstr.setForeground(Color.black);
    lblAbstr.setFocusable(false);

    txtAbstr = new JTextArea();
    txtAbstr.setWrapStyleWord(true);
    txtAbstr.setLineWrap(true);
    txtAbstr.setEditable(false);
    // Gives the read-only abstract area the same background as the read-only text fields.
    txtAbstr.setBackground(txtName.getBackground());
    scrAbstr = new JScrollPane(txtAbstr);
    scrAbstr.setPreferredSize(new Dimension(205,99));

    lblForm = new JLabel("Format:");
    lblForm.setForeground(Color.black);
    lblForm.setFocusable(false);

    ComboForm = new JComboBox();
    ComboForm.setEditable(false);
    ComboForm.setMinimumSize(new Dimension(160,22));
    ComboForm.setPreferredSize(new Dimension(160,22));
    ComboForm.setToolTipText("Auswahl des Bildformats");
    // SelForm keeps the user's format choice across later UpdateFields calls, which rebuild the
    // combo model.
    ComboForm.addActionListener(new ActionListener()
      { public void actionPerformed(ActionEvent e) {SelForm = ComboForm.getSelectedItem();} });

    lblKontakt = new JLabel("Kontakt:");
    lblKontakt.setForeground(Color.black);
    lblKontakt.setFocusable(false);

    txtKontakt = new JTextField();
    txtKontakt.setPreferredSize(new Dimension(160,22));
    txtKontakt.setEditable(false);

    lblTel = new JLabel("Telefon:");
    lblTel.setForeground(Color.black);
    lblTel.setFocusable(false);

    txtTel = new JTextField();
    txtTel.setPreferredSize(new Dimension(160,22));
    txtTel.setEditable(false);

    lblMail = new JLabel("eMail:");
    lblMail.setForeground(Color.black);
    lblMail.setFocusable(false);

    txtMail = new JTextField();
    txtMail.setPreferredSize(new Dimension(204,22));
    txtMail.setEditable(false);

    lblAxis = new JLabel(" Achsenreihenfolge der Koordinaten:");
    lblAxis.setForeground(Color.black);
    lblAxis.setFocusable(false);

    lblOpac = new JLabel(" Vektortransparenz anwenden:");
    lblOpac.setForeground(Color.black);
    lblOpac.setFocusable(false);

    radXY = new JRadioButton("X,Y");
    radYX = new JRadioButton("Y,X");
    radButtons = new ButtonGroup(); radButtons.add(radXY); radButtons.add(radYX);

    checkOpacity = new JCheckBox();
    try
     {
      // Example: a stored Opacity of "0.666" becomes 0.67 after rounding half up to two decimals.
      // A value that fails to parse leaves the previous Opacity in place without a message.
      BigDecimal Opac = new BigDecimal(Opacity);
      String PropStr;
      if((PropStr=NewProps.getProperty("Opacity")) != null)
        Opac = new BigDecimal(Double.parseDouble(PropStr));
      Opacity = Opac.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
     }
    catch(Throwable ign) {}
    // A stored "1.0" or "0" therefore shows the box unchecked, and "0.5" shows it checked.
    checkOpacity.setSelected(Opacity > 0. && Opacity < 1.);

    btnSave = new JButton("Speichern");
    btnSave.setPreferredSize(new Dimension(110,28));
    btnTest = new JButton("Testen");
    btnTest.setPreferredSize(new Dimension(110,28));
    btnCancel = new JButton("Abbruch");
    btnCancel.setPreferredSize(new Dimension(110,28));

    MainPanel = new JPanel();
    MainPanel.setLayout(new GridBagLayout());
    this.getContentPane().add(MainPanel);

    // Runs after every control, including radButtons and ComboForm, exists, because UpdateFields
    // writes into all of them. It runs before the panels are filled.
    UpdateFields();

    // In the connection tab, the link row sits above the name row, and the URL field spans columns
    // 1 and 2 below them.
    ConnPanel.add(lblPortal , new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, -5), 0, 0));
    ConnPanel.add(PortalUrl , new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 0), 0, 0));
    ConnPanel.add(lblService , new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
    ConnPanel.add(lblUrl , new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 0, 0), 0, 0));

    ConnPanel.add(txtService , new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 100, 0, 9), 0, 0));
    ConnPanel.add(txtUrl , new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 8, 10, 9), 0, 0));

    AuthPanel.add(lblUser , new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 10, 10), 0, 0));
    AuthPanel.add(txtUser , new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 50), 0, 0));
    AuthPanel.add(lblPass , new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 10, 10), 0, 0));
    AuthPanel.add(txtPass , new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));

    InfoPanel.add(lblName , new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 10, 10), 0, 0));
    InfoPanel.add(txtName , new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 10), 0, 0));
    InfoPanel.add(lblVersion , new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 10, 10), 0, 0));
    InfoPanel.add(txtVersion , new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 10), 0, 0));
    InfoPanel.add(lblCrs , new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 8, 10, 10), 0, 0));
    // txtCrs shares grid cell (4,0) with lblCrs. The left inset of 45 moves the field to the right
    // of the label text.
    InfoPanel.add(txtCrs , new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 45, 10, 10), 0, 0));

    InfoPanel.add(lblTitle , new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 10, 10), 0, 0));
    InfoPanel.add(txtTitle , new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 10), 0, 0));
    InfoPanel.add(lblAbstr , new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 10, 10), 0, 0));
    // The abstract spans two columns and three rows. The negative left inset pulls it under the
    // Version label.
    InfoPanel.add(scrAbstr , new GridBagConstraints(3, 1, 2, 3, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, -15, 10, 10), 0, 0));

    InfoPanel.add(lblForm , new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 10, 10, 10), 0, 0));
    InfoPanel.add(ComboForm , new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 10), 0, 0));

    InfoPanel.add(lblKontakt , new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 10, 10), 0, 0));
    InfoPanel.add(txtKontakt , new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 10), 0, 0));

    InfoPanel.add(lblTel , new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 10, 10), 0, 0));
    InfoPanel.add(txtTel , new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 10), 0, 0));
    InfoPanel.add(lblMail , new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13, 10, 10, 10), 0, 0));
    InfoPanel.add(txtMail , new GridBagConstraints(3, 4, 2, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, -15, 10, 10), 0, 0));

    PropPanel.add(lblAxis , new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 20), 0, 0));
    PropPanel.add(radXY , new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 20), 0, 0));
    PropPanel.add(radYX , new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 60), 0, 0));
    PropPanel.add(lblOpac  , new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 0, 0, 20), 0, 0));
    PropPanel.add(checkOpacity  , new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));

    // The four tab panes fill rows 0 to 3 across five columns, and the three buttons share row 4.
    MainPanel.add(ConnPane, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 10), 0, 0));
    MainPanel.add(AuthPane, new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    MainPanel.add(InfoPane, new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    MainPanel.add(PropPane, new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));

    MainPanel.add(btnSave,   new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 47, 14, 0), 0, 0));
    MainPanel.add(btnTest,   new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 60, 14, 0), 0, 0));
    MainPanel.add(btnCancel, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(16, 60, 14, 14), 0, 0));

    // Centers the dialog on the parent only after setSize and the layout have fixed its size.
    DlgExt.CenterParent();

    // Paired with RemoveFeature in dispose, so the URL field is unregistered from the main frame's
    // mouse text extension when the dialog closes.
    DlgExt.MainFrame.MouseTextExt.AddFeature(txtUrl);
    PortalUrl.addMouseListener(new MouseAdapter()
     { public void mouseClicked(MouseEvent e) {DlgExt.MainFrame.ShowUrl(GeoPortal);} });
    // Escape and Enter typed in the name or password field are routed to OnKey. keyReleased is an
    // empty override.
    txtService.addKeyListener(new KeyAdapter()
      { public void keyReleased(KeyEvent e){}
        public void keyTyped(KeyEvent e){OnKey(e);} });
    txtPass.addKeyListener(new KeyAdapter()
      { public void keyReleased(KeyEvent e){}
        public void keyTyped(KeyEvent e){OnKey(e);} });
    btnSave.addActionListener(new ActionListener()
      { public void actionPerformed(ActionEvent event){OnOK(event);} });
    btnSave.addKeyListener(new KeyAdapter()
      { public void keyTyped(KeyEvent e){OnKey(e);} });
    btnTest.addActionListener(new ActionListener()
      { public void actionPerformed(ActionEvent event){OnTest();} });
    btnCancel.addActionListener(new ActionListener()
      { public void actionPerformed(ActionEvent event){OnCancel(event);} });
    btnCancel.addKeyListener(new KeyAdapter()
      { public void keyTyped(KeyEvent e){OnKey(e);} });
   }

  //****************************************************************************
  //** Finalisieren der Dialogelemente                                        **
  //****************************************************************************

  public void dispose()
   {
    // The URL field's registration is removed before the window is released. Close and the
    // window's own disposal both come through here.
    DlgExt.MainFrame.MouseTextExt.RemoveFeature(txtUrl);
    super.dispose();
   }

  //****************************************************************************
  //** Geänderte Properties zurückliefern                                     **
  //****************************************************************************

  public Properties GetNewProps()
   {
    // Also holds what CheckInput wrote during tests, even after Cancel. Only Close(true), after a
    // successful save, sets CloseStatus to 1.
    return(NewProps);
   }

  //****************************************************************************
  //** Layerdaten für Dokumentenfenster zurückliefern                         **
  //****************************************************************************

  public TableModel GetLayers()
   {
    // Null unless Save got as far as requesting capabilities. OnTest uses its own local model and
    // never sets this.
    return(Layers);
   }

  //****************************************************************************
  //** Button OK wurde gedrückt.                                              **
  //****************************************************************************

  void OnOK(ActionEvent event)
   {
    // Reset first, so a failed input check leaves GetLayers returning null.
    Layers = null;
    // Complete mode requires a connection name and writes it to GeoService.
    if(CheckInput(true))
     {
      // The request uses NewProps as just filled by CheckInput. A model with no rows ends Save
      // without a message, and the dialog stays open.
      Layers = DlgExt.MainFrame.GetWmsCapabilities(NewProps);
      if(Layers.getRowCount() > 0)
       {
        // Refreshes the info fields, format list and axis buttons from NewProps after the
        // capabilities request.
        UpdateFields();
        if(SelForm != null)
         {
          // ImgFormat is written only when the chosen format differs from the stored one.
          boolean ChangeFormat = true;
          String Format = SelForm.toString();
          String Default = NewProps.getProperty("ImgFormat");
          if(Default != null && Default.compareTo(Format) == 0) ChangeFormat = false;
          if(ChangeFormat) NewProps.setProperty("ImgFormat", Format);
         }
        // Returns with the dialog still open and nothing saved, until the user picks X,Y or Y,X.
        if(radXY.isSelected() == false && radYX.isSelected() == false)
         {
          DlgExt.MainFrame.MessageBox("Verbindungstest erfolgreich, aber die Achsenreihenfolge\n"+
                                      "der Koordinaten konnte nicht ermittelt werden.\n\n"+
                                      "Legen Sie die Reihenfolge bitte manuell fest.");
          radXY.requestFocus();
          return;
         }
        // Unchecked stores "1.0". Checked with a value outside (0,1) falls back to 0.66. Example:
        // a loaded "1.0" that the user then checks is saved as "0.66".
        if(checkOpacity.isSelected() == false)
          NewProps.setProperty("Opacity", "1.0");
        else
         {
          if(Opacity <= 0. || Opacity >= 1.) Opacity = 0.66;
          NewProps.setProperty("Opacity", String.valueOf(Opacity));
         }
        String Error = null;
        // SaveProps receives the name the connection had when the dialog opened, along with the
        // new set. A null result counts as success and closes with status 1. Any returned text is
        // shown as an error.
        if((Error=DlgExt.MainFrame.GetConnPropsManager().SaveProps(
                              OrgProps.getProperty("GeoService"), NewProps)) == null)
          Close(true);
        else
         {
          DlgExt.MainFrame.MessageBox(Error, JOptionPane.ERROR_MESSAGE);
          // Focus moves to the name with all of its text selected, so it can be retyped at once.
          txtService.requestFocus();
          txtService.selectAll();
         }
       }
     }
   }

  //****************************************************************************
  //** Button Test wurde gedrückt.                                            **
  //****************************************************************************

  void OnTest()
   {
    // This local hides the field, so testing never changes what GetLayers returns.
    TableModel Layers = null;
    // In test mode an empty name is allowed and GeoService is removed. URL, credentials and axis
    // are still written into NewProps, so tested values carry over into a later save.
    if(CheckInput(false))
     {
      Layers = DlgExt.MainFrame.GetWmsCapabilities(NewProps);
      if(Layers.getRowCount() > 0)
       {
        UpdateFields();
        if(radXY.isSelected() == false && radYX.isSelected() == false)
         {
          DlgExt.MainFrame.MessageBox("Verbindungstest erfolgreich, aber die Achsenreihenfolge\n"+
                                      "der Koordinaten konnte nicht ermittelt werden.\n\n"+
                                      "Legen Sie die Reihenfolge bitte manuell fest.");
          // Unlike Save, the test ends here only with the hint and the focus change.
          radXY.requestFocus();
         }
        else
          DlgExt.MainFrame.MessageBox("Verbindungstest erfolgreich.");
       }
     }
   }

  //****************************************************************************
  //** Button Abbruch wurde gedrückt.                                         **
  //****************************************************************************

  void OnCancel(ActionEvent event)
   {
    // CloseStatus is not touched, so it keeps whatever value DlgExt gave it.
    Close(false);
   }

  //****************************************************************************
  //** Tasten abfragen.                                                       **
  //****************************************************************************

  void OnKey(KeyEvent event)
   {
    // 27 is Escape and closes without a status. 10 is Enter and runs the same path as the save
    // button, except on the cancel button, where it cancels.
    if(event.getKeyChar() == 27) Close(false);
    if(event.getKeyChar() == 10)
     { if(event.getSource() == btnCancel) Close(false); else OnOK(null); }
   }

  //****************************************************************************
  //** Dialog aktiv beenden.                                                  **
  //****************************************************************************

  private void Close(boolean OK)
   {
    // Only a successful save sets the status, and every path disposes the dialog.
    if(OK) DlgExt.CloseStatus = 1;
    this.dispose();
   }

  //****************************************************************************
  //** Warnung ausgeben und Focus setzen                                      **
  //****************************************************************************

  private boolean Correct(Component Comp, String Note)
   {
    // Always returns false, so CheckInput can return its result directly to reject the input.
    DlgExt.MainFrame.MessageBox(Note);
    Comp.requestFocus();
    return(false);
   }

  //****************************************************************************
  //** Überprüfen der Eingaben auf Plausibilität.                             **
  //****************************************************************************

  protected boolean CheckInput(boolean Complete)
   {
    // An empty name fails only in complete mode. In test mode it removes any stored GeoService and
    // checking continues.
    if(txtService.getText().length() < 1)
     {
      if(Complete)
        return(Correct(txtService, "Der Verbindungsname darf nicht leer sein."));
      NewProps.remove("GeoService");
     }
    // The URL is required in both modes.
    if(txtUrl.getText().length() < 1)
      return(Correct(txtUrl, "Die Url darf nicht leer sein."));
    String Text = txtUrl.getText().trim();
    // Only one trailing character is stripped. Example: ".../wms?" becomes ".../wms", but
    // ".../wms?&" becomes ".../wms?".
    if(Text.endsWith("?") || Text.endsWith("&"))
      Text = Text.substring(0,Text.length()-1);
    NewProps.setProperty("WmsUrl",Text);
    // GeoService is written only in complete mode, so a test never renames the stored connection.
    if(Complete)
      NewProps.setProperty("GeoService", txtService.getText());

    String Usr = txtUser.getText();
    String Pwd = new String(txtPass.getPassword());
    // Both name and password must be non-empty. They are then stored as Base64 of "user:password",
    // the HTTP Basic Authentication form. If either is empty, nothing is written and an existing
    // WmsAuthCred stays.
    if(Usr.length()>0 && Pwd.length()>0)
     {
      // getBytes uses the platform default charset for the credentials.
      String Prop = Base64.getEncoder().encodeToString((Usr+':'+Pwd).getBytes());
      NewProps.setProperty("WmsAuthCred", Prop);
     }
    // Written only when one button is chosen: "true" for Y,X and "false" for X,Y. Otherwise any
    // stored value is kept.
    if(radXY.isSelected() || radYX.isSelected())
      NewProps.setProperty("WmsFlipAxis", Boolean.toString(radYX.isSelected()));
    return(true);
   }
      
  //****************************************************************************
  //** Anzeigen der Informationen im Dialog.                                  **
  //****************************************************************************

  protected void UpdateFields()
   {
    String Format = null;
    String PropStr;
    // The name is filled only while the field is empty, so a name the user has typed survives the
    // refresh after Save or Test.
    if((PropStr=NewProps.getProperty("GeoService")) == null) PropStr = "";
    if(txtService.getText().length() == 0 && PropStr.length() > 0)
      txtService.setText(PropStr);
    // A stored WmsUrl always replaces the field text. WmsDefault is used only when there is
    // neither a stored URL nor text in the field.
    if((PropStr=NewProps.getProperty("WmsUrl")) != null)
      txtUrl.setText(PropStr);
    else
     {
      if(txtUrl.getText().length() == 0)
        txtUrl.setText(WmsDefault);
     }
    if((PropStr=NewProps.getProperty("WmsAuthCred")) != null)
     {
      try
       {
        // The text is split at the first colon, so the password may itself contain colons. With
        // idx > 0, a value with an empty user part leaves both fields as they were. Decoding
        // errors are printed and ignored.
        String Auth = new String(Base64.getDecoder().decode(PropStr));
        int idx;
        if((idx=Auth.indexOf(':')) > 0)
         {
          txtUser.setText(Auth.substring(0, idx));
          txtPass.setText(Auth.substring(idx+1));
         }
       }
      catch (Throwable ign) {ign.printStackTrace();}
     }
    if((PropStr=NewProps.getProperty("WmsName")) == null) PropStr = "";
    txtName.setText(PropStr);
    if((PropStr=NewProps.getProperty("WmsVersion")) == null) PropStr = "";
    txtVersion.setText(PropStr);
    if((PropStr=NewProps.getProperty("WmsCrs")) == null) PropStr = "";
    txtCrs.setText(PropStr);
    if((PropStr=NewProps.getProperty("WmsTitle")) == null) PropStr = "";
    txtTitle.setText(PropStr);
    txtTitle.setToolTipText(PropStr);
    if((PropStr=NewProps.getProperty("WmsAbstract")) == null) PropStr = "";
    txtAbstr.setText(PropStr);
    // Puts the caret back at the start, so the scroll pane shows the beginning of the abstract
    // rather than its end.
    txtAbstr.getCaret().setDot(0);

    if((PropStr=NewProps.getProperty("WmsContactPerson")) == null) PropStr = "";
    txtKontakt.setText(PropStr);
    txtKontakt.setToolTipText(PropStr);
    if((PropStr=NewProps.getProperty("WmsContactTel")) == null) PropStr = "";
    txtTel.setText(PropStr);
    txtTel.setToolTipText(PropStr);
    if((PropStr=NewProps.getProperty("WmsContactMail")) == null) PropStr = "";
    txtMail.setText(PropStr);
    txtMail.setToolTipText(PropStr);
    // Cleared first, so a missing WmsFlipAxis shows neither button, which Save then rejects.
    radButtons.clearSelection();
    if((PropStr=NewProps.getProperty("WmsFlipAxis")) != null)
     {
      if(Boolean.parseBoolean(PropStr))
        radYX.setSelected(true);
      else
        radXY.setSelected(true);
     }
    try
     {
      String[] Formats = new String[0];
      String Default = null;
      // ImgFormats is a single string whose entries are separated by the character 255, which
      // GetTag splits below.
      if((PropStr=NewProps.getProperty("ImgFormats")) != null)
       {
        // The user's combo choice wins over the stored ImgFormat. Either one is dropped if it is
        // not a substring of the list.
        if(SelForm == null)
          Default = NewProps.getProperty("ImgFormat");
        else
          Default = SelForm.toString();

        if(Default != null)
         {
          if(PropStr.indexOf(Default) < 0) Default = null;
         }
        // Fallback preference is png, then gif, jpg and jpeg. Each is matched only when directly
        // followed by the separator, so "image/png" plus the separator matches "png". If none
        // match, Default is empty and nothing is preselected.
        if(Default == null)
         {
          String Form = PropStr.toLowerCase();
          if(Form.indexOf("png"+(char)255) >= 0)
            Default = "png";
          else if(Form.indexOf("gif"+(char)255) >= 0)
            Default = "gif";
          else if(Form.indexOf("jpg"+(char)255) >= 0)
            Default = "jpg";
          else if(Form.indexOf("jpeg"+(char)255) >= 0)
            Default = "jpeg";
          else
            Default = "";
         }

        String Form = " ";
        Hashtable FormTable = new Hashtable();
        // Form starts as " " so the loop runs at least once. It ends at the first index for which
        // GetTag returns an empty string.
        for(int idx = 0; Form.length() > 0; idx++)
         {
          Form = DlgExt.MainFrame.GetTag(idx, PropStr, (char)255);
          if(Form.length() > 0)
           {
            // The Hashtable removes duplicate entries, but the combo lists its key set, whose
            // order need not follow the list.
            FormTable.put(Form,"");
            // The last entry ending with Default wins. Example: "image/png", separator,
            // "image/jpeg", separator with Default "png" gives Format "image/png".
            if(Default.length()>0 && Form.toLowerCase().endsWith(Default))
              Format = Form;
           }
         }
        Formats = (String[])FormTable.keySet().toArray(new String[0]);
       }
      // The model is replaced on every call. Without ImgFormats the combo becomes empty.
      ComboForm.setModel(new DefaultComboBoxModel(Formats));
      if(Format != null) ComboForm.setSelectedItem(Format);

      Formats = new String[0];
      Default = null;
      Format = null;
      // InfoFormats uses the same separator scheme, but no control shows it. Only the InfoFormat
      // property is updated.
      if((PropStr=NewProps.getProperty("InfoFormats")) != null)
       {
        // An existing InfoFormat stays the preference without checking that it occurs in the list.
        // The fallback order applies only when none is stored.
        Default = NewProps.getProperty("InfoFormat");
        if(Default == null)
         {
          String Form = PropStr.toLowerCase();
          if(Form.indexOf("text/xml"+(char)255) >= 0)
            Default = "text/xml";
          else if(Form.indexOf("application/vnd.ogc.gml"+(char)255) >= 0)
            Default = "application/vnd.ogc.gml";
          else if(Form.indexOf("application/vnd.esri.wms_featureinfo_xml"+(char)255) >= 0)
            Default = "application/vnd.esri.wms_featureinfo_xml";
          else if(Form.indexOf("text/plain"+(char)255) >= 0)
            Default = "text/plain";
          else
            Default = "";
         }
        String Form = " ";
        Hashtable FormTable = new Hashtable();
        for(int idx = 0; Form.length() > 0; idx++)
         {
          Form = DlgExt.MainFrame.GetTag(idx, PropStr, (char)255);
          if(Form.length() > 0)
           {
            FormTable.put(Form,"");
            if(Default.length()>0 && Form.toLowerCase().endsWith(Default))
              Format = Form;
           }
         }
        // InfoFormat is written only when some entry ends with the preference. Example: a list
        // holding "text/plain" with no stored value gives "text/plain".
        if(Format != null) NewProps.setProperty("InfoFormat", Format);
       }
     }
    catch(Throwable ign) {ign.printStackTrace();}
   }

  /**
   * Text document that accepts an insertion only if the whole string fits under the cap. Example:
   * with a cap of 50 and 48 characters present, pasting 5 characters is dropped entirely, while 2
   * are accepted.
   */
  class LimitedDocument extends PlainDocument
   {
    private int Limit = 1;
    /**
     * A requested cap of 1 or less keeps the default cap of 1.
     */
    LimitedDocument(int Limit) {if(Limit > 1) this.Limit = Limit;}

    public void insertString(int offset, String str, AttributeSet attr)
                   throws BadLocationException
     {
      // Null text is ignored instead of being passed on to PlainDocument.
      if(str == null) return;
      if(getLength() + str.length() <= Limit)
        super.insertString(offset, str, attr);
     }
   }

 }

//**************************************************************************************************
//*************************************** Ende CDlgOgcConnConf.java ********************************
//**************************************************************************************************
