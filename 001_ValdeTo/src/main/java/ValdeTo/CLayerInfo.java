/*
 * Holds the naming, service and display settings of one map layer as public fields with defaults,
 * serializable so the object can be passed on whole; SetInfo fills them in one call, and toString
 * yields Text.
 */
package ValdeTo;

import java.io.Serializable;

/**
 *  Information eines Layers.
 */
public class CLayerInfo implements Serializable
{
  public CLayerInfo()
  {
  }

  public int Type = 0;
  public int Priority = 0;
  public double ScaleMin = 0;
  /**
   * With ScaleMin 0, the default scale range runs from 0 up to the largest int value, 2147483647;
   * AutoMin and AutoMax start the same way.
   */
  public double ScaleMax = Integer.MAX_VALUE;
  public double AutoMin = 0;
  public double AutoMax = Integer.MAX_VALUE;
  public boolean Expandable = true;
  public boolean Filterbase = false;
  public boolean Editable = false;
  public boolean Dynamic = false;
  public boolean Sealed = false;
  public boolean Selected = false;
  public String Guid = "";        // Global Unique Identifier
  public String Name = "";
  public String Text = "";
  public String TypeName = "";
  public String ArcID = "";
  /**
   * Unlike the other strings, Filter starts as null, and SetInfo cannot set it back to null once
   * it holds a value.
   */
  public String Filter = null;
  public String MapService = "";   
  public String QueryService = "";
  public String SearchIdent = "";
  public String SearchName = "";
  public String FeatureQuery = "";
  public String Abstract = "";
  public Object Alias = null;

  public String toString() { return Text; }

  /**
   * Null identification strings, a Type or Priority of 0 or less, and scale bounds of 0 or less
   * all keep the current value, so passing ScaleMax 0 leaves 2147483647 in place.
   */
  public void SetInfo(String Guid, String Name, String Text, 
                      String TypeName, String ArcID, String Filter,
                      String MapSvc, String QuerySvc, Object Alias,
                      String SearchIdent, String SearchName, 
                      String Abstract, int Type, int Priority, 
                      boolean Expandable, boolean Filterbase, 
                      boolean Editable, boolean Dynamic, 
                      boolean Sealed, boolean Selected,
                      double ScaleMin, double ScaleMax,
                      double AutoMin, double AutoMax)
  {
    if(Guid != null) this.Guid = Guid;
    if(Name != null) this.Name = Name;
    if(Text != null) this.Text = Text;
    if(TypeName != null) this.TypeName = TypeName;
    if(ArcID != null) this.ArcID = ArcID;
    if(Filter != null) this.Filter = Filter;
    this.Alias = Alias;
    // These strings and Alias are copied as given, so a null here replaces an earlier value.
    this.MapService = MapSvc;    // Muss nicht beim NULL-Wert ersetzt werden
    this.QueryService = QuerySvc;
    this.SearchIdent = SearchIdent;;
    this.SearchName = SearchName;;
    this.Abstract = Abstract;
    if(Type > 0) this.Type = Type;
    if(Priority > 0) this.Priority = Priority;
    this.Expandable = Expandable;
    this.Filterbase = Filterbase;
    this.Editable = Editable;
    this.Dynamic = Dynamic;
    this.Selected = Selected;
    this.Sealed = Sealed;
    if(ScaleMin > 0) this.ScaleMin = ScaleMin;
    if(ScaleMax > 0) this.ScaleMax = ScaleMax;
    if(AutoMin > 0) this.AutoMin = AutoMin;
    if(AutoMax > 0) this.AutoMax = AutoMax;
  }

}
