package ValdeTo;

import java.io.Serializable;

/**
 * Dieses Objekt wird zum Uebertragen der Parameter von Geodiensten verwendet
 * und muss deshalb serialisierbar sein.
 */
public class CGeoCall implements Serializable {

	public String SourceID = null;
	public String GeoCmd = null;
	public String GeoXml;
	public boolean Diag;
	public byte[] Cipher, CipCmd;

	/** Uebernimmt die uebergebenen Parameter in gekapselter Form.
	 * @param geoparm	Verschluesselte Parameter fuer Dienst in Byte.
	 * @param geopost	Text fuer GeoXml.
	 * @param ident		Verschluesselte Kennung in Byte.
	 * @param diag		Wert fuer Diag.
	 */
	public CGeoCall(byte[] geoparm, String geopost, byte[] ident, boolean diag) {
		CipCmd = geoparm;
		GeoXml = geopost;
		Cipher = ident;
		Diag = diag;
	}

}	// Ende Klasse CGeoCall
