/*
 * Computes coordinates when a superatom S-group is contracted to its single superatom or expanded
 * back to its own atoms, and shifts neighbouring fragments so that bonds crossing the group
 * boundary stay reasonable. A caller passes state through callback: the whole molecule, the
 * group's own graph and the crossing bonds must all be set before a "contract" or "expand"
 * request, since both read all three fields. Contracting places the superatom, while expanding
 * moves and rotates the group graph onto it. Both then call collectBridgeBonds, which pushes
 * fragments bonded only once out to 1.54. Fragments reached by a pair of crossing bonds get a
 * candidate search that keeps the placement with the lowest computeClashScore, and scorePlacement
 * tries each candidate by moving the fragment and moving it back.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

/**
 * Returns nothing of its own: each request changes coordinates of the stored molecule and graph in
 * place, and callback always returns null.
 */
public class SuperatomSgroupCoords implements CallbackIface {
    /**
     * Whole molecule, used for fragment ids, atom indices and desired bond lengths, and as the
     * atom set scored by computeClashScore.
     */
    private MoleculeGraph molecule = null;
    /**
     * Bonds crossing the group boundary. contractAtom pairs entry i with attach atom i, and a
     * length of 0, 1 or 2 selects the placement branch.
     */
    private MolBond[] sgroupBonds = null;
    /**
     * Atoms of the group itself. expandSgroup moves it as one unit, and membership in it decides
     * which end of a crossing bond is the inner one.
     */
    private MoleculeGraph sgroupGraph = null;

    /**
     * Dispatches on the exact request name, and an unknown name does nothing. The casts throw
     * ClassCastException if params has the wrong type. The three setters only store references, so
     * they must run before contract or expand.
     */
    public Object callback(String methodName, Object params) {
        if (methodName.equals("setMol")) {
            this.molecule = (MoleculeGraph) params;
        } else if (methodName.equals("setSgroupGraph")) {
            this.sgroupGraph = (MoleculeGraph) params;
        } else if (methodName.equals("setSgroupBonds")) {
            this.sgroupBonds = (MolBond[]) params;
        } else if (methodName.equals("contract")) {
            this.contractAtom(((SuperatomSgroup) params).getSuperAtom());
        } else if (methodName.equals("expand")) {
            this.expandSgroup(((SuperatomSgroup) params).getSuperAtom());
        }
        return null;
    }

    /**
     * Chooses the superatom location from the number of crossing bonds, then resettles outer
     * fragments. Example: three crossing bonds with attach atoms at (0,0,0), (3,0,0) and (0,3,0)
     * put the superatom at their mean, (1,1,0).
     */
    private void contractAtom(SgroupAtom superAtom) {
        if (this.sgroupBonds.length == 1) {
            // With one crossing bond the superatom takes the attach atom's place, so the outer
            // atom keeps its bond geometry, and no fragment is moved in this case.
            superAtom.setLocation(superAtom.getSgroup().getAttachAtoms()[0].
                                  getLocation());
        } else {
            if (this.sgroupBonds.length == 0) {
                // With no crossing bond there is nothing to stay near, so the group's center is
                // used.
                superAtom.setLocation(this.sgroupGraph.calcCenter());
            } else {
                SuperatomSgroup sgroup = superAtom.getSgroup();
                double sumX = 0.0D;
                double sumY = 0.0D;
                double sumZ = 0.0D;
                int bondCount = this.sgroupBonds.length;
                MolAtom[] attachAtoms = sgroup.getAttachAtoms();

                // Relies on attach atoms lining up with sgroupBonds and being at least as many as
                // the bonds.
                for (int i = 0; i < bondCount; ++i) {
                    DPoint3 location = attachAtoms[i].getLocation();
                    sumX += location.x;
                    sumY += location.y;
                    sumZ += location.z;
                }

                superAtom.setXYZ(sumX / (double) bondCount,
                                 sumY / (double) bondCount,
                                 sumZ / (double) bondCount);
            }
            // Reached for zero bonds as well; the list is then empty and nothing moves.
            Vector bridgeBonds = this.collectBridgeBonds(superAtom);
            int[] fragIds = this.molecule.getFragIds();

            // Bonds going to the same fragment in pairs are placed together
            for (int i = bridgeBonds.size() - 1; i >= 0; --i) {
                MolBond bond = (MolBond) bridgeBonds.elementAt(i);
                CNode otherNode = bond.getOtherNode(superAtom);
                int fragId = fragIds[this.molecule.indexOf(otherNode)];
                MolBond pairBond = null;
                int sameFragCount = 1;
                int pairIndex = -1;

                for (int j = i - 1; j >= 0; --j) {
                    MolBond candidate = (MolBond) bridgeBonds.elementAt(j);
                    CNode candidateNode = candidate.getOtherNode(superAtom);
                    if (fragId == fragIds[this.molecule.indexOf(candidateNode)]) {
                        pairBond = candidate;
                        pairIndex = j;
                        ++sameFragCount;
                    }
                }

                // Both entries leave the list. Because pairIndex is below i, i is removed first so
                // that pairIndex still points at the partner. The extra decrement plus the loop's
                // own lands on the next entry not yet examined.
                if (sameFragCount == 2) {
                    this.positionBondPair(superAtom, bond, pairBond);
                    bridgeBonds.removeElementAt(i);
                    bridgeBonds.removeElementAt(pairIndex);
                    --i;
                }
            }
        }

    }

