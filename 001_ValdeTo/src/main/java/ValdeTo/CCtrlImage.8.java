package ValdeTo;
import java.awt.print.Printable;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import javax.swing.JComponent;

//	CControl-Image-Element
public class CCtrlImage extends JComponent implements Printable, IExternModule {

	private CMainFrame		MainFrame		= null;
	private CMapManager		MapMan			= null;


	/**
	 * One feature: attribute rows as [name, value, alias], or the placeholder [field, ""] when the
	 * feature has no attributes, plus its geometry.
	 */
	class ArstItem {
		Object[][]				Attribs		= null;
		CGeoShape				Geom		= null;
	}

	class FieldItem {
		String					Alias		= null;
		int						Type		= 0;

		public FieldItem(String Alias, int Type) {
			this.Alias = Alias;
			this.Type = Type;
		}
	}

	/**
	 * Line-parser state shared with ReadArstGeo. InComp is InLine with every space removed and is
	 * used only for matching; values are always cut from InLine.
	 */
	class GeomVar {
		String					InLine;
		String					InComp;
		FlagBox					Flags;
		BufferedReader			InReader;
		CGeoShape				GeoShape;
		double[]				ExteriorX;
		double[]				ExteriorY;
		double[][]				PosList;
		ArrayList				IBBoxesList;
		ArrayList				InteriorXList;
		ArrayList				InteriorYList;
		CRect					Envelope;

		public GeomVar(BufferedReader InReader) {
			this.InLine = null;
			this.InComp = new String("");
			this.Flags = new FlagBox();
			this.InReader = InReader;
			this.GeoShape = null;
			this.ExteriorX = null;
			this.ExteriorY = null;
			this.PosList = null;
			this.IBBoxesList = new java.util.ArrayList();
			this.InteriorXList = new java.util.ArrayList();
			this.InteriorYList = new java.util.ArrayList();
			this.Envelope = null;
		}

	}

	//	Reads the geometry of a single feature from the JSON answer of a GeoService
	protected final CGeoShape ReadGeoArstStd(String GeoService, String LayerID, String FldName, String UID) {

		String						ErrorTxt	= null;
		InputStream					InStream	= null;
		BufferedReader				InReader	= null;
		ArstItem					Item		= new ArstItem();
		GeomVar						Var			= null;
		boolean						InError		= false;
		boolean						InFeatures	= false;

		try {
			InStream = GeoAlphaData(GeoService, MapArstGeo(LayerID, FldName, UID), null);
			InReader = new BufferedReader(new InputStreamReader(InStream, "UTF-8"));
			Var = new GeomVar(InReader);

			// Pretty-printed JSON is read line by line, so each key must start its own line.
			while ((Var.InLine = InReader.readLine()) != null) {
				Var.InComp = Var.InLine.replace(" ", "");

				if (InFeatures == true) {

					// Geometry coordinate arrays also close with "]", so the features list ends
					// only when not inside a geometry.
					if (Var.Flags.InGeom == false && Var.InComp.startsWith("]")) {
						InFeatures = false;
						continue;
					}
					ReadArstGeo(Var, Item);
					continue;
				}
				if (InError == true) {
					if (Var.InComp.startsWith("}")) {
						InError = false;
						continue;
					} else

					if (Var.InComp.startsWith("\"details\":[")) {
						// ErrorTxt is set together with InError, so it is not null here.
						ErrorTxt += "details=\n";

						while ((Var.InLine = InReader.readLine()) != null) {
							Var.InComp = Var.InLine.replace(" ", "");
							if (Var.InComp.startsWith("]")) break;
							ErrorTxt += (Var.InLine + "\n");
						}
					} else {
						int		fx1 = Var.InLine.indexOf("\"");
						int		fx2 = Var.InLine.indexOf("\":");
						if (fx2 < 0) fx2 = Var.InLine.indexOf("\" :");
						// fx1 > 0 takes only indented keys. The loop skips at most 8 spaces or
						// colons, e.g. '  "code" : 400,' becomes "code = 400," with the trailing
						// comma kept.
						if (fx1 > 0 && fx2 > fx1) {
							int		fx3 = fx2;
							for (int cnt = 0; cnt < 8; cnt++) {
								fx2 += 1;
								if (Var.InLine.charAt(fx2) != ' ' && Var.InLine.charAt(fx2) != ':') break;
							}
							ErrorTxt += (Var.InLine.substring(++fx1, fx3) + " = " + Var.InLine.substring(fx2) + "\n");
						}
					}
					continue;
				}
				if (Var.InComp.startsWith("\"features\":[")) {
					InFeatures = true;

					if (Item.Geom != null) {
						System.err.println("ReadGeoArstStd: More than one unique feature.");
					}
					continue;
				} else

				if (Var.InComp.startsWith("\"error\":")) {
					InError = true;
					ErrorTxt = new String("Der GeoService " + GeoService + " hat für\n" + "die Ebene " + LayerID
					 	+ "\n" + "keine gültige Xml-Antwort zurückgegeben.");
				}
			}
		} catch (Throwable ex) {
			// Any failure replaces earlier error text. Errors only go to stderr, and whatever
			// geometry was already read is still returned.
			ex.printStackTrace();
			ErrorTxt = new String("Der GeoService " + GeoService + " hat für\n" + "die Ebene " + LayerID
				+ "\n" + "keine gültige Xml-Antwort zurückgegeben.");
		}
		if (ErrorTxt != null) {
			System.err.println(ErrorTxt);
		}
		// Null when no feature was read.
		return Item.Geom;
	}

