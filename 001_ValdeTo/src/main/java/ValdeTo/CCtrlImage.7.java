package ValdeTo;

import ModBlend.CBlender;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.print.Printable;
import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import javax.swing.JComponent;

//---------------------------------------------------------------------------

public class CCtrlImage extends JComponent
							implements Printable, IExternModule
{
private CMainFrame MainFrame=null;
private CImgInfo ImgInfo=null;
private Path2D MarkerPath=null;
protected CBlender Blender=null;
private CBufferingState BufState=null;
private int InternEPSG=0;
private boolean AlterBlink=false;
private double MapID=Double.NaN;

class CImageBufferThread extends Thread
{
private CBufferingState BufState=null;
//---------------------------------------------------------------------------
public CImageBufferThread(CBufferingState BufferingState)
{
BufState=BufferingState;
}
//---------------------------------------------------------------------------

public void run()
{
try
{
BufState.BufShape.BufferShape=Blender.MakeGeoBuffer(BufState.Shapes, BufState.Lines,
		BufState.Points, null);
BufState.CtrlImage.UpdateView();
}
catch (Throwable ex) {ex.printStackTrace();}
// Cleared on success and on failure alike, so a later StartShapeBuffering can start a new thread.
BufState.BufShape=null;
BufState.BufThread=null;
}
}

protected void DrawGeoShape(CGeoShape GeoShape)
{
// Draws straight onto the component outside paint. In XOR mode a second call with the same shape
// erases the first.
Graphics2D g2D=(Graphics2D)getGraphics();
int Width=9;

if ((GeoShape!=null) && (g2D!=null) && (ImgInfo.IsImgValid()))
  {
  // Antialiasing einschalten, Rendering auf Geschwindigkeit setzen
	  g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	                       RenderingHints.VALUE_ANTIALIAS_ON);
	  g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
	                       RenderingHints.VALUE_RENDER_SPEED);

		if (MainFrame.MainExtension.IsFillModeSimple()==true)
	    {
			g2D.setPaintMode();
			// Farben tauschen fr schnelles Blinken
		  g2D.setColor ((AlterBlink==true) ? (new Color(48,48,48)):(new Color(208,208,208)));
			AlterBlink=!AlterBlink;
	    }
		else g2D.setXORMode(getBackground());

	if ((ImgInfo.xOfs!=0) || (ImgInfo.yOfs!=0)) g2D.translate(ImgInfo.xOfs, ImgInfo.yOfs);

  if (GeoShape.Shapes.size()>0)
	{
	java.awt.geom.Area ShapeArea;

	// The projected area is reused as long as the map state id has not moved past the cached one.
	if ((GeoShape.ShapeCache!=null) && (MapID-GeoShape.MapID<1E-4))
		{
		// Shape im Polygoncache ist noch aktuell -> dann einfach benutzen
		ShapeArea=GeoShape.ShapeCache;
		}
	else
		{
		// Shapes liegend im Cache sind nicht mehr aktuell -> Cache ggf. lschen
		// und Shape neu projiziert in Cache legen
		GeoShape.ShapeCache=null;
		GeoShape.MapID=MapID;

		ShapeArea=new java.awt.geom.Area();

		CRect View=ImgInfo.GetMapRect();
		CSize Unit=ImgInfo.GetMapUnit();
		CPoint Orig=ImgInfo.GetMapOrg();
		Path2D Holes=null;
		java.awt.geom.Area PartArea;
		Path2D Outer;
		for (CPolygon Polygon : (Vector<CPolygon>)GeoShape.Shapes)
			{
			if (View.Intersects(Polygon.BBox)==false) continue;
			Holes=null;
			Outer=new Path2D.Float(Path2D.WIND_NON_ZERO);
			Blender.WndProjPath(Outer, true, Orig.PosX, Orig.PosY, 1.0/Unit.dX, 1.0/Unit.dY,
			                    Polygon.ExternX, Polygon.ExternY);
			PartArea=new java.awt.geom.Area(Outer);
			if ((Polygon.InternX != null) && (Polygon.InternY != null))
				{
				// All holes go into one path and are subtracted in a single step. A hole with no
				// bounding box is always projected.
				Holes=new Path2D.Float(Path2D.WIND_NON_ZERO);
				int inlen=Polygon.InternX.length;
				CRect BBox;
				for (int inx=0; inx < inlen; inx++)
					{
					BBox=Polygon.IBBoxes[inx];
					if((BBox!=null) && (View.Intersects(BBox)==false)) continue;
					Blender.WndProjPath(Holes, true, Orig.PosX, Orig.PosY,
									  1.0/Unit.dX, 1.0/Unit.dY,
									  Polygon.InternX[inx], Polygon.InternY[inx]);
					}
				PartArea.subtract(new java.awt.geom.Area(Holes));
				}
			// The first part replaces the empty area instead of being added to it.
			if (ShapeArea.isEmpty()) ShapeArea=PartArea;
			else ShapeArea.add(PartArea);
			}

		// polygon to cache
		GeoShape.ShapeCache=ShapeArea;
		}
	g2D.fill(ShapeArea);
	}

  if (GeoShape.Lines.size()>0)
	{
  AffineTransform Trans=ImgInfo.GetBaseTransform();
  BasicStroke LStyle=new BasicStroke(Width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

  int[][] Proj;
  int[] TPtsX, TPtsY;

	g2D.setStroke(LStyle);
	for (CLine Line : (Vector<CLine>)GeoShape.Lines)
        {
        Proj=Blender.WndProj(Trans, Line.PosX, Line.PosY);
	    TPtsX=Proj[0]; TPtsY=Proj[1];
		g2D.drawPolyline(TPtsX, TPtsY, Line.PosX.length);
        }
	}

	if (GeoShape.Points.size()>0)
	{
	Path2D.Double PtsPath=new Path2D.Double();
	int PosX, PosY;

	for (CPoint Point : (Vector<CPoint>)GeoShape.Points)
		{
		PosX=ImgInfo.GeoXWnd(Point.PosX);
		PosY=ImgInfo.GeoYWnd(Point.PosY);
		// A zero-length segment with a round cap of width 21 draws each point as a 21-pixel disc.
		PtsPath.moveTo(PosX, PosY);
		PtsPath.lineTo(PosX, PosY);
		}
	BasicStroke LStyle=new BasicStroke(21.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	g2D.setStroke(LStyle);
	g2D.draw(PtsPath);
  }
  }
}
//---------------------------------------------------------------------------

private void DrawSelection(Graphics g, AffineTransform Trafo, boolean isPrint)
{
CSize MapSize=ImgInfo.GetMapSize();
CRect MapRect=ImgInfo.GetMapRect();

if ((MainFrame.IsMarkingMode()==true)
		&& (MapSize.dX > 0.0) && (MapSize.dY > 0.0))
  {
	Graphics2D g2D=(Graphics2D)g.create();

	// Antialiasing einschalten, Rendering auf Geschwindigkeit setzen
  g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_ON);
  g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
                       RenderingHints.VALUE_RENDER_SPEED);

  int SWidth=5;
	BasicStroke SelStyle=new BasicStroke(SWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
  g2D.setStroke(SelStyle);
  g2D.setColor(MainFrame.MainExtension.SelectColor);
	// Printing always rebuilds the path with the print transform and leaves the cached screen path
	// alone. On screen the path is built once and reused until MarkerPath is reset.
	if((isPrint==true) || (MarkerPath==null))
		{
		CGeoShape SelShape=MainFrame.GetSelectionShape(MapRect);
		Path2D.Double MarkPath=new Path2D.Double();
		for (CPolygon Polygon : (Vector<CPolygon>)SelShape.Shapes)
			{
			MarkPath.append(Blender.RingPath(Polygon.ExternX, Polygon.ExternY), false);
			if (Polygon.InternX!=null)
				{
				int len=Polygon.InternX.length;
				for (int hix=0; hix < len; hix++)
					MarkPath.append(Blender.RingPath(Polygon.InternX[hix],
							                             Polygon.InternY[hix]), false);
				}
			}
		for (CLine Line : (Vector<CLine>)SelShape.Lines)
			{
			if (Line.PosX.length > 1)
				{
				MarkPath.moveTo(Line.PosX[0], Line.PosY[0]);
				int len=Line.PosX.length;
				for (int lix=1; lix < len; lix++)
					MarkPath.lineTo(Line.PosX[lix], Line.PosY[lix]);
				}
			}
		// The map-coordinate geometry is transformed here. Point markers are added afterwards in
		// device units, so they stay 20x20 at any zoom.
		MarkPath.transform(Trafo);
		if (SelShape.Points.size()>0)
			{
			Point2D.Double Pt2D=new Point2D.Double();
			RoundRectangle2D.Double  RRect=new RoundRectangle2D.Double();
			for (CPoint Point : (Vector<CPoint>)SelShape.Points)
				{
				Pt2D.setLocation(Point.PosX, Point.PosY);
				Trafo.transform(Pt2D, Pt2D);
				RRect.setRoundRect(Pt2D.x-10, Pt2D.y-10, 20, 20, 12, 12);
				MarkPath.append(RRect.getPathIterator(null), false);
				}
			}
		if (isPrint==true) g2D.draw(MarkPath);
		else MarkerPath=MarkPath;
		}
	if (isPrint==false) g2D.draw(MarkerPath);
  }
}
//---------------------------------------------------------------------------

