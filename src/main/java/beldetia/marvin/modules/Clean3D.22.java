package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;

public class Clean3D extends MarvinModule implements CallbackIface {

    double[][][] coordinateSets;

    /**
     * Accumulates elapsed milliseconds across start and stop pairs.
     */
    public static class Stopper {

        long startTime = 0L;
        long elapsed = 0L;
        boolean stopped = true;

        /**
         * Does nothing while already running, so calling it twice keeps the first start time.
         */
        public void start() {
            if (stopped) {
                startTime = System.currentTimeMillis();
                stopped = false;
            }
        }

        public Stopper() {
            start();
        }

        /**
         * With false the stopper is created stopped, and its elapsed time stays 0 until start.
         */
        public Stopper(boolean s) {
            if (s) {
                start();
            }

        }

        public long getElapsed() {
            if (stopped) {
                return elapsed;
            } else {
                return elapsed + System.currentTimeMillis() - startTime;
            }
        }

        /**
         * Adds the current run to the total and returns the total. Calling it again does not count
         * anything twice.
         */
        public long stop() {
            if (!stopped) {
                stopped = true;
                elapsed = elapsed + System.currentTimeMillis() - startTime;
            }
            return elapsed;
        }
    }

    public static class FragmentOptimizer implements Opt3D.MolCT {

        FragmentStore store;
        int index;
        int[] fragmentAtoms;
        int[] atomMap;
        int[] atomTypes;
        int[] bondTypes;
        int[] bondAtom1;
        int[] bondAtom2;
        int[][] neighborAtoms;
        int[][] neighborBonds;
        int[][] neighborBondOrders;
        double[] buffer;
        double[][] coords;
        int[] atomIndices;
        double[][] tmpCoords;
        public static final int STATE_READY = 1;
        int state;
        multiDim coordSource;
        boolean mapped;
        int dimCount;

        void printDebug(debugPrintout debugPrintout) {
            debugPrintout.println("fragmentAtoms:");
            debugPrintout.printIntVector(fragmentAtoms);
            debugPrintout.println("AtomTFragment proj:");
            debugPrintout.printIntVector(atomMap);
            debugPrintout.print("<CENTER><B>Atoms</B></CENTER>");
            debugPrintout.print("Atoms: " + fragmentAtoms.length + "");
            debugPrintout.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
            for (int i = 0; i < fragmentAtoms.length; i++) {
                debugPrintout.print("<TR><TD><B>" + i + "</B></TD><TD>" + atomTypes[i] + "</TD></TR>");
            }

            debugPrintout.print("</TABLE>");
            debugPrintout.print("<CENTER><B>BONDS</B></CENTER>");
            debugPrintout.print("Bonds: " + bondAtom1.length + "");
            debugPrintout.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
            for (int i = 0; i < bondAtom1.length; i++) {
                debugPrintout.print("<TR><TD><B>" + i + "</B></TD><TD>" + bondAtom1[i] + "</TD><TD>" + bondAtom2[i] + "</TD><TD>" + bondTypes[i] + "</TD></TR>");
            }

            debugPrintout.print("</TABLE>");
            debugPrintout.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
            debugPrintout.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
            for (int i = 0; i < neighborAtoms.length; i++) {
                debugPrintout.print("<TR><TD><B>" + i + "</B></TD><TD>");
                for (int j = 0; j < neighborAtoms[i].length; j++) {
                    debugPrintout.print(neighborAtoms[i][j] + (j < neighborAtoms[i].length - 1 ? ", " : ""));
                }

                debugPrintout.print("</TD><TD>");
                for (int j = 0; j < neighborBonds[i].length; j++) {
                    debugPrintout.print(neighborBonds[i][j] + (j < neighborBonds[i].length - 1 ? ", " : ""));
                }

                debugPrintout.print("</TD><TD>");
                for (int j = 0; j < neighborBondOrders[i].length; j++) {
                    debugPrintout.print(neighborBondOrders[i][j] + (j < neighborBonds[i].length - 1 ? ", " : ""));
                }

                debugPrintout.print("</TD></TR>");
            }

            debugPrintout.print("</TABLE>");
        }

        /**
         * Nothing reads from or writes to the coordinate source until this has been called.
         */
        public void setup(multiDim m, boolean b, int i) {
            coordSource = m;
            mapped = b;
            dimCount = i;
            state = STATE_READY;
        }

