package ValdeTo;

import java.awt.Component;
import java.awt.Image;

/**
 * Kartennadel: Symbol mit Tooltip- und Sprechblasentext an einer Geoposition.
 */
public class CPinInfo
{
	public IExternModule Module;		// Besitzer der Nadel
	public Image PinImg;
	public int ImgW, ImgH;				// Symbolgröße
	public int TipOfsX, TipOfsY;		// Pixelversatz der Nadelspitze im Symbol
	public int ImgPosX = 0, ImgPosY = 0;	// zuletzt gezeichnete Symbolposition
	public double GeoPosX, GeoPosY;
	public String PinTipText;
	public String PinBubbleText;
	public boolean Visible = true;

	public CPinInfo(Component Map, IExternModule Module, Image PinImg, int TipOfsX, int TipOfsY,
		double GeoPosX, double GeoPosY, String PinTipText, String PinBubbleText)
	{
		this.Module = Module;
		this.PinImg = PinImg;
		this.TipOfsX = TipOfsX;
		this.TipOfsY = TipOfsY;
		this.GeoPosX = GeoPosX;
		this.GeoPosY = GeoPosY;
		this.PinTipText = PinTipText;
		this.PinBubbleText = PinBubbleText;
		if (PinImg != null)
		{
			ImgW = PinImg.getWidth(Map);
			ImgH = PinImg.getHeight(Map);
		}
	}
}
