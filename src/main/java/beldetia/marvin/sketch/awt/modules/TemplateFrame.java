/*
 * Shows a floating frame around a panel of template buttons supplied by the caller, plus a choice
 * for how a template's S-groups appear (expand, contract or ungroup) and a Close button. Button
 * clicks and window close events are forwarded to the sketch panel. Closing is presented to it as
 * a mouse-up on the source button after that button is unpressed. The choice state is tied to the
 * first pressed button, read from and written to its molecule's "sgroupState" property, and
 * applied by cloning the button's sketch mode.
 */
package beldetia.marvin.sketch.awt.modules;

import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.awt.SketchButton;
import beldetia.marvin.sketch.awt.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Choice;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;

public class TemplateFrame extends Frame implements CallbackIface {

    /**
     * These values equal the item positions in stateLabels, so a choice index is used directly as
     * a group action.
     */
    public static final int GROUP_EXPAND = 0;
    public static final int GROUP_CONTRACT = 1;
    public static final int GROUP_UNGROUP = 2;
    private SketchPanel sketchPanel;
    private Panel buttonPanel;
    private MolButton sourceButton;
    private Choice stateChoice;

    /**
     * Expects an Object[] holding the title, the template button panel, the sketch panel and the
     * button that opened this frame, in that order.
     */
    @Override
    public Object callback(String iText, Object iObject) {
        if (iText.equals("createAndShow")) {
            Object[] params = (Object[]) iObject;

            this.setTitle((String) params[0]);
            this.buttonPanel = (Panel) params[1];
            this.sketchPanel = (SketchPanel) params[2];
            this.setBackground(this.sketchPanel.getBackground());
            this.sourceButton = (MolButton) params[3];

            String[] stateLabels =
                    {"Expand", "Contract", "Ungroup"};

            GridBagLayout tmpLayout = new GridBagLayout();
            GridBagConstraints tmpConstr = new GridBagConstraints();

            this.setLayout(tmpLayout);
            tmpConstr.gridx = 0;
            tmpConstr.gridy = 0;
            tmpConstr.gridwidth = 2;
            tmpConstr.fill = GridBagConstraints.BOTH;
            tmpConstr.weightx = 1;
            tmpConstr.weighty = 1;
            this.add(this.buttonPanel);
            tmpLayout.setConstraints(this.buttonPanel, tmpConstr);

            this.stateChoice = new Choice();
            for (int i = 0; i < stateLabels.length; i++) {
                this.stateChoice.addItem(stateLabels[i]);
            }
            this.add(this.stateChoice);
            tmpConstr.gridy++;
            tmpConstr.gridwidth = 1;
            tmpLayout.setConstraints(this.stateChoice, tmpConstr);
            // Runs only after the choice exists, since it selects and enables the choice from the
            // pressed template's stored state.
            refreshState(true);

            MolButton bQuit = new MolButton("Close");
            bQuit.setName("close");
            bQuit.setFlags(2);
            this.add(bQuit);
            tmpConstr.gridx++;
            tmpLayout.setConstraints(bQuit, tmpConstr);

            this.pack();
            this.sketchPanel.showWindow(this);
        }
        return null;
    }

    /**
     * A close becomes a mouse-up on the source button after it is unpressed, so the sketch panel
     * handles it like releasing that button.
     */
    @Override
    public boolean handleEvent(Event iEvent) {
        if (iEvent.id == Event.WINDOW_DESTROY) {
            iEvent.target = this.sourceButton;
            this.sourceButton.setPressed(false);
            return this.sketchPanel.mouseUp(iEvent, 0, 0);
        }
        return super.handleEvent(iEvent);
    }

    @Override
    public boolean mouseEnter(Event iEvent, int iX, int iY) {
        // Hover events on buttons are forwarded so the sketch panel can react; other targets are
        // consumed here.
        if (iEvent.target instanceof MolButton) {
            return this.sketchPanel.mouseEnter(iEvent, iX, iY);
        }
        return true;
    }

    @Override
    public boolean action(Event iEvent, Object iObject) {
        // A new choice selection re-applies the chosen state to the pressed template and to every
        // template that has S-groups.
        if (iEvent.target instanceof Choice) {
            refreshState(false);
            return true;
        }
        return super.action(iEvent, iObject);
    }

    @Override
    public boolean mouseUp(Event iEvent, int iX, int iY) {
        if (iEvent.target instanceof MolButton) {
            String actionName = ((MolButton) iEvent.target).getName();

            // Any button except Close refreshes the choice from the pressed template's stored
            // state before the sketch panel handles the click.
            if ((actionName == null) || !actionName.equals("close")) {
                refreshState(true);
                return this.sketchPanel.mouseUp(iEvent, iX, iY);
            } else {
                return handleEvent(
                        new Event(null, Event.WINDOW_DESTROY, null));
            }
        }
        return true;
    }

