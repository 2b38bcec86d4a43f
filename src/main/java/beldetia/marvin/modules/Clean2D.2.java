package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

/**
 * Lays out 2D coordinates around rings and substituents and uses each atom's z as a state marker.
 * z == 2.0 marks anchor atoms that the walks read but do not move, z == 0.0 marks atoms still to
 * place, and z == 1.0 marks atoms placed in this pass.
 */
public class Clean2D extends MarvinModule implements StereoConstants {
    private static final double bondLength = 3;
    private int iterationLimit = 300;
    private int mode2 = 1;

    MoleculeGraph graph;
    /**
     * Indexed by bond index on both axes. Every write keeps angles[b][a] == -angles[a][b], so any
     * new write must set both entries.
     */
    double[][] angles;
    int[] stereoFlags;
    int[] atomFlags2;
    Vector bondList;
    MolAtom[][] ringAtoms;
    BitSet[] ringAtomSets;
    Vector substituentBonds;
    Vector atomList2;
    Vector pendingRings;
    int[][] neighborIndices;
    int[][] addedAtomNeighbors;
    boolean[] ringDone;
    MolBond[] ringBonds;
    int[] ringOrder;
    int atomIndex;
    int[][] adjacency;
    int[][] bondIndex;

    /**
     * Gathers the atoms of the given rings, plus in mode2 == 2 every non-ring anchor. It then
     * records every bond leaving that set. substituentBonds and atomList2 stay index-aligned.
     */
    void collectSubstituents(Vector ringIndexes) {
        MoleculeGraph graph = this.graph;
        int atomCount = graph.getAtomCount();
        int count = 0;
        int size = ringIndexes.size();
        for (int i = 0; i < size; i++) {
            count += ringAtoms[((Integer) ringIndexes.elementAt(i)).intValue()].length;
        }
        if (mode2 == 2) {
            for (int i = 0; i < atomCount; i++) {
                if ((atomFlags2[i] & 1) == 0 && graph.getAtom(i).getZ() == 2.0) {
                    count++;
                }
            }
        }
        // Sized by the first pass so the second pass fills it exactly.
        MolAtom[] atoms = new MolAtom[count];
        int pos = 0;
        for (int i = 0; i < size; i++) {
            MolAtom[] ringMembers = ringAtoms[((Integer) ringIndexes.elementAt(i)).intValue()];
            System.arraycopy(ringMembers, 0, atoms, pos, ringMembers.length);
            pos += ringMembers.length;
        }
        if (mode2 == 2) {
            for (int i = 0; i < atomCount; i++) {
                MolAtom atom = graph.getAtom(i);
                if ((atomFlags2[i] & 1) == 0 && atom.getZ() == 2.0) {
                    atoms[pos++] = atom;
                }
            }
        }
        MolBond edge;
        MolAtom ligand;
        int edgeCount;
        int j;
        int length = atoms.length;
        for (int i = 0; i < length; i++) {
            CNode node2 = atoms[i];
            edgeCount = node2.getEdgeCount();
            for (j = 0; j < edgeCount; j++) {
                ligand = (MolAtom) node2.getLigand(j);
                // Ligands inside the set, anchors and already listed atoms are skipped, so each
                // substituent atom appears once, paired with the first bond that reached it.
                if (!containsIdentical((Object[]) atoms, (Object) ligand) && ligand.getZ() != 2.0 && !atomList2.contains(ligand)) {
                    edge = (MolBond) node2.getEdge(j);
                    substituentBonds.addElement(edge);
                    atomList2.addElement(ligand);
                }
            }
        }
    }

