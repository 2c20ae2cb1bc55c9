package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

//***************************************************************
// CDlgCoords
//***************************************************************
public class CDlgCoords extends JDialog
{
   protected CDialogExtender DlgExt = null;

   private JPanel MainPanel = null;
   private JPanel SrcPanel = null;
   private JPanel DstPanel = null;
   private JTabbedPane SrcPane = null;
   private JTabbedPane DstPane = null;
   
   private DefaultComboBoxModel SrcTypes = null;
   private DefaultComboBoxModel DstTypes = null;
   private JComboBox SrcCrsTypes = null;
   private JComboBox DstCrsTypes = null;
   private JLabel lblSrcTyp = null;
   private JLabel lblSrcX = null;
   private JLabel lblSrcY = null;
   private JLabel lblDstTyp = null;
   private JLabel lblDstX = null;
   private JLabel lblDstY = null;
   private JTextField XCoord = null;
   private JTextField YCoord = null;
   private JTextField XTrans = null;
   private JTextField YTrans = null;
   private CToggleButton LockButton = null;
   private CToolButton PasteButton = null;
   private CToolButton CopyButton = null;
   private JButton btnZoom = null;
   private JButton btnCancel = null;
   
   private DecimalFormat FormatD4 = null;
   private DecimalFormat FormatD9 = null;
   double PtX[] = new double[1];
   double PtY[] = new double[1];
   double PtZ[] = new double[1];
   
   private CGeoTrans GeoTrans = null;
   private CPoint SrcPoint = null;
   
   private String XYNames[] =
   {
      "Rechtswert:", "Hochwert:", "L\u00e4ngengrad:", "Breitengrad:", "X Wert", "Y Wert"
   };
   private String CrsTypes[] =
   {
      "Gauss Kr\u00fcger 12\u00b0",
      "Gauss Kr\u00fcger  9\u00b0",
      "Gauss Kr\u00fcger 15\u00b0",
      "Mercator UTM  9\u00b0",
      "Mercator UTM 15\u00b0",
      "L\u00e4nge Breite WGS84",
      "L\u00e4nge Breite DHDN",
   };
   
   
   //---------------------------------------------------
   // CDlgCoords Konstruktor
   //---------------------------------------------------
   public CDlgCoords()
   {
      this(null, null);
   }
   //---------------------------------------------------
   // CDlgCoords Konstruktor
   //---------------------------------------------------
   public CDlgCoords(CMainFrame MainFrame, String Title)
   {
      super(MainFrame.GetToplevelFrame(), Title, false);
      try
      {
         DlgExt = new CDialogExtender(MainFrame, this, "res_dlgarea.gif");
         jbInit();
      }
      catch(Throwable ex)
      {
         ex.printStackTrace();
      }
   }

