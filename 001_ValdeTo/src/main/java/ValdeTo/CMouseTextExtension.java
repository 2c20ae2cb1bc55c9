/*
 * Attaches a right-click popup with copy and paste items to registered Swing text components,
 * keeping one CFeature per component in a table keyed by that component. Each CFeature builds its
 * own menu and hooks four listeners: one enables the items just before display, two carry out copy
 * and paste through the CMainFrame clipboard helpers, and one opens the menu on right clicks.
 * RemoveFeature looks the component up and calls Dispose so every listener added by the
 * constructor is taken off again.
 */
package ValdeTo;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class CMouseTextExtension {
    /**
     * Maps each registered text component to the CFeature holding its popup and listeners, so
     * RemoveFeature can find and detach them; Hashtable rejects null keys.
     */
    private Hashtable CtrlTable=null;
    
    public CMouseTextExtension(){
        CtrlTable=new Hashtable();
    }

    /**
     * The popup and its listeners are built and hooked onto the component at once; registering the
     * same component again replaces the table entry.
     */
    public void AddFeature(JTextComponent TextCtrl){
        CFeature Feature=new CFeature(TextCtrl);
        CtrlTable.put(TextCtrl, Feature);
    }

    /**
     * An unknown component is only reported on standard output; otherwise the feature's listeners
     * are detached before the entry is dropped.
     */
    public void RemoveFeature(JTextComponent TextCtrl){
        CFeature Feature=(CFeature)CtrlTable.get(TextCtrl);
        if(Feature==null) System.out.println("CMouseTextExtension.RemoveFeature: JTextComponent '"+TextCtrl+"' not found.");
        else{
            Feature.Dispose();
            CtrlTable.remove(Feature.TextCtrl);
        }
    }

    class CFeature{
        protected final JTextComponent TextCtrl;
        
        private JPopupMenu PopTextCopy=null;
        private JMenuItem itemPopCopy=null;
        private JMenuItem itemPopPaste=null;

        private PopupMenuListener PopMenuListener=null;
        private ActionListener PopCopyAction=null;
        private ActionListener PopPasteAction=null;
        private MouseAdapter MouseListener=null;
        
        public CFeature(JTextComponent TextComponent){
            TextCtrl=TextComponent;
            
            itemPopCopy=new JMenuItem("Kopieren");
            itemPopPaste=new JMenuItem("Einf\u00fcgen");
            PopTextCopy=new JPopupMenu("MouseTextCopy"); {
                PopTextCopy.add(itemPopCopy);
                PopTextCopy.add(itemPopPaste);
                PopTextCopy.addPopupMenuListener(PopMenuListener=new PopupMenuListener(){
                    public void popupMenuCanceled(PopupMenuEvent e) {}
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e){}
                    // Runs just before each showing, so Copy is enabled only while text is
                    // selected and Paste only while the system clipboard offers a string.
                    public void popupMenuWillBecomeVisible(PopupMenuEvent e){
                        try{
                            itemPopCopy.setEnabled(TextCtrl.getSelectedText()!=null);
                            itemPopPaste.setEnabled(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)); 
                       }catch(Throwable ex){
                           ex.printStackTrace();
                       }
                    }
                });
                itemPopCopy.addActionListener(PopCopyAction=new ActionListener(){ public void actionPerformed(ActionEvent e) { 
                    try{
                        CMainFrame.ClipboardPutText(TextCtrl.getSelectedText());
                    }catch(Throwable ex){
                        ex.printStackTrace();
                    }
                }});
                itemPopPaste.addActionListener(PopPasteAction=new ActionListener(){ public void actionPerformed(ActionEvent e) { 
                    try{
                        Document Text=TextCtrl.getDocument();
                        int start=TextCtrl.getSelectionStart();
                        int end=TextCtrl.getSelectionEnd();
                        // A selection is removed first so the pasted text replaces it; the caret
                        // position is read only after that removal.
                        if (start<end) Text.remove(start,end-start);

                        Text.insertString(TextCtrl.getCaretPosition(),CMainFrame.ClipboardGetText(),null);
                    }catch(Throwable ex){
                        ex.printStackTrace();
                    }
                }});
                TextCtrl.addMouseListener(MouseListener=new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        int Mask=e.getModifiers();
                        // Only clicks whose modifiers include the third button open the menu, at
                        // the point CMainFrame.GetPopupPos computes for this popup and event.
                        if ((Mask&InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK) { Point Pos=CMainFrame.GetPopupPos(PopTextCopy,e); PopTextCopy.show(e.getComponent(), Pos.x, Pos.y); }
                    }
                });
            }
        }

        /**
         * Removes the four listeners added in the constructor; the null checks skip any that was
         * never assigned.
         */
        public void Dispose(){
            if (PopMenuListener!=null) PopTextCopy.removePopupMenuListener(PopMenuListener);
            if (PopCopyAction!=null) itemPopCopy.removeActionListener(PopCopyAction);
            if (PopPasteAction!=null) itemPopPaste.removeActionListener(PopPasteAction);
            if (MouseListener!=null) TextCtrl.removeMouseListener(MouseListener);
        }
    }
}
