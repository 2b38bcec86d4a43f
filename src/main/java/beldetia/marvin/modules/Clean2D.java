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

/**
 * Lays out each disconnected fragment of a molecule in 2D and copies the coordinates back to the
 * original molecule. Unless fixed or selected atoms restrict it, it then lays the fragments out
 * together.
 */
public class Clean2D extends MarvinModule implements StereoConstants {
    private static final double baseScale = 1.0;

    static final double SCALE_FACTOR = 2;

    private static final double TWO_PI = 2 * Math.PI;

    private static final int ringSizeLimit = 18;

    private static final int smallRingLimit = 12;

    private static final int branchLimit = 50;

    private static final int minRingSize = 3;

    private static final int maxAttempts = 200;

    private static final int maxBranchAttempts = 50;

    private static final int maxRetries = 10;

    private static final int maxPasses = 10;

    private static final double bondLengthFactor = 1.5;

    private static final double overlapDistance = 3.0;

    private static final int angleSteps = 96;

    private static final int coarseAngleSteps = 24;

    private static final double ccBondLength = 1.54;

    private boolean debug = false;

    private boolean timeLimitEnabled = true;

    private long timeLimit = 5 * 1000;

    private boolean iterationLimitSet = false;

    private int maxIterations = 1000;

    private boolean branchLimitEnabled = false;

    private int branchLimit2 = 100;

    private int iterationLimit = 30 * 10;

    private int iterationBudget = 100;

    private boolean extendedMode = false;

    private double tolerance = 0.02;

    private int orientMode = 1;

    private int mode = -1;

    private boolean hasSelectedAtoms = false;

    private double repulsionCutoff;

    private boolean keepLayout = false;

    String label;

    private boolean hasFixedAtoms = false;

    private int mode2 = 1;

    PartialCleanHelper partialHelper = null;

    boolean partialMode = false;

    static final int STATUS_DEFAULT = 1;

    static final int STATUS_TWO = 2;

    static final int STATUS_PARTIAL = 3;

    static final int STATUS_FIXED = 4;

    private int[] fixedAtoms = null;

    private boolean suppressOutput = false;

    int[] atomFlags;

    /**
     * The low eleven bits hold per-atom data. 2048 is 1 << 11, the first bit above the mask, so
     * the placed flag never collides with masked values.
     */
    private static int ATOM_FLAG_MASK = 2047;

    private static int ATOM_FLAG_PLACED = 2048;

    MoleculeGraph molecule;

    MoleculeGraph workGraph;

    MoleculeGraph graph;

    double[][] angles;

    double[][] savedCoords;

    int[] stereoFlags;

    int[] atomVisits;

    int[] atomFlags2;

    static final int NODE_FLAG_RING = 1;

    private static final int NODE_FLAG_CHAIN = 2;

    private static final int NODE_FLAG_SKIP = 4;

    Vector bondList;

    Vector fragments;

    int[][] sssrRings;

    MolAtom[][] ringAtoms;

    BitSet[] ringAtomSets;

    Vector bondList2;

    Vector atomList2;

    Vector pendingRings;

    Vector ringGroups;

    boolean[] ringSelected;

    Vector ringAtomIndices;

    double[] ringCenterX;

    double[] ringCenterY;

    double[] ringRadius;

    int[][] neighborIndices;

    int layoutStep;

    int layoutDepth;

    int[][] ringPaths;

    Vector pending;

    boolean[] ringDone;

    boolean checkCollision = true;

    boolean adjustParity;

    MolBond[] ringBonds;

    int[] ringOrder;

    int ringCursor;

    int[] ringMarks;

    int[][] adjacency;

    int[][] bondIndex;

    int[][] ringAdjacency;

    int[] atomOrder;

    int[] atomRanks;

    Aromata aromata = new Aromata();

    static Class moleculeClass;

    static Class selectionClass;

    public Clean2D() {
        bondList = new Vector();
        fragments = new Vector();
        bondList2 = new Vector();
        atomList2 = new Vector();
        pending = new Vector();
        pendingRings = new Vector();
        ringGroups = new Vector();
        ringAtomIndices = new Vector();
    }

    public Clean2D(MoleculeGraph graph) {
        this();
        molecule = graph;
        workGraph = new MoleculeGraph();
        graph.getGraphUnion().clonecopy(workGraph);
    }

