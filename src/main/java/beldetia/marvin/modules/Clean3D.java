package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import java.util.Vector;

public class Clean3D extends MarvinModule implements CallbackIface {
    public static class ProgressTool {
        static boolean cancelRequested2 = false;
        static boolean cancelRequested = false;
        static boolean finished = false;
        static boolean active = false;
        static FragmentStore activeStore = null;

        public static void logMessage(String message) {
        }

        public static void setProgress(int step,int stepEnd) {
        }

        public static void setStep(int step) {
        }

        public static void reset() {
        }

        public static void startProgress() {
        }

        public static void endProgress() {
        }

        public static void cancelProgress() {
        }

        public static void flush() {
        }

        public static void stopTimer() {
        }

	    /** simple cancel interface */
	    public interface Canceller {
	        boolean isCancelled();
            boolean isAborted();
	    }

        public interface Pinger {
            void ping();
        }

        /** wraps a Canceller and extends it with a cancel() method and state */
        public static class ExtendedCanceller implements Canceller {
            Canceller inner = null;
            boolean cancelled = false;

            public ExtendedCanceller(Canceller inner) {
                this.inner = inner;
            }

            /**
             * Abort is never set locally, only delegated. A null inner makes this and isCancelled
             * (before cancel()) throw.
             */
            public boolean isAborted() {
    	        return this.inner.isAborted();
    	    }

            public void cancel() {
                cancelled = true;
            }

            /**
             * The local flag short-circuits, so the wrapped canceller is queried only while
             * cancel() has not been called. cancel() cannot be undone.
             */
            public boolean isCancelled() {
                return cancelled || inner.isCancelled();
            }

            public Canceller getWrapped() {
                return inner;
            }
        }
    }

    public static class BooleanBuffer {
        public boolean value = false;
    }

    public static class IntegerBuffer {
        public int value;
    }

    public static class Stopper {
        long startTime = 0;
        long elapsed = 0;
        boolean stopped = true;

        /**
         * A second start() while running does nothing, so the current interval is not reset.
         */
        public void start() {
            if (stopped) {
                startTime = System.currentTimeMillis();
                stopped = false;
            }
        }

        /**
         * Starts timing immediately. Use Stopper(false) to create it stopped.
         */
        public Stopper() {
            start();
        }

        public Stopper(boolean startAtOnce) {
            if (startAtOnce) {
                start();
            }
        }

        /**
         * While running, the open interval is added to the accumulated total. For example, 300 ms
         * from earlier runs plus 50 ms since start() gives 350.
         */
        public long getElapsed() {
            if (stopped) {
                return elapsed;
            } else {
                return elapsed + System.currentTimeMillis() - startTime;
            }
        }

        /**
         * Idempotent: only the first stop after a start adds to elapsed. Every call returns the
         * running total across all start/stop cycles.
         */
        public long stop() {
            if (stopped == false) {
                stopped = true;
                elapsed += System.currentTimeMillis() - startTime;
            }
            return elapsed;
        }
    }

    static final double LINEAR = Math.PI;
    static final double TRIGONAL = Math.PI * 2.0 / 3.0;
    /**
     * Radians, about 109.47 degrees, i.e. arccos(-1/3). All angle constants here are in radians.
     */
    static final double TETRAHEDRAL = 1.9106119;
    static final double TRIGONAL_BIPYRAMIDAL_1 = Math.PI / 2.0;
    static final double TRIGONAL_BIPYRAMIDAL_2 = Math.PI * 2.0 / 3.0;
    static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
    static final double OCTAHEDRAL_1 = Math.PI / 2.0;
    static final double OCTAHEDRAL_2 = Math.PI;

    static final int AROMATIC = 4;
    static final int SINGLE_OR_AROMATIC = 6;
    static final int DOUBLE_OR_AROMATIC = 7;
    static final int SINGLE_OR_DOUBLE = 5;
    static final int SINGLE = 1;
    static final int DOUBLE = 2;
    static final int TRIPLE = 3;

    static final int CIS = 1 << 6;
    static final int TRANS = 1 << 5;
    /**
     * 504 = binary 111111000, bits 3 to 8, which includes CIS (bit 6) and TRANS (bit 5).
     */
    static final int STEREO_MASK = 504;