private void DrawGeoBuffer(Graphics g, AffineTransform Trafo, Shape BufShape)
{
if (BufShape!=null)
	{
	Color OrigColor=g.getColor();
	// Alpha 100 of 255 keeps the map visible under the buffer.
	Color BufferColor=new Color(255, 128, 0, 100);

	g.setColor(BufferColor);

	if (Trafo!=null)
		((Graphics2D)g).fill(Trafo.createTransformedShape(BufShape));
	else ((Graphics2D)g).fill(BufShape);

	g.setColor(OrigColor);
	}
}
//---------------------------------------------------------------------------

private void DrawGeoBuffer(Graphics g, AffineTransform Trafo)
{
Object[] ModInfo=MainFrame.GetSelectedFeature();
if (ModInfo==null) return;
// Index 2 of the selected feature info holds its shape.
CGeoShape GeoShape=(CGeoShape)ModInfo[2];
if ((GeoShape!=null) && (GeoShape.BufferShape!=null))
	DrawGeoBuffer(g, Trafo, GeoShape.BufferShape);
}

//---------------------------------------------------------------------------
// Shape Buffer Erzeugung
//---------------------------------------------------------------------------

public void StartShapeBuffering(CGeoShape GeoShape)
{
Vector Shapes=null;
Vector Lines=null;
Vector Points=null;

// Only the first element of each group decides whether the whole group is buffered.
if ((GeoShape.Shapes.size()>0) && (((CPolygon)GeoShape.Shapes.elementAt(0)).Buffer!=0))
  Shapes=GeoShape.Shapes;
if ((GeoShape.Lines.size()>0) && (((CLine)GeoShape.Lines.elementAt(0)).Buffer!=0))
  Lines=GeoShape.Lines;
if ((GeoShape.Points.size()>0) && (((CPoint)GeoShape.Points.elementAt(0)).Buffer!=0))
  Points=GeoShape.Points;

// Only one buffer thread runs at a time. If one is busy or nothing needs buffering, the view is
// just repainted.
if (((Shapes!=null) || (Lines!=null) || (Points!=null)) && (BufState.BufThread==null))
	{
	BufState.Shapes=Shapes;
	BufState.Lines=Lines;
	BufState.Points=Points;
	BufState.BufShape=GeoShape;
	GeoShape.MapID=MapID;
	BufState.BufThread=new CImageBufferThread(BufState);
	BufState.BufThread.start();
	}
else UpdateView();
}
//---------------------------------------------------------------------------

