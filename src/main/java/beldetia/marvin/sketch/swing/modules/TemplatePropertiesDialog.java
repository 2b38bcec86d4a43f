/*
 * Shows a small dialog for editing one template button's molecule: its name, its abbreviation and
 * the unit angle for rotating the template. Setup runs in two callback steps, and their order
 * matters: "setSketchPanel" builds the dialog under the sketch panel's window, then
 * "setTemplateButton" fills the dialog from that button's molecule. A one-shot timer shows the
 * dialog. OK, Enter in the rotation field, Cancel and Escape all lead to windowClosing, which
 * hands the dialog back to the template button. Edits are written back only when the button is
 * removable; otherwise the fields are disabled and OK only closes.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class TemplatePropertiesDialog
    implements CallbackIface, Serializable, WindowListener,
		 ActionListener, KeyListener {

    private transient SketchPanel sketchPanel = null;
    private transient TemplateButton templateButton = null;

    private transient JDialog dialog = null;
    private transient JButton okButton =  null;
    private transient JButton cancelButton = null;
    private transient JTextField nameField = null;
    private transient JTextField abbreviationField = null;
    private transient JTextField rotationField = null;

    /**
     * Both actions must arrive in this order: buildLayout reads the dialog and font metrics that
     * only exist after setSketchPanel. Unknown actions are ignored, and the method always returns
     * null.
     */
    public Object callback(String action, Object data) {
	if (action.equals("setSketchPanel")) {
	    sketchPanel = (SketchPanel)data;
	    initDialog();
	} else if (action.equals("setTemplateButton")) {
	    templateButton = (TemplateButton)data;
	    buildLayout();
	}
	return null;
    }

    /**
     * Class objects fetched through classForName on first use and cached here, shared by every
     * instance.
     */
    static Class jDialogClass;
    static Class dialogClass;
    static Class componentClass;

    /**
     * Walks up the parent chain from the sketch panel to its enclosing window. Under a Dialog it
     * looks for a JDialog(Dialog) constructor by reflection. If none is found, it keeps walking up
     * to a Frame and builds a modal JDialog there. If no Dialog or Frame is found, dialog stays
     * null before setTitle.
     */
    private void initDialog() {
	Component c = sketchPanel;
	while (c != null && !(c instanceof Window))
	    c = c.getParent();
	if (c instanceof Dialog) {
	    try {
		Class cls = (jDialogClass!=null) ? jDialogClass :
		    (jDialogClass=classForName("javax.swing.JDialog"));
		Constructor[] cons = cls.getConstructors();
		for (int i = 0; i < cons.length && dialog == null; i++) {
		    Class[] parTypes = cons[i].getParameterTypes();
		    if (parTypes.length == 1 &&
			parTypes[0] == ((dialogClass!=null) ? dialogClass :
					(dialogClass=classForName("java.awt.Dialog")))) {
			// The loop condition stops the search as soon as a dialog has been created.
			dialog = (JDialog)cons[i].newInstance(new Object [] {c});
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    // Only when the Dialog owner could not be used does the search go on up the chain to a
	    // Frame.
	    if (dialog == null) {
		while (c != null && !(c instanceof Frame))
		    c = c.getParent();
	    }
	}
	if (c instanceof Frame) {
	    dialog = new JDialog((Frame)c);
	    dialog.setModal(true);
	}
	dialog.setTitle("Template Properties");
	dialog.setResizable(false);
    }

    private void buildLayout() {
	Container cp = dialog.getContentPane();
	// Clearing the content pane first lets a repeated setTemplateButton rebuild the same dialog
	// without stacking a second set of rows.
	cp.removeAll();
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	cp.setLayout(gbl);
	// Widens every cell by the pixel width of two characters in the sketch panel's font.
	gbc.ipadx = sketchPanel.getFontMetrics(sketchPanel.getFont()).stringWidth("aa");
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 1;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0;
	// The grid has three columns: labels in column 0, text fields spanning columns 1 and 2, and
	// the rotation field sharing its row with a "degrees" label.
	gbl.setConstraints(cp.add(new JLabel("Long Name:")), gbc);

	Molecule mol = templateButton.getMolecule();

	nameField = new JTextField(16);
	nameField.setText(mol.getName());
	MolPanel.allowKeyListener(nameField, this);
	nameField.addActionListener(this);
	// On a removable template the text is pre-selected so typing replaces it. Otherwise the field
	// is read-only, matching applyChanges, which skips edits for such buttons.
	if (templateButton.isRemovable())
	    nameField.selectAll();
	else
	    nameField.setEnabled(false);
	gbc.gridx++;
	gbc.gridwidth = 2;
	gbl.setConstraints(cp.add(nameField), gbc);
      
	gbc.gridy++;
	gbc.gridx = 0;
	gbc.gridwidth = 1;
	gbl.setConstraints(cp.add(new JLabel("Abbreviation:")), gbc);
	gbc.gridx++;
	gbc.gridwidth = 2;
	abbreviationField = new JTextField(16);
	String text = null;
	// An S-group's subscript takes precedence; the "abbreviation" property is used only when that
	// subscript is null.
	if (mol.isSgroup()) {
	    text = mol.getSgroup(0).getSubscript();
	}
	if (text == null) {
	    text = mol.getProperty("abbreviation");
	}
	if (text != null)
	    abbreviationField.setText(text);
	MolPanel.allowKeyListener(abbreviationField, this);
	abbreviationField.addActionListener(this);
	if (templateButton.isRemovable())
	    abbreviationField.selectAll();
	else
	    abbreviationField.setEnabled(false);
	gbl.setConstraints(cp.add(abbreviationField), gbc);

	gbc.gridy++;
	gbc.gridx = 0;
	gbc.gridwidth = 1;
	gbl.setConstraints(cp.add(new JLabel("Rotation Unit Angle:")), gbc);

	gbc.gridx++;
	rotationField = new JTextField(5);
	String value = mol.getProperty("rotation.unit");
	if (value != null) {
	    rotationField.setText(value);
	}
	rotationField.addActionListener(this);
	MolPanel.allowKeyListener(rotationField, this);
	if (templateButton.isRemovable())
	    rotationField.selectAll();
	else
	    rotationField.setEnabled(false);
	gbl.setConstraints(cp.add(rotationField), gbc);

	gbc.gridx++;
	gbl.setConstraints(cp.add(new JLabel("degrees",
					     SwingConstants.LEFT)), gbc);

	gbc.gridy++;
	gbc.gridx = 0;
	gbc.gridwidth = 3;
	JPanel buttons = new JPanel();
	gbl.setConstraints(cp.add(buttons), gbc);
	buttons.add(okButton = new JButton("OK"));
	okButton.setMnemonic('O');
	okButton.addActionListener(this);
	// Cancel exists only for removable templates. For a fixed template, OK alone closes the
	// dialog.
	if (templateButton.isRemovable()) {
	    buttons.add(cancelButton = new JButton("Cancel"));
	    cancelButton.setMnemonic('C');
	    cancelButton.addActionListener(this);
	}

	// Removing before adding keeps this object registered once, even when the layout is rebuilt on
	// the same dialog.
	dialog.removeWindowListener(this);
	dialog.addWindowListener(this);

	// Centres the dialog over the template button through a reflective call. Any failure is
	// ignored and leaves the default position.
	try {
	    ((jDialogClass!=null) ? jDialogClass :
		      (jDialogClass=classForName("javax.swing.JDialog"))).
		getMethod(
		    "setLocationRelativeTo",
		    new Class [] {
			          ((componentClass!=null) ? componentClass :
				   (componentClass=classForName("java.awt.Component")))
				  } ).
		invoke(dialog, new Object[] {templateButton});
	} catch (Exception e) {}

	dialog.pack();
	// A single 20 ms tick reaches actionPerformed as a Timer event, which then shows the dialog.
	// Showing therefore happens after this method returns.
	Timer timer = new Timer(20, this);
	timer.setRepeats(false);
	timer.start();
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Common exit for Cancel, Escape, OK and the window's close box: the template button is told
     * that this dialog has closed.
     */
    public synchronized void windowClosing(WindowEvent e) {
	templateButton.dialogClosed(dialog);
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void actionPerformed(ActionEvent e) {
	Object src = e.getSource();
	// Enter in the name or abbreviation field moves focus onward. Enter in the rotation field
	// applies the edits, just as OK does.
	if (src instanceof Timer) { // startup
	    sketchPanel.showWindow(dialog);
	} else if (src == cancelButton && cancelButton != null) { // Cancel
	    windowClosing(null);
	} else if (src == okButton) { // OK
	    applyChanges();
	} else if (src == nameField || src == abbreviationField) {
	    ((Component)src).transferFocus();
	} else if (src == rotationField) {
	    applyChanges();
	}
    }

    /**
     * Escape from any registered field closes without saving. For the rotation field, each key
     * release rechecks the text and enables or disables OK to match.
     */
    public void keyReleased(KeyEvent e) {
	int kc = e.getKeyCode();
	if (kc == KeyEvent.VK_ESCAPE) {
	    windowClosing(null);
	    return;
	}
	Object src = e.getSource();
	if (src == rotationField) {
	    String text = rotationField.getText();
	    boolean decimal = false;
	    boolean good = true;
	    int len = text.length();
	    // The accepted form is digits with at most one '.', and the first character must not be
	    // '0'. So "12.5" passes, while "1.2.3", "-5", "05" and "0.5" fail. Empty text runs no loop
	    // and stays accepted.
	    for (int i = 0; i < len && good; i++) {
		char c = text.charAt(i);
		if (text.charAt(0) == '0') {
		    good = false;
		} else if (c == '.') {
		    if (decimal)
			good = false;
		    decimal = true;
		} else if (c >= '0' && c <= '9') {
		} else {
		    good = false;
		}
	    }
	    okButton.setEnabled(good);
	}
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Writes the fields into the molecule and the button, then closes the dialog. A disabled OK
     * means the rotation text failed validation, so the method returns and the dialog stays open.
     */
    private void applyChanges() {
	if (templateButton.isRemovable()) {
	    if (!okButton.isEnabled()) {
		return;
	    }
	    String oldName = nameField.getText().trim();
	    String abbreviation = abbreviationField.getText().trim();
	    String rotationUnit = rotationField.getText();
	    Molecule mol = templateButton.getMolecule();
	    mol.setName(oldName);
	    // For an S-group the abbreviation goes into the subscript, even when empty, and the
	    // separate property is cleared. Otherwise an empty abbreviation removes the property.
	    if (mol.isSgroup()) {
		mol.getSgroup(0).setSubscript(abbreviation);
		mol.setProperty("abbreviation", null);
	    } else {
		mol.setProperty("abbreviation",
				abbreviation.length()==0 ? null : abbreviation);
	    }
	    mol.setProperty("rotation.unit",
			    (rotationUnit.length() == 0) ? null : rotationUnit);
	    templateButton.setToolTipText(oldName);
	    templateButton.setText(abbreviation);
	    try {
		// Degrees become radians, so "15" gives 15·π/180 ≈ 0.2618. Empty or unparsable text lands
		// in the catch: the step becomes 0 and the stored property is cleared.
		double angle = Double.valueOf(rotationUnit).doubleValue()*Math.PI/180;
		templateButton.setAngleStep(angle);
	    } catch (NumberFormatException nfe) {
		templateButton.setAngleStep(0);
		mol.setProperty("rotation.unit", null);
	    }
	    sketchPanel.templateChanged(templateButton, (JPanel)templateButton.getParent());
	}
	windowClosing(null);
    }

    /**
     * Detaches this object from every field and button while the default serialization runs, then
     * re-attaches it the same way buildLayout does. One null check on nameField covers all three
     * fields, since buildLayout creates them together.
     */
    private synchronized void writeObject(ObjectOutputStream s)
	throws ClassNotFoundException, IOException {
	if (nameField != null) {
	    nameField.removeKeyListener(this);
	    nameField.removeActionListener(this);
	    abbreviationField.removeKeyListener(this);
	    abbreviationField.removeActionListener(this);
	    rotationField.removeKeyListener(this);
	    rotationField.removeActionListener(this);
	}
	if (okButton != null)
	    okButton.removeActionListener(this);
	if (cancelButton != null)
	    cancelButton.removeActionListener(this);
	s.defaultWriteObject();
	if (nameField != null) {
	    MolPanel.allowKeyListener(nameField, this);
	    nameField.addActionListener(this);
	    MolPanel.allowKeyListener(abbreviationField, this);
	    abbreviationField.addActionListener(this);
	    MolPanel.allowKeyListener(rotationField, this);
	    rotationField.addActionListener(this);
	}
	if (okButton != null)
	    okButton.addActionListener(this);
	if (cancelButton != null)
	    cancelButton.addActionListener(this);
    }

    /**
     * A missing class becomes a NoClassDefFoundError, so callers need no checked-exception
     * handling.
     */
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