    /**
     * Returns, each once and in discovery order, the crossing bonds whose outer atom shares a
     * fragment id with another crossing bond's outer atom. As a side effect it moves every
     * fragment reached by only one crossing bond. findAttachAtom lets this code serve both states:
     * contracted, where bonds end at the superatom, and expanded, where they end at group atoms.
     */
    private Vector collectBridgeBonds(SgroupAtom sgroupAtom) {
        int[] fragIds = this.molecule.getFragIds();
        Vector bridgeBonds = new Vector();

        for (int i = 0; i < this.sgroupBonds.length; ++i) {
            MolBond bond = this.sgroupBonds[i];
            MolAtom attachAtom = this.findAttachAtom(bond, sgroupAtom);
            CNode otherNode = bond.getOtherNode(attachAtom);
            int otherIndex = this.molecule.indexOf(otherNode);

            // Compares every pair of crossing bonds. contains keeps duplicates out when one bond
            // matches several partners.
            for (int j = i + 1; j < this.sgroupBonds.length; ++j) {
                MolBond otherBond = this.sgroupBonds[j];
                attachAtom = this.findAttachAtom(otherBond, sgroupAtom);
                CNode otherNode2 = otherBond.getOtherNode(attachAtom);
                int otherIndex2 = this.molecule.indexOf(otherNode2);
                if (fragIds[otherIndex] == fragIds[otherIndex2]) {
                    if (!bridgeBonds.contains(bond)) {
                        bridgeBonds.addElement(bond);
                    }

                    if (!bridgeBonds.contains(otherBond)) {
                        bridgeBonds.addElement(otherBond);
                    }
                }
            }
        }

        // When every crossing bond is a bridge bond, no singly bonded fragment needs moving.
        if (bridgeBonds.size() != this.sgroupBonds.length) {
            MolAtom attachAtom = this.findAttachAtom(this.sgroupBonds[0],
                                                     sgroupAtom);
            DPoint3 superLocation = sgroupAtom.getLocation();
            MolAtom firstOther = (MolAtom) this.sgroupBonds[0].getOtherNode(attachAtom);
            this.molecule.indexOf(firstOther);
            firstOther.getLocation();
            // One transform is reused; each setTranslation replaces the previous shift before it
            // is applied.
            CTransform3D transform = new CTransform3D();

            // Fragments bonded only once are moved to 1.54 from their attach atom
            for (int i = 0; i < this.sgroupBonds.length; ++i) {
                MolBond bond = this.sgroupBonds[i];
                if (!bridgeBonds.contains(bond)) {
                    attachAtom = this.findAttachAtom(bond, sgroupAtom);
                    MolAtom otherAtom = (MolAtom) bond.getOtherNode(attachAtom);
                    this.molecule.indexOf(otherAtom);
                    DPoint3 attachLocation = attachAtom.getLocation();
                    DPoint3 otherLocation = otherAtom.getLocation();
                    SelectionMolecule fragment = new SelectionMolecule();
                    this.molecule.findFrag(this.molecule.indexOf(otherAtom),
                                           fragment);
                    // With d = other − super, the shift d·(1.54/|d| − 1) + (attach − super) puts
                    // the outer atom at attach + 1.54·d/|d|. It ends 1.54 from the attach atom
                    // along its old direction from the superatom. Example: super and attach at the
                    // origin and other at (3,0,0) give scale −0.4867 and shift (−1.46,0,0),
                    // landing it at (1.54,0,0).
                    double dx = otherLocation.x - superLocation.x;
                    double dy = otherLocation.y - superLocation.y;
                    double dz = otherLocation.z - superLocation.z;
                    double scale = 1.54D / Math.sqrt(dx * dx +
                                                     dy * dy +
                                                     dz * dz) - 1.0D;
                    transform.setTranslation(dx * scale +
                                             (attachLocation.x - superLocation.x),
                                             dy * scale +
                                             (attachLocation.y - superLocation.y),
                                             dz * scale +
                                             (attachLocation.z - superLocation.z));
                    // The whole fragment takes the same shift, so its internal geometry is
                    // unchanged.
                    fragment.transform(transform);
                }
            }
        }

        return bridgeBonds;
    }

