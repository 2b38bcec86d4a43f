/*
 * Shows an editor for the R-logic of each R-group in a molecule and writes the edits back to it.
 * The "show" callback builds a grid with one row per R-group: a range text field, a "Rest H"
 * toggle and an "If .. then .." choice. Each row's widgets are filled from the packed R-logic
 * integer and its range string. Pressing OK rebuilds each row's integer from its widgets and
 * normalizes and validates the range. The molecule is updated only where a value differs, and one
 * editor operation is issued if anything changed.
 */
package beldetia.marvin.sketch.awt.modules;

import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.sketch.awt.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.RgMolecule;

import java.awt.Choice;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.util.StringTokenizer;

public class RlogicDialog extends Frame implements CallbackIface {

    private static final int defaultSize = 40;
    private SketchPanel sketchPanel;
    private RgMolecule rgMolecule;
    /**
     * These per-row arrays are indexed by the R-group's position in the molecule. They stay null
     * when the molecule has no R-groups, and mouseUp relies on that to skip applying anything.
     */
    private int[] rgroupNumbers = null;
    private TextField[] rangeFields = null;
    private MolButton[] flagButtons = null;
    private Choice[] ifThenChoices = null;
    /**
     * For each row, maps a choice index minus one to the R-group id that item names; index 0
     * ("none") has no entry.
     */
    private int[][] choiceTargets = null;

    /**
     * "setSketchPanel" must arrive before "show", because buildLayout reads the sketch panel's
     * font metrics and later shows the window through it.
     */
    public Object callback(String iText, Object iObject) {
        if (iText.equals("setSketchPanel")) {
            this.sketchPanel = (SketchPanel) iObject;
        } else if (iText.equals("show")) {
            this.rgMolecule = (RgMolecule) iObject;
            buildLayout();
        }
        return null;
    }

