/*
 * Manages a set of terrain area parts drawn as point paths, and derives crossings, path lengths,
 * areas and geometry models from them. Each path starts at an origin and is extended point by
 * point. CArea keeps the part list, the active part and a one-slot backup of the last removed
 * part. The inner class CPart holds one part's points, its per-segment crossing lists, bounding
 * box, buffer value and a geometry that is built only when needed. A part is built by BeginPart,
 * SetPartOrigin, repeated AddPartPoint and finally ClosePartPath or SetPartComplete, and only
 * complete parts produce a geometry model; BeginPart freezes the dialog state and completion
 * unfreezes it.
 */
package ValdeTo;

import ModBlend.CPointRef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JDialog;

public class CArea
{
/**
 * Coordinate reference code handed to every CGeoShape that this class and its parts create.
 */
private final int EPSG;                                                       // Unterstützte EPSG-Koordinatencode
private final CDlgMeasures BaseDlg;                                         // Basis-Dialogfenster für Messfunktionen
/**
 * Holds CPart objects; the accessors that take an Object check instanceof CPart and do nothing or
 * return false, null, 0 or -1 for anything else.
 */
protected ArrayList PartList = null;                                          // Liste der Teilflächen
/**
 * Single undo slot: each removal overwrites it and RestorePart empties it, so only the most
 * recently removed part can come back.
 */
private CPart WastedPart = null;                                           // Gelöschte Teilfläche zur Wiederherstellung
/**
 * Target of OnGeometryChanged and the first part searched by FindControlPoint; null when no part
 * exists.
 */
private CPart ActivePart = null;                                           // Derzeit aktive Teilfläche
public String Text = "";                                                           // Beschriftung des Objekts
public String File = "";                                                           // Verknüpfte Datei

public CArea(int BaseCRS, CDlgMeasures DlgMeasures)           // Konstruktor der Messklasse <Gelände-Teilfläche>
	{
	EPSG = BaseCRS; BaseDlg = DlgMeasures;

	try { PartList = new ArrayList<>(); }
	catch(Exception EX) { EX.printStackTrace(); }
	}

/**
 * Forwards the freeze flag together with the current part count to the measuring dialog; BeginPart
 * freezes and CPart.SetComplete unfreezes.
 */
private void ChangeStateFreeze(boolean Freezed)                         // Zustandsänderung der Teilflächenliste
	{
	BaseDlg.ChangeStateFreeze(Freezed, PartList.size());
	}


/**
 * Appends a fresh empty part, makes it active and freezes the dialog until the part is completed;
 * the origin is set separately through SetPartOrigin.
 */
public void BeginPart()                                                                 // Neue Geländefläche anlegen
	{
	try
		{
		CPart NewPart = new CPart();                                           // Neues Flächenobjekt erstellen
		PartList.add(NewPart);                                                   // Fläche der Liste hinzufügen
		SetActivePart(NewPart);                                                  // Neue Fläche aktivieren

		ChangeStateFreeze(true);
		}
	catch(Throwable EX) { EX.printStackTrace(); }
	}


/**
 * Removes a part, keeps it as backup and returns the remaining part count; a part not in the list
 * leaves everything unchanged. When the active part is removed, the part that moves into its index
 * becomes active, or the new last one if it was last. With [A, B, C], removing active B activates
 * C, removing active C activates B, and removing the only part leaves none active.
 */
public int RemovePart(Object Part)                                           // Geländefläche löschen
	{
	if(Part instanceof CPart)
		{
		int ActiveIndex = -1;                                                            // Index der aktiven Position

		// The index must be read before removal, because afterwards the part is no longer in the
		// list.
		if(Part == ActivePart)                                                      // Aktive Fläche soll gelöscht werden
			ActiveIndex = PartList.indexOf(ActivePart);                           // Index der aktiven Teilfläche

		if(PartList.remove(Part))
			{
			WastedPart = (CPart) Part;                                              // Gelöschte Teilfläche für Wiederherstellung

			if(ActiveIndex >= 0)                                                       // Neue aktive Fläche bestimmen
				{
				int Size;
				if((Size = PartList.size()) > 0)
					ActivePart = ActiveIndex < Size ? (CPart) PartList.get(ActiveIndex) : (CPart) PartList.get(Size - 1);
				else ActivePart = null;
				}

			HideProfile();
			}
		}

	return PartList.size();
	}


/**
 * Clears all parts but keeps only the last one in the backup slot, so RestorePart can bring back
 * just that one; the returned count is 0.
 */
public int RemoveParts()                                                               // Gesamte Geländeflächenliste löschen
	{
	int Size = PartList.size();

	if(Size > 0)
		{
		WastedPart = (CPart) PartList.get(Size - 1);
		PartList.clear(); ActivePart = null;

		HideProfile();
	 	}

	return PartList.size();
	}


/**
 * Re-appends the backed-up part at the end of the list, not at its former position, and makes it
 * active; returns false when the slot is empty.
 */
public boolean RestorePart()                                                          // Teilfläche wiederherstellen
	{
	if(WastedPart != null)
		{
		PartList.add(ActivePart = WastedPart);                                 // Zur Teilflächenliste hinzufügen
		WastedPart = null;                                                           // Sicherung ist verbraucht

		return true;
		}

	return false;
	}


public boolean IsPartClosed(Object Part)                                        // Geländefläche geschlossen
	{
	if(Part instanceof CPart) return ((CPart) Part).IsClosed();

	return false;
	}

public boolean IsPartComplete(Object Part)                                   // Geländefläche fertiggestellt?
	{	
	if(Part instanceof CPart) return ((CPart) Part).IsComplete();	

	return false;	
	}

public void SetPartComplete(Object Part)                                        // Geländefläche fertigstellen
	{	
	if(Part instanceof CPart) ((CPart) Part).SetComplete();	
	}

protected Object GetActivePart()                                               // Aktive Randbegrenzung
	{
	return ActivePart;
	}

/**
 * Indexes outside the list are ignored, leaving the active part unchanged.
 */
protected void SetActivePart(int PartIndex)                                      // Aktive Randbegrenzung setzen
	{
	if(PartIndex >= 0 && PartIndex < PartList.size())
	SetActivePart((CPart) PartList.get(PartIndex));
	}


/**
 * A null part is ignored, so the active part is never cleared through this method.
 */
private void SetActivePart(CPart Part)                                          // Randbegrenzung aktivieren
	{
	if(Part != null && Part != ActivePart)
	ActivePart = Part;
	}


public boolean HasBackup()                                                        // Flächenobjekt gelöscht?
	{
	return WastedPart != null;
	}


/**
 * Reaches the profile dialog through the measuring dialog chain and hides it; does nothing when
 * either one is missing.
 */
protected void HideProfile()                                                          // Profilansicht verbergen
	{
	JDialog DlgProfile = null;
	if(BaseDlg != null) DlgProfile = BaseDlg.DlgExt.MainFrame.MainExtension.DlgProfile;
	if(DlgProfile != null) DlgProfile.setVisible(false);
	}


/**
 * Copy with its own origin and point objects, made by CPart.clone.
 */
public Object GetPartClone(Object Part)                                     // Klon der Geländefläche
	{
	if(Part instanceof CPart) return(((CPart) Part).clone());

	return null;
	}


public CPoint GetPartOrigin(Object Part)                                      // Ursprung der Geländefläche
	{
	if(Part instanceof CPart) return(((CPart) Part).GetOrigin());

	return null;
	}


public boolean SetPartOrigin(Object Part, double GeoX, double GeoY)   // Ursprung der Geländefläche setzen
	{
	if(Part instanceof CPart) return(((CPart) Part).SetOrigin(GeoX, GeoY));

	return false;
	}


/**
 * Second-to-last point, the origin for a single point, null for none, as given by CPart.GetPreAnc.
 */
public CPoint GetPartPreAnc(Object Part)                                        // Vorherige Position der Geländefläche
	{
	if(Part instanceof CPart) return(((CPart) Part).GetPreAnc());

	return null;
	}


public CPoint GetPartAnchor(Object Part, CPointRef PtRef)                   // Anker für Entfernungsvektor
	{
	if(Part instanceof CPart) return(((CPart) Part).GetAnchor(PtRef));

	return null;
	}


/**
 * Returns the point before the referenced one. PointIdx 0 gives index -1 and therefore the origin.
 * A negative PointIdx, as used for the origin and for edge hits, wraps to the last point, or to
 * the second-to-last for a closed part whose last point repeats the origin. Example: a closed part
 * with 5 points and PointIdx -1 gives index 3. A null PtRef throws inside the try and yields null.
 */
public CPoint GetPartPrevious(Object Part, CPointRef PtRef)                // Vorherige Position vom Stützpunkt
	{
	if(Part instanceof CPart)
		{
		try
			{
			CPart AreaPart = (CPart) Part;

			int PtCount = GetPartPointCount(Part);
			int Index = PtRef.PointIdx - 1;
			if(Index < -1) Index = AreaPart.IsClosed() ? (PtCount - 2) : (PtCount - 1);

			if(Index >= 0 && Index < PtCount)
				return((CPoint) AreaPart.PtList.get(Index));
			else return(GetPartOrigin(Part));
			}
		catch(Throwable EX) { EX.printStackTrace(); }
		}

	return null;
	}


public int GetPartPointCount(Object Part)                                    // Stützpunktanzahl der Geländefläche
	{
	if(Part instanceof CPart) return(((CPart) Part).PtList.size());

	return 0;
	}


public Iterator GetPartPointsIterator(Object Part)                       // Iterator für Stützpunktliste
	{
	if(Part instanceof CPart) return(((CPart) Part).PtList.iterator());

	return null;
	}


/**
 * Merges the geometry of every part into one model; incomplete parts give null from
 * GetPartGeoShape and are skipped, so only complete parts contribute.
 */
public CGeoShape GetAreaGeoShape()                                        // Geodatenmodell Grundline/Geländefläche
{
CGeoShape GeoShape = new CGeoShape(EPSG);

for(CPart Part : (ArrayList<CPart>) PartList)
	{
	CGeoShape PartShape = Part.GetPartGeoShape();
	if(PartShape == null) continue;

	for(CPolygon Polygon : (Vector<CPolygon>) PartShape.Shapes)
		GeoShape.Add(Polygon);

	for(CLine Line : (Vector<CLine>) PartShape.Lines)
		GeoShape.Add(Line);

	for(CPoint Point : (Vector<CPoint>) PartShape.Points)
		GeoShape.Add(Point);
	}

return GeoShape;
}


/**
 * Same merge, but for each polygon, line and point added it also appends the index of its source
 * part to Shapes, Lines or Points, in the order the elements are added; any of these lists may be
 * null to skip that record.
 */
public CGeoShape GetAreaGeoShape(ArrayList Shapes, ArrayList Lines, ArrayList Points)   // Teil-Geomodell
{
CGeoShape GeoShape = new CGeoShape(EPSG);

int len = PartList.size();
for(int idx = 0; idx < len; idx++)
	{
	CPart Part = (CPart) PartList.get(idx);
	CGeoShape PartShape = Part.GetPartGeoShape();
	if(PartShape == null) continue;

	for(CPolygon Polygon : (Vector<CPolygon>) PartShape.Shapes)
		{
		GeoShape.Add(Polygon);
		if(Shapes != null) Shapes.add(new Integer(idx));
		}

	for(CLine Line : (Vector<CLine>) PartShape.Lines)
		{
		GeoShape.Add(Line);
		if(Lines != null) Lines.add(new Integer(idx));
		}

	for(CPoint Point : (Vector<CPoint>) PartShape.Points)
		{
		GeoShape.Add(Point);
		if(Points != null) Points.add(new Integer(idx));
		}
	}

return GeoShape;
}


public CGeoShape GetAreaPartShape(Object Part)                        // Geomodell der Geländefläche
	{
	if(Part instanceof CPart) return(((CPart) Part).GetPartGeoShape());

	return null;
	}


/**
 * Returns a copy, so changes made by the caller do not reach the part's box; null for a missing
 * box or for one with any NaN coordinate.
 */
public CRect GetPartBBox(Object Part)                                 // Rahmen der Geländefläche
	{
	if(Part instanceof CPart)
		{
		CRect BBox = ((CPart) Part).BBox;

		if(BBox != null && !BBox.IsPartialNaN())
		return(new CRect(BBox.Pt1X, BBox.Pt1Y, BBox.Pt2X, BBox.Pt2Y));
		}

	return null;
	}


public double GetPartBuffer(Object Part)                                      // Pufferung der Teilfläche
	{
	if(Part instanceof CPart)  return(((CPart) Part).Buffer);

	return 0;
	}


/**
 * -1 for non-parts; otherwise 1 for polygon, 2 for line or 3 for point, as decided by
 * CPart.GetPartShapeType.
 */
public int GetPartShapeType(Object Part)                                      // Geomodelltyp der Geländefläche
	{
	if(Part instanceof CPart) return(((CPart) Part).GetPartShapeType());

	return -1;
	}


// **********************************************************************************
// *** Kreuzungen der Geländefläche
// **********************************************************************************

private void CheckCrossPoint(CPoint L1Pt0, CPoint L1Pt1, CPoint L2Pt0, CPoint L2Pt1,   // Kreuzungspunkt ermitteln
                             ArrayList CPtsL1, ArrayList CPtsL2, int L1Idx, int L2Idx)
	{
	// Intersection of the two infinite lines. It is recorded only if it lies within both segments'
	// x and y ranges and differs from the start point of each segment, so a shared vertex where a
	// segment begins does not count as a crossing.
	CPoint CrossPt = new CPoint(0, 0);

	if(GetLineCrossPt(L1Pt0, L1Pt1, L2Pt0, L2Pt1, CrossPt))
		{
		// The min/max values serve as each segment's range for the test below and also show which
		// x direction the segment runs in.
		double L1Xmin, L1Xmax, L1Ymin, L1Ymax;
		if(L1Pt0.PosX < L1Pt1.PosX) { L1Xmin = L1Pt0.PosX; L1Xmax = L1Pt1.PosX; }
		else { L1Xmin = L1Pt1.PosX; L1Xmax = L1Pt0.PosX; }
		if(L1Pt0.PosY < L1Pt1.PosY) { L1Ymin = L1Pt0.PosY; L1Ymax = L1Pt1.PosY; }
		else { L1Ymin = L1Pt1.PosY; L1Ymax = L1Pt0.PosY; }

		double L2Xmin, L2Xmax, L2Ymin, L2Ymax;		
		if(L2Pt0.PosX < L2Pt1.PosX) { L2Xmin = L2Pt0.PosX; L2Xmax = L2Pt1.PosX; }
		else { L2Xmin = L2Pt1.PosX; L2Xmax = L2Pt0.PosX; }
		if(L2Pt0.PosY < L2Pt1.PosY) { L2Ymin = L2Pt0.PosY; L2Ymax = L2Pt1.PosY; }
		else { L2Ymin = L2Pt1.PosY; L2Ymax = L2Pt0.PosY; }

		if(CrossPt.PosX >= L1Xmin && CrossPt.PosX <= L1Xmax &&
	  	(CrossPt.PosY >= L1Ymin && CrossPt.PosY <= L1Ymax) &&
		(CrossPt.PosX >= L2Xmin && CrossPt.PosX <= L2Xmax) &&
	   (CrossPt.PosY >= L2Ymin && CrossPt.PosY <= L2Ymax) &&
	 	(CrossPt.PosX != L1Pt0.PosX || CrossPt.PosY != L1Pt0.PosY) &&
	   (CrossPt.PosX != L2Pt0.PosX || CrossPt.PosY != L2Pt0.PosY))
			{
			int size, idx;

			size = CPtsL1.size();
			// Keeps the crossing list ordered in travel direction: ascending x when the segment
			// starts at its smaller x, descending otherwise. The new point goes before the first
			// entry it precedes. A vertical segment never breaks the loop and so keeps its
			// crossings in insertion order. Example: a left-to-right list with x = 1, 3 and a new
			// x = 2 inserts at index 1.
			if(L1Xmin == L1Pt0.PosX)
				{
				for(idx = 0; idx < size; idx++)
					{
					CPoint SortPt = (CPoint) CPtsL1.get(idx);
					if(CrossPt.PosX < SortPt.PosX) break;
			  		}
		  		}
		  	else
		  		{
				for(idx = 0; idx < size; idx++)
					{
					CPoint SortPt = (CPoint) CPtsL1.get(idx);
					if(CrossPt.PosX > SortPt.PosX) break;
			  		}
			  	}

			// Each entry on L1 stores the index of L2, and each entry on L2 stores the index of
			// L1, so DelPartPoint can later find the entries that belong to a removed segment.
			CPtsL1.add(idx, new CIdxPoint(L2Idx, CrossPt.PosX, CrossPt.PosY));

			size = CPtsL2.size();
			if(L2Xmin == L2Pt0.PosX)
				{
				for(idx = 0; idx < size; idx++)
					{
					CPoint SortPt = (CPoint) CPtsL2.get(idx);
					if(CrossPt.PosX < SortPt.PosX) break;
					}
				}
			else
				{
				for(idx = 0; idx < size; idx++)
					{
					CPoint SortPt = (CPoint) CPtsL2.get(idx);
					if(CrossPt.PosX > SortPt.PosX) break;
			  		}
	  			}

			CPtsL2.add(idx, new CIdxPoint(L1Idx, CrossPt.PosX, CrossPt.PosY));
			}
		}

	CrossPt = null;
	}


/**
 * Tests segment PtIdx against every other segment except its direct neighbours and adds any
 * crossings found to both lists. Only segments whose crossing list already exists are visited,
 * because the loop is bounded by CPtsList.size(). Callers add the list for PtIdx just before
 * calling, so when segments are added in order each pair is checked once. Returns true unless an
 * exception occurs, including when nothing is tested.
 */
private boolean CheckCrossings(ArrayList PtsList, CPoint Origin, ArrayList CPtsList, int PtIdx)   // Kreuzungen überprüfen
	{
	boolean Result = false;

	try
		{
		int size;																						// Kreuzungen finden
		// Fewer than three segments contain no non-adjacent pair, so nothing is tested.
		if((size = CPtsList.size()) > 2 && PtIdx < size)
			{
			CPoint LRefPt0, LRefPt1 = (CPoint) PtsList.get(PtIdx);							// Referenzlinie
			
			// Segment 0 starts at the origin, which is not stored in the point list.
			if(PtIdx == 0) LRefPt0 = Origin;
			else LRefPt0 = (CPoint) PtsList.get(PtIdx - 1);
			ArrayList CPtsRef = (ArrayList) CPtsList.get(PtIdx);

			for(int idx = 0; idx < size; idx++)									// Mit allen anderen Linien überprüfen
			  	{
			  	// Skips PtIdx-1, PtIdx and PtIdx+1, since adjacent segments share an endpoint.
			  	if(idx < PtIdx - 1 || idx > PtIdx + 1)
			  		{
			  		CPoint LChkPt0, LChkPt1 = (CPoint) PtsList.get(idx);		// Überprüfungslinie
			  		if(idx == 0) LChkPt0 = Origin;
			  		else LChkPt0 = (CPoint) PtsList.get(idx - 1);
			  		ArrayList CPtsChk = (ArrayList) CPtsList.get(idx);

			  		CheckCrossPoint(LRefPt0, LRefPt1, LChkPt0, LChkPt1, CPtsRef, CPtsChk, PtIdx, idx);
			  		}
		  		}
		  	}

		Result = true;
		}
	catch(Throwable EX)
		{
		EX.printStackTrace();
		}

	return Result;
	}


/**
 * Rebuilds the crossing lists and the bounding box of the active part from scratch after its
 * points were edited, then drops its cached geometry. The buffer of the cached model is first
 * copied into Buffer, so a rebuilt model keeps it.
 */
public void OnGeometryChanged()                                   // Augenblickliche Flächengeometrie ändern
	{
	if(ActivePart != null)
		{
		CPoint Orig = ActivePart.GetOrigin();
		CRect BBox = new CRect(Orig.PosX, Orig.PosY, Orig.PosX, Orig.PosY);

		// Update Kreuzungsliste und Rahmen der aktuellen Flächenmessung
		ActivePart.IdxCross.clear();
		int len = ActivePart.PtList.size();
		for(int idx = 0; idx < len; idx++)
			{
			// The list for idx is added just before the check, so CheckCrossings compares segment
			// idx only with earlier segments and tests each pair once.
			ActivePart.IdxCross.add(idx, new ArrayList());
			CheckCrossings(ActivePart.PtList, ActivePart.GetOrigin(), ActivePart.IdxCross, idx);

			CPoint Point = (CPoint) ActivePart.PtList.get(idx);		// Rahmen aktualisieren
			if(Point.PosX < BBox.Pt1X) BBox.Pt1X = Point.PosX;
			if(Point.PosX > BBox.Pt2X) BBox.Pt2X = Point.PosX;
			if(Point.PosY < BBox.Pt1Y) BBox.Pt1Y = Point.PosY;
			if(Point.PosY > BBox.Pt2Y) BBox.Pt2Y = Point.PosY;
			}

		ActivePart.BBox = BBox;

		// Bestehendes Geomodell auf Pufferung prüfen
		if(ActivePart.GeoShape != null)
			{
			double OrgBuffer = 0;
			CGeoShape GeoShape = ActivePart.GeoShape;

			// Grunddaten extrahieren
			if(GeoShape.Points.size() > 0 &&
			((CPoint) GeoShape.Points.elementAt(0)).Buffer != 0)
				OrgBuffer = ((CPoint) GeoShape.Points.elementAt(0)).Buffer;

			if(GeoShape.Lines.size() > 0 &&
			((CLine) GeoShape.Lines.elementAt(0)).Buffer != 0)
				OrgBuffer = ((CLine) GeoShape.Lines.elementAt(0)).Buffer;

			if(GeoShape.Shapes.size() > 0 &&
			((CPolygon) GeoShape.Shapes.elementAt(0)).Buffer != 0)
				OrgBuffer = ((CPolygon) GeoShape.Shapes.elementAt(0)).Buffer;

			// Pufferungswert übertragen
			ActivePart.Buffer = OrgBuffer; ActivePart.GeoShape = null;
			}

		HideProfile();
		}
	}


/**
 * Appends a point after the last one, widens the part's box to include it and records the
 * crossings of the new segment with earlier ones. The box is only widened, so it relies on
 * SetOrigin having collapsed it onto the origin. Returns the CheckCrossings result, or false when
 * Part is not a CPart.
 */
public boolean AddPartPoint(Object Part, double GeoX, double GeoY)       // Neuen Stützpunkt anfügen
	{
	boolean Result = false;

	try
		{
		if(Part instanceof CPart)
			{
			CPart AreaPart = (CPart) Part;

			CRect BBox = AreaPart.BBox;
	  	  	int Index = AreaPart.PtList.size();
			if(GeoX < BBox.Pt1X) BBox.Pt1X = GeoX;
			if(GeoX > BBox.Pt2X) BBox.Pt2X = GeoX;
			if(GeoY < BBox.Pt1Y) BBox.Pt1Y = GeoY;
			if(GeoY > BBox.Pt2Y) BBox.Pt2Y = GeoY;

			AreaPart.PtList.add(Index, new CPoint(GeoX, GeoY));

			AreaPart.IdxCross.add(Index, new ArrayList());
			Result = CheckCrossings(AreaPart.PtList, AreaPart.GetOrigin(), AreaPart.IdxCross, Index);
			}
		}
	catch(Throwable EX) { EX.printStackTrace(); }

	return Result;
	}

/**
 * Removes the last point and its segment's crossing list, then removes from every earlier list the
 * entries whose idx names the removed segment. The part becomes open and incomplete again, so
 * GetPartGeoShape drops its geometry. Returns a copy of the new last point, or null when only the
 * origin is left. Example: with four points, index 3 is removed and a copy of point 2 is returned.
 */
public CPoint DelPartPoint(Object Part)                     // Letzten Stützpunkt der aktuellen Geländefläche löschen
	{
	try
		{
		if(Part instanceof CPart)
			{
			CPart AreaPart = (CPart) Part;

	  		int Index = AreaPart.PtList.size();
	  		// Post-decrement: the test uses the old size, and Index then holds the last valid
	  		// position.
	  		if(Index-- > 0)
		  		{
		  		AreaPart.PtList.remove(Index);		  		
		  		AreaPart.IdxCross.remove(Index);

		  		// Kreuzungen des gelöschten Punktes aus Liste entziehen
		  		for(int idx = 0; idx < Index; idx++)
			  		{
			  		ArrayList CPtList;
			  		if((CPtList = (ArrayList) AreaPart.IdxCross.get(idx)) != null)
			  			{
			  			int pdx = 0;
			  			while(pdx < CPtList.size())
			  				{
			  				CIdxPoint CPt = (CIdxPoint) CPtList.get(pdx);

			  				if(CPt.idx == Index)
			  					CPtList.remove(pdx);
			  				else pdx++;
			  				}
			  			}
			  		}

				AreaPart.Closed = false; AreaPart.Complete = false;
				if(Index > 0)
			  		{
			  		CPoint PrevPt = (CPoint) AreaPart.PtList.get(Index - 1);
			  		return(new CPoint(PrevPt.PosX, PrevPt.PosY));
			  		}
				else return null;
			 	}
			}
		}
	catch(Throwable EX) { EX.printStackTrace(); }

	return null;
	}


/**
 * Closes the path by appending a copy of the origin as the last point, so the closing segment gets
 * its own crossing list and is tested like any other. The part is then marked closed and complete,
 * which builds its geometry. With no points, only the flags are set.
 */
public void ClosePartPath(Object Part)                                         // Punktpolygon schließen
	{
    try
    	{
		if(Part instanceof CPart)
			{
			CPart AreaPart = (CPart) Part;

	  		int Index = AreaPart.PtList.size();
	  		if(Index > 0)
		  		{
		  		CPoint Origin = AreaPart.GetOrigin();
				// Because this is a separate copy, the closing point stays in place when SetOrigin
				// later moves the origin object.
				AreaPart.PtList.add(Index, new CPoint(Origin.PosX, Origin.PosY));

			    AreaPart.IdxCross.add(Index, new ArrayList());
			    CheckCrossings(AreaPart.PtList, Origin, AreaPart.IdxCross, Index);
				}

			AreaPart.Closed = true; AreaPart.SetComplete();
			HideProfile();
	 		}
		}
	catch(Throwable EX) { EX.printStackTrace(); }
	}


// **********************************************************************************
// *** Steuerpunkt in der Geländefläche finden
// **********************************************************************************

public CPointRef FindControlPoint(CRect Search, boolean SwitchActive)     // Steuerpunkt finden
	{
	// Searches the active part first, then the others in list order; SwitchActive also turns on
	// the edge search in each part. Only vertex and origin hits, whose Virtual flag is false, are
	// returned. An edge hit in a non-active part still makes that part active when SwitchActive is
	// set, and the search then goes on.
	CPointRef Result = null;

	if(ActivePart != null)
		{
		Result = ActivePart.FindControlPoint(Search, SwitchActive);								// Aktive Linie durchsuchen
		if(Result != null && !Result.Virtual) return(Result);
		}

	for(CPart Part : (ArrayList<CPart>) PartList)
		{
		if(Part == ActivePart) continue;
		if((Result = Part.FindControlPoint(Search, SwitchActive)) != null)	// Alle anderen durchsuchen
			{
			if(SwitchActive) SetActivePart(Part);
			if(!Result.Virtual) return(Result);
			}
		}

	return null;
	}


// **********************************************************************************
// *** Geometrische Konstruktionen
// **********************************************************************************

public boolean GetLineCrossPt(CPoint L1Pt0, CPoint L1Pt1,   // Schnittpunkt zweier Linien ermitteln
                              CPoint L2Pt0, CPoint L2Pt1, Object Pt)
	{
	// Intersects the two infinite lines through the given points and writes the result into Pt,
	// which must be a CPoint; returns false for two vertical lines or for equal slopes. Example:
	// (0,0)-(2,2) and (0,2)-(2,0) have slopes 1 and -1, so x = (0 - 2 + 0 - 0) / (-1 - 1) = 1 and
	// y = 1.
	try
		{
		CPoint CPt = (CPoint) Pt;

		double L1dX = L1Pt1.PosX - L1Pt0.PosX;							// Differenzen bestimmen
		double L2dX = L2Pt1.PosX - L2Pt0.PosX;

		// A vertical line has no slope, so its x is taken directly and y follows from the other
		// line.
		if(L1dX == 0)																	// L1 in X invariant (senkrecht)
			{
			if(L2dX == 0) return false;

			double gradL2 = (L2Pt1.PosY - L2Pt0.PosY) / L2dX;
			CPt.PosX = L1Pt0.PosX; CPt.PosY = L2Pt0.PosY + (gradL2 * (CPt.PosX - L2Pt0.PosX));

			return true;
			}
		else
			{
			if(L2dX == 0)
				{
				double gradL1 = (L1Pt1.PosY - L1Pt0.PosY) / L1dX;
				CPt.PosX = L2Pt0.PosX; CPt.PosY = L1Pt0.PosY + (gradL1 * (CPt.PosX - L1Pt0.PosX));

				return true;
			  	}
			}

		double gradL1 = (L1Pt1.PosY - L1Pt0.PosY) / L1dX;		// Steigungen bestimmen
		double gradL2 = (L2Pt1.PosY - L2Pt0.PosY) / L2dX;

		if(gradL1 == gradL2) return false;

		// Solves y1 + g1(x - x1) = y2 + g2(x - x2) for x.
		CPt.PosX = (L1Pt0.PosY - L2Pt0.PosY + gradL2*L2Pt0.PosX - gradL1*L1Pt0.PosX) / (gradL2 - gradL1);
		CPt.PosY = L1Pt0.PosY + gradL1 * (CPt.PosX - L1Pt0.PosX);

		return true;
		}
	catch(Throwable EX)
		{
		EX.printStackTrace(); return false;
		}
	}


/**
 * Works from squared side lengths: aa + bb - cc equals twice the dot product of CA and CB, so the
 * root gives |CA|·|CB|·sin C and half of it is the area. Example: A (0,0), B (3,0), C (0,4) gives
 * aa 25, bb 16, cc 9, the root of 400 - 256 = 12 and an area of 6.
 */
public double GetTriangleArea(CPoint PtA, CPoint PtB, CPoint PtC)// Fläche des Dreiecks nach Heron
	{
	double aa = (PtB.PosX - PtC.PosX) * (PtB.PosX - PtC.PosX) + (PtB.PosY - PtC.PosY) * (PtB.PosY - PtC.PosY);
	double bb = (PtC.PosX - PtA.PosX) * (PtC.PosX - PtA.PosX) + (PtC.PosY - PtA.PosY) * (PtC.PosY - PtA.PosY);
	double cc = (PtA.PosX - PtB.PosX) * (PtA.PosX - PtB.PosX) + (PtA.PosY - PtB.PosY) * (PtA.PosY - PtB.PosY);

	return(0.5 * (Math.sqrt(aa * bb - 0.25 * (aa + bb - cc) * (aa + bb - cc))));
	}


// **********************************************************************************
// *** Summenstrecke der Geländefläche ermitteln
// **********************************************************************************

public double GetDistance(Object Part, CPoint GeoPt, CCtrlImage.doubleBox LastSegm)    // Summenstrecke
	{
	double Last = 0;
	double Distance = 0;

	// Sums the leg lengths from the origin through every point; for an open part, the leg from the
	// last point to GeoPt is added as well. With no points, the result is just the distance from
	// the origin to GeoPt, and a missing origin yields 0. Example: origin (0,0), points (3,4) and
	// (3,0), GeoPt (0,0) give 5 + 4 + 3 = 12, with LastSegm 3.
	if(Part instanceof CPart)
		{
		CPart AreaPart = (CPart) Part;
		CPoint Origin;

		if((Origin = AreaPart.GetOrigin()) != null)								// Startpunkt übergeben
			{
			try
				{
				if(AreaPart.PtList.isEmpty())												// Leere Liste = 1. Punkt
					{
					if(GeoPt != null)
						{
				  		double ExtX = Origin.PosX - GeoPt.PosX;
				  		double ExtY = Origin.PosY - GeoPt.PosY;

				  		Distance = Math.sqrt(ExtX*ExtX + ExtY*ExtY);
				  		if(LastSegm != null) LastSegm.Value = Distance;
						}
				  	}
				else
					{
				  	Iterator iter = AreaPart.PtList.iterator();						// Punktliste laden

				  	double PosX = Origin.PosX;												// Positionswerte
				  	double PosY = Origin.PosY;

				  	while(iter.hasNext())													// Distanz ermitteln
						{
				  		CPoint Point = (CPoint) iter.next();

				  		double ExtX = PosX - Point.PosX;
				  		double ExtY = PosY - Point.PosY;

				  		PosX = Point.PosX;													// X-Position übertragen
				  		PosY = Point.PosY;													// Y-Position übertragen

				  		Last = Math.sqrt(ExtX*ExtX + ExtY*ExtY);
				  		Distance += Last;
						}

					if(!AreaPart.IsClosed() && GeoPt != null)
						{
						double ExtX = PosX - GeoPt.PosX;								// X-Position überprüfen
						double ExtY = PosY - GeoPt.PosY;								// Y-Position überprüfen

				  		Last = Math.sqrt(ExtX*ExtX + ExtY*ExtY);
				  		Distance += Last;
						}

					// Without the GeoPt leg, this is the last stored leg, which for a closed part
					// is the closing leg back to the origin.
					if(LastSegm != null) LastSegm.Value = Last;
					}
				}
			catch(Throwable EX) { EX.printStackTrace(); }
			}
		}

	return Distance;
	}


// **********************************************************************************
// *** Fläche der Geländefläche berechnen
// **********************************************************************************

public double GetArea(Object Part, CPoint GeoPt)                             // Flächenermittlung
	{
	// Signed trapezoid sum over the path from the origin, with each crossing point inserted as an
	// extra vertex. The sign of Weight flips at every crossing, so contributions after a crossing
	// enter with the opposite sign of those before it, and the absolute value is taken at the end.
	// Returns 0 when there are no points, no origin, or on any exception.
	double Area = 0;

	if(Part instanceof CPart)
		{
		CPart AreaPart = (CPart) Part;
		CPoint Origin;

		if((Origin = AreaPart.GetOrigin()) != null)						// Startpunkt übergeben
			{
			try
				{
				double Weight = 0.5;
				if(AreaPart.PtList.size() > 0)
					{
					// Listen duplizieren um Veränderung der Originale zu vermeiden
				    ArrayList PtsCopy = (ArrayList) AreaPart.PtList.clone();
				    ArrayList CrossCopy = (ArrayList) AreaPart.IdxCross.clone();

				    // An open part is closed only for the calculation: GeoPt, if given, and then
				    // the origin are appended to the copies as extra points, with their crossings.
				    // A closed part already ends on a copy of the origin.
				    if(!AreaPart.IsClosed())
						{
						// Kopie der Kreuzungslisten erzeugen
						int CrossNum = CrossCopy.size();
						for(int idx = 0; idx < CrossNum; idx++)
							{
							ArrayList CPtsList = (ArrayList) CrossCopy.get(idx);
							// CheckCrossings also inserts into the lists of other segments, so
							// each list must be copied before the extra segments are tested.
							CrossCopy.set(idx, CPtsList.clone());
							}

						// Fiktive Punkt/Kreuzungen anfügen
						if(GeoPt != null)
							{
							int cnt = PtsCopy.size();
							PtsCopy.add(cnt, GeoPt);
							CrossCopy.add(cnt, new ArrayList());
							CheckCrossings(PtsCopy, Origin, CrossCopy, cnt);
							}

						int cnt = PtsCopy.size();
						PtsCopy.add(cnt, Origin);
						CrossCopy.add(cnt, new ArrayList());
						CheckCrossings(PtsCopy, Origin, CrossCopy, cnt);
						}

			   	// Flächenermittlung durch Koordinatenumlaufsumme
	  	  		double PtX = Origin.PosX;
				double PtY = Origin.PosY;

			    // Example for the closed square with origin (0,0) and points (4,0), (4,3), (0,3),
			    // (0,0): the terms are 0, 0, (0-4)·(3+3)·0.5 = -12 and 0, giving 12 after the sign
			    // fix.
			    int PtNum = PtsCopy.size();
			    for(int idx = 0; idx < PtNum; idx++)
					{
			    	ArrayList CPtsList = (ArrayList) CrossCopy.get(idx);

					int CrossNum;
					if((CrossNum = CPtsList.size()) > 0)
						{
				    	for(int cnt = 0; cnt < CrossNum; cnt++)
				    		{
				    		CIdxPoint CPt = (CIdxPoint) CPtsList.get(cnt);

				    		// Crossings are visited in their stored travel order, each becoming an
				    		// intermediate vertex between the previous position and the segment's
				    		// end point.
				    		Area = Area + (CPt.PosX - PtX)*(CPt.PosY + PtY)*Weight;
				    		PtX = CPt.PosX; PtY = CPt.PosY; Weight = -Weight;
			    			}
			    		}

					CPoint SPt = (CPoint) PtsCopy.get(idx);
					Area = Area + (SPt.PosX - PtX)*(SPt.PosY + PtY)*Weight;
		  			PtX = SPt.PosX; PtY = SPt.PosY;
					}

				// Ausgabe muss immer positiv sein
  				if(Area < 0) Area *= -1.0;

  				CrossCopy = null;
  				PtsCopy = null;
				Object O = null;
				}
				}
			catch(Throwable EX)
				{
				Area = 0; EX.printStackTrace();
				}
	 		}
	  	}

	return Area;
	}


// **********************************************************************************
// *** Geländefläche als geometrisches Objekt
// **********************************************************************************

class CIdxPoint extends CPoint																						// Kreuzungspunkt
  {
  /**
   * Index of the other segment that crosses at this point; DelPartPoint removes entries by this
   * value.
   */
  public int idx = 0;

