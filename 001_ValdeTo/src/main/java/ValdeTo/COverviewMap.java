/*
 * Holds one named overview image together with its geographic reference point and unit, loaded by
 * CreateMap from a file path under the main extension's context.
 */
package ValdeTo;

import java.awt.Image;

public class COverviewMap {
    CMainFrame MainFrame=null;
    private String Name=null;
    private String Url=null;
    private double GeoX=Double.NaN;
    private double GeoY=Double.NaN;
    private double Unit=Double.NaN;
    private Image Map=null;

    public COverviewMap(CMainFrame MainFrame,String Name)
    { this.MainFrame=MainFrame; this.Name=Name; }

    public String GetName()
    { return(Name); }

    public Image GetMap()
    { return(Map); }

    public double GetGeoX()
    { return(GeoX); }

    public double GetGeoY()
    { return(GeoY); }

    public double GetUnit()
    { return(Unit); }

    /**
     * Parses the three numbers, then fetches the image up to 20 times with 256 ms pauses, about 5
     * seconds of waiting in all, accepting the first read whose width and height are both
     * positive; any exception, such as an unparseable number, yields false.
     */
    public boolean CreateMap(String File,String GeoX,String GeoY,String Unit){
        try{
            this.GeoX=Double.parseDouble(GeoX);
            this.GeoY=Double.parseDouble(GeoY);
            this.Unit=Double.parseDouble(Unit);
            String Url=MainFrame.MainExtension.GetContext()+"file/"+File;
            for(int idx=0;idx<20;idx++){
                Image Img=MainFrame.ReadStreamImage(MainFrame.UrlStream(Url,true));
                if(Img.getWidth(null)>0&&Img.getHeight(null)>0){
                    this.Url=Url;
                    this.Map=Img;
                    return true;
                }
                Thread.sleep(256L);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
} //COverviewMap
