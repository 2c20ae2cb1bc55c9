/*
 * Shared property-name keys; GeoPath equals the literal "GeoPath" used for connection lookups.
 */
package TalveLin;

public interface ILocaPropName
{
	public static String GeoPath = "GeoPath";
	public static String SvcName = "SvcName";
	public static String Opacity = "Opacity";
	public static String MaxRecords = "MaxRecordCount";
}
