/*
 * Disabled button that paints a green, yellow or blinking red status light centered on itself.
 * SetState records the state and starts or stops a single-shot timer. While red, each tick flips
 * the blink phase, picks the next delay, repaints and restarts the timer, and paint draws the
 * image for the current state and phase.
 */
package ValdeTo;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.Timer;

class CTraffic extends JButton
{
	public final static int   STATE_GREEN  = 0 ;
	public final static int   STATE_YELLOW = 1 ;
	public final static int   STATE_RED    = 2 ;

	private Timer             BlinkTimer = null ;
	/**
	 * Blink phase lengths in milliseconds: the bright red image stays 800 ms, the dim one 400 ms.
	 */
	private final int         BlinkOn  = 800 ;
	private final int         BlinkOff = 400 ;
	private boolean           Blink    = false ;
	/**
	 * Starts as green, so an initial SetState(STATE_GREEN) changes nothing and does not repaint.
	 */
	private int               State    = STATE_GREEN ;
	private int               IconW    = 14 ;
	private int               IconH    = 14 ;
	private Image             State_Green  = null ;
	private Image             State_Yellow = null ;
	private Image             State_Redlow = null ;
	private Image             State_Red    = null ;

	//===============================================================================//

	public CTraffic(CUIScaler Scaler)
	{
		try
		{
			// Images are loaded from resources beside CMainFrame and scaled by the given scaler.
			// The first image also fixes the icon size used for centering.
			ImageIcon Icon = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_tls_green.gif"   ))) ;
			State_Green = Icon.getImage() ;
			IconW = Icon.getIconWidth() ;
			IconH = Icon.getIconHeight() ;
			Icon = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_tls_yellow.gif"  ))) ;
			State_Yellow = Icon.getImage() ;
			Icon = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_tls_redlow.gif"  ))) ;
			State_Redlow = Icon.getImage() ;
			Icon = Scaler.GetScaledIcon(new ImageIcon(CMainFrame.class.getResource("res_tls_red.gif"     ))) ;
			State_Red    = Icon.getImage() ;
			// Disabled so the button does not react to clicks and serves only as a display.
			setEnabled(false) ;
			
			BlinkTimer = new Timer(BlinkOff,null) ;
			BlinkTimer.setRepeats(false) ;
			BlinkTimer.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					ActionBlinkTimer(e) ;
				}
			}) ;
		}
		catch(Exception ex)
		{
			ex.printStackTrace() ;
		}
	}

	//===============================================================================//

	protected void ActionBlinkTimer(ActionEvent e)
	{
		// Trace after SetState(STATE_RED): 400 ms later Blink becomes true, bright red is painted
		// and the next delay is 800 ms. Then Blink turns false, dim red shows, and the delay goes
		// back to 400 ms.
		Blink = !Blink ;
		if (Blink) BlinkTimer.setInitialDelay(BlinkOn ) ;
		else       BlinkTimer.setInitialDelay(BlinkOff) ;
		repaint() ;
		// Restarting only while red ends the cycle as soon as another state is set.
		if (State == STATE_RED) BlinkTimer.restart() ;
	}

	//===============================================================================//

	public void SetState(int TrafficState)
	{
		boolean refresh = false ;
		switch(TrafficState)
		{
			case STATE_GREEN:
				if (State != STATE_GREEN)
				{
					State = STATE_GREEN ;
					BlinkTimer.stop() ;
					refresh = true ;
				}
				break ;
			case STATE_YELLOW:
				if (State != STATE_YELLOW)
				{
					State = STATE_YELLOW ;
					BlinkTimer.stop() ;
					refresh = true ;
				}
				break ;
			case STATE_RED:
				if (State != STATE_RED)
				{
					State = STATE_RED ;
					Blink = false ;
					// Every entry into red begins in the dim phase for 400 ms.
					BlinkTimer.setInitialDelay(BlinkOff) ;
					BlinkTimer.restart() ;
					refresh = true ;
				}
				break ;
			default:
				System.err.println("CTraffic.SetState: Invalid State (" + TrafficState + ").") ;
				break ;
		}
		if (refresh) repaint() ;
	}

	//===============================================================================//

	public void paint(Graphics g)
	{
		super.paint(g) ;
		try
		{
			Dimension Size     = getSize() ;
			// Halving the spare space centers the icon: a 24-px-wide button with a 14-px icon
			// gives Ofs_X = 5.
			int       Ofs_X    = (Size.width  - IconW) >> 1 ;
			int       Ofs_Y    = (Size.height - IconH) >> 1 ;

			switch(State)
			{
				case STATE_GREEN:
					g.drawImage(State_Green,Ofs_X,Ofs_Y,this) ;
					break ;
				case STATE_YELLOW:
					g.drawImage(State_Yellow,Ofs_X,Ofs_Y,this) ;
					break ;
				case STATE_RED:
					if (Blink) g.drawImage(State_Red   ,Ofs_X,Ofs_Y,this) ;
					else       g.drawImage(State_Redlow,Ofs_X,Ofs_Y,this) ;
					break ;
				default:
					break ;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace() ;
		}
	}

	//===============================================================================//
}
