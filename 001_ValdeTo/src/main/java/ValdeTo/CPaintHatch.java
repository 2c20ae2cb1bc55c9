/*
 * Extends the base brush with a hatch pattern: Way, Gap and HatchWidth pick the line direction,
 * spacing and thickness, and MakeHatch draws the lines in the fill colour onto a square tile used
 * as FillPaint. Both constructors and FromProps rebuild the pattern, so FillPaint reflects the
 * current values only after one of them runs.
 */
package ValdeTo;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 Defines a hatch brush
 */

public class CPaintHatch extends CPaintBrush {
/**
 Default Way
 */
    public int Way= 3;
/**
 Default Gap
 */
    public int Gap=8;
/**
 Default HatchWidth
 */
    public int HatchWidth=1;


/**
 Constant for class
 */
    public static final String HatchBrush="Hatch";
/**
 Constant for properties
 */
    public static final String PropHatchWidth="HatchWidth";
/**
 Constant for properties
 */
    public static final String PropWay="Way";
/**
 Constant for properties
 */
    public static final String PropGap="Gap";


/**
 Constructor
 */
    public CPaintHatch(){
        BrushClass= HatchBrush;
        FillPaint=MakeHatch();
    }

/**
 Constructor
 @param Props Set up from properties
 */
    public CPaintHatch(Properties Props) {
        // The implicit super() has already set the base defaults here; FromProps then applies the
        // properties and builds the hatch.
        BrushClass= HatchBrush;
        FromProps(Props);
    }

/**
 Set up from properties
 @param Props Properties
 */
    public void FromProps(Properties Props){
        super.FromProps(Props);
        try{
            String Prop;
            Integer Value=null;
            if ((Prop=Props.getProperty(PropWay))!=null){
                // parseInt never yields null, so a parseable value always replaces the default and
                // an unparseable one is ignored.
                try{ if ((Value=Integer.parseInt(Prop))!=null) Way=Value; } catch (Exception e){}
            }
            Value=null;
            if ((Prop=Props.getProperty(PropGap))!=null){
                try{ if ((Value=Integer.parseInt(Prop))!=null) Gap=Value; } catch (Exception e){}
            }
            Value=null;
            if ((Prop=Props.getProperty(PropHatchWidth))!=null){
                try{ if ((Value=Integer.parseInt(Prop))!=null) HatchWidth=Value; } catch (Exception e){}
            }
        }catch(Throwable ex){
            ex.printStackTrace();
        }
        // Rebuilt last so the tile uses the colour and hatch values just read.
        FillPaint=MakeHatch();
    }

/**
 Covert all relevant properties to property list
 @return Properties
 */
    public Properties ToProps(){
        Properties Props=super.ToProps();
        Props.setProperty(PropWay,String.valueOf(Way));
        Props.setProperty(PropGap,String.valueOf(Gap));
        Props.setProperty(PropHatchWidth,String.valueOf(HatchWidth));
        return(Props);
    }

/**
 Generate the hatch graphic
 @return TexturePaint
 */
    public TexturePaint MakeHatch(){
        try{
            // Way modulo 4 chooses the pattern; a negative Way gives a negative remainder that
            // matches no case, leaving the tile transparent.
            int Cases=Way%4;
            int TileWidth;
            int LineDir;

            // The tile is four gaps wide, 32 pixels for the default Gap of 8, so lines repeat
            // evenly across tiles; a Gap of zero or less makes the image constructor throw, and
            // null is returned.
            TileWidth=Gap<<2;

            // Odd cases offset the line end by a full tile: with Gap 8, case 0 draws horizontal
            // lines every 8 pixels, case 1 diagonals from (0,y) to (32,y+32), case 2 vertical
            // lines and case 3 the opposite diagonal.
            LineDir=(Cases%2)*TileWidth;

            BufferedImage Tile=new BufferedImage(TileWidth, TileWidth,BufferedImage.TYPE_INT_ARGB); {
                Graphics2D g=Tile.createGraphics(); {
                    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g.setStroke(new BasicStroke(HatchWidth));
                    g.setColor(FillColor);

                    switch(Cases){
                        case 0: case 1: {
                            // Starting one tile before the edge lets the slanted lines also reach
                            // the tile's corner.
                            for(int y=-TileWidth;y<=TileWidth;y+=Gap) g.drawLine(0,y,TileWidth,LineDir+y);
                        }; break;
                        case 2: case 3: {
                            for (int x=-TileWidth;x<=TileWidth;x+=Gap) g.drawLine(x+LineDir,0,x,TileWidth);
                        }; break;
                    }

                    g.dispose();
                } //g
            } //Tile

            return(new TexturePaint(Tile,new Rectangle2D.Double(0.0,0.0,TileWidth, TileWidth)));
        }catch (Throwable ex){
            ex.printStackTrace();
        }
        return(null);
    }
}