        /**
         * atoms and mapping may be null, and are then taken from the sequence step i. atomMap is
         * indexed by molecule atom, holds the fragment-local index, and holds -1 for atoms outside
         * the fragment. Bonds and neighbors are renumbered into that local space.
         */
        public FragmentOptimizer(FragmentStore fragmentStore, int i, int[] atoms, int[] mapping) {
            buffer = null;
            coords = null;
            atomIndices = null;
            tmpCoords = null;
            state = -1;
            coordSource = null;
            mapped = false;
            dimCount = 0;
            store = null;
            index = 0;
            fragmentAtoms = null;
            atomMap = null;
            atomTypes = null;
            bondTypes = null;
            bondAtom1 = null;
            bondAtom2 = null;
            neighborAtoms = null;
            neighborBonds = null;
            neighborBondOrders = null;
            store = fragmentStore;
            index = i;
            if (atoms != null) {
                fragmentAtoms = atoms;
            } else {
                fragmentAtoms = store.sequence.getStepAtoms(i);
            }
            if (mapping != null) {
                atomMap = mapping;
            } else {
                atomMap = store.sequence.invertMapping(fragmentAtoms);
            }
            myMolecule mol = store.sequence.molecule;
            atomTypes = new int[fragmentAtoms.length];
            for (int j = 0; j < atomTypes.length; j++) {
                atomTypes[j] = mol.atomicNumbers[fragmentAtoms[j]];
            }

            // The first pass only counts, so the bond arrays can be allocated at exact size. The
            // second pass keeps the same order, so local bond index k follows molecule bond order.
            int j = 0;
            for (int k = 0; k < mol.bondCount; k++) {
                if (atomMap[mol.bondAtoms[0][k]] != -1 && atomMap[mol.bondAtoms[1][k]] != -1) {
                    j++;
                }
            }

            bondTypes = new int[j];
            bondAtom1 = new int[j];
            bondAtom2 = new int[j];
            neighborAtoms = new int[fragmentAtoms.length][];
            neighborBonds = new int[fragmentAtoms.length][];
            neighborBondOrders = new int[fragmentAtoms.length][];
            int k = 0;
            for (int l = 0; l < mol.bondCount; l++) {
                if (atomMap[mol.bondAtoms[0][l]] != -1 && atomMap[mol.bondAtoms[1][l]] != -1) {
                    bondTypes[k] = mol.getBondType(l);
                    bondAtom1[k] = atomMap[mol.bondAtoms[0][l]];
                    bondAtom2[k] = atomMap[mol.bondAtoms[1][l]];
                    k++;
                }
            }

            // Neighbor lists keep the molecule's neighbor order and drop atoms outside the
            // fragment. The same count-then-fill scheme is used here.
            for (int l = 0; l < fragmentAtoms.length; l++) {
                int i1 = 0;
                for (int k1 = 0; k1 < mol.neighbors[fragmentAtoms[l]].length; k1++) {
                    if (atomMap[mol.neighbors[fragmentAtoms[l]][k1]] != -1) {
                        i1++;
                    }
                }

                neighborAtoms[l] = new int[i1];
                neighborBonds[l] = new int[i1];
                neighborBondOrders[l] = new int[i1];
                int j1 = 0;
                for (int l1 = 0; l1 < mol.neighbors[fragmentAtoms[l]].length; l1++) {
                    if (atomMap[mol.neighbors[fragmentAtoms[l]][l1]] != -1) {
                        neighborAtoms[l][j1] = atomMap[mol.neighbors[fragmentAtoms[l]][l1]];
                        j1++;
                    }
                }

            }

            // For each kept bond, the bond is found in both endpoints' neighbor lists, and its
            // local index and type are recorded at the matching position. This keeps neighborBonds
            // and neighborBondOrders parallel to neighborAtoms.
            for (int i1 = 0; i1 < j; i1++) {
                int k1 = 0;
                boolean flag = false;
                do {
                    if (flag) {
                        break;
                    }
                    if (neighborAtoms[bondAtom1[i1]][k1] == bondAtom2[i1]) {
                        neighborBonds[bondAtom1[i1]][k1] = i1;
                        neighborBondOrders[bondAtom1[i1]][k1] = bondTypes[i1];
                        flag = true;
                        break;
                    }
                    k1++;
                    if (k1 >= neighborAtoms[bondAtom1[i1]].length) {
                        flag = true;
                    }
                } while (true);
                k1 = 0;
                flag = false;
                do {
                    if (flag) {
                        break;
                    }
                    if (neighborAtoms[bondAtom2[i1]][k1] == bondAtom1[i1]) {
                        neighborBonds[bondAtom2[i1]][k1] = i1;
                        neighborBondOrders[bondAtom2[i1]][k1] = bondTypes[i1];
                        flag = true;
                        break;
                    }
                    k1++;
                    if (k1 >= neighborAtoms[bondAtom2[i1]].length) {
                        flag = true;
                    }
                } while (true);
            }

        }

