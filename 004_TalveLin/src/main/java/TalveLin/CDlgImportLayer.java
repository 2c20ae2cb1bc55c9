/*
 * Shows a modal dialog in which the user picks a Spatialite or SQLite file, lists that file's
 * geometry layers in a table, and hands the selected layers back as CLayerInfo objects. The "..."
 * button runs GeDbFileName, which opens a connection and starts a worker thread running run().
 * That thread fetches the layer table model from LocaLib and passes it to the Swing thread, where
 * DbFileSelected sets up the connection name and record limit and UpdateLayersModel fills the
 * table. Close(true) builds LayerInfos, stores the path as a user property and sets the close
 * status, which the caller reads back through GetCloseStatus and GetLayerInfos once the modal
 * dialog returns. A key dispatcher registered with the global focus manager handles Enter and
 * Escape, and every close path removes it again.
 */
package TalveLin;

import ValdeTo.CLayerInfo;
import ValdeTo.CTableView;
import ValdeTo.CUIScaler;
import ValdeTo.IModuleContainer;
import ValdeTo.ISecurity;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.sqlite.SQLiteConfig;

import stopthread.StopThread;

/**
 * Implements Runnable so the dialog itself is the body of the layer-loading thread,
 * ListSelectionListener to enable OK on selection, and FocusListener to pick up edits to the
 * connection name.
 */
public class CDlgImportLayer extends JDialog implements Runnable, ListSelectionListener, FocusListener
{
  protected CDialogExtender DlgExt = null;
	private CLocaLib LocaLib = null;
  protected JPanel MainPanel = null; 
  protected JPanel ConnPanel = null;
  protected JTabbedPane ConnPane = null; // TabPane fuer die Verbindungsparameter
  protected JTabbedPane LayerPane = null; // TabPane fuer die Table

  /**
   * Set by GeDbFileName and DeleteLayerTable, cleared at the end of run(); a thread still held
   * here is handed to StopThread before a new one starts.
   */
  private Thread QueryThread = null; // Thread fuer Datenbankzugriff
  /**
   * Connection and canonical path of the last opened file; run() reads it on the worker thread,
   * and a null value makes run() show a blank table instead.
   */
  private ConnectInfo ConnInfo = null;
  private JScrollPane TablePane = null;
  private CLayerTable LayersTable = null;

  private JLabel lblService = null; 
  private JLabel lblMaxCount = null;

  private JTextField textFileName = null;
  private JTextField textConnect = null;
  private JTextField textMaxCount = null;
  private JButton FcButton = null;
  private JButton btnOK = null;
  private JButton btnCancel = null;

  /**
   * Stays null unless Close(true) ran with at least one selected row and a non-empty connection
   * name.
   */
  private CLayerInfo[] LayerInfos = null;

  /**
   * Holds the "connection:layer" entries currently in use; DeleteLayerTable searches it
   * case-insensitively and refuses to delete a match.
   */
  private String ActiveLocas = "";

  private String ConnectGained = "";
  
  /**
   * Model index and width of each of the five layer columns; UpdateLayersModel copies the live
   * values in here before swapping the model and reapplies them afterwards, so user reordering and
   * resizing survive a reload.
   */
  private int[] ModI = {0, 1, 2, 3, 4};
  private int[] ColW = {140, 70, 90, 50, 40};
  /**
   * Time in milliseconds of the previous mouse release on the table, used for double-click
   * detection.
   */
  private long LastClick = 0;
  /**
   * Registered with the application-wide KeyboardFocusManager, so it sees key events for every
   * window until Close removes it.
   */
  private KeyEventDispatcher KeyDispatcher = null;

