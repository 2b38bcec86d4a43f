package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

/**
 *  Computes 2D layouts of molecules, reactions and R-group definitions.
 */

public class Clean2D extends MarvinModule implements StereoConstants
{
    static final double SCALE_FACTOR = 2.0;
    private boolean debug = false;
    private int iterationLimit = 300;
    private int mode = -1;
    MoleculeGraph molecule;
    int[] atomFlags;
    Vector fragments;
    MolAtom[][] ringAtoms;
    /**
     * Bit i set means atom i of the molecule belongs to that ring.
     */
    BitSet[] ringAtomSets;
    double[] ringCenterX;
    double[] ringCenterY;
    int[][] connections;
    Vector atoms;
    boolean[] ringDone;
    int[][] adjacency;
    int[][] ringAdjacency;

    boolean isInsideOtherRing(MolAtom _a, int _currentRingIndex) {
        int head = ringAtoms.length;

        for (int i = 0; i < head; i++) {
            if (i != _currentRingIndex) {
                // Only rings already laid out are tested, and the ring being built is skipped so
                // its own atoms don't count.
                if (ringDone[i]) {
                    if (isInsidePolygon(ringAtoms[i], _a)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    boolean isInsideAnyRing(MolAtom _a, int[] _involvedRings) {
        int head = _involvedRings.length;

        for (int i = 0; i < head; i++) {
            // Rings not yet laid out are ignored; each entry must be a valid ring index.
            if (ringDone[_involvedRings[i]]) {
                if (isInsidePolygon(ringAtoms[_involvedRings[i]], _a)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     *  Ray casting test: checks whether the atom lies inside the polygon
     *  formed by the given atoms.
     */
    static boolean isInsidePolygon(MolAtom[] _x, MolAtom x) {
        boolean inside = false;
        int j = _x.length;
        int i = 0;

        // j1 starts at the last vertex so the closing edge from last to first is tested too. An
        // empty array yields false.
        for (int j1 = j - 1; i < j; j1 = i++) {
            // The half-open y test includes the lower end and excludes the upper one. A vertex at
            // the atom's height therefore counts for only one of its two edges, and the two y
            // values always differ, so the division below never divides by zero.
            if (_x[i].getY() <= x.getY() && x.getY() < _x[j1].getY() ||
                _x[j1].getY() <= x.getY() && x.getY() < _x[i].getY()) {
                // Toggles for each edge crossed by a ray from the atom toward +x; an odd count
                // means inside.
                if (x.getX() < (_x[j1].getX() - _x[i].getX()) *
                               (x.getY() - _x[i].getY()) /
                               (_x[j1].getY() - _x[i].getY()) + _x[i].getX()) {
                    inside = !inside;
                }
            }
        }

        return inside;
    }

    static boolean hasDegenerateCoords(MoleculeGraph m) {
        int nullNum = 0;
        int atomCount = m.getAtomCount();

        for (int i = 0; i < atomCount; i++) {
            MolAtom tatom = m.getAtom(i);
            double x = tatom.getX();
            double y = tatom.getY();

            if (x == 0.0D && y == 0.0D) {
                nullNum++;
            }

            // A single atom at exactly (0, 0) is accepted; a second one, or any NaN coordinate,
            // marks the coordinates degenerate. An empty molecule gives false.
            if (nullNum > 1 || Double.isNaN(x) || Double.isNaN(y)) {
                return true;
            }
        }

        return false;
    }

    void horizontalize(MoleculeGraph _m) {
        int atomCount = _m.getAtomCount();

        // With fewer than three atoms, or mode above 0, the method returns without even centering.
        if (atomCount < 3) {
            return;
        }

        if (mode > 0) {
            return;
        }

        int tiRing = -1;
        int tjRing = -1;

        if (ringAtoms.length != 1) {
            if (ringAtoms.length > 1) {
                int i;
                int j = i = ringAtoms.length;

                for (int i1 = 0; i1 < i; i1++) {
                    for (int j1 = 0; j1 < j; j1++) {
                        // Takes the first pair in row order whose entry is 2. Setting both
                        // counters to the length exits both loops.
                        if (ringAdjacency[i1][j1] == 2) {
                            tiRing = i1;
                            tjRing = j1;
                            i1 = j1 = ringAtoms.length;
                        }
                    }
                }

                if (tiRing >= 0 && tjRing >= 0) {
                    MolAtom sharedAtom1 = null;
                    MolAtom sharedAtom2 = null;
                    int size = 0;
                    int k = 0;
                    int firstShared = 0;
                    int secondShared = 0;
                    // Bits are atom indices of _m, so the intersection holds the atoms both rings
                    // share. size() is the bit capacity, so the loop covers every set bit.
                    BitSet tempSet = (BitSet)ringAtomSets[tiRing].clone();
                    tempSet.and(ringAtomSets[tjRing]);
                    size = tempSet.size();

                    // first two atoms shared by the two rings
                    for (int ia = 0; ia < size; ia++) {
                        if (tempSet.get(ia)) {
                            if (k == 0) {
                                firstShared = ia;
                                k = 1;
                            } else {
                                secondShared = ia;
                                ia = size;
                            }
                        }
                    }

                    sharedAtom1 = _m.getAtom(firstShared);
                    sharedAtom2 = _m.getAtom(secondShared);

                    // Signed angle of the shared bond from the y axis, negative when x < 0; (1, 0)
                    // gives π/2 and (-1, 0) gives -π/2. The rotation turns about the bond's
                    // midpoint.
                    double x = sharedAtom1.getX() - sharedAtom2.getX();
                    double y = sharedAtom1.getY() - sharedAtom2.getY();
                    double angle = Math.acos(y / Math.sqrt(x * x + y * y));

                    if (x < 0.0D) {
                        angle = -angle;
                    }

                    CTransform3D _tf = new CTransform3D();

                    _tf.setIdentity();

                    DPoint3 center = new DPoint3((sharedAtom1.getX() + sharedAtom2.getX()) /
                                                 2.0D,
                                                 (sharedAtom1.getY() + sharedAtom2.getY()) /
                                                 2.0D, 0.0D);

                    _tf.setRotation(0.0D, 0.0D, 1.0D, angle);
                    _tf.setRotationCenter(center);
                    _m.transform(_tf);
                }
            } else {
                DPoint3 center = new DPoint3();

                _m.calcCenter(center);

                double centerX = center.x;
                double centerY = center.y;
                // Keeps up to four single-edge atoms in descending distance. d starts at -1 so any
                // real distance enters, and each insert shifts the closer entries down, dropping
                // the fourth.
                MolAtom[] terminalAtoms = new MolAtom[4];
                double[] d = new double[4];
                d[3] = -1.0D;
                d[2] = -1.0D;
                d[1] = -1.0D;
                d[0] = -1.0D;

                // the four terminal atoms farthest from the center, sorted by distance
                for (int ia = 0; ia < atomCount; ia++) {
                    MolAtom tatom = _m.getAtom(ia);

                    if (tatom.getEdgeCount() == 1) {
                        double x = tatom.getX();
                        double y = tatom.getY();
                        double distance = Math.sqrt((x - centerX) *
                                                    (x - centerX) +
                                                    (y - centerY) *
                                                    (y - centerY));

                        if (distance > d[0]) {
                            System.arraycopy(d, 0, d, 1, d.length - 1);
                            System.arraycopy(terminalAtoms, 0,
                                             terminalAtoms, 1,
                                             terminalAtoms.length - 1);
                            d[0] = distance;
                            terminalAtoms[0] = tatom;
                        } else if (distance > d[1]) {
                            System.arraycopy(d, 1, d, 2, d.length - 2);
                            System.arraycopy(terminalAtoms, 1,
                                             terminalAtoms, 2,
                                             terminalAtoms.length - 2);
                            d[1] = distance;
                            terminalAtoms[1] = tatom;
                        } else if (distance > d[2]) {
                            System.arraycopy(d, 2, d, 3, d.length - 3);
                            System.arraycopy(terminalAtoms, 2,
                                             terminalAtoms, 3,
                                             terminalAtoms.length - 3);
                            d[2] = distance;
                            terminalAtoms[2] = tatom;
                        } else if (distance > d[3]) {
                            d[3] = distance;
                            terminalAtoms[3] = tatom;
                        }
                    }
                }

                MolAtom farthestAtom = terminalAtoms[0];
                double x = farthestAtom.getX() - centerX;
                double y = farthestAtom.getY() - centerY;
                double distance = x * x + y * y;
                MolAtom otherEnd = null;
                int indexOfAtom = 1;

                // Picks the first candidate in positions 1 to 3 whose direction from the center is
                // more than 45° away from the farthest atom's.
                do {
                    MolAtom candidate = terminalAtoms[indexOfAtom];

                    if (candidate != null) {
                        double xb = candidate.getX() - centerX;
                        double yb = candidate.getY() - centerY;

                        double scalarProduct = x * xb + y * yb;
                        double cosinus = scalarProduct /
                                         Math.sqrt(distance *
                                                   (xb * xb + yb * yb));

                        // Rounding can push the cosine just below -1, where acos would give NaN.
                        if (cosinus < -1.0D) {
                            cosinus = -1.0D;
                        }

                        double angle = Math.acos(cosinus);

                        if (Math.abs(angle) > Math.PI / 4.0) {
                            otherEnd = candidate;
                        }
                    }

                    indexOfAtom++;
                } while (otherEnd == null && indexOfAtom < 4);

                // Without a second end the molecule is neither rotated nor centered.
                if (otherEnd == null) {
                    if (debug) {
                        System.err.println(
                                "Couldn't find the other end of the \n");
                        System.err.println(
                                "molecule in the horizontalize function. \n");
                    }

                    return;
                }

                int neighborIndex = traceRingPath(adjacency,
                                      _m.indexOf(farthestAtom),
                                      _m.indexOf(otherEnd),
                                      -1, 1);

                MolAtom neighborAtom = _m.getAtom(neighborIndex);

                x = farthestAtom.getX() - neighborAtom.getX();
                y = farthestAtom.getY() - neighborAtom.getY();

                // Signed angle, measured from the x axis, of the vector from the returned atom to
                // the farthest atom; (-1, -1) gives -3π/4. The rotation uses the negated angle.
                double angle = Math.acos(x / Math.sqrt(x * x + y * y));

                if (y < 0.0D) {
                    angle = -angle;
                }

                CTransform3D _tf = new CTransform3D();

                _tf.setIdentity();
                _tf.setRotation(0.0D, 0.0D, 1.0D, -angle);
                _tf.setRotationCenter(center);
                _m.transform(_tf);
            }
        } else {
            MolAtom[] allRingAtoms = ringAtoms[0];

            // Only rings of fewer than six atoms that also carry atoms outside the ring are
            // turned.
            if (allRingAtoms.length < 6 && atomCount > allRingAtoms.length) {
                double centerX = 0.0D;
                double centerY = 0.0D;

                // Uses the stored center of ring 0 when present, else the mean of its atom
                // coordinates.
                if (ringCenterX != null && ringCenterY != null) {
                    centerX = ringCenterX[0];
                    centerY = ringCenterY[0];
                } else {
                    double avgX = 0.0D;
                    double avgY = 0.0D;
                    int head = allRingAtoms.length;

                    for (int i = 0; i < head; i++) {
                        avgX += allRingAtoms[i].getX();
                        avgY += allRingAtoms[i].getY();
                    }

                    centerX = avgX / (double)allRingAtoms.length;
                    centerY = avgY / (double)allRingAtoms.length;
                }

                // Starts from ring atom 0 at distance 0; it stays the choice only if no atom lies
                // away from the center.
                double distanceOpposite = 0.0D;
                MolAtom oppositeAtom = allRingAtoms[0];

                for (int i = 0; i < atomCount; i++) {
                    MolAtom tatom = _m.getAtom(i);
                    double x = tatom.getX();
                    double y = tatom.getY();
                    double distance = Math.sqrt((x - centerX) *
                                                (x - centerX) +
                                                (y - centerY) *
                                                (y - centerY));

                    if (distance > distanceOpposite) {
                        distanceOpposite = distance;
                        oppositeAtom = tatom;
                    }
                }

                DPoint3 center = new DPoint3();

                _m.calcCenter(center);

                // Vector from the farthest atom to the ring center. The rotation below turns about
                // the whole molecule's center, not the ring's.
                double x = centerX - oppositeAtom.getX();
                double y = centerY - oppositeAtom.getY();
                double angle = Math.acos(x / Math.sqrt(x * x + y * y));

                if (y < 0.0D) {
                    angle = -angle;
                }

                CTransform3D _tf = new CTransform3D();

                _tf.setIdentity();
                _tf.setRotation(0.0D, 0.0D, 1.0D, -angle);
                _tf.setRotationCenter(center);
                _m.transform(_tf);
            }
        }

        // Every path that reaches here leaves the molecule's center at the origin.
        DPoint3 center = _m.calcCenter();
        CTransform3D _tf = new CTransform3D();

        _tf.setTranslation(-center.x, -center.y, 0.0D);

        _m.transform(_tf);

    }

    /**
     *  Walks along the adjacency lists from curAtom towards goal without
     *  stepping back to dontGo; the parity of the step count decides which
     *  end of the last step is returned.
     */
    static int traceRingPath(int[][] arr, int curAtom, int goal, int dontGo, int l) {
        l++;

        int adjNum = arr[curAtom].length;

        for (int i = 0; i < adjNum; i++) {
            int nextAtom = arr[curAtom][i];

            if (nextAtom == goal) {
                // l is 1 on the caller's first call, so finding goal next to the start atom
                // returns the start atom, and finding it one step later returns goal. In general
                // an even depth returns the atom before goal and an odd depth returns goal itself.
                return (l & 1) == 0 ? curAtom : goal;
            }

            // Takes the first neighbor other than the one just left. This is a walk, not a search,
            // so at a branch it may head away from goal. Recursion depth equals the walk length,
            // and when only dontGo remains, dontGo comes back.
            if (nextAtom != dontGo) {
                return traceRingPath(arr, nextAtom, goal, curAtom, l);
            }
        }

        return dontGo;
    }

    void alignFragment(CGraph[] _sub, MoleculeGraph _fu, boolean isFirst,
                       DPoint3 _ct) {
        CTransform3D _tf = new CTransform3D();

        if (isFirst) {
            if (_sub.length == 1) {
                DPoint3 ct1 = _fu.calcCenter();

                _tf.setIdentity();
                _tf.setTranslation(_ct.x - ct1.x, _ct.y - ct1.y, 0.0D);

                _fu.transform(_tf);
                horizontalize(_fu);
            } else {
                horizontalize(_fu);
            }
        } else {
            horizontalize(_fu);
        }
    }

    void layoutMolecule(CGraph[] _sub) {
        Molecule l;

        if (molecule instanceof RgMolecule) {
            RgMolecule m = (RgMolecule)molecule;

            l = m.getRoot();

            int rCount = m.getRgroupCount();

            if (rCount != 0) {
                double[] n = null;

                if (l instanceof RxnMolecule) {
                    RxnMolecule rl = (RxnMolecule)l;

                    layoutReaction(rl);

                    Molecule[] p = null;

                    // Bounds come from the products, else the reactants, else the agents.
                    if (rl.getProductCount() > 0) {
                        p = new Molecule[rl.getProductCount()];
                        for (int i = 0; i < p.length; i++) {
                            p[i] = rl.getProduct(i);
                        }
                    } else if (rl.getReactantCount() > 0) {
                        p = new Molecule[rl.getReactantCount()];
                        for (int i = 0; i < p.length; i++) {
                            p[i] = rl.getReactant(i);
                        }
                    } else if (rl.getAgentCount() > 0) {
                        p = new Molecule[rl.getAgentCount()];
                        for (int i = 0; i < p.length; i++) {
                            p[i] = rl.getAgent(i);
                        }
                    }

                    n = getBounds(p);
                } else {
                    MoleculeGraph ll = (MoleculeGraph)l;

                    CGraph[] fr = ll.findFrags(SelectionMolecule.class);

                    arrangeFragments(fr, 2, -1);

                    n = getBounds(ll);
                }

                // p is the root's right edge. smallestX starts at the root's vertical midpoint,
                // then tracks the last group's bottom.
                double p = n[1];
                double smallestX = (n[2] + n[3]) / 2.0;
                CTransform3D _tf = new CTransform3D();

                // R-group members are placed to the right of the root, one group below the other
                Molecule[][] r = new Molecule[rCount][];
                int niCount = r.length;

                for (int i = 0; i < niCount; i++) {
                    r[i] = new Molecule[m.getRgroupMemberCount(i)];

                    int niiCount = m.getRgroupMemberCount(i);

                    for (int j = 0; j < niiCount; j++) {
                        r[i][j] = m.getRgroupMember(i, j);
                    }

                    // R-group members use spacing 1, while root fragments use 2.
                    arrangeFragments(r[i], 1, -1);

                    double[] nx = getBounds(r[i]);
                    // 4.62 is three times the 1.54 spacing used in this class. Each group's left
                    // edge goes 4.62 right of the root, and its top 4.62 below smallestX. Example:
                    // root right edge 10 and midpoint 1, group spanning x 0..3 and y -1..2; the
                    // group moves by (14.62, -5.62), so its top lands at -3.62 and its bottom at
                    // -6.62.
                    double tX = smallestX - nx[3] - 4.62000;

                    _tf.setTranslation(p - nx[0] + 4.62000, tX, 0.0D);

                    for (int j = 0; j < niiCount; j++) {
                        m.getRgroupMember(i, j).transform(_tf);
                    }

                    // The next group starts below this group's placed bottom.
                    smallestX = tX + nx[2];

                    // Reset so the next group's translation starts from identity.
                    _tf.setIdentity();
                }
            } else if (l instanceof RxnMolecule) {
                RxnMolecule rl = (RxnMolecule)l;

                layoutReaction(rl);
            } else {
                arrangeFragments(_sub, 2, -1);
            }
        } else if (molecule instanceof RxnMolecule) {
            RxnMolecule mr = (RxnMolecule)molecule;

            layoutReaction(mr);
        } else {
            arrangeFragments(_sub, 2, -1);
        }

    }

    static void layoutReaction(RxnMolecule mr) {
        double minimumX = 0.0D;
        double centerY = 0.0D;
        double stepsize = 0.0D;
        double minimumY = 0.0D;
        MoleculeGraph[] lmol = null;
        // Agents are laid out first because their width sets the arrow length.
        int count = mr.getAgentCount();

        if (count > 0) {
            lmol = new MoleculeGraph[count];

            int l = 0;

            for (int i = 0; i < count; i++) {
                if (mr.getAgent(i).getFragCount() != 1) {
                    CGraph[] afr = mr.getAgent(i).findFrags(SelectionMolecule.class);

                    // A multi-fragment agent is replaced by its fragments. The array grows by
                    // (fragments - 1), and l counts the filled slots.
                    MoleculeGraph[] m = new MoleculeGraph[afr.length +
                                                          lmol.length - 1];

                    System.arraycopy(lmol, 0, m, 0, l);

                    lmol = m;

                    int acount = afr.length;

                    for (int j = 0; j < acount; j++) {
                        lmol[l++] = (MoleculeGraph)afr[j];
                    }
                } else {
                    lmol[l++] = mr.getAgent(i);
                }
            }

            // All agents go in a single row.
            arrangeFragments(lmol, 2, lmol.length);

            double[] r = getBounds(lmol);

            minimumX = r[0];
            stepsize = r[1] - minimumX;
            minimumY = r[2];
        }

        DPoint3[] arrowCoords = new DPoint3[2];

        arrowCoords[0] = new DPoint3(0.0D, 0.0D, 0.0D);
        // The arrow runs from the origin along x and is 1.54 longer than the agents' width; with
        // no agents it is 1.54 long.
        arrowCoords[1] = new DPoint3(stepsize + 1.54000, 0.0D, 0.0D);

        mr.setReactionArrow(arrowCoords);

        double arrowLength = arrowCoords[1].x - arrowCoords[0].x;
        double gap;

        // horizontal gap between the arrow and the reactants/products
        if (arrowLength / 3.00000 < 3.08000) {
            gap = 3.08000;
        } else {
            gap = arrowLength / 3.00000;
        }

        CTransform3D _tf = new CTransform3D();

        if (count > 0) {
            _tf.setIdentity();
            // Centers the agents horizontally over the arrow and puts their bottom gap/2 above the
            // arrow line.
            _tf.setTranslation(new DPoint3(arrowCoords[0].x +
                                           (arrowCoords[1].x -
                                            arrowCoords[0].x) / 2.0D -
                                           (minimumX + stepsize / 2.0D),
                                           (arrowCoords[1].y -
                                            arrowCoords[0].y) / 2.0D -
                                           minimumY + gap / 2.0D, 0.0D));

            int lcount = lmol.length;

            for (int i = 0; i < lcount; i++) {
                lmol[i].transform(_tf);
            }
        }

        int rc = mr.getReactantCount();

        if (rc > 0) {
            MoleculeGraph[] rmol = new MoleculeGraph[rc];

            int l = 0;

            for (int i = 0; i < rc; i++) {
                if (mr.getReactant(i).getFragCount() != 1) {
                    CGraph[] rfr = mr.getReactant(i).findFrags(SelectionMolecule.class);

                    MoleculeGraph[] m = new MoleculeGraph[rfr.length +
                                                          rmol.length - 1];

                    System.arraycopy(rmol, 0, m, 0, l);

                    rmol = m;

                    int rcount = rfr.length;

                    for (int j = 0; j < rcount; j++) {
                        rmol[l++] = (MoleculeGraph)rfr[j];
                    }
                } else {
                    rmol[l++] = mr.getReactant(i);
                }
            }

            arrangeFragments(rmol, 2, rmol.length);

            double[] r = getBounds(rmol);

            double maximumX = r[1];
            centerY = (r[3] + r[2]) / 2.0D;

            // The reactants' right edge ends gap to the left of the arrow tail, and they are
            // centered vertically on it.
            DPoint3 c = new DPoint3(arrowCoords[0].x - maximumX - gap,
                                    arrowCoords[0].y - centerY, 0.0D);

            _tf.setIdentity();
            _tf.setTranslation(c);

            int rcount = rmol.length;

            for (int i = 0; i < rcount; i++) {
                rmol[i].transform(_tf);
            }
        }

        int pc = mr.getProductCount();

        if (pc > 0) {
            MoleculeGraph[] pmol = new MoleculeGraph[pc];

            int l = 0;

            for (int i = 0; i < pc; i++) {
                if (mr.getProduct(i).getFragCount() != 1) {
                    CGraph[] pfr = mr.getProduct(i).findFrags(SelectionMolecule.class);

                    MoleculeGraph[] m = new MoleculeGraph[pfr.length +
                                                          pmol.length - 1];

                    System.arraycopy(pmol, 0, m, 0, l);

                    pmol = m;

                    int pcount = pfr.length;

                    for (int j = 0; j < pcount; j++) {
                        pmol[l++] = (MoleculeGraph)pfr[j];
                    }
                } else {
                    pmol[l++] = mr.getProduct(i);
                }
            }

            arrangeFragments(pmol, 2, pmol.length);

            double[] r = getBounds(pmol);

            minimumX = r[0];
            centerY = (r[3] + r[2]) / 2.0D;

            // The products' left edge starts gap to the right of the arrow head, and they are
            // centered vertically on it.
            DPoint3 c = new DPoint3(arrowCoords[1].x - minimumX + gap,
                                    arrowCoords[1].y - centerY, 0.0D);

            _tf.setIdentity();
            _tf.setTranslation(c);

            int pcount = pmol.length;

            for (int i = 0; i < pcount; i++) {
                pmol[i].transform(_tf);
            }
        }

    }

    /**
     *  Places the fragments in rows of _maxWidth items (about the square root
     *  of the fragment count if negative), each row below the previous one.
     */
    static void arrangeFragments(CGraph[] _src, int spacing, int _maxWidth) {
        CTransform3D _tf = new CTransform3D();

        double[] l = new double[_src.length];
        double[] r = new double[_src.length];
        double[] t = new double[_src.length];
        double[] b = new double[_src.length];
        double curRowRight = 0.0;
        double curRowBottom = 0.0;
        double curRowLeft = 0.0;
        double curRowTop = 0.0;
        int maxWidth = 0;

        if (_maxWidth < 0) {
            // 8 fragments give round(sqrt(9)) = 3 per row; 3 fragments give 2.
            maxWidth = (int)Math.round(Math.sqrt(_src.length + 1));
        } else {
            maxWidth = _maxWidth;
        }

        int curItem = 0;
        int i = 0;

        for (int i1 = _src.length; i < i1; i++) {
            // Every element must be a MoleculeGraph or this cast throws. Bounds are read as [0]
            // left, [1] right, [2] bottom, [3] top, all taken before anything moves.
            double[] bounds = getBounds((MoleculeGraph)_src[i]);

            l[i] = bounds[0];
            r[i] = bounds[1];
            b[i] = bounds[2];
            t[i] = bounds[3];
        }

        while (curItem < _src.length) {
            // Starts at Double.MAX_VALUE so the row's first fragment sets the minimum.
            double thisRowBottom = 1.7976931348623157E308D;
            double nextRowTop = 4.9E-324;

            int j = 0;

            for (int j1 = maxWidth; j < j1; j++) {
                if (curItem < _src.length) {
                    MoleculeGraph _m = (MoleculeGraph)_src[curItem];

                    if (j > 0) {
                        // Sets the offset so this fragment's left edge lands 1.54 × spacing right
                        // of the previous fragment's right edge; spacing 2 gives a 3.08 gap. The
                        // first fragment in a row keeps its own x.
                        curRowLeft = curRowLeft - l[curItem] +
                                     1.54000 * (double)spacing;
                    }

                    _tf.setIdentity();
                    _tf.setTranslation(curRowLeft, curRowTop, 0.0D);

                    _m.transform(_tf);

                    thisRowBottom = thisRowBottom > b[curItem] ? b[curItem] :
                                    thisRowBottom;

                    // Bounds were collected before any move, so the offset plus the original right
                    // edge is the placed right edge.
                    curRowLeft += r[curItem];
                    curItem++;
                }
            }

            curRowLeft = 0.0;
            // Moves down past the lowest bottom of the row just placed, plus a gap of 1.54 ×
            // spacing. Subtracting the next row's highest top below then puts that top at exactly
            // this level. The stored bounds are pre-move, so curRowTop plus thisRowBottom is the
            // placed bottom.
            curRowTop = curRowTop + thisRowBottom - 1.54000 * (double)spacing;

            int k = curItem;

            for (int j1 = 0; j1 < maxWidth; j1++) {
                if (k < _src.length) {
                    nextRowTop = nextRowTop < t[k] ? t[k] : nextRowTop;
                    k++;
                }
            }

            curRowTop -= nextRowTop;
        }

    }

}