    private void buildLayout() {
        MolButton tmpButton;
        int rgroupCount;
        int row;
        int col;

        setTitle("R-logic");
        GridBagLayout tmpLayout = new GridBagLayout();
        GridBagConstraints tmpConstr = new GridBagConstraints();
        setLayout(tmpLayout);

        FontMetrics tmpFM = this.sketchPanel.getFontMetrics(
                this.sketchPanel.getFont());

        tmpConstr.gridx = 0;
        tmpConstr.gridy = 0;
        rgroupCount = this.rgMolecule.getRgroupCount();

        // The width of two characters is used both as horizontal padding for the header cells and
        // as the top gap above the button row.
        int offSize = tmpFM.stringWidth("aa");
        if (rgroupCount != 0) {
            tmpConstr.ipadx = offSize;

            MolButton[] headLabels;
            headLabels = new MolButton[] {
                        new MolButton("R-group"),
                        new MolButton("Occurence Range"),
                        new MolButton("Rest H"),
                        new MolButton("If .. then .."),};

            // The loop variable counts columns here, placing the four headers at gridx 0 to 3 of
            // grid row 0.
            for (row = 0; row < headLabels.length; row++) {
                headLabels[row].setFlags(1);
                tmpConstr.gridx = row;
                tmpLayout.setConstraints(this.add(headLabels[row]),
                                         tmpConstr);
            }

            tmpConstr.ipadx = 0;

            this.rgroupNumbers = new int[rgroupCount];
            this.rangeFields = new TextField[rgroupCount];
            this.flagButtons = new MolButton[rgroupCount];
            this.ifThenChoices = new Choice[rgroupCount];
            this.choiceTargets = new int[rgroupCount][];

            String[] choiceLabels = null;

            for (row = 0; row < rgroupCount; row++) {
                // The R-logic int packs the R-group number in bits 0-5, the "then" target in bits
                // 6-11 and the rest-H flag in bit 12. For example, 0x1083 gives number 3, target
                // (0x1083 >> 6) & 0x3F = 2, and rest H set.
                int myRlogic = this.rgMolecule.getRlogic(row);
                this.rgroupNumbers[row] = myRlogic & 0x3F;
                int myTarget = (myRlogic >> 6) & 0x3F;
                this.rgMolecule.getRlogicRange(row);
                boolean isOnlyRest = (myRlogic & 0x1000) != 0;

                tmpConstr.gridx = 0;
                // Each R-group gets its own grid row below the header row; gridy keeps counting so
                // the button panel lands after the last one.
                tmpConstr.gridy++;
                tmpButton = new MolButton("R" + this.rgroupNumbers[row]);
                tmpButton.setFlags(1);
                tmpLayout.setConstraints(this.add(tmpButton), tmpConstr);
                // The range field starts with the molecule's current range string, which
                // applyRange later compares against to detect a change.
                this.rangeFields[row] =
                        new TextField(this.rgMolecule.getRlogicRange(row));
                tmpConstr.fill = GridBagConstraints.HORIZONTAL;
                tmpConstr.gridx = 1;
                tmpLayout.setConstraints(this.add(this.rangeFields[row]),
                                         tmpConstr);
                // A toggle-style button with no label whose pressed state carries the rest-H flag.
                this.flagButtons[row] =
                        new MolButton(null, 1);
                this.flagButtons[row].setPressed(isOnlyRest);
                tmpConstr.fill = GridBagConstraints.NONE;
                tmpConstr.gridx = 2;
                tmpLayout.setConstraints(this.add(this.flagButtons[row]),
                                         tmpConstr);

                this.ifThenChoices[row] = new Choice();
                // Holds "none" plus one label per other R-group, so its length equals the R-group
                // count. choiceTargets[row] is one shorter because "none" has no target.
                choiceLabels = new String[rgroupCount];
                choiceLabels[0] = "none";
                this.choiceTargets[row] = new int[rgroupCount - 1];
                int idx = 1;
                int selIdx = 0;

                // Columns whose stored number equals this row's are skipped. With ids 1, 2, 3, row
                // R2 gets "none", "If R2 then R1", "If R2 then R3" and targets [1, 3].
                for (col = 0; col < rgroupCount; col++) {
                    if (this.rgroupNumbers[col] == this.rgroupNumbers[row]) {
                        continue;
                    }
                    int rgroupId = this.rgMolecule.getRgroupId(col);
                    choiceLabels[idx] = "If R" + this.rgroupNumbers[row] + " then R" + rgroupId;
                    this.choiceTargets[row][idx - 1] = rgroupId;

                    // Preselects the item naming the current target; if none matches, for example
                    // a target of 0, the selection stays at "none".
                    if (rgroupId == myTarget) {
                        selIdx = idx;
                    }
                    idx++;
                }
                for (col = 0; col < choiceLabels.length; col++) {
                    this.ifThenChoices[row].addItem(choiceLabels[col]);
                }
                this.ifThenChoices[row].select(selIdx);

                tmpConstr.gridx = 3;
                tmpLayout.setConstraints(this.add(this.ifThenChoices[row]),
                                         tmpConstr);
            }

            tmpConstr.gridy++;
            tmpConstr.insets.top = offSize;
            tmpConstr.gridx = 0;
            // The button panel spans all four header columns and takes the extra width.
            tmpConstr.gridwidth = headLabels.length;
            tmpConstr.fill = GridBagConstraints.BOTH;
            tmpConstr.weightx = 1;
            Panel buttonPanel = new Panel();
            tmpLayout.setConstraints(this.add(buttonPanel), tmpConstr);
            buttonPanel.setLayout(new GridLayout(1, 2));
            // mouseUp identifies buttons by these names rather than by reference, so the names
            // must stay "ok" and "cancel".
            buttonPanel.add(tmpButton = new MolButton("OK"));
            tmpButton.setName("ok");
            tmpButton.setFlags(2);
            buttonPanel.add(tmpButton = new MolButton("Cancel"));
            tmpButton.setName("cancel");
            tmpButton.setFlags(2);
        } else {
            // With no R-groups the arrays stay null and the only action is a "Close" button named
            // "cancel", so mouseUp just closes the window.
            tmpButton = new MolButton("No R-groups in this molecule");
            tmpButton.setFlags(1);
            tmpLayout.setConstraints(this.add(tmpButton), tmpConstr);

            tmpConstr.insets.top = offSize;
            tmpConstr.gridy = 1;
            tmpConstr.fill = GridBagConstraints.HORIZONTAL;
            tmpButton = new MolButton("Close");
            tmpLayout.setConstraints(this.add(tmpButton), tmpConstr);
            tmpButton.setFlags(2);
            tmpButton.setName("cancel");
        }
        this.pack();
        this.sketchPanel.showWindow(this);
    }

    @Override
    public final boolean handleEvent(Event iEvent) {
        // A window close unregisters the dialog without applying edits, the same as Cancel.
        if (iEvent.id == Event.WINDOW_DESTROY) {
            this.sketchPanel.unregWindow(this);
            return true;
        }
        return super.handleEvent(iEvent);
    }

