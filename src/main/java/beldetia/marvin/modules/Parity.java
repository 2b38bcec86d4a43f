/*
 * Computes tetrahedral atom parities of a molecule graph and, in 2D, chooses wedge bonds so atoms
 * reach requested parities. Passing a MoleculeGraph to modfunc runs initialize, which fills the
 * per-atom tables (neighbour and bond tables, ring data, parityDefined, stereoFlagged,
 * coordinates, stereoParity) that the integer opcodes read, so that call must come first. Parities
 * come from 0D atom flags, from wedges via the triple product in parityFromStereo, or from
 * neighbour ranks that takeNeighborsFor derives with buildTree and refine. Setting 2D parities
 * groups flagged atoms into connected components, orders each atom's candidate bonds with the pick
 * helpers and backtracks through wedge states in applyWedges.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.Vector;

/**
 * Most instance methods read tables that only initialize fills, so they depend on an earlier
 * modfunc call with a MoleculeGraph; the static helpers work on whatever graph they are given.
 */
public class Parity extends MarvinModule implements StereoConstants {

    /**
     * Atomic numbers for which isAllNonStereo refuses a stereo flag. PSEUDO_B is 112, which is
     * 0x70, and it also serves as the mask when parity bits are written with setFlags, matching
     * the getFlags() & 0x70 reads elsewhere.
     */
    static final int PSEUDO_A = 110;
    static final int PSEUDO_D = 238;
    static final int PSEUDO_B = 112;
    static final int PSEUDO_Y = 113;
    static final int PSEUDO_R = 115;

    /**
     * Wedge bits of a bond flag. STEREO_MASK is 8|16; a bond carrying both bits is kept by the
     * clearing loops in applyParities and setParity and makes parityFromStereo return 48.
     */
    static final int STEREO_UP = 8;
    static final int STEREO_DOWN = 16;
    static final int STEREO_MASK = 24;
    static final int NO_STEREO = 0;


    /**
     * Working graph: the graph given to initialize, or for non-0D graphs with expandable S-groups
     * a clone with those groups expanded.
     */
    private MoleculeGraph graph = null;
    /**
     * Read from the graph after initialize in modfunc; opcode 10 returns it as a Long and reset
     * leaves it alone.
     */
    private long grinvCC = 0;
    /**
     * Aromatized clone of graph that getParityOf(int) creates on first use; reset drops it.
     */
    private MoleculeGraph aromaticGraph = null;

    /**
     * Set once parityResult has been filled for the stereoFlagged atoms; until reset,
     * getParityOf(int) answers from that cache and does not see later wedge edits.
     */
    private boolean aromatized = false;

    /**
     * ctab[a] lists the neighbour atom indices of atom a; btab[a][b] is the index of the bond
     * between atoms a and b, so a btab row is indexed by atom index, not by neighbour position.
     */
    private int[][] ctab = null;
    private int[][] btab = null;
    /**
     * 0D only: parity bits per atom, 0x30 for atoms with defined parity but no stored flag and 0
     * where parity is not defined.
     */
    private int[] atomFlags = null;
    /**
     * True where the atom passed the neighbour-count test and none of its neighbours is a query
     * atom or one of the PSEUDO atomic numbers.
     */
    private boolean[] stereoFlagged = null;
    /**
     * Holds the neighbour-count candidate test after the first pass of initialize and the
     * symmetry-based result after the second.
     */
    private boolean[] parityDefined = null;
    /**
     * Per atom, whether its wedges are taken into account; initialize, applyWedges and the
     * clearing loops update it as bonds change.
     */
    private boolean[] bondStereo = null;
    /**
     * Flattened coordinates: atom i occupies entries 3i, 3i+1 and 3i+2 (x, y, z).
     */
    private double[] coords = null;
    /**
     * True for neighbours with atomic number 1 and mass number 0; ringParity gives them the key
     * Integer.MAX_VALUE so they sort last.
     */
    private boolean[] isHydrogen = null;
    /**
     * Non-0D parity per atom computed once at the end of initialize from the wedges then present;
     * getParityFlag returns it.
     */
    private int[] stereoParity = null;
    /**
     * Cache of parities filled by getParityOf(int); its second round also passes it to
     * takeNeighborsFor as the walked values.
     */
    private int[] parityResult = null;
    /**
     * ringAtom marks atoms of any SSSR ring.
     */
    private boolean[] ringAtom = null;
    /**
     * Length of the first SSSR ring listing the atom, 0 for acyclic atoms; pickByRank compares
     * these values.
     */
    private int[] ringSize = null;

    /**
     * Whether suspendGUIContraction turned contraction off and restoreGUIContraction must turn it
     * back on.
     */
    private boolean guiContracted = false;


    static {
        // Loads DiGraphElement by name when Parity is initialised; a failure is printed to stderr
        // and class initialisation goes on.
        try {
            Class.forName("beldetia.marvin.modules.DiGraphElement");
        } catch (Exception x) {
            System.err.println("could not load module from Parity: "+x.getMessage());
        }
    }



    // interface methods



    public Object modfunc(Object inp) {
        // a[0] selects the operation and a[1], a[2] carry its arguments; opcode 0 and unknown
        // opcodes fall through to the final return null.
        if (inp instanceof int[]) {
            int[] a = (int[])inp;
            if (a[0] == 0) {
            } else if (a[0] == 1) {
                int p = getParityFlag(a[1]);
                return Integer.valueOf(p);
            } else if (a[0] == 2) {
                boolean b = setParity(a[1], a[2]);
                return Boolean.valueOf(b);
            } else if (a[0] == 3) {
                int p = getAtomParity(a[1]);
                return Integer.valueOf(p);
            } else if (a[0] == 4) {
                boolean b = setAtomParity(a[1], a[2]);
                return Boolean.valueOf(b);
            } else if (a[0] == 5) {
                boolean b = isParityDefined(a[1]);
                return Boolean.valueOf(b);
            } else if (a[0] == 6) {
                // Opcodes 6 and 8 pass the rest of the array as one parity flag per atom; 8 also
                // switches setParities to the per-atom bond adjustment path.
                int[] na = new int[a.length-1];
                System.arraycopy(a, 1, na, 0, na.length);
                boolean b = setParities(na, false);
                return Boolean.valueOf(b);
            } else if (a[0] == 8) {
                int[] na = new int[a.length-1];
                System.arraycopy(a, 1, na, 0, na.length);
                boolean b = setParities(na, true);
                return Boolean.valueOf(b);
            } else if (a[0] == 7) {
                boolean b = isParityValid();
                return Boolean.valueOf(b);
            } else if (a[0] == 10) {
                return Long.valueOf(grinvCC);
            }
        } else if (inp instanceof MoleculeGraph) {
            // synchronizes the fields and grinvCC with the given molecule graph
            MoleculeGraph g = (MoleculeGraph)inp;
            // The tables are rebuilt before grinvCC is read, and this branch returns null.
            initialize(g);
            grinvCC = g.getGrinvCC();
        } else if (inp instanceof Object[]) {
            // a[0] must be a MoleculeGraph; this branch works on that graph through static helpers
            // and does not touch the instance tables.
            Object[] a = (Object[])inp;
            MoleculeGraph g = (MoleculeGraph)a[0];
            if (a[1] instanceof MolAtom) {
                MolAtom atom = (MolAtom)a[1];
                int res = calcAtomParity(g, atom);
                return Integer.valueOf(res);
            } else if (a[1] instanceof int[]) {
                int[] f = (int[])a[1];
                // f[0] is a bond index, f[1] the atom around which the ranking tree is grown and
                // the remaining entries the atoms to rank.
                int mapc = f[0];
                int type = f[1];
                int[] think = new int[f.length-2];
                System.arraycopy(f, 2, think, 0, think.length);
                if (g.getBond(mapc).getType() != 2) {
                    return Integer.valueOf(-1);
                }
                // Picks the listed atom with the lowest rank; -1 results when the bond is not of
                // type 2, the list is empty or the lowest rank is shared, since minIndex gives -3
                // then.
                int minIdx1 = minIndex(takeNeighborsFor(think, type, g, false, null));
                int minIdx = minIdx1 < 0 ? -1 : think[minIdx1];
                return Integer.valueOf(minIdx);
            } else if (a[1] instanceof Integer) {
                int idx = ((Integer)a[1]).intValue();
                if (a[2] instanceof int[]) {
                    int[] walked = (int[])a[2];
                    // walked supplies per-atom values that computeAtomParity feeds into the
                    // neighbour ranking.
                    int res = computeAtomParity(g, idx, walked);
                    return Integer.valueOf(res);
                }
            }
        }

        return null;
    }

    boolean isParityDefined(int idx) {
        // Below four atoms initialize builds no tables, so the size check comes before the array
        // access.
        if ( graph.getAtomCount() < 4 ) return false;
        return parityDefined[idx];
    }

    /**
     * 0D graphs answer from atomFlags, others from stereoParity, which reflects the wedges as of
     * the last initialize call.
     */
    int getParityFlag(int idx) {
        if ( graph.getAtomCount()<4 ) {
            return 0;
        } else if ( graph.getDim() == 0 ) {
            return atomFlags[idx];
        } else {
            return stereoParity[idx];
        }
    }

    /**
     * Unlike getParityFlag this recomputes from the current wedges through ringParity, though
     * ringParity still reads the coordinates cached by initialize; in 0D a stored 48 is reported
     * as 0.
     */
    private int getParityFor(int idx) {
        if ( graph.getAtomCount()<4 ) {
            return 0;
        }
        if ( graph.getDim()==0 ) {
            int p = atomFlags[idx];
            if (p == 48) {
                p = 0;
            }
            return p;
        } else {
            return
                parityDefined[idx] ?
                (hasStereoBond(graph.getAtom(idx)) ?
                 ringParity(idx) :
                 48) : 
                0;
        }
    }

    /**
     * Recomputes from the live graph through calcAtomParity; 0D graphs and graphs below four atoms
     * give 0, and 48 is folded to 0 so it compares equal to an unset flag.
     */
    private static int getParityOf(MoleculeGraph g, int idx) {
        if ( g.getAtomCount()<4 ) {
            return 0;
        }
        if ( g.getDim() == 0 ) {
            return 0;
        }

        int p = calcAtomParity(g, g.getAtom(idx));

        return p == 48 ? 0 : p;
    }

    /**
     * Reapplies the flags currently reported; in 2D this clears and regenerates wedges, so it
     * changes bonds, and the result tells whether every component could be matched.
     */
    boolean isParityValid() {
        int[] a = new int[graph.getAtomCount()];
        for (int i=0; i<graph.getAtomCount(); i++) {
            a[i] = getParityFlag(i);
        }

        int d = graph.getDim();
        return d == 2 ? applyParities(a) : (d == 1 ? setAtomParities(a) : false);
    }