// liefert die URI fuer eine geographische Abfrage
private String MapArstGeo(String LayerID, String FldName, String UID)
{
String Arst="";
String FName="FID";
boolean isNumeric=true;
if(FldName!=null && FldName.length()>0)
{
// A leading '#' marks a numeric field whose value goes unquoted. Any other name gets a quoted
// value with single quotes doubled, e.g. A'B becomes where=NAME%3D'A''B'. %3D is the URL-encoded
// '='.
if(FldName.charAt(0)=='#') {FName=FldName.substring(1);}
else {isNumeric=false; FName=FldName;}
}
// Objektliste entsprechend Bedingung abfragen
String Where="where="+FName+"%3D"+(isNumeric?UID:("'"+(UID!=null?UID.replace("'", "''"):UID)+"'"));
Arst="/"+LayerID
+"/query?"+Where
+"&outSR="+MainFrame.GetInternEPSG()+"&returnGeometry=true&outFields=&f=pjson";
if(MainFrame.IsDiagMode()) System.out.println("MapArstGeo URI="+Arst);
return Arst;
}

//---------------------------------------------------------------
// Funktion fuegt ein Polygon mit ggf. Innenringen zum GeoShape hinzu
//---------------------------------------------------------------
void AddPolygon(CGeoShape GeoShape, double[] ExteriorX, double[] ExteriorY, CRect Envelope,
		ArrayList InteriorXList, ArrayList InteriorYList, ArrayList IBBoxesList)
{
// For the first ring there is no exterior yet. The hole lists are left untouched and carried to
// the next polygon.
if((ExteriorX==null) || (ExteriorY==null))return;
if(InteriorXList.size()>0 && InteriorYList.size()>0)
{
int cnt=InteriorXList.size();
CRect[] IBBoxes=new CRect[cnt];
double[][] InteriorX=new double[cnt][0];
double[][] InteriorY=new double[cnt][0];
for(int hix=0; hix<cnt; hix++)
{
InteriorX[hix]=(double[])InteriorXList.get(hix);
InteriorY[hix]=(double[])InteriorYList.get(hix);
IBBoxes[hix]=(CRect)IBBoxesList.get(hix);
}
// The lists are emptied after copying so the next polygon starts without holes. The arrays
// themselves are shared, not copied.
IBBoxesList.clear(); InteriorXList.clear(); InteriorYList.clear();
GeoShape.Add(new CPolygon(ExteriorX,ExteriorY, InteriorX,InteriorY, IBBoxes, Envelope));
}
else GeoShape.Add(new CPolygon(ExteriorX,ExteriorY, Envelope));
}

