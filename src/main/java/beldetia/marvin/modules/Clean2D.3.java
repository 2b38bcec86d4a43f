package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

/**
 * Calculates two-dimensional coordinates for molecules.
 */
public class Clean2D extends MarvinModule implements StereoConstants {
    private boolean debug = false;
    private boolean timeLimitEnabled = true;
    private long timeLimit = 5000;       // milliseconds
    private int maxIterations = 1000;
    private boolean iterationLimitSet = false;
    private boolean branchLimitEnabled = false;
    private int branchLimit2 = 100;
    private int iterationLimit = 300;

    MoleculeGraph graph;
    double[][] angles;
    int[] atomFlags2;
    int[][] addedAtomNeighbors;
    boolean[] ringDone;
    MolBond[] ringBonds;
    int[][] adjacency;
    int[][] bondIndex;
    int[] atomVisits;
    Vector bondList;
    MolAtom[][] ringAtoms;
    BitSet[] ringAtomSets;

    int mode2 = 1;
    Vector atomList;
    int[][] neighborIndices;

    /**
     * Recursively places ring atoms in order. Each call places atoms[2] from the bonds
     * atoms[0]-atoms[1] and atoms[1]-atoms[2], then recurses without the first atom. It returns 1
     * on success and 0 when no rotation avoids crossings or ring overlaps, so the caller rotates
     * its own bond. It returns -1 on a time or step limit, which unwinds every caller. stepCount
     * is passed by value, so its increments only count for deeper calls.
     */
    int drawRing(MolAtom[] atoms, int ringIndex, long startTime, int stepCount) {
        MoleculeGraph g = graph;

        // Elapsed time since startTime is compared with timeLimit, 5000 ms by default.
        if (timeLimitEnabled && System.currentTimeMillis() - timeLimit > startTime) {
            if (debug) {
                System.err.println("Time limit reached during ring drawing.");
            }
            return -1;
        }
        // Only enforced when iterationLimitSet is true, which it is not by default.
        if (iterationLimitSet && stepCount > maxIterations) {
            if (debug) {
                System.err.println("Step limit reached during ring drawing.");
            }
            return -1;
        }

        int length = atoms.length;
        boolean onOtherRing = false;
        boolean bondCrossing = false;
        int m = 1;
        boolean alreadyPlaced = false;
        int retryCount = 0;

        if (length > 2) {
            MolAtom a1;
            MolAtom a2;
            int i1;
            MolBond b1;
            int i2;
            MolBond b2;

            a1 = atoms[1];
            a2 = atoms[2];
            i1 = bondIndex[g.indexOf(atoms[0])][g.indexOf(a1)];
            b1 = g.getBond(i1);
            i2 = bondIndex[g.indexOf(a1)][g.indexOf(a2)];
            b2 = g.getBond(i2);
            if (!bondList.contains(b2)) {
                bondList.addElement(b2);
            }

            do {
                if (a2.getZ() != 2) {
                    do {
                        // rotate the bond by 20 degrees after a failed placement
                        if (onOtherRing || bondCrossing || m == 0) {
                            angles[i1][i2] += Math.PI / 9;
                            angles[i2][i1] = -angles[i1][i2];
                            a2.setZ(1);
                            retryCount++;
                            stepCount++;
                        }
                        placeAtom(g, a1, a2, b1, b2, angles);

                        bondCrossing = checkLastBondCrossing(bondList);
                        onOtherRing = isInsideOtherRing(a2, ringIndex);
                        // 18 steps of PI/9 make a full turn. The bond is taken back out of
                        // bondList and a2 made pending again so the caller can rotate its own
                        // bond. The 18th placement is never tested.
                        if (retryCount == 18) {
                            bondList.removeElement(bondList.lastElement());
                            a2.setZ(1);
                            return 0;
                        }
                    } while (bondCrossing || onOtherRing);
                } else {
                    alreadyPlaced = true;
                }

                MolAtom[] atoms2 = new MolAtom[length - 1];
                System.arraycopy(atoms, 1, atoms2, 0, length - 1);
                m = drawRing(atoms2, ringIndex, startTime, stepCount);
                if (m == -1) {
                    int a2Index = g.indexOf(a2);
                    // Atoms with bit 4 set in atomFlags2 keep Z 2 and stay placed while unwinding.
                    if ((atomFlags2[a2Index] & 4) == 0) {
                        a2.setZ(1);
                    }
                    return -1;
                }
                m = m == 0 ? 0 : 1;

                // An atom placed before this call cannot be rotated here, so a failure below it is
                // returned as -1, which also stops every caller.
                if (alreadyPlaced) {
                    if (m == 0) {
                        return -1;
                    }
                } else if (m == 0) {
                    int a2Index = g.indexOf(a2);
                    if ((atomFlags2[a2Index] & 4) == 0) {
                        a2.setZ(1);
                    }
                }
            } while (m == 0);
        } else if (ringBonds.length > 0 && !bondList.contains(ringBonds[0])) {
            bondList.addElement(ringBonds[0]);
            bondCrossing = checkLastBondCrossing(bondList);
            if (bondCrossing) {
                bondList.removeElement(bondList.lastElement());
                return 0;
            }
        }

        return 1;
    }

