/*
 * Applies the atom or bond carried by a template molecule to every atom or bond in the editor's
 * current selection, reached through a callback keyed by a command string. The editor must be
 * supplied by an "init" call before any "changeSelection" call, because both apply paths read the
 * selection and the document through it. The bond path rewrites the low five flag bits of the
 * selected bonds. The atom path either turns a fully enclosed selection into an R-group, runs
 * editor actions, or copies the element, alias, atom map, R-group number and atom list onto each
 * selected atom, then valence-checks the atoms it visited.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.Vector;

public class ChangeSelection implements CallbackIface {
    private MolEditor editor = null;

    /**
     * Returns a Boolean telling whether the selection changed for "changeSelection", and null for
     * "init" or any other command.
     */
    public Object callback(String command, Object argument) {
        if (command.equals("init"))
            editor = (MolEditor)argument;
        else if (command.equals("changeSelection")) {
            boolean modified = applyToMolecule((Molecule)argument);
            return new Boolean(modified);
        }
        return null;
    }

    /**
     * Applies the atom or bond of the given molecule to the current selection.
     * @param mol the selected molecule
     * @return true if the edit has modified the molecule object,
     *         i.e. the painting is not up-to date
     */
    private boolean applyToMolecule(Molecule mol) {
        boolean modify = false;
        // Only a one-atom molecule that is not an S-group takes the atom path. For atomic number
        // 210 the editor's free piece map is also set after the atom is applied. Any molecule that
        // is neither an atom nor a bond leaves the result false.
        if (mol.isAtom() && !mol.isSgroup()) { // ATOM
            MolAtom old_atom = mol.getAtom(0);
            modify = applyAtomSelection(old_atom);
            if (old_atom.getAtno() == 210)
                editor.setFreePieceMap();
        }
        else if (mol.isBond()) // BOND
            modify = applyBondSelection(mol);
        return modify;
    }

    private boolean applyBondSelection(Molecule mol) {
        MolBond newBond = mol.getBond(0);
        int lockFlag = newBond.getFlags();
        MoleculeGraph graph = editor.getSelectionDocument().getMainMoleculeGraph();
        boolean modify = false;
        // Nothing changes when the selection graph is empty or when the 0x40000000 bit is set in
        // the new bond's flags.
        if (graph.isEmpty() || ((lockFlag & 0x40000000) != 0))
            return modify;

        Vector changedNodes = new Vector();
        int bondTypeMask = 31;  // lowest five bits of the bond flags
        int bondTypeValue = newBond.getFlags() & bondTypeMask;
        // For each selected bond whose low five bits differ, only those bits are replaced and the
        // higher bits are kept: old flags 0x22 with new value 1 give (0x22 & ~31) | 1 = 0x21.
        for (int j = graph.getBondCount() - 1; j >= 0; j--) {
            MolBond old_bond = graph.getBond(j);
            if ((old_bond.getFlags() & bondTypeMask) != bondTypeValue) {
                editor.ungroupSgroupOf(old_bond);
                int bondFlags = old_bond.getFlags();
                bondFlags = (bondFlags & ~bondTypeMask) | bondTypeValue;

                CEdge ne = editor.setBondFlags(old_bond, bondFlags);
                // Both end nodes of the updated edge are gathered without duplicates, so
                // valenceCheck sees each atom once. The check also runs when no bond changed, with
                // an empty vector.
                if (!changedNodes.contains(ne.getNode1()))
                    changedNodes.addElement(ne.getNode1());
                if (!changedNodes.contains(ne.getNode2()))
                    changedNodes.addElement(ne.getNode2());

                modify = true;
            }
        }
        mol.valenceCheck(changedNodes);

        return modify;
    }

    private boolean applyAtomSelection(MolAtom newAtom) {
        boolean modify = false;

        int[] list = newAtom.getList();
        int atno = newAtom.getAtno();
        String aliasstr = newAtom.getAliasstr();
        int rg = newAtom.getRgroup();

        Vector oldNodes = new Vector();
        // whole stays true only if every neighbour of every selected atom is itself selected,
        // meaning no bond leaves the selection.
        boolean whole = true;
        RgMolecule r = null;
        int rin = -1;

        Molecule mol = editor.getMol();
        // r stays null and rin stays -1 unless the editor's molecule is already an RgMolecule.
        if (mol instanceof RgMolecule) {
            r = (RgMolecule)mol;
            rin = r.findRgroupIndex(rg);
        }

        MolAtom rgroupAtom = null;
        SelectionMolecule graph = (SelectionMolecule)editor.getSelectionDocument().getMainMoleculeGraph();
        for (int j = graph.getAtomCount() - 1; j >= 0; j--) {
            MolAtom old = graph.getAtom(j);
            CNode adjNode = old;
            for (int stop = adjNode.getEdgeCount() - 1, n = 0; n <= stop; n++) {
                CNode node = adjNode.getLigand(n);
                if (!graph.contains(node))
                    whole = false;
            }

            if (rin >= 0) {
                boolean rgroupFound = false;
                for (int i = 0, rgroupSize = r.getRgroupMemberCount(rin);
                     i < rgroupSize; i++) {
                    if (r.getRgroupMember(rin, i).contains(adjNode)) {
                        rgroupFound = true;
                        break;
                    }
                }
            }
        }

        // Atomic number 115 on a selection with no outside bonds first wraps the document molecule
        // in a new RgMolecule when needed and makes it the main graph. It then moves the selected
        // atoms into a new R-group numbered rg.
        if (whole && (atno == 115)) { // add the selected part as r-group
            if (r == null) {
                r = new RgMolecule();
                r.setRoot(mol);
                editor.getDocument().setMainMoleculeGraph(r);
            }
            r.replaceAtomsWithNewRgroup(graph, rg);
            modify = true;
        }
        else if (atno == 210) {
            if (editor.hasSelection()) {
                editor.edit(23);
                editor.edit0(14);
            }
        }
        else {
            for (int j = graph.getAtomCount() - 1; j >= 0; j--) {
                MolAtom old = graph.getAtom(j);
                // With atomic number 0, only a non-null alias string is copied. Otherwise the atom
                // map, the element with its alias, or the element alone is applied by case,
                // followed by the R-group number and the atom list.
                if (atno != 0) {
                    if (atno == 209) // change atom map of selected atom
                    {
                        old.setAtomMap(newAtom.getAtomMap());
                        modify = true;
                    }
                    else if (atno == 117) // set atno together with the alias string
                    {
                        old.setAtno(atno);
                        old.setAliasstr(aliasstr);
                        editor.ungroupSgroupOf(old);
                        modify = true;
                    }
                    else if (old.getAtno() != atno) {
                        // another atom -> let's set atno.
                        old.setAtno(atno);
                        editor.ungroupSgroupOf(old);
                        modify = true;
                    }

                    if (old.getRgroup() != rg) {
                        old.setRgroup(rg);
                        // Each property change is followed by ungroupSgroupOf, except the atom-map
                        // update and the alias-only update.
                        editor.ungroupSgroupOf(old);
                        modify = true;
                    }
                    int[] oldlist = old.getList();
                    // ATOMLIST
                    if (oldlist != null) {
                        // Lists of equal length are compared element by element and replaced on
                        // the first mismatch, while lists of different lengths are replaced
                        // outright. If only the selected atom has a list, it is set to null only
                        // when the new atomic number is 1 to 118.
                        if (list != null) {
                            // both have atomlist
                            if (oldlist.length == list.length) {
                                // atomlist should be the same if length's are the same
                                for (int i = 0; i < list.length; i++) {
                                    if (oldlist[i] != list[i]) {
                                        old.setList(list);
                                        editor.ungroupSgroupOf(old);
                                        modify = true;
                                        break;
                                    }
                                }
                            }
                            else {
                                old.setList(list);
                                editor.ungroupSgroupOf(old);
                                modify = true;
                            }
                        }
                        else if ((atno > 0) && (atno <= 118)) {
                            // old has atomlist, but new hasn't
                            old.setList(list);
                            editor.ungroupSgroupOf(old);
                            modify = true;
                        }
                    }
                    else if (list != null) {
                        // old hasn't atomlist, but new has
                        old.setList(list);
                        editor.ungroupSgroupOf(old);
                        modify = true;
                    }
                }
                else if (aliasstr != null) {
                    old.setAliasstr(aliasstr);
                    modify = true;
                }
                // Every selected atom is collected for the valence check, including atoms left
                // unchanged.
                oldNodes.addElement(old);
            } // for
            mol.valenceCheck(oldNodes);

            // Atomic number 209 also runs editor action 14 after the atom maps are set.
            if (atno == 209)
                editor.edit0(14);
        }

        return modify;
    }
}
