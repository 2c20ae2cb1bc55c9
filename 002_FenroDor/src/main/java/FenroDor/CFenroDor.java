/*
 * Adds a map module that turns point lists passed in by the container into pins on the map, with
 * optional tooltip and speech-bubble text. The constructor reads settings from a properties file
 * at the code base. onInitialUpdate must run before pins are built, because it fetches the map
 * component and the pin symbol that pins depend on. onShowDetails parses the incoming lines, moves
 * coordinates into the container's coordinate system and replaces the pin list. UpdGrkPins then
 * pushes that list to the map and keeps the list dialog in step. Menu toggles and symbol selection
 * change shared flags and the image, then call UpdGrkPins again.
 */
package FenroDor;

import ValdeTo.CGeoShape;
import ValdeTo.CImgInfo;
import ValdeTo.CPinInfo;
import ValdeTo.CPoint;
import ValdeTo.CRect;
import ValdeTo.CStringBox;
import ValdeTo.IExternModule;
import ValdeTo.IModuleContainer;
import ValdeTo.ISecurity;
import ValdeTo.ModFeatureInfo;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;

public class CFenroDor implements IExternModule
{
public static final String GrkVersion = "Version 2.0";
private IModuleContainer Mod = null;
private Component        Map = null;
private CImgInfo         Img = null;

/**
 * When true, x and y of each incoming point are swapped before any coordinate transform; set only
 * from the properties file.
 */
private boolean    FlipAxis     = false;
private boolean    ShowPoints   = true;
private boolean    ShowTooltips = true;
private boolean    ShowBubbles  = false;
private String     BasePath     = "C:\\";
/**
 * Value of the property named by AuthGroup; a leading "[" means the user must be in the group, a
 * leading "]" means the user must not be.
 */
private String     AuthProp     = null;
private String     AuthGroup    = "AuthGroup";

private String SymbolPath = "";
private String SymbolName = "";
private String SymbolSpot = "";

private JMenuItem ItemShowPoints  = null;
private JMenuItem ItemShowTooltip = null;
private JMenuItem ItemShowBubble  = null;

private CDlgQueryList  DlgQueryList = null;

private Image GrkPinImage = null;

/**
 * Holds GrkPinItem entries; onShowDetails replaces the whole list instead of appending to it.
 */
private ArrayList GrkPins = null;


/**
 * Hotspot offset inside the pin image; 1,14 belongs to the built-in symbol and is restored
 * whenever that symbol is chosen again.
 */
int ImgSpotX = 1;
int ImgSpotY = 14;


//----------------------------------------------------------------------

public CFenroDor(IModuleContainer mod)
{
// Any failure, including a missing properties file, is only printed, so the module still starts
// with its defaults.
try
  {
  Mod = mod;
  GrkPins = new ArrayList();

  // Properties lesen...
  InputStream InStream = UrlStream(Mod.getCodeBase()+"mod_grk.properties");
  // UrlStream returns null on failure, so a missing file leaves FlipAxis false and AuthProp null.
  if (InStream != null)
    {
    Properties GrkProps = new Properties();
    try { GrkProps.load(InStream); }
    finally { InStream.close(); }
    
    String Prop;
    
    // Only "true", in any letter case, turns the swap on; any other value turns it off.
    if ((Prop=GrkProps.getProperty("FlipAxis")) != null) FlipAxis = (Prop.compareToIgnoreCase("true")==0);
    AuthProp = GrkProps.getProperty(AuthGroup);
    }
  }
catch (Throwable ex)
  {
  ex.printStackTrace();
  }
}

//----------------------------------------------------------------------

public String getModuleID()
{
return "FenroDor";
}

//----------------------------------------------------------------------

public void enableModule(boolean enable)
{
}

//----------------------------------------------------------------------

@Override
public void getInfoText(Object[] ModulInfo, Document TextDoc) throws Exception
{
}

//----------------------------------------------------------------------

public void onInitialUpdate()
{
// Map is needed later as image observer, pin owner and dialog parent, so pins can only be made
// after this runs.
try
  {
  Map = Mod.getMapComponent();
  Img = Mod.getImgInfo();

  String Prop;
  
  // SymbolPath lesen...
  if ((Prop=((ISecurity)Mod).ReadUserProperty("Grk","SymbolPath",null)) != null) SymbolPath = Prop;
  // SymbolName lesen...
  if ((Prop=((ISecurity)Mod).ReadUserProperty("Grk","SymbolName",null)) != null) SymbolName = Prop;
  // SymbolSpot lesen...
  if ((Prop=((ISecurity)Mod).ReadUserProperty("Grk","SymbolSpot",null)) != null)
    {
    SymbolSpot = Prop;
    try
      {
      // SymbolSpot is stored as "x,y"; if parsing fails, the exception skips the custom image and
      // the default symbol is used.
      int sx = Integer.parseInt(Mod.getTag(0, SymbolSpot, ',').trim());
      int sy = Integer.parseInt(Mod.getTag(1, SymbolSpot, ',').trim());
      
      if (SymbolPath.length() > 0 && SymbolName.length() > 0)
        {
        File ImgFile = new File(SymbolPath+File.separatorChar+SymbolName);
        if ((GrkPinImage = ReadImage(ImgFile)) != null)
          {
          // The stored spot is applied only when the custom image loaded, so the default symbol
          // keeps its own offset of 1,14.
          ImgSpotX = sx;
          ImgSpotY = sy;
          }
        }
      }
    catch (Exception spex)
      {
      spex.printStackTrace();
      }
    }
    
  // Evtl. Standard-Bild laden...
  if (GrkPinImage == null)
    {
    GrkPinImage = (new ImageIcon(CFenroDor.class.getResource("res_pin_point.gif"))).getImage();
    }
    
  // GrkPins is still empty here, so this only clears earlier pins and repaints, and no list dialog
  // opens.
  UpdGrkPins();
  }
catch (Throwable ex)
  {
  ex.printStackTrace();
  }
}

//----------------------------------------------------------------------

public JMenu getMenu()
{
JMenu GrkMenu = null;
JMenuItem QueryList=null;
JMenuItem SelectImg=null;
JMenuItem AboutItem=null;

ImageIcon ItemIcon = null;

// Any failure while building the menu makes this return null instead of a partial menu.
try
  {
  ItemIcon = new ImageIcon(CFenroDor.class.getResource("res_grk.gif"));
  AboutItem = new JMenuItem("Info über Grk Modul...",ItemIcon);
  AboutItem.addActionListener(new ActionListener()
                                  {
                                  @Override
                                  public void actionPerformed(ActionEvent e)
                                      {
                                      ActionAbout(e);
                                      }
                                  });

  // SelectPinImage
  SelectImg = new JMenuItem("Symbol auswählen...");
  SelectImg.addActionListener(new ActionListener()
                                  {
                                  @Override
                                  public void actionPerformed(ActionEvent e)
                                      {
                                      SelectPinImage();
                                      }
                                  });

  QueryList = new JMenuItem("Grk Auswertung...");
  QueryList.addActionListener(new ActionListener()
                              {
                              @Override
                              public void actionPerformed(ActionEvent e)
                                     {
                                     ActionQueryList(e);
                                     }
                              });

  ItemIcon = new ImageIcon(CFenroDor.class.getResource("res_pin_point.gif"));

  ItemShowPoints = new JCheckBoxMenuItem("Auswertung anzeigen",ItemIcon);
  ItemShowPoints.addActionListener(new ActionListener()
                              {
                              @Override
                              public void actionPerformed(ActionEvent e)
                                     {
                                     ActionShowPoints(e);
                                     }
                              });

  ItemShowTooltip = new JCheckBoxMenuItem("Tooltips anzeigen");
  ItemShowTooltip.addActionListener(new ActionListener()
                              {
                              @Override
                              public void actionPerformed(ActionEvent e)
                                     {
                                     ActionShowTooltips(e);
                                     }
                              });

  ItemShowBubble = new JCheckBoxMenuItem("Sprechblasen anzeigen");
  ItemShowBubble.addActionListener(new ActionListener()
                              {
                              @Override
                              public void actionPerformed(ActionEvent e)
                                     {
                                     ActionShowBubbles(e);
                                     }
                              });


  GrkMenu = new JMenu("GrkModul");
  GrkMenu.add(AboutItem);
  GrkMenu.add(SelectImg);
  GrkMenu.add(QueryList);
  GrkMenu.addSeparator();
  GrkMenu.add(ItemShowPoints);
  GrkMenu.add(ItemShowTooltip);
  GrkMenu.add(ItemShowBubble);

  // The checkbox items exist only after this point; before that, the UpdateUI methods hit a null
  // field and only print the exception.
  ItemShowPointsUpdateUI();
  ItemShowTooltipsUpdateUI();
  ItemShowBubblesUpdateUI();

  Mod.getUIScaler().ScaleMenu(GrkMenu);
  // Passing true keeps the menu visible when no group property is set.
  GrkMenu.setVisible(IsUserEnabledFor(true));
  }
catch (Exception ex)
  {
  GrkMenu = null;
  ex.printStackTrace();
  }

return GrkMenu;
}

//----------------------------------------------------------------------

boolean CheckForGroup(CStringBox Group)
{
// Strips one marker character from Group.Text in place; for example "]Admins" returns false and
// leaves "Admins", while a name with no marker returns true and stays unchanged.
boolean Show4Group = true;

if (Group.Text.startsWith("]")) { Show4Group = false; Group.Text = Group.Text.substring(1); }
else if (Group.Text.startsWith("[")) { Show4Group = true; Group.Text = Group.Text.substring(1); }

return Show4Group;
}

//----------------------------------------------------------------------

boolean IsUserEnabledFor(boolean NoPropReturn)
{
// boolean for AuthGroup
if (AuthProp==null || AuthProp.length()<=0)
  {
  // The warning is printed only for callers that treat a missing property as "disabled".
  if (!NoPropReturn) System.err.println(AuthGroup+" disabled! (Property not defined).");
  return NoPropReturn;
  }

CStringBox Group = new CStringBox(AuthProp);
boolean Show4Group = CheckForGroup(Group);

// The group must appear with a comma on each side in the returned string; ",Admins,Users," matches
// Admins, but a list without surrounding commas misses its first and last names.
String UserGroups=((ISecurity)Mod).getUsergroups();
if (UserGroups.indexOf(','+Group.Text+',')>=0)
  {
  if (!Show4Group)
    {
    System.err.println(AuthGroup+" disabled! User is in Group "+Group.Text+".");
    return false;
    }
  }
else
  {
  if (Show4Group)
    {
    System.err.println(AuthGroup+" disabled! User is not in Group "+Group.Text+".");
    return false;
    }
  }

return true;
}

//----------------------------------------------------------------------

private void MakeDlgQueryList()
{
DlgQueryList = new CDlgQueryList(this,GrkPins,"Grk Auswertung");
}

//----------------------------------------------------------------------

protected Image ReadImage(File ImgFile)
{
// Returns null both when reading throws and when ImageIO finds no reader for the file.
Image Image = null;

try
  {
  Image = ImageIO.read(ImgFile);
  }
catch (Exception ex)
  {
  ex.printStackTrace();
  }
  
return Image;
}

//----------------------------------------------------------------------

protected void SelectPinImage()
{
File ImgFile;
Image Img;

// Answering no returns to the built-in symbol; answering yes opens a chooser for a PNG or GIF
// file.
if (JOptionPane.showConfirmDialog(Map,"Wollen Sie als Markierung ein eigenes Symbol verwenden?","GrkModul", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
  {
  JFileChooser Chooser = new JFileChooser();
  Chooser.setMultiSelectionEnabled(false);
  Chooser.addChoosableFileFilter(new ImgFilter());
  if (SymbolPath.length() > 0) Chooser.setCurrentDirectory(new File(SymbolPath));
  // Cancelling the chooser returns before anything is saved or redrawn.
  if (Chooser.showOpenDialog(Map) != JFileChooser.APPROVE_OPTION) return;
  ImgFile = Chooser.getSelectedFile();
  // Stores the folder rather than the file, so the next chooser opens there and onInitialUpdate
  // joins it with SymbolName.
  SymbolPath = Chooser.getCurrentDirectory().getAbsolutePath();
  ((ISecurity)Mod).SaveUserProperty("Grk","SymbolPath",SymbolPath);
  
  // If the file cannot be read, the current symbol stays, but its name and spot are still saved
  // again below.
  if ((Img=ReadImage(ImgFile)) != null)
    {
    CDlgSpot DlgSpot = new CDlgSpot(this,"Positions-Pixel festlegen",ImgSpotX,ImgSpotY);
    DlgSpot.setVisible(true);
    // Unless the spot dialog closed with status 1, the chosen image is dropped and nothing else
    // changes.
    if (DlgSpot.DlgExt.CloseStatus != 1) return;
    
    GrkPinImage = Img;
    SymbolName  = ImgFile.getName();
    ImgSpotX    = DlgSpot.GetSpotX();
    ImgSpotY    = DlgSpot.GetSpotY();
    }
  }
else
  {
  SymbolName      = "";
  ImgSpotX        = 1;
  ImgSpotY        = 14;
  GrkPinImage     = (new ImageIcon(CFenroDor.class.getResource("res_pin_point.gif"))).getImage();
  }

((ISecurity)Mod).SaveUserProperty("Grk","SymbolName",SymbolName);
((ISecurity)Mod).SaveUserProperty("Grk","SymbolSpot",String.valueOf(ImgSpotX)+","+String.valueOf(ImgSpotY));

// The image is swapped on the existing pins first, so UpdGrkPins re-adds them with the new symbol.
UpdPinImage();
UpdGrkPins();
}

//----------------------------------------------------------------------

protected CPinInfo MakePin(Image PinImg, int PinOfsX, int PinOfsY, double PinPosX, double PinPosY,
                           String TooltipText, String BubbleText)
{
// Uses Map, so this only gives usable pins after onInitialUpdate has set it.
return new CPinInfo(Map,this,PinImg,PinOfsX,PinOfsY,PinPosX,PinPosY,TooltipText,BubbleText);
}

//----------------------------------------------------------------------

protected void UpdPinImage()
{
// Image sizes are read with Map as observer and can be -1 while an image is not yet loaded.
int ImgW = GrkPinImage.getWidth(Map);
int ImgH = GrkPinImage.getHeight(Map);

for (int idx=0, len=GrkPins.size(); idx<len; idx++)
  {
  GrkPinItem Item = (GrkPinItem)GrkPins.get(idx);
  Item.Pin.PinImg = GrkPinImage;
  Item.Pin.ImgW = ImgW;
  Item.Pin.ImgH = ImgH;
  Item.Pin.TipOfsX = ImgSpotX;
  Item.Pin.TipOfsY = ImgSpotY;
  }
}

//----------------------------------------------------------------------

protected void UpdGrkPins()
{
// Clears every pin of this module before re-adding, so toggles and a new list never leave stale
// pins behind.
Mod.removeModulePins(this);

if (ShowPoints)
  {
  for (int idx=0, len=GrkPins.size(); idx<len; idx++)
    {
    GrkPinItem Item = (GrkPinItem)GrkPins.get(idx);
    // Text is reapplied on each pass, so toggling tooltips or bubbles takes effect without
    // rebuilding the pins.
    Item.Pin.PinTipText = ShowTooltips ? Item.Text : null;
    Item.Pin.PinBubbleText = ShowBubbles ? Item.Text : null;
    Mod.addPin(Item.Pin);
    }
  }
Mod.repaintNow();

if (DlgQueryList != null)
  {
  // A visible dialog is rebuilt at its old position so it shows the current GrkPins; a hidden one
  // is dropped and recreated on demand.
  if (DlgQueryList.isShowing())
    {
    Point Org = DlgQueryList.getLocation();
    DlgQueryList.dispose();
    MakeDlgQueryList();
    DlgQueryList.setLocation(Org);
    DlgQueryList.setVisible(true);
    }
  else
    {
    DlgQueryList = null;
    }
  }
  
// With points shown and a non-empty list, the dialog is opened or brought to the front after every
// update.
if (ShowPoints && GrkPins != null && GrkPins.size() > 0)
  {
  if (DlgQueryList == null)
    {
    MakeDlgQueryList();
    DlgQueryList.setVisible(true);
    }
  else
    DlgQueryList.requestFocus();
  }
}

//----------------------------------------------------------------------

public void ItemShowPointsUpdateUI()
{
try
  {
  ItemShowPoints.setSelected(ShowPoints);
  }
catch (Exception ex)
  {
  ex.printStackTrace();
  }
}

//----------------------------------------------------------------------

public void ItemShowTooltipsUpdateUI()
{
try
  {
  ItemShowTooltip.setSelected(ShowTooltips);
  }
catch (Exception ex)
  {
  ex.printStackTrace();
  }
}

//----------------------------------------------------------------------

public void ItemShowBubblesUpdateUI()
{
try
  {
  ItemShowBubble.setSelected(ShowBubbles);
  }
catch (Exception ex)
  {
  ex.printStackTrace();
  }
}

//----------------------------------------------------------------------

public Window onShowDetails(Object[] ModulInfo)
{
// Stays -1 when the header gives no parsable code, which then differs from the internal code and
// forces a transform.
int GrkEpsg = -1;
int InternEpsg = Mod.GetInternEPSG();
ArrayList Pins = new ArrayList();
// The first entry is a header ending in an EPSG code; for "... (EPSG:25832)" the text between the
// colon after the last "EPSG" and the last ")" is "25832".
String Line = ModulInfo[0].toString();
int epsgStart = Line.lastIndexOf("EPSG");
int colonPos  = Line.indexOf(':', epsgStart);
int closePos  = Line.lastIndexOf(')');

try
  {
  colonPos++;
  GrkEpsg = Integer.parseInt(Line.substring(colonPos, closePos).trim());
  }
catch (Exception e)
  {
  }
// One shape with one point is reused for every line; only its coordinates change before each
// transform.
CGeoShape SrcShape = new CGeoShape(GrkEpsg);
CPoint SrcPt = new CPoint(0.0, 0.0);
SrcShape.Add(SrcPt);

// Entries from index 1 onward each describe a point as x,y followed by optional text.
for (int idx=1, len=ModulInfo.length; idx<len; idx++)
  {
  Line = ModulInfo[idx].toString();
  try
    {
    double x = Double.parseDouble(Mod.getTag(0,Line,','));
    double y = Double.parseDouble(Mod.getTag(1,Line,','));
    String Msg = null;
    int  commaPos;
    // Text starts after the second comma; for "3.5,7.25,A#B#C" it is "A#B#C", split on '#' into
    // three HTML lines. Lines with fewer than two commas get no text.
    if ((commaPos = Line.indexOf(',')) > 0 && (commaPos = Line.indexOf(',',commaPos+1)) > 0)
      {
      String Text = Line.substring(commaPos+1);
      Msg = "<html>"+Mod.getTag(0,Text,'#')+"<br>"+
                     Mod.getTag(1,Text,'#')+"<br>"+
                     Mod.getTag(2,Text,'#')+"</html>";
      }
      
    // Swapping happens before the transform, so the source system receives the axes in the order
    // it expects.
    if (FlipAxis) {double d=x; x=y; y=d;}
    
    // The transform is skipped only when both codes are equal.
    if (GrkEpsg != InternEpsg)
    {
    SrcPt.PosX = x; 
    SrcPt.PosY = y; 
    CGeoShape DstShape = Mod.TransformCRS(SrcShape,InternEpsg,true);
    CPoint DstPt = (CPoint)DstShape.Points.get(0);
    x = DstPt.PosX;
    y = DstPt.PosY;
    }
    
    GrkPinItem Item = new GrkPinItem();
    Item.Text       = Msg;
    Item.Pin        = MakePin(GrkPinImage,ImgSpotX,ImgSpotY,x,y,
                              ShowTooltips ? Msg : null,
                              ShowBubbles  ? Msg : null);
    Pins.add(Item);
    }
  catch (Exception ex)
    {
    // A line that fails to parse or transform is skipped, and the remaining lines are still added.
    ex.printStackTrace();
    }
  }

// The new list replaces the old one before the update, so the list dialog rebuilt there sees the
// new points.
GrkPins = Pins;
UpdGrkPins();

// No window is returned; the list dialog is shown by UpdGrkPins instead.
return null;
}

//----------------------------------------------------------------------

public void selectRectangle(ModFeatureInfo FeatureInfo)
{
}

//----------------------------------------------------------------------

public String getFilter(int EventType, String GeoService, String Layers, CRect BBox)
{
return "";
}

//----------------------------------------------------------------------

public IModuleContainer GetMod()
{
return Mod;
}

//----------------------------------------------------------------------

public int MessageBox(String Msg)
{
return MessageBox(Msg,JOptionPane.INFORMATION_MESSAGE,JOptionPane.DEFAULT_OPTION);
}

//----------------------------------------------------------------------

public int MessageBox(String Msg, int MessageType, int OptionType)
{
// With no container the dialog has no parent window.
Component Parent=null;
if (Mod!=null) Parent = Mod.getToplevelFrame();

JOptionPane.showMessageDialog(Parent,Msg,"GrkModul",MessageType);
// Returns JOptionPane.DEFAULT_OPTION in every case, whatever the user clicked.
return JOptionPane.DEFAULT_OPTION;
}

//----------------------------------------------------------------------

public String GetBasePath()
{
return BasePath;
}

//----------------------------------------------------------------------

public String GetBoxProperties()
{
return "";
}

//----------------------------------------------------------------------

public void SetBoxProperties(String Props)
{
}

//----------------------------------------------------------------------

public InputStream UrlStream(String Url)
{
// Caching is turned off so each call reads the resource again; the caller must close the returned
// stream.
try
  {
  URL Resource = new URL(Url);
  URLConnection Connection = Resource.openConnection();
  Connection.setUseCaches(false);
  return Connection.getInputStream();
  }
catch (MalformedURLException me)
  {
  me.printStackTrace();
  }
catch (IOException ioe)
  {
  // A missing file is not traced, but the URL is still logged below and null is returned.
  if (!(ioe instanceof FileNotFoundException)) ioe.printStackTrace();
  }

System.err.println("URL Verbindungs-Fehler: "+Url);
return null;
}

//----------------------------------------------------------------------

public void ShowUrl(String Url)
{
try
  {
  // Failures, including a platform without desktop browsing, are only printed.
  Desktop.getDesktop().browse(new URI(Url));
  }
catch (Throwable ex)
  {
  ex.printStackTrace();
  }
}

//----------------------------------------------------------------------
//      ImgFilter
//----------------------------------------------------------------------

class ImgFilter extends FileFilter
{
/**
 * Lets the chooser list folders and files ending in .png or .gif in any letter case.
 */
@Override
public boolean accept(File f)
  {
  // Directories must pass or the user could not move between folders.
  if (f.isDirectory()) return true;
  if (f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".gif"))
    return true;
  return false;
  }
  
@Override
public String getDescription()
  {
  return "Bild-Dateien (PNG bzw. GIF Format)";
  }
}

//----------------------------------------------------------------------
//      ActionAbout
//----------------------------------------------------------------------

public void ActionAbout(ActionEvent e)
{
CDlgAbout DlgAbout = new CDlgAbout(this,"Info über Grk Modul");
DlgAbout.setVisible(true);
}

//----------------------------------------------------------------------
//      ActionQueryList
//----------------------------------------------------------------------

public void ActionQueryList(ActionEvent e)
{
// An existing dialog is shown again and focused rather than rebuilt, so it keeps its position.
if (DlgQueryList != null)
  {
  DlgQueryList.setVisible(true);
  DlgQueryList.requestFocus();
  }
else
  {
  MakeDlgQueryList();
  DlgQueryList.setVisible(true);
  }
}

//----------------------------------------------------------------------
//      ActionShowPoints
//----------------------------------------------------------------------

public void ActionShowPoints(ActionEvent e)
{
// Each toggle flips its flag, brings the checkbox in line, then redraws all pins with the new
// setting.
ShowPoints = !ShowPoints;
ItemShowPointsUpdateUI();
UpdGrkPins();
}

//----------------------------------------------------------------------
//      ActionShowTooltips
//----------------------------------------------------------------------

public void ActionShowTooltips(ActionEvent e)
{
ShowTooltips = !ShowTooltips;
ItemShowTooltipsUpdateUI();
UpdGrkPins();
}

//----------------------------------------------------------------------
//      ActionShowBubbles
//----------------------------------------------------------------------

public void ActionShowBubbles(ActionEvent e)
{
ShowBubbles = !ShowBubbles;
ItemShowBubblesUpdateUI();
UpdGrkPins();
}

//----------------------------------------------------------------------

}
