/*
 * Scales a Swing interface by the factor in Scale. Integers, fonts, insets, sizes, row heights and
 * icons are multiplied and rounded, and ScaleContent and ScaleMenu walk a container tree and apply
 * this in place. The constructor paints a stock check box and radio button once, so toggles
 * without their own icons still get enlarged graphics. Most methods test Scale>1.001 first and
 * otherwise leave their input unchanged.
 */
package ValdeTo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JToggleButton;

public class CUIScaler
{
	/**
	 * Must be set before ScaleContent or ScaleMenu run, because each call reads it anew.
	 */
	public float Scale=1.0f;	// rechnerspezifischer Skalierungsfaktor
	public ImageIcon CheckBoxDefault=null,CheckBoxSelected=null,RadioButDefault=null,RadioButSelected=null,
		RadioDisDefault=null,RadioDisSelected=null;	// richtige skalierte CheckBox-&RadioBut-Grafiksymbole

	public CUIScaler()
		{
		// The radio button is disabled only after its enabled images are taken; swapping these
		// steps would store the disabled images as the normal ones.
		JCheckBox CheckBox=new JCheckBox();
		JRadioButton RadioBut=new JRadioButton();
		ImageIcon Icons[];

		Icons=GetToggleIcons(CheckBox);
		CheckBoxDefault=Icons[0];
		CheckBoxSelected=Icons[1];

		Icons=GetToggleIcons(RadioBut);
		RadioButDefault=Icons[0];
		RadioButSelected=Icons[1];

		RadioBut.setEnabled(false);
		Icons=GetToggleIcons(RadioBut);
		RadioDisDefault=Icons[0];
		RadioDisSelected=Icons[1];
		}

	/**
	 * Inverse of ScaleInt, rounding half up: at Scale 1.5, 31 gives 20.67+0.5, which truncates to
	 * 21. No threshold applies here.
	 */
	public int RescaleInt(int Value)
		{
		double Scaled=(double)Value/(double)Scale;

		return (int)(Scaled+0.5);
		}

	/**
	 * At Scale 1.25, 13 gives 16.25+0.5, truncated to 16, and 14 gives 17.5+0.5, truncated to 18;
	 * adding 0.5 before truncating rounds half up for non-negative values.
	 */
	public int ScaleInt(int Value)
		{
		double Scaled=Scale*(double)Value;

		return (int)(Scaled+0.5);
		}

	public void ScaleRowHeight(JTable Table)
		{
		if (Scale>1.001) Table.setRowHeight(ScaleInt(Table.getRowHeight()));
		}

	/**
	 * At Scale 1.5 a 12-point font becomes 18 points; below the threshold the same Font object is
	 * returned.
	 */
	public Font ScaleFont(Font OrgFont)
		{
		if (Scale>1.001) return OrgFont.deriveFont(Scale*OrgFont.getSize2D());

		return OrgFont;
		}

	/**
	 * Modifies the given Insets in place, so every holder of a shared instance sees it scaled, and
	 * a second call scales it again.
	 */
	public Insets ScaleInsets(Insets Margin)
		{
		if (Scale>1.001)
			{
			Margin.top=ScaleInt(Margin.top);
			Margin.left=ScaleInt(Margin.left);
			Margin.right=ScaleInt(Margin.right);
			Margin.bottom=ScaleInt(Margin.bottom);
			}

		return Margin;
		}

	public Dimension ScaleDimension(Dimension Size)
		{
		if (Scale>1.001) Size.setSize(ScaleInt(Size.width),ScaleInt(Size.height));

		return Size;
		}

