/*
 * Event passed to map paint listeners; the constructor stores the caller's references as they are,
 * without copying them.
 */
package ValdeTo;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.util.EventObject;

/**
 * Karte wird gezeichnet: Grafikkontext und Geo->Fenster-Transformation.
 */
public class MapPaintEvent extends EventObject
{
	public Graphics g;
	public AffineTransform t;

	public MapPaintEvent(Object source, Graphics g, AffineTransform t)
	{
		super(source);
		// Listeners draw through this same Graphics object that the map is painting with.
		this.g = g;
		this.t = t;
	}
}
