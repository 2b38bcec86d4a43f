/*
 * Removes whatever the editor reports under the pointer. Calls arrive through the callback
 * interface: 'init' stores the editor and must come before 'buttonDown', which unpacks its
 * parameters and runs buttonDown. Under the molecule lock, a bond, an atom, an Sgroup's atoms or a
 * document object is removed; with nothing under the pointer a selection rectangle is started
 * instead. Neighbours left without bonds are removed too, and each removal ends with a single
 * historize call.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectUtil;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A CallbackIface module implementation for removing objects under pointer.
 */
public class RubberUtil implements CallbackIface {

    private MolEditor editor;
    private SelectUtil selectUtil;


    /**
     * Returns an Integer count only for 'buttonDown'; 'init' and unknown commands return null.
     */
    public Object callback(String cmd, Object info) {
        if (cmd.equals("init")) {
            editor = (MolEditor)info;
        } else if (cmd.equals("buttonDown")) {
            // The array must hold a SelectUtil, a Boolean and an Integer in that order; another
            // type throws ClassCastException, and a null Boolean or Integer throws
            // NullPointerException on unboxing.
            Object[] params = (Object[])info;
            selectUtil = (SelectUtil)params[0];
            boolean shiftOrCtrlDown = (Boolean)params[1];
            int modCount = buttonDown(shiftOrCtrlDown, (Integer)params[2]);
            return new Integer(modCount);
        }
        return null;
    }


    /**
     * Returns 0 and changes nothing while move mode is persistent, 0 when only a selection
     * rectangle is started, and 2 after any removal.
     */
    public int buttonDown(boolean shiftOrCtrlDown, int modifier) {
        if (editor.isMoveModePersistent()) {
            return 0;
        }
        CGraph mol = editor.getMol();
        SelectionMolecule selMol = editor.getSelectionMolecule();
        int id = 0;
        boolean historize = false;
        editor.setMoveMode(0, false);
        // All structure changes happen inside this lock; historize runs only after it is released.
        synchronized (mol.getLock()) {
            PointedObject currObj = editor.getPointedObject();
            if (currObj == null) {
                selectUtil.startRectangle();
            } else if (currObj instanceof BondPO) {
                MDocument doc = editor.getDocument();
                MolBond b = ((BondPO)currObj).getBond();
                MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
                // The bond leaves the selection first, then its Sgroup is ungrouped, then it
                // leaves the molecule, and the pointed bond is cleared.
                selMol.removeEdge(b);
                editor.ungroupSgroupOf(b);
                mol.removeEdge(b);
                editor.setPntbond(null);

                // End atoms left with no edges are removed as well. Example: deleting the only
                // bond between two otherwise unbonded atoms removes the bond and both atoms.
                if (a1.getEdgeCount() == 0) {
                    selMol.removeNode(a1);
                    doc.removeAtom(a1);
                }
                if (a2.getEdgeCount() == 0) {
                    selMol.removeNode(a2);
                    doc.removeAtom(a2);
                }

                editor.restoreNonReactionIfPossible();
                historize = true;
                id = 2;
            } else if (currObj instanceof AtomPO) {
                MDocument doc = editor.getDocument();
                MolAtom a = ((AtomPO)currObj).getAtom();
                // Neighbours are gathered before the atom is removed, so cleanupLigands can check
                // them afterwards; null ligands are skipped.
                Vector ligs = new Vector();
                editor.ungroupSgroupOf(a);

                for (int i = 0; i < a.getEdgeCount(); i++) {
                    CNode lig = a.getLigand(i);
                    if (lig != null) {
                        ligs.addElement(lig);
                    }
                }
                selMol.removeNode(a);
                doc.removeAtom(a);
                editor.setPointedObject(null);

                cleanupLigands(ligs);
                historize = true;
                id = 2;
            } else if (currObj instanceof SgroupPO) {
                MDocument doc = editor.getDocument();
                Sgroup sg = ((SgroupPO)currObj).getSgroup();
                Vector ligs = new Vector();
                // Walked from the end, as removing an atom also takes it out of the group.
                for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
                    MolAtom s = sg.getAtom(i);
                    for (int j = 0; j < s.getEdgeCount(); j++) {
                        CNode n = s.getLigand(j);
                        // Atoms of one group can share neighbours, so each neighbour is listed
                        // once.
                        if ((n != null) && !ligs.contains(n)) {
                            ligs.addElement(n);
                        }
                    }
                    selMol.removeNode(s);
                    doc.removeAtom(s);
                }
                editor.setPointedObject(null);
                editor.pntSgroups = new Sgroup[0];

                cleanupLigands(ligs);
                historize = true;
                id = 2;
            } else if (currObj instanceof MObjectPO) {
                MObject object = ((MObjectPO)currObj).getObject();
                editor.getDocument().removeObject(object);
                historize = true;
                id = 2;
            }
        }
        if (historize) {
            editor.historize();
        }
        return id;
    }


    /**
     * A neighbour with no bonds left is removed. Otherwise its valence is checked, and if it has a
     * stereo group type and is still in the molecule, its chirality is read with GUI contraction
     * off. A chirality of 0 resets it to stereo group type 0, number 1.
     */
    private void cleanupLigands(Vector ligs) {
        MDocument doc = editor.getDocument();
        CGraph selMol = editor.getSelectionDocument().getMainMoleculeGraph();
        Molecule mol = editor.getMol();

        for (Enumeration e = ligs.elements(); e.hasMoreElements(); ) {
            MolAtom a = (MolAtom)e.nextElement();
            if (a.getBondCount() == 0) {
                selMol.removeNode(a);
                doc.removeAtom(a);
            } else {
                a.valenceCheck();
                if ((a.getStereoGroupType() != 0) &&
                        mol.contains(a)) {
                    int ch = 0;
                    try {
                        mol.setGUIContracted(false);
                        int idx = mol.indexOf(a);
                        // An index below 0 leaves ch at 0, which also resets the stereo group.
                        if (idx >= 0) {
                            ch = mol.getChirality(idx);
                        }
                    } finally {
                        // The finally block sets contraction back to true even if indexOf or
                        // getChirality throws.
                        mol.setGUIContracted(true);
                    }
                    if (ch == 0) {
                        a.setStereoGroupType(0);
                        a.setStereoGroupNumber(1);
                    }
                }
            }
        }
        editor.restoreNonReactionIfPossible();
    }

}