    /**
     * Places the far end of `bond` if it is pending, then spreads from it. When flags is non-null,
     * `flag` is ORed into the entry of each atom placed.
     */
    void propagateFromBond(MoleculeGraph graph, MolAtom atom, MolBond bond, MolBond bond1,
                                  double[][] angles, int[] flags, int flag) {
        MolBond b = bond;
        MolAtom a = (MolAtom) b.getOtherNode(atom);

        int ai = graph.indexOf(a);
        if (a.getZ() == 1) {
            placeAtom(graph, atom, a, bond1, b, angles);
            if (flags != null) {
                flags[ai] |= flag;
            }
            propagateFromAtom(graph, ai, b, angles, flags, flag);
        }

    }

    /**
     * Depth-first placement of every pending neighbour reachable through pending atoms, each
     * placed relative to the bond it was reached by. placeAtom sets Z to 2, so each atom is placed
     * once and cycles end. Recursion depth grows with chain length.
     */
    void propagateFromAtom(MoleculeGraph graph, int atomIndex, MolBond bond,
                                  double[][] angles, int[] flags, int flag) {
        MolAtom atom = graph.getAtom(atomIndex);
        int neighborCount = adjacency[atomIndex].length;
        for (int i = 0; i < neighborCount; i++) {
            int neighborIndex = adjacency[atomIndex][i];
            MolBond bond1 = graph.getBond(bondIndex[atomIndex][neighborIndex]);
            MolAtom neighor = graph.getAtom(neighborIndex);
            if (neighor.getZ() == 1) {
                placeAtom(graph, atom, neighor, bond, bond1, angles);
                if (flags != null) {
                    flags[neighborIndex] |= flag;
                }
                propagateFromAtom(graph, neighborIndex, bond1, angles, flags, flag);
            }
        }
    }

