/*
 * Provides the dialog for creating an S-group of the selected type, superatom or multiple, with a
 * name or repeat count. On "show" it builds a choice, a label with a text field, and OK and Cancel
 * buttons. Choice events switch the type, reset the field to a default and re-run validation.
 * Field events validate the text and enable or disable OK accordingly. OK forwards the type code
 * and text to the editor; both OK and Cancel then close the dialog through the same window-destroy
 * path.
 */
package beldetia.marvin.sketch.awt.modules;

import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.awt.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Choice;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.Serializable;

public class SgroupCreationDialog extends Frame implements CallbackIface, Serializable {

    private transient MolButton okButton = null;
    private transient MolButton cancelButton = null;
    private SketchPanel sketchPanel;
    private transient Molecule molecule;

    // SGROUP CREATION DATA
    private transient Choice typeChoice = null;
    private transient Label nameLabel = null;
    private transient TextField nameField = null;
    // 10: superatom group, 11: multiple group
    private transient int sgroupType = 10;
    /**
     * Indexed by the choice's item position: item 0 "Superatom" maps to 10 and item 1 "Multiple"
     * maps to 11.
     */
    private static final int[] typeCodes = {10,
            11};

    @Override
    public Object callback(String iText, Object iObject) {
        if (iText.equals("setSketchPanel")) {
            this.sketchPanel = (SketchPanel) iObject;
        } else if (iText.equals("show")) {
            // The sketch panel must already be set by "setSketchPanel", since buildLayout uses its
            // font and shows the window through it.
            this.molecule = (Molecule) iObject;
            buildLayout();
        }
        return null;
    }

    private void buildLayout() {
        this.setTitle("Create Group");
        this.setResizable(false);
        // Clears earlier components so a repeated "show" rebuilds the dialog instead of stacking a
        // second copy.
        this.removeAll();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        this.setLayout(gridbag);

        FontMetrics fm = this.sketchPanel.getFontMetrics(
                this.sketchPanel.getFont());

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.BOTH;
        Label label = new Label("Type:", Label.LEFT);
        gridbag.setConstraints(this.add(label), constraints);

        constraints.gridx++;
        this.typeChoice = new Choice();
        this.typeChoice.add("Superatom");
        this.typeChoice.add("Multiple");
        this.typeChoice.select(0);
        // The type is reset together with the choice, so a reopened dialog always starts as
        // superatom to match the default name "noname".
        this.sgroupType = typeCodes[0];
        gridbag.setConstraints(this.add(this.typeChoice), constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.ipadx = fm.stringWidth("aa");
        this.nameLabel = new Label("Name:", Label.LEFT);
        constraints.gridx = 0;
        gridbag.setConstraints(this.add(this.nameLabel), constraints);
        this.nameField = new TextField(16);
        this.add(this.nameField);
        this.nameField.setText("noname");
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridx = 1;
        gridbag.setConstraints(this.nameField, constraints);

        constraints.gridy++;
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        Panel buttonPanel = new Panel();
        gridbag.setConstraints(this.add(buttonPanel), constraints);
        buttonPanel.add(this.okButton = new MolButton("OK"));
        this.okButton.setFlags(2);
        buttonPanel.add(this.cancelButton = new MolButton("Cancel"));
        this.cancelButton.setFlags(2);
        this.pack();
        this.sketchPanel.showWindow(this);
    }

    /**
     * Only events whose target is the type choice switch the type. Field events validate first and
     * then get default handling, so OK follows each edit.
     */
    public final boolean handleEvent(Event iEvent) {
        if (iEvent.target == this.typeChoice) {
            selectType(this.typeChoice.getSelectedIndex());
            return true;
        } else if (iEvent.target == this.nameField) {
            validateName();
            return super.handleEvent(iEvent);
        } else if (iEvent.id == Event.WINDOW_DESTROY) {
            this.sketchPanel.closeSgroupCreationDialog(this);
            return true;
        }
        return super.handleEvent(iEvent);
    }

    /**
     * A superatom name must start with an ASCII letter followed by letters, digits, '-' or '+'
     * ("CH3" passes, "3CH" fails). A repeat count must be all digits without a leading zero ("12"
     * passes, "012" fails). Empty text is always rejected.
     */
    private void validateName() {
        boolean isValid;
        String s = this.nameField.getText();

        isValid = s.length() != 0;

        for (int i = 0; (i < s.length()) && isValid; i++) {
            char ch = s.charAt(i);

            if (this.sgroupType == 10) {
                boolean abc = (((ch >= 'a') && (ch <= 'z'))
                               || ((ch >= 'A') && (ch <= 'Z')));
                boolean del = ((ch >= '0') && (ch <= '9'));

                if (i == 0) {
                    isValid &= abc;
                } else {
                    isValid &= abc || del || (ch == '-') || (ch == '+');
                }
            } else if (this.sgroupType == 11) {
                if (s.charAt(0) == '0') {
                    isValid = false;
                } else if ((ch < '0') || (ch > '9')) {
                    isValid = false;
                }
            }
        }
        this.okButton.setEnabled(isValid);
    }

    /**
     * Cancel and OK are matched by reference; any MolButton click is consumed and other targets
     * are passed on by returning false.
     */
    public final boolean mouseUp(Event iEvent, int iX, int iY) {
        Object item = iEvent.target;

        if (item instanceof MolButton) {
            if (item == this.cancelButton) {
                // Cancel reuses the window-destroy branch of handleEvent so both ways of closing
                // run the same code.
                handleEvent(
                        new Event(null, 0, Event.WINDOW_DESTROY, 0, 0, 0, 0, null));
            } else if (item == this.okButton) {
                submit();
            } else if (item == this.nameField) {
                submit();
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the type is unchanged, so reselecting the current type keeps the user's
     * text.
     */
    private void selectType(int iIdx) {
        int newValue = typeCodes[iIdx];

        if (this.sgroupType == newValue) {
            return;
        }
        this.typeChoice.select(iIdx);
        this.sgroupType = newValue;

        if (newValue == 10) {
            this.nameLabel.setText("Name:");
            this.nameField.setText("noname");
        } else if (newValue == 11) {
            // Swaps the label and gives a valid default for the new type, and validateName then
            // re-enables OK for it.
            this.nameLabel.setText("Repeat count:");
            this.nameField.setText("3");
        }
        validateName();
        // Repacks because "Repeat count:" is wider than "Name:".
        this.pack();
    }

    /**
     * Sends the edit only when the editor reports that an S-group can be created. The dialog
     * closes either way.
     */
    private void submit() {
        String s = this.nameField.getText();

        s = this.nameField.getText();

        MolEditor me = this.sketchPanel.getEditor();
        if (me.isSgroupCreationPossible()) {
            me.edit(this.sgroupType, s);
        }
        this.handleEvent(
                new Event(null, 0, Event.WINDOW_DESTROY, 0, 0, 0, 0, null));
    }
}