    void orderSubstituents() {
        Vector vector = new Vector<MolAtom>();
        int size = atomList2.size();
        if (size == 0) {
            return;
        }
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            MolAtom atom = (MolAtom) atomList2.elementAt(i);
            vector.addElement((MolAtom) ((MolBond) substituentBonds.elementAt(i)).getOtherNode(atom));
            vector.addElement(atom);
            // The path starts as [attachment atom, substituent], so the walk never goes back
            // through the attachment atom.
            order[i] = countPathLength(vector);
            vector.removeAllElements();
        }
        sortByIndex(order, atomList2, substituentBonds);
        // Move trailing zero-weight substituents to the front
        for (int i = 0; order[size - 1] == 0 && i < size; i++) {
            atomList2.insertElementAt(atomList2.elementAt(size - 1), 0);
            atomList2.removeElementAt(size);
            substituentBonds.insertElementAt(substituentBonds.elementAt(size - 1), 0);
            substituentBonds.removeElementAt(size);
            System.arraycopy(order, 0, order, 1, size - 1);
            order[0] = 0;
        }
    }

    /**
     * When the attachment atom is in a ring, its free neighbours are placed around the direction
     * pointing away from its anchored neighbours. Otherwise the layout continues from its first
     * anchored bond, or from the given bond if it has none.
     */
    void layoutSubstituent(MolAtom atom, MolBond bond) {
        MoleculeGraph graph = this.graph;
        MolAtom otherNode = (MolAtom) bond.getOtherNode(atom);
        int i = this.graph.indexOf(otherNode);
        if ((this.atomFlags2[i] & 1) != 0) {
            int hitCount = 0;
            double sumX = 0.0;
            double sumY = 0.0;
            int freeCount = 0;
            int danglingCount = 0;
            int ringFlag = 0;
            Vector ringsContaining = new Vector<MolAtom[]>();
            int[] neighbours = this.neighborIndices[i];
            int ringTotal = this.ringAtoms.length;
            int j;
            for (j = 0; j < ringTotal; j++) {
                if (this.ringAtomSets[j].get(i)) {
                    ringsContaining.addElement(this.ringAtoms[j]);
                }
            }
            int adjLength = this.adjacency[i].length;
            for (j = 0; j < adjLength; ++j) {
                int neighbourIndex = this.adjacency[i][j];
                MolAtom atom1 = this.graph.getAtom(neighbourIndex);
                if (atom1.getZ() == 2.0) {
                    int matches = 0;
                    int nbLength = neighbours.length;
                    for (int m = 0; m < nbLength; ++m) {
                        if (containsInt(this.neighborIndices[neighbourIndex], neighbours[m])) {
                            ++matches;
                        }
                    }
                    // Each anchored neighbour is weighted by how many ring neighbours it shares
                    // with the attachment atom. Anchored neighbours that share none are counted as
                    // dangling.
                    if (matches > 0) {
                        sumX += matches * atom1.getX();
                        sumY += matches * atom1.getY();
                        hitCount += matches;
                    } else {
                        ++danglingCount;
                    }
                } else {
                    if (this.neighborIndices[neighbourIndex].length > 0) {
                        ringFlag = 1;
                    }
                    ++freeCount;
                }
            }
            double dx;
            double dy;
            double len;
            double ux;
            double uy;
            if (danglingCount == 0) {
                dx = otherNode.getX() - sumX / hitCount;
                dy = otherNode.getY() - sumY / hitCount;
                len = Math.sqrt(dx * dx + dy * dy);
                if (len < 0.0001) {
                    int bestIdx = 0;
                    int bestLen = 0;
                    int ringsSize = ringsContaining.size();
                    int m;
                    for (m = 0; m < ringsSize; ++m) {
                        if (((MolAtom[]) ringsContaining.elementAt(m)).length > bestLen) {
                            bestIdx = m;
                            bestLen = ((MolAtom[]) ringsContaining.elementAt(m)).length;
                        }
                    }
                    for (m = 0; m < adjLength; ++m) {
                        MolAtom atom1 = graph.getAtom(this.adjacency[i][m]);
                        if (atom1.getZ() == 2.0 && this.containsIdentical((Object[]) (MolAtom[]) ringsContaining.elementAt(bestIdx), (Object) atom1)) {
                            sumX += atom1.getX();
                            sumY += atom1.getY();
                        }
                    }
                    double midX = sumX / 2.0;
                    double midY = sumY / 2.0;
                    dx = midX - otherNode.getX();
                    dy = midY - otherNode.getY();
                    len = Math.sqrt(dx * dx + dy * dy);
                }
                // A unit vector, so every atom placed below sits at distance 1 from the attachment
                // atom.
                ux = dx / len;
                uy = dy / len;
                if (freeCount != 1) {
                    int i2k;
                    double cos;
                    if (freeCount == 2) {
                        int sign = 1;
                        // Two free neighbours alternate sides of the outward direction by this
                        // many radians. The wider 0.6 is used when a free neighbour has ring
                        // neighbours of its own.
                        double angleStep = (ringFlag != 0) ? 0.6 : 0.3;
                        for (i2k = 0; i2k < adjLength; ++i2k) {
                            MolAtom atom2;
                            if ((atom2 = this.graph.getAtom(this.adjacency[i][i2k])).getZ() != 2.0) {
                                sign = -1 * sign;
                                cos = Math.cos(sign * angleStep);
                                double sin = Math.sin(sign * angleStep);
                                // This expression rotates (ux, uy) clockwise by the angle. The
                                // first free neighbour therefore turns counter-clockwise by
                                // angleStep and the second clockwise.
                                atom2.setXYZ(otherNode.getX() + (cos * ux + sin * uy), otherNode.getY() + (cos * uy - sin * ux), 1.0);
                            }
                        }
                    } else {
                        // Slots are spaced by the full degree and chosen by adjacency position, so
                        // slot 0 lies along the outward direction.
                        double angleStep = 6.283185307179586 / this.adjacency[i].length;
                        for (i2k = 0; i2k < adjLength; ++i2k) {
                            MolAtom atom2;
                            if ((atom2 = this.graph.getAtom(this.adjacency[i][i2k])).getZ() != 2.0) {
                                cos = Math.cos(i2k * angleStep);
                                double sin = Math.sin(i2k * angleStep);
                                atom2.setXYZ(otherNode.getX() + (cos * ux + sin * uy), otherNode.getY() + (cos * uy - sin * ux), 1.0);
                            }
                        }
                    }
                } else {
                    atom.setXYZ(otherNode.getX() + ux, otherNode.getY() + uy, 1.0);
                }
            } else {
                int center = i;
                int[] centerAdj = this.adjacency[center];
                int centerAdjLength = centerAdj.length;
                DPoint3 location = otherNode.getLocation();
                for (int i2 = 0; i2 < centerAdjLength && freeCount > 0; ++i2) {
                    int neighbourIndex = this.adjacency[center][i2];
                    MolAtom atom1 = this.graph.getAtom(neighbourIndex);
                    if (atom1.getZ() == 2.0 && this.neighborIndices[neighbourIndex].length == 0) {
                        MolAtom atom2 = this.graph.getAtom(this.findClosestFixedNeighbor(this.graph, center, neighbourIndex, centerAdj));
                        double angleA = location.angle2D(atom1.getX(), atom1.getY()) - location.angle2D(atom2.getX(), atom2.getY());
                        // Folds a wide angle to the other side, e.g. 4.0 becomes 2π − 4.0 ≈ 2.283.
                        double angleB = Math.abs(angleA) > 3.141592653589793 ? (6.283185307179586 - angleA) : angleA;
                        dx = atom1.getX() - otherNode.getX();
                        dy = atom1.getY() - otherNode.getY();
                        double half = angleB / 2.0;
                        for (int m = 0; m < centerAdjLength; ++m) {
                            MolAtom atom3;
                            if ((atom3 = this.graph.getAtom(this.adjacency[center][m])).getZ() == 0.0) {
                                double cos = Math.cos(half);
                                double sin = Math.sin(half);
                                // The new atom bisects the gap and keeps atom1's distance from the
                                // centre, since (dx, dy) is not normalised.
                                atom3.setXYZ(otherNode.getX() + (cos * dx + sin * dy), otherNode.getY() + (cos * dy - sin * dx), 1.0);
                                --freeCount;
                                break;
                            }
                        }
                    }
                }
            }
            // Records an angle for every unordered pair of the attachment atom's neighbours.
            for (j = 0; j < adjLength; ++j) {
                int neighbourIndex = this.adjacency[i][j];
                for (int k2 = j + 1; k2 < adjLength; ++k2) {
                    this.setRingAngle(neighbourIndex, i, this.adjacency[i][k2]);
                }
            }
        } else {
            MolAtom atom1 = otherNode;
            graph.indexOf(atom);
            MolBond bond1 = bond;
            int bondCount = atom1.getBondCount();
            for (int j = 0; j < bondCount; ++j) {
                if (((MolAtom) atom1.getLigand(j)).getZ() == 2.0) {
                    bond1 = atom1.getBond(j);
                    break;
                }
            }
            this.layoutNeighbours(bond1, i);
        }
    }

    /**
     * Depth-first walk over non-ring atoms that never follows the bond it arrived by or an anchor
     * (z == 2). Ring atoms are handed to layoutRing.
     */
    void layoutFrom(int index, MolBond bond) {
        MoleculeGraph graph = this.graph;
        if ((this.atomFlags2[index] & 1) == 0) {
            this.layoutNeighbours(bond, index);
            int length = this.adjacency[index].length;
            for (int j = 0; j < length; ++j) {
                int neighbourIndex = this.adjacency[index][j];
                if (this.graph.getAtom(neighbourIndex).getZ() != 2.0) {
                    MolBond bond1 = graph.getBond(this.bondIndex[index][neighbourIndex]);
                    if (bond1 != bond) {
                        this.layoutFrom(neighbourIndex, bond1);
                    }
                }
            }
        } else {
            this.layoutRing(index, bond);
        }
    }

    void layoutRing(int index, MolBond bond) {
        MoleculeGraph graph = this.graph;
        MolAtom atom = graph.getAtom(index);
        int ringTotal = this.ringAtoms.length;
        for (int r = 0; r < ringTotal; ++r) {
            // Each not-yet-done ring through this atom is queued in pendingRings as well as laid
            // out here.
            if (!this.ringDone[r] && this.containsIdentical((Object[]) this.ringAtoms[r], (Object) atom)) {
                this.pendingRings.addElement(new Integer(r));
                MolAtom[] ring = this.ringAtoms[r];
                rotateRingToAtom(ring, atom);
                // This is half of what is left around the entry atom after the regular ring's
                // interior angle. For n = 6 it is (π + π/3) / 2 ≈ 2.094 rad (120°), and for n = 5
                // it is ≈ 2.199 rad (126°).
                double angle = (3.141592653589793 + 6.283185307179586 / ring.length) / 2.0;
                int bondIdx = graph.indexOf(bond);
                if (bond.getType() == 2) {
                    CNode node1 = bond.getNode1();
                    CNode node2 = bond.getNode2();
                    MolAtom atomA;
                    MolAtom ctAtom4;
                    int pairIdx;
                    if (node1 == atom) {
                        atomA = ring[1];
                        ctAtom4 = bond.getCTAtom4();
                        pairIdx = this.bondIndex[graph.indexOf(node2)][graph.indexOf(ctAtom4)];
                    } else {
                        ctAtom4 = ring[1];
                        atomA = bond.getCTAtom1();
                        pairIdx = this.bondIndex[graph.indexOf(node2)][graph.indexOf(ctAtom4)];
                    }
                    double existing = this.angles[bondIdx][pairIdx];
                    boolean flag = false;
                    if (angle > 0.0 && angle < 3.141592653589793) {
                        flag = (existing > 3.141592653589793 && existing < 6.283185307179586) || (existing < 0.0 && existing > -3.141592653589793);
                    } else if (angle < 0.0 && angle > -3.141592653589793) {
                        flag = (existing > 0.0 && existing < 3.141592653589793) || (existing < -3.141592653589793 && existing > -6.283185307179586);
                    }
                    // Reverse the ring when its orientation disagrees with the double bond's cis/trans state
                    if (((bond.transformCT(atomA, ctAtom4, this.stereoFlags[bondIdx]) & 0x60) == 0x20) ^ flag) {
                        this.reverseRing(r);
                    }
                }
                // From here ring[0] is treated as the entry atom, and ring[1] and ring[length - 1]
                // as its two ring neighbours.
                MolAtom[] ringEnds = this.ringAtoms[r];
                int firstIdx = graph.indexOf(ringEnds[1]);
                int pairA = this.bondIndex[index][firstIdx];
                this.angles[bondIdx][pairA] = -angle;
                this.angles[pairA][bondIdx] = angle;
                int lastIdx = graph.indexOf(ringEnds[ringEnds.length - 1]);
                int pairB = this.bondIndex[index][lastIdx];
                this.angles[bondIdx][pairB] = angle;
                this.angles[pairB][bondIdx] = -angle;
                this.setRingAngles(ringEnds);
                // ringOrder and ringBonds each grow by one slot per ring handled, in handling
                // order.
                int[] newOrder = new int[this.ringOrder.length + 1];
                System.arraycopy(this.ringOrder, 0, newOrder, 0, this.ringOrder.length);
                newOrder[newOrder.length - 1] = r;
                this.ringOrder = newOrder;
                MolBond[] bonds = new MolBond[this.ringBonds.length + 1];
                int oldLength = this.ringBonds.length;
                for (int j = 0; j < oldLength; ++j) {
                    bonds[j] = this.ringBonds[j];
                }
                int edgeCount = ringEnds[0].getEdgeCount();
                this.ringBonds = bonds;
                int last = this.ringBonds.length - 1;
                CEdge edge = null;
                // Store the ring bond from the first ring atom to one of its ring neighbours
                do {
                    this.ringBonds[last] = (MolBond) ringEnds[0].getEdge(--edgeCount);
                    edge = this.ringBonds[last];
                } while (edge.getOtherNode(ringEnds[0]) != ringEnds[1] && edge.getOtherNode(ringEnds[0]) != ringEnds[ringEnds.length - 1]);
            }
        }
    }

    /**
     * Counts atoms on parent's side away from index. For i–P–Q–R, countDescendants(i, P) = 2.
     * There is no visited set, so the walk relies on ring atoms (bit 1 of atomFlags2) ending it.
     */
    int countDescendants(int index, int parent) {
        MoleculeGraph graph = this.graph;
        int count = 0;
        int length = this.adjacency[parent].length;
        for (int j = 0; j < length; ++j) {
            int neighbourIndex = this.adjacency[parent][j];
            if (neighbourIndex != index || neighbourIndex == -1) {
                // A ring atom counts as a fixed weight of 5
                if ((this.atomFlags2[neighbourIndex] & 1) != 0) {
                    return count + 5;
                }
                count += this.countDescendants(parent, neighbourIndex);
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts atoms reachable from the path's last atom. Each new atom adds 1 and a ring atom adds
     * 1 more. Atoms are appended to the path and never removed, so the path doubles as the visited
     * set for all branches.
     */
    int countPathLength(Vector path) {
        MoleculeGraph graph = this.graph;
        int count = 0;
        int index = graph.indexOf((MolAtom) path.lastElement());
        if (index > 0) {
            int length = this.adjacency[index].length;
            for (int j = 0; j < length; ++j) {
                MolAtom atom = graph.getAtom(this.adjacency[index][j]);
                if (!path.contains(atom)) {
                    path.addElement(atom);
                    if ((this.atomFlags2[graph.indexOf(atom)] & 1) != 0x0) {
                        ++count;
                    }
                    count += this.countPathLength(path);
                    ++count;
                }
            }
            return count;
        }
        return count;
    }

    void layoutNeighbours(MolBond bond, int index) {
        MoleculeGraph graph = this.graph;
        MolAtom atom = graph.getAtom(index);
        int bondIdx = graph.indexOf(bond);
        int length = this.adjacency[index].length;
        if (length > 1) {
            MolAtom otherNode = (MolAtom) bond.getOtherNode(atom);
            int otherIndex = this.graph.indexOf(otherNode);
            int slots;
            // A two-neighbour atom gets 3 slots, giving a 120° (2.094 rad) zigzag. A triple bond,
            // two double bonds or a contracted Sgroup atom keeps slots = 2, giving a straight 180°
            // line.
            if (length == 2 && !hasTripleBond(atom) && !hasTwoDoubleBonds(atom) && !isContractedSgroupAtom(atom)) {
                slots = 3;
            } else {
                slots = length;
            }
            double step = 6.283185307179586 / slots;
            if (this.mode2 == 2) {
                int none = -1;
                int fixedCount;
                // Unfixed ligands are moved onto the entry neighbour's position with z = 0. They
                // then add no gap of their own until the loop below moves each one out to unit
                // distance, and each move changes the next largest gap.
                if ((fixedCount = countFixedNeighbors(atom)) > 1) {
                    DPoint3 location = otherNode.getLocation();
                    int bondCount = atom.getBondCount();
                    for (int j = 0; j < bondCount; ++j) {
                        MolAtom ligand = (MolAtom) atom.getLigand(j);
                        if (ligand.getZ() != 2.0) {
                            ligand.setLocation(location);
                            ligand.setZ(0.0);
                        }
                    }
                    double[] largestBondAngle2D;
                    double ang;
                    MolAtom otherNode2;
                    DPoint3 location1 = atom.getLocation();
                    int lastFree = -1;
                    int free;
                    // Place each free neighbour in the middle of the currently largest gap
                    while ((free = nextUnplacedBond(index, this.adjacency, this.bondIndex, this.graph)) > -1) {
                        largestBondAngle2D = MolPainter.getLargestBondAngle2D(atom);
                        ang = largestBondAngle2D[0] + largestBondAngle2D[1] / 2.0;
                        double angleValue = -ang + location1.angle2D(otherNode.getX(), otherNode.getY());
                        this.angles[bondIdx][free] = angleValue;
                        this.angles[free][bondIdx] = -angleValue;
                        otherNode2 = (MolAtom) graph.getBond(free).getOtherNode(atom);
                        double cos = Math.cos(ang);
                        double sin = Math.sin(ang);
                        otherNode2.setXY(location1.x + cos, location1.y + sin);
                    }
                    this.propagateAngles(index, bondIdx, this.angles, this.adjacency[index], this.bondIndex);
                    return;
                }
            }
            int bondIdxA = this.findLargestBond(otherIndex, bondIdx);
            int bondIdxB = this.findLargestBond(index, bondIdx);
            CEdge edgeA = graph.getBond(bondIdxA);
            CEdge edgeB = graph.getBond(bondIdxB);
            // With four neighbours, step = π/2. The largest branch goes at 2·step (opposite the
            // entry bond) and the free bonds at 1, 3, 4… steps, because the counter skips 2.
            if (length >= 4) {
                this.angles[bondIdx][bondIdxB] = 2.0 * step;
                this.angles[bondIdxB][bondIdx] = -2.0 * step;
                MolAtom otherNode2 = (MolAtom) edgeB.getOtherNode(atom);
                // Marks the largest branch's atom as placed so nextUnplacedBond skips it. Only z
                // below 1 is raised, so anchors keep 2.0.
                if (otherNode2.getZ() < 1.0) {
                    otherNode2.setZ(1.0);
                }
                int count = 0;
                int free;
                while ((free = nextUnplacedBond(index, this.adjacency, this.bondIndex, this.graph)) > -1) {
                    count = ((count == 1) ? (count + 1) : count);
                    ++count;
                    this.angles[bondIdx][free] = count * step;
                    this.angles[free][bondIdx] = count * -step;
                }
                this.propagateAngles(index, bondIdx, this.angles, this.adjacency[index], this.bondIndex);
                return;
            }
            // Flips the side relative to the previous bond so consecutive chain atoms alternate
            // and form a zigzag.
            if (this.angles[bondIdxA][bondIdx] >= 0.0) {
                step = -step;
            }
            MolAtom otherNode2 = (MolAtom) edgeA.getOtherNode(otherNode);
            MolAtom otherNode3 = (MolAtom) edgeB.getOtherNode(atom);
            int unusedCount = 0;
            // For a double bond, the side is flipped again when the stereo bits (mask 0x60) come
            // out as 0x40.
            if (bond.getType() == 2 && (bond.transformCT(otherNode2, otherNode3, this.stereoFlags[bondIdx]) & 0x60) == 0x40) {
                step = -step;
            }
            this.angles[bondIdx][bondIdxB] = step;
            this.angles[bondIdxB][bondIdx] = -step;
            otherNode3 = (MolAtom) edgeB.getOtherNode(atom);
            if (otherNode3.getZ() < 1.0) {
                otherNode3.setZ(1.0);
            }
            // In this branch length is at most 3, so after the entry bond and the largest branch,
            // at most one free bond remains.
            int free = nextUnplacedBond(index, this.adjacency, this.bondIndex, this.graph);
            if (free > -1) {
                this.angles[bondIdxB][free] = step;
                this.angles[free][bondIdxB] = -step;
                this.angles[free][bondIdx] = step;
                this.angles[bondIdx][free] = -step;
            }
        }
    }

    // Marks the first unplaced neighbour (z == 0) as placed and returns the index of its bond, or -1
    static int nextUnplacedBond(int index, int[][] neighbourLists, int[][] bondIndexes, MoleculeGraph graph) {
        int length = neighbourLists[index].length;
        for (int i = 0; i < length; ++i) {
            int neighbour = neighbourLists[index][i];
            if (graph.getAtom(neighbour).getZ() == 0.0) {
                graph.getAtom(neighbour).setZ(1.0);
                return bondIndexes[index][neighbour];
            }
        }
        return -1;
    }

    /**
     * Returns the bond to the neighbour with the largest branch, excluding bond exclude. On a tie
     * the later neighbour wins. If every bond is excluded, it returns bond index 0.
     */
    int findLargestBond(int index, int exclude) {
        int best = 0;
        int result = 0;
        int length = this.adjacency[index].length;
        for (int j = 0; j < length; ++j) {
            int neighbour = this.adjacency[index][j];
            int bIdx = this.bondIndex[index][neighbour];
            if (bIdx != exclude) {
                int count;
                if ((count = this.countDescendants(index, neighbour)) >= best) {
                    best = count;
                    result = bIdx;
                }
            }
        }
        return result;
    }

    /**
     * Walks consecutive triples of the array, so fewer than three atoms does nothing. Each second
     * bond is appended to bondList.
     */
    void assignRingAngles(MolAtom[] atoms) {
        MoleculeGraph graph = this.graph;
        int length = atoms.length;
        for (int j = 2; j < length; ++j) {
            MolAtom prev = atoms[j - 1];
            MolAtom cur = atoms[j];
            MolBond bond = graph.getBond(this.bondIndex[graph.indexOf(atoms[j - 2])][graph.indexOf(prev)]);
            MolBond bond1 = graph.getBond(this.bondIndex[graph.indexOf(prev)][graph.indexOf(cur)]);
            placeAtom(graph, prev, cur, bond, bond1, this.angles);
            this.bondList.addElement(bond1);
        }
    }
}
