/*
 * A non-modal, resizable dialog that shows the legend of the visible layers, built on a background
 * thread. SetLayer clears the view and starts a LegendRequester, recording it in RequestThread.
 * InitProgress, ReportStatus, SetLegend and ResetRequestThread act only when the calling thread is
 * that recorded one, so a superseded request finishing late changes nothing. The requester builds
 * a panel with CLegendCollector, and SetLegend adds it on the event thread. Errors gathered
 * meanwhile are shown by ResetRequestThread once the request ends.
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
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class CDlgLegend extends JDialog implements IMetaStatus
{
   protected CDialogExtender DlgExt = null;

// Variable Components
   protected JPanel MainPanel = null;
   private JTabbedPane TitlePane = null;
   protected JScrollPane LegendScroll = null;
   JProgressBar Progress = null;
   private JButton btnClose = null;
   /**
    * The current request, compared by identity; null once it has finished.
    */
   private Thread RequestThread = null;


//Construct the dialog
   public CDlgLegend (CMainFrame MainFrame, String Title)
   {
      super (MainFrame.GetToplevelFrame(), Title, false);
      try
      {
         DlgExt = new CDialogExtender (MainFrame,this,"res_layer.gif");
         jbInit();
      }
      catch (Throwable ex)
      { ex.printStackTrace(); }
   }

