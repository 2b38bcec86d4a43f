package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

/**
 * Static options below are shared by every instance and by every myMolecule built afterwards.
 */
public class Clean3D extends MarvinModule implements CallbackIface {
    double[][][] coordinateSets;
    /**
     * When true, applyToMolecule clears and recomputes bond stereo flags after writing coordinates
     * back.
     */
    static boolean OPT_killflags = true;
    /**
     * Only the value 1 makes the myMolecule constructor send progress messages through
     * ProgressTool.
     */
    public static int OPT_UI_PROGRESSWINDOW = 1;

    /**
     * Every method here has an empty body, so progress, step and cancel calls have no effect. The
     * state fields are static and shared by all callers.
     */
    public static class ProgressTool {
        static boolean cancelRequested2 = false;
        static boolean cancelRequested = false;
        static boolean finished = false;
        static boolean active = false;
        static FragmentStore activeStore = null;

        public static void logMessage(String msg) {
        }

        public static void setProgress(int value, int max) {
        }

        public static void reset() {
        }

        public static void setStep(int value) {
        }

        public static void startProgress() {
        }

        public static void endProgress() {
        }

        public static void flush() {
        }

        public static void stopTimer() {
        }

        public static void cancelProgress() {
        }

        public interface Pinger {
            void ping();
        }

        public interface Canceller {
            boolean isCancelled();

            boolean isAborted();
        }

        /**
         * Adds a local cancel switch on top of a wrapped canceller. cancel() affects isCancelled
         * only; isAborted always comes from the wrapped one.
         */
        public static class ExtendedCanceller implements Canceller {
            Canceller inner = null;
            boolean cancelled = false;

            public ExtendedCanceller(Canceller canceller) {
                this.inner = canceller;
            }

            public boolean isAborted() {
                return inner.isAborted();
            }

            public void cancel() {
                cancelled = true;
            }

            /**
             * Short-circuits, so the wrapped canceller is not asked once cancel() has been called.
             */
            public boolean isCancelled() {
                return cancelled || inner.isCancelled();
            }

            public Canceller getWrapped() {
                return inner;
            }
        }
    }

    /**
     * CONFIG_MASK is 128|256|512|1024|2048, the neighbour-count bits set on atomFlags.
     * ATOM_CLASS_MASK is BIT12|BIT13, the same value as BACKBONE_ATOM_FLAG. ALL_FLAGS is
     * BIT0..BIT4, the five bond-type bits.
     */
    public static class myMoleculeConstants {
        public static final int ALL_FLAGS = 31;
        public static final int BIT0 = 1;
        public static final int BIT1 = 2;
        public static final int BIT2 = 4;
        public static final int BIT3 = 8;
        public static final int BIT4 = 16;
        public static final int BIT5 = 32;
        public static final int BIT1_COPY = 2;
        /**
         * Used in ringFlags, not bondFlags. ringFlags also gets bit 2 for rings of at most 6
         * atoms.
         */
        public static int AROMATIC_RING_FLAG = 1;
        public static final int CONFIG_MASK = 3968;
        public static final int FLAG_128 = 128;
        public static final int FLAG_256 = 256;
        public static final int FLAG_512 = 512;
        public static final int FLAG_1024 = 1024;
        public static final int FLAG_2048 = 2048;
        public static final int ATOM_CLASS_MASK = 12288;
        public static final int BIT12 = 4096;
        public static final int BIT13 = 8192;
        public static final int BACKBONE_ATOM_FLAG = BIT12 | BIT13;
        /**
         * These are not final but act as bondFlags values. ATOM_FLAG_1, _2 and _4 mark bond types
         * 1, 2 and 3, AROMATIC (8) marks type 4, and ATOM_FLAG_16 marks any other type.
         * Reassigning one changes the encoding for every later molecule.
         */
        public static int ATOM_FLAG_1 = BIT0;
        public static int ATOM_FLAG_2 = BIT1;
        public static int ATOM_FLAG_4 = BIT2;
        public static int AROMATIC = BIT3;
        public static int ATOM_FLAG_16 = BIT4;
        /**
         * AROMATIC_FLAG (32) is OR-ed onto every ring bond. ATOM_FLAG_64 is added for rings of at
         * most 6 atoms and ATOM_FLAG_128 for rings of 7 to 9.
         */
        public static int AROMATIC_FLAG = BIT5;
        public static int ATOM_FLAG_64 = 64;
        public static int ATOM_FLAG_128 = 128;
    }