    /**
     * Places the pending atoms beyond `atom`, reached through `bond`, rotating each new bond in 30
     * degree steps until it neither crosses a bond in vector nor lands in a ring. The return codes
     * match drawRing.
     */
    int drawBranch(MolAtom atom, MolBond bond, Vector vector, long startTime, int stepCount) {
        MoleculeGraph g = graph;
        // Counts rotations across all bonds of this atom together, not per bond.
        int loopCount = 0;
        int atomIndex = g.indexOf(atom);
        if (timeLimitEnabled && System.currentTimeMillis() - timeLimit > startTime) {
            if (debug) {
                System.err.println("Time limit reached during branch drawing.");
            }
            return -1;
        }

        // Only enforced when branchLimitEnabled is true, which it is not by default.
        if (branchLimitEnabled && stepCount > branchLimit2) {
            if (debug) {
                System.err.println("Step limit reached during branch drawing.");
            }
            return -1;
        }

        int neighborCount = atom.getBondCount();
        for (int i = 0; i < neighborCount; i++) {
            MolBond bond1 = (MolBond) atom.getEdge(i);
            MolAtom atom1 = (MolAtom) bond1.getOtherNode(atom);
            boolean onRing = false;
            boolean bondCrossing = false;
            int retryCount = 1;

            // A ring bond with both ends placed is recorded once and its rings marked done. If it
            // crosses an earlier bond the marks are undone and 0 is returned.
            if (isRingBond(ringBonds, bond1) && atom.getZ() == 2 && atom1.getZ() == 2 && !vector.contains(bond1)) {
                vector.addElement(bond1);
                int[] commonRings = commonRings(bond1);
                int crl = commonRings.length;
                for (int j = 0; j < crl; j++) {
                    ringDone[commonRings[j]] = true;
                }
                boolean lc = checkLastBondCrossing(vector);
                if (lc) {
                    vector.removeElement(vector.lastElement());
                    for (int j = 0; j < crl; j++) {
                        ringDone[commonRings[j]] = false;
                    }
                    return 0;
                }
            }

            if (bond1 != bond && atom1.getZ() == 1) {

                vector.addElement(bond1);
                do {
                    int i1 = g.indexOf(bond);
                    int i2 = g.indexOf(bond1);
                    // atomVisits is indexed by bond. A bond with a nonzero entry is never rotated,
                    // so any crossing, ring overlap or failure below it returns 0 at once.
                    if (atomVisits[i2] == 0) {
                        // rotate the bond by 30 degrees after a failed placement
                        if (onRing || bondCrossing || retryCount != 1) {
                            angles[i1][i2] += Math.PI / 6;
                            angles[i2][i1] = -angles[i1][i2];
                            atom1.setZ(1);
                            loopCount++;
                            stepCount++;
                        }
                    } else if (retryCount == 0) {
                        vector.removeElement(vector.lastElement());
                        atom1.setZ(1);
                        return 0;
                    }

                    placeAtom(g, atom, atom1, bond, bond1, angles);

                    onRing = isInsideAnyRing(atom1, neighborIndices[atomIndex]);
                    bondCrossing = checkLastBondCrossing(vector);
                    // 12 steps of PI/6 make a full turn.
                    if (loopCount == 12 || (atomVisits[i2] != 0 && (bondCrossing || onRing))) {
                        vector.removeElement(vector.lastElement());
                        atom1.setZ(1);
                        return 0;
                    }

                    if (!bondCrossing && !onRing) {
                        int m;
                        m = drawBranch(atom1, bond1, vector, startTime, stepCount);
                        if (m == -1) {
                            atom1.setZ(1);
                            return -1;
                        }
                        m = m == 0 ? 0 : 1;
                        // A failure below (0) keeps the loop going with a rotated bond; success
                        // ends it.
                        retryCount = m;

                        if (m != 0) {
                            break;
                        }
                    }
                } while (true);
            }
        }

        return 1;
    }

    /**
     * Same placement loop as drawBranch for the single bond bond1, with no time check at this
     * level. The branch beyond it restarts its step count at 0. Unlike drawBranch it does not skip
     * bond1 when it equals bond.
     */
    int tryBranchClosure(MolAtom atom, MolBond bond, MolBond bond1, Vector vector, long startTime) {
        MoleculeGraph g = graph;
        boolean onRing = false;
        boolean bondCrossing = false;
        int retryCount = 1;
        int loopCount = 0;
        int atomIndex = g.indexOf(atom);

        MolAtom a2 = (MolAtom) bond1.getOtherNode(atom);
        if (isRingBond(ringBonds, bond1) && atom.getZ() == 2 && a2.getZ() == 2 && !vector.contains(bond1)) {
            vector.addElement(bond1);
            int[] commonRings = commonRings(bond1);
            int crl = commonRings.length;
            for (int j = 0; j < crl; j++) {
                ringDone[commonRings[j]] = true;
            }
            boolean lc = checkLastBondCrossing(vector);
            if (lc) {
                vector.removeElement(vector.lastElement());
                for (int j = 0; j < crl; j++) {
                    ringDone[commonRings[j]] = false;
                }
                return 0;
            }
        }
        if (a2.getZ() == 1) {
            vector.addElement(bond1);

            int i1 = g.indexOf(bond);
            int i2 = g.indexOf(bond1);
            do {
                if (atomVisits[i2] == 0) {
                    if (onRing || bondCrossing || retryCount != 1) {
                        angles[i1][i2] += Math.PI / 6;
                        angles[i2][i1] = -angles[i1][i2];
                        a2.setZ(1);
                        loopCount++;
                    }
                } else if (retryCount == 0) {
                    vector.removeElement(vector.lastElement());
                    a2.setZ(1);
                    return 0;
                }

                placeAtom(g, atom, a2, bond, bond1, angles);

                onRing = isInsideAnyRing(a2, neighborIndices[atomIndex]);
                bondCrossing = checkLastBondCrossing(vector);
                if (loopCount == 12 || (atomVisits[i2] != 0 && (bondCrossing || onRing))) {
                    vector.removeElement(vector.lastElement());
                    a2.setZ(1);
                    return 0;
                }

                if (!bondCrossing && !onRing) {
                    int m;

                    m = drawBranch(a2, bond1, vector, startTime, 0);
                    if (m == -1) {
                        a2.setZ(1);
                        return -1;
                    }
                    m = m == 0 ? 0 : 1;
                    retryCount = m;

                    if (m != 0) {
                        break;
                    }
                }
            } while (true);
        }
        return 1;
    }

