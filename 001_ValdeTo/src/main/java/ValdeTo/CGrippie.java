package ValdeTo;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

/**
 * Zeichnet das Grippie und uebernimmt die Mausverfolgung um das betreffende
 * Fenster in der Groesse zu aendern. 
 */
public class CGrippie {

	protected Component TopComponent = null;	// Das HostElement fuer Grippie
	protected Window Frame = null;				// Das Fenster, das veraendert wird
	private ImageIcon ImgGrippie = null;		// Der Grippieimage
	private Dimension OfsSize;					// Fenstergroesse am Ausganspunkt
	private int OfsX, OfsY;						// Mausklick Punkt am Ausgangspunkt
	protected Cursor ResizeCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
	protected Cursor DefaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	/** Der Konstruktor muss mit Hostelement, Fenster und Grippiebild erfolgen.
	 * @param TopComponent	HostElement fuer Grippie.
	 * @param ImgGrippie	Grippiebild in Imageicon Form.
	 * @param Frame			Fenster, das veraendert werden soll.
	 */
	public CGrippie(Component TopComponent, Window Frame, ImageIcon ImgGrippie) {
		this.TopComponent = TopComponent;
		this.ImgGrippie = ImgGrippie;
		this.Frame = Frame;
	}

	/**
	 * Zeichnet das Imagegrippie in die rechte untere Ecke.
	 * @param g
	 */
	public void OnPaint(Graphics g) {
		if(TopComponent != null) {
			int Width = TopComponent.getWidth();
			int Height = TopComponent.getHeight();
			if((Width > 0) && (Height > 0))
				g.drawImage(ImgGrippie.getImage(),
						(Width - ImgGrippie.getIconWidth()),
						(Height - ImgGrippie.getIconHeight()), null);
		}
	}

	/**
	 * Wird aufgerufen beim Druecken der Maustaste. Der Eintritt in die Bearbeitungsphase
	 * wird veranlasst wenn das Grippie getroffen wurde.
	 * @param e
	 */
	public void OnMousePressed(MouseEvent e) {
		if(((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) &&
							(TopComponent != null)) {
			int Width = TopComponent.getWidth();
			int Height = TopComponent.getHeight();
			int PosX = e.getPoint().x;
			int PosY = e.getPoint().y;
			OfsSize = null;
			if((Width > 0) && (Height > 0) && (PosX >= (Width - ImgGrippie.getIconWidth())) && 
												(PosY >= (Height - ImgGrippie.getIconHeight()))) {
				OfsX = e.getXOnScreen();
				OfsY = e.getYOnScreen();
				OfsSize = Frame.getSize();
			}
		}
	}

	/**
	 * Aendert die Fenstergroesse bei gedrueckter Maustaste mit.
	 * @param e
	 */
	public void OnMouseDragged(MouseEvent e) {
		if(((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) &&
							(TopComponent != null) && (OfsSize != null)) {
			int Width = (int)(OfsSize.getWidth() - OfsX + e.getXOnScreen());
			int Height = (int)(OfsSize.getHeight() - OfsY + e.getYOnScreen());
			Frame.setSize(Width, Height);
		}
	}

	/**
	 * Wird aufgerufen bei jeder Mausbewegung. Hier wird dann geprueft ob der Grippie
	 * getroffen wird und dann ggf. der Cursor geaendert.
	 * @param e
	 */
	public void OnMouseMoved(MouseEvent e) {
		if(TopComponent != null) {
			int Width = TopComponent.getWidth();
			int Height = TopComponent.getHeight();
			int PosX = e.getPoint().x;
			int PosY = e.getPoint().y;
			if((Width > 0) && (Height > 0)) {
				if((PosX >= (Width - ImgGrippie.getIconWidth())) && 
								(PosY >= (Height - ImgGrippie.getIconHeight())))
					TopComponent.setCursor(ResizeCursor);
				else
					TopComponent.setCursor(DefaultCursor);
			}
		}
	}

}	// Ende Klasse CGrippie
