/*
 * Non-modal Swing dialog that edits measurement texts held by the CMessText returned from the main
 * frame's extension: the text itself, font family, point size, color, bold and italic, and
 * alignment. The constructor registers the dialog with the extension and then builds the controls
 * in jbInit. Each control's handler fetches the current CMessText through GetMessText, applies one
 * change to its active item and then calls UpdateView to redraw. UpdateControls goes the other
 * way, loading an item's values into the controls while IgnoreChange is set, so the handlers that
 * fire during that refill do not write the values back.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CDlgMessText extends JDialog
//==================================================
{
	/**
	 * Created first in the constructor and used to reach MainFrame and to centre the dialog; if
	 * its construction throws, it stays null, jbInit is skipped and the error is only printed.
	 */
	protected CDialogExtender DlgExt;

	/**
	 * Set in jbInit to the nearest CCtrlImage among the map component and its parents; stays null
	 * when none is found.
	 */
	protected JComponent MapPane;
	
	protected JPanel MainPanel;
		
	private JComboBox ComboFonts;
	private JComboBox ComboPoints;
	
	private JPopupMenu DelMenu;
	private JMenuItem DelAct;
	private JMenuItem DelAll;

	private CToolButtonMenu BtnDel;
	private CToolButton BtnCol;
	private CToggleButton BtnLft;
	private CToggleButton BtnMid;
	private CToggleButton BtnRgt;
	private CToggleButton BtnBol;
	private CToggleButton BtnIta;
	
	protected JTextArea TextArea;
	private JScrollPane TextScroll;

	/**
	 * True only while UpdateControls refills the controls. Every change handler except
	 * OnColorChanged and DelMessText returns at once while it is set, so programmatic updates are
	 * not stored back as user edits.
	 */
	private boolean IgnoreChange;
	/**
	 * Static, so the last colour is shared by every instance of the dialog; BtnCol paints it as
	 * its swatch and the colour chooser opens with it.
	 */
	protected static Color TxtCol = Color.black;
