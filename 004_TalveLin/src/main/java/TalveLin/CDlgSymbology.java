/*
 * Shows a modal dialog that edits the drawing rule of one dictionary entry: a base brush plus one
 * brush per unique value of a named field. Each table row holds a value string in column 0 and a
 * ValueItem in column 1. Model row 0 is the IsOther row that carries the base brush. Selecting a
 * row makes its brush the shared ActBrush, and UpdateControls loads the controls while Adjusting
 * is set. The control listeners then change ActBrush in place and redraw the preview. On OK,
 * GetPaintDef rebuilds a CPaintDef from the model rows, and Close stores it in OrgInfo only if it
 * can be turned into XML.
 */
package TalveLin;

import ValdeTo.CPaintBrush;
import ValdeTo.CPaintDef;
import ValdeTo.CPaintHatch;
import ValdeTo.CTableView;
import ValdeTo.CToggleButton;
import ValdeTo.CToolButton;
import ValdeTo.IModuleContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * The dialog is its own list selection and property change listener for the value table. It is
 * also the IColorUpdate receiver that OnChooseColor hands to CDlgColor.
 */
public class CDlgSymbology extends JDialog implements IColorUpdate,ListSelectionListener,PropertyChangeListener
{
    /**
     * Gives access to the container, parent centering, the UI scaler for preview icons and the
     * close status read by GetCloseStatus.
     */
    protected CDialogExtender DlgExt = null;
    private CLocaLib  LocaLib = null;
    /**
     * Its PaintDef seeds the dialog. It is reassigned only in Close after OK passes validation and
     * XML creation.
     */
    private CDictInfo OrgInfo = null;
    /**
     * After a row is selected this is the same object as that row's ValueItem.ActBrush, so every
     * control change edits the row's brush directly. Before any selection it is the constructor's
     * clone, which AddValue puts into the IsOther row.
     */
    private CPaintBrush ActBrush = null;
    private CTableView ValTable = null;
    private JScrollPane TablePane = null;

    /**
     * Passed to MakeSampleImage for the preview. Bit 0x10 decides whether the hatch checkbox is
     * enabled.
     */
    private int     GeoType = -1;
    /**
     * Index of the "Schraffur" tab in SetPane. It is 1 because that tab is added after the
     * "Einstellung" tab at index 0.
     */
    private int     HatchIdx = 1;
    /**
     * Set while UpdateControls pushes brush values into the controls. Every control listener
     * returns at once while it is set, so loading a row never writes back into the brush or swaps
     * its class.
     */
    private boolean Adjusting = false;
    
    protected JPanel MainPanel = null;
    protected JPanel ValPanel  = null;
    protected JPanel VisPanel  = null;
    protected JPanel SetPanel  = null;
    protected JPanel WayPanel  = null;
    protected JPanel HatchPanel= null;
    
    protected JTabbedPane ValPane  = null;
    protected JTabbedPane VisPane  = null;
    protected JTabbedPane SetPane  = null;

    private JLabel  lblFilterName  = null;
    private JLabel  lblBorderWidth = null;
    private JLabel  lblHatchWidth  = null;
    private JLabel  lblHatchGap    = null;

    private JTextField textName  = null;

    private JCheckBox checkHatch = null;
    
    private JSpinner  borderWSpin = null;
    private JSpinner  hatchWSpin  = null;
    private JSpinner  hatchGSpin  = null;
    
    private CToggleButton  way0Button = null;
    private CToggleButton  way1Button = null;
    private CToggleButton  way2Button = null;
    private CToggleButton  way3Button = null;
    
    private CToolButton addValue   = null;
    private CToolButton delValue   = null;

    private JButton visButton  = null;
    private JButton fillBut    = null;
    private JButton borderBut  = null;
    private JButton btnOK      = null;
    private JButton btnCancel  = null;