  public CIdxPoint(int Index, double GeoX, double GeoY)											// Konstruktor Stützpunkt
	  {
	  super(GeoX, GeoY);

	  idx = Index;
	  }
	}


/**
 * One area part. Being an inner class, each instance belongs to its CArea and uses that CArea's
 * EPSG, BaseDlg and ChangeStateFreeze, while CArea reads and writes the part's fields directly.
 */
class CPart implements Cloneable																						// Teilfläche
	{
	/**
	 * Updated by SetOrigin, AddPartPoint, OnGeometryChanged and MakePartGeoShape.
	 */
	protected CRect BBox = null;							// Begrenzender Rahmen
	/**
	 * Built when first requested by GetPartGeoShape and discarded when the origin or the geometry
	 * changes.
	 */
	private CGeoShape GeoShape = null;								// Geomodell
	protected double Buffer = 0;									// Pufferungswert
	/**
	 * Points that follow the origin; the origin itself is not stored here.
	 */
	protected ArrayList PtList = null;								// Liste der Stützpunkte
	/**
	 * Parallel to PtList: entry i holds the CIdxPoint crossings of the segment that ends at
	 * PtList[i].
	 */
	protected ArrayList IdxCross = null;						// Liste der Kreuzungen

	private CPoint Origin = null;										// Startpunkt der Linie
	private boolean Closed = false;									// Linie geschlossen?
	private boolean Complete = false;								// Fertiggestellt?

