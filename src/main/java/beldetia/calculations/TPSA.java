/*
 * Sums fixed surface contributions over the nitrogen and oxygen atoms of the molecule given to
 * setMolecule, and calculate must run before getSurfaceArea returns anything. For each such atom,
 * contribution counts the hydrogens and the bonds to heavy neighbours by type, then nitrogen or
 * oxygen looks up the atom type by charge and those counts. Either lookup returns -1 when no entry
 * matches, and a linear estimate clamped at zero is used instead. A valence error on any atom
 * stops the scan and sets the inconsistent flag.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Topological polar surface area: the sum of the surface contributions of
 * the nitrogen and oxygen atoms, typed by charge, attached hydrogens and the
 * bonds to their heavy neighbours (Ertl, Rohde and Selzer, J. Med. Chem. 2000,
 * 43, 3714, Table 1). Aromatic bonds are those of the aromatized input.
 */
public class TPSA {

    /**
     * Stays null until setMolecule is called, and calculate dereferences it without a check, so
     * setMolecule must come first.
     */
    private Molecule molecule = null;
    private double surfaceArea = 0.0;
    private boolean inconsistent = false;

    public TPSA() {
    }

    public void setMolecule(Molecule mol) {
        this.molecule = mol;
    }

    public void calculate() {
        // Both are reset so that a repeated calculate starts fresh. After an early return the sum
        // holds only the atoms before the faulty one, so callers read isInconsistent before the
        // area.
        surfaceArea = 0.0;
        inconsistent = false;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            // The first atom with a valence error ends the whole calculation.
            if (atom.hasValenceError()) {
                inconsistent = true;
                return;
            }
            int atno = atom.getAtno();
            if (atno == 7 || atno == 8) {
                surfaceArea += contribution(atom);
            }
        }
    }

    public boolean isInconsistent() {
        return inconsistent;
    }

    /**
     * Polar surface area in square angstroms.
     */
    public double getSurfaceArea() {
        return surfaceArea;
    }

    /**
     * Table contribution of an N or O atom.
     */
    private static double contribution(MolAtom atom) {
        // Starts from the implicit count; each explicit hydrogen neighbour adds one in the loop
        // and is kept out of the heavy bond counts.
        int h = atom.getImplicitHcount();
        int single = 0;
        int dbl = 0;
        int triple = 0;
        int arom = 0;
        for (int j = 0; j < atom.getBondCount(); j++) {
            MolBond b = atom.getBond(j);
            MolAtom other = b.getOtherAtom(atom);
            if (other.getAtno() == 1) {
                h++;
                continue;
            }
            // Types 1 to 3 are counted as single, double and triple, and MolBond.AROMATIC
            // separately. Any other type is counted as single.
            switch (b.getType()) {
            case 1: single++; break;
            case 2: dbl++; break;
            case 3: triple++; break;
            case MolBond.AROMATIC: arom++; break;
            default: single++; break;
            }
        }
        // The number of non-hydrogen neighbours; only the fallback formulas use it.
        int heavy = single + dbl + triple + arom;
        int charge = atom.getCharge();
        double v = -1.0;
        if (atom.getAtno() == 7) {
            v = nitrogen(charge, h, single, dbl, triple, arom, inThreeRing(atom));
            // Example: a neutral nitrogen with four single heavy bonds has no table entry, so 30.5
            // - 8.2 * 4 = -2.3, which is clamped to 0.
            if (v < 0) {
                // types missing from the table
                v = Math.max(0.0, 30.5 - 8.2 * heavy + 1.5 * h);
            }
        } else {
            // No triple count is passed, so a triple bond to oxygen only counts in heavy for the
            // fallback. Example: a neutral ketone oxygen (one double bond) gives 17.07.
            v = oxygen(charge, h, single, dbl, arom, inThreeRing(atom));
            if (v < 0) {
                // Example: a positively charged oxygen with three single heavy bonds gives 28.5 -
                // 8.6 * 3 = 2.7.
                v = Math.max(0.0, 28.5 - 8.6 * heavy + 1.5 * h);
            }
        }
        return v;
    }

    private static double nitrogen(int charge, int h, int single, int dbl,
                                   int triple, int arom, boolean ring3) {
        // Branches by charge, then by aromatic bond count, then by hydrogen count, and the first
        // matching entry wins. Example: a pyridine nitrogen (charge 0, two aromatic bonds, no H)
        // gives 12.89; a primary amine NH2 with one single bond gives 26.02.
        if (charge == 0) {
            if (arom == 0) {
                if (h == 0) {
                    if (single == 3 && dbl == 0 && triple == 0) {
                        // The same three-single-bond nitrogen gives 3.01 when two of its heavy
                        // neighbours are bonded to each other and 3.24 otherwise.
                        return ring3 ? 3.01 : 3.24;
                    }
                    if (single == 1 && dbl == 1 && triple == 0) {
                        return 12.36;
                    }
                    if (triple == 1 && single == 0 && dbl == 0) {
                        return 23.79;
                    }
                    if (single == 1 && dbl == 2) {
                        return 11.68;
                    }
                    if (dbl == 1 && triple == 1) {
                        return 13.60;
                    }
                } else if (h == 1) {
                    if (single == 2 && dbl == 0 && triple == 0) {
                        return ring3 ? 21.94 : 12.03;
                    }
                    if (dbl == 1 && single == 0 && triple == 0) {
                        return 23.85;
                    }
                } else if (h == 2) {
                    if (single == 1 && dbl == 0 && triple == 0) {
                        return 26.02;
                    }
                }
            } else if (arom == 2) {
                if (h == 0 && single == 0 && dbl == 0) {
                    return 12.89;
                }
                if (h == 0 && single == 1) {
                    return 4.93;
                }
                if (h == 0 && dbl == 1) {
                    return 8.39;
                }
                if (h == 1 && single == 0 && dbl == 0) {
                    return 15.79;
                }
            } else if (arom == 3 && h == 0) {
                return 4.41;
            }
        } else if (charge == 1) {
            if (arom == 0) {
                if (h == 0) {
                    // A quaternary nitrogen with four single heavy bonds and no hydrogen
                    // contributes nothing.
                    if (single == 4) {
                        return 0.00;
                    }
                    if (single == 2 && dbl == 1) {
                        return 3.01;
                    }
                    if (single == 1 && triple == 1) {
                        return 4.36;
                    }
                } else if (h == 1) {
                    if (single == 3) {
                        return 4.44;
                    }
                    if (single == 1 && dbl == 1) {
                        return 13.97;
                    }
                } else if (h == 2) {
                    if (single == 2) {
                        return 16.61;
                    }
                    if (dbl == 1 && single == 0) {
                        return 25.59;
                    }
                } else if (h == 3 && single == 1) {
                    return 27.64;
                }
            } else if (arom == 3 && h == 0) {
                return 4.10;
            } else if (arom == 2) {
                if (h == 0 && single == 1) {
                    return 3.88;
                }
                if (h == 1 && single == 0) {
                    return 14.14;
                }
            }
        }
        return -1.0;
    }

    private static double oxygen(int charge, int h, int single, int dbl,
                                 int arom, boolean ring3) {
        // Examples: hydroxyl (one H, one single bond) 20.23; ether (two single bonds) 9.23, or
        // 12.53 when its neighbours are bonded to each other; aromatic oxygen (two aromatic bonds)
        // 13.14.
        if (charge == 0) {
            if (h == 0) {
                if (single == 2 && dbl == 0 && arom == 0) {
                    return ring3 ? 12.53 : 9.23;
                }
                if (dbl == 1 && single == 0 && arom == 0) {
                    return 17.07;
                }
                if (arom == 2 && single == 0 && dbl == 0) {
                    return 13.14;
                }
            } else if (h == 1 && single == 1 && dbl == 0 && arom == 0) {
                return 20.23;
            }
        } else if (charge == -1 && h == 0 && single == 1 && dbl == 0 && arom == 0) {
            return 23.06;
        }
        return -1.0;
    }

    /**
     * Whether two heavy neighbours of the atom are bonded to each other.
     */
    private static boolean inThreeRing(MolAtom atom) {
        // Compares every pair of neighbours and skips hydrogens. A bond between two heavy
        // neighbours closes a three-membered ring through this atom.
        for (int j = 0; j < atom.getBondCount(); j++) {
            MolAtom a = atom.getBond(j).getOtherAtom(atom);
            for (int k = j + 1; k < atom.getBondCount(); k++) {
                MolAtom b = atom.getBond(k).getOtherAtom(atom);
                if (a.getAtno() != 1 && b.getAtno() != 1 && a.isBoundTo(b)) {
                    return true;
                }
            }
        }
        return false;
    }
}
