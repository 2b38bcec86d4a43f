package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants {
    MoleculeGraph graph;
    double[][] angles;
    int[] atomFlags;
    int[] bondFlags;
    int[] atomFlags2;
    Vector bondList;
    MolAtom[][] ringAtoms;
    BitSet[] ringAtomBits;
    boolean[] sR;
    int[][] sRspNeighb;
    Vector bondPath;
    Vector atomList2;
    Vector pending;
    boolean[] rD;
    int[][] fixedRingNbrs;
    int[][] bondIndex;
    int[][] ringAdjacency;
    Aromata aromata = new Aromata();

    private static final double bondLength = 3.0;
    private boolean debug = false;
    private int iterationLimit = 300;
    String label;

    /**
     * chooseRingOperation(). Decides which ring placement operation comes next.
     *
     * @param roots ring indices as Integer objects
     * @return operation code followed by the ring indices it concerns
     */

    Object[] chooseRingOperation(Vector roots) {
        // The four searches run in a fixed priority: adjacency code 2, then codes above 2, then
        // code 1, then the ring with the largest sumBondExcess. The first matching pair in roots
        // order wins, with p0 as the outer loop. Returns "b" or "s" with {r1, r0}, "f" with a ring
        // list, "1" with one ring, or "e" when roots is empty or every ring in it has rD set.
        MoleculeGraph graph = this.graph;
        int maxExcess;

        int sz = roots.size();

        // ring sharing a bond with an already placed ring
        for (int p0 = 0; p0 < sz; p0++) {
            for (int p1 = 0; p1 < sz; p1++) {
                int r0 = ((Integer) roots.elementAt(p0)).intValue();
                int r1 = ((Integer) roots.elementAt(p1)).intValue();
                if (ringAdjacency[r0][r1] == 2 && (rD[r0]) && (!rD[r1])) {
                    MolAtom a1 = null;

                    MolAtom[] R = ringAtoms[r0];
                    MolAtom[] Z = ringAtoms[r1];

                    // Shared atoms plus the rest of Z never exceed Z.length, so nR cannot overflow
                    // while the ring is rebuilt.
                    MolAtom[] nR = new MolAtom[Z.length];
                    int nP = 0;
                    for (int a = 0; a < R.length; a++) {
                        if (containsIdentical(Z, R[a])) {
                            nR[nP++] = R[a];
                        }
                    }

                    graph.indexOf(nR[0]);
                    // The walk starts from the second shared atom, so the rebuilt ring lists the
                    // shared atoms first and then the rest in neighbour order. This relies on at
                    // least two shared atoms.
                    int i1 = graph.indexOf(nR[1]);
                    for (int a = 0; a < Z.length; a++) {
                        // Clearing the shared atoms in Z keeps findNeighbourIndex from stepping
                        // back onto them. The walk ends when the current atom has no uncleared
                        // neighbour left in Z. Z is still the array held in ringAtoms[r1] until it
                        // is replaced below.
                        if (Z[a] == nR[0] || Z[a] == nR[1]) Z[a] = null;
                    }
                    int ni = -1;
                    while ((ni = findNeighbourIndex(i1, Z)) >= 0) {
                        nR[nP++] = Z[ni];
                        a1 = Z[ni];
                        Z[ni] = null;

                        i1 = graph.indexOf(a1);
                    }
                    // to make sure to add the atoms in the right order
                    ringAtoms[r1] = nR;

                    Object[] retObjList = new Object[]{"b", new Integer(r1), new Integer(r0)};
                    sR[r1] = true;
                    return retObjList;
                }
            }
        }

        // fill cycles of 3 or more rings branching the previously added
        for (int p0 = 0; p0 < sz; p0++) {
            for (int p1 = 0; p1 < sz; p1++) {
                int r0 = ((Integer) roots.elementAt(p0)).intValue();
                int r1 = ((Integer) roots.elementAt(p1)).intValue();
                if (ringAdjacency[r0][r1] > 2 && (rD[r0]) && (!rD[r1])) {

                    Vector rings2addF = new Vector();
                    rings2addF.addElement(new Integer(r0));
                    rings2addF.addElement(new Integer(r1));

                    // rings2addF grows inside this loop and size() is read again on each pass. It
                    // collects every ring in roots reachable through adjacency codes above 2.
                    // containsInteger keeps entries unique, which bounds the loop.
                    for (int pi = 0; pi < rings2addF.size(); pi++) {
                        int rx = ((Integer) rings2addF.elementAt(pi)).intValue();
                        for (int q = 0; q < sz; q++) {
                            int ry = ((Integer) roots.elementAt(q)).intValue();
                            if (ringAdjacency[rx][ry] > 2) {
                                if (!containsInteger(rings2addF, ry)) {
                                    rings2addF.addElement(new Integer(ry));
                                }
                            }
                        }
                    }
                    // make an array with unused rings
                    Object[] rTC = new Object[rings2addF.size() + 1];
                    int l = 0;
                    rTC[l] = "f";
                    // Only rings without rD set are copied, so r0 itself is dropped. For example,
                    // a closure {r0, r1, r5} with only r0 flagged yields {"f", r1, r5}, trimmed to
                    // that length by the copy below.
                    for (int i = 0; i < rings2addF.size(); i++) {
                        int r = ((Integer) rings2addF.elementAt(i)).intValue();
                        if (!rD[r])
                            rTC[++l] = rings2addF.elementAt(i);
                    }
                    Object[] rTC2 = new Object[l + 1];
                    System.arraycopy(rTC, 0, rTC2, 0, l + 1);
                    return rTC2;
                }
            }
        }

        // ring sharing a single atom with an already placed ring
        for (int p0 = 0; p0 < sz; p0++) {
            for (int p1 = 0; p1 < sz; p1++) {
                int r0 = ((Integer) roots.elementAt(p0)).intValue();
                int r1 = ((Integer) roots.elementAt(p1)).intValue();
                if (ringAdjacency[r0][r1] == 1 && (rD[r0]) && (!rD[r1])) {

                    MolAtom[] Z = ringAtoms[r0];
                    MolAtom[] R = ringAtoms[r1];
                    int numberr;
                    int p = 0;
                    // p ends as the graph index of the last atom of R that also lies in Z. If none
                    // is found it stays 0 and graph atom 0 is used.
                    for (int i = 0; i < R.length; i++) {
                        if (containsIdentical(Z, R[i])) {
                            numberr = graph.indexOf(R[i]);
                            p = numberr;

                        }
                    }
                    int z = p;
                    MolAtom lastAtom = graph.getAtom(z);
                    // The rotation is done in place on ringAtoms[r1], putting the shared atom at
                    // R[0].
                    rotateRingToAtom(R, lastAtom);
                    Object[] retObjList = new Object[]{"s", new Integer(r1), new Integer(r0)};
                    sR[r1] = true;
                    return retObjList;
                }
            }
        }

        // last resort choose the most substituted ring
        maxExcess = -1;
        int indx = -1;
        int max = -1;
        // max starts at -1, so any ring with a sum of 0 or more can be picked. On equal sums the
        // earlier ring in roots is kept.
        for (int p0 = 0; p0 < sz; p0++) {
            int r0 = ((Integer) roots.elementAt(p0)).intValue();
            if ((rD[r0])) continue;
            int n = sumBondExcess(ringAtoms[r0]);
            if (n > max) {
                max = n;
                indx = r0;
            }
        }

        if (indx > -1) {
            // Z is the most substituted ring
            Object[] retObjList = new Object[2];
            retObjList[0] = "1";
            retObjList[1] = new Integer(indx);

            MolAtom[] Z = ringAtoms[indx];
            sR[indx] = true;
            // sR stays true only when the chosen ring has no adjacency code above 2 with any ring.
            // Setting i to the length ends the scan at the first such code.
            for (int i = 0; i < ringAdjacency[indx].length; i++) {
                if (ringAdjacency[indx][i] > 2) {
                    sR[indx] = false;
                    i = ringAdjacency[indx].length;
                }
            }
            return retObjList;
        }

        // no operation can be done now
        return new Object[]{"e", null};
    }

    /**
     * rotate array of atoms that represents ring to have <code>atom</code> to be <code>R[0]</code>
     */
    static void rotateRingToAtom(MolAtom[] R, MolAtom atom) {
        // Example: R = {a, b, c, d} and atom c give m = 2, and R becomes {c, d, a, b}. The result
        // is copied back into R, so every holder of that array sees the new order.
        MolAtom[] nR = new MolAtom[R.length];
        int n = R.length;
        int m = indexOfAtom(atom, R);
        if (m < 0) {
            System.err.println("Error in rearranging the Ring");
        }
        MolAtom[] newR = new MolAtom[n];
        System.arraycopy(R, m, newR, 0, n - m);
        System.arraycopy(R, 0, newR, n - m, m);
        System.arraycopy(newR, 0, R, 0, n);
    }

    /**
     * inverse the order of atoms in ring, keeping the first atom in place.
     */
    void reverseRing(int n) {
        // Example: {a, b, c, d} becomes {a, d, c, b}. A new array replaces ringAtoms[n] and the
        // old array is left unchanged.
        MolAtom[] Z = ringAtoms[n];
        MolAtom[] nZ = new MolAtom[Z.length];
        nZ[0] = Z[0];
        for (int i = 1; i < Z.length; i++) {
            nZ[nZ.length - i] = Z[i];
        }
        ringAtoms[n] = nZ;
    }

    static boolean containsIdentical(Object[] array, Object obj) {
        // Compares by reference, not equals(). A null array contains nothing.
        if (array != null) {
            for (Object anArray : array) {
                if (anArray == obj) return true;
            }
            return false;
        } else {
            return false;
        }
    }

    static int indexOfIdentical(Object[] array, Object obj) {
        // A null obj gives -1 even if the array holds null entries.
        if (obj != null) {
            int n = array.length;
            for (int i = 0; i < n; i++)
                if (array[i] == obj) return i;
            return -1;
        } else
            return -1;
    }

    static boolean containsInt(int[] array, int i1) {
        for (int anArray : array) {
            if (anArray == i1) return true;
        }
        return false;
    }

    static boolean containsPair(int[] f1, int i1, int[] f2, int i2) {
        // f1 and f2 are parallel arrays read at the same index, and f2 must be at least as long as
        // f1.
        for (int i = 0, n = f1.length; i < n; i++) {
            if (f1[i] == i1 && f2[i] == i2) return true;
        }
        return false;
    }

    static int countSetBits(BitSet b) {
        // size() is the bit capacity and every set bit lies below it, so this equals
        // BitSet.cardinality().
        int count = 0;
        for (int i = 0, n = b.size(); i < n; i++) {
            if (b.get(i)) count++;
        }
        return count;
    }

    static boolean containsInteger(Vector array, int i1) {
        int n = array.size();
        for (int i = 0; i < n; i++) if (((Integer) array.elementAt(i)).intValue() == i1) return true;
        return false;
    }

    static void removeInteger(Vector array, int i1) {
        // Walks from the end so a removal does not shift the elements not yet visited.
        for (int i = array.size() - 1; i > 0; i--) {
            if (((Integer) array.elementAt(i)).intValue() == i1) array.removeElementAt(i);
        }
    }

    /**
     * return the index of <code>atom</code> in <code>R</code>
     */
    static int indexOfAtom(MolAtom atom, MolAtom[] R) {
        int n = R.length;
        for (int i = 0; i < n; i++) {
            if (R[i] == atom) return i;
        }
        return -1;
    }

    /**
     * find a neighbour of an atom among <code>Atoms</code> and return its index in <code>Atoms</code>
     *
     * @param Atoms     is a collection of MolAtom objects
     * @param fixedRing index of the atom whose neighbours are searched
     * @return index of the first neighbour found in <code>Atoms</code> or -1 if there is none
     */
    int findNeighbourIndex(int fixedRing, MolAtom[] Atoms) {
        MoleculeGraph graph = this.graph;
        int foundNbrInd = -1;
        int ringAtomCount = Atoms.length;
        int ringNbrCount = fixedRingNbrs[fixedRing].length;
        // Neighbours are tried in the order of fixedRingNbrs, so that order, not the position in
        // Atoms, decides which match is returned.
        for (int i1 = 0; i1 < ringNbrCount; i1++) {
            for (int i2 = 0; i2 < ringAtomCount; i2++) {
                if (Atoms[i2] == graph.getAtom(fixedRingNbrs[fixedRing][i1])) {
                    foundNbrInd = i2;
                    return foundNbrInd;
                }
            }
        }
        return foundNbrInd;

    }

    void collectStereoBonds(Vector ezBonds, Vector bigMacro32StereoBonds, int[][] rings, int[][] ringBonds) {
        MoleculeGraph graph = this.graph;
        for (int i = 0, n = rings.length; i < n; i++) {
            int[] ring = rings[i];
            int len = ring.length;
            for (int j = 0; j < len; j++) {
                // bi, bj and bk are the previous, current and next ring atoms, with wrap-around.
                // l2 is the atom two steps ahead. For l <= 0, ring[-l] wraps: in an 8-ring, j = 7
                // gives l = -1 and ring[1].
                int bi = j == 0 ? ring[ring.length - 1] : ring[j - 1];
                int bj = ring[j];
                int bk = j == ring.length - 1 ? ring[0] : ring[j + 1];
                int l = ring.length - 1 - (j + 1);
                int l2 = l > 0 ? ring[j + 2] : ring[-l];

                int b_id = ringBonds[bj][bk];
                MolBond bond = graph.getBond(b_id);
                // Only double bonds in rings larger than 6 are checked. Each hit is stored as
                // {bond index, ring index}.
                if (bond.getType() == 2 && ring.length > 6) {
                    if (matchesStereoFlag32(bi, bj, bk, l2, graph)) {
                        int[] ezBond = new int[]{b_id, i};
                        ezBonds.addElement(ezBond);
                    }
                }
            }
            if (ring.length > 10) {
                // For rings larger than 10, a bond is kept when it matches flag 64 and the double
                // bonds ring[j-2]-ring[j-1] and ring[j+2]-ring[j+3] both match flag 32. The
                // offsets wrap the same way, e.g. j = 0 gives bi2 = ring[length - 3].
                for (int j = 0; j < len; j++) {
                    int bi = j == 0 ? ring[ring.length - 1] : ring[j - 1];
                    int bj = ring[j];
                    int bk = j == ring.length - 1 ? ring[0] : ring[j + 1];
                    int b1 = ring.length - 1 - (j + 1);
                    int k1 = b1 > 0 ? ring[j + 2] : ring[-b1];

                    int b_id = ringBonds[bj][bk];
                    int l1 = j - 3;
                    int bi2 = l1 < 0 ? ring[ring.length + l1] : ring[j - 3];
                    int bi1 = j - 2;
                    int bj2 = bi1 < 0 ? ring[ring.length + bi1] : ring[j - 2];
                    int k2 = bi;
                    int l2 = bj;
                    int k3 = bk;
                    int l3 = k1;

                    int b3 = ring.length - 1 - (j + 2);
                    int k4 = b3 > 0 ? ring[j + 3] : ring[-b3];

                    int b4 = ring.length - 1 - (j + 3);
                    int l5 = b4 > 0 ? ring[j + 4] : ring[-b4];
                    if (matchesStereoFlag64(bi, bj, bk, k1, graph)) {
                        if (matchesStereoFlag32(bi2, bj2, k2, l2, graph)) {
                            if (matchesStereoFlag32(k3, l3, k4, l5, graph)) {
                                int[] bigMacro32StereoBond = new int[]{b_id, i};
                                bigMacro32StereoBonds.addElement(bigMacro32StereoBond);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tells if the double bond between <code>bj</code> and <code>bk</code> gets stereo flag 32
     * for the reference atoms <code>bi</code> and <code>l</code>.
     */
    boolean matchesStereoFlag32(int bi, int bj, int bk, int l, MoleculeGraph graph) {
        // Only bits 0x60 of the transformed flags are compared, so a value with both bits set
        // matches neither 32 nor 64. A bond that is not double never matches.
        MolBond bond2 = graph.getBond(bondIndex[bj][bk]);
        if (bond2.getType() == 2) {
            int bij = bondFlags[bondIndex[bj][bk]];
            int ii = bond2.transformCT(graph.getNode(bi), graph.getNode(l), bij);
            if ((ii & 0x60) == 32) {
                return true;
            }
        }
        return false;
    }

    boolean matchesStereoFlag64(int bi, int bj, int bk, int l, MoleculeGraph graph) {
        MolBond bond2 = graph.getBond(bondIndex[bj][bk]);
        if (bond2.getType() == 2) {
            int bij = bondFlags[bondIndex[bj][bk]];
            int ii = bond2.transformCT(graph.getNode(bi), graph.getNode(l), bij);
            if ((ii & 0x60) == 64) {
                return true;
            }
        }
        return false;
    }

    void initRings(int[][] rings) {
        // ringAtoms and sR must already hold at least rings.length slots, and bondIndex must give
        // a bond for each pair of consecutive ring atoms, including last to first. Rings found
        // aromatic get sR set; other sR entries are left as they were.
        MoleculeGraph graph = this.graph;
        int atomCount = graph.getAtomCount();
        ringAtomBits = new BitSet[rings.length];

        /** Record minimal ring size for each ring bond */
        atomFlags = new int[graph.getBondCount()];

        for (int r = 0, n = rings.length; r < n; r++) {
            ringAtomBits[r] = new BitSet(atomCount);

            int[] ring = rings[r];
            MolAtom[] nR = new MolAtom[ring.length];

            if (aromata.isAromaticRing(ring, this.graph, bondIndex)) {
                sR[r] = true;
            }
            for (int j = 0, n2 = ring.length; j < n2; j++) {
                int bj = ring[j];
                int bjm = j == n2 - 1 ? ring[0] : ring[j + 1];

                int j_id = bondIndex[bj][bjm];

                // atomFlags is indexed by bond, and 0 means not yet in any ring, so each bond
                // keeps its smallest ring size. A bond in a 5- and a 6-membered ring ends with 5.
                if (atomFlags[j_id] == 0 || atomFlags[j_id] > n2)
                    atomFlags[j_id] = n2;

                nR[j] = graph.getAtom(bj);
                ringAtomBits[r].set(bj);
            }
            ringAtoms[r] = nR;

        }
        buildRingIndex(rings);
    }

    /**
     * return  atom in b1 or b2 which would be shared by bonds b1 and b2. If this atom is
     * <code>null</code> atom then the bonds are not connected.
     */
    MolAtom getSharedAtom(MolBond b1, MolBond b2) {
        if (b1.getNode1() == b2.getNode1()) return b1.getAtom1();
        if (b1.getNode1() == b2.getNode2()) return b1.getAtom1();
        if (b1.getNode2() == b2.getNode1()) return b2.getAtom1();
        if (b1.getNode2() == b2.getNode2()) return b2.getAtom2();
        return null;
    }

    /** calculate the angles at the atoms of a ring */
    void calcRingAngles(MolAtom[] Ring) {
        CGraph graph = this.graph;
        // Each atom gets the angle between its bonds to the previous and next ring atoms, wrapping
        // at both ends, so the sign of every angle follows the ring's direction.
        for (int i = 0, n = Ring.length; i < n; i++) {

            MolAtom a1 = i == 0 ? Ring[Ring.length - 1] : Ring[i - 1];
            MolAtom a2 = Ring[i];
            MolAtom a3 = i == Ring.length - 1 ? Ring[0] : Ring[i + 1];
            int n1 = graph.indexOf(a1);
            int n2 = graph.indexOf(a2);
            int n3 = graph.indexOf(a3);
            setRingAngle(n1, n2, n3);
        }
    }

    /**
     * This method checks, if the angle between bonds is already set in the angles array. If not specified the anlge is calculated.
     */
    void setRingAngle(int n1, int n2, int n3) {
        MoleculeGraph graph = this.graph;
        MolAtom a1 = graph.getAtom(n1);
        MolAtom a2 = graph.getAtom(n2);
        MolAtom a3 = graph.getAtom(n3);
        int b1 = bondIndex[n1][n2];
        int b2 = bondIndex[n2][n3];
        // A bond index of -1 means no bond, and an entry of 0 counts as unset, so the first value
        // stored for a bond pair is kept.
        if (b1 != -1 && b2 != -1 && angles[b1][b2] == 0) {
            double r0 = Math.atan2(a1.getY() - a2.getY(), a1.getX() - a2.getX());
            double r2 = Math.atan2(a3.getY() - a2.getY(), a3.getX() - a2.getX());
            double rotAngle = r2 - r0;
            // The difference is brought into [-π, π]. For example, r0 = 0 and r2 = 3π/2 give -π/2,
            // stored as π/2 for (b1, b2) and -π/2 for (b2, b1).
            if (rotAngle > Math.PI) rotAngle = rotAngle - 2 * Math.PI;
            if (rotAngle < -Math.PI) rotAngle = rotAngle + 2 * Math.PI;
            angles[b1][b2] = -rotAngle;
            angles[b2][b1] = rotAngle;
        }
    }

    double solveParameter(double alpha, int n) {
        double fstep, a, fp, l;
        double eps, scr, lr;
        int i;

        // Step search for a: starting at 2 with a step of 1 that halves every round, a moves down
        // when the residual beat the previous round and up otherwise. It stops when the residual
        // is below 0.01, a is 0.01 or less, or after 100 rounds. Since the steps sum to less than
        // 2, a stays between 0 and 4. Returns 0 when alpha / n is 1 or more.
        eps = 0.01;
        l = alpha / n;
        a = 2.0;
        fstep = 1.0;
        fp = 10;
        i = 0;
        lr = 999;
        if (1.0 > alpha / n) {
            do {
                scr = Math.abs(2 * (a * a + l * l) + (n - 2) * (l * l + 4 * (a * a)) - n);
                if (scr < lr) a = a - fstep;
                else a = a + fstep;
                fstep = fstep / 2;
                i++;
                lr = scr;
            } while (scr > eps && a > 0.01 && i < 100);
        } else a = 0;
        return a;
    }

    boolean eliminateCoincidingPoints(MoleculeGraph graph) {
        // Returns true when a bond overlap, a last ring of more than 7 atoms, a bad bond length or
        // a distorted ring remains. separateOverlaps in the finally block runs on every exit,
        // including the early returns and a caught NullPointerException. The early returns skip
        // the clearing of atomList2 and bondPath at the end.
        boolean succ = false;
        CTransform3D ct = new CTransform3D();
        Vector nodes1 = new Vector();
        Vector nodes2 = new Vector();
        Vector pairs = new Vector();
        int count = 0;
        collectClosePairs(graph, nodes1, nodes2, pairs, atomFlags2);
        try {
            MoleculeGraph g1 = new MoleculeGraph();
            MoleculeGraph g2 = new MoleculeGraph();
            MoleculeGraph g3 = new MoleculeGraph();

            for (int k = 0; k < pairs.size(); k++) {
                char[] state = new char[2];
                g1.removeAll();
                g2.removeAll();
                state = (char[]) pairs.elementAt(k);

                // Only pairs whose two entries are both 'r' are moved here; this loop skips all
                // others.
                if (state[0] == 'r' && state[1] == 'r') {
                    collectFrontier(g1,
                            (MolAtom) nodes1.elementAt(k));
                    collectFrontier(g2,
                            (MolAtom) nodes2.elementAt(k));

                    DPoint3 center1 = g1.calcCenter();
                    DPoint3 center2 = g2.calcCenter();
                    double x1 = center1.x;
                    double x2 = center2.x;
                    double y1 = center1.y;
                    double y2 = center2.y;
                    // radius is the starting distance between the two frontier centres, used to
                    // choose the rotation direction.
                    double radius = (double) Math.sqrt((x1 - x2) * (x1 - x2) +
                            (y1 - y2) * (y1 - y2));
                    MolAtom pivot = null;
                    if (atomList2.size() < 2) {
                        return true;
                    } else {
                        if (atomList2.size() != 2) {
                            // With more than two atoms in atomList2, the pivot is the last one,
                            // scanning from the end, whose path bond passes reachesFrontier. With
                            // exactly two, the first atom is used without a test.
                            for (int l = atomList2.size() - 1; l >= 0; l--) {
                                Vector pathBonds = new Vector();
                                pathBonds.addElement(bondPath.elementAt(l));
                                if (reachesFrontier(
                                        (MolAtom) atomList2.
                                                elementAt(l), pathBonds, false)) {
                                    pivot = (MolAtom) atomList2.
                                            elementAt(l);
                                }
                                remainingElements(g3,
                                        pivot, (MolBond)
                                        bondPath.elementAt(l));
                                if (pivot != null) {

                                    break;
                                }
                            }
                        } else {
                            pivot = (MolAtom) atomList2.
                                    elementAt(0);

                        }
                        if (pivot != null) {
                            // g3 is turned by 0.2 rad about the pivot. If that brings the centres
                            // closer, it is turned by -0.4, ending 0.2 rad the other way from
                            // where it began.
                            ct.setRotation(0, 0, 1, 0.2);
                            ct.setRotationCenter(new DPoint3(pivot.
                                    getX(), pivot.
                                    getY(), 0));
                            g3.
                                    transform(ct);
                            center1 = g1.calcCenter();
                            center2 = g2.calcCenter();
                            x1 = center1.
                                    x;
                            x2 = center2.
                                    x;
                            y1 = center1.
                                    y;
                            y2 = center2.
                                    y;
                            if ((double) (java.lang.Math.
                                    sqrt((x1 - x2) * (x1 - x2) +
                                            (y1 - y2) * (y1 - y2)))
                                    < radius) {
                                ct.setRotation(0, 0, 1, -0.4);
                                ct.setRotationCenter(new DPoint3(pivot.getX(), pivot.getY(), 0));
                                g3.transform(ct);
                            }

                            // After each move the close pairs are collected again and the scan
                            // restarts on the fresh list, at most 100 times. The 100th move sets k
                            // past the end.
                            nodes1.removeAllElements();
                            nodes2.removeAllElements();
                            pairs.removeAllElements();
                            collectClosePairs(graph, nodes1, nodes2, pairs, atomFlags2);
                            count++;
                            if (count < 100) k = 0;
                            else k = pairs.size();
                        } else {
                            return true;
                        }
                    }
                }
            }
        } catch (NullPointerException en) {
            if (debug)
                System.err.println("Cannot evaluate heuristic for eliminating coinciding points ");
        } finally {
            separateOverlaps(graph, 100, nodes1, nodes2, pairs, atomFlags2);
        }
        if (succ != true) {
            if (hasBondOverlap(graph))
                succ = true;

        }
        if (succ == false && ringAtoms.length > 0 && ringAtoms[ringAtoms.length - 1].length > 7) {
            succ = true;
        }
        if (succ == false && hasBadBondLength())
            succ = true;
        if (succ == false && hasDistortedRing())
            succ = true;
        atomList2.removeAllElements();
        bondPath.removeAllElements();
        return succ;
    }
}