    /**
     * Any exception during setup is printed and not rethrown, so the caller always gets a dialog
     * object.
     */
    public CDlgSymbology(IModuleContainer Container, CLocaLib LocalLib, CDictInfo DictInfo,
                        int Type, String Title)
    {
      super(Container.getToplevelFrame(),Title,true);
      try
      {
        LocaLib = LocalLib;
        OrgInfo = DictInfo;
        GeoType = Type;
        
      // Always create a clone of the actual brush!
        ActBrush = CPaintDef.BaseBrushFromProps(OrgInfo.PaintDef.BaseBrush.BrushClass,
                                                OrgInfo.PaintDef.BaseBrush.ToProps());
        // Must exist before jbInit, which calls DlgExt.CenterParent. UpdatePreview also reads
        // DlgExt.UIScaler.
        DlgExt   = new CDialogExtender(Container,this,"res_color.gif");
        jbInit();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    /**
     * Builds three tab panes: values on the left, color and hatch settings top right, preview
     * bottom right. It then loads the existing filter and wires the listeners. AddValue runs
     * before the stored values are added, so the IsOther row always lands at model row 0.
     */
    void jbInit() throws Exception
    {
      this.setSize(new Dimension(620, 340));

      ValPanel  = new JPanel();
      ValPanel.setLayout(new GridBagLayout());
      ValPane   = new JTabbedPane();
      ValPane.setFocusable(false);
      ValPane.setPreferredSize(new Dimension(235, 250));
      ValPane.addTab("Filter", ValPanel);  // create the component before adding it

// Filter panel
      String NameTip = "Feldname der Spalte mit den eindeutigen Werten";

      lblFilterName = new JLabel("Name:");    
      lblFilterName.setForeground(Color.black);
      lblFilterName.setFocusable(false);
      lblFilterName.setToolTipText(NameTip);
      
      textName = new JTextField();
      // Limits the field name to 32 characters. A paste that would pass the limit is dropped
      // whole.
      textName.setDocument(new LimitedDocument(32));
      textName.setPreferredSize(new Dimension(160, 25));
      textName.setBackground(Color.white);
      textName.setToolTipText(NameTip);
      
      ImageIcon toolIcon = new ImageIcon(CTalveLin.class.getResource("res_plus.png"));
      addValue  = new CToolButton(toolIcon,"Neuen Wert für Zeichenvorschrift hinzufügen");
      toolIcon = new ImageIcon(CTalveLin.class.getResource("res_minus.png"));
      delValue  = new CToolButton(toolIcon,"Selektierten Wert und Zeichenvorschrift entfernen");
      
      // The model starts empty with two columns. Column 1 carries the ValueItem objects and is
      // later taken out of the view by UpdateTabHeader, while code keeps reading it by model index
      // 1.
      Object[] Head = {"Wert","Inhalt"};
      Object[][] Recs = new Object[0][2];
      DefaultTableModel Model = new DefaultTableModel(Recs,Head);

    // Table is sorted by value; rows are resorted after each edit
      ValTable = new CTableView(Model) 
      {
        // Model row 0 is locked because its text is set by UpdateOtherText. The view index is
        // converted first, since sorting can move that row anywhere.
        public boolean isCellEditable(int row, int column)
        {
        // The first model row holds the base brush for all other values
          if (ValTable.convertRowIndexToModel(row) > 0)
            return true;
        // Erste Zeile ist nur Anzeige
          return false;
        }

        // Without the allRowsChanged call a value typed into a new row would stay where it was
        // inserted instead of moving to its sorted place.
        public void editingStopped(ChangeEvent e) 
        {
          super.editingStopped(e);
        // Sort the inserted/edited row and scroll to the selected row if necessary
          if (ValTable.GetSortOrder(0) != SortOrder.UNSORTED)
          { RowSorter Sorter = ValTable.getRowSorter();
            Sorter.allRowsChanged();
          }
          ValTable.scrollRectToVisible(ValTable.getCellRect(ValTable.getSelectedRow(),0,true));
        }   
      };
    // Setting necessary and get valueChanged of ListSelectionListener
      ValTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
      // With ascending sort, view and model indices differ. All row lookups in this class
      // therefore convert between them.
      ValTable.SetSortedColumn(0,SortOrder.ASCENDING);
      ValTable.getSelectionModel().addListSelectionListener(this); // interface ListSelectionListener
      ValTable.addPropertyChangeListener(this);                    // interface PropertyChangeListener

      TablePane = new JScrollPane(ValTable);
      TablePane.setPreferredSize(new Dimension(200, 119));
    // Place components
      ValPanel.add(lblFilterName,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(9, 10, 5, 0), 0, 0));
      ValPanel.add(textName,     new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 10, 10), 0, 0));
      // addValue and delValue share grid cell (1,1). Their right insets of 48 and 10 place the
      // plus button to the left of the minus button.
      ValPanel.add(addValue,     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 48), 0, 0));
      ValPanel.add(delValue,     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 10), 0, 0));
      ValPanel.add(TablePane,    new GridBagConstraints(0, 2, 2, 2, 0.0, 0.0 ,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

// Visual panel
      VisPanel  = new JPanel();
      VisPanel.setLayout(new GridBagLayout());
      VisPane   = new JTabbedPane();
      VisPane.setFocusable(false);
      VisPane.setPreferredSize(new Dimension(130, 90));
      VisPane.addTab("Darstellung", VisPanel);  // create the component before adding it

      visButton  = new JButton();
      visButton.setFocusable(false);
      // This first preview is not scaled. Later previews go through UpdatePreview, which scales
      // them through DlgExt.UIScaler.
      visButton.setIcon(LocaLib.MakeSampleImage(GeoType,ActBrush));
    // Place components
      VisPanel.add(visButton, new GridBagConstraints(0, 0, 0, 0, 0.0, 0.0 ,GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

// Setting tab
      lblBorderWidth = new JLabel("Randbreite:");
      lblBorderWidth.setForeground(Color.black);    
      lblBorderWidth.setFocusable(false);

      fillBut    = new JButton("Füllfarbe...");
      fillBut.setPreferredSize(new Dimension(110, 28));
      checkHatch = new JCheckBox("Schraffur");
    // Hatch is only available if geo type flag 0x10 is set
      checkHatch.setEnabled((GeoType & 0x10) == 0x10);
      // The checkbox starts ticked only when the base brush is already a CPaintHatch.
      checkHatch.setSelected(ActBrush instanceof CPaintHatch);

      borderBut  = new JButton("Randfarbe...");
      borderBut.setPreferredSize(new Dimension(110, 28));

    // Values are rounded to two decimal places
      SpinnerNumberModel WSpinModel = new SpinnerNumberModel(
         Float.valueOf(ActBrush.StrokeWidth),
         Float.valueOf(0.1f),Float.valueOf(50),Float.valueOf(0.1f))
      { @Override
        public void setValue(Object object) 
        { super.setValue(FloatRound(((Float)object).floatValue(),2)); }
      };      
      // The model above spans 0.1 to 50 in steps of 0.1 and starts at the base brush's
      // StrokeWidth. A width outside that range makes the SpinnerNumberModel constructor throw,
      // and the constructor's catch prints it. Each stored value passes through FloatRound, so a
      // typed 1.234 becomes 1.23.
      borderWSpin = new JSpinner(WSpinModel)
      { @Override
        public void commitEdit()
        { 
        // Restore the last valid value on invalid input
          try {super.commitEdit();}
          catch (ParseException pe) 
          {
            // Only a DefaultEditor exposes the formatted text field. Resetting it to getValue()
            // replaces the invalid text with the model's current value.
            JComponent Editor = getEditor();
            if (Editor instanceof JSpinner.DefaultEditor)
              ((JSpinner.DefaultEditor)Editor).getTextField().setValue(getValue());
          }
        } 
      };      
      
      SetPanel  = new JPanel();
      SetPanel.setLayout(new GridBagLayout());
      SetPane   = new JTabbedPane();
      SetPane.setFocusable(false);
      SetPane.setPreferredSize(new Dimension(300, 150));
      SetPane.addTab("Einstellung", SetPanel);
    // Place components
      SetPanel.add(fillBut,   new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
      SetPanel.add(checkHatch,new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(22, 10, 10,  0), 0, 0));
      SetPanel.add(borderBut, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
      SetPanel.add(lblBorderWidth,new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(17,  0, 16,  8), 0, 0));
      SetPanel.add(borderWSpin,   new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(15,  0, 16, 10), 0, 0));
      
 // Hatch direction panel
      WayPanel = new JPanel();
      WayPanel.setLayout(new GridBagLayout());
      WayPanel.setBorder(BorderFactory.createLoweredBevelBorder());

      // The four direction buttons map to Way values 0 to 3 in GetHatchWaySetting and
      // UpdateControls.
      ImageIcon Icon  = new ImageIcon(CLocaLib.class.getResource("res_way0.png"));
      way0Button = new CToggleButton(false, Icon, "waagerecht");
      way0Button.addActionListener(  new ActionListener()
      { @Override
        public void actionPerformed(ActionEvent e)
        { OnWayChanged(); }
     });

     Icon  = new ImageIcon(CLocaLib.class.getResource("res_way1.png"));
     way1Button = new CToggleButton(false, Icon, "absteigend");
     way1Button.addActionListener(	new ActionListener()      
     { @Override
       public void actionPerformed(ActionEvent e)
       { OnWayChanged(); }
     });

     Icon  = new ImageIcon(CLocaLib.class.getResource("res_way2.png"));
     way2Button = new CToggleButton(false, Icon, "senkrecht");
     way2Button.addActionListener(	new ActionListener()      
     { @Override
       public void actionPerformed(ActionEvent e)
       { OnWayChanged(); }
     });

     Icon  = new ImageIcon(CLocaLib.class.getResource("res_way3.png"));
     way3Button = new CToggleButton(false, Icon, "aufsteigend");
     way3Button.addActionListener(	new ActionListener()  
     { @Override
       public void actionPerformed(ActionEvent e)
     { OnWayChanged(); }
     });

     // The group allows at most one direction to be selected, so the first match in
     // GetHatchWaySetting is the only one.
     ButtonGroup wayButtons = new ButtonGroup();     
     wayButtons.add(way0Button);
     wayButtons.add(way1Button);
     wayButtons.add(way2Button);
     wayButtons.add(way3Button);
     
     WayPanel.add(way0Button,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,new Insets(5, 5, 5, 5), 0, 0));
     WayPanel.add(way1Button,new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,new Insets(5, 5, 5, 5), 0, 0));
     WayPanel.add(way2Button,new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,new Insets(5, 5, 5, 5), 0, 0));
     WayPanel.add(way3Button,new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,new Insets(5, 5, 5, 5), 0, 0));

   // Hatch spins

      lblHatchWidth  = new JLabel("Strichbreite:");
      lblHatchWidth.setForeground(Color.black);
      lblHatchWidth.setFocusable(false);

      lblHatchGap    = new JLabel("Strichabstand:");
      lblHatchGap.setForeground(Color.black);
      lblHatchGap.setFocusable(false);

    // Accepts decimal input and rounds it to an integer
      DefaultFormatter IntSpinFormatter = new DefaultFormatter()
      { @Override
        public Object stringToValue(String string) throws ParseException
        { if (string.indexOf(',') >= 0) string = string.replace(',','.');
          // A comma is first turned into a point. Then 0.5 is added and the result is cast to int.
          // For example, "2,6" becomes 2.6, then 3.1, then "3", and "2.4" becomes 2.9, then "2".
          if (string.indexOf('.') >= 0)
          {
          // Value has real string (user entered value with decimal notation)
            try 
            { double value = Double.parseDouble(string);  
              string = String.valueOf((int)(value+0.5));
            }
            catch (Throwable e) {} // Just do nothing, let default stringToValue() do the job
          }
          // DefaultFormatter builds the value through the class of the current value, here
          // Integer, so "3" becomes Integer 3.
          return super.stringToValue(string);
        }
      };
      DefaultFormatterFactory Defactor = new DefaultFormatterFactory(IntSpinFormatter);

      // The range is 1 to 10, starting at 1. This start matches the HatchWidth default that
      // UpdateControls uses for plain brushes.
      hatchWSpin  = new JSpinner(new SpinnerNumberModel(Integer.valueOf(1),Integer.valueOf(1),
                                     Integer.valueOf(10),Integer.valueOf(1)) )
      { 
      // Restore the last valid value on invalid input
        @Override
        public void commitEdit()
        { try { super.commitEdit(); }
          catch (ParseException pe) 
          {
            JComponent Editor = getEditor();
            if (Editor instanceof JSpinner.DefaultEditor)
              ((JSpinner.DefaultEditor)Editor).getTextField().setValue(getValue());
          }
        } 
      };
      // Replaces the NumberEditor's own formatter so decimal input is accepted. If the editor is
      // not a NumberEditor, the cast fails silently and the default formatter stays.
      try 
      { ((JSpinner.NumberEditor)hatchWSpin.getEditor()).getTextField().setFormatterFactory(Defactor); }
      catch (Throwable e)  {}

      // The range is 1 to 50, starting at 8. This start matches the HatchGap default in
      // UpdateControls.
      hatchGSpin  = new JSpinner(new SpinnerNumberModel(Integer.valueOf(8),Integer.valueOf(1),
                                     Integer.valueOf(50),Integer.valueOf(1))
      ) 
      {  
      // Restore the last valid value on invalid input
        @Override
        public void commitEdit()
        { try { super.commitEdit(); }
          catch (ParseException pe) 
          {
            JComponent Editor = getEditor();
            if (Editor instanceof JSpinner.DefaultEditor)
              ((JSpinner.DefaultEditor)Editor).getTextField().setValue(getValue());
          }
        } 
      };
      try 
      { ((JSpinner.NumberEditor)hatchGSpin.getEditor()).getTextField().setFormatterFactory(Defactor); }
      catch (Throwable e) {}

      HatchPanel = new JPanel();
      HatchPanel.setLayout(new GridBagLayout());
      SetPane.addTab("Schraffur", HatchPanel);
      // The hatch tab is usable only when hatching is allowed for this geo type and the brush is a
      // hatch brush.
      SetPane.setEnabledAt(HatchIdx, checkHatch.isEnabled() && checkHatch.isSelected());
    // Place components
      HatchPanel.add(WayPanel,     new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTH,     GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
      HatchPanel.add(lblHatchWidth,new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets( 2, 10, 10,-90), 0, 0));
      HatchPanel.add(hatchWSpin,   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets( 0, 10, 10, 20), 0, 0));
      HatchPanel.add(lblHatchGap,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets( 2, 10, 10,-90), 0, 0));
      HatchPanel.add(hatchGSpin,   new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets( 0, 10, 10, 20), 0, 0));

    // Ok/Cancel panel
      btnOK     = new JButton("OK");
      btnOK.setPreferredSize(new Dimension(90, 28));
      btnCancel = new JButton("Abbruch");
      btnCancel.setPreferredSize(new Dimension(90, 28));

      MainPanel = new JPanel();
      MainPanel.setLayout(new GridBagLayout());
      this.getContentPane().add(MainPanel);

      MainPanel.add(ValPane,new GridBagConstraints(0, 0, 1, 4, 0.0, 0.0 ,GridBagConstraints.NORTH,GridBagConstraints.NONE, new Insets( 10, 10, 0,10), 0, 0));
      MainPanel.add(VisPane,new GridBagConstraints(1, 2, 1, 2, 0.0, 0.0 ,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(  5, 10,10,10), 0, 0));
      MainPanel.add(SetPane,new GridBagConstraints(1, 0, 2, 2, 0.0, 0.0 ,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets( 10, 10, 5,10), 0, 0));
      MainPanel.add(btnOK,  new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST,  GridBagConstraints.NONE,new Insets(  5, 10,10,20), 0, 0));
      MainPanel.add(btnCancel,new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST,  GridBagConstraints.NONE,new Insets( 20, 10, 5,20), 0, 0));

     // Assign values 
      DlgExt.CenterParent();

      // If the stored name is empty, the field stays empty. The add and delete buttons then refuse
      // to work until a name is typed.
      if (OrgInfo.PaintDef.FilterName.length() > 0)
         textName.setText(OrgInfo.PaintDef.FilterName);

      // The table is still empty, so this row becomes the IsOther row holding ActBrush. Its edit
      // request fails because model row 0 is not editable. Its selection change calls
      // UpdateActBrush, which sets the row text through UpdateOtherText.
      AddValue();
      // Each stored brush is copied into a new brush object, so edits touch only the copies until
      // OK replaces OrgInfo.PaintDef.
      if (OrgInfo.PaintDef.Filter != null && OrgInfo.PaintDef.Filter.size() > 0)
      { Hashtable Filter = OrgInfo.PaintDef.Filter;
        Object[][] Data = new Object[Filter.size()][2];
        Enumeration nKeys = Filter.keys(); 
        // KeyOrder is used only when it has exactly as many entries as the filter; otherwise the
        // Hashtable's own key order is used. This order only sets model order, because the view is
        // sorted by value.
        if (OrgInfo.PaintDef.KeyOrder != null && 
            OrgInfo.PaintDef.KeyOrder.size() == Filter.size())
          nKeys = Collections.enumeration(OrgInfo.PaintDef.KeyOrder);

        int idx = 0;
       	while(nKeys.hasMoreElements()) 
        { String Key = (String)nKeys.nextElement();
          ValueItem Item = new ValueItem();
          Item.ActBrush = CloneBrush((CPaintBrush)Filter.get(Key));
          Data[idx][0] = Key;
          Data[idx][1] = Item;
          idx++;
        }
        ValTable.AddData(Data);
        UpdateOtherText((DefaultTableModel)ValTable.getModel());
      } 
      // The dispatcher is registered with the global focus manager and sees keys for every window.
      // It is removed only in windowClosed, so the dialog must be disposed and not just hidden.
      final KeyEventDispatcher KeyDispatcher = new KeyEventDispatcher() 
      { public boolean dispatchKeyEvent(KeyEvent e) 
        { return OnKeyEvent(e); }
      };
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher);

      // A value row cannot be added before the field name is filled in. Focus moves to the name
      // field instead.
      addValue.addActionListener(new ActionListener()
      { @Override
        public void actionPerformed(ActionEvent e)
        { if (textName.getText().isEmpty())
          { LocaLib.ModLocal.MessageBox("Geben Sie bitte zuerst den Feldnamen der eindeutigen Werten ein.",
                                         2,-1);
            textName.requestFocus();
            return;
          }
          AddValue();
        }
      });

      delValue.addActionListener(new ActionListener()
      { @Override
        public void actionPerformed(ActionEvent e)
        { if (textName.getText().isEmpty())
          { LocaLib.ModLocal.MessageBox("Geben Sie bitte zuerst den Feldnamen der eindeutigen Werten ein.",
                                         2,-1);
            textName.requestFocus();
            return;
          }
          DelValue();
        }
      });

      // The current color object is passed on. UpdateColor later tells fill from border by
      // comparing references.
      fillBut.addActionListener(new ActionListener()
      { @Override
        public void actionPerformed(ActionEvent e)
        { OnChooseColor(ActBrush.FillColor,"Füllfarbe einstellen"); }
      });

      borderBut.addActionListener(  new ActionListener()
      { @Override
        public void actionPerformed(ActionEvent e)
        { OnChooseColor(ActBrush.BorderColor,"Randfarbe einstellen"); }
      });
      // Turning hatching on or off rebuilds ActBrush as the other class from the same properties.
      // The new object is then stored into the selected row's ValueItem, because that row still
      // points to the old brush.
      checkHatch.addItemListener(new ItemListener()
      { @Override
        public void itemStateChanged(ItemEvent e)
        { if (Adjusting) return;
          try  
          { Properties Props = ActBrush.ToProps();
            int SelRow = ValTable.getSelectedRow();
            boolean HatchOn = checkHatch.isSelected();

            SetPane.setEnabledAt(HatchIdx, HatchOn);
            if (HatchOn)
            { ActBrush = new CPaintHatch(Props);
              ((CPaintHatch)ActBrush).HatchWidth = (Integer)hatchWSpin.getValue();
              ((CPaintHatch)ActBrush).Gap        = (Integer)hatchGSpin.getValue();
              // Applies the selected direction and builds the hatch paint. It also redraws the
              // preview, so no separate UpdatePreview call is needed here.
              OnWayChanged();
              SetPane.setSelectedIndex(HatchIdx);
            }
            else
            { ActBrush = new CPaintBrush(Props);
              UpdatePreview();
            }
            if (SelRow >= 0)
            { ValueItem Item = (ValueItem)ValTable.getModel().getValueAt(ValTable.convertRowIndexToModel(SelRow),1);
              Item.ActBrush = ActBrush;
            }
          }
          catch (Throwable ex)
          { ex.printStackTrace(); }
        }
      });
      
      // Writes the width only when it differs from the brush's width, which avoids a redraw when
      // the value did not change.
      borderWSpin.addChangeListener(new ChangeListener()  
      { @Override 
        public void stateChanged(ChangeEvent e)
        { if (Adjusting) return;
          if (ActBrush.StrokeWidth != (Float)borderWSpin.getValue())
          { ActBrush.StrokeWidth = (Float)borderWSpin.getValue();
            UpdatePreview();
          }
        }
      });

      // Width changes apply only to a hatch brush. The fill paint is rebuilt from the new width
      // before the preview is redrawn.
      hatchWSpin.addChangeListener(new ChangeListener() 
      { @Override 
        public void stateChanged(ChangeEvent e) 
        { if (Adjusting) return;
          if (ActBrush instanceof CPaintHatch)
          { CPaintHatch Hatch = (CPaintHatch)ActBrush;
            if (Hatch.HatchWidth != (Integer)hatchWSpin.getValue())
            { Hatch.HatchWidth = (Integer)hatchWSpin.getValue();   
              Hatch.FillPaint  = Hatch.MakeHatch();
              UpdatePreview();
            }
          }
        }
      });
      // Works like the width listener, but for the gap between hatch lines.
      hatchGSpin.addChangeListener(new ChangeListener()
      { @Override
        public void stateChanged(ChangeEvent e)
        { if (Adjusting) return;
          if (ActBrush instanceof CPaintHatch)
          { CPaintHatch Hatch = (CPaintHatch)ActBrush;
            if (Hatch.Gap != (Integer)hatchGSpin.getValue())   
            { Hatch.Gap = (Integer)hatchGSpin.getValue();
              Hatch.FillPaint  = Hatch.MakeHatch();
              UpdatePreview();
            }
          }
        }
      });

      btnOK.addActionListener(  new ActionListener() 
      { @Override	   
        public void actionPerformed(ActionEvent e)
        { OnOK(e); }
      });

      btnCancel.addActionListener(  new ActionListener() 
      { @Override
        public void actionPerformed(ActionEvent e) 
        { OnCancel(e); }
      });

      // Closing the window counts as Cancel. The dispose call in Close then fires windowClosed,
      // which removes the key dispatcher.
      this.addWindowListener(new WindowAdapter() 
      { @Override
        public void windowClosing(WindowEvent e) 
        { OnClose(e); }
        @Override
        public void windowClosed(WindowEvent e) 
        { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher); }
      });
    }
   
    /**
     * new BigDecimal(float) keeps the exact binary value of the float. For example, 1.005f is
     * slightly below 1.005, so FloatRound(1.005f, 2) gives 1.0 and not 1.01.
     */
    public float FloatRound(float value, int places) 
    { BigDecimal Scale = new BigDecimal(value);
      return (Scale.setScale(places,BigDecimal.ROUND_HALF_UP)).floatValue();
    }

    /**
     * "tableCellEditor" changes both when editing starts and when it stops. The isEditing check
     * keeps only the start. The focus and select-all are deferred until the editor component is in
     * place.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) 
    { if ("tableCellEditor".equals(e.getPropertyName())) 
      { if (ValTable.isEditing()) 
        { Object Editor = ((DefaultCellEditor)ValTable
                    .getDefaultEditor(Object.class)).getComponent();

          if (Editor instanceof JTextComponent) 
          {  // Focus the editor and select its text once editing has started
             SwingUtilities.invokeLater(new Runnable() 
             { @Override 
               public void run()
               { ((JTextComponent)Editor).requestFocus();
                 ((JTextComponent)Editor).selectAll();
               }
             });
          }
        }
      }
    }

    /**
     * Intermediate drag events are skipped, so the brush is reloaded once per final selection.
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    { if (e.getValueIsAdjusting())
        return;

      if (e.getSource() == ValTable.getSelectionModel())
      { UpdateActBrush();
      }
    }

    /**
     * Deferred with invokeLater so it runs after the current table update. It hides the ValueItem
     * column and titles column 0 with a width that CTableView computes from the current row count.
     */
    public void UpdateTabHeader()
    { SwingUtilities.invokeLater(new Runnable() 
      { @Override
        public void run() 
        { if (ValTable.getColumnCount() > 1)
            ValTable.RemoveColumn(1);
          ValTable.SetColumnInfo(0,"Eindeutige Werte",ValTable.GetMaxViewWidth(ValTable.getRowCount()));
        }
      });

    }
    /**
     * For a plain brush the hatch controls show defaults: direction 3, width 1, gap 8. If the
     * hatch tab is showing, the view switches to tab 0 before that tab is disabled. Adjusting is
     * cleared after the catch, so an exception cannot leave the listeners muted.
     */
    protected void UpdateControls()
    { try 
      { Adjusting = true;

        int  HatchWay  = 3;
        int  HatchWidth= 1;
        int  HatchGap  = 8;

        if (ActBrush instanceof CPaintHatch)
        { CPaintHatch Hatch = (CPaintHatch)ActBrush;
          HatchWay   = Hatch.Way;
          HatchWidth = Hatch.HatchWidth;
          HatchGap   = Hatch.Gap;
          checkHatch.setSelected(true);
        }
        else
        { checkHatch.setSelected(false);
          if (SetPane.getSelectedIndex() == HatchIdx)
          { SetPane.setSelectedIndex(0); }
        }
        hatchWSpin.setValue(HatchWidth);
        hatchGSpin.setValue(HatchGap);

        switch(HatchWay)
        { case 0: way0Button.setSelected(true);break;
          case 1: way1Button.setSelected(true);break;
          case 2: way2Button.setSelected(true);break;
          case 3: way3Button.setSelected(true);break;
        }

        borderWSpin.setValue(ActBrush.StrokeWidth);
        SetPane.setEnabledAt(HatchIdx, checkHatch.isSelected());
      }
      catch (Throwable ex)
      { ex.printStackTrace(); }

      Adjusting = false; 
    }
    /**
     * Expects at least one model row, with model row 0 as the IsOther row. For example, it writes
     * "Alle Werte" when that row is alone and "Alle anderen Werte" when there are 3 rows. It
     * writes only when the text differs, which avoids a needless table event.
     */
    protected void UpdateOtherText(DefaultTableModel Model)
    { ValueItem Item = (ValueItem)Model.getValueAt(0,1);
      if (Item.IsOther)
      { String ValText = (Model.getRowCount() > 1) ? "Alle anderen Werte" : "Alle Werte";
        if (ValText.compareTo(Model.getValueAt(0,0).toString()) != 0)
          Model.setValueAt(ValText,0,0);
      }
    }
    /**
     * ActBrush is set to the row's own brush object and not a copy. UpdateControls runs before
     * UpdatePreview so the controls match the brush being drawn.
     */
    protected void UpdateActBrush()
    { try
      { DefaultTableModel Model = (DefaultTableModel)ValTable.getModel();
        if (ValTable.getRowCount() > 0)
          UpdateOtherText(Model);

        int SelRow = ValTable.getSelectedRow();
        if (SelRow >= 0)
        { ValueItem Item = (ValueItem)Model
           .getValueAt(ValTable.convertRowIndexToModel(SelRow),1);
         ActBrush = Item.ActBrush;
         UpdateControls();
         UpdatePreview();
       }
      }
      catch (Throwable ex)
      { ex.printStackTrace(); }
    }

    /**
     * idx is a model index and is converted to a view index. The deferred run selects the row,
     * which also loads its brush. It then shows the message and starts editing the value cell.
     */
    protected void ShowMsgAndEdit(final int idx, final String Text)
    { SwingUtilities.invokeLater(new Runnable() 
      { public void run()
        { int SelRow = ValTable.convertRowIndexToView(idx);
          ValTable.getSelectionModel().setSelectionInterval(SelRow, SelRow);
          ValTable.scrollRectToVisible(ValTable.getCellRect(SelRow,0,true));
          ValTable.requestFocus();
          LocaLib.ModLocal.MessageBox(Text,2,-1);
          ValTable.requestFocus();
          ValTable.editCellAt(SelRow,0);
        }
      });
    }
    /**
     * Reads rows in model order, so the stored KeyOrder follows load and insert order and not the
     * sorted view. The IsOther row supplies BaseBrush. An empty or duplicate key stops the build
     * and returns null after pointing the user at that row.
     */
    protected CPaintDef GetPaintDef()
    { try
      { CPaintDef PaintDef = new CPaintDef();
        Hashtable<String,CPaintBrush> Items = new Hashtable<>();
        ArrayList<String> KeyOrder = new ArrayList<String>();
        DefaultTableModel Model = (DefaultTableModel)ValTable.getModel();

        int len = Model.getRowCount();
        for (int idx=0; idx < len; idx++)
        { // Read values
          ValueItem Item = (ValueItem)Model.getValueAt(idx,1);
          if (Item.IsOther)
          { PaintDef.BaseBrush = Item.ActBrush;
            continue;
          }
          String Key = Model.getValueAt(idx,0).toString();
          if (Key.length() <= 0)
          { ShowMsgAndEdit(idx,"Der eindeutige Wert des Filters wurde noch nicht eingegeben.");
            return null;
          }
          // Each key is added here and, unless it is a duplicate that returns, put into Items as
          // well. So at the size check below, KeyOrder and Items always have the same size.
          KeyOrder.add(Key);
          if (Items.get(Key) != null)
          { ShowMsgAndEdit(idx,"Der eindeutige Wert des Filters ist schon vorhanden.");
            return null;
          }
          else Items.put(Key, Item.ActBrush);
        }
        String FieldName = textName.getText();
        // With a name but no values, only FilterName is set. With values but no name, the build
        // fails with a message.
        if (FieldName.length() > 0)
        { PaintDef.FilterName = FieldName;
          if (Items.size() > 0) 
          { PaintDef.Filter = Items;
            if (KeyOrder.size() == Items.size())
              PaintDef.KeyOrder = KeyOrder;
          }
        }
        else if (Items.size() > 0)  
        {LocaLib.ModLocal.MessageBox("Der Feldname mit den eindeutigen Werten wurde noch nicht eingegeben.",
                                     2,-1);
                                     textName.requestFocus(); 
                                     return null;
        }
        return PaintDef;
      }
      catch (Throwable ex)
      { ex.printStackTrace();
        LocaLib.ModLocal.MessageBox("Die Zeichenvorschrift konnte nicht erstellt werden.",
        2,-1);
      }
      return null;
    }

    /**
     * The CPaintHatch test must come first because a hatch brush is also a CPaintBrush. A null
     * brush fails both tests and yields a new default CPaintBrush.
     */
    private CPaintBrush CloneBrush(CPaintBrush OrgBrush)
    { if (OrgBrush instanceof CPaintHatch)
        return new CPaintHatch(OrgBrush.ToProps());

      if (OrgBrush instanceof CPaintBrush)
        return new CPaintBrush(OrgBrush.ToProps());

      return new CPaintBrush(); 
    }

    /**
     * A new value row starts as a copy of the brush now being edited, so it looks like the
     * selected row. Only the very first row takes ActBrush itself and becomes the IsOther row.
     */
    protected void AddValue()
    {  try
       {  ValueItem Item = new ValueItem();
          if (ValTable.getRowCount() > 0)
          { // Use clone of actual brush
            Item.ActBrush = CloneBrush(ActBrush);
          }
          else
          { Item.IsOther = true;
            Item.ActBrush = ActBrush;  // Original brush (for other value)
          }
          Object[][] Row = new Object[1][2];
          Row[0][0] = "Eindeutigen Wert eingeben...";
          Row[0][1] = Item;
          ValTable.AddData(Row);
          UpdateTabHeader();

          int RowCount = ValTable.getModel().getRowCount();
          // Tests the count, then lowers it to the last model index. For example, 3 rows give
          // model index 2, which is the new row; it is then converted to its sorted view position.
          if (RowCount-- > 0)
          { int SelRow = ValTable.convertRowIndexToView(RowCount);
            ValTable.getSelectionModel().setSelectionInterval(SelRow, SelRow);
            ValTable.scrollRectToVisible(ValTable.getCellRect(SelRow,0,true));
            ValTable.requestFocus();
            ValTable.editCellAt(SelRow,0);
          }
          else ValTable.requestFocus();
      }
      catch (Throwable ex)
      { ex.printStackTrace(); }
    }
    /**
     * The IsOther row is refused with a message. After a deletion the selection is clamped to the
     * new end: removing view row 2 of 3 leaves 2 rows and selects row 1. Reselecting reloads the
     * brush and updates the IsOther text.
     */
    protected void DelValue()
    {  try
       {  int SelRow = ValTable.getSelectedRow();
          if (SelRow >= 0)
          { DefaultTableModel Model=(DefaultTableModel)ValTable.getModel();
            ValueItem Item = (ValueItem)Model
               .getValueAt(ValTable.convertRowIndexToModel(SelRow),1);
            if (Item.IsOther)
            { LocaLib.ModLocal.MessageBox("Dieser Eintrag kann nicht gelöscht werden.\n"+
                  "Sie können aber die Farben auf durchsichtig stellen.",
                  2,-1);
            }
            else
            { int[] Rows = {SelRow};
              ValTable.RemoveRows(Rows);
              int RowCount = ValTable.getModel().getRowCount();
              if (RowCount > 0)
              { if (RowCount == 1)
                  Model.fireTableDataChanged();
                UpdateTabHeader();
                if (SelRow >= RowCount)
                    SelRow = RowCount-1;
                ValTable.getSelectionModel().setSelectionInterval(SelRow, SelRow);
              }
            }
            ValTable.requestFocus();
          }
       }
      catch (Throwable ex)
      { ex.printStackTrace(); }
    }

    /**
     * Does nothing for a plain brush. If no direction button is selected, GetHatchWaySetting
     * returns -1 and the brush keeps its Way. The hatch paint is rebuilt and redrawn either way.
     */
    public void OnWayChanged()
    { if (Adjusting) 
      { return;
      } 
     CPaintHatch Hatch = null;
        if (ActBrush instanceof CPaintHatch)
          { Hatch = (CPaintHatch)ActBrush;
            int HatchWay = GetHatchWaySetting();
            if (HatchWay >= 0)
            { Hatch.Way =  HatchWay; }
            Hatch.FillPaint = Hatch.MakeHatch();
            UpdatePreview();
            return;
          }
    }
    /**
     * Returns -1 when no button in the group is selected.
     */
    protected int  GetHatchWaySetting()
    { if (way0Button.isSelected()) return 0;
      if (way1Button.isSelected()) return 1;
      if (way2Button.isSelected()) return 2;
      if (way3Button.isSelected()) return 3;
      return -1;
   }  
    protected void UpdatePreview()  
    { visButton.setIcon(DlgExt.UIScaler.
           GetScaledIcon(LocaLib.MakeSampleImage(GeoType,ActBrush))); }

    /**
     * A color is matched by reference against the brush's current color objects. If fill and
     * border share one object, both change. The hatch paint is rebuilt only when the fill color
     * really changed, because the hatch is built from the fill.
     */
    @Override
    public void UpdateColor(Color OrgColor, Color NewColor) 
    { boolean UpdateFill = false;

      if (OrgColor == ActBrush.FillColor)
      { if (!(ActBrush.FillColor.equals(NewColor)))
          UpdateFill = true;
        ActBrush.FillColor = NewColor;
      }
      if (OrgColor == ActBrush.BorderColor)
        ActBrush.BorderColor = NewColor;

      if (ActBrush instanceof CPaintHatch && UpdateFill)
        ActBrush.FillPaint = ((CPaintHatch)ActBrush).MakeHatch();

      UpdatePreview();
    }
    /**
     * Close sets this to 1 only after OK has produced a valid drawing rule.
     */
    public int GetCloseStatus()
    { return DlgExt.CloseStatus; } 

    void OnChooseColor(Color ActColor, String Title)
    { CDlgColor DlgColor = new CDlgColor(DlgExt.Container,ActColor,this,Title);
      DlgColor.setVisible(true);
    }
    void OnOK(ActionEvent e)
    { Close(true); }
    void OnCancel(ActionEvent e)
    { Close(false); }