    @Override
    public final boolean mouseUp(Event iEvent, int iX, int iY) {
        String actionName;

        Object source = iEvent.target;
        // Only MolButtons named "ok" or "cancel" act; every other mouse-up is consumed and
        // ignored.
        if (!(source instanceof MolButton)) {
            return true;
        }
        actionName = ((MolButton) source).getName();
        if (actionName == null) {
            return true;
        }
        if (!(actionName.equals("cancel")
              || actionName.equals("ok"))) {
            return true;
        }
        int row;
        boolean doClose = true;

        if (this.rgroupNumbers != null) {
            if (actionName.equals("ok")) {
                boolean changedFlag = false;

                for (row = 0; row < this.rgroupNumbers.length; row++) {
                    boolean onlyRest = this.flagButtons[row].isPressed();
                    int selIdx = this.ifThenChoices[row].getSelectedIndex();
                    // Selection 0 ("none") encodes target 0; any other index k maps to
                    // choiceTargets[row][k - 1].
                    int myTarget = (selIdx > 0)
                                   ? this.choiceTargets[row][selIdx - 1]
                                   : 0;
                    // Rows whose R-group number is no longer found in the molecule are skipped
                    // entirely, including their range.
                    if (this.rgMolecule.findRgroupIndex(
                            this.rgroupNumbers[row]) < 0) {
                        continue;
                    }
                    // Rebuilds the packed value in the same layout buildLayout decoded, so an
                    // untouched row compares equal to the stored value and causes no update.
                    int newRlogic = this.rgroupNumbers[row];
                    newRlogic |= myTarget << 6;
                    if (onlyRest) {
                        newRlogic |= 0x1000;
                    }
                    int rmRlogic = this.rgMolecule.getRlogic(row);

                    if (rmRlogic != newRlogic) {
                        this.rgMolecule.setRlogic(row, newRlogic);
                        changedFlag = true;
                    }
                    // normalizeRange must run first, because applyRange reads the field text that
                    // it rewrites. A rejected range reports the error and keeps the dialog open,
                    // while the remaining rows are still processed.
                    try {
                        normalizeRange(row);
                        changedFlag |= applyRange(row);
                    } catch (IllegalArgumentException myExc) {
                        showError(myExc);
                        doClose = false;
                    }
                }
                if (changedFlag) { // => a new R-logic change op

                    // The edit is issued once for all rows together, and only when some R-logic or
                    // range value actually changed.
                    this.sketchPanel.getEditor().edit(4,
                                                      this.rgMolecule);
                }
            }
        }
        // Both Cancel and a successful OK close the dialog; after any range error it stays open so
        // the user can correct the text.
        if (doClose) {
            this.sketchPanel.unregWindow(this);
        }
        return true;
    }

    /**
     * Rebuilds the field text from its whitespace-separated tokens, keeping a single space only
     * between two letters or digits, so "> 2 ,  3" becomes ">2,3" while "1 2" stays "1 2". A blank
     * field returns early and is left unchanged.
     */
    private void normalizeRange(int rgIdx) throws IllegalArgumentException {
        String rmRange = this.rangeFields[rgIdx].getText().trim();

        StringTokenizer st = new StringTokenizer(rmRange, " \t\n\r");
        if (!st.hasMoreTokens()) {
            return;
        }
        StringBuffer sb = new StringBuffer(st.nextToken());

        while (st.hasMoreTokens()) {
            char cl = sb.charAt(sb.length() - 1);
            String token = st.nextToken();
            char cf = token.charAt(0);

            if (Character.isLetterOrDigit(cl)
                    && Character.isLetterOrDigit(cf)) {
                sb.append(' ');
            }
            sb.append(token);
        }
        rmRange = sb.toString();

        // A leading '=' is dropped only when the rest parses as an integer, so "=3" becomes "3"
        // while "=a" is kept as typed.
        if (rmRange.charAt(0) == '=') {
            try {
                Integer.parseInt(rmRange.substring(1));
                rmRange = rmRange.substring(1);
            } catch (NumberFormatException nfe) {
            }
        }
        // The molecule's checker produces the final text, which is written back into the field for
        // applyRange and for the user to see.
        rmRange = this.rgMolecule.checkRlogicRange(rgIdx, rmRange);
        this.rangeFields[rgIdx].setText(rmRange);
    }

    /**
     * Returns true only when the field text differs from the stored range and was written to the
     * molecule.
     */
    private boolean applyRange(int rgIdx) throws IllegalArgumentException {
        String rmRange = this.rangeFields[rgIdx].getText().trim();

        if (!this.rgMolecule.getRlogicRange(rgIdx).equals(rmRange)) {
            this.rgMolecule.setRlogicRange(rgIdx, rmRange);
            return true;
        }
        return false;
    }

    private void showError(IllegalArgumentException exc) {
        this.sketchPanel.error(exc.getMessage(), exc);
    }
}
