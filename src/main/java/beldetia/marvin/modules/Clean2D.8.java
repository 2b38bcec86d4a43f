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
 * computeForces evaluates bond, repulsion and ring-circle terms over flat x, y coordinates. The
 * expand methods append atoms to the graph, and removeTrailingAtoms can take them off again.
 */
public class Clean2D extends MarvinModule implements StereoConstants {
    /**
     * Compared with squared distances, so this is a squared cutoff.
     */
    private double repulsionCutoff;
    private boolean useRingConstraints = false;
    private int iterationLimit = 300;
    MoleculeGraph graph;
    double[][] angles;
    double[][] savedCoords;
    int[] atomFlags2;
    Vector bondList;
    MolAtom[][] ringAtoms;
    Vector atomList2;
    boolean[] ringSelected;
    Vector ringAtomIndices;
    double[] ringCenterX;
    double[] ringCenterY;
    double[] ringRadius;
    int[][] neighborIndices;
    int auxAtomCount;
    int trailingAtomCount;
    int[][] addedAtomNeighbors;
    int[][] adjacency;
    int[][] bondIndex;
    int[][] ringAdjacency;
    int[] bondStartAtom;
    int[] bondEndAtom;
    Aromata aromatizer = new Aromata();

    // Accumulates into forces the bond stretching, non-bonded repulsion, ring circle
    // and added-atom repulsion terms for the given flat (x, y) coordinate array.
    double[] computeForces (double[] coords, double[] forces) {
        MoleculeGraph mol = this.graph;
        double stretch = 100.0d;
        int numBonds = this.bondStartAtom.length;
        // Each term adds the gradient of an energy, not a push. For a bond the energy is 100/2*(d
        // - d0)^2, whose gradient is 100*(d - d0)/d times (dx, dy). With d0 = 1.0 and atoms 1.5
        // apart along x, f = 33.3 and fx = 50; fx is added to the start atom and subtracted from
        // the end atom.
        for (int i = 0; i < numBonds; i++) {
            double dx = coords[this.bondStartAtom[i] * 2] - coords[this.bondEndAtom[i] * 2];
            double dx2 = dx * dx;
            double dy = coords[this.bondStartAtom[i] * 2 + 1] - coords[this.bondEndAtom[i] * 2 + 1];
            double dist = Math.sqrt(dx2 + dy * dy);
            // Bond i must be bond i of the graph, so bondStartAtom and bondEndAtom have to follow
            // the graph's bond order.
            double f = stretch * (dist - mol.getDesiredLength(mol.getBond(i))) * (1.0d / dist);
            double fx = f * dx;
            double fy = f * dy;
            forces[this.bondStartAtom[i] * 2] += fx;
            forces[this.bondStartAtom[i] * 2 + 1] += fy;
            forces[this.bondEndAtom[i] * 2] -= fx;
            forces[this.bondEndAtom[i] * 2 + 1] -= fy;
        }
        // coords holds x, y pairs in three blocks: numAtoms original atoms, then auxAtomCount
        // added atoms, then trailingAtomCount more. Only the first block takes part in pairwise
        // repulsion.
        int numAtoms = coords.length / 2 - this.auxAtomCount - this.trailingAtomCount;
        int auxEnd = coords.length / 2 - this.trailingAtomCount;
        double repulsion = -6.0d;
        for (int i2 = 0; i2 < numAtoms; i2++) {
            for (int i3 = i2 + 1; i3 < numAtoms; i3++) {
                // Only unbonded pairs (bondIndex < 0) repel, so atoms two bonds apart still push
                // each other unless isNearInLargeRing exempts them.
                if (this.bondIndex[i2][i3] < 0 && !isNearInLargeRing(i2, i3)) {
                    double dx = coords[i2 * 2] - coords[i3 * 2];
                    double dy = coords[i2 * 2 + 1] - coords[i3 * 2 + 1];
                    double distSq = dx * dx + dy * dy;
                    // repulsionCutoff is compared with the squared distance. The term is the
                    // gradient of 3/d^2: at d = 0.5, distSq = 0.25 and f = -6/0.0625 = -96, so fx
                    // = -48 for dx = 0.5.
                    if (distSq < this.repulsionCutoff) {
                        double f = repulsion / (distSq * distSq);
                        double fx = f * dx;
                        double fy = f * dy;
                        forces[i2 * 2] += fx;
                        forces[i2 * 2 + 1] += fy;
                        forces[i3 * 2] -= fx;
                        forces[i3 * 2 + 1] -= fy;
                    }
                }
            }
        }
        if (this.useRingConstraints) {
            int ringIndex = 0;
            int numRings = this.ringAtoms.length;
            for (int r = 0; r < numRings; r++) {
                double weight;
                // Rings marked in ringSelected are held to their circle four times as stiffly.
                if (this.ringSelected[r]) {
                    weight = 400.0d;
                } else {
                    weight = 100.0d;
                }
                MolAtom[] ring = this.ringAtoms[r];
                int ringSize = ring.length;
                int[] indexes = (int[]) this.ringAtomIndices.elementAt(ringIndex);
                // k scales the stiffness by (n - 1)/n, so an unselected six-ring gets 100 * 5/6 =
                // 83.3. The term pulls each ring atom toward radius ringRadius around the ring
                // centre. r and ringIndex always stay equal.
                double k = weight * (ring.length - 1) / ring.length;
                for (int j = 0; j < ringSize; j++) {
                    int atomIndex = indexes[j];
                    double dx = coords[atomIndex * 2] - this.ringCenterX[ringIndex];
                    double dy = coords[atomIndex * 2 + 1] - this.ringCenterY[ringIndex];
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    double f = k * (dist - this.ringRadius[ringIndex]) / dist;
                    forces[atomIndex * 2] += f * dx;
                    forces[atomIndex * 2 + 1] += f * dy;
                }
                ringIndex++;
            }
        }
        double auxRepulsion = -20.0d;
        // Added atoms repel only the atoms listed in their addedAtomNeighbors row, with a stiffer
        // constant (-20 against -6). The first added atom reads row 0.
        for (int i2 = numAtoms; i2 < auxEnd; i2++) {
            for (int j = 0; j < this.addedAtomNeighbors[i2 - numAtoms].length; j++) {
                int other = this.addedAtomNeighbors[i2 - numAtoms][j];
                double dx = coords[i2 * 2] - coords[other * 2];
                double dy = coords[i2 * 2 + 1] - coords[other * 2 + 1];
                double distSq = dx * dx + dy * dy;
                if (distSq < this.repulsionCutoff) {
                    double f = auxRepulsion / (distSq * distSq);
                    double fx = f * dx;
                    double fy = f * dy;
                    forces[i2 * 2] += fx;
                    forces[i2 * 2 + 1] += fy;
                    forces[other * 2] -= fx;
                    forces[other * 2 + 1] -= fy;
                }
            }
        }
        double trailingRepulsion = -20.0d;
        int numCoords = coords.length;
        // Trailing atoms also read addedAtomNeighbors from row 0, counting from auxEnd.
        for (int i2 = auxEnd; i2 < numCoords / 2; i2++) {
            for (int j = 0; j < this.addedAtomNeighbors[i2 - auxEnd].length; j++) {
                int other = this.addedAtomNeighbors[i2 - auxEnd][j];
                double dx = coords[i2 * 2] - coords[other * 2];
                double dy = coords[i2 * 2 + 1] - coords[other * 2 + 1];
                double distSq = dx * dx + dy * dy;
                if (distSq < this.repulsionCutoff) {
                    double f = trailingRepulsion / (distSq * distSq);
                    double fx = f * dx;
                    double fy = f * dy;
                    forces[i2 * 2] += fx;
                    forces[i2 * 2 + 1] += fy;
                    forces[other * 2] -= fx;
                    forces[other * 2 + 1] -= fy;
                }
            }
        }
        return forces;
    }

