package ValdeTo;

import java.awt.Window;
import javax.swing.JMenu;
import javax.swing.text.Document;

/**
 * Schnittstelle der Module; sie werden per Reflection mit einem IModuleContainer erzeugt.
 * Die Aufrufe nach getMenu tun ohne eigene Fassung nichts (kein Filter, keine Details).
 */
public interface IExternModule
{
	/** Kennung des Moduls */
	public String getModuleID();

	public default void enableModule(boolean enable) { }

	/** Modulmenü; null = Modul wird nicht geladen */
	public JMenu getMenu();

	/** Einmal nach Abschluss der Initialisierung */
	public default void onInitialUpdate() { }

	/** Infotext eines Objekts in das Dokument schreiben */
	public default void getInfoText(Object[] ModulInfo, Document TextDoc) throws Exception { }

	/** An das Modul delegierte Rechteckabfrage */
	public default void selectRectangle(ModFeatureInfo FeatureInfo) { }

	/** Filter des Moduls für einen Dienst und seine Themen */
	public default String getFilter(int EventType, String GeoService, String Layers, CRect BBox) { return ""; }

	/** Details eines Objekts zeigen; liefert ggf. das Detailfenster */
	public default Window onShowDetails(Object[] ModulInfo) { return null; }
}