    /**
     * Moves the fragment reached by both bonds as a rigid unit so that one chosen point lands on
     * the superatom. The candidates are the midpoint of the two attach atoms, the midpoint of the
     * two outer atoms, and, when these are close enough, a point 1.54 from both outer atoms on
     * either side. The lowest clash score wins.
     */
    private void positionBondPair(SgroupAtom sgroupAtom, MolBond molBond1,
                                  MolBond molBond2) {
        SelectionMolecule fragment = new SelectionMolecule();
        SuperatomSgroup sgroup = sgroupAtom.getSgroup();
        MolAtom[] attachAtoms = sgroup.getAttachAtoms();
        // The bond's position in the superatom's bond list selects its attach atom.
        MolAtom attach1 = attachAtoms[sgroupAtom.indexOf(molBond1)];
        MolAtom attach2 = attachAtoms[sgroupAtom.indexOf(molBond2)];
        MolAtom other1 = molBond1.getOtherAtom(sgroupAtom);
        MolAtom other2 = molBond2.getOtherAtom(sgroupAtom);
        this.molecule.findFrag(this.molecule.indexOf(other1), fragment);
        DPoint3 location1 = attach1.getLocation();
        DPoint3 location2 = attach2.getLocation();
        DPoint3 superLocation = sgroupAtom.getLocation();
        DPoint3 attachMiddle = new DPoint3((location1.x + location2.x) / 2.0D,
                                           (location1.y + location2.y) / 2.0D,
                                           (location1.z + location2.z) / 2.0D);
        DPoint3 best = attachMiddle;
        // With only two crossing bonds, contractAtom put the superatom at this midpoint, so this
        // candidate is then a zero move that scores the current position.
        double bestScore = this.scorePlacement(difference(superLocation, attachMiddle),
                                               fragment, sgroupAtom);
        // The two buffers are refilled with the outer atoms' coordinates; everything below
        // measures the outer pair.
        other1.getLocation(location1);
        other2.getLocation(location2);
        double squaredDistance = (location2.x - location1.x) * (location2.x - location1.x) +
                                 (location2.y - location1.y) * (location2.y - location1.y) +
                                 (location2.z - location1.z) * (location2.z - location1.z);
        double distance = Math.sqrt(squaredDistance);
        DPoint3 otherMiddle = new DPoint3((location1.x + location2.x) / 2.0D,
                                          (location1.y + location2.y) / 2.0D,
                                          (location1.z + location2.z) / 2.0D);
        DPoint3 candidate = otherMiddle;
        double score = this.scorePlacement(difference(superLocation, candidate),
                                           fragment, sgroupAtom);
        // The strict comparison keeps the earlier candidate on a tie.
        if (score < bestScore) {
            bestScore = score;
            best = candidate;
        }

        // The normal is the outer pair's direction turned 90 degrees in the xy plane and divided
        // by its planar length, so the side points keep the midpoint's z.
        double planarDistance = Math.sqrt((location2.x - location1.x) * (location2.x - location1.x) +
                                          (location2.y - location1.y) * (location2.y - location1.y));
        double normalX = -(location2.y - location1.y) / planarDistance;
        double normalY = (location2.x - location1.x) / planarDistance;
        // Points 1.54 from both outer atoms exist only while half their distance is below 1.54.
        // Example: outer atoms 2.0 apart give offset sqrt(2.3716 − 1) ≈ 1.17, where 2.3716 is 1.54
        // squared.
        if (distance / 2.0D < 1.54D) {
            // Points on both sides of the outer atoms' midpoint, 1.54 from each
            double offset = Math.sqrt(2.3716D - distance * distance / 4.0D);
            DPoint3 above = new DPoint3(otherMiddle.x + normalX * offset,
                                        otherMiddle.y + normalY * offset,
                                        otherMiddle.z);
            double candidateScore = this.scorePlacement(difference(superLocation, above),
                                                        fragment, sgroupAtom);
            if (candidateScore < bestScore) {
                bestScore = candidateScore;
                best = above;
            }

            DPoint3 below = new DPoint3(otherMiddle.x - normalX * offset,
                                        otherMiddle.y - normalY * offset,
                                        otherMiddle.z);
            candidateScore = this.scorePlacement(difference(superLocation, below),
                                                 fragment, sgroupAtom);
            if (candidateScore < bestScore) {
                bestScore = candidateScore;
                best = below;
            }
        }

        // Translating by superLocation − best carries the chosen point onto the superatom.
        CTransform3D transform = new CTransform3D();
        transform.setTranslation(superLocation.x - best.x, superLocation.y - best.y,
                                 superLocation.z - best.z);
        fragment.transform(transform);
    }