    /**
     * Accumulates wall-clock milliseconds across start/stop cycles. start() and stop() are no-ops
     * when already running or already stopped.
     */
    public static class Stopper {
        long startTime = 0L;
        long elapsed = 0L;
        boolean stopped = true;

        public void start() {
            if (stopped) {
                startTime = System.currentTimeMillis();
                stopped = false;
            }
        }

        public Stopper() {
            start();
        }

        public Stopper(boolean z) {
            if (z) {
                start();
            }
        }

        /**
         * While running, this includes the interval since the last start().
         */
        public long getElapsed() {
            return stopped ? elapsed : elapsed + System.currentTimeMillis() - startTime;
        }

        /**
         * Returns the total over all runs, not just the last one.
         */
        public long stop() {
            if (!stopped) {
                stopped = true;
                elapsed += System.currentTimeMillis() - startTime;
            }
            return elapsed;
        }
    }

    /**
     * All per-atom and per-bond arrays use the clone's atom and bond indices. These are assumed to
     * match the wrapped molecule's indices, because stereo reads and applyToMolecule index the
     * original with them.
     */
    public static class myMolecule implements Opt3D.MolCT {
        public SelectionMolecule molecule = null;
        Stopper timer = null;
        public int atomCount = 0;
        public int[] atomicNumbers = null;
        public int[] atomFlags = null;
        public double[][] coords = null;
        public int[] atomDegrees = null;
        public int activeIndex = -1;
        public int bondCount = 0;
        public int[] bondFlags = null;
        public int[][] bondAtoms = null;
        public double[] bondLengths = null;
        public int[][] neighbors = null;
        public int[][] neighborBonds = null;
        public int[][] bondIndex = null;
        public int[][] angleFirstAtoms = null;
        public int[][] angleLastAtoms = null;
        public int[][] atomSubsets = null;
        public int[][] rings = null;
        public int[] ringFlags = null;
        public int[][] altIndices = null;
        public int[][] atomRings = null;
        public int[][] atomRingBonds = null;
        public int[][] auxMatrix3 = null;
        public int[][] bondRings = null;
        StereoCriteriaList stereoCriteria = null;
        double[] atomVdw = null;
        int[] atomDegree = null;
        double[][] coordDeltas = null;
        int[] atomHydrogens = null;
        int[] atomCharge = null;
        public int[][] neighborBondsAll = null;
        public int[][] neighborBondOrders = null;