	public CPart()																							// Konstruktor
		{
	 	BBox = new CRect();
		PtList = new ArrayList();
	    IdxCross = new ArrayList();
		}

	/**
	 * Copies the origin and each point into new objects, while BBox, IdxCross and GeoShape still
	 * refer to the same objects as in the source part. On failure the exception is printed and
	 * null is returned.
	 */
	public Object clone()																				// Klon erzeugen
		{
		Object Cloned = null;

		try
			{
			Cloned = super.clone();
			CPart ClonePart = (CPart) Cloned;

			if(ClonePart.Origin != null)
				ClonePart.Origin = new CPoint(ClonePart.Origin.PosX, ClonePart.Origin.PosY);
			if(ClonePart.PtList != null)
				{
		 		ArrayList CloneList = new ArrayList(ClonePart.PtList.size());
		 		Iterator Points = ClonePart.PtList.iterator();

		 		while(Points.hasNext())
					{
			  		CPoint Point = (CPoint) Points.next();
			  		CloneList.add(new CPoint(Point.PosX, Point.PosY));
					}

		 		ClonePart.PtList = CloneList;
		  		}
				}
		catch(Exception EX) { EX.printStackTrace(); }

		return Cloned;
		}


	public boolean IsClosed()																												// Polygon geschlossen?
		{
		return Closed;
		}


