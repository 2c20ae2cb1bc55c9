package ValdeTo;

import java.awt.Window;
import javax.swing.JMenu;
import javax.swing.text.Document;

/**
 * Schnittstelle der Module; sie werden per Reflection mit einem IModuleContainer erzeugt.
 */
public interface IExternModule
{
	/** Kennung des Moduls */
	public String getModuleID();

	public void enableModule(boolean enable);

	/** Modulmenü; null = Modul wird nicht geladen */
	public JMenu getMenu();

	/** Einmal nach Abschluss der Initialisierung */
	public void onInitialUpdate();

	/** Infotext eines Objekts in das Dokument schreiben */
	public void getInfoText(Object[] ModulInfo, Document TextDoc) throws Exception;

	/** An das Modul delegierte Rechteckabfrage */
	public void selectRectangle(ModFeatureInfo FeatureInfo);

	/** Filter des Moduls für einen Dienst und seine Themen */
	public String getFilter(int EventType, String GeoService, String Layers, CRect BBox);

	/** Details eines Objekts zeigen; liefert ggf. das Detailfenster */
	public Window onShowDetails(Object[] ModulInfo);
}