        public myMolecule(SelectionMolecule selectionMolecule, debugPrintout debugprintout) {
            boolean z;
            if (debugprintout != null) {
                debugprintout.beginSection("myMolecule constructor");
            }
            molecule = selectionMolecule;
            // Bond retyping, aromatization and hybridization are applied to the clone only. The
            // original's dimension is changed only for a while and then restored.
            SelectionMolecule selectionMolecule2 = (SelectionMolecule) selectionMolecule.clone();
            for (int i = 0; i < selectionMolecule2.getBondCount(); i++) {
                MolBond bond = selectionMolecule2.getBond(i);
                int type = bond.getType();
                // Bond types 0, 5 and 6 are treated as single before aromatization.
                if (type == 0 || type == 6 || type == 5) {
                    type = 1;
                }
                bond.setType(type);
            }
            if (OPT_UI_PROGRESSWINDOW == 1) {
                ProgressTool.logMessage("Start aromata");
            }
            timer = new Stopper();
            // The timer measures aromatization alone.
            selectionMolecule2.aromatize(true);
            timer.stop();
            if (OPT_UI_PROGRESSWINDOW == 1) {
                ProgressTool.logMessage("Aromata OK");
            }
            // Runs after aromatize so that type-4 bonds produced by it already drive the
            // hybridization states.
            assignHybridization(selectionMolecule2);
            atomCount = selectionMolecule2.getAtomCount();
            atomicNumbers = new int[atomCount];
            atomFlags = new int[atomCount];
            coords = new double[atomCount][3];
            atomDegrees = new int[atomCount];
            selectionMolecule2.getGrinv(atomDegrees, true);
            for (int i2 = 0; i2 < atomCount; i2++) {
                atomicNumbers[i2] = selectionMolecule2.getAtom(i2).getAtno();
                // Hybridization state 1→2, 2→4, 3→8, 4→16, anything else→1. After
                // assignHybridization, no atom is left at state 0.
                atomFlags[i2] = selectionMolecule2.getAtom(i2).getHybridizationState() == 1 ? 2 : selectionMolecule2.getAtom(i2).getHybridizationState() == 2 ? 4 : selectionMolecule2.getAtom(i2).getHybridizationState() == 3 ? 8 : selectionMolecule2.getAtom(i2).getHybridizationState() == 4 ? 16 : 1;
                coords[i2][0] = selectionMolecule2.getAtom(i2).getX();
                coords[i2][1] = selectionMolecule2.getAtom(i2).getY();
                coords[i2][2] = selectionMolecule2.getAtom(i2).getZ();
            }
            bondCount = selectionMolecule2.getBondCount();
            bondFlags = new int[bondCount];
            bondAtoms = new int[2][bondCount];
            bondLengths = new double[bondCount];
            neighbors = selectionMolecule2.getCtab();
            // Exactly one neighbour-count bit is set: ≤4→128, 5→256, 6→512, 7–8→1024, ≥9→2048.
            for (int i3 = 0; i3 < atomCount; i3++) {
                int length = neighbors[i3].length;
                if (length <= 4) {
                    atomFlags[i3] = atomFlags[i3] | 128;
                } else if (length == 5) {
                    atomFlags[i3] = atomFlags[i3] | 256;
                } else if (length == 6) {
                    atomFlags[i3] = atomFlags[i3] | 512;
                } else if (length <= 8) {
                    atomFlags[i3] = atomFlags[i3] | 1024;
                } else {
                    atomFlags[i3] = atomFlags[i3] | 2048;
                }
            }
            for (int i4 = 0; i4 < bondCount; i4++) {
                bondAtoms[0][i4] = selectionMolecule2.indexOf(selectionMolecule2.getBond(i4).getAtom1());
                bondAtoms[1][i4] = selectionMolecule2.indexOf(selectionMolecule2.getBond(i4).getAtom2());
                bondFlags[i4] = selectionMolecule2.getBond(i4).getType() == 1 ? myMoleculeConstants.ATOM_FLAG_1 : selectionMolecule2.getBond(i4).getType() == 2 ? myMoleculeConstants.ATOM_FLAG_2 : selectionMolecule2.getBond(i4).getType() == 3 ? myMoleculeConstants.ATOM_FLAG_4 : selectionMolecule2.getBond(i4).getType() == 4 ? myMoleculeConstants.AROMATIC : myMoleculeConstants.ATOM_FLAG_16;
            }
            // The criteria list is sized for at most 10 entries up front.
            stereoCriteria = new StereoCriteriaList(Math.min(10, atomCount));
            int dim = selectionMolecule.getDim();
            // The original is read with dimension 0 during the stereo and parity reads, then
            // restored at the setDim(dim) call below.
            selectionMolecule.setDim(0);
            // Bond i5 of the original is paired with the clone's endpoints i6 and i7, which relies
            // on identical bond order in both.
            for (int i5 = 0; i5 < bondCount; i5++) {
                int i6 = bondAtoms[0][i5];
                int i7 = bondAtoms[1][i5];
                MolBond bond2 = selectionMolecule.getBond(i5);
                MolAtom cTAtom1 = bond2.getCTAtom1();
                MolAtom cTAtom4 = bond2.getCTAtom4();
                if (cTAtom1 != null && cTAtom4 != null) {
                    int indexOf = selectionMolecule.indexOf(cTAtom1);
                    int indexOf2 = selectionMolecule.indexOf(cTAtom4);
                    // Only bonds with exactly one of bits 32 and 64 set produce criteria. If both
                    // or neither are set, the bond is skipped.
                    int i8 = bond2.getFlags() & 96;
                    if (i8 == 64 || i8 == 32) {
                        boolean z2 = i8 == 64;
                        boolean z3 = i8 == 32;
                        for (int i9 = 0; i9 < neighbors[i6].length; i9++) {
                            int i10 = neighbors[i6][i9];
                            for (int i11 = 0; i11 < neighbors[i7].length; i11++) {
                                int i12 = neighbors[i7][i11];
                                // Pairs that use the bond's own partner atom are not ligands and
                                // are skipped.
                                if (i10 != i7 && i12 != i6) {
                                    if (i10 == indexOf && i12 == indexOf2) {
                                        z = false;
                                    } else if (i10 == indexOf2 && i12 == indexOf) {
                                        z = false;
                                    } else {
                                        z = i10 == indexOf || i12 == indexOf2 || i10 == indexOf2 || i12 == indexOf;
                                    }
                                    // only one of the two ligands is a reference atom: the criterion is inverted
                                    boolean ordered = z ? !z2 : z2;
                                    // z2 and z3 always differ, so exactly one of ordered and
                                    // unordered is true. Every ligand pair therefore adds exactly
                                    // one criterion.
                                    boolean unordered = z ? !z3 : z3;
                                    if (unordered) {
                                        stereoCriteria.addUnorderedItem(i10, i6, i7, i12);
                                    }
                                    if (ordered) {
                                        stereoCriteria.addOrderedItem(i10, i6, i7, i12);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int i13 = 0; i13 < atomCount; i13++) {
                int parity = selectionMolecule.getParity(i13);
                // Parities 32 and 16 give paired and paired-list criteria. The boolean array marks
                // neighbours that are hydrogens with mass number 0.
                if (parity == 32 || parity == 16) {
                    boolean[] zArr = new boolean[neighbors[i13].length];
                    for (int i14 = 0; i14 < zArr.length; i14++) {
                        if (selectionMolecule.getAtom(neighbors[i13][i14]).getAtno() == 1 && selectionMolecule.getAtom(neighbors[i13][i14]).getMassno() == 0) {
                            zArr[i14] = true;
                        }
                    }
                    if (parity == 32) {
                        stereoCriteria.addPairedItem(i13, neighbors[i13], zArr);
                    }
                    if (parity == 16) {
                        stereoCriteria.addPairedListItem(i13, neighbors[i13], zArr);
                    }
                    // Atom bit 32 marks atoms that received a parity criterion.
                    atomFlags[i13] = atomFlags[i13] | 32;
                }
            }
            // Desired lengths are taken in 3D. calcDreidingLengths later overwrites every entry.
            selectionMolecule2.setDim(3);
            for (int i15 = 0; i15 < bondCount; i15++) {
                bondLengths[i15] = selectionMolecule2.getDesiredLength(selectionMolecule2.getBond(i15));
            }
            selectionMolecule.setDim(dim);
            neighborBonds = new int[neighbors.length][];
            for (int i16 = 0; i16 < neighborBonds.length; i16++) {
                neighborBonds[i16] = new int[neighbors[i16].length];
            }
            // neighborBonds[a][k] is the bond joining a to neighbors[a][k]. Each bond fills one
            // slot at each end.
            for (int i17 = 0; i17 < bondCount; i17++) {
                for (int i18 = 0; i18 < 2; i18++) {
                    int i19 = bondAtoms[1 - i18][i17];
                    int i20 = bondAtoms[i18][i17];
                    int i21 = 0;
                    while (i21 < neighborBonds[i19].length && neighbors[i19][i21] != i20) {
                        i21++;
                    }
                    if (i21 == neighborBonds[i19].length) {
                        // If the partner is missing from the neighbour list, only a message is
                        // printed and construction continues.
                        System.err.println("CRITICAL ERROR IN MOLECULE CONSISTENCE");
                    } else {
                        neighborBonds[i19][i21] = i17;
                    }
                }
            }
            // Dense atom-by-atom lookup, where -1 means not bonded. It costs atomCount² ints; for
            // example, 1000 atoms take 1,000,000 ints.
            bondIndex = new int[atomCount][atomCount];
            for (int i22 = 0; i22 < atomCount; i22++) {
                for (int i23 = 0; i23 < atomCount; i23++) {
                    bondIndex[i22][i23] = -1;
                }
            }
            for (int i24 = 0; i24 < bondCount; i24++) {
                bondIndex[bondAtoms[0][i24]][bondAtoms[1][i24]] = i24;
                bondIndex[bondAtoms[1][i24]][bondAtoms[0][i24]] = i24;
            }
            if (debugprintout != null) {
                debugprintout.beginSection("Entering SSSR hack");
            }
            rings = expandRings(selectionMolecule2, debugprintout);
            if (debugprintout != null) {
                debugprintout.endSection();
            }
            ringFlags = new int[rings.length];
            for (int i25 = 0; i25 < rings.length; i25++) {
                // Every ring bond gets AROMATIC_FLAG, plus a size bit for rings of 9 atoms or
                // fewer.
                int i26 = myMoleculeConstants.AROMATIC_FLAG;
                if (rings[i25].length <= 6) {
                    i26 |= myMoleculeConstants.ATOM_FLAG_64;
                    ringFlags[i25] = ringFlags[i25] | 2;
                } else if (rings[i25].length <= 9) {
                    i26 |= myMoleculeConstants.ATOM_FLAG_128;
                }
                for (int i27 = 0; i27 < rings[i25].length; i27++) {
                    // The modulo pairs the last ring atom with the first, so the closing bond is
                    // included. Consecutive atoms with no bond (-1) are skipped.
                    int i28 = bondIndex[rings[i25][i27]][rings[i25][(i27 + 1) % rings[i25].length]];
                    if (i28 >= 0) {
                        bondFlags[i28] = bondFlags[i28] | i26;
                    }
                }
            }
            for (int i29 = 0; i29 < rings.length; i29++) {
                boolean z4 = true;
                int i30 = 0;
                while (true) {
                    if (i30 >= rings[i29].length) {
                        break;
                    }
                    // A ring gets AROMATIC_RING_FLAG only if every bond, including the closing
                    // bond from the last atom to the first, has the AROMATIC bond bit.
                    if (!hasFlag(bondFlags[bondIndex[rings[i29][i30 == 0 ? rings[i29].length - 1 : i30 - 1]][rings[i29][i30]]], myMoleculeConstants.AROMATIC)) {
                        z4 = false;
                        break;
                    }
                    i30++;
                }
                if (z4) {
                    ringFlags[i29] = ringFlags[i29] | myMoleculeConstants.AROMATIC_RING_FLAG;
                }
            }
            assignForcedAngles(debugprintout);
            // Groups rings that share at least one atom, whether fused or spiro, into numbered
            // systems. The array maps each atom to its system, with -1 meaning in no ring. For
            // example, naphthalene's two rings form one system, while biphenyl's form two.
            int[] iArr = new int[atomCount];
            for (int i31 = 0; i31 < iArr.length; i31++) {
                iArr[i31] = -1;
            }
            boolean[] zArr2 = new boolean[rings.length];
            for (int i32 = 0; i32 < zArr2.length; i32++) {
                zArr2[i32] = false;
            }
            int i33 = 0;
            for (int i34 = 0; i34 < rings.length; i34++) {
                if (!zArr2[i34]) {
                    zArr2[i34] = true;
                    for (int i35 = 0; i35 < rings[i34].length; i35++) {
                        iArr[rings[i34][i35]] = i33;
                    }
                    boolean z5 = true;
                    // Sweeps repeat until a full pass absorbs no ring, so chains of rings joined
                    // through later rings are still merged.
                    while (z5) {
                        z5 = false;
                        for (int i36 = 0; i36 < rings.length; i36++) {
                            if (!zArr2[i36]) {
                                boolean z6 = false;
                                for (int i37 = 0; i37 < rings[i36].length; i37++) {
                                    // Any label counts. Rings touching an earlier system were
                                    // already absorbed when that system was built, so only the
                                    // current system can match here.
                                    if (iArr[rings[i36][i37]] != -1) {
                                        z6 = true;
                                        z5 = true;
                                    }
                                }
                                if (z6) {
                                    zArr2[i36] = true;
                                    for (int i38 = 0; i38 < rings[i36].length; i38++) {
                                        iArr[rings[i36][i38]] = i33;
                                    }
                                }
                            }
                        }
                    }
                    i33++;
                }
            }
            // altIndices[g] lists, in ascending order, the ring indices of system g. It is built
            // in two passes: count first, then fill.
            altIndices = new int[i33][];
            for (int i39 = 0; i39 < i33; i39++) {
                int i40 = 0;
                for (int i41 = 0; i41 < rings.length; i41++) {
                    // A ring's system is read from its first atom. Every atom of a ring carries
                    // the same label.
                    if (iArr[rings[i41][0]] == i39) {
                        i40++;
                    }
                }
                altIndices[i39] = new int[i40];
                int i42 = 0;
                for (int i43 = 0; i43 < rings.length; i43++) {
                    if (iArr[rings[i43][0]] == i39) {
                        altIndices[i39][i42] = i43;
                        i42++;
                    }
                }
            }
            // assignLigandPermutations skips every atom while atomRings is still null.
            // calcDreidingLengths runs last and replaces all bond lengths.
            buildRingIndex();
            flagRingBonds();
            resetAtomClassification();
            assignLigandPermutations(debugprintout);
            calcDreidingLengths(debugprintout);
            if (debugprintout != null) {
                debugprintout.endSection();
            }
        }

        /**
         * buildGraph runs before the Dreiding object is built. Each bond's length then comes from
         * the Dreiding value for its atom pair.
         */
        void calcDreidingLengths(debugPrintout debugprintout) {
            if (debugprintout != null) {
                debugprintout.beginSection("Invoke Dreiding constructor");
            }
            buildGraph();
            Opt3D.Dreiding dreiding = new Opt3D.Dreiding(this, debugprintout);
            if (debugprintout != null) {
                debugprintout.endSection();
            }
            for (int i = 0; i < bondCount; i++) {
                double c = dreiding.getBondLength(bondAtoms[0][i], bondAtoms[1][i]);
                bondLengths[i] = c;
            }
        }

        /**
         * Candidates are bonds with the AROMATIC bit that lie in no ring already flagged aromatic.
         * Each ring containing such a bond is flagged aromatic if isFlag8Set holds for all its
         * atoms. Flags are only added here, never removed.
         */
        void flagRingBonds() {
            boolean[] zArr = new boolean[bondCount];
            for (int i = 0; i < bondCount; i++) {
                if (hasFlag(bondFlags[i], myMoleculeConstants.AROMATIC)) {
                    zArr[i] = true;
                }
            }
            for (int i2 = 0; i2 < rings.length; i2++) {
                if ((ringFlags[i2] & myMoleculeConstants.AROMATIC_RING_FLAG) != 0) {
                    for (int i3 = 0; i3 < rings[i2].length; i3++) {
                        int i4 = rings[i2][i3];
                        zArr[bondIndex[i4][rings[i2][(i3 + 1) % rings[i2].length]]] = false;
                    }
                }
            }
            for (int i5 = 0; i5 < bondCount; i5++) {
            }
            for (int i6 = 0; i6 < bondCount; i6++) {
                if (zArr[i6]) {
                    for (int i7 = 0; i7 < bondRings[i6].length; i7++) {
                        boolean z = true;
                        int i8 = bondRings[i6][i7];
                        for (int i9 = 0; i9 < rings[i8].length; i9++) {
                            if (!isFlag8Set(rings[i8][i9])) {
                                z = false;
                            }
                        }
                        if (z) {
                            ringFlags[i8] = ringFlags[i8] | myMoleculeConstants.AROMATIC_RING_FLAG;
                        }
                    }
                }
            }
        }

        /**
         * Copies coordinates onto the original molecule by index. Nothing happens when molecule is
         * null.
         */
        void applyToMolecule() {
            if (molecule != null) {
                for (int i = 0; i < atomCount; i++) {
                    MolAtom atom = molecule.getAtom(i);
                    atom.setX(coords[i][0]);
                    atom.setY(coords[i][1]);
                    atom.setZ(coords[i][2]);
                }
                if (OPT_killflags) {
                    // Mask 24 covers bits 8 and 16, which are cleared on every bond before stereo
                    // is recomputed.
                    int i2 = 24;
                    for (int i3 = 0; i3 < molecule.getBondCount(); i3++) {
                        molecule.getBond(i3).setFlags(0, i2);
                    }
                    for (int i4 = 0; i4 < molecule.getBondCount(); i4++) {
                        MolBond bond = molecule.getBond(i4);
                        if (bond.getType() != 1 && bond.getType() != 3) {
                            // Only bonds other than single and triple get calcStereo2's result. It
                            // is written under mask 448|56 = 504, bits 8 through 256, which
                            // includes the bits just cleared.
                            bond.setFlags(bond.calcStereo2(), 448 | 56);
                        }
                    }
                }
            }
        }

        /**
         * Sets a state only on atoms still at 0, so the first bond seen decides. An aromatic bond
         * gives 3 and a triple bond gives 2. A double bond gives 2 if hasTwoDoubleBonds, otherwise
         * 3. All remaining atoms get 4. The molecule passed in is modified.
         */
        public static void assignHybridization(SelectionMolecule selectionMolecule) {
            int edgeCount = selectionMolecule.getEdgeCount();
            int nodeCount = selectionMolecule.getNodeCount();
            for (int i = 0; i < edgeCount; i++) {
                MolBond bond = selectionMolecule.getBond(i);
                if (bond.getType() == 4) {
                    MolAtom molAtom = (MolAtom) bond.getNode1();
                    MolAtom molAtom2 = (MolAtom) bond.getNode2();
                    if (molAtom.getHybridizationState() == 0) {
                        molAtom.setHybridizationState(3);
                    }
                    if (molAtom2.getHybridizationState() == 0) {
                        molAtom2.setHybridizationState(3);
                    }
                }
                if (bond.getType() == 3) {
                    MolAtom molAtom3 = (MolAtom) bond.getNode1();
                    MolAtom molAtom4 = (MolAtom) bond.getNode2();
                    if (molAtom3.getHybridizationState() == 0) {
                        molAtom3.setHybridizationState(2);
                    }
                    if (molAtom4.getHybridizationState() == 0) {
                        molAtom4.setHybridizationState(2);
                    }
                }
                if (bond.getType() == 2) {
                    MolAtom molAtom5 = (MolAtom) bond.getNode1();
                    MolAtom molAtom6 = (MolAtom) bond.getNode2();
                    if (molAtom5.getHybridizationState() == 0) {
                        if (hasTwoDoubleBonds(molAtom5)) {
                            molAtom5.setHybridizationState(2);
                        } else {
                            molAtom5.setHybridizationState(3);
                        }
                    }
                    if (molAtom6.getHybridizationState() == 0) {
                        if (hasTwoDoubleBonds(molAtom6)) {
                            molAtom6.setHybridizationState(2);
                        } else {
                            molAtom6.setHybridizationState(3);
                        }
                    }
                }
            }
            for (int i2 = 0; i2 < nodeCount; i2++) {
                MolAtom atom = selectionMolecule.getAtom(i2);
                if (atom.getHybridizationState() == 0) {
                    atom.setHybridizationState(4);
                }
            }
            int[][] ctab = selectionMolecule.getCtab();
            for (int i3 = 0; i3 < nodeCount; i3++) {
                MolAtom molAtom7 = (MolAtom) selectionMolecule.getNode(i3);
                int atno = molAtom7.getAtno();
                // A state-4 N or O bonded to a state-3 carbon that has a double bond to a state-3
                // oxygen is raised to 3. Examples are the N of an amide and the single-bonded O of
                // an ester.
                if (molAtom7.getHybridizationState() == 4 && (atno == 7 || atno == 8)) {
                    for (int i4 = 0; i4 < ctab[i3].length; i4++) {
                        MolAtom molAtom8 = (MolAtom) selectionMolecule.getNode(ctab[i3][i4]);
                        int atno2 = molAtom8.getAtno();
                        if (molAtom8.getHybridizationState() == 3 && atno2 == 6) {
                            int bondCount = molAtom8.getBondCount();
                            for (int i5 = 0; i5 < bondCount; i5++) {
                                MolBond bond2 = molAtom8.getBond(i5);
                                if (bond2.getType() == 2) {
                                    MolAtom molAtom9 = null;
                                    if (bond2.getAtom1() == molAtom8) {
                                        molAtom9 = bond2.getAtom2();
                                    } else if (bond2.getAtom2() == molAtom8) {
                                        molAtom9 = bond2.getAtom1();
                                    } else {
                                        System.err.println("Consystency error in SelectionMolecule");
                                    }
                                    if (molAtom9 != null) {
                                        int atno3 = molAtom9.getAtno();
                                        if (molAtom9.getHybridizationState() == 3 && atno3 == 8) {
                                            molAtom7.setHybridizationState(3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Counts ligand pairs whose getValueAt with atom i in the middle exceeds 130.0. A null
         * pair list counts 0.
         */
        int countClashes(int i, int[][] iArr) {
            if (iArr == null) {
                return 0;
            }
            int i2 = 0;
            for (int i3 = 0; i3 < iArr.length; i3++) {
                if (getValueAt(iArr[i3][0], i, iArr[i3][1]) > 130.0d) {
                    i2++;
                }
            }
            return i2;
        }

        /**
         * Applies only to atoms with more than 4 ligands that lie in at least one ring of fewer
         * than 7 atoms. Each such ring contributes the pair from atomRingBonds and auxMatrix3 at
         * the same position. atomSubsets is allocated lazily, and other atoms keep a null entry.
         */
        void assignLigandPermutations(debugPrintout debugprintout) {
            if (debugprintout != null) {
                debugprintout.printCentered("Assign ligand permutations for HOP ligands");
            }
            for (int i = 0; i < atomCount; i++) {
                int[][] iArr = null;
                int degree = getDegree(i);
                if (degree > 4) {
                    if (debugprintout != null) {
                        debugprintout.printBold(new StringBuffer().append("Atom ").append(i).append(" has ").append(degree).append(" ligands").toString());
                    }
                    if (atomRings != null && atomRings[i] != null && atomRings[i].length > 0) {
                        int i2 = 0;
                        for (int i3 = 0; i3 < atomRings[i].length; i3++) {
                            if (rings[atomRings[i][i3]].length < 7) {
                                i2++;
                            }
                        }
                        if (i2 > 0) {
                            if (debugprintout != null) {
                                debugprintout.print(new StringBuffer().append("Small held ring count: ").append(i2).toString());
                            }
                            iArr = new int[i2][];
                            int i4 = 0;
                            for (int i5 = 0; i5 < atomRings[i].length; i5++) {
                                if (rings[atomRings[i][i5]].length < 7) {
                                    iArr[i4] = new int[2];
                                    iArr[i4][0] = atomRingBonds[i][i5];
                                    iArr[i4][1] = auxMatrix3[i][i5];
                                    i4++;
                                }
                            }
                            if (debugprintout != null) {
                                debugprintout.println("Small held ring ligand pairs:");
                                for (int i6 = 0; i6 < iArr.length; i6++) {
                                    debugprintout.println(new StringBuffer().append(iArr[i6][0]).append("-").append(iArr[i6][1]).toString());
                                }
                            }
                            if (atomSubsets == null) {
                                atomSubsets = new int[atomCount][];
                            }
                            // The search starts from the identity permutation 0..degree-1.
                            atomSubsets[i] = new int[degree];
                            for (int i7 = 0; i7 < atomSubsets[i].length; i7++) {
                                atomSubsets[i][i7] = i7;
                            }
                            int countClashes = countClashes(i, iArr);
                            int[] iArr2 = new int[atomSubsets[i].length];
                            System.arraycopy(atomSubsets[i], 0, iArr2, 0, iArr2.length);
                            if (debugprintout != null) {
                                debugprintout.println(new StringBuffer().append("Default permutation, ops=").append(countClashes).toString());
                                debugprintout.printIntVector(iArr2);
                            }
                            boolean z = true;
                            // Hill climbing over single swaps. The first swap that lowers the
                            // count is kept and the search restarts. It stops at count 0 or when
                            // no swap helps. The count strictly drops each round, so the loop
                            // ends. For degree 5, a round tries up to 10 swaps.
                            while (true) {
                                if (!z) {
                                    break;
                                }
                                z = false;
                                if (countClashes == 0) {
                                    break;
                                }
                                if (debugprintout != null) {
                                    debugprintout.println(new StringBuffer().append("ops=").append(countClashes).append(", look for better").toString());
                                }
                                int i8 = 0;
                                while (true) {
                                    if (i8 >= iArr2.length - 1) {
                                        break;
                                    }
                                    int i9 = i8 + 1;
                                    while (true) {
                                        if (i9 >= iArr2.length) {
                                            break;
                                        }
                                        // Each trial starts from the best permutation so far,
                                        // which the copy array keeps.
                                        System.arraycopy(iArr2, 0, atomSubsets[i], 0, iArr2.length);
                                        int i10 = atomSubsets[i][i8];
                                        atomSubsets[i][i8] = atomSubsets[i][i9];
                                        atomSubsets[i][i9] = i10;
                                        int countClashes2 = countClashes(i, iArr);
                                        if (debugprintout != null) {
                                            debugprintout.println(new StringBuffer().append("ops=").append(countClashes2).toString());
                                            debugprintout.printIntVector(atomSubsets[i]);
                                        }
                                        if (countClashes2 < countClashes) {
                                            countClashes = countClashes2;
                                            System.arraycopy(atomSubsets[i], 0, iArr2, 0, iArr2.length);
                                            z = true;
                                            break;
                                        }
                                        i9++;
                                    }
                                    if (!z) {
                                        i8++;
                                    } else {
                                        break;
                                    }
                                }
                                if (debugprintout != null && z) {
                                    debugprintout.println(new StringBuffer().append("New, better permutation, ops=").append(countClashes).toString());
                                    debugprintout.printIntVector(atomSubsets[i]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
