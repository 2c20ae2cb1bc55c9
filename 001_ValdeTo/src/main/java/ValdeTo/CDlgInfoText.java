/*
 * A modal dialog that shows an info text for one selected item, fills it on a background thread
 * and copies it to the clipboard when confirmed. The constructor takes Info as an Object[] and
 * builds the UI in jbInit, which starts a thread running run. run looks up a selection module by
 * the name in ModInfo[3]. If one is found it writes into the text document; otherwise GetInfoText
 * writes "name = value" lines from ModInfo[0]. The Copy button is enabled only once text has
 * arrived. An application-wide key dispatcher maps Enter and Escape to Close, and dispose removes
 * it again.
 */
package ValdeTo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class CDlgInfoText extends JDialog implements Runnable
{
   protected CDialogExtender DlgExt = null;

// Variable Components
   protected JPanel MainPanel = null;
   protected JTabbedPane TabbedPane = null;
   protected JPanel TabPanel = null;
   protected JScrollPane TablePane = null;
   protected JTextArea TextView = null;

// Fixed Components
   private JButton btnCopy = null;
   private JButton btnCancel = null;

// Other Components
   private CTraffic Traffic = null;
   /**
    * One-shot 8 ms timers that move the caret after inserts; each restart postpones the move, so a
    * burst of inserts causes one move.
    */
   private javax.swing.Timer FrontTimer = null;
   private javax.swing.Timer TailTimer = null;
   private KeyEventDispatcher KeyDispatcher = null;

// Variables
   Object[] ModInfo = null;

//Construct the dialog
   public CDlgInfoText (CMainFrame MainFrame, String Title, Object Info)
   {
      super (MainFrame.GetToplevelFrame(), Title, true);
      try
      {
         // If Info is not an Object[], the cast throws; the error is only printed and jbInit does
         // not run.
         ModInfo = (Object[]) Info;
         DlgExt = new CDialogExtender (MainFrame,this,"res_text.gif");
         jbInit ();
     }
      catch (Throwable ex)
      {
         ex.printStackTrace();
      }
   }

// Component Initialization
   void jbInit() throws Exception
   {
   // Dialog's Size
      setSize (new Dimension (480,280));

   // Components' creation and initialization
      TabbedPane = new JTabbedPane();
      TabbedPane.setPreferredSize (new Dimension (460,180));
      TabbedPane.addTab ("Sachdaten",TabPanel = new JPanel (new BorderLayout()));
      TabPanel.add (TablePane = new JScrollPane (TextView = new JTextArea()),BorderLayout.CENTER);
      TablePane.setMinimumSize (new Dimension (460,160));

      Dimension TrafficSize = new Dimension (24,26);

      Traffic = new CTraffic (DlgExt.MainFrame.GetUIScaler());
      Traffic.setPreferredSize (new Dimension (TrafficSize));
      Traffic.setMinimumSize   (new Dimension (TrafficSize));
      Traffic.setMaximumSize   (new Dimension (TrafficSize));

      (btnCopy   = new JButton ("Kopieren")).setPreferredSize (new Dimension (90,28));
         btnCopy.setEnabled(false);
      (btnCancel = new JButton ("Abbruch")). setPreferredSize (new Dimension (90,28));

   // DialogPane creation, added to Content'Pane
      MainPanel = new JPanel();
      MainPanel.setLayout (new GridBagLayout());
      getContentPane().add (MainPanel);

   // All panes, ready? Now let's cout the Layouter!
      MainPanel.add (TabbedPane,
                     new GridBagConstraints (0,0, 3,1, 0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.NONE,
                                             new Insets (0,0,0,0), 0,0)
                    );
      MainPanel.add (Traffic,
                     new GridBagConstraints (1,1, 1,1, 0.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.NONE,
                                             new Insets (14,28,10,10), 0,0)
                    );
      MainPanel.add (btnCopy,
                     new GridBagConstraints (0,1, 1,1, 0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
                                             new Insets (12,100,10,0), 0,0)
                    );

      MainPanel.add (btnCancel,
                     new GridBagConstraints (2,1, 1,1, 0.0,0.0,GridBagConstraints.NORTHEAST,GridBagConstraints.NONE,
                                             new Insets (12,0,10,100), 0,0)
                    );

   // Center the dialog
      DlgExt.CenterParent();

   // Avoiding some timing problems
      FrontTimer = new javax.swing.Timer (8,null);
      FrontTimer.setRepeats (false);
      FrontTimer.addActionListener (new ActionListener()
      {
         public void actionPerformed (ActionEvent e)
         { TextView.setCaretPosition (0); }
      });

      TailTimer = new javax.swing.Timer (8,null);
      TailTimer.setRepeats (false);
      TailTimer.addActionListener (new ActionListener()
      {
         public void actionPerformed (ActionEvent e)
         { TextView.setCaretPosition (TextView.getDocument().getLength()); }
      });

   // Keyboard shortcuts
      TabbedPane.addKeyListener (new KeyAdapter()
      {
         // This only works while the tabbed pane has focus; the global dispatcher below covers
         // Escape otherwise.
         public void keyTyped (KeyEvent e)
         { if (e.getKeyChar() == KeyEvent.VK_ESCAPE) Close (false); }
      });

   // Register text listeners
      TextView.getDocument().addDocumentListener (new DocumentListener()
      {
         public void insertUpdate (DocumentEvent e)
         { TailTimer.restart(); }

         public void removeUpdate (DocumentEvent e)
         {}

         public void changedUpdate (DocumentEvent e)
         {}
      });

   // Register component listeners
      btnCopy.addActionListener (new ActionListener()
      {
         // The enabled check keeps Copy from closing the dialog before any text has been loaded.
         public void actionPerformed (ActionEvent e)
         { if (btnCopy.isEnabled()) Close(true); }
      });

      btnCancel.addActionListener (new ActionListener()
      {
         public void actionPerformed (ActionEvent e)
         { Close (false); }
      });

      KeyboardFocusManager KeyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

      // The dispatcher receives key events for the whole application, not just this dialog. It
      // returns false, so the events still reach their targets. It is kept in a field so dispose
      // can unregister it.
      KeyManager.addKeyEventDispatcher (
         KeyDispatcher = new KeyEventDispatcher()
         {
            public boolean dispatchKeyEvent (KeyEvent e)
            { return OnKeyEvent (e); }
         }
      );

   // Start the thread
      new Thread (this).start();
   }

   protected void GetInfoText (Object[] ModuleInfo, Document TextDocument) throws Exception
   {
      Object[][] GenInfo = (Object[][]) ModuleInfo[0];

      // Each row becomes one line, for example {"Fläche", value} gives "Fläche = " followed by
      // NumStr of the value and a newline.
      for (int idx=0,len=GenInfo.length; idx < len; idx ++)
         TextDocument.insertString (TextDocument.getLength(),
                                    GenInfo[idx][0]                    // Name
                                    + " = "
                                    + DlgExt.MainFrame.NumStr
                                      (GenInfo[idx][1])               // Wert
                                    + "\n",
                                    null);
   }

   public void run()
   {
      IExternModule Module = null;
      Document TextDoc = TextView.getDocument();

      // State 2 is shown while loading and reset to 0 at the end, whether loading succeeded or
      // threw.
      Traffic.SetState (2);

      try
      {
         String SvcName = ModInfo[3].toString();

         if ((Module = DlgExt.MainFrame.GetSelectionModule (SvcName)) != null)
                Module.getInfoText (ModInfo,TextDoc);
         else GetInfoText (ModInfo,TextDoc);
      }
      catch (java.lang.Throwable ex)
      { ex.printStackTrace(); }

      // This is a separate try so the fallback message is still written when loading threw.
      try
      {
         // With no text, a message naming the module id (empty without a module) and the topic is
         // written, and Copy stays disabled. Otherwise the caret goes to the top and Copy is
         // enabled.
         if (TextDoc.getLength() == 0)
         {
            String ModName = Module == null ? "" : Module.getModuleID();

            TextDoc.insertString (TextDoc.getLength(),
                                  "Das Modul "+ModName+" hat beim Thema "+ModInfo[9]+"\nkeinen InfoText zurückgegeben.",
                                  null);
         }
         else
         {
            FrontTimer.restart();
            btnCopy.setEnabled (true);
         }
      }
      catch (java.lang.Throwable ex)
      { ex.printStackTrace(); }

   // Reset traffic state
      Traffic.SetState (0);
   }

   boolean OnKeyEvent (KeyEvent e)
   {
      if (e.getID() == KeyEvent.KEY_PRESSED)
         switch (e.getKeyCode())
         {
         case KeyEvent.VK_ENTER:
            if (btnCopy.isEnabled())
               Close (true); break;

         case KeyEvent.VK_ESCAPE:
            Close (false); break;
         }

      return false;
   }

   /**
    * Confirming copies the whole text to the clipboard and sets CloseStatus to 1; cancelling
    * leaves the status unchanged.
    */
   private void Close (boolean ok)
   {
      if (ok)
      {
         CMainFrame.ClipboardPutText (TextView.getText());

         DlgExt.CloseStatus = 1;
      }

      dispose();
   }

   /**
    * Every close path, including the buttons, Enter and Escape, ends here, so the global
    * dispatcher is always unregistered.
    */
   public void dispose ()
   {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher (KeyDispatcher);
      super.dispose();
   }
}
