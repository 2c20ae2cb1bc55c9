/*
 * Modal dialog that edits print settings: page orientation, DIN paper size, pin text, quality,
 * legend text and the print area scale. The constructor keeps the passed properties as the
 * original, and jbInit builds a working copy and presets every widget from it. The listeners write
 * each change straight into that copy. Only OK copies the copy back into the original through
 * SetContent, while Cancel and Escape close without touching it. A key dispatcher for Escape is
 * registered with the global focus manager in jbInit and removed in dispose.
 */
package ValdeTo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*****************************************************
 Class:      CDlgPrintSetup
 
 Function:   Dialog for print setup
 
 Construktor:
 
 Parameter:    MainFrame    Main Frame of RISView to 
                            get link to central data
              Title        Title of the window as string
              Properties   CPrintProps class
 
 Public:     DlgExt        Dialog Extension element
                            to calculate the size and 
                            position of the dialog
 
******************************************************/
public class CDlgPrintSetup extends JDialog
{
 protected CDialogExtender DlgExt = null;   // Dialog extension to calculate size and position
 protected JPanel   MainPanel       = null; // Dialog panel of the mask to draw integrated in a dialog

 private CPrintProps PrnProps     = null; // Working copy of the print properties edited in the dialog
 private CPrintProps OrgProps     = null; // Original print properties, updated on OK
 private final int   MaxTextChr   = 90;   // Max Text to show legend
 
//------------------------------------------------------------------------------------------------------
 private JPanel      PaperPanel   = null; // Panel for paper props
 private JPanel      SizePanel    = null; // Panel for paper size
 private JPanel      TextPanel    = null; // Panel for the legend text
 private JPanel      ScalePanel   = null; // Panel for print area in scale

 private JTabbedPane PaperPane = null; // Pane for the print orientation
 /**
  * Tabbed panes each hold a single panel and serve as titled frames around the option groups.
  */
 private JTabbedPane SizePane  = null;
 private JTabbedPane TextPane  = null;
 private JTabbedPane ScalePane = null;
 
 private JTextField  PrnText   = null; // Property text to print
 private JTextField  VarText   = null; // Text to set var scale
 
 private ButtonGroup Orientations = null; // Orientations
 private ButtonGroup PaperSizes   = null; // Paper Sizes
 private ButtonGroup PrintScales  = null; // Print area

 /**
  * Bound to PrnProps.Tiled, not to a field named after quality.
  */
 private JCheckBox Quality    = null; 	// Quality setting
 private JCheckBox ShowText   = null;   // Show text in legend
 private JCheckBox ShowPinText= null;   // Show text in pins
 private JRadioButton Portrait    = null; // Property for portrait orientation
 private JRadioButton Landscape   = null; // Property for landscape orientation
 private JRadioButton DinA4       = null; // Din A4
 private JRadioButton DinA3       = null; // Din A3
 private JRadioButton ScaleView   = null; // Print current map view
 private JRadioButton Scale1000   = null; // Print the scale 1000
 private JRadioButton Scale5000   = null; // Print the scale 5000
 private JRadioButton Scale10000  = null; // Print the scale 10000
 private JRadioButton Scale25000  = null; // Print the scale 25000
 private JRadioButton Scale50000  = null; // Print the scale 50000
 private JRadioButton Scale100000 = null; // Print the scale 100000
 private JRadioButton ScaleVar    = null; // Print with var scale
 