    /**
     * Places `placed` at the desired length of bond1 from `atom`. The direction is the vector from
     * atom to the far end of `bond`, turned clockwise (y up) by angles[bond][bond1]. Example:
     * vector (1, 0) with angle PI/2 gives (0, -1), one bond length below `atom`. Atoms with Z 2
     * are never moved. If the two reference atoms coincide the magnitude is 0 and the coordinates
     * become NaN.
     */
    static void placeAtom(MoleculeGraph graph, MolAtom atom, MolAtom placed, MolBond bond, MolBond bond1,
                                 double[][] angles) {
        if (placed.getZ() != 2) {
            double bondLength = graph.getDesiredLength(bond1);
            MolAtom bondAtom = (MolAtom) bond.getOtherNode(atom);
            double dx = bondAtom.getX() - atom.getX();
            double dy = bondAtom.getY() - atom.getY();

            double angleRadians = angles[graph.indexOf(bond)][graph.indexOf(bond1)];

            double cosAngle = Math.cos(angleRadians);
            double sinAngle = Math.sin(angleRadians);
            double newX = cosAngle * dx + sinAngle * dy;
            double newY = cosAngle * dy - sinAngle * dx;

            double magnitude = Math.sqrt(newX * newX + newY * newY);
            // Z serves as placement state here: 2 is placed and 1 is waiting to be placed.
            placed.setXYZ(atom.getX() + newX / magnitude * bondLength, atom.getY() + newY / magnitude * bondLength, 2);
        }
    }