	public boolean IsComplete()																											// Polygon fertiggestellt?	
		{
		return Complete;
		}


	/**
	 * Also unfreezes the dialog and builds the geometry model at once.
	 */
	public void SetComplete()																											// Polygon fertigstellen	
		{
		Complete = true; ChangeStateFreeze(false);
		MakePartGeoShape();
		}


	/**
	 * On the first call the origin is created and the box collapsed onto it. Later calls move the
	 * existing origin object in place, so every reference to it sees the new position, and the box
	 * is left unchanged. The cached geometry is dropped in both cases.
	 */
	public boolean SetOrigin(double GeoX, double GeoY)																		// Startpunkt der Linie setzen
		{
		boolean Result = false;

		try
			{
			if(Origin != null)
				{
				Origin.PosX = GeoX; Origin.PosY = GeoY;
				}
			else
				{
				Origin = new CPoint(GeoX, GeoY);
				BBox.Pt2X = BBox.Pt1X = GeoX; BBox.Pt2Y = BBox.Pt1Y = GeoY;
				}

			GeoShape = null; Result = true;
			}
   		catch(Throwable EX) { EX.printStackTrace(); }

		return Result;
		}


	public CPoint GetOrigin()																									// Startpunkt der Linie
		{
		return Origin;
		}


	/**
	 * Second-to-last point; with a single point the origin stands in, and with no points or no
	 * origin the result is null.
	 */
	public CPoint GetPreAnc()																								  // Vorletzter Stützpunkt
		{
		CPoint PreAnc = null;

		if(Origin != null)																						// Startpunkt
			{
			if(PtList.size() > 1)																			// Vorletzter Punkt
				PreAnc = (CPoint) PtList.get(PtList.size() - 2);

			if(PreAnc == null && PtList.size() > 0)											// Startpunkt im Einzelpunktfall
				PreAnc = Origin;
	 		}

		return PreAnc;
		}


