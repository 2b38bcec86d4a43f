/*
 * Computes molar refractivity by giving every atom one index of the MR table and summing the table
 * values. calculate walks the atoms in index order: explicit hydrogens are typed by the atom they
 * are bonded to, and heavy atoms are sent by element to separate carbon, aromatic carbon, nitrogen
 * and oxygen classifiers. Each heavy atom's implicit hydrogens are priced with the hydrogen type
 * of that atom. The classifiers read only bond orders, aromatic bond flags, neighbour elements,
 * formal charges and hydrogen counts. setMolecule must come before calculate, and the results stay
 * in the fields until the next calculate.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Molar refractivity (cm3/mol) as the sum of atom type increments, hydrogens
 * included. Atom types and increments: Wildman and Crippen, J. Chem. Inf.
 * Comput. Sci. 1999, 39, 868. The types the table gives for charged nitrogen,
 * oxygen anions and metals are not distinguished here: such atoms take the
 * general increment of their element. Aromatic atoms are those of the
 * aromatized input.
 */
public class Refractivity {

    // atom types: index into MR
    private static final int C1 = 0, C2 = 1, C3 = 2, C4 = 3, C5 = 4, C6 = 5, C7 = 6,
        C8 = 7, C9 = 8, C10 = 9, C11 = 10, C12 = 11, C13 = 12, C14 = 13, C15 = 14,
        C16 = 15, C17 = 16, C18 = 17, C19 = 18, C20 = 19, C21 = 20, C22 = 21, C23 = 22,
        C24 = 23, C25 = 24, C26 = 25, C27 = 26, CS = 27,
        H1 = 28, H2 = 29, H3 = 30, H4 = 31, HS = 32,
        N1 = 33, N2 = 34, N3 = 35, N4 = 36, N5 = 37, N6 = 38, N7 = 39, N8 = 40, N9 = 41,
        N11 = 42, N14 = 43, NS = 44,
        O1 = 45, O2 = 46, O3 = 47, O4 = 48, O5 = 49, O8 = 50, O9 = 51, O10 = 52, O11 = 53,
        OS = 54, F = 55, CL = 56, BR = 57, I = 58, P = 59, S1 = 60, S2 = 61, S3 = 62,
        UNKNOWN = 63;

    /**
     * Indexed by the type constants above, so entries must keep the order of those constants;
     * UNKNOWN maps to 0.0, so an unrecognised element adds only its implicit hydrogens. Example,
     * methanol with implicit hydrogens: C3 2.753 + 3 x H1 1.057 + O2 0.8238 + H2 1.395 = 8.1428.
     */
    private static final double[] MR = {
        2.503, 2.433, 2.753, 2.731, 5.007, 3.513, 3.888, 2.464, 2.412, 2.488, 2.582,
        2.576, 4.041, 3.257, 3.564, 3.18, 3.104, 3.35, 4.346, 3.904, 3.509, 3.067,
        3.853, 2.673, 3.135, 4.305, 2.693, 3.243,
        1.057, 1.395, 0.9627, 1.805, 1.112,
        2.262, 2.173, 2.827, 3.0, 1.757, 2.428, 1.839, 2.819, 1.725, 2.202, 3.359, 2.134,
        1.08, 0.8238, 1.085, 1.182, 3.367, 3.135, 0.0, 0.2215, 0.389, 0.6865,
        1.108, 5.853, 8.927, 14.02, 6.92, 7.591, 7.365, 6.691,
        0.0
    };

    private Molecule molecule = null;
    private double refractivity = 0.0;
    /**
     * One row per atom after calculate: the type index stored as a double, the atom's own
     * increment, and the summed increment of its implicit hydrogens; null before the first
     * calculate.
     */
    private double[][] increments = null;
    /**
     * Set when an atom reports a valence error; the run then stops at that atom.
     */
    private boolean error = false;

    public Refractivity() {
    }

    public void setMolecule(Molecule mol) {
        this.molecule = mol;
    }