	//	Reads the attribute data of all query layers from the JSON answers of a GeoService
	private final String ReadAlphaArstStd(ModFeatureInfo Info, boolean AlphaSmart) {

		String						QueryService		= Info.QueryService;
		CLayerInfo					Layer				= null;
		CMapManager.PrioSort[]		Sort				= null;
		String						AlphaField;
		String						BetaField;
		int							QueryCountMax		= Info.QueryCountMax;
		ArstItem					Item				= null;
		ArrayList					ArrayRow			= new java.util.ArrayList();
		ArrayList					Features			= new java.util.ArrayList();
		ArrayList					ListData			= new java.util.ArrayList();
		InputStream					InStream			= null;
		BufferedReader				InReader			= null;
		boolean						InError				= false;
		boolean						InFields			= false;
		boolean						InTypes				= false;
		boolean						InFeatures			= false;
		boolean						InAttribs			= false;
		Hashtable					FieldTable			= new java.util.Hashtable();
		String						FeatureQuery		= null;
		int							FieldType			= 0;
		String						Thema				= "";
		String						ErrorTxt			= null;
		String						CODE_ID				= "ID";
		String						CODE_NAME			= "NAME";
		String						Prop;

		try {
			boolean		HideNulls	= false;

			if ((Prop = MainFrame.GetServiceProperty(QueryService, "HideNullValues")) != null && Prop
				.compareToIgnoreCase("true") == 0) HideNulls = true;

			if ((Prop = MainFrame.GetServiceProperty(QueryService, "CODE_ID")) != null && Prop.length() > 0)
				CODE_ID = Prop;

			if ((Prop = MainFrame.GetServiceProperty(QueryService, "CODE_NAME")) != null && Prop.length() > 0)
				CODE_NAME = Prop;

			int			SortIdx	= 0;
			Sort	= new CMapManager.PrioSort[Info.QueryLayers.size()];

			Enumeration Keys = Info.QueryLayers.keys();
			while (Keys.hasMoreElements()) {
				Layer = (CLayerInfo)Info.QueryLayers.get((String)Keys.nextElement());
				Sort[SortIdx++] = MapMan.new PrioSort(Layer);
			}
			// Sorted by PrioSort's ordering and walked from the end, so the last element after
			// sorting is queried first.
			Arrays.sort(Sort);

			for (int dsc = Sort.length - 1; dsc >= 0; dsc--) {
				Layer = Sort[dsc].Layer;
				int			AddCount		= 0;
				AlphaField = CODE_ID;
				BetaField = CODE_NAME;
				FeatureQuery = null;
				String		EmptyField		= "";

				if (Layer.SearchIdent.length() > 0) {
					AlphaField = Layer.SearchIdent;
					// A leading '#' on the configured field names is dropped.
					if (AlphaField.charAt(0) == '#') AlphaField = AlphaField.substring(1);
				}
				if (Layer.SearchName.length() > 0) {
					BetaField = Layer.SearchName;
					if (BetaField.charAt(0) == '#') BetaField = BetaField.substring(1);
				}
				String		FieldName		= "";
				int			ListCount		= 0;
				int			FieldCount		= 0;
				Thema = Layer.Text;
				InStream = null;
				InReader = null;
				FieldTable.clear();
				Features.clear();

				try {
					if (Info.FeatureQuery != null && Info.FeatureQuery.length() > 0)
						FeatureQuery = Info.FeatureQuery;

					// A layer query overrides the info query. The filter is URL-encoded and ANDed
					// on, e.g. "A=1" with filter "B=2" gives "(A=1) and B%3D2".
					if (Layer.FeatureQuery != null && Layer.FeatureQuery.length() > 0)
						FeatureQuery = Layer.FeatureQuery;

					if (Layer.Filter != null && Layer.Filter.length() > 0)
						FeatureQuery = (FeatureQuery != null && FeatureQuery.length() > 0)
						 	? ("(" + FeatureQuery + ")" + " and " + URLEncoder.encode(Layer.Filter, "UTF-8"))
						 	: URLEncoder.encode(Layer.Filter, "UTF-8");

					InStream	= GeoAlphaData(QueryService, MapArstInfo(QueryService, Layer.ArcID, FeatureQuery,
						 	Info.GeoRect, QueryCountMax), null);
					InReader	= new BufferedReader(new InputStreamReader(InStream, "UTF-8"));
					InError		= false;
					InFields	= false;
					InTypes		= false;
					InFeatures	= false;
					InAttribs	= false;
					GeomVar Var	= new GeomVar(InReader);

					while ((Var.InLine = InReader.readLine()) != null) {
						Var.InComp = Var.InLine.replace(" ", "");

						// The features branch is checked first so its nested "]" and "}" lines
						// never end the other sections.
						if (InFeatures == true) {

							if (Var.Flags.InGeom == false && Var.InComp.startsWith("]")) {
								InFeatures = false;
								continue;
							}
							if (InAttribs == true) {
								if (Var.InComp.startsWith("}")) {
									InAttribs	= false;
									// The item is built only when an attributes block closes, and
									// geometry lines go to that item, so attributes must precede
									// geometry within a feature.
									Item		= new ArstItem();

									// A feature without attributes gets one row, named after
									// EmptyField, with an empty value.
									if (ArrayRow.size() == 0) {
										Object[] Attrib = new Object[2];
										Attrib[0] = EmptyField;
										Attrib[1] = "";
										ArrayRow.add(Attrib);
									}
									Item.Attribs = new Object[ArrayRow.size()][0];
									Item.Attribs = (Object[][])ArrayRow.toArray(Item.Attribs);
									Features.add(Item);
								} else {
									int		fx1		= Var.InLine.indexOf("\"");
									int		fx2		= Var.InLine.indexOf("\":");
									if (fx2 < 0) fx2 = Var.InLine.indexOf("\" :");

									if (fx1 > 0 && fx2 > fx1) {
										Object[]	Attrib	= new Object[3];
										String		Name	= Var.InLine.substring(++fx1, fx2);
										Attrib[2] = Name;
										Attrib[0] = Name;

										FieldItem	FldItem	= (FieldItem)FieldTable.get(Name.toLowerCase());
										if (FldItem != null) Attrib[2] = FldItem.Alias;

										// Skips the colon and spaces after the key. Then one
										// leading quote and a trailing comma are cut, e.g. '"NAME"
										// : "A\/B",' yields A/B.
										for (int cnt = 0; cnt < 8; cnt++) {
											if (Var.InLine.charAt(++fx2) != ' ' && Var.InLine.charAt(fx2) != ':')
												break;
										}
										boolean		delimited	= true;
										fx1		= fx2;
										fx2		= Var.InLine.length() - 1;

										if (Var.InLine.charAt(fx1) == '"') ++fx1;
										if (Var.InLine.charAt(fx2) == ',') --fx2;

										// Without a closing quote the value is a bare JSON token
										// (number, boolean, null), and only null becomes "".
										if (Var.InLine.charAt(fx2) == '"') --fx2;
										else delimited = false;

										String		Value	= Var.InLine.substring(fx1, ++fx2);
										if (delimited) {

											Value = Value.replace("\\/", "/");
											Value = Value.replace("\\\"", "\"");
											Value = Value.replace("\\\\", "\\");
										} else if (Value.compareTo("null") == 0) Value = "";

										// Empty values, including JSON null, are dropped entirely
										// when HideNullValues is set.
										if (HideNulls && Value.length() == 0) continue;

										// Resolve \\uXXXX escapes through the Properties parser
										if (Value.indexOf("\\u0") >= 0) {
											Properties Props = new Properties();
											Props.load(new StringReader("Key=" + Value));
											Value = Props.getProperty("Key");
										}
										if (FldItem != null && FldItem.Type == 1)
											Value = EsriDTtoString(Value, false);
										Attrib[1] = Value;
										ArrayRow.add(Attrib);
									}
								}
								continue;
							}
							if (Var.InComp.startsWith("\"attributes\":{")) {
								InAttribs = true;
								ArrayRow.clear();
							}
							if (ReadArstGeo(Var, Item) == true) Item = null;
							continue;
						}
						if (InTypes == true) {
							if (Var.InComp.startsWith("]")) {
								InTypes = false;
								continue;
							}
							// Relies on name, type and alias appearing in that order within each
							// field object; 58 is ':' and 34 is '"'.
							if (Var.InComp.indexOf("\"name\":") >= 0) {
								int fx3 = Var.InLine.indexOf(58);
								int fx1 = Var.InLine.indexOf(34, ++fx3);
								int fx2 = Var.InLine.indexOf(34, ++fx1);
								FieldName = Var.InLine.substring(fx1, fx2);
								FieldType = 0;
							}
							if (Var.InComp.indexOf("\"type\":") >= 0
								&& Var.InComp.indexOf("\"esriFieldTypeDate\"") >= 0) FieldType = 1;

							if (Var.InComp.indexOf("\"alias\":") >= 0) {
								int fx3 = Var.InLine.indexOf(58);
								int fx1 = Var.InLine.indexOf(34, ++fx3);
								int fx2 = Var.InLine.indexOf(34, ++fx1);
								FieldTable.put(FieldName.toLowerCase(), new FieldItem(Var.InLine.substring(fx1, fx2),
									 	FieldType));
							}
							continue;
						}
						if (InFields == true) {
							if (Var.InComp.startsWith("}")) {
								InFields = false;
								continue;
							}
							int		fx1	= Var.InLine.indexOf("\"");
							int		fx2	= Var.InLine.indexOf("\":");
							if (fx2 < 0) fx2 = Var.InLine.indexOf("\" :");

							if (fx1 > 0 && fx2 > fx1) {
								FieldName = Var.InLine.substring(++fx1, fx2);
								// EmptyField priority: AlphaField, then OBJECTID, then PKFID, else
								// the first key listed.
								if (EmptyField.length() == 0) EmptyField = FieldName;
								else {
									if (FieldName.compareToIgnoreCase("PKFID") == 0 && EmptyField.compareToIgnoreCase(
										"OBJECTID") != 0 && EmptyField.compareToIgnoreCase(AlphaField) != 0)
										EmptyField = FieldName;
									if (FieldName.compareToIgnoreCase("OBJECTID") == 0 && EmptyField
										.compareToIgnoreCase(AlphaField) != 0) EmptyField = FieldName;
									if (FieldName.compareToIgnoreCase(AlphaField) == 0) EmptyField = FieldName;
								}
							}
							continue;
						}
						if (InError == true) {
							if (Var.InComp.startsWith("}")) {
								InError = false;
								continue;
							}
							if (Var.InComp.startsWith("\"details\":[")) {
								ErrorTxt += "details=\n";

								while ((Var.InLine = InReader.readLine()) != null) {
									Var.InComp = Var.InLine.replace(" ", "");
									if (Var.InComp.startsWith("]")) break;
									ErrorTxt += (Var.InLine + "\n");
								}
							} else {
								int		fx1	= Var.InLine.indexOf("\"");
								int		fx2	= Var.InLine.indexOf("\":");
								if (fx2 < 0) fx2 = Var.InLine.indexOf("\" :");

								if (fx1 > 0 && fx2 > fx1) {
									int		fx3	= fx2;
									for (int cnt = 0; cnt < 8; cnt++) {
										fx2 += 1;
										if (Var.InLine.charAt(fx2) != ' ' && Var.InLine.charAt(fx2) != ':')
											break;
									}
									ErrorTxt += Var.InLine.substring(++fx1, fx3) + " = " + Var.InLine.substring(fx2)
									 	+ "\n";
								}
							}
							continue;
						}
						// "fields" fills FieldTable through the InTypes branch; "fieldAliases"
						// only picks EmptyField.
						if (Var.InComp.startsWith("\"fields\":[")) InTypes = true;
						else if (Var.InComp.startsWith("\"fieldAliases\":{")) InFields = true;
						else if (Var.InComp.startsWith("\"features\":[")) {
							InFeatures = true;

							// Without field definitions no attributes can get aliases, so reading
							// stops and the error ends all layers.
							if (FieldTable.size() < 1) {
								ErrorTxt = "Der GeoService " + QueryService + " hat für das Thema\n" + Thema
								 	+ "\n" + "keine Attributfelder zurückgegeben.";
								break;
							}

							if (FieldTable.get(AlphaField.toLowerCase()) == null) System.out.println(
								"ReadAlphaArstStd: AlphaField '" + AlphaField + "' of '" + QueryService
								 	+ "' not found.");

							if (FieldTable.get(BetaField.toLowerCase()) == null) System.out.println(
								"ReadAlphaArstStd: BetaField '" + BetaField + "' of '" + QueryService
								 	+ "' not found.");
						} else if (Var.InComp.startsWith("\"error\":")) {
							InError = true;
							ErrorTxt = "Der GeoService " + QueryService + " hat für das Thema\n" + Thema + "\n"
							 	+ "folgenden Fehler zurückgegeben:\n";
						}
					}
					InReader.close();
				} catch (Exception ex) {
					// Only printed, so features read before the failure are still listed.
					ex.printStackTrace();
				}
				ListCount = Features.size();

				if (InStream != null) InStream.close();

				// ErrorTxt is never reset per layer, so one error discards this layer's rows and
				// skips all later layers.
				if (ErrorTxt != null) break;

				for (int idx = 0; idx < ListCount; idx++) {
					int			Idx_UID	= -1;
					int			Idx_FID	= -1;
					int			Idx_OID	= -1;
					int			Idx_NID	= -1;
					int			Idx_ID	= -1;
					int			Idx_Name	= -1;
					Item = (ArstItem)Features.get(idx);

					// Scanning backwards lets the first matching column win when names repeat.
					for (int fld = Item.Attribs.length - 1; fld >= 0; fld--) {
						FieldName = Item.Attribs[fld][0].toString();
						if (FieldName.compareToIgnoreCase("PKFID") == 0) Idx_FID = fld;
						if (FieldName.compareToIgnoreCase("OBJECTID") == 0) Idx_OID = fld;
						if (FieldName.compareToIgnoreCase("#ID#") == 0) Idx_NID = fld;
						if (FieldName.compareToIgnoreCase(AlphaField) == 0) Idx_ID = fld;
						if (FieldName.compareToIgnoreCase(BetaField) == 0) Idx_Name = fld;
					}
					// The unique id comes from PKFID, else OBJECTID, else "#ID#".
					if (Idx_FID >= 0) Idx_UID = Idx_FID;
					else if (Idx_OID >= 0) Idx_UID = Idx_OID;
					else if (Idx_NID >= 0) Idx_UID = Idx_NID;

					if (Idx_ID < 0) Idx_ID = 0;
					// Fallback name column, e.g. 5 attributes give index 2.
					if (Idx_Name < 0) Idx_Name = Item.Attribs.length > 2 ? Item.Attribs.length - 3 : 0;

					Object[][]	FieldRow	= Item.Attribs;
					// Row layout: fields, type name, geometry, query service, map service, layer
					// name, ArcID, "#"+UID field name, UID value, layer, id value, name value.
					Object[]	DataRow		= new Object[12];
					DataRow[0] = FieldRow;
					DataRow[1] = Layer.TypeName;
					DataRow[2] = Item.Geom;
					DataRow[3] = QueryService;
					DataRow[4] = Layer.MapService;
					DataRow[5] = Layer.Name;
					DataRow[6] = Layer.ArcID;
					DataRow[7] = (Idx_UID >= 0 ? "#" + FieldRow[Idx_UID][0] : null);
					DataRow[8] = (Idx_UID >= 0 ? FieldRow[Idx_UID][1] : null);
					DataRow[9] = Layer;
					DataRow[10] = FieldRow[Idx_ID][1];
					DataRow[11] = FieldRow[Idx_Name][1];
					ListData.add(DataRow);
				}
				// Rows are handed over per layer and ListData is cleared, so Info.Result is not
				// set in this mode.
				if (AlphaSmart == true) {
					Object[][] Data = new Object[ListData.size()][0];
					ListData.toArray(Data);
					ListData.clear();
					AddCount = AddQueryData(Data, Info);
					if (Info.RecordCounter != null && Info.RecordCounter.GetCounter() > Info.RecordCounter.QueryCountMax)
						break;
				}

				// AddCount is set only in AlphaSmart mode. E.g. a limit of 100 after 60 added
				// leaves 40. Without AlphaSmart the limit never shrinks, and a limit of 0 stops
				// after the first layer.
				if (Info.QueryCountMax >= 0) {
					QueryCountMax -= AddCount;
					if (QueryCountMax <= 0) break;
				}
			}
			// On error or with no rows, Info.Result is left as it was.
			if (ErrorTxt == null && ListData.size() > 0) {
				Object[][] Data = new Object[ListData.size()][0];
				ListData.toArray(Data);
				Info.Result = Data;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			ErrorTxt = "Der GeoService " + QueryService + " hat für\n" + "das Thema " + Thema + "\n"
			 	+ "keine gültige Xml-Antwort zurückgegeben.";
		}
		return ErrorTxt;
	}

}
