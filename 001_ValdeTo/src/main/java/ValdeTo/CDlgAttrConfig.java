/*
 * Modal dialog that lets the user edit a two-column header model, visibility and title, and choose
 * whether titles are copied with the data. The caller passes in the model, shows the dialog, and
 * reads both the edited model and checkHeaderNames after it closes. CloseStatus 1 marks OK. A
 * global key dispatcher is registered while the dialog exists so that Enter and Escape close it,
 * and dispose removes that dispatcher again.
 */
package ValdeTo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableModel;

//===========================================================================

public class        CDlgAttrConfig extends JDialog
{
        protected       CDialogExtender DlgExt = null;
        protected       JPanel          MainPanel = null;
        protected       JTabbedPane     TablePane = null;
        private         JScrollPane     TableScroll = null;
        /**
         * Supplied by the caller; edits in the table go straight into this model, which is how
         * results reach the caller.
         */
        private         TableModel      HeaderModel = null;
        protected       CTableView      HeaderTable = null;
        protected       JCheckBox       checkHeaderNames= null;
        private         JButton         btnOK = null;
        private         JButton         btnCancel = null;
        /**
         * Kept so dispose can remove the same dispatcher it registered.
         */
        private         KeyEventDispatcher KeyDispatcher = null;

//===========================================================================

public CDlgAttrConfig(CMainFrame MainFrame, String Title, boolean HeaderCopy, TableModel HeaderModel)
{
        // The third argument makes the dialog modal, so the caller's setVisible(true) blocks until
        // Close runs.
        super(MainFrame.GetToplevelFrame(),Title,true);
        try
        {
                DlgExt = new CDialogExtender(MainFrame,this,"res_ris.gif");
                this.HeaderModel = HeaderModel;
                // jbInit creates checkHeaderNames, so the checkbox can only be set after it
                // returns.
                jbInit();
                checkHeaderNames.setSelected(HeaderCopy);
        }
        catch(Throwable ex) {ex.printStackTrace();}
}

//---------------------------------------------------------------------------

void jbInit() throws Exception
        {
                setSize(new Dimension(420,260));

                // Overriding isCellEditable makes every cell editable, both the visibility flag
                // and the title.
                HeaderTable = new CTableView(HeaderModel)
                        {public boolean isCellEditable(int row, int column) {return(true);}};

                TableScroll = new JScrollPane( HeaderTable );
                TableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

                TablePane = new JTabbedPane();
                TablePane.setFocusable(false);
                TablePane.setPreferredSize( new Dimension( 320, 120 ) );
                TablePane.addTab("Spaltenüberschriften einstellen",TableScroll);

                checkHeaderNames = new JCheckBox("Spaltenüberschriften mitkopieren");

                btnOK = new JButton("OK");
                btnOK.setPreferredSize(new Dimension(90, 28));
                btnCancel = new JButton("Abbruch");
                btnCancel.setPreferredSize(new Dimension(90, 28));

                MainPanel = new JPanel(); MainPanel.setLayout(new GridBagLayout());
                getContentPane().add(MainPanel);

                MainPanel.add(TablePane,    new GridBagConstraints( 0, 0, 3, 1, 0.0, 0.0 ,GridBagConstraints.CENTER,   GridBagConstraints.NONE,   new Insets(10, 10, 10,  10), 0, 0));
                MainPanel.add(checkHeaderNames,   new GridBagConstraints( 0, 3, 3, 1, 0.0, 0.0 ,GridBagConstraints.WEST,   GridBagConstraints.NONE,   new Insets( 0, 40,  0,   0), 0, 0));
                MainPanel.add(btnCancel,    new GridBagConstraints( 2, 4, 1, 1, 0.0, 0.0 ,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets( 4,  0, 14,  10), 0, 0));
                MainPanel.add(btnOK,        new GridBagConstraints( 1, 4, 1, 1, 0.0, 0.0 ,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(14, 40, 14,   0), 0, 0));

                DlgExt.CenterParent();

                // Column 1 takes the full view width minus column 0's preferred width, so the
                // titles fill the remaining space.
                HeaderTable.getColumnModel().getColumn(1).setPreferredWidth(HeaderTable.GetMaxViewWidth(0) - HeaderTable.getColumnModel().getColumn(0).getPreferredWidth());

                KeyDispatcher = new KeyEventDispatcher()
                {
                        public boolean dispatchKeyEvent(KeyEvent e) {return OnKeyEvent(e);}
                };
                // The dispatcher is global, so it sees key presses from any window until dispose
                // removes it.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyDispatcher);

        btnOK.addActionListener(new java.awt.event.ActionListener()
        {
                public void actionPerformed(ActionEvent e) {Close(true);}
        });

        btnCancel.addActionListener(new java.awt.event.ActionListener()
        {
                public void actionPerformed(ActionEvent e) {Close(false);}
        });
}

//  Interception of keyboard action if dialog is visible
//---------------------------------------------------------------------------

boolean OnKeyEvent(KeyEvent e)
{
        if (e.getID() == KeyEvent.KEY_PRESSED)
        {
                switch( e.getKeyCode() )
                {
                // Enter acts as OK only while the OK button is enabled.
                case    KeyEvent.VK_ENTER:      if (btnOK.isEnabled()) Close(true); break;
                case    KeyEvent.VK_ESCAPE:     Close(false);   break;
                }
        }

        // Returning false lets the key event still reach the focused component.
        return(false);
}

//  Close the dialog
//---------------------------------------------------------------------------

private void Close(boolean OK)
{
        // Only OK sets CloseStatus to 1; Cancel and Escape leave it unchanged.
        if (OK) DlgExt.CloseStatus = 1;
        dispose();
}

public void dispose()
{
        // Runs on every close path, so the global dispatcher does not outlive the dialog.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
        super.dispose();
}

//===========================================================================
}