 private JButton     btnOK     = null;  // Button Close with OK
 private JButton     btnCancel = null;  // Button to close with cancel
 private KeyEventDispatcher KeyDisp = null; // Escape key dispatcher, removed on close

//------------------------------------------------------------------------------------------------------
// Constructor *********************************************************************************************
//------------------------------------------------------------------------------------------------------
public CDlgPrintSetup( CMainFrame MainFrame, String Title, Object Properties)
{
 // Modal, so a caller's setVisible(true) blocks until Close disposes the dialog.
 super( MainFrame.GetToplevelFrame(), Title, true);

 // Any failure, including a ClassCastException when Properties is not a CPrintProps, is only
 // printed, so the constructor still returns.
 try{
   OrgProps= (CPrintProps)Properties;
   // DlgExt must exist before jbInit runs, because jbInit reads DlgExt.UIScaler.Scale for pane
   // heights and calls CenterParent.
   DlgExt = new CDialogExtender( MainFrame, this, "res_prnset.gif");
   jbInit();
 } catch( Throwable ex) {
   ex.printStackTrace();
 }
}//-------------------------------------------------------------------------------------------------------

//------------------------------------------------------------------------------------------------------
// Preset window and all elements *************************************************************************
//------------------------------------------------------------------------------------------------------
void jbInit() throws Exception
{
  this.setSize(new Dimension(320, 460));
  // All edits go to this copy, so the caller's object keeps its values unless OK is pressed.
  PrnProps = new CPrintProps(OrgProps); // Set copy from input
  
  Portrait= new JRadioButton();
  Portrait.setText("Hochformat");
  // Orientation 0 selects portrait and 1 selects landscape; any other value leaves both buttons
  // unselected.
  Portrait.setSelected(PrnProps.Orientation == 0);
  Landscape= new JRadioButton();
  Landscape.setText("Querformat");
  Landscape.setSelected(PrnProps.Orientation == 1);

  Orientations = new ButtonGroup();
  Orientations.add(Portrait);
  Orientations.add(Landscape);
  
  PaperPanel= new JPanel( new GridBagLayout());
  PaperPanel.add( Portrait    , new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
  PaperPanel.add( Landscape    , new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

  PaperPane= new JTabbedPane();
  PaperPane.setPreferredSize(new Dimension(140,80));
  PaperPane.addTab("Druck Ausrichtung",PaperPanel);

  DinA4= new JRadioButton();
  DinA4.setText("DIN A4");
  // SizeDinA 4 or 3 picks a button; any other value leaves both unselected until the user chooses.
  DinA4.setSelected(PrnProps.SizeDinA == 4);
  DinA3= new JRadioButton();
  DinA3.setText("DIN A3");
  DinA3.setSelected(PrnProps.SizeDinA == 3);
  
  PaperSizes = new ButtonGroup();
  PaperSizes.add(DinA4);
  PaperSizes.add(DinA3);
  
  SizePanel= new JPanel( new GridBagLayout());
  SizePanel.add( DinA4    , new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));
  SizePanel.add( DinA3    , new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
	  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

  SizePane= new JTabbedPane();
  // The preferred height shrinks as the UI scale grows, e.g. Scale 1.0 gives (int)(64-6)=58 and
  // Scale 2.0 gives 52.
  SizePane.setPreferredSize(new Dimension(140,(int)(64.f-6.f*DlgExt.UIScaler.Scale)));
  SizePane.addTab("Papier Größe",SizePanel);

  ShowPinText = new JCheckBox( "Pin Text drucken");
  ShowPinText.setSelected(PrnProps.PinText);
  
  Quality = new JCheckBox("Hohe Qualität");
  Quality.setSelected(PrnProps.Tiled);
  
  ShowText  = new JCheckBox( "Text Legende im Ausdruck");
  ShowText.setSelected(PrnProps.Legend);
  
  PrnText = new JTextField();
  PrnText.setText(PrnProps.PrnText);
  // The legend text can only be edited while the legend checkbox is set.
  PrnText.setEnabled(PrnProps.Legend);
  PrnText.setPreferredSize(new Dimension(260,20));
  
  TextPanel= new JPanel( new GridBagLayout());
  TextPanel.add( ShowText       , new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
  TextPanel.add( PrnText        , new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 9, 0, 5), 0, 0));

  TextPane= new JTabbedPane();
  TextPane.setPreferredSize(new Dimension(280,80));
  TextPane.addTab("Druck Text",TextPanel);
  
  ScaleView   = new JRadioButton("Aktueller Ausschnitt des Kartenfensters");
  // PrintScale codes run from 0 for the current map view, through 1 to 6 for the fixed scales 1000
  // to 100000, up to 7 for the user-defined VarScale.
  ScaleView.setSelected(PrnProps.PrintScale == 0);
  
  Scale1000   = new JRadioButton("Druckrahmen im Maßstab 1:1000");
  Scale1000.setSelected(PrnProps.PrintScale == 1);
  Scale5000   = new JRadioButton("Druckrahmen im Maßstab 1:5000");
  Scale5000.setSelected(PrnProps.PrintScale == 2);
  Scale10000  = new JRadioButton("Druckrahmen im Maßstab 1:10000");
  Scale10000.setSelected(PrnProps.PrintScale == 3);
  Scale25000  = new JRadioButton("Druckrahmen im Maßstab 1:25000");
  Scale25000.setSelected(PrnProps.PrintScale == 4);
  Scale50000  = new JRadioButton("Druckrahmen im Maßstab 1:50000");
  Scale50000.setSelected(PrnProps.PrintScale == 5);
  Scale100000 = new JRadioButton("Druckrahmen im Maßstab 1:100000");
  Scale100000.setSelected(PrnProps.PrintScale == 6);
  ScaleVar    = new JRadioButton("Druckrahmen im Maßstab 1:");
  ScaleVar.setSelected(PrnProps.PrintScale == 7);
  
  VarText = new JTextField();
  VarText.setText(String.valueOf(PrnProps.VarScale));
  // The scale field is editable only when PrintScale is 7 at start; OnScaleVar keeps this in step
  // later.
  VarText.setEnabled(ScaleVar.isSelected());
  
  PrintScales = new ButtonGroup();
  PrintScales.add(ScaleView);
  
  PrintScales.add(Scale1000 );
  PrintScales.add(Scale5000 );
  PrintScales.add(Scale10000 );
  PrintScales.add(Scale25000 );
  
  PrintScales.add(Scale50000 );
  PrintScales.add(Scale100000 );
  PrintScales.add(ScaleVar );

  ScalePanel= new JPanel();
  ScalePanel.setLayout( new GridBagLayout());
  ScalePanel.add( ScaleView  , new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1, 0), 0, 0));

