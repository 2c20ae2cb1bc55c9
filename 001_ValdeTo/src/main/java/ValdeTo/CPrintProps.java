/*
 * Holds the settings of a print: position, paper size, orientation, scale choice, display flags
 * and a text, plus clones of the parts of an area the print region is shown on. Instances can be
 * copied and compared on their settings, and the scale code is turned into a denominator or a
 * "1:n" label.
 */
package ValdeTo;

import java.util.ArrayList;
import java.util.Iterator;

public class CPrintProps
{ // class
  // //////////////////////////////////////////////////////////////////
  // Members
  // //////////////////////////////////////////////////////////////////

  public double PrnPosX     = 0.0D;  // m
  public double PrnPosY     = 0.0D;  // m
  /**
   * DIN A paper size number.
   */
  public int SizeDinA       = 4;     // A1 - A4
  public int VarScale       = 100;
  public int Orientation    = 1;     // 0=hoch, 1=quer
  /**
   * Scale code: 1 to 6 select fixed scales from 1:1000 to 1:100000, 7 selects VarScale, and any
   * other value means no scale.
   */
  public int PrintScale     = 0;     // Skalierung des Drucks 1:xx
  public boolean Tiled      = true;
  public boolean PinText    = true;
  public boolean Legend     = true;
  public String PrnText     = "";

  // Kopien der Parts des Areals, auf dem der Druckbereich anzuzeigen ist
  public ArrayList AreaParts     = null;

	// //////////////////////////////////////////////////////////////////
  // Construction / Destruction
	// //////////////////////////////////////////////////////////////////
  
	public CPrintProps()
	{ // CPrintProps
	  
	} // CPrintProps

  /**
   * Copies only the settings; AreaParts is left null.
   */
  public CPrintProps(CPrintProps Source)
  { // CPrintProps
    SetContent(Source);
  } // CPrintProps

  /**
   * Position and AreaParts are not compared, so two prints at different places count as equal.
   * PrnText must be non-null on both objects, since compareTo is called on it.
   */
  public boolean Equals(CPrintProps Source)
  { // Equals
    boolean Result = true;
    if (Source.SizeDinA != SizeDinA)
      Result = false;
    if (Source.Orientation != Orientation)
      Result = false;
    if (Source.PrintScale != PrintScale)
      Result = false;
    if (Source.VarScale != VarScale)
      Result = false;
    if (Source.Tiled != Tiled)
      Result = false;
    if (Source.PinText != PinText)
      Result = false;
    if (Source.Legend != Legend)
      Result = false;
    if (Source.PrnText.compareTo(PrnText) != 0)
      Result = false;
    return Result;
  } // Equals

  /**
   * AreaParts is not touched, so the target keeps its own list of parts.
   */
  public void SetContent(CPrintProps Source)
  { // SetContent
    PrnPosX = Source.PrnPosX;
    PrnPosY = Source.PrnPosY;
    SizeDinA = Source.SizeDinA;
    Orientation = Source.Orientation;
    PrintScale = Source.PrintScale;
    VarScale = Source.VarScale;
    Tiled = Source.Tiled;
    PinText = Source.PinText;
    Legend = Source.Legend;
    PrnText = Source.PrnText;
  } // SetContent

  public CPrintProps GetCopy()
  { // GetCopy
    CPrintProps Copy = new CPrintProps();
    Copy.SetContent(this);
    return Copy;
  } // GetCopy

  /**
   * Code 7 with VarScale 2500 gives "1:2500"; an unknown code gives the empty string.
   */
  public String GetScaleStr()
  { // GetScaleStr
    String ScaleStr = null;
    
    switch (PrintScale)
    { // switch
      case 1: ScaleStr = "1:1000"; break;
      case 2: ScaleStr = "1:5000"; break;
      case 3: ScaleStr = "1:10000"; break;
      case 4: ScaleStr = "1:25000"; break;
      case 5: ScaleStr = "1:50000"; break;
      case 6: ScaleStr = "1:100000"; break;
      case 7: ScaleStr = "1:" + String.valueOf(VarScale); break;
    } // switch
    if (ScaleStr == null)
      return "";
    return ScaleStr;
  } // GetScaleStr

  /**
   * Returns the scale denominator, e.g. 25000 for code 4, or 0 for an unknown code.
   */
  public double GetScale()
  { // GetScale
    double Scale = 0.0D;
    
    switch (PrintScale)
    { // switch
      case 1: Scale = 1000.0D; break;
      case 2: Scale = 5000.0D; break;
      case 3: Scale = 10000.0D; break;
      case 4: Scale = 25000.0D; break;
      case 5: Scale = 50000.0D; break;
      case 6: Scale = 100000.0D; break;
      case 7: Scale = (double)VarScale; break;
    } // switch
    return Scale;
  } // GetScale

  public void ResetAreaParts()
  { // ResetAreaParts
    if (AreaParts != null)
    { // parts
      AreaParts.clear(); // Gibt die Parts damit frei
      // After clearing, the field is set to null, so callers must check it before use.
      AreaParts = null;
    } // parts
  } // ResetAreaParts

  /**
   * A null area leaves any earlier list in place. A part whose clone fails is logged and skipped,
   * so the list can hold fewer parts than the area.
   */
  public void SetAreaParts(CArea Area)
  { // SetAreaParts
    if (Area != null)
    { // area 
      AreaParts = new ArrayList();
      Iterator Parts = Area.PartList.iterator();
      while (Parts.hasNext())
      { // parts
        try
        { // try
          Object Part = Parts.next();
          AreaParts.add(Area.GetPartClone(Part));
        } // try
        catch(Throwable ex)
        { // catch
          ex.printStackTrace();
        } // catch
      } // parts
    } // area
  } // SetAreaParts
  
} // class