   //---------------------------------------------------
   // CDlgCoords jbInit()
   //---------------------------------------------------
   void jbInit() throws Exception
   {
      this.setSize(new Dimension(340, 400));
      this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      
      
      GeoTrans = new CGeoTrans();
      SrcPoint = new CPoint(0.0, 0.0);

      FormatD4 = new DecimalFormat("#0.0000");
      FormatD9 = new DecimalFormat("#0.000000000");

      DstTypes = new DefaultComboBoxModel();
      SrcTypes = new DefaultComboBoxModel();
      SrcTypes.addElement(" ? ");
      for(int idx=0; idx < CrsTypes.length; idx++)
      {
         DstTypes.addElement(CrsTypes[idx]);
         SrcTypes.addElement(CrsTypes[idx]);
      }
      SrcCrsTypes = new JComboBox();
      SrcCrsTypes.setModel(SrcTypes);
      SrcCrsTypes.setMinimumSize(new Dimension(150, 25));
      SrcCrsTypes.setPreferredSize(new Dimension(150, 25));
      
      DstCrsTypes = new JComboBox();
      DstCrsTypes.setModel(DstTypes);
      DstCrsTypes.setMinimumSize(new Dimension(150, 25));
      DstCrsTypes.setPreferredSize(new Dimension(150, 25));
      
      lblSrcTyp = new JLabel(" Koordinatentyp:");
      lblSrcTyp.setHorizontalAlignment(SwingConstants.RIGHT);
      lblSrcTyp.setForeground(Color.black);
      lblSrcX = new JLabel();
      lblSrcX.setHorizontalAlignment(SwingConstants.RIGHT);
      lblSrcX.setForeground(Color.black);
      lblSrcY = new JLabel();
      lblSrcY.setHorizontalAlignment(SwingConstants.RIGHT);
      lblSrcY.setForeground(Color.black);
      
      lblDstTyp = new JLabel(" Koordinatentyp:");
      lblDstTyp.setHorizontalAlignment(SwingConstants.RIGHT);
      lblDstTyp.setForeground(Color.black);
      lblDstX = new JLabel(XYNames[0]);
      lblDstX.setHorizontalAlignment(SwingConstants.RIGHT);
      lblDstX.setForeground(Color.black);
      lblDstY = new JLabel(XYNames[1]);
      lblDstY.setHorizontalAlignment(SwingConstants.RIGHT);
      lblDstY.setForeground(Color.black);

      Dimension FieldSize = new Dimension(125, 25);
      XCoord = new JTextField();
      XCoord.setMinimumSize(FieldSize);
      XCoord.setMaximumSize(FieldSize);
      XCoord.setPreferredSize(FieldSize);

      YCoord = new JTextField();
      YCoord.setMinimumSize(FieldSize);
      YCoord.setMaximumSize(FieldSize);
      YCoord.setPreferredSize(FieldSize);
      
      XTrans = new JTextField();
      XTrans.setMinimumSize(FieldSize);
      XTrans.setMaximumSize(FieldSize);
      XTrans.setPreferredSize(FieldSize);
      XTrans.setBackground(Color.white);
      XTrans.setEditable(false);

      YTrans = new JTextField();
      YTrans.setMinimumSize(FieldSize);
      YTrans.setMaximumSize(FieldSize);
      YTrans.setPreferredSize(FieldSize);
      YTrans.setBackground(Color.white);
      YTrans.setEditable(false);
      
      ImageIcon ImgIcon = new ImageIcon(CMainFrame.class.getResource("res_lock.gif"));
      LockButton = new CToggleButton(false, ImgIcon,
         "Automatische Erkennung des Koordinatentyps ausschalten");
      
      ImgIcon = new ImageIcon(CMainFrame.class.getResource("res_paste.gif"));
      PasteButton = new CToolButton(ImgIcon,
         "Koordinate aus der Zwischenablage \u00fcbernehmen");
      
      ImgIcon = new ImageIcon(CMainFrame.class.getResource("res_copy.gif"));
      CopyButton = new CToolButton(ImgIcon, 
         "Koordinate in die Zwischenablage kopieren");

      btnZoom = new JButton("Zoom");
      btnZoom.setMinimumSize(new Dimension(90, 28));
      btnZoom.setPreferredSize(new Dimension(90, 28));
      btnZoom.setEnabled(false);
      
      btnCancel = new JButton("Schlie\u00dfen");
      btnCancel.setMinimumSize(new Dimension(90, 28));
      btnCancel.setPreferredSize(new Dimension(90, 28));

      SrcPanel = new JPanel(new GridBagLayout());
      SrcPanel.add(lblSrcTyp, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, 
         GridBagConstraints.NONE, new Insets(4, 20, 0, 10), 0, 0));
      SrcPanel.add(SrcCrsTypes, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
      SrcPanel.add(lblSrcX, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, 
         GridBagConstraints.NONE, new Insets(9, 0, 0, 10), 0, 0));
      SrcPanel.add(XCoord, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(5, 0, 3, 0), 0, 0));
      SrcPanel.add(lblSrcY, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, 
         GridBagConstraints.NONE, new Insets(9, 0, 0, 10), 0, 0));
      SrcPanel.add(YCoord, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      SrcPanel.add(LockButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(-10, 0, 0, 0), 0, 0));
      SrcPanel.add(PasteButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(-7, 0, 0, 0), 0, 0));
      SrcPane = new JTabbedPane();
      SrcPane.setPreferredSize(new Dimension(300, 140));
      SrcPane.addTab("Koordinateneingabe", SrcPanel);
      
      DstPanel = new JPanel(new GridBagLayout());
      DstPanel.add(lblDstTyp, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, 
         GridBagConstraints.NONE, new Insets(4, 20, 0, 10), 0, 0));
      DstPanel.add(DstCrsTypes, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
      DstPanel.add(lblDstX, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, 
         GridBagConstraints.NONE, new Insets(9, 0, 0, 10), 0, 0));
      DstPanel.add(XTrans, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(5, 0, 3, 0), 0, 0));
      DstPanel.add(lblDstY, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, 
         GridBagConstraints.NONE, new Insets(9, 0, 0, 10), 0, 0));
      DstPanel.add(YTrans, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      DstPanel.add(CopyButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(-7, 0, 0, 0), 0, 0));
      DstPane = new JTabbedPane();
      DstPane.setPreferredSize(new Dimension(300, 140));
      DstPane.addTab("Transformierte Koordinaten", DstPanel);

      MainPanel = new JPanel(new GridBagLayout());
      getContentPane().add(MainPanel);
      MainPanel.add(SrcPane, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
      MainPanel.add(DstPane, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
      MainPanel.add(btnZoom, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
         GridBagConstraints.NONE, new Insets(10, 20, 15, 10), 0, 0));
      MainPanel.add(btnCancel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, 
         GridBagConstraints.NONE, new Insets(10, 0, 15, 26), 0, 0));

      DlgExt.CenterParent();
      CheckInput(0);
      
      //
      // Dialog Events
      //
      KeyboardFocusManager.getCurrentKeyboardFocusManager()
         .addKeyEventDispatcher(new KeyEventDispatcher()
         {
            public boolean dispatchKeyEvent(KeyEvent e)
            {
               return OnKeyEvent(e);
            }
         });

      this.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            Close(false);
         }
      });

      this.addComponentListener(new ComponentListener()
      {
         public void componentMoved(ComponentEvent e)
         {
         }

         public void componentResized(ComponentEvent e)
         {
         }

         public void componentShown(ComponentEvent e)
         {
            DlgExt.MainFrame.UpdateView();
         }

         public void componentHidden(ComponentEvent e)
         {
            DlgExt.MainFrame.UpdateView();
         }
      });
      
      //
      // CoordBox Events
      //
      SrcCrsTypes.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            OnChangeSrcCrsType(e);
         }
      });

      DstCrsTypes.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            OnChangeDstCrsType(e);
         }
      });

      XCoord.addKeyListener(new KeyAdapter()
      {
         public void keyReleased(KeyEvent e)
         {
            OnChangeCoord(e);
         }
      });

      YCoord.addKeyListener(new KeyAdapter()
      {
         public void keyReleased(KeyEvent e)
         {
            OnChangeCoord(e);
         }
      });
      
      PasteButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e) {
             OnPaste(e);
         }
      });
     
      CopyButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e) {
             OnCopy(e);
         }
      });
      
      btnZoom.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e) {
             OnZoom(e);
         }
      });

      btnCancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e){
            DlgExt.Dialog.setVisible(false);
            ((CDlgCoords)DlgExt.Dialog).Close(false);
         }
      });
   }
   //---------------------------------------------------
   // CDlgCoords SetPosition()
   //---------------------------------------------------
   public void SetPosition(double PosX, double PosY)
   {
      SrcPoint.PosX = PosX;
      SrcPoint.PosY = PosY;
      XCoord.setText(FormatD4.format(PosX));
      XCoord.selectAll();
      YCoord.setText(FormatD4.format(PosY));
      YCoord.selectAll();
      CheckInput();
   }
   //---------------------------------------------------
   // CDlgCoords GetCoordZoomPoint()
   //---------------------------------------------------
   public CPoint GetCoordZoomPoint()
   {
      int SrcID = SrcCrsTypes.getSelectedIndex();
      CGeoTrans.ProjectedCoordinateSystem SrcPCS = DlgExt.MainFrame.GetMenuIdCRS(SrcID - 1);
      CGeoTrans.ProjectedCoordinateSystem DstPCS =
         DlgExt.MainFrame.GetCRS(DlgExt.MainFrame.GetInternEPSG());

      if (SrcPCS == null || 
         DstPCS == null)
         return null;

      String Error = (InsideAreaCRS(SrcID - 1))
         ? null
         : "out of Area EPSG:" + SrcPCS.EPSG;
      
      PtX[0] = SrcPoint.PosX;
      PtY[0] = SrcPoint.PosY;
      PtZ[0] = 0.0;
      
      if (Error == null)
      {
         try
         {
            Error = GeoTrans.Transform(SrcPCS, DstPCS, PtX, PtY, PtZ);
         }
         catch (Throwable e) {}
      }
      if (Error == null)
         return new CPoint(PtX[0], PtY[0]);
         
      System.err.println("GetCoordZoomPoint "+Error);
      
      return null;
   }
   //---------------------------------------------------
   // CDlgCoords AutoTypeCRS()
   //---------------------------------------------------
   private int AutoTypeCRS()
   {
      // Sonderfall WGS84, DHDN
      int SrcType = -1;

      for (int cnt = 0; cnt < 1; cnt++)
      {
         if (SrcPoint.PosX > -180.0 && SrcPoint.PosX < 180.0 &&
            SrcPoint.PosY > -90.0 && SrcPoint.PosY < 90.0)
         {
            if (SrcCrsTypes.getSelectedIndex() - 1 == 6)
               SrcType = 6;			// DHDN	Deutschland
            else
               SrcType = 5;	// WGS 84	hLa-pLa, Nullpunkt Greenwich 0,0
         }

         // Gauss Krueger, Mercator UTM
         if (SrcPoint.PosY >= 5000000 && SrcPoint.PosY < 6000000)
         {
            if (SrcPoint.PosX >= 3000000 && SrcPoint.PosX < 4000000)
               SrcType = 1;	// 9 Grad Meridian
            else if (SrcPoint.PosX >= 4000000 && SrcPoint.PosX < 5000000)
               SrcType = 0;	// 12 Grad Meridian
            else if (SrcPoint.PosX >= 5000000 && SrcPoint.PosX < 6000000)
               SrcType = 2;	// 15 Grad Meridian
            else if (SrcPoint.PosX >= 32000000 && SrcPoint.PosX < 33000000)
               SrcType = 3;	// 9 Grad Meridian
            else if (SrcPoint.PosX >= 33000000 && SrcPoint.PosX < 34000000)
               SrcType = 4;	// 15 Grad Meridian
         }
      }
      return SrcType;
   }
   //---------------------------------------------------
   // CDlgCoords InsideAreaCRS()
   //---------------------------------------------------
   private boolean InsideAreaCRS(int SrcType)
   {
      if (SrcType == 5 || SrcType == 6)
      {
         if (SrcPoint.PosX > -180.0 && SrcPoint.PosX < 180.0 &&
            SrcPoint.PosY > -90.0 && SrcPoint.PosY < 90.0)
            return true;
      }
      else if (SrcPoint.PosY >= 5000000 && SrcPoint.PosY < 6000000)
      {
         switch(SrcType)
         {
         // Gauss Krueger
         case 0: // 12 Grad Meridian
            if (SrcPoint.PosX >= 3000000 && SrcPoint.PosX < 6000000)
               return true;
            break;
         case 1: // 9 Grad Meridian
            if (SrcPoint.PosX >= 2000000 && SrcPoint.PosX < 5000000)
               return true;
            break;
         case 2: // 15 Grad Meridian
            if (SrcPoint.PosX >= 4000000 && SrcPoint.PosX < 7000000)
               return true;
            break;
         case 3: // Mercator 9 Grad Meridian
            if (SrcPoint.PosX >= 31000000 && SrcPoint.PosX < 34000000)
               return true;
            break;
         case 4: // Mercator 15 Grad Meridian
            if (SrcPoint.PosX >= 32000000 && SrcPoint.PosX < 35000000)
               return true;
            break;
         }
      }
      return false;
   }
   //---------------------------------------------------
   // CDlgCoords CheckInput()
   //---------------------------------------------------
   private void CheckInput()
   {
      CheckInput(-1);
   }
   //---------------------------------------------------
   // CDlgCoords CheckInput()
   //---------------------------------------------------
   private void CheckInput(int OverrideType)
   {
      int SrcType = -1;
      if (OverrideType >= 0)
      {
         SrcType = OverrideType - 1;
         
         if (!InsideAreaCRS(SrcType))
            SrcType = -2;		// out of CRS Area
      }
      else if (XCoord.getText().length() >=1 && 
               YCoord.getText().length() >=1)
         SrcType = AutoTypeCRS();
      
      if (SrcType >= 0)
      {
         // Koordinaten gehören zu einer CRS
         if (!LockButton.isSelected())
         {
            // Labelnamen nach dem erkannten Koordinaten-Typ setzen
            switch(SrcType)
            {
            case 0:  // Gauss Krueger
            case 1:
            case 2:
            case 3:  // Mercator UTM
            case 4:
               lblSrcX.setText(XYNames[0]);
               lblSrcY.setText(XYNames[1]);
               break;

            case 5:  // WGS 84
            case 6:  // DHDN
               lblSrcX.setText(XYNames[2]);
               lblSrcY.setText(XYNames[3]);
               break;
            }

            if (SrcCrsTypes.getSelectedIndex() != SrcType + 1)
               SrcCrsTypes.setSelectedIndex(SrcType + 1);
         }
         DstCrsTypes.setEnabled(true);

         boolean Enabled = (SrcCrsTypes.getSelectedIndex() > 0);
         CopyButton.setEnabled(Enabled);
         btnZoom.setEnabled(Enabled);
      }
      else // Status "?"
      {
         lblSrcX.setText(XYNames[4]);
         lblSrcY.setText(XYNames[5]);

         if (SrcType != -2 &&
            SrcCrsTypes.getSelectedIndex() != 0)
            SrcCrsTypes.setSelectedIndex(0);

         DstCrsTypes.setEnabled(false);
         CopyButton.setEnabled(false);
         btnZoom.setEnabled(false);
      }
   }
   //---------------------------------------------------
   // CDlgCoords SetTransformCoords()
   //---------------------------------------------------
   private void SetTransformCoords()
   {
      int SrcID = SrcCrsTypes.getSelectedIndex();
      int DstID = DstCrsTypes.getSelectedIndex();
      CGeoTrans.ProjectedCoordinateSystem SrcPCS = DlgExt.MainFrame.GetMenuIdCRS(SrcID - 1);
      CGeoTrans.ProjectedCoordinateSystem DstPCS = DlgExt.MainFrame.GetMenuIdCRS(DstID);

      if (SrcPCS == null ||
         DstPCS == null ||
         !DstCrsTypes.isEnabled())
      {
         XTrans.setText("");
         YTrans.setText("");
         return;
      }
   
      String Error = null;
      PtX[0] = SrcPoint.PosX;
      PtY[0] = SrcPoint.PosY;
      PtZ[0] = 0.0;
      
      try
      {
         Error = GeoTrans.Transform(SrcPCS, DstPCS, PtX, PtY, PtZ);
      }
      catch (Throwable e) {}
      
      if (Error == null)
      {
         switch(DstID)
         {
         case 5:
         case 6:
            XTrans.setText(FormatD9.format(PtX[0]));
            YTrans.setText(FormatD9.format(PtY[0]));
            break;
            
         default:
            XTrans.setText(FormatD4.format(PtX[0]));
            YTrans.setText(FormatD4.format(PtY[0]));
            break;
         }
      }
      else
      {
         System.err.println("SetTransformCoords "+Error);
         XTrans.setText("");
         YTrans.setText("");
      }
   }
   //---------------------------------------------------
   // CDlgCoords OnPaste()
   //---------------------------------------------------
   protected void OnPaste(ActionEvent e)
   {
      double xval = Double.NaN;
      double yval = Double.NaN;
      String ClipText = CMainFrame.ClipboardGetText();

      try
      {
         String temp;
         int idx;

         if ((idx = ClipText.indexOf((char)0x09)) > 0)
         {
            temp = ClipText.substring(0, idx).replace(',','.');
            xval = Double.parseDouble(temp);
            idx++;
            temp = ClipText.substring(idx).replace(',','.');
            yval = Double.parseDouble(temp);
         }
         else if ((idx = ClipText.indexOf(", ")) > 0)
         {
            temp = ClipText.substring(0, idx).replace(',','.');
            yval = Double.parseDouble(temp);
            temp = ClipText.substring(idx+2).replace(',','.');
            xval = Double.parseDouble(temp);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      if (!Double.isNaN(xval) && !Double.isNaN(yval))
      {
         DecimalFormat Form = new DecimalFormat("#.##########");

         XCoord.setText(Form.format(xval));
         OnChangeCoord(new KeyEvent(XCoord, 0, 0, 0,
            KeyEvent.VK_TAB, '\t'));

         YCoord.setText(Form.format(yval));
         OnChangeCoord(new KeyEvent(YCoord, 0, 0, 0,
            KeyEvent.VK_TAB, '\t'));
      }
      else 
      {
         Toolkit.getDefaultToolkit().beep();
      }
   }
   //---------------------------------------------------
   // CDlgCoords OnCopy()
   //---------------------------------------------------
   protected void OnCopy(ActionEvent e)
   {
      double xval = Double.NaN;
      double yval = Double.NaN;
      
      try
      {
         String temp;
         if ((temp = XTrans.getText().replace(',','.')).length() > 0)
            xval = Double.parseDouble(temp);
   
         if ((temp = YTrans.getText().replace(',','.')).length() > 0)
            yval = Double.parseDouble(temp);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      if (!Double.isNaN(xval) && !Double.isNaN(yval))
      {
         DecimalFormat Form = new DecimalFormat("#.##########");

         CMainFrame.ClipboardPutText(Form.format(xval) + 
            '\u0009' + Form.format(yval));
      }
      else 
      {
         Toolkit.getDefaultToolkit().beep();
      }
   }
   //---------------------------------------------------
   // CDlgCoords OnZoom()
   //---------------------------------------------------
   protected void OnZoom(ActionEvent e)
   {
      CPoint Pos = GetCoordZoomPoint();
      if (Pos != null)
         DlgExt.MainFrame.AreaZoom(
            new CRect(Pos.PosX - 100, Pos.PosY + 100, 
                      Pos.PosX + 100, Pos.PosY - 100), false,
            DlgExt.MainFrame.GetAliasName("ORTHO"));
   }
   //---------------------------------------------------
   // CDlgCoords OnChangeCoord()
   //---------------------------------------------------
   private void OnChangeCoord(KeyEvent e)
   {
      final int MaxLen = 15;
      JTextField Inp = (JTextField)e.getComponent();

      if (Inp.getText().indexOf('.') >= 0)
      {
         int CPos = Inp.getCaretPosition();
         Inp.setText(Inp.getText().replace('.', ','));
         Inp.setCaretPosition(CPos);
      }
      
      if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
         DlgExt.CheckDigitField(Inp, ",");
      
      if (Inp.getText().length() > MaxLen)
         Inp.setText(Inp.getText().substring(0, MaxLen));
      
      double Val, ValX, ValY;
      ValX = SrcPoint.PosX;
      ValY = SrcPoint.PosY;
      try
      {
         Val = Double.parseDouble(Inp.getText().replace(',','.'));
         
         if (Inp == XCoord)
            SrcPoint.PosX = Val;

         if (Inp == YCoord)
            SrcPoint.PosY = Val;
      }
      catch (Throwable ex)
      {
         Toolkit.getDefaultToolkit().beep();
      }
      
      CheckInput();
      SetTransformCoords();

      if (ValX != SrcPoint.PosX || ValY != SrcPoint.PosY)
         DlgExt.MainFrame.UpdateView();
   }
   //---------------------------------------------------
   // CDlgCoords OnChangeSrcCrsType()
   //---------------------------------------------------
   private void OnChangeSrcCrsType(ItemEvent e)
   {
      if (e.getStateChange() == ItemEvent.SELECTED)
      {
         // Manuelle korrektur des Koordinatentyps
         CheckInput(SrcCrsTypes.getSelectedIndex());
         SetTransformCoords();
         DlgExt.MainFrame.UpdateView();
      }
   }
   //---------------------------------------------------
   // CDlgCoords OnChangeDstCrsType()
   //---------------------------------------------------
   private void OnChangeDstCrsType(ItemEvent e)
   {
      if (e.getStateChange() == ItemEvent.SELECTED)
      {
         switch(DstCrsTypes.getSelectedIndex())
         {
         case 0:  // Gauss Krueger
         case 1:
         case 2:
         case 3:  // Mercator UTM
         case 4:
            lblDstX.setText(XYNames[0]);
            lblDstY.setText(XYNames[1]);
            break;

         case 5:  // WGS 84
         case 6:  // DHDN
            lblDstX.setText(XYNames[2]);
            lblDstY.setText(XYNames[3]);
            break;
         }
         SetTransformCoords();
      }
   }
   //---------------------------------------------------
   // CDlgCoords OnKeyEvent()
   //---------------------------------------------------
   boolean OnKeyEvent(KeyEvent e)
   {
      if (e.getID() != KeyEvent.KEY_PRESSED)
         ;
      else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && isFocused())
      {
         setVisible(false);
         Close(false);
      }
      return false;
   }
   //---------------------------------------------------
   // CDlgCoords Close()
   //---------------------------------------------------
   public void Close(boolean OK)
   {
      if (OK)
         DlgExt.CloseStatus = 1;
      
      DlgExt.MainFrame.RegainFocus();
   }
}
