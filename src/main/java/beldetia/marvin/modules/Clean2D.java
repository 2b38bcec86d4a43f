/*
 * Computes 2D coordinates for a molecule graph and copies them, with wedge and double bond flags,
 * back into the caller's graph. runClean clones the graph and splits it into fragments. For each
 * fragment it reads stereo, finds the smallest ring set, stores bond-to-bond turning angles in
 * angles and places atoms from them with placeAtom, backtracking in drawRing and drawBranch when
 * bonds cross. It may then relax the result by conjugate-gradient minimisation of computeEnergy.
 * During layout an atom's z value records its state: 0 unreached, 1 queued, 2 placed or fixed.
 * Per-fragment tables live in fields that runClean fills before any layout method runs.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.BitSet;
import java.util.Vector;

/**
 * Extends MarvinModule so modfunc can be called with an Object[] holding the graph, an option
 * string and optional fixed atom indexes; clean is the direct entry point with default options.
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

    /**
     * When set, progress and failure messages go to System.err; the 'd' option and the
     * three-argument constructor turn it on.
     */
    private boolean debug = false;

    private boolean timeLimitEnabled = true;

    /**
     * Millisecond budget for drawRing, drawBranch and conjugateGradient, each measured from a
     * start time taken by its caller; option 't' sets it, and a value below 1 turns off
     * timeLimitEnabled.
     */
    private long timeLimit = 5 * 1000;

    private boolean iterationLimitSet = false;

    /**
     * Step cap for drawRing, checked only once option 'r' has set iterationLimitSet; past it
     * drawRing returns -1.
     */
    private int maxIterations = 1000;

    private boolean branchLimitEnabled = false;

    /**
     * Step cap for drawBranch, active only after option 'c' has set branchLimitEnabled.
     */
    private int branchLimit2 = 100;

    /**
     * Outer iteration cap of conjugateGradient: 30 * 10 = 300 line searches.
     */
    private int iterationLimit = 30 * 10;

    /**
     * Iteration cap of brentMinimum, which option 'i' replaces.
     */
    private int iterationBudget = 100;

    /**
     * Option 'e'. In normalizeStereo's third pass it makes every bond recorded with both 0x60 bits
     * lose its 0xE0 flags at once, without calling tryFlipBond first.
     */
    private boolean extendedMode = false;

    private double tolerance = 0.02;

    /**
     * Option 'O' digit 0 to 2. With input coordinates, 2 makes runClean use layoutRings instead of
     * layoutFragment. Values above 1, or 1 when overlaps remain, allow the optimisation pass.
     */
    private int orientMode = 1;

    /**
     * Given to assignStereo as a fixed stereo value when it is 0 or more; horizontalize returns
     * early when it is positive. The default -1 makes assignStereo compute values.
     */
    private int mode = -1;

    /**
     * Set by prepareGraph when the caller's graph has selected atoms; the unselected atoms then
     * get z = 2 and keep their place.
     */
    private boolean hasSelectedAtoms = false;

    /**
     * Squared distance below which computeEnergy and computeForces apply repulsion; runClean picks
     * it per fragment.
     */
    private double repulsionCutoff;

    private boolean keepLayout = false;

    String label;

    /**
     * True when modfunc received fixed atom indexes or prepareGraph found a selection; runClean
     * then sends each fragment through solveFixedAtoms.
     */
    private boolean hasFixedAtoms = false;

    /**
     * Status of the current fragment. STATUS_DEFAULT (1) clears and redraws every atom; STATUS_TWO
     * (2) keeps fixed atoms and draws around them. STATUS_PARTIAL and STATUS_FIXED results are
     * turned into 1 in runClean before they are stored here.
     */
    private int mode2 = 1;

    /**
     * Created by prepareGraph whenever atoms are fixed or selected; solveFixedAtoms and runClean
     * consult it.
     */
    PartialCleanHelper partialHelper = null;

    boolean partialMode = false;

    /**
     * Result codes of solveFixedAtoms; the one kept after runClean's mapping is stored in mode2.
     */
    static final int STATUS_DEFAULT = 1;

    static final int STATUS_TWO = 2;

    static final int STATUS_PARTIAL = 3;

    static final int STATUS_FIXED = 4;

    /**
     * Atom indexes passed as the third modfunc argument; prepareGraph sets z = 2 on each of them.
     */
    private int[] fixedAtoms = null;

    /**
     * When true runClean skips alignFragment; clean, option '2' and the fixed-atom path set it.
     */
    private boolean suppressOutput = false;

    /**
     * Per-atom flags of the current fragment, rebuilt by layoutFragment. ATOM_FLAG_PLACED marks
     * substituents taken from atomList2; the bits under ATOM_FLAG_MASK receive the placedAtoms
     * counter when propagateFromBond draws a branch without crossing tests.
     */
    int[] atomFlags;

    /**
     * The low 11 bits (values 0 to 2047) hold the id read by findBranchId, findAtomIndexInVector
     * and markAtoms; 2048 is the first bit above them.
     */
    private static int ATOM_FLAG_MASK = 2047;

    private static int ATOM_FLAG_PLACED = 2048;

    /**
     * Graph given by the caller; it receives the final coordinates and is what runClean returns.
     */
    MoleculeGraph molecule;

    /**
     * Copy that is laid out, produced by prepareGraph at the start of runClean.
     */
    MoleculeGraph workGraph;

    /**
     * Fragment currently laid out; almost every instance method reads it instead of taking a
     * parameter.
     */
    MoleculeGraph graph;

    /**
     * Bond-by-bond matrix of turning angles in radians: angles[b1][b2] is the turn from bond b1 to
     * bond b2 at their shared atom, used by placeAtom. Entries are kept opposite in sign to their
     * mirror, and 0 means not set yet, which setRingAngle and propagateAngles test.
     */
    double[][] angles;

    /**
     * Snapshot of angles written by saveCoords and read by restoreCoords, so a failed drawing
     * attempt can go back to the angles it started from.
     */
    double[][] savedCoords;

    /**
     * Stereo value per bond index as filled by assignStereo; 0 where nothing was recorded.
     */
    int[] stereoFlags;

    /**
     * Indexed by bond: the size of the smallest SSSR ring containing that bond, or 0 for a chain
     * bond (see initRings). drawBranch keeps a bond's angle fixed when this is non-zero, and
     * hasCrossingBonds tests only such bonds.
     */
    int[] atomVisits;

    /**
     * Per-atom bits of the fragment: NODE_FLAG_RING (1) set by buildRingIndex on ring atoms,
     * NODE_FLAG_SKIP (4) set by solveFixedAtoms on atoms fixed at z = 2.
     */
    int[] atomFlags2;

    static final int NODE_FLAG_RING = 1;

    private static final int NODE_FLAG_CHAIN = 2;

    private static final int NODE_FLAG_SKIP = 4;

    /**
     * Bonds already drawn, in drawing order. checkLastBondCrossing tests its last element against
     * all earlier ones, so a bond must be appended just before the test and removed again on
     * failure.
     */
    Vector bondList;

    /**
     * Holds the bonds of every SSSR ring, gathered by buildRingIndex; collectFrontier walks only
     * along them.
     */
    Vector fragments;

    /**
     * Atom index arrays of the smallest set of smallest rings, from getSSSR.
     */
    int[][] sssrRings;

    /**
     * Atoms of each ring, in ring order. Layout rotates, reverses and replaces these arrays, so
     * position 0 and the direction of travel change as rings are drawn.
     */
    MolAtom[][] ringAtoms;

    /**
     * One BitSet of atom indexes per ring, for quick membership and overlap tests.
     */
    BitSet[] ringAtomSets;

    /**
     * Kept index-aligned with atomList2: entry k is the bond leading to atom k.
     * collectSubstituents and collectFrontier fill both, and eliminateCoincidingPoints clears them
     * at its end.
     */
    Vector bondList2;

    Vector atomList2;

    /**
     * Rings met by layoutRing while a chain is laid out; layoutFragment's loop handles these
     * before choosing another ring operation.
     */
    Vector pendingRings;

    /**
     * Atom arrays appended by buildRingPaths.
     */
    Vector ringGroups;

    /**
     * Rings given the heavier ring term in the optimiser: energy weight 200 instead of 50,
     * gradient weight 400 instead of 100. Aromatic rings start selected; chooseRingOperation,
     * selectRingsToProcess and expandBondGroups change entries.
     */
    boolean[] ringSelected;

    /**
     * Atom index arrays parallel to ringAtoms, built by buildRingAtomIndexes just before
     * optimisation and cleared after each fragment.
     */
    Vector ringAtomIndices;

    /**
     * Ring centres are recomputed from the current coordinates inside computeEnergy, and radii are
     * set by optimizeCoordinates; runClean nulls the centres after each fragment so horizontalize
     * falls back to averaging ring atoms.
     */
    double[] ringCenterX;

    double[] ringCenterY;

    double[] ringRadius;

    /**
     * For each atom, the ids of the rings it belongs to, built by buildRingIndex; an empty array
     * marks a chain atom.
     */
    int[][] neighborIndices;

    int layoutStep;

    int layoutDepth;

    int[][] ringPaths;

    /**
     * Ring indexes, boxed as Integer, that chooseRingOperation may pick from.
     */
    Vector pending;

    /**
     * Per ring, set once its angles are fixed; isInsideOtherRing and isInsideAnyRing test only
     * rings marked here.
     */
    boolean[] ringDone;

    /**
     * Gates the atom parity work: assignAtomParities in runClean and the parity restore in
     * normalizeStereo.
     */
    boolean checkCollision = true;

    /**
     * Result of assignAtomParities for the current fragment; normalizeStereo restores parities
     * only when it is true.
     */
    boolean adjustParity;

    /**
     * Ring-closing bonds queued by layoutRing and processRingItem. drawRing appends element 0 at
     * its last step, and drawBranch marks rings done when it meets one with both ends placed.
     */
    MolBond[] ringBonds;

    /**
     * Rings queued by layoutRing; layoutFragment sets ringDone for them once the branch that
     * reached them has been drawn.
     */
    int[] ringOrder;

    int ringCursor;

    int[] ringMarks;

    /**
     * Neighbour index lists per atom, from getCtab.
     */
    int[][] adjacency;

    /**
     * Bond index for each atom pair, from getBtab; -1 where the atoms are not bonded, as
     * setRingAngle and computeEnergy test.
     */
    int[][] bondIndex;

    /**
     * Number of atoms shared by each pair of rings, from computeRingOverlaps; chooseRingOperation
     * answers 2 with "b", 1 with "s" and more than 2 with "f".
     */
    int[][] ringAdjacency;

    int[] atomOrder;

    int[] atomRanks;

    /**
     * Used by initRings to decide which rings start as selected.
     */
    Aromata aromata = new Aromata();

    /**
     * Caches for loadClass results, filled on first use.
     */
    static Class moleculeClass;

    static Class selectionClass;

    /**
     * Creates the work vectors only; molecule and the per-fragment tables are set later by clean
     * or modfunc and runClean.
     */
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

    /**
     * Keeps graph as the target and clones its graph union into workGraph; runClean replaces
     * workGraph with a fresh copy from prepareGraph anyway.
     */
    public Clean2D(MoleculeGraph graph) {
        this();
        molecule = graph;
        workGraph = new MoleculeGraph();
        graph.getGraphUnion().clonecopy(workGraph);
    }

    /**
     * cleanEzBond uses this form to re-clean a small selection with the same debug and mode
     * settings.
     */
    public Clean2D(MoleculeGraph m, boolean debug, int mode) {
        this(m);
        this.debug = debug;
        this.mode = mode;
    }

    /**
     * Cleans m in place with default options and without alignFragment; exceptions are printed,
     * not rethrown.
     */
    public void clean(MoleculeGraph m) {
        molecule = m;
        hasFixedAtoms = false;
        suppressOutput = true;
        try {
            runClean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects param as Object[]: element 0 the MoleculeGraph, element 1 the option string (null
     * allowed) and, optionally, element 2 an int[] of atom indexes to keep in place. Returns the
     * graph, or null if runClean threw.
     */
    public Object modfunc(Object param) {
        Object[] args = (Object[]) param;
        molecule = (MoleculeGraph) args[0];
        hasFixedAtoms = false;
        // An empty fixed-atom array leaves hasFixedAtoms false, so the fragment is redrawn as a
        // whole.
        if (args.length > 2 && args[2] instanceof int[]) {
            fixedAtoms = (int[]) args[2];
            if (fixedAtoms.length > 0) {
                hasFixedAtoms = true;
            }
        }
        // Options are parsed outside the try block, so a NumberFormatException from a numeric
        // option propagates out of modfunc.
        parseOptions((String) args[1]);
        try {
            return runClean();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one-letter options: c, i, r and t take the decimal digits that follow; d, e and 2 are
     * flags; O takes an optional digit 0 to 2. For example "t2000dO2" sets a 2000 ms time limit,
     * debug output and orientMode 2. Unknown characters are reported on System.err and skipped.
     */
    void parseOptions(String str) {
        if (str == null) {
            return;
        }
        for (int n = 0; n < str.length(); n++) {
            char c = str.charAt(n);
            switch (c) {
            case 'c':
                String num = new String();
                // Advances n over each following digit so the outer loop resumes at the first
                // non-digit. With no digit at all the empty string makes Integer.parseInt throw
                // NumberFormatException.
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
                // "t0" turns the time limit off instead of setting a zero budget.
                if (timeLimit < 1) {
                    timeLimitEnabled = false;
                }
                break;

            case 'O':
                // A digit 0 to 2 after O is consumed. Any other following character sets 1 and is
                // read as its own option on the next pass; O at the very end leaves orientMode
                // unchanged.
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
                break;

            default:
                System.err.println(String.valueOf(c) +
                                   ": bad Clean2D option");
            }
        }
    }

    /**
     * Lays out each fragment of the work copy and writes the coordinates back into molecule.
     * Returns molecule, possibly early when the partial-clean helper handles the fixed atoms
     * itself.
     */
    Object runClean() throws Exception {
        // prepareGraph must run first: it resets the work lists, marks fixed or unselected atoms
        // with z = 2 and returns the copy that is laid out.
        workGraph = prepareGraph(molecule);
        // An empty graph is returned unchanged.
        if (workGraph.getAtomCount() == 0) {
            return molecule;
        }

        // Existing coordinates are judged on the caller's graph: at least 2D, no NaN and no atom
        // at exactly the first atom's position.
        boolean hasCoords = hasValidCoordinates(molecule);
        Vector stereoBonds = null;

        // -----------------------------------------------------------------
        // By default here the molecule is separated into fragments.
        // Fragments are the disconnected groups of atoms and bonds

        MolAtom[] mAtoms = workGraph.getAtomArray();
        // Atoms and bonds of the work copy in index order; copyLayout later matches them by
        // position to the graph union of molecule.
        MolBond[] mBonds = workGraph.getBondArray();

        Class molClass = moleculeClass == null
                         ? (moleculeClass = loadClass("beldetia.struc.Molecule"))
                         : moleculeClass;
        // This local array hides the fragments field for the rest of the method.
        CGraph[] fragments = workGraph.findFrags(molClass);
        int fragCount = fragments.length;

        // Set to 1 when fixed-atom mode meets a fragment without any fixed atom; it forces the
        // final whole-molecule arrangement.
        int tv = 0;

        for (int i = 0; i < fragCount; i++) {
            graph = (MoleculeGraph) fragments[i];
            int edgeCount = graph.getEdgeCount();

            // Fresh per-fragment node flags; solveFixedAtoms and buildRingIndex fill them.
            atomFlags2 = new int[graph.getNodeCount()];
            int firstFixed = -1;
            DPoint3 p0 = null;

            if (hasFixedAtoms) {
                suppressOutput = true;
                // solveFixedAtoms returns STATUS_FIXED when fewer than two atoms are fixed,
                // STATUS_DEFAULT when the fixed atoms fall into more than one helper component,
                // and otherwise the helper's own result.
                int res = solveFixedAtoms(graph, partialHelper, atomFlags2);
                // A successful partial clean ends runClean at once, leaving later fragments as
                // they were.
                if (res == STATUS_PARTIAL) {
                    if (partialHelper.applyPartialClean(molecule)) {
                        return molecule;
                    }
                    res = STATUS_DEFAULT;
                }
                // With fewer than two fixed atoms the fragment is redrawn fully, but the first
                // fixed atom's location p0 is kept so the result can be shifted back onto it.
                if (res == STATUS_FIXED) {
                    firstFixed = findFirstFixedAtom(graph);
                    if (firstFixed > -1) {
                        p0 = graph.getAtom(firstFixed).getLocation();
                    } else {
                        tv = 1;
                    }
                    res = STATUS_DEFAULT;
                }
                // Only a full redraw produces output that alignFragment may move.
                if (res == STATUS_DEFAULT) {
                    suppressOutput = false;
                }

                mode2 = res;
            }

            // Both matrices are bond by bond, so memory grows with the square of the bond count: a
            // fragment of 100 bonds allocates two 100 x 100 double arrays.
            angles = new double[edgeCount][edgeCount];
            savedCoords = new double[edgeCount][edgeCount];
            stereoFlags = new int[edgeCount];
            DPoint3 p = null;
            // The old centre lets alignFragment put a single fragment back where it was.
            if (hasCoords) {
                p = graph.calcCenter();
            }

            // -----------------------------------------------------------------
            // Analyzes the 2D stereo
            stereoBonds = new Vector();
            // With coordinates, stereo is read from the geometry and written onto the bonds;
            // without them, only stored flags are read and unusable ones cleared.
            assignStereo(graph, hasCoords, stereoBonds, stereoFlags, mode,
                         hasFixedAtoms);
            if (checkCollision) {
                this.adjustParity = assignAtomParities(graph);
            }
            adjacency = graph.getCtab();
            bondIndex = graph.getBtab();

            // SSSR rings as atom index arrays; ringAtoms gets one slot per ring so initRings can
            // fill it.
            sssrRings = graph.getSSSR();
            ringAtoms = new MolAtom[sssrRings.length][];

            Vector nonBridging = new Vector();
            Vector bridging = new Vector();

            // nonBridging receives {bond, ring} pairs for double bonds in rings of more than six
            // atoms whose transformCT result matches 32; bridging receives pairs in rings of more
            // than ten atoms matching a pattern of three bonds. Both later feed expandBondGroups.
            collectStereoBonds(nonBridging, bridging, sssrRings, bondIndex);

            // Sized before initRings, which marks aromatic rings in it.
            ringSelected = new boolean[sssrRings.length];

            initRings(sssrRings);
            // atomVisits holds the smallest ring size per bond at this point, so a double bond
            // recorded with both 0x60 bits inside a ring of 1 to 7 atoms loses them; a bond of a
            // 6-membered ring, for example, is cleared.
            clearInvalidStereo(graph, stereoFlags, atomVisits);
            graph.setDim(2);

            // layoutRings only orders rings and fills angles, placing no x or y, so the input
            // coordinates stay as the starting point; layoutFragment builds new coordinates from
            // scratch.
            if (hasCoords && orientMode >= 2) {
                layoutRings();
            } else {
                layoutFragment();
            }

            // True when overlaps, a last ring of more than seven atoms, bad bond lengths or
            // distorted rings remain; under orientMode 1 that result allows optimisation.
            boolean coinciding = eliminateCoincidingPoints(graph);
            if (debug) {
                System.err.println(" Coinciding Points " + coinciding);
            }

            // squared cutoff distances (4.62 and 2.31)
            boolean hasBridgedRings = nonBridging.size() > 0;
            // A non-empty nonBridging selects the larger cutoff and, in optimizeRings, skips the
            // second pass with ring terms.
            if (hasBridgedRings) {
                repulsionCutoff = 21.3444;
            } else {
                repulsionCutoff = 5.3361;
            }

            // More than one atom at the origin or any NaN coordinate means the layout collapsed,
            // and optimisation is then skipped.
            boolean collapsed = hasDegenerateCoords(graph);
            if (debug && collapsed) {
                System.err.println(" Molecule Collapsion ");
            }

            // Optimisation runs for orientMode 2, for orientMode 1 when overlaps remain, or
            // whenever nonBridging holds bonds, and only for fully redrawn fragments.
            if (!collapsed &&
                (orientMode > 1 || (orientMode == 1 && coinciding) ||
                 hasBridgedRings)) {

                if (mode2 == STATUS_DEFAULT) {
                    optimizeRings(nonBridging, bridging, hasBridgedRings);
                }
            }

            // These lists are per fragment; clearing them keeps the next fragment's ring indexes
            // and crossing tests separate.
            ringAtomIndices.removeAllElements();
            bondList.removeAllElements();

            // Compares each double bond's recorded stereo with the new geometry, repairing or
            // warning; it needs this fragment's adjacency and stereoFlags.
            normalizeStereo(stereoBonds, hasCoords);

            stereoBonds.removeAllElements();
            // Drops the z state values used during layout.
            flattenCoordinates(graph);

            if (!suppressOutput) {
                alignFragment(fragments, graph, hasCoords, p);
            }

            // Shifts the fragment so its first fixed atom returns to p0: for p0 = (1, 2) and a new
            // position (0.5, 0) the translation is (0.5, 2).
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

            // Nulled so horizontalize on the next fragment averages ring atoms instead of reading
            // stale centres.
            ringCenterX = null;
            ringCenterY = null;
        }

        // -----------------------------------------------------------------
        // Gives the coordinates back to the original graph

        MoleculeGraph resultMolecule = molecule.getGraphUnion();
        // Copies positions and wedge and double bond flags from the work copy into molecule's
        // graph union.
        copyLayout(mAtoms, mBonds, resultMolecule);

        // -----------------------------------------------------------------
        // The whole molecule layouted after the 2D cleaning of fragments
        boolean doLayout = false;
        // The whole-molecule arrangement runs when fixed-atom mode met a fragment without fixed
        // atoms, or, without fixed atoms, when nothing is selected or the status is the default
        // one.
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

            // Fragments are taken from the result graph, so the arrangement moves the caller's
            // atoms.
            fragments = resultMolecule.findFrags(sClazz);
            layoutMolecule(fragments);
            molecule.setDim(2);
        }

        return molecule;
    }

    /**
     * Builds coordinates for the current fragment. Rings are taken in the order chosen by
     * chooseRingOperation and drawn by applyRingOp and processRingItem. Substituents of drawn
     * rings are then placed by weight, their chains get angles from layoutFrom and are drawn by
     * tryBranchClosure, and rings met on the way are queued in pendingRings for the next round. A
     * fragment without rings is drawn from two pinned atoms by drawBranch.
     */
    void layoutFragment() {
        MoleculeGraph graph = this.graph;
        int atomCount = graph.getAtomCount();
        boolean hasRings = ringAtoms.length > 0;
        atomFlags = new int[atomCount];
        int placedAtoms = 0;

        // Zeroing z as well marks every atom as not reached.
        if (mode2 == STATUS_DEFAULT) {
            for (int i = 0; i < atomCount; i++) {
                graph.getAtom(i).setXYZ(0, 0, 0);
            }
        }

        if (hasRings) {
            int count = ringAtoms.length;
            ringDone = new boolean[count];
            // Shared atom counts between rings drive the choice of the next ring operation.
            ringAdjacency = computeRingOverlaps(ringAtoms, ringAtomSets);

            boolean active = true;

            int size = ringAtoms.length;

            Object[] spec;

            // Around fixed atoms, pending starts with the rings holding a fixed atom plus every
            // ring sharing atoms with one of them.
            if (mode2 == STATUS_TWO) {
                for (int i = 0; i < size; i++) {
                    if (anyFixed(ringAtoms[i])) {
                        pending.addElement(new Integer(i));
                    }
                }

                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        if (!ringDone[j] && !isPending(j) && anyFixed(ringAtoms[i]) &&
                            ringAdjacency[j][i] > 0) {
                            pending.addElement(new Integer(j));
                        }
                    }
                }
                spec = chooseRingOperation(pending);
            } else {
                // pending is emptied after the first choice so that it grows only from rings
                // actually chosen.
                for (int i = 0; i < size; i++) {
                    pending.addElement(new Integer(i));
                }
                spec = chooseRingOperation(pending);
                pending.removeAllElements();
            }

            while (true) {
                // A ring reached from a chain takes priority; the code "n" only feeds it and its
                // neighbours into pending before choosing again.
                if (pendingRings.size() > 0) {
                    spec[0] = "n";
                    spec[1] = pendingRings.elementAt(0);
                    int v = ((Integer) pendingRings.elementAt(0)).intValue();
                    ringSelected[v] = true;
                    pendingRings.removeElementAt(0);
                }

                // "e" means no ring in pending can be drawn now; the code then turns to
                // substituents.
                if (spec[0] != "e") {
                    // Each ring of the operation and every ring sharing atoms with it join
                    // pending, so the next choice looks at neighbours of what was drawn.
                    for (int i = 1; i < spec.length; i++) {
                        int ri = ((Integer) spec[i]).intValue();

                        if (!isPending(ri)) {
                            pending.addElement(spec[i]);
                        }

                        for (int j = 0; j < size; j++) {
                            if (ringAdjacency[ri][j] > 0) {
                                if (!isPending(j)) {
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
                        // applyRingOp fixes the ring's angles and marks it done; processRingItem
                        // then places the atoms.
                        applyRingOp(spec);
                        active = processRingItem(active, spec);
                        spec = chooseRingOperation(pending);
                    }

                    // Loops while rings are queued or another operation is possible; only then are
                    // substituents handled.
                    if (pendingRings.size() > 0 || spec[0] != "e") {
                        continue;
                    }
                }

                // Bonds leaving the drawn rings, ordered by branch weight with terminal atoms
                // moved to the front.
                collectSubstituents(pending);
                orderSubstituents();

                int substituentCount = atomList2.size();
                int pos = 0;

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

                    // Once positioned, its whole chain gets angles from layoutFrom; the growth of
                    // pendingRings counts rings reached through it.
                    if (atom.getZ() >= 1) {
                        int ai = graph.indexOf(atom);
                        int size2 = pendingRings.size();
                        layoutFrom(ai, bond);
                        int size3 = pendingRings.size();
                        size3 = size3 - size2;

                        // Snapshot of the angles so a failed drawing can restore them.
                        saveCoords();

                        MolAtom next = (MolAtom) bond.getOtherNode(atom);
                        MolBond doubleChain = null;
                        int edgeCount = next.getEdgeCount();

                        // Looks at next for a bond to another placed atom to serve as reference;
                        // the loop stops early at a double bond or a fixed atom and otherwise
                        // keeps the last one seen.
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
                        // Places the substituent off the reference bond and draws its subtree with
                        // crossing tests: 1 on success, 0 when a crossing could not be avoided, -1
                        // on the time or step limit.
                        int outcome = tryBranchClosure(next, doubleChain, bond, bondList,
                                                 startTime);

                        // On failure the angles are restored and the subtree placed straight from
                        // them without crossing tests, tagging its atoms with placedAtoms in
                        // atomFlags.
                        if (outcome < 1) {
                            restoreCoords();
                            propagateFromBond(graph, next, bond, doubleChain,
                                              this.angles, atomFlags, placedAtoms);
                            if (debug) {
                                System.err.println(
                                        "Couldn't draw branch without bond crossing");
                            }
                        }

                        // Rings reached from this chain count as done once the branch is drawn;
                        // both queues are then reset for the next substituent.
                        if (ringBonds.length > 0) {
                            for (int i = ringOrder.length - 1; i >= 0; i--) {
                                ringDone[ringOrder[i]] = true;
                            }
                            ringBonds = new MolBond[0];
                            ringOrder = new int[0];
                        }

                        // When the chain reached new rings, every bond with both ends placed joins
                        // bondList so later crossing tests see them.
                        if (size3 > 0) {
                            collectMarkedBonds();
                        }
                    }
                }

                atomList2.removeAllElements();
                bondList2.removeAllElements();

                // Keeps ringSelected consistent among the rings just handled before pending is
                // emptied.
                selectRingsToProcess(pending);
                pending.removeAllElements();

                // The loop only ends here, so the code below runs only for fragments without
                // rings.
                if (pendingRings.size() <= 0) {
                    return;
                }
            }
        }

        if (atomCount > 1) {
            int[] start;
            // Around fixed atoms, drawing starts from each fixed atom that has a free neighbour.
            if (mode2 == STATUS_TWO) {
                start = findFreeAtoms(graph, adjacency, this.angles);
            } else {
                // Atom 0 goes to the origin and its first neighbour onto the x axis at the desired
                // bond length, both placed (z = 2).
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
                // The reference bond is the first one to a placed neighbour; layoutFrom fills
                // angles for the subtree and drawBranch places it.
                MolBond bond = findFixedBond(graph, start[i]);
                layoutFrom(start[i], bond);
                long startTime = System.currentTimeMillis();
                drawBranch(graph.getAtom(start[i]), bond, new Vector(), startTime, 0);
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

        // The first ring of a full redraw pins its first bond on the y axis: ring[0] at (0, 0) and
        // ring[1] at (0, desired length), both placed, and the bond starts bondList.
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

        // "e": draws the ring, lists the bond from ring[1] to the last atom, then drops ring[0]
        // from the stored ring.
        if (spec[0] == "e") {
            saveCoords();
            int retv = drawRing(ring, ringIdx, startTime, 0);
            // A failed draw restores the angles and places the ring atoms in sequence without
            // crossing tests, except around fixed atoms, where the partial result is kept.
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

            MolAtom[] newRing = new MolAtom[ringSize - 1];
            System.arraycopy(ring, 1, newRing, 0, ringSize - 1);
            ringAtoms[ringIdx] = newRing;

        } else {
            // "f": each ring of the group is turned to start at a placed atom whose successor is
            // also placed, and its closing bond ring[0] to ring[last] becomes ringBonds[0] for
            // drawRing's final crossing test.
            if (spec[0] == "f") {
                int n = spec.length;
                for (int i = 1; i < n; i++) {
                    startTime = System.currentTimeMillis();
                    MolAtom fixedAtom = null;
                    ringIdx = ((Integer) spec[i]).intValue();
                    ring = ringAtoms[ringIdx];
                    ringSize = ring.length;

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

            // Around fixed atoms the ring is turned to start at the first placed atom that is
            // followed by a placed atom.
            if (mode2 == STATUS_TWO) {
                for (int i = 0; i < ringSize; i++) {
                    if (ring[i].getZ() == 2 && ring[(i + 1) % ringSize].getZ() == 2) {
                        fixedAtom = ring[i];
                        break;
                    }
                }
                Clean2D.rotateRingToAtom(ring, fixedAtom);
            }

            // The bond from ring[0] to the last ring atom closes the ring; drawRing tests it at
            // its last step.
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
     * Linear search of pending for a ring index stored as Integer.
     */
    boolean isPending(int ringIdx) {
        int n = pending.size();
        for (int i = 0; i < n; i++) {
            if (((Integer) pending.elementAt(i)).intValue() == ringIdx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the atom shared by the two bonds, or null. Crossing tests use it to treat bonds
     * meeting at an atom differently from separate ones.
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
     * For each ring in ringMap, appends its id to neighborIndices of every member, sets bit 1 of
     * atomFlags2 on them and adds each ring bond, including last to first, to the fragments vector
     * once. An atom of rings 0 and 2 ends with {0, 2}.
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
                // The list grows by one per ring, so an atom in k rings is copied k times.
                int nLen = neighborIndices[ai].length + 1;
                int na[] = new int[nLen];
                System.arraycopy(neighborIndices[ai], 0, na, 0, nLen - 1);
                na[nLen - 1] = ringId;
                neighborIndices[ai] = na;
                int ni = a < ring.length - 1 ? a + 1 : 0;
                MolBond b = graph.getBond(bondIndex[ring[a]][ring[ni]]);
                if (!fragments.contains(b)) {
                    fragments.addElement(b);
                }
            }
        }
    }

    /**
     * Appends one index array per ring to ringAtomIndices, in ring order, so computeEnergy and
     * computeForces find ring r at position r; runClean clears the vector after each fragment,
     * which keeps that alignment.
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
    private static final double bondLength = 3;
    int[][] addedAtomNeighbors;
    int atomIndex;

    /**
     * Gathers the atoms of the given rings, plus in mode2 == 2 every non-ring anchor. It then
     * records every bond leaving that set. bondList2 and atomList2 stay index-aligned.
     */
    void collectSubstituents(Vector ringIndexes) {
        MoleculeGraph graph = this.graph;
        int atomCount = graph.getAtomCount();
        // A first pass counts the atoms so the array can be sized; rings sharing atoms contribute
        // them more than once.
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
                // A ligand is listed when it is outside the set, not placed and not listed yet;
                // one bonded to two set atoms appears once, through the first bond met.
                if (!containsIdentical(atoms, ligand) && ligand.getZ() != 2.0 && !atomList2.contains(ligand)) {
                    edge = (MolBond) node2.getEdge(j);
                    bondList2.addElement(edge);
                    atomList2.addElement(ligand);
                }
            }
        }
    }

    /**
     * Sorts atomList2 and bondList2 by branch weight, heaviest first, then rotates zero-weight
     * entries from the end to the front. Weights {2, 5, 0} sort to {5, 2, 0} and rotate to {0, 5,
     * 2}.
     */
    void orderSubstituents() {
        Vector vector = new Vector<MolAtom>();
        int size = atomList2.size();
        if (size == 0) {
            return;
        }
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            MolAtom atom = (MolAtom) atomList2.elementAt(i);
            // The path starts at the ring-side atom so countPathLength never walks back through
            // it.
            vector.addElement((MolAtom) ((MolBond) bondList2.elementAt(i)).getOtherNode(atom));
            vector.addElement(atom);
            order[i] = countPathLength(vector);
            vector.removeAllElements();
        }
        sortByIndex(order, atomList2, bondList2);
        // Move trailing zero-weight substituents to the front
        for (int i = 0; order[size - 1] == 0 && i < size; i++) {
            // With every weight 0 the bound on i stops the rotation after size moves, which
            // restores the sorted order.
            atomList2.insertElementAt(atomList2.elementAt(size - 1), 0);
            atomList2.removeElementAt(size);
            bondList2.insertElementAt(bondList2.elementAt(size - 1), 0);
            bondList2.removeElementAt(size);
            System.arraycopy(order, 0, order, 1, size - 1);
            order[0] = 0;
        }
    }

    /**
     * Gives a substituent atom, or the unplaced neighbours of its anchor, a first position. For a
     * ring anchor the direction points away from the weighted centre of its placed ring
     * neighbours; for a chain anchor layoutNeighbours only sets angles. Positions are at unit
     * distance with z = 1; the final bond length comes later from placeAtom.
     */
    void layoutSubstituent(MolAtom atom, MolBond bond) {
        MoleculeGraph graph = this.graph;
        MolAtom otherNode = (MolAtom) bond.getOtherNode(atom);
        int i = this.graph.indexOf(otherNode);
        // The anchor is a ring atom.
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
            // matches counts rings shared by the anchor and a placed neighbour and weights that
            // neighbour; placed neighbours sharing no ring count as dangling, unplaced ones as
            // free, with ringFlag set when a free one lies in a ring.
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
                // The direction from the weighted centre to the anchor points out of the ring:
                // anchor (1, 0) with ring neighbours (0.5, 0.87) and (0.5, -0.87) gives centre
                // (0.5, 0) and unit direction (1, 0).
                dx = otherNode.getX() - sumX / hitCount;
                dy = otherNode.getY() - sumY / hitCount;
                len = Math.sqrt(dx * dx + dy * dy);
                // Centre on the anchor: the placed neighbours in the largest ring holding the
                // anchor are added to the sums, which are halved, and the direction is taken
                // towards that point.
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
                        if (atom1.getZ() == 2.0 && this.containsIdentical((MolAtom[]) ringsContaining.elementAt(bestIdx), atom1)) {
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
                ux = dx / len;
                uy = dy / len;
                // One free neighbour goes straight along the direction; two are spread to either
                // side by 0.3 rad, or 0.6 rad when one is a ring atom; otherwise free neighbours
                // take the slot of their adjacency position, 2π over the degree apart.
                if (freeCount != 1) {
                    int i2k;
                    double cos;
                    if (freeCount == 2) {
                        int sign = 1;
                        double angleStep = (ringFlag != 0) ? 0.6 : 0.3;
                        for (i2k = 0; i2k < adjLength; ++i2k) {
                            MolAtom atom2;
                            if ((atom2 = this.graph.getAtom(this.adjacency[i][i2k])).getZ() != 2.0) {
                                sign = -1 * sign;
                                cos = Math.cos(sign * angleStep);
                                double sin = Math.sin(sign * angleStep);
                                atom2.setXYZ(otherNode.getX() + (cos * ux + sin * uy), otherNode.getY() + (cos * uy - sin * ux), 1.0);
                            }
                        }
                    } else {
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
                // Some placed neighbour shares no ring: for each placed chain neighbour, the next
                // unplaced neighbour of the anchor is turned by half the angle between that
                // neighbour and the one findClosestFixedNeighbor returns, while free neighbours
                // remain.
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
                        double angleB = Math.abs(angleA) > 3.141592653589793 ? (6.283185307179586 - angleA) : angleA;
                        dx = atom1.getX() - otherNode.getX();
                        dy = atom1.getY() - otherNode.getY();
                        double half = angleB / 2.0;
                        for (int m = 0; m < centerAdjLength; ++m) {
                            MolAtom atom3;
                            if ((atom3 = this.graph.getAtom(this.adjacency[center][m])).getZ() == 0.0) {
                                double cos = Math.cos(half);
                                double sin = Math.sin(half);
                                atom3.setXYZ(otherNode.getX() + (cos * dx + sin * dy), otherNode.getY() + (cos * dy - sin * dx), 1.0);
                                --freeCount;
                                break;
                            }
                        }
                    }
                }
            }
            // Every neighbour pair still without an angle gets one from the current positions, so
            // later placeAtom calls reproduce them.
            for (j = 0; j < adjLength; ++j) {
                int neighbourIndex = this.adjacency[i][j];
                for (int k2 = j + 1; k2 < adjLength; ++k2) {
                    this.setRingAngle(neighbourIndex, i, this.adjacency[i][k2]);
                }
            }
        } else {
            // Chain anchor: the first bond to a placed neighbour becomes the reference for
            // layoutNeighbours; bond itself stays the reference when none is placed.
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
     * Fills angles for the subtree behind bond, starting at index. A chain atom gets angles for
     * its neighbours, and the walk recurses into each not yet placed, never back along the
     * incoming bond; a ring atom is handed to layoutRing, which queues its rings, so recursion
     * stops at rings. Depth follows the chain length.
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

    /**
     * Queues every unfinished ring containing the atom reached by bond and prepares it: the ring
     * is turned to start at that atom, its two ring bonds get angles of plus and minus (π +
     * 2π/n)/2 from bond, interior angles come from setRingAngles, and the ring and one ring bond
     * of its first atom are appended to ringOrder and ringBonds. For n = 6 the angle is 2π/3.
     */
    void layoutRing(int index, MolBond bond) {
        MoleculeGraph graph = this.graph;
        MolAtom atom = graph.getAtom(index);
        int ringTotal = this.ringAtoms.length;
        for (int r = 0; r < ringTotal; ++r) {
            if (!this.ringDone[r] && this.containsIdentical(this.ringAtoms[r], atom)) {
                this.pendingRings.addElement(new Integer(r));
                MolAtom[] ring = this.ringAtoms[r];
                rotateRingToAtom(ring, atom);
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

    int countPathLength(Vector path) {
        MoleculeGraph graph = this.graph;
        int count = 0;
        int index = graph.indexOf((MolAtom) path.lastElement());
        if (index >= 0) {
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
            if (length == 2 && !hasTripleBond(atom) && !hasTwoDoubleBonds(atom) && !isContractedSgroupAtom(atom)) {
                slots = 3;
            } else {
                slots = length;
            }
            double step = 6.283185307179586 / slots;
            if (this.mode2 == 2) {
                int none = -1;
                int fixedCount;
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
            if (length >= 4) {
                this.angles[bondIdx][bondIdxB] = 2.0 * step;
                this.angles[bondIdxB][bondIdx] = -2.0 * step;
                MolAtom otherNode2 = (MolAtom) edgeB.getOtherNode(atom);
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
            if (this.angles[bondIdxA][bondIdx] >= 0.0) {
                step = -step;
            }
            MolAtom otherNode2 = (MolAtom) edgeA.getOtherNode(otherNode);
            MolAtom otherNode3 = (MolAtom) edgeB.getOtherNode(atom);
            int unusedCount = 0;
            if (bond.getType() == 2 && (bond.transformCT(otherNode2, otherNode3, this.stereoFlags[bondIdx]) & 0x60) == 0x40) {
                step = -step;
            }
            this.angles[bondIdx][bondIdxB] = step;
            this.angles[bondIdxB][bondIdx] = -step;
            otherNode3 = (MolAtom) edgeB.getOtherNode(atom);
            if (otherNode3.getZ() < 1.0) {
                otherNode3.setZ(1.0);
            }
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

    int drawRing(MolAtom[] atoms, int ringIndex, long startTime, int stepCount) {
        MoleculeGraph g = graph;

        if (timeLimitEnabled && System.currentTimeMillis() - timeLimit > startTime) {
            if (debug) {
                System.err.println("Time limit reached during ring drawing.");
            }
            return -1;
        }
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
                    if ((atomFlags2[a2Index] & 4) == 0) {
                        a2.setZ(1);
                    }
                    return -1;
                }
                m = m == 0 ? 0 : 1;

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

    int drawBranch(MolAtom atom, MolBond bond, Vector vector, long startTime, int stepCount) {
        MoleculeGraph g = graph;
        int loopCount = 0;
        int atomIndex = g.indexOf(atom);
        if (timeLimitEnabled && System.currentTimeMillis() - timeLimit > startTime) {
            if (debug) {
                System.err.println("Time limit reached during branch drawing.");
            }
            return -1;
        }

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

            if (containsIdentical(ringBonds, bond1) && atom.getZ() == 2 && atom1.getZ() == 2 && !vector.contains(bond1)) {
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

    int tryBranchClosure(MolAtom atom, MolBond bond, MolBond bond1, Vector vector, long startTime) {
        MoleculeGraph g = graph;
        boolean onRing = false;
        boolean bondCrossing = false;
        int retryCount = 1;
        int loopCount = 0;
        int atomIndex = g.indexOf(atom);

        MolAtom a2 = (MolAtom) bond1.getOtherNode(atom);
        if (containsIdentical(ringBonds, bond1) && atom.getZ() == 2 && a2.getZ() == 2 && !vector.contains(bond1)) {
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
            placed.setXYZ(atom.getX() + newX / magnitude * bondLength, atom.getY() + newY / magnitude * bondLength, 2);
        }
    }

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


            maxi = Math.PI - 2 * Math.PI / ringAtoms1.length;
            ia1ind = graph.indexOf(ringAtoms1[0]);
            ia2ind = graph.indexOf(ringAtoms1[1]);
            bi13 = bondIndex[ia1ind][ia2ind];
            bi12 = -1;
            ia1ind = graph.indexOf(ringAtoms1[1]);
            k = adjacency[ia1ind].length;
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
            for (int i = 0; i < k; i++) {
                if (graph.getAtom(adjacency[ai1ind][i]).getZ() == 2 && nsl < 2) {
                    if (nsl < 1) {
                        ns[nsl++] = adjacency[ai1ind][i];
                    } else if (ringAtomSets[ind2].get(adjacency[ai1ind][i])) {
                        ns[nsl++] = adjacency[ai1ind][i];
                    }
                }
            }
            int commonAtomInd = bondIndex[ai1ind][graph.indexOf(ringAtoms1[1])];
            int ai1 = bondIndex[ai1ind][ns[0]];
            int ai2 = bondIndex[ai1ind][ns[1]];
            double maxi = Math.PI - 2 * Math.PI / ringAtoms1.length;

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

        if (mode2 == 2) {
            angle = computeRingAngle(ringAtoms, g, bondIndex);
            maxi = angle != 0 ? -angle : maxi;
        }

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
                mat[j + 1] = commonAtom((MolBond) validBonds.elementAt(j), (MolBond) validBonds.elementAt(j + 1));
            }

            mat[0] = isInsidePolygon(mat, ((MolBond) validBonds.elementAt(0)).getAtom1()) ?
                    ((MolBond) validBonds.elementAt(0)).getAtom2() :
                    ((MolBond) validBonds.elementAt(0)).getAtom1();
            mat[validBonds.size()] = isInsidePolygon(mat, ((MolBond) validBonds.lastElement()).getAtom1()) ?
                    ((MolBond) validBonds.lastElement()).getAtom2() :
                    ((MolBond) validBonds.lastElement()).getAtom1();

            ringGroups.addElement(mat);
        }

    }

    static int[][] computeRingOverlaps(MolAtom[][] rings, BitSet[] ringAtomSets) {
        int ringCount = rings.length;
        int[][] overlap = new int[ringCount][ringCount];

        for (int i = 0; i < ringCount; i++) {
            for (int j = i + 1; j < ringCount; j++) {
                BitSet a2Set = (BitSet) ringAtomSets[i].clone();
                BitSet b2Set = ringAtomSets[j];
                overlap[j][i] = overlap[i][j] = countSharedAtoms(i, j, a2Set, b2Set);
            }
        }
        return overlap;
    }

    static int countSharedAtoms(int ringIndexA, int ringIndexB, BitSet atomsSetA,
                                      BitSet atomsSetB) {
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
    int[][] sRspNeighb;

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
        // list, "1" with one ring, or "e" when roots is empty or every ring in it has ringDone set.
        MoleculeGraph graph = this.graph;
        int maxExcess;

        int sz = roots.size();

        // ring sharing a bond with an already placed ring
        for (int p0 = 0; p0 < sz; p0++) {
            for (int p1 = 0; p1 < sz; p1++) {
                int r0 = ((Integer) roots.elementAt(p0)).intValue();
                int r1 = ((Integer) roots.elementAt(p1)).intValue();
                if (ringAdjacency[r0][r1] == 2 && (ringDone[r0]) && (!ringDone[r1])) {
                    MolAtom a1 = null;

                    MolAtom[] R = ringAtoms[r0];
                    MolAtom[] Z = ringAtoms[r1];

                    MolAtom[] nR = new MolAtom[Z.length];
                    int nP = 0;
                    for (int a = 0; a < R.length; a++) {
                        if (containsIdentical(Z, R[a])) {
                            nR[nP++] = R[a];
                        }
                    }

                    graph.indexOf(nR[0]);
                    int i1 = graph.indexOf(nR[1]);
                    for (int a = 0; a < Z.length; a++) {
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
                    ringSelected[r1] = true;
                    return retObjList;
                }
            }
        }

        // fill cycles of 3 or more rings branching the previously added
        for (int p0 = 0; p0 < sz; p0++) {
            for (int p1 = 0; p1 < sz; p1++) {
                int r0 = ((Integer) roots.elementAt(p0)).intValue();
                int r1 = ((Integer) roots.elementAt(p1)).intValue();
                if (ringAdjacency[r0][r1] > 2 && (ringDone[r0]) && (!ringDone[r1])) {

                    Vector rings2addF = new Vector();
                    rings2addF.addElement(new Integer(r0));
                    rings2addF.addElement(new Integer(r1));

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
                    // Only rings without ringDone set are copied, so r0 itself is dropped. For example,
                    // a closure {r0, r1, r5} with only r0 flagged yields {"f", r1, r5}, trimmed to
                    // that length by the copy below.
                    for (int i = 0; i < rings2addF.size(); i++) {
                        int r = ((Integer) rings2addF.elementAt(i)).intValue();
                        if (!ringDone[r])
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
                if (ringAdjacency[r0][r1] == 1 && (ringDone[r0]) && (!ringDone[r1])) {

                    MolAtom[] Z = ringAtoms[r0];
                    MolAtom[] R = ringAtoms[r1];
                    int numberr;
                    int p = 0;
                    for (int i = 0; i < R.length; i++) {
                        if (containsIdentical(Z, R[i])) {
                            numberr = graph.indexOf(R[i]);
                            p = numberr;

                        }
                    }
                    int z = p;
                    MolAtom lastAtom = graph.getAtom(z);
                    rotateRingToAtom(R, lastAtom);
                    Object[] retObjList = new Object[]{"s", new Integer(r1), new Integer(r0)};
                    ringSelected[r1] = true;
                    return retObjList;
                }
            }
        }

        // last resort choose the most substituted ring
        maxExcess = -1;
        int indx = -1;
        int max = -1;
        for (int p0 = 0; p0 < sz; p0++) {
            int r0 = ((Integer) roots.elementAt(p0)).intValue();
            if ((ringDone[r0])) continue;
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
            ringSelected[indx] = true;
            // ringSelected stays true only when the chosen ring has no adjacency code above 2 with any ring.
            // Setting i to the length ends the scan at the first such code.
            for (int i = 0; i < ringAdjacency[indx].length; i++) {
                if (ringAdjacency[indx][i] > 2) {
                    ringSelected[indx] = false;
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
        MolAtom[] Z = ringAtoms[n];
        MolAtom[] nZ = new MolAtom[Z.length];
        nZ[0] = Z[0];
        for (int i = 1; i < Z.length; i++) {
            nZ[nZ.length - i] = Z[i];
        }
        ringAtoms[n] = nZ;
    }

    static boolean containsIdentical(Object[] array, Object obj) {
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
        for (int i = 0, n = f1.length; i < n; i++) {
            if (f1[i] == i1 && f2[i] == i2) return true;
        }
        return false;
    }

    static int countSetBits(BitSet b) {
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
        for (int i = array.size() - 1; i >= 0; i--) {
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
        int ringNbrCount = adjacency[fixedRing].length;
        // Neighbours are tried in the order of adjacency, so that order, not the position in
        // Atoms, decides which match is returned.
        for (int i1 = 0; i1 < ringNbrCount; i1++) {
            for (int i2 = 0; i2 < ringAtomCount; i2++) {
                if (Atoms[i2] == graph.getAtom(adjacency[fixedRing][i1])) {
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
                int bi = j == 0 ? ring[ring.length - 1] : ring[j - 1];
                int bj = ring[j];
                int bk = j == ring.length - 1 ? ring[0] : ring[j + 1];
                int l = ring.length - 1 - (j + 1);
                int l2 = l > 0 ? ring[j + 2] : ring[-l];

                int b_id = ringBonds[bj][bk];
                MolBond bond = graph.getBond(b_id);
                if (bond.getType() == 2 && ring.length > 6) {
                    if (matchesStereoFlag32(bi, bj, bk, l2, graph)) {
                        int[] ezBond = new int[]{b_id, i};
                        ezBonds.addElement(ezBond);
                    }
                }
            }
            if (ring.length > 10) {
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
        MolBond bond2 = graph.getBond(bondIndex[bj][bk]);
        if (bond2.getType() == 2) {
            int bij = stereoFlags[bondIndex[bj][bk]];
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
            int bij = stereoFlags[bondIndex[bj][bk]];
            int ii = bond2.transformCT(graph.getNode(bi), graph.getNode(l), bij);
            if ((ii & 0x60) == 64) {
                return true;
            }
        }
        return false;
    }

    void initRings(int[][] rings) {
        // ringAtoms and ringSelected must already hold at least rings.length slots, and bondIndex must give
        // a bond for each pair of consecutive ring atoms, including last to first. Rings found
        // aromatic get ringSelected set; other ringSelected entries are left as they were.
        MoleculeGraph graph = this.graph;
        int atomCount = graph.getAtomCount();
        ringAtomSets = new BitSet[rings.length];

        /** Record minimal ring size for each ring bond */
        atomVisits = new int[graph.getBondCount()];

        for (int r = 0, n = rings.length; r < n; r++) {
            ringAtomSets[r] = new BitSet(atomCount);

            int[] ring = rings[r];
            MolAtom[] nR = new MolAtom[ring.length];

            if (aromata.isAromaticRing(ring, this.graph, bondIndex)) {
                ringSelected[r] = true;
            }
            for (int j = 0, n2 = ring.length; j < n2; j++) {
                int bj = ring[j];
                int bjm = j == n2 - 1 ? ring[0] : ring[j + 1];

                int j_id = bondIndex[bj][bjm];

                // atomVisits is indexed by bond, and 0 means not yet in any ring, so each bond
                // keeps its smallest ring size. A bond in a 5- and a 6-membered ring ends with 5.
                if (atomVisits[j_id] == 0 || atomVisits[j_id] > n2)
                    atomVisits[j_id] = n2;

                nR[j] = graph.getAtom(bj);
                ringAtomSets[r].set(bj);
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
        if (b1 != -1 && b2 != -1 && angles[b1][b2] == 0) {
            double r0 = Math.atan2(a1.getY() - a2.getY(), a1.getX() - a2.getX());
            double r2 = Math.atan2(a3.getY() - a2.getY(), a3.getX() - a2.getX());
            double rotAngle = r2 - r0;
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
        // the clearing of atomList2 and bondList2 at the end.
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
                    double radius = Math.sqrt((x1 - x2) * (x1 - x2) +
                            (y1 - y2) * (y1 - y2));
                    MolAtom pivot = null;
                    if (atomList2.size() < 2) {
                        return true;
                    } else {
                        if (atomList2.size() != 2) {
                            for (int l = atomList2.size() - 1; l >= 0; l--) {
                                Vector pathBonds = new Vector();
                                pathBonds.addElement(bondList2.elementAt(l));
                                if (reachesFrontier(
                                        (MolAtom) atomList2.
                                                elementAt(l), pathBonds, false)) {
                                    pivot = (MolAtom) atomList2.
                                            elementAt(l);
                                }
                                addAcrossBond(g3,
                                        pivot, (MolBond)
                                        bondList2.elementAt(l));
                                if (pivot != null) {

                                    break;
                                }
                            }
                        } else {
                            pivot = (MolAtom) atomList2.
                                    elementAt(0);

                        }
                        if (pivot != null) {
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
                            if ((java.lang.Math.
                                    sqrt((x1 - x2) * (x1 - x2) +
                                            (y1 - y2) * (y1 - y2)))
                                    < radius) {
                                ct.setRotation(0, 0, 1, -0.4);
                                ct.setRotationCenter(new DPoint3(pivot.getX(), pivot.getY(), 0));
                                g3.transform(ct);
                            }

                            nodes1.removeAllElements();
                            nodes2.removeAllElements();
                            pairs.removeAllElements();
                            collectClosePairs(graph, nodes1, nodes2, pairs, atomFlags2);
                            count++;
                            if (count < 100) k = -1;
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
        bondList2.removeAllElements();
        return succ;
    }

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
                if (Math.abs(dx1 - dx2) + Math.abs(dy1 - dy2) < 0.1925) {
                    char[] flag = new char[2]; // frozen(r) cleaned(c) atoms
                    pair.addElement(a1);
                    atomList2.addElement(a2);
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
                if (flag[0] == 'c')
                    nudgeAtom(molecule, a1);
                else
                    nudgeAtom(molecule, a2);
            }
            i++;
            pair.removeAllElements();
            atomList2.removeAllElements();
            sameSide.removeAllElements();
            collectClosePairs(molecule, pair, atomList2, sameSide, visits);
            if (pair.size() == 0) break;
        } while (i < itlim);
        return pair.size() == 0;
    }

    /**
     * Collect the fragment from that atom recursively, stepping only on
     * bonds in fragments. Bonds leading out of the fragment are stored in
     * bondList2, their outer atoms in atomList2.
     */
    void collectFrontier(MoleculeGraph molecule, MolAtom frontier) {
        MoleculeGraph source = this.graph;
        molecule.add(frontier);
        int frontierIdx = source.indexOf(frontier);
        for (int i = 0, n = adjacency[frontierIdx].length; i < n; ++i) {
            MolAtom a1 = 
                source.getAtom(adjacency[frontierIdx][i]);
            if (!molecule.contains(a1)) {
                MolBond bond2 =
                    source.getBond(bondIndex[frontierIdx][adjacency[frontierIdx][i]]);
		if (fragments.contains(bond2)) {
		    collectFrontier(molecule, a1);

		} else {
                    // The two vectors are appended in step: entry k of atomList2 is the outer atom
                    // of bond k in bondList2.
                    atomList2.addElement(a1);
                    bondList2.addElement(bond2);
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
                source.getAtom(adjacency[atomIdx][i]);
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
                source.getAtom(adjacency[atomIdx][i]);
            if (atomList2.contains(neighbor)) return true;
            MolBond edge = source.getBond(bondIndex[atomIdx][adjacency[atomIdx][i]]);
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
            double dx = xc - ring[0].getX();
            double dy = yc - ring[0].getY();
            double distanceFromCenter = dx * dx + dy * dy;
            for (int j = 1; j < n; ++j) {
                dx = xc - ring[j].getX();
                dy = yc - ring[j].getY();
                double d_2 = dx * dx + dy * dy;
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
            int id1Atom1 = visits[idx1] & ATOM_FLAG_MASK;
            int id1Atom2 = visits[idx2] & ATOM_FLAG_MASK;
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
        MolBond lastBond = (MolBond) bonds.lastElement();
        int sizeM1 = bonds.size();
        MolAtom otherAtom1, otherAtom2;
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
                if ((bond.getFlags() & 0x60) == 0x60 || bond.getType() != 2)
                    continue;
                a1 = bond.getAtom1();
                a2 = bond.getAtom2();
                if (a1.getEdgeCount() > 1 && a2.getEdgeCount() > 1) {
                    MolAtom commonAt1 = bond.getCTAtom1();
                    MolAtom commonAt2 = bond.getCTAtom4();

                    final int myStereo = marvinStereo >= 0 ? marvinStereo :
                                         molecule.getStereo2(bond, commonAt1, commonAt2);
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
                    if ((specialStereo & 0x60) != 0x60) {
                        flags[i] = specialStereo;
                        bondList.addElement(bond);
                    }
                    else { // EZ bonds
                        if (!molecule.canBeCT(molecule.indexOf(bond.getNode1()), molecule.indexOf(bond.getNode2()))) {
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
                    originalLocalParity[i] = g.getAtom(i).getFlags() & 0x70;
                }
                if (checkAtomParities) { // search for changes
                    boolean isSame = true;
                    for (int i = 0; i < na; ++i) {
                        if (originalLocalParity[i] != g.getLocalParity(i)) {
                            isSame = false;
                            i = na;
                        }
                    }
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
                return;
            }
            clearBondFlags(g);
        }
    }


	/**
	 * Atomfeket irányitja a hullamvonalak eseteben.
	 */
	void cleanEzBond(MolBond bond, int mode)
	{
		MoleculeGraph mgraph = graph;
		CNode atom1 = (CNode)bond.getAtom1();
		CNode atom2 = (CNode)bond.getAtom2();
		if (debug)
			System.err.println("CIS-TRANS rearrangement ");

		int index1 = mgraph.indexOf(atom1);
		int index2 = mgraph.indexOf(atom2);

		if (adjacency[index1].length == 2)
		{
			// elso atom
			int x = (adjacency[index1][0] == index2) ? 1 : 0;
			int neighborAtom1 = adjacency[index1][x];
			if (adjacency[neighborAtom1].length == 1)
				if (checkStereoRotation(neighborAtom1, index1, index2))
					return;
		}
		else if (adjacency[index2].length == 2)
		{
			// masodik atom esete
			int x = (adjacency[index2][0] == index1) ? 1 : 0;
			int neighborAtom1 = adjacency[index2][x];
			if (adjacency[neighborAtom1].length == 1)
				if (checkStereoRotation(neighborAtom1, index2, index1))
					return;
		}

		if (adjacency[index1].length > 3 || adjacency[index2].length > 3)
		{
			if (debug)
				System.err.println("WARNING: " +
						"Incomplete EZ specification -- ignored at atoms " + (index1 + 1)
						+ " - " + (index2 + 1));
			return;
		}

		// az 1-es bit: sztereo atom
		if ((atomFlags2[index1] & 1) != 0 &&
				(atomFlags2[index2] & 1) == 0)
		{
			rotateNeighbours(index1, index2);
			return;
		}
		if ((atomFlags2[index2] & 1) != 0 &&
				(atomFlags2[index1] & 1) == 0)
		{
			rotateNeighbours(index2, index1);
			return;
		}

		if (!hasSelectedAtoms)
		{
			if (debug)
				System.err.println(" Creating selection  ");

			SelectionMolecule selection;
			selection = new SelectionMolecule();

			selection.add(atom1);
			selection.add(atom2);

			for (int i = 0, n = adjacency[index1].length; i < n; ++i)
			{
				MolAtom atom = mgraph.getAtom(adjacency[index1][i]);
				if (!selection.contains(atom))
					selection.add(atom);
				CEdge edge = atom1.getEdge(i);
				if (!selection.contains(edge))
					selection.add(edge);
			}
			for (int i = 0, n = adjacency[index2].length; i < n; ++i)
			{
				MolAtom atom = mgraph.getAtom(adjacency[index2][i]);
				if (!selection.contains(atom))
					selection.add(atom);
				CEdge edge = atom2.getEdge(i);
				if (!selection.contains(edge))
					selection.add(edge);
			}

			Clean2D sub = new Clean2D(selection, debug, mode);
			try
			{
				sub.runClean();
			}
			catch (Exception e)
			{
			}
			if (debug)
				System.err.println("End selection clean");
		}
	}

	/**
	 * Meghivja newman projekciot a centerAtom, neighborAtom, theAtom pontokra
	 * és elforgatja a masodikat addig amig a stereofle szerint ne lessen
	 *         O
	 *        /
	 *    N_ /_
	 *  \
	 *   N  O
	 *
	 */
	boolean checkStereoRotation(int neighborAtom, int centerAtom, int theAtom)
	{
		MoleculeGraph mgraph = graph;
		// 120 fok
		double dtheta = 2.0943951023931953;

		MolAtom atomN = mgraph.getAtom(neighborAtom);
		MolAtom atomC = mgraph.getAtom(centerAtom);
		MolAtom atomAA = mgraph.getAtom(theAtom);
		int centerBondIndex = bondIndex[centerAtom][theAtom];
		MolBond bond1 = mgraph.getBond(centerBondIndex);
		MolBond bond2 = mgraph.getBond(bondIndex[neighborAtom][centerAtom]);
		double length = mgraph.getDesiredLength(bond1);
		if ((atomFlags2[theAtom] & 1) != 0)
		{
			double avgx = 0.0;
			double avgy = 0.0;
			int count = 0;
			int n = adjacency[theAtom].length;
			for (int j = 0; j < n; j++)
			{
				int index2 = adjacency[theAtom][j];
				if (index2 != centerAtom)
				{
					avgx += mgraph.getAtom(index2).getX();
					avgy += mgraph.getAtom(index2).getY();
					count++;
				}
			}
			avgx /= count;
			avgy /= count;
			double projx = atomAA.getX() - avgx;
			double projy = atomAA.getY() - avgy;
			double nx = projx;
			double ny = projy;
			double nlength = Math.sqrt(nx * nx + ny * ny);
			atomC.setXYZ(atomAA.getX() + nx / nlength * length,
					atomAA.getY() + ny / nlength * length, 0.0);
		}
		double lengtha = mgraph.getDesiredLength(bond2);
		double ax = atomAA.getX() - atomC.getX();
		double ay = atomAA.getY() - atomC.getY();

		double cosdtheta = Math.cos(dtheta);
		double sindtheta = Math.sin(dtheta);
		double nx = cosdtheta * ax + sindtheta * ay;
		double ny = cosdtheta * ay - sindtheta * ax;
		double nlength = Math.sqrt(nx * nx + ny * ny);

		atomN.setXYZ(atomC.getX() + nx / nlength * lengtha,
				atomC.getY() + ny / nlength * lengtha, 0.0);
		if ((stereoFlags[centerBondIndex] & 0x60) ==
				bond1.calcStereo2())
			return true;

		cosdtheta = Math.cos(-dtheta);
		sindtheta = Math.sin(-dtheta);
		nx = cosdtheta * ax + sindtheta * ay;
		ny = cosdtheta * ay - sindtheta * ax;
		nlength = Math.sqrt(nx * nx + ny * ny);

		atomN.setXYZ(atomC.getX() + nx / nlength * lengtha,
				atomC.getY() + ny / nlength * lengtha, 0.0);

		if ((stereoFlags[centerBondIndex] & 0x60) ==
				bond1.calcStereo2())
			return true;

		return false;
	}

	/**
	 *     0
	 *    ||\
	 *    N O\
	 *       N
	 *
	 *   forgassa a 0-t a 0-N pont korul
	 *
	 */
	void rotateNeighbours(int atom1, int atom2)
	{
		MoleculeGraph mgraph = graph;
		MolAtom atomC = mgraph.getAtom(atom1);
		MolAtom atomN = mgraph.getAtom(atom2);
		MoleculeGraph subgraph = new MoleculeGraph();
		for (int i = 0, n = adjacency[atom1].length; i < n; ++i)
		{
			int atomi = adjacency[atom1][i];
			if (atomi != atom2)
			{
				MolBond bond = mgraph.getBond(bondIndex[atom1][atomi]);
				addAcrossBond(subgraph, atomC, bond);
			}
		}

		double cx = atomC.getX();
		double cy = atomC.getY();
		double nx = atomN.getX();
		double ny = atomN.getY();
		nx -= cx;
		ny -= cy;
		CTransform3D transat = new CTransform3D();
		transat.setTranslation(-cx, -cy, 0.0);
		CTransform3D transm = new CTransform3D();
		transm.setRotation(nx, ny, 0.0, Math.PI);
		transm.setTranslation(cx, cy, 0.0);
		transm.mul(transat);
		subgraph.transform(transm);
		int n = subgraph.getAtomCount();
		for (int i = 0; i < n; ++i)
		{
			MolAtom atom = subgraph.getAtom(i);
			atom.setZ(0.0);
		}
	}

	static void clearBondFlags(MoleculeGraph graph)
	{
		for (int i = 0, n = graph.getBondCount(); i < n; ++i)
		{
			MolBond bond = graph.getBond(i);
			if ((bond.getFlags() & 0x18) != 24)
				bond.setFlags(0, 24);
		}
	}

	/**
	 * Megadja az atom azon koteset, amely a megadott kotessel a masodik
	 * legnagyobb szoget zarja be.
	 */
	MolBond getWidestAngleBond(int startAtom, MolBond bond1)
	{
		MoleculeGraph mgraph = graph;
		MolAtom atomStart = mgraph.getAtom(startAtom);
		MolAtom atom1 = (MolAtom)bond1.getOtherNode(atomStart);
		double y = atom1.getY() - atomStart.getY();
		double x = atom1.getX() - atomStart.getX();

		double angle1 = Math.atan2(y, x);
		if (angle1 < 0.0)
			angle1 += 2.0 * Math.PI;
		int atomStartIndex = mgraph.indexOf(atomStart);

		Vector v = new Vector();

		for (int i = 0, n = adjacency[atomStartIndex].length; i < n; ++i)
		{
			Object[] tmp;
			tmp = new Object[2];
			MolAtom atom2 = mgraph.getAtom(adjacency[atomStartIndex][i]);
			y = atom2.getY() - atomStart.getY();
			x = atom2.getX() - atomStart.getX();

			double angle2 = Math.atan2(y, x);
			if (angle2 < 0.0)
				angle2 += 2.0 * Math.PI;
			double diffa = angle2 - angle1;
			if (diffa < 0.0)
				diffa += 2.0 * Math.PI;

			Double d = new Double(diffa);
			tmp[0] = mgraph.getBond(bondIndex[atomStartIndex][adjacency[atomStartIndex][i]]);
			tmp[1] = d;
			v.addElement(tmp);
		}

		Object o[] = getMaxAngleEntry(v);
		v.removeElement(o);
		o = getMaxAngleEntry(v);
		return (MolBond)o[0];
	}

	Object[] getMaxAngleEntry(Vector v)
	{
		Object[] theone = null;
		int n = v.size();
		double max = -99.0;
		for (int i = 0; i < n; ++i)
		{
			double d = ((Double)((Object[])v.elementAt(i))[1]).doubleValue();
			if (max < d)
			{
				max = d;
				theone = (Object[])v.elementAt(i);
			}
		}
		return theone;
	}

	MolBond findStereoBond(MolAtom atom)
	{
		for (int i = 0, n = atom.getEdgeCount(); i < n; ++i)
		{
			MolBond bond = (MolBond)atom.getEdge(i);
			if ((bond.getFlags() & 0x18) != 0)
				return bond;
		}
		return null;
	}

	/**
	 * 2 vonal legkisebb tavolsaga.
	 * Ha a madvonalak metszik egymast akkor  0 tavolsagot ad vissza
	 */
	static double bondDistance(MolBond b1, MolBond b2)
	{
		double min = 999.0;
		double dist;

		if (bondsCross(b1, b2))
			return 0;

		double x1;
		double x2;
		double x3;
		double y1;
		double y2;
		double y3;

		x1 = b1.getAtom1().getX();
		x2 = b1.getAtom2().getX();
		y1 = b1.getAtom1().getY();
		y2 = b1.getAtom2().getY();

		x3 = b2.getAtom1().getX();
		y3 = b2.getAtom1().getY();

		double lsq = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		double u = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lsq;

		if (u >= 0 && u <= 1)
			dist = Math.abs(((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / Math.sqrt(lsq));
		else
			dist = 999;
		min = Math.min(min, dist);

		x3 = b2.getAtom2().getX();
		y3 = b2.getAtom2().getY();
		u = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lsq;
		if (u >= 0 && u <= 1)
			dist = Math.abs(((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / Math.sqrt(lsq));
		else
			dist = 999;
		min = Math.min(min, dist);


		x1 = b2.getAtom1().getX();
		x2 = b2.getAtom2().getX();
		y1 = b2.getAtom1().getY();
		y2 = b2.getAtom2().getY();

		lsq = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);

		x3 = b1.getAtom1().getX();
		y3 = b1.getAtom1().getY();
		u = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lsq;
		if (u >= 0 && u <= 1)
			dist = Math.abs(((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / Math.sqrt(lsq));
		else
			dist = 999;
		min = Math.min(min, dist);

		x3 = b1.getAtom2().getX();
		y3 = b1.getAtom2().getY();
		u = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lsq;
		if (u >= 0 && u <= 1)
			dist = Math.abs(((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / Math.sqrt(lsq));
		else
			dist = 999;
		// ez a tavolsag csak akkor szamit, ha legfeljebb 1
		if (dist >= 0 && dist <= 1)
			min = Math.min(min, dist);
		if (min < 998.0)
			return min;

		x1 = b1.getAtom1().getX();
		x2 = b1.getAtom2().getX();
		y1 = b1.getAtom1().getY();
		y2 = b1.getAtom2().getY();

		x3 = b2.getAtom1().getX();
		y3 = b2.getAtom1().getY();

		double distance2;

		double length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		double f = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / length;

		if (f < 0)
			dist = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		else if (f > 1)
			dist = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
		else
			dist = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / length;

		x3 = b2.getAtom2().getX();
		y3 = b2.getAtom2().getY();
		f = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / length;
		if (f < 0)
			distance2 = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		else if (f > 1)
			distance2 = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
		else
			distance2 = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / length;

		double distance = Math.min(Math.abs(dist), Math.abs(distance2));

		x1 = b2.getAtom1().getX();
		x2 = b2.getAtom2().getX();
		y1 = b2.getAtom1().getY();
		y2 = b2.getAtom2().getY();

		x3 = b1.getAtom1().getX();
		y3 = b1.getAtom1().getY();
		length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		f = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / length;
		if (f < 0)
			dist = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		else if (f > 1)
			dist = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
		else
			dist = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / length;
		x3 = b1.getAtom2().getX();
		y3 = b1.getAtom2().getY();
		f = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / length;
		if (f < 0)
			distance2 = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		else if (f > 1)
			distance2 = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
		else
			distance2 = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / length;
		distance = Math.min(distance, Math.abs(dist));
		distance = Math.min(distance, Math.abs(distance2));
		return distance;

	}

	/**
	 * Metszi e egymast a ket vonal, meredekseg szerint.
	 */
	static boolean bondsCross(MolBond b1, MolBond b2)
	{
		double epsilon = 0.01;

		MolAtom atomA = b1.getAtom1();
		MolAtom atomB = b1.getAtom2();
		MolAtom atomC = b2.getAtom1();
		MolAtom atomD = b2.getAtom2();

		// befoglalo teglalapok atfedese
		double minX1;
		double maxX1;
		double minY1;
		double maxY1;
		double minX2;
		double maxX2;
		double minY2;
		double maxY2;

		double ax = atomA.getX();
		double bx = atomB.getX();
		double ay = atomA.getY();
		double by = atomB.getY();
		double cx = atomC.getX();
		double dx = atomD.getX();
		double cy = atomC.getY();
		double dy = atomD.getY();

		minX1 = ax;
		maxX1 = bx;
		if (bx < ax)
		{
			minX1 = bx;
			maxX1 = ax;
		}

		minX2 = cx;
		maxX2 = dx;
		if (dx < cx)
		{
			minX2 = dx;
			maxX2 = cx;
		}

		if (!rangesOverlap(minX1, maxX1, minX2, maxX2))
			return false;

		minY1 = ay;
		maxY1 = by;
		if (by < ay)
		{
			minY1 = by;
			maxY1 = ay;
		}
		minY2 = cy;
		maxY2 = dy;
		if (dy < cy)
		{
			minY2 = dy;
			maxY2 = cy;
		}
		if (!rangesOverlap(minY1, maxY1, minY2, maxY2))
			return false;

		// a valodi szamitgatas
		double dxAB = bx - ax;
		double dxCD = dx - cx;
		double dyAB = by - ay;
		double dyCD = dy - cy;

		double m1 = dyAB / dxAB;
		double m2 = dyCD / dxCD;
		double x = 0.0; // a metszespont X koord-ja

		if ((dxAB != 0) && (dxCD != 0))
			x = (ax * m1 - cx * m2 + cy - ay) / (m1 - m2);
		else
		{
			// fuggoleges szakasz
			if (dxAB == 0)
				x = bx;
			if (dxCD == 0)
				x = cx;
		}

		if ((x >= (minX1 - epsilon)) && (x <= (maxX1 + epsilon)) &&
				(x >= (minX2 - epsilon)) && (x <= (maxX2 + epsilon)))
			return true;
		else
			return false;
	}

	/**
	 * A ket megadott szakasznak van e kozos resze
	 */
	static boolean rangesOverlap(double a, double b, double c, double d)
	{
		if (a <= c)
		{
			if (b >= c)
				return true;
		}
		else // c<=a
		{
			if (a <= d)
				return true;
		}
		return false;
	}

	/**
	 * Megadja a molekula hatarolo teglalapjanak koordinatait
	 * (minx, maxx, miny, maxy).
	 */
	static double[] getBounds(MoleculeGraph mgraph)
	{
		int n = mgraph.getAtomCount();
		double[] coords = new double[4];

		double minx = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		for (int i = 0; i < n; ++i)
		{
			if (mgraph.getAtom(i).getX() < minx)
				minx = mgraph.getAtom(i).getX();
			if (mgraph.getAtom(i).getX() > maxx)
				maxx = mgraph.getAtom(i).getX();

			if (mgraph.getAtom(i).getY() < miny)
				miny = mgraph.getAtom(i).getY();
			if (mgraph.getAtom(i).getY() > maxy)
				maxy = mgraph.getAtom(i).getY();
		}
		coords[0] = minx;
		coords[1] = maxx;
		coords[2] = miny;
		coords[3] = maxy;
		return coords;
	}

	static double[] getBounds(MoleculeGraph[] mgraph)
	{
		double[] coords = new double[4];

		double minx = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		for (int j = 0; j < mgraph.length; ++j)
		{
			double[] tmp = getBounds(mgraph[j]);
			minx = minx > tmp[0] ? tmp[0] : minx;
			maxx = maxx < tmp[1] ? tmp[1] : maxx;
			miny = miny > tmp[2] ? tmp[2] : miny;
			maxy = maxy < tmp[3] ? tmp[3] : maxy;
		}
		coords[0] = minx;
		coords[1] = maxx;
		coords[2] = miny;
		coords[3] = maxy;
		return coords;
	}

    private static final double repulsionWeight = 3.0;
    private static final double PI = 3.141592653589793;
    private boolean dirty = false;
    int auxAtomCount;
    int finalScore;
    int[] bondStartAtom;
    int[] bondEndAtom;

// ---------------------------------------------------------------------
// Layout drivers and ring traversal
// ---------------------------------------------------------------------

    void layoutRings() {
        CGraph cgraph = graph;
        if(ringAtoms.length > 0) {
            ringDone = new boolean[ringAtoms.length];
            ringAdjacency = computeRingOverlaps(ringAtoms, ringAtomSets);
            int l = ringAtoms.length;
            for(int i1 = 0; i1 < l; i1++) pending.addElement(new Integer(i1));
            
            Object[] objectList = chooseRingOperation(pending);
            pending.removeAllElements();
            
            for(;;) {
                if(objectList[0] == "e") {
                    objectList[1] = pendingRings.elementAt(0); 
                    int j1 = ((Integer)pendingRings.elementAt(0)).intValue();
                    MolAtom aatom[] = ringAtoms[j1];
                    ringSelected[j1] = true;
                    pendingRings.removeElementAt(0);
                }
                int k1 = objectList.length;
                for(int l1 = 1; l1 < k1; l1++) {
                    if(!isPending(((Integer)objectList[l1]).intValue()))
                        pending.addElement(objectList[l1]);
                    for(int j2 = 0; j2 < l; j2++) 
                        if(ringAdjacency[((Integer)objectList[l1]).intValue()][j2] > 0 
                            && !isPending(j2))
                            pending.addElement(new Integer(j2));
                }

                for(int i2 = 1; i2 < k1; i2++)
                    ringDone[((Integer)objectList[i2]).intValue()] = true;

                objectList = chooseRingOperation(pending);
                if(objectList[0] != "e") {
                    for(int l2 = 1; l2 < objectList.length; l2++) {
                        Integer obj = (Integer) objectList[l2];
                        if(pendingRings.contains(obj))
                            pendingRings.removeElement(obj);
                    }

                }
                if(objectList[0] == "e") {
                    for(collectSubstituents(pending); atomList2.size() > 0; ) {
                        MolAtom stdesc = (MolAtom) atomList2.elementAt(0);
                        MolBond stdesc2 = (MolBond) bondList2.elementAt(0);
                        traverseFrom(cgraph.indexOf(stdesc), stdesc2);
                        atomList2.removeElementAt(0);
                        bondList2.removeElementAt(0);
                    }
                    selectRingsToProcess(pending);    
                    pending.removeAllElements();
                    if(pendingRings.size() <= 0)
                        return;
                }
            }
        }
    }

    void traverseFrom(int i, MolBond stdesc) {
        MoleculeGraph stgraph = graph;
        if((atomFlags2[i] & 1) == 0) {
            int j = adjacency[i].length;
            for(int k = 0; k < j; k++) {
                int j1 = adjacency[i][k];
                MolBond stdesc2 = stgraph.getBond(bondIndex[i][j1]);
                if(stdesc2 != stdesc) traverseFrom(j1, stdesc2);

            }

            return;
        }
        layoutRing(i, stdesc);
    }

    int[] commonRings(MolBond stdesc) {
        CGraph stgraph = graph;
        int i = stgraph.indexOf(stdesc.getNode1());
        int j = stgraph.indexOf(stdesc.getNode2());
        int ai[] = neighborIndices[i];
        int ai1[] = neighborIndices[j];
        int ai2[] = new int[0];
        int k = 0;
        for(int j1 = 0; j1 < ai.length; j1++) {
            if(containsInt(ai1, ai[j1])) {
                k++;
                int ai3[] = new int[k];
                System.arraycopy(ai2, 0, ai3, 0, ai2.length);
                ai2 = ai3;
                ai2[ai2.length - 1] = ai[j1];
            }
        }

        return ai2;
    }

    // Minimizes the layout energy over all atom coordinates and stores the result back in the graph
    void optimizeCoordinates(long l) {
        MoleculeGraph graph1 = graph;
        int numAtoms = graph1.getAtomCount();
        double ftol = 1.54e-10;
        double xi[] = new double[numAtoms * 2];
        double gradient[] = new double[xi.length];
        int k = 0;
        bondStartAtom = new int[graph1.getBondCount()];
        bondEndAtom = new int[graph1.getBondCount()];
        for(int i1 = 0; i1 < graph1.getBondCount(); i1++) {
            CEdge cedge = graph1.getBond(i1);
            bondStartAtom[i1] = graph1.indexOf(cedge.getNode1());
            bondEndAtom[i1] = graph1.indexOf(cedge.getNode2());
        }

        int l1 = 0;
        int numRings = ringAtoms.length;
        for(int i = 0; i < numRings; i++) {
            MolAtom aatom[] = ringAtoms[i];
            ringRadius[l1] = 0.77 / Math.sin(PI / (double)aatom.length);
            l1++;
        }

        int[] iterOut = new int[1];
        iterOut[0] = 0;
        for(int atomI = 0; atomI < numAtoms; atomI++) {
            xi[k++] = graph1.getAtom(atomI).getX();
            xi[k++] = graph1.getAtom(atomI).getY();
        }

        conjugateGradient(xi, ftol, iterOut, gradient, l);
        k = 0;
        for(int atomJ = 0; atomJ < numAtoms; atomJ++)
            graph1.getAtom(atomJ).setXY(xi[k++], xi[k++]);

    }

    double conjugateGradient(double[] queryAtom, double ftol, int[] iterOut, double[] gradient, long timeLimitMs) {
        double eps = 1.54e-10;
        double fret = 0.0;
        double iterLimit = computeEnergy(queryAtom);
        int numVars = queryAtom.length;
        double[] originalAtom = new double[numVars];
        double[] scaledAtom = new double[numVars];
        double[] compareAtom = new double[numVars];
        double[] xi = computeForces(queryAtom, gradient);
        for(int j2 = 0; j2 < numVars; j2++) {
            originalAtom[j2] = -xi[j2];
            xi[j2] = compareAtom[j2] = originalAtom[j2];
        }

        for(int iter = 0; iter < iterationLimit; iter++) {
            if(timeLimitEnabled && System.currentTimeMillis() - timeLimit > timeLimitMs) {
                iter = iterationLimit;
                if(debug) System.err.println("Time limit reached in Optimization.");
            }
            iterOut[0] = iter;
            fret = minimizeAlongLine(queryAtom, xi);
            if(2D * Math.abs(fret - iterLimit) < ftol * (Math.abs(fret) + Math.abs(iterLimit) + eps)) {
                return fret;
            }
            iterLimit = computeEnergy(queryAtom);
            for(int j = 0; j < numVars; j++) gradient[j] = 0.0;
            xi = computeForces(queryAtom, gradient);
            double[] dparams = new double[3];
            for(int j = 0; j < numVars; j++) {
                dparams[0] += originalAtom[j] * originalAtom[j];
                dparams[1] += (xi[j] + originalAtom[j]) * xi[j];
            }

            if(dparams[0] == 0.0) {
                return fret;
            }
            double gg = dparams[1] / dparams[0];
            for(int atom1 = 0; atom1 < numVars; atom1++) {
                originalAtom[atom1] = -xi[atom1];
                xi[atom1] = compareAtom[atom1] = originalAtom[atom1] + gg * compareAtom[atom1];
            }

        }

        if(debug) System.err.println(" Iteration limit reached in frprmn");
        return fret;
    }

    double minimizeAlongLine(double[] queryAtom, double[] direction) {
        double tol = 3.08e-10;
        double xmin = 0.0F;
        int numVars = queryAtom.length;
        double[] newParams = new double[numVars];
        double[] atomParams = new double[numVars];
        for(int i = 0; i < numVars; i++) {
            newParams[i] = queryAtom[i];
            atomParams[i] = direction[i];
        }

        double[] bracketPoints = new double[3];
        double[] lineParams = new double[3];
        double[] paramVector = new double[2];
        bracketPoints[0] = 0.0F;
        bracketPoints[1] = 1.54;
        paramVector[0] = 0.0F;
        paramVector[1] = tol;
        bracketMinimum(bracketPoints, lineParams, newParams, atomParams);
        double fmin = brentMinimum(bracketPoints, paramVector, newParams, atomParams);
        for(int j = 0; j < numVars; j++) {
            direction[j] *= paramVector[0];
            queryAtom[j] += direction[j];
        }

        return fmin;
    }

    double energyAlongDirection(double step, double[] queryAtom, double[] direction) {
        int numVars = queryAtom.length;
        double[] atomParams = new double[numVars];
        for(int j = 0; j < numVars; j++)
            atomParams[j] = queryAtom[j] + step * direction[j];

        return computeEnergy(atomParams);
    }

    void bracketMinimum(double[] bracketPoints, double[] lineParams, double[] query, double[] params) {
        double gold = 1.618034;
        int glimit = 100;
        double tiny = 1e-20;
        double ulim = 0.0F;
        lineParams[0] = energyAlongDirection(bracketPoints[0], query, params);
        lineParams[1] = energyAlongDirection(bracketPoints[1], query, params);
        if(lineParams[1] > lineParams[0]) {
            double d = bracketPoints[0];
            bracketPoints[0] = bracketPoints[1];
            bracketPoints[1] = d;
            double e = lineParams[1];
            lineParams[1] = lineParams[0];
            lineParams[0] = e;
        }
        bracketPoints[2] = bracketPoints[1] + gold * (bracketPoints[1] - bracketPoints[0]);
        lineParams[2] = energyAlongDirection(bracketPoints[2], query, params);
        while(lineParams[1] > lineParams[2]) {
            double r = (bracketPoints[1] - bracketPoints[0]) * (lineParams[1] - lineParams[2]);
            double q = (bracketPoints[1] - bracketPoints[2]) * (lineParams[1] - lineParams[0]);
            double uval = bracketPoints[1] - ((bracketPoints[1] - bracketPoints[2]) * q - (bracketPoints[1] - bracketPoints[0]) * r) / (2D * copySign(Math.max(Math.abs(q - r), tiny), q - r));
            double ulim2 = bracketPoints[1] + (double)glimit * (bracketPoints[2] - bracketPoints[1]);
            double uf;
            if((bracketPoints[1] - uval) * (uval - bracketPoints[2]) > 0.0F) {
                uf = energyAlongDirection(uval, query, params);
                if(uf < lineParams[2]) {
                    bracketPoints[0] = bracketPoints[1];
                    bracketPoints[1] = uval;
                    lineParams[0] = lineParams[1];
                    lineParams[1] = uf;
                    return;
                }
                if(uf > lineParams[1]) {
                    bracketPoints[2] = uval;
                    lineParams[2] = uf;
                    return;
                }
                uval = bracketPoints[2] + gold * (bracketPoints[2] - bracketPoints[1]);
                uf = energyAlongDirection(uval, query, params);
            } else if((bracketPoints[2] - uval) * (uval - ulim2) > 0.0F) {
                uf = energyAlongDirection(uval, query, params);
                if(uf < lineParams[2]) {
                    bracketPoints[1] = bracketPoints[2];
                    bracketPoints[2] = uval;
                    uval = bracketPoints[2] + gold * (bracketPoints[2] - bracketPoints[1]);
                    lineParams[1] = lineParams[2];
                    lineParams[2] = uf;
                    uf = energyAlongDirection(uval, query, params);
                }
            } else if((uval - ulim2) * (ulim2 - bracketPoints[2]) >= 0.0F) {
                uval = ulim2;
                uf = energyAlongDirection(uval, query, params);
            } else {
                uval = bracketPoints[2] + gold * (bracketPoints[2] - bracketPoints[1]);
                uf = energyAlongDirection(uval, query, params);
            }
            bracketPoints[0] = bracketPoints[1];
            bracketPoints[1] = bracketPoints[2];
            bracketPoints[2] = uval;
            lineParams[0] = lineParams[1];
            lineParams[1] = lineParams[2];
            lineParams[2] = uf;
        }
    }

    // Returns the magnitude of d with the sign of d1
    static double copySign(double d, double d1) {
        double d2;
        if(d1 >= 0.0D)
            d2 = Math.abs(d);
        else
            d2 = -Math.abs(d);
        return d2;
    }

    // Brent's line minimization inside the bracket; stores the abscissa of the minimum in lineParams[0]
    double brentMinimum(double[] bracketPoints, double[] lineParams, double[] query, double[] params) {
        double zeps = 1e-10;
        int itmax = iterationBudget;
        double cgold = 0.381966;
        double d = 0.0;
        double e = 0.0;
        double a = bracketPoints[0] < bracketPoints[2] ? bracketPoints[0] : bracketPoints[2];
        double b = bracketPoints[0] > bracketPoints[2] ? bracketPoints[0] : bracketPoints[2];
        double start = bracketPoints[1];
        double v = start;
        double w = start;
        double x = start;
        double fstart = energyAlongDirection(x, query, params);
        double fx = fstart;
        double fv = fstart;
        double fw = fstart;
        for(int iter = 0; iter < itmax; iter++) {
            double xm = 0.5D * (a + b);
            double tol1;
            double tol2 = 2D * (tol1 = lineParams[1] * Math.abs(x) + zeps);
            if(Math.abs(x - xm) <= tol2 - 0.5D * (b - a))
            {
                lineParams[0] = x;
                return fx;
            }
            if(Math.abs(e) > tol1) {
                double r = (x - w) * (fx - fv);
                double q = (x - v) * (fx - fw);
                double p = (x - v) * q - (x - w) * r;
                q = 2D * (q - r);
                if(q > 0.0D) p = -p;
                q = Math.abs(q);
                double etemp = e;
                e = d;
                if(Math.abs(p) >= Math.abs(0.5D * q * etemp) || p <= q * (a - x) || p >= q * (b - x))
                {
                    d = cgold * (e = x >= xm ? a - x : b - x);
                } else {
                    d = p / q;
                    double u = x + d;
                    if(u - a < tol2 || b - u < tol2) d = copySign(tol1, xm - x);
                }
            } else
            {
                d = cgold * (e = x >= xm ? a - x : b - x);
            }
            double u = Math.abs(d) >= tol1 ? x + d : x + copySign(tol1, d);
            double fu = energyAlongDirection(u, query, params);
            if(fu <= fx) {
                if(u >= x) a = x;
                else b = x;
                v = w;
                w = x;
                x = u;
                fv = fw;
                fw = fx;
                fx = fu;
            } else {
                if(u < x)
                    a = u;
                else
                    b = u;
                if(fu <= fw || w == x) {
                    v = w;
                    w = u;
                    fv = fw;
                    fw = fu;
                } else if(fu <= fv || v == x || v == w) {
                    v = u;
                    fv = fu;
                }
            }
        }

        lineParams[0] = x;
        if(debug) System.err.println("Iteration limit reached in brent");
        return fx;
    }

    double computeEnergy(double[] queryAtom) {
        MoleculeGraph graph1 = graph;
        double bondEnergy = 0.0;
        double repulsionEnergy = 0.0;      //overlap of normal atoms
        double ringEnergy = 0.0;           //discrepancy in ring atom dist.
        double auxRepulsionEnergy = 0.0;   //overlap of aux. atoms
        double finalRepulsionEnergy = 0.0; //overlap with final atoms
        
        /********* Compute bond energy *********/

        int numBonds = bondStartAtom.length;
        for(int bondIndex = 0; bondIndex < numBonds; bondIndex++) {
            double dx = queryAtom[bondStartAtom[bondIndex] * 2] - queryAtom[bondEndAtom[bondIndex] * 2];
            double dxSq = dx * dx;
            double dy = queryAtom[bondStartAtom[bondIndex] * 2 + 1] - queryAtom[bondEndAtom[bondIndex] * 2 + 1];
            double dySq = dy * dy;
            double desiredLength = graph1.getDesiredLength(graph1.getBond(bondIndex));
            double dist = Math.sqrt(dxSq + dySq) - desiredLength;
            bondEnergy += dist * dist;
        }
        bondEnergy *= 50.0;
        
        /********* Compute repulsion energy *********/
        
        int mainAtomCount = queryAtom.length / 2 - auxAtomCount - finalScore;
        int finalAtomStart = queryAtom.length / 2 - finalScore;
        
        for(int i = 0; i < mainAtomCount; i++) {
            for(int j = i + 1; j < mainAtomCount; j++) {
                if(bondIndex[i][j] >= 0 || isNearInLargeRing(i, j)) continue;
                double dx = queryAtom[i * 2] - queryAtom[j * 2];
                double dy = queryAtom[i * 2 + 1] - queryAtom[j * 2 + 1];
                double distSqr = dx * dx + dy * dy;
                if(distSqr < repulsionCutoff) {
                    repulsionEnergy += 1.0 / distSqr;
                }
            }

        }
        repulsionEnergy *= repulsionWeight;
        
        /********* Compute ring energy *********/
        if(dirty) {
            int totalRingAtoms = 0;
            int nRings = ringAtoms.length;
            for(int r = 0; r < nRings; ++r) {
                MolAtom aatom[] = ringAtoms[r];
                int ringSize = aatom.length;
                int[] ringAtomIndices1 = (int[])ringAtomIndices.elementAt(totalRingAtoms);
                double[] ringCenter = new double[2];
                
                for(int i1 = 0; i1 < ringSize; i1++) {
                    int j1 = ringAtomIndices1[i1];
                    ringCenter[0] += queryAtom[j1 * 2];
                    ringCenter[1] += queryAtom[j1 * 2 + 1];
                }

                ringCenterX[totalRingAtoms] = ringCenter[0] / (double)aatom.length;
                ringCenterY[totalRingAtoms] = ringCenter[1] / (double)aatom.length;
                totalRingAtoms++;
            }

            totalRingAtoms = 0;
            for(int i1 = 0; i1 < nRings; i1++) {
                MolAtom aatom1[] = ringAtoms[i1];
                int[] aint = (int[])ringAtomIndices.elementAt(totalRingAtoms);
                double ringDeviation = 0.0;
                int l = aatom1.length;
                for(int k1 = 0; k1 < l; k1++) {
                    int ai[] = aint;
                    int l1 = ai[k1];
                    double dx = queryAtom[l1 * 2] - ringCenterX[totalRingAtoms];
                    double dy = queryAtom[l1 * 2 + 1] - ringCenterY[totalRingAtoms];
                    double dist = Math.sqrt(dx * dx + dy * dy) - ringRadius[totalRingAtoms];
                    ringDeviation += dist * dist;
                }

                if(ringSelected[i1])
                    ringEnergy += ringDeviation * 200.0;
                else
                    ringEnergy += ringDeviation * 50.0;
                totalRingAtoms++;
            }

        }
        /********* Compute overlap with aux. atoms energy *********/
        for(int i = mainAtomCount; i < finalAtomStart; i++) {
            for(int k = 0; k < addedAtomNeighbors[i - mainAtomCount].length; k++) {
                int l = addedAtomNeighbors[i - mainAtomCount][k];
                double dx = queryAtom[i * 2] - queryAtom[l * 2];
                double dy = queryAtom[i * 2 + 1] - queryAtom[l * 2 + 1];
                double distSqr = dx * dx + dy * dy;
                if(distSqr < repulsionCutoff)
                    auxRepulsionEnergy += 1.0 / distSqr;
            }

        }
        auxRepulsionEnergy *= 10.0;
        
        /********* Compute final repulsion energy *********/
        int totalAtomCount = queryAtom.length;
        for(int i = finalAtomStart; i < totalAtomCount / 2; i++) {
            // Final atoms likewise repel only their listed atoms, and the row index is offset by
            // mainAtomCount, so their rows follow those of the aux. atoms.
            for(int j = 0; j < addedAtomNeighbors[i - mainAtomCount].length; j++) {
                int k = addedAtomNeighbors[i - mainAtomCount][j];
                double dx = queryAtom[i * 2] - queryAtom[k * 2];
                double dy = queryAtom[i * 2 + 1] - queryAtom[k * 2 + 1];
                double distSqr = dx * dx + dy * dy;
                if(distSqr < repulsionCutoff)
                    finalRepulsionEnergy += 1.0 / distSqr;
            }

        }
        finalRepulsionEnergy *= 10.0;
        
        /********* Total energy  *********/
        return bondEnergy + repulsionEnergy+ ringEnergy + auxRepulsionEnergy + finalRepulsionEnergy;
    }
    private boolean useRingConstraints = false;
    int trailingAtomCount;

    // Accumulates into forces the bond stretching, non-bonded repulsion, ring circle
    // and added-atom repulsion terms for the given flat (x, y) coordinate array.
    double[] computeForces (double[] coords, double[] forces) {
        MoleculeGraph mol = this.graph;
        double stretch = 100.0d;
        int numBonds = this.bondStartAtom.length;
        for (int i = 0; i < numBonds; i++) {
            double dx = coords[this.bondStartAtom[i] * 2] - coords[this.bondEndAtom[i] * 2];
            double dx2 = dx * dx;
            double dy = coords[this.bondStartAtom[i] * 2 + 1] - coords[this.bondEndAtom[i] * 2 + 1];
            double dist = Math.sqrt(dx2 + dy * dy);
            double f = stretch * (dist - mol.getDesiredLength(mol.getBond(i))) * (1.0d / dist);
            double fx = f * dx;
            double fy = f * dy;
            forces[this.bondStartAtom[i] * 2] += fx;
            forces[this.bondStartAtom[i] * 2 + 1] += fy;
            forces[this.bondEndAtom[i] * 2] -= fx;
            forces[this.bondEndAtom[i] * 2 + 1] -= fy;
        }
        int numAtoms = coords.length / 2 - this.auxAtomCount - this.trailingAtomCount;
        int auxEnd = coords.length / 2 - this.trailingAtomCount;
        double repulsion = -6.0d;
        for (int i2 = 0; i2 < numAtoms; i2++) {
            for (int i3 = i2 + 1; i3 < numAtoms; i3++) {
                if (this.bondIndex[i2][i3] < 0 && !isNearInLargeRing(i2, i3)) {
                    double dx = coords[i2 * 2] - coords[i3 * 2];
                    double dy = coords[i2 * 2 + 1] - coords[i3 * 2 + 1];
                    double distSq = dx * dx + dy * dy;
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
        if (this.dirty) {
            int ringIndex = 0;
            int numRings = this.ringAtoms.length;
            for (int r = 0; r < numRings; r++) {
                double weight;
                if (this.ringSelected[r]) {
                    weight = 400.0d;
                } else {
                    weight = 100.0d;
                }
                MolAtom[] ring = this.ringAtoms[r];
                int ringSize = ring.length;
                int[] indexes = (int[]) this.ringAtomIndices.elementAt(ringIndex);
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
        // Trailing atoms read the addedAtomNeighbors rows that follow the added atoms' rows.
        for (int i2 = auxEnd; i2 < numCoords / 2; i2++) {
            for (int j = 0; j < this.addedAtomNeighbors[i2 - numAtoms].length; j++) {
                int other = this.addedAtomNeighbors[i2 - numAtoms][j];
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
        for (int i = 0; i < numNodes; i++) {
            MolAtom atom = mol.getAtom(i);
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
        return count;
    }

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
            this.addedAtomNeighbors[this.auxAtomCount + i3 - numNodes] = arr;
        }
        return count;
    }

    int addLeftSubstituent (MolBond bond) {
        CGraph cgraph = this.graph;
        int r = 3;
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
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
            MolAtom molNode = num > 0.0d ? new MolAtom(1, atom3.getX() - dy22, atom3.getY() + d2, 0.0d) : new MolAtom(1, atom3.getX() + dy22, atom3.getY() - d2, 0.0d);
            cgraph.add(molNode);
            cgraph.add(new MolBond(atom3, molNode, 1));
            return 1;
        }
        else {
            return 0;
        }
    }

    int addRightSubstituent (MolBond bond) {
        CGraph cgraph = this.graph;
        int r = 3;
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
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
        if (n == 0) {
            step = 6.283185307179586d / numSubstituents;
        }
        else {
            double x1 = 0.0d;
            MolBond bond = (MolBond)atom.getEdge(0);
            MolAtom molAtom = (MolAtom)bond.getOtherNode(atom);
            if (bond.getLength() >= 5.0E-5d) {
                x1 = Math.atan2(molAtom.getY() - atom.getY(), molAtom.getX() - atom.getX());
            }
            if (n == 1) {
                startAngle = x1;
                step = 6.283185307179586d / (numSubstituents + 1);
            }
            else {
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
        for (int i3 = 1; i3 <= numSubstituents; i3++) {
            double angle2 = startAngle + (i3 * step);
            double x3 = atom.getX() + (bondLength * Math.cos(angle2));
            double y = atom.getY() + (bondLength * Math.sin(angle2));
            MolAtom atom3 = new MolAtom(1, x3, y, atom.getZ());
            mol.add(atom3);
            mol.add(new MolBond(atom, atom3, 1));
        }
    }

    static void flattenCoordinates (MoleculeGraph m) {
        int numNodes = m.getAtomCount();
        for (int i = 0; i < numNodes; i++) {
            m.getAtom(i).setZ(0.0d);
        }
    }

    void saveCoords () {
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
        MoleculeGraph m = this.graph;
        for (int i = 0, numEdges = m.getBondCount(); i < numEdges; i++) {
            MolBond bond = m.getBond(i);
            MolAtom atom = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (atom.getZ() == 2.0d && atom2.getZ() == 2.0d && !this.bondList.contains(bond)) {
                this.bondList.addElement(bond);
            }
        }
    }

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
    int[][] connections;
    Vector atoms;

    boolean isInsideOtherRing(MolAtom _a, int _currentRingIndex) {
        int head = ringAtoms.length;

        for (int i = 0; i < head; i++) {
            if (i != _currentRingIndex) {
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

        for (int j1 = j - 1; i < j; j1 = i++) {
            if (_x[i].getY() <= x.getY() && x.getY() < _x[j1].getY() ||
                _x[j1].getY() <= x.getY() && x.getY() < _x[i].getY()) {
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

            if (nullNum > 1 || Double.isNaN(x) || Double.isNaN(y)) {
                return true;
            }
        }

        return false;
    }

    void horizontalize(MoleculeGraph _m) {
        int atomCount = _m.getAtomCount();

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

                do {
                    MolAtom candidate = terminalAtoms[indexOfAtom];

                    if (candidate != null) {
                        double xb = candidate.getX() - centerX;
                        double yb = candidate.getY() - centerY;

                        double scalarProduct = x * xb + y * yb;
                        double cosinus = scalarProduct /
                                         Math.sqrt(distance *
                                                   (xb * xb + yb * yb));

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

            if (allRingAtoms.length < 6 && atomCount > allRingAtoms.length) {
                double centerX = 0.0D;
                double centerY = 0.0D;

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
                return (l & 1) == 0 ? curAtom : goal;
            }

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

                    arrangeFragments(r[i], 1, -1);

                    double[] nx = getBounds(r[i]);
                    double tX = smallestX - nx[3] - 4.62000;

                    _tf.setTranslation(p - nx[0] + 4.62000, tX, 0.0D);

                    for (int j = 0; j < niiCount; j++) {
                        m.getRgroupMember(i, j).transform(_tf);
                    }

                    smallestX = tX + nx[2];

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
        int count = mr.getAgentCount();

        if (count > 0) {
            lmol = new MoleculeGraph[count];

            int l = 0;

            for (int i = 0; i < count; i++) {
                if (mr.getAgent(i).getFragCount() != 1) {
                    CGraph[] afr = mr.getAgent(i).findFrags(SelectionMolecule.class);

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

            arrangeFragments(lmol, 2, lmol.length);

            double[] r = getBounds(lmol);

            minimumX = r[0];
            stepsize = r[1] - minimumX;
            minimumY = r[2];
        }

        DPoint3[] arrowCoords = new DPoint3[2];

        arrowCoords[0] = new DPoint3(0.0D, 0.0D, 0.0D);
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
            maxWidth = (int)Math.round(Math.sqrt(_src.length + 1));
        } else {
            maxWidth = _maxWidth;
        }

        int curItem = 0;
        int i = 0;

        for (int i1 = _src.length; i < i1; i++) {
            double[] bounds = getBounds((MoleculeGraph)_src[i]);

            l[i] = bounds[0];
            r[i] = bounds[1];
            b[i] = bounds[2];
            t[i] = bounds[3];
        }

        while (curItem < _src.length) {
            double thisRowBottom = 1.7976931348623157E308D;
            double nextRowTop = -1.7976931348623157E308D;

            int j = 0;

            for (int j1 = maxWidth; j < j1; j++) {
                if (curItem < _src.length) {
                    MoleculeGraph _m = (MoleculeGraph)_src[curItem];

                    if (j > 0) {
                        curRowLeft = curRowLeft - l[curItem] +
                                     1.54000 * (double)spacing;
                    }

                    _tf.setIdentity();
                    _tf.setTranslation(curRowLeft, curRowTop, 0.0D);

                    _m.transform(_tf);

                    thisRowBottom = thisRowBottom > b[curItem] ? b[curItem] :
                                    thisRowBottom;

                    curRowLeft += r[curItem];
                    curItem++;
                }
            }

            curRowLeft = 0.0;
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

  private static final int maxRingSize = 10;
  boolean modified = false;

  /**
   * Copies the atom locations and the wedge and double bond flags of the
   * given atoms and bonds to the destination graph, which becomes 2D.
   */
  static void copyLayout(MolAtom[] ag, MolBond[] bg, MoleculeGraph dest) {
    MolAtom oldAtom;
    int nbond;
    MolAtom newAtom = null;
    int n = ag.length;
    for (int i = 0; i < n; i++) {
      oldAtom = ag[i];
      newAtom = dest.getAtom(i);
      newAtom.setLocation(oldAtom.getLocation());
    }
    
    MolBond oldBond, newBond = null;
    nbond = bg.length;
    for (int i=0; i<nbond ;i++) {
      oldBond = bg[i];
      int perspFlags = oldBond.getFlags()&0x18;
      newBond = dest.getBond(i);
      if (indexOfIdentical(ag,oldBond.getNode1()) != dest.indexOf(newBond.getNode1())) {
        newBond.swap();
      }
      newBond.setFlags(perspFlags,24);
      if (oldBond.getType() == 2) {
        dest.getBond(i).setFlags(oldBond.getFlags(),224);
      }
    }
    dest.setDim(2);
  }

  /**
   * Returns the position of an atom in the array, or -1 if it is not there.
   */
  static int indexOfAtom(MolAtom[] a, MolAtom b) {
    final int alen = a.length;
    for (int i = 0; i < alen; i++) {
      if (a[i] == b) {
        return i; 
      }           
    }
    return -1;
  }

  /**
   * Resets the working lists, marks the atoms that must keep their place
   * with z=2.0 and returns a copy of the graph union.
   */
  MoleculeGraph prepareGraph(MoleculeGraph dest) {
    bondList.removeAllElements();
    fragments.removeAllElements();
    bondList2.removeAllElements();
    atomList2.removeAllElements();
    pending.removeAllElements();
    pendingRings.removeAllElements();
    ringGroups.removeAllElements();
    ringAtomIndices.removeAllElements();
    ringBonds = new MolBond[0];
    ringOrder = new int[0];
    dirty = false;
    mode2 = STATUS_DEFAULT;
    MoleculeGraph query = null;
    MolAtom atom;
    MoleculeGraph graphUnion = dest.getGraphUnion();
    int i, n = graphUnion.getAtomCount();
    // The selection is scanned only when the graph is not modified and no fixed atoms were given.
    // hasSelectedAtoms is cleared first, so a selection from an earlier call is not kept.
    if (!modified) {
      hasSelectedAtoms = false;
      if (!hasFixedAtoms && !hasSelectedAtoms) {
              for (i=0; i<n && !hasSelectedAtoms; i++) {
                  if (graphUnion.getAtom(i).isSelected()) {
                      hasSelectedAtoms = true;
                  }
              }
          }
    }
    if (hasSelectedAtoms) {
      for (i = 0; i < n; i++) {
          atom = graphUnion.getAtom(i);
          if (!atom.isSelected()) {
              atom.setZ(2);
          }
      }
      partialHelper = new PartialCleanHelper();
    }
    if (hasFixedAtoms) {
      int m = fixedAtoms.length;
      for (i=0; i<m; i++) {
          (graphUnion.getAtom(fixedAtoms[i])).setZ(2.0);
      }
      partialHelper = new PartialCleanHelper();        
    }
    hasFixedAtoms = hasSelectedAtoms ? true : hasFixedAtoms; 
    query = new MoleculeGraph();
    graphUnion.clonecopy(query);
    return query;
  }

  /**
   * Sets the z coordinate of every atom to zero.
   */
  static void resetAtomZ(MoleculeGraph dest) {
    MolAtom atom;
    int i, n = dest.getAtomCount();
    for (i = 0; i < n; i++) {
      atom = dest.getAtom(i);
      atom.setZ(0.0);
    }
  }

  /**
   * Optimizes the ring coordinates; a second pass is run unless the flag is set.
   */
  void optimizeRings(Vector a1, Vector a2, boolean flag) {
    if (debug) {
      System.err.println(" Optimization");
      System.err.println("Total number of rings: "+ringAtoms.length);
      
      for (int i=0;i<ringSelected.length;i++) {
	if(ringSelected[i])
		System.err.print(i+" ");
      }
      System.err.println(" ring Optimization");
    }
    ringCenterX = new double[ringAtoms.length];
    ringCenterY = new double[ringAtoms.length];
    ringRadius = new double[ringAtoms.length];
    auxAtomCount = expandTerminalAtoms();
    finalScore = expandBondGroups(a1, a2);
    trailingAtomCount = finalScore;
    buildRingAtomIndexes();
    optimizeCoordinates(System.currentTimeMillis());
    if (!flag && ringAtoms.length > 0) {
      dirty = true;
      optimizeCoordinates(System.currentTimeMillis());
    }
    removeTrailingAtoms(finalScore);
    removeTrailingAtoms(auxAtomCount);

  }

  /**
   * Checks whether a flagged atom is not fixed.
   */
  static boolean hasUnfixedSelected(boolean[] aflag, MoleculeGraph graph) {
    int i, n = graph.getAtomCount();
    for (i = 0; i < n; i++) {
      if (aflag[i] && graph.getAtom(i).getZ() != 2.0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first bond of the atom that leads to a fixed neighbor, or null.
   */
  static MolBond findFixedBond(MoleculeGraph dest, int atomIndex) {
    MolBond fixedBond = null; 
    MolAtom atom = dest.getAtom(atomIndex);
    int i, n = atom.getBondCount();
    for (i=0; i<n; i++) {
      if (((MolAtom)atom.getLigand(i)).getZ() == 2.0) {
        fixedBond = atom.getBond(i);
        break;
      }
    }
    return fixedBond;
  }

  /**
   * Returns the indexes of the fixed atoms that have a movable neighbor.
   */
  static int[] findFreeAtoms(MoleculeGraph graph, int[][] neighborAtoms, double[][] angleMatrix) {
    int nodeCount = neighborAtoms.length;
    int[] tmp = new int[nodeCount-1];
    int highIndex = 0;
    for (int i=0; i<nodeCount; i++) {
      MolAtom atom = graph.getAtom(i);
      if (atom.getZ() == 2.0 && hasMovableNeighbor(atom)) {
        tmp[highIndex++] = i;
      }
    }
    int[] freeAtoms = new int[highIndex];
    System.arraycopy(tmp, 0, freeAtoms, 0, highIndex);
    return freeAtoms;
  }

  /**
   * Checks whether the atom has a neighbor that is not fixed.
   */
  static boolean hasMovableNeighbor(MolAtom atom) {
    int bondCount = atom.getBondCount();
    for (int i=0; i<bondCount; i++) {
      if (((MolAtom)atom.getLigand(i)).getZ() != 2.0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether all atoms are fixed.
   */
  static boolean allFixed(MolAtom[] atoms) {
    for (MolAtom atom : atoms) {
      if (atom.getZ() != 2.0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if at least one of the atom's z is fixed.
   * @param atoms The atoms to check.
   * @return If at least one of the element's z value is fixed.
   */
  static boolean anyFixed(MolAtom[] atoms) {
    for (MolAtom atom : atoms) {
      if (atom.getZ() == 2.0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts the fixed neighbors of the atom.
   */
  static int countFixedNeighbors(MolAtom dest) {
    MolAtom a;
    int score = 0;
    for (int i=0, n = dest.getBondCount(); i<n; i++) {
      a = (MolAtom) dest.getLigand(i);
      if (a.getZ() == 2.0) {
          score++;
      }
    }
    return score;
  }

  /**
   * Flags the fixed atoms in ctab and lets the helper place them.
   */
  static int solveFixedAtoms(MoleculeGraph query, PartialCleanHelper helper, int[] ctab) {
    int result = 1;
    int fixedAtomCount = 0;
    int atomCount = query.getAtomCount();

    for (int i = 0; i < atomCount; i++) {        
      double z = query.getAtom(i).getZ();
      if (z == 2) {
        ctab[i] |= 4;
        ++fixedAtomCount;
      }
    }
    if (fixedAtomCount < 2) {
      return 4;
    }
    int k = 0;
    int[] fixedAtomIndexes = new int[fixedAtomCount];
    for (int i = 0; i < atomCount; i++) {
      double z = query.getAtom(i).getZ();
      if (z == 2) {
        fixedAtomIndexes[k++] = i;
      }
    }
    if (helper.countFixedComponents(query, fixedAtomIndexes) > 1) {
      return result;
    }
    int freezeResult = helper.freezeFixedAtoms(query, query.getCtab(), fixedAtomIndexes);
    if (freezeResult == 1) {
      resetAtomZ(query);
    }
    return freezeResult;
  }

  /**
   * Looks for a single bond at one of the two atoms that can be marked with
   * stereo flags 24; returns false if none was found.
   */
  static boolean tryFlipBond(MoleculeGraph query, int atomId1, int atomId2, int[][] neighborAtoms) {
    MolAtom a1, a2;
    MolBond b, b1;
    a1 = query.getAtom(atomId1);
    a2 = query.getAtom(atomId2);
    if (hasProtectedBond(a1) || hasProtectedBond(a2)) {
      return true;
    } 
    int localParity, nc;
    b = null;
    if (neighborAtoms[atomId1].length == 2 && neighborAtoms[atomId2].length != 2) {
      for (int n=0, nn=neighborAtoms[atomId1].length;n<nn;n++) {
	b1 = a1.getBond(n);
	localParity = query.getLocalParity(neighborAtoms[atomId1][n]);
	if (((b1.getType()) == 1) && ((localParity == 0)||(localParity==0x30))) {
	  b = b1;
	  break;
	}
      }
    } else {
      if (neighborAtoms[atomId2].length == 2 && neighborAtoms[atomId1].length != 2) {
	for (int n=0, nn=neighborAtoms[atomId2].length; n<nn; n++) {
	  b1 = a2.getBond(n);
	  localParity = query.getLocalParity(neighborAtoms[atomId2][n]);
	  if (((b1.getType()) == 1) && (((localParity == 0))||(localParity==0x30))) {
	    b = b1;
	    break;
	  }
	}
      }
    }
    if (b != null) {
      b.setFlags(24, 24);
      if (b.getNode1() != a1 && b.getNode1() != a2) {
	b.swap();
      }
      return true;
    }
    for (int n=0, n1 = neighborAtoms[atomId1].length; n<n1; n++) {
      b1 = a1.getBond(n);
      if (b1.getType() != 1 || neighborAtoms[neighborAtoms[atomId1][n]].length != 1) {
	continue;
      }
      b = b1;
      break;
    }
    if (b != null) {
      b.setFlags(24, 24);
      if (b.getNode1() != a1) {
	b.swap();
      }
      return true;
    }
    nc = neighborAtoms[atomId2].length; 
    for (int n=0;n<nc;n++) {
      b1 = a2.getBond(n);
      if (b1.getType() != 1 || neighborAtoms[neighborAtoms[atomId2][n]].length != 1) {
	continue;
      }
      b = b1;
      break;
    }
    if (b != null) {
      b.setFlags(24, 24);
      if (b.getNode1() != a2) {
	b.swap();
      }
      return true;
    }
    for (int n=0, nn=neighborAtoms[atomId1].length; n<nn; n++) {
      b1 = a1.getBond(n);
      localParity = query.getLocalParity(neighborAtoms[atomId1][n]);
      if (((b1.getType())==1) && ((localParity==0)||(localParity==0x30))) {
	b=b1;
	break;
      }
    }
    if (b != null) {
      b.setFlags(24, 24);
      if (b.getNode1() != a1) {
	b.swap();
      }
      return true;
    }
    for (int n=0,nn=neighborAtoms[atomId2].length; n<nn; n++) {
        b1 = a2.getBond(n);
        localParity = query.getLocalParity(neighborAtoms[atomId2][n]);
        if (((b1.getType())==1)&&((localParity==0)||(localParity==0x30))) {
            b = b1;
            break;
        }
    }
    if (b != null) {
      b.setFlags(24, 24);
      if (b.getNode1() != a2) {
	b.swap();
      }
      return true;
    }
    return false;
  }

  /**
   * Fills the still empty angle entries between the neighbors from their
   * angles relative to a2.
   */
  static void propagateAngles(int a1, int a2, double[][] angleMatrix, int[] n, int[][] neighborAtoms) {
    double angle1, angle2;
    int freePosId = -1;
    int nn = n.length;
    int a2NeighborId, otherNeighborId;
    for (int i=0; i<nn; i++) {
      if (a2 == neighborAtoms[n[i]][a1]) {
        freePosId = n[i];
      }
    }
    for (int i=0; i<nn; i++) {
      if (n[i] != freePosId) {
        a2NeighborId = neighborAtoms[n[i]][a1];
        angle1 = angleMatrix[a2][a2NeighborId];
        for (int j=i+1;j<nn;j++) {
          if (n[j] != freePosId) {
            otherNeighborId = neighborAtoms[n[j]][a1];
            angle2 = angleMatrix[a2][otherNeighborId];
            if (angleMatrix[a2NeighborId][otherNeighborId] == 0) {
              double diff = angle2-angle1;
              angleMatrix[a2NeighborId][otherNeighborId] = -diff;
              angleMatrix[otherNeighborId][a2NeighborId] = diff;
            }
          }
        }
      }
    }
  }

  /**
   * Returns the fixed atom of n whose direction from atomId1 is second
   * closest to that of a2, or the closest one if there is no second.
   */
  static int findClosestFixedNeighbor(MoleculeGraph query, int atomId1, int a2, int[] n) {
      final double PI2 = Math.PI*2;
      final int nn = n.length;

      DPoint3 atom1Coords = query.getAtom(atomId1).getLocation();
      MolAtom atom2 = query.getAtom(a2);
      double d = atom1Coords.angle2D(atom2.getX(), atom2.getY());
      double distance = Math.PI*2;
      double v3 = Math.PI*2;
      int v4 = -1;
      int dd = -1;
      for (int i=0; i<nn ;i++) {
        MolAtom atom = query.getAtom(n[i]);
        if (atom.getZ() != 2 || n[i] == a2) {
          continue;
        } else {
          double d2 = atom1Coords.angle2D(atom.getX(), atom.getY());
          double diff = Math.abs(d2 - d);
          diff = (diff < PI2-diff) ? diff : PI2-diff;
          if (diff < distance) {
            v4 = dd;
            v3 = distance;
            distance = diff;
            dd = n[i];
          } else if (diff < v3) {
            v3 = diff;
            v4 = n[i];
          }
        }
      }
      return v4 == -1 ? dd : v4;
  }

  /**
   * Checks whether one of the atom's bonds has both stereo flags 24 set.
   */
  static boolean hasProtectedBond(MolAtom atom) {
    boolean result = false;
    for(int i = 0, n = atom.getBondCount(); i < n; i++){
      if ((atom.getBond(i).getFlags() & 0x18) == 24) {
        return true;
      }
    }
    return result;
  }

  /**
   * Returns the first property whose key contains "name" or "id", or the
   * SMILES of the molecule.
   */
  static String getMoleculeName(MoleculeGraph graph) {
      String propKey;
      Molecule molecule = (Molecule)graph;
      for (int i=0;i<molecule.getPropertyCount();i++) {
        propKey = molecule.getPropertyKey(i);
        if (propKey.indexOf("name") != -1) {
          return molecule.getProperty(propKey);
        } else if (propKey.indexOf("id") != -1) {
          return molecule.getProperty(propKey);
        }
      }
      new SmilesExport();
      return molecule.toFormat("smiles:S");
  }

  /**
   * Finds the position in fragmentAtoms of a placed atom flagged with n.
   */
  static int findAtomIndexInVector(int[] a1, int n, Vector fragmentAtoms, MoleculeGraph query) {
      int cnt1 = a1.length;
      for (int i1=0; i1<cnt1; i1++) {
          int i2 = a1[i1];
          if (((i2&ATOM_FLAG_MASK)==n) && ((i2&ATOM_FLAG_PLACED) != 0)) {
              int cnt2 = fragmentAtoms.size();
              for (int i3=0; i3<cnt2; i3++) {
                  int a3 = query.indexOf((MolAtom)fragmentAtoms.elementAt(i3));
                  if (a3 == i1) {
                      return i3;
                  }
              }
          }
      }
      return -1;
  }

  /**
   * Sets z=1.0 on the atoms flagged with n.
   */
  static void markAtoms(MoleculeGraph query, int n, int a1[]) {
    MolAtom atom1;
    for (int i=0, np=query.getAtomCount(); i<np; i++) {
      atom1 = query.getAtom(i);
      if ((a1[i]&ATOM_FLAG_MASK) == n) {
        atom1.setZ(1.0);
      }
    }
  }

  /**
   * Checks whether some ring consists of fixed atoms only.
   */
  static boolean allRingsFixed(MolAtom[][] ringAtoms) {
    for (MolAtom[] ring : ringAtoms) {
      boolean currentAtomFixed = false;
      for (MolAtom ringAtom : ring) {
          if (ringAtom.getZ() != 2.0) { 
            currentAtomFixed = true;
            break;
          }
      }
      if (!currentAtomFixed) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the angle at each ring atom between its ring neighbors.
   */
  static void fillAngleMatrix(MolAtom[] ag, double[][] angleMatrix, MoleculeGraph query, int[][] ctab) {
    double angle;
    int n = ag.length;
    int nn1, nn2;
    for (int i=0; i<n; i++) {
        DPoint3 l1 = ag[i].getLocation();
        MolAtom atom1 = ag[(i-1+n)%n];
        MolAtom atom2 = ag[(i+1)%n];
        nn1 = query.indexOf(atom1);
        nn2 = query.indexOf(atom2);
        int a3 = query.indexOf(ag[i]);
        angle = l1.angle2D(atom1.getX(), atom1.getY());
        angle -= l1.angle2D(atom2.getX(), atom2.getY());
        if (angle < -Math.PI) {
          angle += Math.PI*2;
        } else if (angle > Math.PI) {
          angle -= Math.PI*2;
        }
        int i2 = ctab[nn1][a3];
        int i3 = ctab[a3][nn2];
        angleMatrix[i2][i3] = -angle;
        angleMatrix[i3][i2] = angle;
    }
  }

  /**
   * Returns the negated angle at the first ring atom that is fixed together
   * with both ring neighbors, or 0.0.
   */
  static double computeRingAngle(MolAtom[] a1, MoleculeGraph query, int[][] ctab) {
      double angle;
      int n = a1.length;
      for (int i=0; i<n; i++) {
          int n1, n2;
          MolAtom atom = a1[i];
          MolAtom atom1 = a1[(i-1+n)%n];
          MolAtom atom2 = a1[(i+1)%n];

          if (atom.getZ() != 2 || atom1.getZ() != 2 ||
              atom2.getZ() != 2) {
              continue;
          }
          DPoint3 l = atom.getLocation();
          n1 = query.indexOf(atom1);
          n2 = query.indexOf(atom2);
          int a3 = query.indexOf(atom);
          angle = l.angle2D(atom1.getX(), atom1.getY());
          angle -= l.angle2D(atom2.getX(), atom2.getY());
          if (angle < -Math.PI) {
              angle += 2*Math.PI;
          } else if (angle > Math.PI) {
              angle -= 2*Math.PI;
          }
          int i2 = ctab[n1][a3];
          int i3 = ctab[a3][n2];
          return -angle;
      }
      return 0.0;
  }

  /**
   * Sorts the scores in descending order, moving the elements of both
   * vectors along.
   */
  static void sortByIndex(int[] scores, Vector molecules, Vector scoredOutput) {
      final int n = scores.length;
      for (int i=1; i<n; i++) {
          int s1 = scores[i];
          Object o = molecules.elementAt(i);
          Object o1 = scoredOutput.elementAt(i);
          int j;
          for (j=i-1; j>=0 && scores[j]<s1; j--) {
              scores[j+1] = scores[j];
              molecules.setElementAt(molecules.elementAt(j), j+1);
              scoredOutput.setElementAt(scoredOutput.elementAt(j), j+1);
          }
          scores[j+1] = s1;
          molecules.setElementAt(o,j+1);
          scoredOutput.setElementAt(o1, j+1);
      }
  }

  /**
   * Sums the bond counts above two of the atoms.
   */
  static int sumBondExcess(MolAtom[] a) {
    int score = 0;
    for(int j=a.length-1; j >= 0; j--) {
      score += a[j].getBondCount() - 2;
    }
    return score;
  }

  /**
   * Checks that the graph has at least two dimensions, no NaN coordinates
   * and no atom lying on the first one.
   */
  static boolean hasValidCoordinates(MoleculeGraph graph) {
      if (graph.getDim() < 2) {
        return false;
      } else {
        double x = 0, y = 0, z = 0;
        for (int i=0,p=graph.getNodeCount();i<p;i++) {
          MolAtom atom = graph.getAtom(i);
          double ax = atom.getX();
          double ay = atom.getY();
          double az = atom.getZ();
          if (Double.isNaN(ax) || Double.isNaN(ay) || Double.isNaN(az)) {
              return false;
          } else if (i == 0) {
              x = ax;
              y = ay;
              z = az;
          } else if (ax == x && ay == y && az == z) {
              return false;
          }
        }
        return true;
      }
  }

  /**
   * Checks whether the atom stands for a contracted S-group.
   */
  static boolean isContractedSgroupAtom(MolAtom atom) {
      if (atom instanceof SgroupAtom) {
          SgroupAtom sa = (SgroupAtom)atom;
          if (sa.getSgroup().isContracted()) {
              return true;
          }
      }
      return false;
  }

  /**
   * Returns the index of the first fixed atom, or -1.
   */
  static int findFirstFixedAtom(MoleculeGraph dest) {
    int i, n = dest.getAtomCount();
    for (i=0; i<n; i++) {
      if (dest.getAtom(i).getZ() == 2) return i;
    }
    return -1;
  } 

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