	/**
	 * Exceptions during setup are only printed, so a partly built dialog can still be returned. A
	 * null Locas leaves ActiveLocas as an empty string, so the lookup in DeleteLayerTable never
	 * runs on null.
	 */
	public CDlgImportLayer(IModuleContainer Container, CLocaLib LocalLib, String Title, String Locas)
	{
		super(Container.getToplevelFrame(), Title, true);
    try
    {
      LocaLib = LocalLib;
      if (Locas != null) ActiveLocas = Locas;
			// DlgExt must exist before jbInit, because jbInit reads its Container and UIScaler.
			DlgExt = new CDialogExtender(Container, this, "res_import.png");
      jbInit();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
	}

  void jbInit() throws Exception
  {
    setSize(new Dimension(570, 450));
    // Restores the path that Close(true) saved; it only fills the text field, and no connection is
    // opened until the user picks a file.
    String PrevPath = ((ISecurity)DlgExt.Container).ReadUserProperty("TalveLin", "DbPath", null);

    ConnPanel = new JPanel();
    ConnPanel.setLayout(new GridBagLayout());
    ConnPane = new JTabbedPane();
    ConnPane.setFocusable(false);
    ConnPane.setPreferredSize(new Dimension(520, 160));
    ConnPane.addTab("Lokale Verbindung öffnen", ConnPanel);

    // Scales the default widths once; later reloads overwrite them with the actual on-screen
    // widths, which are already scaled.
    for (int idx = 0; idx < ColW.length; idx++)
    {
      ColW[idx] = DlgExt.UIScaler.ScaleInt(ColW[idx]);
    }

    textFileName = new JTextField();
    textFileName.setPreferredSize(new Dimension(400, 25));
    textFileName.setBackground(Color.white);
    // Not editable, so the path can only come from the file chooser or the stored property.
    textFileName.setEditable(false);
    if (PrevPath != null) textFileName.setText(PrevPath);
    FcButton = new JButton("...");
    FcButton.setPreferredSize(new Dimension(50, 25));
    FcButton.addActionListener(new ActionListener() 
    {
			public void actionPerformed(ActionEvent e)
			{
				// Defers the chooser until the button's action event has finished.
				SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            GeDbFileName();
          }
        });
      }
    });

    lblService = new JLabel("Eindeutiger Verbindungsname:"); 
    lblService.setForeground(Color.black);
    lblService.setFocusable(false);
    textConnect = new JTextField();
    // When the field loses focus, ConnectSelected checks the new name and saves it.
    textConnect.addFocusListener(this);
    textConnect.setPreferredSize(new Dimension(200, 25));
    textConnect.setBackground(Color.white);
    lblMaxCount = new JLabel("Abfragelimit:"); 
    lblMaxCount.setForeground(Color.black);
    lblMaxCount.setFocusable(false);
    textMaxCount = new JTextField();
    textMaxCount.setPreferredSize(new Dimension(120, 25));
    textMaxCount.setBackground(Color.white);

    LayersTable = new CLayerTable(this, 0, 1);
    TablePane = new JScrollPane(LayersTable);
    TablePane.setPreferredSize(new Dimension(520, 150));
    TablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    LayersTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Binds Enter to a no-op action while the table has focus, which overrides the table's default
    // Enter binding; the global dispatcher in OnKeyEvent still sees Enter and closes the dialog.
    LayersTable.registerKeyboardAction(new LayerEnterEvent(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    // Tab moves focus to OK or Cancel through SetNextFocus; Shift+Tab calls SetPrevFocus, whose
    // body is empty, so focus stays in the table.
    LayersTable.registerKeyboardAction(new DlgTabEvent(this, 0), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);
    LayersTable.registerKeyboardAction(new DlgTabEvent(this, 1), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
    LayersTable.getSelectionModel().addListSelectionListener(this);
    LayerPane = new JTabbedPane();
    LayerPane.setFocusable(false);
    LayerPane.setPreferredSize(new Dimension(520, 179));
    LayerPane.addTab("Thema auswählen", TablePane);

    btnOK = new JButton("OK");
    btnOK.setPreferredSize(new Dimension(90, 28));
    // Stays disabled until valueChanged sees a selected row.
    btnOK.setEnabled(false);
    btnCancel = new JButton("Abbruch");
    btnCancel.setPreferredSize(new Dimension(90, 28));

    MainPanel = new JPanel();
    MainPanel.setLayout(new GridBagLayout());
    getContentPane().add(MainPanel);

    ConnPanel.add(FcButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 8, 10), 0, 0));
    ConnPanel.add(textFileName, new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0, 
        GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(8, 10, 8, 10), 0, 0));
    ConnPanel.add(lblService, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, 
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 25, 0, 10), 0, 0));
    ConnPanel.add(textConnect, new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0, 
        GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(8, 10, 8, 10), 0, 0));
    ConnPanel.add(lblMaxCount, new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0, 
        GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 80, 0, 10), 0, 0));
    ConnPanel.add(textMaxCount, new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0, 
        GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(8, 10, 8, 10), 0, 0));

    MainPanel.add(ConnPane, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, 
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 10), 0, 0));
    MainPanel.add(LayerPane, new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0, 
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    MainPanel.add(btnOK, new GridBagConstraints(2, 12, 1, 1, 0.0, 0.0, 
        GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 170, 16, 20), 0, 0));
    MainPanel.add(btnCancel, new GridBagConstraints(3, 12, 1, 1, 0.0, 0.0, 
        GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 20, 16, 20), 0, 0));

    DlgExt.CenterParent();
    // Shows a one-column table headed " " until a layer model arrives.
    InitBlankTable(0, " ");
    // OnKeyEvent always returns false, so each event continues on to normal dispatch after it has
    // been inspected here.
    KeyDispatcher = new KeyEventDispatcher()
    {
      @Override
      public boolean dispatchKeyEvent(KeyEvent e)
      {
        return OnKeyEvent(e);
      }
    };
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher);

    LayersTable.addMouseListener(new MouseAdapter() // Doppelklick uebernimmt die Auswahl
		{
			public void mouseReleased(MouseEvent e)
      {
        // Two releases less than 330 ms apart with a row selected accept the selection, like OK.
        // Example: releases at 1000 and 1250 ms give a gap of 250 < 330, so Close(true) runs.
        // LastClick is updated in every case.
        java.util.Date Now = new java.util.Date();
        if (Now.getTime() - LastClick < 330)
        {
          if (LayersTable.getSelectedRow() >= 0) Close(true);
        }
        LastClick = Now.getTime();
      }
		});

    btnOK.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        OnOK(e);
      }
    });
    btnCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        OnCancel(e);
      }
    });

    // Closing the window through its frame counts as Cancel.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        OnClose(e);
      }
    });

  }

  @Override
  public void focusGained(FocusEvent e)
  {
    if (e.getComponent() == textConnect)
    {
      ConnectGained = textConnect.getText();
    }
  }

  @Override
  public void focusLost(FocusEvent e)
  {
    if (e.getComponent() == textConnect)
    {
      ConnectSelected();
    }
  }

 	@Override
  public void valueChanged(ListSelectionEvent e)
  {
    // Skips the intermediate events fired while the user is still dragging a selection, and events
    // from any other selection model.
    if (!e.getValueIsAdjusting() && (e.getSource() == LayersTable.getSelectionModel()))
    {
      btnOK.setEnabled(LayersTable.getSelectedRow() >= 0);
    }
  }

  /**
   * Runs on QueryThread, off the Swing thread, so every UI change goes through invokeLater. The
   * file button stays disabled during the load so no second file can be chosen mid-load, and it is
   * re-enabled after success, failure or a missing connection.
   */
  @Override
  public void run()
  {
    try
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          FcButton.setEnabled(false);
        }
      });
      final TableModel LayersModel;
      if (ConnInfo != null)
      {
        // GetLocaGeomTable runs here on the worker thread, so a slow query does not block the
        // dialog.
        LayersModel = LocaLib.GetLocaGeomTable(ConnInfo.Connect, ConnInfo.DbPath);
  
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // DbFileSelected runs only when the file has at least one layer row, so connection
            // properties are created or saved only for files with layers.
            if (LayersModel.getRowCount() > 0) DbFileSelected();
            UpdateLayersModel(LayersModel);
          }
        });
      }
      else
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            InitBlankTable(0, " ");
          }
        });
    }
    catch(Throwable ex)
    {
      // Any failure, including a Throwable, is printed only in diagnostic mode; the table keeps
      // its previous content.
      if (DlgExt.Container.isDiagMode()) ex.printStackTrace();
    }
	  SwingUtilities.invokeLater(new Runnable()
	  {
	    public void run()
	    {
	      FcButton.setEnabled(true);
	    }
	  });
		// Clears the reference so the next file choice does not pass this finished thread to
		// StopThread.
		QueryThread = null;
  }

  /**
   * Returns true when SaveProps returned null. If it returned an error text, the text is shown
   * later on the Swing thread and the connection field gets focus with its text selected for
   * correction.
   */
  private boolean SaveSvcProps(Properties SvcProps)
  {
    String Error = LocaLib.LocaPropsMan.SaveProps(SvcProps);
    if (Error != null)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          JOptionPane.showMessageDialog(LocaLib.Container.getToplevelFrame(),
            Error, "Verbindungseigenschaften", JOptionPane.ERROR_MESSAGE);
          textConnect.requestFocus();
          textConnect.selectAll();
        }
      });
    }
    return (Error == null);
  }

  /**
   * Acts only when properties exist for the current path, the new name is non-empty, a name is
   * already stored, and the new name differs from it ignoring case. The saved set holds just
   * GeoPath, Opacity and the new name. The rename is reported to LocaLib only after the save
   * succeeds.
   */
  private void ConnectSelected()
  { // geaenderten Verbindungsnamen uebernehmen
    String NewName = textConnect.getText();
    String DbName = textFileName.getText();
    Properties SvcProps = LocaLib.LocaPropsMan.GetPathProps(DbName);
    if ((SvcProps != null) && (NewName.length() > 0))
    {
      String OrgName = SvcProps.getProperty("SvcName");
      if ((OrgName != null) && (NewName.compareToIgnoreCase(OrgName) != 0))
      {
        Properties NewProps = new Properties();
        NewProps.put("GeoPath", SvcProps.getProperty("GeoPath"));
        NewProps.put("Opacity", SvcProps.getProperty("Opacity"));
        NewProps.put("SvcName", NewName);
       if (SaveSvcProps(NewProps)) LocaLib.OnConnectionNameChange(SvcProps.getProperty("SvcName"), NewName);
      }
    }
  }

  /**
   * Called on the Swing thread after a load. With no stored properties, it creates defaults (25000
   * records, opacity 0.66), clears the name so one is generated, and saves them. With a stored
   * non-empty name, it shows that name and saves nothing. With properties but no name, it uses the
   * field's name and saves.
   */
  private synchronized void DbFileSelected()
  {
    String SvcName = this.textConnect.getText();
    String DbName = textFileName.getText();
    String Prop = null;
    boolean DoSave = true;
    Properties SvcProps = LocaLib.LocaPropsMan.GetPathProps(DbName);
    if (SvcProps == null)
    { // neue Verbindungseigenschaften mit Vorgabewerten
      SvcProps = new Properties();
      SvcProps.put("GeoPath", DbName);
      SvcProps.put("MaxRecordCount", "25000");
      SvcProps.put("Opacity", "0.66");
      SvcName = "";
      textConnect.setText("");
    }
    else if (((Prop = (String)SvcProps.get("SvcName")) != null) &&
      (Prop.length() > 0))
    { // gespeicherten Verbindungsnamen verwenden
      // Example: stored name "roads" and field "x": the field becomes "roads" and nothing is
      // saved.
      if (Prop.compareTo(SvcName) != 0)
      {
        SvcName = Prop;
        textConnect.setText(Prop);
      }
      DoSave = false;
    }
    if (SvcName.length() > 0)
    {
      Prop = SvcProps.getProperty("SvcName");
      if (Prop == null)
      {
        SvcProps.put("SvcName", SvcName);
      } 
      else if (SvcName.compareTo(Prop) != 0)
      {
        SvcProps.put("SvcName", SvcName);
      } 
    }
    else
    {
      // An empty name, from new defaults or an empty field, gets a name derived from the file
      // name.
      SvcName = GetNewConnName(DbName);
      this.textConnect.setText(SvcName);
      SvcProps.put("SvcName", SvcName);
    }

    int Limit = LocaLib.GetRecordLimit(SvcName);
    // A negative limit from GetRecordLimit is shown as an empty field.
    textMaxCount.setText((Limit < 0) ? "" : String.valueOf(Limit));

    if (DoSave) SaveSvcProps(SvcProps);
  }

  /**
   * Example: on a system using "\" as separator, "C:\data\roads.sqlite" gives "roads". If BasePath
   * + "!roads.properties" exists, it tries "!roads1", "!roads2" and so on up to 998 and appends
   * the first free number. If all of them exist, the plain name is returned. Because ExtIdx must
   * be > 0, a name that starts with a dot keeps it whole.
   */
  private String GetNewConnName(String DbName)
  { // Dateiname ohne Endung, bei vorhandener Properties-Datei mit laufender Nummer
    String Name;
    int NameIdx = DbName.lastIndexOf(File.separatorChar);
    if (NameIdx >= 0) DbName = DbName.substring(NameIdx + 1);
    int ExtIdx = DbName.lastIndexOf('.');
    Name = (ExtIdx > 0) ? DbName.substring(0, ExtIdx) : DbName;
    if (LocaLib.BasePath != null)
    {
      File PropFile = new File(LocaLib.BasePath + "!" + Name + ".properties");
      if (PropFile.exists())
      { 
        final int MaxLen = 999;
        for (int cnt = 1; cnt < MaxLen; cnt++)
        {
          PropFile = new File(LocaLib.BasePath + "!" + Name + cnt + ".properties");
          if (PropFile.exists() == false)
          {
            Name += String.valueOf(cnt);
            break;
          }
        }
      }
    }
    return Name;
  }

  /**
   * Repeats the chooser until the user cancels, a file is opened, or no connection can be
   * obtained. It returns true only after the load thread has started. An earlier path preselects
   * the file and directory.
   */
  private boolean GeDbFileName()
  {
    Frame Parent = DlgExt.Container.getToplevelFrame(); 
    String LastName = "";
    String FileName = "";
    boolean Retry = true;
    JFileChooser Chooser = new JFileChooser();
    Chooser.setMultiSelectionEnabled(false);

    Chooser.setFileFilter(new OpenFilter());

    if (this.textFileName.getText().length() > 0) FileName = this.textFileName.getText();
    if (FileName.length() > 0)
    {
      LastName = FileName;
      File GeoFile = new File(FileName);
      Chooser.setSelectedFile(GeoFile);
      Chooser.setCurrentDirectory(GeoFile);
    }
    while (Retry)
    {
      File SqliteFile;
      int Result = 0;
      Retry = false;
      String Name = "";

      try
      {
        if (Chooser.showOpenDialog(Parent) == JFileChooser.APPROVE_OPTION)
        {
          SqliteFile = Chooser.getSelectedFile();
          Name = SqliteFile.getName();
          String PathName = SqliteFile.getCanonicalPath();
          // A non-null result means the path is invalid; the thrown message is matched in the
          // catch below to show the invalid-character hint and retry.
          if (LocaLib.IsValidPathName(PathName) != null)
          {
            throw new IOException("The filename, directory name, or volume label syntax is incorrect");
          }
          if (!SqliteFile.exists())
          {
            Result = JOptionPane.showConfirmDialog(Parent, 
            "Die angegebene Datei " + PathName + " existiert nicht.", "Hinweis",
            JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
            // A missing file shows a notice and reopens the chooser.
            Retry = true;
            continue;
          }
          else
          { // Verbindung oeffnen und Themen im Hintergrund laden
            // Cleared first so a failed open leaves no connection from the previous file behind.
            ConnInfo = null;
            Connection Conn = LocaLib.LocaConnMan.GetDbConnection(PathName);
            // Retry is false at this point, so continue ends the loop and the method returns
            // false.
            if (Conn == null) continue;
            FileName = PathName;
            textFileName.setText(FileName);
            ConnInfo = new ConnectInfo(Conn, FileName);
            if (QueryThread != null) new StopThread(QueryThread);
            QueryThread = new Thread(this);
            QueryThread.start();
            return true;
          }
        }
        else
        {
          return false;
        }
      }
      catch(Throwable ex)
      {
        if( ex.getMessage().indexOf(" label syntax is incorrect") > 0 )
        {
          Result = JOptionPane.showConfirmDialog(Parent,
            "Der Dateiname " + Name + " enthält ungültige Zeichen.\r\nWählen Sie einen Namen ohne die Zeichen < | > : \" ",
            "Hinweis", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
          ex.printStackTrace();
        }
        Retry = true;
      }
    }

    return false;
  }

  /**
   * Takes the layer name from column 0 and the geometry column from column 1 of the selected row.
   * It refuses with a beep when the name is empty and with a warning when the name appears in
   * ActiveLocas. After confirmation it deletes the layer in one transaction, then reloads the
   * list.
   */
  protected void DeleteLayerTable()
  { // markiertes Thema samt Spatial-Index aus der Datenbank loeschen
    try
    {
      int SelIdx = LayersTable.getSelectedRow();
      if (SelIdx < 0) return;
      String Layer = "";
      String ShapeCol = "";
      Object[] Options = {"Ja", "Nein"};
      Object Value = LayersTable.getValueAt(SelIdx, 0);
      if (Value != null) Layer = Value.toString();
      if (Layer.length() == 0)
      {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
      String Loca = textConnect.getText() + ":" + Layer;
      // A case-insensitive substring search of "connection:layer" in ActiveLocas.
      if (ActiveLocas.toLowerCase().indexOf(Loca.toLowerCase()) >= 0)
      { // Thema ist noch geladen
        String Text = "Die Tabelle " + Layer + " ist aktuell in Benutzung!\n".concat
          ("\nEntfernen Sie das Thema zuerst aus den lokalen Themen.");
        LocaLib.ModLocal.MessageBox(Text, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION);
        return;
      }

      if (JOptionPane.showOptionDialog(DlgExt.Container.getToplevelFrame(), 
        "Wollen Sie das Thema '" + Layer + "'\r\nendgültig aus der Datenbank löschen?",
        "Bestätigung zum Löschen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
		null, Options, Options[1]) == 0)
      {
        if (ConnInfo != null)
        {
          Class.forName("org.sqlite.JDBC");
          final SQLiteConfig config = new SQLiteConfig();
          config.enableLoadExtension(true);
          // A connection of its own with extension loading enabled, separate from
          // ConnInfo.Connect, because mod_spatialite must be loaded to call the spatial functions
          // below.
          final Connection Connect = DriverManager.getConnection("jdbc:sqlite:" + ConnInfo.DbPath, config.toProperties());
          try
          {
          final Statement Stmt = Connect.createStatement();
          Connect.setAutoCommit(false);
          Stmt.setQueryTimeout(8);
          Stmt.execute("SELECT load_extension('mod_spatialite')");

          // Example: layer "roads" with geometry column "geom" gives the index table
          // "idx_roads_geom".
          String SpatIndex = "idx_" + Layer + "_";
          Value = LayersTable.getValueAt(SelIdx, 1);
          if (Value != null) ShapeCol = Value.toString();
          SpatIndex += ShapeCol; 
          // Hochkommas in Namen fuer die SQL-Literale verdoppeln
          String SqlLayer = Layer.replace("'", "''");
          String SqlShapeCol = ShapeCol.replace("'", "''");
          int RowCount = 0;
          // Counts matching tables case-insensitively; the spatial index is disabled and its table
          // dropped only when it exists.
          ResultSet Result = Stmt.executeQuery("Select tbl_name from sqlite_master where type = 'table' and lower(tbl_name) = '" + SpatIndex.toLowerCase().replace("'", "''") + "'");
          while (Result.next()) RowCount += 1;
          if (RowCount > 0)
          {
            Stmt.execute("Select DisableSpatialIndex('" + SqlLayer + "', '" + SqlShapeCol + "')");
            Stmt.execute("Drop Table 'idx_" + SqlLayer + "_" + SqlShapeCol + "';\n");
          }

          RowCount = 0;
          Result = Stmt.executeQuery("Select tbl_name from sqlite_master where type = 'table' and lower(tbl_name) = '" + Layer.toLowerCase().replace("'", "''") + "'");
          while (Result.next()) RowCount += 1;
          if (RowCount > 0) Stmt.execute("Drop Table '" + SqlLayer + "';\n");
          // Removes the geometry column registration even when the layer table itself was not
          // found.
          Stmt.execute("Select DiscardGeometryColumn('" + SqlLayer + "', '" + SqlShapeCol + "');");

          // Auto-commit is off, so none of the statements above takes effect until this commit;
          // the finally block closes the connection either way.
          Connect.commit();
          }
          finally
          {
            Connect.close();
          }
          // Removes this path's entry from LocaLib.GeomTable before the reload below, so the list
          // is fetched again.
          LocaLib.GeomTable.remove(ConnInfo.DbPath);

          if (QueryThread != null) new StopThread(QueryThread);
          QueryThread = new Thread(this);
          QueryThread.start();
        }
     }
    }
    catch(Throwable ex)
    {ex.printStackTrace();
    }
  }

  public int GetCloseStatus()
  {
    // Close(true) sets 1; otherwise the value is whatever DlgExt started with.
    return DlgExt.CloseStatus; 
  }

  public CLayerInfo[] GetLayerInfos()
  {
    return LayerInfos;
  }

	/**
	 * Hides the table while the model is swapped and hides the scroll bar, so a blank table shows
	 * no scrolling.
	 */
	void InitBlankTable(int Lines, String Heading){
    
    TablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		LayersTable.setVisible(false);
    LayersTable.setModel(new DefaultTableModel(Lines, 1));
		LayersTable.SetColumnInfo(0, Heading, LayersTable.GetMaxViewWidth(0));
		LayersTable.setVisible(true);
	}

	void UpdateLayersModel(TableModel LayersModel){ // Spaltenbreiten und -reihenfolge beibehalten
		TableColumn Column;
		TableColumnModel Columns = LayersTable.getColumnModel();
		// Widths and order are read back only when at least five columns exist, meaning a layer
		// model was shown before; the one-column blank table keeps the scaled defaults.
		if (Columns.getColumnCount() >= ColW.length)
		{
			for (int idx = 0; idx < ColW.length; idx++)
			{
				Column = Columns.getColumn(idx);
				ColW[idx] = Column.getWidth();
				ModI[idx] = Column.getModelIndex();
			}
		}
    TablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		LayersTable.setModel(LayersModel);
		int SumW = 0;
		int MaxW = LayersTable.GetMaxViewWidth(LayersTable.getRowCount());
		for (int idx = 0; idx < ColW.length; idx++)
		{
      LayersTable.SetColumnInfo(idx, LocaLib.ColN[idx], ColW[idx]);
			SumW += ColW[idx];
			if (ModI != null) Columns.getColumn(idx).setModelIndex(ModI[idx]);
		}
		// Widens the "Thema" column by the free space. Example: the unscaled widths sum to
		// 140+70+90+50+40 = 390; with MaxW 500 the column gains 110.
		if ((SumW < MaxW) && ((Column = LayersTable.getColumn("Thema")) != null))
		{
			Column.setPreferredWidth(Column.getPreferredWidth() + MaxW - SumW);
		}
	}

  void OnOK(ActionEvent e)
  {
    Close(true);
  }

  void OnCancel(ActionEvent e)
  {
    Close(false);
  }

  /**
   * Sees key events from the whole application while registered, but acts only while this dialog
   * has a focus owner. Enter closes with OK only when OK is enabled and a row is selected, and
   * Escape cancels. Each key release in the record limit field is checked by CheckDigitField.
   */
  boolean OnKeyEvent(KeyEvent e)
  {
    if (getFocusOwner() != null)
    {
      if (e.getID() == KeyEvent.KEY_PRESSED)
      {
        switch (e.getKeyCode())
        {
          case KeyEvent.VK_ENTER:
 						if (btnOK.isEnabled() && (LayersTable.getSelectedRow() >= 0)) Close(true);
            break;

          case KeyEvent.VK_ESCAPE:
            Close(false);
            break;

          default:
            break;
        }
      }

      if (e.getID() == KeyEvent.KEY_RELEASED)
      {
        if (e.getComponent() == textMaxCount)
        {
          DlgExt.CheckDigitField((JTextField)e.getComponent(), "");
        }
      }
    }

    return false;
  }

  /**
   * Forwards up, down and page keys to the table. Home and End are forwarded only when Ctrl is the
   * sole modifier, so Ctrl+Shift+Home is ignored. Other keys are dropped.
   */
  void SendKeyEvent(KeyEvent e)
  {
    if (LayersTable != null)
      switch (e.getKeyCode())
      {
        case KeyEvent.VK_UP:
        case KeyEvent.VK_DOWN:
        case KeyEvent.VK_PAGE_DOWN:
        case KeyEvent.VK_PAGE_UP:
        case KeyEvent.VK_KP_UP:
        case KeyEvent.VK_KP_DOWN:
          LayersTable.dispatchEvent(e);
          break;

        case KeyEvent.VK_HOME:
        case KeyEvent.VK_END:
          if (e.getModifiers() == KeyEvent.CTRL_MASK)
            LayersTable.dispatchEvent(e);
          break;
      }
  }
	
  public void SetPrevFocus()
  {
  }
 
  /**
   * Reached from Tab in the table; it skips a disabled OK and goes to Cancel.
   */
  public void SetNextFocus()
  {
    if  (btnOK.isEnabled()) btnOK.requestFocus();
    else btnCancel.requestFocus();
  }
 	
  public void OnClose(WindowEvent e)
  {
    Close(false);
  }

  /**
   * With OK, layers are built only when rows are selected and the connection name is non-empty,
   * but the SQL entry, the saved path and close status 1 are set whenever OK is passed. The global
   * key dispatcher must be removed on every path, or it would keep handling keys after dispose.
   */
  public void Close(boolean OK)
  {
		TableModel LayersModel;
    
    if (OK)
    { // markierte Themen uebernehmen
      String DbPath = textFileName.getText();
      String Connection = textConnect.getText();
      int[] SelIndices = LayersTable.getSelectedRows();
      int Length = SelIndices.length;
      if ((Length > 0) && (Connection.length() > 0))
      {
        LayersModel = LayersTable.getModel();
        CLayerInfo[] Layers = new CLayerInfo[Length];
        for (int idx = 0; idx < Length; idx++)
        {
          // Selected rows are view indices; converting them keeps the right model row when the
          // table is sorted.
          int ModelIndex = LayersTable.convertRowIndexToModel(SelIndices[idx]);
          CLayerInfo LayerInfo = LocaLib.MakeLayerInfo(LayersModel, ModelIndex, Connection);
          LocaLib.MakeGucInfoEntry(DbPath, LayerInfo.Name);
          Layers[idx] = LayerInfo;
        }
        LayerInfos = Layers;
      }
      LocaLib.MakeGucSqlEntry(DbPath, textMaxCount.getText());
			((ISecurity)DlgExt.Container).SaveUserProperty("TalveLin", "DbPath", DbPath);
      DlgExt.CloseStatus = 1;
	  }
    if (KeyDispatcher != null) KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
    KeyDispatcher = null;
    dispose();
  }

  /**
   * Adds tooltips and a right-click menu whose only item deletes the selected layer through the
   * dialog.
   */
  class CLayerTable extends CTableView
  {
    private JPopupMenu PopLayerTable = null;
    private JMenuItem itemPopLayerRemove = null;

    /**
     * Takes the dialog to reach its UIScaler and its DeleteLayerTable.
     */
    public CLayerTable(final CDlgImportLayer DlgImp, int Rows, int Columns)
    {
      super(Rows, Columns);
      PopLayerTable = new JPopupMenu();

      CUIScaler Scaler = DlgImp.DlgExt.UIScaler;
      Scaler.ScaleMenu(PopLayerTable);
      ImageIcon toolIcon = Scaler.GetScaledIcon(new ImageIcon(CTalveLin.class.getResource("res_remove.gif")));
      itemPopLayerRemove = new JMenuItem("Markiertes Thema aus der Datenbank komplett entfernen", toolIcon);
      itemPopLayerRemove.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          DlgImp.DeleteLayerTable();
        }
      });
      PopLayerTable.add(itemPopLayerRemove);

      addMouseListener(new MouseAdapter()
      {
        public void mouseReleased(MouseEvent e)
        {
          
          int Mask = e.getModifiers();
          // Tests the right-button bit of the release event's modifiers.
          if ((Mask & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)
          { // Kontextmenue mit rechter Maustaste
            ShowPopMenu(e.getPoint(), e.getComponent());
          }
        }
      });

    }

    /**
     * DeleteLayerTable works on getSelectedRow, so this check ties the menu to the row it will
     * delete.
     */
    protected void ShowPopMenu(Point Pos, Component Comp)
    { // nur ueber der markierten Zeile
      int SelRow = getSelectedRow();

      if ((SelRow >= 0) && (SelRow == rowAtPoint(Pos)))
      {
        PopLayerTable.show(Comp, Pos.x, Pos.y);
      }
    }

	  @Override
    public Point getToolTipLocation(MouseEvent e)
    {
	    Point pos = e.getPoint();
	    // For the column whose model index is 0 the tooltip appears 20 pixels below the pointer;
	    // returning null leaves the position to Swing.
	    if (convertColumnIndexToModel(columnAtPoint(pos)) == 0)
	    {
	      pos.y += 20;
	      return pos;
      }
	    else
	    {
	      return null;
      }
    }

	  @Override
    public String getToolTipText(MouseEvent e)
    {
	    // Shows the cell text under the pointer; an empty cell or a point outside the rows gives
	    // null, which shows no tooltip.
	    String tip = null;
	    Point pos = e.getPoint();
	    int row = rowAtPoint(pos);
	    int col = columnAtPoint(pos);
	    Object val;
	    if ((row >= 0) && (col >= 0))
	    {
        val = getValueAt(row, col);
	      if (val != null)
      		tip = val.toString();
      }
	    return tip;
    }

  }



  /**
   * Does nothing and is always enabled, so the Enter binding in the table consumes the key.
   */
  class LayerEnterEvent extends AbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
    }
    public boolean isEnabled()
    {
      return true;
    }
  }

  /**
   * Shift 0 moves focus forward through SetNextFocus; Shift 1 calls SetPrevFocus.
   */
  class DlgTabEvent extends AbstractAction
  {
    CDlgImportLayer Dlg = null;
    int Shift = 0;

    public DlgTabEvent(CDlgImportLayer dlg, int shift)
    {
      Dlg = dlg;
      Shift = shift;
    }

    public void actionPerformed(ActionEvent e)
    {
      switch (Shift)
      {
        case 0:
          Dlg.SetNextFocus();
          break;
        case 1:
          Dlg.SetPrevFocus();
          break;
      }

    }

    public boolean isEnabled()
    {
      return true;
    }
  }

	/**
	 * Pairs the open connection with the canonical path; DeleteLayerTable uses DbPath to open its
	 * own connection and as the key into GeomTable.
	 */
	class ConnectInfo
	{
		public Connection Connect;
		public String DbPath;
		public ConnectInfo(Connection Conn, String Path)
		{
  			Connect = Conn;
  			DbPath = Path;
		}
	}

  class OpenFilter extends FileFilter
  {
    final static String Ext1 =  ".db";
    final static String Ext2 =  ".sqlite";

    //Accept all directories and Spatialite files.
    public boolean accept(File f)
    {
      if (f.isDirectory()) return true;

      // Lower-cased so that suffixes such as ".DB" or ".SQLite" match too.
      String Ext = f.getName().toLowerCase();

      if (!Ext.endsWith(Ext1) && !Ext.endsWith(Ext2)) return false;
      return true;
    }

    //The description of this filter
    public String getDescription()
    {
      return "Spatialite-Datei";
    }
  }

}