        /**
         * Always returns a new array of length dimCount. It is all zeros until setup has been
         * called.
         */
        public double[] readParams() {
            double params[] = new double[dimCount];
            if (state == STATE_READY) {
                for (int i = 0; i < dimCount; i++) {
                    params[i] = coordSource.getComponent(i);
                }

                return params;
            } else {
                return params;
            }
        }

        /**
         * If mapped, i is a fragment-local index and is turned into a molecule atom index first.
         * values needs at least dimCount entries, and anything beyond them is zeroed. Before setup
         * this does nothing.
         */
        public void loadCoords(int i, double values[]) {
            if (state == STATE_READY) {
                if (mapped) {
                    i = fragmentAtoms[i];
                }
                for (int k = 0; k < dimCount; k++) {
                    values[k] = coordSource.getValue(i, k);
                }

                for (int l = dimCount; l < values.length; l++) {
                    values[l] = 0.0D;
                }

            }
        }

        /**
         * Writes the getBuffer array back to the coordinate source. Before setup this does
         * nothing.
         */
        public void storePoint(int i) {
            if (state == STATE_READY) {
                if (mapped) {
                    i = fragmentAtoms[i];
                }
                for (int j = 0; j < dimCount; j++) {
                    coordSource.setValue(i, j, buffer[j]);
                }

            }
        }

        public void loadPoint(int i) {
            loadCoords(i, buffer);
        }

        /**
         * With up to 3 dimensions the points are copied directly, and loadCoords zero-fills the
         * unused components of each 3-wide row. With more dimensions, point 0 is placed at the
         * origin and the others are expressed through the basis built from the metric. coords and
         * atomIndices must already exist through getCoords and getAtomIndices.
         */
        public void fillCoords(int i) {
            if (dimCount <= 3) {
                for (int j = 0; j < i; j++) {
                    loadCoords(atomIndices[j], coords[j]);
                }

            } else {
                for (int k = 0; k < 3; k++) {
                    coords[0][k] = 0.0D;
                }

                if (i > 1) {
                    // At most 4 points are used, because coords has 4 rows.
                    if (i > 4) {
                        i = 4;
                    }
                    double metric[] = readParams();
                    double points[][] = new double[i][dimCount];
                    for (int l = 0; l < i; l++) {
                        loadCoords(atomIndices[l], points[l]);
                    }

                    // orthonormalize the difference vectors against the metric
                    double basis[][] = new double[i - 1][];
                    for (int k1 = 0; k1 < i - 1; k1++) {
                        basis[k1] = V.subtract(points[k1 + 1], points[0]);
                        for (int i2 = 0; i2 < k1; i2++) {
                            V.subtractInto(basis[k1], V.scale(V.tripleDotMin(basis[k1], basis[i2], metric), basis[i2]));
                        }

                        // Math.abs keeps sqrt defined when the weighted value is negative. Vectors
                        // with magnitude at or below 1e-4 are left unnormalized so nothing is
                        // divided by about zero.
                        double d = V.weightedSqNorm(basis[k1], metric);
                        if (Math.abs(d) > 0.0001D) {
                            V.divideInPlace(basis[k1], Math.sqrt(Math.abs(d)));
                        }
                    }

                    for (int l1 = 0; l1 < i - 1; l1++) {
                        for (int j2 = 0; j2 < 3; j2++) {
                            coords[l1 + 1][j2] = V.tripleDotMin(V.subtract(points[l1 + 1], points[0]), basis[l1], metric);
                        }

                    }

                }
            }
        }

        public void flush() {
        }

        public double[] getBuffer() {
            if (buffer == null) {
                buffer = new double[dimCount];
            }
            return buffer;
        }

        /**
         * Four rows of three matches the at most four points that fillCoords writes.
         */
        public double[][] getCoords() {
            if (coords == null) {
                coords = new double[4][3];
            }
            return coords;
        }

        public int[] getAtomIndices() {
            if (atomIndices == null) {
                atomIndices = new int[4];
            }
            return atomIndices;
        }