    boolean setParities(int[] flags, boolean di) {
        // A flag array of the wrong length or a graph below four atoms is refused before anything
        // is changed.
        if ((flags.length != graph.getAtomCount())
            || (graph.getAtomCount() < 4)) {
            return false;
        }

        if (graph.getDim() == 0) {
            return setAtomParities(flags);
        }

        if (graph.getDim() == 2) {
            // Atoms next to more than one flagged atom; the pick helpers prefer bonds to them.
            boolean[] multiRef = getMultiRefAtoms(flags);

            if (di) {
                // First pass adjusts one bond per mismatching atom; res turns false as soon as an
                // atom has no usable bond or no wedge state matches.
                boolean res = true;

                for (int i=0; i<flags.length; i++) {
                    // 48 is compared as 0, the same folding getParityOf(graph, i) applies.
                    int f = flags[i] == 48 ? 0 : flags[i];
                    if (f != getParityOf(graph, i)) {
                        // selectBond may clear the single existing wedge of the atom before
                        // returning that bond.
                        MolBond b = selectBond(graph, i, ctab, parityDefined, ringAtom, multiRef, ringSize);

                        if (b != null) {
                            res &= applyWedgeStep(graph.getAtom(i), b, f, i);
                        } else {
                            res = false;
                        }
                    }
                }

                if (res) {
                    return true;
                }

                // Fallback: components that still mismatch lose their wedges and are solved again
                // by backtracking; components that match are left as they are.
                Vector components = splitComponents(flags);
                for (int i=0; i<components.size(); i++) {
                    int[] comp = (int[])components.elementAt(i);
                    if (! matchesParity(comp, flags, graph)) {
                        clearBondStereo(graph, comp);
                        MolBond[][] think = takeNeighbors(comp, multiRef, parityDefined, ringAtom, ringSize, flags);
                        boolean ok = applyWedges(think, comp, 0, flags);

                        // Returns at the first component that cannot be matched, so components
                        // handled before it keep their new wedges.
                        if ( ! ok ) {
                            System.err.println("Warning: Partial parity information is applied. ");
                            return false;
                        }
                    }
                }
                
                return true;
            } else {
                return applyParities(flags);
            }
        }

        // Only 0D and 2D graphs can take parities here; other dimensions give false.
        return false;
    }