    /**
     * os[0] selects the case: "1" is the single ring os[1] and "f" is every ring index from os[1]
     * on. "b" bridges ring os[1] to os[2], "s" joins ring os[1] to os[2] at a spiro atom, and "e"
     * joins ring os[1] to atoms already placed. Each case marks its ring in ringDone.
     */
    void applyRingOp(Object[] os) {
        Object groupType = os[0];
        MoleculeGraph graph = this.graph;
        if (groupType == "1") {
            int ri = (Integer) os[1];
            MolAtom[] ringAtoms = this.ringAtoms[ri];
            setRingAngles(ringAtoms);
            ringDone[ri] = true;
        } else if (groupType == "f") {
            int osl = os.length;
            for (int j = 1; j < osl; j++) {
                int ri = (Integer) os[j];
                MolAtom[] ringAtoms = this.ringAtoms[ri];
                setRingAngles(ringAtoms);
                ringDone[ri] = true;
            }
        } else if (groupType == "b") {                      // bridging
            int ind1 = (Integer) os[1];
            MolAtom[] ringAtoms1 = this.ringAtoms[ind1];
            int ind2 = (Integer) os[2];
            MolAtom[] ringAtoms2 = this.ringAtoms[ind2];
            int ral2;
            int ia1ind;
            int ia2ind;
            int bi11;
            int k;
            int bi12;
            int bi13;
            int n;
            double maxi;


            // Interior angle of a regular polygon with that many atoms: 6 atoms give 2PI/3 (120
            // degrees) and 5 give 108 degrees.
            maxi = Math.PI - 2 * Math.PI / ringAtoms1.length;
            ia1ind = graph.indexOf(ringAtoms1[0]);
            ia2ind = graph.indexOf(ringAtoms1[1]);
            bi13 = bondIndex[ia1ind][ia2ind];
            bi12 = -1;
            ia1ind = graph.indexOf(ringAtoms1[1]);
            k = adjacency[ia1ind].length;
            // Finds the bond from ringAtoms1[1] into ring ind2, skipping the one back to
            // ringAtoms1[0]; the last match wins. Its angle sign decides which way ring ind1
            // turns.
            for (n = 0; n < k; n++) {
                int ia11 = adjacency[ia1ind][n];
                MolAtom a = graph.getAtom(ia11);
                if (ringAtomSets[ind2].get(ia11) && a != ringAtoms1[0]) {
                    bi12 = bondIndex[ia1ind][adjacency[ia1ind][n]];
                }
            }
            if (angles[bi13][bi12] > 0) {
                maxi = -maxi;
            }
            ral2 = ringAtoms1.length;
            int bi2;
            for (n = 2; n < ral2; n++) {
                bi11 = bondIndex[graph.indexOf(ringAtoms1[n - 2])][graph.indexOf(ringAtoms1[n - 1])];
                bi2 = bondIndex[graph.indexOf(ringAtoms1[n - 1])][graph.indexOf(ringAtoms1[n])];
                angles[bi11][bi2] = maxi;
                angles[bi2][bi11] = -maxi;
                if (ringAtoms1[n].getZ() != 2) {
                    ringAtoms1[n].setZ(1);
                }
            }

            bi11 = bondIndex[graph.indexOf(ringAtoms1[ral2 - 2])][graph.indexOf(ringAtoms1[ral2 - 1])];
            bi2 = bondIndex[graph.indexOf(ringAtoms1[ral2 - 1])][graph.indexOf(ringAtoms1[0])];
            angles[bi11][bi2] = maxi;
            angles[bi2][bi11] = -maxi;

            int[] is = new int[2];
            is[0] = bi11;
            is[1] = bi2;

            bi12 = bi2;
            bi13 = bondIndex[graph.indexOf(ringAtoms1[0])][graph.indexOf(ringAtoms1[1])];
            angles[bi12][bi13] = maxi;
            angles[bi13][bi12] = -maxi;

            is[0] = bi12;
            is[1] = bi13;
            ringDone[ind1] = true;
        } else if (groupType == "s") {              // spiro
            int ind1 = (Integer) os[1];              // spiro ring
            MolAtom[] ringAtoms1 = this.ringAtoms[ind1];
            int ind2 = (Integer) os[2];             // other ring
            MolAtom[] ringAtoms2 = this.ringAtoms[ind2];

            int ai1ind = graph.indexOf(ringAtoms1[0]);
            int[] ns = new int[2];
            int nsl = 0;
            int k = adjacency[ai1ind].length;
            // ns gets the first placed neighbour of the spiro atom, then a second placed one that
            // belongs to ring ind2.
            for (int i = 0; i < k; i++) {
                if (graph.getAtom(adjacency[ai1ind][i]).getZ() == 2 && nsl < 2) {
                    if (nsl < 1) {
                        ns[nsl++] = adjacency[ai1ind][i];
                    } else if (ringAtomSets[ind2].get(adjacency[ai1ind][i])) {
                        ns[nsl++] = adjacency[ai1ind][i];
                    }
                }
            }
            // This is a bond index despite the name: the bond ringAtoms1[0]-ringAtoms1[1].
            int commonAtomInd = bondIndex[ai1ind][graph.indexOf(ringAtoms1[1])];
            int ai1 = bondIndex[ai1ind][ns[0]];
            int ai2 = bondIndex[ai1ind][ns[1]];
            double maxi = Math.PI - 2 * Math.PI / ringAtoms1.length;

            // Angles of the new ring bond against both existing bonds. Example: angles[ai1][ai2] =
            // -2PI/3 with six ring atoms (maxi 2PI/3) gives PI from ai1 and -PI/3 from ai2.
            if (angles[ai1][ai2] < 0) {
                angles[ai1][commonAtomInd] = Math.PI + angles[ai1][ai2] / 2 + maxi / 2;
                angles[commonAtomInd][ai1] = -(Math.PI + angles[ai1][ai2] / 2 + maxi / 2);
                angles[ai2][commonAtomInd] = -(Math.PI + angles[ai1][ai2] / 2 - maxi / 2);
                angles[commonAtomInd][ai2] = Math.PI + angles[ai1][ai2] / 2 - maxi / 2;
            } else {
                angles[ai2][commonAtomInd] = Math.PI - angles[ai1][ai2] / 2 + maxi / 2;
                angles[commonAtomInd][ai2] = -(Math.PI - angles[ai1][ai2] / 2 + maxi / 2);
                angles[ai1][commonAtomInd] = -(Math.PI - angles[ai1][ai2] / 2 - maxi / 2);
                angles[commonAtomInd][ai1] = Math.PI - angles[ai1][ai2] / 2 - maxi / 2;
            }
            placeAtom(graph, ringAtoms1[0], ringAtoms1[1], graph.getBond(ai1), graph.getBond(commonAtomInd), angles);
            setRingAngles(ringAtoms1);
            ringDone[ind1] = true;
        } else if (groupType == "e") {
            int ind = (Integer) os[1];
            MolAtom[] ringAtoms = this.ringAtoms[ind];
            MolAtom ria = null;
            int i = 0;
            // find an atom of the ring that is already placed
            do {
                if (ringAtoms[i].getZ() == 2) {
                    ria = ringAtoms[i];
                }
                i++;
            } while (ria == null && i < ringAtoms.length);
            if (ria == null && debug) {
                System.err.println("No common bond found ");
            }

            rotateRingToAtom(ringAtoms, ria);

            // Keeps element 0 and reverses the rest, so [a, b, c, d] becomes [a, d, c, b]. Only
            // this.ringAtoms[ind] gets the new order; the local ringAtoms keeps the old one.
            if (ringAtoms[ringAtoms.length - 1].getZ() >= 1) {
                MolAtom[] reversed = new MolAtom[ringAtoms.length];
                int j = 0;
                for (int q = ringAtoms.length - 1; q > 0; q--) {
                    j++;
                    reversed[j] = ringAtoms[q];
                }
                reversed[0] = ringAtoms[0];
                this.ringAtoms[ind] = reversed;
            }

            setRingAngles(ringAtoms);

            MolAtom[] ringAtoms2 = new MolAtom[ringAtoms.length + 1];
            System.arraycopy(ringAtoms, 0, ringAtoms2, 1, ringAtoms.length);
            i = 0;
            // find the placed neighbor that closes the ring
            do {
                ringAtoms2[0] = ((MolAtom) ringAtoms[0].getLigand(i)).getZ() == 2 ? (MolAtom) ringAtoms[0].getLigand(i)
                        : ringAtoms2[0];
                i++;
            } while (ringAtoms2[0] == null && i < ringAtoms[0].getEdgeCount());
            if (ringAtoms2[0] == null) {
                System.err.println("Ring close bond not found");
            }

            this.ringAtoms[ind] = ringAtoms2;
            ringDone[ind] = true;
        }
    }