  ScalePanel.add( Scale1000  , new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1, 0), 0, 0));
  ScalePanel.add( Scale5000  , new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1, 0), 0, 0));
  ScalePanel.add( Scale10000 , new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1, 0), 0, 0));
  ScalePanel.add( Scale25000 , new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1, 0), 0, 0));

  ScalePanel.add( Scale50000  , new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1, 0), 0, 0));
  ScalePanel.add( Scale100000, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1,10), 0, 0));
  ScalePanel.add( ScaleVar   , new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
  ScalePanel.add( VarText    , new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,10), 0, 0));

  ScalePane= new JTabbedPane();
  // The height again depends on the UI scale, e.g. Scale 1.0 gives (int)(250-22)=228 and Scale 1.5
  // gives 217.
  ScalePane.setPreferredSize(new Dimension(280, (int)(250.f-22.f*DlgExt.UIScaler.Scale)));
  ScalePane.addTab("Druck Gebiet",ScalePanel);

  btnOK  = new JButton("OK");
  btnOK.setPreferredSize(new Dimension(90,28));
  btnCancel= new JButton("Abbruch");
  btnCancel.setPreferredSize(new Dimension(90,28));

  MainPanel = new JPanel();
  MainPanel.setLayout(new GridBagLayout());
  getContentPane().add(MainPanel);

  // Column 0 holds the tabbed panes stacked by row; column 1 holds OK and Cancel beside the
  // orientation pane (rows 0 and 1) and the two checkboxes beside the size pane (rows 2 and 3).
  MainPanel.add(PaperPane , new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0
         ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 8), 0, 0));
  MainPanel.add(SizePane  , new GridBagConstraints(0, 2, 2, 2, 0.0, 0.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(-1, 10, 0, 0), 0, 0));
  MainPanel.add(ShowPinText, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
         ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(12, 10, 0, 5), 0, 0));

  MainPanel.add(Quality   , new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
         ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
  MainPanel.add(TextPane  , new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
  		 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 10, 0,15), 0, 0));
  
  MainPanel.add(ScalePane, new GridBagConstraints(0, 6, 2, 6, 0.0, 0.0
         ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(9, 10, 10,15), 0, 0));
  MainPanel.add(btnOK, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
          ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(17, 0,0,15), 0, 0));
  
  MainPanel.add(btnCancel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(15, 0, 10,15), 0, 0));

  // Centering is done after all components are added to the main panel.
  DlgExt.CenterParent();  // Preset Dialog to be centered


  // The dispatcher sees key events for every window of the application, not only this dialog, and
  // it is removed again when the dialog closes.
  KeyboardFocusManager KbFM= KeyboardFocusManager.getCurrentKeyboardFocusManager();
  // The dispatcher returns OnKeyEvent's result, which is always false, so every key event still
  // reaches its normal target.
  KeyDisp= new KeyEventDispatcher()
   {  @Override
	public boolean dispatchKeyEvent( KeyEvent e){ return OnKeyEvent( e); }
   };
  KbFM.addKeyEventDispatcher( KeyDisp);
  // The focus request is deferred with invokeLater, so it runs after the current event handling
  // rather than while the dialog is still being built.
  if( Landscape.isSelected()) 
	  SwingUtilities.invokeLater(new Runnable(){public void run(){Landscape.requestFocus();}});

  // Listeners are attached only after the preset setSelected calls, so presetting does not fire
  // them. Each radio listener writes only when its own button becomes selected, because the button
  // losing selection in the group fires stateChanged too.
  Landscape.addChangeListener(new ChangeListener(){ 
	  public void stateChanged( ChangeEvent e){ 
		  if( Landscape.isSelected()) PrnProps.Orientation= 1; } 
  });
  Portrait.addChangeListener(new ChangeListener(){ 
	  public void stateChanged( ChangeEvent e){ 
		  if( Portrait.isSelected()) PrnProps.Orientation= 0; } 
  });

  DinA4.addChangeListener(new ChangeListener(){ 
	  public void stateChanged( ChangeEvent e){ 
		  if( DinA4.isSelected()) PrnProps.SizeDinA=4; } 
  });
  DinA3.addChangeListener(new ChangeListener(){ 
	  public void stateChanged( ChangeEvent e){ 
		  if( DinA3.isSelected()) PrnProps.SizeDinA=3; } 
  });

  // A checkbox change event also fires on rollover and press, but the listener just rewrites the
  // current selected state, so repeats are harmless.
  ShowPinText.addChangeListener( new ChangeListener(){ 
	  public void stateChanged( ChangeEvent e){ 
		  PrnProps.PinText= ShowPinText.isSelected(); } 
  });
  Quality.addChangeListener( new ChangeListener(){ 
	  public void stateChanged( ChangeEvent e){ 
		  PrnProps.Tiled= Quality.isSelected(); } 
  });
  
  // Routed to OnShowText, which also toggles whether the text field is enabled.
  ShowText.addChangeListener( new ChangeListener(){
    public void stateChanged( ChangeEvent e){OnShowText(e);}
  });
  // The text is read on key release, when the field already holds the typed character; changes
  // made without a key, such as a mouse paste, are only seen at the next key.
  PrnText.addKeyListener( new KeyAdapter(){ 
    public void keyReleased( KeyEvent e){ OnPrnText(e); } });

  ScaleView.addChangeListener( new ChangeListener(){ 
    public void stateChanged( ChangeEvent e){ OnScaleView(e); } });

  Scale1000  .addChangeListener( new ChangeListener(){ 
      public void stateChanged( ChangeEvent e){ OnScale1000(e); } });
  Scale5000  .addChangeListener( new ChangeListener(){ 
      public void stateChanged( ChangeEvent e){ OnScale5000(e); } });
  Scale10000 .addChangeListener( new ChangeListener(){ 
      public void stateChanged( ChangeEvent e){ OnScale10000(e); } });
  Scale25000 .addChangeListener( new ChangeListener(){ 
      public void stateChanged( ChangeEvent e){ OnScale25000(e); } });
  
  Scale50000 .addChangeListener( new ChangeListener(){ 
      public void stateChanged( ChangeEvent e){ OnScale50000(e); } });
  Scale100000.addChangeListener( new ChangeListener(){ 
    public void stateChanged( ChangeEvent e){ OnScale100000(e); } });
  ScaleVar.addChangeListener( new ChangeListener(){ 
    public void stateChanged( ChangeEvent e){ OnScaleVar(e); } });

  VarText.addKeyListener( new KeyAdapter(){ 
    public void keyReleased( KeyEvent e){ OnVarText(e); } });
  btnOK.addActionListener(new java.awt.event.ActionListener(){ 
    public void actionPerformed(ActionEvent e){OnOK(e);}});
  btnCancel.addActionListener(new java.awt.event.ActionListener() {
    public void actionPerformed(ActionEvent e){OnCancel(e);}});
}//----------------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------------
void OnShowText( ChangeEvent e)
{
  // Keeps the legend flag and the text field's enabled state in step on every change.
  PrnProps.Legend= ShowText.isSelected();
  PrnText.setEnabled( PrnProps.Legend);
}//----------------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------------
void OnPrnText( KeyEvent e)
{ // Function to check length of text to print in legend
  // Text longer than MaxTextChr is cut, e.g. 95 typed characters become the first 90, the field is
  // reset to them and a beep signals the cut.
  PrnProps.PrnText= PrnText.getText();
  if( PrnProps.PrnText.length() > this.MaxTextChr) {
    PrnProps.PrnText= PrnProps.PrnText.substring(0,this.MaxTextChr);
    PrnText.setText(PrnProps.PrnText);
    Toolkit.getDefaultToolkit().beep();
  }
}//----------------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------------
void OnScaleView( ChangeEvent e)  
{ if( ScaleView.isSelected()) PrnProps.PrintScale= 0; }

