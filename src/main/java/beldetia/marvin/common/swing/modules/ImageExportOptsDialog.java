package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Options dialog of 2D image export: scale (and so the image size) and background colour.
 * Subclasses add their own panels through addPanels and make the export module.
 * modfunc(Object[]{Dimension size, Double scale, Color background, MolPanel, String format,
 * Integer frames}) shows the dialog and returns the blank images to paint on, or null if
 * cancelled; "getMag", "getImageSize", "getBackground" and "createExportModule" then give the
 * chosen values.
 */
public class ImageExportOptsDialog extends MarvinModule
    implements ItemListener, FocusListener, ActionListener {

    protected boolean canceled = false;
    /** set by a field check that refused a value; the next OK is ignored */
    protected boolean badvalue = false;
    protected boolean encodeAlpha = false;
    protected boolean compressionEnabled = false;
    /** 0x00 transparent or 0xFF opaque background */
    protected int alphaValue = 0xFF;
    /** 0 (none) to 9 (best) */
    protected int compressionLevel = 6;
    protected Color bgColor = Color.white;
    protected JDialog dialog;

    private MolPanel molPanel;
    private String format;
    private Dimension size;  // image size at the initial scale
    private double initialMag;
    private double mag;

    private JTextField scaleField;
    private JLabel sizeLabel;
    private JButton bgButton;
    private JButton okButton;
    private JTextField compressionField;
    private JCheckBox compressionCheckBox;

    public Object modfunc(Object arg) {
        if (arg instanceof Object[]) {
            Object[] a = (Object[]) arg;
            size = (Dimension) a[0];
            initialMag = mag = ((Double) a[1]).doubleValue();
            bgColor = (Color) a[2];
            molPanel = (MolPanel) a[3];
            format = (String) a[4];
            int frames = ((Integer) a[5]).intValue();
            showDialog();
            return canceled ? null : createBackgrounds(getImageSize(), frames);
        } else if ("getMag".equals(arg)) {
            return new Double(mag);
        } else if ("createExportModule".equals(arg)) {
            return createExportModule();
        } else if ("getBackground".equals(arg)) {
            return bgColor;
        } else if ("getImageSize".equals(arg)) {
            return getImageSize();
        }
        return null;
    }

    /**
     * The image size at the chosen scale: the given size grows with the scale.
     */
    private Dimension getImageSize() {
        double f = (initialMag > 0) ? mag / initialMag : 1;
        return new Dimension((int) Math.round(size.width * f),
                             (int) Math.round(size.height * f));
    }

    /**
     * Blank images of the given size filled with the background colour, transparent when the
     * format encodes alpha and the user asked for it.
     */
    protected Object[] createBackgrounds(Dimension dim, int frames) {
        int alpha = (encodeAlpha && isAlphaSupported()) ? alphaValue : 0xFF;
        return molPanel.createBackgroundImages(dim,
                (alpha << 24) | (bgColor.getRGB() & 0xFFFFFF), frames);
    }

    protected boolean isAlphaSupported() {
        return false;
    }

    /**
     * The export module for the chosen options; null lets the format's module load by name.
     */
    protected Object createExportModule() {
        return null;
    }

    /**
     * Shows the modal dialog; canceled tells how it was closed.
     */
    protected void showDialog() {
        canceled = true;
        badvalue = false;
        Frame owner = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, molPanel);
        dialog = new JDialog(owner, format.toUpperCase() + " image", true);
        GridBagLayout gbl = new GridBagLayout();
        dialog.getContentPane().setLayout(gbl);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(addScalePanel(dialog), c);

        addPanels(gbl, c, dialog);

        JPanel buttons = new JPanel();
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        buttons.add(okButton);
        buttons.add(cancelButton);
        dialog.getContentPane().add(buttons);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER;
        gbl.setConstraints(buttons, c);

        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(molPanel);
        dialog.setVisible(true);
    }

    /**
     * Hook for the format's own panels, placed from the row after the scale panel on.
     */
    protected void addPanels(GridBagLayout gbl, GridBagConstraints c, JDialog dialog) {
    }

    private JPanel addScalePanel(JDialog d) {
        JPanel p = new JPanel();
        d.getContentPane().add(p);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Size"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        p.add(new JLabel("Scale:"));
        p.add(scaleField = new JTextField(formatScale(mag), 6));
        scaleField.addFocusListener(this);
        p.add(sizeLabel = new JLabel());
        updateSizeLabel();
        p.add(bgButton = new JButton("Background..."));
        bgButton.addActionListener(this);
        return p;
    }

    private static String formatScale(double s) {
        return String.valueOf(Math.round(s * 100) / 100.0);
    }

    private void updateSizeLabel() {
        Dimension d = getImageSize();
        sizeLabel.setText(d.width + " x " + d.height + " pixels");
    }

    /**
     * A panel with the compression level field, 0 to 9 (PNG).
     */
    protected JPanel addCompressionLevelPanel(JDialog d) {
        JPanel p = new JPanel();
        d.getContentPane().add(p);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Compression"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        p.add(new JLabel("Level (0-9):"));
        p.add(compressionField = new JTextField(String.valueOf(compressionLevel), 2));
        compressionField.addFocusListener(this);
        return p;
    }

    /**
     * A check box switching compression on (SVG gives svgz).
     */
    protected JComponent addCompressionCheckBox(JDialog d) {
        compressionCheckBox = new JCheckBox("Compressed", compressionEnabled);
        compressionCheckBox.addItemListener(this);
        d.getContentPane().add(compressionCheckBox);
        return compressionCheckBox;
    }

    // ItemListener

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == compressionCheckBox) {
            compressionEnabled = compressionCheckBox.isSelected();
        }
    }

    // FocusListener

    public void focusGained(FocusEvent e) {
    }

    /**
     * Checks the edited field. A refused value is put back and badvalue is set.
     */
    public void focusLost(FocusEvent e) {
        badvalue = false;
        Object src = e.getSource();
        if (src == scaleField) {
            checkScale();
        } else if (src == compressionField) {
            checkCompression();
        }
    }

    private boolean checkCompression() {
        int level = -1;
        try {
            level = Integer.parseInt(compressionField.getText().trim());
        } catch (NumberFormatException ex) {
        }
        if (level < 0 || level > 9) {
            compressionField.setText(String.valueOf(compressionLevel));
            refuse("Compression level must be an integer from 0 to 9.");
            return false;
        }
        compressionLevel = level;
        return true;
    }

    private boolean checkScale() {
        double s = -1;
        try {
            s = Double.parseDouble(scaleField.getText().trim());
        } catch (NumberFormatException ex) {
        }
        if (!(s > 0)) {
            scaleField.setText(formatScale(mag));
            refuse("Scale must be a positive number.");
            return false;
        }
        mag = s;
        updateSizeLabel();
        return true;
    }

    private void refuse(String msg) {
        badvalue = true;
        JOptionPane.showMessageDialog(dialog, msg, "Invalid value", JOptionPane.ERROR_MESSAGE);
    }

    // ActionListener

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == bgButton) {
            Color c = JColorChooser.showDialog(dialog, "Background", bgColor);
            if (c != null) {
                bgColor = c;
            }
        } else if (src == okButton) {
            if (badvalue) {
                badvalue = false;
                return;
            }
            if (!checkScale()) {
                return;
            }
            if (compressionField != null && !checkCompression()) {
                return;
            }
            canceled = false;
            dialog.dispose();
        } else {
            dialog.dispose();
        }
    }
}
