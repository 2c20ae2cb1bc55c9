package ValdeTo;

import java.awt.event.WindowFocusListener;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CMainFrame extends JFrame implements Runnable, WindowFocusListener {

	//*****  Global variables
	private CGeoTrans.ProjectedCoordinateSystem CRS_Intern = CGeoTrans.PCS_DHDN_GKK;

	// Read the WMS capabilities
	//

	protected TableModel GetWmsCapabilities(Properties WmsProps) {
		String Auth = null;
		String Url;
		String Crs = null;
		String Error = null;
		Document DomDoc;
		DefaultTableModel Layers;
		Node Root;
		Node Node;
		Node Map = null;
		Node Info = null;
		NodeList List;
		NodeList Nodes;
		NodeList Items;
		NodeList Layer;
		NamedNodeMap Attr;
		String NodeName;

		// Collect the layers in a new table model
		//
		Auth = WmsProps.getProperty("WmsAuthCred");
		// The six columns are Title, Name, Queryable, Abstract, ScaleMin and ScaleMax, in the
		// order ParseWmsLayer fills each row.
		Layers = new DefaultTableModel(0, 6);

		try {
			// Download the WMS capabilities
			//
			Url = WmsProps.getProperty("WmsUrl");
			Url += ((Url.indexOf('?') > 0) ? "&" : "?") + "service=WMS&request=GetCapabilities";
			URL Resource = new URL(Url);
			URLConnection Connection = Resource.openConnection();
			Connection.setUseCaches(false);
			if (Auth != null)
				Connection.addRequestProperty("Authorization", "Basic " + Auth);
			InputStream InStream = Connection.getInputStream();
			if (InStream == null)
				MessageBox("GetWmsCapabilities: Der Server hat die Verbindung unterbrochen.", JOptionPane.ERROR_MESSAGE);
			DomDoc = Xml2Dom(InStream);
			if (DomDoc == null)
				MessageBox("GetWmsCapabilities: Das Xml Dokument konnte nicht eingelesen werden.", JOptionPane.ERROR_MESSAGE);

			// Get the root element, or the last top level node if there is none
			//
			for (Node = DomDoc.getFirstChild(); Node.getNodeType() != Node.ELEMENT_NODE && Node.getNextSibling() != null; Node = Node.getNextSibling()) {
			}
			// Root is the first element child, or the last top-level node if the document has no
			// element.
			Root = Node;
			NodeName = Root.getNodeName();
			// An exception report sets Error, which skips all capability parsing below.
			if (NodeName.compareTo("ServiceExceptionReport") == 0) {
				Error = "GetWmsCapabilities: Der Server hat einen Fehler ohne Beschreibung zurückgegeben.";
				List = ((Element) Root).getElementsByTagName("ServiceException");
				if (List.getLength() > 0) {
					Root = List.item(0);
					String Text = Root.getTextContent();
					Error = "GetWmsCapabilities: Beim Auruf von\n" + Url + "\nist folgender Fehler aufgetreten:\n";
					if ((Node = Root.getAttributes().getNamedItem("code")) != null)
						Error += Node.getNodeValue() + " => ";
					Error += Text;
				}
			}

			// Check the Xml document
			//
			if (Error == null) {
				// Clear the keys this parse may set, so values from an earlier service do not
				// survive when the new one lacks them.
				WmsProps.remove("WmsAbstract");
				WmsProps.remove("WmsTitle");
				WmsProps.remove("WmsName");
				WmsProps.remove("WmsContactPerson");
				WmsProps.remove("WmsContactMail");
				WmsProps.remove("WmsContactTel");
				WmsProps.remove("WmsCrs");
				WmsProps.remove("ImgFormats");
				if (NodeName.compareTo("WMS_Capabilities") == 0 || NodeName.compareTo("WMT_MS_Capabilities") == 0) {

					// Get the WmsVersion number
					//
					String Text = Root.getAttributes().getNamedItem("version").getNodeValue();
					WmsProps.setProperty("WmsVersion", Text);
					List = Root.getChildNodes();
					int len = List.getLength();
					for (int idx=0; idx<len; idx++) {
						Node = List.item(idx);
						NodeName = Node.getNodeName();

						// Get Service information
						//
						if (Node.getNodeType() == Node.ELEMENT_NODE) {
							if (NodeName.compareTo("Service") == 0) {
								String Name = null;
								String Title = null;
								String Abstract = null;
								Nodes = ((Element) Node).getElementsByTagName("ContactPerson");
								if (Nodes.getLength() > 0)
									WmsProps.setProperty("WmsContactPerson", Nodes.item(0).getTextContent());
								Nodes = ((Element) Node).getElementsByTagName("ContactVoiceTelephone");
								if (Nodes.getLength() > 0)
									WmsProps.setProperty("WmsContactTel", Nodes.item(0).getTextContent());
								Nodes = ((Element) Node).getElementsByTagName("ContactElectronicMailAddress");
								if (Nodes.getLength() > 0)
									WmsProps.setProperty("WmsContactMail", Nodes.item(0).getTextContent());
								Nodes = Node.getChildNodes();
								int cnt = Nodes.getLength();
								for (int nix=0; nix<cnt; nix++) {
									Node = Nodes.item(nix);
									NodeName = Node.getNodeName();
									if (NodeName.compareTo("Name") == 0)
										Name = Node.getTextContent();
									if (NodeName.compareTo("Title") == 0)
										Title = Node.getTextContent();
									if (NodeName.compareTo("Abstract") == 0)
										Abstract = Node.getTextContent();
								}
								if (Name != null)
									WmsProps.setProperty("WmsName", Name);
								if (Title != null)
									WmsProps.setProperty("WmsTitle", Title);
								if (Abstract != null)
									WmsProps.setProperty("WmsAbstract", Abstract);

								// Set the GeoService
								//
								String Service;
								// An existing GeoService is kept. Otherwise the longest candidate
								// wins: Name, then Title if Name is under 8 chars and Title has at
								// least 8, then the first word of Abstract if longer. Name "wms"
								// and Title "Stadtplan" give "Stadtplan"; Abstract "Topographische
								// Karte" then gives "Topographische".
								if ((Service = WmsProps.getProperty("GeoService")) == null) {
									int SvcLen = 0;
									if (Name != null) {
										Service = Name;
										SvcLen = Service.length();
									}
									if (Title != null && SvcLen < 8 && Title.length() >= 8) {
										Service = Title;
										SvcLen = Service.length();
									}
									int TxtLen;
									if (Abstract != null && (TxtLen = (Abstract.indexOf(' ') > 0) ? Abstract.indexOf(' ') : Abstract.length()) > SvcLen)
										Service = Abstract.substring(0, TxtLen);
									if (Service != null)
										WmsProps.setProperty("GeoService", Service);
								}
							}

							// Parse the capability nodes
							//
							if (NodeName.compareTo("Capability") == 0) {
								Nodes = Node.getChildNodes();
								int cnt = Nodes.getLength();
								for (int nix=0; nix<cnt; nix++) {
									Node = Nodes.item(nix);
									NodeName = Node.getNodeName();
									if (Node.getNodeType() == Node.ELEMENT_NODE) {

										// Check if a Layer element
										//
										if (NodeName.compareTo("Layer") == 0) {
											// The top layer's CRS is stored first.
											// getElementsByTagName returns nested Layers at every
											// depth, each adding its own row, and they supply the
											// CRS only when the top layer gave none.
											if ((Crs = ParseWmsLayer(Node, Layers, WmsProps)) != null)
												WmsProps.setProperty("WmsCrs", Crs);
											Layer = ((Element) Node).getElementsByTagName("Layer");
											int all = Layer.getLength();
											for (int lix=0; lix<all; lix++) {
												if ((Text = ParseWmsLayer(Layer.item(lix), Layers, WmsProps)) != null && Crs == null) {
													Crs = Text;
													WmsProps.setProperty("WmsCrs", Text);
												}
											}
											// Axis order is taken from the first BoundingBox in
											// the matched CRS. Every break below leaves the box
											// loop.
											if (Crs != null) {
												Boolean Flip = null;
												Boolean LoLa = null;
												Items = ((Element) Node).getElementsByTagName("BoundingBox");
												int all1 = Items.getLength();
												for (int iix=0; iix<all1; iix++) {
													Node = Items.item(iix);
													Attr = Node.getAttributes();
													Node Box = null;
													if ((Node = Attr.getNamedItem("CRS")) != null)
														Box = Node;
													else
														if ((Node = Attr.getNamedItem("SRS")) != null)
														Box = Node;
													if (Box != null && (Text = Node.getNodeValue()) != null) {
														if (Text.compareTo(Crs) == 0) {

															// Swap axis if neccessary
															//
															double minx = 0, maxx = 0, miny = 0, maxy = 0;
															try {
																minx = Double.parseDouble(Attr.getNamedItem("minx").getNodeValue());
															} catch (Exception ex) { }
															try {
																miny = Double.parseDouble(Attr.getNamedItem("miny").getNodeValue());
															} catch (Exception ex) { }
															try {
																maxx = Double.parseDouble(Attr.getNamedItem("maxx").getNodeValue());
															} catch (Exception ex) { }
															try {
																maxy = Double.parseDouble(Attr.getNamedItem("maxy").getNodeValue());
															} catch (Exception ex) { }
															
															// Set WmsFlipAxis for UTM32
															//
															if (CRS_Intern.EPSG == CGeoTrans.BaseUTM32) {
																if (Crs.compareTo("EPSG:25832") == 0) {
																	// Plain UTM32 has x in 200,000–900,000 and y in
																	// 4,000,000–7,000,000. The same ranges with x and y
																	// swapped mean the server flips the axes.
																	if (minx > 200000 && minx < 900000 && maxx > 200000 && maxx < 900000 &&
																			miny > 4000000 && miny < 7000000 && maxy > 4000000 && maxy < 7000000)
																		Flip = new Boolean(false);
																	else
																		if (minx > 4000000 && minx < 7000000 && maxx > 4000000 && maxx < 7000000 &&
																		miny > 200000 && miny < 900000 && maxy > 200000 && maxy < 900000)
																		Flip = new Boolean(true);
																} else {
																	// Other accepted codes expect x in
																	// 31,000,000–34,000,000 and y in
																	// 4,000,000–7,000,000.
																	if (minx > 31000000 && minx < 34000000 && maxx > 31000000 && maxx < 34000000 &&
																			miny > 4000000 && miny < 7000000 && maxy > 4000000 && maxy < 7000000)
																		Flip = new Boolean(false);
																	else
																		if (minx > 4000000 && minx < 7000000 && maxx > 4000000 && maxx < 7000000 &&
																		miny > 31000000 && miny < 340000000 && maxy > 31000000 && maxy < 340000000)
																		Flip = new Boolean(true);
																}
															}
															
															// Set WmsFlipAxis for GKK4
															//
															if (CRS_Intern.EPSG == CGeoTrans.BaseGKK4) {
																// GKK4 expects x in 4,100,000–4,800,000 and y in
																// 5,100,000–5,800,000. Boxes outside both ranges
																// leave Flip unset.
																if (minx > 4100000 && minx < 4800000 && maxx > 4100000 && maxx < 4800000 &&
																		miny > 5100000 && miny < 5800000 && maxy > 5100000 && maxy < 5800000) {
																	Flip = new Boolean(false);
																	break;
																}
																if (minx > 5100000 && minx < 5800000 && maxx > 5100000 && maxx < 5800000 &&
																		miny > 4100000 && miny < 4800000 && maxy > 4100000 && maxy < 4800000) {
																	Flip = new Boolean(true);
																	break;
																}
															}
															break;
														} else {
															
															// Allow geographic latitude and longitude
															//
															if (LoLa == null && Text.compareTo("EPSG:4326") == 0) {
																double minx = 0, maxx = 0, miny = 0, maxy = 0;
																try {
																	minx = Double.parseDouble(Attr.getNamedItem("minx").getNodeValue());
																} catch (Exception ex) { }
																try {
																	miny = Double.parseDouble(Attr.getNamedItem("miny").getNodeValue());
																} catch (Exception ex) { }
																try {
																	maxx = Double.parseDouble(Attr.getNamedItem("maxx").getNodeValue());
																} catch (Exception ex) { }
																try {
																	maxy = Double.parseDouble(Attr.getNamedItem("maxy").getNodeValue());
																} catch (Exception ex) { }
																if (minx > 90 || maxx > 90)
																	LoLa = new Boolean(false);
																if (miny > 90 || maxy > 90)
																	LoLa = new Boolean(true);
															}
														}
													}
												}
												
												// Set the global WmsFlipAxis
												//
												if (Flip == null && LoLa != null)
													Flip = LoLa;
												// A WmsFlipAxis already in the properties is never
												// overwritten. A geographic hint applies only when
												// no projected box decided.
												if (Flip != null && WmsProps.getProperty("WmsFlipAxis") == null)
													WmsProps.setProperty("WmsFlipAxis", Flip.toString());
											}
										}

										// Get the GetMap and GetFeatureInfo nodes
										//
										if (NodeName.compareTo("Request") == 0) {
											Items = ((Element) Node).getElementsByTagName("GetMap");
											if (Items.getLength() > 0)
												Map = Items.item(0);
											Items = ((Element) Node).getElementsByTagName("GetFeatureInfo");
											if (Items.getLength() > 0)
												Info = Items.item(0);
										}
									}
								}
								
								// Load all image formats
								//
								if (Map != null) {
									Text = "";
									Items = ((Element) Map).getElementsByTagName("Format");
									int cnt1 = Items.getLength();
									for (int iix=0; iix<cnt1; iix++) {
										Node = Items.item(iix);
										// Each format is followed by '\377', including the last,
										// for example "image/png\377image/jpeg\377".
										Text += Node.getTextContent() + '\377';
									}
									if (Text.length() > 0)
										WmsProps.setProperty("ImgFormats", Text);
								}
								
								// Load all info formats
								//
								if (Info != null) {
									Text = "";
									Items = ((Element) Info).getElementsByTagName("Format");
									int cnt1 = Items.getLength();
									for (int iix=0; iix<cnt1; iix++) {
										Node = Items.item(iix);
										Text += Node.getTextContent() + '\377';
									}
									if (Text.length() > 0)
										WmsProps.setProperty("InfoFormats", Text);
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			String Text = e.getMessage();
			if (Text != null) {
				// A 401 response is recognised only by the exception message text.
				if (Text.indexOf("HTTP response code: 401") > 0)
					Error = "GetWmsCapabilities: Der Service verlangt eine Benutzer Authentifizierung.\n=> Bitte geben Sie Name und Passwort ein.";
				else
					Error = "GetWmsCapabilities " + e.getClass().getName() + " error: " + Text;
			}
			e.printStackTrace();
		}

		// Check if no CRS was found
		//
		if (Error == null && Crs == null && Layers.getRowCount() > 0) {
			Error = "GetWmsCapabilities: Der Service unterstützt das interne Koordinatensystem nicht.";
			Layers.setRowCount(0);
		}

		// Display errors
		//
		if (Error != null) {
			// The dialog is posted to the Swing event thread, and the model is returned without
			// waiting for it.
			final String ErrorMsg = Error;
			SwingUtilities.invokeLater(
					new Runnable() {
						@Override
						public void run() {
							MessageBox(ErrorMsg, JOptionPane.ERROR_MESSAGE);
						}
					} );
		}

		return Layers;
	}

	// Parse one Layer Node
	//

	private String ParseWmsLayer(Node Node, DefaultTableModel Layers, Properties WmsProps) {
		// Adds one row for this layer when it has a name and title, and returns the matching CRS
		// or null. Child layers are not visited here.
		String LegUrl = "";
		String Name = null;
		String Title = null;
		String Abstract = null;
		String Crs = null;
		double ScaleMin = 0;
		double ScaleMax = 0;
		// ScaleHint values are ground sizes of a pixel diagonal, so dividing by a 0.28 mm pixel's
		// diagonal (≈0.000396) gives a denominator. For example, min 0.5 gives ceil(1262.7) =
		// 1263.
		double hint = 0.00028 * Math.sqrt(2);
		boolean Queryable = false;
		Node Child;
		NodeList Children;
		NodeList Items;
		NamedNodeMap Attr;
		String NodeName;
		String Txt;

		Attr = Node.getAttributes();
		Children = Node.getChildNodes();
		int len = Children.getLength();
		for (int idx=0; idx<len; idx++) {
			Child = Children.item(idx);
			NodeName = Child.getNodeName();
			if (NodeName.compareTo("CRS") == 0 || NodeName.compareTo("SRS") == 0)
				if ((Txt = Child.getTextContent()) != null) {
					// Upper-casing lets "epsg:" spellings match. The exact internal code wins
					// whatever the child order. The alternative is taken only if nothing matched
					// before it.
					Txt = Txt.toUpperCase();
					if (CRS_Intern.EPSG == CGeoTrans.BaseGKK4) {
						if (Txt.compareTo("EPSG:" + CGeoTrans.BaseGKK4) == 0)
							Crs = Txt;
						if (Txt.compareTo("EPSG:31494") == 0 && Crs == null)
							Crs = Txt;
					}
					if (CRS_Intern.EPSG == CGeoTrans.BaseUTM32) {
						if (Txt.compareTo("EPSG:" + CGeoTrans.BaseUTM32) == 0)
							Crs = Txt;
						if (Txt.compareTo("EPSG:25832") == 0 && Crs == null)
							Crs = Txt;
					}
				}
			if (NodeName.compareTo("Name") == 0)
				if ((Txt = Child.getTextContent()) != null)
					Name = Txt;
			if (NodeName.compareTo("Title") == 0)
				if ((Txt = Child.getTextContent()) != null)
					Title = Txt;
			if (NodeName.compareTo("Abstract") == 0)
				if ((Txt = Child.getTextContent()) != null)
					Abstract = Txt;
			if (NodeName.compareTo("MinScaleDenominator") == 0)
				if ((Txt = Child.getTextContent()) != null) {
					// A minimum of 0 is accepted, but the maximum must be positive. 0 stays the
					// "no limit" value, and unparsable text is ignored.
					double Val = -1;
					try {
						Val = Double.parseDouble(Txt);
					} catch (Exception ex) { }
					if (Val >= 0)
						ScaleMin = Val;
				}
			if (NodeName.compareTo("MaxScaleDenominator") == 0)
				if ((Txt = Child.getTextContent()) != null) {
					double Val = -1;
					try {
						Val = Double.parseDouble(Txt);
					} catch (Exception ex) { }
					if (Val > 0)
						ScaleMax = Val;
				}
			if (NodeName.compareTo("ScaleHint") == 0) {
				NamedNodeMap Hint = Child.getAttributes();
				if ((Child = Hint.getNamedItem("min")) != null && (Txt = Child.getNodeValue()) != null) {
					double Val = -1;
					try {
						Val = Double.parseDouble(Txt);
					} catch (Exception ex) { }
					if (Val > 0)
						ScaleMin = Math.ceil(Val / hint);
				}
				if ((Child = Hint.getNamedItem("max")) != null && (Txt = Child.getNodeValue()) != null) {
					double Val = -1;
					try {
						Val = Double.parseDouble(Txt);
					} catch (Exception ex) { }
					if (Val > 0)
						ScaleMax = Math.floor(Val / hint);
				}
			}
			// Only the first Style carrying a LegendURL is used. The empty string marks "none
			// yet".
			if (LegUrl.length() == 0 && NodeName.compareTo("Style") == 0) {
				Items = ((Element) Child).getElementsByTagName("LegendURL");
				if (Items.getLength() > 0) {
					Items = ((Element) Items.item(0)).getElementsByTagName("OnlineResource");
					if (Items.getLength() > 0)
						LegUrl = ((Element) Items.item(0)).getAttribute("xlink:href");
				}
			}
		}

		// Check the queryable attribute
		//
		if ((Node = Attr.getNamedItem("queryable")) != null && (Txt = Node.getNodeValue()) != null && Txt.length() > 0 && Txt.charAt(0) == '1')
			Queryable = true;

		// Add the layer if it has a name and a title
		//
		if (Name != null && Title != null && Name.length() > 0 && Title.length() > 0) {
			Object[] Item = new Object[6];
			Item[0] = Title;
			Item[1] = Name;
			Item[2] = new Boolean(Queryable);
			Item[3] = (Abstract == null) ? "" : Abstract;
			Item[4] = new Double(ScaleMin);
			Item[5] = new Double(ScaleMax);
			Layers.addRow(Item);
			if (LegUrl.length() > 0)
				WmsProps.put("LegendURL-" + Name, LegUrl);
		}
		return Crs;
	}

}
