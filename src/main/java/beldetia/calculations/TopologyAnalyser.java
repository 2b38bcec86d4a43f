package beldetia.calculations;

import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

/**
 * Computes topological properties of a molecule graph: atom, bond and ring
 * counts, aromaticity, rotatable bonds, stereo centers and distance based
 * indices. Intermediate results are cached as bit flags per atom and bond.
 */

public class TopologyAnalyser {
    
    /**
     * The plugin class is loaded at most once and kept in pluginClass, both here and in
     * checkLicense, so the class initialiser and later checks use the same Class object.
     */
    private static LicenseManager licenseManager = LicenseManager.getInstance();
    private static int licenseCheckId =
        licenseManager.registerCounter((TopologyAnalyser.pluginClass != null)
            ? TopologyAnalyser.pluginClass
            : (pluginClass =
                       loadClass("beldetia.marvin.calculations.TopologyAnalyserPlugin")),
            "e4TR105y", 1);

    /**
     * The low three bits of bondFlags hold the bond order (0 to 7, with 4 used for aromatic). In
     * flags, these same three bits only mean that bond orders have been assigned. Every other
     * constant is a separate power of two, so the bits can be ORed together in flags, atomFlags
     * and bondFlags without colliding.
     */
    private static final int BOND_TYPE_MASK = 7;
    /**
     * A bit has the same meaning in all three arrays. In flags it means "computed and cached"; in
     * atomFlags or bondFlags it marks that atom or bond.
     */
    private static final int RING_BIT = 16;
    private static final int AROMATIC_BIT = 32;
    private static final int AROMATIC_RINGS_BIT = 64;
    private static final int ALIPHATIC_RINGS_BIT = 128;
    private static final int HYDROGEN_BIT = 256;
    private static final int ROTATABLE_BIT = 512;
    private static final int TERMINAL_BIT = 1024;
    private static final int CONJUGATED_N_BIT = 2048;
    private static final int BRIDGE_BIT = 4096;
    private static final int SSSR_FUSED_BIT = 8192;
    private static final int ALIPHATIC_FUSED_BIT = 16384;
    private static final int AROMATIC_FUSED_BIT = 32768;
    private static final int GRINV_BIT = 65536;
    private static final int STEREO_BIT = 131072;
    private static final int CTAB_BIT = 262144;
    private static final int BTAB_BIT = 524288;

    private static final int NO_BOND_ORDER       = 0;
    private static final int SINGLE_BOND_ORDER   = 1;
    private static final int DOUBLE_BOND_ORDER   = 2;


    /**
     * All cached results below belong to this graph and are only valid until the next initGraph
     * call.
     */
    private MoleculeGraph graph;
    /**
     * A value of 1 selects the other ring query in perceiveAromaticity; any other value aromatizes
     * first.
     */
    private int aromaticityMode;
    private int flags;
    private int[] bondFlags;
    private int[] atomFlags;
    private int[][] bondTable;
    private int[][] connectionTable;
    /**
     * A null value means distances have not been computed yet; initGraph resets it to null.
     */
    private int[][] distanceMatrix;
    private int[][] aromaticRings;
    private int[][] aromaticRingSets;
    private int[][] aliphaticRings;
    private int[][] sssrRings;
    private int[] aliphaticFusedRingIndices;
    private int[] aromaticFusedRingIndices;
    private int[] sssrFusedRingIndices;
    private int[][] fusedRingMatrix;
    private int hydrogenCount;
    private int[] atomInvariants;
    private CallbackIface unusedCallback = null;
    private CallbackIface sssrModule = null;
    private CallbackIface aromaticityModule = null;
    /**
     * Only meaningful once computeDistances has run. Every method that reads it first makes sure
     * the distance matrix exists.
     */
    private boolean connected = false;

    /**
     * @return molecule graph
     */
    public MoleculeGraph getGraph() {
        return graph;
    }

    /**
     * 
     * Sets the current molecule graph. Creates empty slots for caching atom,
     * bond, and molecule-level properties.
     *  
     * @param graph molecule graph in MoleculeGraph format
     * @see #getGraph()
     */
    public void setGraph(MoleculeGraph graph) {
        initGraph(graph, 0);
    }

    /**
     * Clears every cached bit and resizes the per-atom and per-bond arrays. This must run before
     * any query, and again after the graph changes. The loaded callback modules are kept and
     * reused for the new graph.
     */
    public void initGraph(MoleculeGraph graph, int aromaticityMode) {
        this.graph = graph;
        flags = 0;
        this.atomFlags = new int[graph.getAtomCount()];
        this.bondFlags = new int[graph.getBondCount()];
        // The bond table is taken here without setting BTAB_BIT, so the first getBondTable call
        // fetches it again.
        this.bondTable = graph.getBtab();
        this.distanceMatrix = null;
        this.aromaticityMode = aromaticityMode;
    }

    /**
     * 
     * Return the number of atoms of the molecule which are not part of any
     * aromatic ring.
     * 
     * @return the number of non-aromatic atoms.
     * @see #getAromaticAtomCount
     */
    public int getAliphaticAtomCount() {
        if ((flags & HYDROGEN_BIT) == 0) {
            countHydrogens();
        }
        // Hydrogens are subtracted separately, so this count only holds if no hydrogen is flagged
        // aromatic.
        return atomFlags.length - hydrogenCount - getAromaticAtomCount();
    }

    /**
     * 
     *  Return the number of bonds between aliphatic atoms.
     *  
     * @return the number of bonds between aliphatic atoms.
     * @see #getAromaticBondCount
     */
    public int getAliphaticBondCount() {
        if ((flags & HYDROGEN_BIT) == 0) {
            countHydrogens();
        }
        // Each hydrogen is taken to own exactly one bond, so hydrogenCount is subtracted from the
        // bond count as well.
        return bondFlags.length - hydrogenCount - getAromaticBondCount();
    }

    /**
     * 
     * Returns the number of aliphatic rings in the molecule.
     *  
     * @return the number of aliphatic rings 
     * 
     */
    public int getAliphaticRingCount() {
        if ((flags & ALIPHATIC_RINGS_BIT) == 0) {
            computeAliphaticRings();
        }
        // When the molecule has no aromatic rings, this is the SSSR array itself, not a filtered
        // copy.
        return aliphaticRings.length;
    }

    /**
     * 
     * Returns the number of aromatic atoms in the molecule.
     * 
     * @return the number of aromatic atoms
     * @see #getAliphaticAtomCount
     */
    public int getAromaticAtomCount() {
        int atom;
        int count;

        if ((flags & AROMATIC_BIT) == 0) {
            perceiveAromaticity();
        }
        count = 0;
        for (atom = 0; atom < atomFlags.length; atom++) {
            // A ring atom can appear in several aromatic rings. The OR in perceiveAromaticity
            // makes sure it is still counted once here.
            if ((atomFlags[atom] & AROMATIC_BIT) == AROMATIC_BIT) {
                count++;
            }
        }

        return count;
    }

    /**
     * 
     * Returns the number of bonds between aromatic atoms.
     * 
     * @return the number of aromatic bonds
     * @see #getAliphaticBondCount
     */
    public int getAromaticBondCount() {
        int bond;
        int count;

        if ((flags & AROMATIC_BIT) == 0) {
            perceiveAromaticity();
        }
        count = 0;
        for (bond = 0; bond < bondFlags.length; bond++) {
            if ((bondFlags[bond] & AROMATIC_BIT) == AROMATIC_BIT) {
                count++;
            }
        }

        return count;
    }

