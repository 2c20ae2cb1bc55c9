package ValdeTo;

import java.io.Serializable;

/**
 * Antwort des Misc-Dienstes. Error ist null bei Erfolg, sonst verschluesselter Text (Hex);
 * Result ist z.B. ein String[] verschluesselter Werte oder ein Boolean.
 */
public class CMiscResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String Error;
	public Object Result;
}