//----------------------------------------------------------------------------------------------
void OnScale1000( ChangeEvent e)
{ if( Scale1000.isSelected()) PrnProps.PrintScale= 1; }
/**
 * Like OnScaleView, each handler sets its code only on selection; the deselect event of the
 * previous button is ignored.
 */
void OnScale5000( ChangeEvent e)
{ if( Scale5000.isSelected()) PrnProps.PrintScale= 2; }
void OnScale10000( ChangeEvent e)
{ if( Scale10000.isSelected()) PrnProps.PrintScale= 3; }
void OnScale25000( ChangeEvent e)
{ if( Scale25000.isSelected()) PrnProps.PrintScale= 4; }

void OnScale50000( ChangeEvent e)
{ if( Scale50000.isSelected()) PrnProps.PrintScale= 5; }
void OnScale100000( ChangeEvent e)
{ if( Scale100000.isSelected()) PrnProps.PrintScale= 6; }
/**
 * Also runs when ScaleVar loses selection, which is what disables the scale field again.
 */
void OnScaleVar( ChangeEvent e)
{ if( ScaleVar.isSelected()) { 
      PrnProps.PrintScale= 7;
      VarText.setEnabled(true);
      // Selecting the whole text and focusing the field lets the next typed digits replace the old
      // scale.
      VarText.selectAll();
      VarText.requestFocus();
  } else
      VarText.setEnabled(false);
}//----------------------------------------------------------------------------------------------
/**
 * Reads the field on every key release and keeps PrnProps.VarScale at 1 or more. E.g. "abc" or an
 * empty field fails parsing, so the field is reset to the previous VarScale. "0" or "-5" parses
 * but stores 1 while the field still shows the typed text.
 */
