/*
 * Fixed-size icon push button whose etched border flips from lowered to raised while the mouse is
 * over it, driven by its own mouse listener.
 */
package ValdeTo;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class CToolButton extends JButton implements MouseListener
{
	/**
	 * Default 24x24 size, replaced by the icon size plus 8 pixels when an icon is given.
	 */
	protected int ButW = 24 ; 
	protected int ButH = 24 ; 
	protected Border lowered ;
	protected Border hovered ;

	//==================================================================//

	public CToolButton(ImageIcon imgIcon, String tip)
	{
		super(imgIcon) ;
		if (imgIcon != null)
		{
			ButW = imgIcon.getIconWidth ()+8 ;
			ButH = imgIcon.getIconHeight()+8 ;
		}
		Dimension Size = new Dimension(ButW,ButH) ;
		setPreferredSize (new Dimension(Size)) ;
		setMinimumSize   (new Dimension(Size)) ;
		// The same value for preferred, minimum and maximum size pins the button so layouts cannot
		// resize it.
		setMaximumSize   (new Dimension(Size)) ;
		setFocusPainted  (false                       ) ;

		hovered = BorderFactory.createEtchedBorder  (EtchedBorder.RAISED) ;
		lowered = BorderFactory.createEtchedBorder  (EtchedBorder.LOWERED) ;
		setBorder(lowered) ;

		setToolTipText(tip) ;
		addMouseListener(this) ;
	}

	//==================================================================//

	public void mousePressed(MouseEvent e)
	{
	}

	//==================================================================//

	public void mouseReleased(MouseEvent e)
	{
	}

	//==================================================================//

	public void mouseClicked(MouseEvent e)
	{
	}

	//==================================================================//

	public void mouseEntered(MouseEvent e)
	{
		setBorder(hovered) ;
	}

	//==================================================================//

	public void mouseExited(MouseEvent e)
	{
		// Leaving always restores the resting lowered border, since a push button has no selected
		// state to consider.
		setBorder(lowered) ;
	}

	//==================================================================//
}
