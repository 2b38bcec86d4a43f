package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Finds the largest connected common substructure of two molecules (a
 * query and a target), used by AutoMapper to pair reactant atoms with
 * product atoms. The search grows atom pairs from each seed pair along bonds
 * and keeps the largest match; it stops after a fixed number of steps, so on
 * large molecules the result is the largest match found by then.
 */
public class CommonStructureSearch {
    /** Search steps allowed for one search. */
    private static final int MAX_STEPS = 200000;

    private Molecule query;
    private Molecule target;
    private BitSet excludedQuery = new BitSet();
    private BitSet excludedTarget = new BitSet();

    private boolean bondTypeMatching;
    private boolean atomTypeMatching;
    private boolean chargeMatching;
    private boolean ringBondMatching;
    private boolean isotopeMatching;

    private int[][] queryBonds;
    private int[][] targetBonds;
    private boolean[] queryRingBonds;
    private boolean[] targetRingBonds;

    /** Current match: query atom -> target atom, or -1. */
    private int[] match;
    private boolean[] targetUsed;
    /** Query atoms left out of the current branch. */
    private boolean[] skipped;
    private int[] best;
    private int bestSize;
    private int steps;

    /** Bonds must have the same type (order or aromatic). */
    public void setBondTypeMatching(boolean b) {
        bondTypeMatching = b;
    }

    /** Atoms must have the same atomic number. */
    public void setAtomTypeMatching(boolean b) {
        atomTypeMatching = b;
    }

    /** Atoms must have the same charge. */
    public void setChargeMatching(boolean b) {
        chargeMatching = b;
    }

    /** Ring bonds match only ring bonds and chain bonds only chain bonds. */
    public void setRingBondMatching(boolean b) {
        ringBondMatching = b;
    }

    /** Atoms must have the same mass number. */
    public void setIsotopeMatching(boolean b) {
        isotopeMatching = b;
    }

    /**
     * Sets the molecules to compare; the excluded atoms are cleared.
     */
    public void setMolecules(Molecule q, Molecule t) {
        query = q;
        target = t;
        excludedQuery.clear();
        excludedTarget.clear();
    }

    /** Leaves query atom n out of the common structure (e.g. it is mapped already). */
    public void excludeQueryAtom(int n) {
        excludedQuery.set(n);
    }

    /** Leaves target atom n out of the common structure. */
    public void excludeTargetAtom(int n) {
        excludedTarget.set(n);
    }

    /**
     * Searches the largest common structure.
     * @return true if a common structure with at least one bond was found
     */
    public boolean search() {
        int nq = query.getAtomCount();
        int nt = target.getAtomCount();
        queryBonds = bondTable(query);
        targetBonds = bondTable(target);
        queryRingBonds = ringBonds(query);
        targetRingBonds = ringBonds(target);
        match = new int[nq];
        skipped = new boolean[nq];
        targetUsed = new boolean[nt];
        best = null;
        bestSize = 1;
        steps = 0;
        Arrays.fill(match, -1);
        for (int q = 0; q < nq && steps < MAX_STEPS; ++q) {
            for (int t = 0; t < nt && steps < MAX_STEPS; ++t) {
                if (atomsMatch(q, t)) {
                    match[q] = t;
                    targetUsed[t] = true;
                    extend(q, 1);
                    match[q] = -1;
                    targetUsed[t] = false;
                }
            }
        }
        return best != null;
    }

    /**
     * Returns the result of the last search: for each query atom the index of
     * its target atom, or -1.
     */
    public int[] getMapping() {
        return best;
    }

