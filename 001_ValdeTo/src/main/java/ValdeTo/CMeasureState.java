package ValdeTo;

import ModBlend.CPointRef;

//Messzustand von Mausklicks
public class CMeasureState 
{
  //Shape-Typen
  public static final int ShapeIni =-1;
  /**
   * ShapeIni lies below the range 0 to 4. New states start as ShapeAll, not as ShapeIni.
   */
  public static final int ShapeAll =0;
  public static final int ShapeArea=1;
  public static final int ShapeLine=2;
  public static final int ShapePoint=3;
  public static final int ShapeText=4;

  protected int     ShapeType   =ShapeAll; //Typ
  
  protected boolean ShowVisible =true;     //Zeigt immer die Jeweils nicht sichtbaren
  protected boolean ShowDimens  =false;    //Zeigt immer die Dimensionen
  protected boolean ShowStrecke =true;     //Zeigt immer die Strecken Attribute
  protected boolean ShowFlaeche =true;     //Zeigt immer die Flächen Attribute

  protected boolean ShapeEdit       =false;//Editiermodus
  protected boolean SnapActive      =false;//ob mit gemessenen Geopunkten eingerastet wird
  protected boolean EdgeSnap        =false;//Ob ggf. an Kanten eingerastet wird

  protected CPointRef ShapeEditRef=null;   //Referenzpunkte für Punkttransformation
}
