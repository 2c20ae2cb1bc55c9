/*
 * Shows a one-off tooltip popup at an offset from a component's screen position. It hides after
 * LifeTime milliseconds or on the first mouse move over the component, whichever comes first.
 */
package ValdeTo;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

public class CToolTip
{
	Popup TipWnd = null ;
	Timer CloseTimer = null ;


	public CToolTip(JComponent Component, String TipText, int LifeTime, int PosX, int PosY)
	{
		JToolTip Tip = null ;
		Tip = Component.createToolTip() ;
		Tip.setTipText(TipText) ;

		// The component must be on screen, since getLocationOnScreen throws otherwise. The popup
		// appears 20 pixels above the requested offset.
		Point Org = Component.getLocationOnScreen() ;
		TipWnd = PopupFactory.getSharedInstance().getPopup(Component,Tip,Org.x+PosX,Org.y+PosY-20) ;
		CloseTimer = new Timer (LifeTime,null) ;
		CloseTimer.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				CloseTip() ;
			}
		}) ;
		Component.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				CloseTip() ;
			}
		}) ;
		// Single-shot timer, so the tip is hidden once and the timer does not retrigger.
		CloseTimer.setRepeats(false) ;
		CloseTimer.start() ;
		TipWnd.show() ;
	}

	//============================================================================//

	public void CloseTip()
	{
		CloseTimer.stop() ;
		if (TipWnd != null) TipWnd.hide() ;
	}

	//============================================================================//
}
