/*
 * Shows a modal dialog for calibrating the screen's dots per inch against a physical ruler. A
 * spinner and a slider edit the same value, and each pushes its changes to the other. The ruler
 * label repaints from the spinner's value on every change. A focus-manager key dispatcher,
 * registered in jbInit and removed in dispose, handles Enter and Escape and filters what can be
 * typed into the spinner. OK or Enter sets the extender's CloseStatus to 1, and the caller reads
 * the result through GetDpiValue.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CDlgMonitor extends JDialog
{
protected CDialogExtender DlgExt=null;
protected JPanel MainPanel=null;
protected JPanel RulerPane=null;

JFormattedTextField SpinText=null;

private JSpinner DpiSpinner=null;
private JSlider DpiSlider=null;
private JLabel lblDpi=null;
private JLabel lblSpacer=null;
private JLabel lblNote=null;
private JButton btnOK=null;
private JButton btnReset=null;
private JButton btnCancel=null;
private KeyEventDispatcher KeyDispatcher=null;

/**
 * Starting value, replaced by 96 in jbInit if it lies outside the spinner's range of 80 to 800.
 */
private float OrgDpi;
/**
 * Gap in pixels between a ruler mark and its label, scaled through the UI scaler so it grows with
 * the display scaling.
 */
private int TextShift;

public CDlgMonitor(CMainFrame MainFrame, String Title, double InitDpi)
{
super(MainFrame.GetToplevelFrame(), Title, true);

 // Any failure while building is only printed, so the dialog can come up partly built.
 try
	{
	OrgDpi=(float)InitDpi;
	DlgExt=new CDialogExtender(MainFrame, this, "res_monitor.gif");
	TextShift=DlgExt.UIScaler.ScaleInt(4);
	jbInit();
	}
 
 catch(Throwable ex)
	{
	ex.printStackTrace();
	}
}