    /**
     * Every component of the panel is cast to MolButton. Molecules without S-groups are skipped,
     * so their state property is never set.
     */
    private void applyStateToMolecules(int iChoiceValue) {
        String sStateValue;

        if (iChoiceValue == GROUP_EXPAND) {
            sStateValue = "expand";
        } else if (iChoiceValue == GROUP_CONTRACT) {
            sStateValue = "contract";
        } else {
            sStateValue = "ungroup";
        }

        MolButton mb;
        Molecule mol;

        for (int i = 0; i < this.buttonPanel.countComponents(); i++) {
            mb = (MolButton) this.buttonPanel.getComponent(i);
            mol = mb.getMolecule();

            if (mol.getSgroupCount() == 0) {
                continue;
            }
            mol.setProperty("sgroupState", sStateValue);
        }
    }

    /**
     * Acts on the first pressed button only and returns after it; if no button is pressed the
     * choice is disabled.
     */
    private void refreshState(boolean iApplyDefaultState) {
        for (int i = 0; i < this.buttonPanel.countComponents(); i++) {
            SketchButton sb = (SketchButton) this.buttonPanel.getComponent(i);

            if (!sb.isPressed()) {
                continue;
            }
            Molecule mol = sb.getMolecule();
            boolean hasSgroups = mol.getSgroupCount() != 0;
            this.stateChoice.enable(hasSgroups);

            if (iApplyDefaultState) {
                String s = mol.getProperty("sgroupState");

                // Converts the older "ungroup" property: "true" maps to "ungroup" and any other
                // value to "expand", and the old key is cleared. When neither property is present
                // the state is "ungroup".
                if (s == null) {
                    // OLD PROP INTERPRETATION

                    s = mol.getProperty("ungroup");
                    if (s != null) {
                        s = s.equals("true")
                            ? "ungroup"
                            : "expand";
                        mol.setProperty("ungroup", null);
                    } else {
                        s = "ungroup";
                    }
                    // The converted state is stored only for molecules that have S-groups,
                    // matching applyStateToMolecules.
                    if (hasSgroups) {
                        mol.setProperty("sgroupState", s);
                    }
                }
                // NEW PROP INTERPRETATION

                int choiceValue;
                // Any unrecognized state string falls back to expand.
                if (s.equals("ungroup")) {
                    choiceValue = GROUP_UNGROUP;
                } else if (s.equals("contract")) {
                    choiceValue = GROUP_CONTRACT;
                } else {
                    choiceValue = GROUP_EXPAND;
                }
                applyGroupAction(sb, choiceValue);
                this.stateChoice.select(choiceValue);
            } else {
                // Without S-groups the user's choice is neither applied nor stored.
                if (hasSgroups) {
                    int choiceValue = this.stateChoice.getSelectedIndex();
                    applyGroupAction(sb, choiceValue);
                    applyStateToMolecules(choiceValue);
                }
            }
            return;
        }
        this.stateChoice.enable(false);
    }

    /**
     * Only molecule sketch modes are changed, and each action works on a clone of the mode and
     * installs it on both the button and the sketch panel.
     */
    private void applyGroupAction(SketchButton btn, int iAction) {
        SketchMode sm = btn.getMode();
        if ((sm == null) || !(sm instanceof MoleculeSM)) {
            return;
        }
        SketchMode newSm;

        // Expand keeps the S-groups and drops only their ligand atoms, while ungroup dissolves the
        // S-groups without removing ligands.
        if (iAction == GROUP_EXPAND) {
            newSm = (SketchMode) sm.clone();
            removeSgroupLigands(newSm.toMolecule());
        } else if (iAction == GROUP_UNGROUP) {
            newSm = (SketchMode) sm.clone();
            newSm.toMolecule().ungroupSgroups();
        } else {
            newSm = (SketchMode) sm.clone();
            Molecule tmpMol = newSm.toMolecule();
            tmpMol.contractSgroups();
            removeSgroupLigands(tmpMol);
            // After contracting and removing ligands, the molecule's location is moved to its
            // computed center.
            tmpMol.setLocation(tmpMol.calcCenter());
        }
        btn.setTransformMode(newSm);
        this.sketchPanel.setSketchMode(newSm, false, false, false, false);
    }

    /**
     * Removes each atom returned as an S-group ligand; a null result means nothing is removed.
     */
    private static void removeSgroupLigands(Molecule iMol) {
        MolAtom[] lga;
        if ((lga = iMol.getSgroupLigands()) != null) {
            for (int i = 0; i < lga.length; i++) {
                iMol.removeNode(lga[i]);
            }
        }
    }
}
