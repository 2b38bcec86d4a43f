/*
 * Runs Sgroup contract, expand, ungroup and delete operations for the editor through string
 * commands. 'init' must come first to store the editor that the other commands read. 'contractAll'
 * and 'expandOrUngroupAll' act on the Sgroups of selected atoms, or on the whole molecule when
 * nothing is selected, and 'editSgroup' acts on one Sgroup picked by index. Each of these returns
 * a Boolean saying whether anything changed, and ungrouping always goes through
 * assignSgroupParent.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

/**
 * Module implementation for Sgroup functions.
 */
public class SgroupUtil implements CallbackIface {

    private MolEditor editor = null;


    /**
     * Provides initialization and Sgroup specific call backs among modules.
     * @param cmd command string to be processed
     * @param info parameter for cmd
     */
    public Object callback(String cmd, Object info) {

        // 'init' and unknown commands return null, and so does 'expandOrUngroupAll' when it
        // throws, after the error is passed to internalError.
        if (cmd.equals("init")) {
            editor = (MolEditor)info;
        } else if (cmd.equals("contractAll")) {
            return new Boolean(contractAll());
        } else if (cmd.equals("expandOrUngroupAll")) {
            try {
                int id = ((Integer)info).intValue();
                return new Boolean(expandOrUngroupAll(id));
            } catch (Throwable ex) {
                editor.internalError(ex);
            }
        } else if (cmd.equals("editSgroup")) {
            // The array holds the operation code first and the Sgroup index second.
            int[] params = (int[])info;
            return new Boolean(editSgroup(params[0], params[1]));
        }
        return null;
    }


    // ===  sgroup related actions  ===

    private boolean contractAll() {
        // With a selection, it contracts each expanded group returned by getExpandables and
        // unselects if any contraction reported a change; otherwise it contracts all Sgroups of
        // the molecule. Any Throwable is reported and gives false.
        boolean changed = false;
        Molecule mol = editor.getMol();

        try {
            if (editor.hasSelection()) {
                Expandable[] s = getExpandables();
                for (int i = 0; i < s.length; i++) {
                    changed |= s[i].contract(0);
                }
                if (changed) {
                    editor.unselect();
                }
            } else {
                changed = mol.contractSgroups();
            }
        } catch (Throwable ex) {
            editor.internalError(ex);
            return false;
        }

        return changed;
    }


    /**
     * Collects each expanded Expandable group that contains a selected atom, once. Example: three
     * selected atoms of the same expanded group yield one entry.
     */
    private Expandable[] getExpandables() {
        MoleculeGraph selMol =
            editor.getSelectionDocument().getMainMoleculeGraph();
        Molecule mol = editor.getMol();

        Vector vs = new Vector();
        for (int i = 0; i < selMol.getAtomCount(); i++) {
            Sgroup s = mol.findSgroupContaining(selMol.getAtom(i));
            if ((s != null) && (s instanceof Expandable)) {
                if (((Expandable)s).isExpanded() && !vs.contains(s)) {
                    vs.addElement(s);
                }
            }
        }

        Expandable[] s = new Expandable[vs.size()];
        vs.copyInto(s);
        return s;
    }