        public int[] getAtomTypes() {
            return atomTypes;
        }

        public int[] getBondAtom1() {
            return bondAtom1;
        }

        public int[] getBondAtom2() {
            return bondAtom2;
        }

        public int[][] getNeighborBondOrders() {
            return neighborBondOrders;
        }

        /**
         * Returns the fragment-local bond index, or -1 if j is not bonded to i within the
         * fragment.
         */
        public int findBond(int i, int j) {
            int k = -1;
            for (int l = 0; l < neighborAtoms[i].length && k == -1; l++) {
                if (neighborAtoms[i][l] == j) {
                    k = neighborBonds[i][l];
                }
            }

            return k;
        }

        public int[] getBondTypes() {
            return bondTypes;
        }

        public int[][] getNeighborAtoms() {
            return neighborAtoms;
        }

        public double[][] getTmpCoords() {
            if (tmpCoords == null) {
                tmpCoords = new double[4][3];
            }
            return tmpCoords;
        }

        public int[][] getNeighborBonds() {
            return neighborBonds;
        }

    }

    public static class myMolecule implements Opt3D.MolCT {

        public myMolecule() {
            molecule = null;
            timer = null;
            atomCount = 0;
            atomicNumbers = null;
            atomFlags = null;
            coords = null;
            atomDegrees = null;
            activeIndex = -1;
            bondCount = 0;
            bondFlags = null;
            bondAtoms = null;
            bondLengths = null;
            neighbors = null;
            neighborBonds = null;
            bondIndex = null;
            forcedAngles = null;
            angleFirstAtoms = null;
            angleLastAtoms = null;
            atomSubsets = null;
            rings = null;
            ringFlags = null;
            altIndices = null;
            altValues = null;
            atomRings = null;
            atomRingBonds = null;
            auxMatrix3 = null;
            bondRings = null;
            stereoCriteria = null;
            inPrintMode = false;
            listHolder = null;
            atomMap = null;
            bondAngleCache = null;
            atomVdw = null;
            atomDegree = null;
            coordDeltas = null;
            atomNumbersAll = null;
            atomHydrogens = null;
            atomCharge = null;
            bondTypesAll = null;
            neighborAtomsAll = null;
            neighborBondsAll = null;
            neighborBondOrders = null;
        }

        /**
         * Lazily allocated, four entries, and it serves as the atom index list for fillCoords.
         */
        public int[] getAtomIndices() {
            if (atomDegree == null) {
                atomDegree = new int[4];
            }
            return atomDegree;
        }

        /**
         * Indices at or above atomCount refer to phantom atoms, so listHolder must already have
         * been filled by prepareDebug.
         */
        double[] getPoint(int i) {
            if (i < atomCount) {
                return coords[i];
            } else {
                return ((StereoCriteriaList.PhantomAtomDescriptor) listHolder.get(i - atomCount)).coordinates;
            }
        }

        /**
         * Dropping the cached graph makes the next getter call buildGraph again, in the current
         * print mode.
         */
        void clearCaches() {
            atomNumbersAll = null;
            atomHydrogens = null;
            atomCharge = null;
            bondTypesAll = null;
            neighborAtomsAll = null;
            neighborBondsAll = null;
            neighborBondOrders = null;
        }

        /**
         * Caches are cleared before the mode changes so that no graph without phantoms survives
         * into print mode. Phantoms are created only once.
         */
        void prepareDebug(final debugPrintout debugPrintout) {
            clearCaches();
            inPrintMode = true;
            if (listHolder == null) {
                listHolder = stereoCriteria.createPhantomAtoms(new StereoCriteriaList.coordinateQuery() {

                    public double[] getCoordinates(int i) {
                        return coords[i];
                    }

                    public boolean isPresent(int i) {
                        return true;
                    }

                }, debugPrintout);
            }
        }

        /**
         * Clears the caches so the next build leaves the phantom atoms out.
         */
        void endPrint() {
            clearCaches();
            inPrintMode = false;
        }

        void printPhantoms(debugPrintout debugPrintout) {
            for (int i = 0; i < myList.sizeOf(listHolder); i++) {
                StereoCriteriaItem.updatePhantom(new StereoCriteriaList.coordinateQuery() {

                    public double[] getCoordinates(int i) {
                        return coords[i];
                    }

                    public boolean isPresent(int i) {
                        return true;
                    }

                }, (StereoCriteriaList.PhantomAtomDescriptor) listHolder.get(i), debugPrintout);
            }

        }