// Component Initialization
   void jbInit() throws Exception
   {
// Dialog's Size
      setSize (new Dimension(500,420));

// Minimum size
      setMinimumSize (new Dimension (450,200));

   // Resizable
      setResizable (true);

// Components' creation and initialization
      TitlePane = new JTabbedPane();
      TitlePane.setFocusable (false);
      TitlePane.setPreferredSize (new Dimension (500,400));
      TitlePane.addTab ("Sichtbare Themen", LegendScroll = new JScrollPane());

   // Progress Bar
      Progress = new JProgressBar (JProgressBar.HORIZONTAL);
      Progress.setPreferredSize (new Dimension (220,20));
      Progress.setVisible (false);
      // The bar starts hidden with a placeholder range until InitProgress sets the real maximum.
      Progress.setMinimum (0); Progress.setMaximum (1);
      Progress.setValue   (0); Progress.setStringPainted (true);

// Buttons
      btnClose  = new JButton ("Schließen");
      btnClose.setPreferredSize (new Dimension(90,28));

// DialogPane creation, added to Content'Pane
      MainPanel = new JPanel();
      MainPanel.setLayout (new GridBagLayout());

// All panes, ready? Now let's cout the Layouter!
      MainPanel.add (TitlePane,
                     new GridBagConstraints (0,0, 3,1, 1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,
                                             new Insets (10,10,10,10), 0,0)
                    );
      MainPanel.add (btnClose,
                     new GridBagConstraints (0,3, 1,1, 0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,
                                             new Insets (5,42,16,10), 0,0)
                    );
      MainPanel.add (Progress,
                     new GridBagConstraints (1,3, 2,1, 0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,
                                             new Insets (5,25,16,10), 0,0)
                    );

      getContentPane().add (MainPanel);

// Center the dialog
      DlgExt.CenterParent();

      KeyboardFocusManager KeyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

      KeyManager.addKeyEventDispatcher (
         new KeyEventDispatcher()
         {
            // Escape closes the dialog only while it is focused, and returning true consumes the
            // key.
            public boolean dispatchKeyEvent (KeyEvent e)
            {
               // Escape closes the dialog while it is focused and consumes the key.
               if (e.getID() == KeyEvent.KEY_PRESSED
               &&  e.getKeyCode() == KeyEvent.VK_ESCAPE
               &&  CDlgLegend.this.isFocused())
               { dispose(); return true; }

               return false;
            }
         }
      );

      btnClose.addActionListener (new ActionListener()
      {
         public void actionPerformed (ActionEvent e)
         { dispose(); }
      });
   }

   public void AddError (String Error, StringBuilder ErrorBuffer)
   { AddError (Error, ErrorBuffer, -1); }

   /**
    * A negative Position appends, separated by a blank line; for example, "A" plus "B" gives
    * "A\n\nB". Any other Position inserts the text as given, with no separator.
    */
   public void AddError (String Error, StringBuilder ErrorBuffer, int Position)
   {
      if (Position < 0)
      {
         if (ErrorBuffer.length() > 0)
            ErrorBuffer.append ("\n\n");

         ErrorBuffer.append (Error);
      }
      else ErrorBuffer.insert (Position,Error);
   }

   public void ShowError (final String Error)
   {
      // The message box is deferred to the event thread because this is called from the requester
      // thread.
      javax.swing.SwingUtilities.invokeLater (new Runnable()
      {
         public void run()
         {
            DlgExt.MainFrame.MessageBox (Error,JOptionPane.ERROR_MESSAGE,
                                         DlgExt.UIScaler.ScaleDimension (new Dimension (420,210)));
         }
      });
   }

   /**
    * The count starts at 1, and each ReportStatus adds one. With 3 map services the maximum is 4.
    */
   public void InitProgress (Thread Requester, int Maximum)
   {
      if (Requester == RequestThread)
      {
         Progress.setMinimum (0);
         Progress.setMaximum (Maximum);
         Progress.setVisible (true);
         Progress.setValue   (1);
      }
   }

   public void ReportStatus (Thread Requester)
   {
      if (Requester == RequestThread)
         Progress.setValue (Progress.getValue()+1);
   }

   public void ResetRequestThread (Thread Abstracter, StringBuilder ErrorBuf)
   {
      synchronized (this)
      {
         // Synchronized with SetLayer, so a new request cannot be recorded between the identity
         // check and clearing the field.
         if (Abstracter == RequestThread)
         {
            RequestThread = null;
            Progress.setVisible (false);

            if (ErrorBuf.length() > 0)
               ShowError (ErrorBuf.toString());
         }
      }
   }

   public void SetLegend (final JPanel LegendPanel, Thread Abstracter)
   {
      synchronized (this)
      {
         if (Abstracter == RequestThread)
         {
            javax.swing.SwingUtilities.invokeLater (new Runnable()
            {
               public void run()
               {
                  LegendScroll.getViewport().add (LegendPanel);
               }
            });
         }
      }
   }

   public void SetLayer (TreeLayerInfo SubLayers, ArrayList TreeOrder)
   {
      synchronized (this)
      {
         LegendScroll.getViewport().removeAll();

         // The field is replaced before the new thread starts. An older thread keeps running, but
         // its callbacks no longer match.
         RequestThread = new LegendRequester (this,SubLayers,TreeOrder);
         RequestThread.start();
      }
   }

   class LegendRequester extends Thread
   {
      private IMetaStatus Status = null;
      private TreeLayerInfo Subs = null;
      private ArrayList Order = null;

      public LegendRequester (IMetaStatus Status, TreeLayerInfo SubLayers, ArrayList TreeOrder)
      {
         this.Status = Status;

         Subs  = SubLayers;
         Order = TreeOrder;
      }

      public void run()
      {
         StringBuilder ErrorBuf = new StringBuilder();

         try
         {
            Status.InitProgress (this,Subs.MapServices.size()+1);

            // ErrorBuf is new here, so BufCnt is 0. The heading then goes in front as
            // "Unvollständige Legende!\n\n" followed by the collector's errors.
            int BufCnt = ErrorBuf.length();
            // The collector gets the dialog as its status target for progress reports.
            CLegendCollector Collector = new CLegendCollector (DlgExt.MainFrame,
                                                               LegendScroll,
                                                               Status);

            JPanel LegendPanel = Collector.GetLegendPanel (new CLayerInfo(),Subs,Order,ErrorBuf);

            // A null panel adds nothing, so the view cleared by SetLayer stays empty.
            if (LegendPanel != null)
               SetLegend (LegendPanel,this);

            if (ErrorBuf.length() > BufCnt)
            {
               String Msg = "Unvollständige Legende!";

               if (BufCnt > 0) Msg = "\n\n"+Msg;
               else Msg += "\n\n";

               AddError (Msg,ErrorBuf,BufCnt);
            }
         }
         catch (Throwable ex)
         {
            // An exception adds a message with its class and text to the same buffer, so it is
            // shown with the other errors.
            String Msg = "LegendRequester " + ex.getClass().getName() + ": " + ex.getMessage();
            AddError (Msg,ErrorBuf);

            System.out.println (Msg); ex.printStackTrace();
         }

         // Reached on success and on failure alike, so the progress bar is always hidden and any
         // errors are shown.
         ResetRequestThread (this,ErrorBuf);
      }
   }
}