    /**
     * Every pair of consecutive ring bonds, including the two meeting the closing bond, gets the
     * same angle. Each reverse pair is negated, keeping angles[i][j] == -angles[j][i].
     */
    void setRingAngles(MolAtom[] ringAtoms) {
        MoleculeGraph g = graph;
        double maxi;
        double anglesi;
        double angle = 0;
        int bi1, bi2;
        int ral;
        int j;

        maxi = Math.PI - 2 * Math.PI / ringAtoms.length;
        anglesi = maxi;

        // In mode2 2 the computed angle, negated, replaces the regular one unless it is 0.
        if (mode2 == 2) {
            angle = computeRingAngle(ringAtoms, g, bondIndex);
            maxi = angle != 0 ? -angle : maxi;
        }

        // The first two atoms only move from 0 to 1. The rest become 1 unless already 2.
        if (ringAtoms[0].getZ() == 0) {
            ringAtoms[0].setZ(1);
        }
        if (ringAtoms[1].getZ() == 0) {
            ringAtoms[1].setZ(1);
        }
        ral = ringAtoms.length;

        for (j = 2; j < ral; j++) {
            bi1 = bondIndex[g.indexOf(ringAtoms[j - 2])][g.indexOf(ringAtoms[j - 1])];
            bi2 = bondIndex[g.indexOf(ringAtoms[j - 1])][g.indexOf(ringAtoms[j])];
            anglesi = maxi;
            angles[bi1][bi2] = anglesi;
            angles[bi2][bi1] = -angles[bi1][bi2];
            if (ringAtoms[j].getZ() != 2) {
                ringAtoms[j].setZ(1);
            }
        }

        bi1 = bondIndex[g.indexOf(ringAtoms[ral - 2])][g.indexOf(ringAtoms[ral - 1])];
        bi2 = bondIndex[g.indexOf(ringAtoms[ral - 1])][g.indexOf(ringAtoms[0])];
        anglesi = maxi;
        angles[bi1][bi2] = anglesi;
        angles[bi2][bi1] = -angles[bi1][bi2];

        int com = bi2;
        bi1 = com;
        bi2 = bondIndex[g.indexOf(ringAtoms[0])][g.indexOf(ringAtoms[1])];
        angles[bi1][bi2] = anglesi;
        angles[bi2][bi1] = -(angles[bi1][bi2]);
    }

