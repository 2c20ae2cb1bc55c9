/*
 * A modal dialog that lets the user pick a stored connection from a combo box, manage stored
 * connections, load that connection's layer list in the background, and confirm one or more
 * layers. Changing the combo selection runs OnChangeConnection, which stores the name in SelConn
 * and starts a worker thread running run(). The worker fetches a table model through the main
 * frame and hands it to UpdateLayersModel on the event thread, but only while CapsThread still
 * points at that worker. Close(true) turns the selected rows into CLayerInfo objects and sets
 * CloseStatus to 1, and dispose stops the worker and unregisters the global key dispatcher.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import stopthread.StopThread;

/**
 * Runnable supplies the body of the layer-loading worker thread, and ListSelectionListener enables
 * the OK button only while a table row is selected.
 */
public class CDlgOgcConnection extends JDialog implements Runnable,
	ListSelectionListener
	{	
	protected CDialogExtender DlgExt = null;
	protected JPanel	MainPanel = null;
	protected JPanel	ConnPanel = null;
	protected JTabbedPane	ConnPane = null;
	protected JTabbedPane	LayerPane = null;
	private JComboBox	ComboConn = null;
	/**
	 * Holds the most recently started worker. Results that the worker posts back are applied only
	 * while this field still refers to that same thread, so output from a replaced worker is
	 * dropped.
	 */
	private Thread	CapsThread = null;	
	private JScrollPane TablePane = null;
	private CLayerTable	LayersTable = null;				
	private JTextArea	txtConn = null;
	private JButton	WmsAdd = null;
	private JButton	WmsCnf = null;
	private JButton	WmsDel = null;
	private JButton	btnOK = null;
	private JButton	btnCancel = null;
	private JLabel	lblConn = null;
	/**
	 * PreSel is the connection name given to the constructor and applied to the combo in jbInit.
	 * SelConn is a snapshot of the combo selection, taken on the event thread and read by the
	 * worker.
	 */
	private String	PreSel = null;
	private String	SelConn = null;
	/**
	 * Stays null unless Close(true) runs with at least one selected row and a selected connection.
	 */
	private CLayerInfo[]	LayerInfos = null;	
	/**
	 * Column headings, widths and model indices used when a layer model is shown.
	 * UpdateLayersModel first copies them back from the current columns, so user changes to width
	 * and order carry over to the next connection.
	 */
	private String[]	ColN = {"Titel", "Name", "i ", "Inhalt"};
	private int[]	ModI = {0, 1, 2, 3};	
	private int[]	ColW = {220, 200, 20, 57};		
	/**
	 * Time in milliseconds of the last mouse release on the table, used to detect a double click
	 * within 330 ms.
	 */
	private long	LastClick = 0;
	/**
	 * Registered with the application-wide focus manager, so it sees every key event until dispose
	 * removes it.
	 */
	private KeyEventDispatcher	KeyDispatcher = null;

	public CDlgOgcConnection(CMainFrame MainFrame, String SelectedWms, String Title)
		{
	    // Because the dialog is modal, setVisible(true) blocks the caller until dispose runs.
	    // Exceptions during setup are only printed.
	    super(MainFrame.GetToplevelFrame(), Title, true);
	    try 
			{
			// Must be set before jbInit, which applies PreSel to the combo.
			PreSel = SelectedWms;
			DlgExt = new CDialogExtender(MainFrame, this, "res_ogc.png");	
			jbInit();     		
	    	}		
	    catch (Exception ex) { ex.printStackTrace(); }		
		}
  	
	//Initialize visual components
	void jbInit() throws Exception
		{
		this.setSize(new Dimension(570, 480));		
		                    
		ConnPanel = new JPanel();	
		ConnPanel.setLayout(new GridBagLayout());		
		
		ConnPane = new JTabbedPane();	
		ConnPane.setFocusable(false);	
		ConnPane.setPreferredSize(new Dimension(520, 150));	
		ConnPane.addTab("Verbindung konfigurieren", ConnPanel);		
		
    int j;
    // Scales the starting widths once. After a layer model has been shown, UpdateLayersModel
    // replaces these values with the actual column widths.
    for (j = 0; j < ColW.length; j++) ColW[j] = DlgExt.UIScaler.ScaleInt(ColW[j]);
		LayersTable = new CLayerTable(0, 1);
		TablePane = new JScrollPane(LayersTable);
		TablePane.setPreferredSize(new Dimension(520, 150));		
  	TablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		LayersTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);		
		// Binds Enter to an action that does nothing, so the table does not act on it. Enter still
		// reaches OnKeyEvent through the global dispatcher, which may close the dialog.
		LayersTable.registerKeyboardAction(new LayerEnterEvent(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		// Tab and Shift+Tab from the table go to DlgTabEvent, with 0 meaning next focus and 1
		// meaning previous focus.
		LayersTable.registerKeyboardAction(new DlgTabEvent(this, 0), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);
		LayersTable.registerKeyboardAction(new DlgTabEvent(this, 1), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		LayersTable.getSelectionModel().addListSelectionListener(this);		
	
		LayerPane = new JTabbedPane();
		LayerPane.setFocusable(false);	
		LayerPane.setPreferredSize(new Dimension(520, 179));
	  LayerPane.addTab("Thema auswählen", TablePane);
		
		String[] ConnKeys = DlgExt.MainFrame.GetConnPropsManager().GetKeys();
    ComboConn = new JComboBox<>(ConnKeys);   
    ComboConn.setEditable(false);            
    ComboConn.setMinimumSize(new Dimension(260, 26));  
    ComboConn.setPreferredSize(new Dimension(260, 26));   
    ComboConn.setToolTipText("Auswahl editierbarer Themen");      
    // The listener is attached before the preselection on the next line, so selecting PreSel
    // already runs OnChangeConnection and starts loading that connection's layers.
    ComboConn.addActionListener(new ActionListener() 
      {public void actionPerformed(ActionEvent e) { OnChangeConnection(e); }});
    ComboConn.setSelectedItem(PreSel);		
			
		lblConn = new JLabel(" Verbindung:");
		lblConn.setForeground(Color.black);	
		lblConn.setFocusable(false);				
				
		txtConn = new JTextArea();
		txtConn.setEditable(false);	
		txtConn.setFocusable(false);
 		txtConn.setBackground(ConnPanel.getBackground());
		txtConn.setFont(DlgExt.ScaleFont(new Font("Dialog", Font.PLAIN, 14)));
		txtConn.setText(
			"Legen Sie zuerst eine neue Verbindung an, oder\n"
			+"wählen Sie eine bestehendene Verbindung aus. ");
					
	  WmsAdd = new JButton();
		WmsAdd.setMinimumSize(new Dimension(124, 26));		
	  WmsAdd.setPreferredSize(new Dimension(124, 26));		
	  WmsAdd.setHorizontalAlignment(SwingConstants.LEADING);
	  WmsAdd.setIcon(new ImageIcon(CMainFrame.class.getResource("res_WmsAdd.png")));
	  WmsAdd.setText("Anlegen...");
	  WmsCnf = new JButton();
		WmsCnf.setMinimumSize(new Dimension(124, 26));		
	  WmsCnf.setPreferredSize(new Dimension(124, 26));		
	  WmsCnf.setHorizontalAlignment(SwingConstants.LEADING);
	  WmsCnf.setIcon(new ImageIcon(CMainFrame.class.getResource("res_WmsCfg.png")));
	  WmsCnf.setText("Verändern...");
	  WmsDel = new JButton();
		WmsDel.setMinimumSize(new Dimension(124, 26));		
	  WmsDel.setPreferredSize(new Dimension(124, 26));		
	  WmsDel.setHorizontalAlignment(SwingConstants.LEADING);
	  WmsDel.setIcon(new ImageIcon(CMainFrame.class.getResource("res_exit.gif")));
	  WmsDel.setText("Löschen...");
	
	  btnOK = new JButton("OK");
	  btnOK.setPreferredSize(new Dimension(90, 28));
	  btnOK.setEnabled(false);
	  btnCancel = new JButton("Abbruch");
	  btnCancel.setPreferredSize(new Dimension(90, 28));
	  				
		MainPanel = new JPanel();				            
		MainPanel.setLayout(new GridBagLayout());
		this.getContentPane().add(MainPanel);		
				
		ConnPanel.add(lblConn, new GridBagConstraints(0, 0, 1, 1, 0, 0, 
    	GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 10, 10, 10), 0, 0));	
		ConnPanel.add(ComboConn, new GridBagConstraints(1, 0, 1, 1, 0, 0, 
    	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 0, 0, 15), 0, 0));	
		ConnPanel.add(txtConn, new GridBagConstraints(0, 1, 2, 2, 0, 0, 
    	GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 10), 0, 0));	
		ConnPanel.add(WmsAdd, new GridBagConstraints(3, 0, 1, 1, 0, 0, 
    	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 10), 0, 0));	
		ConnPanel.add(WmsCnf, new GridBagConstraints(3, 1, 1, 1, 0, 0, 
    	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 2, 10), 0, 0));	
		ConnPanel.add(WmsDel, new GridBagConstraints(3, 2, 1, 1, 0, 0, 
    	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 8, 10), 0, 0));	
			
		MainPanel.add(ConnPane, new GridBagConstraints(0, 0, 5, 1, 0, 0, 
      	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 10), 0, 0));	
		MainPanel.add(LayerPane, new GridBagConstraints(0, 1, 5, 1, 0, 0, 
      GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));	
		MainPanel.add(btnOK, new GridBagConstraints(2, 12, 1, 1, 0, 0, 
    	GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 170, 16, 20), 0, 0));	
		MainPanel.add(btnCancel, new GridBagConstraints(3, 12, 1, 1, 0, 0, 
    	GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 20, 16, 20), 0, 0));	
				
		DlgExt.CenterParent();
		// Until layers arrive, the table shows one empty column with no rows and no vertical
		// scroll bar.
		InitBlankTable(0, " ");
			 
		// Always returns false, so every key event still reaches its normal target after
		// OnKeyEvent has looked at it.
		KeyDispatcher = new KeyEventDispatcher() { public boolean dispatchKeyEvent(KeyEvent e) {
					return OnKeyEvent(e); }};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher);
		
      // Two releases less than 330 ms apart with a row selected count as a double click and
      // confirm. For example, releases at 1000 and 1250 ms differ by 250, so Close(true) runs.
      LayersTable.addMouseListener(new MouseAdapter() 
      	{ public void mouseReleased(MouseEvent e) 
          {Date Now = new Date(); if (Now.getTime() - LastClick < 330L)
	        	if (LayersTable.getSelectedRow() >= 0) Close(true);
	        LastClick = Now.getTime();}});		
		WmsAdd.addActionListener(new ActionListener() 
			{ public void actionPerformed(ActionEvent e) { OnConfig(false); }});		
		WmsCnf.addActionListener(new ActionListener() 
			{ public void actionPerformed(ActionEvent e) { OnConfig(true); }});		
	  WmsDel.addActionListener(new ActionListener() 
			{ public void actionPerformed(ActionEvent e) { OnDelete(); }});		
	  btnOK.addActionListener(new ActionListener() 
			{ public void actionPerformed(ActionEvent e) { OnOK(e); }});		
	  btnCancel.addActionListener(new ActionListener() 
			{ public void actionPerformed(ActionEvent e) { OnCancel(e); }});		
		this.addWindowListener( new WindowAdapter() 
			{public void windowClosing(WindowEvent e){ OnClose(e); }});		
    }
	
  /**
   * Stops the running worker and unregisters the dispatcher. Both fields are nulled, so a second
   * call skips these steps.
   */
  public void dispose()
  	{
    if (CapsThread != null) {new StopThread(CapsThread); CapsThread = null;}
    if (KeyDispatcher != null)
      {KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher); KeyDispatcher = null;}
    super.dispose();
	  }  		

  public void valueChanged(ListSelectionEvent e)
    {    
    // Skips events fired while the selection is still being dragged and reacts only to the table's
    // own selection model.
    if (!e.getValueIsAdjusting())
			if (e.getSource() == LayersTable.getSelectionModel())
        { btnOK.setEnabled(LayersTable.getSelectedRow() >= 0); }    
    }
	
	public void OnChangeConnection(ActionEvent e)
		{
	  Object Selected = ComboConn.getSelectedItem();
		// A null selection makes the worker reset the table to blank instead of fetching anything.
		SelConn = (Selected == null) ? null : Selected.toString();
		
		// Replacing CapsThread here also discards any result the old worker posts later, even if
		// it has not stopped yet.
		if (CapsThread != null) new StopThread(CapsThread); 
		CapsThread = new Thread(this); 
		CapsThread.start();
		}
			
	public void run()
		{
		// Each posted Runnable compares CapsThread with Self on the event thread, so only the
		// newest worker changes the table.
		final Thread Self = Thread.currentThread();
		try	{
			if (SelConn == null) 
	      {SwingUtilities.invokeLater(new Runnable() 
		      { public void run() { if (CapsThread == Self) InitBlankTable(0, " "); }});}
			else	{		
				// The fetch blocks, which is why it runs on this worker thread and not on the
				// event thread. If it throws, the exception is printed and the table keeps its
				// previous content.
				final TableModel LayersModel = DlgExt.MainFrame.GetWmsCapabilities(
					DlgExt.MainFrame.GetConnPropsManager().GetProps(SelConn));				
	      SwingUtilities.invokeLater(new Runnable() 
		      { public void run() { if (CapsThread == Self) UpdateLayersModel(LayersModel); }});
				}
			}
		catch (Throwable e) { e.printStackTrace(); }
			
		// Clears CapsThread only if no newer worker has replaced this one in the meantime.
		SwingUtilities.invokeLater(new Runnable() 
			{ public void run() { if (CapsThread == Self) CapsThread = null; }});
		}
		
	public CLayerInfo[] GetLayerInfos() { return LayerInfos; }
	
	/**
	 * Builds a plain model with Lines rows and a single column headed Heading, sized to the view
	 * width that GetMaxViewWidth returns for 0 rows.
	 */
	void InitBlankTable(int Lines, String Heading)
		{
		TablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		LayersTable.setVisible(false);
		LayersTable.setModel(new DefaultTableModel(Lines, 1));
		LayersTable.SetColumnInfo(0, Heading, LayersTable.GetMaxViewWidth(0));
		LayersTable.setVisible(true);
		}
	
	void UpdateLayersModel(TableModel LayersModel)
		{
	  TableColumnModel Columns = LayersTable.getColumnModel();
	  // The blank table has a single column, so the saved layout is only refreshed when a layer
	  // model with at least four columns was shown before.
	  if (Columns.getColumnCount() >= ColW.length)
		  {
		  for (int Ind = 0; Ind < ColW.length; Ind++)
			  {
			  TableColumn Column = Columns.getColumn(Ind);
			  ColN[Ind] = Column.getHeaderValue().toString();
			  ColW[Ind] = Column.getWidth();				  
			  ModI[Ind] = Column.getModelIndex();				  		
			  }
		  }			
    LayersTable.setVisible(false);
  	TablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// The column model fetched above is reused after setModel, because JTable rebuilds its
		// columns inside the existing TableColumnModel.
		LayersTable.setModel(LayersModel);
		LayersTable.RemoveColumns(4, 5);
		     
		// MaxW is the width to fill for the current row count, and SumW collects the restored
		// widths of the four shown columns.
		int SumW = 0, MaxW = LayersTable.GetMaxViewWidth(LayersTable.getRowCount());
		for (int Ind = 0; Ind < ColW.length; Ind++)
			{
			LayersTable.SetColumnInfo(Ind, ColN[Ind], ColW[Ind]);
			SumW += ColW[Ind];					
			if (ModI != null) Columns.getColumn(Ind).setModelIndex(ModI[Ind]);
			}
			
		// Gives any leftover width to the Titel column. With the unscaled widths 220+200+20+57=497
		// and a MaxW of 520, Titel would grow by 23.
		TableColumn Column; if (SumW < MaxW) if ((Column = 
	 		LayersTable.getColumn("Titel")) != null) {Column.setPreferredWidth(
			Column.getPreferredWidth() + MaxW - SumW);}
			  
		LayersTable.setVisible(true);
		}
  
  void OnConfig(boolean Modify)
    {
		Object Selected = ComboConn.getSelectedItem();				
		
		String Title = Modify ? "Verbindung bearbeiten" : "Verbindung anlegen";
		// Adding a connection, or modifying one whose properties cannot be found, opens the
		// configuration dialog with an empty Properties object.
		Properties Props, ConnProps = Props = new Properties();
		
		if (Modify && Selected != null) 
			if ((Props = DlgExt.MainFrame.GetConnPropsManager().
				GetProps(Selected.toString())) != null) ConnProps = Props;
  	
  	CDlgOgcConnConf DlgConf = new
  		CDlgOgcConnConf(DlgExt.MainFrame, ConnProps, Title);
  		
  	DlgConf.setVisible(true);
  	
  	// Status 1 from the configuration dialog means its result is taken over. Its layers fill the
  	// table, and the combo is reloaded with the current keys.
  	if (DlgConf.DlgExt.CloseStatus == 1)
  		{    
		  UpdateLayersModel(DlgConf.GetLayers()); 
			ComboConn.setModel(new DefaultComboBoxModel<>(
				DlgExt.MainFrame.GetConnPropsManager().GetKeys()));
			
			Properties NewProps; String Service;			
			// Neu angelegte Verbindungseinstellungen anzeigen : 	
		  if (	(NewProps = DlgConf.GetNewProps()) != null &&
		  			(Service = NewProps.getProperty("GeoService")) != null)
		  		{ComboConn.setSelectedItem(Service);}			
			}
  	}

  void OnDelete()
    {			
	  String Error;
    Object ConnItem = ComboConn.getSelectedItem();
    
    if (ConnItem == null)
	    {
	    DlgExt.MainFrame.MessageBox("Es ist keine Verbindung markiert.");
	    }
	  else	    	
	    {
	    if (JOptionPane.showConfirmDialog(
		    DlgExt.MainFrame.GetToplevelFrame(), 
		    "Wollen Sie die Verbindung '"+ConnItem.toString()+"' wirklich löschen?",
	      "Bestätigung zum Löschen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) 
	          == JOptionPane.YES_OPTION)
		    {
		    // DeleteProps returns an error text, or null on success.
		    if ((Error = DlgExt.MainFrame.GetConnPropsManager().DeleteProps(ConnItem.toString())) != null)
			    DlgExt.MainFrame.MessageBox(Error, JOptionPane.ERROR_MESSAGE);
	      else
		      {
		      // Clearing the selection before removing the item reports a null selection to
		      // OnChangeConnection, which resets the layer table to blank.
		      ComboConn.setSelectedItem(null);
	        ComboConn.removeItem(ConnItem.toString());
          }
        }		  		  	  					
		  }    			  		      
	  }
  		
  void OnOK(ActionEvent e) { Close(true); }
	
  void OnCancel(ActionEvent e) { Close(false); }
		
  boolean OnKeyEvent(KeyEvent e)
  	{
	  // Since the dispatcher is global, keys are handled only while this dialog owns the focus.
	  // Enter confirms only when OK is enabled and a row is selected, and Escape cancels.
	  if (getFocusOwner() != null)
	  	{
		  if (e.getID() == KeyEvent.KEY_PRESSED) 
			  	switch(e.getKeyCode())
				    {
		  		case KeyEvent.VK_ENTER: if (btnOK.isEnabled()) 
		  			if (LayersTable.getSelectedRow() >= 0) Close(true); break;				  								  			
			  	case KeyEvent.VK_ESCAPE: Close(false); break;			  			  	
				  }
		  		
		  if (e.getID() == KeyEvent.KEY_TYPED) {}
	  	}
		return false;
		}
		
  /**
   * Forwards navigation keys to the table. Home and End are forwarded only when Ctrl is the sole
   * modifier, because the modifiers must equal CTRL_MASK exactly.
   */
  void SendKeyEvent(KeyEvent e)
	  {
	  if (LayersTable != null)
		  {
		  switch (e.getKeyCode())
			  {
		  	case KeyEvent.VK_HOME:
			  case KeyEvent.VK_END		: if (e.getModifiers() == KeyEvent.CTRL_MASK) 
			  													LayersTable.dispatchEvent(e); break;
			  case KeyEvent.VK_PAGE_UP:
			  case KeyEvent.VK_PAGE_DOWN:
	  		case KeyEvent.VK_UP:
		  	case KeyEvent.VK_DOWN:
		  	case KeyEvent.VK_KP_UP:
		  	case KeyEvent.VK_KP_DOWN: LayersTable.dispatchEvent(e); break;
		  	}
		  }		  
		} 	
	
	public void SetPrevFocus()
		{		
		}
		
	/**
	 * From the table, Tab moves to OK when it is enabled and otherwise to Cancel.
	 */
	public void SetNextFocus()
		{
		if (btnOK.isEnabled()) btnOK.requestFocus(); else btnCancel.requestFocus();
		}
		
  public void OnClose(WindowEvent e)
  	{
  	Close(false);
  	}
  	
  /**
   * Clears status bar slot 3 on every close. Confirming sets CloseStatus to 1 even without a
   * selection, in which case LayerInfos may stay null.
   */
  public void Close(boolean OK)
    {
	  DlgExt.MainFrame.SetStatusbarText("", 3);				
	  
	  if (OK)
	    {
	    int[] SelIndices; int Ind, Length;
	    Object Conn; int ModelIndex;
	    if ((Length = (SelIndices = LayersTable.getSelectedRows()).length) > 0 
	    	&& (Conn = ComboConn.getSelectedItem()) != null)
		    {
		    String Connection = Conn.toString();
		    TableModel Model = LayersTable.getModel();	      		    
		    CLayerInfo[] Layers = new CLayerInfo[Length];	      
				for (Ind = 0; Ind < Length; Ind++)
					{      
	        // Maps each view row to its model row, so the right layer is read even when the view
	        // order differs from the model.
	        ModelIndex = LayersTable.convertRowIndexToModel(SelIndices[Ind]);	        		      		      	
				  Layers[Ind] = DlgExt.MainFrame.MakeLayerInfo(Model, 
		  			ModelIndex, Connection);	  				
		      }  	
		    LayerInfos = Layers;
		    }
	    DlgExt.CloseStatus = 1;
		  }   
	  // Disposing ends the modal setVisible call, after which the caller can read GetLayerInfos.
	  dispose();
	  }  		
	
	class CLayerTable extends CTableView
		{
	  public CLayerTable(int Rows, int Columns)
	  	{
	  	super(Rows, Columns);
	    } 
			
		/**
		 * Places the tooltip 20 px below the pointer only over model column 0. For other columns
		 * it returns null, which leaves Swing's default placement.
		 */
		public Point getToolTipLocation(MouseEvent e)
			{
			Point pos = e.getPoint(); 	
			if (convertColumnIndexToModel(columnAtPoint(pos)) == 0) 
				{pos.y += 20; return pos;} return null;
			}
			
		/**
		 * The tooltip is the text of the cell under the pointer, or null when the pointer is
		 * outside any cell or the cell is empty.
		 */
		public String getToolTipText(MouseEvent e)
			{
	    String tip = null; Object val;
	    int row, col; Point pos = e.getPoint(); 
	    if ((row = rowAtPoint(pos)) >= 0 && (col = columnAtPoint(pos)) >= 0)
		    {
		    if ((val = getValueAt(row, col)) != null) tip = val.toString();
				}	    
	    return tip;
			}
		}		
		
	/**
	 * An Enter action that is always enabled and does nothing, used to take the key away from the
	 * table's own handling.
	 */
	class LayerEnterEvent extends AbstractAction
		{ 
	  public LayerEnterEvent() { }
	  public void actionPerformed(ActionEvent e) { }  
  	public boolean isEnabled() { return true; } }
	    
  /**
   * Forwards Tab to the dialog: Shift 0 calls SetNextFocus and Shift 1 calls SetPrevFocus.
   */
  class DlgTabEvent extends AbstractAction
  	{
  	CDlgOgcConnection Dlg = null; int Shift = 0;
  public DlgTabEvent(CDlgOgcConnection dlg, int shift) 
  	{
  	Dlg = dlg;
  	Shift = shift;
  	}
  public void actionPerformed(ActionEvent e) 
  	{
  	switch (Shift)
  		{
	  	case 0	: Dlg.SetNextFocus(); break;
  		case 1	: Dlg.SetPrevFocus(); break;
  		}
  	}  
  public boolean isEnabled() { return true; } 
  }	        
  }
