package ValdeTo;
import ModBlend.CPointRef;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.print.Printable;
import java.text.DecimalFormat;
import java.util.Date;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

//
// Methods for handling mouse controlled map displays (including control of tool dependent
// behaviour and measure primitives).
//
// Interface:
//    IExternModule
//

public class CCtrlImage extends JComponent implements Printable, IExternModule
{
	//
	// Module references:
	// ==================
	private CMainFrame MainFrame = null;
	private CMapManager MapMan = null;
	private CImgInfo ImgInfo = null;
	private Timer Snapper = null;
	private CFeatureQueryThread DatThread = null;
	protected CMeasureState MeasureState = null;
	protected CDlgMeasures DlgMeasures = null;
	protected CArea Mess = null;
	protected CMessText MessText = null;

	//
	// Drag origins and positions:
	// ===========================
	private CRect MarkRect = null;
	private Point PtPrev = null;
	private Point LastPos = null;
	private Point MoveOrg = null;
	private Point ZoomOrg = null;
	private Point RectOrg = null;
	private Point ScaleOrg = null;
	private Point DataOrg = null;
	private Point SnapOrg = null;

	//
	// Mouse handling and measuring:
	// =============================
	private CSize ArcDelta = new CSize();	// Point of latest arc vertice relative to anchor point
	private int Snapping = 0;
	DecimalFormat FormatD2 = new DecimalFormat ("#0.00");
	private boolean Dragged = false;		// True if any pan action had been performed
	private boolean DigiArc = false;
	private boolean DigiDist = false;
	private boolean IgnoreME = false;		// Flag for ignoring tool-generated mouse moves
	private long LastClick = 0L;			// DoubleClick detection: Time of last mouse press
	private double Distance = Double.NaN;	// Repeated distance measurement
	private double LastDist = -1.0;			// Last distance measured in arc mode
	private double InfoRectMax = 0.0;

// Processing of mouse move events:
	void OnMouseMoved (MouseEvent e)
	{	
		// Only main tools are handled. Moves while another tool is active do not update status or
		// cursor.
		IExternTool toolActive = MainFrame.GetActiveTool ();
		
		// Do not process mouse moves if tool is not a main tool:
		if (!(toolActive instanceof CMainTool))
		{
			return;
		}

		// Status information:
		LastPos = e.getPoint();
		if (ImgInfo.IsImgValid ())
		{
			// Position and height query:
			if (MainFrame.IsHeightPaneVisible())
			{
				double dHeight = MapMan.GetMapHeight (LastPos);
				if (Double.isNaN (dHeight))
				{
					MainFrame.SetStatusbarText ("", 4);
				}
				else
				{
					MainFrame.SetStatusbarText ("H\u00f6he = " + FormatD2.format (dHeight) + "m", 4);
				}
			}
			
			//
			// Feature digitizing in measure mode:
			// ===================================
			CPoint snapPos = null;
			
			if (toolActive == MainFrame.ToolArea)
			{
				if ((MeasureState.ShapeType == 4) && (MessText.GetTextItemAtPos (LastPos) != null))
				{
					// Change cursor type if mouse is over a text item:
					MainFrame.ToolArea.setToolCursor (Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
				}
				else if (Mess != null)
				{
					// Snap cursor position in case of point snapping (snapping != 0):
					if (Snapping > 0)
					{
						CPoint ptGeo = new CPoint (Double.NaN, Double.NaN);
						LastPos = SnapPosition (LastPos, ptGeo);
						if (!Double.isNaN (ptGeo.PosX) && !Double.isNaN (ptGeo.PosY))
						{
							// Use snapped geographic position:
							snapPos = ptGeo;
						}
					}
					Object objPart = Mess.GetActivePart ();
					
					// Search for control point and adjust cursor accordingly:
					CRect rect = GetScanRect (LastPos.x, LastPos.y);
					// The hand cursor is offered only for a completed part with no node already
					// selected for editing. Otherwise the crosshair is used and rubber banding may
					// continue.
					boolean bTestSnap = Mess.IsPartComplete (objPart) && (MeasureState.ShapeEditRef == null);
					CPointRef ptRef = Mess.FindControlPoint (rect, bTestSnap);

					// The active part is captured before the control point search and compared
					// afterwards. A change triggers a full view and status refresh.
					if (objPart != Mess.GetActivePart ())
					{
						// Update main view and status information if active measure part changed:
						MainFrame.UpdateView ();
						ShowMeasure (null, snapPos);
					}					
					if (bTestSnap && (ptRef != null))
					{
						// Select hand cursor if existing control point was found:
						MainFrame.ToolArea.setToolCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
					}
					else
					{
						MainFrame.ToolArea.setToolCursor (Cursor.getPredefinedCursor (Cursor.CROSSHAIR_CURSOR));
					}
					if ((Mess.GetPartOrigin (objPart) != null) && !bTestSnap)
					{
						// Measure in progress, update message (if not disabled by flag IgnoreME or <SHIFT>):
						if (!IgnoreME && (e.getModifiers() & MouseEvent.SHIFT_MASK) != MouseEvent.SHIFT_MASK)
						{
							if (DigiDist || DigiArc)
							{
								// Keyboard digitizing in distance or angle/arc mode: Draw helper graphics:
								Point mousePos = e.getPoint();
								CPoint ptAnc = Mess.GetPartAnchor (objPart, null);
								CPoint ptPre = Mess.GetPartPreAnc (objPart);
								if (DigiDist)
								{
									DrawAntiDist (getGraphics(), ptPre, ptAnc, mousePos);
								}
								else if (DigiArc)
								{
									DrawAntiArc (getGraphics(), ptAnc, mousePos);
								}
							}
							else
							{
								ShowMeasure (LastPos, snapPos);
							}
						}
					}
				}
			}
			// The snapped geographic position is shown only for the area tool. All other cases
			// show the plain mouse position.
			if ((snapPos != null) && (toolActive == MainFrame.ToolArea))
			{
				// Using snapped position instead of mouse position:
				MainFrame.ShowPosition (snapPos.PosX, snapPos.PosY);
			}
			else
			{
				// Show position and information about image position and scale:
				ImgInfo.ShowPosition (LastPos.x, LastPos.y);
			}
		}
		// Clears the flag after one processed move, so a single tool-generated move is ignored.
		// The early return for non-main tools leaves it set.
		IgnoreME = false;	// reset flag 
	}

// Processing of mouse drag events:
	void OnMouseDragged (MouseEvent e)
	{
		IExternTool toolActive = MainFrame.GetActiveTool ();
		
		// Do not process mouse drags if tool is not a main tool:
		if (!(toolActive instanceof CMainTool))
		{
			return;
		}
		
		Point mousePos = e.getPoint();			// mouse position
		double dx = 0.0, dy = 0.0;				// Size of geographical extension of current drag area
		String strMessage = "";	// Message for dX/dY status bar display
		
		if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK)
		{
			// Action for left button:

			if (!Dragged && (MoveOrg != null))
			{
				// Prepare tiles for moving on first drag step:
				MapMan.UpdateMoveTiles (MoveOrg);
			}
			Dragged = true;
			
			// Clip position to image edges:
			if (mousePos.x < 0)
			{
				mousePos.x = 0;
			}
			if (mousePos.y < 0)
			{
				mousePos.y = 0;
			}
			// Keeps the drag position within 0..width-1 and 0..height-1, so geographic conversions
			// and rubber frames stay on the image.
			if (mousePos.x >= ImgInfo.GetImgSize().width)
			{
				mousePos.x = ImgInfo.GetImgSize().width - 1;
			}
			if (mousePos.y >= ImgInfo.GetImgSize().height)
			{
				mousePos.y = ImgInfo.GetImgSize().height - 1;
			}

			if (MapMan.GetMapImage (false) == null)
			{
				// Main map image not available: nothing to show
			}
			else if (!ImgInfo.IsImgValid())
			{
				// Invalid image (can also happen during update): nothing to show
			}
			else if ((ZoomOrg == null) && (RectOrg == null) && (ScaleOrg == null) && (DataOrg == null))
			{
				// Move drag operation:
				if (MoveOrg != null)
				{
					// Move map according to mouse drag:
					ImgInfo.xOfs = mousePos.x - MoveOrg.x;
					ImgInfo.yOfs = mousePos.y - MoveOrg.y;

					// Show offset between current drag point and start point:
					dx = ImgInfo.WndXGeo (mousePos.x) - ImgInfo.WndXGeo (MoveOrg.x);
					dy = ImgInfo.WndYGeo (mousePos.y) - ImgInfo.WndYGeo (MoveOrg.y);
					strMessage = "dX=" + ImgInfo.FormatGeo3 (dx, true) + " dY=" + ImgInfo.FormatGeo3 (dy, true);
					
					// Show offset map view while dragging:
					UpdateView ();
				}
				else if (toolActive == MainFrame.ToolArea)
				{
					// When set, the method returns before the final status bar update, so the
					// dX/dY text from the press stays unchanged during measuring.
					boolean bDone = false;		// Return early without status bar update
					if ((MessText != null) && (MessText.GetActiveMo() != null))
					{
						// Update of moving text item:
						MessText.SetMousePos (mousePos);
						UpdateView ();
					}
					else if (Mess != null)
					{
						// Further processing of mouse moves in case of measure control and no text:
						CPoint ptGeo = null;
						if (Snapping > 0)
						{
							CPoint ptSnap = new CPoint (Double.NaN, Double.NaN);
							mousePos = SnapPosition (mousePos, ptSnap);
							if (!Double.isNaN (ptSnap.PosX) && !Double.isNaN (ptSnap.PosY))
							{
								ptGeo = ptSnap;
							}
						}
						Object objPart = Mess.GetActivePart ();
						if ((Mess.GetPartOrigin (objPart) != null) && !Mess.IsPartComplete (objPart))
						{
							if (!IgnoreME && (e.getModifiers() & MouseEvent.SHIFT_MASK) != MouseEvent.SHIFT_MASK)
							{
								ShowMeasure (mousePos, ptGeo);
							}
						}
						if (ptGeo != null)
						{
							MainFrame.ShowPosition (ptGeo.PosX, ptGeo.PosY);
						}
						else
						{
							ImgInfo.ShowPosition (mousePos.x, mousePos.y);
						}
						bDone = true;
					}
					if (bDone)
					{
						return;
					}
				}
			}
			else
			{
				// Area mode: Show current area:
				// Zoom rect:
				if (ZoomOrg != null)
				{
					DrawRubberRect (ZoomOrg, mousePos, true);
					dx = Math.abs (ImgInfo.WndXGeo (mousePos.x) - ImgInfo.WndXGeo (ZoomOrg.x));
					dy = Math.abs (ImgInfo.WndYGeo (mousePos.y) - ImgInfo.WndYGeo (ZoomOrg.y));
				}

				// Query rectangle:
				if (RectOrg != null)
				{
					DrawRubberRect (RectOrg, mousePos, true);
					dx = Math.abs (ImgInfo.WndXGeo (mousePos.x) - ImgInfo.WndXGeo (RectOrg.x));
					dy = Math.abs (ImgInfo.WndYGeo (mousePos.y) - ImgInfo.WndYGeo (RectOrg.y));
				}

 				// Data area rect indicating active data query area:
				if (DataOrg != null)
				{
					// Constrain active window area to InfoRectMax:
					double xorg = ImgInfo.WndXGeo (DataOrg.x);
					double yorg = ImgInfo.WndYGeo (DataOrg.y);
					dx = Math.abs (ImgInfo.WndXGeo (mousePos.x) - xorg);
					dy = Math.abs (ImgInfo.WndYGeo (mousePos.y) - yorg);
					if (dx > InfoRectMax && InfoRectMax > 0)
					{
						// A larger window x maps to xorg+InfoRectMax. Example: xorg=1000,
						// InfoRectMax=200 and the mouse right of the origin clamp x to the window
						// position of geo 1200. A non-positive InfoRectMax disables the limit.
						mousePos.x = mousePos.x > DataOrg.x ?
							ImgInfo.GeoXWnd (xorg + InfoRectMax) :
							ImgInfo.GeoXWnd (xorg - InfoRectMax);
					}
					if (dy > InfoRectMax && InfoRectMax > 0)
					{
						// The signs are reversed against x: a larger window y is paired with
						// yorg-InfoRectMax, so geo y runs opposite to window y here.
						mousePos.y = mousePos.y > DataOrg.y ?
							ImgInfo.GeoYWnd (yorg - InfoRectMax) :
							ImgInfo.GeoYWnd (yorg + InfoRectMax);
					}

					// Use constrained mouse position for drawing rubber band rect:
					DrawRubberRect (DataOrg, mousePos, true);
				}

				// Print frame:
				if (ScaleOrg != null)
				{
					DrawPrintRect (mousePos, true);	// Show rubber frame on current position	
					
					// Use center of the current print frame as reference if available,
					// otherwise the drag origin:
					CRect rect = new CRect();
					int dlgX = ScaleOrg.x;
					int dlgY = ScaleOrg.y;
					if (GetPrintFrame (rect, false, false))
					{
						// Uses the centre of the print frame. Example: Pt1X=100, Pt2X=300 give geo
						// x 200, converted back to window coordinates.
						dlgX = ImgInfo.GeoXWnd ((rect.Pt1X + rect.Pt2X) / 2.0);
						dlgY = ImgInfo.GeoYWnd ((rect.Pt1Y + rect.Pt2Y) / 2.0);
					}
					rect = null;
					dx = Math.abs (ImgInfo.WndXGeo (mousePos.x) - ImgInfo.WndXGeo (dlgX));
					dy = Math.abs (ImgInfo.WndYGeo (mousePos.y) - ImgInfo.WndYGeo (dlgY));
				}

				// Message text for all drag rectangles:
				strMessage = "dX=" + ImgInfo.FormatGeo3 (dx, true) + " dY=" + ImgInfo.FormatGeo3 (dy, true);
			}
		}
		// Update statusbar display (dX/dY values):
		MainFrame.SetStatusbarText (strMessage, 2);
	}

// Processing of mouse button press events:
	void OnMousePressed (MouseEvent me)
	{
		// Actions depending on last tool usage:
		IExternTool toolActive = MainFrame.GetActiveTool ();
		
		// Do not process mouse pressed events if tool is not a main tool:
		if (!(toolActive instanceof CMainTool))
		{
			return;
		};

		// Event code:
		Date clickTime = new Date();
		int nModifiers = me.getModifiers();
		Point mousePos = me.getPoint();
		
		// Double click (second click must follow within that threshold)?
		boolean bTimeOut = clickTime.getTime() - LastClick < 330;
		// Updated before any early return, so every left or right press, including <ALT> and
		// <SHIFT> clicks, resets the double click timing.
		LastClick = clickTime.getTime();
	
		if ((nModifiers & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK)
		{
			//
			// Left mouse button:
			//

			if (toolActive == MainFrame.ToolNull)
			{
				// A press with no tool selected switches to the info tool first, so the info
				// branch below handles this same click.
				MainFrame.SetActiveTool (MainFrame.ToolInfo);
				toolActive = MainFrame.GetActiveTool ();
			}
			
			if ((nModifiers & MouseEvent.ALT_MASK) == MouseEvent.ALT_MASK)
			{
				// <ALT> + left click: copy position:
				CopyPosition (mousePos.x, mousePos.y);
				return;
			}			
			if ((nModifiers & MouseEvent.SHIFT_MASK) == MouseEvent.SHIFT_MASK)
			{
				// <SHIFT> + left click: start move drag:
				if (ImgInfo.IsImgValid())
				{
					MoveOrg = mousePos;
					UpdateView ();	// Redraw to remove temporary graphics
				}
				return;
			}
			
			// Move tool: save drag origin
			if ((toolActive == MainFrame.ToolMove) && ((nModifiers & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK))
			{
				MoveOrg = mousePos;
			}

			if (toolActive == MainFrame.ToolCent)
			{				
				// Center the map at click position:
				CenterMapPt (mousePos);
			}
			
			if (toolActive == MainFrame.ToolZoom)
			{				
				if ((nModifiers & MouseEvent.SHIFT_MASK) == MouseEvent.SHIFT_MASK)
				{
					// <SHIFT> behaves like move:
					MoveOrg = mousePos;
				}
				else
				{
					// Save drag region origin
					ZoomOrg = mousePos;
					// PtPrev is written in place, so it must already hold a Point before any drag
					// starts.
					PtPrev.x = ZoomOrg.x;
					PtPrev.y = ZoomOrg.y;
				}
			}

			if (toolActive == MainFrame.ToolRect)
			{				
				// Save drag region origin
				RectOrg = mousePos;
				PtPrev.x = RectOrg.x;
				PtPrev.y = RectOrg.y;
				
				// Clear old rect:
				MarkRect.Pt1X = MarkRect.Pt2X = MarkRect.Pt1Y = MarkRect.Pt2Y = Double.NaN;
				UpdateView ();
			}

			if (toolActive == MainFrame.ToolScale)
			{
				// Print frame: start dragging at mouse position if a print frame is available:
				if (GetPrintFrame() && !MapMan.IsUpdating())
				{
					ScaleOrg = mousePos;
					DrawPrintRect (ScaleOrg, false);
				}
				else
				{
					// Display warning:
					Toolkit.getDefaultToolkit().beep();
				}
			}
			
			if (toolActive == MainFrame.ToolInfo)
			{
				if (((nModifiers & MouseEvent.SHIFT_MASK) == MouseEvent.SHIFT_MASK) &&
					(DataOrg == null))
				{
					// <SHIFT> and no data query area pending: move drag
					MoveOrg = mousePos;
				}
				else if ((DatThread != null) || (MoveOrg != null))
				{
					// Query running or dragging active:
					Toolkit.getDefaultToolkit().beep();
				}
				else
				{
					DataOrg = mousePos;
					PtPrev.x = DataOrg.x;
					PtPrev.y = DataOrg.y;
				}
			}
		
			if (toolActive == MainFrame.ToolArea)
			{	
				if ((Mess != null) && MainFrame.GetMessVisibility())
				{
					// Measure event:
                    if (MeasureState.ShapeType == 4)
                    {
        				// Text item dialog:
        				MessText.OnTextClick (mousePos, ImgInfo.GetScale(false), this);
                    }
                    else
                    {
						// Record click position as drag origin, prepare rubber banding by copying that position:
						PtPrev.x = mousePos.x;
						PtPrev.y = mousePos.y;
                    	
    					// Process other measuring methods:

                    	Object objPart = Mess.GetActivePart ();
    					CPoint ptGeo = GetGeoPos (mousePos);
    					
    					// Pending repeated timer event makes no sense now:
    					if (Snapper.isRunning() && (SnapOrg != null))
    					{
    						StopSnapper ();
    					}    					

    					if ((Mess.GetPartOrigin (objPart) != null) && !Mess.IsPartComplete (objPart))
    					{
    						// Part is being digitized:
    						if (!bTimeOut)
    						{
                                if (DigiDist)
                                {
                                    // Keyboard digitizing in distance mode, recalculate position geometrically:
                                    CPoint ptAnc = Mess.GetPartAnchor (objPart, null);
                                    double dx = ptGeo.PosX - ptAnc.PosX;
                                    double dy = ptGeo.PosY - ptAnc.PosY;
                                    // Scales the anchor-to-click vector so its length equals
                                    // Distance, keeping only the click's direction. Example: dx=3,
                                    // dy=4 (length 5) and Distance=10 give sf=2, so the point
                                    // lands at anchor+(6,8).
                                    double sf = Math.sqrt (Distance * Distance / (dx * dx + dy * dy));
                                    
                                    // Add point at given distance:
                                    Mess.AddPartPoint (objPart, ptAnc.PosX + sf * dx, ptAnc.PosY + sf * dy);
                                    
                                    // Reset message status line:
                                    ImgInfo.ShowStatusbarText ("");
                                    // Distance mode applies to a single point only and is cleared
                                    // after use.
                                    DigiDist = false;	// reset modal mode                             
                                }
                                else if (DigiArc)
                                {
                                    // Keyboard digitizing in angle/arc mode:
                                    if (LastDist > 0.0)
                                    {
                                        // Restrain last digitized arc vertice to last arc segment length:
    	                                CPoint ptAnc = Mess.GetPartAnchor (objPart, null);
        	                            double dx = ArcDelta.dX;
            	                        double dy = ArcDelta.dY;
                            
                           		        // Same scaling as distance mode, but it uses the stored
                           		        // ArcDelta direction and the previous arc segment length.
                           		        // When LastDist is not positive, no point is added, yet
                           		        // DigiArc is still reset below.
                           		        double sf = Math.sqrt (LastDist * LastDist / (dx * dx + dy * dy));	// restrain to distance
                                
            		                    Mess.AddPartPoint (objPart, ptAnc.PosX + sf * dx, ptAnc.PosY + sf * dy);
                                    }

                                    // Reset message status line:
                                    ImgInfo.ShowStatusbarText ("");
                                    DigiArc = false;	// reset modal mode                             
                                }
                                else
                                {
                             		Mess.AddPartPoint (objPart, ptGeo.PosX, ptGeo.PosY);
                                }
    						}
    						else
    						{
    							// Double click: finish part depending on shape type:
    							int nPtCount = Mess.GetPartPointCount (objPart);
    							// Double click completion by shape type: type 0 closes with two or
    							// more points, otherwise it accepts a single point. Type 1 closes
    							// only with two or more. Type 2 completes with at least one point.
    							// Other types are left unchanged.
    							switch (MeasureState.ShapeType)
    							{
    								case 0:
    									if (nPtCount > 1)
    									{
    										// Close path with more than one point:
    										Mess.ClosePartPath (objPart);
    									}
    									else
    									{
    										// Accept degenerated part with a single point:
    										Mess.SetPartComplete (objPart);
    									}
    									break;
    									
    								case 1:
    									if (nPtCount > 1)
    									{
    										Mess.ClosePartPath (objPart);
    									}
    									break;
    									
                                    case 2:
                                        if (nPtCount > 0)
                                        {
                                            // No closing needed, complete directly:
                                            Mess.SetPartComplete (objPart);
                                        }
                                        break;

                                    default:
                                        break;
                            	}
    						}		
    						// The measure display is refreshed only once the part is complete.
    						// Incomplete parts are updated by mouse moves instead.
    						if (Mess.IsPartComplete (objPart))
    						{
    							// Update measured area
    							ShowMeasure (mousePos, ptGeo);
    						}
    					}
    					else
    					{
    						// Control point selected for editing: move it to click position
    						if ((MeasureState.ShapeEdit) && (MeasureState.ShapeEditRef != null))
    						{
    							// update selected control point
    							CPoint ptOne = (CPoint)MeasureState.ShapeEditRef.Element;
    							ptOne.PosX = ptGeo.PosX;
    							ptOne.PosY = ptGeo.PosY;
    		
    							// Closed part and last point selected:
    							if (Mess.IsPartClosed (objPart) && 
    								((MeasureState.ShapeEditRef.PointIdx) == (Mess.GetPartPointCount (objPart) - 1)))
    							{
    								// position must also be updated with the origin:
    								ptOne = Mess.GetPartOrigin (objPart);
    								ptOne.PosX = ptGeo.PosX;
    								ptOne.PosY = ptGeo.PosY;
    							}
    		
    							// Reset control point:
    							SetShapeEdit (false);
    							MeasureState.ShapeEditRef = null;
    		
    							// Notify Mess class about changes:
    							Mess.OnGeometryChanged ();
    		
    							// Update measured area:
    							ShowMeasure (mousePos, ptGeo);
    		
    							// Update measure dialog, if visible:
    							if (DlgMeasures != null)
    							{
    								DlgMeasures.ChangeStateFreeze (false, Mess.PartList.size());
    							}
    						}
    						else 
    						{
    							// A control point search runs only when no node is selected yet. A
    							// found node enters edit mode and freezes the measure dialog.
    							if (MeasureState.ShapeEditRef == null)
    							{
    								// Search area sensitive to pointer
    								CRect rect = GetScanRect (mousePos.x, mousePos.y);
    								// Node selected?
    								MeasureState.ShapeEditRef = Mess.FindControlPoint (rect, false);
    								if (MeasureState.ShapeEditRef != null)
    								{
    									SetShapeEdit (true);	// turn node edit mode on
    		 
    									// Update measure dialog, if visible:
    									if (DlgMeasures != null)
    									{
    										DlgMeasures.ChangeStateFreeze (true, Mess.PartList.size());
    									}
    								}
    							}
    							// Single click without node edit starts a new part:
    							if (!MeasureState.ShapeEdit && !bTimeOut)
    							{
    								BeginPart (mousePos, ptGeo);
    							}
    						}
    					}
                    }
    				UpdateView ();
    			}
    			else
    			{
    				// No measure available:
    				Toolkit.getDefaultToolkit().beep();
    			}
    		}
    		
    				
    		// Reset dX/dY status display when a drag operation starts:
    		if ((MoveOrg != null) || (ZoomOrg != null) || (DataOrg != null) || (ScaleOrg != null))
    		{
    			// Resets the dX/dY display only when one of the drag origins was set by this
    			// press.
    			MainFrame.SetStatusbarText ("dX=0m dY=0m", 2);
    		}
    	}
    	
		// The right button is tested separately from the left, so a press with both buttons runs
		// both blocks.
		if ((nModifiers & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK)
		{
			//
			// Right mouse button: Context menu
			//
			if (((nModifiers & MouseEvent.ALT_MASK) == MouseEvent.ALT_MASK))
			{
				// <ALT> + right click: copy position:
				CopyPosition (mousePos.x, mousePos.y);
				return;
			}
			
			if (toolActive == MainFrame.ToolArea)
			{
	            // enable some menuitems dependent on measuring state and last measure object
	            boolean bNodeSel = false;
	            boolean bEndEnabled = false;
	            boolean bRingExists = false;
				// Removes rubber band graphics before the popup menu covers the view.
				UpdateView ();	// remove rubber band before to show popup menu
	            if (MainFrame.GetMessVisibility())
	            {
	                Object objPart = null;
	                if ((Mess != null) && ((objPart = Mess.GetActivePart()) != null) && (Mess.GetPartOrigin (objPart) != null))
	                {
	                    bNodeSel = Mess.GetPartPointCount (objPart) > 0;
	                    if (!Mess.IsPartComplete (objPart))
	                    {
	                        // Ring closing is enabled only for shape types 0 and 1 with two or
	                        // more points. Ending is always enabled for type 0 and for type 2 once
	                        // it has a point.
	                        if ((MeasureState.ShapeType == 0) || (MeasureState.ShapeType == 1))
	                        {
	                            bRingExists = Mess.GetPartPointCount (objPart) > 1;
	                        }
	                        if (MeasureState.ShapeType == 0)
	                        {
	                            bEndEnabled = true;
	                        }
	                        else if (MeasureState.ShapeType == 2)
	                        {
	                            bEndEnabled = Mess.GetPartPointCount (objPart) > 0;
	                        }
	                    }
	                }
	            }
	            MainFrame.SetEnabledMessRing (bRingExists);
	            MainFrame.SetEnabledMessEnd (bEndEnabled);
				
	            // show contents of associated popup menu:
	            JPopupMenu popMenu = MainFrame.GetPopMenuArea();
	            Point popPos = CMainFrame.GetPopupPos (popMenu, me);
	            popMenu.show (me.getComponent(), popPos.x, popPos.y);
			}
    	}
	}
}
