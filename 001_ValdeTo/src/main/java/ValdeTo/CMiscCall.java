package ValdeTo;

import java.io.Serializable;

/**
 * Aufruf des Misc-Dienstes (Anmeldung, Rechte, Passwortwechsel, Benutzereinstellungen).
 * Wird serialisiert an den Webservice gesendet; Client und Server nutzen dieselbe Klasse.
 */
public class CMiscCall implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String MiscCmd;
	public Object[] MiscObj;
	public byte[] Cipher;
	public boolean Diag;

	/** Uebernimmt die Parameter.
	 * @param misccmd	Kommando, z.B. "CheckGroups" oder "".
	 * @param miscobj	Zusaetzliche Objekte (Schluessel, Schluessel/Wert-Paare) oder null.
	 * @param ident		Verschluesselte Kennung in Byte.
	 * @param diag		Wert fuer Diag.
	 */
	public CMiscCall(String misccmd, Object[] miscobj, byte[] ident, boolean diag)
	{
		MiscCmd = misccmd;
		MiscObj = miscobj;
		Cipher = ident;
		Diag = diag;
	}
}
