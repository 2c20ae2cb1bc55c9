package ValdeTo;

/**
 * Benutzerbezogene Einstellungen und Gruppen; Module casten den Container darauf.
 */
public interface ISecurity
{
	/** Liest eine Benutzereinstellung; Error nimmt ggf. die Fehlermeldung auf */
	public String ReadUserProperty(String Prefix, String Key, CStringBox Error);

	/** Speichert eine Benutzereinstellung; liefert die Fehlermeldung oder null */
	public String SaveUserProperty(String Prefix, String Key, String Property);

	public String getUsergroups();
}
