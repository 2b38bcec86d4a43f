/*
 * Offers a JPEG export dialog that extends the general image-export dialog with a single quality
 * setting from 0 to 100. The quality value is the state shared by all the methods: it starts at
 * 90, is shown in the text field that addQualityPanel builds, is checked and stored by focusLost
 * when that field loses focus, and is copied into a new JpegExport by createExportModule.
 * showDialog puts back the value it had on entry if the inherited canceled flag is set afterwards,
 * so edits to a dialog that was canceled are discarded.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.JpegExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/** Dialog for utilization of {@link JpegExport}. JPEG image
 * files can be saved with different quality settings in a dialog
 * window including the capabilities of {@link
 * ImageExportOptsDialog} 
 * 
 */
public class JpegExportOptsDialog extends ImageExportOptsDialog
{
  /**
   * Created by addQualityPanel, so it is null until that method has run; focusLost tells it apart
   * from other fields by identity.
   */
  private JTextField qualityField;
  /**
   * Last accepted quality, which focusLost keeps within 0..100.
   */
  private int        quality = 90;
  
  /**
   * Each call builds a fresh JpegExport that holds the quality as it stands at that moment.
   */
  protected Object createExportModule()
  {
    JpegExport p = new JpegExport();
    p.qualityValue = quality;
    return p;
  }
  
  /**     
   * Shows the dialog window.
   */
  protected void showDialog()
  {
    // Saved first so that a cancel reported by the inherited dialog logic can undo any value that
    // focusLost accepted while the dialog was open.
    int oldquality = quality;
    super.showDialog();
    if (canceled)
      quality = oldquality;
  }
  
  protected void addPanels(GridBagLayout gbl, GridBagConstraints c,
                           JDialog dialog)
  {
    // Moves down one row of the dialog's grid so the quality panel gets a row of its own.
    c.gridy++;
    c.anchor = GridBagConstraints.NORTHWEST;

    /* Quality */
    gbl.setConstraints(addQualityPanel(dialog), c);
  }
  
  public void focusLost(FocusEvent e)
  {
    super.focusLost(e);
    Object src = e.getSource();
    if (src instanceof JTextField)
    {
      JTextComponent field = (JTextField)src;
      if (field == qualityField)
      {
        // Starts at -1 so that text that cannot be parsed ends up out of range and is rejected
        // along with the other bad values.
        double val = -1.0;
        try
        {
          val = Double.valueOf(field.getText()).doubleValue();
        }
        catch (NumberFormatException err)
        {
        }
        // Decimals are rounded instead of refused: "95.4" becomes 95 and "100.4" becomes 100,
        // while "100.5" rounds to 101 and "abc" gives -1, and both of those are rejected.
        int q = (int)Math.round(val);
        if (q < 0 || q > 100)
        {
          // The field goes back to the last good value, and the inherited badvalue flag records
          // the failure.
          qualityField.setText(String.valueOf(quality));
          badvalue = true;
          JOptionPane.showMessageDialog(
                         dialog,
                         "Quality must be an integer in the range 0...100.",
                         "Invalid value",
                         JOptionPane.ERROR_MESSAGE);
        }
        else
        {
          quality = q;
          // Writes the rounded value back, so "95.4" is shown as 95.
          qualityField.setText(String.valueOf(quality));
        }
      }
    }
  }
  
  /**
   * Returns a panel containing components for setting JPEG quality
   * parameters.
   */
  protected JPanel addQualityPanel(JDialog d)
  {
    JPanel p;
    // The panel is added to the content pane here, but the caller sets its grid constraints
    // through the dialog's layout.
    d.getContentPane().add(p = new JPanel());
    p.setBorder(BorderFactory.createCompoundBorder(
                      BorderFactory.createTitledBorder("Quality"),
                      BorderFactory.createEmptyBorder(0,5,5,5)));
                      
    GridBagLayout gbl;
    p.setLayout(gbl = new GridBagLayout());
    GridBagConstraints c;
    
    /* Label "Value:" */
    JLabel l;
    p.add(l = new JLabel("Value:"));
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets.right = 10;
    gbl.setConstraints(l,c);
    
    p.add(qualityField = new JTextField(3));
    qualityField.setText(String.valueOf(quality));
    // Registers this dialog, so its focusLost checks every edit to the field.
    qualityField.addFocusListener(this);
    c.gridx++;
    gbl.setConstraints(qualityField, c);
    
    /* Integer between 0 and 100. */
    p.add(l = new JLabel("Integer between 0 and 100."));
    // The hint goes in column 2, and because gridx is not reset, the two lines that follow stay in
    // column 2 on rows 1 and 2.
    c.gridx++;
    c.insets.right = 0;
    gbl.setConstraints(l,c);
    
    /* Higher quality means lower */
    p.add(l = new JLabel("Higher quality means lower"));
    c.gridy++;
    gbl.setConstraints(l,c);
    
    /* compression rate. */
    p.add(l = new JLabel("compression rate."));
    c.gridy++;
    gbl.setConstraints(l,c);
    
    return p;
  }
}