    static final int PARITY_EVEN = 1 << 5;
    static final int PARITY_ODD = 1 << 4;
    /**
     * 112 = binary 1110000, bits 4 to 6, exactly PARITY_ODD | PARITY_EVEN | PARITY_UNSPEC.
     */
    static final int PARITY_MASK = 112;
    /** no parity is specified */
    static final int PARITY_UNSPEC = 1 << 6;

    static final double EPS = 0.0001;
    static final double EPSSQRT = 0.01;
    static final double EPSMETRIDCHECK = 0.01;
    static final double MINMET = 1;
    static final double MINORTHOGONALCANDIDATE = 0.2;

    static final double MIND2RES = 1;
    static final double SINGULARTRANS = 2;

    boolean DOOPTIMIZE = true;
    boolean SKIPFINALOPT = false;
    boolean KILLOVERDIM = false;
    boolean DOPARTIALOPT = true;
    boolean DOREARRANGE = true;
    int PSEQGENSTRAT = 1;
    boolean preoptAnytime = true;

    int OPT_TO_USE = 48;
    boolean NEWREFINE = false;
    boolean performanceLog = false;

    boolean debugInitiated = false;
    boolean DreidingAfterClean = false;
    boolean JustDreiding = false;
    double[][][] M;
    Molecule orig;
    Molecule orig_clone = null;
    MoleculeGraph ORIG;
    SelectionMolecule molfrag;

    public static boolean disableDevelFeatures = false;

    public static ProgressObserver po = null;
	public static ProgressTool.ExtendedCanceller cleanCanceller = null;
    /**
     * public static variable. Time limit to get out of the clean3d. NOT
     * EXACT!!! Not a real timeout, but system time based comparison.
     */
    public static long OPT_timelimit = 0;
    /** User requested a time limit */
    public static boolean OPT_timelimit_given = false; 
    
    /**
     * public static variable. Tells the progress of the clean3D.
     */
    public static int postep = 0;
    /**
     * public static variable. Estimated last progress step.
     */
    public static int pomaxstep = -1;
    /**
     * tells whether the user cancelled clean3D.
     */
    public static final BooleanBuffer pocancelled = new BooleanBuffer();

    boolean OPT_fillMolWithConformers = false;
    boolean OPT_hydrogenize = false;
    boolean OPT_prehydrogenize = false;
    boolean OPT_storetimestamps = false;
    public static Stopper OPT_stoppper_equivalences = null;
    Vector OPT_timestampvector = null;
    static boolean OPT_killflags = true;
    int OPT_cleanerToUse = 0;
    int OPT_clean3Dmolecules = 0;
    int OPT_optimization = 0;
    boolean OPT_CALCENERGY = false;
    boolean OPT_STOREENERGY = false;
    static double OPT_CP_MINMET = 2;
    public static double OPT_CP_MINORTHOCANDIDATE = 0.2;
    public static double OPT_CP_EPS = 0.0001;
    public static boolean OPT_CP_ONETORSION = true;
    public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;
    public static boolean OPT_CP_OPTIMIZEONLYTHELASTRINGCLOSE = false;
    static double OPT_CP_RICT_MAX_DRMSD0 = 20;
    static double OPT_CP_RICT_MAX_DRMSD1 = 100;
    static double OPT_CP_OPTIM_MAX_DDENERGY = 10000;
    public static boolean OPT_CP_NOTORSIONIFDETERMINED = true;
    public static boolean OPT_CP_RICTENABLED = true;
    public static int OPT_UI_PROGRESSWINDOW = 1;
    boolean OPT_UI_OPTIMISER_PAUSED = false;
    public static boolean OPT_UI_NOCHOOSERDIALOG = true;
    public static Tracer cltracer = null;
    public static debugPrintout cldebug = null;
    debugPrintout debug = new debugPrintout();
    public static debugPrintout debug_legacy = null;
    /** debug option: skip the build. */
    boolean OPT_DEBUG_SKIPBUILD = false;
    /** debug option: export the parameter log. */
    boolean OPT_DEBUG_BUILDPARAMLOG = false;
    String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";
    /** debug option: export the final conformers. */
    boolean OPT_DEBUG_WRITEFINALS = false;
    String OPT_DEBUG_FINALSFILEPREFIX = "conformers";
    String OPT_DEBUG_SAMESUFFIX = null;
    String OPT_DEBUG_EXPORTFAILED = "smiles";

    /*
     * optimization tolerances and their names
     */
    public static final double OPT_LIMITS_VALUES[] = { 1.0E-2, 1.0E-3,
            1.0E-4,
            1.0E-5
    };