	/**
	 * With a reference, returns the point after it, wrapping to the first point for a closed part.
	 * Past the end of an open part the origin is used. Without a reference, returns the last
	 * point, or the origin if there are no points. Null only when there is no origin.
	 */
	public CPoint GetAnchor(CPointRef PtRef)																		// Anker für Entfernungsvektor
		{
		CPoint Anchor = null;

		if(Origin != null)																						// Startpunkt
			{
			try
				{
	    		if(PtRef != null)																				// Anker aus Listenposition
					{
					int ListSize = PtList.size();
					int Index = PtRef.PointIdx + 1;

					if(Index >= ListSize) Index = Closed ? 0 : -1;

					if(Index >= 0 && Index < ListSize)
								Anchor = (CPoint) PtList.get(Index);
						}
				else
			  		{
			  		if(PtList.size() > 0)																	// Anker vom letzten Polygonpunkt
		  				Anchor = (CPoint) PtList.get(PtList.size() - 1);
			  		}

				if(Anchor == null) Anchor = Origin;											// Fallback: Startpunkt
				}
			catch(Throwable EX) { EX.printStackTrace(); }
			}

		return Anchor;
		}


	/**
	 * Counts the origin as a point. While the part is incomplete, a non-zero type preset in the
	 * dialog state wins; otherwise 1 point gives 3 (point), 2 points give 2 (line) and 3 or more
	 * give 1 (polygon). A complete part is a polygon only when closed with more than 3 points, for
	 * example the origin, two points and the closing copy of the origin; otherwise it is a line
	 * for 2 or more points and a point for 1.
	 */
	public int GetPartShapeType()																								// Geometrietyp der Fläche
		{
		int Type, Size = PtList.size() + 1;																	// Anzahl der Punkte
		int BaseType = BaseDlg.State.ShapeType;															// Angabe des Geometrietyps

		if(!IsComplete())
			{
			if(BaseType != 0) return(BaseType);

			if(Size < 2) Type = 3;
			else
				{
				if(Size < 3) Type = 2;
				else Type = 1;
				}
		 	}
		else
			{
			if(IsClosed() && Size > 3)
				Type = 1;																					// Polygon
			else
				{
				if(Size > 1) Type = 2;															// Linie
				else Type = 3;																		// Punkt
			 	}
		  	}

		return Type;
		}