        /**
         * In print mode the graph is rebuilt with the phantom atoms appended after index
         * atomCount. Each phantom has atomic number 1 and has a bond to its bondedAtom. Otherwise
         * the molecule's own arrays are reused without copying.
         */
        void buildGraph() {
            if (inPrintMode) {
                // phantom atoms are appended after the real atoms, each bonded to its atom
                int i = listHolder.size();
                atomNumbersAll = new int[atomCount + i];
                for (int j = 0; j < atomCount; j++) {
                    atomNumbersAll[j] = atomicNumbers[j];
                }

                for (int k = 0; k < i; k++) {
                    atomNumbersAll[atomCount + k] = 1;
                }

                // atomHydrogens and atomCharge hold the first and second endpoint of each bond.
                // Phantom bonds take indices bondCount and above, and getBondType gives them type
                // 2.
                atomHydrogens = new int[bondCount + i];
                atomCharge = new int[bondCount + i];
                for (int l = 0; l < bondCount; l++) {
                    atomHydrogens[l] = bondAtoms[0][l];
                    atomCharge[l] = bondAtoms[1][l];
                }

                for (int i1 = 0; i1 < i; i1++) {
                    atomHydrogens[i1 + bondCount] = ((StereoCriteriaList.PhantomAtomDescriptor) listHolder.get(i1)).bondedAtom;
                    atomCharge[i1 + bondCount] = atomCount + i1;
                }

                bondTypesAll = new int[bondCount + i];
                for (int j1 = 0; j1 < bondCount + i; j1++) {
                    bondTypesAll[j1] = getBondType(j1);
                }

                neighborAtomsAll = new int[atomCount + i][];
                neighborBondsAll = new int[atomCount + i][];
                neighborBondOrders = new int[atomCount + i][];
                // A counting pass sizes each adjacency row. counts is then reset to 0 and reused
                // as the fill cursor, so every bond shows up in both endpoints' rows.
                int counts[] = new int[atomCount + i];
                for (int i2 = 0; i2 < atomHydrogens.length; i2++) {
                    counts[atomHydrogens[i2]]++;
                    counts[atomCharge[i2]]++;
                }

                for (int j2 = 0; j2 < counts.length; j2++) {
                    neighborAtomsAll[j2] = new int[counts[j2]];
                    neighborBondsAll[j2] = new int[counts[j2]];
                    neighborBondOrders[j2] = new int[counts[j2]];
                    counts[j2] = 0;
                }

                for (int k2 = 0; k2 < atomHydrogens.length; k2++) {
                    int l2 = atomHydrogens[k2];
                    int i3 = atomCharge[k2];
                    neighborAtomsAll[l2][counts[l2]] = i3;
                    neighborBondsAll[l2][counts[l2]] = k2;
                    neighborBondOrders[l2][counts[l2]] = bondTypesAll[k2];
                    counts[l2]++;
                    neighborAtomsAll[i3][counts[i3]] = l2;
                    neighborBondsAll[i3][counts[i3]] = k2;
                    neighborBondOrders[i3][counts[i3]] = bondTypesAll[k2];
                    counts[i3]++;
                }

            } else {
                // These fields share the molecule arrays, so changes made through the getters
                // reach the molecule's own arrays.
                atomNumbersAll = atomicNumbers;
                atomHydrogens = bondAtoms[0];
                atomCharge = bondAtoms[1];
                bondTypesAll = new int[bondCount];
                for (int l1 = 0; l1 < bondCount; l1++) {
                    bondTypesAll[l1] = getBondType(l1);
                }

                neighborAtomsAll = neighbors;
                neighborBondsAll = neighborBonds;
                neighborBondOrders = new int[neighbors.length][];
                for (int j3 = 0; j3 < neighbors.length; j3++) {
                    neighborBondOrders[j3] = new int[neighbors[j3].length];
                    for (int k3 = 0; k3 < neighbors[j3].length; k3++) {
                        neighborBondOrders[j3][k3] = bondTypesAll[neighborBondsAll[j3][k3]];
                    }

                }

            }
        }

        /**
         * These methods do nothing until both getAtomIndices and getCoords have allocated their
         * arrays.
         */
        public void fillCoords(int i) {
            if (atomDegree != null && bondAngleCache != null) {
                for (int j = 0; j < i && j < atomDegree.length && j < bondAngleCache.length; j++) {
                    double point[] = getPoint(atomDegree[j]);
                    for (int k = 0; k < 3; k++) {
                        bondAngleCache[j][k] = point[k];
                    }

                }

            }
        }