    /**
     * Parallel to OPT_LIMITS_VALUES, index for index, and padded to equal width. Index 1 is
     * "normal" = 1.0E-3.
     */
    public static final String OPT_LIMITS_NAMES[] = { "very loose ", "normal     ",
            "strict     ", "very strict" };

    /**
     * These are indexes into OPT_LIMITS_VALUES/NAMES and must stay within 0..3.
     */
    public static int OPT_LIMITS_DEFAULT = 1;
    public static int OPT_LIMITS_LASTOPT = 1;
    public static int OPT_LIMITS_LASTOPTCA = 1;
    public static int OPT_LIMITS_PREOPT = 1;
    public static int OPT_LIMITS_FINALOPT = 1;
    public static int ASSIGNEDSTRIDCOUNT = 0;
    boolean OPT_DREIDING = false;              // Use Dreiding Force Field
    boolean OPT_DREIDING_MINKOWSKI = false;    // use L3 Dreiding Minkowski

    boolean DOCLEANFORNON3D = false;
    boolean MERGETOBUILDMOL = false;
    boolean OPT_DF_WRITEALLFINALCONFORMERS = false;

    String debugTab;
    int debugSpaces;
    int debugLevel;
    public static double MINEXT = 0.01;

    /** correct call of MakeCoords() */
    public static final int MAKECOORDS_OK = 1;
    /** main method call failed */
    public static final int MAKECOORDS_FAILED = 2;
    /** main method call was cancelled */
    public static final int MAKECOORDS_CANCELLED = 3;

    /**
     * The counter is static and shared by all instances. Post-increment makes the first ID
     * "uid_0", then "uid_1", and so on.
     */
    public static String getNewStringID() {
		String ret = "uid_"+ ASSIGNEDSTRIDCOUNT;
		ASSIGNEDSTRIDCOUNT++;
		return ret;
	}

    /**
     * Records the current wall-clock time in milliseconds under the given key, stored as a decimal
     * string. The vector is created on first use.
     */
    void addTimestampItem(String key) {
        long now = System.currentTimeMillis();
        if (OPT_timestampvector == null) {
            OPT_timestampvector = new Vector();
        }
        OPT_timestampvector.add(key);
        OPT_timestampvector.add("" + now);
    }

    /**
     * Same as above, but stores a caller-supplied number instead of the current time.
     */
    void addTimestampItem(String key, long data) {
        if (OPT_timestampvector == null) {
            OPT_timestampvector = new Vector();
        }
        OPT_timestampvector.add(key);
        OPT_timestampvector.add("" + data);
    }

    void storeTimestampVector() {
        if (OPT_timestampvector != null) {
            for (int elidx = 0; elidx < OPT_timestampvector.size(); elidx++) {
                // Entries are read as key/value pairs: the get(elidx++) here plus the loop's own
                // increment advance two slots per pass. This relies on every entry being added
                // through addTimestampItem, which always appends a key and then its value, so the
                // size stays even. orig must be set before any entry exists.
                String key = (String) OPT_timestampvector.get(elidx++);
                String value = (String) OPT_timestampvector.get(elidx);
                orig.setProperty(key, value);
            }
        }
    }

    /**
     * Returns false as soon as one SelectionMolecule fragment fails basis point selection on its
     * x/y/z coordinates. Returns true when every fragment passes or there are no fragments. The
     * IntegerBuffer outputs are discarded.
     */
    public boolean checkGeometry(Molecule ztemp) {
        CGraph selmols[] = ztemp.findFrags(SelectionMolecule.class);
        for (int i = 0; i < selmols.length; i++) {
            MoleculeGraph molf = (SelectionMolecule) selmols[i];
            double coords[][] = new double [molf.getAtomCount()][3];
            for (int k = 0; k < coords.length; k++) {
                MolAtom atom_k = molf.getAtom(k);
                coords[k][0] = atom_k.getX();
                coords[k][1] = atom_k.getY();
                coords[k][2] = atom_k.getZ();
            }
            boolean br = Clean3D.FragmentAtomFuseStore.FinalDescriptorArray.selectBasisPoints(
                    coords, new Clean3D.IntegerBuffer(),
                    new Clean3D.IntegerBuffer(), new Clean3D.IntegerBuffer(),
                    new Clean3D.IntegerBuffer());

            if (br == false)
                return false;
        }
        return true;
    }
}
