/*
 * Database field whose toString prefixes numeric names with "#", giving for example "#ID".
 */
package TalveLin;

public class CdbField
{
	boolean isNum = true;
	int Size = -1;

	public String Name = "";
	public String Type = "";

	public String toString()
	{
		return isNum ? "#" + Name : Name;
	}
}