        /**
         * Reads into the array from getBuffer, which must have been called first.
         */
        public void loadPoint(int i) {
            if (atomDegree != null && bondAngleCache != null) {
                double point[] = getPoint(i);
                for (int j = 0; j < 3; j++) {
                    atomVdw[j] = point[j];
                }

            }
        }

        /**
         * Writes the buffer into the array returned by getPoint, which changes the molecule's
         * coordinates or a phantom's coordinates in place.
         */
        public void storePoint(int i) {
            if (atomDegree != null && bondAngleCache != null) {
                double point[] = getPoint(i);
                for (int j = 0; j < 3; j++) {
                    point[j] = atomVdw[j];
                }

            }
        }

        public void flush() {
        }

        public double[][] getCoords() {
            if (bondAngleCache == null) {
                bondAngleCache = new double[4][3];
            }
            return bondAngleCache;
        }

        public double[] getBuffer() {
            if (atomVdw == null) {
                atomVdw = new double[3];
            }
            return atomVdw;
        }

        public int[] getAtomTypes() {
            if (atomNumbersAll == null) {
                buildGraph();
            }
            return atomNumbersAll;
        }

        public int[] getBondAtom1() {
            if (atomHydrogens == null) {
                buildGraph();
            }
            return atomHydrogens;
        }

        public int[] getBondAtom2() {
            if (atomCharge == null) {
                buildGraph();
            }
            return atomCharge;
        }

        /**
         * Flags are tested in a fixed priority, and the first match wins: AROMATIC gives 3, then
         * ATOM_FLAG_2 gives 4, then ATOM_FLAG_4 gives 6. Everything else, including phantom bonds
         * at index bondCount or higher, gives 2.
         */
        public int getBondType(int i) {
            if (i < bondCount) {
                if (Clean3D.hasFlag(bondFlags[i], myMoleculeConstants.AROMATIC)) {
                    return 3;
                }
                if (Clean3D.hasFlag(bondFlags[i], myMoleculeConstants.ATOM_FLAG_2)) {
                    return 4;
                }
                if (Clean3D.hasFlag(bondFlags[i], myMoleculeConstants.ATOM_FLAG_4)) {
                    return 6;
                } else {
                    return 2;
                }
            } else {
                return 2;
            }
        }

        public int[] getBondTypes() {
            if (bondTypesAll == null) {
                buildGraph();
            }
            return bondTypesAll;
        }

        public int findBond(int i, int j) {
            if (neighborAtomsAll == null) {
                buildGraph();
            }
            for (int k = 0; k < neighborAtomsAll[i].length; k++) {
                if (neighborAtomsAll[i][k] == j) {
                    return neighborBondsAll[i][k];
                }
            }

            return -1;
        }

        public int[][] getNeighborAtoms() {
            if (neighborAtomsAll == null) {
                buildGraph();
            }
            return neighborAtomsAll;
        }

        public int[][] getNeighborBonds() {
            if (neighborBondsAll == null) {
                buildGraph();
            }
            return neighborBondsAll;
        }

        public int[][] getNeighborBondOrders() {
            if (neighborBondOrders == null) {
                buildGraph();
            }
            return neighborBondOrders;
        }

        public double[][] getTmpCoords() {
            if (coordDeltas == null) {
                coordDeltas = new double[4][3];
            }
            return coordDeltas;
        }

        /**
         * A bondIndex entry of -1 means there is no bond between the two atoms, and -1 is returned
         * for it.
         */
        public double getValue(int i, int j) {
            if (bondIndex[i][j] == -1) {
                return -1D;
            } else {
                return bondLengths[bondIndex[i][j]];
            }
        }

        /**
         * Counts only real bonds, so phantom atoms are not included.
         */
        public int getDegree(int i) {
            return neighborBonds[i].length;
        }

        /**
         * When atomSubsets[i] is set, neighbors are visited in that permuted order, and the
         * position within that order is returned, not the raw index into neighbors[i]. The method
         * returns -1 when j is not a neighbor.
         */
        public int findNeighborIndex(int i, int j) {
            int k = -1;
            if (atomSubsets != null && atomSubsets[i] != null) {
                for (int l = 0; l < neighbors[i].length; l++) {
                    if (neighbors[i][atomSubsets[i][l]] == j) {
                        return l;
                    }
                }

            } else {
                for (int i1 = 0; i1 < neighbors[i].length; i1++) {
                    if (neighbors[i][i1] == j) {
                        k = i1;
                        break;
                    }
                }

            }
            return k;
        }

