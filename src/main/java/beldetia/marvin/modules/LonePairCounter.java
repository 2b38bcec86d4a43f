package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Counts the lone pairs of the atoms of a molecule graph: the valence
 * electrons left after the charge, the bonds, the implicit hydrogens and the
 * unpaired electrons, in pairs.
 */
public class LonePairCounter extends MarvinModule implements CallbackIface {

    /**
     * "getLonePairCount" with a MoleculeGraph gives an int[] of lone pairs per
     * atom; other requests give null.
     */
    public Object callback(String name, Object arg) {
        if (name.equals("getLonePairCount")) {
            return getLonePairCount((MoleculeGraph) arg);
        }
        return null;
    }

    public int[] getLonePairCount(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        int[] pairs = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int ve = valenceElectrons(a.getAtno());
            if (ve < 0) {
                continue;
            }
            int bonds = (a.twicesumbonds(false, false) + 1) / 2;
            int free = ve - a.getCharge() - bonds - a.getImplicitHcount()
                    - a.getRadicalCount();
            pairs[i] = Math.max(0, free / 2);
        }
        return pairs;
    }

    /**
     * Valence electrons of a main group element; -1 for transition metals,
     * lanthanides, actinides and pseudo atoms, which get no lone pairs.
     */
    private static int valenceElectrons(int atno) {
        if (atno == 1) {
            return 1;
        }
        if (atno == 2) {
            return 2;
        }
        if (atno >= 3 && atno <= 10) {
            return atno - 2;
        }
        if (atno >= 11 && atno <= 18) {
            return atno - 10;
        }
        // periods 4 and 5: s block, then the p block after the ten d elements
        int[] starts = {19, 37};
        for (int k = 0; k < starts.length; k++) {
            int p = atno - starts[k];
            if (p == 0 || p == 1) {
                return p + 1;
            }
            if (p >= 12 && p <= 17) {
                return p - 9;
            }
            if (p >= 2 && p <= 11) {
                return -1;
            }
        }
        // period 6: Cs, Ba, then Tl..Rn after the f and d blocks
        if (atno == 55 || atno == 56) {
            return atno - 54;
        }
        if (atno >= 81 && atno <= 86) {
            return atno - 78;
        }
        return -1;
    }
}
