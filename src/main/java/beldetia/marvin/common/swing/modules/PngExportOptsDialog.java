/*
 * Adds PNG choices to an image export options dialog: an alpha channel checkbox and a transparent
 * or opaque background pair of radio buttons. The checkbox and buttons send item events to
 * itemStateChanged, which calls updateAlphaControls. That method copies their state into the
 * inherited encodeAlpha and alphaValue fields and into backgroundMode, and enables the buttons
 * only while alpha is on. createExportModule then builds a PngExport with 32 bits per pixel when
 * alpha is used, else 24, plus the compression level. showDialog restores backgroundMode when the
 * dialog is cancelled.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.PngExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Options dialog for PNG image export: compression level and
 * alpha channel settings.
 */
public class PngExportOptsDialog extends ImageExportOptsDialog {

  private JCheckBox alphaCheckBox;
  private ButtonGroup backgroundGroup;
  private JRadioButton transparentButton;
  private JRadioButton opaqueButton;
  // 0: transparent, 1: opaque
  private int backgroundMode = 0;

  protected Object createExportModule() {
    PngExport exporter = new PngExport();
    // 32 bits carry an 8-bit alpha beside red, green and blue; 24 bits carry colour only.
    exporter.bitsPerPixel = usesAlpha() ? 32 : 24;
    exporter.compressionLevel = compressionLevel;
    return exporter;
  }

  protected void showDialog() {
    int savedBackgroundMode;
    // Only backgroundMode is saved and restored here; other settings are left to the superclass.
    savedBackgroundMode = backgroundMode;
    super.showDialog();
    if(canceled) {
      backgroundMode = savedBackgroundMode;
    }
  }

  protected void addPanels(GridBagLayout layout, GridBagConstraints constraints, JDialog dialog) {
    // Next grid row: compression panel in the current column, alpha panel in the next one.
    constraints.gridy++;
    // Compression
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridwidth = 1;
    layout.setConstraints(addCompressionLevelPanel(dialog), constraints);
    constraints.gridx++;
    layout.setConstraints(addAlphaPanel(dialog), constraints);
  }

  // ItemListener

  public void itemStateChanged(ItemEvent e) {
    super.itemStateChanged(e);
    Object src = e.getSource();
    if(src == alphaCheckBox) {
      updateAlphaControls();
    } else if(src instanceof JRadioButton) {
      JRadioButton radio = (JRadioButton)src;
      // Selecting one grouped button also deselects the other; acting only on selection avoids a
      // second, redundant update.
      if(radio.isSelected()) {
        updateAlphaControls();
      }
    }
  }

  private void updateAlphaControls() {
    // The radio buttons are enabled only while alpha is ticked and supported; alphaValue is 0x00
    // for transparent and 0xFF for opaque.
    boolean supportsAlpha = isAlphaSupported();
    encodeAlpha = alphaCheckBox.isSelected();
    if(transparentButton.isSelected()) {
      backgroundMode = 0;
    } else if(opaqueButton.isSelected()) {
      backgroundMode = 1;
    }
    transparentButton.setEnabled(encodeAlpha && supportsAlpha);
    opaqueButton.setEnabled(encodeAlpha && supportsAlpha);
    alphaValue = (backgroundMode == 0) ? 0x00 : 0xFF;
  }

  protected JPanel addAlphaPanel(JDialog dialog) {
    JPanel panel;
    dialog.getContentPane().add(panel = new JPanel());
    panel.setBorder(
      BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Alpha channel"),
        BorderFactory.createEmptyBorder(0, 5, 5, 5)
      )
    );
    GridBagLayout layout;
    panel.setLayout(layout = new GridBagLayout());
    alphaCheckBox = new JCheckBox("Use");
    // If alpha is unsupported the checkbox is disabled, and updateAlphaControls disables the radio
    // buttons too.
    alphaCheckBox.setEnabled(isAlphaSupported());
    alphaCheckBox.setSelected(encodeAlpha);
    alphaCheckBox.addItemListener(this);
    panel.add(alphaCheckBox);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.insets.top = 0;
    constraints.insets.right = 10;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    layout.setConstraints(alphaCheckBox, constraints);

    // Add a container panel to contain the background controls.
    JPanel secondPanel;
    panel.add(secondPanel = new JPanel());
    constraints.gridx++;
    constraints.insets.right = 0;
    layout.setConstraints(secondPanel, constraints);
    secondPanel.setLayout(layout = new GridBagLayout());
    secondPanel.setBorder(
      BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Background"),
        BorderFactory.createEmptyBorder(0, 5, 5, 5)
      )
    );
    
    // Add a button group to contain transparent and opaque.
    secondPanel.add(transparentButton = new JRadioButton("Transparent"));
    transparentButton.setSelected(
      backgroundMode == 0
    );
    transparentButton.addItemListener(this);
    GridBagConstraints secondPanelConstraints = new GridBagConstraints();
    secondPanelConstraints.gridx = 0;
    secondPanelConstraints.gridy = 0;
    secondPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
    layout.setConstraints(transparentButton, secondPanelConstraints);
    secondPanel.add(opaqueButton = new JRadioButton("Opaque"));
    opaqueButton.setSelected(
      backgroundMode == 1
    );
    opaqueButton.addItemListener(this);
    secondPanelConstraints.gridy++;
    layout.setConstraints(opaqueButton, secondPanelConstraints);
    // The group makes the two buttons mutually exclusive.
    backgroundGroup = new ButtonGroup();
    backgroundGroup.add(transparentButton);
    backgroundGroup.add(opaqueButton);
    // Must run after every control exists, since it reads all three; it syncs the fields with the
    // initial selections.
    updateAlphaControls();
    return panel;
  }

  /**
   * Always true here; a subclass may override it to disable the alpha controls.
   */
  protected boolean isAlphaSupported() {
    return true;
  }

  private boolean usesAlpha() {
    return isAlphaSupported() && encodeAlpha;
  }
}