void OnVarText( KeyEvent e)
{ int Val=0;
  String Text = VarText.getText();
  // Nine digits always fit into an int, since Integer.MAX_VALUE has ten digits, so parsing never
  // fails for overflow. E.g. "1234567890" is cut to "123456789".
  if( Text.length() > 9) {    // Limit scale value to 9 digits
      Text = Text.substring(0,9);
      VarText.setText(Text);
      Toolkit.getDefaultToolkit().beep();
  }
  try{
    Val = Integer.parseInt(Text);
  }catch(NumberFormatException ex){
    Val = PrnProps.VarScale;  // Keep the previous value shown in the field
    VarText.setText(String.valueOf(PrnProps.VarScale));
    Toolkit.getDefaultToolkit().beep();
  }
  // Values of 1 or less all become 1, so VarScale never reaches zero or a negative number.
  if( Val > 1) 
    PrnProps.VarScale = Val;
  else
    PrnProps.VarScale=1;
}//----------------------------------------------------------------------------------------------
/**
 * Because the dispatcher sees events for every window, pressing Escape anywhere while it is
 * registered closes this dialog as a cancel.
 */
boolean OnKeyEvent( KeyEvent e)
{ if( e.getID()==KeyEvent.KEY_PRESSED && e.getKeyCode()==KeyEvent.VK_ESCAPE) Close(false);
  return false;
}//----------------------------------------------------------------------------------------------
void OnOK(ActionEvent e){ Close(true); }
void OnCancel(ActionEvent e){ Close(false); }
/**
 * Only OK sets CloseStatus to 1 and copies the working values into the original object; otherwise
 * CloseStatus keeps whatever value DlgExt holds.
 */
private void Close( boolean OK)
{ if( OK) {
    DlgExt.CloseStatus = 1;
    OrgProps.SetContent(PrnProps);
  }
  dispose();
}//----------------------------------------------------------------------------------------------
/**
 * The override removes the dispatcher on every dispose call, not only through Close, so a closed
 * dialog stops reacting to Escape.
 */
public void dispose()
{ KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDisp);
  super.dispose();
}//----------------------------------------------------------------------------------------------

} // End class CDlgPrintSetup