//--------------------------------------------------
	
	public CDlgMessText(
			final CMainFrame MainFrame,
			final CDlgMeasures DlgMeasures,
			String           Title)
	//-----------------------------------------------
	{	super(DlgMeasures, Title, false);
		//-------------------------------------------
		DlgExt = null;

		MapPane = null;
					
		MainPanel = null;
	    
		ComboFonts  = null;
		ComboPoints = null;
		
		DelMenu = null;
		DelAct = null;
		DelAll = null;
		
		BtnDel = null;
		BtnCol = null;
		BtnBol = null;
		BtnIta = null;
		BtnLft = null;
		BtnMid = null;
		BtnRgt = null;
		
		TextArea = null;
		TextScroll = null;

		IgnoreChange = false;

		//-------------------------------------------
		try 
		{	DlgExt = new CDialogExtender(
					MainFrame, this,"res_typ_text.gif");

			// Registration happens before jbInit. Any Throwable from here on is caught and
			// printed, so the dialog can be left with only some of its controls built.
			MainFrame.MainExtension.SetMessText( this);
			//-------------------------------------------
			jbInit();
		}
		catch (Throwable ex)
		{	ex.printStackTrace();
		}
	}

	void jbInit() throws Exception
	//==============================================
	{
		this.setSize(new Dimension(420, 200));
				
		// Walks up the parent chain, starting with the map component itself, and stops at the
		// first CCtrlImage.
		for ( Component MapComp = DlgExt.MainFrame.GetMapComponent();
			  MapComp != null;
			  MapComp = MapComp.getParent())
		{	if ( MapComp instanceof CCtrlImage)
			{
				MapPane = (JComponent) MapComp;
				break;
			}
		}
		
	    String[] Fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

	    // OnFontChanged and OnPointsChanged read the selection back with Integer.parseInt, so
	    // every entry must be a plain integer string.
	    String[] Points = new String[]{"8","9","10","11","12","14","16","18","20","22","24","28","36","48","72","144","288"};

	    Dimension FontsSize = new Dimension(160, 22);
	    Dimension PointsSize = new Dimension(50, 22);

		CMessText MessText = DlgExt.MainFrame.MainExtension.GetMessText();

	    ComboFonts  = new JComboBox( Fonts);
	    ComboFonts.setEditable( false);
	    ComboFonts.setMinimumSize( FontsSize);
		ComboFonts.setPreferredSize( FontsSize);
	    ComboFonts.setToolTipText( "Auswahl installierter Fonts");
		
	    // Preselects the default family before the listener below is added, so this does not call
	    // OnFontChanged; without a CMessText the combo keeps its first entry.
	    if ( MessText != null)
	        ComboFonts.setSelectedItem( CMessText.FtDefault.getFamily() );
	    
	    ComboFonts.addActionListener( new ActionListener()
	                              {
										public void actionPerformed( ActionEvent e)
								        {
											OnFontChanged();
								        }
	                              });      

	    ComboPoints  = new JComboBox( Points);
	    ComboPoints.setEditable( false);
	    ComboPoints.setMinimumSize( PointsSize);
		ComboPoints.setPreferredSize( PointsSize);
	    ComboPoints.setToolTipText( "Auswahl Punktgr\u00f6\u00dfe");
		
	    // String.valueOf of the default size, e.g. 12 gives "12", which matches a list entry.
	    // Because the combo is not editable, a size missing from the list leaves the current
	    // selection unchanged.
	    if ( MessText != null)
	        ComboPoints.setSelectedItem( String.valueOf( CMessText.FtDefault.getSize()) );
	    
	    ComboPoints.addActionListener( new ActionListener()
	                              {
										public void actionPerformed( ActionEvent e)
								        {
											OnPointsChanged();
								        }
	                              });      

		BtnDel = new CToolButtonMenu(
	    	new ImageIcon( CMainFrame.class.getResource( "res_cancel.gif")),
			"Messtext l\u00f6schen");

		// The popup menu is created and stored in DelMenu within the same call that hands it to
		// BtnDel; its two items are added afterwards.
		BtnDel.ShowMenu( false, DelMenu = new JPopupMenu());
		DelMenu.add( DelAct = new JMenuItem( "Aktiven Messtext l\u00f6schen"));
		DelMenu.add( DelAll = new JMenuItem( "Alle Messtexte l\u00f6schen"));

		BtnDel.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e)
			{
				// A click on the button part deletes only the active text; a click on the menu
				// part is left to the menu items below.
				if ( BtnDel.IsMenuClicked() == false)
				{
					DelMessText( false);
				}
			}
		});  

		DelAct.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e)
			{
				DelMessText( false);
			}
		});  

		DelAll.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e)
			{
				DelMessText( true);
			}
		});  

		BtnCol = new CToolButton(
	    	new ImageIcon( CMainFrame.class.getResource( "res_txm.gif")),
	    	"Textfarbe")
	    	{
				// Draws a TxtCol swatch over the icon, 1 pixel inside the insets and 3 pixels
				// narrower and shorter than the space between them. For example, a 24x24 button
				// with insets of 2 on every side gets a 17x17 rectangle at (3,3).
				public void paint( Graphics g)
				{
					super.paint( g);

					Insets ins = getInsets();
					Dimension size = getSize();

					g.setColor( TxtCol);
					g.fillRect( ins.left + 1, ins.top + 1,
						size.width - ins.left - ins.right - 3,
						size.height - ins.top - ins.bottom - 3);
				}
			};

		BtnCol.addActionListener( new ActionListener()
	                              {
										public void actionPerformed( ActionEvent e)
								        {
											// The chooser returns null on Cancel, and then nothing
											// is changed.
											Color NewCol = JColorChooser.showDialog(
													null, "Auswahl der Textfarbe", TxtCol);
											
											if ( NewCol != null)
												OnColorChanged( NewCol);
								        }
	                              });      

		BtnBol = new CToggleButton( false,
				new ImageIcon( CMainFrame.class.getResource( "res_txb.gif")),
				"Fett");

		BtnBol.addActionListener( new ActionListener()
	                              {
										public void actionPerformed( ActionEvent e)
								        {
											OnStyleChanged();
								        }
	                              });      

		BtnIta = new CToggleButton( false,
				new ImageIcon( CMainFrame.class.getResource( "res_txi.gif")),
				"Kursiv");
		
		BtnIta.addActionListener( new ActionListener()
	                              {
										public void actionPerformed( ActionEvent e)
								        {
											OnStyleChanged();
								        }
	                              });      

		BtnLft = new CToggleButton( true,
				new ImageIcon( CMainFrame.class.getResource( "res_txl.gif")),
				"Linkszentriert");
		
		BtnLft.addActionListener( new ActionListener()
	                              {
	                            	public void actionPerformed(ActionEvent e)
	                            	{	OnOrientChanged( e);
	                            	}
	                              });      

		BtnMid = new CToggleButton( false,
				new ImageIcon( CMainFrame.class.getResource( "res_txm.gif")),
				"Mittig");

		BtnMid.addActionListener( new ActionListener()
	                              {
	                            	public void actionPerformed(ActionEvent e)
	                            	{	OnOrientChanged( e);
	                            	}
	                              });      

		BtnRgt = new CToggleButton( false,
				new ImageIcon( CMainFrame.class.getResource( "res_txr.gif")),
				"Rechtszentriert");

		BtnRgt.addActionListener( new ActionListener()
	                              {
	                            	public void actionPerformed(ActionEvent e)
	                            	{	OnOrientChanged( e);
	                            	}
	                              });      

		// The group keeps the three alignment buttons mutually exclusive, so setSelected on one of
		// them in UpdateControls deselects the other two.
		ButtonGroup OriButtons = new ButtonGroup();
		
		OriButtons.add( BtnLft);
		OriButtons.add( BtnMid);
		OriButtons.add( BtnRgt);

		TextArea = new JTextArea();
		
		TextArea.setWrapStyleWord(true);
		// Lines are never wrapped; the horizontal scroll bar, shown at all times, handles long
		// lines.
		TextArea.setLineWrap( false);
		
		TextArea.setEditable( true);
		TextArea.setBackground(Color.white);
		
		// Runs before the document listener is added at the end of jbInit, so the hint text is not
		// passed to OnTextChanged.
		SetInputStatus( false);
		
	    TextScroll = new JScrollPane( TextArea);
	    TextScroll.setPreferredSize( new Dimension(340, 100));
	    TextScroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	    TextScroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		TextScroll.setBorder( BorderFactory.createLoweredBevelBorder());
		
		MainPanel = new JPanel();
		MainPanel.setLayout( new GridBagLayout());
		
		getContentPane().add( MainPanel);

		// Grid layout: row 0 holds the toolbar, column 0 holds the three alignment buttons in rows
		// 1 to 3, and the text area starts at column 1, row 1.
		MainPanel.add( BtnDel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, 
				new Insets( 12, 5, 5, -7), 0, 0));

		MainPanel.add( ComboFonts, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets( 12, 20, 5, 10), 0, 0));

		MainPanel.add( ComboPoints, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets( 12, 5, 5, 5), 0, 0));

		MainPanel.add( BtnCol, new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets( 12, 5, 5, 1), 0, 0));

		MainPanel.add( BtnBol, new GridBagConstraints( 4, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets( 12, 10, 5, 1), 0, 0));

		MainPanel.add( BtnIta, new GridBagConstraints( 5, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets( 12, 1, 5, 1), 0, 0));

		MainPanel.add( BtnLft, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.NONE, 
				new Insets( 5, 15, 5, 5), 0, 0));

		MainPanel.add( BtnMid, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.NONE, 
				new Insets( 5, 15, 5, 5), 0, 0));

		MainPanel.add( BtnRgt, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.NONE, 
				new Insets( 5, 15, 10, 5), 0, 0));

		// Spans 15 columns and 5 rows from (1,1), so it sits beside the alignment column and under
		// the toolbar combos.
		MainPanel.add( TextScroll, new GridBagConstraints( 1, 1, 15, 5, 0.0, 0.0
				,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 
				new Insets( 5, 5, 10, 15), 0, 0));

		DlgExt.CenterParent();
		
		// Added last, so document events fire only for edits made after the dialog is fully built.
		TextArea.getDocument().addDocumentListener(new DocumentListener ()
		{
          public void insertUpdate(DocumentEvent e)
          {
        	  OnTextChanged();
          }
          
          public void removeUpdate(DocumentEvent e)
          {
        	  OnTextChanged();
          }
          
          public void changedUpdate(DocumentEvent e)
          {
        	  OnTextChanged();
          }
		});
	}
	
	/**
	 * When enabled, the text is cleared; when disabled, a hint is shown instead. After jbInit,
	 * setText fires the document listener, so unless IgnoreChange is set, the empty or hint text
	 * is passed to SetActiveText.
	 */
	protected void SetInputStatus( boolean Enabled)
	//---------------------------------------
	{
		TextArea.setEnabled( Enabled);
		//-----------------------------------
		TextArea.setText( Enabled ? "" :
				"Klicken Sie zuerst auf einen Punkt in der Karte\n" +
				"dort wo der Text erscheinen soll.");
	}

	
	/**
	 * Loads the item's text, font, colour, style and alignment into the controls. The combo and
	 * document listeners fire while this runs, and the flag makes them return early.
	 */
	protected void UpdateControls( CMessText.CTextItem Item)
	//---------------------------------------
	{
		IgnoreChange = true;
		try
		{	TextArea.setText( Item.Text);
			//-------------------------------
			ComboFonts.setSelectedItem( Item.Ft.getFamily());
			ComboPoints.setSelectedItem( String.valueOf( Item.Ft.getSize()));
			// TxtCol is changed directly, so BtnCol must be repainted for the swatch to show the
			// new colour.
			TxtCol = Item.Co;
			BtnCol.repaint();
			//-------------------------------
			int Style = Item.Ft.getStyle();
			
			// Tests the style bits on their own. For example, style 3 (BOLD|ITALIC) selects both
			// buttons, and style 0 clears both.
			BtnBol.setSelected(( Style & Font.BOLD) == Font.BOLD);
			BtnIta.setSelected(( Style & Font.ITALIC) == Font.ITALIC);
			
			// orientation: 1 = centered, 2 = right, otherwise left
			switch ( Item.Ot)
			{
			// Uses the same codes that OnOrientChanged writes: 0 for left, 1 for centre, 2 for
			// right. Any other value selects left.
			case 1:
				BtnMid.setSelected( true);
				break;
				
			case 2:
				BtnRgt.setSelected( true);
				break;
				
			default:
				BtnLft.setSelected( true);
				break;
			}
		}
		catch ( Throwable e) {}
		// The catch above takes every Throwable, so this line is always reached and the flag
		// cannot stay set.
		IgnoreChange = false;
	}  

	/**
	 * Has no IgnoreChange check because it is reached only from the colour chooser. If GetMessText
	 * returns null or SetActiveColor throws, the error is printed and TxtCol keeps its old value,
	 * because the assignment comes after that call.
	 */
	protected void OnColorChanged( Color NewColor)
	//------------------------------------------------
	{	try 
        {  
			CMessText MessText = DlgExt.MainFrame.MainExtension.GetMessText();
			//----------------------------
			MessText.SetActiveColor( NewColor);
			TxtCol = NewColor;
			DlgExt.MainFrame.UpdateView();
        }
        catch ( Throwable ex)
        {	
            ex.printStackTrace();
        }
	}

	/**
	 * Checks for a null CMessText explicitly instead of catching exceptions, unlike the other
	 * handlers.
	 */
	protected void OnOrientChanged( ActionEvent e)
	{
		if ( IgnoreChange)
			return;
		
		// All three alignment buttons share this handler, so the event source is what identifies
		// the chosen alignment.
		AbstractButton OrigButton = (AbstractButton) e.getSource();
		
		CMessText MessText = DlgExt.MainFrame.MainExtension.GetMessText();
		
		if ( MessText == null)
			return;
		
		// single pass; break leaves after the first matching button
		loop: for ( int loop = 0; loop < 1; loop++)
		{
			if ( OrigButton == BtnLft)
			{
				MessText.SetActiveOt( 0);
				break loop;
			}

			if ( OrigButton == BtnMid)
			{
				MessText.SetActiveOt( 1);
				break loop;
			}

			if ( OrigButton == BtnRgt)
			{
				MessText.SetActiveOt( 2);
				break loop;
			}
		}
        // Called even when the source matched none of the buttons.
        DlgExt.MainFrame.UpdateView();
	}
	
	/**
	 * Sends the whole text area content on every insert, remove or attribute change, so each
	 * keystroke rewrites the active text.
	 */
	protected void OnTextChanged()
	//------------------------------------------------
	{
		if ( IgnoreChange)
			return;
		
		try 
        {  
			CMessText MessText = DlgExt.MainFrame.MainExtension.GetMessText();
			//----------------------------
			MessText.SetActiveText( TextArea.getText());
			DlgExt.MainFrame.UpdateView();
        }
        catch ( Throwable ex)
        {	
            ex.printStackTrace();
        }
	}

	protected void OnFontChanged()
	//------------------------------------------------
	{	if ( IgnoreChange)
			return;
		
		try 
        {	int FontStyle = ActualStyle();
        
			// A family change rebuilds the complete font: the family from the combo, the size
			// parsed from ComboPoints and the style from the toggle buttons.
			int PointSize = Integer.parseInt( ComboPoints.getSelectedItem().toString());
			
					CMessText MessText = DlgExt.MainFrame.MainExtension.GetMessText();
			//----------------------------
			MessText.SetActiveFont( 
					ComboFonts.getSelectedItem().toString(),
					FontStyle, PointSize);
			
			DlgExt.MainFrame.UpdateView();
        }
        catch ( Throwable ex)
        {	
            ex.printStackTrace();
        }
	}

	/**
	 * Changes only the size of the active font through UpdActiveFontSize; the family and style are
	 * kept.
	 */
	private void OnPointsChanged()
	//------------------------------------------------
	{	if ( IgnoreChange)
			return;
		
		try 
        {	int PointSize = Integer.parseInt( ComboPoints.getSelectedItem().toString());
			//----------------------------
			CMessText MessText = DlgExt.MainFrame.MainExtension.GetMessText();
        	MessText.UpdActiveFontSize( PointSize);
			DlgExt.MainFrame.UpdateView();
        }
        catch ( Throwable ex)
        {	
            ex.printStackTrace();
        }
	}

	/**
	 * Builds the style from the toggle buttons. For example, bold and italic together give
	 * PLAIN(0) | BOLD(1) | ITALIC(2) = 3.
	 */
	private int ActualStyle()
	{
		int Style = Font.PLAIN;
		
		if ( BtnBol.isSelected())
			Style |= Font.BOLD;
		
		if ( BtnIta.isSelected())
			Style |= Font.ITALIC;
		
		return Style;
	}
	
	/**
	 * Only the style bits of the active font are updated; the family and size come from the font
	 * the item already has.
	 */
	private void OnStyleChanged()
	//------------------------------------------------
	{	if ( IgnoreChange)
			return;
		
		try 
        {  
			CMessText MessText = DlgExt.MainFrame.MainExtension.GetMessText();
			//----------------------------
        	MessText.UpdActiveFontStyle( ActualStyle());
			DlgExt.MainFrame.UpdateView();
        }
        catch ( Throwable ex)
        {	
            ex.printStackTrace();
        }
	}

	/**
	 * EntireList true deletes every measurement text; false deletes only the active one. It has no
	 * IgnoreChange check because it is reached only from the delete button and its menu.
	 */
	private void DelMessText( boolean EntireList)
	//------------------------------------------------
	{
		try 
        {  
			CMessText MessText = DlgExt.MainFrame.MainExtension.GetMessText();
			//----------------------------
			MessText.DelMessText( EntireList);
			DlgExt.MainFrame.UpdateView();
        }
        catch ( Throwable ex)
        {	
            ex.printStackTrace();
        }
	}
}