    /**
     * 
     * Returns the number of aromatic ring systems
     * 
     * @return the number of aromatic ring systems
     */
    public int getAromaticRingSetCount() {
        if ((flags & AROMATIC_RINGS_BIT) == 0) {
            computeAromaticRingSets();
        }
        return aromaticRingSets.length;
    }

    /**
     * Returns the number of stereo-center atoms.
     *
     * @return the number of stereo-center atoms.
     */
    public int getStereoCenterCount() {
        int atom;
        int count;

        if ((flags & STEREO_BIT) == 0) {
            // Bits are only ever ORed in, so running this loop again does not inflate the count.
            for (atom = 0; atom < atomFlags.length; atom++) {
                if (isStereoCenter(atom))
                    atomFlags[atom] |= STEREO_BIT;
            }
        }
        count = 0;
        for (atom = 0; atom < atomFlags.length; atom++) {
            if ((atomFlags[atom] & STEREO_BIT) == STEREO_BIT) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the number of atoms in the molecule.
     * <p>
     * Includes hydrogen atoms.
     * 
     * @return the total number of atoms in the molecule, hydrogens included
     */
    public int getTotalAtomCount() {
        // Explicit atoms, hydrogens included, plus implicit hydrogens. For example, CH4 with no
        // explicit H gives 1 + 4 = 5.
        return atomFlags.length + graph.getImplicitHcount();
    }

    /**
     * Returns and saves the connection table of the current molecule.
     *
     * @return the connection table matrix.
     */
    private int[][] getConnectionTable() {
        // The table is fetched once per graph. CTAB_BIT is cleared by initGraph, which forces a
        // new fetch.
        if ((flags & CTAB_BIT) == 0) {
            connectionTable = graph.getCtab();
            flags |= CTAB_BIT;
        }

        return connectionTable;
    }


    /**
     * Returns the Balaban index.
     *
     * @return the value of the Balaban index or
     * <code>java.lang.Double.POSITIVE_INFINITY</code> if the molecule is not
     * connected.
     */
    public double getBalabanIndex() {
        int i;
        int j;
        double sum;

        // The index is 0 when there are no bonded pairs, and infinity when the graph has more than
        // one component.
        if (distanceMatrix == null) {
            computeDistances();
        }
        if (!connected) {
            return java.lang.Double.POSITIVE_INFINITY;
        }
        sum = 0;
        for (i = 0; i < distanceMatrix.length; i++) {
            for (j = i + 1; j < distanceMatrix[i].length; j++) {
                // Distance 1 means the two atoms are bonded, so the sum runs over bonds and each
                // bond is counted once because j > i.
                if (distanceMatrix[i][j] == 1) {
                    sum += Math.pow(getDistanceSum(i) * getDistanceSum(j), -0.5);
                }
            }
        }

        return (double) (bondFlags.length - hydrogenCount) /
                (getCyclomaticNumber() + 1) * sum;
    }

    /**
     * Returns the number of bonds in the molecule, including bonds to
     * implicit hydrogens.
     *
     * @return the number of bonds in the molecule
     */
    public int getTotalBondCount() {
        // Each implicit hydrogen adds exactly one bond. For example, ethane drawn as C-C with six
        // implicit H gives 1 + 6 = 7.
        return bondFlags.length + graph.getImplicitHcount();
    }

    int[][] getBondTable() {
        if ((flags & BTAB_BIT) == 0) {
            bondTable = graph.getBtab();
            flags |= BTAB_BIT;
        }

        return bondTable;

    }

    /**
     * Returns the bond order of the specified bond: the bond type for
     * non-aromatic bonds and 4 for aromatic bonds.
     *
     * @param bond the bond to be checked
     * @return the order of the bond
     */
    public int getBondOrder(int bond) {
        // The three low bits of flags act as the "orders assigned" marker, because
        // assignBondOrders sets all of them.
        if ((flags & BOND_TYPE_MASK) == 0) {
            assignBondOrders();
        }

        // Returns 4 for aromatic bonds, and the graph's bond type masked to 0..7 otherwise.
        return (bondFlags[bond] & BOND_TYPE_MASK);
    }

    /**
     * Returns the number of carbocyclic rings in the current molecule.
     *
     * @return the number of carbocyclic rings
     */
    public int getCarbocyclicRingCount() {
        // A ring counts as heterocyclic if any atom is not carbon, so this result counts rings
        // made only of carbon atoms.
        return getSssrRingCount() - getHeteroRingCount();
    }

    /**
     * Returns the number of carbocyclic aromatic ring systems in the current
     * molecule.
     *
     * @return the number of carbocyclic aromatic ring systems
     */
    public int getCarbocyclicAromaticRingCount() {
        // Uses the filtered aromatic ring list, not the SSSR, so both terms count the same set of
        // rings.
        return getAromaticRingSetCount() - getHeteroAromaticRingCount();
    }

    /**
     * Returns the number of atoms which are not part of any ring.
     *
     * @return the number of atoms not part of any ring
     */
    public int getAcyclicAtomCount() {
        if ((flags & HYDROGEN_BIT) == 0) {
            countHydrogens();
        }
        // Hydrogens are never ring members, so removing them leaves only heavy atoms that are not
        // in a ring.
        return atomFlags.length - hydrogenCount - getRingAtomCount();
    }

    /**
     * Returns the number of bonds not part of any ring.
     *
     * @return the number of bonds not part of any ring
     */
    public int getAcyclicBondCount() {
        if ((flags & HYDROGEN_BIT) == 0) {
            countHydrogens();
        }
        return bondFlags.length - hydrogenCount - getRingBondCount();
    }

    /**
     * Returns the cyclomatic number: the number of bonds minus the number of
     * atoms plus one.
     *
     * @return the cyclomatic number of the current molecule
     */
    public int getCyclomaticNumber() {
        // This equals the ring count only for a single connected component, because each extra
        // component lowers the value by one. For example, benzene has 6 bonds and 6 atoms, giving
        // 1; naphthalene has 11 bonds and 10 atoms, giving 2.
        return bondFlags.length - atomFlags.length + 1;
    }

    /**
     * Returns the number of atoms which distance from the specified atom is
     * identical to the specified value.
     *
     * @param atom the atom ndx
     * @param distance the distance value
     * @return the number of atoms which distance from the specified atom is
     *         identical to the specified value
     */
    public int getDistanceCount(int atom, int distance) {
        int i;
        int count;

        if (distanceMatrix == null) {
            computeDistances();
        }

        count = 0;
        for (i = 0; i < distanceMatrix.length; i++) {
            // Pass 0 to count the atom itself plus all hydrogens, because hydrogen rows are
            // zeroed. Pass Integer.MAX_VALUE to count unreachable atoms.
            if (distanceMatrix[atom][i] == distance) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the distance sum of the specified atom.
     *
     * @param atom the index of the specified atom
     * @return the distance sum of the specified atom or a very high value (<code>
     *         Integer.MAX_VALUE</code>) if the molecule is not connected.
     */
    public int getDistanceSum(int atom) {
        int i;
        int sum;

        if (distanceMatrix == null) {
            computeDistances();
        }
        if (!connected) {
            // Returned for every atom, even one inside a connected fragment, as soon as the whole
            // graph is not connected.
            return Integer.MAX_VALUE;
        }

        sum = 0;
        for (i = 0; i < distanceMatrix.length; i++) {
            // Hydrogen entries are 0, so only heavy atoms add to the sum. The connected check
            // above keeps Integer.MAX_VALUE out of it.
            sum += distanceMatrix[atom][i];
        }

        return sum;
    }

    /**
     * Computes pairwise topological distances between atom of the current
     * molecule.
     */
    private void computeDistances() {
        // Every public method that depends on distances reaches this check through this method.
        checkLicense();

        if ((flags & HYDROGEN_BIT) == 0) {
            countHydrogens();
        }

        // The bond table is square and indexed by atom, so nV is the atom count.
        int nV = bondTable.length;

        // Distances and predecessors
        distanceMatrix = new int[nV][nV];
        // A predecessor matrix for path reconstruction. It is only written here.
        int[][] P = new int[nV][nV];

        // Initializes all distances to +infinity, no predecessors
        for (int i = 0; i < nV; i++) {
            // The diagonal is left at Java's default of 0, which is the distance of an atom to
            // itself.
            for (int j = i + 1; j < nV; j++) {
                if (bondTable[i][j] != -1) {
                // connected
                    distanceMatrix[i][j] = 1;
                    distanceMatrix[j][i] = 1;
                    P[i][j] = i;
                    P[j][i] = j;
                  } else {
                // not connected
                    distanceMatrix[i][j] = nV; // instead of + infinity
                    // nV works as infinity because no shortest path can be longer than nV - 1.
                    // Adding two of them gives 2 * nV, which is far from int overflow, unlike
                    // adding two Integer.MAX_VALUE.
                    distanceMatrix[j][i] = nV; // instead of + infinity
                    P[i][j] = -1;
                    P[j][i] = -1;
                }
            }
        }

        // Floyd-Warshall algorithm
        for (int k = 0; k < nV; k++) {
            // k has to stay the outermost loop. Paths through intermediates 0..k are only final
            // after iteration k, so swapping the loops gives distances that are too long.
            for (int j = 0; j < nV; j++) {
                for (int i = 0; i < nV; i++) {
                    int dist = distanceMatrix[i][k] + distanceMatrix[k][j];
                    if (dist < distanceMatrix[i][j]) {
                        // A shorter path to reach j through k has been found from i
                        distanceMatrix[i][j] = dist;
                        P[i][j] = P[k][j];
                    }
                }
            }
        }

        // Clean matrix
        connected = true;
        // Cleanup runs after Floyd-Warshall, so hydrogens still connect heavy atoms during path
        // finding. They only disappear from the results afterwards.
        for (int i = 0; i < nV; i++) {
            // Distances from H = 0
            if ((atomFlags[i] & HYDROGEN_BIT) == HYDROGEN_BIT) {
                // Zeroing the whole row and column removes hydrogens from every sum, count and
                // eccentricity that is built on this matrix.
                for (int j = 0; j < nV; j++) {
                    distanceMatrix[i][j] = 0;
                    distanceMatrix[j][i] = 0;
                }
            }
            for (int j = i + 1; j < nV; j++) {
                // Distances between different parts of the molecule
                if (distanceMatrix[i][j] == nV) {
                    // no path between atoms
                    connected = false;
                    distanceMatrix[i][j] = Integer.MAX_VALUE;
                    distanceMatrix[j][i] = Integer.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Returns the eccentricity (maximum topological distance) of the specified
     * atom.
     *
     * @param atom the index of the atom for which eccentricity shall be
     *        calculated
     * @return the eccentricity (maximum topological distance) of the specified
     *         atom or a very high value (<code>Integer.MAX_VALUE</code>) if the molecule
     *         is not connected.
     */
    public int getEccentricity(int atom) {
        int max;

        if (distanceMatrix == null) {
            computeDistances();
        }
        if (!connected) {
            return Integer.MAX_VALUE;
        }
        // Hydrogen entries are 0, so they never raise the maximum. An atom that is itself a
        // hydrogen gets 0.
        max = 0;
        for (int i = 0; i < distanceMatrix.length; i++) {
            if (distanceMatrix[atom][i] > max) {
                max = distanceMatrix[atom][i];
            }
        }

        return max;
    }

    /**
     * Separates the aliphatic rings from the aromatic once.
     */
    private void computeAliphaticRings() {
        boolean[] aliph;
        int count;
        int pos;

        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        if ((flags & AROMATIC_RINGS_BIT) == 0) {
            perceiveAromaticity();
        }
        // A ring is aliphatic if at least one of its atoms is not aromatic. Rings made entirely of
        // aromatic atoms are dropped.
        if (aromaticRings.length != 0) {
            count = 0;
            aliph = new boolean[sssrRings.length];
            for (int ring = 0; ring < sssrRings.length; ring++) {
                for (int ii = 0; ii < sssrRings[ring].length; ii++) {
                    if ((atomFlags[sssrRings[ring][ii]] & AROMATIC_BIT) == 0) {
                        aliph[ring] = true;
                        count++;
                        break;
                    }
                }
            }
            aliphaticRings = new int[count][];
            pos = 0;
            for (int i = 0; i < aliph.length; i++) {
                if (aliph[i]) {
                    aliphaticRings[pos] = sssrRings[i];
                    pos++;
                }
            }
        } else {
            // The array is shared, not copied, so changing one changes the other.
            aliphaticRings = sssrRings;
        }
        flags |= ALIPHATIC_RINGS_BIT;
    }

    private void perceiveAromaticity() {
        int ring;
        int atom;

        // The module is loaded once per analyser and reused for every graph.
        if (aromaticityModule == null)
            aromaticityModule = (CallbackIface) MarvinModule.load("Aromata", null);

        aromaticityModule.callback("setMol", graph);
        // The ring query depends on the mode. Only the non-1 branch aromatizes the molecule before
        // asking for rings.
        if (aromaticityMode == 1) {
            aromaticRings =
                    (int[][]) aromaticityModule.callback("getDaylightAromRings",
                            null);
        } else {
            aromaticityModule.callback("aromatize", new Integer(18));
            aromaticRings =
                    (int[][]) aromaticityModule.callback("getAromRings", null);
        }
        if (aromaticRings.length > 0) {
            for (ring = 0; ring < aromaticRings.length; ring++) {
                // The ring atoms are in cyclic order. The closing bond between the first and last
                // atom is flagged here, and the loop flags every bond between consecutive atoms.
                // If a pair is not bonded, the bond table holds -1 and the array access fails.
                atomFlags[aromaticRings[ring][0]] |= AROMATIC_BIT;
                bondFlags[bondTable[aromaticRings[ring][0]][aromaticRings[ring][aromaticRings[ring].length -
                              1]]] |= AROMATIC_BIT;
                for (atom = 1; atom < aromaticRings[ring].length; atom++) {
                    atomFlags[aromaticRings[ring][atom]] |= AROMATIC_BIT;
                    bondFlags[bondTable[aromaticRings[ring][atom]][aromaticRings[ring][atom -
                                  1]]] |= AROMATIC_BIT;
                }
            }
        }
        flags |= AROMATIC_BIT;
    }

    private void computeAromaticRingSets() {
        int count;
        boolean[] aromatic;
        int[] marker;
        int pos;

        if ((flags & AROMATIC_BIT) == 0) {
            perceiveAromaticity();
        }

        // With no aromatic rings, both fields refer to the same empty array.
        if (aromaticRings.length == 0) {
            aromaticRingSets = aromaticRings;
        }
        if (aromaticRings.length > 0) {
            for (int ring = 0; ring < aromaticRings.length; ring++) {
                // The same bits are set again. Because the update is an OR, this has no effect
                // when perceiveAromaticity has already run.
                atomFlags[aromaticRings[ring][0]] |= AROMATIC_BIT;
                bondFlags[bondTable[aromaticRings[ring][0]][aromaticRings[ring][aromaticRings[ring].length -
                              1]]] |= AROMATIC_BIT;
                for (int atom = 1; atom < aromaticRings[ring].length; atom++) {
                    atomFlags[aromaticRings[ring][atom]] |= AROMATIC_BIT;
                    bondFlags[bondTable[aromaticRings[ring][atom]][aromaticRings[ring][atom -
                                  1]]] |= AROMATIC_BIT;
                }
            }
            count = 0;
            aromatic = new boolean[aromaticRings.length];
            // A ring is kept unless every one of its atoms also appears in a strictly smaller
            // aromatic ring. For example, if the ring list held naphthalene's two 6-rings and its
            // 10-atom perimeter, only the two 6-rings would remain. Rings of equal size never
            // eliminate each other.
            for (int r1 = 0; r1 < aromaticRings.length; r1++) {
            // per ring
                marker = new int[aromaticRings[r1].length];
                for (int r2 = 0; r2 < aromaticRings.length; r2++) {
                // vs per ring
                    if (aromaticRings[r1].length > aromaticRings[r2].length) {
                        for (int a1 = 0; a1 < aromaticRings[r1].length; a1++) {
                            for (int a2 = 0; a2 < aromaticRings[r2].length;
                                               a2++) {
                                if (aromaticRings[r1][a1] ==
                                        aromaticRings[r2][a2]) {
                                    marker[a1] = -1;
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < marker.length; i++) {
                    if (marker[i] != -1) {
                        aromatic[r1] = true;
                        count++;
                        break;
                    }
                }
            }
            aromaticRingSets = new int[count][];
            pos = 0;
            for (int i = 0; i < aromatic.length; i++) {
                if (aromatic[i]) {
                    aromaticRingSets[pos] = aromaticRings[i];
                    pos++;
                }
            }
        }
        flags |= AROMATIC_RINGS_BIT;
    }

    /**
     * Marks N-C=X and N-S=X patterns, where X is N, O or S, so that the single N-C or N-S bond is
     * not counted as rotatable. Aromatic bonds have order 4, so they never match single or double
     * here.
     */
    private void markHeteroConjugation() {
        int a1;
        int a2;
        int a3;

        if ((flags & BOND_TYPE_MASK) == 0) {
            assignBondOrders();
        }
        if ((flags & HYDROGEN_BIT) == 0) {
            countHydrogens();
        }

        for (a1 = 0; a1 < atomFlags.length; a1++) {
            if (graph.getAtom(a1).getAtno() == 7) {
            // check nitrogens
                for (a2 = 0; a2 < bondTable[a1].length; a2++) {
                    // A value of -1 in the bond table means the two atoms are not bonded.
                    if (bondTable[a1][a2] > -1 &&
                            (bondFlags[bondTable[a1][a2]] &
                             BOND_TYPE_MASK) == SINGLE_BOND_ORDER &&
                            (graph.getAtom(a2).getAtno() == 6 ||
                            graph.getAtom(a2).getAtno() == 16)) {
                    // check for single bond + carbons or sulphur
                        for (a3 = 0; a3 < bondTable[a2].length; a3++) {
                            if (bondTable[a2][a3] > -1 &&
                                    (bondFlags[bondTable[a2][a3]] &
                                     BOND_TYPE_MASK) ==
                                    DOUBLE_BOND_ORDER &&
                                    (graph.getAtom(a3).getAtno() == 7 ||
                                    graph.getAtom(a3).getAtno() == 8 ||
                                    graph.getAtom(a3).getAtno() == 16)) {
                            // is a double bond to nitrogen, oxygen or sulphur
                                atomFlags[a1] |= CONJUGATED_N_BIT;
                                atomFlags[a2] |= CONJUGATED_N_BIT;
                                atomFlags[a3] |= CONJUGATED_N_BIT;
                                bondFlags[bondTable[a1][a2]] |= CONJUGATED_N_BIT;
                                bondFlags[bondTable[a2][a3]] |= CONJUGATED_N_BIT;
                            }
                        }
                    }
                }
            }
        }

        flags |= CONJUGATED_N_BIT;
    }

    private void assignBondOrders() {
        if ((flags & AROMATIC_BIT) == 0) {
            perceiveAromaticity();
        }

        for (int bond = 0; bond < bondFlags.length; bond++) {
            if ((bondFlags[bond] & AROMATIC_BIT) == AROMATIC_BIT) {
                // aromatic bond order
                bondFlags[bond] |= 4;
            } else {
                // Only the low three bits of the bond type are kept, so no other flag bit can be
                // set by accident.
                bondFlags[bond] |= BOND_TYPE_MASK & graph.getBond(bond).getType();
            }
        }
        // All three low bits are set as the "computed" marker. A bond order of 0 in bondFlags
        // therefore cannot be confused with "not assigned".
        flags |= BOND_TYPE_MASK;
    }

    /**
     * Returns the indices of rings that share at least two atoms with some other ring in the same
     * list. For naphthalene's two 6-rings, which share 2 atoms, it returns {0, 1}. Each call
     * replaces fusedRingMatrix.
     */
    private int[] findFusedRingIndices(int[][] rings) {
        int count;
        int pos;
        int[] cand;

        fusedRingMatrix = new int[rings.length][rings.length];
        for (int r1 = 0; r1 < rings.length; r1++) {
            for (int a1 = 0; a1 < rings[r1].length; a1++) {
                for (int r2 = r1 + 1; r2 < rings.length; r2++) {
                    for (int a2 = 0; a2 < rings[r2].length; a2++) {
                        if (rings[r1][a1] == rings[r2][a2]) {
                            // The shared-atom count is capped at 2, so the test below can use == 2
                            // while still catching rings that share more than two atoms.
                            if (fusedRingMatrix[r1][r2] != 2) {
                                fusedRingMatrix[r1][r2]++;
                                fusedRingMatrix[r2][r1]++;
                            }
                        }
                    }
                }
            }
        }

        count = 0;
        for (int i = 0; i < fusedRingMatrix.length; i++) {
            for (int j = 0; j < fusedRingMatrix[i].length; j++) {
                // The break makes sure each ring index is listed once, however many rings it is
                // fused with.
                if (fusedRingMatrix[i][j] == 2) {
                    count++;
                    break;
                }
            }
        }

        pos = 0;
        cand = new int[count];
        // This loop repeats the counting pass exactly, so pos ends up equal to count and cand is
        // filled completely.
        for (int i = 0; i < fusedRingMatrix.length; i++) {
            for (int j = 0; j < fusedRingMatrix[i].length; j++) {
                if (fusedRingMatrix[i][j] == 2) {
                    cand[pos] = i;
                    pos++;
                    break;
                }
            }
        }
        return cand;
    }

    private void computeAliphaticFusedRings() {
        if ((flags & ALIPHATIC_RINGS_BIT) == 0) {
            computeAliphaticRings();
        }
        aliphaticFusedRingIndices = findFusedRingIndices(aliphaticRings);
        flags |= ALIPHATIC_FUSED_BIT;
    }

    private void computeAromaticFusedRings() {
        if ((flags & AROMATIC_RINGS_BIT) == 0) {
            computeAromaticRingSets();
        }
        aromaticFusedRingIndices = findFusedRingIndices(aromaticRingSets);
        flags |= AROMATIC_FUSED_BIT;
    }

    private void computeSssrFusedRings() {
        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        sssrFusedRingIndices = findFusedRingIndices(sssrRings);
        flags |= SSSR_FUSED_BIT;
    }

    private void countHydrogens() {
        hydrogenCount = 0;
        for (int atom = 0; atom < atomFlags.length; atom++) {
            // Hydrogens are recognised by atomic number 1, whatever their isotope.
            if (graph.getAtom(atom).getAtno() == 1) {
                hydrogenCount++;
                atomFlags[atom] |= HYDROGEN_BIT;
                for (int bond = 0; bond < bondTable.length; bond++) {
                    // Only the first bond of each hydrogen is flagged. This relies on hydrogens
                    // having a single bond.
                    if (bondTable[atom][bond] != -1) {
                        bondFlags[bondTable[atom][bond]] |= HYDROGEN_BIT;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Looks at single bonds between two aromatic atoms, which therefore lie outside any aromatic
     * ring. It counts neighbours of either end that have at least one other bond to a
     * non-hydrogen. More than two such hits flags both atoms and the bond, which keeps the bond
     * out of the rotatable set.
     */
    private void markBridgeAtoms() {
        int a1;
        int a2;
        int a3;
        int bo1;
        int bo2;

        if ((flags & BOND_TYPE_MASK) == 0) {
            assignBondOrders();
        }
        if ((flags & HYDROGEN_BIT) == 0) {
            countHydrogens();
        }

        for (a1 = 0; a1 < bondTable.length; a1++) {
        // for all atoms of the molecule
            for (a2 = a1 + 1; a2 < bondTable[a1].length; a2++) {
            // for all atoms connected
                int connections;
                if (bondTable[a1][a2] != -1 &&
                        (atomFlags[a1] & AROMATIC_BIT) == AROMATIC_BIT &&
                        (atomFlags[a2] & AROMATIC_BIT) == AROMATIC_BIT &&
                        (bondFlags[bondTable[a1][a2]] &
                         BOND_TYPE_MASK) == SINGLE_BOND_ORDER) {
                // two neighbouring aromatic atoms
                    connections = 0;
                    for (a3 = 0; a3 < bondTable.length; a3++) {
                    // check atom 1
                        if (a3 != a1 && a3 != a2) {
                            if (bondTable[a1][a3] != -1) {
                                bo1 = 0;
                                for (int a4 = 0; a4 < bondTable[a3].length;
                                                   a4++) {
                                // for all atoms of the molecule
                                    if (a4 != a1 && bondTable[a3][a4] != -1 &&
                                            (bondFlags[bondTable[a3][a4]] &
                                             HYDROGEN_BIT) == 0) {
                                        bo1++;
                                        // Two qualifying bonds are enough: one more non-hydrogen
                                        // bond besides the one back to a1. Checking further would
                                        // not change the result.
                                        if (bo1 == 2) {
                                        // a further bonded atom has been found
                                        // it's not neccessary to check more atoms
                                            connections++;
                                            break;
                                        }
                                    }
                                }
                            }
                    // check atom 2
                            if (connections < 3 && bondTable[a2][a3] != -1) {
                                bo2 = 0;
                                for (int a4 = 0; a4 < bondTable[a3].length;
                                                   a4++) {
                                // for all atoms of the molecule
                                    if (a4 != a2 && bondTable[a3][a4] != -1 &&
                                            (bondFlags[bondTable[a3][a4]] &
                                             HYDROGEN_BIT) == 0) {
                                        bo2++;
                                        if (bo2 == 2) {
                                        // a further bonded atom has been found
                                        // it's not neccessary to check more atoms
                                            connections++;
                                            break;
                                        }
                                    }
                                }
                            }
                            // This check runs inside the neighbour loop, so the bond can be
                            // flagged as soon as the third hit is found.
                            if (connections > 2) {
                            // atom 1 or atom 2 has more than 2 other neighbours
                                atomFlags[a1] |= BRIDGE_BIT;
                                atomFlags[a2] |= BRIDGE_BIT;
                                bondFlags[bondTable[a1][a2]] |= BRIDGE_BIT;
                            }
                        }
                    }
                }
            }
        }
        flags |= BRIDGE_BIT;
    }

    private void computeSssr() {
        int atom;

        if (sssrModule == null)
            sssrModule = (CallbackIface) MarvinModule.load("SSSR", null);

        // The module is reused across graphs, so setGraph has to be called before every findSSSR
        // call.
        sssrModule.callback("setGraph", graph);
        sssrRings = (int[][]) sssrModule.callback("findSSSR", null);
        for (int ring = 0; ring < sssrRings.length; ring++) {
            // As with aromatic rings, atom lists are in cyclic order, and the bond between the
            // last and first atom closes the ring.
            atomFlags[sssrRings[ring][0]] |= RING_BIT;
            bondFlags[bondTable[sssrRings[ring][0]][sssrRings[ring][sssrRings[ring].length -
                          1]]] |= RING_BIT;
            for (atom = 1; atom < sssrRings[ring].length; atom++) {
                atomFlags[sssrRings[ring][atom]] |= RING_BIT;
                bondFlags[bondTable[sssrRings[ring][atom]][sssrRings[ring][atom -
                              1]]] |= RING_BIT;
            }
        }
        flags |= RING_BIT;
    }

    private void markRotatableBonds() {
        // The license check comes before any work, so an unlicensed call fails before bond flags
        // are changed.
        checkLicense();

        // These prerequisites are computed first because the filter below reads their bits. If any
        // one is skipped, its bit stays 0 and does not exclude anything.
        if ((flags & BOND_TYPE_MASK) == 0) {
            assignBondOrders();
        }
        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        if ((flags & TERMINAL_BIT) == 0) {
            markTerminalBonds();
        }
        if ((flags & CONJUGATED_N_BIT) == 0) {
            markHeteroConjugation();
        }
        if ((flags & BRIDGE_BIT) == 0) {
            markBridgeAtoms();
        }

        for (int bond = 0; bond < bondFlags.length; bond++) {
            // A bond is rotatable only if it is single (aromatic bonds have order 4 and are
            // excluded), not in a ring, not terminal, not in an N-C=X group and not a bridge.
            if ((bondFlags[bond] & BOND_TYPE_MASK) == SINGLE_BOND_ORDER &&
                    (bondFlags[bond] & RING_BIT) == 0 &&
                    (bondFlags[bond] & TERMINAL_BIT) == 0 &&
                    (bondFlags[bond] & CONJUGATED_N_BIT) == 0 &&
                    (bondFlags[bond] & BRIDGE_BIT) == 0) {
                bondFlags[bond] |= ROTATABLE_BIT;
            }
        }

        flags |= ROTATABLE_BIT;
    }

    private void markTerminalBonds() {
        for (int bond = 0; bond < bondFlags.length; bond++) {
            // A bond is terminal if either end has one edge, or fewer than two edges left after
            // subtracting explicit hydrogens. Because of this, a methyl carbon drawn with explicit
            // H atoms still makes its bond terminal.
            if (graph.getBond(bond).getAtom1().getEdgeCount() ==
                    1 ||
                    graph.getBond(bond).getAtom2().getEdgeCount() == 1 ||
                    graph.getBond(bond).getAtom1().getEdgeCount() -
                    graph.getBond(bond).getAtom1().getExplicitHcount() <
                    2 ||
                    graph.getBond(bond).getAtom2().getEdgeCount() -
                    graph.getBond(bond).getAtom2().getExplicitHcount() <
                    2) {
                bondFlags[bond] |= TERMINAL_BIT;
            }
        }
        flags |= TERMINAL_BIT;
    }

    /**
     * Returns the number of aliphatic rings sharing two atoms with another
     * aliphatic ring.
     *
     * @return the number of fused aliphatic rings
     */
    public int getAliphaticFusedRingCount() {
        if ((flags & ALIPHATIC_FUSED_BIT) == 0) {
            computeAliphaticFusedRings();
        }

        return aliphaticFusedRingIndices.length;
    }

    /**
     * Returns the number of aromatic rings sharing two atoms with another
     * aromatic ring.
     *
     * @return the number of fused aromatic rings
     */
    public int getAromaticFusedRingCount() {
        if ((flags & AROMATIC_FUSED_BIT) == 0) {
            computeAromaticFusedRings();
        }
        return aromaticFusedRingIndices.length;
    }

    /**
     * Returns the number of fused smallest set of smallest rings.
     *
     * @return the number of fused smallest set of smallest rings.
     */
    public int getSssrFusedRingCount() {
        if ((flags & SSSR_FUSED_BIT) == 0) {
            computeSssrFusedRings();
        }
        return sssrFusedRingIndices.length;
    }

    /**
     * Returns the (dehydrogenized) atom invariants.
     *
     * @return the (dehydrogenized) atom invariants
     */
    public int[] getAtomInvariants() {
        if ((flags & GRINV_BIT) == 0) {
            // The array is sized to the atom count and filled by the graph. The cached array
            // itself is returned, so any change made by a caller also affects isStereoCenter.
            atomInvariants = new int[atomFlags.length];
            graph.calcDehydrogenizedGrinv(atomInvariants);
            flags |= GRINV_BIT;
        }

        return atomInvariants;
    }

    /**
     * Returns the sum of the inverse pairwise topological distances between
     * the atoms of the current molecule.
     *
     * @return the sum of the inverse pairwise topological distances between the
     *         atoms of the current molecule or <code>java.lang.Double.POSITIVE_INFINITY</code>
     *         if the molecule is not connected.
     */
    public double getReciprocalDistanceSum() {
        double sum = 0;

        if (distanceMatrix == null) {
            computeDistances();
        }
        if (!connected) {
            return java.lang.Double.POSITIVE_INFINITY;
        }

        for (int i = 0; i < distanceMatrix.length; i++) {
            for (int j = i + 1; j < distanceMatrix[i].length; j++) {
                // Hydrogen pairs are 0 and are skipped, which avoids dividing by zero. For
                // propane's heavy atoms this gives 1 + 1 + 1/2 = 2.5.
                if (distanceMatrix[i][j] != 0) {
                    sum += (1 / (double) distanceMatrix[i][j]);
                }
            }
        }

        return sum;
    }

    /**
     * Returns the number of aromatic ring systems containing atoms other than
     * carbon.
     *
     * @return the number of aromatic ring systems containing atoms other than
     *         carbon
     */
    public int getHeteroAromaticRingCount() {
        if ((flags & AROMATIC_RINGS_BIT) == 0) {
            computeAromaticRingSets();
        }
        int count = 0;
        for (int ring = 0; ring < aromaticRingSets.length; ring++) {
            // check each atom of the ring system:
            for (int atom = 0; atom < aromaticRingSets[ring].length; atom++) {
                // One non-carbon atom is enough to count the ring; the break stops it being
                // counted twice.
                if (graph.getAtom(aromaticRingSets[ring][atom]).getAtno() != 6) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Returns the number of rings containing heteroatom (not carbon).
     *
     * @return the number of rings containing heteroatom (not carbon)
     */
    public int getHeteroRingCount() {
        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        int count = 0;
        for (int i = 0; i < sssrRings.length; i++) {
            for (int j = 0; j < sssrRings[i].length; j++) {
                if (graph.getAtom(sssrRings[i][j]).getAtno() != 6) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Returns half the sum of distance + distance^2 over all atom pairs.
     *
     * @return half the sum of distance + distance^2 over all atom pairs or
     *         Integer.MAX_VALUE if the molecule is not connected.
     *
     * @see #getWienerIndex()
     */
    public int getWienerLikeIndex() {
        int sum;

        if (distanceMatrix == null) {
            computeDistances();
        }
        if (!connected) {
            return Integer.MAX_VALUE;
        }
        sum = 0;
        for (int i = 0; i < distanceMatrix.length; i++) {
            for (int j = i + 1; j < distanceMatrix[i].length; j++) {
                // For propane's heavy atoms, the distances are 1, 1 and 2, so the sum is 2 + 2 + 6
                // = 10, and halving gives 5. Because d + d² is always even, the division is exact.
                sum += distanceMatrix[i][j] +
                        distanceMatrix[i][j] * distanceMatrix[i][j];
            }
        }
        return (sum / 2);
    }

    /**
     * Returns <code>true</code> if the specified atom is not aromatic,
     * <code>false</code> otherwise.
     *
     * @param atom the atom index
     * @return <code>true</code> if the specified atom is not aromatic, <code>false</code>
     *         otherwise
     */
    public boolean isNotAromaticAtom(int atom) {
        return !this.isAromaticAtom(atom);
    }

    /**
     * Returns <code>true</code> if the atom is part of an aromatic ring,
     * <code>false</code> otherwise
     *
     * @param atom the index of the atom to be checked
     * @return <code>true</code> if the atom is part of an aromatic ring, <code>false</code>
     *         otherwise
     */
    public boolean isAromaticAtom(int atom) {
        if ((flags & AROMATIC_BIT) == 0) {
            perceiveAromaticity();
        }
        return (atomFlags[atom] & AROMATIC_BIT) == AROMATIC_BIT;
    }

    /**
     * Returns <code>true</code> if the given atom (defined by index) is a
     * stereo-center.
     *
     * @param atom the given atom for which checked
     * @return <code>true</code> if the given atom (defined by index) is a
     *         stereo-center, <code>false</code> otherwise
     */
    public boolean isStereoCenter(int atom) {
        // Every stereo check goes through the license check. getStereoCenterCount runs it once per
        // atom.
        checkLicense();
        
        int count;

        getConnectionTable();
        count = connectionTable[atom].length;
        // The neighbour count comes from the connection table, so it includes explicit hydrogens
        // but not implicit ones.
        if (count < 3 || count > 4) {
        // only atoms with 3 - 4 connections can be a stereocenter
            return false;
        }

        // Three neighbours are only enough when an implicit hydrogen supplies the fourth
        // substituent.
        if (count == 3) {
        // with three neighbours an implicit hydrogen is required
            if (graph.getAtom(atom).getImplicitHcount() == 0) {
                return false;
            }
        }

        // check if there is any neighbour hydrogen
        for (int i = 0; i < connectionTable[atom].length; i++) {
            // Only hydrogens with mass number 0 are discounted, so explicit deuterium or tritium
            // still count as distinct substituents. If fewer than three other neighbours remain,
            // the atom is rejected.
            if (graph.getAtom(connectionTable[atom][i]).getAtno() == 1 &&
                    graph.getAtom(connectionTable[atom][i]).getMassno() == 0) {
                // hydrogen without a mass number, i.e. not an isotope such as deuterium
                count--;
                if (count < 3) {
                    return false;
                }
            }
        }

        // This fills atomInvariants. The check below reads the field directly, not the return
        // value.
        getAtomInvariants();
        for (int i = 0; i < connectionTable[atom].length; i++) {
            for (int j = i + 1; j < connectionTable[atom].length; j++) {
                // Two neighbours with the same invariant are treated as equivalent substituents,
                // which rules the atom out.
                if (atomInvariants[connectionTable[atom][i]] ==
                        atomInvariants[connectionTable[atom][j]]) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns <code>true</code> if the specified atom is not part of any ring,
     * <code>false</code> otherwise.
     *
     * @param atom the atom index
     * @return <code>true</code> if the given atom is not part of any ring, <code>false</code>
     *         otherwise
     */
    public boolean isNotRingAtom(int atom) {
        return !isRingAtom(atom);
    }

    /**
     * Returns <code>true</code> if the specified bond is not part of any ring,
     * <code>false</code> otherwise.
     *
     * @param bond the bond to be checked
     * @return <code>true</code> if the given bond is not part of any ring, <code>false</code>
     *         otherwise
     */
    public boolean isNotRingBond(int bond) {
        return !isRingBond(bond);
    }

    /**
     * Return <code>true</code> if the molecule is connected, <code>false</code>
     * otherwise.
     *
     * @return <code>true</code> if the molecule is connected, <code>false</code>
     *         otherwise
     */
    public boolean isConnected() {
        if (distanceMatrix == null) {
            computeDistances();
        }
        return connected;
    }

    /**
     * Returns <code>true</code> if the specified atoms are connected,
     * <code>false</code> otherwise.
     *
     * @param atom1 the index of the first atom to be checked
     * @param atom2 the index of the second atom to be checked
     * @return <code>true</code> if the specified atoms are connected, <code>false</code>
     *         otherwise
     */
    public boolean areConnected(int atom1, int atom2) {
        if (distanceMatrix == null) {
            computeDistances();
        }
        // Hydrogen rows are zeroed, so any pair involving a hydrogen reports true here.
        return (distanceMatrix[atom1][atom2] != Integer.MAX_VALUE);
    }

    /**
     * Returns <code>true</code> if the specified atom is part of any ring,
     * <code>false</code> otherwise.
     *
     * @param atom the atom index
     * @return <code>true</code> if the given atom is part of any ring, <code>false</code>
     *         otherwise
     */
    public boolean isRingAtom(int atom) {
        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        return (atomFlags[atom] & RING_BIT) == RING_BIT;
    }

    /**
     * Returns <code>true</code> if the specified bond is part of any ring,
     * <code>false</code> otherwise.
     *
     * @param bond the bond to be checked
     * @return <code>true</code> if the given bond is part of any ring, <code>false</code>
     *         otherwise
     */
    public boolean isRingBond(int bond) {
        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        return (bondFlags[bond] & RING_BIT) == RING_BIT;
    }

    /**
     * Returns whether the specified bond is rotatable: a single bond that is
     * not in a ring, not terminal, not part of an N-C=X (X = N, O, S) group
     * and not a bridge bond between aromatic atoms.
     *
     * @param bond the index of the bond to be checked
     * @return <code>true</code> if the bond is rotatable, <code>false</code>.
     *         otherwise.
     */
    public boolean isRotatableBond(int bond) {
        if ((flags & ROTATABLE_BIT) == 0) {
            markRotatableBonds();
        }

        return (bondFlags[bond] & ROTATABLE_BIT) == ROTATABLE_BIT;
    }

    /**
     * Returns the size of the largest ring of the current molecule.
     *
     * @return the size of the largest ring of the current molecule
     */
    public int getMaxRingSize() {
        int maxRingSize = 0;

        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        for (int i = 0; i < sssrRings.length; i++) {
            if (maxRingSize < sssrRings[i].length) {
                maxRingSize = sssrRings[i].length;
            }
        }
        return maxRingSize;
    }

    /**
     * Returns the size of the largest ring containing the specified atom.
     *
     * @param atom the atom ndx
     * @return the size of the largest ring containing the specified atom
     */
    public int getLargestRingSizeOfAtom(int atom) {
        int maxRingSize = 0;

        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        for (int i = 0; i < sssrRings.length; i++) {
            for (int j = 0; j < sssrRings[i].length; j++) {
                // Returns 0 when the atom belongs to no SSSR ring.
                if (sssrRings[i][j] == atom) {
                    if (maxRingSize < sssrRings[i].length) {
                        maxRingSize = sssrRings[i].length;
                    }
                }
            }
        }
        return maxRingSize;
    }

    /**
     * Returns the sum of edge degrees of the current molecule.
     *
     * @return the sum of edge degrees of the current molecule
     */
    public int getEdgeDegreeSum() {
        int sum;

        getConnectionTable();
        sum = 0;
        for (int i = 0; i < connectionTable.length; i++) {
            for (int j = 0; j < connectionTable[i].length; j++) {
                // The i < j test counts each bond once. Each bond adds deg(i) + deg(j) - 2. For
                // propane as C-C-C, that is (1 + 2 - 2) * 2 = 2. Degrees include explicit
                // hydrogens.
                if (i < connectionTable[i][j]) {
                    sum = sum + connectionTable[i].length +
                            connectionTable[connectionTable[i][j]].length - 2;
                }
            }
        }
        return sum;
    }

    /**
     * Returns the Randic index of the current molecule.
     *
     * @return the Randic index of the current molecule.
     */
    public double getRandicIndex() {
        double sum;

        getConnectionTable();
        sum = 0;
        for (int i = 0; i < connectionTable.length; i++) {
            for (int j = 0; j < connectionTable[i].length; j++) {
                // Adds 1 / sqrt(deg(i) * deg(j)) once per bond. For propane this is 2 / sqrt(2),
                // about 1.414.
                if (i < connectionTable[i][j]) {
                    sum += java.lang.Math.sqrt(1 /
                            ((double)
                            connectionTable[i].length *
                            (double)
                            connectionTable[connectionTable[i][j]].
                            length));
                }
            }
        }
        return sum;
    }

    /**
     * Returns the number of atoms which are part of a ring.
     *
     * @return the number of atoms which are part of a ring
     */
    public int getRingAtomCount() {
        int count;

        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        count = 0;
        for (int atom = 0; atom < atomFlags.length; atom++) {
            if ((atomFlags[atom] & RING_BIT) == RING_BIT) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the number of bonds which are part of a ring.
     *
     * @return the number of bonds which are part of a ring
     */
    public int getRingBondCount() {
        int count;

        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        count = 0;
        for (int bond = 0; bond < bondFlags.length; bond++) {
            if ((bondFlags[bond] & RING_BIT) == RING_BIT) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the number of rings in the current molecule.
     *
     * @return the number of rings in the current molecule.
     */
    public int getSssrRingCount() {
        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        return sssrRings.length;
    }

    /**
     * Returns the number of rings containing the specified number of atoms.
     *
     * @param size the number of atoms building a ring
     * @return the number of rings containing the specified number of atoms
     */
    public int getRingCountOfSize(int size) {
        int count;

        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        count = 0;
        for (int ring = 0; ring < sssrRings.length; ring++) {
            if (sssrRings[ring].length == size) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the number of rings in which the specified atom is part of.
     *
     * @param atom the atom ndx
     * @return the number of rings in which the specified atom is part of
     */
    public int getRingCountOfAtom(int atom) {
        int count;

        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        count = 0;
        for (int ring = 0; ring < sssrRings.length; ring++) {
            for (int i = 0; i < sssrRings[ring].length; i++) {
                if (sssrRings[ring][i] == atom) {
                    // The break stops an atom being counted twice in the same ring.
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Returns the number of rotatable bonds in the molecule.
     *
     * @return the number of rotatable bonds in the molecule
     */
    public int getRotatableBondCount() {
        int count;

        if ((flags & ROTATABLE_BIT) == 0) {
            markRotatableBonds();
        }

        count = 0;
        for (int bond = 0; bond < bondFlags.length; bond++) {
            if ((bondFlags[bond] & ROTATABLE_BIT) == ROTATABLE_BIT) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the topological distance between two specified atoms.
     *
     * @param atom1 the index of the first atom
     * @param atom2 the index of the second atom
     * @return the topological distance between two specified atoms
     */
    public int getDistance(int atom1, int atom2) {
        if (distanceMatrix == null) {
            computeDistances();
        }
        // Returns 0 for the same atom or for any hydrogen, and Integer.MAX_VALUE when there is no
        // path.
        return distanceMatrix[atom1][atom2];
    }

    /**
     * Returns the size of the smallest ring of the current molecule.
     *
     * @return the size of the smallest ring or 0 if no ring found
     */
    public int getSmallestRingSize() {
        int smallest = 0;

        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        for (int i = 0; i < sssrRings.length; i++) {
            // 0 stands for "no ring yet", so any real ring size replaces it.
            if (smallest == 0 || smallest > sssrRings[i].length) {
                smallest = sssrRings[i].length;
            }
        }
        return smallest;
    }

    /**
     * Returns the size of the smallest ring containing the specified atom.
     *
     * @param atom the atom ndx
     * @return the size of the smallest ring containing the specified atom
     */
    public int getSmallestRingSizeOfAtom(int atom) {
        int smallest = 0;

        if ((flags & RING_BIT) == 0) {
            computeSssr();
        }
        for (int i = 0; i < sssrRings.length; i++) {
            for (int j = 0; j < sssrRings[i].length; j++) {
                if (sssrRings[i][j] == atom) {
                    // Returns 0 when the atom belongs to no SSSR ring.
                    if (smallest == 0 || smallest > sssrRings[i].length) {
                        smallest = sssrRings[i].length;
                    }
                }
            }
        }
        return smallest;
    }

    /**
     * Returns the covalent radius weighted distance sum of the specified atom:
     * the sum over all reachable atoms of (r / r<sub>C</sub>)<sup>3</sup> /
     * d<sup>3</sup>, where r is the covalent radius of the other atom,
     * r<sub>C</sub> that of carbon and d the topological distance.
     *
     * @param atom the index of the specified atom
     * @return the weighted distance sum of the given atom
     */
    public double getCovalentDistanceSum(int atom) {
        double code;
        double carbon;
        double sum;

        if (distanceMatrix == null) {
            computeDistances();
        }
        sum = 0;
        // Radii are relative to carbon, so a carbon neighbour at distance 2 adds 1 / 8 = 0.125.
        carbon = PeriodicSystem.getCovalentRadius(6);
        for (int i = 0; i < distanceMatrix[atom].length; i++) {
            // This method does not check connectivity. It skips the atom itself, unreachable atoms
            // and hydrogens (distance 0) one by one.
            if (i != atom && distanceMatrix[atom][i] != Integer.MAX_VALUE &&
                    distanceMatrix[atom][i] != 0) {
                code = PeriodicSystem.getCovalentRadius(graph.getAtom(i).
                        getAtno()) / carbon;
                sum = sum + (code * code * code)
                        / (distanceMatrix[atom][i] * distanceMatrix[atom][i] *
                           distanceMatrix[atom][i]);
            }
        }
        return sum;
    }

    /**
     * Returns the number of distance relations in the molecule.
     *
     * <p>For each pair of bonded atoms a and b, the atoms nearer to a and the
     * atoms nearer to b are counted (each count starting at one), and the
     * products of the two counts are summed.
     *
     * @return the number of distance relations
     */
    public int getDistanceRelationCount() {
        int first;
        int second;
        int count;

        if (distanceMatrix == null) {
            computeDistances();
        }
        count = 0;
        for (int i = 0; i < distanceMatrix.length; i++) { // for all atoms
            for (int j = i + 1; j < distanceMatrix[i].length; j++) {
                if (distanceMatrix[i][j] == 1) {
                // if is a neighbouring atom
                    first = 1;
                    second = 1;
                    for (int k = 0; k < distanceMatrix[i].length; k++) {
                    // for all other atoms
                        if (k != i && k != j) {
                            if (distanceMatrix[i][k] < distanceMatrix[j][k]) {
                                first++;
                            } else if (distanceMatrix[i][k] > distanceMatrix[j][k]) {
                                second++;
                            }
                        }
                    }
                    count = count + first * second;
                }
            }
        }
        return count;
    }


    private void checkLicense() {
        // Once a check passes, the id is set to -1 and every later call returns immediately.
        if (licenseCheckId != -1) {
            if (!licenseManager.checkLicense(((pluginClass != null)
                                    ? pluginClass
                                    :
                                        (pluginClass =
                                                 loadClass("beldetia.marvin.calculations.TopologyAnalyserPlugin"))),
                    "e4TR105y")) {
                licenseManager.recordCall(licenseCheckId);
            } else {
                licenseCheckId = -1;
            }
        }
    }

    /**
     * Returns the Wiener index which is equal to the sum of shortest path
     * lengths between the non-hydrogen atoms of the the current molecule.
     *
     * @return the Wiener index which is equal to the sum of shortest path
     *         lengths between the non-hydrogen atoms of the the current molecule
     *         or <code>java.lang.Integer.MAX_VALUE</code> if the molecule is not
     *         connected.
     * @see #getWienerLikeIndex()
     */
    public int getWienerIndex() {
        int sum;

        if (distanceMatrix == null) {
            computeDistances();
        }
        if (!connected) {
            return Integer.MAX_VALUE;
        }

        sum = 0;
        for (int i = 0; i < distanceMatrix.length; i++) {
            for (int j = i + 1; j < distanceMatrix[i].length; j++) {
                // For propane's heavy atoms this is 1 + 1 + 2 = 4. Hydrogen pairs add 0.
                sum += distanceMatrix[i][j];
            }
        }
        return sum;
    }

    /**
     * Returns the number of distances of three bonds length in the molecule.
     *
     * @return the number of distances of three bonds length in the molecule
     */
    public int getDistanceThreeCount() {
        int count;

        if (distanceMatrix == null) {
            computeDistances();
        }
        if (!connected) {
            // A disconnected graph returns Integer.MAX_VALUE, not a count.
            return Integer.MAX_VALUE;
        }
        count = 0;
        for (int i = 0; i < distanceMatrix.length; i++) {
            for (int j = i + 1; j < distanceMatrix[i].length; j++) {
                if (distanceMatrix[i][j] == 3) {
                    count++;
                }
            }
        }
        return count;
    }

    static java.lang.Class pluginClass;

    /**
     * The checked ClassNotFoundException is turned into an unchecked error so that this method can
     * be called inside the static field initialiser expressions.
     */
    static java.lang.Class loadClass(java.lang.String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw (new java.lang.NoClassDefFoundError(e.getMessage()));
        }
    }


}
