/*
 * Modal dialog that edits one layer's title, its two search fields (ident and description), its
 * visible scale range and its symbology. The constructor loads the geometry field name, the field
 * list and the stored dictionary info (OrgInfo) through LocaLib, then builds the controls in
 * jbInit. Symbology edits go to a separate paint definition in ActInfo through CDlgSymbology. On
 * OK, Close compares every control with OrgInfo, writes the changes into OrgInfo and LayerInfo,
 * and saves them. Callers read GetCloseStatus and SymbologyHasChanged after the dialog has closed.
 */
package TalveLin;

import ValdeTo.CLayerInfo;
import ValdeTo.CPaintDef;
import ValdeTo.IModuleContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class CDlgConfigureLayer extends JDialog implements FocusListener
{
	/**
	 * Supplies the container, centering, digit-field checking and icon scaling, and holds the
	 * CloseStatus that Close sets to 1 only after an OK that was saved or needed no saving.
	 */
	protected CDialogExtender DlgExt = null;

	private CLocaLib LocaLib = null;		// Basisklasse für GUC-Zugriff
	/**
	 * Only its PaintDef is used: CDlgSymbology edits it, and Close hands it to OrgInfo when its
	 * XML differs.
	 */
	private CDictInfo ActInfo = null;		// Temporäre Layer-Daten
	/**
	 * Close changes this object in place before saving, so after a failed save it already holds
	 * the new values.
	 */
	private CDictInfo OrgInfo = null;		// Layer-Daten vor der Dialog-Bearbeitung
	
	protected JPanel MainPanel = null;
	protected JPanel TabPanel = null;
	protected JPanel FldPanel = null;
	protected JPanel VisPanel = null;
	protected JTabbedPane TabPane = null;
	protected JTabbedPane FldPane = null;
	protected JTabbedPane VisPane = null;

	private JLabel lblTitle = null;
	private JLabel lblColors = null;
	private JLabel lblFldIdent = null;
	private JLabel lblFldDescript = null;
	private JLabel lblVisvon = null;
	private JLabel lblVisbis = null;
	
	private JTextField textTitle = null;
	private JTextField textVisvon = null;
	private JTextField textVisbis = null;

	private JComboBox comboIdent = null;
	private JComboBox comboDescript = null;
	
	private JButton colorBut = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;

	private CLayerInfo LayerInfo = null;
	/**
	 * After jbInit, index 0 holds LocaLib.NullField in place of the geometry column, serving as
	 * the "no field" choice in both combo boxes.
	 */
	private CdbField[] DbFields = null;	// Datenbank-Felder
	private String GeomName = null;
	/**
	 * Non-null after a failed save; the dialog then stays open, and the next OK saves again even
	 * if nothing else changed.
	 */
	private String UpdError = null;
	/**
	 * Set only when OK finds that the symbology XML differs from the stored one.
	 */
	private boolean SymChange = false;
	/**
	 * Registered with the global KeyboardFocusManager, so it is called for key events in every
	 * window until dispose removes it.
	 */
	private KeyEventDispatcher KeyDispatcher = null;

	public CDlgConfigureLayer(IModuleContainer Container, CLocaLib LocalLib, CLayerInfo LayerInfo, String Title)
	{
		super(Container.getToplevelFrame(),  Title, true);
		try
		{
			this.LocaLib = LocalLib;
			this.LayerInfo = LayerInfo;
			// The first character of MapService is dropped before the rest is used as the
			// connection name for the "GeoPath" lookup.
			String DbPath = LocaLib.GetLocaConnProperty(LayerInfo.MapService.substring(1), "GeoPath");
			
			GeomName = LocaLib.GetGeomFieldname(DbPath, LayerInfo.Name);
			DbFields = LocaLib.GetFieldsInfo(DbPath, LayerInfo.Name);
			OrgInfo = LocaLib.GetDictInfo(DbPath,LayerInfo.Name);
			ActInfo = new CDictInfo(DbPath, LayerInfo.Name);
			// ActInfo gets a paint definition rebuilt from OrgInfo's XML, and Close later compares
			// the two XML strings to detect symbology edits. Any exception in this constructor is
			// printed and swallowed, and the dialog object is still returned.
			ActInfo.PaintDef = new CPaintDef(Container,OrgInfo.PaintDef.ToXml());
			DlgExt = new CDialogExtender(Container, this, "res_mod.png");
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Creates the controls, fills them from OrgInfo and registers the listeners. DbFields must be
	 * rewritten before the combo boxes are created, because each box copies the array it is given.
	 */
	void jbInit() throws Exception
	{
		setSize(new Dimension(570, 430));
		
		TabPanel = new JPanel();
		TabPanel.setLayout(new GridBagLayout());
		TabPane = new JTabbedPane();
		TabPane.setFocusable(false);
		TabPane.setPreferredSize(new Dimension(540, 300));
		TabPane.addTab("Eigenschaften von " + (OrgInfo == null? "" : OrgInfo.Name), TabPanel);

		lblTitle = new JLabel("Titel:");
		lblTitle.setForeground(Color.black);
		lblTitle.setFocusable(false);
		
		textTitle = new JTextField();
		textTitle.addFocusListener(this);
		// Title input is capped at 150 characters, and focusLost puts the layer name back if the
		// title is left empty.
		textTitle.setDocument(new LimitedDocument(150));
		textTitle.setPreferredSize(new Dimension(400,25));
		textTitle.setBackground(Color.white);
		if (HasOrgInfo())
			textTitle.setText(OrgInfo.Title);

		lblColors = new JLabel("Farben ändern:");
		lblColors.setForeground(Color.black);
		lblColors.setFocusable(false);
		
		colorBut = new JButton();
		// Unlike OnSymbology, the initial icon is not passed through UIScaler.
		colorBut.setIcon(LocaLib.MakeSampleImage(LayerInfo.Type, OrgInfo.PaintDef.BaseBrush));
		colorBut.setToolTipText("Hier klicken, um die Farben zu ändern");
		colorBut.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OnSymbology(e);
				}
			});

		// The geometry column becomes the "none" entry only when it is the first field, compared
		// ignoring case. For example, [GEOM, ID, NAME] becomes [NullField, ID, NAME]; otherwise
		// the list is left unchanged and a message is printed.
		if (GeomName != null && DbFields != null)
		{
			if (GeomName.compareToIgnoreCase(DbFields[0].Name) != 0)
				System.err.println("CDlgConfigureLayer: First Field is not Geometriy Field.");
			else
			{
				CdbField[] Fields = new CdbField[DbFields.length];
				// Copies indices length-1 down to 1 and leaves index 0 free for NullField.
				for (int idx = DbFields.length - 1; idx > 0 ; idx--)
					Fields[idx] = DbFields[idx];
				
				Fields[0] = LocaLib.NullField;
				DbFields = Fields;
			}
		}

		FldPanel = new JPanel();
		FldPanel.setLayout(new GridBagLayout());
		FldPane = new JTabbedPane();
		FldPane.setFocusable(false);
		FldPane.setPreferredSize(new Dimension(490, 70));
		FldPane.addTab("Suchfelder", FldPanel);
		
		lblFldIdent = new JLabel("Ident:");
		lblFldIdent.setForeground(Color.black);
		lblFldIdent.setFocusable(false);

		comboIdent = new JComboBox(DbFields);
		comboIdent.setEditable(false);
		comboIdent.setMinimumSize(new Dimension(160, 25));
		comboIdent.setPreferredSize(new Dimension(160, 25));
		comboIdent.setToolTipText("Erstes Suchfeld (Ident)");
		comboIdent.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OnChangeIdent();
				} 
			} );

		// A non-editable JComboBox selects the item only if an equal entry is in its list, and
		// CdbField compares by identity, so the stored field object must be one of the DbFields
		// entries.
		if (HasOrgInfo())
			comboIdent.setSelectedItem(OrgInfo.Ident);

		lblFldDescript = new JLabel("Beschreibung:");
		lblFldDescript.setForeground(Color.black);
		lblFldDescript.setFocusable(false);
		
		comboDescript = new JComboBox(DbFields);
		comboDescript.setEditable(false);
		comboDescript.setMinimumSize(new Dimension(160, 25));
		comboDescript.setPreferredSize(new Dimension(160, 25));
		comboDescript.setToolTipText("Zweites Suchfeld (Beschreibung)");
		comboDescript.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OnChangeDescript();
				}
			} );

		if (HasOrgInfo())
			comboDescript.setSelectedItem(OrgInfo.Descript);

		VisPanel = new JPanel();
		VisPanel.setLayout(new GridBagLayout());
		VisPane = new JTabbedPane();
		VisPane.setFocusable(false);
		VisPane.setPreferredSize(new Dimension(490, 70));
		VisPane.addTab("Sichtbarkeitsbereich", VisPanel);
		
		lblVisvon = new JLabel("von 1:");
		lblVisvon.setForeground(Color.black);
		lblVisvon.setFocusable(false);
		
		textVisvon = new JTextField();
		// Scale inputs are capped at 15 characters, and OnKeyEvent runs the digit check on each
		// key release.
		textVisvon.setDocument(new LimitedDocument(15));
		textVisvon.setPreferredSize(new Dimension(120,25));
		textVisvon.setBackground(Color.white);
		if (HasOrgInfo())
			textVisvon.setText(StringFromNumber(OrgInfo.MinScale));
		
		lblVisbis = new JLabel("bis 1:");
		lblVisbis.setForeground(Color.black);
		lblVisbis.setFocusable(false);
		
		textVisbis = new JTextField();
		textVisbis.setDocument(new LimitedDocument(15));
		textVisbis.setPreferredSize(new Dimension(120,25));
		textVisbis.setBackground(Color.white);
		if (HasOrgInfo())
			textVisbis.setText(StringFromNumber(OrgInfo.MaxScale));
		
		btnOK = new JButton("OK");
		btnOK.setPreferredSize(new Dimension(90, 28));
		btnCancel = new JButton("Abbruch");
		btnCancel.setPreferredSize(new Dimension(90, 28));

		MainPanel = new JPanel();
		MainPanel.setLayout(new GridBagLayout());
		getContentPane().add(MainPanel);

		TabPanel.add(lblTitle,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(9, 10, 5, 0), 0, 0) );
		TabPanel.add(textTitle,
			new GridBagConstraints(1, 0, 4, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0) );
		TabPanel.add(lblColors,
			new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 88, 5, 0), 0, 0) );
		TabPanel.add(colorBut,
			new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(8, 10, 0, 10), 0, 0) );
		TabPanel.add(FldPane,
			new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0) );
		TabPanel.add(VisPane,
			new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 8, 10), 0, 0) );

		FldPanel.add(lblFldIdent,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 20, 5, 0), 0, 0));
		FldPanel.add(comboIdent,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 5, 5, 10), 0, 0));
		FldPanel.add(lblFldDescript,
			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 20, 5, 0), 0, 0));
		FldPanel.add(comboDescript,
			new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 5, 5, 20), 0, 0));
		
		VisPanel.add(lblVisvon,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 40, 5, 0), 0, 0));
		VisPanel.add(textVisvon,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 5, 5, 10), 0, 0));
		VisPanel.add(lblVisbis,
			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 20, 5, 0), 0, 0));
		VisPanel.add(textVisbis,
			new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 5, 5, 40), 0, 0));

		MainPanel.add(TabPane,
			new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 10), 0, 0) );
		MainPanel.add(btnOK,
			new GridBagConstraints(2, 12, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 170, 16, 20), 0, 0) );
		MainPanel.add(btnCancel,
			new GridBagConstraints(3, 12, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(12, 20, 16, 20), 0, 0) );

		// Centering runs after the size is set and all components are added.
		DlgExt.CenterParent();
		
		// Tastaturabfragen
		KeyDispatcher = new KeyEventDispatcher()
			{
				public boolean dispatchKeyEvent(KeyEvent e)
				{
					return OnKeyEvent(e);
				}
			};
		// Stays registered until dispose, which is why dispose removes it first.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher);
		btnOK.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OnOK(e);
				}
			} );
		btnCancel.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OnCancel(e);
				}
			} );
		addWindowListener(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					OnClose(e);
				}
			} );
	}
	public void focusGained(FocusEvent e)
	{
	}
	/**
	 * Leaving the title field empty puts the layer name back, provided OrgInfo has a non-empty
	 * name.
	 */
	public void focusLost(FocusEvent e)
	{
		if (e.getComponent() == textTitle)
			if (textTitle.getText().length() < 1)
				if (OrgInfo != null && OrgInfo.Name != null && OrgInfo.Name.length() > 0)
					textTitle.setText(OrgInfo.Name);
	}
	/**
	 * Rejects an entire insert, such as a paste, that would exceed Limit instead of truncating it.
	 * With Limit 15 and 12 characters present, a 5-character paste gives 17 > 15 and is dropped.
	 * Limits of 1 or less keep the default of 1.
	 */
	class LimitedDocument extends PlainDocument
	{
		private int Limit = 1;

		LimitedDocument(int Limit)
		{
			if (Limit > 1)
				this.Limit = Limit;
		}
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
		{
			if (str == null)
				return;

			if ((getLength() + str.length()) <= Limit)
				super.insertString(offset, str, attr);
		}
	}
	public boolean HasOrgInfo()
	{
		return OrgInfo != null;
	}
	protected String StringFromNumber(Object Num)
	{
		if ((Num instanceof Double) && ((Double)Num > 0))
		{
			// Double.toString can use exponent form, so 1.0E7 becomes "1,0E7"; Close swaps the
			// comma back before parsing, so it still reads 1.0E7.
			return String.valueOf(Num).replace('.', ',');
		}
		else
			 return "";
	}
	/**
	 * Saves OrgInfo through LocaLib and returns null on success, or a message naming the
	 * Throwable's class and text.
	 */
	protected String UpdateDictInfo()
	{
		String Error = null;
		
		try
		{
			LocaLib.UpdateDictInfo(OrgInfo);
		}
		catch (Throwable ex)
		{
			Error = "UpdateDictInfo " + ex.getClass().getName() + " error: " + ex.getMessage();
			ex.printStackTrace();
		}
		return Error;
	}
	public int GetCloseStatus()
	{
		return DlgExt.CloseStatus;
	}
	public boolean SymbologyHasChanged()
	{
		return SymChange;
	}
	/**
	 * Removes the global key dispatcher before disposing; otherwise it would keep receiving key
	 * events and holding this dialog.
	 */
	public void dispose()
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
		super.dispose();
	}
	/**
	 * When setVisible returns and the symbology dialog reports status 1, the sample icon is
	 * redrawn from ActInfo's base brush and scaled.
	 */
	void OnSymbology(ActionEvent e)
	{
		CDlgSymbology DlgSymbology = new CDlgSymbology(DlgExt.Container, LocaLib, ActInfo, LayerInfo.Type, "Symbologie");
		DlgSymbology.setVisible(true);
		if (DlgSymbology.GetCloseStatus() == 1)
		{
			colorBut.setIcon(DlgExt.UIScaler.GetScaledIcon(LocaLib.MakeSampleImage(LayerInfo.Type, ActInfo.PaintDef.BaseBrush)));
		}
	}
	void OnChangeIdent()
	{
		comboIdent.getSelectedItem();
	}
	void OnChangeDescript()
	{
		comboDescript.getSelectedItem();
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
	 * getFocusOwner is non-null only while focus is inside this dialog, so key events from other
	 * windows are ignored. Escape cancels, and a key release in either scale field runs the digit
	 * check with the comma allowed. Returning false lets every event continue through normal
	 * dispatch.
	 */
	boolean OnKeyEvent(KeyEvent e)
	{
		if (getFocusOwner() != null)
		{
			if (e.getID() == KeyEvent.KEY_PRESSED)
				switch (e.getKeyCode())
				{
					case KeyEvent.VK_ESCAPE:
						Close(false);
						break;
				}

			if (e.getID() == KeyEvent.KEY_RELEASED &&
				(e.getComponent() == textVisvon || e.getComponent() == textVisbis))
				DlgExt.CheckDigitField((JTextField)e.getComponent(), ",");
		}
		return false;
	} 
	public void SetPrevFocus()
	{
	}
	/**
	 * Moves focus to OK when it is enabled, otherwise to Abbruch.
	 */
	public void SetNextFocus()
	{
		if(btnOK.isEnabled())
			btnOK.requestFocus();
		else
			btnCancel.requestFocus();
	} 
	/**
	 * A Shift of 0 moves focus forward and 1 moves it back; any other value does nothing.
	 */
	class DlgTabEvent extends AbstractAction
	{
		CDlgConfigureLayer Dlg = null;
		int Shift = 0;

		public DlgTabEvent(CDlgConfigureLayer dlg, int shift)
		{
			Dlg = dlg;
			Shift = shift;
		}
		public void actionPerformed(ActionEvent e)
		{
			switch(Shift)
			{
				case 0: Dlg.SetNextFocus(); break;
				case 1: Dlg.SetPrevFocus(); break;
			}
		}
		public boolean isEnabled()
		{
			return true;
		}
	}
	public void OnClose(WindowEvent e)
	{
		Close(false);
	}
	/**
	 * Cancel only disposes. OK copies changed values into OrgInfo and LayerInfo, saves when
	 * anything changed or a previous save failed, and on a save error shows a message and returns
	 * without closing.
	 */
	public void Close(boolean OK)
	{
		if (OK)
		{
			boolean DoUpdate = UpdError != null;	// Es wird versucht, fehlgeschlagene Updates erneut durchzuführen

			String Title = textTitle.getText();
			// An empty title is ignored and the stored title is kept.
			if (Title.length() > 0 && Title.compareTo(OrgInfo.Title) != 0)
			{
				LayerInfo.Text = OrgInfo.Title = Title;
				DoUpdate = true;
			}
			CdbField Ident = (CdbField)comboIdent.getSelectedItem();
			// A NullField or null selection clears the search field. LayerInfo receives toString,
			// which prefixes "#" for numeric fields, for example "#ID".
			if (Ident != null && Ident != LocaLib.NullField)
			{
				if (Ident != OrgInfo.Ident)
				{
					LayerInfo.SearchIdent = (OrgInfo.Ident = Ident).toString();
					DoUpdate = true;
				}
			}
			else
			{
				if (OrgInfo.Ident != null)
				{
					OrgInfo.Ident = null;
					LayerInfo.SearchIdent = "";
					DoUpdate = true;
				}
			}
			CdbField Descript = (CdbField)comboDescript.getSelectedItem();
			if (Descript != null && Descript != LocaLib.NullField)
			{
				if (Descript != OrgInfo.Descript)
				{
					LayerInfo.SearchName  = (OrgInfo.Descript = Descript).toString();
					DoUpdate = true;
				}
			}
			else
			{
				if (OrgInfo.Descript != null)
				{
					OrgInfo.Descript = null;
					LayerInfo.SearchName  = "";
					DoUpdate = true;
				}
			}
			// -1 marks unparsable text, which the >= 0 checks skip, so the old value is kept. An
			// empty field stores 0. For example, "25000,5" becomes "25000.5", which parses to
			// 25000.5, while "abc" stays -1.
			double MinScale = -1;
			double MaxScale = -1;
			String Text = textVisvon.getText().replace(',', '.');
			if (Text.length() > 0)
			{
				try{MinScale = Double.parseDouble(Text);}
				catch(Throwable e){}
			}
			else
				MinScale = 0;
			if (MinScale >= 0 && MinScale != OrgInfo.MinScale)
			{
				LayerInfo.ScaleMin  = OrgInfo.MinScale = MinScale;
				DoUpdate = true;
			}
			Text = textVisbis.getText().replace(',', '.');
			if (Text.length() > 0)
			{
				try{MaxScale = Double.parseDouble(Text);}
				catch(Throwable e){}
			}
			else
				MaxScale = 0;
			if (MaxScale >= 0 && MaxScale != OrgInfo.MaxScale)
			{
				LayerInfo.ScaleMax = OrgInfo.MaxScale = MaxScale;
				DoUpdate = true;
			}
			// On a difference, OrgInfo takes ActInfo's PaintDef object, and SymbologyHasChanged
			// then reports true.
			if (OrgInfo.PaintDef.ToXml().compareTo(ActInfo.PaintDef.ToXml()) != 0)
			{
				OrgInfo.PaintDef = ActInfo.PaintDef;
				SymChange = true;
				
				DoUpdate = true;
			}
			if (DoUpdate)
				if ((UpdError = UpdateDictInfo()) != null)
				{
					JOptionPane.showMessageDialog(LocaLib.Container.getToplevelFrame(), UpdError,
						"GucLayerInfo", JOptionPane.ERROR_MESSAGE);
					return;
				}
			
			// Reached only when no save was needed or the save succeeded.
			DlgExt.CloseStatus = 1;
		}
		dispose();
	}
}
