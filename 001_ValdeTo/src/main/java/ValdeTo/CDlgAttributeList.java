/*
 * Non-modal window that shows a layer's table model in a CTableView whose column model can hide
 * columns. OnConfig copies each column's visibility and title into a small model and edits it in
 * CDlgAttrConfig. After OK, it writes the results back and stores whether headers are copied. The
 * copy button puts the table text on the clipboard. A global key dispatcher closes the focused
 * window on Escape.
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
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

//===========================================================================

public class        CDlgAttributeList extends JDialog
{
        protected CDialogExtender       DlgExt = null;
        protected JPanel                MainPanel = null;
        private JTabbedPane             TitlePane = null;
        protected JScrollPane           TableScroll = null;
        /**
         * Views the caller's LayerModel directly; the rows are not copied.
         */
        private CTableView              TableView = null;
        /**
         * Custom column model that can hide and show columns and look them up by model index,
         * which OnConfig relies on.
         */
        private CTableColumnModel       ColnModel = null;
        private JButton                 btnClose = null;
        private JButton                 btnConf = null;
        private JButton                 btnCopy = null;
        /**
         * Whether clipboard text includes column titles. Starts false and changes only when the
         * configuration dialog ends with OK.
         */
        private         boolean         HdrCopy = false;

        /**
         * Set once in the constructor; when true, the copy button is disabled.
         */
        private boolean                 Sealed = false;
        private KeyEventDispatcher      KeyDispatcher = null;
        /**
         * Static, so it holds the copy action of the first table view built in this process.
         */
        protected static Action         CopyAction = null;

//===========================================================================

public CDlgAttributeList(CMainFrame MainFrame, TableModel LayerModel, boolean Sealed, String Title)
{
        // False makes the window non-modal, so it can stay open beside the main frame.
        super(MainFrame.GetToplevelFrame(),Title,false);
        try
        {
                TableView = new CTableView(LayerModel);
                ColnModel = new CTableColumnModel();
                // The custom column model must be installed before createDefaultColumnsFromModel,
                // so the columns are created inside it.
                TableView.setColumnModel(ColnModel);
                TableView.createDefaultColumnsFromModel();
                DlgExt = new CDialogExtender(MainFrame,this,"res_attlist.gif");
                this.Sealed = Sealed;

                // Remember the table's copy action once
                if(CopyAction == null)
                CopyAction = TableView.getActionMap().get(TransferHandler.getCopyAction().getValue(Action.NAME));

                jbInit();
        }
        catch(Throwable ex) {ex.printStackTrace();}
}

//---------------------------------------------------------------------------

