/*
 * Holds the property names for per-service OGC settings: WFS entries, WMS entries with service
 * metadata and contact details, and format and opacity entries. Each value equals its constant's
 * name. WmsPropsManager reads the service name through the literal "GeoService", the same string
 * as GeoService here, so the two must stay identical.
 */
package ValdeTo;

/*Konstanten mit Property Namen für OGC Abfragen
 * 
 */
public interface IOgcPropName {

	public static final String GeoService="GeoService";
	public static final String BoxProject="BoxProject";
	public static final String WfsUrl="WfsUrl";
	public static final String WfsCrs="WfsCrs";
	public static final String WfsFlipAxis="WfsFlipAxis";
	public static final String WfsVersion="WfsVersion";
	public static final String WmsUrl="WmsUrl";
	public static final String WmsCrs="WmsCrs";
	public static final String WmsFlipAxis="WmsFlipAxis";
	public static final String WmsVersion="WmsVersion";
	public static final String WmsAuthCred="WmsAuthCred";
	public static final String WmsName="WmsName";
	public static final String WmsTitle="WmsTitle";
	public static final String WmsAbstract="WmsAbstract";
	public static final String WmsContactPerson="WmsContactPerson";
	public static final String WmsContactTel="WmsContactTel";
	public static final String WmsContactMail="WmsContactMail";
	public static final String InfoFormats="InfoFormats";
	public static final String InfoFormat="InfoFormat";
	public static final String ImgFormats="ImgFormats";
	public static final String ImgFormat="ImgFormat";
	public static final String Opacity="Opacity";
}