    public Clean2D(MoleculeGraph m, boolean debug, int mode) {
        this(m);
        this.debug = debug;
        this.mode = mode;
    }

    /**
     * Output alignment is turned off; exceptions are printed, not rethrown.
     */
    public void clean(MoleculeGraph m) {
        molecule = m;
        suppressOutput = true;
        try {
            runClean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * args[0] is the molecule and args[1] the option string; an optional int[] at args[2] lists
     * fixed atoms, and an empty array leaves fixed-atom handling off. Returns null if cleaning
     * throws.
     */
    public Object modfunc(Object param) {
        Object[] args = (Object[]) param;
        molecule = (MoleculeGraph) args[0];
        if (args.length > 2 && args[2] instanceof int[]) {
            fixedAtoms = (int[]) args[2];
            if (fixedAtoms.length > 0) {
                hasFixedAtoms = true;
            }
        }
        parseOptions((String) args[1]);
        try {
            return runClean();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    void parseOptions(String str) {
        if (str == null) {
            return;
        }
        for (int n = 0; n < str.length(); n++) {
            char c = str.charAt(n);
            switch (c) {
            case 'c':
                String num = new String();
                // Digits are read by peeking at n + 1 and advancing n, so the outer n++ lands just
                // past the number. For "c25d", n stops on '5' and the next pass reads 'd'. With no
                // digits after the letter, parseInt gets an empty string and throws
                // NumberFormatException; modfunc calls parseOptions outside its try.
                for (; n < str.length() - 1; n++) {
                    char a = str.charAt(n + 1);
                    if (a < 0x30 || a > 0x39) {
                        break;
                    }
                    num = num + a;
                }
                branchLimit2 = Integer.parseInt(num);
                branchLimitEnabled = true;
                break;

            case 'd':
                debug = true;
                break;

            case 'e':
                extendedMode = true;
                break;

            case 'i':
                num = new String();
                for (; n < str.length() - 1; n++) {
                    char a = str.charAt(n + 1);
                    if (a < 0x30 || a > 0x39) {
                        break;
                    }
                    num = num + a;
                }
                iterationBudget = Integer.parseInt(num);
                break;

            case 'r':
                num = new String();
                for (; n < str.length() - 1; n++) {
                    char a = str.charAt(n + 1);
                    if (a < 0x30 || a > 0x39) {
                        break;
                    }
                    num = num + a;
                }
                maxIterations = Integer.parseInt(num);
                iterationLimitSet = true;
                break;

            case 't':
                num = new String();
                for (; n < str.length() - 1; n++) {
                    char a = str.charAt(n + 1);
                    if (a < 0x30 || a > 0x39) {
                        break;
                    }
                    num = num + a;
                }
                timeLimit = Integer.parseInt(num);
                // A value below 1, as in "t0", turns the time limit off.
                if (timeLimit < 1) {
                    timeLimitEnabled = false;
                }
                break;

            case 'O':
                // Only '0' to '2' are consumed as the mode. Any other following character resets
                // orientMode to 1 and is read as the next option, and a trailing 'O' leaves
                // orientMode unchanged.
                if (n < str.length() - 1) {
                    char a = str.charAt(n + 1);

                    if (a >= 0x30 && a <= 0x32) {
                        orientMode = a - 0x30;
                        n++;
                    } else {
                        orientMode = 1;
                    }
                }
                break;

            case '2':
                suppressOutput = true;

            default:
                System.err.println(String.valueOf(c) +
                                   ": bad Clean2D option");
            }
        }
    }

    Object runClean() throws Exception {
        workGraph = prepareGraph(molecule);
        if (workGraph.getAtomCount() == 0) {
            return molecule;
        }

        boolean hasCoords = hasValidCoordinates(molecule);
        Vector stereoBonds = null;

        // -----------------------------------------------------------------
        // By default here the molecule is separated into fragments.
        // Fragments are the disconnected groups of atoms and bonds

        MolAtom[] mAtoms = workGraph.getAtomArray();
        // Atom and bond arrays are taken before fragmenting because copyLayout uses them to carry
        // coordinates back into the original molecule.
        MolBond[] mBonds = workGraph.getBondArray();

        // Class lookups are cached in static fields after the first call.
        Class molClass = moleculeClass == null
                         ? (moleculeClass = loadClass("beldetia.struc.Molecule"))
                         : moleculeClass;
        CGraph[] fragments = workGraph.findFrags(molClass);
        int fragCount = fragments.length;

        int tv = 0;

        for (int i = 0; i < fragCount; i++) {
            graph = (MoleculeGraph) fragments[i];
            int edgeCount = graph.getEdgeCount();

            atomFlags2 = new int[graph.getNodeCount()];
            int firstFixed = -1;
            DPoint3 p0 = null;

            if (hasFixedAtoms) {
                suppressOutput = true;
                int res = solveFixedAtoms(graph, partialHelper, atomFlags2);
                // A successful partial clean works on the whole molecule, so the method returns at
                // once without laying out the remaining fragments. If it fails, the fragment is
                // cleaned in default mode.
                if (res == STATUS_PARTIAL) {
                    if (partialHelper.applyPartialClean(molecule)) {
                        return molecule;
                    }
                    res = STATUS_DEFAULT;
                }
                if (res == STATUS_FIXED) {
                    // The first fixed atom's location is kept so the fragment can be moved back
                    // onto it after layout. With no fixed atom, tv forces the whole-molecule
                    // layout at the end.
                    firstFixed = findFirstFixedAtom(graph);
                    if (firstFixed > -1) {
                        p0 = graph.getAtom(firstFixed).getLocation();
                    } else {
                        tv = 1;
                    }
                    res = STATUS_DEFAULT;
                }
                if (res == STATUS_DEFAULT) {
                    suppressOutput = false;
                }

                // mode2 carries the fixed-atom status into the layout and optimization steps of
                // this fragment.
                mode2 = res;
            }

            // These tables are sized by the bond count of the current fragment and rebuilt for
            // each fragment.
            angles = new double[edgeCount][edgeCount];
            savedCoords = new double[edgeCount][edgeCount];
            stereoFlags = new int[edgeCount];
            DPoint3 p = null;
            if (hasCoords) {
                // The center is taken before layout so alignFragment can place the cleaned
                // fragment relative to its old position.
                p = graph.calcCenter();
            }

            // -----------------------------------------------------------------
            // Analyzes the 2D stereo
            stereoBonds = new Vector();
            assignStereo(graph, hasCoords, stereoBonds, stereoFlags, mode,
                         hasFixedAtoms);
            if (checkCollision) {
                this.adjustParity = assignAtomParities(graph);
            }
            adjacency = graph.getCtab();
            bondIndex = graph.getBtab();

            sssrRings = graph.getSSSR();
            ringAtoms = new MolAtom[sssrRings.length][];

            Vector nonBridging = new Vector();
            Vector bridging = new Vector();

            collectStereoBonds(nonBridging, bridging, sssrRings, bondIndex);

            ringSelected = new boolean[sssrRings.length];

            initRings(sssrRings);
            clearInvalidStereo(graph, stereoFlags, atomVisits);
            graph.setDim(2);

            // Existing coordinates are only kept as a starting point when orientMode is at least
            // 2; otherwise the fragment is laid out from scratch.
            if (hasCoords && orientMode >= 2) {
                layoutRings();
            } else {
                layoutFragment();
            }

            boolean coinciding = eliminateCoincidingPoints(graph);
            if (debug) {
                System.err.println(" Coinciding Points " + coinciding);
            }

            // squared cutoff distances (4.62 and 2.31)
            boolean hasBridgedRings = nonBridging.size() > 0;
            // 21.3444 is 4.62 squared and 5.3361 is 2.31 squared. The cutoff distance doubles, and
            // its square quadruples, when nonBridging holds any entry.
            if (hasBridgedRings) {
                repulsionCutoff = 21.3444;
            } else {
                repulsionCutoff = 5.3361;
            }

            boolean collapsed = hasDegenerateCoords(graph);
            if (debug && collapsed) {
                System.err.println(" Molecule Collapsion ");
            }

            // Ring optimization is skipped for collapsed coordinates and for any fixed-atom status
            // other than default.
            if (!collapsed &&
                (orientMode > 1 || (orientMode == 1 && coinciding) ||
                 hasBridgedRings)) {

                if (mode2 == STATUS_DEFAULT) {
                    optimizeRings(nonBridging, bridging, hasBridgedRings);
                }
            }

            // buildRingAtomIndexes appends to ringAtomIndices, so it is cleared for each fragment.
            ringAtomIndices.removeAllElements();
            bondList.removeAllElements();

            normalizeStereo(stereoBonds, hasCoords);

            stereoBonds.removeAllElements();
            flattenCoordinates(graph);

            if (!suppressOutput) {
                alignFragment(fragments, graph, hasCoords, p);
            }

            // Translates the fragment by p0 minus the new location so the first fixed atom returns
            // to where it was. For p0 (1,2) and a new location (3,5), the shift is (-2,-3).
            if (firstFixed > -1) {
                MolAtom fAtom = graph.getAtom(firstFixed);
                DPoint3 p2 = fAtom.getLocation();

                DPoint3 p3 = p0;
                p3 = new DPoint3(p3.x - p2.x, p3.y - p2.y, 0);
                CTransform3D tr = new CTransform3D();
                tr.setTranslation(p3);
                graph.transform(tr);
                fAtom.getLocation();
            }

            ringCenterX = null;
            ringCenterY = null;
        }

        // -----------------------------------------------------------------
        // Gives the coordinates back to the original graph

        MoleculeGraph resultMolecule = molecule.getGraphUnion();
        copyLayout(mAtoms, mBonds, resultMolecule);

        // -----------------------------------------------------------------
        // The whole molecule layouted after the 2D cleaning of fragments
        boolean doLayout = false;
        // With fixed atoms, the whole-molecule layout runs only if some fragment had no fixed
        // atom. Without them, it runs unless selected atoms are cleaned outside default mode.
        if (hasFixedAtoms && tv != 0) {
            doLayout = true;
        } else if (!hasFixedAtoms) {
            if (!hasSelectedAtoms || (hasSelectedAtoms && mode2 == 1)) {
                doLayout = true;
            }
        }

        if (doLayout) {
            Class sClazz = selectionClass == null
                           ? (selectionClass = loadClass("beldetia.struc.SelectionMolecule"))
                           : selectionClass;

            fragments = resultMolecule.findFrags(sClazz);
            layoutMolecule(fragments);
            molecule.setDim(2);
        }

        return molecule;
    }

    void layoutFragment() {
        MoleculeGraph graph = this.graph;
        int atomCount = graph.getAtomCount();
        boolean hasRings = ringAtoms.length > 0;
        atomFlags = new int[atomCount];
        int placedAtoms = 0;

        // In default mode every atom starts at the origin with z 0. During layout z marks state: 0
        // means not yet placed and 2 means placed, which the z checks below and in processRingItem
        // rely on.
        if (mode2 == STATUS_DEFAULT) {
            for (int i = 0; i < atomCount; i++) {
                graph.getAtom(i).setXYZ(0, 0, 0);
            }
        }

        if (hasRings) {
            int count = ringAtoms.length;
            ringDone = new boolean[count];
            ringAdjacency = computeRingOverlaps(ringAtoms, ringAtomSets);

            boolean active = true;

            int size = ringAtoms.length;

            Object[] spec;

            // With fixed atoms, rings holding a fixed atom and the rings adjacent to them are
            // queued first, so layout grows outward from the fixed part.
            if (mode2 == STATUS_TWO) {
                for (int i = 0; i < size; i++) {
                    if (anyFixed(ringAtoms[i])) {
                        pending.addElement(new Integer(i));
                    }
                }

                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        if (!ringDone[j] && !isSelected2(j) &&
                            ringAdjacency[j][i] > 0) {
                            pending.addElement(new Integer(j));
                        }
                    }
                }
                spec = chooseRingOperation(pending);
            } else {
                // Otherwise every ring is offered to chooseRingOperation, and the queue is then
                // emptied so rings are added again as they are reached.
                for (int i = 0; i < size; i++) {
                    pending.addElement(new Integer(i));
                }
                spec = chooseRingOperation(pending);
                pending.removeAllElements();
            }

            // This loop is only left by returning. For a fragment with rings, the chain layout
            // below is never reached; it runs only for ring-free fragments.
            while (true) {
                // Rings queued by earlier substituent steps take priority over the chosen
                // operation.
                if (pendingRings.size() > 0) {
                    spec[0] = "n";
                    spec[1] = pendingRings.elementAt(0);
                    int v = ((Integer) pendingRings.elementAt(0)).intValue();
                    ringSelected[v] = true;
                    pendingRings.removeElementAt(0);
                }

                // Operation codes in spec[0] are compared by reference, so they must be the same
                // interned literals ("e", "n", "f") used where spec is built. Here "e" ends the
                // ring phase and moves on to substituents.
                if (spec[0] != "e") {
                    for (int i = 1; i < spec.length; i++) {
                        int ri = ((Integer) spec[i]).intValue();

                        if (!isSelected2(ri)) {
                            pending.addElement(spec[i]);
                        }

                        for (int j = 0; j < size; j++) {
                            if (ringAdjacency[ri][j] > 0) {
                                if (!isSelected2(j)) {
                                    pending.addElement(new Integer(j));
                                }
                            }
                        }

                        if (pendingRings.contains(spec[i])) {
                            pendingRings.removeElement(spec[i]);
                        }
                    }

                    if (spec[0] == "n") {
                        spec = chooseRingOperation(pending);
                    } else {
                        applyRingOp(spec);
                        active = processRingItem(active, spec);
                        spec = chooseRingOperation(pending);
                    }

                    if (pendingRings.size() > 0 || spec[0] != "e") {
                        continue;
                    }
                }

                collectSubstituents(pending);
                orderSubstituents();

                int substituentCount = atomList2.size();
                int pos = 0;

                // atomList2 and bondList2 are parallel: the bond at a position leads to the atom
                // at the same position.
                while (pos < substituentCount) {
                    placedAtoms++;

                    MolAtom atom = (MolAtom) atomList2.elementAt(pos);
                    MolBond bond = (MolBond) bondList2.elementAt(pos++);

                    int idx = graph.indexOf(atom);
                    atomFlags[idx] |= ATOM_FLAG_PLACED;

                    // Places the atom by setting the coordinates
                    if (atom.getZ() == 0) {
                        layoutSubstituent(atom, bond);
                    }

                    if (atom.getZ() >= 1) {
                        int ai = graph.indexOf(atom);
                        int size2 = pendingRings.size();
                        layoutFrom(ai, bond);
                        int size3 = pendingRings.size();
                        size3 = size3 - size2;

                        saveCoords();

                        MolAtom next = (MolAtom) bond.getOtherNode(atom);
                        MolBond doubleChain = null;
                        int edgeCount = next.getEdgeCount();

                        // Looks for an already placed neighbor of next, other than the one reached
                        // through bond. It stops early at a double bond or an atom flagged
                        // NODE_FLAG_SKIP; otherwise the last placed neighbor wins.
                        for (int i = 0; i < edgeCount; i++) {
                            MolAtom a = (MolAtom) next.getLigand(i);
                            if (next.getEdge(i) == bond || a.getZ() != 2) {
                                continue;
                            }
                            doubleChain = (MolBond) next.getEdge(i);
                            ai = graph.indexOf(a);

                            if ((doubleChain.getType() == 2) ||
                                ((this.atomFlags2[ai] & NODE_FLAG_SKIP) != 0)) {
                                break;
                            }
                        }

                        long startTime = System.currentTimeMillis();
                        int outcome = drawBranch(next, doubleChain, bond, bondList,
                                                 startTime);

                        // A failed branch draw rolls back to the coordinates saved above and
                        // places the branch by plain propagation instead.
                        if (outcome < 1) {
                            restoreCoords();
                            propagateFromBond(graph, next, bond, doubleChain,
                                              this.angles, atomFlags, placedAtoms);
                            if (debug) {
                                System.err.println(
                                        "Couldn't draw branch without bond crossing");
                            }
                        }

                        if (ringBonds.length > 0) {
                            for (int i = ringOrder.length - 1; i >= 0; i--) {
                                ringDone[ringOrder[i]] = true;
                            }
                            ringBonds = new MolBond[0];
                            ringOrder = new int[0];
                        }

                        // size3 is the number of rings queued by layoutFrom for this atom.
                        if (size3 > 0) {
                            collectDoubleBonds();
                        }
                    }
                }

                atomList2.removeAllElements();
                bondList2.removeAllElements();

                selectRingsToProcess(pending);
                pending.removeAllElements();

                if (pendingRings.size() <= 0) {
                    return;
                }
            }
        }

        if (atomCount > 1) {
            int[] start;
            if (mode2 == STATUS_TWO) {
                start = findStartAtoms(graph, adjacency, this.angles);
            } else {
                // Atom 0 sits at the origin and its first neighbor on the x axis at the desired
                // bond length. In a connected fragment with more than one atom, atom 0 always has
                // a neighbor.
                graph.getAtom(0).setXYZ(0, 0, 2);
                int second = adjacency[0][0];
                MolBond edge = (MolBond) graph.getEdge(bondIndex[0][second]);
                ((MolAtom) graph.getNode(second)).setXYZ(graph.getDesiredLength(edge), 0, 2);
                start = new int[2];
                start[0] = 0;
                start[1] = second;
            }
            int n = start.length;
            for (int i = 0; i < n; i++) {
                MolBond bond = chooseStartBond(graph, start[i]);
                layoutFrom(start[i], bond);
                long startTime = System.currentTimeMillis();
                drawChain(graph.getAtom(start[i]), bond, new Vector(), startTime, 0);
            }
        }
    }

    /**
     * Places the ring or rings described by spec. The first ring drawn while
     * active is true is anchored at the origin; returns the new value of active.
     */
    boolean processRingItem(boolean active, Object[] spec) {
        MoleculeGraph graph = this.graph;

        int ringIdx = ((Integer) spec[1]).intValue();
        MolAtom[] ring = ringAtoms[ringIdx];
        int ringSize = ring.length;

        long startTime = System.currentTimeMillis();

        // The first ring drawn in default mode is anchored with ring[0] at the origin and ring[1]
        // straight above at the bond length, so ring[0] and ring[1] must be bonded.
        if (active && mode2 == STATUS_DEFAULT) {
            int ai = graph.indexOf(ring[0]);
            int bi = graph.indexOf(ring[1]);
            MolBond b = graph.getBond(bondIndex[ai][bi]);
            double len = graph.getDesiredLength(b);

            ring[0].setXYZ(0, 0, 2);
            ring[1].setXYZ(0, len, 2);
            active = false;
            bondList.addElement(b);
        }

        if (spec[0] == "e") {
            saveCoords();
            int retv = drawRing(ring, ringIdx, startTime, 0);
            if (retv < 1 && mode2 != STATUS_TWO) {
                restoreCoords();
                if (debug) {
                    System.err.println(
                            "Couldn't draw ring without bond crossing");
                }
                assignRingAngles(ring);
            }
            if (ringBonds.length > 0) {
                ringBonds = new MolBond[0];
            }

            int ai = graph.indexOf(ring[1]);
            int bi = graph.indexOf(ring[ringSize - 1]);

            bondList.addElement(graph.getBond(bondIndex[ai][bi]));

            // After drawing, ring[0] is dropped from the stored ring, so later reads of
            // ringAtoms[ringIdx] see one atom fewer.
            MolAtom[] newRing = new MolAtom[ringSize - 1];
            System.arraycopy(ring, 1, newRing, 0, ringSize - 1);
            ringAtoms[ringIdx] = newRing;

        } else {
            if (spec[0] == "f") {
                int n = spec.length;
                for (int i = 1; i < n; i++) {
                    startTime = System.currentTimeMillis();
                    MolAtom fixedAtom = null;
                    ringIdx = ((Integer) spec[i]).intValue();
                    ring = ringAtoms[ringIdx];
                    ringSize = ring.length;

                    // Finds the first pair of consecutive ring atoms that are both placed. The
                    // ring is rotated to that atom, and the bond between its first and last atoms
                    // is recorded in ringBonds.
                    for (int j = 0; j < ringSize; j++) {
                        int k = (j + 1) % ringSize;
                        if (ring[j].getZ() == 2 && ring[k].getZ() == 2) {
                            fixedAtom = ring[j];
                        }
                        if (fixedAtom != null) {
                            break;
                        }
                    }

                    if (fixedAtom != null) {
                        Clean2D.rotateRingToAtom(ring, fixedAtom);
                        ringBonds = new MolBond[1];
                        int ai = graph.indexOf(ring[0]);
                        int bi = graph.indexOf(ring[ring.length - 1]);
                        MolBond rb = graph.getBond(bondIndex[ai][bi]);
                        ringBonds[0] = rb;
                    } else {
                        if (debug) {
                            System.err.println("Rearrange the ring is not possible");
                        }
                    }
                    saveCoords();

                    int retv = drawRing(ring, ringIdx, startTime, 0);
                    // Outside STATUS_TWO a failed draw is undone and replaced by assignRingAngles;
                    // in STATUS_TWO the result of the failed draw is kept.
                    if (retv < 1 && mode2 != STATUS_TWO) {
                        restoreCoords();
                        if (debug) {
                            System.err.println("Couldn't draw ring without bond crossing");
                        }
                        assignRingAngles(ring);
                    }

                    int ai = graph.indexOf(ring[0]);
                    int bi = graph.indexOf(ring[ring.length - 1]);
                    bondList.addElement(graph.getBond(bondIndex[ai][bi]));
                }

                if (ringBonds.length > 0) {
                    ringBonds = new MolBond[0];
                }

                return active;
            }

            MolAtom fixedAtom = null;

            if (mode2 == STATUS_TWO) {
                for (int i = 0; i < ringSize; i++) {
                    if (ring[i].getZ() == 2 && ring[(i + 1) % ringSize].getZ() == 2) {
                        fixedAtom = ring[i];
                        break;
                    }
                }
                Clean2D.rotateRingToAtom(ring, fixedAtom);
            }

            ringBonds = new MolBond[1];
            int ai = graph.indexOf(ring[0]);
            int bi = graph.indexOf(ring[ringSize - 1]);
            MolBond rb = graph.getBond(bondIndex[ai][bi]);
            ringBonds[0] = rb;

            saveCoords();

            int retv = drawRing(ring, ringIdx, startTime, 0);
            if (retv < 1 && mode2 != STATUS_TWO) {
                restoreCoords();
                if (debug) {
                    System.err.println("Couldn't draw ring without bond crossing");
                }
                assignRingAngles(ring);
            }

            if (ringBonds.length > 0) {
                ringBonds = new MolBond[0];
            }

            ai = graph.indexOf(ring[0]);
            bi = graph.indexOf(ring[ringSize - 1]);
            bondList.addElement(graph.getBond(bondIndex[ai][bi]));
        }

        return active;
    }

    /**
     * Tests membership in pending by a linear scan.
     */
    boolean isSelected2(int ringIdx) {
        int n = pending.size();
        for (int i = 0; i < n; i++) {
            if (((Integer) pending.elementAt(i)).intValue() == ringIdx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the atom shared by two bonds, compared by identity, or null if they share none.
     */
    static MolAtom commonAtom(MolBond b1, MolBond b2) {
        if (b1.getNode1() == b2.getNode1()) {
            return b1.getAtom1();
        }
        if (b1.getNode1() == b2.getNode2()) {
            return b1.getAtom1();
        }
        if (b1.getNode2() == b2.getNode1()) {
            return b2.getAtom1();
        }
        if (b1.getNode2() == b2.getNode2()) {
            return b2.getAtom2();
        }
        return null;
    }

    /**
     * For each atom, neighborIndices lists the ids of the SSSR rings that contain it, grown one
     * entry at a time. Ring atoms also get NODE_FLAG_RING set.
     */
    void buildRingIndex(int ringMap[][]) {
        MoleculeGraph graph = this.graph;
        neighborIndices = new int[graph.getAtomCount()][];
        for (int i = neighborIndices.length - 1; i >= 0; i--) {
            neighborIndices[i] = new int[0];
        }
        int rc = 0;
        for (int r = ringMap.length; rc < r; rc++) {
            int ring[] = ringMap[rc];
            int ringId = rc;
            for (int a = 0; a < ring.length; a++) {
                int ai = ring[a];
                atomFlags2[ai] |= 1;
                int nLen = neighborIndices[ai].length + 1;
                int na[] = new int[nLen];
                System.arraycopy(neighborIndices[ai], 0, na, 0, nLen - 1);
                na[nLen - 1] = ringId;
                neighborIndices[ai] = na;
                // Consecutive ring atoms must be bonded, with the last wrapping to the first. Each
                // ring bond is added to fragments once, even when two rings share it.
                int ni = a < ring.length - 1 ? a + 1 : 0;
                MolBond b = graph.getBond(bondIndex[ring[a]][ring[ni]]);
                if (!fragments.contains(b)) {
                    fragments.addElement(b);
                }
            }
        }
    }

    /**
     * Appends one index array per ring in ringAtoms order. ringAtomIndices must be empty
     * beforehand to keep the two aligned.
     */
    void buildRingAtomIndexes() {
        CGraph graph = this.graph;
        int rc = 0;
        for (int l = ringAtoms.length; rc < l; rc++) {
            MolAtom array[] = ringAtoms[rc];
            int size = array.length;
            int nArray[] = new int[size];
            for (int a = 0; a < size; a++) {
                nArray[a] = graph.indexOf(array[a]);
            }
            ringAtomIndices.addElement(nArray);
        }
    }
}