        /**
         * 65536 is 0x10000, 65280 is 0xFF00, 256 is one high-byte unit, and 255 is 0xFF. These
         * match the byte split used by getWeight.
         */
        public int getWideMask() {
            return 65536;
        }

        public int getHighByteMask() {
            return 65280;
        }

        public int getByteUnit() {
            return 256;
        }

        public int getLowByteMask() {
            return 255;
        }

        /**
         * Counts the bits set in all three arguments. Example: 0b1011 & 0b1110 & 0b1111 = 0b1010,
         * which gives 2.
         */
        public int countCommonBits(int i, int j, int k) {
            int i1 = i & j & k;
            int j1 = 0;
            do {
                if (i1 == 0) {
                    break;
                }
                if ((i1 & 1) != 0) {
                    j1++;
                }
                // The unsigned shift lets a negative value reach 0 within 32 steps, so the loop
                // always ends.
                i1 >>>= 1;
            } while (true);
            return j1;
        }

        /**
         * For 256, each of the 10 rows starts with one of the 10 unordered pairs from 0..4,
         * followed by the remaining three in ascending order. For 512, each of the 15 rows splits
         * 0..5 into three disjoint pairs. Any other value, 1024 included, returns null, so callers
         * must handle null.
         */
        public int[][] getPermutations(int i) {
            switch (i) {
                case 256:
                    return (new int[][]{
                        new int[]{
                            0, 1, 2, 3, 4
                        }, new int[]{
                            0, 2, 1, 3, 4
                        }, new int[]{
                            0, 3, 1, 2, 4
                        }, new int[]{
                            0, 4, 1, 2, 3
                        }, new int[]{
                            1, 2, 0, 3, 4
                        }, new int[]{
                            1, 3, 0, 2, 4
                        }, new int[]{
                            1, 4, 0, 2, 3
                        }, new int[]{
                            2, 3, 0, 1, 4
                        }, new int[]{
                            2, 4, 0, 1, 3
                        }, new int[]{
                            3, 4, 0, 1, 2
                        }
                    });

                case 512:
                    return (new int[][]{
                        new int[]{
                            0, 1, 2, 3, 4, 5
                        }, new int[]{
                            0, 1, 2, 4, 3, 5
                        }, new int[]{
                            0, 1, 2, 5, 3, 4
                        }, new int[]{
                            0, 2, 1, 3, 4, 5
                        }, new int[]{
                            0, 2, 1, 4, 3, 5
                        }, new int[]{
                            0, 2, 1, 5, 3, 4
                        }, new int[]{
                            0, 3, 1, 2, 4, 5
                        }, new int[]{
                            0, 3, 1, 4, 2, 5
                        }, new int[]{
                            0, 3, 1, 5, 2, 4
                        }, new int[]{
                            0, 4, 1, 2, 3, 5
                        }, new int[]{
                            0, 4, 1, 3, 2, 5
                        }, new int[]{
                            0, 4, 1, 5, 2, 3
                        }, new int[]{
                            0, 5, 1, 2, 3, 4
                        }, new int[]{
                            0, 5, 1, 3, 2, 4
                        }, new int[]{
                            0, 5, 1, 4, 2, 3
                        }
                    });

                case 1024:
                    return null;
            }
            return null;
        }

