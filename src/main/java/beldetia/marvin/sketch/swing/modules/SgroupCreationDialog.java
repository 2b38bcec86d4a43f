/*
 * Runs a dialog that asks for the type and value of a new group: a name for "Superatom" or a
 * repeat count for "Multiple". The dialog is created once when the SketchPanel arrives and rebuilt
 * on each "show". The text typed for each type is kept in values, indexed like the type box, and a
 * snapshot taken at show time is restored on cancel, Escape or window close. Each key release
 * validates the field and enables OK. Committing sends the matching code from editCodes with the
 * text to the panel's editor.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FontMetrics;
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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class SgroupCreationDialog implements CallbackIface, Serializable, WindowListener, ActionListener, KeyListener {

    // Edit operation codes, one per entry of the type box.
    private static final int[] editCodes = {10, 11};
    private SketchPanel sketchPanel;
    private JDialog dialog = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private Molecule molecule;
    private JComboBox typeBox = null;
    private JLabel valueLabel = null;
    private JTextField valueField = null;
    /**
     * Remembered text per type, indexed like editCodes. It defaults to "noname" and "3" and
     * persists across shows of the dialog.
     */
    private String[] values = new String[]{"noname", "3"};
    /**
     * Snapshot of values and selectedType taken by buildLayout, so restoreValues can undo edits
     * made during one showing.
     */
    private String[] originalValues = new String[values.length];
    private int selectedType = 0;
    private int originalType;

    /**
     * "setSketchPanel" must come first, because buildLayout needs the dialog and the panel's font.
     * Other commands are ignored, and the result is always null.
     */
    public Object callback(String cmd, Object arg) {
        if (cmd.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)arg;
            createDialog();
        }else if (cmd.equals("show")) {
            molecule = (Molecule)arg;
            buildLayout();
        }
        return null;
    }

    /**
     * Uses the same owner search as the R-logic dialog: nearest Window, then a JDialog(Dialog)
     * constructor found by reflection, then a Frame ancestor. Only the Frame-owned path also makes
     * the dialog modal.
     */
    private void createDialog() {
        Component jc = sketchPanel;
        while (jc != null && !(jc instanceof Window)) {
            jc = jc.getParent();
        }
        if (jc instanceof Dialog) {
            try {
                Constructor[] cons = (jDialogClass == null ? jDialogClass = loadClass("javax.swing.JDialog") : jDialogClass).getConstructors();
                for (int i = 0; i < cons.length && dialog == null; i++) {
                    Class[] params = cons[i].getParameterTypes();
                    if (params.length == 1 && params[0] == (awtDialogClass == null ? awtDialogClass = loadClass("java.awt.Dialog") : awtDialogClass)) {
                        dialog = (JDialog)cons[i].newInstance(new Object[] {jc});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (dialog == null) {
                while (jc != null && !(jc instanceof Frame)) {
                    jc = jc.getParent();
                }
            }
        }
        if (jc instanceof Frame) {
            dialog = new JDialog((Frame)jc);
            dialog.setModal(true);
        }
        dialog.setTitle("Create Group");
        dialog.setResizable(false);
    }

    private void buildLayout() {
        // Snapshots the current state before the form is rebuilt, so Cancel reverts to what was
        // there when the dialog opened.
        originalType = selectedType;
        System.arraycopy(values, 0, originalValues, 0, values.length);
        Container cp = dialog.getContentPane();
        cp.removeAll();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        cp.setLayout(gbl);
        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(cp.add(new JLabel("Type:", JLabel.LEFT)), c);
        c.gridx++;
        String[] itemsTypeBox = new String[]{
            "Superatom",
            "Multiple",
        };
        typeBox = new JComboBox(itemsTypeBox);

        typeBox.addActionListener(this);
        gbl.setConstraints(cp.add(typeBox), c);
        c.gridy++;
        int dx = fm.stringWidth("aa");
        c.ipadx = dx;
        valueLabel = new JLabel("", JLabel.LEFT);
        c.gridx = 0;
        gbl.setConstraints(cp.add(valueLabel), c);
        valueField = new JTextField();
        valueField.addActionListener(this);
        // Key events go through MolPanel.allowKeyListener, and keyReleased then validates each
        // keystroke and handles Escape.
        MolPanel.allowKeyListener(valueField, this);
        valueField.selectAll();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 1;
        gbl.setConstraints(cp.add(valueField), c);
        c.gridy++;

        c.gridx = 0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        Container buttonPanel = new JPanel();
        gbl.setConstraints(cp.add(buttonPanel), c);
        buttonPanel.add((okButton = new JButton("OK")));
        okButton.setMnemonic('O');
        okButton.addActionListener(this);
        buttonPanel.add((cancelButton = new JButton("Cancel")));
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(this);
        // Removing the listener before adding it keeps a single registration across repeated
        // shows.
        dialog.removeWindowListener(this);
        dialog.addWindowListener(this);
        try {
            (jDialogClass == null ? jDialogClass = loadClass("javax.swing.JDialog") : jDialogClass).getMethod("setLocationRelativeTo", new Class[] {componentClass == null ? componentClass = loadClass("java.awt.Component") : componentClass}).invoke(dialog, new Object[] {sketchPanel});
        }catch (Exception ex) {}
        // Called with the already selected type, so it only fills the label, field and OK state
        // without storing any text.
        selectType(selectedType);
        Timer t = new Timer(20, this);
        t.setRepeats(false);
        t.start();
    }

    public void windowOpened(WindowEvent e) {}
    /**
     * Closing the window counts as a cancel, so the snapshot is restored before the panel closes
     * the dialog.
     */
    public synchronized void windowClosing(WindowEvent e) {
        restoreValues();
        sketchPanel.closeSgroupCreationDialog(dialog);
    }
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof Timer) {
            sketchPanel.showWindow(dialog);
        }else if (source == cancelButton) {
            restoreValues();
            sketchPanel.closeSgroupCreationDialog(dialog);
        }else if (source == typeBox) {
            int type = typeBox.getSelectedIndex();
            // Skips the call when the box already shows the current type, so the text stored for
            // that type is not overwritten.
            if (type != selectedType) {
                selectType(type);
            }
        }else if (source == okButton) {
            commitValue();
        }else if (source == valueField) {
            commitValue();
        }
    }

    /**
     * Escape cancels. Any other key re-checks the field with the rule for the current type, so OK
     * is disabled while the text is invalid.
     */
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            restoreValues();
            sketchPanel.closeSgroupCreationDialog(dialog);
            return;
        }
        String text = valueField.getText();
        boolean ok = false;
        int type = editCodes[selectedType];
        if (type == 10) {
            ok = isValidName(text);
        }else if (type == 11) {
            ok = isValidRepeatCount(text);
        }
        okButton.setEnabled(ok);
    }

    public void keyPressed(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}

    /**
     * The outgoing type's text is saved before selectedType changes, so switching back shows what
     * was typed. The dialog is packed again because the label and field text change.
     */
    private void selectType(int type) {
        int code = editCodes[type];
        typeBox.setSelectedIndex(type);
        if (type != selectedType) {
            values[selectedType] = valueField.getText();
            selectedType = type;
        }
        if (code == 10) {
            valueLabel.setText("Name:");
            valueField.setText(values[type]);
            okButton.setEnabled(isValidName(values[type]));
        }else if (code == 11) {
            valueLabel.setText("Repeat count:");
            valueField.setText(values[type]);
            okButton.setEnabled(isValidRepeatCount(values[type]));
        }
        dialog.pack();
    }

    private void commitValue() {
        // Enter in the field also arrives here, so a disabled OK button makes invalid text a
        // no-op.
        if (!okButton.isEnabled()) {
            return;
        }
        String text = valueField.getText();
        sketchPanel.getEditor().edit(editCodes[selectedType], text);
        // Storing the committed text makes it the default the next time this type is chosen.
        values[selectedType] = text;
        sketchPanel.closeSgroupCreationDialog(dialog);
    }

    private void restoreValues() {
        selectedType = originalType;
        System.arraycopy(originalValues, 0, values, 0, values.length);
    }

    /** Checks if the given string can be an Sg NAME value. */
    private static boolean isValidName(String name) {
        // A name must be non-empty and use only ASCII letters, digits, spaces and the listed
        // symbols. A space may not come first or follow another space, so "A B" and "A " pass,
        // while " A" and "A  B" fail.
        boolean ok = name.length() != 0;
        for (int i = 0; i < name.length() && ok; i++) {
            char ch = name.charAt(i);
            boolean c1 = ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
            boolean c2 = ch >= '0' && ch <= '9';
            boolean c3 = " -+*/=.!?|~@#$%^&()[]{}<>,;:`'".indexOf(ch) >= 0;
            ok &= c1 || c2 || c3;
            if (ch == ' ') {
                ok &= i > 0 && name.charAt(i - 1) != ' ';
            }
        }
        return ok;
    }

    /** Checks if the given string can be an Sg SAL repeat count value. */
    private static boolean isValidRepeatCount(String text) {
        // Accepts only digits with no leading zero, so "3" and "12" pass, while "", "0" and "03"
        // fail. Digit strings of any length pass.
        boolean ok = text.length() != 0 && text.charAt(0) != '0';
        for (int i = 0; i < text.length() && ok; i++) {
            char ch = text.charAt(i);
            ok &= ch >= '0' && ch <= '9';
        }
        return ok;
    }

    //  Object serialization methods.
    private synchronized void writeObject(ObjectOutputStream s) throws ClassNotFoundException, IOException {
        // Detaches this object from the widgets while the default fields are written, then
        // re-registers it the same way buildLayout does.
        if (valueField != null) {
            valueField.removeKeyListener(this);
            valueField.removeActionListener(this);
        }
        if (okButton != null) {
            okButton.removeActionListener(this);
        }
        if (cancelButton != null) {
            cancelButton.removeActionListener(this);
        }
        s.defaultWriteObject();
        if (valueField != null) {
            MolPanel.allowKeyListener(valueField, this);
            valueField.addActionListener(this);
        }
        if (okButton != null) {
            okButton.addActionListener(this);
        }
        if (cancelButton != null) {
            cancelButton.addActionListener(this);
        }
    }

    /** Loads a class and throws a NoClassDefFoundError exception, if the class is missing.
     * @param name name of the class to load.
     * @return the class.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError newThrown = new NoClassDefFoundError(e.getMessage());
            throw newThrown;
        }
    }

    /**
     * Class objects cached lazily by loadClass and shared by all instances.
     */
    static Class jDialogClass;
    static Class awtDialogClass;
    static Class componentClass;
}
