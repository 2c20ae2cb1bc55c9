package ValdeTo;

/**
 * Obtained through CUIScaler.GetInstanceDistArc, which creates a CDlgDistArc.
 */
public interface IDlgDistArc {

	/**Dialog anzeigen
	 */
	public void SetVisible(boolean Visible);
	
	/**Distanz vom Dialog abfragen
	 * @return Distanz 
	 */
	public double GetDist();
	
	/**Winkelmass vom Dialog abfragen
	 * @return Winkelmaß
	 */
	public double GetArc();
	
	/**Schliessereigniss aus Dialog 
	 */
	public int GetCloseStatus();
}
