package ValdeTo;

/**
 * Diese Klasse fuehrt je nach Referenztyp eine Methode der referenzierten
 * Komponente in einem eigenen Thread aus.
 */
public class CGenericReadThread extends Thread {

	private Object Reference = null;
	private Object Parameter = null;
	private int RefType = 0;

	static final int CtlImgPrint = 1;	// Ref: CCtrlImage
	static final int DlgAreaRead = 2;	// Ref: CDlgArea
	static final int CtlTableRead = 3;	// Ref: CDlgTableSel
	static final int DlgRosaGRead = 4;	// Ref: CDlgRosa
	static final int DlgRosaFRead = 5;	// Ref: CDlgRosa
	static final int MenBuildWms = 6;	// Ref: CMainFrame
	static final int MenBuildLoca = 7;	// Ref: CMainFrame
	static final int MenViewFkz = 8;	// Ref: CMainFrame
	static final int MenViewGkz = 9;	// Ref: CMainFrame

	/** Konstruktor bietet ein Argument zur Referenzfestlegung und einen Referenztyp
	 * zur Festlegung der Methode welche benutzt werden muss.
	 * @param Ref
	 * @param Type
	 */
	public CGenericReadThread(Object Ref, int Type) {
		Reference = Ref;
		RefType = Type;
	}

	/** Konstruktor bietet ein Argument zur Referenzfestlegung und einen Referenztyp
	 * zur Festlegung der Methode welche benutzt werden muss. Dieser Konstruktor ist
	 * wie oben, zusaetzlich kann ein Parameter uebergeben werden.
	 * @param Ref
	 * @param Type
	 * @param Param
	 */
	public CGenericReadThread(Object Ref, int Type, Object Param) {
		Reference = Ref;
		RefType = Type;
		Parameter = Param;
	}

	/**
	 * Je nachdem welcher Referenztyp angegeben wurde wird hier die entsprechende
	 * Methode aufgerufen. Dabei wird das Referenzargument in den entsprechenden Typ
	 * umgewandelt.
	 */
	public void run() {
		try {
			switch(RefType) {
				case CtlImgPrint:		// Ref: CCtrlImage
					((CCtrlImage)Reference).PrintSpooler();
					break;
				case DlgAreaRead:		// Ref: CDlgArea
					((CDlgArea)Reference).InitTable();
					break;
				case CtlTableRead:		// Ref: CDlgTableSel
					((CDlgTableSel)Reference).InitTable();
					break;
				case DlgRosaGRead:		// Ref: CDlgRosa
					((CDlgRosa)Reference).ReadGeneralTab();
					break;
				case DlgRosaFRead:		// Ref: CDlgRosa
					((CDlgRosa)Reference).ReadFeatureTab();
					break;
				case MenBuildWms:		// Ref: CMainFrame
					((CMainFrame)Reference).RestoreWmsLayers((String[])Parameter);
					break;
				case MenBuildLoca:		// Ref: CMainFrame
					((CMainFrame)Reference).RestoreLocaLayers((String[])Parameter);
					break;
				case MenViewFkz:		// Ref: CMainFrame
					((CMainFrame)Reference).ViewFkz((String)Parameter);
					break;
				case MenViewGkz:		// Ref: CMainFrame
					((CMainFrame)Reference).ViewGkz((String)Parameter);
					break;
			}	// Ende switch
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}	// Ende run

}	// Ende Klasse CGenericReadThread