//---------------------------------------------------------------------------
/** Funktion prft die Orientierung eines Rings
 * @param MinIdx - Index des Koordinatenpaares mit kleinstem Y-Wert
 * @return 0 = gegen Uhrzeigersinn / 1 = im Uhrzeigersinn / -1 unbestimmt
 */
 //---------------------------------------------------------------------------
int CheckOrientation(int MinIdx, double[] ListX, double[] ListY)
{
double orient=0.0;
int len=ListX.length;

// The ring is closed (last point equals first), so the predecessor of index 0 is len-2, not len-1.
if(MinIdx==0)
orient=(ListX[0]-ListX[len-2])*(ListY[1]-ListY[len-2])
                -(ListX[1]-ListX[len-2])*(ListY[0]-ListY[len-2]);
else orient=(ListX[MinIdx]-ListX[MinIdx-1])*(ListY[MinIdx+1]-ListY[MinIdx-1])
-(ListX[MinIdx+1]-ListX[MinIdx-1])*(ListY[MinIdx]-ListY[MinIdx-1]);

// Cross product of (P - prev) and (next - prev). Example: ring (0,0),(1,0),(0,1),(0,0) gives
// MinIdx=1 and 1*1-0*0=1, so 0 (counterclockwise). Collinear neighbours give -1.
if(orient>0.0) return 0;  // gegen Uhrzeigersinn
else if(orient<0.0) return 1; // im Uhrzeigersinn
else return -1;
}
//---------------------------------------------------------------
// Funktion liest eine Koordinatenliste aus dem Reader aus und
// bestimmt ggf. Envelope und Orientierung des Rings
//---------------------------------------------------------------
 private double[][] GetArstPosList(BufferedReader InReader, CRect Envelope) throws Exception
 {
 String InLine;
 double[][] List=(double[][])null;
 ArrayList PosX=new ArrayList();
 ArrayList PosY=new ArrayList();

// Each position spans four lines: an opening line, X with one trailing character (the comma), Y,
// and a closing line. The list ends when an opening line contains ']'.
while(((InLine=InReader.readLine())!=null)&& (InLine.indexOf(']')<0))
{
InLine=InReader.readLine();
PosX.add(InLine.substring(0, InLine.length()-1));

InLine=InReader.readLine();
PosY.add(InLine);

InReader.readLine();
}

int len=PosX.size();
if((len>0) && (len==PosY.size()))
{
double[] ListX=new double[len];
double[] ListY=new double[len];
// Stays -1 when no Envelope is passed, because orientation is only computed together with the
// envelope.
double[] Type=new double[1]; Type[0]=-1;
if(Envelope!=null)
{
double MinX, MinY, MaxX, MaxY;
double ValX, ValY, xmax=0, ymin=0;
int minidx=0;
MinX=MinY=Double.MAX_VALUE;
MaxX=MaxY=-Double.MAX_VALUE;

for(int idx=0; idx<len; idx++)
{
ValX=java.lang.Double.parseDouble((String)PosX.get(idx));
if(ValX<MinX) MinX=ValX;
if(ValX>MaxX) MaxX=ValX;
ListX[idx]=ValX;
ValY=java.lang.Double.parseDouble((String)PosY.get(idx));
if(ValY<MinY) MinY=ValY;
if(ValY>MaxY) MaxY=ValY;
ListY[idx]=ValY;
if (idx>0)
	{
  // Keeps the point with the lowest Y, and on equal Y the larger X. The last index is never taken
  // because it repeats the first point of the closed ring, so MinIdx+1 stays in range.
  if ((ValY > ymin) || ((ValY == ymin) && (ValX < xmax))
			|| (idx == len-1))	continue;
  }
xmax=ValX; ymin=ValY; minidx=idx;
}
Envelope.Pt1X=MinX;
Envelope.Pt1Y=MinY;
Envelope.Pt2X=MaxX;
Envelope.Pt2Y=MaxY;

Type[0]=CheckOrientation(minidx, ListX, ListY);
}
else for(int idx=0; idx<len; idx++)
{
ListX[idx]=java.lang.Double.parseDouble((String)PosX.get(idx));
ListY[idx]=java.lang.Double.parseDouble((String)PosY.get(idx));
}
List=new double[3][0];
List[0]=ListX; List[1]=ListY; List[2]=Type;
} return List;
}
//---------------------------------------------------------------------------
class ArstItem
{
Object[][] Attribs=(Object[][])null;
CGeoShape Geom=null;
}