	/**
	 * Incomplete parts always yield null and lose their cache; complete ones build the model on
	 * the first request.
	 */
	public CGeoShape GetPartGeoShape()																							// Geomodell
		{
		if(!Complete) GeoShape = null;
		else
	 		{
			if(GeoShape == null) MakePartGeoShape();
			}

		return GeoShape;
		}


	/**
	 * Builds coordinate arrays with the origin first, recomputes the bounding box from them and
	 * wraps them in one polygon, line or point according to GetPartShapeType, carrying over
	 * Buffer. A point type uses only the origin. Does nothing unless the part is complete and has
	 * an origin, and the cache is set only for a non-empty model.
	 */
	private void MakePartGeoShape()																									// Geomodell
		{
		int Size = 0, Index = 1; double PtsX[] = null, PtsY[] = null;

		CPoint Orig; Iterator Points;
		if(Complete && (Orig = Origin) != null && (Points = PtList.iterator()) != null)
			{
			Size = PtList.size() + Index;																// Anzahl der Punkte

			PtsX = new double[Size]; PtsY = new double[Size];					// Arrays für Koordinaten

			PtsX[0] = Orig.PosX; PtsY[0] = Orig.PosY;									// Startpunkt der Linie

	  		CRect BBox = new CRect(Orig.PosX, Orig.PosY, Orig.PosX, Orig.PosY);

	  		while(Points.hasNext())                                						// Liste der Punkte verwalten
				{
	  			CPoint Point = (CPoint) Points.next();

	  			PtsX[Index] = Point.PosX; PtsY[Index] = Point.PosY;

		  		if(Point.PosX < BBox.Pt1X) BBox.Pt1X = Point.PosX;
		  		if(Point.PosX > BBox.Pt2X) BBox.Pt2X = Point.PosX;
		  		if(Point.PosY < BBox.Pt1Y) BBox.Pt1Y = Point.PosY;
		  		if(Point.PosY > BBox.Pt2Y) BBox.Pt2Y = Point.PosY;

			  	Index++;
				}

			CGeoShape PartShape = new CGeoShape(EPSG);											// Geomodell erstellen

			int Type = GetPartShapeType();																// Objekttyp bestimmen

			if(Type == 1)                                												// Objekttyp = Polygon
				{
				PartShape.Add(new CPolygon(PtsX, PtsY, BBox));
				((CPolygon) PartShape.Shapes.elementAt(0)).Buffer = Buffer;
				}
			else if(Type == 2)                                 	  			// Objekttyp = Linie
				{
				PartShape.Add(new CLine(PtsX, PtsY, BBox));
				((CLine) PartShape.Lines.elementAt(0)).Buffer = Buffer;
				}
			else if(Type == 3)                                							// Objekttyp = Punkt
				{
				PartShape.Add(new CPoint(PtsX[0], PtsY[0]));
				((CPoint) PartShape.Points.elementAt(0)).Buffer = Buffer;
			  	}

			// The box is replaced even when the model turns out empty.
			this.BBox = BBox;																						// Rahmen übertragen

			if(!PartShape.IsEmpty()) GeoShape = PartShape;
			}
		}