        /**
         * Computes a bit weight for neighbor j of atom i. The case comes from the atom's
         * configuration bits (atomFlags & 0xF80), and the bit position comes from the neighbor's
         * position from findNeighborIndex. Weights below 256 use the low byte and multiples of
         * getByteUnit() use the high byte, so one int carries both parts.
         */
        public int getWeight(int i, int j) {
            int k = findNeighborIndex(i, j);
            int l = atomFlags[i] & 0xf80;
            int i1 = getByteUnit();
            switch (l) {
                // The first two neighbor positions (k 0 and 1) weigh 1 and every later position
                // weighs 256, which puts the two groups in different bytes.
                case 256:
                    i = k > 1 ? 0 : 1;
                    j = k > 1 ? 1 : 0;
                    return (j == 0 ? 0 : i1) + i;

                // Positions pair up: k 0 and 1 give 1, k 2 and 3 give 2, k 4 and 5 give 4.
                case 512:
                    return 1 << (k >>> 1);

                // Only the high byte is used, one bit per position: k = 2 gives 256 * 4 = 1024.
                case 128:
                    return i1 * (1 << k);

                // k 0..3 map to bits 0..3, and k 4..7 map back down to bits 3..0 (k = 5 becomes 1
                // ^ 3 = 2, weight 4).
                case 1024:
                    j = k & 3 ^ ((k & 4) == 0 ? 0 : 3);
                    return 1 << j;

                // The low byte gets bit min(k, 11 - k), so positions 0..5 and 11..6 mirror each
                // other. Two high-byte bits are added per position. Example k = 3: 1024 + 2048 + 8
                // = 3080.
                case 2048:
                    i = 1 << (k > 5 ? 11 - k : k);
                    j = i1 * 1;
                    int j1 = i1 * 2;
                    int k1 = i1 * 4;
                    int l1 = i1 * 8;
                    switch (k) {
                        case 0:
                            return j + k1 + i;

                        case 1:
                        case 10:
                            return j + j1 + i;

                        case 2:
                        case 9:
                            return j1 + k1 + i;

                        case 3:
                        case 8:
                            return k1 + l1 + i;

                        case 4:
                        case 7:
                            return j1 + l1 + i;

                        case 5:
                            return j + l1 + i;

                        case 6:
                            return j + l1 + i;

                        case 11:
                            return j + k1 + i;
                    }
                    // fall through

                default:
                    // Any other configuration value, and k outside 0..11 in the 2048 case, gives
                    // weight 0.
                    return 0;
            }
        }

        public double getValueAt(int i, int j, int k) {
            return bondAngle(i, j, k, null);
        }
        public SelectionMolecule molecule;
        Stopper timer;
        public int atomCount;
        public int atomicNumbers[];
        public int atomFlags[];
        public double coords[][];
        public int atomDegrees[];
        public int activeIndex;
        public int bondCount;
        public int bondFlags[];
        public int bondAtoms[][];
        public double bondLengths[];
        public int neighbors[][];
        public int neighborBonds[][];
        public int bondIndex[][];
        public double forcedAngles[][];
        public int angleFirstAtoms[][];
        public int angleLastAtoms[][];
        public int atomSubsets[][];
        public int rings[][];
        public int ringFlags[];
        public int altIndices[][];
        public int altValues[];
        public int atomRings[][];
        public int atomRingBonds[][];
        public int auxMatrix3[][];
        public int bondRings[][];
        StereoCriteriaList stereoCriteria;
        boolean inPrintMode;
        myList listHolder;
        int atomMap[];
        double bondAngleCache[][];
        double atomVdw[];
        int atomDegree[];
        double coordDeltas[][];
        int atomNumbersAll[];
        int atomHydrogens[];
        int atomCharge[];
        public int bondTypesAll[];
        public int neighborAtomsAll[][];
        public int neighborBondsAll[][];
        public int neighborBondOrders[][];
    }

    public static class myMoleculeConstants {

        /**
         * ALL_FLAGS covers bits 0 to 4.
         */
        public static final int ALL_FLAGS = 31;
        public static final int BIT0 = 1;
        public static final int BIT1 = 2;
        public static final int BIT2 = 4;
        public static final int BIT3 = 8;
        public static final int BIT4 = 16;
        public static final int BIT5 = 32;
        /**
         * CONFIG_MASK equals 128 + 256 + 512 + 1024 + 2048, the configuration bits that getWeight
         * switches on.
         */
        public static final int CONFIG_MASK = 3968;
        public static final int FLAG_128 = 128;
        public static final int FLAG_256 = 256;
        public static final int FLAG_512 = 512;
        public static final int FLAG_1024 = 1024;
        public static final int FLAG_2048 = 2048;
        /**
         * ATOM_CLASS_MASK equals BIT12 + BIT13.
         */
        public static final int ATOM_CLASS_MASK = 12288;
        public static final int BIT12 = 4096;
        public static final int BIT13 = 8192;
        public static final int BACKBONE_ATOM_FLAG = 12288;
        public static int ATOM_FLAG_1 = 1;
        public static int ATOM_FLAG_2 = 2;
        public static int ATOM_FLAG_4 = 4;
        public static int AROMATIC = 8;
        public static int ATOM_FLAG_16 = 16;
        public static int AROMATIC_FLAG = 32;
        public static int ATOM_FLAG_64 = 64;
        public static int ATOM_FLAG_128 = 128;
        public static int AROMATIC_RING_FLAG = 1;
        public static final int BIT1_COPY = 2;

    }

}
