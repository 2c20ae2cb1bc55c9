/*
 * Holds the string keys for base information lookups; each constant's value is the same as its own
 * name.
 */
package ValdeTo;

public interface IBaseInfoKeys
{
// Basisinfo-Serverkeys
	public static final String GeoEPSG="GeoEPSG";
	public static final String GeoLand="GeoLand";
	public static final String GeoStand="GeoStand";
	public static final String FlstEPSG="FlstEPSG";
	public static final String FlstLand="FlstLand";
	public static final String FlstStand="FlstStand";
	public static final String FlurStand="FlurStand";
}