    /**
     * For a selected SgroupAtom, its Sgroup is cast to Expandable and expanded; with id 22 its
     * atoms are also detached. For other selected atoms in a group, id 22 detaches the atom and
     * records the group, while any other id expands the group if it is contracted. Without a
     * selection every Sgroup is expanded, and with id 22 every Sgroup is recorded.
     */
    private boolean expandOrUngroupAll(int id) {
        boolean changed = false;
        Molecule mol = editor.getMol();
        Sgroup[] delSgroups = null;

        if (editor.hasSelection()) {
            MoleculeGraph selMol = editor.getSelectionDocument().
                getMainMoleculeGraph();
            Vector delV = new Vector();
            for (int i = 0; i < selMol.getAtomCount(); i++) {
                MolAtom a = selMol.getAtom(i);
                if (a instanceof SgroupAtom) {
                    Sgroup s = ((SgroupAtom)a).getSgroup();
                    changed |= ((Expandable)s).expand(0);
                    if (id == 22) {
                        MolAtom[] ats = s.getAtomArray();
                        for (int j = 0; j < ats.length; j++) {
                            assignSgroupParent(mol, s, ats[j]);
                        }
                    }
                } else {
                    Sgroup s = mol.findSgroupContaining(a);
                    if (s != null) {
                        if (id == 22) {
                            assignSgroupParent(mol, s, a);
                            if (!delV.contains(s)) {
                                delV.addElement(s);
                            }
                            changed = true;
                        } else {
                            if (s instanceof Expandable) {
                                if (!((Expandable)s).isExpanded()) {
                                    ((Expandable)s).expand(0);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            delSgroups = new Sgroup[delV.size()];
            delV.copyInto(delSgroups);
            if (changed) {
                editor.unselect();
            }
        } else {
            changed = mol.expandSgroups();
            if (id == 22) {
                delSgroups = mol.getSgroupArray();
            }
        }
        // Each recorded group is swept over every atom of the graph union, so detaching one
        // selected atom ends with the whole group ungrouped. The cost grows as groups times atoms.
        if (delSgroups != null) {
            //ungroup the atoms still belonging to these sgroups
            for (int i = 0; i < delSgroups.length; i++) {
                Sgroup s = delSgroups[i];
                MoleculeGraph g = mol.getGraphUnion();
                for (int j = 0; j < g.getAtomCount(); j++) {
                    MolAtom a = g.getAtom(j);
                    if (mol.findSgroupContaining(a) == s) {
                        assignSgroupParent(mol, s, a);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }


    /**
     * Code 17 contracts and 18 expands, each returning false with no unselect when nothing
     * changed. Code 19 expands a contracted group, clears the data Sgroup object for a DataSgroup
     * and detaches all atoms. Code 20 removes the group's atoms from the selection and the
     * molecule. Any other code returns false, and each success clears pntSgroups and unselects.
     */
    private boolean editSgroup(int id, int idx) {
        Molecule mol = editor.getMol();
        switch (id) {
            case 17:
                boolean ch = ((Expandable)mol.getSgroup(idx)).
                    contract(4);
                if (!ch) {
                    return false;
                }
                editor.pntSgroups = new Sgroup[] {};
                editor.unselect();
                break;
            case 18:
                ch = ((Expandable)mol.getSgroup(idx)).expand(4);
                if (!ch) {
                    return false;
                }
                editor.pntSgroups = new Sgroup[] {};
				editor.unselect();
                break;
            case 19:
                Sgroup s = mol.getSgroup(idx);
                if (s instanceof Expandable) {
                    Expandable cS = (Expandable)mol.getSgroup(idx);
                    if (!cS.isExpanded()) {
                        cS.expand(0);
                    }
                }
                if (s instanceof DataSgroup) {
                    editor.setDataSgroupObject(null);
                }
                MolAtom[] ats = s.getAtomArray();
                for (int j = 0; j < ats.length; j++) {
                    assignSgroupParent(mol, s, ats[j]);
                }
                editor.pntSgroups = new Sgroup[] {};
				editor.unselect();
                break;
            case 20:
			    MoleculeGraph selMol =
				    editor.getSelectionDocument().getMainMoleculeGraph();
                s = mol.getSgroup(idx);
                ats = s.getAtomArray();
                for (int j = 0; j < ats.length; j++) {
                    selMol.removeNode(ats[j]);
                    mol.removeNode(ats[j]);
                }
                // For a SuperatomSgroup its super atom is also removed from both the selection and
                // the molecule.
                if (s instanceof SuperatomSgroup) {
                    SgroupAtom superAtom = ((SuperatomSgroup)s).getSuperAtom();
				    selMol.removeNode(superAtom);
				    mol.removeNode(superAtom);
                }
                editor.pntSgroups = new Sgroup[] {};
				editor.unselect();
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * After the parent is set, an atom that is in no Sgroup gets its attach value cleared. Its
     * valence is rechecked only if that value was non-zero: attach 1 becomes 0 with a check, while
     * attach 0 skips it.
     */
    private static void assignSgroupParent(Molecule mol, Sgroup s, MolAtom a) {
        mol.setSgroupParent(a, s, false);
        if (mol.findSgroupContaining(a) == null) {
            int att = a.getAttach();
            a.setAttach(0);
            if (att != 0) {
                a.valenceCheck();
            }
        }
    }

}
