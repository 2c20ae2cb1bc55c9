package ValdeTo;

import java.io.File;

/**
 * Hilfsklasse zur Funktionsuebergabe des FileChooser Anwahlvorganges.
 * Hier werden die uebergebenen Parameter und Rueckgaben abgewickelt.
 */
public class CInChooserHelper 
{
  public CInChooserHelper(String InitDir, String FileExt, Object InInfo)
  {
    if(InitDir != null)
      this.InitDir = InitDir;
    if(FileExt != null)
      this.FileExt = FileExt;
    this.InInfo = InInfo;
  }

  public String InitDir = "";
  public String FileExt = "";
  public Object InInfo = null;
  public File ChosenFile = null;

  public void SetDirectory(String Path) {}

  public void FileAction(Object Info) throws Exception {}

}	// Ende Klasse CInChooserHelper
