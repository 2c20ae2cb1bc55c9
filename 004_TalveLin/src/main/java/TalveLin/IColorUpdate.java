/*
 * Callback that receives an original color together with its replacement.
 */
package TalveLin;

import java.awt.Color;

public interface IColorUpdate
{
	public void UpdateColor(Color Org, Color New);
}