    /**
     * Extends the current match by one query atom bonded to it, trying each
     * fitting target atom and also leaving the atom out. Only query atoms with
     * an index above the seed are added, so each match is grown from its
     * lowest atom once.
     */
    private void extend(int seed, int size) {
        if (++steps > MAX_STEPS) {
            return;
        }
        if (size > bestSize) {
            bestSize = size;
            best = match.clone();
        }
        int q = nextFrontierAtom(seed);
        if (q < 0) {
            return;
        }
        int free = 0;
        for (int i = seed + 1; i < match.length; ++i) {
            if (match[i] < 0 && !skipped[i] && !excludedQuery.get(i)) {
                ++free;
            }
        }
        if (size + free <= bestSize) {
            return;
        }
        for (int t = 0; t < targetUsed.length; ++t) {
            if (!targetUsed[t] && atomsMatch(q, t) && bondsMatch(q, t)) {
                match[q] = t;
                targetUsed[t] = true;
                extend(seed, size + 1);
                match[q] = -1;
                targetUsed[t] = false;
            }
        }
        skipped[q] = true;
        extend(seed, size);
        skipped[q] = false;
    }

    /** The first unmatched query atom above the seed bonded to a matched one, or -1. */
    private int nextFrontierAtom(int seed) {
        for (int i = seed + 1; i < match.length; ++i) {
            if (match[i] >= 0 || skipped[i] || excludedQuery.get(i)) {
                continue;
            }
            for (int j = 0; j < match.length; ++j) {
                if (match[j] >= 0 && queryBonds[i][j] >= 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean atomsMatch(int q, int t) {
        if (excludedQuery.get(q) || excludedTarget.get(t)) {
            return false;
        }
        MolAtom a = query.getAtom(q);
        MolAtom b = target.getAtom(t);
        return (!atomTypeMatching || a.getAtno() == b.getAtno())
            && (!chargeMatching || a.getCharge() == b.getCharge())
            && (!isotopeMatching || a.getMassno() == b.getMassno());
    }

    /**
     * Whether every bond of query atom q to a matched atom has a fitting bond
     * of target atom t to that atom's image.
     */
    private boolean bondsMatch(int q, int t) {
        for (int j = 0; j < match.length; ++j) {
            int qb = queryBonds[q][j];
            if (match[j] < 0 || qb < 0) {
                continue;
            }
            int tb = targetBonds[t][match[j]];
            if (tb < 0) {
                return false;
            }
            MolBond b1 = query.getBond(qb);
            MolBond b2 = target.getBond(tb);
            if (bondTypeMatching && b1.getType() != b2.getType()) {
                return false;
            }
            if (ringBondMatching && queryRingBonds[qb] != targetRingBonds[tb]) {
                return false;
            }
        }
        return true;
    }

    /** Bond index between each pair of atoms, or -1. */
    private static int[][] bondTable(Molecule m) {
        int n = m.getAtomCount();
        int[][] table = new int[n][n];
        for (int i = 0; i < n; ++i) {
            Arrays.fill(table[i], -1);
        }
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            int a1 = m.indexOf(b.getAtom1());
            int a2 = m.indexOf(b.getAtom2());
            table[a1][a2] = i;
            table[a2][a1] = i;
        }
        return table;
    }

    /** Whether each bond lies in a ring: its atoms stay connected without it. */
    private static boolean[] ringBonds(Molecule m) {
        int n = m.getAtomCount();
        boolean[] ring = new boolean[m.getBondCount()];
        for (int i = 0; i < ring.length; ++i) {
            MolBond b = m.getBond(i);
            int start = m.indexOf(b.getAtom1());
            int goal = m.indexOf(b.getAtom2());
            boolean[] seen = new boolean[n];
            int[] stack = new int[n];
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0 && !ring[i]) {
                MolAtom a = m.getAtom(stack[--top]);
                for (int j = 0; j < a.getBondCount(); ++j) {
                    MolBond e = a.getBond(j);
                    int o = m.indexOf(e.getOtherAtom(a));
                    if (e == b || seen[o]) {
                        continue;
                    }
                    if (o == goal) {
                        ring[i] = true;
                        break;
                    }
                    seen[o] = true;
                    stack[top++] = o;
                }
            }
        }
        return ring;
    }
}
