/*
 * Modal dialog that lists the saved map files in the main frame's base directory and lets the user
 * load, rename or delete one. jbInit collects the files that end in .map and strips the extension
 * for the combo box. It wires the buttons, a window listener and a key dispatcher registered with
 * the keyboard focus manager, so Enter loads and Escape cancels. OnChangeMap enables the load,
 * rename and delete buttons only while a map is selected. Close with OK stores the selected map's
 * full path in MapPath and sets DlgExt.CloseStatus to 1; the caller then reads GetMapPath and
 * AdjustLayersChecked.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class CDlgMapLoad extends JDialog {
    protected CDialogExtender DlgExt=null;

    protected JPanel    MainPanel=null;
    protected JPanel    MapsPanel=null;

    private JComboBox   ComboMaps=null;
    private JCheckBox   AdjustLayers=null;
    private JTextArea   txtMaps=null;
    private JButton     MapRename=null;
    private JButton     MapLoad=null;
    private JButton     MapDel=null;
    private JButton     btnCancel=null;
    private JLabel      lblMaps=null;

    /**
     * Stays empty unless Close(true) ran with a map selected.
     */
    private String  MapPath="";
    private String  MapExt=".map";
    private String  PreSel=null;
    /**
     * The dispatcher is kept so that Close can unregister it; while it is registered it receives
     * key events for the whole application.
     */
    private KeyEventDispatcher  KeyDispatcher=null;

    /**
     * A null or empty SelectedMap means no map is preselected.
     */
    public CDlgMapLoad(CMainFrame MainFrame, String Title, String SelectedMap)  {
        super(MainFrame.GetToplevelFrame(), Title, true);
        try {
            if( SelectedMap!=null && SelectedMap.length()>0 )
                PreSel=SelectedMap;

            DlgExt=new CDialogExtender(MainFrame, this, "res_ris.gif");

            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception  {
        this.setSize(new Dimension(570, 295));
        MapsPanel=new JPanel();
        MapsPanel.setLayout(new GridBagLayout());
        lblMaps=new JLabel(" Karte:");
        lblMaps.setForeground(Color.black);
        lblMaps.setFocusable(false);
        txtMaps=new JTextArea();
        txtMaps.setEditable(false);
        txtMaps.setFocusable(false);
        txtMaps.setBackground(MapsPanel.getBackground());
        txtMaps.setFont(new Font("Dialog", Font.PLAIN, 14));
        txtMaps.setText("Legen Sie zuerst eine neue Verbindung an, oder\nwählen Sie eine bestehendene Verbindung aus. ");
        MapLoad=new JButton();
        MapLoad.setMinimumSize(new Dimension(144, 26));
        MapLoad.setPreferredSize(new Dimension(144, 26));
        MapLoad.setHorizontalAlignment(SwingConstants.LEADING);
        MapLoad.setIcon(new ImageIcon(CMainFrame.class.getResource("res_loadmap.png")));
        MapLoad.setEnabled(false);
        MapLoad.setText("Laden...");
        MapRename=new JButton();
        MapRename.setMinimumSize(new Dimension(144, 26));
        MapRename.setPreferredSize(new Dimension(144, 26));
        MapRename.setHorizontalAlignment(SwingConstants.LEADING);
        MapRename.setIcon(new ImageIcon(CMainFrame.class.getResource("res_rename.png")));
        MapRename.setEnabled(false);
        MapRename.setText("Umbenennen...");
        MapDel=new JButton();
        MapDel.setMinimumSize(new Dimension(144, 26));
        MapDel.setPreferredSize(new Dimension(144, 26));
        MapDel.setHorizontalAlignment(SwingConstants.LEADING);
        MapDel.setIcon(new ImageIcon(CMainFrame.class.getResource("res_exit.gif")));
        MapDel.setEnabled(false);
        MapDel.setText("Löschen...");
        btnCancel=new JButton("Abbruch");
        btnCancel.setPreferredSize(new Dimension(144, 26));
        AdjustLayers=new JCheckBox("Themen der Karte übernehmen");
        // Ticked by default; the caller reads the choice through AdjustLayersChecked.
        AdjustLayers.setSelected(true);

        // Starts empty, so the combo box is still built if the directory scan fails.
        String[]      MapFiles=new String[0];

        try {
            File          MapDir=new File(DlgExt.MainFrame.GetBasePath());
            // listFiles returns null when the base path is not a readable directory. Filter.length
            // then throws, the catch below reports it, and the list stays empty.
            File[]        Filter=MapDir.listFiles(new MapFileFilter(MapExt));
            String[]      ExtFiles=new String[Filter.length];
            int           extLength=MapExt.length();
            int           len=Filter.length;
            String        FileName;

            for( int idx=0; idx<len; idx++ ) {
                FileName=Filter[idx].getName();
                // The filter guarantees the suffix, so cutting extLength characters is safe.
                // Example: "city.map" has length 8, minus 4, gives "city".
                ExtFiles[idx]=FileName.substring(0, FileName.length()-extLength);
            }
            MapFiles=ExtFiles;

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        ComboMaps=new JComboBox<String>(MapFiles);
        ComboMaps.setEditable(false);
        ComboMaps.setMinimumSize(new Dimension(260, 25));
        ComboMaps.setPreferredSize(new Dimension(260, 25));
        ComboMaps.setToolTipText("Auswahl definierter Karten");
        ComboMaps.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnChangeMap();
            }
        });
        // The listener is already registered at this point, so this selection also runs
        // OnChangeMap and sets the button states.
        ComboMaps.setSelectedItem(PreSel);

        MainPanel=new JPanel();
        MainPanel.setLayout(new GridBagLayout());
        this.getContentPane().add(MainPanel);
        MapsPanel.add(lblMaps, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                 , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 0, 10, 10), 0, 0));
        MapsPanel.add(ComboMaps, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                                   , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 0, 0, 15), 0, 0));
        MapsPanel.add(AdjustLayers, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                                                   , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
        MapsPanel.add(MapLoad, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                                                 , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 2, 0), 0, 0));
        MapsPanel.add(MapRename, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                                                   , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 0), 0, 0));
        MapsPanel.add(MapDel, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
                                                   , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        MapsPanel.add(btnCancel, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
                                                   , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 16, 20), 0, 0));

        MainPanel.add(MapsPanel, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0
                                                   ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 10, 0, 10), 0, 0));

        DlgExt.CenterParent();

        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher=new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
                // The result of OnKeyEvent is always false, so every key event still reaches its
                // normal target.
                return OnKeyEvent(e);
            }
        });
        MapRename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnRename();
            }
        });
        MapLoad.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnLoad();
            }
        });
        MapDel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnDelete();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnCancel(e);
            }
        });
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                OnClose(e);
            }
        });
    }

    /**
     * Accepts only regular files whose name ends with the given extension; a null extension
     * rejects everything.
     */
    class MapFileFilter implements FileFilter  {
        private String  Ext=null;

        public MapFileFilter(String Extension)  {
            Ext=Extension;
        }

        @Override
        public boolean accept(File MapFile)  {
            if(Ext!=null && MapFile.isFile())  {
                return MapFile.getName().endsWith(Ext);
            }
            return false;
        }
    }

    protected String GetMapPath()  {
        return MapPath;
    }
    /**
     * Rebuilds the file path from a combo entry by adding the base directory in front and the
     * extension at the end.
     */
    protected String GetFullPath(String MapName)  {
        return( DlgExt.MainFrame.GetBasePath()+File.separatorChar+MapName+MapExt );
    }
    protected boolean AdjustLayersChecked()  {
        return( AdjustLayers.isSelected() );
    }
    void OnLoad()  {
        Close(true);
    }
    void OnRename()  {
        // Rename and delete work on the selected name only; with nothing selected they do nothing.
        Object     MapItem=ComboMaps.getSelectedItem();

        if( MapItem==null )
            return;

        int   ItemIdx=ComboMaps.getSelectedIndex();
        CDlgMapStore  MapRename
                       =new CDlgMapStore(DlgExt.MainFrame, "Karte umbenennen", "res_rename.png", MapItem.toString());
        // The rename dialog is modal, so the code below runs only after it closes.
        MapRename.setVisible(true);

        if( MapRename.DlgExt.CloseStatus==1) {
            File  OrgFile=new File(GetFullPath(MapItem.toString()));
            File  NewFile=new File(MapRename.GetMapPath());
            // A failed rename leaves both the file and the combo entry unchanged.
            if( ! OrgFile.renameTo(NewFile) ) {
                DlgExt.MainFrame.MessageBox("Die Karte '"+MapItem.toString()+"' konnte nicht umbenannt werden.", 0);
                return;
            }

            String   MapName=NewFile.getName();
            // The extension is cut from the new file name, so the combo box shows the name the
            // same way the initial scan does.
            MapName=MapName.substring(0, MapName.length()-MapExt.length());
            // Inserting at ItemIdx shifts the old entry to ItemIdx+1, where it is removed, so the
            // new name takes the old position.
            ComboMaps.insertItemAt(MapName, ItemIdx);
            ComboMaps.removeItemAt(ItemIdx+1);
        }
    }
    void OnDelete()  {
        Object     MapItem=ComboMaps.getSelectedItem();

        if( MapItem==null )
            return;

        String     MapName=MapItem.toString();
        File       MapFile=new File(GetFullPath(MapName));
        // Only an existing file is offered for deletion; a missing one gives a message and keeps
        // its entry.
        if( MapFile.exists() ) {
            if( JOptionPane.showConfirmDialog(DlgExt.MainFrame.GetToplevelFrame()
               ,"Wollen Sie die Karte '"+MapItem.toString()+"' wirklich löschen?"
               ,"Bestätigung zum Löschen",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION) {
                if( ! MapFile.delete() ) {
                    DlgExt.MainFrame.MessageBox("Die Karte '"+MapName+"' konnte nicht gelöscht werden.", 0);
                } else {
                    // The selection is cleared before the entry is removed, so OnChangeMap runs
                    // with no selection and disables the map buttons.
                    ComboMaps.setSelectedItem(null);
                    ComboMaps.removeItem(MapName);
                }
            }
        } else {
            DlgExt.MainFrame.MessageBox("Die Karte '"+MapName+"' konnte nicht gefunden werden.", 0);
        }
    }
    void OnChangeMap()  {
        Object   SelMap=ComboMaps.getSelectedItem();
        MapLoad.setEnabled(SelMap!=null);
        MapRename.setEnabled(SelMap!=null);
        MapDel.setEnabled(SelMap!=null);
    }
    void OnCancel( ActionEvent e )  {
        Close(false);
    }
    boolean OnKeyEvent( KeyEvent e )  {
        // The focus-owner check limits this to times when the dialog holds focus, so Enter and
        // Escape in other windows do not close it.
        if( getFocusOwner()!=null ) {
            // Acting on key release means the key press has already gone to the focused component.
            if( e.getID()==KeyEvent.KEY_RELEASED ) {
                switch( e.getKeyCode() ) {
                    case KeyEvent.VK_ESCAPE:
                        Close(false);
                        break;
                    case KeyEvent.VK_ENTER:
                        Close(true);
                        break;
                }
            }
            if( e.getID()==KeyEvent.KEY_TYPED ) {
            }
        }
        return false;
    }
    public void OnClose(WindowEvent e)  {
        Close(false);
    }
   /**
    * OK without a selection returns early and leaves the dialog open. Every other path unregisters
    * the key dispatcher, so it no longer sees key events after the dialog is disposed.
    */
   public void Close(boolean OK)  {
        if( OK ) {
            Object     SelMap=ComboMaps.getSelectedItem();

            if( SelMap==null ) {
                return;
            }
            MapPath=GetFullPath(SelMap.toString());
            DlgExt.CloseStatus=1;
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
        this.dispose();
    }
}