	/**
	 * Projects Tip onto the segment from PrvPt to Pt and clamps the projection factor r to the
	 * segment. It returns a virtual reference with index -1 when that nearest point lies in
	 * Search, borders included. A zero-length segment yields null. Example: PrvPt (0,0), Pt
	 * (10,0), Tip (4,3) give l = 100, r = 40 / 100 = 0.4 and the nearest point (4,0).
	 */
	protected CPointRef FindEdgePoint(CPoint Tip, CRect Search,	CPoint Pt, CPoint PrvPt)	// Kantenpunkt suchen
		{
		double NearX, NearY;

		double DiffX = Pt.PosX - PrvPt.PosX;						// X-Differenz
		double DiffY = Pt.PosY - PrvPt.PosY;						// Y-Differenz

		double l, r;
		if((l = DiffX * DiffX + DiffY * DiffY) != 0)
			{
			r = ((Tip.PosX - PrvPt.PosX) * DiffX + (Tip.PosY - PrvPt.PosY) * DiffY) / l;

			if(r <= 0.0) { NearX = PrvPt.PosX; NearY = PrvPt.PosY; }
	   		else
				{
				if(r >= 1.0) { NearX = Pt.PosX; NearY = Pt.PosY; }
			    else
					{
				    NearX = PrvPt.PosX + r * DiffX; NearY = PrvPt.PosY + r * DiffY;
			 		}
				}

			if(NearX >= Search.Pt1X && NearX <= Search.Pt2X &&
			NearY >= Search.Pt1Y && NearY <= Search.Pt2Y)
				return new CPointRef(new CPoint(NearX, NearY), null, null, -1, -1.0, true);
			else return null;
		 	}
		else return null;
		}