void jbInit() throws Exception
        {
                setSize(new Dimension(500,420));
                setMinimumSize(new Dimension(450,200));
                setResizable(true);

                TitlePane = new JTabbedPane();
                TitlePane.setFocusable(false);
                TitlePane.setPreferredSize( new Dimension( 500, 400 ) );
                // The scroll pane is assigned to TableScroll inline while being added as the tab.
                TitlePane.addTab("Tabelle der Attribute",TableScroll = new JScrollPane(TableView));

                btnClose = new JButton("Schließen");
                btnClose.setPreferredSize(new Dimension(90, 28));

                btnConf = new JButton("Einstellungen...");
                btnConf.setPreferredSize(new Dimension(120, 28));

                ImageIcon toolIcon = new ImageIcon(CMainFrame.class.getResource("res_copy.gif"));
                btnCopy = new CToolButton(toolIcon, "Tabelle der Attribute in Zwischenablage kopieren");
                // A sealed list cannot be copied to the clipboard.
                btnCopy.setEnabled(!Sealed);

                MainPanel = new JPanel(); MainPanel.setLayout(new GridBagLayout());
                // Only the tab pane has weights and BOTH fill, so resizing grows the table while
                // the buttons keep their size.
                MainPanel.add(TitlePane,    new GridBagConstraints( 0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,  GridBagConstraints.BOTH, new Insets(10, 10, 10, 10),0,0));
                MainPanel.add(btnClose,     new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 42, 16, 10),0,0));
                MainPanel.add(btnConf,      new GridBagConstraints( 1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 40, 16, 10),0,0));
                MainPanel.add(btnCopy,      new GridBagConstraints( 2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 25, 16, 10),0,0));
                getContentPane().add(MainPanel);


                DlgExt.CenterParent();
                // The global dispatcher consumes Escape only for the focused instance, so Escape
                // in another window leaves a visible list open.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher = new KeyEventDispatcher()
                {
                public boolean dispatchKeyEvent(KeyEvent e)
                {
                        if (e.getID() == KeyEvent.KEY_PRESSED)
                        {
                                                switch( e.getKeyCode() )
                                                {case KeyEvent.VK_ESCAPE: if (isFocused()) {dispose(); return(true);}break;}
                        }

                        return(false);
                }
        });

        btnCopy.addActionListener(new ActionListener()
        {
                public void actionPerformed(ActionEvent e)
                {if (TableView.getRowCount() > 0) CMainFrame.ClipboardPutText(TableView.GetClipText(HdrCopy)); else Toolkit.getDefaultToolkit().beep();}
        });

        btnConf.addActionListener(new ActionListener()
        {
                public void actionPerformed(ActionEvent e) {OnConfig();}
        });

        btnClose.addActionListener(new ActionListener()
        {
                public void actionPerformed(ActionEvent e) {dispose();}
        });
}

//  Method: Presentation of CDlgAttrConfig dialog
//---------------------------------------------------------------------------

public void OnConfig()
{
        CDlgAttrConfig  AttrConfig;

        // Counts the model's columns, not the visible ones, so hidden columns also appear in the
        // configuration list.
        int             ColnCount = TableView.getModel().getColumnCount();
        Object[][]      Headers = new Object[ColnCount][2];
        TableColumn     Column;
        String          Title; boolean Visible;

        for (int idx = 0; idx < ColnCount; idx++)
        {
                // Row idx of Headers describes model column idx: a Boolean visibility flag in slot
                // 0 and the header title in slot 1.
                Column = ColnModel.getColumnByModelIndex(idx);
                Headers[idx][0] = ColnModel.isColumnVisible(Column);
                Headers[idx][1] = Column.getHeaderValue();
        }

        // Headers is passed as the initial data, and CDlgAttrConfig edits this same model
        // instance.
        DefaultTableModel HeaderModel = new DefaultTableModel(Headers, new Object[] {"Sichtbar", "Titel"});
        AttrConfig = new CDlgAttrConfig(DlgExt.MainFrame,"Spaltenkonfiguration",HdrCopy,HeaderModel);
        // The configuration dialog is modal, so this call returns only after it closes.
        AttrConfig.setVisible(true);
        // Changes are applied only on OK; after Cancel or Escape the columns and HdrCopy stay as
        // they were.
        if (AttrConfig.DlgExt.CloseStatus == 1)
        {
                HdrCopy = AttrConfig.checkHeaderNames.isSelected();
                for (int idx = 0; idx < ColnCount; idx++)
                {
                        Column = ColnModel.getColumnByModelIndex(idx);
                        Title = (String)HeaderModel.getValueAt(idx,1);
                        Visible = ((Boolean)HeaderModel.getValueAt(idx,0)).booleanValue();
                        // A title is written back only when it differs from the current header
                        // value.
                        if (((String)Column.getHeaderValue()).compareTo(Title) != 0)
                        Column.setHeaderValue(Title);
                        ColnModel.setColumnVisible(Column,Visible);
                }

                // Header repainting is needed for changed titles to show at once.
                TableView.getTableHeader().repaint();
        }

        // The dialog closes itself through Close, and this extra dispose removes its dispatcher
        // again on every path.
        AttrConfig.dispose();
}

//  Method: Removes the key dispatcher on every close path (Escape, button, window frame)
//---------------------------------------------------------------------------

public void dispose()
{
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
        super.dispose();
}

//===========================================================================
}
