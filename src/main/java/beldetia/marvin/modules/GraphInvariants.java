/*
 * Computes canonical atom ranks for a molecule graph by repeated partition refinement.
 * getInitialInvariants packs per-atom properties into longs, which may be extended with chirality
 * bits. makeRanks turns these into ranks, then splits equal ranks by the product of primes indexed
 * by neighbor ranks until nothing changes. modfunc is the entry point and takes {graph, ranks[,
 * option]}; refineRanks adds stereo tie-breaking on top of makeRanks using the per-instance
 * stereoStates and chiralityCache arrays, which are reset so each call starts fresh. The growing
 * prime table is shared between threads under the class lock.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

public class GraphInvariants extends MarvinModule implements StereoConstants {
    /**
     * Holds, per atomic number i, the lowest mass number j ≥ i for which MolAtom.isotopeType(i, j)
     * is nonzero, filled in the static block; entry 0 is 0 and also serves atomic numbers beyond
     * the table.
     */
    private static final int[] isotopeBase;
    /**
     * Shared prime table starting as {2}; ensurePrimes replaces it with longer copies under the
     * class lock, so it only grows.
     */
    private static long[] primes;
    /**
     * Per-atom stereo state used by refineRanks; created on the first hasUnresolvedTies call and
     * cleared when refineRanks returns.
     */
    private int[] stereoStates = null;
    /**
     * stereoStates holds these codes as literals. Candidates 1 (parity) and 2 (bond) become 11 and
     * 12 once every neighbor of the atom has a distinct rank, so state % 10 gives the kind and a
     * state above 10 means the atom's stereo can add to its invariant.
     */
    private static final int UNMARKED = 0;
    private static final int MARKED_PARITY = 11;
    private static final int MARKED_BOND = 12;
    private static final int PARITY_CANDIDATE = 1;
    private static final int BOND_CANDIDATE = 2;
    /**
     * Set from bit 1 of an Integer option and passed on as the ignoreHydrogens flag of makeInitial
     * and makeRanks.
     */
    private boolean useExtendedInvariants = false;
    /**
     * Caches chirality results by atom index, with 0 meaning not yet computed; allocated lazily
     * and dropped at each modfunc call.
     */
    private int[] chiralityCache = null;

    /**
     * args[0] is the graph and args[1] the ranks array, which is filled in place; the result is
     * the number of distinct ranks as an Integer. A String "s", or an Integer with bit 2 set, goes
     * through refineRanks instead. Otherwise bit 4 or a Boolean true asks makeInitial for
     * chirality bits.
     */
    public Object modfunc(Object arg) {
        if (arg instanceof Object[]) {
            Object[] args = (Object[])arg;
            MoleculeGraph graph = (MoleculeGraph)args[0];
            int[] ranks = (int[])args[1];
            long[] invariants = null;
            // Reset on every call so flags and cached chirality from an earlier graph do not carry
            // over.
            this.useExtendedInvariants = false;
            this.chiralityCache = null;
            if (args.length == 2) {
                invariants = makeInitial(graph, this.useExtendedInvariants);
            } else {
                boolean flag = false;
                if (args[2] instanceof String && args[2].equals("s")) {
                    return this.refineRanks(ranks, graph);
                }
                if (args[2] instanceof Integer) {
                    int intValue = ((Integer)args[2]).intValue();
                    // Bit 1 is read before bit 2, so it also applies to the refineRanks path.
                    if ((intValue & 1) != 0) {
                        this.useExtendedInvariants = true;
                    }
                    if ((intValue & 2) != 0) {
                        return this.refineRanks(ranks, graph);
                    }
                    if ((intValue & 4) != 0) {
                        flag = true;
                    }
                } else if (args[2] instanceof Boolean) {
                    flag = ((Boolean)args[2]).booleanValue();
                }
                // With a third argument, flag chooses chirality bits while useExtendedInvariants
                // still decides whether hydrogens are ignored.
                invariants = makeInitial(graph, flag, this.useExtendedInvariants);
            }
            int makeRanks = makeRanks(graph.getCtab(), invariants, ranks, this.useExtendedInvariants);
            return new Integer(makeRanks);
        }
        // A non-array argument equal to "clone" yields a fresh instance with its own state;
        // anything else gives null.
        if (arg.equals("clone")) {
            return new GraphInvariants();
        }
        return null;
    }

    /**
     * Ranks once, then keeps going while the rank count changes and two stereo-marked atoms still
     * share a rank. Each round rebuilds every ranked atom's invariant from its rank and stereo
     * term and ranks again. For example, two atoms tied at rank 3 with chiral terms 1 and 2 get
     * 301 and 302 and split apart.
     */
    private Integer refineRanks(int[] ranks, final MoleculeGraph graph) {
        final long[] makeInitial = makeInitial(graph, this.useExtendedInvariants);
        int makeRanks = makeRanks(graph.getCtab(), makeInitial, ranks, this.useExtendedInvariants);
        // repeat while the rank count changes and stereo atoms still share a rank
        for (int previous = 0; previous != makeRanks && this.hasUnresolvedTies(graph, ranks);
                previous = makeRanks, makeRanks = makeRanks(graph.getCtab(), makeInitial, ranks, this.useExtendedInvariants)) {
            // Promotes candidates whose neighbors have become distinguishable, before their stereo
            // terms are read below.
            this.updateStates(graph, ranks);
            for (int i = 0; i < graph.getAtomCount(); ++i) {
                if (ranks[i] != -1) {
                    // Multiplying by 100 keeps the old rank order dominant because the stereo term
                    // is at most 4. Unranked atoms keep the -1 left by makeRanks and stay
                    // excluded.
                    makeInitial[i] = 100 * ranks[i] + this.getChiralInvariant(graph, i);
                }
            }
        }
        // Clearing the states makes the next call rebuild them from its own ranks.
        this.stereoStates = null;
        return new Integer(makeRanks);
    }

    /**
     * Upgrades state 1 to 11 and state 2 to 12 for atoms whose neighbors now all have distinct
     * ranks; every other state is left alone.
     */
    private void updateStates(final MoleculeGraph moleculeGraph, final int[] ranks) {
        for (int i = 0; i < this.stereoStates.length; ++i) {
            if (this.stereoStates[i] == 2) {
                if (this.hasUniqueNeighbors(moleculeGraph, i, ranks)) {
                    this.stereoStates[i] = 12;
                }
            }
            else if (this.stereoStates[i] == 1 && this.hasUniqueNeighbors(moleculeGraph, i, ranks)) {
                this.stereoStates[i] = 11;
            }
        }
    }

    /**
     * Returns the stereo term added to an atom's invariant, from 0 to 4. Unmarked and candidate
     * atoms give 0. A parity-marked atom gives 1 or 2 when its chirality is 256 or 128. A
     * bond-marked atom gives 3 or 4 when its type-2 bond has stereo value 32 or 64. Any other
     * value gives 0.
     */
    private int getChiralInvariant(final MoleculeGraph moleculeGraph, final int atom) {
        if (this.stereoStates[atom] < 10) {
            return 0;
        }
        if (this.stereoStates[atom] == 11) {
            final int cachedChirality = this.getCachedChirality(moleculeGraph, atom);
            if (cachedChirality == 256) {
                return 1;
            }
            if (cachedChirality == 128) {
                return 2;
            }
        }
        else if (this.stereoStates[atom] == 12) {
            // Scans the neighbors for type-2 bonds. The first one found in a ring demotes the atom
            // to state 0 for all later rounds; one with stereo value 32 or 64 decides the term.
            final int[] neighbors = moleculeGraph.getCtab()[atom];
            for (int i = 0; i < neighbors.length; ++i) {
                final int neighbor = neighbors[i];
                final int bondIndex = moleculeGraph.getBtab()[atom][neighbor];
                final MolBond bond = moleculeGraph.getBond(bondIndex);
                if (bond.getType() == 2) {
                    if (moleculeGraph.isRingBond(bondIndex)) {
                        this.stereoStates[atom] = 0;
                        return 0;
                    }
                    final int stereo2 = moleculeGraph.getStereo2(bond);
                    if (stereo2 == 32) {
                        return 3;
                    }
                    if (stereo2 == 64) {
                        return 4;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Only results other than 48 are stored, so 48 is recomputed on every request. The cache array
     * itself is also handed to getLocalChirality.
     */
    private int getCachedChirality(final MoleculeGraph moleculeGraph, final int atom) {
        if (this.chiralityCache == null) {
            this.chiralityCache = new int[moleculeGraph.getAtomCount()];
        }
        if (this.chiralityCache[atom] != 0) {
            return this.chiralityCache[atom];
        }
        final int localChirality = moleculeGraph.getLocalChirality(atom, this.chiralityCache);
        if (localChirality != 48) {
            this.chiralityCache[atom] = localChirality;
        }
        return localChirality;
    }

    /**
     * Builds stereoStates from the current ranks on first use, then looks for two atoms with
     * nonzero state and equal rank. A bond-kind atom (state 2 or 12) whose type-2 bond lies in a
     * ring is demoted to 0 instead of counting as a tie; for the first atom of a pair this also
     * ends its inner scan. Returns false once no counting tie remains.
     */
    private boolean hasUnresolvedTies(final MoleculeGraph moleculeGraph, final int[] ranks) {
        final int atomCount = moleculeGraph.getAtomCount();
        if (this.stereoStates == null) {
            this.stereoStates = this.initStates(atomCount, moleculeGraph, ranks);
        }
        for (int i = 0; i < atomCount; ++i) {
            if (this.stereoStates[i] > 0) {
                for (int j = i + 1; j < atomCount; ++j) {
                    if (this.stereoStates[j] > 0) {
                        if (ranks[i] == ranks[j]) {
                            if (this.stereoStates[i] % 10 == 2 && this.hasRingDoubleBond(moleculeGraph, i)) {
                                this.stereoStates[i] = 0;
                                break;
                            }
                            if (this.stereoStates[j] % 10 == 2 && this.hasRingDoubleBond(moleculeGraph, j)) {
                                this.stereoStates[j] = 0;
                            }
                            else {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks only the first type-2 bond around the atom; returns false when the atom has none.
     */
    private boolean hasRingDoubleBond(final MoleculeGraph moleculeGraph, final int atom) {
        final int[][] btab = moleculeGraph.getBtab();
        final int[] neighbors = moleculeGraph.getCtab()[atom];
        for (int i = 0; i < neighbors.length; ++i) {
            final int bondIndex = btab[neighbors[i]][atom];
            if (moleculeGraph.getBond(bondIndex).getType() == 2) {
                return moleculeGraph.isRingBond(bondIndex);
            }
        }
        return false;
    }

    /**
     * Parity candidates are ranked atoms whose local parity is 32 or 16; they start at 11 if their
     * neighbors are already distinguished, else at 1. Bond candidates are both ends of each type-2
     * bond whose calcStereo2 is neither 96 nor 0 and whose stereo value between the CT atoms is 64
     * or 32. Both ends get 12 only if both have distinct-ranked neighbors, else 2, overwriting any
     * parity state on those atoms.
     */
    private int[] initStates(final int atomCount, final MoleculeGraph moleculeGraph, final int[] ranks) {
        final int[] states = new int[atomCount];
        for (int i = 0; i < atomCount; ++i) {
            if (ranks[i] != -1) {
                final int localParity = moleculeGraph.getLocalParity(i);
                if (localParity == 32 || localParity == 16) {
                    if (this.hasUniqueNeighbors(moleculeGraph, i, ranks)) {
                        states[i] = 11;
                    }
                    else {
                        states[i] = 1;
                    }
                }
            }
        }
        for (int bondCount = moleculeGraph.getBondCount(), j = 0; j < bondCount; ++j) {
            final MolBond bond = moleculeGraph.getBond(j);
            if (bond.getType() == 2) {
                final int calcStereo2 = bond.calcStereo2();
                if (calcStereo2 != 96) {
                    if (calcStereo2 != 0) {
                        final int stereo2 = moleculeGraph.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4());
                        if (stereo2 == 64 || stereo2 == 32) {
                            if (this.hasUniqueNeighbors(moleculeGraph, moleculeGraph.indexOf(bond.getAtom1()), ranks) && this.hasUniqueNeighbors(moleculeGraph, moleculeGraph.indexOf(bond.getAtom2()), ranks)) {
                                states[moleculeGraph.indexOf(bond.getAtom1())] = 12;
                                states[moleculeGraph.indexOf(bond.getAtom2())] = 12;
                            }
                            else {
                                states[moleculeGraph.indexOf(bond.getAtom1())] = 2;
                                states[moleculeGraph.indexOf(bond.getAtom2())] = 2;
                            }
                        }
                    }
                }
            }
        }
        return states;
    }

    /**
     * Returns true when no two neighbors share a rank, so atoms with fewer than two neighbors
     * always pass; two unranked neighbors (-1) count as equal.
     */
    private boolean hasUniqueNeighbors(final MoleculeGraph moleculeGraph, final int atom, final int[] ranks) {
        final int[] neighbors = moleculeGraph.getCtab()[atom];
        for (int i = 0; i < neighbors.length; ++i) {
            final int first = neighbors[i];
            for (int j = i + 1; j < neighbors.length; ++j) {
                final int second = neighbors[j];
                if (ranks[first] == ranks[second]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Works on the graph union. Chirality bits are added only when asked for, when the union's
     * getGrinvCC() is nonzero, when it is not a SelectionMolecule, and when it reports
     * isMultiChiral after adjustMultiChiralFlag has run.
     */
    public static long[] makeInitial(MoleculeGraph graphUnion, final boolean withChirality, final boolean ignoreHydrogens) {
        graphUnion = graphUnion.getGraphUnion();
        long[] addChiralityToGraphInvariants = getInitialInvariants(graphUnion, ignoreHydrogens);
        if (withChirality && graphUnion.getGrinvCC() != 0L && !(graphUnion instanceof SelectionMolecule)) {
            graphUnion.adjustMultiChiralFlag();
            if (graphUnion.isMultiChiral()) {
                addChiralityToGraphInvariants = addChiralityToGraphInvariants(addChiralityToGraphInvariants, graphUnion, ignoreHydrogens);
            }
        }
        return addChiralityToGraphInvariants;
    }

    public static long[] makeInitial(final MoleculeGraph moleculeGraph, final boolean ignoreHydrogens) {
        return makeInitial(moleculeGraph, false, ignoreHydrogens);
    }

    /*
     * Packs atom properties into one long per atom: fragment size, connection count,
     * bond order sum, atomic number, charge, hydrogen count, isotope offset and atom map.
     */
    public static long[] getInitialInvariants(MoleculeGraph graphUnion, final boolean ignoreHydrogens) {
        // Bit layout from the low end: bits 0-5 isotope offset, 6-9 hydrogen count capped at 15,
        // 10-13 charge, 14-21 atomic number, 22-25 bond order sum, 26-28 connections capped at 7,
        // the fragment's atom count from bit 29 and the atom map from bit 45. partitionRanks
        // compares the whole long, so higher fields dominate the order.
        graphUnion = graphUnion.getGraphUnion();
        final CGraph[] frags = graphUnion.findFrags(SelectionMolecule.class);
        SelectionMolecule frag = null;
        final long[] invariants = new long[graphUnion.getAtomCount()];
        // Each fragment is scanned with its own indices; each result is written back at the atom's
        // index in the union.
        for (int i = 0; i < frags.length; ++i) {
            frag = (SelectionMolecule)frags[i];
            final int[][] ctab = frag.getCtab();
            final int[][] btab = frag.getBtab();
            final int length = ctab.length;
            final long[] fragInvariants = new long[length];
            for (int j = 0; j < length; ++j) {
                final int[] neighbors = ctab[j];
                final int[] bonds = btab[j];
                final MolAtom atom = frag.getAtom(j);
                // With ignoreHydrogens set, plain hydrogens (atomic number 1, no mass number) get
                // -1, which partitionRanks never ranks.
                if (!ignoreHydrogens || !isPlainHydrogen(atom)) {
                    fragInvariants[j] |= (long)length << 29;
                    int connections = (neighbors.length < 7) ? neighbors.length : 7;
                    int bondSum = 0;
                    for (int k = 0; k < neighbors.length; ++k) {
                        final MolAtom neighborAtom = frag.getAtom(neighbors[k]);
                        if (neighborAtom.getAtno() != 1) {
                            final int type = frag.getBond(bonds[neighbors[k]]).getType();
                            // Bond weights are doubled so type 4 can count 3: an atom with one
                            // type-2 and two type-1 bonds to non-hydrogen atoms sums 4+2+2 = 8.
                            // Bonds to any neighbor of atomic number 1 add nothing.
                            bondSum += ((type == 4) ? 3 : ((type <= 3) ? (2 * type) : 0));
                        }
                        else if (ignoreHydrogens && isPlainHydrogen(neighborAtom)) {
                            // Ignored hydrogen neighbors also drop out of the connection count,
                            // after the cap of 7 has been applied.
                            --connections;
                        }
                    }
                    // Only the low 4 bits of the sum are kept, so a sum of 16 stores as 0.
                    fragInvariants[j] |= (long)((bondSum & 0xF) << 22);
                    fragInvariants[j] |= (long)(connections << 26);
                    int atno = atom.getAtno();
                    // Atomic number 115 is replaced by 127 plus getRgroup() before masking to 8
                    // bits.
                    if (atno == 115) {
                        atno = 127 + atom.getRgroup();
                    }
                    fragInvariants[j] |= (long)((atno & 0xFF) << 14);
                    int charge = atom.getCharge();
                    if (charge < -7) {
                        charge = -7;
                    }
                    else if (charge > 7) {
                        charge = 7;
                    }
                    // Charge is clamped to -7..7; a non-negative charge is stored as is and a
                    // negative one as 8 - charge, so +2 stores 2 and -2 stores 10.
                    fragInvariants[j] |= (long)((((charge < 0) ? (8 - charge) : charge) & 0xF) << 10);
                    final int hydrogens = atom.getImplicitHcount() + atom.getExplicitHcount();
                    fragInvariants[j] |= (long)(((hydrogens < 15) ? hydrogens : 15) << 6);
                    final int massno = atom.getMassno();
                    if (massno != 0) {
                        final int atomNumber = atom.getAtno();
                        // Offset from the table entry for the atomic number, or from entry 0
                        // (value 0) beyond the table; masked to 6 bits, so an offset of -1 stores
                        // 63.
                        final int massOffset = massno - GraphInvariants.isotopeBase[(atomNumber < GraphInvariants.isotopeBase.length) ? atomNumber : 0];
                        fragInvariants[j] |= (long)(massOffset & 0x3F);
                    }
                    final int atomMap = atom.getAtomMap();
                    if (atomMap > 0) {
                        fragInvariants[j] |= (long)atomMap << 45;
                    }
                    invariants[graphUnion.indexOf(atom)] = fragInvariants[j];
                }
                else {
                    fragInvariants[j] = -1L;
                    invariants[graphUnion.indexOf(atom)] = fragInvariants[j];
                }
            }
        }
        return invariants;
    }

    private static boolean isPlainHydrogen(final MolAtom molAtom) {
        return molAtom.getAtno() == 1 && molAtom.getMassno() == 0;
    }

    /**
     * partitionRanks first turns invariants into ranks. Each round then computes, per ranked atom,
     * the product of primes indexed by its neighbors' ranks and splits every rank class by that
     * product. The loop stops when a round changes no rank and returns the class count. Example:
     * in a three-atom chain with ends at rank 0 and the center at rank 1, the ends get 3 and the
     * center 2·2 = 4; no class splits, so 2 is returned. invariants is overwritten.
     */
    public static int makeRanks(final int[][] ctab, final long[] invariants, final int[] ranks, final boolean ignoreHydrogens) {
        final int length = ctab.length;
        final long[] ensurePrimes = ensurePrimes(length);
        int partitionRanks = partitionRanks(invariants, ranks, ignoreHydrogens, length);
        int changed = 1;
        final int[] newRanks = new int[length];
        while (changed != 0) {
            changed = 0;
            // product of the primes assigned to the neighbors' ranks
            for (int i = 0; i < length; ++i) {
                if (ranks[i] != -1) {
                    final int[] neighbors = ctab[i];
                    long product = 1L;
                    for (int neighborCount = neighbors.length, j = 0; j < neighborCount; ++j) {
                        final int neighbor = neighbors[j];
                        if (ranks[neighbor] != -1) {
                            // Primes are indexed by rank, and the product ignores neighbor order,
                            // so equal multisets of neighbor ranks give equal products.
                            product *= ensurePrimes[ranks[neighbor]];
                        }
                    }
                    invariants[i] = product;
                }
            }
            int nextRank = 0;
            for (int k = 0; k < length; ++k) {
                newRanks[k] = -1;
            }
            int rank = 0;
            // Classes are visited in old rank order and each is split by ascending product, so new
            // ranks never reorder existing classes.
            while (rank < partitionRanks) {
                int remaining;
                do {
                    remaining = 0;
                    long smallest = Long.MAX_VALUE;
                    for (int a = 0; a < length; ++a) {
                        if (newRanks[a] == -1 && ranks[a] == rank) {
                            ++remaining;
                            if (invariants[a] < smallest) {
                                smallest = invariants[a];
                            }
                        }
                    }
                    if (remaining != 0) {
                        for (int a = 0; a < length; ++a) {
                            if (ranks[a] == rank && invariants[a] == smallest) {
                                newRanks[a] = nextRank;
                            }
                        }
                        ++nextRank;
                    }
                } while (remaining != 0);
                ++rank;
            }
            // Comparing before the copy tells whether this round split any class.
            for (int a = 0; a < length && changed == 0; ++a) {
                if (newRanks[a] != ranks[a]) {
                    changed = 1;
                }
            }
            System.arraycopy(newRanks, 0, ranks, 0, length);
            partitionRanks = nextRank;
        }
        return partitionRanks;
    }

    /**
     * Refines ranks with bond-weighted sums of neighbor ranks; each atom's new invariant is
     * (maxSum + 1) × rank + sum, so the old rank still dominates and the sum only splits ties. For
     * example, with maxSum 10, rank 2 with sums 3 and 5 gives 25 and 27, while rank 3 with sum 0
     * gives 33. Repeats while the rank count grows and stays below the atom count, then leaves the
     * final ranks in invariants.
     */
    public static int breakTies(final MoleculeGraph moleculeGraph, final long[] invariants, final int[] ranks, int rankCount, final boolean ignoreHydrogens) {
        final MoleculeGraph graphUnion = moleculeGraph.getGraphUnion();
        final int[][] ctab = graphUnion.getCtab();
        final int[][] btab = graphUnion.getBtab();
        final int length = ctab.length;
        int previousCount;
        do {
            long maxSum = 0L;
            for (int i = 0; i < length; ++i) {
                final int[] neighbors = ctab[i];
                final int[] bonds = btab[i];
                long sum = 0L;
                for (int j = 0; j < neighbors.length; ++j) {
                    final int neighbor = neighbors[j];
                    final int type = graphUnion.getBond(bonds[neighbor]).getType();
                    sum += (long)(((type == 4) ? 3 : ((type <= 3) ? (2 * type) : 0)) * ranks[neighbor]);
                }
                if (sum > maxSum) {
                    maxSum = sum;
                }
                invariants[i] = sum;
            }
            final long scale = maxSum + 1L;
            for (int k = 0; k < length; ++k) {
                invariants[k] += scale * ranks[k];
            }
            previousCount = rankCount;
            rankCount = partitionRanks(invariants, ranks, ignoreHydrogens, length);
        } while (previousCount < rankCount && rankCount < length);
        for (int l = 0; l < length; ++l) {
            invariants[l] = ranks[l];
        }
        return rankCount;
    }

    // Returns a table of at least count primes, growing the shared table when needed.
    private static long[] ensurePrimes(final int count) {
        // Reads the shared table reference under the lock; growth fills a private copy that is
        // published whole.
        long[] primes;
        synchronized (GraphInvariants.class) {
            primes = GraphInvariants.primes;
        }
        int length = primes.length;
        if (length < count) {
            long candidate = primes[length - 1];
            final long[] grown = new long[count];
            System.arraycopy(primes, 0, grown, 0, length);
            primes = grown;
            nextCandidate:
            while (length < count) {
                // Uses trial division by stored primes up to half the candidate. Starting from {2}
                // with count 3, 3 is kept, 4 is rejected by 2 and 5 is kept, giving {2, 3, 5}.
                ++candidate;
                final long half = candidate / 2L;
                int index = 0;
                long divisor;
                do {
                    divisor = primes[index];
                    if (candidate % divisor == 0L) {
                        continue nextCandidate;
                    }
                    ++index;
                } while (divisor < half);
                primes[length++] = candidate;
            }
            synchronized (GraphInvariants.class) {
                // Publishes only if the shared table is still shorter, so a longer table stored
                // meanwhile by another thread is kept.
                if (count > GraphInvariants.primes.length) {
                    GraphInvariants.primes = primes;
                }
                return primes;
            }
        }
        return primes;
    }

    // Assigns consecutive ranks by ascending invariant value; consumed invariants are set to -1.
    private static int partitionRanks(final long[] invariants, final int[] ranks, final boolean resetRanks, final int count) {
        // -1 marks consumed or excluded entries, so an atom whose invariant is -1 on entry gets no
        // rank here. It holds -1 when resetRanks clears the ranks and keeps its previous rank
        // otherwise. Equal values share one rank: {7, 3, 7} gives ranks {1, 0, 1} and returns 2.
        int rankCount = 0;
        final long cleared = -1L;
        if (resetRanks) {
            for (int i = 0; i < ranks.length; ++i) {
                ranks[i] = -1;
            }
        }
        int found;
        do {
            long smallest = cleared;
            for (int k = 0; k < count; ++k) {
                final long value = invariants[k];
                if (smallest == cleared || (value != cleared && value < smallest)) {
                    smallest = value;
                }
            }
            found = ((smallest != cleared) ? 1 : 0);
            if (found != 0) {
                for (int l = 0; l < count; ++l) {
                    if (invariants[l] == smallest) {
                        ranks[l] = rankCount;
                        invariants[l] = cleared;
                    }
                }
                ++rankCount;
            }
        } while (found != 0);
        return rankCount;
    }

    /**
     * Sets bits 53-54 from the union's chirality: 48 gives 01, 128 gives 10, 256 gives 11, and
     * anything else leaves them 0. This places chirality above the fields packed by
     * getInitialInvariants, apart from atom maps of 256 or more. When ignoreHydrogens is set,
     * entries of -1 are skipped.
     */
    public static long[] addChiralityToGraphInvariants(final long[] invariants, final MoleculeGraph moleculeGraph, final boolean ignoreHydrogens) {
        final MoleculeGraph graphUnion = moleculeGraph.getGraphUnion();
        for (int atomCount = graphUnion.getAtomCount(), i = 0; i < atomCount; ++i) {
            if (!ignoreHydrogens || invariants[i] != -1L) {
                switch (graphUnion.getChirality(i)) {
                    case 48: {
                        invariants[i] |= 0x20000000000000L;
                        break;
                    }
                    case 128: {
                        invariants[i] |= 0x40000000000000L;
                        break;
                    }
                    case 256: {
                        invariants[i] |= 0x60000000000000L;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        return invariants;
    }

    /**
     * Debug helper that prints the 32 bits of value, most significant first, then a newline.
     */
    private static void printBits(final int value) {
        long bit = 31L;
        while (bit >= 0L) {
            System.out.print((value >> (int)bit & 0x1));
            --bit;
        }
        System.out.println();
    }

    /**
     * 64-bit counterpart of the helper above.
     */
    private static void printBits(final long value) {
        long bit = 63L;
        while (bit >= 0L) {
            System.out.print((value >> (int)bit & 0x1L));
            --bit;
        }
        System.out.println();
    }

    static {
        (isotopeBase = new int[110])[0] = 0;
        // For each atomic number i, steps j upward from i until MolAtom.isotopeType(i, j) is
        // nonzero and stores that j.
        for (int i = 1; i < GraphInvariants.isotopeBase.length; ++i) {
            int j;
            for (j = i; MolAtom.isotopeType(i, j) == 0; ++j) {}
            GraphInvariants.isotopeBase[i] = j;
        }
        GraphInvariants.primes = new long[] { 2L };
    }
}
