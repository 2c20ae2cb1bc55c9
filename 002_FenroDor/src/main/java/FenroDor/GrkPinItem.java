/*
 * Pairs a pin with its HTML text for reapplying display toggles.
 */
package FenroDor;

import ValdeTo.CPinInfo;

public class GrkPinItem
{
public String  Text      = null;
public CPinInfo Pin      = null;

}
