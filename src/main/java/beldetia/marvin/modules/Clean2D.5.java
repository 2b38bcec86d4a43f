package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.Vector;

/**
 * adjacency and bondIndex must be built from graph before the traversal methods run, because those
 * methods index them with graph's atom indices.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    private static final double  bondLength = 3.0;
    private boolean debug = false;
    private int iterationLimit = 300;
    private boolean extendedMode = false;
    /**
     * name of the actual option
     */
    String label;

    private int mode2 = 1;

    /**
     * mask applied to the atom visit flags to get the branch ID
     */
    private static int ATOM_FLAG_MASK = 2047;

    MoleculeGraph molecule;
    MoleculeGraph graph;
    /**
     * stereo flags of the bonds, indexed by bond index
     */ 
    int[] stereoFlags;
    int[] atomVisits;
    int[] atomFlags2;
    Vector bondList;
    /**
     * bonds along which the fragment collection may proceed
     */
    Vector fragments;
    /**
     * atoms of each ring
     */
    MolAtom[][] ringAtoms;
    /**
     * bonds leading out of the collected fragment;
     * their outer atoms are in the vector atomList2
     */
    Vector addedBonds;
    /**
     * the outer atoms of the added bonds
     */
    Vector atomList2;
    int[][] addedAtomNeighbors;
    Vector pending;

    boolean checkCollision = true;
    boolean adjustParity;
    /**
     * neighbour atom indices for each atom
     */
    int[][] adjacency;
    /**
     * bond index for each pair of atom indices
     */
    int[][] bondIndex;

    Aromata aromatizer = new Aromata();

    /**
     * collect pairs of atoms that are inside the cutoff distance
     */
    static void collectClosePairs(MoleculeGraph molecule, final Vector pair, final Vector atomList2, 
                                  final Vector sameSide, int[] visits) {
        int count = molecule.getAtomCount();
        for (int i = 0; i < count; ++i) {
            MolAtom a1 = molecule.getAtom(i);
            for (int j = i + 1; j < count; ++j) {
                MolAtom a2 = molecule.getAtom(j);
                double dx1 = a1.getX();
                double dx2 = a2.getX();
                double dy1 = a1.getY();
                double dy2 = a2.getY();
                // Closeness uses the Manhattan distance, not the Euclidean one. Atoms at (0,0) and
                // (0.1,0.09) differ by 0.19 < 0.1925 and count as close. Starting j at i + 1
                // records each unordered pair once.
                if (Math.abs(dx1 - dx2) + Math.abs(dy1 - dy2) < 0.1925) {
                    char[] flag = new char[2]; // frozen(r) cleaned(c) atoms
                    pair.addElement(a1);
                    atomList2.addElement(a2);
                    // Bit 0 of the visit flag marks a frozen atom ('r'). The three vectors are
                    // appended together, so index k of each describes the same pair.
                    flag[0] = (visits[i] & 1) != 0 ? 'r' : 'c';
                    flag[1] = (visits[j] & 1) != 0 ? 'r' : 'c';
                    sameSide.addElement(flag);
                }
            }
        }
    }

    /**
     * Separate overlaps of close pairs of atoms.
     * @return true if all close pairs are separated
     */
    static boolean separateOverlaps(MoleculeGraph molecule, int itlim, final Vector pair, final Vector atomList2,
                                    final Vector sameSide, int[] visits) {
        int i = 0;
        do {
            for (int s = 0; s < sameSide.size(); ++s) {
                char[] flag = new char[2];
                flag = (char[]) sameSide.elementAt(s);
                MolAtom a1 = (MolAtom) pair.elementAt(s);
                MolAtom a2 = (MolAtom) atomList2.elementAt(s);
                // Only one atom of each pair moves: the first if it is cleaned ('c'), otherwise
                // the second, whatever its own flag.
                if (flag[0] == 'c')
                    nudgeAtom(molecule, a1);
                else
                    nudgeAtom(molecule, a2);
            }
            i++;
            // The three vectors are cleared and refilled here, so on return they hold only the
            // pairs that are still close.
            pair.removeAllElements();
            atomList2.removeAllElements();
            sameSide.removeAllElements();
            collectClosePairs(molecule, pair, atomList2, sameSide, visits);
            // The do-while nudges the pairs passed in before the first recheck, so callers must
            // fill the vectors with collectClosePairs first. It also runs once even when itlim is
            // zero or negative.
            if (pair.size() == 0) break;
        } while (i < itlim);
        return pair.size() == 0;
    }

    /**
     * Collect the fragment from that atom recursively, stepping only on
     * bonds in fragments. Bonds leading out of the fragment are stored in
     * addedBonds, their outer atoms in atomList2.
     */
    void collectFrontier(MoleculeGraph molecule, MolAtom frontier) {
        MoleculeGraph source = this.graph;
        // The atom is added before its neighbours are scanned, so the contains check below stops
        // the recursion on ring closures and visits each atom once.
        molecule.add(frontier);
        int frontierIdx = source.indexOf(frontier);
        for (int i = 0, n = adjacency[frontierIdx].length; i < n; ++i) {
            MolAtom a1 = 
                (MolAtom) source.getAtom(adjacency[frontierIdx][i]);
            if (!molecule.contains(a1)) {
                MolBond bond2 =
                    (MolBond) source.getBond(bondIndex[frontierIdx][adjacency[frontierIdx][i]]);
		if (fragments.contains(bond2)) {
		    collectFrontier(molecule, a1);

		} else {
                    // The two vectors are appended in step: entry k of atomList2 is the outer atom
                    // of bond k in addedBonds.
                    atomList2.addElement(a1);
                    addedBonds.addElement(bond2);
		}
            }
        }
    }

    /**
     * add a new bond layered on a frontier atom to the given molecule,
     * along with the newly added atom
     */
    void addAcrossBond(MoleculeGraph molecule, MolAtom frontier, MolBond bond) {
        if (!molecule.contains(frontier)) {
            molecule.add(frontier);
        }
        // The frontier is in molecule before the walk starts, so the walk from the far atom never
        // passes back through it.
        addConnected(molecule, (MolAtom) bond.getOtherNode(frontier));
    }

    /**
     * add the connected atoms recursively to the molecule
     */
    void addConnected(MoleculeGraph molecule, MolAtom atom) {
        MoleculeGraph source = this.graph;
        if (!molecule.contains(atom)) {
            molecule.add(atom);
        }
        int atomIdx = source.indexOf(atom);
        for (int i = 0, n = adjacency[atomIdx].length; i < n; ++i) {
            MolAtom neighbor =
                (MolAtom) source.getAtom(adjacency[atomIdx][i]);
            if (!molecule.contains(neighbor)) 
                addConnected(molecule, neighbor);
        }
    }

    /**
     * check that there is a path from the frontier
     */
    boolean reachesFrontier(MolAtom atom, Vector addedBonds, boolean flag) {
        MoleculeGraph source = this.graph;
        int atomIdx = source.indexOf(atom);
        for (int i = 0, n = adjacency[atomIdx].length; i < n; ++i) {
            MolAtom neighbor = 
                (MolAtom) source.getAtom(adjacency[atomIdx][i]);
            if (atomList2.contains(neighbor)) return true;
            MolBond edge = (MolBond) source.getBond(bondIndex[atomIdx][adjacency[atomIdx][i]]);
            if (!addedBonds.contains(edge)) {
                addedBonds.addElement(edge);
                flag = reachesFrontier(neighbor, addedBonds, false);
            }
            if (flag) return true;
        }
        return false;
    }

    /**
     * move the atom a little bit away from its neighbours
     */
    static void nudgeAtom(MoleculeGraph molecule, MolAtom atom) {
        final double[] df = computeOffset(molecule, atom);
        // With no bonds, or with neighbours that cancel out, the offset is zero. The fixed 0.4,
        // 0.4 shift still moves the atom so the overlap can resolve.
        if (df[0] == 0 && df[1] == 0) {
            df[0] = 0.4;
            df[1] = 0.4;
        }
        atom.setXY(atom.getX() + df[0], atom.getY() + df[1]);
    }

    /**
     * calculate the offset
     */
    static double[] computeOffset(MoleculeGraph molecule, MolAtom atom) {
        double[] offset = new double[2];
        int atomIdx = molecule.indexOf(atom);
        for (int i = 0, n = atom.getBondCount(); i < n; ++i) {
            MolAtom neighbor = 
                (MolAtom) atom.getLigand(i);
            offset[0] += neighbor.getX() - atom.getX();
            offset[1] += neighbor.getY() - atom.getY();
        }
        if (atom.getBondCount() > 0) {
            // The offset is a quarter of the vector from the atom to the mean of its neighbours.
            // Example: neighbours at relative (1,0) and (1,2) sum to (2,2); dividing by 2*4 gives
            // (0.25,0.25).
            offset[0] /= atom.getBondCount() * 4;
            offset[1] /= atom.getBondCount() * 4;
        }
        return offset;
    }

    /**
     * Check for bad bond lengths. Squared bond lengths below 0.5 or above
     * 1.5 times the squared desired length are not permitted.
     * @return true if at least one bond has a bad bond length
     */
    boolean hasBadBondLength() {
        MoleculeGraph molecule = this.graph;
        for (int i = 0, n = molecule.getBondCount(); i < n; ++i) {
            MolBond bond = molecule.getBond(i);
            MolAtom aB1 = bond.getAtom1();
            MolAtom aB2 = bond.getAtom2();
            final double desiredLength = molecule.getDesiredLength(bond);
            double dx = aB1.getX() - aB2.getX();
            double dy = aB1.getY() - aB2.getY();
            double bondLength2 = dx * dx + dy * dy;
            // Squared lengths are compared to avoid sqrt. The bounds are sqrt(0.5) ≈ 0.707 and
            // sqrt(1.5) ≈ 1.225 times the desired length, so a desired length of 1.54 allows about
            // 1.09 to 1.89.
            if (1.5 * desiredLength * desiredLength < bondLength2 ||
                0.5 * desiredLength * desiredLength > bondLength2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check for distortions inside the ring. If some ring atom is too close
     * or too far from the barycenter of the ring, we consider the ring distorted.
     * @return true if at least one ring is distorted
     */
    boolean hasDistortedRing() {
        int ringCount = ringAtoms.length;
        for (int i = 0; i < ringCount; ++i) {
            MolAtom[] ring = ringAtoms[i];
            int n = ring.length;
            double xc = 0; // center coordinate of the ring
            double yc = 0;
            for (int j = 0; j < n; ++j) {
                xc += ring[j].getX();
                yc += ring[j].getY();
            }
            xc /= ring.length;
            yc /= ring.length;
            // Ring atom 0 sets the reference squared radius. Every ring must have at least one
            // atom, or the division and this index fail.
            double dx = xc - ring[0].getX();
            double dy = yc - ring[0].getY();
            double distanceFromCenter = dx * dx + dy * dy;
            for (int j = 1; j < n; ++j) {
                dx = xc - ring[j].getX();
                dy = yc - ring[j].getY();
                double d_2 = dx * dx + dy * dy;
                // The squared bounds 0.80 and 1.05 correspond to about 0.894 and 1.025 times the
                // reference distance.
                if (distanceFromCenter * 0.80 > d_2 || distanceFromCenter * 1.05 < d_2)
                    return true;
            }
        }
        return false;
    }

    /**
     * Check for crossing bonds among the marked bonds.
     * @return true if two marked bonds without a common atom cross
     */
    boolean hasCrossingBonds() {
        MolBond bond1, bond2;
        MoleculeGraph molecule = this.graph;
        for (int i = 0, n = molecule.getBondCount(); i < n; ++i)
            if (atomVisits[i] > 0) {
                bond1 = molecule.getBond(i);
                for (int j = i + 1; j < n; ++j)
                    if (atomVisits[j] > 0) {
                        bond2 = molecule.getBond(j);
                        if (commonAtom(bond1, bond2) == null &&
                            bondsCross(bond1, bond2)) {
                            return true;
                        }
                    }
            }
        return false;
    }

    /**
     * check whether two unconnected bonds are too close to each other, or
     * the other endpoints of two connected bonds are too close
     */
    static boolean hasBondOverlap(MoleculeGraph molecule) {
        MolBond bond1;
        MolBond bond2;
        for (int i = 0, n = molecule.getBondCount(); i < n; ++i) {
            bond1 = molecule.getBond(i);
            for (int j = i + 1; j < n; ++j) {
                bond2 = molecule.getBond(j);
                MolAtom commonAt;
                if ((commonAt = commonAtom(bond1, bond2)) == null) {

                    // Disjoint bonds closer than 0.3 count as overlapping. Connected bonds count
                    // as overlapping when their far ends are within 0.3 Manhattan distance,
                    // meaning they lie almost on top of each other.
                    if (bondDistance(bond1, bond2) < 0.3) {
                        return true;
                    }
                } else {
                    MolAtom otherAtom1;
                    MolAtom otherAtom2; // endpoints other then the common endpoint
                    // of the bonds

                    otherAtom1 = bond1.getNode1() == commonAt ? bond1.getAtom2() : bond1.getAtom1();
                    otherAtom2 = bond2.getNode1() == commonAt ? bond2.getAtom2() : bond2.getAtom1();
                    if (Math.abs(otherAtom1.getX() - otherAtom2.getX()) +
                        Math.abs(otherAtom1.getY() - otherAtom2.getY()) <
                        0.3) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the branch ID of the first bond found among the bonds with
     * branch IDs between id1 and id2, or -1 if there is none.
     */
    static int findBranchId(MoleculeGraph molecule, int[] visits, int id1, int id2) {
        MolBond bond1;
        MolBond bond2;
        for (int i = 0, n = molecule.getBondCount(); i < n; i++) {
            bond1 = molecule.getBond(i);
            MolAtom a1 = bond1.getAtom1();
            MolAtom a2 = bond1.getAtom2();
            int idx1 = molecule.indexOf(a1);
            int idx2 = molecule.indexOf(a2);
            // 2047 keeps the low 11 bits of the visit flag, which hold the branch ID. Higher bits
            // are ignored.
            int id1Atom1 = visits[idx1] & ATOM_FLAG_MASK;
            int id1Atom2 = visits[idx2] & ATOM_FLAG_MASK;
            // Only bonds with both atoms at z = 2.0 are considered. The ID range is exclusive at
            // both ends.
            if (a1.getZ() == 2.0 && a2.getZ() == 2.0 &&
                id1Atom1 > id1 && id1Atom1 < id2 && id1Atom2 > id1 && id1Atom2 < id2)
                for (int j = i + 1; j < n; j++) {
                    bond2 = molecule.getBond(j);
                    MolAtom b1 = bond2.getAtom1();
                    MolAtom b2 = bond2.getAtom2();
                    if (b1.getZ() == 2.0 && b2.getZ() == 2.0) {
                        MolAtom commonAt; // the common atom of the two bonds
                        if ((commonAt = commonAtom(bond1, bond2)) != null) {
                            MolAtom otherAtom1;
                            MolAtom otherAtom2; // endpoints other then the common endpoint
                            // of the bonds

                            otherAtom1 = a1 == commonAt ? a2 : a1;
                            otherAtom2 = b1 == commonAt ? b2 : b1;
                            if (Math.abs(otherAtom1.getX() - otherAtom2.getX()) +
                                Math.abs(otherAtom1.getY() - otherAtom2.getY()) <
                                0.3) {
                                if (id1Atom1 != id1Atom2) {
                                    System.err.println("branch ID's are different " +
                                                       id1Atom1 + " " + id1Atom2);
                                }
                            }
                            return id1Atom1;
                        } else {
                            if (bondDistance(bond1, bond2) < 0.3) {
                                if (id1Atom1 != id1Atom2)
                                    System.err.println("branch ID's are different " +
                                                       id1Atom1 + " " + id1Atom2);
                                return id1Atom1;
                            }
                        }
                    }
                }
        }
        return -1;
    }

    /**
     * check whether the bond at the end of vector 'bonds'
     * (should be the newly added bond)
     * crosses one of those before it
     */
    boolean checkLastBondCrossing(Vector bonds) {
        CGraph g = this.graph;
        // lastElement throws NoSuchElementException on an empty vector, so bonds must hold at
        // least one bond.
        MolBond lastBond = (MolBond) bonds.lastElement();
        int sizeM1 = bonds.size();
        MolAtom otherAtom1, otherAtom2;
        // The loop stops before the last element, so the new bond is not compared with itself.
        for (int i = 0; i < sizeM1 - 1; i++) {
            MolBond actualB = (MolBond) bonds.elementAt(i);
            if (lastBond == actualB && debug) {
                int idx1 = g.indexOf(lastBond.getNode1())+1;
                int idx2 = g.indexOf(lastBond.getNode2())+1;
                System.err.println("The bond which checked for crossing is already exist! ");
                System.err.println(idx1+"-"+idx2);
            }

            MolAtom commonAt; // the actualBond's and lastBond's common atom
            if ((commonAt = commonAtom(lastBond, actualB)) == null) {
                if (bondDistance(lastBond, actualB) < 0.3) {
                    return true;
                }
            } else {

                otherAtom1 = lastBond.getNode1() == commonAt ? lastBond.getAtom2() : lastBond.getAtom1();
                otherAtom2 = actualB.getNode1() == commonAt ? actualB.getAtom2() : actualB.getAtom1();
                // Connected bonds use a Euclidean threshold of 0.1 here, much tighter than the 0.3
                // Manhattan test in hasBondOverlap.
                if ((Math.sqrt((otherAtom1.getX() - otherAtom2.getX()) * (otherAtom1.getX() - otherAtom2.getX()) +
                             (otherAtom1.getY() - otherAtom2.getY()) * (otherAtom1.getY() - otherAtom2.getY()))) < 0.1) {
                    int idx1 = g.indexOf(otherAtom1)+1;
                    int idx2 = g.indexOf(otherAtom2)+1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assign cis/trans stereo flags to the double bonds of the molecule.
     *
     * @param molecule  molecule
     * @param cipCheck if true the stereo flags are set on the bonds, if
     *        false they are only read, and unusable flags are cleared
     * @param bondList receives the bonds whose stereo flags were stored
     * @param flags receives the stereo flags, indexed by bond index
     * @param marvinStereo stereo value to use if >= 0, otherwise it is computed
     * @param z2d if true, the 0x80 flag of the bond is kept
     */
    static void assignStereo(MoleculeGraph molecule, boolean cipCheck,
                                    Vector bondList, int[] flags, int marvinStereo, boolean z2d) {
        int count = molecule.getBondCount();
        if (cipCheck) {
            for (int i = 0; i < count; i++) {
                MolAtom a1;
                MolAtom a2;
                MolBond bond = molecule.getBond(i);
                // Bonds with both 0x60 bits set, and all non-double bonds, are left untouched.
                if ((bond.getFlags() & 0x60) == 0x60 || bond.getType() != 2)
                    continue;
                a1 = bond.getAtom1();
                a2 = bond.getAtom2();
                // Each end needs a neighbour besides the other double-bond atom for cis/trans to
                // be defined.
                if (a1.getEdgeCount() > 1 && a2.getEdgeCount() > 1) {
                    MolAtom commonAt1 = bond.getCTAtom1();
                    MolAtom commonAt2 = bond.getCTAtom4();

                    final int myStereo = marvinStereo >= 0 ? marvinStereo :
                                         molecule.getStereo2(bond, commonAt1, commonAt2);
                    // A result of 0x100 stores nothing, so that bond is not added to bondList.
                    if (myStereo != 0x100) {
                        final int myStereo2 =
                            z2d ? (myStereo & ~0x80 | bond.getFlags() & 0x80) : myStereo;
                        bond.setStereo2Flags(commonAt1, commonAt2, myStereo2);
                        flags[i] = myStereo2;
                        bondList.addElement(bond);
                    }
                }
            }
        }
        else {
            for (int i = 0; i < count; i++) {
                MolAtom commonAt1;
                MolAtom commonAt2;
                MolBond bond = molecule.getBond(i);
                if (bond.getType() != 2)
                    continue;
                if ((commonAt1 = bond.getCTAtom1()) != null &&
                    (commonAt2 = bond.getCTAtom4()) != null) {
                    final int specialStereo = molecule.getStereo2(bond, commonAt1, commonAt2);
                    // Values with both 0x60 bits set are kept only when canBeCT allows it. Such
                    // bonds get their flags and flags[i] set but are not added to bondList.
                    if ((specialStereo & 0x60) != 0x60) {
                        flags[i] = specialStereo;
                        bondList.addElement(bond);
                    }
                    else { // EZ bonds
                        if (!molecule.canBeCT(molecule.indexOf(bond.getNode1()), molecule.indexOf(bond.getNode2()))) {
                            // Mask 0xE0 clears bits 0x80, 0x40 and 0x20 together.
                            bond.setFlags(0, 0xE0);
                        } else {
                            bond.setFlags(specialStereo, 0xE0);
                            flags[i] = specialStereo;
                        }
                    }
                }
                else {
                    bond.setFlags(0, 0xE0);
                }
            }
        }
    }


    /**
     * Assign local parities to stereocenter atoms. Returns true if any atom
     * got a parity other than 48.
     */
    static boolean assignAtomParities(MoleculeGraph mgraph) {
        boolean flipUsed = false;
        int atomCount = mgraph.getAtomCount();
        int[] localParity = new int[atomCount];
        int localParityLen = localParity.length;
        for (int i = 0; i < localParityLen; ++i) {
            localParity[i] = mgraph.getLocalParity(i);
        }
        for (int i = 0; i < atomCount; ++i) {
            MolAtom at = mgraph.getAtom(i);
            if (localParity[i] > 0) {
                // Only the 0x70 bits of the atom flags are replaced, and a non-positive parity
                // clears them.
                at.setFlags(localParity[i], 0x70);
                if (localParity[i] != 48)
                    flipUsed = true;
            } else {
                at.setFlags(0, 0x70);
            }
        }
        return flipUsed;
    }

    /**
     * Clear CIS-TRANS stereo flags of double bonds whose original
     * cis-trans value was between 0 and 8 exclusive.
     */ 
    static void clearInvalidStereo(MoleculeGraph molecule, int[] stereoFlags, int[] orig_cis_trans) {
        for (int i = 0, n = molecule.getBondCount(); i < n; ++i) {
            MolBond bond = molecule.getBond(i);
            if (bond.getType() == 2 && (bond.getFlags() & 0x60) == 0x60) {
                // Only double bonds with both 0x60 bits set are affected. Both arrays are indexed
                // by bond index and must cover every bond.
                if (orig_cis_trans[i] > 0 && orig_cis_trans[i] < 8) {
                    bond.setFlags(0, 0x60);
                    stereoFlags[i] = 0;
                    continue;
                }
            }
        }
    }

    /**
     * Normalize stereo informations for the molecule. This is both true
     * for cis-trans bonds and local parities.
     * @param checkAtomParities if true, the parities are only reset when
     *        they have changed
     */
    void normalizeStereo(Vector bondList, boolean checkAtomParities) {

        MoleculeGraph g = this.graph;
        int n = 0;
        n = g.getBondCount();
        for (int i = 0; i < n; ++i) {
            final MolBond bond = g.getBond(i);
            final CNode aBond1 = bond.getAtom1();
            final CNode aBond2 = bond.getAtom2();
            if (bond.getType() == 2 &&
                aBond1.getEdgeCount() > 1 && aBond2.getEdgeCount() > 1) {
                // Only a partial value (exactly one of the 0x20/0x40 bits) that disagrees with the
                // recalculated geometry triggers cleanEzBond.
                int oldStereo = stereoFlags[i] & 0x60;
                int newStereo = bond.calcStereo2();
                if (oldStereo != 0 && oldStereo != 0x60 && oldStereo != newStereo) {
                    if (debug) {
                        System.err.println("CStereo " + newStereo + " stereo " + oldStereo);
                        System.err.println("Rearrange at atoms " + (g.indexOf(aBond1) + 1) +
                                           " " + (g.indexOf(aBond2) + 1));
                    }
                    cleanEzBond(bond, stereoFlags[i]);
                    if (debug)
                        System.err.println("CIS-TRANS rearrangement Finished");
                }
            }
        }
        // This second pass runs after all rearrangements, so its warnings report what cleanEzBond
        // could not restore.
        for (int i = 0; i < n; ++i) { // check the stereo after rearrangements
            final MolBond bond = g.getBond(i);
            final CNode aBond1 = bond.getAtom1();
            final CNode aBond2 = bond.getAtom2();
            if (bond.getType() == 2 &&
                aBond1.getEdgeCount() > 1 && aBond2.getEdgeCount() > 1) {

                int oldStereo = stereoFlags[i] & 0x60;
                if (oldStereo != 0 && oldStereo != 0x60 &&
                    (aBond1.getEdgeCount() > 3 || aBond2.getEdgeCount() > 3)) { // uncompleted spec
                    System.err.println("Warning: Incomplete EZ specification at atoms " +
                                       (g.indexOf(aBond1) + 1) + " " + (g.indexOf(aBond2) + 1) +
                                       " in molecule (" + getMoleculeName(molecule) + ")");
                }
                else {
                    int newStereo = bond.calcStereo2();
                    if (oldStereo != 0 && (oldStereo & 0x60) != 0x60 && oldStereo != newStereo) {
                        System.err.println("Warning: Cis-trans information changed at atoms " +
                                           (g.indexOf(aBond1) + 1) + " " + (g.indexOf(aBond2) + 1) +
                                           " in molecule (" + getMoleculeName(molecule) + ")");
                    }
                }
            }
        }
        for (int i = 0; i < n; ++i) {
            if ((stereoFlags[i] & 0x60) == 0x60) { // we have to check it
                final MolBond bond = g.getBond(i);
                // In extendedMode the && short-circuits, so tryFlipBond is never called and every
                // fully flagged bond is cleared. Otherwise a bond keeps its flags when tryFlipBond
                // returns false.
                if (!extendedMode && !tryFlipBond(g, g.indexOf(bond.getNode1()), g.indexOf(bond.getNode2()),
                    adjacency))
                    continue;
                bond.setFlags(0, 0xE0);
            }
        }

        if (checkCollision) {
            if (adjustParity) {
                int na = g.getAtomCount();
                int[] originalLocalParity = new int[na];
                for (int i = 0; i < na; ++i) {
                    // These are the parities that assignAtomParities stored in the 0x70 atom flag
                    // bits.
                    originalLocalParity[i] = g.getAtom(i).getFlags() & 0x70;
                }
                if (checkAtomParities) { // search for changes
                    boolean isSame = true;
                    for (int i = 0; i < na; ++i) {
                        if (originalLocalParity[i] != g.getLocalParity(i)) {
                            isSame = false;
                            // Setting i to na ends the loop at the first difference.
                            i = na;
                        }
                    }
                    // If every stored parity still matches the current local parity, setParity is
                    // skipped.
                    if (isSame) { // there is no change
                        return;
                    }
                }
                g.setParity(originalLocalParity);
                if (debug) { // for check
                    for (int i = 0; i < na; ++i) {
                        if (originalLocalParity[i] != g.getLocalParity(i)) {
                            System.err.println("paritas elter " + (i + 1) + " eredeti: " + originalLocalParity[i] +
                                               " beallitott " + g.getLocalParity(i));
                            i = na;
                        }
                    }
                }
                // This return also skips clearBondFlags, which runs only when adjustParity is
                // false.
                return;
            }
            clearBondFlags(g);
        }
    }

}
