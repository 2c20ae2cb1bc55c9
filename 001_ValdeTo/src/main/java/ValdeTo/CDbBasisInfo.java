/*
 * Counts the places in the ORTE table that match the main frame's municipality filter, using a
 * background thread, and warns when the configured geo or parcel EPSG codes differ from the
 * internal one. OrtCount is -1 while counting. A one-shot 10 s Swing timer sets it to 0 if no
 * result has arrived by then. A count that arrives later still overwrites it. Failures are
 * reported through delayed error messages rather than thrown.
 */
package ValdeTo;

import SqlSet.ISqlSet;
import SqlSet.SetBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.Timer;

/**
 * Schlüsselbasis
 */
public class CDbBasisInfo implements Runnable
{ private CMainFrame MainFrame=null;
  /**
   * -1 means the count is not yet known; volatile because the counting thread and the timer write
   * it while other threads read it.
   */
  private volatile int OrtCount=-1;

  /*** Konstruktor ***/
  public CDbBasisInfo(CMainFrame mainFrame)
  { MainFrame=mainFrame;
  }

  /***
   Umfrage
  ***/
  /** Anfrage, ob die Umfrage noch läuft */
  public boolean isCounting() { return OrtCount<0; }
  /** Anfrage, ob die Umfrage beendet ist */
  public boolean hasCounted() { return OrtCount>=0; }
  /** Anfrage, ob die Anzahl der Orte gering ist */
  public boolean notExeeds() { return OrtCount>=0 && OrtCount<800; }
  /** Anzahl der Orte */
  public int getCount() { return OrtCount; }
  /** Anzahl abfragen und letzten Stand zeigen */
  public void StartCount()
  { if(hasCounted())
      MainFrame.MessageBox("Die Anzahl der Orte ist bekannt ("+OrtCount+").",2);
    else
      new Thread(this).start();
  }

  /** Zählt die Orte; ein Timer setzt OrtCount nach 10 s auf 0, falls noch kein Ergebnis vorliegt */
  public void run()
  { int InternEPSG=MainFrame.GetInternEPSG(), GeoEPSG=-1, FlstEPSG=-1;
    int Records=-1;
    // Fires once after 10000 ms on the event thread, synchronized on this object like the final
    // assignment below.
    Timer SqlTimeOut=new Timer(10000,null);
    SqlTimeOut.setRepeats(false);
    SqlTimeOut.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { synchronized(CDbBasisInfo.this) { if(OrtCount<0) OrtCount=0; }
      }

    });
    SqlTimeOut.start();

    try
    { String GeoConnect=MainFrame.GetGeoConnect();
      String Error,SelectStr;
      SetBox Result=new SetBox();
      ISqlSet SqlSet=MainFrame.GetMainInterface();
      int DbType=SqlSet.getDatabaseType(GeoConnect);
      if(MainFrame.IsDiagMode()) System.out.println("DbType: GetDataBaseType => "+MainFrame.GetMainInterface().getDatabaseType());
      // The table name depends on the database type: types 1 and 4 use RIS.ORTE, type 2 uses
      // RIS_ORTE on "StdConnect" and ORTE otherwise, and type 5 uses ORTE; any other type passes
      // the text "Unknown Database Type" as the statement.
      switch(DbType)
      {case 1: case 4:
         SelectStr="Select Count(GEMNR) from RIS.ORTE where "+MainFrame.GetGkzWhere("GEMNR"); break;
       case 2:
         if(GeoConnect.compareTo("StdConnect")==0)
           SelectStr="Select Count(GEMNR) from RIS_ORTE where "+MainFrame.GetGkzWhere("GEMNR");
         else
           SelectStr="Select Count(GEMNR) from ORTE where "+MainFrame.GetGkzWhere("GEMNR");
         break;
       case 5:
         SelectStr="Select Count(GEMNR) from ORTE where "+MainFrame.GetGkzWhere("GEMNR"); break;
      default: SelectStr="Unknown Database Type";
      }
      // sqlSelect returns null on success and an error text otherwise.
      if((Error=SqlSet.sqlSelect(GeoConnect,SelectStr,Result))!=null)
        System.err.println("COrtCount: ERROR = "+Error+"SQL = "+SelectStr);
      else
      { if(Result.Set!=null && (Records=Result.Set.length)>0)
        { if(Result.Set[0][0] instanceof Integer)
            Records=((Integer)Result.Set[0][0]).intValue();
          else if(Result.Set[0][0] instanceof Double)
            Records=((Double)Result.Set[0][0]).intValue();
          else if(Result.Set[0][0] instanceof BigDecimal)
            Records=((BigDecimal)Result.Set[0][0]).intValue();
          if(MainFrame.IsDiagMode()) System.out.println("OrtCount = "+Records);
        }
      }

      System.out.println("GeoEPSG = "+(GeoEPSG=MainFrame.MainExtension.GetGeoEPSG()));
      // EPSG 25832 is treated as the internal UTM32 base when that is the internal system, so the
      // comparison below does not report a mismatch.
      if(GeoEPSG==25832 && InternEPSG==CGeoTrans.BaseUTM32)
        GeoEPSG=CGeoTrans.BaseUTM32;
      System.out.println("FlstEPSG = "+(FlstEPSG=MainFrame.MainExtension.GetFlstEPSG()));
      if(FlstEPSG==25832 && InternEPSG==CGeoTrans.BaseUTM32)
        FlstEPSG=CGeoTrans.BaseUTM32;
    }
    catch(Throwable ex) { ex.printStackTrace(); }

    // When Records stays -1, OrtCount keeps whatever it has, which is 0 if the timer has already
    // fired.
    if(Records>=0) synchronized(this) { OrtCount=Records; } // anderenfalls bleibt OrtCount gelöscht (isCounting() true)
    else MainFrame.DelayErrorMessage("Die Anzahl der Orte konnte nicht ermittelt werden.");

    // No EPSG mismatch is reported when the internal system is BaseGKK4.
    if(InternEPSG!=GeoEPSG && InternEPSG!=CGeoTrans.BaseGKK4)
      MainFrame.DelayErrorMessage("GeoEPSG ("+MainFrame.MainExtension.GetGeoEPSG()+") != InternEPSG ("+InternEPSG+").");
    if(InternEPSG!=FlstEPSG && InternEPSG!=CGeoTrans.BaseGKK4)
      MainFrame.DelayErrorMessage("FlstEPSG ("+MainFrame.MainExtension.GetFlstEPSG()+") != InternEPSG ("+InternEPSG+").");
  }

}