class TypeInfo
{
String TargetSpace="";
String GeometryField="NoGeom";
String[] Fields=null;
}

class FieldItem
{
String Alias=null;
int Type=0;

public FieldItem(String aAlias, int aType)
{
Alias=aAlias;
Type=aType;
}
}

class FlagBox
{
public boolean InGeom=false;
public boolean InRings=false;
public boolean InPaths=false;
public boolean InPoints=false;
}

class GeomVar
{
String InLine=null, InComp="";
FlagBox Flags=new FlagBox();
BufferedReader InReader=null;
CGeoShape GeoShape=null;
// Polygonbildung
double[] ExteriorX=null;
double[] ExteriorY=null;
double[][] PosList=(double[][])null;
// Interior Ringe ggf. separat
ArrayList IBBoxesList=new ArrayList();
ArrayList InteriorXList=new ArrayList();
ArrayList InteriorYList=new ArrayList();
CRect Envelope=null;
//---------------------------------------------------------------------------
public GeomVar(BufferedReader InReader)
{
this.InReader=InReader;
}
}

public String EsriDTtoString(String EsriDT, boolean DateOnly)
{
String DateTime=EsriDT;
try
{
if(EsriDT.length()>0)
{
// The value is milliseconds since the epoch, formatted in the default time zone.
Date dt=new Date(); dt.setTime(Long.parseLong(EsriDT));
SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
// The first 10 characters are "dd.MM.yyyy".
DateTime=(DateOnly==true)?((df.format(dt)).substring(0,10)):df.format(dt);
}
}
catch (Throwable ex) {ex.printStackTrace();}
// On empty or non-numeric input the original string is returned unchanged.
return DateTime;
}
//---------------------------------------------------------------------------