	/**
	 * Yields null after printing the trace on any failure, including a region width or height of
	 * zero or less, which BufferedImage rejects.
	 */
	public BufferedImage GetImage(JComponent Component,Rectangle Region)
		{
		BufferedImage Image;

		try
			{
			Dimension Size;

			// A component that was never laid out has size 0 and would paint nothing, so it first
			// gets its preferred size.
			if ((Size=Component.getSize()).width<=0 || Size.height<=0)
				{
				Size=Component.getPreferredSize();
				Component.setSize(Size);
				}

			Image=new BufferedImage(Region.width,Region.height,BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d=Image.createGraphics();
			// Filling the background first keeps the image of a non-opaque component from staying
			// transparent.
			if (!Component.isOpaque())
				{
				g2d.setColor(Component.getBackground());
				g2d.fillRect(0,0,Region.width,Region.height);
				}
			g2d.translate(-Region.x,-Region.y);
			Component.paint(g2d);
			g2d.dispose();
			}
		catch (Throwable ex)
			{
			ex.printStackTrace();
			Image=null;
			}

		return Image;
		}

	/**
	 * Cuts the insets off the preferred size so only the indicator is captured, unselected into
	 * index 0 and selected into index 1. An index stays null if GetImage fails, and the toggle is
	 * left selected.
	 */
	public ImageIcon[] GetToggleIcons(JToggleButton Toggle)
		{
		ImageIcon Icons[]=new ImageIcon[2];
		Dimension PrefSize=Toggle.getPreferredSize();
		Insets Insets=Toggle.getInsets();
		int Width=PrefSize.width-Insets.left-Insets.right;
		int Height=PrefSize.height-Insets.top-Insets.bottom;
		Rectangle Rect=new Rectangle(Insets.left,Insets.top,Width,Height);
		BufferedImage Image;

		Toggle.setSelected(false);
		if ((Image=GetImage(Toggle,Rect))!=null) Icons[0]=new ImageIcon(Image);

		Toggle.setSelected(true);
		if ((Image=GetImage(Toggle,Rect))!=null) Icons[1]=new ImageIcon(Image);

		return Icons;
		}

	/**
	 * Paints the icon into a buffer at its own size, then draws that buffer stretched with bicubic
	 * interpolation: a 16x16 icon at Scale 1.5 becomes 24x24. Any failure returns the original
	 * icon, so non-null input never gives null.
	 */
	public Icon ScaleIcon(Icon Normal,Container Element)
		{
		Icon ImageIcon;

		try
			{
			int NewW,NewH;
			int ImgW=Normal.getIconWidth();
			int ImgH=Normal.getIconHeight();
			BufferedImage Scaled=new BufferedImage(NewW=ScaleInt(ImgW),NewH=ScaleInt(ImgH),BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d=Scaled.createGraphics();
			BufferedImage Origin=new BufferedImage(ImgW,ImgH,BufferedImage.TYPE_INT_ARGB);

			Normal.paintIcon(Element,Origin.createGraphics(),0,0);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.drawImage(Origin,0,0,NewW,NewH,null);
			g2d.dispose();
			ImageIcon=new ImageIcon(Scaled);
			}
		catch (Throwable ex)
			{
			ex.printStackTrace();
			ImageIcon=Normal;
			}

		return ImageIcon;
		}

	/**
	 * A non-ImageIcon input gives null when no scaling applies, and also when scaling fails, since
	 * ScaleIcon then returns the input.
	 */
	public ImageIcon GetScaledIcon(Icon Normal)
		{
		if (Scale>1.001)
			{
			Icon Scaled=ScaleIcon(Normal,null);

			if (Scaled instanceof ImageIcon) return (ImageIcon)Scaled;
			}
		else if (Normal instanceof ImageIcon) return (ImageIcon)Normal;

		return null;
		}

	/**
	 * Recursive worker of ScaleContent: scales one container, then each child container, and hands
	 * down the GridBagLayout chosen at this level.
	 */
	private void ParseContent(Container Element,LayoutManager Layout)
		{
		LayoutManager SwingLayout;

		if ((SwingLayout=Element.getLayout()) instanceof GridBagLayout) Layout=SwingLayout;	// inneres Object überschreibt
		if (Layout instanceof GridBagLayout)
			{
			GridBagLayout GridLayout=(GridBagLayout)Layout;
			// getConstraints returns a copy, so the scaled insets take effect only through
			// setConstraints.
			GridBagConstraints Constraints=GridLayout.getConstraints(Element);

			if (Constraints!=null)
				{
				Constraints.insets=ScaleInsets(Constraints.insets);
				GridLayout.setConstraints(Element,Constraints);
				}
			}

		if (Element instanceof JTable) ScaleRowHeight((JTable)Element);

		// Disabled icons are set only for radio buttons whose unselected and selected icons were
		// both unset, since only those branches fill DisDef and DisSel.
		if (Element instanceof JToggleButton)
			{
			JToggleButton Toggle=(JToggleButton)Element;
			Icon Normal;
			Icon DisDef=null,DisSel=null;
			if ((Normal=Toggle.getIcon())==null)
				{
				if (Element instanceof JCheckBox) Normal=CheckBoxDefault;
				else if (Element instanceof JRadioButton)
					{
					Normal=RadioButDefault;
					DisDef=RadioDisDefault;
					}
				}
			if (Normal!=null) Toggle.setIcon(ScaleIcon(Normal,Element));	// scale
			if ((Normal=Toggle.getSelectedIcon())==null)
				{
				if (Element instanceof JCheckBox) Normal=CheckBoxSelected;
				else if (Element instanceof JRadioButton)
					{
					Normal=RadioButSelected;
					DisSel=RadioDisSelected;
					}
				}
			if (Normal!=null) Toggle.setSelectedIcon(ScaleIcon(Normal,Element));	// scale
			if (DisDef!=null && DisSel!=null)
				{
				Toggle.setDisabledIcon(ScaleIcon(DisDef,Element));	// scale
				Toggle.setDisabledSelectedIcon(ScaleIcon(DisSel,Element));	// scale
				}
			}

		// IconW is scaled only together with a new DefaultIcon, which keeps the two in step.
		if (Element instanceof CToolButtonMenu)
			{
			CToolButtonMenu ButMenu=(CToolButtonMenu)Element;
			Icon Scaled;

			if (ButMenu.DefaultIcon!=null && (Scaled=ScaleIcon(ButMenu.DefaultIcon,Element)) instanceof ImageIcon)
				{
				ButMenu.IconW=ScaleInt(ButMenu.IconW);
				ButMenu.setIcon(ButMenu.DefaultIcon=(ImageIcon)Scaled);
				}
			if (ButMenu.SelectedIcon!=null && (Scaled=ScaleIcon(ButMenu.SelectedIcon,Element)) instanceof ImageIcon)
				ButMenu.SelectedIcon=(ImageIcon)Scaled;
			}
		else if (Element instanceof JButton)
			{
			Icon Normal;

			if ((Normal=((JButton)Element).getIcon())!=null) ((JButton)Element).setIcon(ScaleIcon(Normal,Element));
			if ((Normal=((JButton)Element).getSelectedIcon())!=null)
				((JButton)Element).setSelectedIcon(ScaleIcon(Normal,Element));
			}

		if (Element instanceof JLabel)
			{
			Icon Normal;

			if ((Normal=((JLabel)Element).getIcon())!=null) ((JLabel)Element).setIcon(ScaleIcon(Normal,Element));
			}

		// Only sizes that were set explicitly are scaled; computed sizes are left alone.
		if (Element.isPreferredSizeSet())
			{
			Dimension Size;

			if ((Size=Element.getPreferredSize())!=null)
				Element.setPreferredSize(ScaleDimension(Size));
			}
		if (Element.isMinimumSizeSet())
			{
			Dimension Size;

			if ((Size=Element.getMinimumSize())!=null)
				Element.setMinimumSize(ScaleDimension(Size));
			}
		if (Element.isMaximumSizeSet())
			{
			Dimension Size;

			if ((Size=Element.getMaximumSize())!=null)
				Element.setMaximumSize(ScaleDimension(Size));
			}

		// Every Swing component is a Container, so only plain AWT components reach the message
		// branch.
		Component Comps[]=Element.getComponents();

		for (int idx=0 ; idx<Comps.length ; idx++)
			{
			Component Comp=Comps[idx];

			if (Comp instanceof Container) ParseContent((Container)Comp,Layout);
			else System.out.println("ParseContent Nonparsable Class="+Comp.getClass().getName());
			}
		}

	public void ScaleContent(Container Element,LayoutManager Layout)
		{
		if (Scale>1.001) ParseContent(Element,Layout);
		}

	/**
	 * A JMenu keeps its items in its popup menu, not among its children, so after the menu's own
	 * icon is scaled the walk continues there.
	 */
	private void ParseMenu(Container Element)
		{
		if (Element instanceof AbstractButton)
			{
			Icon Normal;

			if ((Normal=((AbstractButton)Element).getIcon())!=null)
				((AbstractButton)Element).setIcon(ScaleIcon(Normal,Element));
			}

		if (Element instanceof JMenu)
			ParseMenu(((JMenu)Element).getPopupMenu());
		else
			{
			Component Comps[]=Element.getComponents();

			for (int idx=0 ; idx<Comps.length ; idx++)
				{
				Component Comp=Comps[idx];

				if (Comp instanceof Container) ParseMenu((Container)Comp);
				else System.out.println("ParseMenu Nonparsable Class="+Comp.getClass().getName());
				}
			}
		}

	public void ScaleMenu(Container Element)
		{
		if (Scale>1.001) ParseMenu(Element);
		}

	public static IDlgDistArc GetInstanceDistArc(IModuleContainer Container,String Title,boolean isArcValid,
		double InitDist,double InitArc)
		{
		return new CDlgDistArc(Container,Title,isArcValid,InitDist,InitArc);
		}
	}