    /**
     * Explicit hydrogens count as atoms of their own, while implicit ones are added to their heavy
     * atom's row and to the total.
     */
    public void calculate() {
        int n = molecule.getAtomCount();
        increments = new double[n][3];
        refractivity = 0.0;
        error = false;
        for (int i = 0; i < n; i++) {
            MolAtom atom = molecule.getAtom(i);
            // Stopping here leaves refractivity holding the sum of the earlier atoms only and the
            // rows of later atoms at zero, so callers should check hasError before using either.
            if (atom.hasValenceError()) {
                error = true;
                return;
            }
            int type = (atom.getAtno() == 1) ? hydrogenType(atom) : heavyType(atom);
            double inch = 0.0;
            // Hydrogen atoms get no implicit-hydrogen increment; all implicit hydrogens of a heavy
            // atom share one type, e.g. three on a methyl carbon add 3 x 1.057.
            if (atom.getAtno() != 1 && atom.getImplicitHcount() > 0) {
                inch = atom.getImplicitHcount() * MR[hydrogenTypeOn(atom)];
            }
            increments[i][0] = type;
            increments[i][1] = MR[type];
            increments[i][2] = inch;
            refractivity += MR[type] + inch;
        }
    }

    public boolean hasError() {
        return error;
    }

    public double getRefractivity() {
        return refractivity;
    }

    /**
     * Atom type, atom increment and the total increment of the implicit
     * hydrogens of the atom.
     */
    public double[] getAtomIncrements(int atom) {
        // The stored row itself is returned, so changes made by the caller alter the stored
        // results.
        return increments[atom];
    }

    /**
     * Heteroatoms for the carbon rules: N, O, P, S and the halogens; any other non-carbon element
     * counts as other.
     */
    private static boolean isHetero(MolAtom a) {
        int z = a.getAtno();
        return z == 7 || z == 8 || z == 15 || z == 16 || z == 9 || z == 17
            || z == 35 || z == 53;
    }