	/**
	 * A box that misses Search rejects the part at once. Points must lie strictly inside Search
	 * and are tested in list order; when OnEdge is set, the edge from each point's predecessor is
	 * tested right after that point. The origin and the edge from the origin to the first point
	 * come last, and the first hit wins.
	 */
	public CPointRef FindControlPoint(CRect Search,	boolean OnEdge)					// Steuerpunkt finden
		{
		CPoint PrvPt = null, TipPt = null; CPointRef EdgeRef = null;

		if(BBox != null && !BBox.Intersects(Search)) return null;

		if(OnEdge && PtList.size() > 0)
			TipPt = new CPoint((Search.Pt1X + Search.Pt2X) / 2, (Search.Pt1Y + Search.Pt2Y) / 2);

		int len = PtList.size();
		for(int idx = 0; idx < len; idx++)
			{
			CPoint Pt = (CPoint) PtList.get(idx);

			if(Search.Pt1X < Pt.PosX && Search.Pt2X > Pt.PosX && Search.Pt1Y < Pt.PosY && Search.Pt2Y > Pt.PosY)
				return new CPointRef(Pt, null, null, idx, -1.0, false);

			if(OnEdge && PrvPt != null)
				if((EdgeRef = FindEdgePoint(TipPt, Search, Pt, PrvPt)) != null)
					return EdgeRef;

			PrvPt = Pt;
		  	}

		if(Origin != null)
			{
			if(Search.Pt1X < Origin.PosX && Search.Pt2X > Origin.PosX && Search.Pt1Y < Origin.PosY && Search.Pt2Y > Origin.PosY)
				return new CPointRef(Origin, null, null, -1, -1.0, false);

			// TipPt is only set when points exist, so PtList.get(0) is valid here.
			if(TipPt != null && (PrvPt = (CPoint) PtList.get(0)) != null)
				if((EdgeRef = FindEdgePoint(TipPt, Search, PrvPt, Origin)) != null)
					return EdgeRef;
	 		}

		return null;
		}
	}
}