void jbInit() throws Exception
{
setSize(new Dimension(600, 300));

lblDpi=new JLabel("Dpi");
lblDpi.setForeground(Color.black);

// Draws the ruler on top of the normal label paint, so each repaint uses the current spinner
// value.
lblSpacer=new JLabel()
	{
	@Override
	public void paint(Graphics g)
		{
		super.paint(g);
		DrawSpacer(g);
		}
	};
lblSpacer.setPreferredSize(new Dimension(540, 80));

RulerPane=new JPanel(true);
RulerPane.setBorder(BorderFactory.createRaisedBevelBorder());
RulerPane.add(lblSpacer);

lblNote=new JLabel();
lblNote.setForeground(Color.black);
lblNote.setHorizontalAlignment(SwingConstants.CENTER);
lblNote.setHorizontalTextPosition(SwingConstants.CENTER);
lblNote.setText("Bringen Sie die Abstände der Linien in Übereinstimmung mit einem Lineal [cm].");
lblNote.setBorder(BorderFactory.createLoweredBevelBorder());
lblNote.setPreferredSize(new Dimension(554, 32));

// Keeps the model from being built with a value outside its bounds, which SpinnerNumberModel
// rejects.
if(OrgDpi<80 || OrgDpi>800) OrgDpi=96;
DpiSpinner=new JSpinner(new SpinnerNumberModel(new Float(OrgDpi),
	new Float(80), new Float(800), new Float(0.1)))
	{
	@Override
	public void commitEdit()
		{
		// If the typed text can't be parsed, the field is reset to the last valid model value
		// instead of keeping the bad text.
		try { super.commitEdit(); }

		catch(ParseException pe)
			{
			JComponent Editor=getEditor();

			if(Editor instanceof DefaultEditor)
				((DefaultEditor)Editor).getTextField().setValue(getValue());
			}
		}
	};


JComponent Editor=DpiSpinner.getEditor();

if(Editor instanceof JSpinner.DefaultEditor)
	SpinText=((JSpinner.DefaultEditor)Editor).getTextField();

DpiSlider=new JSlider(800, 8000, (int)(10*OrgDpi));
DpiSlider.setPreferredSize(new Dimension(554, 25));

btnOK=new JButton("OK");
btnOK.setPreferredSize(new Dimension(90, 28));
btnReset=new JButton("Standard");
btnReset.setPreferredSize(new Dimension(90, 28));
btnCancel=new JButton("Abbruch");
btnCancel.setPreferredSize(new Dimension(90, 28));

MainPanel=new JPanel();
MainPanel.setLayout(new GridBagLayout());
getContentPane().add(MainPanel);

MainPanel.add(lblDpi, 	new GridBagConstraints(0, 0, 3, 1, 0, 00, GridBagConstraints.CENTER,
	GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
MainPanel.add(DpiSpinner, new GridBagConstraints(0, 1, 3, 1, 0, 0, GridBagConstraints.CENTER,
	GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
MainPanel.add(DpiSlider, new GridBagConstraints(0, 2, 3, 1, 0, 0, GridBagConstraints.CENTER,
	GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
MainPanel.add(RulerPane, 	new GridBagConstraints(0, 3, 3, 1, 0, 0, GridBagConstraints.CENTER,
	GridBagConstraints.NONE, new Insets(0, 20, 15, 20), 0, 0));
MainPanel.add(lblNote, 	new GridBagConstraints(0, 4, 3, 1, 0, 0, GridBagConstraints.CENTER,
	GridBagConstraints.NONE, new Insets(0, 20, 0, 20), 0, 0));

MainPanel.add(btnOK, 		new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.EAST,
	GridBagConstraints.NONE, new Insets(15, 142, 16, 10), 0, 0));
MainPanel.add(btnReset, 		new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.CENTER,
	GridBagConstraints.NONE, new Insets(15, 10, 16, 10), 0, 0));
MainPanel.add(btnCancel, 	new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.WEST,
	GridBagConstraints.NONE, new Insets(15, 10, 16, 0), 0, 0));

DlgExt.CenterParent();

KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
	KeyDispatcher=new KeyEventDispatcher()
	{
	public boolean dispatchKeyEvent(KeyEvent e)
		{ return(OnKeyEvent(e)); }
	});
 
DpiSpinner.addChangeListener(
	new ChangeListener()
	{
	public void stateChanged(ChangeEvent e)
		{
		// A typed 96.55 sets the slider to 965, and the slider's listener sets the spinner back to
		// 96.5. Its own event then sets the same 965 again and fires nothing, which ends the loop.
		DpiSlider.setValue((int)(10*(Float)DpiSpinner.getValue()));
		RulerPane.repaint();
		}
	});

DpiSlider.addChangeListener(
	new ChangeListener()
	{
	public void stateChanged(ChangeEvent e)
		{ DpiSpinner.setValue(Integer.valueOf(DpiSlider.getValue()).floatValue()/10); }
	});

btnOK.addActionListener(
	new ActionListener()
	{
	public void actionPerformed(ActionEvent e) { OnOK(e); }
	});

btnReset.addActionListener(
	new ActionListener()
	{
	public void actionPerformed(ActionEvent e) { DpiSpinner.setValue((float)96); }
	});

btnCancel.addActionListener(
	new ActionListener()
	{
	public void actionPerformed(ActionEvent e) { OnCancel(e); }
	});

// A one-shot 16 ms timer selects the spinner text after the dialog has been shown, so the first
// keystroke replaces the value.
Timer Selector=new Timer(10+6, null);

Selector.setRepeats(false);
Selector.addActionListener(
	new ActionListener()
	{
	public void actionPerformed(ActionEvent e)
		{
		if(SpinText!=null) SpinText.selectAll();
		}
	});
Selector.start();
}

public void DrawSpacer(Graphics g)
{
Dimension Size=lblSpacer.getSize();
// Stops the tick lines short of the bottom to leave room for the number labels.
int Spike=Size.height-5*TextShift;

double Val=((Float)DpiSpinner.getValue()).floatValue();
// Gap in pixels between neighbouring marks, worked out from the current dpi.
double Pix=1/(100*CImgInfo.DpiToPixelSize(Val));
// Runs one gap past the right edge so a partly visible last mark and its label still get drawn.
int End=(int)(Size.width+Pix);
int Pos;
double Mark;
int idx;

g.setColor(new Color(212, 212, 212));
g.fillRect(0, 0, Size.width, Size.height);
g.setColor(Color.gray);
g.drawLine(0, 0, Size.width, 0);
g.drawLine(0, 0, 0, Spike);

g.setColor(Color.white);
g.drawLine(1, 1, Size.width, 1);
g.drawLine(1, 1, 1, Spike);

g.setColor(Color.black);
g.drawString("0", TextShift, Size.height-TextShift);

for(idx=1; (Mark=idx*Pix)<End; ++idx)
	{
	// Rounds to the nearest pixel, so a gap of 37.8 puts marks at 38, 76 and 113 and keeps
	// rounding errors from adding up.
	Pos=(int)(Mark+0.5);
	g.setColor(Color.gray);
	g.drawLine(Pos, 2, Pos, Spike);
	g.setColor(Color.white);
	g.drawLine(Pos+1, 2, Pos+1, Spike);

	g.setColor(Color.black);
	g.drawString(String.valueOf(idx), Pos+TextShift, Size.height-TextShift);
	}
}

public float GetDpiValue()
{ return((Float)DpiSpinner.getValue()); }

boolean OnKeyEvent(KeyEvent e)
{
// The dispatcher sees key events for the whole application, so it acts only while this dialog
// holds the focus.
if(getFocusOwner()!=null)
	{
	if(e.getID()==KeyEvent.KEY_PRESSED)
		{
		switch(e.getKeyCode())
			{
			case KeyEvent.VK_ENTER:
				if(btnOK.isEnabled() == false) break;

				// Enter can arrive before the spinner has committed the typed text, so the text is
				// parsed here with a comma treated as a decimal point.
				if(SpinText!=null && SpinText.isFocusOwner())
					{
					SpinnerNumberModel SpinModel=(SpinnerNumberModel)DpiSpinner.getModel();
					float Dpi=Float.parseFloat(SpinText.getText().replace(',', '.'));

					// Returning true consumes the key and leaves the dialog open when the typed
					// value is out of range.
					if(Dpi<(Float)SpinModel.getMinimum() || Dpi>(Float)SpinModel.getMaximum())
						return(true);

					DpiSpinner.setValue(Dpi);
					}

				Close(true);
				break;

			case KeyEvent.VK_ESCAPE:
				Close(false);
				break;
			}
		}

	// Only digits and commas reach the spinner field; every other typed character is consumed.
	if(e.getID()==KeyEvent.KEY_TYPED && SpinText!=null && SpinText.isFocusOwner()
		&& Character.isDigit(e.getKeyChar())==false && e.getKeyChar()!=',')
		return(true);
	}

// False lets the event go on to normal dispatch.
return(false);
}

void OnOK(ActionEvent e)
{
Close(true);
}

void OnCancel(ActionEvent e)
{ Close(false); }

private void Close(boolean ok)
{
// Only an OK close sets CloseStatus; cancel leaves it unchanged.
if(ok) DlgExt.CloseStatus=1;
dispose();
}

// Also reached by the window's close button, which disposes without Close().
public void dispose()
{
// Unregisters the global dispatcher so it stops getting key events once the dialog is gone.
KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(KeyDispatcher);
super.dispose();
}
}
