/*
 * Tool button whose icon is widened with a drawn drop-down arrow, opening a popup menu when a
 * press lands right of the original icon. The constructor paints a passive icon and a hover icon
 * with a divider line, and the mouse listener swaps them and tracks whether the menu is open.
 * Callers install or replace the menu through ShowMenu and can call IsMenuClicked after a press to
 * tell an icon press from a menu press.
 */
package ValdeTo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

// Generic toolbutton class with a drop-menu appearing
// when clicking the button's area to the right of the
// icon.

public class CToolButtonMenu extends JButton implements MouseListener
{
	/**
	 * Press boundary: the icon width plus 4, so presses further right count as menu presses. It is
	 * 0 without an icon, so any press with x > 0 counts.
	 */
	protected int         IconW = 0 ; 
	protected Border      lowered ;
	protected Border      hovered ;
	protected ImageIcon   DefaultIcon = null ;
	protected ImageIcon   SelectedIcon = null ;
	protected JPopupMenu  PopMenu = null ;
	private boolean       MenuShowing = false ;
	private boolean       MenuClicked = false ;

	//==================================================================//

	public CToolButtonMenu(ImageIcon imgIcon, String tip)
	{
		int ButW = 16 ;
		int ButH = 16 ;
		if (imgIcon != null)
		{
			int px[] = new int[4] ;
			int py[] = new int[4] ;
			int Argb = BufferedImage.TYPE_INT_ARGB ;
			// For a 16x16 icon: iw = 28, ih = 16, IconW = 20, and the button is 36x24. The arrow
			// corners are (20,6), (27,6), (23,10), closing back at (20,6), and the divider lines
			// sit at x 17 and 18.
			int iw   = imgIcon.getIconWidth ( ) + 12;
			int ih   = imgIcon.getIconHeight( ) ;
			IconW    = imgIcon.getIconWidth ( ) + 4 ;
			ButW     = iw + 8 ;
			ButH     = ih + 8 ;
			try
			{
				px[0]    = iw-8 ;
				py[0]    = ih/2-2 ;
				px[1]    = iw-1 ;
				py[1]    = py[0] ;
				px[2]    = iw-5 ;
				py[2]    = py[0]+4 ;
				px[3]    = px[0] ;
				py[3]    = py[0] ;

				BufferedImage Passive = new BufferedImage(iw, ih, Argb) ;
				BufferedImage Active  = new BufferedImage(iw, ih, Argb) ;
				Graphics2D    g2      = Passive.createGraphics() ;
				g2.drawImage(imgIcon.getImage(),0,0,null) ;
				g2.setColor(Color.black) ;
				g2.fillPolygon(px,py,4) ;
				g2.dispose() ;

				g2 = Active.createGraphics() ;
				g2.drawImage(Passive,0,0,null) ;
				g2.setColor (Color.darkGray) ;
				// The divider pair is drawn only on the hover image, so the split between icon and
				// arrow shows up when the mouse enters.
				g2.drawLine (iw-11,ih,iw-11,0) ;
				g2.setColor (Color.white) ;
				g2.drawLine (iw-10,ih,iw-10,0) ;

				SelectedIcon = new ImageIcon(Active) ;
				DefaultIcon  = new ImageIcon(Passive) ;
				setIcon(DefaultIcon) ;
			}
			catch(Exception ex)
			{
				ex.printStackTrace() ;
			}
		}
		Dimension Size = new Dimension(ButW,ButH) ;
		setPreferredSize (new Dimension(Size)) ;
		setMinimumSize   (new Dimension(Size)) ;
		setMaximumSize   (new Dimension(Size)) ;
		setFocusPainted  (false) ;

		hovered = BorderFactory.createEtchedBorder(EtchedBorder.RAISED) ;
		lowered = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED) ;
		setBorder(lowered) ;
		setToolTipText(tip) ;
		addMouseListener(this) ;
	}

	//==================================================================//

	public void mousePressed(MouseEvent e)
	{
		MenuClicked = e.getX() > IconW ;
		if (MenuClicked && (PopMenu != null))
		{
			// A second menu press only flips the flag back without calling ShowMenu, so just every
			// other menu press opens the popup itself.
			MenuShowing = !MenuShowing ;
			if (MenuShowing) ShowMenu(true) ;
		}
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
		setIcon(SelectedIcon) ;
		// Resyncs with the popup, which may have closed without this button noticing, so the next
		// menu press opens it instead of only flipping the flag.
		if (PopMenu == null) MenuShowing = false ;
		else                 MenuShowing = PopMenu.isShowing() ;
	}

	//==================================================================//

	public void mouseExited(MouseEvent e)
	{
		setBorder(lowered) ;
		setIcon(DefaultIcon) ;
	}

	//==================================================================//

	public boolean IsMenuClicked()
	{
		return(MenuClicked) ;
	}

	//==================================================================//

	public void ShowMenu(boolean Visible)
	{
		if (PopMenu != null)
		{
			// Showing requires the button itself to be on screen, because the popup is placed
			// relative to it, just below at its preferred height. Otherwise, or when Visible is
			// false, the menu is hidden.
			if (Visible && isShowing())
			{
				PopMenu.show(this,0,getPreferredSize().height) ;
			}
			else
			{
				PopMenu.setVisible(false) ;
			}
		}
	}

	//==================================================================//

	public void ShowMenu(boolean Visible, JPopupMenu NewMenu)
	{
		// The old menu is hidden before it is swapped out. A null NewMenu removes the menu, so
		// later menu presses do nothing.
		if ((PopMenu != null) && PopMenu.isShowing()) PopMenu.setVisible(false) ;
		PopMenu = NewMenu ;
		ShowMenu(Visible) ;
	}

	//==================================================================//
}
