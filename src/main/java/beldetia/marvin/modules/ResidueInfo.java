package beldetia.marvin.modules;

import beldetia.struc.Molecule;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Residue atom names and ids. The ids number the distinct atom names of
 * the built-in PDB residue templates (PDBResidues) from 1 in order of first
 * appearance, so "C" is 1, "CA" is 2, "N" is 3, "O" is 4 and so on. The ids
 * are shared by all residue types.
 */
class ResidueInfo {

    private static Vector names;
    private static Hashtable ids;

    private static synchronized void init() {
        if (names != null) {
            return;
        }
        Vector v = new Vector();
        Hashtable h = new Hashtable();
        Molecule mol;
        for (int r = 0; !PDBResidues.isCustomIndex(r)
                 && (mol = PDBResidues.getMolecule(r)) != null; ++r) {
            for (int i = 0; i < mol.getAtomCount(); ++i) {
                String name = mol.getAtom(i).getExtraLabel();
                if (name != null && h.get(name) == null) {
                    v.addElement(name);
                    h.put(name, new Integer(v.size()));
                }
            }
        }
        ids = h;
        names = v;
    }

    /**
     * Returns the id of a residue atom name, e.g. "CA".
     * @param resType residue type
     * @param atomName the atom name
     * @return the id, or 0 if the name is unknown
     */
    static int atomIdOf(int resType, String atomName) {
        init();
        Integer id = (atomName != null) ? (Integer) ids.get(atomName) : null;
        return (id != null) ? id.intValue() : 0;
    }

    /**
     * Returns the residue atom name of an id.
     * @param resType residue type
     * @param atomId  the id
     * @return the name, or null if the id is unknown
     */
    static String atomNameOf(int resType, int atomId) {
        init();
        return (atomId >= 1 && atomId <= names.size())
            ? (String) names.elementAt(atomId - 1) : null;
    }
}