    /**
     * Union of the atoms of the given rings in first-seen order, without duplicates.
     * Vector.contains makes this quadratic in the atom count.
     */
    Vector collectRingAtoms(int[] rings) {
        Vector result = new Vector();
        int rl = rings.length;
        for (int j = 0; j < rl; j++) {
            MolAtom[] ringAtoms = this.ringAtoms[rings[j]];
            int ral = ringAtoms.length;
            for (int i = 0; i < ral; i++) {
                if (!result.contains(ringAtoms[i])) {
                    result.addElement(ringAtoms[i]);
                }
            }
        }
        return result;
    }

    /**
     * Skips entry 0 of levelBonds. For each later entry it drops elements found in excludedAtoms
     * and builds an atom path whose inner slots hold the atoms shared by consecutive bonds. Each
     * end takes atom2 of the first or last bond when isInsidePolygon reports that bond's node1,
     * otherwise atom1. An entry with nothing left throws from elementAt(0).
     */
    void buildRingPaths(Vector levelBonds, Vector excludedAtoms) {
        for (int i = 1; i < levelBonds.size(); i += 1) {
            Vector validBonds = new Vector();

            Object[] oo = (Object[]) levelBonds.elementAt(i);
            int l = oo.length;
            for (int q = 0; q < l; q++) {
                if (!excludedAtoms.contains(oo[q])) {
                    validBonds.addElement(oo[q]);
                }
            }
            MolAtom[] mat = new MolAtom[validBonds.size() + 1];
            for (int j = 0; j < validBonds.size() - 1; j++) {
                mat[j + 1] = getCommonAtom((MolBond) validBonds.elementAt(j), (MolBond) validBonds.elementAt(j + 1));
            }

            mat[0] = isInsidePolygon(mat, ((MolBond) validBonds.elementAt(0)).getNode1()) ?
                    ((MolBond) validBonds.elementAt(0)).getAtom2() :
                    ((MolBond) validBonds.elementAt(0)).getAtom1();
            mat[validBonds.size()] = isInsidePolygon(mat, ((MolBond) validBonds.lastElement()).getNode1()) ?
                    ((MolBond) validBonds.lastElement()).getAtom2() :
                    ((MolBond) validBonds.lastElement()).getAtom1();

            atomList.addElement(mat);
        }

    }

    static int[][] computeRingOverlaps(MolAtom[][] rings, BitSet[] ringAtomSets) {
        int ringCount = rings.length;
        int[][] overlap = new int[ringCount][ringCount];

        for (int i = 0; i < ringCount; i++) {
            for (int j = i + 1; j < ringCount; j++) {
                // countSharedAtoms ANDs into its third argument in place, so ring i's set is
                // cloned here; passing ringAtomSets[i] directly would shrink it to its overlap
                // with ring j. The result is symmetric with a zero diagonal.
                BitSet a2Set = (BitSet) ringAtomSets[i].clone();
                BitSet b2Set = ringAtomSets[j];
                overlap[j][i] = overlap[i][j] = countSharedAtoms(i, j, a2Set, b2Set);
            }
        }
        return overlap;
    }

    static int countSharedAtoms(int ringIndexA, int ringIndexB, BitSet atomsSetA,
                                      BitSet atomsSetB) {
        // This modifies atomsSetA, so callers must pass a copy. The loop scans the whole bit
        // capacity, so the count is the number of atoms in both sets.
        atomsSetA.and(atomsSetB);
        int length = atomsSetA.size();
        int count = 0;
        for (int idx = 0; idx < length; idx++) {
            if (atomsSetA.get(idx)) {
                count += 1;
            }
        }
        return count;
    }

}