    // Scores the fragment moved by offset, then moves it back
    private double scorePlacement(DPoint3 offset, SelectionMolecule frag,
                                  SgroupAtom skipAtom) {
        CTransform3D transform = new CTransform3D();
        transform.setTranslation(offset.x, offset.y, offset.z);
        frag.transform(transform);
        // The score is taken with the whole molecule in the trial position. The inverse shift
        // below restores the fragment, apart from floating-point rounding, so candidates never
        // affect one another.
        double score = this.computeClashScore(skipAtom);
        transform.setTranslation(-offset.x, -offset.y, -offset.z);
        frag.transform(transform);
        return score;
    }

    /**
     * Lays the group's graph onto the superatom's location. With one crossing bond, the attach
     * atom goes onto the superatom and the graph turns about it. Otherwise the graph's center goes
     * there, a two-bond group is turned to match its outer atoms, and bridge pairs are fitted by
     * placeBridgeAtoms.
     */
    private void expandSgroup(SgroupAtom sgroupAtom) {
        if (this.sgroupBonds.length == 1) {
            MolAtom attachAtom = this.findAttachAtom(this.sgroupBonds[0],
                                                     sgroupAtom);
            DPoint3 attachLocation = attachAtom.getLocation();
            DPoint3 superLocation = sgroupAtom.getLocation();
            CTransform3D transform = new CTransform3D();
            transform.setTranslation(superLocation.x - attachLocation.x,
                                     superLocation.y - attachLocation.y,
                                     superLocation.z - attachLocation.z);
            // After this shift the attach atom sits at the superatom's location. The local point
            // is set to match so it can serve as the rotation center.
            this.sgroupGraph.transform(transform);
            attachLocation.x = superLocation.x;
            attachLocation.y = superLocation.y;
            attachLocation.z = superLocation.z;
            MolAtom otherAtom = (MolAtom) this.sgroupBonds[0].getOtherNode(attachAtom);
            // Angle in the xy plane from the attach atom to its outer neighbour.
            double bondAngle = attachLocation.angle2D(otherAtom.getX(), otherAtom.getY());
            double[] largestAngle = MolPainter.getLargestBondAngle2D(attachAtom);
            // The reference direction is the first value from MolPainter plus half the second. For
            // an attach atom with a single bond, π/3 is added.
            double rotation = largestAngle[0] + largestAngle[1] / 2.0D;
            if (attachAtom.getBondCount() == 1) {
                rotation += Math.PI / 3D;
            }

            // The graph turns by the outer bond's angle minus the reference direction, about the z
            // axis through the attach atom, so only x and y change.
            rotation = bondAngle - rotation;
            transform.setIdentity();
            transform.setRotation(0.0D, 0.0D, 1.0D, rotation);
            transform.setRotationCenter(attachLocation);
            this.sgroupGraph.transform(transform);
        } else {
            // Also reached with zero crossing bonds, where the bridge list below stays empty.
            DPoint3 center = this.sgroupGraph.calcCenter();
            DPoint3 superLocation = sgroupAtom.getLocation();
            double dx = superLocation.x - center.x;
            double dy = superLocation.y - center.y;
            double dz = superLocation.z - center.z;
            CTransform3D transform = new CTransform3D();
            transform.setTranslation(dx, dy, dz);
            this.sgroupGraph.transform(transform);
            // Example: if the outer atoms lie along +x but the attach atoms lie along +y, the
            // angles differ by −90 degrees, and the graph is rotated by that about the superatom.
            if (this.sgroupBonds.length == 2) {
                MolAtom attach1 = this.findAttachAtom(this.sgroupBonds[0],
                                                      sgroupAtom);
                MolAtom attach2 = this.findAttachAtom(this.sgroupBonds[1],
                                                      sgroupAtom);
                DPoint3 attachLocation1 = attach1.getLocation();
                MolAtom other1 = (MolAtom) this.sgroupBonds[0].
                                 getOtherNode(attach1);
                MolAtom other2 = (MolAtom) this.sgroupBonds[1].
                                 getOtherNode(attach2);
                DPoint3 otherLocation1 = other1.getLocation();
                double outerAngle = otherLocation1.angle2D(other2.getX(), other2.getY());
                double innerAngle = attachLocation1.angle2D(attach2.getX(), attach2.getY());
                double rotationAngle = outerAngle - innerAngle;
                transform.setIdentity();
                transform.setRotation(0.0D, 0.0D, 1.0D, rotationAngle);
                transform.setRotationCenter(superLocation);
                this.sgroupGraph.transform(transform);
            }

            Vector bridgeBonds = this.collectBridgeBonds(sgroupAtom);
            int[] fragIds = this.molecule.getFragIds();

            // Uses the same backward pairing as contractAtom. Here the crossing bonds end at group
            // atoms, so each bond's ends are sorted by membership in the group graph.
            for (int i = bridgeBonds.size() - 1; i >= 0; --i) {
                MolBond bond = (MolBond) bridgeBonds.elementAt(i);
                MolAtom innerAtom = bond.getAtom1();
                MolAtom outerAtom = bond.getAtom2();
                // atom2 is taken as the outer end unless it belongs to the group graph.
                if (this.sgroupGraph.contains(outerAtom)) {
                    MolAtom swap = outerAtom;
                    outerAtom = innerAtom;
                    innerAtom = swap;
                }

                int fragId = fragIds[this.molecule.indexOf(outerAtom)];
                MolAtom pairInnerAtom = null;
                MolBond pairBond = null;
                int sameFragCount = 1;
                int pairIndex = -1;

                for (int j = i - 1; j >= 0; --j) {
                    MolBond candidate = (MolBond) bridgeBonds.elementAt(j);
                    MolAtom candidateInner = candidate.getAtom1();
                    MolAtom candidateOuter = candidate.getAtom2();
                    if (this.sgroupGraph.contains(candidateOuter)) {
                        MolAtom swap = candidateOuter;
                        candidateOuter = candidateInner;
                        candidateInner = swap;
                    }

                    if (fragId == fragIds[this.molecule.indexOf(candidateOuter)]) {
                        pairInnerAtom = candidateInner;
                        pairBond = candidate;
                        pairIndex = j;
                        ++sameFragCount;
                    }
                }

                // A pair passes its two inner atoms and their bonds. Removal order and the extra
                // decrement work as in contractAtom.
                if (sameFragCount == 2) {
                    this.placeBridgeAtoms(innerAtom, bond, pairInnerAtom, pairBond);
                    bridgeBonds.removeElementAt(i);
                    bridgeBonds.removeElementAt(pairIndex);
                    --i;
                }
            }
        }

    }