    /**
     * True when every listed atom's recomputed parity equals its flag, with 48 compared as 0; an
     * empty list gives true.
     */
    boolean matchesParity(int[] tobeApl, int[] flags, MoleculeGraph gr) {
        for (int i=0; i<tobeApl.length; i++) {
            int idx = tobeApl[i];
            int p1 = flags[idx];
            p1 = p1 == 48 ? 0 : p1;
            int p2 = getParityOf(gr, idx);
            if (p1 != p2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes both wedge bits from every bond of the listed atoms, including bonds that carry both
     * bits, which applyParities keeps.
     */
    static void clearBondStereo(MoleculeGraph gr, int[] indices) {
        for (int i=0; i<indices.length; i++) {
            MolAtom aatom = gr.getAtom(indices[i]);
            for (int j=0; j<aatom.getBondCount(); j++) {
                MolBond b = aatom.getBond(j);
                b.setFlags(b.getFlags() & (~(STEREO_MASK)));
            }
        }
    }

    /**
     * Writes each flag into the atom's parity bits under the PSEUDO_B mask; the length and size
     * checks match setParities.
     */
    boolean setAtomParities(int[] flags) {
        if (flags.length != graph.getAtomCount() || graph.getAtomCount() < 4)
            return false;
        for (int i=0; i<graph.getAtomCount(); i++) {
            graph.getAtom(i).setFlags(flags[i], PSEUDO_B);
        }
        return true;
    }

    boolean applyParities(int[] flags) {
        if (flags.length != graph.getAtomCount() || graph.getAtomCount() < 4)
            return false;

        // Clear old stereo information
        for ( int i=0; i< graph.getBondCount(); i++ ) {
            MolBond b = graph.getBond(i);
            // Bonds carrying both wedge bits keep them; all other wedges in the graph are cleared
            // before new ones are chosen.
            if ( (b.getFlags()&STEREO_MASK) != STEREO_MASK ) {
                b.setFlags(0, STEREO_MASK);
            }
        }
        // bondStereo is recomputed after clearing so it describes the remaining wedges.
        for (int i=0; i<graph.getAtomCount(); i++) {
            bondStereo[i] = hasStereoBond(graph.getAtom(i));
        }

        Vector components = splitComponents(flags);
        boolean[] multiRef = getMultiRefAtoms(flags);

        for (int i=0; i<components.size(); i++) {
            int[] comp = (int[])components.elementAt(i);
            // Candidates must be collected after the clearing, because takeNeighbors also
            // reorients the candidate bonds towards their atom.
            MolBond[][] think = takeNeighbors(comp, multiRef, parityDefined, ringAtom, ringSize, flags);
            boolean ok = applyWedges(think, comp, 0, flags);


            if ( ! ok ) {
                System.err.println("Warning: Partial parity information is applied. ");
                return false;
            }
        }
        return true;
    }

    /**
     * 0D stores the flag directly; 2D rebuilds wedges only for the cluster of flagged atoms
     * connected to mapc; other dimensions return true without a change.
     */
    boolean setParity(int mapc, int mode) {
        if ( graph.getAtomCount()<4 ) return false;
        if ( graph.getDim() == 0 ) {
            graph.getAtom(mapc).setFlags(mode, PSEUDO_B);
            return true;
        } else if ( graph.getDim()==2 ) {
            // getParityFlag reads stereoParity cached by initialize, so the early exit compares
            // against the parity at that time.
            if ( getParityFlag(mapc) == mode ) return true;


            int[] flags = new int[graph.getAtomCount()];
            for (int i=0; i<graph.getAtomCount(); i++) {
                flags[i] = getParityFlag(i);
            }
            // Other atoms keep their current parity as the target, so the backtracking must
            // preserve them while mapc changes.
            flags[mapc] = mode;

            int[] relatedAtoms = getRelatedAtoms(flags, mapc);

            graph.getCtab();
            for (int i=0; i<relatedAtoms.length; i++) {
                CNode aatom = graph.getAtom(relatedAtoms[i]);
                for (int j=0; j<aatom.getEdgeCount(); j++) {
                    MolBond b = (MolBond)aatom.getEdge(j);
                    // Wedges of the cluster's bonds are cleared unless they carry both bits, and
                    // bondStereo is refreshed per atom.
                    if ( (b.getFlags()&STEREO_MASK) != STEREO_MASK ) {
                        b.setFlags(0, STEREO_MASK);
                    }
                }
                bondStereo[relatedAtoms[i]] = hasStereoBond(graph.getAtom(relatedAtoms[i]));
            }

            MolBond[][] think = takeNeighbors(relatedAtoms, getMultiRefAtoms(flags),
                                              parityDefined, ringAtom, ringSize, flags);
            boolean ok = applyWedges(think, relatedAtoms, 0, flags);


            if ( ! ok ) {
                System.err.println("Warning: Partial parity information is applied. ");
                return false;
            }
            return true;
        }
        // Reached for dimensions other than 0 and 2, which report success without a change.
        return true;
    }

    /**
     * Grows a connected cluster from incAtomIdx through eligible atoms; incAtomIdx itself is
     * included even when it is not eligible.
     */
    int[] getRelatedAtoms(int[] flags, int incAtomIdx) {
        int aln = graph.getAtomCount();

        int[] tmp = new int[aln];
        for (int i=0; i<tmp.length; i++) {
            // Eligible atoms have only single bonds and a positive flag other than 48; they get
            // the number of neighbours with a positive flag, the others -1.
            if ( (!isAllSingle(graph.getAtom(i))) || 
                 flags[i]<=0 || 
                 flags[i] == 48 ) {
                tmp[i] = -1;
                continue;
            }

            int cc = 0;
            for (int k=0; k<ctab[i].length; k++) {
                if ( flags[ctab[i][k]] > 0 ) 
                    cc++;
            }
            tmp[i] = cc;
        }
        // Marking the seed -1 keeps takeNeighborsIdx from appending it again.
        tmp[incAtomIdx] = -1;
        int[] cluster = new int[1];
        cluster[0] = incAtomIdx;

        int i=0;
        // cluster.length grows inside the loop, so each appended atom is expanded in turn, giving
        // a breadth-first order.
        while (i<cluster.length) {
            cluster = takeNeighborsIdx(i, tmp, flags, cluster);
            i++;
        }

        return cluster;
    }

    /**
     * Splits eligible atoms into connected clusters, seeding each from the eligible atom with the
     * most flagged neighbours (first index on ties).
     */
    Vector splitComponents(int[] flags) {
        Vector res = new Vector();
        int aln = graph.getAtomCount();

        int[] tmp = new int[aln];
        for (int i=0; i<tmp.length; i++) {
            if ( (!isAllSingle(graph.getAtom(i))) || 
                 flags[i]<=0 || 
                 flags[i] == 48 ) {
                tmp[i] = -1;
                continue;
            }

            int cc = 0;
            for (int k=0; k<ctab[i].length; k++) {
                if ( flags[ctab[i][k]] > 0 ) 
                    cc++;
            }
            tmp[i] = cc;
        }
        int m;
        // maxIndexOf returns -1 once every entry is -1, so the loop ends after every eligible atom
        // has joined a cluster.
        while ( (m = maxIndexOf(tmp)) > -1 ) {
            tmp[m] = -1;

            int[] cluster = new int[1];
            cluster[0] = m;

            int i=0;
            while (i<cluster.length) {
                cluster = takeNeighborsIdx(i, tmp, flags, cluster);
                i++;
            }

            res.addElement(cluster);
        }


        return res;
    }

    // appends the not yet visited neighbours of march[iatomMapc] to the cluster
    int[] takeNeighborsIdx(int iatomMapc, int[] done, int[] flags, int[] march) {
        int atomMapc = march[iatomMapc];
        MolAtom atom = graph.getAtom(atomMapc);

        // Two passes: the first counts unvisited neighbours to size the new array, the second
        // appends them and marks them -1 so no atom is added twice.
        int drained = 0;
        for (int j=0; j<ctab[atomMapc].length; j++) {
            if ( done[ctab[atomMapc][j]] > -1 ) {
                drained++;
            }
        }
        int[] cluster = new int[march.length + drained];
        System.arraycopy(march, 0, cluster, 0, march.length);
        int c = 0;
        for (int j=0; j<ctab[atomMapc].length; j++) {
            int nmapc = ctab[atomMapc][j];
            if ( done[nmapc] > -1 ) {
                done[nmapc] = -1;
                cluster[march.length + c] = nmapc;
                c++;
            }
        }
        return cluster;
    }

    /**
     * Example: an atom whose neighbours carry flags 0x10, 0x20 and 0 has a count of 2 and is
     * marked; one flagged neighbour is not enough.
     */
    boolean[] getMultiRefAtoms(int[] flags) {
        boolean[] multiRef = new boolean[graph.getNodeCount()];
        int[][] ctab = graph.getCtab();
        for (int i=0; i<graph.getNodeCount(); i++) {
            int cc = 0;
            for (int j=0; j<ctab[i].length; j++) {
                if (flags[ctab[i][j]] > 0) {
                    cc++;
                }
            }
            if (cc > 1) multiRef[i] = true;
        }

        return multiRef;
    }

    // collects the wedge candidate single bonds of each atom, preferred ones first
    MolBond[][] takeNeighbors(int[] remaining, boolean[] multiRef, 
                              boolean[] defParity, boolean[] ringAtom, int[] ringSize, int[] parities) {
        MolBond[][] bonds = new MolBond[remaining.length][];
        // to avoid processing 2 times
        boolean[] done = new boolean[graph.getEdgeCount()];

        for (int i=0; i<remaining.length; i++) {
            int idx = remaining[i];
            MolAtom atom = graph.getAtom(idx);
            int c = 0;
            int[] tmp1 = new int[atom.getEdgeCount()];
            for (int j=0; j<ctab[idx].length; j++) {
                int ligIdx = ctab[idx][j];
                int bidx = btab[idx][ligIdx];
                MolBond bond = graph.getBond(bidx);
                // Only single bonds are candidates; bonds to neighbours flagged 48 and bonds
                // already taken for an earlier atom of the list are skipped.
                if ( bond.getType()==1 ) {
                    if ( parities[ligIdx]==48 || 
                         done[bidx] ) continue;
                    tmp1[c++] = bidx;
                    done[bidx] = true;
                }

            }
            int[] tmp = new int[c];
            System.arraycopy(tmp1, 0, tmp, 0, c);



            Object primer = null;

            // Each moveToFront puts its bond first, so the last applied wins: the final order is
            // hydrogen bond, lowest non-ring neighbour, marked bond, by ring size, then lowest
            // neighbour, matching the priority of pickBond.
            MolBond bond = pickLowestNeighbor(graph, atom, idx, ctab[idx], defParity, ringAtom, false);
            if (bond != null) {
                tmp = moveToFront(tmp, indexIn(graph.indexOf(bond), tmp));
            }

            MolBond bond1 = pickByRank(graph, atom, ctab[idx], defParity, ringSize);
            if (bond1 != null) {
                tmp = moveToFront(tmp, indexIn(graph.indexOf(bond1), tmp));
            }

            MolBond bond4 = pickMarkedBond(graph, atom, ctab[idx], defParity, multiRef);
            if (bond4 != null) {
                tmp = moveToFront(tmp, indexIn(graph.indexOf(bond4), tmp));
            }

            MolBond bond2 = pickLowestNeighbor(graph, atom, idx, ctab[idx], defParity, ringAtom, true);
            if (bond2 != null) {
                tmp = moveToFront(tmp, indexIn(graph.indexOf(bond2), tmp));
            }

            MolBond bond3 = pickHydrogenBond(graph, atom, ctab[idx], defParity);
            if (bond3 != null) {
                tmp = moveToFront(tmp, indexIn(graph.indexOf(bond3), tmp));
            }

            // Candidate bonds are turned so that this atom is node1, the end at which their wedges
            // are evaluated.
            for (int j=0; j<tmp.length; j++) {
                orientBond(atom, graph.getBond(tmp[j]));
            }

            MolBond[] m = new MolBond[tmp.length];
            for (int j=0; j<m.length; j++) {
                m[j] =  graph.getBond(tmp[j]);
            }
            bonds[i] = m;
        }

        return bonds;
    }




    /**
     * Backtracks over the atoms of remaining: position thought steps through its candidate wedges
     * until the parities of positions 0..thought match, then recurses into the next position. If a
     * deeper position runs out, this one steps again and the search resumes; false means stepWedge
     * ran out of states for this position.
     */
    boolean applyWedges(MolBond[][] think, int[] remaining, int thought, int[] flags) {
        MolBond[] tmp = think[thought];

        boolean branchOpened = true;

        while (true) {
            // parityMatches rechecks positions 0..thought, so a wedge change here that disturbs an
            // earlier atom counts as a mismatch.
            if ( parityMatches(thought, remaining, flags) ) {
                if (thought + 1 < remaining.length) {
                    branchOpened = applyWedges(think, remaining, thought + 1, flags);
                    if (!branchOpened) {
                        if (! MolBond.stepWedge(tmp)) {
                            bondStereo[remaining[thought]] = false;
                            return false;
                        }
                        bondStereo[remaining[thought]] = true;
                    }
                }

                // branchOpened stays true when this is the last position or the deeper call
                // succeeded.
                if (branchOpened) {
                    return true;
                }

                // After the deeper call failed and this position stepped, the loop tests the new
                // wedge state again.
                continue;
            }

            // Mismatch: move this position to its next wedge state, or give up when none is left.
            if (! MolBond.stepWedge(tmp)) {
                bondStereo[remaining[thought]] = false;
                return false;
            }
            bondStereo[remaining[thought]] = true;
        }

    }


    /**
     * In 2D an atom without wedges is reported as 48; otherwise the cached result of
     * getParityOf(int) is returned, or 0 when the atom is not stereoFlagged.
     */
    int getAtomParity(int idx) {
        if ( graph.getAtomCount()<4 ) {
            return 0;
        }

        if ( graph.getDim() == 2 ) {
            return stereoFlagged[idx] ? 
                (bondStereo[idx] ? getParityOf(idx) : 48) : 
                0;
        }

        return stereoFlagged[idx] ? getParityOf(idx) : 0;
    }


    boolean setAtomParity(int idx, int type) {
        int p = getAtomParity(idx);
        // 0D refuses; other dimensions apart from 2 return true without a change.
        if (graph.getDim()==0) {
            return false;
        } else if (graph.getDim()==2) {
            if (p == type) {
                return true;
            }

            // Requests in the 0x80/0x100 encoding are translated into 0x10/0x20 parity flags
            // before setParity.
            if ( (type & 0x180) != 0 ) {
                int pf = getParityFlag(idx);
                if ((p & 0x180) != 0) {
                    // XOR with 0x30 swaps 0x10 and 0x20, e.g. a flag 0x10 becomes 0x20.
                    setParity(idx, pf ^ 0x30);
                } else {
                    int[] p1 = ctab[idx];
                    int[] p2 = Parity.takeNeighborsFor(p1, idx, graph, false, null);
                    // s1 is the sign of the neighbours in atom-index order and s2 the sign of
                    // their ranks; when they differ the requested value is swapped between 0x80
                    // and 0x100.
                    int s1 = MolAtom.paritySign(p1[0], p1[1], p1[2], p1.length==4?p1[3]:-1);
                    int s2 = MolAtom.paritySign(p2[0], p2[1], p2[2], p2.length==4?p2[3]:-1);
                    if (s1 == -s2) {
                        type = type == 0x80 ? 0x100 : (type == 0x100 ? 0x80 : type);
                    }
                    // 0x80 maps to flag 0x10, 0x100 to 0x20 and anything else to 0.
                    setParity(idx, (type == 0x80 ? 0x10 : (type == 0x100 ? 0x20 : 0)));
                }
            } else {
                setParity(idx, type);
            }

        }
        // Reports true for 2D whether or not setParity succeeded.
        return true;
    }


    static int computeAtomParity(MoleculeGraph g, int idx, int[] carried) {
        MolAtom atom = g.getAtom(idx);
        int dim = g.getDim();

        int[] ctable = g.getCtab()[idx];
        int[] neighbors = null;

        // In 2D only atoms carrying a wedge get ranked; otherwise neighbors stays null and
        // parityFromNeighbors returns 0.
        if ( (dim==2 && hasStereoBond(atom)) || dim!=2 ) {
            boolean ang = true;
            neighbors = takeNeighborsFor(ctable,  idx, g, ang, carried);
        }

        int p = parityFromNeighbors(neighbors, dim, g, idx, ctable);

        return p;
    }

    private int getParityOf(int idx) {
        // The aromatized clone is built once; GUI contraction is suspended first so the clone is
        // taken from the expanded graph.
        if ( aromaticGraph == null ) {
            suspendGUIContraction(graph);
            aromaticGraph = (MoleculeGraph)graph.clone();
            aromaticGraph.aromatize();
        }
        if ( ! aromatized ) { // no need to recompute for every atom, so put parity in result array
            int aln = graph.getAtomCount();
            int[] indexOfGrcc = new int[aln];
            aromaticGraph.getGrinv(indexOfGrcc, 9);
            int[] firstRound = new int[aln];
            int[] secondRound = new int[aln];

            int k = 0;
            int i = 0;
            // Atoms with two neighbours in the same invariant class go to the second round, the
            // others to the first.
            for (int j=0; j<aln; j++) {
                if ( stereoFlagged[j] ) {
                    if ( hasSymmetry(j, ctab[j], indexOfGrcc) ) {
                        secondRound[k++] = j;
                    } else {
                        firstRound[i++] = j;
                    }
                } 
            }
            int[] firstRound1 = new int[i];
            System.arraycopy(firstRound, 0, firstRound1, 0, i);
            int[] secondRound1 = new int[k];
            System.arraycopy(secondRound, 0, secondRound1, 0, k);

            int dim = graph.getDim();

            // First round: neighbours are ranked from the graph alone.
            for (int j=0; j<firstRound1.length; j++) {
                int idx1 = firstRound1[j];
                int[] ctable = ctab[idx1];
                int[] neighbors = null;
		
                if ( (dim==2 && bondStereo[idx1]) || dim!=2 ) {
                    boolean ang = false;
                    neighbors = takeNeighborsFor(ctable, idx1, aromaticGraph, ang, null);
                }


                int p = parityFromNeighbors(neighbors, dim, aromaticGraph, idx1, ctable);
                parityResult[idx1] = p;
            }

            // Second round: parityResult is passed as the walked values, so parities found earlier
            // feed into the ranking; results written here are visible to later atoms of the same
            // round.
            for (int j=0; j<secondRound1.length; j++) {
                int idx1 = secondRound1[j];
                int[] ctable = ctab[idx1];
                int[] neighbors = null;
                if ( (dim==2 && bondStereo[idx1]) || dim!=2 ) {
                    boolean ang = true;
                    neighbors = takeNeighborsFor(ctable, idx1, aromaticGraph, ang, parityResult);
                }


                int p = parityFromNeighbors(neighbors, dim, aromaticGraph, idx1, ctable);
                parityResult[idx1] = p;
            }
            restoreGUIContraction(graph);

        }
        aromatized = true;
        return parityResult[idx];
    }

    static int parityFromNeighbors(int[] sorted, int dim, MoleculeGraph gr, int atmIdx, int[] indices) {
        // Parity is only assigned when every neighbour rank differs; null or tied ranks give 0.
        if ( allDistinct(sorted) ) {
            int p2;
            if ( dim < 2 ) {
                // Neighbour indices act as sort keys with hydrogens forced to Integer.MAX_VALUE,
                // and sortPair reorders the ranks along with them, descending by key.
                int[] tmp = new int[indices.length];
                for (int k=0; k<indices.length; k++) {
                    tmp[k] = isHydrogenAt(gr, indices[k]) ? Integer.MAX_VALUE : indices[k];
                }
                sortPair(tmp, sorted);

                // In 0D the stored parity bits are the starting point and are flipped when the
                // rank order has negative sign.
                int p1 = gr.getAtom(atmIdx).getFlags() & 0x70;
                int refAtom = indices.length!=4 ? -1 : sorted[3];
                int s1 = MolAtom.paritySign(sorted[0], sorted[1], sorted[2], refAtom);
                p2 = s1 < 0 ? p1 ^ 0x30 : p1;
                // A zero result is reported as 48.
                p2 = p2 != 0 ? p2 : 48;
            } else {
                int refAtom = indices.length == 4 ? sorted[3] : -1;
                p2 = calcParityAt(gr, atmIdx, sorted[0], sorted[1], sorted[2], refAtom);
            }

            // Converts to the 0x80/0x100 encoding and keeps bit 0x40: e.g. p2 = 0x50 gives pp2 =
            // 0x80 and pp3 = 0x40, returning 0xC0.
            int pp1 = p2     & 0x30;
            int pp2 = pp1        == 0x10 ? 0x80 : 
                (pp1 == 0x20 ? 0x100 : pp1);
            int pp3 = p2     & 0x40;
            return pp3 | pp2;
        }
        return 0;
    }

    /**
     * Atoms with three or four neighbours only; the neighbour indices serve as keys, hydrogens
     * replaced by Integer.MAX_VALUE so they sort last.
     */
    private static int calcAtomParity(MoleculeGraph g, MolAtom atom) {
        int idx = g.indexOf(atom);
        int[] indices = g.getCtab()[idx];

        int refAtom;
        if (indices.length == 4) {
            refAtom = isHydrogenAt(g, indices[3]) ? Integer.MAX_VALUE : indices[3];
        } else if (indices.length == 3) {
            refAtom = -1;
        } else {
            return 0;
        }
        return calcParityAt(g, idx, isHydrogenAt(g, indices[0]) ? Integer.MAX_VALUE : indices[0],
                            isHydrogenAt(g, indices[1]) ? Integer.MAX_VALUE : indices[1],
                            isHydrogenAt(g, indices[2]) ? Integer.MAX_VALUE : indices[2],
                            refAtom);
    }


    /**
     * Same key rule as calcAtomParity, but read from the cached isHydrogen and coords arrays.
     */
    private int ringParity(int idx) {
        int[] indices = ctab[idx];

        int refAtom;
        int refIndex;
        if (indices.length == 4) {
            refAtom = isHydrogen[indices[3]] ? Integer.MAX_VALUE : indices[3];
            // (i << 1) + i is 3i, the start of atom i's triple in coords; e.g. neighbour 5 starts
            // at 15. With three neighbours the centre atom itself is the reference point.
            refIndex = (indices[3] << 1) + indices[3];
        } else if (indices.length == 3) {
            refAtom = -1;
            refIndex = (idx << 1) + idx;
        } else {
            return 0;
        }
        return calcParityValue(idx, isHydrogen[indices[0]] ? Integer.MAX_VALUE : indices[0],
                               isHydrogen[indices[1]] ? Integer.MAX_VALUE : indices[1],
                               isHydrogen[indices[2]] ? Integer.MAX_VALUE : indices[2],
                               refAtom, refIndex);
    }

    private int calcParityValue(int atomIdx, int k1, int k2, int k3, int refAtom, int refIndex) {
        MolAtom atom = graph.getAtom(atomIdx);
        int dim = graph.getDim();
        int[] atable = ctab[atomIdx];
        int[] btable = btab[atomIdx];

        double rx = coords[refIndex];
        double ry = coords[refIndex + 1];
        double rz = coords[refIndex + 2];
        int indx = (atable[0] << 1) + atable[0];
        double x0 = coords[indx];
        double y0 = coords[indx + 1];
        double z0 = coords[indx + 2];
        indx = (atable[1] << 1) + atable[1];
        double x1 = coords[indx];
        double y1 = coords[indx + 1];
        double z1 = coords[indx + 2];
        indx = (atable[2] << 1) + atable[2];
        double x2 = coords[indx];
        double y2 = coords[indx + 1];
        double z2 = coords[indx + 2];
        double x3 = 0;
        double y3 = 0;
        // getStereo1(atom) gives each bond's wedge as seen from the centre atom.
        int fp0 = graph.getBond(btable[atable[0]]).getStereo1(atom);
        int fp1 = graph.getBond(btable[atable[1]]).getStereo1(atom);
        int fp2 = graph.getBond(btable[atable[2]]).getStereo1(atom);
        int fp3 = atable.length == 4 ? 
            graph.getBond(btable[atable[3]]).getStereo1(atom) : -1;
        // Coordinates of the fourth ligand are read only when a fourth reference key was passed;
        // otherwise they stay 0.
        if ( refAtom >= 0 ) {
            int indx3 = (atable[3] << 1) + atable[3];
            x3 = coords[indx3];
            y3 = coords[indx3 + 1];

        }

        return parityFromStereo(dim, atom, k1, k2, k3, refAtom, fp0, fp1, fp2, fp3,
                                x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3,
                                rx, ry, rz, graph);
    }


    /**
     * Live-graph counterpart of calcParityValue: coordinates and wedges come from the atom's
     * ligands and bonds in their stored order.
     */
    private static int calcParityAt(MoleculeGraph g, int idx, int k1, int k2, int k3, int refAtom) {
        MolAtom atom = g.getAtom(idx);

        // With refAtom -1 the centre atom is the reference point for the ligand vectors.
        MolAtom refAtom1 = refAtom == -1 ? atom : (MolAtom)atom.getLigand(3);
        MolAtom atom0 = (MolAtom)atom.getLigand(0);
        MolAtom atom1 = (MolAtom)atom.getLigand(1);
        MolAtom atom2 = (MolAtom)atom.getLigand(2);
        MolAtom atom3 = refAtom >= 0 ? (MolAtom)atom.getLigand(3) : null;

        double rx = refAtom1.getX();
        double ry = refAtom1.getY();
        double rz = refAtom1.getZ();
        double x0 = atom0.getX();
        double y0 = atom0.getY();
        double z0 = atom0.getZ();
        double x1 = atom1.getX();
        double y1 = atom1.getY();
        double z1 = atom1.getZ();
        double x2 = atom2.getX();
        double y2 = atom2.getY();
        double z2 = atom2.getZ();
        double x3 = atom3 == null ? 0 : atom3.getX();
        double y3 = atom3 == null ? 0 : atom3.getY();

        return parityFromStereo(g.getDim(), atom, k1, k2, k3, refAtom,
                                atom.getBond(0).getStereo1(atom),
                                atom.getBond(1).getStereo1(atom),
                                atom.getBond(2).getStereo1(atom),
                                refAtom >= 0 ? atom.getBond(3).getStereo1(atom) : -1, 
                                x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3,
                                rx, ry, rz, g);
    }

    // parity from the wedges (2D) or from the coordinates around the atom
    private static int parityFromStereo(int dim, MolAtom atom, int k1, int k2, int k3, int refAtom,
                                        int fp0, int fp1, int fp2, int fp3,
                                        double x0, double y0, double z0, double x1, double y1, double z1, 
                                        double x2, double y2, double z2, double x3, double y3,
                                        double rx, double ry, double rz, MoleculeGraph g) {
        // Bit 0x40 of the centre atom is carried into the result.
        int inv = atom.getFlags() & 0x40;

        // Columns of the matrix are the vectors from the reference point to ligands 0, 1 and 2.
        double a11 = x0-rx;
        double a21 = y0-ry;
        double a31 = z0-rz;
        double a12 = x1-rx;
        double a22 = y1-ry;
        double a32 = z1-rz;
        double a13 = x2-rx;
        double a23 = y2-ry;
        double a33 = z2-rz;

        if (dim == 2) {
            // wedges give the z offsets of the ligands
            double refShift = 0;
            int sign1 = 0;
            int sign2 = 0;
            // A wedged fourth bond shifts the reference up or down by one; sign1 counts up wedges,
            // sign2 down wedges, and a bond with both bits gives 48.
            if (refAtom >= 0 && fp3 != 0) {
                if (fp3 == STEREO_UP) {
                    refShift = 1.0;
                    sign1++;
                } else if (fp3 == STEREO_DOWN) {
                    refShift = -1.0;
                    sign2++;
                } else if (fp3 == STEREO_MASK) {
                    return 48;
                }
            }
            // The z components are overwritten: each becomes the ligand's own wedge offset (+1 up,
            // -1 down, 0 none) minus the reference shift.
            a31 = -refShift;
            if (fp0 != 0) {
                if (fp0 == STEREO_UP) {
                    a31 += 1.0;
                    sign1++;
                } else if (fp0 == STEREO_DOWN) {
                    a31 -= 1.0;
                    sign2++;
                } else if (fp0 == STEREO_MASK) {
                    return 48;
                }
            }
            a32 = -refShift;
            if (fp1 != 0) {
                if (fp1 == STEREO_UP) {
                    a32 += 1.0;
                    sign1++;
                } else if (fp1 == STEREO_DOWN) {
                    a32 -= 1.0;
                    sign2++;
                } else if (fp1 == STEREO_MASK) {
                    return 48;
                }
            }
            a33 = -refShift;
            if (fp2 != 0) {
                if (fp2 == STEREO_UP) {
                    a33 += 1.0;
                    sign1++;
                } else if (fp2 == STEREO_DOWN) {
                    a33 -= 1.0;
                    sign2++;
                } else if (fp2 == STEREO_MASK) {
                    return 48;
                }
            }

            // With three ligands, when two ligand vectors are parallel in both the x-y and x-z
            // components and the third z is nonzero, the two parallel ones get the negative of
            // that z.
            if (refAtom < 0) {
                if (a11*a22 == a21*a12 && a11*a32 == a31*a12 && a33 != 0.0) {
                    a31 = -a33;
                    a32 = -a33;
                } else if (a11*a23 == a21*a13 && a11*a33 == a31*a13 && a32 != 0.0) {
                    a31 = -a32;
                    a33 = -a32;
                } else if (a12*a23 == a22*a13 && a12*a33 == a32*a13 && a31 != 0.0) {
                    a32 = -a31;
                    a33 = -a31;
                }
            }
            // Without any wedge the configuration cannot be read from a 2D drawing.
            if (sign1 == 0 && sign2 == 0) {
                return 48;
            }
            // Four ligands all wedged the same way give 48; equal numbers of up and down wedges
            // are resolved per wedge by parityFromPermutations.
            if (refAtom >= 0) {
                if (sign1 == 4 || sign2 == 4) {
                    return 48;
                }
                if (sign1 == sign2) {
                    return parityFromPermutations(dim, atom, k1, k2, k3, refAtom, fp0, fp1, fp2, fp3,
                                                  x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3,
                                                  rx, ry, refShift, g);
                }
            } else if (sign1 != 0 && sign2 != 0) {
                return parityFromPermutations(dim, atom, k1, k2, k3, refAtom, fp0, fp1, fp2, fp3,
                                              x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3,
                                              rx, ry, refShift, g);
            }
        }
        // Triple product (v0 × v1) · v2 of the three ligand vectors, e.g. unit vectors along x, y
        // and z give 1.
        double tet = (a21 * a32 - a31 * a22) * a13 +
            (a31 * a12 - a11 * a32) * a23 +
            (a11 * a22 - a21 * a12) * a33;

        // Without a fourth ligand the missing key is taken as Integer.MAX_VALUE, the same key
        // hydrogens get.
        if ( refAtom < 0 ) {
            refAtom = Integer.MAX_VALUE;
        }

        // The sign MolAtom.paritySign gives for the key order is flipped for a negative volume; a
        // zero volume gives 0 when the sign is 0 and 48 otherwise.
        int p1 = MolAtom.paritySign(k1, k2, k3, refAtom);
        if (tet < 0) {
            p1 = -p1;
        } else if (tet == 0) {
            return p1 == 0 ? 0 : 48;
        }

        // Positive maps to 0x20, negative to 0x10, both with the inversion bit kept.
        return p1 > 0 ? (0x20 | inv) : (p1 < 0 ? (0x10 | inv) : 0);
    }

    /**
     * Calculates the parity separately for each wedge and returns it if all agree.
     */
    private static int parityFromPermutations(int dim, MolAtom atom, int k1, int k2, int k3, int refAtom,
                                              int fp0, int fp1, int fp2, int fp3,
                                              double x0, double y0, double z0, double x1, double y1, double z1, 
                                              double x2, double y2, double z2, double x3, double y3,
                                              double rx, double ry, double rz, MoleculeGraph g) {
        int[] parities = new int[4];
        int c = 0;
        // Only wedged bonds (fp > 0) are evaluated, each alone with the other wedges zeroed.
        if (fp0 > 0) parities[c++] = parityFromStereo(dim, atom, k1, k2, k3, refAtom, fp0, 0, 0, 0, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, rx, ry, rz, g);
        if (fp1 > 0) parities[c++] = parityFromStereo(dim, atom, k1, k2, k3, refAtom, 0, fp1, 0, 0, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, rx, ry, rz, g);
        if (fp2 > 0) parities[c++] = parityFromStereo(dim, atom, k1, k2, k3, refAtom, 0, 0, fp2, 0, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, rx, ry, rz, g);
        if (fp3 > 0) parities[c++] = parityFromStereo(dim, atom, k1, k2, k3, refAtom, 0, 0, 0, fp3, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, rx, ry, rz, g);
        return allSame(parities, c) ? parities[0] : 48;
    }

    /**
     * True when two of the neighbours share an invariant class, e.g. classes {3, 5, 3} give true.
     */
    private static boolean hasSymmetry(int local, int[] neighbors, int[] indexOfGrcc) {
        int k3 = indexOfGrcc[neighbors[0]];
        int k4 = indexOfGrcc[neighbors[1]];
        int k5 = indexOfGrcc[neighbors[2]];
        if (neighbors.length == 4) {
            int k6 = indexOfGrcc[neighbors[3]];
            if (k3 == k6 || k4 == k6 || k5 == k6) 
                return true;
        }

        return k3 == k4 || k3 == k5 || k4 == k5;
    }

    /**
     * cc counts neighbours outside rings; exactly one, or none with three neighbours, is never
     * ambiguous, while none with four neighbours is.
     */
    private static boolean isAmbiguous(int mapc, int[] neighbors, int[] indexOfGrcc, boolean[] ringAtom) {
        int cc = 0;
        for (int i=0; i<neighbors.length; i++) {
            if ( ! ringAtom[neighbors[i]] ) cc++;
        }
        if ( cc != 1 && (cc != 0 || neighbors.length != 3) ) {
            if ( cc == 0 ) {
                return true;
            } else {
                // With two or more acyclic neighbours it is ambiguous when two acyclic neighbours
                // share an invariant class.
                int k3 = neighbors[0];
                int k4 = neighbors[1];
                int k5 = neighbors[2];
                int x3 = indexOfGrcc[k3];
                int x4 = indexOfGrcc[k4];
                int x5 = indexOfGrcc[k5];

                if (neighbors.length == 4) {
                    int k6 = neighbors[3];
                    int x6 = indexOfGrcc[k6];

                    if ( (x3==x6 && !ringAtom[k3] && !ringAtom[k6]) || 
                         (x4==x6 && !ringAtom[k4] && !ringAtom[k6]) || 
                         (x5==x6 && !ringAtom[k5] && !ringAtom[k6]) ) {
                        return true;
                    }       
                }

                if ( (x3==x4 && ( !ringAtom[k3] && !ringAtom[k4])) || 
                     (x3==x5 && ( !ringAtom[k3] && !ringAtom[k5])) || 
                     (x4==x5 && ( !ringAtom[k4] && !ringAtom[k5])) ) {
                    return true;
                }
            }
        }

        return false;
    }

    // walks the rings from loc; false if an opposite atom with defined, unambiguous parity is found
    static boolean walkRing(int loc, int[][] rings, int[][] ctab, 
                            int[] indexOfGrcc, boolean[] ringAtom, boolean[] defParity) {
        boolean[] passed = new boolean[rings.length];
        int from = 0;
        while (true) {
            if (from == -1) {
                return true;
            }

            // Each call consumes one unvisited ring through the passed array; atoms opposite loc
            // that are undefined or ambiguous are skipped and the next ring is tried.
            from = nextInRing(loc, rings, passed);

            if (from == -1 || !defParity[from]
                || isAmbiguous(from, ctab[from], indexOfGrcc, ringAtom)) {
                continue;
            }

            return false;
        }
    }

    /**
     * Returns the atom opposite mapc in the first unvisited ring containing it, marking that ring
     * visited; -1 when no such ring is left.
     */
    static int nextInRing(int mapc, int[][] rings, boolean[] passed) {
        for (int i=0; i<rings.length; i++) {
            if ( passed[i] ) {
                continue;
            }
            int[] ring1 = rings[i];
            for (int j=0; j<ring1.length; j++) {
                if (ring1[j] == mapc) {
                    passed[i] = true;
                    // atom is member of ring
                    int rlen = ring1.length;
                    if (rlen % 2 == 0) { // even ring size
                        // Even ring: the atom half a ring away, e.g. position 1 in a six-ring
                        // gives position (1 + 3) % 6 = 4.
                        return ring1[(j+rlen/2)%rlen];
                    } else { // odd ring size
                        // Odd ring: the two atoms around the opposite edge, e.g. positions 2 and 3
                        // for position 0 in a five-ring, are resolved through another ring that
                        // contains both.
                        return ringNeighborPair(ring1[(j+rlen/2)%rlen], ring1[(j+rlen/2+1)%rlen], rings, passed);

                    }
                }
            }
        }
        return -1;
    }

    /**
     * Looks for an unvisited ring holding both a1 and a2 and returns the atom opposite that pair,
     * recursing through even rings; -1 when none is found.
     */
    static int ringNeighborPair(int a1, int a2, int[][] rings, boolean[] passed) {

        for (int i=0; i<rings.length; i++) {
            int[] ring1 = rings[i];
            if ( passed[i] || ! containsInt(ring1, a1) || ! containsInt(ring1, a2) ) {
                continue;
            }
            // atom is member of ring
            passed[i] = true;
            int rlen = ring1.length;
            int x = -1;
            int y = -1;
            boolean matched = false;
            // x and y record the ring positions of a1 and a2; the scan stops once both have been
            // seen.
            for (int k=0; k<rlen; k++) {
                if (ring1[k] == a1) {
                    x = k;
                    if ( matched ) break;
                    matched = true;
                }
                if (ring1[k] == a2) {
                    y = k;
                    if ( matched ) break;
                    matched = true;
                }
            }
            if (rlen % 2 == 0) { // even ring size
                return ringNeighborPair(ring1[(x+rlen/2)%rlen], ring1[(y+rlen/2)%rlen], rings, passed);
            } else {
                // Odd ring with the pair at positions 0 and 1 of a five-ring: s = -1 and the
                // result is position (0 - 2 + 5) % 5 = 3, opposite that edge.
                int s = x+1==y?-1:1;

                return ring1[(x+s*(rlen/2)+rlen)%rlen];
            }
        }
        return -1;
    }

    /**
     * Drops the cached tables and the aromatized clone; grinvCC is kept and modfunc overwrites it
     * after initialize.
     */
    private void reset() {
        graph = null;

        coords = null;

        stereoFlagged = null;
        parityDefined = null;
        bondStereo = null;
        atomFlags = null;
        stereoParity = null;
        parityResult = null;

        ctab = null;
        btab = null;
        aromatized = false;
        aromaticGraph = null;

        ringAtom = null;
    }


    private void initialize(MoleculeGraph g) {
        // Order matters: ring data and invariants must exist before parityDefined is decided, and
        // coordinates and isHydrogen must be filled for all atoms before stereoParity is computed.
        reset();

        int dim = g.getDim();


        // non-0D molecules with expandable S-groups are processed on an expanded copy
        if ( dim!=0 && g instanceof Molecule && ((Molecule)g).isExpandable(0) ) {
            Molecule mol = (Molecule)g.clone();
            mol.expandSgroups();
            graph = mol;
        } else {
            graph = g;
        }


        int aln = graph.getAtomCount();
        // Below four atoms only 0D gets an atomFlags array; the accessors check the atom count
        // before touching the other tables.
        if (aln < 4) {
            if (dim == 0) {
                atomFlags = new int[aln];
            }
            return;
        }

        guiContracted = false;
        // Every return after this point is preceded by restoreGUIContraction, so contraction is
        // switched off only while the tables are read.
        suspendGUIContraction(graph);

        // The count is read again after contraction is suspended, and the tables below are sized
        // from this value.
        aln = graph.getAtomCount();

        int[] atomFlags1 = new int[aln];

        // if there are no parity flags, there is no parity information
        if ( dim == 0 ) {
            stereoFlagged = new boolean[aln];
            boolean noParFlags = true;
            for (int j=0; j<aln; j++) {
                int atomFlag = graph.getAtom(j).getFlags();
                // Only the 0x70 bits of the atom flags are kept as parity information.
                atomFlags1[j] = atomFlag & 0x70;
                if ( noParFlags ) {
                    noParFlags = (atomFlag & 0x70) == 0;
                }
            }

            this.atomFlags = new int[aln];

            // Without any parity flag the method stops with parityDefined and stereoFlagged all
            // false and ctab still null.
            if ( noParFlags ) {
                this.parityDefined = new boolean[aln];
                restoreGUIContraction(graph);
                return;
            }
        }

        this.parityDefined = new boolean[aln];
        this.ctab = graph.getCtab();
        this.btab = graph.getBtab();

        int[][] rings = graph.getSSSR();
        this.ringAtom = new boolean[aln];
        boolean[] ringBond = new boolean[graph.getEdgeCount()];

        this.ringSize = new int[aln];
        // Consecutive ring members, including the wrap from the last to the first, mark ring atoms
        // and ring bonds.
        for (int k=0; k<rings.length; k++) {
            int[] ring = rings[k];
            int rln = ring.length;
            for (int l=0; l<rln; l++) {
                int a1 = ring[l];
                int a2 = ring[(l+1)%rln];

                // ringSize keeps the first ring found for an atom.
                if ( ! ringAtom[a1] ) {
                    ringSize[a1] = ring.length;
                }
                ringAtom[a1] = true;
                ringBond[btab[a1][a2]] = true;
            }

        }


        int[] indexOfGrcc = new int[aln];
        // indexOfGrcc receives an invariant class per atom; atoms with the same value are treated
        // as equivalent by the symmetry tests.
        graph.getGrinv(indexOfGrcc, 3);

        if ( dim==0 ) {
            parityResult = new int[aln];
        } else {
            stereoFlagged = new boolean[aln];
            bondStereo = new boolean[aln];

            isHydrogen = new boolean[aln];
            coords = new double[aln*2 + aln];

            stereoParity = new int[aln];
            parityResult = new int[aln];

        }


        for (int j=0; j<aln; j++) {
            MolAtom atom1 = graph.getAtom(j);

            int[] indices = ctab[j];

            int l = 0;
            int al = indices.length;
            for (int k=0; k<al; k++) {
                MolAtom atom2 = graph.getAtom(indices[k]);
                // Explicit hydrogens count only with atomic number 1 and mass number 0.
                if ( atom2.getAtno() == 1 && atom2.getMassno() == 0 ) {
                    l++;
                }
            }
            int implicitHcount = atom1.getImplicitHcount();

            // Candidate: at most one hydrogen and four connections with implicit hydrogens, e.g.
            // three heavy neighbours plus one implicit H gives 1 < 2 and 3 + 1 == 4; a ring
            // nitrogen with three ring bonds also qualifies.
            boolean useAtom = implicitHcount + l < 2 && al + implicitHcount == 4;
            useAtom = useAtom || isTerminalRing(atom1, j, btab[j], ctab[j], ringAtom, ringBond);

            this.parityDefined[j] = useAtom;
        }

        for (int j=0; j<aln; j++) {
            MolAtom atom = graph.getAtom(j);
            int[] indices = ctab[j];
            boolean useAtom = parityDefined[j];

            boolean definedParity;
            if (useAtom) {
                // Ring atoms with symmetric neighbours are undefined when ambiguous, or when their
                // class occurs once and walkRing finds no defined, unambiguous opposite atom;
                // acyclic atoms are defined only without symmetric neighbours.
                if ( ringAtom[j] ) {
                    if (hasSymmetry(j, indices, indexOfGrcc)) {
                        if ( isAmbiguous(j, indices, indexOfGrcc, ringAtom) ) {
                            definedParity = false;
                        } else if ( ! containsTwice(indexOfGrcc, indexOfGrcc[j]) &&
                                    walkRing(j, rings, ctab, indexOfGrcc, ringAtom, parityDefined) ) {
                            definedParity = false;
                        } else {
                            definedParity = true;
                        }
                    } else {
                        definedParity = true;
                    }
                } else {
                    definedParity = ! hasSymmetry(j, indices, indexOfGrcc);
                }
            } else {
                definedParity = false;
            }

            boolean defStereo = useAtom ? isAllNonStereo(indices, graph) : false;
            parityDefined[j] = definedParity;
            stereoFlagged[j] = defStereo;

            if (dim == 0) {
                int atomFlag = atomFlags1[j];
                // A defined atom without stored flag bits gets 0x30; undefined atoms get 0.
                this.atomFlags[j] = definedParity ? (atomFlag == 0 ? 0x30 : atomFlag) : 0;
            } else {
                int al = atom.getAtno();

                boolean doMolecule2 = true;
                if ( dim == 2 ) {
                    // In 2D an atom counts only when it is defined and carries a wedge; other
                    // dimensions mark every atom.
                    doMolecule2 = definedParity ? hasStereoBond(atom) : false;
                } 
                isHydrogen[j] = al == 1 && atom.getMassno() == 0;

                bondStereo[j] = doMolecule2;

                int indx = (j << 1) + j;
                coords[indx] = atom.getX();
                coords[indx + 1] = atom.getY();
                coords[indx + 2] = atom.getZ();
            }
        }

        // A separate loop because ringParity reads coords and isHydrogen of neighbours, which the
        // previous loop fills only up to the current atom.
        if ( dim!=0 ) {
            for (int j=0; j<aln; j++) {
                stereoParity[j] = parityDefined[j] ? (bondStereo[j] ? ringParity(j) : 48) : 0;
            }
        }

        restoreGUIContraction(graph);
    }

    /**
     * Compares positions 0..thought of remaining with their flags, 48 counted as 0, using parities
     * recomputed from the current wedges.
     */
    private boolean parityMatches(int thought, int[] remaining, int[] flags) {
        for (int i=0; i<=thought; i++) {
            int idx = remaining[i];
            int p1 = flags[idx];
            p1 = p1 == 48 ? 0 : p1;
            if (p1 != getParityOf(graph, idx)) return false;
        }

        return true;
    }

    // ranks the atoms of remaining by the tree built around atom thought
    static int[] takeNeighborsFor(int[] remaining, int thought, MoleculeGraph gr, boolean inAngelSpace, 
                                  int[] walked) {
        int depth = 1;
        boolean allSet = false;
        int[][] ctable = gr.getCtab();
        boolean[] mask = new boolean[gr.getNodeCount()];
        DiGraphElement root = new DiGraphElement();
        // The tree grows one level per pass up to depth 9 and stops earlier once refine reports
        // distinct ranks or buildTree adds nothing.
        while (depth < 10) {
            if (allSet ||
                ! buildTree(root, depth, thought, -1, gr, ctable, mask, inAngelSpace, walked)) {
                break;
            }

            allSet = refine(root, depth);

            depth++;
        }

        int[] orderIndices = new int[remaining.length];

        // Each atom of remaining is looked up among the root's children, which buildTree creates
        // from the neighbours of thought, and its getOrder() value is returned.
        for (int i=0; i<remaining.length; i++) {
            orderIndices[i] = root.getChild(gr.getAtom(remaining[i])).getOrder();
        }

        return orderIndices;
    }

    /**
     * Adds the level at the given depth below root by recursing through unmasked neighbours; mask
     * holds the current path so it is not walked back, and the return value tells whether any node
     * was added.
     */
    private static boolean buildTree(DiGraphElement root, int depth, int mapc, int from, 
                                     MoleculeGraph g, int[][] ctab, 
                                     boolean[] mask, boolean inAngelSpace, int[] walked) {
        boolean processed = false;
        mask[mapc] = true;
        MolAtom atom = g.getAtom(mapc);
        int edgeCount = atom.getBondCount();
        if (depth == 1) {
            // nodeAmount counts one slot per neighbour except from, plus implicit hydrogens, plus
            // the extra slots countUnsaturation counts for multiple and aromatic bonds, matching
            // the three fill loops below.
            int nodeAmount = edgeCount;
            if ( from != -1 ) {
                nodeAmount--;
            }
            int hydrogenCount = atom.getImplicitHcount();
            nodeAmount += hydrogenCount;
            int unsaturation = countUnsaturation(atom);
            nodeAmount = nodeAmount + unsaturation;
            if (nodeAmount == 0) {
                mask[mapc] = false;
                return false;
            }
            int idx1;
            DiGraphElement[] chmate = new DiGraphElement[nodeAmount];
            int chmateIdx = 0;
            for (int i=0; i<edgeCount; i++) {
                int idx = ctab[mapc][i];
                MolAtom chmt = g.getAtom(idx);
                idx1 = 0;
                // In angle space each child carries the walked value of its atom instead of 0.
                if ( inAngelSpace ) {
                    idx1 = walked[idx];
                }
                // A neighbour already on the path, other than from, closes a ring and gets an
                // element built with the closure flag.
                if (! mask[idx] ) {
                    chmate[chmateIdx++] = new DiGraphElement(chmt, idx1);
                } else if (idx != from) {
                    chmate[chmateIdx++] = new DiGraphElement(chmt, idx1, true);
                }

            }



            // Implicit hydrogens become atomless elements with the value 10000.
            for (int i=0; i<hydrogenCount; i++) {
                chmate[chmateIdx++] = new DiGraphElement(10000);
            }

            int neg = 0;
            int pos = 0;
            for (int i=0; i<edgeCount; i++) {
                int idx = ctab[mapc][i];
                MolAtom chmt = g.getAtom(idx);
                int bo = atom.getBond(i).getType();

                // A triple bond adds two duplicate elements and a double bond one, so bond order
                // weighs in the ranking.
                if (bo == 3) {
                    chmate[chmateIdx++] = new DiGraphElement(chmt, true);
                    chmate[chmateIdx++] = new DiGraphElement(chmt, true);
                } else if (bo == 2) {
                    chmate[chmateIdx++] = new DiGraphElement(chmt, true);
                } else if (bo == 4) {
                    neg += chmt.getAtno();
                    pos++;
                }
            }
            // All aromatic bonds together add one element valued 10000 times the mean atomic
            // number of aromatic neighbours, e.g. carbon and nitrogen give 10000*13/2 = 65000.
            if (neg != 0) {
                chmate[chmateIdx++] = new DiGraphElement(10000*neg/pos);
            }
            root.setChildren(chmate);
            processed = true;

        } else {
            for (int i=0; i<edgeCount; i++) {
                int idx = ctab[mapc][i];
                if ( mask[idx] ) continue;

                DiGraphElement gh = root.getChild(g.getAtom(idx));
                processed |= buildTree(gh, depth-1, idx, mapc, g, ctab, mask, inAngelSpace, walked);
            }
        }

        // The atom leaves the path again so other branches may reach it.
        mask[mapc] = false;

        return processed;
    }


    /**
     * Re-ranks the children of root after the tree has grown to depth; true means their states are
     * pairwise distinct, and a node without children counts as true.
     */
    static boolean refine(DiGraphElement root, int depth) {
        DiGraphElement[] chmate = root.getChildren();
        if (chmate == null) {
            return true;
        }

        // Lowest level: children are sorted by state, replaced by their ranks, and distinctness is
        // reported.
        if (depth == 1) {
            boolean mask;

            int[] walkState = new int[chmate.length];
            for (int i=0; i<chmate.length; i++) {
                walkState[i] = chmate[i].getState();
            }
            sortWithObjects(walkState, chmate);
            rankOf(walkState);

            for (int i=0; i<chmate.length; i++) {
                chmate[i].setState(walkState[i]);
            }

            mask = allDistinct(walkState);
            return mask;
        }

        // Deeper levels are refined first, so comparisons here see ranked states below.
        for (int i=0; i<chmate.length; i++) {
            refine(chmate[i], depth - 1);
        }

        boolean unbroken = false;
        boolean inAudit = true;
        // guttersReference[i] is a path of child positions, one per level below, and elementRank
        // reads the state at its end for child i.
        int[] auditState = new int[chmate.length];
        int[][] guttersReference = new int[auditState.length][];
        for (int i=0; i<guttersReference.length; i++) {
            guttersReference[i] = new int[depth-1];
        }

        while (true) {
            for (int i=0; i<chmate.length; i++) {
                auditState[i] = elementRank(chmate[i], guttersReference[i], depth - 1);
            }

            // When every child's path has run out (all values -(depth-1)) the audit stops after
            // one more refineStep.
            if (! allEqualTo( - (depth - 1), auditState)) {
                if ( allNonPositive(auditState) ) {
                    // If every path ran out, those that ran out at the shallowest level advance
                    // one step there and reset the positions below.
                    int maxNeg = maxNegative(auditState);
                    for (int i=0; i<guttersReference.length; i++) {
                        if ( auditState[i] == maxNeg ) {
                            guttersReference[i][-maxNeg]++;
                            for (int j=0; j<-maxNeg; j++) {
                                guttersReference[i][j] = 0;
                            }
                        }
                    }
                } else {
                    // Otherwise paths that still yield a state advance at the first level.
                    for (int i=0; i<guttersReference.length; i++) {
                        if ( auditState[i] > 0 ) {
                            guttersReference[i][0]++;
                        }
                    }
                }
            } else {
                inAudit = false;
            }

            // The loop ends once the audit is exhausted or the new states are distinct.
            unbroken = refineStep(auditState, chmate, guttersReference);

            if (! inAudit || unbroken) {
                break;
            } // labeling is not ambiguous
        }

        return unbroken;
    }





    /**
     * Follows path down offset levels below ch and returns the state there, or -offset when a
     * level has no children or the position is past the end.
     */
    static int elementRank(DiGraphElement ch, int[] path, int offset) {
        DiGraphElement[] chmate = ch.getChildren();
        if (chmate == null || path[offset-1] > chmate.length-1) {
            return -offset;
        }

        if (offset == 1) {
            return chmate[path[offset-1]].getState();
        }

        int res = elementRank(chmate[path[offset-1]], path, offset-1);
        if (res < 0 && path[offset-1] > chmate.length-1) {
            return -offset;
        }

        return res;
    }





    /**
     * Combines audit states with the current order and re-ranks. Example: states {3, 1} with
     * orders {1, 2}: total = 3 + 5 = 8, giving 3 + 8*4 = 35 and 1 + 8*3 = 25, so the order term
     * outweighs the audit value.
     */
    static boolean refineStep(int[] auditState, DiGraphElement[] chmate, int[][] terrains) {
        if ( allNonPositive(auditState) ) {
            return false;
        }

        int p = 5;
        int total = maxValue(auditState) + p;

        for (int i=0; i<auditState.length; i++) {
            if (auditState[i] < 0) {
                auditState[i] = 0;
            }
            auditState[i] += total*(p-chmate[i].getOrder());
        }
        sortWithLists(auditState, chmate, terrains);
        rankOf(auditState);




        for (int i=0; i<auditState.length; i++) {
            chmate[i].setState(auditState[i]);
        }

        return allDistinct(auditState);
    }



    /**
     * Each double bond adds 1 and each triple 2, while aromatic bonds add 1 in total: one double,
     * one triple and two aromatic bonds give 4.
     */
    static int countUnsaturation(MolAtom atom) {
        int ual = 0;
        boolean firstFour = true;
        for (int i=0; i<atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            int type = b.getType();

            for (int j=1; j< (type > 0 && type < 4 ? type : 1); j++) {
                ual++;
            }

            // aromatic bonds add one unsaturation in total
            if (type == 4 && firstFour) {
                ual++;
                firstFour = false;
            }
        }

        return ual;
    }

    /**
     * Replaces states by ranks, highest state first and ties sharing the rank of their first
     * position. Example: {5, 7, 5} shifted by 3 becomes {8, 10, 8}; 10 gets rank 1 and both 8s
     * rank 2, giving {2, 1, 2}. The shift keeps non-negative states above the ranks written in
     * earlier passes.
     */
    static void rankOf(int[] stateOfTable) {
        int aln = stateOfTable.length;

        int[] resortedStates = new int[aln];
        for (int idx=0; idx<aln; idx++) {
            stateOfTable[idx] += aln;
            resortedStates[idx] = stateOfTable[idx];
        }

        insertionSortDesc(resortedStates);

        int drawbackState = -1;
        for (int nextRank=0; nextRank<resortedStates.length; nextRank++) {
            int nextState = resortedStates[nextRank];
            if (drawbackState != nextState) {

                for (int j=0; j<stateOfTable.length; j++) {
                    if (stateOfTable[j] == nextState) {
                        stateOfTable[j] = nextRank + 1;
                    }
                }

            }
            drawbackState = nextState;
        }
    }

    /**
     * Stable descending insertion sort in place.
     */
    static void insertionSortDesc(int[] ar) {
        int size = ar.length;
        for (int i = 1; i < size; i++) {
            int temp = ar[i];
            int j = i - 1;
            while ((j >= 0) && (ar[j] < temp)) { // descending order
                ar[j + 1] = ar[j];
                j--;
            }

            ar[j + 1] = temp;
        }
    }

    /**
     * Sorts state descending and moves reference entries along so pairs stay aligned; the arrays
     * must have equal length.
     */
    static void sortPair(int[] state, int[] reference) {
        int size = state.length;
        for (int i = 1; i < size; i++) {
            int temp = state[i];
            int tempReference = reference[i];
            int j = i - 1;
            while ((j >= 0) && (state[j] < temp)) { // descending order
                state[j + 1] = state[j];
                reference[j + 1] = reference[j];
                j--;
            }

            state[j + 1] = temp;
            reference[j + 1] = tempReference;
        }

    }

    /**
     * Same parallel descending sort with an object array carried along.
     */
    static void sortWithObjects(int[] state, Object[] reference) {
        int size = state.length;
        for (int i = 1; i < size; i++) {
            int temp = state[i];
            Object tempReference = reference[i];
            int j = i - 1;
            while ((j >= 0) && (state[j] < temp)) { // descending order
                state[j + 1] = state[j];
                reference[j + 1] = reference[j];
                j--;
            }

            state[j + 1] = temp;
            reference[j + 1] = tempReference;
        }

    }


    /**
     * Descending sort that carries both the elements and their path arrays, so guttersReference
     * stays aligned with chmate.
     */
    static void sortWithLists(int[] rankOfElements, Object[] parallelElements, int[][] pathsInBlocks) {
        int size = rankOfElements.length;
        for (int i = 1; i < size; i++) {
            int temp = rankOfElements[i];
            Object tempElem = parallelElements[i];
            int[] tempPath = pathsInBlocks[i];

            int j = i - 1;
            while ((j >= 0) && (rankOfElements[j] < temp)) { // descending order
                rankOfElements[j + 1] = rankOfElements[j];
                parallelElements[j + 1] = parallelElements[j];
                pathsInBlocks[j + 1] = pathsInBlocks[j];

                j--;
            }

            rankOfElements[j + 1] = temp;
            parallelElements[j + 1] = tempElem;
            pathsInBlocks[j + 1] = tempPath;
        }
    }


    /**
     * Pairwise check; a null array gives false and an empty one true.
     */
    static boolean allDistinct(int[] ar) {
        if ( ar==null ) return false;
        for (int j=0; j<ar.length; j++) {
            int t = ar[j];
            for (int k=j+1; k<ar.length; k++) {
                if (t == ar[k]) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Largest negative entry, or Integer.MIN_VALUE when none is negative.
     */
    static int maxNegative(int[] state) {
        int maximum = Integer.MIN_VALUE;
        for (int k=0; k<state.length; k++) {
            int kl = state[k];
            if ((kl < 0) && (kl > maximum)) {
                maximum = state[k];
            }
        }

        return maximum;
    }

    /**
     * Integer.MIN_VALUE for an empty array.
     */
    static int maxValue(int[] state) {
        int maximum = Integer.MIN_VALUE;
        for (int j=0; j<state.length; j++) {
            if (state[j] > maximum) {
                maximum = state[j];
            }
        }

        return maximum;
    }

    /**
     * Integer.MAX_VALUE for an empty array.
     */
    static int minValue(int[] state) {
        int minimum = Integer.MAX_VALUE;
        for (int j=0; j<state.length; j++) {
            if (state[j] < minimum) {
                minimum = state[j];
            }
        }

        return minimum;
    }

    /**
     * True for an empty array.
     */
    static boolean allNonPositive(int[] state) {
        boolean nonPositive = true;
        for (int j=0; j<state.length; j++) {
            if (state[j] > 0) {
                nonPositive = false;
            }
        }

        return nonPositive;
    }

    /**
     * True for an empty array.
     */
    static boolean allEqualTo(int value, int[] state) {
        for (int j=0; j<state.length; j++) {
            if (state[j] != value) {
                return false;
            }
        }

        return true;
    }


    /**
     * Compares by reference, not by equals.
     */
    static boolean containsBond(MolBond[] bonds, MolBond bond) {
        for (int n=0; n<bonds.length; n++) {
            if (bonds[n] == bond) {
                return true;
            }
        }

        return false;
    }

    static boolean containsInt(int[] array, int search) {
        for (int j=0; j<array.length; j++) {
            if (array[j] == search) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when search occurs at least twice, e.g. an invariant class shared by another atom.
     */
    static boolean containsTwice(int[] array, int search) {
        int cnt = 0;
        for (int i=0; i<array.length; i++) {
            if ( array[i] == search && (++cnt > 1) ) {
                return true;
            }
        }

        return false;
    }


    /**
     * False as soon as one bond is not of type 1; an atom without bonds gives true.
     */
    static boolean isAllSingle(MolAtom atom) {
        for (int i=0; i<atom.getBondCount(); i++) {
            if ( atom.getBond(i).getType() != 1 ) return false;
        }

        return true;
    }

    /**
     * Any wedge bit on any bond of the atom counts.
     */
    static boolean hasStereoBond(MolAtom atom) {

        for (int j=0; j<atom.getBondCount(); j++) {
            MolBond b = atom.getBond(j);
            if ( (b.getFlags()&STEREO_MASK) != 0 ) return true;
        }

        return false;
    }

    /**
     * The gr parameter is not read; neighbours are looked up in the working graph.
     */
    boolean isAllNonStereo(int[] atoms, MoleculeGraph gr) {
        for (int i=0; i<atoms.length; i++) {
            MolAtom atom = graph.getAtom(atoms[i]);
            int al = atom.getAtno();
            if ( atom.isQuery() || al == PSEUDO_A || al == PSEUDO_D || 
                 al == PSEUDO_B || al == PSEUDO_Y || al == PSEUDO_R )
                return false;
        }

        return true;
    }

    /**
     * Index of the smallest value in vector.
     */
    int minIndex(int[] vector) {
        int min = Integer.MAX_VALUE;
        int minIdx = -1;
        boolean amb = false;
        for (int j=0; j<vector.length; j++) {
            // Returns -1 for an empty array and -3 when the minimum value occurs more than once.
            if (vector[j] == min) {
                amb = true;
            } else if (vector[j] < min) {
                amb = false;
                minIdx = j;
                min = vector[j];
            }
        }

        return amb ? -3 : minIdx;
    }

    /**
     * Bits are stored most significant first, e.g. idx 33 sets mask 1 << 30 in word 1; negative
     * indices are ignored.
     */
    static void setBit(int idx, int[] bits) {
        if (idx >= 0) {
            bits[idx / 32] |= 1 << (31 - idx%32);
        }
    }

    /**
     * Reads the bit setBit writes; a negative index is not guarded here.
     */
    static boolean getBit(int idx, int[] bits) {
        return (bits[idx / 32] & (1 << (31 - idx % 32))) != 0;
    }

    /**
     * True for exactly two double bonds to the atom's neighbours.
     */
    static boolean hasTwoDoubleBonds(int mapc, int[][] ctab, int[][] btab, MoleculeGraph g) {
        int dbc = 0;
        for (int i=0; i<ctab[mapc].length; i++) {
            int idx = ctab[mapc][i];

            if (g.getBond(btab[mapc][idx]).getType() == 2) {
                dbc++;
            }
        }
        return dbc==2;
    }

    /**
     * Moves one entry to the front and shifts those before it by one, e.g. {a, b, c, d} with index
     * 2 gives {c, a, b, d}; elementIdx must lie within the array.
     */
    int[] moveToFront(int[] array, int elementIdx) {
        int[] copy = new int[array.length];
        copy[0] = array[elementIdx];

        System.arraycopy(array, 0, copy, 1, elementIdx);
        System.arraycopy(array, elementIdx+1, copy, elementIdx+1, array.length-(elementIdx+1));
        return copy;
    }

    /**
     * Same reordering for bond arrays.
     */
    MolBond[] moveToFrontBonds(MolBond[] array, int elementIdx) {
        MolBond[] copy = new MolBond[array.length];
        copy[0] = array[elementIdx];

        System.arraycopy(array, 0, copy, 1, elementIdx);
        System.arraycopy(array, elementIdx+1, copy, elementIdx+1, array.length-(elementIdx+1));
        return copy;
    }



    /**
     * First index of the largest entry that is at least 0, or -1 when all entries are negative,
     * e.g. {-1, 2, 2} gives 1.
     */
    int maxIndexOf(int[] tmp) {
        int maximum = -1;
        int index = -1;
        for (int j=0; j<tmp.length; j++) {
            if (tmp[j] > maximum) {
                maximum = tmp[j];
                index = j;
            }
        }

        return index;
    }

    /**
     * Makes atom node1 of the bond; after swapping, an up wedge becomes down and vice versa, while
     * bonds with both bits or none keep their flags.
     */
    static void orientBond(MolAtom atom, MolBond b) {
        if (atom != b.getNode1()) {
            b.swap();
            if ( (b.getFlags()&STEREO_MASK) == STEREO_UP ) {
                b.setFlags(STEREO_DOWN, STEREO_MASK);
            } else if ( (b.getFlags()&STEREO_MASK) == STEREO_DOWN ) {
                b.setFlags(STEREO_UP, STEREO_MASK);
            }
        }
    }

    /**
     * Records whether a Molecule was GUI-contracted and expands it; calls must pair with
     * restoreGUIContraction, since a second suspend before restoring records the expanded state.
     */
    void suspendGUIContraction(MoleculeGraph gr) {
        if ( gr instanceof Molecule ) {
            guiContracted = ((Molecule)gr).isGUIContracted();
            if ( guiContracted ) {
                ((Molecule)gr).setGUIContracted(false);
            }
        }
    }

    /**
     * Re-contracts only when suspend recorded it, then clears the record so a repeated call does
     * nothing.
     */
    void restoreGUIContraction(MoleculeGraph gr) {
        if ( guiContracted ) {
            ((Molecule)gr).setGUIContracted(true);
            guiContracted = false;
        }
    }

    /**
     * Chooses the bond to adjust at one atom: null with several wedges, the existing wedge towards
     * a neighbour without defined parity (cleared first) with one, otherwise a fresh pick.
     */
    static MolBond selectBond(MoleculeGraph gr, int atomIdx, int[][] ctab, 
                              boolean[] defParity, boolean[] ringAtom, boolean[] multiRef, int[] ringSize) {
        MolAtom atom = gr.getAtom(atomIdx);

        int[] sm = ctab[atomIdx];
        int c = 0;

        // Assumes bond i of the atom and ctab[atomIdx][i] refer to the same neighbour.
        for (int i=0; i<sm.length; i++) {
            MolBond b = atom.getBond(i);
            if ((b.getFlags()&STEREO_MASK) != 0) {
                c++;
            }
        }

        if (c > 1) {
            return null;
        }

        if (c == 1) {
            for (int i=0; i<sm.length; i++) {
                int mapc = sm[i];
                MolBond b = atom.getBond(i);
                if ( !defParity[mapc] && 
                    (b.getFlags()&STEREO_MASK) != 0) {
                    b.setFlags(0, STEREO_MASK);
                    return b;
                }
            }
            return null;
        }
        return pickBond(gr, atom, atomIdx, ctab, defParity, ringAtom, multiRef, ringSize);
    }

    /**
     * Tries the pickers in priority order and returns the first bond found, possibly null.
     */
    static MolBond pickBond(MoleculeGraph gr, MolAtom atom, int atomIdx, 
                            int[][] ctab, 
                            boolean[] defParity, boolean[] ringAtom, boolean[] multiRef, int[] ringSize) {
            MolBond bond;

            bond = pickHydrogenBond(gr, atom, ctab[atomIdx], defParity);
            if (bond != null) {
                return bond;
            }

            bond = pickLowestNeighbor(gr, atom, atomIdx, ctab[atomIdx], defParity, ringAtom, true);
            if (bond != null) {
                return bond;
            }

            bond = pickMarkedBond(gr, atom, ctab[atomIdx], defParity, multiRef);
            if (bond != null) {
                return bond;
            }

            bond = pickByRank(gr, atom, ctab[atomIdx], defParity, ringSize);
            if (bond != null) {
                return bond;
            }

            return pickLowestNeighbor(gr, atom, atomIdx, ctab[atomIdx], defParity, ringAtom, false);

    }

    /**
     * Any hydrogen neighbour wins at once; otherwise the terminal non-carbon of lowest atomic
     * number without defined parity, else the last terminal carbon without defined parity.
     */
    static MolBond pickHydrogenBond(MoleculeGraph gr, MolAtom atom, int[] sm, boolean[] defParity) {
        int crit = 99999;
        int targets = -1;

        int carb = -1;
        for (int i=0; i<sm.length; i++) {
            MolAtom chunk = (MolAtom)atom.getLigand(i);
            int al = chunk.getAtno();
            int mapc = sm[i];
            if (al == 1) {
                return atom.getBond(i);
            } else if (al == 6) {
                if ( ! defParity[mapc] && isTerminal(chunk) ) {
                    carb = i;
                }
            } else if ( ! defParity[mapc] && al < crit ) {
                if ( isTerminal(chunk) ) {
                    crit = al;
                    targets = i;
                }
            }
        }

        int bi = targets != -1 ? targets : carb;
        return bi != -1 ? atom.getBond(bi) : null;
    }

    /**
     * Terminal means fewer than two neighbours that are not hydrogen.
     */
    static boolean isTerminal(MolAtom atom) {
        int c = 0;
        for (int i=0; i<atom.getEdgeCount(); i++) {
            MolAtom chmt = (MolAtom)atom.getLigand(i);
            if (chmt.getAtno() != 1) c++;
        }

        return c < 2;
    }

    /**
     * Exactly one edge.
     */
    static boolean isMonovalent(MolAtom atom) {
        return atom.getEdgeCount() == 1;
    }

    /**
     * Skips neighbours with defined parity, and ring neighbours when avoidRing is set; prefers the
     * non-carbon of lowest atomic number, else the last remaining neighbour.
     */
    static MolBond pickLowestNeighbor(MoleculeGraph gr, MolAtom atom, int atomIdx, int[] sm,
                                      boolean[] defParity, boolean[] ringAtom, boolean avoidRing) {
        int crit = 99999;
        int targets = -1;

        int carb = -1;
        for (int i=0; i<sm.length; i++) {
            MolAtom chunk = (MolAtom)atom.getLigand(i);
            int al = chunk.getAtno();

            int mapc = sm[i];
            if ( defParity[mapc] || (avoidRing ? ringAtom[mapc] : false) ) continue;

            // Example: neighbours O, C, N give targets O, then carb C, then targets N, so the bond
            // to N is returned.
            if (al != 6 && al < crit ) {
                crit = al;
                targets = i;
            } else {
                carb = i;
            }
        }

        int bi = targets != -1 ? targets : carb;
        return bi != -1 ? atom.getBond(bi) : null;
    }

    /**
     * First bond to a neighbour without defined parity that is next to more than one flagged atom.
     */
    static MolBond pickMarkedBond(MoleculeGraph gr, MolAtom atom, int[] sm, 
                                  boolean[] defParity, boolean[] multiRef) {

        MolAtom minAtom = null;
        for (int i=0; i<sm.length; i++) {
            int mapc = sm[i];
            if ( !defParity[mapc] && multiRef[mapc] ) {
                return atom.getBond(i);
            }
        }
        return null;
    }

    /**
     * Scans neighbours without defined parity, keeping critRing as the smallest ringSize seen so
     * far (0 for acyclic neighbours); at a new minimum or a tie the neighbour is recorded,
     * non-carbons in targets and the rest in carb, and targets wins when set.
     */
    static MolBond pickByRank(MoleculeGraph gr, MolAtom atom, int[] sm, boolean[] defParity, int[] ringSize) {

        MolAtom minAtom = null;
        int crit = 99999;
        int targets = -1;

        int carb = -1;

        int critRing = 99999;
        for (int i=0; i<sm.length; i++) {
            int mapc = sm[i];
            if ( defParity[mapc] ) {
                continue;
            }

            MolAtom chunk = (MolAtom)atom.getLigand(i);
            int al = chunk.getAtno();

            int rsize = ringSize[mapc];
            if ( rsize < critRing ) {
                critRing = rsize;
                if (al != 6) {
                    crit = al;
                    targets = i;
                } else {
                    carb = i;
                }
            } else if ( rsize == critRing ) {
                if ( al != 6 && al < crit ) {
                    crit = al;
                    targets = i;
                } else {
                    carb = i;
                }
            }
        }

        int bi = targets != -1 ? targets : carb;
        return bi != -1 ? atom.getBond(bi) : null;
    }


    /**
     * Steps one bond through its wedge states until the atom's recomputed parity equals mode (48
     * counted as 0); true when a match was reached.
     */
    boolean applyWedgeStep(MolAtom atom, MolBond bond, int mode, int aidx) {
        int mode2 = mode == 48 ? 0 : mode;

        // The bond is cleared and turned towards the atom so stepping starts from a known state.
        bond.setFlags(0, STEREO_MASK);
        orientBond(atom, bond);

        boolean valid = true;
        boolean middleState = true;

        // At least one step is taken; the loop ends on a match or when stepWedge reports no
        // further state.
        do {
            middleState = bond.stepWedge();
        } while ( (valid = mode2 != getParityOf(graph, aidx)) && middleState );

        return ! valid;
    }



    /**
     * -1 when the value is absent.
     */
    static int indexIn(int value, int[] intAr) {
        for (int i=0; i<intAr.length; i++) {
            if ( intAr[i]==value ) return i;
        }
        return -1;
    }

    /**
     * Atomic number 1 with mass number 0.
     */
    static boolean isHydrogenAt(MoleculeGraph gr, int idx) {
        MolAtom atom = gr.getAtom(idx);
        int al = atom.getAtno();
        return al == 1 && atom.getMassno()==0;
    }



    /**
     * True for a ring nitrogen with exactly three neighbours whose three bonds are all ring bonds;
     * bonds is the btab row, indexed by neighbour atom.
     */
    static boolean isTerminalRing(MolAtom atom, int idx, int[] bonds, int[] ctable, boolean[] ringAtom, boolean[] bondChecked) {
        int alen = ctable.length;
        int avenum = atom.getAtno();
        if ( avenum == 7 && alen == 3 && ringAtom[idx] ) {
            for (int i=0; i<alen; i++) {
                int bidx = bonds[ctable[i]];
                boolean bondRinged = bondChecked[bidx];
                if ( ! bondRinged ) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Compares the first alen entries with ar[0].
     */
    static boolean allSame(int[] ar, int alen) {
        int t = ar[0];
        for (int i=1; i<alen; i++) {
            if ( t != ar[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prints the array space-separated on one stderr line.
     */
    static void printArray(int[] ar) {
        for (int i=0; i<ar.length; i++) {
            System.err.print(ar[i]+" ");
        }
        System.err.println();
    }

    /**
     * Prints the tree indented by level, with 1-based atom index (or null for an element without
     * atom) and its state.
     */
    void dump(DiGraphElement elem, int level) {
        MolAtom atom = elem.getAtom();
        for (int i=0; i<level; i++) {
            System.err.print(" ");
        }
        if ( atom != null ) {
            System.err.print( (graph.indexOf(elem.getAtom())+1));
        } else {
            System.err.print( "null");
        }
        System.err.print(" : "+elem.getState()+" \n");

        if ( elem.getChildren()==null || elem.getChildren().length==0 ) return;

        for (int i=0; i<elem.getChildren().length; i++) {
            dump(elem.getChild(i), level+1);
        }
    }

    /**
     * Prints each element's 1-based atom index and order; elements without atom show index 0.
     */
    static void dumpElements(DiGraphElement[] elems, MoleculeGraph g) {
        for (int i=0; i<elems.length; i++) {
            MolAtom a = elems[i].getAtom();
            int idx = a == null ? -1 : g.indexOf(a);
            System.err.println("  idx "+(idx+1)+":"+elems[i].getOrder());
        }

        System.err.println();
    }
}
