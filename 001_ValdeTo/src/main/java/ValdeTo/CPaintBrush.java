package ValdeTo;

import java.awt.Color;
import java.awt.Paint;
import java.util.Properties;

/**
 Defines a brush
 */

public class CPaintBrush {
/**
 Default FillColor
 */
    public Color FillColor=Color.gray;
/**
 Default BorderColor
 */
    public Color BorderColor=Color.darkGray;
/**
 Default FillPaint
 */
    public Paint FillPaint=null;
/**
 Default ClassName
 */
    public String BrushClass=BaseBrush;

/**
 Default StrokeWidth
 */
    public float StrokeWidth=1.0f;


/**
 Constant for class
 */
    public static final String BaseBrush="Base";
/**
 Constant for properties
 */
    public static final String PropStrokeWidth="Stroke";
/**
 Constant for properties
 */
    public static final String PropBorderColor="Border";
/**
 Constant for properties
 */
    public static final String PropFillColor="Fill";

/**
 Constructor
 */
    public CPaintBrush() {}

/**
 Constructor
 @param Props Set up from properties
 */
    public CPaintBrush(Properties Props) { FromProps(Props); }

/**
 Set up from properties
 @param Props Properties to set up with
 */
    public void FromProps(Properties Props){
        try{
            String Prop=Props.getProperty(PropStrokeWidth);
            if (Prop!=null){
                float Width=0.0f;
                try{ Width=Float.parseFloat(Prop); }catch(Throwable e){}
                // A non-numeric or non-positive width, such as "abc", "0" or "-2", leaves
                // StrokeWidth unchanged.
                if (Width>0.0f) StrokeWidth=Width;
            }
            if ((Prop=Props.getProperty(PropBorderColor))!=null){
                // ColorFromString returns null for malformed text, so the current colour is kept.
                // The same applies to the fill colour below.
                Color PropColor=CPaintDef.ColorFromString(Prop);
                if (PropColor!=null) BorderColor=PropColor;
            }
            if ((Prop=Props.getProperty(PropFillColor))!=null){
                Color PropColor=CPaintDef.ColorFromString(Prop);
                if (PropColor!=null) FillColor=PropColor;
            }
        }catch(Throwable ex){
            ex.printStackTrace();
        }
    }

/**
 Covert all relevant properties to property list
 @return Properties
 */
    public Properties ToProps(){
        Properties Props=new Properties();
        // The stroke width is always written, but colours only when non-null. FillPaint and
        // BrushClass are not part of the properties.
        Props.setProperty(CPaintBrush.PropStrokeWidth,String.valueOf(StrokeWidth));
        if (BorderColor!=null) Props.setProperty(CPaintBrush.PropBorderColor,CPaintDef.ColorToString(BorderColor));
        if (FillColor!=null) Props.setProperty(CPaintBrush.PropFillColor,CPaintDef.ColorToString(FillColor));
        return(Props);
    }

}
