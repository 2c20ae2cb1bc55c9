/*
 * Stores a device's world rectangle and the world units per device pixel, and from these builds
 * the affine transform from world to device coordinates.
 */
package ValdeTo;

import java.awt.geom.AffineTransform;

/**
 * Hält Informationen zu einem physischen/logischen Ausgabegerät
 */
public class CDevInfo
{ CCtrlImage.CPrnInfo PrnInfo=null;
  AffineTransform BaseTransform=null;
  double OrgX,OrgY;
  double GkdX,GkdY;
  double UnitX,UnitY;
  public boolean ShowPinText=true;

  /** Konstruktor */
  public CDevInfo(CCtrlImage.CPrnInfo PrnInfo, CRect PrnRect)
  { OrgX=PrnRect.Pt1X; OrgY=PrnRect.Pt2Y;
    GkdX=Math.abs(PrnRect.Pt2X-PrnRect.Pt1X); GkdY=Math.abs(PrnRect.Pt2Y-PrnRect.Pt1Y);
    // Dividing by pixels−1 makes the first and last pixel hit both edges; e.g. 1000 world units
    // over 501 pixels give 2 units per pixel.
    UnitX=GkdX; if(PrnInfo.GetPrnX()> 1.0) UnitX/=(PrnInfo.GetPrnX()-1.0);
    UnitY=GkdY; if(PrnInfo.GetPrnY()> 1.0) UnitY/=(PrnInfo.GetPrnY()-1.0);
    this.PrnInfo=PrnInfo;
    if(UnitX>0.0 && UnitY>0.0)
    { double dx=-OrgX, dy=-OrgY, sx=1.0/UnitX, sy=1.0/UnitY;
      // Maps x' = (x−OrgX)/UnitX and y' = −(y−OrgY)/UnitY, flipping y; with a zero extent no
      // transform is made and BaseTransform stays null.
      BaseTransform = new AffineTransform(sx,0.0, 0.0,-sy, sx*dx,-sy*dy);
    }
  }

  /** Liefert die Basistransformation Welt => Gerät */
  public AffineTransform GetBaseTransform() { return BaseTransform; }
}