    /**
     * Looks both atoms up by graph index, so both must be in the graph and covered by
     * neighborIndices. Returns true on the first shared entry.
     */
    boolean hasCommonNeighbor (MolAtom atom1, MolAtom atom2) {
        CGraph list = this.graph;
        int a1 = list.indexOf(atom1);
        int a2 = list.indexOf(atom2);
        int numNeighbors = neighborIndices[a1].length;
        for (int i = 0; i < numNeighbors; i++) {
            if (containsInt(neighborIndices[a2], neighborIndices[a1][i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * With ring constraints on this is always false. Otherwise it exempts a pair only when i has
     * more than six entries in neighborIndices and the two rows share an entry.
     */
    boolean isNearInLargeRing (int i, int j) {
        if (! this.useRingConstraints) {
            if (neighborIndices[i].length <= 6) {
                return false;
            }
            int numNeighbors = neighborIndices[i].length;
            for (int k = 0; k < numNeighbors; k++) {
                if (containsInt(neighborIndices[j], neighborIndices[i][k])) {
                    return true;
                }
            }
        }
        return false;
    }

    int expandTerminalAtoms () {
        MoleculeGraph mol = this.graph;
        int count = 0;
        int numNodes = mol.getAtomCount();
        // numNodes is fixed before the loop, so atoms appended here are never revisited.
        for (int i = 0; i < numNodes; i++) {
            MolAtom atom = mol.getAtom(i);
            // Picks O (8), S (16) or atoms with implicit hydrogens that have exactly two bonds and
            // bit 0 of atomFlags2 clear. Each gets one atom at bond length 1.0 in its widest gap,
            // and its implicit hydrogen count drops to zero.
            if ((atom.getAtno() == 8 || atom.getAtno() == 16 || atom.getImplicitHcount() > 0) && atom.getEdgeCount() == 2 && (this.atomFlags2[i] & 0x1) == 0) {
                addRadialSubstituents(mol, atom, 1, 1.0d);
                atom.setImplicitHcount(0);
                atom.valenceCheck();
                count++;
            }
        }
        if (this.addedAtomNeighbors == null) {
            this.addedAtomNeighbors = new int[count][];
        }
        else {
            int[][] temp = new int[count + this.addedAtomNeighbors.length][];
            System.arraycopy(this.addedAtomNeighbors, 0, temp, 0, this.addedAtomNeighbors.length);
            this.addedAtomNeighbors = temp;
        }
        int newNumNodes = mol.getAtomCount();
        // Each new atom has one bond. Its row lists the other atoms adjacent to its anchor a1,
        // skips the new atom itself and is trimmed to the entries kept.
        for (int i2 = numNodes; i2 < newNumNodes; i2++) {
            CNode atom2 = mol.getAtom(i2);
            int a1 = mol.indexOf((MolAtom)((MolBond)atom2.getEdge(0)).getOtherNode(atom2));
            int[] indexes = new int[this.adjacency[a1].length];
            int idx = 0;
            for (int j = 0; j < indexes.length; j++) {
                int a2 = this.adjacency[a1][j];
                if (i2 != a2) {
                    int i1 = idx;
                    idx++;
                    indexes[i1] = a2;
                }
            }
            int[] arr = new int[idx];
            System.arraycopy(indexes, 0, arr, 0, idx);
            this.addedAtomNeighbors[i2 - numNodes] = arr;
        }
        // One atom is added per expanded atom, so removeTrailingAtoms(count) drops exactly these
        // if nothing was added since.
        return count;
    }

    /**
     * Both vectors hold int[] {bond index, ring index}. Each listed ring is deselected. Bonds from
     * the first vector get right-hand substituents and those from the second get left-hand ones.
     * Returns the atoms added, 0 to 2 per bond.
     */
    int expandBondGroups (Vector vector, Vector pairs) {
        MoleculeGraph mol = this.graph;
        int count = 0;
        int numNodes = mol.getAtomCount();
        int num1 = vector.size();
        for (int i = 0; i < num1; i++) {
            int[] pair = (int[]) vector.elementAt(i);
            this.ringSelected[pair[1]] = false;
            count += addRightSubstituent(mol.getBond(pair[0]));
        }
        int num2 = pairs.size();
        for (int i2 = 0; i2 < num2; i2++) {
            int[] pair2 = (int[]) pairs.elementAt(i2);
            this.ringSelected[pair2[1]] = false;
            count += addLeftSubstituent(mol.getBond(pair2[0]));
        }
        if (this.addedAtomNeighbors == null) {
            this.addedAtomNeighbors = new int[count][];
        }
        else {
            int[][] temp = new int[count + this.addedAtomNeighbors.length][];
            System.arraycopy(this.addedAtomNeighbors, 0, temp, 0, this.addedAtomNeighbors.length);
            this.addedAtomNeighbors = temp;
        }
        int newNumNodes = mol.getAtomCount();
        for (int i3 = numNodes; i3 < newNumNodes; i3++) {
            CNode atom = mol.getAtom(i3);
            int a1 = mol.indexOf((MolAtom)((MolBond)atom.getEdge(0)).getOtherNode(atom));
            int[] indexes = new int[this.adjacency[a1].length];
            int idx = 0;
            for (int j = 0; j < indexes.length; j++) {
                int a2 = this.adjacency[a1][j];
                if (i3 != a2) {
                    int i1 = idx;
                    idx++;
                    indexes[i1] = a2;
                }
            }
            int[] arr = new int[idx];
            System.arraycopy(indexes, 0, arr, 0, idx);
            this.addedAtomNeighbors[i3 - numNodes] = arr;
        }
        return count;
    }

    /**
     * Adds atoms of atomic number 1 to the bond atoms that have exactly two bonds. Returns how
     * many were added: 2, 1, or 0 when neither atom has two bonds.
     */
    int addLeftSubstituent (MolBond bond) {
        CGraph cgraph = this.graph;
        int r = 3;
        MolAtom atom1 = (MolAtom) bond.getAtom1();
        MolAtom atom2 = (MolAtom) bond.getAtom2();
        // Offsets are a third of the bond vector, combined with its right-angle turn. With atom1
        // at (1, 0) and atom2 at (0, 0), the new atoms land at (0.67, 0.33) and (0.33, 0.33), both
        // on the same side. addRightSubstituent puts the first one at (0.67, -0.33) instead.
        if (atom1.getEdgeCount() == 2 && atom2.getEdgeCount() == 2) {
            double dx = atom1.getX() - atom2.getX();
            double dy = atom1.getY() - atom2.getY();
            double d = dx / r;
            double dy2 = dy / r;
            double newx = atom1.getX() - d - dy2;
            double newy = atom1.getY() - dy2 + d;
            MolAtom molAtom = new MolAtom(1, newx, newy, 0.0d);
            cgraph.add(molAtom);
            cgraph.add(new MolBond(atom1, molAtom, 1));
            double newx2 = atom2.getX() + d - dy2;
            double newy2 = atom2.getY() + dy2 + d;
            MolAtom molAtom2 = new MolAtom(1, newx2, newy2, 0.0d);
            cgraph.add(molAtom2);
            cgraph.add(new MolBond(atom2, molAtom2, 1));
            return 2;
        }
        else if (atom1.getEdgeCount() == 2 || atom2.getEdgeCount() == 2) {
            MolAtom atom3 = atom1.getEdgeCount() == 2 ? atom1 : atom2;
            MolAtom ligand0 = atom1.getEdgeCount() == 2 ? atom2 : atom1;
            MolAtom ligand1 = (MolAtom) atom3.getLigand(atom3.getLigand(0) == ligand0 ? 1 : 0);
            MolAtom dbond = null;
            // dbond ends as the first neighbor of ligand0 that shares no neighbor with ligand1, or
            // as the last one if all share one. Setting i past the bound ends the loop.
            for (int i = 0, l = ligand0.getBondCount(); i < l; i++) {
                dbond = (MolAtom) ligand0.getLigand(i);
                if (!hasCommonNeighbor(ligand1, dbond)) {
                    i = ligand0.getEdgeCount();
                }
            }
            double dx2 = dbond.getX() - ligand1.getX();
            double dy3 = dbond.getY() - ligand1.getY();
            // The offset length is |dbond - ligand1| / 9, turned a right angle: a distance of 3
            // gives 1/3.
            double d2 = (dx2 / r) / 3.0d;
            double dy22 = (dy3 / r) / 3.0d;
            // The sign of the cross product of (dbond - ligand0) and (atom3 - ligand0) tells which
            // side of the line from ligand0 to dbond atom3 lies on. The side picked for each sign
            // is mirrored in addRightSubstituent.
            double num = (dbond.getX() - ligand0.getX()) * (atom3.getY() - ligand0.getY()) - ((atom3.getX() - ligand0.getX()) * (dbond.getY() - ligand0.getY()));
            MolAtom molNode = num > 0.0d ? new MolAtom(1, atom3.getX() - dy22, atom3.getY() + d2, 0.0d) : new MolAtom(1, atom3.getX() + dy22, atom3.getY() - d2, 0.0d);
            cgraph.add(molNode);
            cgraph.add(new MolBond(atom3, molNode, 1));
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Same as addLeftSubstituent with the side choices swapped; see the example there.
     */
    int addRightSubstituent (MolBond bond) {
        CGraph cgraph = this.graph;
        int r = 3;
        MolAtom atom1 = (MolAtom) bond.getAtom1();
        MolAtom atom2 = (MolAtom) bond.getAtom2();
        if (atom1.getEdgeCount() == 2 && atom2.getEdgeCount() == 2) {
            double dx = atom1.getX() - atom2.getX();
            double dy = atom1.getY() - atom2.getY();
            double d = dx / r;
            double dy2 = dy / r;
            double newx = atom1.getX() - d + dy2;
            double newy = atom1.getY() - dy2 - d;
            MolAtom molAtom = new MolAtom(1, newx, newy, 0.0d);
            cgraph.add(molAtom);
            cgraph.add(new MolBond(atom1, molAtom, 1));
            double newx2 = atom2.getX() + d - dy2;
            double newy2 = atom2.getY() + dy2 + d;
            MolAtom molAtom2 = new MolAtom(1, newx2, newy2, 0.0d);
            cgraph.add(molAtom2);
            cgraph.add(new MolBond(atom2, molAtom2, 1));
            return 2;
        }
        else if (atom1.getEdgeCount() == 2 || atom2.getEdgeCount() == 2) {
            MolAtom atom3 = atom1.getEdgeCount() == 2 ? atom1 : atom2;
            MolAtom ligand0 = atom1.getEdgeCount() == 2 ? atom2 : atom1;
            MolAtom ligand1 = (MolAtom) atom3.getLigand(atom3.getLigand(0) == ligand0 ? 1 : 0);
            MolAtom dbond = null;
            for (int i = 0, l = ligand0.getBondCount(); i < l; i++) {
                dbond = (MolAtom) ligand0.getLigand(i);
                if (!hasCommonNeighbor(ligand1, dbond)) {
                    i = ligand0.getEdgeCount();
                }
            }
            double dx2 = dbond.getX() - ligand1.getX();
            double dy3 = dbond.getY() - ligand1.getY();
            double d2 = (dx2 / r) / 3.0d;
            double dy22 = (dy3 / r) / 3.0d;
            double num = (dbond.getX() - ligand0.getX()) * (atom3.getY() - ligand0.getY()) - ((atom3.getX() - ligand0.getX()) * (dbond.getY() - ligand0.getY()));
            MolAtom molNode = num > 0.0d ? new MolAtom(1, atom3.getX() + dy22, atom3.getY() - d2, 0.0d) : new MolAtom(1, atom3.getX() - dy22, atom3.getY() + d2, 0.0d);
            cgraph.add(molNode);
            cgraph.add(new MolBond(atom3, molNode, 1));
            return 1;
        }
        else {
            return 0;
        }
    }

    static boolean hasTripleBond (MolAtom atom) {
        for (int i = 0, n = atom.getBondCount(); i < n; i++) {
            if (((MolBond)atom.getEdge(i)).getType() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for an atom with exactly two bonds, both of type 2.
     */
    static boolean hasTwoDoubleBonds (MolAtom atom) {
        if (atom.getEdgeCount() == 2) {
            MolBond bond = (MolBond)atom.getEdge(0);
            MolBond bond2 = (MolBond)atom.getEdge(1);
            if (bond.getType() == 2 && bond2.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the last num atoms from the highest index down, so lower indices stay valid. Each
     * removed atom's ligand 0 is its anchor and gets its valence rechecked, so every removed atom
     * needs at least one ligand.
     */
    void removeTrailingAtoms (int num) {
        MoleculeGraph m = this.graph;
        int numNodes = m.getAtomCount();
        for (int i = numNodes - 1; i > numNodes - 1 - num; i--) {
            MolAtom neighbor = (MolAtom)m.getAtom(i).getLigand(0);
            m.removeNode(i);
            neighbor.valenceCheck();
        }
    }

    // Places the new atoms evenly inside the largest free angular gap around the atom.
    private static void addRadialSubstituents (MoleculeGraph mol, MolAtom atom, int numSubstituents, double bondLength) {
        double startAngle = 0.0d;
        double step;
        int n = atom.getEdgeCount();
        // With no bonds the substituents split the full circle, so three of them sit 120 degrees
        // apart.
        if (n == 0) {
            step = 6.283185307179586d / numSubstituents;
        }
        else {
            double x1 = 0.0d;
            MolBond bond = (MolBond)atom.getEdge(0);
            MolAtom molAtom = (MolAtom)bond.getOtherNode(atom);
            // A bond shorter than 5e-5 counts as pointing at angle 0.
            if (bond.getLength() >= 5.0E-5d) {
                x1 = Math.atan2(molAtom.getY() - atom.getY(), molAtom.getX() - atom.getX());
            }
            // With one bond, the bond and the new atoms split the circle evenly, so a single
            // substituent goes opposite the bond.
            if (n == 1) {
                startAngle = x1;
                step = 6.283185307179586d / (numSubstituents + 1);
            }
            else {
                // diffs holds each other bond's counterclockwise offset from bond 0 in [0, 2*pi),
                // and angles2 holds its absolute angle in the same slot. The gap scan below treats
                // diffs as ascending.
                double[] diffs = new double[n - 1];
                double[] angles2 = new double[n - 1];
                for (int i = 1; i < n; i++) {
                    MolBond bond2 = (MolBond)atom.getEdge(i);
                    MolAtom molAtom2 = (MolAtom)bond2.getOtherNode(atom);
                    double x2 = 0.0d;
                    if (bond2.getLength() >= 5.0E-5d) {
                        x2 = Math.atan2(molAtom2.getY() - atom.getY(), molAtom2.getX() - atom.getX());
                    }
                    double angle = x2 - x1;
                    if (angle < 0.0d) {
                        angle += 6.283185307179586d;
                    }
                    if (i == 1) {
                        angles2[0] = x2;
                        diffs[0] = angle;
                    }
                    else if (angle < diffs[0]) {
                        System.arraycopy(angles2, 0, angles2, 1, i - 1);
                        System.arraycopy(diffs, 0, diffs, 1, i - 1);
                        angles2[0] = x2;
                        diffs[0] = angle;
                    }
                    else {
                        for (int j = 1; j < i; j++) {
                            if (angle >= diffs[j - 1]) {
                                if (j == i - 1 || angle < diffs[j]) {
                                    System.arraycopy(angles2, j, angles2, j + 1, (i - j) - 1);
                                    System.arraycopy(diffs, j, diffs, j + 1, (i - j) - 1);
                                    angles2[j] = x2;
                                    diffs[j] = angle;
                                }
                            }
                        }
                    }
                }
                // The gaps are bond 0 to diffs[0], each pair of consecutive entries, and the last
                // entry round to bond 0. The largest gap wins, and ties keep the earlier one.
                // Example: bonds at 0 and 90 degrees give gaps of 90 and 270, so one substituent
                // lands at 90 + 135 = 225 degrees.
                double maxDiff = diffs[0];
                startAngle = x1;
                step = diffs[0] / (numSubstituents + 1);
                for (int i2 = 1; i2 < diffs.length; i2++) {
                    double diff = diffs[i2] - diffs[i2 - 1];
                    if (diff > maxDiff) {
                        startAngle = angles2[i2 - 1];
                        step = diff / (numSubstituents + 1);
                        maxDiff = diff;
                    }
                }
                double lastGap = 6.283185307179586d - diffs[angles2.length - 1];
                if (lastGap > maxDiff) {
                    startAngle = angles2[angles2.length - 1];
                    step = lastGap / (numSubstituents + 1);
                }
            }
        }
        // Substituents sit at step, 2*step and so on from startAngle, splitting the gap into
        // numSubstituents + 1 parts. They keep the atom's z.
        for (int i3 = 1; i3 <= numSubstituents; i3++) {
            double angle2 = startAngle + (i3 * step);
            double x3 = atom.getX() + (bondLength * Math.cos(angle2));
            double y = atom.getY() + (bondLength * Math.sin(angle2));
            MolAtom atom3 = new MolAtom(1, x3, y, atom.getZ());
            mol.add(atom3);
            mol.add(new MolBond(atom, atom3, 1));
        }
    }

    /**
     * This also clears the z == 2.0 marks that collectMarkedBonds reads.
     */
    static void flattenCoordinates (MoleculeGraph m) {
        int numNodes = m.getAtomCount();
        for (int i = 0; i < numNodes; i++) {
            m.getAtom(i).setZ(0.0d);
        }
    }

    void saveCoords () {
        // Copies angles.length entries per row, so angles must be square and savedCoords at least
        // the same size.
        int l = this.angles.length;
        for (int i = 0; i < l; i++) {
            System.arraycopy(this.angles[i], 0, this.savedCoords[i], 0, this.angles.length);
        }
    }

    void restoreCoords () {
        int l = this.angles.length;
        for (int i = 0; i < l; i++) {
            System.arraycopy(this.savedCoords[i], 0, this.angles[i], 0, this.angles.length);
        }
    }

    // Collects bonds whose both atoms carry the z marker 2.0.
    void collectMarkedBonds () {
        // Appends to bondList without clearing it, and contains() keeps each bond once. The test
        // is an exact double comparison with 2.0.
        MoleculeGraph m = this.graph;
        for (int i = 0, numEdges = m.getBondCount(); i < numEdges; i++) {
            MolBond bond = m.getBond(i);
            MolAtom atom = (MolAtom)bond.getAtom1();
            MolAtom atom2 = (MolAtom)bond.getAtom2();
            if (atom.getZ() == 2.0d && atom2.getZ() == 2.0d && !this.bondList.contains(bond)) {
                this.bondList.addElement(bond);
            }
        }
    }

    /**
     * indexes holds Integer ring indices. If none of them is selected yet, the first gets
     * selected.
     */
    void selectRingsToProcess (Vector indexes) {
        int numRings = indexes.size();
        if (numRings > 0) {
            boolean select = true;
            for (int i = 0; i < numRings; i++) {
                int ringIndex = ((Integer)indexes.elementAt(i)).intValue();
                if (this.ringSelected[ringIndex]) {
                    select = false;
                    i = numRings;
                }
            }
            if (select) {
                int ringIndex2 = ((Integer)indexes.elementAt(0)).intValue();
                this.ringSelected[ringIndex2] = true;
            }
            // For each selected ring, the selected rings with an adjacency value above 2 compete
            // by size. The largest stays selected, with ring1 itself winning ties, and every other
            // ring over that threshold is deselected. Results depend on the order of indexes,
            // since earlier passes change ringSelected.
            for (int i2 = 0; i2 < numRings; i2++) {
                int ring1 = ((Integer)indexes.elementAt(i2)).intValue();
                if (this.ringSelected[ring1]) {
                    boolean select2 = true;
                    int largestSize = this.ringAtoms[ring1].length;
                    int largestRing = ring1;
                    for (int ring2 = 0, r = this.ringAdjacency[ring1].length; ring2 < r; ring2++) {
                        if (this.ringAdjacency[ring1][ring2] > 2 && this.ringSelected[ring2]) {
                            int size = this.ringAtoms[ring2].length;
                            if (largestSize < size) {
                                largestSize = size;
                                largestRing = ring2;
                            }
                            select2 = false;
                        }
                    }
                    if (select2) {
                        continue;
                    }else{
                        if (ring1 != largestRing) {
                            this.ringSelected[ring1] = false;
                        }
                        for (int ring22 = 0, r2 = this.ringAdjacency[ring1].length; ring22 < r2; ring22++) {
                            if (this.ringAdjacency[ring1][ring22] > 2) {
                                if (ring22 == largestRing) {
                                    this.ringSelected[ring22] = true;
                                }else{
                                    this.ringSelected[ring22] = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