private boolean ReadArstGeo(GeomVar Var, ArstItem Item) throws Exception
{
if(Var.Flags.InGeom==true)
{
if(Var.InComp.startsWith("}")==true)
{ // Ende der Geometrie
Var.Flags.InGeom=false;
Item.Geom=Var.GeoShape;
return true;
}
else if(Var.Flags.InRings==true)
{
if(Var.InComp.startsWith("]")==true) // Ende der Polygon Ringe
{
Var.Flags.InRings=false;
// letztes Polygon hinzufuegen
AddPolygon(Var.GeoShape, Var.ExteriorX, Var.ExteriorY, Var.Envelope,	Var.InteriorXList, Var.InteriorYList, Var.IBBoxesList);
Var.ExteriorX=Var.ExteriorY=null;
Var.Envelope=null;
}
else if(Var.InComp.startsWith("[")==true)
{ // Polygon Ring
CRect BBox=new CRect();
if((Var.PosList=GetArstPosList(Var.InReader, BBox))!=null)
{
// A clockwise ring (1) starts a new polygon, so the previous exterior and the holes collected
// since then are flushed first. Counterclockwise (0) is a hole of the current exterior. Rings with
// -1 are dropped.
if(Var.PosList[2][0]==1) {// ExteriorRing
AddPolygon(Var.GeoShape, Var.ExteriorX, Var.ExteriorY, Var.Envelope,	Var.InteriorXList, Var.InteriorYList, Var.IBBoxesList);
Var.ExteriorX=Var.PosList[0]; Var.ExteriorY=Var.PosList[1];
Var.Envelope=BBox;
}
else if(Var.PosList[2][0]==0) // InteriorRing
{
Var.InteriorXList.add(Var.PosList[0]);
Var.InteriorYList.add(Var.PosList[1]);
Var.IBBoxesList.add(BBox);
}
}
}
}
else if(Var.Flags.InPaths==true)
{
if(Var.InComp.startsWith("]")==true) // Ende der LineStrings
{
Var.Flags.InPaths=false;
}
else if(Var.InComp.startsWith("[")==true) // LineString
{
CRect BBox=new CRect();
if((Var.PosList=GetArstPosList(Var.InReader, BBox))!=null)
{
Var.GeoShape.Add(new CLine(Var.PosList[0], Var.PosList[1], BBox));
}
}
}
else if(Var.Flags.InPoints==true)
{
// Points end only on a line that is exactly "]", unlike rings and paths, which accept any line
// starting with "]".
if(Var.InComp.compareTo("]")==0)
{
Var.Flags.InPoints=false;
}
else if(Var.InComp.startsWith("[")==true)
{
Var.InLine=Var.InReader.readLine();
double PosX=Double.parseDouble(Var.InLine.substring(0, Var.InLine.length()-1));
Var.InLine=Var.InReader.readLine();
double PosY=Double.parseDouble(Var.InLine);

Var.GeoShape.Add(new CPoint(PosX, PosY));
}
}
else if(Var.InComp.startsWith("\"x\":")==true)
{
// The Y line is cut at the same offset as the X line. This relies on "x" and "y" having equal key
// length and indentation.
int pos=Var.InLine.indexOf(':')+1;
double PosX=Double.parseDouble(Var.InLine.substring(pos, Var.InLine.length()-1));
Var.InLine=Var.InReader.readLine();
double PosY=Double.parseDouble(Var.InLine.substring(pos));
Var.GeoShape.Add(new CPoint(PosX, PosY));
}
else
{
if(Var.InComp.startsWith("\"rings\":[")==true)
{
Var.Flags.InRings=true;
}
if(Var.InComp.startsWith("\"paths\":[")==true)
{
Var.Flags.InPaths=true;
}
if(Var.InComp.startsWith("\"points\":[")==true)
{
Var.Flags.InPoints=true;
}
}
}
else if(Var.InComp.startsWith("\"geometry\":{")==true)
{
Var.Flags.InGeom=true;
Var.GeoShape=new CGeoShape(InternEPSG);
}
return false;
}
//---------------------------------------------------------------------------

}