    /**
     * An atom is aromatic only if one of its bonds has the aromatic bond type, so input without
     * aromatic bonds yields no aromatic types.
     */
    private static boolean isAromatic(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Implicit hydrogens plus explicitly bonded hydrogen atoms, so both ways of drawing hydrogens
     * give the same types.
     */
    private static int hydrogens(MolAtom a) {
        int h = a.getImplicitHcount();
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).getAtno() == 1) {
                h++;
            }
        }
        return h;
    }

    /**
     * Type of an explicit hydrogen atom.
     */
    private static int hydrogenType(MolAtom h) {
        // An isolated hydrogen has no partner to be typed by.
        if (h.getBondCount() == 0) {
            return HS;
        }
        // Only the first bond is read; a hydrogen bonded to another hydrogen gets H1.
        MolAtom a = h.getBond(0).getOtherAtom(h);
        return a.getAtno() == 1 ? H1 : hydrogenTypeOn(a);
    }

    /**
     * Type of a hydrogen on the given heavy atom.
     */
    private static int hydrogenTypeOn(MolAtom a) {
        // Hydrogens on carbon are H1, on nitrogen H3, and on any element other than oxygen H2.
        int z = a.getAtno();
        if (z == 6) {
            return H1;
        }
        if (z == 7) {
            return H3;
        }
        if (z != 8) {
            return H2;
        }
        // hydroxyl hydrogen: by the other neighbour of the oxygen
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom o = a.getBond(j).getOtherAtom(a);
            int oz = o.getAtno();
            // The first heavy neighbour of the oxygen decides and ends the loop; an oxygen with no
            // heavy neighbour, such as water, falls through to H2.
            if (oz == 1) {
                continue;
            }
            if (oz == 6) {
                if (isAromatic(o)) {
                    return H2;
                }
                // For an aliphatic carbon, all single bonds give H2; a double bond to C, N, O or S
                // gives H4, as in a carboxylic acid or an enol; other non-single bonds without
                // such a double bond give HS.
                boolean sp3 = true;
                for (int k = 0; k < o.getBondCount(); k++) {
                    MolBond b = o.getBond(k);
                    if (b.getType() != 1) {
                        sp3 = false;
                        int bz = b.getOtherAtom(o).getAtno();
                        if (b.getType() == 2 && (bz == 6 || bz == 7 || bz == 8 || bz == 16)) {
                            return H4;
                        }
                    }
                }
                return sp3 ? H2 : HS;
            }
            if (oz == 7) {
                return H3;
            }
            // Hydrogens of an oxygen bonded to O or S get H4.
            if (oz == 8 || oz == 16) {
                return H4;
            }
            return H2;
        }
        return H2;
    }

    /**
     * Dispatch by atomic number; elements not listed, boron or silicon for example, are UNKNOWN.
     */
    private static int heavyType(MolAtom a) {
        switch (a.getAtno()) {
        case 6:
            return isAromatic(a) ? aromaticCarbonType(a) : carbonType(a);
        case 7:
            return nitrogenType(a);
        case 8:
            return oxygenType(a);
        case 9:
            return F;
        case 17:
            return CL;
        case 35:
            return BR;
        case 53:
            return I;
        case 15:
            return P;
        case 16:
            // Aromatic sulfur is S3 whatever its charge; otherwise neutral S is S1 and charged S
            // is S2.
            if (isAromatic(a)) {
                return S3;
            }
            return a.getCharge() == 0 ? S1 : S2;
        default:
            return UNKNOWN;
        }
    }

    /**
     * Heavy neighbours are classed aromatic first, so an aromatic heteroatom counts as aromatic,
     * not as hetero; non-single bonds decide between the saturated and unsaturated rules.
     */
    private static int carbonType(MolAtom a) {
        int h = hydrogens(a);
        int heavy = 0, aliphC = 0, hetero = 0, arom = 0, other = 0;
        int multiple = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            MolAtom o = b.getOtherAtom(a);
            int z = o.getAtno();
            if (z == 1) {
                continue;
            }
            heavy++;
            if (b.getType() != 1) {
                multiple++;
            }
            if (isAromatic(o)) {
                arom++;
            } else if (z == 6) {
                aliphC++;
            } else if (isHetero(o)) {
                hetero++;
            } else {
                other++;
            }
        }
        // A carbon with only single bonds but a total other than four, such as a charged carbon,
        // finds no double or triple bond below and ends as CS.
        if (multiple == 0 && heavy + h == 4) {
            int aliph = heavy - arom;
            // C1 takes methane, a methyl on one aliphatic carbon and a CH2 between two aliphatic
            // carbons; C2 takes carbons with three or four aliphatic carbon neighbours.
            if (h == 4 || (aliphC == heavy && heavy == 1 && h == 3)
                    || (aliphC == heavy && heavy == 2 && h == 2)) {
                return C1;
            }
            if (aliphC == heavy && heavy >= 3) {
                return C2;
            }
            if (hetero > 0 && arom == 0 && other == 0 && (h == 3 || h == 2)) {
                return C3;
            }
            // With arom == 0 the aliphatic test always holds, so C4 takes the remaining heteroatom
            // cases, which have h of 0 or 1.
            if (hetero > 0 && arom == 0 && other == 0 && aliph == heavy) {
                return C4;
            }
            // Any aromatic neighbour outranks heteroatoms, since C3 and C4 need arom == 0; e.g.
            // the methyl of toluene (h 3, aromatic carbon neighbour) is C8.
            if (arom > 0) {
                if (h == 3) {
                    return aromaticNeighborIsCarbon(a) ? C8 : C9;
                }
                return h == 2 ? C10 : (h == 1 ? C11 : C12);
            }
            if (other > 0) {
                return C27;
            }
            return CS;
        }
        // sp2 and sp carbons
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            MolAtom o = b.getOtherAtom(a);
            // A double bond to a non-aromatic non-carbon atom (C=O, C=N, C=S) is tested first, so
            // such a carbon is C5 even if it also has a C=C bond.
            if (b.getType() == 2 && o.getAtno() != 6 && o.getAtno() != 1 && !isAromatic(o)) {
                return C5;
            }
        }
        boolean doubleC = false;
        boolean tripleBond = false;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            if (b.getType() == 2 && b.getOtherAtom(a).getAtno() == 6) {
                doubleC = true;
            }
            if (b.getType() == 3) {
                tripleBond = true;
            }
        }
        // C=C gives C6, or C26 when the carbon also has an aromatic neighbour; a triple bond alone
        // gives C7; other cases, such as a double bond to an aromatic heteroatom, give CS.
        if (doubleC) {
            return arom == 0 ? C6 : C26;
        }
        if (tripleBond) {
            return C7;
        }
        return CS;
    }

    /**
     * Decided by the first aromatic neighbour in bond order only.
     */
    private static boolean aromaticNeighborIsCarbon(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom o = a.getBond(j).getOtherAtom(a);
            if (isAromatic(o)) {
                return o.getAtno() == 6;
            }
        }
        return false;
    }

    private static int aromaticCarbonType(MolAtom a) {
        int inRing = 0;
        MolAtom sub = null;
        MolBond subBond = null;
        // inRing counts aromatic bonds to heavy atoms; sub keeps the last heavy neighbour reached
        // by a non-aromatic bond, so with several such neighbours only that last one is
        // classified.
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            MolAtom o = b.getOtherAtom(a);
            if (o.getAtno() == 1) {
                continue;
            }
            if (b.getType() == MolBond.AROMATIC) {
                inRing++;
            } else {
                sub = o;
                subBond = b;
            }
        }
        if (sub != null) {
            int z = sub.getAtno();
            // C13 needs a ring carbon without hydrogen singly bonded to an element that is neither
            // carbon nor a listed heteroatom; halogens are listed, so they skip C13 and reach C14
            // to C17, e.g. the ipso carbon of chlorobenzene is C15.
            if (hydrogens(a) == 0 && subBond.getType() == 1 && !isAromatic(sub)
                    && z != 6 && !isHetero(sub)) {
                return C13;
            }
            if (z == 9) {
                return C14;
            }
            if (z == 17) {
                return C15;
            }
            if (z == 35) {
                return C16;
            }
            if (z == 53) {
                return C17;
            }
        }
        if (hydrogens(a) > 0) {
            return C18;
        }
        // Three aromatic bonds mark a ring fusion carbon, as in naphthalene, and win over any
        // substituent rule below.
        if (inRing >= 3) {
            return C19;
        }
        if (sub != null && inRing == 2) {
            int z = sub.getAtno();
            // An exocyclic double bond to C, N or O is C25 and to other elements CS; a single bond
            // to an aromatic atom is C20; otherwise the substituent element picks C21 to C24.
            if (subBond.getType() == 2) {
                return (z == 6 || z == 7 || z == 8) ? C25 : CS;
            }
            if (isAromatic(sub)) {
                return C20;
            }
            switch (z) {
            case 6: return C21;
            case 7: return C22;
            case 8: return C23;
            case 16: return C24;
            default: return CS;
            }
        }
        return CS;
    }

    private static int nitrogenType(MolAtom a) {
        if (isAromatic(a)) {
            return a.getCharge() == 0 ? N11 : NS;
        }
        int h = hydrogens(a);
        int heavy = 0, arom = 0;
        int dbl = 0, triple = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            MolAtom o = b.getOtherAtom(a);
            if (o.getAtno() == 1) {
                continue;
            }
            heavy++;
            if (isAromatic(o)) {
                arom++;
            }
            if (b.getType() == 2) {
                dbl++;
            } else if (b.getType() == 3) {
                triple++;
            }
        }
        // Charged nitrogen: anions, cations with a triple bond and cations with two double bonds
        // are N14, other charged nitrogens NS.
        if (a.getCharge() != 0) {
            return (a.getCharge() < 0 || triple > 0 || dbl == 2) ? N14 : NS;
        }
        if (triple == 1 && heavy == 1) {
            return N9;
        }
        // One double bond gives N5 with one hydrogen, N6 with no hydrogen and two heavy
        // neighbours; a neutral nitrogen with two double bonds gives NS.
        if (dbl == 1) {
            return h == 1 ? N5 : (heavy == 2 ? N6 : NS);
        }
        if (dbl > 0) {
            return NS;
        }
        // Primary, secondary and tertiary single-bonded nitrogens by hydrogen count; the N3, N4
        // and N8 variants apply when any heavy neighbour is aromatic, e.g. aniline is N3; ammonia
        // and other counts give NS.
        if (h == 2 && heavy == 1) {
            return arom == 0 ? N1 : N3;
        }
        if (h == 1 && heavy == 2) {
            return arom == 0 ? N2 : N4;
        }
        if (h == 0 && heavy == 3) {
            return arom == 0 ? N7 : N8;
        }
        return NS;
    }

    private static int oxygenType(MolAtom a) {
        if (isAromatic(a)) {
            return O1;
        }
        int h = hydrogens(a);
        int heavy = 0, arom = 0;
        MolAtom dblPartner = null;
        MolAtom single = null;
        // dblPartner and single keep the last partner of each bond kind.
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            MolAtom o = b.getOtherAtom(a);
            if (o.getAtno() == 1) {
                continue;
            }
            heavy++;
            if (isAromatic(o)) {
                arom++;
            }
            if (b.getType() == 2) {
                dblPartner = o;
            } else {
                single = o;
            }
        }
        // Neutral oxygen with a hydrogen and at most two neighbours in total: alcohol, phenol and
        // acid hydroxyls and water are all O2.
        if (a.getCharge() == 0 && h >= 1 && heavy + h <= 2) {
            return O2;
        }
        if (a.getCharge() == 0 && h == 0 && heavy == 2 && dblPartner == null) {
            return arom == 0 ? O3 : O4;
        }
        // Double-bonded oxygen on N or O is O5, on aromatic carbon O8, on aliphatic carbon split
        // by carbonylType, on other elements such as S or P OS.
        if (dblPartner != null) {
            int z = dblPartner.getAtno();
            if (z == 7 || z == 8) {
                return O5;
            }
            if (z == 6) {
                if (isAromatic(dblPartner)) {
                    return O8;
                }
                return carbonylType(dblPartner, a);
            }
            return OS;
        }
        // A singly bonded oxygen anion on nitrogen is O5 too; other charged oxygens, such as
        // alkoxide or carboxylate anions, end as OS.
        if (a.getCharge() == -1 && single != null && single.getAtno() == 7) {
            return O5;
        }
        return OS;
    }

    /**
     * Carbonyl oxygen on an aliphatic carbon: by the other neighbours of the
     * carbon (aliphatic, aromatic or two heteroatoms).
     */
    private static int carbonylType(MolAtom c, MolAtom oxygen) {
        // Here any non-aromatic element other than carbon counts as hetero, not only those of
        // isHetero; the carbonyl oxygen itself is skipped by reference.
        int hetero = 0, arom = 0, count = 0;
        for (int j = 0; j < c.getBondCount(); j++) {
            MolAtom o = c.getBond(j).getOtherAtom(c);
            if (o == oxygen || o.getAtno() == 1) {
                continue;
            }
            count++;
            if (isAromatic(o)) {
                arom++;
            } else if (o.getAtno() != 6) {
                hetero++;
            }
        }
        // Two remaining neighbours that are both hetero (carbonate, urea, carbamate) give O11;
        // otherwise any aromatic neighbour gives O10, else O9, as for aldehydes and aliphatic
        // ketones or esters.
        if (hetero == 2 && count == 2) {
            return O11;
        }
        return arom > 0 ? O10 : O9;
    }
}
