/*
 * Shows a modal colour chooser that starts from a given colour and keeps only the Swatches and RGB
 * panels. Pressing OK passes the starting colour and the chosen colour to an IColorUpdate
 * callback. Showing and hiding are applied to the inner chooser dialog, not to this JDialog.
 */
package TalveLin;

import ValdeTo.IModuleContainer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.colorchooser.AbstractColorChooserPanel;

public class CDlgColor extends JDialog {

// Member variables

  private IModuleContainer Container = null;
  private JDialog ColorDialog = null;
  protected JColorChooser ColorChooser = null;
  private Color ActColor = null;
  private IColorUpdate OnUpdate = null;

// Methods

  public CDlgColor(IModuleContainer Container, Color ActColor, IColorUpdate OnUpdate, String Title) {
    try {
      this.Container = Container;
      this.ActColor = ActColor;
      this.OnUpdate = OnUpdate;
      // The true flag keeps the alpha of the starting colour.
      ColorChooser = new JColorChooser(new Color(ActColor.getRGB(), true));
      AbstractColorChooserPanel[] Panels = ColorChooser.getChooserPanels();
      for (AbstractColorChooserPanel Panel : Panels) {
        if (!Panel.getDisplayName().equals("Swatches") && !Panel.getDisplayName().equals("RGB")) ColorChooser.removeChooserPanel(Panel);
      }
      ActionListener okListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
          OnCloseOK();
        }
      };
      // Cancel has no listener, so cancelling never calls OnUpdate.
      ColorDialog = JColorChooser.createDialog(Container.getToplevelFrame(), Title, true, ColorChooser, okListener, null);
      // The extender styles and centres the created chooser dialog, not this object.
      CDialogExtender DlgExt = new CDialogExtender(Container, ColorDialog, "res_color.gif");
      DlgExt.CenterParent();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }    // Constructor()

  private void OnCloseOK() {
    OnUpdate.UpdateColor(ActColor, ColorChooser.getColor());
  }    // OnCloseOK

  public void setVisible(boolean Visible) {
    ColorDialog.setVisible(Visible);
  }    // setVisible()


}