    // Moves the fragment in the plane so that both bonds get their desired length, if that scores better
    private void placeBridgeAtoms(MolAtom sgroupAtom1, MolBond bond1,
                                  MolAtom sgroupAtom2, MolBond bond2) {
        // The fragment found from other1 moves as one unit; the caller has matched other2 to the
        // same fragment id.
        MolAtom other1 = bond1.getOtherAtom(sgroupAtom1);
        MolAtom other2 = bond2.getOtherAtom(sgroupAtom2);
        SelectionMolecule fragment = new SelectionMolecule();
        DPoint3 location1 = sgroupAtom1.getLocation();
        DPoint3 location2 = sgroupAtom2.getLocation();
        DPoint3 otherLocation1 = other1.getLocation();
        DPoint3 otherLocation2 = other2.getLocation();
        // Each d is the current vector from inner to outer atom; shifting the fragment by t turns
        // it into d + t.
        double dx1 = otherLocation1.x - location1.x;
        double dy1 = otherLocation1.y - location1.y;
        double dz1 = otherLocation1.z - location1.z;
        double dx2 = otherLocation2.x - location2.x;
        double dy2 = otherLocation2.y - location2.y;
        double dz2 = otherLocation2.z - location2.z;
        double squared1 = dx1 * dx1 + dy1 * dy1 + dz1 * dz1;
        double squared2 = dx2 * dx2 + dy2 * dy2 + dz2 * dz2;
        double length1 = this.molecule.getDesiredLength(bond1);
        double length2 = this.molecule.getDesiredLength(bond2);
        // Requiring |d1 + t| = L1 and |d2 + t| = L2 and subtracting one from the other gives the
        // line coefX·x + coefY·y = linearTerm, since t has no z part.
        double linearTerm = length1 * length1 - length2 * length2 - squared1 +
                            squared2;
        double coefX = 2.0D * (dx1 - dx2);
        double coefY = 2.0D * (dy1 - dy2);
        // Solving the line for y and substituting into the first condition gives quadA·x² +
        // quadB·x + quadC = 0, multiplied through by coefY² and negated. Each root is an x for
        // which both bonds reach their desired length.
        double quadC = coefY * coefY *
                       (length1 * length1 - squared1) - linearTerm * linearTerm -
                       2.0D * coefY * linearTerm * dy1;
        double quadB = 2.0D *
                       (linearTerm * coefX - coefY * coefY * dx1 +
                        coefX * coefY * dy1);
        double quadA = -coefX * coefX - coefY * coefY;
        double discriminant = quadB * quadB - 4.0D * quadC * quadA;
        // Roots are tried only when the discriminant exceeds epsilon cubed and quadA is away from
        // zero. quadA is −(coefX² + coefY²), so it is near zero only when d1 and d2 have almost
        // equal x and y parts.
        double epsilon = 2.3716e-12D;
        this.molecule.findFrag(this.molecule.indexOf(other1), fragment);
        DPoint3 best = new DPoint3(0.0D, 0.0D, 0.0D);
        // The zero shift, meaning the current placement, is the baseline. null restricts the score
        // to the molecule's atoms.
        double bestScore = this.scorePlacement(best, fragment, null);
        if (discriminant >= epsilon * epsilon * epsilon && Math.abs(quadA) > epsilon) {
            double root = Math.sqrt(discriminant);
            double x = (-quadB - root) / (2.0D * quadA);
            // y comes back from the line equation.
            DPoint3 candidate = new DPoint3(x,
                                            (linearTerm - coefX * x) / coefY,
                                            0.0D);
            double score = this.scorePlacement(candidate, fragment, null);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }

            x = (-quadB + root) / (2.0D * quadA);
            candidate = new DPoint3(x,
                                    (linearTerm - coefX * x) / coefY,
                                    0.0D);
            score = this.scorePlacement(candidate, fragment, null);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }

            // Applied only inside this branch, so a fragment without qualifying roots stays put. A
            // winning zero shift leaves it in place as well.
            CTransform3D transform = new CTransform3D();
            transform.setTranslation(best.x, best.y, best.z);
            fragment.transform(transform);
        }

    }

    // Bonded pairs add a penalty for deviating from the desired length, other pairs for being close
    private double computeClashScore(SgroupAtom skipAtom) {
        DPoint3 firstLocation = new DPoint3();
        DPoint3 secondLocation = new DPoint3();
        // Lower is better. The cost grows with the square of the atom count, times the edges
        // checked for each pair.
        double score = 0.0D;
        Vector atoms = new Vector();

        for (int i = 0; i < this.molecule.getAtomCount(); ++i) {
            atoms.addElement(this.molecule.getAtom(i));
        }

        // Adds the superatom when it is not among the molecule's atoms, so its bonds and contacts
        // still count.
        if (skipAtom != null && !atoms.contains(skipAtom)) {
            atoms.addElement(skipAtom);
        }

        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom first = (MolAtom) atoms.elementAt(i);
            first.getLocation(firstLocation);

            for (int j = i + 1; j < atoms.size(); ++j) {
                MolAtom second = (MolAtom) atoms.elementAt(j);
                second.getLocation(secondLocation);
                double dx = secondLocation.x - firstLocation.x;
                double dy = secondLocation.y - firstLocation.y;
                double dz = secondLocation.z - firstLocation.z;
                double squaredDistance = dx * dx + dy * dy +
                                         dz * dz;
                MolBond bond = null;

                // Looks for a bond joining the pair among the first atom's edges, then among the
                // crossing bonds.
                for (int k = 0;
                     k < first.getEdgeCount() && bond == null;
                     ++k) {
                    CEdge edge = first.getEdge(k);
                    if (edge.getNode1() == second ||
                        edge.getNode2() == second) {
                        bond = (MolBond) edge;
                    }
                }

                for (int k = 0;
                     k < this.sgroupBonds.length && bond == null;
                     ++k) {
                    MolBond sgroupBond = this.sgroupBonds[k];
                    CNode node1 = sgroupBond.getNode1();
                    CNode node2 = sgroupBond.getNode2();
                    if (node1 == first && node2 == second ||
                        node1 == second && node2 == first) {
                        bond = sgroupBond;
                    }
                }

                double limit;
                // The bonded penalty is 0 at the desired length and approaches 1 when the bond is
                // far too short or too long. Example: desired 1.54 at actual 1.0 gives 1 −
                // 1/2.3716 ≈ 0.58.
                if (bond != null) {
                    limit = this.molecule.getDesiredLength(bond);
                    limit *= limit;
                    if (squaredDistance < limit) {
                        score += 1.0D - squaredDistance / limit;
                    } else {
                        score += 1.0D - limit / squaredDistance;
                    }
                } else {
                    // Unbonded pairs use 2.3716, which is 1.54 squared. Closer pairs score between
                    // 1 and 2 and farther ones limit/d², so both branches give 1 at exactly 1.54.
                    // Example: a pair 3.08 apart, with d² = 9.4864, adds 0.25.
                    limit = 2.3716D;
                    if (squaredDistance < limit) {
                        score += 2.0D - squaredDistance / limit;
                    } else {
                        score += limit / squaredDistance;
                    }
                }
            }
        }

        return score;
    }

    /**
     * Returns the superatom when the bond touches it, as in the contracted state. Otherwise it
     * returns the bond's end inside the group graph, checking atom1 first, or null if neither end
     * qualifies.
     */
    private MolAtom findAttachAtom(MolBond molBond, SgroupAtom origSuperAtom) {
        MolAtom result = null;
        MolAtom atom1 = molBond.getAtom1();
        MolAtom atom2 = molBond.getAtom2();
        if (atom1 != origSuperAtom && atom2 != origSuperAtom) {
            if (this.sgroupGraph.contains(atom1)) {
                result = atom1;
            } else if (this.sgroupGraph.contains(atom2)) {
                result = atom2;
            }
        } else {
            result = origSuperAtom;
        }

        return result;
    }

    /**
     * Returns vectorV1 − vectorV2 componentwise as a new point, leaving both arguments unchanged.
     */
    private static DPoint3 difference(DPoint3 vectorV1, DPoint3 vectorV2) {
        return new DPoint3(vectorV1.x - vectorV2.x, vectorV1.y - vectorV2.y,
                           vectorV1.z - vectorV2.z);
    }
}
