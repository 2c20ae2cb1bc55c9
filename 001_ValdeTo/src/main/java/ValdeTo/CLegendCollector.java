/*
 * Builds a Swing panel of map legends for a top layer and its sub-layers, one request per map
 * service. GetLegendPanel groups the layers by service and calls RequestServiceLegends for each
 * group. That method uses DiscoverLayer to gather layer identifiers into one DiscoverInfo, then
 * either reads legend images from the service's Properties (type 0) or asks the web service for
 * XML legend data (types 1 and 2). Each request adds to a shared layer-to-panel map and a shared
 * label list, which BuildLegendPanel stacks in tree order and pads to one common width. Failures
 * are appended to the caller's StringBuilder instead of being thrown.
 */
package ValdeTo;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CLegendCollector
{
	private CMainFrame MainFrame = null;
	private CUIScaler  Scaler = null;
	private WmsPropsManager PropsMan = null;
	private JScrollPane ScrollPane = null;
	private IMetaStatus Status = null;
	private Base64.Encoder B64Encoder = Base64.getEncoder();
	private Base64.Decoder B64Decoder = Base64.getDecoder();
	Border LayerBorder = BorderFactory.createLoweredBevelBorder();
	/**
	 * Width a panel adds around its label, measured from the first label placed; 0 means not yet
	 * measured. BuildLegendPanel subtracts it from the target width.
	 */
	private int BordersWidth = 0;
	/**
	 * Left and right padding of every label's empty border; y is the top and bottom padding.
	 */
	private final int x = 4;
	private final int y = 3;

	/**
	 * MainFrame must be non-null, because the scaler and the properties manager are read from it
	 * here.
	 */
	public CLegendCollector(CMainFrame MainFrame, JScrollPane LegendPane, IMetaStatus MetaStatus)
	{
		this.Status = MetaStatus;
		this.ScrollPane = LegendPane;
		this.MainFrame = MainFrame;
		this.Scaler = MainFrame.GetUIScaler();
		this.PropsMan = MainFrame.GetConnPropsManager();
	}

	public void AddError(String Error, StringBuilder ErrorBuffer)
	{
		AddError(Error, ErrorBuffer, -1);
	}

	/**
	 * A negative Position appends the text after a blank line if the buffer already holds text.
	 * Any other Position inserts the text at that index with no separator, and
	 * StringBuilder.insert throws if the index is past the end.
	 */
	public void AddError(String Error, StringBuilder ErrorBuffer, int Position)
	{
		if (Position < 0)
		{
			if (ErrorBuffer.length() > 0)
				ErrorBuffer.append("\n\n");
			ErrorBuffer.append(Error);
		}
		else
			ErrorBuffer.insert(Position, Error);
	}

	/**
	 * Returns only the value of the node's first child, and "" when the node is null, has no
	 * child, or its first child has a null value (for example an element).
	 */
	private String GetXmlText(Node XmlNode)
	{
		Node FirstChild;
		String Value, Text = "";

		if (XmlNode != null)
		{
			if ((FirstChild = XmlNode.getFirstChild()) != null)
			{
				if ((Value = FirstChild.getNodeValue()) != null)
					Text = Value;
			}
		}
		return Text;
	}

	/**
	 * Splits the filter on " and " (any case) and keeps the right side of each "=" or "<Null>" for
	 * "is null", joined by commas. Example: "(NAME = 'A') and (B is null)" gives "(NAME = 'A'",
	 * which becomes "A", then " (B is null", which becomes "<Null>", so the result is "A,<Null>".
	 * Parts with neither form add nothing.
	 */
	private String GetFilterValues(CLayerInfo LayerInfo)
	{
		int andix, equix;
		String Filter = LayerInfo.Filter;
		String Val, Part, Values = "";

		if (Filter != null)
		{
			while (Filter.length() > 0)
			{
				Val = "";
				if ((andix = Filter.toLowerCase().indexOf(" and ")) < 0)
				{
					Part = Filter;
					Filter = "";
				}
				else
				{
					Part = Filter.substring(0, andix).trim();
					Filter = Filter.substring(andix + 5);
				}
				while (Part.endsWith(")"))
					Part = Part.substring(0, (Part.length() - 1));
				if (Part.toLowerCase().endsWith(" is null"))
					Val = "<Null>";
				else if ((equix = Part.indexOf("=")) >= 0)
				{
					Part = Part.substring(equix + 1).trim();
					if (Part.startsWith("'") && Part.endsWith("'"))
						Part = Part.substring(1, Part.length() - 1);
					Val = Part;
				}
				if (Val.length() > 0)
				{
					if (Values.length() > 0)
						Values += ",";
					Values += Val;
				}
			}
		}
		return Values;
	}

	/**
	 * The service type is resolved again only on the first call or when the service name changes.
	 * A name starting with "§" is looked up in the connection properties without that sign and
	 * counts as type 0. If that lookup returns null, the type and name stay as they were.
	 */
	private boolean DiscoverLayer(CLayerInfo Layer, DiscoverInfo Disco, StringBuilder ErrorBuffer)
	{
		if (Layer.MapService.length() > 0)
		{
			if (Disco.SvcType == -1 || Layer.MapService.compareTo(Disco.SvcName) != 0)
			{
				if (!Layer.MapService.startsWith("§"))
					Disco.SvcType = MainFrame.GetGeoServiceType(Disco.SvcName = Layer.MapService);
				else if ((Disco.SvcProps = PropsMan.GetProps(Layer.MapService.substring(1))) != null)
				{
					Disco.SvcType = 0;
					Disco.SvcName = Layer.MapService;
				}
			}
			switch (Disco.SvcType)
			{
				case 0:
				case 1:
					Disco.ParamName = "&Layers=";
					// Types 0 and 1 identify layers by Name and type 2 by ArcID. A layer without a
					// usable identifier is only logged and still returns true. An empty MapService
					// or an unknown type returns false, which makes the caller drop the whole
					// request.
					if (Layer.Priority > 0)
					{
						if (Disco.IdentList.length() > 0)
							Disco.IdentList.append(",");
						Disco.IdentList.append(Layer.Name);
						Disco.SvcLayers.add(Layer);
					}
					else
						System.out.println("Discover Legendlayer: Invalid Priority.");
					break;
				case 2:
					Disco.ParamName = "&ArcIDs=";
					if (Layer.ArcID.length() > 0)
					{
						if (Disco.IdentList.length() > 0)
							Disco.IdentList.append(",");
						Disco.IdentList.append(Layer.ArcID);
						Disco.SvcLayers.add(Layer);
					}
					else
						System.out.println("Discover Legendlayer: Invalid ArcID.");
					break;
				default:
					AddError("DiscoverLayer: Ungültiger Service Typ für '" + Disco.SvcName + "'.", ErrorBuffer);
					return false;
			}
		}
		else
			return false;
		return true;
	}

	/**
	 * Every layer passed in shares one DiscoverInfo. Sub-layers with a Filter are not discovered
	 * here, so they get no panel from this call.
	 */
	private void RequestServiceLegends(CLayerInfo TopInfo, Hashtable SvcInfo, Hashtable Panels,
	                                   ArrayList Labels, StringBuilder ErrorBuffer)
	{
		Object Service;
		CLayerInfo Layer;
		DiscoverInfo Disco;

		try
		{
			// Upper bound on the comma-separated name parts looked up per layer in the XML branch.
			int MaxNameParts = 1000;

			Disco = new DiscoverInfo();
			if (TopInfo != null)
			{
				if (!DiscoverLayer(TopInfo, Disco, ErrorBuffer))
					return;
			}
			if (SvcInfo != null)
			{
				for (Object Service1 : SvcInfo.keySet())
				{
					Service = Service1;
					Layer = (CLayerInfo) SvcInfo.get(Service);
					if (Layer.Filter == null)
					{
						if (!DiscoverLayer(Layer, Disco, ErrorBuffer))
							return;
					}
				}
			}
			switch (Disco.SvcType)
			{
				// Each layer's image comes from the Base64 property "LegendIMG-" + name if
				// present. Otherwise it is fetched from "LegendURL-" + name, or the bundled
				// no-legend GIF is used when there is no URL. Fetched bytes are stored back as
				// LegendIMG so later calls skip the network.
				case 0:         // Wms
					if (Disco.SvcProps != null)
					{
						InputStream InStream;
						byte[] Image, StreamBuf;
						String Title, Text;
						JPanel LayerPanel;
						JLabel LegendLabel;
						for (CLayerInfo Layer1 : (ArrayList<CLayerInfo>) Disco.SvcLayers)
						{
							InStream = null;
							Image = null;
							Title = Layer1.Text;
							if ((Text = (String) Disco.SvcProps.get("LegendIMG-" + Layer1.Name)) != null)
								Image = B64Decoder.decode(Text.replace("\n", ""));
							else
							{
								if ((Text = (String) Disco.SvcProps.get("LegendURL-" + Layer1.Name)) == null)
									InStream = this.getClass().getResourceAsStream("res_nolegend.gif");
								else
								{
									URL WmsUrl = new URL(Text);
									URLConnection Connection = WmsUrl.openConnection();
									Connection.setUseCaches(false);
									// The stored credential is sent unchanged after "Basic ", so
									// it must already be Base64-encoded.
									if ((Text = (String) Disco.SvcProps.get("WmsAuthCred")) != null && Text.length() > 0)
										Connection.addRequestProperty("Authorization", "Basic " + Text);
									InStream = Connection.getInputStream();
								}
								int InpCnt, BufLen = 8192;
								StreamBuf = new byte[BufLen + 32];
								ByteArrayOutputStream ByteStream = new ByteArrayOutputStream(BufLen);
								try
								{
									// Reads at most BufLen bytes at a time. The finally block
									// closes the stream even when a read throws.
									while ((InpCnt = InStream.read(StreamBuf, 0, BufLen)) > 0)
										ByteStream.write(StreamBuf, 0, InpCnt);
								}
								finally
								{
									if (InStream != null)
										InStream.close();
								}
								Image = ByteStream.toByteArray();
								ByteStream.close();
								Disco.SvcProps.put("LegendIMG-" + Layer1.Name, B64Encoder.encodeToString(Image));
							}
							if (Image != null)
							{
								LayerPanel = new JPanel();
								LayerPanel.setLayout(new BoxLayout(LayerPanel, BoxLayout.Y_AXIS));
								LayerPanel.setBorder(BorderFactory.createTitledBorder(LayerBorder, Title));
								LegendLabel = new JLabel(Title);
								LegendLabel.setBorder(BorderFactory.createEmptyBorder(y, x, y, x));
								if (Image != null)
									LegendLabel.setIcon(new ImageIcon(Image));
								LayerPanel.add(LegendLabel);
								// Measured only once, from the first panel built in any call.
								if (BordersWidth == 0)
									BordersWidth = LayerPanel.getPreferredSize().width - LegendLabel.getPreferredSize().width;
								Labels.add(LegendLabel);
								Panels.put(Layer1, LayerPanel);
							}
						}
					}
					break;
				case 1:
				case 2:
					NodeList Layers, Nodes;
					Element LayerElement;
					String Uri, Url, Text, Title, Data, Value, Filter;
					InputStream UrlStream;
					Document XmlDoc;
					JLabel LegendLabel;
					JPanel LayerPanel;

					// The service name and either "&Layers=" or "&ArcIDs=" come before the
					// URL-encoded identifiers added in the loop.
					Uri = MainFrame.GetWebService() + "?service=MiscInfo&action=GetLegendInfo&MapService=" + Disco.SvcName + Disco.ParamName;
					Hashtable LayerLabels = new Hashtable();
					byte[] Image;
					ArrayList LabelList, ExistingList, ListOfList;
					ArrayList SingleList;
					int cnt, idx, len, lix, LabelCount, MaxIdx;
					NodeList Items;

					// Keeps each request near 2032 characters by sending the identifiers in
					// chunks. When the list is longer, it is cut at the last comma before ParaMax
					// and deleted through that comma. Example: a 100-character Uri gives ParaMax
					// 1932. Lengths are counted before encoding.
					int ParaMax = 2032 - Uri.length();
					while (Disco.IdentList.length() > 0)
					{
						if (Disco.IdentList.length() > ParaMax)
						{
							int lax = Disco.IdentList.lastIndexOf(",", ParaMax);
							Url = Uri + URLEncoder.encode(Disco.IdentList.substring(0, lax), "UTF-8");
							Disco.IdentList.delete(0, (lax + 1));
						}
						else
						{
							Url = Uri + URLEncoder.encode(Disco.IdentList.toString(), "UTF-8");
							Disco.IdentList.setLength(0);
						}
						if (MainFrame.IsDiagMode())
							System.out.println("RequestLegendUrl=" + Url);
						UrlStream = MainFrame.UrlStream(Url, true);
						XmlDoc = MainFrame.Xml2Dom(UrlStream);
						Nodes = XmlDoc.getElementsByTagName("Error");
						UrlStream.close();
						// The "Keine Legende" message is not recorded, but any other error text
						// is. The chunk is skipped in both cases.
						if (Nodes.getLength() > 0)
						{
							if (!(Text = GetXmlText(Nodes.item(0))).startsWith("Keine Legende für das Thema '"))
								AddError("RequestServiceLegends: " + Text, ErrorBuffer);
							continue;
						}
						// Each legend entry becomes a LabelItem with label text, an optional icon
						// decoded from imageData, and an optional values string that is later
						// matched against the layer filter.
						Layers = XmlDoc.getElementsByTagName("layer");
						cnt = Layers.getLength();
						for (lix = 0; lix < cnt; lix++)
						{
							LayerElement = (Element) Layers.item(lix);
							Nodes = LayerElement.getElementsByTagName("legend");
							LabelList = new ArrayList(Nodes.getLength());
							len = Nodes.getLength();
							for (idx = 0; idx < len; idx++)
							{
								Image = null;
								Value = null;
								Title = "";
								Items = ((Element) Nodes.item(idx)).getElementsByTagName("label");
								if (Items.getLength() > 0)
								{
									if ((Text = GetXmlText(Items.item(0))).length() > 0)
										Title = Text;
								}
								Items = ((Element) Nodes.item(idx)).getElementsByTagName("values");
								if (Items.getLength() > 0)
									if ((Data = GetXmlText(Items.item(0))).length() > 0)
										Value = Data;
								Items = ((Element) Nodes.item(idx)).getElementsByTagName("imageData");
								if (Items.getLength() > 0)
								{
									if ((Data = GetXmlText(Items.item(0))).length() > 0)
										Image = B64Decoder.decode(Data.replace("\n", ""));
								}
								LegendLabel = new JLabel(Title);
								LegendLabel.setBorder(BorderFactory.createEmptyBorder(y, x, y, x));
								if (Image != null)
									LegendLabel.setIcon(new ImageIcon(Image));
								LabelList.add(new LabelItem(LegendLabel, Value));
							}
							// A layer id seen again is stored as a list of label lists, with the
							// earlier list as element 0.
							if (LabelList.size() > 0)
							{
								Text = LayerElement.getAttribute("id");
								if ((ExistingList = (ArrayList) LayerLabels.get(Text)) == null)
									LayerLabels.put(Text, LabelList);
								else
								{
									if (ExistingList.get(0) instanceof ArrayList)
										ListOfList = ExistingList;
									else
									{
										ListOfList = new ArrayList();
										ListOfList.add(ExistingList);
										LayerLabels.put(Text, ListOfList);
									}
									ListOfList.add(LabelList);
								}
							}
						}
					}
					for (CLayerInfo Layer1 : (ArrayList<CLayerInfo>) Disco.SvcLayers)
					{
						LayerPanel = new JPanel();
						LayerPanel.setLayout(new BoxLayout(LayerPanel, BoxLayout.Y_AXIS));
						Title = Layer1.Text;
						Filter = "";
						// A filtered layer shows its FeatureQuery as the title, if one is set, and
						// keeps only labels whose values match its filter values.
						if (Layer1.Filter != null)
						{
							if (Layer1.FeatureQuery.length() > 0)
								Title = Layer1.FeatureQuery;
							Filter = GetFilterValues(Layer1);
						}
						LayerPanel.setBorder(BorderFactory.createTitledBorder(LayerBorder, Title));
						// The loop stops at the first empty GetTag result or after MaxNameParts
						// parts.
						for (int nix = 0; nix < MaxNameParts; nix++)
						{
							if (Disco.SvcType == 2)
								Text = MainFrame.GetTag(nix, Layer1.ArcID, ',');
							else
								Text = MainFrame.GetTag(nix, Layer1.Name, ',');
							if (Text.length() <= 0)
								break;
							// When an id has no legend, one placeholder label is used, and setting
							// nix to MaxNameParts ends the loop after this part.
							if ((LabelList = (ArrayList) LayerLabels.get(Text)) == null)
							{
								LegendLabel = new JLabel(Title);
								LegendLabel.setBorder(BorderFactory.createEmptyBorder(y, x, y, x));
								LegendLabel.setIcon(new ImageIcon(this.getClass().getResource("res_nolegend.gif")));
								LabelList = new ArrayList();
								LabelList.add(new LabelItem(LegendLabel, Text));
								nix = MaxNameParts;
							}
							// Takes the last inner list for this layer and removes it. Example:
							// with [L1, L2], one layer takes L2; when only L1 is left (MaxIdx 0),
							// L1 is stored directly, so later lookups of that id get the plain
							// list.
							if (LabelList.get(0) instanceof ArrayList)
							{
								SingleList = (ArrayList) LabelList.get(MaxIdx = (LabelList.size() - 1));
								LabelList.remove(MaxIdx);
								if (MaxIdx == 0)
									LayerLabels.put(Text, SingleList);
								LabelList = SingleList;
							}
							LabelCount = LabelList.size();
							for (LabelItem Item1 : (ArrayList<LabelItem>) LabelList)
							{
								// Labels without values, or any label when there is no filter, are
								// kept; the others must equal the whole filter string.
								if (Item1.Value != null && Filter.length() > 0 && Filter.compareTo(Item1.Value) != 0)
									continue;
								// With several labels, the catch-all "all other values" entries
								// are dropped.
								if (LabelCount > 1)
								{
									Text = Item1.Label.getText().toLowerCase();
									if (Text.indexOf("all other values") >= 0 ||
											Text.indexOf("alle anderen werte") >= 0)
										continue;
								}
								LayerPanel.add(Item1.Label);
								Labels.add(Item1.Label);
								if (BordersWidth == 0)
									BordersWidth = LayerPanel.getPreferredSize().width - Item1.Label.getPreferredSize().width;
							}
						}
						// Layers that end up with no labels get no panel, which BuildLegendPanel
						// reports as an error.
						if (LayerPanel.getComponentCount() > 0)
							Panels.put(Layer1, LayerPanel);
					}
					break;
			}
		}
		catch (Throwable ex)
		{
			String Msg = "RequestServiceLegends " + ex.getClass().getName() + ": " + ex.getMessage();
			AddError(Msg, ErrorBuffer);
			System.out.println(Msg);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when there is no tree order or no panel. With a single entry in the tree order,
	 * that layer is shown even if it has a Filter; otherwise filtered layers are skipped.
	 */
	private JPanel BuildLegendPanel(ArrayList TreeOrder, Hashtable LayerPanels, ArrayList Labels, StringBuilder ErrorBuffer)
	{
		boolean SingleLeaf;
		JPanel LayerPanel, LegendPanel;

		if (TreeOrder.size() > 0 && LayerPanels.size() > 0)
		{
			SingleLeaf = TreeOrder.size() == 1;
			LegendPanel = new JPanel();
			LegendPanel.setLayout(new BoxLayout(LegendPanel, BoxLayout.Y_AXIS));
			for (CLayerInfo Layer : (ArrayList<CLayerInfo>) TreeOrder)
			{
				if (SingleLeaf || Layer.Filter == null)
				{
					if ((LayerPanel = (JPanel) LayerPanels.get(Layer)) != null)
						LegendPanel.add(LayerPanel);
					else
						AddError("BuildLegendPanel: Kein Panel für '" + Layer.Text + " (" + Layer.MapService + ":" + Layer.Name + ")' gefunden.", ErrorBuffer);
				}
			}
			// Scaling happens before sizes are measured, so the widths below are scaled ones.
			Scaler.ScaleContent(LegendPanel, null);

			int Width, MaxWidth, MaxHeight;
			Dimension PaneSize = ScrollPane.getViewport().getSize();
			Dimension PanelSize = LegendPanel.getPreferredSize();

			MaxWidth = MaxHeight = 0;
			MaxHeight = PanelSize.height;
			MaxWidth = PanelSize.width;
			// Prüfe ob vertikaler Scrollbar erzeugt wird und korrigiere evtl. MaxWidth.
			Width = PaneSize.width;
			if (MaxHeight > PaneSize.height)
				Width -= ScrollPane.getVerticalScrollBar().getPreferredSize().width;
			if (MaxWidth < Width)
				MaxWidth = Width;
			// Subtracting the panel borders makes each label plus its borders reach MaxWidth.
			MaxWidth -= BordersWidth;
			for (JLabel Label : (ArrayList<JLabel>) Labels)
				Label.setBorder(BorderFactory.createEmptyBorder(y, x, y, MaxWidth - Label.getPreferredSize().width + x));
			return LegendPanel;
		}
		return null;
	}


	/**
	 * Without any sub-layer services, only the top layer is requested. Otherwise the top layer's
	 * service is requested together with its sub-layers and then removed from the caller's
	 * SubLayers.MapServices. Each remaining service is then requested without a top layer, and
	 * status is reported around each request.
	 */
	public JPanel GetLegendPanel(CLayerInfo TopLayer, TreeLayerInfo SubLayers, ArrayList TreeOrder, StringBuilder ErrorBuffer)
	{
		Object Service;
		Thread Collector;
		ArrayList Labels;
		Hashtable LayerPanels, SubSvc;

		try
		{
			Labels = new ArrayList();
			LayerPanels = new Hashtable();
			SubSvc = (Hashtable) SubLayers.MapServices.get(TopLayer.MapService);
			Collector = Thread.currentThread();
			Status.ReportStatus(Collector);
			if (SubSvc == null && SubLayers.MapServices.size() == 0)
				RequestServiceLegends(TopLayer, null, LayerPanels, Labels, ErrorBuffer);
			else
			{
				RequestServiceLegends(TopLayer, SubSvc, LayerPanels, Labels, ErrorBuffer);
				SubLayers.MapServices.remove(TopLayer.MapService);
				Status.ReportStatus(Collector);
				for (Object Service1 : SubLayers.MapServices.keySet())
				{
					Service = Service1;
					SubSvc = (Hashtable) SubLayers.MapServices.get(Service);
					RequestServiceLegends(null, SubSvc, LayerPanels, Labels, ErrorBuffer);
					Status.ReportStatus(Collector);
				}
			}
			return BuildLegendPanel(TreeOrder, LayerPanels, Labels, ErrorBuffer);
		}
		catch (Throwable ex)
		{
			String Msg = "GetLegendPanel " + ex.getClass().getName() + ": " + ex.getMessage();
			AddError(Msg, ErrorBuffer);
			System.out.println(Msg);
			ex.printStackTrace();
		}
		return null;
	}


	/**
	 * Holds what one service request accumulates; SvcType -1 means the type is not resolved yet.
	 */
	class DiscoverInfo
	{
		StringBuilder IdentList = new StringBuilder();
		ArrayList SvcLayers = new ArrayList();
		Properties SvcProps = null;
		String SvcName = "";
		String ParamName = "";
		int SvcType = -1;

	}


	/**
	 * Pairs a legend label with the values string used for filter matching, which may be null.
	 */
	class LabelItem
	{
		JLabel Label = null;
		String Value = null;

		public LabelItem(JLabel Label, String Value)
		{
			this.Label = Label;
			this.Value = Value;
		}
	}
}
