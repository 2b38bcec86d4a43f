/*
 * Builds and runs a dialog for editing the R-logic of each R-group in an RgMolecule: an occurrence
 * range, a rest-H flag and an optional "if this group then that group" condition. The host first
 * passes a SketchPanel through callback, which creates the dialog once. Each later "show" callback
 * rebuilds the form from the molecule, with one row per R-group held in parallel arrays. On OK the
 * rows are packed back into the molecule's rlogic word and range string, and the panel's editor is
 * told once if anything changed.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.RgMolecule;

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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class RlogicDialog implements CallbackIface, Serializable, WindowListener, ActionListener, FocusListener {

    private static final int MAX_RANGE_LENGTH = 40;
    private SketchPanel sketchPanel;
    private JDialog dialog = null;
    private transient RgMolecule molecule;
    /**
     * Per-row state built by buildLayout: row i belongs to R-group index i and holds its label
     * (the low six bits of its rlogic word), its range field, its rest-H box and its condition
     * box. The arrays stay null until a molecule with R-groups is shown.
     */
    private transient int[] rgroupLabels = null;
    private transient JTextField[] rangeFields = null;
    private transient JCheckBox[] restHBoxes = null;
    private transient JComboBox[] conditionBoxes = null;
    /**
     * conditionTargets[i][k] is the R-group id offered by entry k+1 of row i's condition box,
     * because entry 0 is always "none".
     */
    private int[][] conditionTargets = null;

    /**
     * "setSketchPanel" must arrive before "show", because buildLayout needs both the dialog and
     * the panel's font. Other commands are ignored, and the result is always null.
     */
    public Object callback(String type, Object o) {
        if (type.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)o;
            createDialog();
        }else if (type.equals("show")) {
            molecule = (RgMolecule)o;
            buildLayout();
        }
        return null;
    }

    /**
     * Walks up from the sketch panel to its nearest Window. If that is a Dialog, it looks through
     * JDialog's public constructors for one taking a single Dialog and uses it to create an owned
     * dialog.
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

            // If no Dialog-owned JDialog could be made, the search carries on upward to a Frame
            // ancestor. If there is none, an ownerless JDialog is created below.
            if (dialog == null) {
                while (jc != null && !(jc instanceof Frame)) {
                    jc = jc.getParent();
                }
            }
        }
        if (jc instanceof Frame) {
            dialog = new JDialog((Frame)jc);
        } else if (dialog == null) {
            dialog = new JDialog();
        }
        dialog.setTitle("R-logic");
    }

    private void buildLayout() {
        Container cp = dialog.getContentPane();
        // The same dialog is reused for every show, so the old rows are cleared before the grid is
        // rebuilt.
        cp.removeAll();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        cp.setLayout(gbl);
        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());
        c.gridx = 0;
        c.gridy = 0;
        int rgc = molecule.getRgroupCount();
        // The width of two letters in the panel font serves as horizontal padding for the headers
        // and as the top gap above the Close button.
        int dx = fm.stringWidth("aa");
        if (rgc != 0) {
            c.ipadx = dx;
            JLabel[] labels = new JLabel[] {new JLabel("R-group"), new JLabel("Occurence Range"), new JLabel("Rest H"), new JLabel("If .. then ..")};
            for (int i = 0; i < labels.length; i++) {
                c.gridx = i;
                gbl.setConstraints(cp.add(labels[i]), c);
            }
            c.ipadx = 0;
            rgroupLabels = new int[rgc];
            rangeFields = new JTextField[rgc];
            restHBoxes = new JCheckBox[rgc];
            conditionBoxes = new JComboBox[rgc];
            conditionTargets = new int[rgc][];

            for (int i = 0; i < rgc; i++) {
                int rlogic = molecule.getRlogic(i);
                // Layout of the rlogic word: bits 0-5 hold the group's own label, bits 6-11 the
                // condition target (0 for none) and bit 12 the rest-H flag. For example, the word
                // 4290 splits into label 2, target 3 and rest-H set.
                rgroupLabels[i] = rlogic & 0x3f;
                int condTg = (rlogic >> 6) & 0x3f;
                molecule.getRlogicRange(i);
                boolean rest = (rlogic & (1 << 12)) != 0;
                c.gridy++;

                c.gridx = 0;
                gbl.setConstraints(cp.add(new JLabel("R" + rgroupLabels[i])), c);

                rangeFields[i] = new JTextField(molecule.getRlogicRange(i));
                rangeFields[i].addActionListener(this);
                rangeFields[i].setActionCommand("ok");
                rangeFields[i].addFocusListener(this);
                c.fill = GridBagConstraints.BOTH;
                c.gridx = 1;
                gbl.setConstraints(cp.add(rangeFields[i]), c);

                restHBoxes[i] = new JCheckBox("", rest);
                c.fill = GridBagConstraints.NONE;
                c.gridx = 2;
                gbl.setConstraints(cp.add(restHBoxes[i]), c);

                // Condition choices are "none" followed by one entry per other R-group. With
                // groups R1, R2 and R3, row R1 offers none, If R1 then R2 and If R1 then R3, with
                // targets {2, 3}.
                String[] condQueries = new String[rgc];
                condQueries[0] = "none";
                conditionTargets[i] = new int[rgc - 1];
                int pos = 1;
                int selected = 0;
                for (int j = 0; j < rgc; j++) {
                    if (rgroupLabels[j] != rgroupLabels[i]) {
                        int rgi = molecule.getRgroupId(j);
                        condQueries[pos] = "If R" + rgroupLabels[i] + " then R" + rgi;
                        conditionTargets[i][pos - 1] = rgi;
                        // The entry whose target equals the stored condition is preselected. If no
                        // entry matches, the box stays on "none".
                        if (rgi == condTg) {
                            selected = pos;
                        }
                        pos++;
                    }
                }
                conditionBoxes[i] = new JComboBox(condQueries);
                conditionBoxes[i].setSelectedIndex(selected);
                c.gridx = 3;
                gbl.setConstraints(cp.add(conditionBoxes[i]), c);
            }
            c.gridy++;

            c.gridx = 0;
            c.gridwidth = labels.length;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            Container buttonPanel = new JPanel();
            gbl.setConstraints(cp.add(buttonPanel), c);
            JButton ok = new JButton("OK");
            buttonPanel.add(ok);
            ok.setMnemonic('O');
            ok.addActionListener(this);
            ok.setActionCommand("ok");
            JButton cancel = new JButton("Cancel");
            buttonPanel.add(cancel);
            cancel.setMnemonic('C');
            cancel.addActionListener(this);
            cancel.setActionCommand("cancel");
        }else {
            // With no R-groups only a message and a Close button are shown. Close shares the "ok"
            // action command, so it goes through the OK branch of actionPerformed.
            gbl.setConstraints(cp.add(new JLabel("No R-groups in this molecule")), c);
            JButton close = new JButton("Close");
            close.setMnemonic('C');
            close.addActionListener(this);
            close.setActionCommand("ok");
            c.insets.top = dx;
            c.gridy = 1;
            gbl.setConstraints(cp.add(close), c);
        }
        // Removing the listener first keeps exactly one registration, even though buildLayout runs
        // on every show.
        dialog.removeWindowListener(this);
        dialog.addWindowListener(this);
        dialog.pack();
        // Centres the dialog on the sketch panel through a method looked up by reflection. Any
        // failure is ignored, and the dialog then keeps its default position.
        try {
            (jDialogClass == null ? jDialogClass = loadClass("javax.swing.JDialog") : jDialogClass).getMethod("setLocationRelativeTo", new Class[] {componentClass == null ? componentClass = loadClass("java.awt.Component") : componentClass}).invoke(dialog, new Object[] {sketchPanel});
        }catch (Exception ex) {}
        // A one-shot 20 ms timer calls back into actionPerformed, which then asks the panel to
        // show the already packed dialog.
        Timer t = new Timer(20, this);
        t.setRepeats(false);
        t.start();
    }

    public void windowOpened(WindowEvent e) {}
    /**
     * Closing is handed to the sketch panel. Cancel and a successful OK also end up here, with a
     * null event.
     */
    public synchronized void windowClosing(WindowEvent e) {
        sketchPanel.closeRlogicDialog(dialog);
    }
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}

    public void actionPerformed(ActionEvent e) {
        String ac = e.getActionCommand();
        // The timer is tested by its source before any action command is read, because the timer's
        // event is not matched on its command.
        if (e.getSource() instanceof Timer) {
            sketchPanel.showWindow(dialog);
        }else if (ac.equals("cancel")) {
            windowClosing(null);
        }else if (ac.equals("ok")) {
            int exCount = 0;
            if (rgroupLabels != null) {
                boolean edited = false;
                for (int i = 0; i < rgroupLabels.length; i++) {
                    boolean rest = restHBoxes[i].isSelected();
                    int sel = conditionBoxes[i].getSelectedIndex();
                    // The selected entry maps to conditionTargets[i][sel - 1], and entry 0
                    // ("none") maps to 0.
                    int condTg = sel > 0 ? conditionTargets[i][sel - 1] : 0;
                    int slot = molecule.findRgroupIndex(rgroupLabels[i]);
                    if (slot >= 0) {
                        // The word is re-encoded in the layout read by buildLayout. Label 2 with
                        // target 3 gives 2 | 192 = 194, and rest-H adds 4096 to give 4290.
                        int rlogic = (rgroupLabels[i]) | (condTg << 6);
                        if (rest) {
                            rlogic |= (1 << 12);
                        }
                        if (molecule.getRlogic(slot) != rlogic) {
                            molecule.setRlogic(slot, rlogic);
                            edited = true;
                        }
                        // The range is normalized before it is applied, so the molecule only
                        // receives text that has passed checkRlogicRange. A bad range shows an
                        // error and is counted, and the other rows are still processed.
                        try {
                            normalizeRange(i);
                            edited |= applyRange(i);
                        }catch (IllegalArgumentException ex) {
                            showError(ex);
                            exCount++;
                        }
                    }
                }
                // All changed rows are reported to the editor as one edit with code 4.
                if (edited) {
                    sketchPanel.getEditor().edit(4, molecule);
                }
            }
            // The dialog stays open while any row has an invalid range, so the user can correct
            // it.
            if (exCount == 0) {
                windowClosing(null);
            }
        }
    }

    public void focusGained(FocusEvent e) {}
    /**
     * Only the range fields register this listener, so leaving one rewrites its text in normalized
     * form or reports the error at once.
     */
    public void focusLost(FocusEvent e) {
        Object source = e.getSource();
        for (int i = 0; i < rangeFields.length; i++) {
            if (source == rangeFields[i]) {
                try {
                    normalizeRange(i);
                } catch (IllegalArgumentException ex) {
                    showError(ex);
                }
                break;
            }
        }
    }

    /**
     * Joins whitespace-separated tokens, keeping one space only where letters or digits would
     * otherwise touch. For example, "1 - 3" becomes "1-3", "> 2" becomes ">2" and "1 2" stays "1
     * 2". A blank field has no tokens and is left untouched.
     */
    private void normalizeRange(int index) throws IllegalArgumentException {
        String text = rangeFields[index].getText().trim();
        StringTokenizer st = new StringTokenizer(text, " \t\n\r");
        if (st.hasMoreTokens()) {
            StringBuffer sb = new StringBuffer(st.nextToken());
            while (st.hasMoreTokens()) {
                char ch1 = sb.charAt(sb.length() - 1);
                String t = st.nextToken();
                char ch2 = t.charAt(0);
                if (Character.isLetterOrDigit(ch1) && Character.isLetterOrDigit(ch2)) {
                    sb.append(' ');
                }
                sb.append(t);
            }
            text = sb.toString();
            // A leading "=" is dropped only when the rest is a plain integer, so "=5" becomes "5"
            // while "=a" is kept.
            if (text.charAt(0) == '=') {
                try {
                    Integer.parseInt(text.substring(1));
                    text = text.substring(1);
                } catch (NumberFormatException ex) {}
            }
            int slot = molecule.findRgroupIndex(rgroupLabels[index]);
            // When the label cannot be found, the row index is passed as the slot instead. The
            // checked text returned by checkRlogicRange replaces the field's contents.
            text = molecule.checkRlogicRange(slot >= 0 ? slot : index, text);  // may throw IAE if format error.
            rangeFields[index].setText(text);
        }
    }

    /**
     * Returns true only when the field's trimmed text differs from the stored range and has been
     * written to the molecule. Callers reach this only after checking that the slot is not
     * negative.
     */
    private boolean applyRange(int index) throws IllegalArgumentException {
        String text = rangeFields[index].getText().trim();
        int slot = molecule.findRgroupIndex(rgroupLabels[index]);
        if (!molecule.getRlogicRange(slot).equals(text)) {
            molecule.setRlogicRange(slot, text);
            return true;
        }
        return false;
    }

    /**
     * Shows the message of a range-check failure in an error box owned by the dialog.
     */
    private void showError(IllegalArgumentException ex) {
        JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Illegal occurence range", JOptionPane.ERROR_MESSAGE);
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