// Called by the KeyEventDispatcher registered in jbInit()
    boolean OnKeyEvent(KeyEvent e)
    { Component comp;

      if ((comp=getFocusOwner()) != null && e.getID() == KeyEvent.KEY_PRESSED) 
      {
         switch (e.getKeyCode())
         {  
            case KeyEvent.VK_ENTER: 
            { if (comp == textName) 
              { addValue.requestFocus(); }
              break;
            }
         }
      }
      return false; // event is not consumed
    }

    public void OnClose(WindowEvent e)
    { Close(false); }
    /**
     * On OK a failed build or a null XML result keeps the dialog open. Only a valid rule replaces
     * OrgInfo.PaintDef and sets the close status to 1. Cancel skips all of this and just disposes.
     */
    public void Close(boolean OK)
    { if (OK)
      { CPaintDef PaintDef = GetPaintDef();
        if (PaintDef == null)
          return;

        String XmlDef = PaintDef.ToXml();
        if (XmlDef != null)
        { OrgInfo.PaintDef = PaintDef;
        }
        else
        { LocaLib.ModLocal.MessageBox("Die XML Repräsentaion der Zeichenvorschrift konnte nicht erstellt werden.",
           2, -1);
          return;
        }
        DlgExt.CloseStatus = 1;
      }
      this.dispose();
    }
    /**
     * Stored in column 1 of each row. It holds the brush for that value and marks the one row that
     * holds the base brush.
     */
    class ValueItem
    { protected CPaintBrush ActBrush = null;
      protected boolean IsOther = false; // true for the row holding the brush of all other values
    }
    /**
     * A limit of 1 or less keeps the default of 1. An insert that would make the text longer than
     * the limit is dropped whole: 30 characters plus a 5-character paste is 35, which is over 32,
     * so nothing is inserted.
     */
    class LimitedDocument extends PlainDocument
    { private int Limit = 1;

      LimitedDocument(int Limit)
      { super();
        if (Limit > 1)
         this.Limit = Limit;
      }
      @Override
      public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException 
      { if (str==null) return;
        if ((getLength()+str.length()) <= Limit) 
            super.insertString(offset, str, attr);
      }
    }
}
