/*
 * Fixed-size icon toggle button whose border shows selection and hover. Its own item listener and
 * mouse listener switch between three borders; the hover border stays until the mouse leaves or
 * the selection changes.
 */
package ValdeTo;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class CToggleButton extends JToggleButton implements ItemListener, MouseListener
{
	/**
	 * Fallback 26x26 size used when no icon is given; otherwise the size is the icon size plus 8
	 * pixels.
	 */
	protected int ButW = 26 ; 
	protected int ButH = 26 ; 
	/**
	 * Border for the unselected state, which holds a lowered etched border. A selected button gets
	 * the lowered bevel, and hovering gets the raised etched one.
	 */
	protected Border raised ;
	protected Border lowered ;
	protected Border hovered ;

	//==================================================================//

	public CToggleButton(boolean selected, ImageIcon imgIcon, String tip)
	{
		super(imgIcon,selected) ;
		if (imgIcon != null)
		{
			ButW = imgIcon.getIconWidth ()+8 ;
			ButH = imgIcon.getIconHeight()+8 ;
		}
		Dimension Size = new Dimension(ButW,ButH) ;
		setPreferredSize (new Dimension(Size)) ;
		setMinimumSize   (new Dimension(Size)) ;
		// Equal preferred, minimum and maximum sizes keep layout managers from stretching the
		// button.
		setMaximumSize   (new Dimension(Size)) ;
		setFocusPainted  (false                       ) ;
		raised  = BorderFactory.createEtchedBorder  (EtchedBorder.LOWERED) ;
		lowered = BorderFactory.createBevelBorder   (BevelBorder.LOWERED) ;
		hovered = BorderFactory.createEtchedBorder  (EtchedBorder.RAISED) ;

		setBorder(selected ? lowered : raised) ;
		setToolTipText(tip) ;
		addItemListener(this) ;
		addMouseListener(this) ;
	}

	//==================================================================//

	public void itemStateChanged(ItemEvent e)
	{
		// Runs on every selection change, including a click while the mouse is over the button, so
		// the hover border is replaced at once.
		setBorder(isSelected() ? lowered : raised) ;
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
		setBorder(isSelected() ? lowered : raised) ;
	}

	//==================================================================//
}
