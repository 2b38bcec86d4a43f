package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.BitSet;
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
    
	/**
	 * One entry of the grading list. nextparamset appends a copy of the current entry.
	 */
	public static class CleanParams implements Cloneable
    {
		int defaultLimit = 50;
		int fragMultiRingBeforeClose = defaultLimit;
	    int fragMultiRing = defaultLimit;
	    int fragMultiChain = 20;
		boolean acceptStereoNok = false;
		
		public Object clone()
		{
			try {
			      return (CleanParams)super.clone();
			}
	        catch(Exception e) { return null; }
		}
		public void dump(debugPrintout debug){
			debug.printBold("CleanParams:");
			debug.println("FRAGMULTI CHAIN: "+fragMultiChain);
			debug.println("FRAGMULTI RING: "+fragMultiRing);
			debug.println("FRAGMULTI RING before close: "+fragMultiRingBeforeClose);
			debug.println("Accept stereo NOK: "+acceptStereoNok);
		}
    }
    
    
    /**
     * Runs the clean on P[0] in place and returns that same molecule. P[1] is an optional option
     * string and P[2] an optional ProgressObserver; missing or null entries leave the defaults.
     */
    public Object modfunc(Object param){
    	Object[] P = (Object[]) param;
    	orig = (Molecule)P[0];
    	ORIG = (MoleculeGraph)P[0];
    	CleanParams p = new CleanParams();
        myList grading = new myList(10);
    	grading.add(p);
    	
        // Static and latched by the observer wrapper, so it must be cleared here or a refusal from
        // an earlier call would cancel this one at once.
        pocancelled.value = false;
    	
    	String options = "";
    	if (P.length > 1 && P[1] != null){
    		options = (String)P[1];
    	}
    	
    	if (P.length > 2 && P[2] != null){
			Clean3D.po = (ProgressObserver) P[2];
			// The caller's observer is kept in the final local po because the static field is
			// overwritten with the wrapper just below.
			postep = 0;
			final ProgressObserver po=Clean3D.po;
			// a refused progress update marks the clean as cancelled
			Clean3D.po = new ProgressObserver(){
				@Override
				public void initProgressMonitor(String lab, int min, int max){
					po.initProgressMonitor(lab, min, max);
				}
				@Override
				public boolean setProgressValue(int value){
					boolean result = po.setProgressValue(value);
					if (!result) pocancelled.value = true;
					return result;
				}
				@Override
				public ProgressObserver newInstance(){
					return po.newInstance();
				}				
			}; 
    	}
    	// Help is printed when the options start with 'h' or contain '?', but option processing
    	// still goes on.
    	if (options.length() > 0 && (options.charAt(0) == 'h' || options.indexOf('?') >= 0) ){
    		System.err.println(getHelpMessage(p));
    	}
    	
        boolean ok = true;
        boolean strategySet = false;

    	String[][] tokens = tokenizeOptions(options, null);
    	
    	
        // Debug tokens are read before any other option so the level is set before the "Process
        // options" section opens. If several are given, the last one wins.
        int debugflag = 0;
        for (int t=0; t < tokens.length; t++) {
        	if ((tokens[t].length >= 2) &&
     			(tokens[t][0].equalsIgnoreCase("debug")) &&
     			(tokens[t][1].length() > 0)) {
        		// Only the first character of the argument counts. "7" gives level 7, while a
        		// letter falls outside 0..9 and turns printouts off.
        		int pLevel = tokens[t][1].charAt(0) - '0';
        		if (pLevel < 0 || pLevel > 9){
        			System.err.println("[debug]: wrong argument. Turn off debug printouts.");
        			pLevel = 0;
        		}
        		debugflag = pLevel;
        	}
        }
        
         // Every trace selector gets depth 999, the same all-levels value that debug level 9 maps
         // to below.
         for (int t=0; t < tokens.length; t++) {
         	if ((tokens[t].length >= 1) && (tokens[t][0].equalsIgnoreCase("trace"))) {
         		
         		cltracer = new Tracer();
         	    cltracer.newLevelSelector = new Tracer.Select(10);
                cltracer.newLevelSelector.maxDepth = 999;
         		
         		cltracer.visualisationSelector = new Tracer.Select(10);  
                cltracer.visualisationSelector.maxDepth = 999;
                
         		cltracer.printoutSelector = new Tracer.Select(10);  
                cltracer.printoutSelector.maxDepth = 999;
                
                // The plain printout is kept here so it can be restored after the clean and in the
                // exception handler.
                debug_legacy = debug;
         		
         		cldebug = new debugPrintout();
         		
         		cldebug.setDebugLevel(999);
         		cldebug.openHtml();
         		cldebug.println("Started");
         		cldebug.beginSection("Parse tracer settings");
         		cltracer.setPrintout(cldebug);

         		// each entry: flags L/V/M, a task id and, after '-', a task parameter
         		for (int e=1; e < tokens[t].length; e++){
         			int taskID = 0;
         			int taskParam = -1;
         			boolean isLevel=false;
         			boolean isMessage=false;
         			boolean isVisualisation=false;
         			// Example: "LV12-3" adds a level and a visual entry with taskID 12 and
         			// taskParam 3. Without '-', taskParam stays -1.
         			String esp = tokens[t][e];
         			for(int i = 0; i < esp.length(); i++){
         				char ch = esp.charAt(i);
         				if (ch=='L') isLevel=true; else
         					if (ch=='V') isVisualisation=true; else
         						if (ch=='M') isMessage=true; else
         							if(ch=='-') taskParam=0; else{
         								// Any character other than L, V, M or '-' must be a
         								// decimal digit, or NumberFormatException leaves modfunc
         								// before the clean starts.
         								int digit = Integer.parseInt(String.valueOf(ch));
         								if (taskParam==-1) taskID=taskID*10+digit; else
         									taskParam = taskParam*10+digit;
         							}
         			}
         			cldebug.println("Allow/Deny for "+(isLevel?"LEVEL ":"")+(isVisualisation?"VISUAL ":"")+(isMessage?"MSG ":"")+" taskID: "+taskID+" taskParam: "+taskParam);
         			if (isLevel){
         				cltracer.newLevelSelector.addEntry(taskID, taskParam);
         			}
         			if (isVisualisation){
         				cltracer.visualisationSelector.addEntry(taskID, taskParam);
         			}
         			if (isMessage){
         				cltracer.printoutSelector.addEntry(taskID, taskParam);
         			}                      
         		}
         		cldebug.endSection();

         		// Tracer output replaces the numeric debug level, so the level is dropped.
         		if (debugflag > 0){ 
         			System.err.println("Switch off debug, using tracer based debugging.");
         			debugflag = 0;
         		}
         	}
         }
         if (cltracer!=null){
        	 debug = cldebug;
         }
         
         if (debugflag > 0)
        {
        	if (disableDevelFeatures){
        		System.err.println("Debug printouts disabled. Turn off debug printouts.");
        	}else{        		
        		// Level 9 is widened to 999 so every debug level prints.
        		if (debugflag == 9) debugflag=999;
        		debug.setDebugLevel(debugflag);
        		debug.openHtml();
        		debug.beginSection("Clean options:"+options);
        		tokenizeOptions(options, debug);
        		debug.endSection();
        		debugInitiated = true;
            }
        }
         
        debug.beginSection("Process options");
        for (int t=0; t < tokens.length; t++) {        	
        	String option = tokens[t].length > 0 ? tokens[t][0] : "";
        	int paramsNum = tokens[t].length - 1;
        	String param1 = paramsNum >= 1 ? tokens[t][1] : "";
        	String param2 = paramsNum >= 2 ? tokens[t][2] : "";
        	String param3 = paramsNum >= 3 ? tokens[t][3] : "";
        	String param4 = paramsNum >= 4 ? tokens[t][4] : "";
        	String param5 = paramsNum >= 5 ? tokens[t][5] : "";
            
            if (option.equals("S")){    	            	
            	if (param1.equals("0")){
            		strategySet = true;
            		setCleanStrategy(0, grading, debug);            		            	
            	}else
                if (param1.equals("1") || param1.equals("fast")){
            		setCleanStrategy(1,grading,debug);
            		strategySet = true;
                }else
                if (param1.equals("2") || param1.equals("nofaulty")){                    
                    strategySet = true;
            		setCleanStrategy(2,grading,debug);
                }else
                if (param1.equals("3") || param1.equals("fine")){                                        
                    strategySet = true;
            		setCleanStrategy(3,grading,debug);
                }else
                if (param1.equals("4") || param1.equals("conformers")){
            		setCleanStrategy(4,grading,debug);
            		strategySet = true;
            	}else
                if (param1.equals("5")){            		
                    strategySet = true;
            		setCleanStrategy(5,grading,debug);
                }
                // p is pointed at the last entry of grading, so later options such as acceptfault
                // and fm edit the newest parameter set.
                p = (CleanParams) grading.get(myList.sizeOf(grading)-1);
            }else
            
			if (option.equals("P")){
            	if (param1.length() > 0)
            		OPT_DEBUG_EXPORTFAILED = param1;
            	else
            		OPT_DEBUG_EXPORTFAILED = null;

            	if (OPT_DEBUG_EXPORTFAILED == null)
            		debug.println("[P]{} Disable export faileds");
            	else
            		debug.println("[P]{"+OPT_DEBUG_EXPORTFAILED+"} Export faileds");				
			}else
            if (option.equalsIgnoreCase("debug") || option.equalsIgnoreCase("trace")){
            }else
            if (option.equalsIgnoreCase("skipbuild")){
            	OPT_DEBUG_SKIPBUILD = true;
            	debug.println("[skipbuild] Skip build steps.");
            }else            	
            if (option.equalsIgnoreCase("sames")){
            	OPT_DEBUG_SAMESUFFIX = param1;
            	System.err.println("Same structures with short clip will be writen.");
            }else
            if (option.equalsIgnoreCase("paramlog")){
            	OPT_DEBUG_BUILDPARAMLOG = true;
            	if (param1!="")
            		OPT_DEBUG_PARAMLOGPREFIX = param1;
            	debug.println("[paramlog] Build parameter log. Prefix: "+OPT_DEBUG_PARAMLOGPREFIX);
            }else
            if (option.equalsIgnoreCase("hydrogenize")){
            	OPT_hydrogenize = true;
            	debug.println("[hydrogenize] Hydrogenize after clean");              
            }else
            if (option.equalsIgnoreCase("prehydrogenize")){
            	OPT_prehydrogenize = true;
            	debug.println("[prehydrogenize] Hydrogenize before clean");              
            }else
            if (option.equalsIgnoreCase("timestamp")){
            	OPT_storetimestamps = true;
            	OPT_stoppper_equivalences = new Stopper(false);
            	debug.println("[timestamp] Store timestamps");
            }else
            if (option.equalsIgnoreCase("timelimit")){
            	try {
            		OPT_timelimit = Long.parseLong(param1)*1000;
            		OPT_timelimit_given = true;
            	}
            	catch(Exception ex){
            		System.err.println("Cannot read timelimit from "+param1+". Defaults will be used.");
            		OPT_timelimit=0;
            	}
            	debug.println("[timelimit] Use time limit " + OPT_timelimit);
            }else            	
            if (option.equalsIgnoreCase("writeconfs")){
            	OPT_DEBUG_WRITEFINALS = true;
            	if (param1!="")
            		OPT_DEBUG_FINALSFILEPREFIX = param1;
            	debug.println("[writeconfs] Write final conformers. Prefix: "+OPT_DEBUG_FINALSFILEPREFIX);
            }else
            if (option.equalsIgnoreCase("ca")){            
            	OPT_fillMolWithConformers = true;
            	debug.println("[ca] Fill molecule property with conformational analysis info.");
            	strategySet = true;
            	setCleanStrategy(5,grading,debug);                  
            }else
            if (option.equalsIgnoreCase("c")){            
            	// c:1 selects the old cleaner and c:2 no cleaner. Other values keep the previous
            	// choice. A second argument of 1 restricts cleaning to non-3D input or input that
            	// fails checkGeometry.
            	if (param1.equalsIgnoreCase("1"))
            		OPT_cleanerToUse = 1;
            	if (param1.equalsIgnoreCase("2"))         		
            		OPT_cleanerToUse = 2;
            	if (param2.equalsIgnoreCase("1"))
            		OPT_clean3Dmolecules = 1;
            	
            	String cs = "[c] Cleaner to use: ";
            	switch(OPT_cleanerToUse){
            		case 0: cs += "New";break;
            		case 1: cs += "Old";break;
            		case 2: cs += "None";break;            		
            	}
            	if (OPT_cleanerToUse != 2)
            		cs += " for " + ((OPT_clean3Dmolecules == 0) ? "All" : "non-3D");            	
            	debug.println(cs);              
            }else
            if (option.equalsIgnoreCase("L")){            
              	if (param1!="") try {
            		int l = Integer.parseInt(param1);
            		// Each argument is an index into OPT_LIMITS_VALUES. Out-of-range or
            		// non-numeric values keep the previous index. Example: "L:2" sets the default
            		// limit to 0.0001, "strict".
            		if (l>=0 && l<OPT_LIMITS_NAMES.length) OPT_LIMITS_DEFAULT=l;
            	}catch (Exception ex){}
              	if (param2!="") try {
            		int l = Integer.parseInt(param2);
            		if (l>=0 && l<OPT_LIMITS_NAMES.length) OPT_LIMITS_PREOPT=l;
            	}catch (Exception ex){}
              	if (param3!="") try {
            		int l = Integer.parseInt(param3);
            		if (l>=0 && l<OPT_LIMITS_NAMES.length) OPT_LIMITS_LASTOPT=l;
            	}catch (Exception ex){}
              	if (param4!="") try {
            		int l = Integer.parseInt(param4);
            		if (l>=0 && l<OPT_LIMITS_NAMES.length) OPT_LIMITS_LASTOPTCA=l;
            	}catch (Exception ex){}
              	if (param5!="") try {
            		int l = Integer.parseInt(param5);
            		if (l>=0 && l<OPT_LIMITS_NAMES.length) OPT_LIMITS_FINALOPT=l;
            	}catch (Exception ex){}    	
            	debug.println("[o] Optimization to use: " + (OPT_optimization==0 ? "No" : "Dreiding") + " Calc energy: " + OPT_CALCENERGY + " Limit: "+OPT_LIMITS_FINALOPT + " ("+OPT_LIMITS_NAMES[OPT_LIMITS_FINALOPT]+")");
            }else            
            if (option.equalsIgnoreCase("o")){
            	// A "D" given as a separate token after "o" is taken as its argument. Skipping it
            	// with t++ keeps it from being reported as unknown.
            	if (t < tokens.length-1) {
            		String nextOption = tokens[t+1].length > 0 ? tokens[t+1][0] : "";
            		if (nextOption.equalsIgnoreCase("D")){
            			param1 = nextOption;
            			t++;
            		}
            	}
            	// "0" and "D" change no setting.
            	if (param1.equalsIgnoreCase("0") || param1.equals("D"))
            		debug.println("O0 and OD are kept for compatibility reasons");
            	else{
	            	if (param1.equalsIgnoreCase("1"))
	            		OPT_optimization = 1;
	            	if (param2.equalsIgnoreCase("1"))
	            		OPT_CALCENERGY = true;
	              	// The third argument picks the final optimization limit, with the same index
	              	// rules as the L option.
	              	if (param3!="") try {
	            		int l = Integer.parseInt(param3);
	            		if (l>=0 && l<OPT_LIMITS_NAMES.length) OPT_LIMITS_FINALOPT=l;
	            	}catch (Exception ex){}
	            	debug.println("[o] Optimization to use: " + (OPT_optimization==0 ? "No" : "Dreiding") + " Calc energy: " + OPT_CALCENERGY + " Limit: "+OPT_LIMITS_FINALOPT + " ("+OPT_LIMITS_NAMES[OPT_LIMITS_FINALOPT]+")");
            	}
            }else     
            if (option.equalsIgnoreCase("E")){            
              	OPT_STOREENERGY = true;
              	debug.println("[E] Store Dreiding energy in SDF property");
              	
            }else                           

            
            if (option.equals("CPminmet")){          
            	try {
            		OPT_CP_MINMET = Double.parseDouble(param1);              	
            		debug.println("[CPminmet] OPT_CP_MINMET="+OPT_CP_MINMET);
            	}catch(Exception ex){
            		debug.println("[CPminmet] parse error.");
            		System.err.println("Bad [CPminmet] argumantum.");
            	}
            }else
            if (option.equals("CPeps")){          
            	try {
            		OPT_CP_EPS = Double.parseDouble(param1);              	
            		debug.println("[CPeps] OPT_CP_EPS="+OPT_CP_EPS);
            	}catch(Exception ex){
            		debug.println("[CPeps] parse error.");
            		System.err.println("Bad [CPeps] argumantum.");
            	}
            }else
            if (option.equals("CPonet")){          
            	// Boolean.valueOf gives true only for "true" in any case. An empty or other
            	// argument gives false.
            	OPT_CP_ONETORSION = Boolean.valueOf(param1);              	
            	debug.println("[CPonet] OPT_CP_ONETORSION="+OPT_CP_ONETORSION);
            }else            
            if (option.equalsIgnoreCase("nextparamset") || 
            	option.equalsIgnoreCase("np"))
            {                
            	// CleanParams holds only primitives, so the copy from super.clone() is
            	// independent. The previous entry keeps its values while later options edit the
            	// new one.
            	p = (CleanParams) p.clone();
            	grading.add(p);
            	debug.println("[nextparamset] Parameter list new item");
            }else            
            if (option.equalsIgnoreCase("acceptfault")){            
            	p.acceptStereoNok = true;
            	debug.println("[acceptfault] Accept any structure generated");
            }else         
            
            if (option.equals("CPfragmulti") || option.equalsIgnoreCase("fm")){
            	if (paramsNum >= 1){
            		// Each argument narrows what it sets. Example: "fm:30:40:60" gives chain 30,
            		// ring 40 and ring-before-close 60. A non-numeric argument throws
            		// NumberFormatException out of modfunc.
            		int N = Integer.parseInt(tokens[t][1]);
            		p.fragMultiChain = p.fragMultiRing = p.fragMultiRingBeforeClose = N;
            	}

            	if (paramsNum >= 2){
            		int N = Integer.parseInt(tokens[t][2]);
            		p.fragMultiRing = p.fragMultiRingBeforeClose = N;
            	}

            	if (paramsNum >= 3){
            		int N = Integer.parseInt(tokens[t][3]);
            		p.fragMultiRingBeforeClose = N;
            	}            	
            	
            	// defaultLimit follows the largest of the three. In the example above it becomes
            	// 60.
            	p.defaultLimit = Math.max(Math.max(p.fragMultiChain,p.fragMultiRing),p.fragMultiRingBeforeClose);
            	
            	debug.println("[CPfragmulti]");
            	debug.println("    OPT_CP_FRAGMULTI_CHAIN="+p.fragMultiChain);
            	debug.println("    OPT_CP_FRAGMULTI_RING="+p.fragMultiRing);
            	debug.println("    OPT_CP_FRAGMULTI_RINGBEFORECLOSE="+p.fragMultiRingBeforeClose);
            }else
            
            if (option.equals("UIprogresswindow")){
            	// A non-numeric argument throws NumberFormatException out of modfunc.
            	OPT_UI_PROGRESSWINDOW = Integer.parseInt(param1);
            	debug.println("[UIprogresswindow] OPT_UI_PROGRESSWINDOW="+OPT_UI_PROGRESSWINDOW);
            }else
            
            if (option.equals("UInochoose")){
	        	OPT_UI_NOCHOOSERDIALOG = Boolean.valueOf(param1);              	
	        	debug.println("[UInochoose] OPT_UI_NOCHOOSERDIALOG="+OPT_UI_NOCHOOSERDIALOG);
			}else
                      
            System.err.println("Unknown Clean3D option: " + option);
        }
        debug.endSection();
       
        // Strategy 1 is used when neither S nor ca chose one.
        if(!strategySet)
        {
            setCleanStrategy(1,grading,debug);
        }
      
       
        // orig_clone is the input itself unless prehydrogenize is given. In that case it holds a
        // copy taken before hydrogens are added to orig.
        orig_clone = orig;
        if (OPT_prehydrogenize){
        	orig_clone = new Molecule();
        	orig.clonecopy(orig_clone);
        	orig.hydrogenize(true);
        	// Stored conformer info was built for the molecule without the added hydrogens, so it
        	// is dropped.
        	if (orig.getPropertyObject("conformerinfo") != null){
        		System.err.println("Warning! remove conformer info.");
            	invalidateConformerInfo( orig );
            }            
   		}

        
        debug.println("Start clean");
        
        try
        {
            debug.printRule();

            boolean doClean = true;
            
            
            // Mode 1 cleans only input that is not 3D or whose geometry fails checkGeometry.
            // Cleaner 2 below never cleans.
            switch (OPT_clean3Dmolecules){
            case 0: doClean = true; break;
            case 1: doClean = (orig.getDim() != 3 || checkGeometry(orig) == false); break;
            }
            
            if (OPT_cleanerToUse == 2)
            	doClean = false;
            
        	
            long pogress_time = 0;
            
            if (OPT_storetimestamps){
            	long rt = System.currentTimeMillis();
            	pogress_time = rt;
            	addTimestampItem("TIMESTAMP_beforeclean", rt);
            }
            
            // Default limits in ms: 7,200,000 (120 min) with tracing, 300,000 (5 min) for ca,
            // otherwise 120,000 (2 min). An explicit "timelimit:0" leaves no deadline.
            if (!OPT_timelimit_given){
                if (cltracer!=null){
                 	OPT_timelimit = 1000*60*120;	
                }else{
	             	if (OPT_fillMolWithConformers)
	             		OPT_timelimit = 1000*60*5;
	             	else
	             		OPT_timelimit = 1000*60*2; 
                }
            }
            
            // A canceller is built when there is a time limit or an observer, else none is left
            // from an earlier clean. A deadline of 0 means only the observer can stop the clean.
            if (OPT_timelimit != 0 || Clean3D.po != null){
            	final long deadline = 
            			OPT_timelimit != 0 ?
            				System.currentTimeMillis() + OPT_timelimit :
            			0;
            	final ProgressObserver po = Clean3D.po;
            	// stops the clean on a cancelled progress observer or an exceeded time limit
            	ProgressTool.Canceller canceller = new ProgressTool.Canceller(){
                    long lastCheck = 0;
                    boolean stopped = false;
                    Throwable error = null;
                             
                    Throwable lastError(){
                  	  return null;
                    }
                    
                    String describe(Throwable t){
                  	  if (t == null) return null;
                  	  return null;
                    }
                    
                    @Override
                    public boolean isCancelled(){
                  	  // stopped latches, so once a refusal or timeout is seen, every later check
                  	  // reports cancelled.
                  	  if (stopped) return true;
                  	  if (pocancelled.value){
                  		  stopped = true;
                  		  return true; 
                  	  }
                		long now = System.currentTimeMillis();
                		long interval = now-lastCheck;
                		lastCheck = now;
                		if (deadline != 0 && now > deadline){
                			System.err.println("Timelimit exceeded. Try to increase timelimit with option [timelimit]");
                			stopped = true;
                			return true;
                		}
                		return false;
                  }
                  @Override
                  public boolean isAborted(){
                  	  return true;
                  }
            	};
            	
				// The wrapper lets cancel() stop the clean as well as the observer or the
				// deadline.
				cleanCanceller = new ProgressTool.ExtendedCanceller(canceller);			
            } else cleanCanceller = null;
           
            
            if(doClean)
            {
                if (OPT_cleanerToUse == 0){
                    debug.println("Invoke new cleaner - startClean2()");
                    
                    // Task id 2 is set before the new cleaner runs so the tracer selectors apply
                    // to it, and debug becomes the printout the tracer chooses.
                    if (cltracer != null){
                    	cltracer.switchTaskId(2);
                        debug = cltracer.selectPrintout(cldebug, debug_legacy);
                    	
                    }
                    
                    ok = startClean2(grading);
                }else{
                    debug.println("Invoke old cleaner");
                    startClean();
                }
            }

            if (OPT_storetimestamps){            	
            	long rt = System.currentTimeMillis();
            	addTimestampItem("TIMESTAMP_afterclean", rt);
            	addTimestampItem("CLEAN3D_time", rt-pogress_time);
            	if (OPT_stoppper_equivalences != null)
            		addTimestampItem("CLEAN3D_eqtime", OPT_stoppper_equivalences.getElapsed());
            	
            	storeTimestampVector();
            }
            

            // Closes any sections the cleaner left open so the log goes back to top level.
            debug.unwindTo(0);
            debug.printRule();
            debug.println("startClean() returned.");

            if (OPT_hydrogenize){
            	orig.hydrogenize(true);  
            	if (orig.getPropertyObject("conformerinfo") != null){
            		System.err.println("Warning! remove conformer info.");
                	invalidateConformerInfo( orig );
                }
            }

            if (OPT_optimization == 1){
            	debug.beginSection("Invoke Dreiding");
            	// Uses the final-optimization limit index, by default 1, which is 0.001.
            	optimizeDreiding(OPT_LIMITS_VALUES[OPT_LIMITS_FINALOPT]);
            	debug.endSection();
            }
            
            if (OPT_CALCENERGY || OPT_STOREENERGY){
            	double[] ergs = calculateDreiding();
            	double E = 0.0d;
            	for(int i=0;i<ergs.length;i++){
            		E += ergs[i];
                	if (OPT_CALCENERGY)
                		System.err.println("Dreiding energy for fragment " + (i+1) + "/"+ergs.length+": "+ergs[i]);
            	}
            	if (OPT_CALCENERGY)
            		System.err.println("Dreiding energy sum: " + E);
            	// ok is set only by the new cleaner. A failed run stores CLEAN3D_ABORTED if the
            	// canceller reports cancelled, else CLEAN3D_FAILED. Otherwise the sum is rounded
            	// to two decimals, so 12.3456 is stored as 12.35.
            	if (OPT_STOREENERGY)            	
            	if (!ok){
            		
            		if (cleanCanceller != null && cleanCanceller.isCancelled())
            			orig.setProperty ("Energy", "CLEAN3D_ABORTED");            			
            		else
            			orig.setProperty ("Energy", "CLEAN3D_FAILED");
            	}else
            		orig.setProperty ("Energy",""+(Math.rint(E*100)/100.0d));            	
            }
        }
        catch(RuntimeException e)
        {
        	// The plain printout is restored before logging so the exception text does not go only
        	// to the tracer. The exception is then rethrown.
        	if (cltracer != null) debug = debug_legacy;
            debug.unwindTo(0);
            debug.printRule();
            debug.println("Runtime exception caught: ");
            debug.println(e.getMessage());
            debug.newLine();
            throw e;
        }
        
        // debug is restored to the plain printout so it is not left pointing at the tracer's
        // printout.
        if (cltracer != null) debug = debug_legacy;
        
        debug.newLine();
        
        if (cldebug !=null)
        	cldebug.newLine();
        
        
        return orig;
    }

    /**
     * Fills the last parameter set of the list for the given strategy, appending
     * further parameter sets with growing multiplicities where the strategy needs them.
     */
    void setCleanStrategy(final int strategy, final myList conformers, final debugPrintout dp) {
        // Works on the last CleanParams in the list: it overwrites that set in place and appends
        // new sets after it. Earlier entries are never touched, so sets added with [np] before
        // this call are kept. The list must be non-empty, and its last element must be a
        // CleanParams.
        int ii;
        dp.println("Set clean strategy to " + strategy);
        // The strategy starts from the last entry, so calling it again extends the list further
        // rather than replacing it.
        CleanParams p = (CleanParams) conformers.get(myList.sizeOf(conformers) - 1);

        // There is no default branch. Strategy 0, or any unlisted value, only logs and leaves the
        // parameters and the list unchanged.
        switch (strategy) {
            case 0:
                dp.println("0: No strategy.");
                break;

            case 1:
                dp.println("1 (fast): default strategy");
                // ii runs 1, 3, 9, 27, 81, 243, because 3*3*3*3*3 = 243. ii never reaches 729
                // inside the loop, so every pass clones and appends. The list therefore gains six
                // sets, and the last one repeats the 243 values.
                for (ii = 1; ii <= 3 * 3 * 3 * 3 * 3; ii *= 3) {
                    p.fragMultiChain = ii;
                    p.fragMultiRing = ii;
                    p.fragMultiRingBeforeClose = ii;
                    p.defaultLimit = ii;
                    p.acceptStereoNok = false;
                    if (ii == (3 * 3 * 3 * 3 * 3 * 3)) {
                        continue;
                    }
                    // The clone starts as a copy of the values just set. The next pass then
                    // overwrites them with the next multiplicity, so each list entry ends up with
                    // a different value.
                    p = (CleanParams) p.clone();
                    conformers.add(p);
                }
                // p is now the trailing extra copy of the 243 set. Only this final attempt accepts
                // structures with wrong stereo; all earlier attempts reject them.
                p.acceptStereoNok = true;
                break;

            case 2:
                dp.println("2 (nofaulty): default strategy with no acceptance of faulty structures");
                // Starts at 3 instead of 1, so the single-multiplicity attempt is left out.
                int l = 3;
                // ii runs 3, 9, 27, 81, 243. This gives five attempts: the existing set plus four
                // appended clones.
                for (ii = l; ii <= 3 * 3 * 3 * 3 * 3; ii *= 3) {
                    p.fragMultiChain = ii;
                    p.fragMultiRing = ii;
                    p.fragMultiRingBeforeClose = ii;
                    p.defaultLimit = ii;
                    p.acceptStereoNok = false;
                    // At 243 no clone is made, so the list ends on the 243 set. No attempt here
                    // accepts wrong stereo.
                    if (ii == (3 * 3 * 3 * 3 * 3)) {
                        continue;
                    }
                    p = (CleanParams) p.clone();
                    conformers.add(p);
                }
                break;

            case 3:
                dp.println("3 (fine): fine search: ifnd low energy conformer");
                // 27, so the attempts are 27, 81 and 243: the existing set plus two clones.
                int l2 = 3 * 3 * 3;
                for (ii = l2; ii <= 3 * 3 * 3 * 3 * 3; ii *= 3) {
                    p.fragMultiChain = ii;
                    p.fragMultiRing = ii;
                    p.fragMultiRingBeforeClose = ii;
                    p.defaultLimit = ii;
                    p.acceptStereoNok = false;
                    if (ii == 3 * 3 * 3 * 3 * 3) {
                        continue;
                    }
                    p = (CleanParams) p.clone();
                    conformers.add(p);
                }
                break;

            case 4:
                dp.println("4 (conformers): conformational analysis");
                // 81, so the loop passes over 81 and 243. ii never equals 729 inside the loop, so
                // both passes append a clone. The list ends with a third set that repeats 243, and
                // stereo acceptance stays false in all of them.
                l2 = 3 * 3 * 3 * 3;
                for (ii = l2; ii <= 3 * 3 * 3 * 3 * 3; ii *= 3) {
                    p.fragMultiChain = ii;
                    p.fragMultiRing = ii;
                    p.fragMultiRingBeforeClose = ii;
                    p.defaultLimit = ii;
                    p.acceptStereoNok = false;
                    if (ii == (3 * 3 * 3 * 3 * 3 * 3)) {
                        continue;
                    }
                    p = (CleanParams) p.clone();
                    conformers.add(p);
                }
                // Set on this module instance. No other branch here clears it, so it stays true if
                // another strategy is applied later.
                OPT_fillMolWithConformers = true;
                break;

            // Single attempt with every multiplicity at 1. Nothing is appended, so there is no
            // retry with higher values.
            case 5:
                dp.println("5: Fast only generation with no acceptance of faulty structures");
                p.fragMultiChain = 1;
                p.fragMultiRing = 1;
                p.fragMultiRingBeforeClose = 1;
                p.defaultLimit = 1;
                p.acceptStereoNok = false;
                break;
        }
    }

    /**
     * defaultCleanParams must be non-null, because its multiplicities are printed as current
     * values. The limit defaults and the CP and debug values are read when this runs, so the text
     * shows their current state rather than the initial one.
     */
    String getHelpMessage(final CleanParams defaultCleanParams) {
        int ii;
        String s = "Clean 3D options:\n"
                + "\n"
                + "HELP:\n"
                + "   help shown if option string contains character ? or starts with character h\n"
                + "\n"
                + "STRUCTURED OPTION EVALUATION:\n"
                + "   - Option string interpreted as a set of OPTIONS. Each option can have zero or\n"
                + "     more ARGUMENTS.   \n"
                + "   - An alphabetic character or an alphanumeric string between [ ] pairs\n"
                + "     interpreted as OPTION. \n"
                + "   - A numeric character or an alphanumeric string between { } pairs interpreted\n"
                + "     as ARGUMENT (belonging to the last OPTION)\n"
                + "\n"
                + "   In a formal way:\n"
                + "          OPTION_STRING = ( OPTIONS (ARGUMENTS)* )*\n"
                + "          OPTION        = [ a-z | A-Z ] | '[' [ a-z | A-Z | 0-9 ]* ']'\n"
                + "          ARGUMENT      = [ 0-9 ] | '{' [ a-z | A-Z | 0-9 | +-_ ]* '}'\n"
                + "\n"
                + "CLEAN3D EXECUTION\n"
                + "   STEP 1: Optional show of this help\n"
                + "   STEP 2: Test for debug printout switch. If found, switch on debug printouts.\n"
                + "   STEP 3: Evaluate option string\n"
                + "           After evalution, if no clean strategy was specified in the option\n"
                + "           string, set the default one. (See option [S]). This is equivalent\n"
                + "           the append of [S]{1} or S1 to the end of the option string.\n"
                + "   STEP 4  Hydrogenize molecule (if required, see later)\n"
                + "   STEP 5: Run cleaner (if required, see later)\n"
                + "   STEP 6: Hydrogenize molecule (if required, see later)\n"
                + "   STEP 7: Run Dreiding optimization (if required, see later)\n"
                + "   STEP 8: Calculate Dreiding energy for each fragment, if required. Write to\n"
                + "           STDERR and/or place their sum into SDF property.\n"
                + "\n"
                + "OPTIONS AND THEIR ARGUMENTS:\n"
                + "   note: brackets ('[',']','{','}') can be ignored if one character option name\n"
                + "         or one digit option parameter is enclosed by them.\n"
                + "         example:  ...ab1[c]{2}d34e... is equivalent with ...ab1c2d34e...\n"
                + "\n"
                + "   [S]           Set clean strategy                            (case sensitive)\n"
                + "      Set parameters for specific clean strategies. The parameters are set at\n"
                + "      the evalution of S option.\n"
                + "      Argument 1: Strategy ID\n"
                + "       {0}:           No strategy, leave parameters on default values\n"
                + "                      After the evalution process, do not set default strategy.\n"
                + "       {fast}:\n"
                + "       {1}: (default) Default clean.\n"
                + "                      Used for fast 3D generation. Tries fast generation, if\n"
                + "                      fails, uses higher thresolds. Accept any structure.\n"
                + "                      The default strategy is set after the option string\n"
                + "                      evalution when it no contains any  S option.\n"
                + "       {nofaulty}:\n"
                + "       {2}:           Same as {fast} with no acceptance of faulty structures.\n"
                + "                       Fragments failed left intact.\n"
                + "       {fine}:\n"
                + "       {3}:           Fine generation, finds low energy conformer\n"
                + "       {conformers}:\n"
                + "       {4}:           Conformational analysis, fill conformer info field\n"
                + "       {5}:           Fast only generation, return if fails\n"
                + "\n"
                + "   [P]           Print clean failed structures to std. err.    (case sensitive)\n"
                + "                 Disable print feature or change format\n"
                + "      Argument 1: Print format (beldetia.struc.Molecule.toFormat argument)\n"
                + "                  If argument not given, disable print feature\n"
                + "       {smiles}   (default) Use smiles format\n"
                + "       {mol}                Use mol format\n"
                + "\n"
                + "   [L]           Set optimization criteria                   (case insensitive)\n"
                + "      Optimization limits can be set for different enviroments.\n"
                + "      Possible optimization limit values:\n";
        // Indexes OPT_LIMITS_VALUES by the length of OPT_LIMITS_NAMES. A shorter values array
        // would throw ArrayIndexOutOfBoundsException while the help text is built.
        for (ii = 0; ii < OPT_LIMITS_NAMES.length; ii++) {
            s += "       {" + ii + "}:           " + OPT_LIMITS_NAMES[ii] + "          "
                    + "(limit=" + OPT_LIMITS_VALUES[ii] + ")\n";
        }
        // Prints the indexes themselves, such as 1, rather than the limit values such as 0.001.
        // They map to the list just printed above.
        s += "      Argument 1:   Limit for non-specified enviroments     (default: "
                + OPT_LIMITS_DEFAULT + ")\n"
                + "      Argument 2:   Limit for preoptimizations              (default: "
                + OPT_LIMITS_PREOPT + ")\n"
                + "      Argument 3:   Last clean 3D build optimization limit  (default: "
                + OPT_LIMITS_LASTOPT + ")\n"
                + "      Argument 4:   Last clean 3D build optimization limit  (default: "
                + OPT_LIMITS_LASTOPTCA + ")\n"
                + "                    for conformational analysis ([CA] or S4 or S{conformers})\n"
                + "      Argument 5:   Limit for optional optimization (STEP7) (default: "
                + OPT_LIMITS_FINALOPT + ")\n"
                + "\n"
                + "   [E]           Store Dreiding energy in SDF properties     (case insensitive)\n"
                + "      If no clean3D error occured the Dreiding energy for each fragment will be\n"
                + "      calculated in STEP8 and their sum will be placed to the sdf property with\n"
                + "      ID \"Energy\" of molecule.\n"
                + "      If clean3D with new cleaner invoked and failed, store \"CLEAN3D_FAILED\"\n"
                + "      instead.\n"
                + "      If clean3D execution aborted (for example because of time limit) then\n"
                + "      store \"CLEAN3D_ABORTED\".\n"
                + "\n"
                + "   [timelimit]   Modify default time limit for cleaning      (case insensitivr)\n"
                + "      Argument 1: time limit for cleaning in sec. Use 0 for no timelimit.\n"
                + "      Example:         [timelimit]{600} cleaner will give up after 10 minutes\n"
                + "                       [timelimit]0     cleaner will not give up due to timeout\n"
                + "      Default values:\n"
                + "           2 minutes for normal clean process\n"
                + "           5 minutes for conformational analysis\n"
                + "         120 minutes if [trace] used\n"
                + "\n"
                + "   [timestamp]   Store time stamps into SDF propety strings. (case insensitive)\n"
                + "      Timestamps and relative time measurement infos wwill be stored into SDF\n"
                + "      property strings.\n"
                + "      Stored abslute time stamps:\n"
                + "       ID=\"TIMESTAMP_beforeclean\" absolute time (see later) before cleaning\n"
                + "                                  process\n"
                + "       ID=\"TIMESTAMP_afterclean\"  absolute time (see later) after cleaning\n"
                + "                                  process\n"
                + "       Timestamps represents the time in millisecunds elapsed since\n"
                + "       midnight, January 1, 1970 UTC (see java.lang.System.currentTimeMillis())\n"
                + "      Stored relative time measurements:\n"
                + "       ID=\"CLEAN3D_time\"          length of the cleaning process (in ms)\n"
                + "       ID=\"CLEAN3D_eqtime\"        total time spent in equivalence perception\n"
                + "\n"
                + "   [c]           Cleaner to use in STEP 5                    (case insensitive)\n"
                + "      Argument 1: cleaning method to use\n"
                + "       {0}: (default) New cleaner\n"
                + "       {1}:           Old cleaner\n"
                + "       {2}:           Do not generate 3D coordinates \n"
                + "      Argument 2: skip clean for 3D molecules\n"
                + "       {0}: (default) Force clean for every molecule\n"
                + "       {1}:           Skip clean for 3D molecules. Only molecules with\n"
                + "                      3D geometry will be skipped."
                + "      Example:          m...c01...  Run new cleaner only for non-3D molecules\n"
                + "                        m...c1...   Run old cleaner only for all molecules\n"
                + "                        m...c11...  Run old cleaner only for non-3D molecules\n"
                + "\n"
                + "   [ca]          Conformational analysis                     (case insensitive)\n"
                + "         Fill a specific molecule property with conformers found.\n"
                + "         For compatibility reasons, [ca] option will invoke Cleaner strategy 5.\n"
                + "\n"
                + "   [prehydrogenize] Hydrogenize in STEP 4                    (case insensitive)\n"
                + "       Add hydrogenes to molecule in STEP 4 (before cleaning)\n"
                + "\n"
                + "   [hydrogenize] Hydrogenize in STEP 6                       (case insensitive)\n"
                + "       Add hydrogenes to molecule in STEP 6\n"
                + "       WARNING! Removes conformer info.\n"
                + "\n"
                + "   [o]           Optimization in STEP 7                      (case insensitive)\n"
                + "      Argument 1: Optimization\n"
                + "       {0}: (default) No optimization in STEP 7\n"
                + "       {1}:           Use Dreiding in STEP 7\n"
                + "      Argument 2: Write Dreiding energy \n"
                + "       {0}: (default) No energy calculation STEP 8\n"
                + "       {1}:           Write Dreiding energy in STEP 8\n"
                + "      Argument 3: Optimization criteria\n";
        for (ii = 0; ii < OPT_LIMITS_NAMES.length; ii++) {
            // "(default)" and the blank filler are both 9 characters wide, so the names stay
            // aligned. The mark follows OPT_LIMITS_FINALOPT, so it moves if that static is
            // changed.
            s += "       {" + ii + "}: " + (ii == OPT_LIMITS_FINALOPT ? "(default)" : "         ") + " " + OPT_LIMITS_NAMES[ii] + "\n";
        }
        s += "       This optimization criteria also can be set with option [L].\n"
                + "\n"
                + "   [compatible]  Run compatible option string evaluation     (case insensitive)\n"
                + "         Compatible option string evaluation will be executed to first argument\n"
                + "\n"
                + "  DEBUG RELATED OPTIONS:\n"
                + "\n"
                + "   [debug]       Debug printout                              (case insensitive)\n"
                + "       {0}: (default) No debug printout\n"
                + "       {1}..{8}:      Show 1 .. 8 level of debug info\n"
                + "       {9}:           Show all debug info\n"
                + "\n"
                + "   [trace]       Switch on code trace                        (case insensitive)\n"
                + "\n"
                + "   [skipbuild]   Skip structure build                        (case insensitive)\n"
                + "       The build cycle will be skipped.\n"
                + "\n"
                + "   [paramlog]    Store clean parameters                      (case insensitive)\n"
                + "       { <FILENAME PREFIX> }\n"
                + "       Store internal build parameters for further evaluation.\n"
                + "       Files generated (in working directory): <FILENAME PREFIX>.<FRAGMENT>.bin\n"
                + "             default value: " + OPT_DEBUG_PARAMLOGPREFIX + "\n"
                + "\n"
                + "   [writeconfs] Write conformers to mol file                 (case insensitive)\n"
                + "       { <FILENAME PREFIX> }\n"
                + "       Write all generated conformers for each fragment into molfiles.\n"
                + "       Files generated (in working directory): <FILENAME PREFIX>.<FRAGMENT>.mol\n"
                + "             default value: " + OPT_DEBUG_FINALSFILEPREFIX + "\n"
                + "\n"
                + "   The following low level cleaner parameters can be set:\n"
                + "\n"
                + "   [CPminmet]    Minimal required metrid at proximity check    (case sensitive)\n"
                + "       { <double value for OPT_CP_MINMET> }\n"
                + "       default value: " + OPT_CP_MINMET + "\n"
                + "\n"
                + "   [CPeps]       EPS value for floating point operations       (case sensitive)\n"
                + "       { <double value for OPT_CP_EPS> }\n"
                + "       default value: " + OPT_CP_EPS + "\n"
                + "\n"
                + "   [CPonet]      Stop placement after one processed torsion    (case sensitive)\n"
                + "       { <boolean value for OPT_CP_ONETORSION> }\n"
                + "       default value: " + OPT_CP_ONETORSION + "\n"
                + "\n"
                + "   Iterative low-level parameters\n"
                + "   The cleaner can try iterative parameter refinement in case no structure can\n"
                + "   be generated with a given set of parameters.\n"
                + "\n"
                + "   [nextparamset]                                            (case insensitive)\n"
                + "   [np]                                                      (case insensitive)\n"
                + "       Copy the last state of paramset. The following paramset related options\n"
                + "       will apply to the next level of paramsets.\n"
                + "\n"
                + "   [acceptfault]                                             (case insensitive)\n"
                + "       Accept any generated structure.\n"
                + "\n"
                + "   [CPfargmulti] Default fragment multiplicity                 (case sensitive)\n"
                + "   [fm]                                                      (case insensitive)\n"
                + "       Note that setting cleaner strategy will overwrite these settings.\n"
                + "       { <integer value for OPT_CP_FRAGMULTI_CHAIN> }\n"
                + "             current value: " + defaultCleanParams.fragMultiChain + "\n"
                + "       { <integer value for OPT_CP_FRAGMULTI_RING> }\n"
                + "             current value: " + defaultCleanParams.fragMultiRing + "\n"
                + "       { <integer value for OPT_CP_FRAGMULTI_RINGBEFORECLOSE> }\n"
                + "             current value: " + defaultCleanParams.fragMultiRingBeforeClose + "\n"
                + "\n";

        return s;
    }

    /**
     * Applies single-character flags in order, so a later flag overrides an earlier one: "rM" ends
     * with rearrangement on, while "Mr" ends with it off. Unknown characters are reported and
     * skipped without stopping the parse.
     */
    void processOldOptionString(String options) {
        for (int i = 0; i < options.length(); ++i) {
            switch (options.charAt(i)) {
                // Digits are accepted and ignored.
                case '0': 
                case '1': {
                    break;
                }
                // Prints help and keeps parsing the rest of the string.
                case 'h': 
                case '?': {
                    System.err.println("Clean3D options:");
                    System.err.println("  B  Merge build sequence to build.mol");
                    System.err.println("  j  do not skip 3D clean for non-3D molecules.");
                    System.err.println("  R  Use new refinement");
                    System.err.println("  S  Skip final optimization");
                    System.err.println("  P  Performance log. Echo to stderr the param string, molecule (SMILES) and times");
                    System.err.println("  M  Placement with no partial opt, Jacobi, Dreiding");
                    System.err.println("  L  Optimize with Dreiding after all.");
                    System.err.println("  J  Calculate JUST Dreiding energy with NO clean.");
                    System.err.println("  E  Calculate Dreiding energy after clean.");
                    System.err.println("  c  Clip dimensions higher than 3 at Jacobi based rearrangement");
                    System.err.println("  n  Do NOT optimize the rearranged system");
                    System.err.println("  N  Use the new default optimization algorithm");
                    System.err.println("  p  Skip partial optimization steps");
                    System.err.println("  r  Turn off system rearrangement");
                    System.err.println("  s  SKIP Advanced placement sequence generation strategy");
                    System.err.println("  l  Preopotimization only after a layer placed");
                    System.err.println("  OD Do 3D clean for non-3D molecules then optimize with Dreiding.");
                    if (disableDevelFeatures) {
                        System.err.println("The following options are disabled:");
                    }
                    System.err.println("  b  do backchecks");
                    System.err.println("  d  Make HTML debug printouts (1 level)");
                    System.err.println("  D  Make HTML debug printouts (all level)");
                    System.err.println("  e  Make HTML debug printout, echo messages to STDERR");
                    break;
                }
                case 'c': {
                    this.KILLOVERDIM = true;
                    this.debug.println("[c] Dimensions over first 3 real will clipped");
                    break;
                }
                case 'S': {
                    this.debug.println("[S] Skip final optimization");
                    this.SKIPFINALOPT = true;
                    break;
                }
                case 'd': {
                    // With disableDevelFeatures set, the debug flags d, D, b and e do nothing.
                    if (disableDevelFeatures) {
                        break;
                    }
                    this.debug.setDebugLevel(1);
                    this.debug.openHtml();
                    this.debug.println("[d] Debug printouts switched on. Parameter string: " + options);
                    this.debugInitiated = true;
                    break;
                }
                case 'D': {
                    if (disableDevelFeatures) {
                        break;
                    }
                    this.debug.setDebugLevel(999);
                    // debugInitiated stops D, b and e from opening the HTML output a second time.
                    if (!this.debugInitiated) {
                        this.debug.openHtml();
                        this.debugInitiated = true;
                    }
                    this.debug.println("[D] Full debug printouts");
                    break;
                }
                case 'b': {
                    if (disableDevelFeatures) {
                        break;
                    }
                    if (!this.debugInitiated) {
                        this.debug.openHtml();
                        this.debugInitiated = true;
                        // b and e only set level 1 when they are the first to open the output, so
                        // an earlier D keeps level 999.
                        this.debug.setDebugLevel(1);
                    }
                    this.debug.println("[b] Back check switched on");
                    this.debug.setVerbosity(1);
                    break;
                }
                case 'e': {
                    if (disableDevelFeatures) {
                        break;
                    }
                    this.debug.setPrintToStderr(true);
                    if (!this.debugInitiated) {
                        this.debug.openHtml();
                        this.debugInitiated = true;
                        this.debug.setDebugLevel(1);
                    }
                    this.debug.println("[e] Debug printouts will echoed to System.err");
                    break;
                }
                case 'l': {
                    this.preoptAnytime = false;
                    this.debug.println("[l] Preoptimiziation only after a layer placed");
                    break;
                }
                case 'N': {
                    this.OPT_TO_USE = 1;
                    this.debug.println("[N] Will use new optimization defaults");
                    break;
                }
                case 's': {
                    this.PSEQGENSTRAT = 0;
                    this.debug.println("[s] SKIP Advanced placement sequence generation strategy");
                    break;
                }
                case 'n': {
                    this.DOOPTIMIZE = false;
                    this.debug.println("[n] Will NOT optimize the minkovski coordinate set");
                    break;
                }
                case 'p': {
                    this.DOPARTIALOPT = false;
                    this.debug.println("[p] NOT Do partial optimization");
                    break;
                }
                case 'r': {
                    this.DOREARRANGE = false;
                    this.debug.println("[r] Turn off rearrangement");
                    break;
                }
                case 'R': {
                    this.debug.println("[R] Use new refinement");
                    this.NEWREFINE = true;
                    break;
                }
                case 'P': {
                    this.debug.println("[P] Performance log. Echo to stderr all the processed fragments and times");
                    this.performanceLog = true;
                    // The full option string is echoed once for every 'P'.
                    System.err.println(options);
                    break;
                }
                case 'L': {
                    this.OPT_DREIDING = true;
                    this.debug.println("[L] Optimize with dreiding");
                    break;
                }
                case 'E': {
                    this.DreidingAfterClean = true;
                    this.debug.println("[E] Calculate Dreiding after clean");
                    break;
                }
                case 'J': {
                    this.JustDreiding = true;
                    this.debug.println("[J] Calculate Dreiding with no clean");
                    break;
                }
                case 'M': {
                    this.preoptAnytime = false;
                    this.DOOPTIMIZE = false;
                    this.DOPARTIALOPT = false;
                    this.DOREARRANGE = true;
                    this.OPT_DREIDING_MINKOWSKI = true;
                    this.debug.println("[M] Placement with no partial opt, Jacobi, Dreiding");
                    break;
                }
                case 'j': {
                    this.debug.println("[j] Do not skip 3D clean only for non-3D molecules.");
                    this.DOCLEANFORNON3D = true;
                    break;
                }
                case 'B': {
                    this.debug.println("[B] Merge build sequence to build.mol");
                    this.MERGETOBUILDMOL = true;
                    break;
                }
                case 'O': 
                case 'o': {
                    // Also consumes the following character. Only "OD" or "oD" has an effect; any
                    // other pair is dropped as a whole.
                    if (options.charAt(++i) != 'D') break;
                    this.DOCLEANFORNON3D = true;
                    this.OPT_DREIDING = true;
                    this.debug.println("[OD] Do 3D clean for non-3D molecules then optimize with Dreiding.");
                    break;
                }
                default: {
                    String message = String.valueOf(options.charAt(i)) + ": bad Clean3D option";
                    this.debug.println(message);
                    System.err.println(message);
                    break;
                }
            }
        }
    }

    /**
     * Splits an option string into rows of {name, arg1, arg2, ...}. A name is one ASCII letter or
     * a [bracketed] run. An argument is one digit or a {braced} run, and it belongs to the latest
     * name. For "a1{23}[xy]5" the result is {"a", "1", "23"} and {"xy", "5"}. Null gives an empty
     * array.
     */
    String[][] tokenizeOptions(String optionString, debugPrintout dout) {
        if (optionString == null) {
            return new String[0][0];
        }
        int nNames = 0;
        int i = 0;
        // per character: 0 ignored, 1 option name, 2 option argument
        int[] characterTypes = new int[optionString.length()];
        // For name characters this holds the option index; for argument characters it holds the
        // argument index within the current option.
        int[] argNums = new int[optionString.length()];
        boolean optionFound = false;
        int nOptionArgs = 0;
        while (i < optionString.length()) {
            char actChar = optionString.charAt(i);
            if (actChar == '[') {
                optionFound = true;
                nOptionArgs = 0;
                // An unterminated bracket takes the rest of the string as the name.
                while (++i < optionString.length() && optionString.charAt(i) != ']') {
                    characterTypes[i] = 1;
                    argNums[i] = nNames;
                }
                ++i;
                ++nNames;
                continue;
            }
            if (this.isAlphabeticCharacter(actChar)) {
                optionFound = true;
                nOptionArgs = 0;
                characterTypes[i] = 1;
                argNums[i] = nNames;
                ++nNames;
                ++i;
                continue;
            }
            if (actChar == '{') {
                while (++i < optionString.length() && optionString.charAt(i) != '}') {
                    // Braced characters before any name are dropped, though still stepped over.
                    if (!optionFound) continue;
                    characterTypes[i] = 2;
                    argNums[i] = nOptionArgs;
                }
                ++i;
                ++nOptionArgs;
                continue;
            }
            // Each digit is a separate argument, so "a12" gives arguments "1" and "2". Longer
            // numbers need braces.
            if (this.isDigit(actChar)) {
                if (optionFound) {
                    characterTypes[i] = 2;
                    argNums[i] = nOptionArgs;
                    ++nOptionArgs;
                }
                ++i;
                continue;
            }
            // '?' is skipped silently; any other character is reported and left as type 0.
            if (actChar != '?') {
                System.err.println("Non recognized option character: " + actChar);
            }
            ++i;
        }
        String[][] optionNamesAndArgs = new String[nNames][];
        i = 0;
        int optionNum = 0;
        while (i < optionString.length() && optionNum < optionNamesAndArgs.length) {
            int j;
            int actArgNum = -1;
            int lastArgIndex;
            for (lastArgIndex = i; lastArgIndex < optionString.length() && characterTypes[lastArgIndex] != 1; ++lastArgIndex) {
            }
            int actNameIndex = lastArgIndex;
            // Scans from this name up to the next name with a higher number. The highest argument
            // index seen sets the row length; it stays -1 when there are no arguments, giving a
            // row of length 1.
            for (lastArgIndex = actNameIndex; lastArgIndex < optionString.length() && (characterTypes[lastArgIndex] != 1 || argNums[lastArgIndex] <= argNums[actNameIndex]); ++lastArgIndex) {
                if (characterTypes[lastArgIndex] != 2) continue;
                actArgNum = argNums[lastArgIndex];
            }
            optionNamesAndArgs[optionNum] = new String[actArgNum + 2];
            for (j = 0; j < actArgNum + 2; ++j) {
                optionNamesAndArgs[optionNum][j] = "";
            }
            i = actNameIndex;
            while (i < optionString.length() && (characterTypes[i] != 1 || argNums[i] <= argNums[actNameIndex])) {
                if (characterTypes[i] == 1) {
                    String[] arrstring = optionNamesAndArgs[optionNum];
                    arrstring[0] = arrstring[0] + optionString.charAt(i);
                } else if (characterTypes[i] == 2) {
                    j = argNums[i] + 1;
                    // Keeps writes inside the row sized above.
                    if (j < optionNamesAndArgs[optionNum].length) {
                        String[] arrstring = optionNamesAndArgs[optionNum];
                        int n = j;
                        arrstring[n] = arrstring[n] + optionString.charAt(i);
                    }
                }
                ++i;
            }
            ++optionNum;
        }
        // An empty "[]" counts a name without marking any character, so the scan above runs out of
        // names early. The missing rows get a single empty name, and the error is logged.
        while (optionNum < optionNamesAndArgs.length) {
            optionNamesAndArgs[optionNum] = new String[1];
            optionNamesAndArgs[optionNum][0] = "";
            ++optionNum;
            if (dout == null) continue;
            dout.error("Option string tokenization error");
        }
        if (dout != null) {
            dout.beginSection("Tokenized options");
            dout.println("Option string: " + optionString);
            dout.print("<TABLE BORDER=1><TR><TD><B>Option string:</B></TD>");
            for (i = 0; i < optionString.length(); ++i) {
                dout.print("<TD>" + optionString.charAt(i) + "</TD>");
            }
            dout.print("</TR><TR><TD><B>Character ID</B><BR>0: ignored<BR>1: Name<BR>2: argument</TD>");
            for (i = 0; i < optionString.length(); ++i) {
                dout.print("<TD>" + characterTypes[i] + "</TD>");
            }
            dout.print("</TR><TR><TD><B>Number</B>");
            for (i = 0; i < optionString.length(); ++i) {
                dout.print("<TD>" + argNums[i] + "</TD>");
            }
            dout.println("</TR></TABLE>");
            int maxArgNums = 0;
            for (i = 0; i < optionNamesAndArgs.length; ++i) {
                if (optionNamesAndArgs[i].length <= maxArgNums) continue;
                maxArgNums = optionNamesAndArgs[i].length;
            }
            dout.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Option name:</B></TD><TD COLSPAN=" + maxArgNums + "><B>Option arguments:</B></TD>");
            for (i = 0; i < optionNamesAndArgs.length; ++i) {
                dout.print("<TR><TD>" + i + "</TD><TD>" + optionNamesAndArgs[i][0] + "</TD>");
                for (int j = 1; j < optionNamesAndArgs[i].length; ++j) {
                    dout.print("<TD>" + optionNamesAndArgs[i][j] + "</TD>");
                }
                dout.print("</TR>");
            }
            dout.println("</TABLE>");
            dout.endSection();
        }
        return optionNamesAndArgs;
    }

    /**
     * ASCII letters only. Other letters fall through to the warning branch in tokenizeOptions.
     */
    boolean isAlphabeticCharacter(char actChar) {
        return actChar >= 'a' && actChar <= 'z' || actChar >= 'A' && actChar <= 'Z';
    }

    boolean isAlphaNumericCharacter(char actChar) {
        return actChar >= 'a' && actChar <= 'z' || actChar >= 'A' && actChar <= 'Z' || actChar >= '0' && actChar <= '9';
    }

    boolean isDigit(char actChar) {
        return actChar >= '0' && actChar <= '9';
    }

    /**
     * Shifts every atom of each fragment by the same vector, in place.
     */
    static void Translate(double actx, double acty, double actz, CGraph[] frags) {
        for (int i = 0; i < frags.length; ++i) {
            MolAtom a;
            int j;
            int n = frags[i].getNodeCount();
            for (j = 0; j < n; ++j) {
                a = ((MoleculeGraph)frags[i]).getAtom(j);
                a.setX(a.getX() + actx);
            }
            for (j = 0; j < n; ++j) {
                a = ((MoleculeGraph)frags[i]).getAtom(j);
                a.setY(a.getY() + acty);
            }
            for (j = 0; j < n; ++j) {
                a = ((MoleculeGraph)frags[i]).getAtom(j);
                a.setZ(a.getZ() + actz);
            }
        }
    }

    /**
     * Returns {centroid, max, min}, each as {x, y, z}, over all atoms of all fragments. The first
     * atom seeds max and min. With no atoms every entry stays 0.
     */
    static double[][] calc3DBounds(CGraph[] frags) {
        double[][] bounds = new double[3][3];
        int atomCount = 0;
        for (int i = 0; i < frags.length; ++i) {
            int n = frags[i].getNodeCount();
            for (int j = 0; j < n; ++j) {
                MolAtom a = ((MoleculeGraph)frags[i]).getAtom(j);
                double x = a.getX();
                double y = a.getY();
                double z = a.getZ();
                int n2 = 0;
                bounds[n2][0] = bounds[n2][0] + x;
                int n3 = 0;
                bounds[n3][1] = bounds[n3][1] + y;
                int n4 = 0;
                bounds[n4][2] = bounds[n4][2] + z;
                if (j == 0 && i == 0 || x > bounds[1][0]) {
                    bounds[1][0] = x;
                }
                if (j == 0 && i == 0 || y > bounds[1][1]) {
                    bounds[1][1] = y;
                }
                if (j == 0 && i == 0 || z > bounds[1][2]) {
                    bounds[1][2] = z;
                }
                if (j == 0 && i == 0 || x < bounds[2][0]) {
                    bounds[2][0] = x;
                }
                if (j == 0 && i == 0 || y < bounds[2][1]) {
                    bounds[2][1] = y;
                }
                // Inverted form of the checks above: skip unless this is the first atom or z is a
                // new minimum.
                if ((j != 0 || i != 0) && z >= bounds[2][2]) continue;
                bounds[2][2] = z;
            }
            atomCount += n;
        }
        if (atomCount != 0) {
            bounds[0][0] = bounds[0][0] / (double)atomCount;
            bounds[0][1] = bounds[0][1] / (double)atomCount;
            bounds[0][2] = bounds[0][2] / (double)atomCount;
        }
        return bounds;
    }

    /**
     * Puts fragments on a regular 3D grid, each with its atom centroid moved onto a grid point.
     * Coordinates are changed in place.
     */
    static void placeRaster(CGraph[] frags) {
        double[] centerx = new double[frags.length];
        double[] centery = new double[frags.length];
        double[] centerz = new double[frags.length];
        double boxSize = 0.0;
        for (int f = 0; f < frags.length; ++f) {
            ((MoleculeGraph)frags[f]).setDim(3);
            int i = ((MoleculeGraph)frags[f]).getNodeCount();
            for (int j = 0; j < i; ++j) {
                MolAtom a = ((MoleculeGraph)frags[f]).getAtom(j);
                centerx[f] = centerx[f] + a.getX();
                centery[f] = centery[f] + a.getY();
                centerz[f] = centerz[f] + a.getZ();
            }
            // A fragment with no atoms divides by 1 and keeps the centroid (0, 0, 0).
            centerx[f] = centerx[f] / (double)(i > 0 ? i : 1);
            centery[f] = centery[f] / (double)(i > 0 ? i : 1);
            centerz[f] = centerz[f] / (double)(i > 0 ? i : 1);
            for (int j = 0; j < i; ++j) {
                MolAtom a = ((MoleculeGraph)frags[f]).getAtom(j);
                double act = Math.abs(centerx[f] - a.getX());
                if (act > boxSize) {
                    boxSize = act;
                }
                if ((act = Math.abs(centery[f] - a.getY())) > boxSize) {
                    boxSize = act;
                }
                if (!((act = Math.abs(centerz[f] - a.getZ())) > boxSize)) continue;
                boxSize = act;
            }
        }
        int nCols = 1;
        int nRows = 1;
        int nLayers = 1;
        if (frags.length > 8) {
            // For any count above 8, Math.exp(0.0 * log) is exp(0) = 1, so all three dimensions
            // start at 1 and the loop below grows them. For example, 9 fragments end as 3 columns,
            // 2 rows and 2 layers.
            nLayers = nRows = nCols = (int)Math.exp(0.0 * Math.log(frags.length));
        } else {
            // Up to 8 fragments start from a square of floor(sqrt(n)). For example, 5 fragments
            // give 2 x 2, which the loop widens to 3 x 2.
            nRows = nCols = (int)Math.sqrt(frags.length);
        }
        // Adds a column, then a row, then a layer, rechecking after each step, until there is at
        // least one cell per fragment. With no fragments the grid stays 0 x 0 and no atom is
        // moved.
        while (nCols * nRows * nLayers < frags.length) {
            if (nCols * nRows * nLayers < frags.length) {
                ++nCols;
            }
            if (nCols * nRows * nLayers < frags.length) {
                ++nRows;
            }
            if (nCols * nRows * nLayers >= frags.length) continue;
            ++nLayers;
        }
        int actFrag = 0;
        // One spacing serves every axis and every fragment. It comes from the largest
        // centroid-to-atom distance over all fragments, so no two cells overlap. A boxSize of 3
        // gives 8.54.
        double spacing = 2.0 * boxSize + 1.0 + 1.54;
        for (int l = 0; l < nLayers; ++l) {
            double actz = (double)l * spacing;
            for (int r = 0; r < nRows; ++r) {
                double acty = (double)r * spacing;
                for (int c = 0; c < nCols; ++c) {
                    double actx = (double)c * spacing;
                    // Cells after the last fragment stay empty.
                    if (actFrag >= frags.length) continue;
                    int n = ((MoleculeGraph)frags[actFrag]).getNodeCount();
                    for (int m = 0; m < n; ++m) {
                        MolAtom a = ((MoleculeGraph)frags[actFrag]).getAtom(m);
                        a.setX(a.getX() - centerx[actFrag] + actx);
                        a.setY(a.getY() - centery[actFrag] + acty);
                        a.setZ(a.getZ() - centerz[actFrag] + actz);
                    }
                    ++actFrag;
                }
            }
        }
    }

    /**
     * Lays a reaction out along x: agents above the arrow, reactants left of its tail and products
     * right of its head. Each group is first rastered on its own.
     */
    static void placeRxn(RxnMolecule rxn) {
        int mModuleCount;
        int l;
        int j;
        MoleculeGraph[] moduleFrags = null;
        int n = rxn.getAgentCount();
        if (n > 0) {
            int nFrags = 0;
            for (int i2 = 0; i2 < n; ++i2) {
                nFrags += rxn.getAgent(i2).getFragCount();
            }
            moduleFrags = new MoleculeGraph[nFrags];
            mModuleCount = 0;
            for (j = 0; j < n; ++j) {
                // A component with a single fragment is used whole; other components are split so
                // that each fragment gets its own cell.
                if (rxn.getAgent(j).getFragCount() == 1) {
                    moduleFrags[mModuleCount++] = rxn.getAgent(j);
                    continue;
                }
                CGraph[] actFrags = rxn.getAgent(j).findFrags(SelectionMolecule.class);
                for (l = 0; l < actFrags.length; ++l) {
                    moduleFrags[mModuleCount++] = (MoleculeGraph)actFrags[l];
                }
            }
            Clean3D.placeRaster(moduleFrags);
        }
        MoleculeGraph[] reactantFrags = null;
        n = rxn.getReactantCount();
        if (n > 0) {
            int nFrags = 0;
            for (int i3 = 0; i3 < n; ++i3) {
                nFrags += rxn.getReactant(i3).getFragCount();
            }
            reactantFrags = new MoleculeGraph[nFrags];
            mModuleCount = 0;
            for (j = 0; j < n; ++j) {
                if (rxn.getReactant(j).getFragCount() == 1) {
                    reactantFrags[mModuleCount++] = rxn.getReactant(j);
                    continue;
                }
                CGraph[] actFrags = rxn.getReactant(j).findFrags(SelectionMolecule.class);
                for (l = 0; l < actFrags.length; ++l) {
                    reactantFrags[mModuleCount++] = (MoleculeGraph)actFrags[l];
                }
            }
            Clean3D.placeRaster(reactantFrags);
        }
        MoleculeGraph[] productFrags = null;
        n = rxn.getProductCount();
        if (n > 0) {
            int nFrags = 0;
            for (int i4 = 0; i4 < n; ++i4) {
                nFrags += rxn.getProduct(i4).getFragCount();
            }
            productFrags = new MoleculeGraph[nFrags];
            mModuleCount = 0;
            for (j = 0; j < n; ++j) {
                if (rxn.getProduct(j).getFragCount() == 1) {
                    productFrags[mModuleCount++] = rxn.getProduct(j);
                    continue;
                }
                CGraph[] actFrags = rxn.getProduct(j).findFrags(SelectionMolecule.class);
                for (l = 0; l < actFrags.length; ++l) {
                    productFrags[mModuleCount++] = (MoleculeGraph)actFrags[l];
                }
            }
            Clean3D.placeRaster(productFrags);
        }
        double maxx = 0.0;
        double maxAgentx = 0.0;
        if (moduleFrags == null) {
            // Without agents the arrow is 1.54 long.
            maxAgentx = 1.54;
        } else {
            double[][] modulebounds = Clean3D.calc3DBounds(moduleFrags);
            // The arrow length is the agents' x extent plus 1.54. The shift puts their left edge
            // at 0.77, leaving 0.77 on each side. For example, agents spanning 4 give an arrow of
            // 5.54 with the agents at x 0.77 to 4.77. They are raised so their lowest atom sits at
            // y 1.54, and they are centered in z.
            maxAgentx = 1.54 + modulebounds[1][0] - modulebounds[2][0];
            Clean3D.Translate(- modulebounds[2][0] + 0.77, - modulebounds[2][1] + 1.54, - (modulebounds[1][2] + modulebounds[2][2]) / 2.0, moduleFrags);
        }
        DPoint3[] points = new DPoint3[2];
        points[0] = new DPoint3(0.0, 0.0, 0.0);
        points[1] = new DPoint3(maxAgentx, 0.0, 0.0);
        // The arrow depends only on the agents, so it can be set before the reactants and products
        // are moved.
        rxn.setReactionArrow(points);
        if (reactantFrags != null) {
            double[][] modulebounds = Clean3D.calc3DBounds(reactantFrags);
            // The reactants' rightmost atom lands at x -3.08, which is 3.08 left of the arrow
            // tail. Y and z are centered on 0.
            Clean3D.Translate(- modulebounds[1][0] - 3.08, - (modulebounds[1][1] + modulebounds[2][1]) / 2.0, - (modulebounds[1][2] + modulebounds[2][2]) / 2.0, reactantFrags);
        }
        if (productFrags != null) {
            double[][] modulebounds = Clean3D.calc3DBounds(productFrags);
            // The products' leftmost atom lands 3.08 right of the arrow head, with y and z
            // centered on 0.
            Clean3D.Translate(maxAgentx - modulebounds[2][0] + 3.08, - (modulebounds[1][1] + modulebounds[2][1]) / 2.0, - (modulebounds[1][2] + modulebounds[2][2]) / 2.0, productFrags);
        }
    }

    /**
     * A reaction held as the root of an RgMolecule is laid out by placeRxn, and frags is not used.
     * Everything else is rastered.
     */
    static void placeFragments(CGraph[] frags, MoleculeGraph mol) {
        if (mol instanceof RgMolecule) {
            Molecule rm = ((RgMolecule)mol).getRoot();
            if (rm instanceof RxnMolecule) {
                System.err.println("RxnMolecule");
                Clean3D.placeRxn((RxnMolecule)rm);
                return;
            }
        }
        Clean3D.placeRaster(frags);
    }
    
    /**
     * Returns one energy per fragment, in the order of findFrags. The molecule coordinates are not
     * changed.
     */
    double[] calculateDreiding()
    {
		CGraph frags[] = orig.findFrags(SelectionMolecule.class);
		SelectionMolecule simol = null;
		myMolecule mc = null;
		double[] valres = new double [frags.length];
		for (int i = 0; i < frags.length; i++) {
		    simol = (SelectionMolecule) frags[i];
		    mc = new myMolecule(simol, (debug.enabled) ? debug : null);
			
		    if (debug != null && debug.enabled) {
				debug.beginSection("Given molecule:");
				mc.printDebugInfo(debug);
            }
			debug.endSection();
			double val = 0.0;			
			debug.beginSection("Invoke Dreiding constructor");
			Opt3D.Dreiding d = new Opt3D.Dreiding(mc, debug);
			debug.endSection();

			debug.beginSection("Invoke Dreiding energy");
			val = d.energy();
			debug.endSection();								
			debug.println("Energy: " + val);
			valres[i] = val;
		}
		return valres;
    }
	void optimizeDreiding()
	{
		optimizeDreiding(OPT_LIMITS_VALUES[OPT_LIMITS_DEFAULT]);
	}
	/**
	 * optIndex selects a tolerance from OPT_LIMITS_VALUES and must be 0 to 3. The default index 1
	 * gives 0.001.
	 */
	void optimizeDreiding(int optIndex)
	{
		optimizeDreiding(OPT_LIMITS_VALUES[optIndex]);
	}
	void optimizeDreiding(double limit)
	{
		CGraph frags[] = orig.findFrags(SelectionMolecule.class);
		SelectionMolecule simol = null;
		myMolecule mc = null;
		for (int i = 0; i < frags.length; i++) {
		    simol = (SelectionMolecule) frags[i];
		    mc = new myMolecule(simol, (debug.enabled) ? debug : null);
		    if (debug != null && debug.enabled) {
		    	   debug.beginSection("Given molecule:");
		           mc.printDebugInfo(debug);
		           debug.endSection();
		    }
			double val = 0.0;
			
			debug.beginSection("Invoke MMOptimization constructor");
			Opt3D.MMOptimization d = new Opt3D.MMOptimization(mc, debug);
			debug.endSection();
			
			int OMODE = OPT_TO_USE;
			
				debug.beginSection("Invoke Dreiding optimization");
				Optimization op = new Optimization(d);
				val = op.minimizeWithModeAndTolerance(OMODE, limit);				
				debug.endSection();
				
				debug.println("Energy: " + val);
				// Each fragment's optimized coordinates are written back before all fragments are
				// placed together.
				mc.applyToMolecule();
		}
		placeFragments(frags, ORIG);
		orig.setDim(3);
	}
    
    
    boolean startClean2(myList paramList)
    {     
        if(OPT_UI_PROGRESSWINDOW == 1)
        {
            ProgressTool.stopTimer();
            ProgressTool.logMessage("Clean process started");
    	}
		    	
        boolean summaOk = true;
        if(debug != null && debug.enabled) {
            (debug).println("StartClean2() invoked");
            debug.beginSection("Parameters:");

            for(int i = 0; i < myList.sizeOf(paramList); i++)
            {
                ((CleanParams)paramList.get(i)).dump(debug);
            }
            debug.endSection();
        }

	
        CGraph frags[] = orig.findFrags(SelectionMolecule.class);
        SelectionMolecule simol = null;
        myMolecule mc = null;

        
        ConformerInfo confInfo = null;
        if(OPT_fillMolWithConformers)
            confInfo = new ConformerInfo(orig);
        
        if(po!=null) {
        	// One progress step per atom beyond the first of each fragment. For example, 10 atoms
        	// in 2 fragments gives 8 steps.
        	pomaxstep=orig.getAtomCount()-frags.length;
			po.initProgressMonitor("Clean 3D progress",0,pomaxstep);
			po.setProgressValue(postep);
		}
		
		for (int i = 0; i < frags.length; i++) {
            
            if (debug != null && debug.enabled) 
		    {
		   		(debug).println(i + "/" + frags.length + " fragment:");
		   	}
            
            if(OPT_UI_PROGRESSWINDOW == 1)
            {
             	ProgressTool.logMessage("Clean fragment " + i + " of " + frags.length);
                ProgressTool.reset();
            }
		    				            
            if(OPT_UI_PROGRESSWINDOW == 1)
            	ProgressTool.logMessage("Construct myMolecule");
            
            simol = (SelectionMolecule) frags[i];
			mc = new myMolecule(simol, (debug.enabled) ? debug : null);
            if(debug != null && debug.enabled) 
            {
                debug.beginSection("Given molecule:");
                mc.printDebugInfo(debug);
                debug.endSection();
            }
		    
			int iterIndex = 0;
			boolean perform;
			do {
                perform = false;
				
                if(OPT_UI_PROGRESSWINDOW == 1)
                    ProgressTool.logMessage("Invoke cleaner with iterIndex " + iterIndex);
                
                ConformerInfo confFragment = null;
                if(confInfo != null)  confFragment = new ConformerInfo();
                
                CleanCheck.BuildParamLog paramLog = null;
                String paramLogFile = null;
                
                if(OPT_DEBUG_BUILDPARAMLOG)
                {
                    paramLog = new CleanCheck.BuildParamLog(mc.atomCount);
                }
                    
                if(OPT_DEBUG_WRITEFINALS)
                {
                    paramLogFile = this.OPT_DEBUG_FINALSFILEPREFIX + "." + String.valueOf(i) + ".mol";
                }
                
                // paramList must hold at least one CleanParams, because the first attempt always
                // uses entry 0.
                CleanParams cp = (CleanParams)paramList.get(iterIndex);
                int postep0 = postep;
                
				if(cltracer != null) {
					cltracer.switchTask(3, i);
					// From this point the tracer's printout replaces debug for the rest of the
					// run, including later fragments.
					this.debug = cltracer.selectPrintout(this.cldebug, this.debug_legacy);
				}

                int frstatus = makeCoords2(mc, confFragment, paramLog, paramLogFile, cp);
                
                if (debug != null && debug.enabled)
                {
                    (debug).printBold("Cleaner result:");
                    switch(frstatus)
                    {
                        case 1:
                            (debug).println("OK.");
                            break;
                        case 2:
                            (debug).println("FAILED.");
                            break;
                        case 3:
                            (debug).println("CANCELLED.");
                            break;
                        default:
                            break;
                    }
                }
                
                if(paramLog != null)
                {
                    System.err.println("PARAMLOG EXPORT");
                    paramLog.dumpGraph();
                    paramLog.computeLimits().printLimits();

                    try {
                        FileOutputStream fos = new FileOutputStream(this.OPT_DEBUG_PARAMLOGPREFIX + "." + i + ".bin");
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(paramLog);
                        oos.flush();
                        oos.close();
                    }
                    catch(Exception e)
                    {
                        System.err.println("Exception: " + e.getMessage());
                        e.printStackTrace();
                    }

                    if((debug != null && debug.enabled))
                    {
                        debug.beginSection("Paramlog exported");
                        paramLog.printGraph(debug);
                        debug.endSection();
                    }
                }
                
                // Returning here skips placeFragments and setDim, so orig does not get the merged
                // fragment coordinates of this run.
                if(this.OPT_UI_PROGRESSWINDOW == 1 && ProgressTool.cancelRequested2)
                {
                    return false;
                }
                
                if(frstatus == 1)
                {
                    // Conformers are merged only from a successful attempt. They are stored in
                    // orig only if every fragment succeeded, and invalidated otherwise.
                    if(confFragment != null)
                    {
                        confInfo.mergeFrom(confFragment, orig, simol);
                    }                    
                    mc.applyToMolecule();
                }                
                // a failed attempt is retried with the next parameter set
                if(frstatus == 2 && myList.sizeOf(paramList) > iterIndex+1)
                {
                    iterIndex++;
                    perform = true;
                    postep = postep0;
                }
                
                // The run counts as failed when a fragment ends without status 1 and no further
                // parameter set is left to try.
                if(frstatus != 1 && !perform)
                    summaOk = false;
                
			} while(perform);
			
		}
		
        placeFragments(frags, ORIG);
		orig.setDim(3);
        if(confInfo != null)
        {
            if(summaOk)
            {
                confInfo.storeInMolecule(orig);
            }
            else invalidateConformerInfo(orig);
        }
        if(OPT_UI_PROGRESSWINDOW == 1)
        {
        	ProgressTool.logMessage("Clean done.");
        	ProgressTool.cancelProgress();
        }
        
        if(po!=null) {
			po.setProgressValue(pomaxstep);
        }
        
        // The failed structure is not printed when the progress observer reported a cancel.
        // Setting OPT_DEBUG_EXPORTFAILED to null turns the print off.
        if(!summaOk && !pocancelled.value){
        	System.err.println("Clean failed.");
        	if(OPT_DEBUG_EXPORTFAILED != null)
        	{
        		try {
        			System.err.println(orig_clone.toFormat(OPT_DEBUG_EXPORTFAILED));
        		}
        		catch(Exception e) 
        		{
        			System.err.println("Structure print failed.");
        			if(e.getMessage() != null)
        			{
        	            System.err.println("Exception: " + e.getMessage());
        	            e.printStackTrace();
        			}
        		}
        	}
        }
        
        return summaOk;
			    
    }

    
         
    void startClean() // cleans the fragments one by one
    {
        long starttime = System.currentTimeMillis();

        CGraph frags[] = orig.findFrags(SelectionMolecule.class);
       
        if (performanceLog) System.err.println(orig.toFormat("SMILES"));
           
        Stopper stopper = new Stopper();
        
        if(po!=null) {
    		pomaxstep=orig.getAtomCount()-frags.length;
            po.initProgressMonitor("Clean 3D progress",0,pomaxstep);
            po.setProgressValue(postep);
        }
	
        for (int k = 0; k < frags.length; k++) 
        {
            (debug).println("Molecule fragment no " + k + " processing.");
            // molfrag is an instance field and is overwritten for each fragment.
            this.molfrag = (SelectionMolecule) frags[k];
            int ne = molfrag.getEdgeCount();
            int nn = molfrag.getNodeCount();           
           
            Stopper subStopper = new Stopper();
            debug.println("Elapsed time for SSSR generation: " + subStopper.stop());
            
            DistanceMatrixCalculator.assignHybridization(molfrag);
            printHybrydizationStates(molfrag);
            
            BitSet[] atomSets = new BitSet[nn];
            // Upper-triangle storage: row i has one slot for each atom after i, and M[0] and M[1]
            // have the same shape. For example, nn = 4 gives rows of 3, 2 and 1 entries, which is
            // 6 atom pairs.
            M = new double[2][nn-1][];
            for(int i = 0; i < nn - 1; i++)
            {
                M[0][i] = new double[nn - i - 1];
                M[1][i] = new double[nn - i - 1];
            }
			
            DistanceMatrixCalculator.setParityInfo(molfrag, debug);
            BitSet[] cistransSets = DistanceMatrixCalculator.getCisTransSets(molfrag, debug);
            molfrag.setDim(3);
            
            Stopper subStopper2 = new Stopper();
			
            debug.beginSection("Generating distance matrix");
            DistanceMatrixCalculator.computeDistanceBounds(M, cistransSets, atomSets, molfrag, debug);
            debug.endSection();
            
            debug.println("Elapsed time for Distance square matrix generation: " + subStopper2.stop());

            int[][] rings = new int[nn][];
            int[][] btab = molfrag.getBtab();
            int[][] neighbs = new int[nn][];
            int[][] tablak = molfrag.getCtab();
            double[][][] tas = makeCoords(M[0], M[1], atomSets, btab, tablak, molfrag);
			
			// tas[0] holds one coordinate row per atom, and tas[1][0] holds the values passed on
			// to Opt3D.
			double[][]   ds = tas[0];
			double[] values=tas[1][0];
            
            debug.unwindTo(0);
		
            debug.println("Elapsed time for makecoords: " + (System.currentTimeMillis()-starttime) + " msec.");
                
			// Final optimization runs only on an embedding of at least 3 dimensions, and only when
			// it is enabled and not skipped.
			if((ds[0].length >= 3) &&  (DOOPTIMIZE && !SKIPFINALOPT))
			{
					debug.beginSection(" OPTIMIZATION ");
                    
					int dimens = ds[0].length;
					
                    int widths[] = new int [ds.length];          
                    Opt3D opt3d = new Opt3D(molfrag,M[0],M[1],atomSets,widths,dimens,values,3,debug);
					
					// Coordinates are flattened row by row: atom i occupies dsarray[i*dimens] to
					// dsarray[i*dimens + dimens - 1].
					double dsarray[] = new double [ds.length * dimens];
					for(int i = 0;i < ds.length;i++) {
						System.arraycopy(ds[i],0,dsarray,i * dimens,dimens);
					}
					ds = opt3d.optimize(dsarray,0.0005,System.currentTimeMillis());
					
					debug.printVector(dsarray);
					
					for(int i = 0;i < ds.length;i++) {
						molfrag.getAtom(i).setXYZ(ds[i][0],ds[i][1],ds[i][2]);					
					};
					int logi = 0;
					int logp = 0;				
					// parity check after the atom coordinates are assigned
					for(int i = 0;i < ds.length;i++) {
						MolAtom at = molfrag.getAtom(i);
						if(molfrag.getParity(i) != 0)
						{
							if(getParity(at) != molfrag.getParity(i))
							{								
								logp++;
								debug.println(" Parity mismatch found at atom No. " + i + " " + getParity(at) + "!=" + molfrag.getParity(i));
							}							
							else{
								debug.println(" Parity is fine for atom No. " + i + " " + getParity(at) + "!=" + molfrag.getParity(i)); 
								logp--;
							}
						}
					}
					// mirror the fragment when more stereo centres are wrong than right
					if(logp > 0) {
						for(int jj = 0;jj < ds.length;jj++) {
							MolAtom at = molfrag.getAtom(jj);
							at.setXYZ(at.getX(),at.getY(),-at.getZ());
						}
					}
					
					debug.endSection();
			} else {
				
				debug.println(" We have less than 3 dim ");
				
				// Lower-dimensional embeddings are padded with zeros. For example, (x, y) becomes
				// (x, y, 0).
				double[][] ds2;
				 {
					ds2 = new double [ds.length][3];
					for(int i = 0;i < ds.length;i++) {
						for(int j = 0;j < 3;j++) {
							ds2[i][j] = ds[i].length <= j ? 0.0 : ds[i][j];
						}
					}										
				}
				
				for(int i = 0;i < ds.length;i++) {
					molfrag.getAtom(i).setXYZ(ds2[i][0],ds2[i][1],ds2[i][2]);
				};				
			};
            molfrag.setDim(3);

			// These flag bits are cleared on every bond first, so bonds skipped below do not keep
			// stale values.
			int mask = 24;
            for(int i = 0;i < ne;i++) {
                molfrag.getBond(i).setFlags(0,mask);
            }
			
            for(int i = 0;i < ne;i++) {
				
                MolBond b = molfrag.getBond(i);
				// Only bonds that are neither type 1 nor type 3 get recomputed flags.
				if(b.getType() != 1 && b.getType() != 3){
					
					b.setFlags(b.calcStereo2(),504);
				};
			}  
        }
        
        if (performanceLog) System.err.println(stopper.stop() + "\n");
        
        debug.println("Total elapsed time: " + (System.currentTimeMillis()-starttime) + " msec.");
        debug.printRule();
        debug.println("Fragments processed.");

        //Merge back to orig
        orig.setDim(3);
        placeFragments(frags, ORIG);
		
		if(po!=null) {
			po.setProgressValue(pomaxstep);
        }

    }
    
    public static String formatNumber(double d)
    {
        NumberFormat format = new DecimalFormat("00.000");
        // The index positions below assume the 7-character layout of a sign slot plus "00.000", so
        // the result keeps that fixed width. For example, 3.5 gives "  3.5  ", -3.5 gives " -3.5
        // " and 2.0 gives "  2    ", with the decimal point blanked too once all three fraction
        // digits are zero.
        String s = (d < 0.0 ? "" : " ") + format.format(d);
        char[] cs = s.toCharArray();
        if(cs.length >= 7)
        {
            // blank the leading zero and the trailing zeros of the fraction
            cs[1] = cs[1] == '0' ? ' ' : cs[1];
            if(cs[6] == '0')
            {
                cs[6] = ' ';
                if(cs[5] == '0')
                {
                    cs[5] = ' ';
                    if(cs[4] == '0')
                    {
                        cs[4] = ' ';
                        cs[3] = ' ';
                    }
                }
            }
            // keep the sign next to the digits
            if(cs[1] == ' ')
            {
                cs[1] = cs[0];
                cs[0] = ' ';
            }
            s = String.valueOf(cs);
        }
        return s;
    }

    /**
     * Collects at most three already placed atoms within three bonds of the given atom.
     */
    int[] getNeighbours(int atom, int step, double[][] distances, int[][] ctab, int[] order)
    {
        int length = order.length;
        BitSet visited = new BitSet(length);
        int[] found = new int[length];
        visited.set(atom);
        int count = 0;
        for(int j = 0; j < ctab[atom].length; j++)
        {
            int n = ctab[atom][j];
            if(order[n] >= 0 && order[n] < step && !visited.get(n) && distances[atom][n] != 0.0)
            {
                visited.set(n);
                found[count] = n;
                count++;
            }
        }
        // Second shell: atoms two bonds away, reached only through first-shell atoms that were
        // accepted.
        for(int j = 0; j < ctab[atom].length; j++)
        {
            int n = ctab[atom][j];
            if(visited.get(n))
            {
                for(int l = 0; l < ctab[n].length; l++)
                {
                    int m = ctab[n][l];
                    if(order[m] >= 0 && order[m] < step && !visited.get(m) && distances[atom][m] != 0.0)
                    {
                        visited.set(m);
                        found[count] = m;
                        count++;
                    }
                }
            }
        }
        // Third shell: atoms three bonds away, reached only through accepted atoms of the nearer
        // shells. Paths through unplaced atoms are never followed.
        for(int j = 0; j < ctab[atom].length; j++)
        {
            int n = ctab[atom][j];
            if(visited.get(n))
            {
                for(int l = 0; l < ctab[n].length; l++)
                {
                    int m = ctab[n][l];
                    if(visited.get(m) && m != atom)
                    {
                        for(int p = 0; p < ctab[m].length; p++)
                        {
                            int q = ctab[m][p];
                            if(order[q] >= 0 && order[q] < step && !visited.get(q) && distances[atom][q] != 0.0)
                            {
                                visited.set(q);
                                found[count] = q;
                                count++;
                            }
                        }
                    }
                }
            }
        }
        debug.println("Number of neighbours found in getNeighbours is:" + count);
        // Atoms are kept in the order found, so nearer shells win when more than three qualify.
        // The result can have 0 to 3 entries. The visited set prevents duplicates, so count never
        // exceeds order.length.
        int min = Math.min(3, count);
        int[] result = new int[min];
        for(int j = 0; j < min; j++)
        {
            result[j] = found[j];
        }
        return result;
    }

    /**
     * Appends the atoms built up to the given step to build.mol.
     */
    void dumpMolecule(multiDim coords, int[] order, int step, SelectionMolecule molecule)
    {
        if(MERGETOBUILDMOL)
        {
            Molecule copy = new Molecule();
            molecule.clonecopy(copy);
            for(int i = 0; i < order.length; i++)
            {
                // Atoms placed at exactly this step are included (order <= step). getNeighbours,
                // by contrast, only looks at steps before it.
                if(order[i] <= step)
                {
                    double x = coords.getValue(i, 0);
                    double y = coords.getValue(i, 1);
                    double z = coords.getValue(i, 2);
                    copy.getAtom(i).setXYZ(x, y, z);
                }
            }
            // Nodes are removed from the highest index down so each removal does not shift the
            // indices still to be checked.
            for(int i = order.length - 1; i >= 0; i--)
            {
                if(order[i] > step)
                {
                    copy.removeNode(i);
                }
            }
            String s = copy.toFormat("mol");
            try {
                // The file is opened in append mode, so each call adds one more structure. A write
                // failure is only reported and the build goes on.
                FileWriter writer = new FileWriter("build.mol", true);
                writer.write(s);
                writer.close();
            }
            catch(Exception e)
            {
                System.err.println("Dump to build.mol failed!");
            }
        }
    }
//    -----------------------MAKECOORDS --------------------------------------------------------------

    double[][][] makeCoords(double[][] d2,                  // metrid
                            double[][] d2flag,              // metric with additional set integer info
                            BitSet[]   setList,             // bitset array for the fragments
                            int[][]    btab,                // bond tab
                            int[][]    ctab,                // connection tab
                            SelectionMolecule molecule)     // molecule
    {
        // Embeds the nodes of a squared-distance matrix in a space whose axes each carry a sign
        // (+1 or -1), node by node in placement order. New axes are opened when a distance cannot
        // be met in the current space. The result is {coordinates, {axis signs}}.
        debug.unwindTo(0);
        debug.println("makeCoords() invoked.");

        // d2 is a packed upper triangle: row i holds distances from node i to nodes i+1 and up, so
        // there are d2.length+1 nodes. Example: 4 nodes give rows of length 3, 2, 1, and d2[1][0]
        // is the pair (1, 2).
        int totalNodes = d2.length+1;
        double[][]  metric   = new double[totalNodes][totalNodes];
        double[][]  metFlags = new double[totalNodes][totalNodes];
        int         step     = 2;
        debug.println("Total nodes: "+totalNodes);

        // Expand the packed upper triangular distance matrix into a full square matrix;
        // the flags are stored symmetrically
        for (int i = 0; i < d2.length; i++)
        {
            for (int j=0; j<d2[i].length; j++)
            {
                // Zero entries are treated as unknown distances and leave both matrices at 0.
                if (d2[i][j] != 0)
                {
                    setDistance(metric, i, j+i+1,   d2[i][j]  );
                    metFlags[i][j+i+1] = d2flag[i][j];
                    metFlags[j+i+1][i] = d2flag[i][j];
                }
            }
        }
        debug.beginSection("Given distance square matrix");
        debug.printMatrix(metric);
        debug.endSection();

        debug.beginSection("Given distance square matrix flags");
        debug.printMatrix(metFlags);
        debug.endSection();

        // place coordinate space into the m multidim
        multiDim m = new multiDim(totalNodes, totalNodes*3);
        int[]  nodeToStep;   // index: node
        int[]  stepToNode;
        boolean[] partialFlags;
        m.getLastIndex();
        m.rows = totalNodes;           // it should be the same!
        new subSpace(m);
        int[] f = new int[totalNodes];
        // Here -1 marks a node without coordinates and 1 a placed node. Only placed nodes are
        // tested for low distances.
        for (int i=0; i < totalNodes; ++i) f[i] = -1;

        // Place the points into the high dim. space
        coordGen gen = new coordGen(molecule, metric, metFlags,m,f);
        switch (PSEQGENSTRAT) {
          case 0: gen.computeHierarchy(setList); break;
          case 1: gen.generatePlacementSequence();
            break;
        }
        stepToNode = gen.stepToNode;
        nodeToStep = gen.nodeToStep;
        partialFlags = gen.partialFlags;

        // setup initial system
        if (totalNodes > 0) {
            m.clearRow(stepToNode[0]); f[stepToNode[0]] = 1;
            debug.beginSection("STEP "+0+" Place node #"+stepToNode[0]);
            debug.printVector(m.getRow(stepToNode[0]));
            debug.endSection();
            if (MERGETOBUILDMOL) dumpMolecule(m,nodeToStep,0,molecule);
        }
        if (totalNodes > 1) {
            // The second node lies on axis 0 at sqrt|d|, and axis 0 takes the sign of d, so its
            // weighted squared norm reproduces d even when d is negative. Example: d = -4 gives
            // coordinate 2 and sign -1, so -1*2^2 = -4.
            m.setValue(stepToNode[1],0, Math.sqrt(Math.abs(metric[stepToNode[0]][stepToNode[1]])));
            f[stepToNode[1]] = 1;
            m.setComponent(0,(metric[stepToNode[0]][stepToNode[1]] > 0 ? 1 : -1));
            debug.beginSection("STEP "+1+" Place node #"+stepToNode[1]);
            debug.printVector(m.getRow(stepToNode[1]));
            debug.endSection();
            if (MERGETOBUILDMOL) dumpMolecule(m,nodeToStep,1,molecule);
        }

        boolean rearranged = false;
        // metric is complete, start to place any other points after the initial system
        for (step = 2; step < totalNodes; ++step) {
            int xi = stepToNode[step];        // point currently being placed
            debug.unwindTo(0);
            debug.beginSection("STEP "+step+" Place node #"+xi);

            // ------ Gather neighbours for this node
            int[] neig = getNeighbours(xi,step,metric,ctab,nodeToStep);
            debug.beginSection("Connected and processed nodes");
            debug.printIntVector(neig);
            debug.endSection();

            //-----Select three neighbours for processing:
            boolean didStereoBox = false;
            // && binds tighter than ||. The test is therefore (more than 3 neighbours and the
            // fourth has flag >= 2) or exactly 3 neighbours.
            if (neig.length > 3 && metFlags[xi][neig[3]]>=2 || neig.length==3)
            {
                // look if its a stereobox
                int first = neig[0];
                if (getParity(molecule.getAtom(first)) != 0)
                {
                    int max = 0;
                    int[] backbone = new int[3];
                    for (int k = 0; k < ctab[first].length; k++)
                    {
                        int otherNeig = ctab[first][k];
                        if (nodeToStep[otherNeig] < step)
                        {
                            ++max;
                            // max counts every placed neighbour of the first node, but only slots
                            // 1 and 2 are filled. Slot 0 is set to the first node itself, and the
                            // stereo base is used only when exactly two placed neighbours exist.
                            if (max <= 2) backbone[max] = otherNeig;
                        }
                    }
                    if (max == 2)
                    {
                        backbone[0] = first;
                        neig = backbone;
                        didStereoBox = true;
                        debug.beginSection("New connected and processed nodes for chkParity");
                        debug.printIntVector(neig);
                        debug.endSection();
                    }
                }
            }

            // Flag values: 0 is not yet handled, 1 is satisfied and part of the base, 2 is
            // postponed to refinement.
            int[] flag = new int[neig.length];
            for (int i = 0; i < flag.length; i++) { flag[i] = 0; }
            // xi starts on its first neighbour, with the whole squared distance to it as the
            // residual still to be realized orthogonally.
            double[] xi_vector = m.getRow(neig[0]);   // get first conn point position
            double d2res = metric[neig[0]][xi];       // remaining metric
            flag[0] = 1;
            debug.beginSection("Xi placed to its first neighbour (#"+neig[0]+")");
            debug.printVector(xi_vector);
            debug.endSection();
            boolean needRefinement = false;
            double[][] oblique;
            // place the same point for remaining neighbouring nodes too and optimize
            // the position of the point in subspace
            oblique = new double[0][0];
            for (int i = 1; i < neig.length; i++)
            {
                int neighbour = neig[i];
                debug.unwindTo(1);
                debug.beginSection("Look for neighbor #"+neighbour);
                debug.beginSection("coordinates");
                debug.printVector(m.getRow(neighbour));
                debug.endSection();
                double d2ij = metric[xi][neighbour];
                // Preserve d2ij for the case of rejecting the orthogonal candidate found
                // to be nonorthogonal to one of the neighbours (occurs in case of
                // heavily constrained systems)
                double d2ijBackup = d2ij;
                debug.println("d2ij: " + formatNumber(d2ij)+" d2res: "+formatNumber(d2res));

                int realPart = 0;
                // Only neighbours with flag 1 span the base. Postponed ones (flag 2) are left out.
                for (int j=0; j<i; ++j) if (flag[j]==1) ++realPart;
                int[] baseIndices = new int[realPart];  // Indices subset for sub space
                int itemp = 0;
                for (int j=0; j<i; ++j) if (flag[j]==1)
                {
                    baseIndices[itemp] = neig[j];
                    ++itemp;
                }
                double[][] subBase    = m.buildBasisMatrix(baseIndices);
                debug.beginSection("Generate sub base");
                debug.println("Neighbour index for base generation:");
                debug.printIntVector(baseIndices);
                debug.println("Processed neighbors sub-space:");
                debug.printMatrixWithHeader(subBase,m.getVector());
                debug.endSection();

                // find vector dw, which is perpendicular to each of the sub base
                // vectors on the Minkowski-scalar product

                // project the neighbour's offset from xi out of the sub base
                double[] xw = V.subtract(m.getRow(neighbour),xi_vector);

                // Projection under the signed scalar product, in the style of Gram-Schmidt. Each
                // removed component also comes off d2ij as coeff^2/norm, so d2ij ends up as the
                // squared distance left in the orthogonal part.
                for (int ineig=0; ineig < subBase.length; ++ineig)
                {
                    double coeff = V.tripleDotMin(subBase[ineig],xw,m.getVector());
                    xw = V.subtract(xw, V.scale(coeff/V.tripleDotMin(subBase[ineig],subBase[ineig],m.getVector()),subBase[ineig]));
                    d2ij = d2ij - coeff*coeff/V.tripleDotMin(subBase[ineig],subBase[ineig],m.getVector());
                }

                double[] dw = xw;
                debug.beginSection("Orthogonal candidate");
                debug.println("length: "+formatNumber(V.weightedSqNorm(dw,m.getVector())));
                debug.println("d2res:  "+formatNumber(d2res));
                debug.printVector(m.getVector());
                debug.printVector(dw);
                debug.endSection();
                boolean orthogonalityError = false;
                double[] ref;

                // computationally only near orthogonal placements are checked:
                // when the candidate is not orthogonal, it is replaced by 0
                // and d2ij is reverted
                debug.println("Orthogonal candidate check.");
                ref = m.getRow(neig[0]);
                for (int j=1; j < i; ++j)
                {
                    if (flag[j] == 1)
                    {
                        double dotProd = V.tripleDotMin(V.subtract(m.getRow(neig[j]),ref),dw,m.getVector());
                        // The tolerance is absolute, so it does not scale with coordinate size.
                        if (Math.abs(dotProd) > 0.0001)
                        {
                            debug.beginSection("Orthogonality error!");
                            debug.error("ORTHOGONAL CANDIDATE NOT ORTHOGONAL");
                            debug.println("TO "+neig[0]+"-"+neig[j]);
                            debug.println("Scalar prod:"+debugPrintout.formatDouble(dotProd));
                            // Generate the debug state
                            debug.println("Overlap matrix:");
                            double[][] overlapMx = new double[subBase.length][subBase.length];
                            for (int a=0; a<subBase.length;++a) {
                                for (int b=0;b<subBase.length; ++b) {
                                    overlapMx[a][b]             = V.tripleDotMin(subBase[a],subBase[b],m.getVector());
                                }}
                            debug.printMatrix(overlapMx);
                            orthogonalityError = true;
                            debug.printRule();

                            // base system with the current neighbour added
                            realPart = 0;
                            for (int jno=0; jno<i; ++jno) if (flag[jno]==1) ++realPart;
                            int[] baseIndices2 = new int[realPart+1];
                            int itemp2 = 0;
                            for (int jno=0; jno<i; ++jno) if (flag[jno]==1)
                            {
                                baseIndices2[itemp2] = neig[jno];
                                ++itemp2;
                            }
                            baseIndices2[itemp2] = neighbour;
                            double[][] trs = m.toMatrix();
                            double[][] otherSystem = findBaseJacobi(trs,m.getVector(),baseIndices2);
                            debug.println("Generate sub base");
                            debug.println("Neighbour index for base generation:");
                            debug.printIntVector(baseIndices2);
                            debug.println("sub-space:");
                            debug.printMatrixWithHeader(otherSystem,m.getVector());
                            debug.printRule();
                            multiDim baseDim = new multiDim(otherSystem,m.getVector());
                            multiDim coeffs = new multiDim(baseIndices2.length-1,otherSystem.length);
                            for (int i2 = 0; i2 < otherSystem.length; i2++)
                            {
                                coeffs.setComponent(i2,V.weightedSqNorm(otherSystem[i2],m.getVector()));
                            }
                            for (int i2 = 1; i2 < baseIndices2.length; i2++){
                                debug.println(baseIndices2[0]+" -> "+baseIndices2[i2]);
                                double[] vc = baseDim.projectCoefficients(V.subtract(m.getRow(baseIndices2[i2]),m.getRow(baseIndices2[0])));
                                debug.printVector(vc);
                                coeffs.setRow(i2-1,vc);
                            }
                            debug.printRule();
                            coeffs.debugPrint(debug);
                            debug.endSection();
                        }
                    }
                }
                // Zeroing dw makes normSq_r 0, so this neighbour can only be accepted by the d2ij
                // == d2res test or else postponed with flag 2.
                if (orthogonalityError) { V.zero(dw); d2ij = d2ijBackup; }

                double normSq_r = V.tripleDotMin(dw,dw,m.getVector());
                // This is the case when point can be placed at surface of
                // the hyperspace.
                if (Math.abs(normSq_r) > 0.2)
                {
                    // This is the step t along dw that keeps the distance to this neighbour equal
                    // to d2ij. Solving (1-t)^2*s + (d2res - s*t^2) = d2ij gives t = (d2res - d2ij
                    // + s)/(2s). Example: d2res = 4, d2ij = 4, s = 4 gives t = 0.5.
                    double normFactor = (d2res - d2ij + normSq_r) / (2 * normSq_r);
                    xi_vector = V.add(xi_vector,V.scale(normFactor,dw));
                    flag[i] = 1;
                    // The move is orthogonal to the base already used, so distances to earlier
                    // neighbours hold as long as the residual shrinks by s*t^2. In the example the
                    // residual goes from 4 to 3.
                    d2res -= normSq_r*normFactor*normFactor;
                    debug.beginSection(" Xi after movement");
                    debug.printVector(xi_vector);
                    debug.endSection();
                    m.setRow(xi,xi_vector);
                }
                // Special case when d2ij == d2res, then we have already
                // reached the point:
                else if (Math.abs(d2ij-d2res) < 0.01) {
                    debug.println("d2ij == d2res, done for this node");
                    flag[i] = 1;
                }
                else
                {
                    // no placement now, this neighbour is refined later
                    flag[i] = 2;
                    needRefinement = true;
                    debug.println("ROUND1 failed, need to refine.");
                    debug.println("d2ij="+formatNumber(d2ij)+" d2res="+formatNumber(d2res)+" d2ij-d2res="+(d2ij-d2res));
                }

                // check every neighbouring node only after the last one
                if (i == neig.length-1)
                {
                    debug.unwindTo(1);
                    debug.printRule();
                    debug.beginSection("Looking for dist. mismatch");
                    debug.println(" d2res:"+formatNumber(d2res));
                    for (int j=0; j < neig.length; ++j)
                    {
                        if (flag[j] == 1)
                        {
                            // Adding d2res accounts for the part of the distance that xi still has
                            // to cover outside the current space.
                            double d2rect = V.weightedSqNorm(V.subtract(m.getRow(neig[j]),xi_vector),m.getVector()) + d2res;
                            if (Math.abs(d2rect - metric[xi][neig[j]]) > 0.01)
                            {
                                debug.error(
                                "Metrid for node #"+neig[j]+" (from actual #"+xi+") doesnt match. Actual:"+formatNumber(d2rect)+" Required: "+formatNumber(metric[xi][neig[j]]));
                            }
                        }
                    }
                    debug.endSection();
                    debug.printRule();

                    // placed, unconnected nodes that would get closer than 1 are
                    // given a distance of 1 and taken as further neighbours
                    debug.beginSection("Looking for low metrides");
                    debug.println("d2res: "+formatNumber(d2res));
                    for (int k=0; k < totalNodes; ++k)
                    {
                        if (k != xi && !isConnected(metric,k,xi) && f[k] == 1)
                        {
                            double d2rect = V.weightedSqNorm(V.subtract(m.getRow(k),xi_vector),m.getVector()) + d2res;
                            // Placed nodes that are not connected to xi get at least a squared
                            // distance of 1.
                            if (d2rect < 1.0)
                            {
                                debug.println("Metrid for node #"+k+" (from actual #"+xi+") would be "+formatNumber(d2rect)+". Set it to "+1.0);
                                setDistance(metric, k, xi, 1.0);
                                // The extra neighbour gets flag 0 and is then treated like any
                                // other neighbour against the new distance of 1.
                                int[] newNeig = new int[neig.length+1];
                                int[] newFlag = new int[neig.length+1];
                                for (int j=0; j < neig.length; ++j)
                                {
                                    newNeig[j] = neig[j];
                                    newFlag[j] = flag[j];
                                }
                                newNeig[neig.length] = k;
                                neig = newNeig;
                                flag = newFlag;
                            }
                        }
                    }
                    debug.endSection();
                    debug.printRule();
                }
            } // of actual point-placing block

            debug.println("Finalize placement");
            debug.beginSection("Coordinates and metric for the system");
            debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
            debug.endSection();

            if (needRefinement)
            {
                if (NEWREFINE) {
                    debug.beginSection("New refinement");
                    debug.println("d2res = "+formatNumber(d2res));
                    debug.println("Neighbor flag array:");
                    debug.printIntVector(flag);

                    double[] sums = new double[neig.length];
                    for (int i3 = 0; i3 < neig.length; ++i3)
                    {
                        int node = neig[i3];
                        if (flag[i3] == 2)
                        {
                            // This is measured before xi gets its new columns, so d2res is
                            // subtracted explicitly here.
                            double distMismatch = metric[xi][node] - V.weightedSqNorm(V.subtract(m.getRow(xi),m.getRow(node)),m.getVector()) - d2res;
                            sums[i3] = distMismatch;
                        }
                    }

                    double sigMismSq = 0;
                    for (int i3 = 0; i3 < neig.length; ++i3)
                    { sigMismSq += sqr(sums[i3]); }
                    sigMismSq += sqr(d2res);
                    // d2big^2 - d2small^2 = (d2big + d2small)(d2big - d2small) = quartRoot *
                    // d2res/quartRoot = d2res, so xi's two new coordinates (signs +1 and -1) add
                    // exactly d2res. Example: d2res = 3 and no mismatches gives quartRoot = 1.732,
                    // d2big = 1.732, d2small = 0.
                    double quartRoot = Math.sqrt(Math.sqrt(sigMismSq));
                    double d2big   = 0.5*quartRoot + d2res / (2 * quartRoot);
                    double d2small = 0.5*quartRoot - d2res / (2 * quartRoot);

                    // Assign coordinates to xi by new method (two coordinates)
                    int newDim1 = m.getLastIndex();
                    int newDim2 = m.getLastIndex();
                    m.setComponent(newDim1,1);
                    m.setComponent(newDim2,-1);
                    m.setValue(xi,newDim1,d2big);
                    m.setValue(xi,newDim2,d2small);

                    for (int i3 = 0; i3 < neig.length; ++i3)
                    {
                        int node = neig[i3];
                        if (flag[i3] == 2)
                        {
                            // Setting -c and +c in the +1 and -1 columns cancels the node's own
                            // contribution. The cross terms add 2*c*quartRoot = sums[i3], which is
                            // this node's mismatch left over after d2res.
                            double coordVector = sums[i3] / (2 * quartRoot);

                            m.setValue(node,newDim1,-coordVector);
                            m.setValue(node,newDim2,+coordVector);

                            debug.println("Refined neighbour node #"+node+" with coordinates "+formatNumber(coordVector));

                            flag[i3] = 1;
                        }
                    }

                    f[xi] = 1; // we gave coordinates
                    debug.endSection();

                    debug.beginSection("Looking for dist. mismatch");
                    debug.println(" d2res:"+formatNumber(d2res));
                    for (int j=0; j < neig.length; ++j)
                    {
                        if (flag[j] == 1)
                        {
                            double d2rect = V.weightedSqNorm(V.subtract(m.getRow(neig[j]),m.getRow(xi)), m.getVector());
                            if (Math.abs(d2rect - metric[xi][neig[j]]) > 0.01)
                            debug.error(
                            "Metrid for node #"+neig[j]+" (from actual #"+xi+") doesnt match. Actual:"+formatNumber(d2rect)+" Required: "+formatNumber(metric[xi][neig[j]]));
                        }
                    }
                    debug.endSection();
                } else if (Math.abs(d2res) > 1)
                {
                    debug.beginSection("Open 2 new dimensions");
                    debug.println("d2res = "+formatNumber(d2res));
                    // The two calls must yield distinct columns, since both are written below.
                    int newDim1 = m.getLastIndex();
                    int newDim2 = m.getLastIndex();
                    double squareRootOfDelta = Math.sqrt(Math.abs(d2res));
                    double signOfDelta       = 1;
                    if (d2res < 0)
                        signOfDelta = -signOfDelta;
                    // The sign of the column is the sign of d2res, so sqrt|d2res| squared and
                    // weighted gives d2res back.
                    m.setValue(xi,newDim1,squareRootOfDelta);
                    m.setComponent(newDim1,signOfDelta);
                    m.setComponent(newDim2,-signOfDelta);
                    // xi's new coordinate and both signature signs are set before this loop, so
                    // the weighted norm below already includes d2res. A postponed neighbour gets
                    // the same value c in both new columns; its own contribution there cancels
                    // (s*c^2 - s*c^2 = 0), and the cross term lowers its squared distance to xi by
                    // 2*s*sqrt|d2res|*c, which lands it exactly on metric[xi][node].
                    for (int i3 = 1; i3 < neig.length; ++i3)
                    {
                        int node = neig[i3];
                        if (flag[i3] == 2)
                        {
                            // The loop starts at 1 because neig[0] always has flag 1 and never
                            // needs refinement.
                            double srsq = metric[xi][node];
                            double coordVector =
                                    (V.weightedSqNorm(V.subtract(m.getRow(xi),m.getRow(node)),m.getVector()) - srsq)
                                    / (2 * signOfDelta * squareRootOfDelta);
                            m.setValue(node,newDim1,coordVector);
                            m.setValue(node,newDim2,coordVector);
                            debug.println("Refined neighbour node #"+node+" with coordinates "+formatNumber(coordVector));
                            flag[i3] = 1;
                        }
                    }
                    f[xi] = 1; // we gave coordinates

                    debug.endSection();
                } else {

                    debug.beginSection("open 3 new dimension");
                    debug.println("d2res = "+formatNumber(d2res)+" and the refinement ");
                    int indexOfNewDim1 = m.getLastIndex();
                    int indexOfNewDim2 = m.getLastIndex();
                    int indexOfNewDim3 = m.getLastIndex();

                    // xi gets a = 2 + d/8 in a +1 column and b = 2 - d/8 in a -1 column, so a^2 -
                    // b^2 = d2res. Example: d2res = 0.8 gives 2.1^2 - 1.9^2 = 0.8. With |d2res| <=
                    // 1, b stays in [1.875, 2.125], so the division below is never by zero.
                    double dimd2res = d2res / 8;
                    m.setValue(xi,indexOfNewDim1,(2 + dimd2res));
                    m.setValue(xi,indexOfNewDim2,(2 - dimd2res));
                    m.setComponent(indexOfNewDim1,1);
                    m.setComponent(indexOfNewDim2,-1);
                    m.setComponent(indexOfNewDim3,1);
                    // As in the two-dimension case, xi's values and the three signs are set first,
                    // so the norm below already holds d2res. The neighbour gets g in the -1 and +1
                    // columns: its own part cancels, and the cross term adds 2*b*g, with b = 2 -
                    // d2res/8, which closes the gap to metric[xi][node].
                    for (int i3=1; i3<neig.length; ++i3)
                    {
                        int node = neig[i3];
                        if (flag[i3] == 2)
                        {
                            double gigaLogi = ( (metric[xi][node]
                                                -V.weightedSqNorm(V.subtract(m.getRow(xi),m.getRow(node)),m.getVector()) )  / (2 * m.getValue(xi,indexOfNewDim2)) );
                            m.setValue(node,indexOfNewDim2,gigaLogi);
                            m.setValue(node,indexOfNewDim3,gigaLogi);
                            debug.println("Refined neighbour node #"+node+" with coordinates "+formatNumber(gigaLogi));
                            flag[i3] = 1;
                        }
                    }
                    f[xi] = 1; // we gave coordinates

                    debug.endSection();
                }
            }
            else if (!(Math.abs(d2res) < MINEXT))
            {
                // move point on the hyperspace in a proper direction
                boolean letsMovePoint      = false;
                double[] xi_cuvector       = new double[1];

                debug.beginSection("Try to find an in-space dir.");
                coordGen tmpGen = new coordGen(molecule, metric, metFlags, m, f);
                debug.println("Generating in-space orthogonals");
                tmpGen.selectAndFinish(neig,flag);
                debug.println("Subspace base:");
                tmpGen.space.vectors.debugPrint(debug);

                debug.println("In-space orthogonals:");
                tmpGen.space.orthogonal.debugPrint(debug);
                debug.beginSection("Subspace dot orthogonals");
                for (int ic = 0; ic < tmpGen.space.vectors.rows; ++ic)
                for (int jc = 0; jc < tmpGen.space.orthogonal.rows; ++jc)
                { debug.println(ic+" "+jc+" "+V.tripleDotMin(tmpGen.space.vectors.getRow(ic),tmpGen.space.orthogonal.getRow(jc),m.getVector())); }
                debug.endSection();
                int[] ff=new int[2*tmpGen.space.orthogonal.rows];

                for (int ec = 0; ec < tmpGen.space.orthogonal.rows; ++ec)
                {
                    // d+ for + vector and d- for -vector
                    double xi_cut[] = V.add(xi_vector,V.scale(Math.sqrt(Math.abs(d2res)),tmpGen.space.orthogonal.getRow(ec)));
                    if (!didStereoBox)
                        ff[2*ec] = tmpGen.classifyAtom(xi_cut,xi);
                    else
                    {
                        // Prevent parity changing: no classification for the orthogonals
                        ff[2*ec] = 0;
                        debug.println("Special parity preserving mode.");
                    }

                    if (!chkWayToGo(
                            m.toMatrix(),
                            m.getVector(),
                            xi,
                            xi_vector,
                            tmpGen.space.orthogonal.getRow(ec),
                            tmpGen.selectedIndices(),
                            tmpGen.mol.getBtab(),
                            tmpGen.mol.getCtab())
                       )
                    { ff[2*ec] = ff[2*ec]|16; }

                    xi_cut = V.subtract(xi_vector,V.scale(Math.sqrt(Math.abs(d2res)),tmpGen.space.orthogonal.getRow(ec)));
                    // d-
                    if (!didStereoBox)
                        ff[2*ec+1] = tmpGen.classifyAtom(xi_cut,xi);
                    else
                    {
                        ff[2*ec+1] = 0;
                        debug.println("Special parity preserving mode.");
                    }

                    if (!chkWayToGo(
                            m.toMatrix(),
                            m.getVector(),
                            xi,
                            xi_vector,
                            V.negate(tmpGen.space.orthogonal.getRow(ec)),
                            tmpGen.selectedIndices(),
                            tmpGen.mol.getBtab(),
                            tmpGen.mol.getCtab())
                       )
                    { ff[2*ec+1] = ff[2*ec+1]|16; }
                }
                debug.println("Error flag array:");
                debug.printIntVector(ff);

                // (conservative) try if there is a possibility to
                // generate coordinates by keeping up the layer just
                // 1 point further in the hyperspace
                for (int ec3 = 0; ec3 < ff.length; ++ec3)
                {     // ec3 index is a linear indexing of ec and ec+1
                    if (ff[ec3] == 0)
                    {
                        int ec2 = ec3/2; // paired indexing
                        if (ec3%2 == 0) {
                            xi_cuvector = V.add(xi_vector,V.scale(Math.sqrt(Math.abs(d2res)),tmpGen.space.orthogonal.getRow(ec2)));
                            letsMovePoint = true;
                        }
                        else {
                            xi_cuvector = V.subtract(xi_vector,V.scale(Math.sqrt(Math.abs(d2res)),tmpGen.space.orthogonal.getRow(ec2)));
                            letsMovePoint = true;
                        }
                    } }

                if (letsMovePoint)
                {
                    debug.println("Found in-space orthogonal:");
                    debug.printVector(xi_cuvector);
                }
                debug.endSection();

                if (letsMovePoint) {
                    m.setRow(xi,xi_cuvector);
                    f[xi] = 1;
                    debug.println("Found proper orthogonal way without opening new dim for d2res = "+formatNumber(d2res));
                } else {
                    // This opens one new column whose sign is that of d2res, so xi's coordinate
                    // sqrt|d2res| adds exactly d2res. The side, + or -, is the one chkWayToGo
                    // accepts; otherwise the other side is used.
                    int dimNum = m.getLastIndex();
                    m.setComponent(dimNum,(d2res < 0) ? -1 : 1);
                    double[] coord = new double[m.cols];
                    coord[dimNum] = Math.sqrt(Math.abs(d2res));
                    int test1N = 0;
                    for (int i2 = 0;  i2<flag.length; ++i2) if (flag[i2] == 1) ++test1N;
                    int[] test1dx = new int[test1N];
                    int test1P = 0;
                    for (int i2 = 0;  i2<flag.length; ++i2) if (flag[i2] == 1) test1dx[test1P++]=neig[i2];

                    int test2N = 0;
                    for (int i2 = 0;  i2<flag.length; ++i2) if (flag[i2] == 1) ++test2N;
                    int[] test2dx = new int[test2N];
                    int test2P = 0;
                    for (int i2 = 0;  i2<flag.length; ++i2) if (flag[i2] == 1) test2dx[test2P++]=neig[i2];

                    double[] plc = m.getRow(xi);
                    if (chkWayToGo(
                            m.toMatrix(),
                            m.getVector(),
                            xi,
                            plc,
                            coord,
                            test2dx,
                            btab,
                            ctab)
                       )
                    { m.setRow(xi,V.add(m.getRow(xi),coord)); }
                    else { m.setRow(xi,V.subtract(m.getRow(xi),coord)); }
                    f[xi] = 1;
                    debug.println("Open 1 new dimension for d2res = "+formatNumber(d2res));
                } // end of single new dimension opening block
            }
            else
            {
                // A residual below MINEXT is dropped, leaving that much distance error.
                f[xi] = 1;
                debug.println("Placement done, no need to refine");
            }

            if (debug.isVerbose(2))
            {
                debug.beginSection("Looking for distance mismatches:");
                for (int j=0; j < neig.length; ++j)
                {
                    double d2rect = V.weightedSqNorm(V.subtract(m.getRow(neig[j]),m.getRow(xi)),m.getVector());
                    if (Math.abs(d2rect - metric[xi][neig[j]]) > 0.01)
                    debug.println("ERROR! Metrid for node #"+neig[j]+" (from actual #"+xi+") doesnt match. Actual:"+formatNumber(d2rect)+" Required: "+formatNumber(metric[xi][neig[j]])+" difference="+(d2rect-metric[xi][neig[j]]));
                }
                debug.endSection();
            }

            debug.beginSection("Coordinates and metric for the system");
            debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
            debug.endSection();

            // Partial optimization
            if (DOPARTIALOPT && m.cols>3 && (partialFlags[xi] || preoptAnytime))
            {
                debug.beginSection("Doing partial optimization");
                if (!rearranged)
                {
                    double[][][] circ = new double[2][1][1];
                    circ[0] = m.toMatrix();                      // subspace base vectors
                    circ[1][0] = m.getVector();                  // subspace scalar products
                    if (DOREARRANGE)
                    {
                        debug.beginSection("Call Jacobi rearrangement");
                        debug.println("Invoke Jacobi based system rearrangement.");

                        double[][][] uachus = rearrangeSystem(circ,stepToNode,f);
                        debug.printLabeledMatrix(uachus[0],uachus[1][0],stepToNode,f);
                        debug.endSection();
                        m = new multiDim(uachus[0],uachus[1][0]);
                    }
                }
                debug.println("Invoke optimization");
                double[][] dlc;
                dlc = new double[1][0];
                double[][] optimizable = m.toMatrix();
                dlc[0] = m.getVector();
                debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
                debug.printRule();
                debug.printRule();
                partialOptimizatioToRedD(molfrag,optimizable,dlc,d2,d2flag,setList,f,dlc[0].length,3);
                m = new multiDim(optimizable,dlc[0]);
                debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
                debug.endSection();
            }

            if (MERGETOBUILDMOL)
            {
                dumpMolecule(m,nodeToStep,step,molecule);
            }

            if (po != null) po.setProgressValue(++postep);

        }

        debug.endSection();

        if (debug.isVerbose(1))
        {
            checkDistances(metric,m.toMatrix(),m.getVector());

            double[][] x = new double[totalNodes][totalNodes];
            for (int z=0; z < totalNodes; ++z)
            {
                for (int y=0; y < totalNodes; ++y)
                {
                    double r = V.weightedSqNorm(V.subtract(m.getRow(z),m.getRow(y)),m.getVector());
                    // The signed root keeps negative squared distances visible as negative values.
                    x[z][y] = (r < 0) ? -Math.sqrt(Math.abs(r)) : Math.sqrt(Math.abs(r));
                }
            }
            debug.beginSection("Recalculated distance square square root mx:");
            debug.printMatrix(x);
            debug.endSection();
        }

        // Print resultant base
        debug.beginSection("Coordinates and metric for the system:");
        debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
        debug.endSection();

        // do the rearrangement
        double[][][] requested = new double[2][1][1];
        requested[0] = m.toMatrix();
        requested[1][0] = m.getVector();

        // When partial optimization is on, rearrangement is done inside the loop instead.
        if (DOREARRANGE && !DOPARTIALOPT)
        {
            debug.println("Invoke Jacobi based system rearrangement.");
            requested = rearrangeSystem(requested,stepToNode,f);
            debug.beginSection("Rearranged system:");
            debug.printLabeledMatrix(requested[0],requested[1][0],stepToNode,f);
            debug.endSection();
            if (OPT_DREIDING_MINKOWSKI) {
                debug.beginSection("Optimize system");
                myMolecule mymol = new myMolecule(molecule, (debug.enabled) ? debug : null);
                debug.beginSection("Given molecule:");
                mymol.printDebugInfo(debug);
                debug.endSection();

                //---------Generate placement sequence-----------
                FuseCommandSequence seq;
                seq = new FuseCommandSequence(mymol,debug, 3);

                if (debug.enabled)
                {
                    debug.beginSection("Generated sequence:");
                    seq.printReferenceSequence(debug);
                    debug.endSection();
                }

                FragmentStore store;
                store = new FragmentStore(seq,1);

                FragmentOptimizer forr = new FragmentOptimizer(store,mymol.atomCount - 2,
                                                               null,null);

                // Setup the dimension-up fragment optimizer object and set a coordinate space for initial point
                forr.setup(m,true,m.cols);

                debug.beginSection("Fragment optimizer:");
                forr.printDebug(debug);
                debug.endSection();

                // Run Optimization within a dimension-up space
                Opt3D.MMOptimization MMOpt;

                MMOpt = new Opt3D.MMOptimization(forr, debug);

                new Optimization(MMOpt).minimizeWithMode(OPT_TO_USE);
                debug.endSection();
            }
        }

        if (debug.isVerbose(1))
        {
            checkDistances(metric,requested[0],requested[1][0]);
        }

        return requested;
    }

    /**
     * Dense matrix handed to JacobiTransformation. Ragged input rows are padded with zeros up to
     * the longest row, and an empty input gives a 0x0 matrix.
     */
    public static class Matrix
    {
        // matrix data stored in a double 2D arry
        public double[][] data;  
        // number of rows
        public int rows;         
        // number of columns
        public int cols;         

        // creates a new Matrix object
        public Matrix(double[][] dt)
        {
            rows = dt.length;
            cols = 0;
            for (int i = 0; i < rows; i++) if (dt[i].length > cols) cols = dt[i].length;
            data = new double[rows][cols];
            
            // Values are copied, so later changes to dt do not reach data.
            for (int i = 0; i < rows; i++) for (int j = 0; j < dt[ i ].length; j++) data[i][j] = dt[i][j];
        }
        
    }

    /**
     * Only acts when pos holds exactly three neighbours (numatom 4); in every other case it
     * returns true. It also returns true when the centre atom's parity flag is neither 16 nor 32.
     */
    boolean chkWayToGo( double[][] in, double[] inS, int atom, double[] cis_1, double[] cis_2, int[] pos, int[][] distsqrMat, int[][] dirPartConn )
    {
        debug.println( "Enter chkWayToGo" );

        int      i, j, parity, chkres, center, centerAtom;
        double[][] dbp;
        boolean  flag;

        boolean  retval = true;
        boolean  first;
        double[] scratch1;
        int[]    newpos;
        int      numatom;

        numatom = pos.length + 1;
        center  = 0;

        debug.println( "Number of atoms: "+ numatom );

        if( numatom == 4 ) 
        {
            // Slot 4 stays -1 unless the centre atom has a fourth neighbour that is not already
            // listed.
            newpos = new int[] { pos[ 0 ], pos[ 1 ], pos[ 2 ], atom, -1 };
            dbp    = new double[][] { in[ newpos[ 0 ] ], in[ newpos[ 1 ] ], in[ newpos[ 2 ] ], V.add( cis_1, cis_2 ) };

            i     = 0; 
            flag  = false;

            // checkIsCenterAtomForParity

            while( i < numatom && ! flag )
            {
                // Picks the first of the four whose distsqrMat entries to all the others are
                // non-negative. If none qualifies, index 0 is used.
                flag = true;
                for( j=0; j<numatom; j++ )
                {
                    if( i != j ) flag = flag && (distsqrMat[ newpos[i] ][ newpos[j] ] >=0);
                }
                if( flag ) center = i;
                i++;
            }

            if( flag ) { debug.println( "Center for parity check found: "+ newpos[ center ] ); } 

            // first converts the stereo pattern to sign pattern 

            centerAtom              = newpos[ center ];
            // The centre is swapped into the last slot of both newpos and dbp. scratch1 then holds
            // the centre's coordinates, which the signed volume below is measured from. dbp only
            // holds row references, so the swap moves no coordinates.
            newpos[ center ]        = newpos[ numatom-1 ];
            newpos[ numatom-1 ]     = centerAtom;
            scratch1      = dbp[ center ];
            dbp[ center ] = dbp[ numatom-1 ];
            dbp[ numatom-1 ]  = scratch1;

            // Only a four-connected centre gets newpos[4]. If several neighbours are missing from
            // newpos, the last one scanned wins.
            if( dirPartConn[ centerAtom ].length == 4 )
            {
                for( i=0; i<dirPartConn[ centerAtom ].length; i++ )
                {
                    flag = false;
                    for( j=0; j<numatom-1; j++ )
                    {
                        flag = flag || (dirPartConn[ centerAtom ][ i ] == newpos[ j ]);
                    }
                    if( !flag ) newpos[ numatom ] = dirPartConn[ centerAtom ][ i ];
                }
            }
            debug.print( " (" );
            for( i=0; i<numatom-1; i++ ) { debug.print( " "+newpos[ i ] ); }
            debug.println( " ) - ( "+ newpos[ numatom-1 ] +" - "+ newpos[ numatom ] +" )" );

            // calculates the wanted sign of the parity

            parity = getParity( molfrag.getAtom( centerAtom ) );
            // Flag 16 is treated as ODD and 32 as EVEN, the same codes chkParity returns, so they
            // can be compared directly.
            if( parity == 32 || parity == 16 )
            {
                if( parity == 16 )
                {
                    debug.println( "Desired parity: ODD" );
                }
                else 
                {
                    debug.println( "Desired parity: EVEN" );
                }
                //then parity check part
                first = (0.0 < V.dot( V.subtract( dbp[ 2 ], scratch1 ), 
                    V.cross(V.subtract( dbp[ 0 ], scratch1 ), V.subtract( dbp[ 1 ], scratch1 ) ) ) );
                // first is true when the triple product of dbp[0..2] around the centre is
                // positive, which is reported as EVEN.
                if( first == false ) { debug.println( "Starting parity: ODD" ); }
                else                 { debug.println( "Starting parity: EVEN" ); }

                chkres = chkParity( first, newpos[ numatom ], newpos );

                retval = (parity == chkres);
                if( chkres == 16 ) { debug.println( "Actual parity: ODD" ); }
                else               { debug.println( "Actual parity: EVEN" ); }
            }
            else
            {
                debug.println( "Desired parity: "+ parity );
            }
        }
        return( retval );
    }

    static int getParity(MolAtom a) 
    {
        // Keeps only bits 0x70, so the result is a multiple of 16 from 0 to 112.
        int n = a.getFlags() & 0x70;
        return( n );
    }
    // ----------------------------------------------------------------

    public static int cardinality(BitSet bs) 
    {
        // Walks every allocated bit in bs.size(), so it counts the same bits as
        // BitSet.cardinality().
        int s = 0;
        for (int i = 0; i < bs.size(); i++)
        {
            if (bs.get(i))
            {
                s++;
            }
        }

        return( s );
    }
    // ----------------------------------------------------------------

    public static int[] collectSets(BitSet bs) 
    {
        // Set bit indices in ascending order; an empty set gives an empty array.
        int[] ik = new int[cardinality(bs)];
        int k = 0;
        for (int i = 0; i < bs.size(); i++)
        {
            if (bs.get(i)) ik[k++] = i;
        }
        return( ik );
    }
    // ----------------------------------------------------------------

    int chkParity( boolean first, int fur_add, int[] pos )
    {
        int      i;
        // Returned when two of the four neighbours rank equally, which includes two missing or two
        // plain-hydrogen slots.
        int      parityError = 64;
        int[]    pos_2 = new int[ 4 ];

        pos_2[ 0 ] = pos[ 0 ];
        pos_2[ 1 ] = pos[ 1 ];
        pos_2[ 2 ] = pos[ 2 ];
        pos_2[ 3 ] = fur_add;

        // missing neighbours and plain hydrogens rank last
        for( i=0; i<4; i++ )
        {
            // A plain hydrogen is atno 1 with massno 0. Isotopic hydrogens keep their index and
            // rank normally.
            if( pos_2[ i ] == -1 ) pos_2[ i ] = Integer.MAX_VALUE;
            else if( molfrag.getAtom( pos_2[ i ] ).getAtno() == 1 && molfrag.getAtom( pos_2[ i ] ).getMassno() == 0 ) pos_2[ i ] = Integer.MAX_VALUE;
        }

        // tomb[b] is the number of entries smaller than pos_2[b], that is, its rank from 0 to 3.
        int[] tomb = { 0, 0, 0, 0 };
        int n = 4;
        int l = 0;
        int a;
        int b;

        for( b=0; b<n; b++ ) for( a=0; a<n; a++ )
        {
            if( b != a )
            {
                if( pos_2[ b ] == pos_2[ a ] ) { return( parityError ); }
                if( pos_2[ b ] > pos_2[ a ] ) tomb[ b ]++;
            }
        }

        // Sorts the ranks by swaps, toggling first once per swap, so first is flipped by the
        // permutation's parity. Example: ranks {1,0,2,3} need one swap, so first is flipped once.
        for( a=0; a<n-1; a++ )
        {
            if( tomb[ a ] != a )
            {
                for( b=a+1; b<n; b++ )
                {
                    if( tomb[ b ] == a ) 
                    {
                        first = ! first;
                        l     = tomb[ a ];
                        tomb[ a ] = tomb[ b ];
                        tomb[ b ] = l;
                    }
                }
            }
        }
        if( first ) return( 32 );

        return( 16 );
    }
    // ----------------------------------------------------------------

    double[][][] rearrangeSystem( double[][][] dataIn, int[] dirgmd, int[] part )
    {
        // dataIn[0] holds the points and dataIn[1][0] the per-axis weights scli. On any failed
        // check the same dataIn object is returned unchanged. On success, res[0] holds the new
        // coordinates and res[1][0] the new weights.
        int      i, j, k, the_dim;
        double[][] sajt;
        double[][] outpt;
        double[][] basis;
        double[][] ordered;
        int[]    permu;
        int[]    eigIdx;
        double[] scli;
        double[] medpt;
        double[] t_medpt;
        int      baseNum;
        double[] sqrVx;
        double[][][] res   = new double[ 2 ][ 1 ][ 1 ];

        double[][] in  = dataIn[ 0 ];
        double[] inS   = dataIn[ 1 ][ 0 ];

        scli  = inS;
        the_dim = scli.length;

        if( in.length < 2  ) return( dataIn );

        //--- find the middle, subtract it ---------------------
        t_medpt = new double[ the_dim ];
        // Coordinates are re-expressed about their centroid.
        for( i=0; i<in.length; i++ ) t_medpt = V.add( in[ i ], t_medpt ); 

        medpt = V.scale( 1.0/in.length, t_medpt );

        sajt = new double[ in.length ][ the_dim ];

        for( i=0; i<in.length; i++ ) sajt[ i ] = V.subtract( in[ i ], medpt );

        //--- get basis from the eigenvectors of the Gram matrix ---
        double[][] massive = new double[ in.length ][ in.length ];

        for( i=0; i<in.length; i++ ) for( j=0; j<in.length; j++ )
        {
            massive[i][j] = V.tripleDotMin( sajt[i], sajt[j], scli );
        }

        Matrix mdt = new Matrix( massive );
        JacobiTransformation jcbt = new JacobiTransformation( mdt );

        double[] the_eigenVal    = jcbt.e;
        double[][] the_eigenVect = jcbt.v;

        k = 0;
        // Directions with |eigenvalue| <= 1e-4 are dropped as degenerate.
        for( i=0; i<in.length; i++ ) if( Math.abs( the_eigenVal[ i ] ) > 1.0e-4 ) k++;

        basis  = new double[ k ][ the_dim ];
        permu  = new int[ k ];
        eigIdx = new int[ k ];
        j      = 0;

        for( i=0; i<in.length; i++ )
        {
            if( Math.abs( the_eigenVal[ i ] ) > 1.0e-4 ) 
            {
                double[] retvect = new double[ the_dim ];
                for( k=0; k<in.length; k++ )
                {
                    retvect = V.add( retvect, V.scale( the_eigenVect[ k ][ i ], sajt[ k ] ) );
                }
                basis[ j ]  = retvect;
                permu[ j ]  = j;
                eigIdx[ j ] = i;

                // The combined vector's weighted square norm must equal its eigenvalue. After
                // scaling by 1/sqrt(|eigenvalue|), that norm becomes +1 or -1; for example
                // eigenvalue -4 gives -4/4 = -1.
                if( Math.abs( V.weightedSqNorm( retvect, scli ) - the_eigenVal[ i ] ) > 1.0e-4 ) return( dataIn );

                basis[ j ] = V.scale( 1.0 / Math.sqrt( Math.abs( the_eigenVal[ i ] ) ), basis[ j ] );
                j++;
            }
        }

        //--- chk if they are indeed orthogonalized --------
        if( ! orthogonalityCheck( basis, scli ) ) return( dataIn );

        //--- order the basis by decreasing eigenvalue (bubble sort) ---
        boolean again = true;
        while( again )
        {
            again = false;
            for( i=0; i<j-1; i++ )
            {
                // permu orders the basis by decreasing eigenvalue. The loop below re-verifies that
                // order.
                if( the_eigenVal[ eigIdx[ permu[ i ] ] ] < the_eigenVal[ eigIdx[ permu[ i+1 ] ] ] )
                {
                    k = permu[ i ];
                    permu[ i ] = permu[ i+1 ];
                    permu[ i+1 ] = k;
                    again = true;
                }
            }
        }
        for( i=0; i<j-1; i++ )
        {
            if( the_eigenVal[ eigIdx[ permu[ i ] ] ] < the_eigenVal[ eigIdx[ permu[ i+1 ] ] ] ) return( dataIn );
        }

        int minDim = 3;
        int posNum = 0;
        // Counts directions with a positive eigenvalue.
        for( i=0; i<j; i++ ) if( the_eigenVal[ eigIdx[ permu[ i ] ] ] > 0.0 ) posNum++;

        // positive directions first, padded with zero vectors up to three, then the rest
        ordered = new double[ j + (minDim - posNum > 0 ? minDim - posNum : 0) ][ the_dim ];
        int filled = 0;
        for( i=0; i<posNum; i++ ) ordered[ filled++ ] = basis[ permu[ i ] ];
        // Padding slots take the zero rows allocated at the end of ordered. Those tail slots are
        // later reassigned by reference, so the padding rows stay zero. This guarantees at least
        // three columns for the clipping below.
        for( k=posNum; k<minDim; k++ ) ordered[ filled++ ] = ordered[ j + k - posNum ];
        for( ; i<j; i++ ) ordered[ filled++ ] = basis[ permu[ i ] ];

        baseNum = ordered.length;

        sqrVx   = new double[ baseNum ];
        for( i=0; i<baseNum; i++ )
        {
            sqrVx[ i ] = V.weightedSqNorm( ordered[ i ], scli );
            // Padding rows have norm 0. Setting it to 1.0 avoids dividing by zero, while real
            // directions keep their +1 or -1.
            if( Math.abs( sqrVx[ i ] ) < 0.5 ) sqrVx[ i ] = 1.0;
        }

        //--- calculate transformed coordinates ----------------
        outpt   = new double[ in.length ][ baseNum ];
        res[0] = outpt;
        res[1][0] = sqrVx;
        for( i=0; i<in.length; i++ )
        {
            double[] vect = V.subtract( in[ i ], medpt );
            for( j=0; j<baseNum; j++ )
            {
                // Each coordinate is projected and then removed from vect, so the remainder must
                // vanish once all directions are used.
                outpt[i][j] = V.tripleDotMin( vect, ordered[j], scli ) / sqrVx[ j ];
                vect = V.subtract( vect, V.scale( outpt[i][j], ordered[j] ) );
            }
            if( Math.abs( V.weightedSqNorm( vect, scli ) ) > 1.0e-4 ) return( dataIn );
        }
        //--- make some checks .. ------------------------------

        for( i=0; i<in.length; i++ ) for( j=0; j<in.length; j++ )
        {
            // Every pairwise weighted square distance must survive the change of basis within
            // 1e-4, using sqrVx as the new weights.
            if( Math.abs( V.weightedSqNorm( V.subtract( in[ i ], in[ j ] ), scli ) 
                        - V.weightedSqNorm( V.subtract( outpt[ i ], outpt[ j ] ), sqrVx ) ) > 1.0e-4 ) 
            {
                debug.error( "ERROR - Jacobi based rearrangement - final distance squares mismatch" );
                return( dataIn );
            }
        }

        // Keeps only the first three columns and their weights. Negative-eigenvalue directions
        // always sit after these, so they are the ones discarded.
        if( ! DOOPTIMIZE || KILLOVERDIM )
        {
            debug.println( "WARNING! KILL OVER-3 DIMENSIONS!" );
            debug.printBold( " System before clipping:" );
            debug.printLabeledMatrix( res[ 0 ], res[ 1 ][ 0 ], dirgmd, part );

            debug.endSection();
            sajt         = new double[ outpt.length ][ 3 ];
            double[] tmpS2 = new double[ 3 ];
            res[0] = sajt;
            res[1][0] = tmpS2;
            for( i=0; i<3; i++ )
            {
                tmpS2[ i ] = sqrVx[ i ];
                for( j=0; j<outpt.length; j++ )
                {
                    sajt[j][i] = outpt[j][i];
                 }
            }
        }
        return( res );
    }
    // ----------------------------------------------------------------

    boolean orthogonalityCheck(double A[][], double B[][], double[] arn)
    {
        // Every vector of A must be orthogonal to every vector of B under weights arn. Empty sets
        // pass.
        for( int i=0; i<A.length; i++ ) for( int j=0; j<B.length; j++ )
            if( Math.abs( V.tripleDotMin( A[ i ], B[ j ], arn ) ) > 1.0e-4 ) return( false );

        return( true );
    } 
    // ----------------------------------------------------------------

    boolean orthogonalityCheck(double A[][], double[] arn)
    {
        // Pairwise orthogonality within A under weights arn; sets with fewer than two vectors
        // pass.
        for( int i=0; i<A.length; i++ )  for( int j=i+1; j<A.length; j++ )
        {
            if( Math.abs( V.tripleDotMin( A[ i ], A[ j ], arn ) ) > 1.0e-4 ) return( false );
        }
        return( true );
    } 
    // ----------------------------------------------------------------

    double[][] findBaseJacobi( double[][] pos, double[] arn, int[] part )
    {
        // part must be non-empty, because pos[part[0]] is read before the length test. Vectors are
        // measured from that first point.
        int i,j,k;

        //--- find a base -------------------------------------
        int DIM = arn.length;
        double[] pt1 = pos[ part[ 0 ] ];
        double[][] sajt;
        int partks = part.length;

        // With a single point the result is 0x0. On the failures below it is 0xDIM instead.
        if( partks < 2 ) return( new double[ 0 ][ 0 ] );

        sajt = new double[ partks-1 ][ DIM ];
        for( i=1; i<partks; i++ )
        {
            sajt[ i-1 ] = V.subtract( pos[ part[ i ] ], pt1 );
        }
        double[][] massive = new double[ partks-1 ][ partks-1 ];
        
        for( i=0; i<partks-1; i++ ) for( j=0; j<partks-1; j++ )
        {
            massive[i][j] = V.tripleDotMin( sajt[i], sajt[j], arn );
        }

        double[][] retval;

        Matrix mdt = new Matrix( massive );
        JacobiTransformation jcbt = new JacobiTransformation( mdt );
        
        double[] the_eigenVal    = jcbt.e;
        double[][] the_eigenVect = jcbt.v;

        double[][] base;

        k = 0;
        // Same eigenvalue cutoff as in rearrangeSystem: directions with |eigenvalue| <= 1e-4 are
        // dropped.
        for( i=0; i<partks-1; i++ ) if( Math.abs( the_eigenVal[ i ] ) >  1.0e-4 ) k++;

        base  = new double[  k  ][ DIM ];
        j     = 0;

        for( i=0; i<partks-1; i++ )
        {
            if( Math.abs( the_eigenVal[ i ] ) > 1.0e-4 ) 
            {
                base[ j ] = new double[ DIM ];
                for( k=0; k<partks-1; k++ )
                {
                    base[ j ] = V.add( base[ j ], V.scale( the_eigenVect[ k ][ i ], sajt[ k ] ) );
                }

                if( Math.abs( V.weightedSqNorm( base[ j ], arn ) - the_eigenVal[ i ] ) > 1.0e-4 )
                {
                    debug.error( "ERROR: Jacobi based basis generation failed - combined vector length mismatch." );
                    return( new double[ 0 ][ DIM ] );
                }
                base[ j ] = V.scale( 1.0 / Math.sqrt( Math.abs( the_eigenVal[ i ] ) ), base[ j ] );

                j++;
            }
        }

        //--- chk orthogonality --------------------------
        for( i=0; i<j; i++ ) for( k=i+1; k<j; k++ )
        {
            if( Math.abs( V.tripleDotMin( base[ i ], base[ k ], arn ) ) > 1.0e-4 )
            {
                debug.error( "ERROR: Jacobi based basis generation failed - basis set not orthogonal." );
                return( new double[ 0 ][ DIM ] );
            }
        }
        retval = base;

        return( retval );
    }
    // ----------------------------------------------------------------

    double[][] findBase( double[][] pos, double[] arn, int[] part )
    {
        // Gram-Schmidt over the offsets from pos[part[0]], taken in the order of part.
        int i,j,k;

        //--- find a base (Gram-Schmidt) ----------------------
        int DIM = arn.length;
        double[][] sajt2 = new double[ 0 ][ DIM ];
        double[] pt1 = pos[ part[ 0 ] ];

        for( i=1; i<part.length; i++ ) 
        {
            double[] seged = V.subtract( pos[ part[ i ] ], pt1 );

            for( j=0; j<1; j++ )
            {
                double[] retVect2 = new double[ DIM ];

                if( j == 0 ) for( k=0; k<DIM; k++ ) retVect2[ k ] = seged[ k ];
                else         for( k=0; k<DIM; k++ ) retVect2[ k ] = (arn[ k ] < 0.0) ? seged[ k ] : 0.0;

                for( k=0; k<sajt2.length; k++ ) 
                {
                    // The divisor is the stored vector's weighted square norm, which is +1 or -1
                    // after normalisation.
                    retVect2 = V.subtract( retVect2, V.scale( V.tripleDotMin(retVect2,sajt2[k],arn) / 
                                                         V.tripleDotMin(sajt2[k],sajt2[k],arn), sajt2[k] ) );
                }

                double sqrLength = V.tripleDotMin( retVect2, retVect2, arn );
                // An offset that lies almost entirely in the span found so far is skipped. The
                // result can therefore have fewer rows than part.length - 1.
                if( Math.abs( sqrLength ) > 1.0e-4 )
                {
                    double[] normed = V.scale( 1.0 / Math.sqrt( Math.abs( sqrLength ) ), retVect2 );
                    double[][] tmpMat = new double[ sajt2.length+1 ][ DIM ];
                    for( k=0; k<sajt2.length; k++ ) tmpMat[ k ] = sajt2[ k ];
                    tmpMat[ sajt2.length ] = normed;
                    sajt2 = tmpMat;
                }
            }
        }

        return( sajt2 );
    }
    // ----------------------------------------------------------------

    void checkDistances( double[][] sdstSqr, double[][]a, double[] arn )
    {
        // Only reports through debug and changes nothing.
        int      i, j, n;
        double norm;
        double px = 0.0;

        debug.println( "Complete. Now checking the max deviation from original distsq. matrix:" );

        px     = 0.0;
        n = a.length;
        for( i=0; i<n; i++ )
        {
            for( j=i+1; j<n; j++ )
            {
                // A zero entry in sdstSqr means the pair has no target distance. Those pairs are
                // checked separately below.
                if( sdstSqr[i][j] != 0.0 ) 
                {
                    double[] vect = V.subtract( a[i], a[j] );
                    double sqrLength = V.tripleDotMin( vect, vect, arn );
                    norm = Math.abs( sqrLength - sdstSqr[i][j] );
                    px   = (norm > px) ? norm : px;
                }
            }
        }
        debug.println( "Maximal deviation from the original matrix: "+ px );
        if( px > 1.0e-8 )
        {
            for( i=0; i<n; i++ )
            {
                for( j=i+1; j<n; j++ )
                {
                    if( sdstSqr[i][j] != 0.0 )
                    {
                        double[] vect = V.subtract( a[i], a[j] );
                        double sqrLength = V.tripleDotMin( vect, vect, arn );
                        norm = Math.abs( sqrLength - sdstSqr[i][j] );
                        // The deviation is recomputed the same way as in the first pass, so exact
                        // equality finds the pair or pairs that set px.
                        if( norm == px ) 
                        {
                            debug.println( "   Beetween nodes: "+ i +" "+ j );
                        }
                    }
                }
            }
        }
        for( i=0; i<n; i++ )
        {
            for( j=i+1; j<n; j++ )
            {
                // Pairs with no target distance are only expected to be at least about 1 apart.
                if( sdstSqr[i][j] == 0.0 )
                {
                    double[] vect = V.subtract( a[i], a[j] );
                    double sqrLength = V.tripleDotMin( vect, vect, arn );
                    if( sqrLength < 0.9999 )
                    {
                        debug.println( "Metrid too low for "+ i +" - "+ j +" diff is "+ sqrLength );
                    }
                }
            }
        }
    }
    // ----------------------------------------------------------------

    void setDistance( double[][] matrix, int i, int j, double val )
    {
        // Writes both entries so the matrix stays symmetric.
        matrix[ i ][ j ] = val;
        matrix[ j ][ i ] = val;
    }
    // ----------------------------------------------------------------

    public static boolean isConnected( double matrix[][], int a, int b ) 
    { 
        // Entries within 1e-4 of zero count as not connected.
        return( Math.abs( matrix[a][b] ) > 1.0e-4 );     
    } 
    // ----------------------------------------------------------------

    public int[] getConnectedNodes( double dirPartConn[][], int a ) 
    { 
        int i, j;
        int[] retval;

        // num of neighbours for a

        j = 0;
        // Reads column a. The result is in ascending index order.
        for( i=0; i<dirPartConn.length; i++ ) if( dirPartConn[i][a] != 0.0 )
        {
            j++;
        }

        retval = new int[ j ];

        j = 0;
        for( i=0; i<dirPartConn.length; i++ ) if( dirPartConn[i][a] != 0.0 )
        {
            retval[ j ] = i;
            j++;
        }
            
        return( retval );
    } 

    public int[] getConnectedProcessedNodes( double dirPartConn[][], int[] procStatus, int neigh, double[][] minBond ) 
    { 
        // Returns neighbours of neigh whose procStatus is 1, ordered by ascending
        // minBond[i][neigh]. The bubble sort keeps index order for equal values, and with no
        // neighbours it returns an empty array.
        int i, j, k, another;
        int[] retval;
        double[] simpleVect;
        double   dtst;
        
        // num of processed neighbours for neigh

        j = 0;
        for( i=0; i<dirPartConn.length; i++ ) 
        { 
            if( dirPartConn[i][neigh] != 0.0 && procStatus[ i ] == 1 )
            {
                j++;
            }
        }

        retval     = new int[ j ];
        simpleVect = new double[ j ];

        j = 0;
        for( i=0; i<dirPartConn.length; i++ )
        {
            if( dirPartConn[i][neigh] != 0.0 && procStatus[ i ] == 1 )
            {
                retval[ j ] = i; 
                simpleVect[ j ] = minBond[ i ][ neigh ];
                j++;
            }
        }

        //bubble sort
        for( dtst=0.0, i=1, another=j-1; i!=0; another-- )
        {
            for( i=0, j=0; j<another; j++ )
            {
                if( simpleVect[ j ] > simpleVect[ j+1 ] )
                {
                    i = 1;
                    dtst = simpleVect[ j ];
                    simpleVect[j] = simpleVect[ j+1 ];
                    simpleVect[j+1] = dtst;

                    k = retval[ j ];
                    retval[ j ] = retval[ j+1 ];
                    retval[ j+1] = k;
                }
            }
        }
            
        return( retval );
    } 
    // ----------------------------------------------------------------

    double clipMinus( double val ){ return( (val < 0.0 ) ? 0.0 : val ); }
    // ----------------------------------------------------------------

    static double sqr( double val ){ return( val * val ); }
    // ----------------------------------------------------------------

    static double deg2rad( double degr ){ return( degr * Math.PI / 180.0 ); }
    // ----------------------------------------------------------------

    void printHybrydizationStates( SelectionMolecule fragm )
    {
        int HST;

        debug.printBold( "Hybridization states" );

        String stars;
        // The atom count comes from molfrag, so fragm must have at least as many atoms. Output
        // numbering is 1-based, and codes other than 0, 2, 3 and 4 print nothing.
        int nodeCount = molfrag.getNodeCount();

        for( int a=0; a<nodeCount; a++ )
        {
            HST = fragm.getAtom( a ).getHybridizationState();

            stars = (a+1) +" atom hybr ";

            if( HST == 0 )
            {
                debug.println( stars +" unknown " );
            }                      
            else if( HST == 2 )
            {
                debug.println( stars +" sp1 " );

            }                      
            else if( HST == 3 )
            {
                debug.println( stars +" sp2 " );

            }                      
            else if( HST == 4 )
            {
                debug.println( stars +" sp3 " );

            }                      

        }
        debug.endSection();
    }

    double[][] optim3d(double[][] coords3d, double[] weigh, double[][] origcoord3d,
    		BitSet[] neighBors, int[] okaytoPutIn) {
        // Rows of three or fewer values are returned unchanged; only higher-dimensional
        // coordinates are optimized.
        if ((coords3d[0].length) <= 3) return coords3d;
        debug.println(" OPTIMIZATION - Clean3D.optim3d() invoked");
        int dim = 3;
        int numIn = 0;
        dim = coords3d[0].length;
        int[] allIn = new int[okaytoPutIn.length];
        for (int ii = 0; ii < okaytoPutIn.length; ii++) {
            if (okaytoPutIn[ii] == 1) {
                allIn[numIn] = ii;
                numIn++;
            }
        }
        // okayIn holds the indices flagged 1 in ascending order; flags {1,0,1} give {0,2}.
        int[] okayIn = new int[numIn];
        System.arraycopy(allIn, 0, okayIn, 0, numIn);
    	BitSet[] okayNeigs = new BitSet[numIn];
    	double[][] coordRed = new double[numIn][];
        for (int i2 = 0; i2 < okayIn.length; i2++) {
        	coordRed[i2] = coords3d[okayIn[i2]];
        	okayNeigs[i2] = new BitSet(numIn);
            for (int j2 = 0; j2 < okayIn.length; j2++)
            	if (neighBors[i2].get(okayIn[j2]))
            		okayNeigs[i2].set(okayIn[j2]);
        }

        {
            // keep only the atoms that may be put in
            SelectionMolecule molecs = (SelectionMolecule) molfrag.clone();
            // Nodes are removed from the highest index down, so a removal never shifts the indices
            // still to be tested.
            for (int i3 = okaytoPutIn.length -1; i3 >= 0; i3--) {
                if (okaytoPutIn[i3] != 1) {
                    debug.println(i3 + " leszedem " + (molecs.getNodeCount()));
                    molecs.removeNode(i3);
                }
            }
            if (molecs.findFrags(SelectionMolecule.class).length > 1)
                debug.println("ERROR more than 1 fragment");
            int[] newflags = new int[dim];
            final Opt3D optinfTo = new Opt3D(molecs, origcoord3d, origcoord3d, neighBors, newflags,
            		dim, weigh, 3, debug);
            // Rows are flattened row by row, so with dim 4 the row for atom 2 starts at index 8.
            double[] coords = new double[coordRed.length * dim];
            for (int ii = 0; ii < coordRed.length; ii++) {
                System.arraycopy(coordRed[ii], 0, coords, ii * dim, dim);
            }
            long starttime = System.currentTimeMillis();
            double[][] optimres = optinfTo.optimizeInDimension(OPT_TO_USE,
            		coords, 0.0005, starttime);
            // Atoms left out get zero rows of length 3. Optimized rows go back to their original
            // indices through okayIn.
            double[][] auxcoords = new double[coords3d.length][3];
            for (int iii = 0; iii < okayIn.length; iii++)
                auxcoords[okayIn[iii]] = optimres[iii];
            coords3d = auxcoords;
        }
        debug.endSection();
        return coords3d;
    }

    void partialOptimizatioToRedD(SelectionMolecule molecs, double[][] new3DredDcoords,
    		double weights[][], double[][] origcoord2d, double[][] origcoord3d,
    		BitSet[] neighBors, int[] okayToPutIn, int dim, int numIn) {
        double[][] refined2Dcoords = null;
        // With more than one fragment nothing is optimized and no atom or weight is changed.
        if (molecs.findFrags(SelectionMolecule.class).length > 1) {
            debug.println("ERROR more than 1 fragment");
            return;
        }
        if (DOOPTIMIZE) {
            final Opt3D optinfTo = new Opt3D(molecs, origcoord2d, origcoord3d, neighBors,
            		okayToPutIn, dim, weights[0], numIn, debug);
            double[] coords = new double[new3DredDcoords.length * dim];
            for (int ii = 0; ii < new3DredDcoords.length; ii++) {
                System.arraycopy(new3DredDcoords[ii], 0, coords, ii * dim, dim);
            }
            debug.printVector(coords);
            long starttime = System.currentTimeMillis();
            refined2Dcoords = optinfTo.optimizeInDimension(OPT_TO_USE, coords,
            		0.01, starttime);
        } else {
            refined2Dcoords = new double[new3DredDcoords.length][];
            for (int ii = 0; ii < new3DredDcoords.length; ii++) {
                refined2Dcoords[ii] = new double[numIn];
                System.arraycopy(new3DredDcoords[ii], 0, refined2Dcoords[ii],
                		0, numIn);
            }
        }

        // Parity checks need x, y and z, so they run only when rows have at least three values.
        if (new3DredDcoords[0].length >= 3) {
            for (int ii = 0; ii < new3DredDcoords.length; ii++) {
                // rajpakni oka yes atomokra
                MolAtom ma = molecs.getAtom(ii);
                // Atoms flagged -1 keep their current position.
                if (okayToPutIn[ii] != -1) {
                    ma.setXYZ(new3DredDcoords[ii][0], new3DredDcoords[ii][1],
                    		new3DredDcoords[ii][2]);
                }
            }
            // An important step to recover the 3D correspondence
            for (int ii = 0; ii < refined2Dcoords.length; ii++)
                new3DredDcoords[ii] = refined2Dcoords[ii];
            debug.printRule();
            int DEPTH = 0, parmismatch = 0;
            int[][] ctab = molecs.getCtab();
            for (int k = 0; k < new3DredDcoords.length; k++) {
                MolAtom ma = molecs.getAtom(k);
                if (getParity(ma) != 0 && okayToPutIn[k] != -1) {
                    double[] summ = new double[3];
                    int inside = 0, missing = -1;
                    for (int kk = 0; kk < ctab[k].length; kk++) {
                        if (okayToPutIn[ctab[k][kk]] != -1) {
                            inside++;
                            summ[0] += new3DredDcoords[ctab[k][kk]][0];
                            summ[1] += new3DredDcoords[ctab[k][kk]][1];
                            summ[2] += new3DredDcoords[ctab[k][kk]][2];
                        } else
                            missing = ctab[k][kk];
                    }
                    if (inside == 3 && ctab[k].length == 4) {
                        // The missing fourth neighbour is put at the mirror image of the other
                        // three neighbours' centroid through atom k. For example, with the atom at
                        // (0,0,0) and neighbour sum (3,0,0), the mean is (1,0,0), so the missing
                        // atom goes to (-1,0,0).
                        molecs.getAtom(missing).setXYZ(
                        		2 * new3DredDcoords[k][0] - summ[0] / inside,
                        		2 * new3DredDcoords[k][1] - summ[1] / inside,
                        		2 * new3DredDcoords[k][2] - summ[2] / inside);
                        // Counting the placed atom lets the check below treat k as a full
                        // four-neighbour centre.
                        inside++;
                    }
                    if (inside >= 3 && ctab[k].length == inside) {
                        if (getParity(ma) != molfrag.getParity(k)) {
                            parmismatch++;
                            debug.println(" Parity mismatch found at atom No. " 	+ k + " "
                                    + getParity(ma) + "!=" + molfrag.getParity(k));
                        } else {
                            debug.println(" Parity is fine for atom No. " + k + " "
                                    + getParity(ma) + "!=" + molfrag.getParity(k));
                            parmismatch--;
                        }
                    }
                }
            }

            // The counter goes up on each mismatch and down on each match. When mismatches
            // outnumber matches, mirroring Z of every included atom inverts all parities at once.
            if (parmismatch > 0) {
                for (int k = 0; k < new3DredDcoords.length; k++) {
                    MolAtom ma = molfrag.getAtom(k);
                    if (okayToPutIn[k] != -1) {
                        ma.setXYZ(ma.getX(), ma.getY(), -ma.getZ());
                        new3DredDcoords[k][2] *= -1;
                    }
                }
            }

            // Repeats the parity check on the possibly mirrored coordinates; parmismatch keeps
            // counting from the first pass.
            for (int k = 0; k < new3DredDcoords.length; k++) {
                MolAtom ma = molecs.getAtom(k);
                if (getParity(ma) != 0 && okayToPutIn[k] != -1) {
                    double[] summ = new double[3];
                    int inside = 0, missing = -1;
                    for (int kk = 0; kk < ctab[k].length; kk++) {
                        if (okayToPutIn[ctab[k][kk]] != -1) {
                            inside++;
                            summ[0] += new3DredDcoords[ctab[k][kk]][0];
                            summ[1] += new3DredDcoords[ctab[k][kk]][1];
                            summ[2] += new3DredDcoords[ctab[k][kk]][2];
                        } else
                            missing = ctab[k][kk];
                    }
                    if (inside == 3 && ctab[k].length == 4) {
                        molecs.getAtom(missing).setXYZ(
                        		2 * new3DredDcoords[k][0] - summ[0] / inside,
                        		2 * new3DredDcoords[k][1] - summ[1] / inside,
                        		2 * new3DredDcoords[k][2] - summ[2] / inside);
                        inside++;
                    }
                    if (inside >= 3 && ctab[k].length == inside) {
                        if (getParity(ma) != molfrag.getParity(k)) {
                            parmismatch++;
                            debug.println(" Parity mismatch found at atom No. " 	+ k + " "
                                            + getParity(ma) + "!=" + molfrag.getParity(k));
                        } else {
                            debug.println(" Parity is fine for atom No. " + k + " "
                            		+ getParity(ma) + "!=" + molfrag.getParity(k));
                            parmismatch--;
                        }
                    }
                }
            }
            debug.printRule();
        } // a coords.dim == 3
        // After the run, weights[0] is replaced by numIn ones, whatever it held before.
        weights[0] = new double[numIn];
        for (int i = 0; i < numIn; i++) {
            weights[0][i] = 1;
        }
    }

   double[][][] coordinateSets = null ;

  /**
   * Bit flag constants used by myMolecule.
   */
  public static class myMoleculeConstants {

  /** All flags from bit 0 to bit 4 */
  public static final int ALL_FLAGS = 1 | 2 | 4 | 8 | 16;

  /** bit 0 filter */
  public static final int BIT0 = 1 ;
  /** bit 1 filter */
  public static final int BIT1 = 2 ;
  /** bit 2 filter */
  public static final int BIT2 = 4 ;


    /** bit 3 filter */
    public static final int BIT3 = 8 ;
    /** bit 4 filter */
    public static final int BIT4 = 16 ;
    /** bit 5 filter */
    public static final int BIT5 = 32 ;

    /**
     * Bits 7 to 11, together 3968, the same bits as FLAG_128 to FLAG_2048.
     */
    public static final int CONFIG_MASK =  1<<11 | 1<<10 | 1<<9 | 1<<8 | 1<<7;


    public static final int FLAG_128 = 1<<7;
    public static final int FLAG_256 = 1 << 8;
    public static final int FLAG_512 = 1 << 9;
    public static final int FLAG_1024 = 1 << 10;
    public static final int FLAG_2048 = 1 << 11;
    /**
     * Bits 12 and 13, together 12288, the same value as BACKBONE_ATOM_FLAG.
     */
    public static final int ATOM_CLASS_MASK = 3 << 12;
    public static final int BIT12 = 1 << 12;
    public static final int BIT13 = 1 << 13;

    public static final int BACKBONE_ATOM_FLAG = BIT13|BIT12;

    /**
     * These values are not final, so any code can change them for every user.
     */
    public static int ATOM_FLAG_1 = 1;
    public static int ATOM_FLAG_2 = 2;
    public static int ATOM_FLAG_4 = 4;

    /**
     * AROMATIC has the same value as BIT3, and AROMATIC_FLAG the same as BIT5.
     */
    public static int AROMATIC = 8;
    public static int ATOM_FLAG_16 = 16;
    public static int AROMATIC_FLAG = 32;
    public static int ATOM_FLAG_64 = 64;
    public static int ATOM_FLAG_128 = 128;

    /**
     * Aromatic flag for rings.
     */
    public static int AROMATIC_RING_FLAG = 1;

    /**
     * Same value as BIT1.
     */
    public static final  int BIT1_COPY = 2;
		public static final int LOW_BITS_MASK = 31;
		public static final int ATOM_CONF_TETRAHEDRAL = 128;
		public static final int GEOMETRY_SQUARE = 256;
		public static final int ATOM_CONF_OCTAHEDRAL = 512;
		public static final int ATOM_CONF_TRI_BIPYRAMID = 1024;
		public static final int ATOM_CONF_TOP_PYRAMID = 2048;
		/**
		 * Bits 12 and 13: 4096+8192.
		 */
		public static final int HIGH_BITS_MASK = 12288;
		public static final int HIGH_BITS = 12288;
		public static int BOND_BIT0 = 1;
		public static int BOND_BIT1 = 2;
		public static int BOND_BIT2 = 4;
		public static int BOND_BIT4 = 16;
		public static int BOND_BIT5 = 32;
		public static int BOND_BIT6 = 64;
		public static int BOND_BIT7 = 128;
		public static final int RING_FLAG_BIT1 = 2;

        // Hybridization flags of an atom
        public static final int HYBRIDIZATION_MASK = 0x001f;

        public static final int HYBR_UNKNOWN = 0x0001;

        public static final int HYBR_S = 0x0002;

        public static final int HYBR_SP = 0x0004;

        public static final int HYBR_SP2 = 0x0008;

        public static final int HYBR_SP3 = 0x0010;

        public static final int PARITY_SPECIFIED = 0x0020;

        // Ligand configuration of an atom
        public static final int LIGAND_CONFIG_MASK = 0x0f80;

        public static final int CONFIG_L0 = 0x0080;

        public static final int CONFIG_L5 = 0x0100;

        public static final int CONFIG_L6 = 0x0200;

        public static final int CONFIG_L8 = 0x0400;

        public static final int CONFIG_L12 = 0x0800;

        public static final int CHAIN_ATOM = 0x1000;

        public static final int RING_ATOM = 0x2000;

        /**
         * INTER_RING_BACKBONE is CHAIN_ATOM and RING_ATOM together (0x1000 | 0x2000 = 0x3000).
         * Read the class by masking with ATOM_CLASS_MASK and comparing the result. A bare bit test
         * for CHAIN_ATOM or RING_ATOM would also match backbone atoms.
         */
        public static final int INTER_RING_BACKBONE = 0x3000;

        // Bond flags
        public static int BOND_SINGLE = 0x0001;

        public static int BOND_DOUBLE = 0x0002;

        public static int BOND_TRIPLE = 0x0004;

        public static int BOND_AROMATIC = 0x0008;

        public static int BOND_UNKNOWN_TYPE = 0x0010;

        public static int BOND_IN_RING = 0x0020;

        public static int BOND_IN_SMALL_RING = 0x0040;

        public static int BOND_IN_MEDIUM_RING = 0x0080;

        // Ring flags
        public static int RING_AROMATIC = 0x0001;

        public static final int RING_SMALL = 0x0002;
}

  /**
   * Builds the coordinates of the molecule by processing the fuse sequence.
   * Returns 1 on success, 2 if the build failed and 3 if it was cancelled.
   */
  int makeCoords2(myMolecule molecule, ConformerInfo ci,
                  CleanCheck.BuildParamLog bplog,
                  String conformersOutputFile, CleanParams params) {
    int n;

    // An empty molecule needs no coordinates, and a single atom goes to the origin, as the one
    // conformer of ci. Both return success.
    if (molecule.atomCount == 0)
      return 1;

    if (molecule.atomCount == 1) {
      molecule.coords[0][0] = 0.;
      molecule.coords[0][1] = 0.;
      molecule.coords[0][2] = 0.;
      if (ci != null) {
        ci.atomCount = ci.conformerCount = 1;
        ci.coordinates = new double[1][1][3];
      }
      return 1;
    }

    // Init
    if (OPT_UI_PROGRESSWINDOW == 1) {
      ProgressTool.logMessage("Init cleaner.");
    }


    // Sequence generation
    if (OPT_UI_PROGRESSWINDOW == 1) {
      ProgressTool.logMessage("Sequence generation.");
    }

    // Cancellation is polled between stages. Every check returns 3 before the molecule coordinates
    // are written.
    if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
      return 3;
    }
    FuseCommandSequence sequence = new FuseCommandSequence(molecule, debug, 3);

    if (debug.enabled) {
      debug.beginSection("Generated sequence:");
      sequence.printReferenceSequence(debug);
      debug.endSection();
    }

    if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
      return 3;
    }

    // Build
    FragmentStore r = new FragmentStore(sequence, params.defaultLimit);

    if (debug != null && debug.enabled) {
      debug.printCentered("Start fusing");
    }
    if (OPT_UI_PROGRESSWINDOW == 1) {
      ProgressTool.setProgress(1, sequence.stepCount);
      ProgressTool.startProgress();
      ProgressTool.activeStore = r;
    }

    if (!OPT_DEBUG_SKIPBUILD) {
      for (int fuseStep = 0; fuseStep < sequence.stepCount; ++fuseStep) {
        String s = "";
        long starttime = System.currentTimeMillis();

        if (OPT_UI_PROGRESSWINDOW == 1) {
          ProgressTool.logMessage("Clean step " + fuseStep + " of " + sequence.stepCount);
          ProgressTool.setStep(fuseStep+1);

          // cancelRequested2 is only polled in progress window mode.
          if (ProgressTool.cancelRequested2) {
            return 3;
          }
        }

        if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
          return 3;
        }

        if (debug.enabled)
          debug.printRule();

        // First step: the atom pair goes on the x axis with its bond length between them, or 1.5
        // when the two atoms share no bond.
        if (sequence.stepKind[fuseStep] == -1) { // First frozen atom pair

          int fra1 = sequence.op1Ref[fuseStep];
          int fra2 = sequence.op2Ref[fuseStep];

          int fraBond = sequence.molecule.bondIndex[fra1][fra2];
          double fraLength = 1.5;

          if (fraBond >= 0) {
            fraLength = sequence.molecule.bondLengths[fraBond];
          }

          // Both atoms start with one conformer and full 3-coordinate sets.
          r.counts[fra1] = 1;
          r.counts[fra2] = 1;

          r.coordCounts[0][fra1] = 3;
          r.coordCounts[0][fra2] = 3;

          r.markGroupAtoms(fuseStep);

          // Place the pair along the x axis
          r.coordinates[0].setValue(fra1, 0, 0.);
          r.coordinates[0].setValue(fra1, 1, 0.);
          r.coordinates[0].setValue(fra1, 2, 0.);
          r.coordinates[0].setValue(fra2, 0, fraLength);
          r.coordinates[0].setValue(fra2, 1, 0.);
          r.coordinates[0].setValue(fra2, 2, 0.);

          r.setMetric(0, fra1, 0, 1.);
          r.setMetric(0, fra1, 1, 1.);
          r.setMetric(0, fra1, 2, 1.);
          r.setMetric(0, fra2, 0, 1.);
          r.setMetric(0, fra2, 1, 1.);
          r.setMetric(0, fra2, 2, 1.);

          if (debug.enabled) {
            debug.beginSection("FUSE step " + fuseStep + " A " + fra1 + " - A " + fra2);
            debug.println("Bond number: " + fraBond);
            debug.println("Bond length: " + fraLength);
            debug.println("A " + fra1 + " - A " + fra2);
            r.printStoreState(debug);
            r.printInnerCoordinates(debug);
            debug.endSection();
          }

          if (bplog != null) bplog.addFragmentNodes(fuseStep, r);
        }

        // Fuse an atom to a fragment
        if (sequence.stepKind[fuseStep] == -2) {
          int fuseAtom = sequence.op1Ref[fuseStep];
          int toFrag = sequence.op2Ref[fuseStep];

          int savedNestedTask = 0;
          if (cltracer != null) {
            savedNestedTask = cltracer.getDetailId();
            cltracer.enterDetailWithParam(5, fuseStep);
            // The tracer may replace the debug printout. The field keeps the new printout after
            // this method returns.
            debug = cltracer.selectPrintout(cldebug, debug_legacy);
          }

          debug.beginSection("FUSE step " + fuseStep + " F " + toFrag + " - A " + fuseAtom);
          if (debug.enabled) {
            debug.println("Fuse atom " + fuseAtom);
            debug.println("To fragment " + toFrag);

            debug.printRule();
            debug.println("<CENTER><B>Initialization</B></CENTER>");
          }

          if (debug.enabled)
            debug.beginSection("Generate wishlists info");

          WishList wl = new WishList(molecule, fuseAtom, toFrag, r, debug.enabled?debug:null);

          wl.saveParticipantWishes();

          if (debug.enabled)
            debug.endSection();

          int rictCount = 0;
          int newDCount = 0;
          int optCount = 0;

          if (debug != null && debug.enabled) {
            debug.beginSection("Whistlist generated:");
            wl.printWishes();
            debug.endSection();
          }
          if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
            return 3;
          }

          FragmentAtomFuseStore fuseData = new FragmentAtomFuseStore(r, sequence, wl, fuseAtom, toFrag, r.multiCount*12);

          fuseData.buildItems();

          // Ring closing step: group the wishes when no ring of the atom is smaller than 5
          if (sequence.layerType[fuseStep] == 3) {

            boolean hasSmallRing = false;
            for (int i = 0; i < sequence.molecule.atomRings[fuseAtom].length; i++) {
              if (sequence.molecule.rings[sequence.molecule.atomRings[fuseAtom][i]].length < 5) {
                hasSmallRing = true;
              }
            }

            if (!hasSmallRing) {

              if (debug != null && debug.enabled)
                debug.beginSection("Make wish group:");
              wl.groupWishesByTarget(debug,fuseData);

              if (debug != null && debug.enabled) {
                debug.endSection();
                debug.beginSection("Wishlist after");
                wl.printWishes();
                debug.endSection();
              }

            }
          }

          if (cltracer != null) {
            cltracer.switchTaskId(6);
            debug = cltracer.selectPrintout(cldebug, debug_legacy);
          }

          debug.printRule();
          debug.println("<CENTER><B>Start atom placement</B></CENTER>");
          debug.printCentered("ROUND I: triangulations (and in-space place)");

          debug.openTable();
          debug.openRow();
          debug.printBoldCenteredCell("#");
          debug.printBoldCenteredCell("Conf");
          debug.printBoldCenteredCell("Ready");
          debug.printBoldCenteredCell("Optreq");
          debug.printBoldCenteredCell("Fin.");

          for (int i = 0; i < fuseData.itemCount(); ++i) {
            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            debug.openRow();

            FragmentAtomFuseItem currentItem = fuseData.getItem(i);

            if (debug.enabled) {
              debug.printBoldCenteredCell("" + i);
              debug.print("<TD><CENTER>");
              debug.beginSection("" + currentItem.atomIndex);
              debug.print("</CENTER></TD>");
            }

            debug.println("<CENTER><B>Start triangulation</B></CENTER>");

            currentItem.triangulate(wl, fuseData ,debug);
            currentItem.placeInSpace(fuseData ,wl, debug );

            debug.endSection();
            debug.printCenteredCell("" + currentItem.isReady());

            if (currentItem.isReady()) {

              debug.printBoldCenteredCell("" + fuseData.lastFinal().getOptRequired());

              FragmentAtomFinalItem fa = fuseData.lastFinal();

              debug.print("<TD><CENTER>");
              debug.beginSection("" + (fuseData.finalItemCount() - 1));
              fa.print(debug);
              debug.endSection();
              debug.print("</CENTER></TD>");

              if (bplog != null)
                bplog.addFinalNode(fuseStep, currentItem.atomIndex,
                                   fuseData.finalItemCount() - 1);
            } else {
              debug.printBoldCenteredCell("");
              debug.printBoldCenteredCell("");
            }
          }
          debug.closeTable();

          debug.printCentered("ROUND II: Place +/- mres in space");

          for (int i = 0; i < fuseData.itemCount(); ++i) {
            FragmentAtomFuseItem item=fuseData.getItem(i);

            if (!item.isReady()) {
              debug.beginSection("Step: "+i);
              item.placeInSpace(fuseData, debug );
              debug.endSection();
            }
          }

          debug.printCentered("ROUND II-2: try RICT finalization");

          debug.printBold("Create list");
          FragmentAtomFuseItem.RICTdescList rlist = new FragmentAtomFuseItem.RICTdescList(fuseData);
          rlist.computeDescriptors(fuseData, wl, r);

          rlist.sort();

          if (debug != null && debug.enabled) {
            debug.beginSection("RICT list");
            rlist.print(debug);
            debug.endSection();
          }

          if (debug != null && debug.enabled) {
            debug.beginSection("RICT list after clip");
            rlist.print(debug);
            debug.endSection();
          }

          debug.printCentered("ROUND II-2: try RICT finalization");

          debug.openTable();
          debug.openRow();
          debug.printBoldCenteredCell("A#");
          debug.printBoldCenteredCell("Conf");
          debug.printBoldCenteredCell("Success");

          for (int i = 0; i < rlist.size; ++i) {
            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            int currentAtom = rlist.items[i].atom;
            FragmentAtomFuseItem item = fuseData.getItem(currentAtom);

            if (item.isReady())
              continue;

            debug.openRow();

            debug.printBoldCenteredCell("" + currentAtom);
            debug.printBoldCenteredCell("" + item.atomIndex);

            debug.print("<TD><CENTER>");
            debug.beginSection("xxxx");

            int steps = item.tryRict( sequence, r, fuseData, wl, debug);
            rlist.items[i].steps = steps;

            debug.endSectionLabel("" + (item.isReady()?"in " + steps:"-"));
            debug.print("</CENTER></TD>");

            if (item.isReady())
              ++rictCount;

            if (item.isReady() && bplog != null)
              bplog.addRictEdge(fuseStep, item.atomIndex, fuseData.finalItemCount() - 1,
                                rlist.items[i]);

          }

          debug.closeTable();

          if (debug != null && debug.enabled) {
            debug.beginSection("RICT list after RICTS");
            rlist.print(debug);
            debug.endSection();
          }

          // No candidate position was found for the fuse atom, so the build fails with 2.
          if (fuseData.finalItemCount() == 0) {
            if (cltracer != null) {
              cltracer.reportError(5, "Makecoords failed");
              cltracer.closeDetailsTo(savedNestedTask);
              if (debug != null && debug.enabled)
                debug.endSection();
              debug = cltracer.selectPrintout(cldebug, debug_legacy);
            }

            return 2;
          }

          debug.println("Atom candidates placed.");

          if (cltracer != null) {
            cltracer.switchTaskId(7);
            debug = cltracer.selectPrintout(cldebug, debug_legacy);
          }

          // Selection and optimisation

          debug.printRule();
          if (debug.enabled) {

            debug.printCentered("Selection");

              debug.beginSection("Merged candidates");

              for (int f = 0; f < fuseData.finalItemCount(); ++f) {

                debug.beginSection(f + "Merged candidate");
                fuseData.getFinal(f).print(debug);
                debug.endSection();
              }
              debug.endSection();
            r.writeHtmlViewer(debug,null,"State of fragment store");
              fuseData.writeFinalsPage(debug,fuseAtom+"","All merged final items");

             }

          int multiplicity = 1;

          debug.printBold("OP flag: " + sequence.layerType[fuseStep]);

          // multiplicity stays 1 for layer types other than 1 to 5, so only one conformer survives
          // those steps.
          switch (sequence.layerType[fuseStep]) {
           case 1:
           case 4:
             multiplicity = params.fragMultiChain;
             debug.println("Chain multiplicity:" + multiplicity);
             break;
           case 2:
           case 3:
           case 5:
             {
               // Distance of the next ring closing step
               int tmpA = 1;
               // Counts the steps until the next ring-closing layer, or stays -1 if none follows.
               // Example: at step 10 with a ring close at step 13 the distance is 3, so the
               // before-close limit applies.
               int distanceFromRingClose = -1;
               for (int u = fuseStep + 1; u < sequence.stepCount; ++u) {
                 if (sequence.layerType[u] == 3) {
                   distanceFromRingClose = u - fuseStep;
                   break;
                 }
               }

               if (distanceFromRingClose > 0 && distanceFromRingClose < 5) {
                 multiplicity = params.fragMultiRingBeforeClose;
               } else {
                 multiplicity = params.fragMultiRing;
               }

               debug.println("Ring multiplicity:" + multiplicity +
                             " Next ring close: " + distanceFromRingClose);

               break;
             }
           default:
              break;
          }

          boolean ringCloseFlag = false;
          int ng_rings = 0;
          int[] ring_t = null;
          double[] ring_dt = null;
          double[] ring_dmin = null;
          double[] ring_dmax = null;

          if (sequence.layerType[fuseStep] == 2 || sequence.layerType[fuseStep] == 3 || sequence.layerType[fuseStep] == 5) {

            debug.printRule();
            debug.beginSection("Ring close look ahead");

            double oop = -1.;

            // The fuse atom's altValues entry is used as its ring count. It must not exceed the
            // length of atomRings for that atom.
            ng_rings = molecule.altValues[fuseAtom];

            debug.println("Rings: " + ng_rings);

            // Ring atom where the walk reaches an already placed atom
            ring_t = new int[ng_rings];

            // Number of steps walked until the ring is reached
            int[] ring_rSize = new int[ng_rings];

            // Number of steps back from the reached atom to the fuse atom
            int[] ring_bca = new int[ng_rings];

            // Ring connective atom with the highest reference on the walk
            int[] ring_ca = new int[ng_rings];

            // Reference of the connective atom
            int[] ring_car = new int[ng_rings];

            // Preferred distance
            ring_dt = new double[ng_rings];

            // Minimal ring distance tolerance
            ring_dmin = new double[ng_rings];

            // Maximal ring distance tolerance
            ring_dmax = new double[ng_rings];

            debug.printBold("Run through rings");

            for (int a = 0; a < ng_rings; ++a) {

              int ri = molecule.atomRings[fuseAtom][a];

              debug.println("Ring: " + a + " (SSSR #:" + ri + ")");

              // Chooses the walk direction. It follows atomRingBonds when the neighbour that way
              // is not yet in the fragment, and auxMatrix3 otherwise.
              boolean ring_brb = (fuseData.atomMap[molecule.atomRingBonds[fuseAtom][a]] == -1);
              ring_ca[a] = fuseAtom;
              ring_car[a] = sequence.atomRefs[ring_ca[a]];

              int[] ringatoms = new int[4];

              int z = 0;
              int fatomx;

              int f = fuseAtom;

              // Walks around ring ri from the fuse atom, recording the first 4 atoms and counting
              // steps in ring_rSize. It also tracks the atom with the highest sequence reference.
              // The walk stops at the first atom already in the fragment, or back at the fuse
              // atom. Every atom met must list ri in atomRings, because the index search below has
              // no upper bound.
              while (true) {

                if (z < ringatoms.length) {
                  ringatoms[z++] = f;
                }
                for (int t = 0;; ++t)
                  if (molecule.atomRings[f][t] == ri) {
                    fatomx = t;
                    break;
                  }

                f = (ring_brb ? molecule.atomRingBonds[f][fatomx] : molecule.auxMatrix3[f][fatomx]);

                ++ring_rSize[a];

                if (ring_car[a] < sequence.atomRefs[f]) {
                  ring_ca[a] = f;
                  ring_car[a] = sequence.atomRefs[ring_ca[a]];
                }

                if (fuseData.atomMap[f] != -1 || f == fuseAtom) {
                  break;
                }

              }

              ring_t[a] = f;

              // Continues in the same direction from the reached atom back to the fuse atom,
              // counting the steps in ring_bca. ring_rSize + ring_bca is then the ring length. A
              // walk that ended at the fuse atom leaves ring_bca at 0.
              while (f != fuseAtom) {

                for (int t = 0;; ++t)
                  if (molecule.atomRings[f][t] == ri) {
                    fatomx = t;
                    break;
                  }
                f = ring_brb ? molecule.atomRingBonds[f][fatomx] : molecule.auxMatrix3[f][fatomx];

                ++ring_bca[a];
              }

              // No placed ring atom was met, so there is no distance to aim for. -1 marks the ring
              // as having no preference, and scoring skips it.
              if (ring_bca[a] == 0 || ring_rSize[a] == 0) {

                debug.println("No metrid preference");

                ring_dt[a] = -1.0;
                ring_dmin[a] = -1.0;
                ring_dmax[a] = -1.0;

              } else if (ring_rSize[a] == 1) {

                // The reached atom is a direct neighbour, so a bond already closes the ring.
                debug.println("Ring closed, no metrid preference");

                ring_dt[a] = -1.0;
                ring_dmin[a] = -1.0;
                ring_dmax[a] = -1.0;

              } else if (ring_rSize[a] == 2) {

                debug.println("Bond angle preference");

                int bl3_0 = fuseAtom;
                int bl3_1 = ring_ca[a];
                int bl3_2 = ring_t[a];

                debug.println("   angle: " + bl3_0 + " " + bl3_1 + " " + bl3_2);

                double bl1 = sequence.molecule.getValue(bl3_0, bl3_1);
                double bl2 = sequence.molecule.getValue(bl3_1, bl3_2);
                double fi = sequence.molecule.getValueAt(bl3_0, bl3_1, bl3_2);

                // equation based on cosine theorem
                ring_dt[a] =
                    Math.sqrt(sqr(bl1) +
                              sqr(bl2) -
                              2 * bl1 * bl2 * Math.cos(deg2rad(fi)));

                // Window is 70% to 130% of the target. Example: two 1.5 bonds at 109.5 degrees
                // give about 2.45, with the window 1.72 to 3.19.
                ring_dmin[a] = 0.7 * ring_dt[a];
                ring_dmax[a] = 1.3 * ring_dt[a];

                debug.println("   params: a0-a1-a2:" + bl3_0 + "-" + bl3_1 + "-" + bl3_2 +
                              " bl1,bl2:" + bl1 + "," + bl2 + " fi:" + fi);
                debug.println("   result: " + ring_dmin[a] + ":" + ring_dt[a] + ":" + ring_dmax[a]);

              } else if (ring_rSize[a] == 3) {

                debug.println("Torsion preference");

                int ta0 = ringatoms[0];
                int ta1 = ringatoms[1];
                int ta2 = ringatoms[2];
                int ta3 = ring_t[a];

                double tl1 = sequence.molecule.getValue(ta0, ta1);
                double tl2 = sequence.molecule.getValue(ta1, ta2);
                double tl3 = sequence.molecule.getValue(ta2, ta3);

                double fi1 = sequence.molecule.getValueAt(ta0, ta1, ta2);
                double fi2 = sequence.molecule.getValueAt(ta1, ta2, ta3);

                // The minimum shrinks all lengths and angles by 10% and uses torsion 0. The
                // maximum below grows them by 10% and uses torsion 180, capping angles above 165
                // at 180 so the scaled angle never passes a straight line.
                ring_dmin[a] =
                    WishListItem.distanceFromInternals(tl1 * 0.9,
                                        tl2 * 0.9,
                                        tl3 * 0.9, fi1 * 0.9, fi2 * 0.9, 0.0);


                // Target torsion is 60 degrees, and 0 for an aromatic ring.
                double tors = 60.;

                if ( (sequence.molecule.ringFlags[ri] &  myMoleculeConstants.AROMATIC_RING_FLAG) != 0) {
                  debug.println("Aromatic!");
                  tors = 0.0;
                }

                ring_dt[a] = WishListItem.distanceFromInternals(tl1, tl2, tl3, fi1, fi2, tors);
                ring_dmax[a] = WishListItem.distanceFromInternals(tl1 * 1.1,
                                              tl2 * 1.1,
                                              tl3 * 1.1,
                                              fi1 > 165.0 ? 180.0 : fi1 * 1.1,
                                              fi2 > 165.0 ? 180.0 : fi2 * 1.1,
                                              180.0);


              } else {

                debug.println("General chord estimation preference");

                // Chord of a regular polygon with unit edges and N = ring_rSize + ring_bca sides,
                // spanning k = ring_rSize edges: N·sin(π·k/N)/π. Example: k 4, N 6 gives about
                // 1.65, and dmax is 4·1.3 + 2 = 7.2.
                ring_dmin[a] = 1.0;
                ring_dt[a] =
                    (ring_bca[a] + ring_rSize[a]) * ring_dmin[a] *
                    Math.sin(Math.PI * ring_rSize[a] /
                             (ring_rSize[a] + ring_bca[a])) / Math.PI;

                ring_dmax[a] = ring_rSize[a] * 1.3 + 2.0;


              }

            }

            // Set when at least one ring has a distance preference. Otherwise no row can get a
            // close fault.
            ringCloseFlag = false;
            for (int p = 0; p < ng_rings; ++p)
              if (ring_dt[p] != -1.0) {
                ringCloseFlag = true;
              }

            if (debug != null && debug.enabled) {
              debug.openTable();
              debug.openRow();
              debug.printBoldColSpanCell(5, "Ring close heuristic");

              debug.openRow();
              debug.printBoldCenteredCell("#");
              debug.printBoldCenteredCell("a2");
              debug.printBoldCenteredCell("npb");
              debug.printBoldCenteredCell("plb");
              debug.printBoldCenteredCell("rca");
              debug.printBoldCenteredCell("rcafc");
              debug.printBoldCenteredCell("mind");
              debug.printBoldCenteredCell("bestd");
              debug.printBoldCenteredCell("maxd");

              for (int m = 0; m < ng_rings; ++m) {
                debug.openRow();
                debug.printCell("" + m);
                debug.printCell("" + ring_t[m]);
                debug.printCell("" + ring_rSize[m]);
                debug.printCell("" + ring_bca[m]);
                debug.printCell("" + ring_ca[m]);
                debug.printCell("" + ring_car[m]);
                debug.printCell(debugPrintout.formatDouble(ring_dmin[m]));
                debug.printCell(debugPrintout.formatDouble(ring_dt[m]));
                debug.printCell(debugPrintout.formatDouble(ring_dmax[m]));
              }
              debug.closeTable();
              debug.printRule();

            }

          }

          debug.printRule();
          debug.printBold("Init Dreiding energy calculations");
          debug.beginSection("Create molecule fragment");
          myMolecule molf = new myMolecule(fuseData.getAtomsWithCenter(),null, sequence.molecule,debug.enabled?debug:null);

          debug.endSection();

          if (debug.enabled) {
            debug.beginSection("Molecule fragment");
            molf.printDebugInfo(debug);
            debug.endSection();
          }

          debug.beginSection("Invoke Dreiding constructor");
          Opt3D.Dreiding dreiding = new Opt3D.Dreiding(molf, debug);
          debug.endSection();

          if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
            return 3;
          }

          debug.printRule();
          debug.printBold("Build selection tables");

          final int items_count = fuseData.itemCount();

          FragmentAtomFuseStore.FinalDescriptorArray a =
              new FragmentAtomFuseStore.FinalDescriptorArray(fuseData);

          if (debug != null && debug.enabled) {
            debug.beginSection("Created final descriptors");
            a.printAll(debug);
            debug.endSection();
          }
          int confno = a.count;
          debug.println("Total items: " + confno);

          int[] sfln = a.getFinalNumbers();
          int[] sfsl = a.getSelections();

          int[] c = new int[confno];
          boolean[] closefaultArray = new boolean[confno];

          int[] selection_canum = new int[confno];
          double[] selection_m2sum = new double[confno];
          boolean[] selection_canfin = new boolean[confno];
          double[] energy_sumall = new double[confno];
          boolean[] stereo_ok = new boolean[confno];
          boolean[] selection_optrequired = new boolean[confno];

          debug.beginSection("Fill selection table");

          int m2min = 0;
          int dreid_emin = 0;

          FragmentAtomFuseStore fau = fuseData;
          // --Fill table
          for (int m = 0; m < confno; ++m) {
            if (Clean3D.cleanCanceller != null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            int fln = sfln[m];
            int sfl = sfsl[m];

            FragmentAtomFinalItem dfin = fuseData.getFinal(fln);
            int selection = sfl;

            debug.printBold("n: fin=" + fln + " sel=" + sfl);

            // Each row loads its candidate into molf before the energy and stereo checks, so
            // afterwards molf holds the last row's coordinates.
            fuseData.fillMolecule(dfin, sfl, molf);

            if (debug != null && debug.enabled) {
              debug.beginSection("molf for Dreiding");
              molf.printDebugInfo(debug);
              debug.endSection();
            }

            debug.beginSection("Invoke Dreiding energy");
            energy_sumall[m] = dreiding.energy();
            debug.endSection();

            debug.beginSection("Check stereo");

            boolean sOK = sequence.molecule.stereoCriteria.checkInvolved(new StereoCriteriaList.coordinateQuery() {
              private final FragmentAtomFuseStore selStore = fau;
              private final FragmentAtomFinalItem selItem = dfin;
              private final int selDim = selection;

              // Index atomCount2 stands for the atom being fused, and its coordinates come from
              // the candidate itself. Other atoms are looked up through atomMap, where -1 means
              // the atom is not in the fragment.
              public double[] getCoordinates(int checkAtom) {
                if (checkAtom == this.selStore.atomCount2) {
                  return this.selStore.getCoords(this.selItem, this.selDim);
                } else {
                  if (this.selStore.atomMap[checkAtom] == -1)
                    return null; else
                    return this.selStore.getCoordsAt(this.selItem, this.selDim, this.selStore.atomMap[checkAtom]);
                }
              }

              public boolean isPresent(int checkAtom) {
                if (checkAtom == this.selStore.atomCount2) {
                  return true;
                } else {
                  if (this.selStore.atomMap[checkAtom] == -1)
                    return false; else
                    return true;
                }
              }
            }, fau.atomCount2, debug);

            debug.endSectionLabel("Stereo OK:" + sOK);

            stereo_ok[m] = sOK;
            c[m] = fuseData.coordCount(dfin);
            selection_canum[m] = fuseData.getItem(dfin.targetAtom).atomIndex;
            selection_canfin[m] = (fuseData.getItem(dfin.targetAtom).state==3);

            // On the last step every candidate is marked for optimization.
            if (fuseStep == (sequence.stepCount-1)) {
              // Last step: optimization is required anyway
              dfin.setOptRequiredFor(sfl);
            }

            selection_optrequired[m] = dfin.isOptRequiredFor(sfl);

            // Ring-closure score. For each ring with a distance preference, h is the weighted
            // squared distance between the candidate position and the reached ring atom ring_t[g],
            // and the score drops by (h - dt²)². The row gets a close fault when h falls outside
            // [dmin², dmax²]. Example: dt 2.45 gives a target h of about 6.0, so h 5.0 subtracts
            // 1.0 and lies inside the window 2.94 to 10.15.
            if (ringCloseFlag) {
              selection_m2sum[m] = 0;
              for (int g = 0; g < ng_rings; ++g)
                if (ring_dt[g] > 0) {
                  double h = V.weightedSqNorm(V.
                      subtract(
                          fuseData.getCoords(dfin, sfl),
                          fuseData.getCoordsAt(dfin, sfl,
                                               fuseData.atomMap[ring_t[g]])),
                      fuseData.getWeights(dfin));
                  selection_m2sum[m] -= sqr(h - sqr( (ring_dt[g])));
                  if ( (h > sqr(ring_dmax[g])) ||
                      (h < sqr( (ring_dmin[g])))) {
                    closefaultArray[m] = true;
                  }
                }
            }

            // Rows without a close fault are scored by their negated Dreiding energy instead. The
            // ring score therefore only ranks rows that failed the distance window, and a higher
            // score sorts first.
            if (closefaultArray[m] == false) {
              selection_m2sum[m] = -energy_sumall[m];
            }

          }

          debug.endSection();

          if (debug != null && debug.enabled) {

            debug.beginSection("Selection table");

            debug.openTable();
            debug.openRow();
            debug.printBoldCenteredCell("line");
            debug.printBoldCenteredCell("#");
            debug.printBoldCenteredCell("Sel");
            debug.printBoldCenteredCell("Target Conf");
            debug.printBoldCenteredCell("Dim");
            debug.printBoldCenteredCell("Close fault");
            debug.printBoldCenteredCell("M<SUP>2</SUP>SUM");
            debug.printBoldCenteredCell("RICTED");
            debug.printBoldCenteredCell("Dreiding E");
            debug.printBoldCenteredCell("Stereo OK");
            debug.printBoldCenteredCell("Opt req");

            for (int x = 0; x < sfln.length; ++x) {

              debug.openRow();

              debug.printCell("" + x);
              debug.printCell("" + sfln[x]);
              debug.printCell("" + sfsl[x]);
              debug.printCell("" + selection_canum[x]);
              debug.printCell("" + c[x]);
              debug.printCell("" + closefaultArray[x]);
              debug.printCell(formatNumber(selection_m2sum[x]));
              debug.printCell("" + selection_canfin[x]);
              debug.printCell(formatNumber(energy_sumall[x]));
              debug.printCell("" + stereo_ok[x]);
              debug.printCell("" + selection_optrequired[x]);

            }
            debug.closeTable();
            debug.endSection();

          }

          debug.printBold("Sort selection table");

          boolean sw = true;
          int d = sfln.length - 1;

          // Bubble sort of the selection table, repeated until a pass makes no swap. A row moves
          // behind its neighbour when it has more coordinates than the neighbour and more than 3.
          // When both counts are equal, a stereo-failing row moves behind a stereo-OK one. With
          // equal stereo state, a close-fault row moves behind one without a fault. With equal
          // stereo and fault state, the row with the smaller score moves back. Rows with at most 3
          // coordinates are never reordered by count among themselves. Each swap exchanges the
          // row's values in c, sfln, sfsl, selection_m2sum, energy_sumall and the four flag arrays
          // together.
          while (sw) {

            sw = false;

            for (int m = 0; m < d; ++m) {

              if (Clean3D.cleanCanceller != null && Clean3D.cleanCanceller.isCancelled()) {
                return 3;
              }

              boolean osw = (c[m] > c[m + 1]) && (c[m] > 3);
              boolean bb33 = (c[m] <= 3) && (c[m + 1] <= 3);
              boolean co = (c[m] == c[m + 1]);
              boolean mc = co && (!stereo_ok[m]) && stereo_ok[m + 1];
              boolean so = (stereo_ok[m] == stereo_ok[m + 1]);
              boolean cc = co && so && closefaultArray[m] && (!closefaultArray[m + 1]);
              boolean ccb = (!closefaultArray[m]) && (!closefaultArray[m + 1]);
              boolean cc2 = (closefaultArray[m] == closefaultArray[m + 1]);
              boolean cc3 = co && cc2 && so && (selection_m2sum[m] < selection_m2sum[m + 1]);

              if (osw || cc || mc || cc3) {
                sw = true;
                int fff = c[m];
                c[m] = c[m + 1];
                c[m + 1] = fff;
                fff = sfln[m];
                sfln[m] = sfln[m + 1];
                sfln[m + 1] = fff;
                fff = sfsl[m];
                sfsl[m] = sfsl[m + 1];
                sfsl[m + 1] = fff;
                double eee = selection_m2sum[m];
                selection_m2sum[m] = selection_m2sum[m + 1];
                selection_m2sum[m + 1] = eee;
                eee = energy_sumall[m];
                energy_sumall[m] = energy_sumall[m + 1];
                energy_sumall[m + 1] = eee;
                boolean zzz = closefaultArray[m];
                closefaultArray[m] = closefaultArray[m + 1];
                closefaultArray[m + 1] = zzz;
                zzz = selection_canfin[m];
                selection_canfin[m] = selection_canfin[m + 1];
                selection_canfin[m + 1] = zzz;
                zzz = stereo_ok[m];
                stereo_ok[m] = stereo_ok[m + 1];
                stereo_ok[m + 1] = zzz;
                zzz = selection_optrequired[m];
                selection_optrequired[m] = selection_optrequired[m + 1];
                selection_optrequired[m + 1] = zzz;
              }
            }

          }

          if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
            return 3;
          }

          // Clear the RICT flag before the last usable non-RICT conformer
          boolean fcc = false;

          // Walks from the last row backwards. Once it meets the last row that is non-RICT,
          // stereo-OK and free of close faults, every row before that one has its RICT flag
          // cleared. That row and all rows after it keep their flag.
          for (int cnf = sfln.length - 1; cnf >= 0; cnf--) {
            if (fcc)
              selection_canfin[cnf] = false;

            else {
              if ( (selection_canfin[cnf] == false && stereo_ok[cnf] && !closefaultArray[cnf])) {
                fcc = true;
              }
            }
          }

          int conf3Dno = 0;
          int noclosefault = 0;
          int nonricted3D = 0;
          int stereoOKs = 0;
          int energyOK = 0;

          // conf3Dno, noclosefault, nonricted3D and stereoOKs only grow while every earlier row
          // passed the same test. Each therefore equals the length of the leading run of passing
          // rows. Example: stereo flags true, true, false, true give stereoOKs 2.
          for (int uu = 0; uu < sfln.length; ++uu) {
            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            if (c[uu] <= 3) if (conf3Dno == uu)
              ++conf3Dno;

            if (!closefaultArray[uu] && stereo_ok[uu]) if (noclosefault == uu)
              ++noclosefault;

            if (!selection_canfin[uu] && c[uu] <= 3 && stereo_ok[uu]) {
              if (nonricted3D == uu)
                ++nonricted3D;
            }
            if (stereo_ok[uu]) {
              if (uu == stereoOKs)
                ++stereoOKs;
            }

            // energyOK is not a leading run. The first 4 rows always count. A later row counts if
            // its energy is within 2000 of row 3 while the count is at most the multiplicity, and
            // within 500 after that. With multiplicity 20 and row 3 at 100, a row at 1500 counts
            // only while energyOK is at most 20.
            if (uu < 4)  ++energyOK;
            else if (energyOK <= multiplicity) {
              if (energy_sumall[uu] - energy_sumall[3] < 2000.0)
                ++energyOK;
            } else if (energy_sumall[uu] - energy_sumall[3] < 500.0)
              ++energyOK;

          }

          // stereoOKs 0 means the first sorted row fails stereo. Unless such rows are accepted,
          // the build fails with 2.
          if (stereoOKs == 0 && ! (params.acceptStereoNok)) {

            if (cltracer != null) {
              cltracer.reportError(5, "Makecoords failed - no stereo ok");
              cltracer.closeDetailsTo(savedNestedTask);
              if (debug != null && debug.enabled)
                debug.endSection();
              debug = cltracer.selectPrintout(cldebug, debug_legacy);
            }

            return 2;
          }

          if (debug != null && debug.enabled) {

            debug.printBold("Counts:");
            debug.println("conf3Dno=" + conf3Dno);
            debug.println("noclosefault=" + noclosefault);
            debug.println("nonricted3D=" + nonricted3D);
            debug.println("stereoOKs=" + stereoOKs);
            debug.println("energyOK="+energyOK);

            debug.beginSection("Sorted selection table");

            debug.openTable();
            debug.openRow();
            debug.printBoldCenteredCell("line");
            debug.printBoldCenteredCell("#");
            debug.printBoldCenteredCell("Sel");
            debug.printBoldCenteredCell("Target Conf");
            debug.printBoldCenteredCell("Dim");
            debug.printBoldCenteredCell("Close fault");
            debug.printBoldCenteredCell("M<SUP>2</SUP>SUM");
            debug.printBoldCenteredCell("RICTED");
            debug.printBoldCenteredCell("StereoOK");
            debug.printBoldCenteredCell("opt req");

            for (int x = 0; x < sfln.length; ++x) {

              debug.openRow();
              debug.printCell("" + x);
              debug.printCell("" + sfln[x]);
              debug.printCell("" + sfsl[x]);
              debug.printCell("" + selection_canum[x]);
              debug.printCell("" + c[x]);
              debug.printCell("" + closefaultArray[x]);
              debug.printCell(formatNumber(selection_m2sum[x]));
              debug.printCell("" + selection_canfin[x]);
              debug.printCell("" + stereo_ok[x]);
              debug.printCell("" + selection_optrequired[x]);
            }

            debug.closeTable();
            debug.endSection();

          }

          // Number of conformers kept for the diagonal sort
          int validCount;
          // Stops at the first index equal to any positive counter, so validCount is the smallest
          // positive counter, or the table length if none is reached. Example: conf3Dno 12,
          // nonricted3D 0, stereoOKs 7 and energyOK 9 give validCount 7.
          for (validCount = 0; validCount < sfln.length; validCount++) {

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            if (conf3Dno > 0 && validCount == conf3Dno || nonricted3D > 0 && validCount == nonricted3D
                || stereoOKs > 0 && validCount == stereoOKs || energyOK > 0 && validCount == energyOK) {
              break;
            }
          }

          debug.printRule();
          debug.printBold("Diagonal sort");

          // Diagonal sort key: the k-th row, counting from 0, whose target atom index is t gets t
          // + k. Example: targets 2, 2, 5, 2 give dimen 2, 3, 5, 4, so rows of the same target are
          // spread apart rather than grouped. temp_h has one slot per atom of fuseData, so every
          // target index must be below fuseData.atomCount.
          int[] temp_h = new int[fuseData.atomCount];
          for (int iy = 0; iy < temp_h.length; ++iy) {
            temp_h[iy] = iy;
          }

          int[] dimen = new int[validCount];
          for (int ix = 0; ix < validCount; ++ix) {
            dimen[ix] = temp_h[selection_canum[ix]]++;
          }

          int[] permutt2 = new int[validCount];
          for (int ix = 0; ix < validCount; ++ix) {
            permutt2[ix] = ix;
          }

          if (debug != null && debug.enabled) {

            debug.beginSection("Initial diagonal permution");

            debug.openTable();
            debug.openRow();
            debug.printBoldCenteredCell("line");
            debug.printBoldCenteredCell("#");
            debug.printBoldCenteredCell("Sel");
            debug.printBoldCenteredCell("Target Conf");
            debug.printBoldCenteredCell("Dim");
            debug.printBoldCenteredCell("Close fault");
            debug.printBoldCenteredCell("M<SUP>2</SUP>SUM");
            debug.printBoldCenteredCell("dpt");
            debug.printBoldCenteredCell("slc");

            for (int x = 0; x < validCount; ++x) {
              int xt = x;
              debug.openRow();
              debug.printCell("" + xt);
              debug.printCell("" + sfln[xt]);
              debug.printCell("" + sfsl[xt]);
              debug.printCell("" + selection_canum[xt]);
              debug.printCell("" + c[xt]);
              debug.printCell("" + closefaultArray[xt]);
              debug.printCell(formatNumber(selection_m2sum[xt]));
              debug.printCell("" + permutt2[xt]);
              debug.printCell("" + dimen[xt]);
            }

            debug.closeTable();
            debug.endSection();
          }
          boolean S = true;
          int dl = validCount - 1;
          while (S) {
            S = false;

            // Bubble sort on dimen, with ties going to the smaller target atom index. permutt2
            // follows every swap and maps a sorted position to its selection table row. dl shrinks
            // after each pass because the largest key has settled at the end.
            for (int s0 = 0; s0 < dl; ++s0)
              if ( (dimen[s0] > dimen[s0 + 1] ||
                    ( (dimen[s0] == dimen[s0 + 1]) && (selection_canum[permutt2[s0]] > selection_canum[permutt2[s0 + 1]] )))) {
                int ss = dimen[s0];
                dimen[s0] = dimen[s0 + 1];
                dimen[s0 + 1] = ss;
                ss = permutt2[s0];
                permutt2[s0] = permutt2[s0 + 1];
                permutt2[s0 + 1] = ss;
                S = true;
              }
            --dl;
          }

          if (debug != null && debug.enabled) {

            debug.beginSection("Permutated table");
            debug.openTable();
            debug.openRow();
            debug.printBoldCenteredCell("line");
            debug.printBoldCenteredCell("Selection table row");
            debug.printBoldCenteredCell("#");
            debug.printBoldCenteredCell("Sel");
            debug.printBoldCenteredCell("Target Conf");
            debug.printBoldCenteredCell("Dim");
            debug.printBoldCenteredCell("Close fault");
            debug.printBoldCenteredCell("M<SUP>2</SUP>SUM");
            debug.printBoldCenteredCell("slc");

            for (int x = 0; x < validCount; ++x) {

              int xt = permutt2[x];

              debug.openRow();
              debug.printCell("" + x);
              debug.printCell("" + xt);
              debug.printCell("" + sfln[xt]);
              debug.printCell("" + sfsl[xt]);
              debug.printCell("" + selection_canum[xt]);
              debug.printCell("" + c[xt]);
              debug.printCell("" + closefaultArray[xt]);
              debug.printCell(formatNumber(selection_m2sum[xt]));
              debug.printCell("" + dimen[x]);
            }
            debug.closeTable();
            debug.endSection();

          }

          int[] selection_fin2 = new int[multiplicity];
          int[] sel_fin2 = new int[multiplicity];

          // How many conformers will survive selection
          int selectionCount = 0;
          for (int m2fin = 0;
               m2fin < selection_fin2.length && m2fin < sfln.length &&
               m2fin < validCount; ++m2fin) {
            selection_fin2[m2fin] = sfln[permutt2[m2fin]];
            sel_fin2[m2fin] = sfsl[permutt2[m2fin]];

            selectionCount = m2fin + 1;
          }

          if (debug != null && debug.enabled) {
            debug.printRule();
            debug.printBold("State:");
            r.printStoreState(debug);
            r.printInnerCoordinates(debug);
            debug.println("Max conf: " + multiplicity);
            debug.println("Final candidates: " + items_count);
            debug.println("Valid conformers: " + validCount);
            debug.println("Conformer storage: " + sfln.length);
            debug.println("Selected conformers: " + selectionCount);

            debug.printRule();

            debug.println("Check for optimization");
          }
          int selectionCount2 = selectionCount;

          // On the last step without conformer filling only one conformer is optimized.
          // selectionCount2 keeps the count from before the clamp, so the loop can fall back to
          // later candidates.
          if ( (fuseStep == sequence.stepCount - 1) && (OPT_fillMolWithConformers==false) ) {

            if (selectionCount > 1) selectionCount = 1;
            if (debug != null && debug.enabled) {
              debug.printBold("Set conformer count to 1.");
            }

          }

          // dia stays true when none of the selected finals needs optimization, and the whole
          // optimization branch is then skipped.
          boolean dia = true;
          for (int s4 = 0; s4 < selectionCount2; ++s4)
            if (fuseData.getFinal(selection_fin2[s4]).optRequired) dia = false;

          double[] optEnergyValues = null;

          if (!dia) {

            a = new FragmentAtomFuseStore.FinalDescriptorArray(selectionCount2,
                selection_fin2, sel_fin2, null);

            a.checkStereoAndEnergy(fuseData, molf, debug);

            if (debug != null && debug.enabled) {
              debug.printBold("Opt. required!");
              debug.beginSection("Init final descriptors");
              a.printAll(debug);
              debug.endSection();
            }

            double bestEnergy = energy_sumall[permutt2[0]];

            if (OPT_UI_PROGRESSWINDOW == 1) {
              ProgressTool.logMessage("Start optimization.");
            }

            MolAppletRecorder mmh = null;
            if (debug != null && debug.enabled) {
              mmh = new MolAppletRecorder(
                                 "Optimization states",
                                 "Optimization states");
            }

            boolean debugOn = debug != null && debug.enabled;
            if (debugOn) {
              debug.beginSection("Create phantom atoms");
            }

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            molf.prepareDebug(debug.enabled?debug:null);

            if (debugOn) {
              debug.endSection();
              debug.beginSection("Mol fragment with phantoms");
              molf.printDebugInfo(debug);
              debug.endSection();

              debug.println("Optimization loop for " + selectionCount);
            }

            int[] oscomp = new int[selectionCount2];
            int[] bplogi = new int[selectionCount2];

            // Dreiding optimisations; the bound can grow when a conformer fails the checks
            for (int x = 0; x < selectionCount; ++x) {

              // oscomp stays -1 for entries not optimized here. A result code is stored only after
              // a minimization.
              oscomp[x] = -1;

              debug.println("Optimization for " + x);

              FragmentAtomFinalItem dfin = fuseData.getFinal(
                    selection_fin2[x]);

              // Ring steps (layer type 2) are optimized only when bit 2 of the step flags is set.
              // Other layers are optimized whenever the selected final requires it.
              if ( (sequence.layerType[fuseStep] != 2 || (sequence.stepFlags[fuseStep] & 2) != 0) && dfin.isOptRequiredFor(sel_fin2[x])) {

                if (OPT_UI_PROGRESSWINDOW == 1) {
                  ProgressTool.logMessage("   optimize conformer");
                }

                int xx = x;

                debug.beginSection("Optimize selection " + xx);

                debug.println("Get coordinates");

                double[] cw = fuseData.getWeights(dfin);

                double[][] mt = fuseData.buildCoordMatrix(dfin, sel_fin2[xx]);

                double[] mtw = new double[3];
                double[][] mextra = new double[mt.length][3];

                // molf takes the candidate coordinates row by row, so the matrix needs at least
                // molf.atomCount rows.
                for (int gg = 0; gg < molf.atomCount; ++gg)
                  for (int hh = 0; hh < 3; ++hh) {
                    molf.coords[gg][hh] = mt[gg][hh];
                  }

                debug.println("Update phantoms");

                molf.printPhantoms(debug);

                boolean spec_debug = debug != null && debug.enabled;

                if (spec_debug) {
                  debug.beginSection("Phantom atom list:");

                  for (int xx5 = 0; xx5 < myList.sizeOf(molf.listHolder); ++xx5) {

                    ( (StereoCriteriaList.PhantomAtomDescriptor) molf.
                     listHolder.get(xx5)).print(debug);
                  }
                  debug.endSection();

                  debug.beginSection("Molecule with phantoms:");
                  myMolecule.printForceFieldAtomsAndBonds(debug, molf);
                  debug.endSection();

                  debug.beginSection("Inner coordinates:");
                  myMolecule.printForceFieldInnerCoordinates(debug, molf);
                  debug.endSection();
                }

                Molecule m = null;

                String ab = null;

                if (spec_debug) {
                  m = myMolecule.toMolecule(molf);

                  molf.writeHtmlViewer(m, debug, null,
                                     "Show with phantoms",
                                     "message", mmh);
                  ab = molf.writeHtmlViewer(m, debug, null,
                                      "Opt. animation",
                                      "message", mmh);
                }

                if (OPT_UI_PROGRESSWINDOW == 1) {}

                double e2 = 0;

                debug.beginSection("Invoke MMOptimization constructor");
                Opt3D.MMOptimization optimization = new Opt3D.MMOptimization(molf, debug);
                debug.endSection();

                Molecule pingMolecule = m;
                String pingFile = ab;

                if (OPT_UI_PROGRESSWINDOW == 1) {
                  // The pinger writes intermediate coordinates only when a debug molecule exists,
                  // which requires debug output to be on.
                  optimization.pinger = new ProgressTool.Pinger() {
                        private final Molecule mm2 = pingMolecule;
                        private final myMolecule mf2 = molf;
                        private final String a = pingFile;
                        public void ping() {

                          if (mm2 != null) {
                            myMolecule.copyCoordinatesToMolecule(mf2,mm2);
                            mf2.writeDebugMolFile(mm2,a);
                          }
                        }
                      };
                }

                debug.beginSection("Invoke Dreiding optimization");

                // Debug output is silenced during the minimization and restored after it.
                int debug2 = debug.getDebugLevel();
                debug.setDebugLevel(0);

                // The optimizer gets its own canceller. It is cancelled when the build canceller
                // or either ProgressTool request flag is set.
                ProgressTool.ExtendedCanceller ec0 = Clean3D.cleanCanceller;

                ProgressTool.endProgress();

                // Active unless the optimizer starts paused. While active, the canceller below
                // reports aborted on every call.
                ProgressTool.active = !OPT_UI_OPTIMISER_PAUSED;

                ProgressTool.Canceller ec = new ProgressTool.Canceller() {

                  private final ProgressTool.Canceller inner = ec0;

                  public boolean isCancelled() {
                    return inner!=null&&inner.isCancelled()||ProgressTool.cancelRequested2||ProgressTool.cancelRequested;
                  }

                  // True throughout while ProgressTool.active is set. Otherwise it reports the
                  // finished flag once and clears it, so one finish request ends one minimization.
                  public boolean isAborted() {
                    if (ProgressTool.active) return true;
                    boolean f = ProgressTool.finished;
                    ProgressTool.finished=false;
                    return f;
                  }
                };

                Optimization o1 = new Optimization(optimization, ec);

                // Index into OPT_LIMITS_VALUES; index 1 gives 1e-3. The last step uses its own
                // index, depending on whether all conformers are kept.
                int locopt = OPT_LIMITS_PREOPT;

                if (fuseStep == sequence.stepCount - 1) {
                  if (OPT_fillMolWithConformers) {
                    locopt = OPT_LIMITS_LASTOPTCA;
                  } else {
                    locopt = OPT_LIMITS_LASTOPT;
                  }
                }

                if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
                  return 3;
                }

                e2 = o1.minimizeWithModeAndTolerance(
                    OPT_TO_USE,
                    OPT_LIMITS_VALUES[locopt]);

                if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
                  return 3;
                }

                ProgressTool.flush();

                debug.setDebugLevel(debug2);

                debug.endSection();

                debug.println("Energy: " + e2);

                // Take one more conformer if this one fails the stereo or proximity check
                if (selectionCount2 > selectionCount) {

                  debug.beginSection("Stereo check");

                  boolean isok = molf.stereoCriteria.check(new StereoCriteriaList.
                      coordinateQuery() {
                    private final myMolecule mol = molf;

                    public double[] getCoordinates(int atom) {
                      return mol.coords[atom];
                    }

                    public boolean isPresent(int atom) {
                      return true;
                    }
                  }, debug);

                  debug.endSection();

                  debug.println("Stereo OK:" + isok);

                  // Checks non-bonded pairs: a squared distance below 2 (about 1.41 apart) fails,
                  // or below 1 for two hydrogens.
                  boolean  proxtest=false;

                  for (int iy=0;iy<molf.atomCount;++iy) {
                    for (int iy2=iy+1;iy2<molf.atomCount;++iy2) {
                      if (molf.bondIndex[iy][iy2]==-1) {
                        double ee=V.sqNorm(V.subtract(molf.coords[iy],molf.coords[iy2]));
                        double rr=2;
                        if (molf.atomicNumbers[iy]==1&&molf.atomicNumbers[iy2]==1) rr=1;
                        if (ee<rr) proxtest=true;
                      }
                    }
                  }

                  debug.println("Proximity failed: "+ proxtest);

                  // A failing conformer widens the loop by one so the next candidate is also
                  // optimized. This only runs while selectionCount is below selectionCount2, which
                  // bounds the growth.
                  if ( (!isok) || proxtest) {
                    ++selectionCount;
                  }

                }

                if (spec_debug) {
                  myMolecule.copyCoordinatesToMolecule(molf, m);
                  molf.writeHtmlViewer(m, debug, null, "AFTER OPT", "message",
                                       mmh);
                }

                debug.endSection();

                for (int dd = 0; dd < molf.atomCount; ++dd)
                  for (int ee = 0; ee < 3; ++ee)
                    mt[dd][ee] = molf.coords[dd][ee];

                for (int u = 0; u < 3; ++u) {
                  mtw[u] = cw[u];
                  for (int uu = 0; uu < mt.length; ++uu) {
                    mextra[uu][u] = mt[uu][u];
                  }
                }

                // The optimized coordinates become a new final item appended to the store. The
                // selection then points at that item with selection 0 in place of the original
                // candidate.
                FragmentAtomFinalItem q =
                    new FragmentAtomFinalItem(dfin.targetAtom, mextra, mtw);

                int finalIndex = fuseData.finals.add(q);

                ++optCount;

                if (bplog != null) {
                  bplogi[xx] = bplog.addDescriptorNode(fuseStep, selection_fin2[x], finalIndex, a.descriptors[x]);
                }

                selection_fin2[xx] = myList.sizeOf(fuseData.finals) - 1;
                sel_fin2[xx] = 0;
                oscomp[xx] = o1.iteration;

              } else {
                debug.println(" Optimization delayed...");
              }

            }


            if (mmh != null) mmh.writeHtmlPage(debug);
            molf.endPrint();

            debug.printCentered("Stereo backcheck");

            debug.beginSection("Init final descriptors");
            // Sized with selectionCount, which may have grown above the initial selection.
            FragmentAtomFuseStore.FinalDescriptorArray an = new FragmentAtomFuseStore.FinalDescriptorArray(selectionCount,
                selection_fin2, sel_fin2, oscomp);
            an.printAll(debug);
            debug.endSection();

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            debug.beginSection("Stereo check");
            an.checkStereoAndEnergy(fuseData, molf, debug);
            debug.endSection();

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            // Proximity flags are filled and enforced only on the last step, and only when
            // stereo-failing conformers are rejected.
            if (!params.acceptStereoNok && fuseStep == sequence.stepCount - 1) {

              debug.beginSection("Proximity check");

              an.fillProximityFlags(fuseData, molf, debug);

              debug.endSection();
            }

            if (debug != null && debug.enabled) {

              debug.beginSection("After stereo and proximity check");
              an.printAll(debug);

              debug.endSection();
            }

            if (bplog != null) {
              for (int iz = 0; iz < an.count; ++iz) {

                if (an.descriptors[iz].listPosition >= 0) {
                  bplog.setDescriptor(bplogi[iz], an.descriptors[iz]);
                }
              }
            }

            an.sortDescriptors();

            debug.beginSection("After stereook sort");
            an.printAll(debug);
            debug.endSection();

            an.keepStereoOk(params.acceptStereoNok);

            if (!params.acceptStereoNok && fuseStep == sequence.stepCount - 1) {
              an.keepProxOk();
            }

            debug.beginSection("After clipping stereo (and proximity) NOK");
            an.printAll(debug);
            debug.endSection();

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            debug.beginSection("Remove duplicates");
            an.removeDuplicatesWithStopper(fuseData, molf, debug, null,
                                                  false);
            debug.endSection();

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            // A second duplicate pass runs only when a suffix is set.
            if (OPT_DEBUG_SAMESUFFIX != null) {
              debug.beginSection("Remove duplicates again");
              an.removeDuplicatesWithStopper(fuseData, molf, debug, OPT_DEBUG_SAMESUFFIX,
                                             true);
              debug.endSection();

              if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
                return 3;
              }
            }

            if (debug != null && debug.enabled) {
              debug.beginSection("After removed duplicates");
              an.printAll(debug);

              debug.endSection();
            }

            // n is the number of conformers left after filtering and duplicate removal. Zero ends
            // the build with 2.
            n = an.getCount();
            selection_fin2 = an.getFinalNumbers();
            sel_fin2 = an.getSelections();
            optEnergyValues = an.getEnergies();

            if (n == 0) {

              if (cltracer != null) {
                cltracer.reportError(5, "Makecoords failed");
                cltracer.closeDetailsTo(savedNestedTask);
                if (debug != null && debug.enabled)
                  debug.endSection();
                debug = cltracer.selectPrintout(cldebug, debug_legacy);
              }

              return 2;
            }

          } else {

            debug.printCentered("No optimization");

            debug.println("Remove duplicateds");

            FragmentAtomFuseStore.FinalDescriptorArray an = new FragmentAtomFuseStore.FinalDescriptorArray(selectionCount,
                selection_fin2, sel_fin2, null);

            debug.beginSection("Fill stereoOK and energy");
            an.checkStereoAndEnergy(fuseData, molf, debug);
            debug.endSection();

            debug.beginSection("Filled table");
            an.printAll(debug);
            debug.endSection();

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            debug.beginSection("Remove duplicates");
            an.removeDuplicatesWithStopper(fuseData, molf, debug, null,
                                           true);
            debug.endSection();

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            debug.beginSection("After remove");
            an.printAll(debug);
            debug.endSection();

            debug.println("New n: " + selectionCount);

            n = an.getCount();
            selection_fin2 = an.getFinalNumbers();
            sel_fin2 = an.getSelections();
            optEnergyValues = an.getEnergies();

            if (n == 0) {

              if (cltracer != null) {
                cltracer.reportError(5, "Makecoords failed");
                cltracer.closeDetailsTo(savedNestedTask);
                if (debug != null && debug.enabled)
                  debug.endSection();
                debug = cltracer.selectPrintout(cldebug, debug_legacy);
              }

              return 2;
            }
          }

            debug.printRule();
            debug.printBold("Do merge");

            if (bplog != null) {
              bplog.addFuseNodes(fuseStep, fuseData, n, selection_fin2, sel_fin2);

            }

            // Merges the n surviving conformers into the fragment store, then marks the group
            // atoms of this step.
            fuseData.mergeFinals(n,selection_fin2,sel_fin2,optEnergyValues,debug);

            r.markGroupAtoms(fuseStep);

            if (OPT_UI_PROGRESSWINDOW == 1) {

              ProgressTool.logMessage("  Multiplicity:");
              ProgressTool.logMessage("     Confs: " + fuseData.atomCount);
              ProgressTool.logMessage("     Finals: " + fuseData.finalItemCount());
              ProgressTool.logMessage("     Mergeds: " + r.counts[fuseAtom]);

              ProgressTool.logMessage("  Spec. methods:");
              if (rictCount != 0)
              ProgressTool.logMessage("     RICTs: " + rictCount);
              if (newDCount != 0)
              ProgressTool.logMessage("     NEWDs: " + newDCount);
              if (optCount != 0)
              ProgressTool.logMessage("     OPTs: " + optCount);
            }

            if (debug != null && debug.enabled) {
              r.printStoreState(debug);
              r.printInnerCoordinates(debug);

              boolean verify = r.checkStereo(debug);
              debug.endSection();

              debug.println("Confs: <B>" + fuseData.atomCount + "</B>");
              debug.println("Finals: <B>" + fuseData.finalItemCount() +
                            "</B>");
              debug.println("Mergeds: <B>" + r.counts[fuseAtom] + "</B>");

              switch (sequence.layerType[fuseStep]) {

               case 1:
                 debug.println("<B>Chain</B>");
                 break;
               case 2:
                 debug.println("<B>Ring</B>");
                 break;
               case 3:
                 debug.println("<B>Ring close</B>");
                 break;
               case 4:
                 debug.println("<B>Interring BB</B>");
                 break;
               case 5:
                 debug.println("<B>Ringset center</B>");
                 break;

               default:
                 break;
              }

              if (rictCount != 0)
                debug.println("RICTs: " + rictCount);
              if (newDCount != 0)
                debug.println("NEWDs: " + newDCount);
              if (optCount != 0)
                debug.println("OPTs: " + optCount);

              if (!verify)
                debug.printBold("Stereo failed");

            }

            if (Clean3D.cleanCanceller!=null && Clean3D.cleanCanceller.isCancelled()) {
              return 3;
            }

            if (cltracer != null) {
              cltracer.closeDetailsTo(savedNestedTask);
              debug = cltracer.selectPrintout(cldebug, debug_legacy);
            }
          } // if Fuse

          if (sequence.stepKind[fuseStep] == -3) {
            int fra1 = sequence.op1Ref[fuseStep];
            int fra2 = sequence.op2Ref[fuseStep];

            debug.beginSection("FUSE step " + fuseStep + " F " + fra1 + " - F " + fra2);

            debug.println("NOT IMPLEMENTED.");
            r.printInnerCoordinates(debug);
            r.printStoreState(debug);
            debug.endSection();

          }

          String spfq = null;
          if (sequence.stepKind[fuseStep] == -2) {
            spfq = sequence.op1Ref[fuseStep] + "";
          }

          if (cltracer != null) {
            cltracer.switchTask(4, fuseStep);
            debug = cltracer.selectPrintout(cldebug, debug_legacy);
          }

          if ( (cltracer != null)&&(cltracer.hasVisualisations())&&(debug!=null)&&(debug.enabled)) {
            r.writeHtmlViewer(debug, spfq,
                              "State of fragment store after fuseStep <B>" +
                              fuseStep + "</B>:");

          }

          long midtime = System.currentTimeMillis();
          if ( (debug != null) && (debug.enabled)) {
            debug.println("Last step time: " + (midtime - starttime));
          }

          // postep is static, so the progress value keeps counting across calls.
          if (po!=null) po.setProgressValue(++postep);
        } // fuse step

      }

      if (debug!=null&&debug.enabled) {
        debug.printRule();
        debug.println(
            "Fuse sequence processed");
        r.printStoreState(debug);

        r.printInnerCoordinates(debug);
      }

      // Bond length check of the first conformer
      if (!params.acceptStereoNok) {

        // A bond longer than twice its reference length in conformer 0 fails the build. Example:
        // reference 1.5 fails beyond 3.0, tested as a squared distance above 9.0.
        for (int c = 0; c < sequence.molecule.bondCount; ++c) {
          int a1 = sequence.molecule.bondAtoms[0][c];
          int a2 = sequence.molecule.bondAtoms[1][c];
          double ll = sequence.molecule.bondLengths[c];

          if (V.sqNorm(V.subtract(
            r.getCoordinates(0, a1), r.getCoordinates(0, a2))) >
                              ll * ll * 4.0) {
            System.err.println("Metrid (bond) mismatch: " + a1 + " " + a2);
            if (cltracer != null) {
              cltracer.reportError(5,
                                     "Makecoords failed - bond length error");
            }
            return 2;
          }
        }
      }

    if (ci != null) {
      r.exportTo(ci);
    }

    // allfinalconformers.mol is written whenever debug output is on, as well as when the option is
    // set.
    if ( (debug != null) && debug.enabled || (OPT_DF_WRITEALLFINALCONFORMERS)) {
      r.writeAllConformers("allfinalconformers.mol");
    }

    if (conformersOutputFile != null)
      r.writeAllConformers(conformersOutputFile);

    // getDefaultIndex gives -1 when there is no default, and conformer 0 is used then.
    int firstf = r.getDefaultIndex(true);
    if (firstf == -1)
      firstf = 0;

    // Fill the molecule with the default conformer
    for (int i = 0; i < molecule.atomCount; ++i) {
      molecule.coords[i][0] = r.coordinates[firstf].getValue(i, 0);
      molecule.coords[i][1] = r.coordinates[firstf].getValue(i, 1);
      molecule.coords[i][2] = r.coordinates[firstf].getValue(i, 2);
    }

    return 1;
  }

    /**
     * Unknown commands, and "refillgrinvcc", return null. "getgrinvcc" returns null when no
     * ConformerInfo is stored.
     */
    public Object callback(String command, Object o)
    {
        if (command.equals("calcConformers")) {
            return calcConformers((Molecule) o);
        } else if (command.equals("refillgrinvcc")) {
            Molecule mol = (Molecule) o;
            Object info = mol.getPropertyObject("conformerinfo");
            if (info instanceof ConformerInfo) {
                ConformerInfo cinfo = (ConformerInfo) info;
                cinfo.storeGrinvCC(mol);
            }
        } else if (command.equals("gethelpstring")) {
            return getHelpMessage(new CleanParams());
        } else if (command.equals("getgrinvcc")) {
            Object info = ((Molecule) o).getPropertyObject("conformerinfo");
            if (info instanceof ConformerInfo) {
                ConformerInfo cinfo = (ConformerInfo) info;
                return new Long(cinfo.getGrinvCC());
            }
        }
        return null;
    }

    /**
     * Clears all three conformer properties together, so a later calcConformers finds no cache.
     */
    public static void invalidateConformerInfo(Molecule mol)
    {
        mol.setPropertyObject("conformerinfo", null);
        mol.setPropertyObject("conformerinfoenergy", null);
        mol.setPropertyObject("conformerinfogrinvcc", null);
    }

    public static Molecule[] calcConformers(Molecule mol)
    {
        Object info = mol.getPropertyObject("conformerinfo");
        if (info instanceof ConformerInfo) {
            ConformerInfo cinfo = (ConformerInfo) info;
            // A grinvCC mismatch means the molecule changed since the conformers were stored, so
            // the cache is discarded and the caller gets null, as it does when no cache exists.
            if (mol.getGrinvCC() != cinfo.grinvCC) {
                invalidateConformerInfo(mol);
                return null;
            } else {
                Molecule[] ret = new Molecule[cinfo.conformerCount];
                for (int i = 0; i < cinfo.conformerCount; i++) {
                    MDocument doc = mol.getDocument();
                    // Each conformer clones the whole document when there is one, so the result
                    // keeps its document context. Without a document, the molecule alone is
                    // cloned.
                    Molecule nm = (doc != null) ? (Molecule) ((MDocument) doc.clone()).getMainMoleculeGraph() : (Molecule) mol.clone();
                    // Energies are attached only when the array covers every conformer; otherwise
                    // no conformer gets one.
                    if ((cinfo.energies != null) && (cinfo.energies.length >= cinfo.conformerCount)) nm.setPropertyObject("conformerinfoenergy", new Double(cinfo.energies[i]));
                    // Copies coordinates for the smaller of the stored atom count and the clone's
                    // atom count. For example, 10 stored and 12 present leaves atoms 10 and 11
                    // untouched.
                    for (int j = 0; (j < cinfo.atomCount) && (j < nm.getAtomCount()); j++) {
                        MolAtom a = nm.getAtom(j);
                        a.setX(cinfo.coordinates[i][j][0]);
                        a.setY(cinfo.coordinates[i][j][1]);
                        a.setZ(cinfo.coordinates[i][j][2]);
                    }
                    // Fragment placement runs after the stored coordinates are written, and the
                    // dimension is set to 3 only after that.
                    placeFragments(nm.findFrags(), nm);
                    nm.setDim(3);
                    ret[i] = nm;
                }
                return ret;
            }
        }
        return null;
    }

    /**
	* A tracer is an object that receives events from the
	* Clean3D module, and might print it to a printout.
	*/
    public static class Tracer
    {
        static final int initialCapacity = 20;
        DetailDesc[] descs = null;
        ///< List of currently held details
        int chainPos = -1;
        ///< The index of the current chain element
        int nextDetailId = 0;
        ///< Holds the index of next detail to initialize
        boolean exclusiveMode = false;
        Select newLevelSelector = null;
        Select printoutSelector = null;
        Select visualisationSelector = null;
        debugPrintout printout = null;
        boolean debugFlag = false;

        public debugPrintout getVisiblePrintout()
        {
            // Returns null while the current element is blind or has messages turned off, so
            // callers must check before printing.
            if ((descs[chainPos].blind) || (!descs[chainPos].isMsgShown())) return null; else return printout;
        }

        public Tracer()
        {
            // Preallocates 20 descriptors. Element 0 is a visible root with messages shown, holds
            // serial 0, and leaves nextDetailId at 1.
            descs = new DetailDesc[initialCapacity];
            for (int i = 0; i < descs.length; i++) {
                descs[i] = new DetailDesc(-1);
            }
            chainPos = 0;
            descs[0].reset(nextDetailId++);
            descs[0].title = "Tracer root";
            descs[0].blind = false;
            descs[0].flags = DetailDesc.FLAG_MSG_SHOW;
        }

        public void setPrintout(debugPrintout _printout)
        {
            this.printout = _printout;
        }

        void ensureDetail(int xdepth, int paramId)
        {
            DetailDesc[] ndescs;
            // Grows to xdepth plus 20 slots, for example from 20 to 40 for xdepth 20. Only the
            // slot at xdepth receives a new descriptor.
            if (descs.length <= xdepth) {
                ndescs = new DetailDesc[xdepth + initialCapacity];
                for (int i = 0; i < descs.length; i++) {
                    ndescs[i] = descs[i];
                }
                descs = ndescs;
                descs[xdepth] = new DetailDesc(paramId);
            } else descs[xdepth].reset(paramId);
        }

        /**
         * All three selectors must be set before calling, because they are dereferenced without
         * checks.
         */
        public void dumpState(debugPrintout out)
        {
            if ((out == null) || (!out.enabled)) return;
            out.beginSection("State of tracer");
            out.println("Chainp=" + chainPos);
            out.printRule();
            for (int i = 0; i <= chainPos; i++) {
                out.printBold("Chain element " + i);
                out.println("blind: " + descs[i].blind);
                out.println("ms_show: " + descs[i].flags);
                out.println("getMsgShowState: " + descs[i].isMsgShown());
                out.println("getVisualisationsState: " + descs[i].hasVisualisations());
            }
            out.printRule();
            out.printBold("newLevelOpen selector");
            newLevelSelector.dump(out);
            out.printRule();
            out.printBold("showVisualisations selector");
            visualisationSelector.dump(out);
            out.printRule();
            out.printBold("enablePrintouts selector");
            printoutSelector.dump(out);
            out.endSection();
        }

        public boolean enterDetailWithParam(int detailId, int param)
        {
            boolean doDetail;
            int nextp = chainPos + 1;
            // The new chain element is keyed by a fresh serial from nextDetailId, not by the
            // detailId argument; getDetailId returns this serial and closeDetailsTo matches
            // against it.
            if (nextp >= descs.length) ensureDetail(nextp, nextDetailId++); else descs[nextp].reset(nextDetailId++);
            boolean parentBlind = descs[chainPos].blind;
            // chainPos advances even when this method returns false, so every call must be paired
            // with leaveDetail whatever the result. The parent's blind state is read before the
            // advance because the element just reset is always blind.
            chainPos++;
            // a detail opened inside a blind one stays blind
            if (parentBlind) return false;
            // A rejected level stays blind, and so does everything opened beneath it. Printout
            // must be set whenever a newLevelSelector is installed, because this branch writes to
            // it without a null check.
            if ((newLevelSelector != null) && (!newLevelSelector.allows(descs, chainPos, detailId, param))) {
                String msg = "incDetail";
                if (detailId != -1) {
                    msg += " to ID " + detailId + " ";
                    String name = Tracer.TIDS.nameOf(detailId);
                    if (name != null) msg += "(" + name + ")";
                    if (param != -1) msg += " param: " + param;
                }
                printout.println("<img border=1 width=30 height=15 src=\"../../incDetail-notFollow.gif\" title=\"" + msg + "\"> . . . . . . ");
                return false;
            } else {
                DetailDesc mdesc = descs[chainPos];
                mdesc.unblind();
                // Flags are rebuilt from scratch because reset keeps the previous occupant's
                // flags. Those stale bits are harmless only while the element is blind.
                mdesc.flags = (exclusiveMode ? DetailDesc.FLAG_EXCLUSIVE : 0);
                doDetail = (visualisationSelector == null) || (visualisationSelector.allows(descs, chainPos, detailId, param));
                mdesc.flags |= (doDetail ? DetailDesc.FLAG_VISUALISATION : 0);
                doDetail = (printoutSelector == null) || (printoutSelector.allows(descs, chainPos, detailId, param));
                mdesc.flags |= (doDetail ? DetailDesc.FLAG_MSG_SHOW : 0);
                mdesc.flags |= DetailDesc.FLAG_ACTIVE;
                if ((printout != null) && (printout.enabled)) {
                    String msg = "incDetail";
                    if (detailId != -1) {
                        msg += " to ID " + detailId + " ";
                        String name = Tracer.TIDS.nameOf(detailId);
                        if (name != null) msg += "(" + name + ")";
                        if (param != -1) msg += " param: " + param;
                    }
                    printout.print("<img border=1 width=30 height=15 src=\"../../incDetail.gif\" title=\"" + msg + "\"> ");
                }
            }
            return true;
        }

        public void switchTask(int detailId, int paramId)
        {
            boolean doDetail;
            // Acts only when the current element and its parent are both visible. The root has no
            // parent to check.
            if (((chainPos == 0) || (!descs[chainPos - 1].blind)) && (!descs[chainPos].blind)) {
                DetailDesc mdesc = descs[chainPos];
                doDetail = (visualisationSelector == null) || (visualisationSelector.allows(descs, chainPos, detailId, paramId));
                boolean newVisualisations = doDetail;
                doDetail = (printoutSelector == null) || (printoutSelector.allows(descs, chainPos, detailId, paramId));
                boolean newMsgShow = doDetail;
                mdesc.flags = (exclusiveMode ? DetailDesc.FLAG_EXCLUSIVE : 0);
                mdesc.flags |= newVisualisations ? DetailDesc.FLAG_VISUALISATION : 0;
                mdesc.flags |= newMsgShow ? DetailDesc.FLAG_MSG_SHOW : 0;
                mdesc.flags |= DetailDesc.FLAG_ACTIVE;
                if ((printout != null) && (printout.enabled)) {
                    String msg = "change task";
                    if (detailId != -1) {
                        msg += " to ID " + detailId + " ";
                        String name = Tracer.TIDS.nameOf(detailId);
                        if (name != null) msg += "(" + name + ")";
                        if (paramId != -1) msg += " param: " + paramId;
                    }
                    printout.println("<img border=1 width=30 height=15 src=\"../../switchTask.gif\" title=\"" + msg + "\"> ");
                }
            }
        }

        public void switchTaskId(int newId)
        {
            switchTask(newId, -1);
        }

        /**
         * With an id, pops elements until the one with that serial is on top, stopping with an
         * error at the root. With -1, pops exactly one element. onEnter runs on the element being
         * popped and onLeave on the element that becomes the top.
         */
        public void closeDetailsTo(int detailId)
        {
            if (detailId != -1) {
                while (chainPos >= 0) {
                    if (descs[chainPos].detailId == detailId) break;
                    if (chainPos == 0) {
                        reportError(0, "Tried to close top level");
                        break;
                    }
                    descs[chainPos--].onEnter();
                    descs[chainPos].onLeave();
                }
            } else if (chainPos <= 0) {
                reportError(0, "Tried to close top level");
            } else if (!descs[chainPos - 1].blind) {
                {
                    descs[chainPos--].onEnter();
                    descs[chainPos].onLeave();
                }
            } else {
                // Under a blind parent the hooks are skipped and the element is simply dropped.
                chainPos--;
            }
        }

        public boolean enterDetail()
        {
            return enterDetailWithParam(-1, -1);
        }

        public boolean enterDetailId(int detailId)
        {
            return enterDetailWithParam(detailId, -1);
        }

        public void leaveDetail()
        {
            closeDetailsTo(-1);
        }

        public int getDetailId()
        {
            return descs[chainPos].detailId;
        }

        public debugPrintout selectPrintout(debugPrintout preferred, debugPrintout alternative)
        {
            // Picks preferred only when the current element is visible and shows messages.
            if (isMsgShown()) return preferred; else return alternative;
        }

        public boolean isBlind()
        {
            return descs[chainPos].blind;
        }

        public boolean hasVisualisations()
        {
            return descs[chainPos].hasVisualisations();
        }

        public boolean isMsgShown()
        {
            return descs[chainPos].isMsgShown();
        }

        public void setTitle(String title)
        {
            // Titles are ignored while the current element is blind.
            if (!descs[chainPos].blind) descs[chainPos].title = title;
        }

        public void setDescription(String description)
        {
            descs[chainPos].setDescription(description);
        }

        public void reportError(int severity, String message)
        {
            // Always goes to System.err. The HTML copy appears only when a visible, enabled
            // printout exists.
            System.err.println("Error message: " + message);
            debugPrintout out = getVisiblePrintout();
            if ((out != null) && (out.enabled)) {
                String msg = "<TABLE border=0 width=100% BGCOLOR=#FFB0B0>\n" + "  <TR><TD><img border=1 width=30 height=15 src=\"../../reportError.gif\" title=\"" + "Error reported: " + message + " Severity=" + severity + "\">" + "</TD>\n" + "  <TD width=100%>(" + severity + ") " + message + "</TD></TR>\n" + "</TABLE>";
                out.print(msg);
            }
        }

        public static class TIDS
        {
            public static final int modFunc = 1;
            public static final int startClean = 2;
            public static final int makeCoord = 3;
            public static final int makeCoordDone = 4;
            public static final int fuseStep = 5;
            public static final int startPlacement = 6;
            public static final int startSelection = 7;

            /**
             * Returns null for ids it does not know, and callers append that text as is.
             */
            public static String nameOf(int detailId)
            {
                switch(detailId) {
                    case modFunc:
                        return "modfunc()";
                    case startClean:
                        return "startClean()";
                    case makeCoord:
                        return "makeCoord()";
                    case makeCoordDone:
                        return "inside makeCoord() step done";
                    case fuseStep:
                        return "fuse step";
                    case startPlacement:
                        return "start placement";
                    case startSelection:
                        return "start selection";
                    default:
                        return null;
                }
            }
        }

        public static class Select
        {
            public int maxDepth = 0;
            public int[] ids = null;
            public int[] params = null;
            public int count = 0;

            public Select(int n)
            {
                ids = new int[n];
                params = new int[n];
            }

            void ensureCapacity(int i)
            {
                int[] nids;
                int[] nparams;
                if (ids.length <= i) {
                    // Doubles the requested index, for example index 4 on length 4 gives length 8,
                    // and copies the old entries across.
                    nids = new int[i * 2];
                    nparams = new int[i * 2];
                    for (int j = 0; j < ids.length; j++) {
                        nids[j] = ids[j];
                        nparams[j] = params[j];
                    }
                    ids = nids;
                    params = nparams;
                }
            }

            public void addEntry(int detailId, int param)
            {
                ensureCapacity(count);
                ids[count] = detailId;
                params[count] = param;
                count++;
            }

            public void addId(int detailId)
            {
                addEntry(detailId, -1);
            }

            public void dump(debugPrintout out)
            {
                out.println("Max depth: " + maxDepth);
                out.println("Allowed id count: " + this.count);
                for (int i = 0; i < count; i++) {
                    String msg = "ID" + i + " " + ids[i] + " (" + Tracer.TIDS.nameOf(ids[i]) + ")";
                    // Entries are printed only when params is non-null.
                    if (params != null) out.println(msg + " param: " + params[i]);
                }
            }

            boolean allows(DetailDesc[] descs, int xdepth, int detailId, int paramId)
            {
                // Allows only depths below maxDepth, so the default maxDepth of 0 rejects
                // everything.
                if (maxDepth <= xdepth) return false;
                // An empty id list allows any id. A param of -1 in an entry matches any param.
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        if (ids[i] != detailId) continue;
                        if ((params == null) || (params[i] == -1) || (params[i] == paramId)) return true;
                    }
                    return false;
                }
                return true;
            }
        }

        public static class DetailDesc
        {
            public int parentId = -1;
            public int detailId = -1;
            public int paramId = -1;
            /**
             * A blind descriptor reports no visualisations and no messages, whatever its flags
             * say.
             */
            boolean blind = true;
            public static final int FLAG_MSG_SHOW = 1;
            public static final int FLAG_EXCLUSIVE = 2;
            public static final int FLAG_ACTIVE = 4;
            public static final int FLAG_VISUALISATION = 8;
            public int flags = 0;
            public String title = null;

            public DetailDesc(int detailId)
            {
                blind = true;
                this.detailId = detailId;
            }

            /**
             * Marks the descriptor blind again but keeps its flags and title.
             */
            public void reset(int detailId)
            {
                blind = true;
                this.detailId = detailId;
            }

            public void unblind()
            {
                blind = false;
            }

            public void addFlags(int flags)
            {
                this.flags |= flags;
            }

            public void onEnter()
            {
            }

            public void onLeave()
            {
            }

            public boolean hasVisualisations()
            {
                if (!blind) return (flags & FLAG_VISUALISATION) != 0; else return false;
            }

            public boolean isMsgShown()
            {
                if (!blind) return (flags & FLAG_MSG_SHOW) != 0; else return false;
            }

            public void setDescription(String description)
            {
            }
        }
    }

    //////////////////////////////////////////////////////////////
    ///////////////   BUILDING PARAMETER LOG       ///////////////
    //////////////////////////////////////////////////////////////

    public static class CleanCheck {
	/**
	 * Records the build as a graph. Nodes carry step, type, conformer index and a Double. Links
	 * carry the edge type and, for RICT and optimization edges, their descriptors.
	 */
	public static class BuildParamLog implements Serializable {

	    static final long serialVersionUID = -582320810599834827L;

	    public LDAG graph = null;

	    public static final int NODE_TYPE_FRAGC = 0;
	    public static final int NODE_TYPE_FINAL = 1;

	    public static final int EDGE_CONF_CONF = 0;
	    public static final int EDGE_TRIANG = 1;
	    public static final int EDGE_OPTIMIZATION = 2;
	    public static final int EDGE_RICT = 3;

	    public static final int COL_STEP = 0;

	    public static final int STRUCT_FLAG_NONE = 0;
	    public static final int STRUCT_FLAG_ONE = 1;
	    public static final int STRUCT_FLAG_TWO = 2;
	    public static final int STRUCT_FLAG_THREE = 3;

	    public static final int EDGE_MERGE = 4;

	    /**
	     * COL_TYPE is a slot column and COL_VALUE a link column. Link column 0 always holds the
	     * edge type, so sharing index 1 does not mix them.
	     */
	    public static final int COL_TYPE = 1;
	    public static final int COL_VALUE = 1;
	    public static final int COL_CONF = 2;

	    ////////////////////////////////////////
	    public int getNodeType(int node) {
		return ((Integer) graph.getSlotValue(node,
						    COL_TYPE)).intValue();
	    }
	    public int getEdgeType(int edge) {
		return ((Integer) graph.getLinkValue(edge,
						     0)).intValue();
	    }
	    public int getNodeConf(int node) {
		return ((Integer) graph.getSlotValue(node,
						    COL_CONF)).intValue();
	    }
	    public int getNodeStep(int node) {
		return ((Integer) graph.getSlotValue(node,
						     COL_STEP)).intValue();
	    }
	    /**
	     * Only valid for RICT edges; on an optimization edge the cast throws ClassCastException.
	     */
	    public FragmentAtomFuseItem.RICTdescItem getItem(int edge) {
		return (FragmentAtomFuseItem.RICTdescItem) 
		    graph.getLinkValue(edge,COL_VALUE);
	    }

	    ////////////////////////////////////////

	    public pstore computeLimits() {
		pstore limits = new pstore();
		// find the conformer 0 fragment node of the highest step
		int start = 0;
		int maxstep = -1;
		int[][] lids = graph.sSlots();
		for (int node = 0; node < graph.slotCount(); node ++) {
		    if (getNodeType(node) == NODE_TYPE_FRAGC) {
			int step = getNodeStep(node);
			// Strict comparison keeps the lowest-index node on equal steps. If no conformer-0
			// fragment node exists, the walk starts from node 0.
			if (getNodeConf(node) == 0)
			    if (maxstep < step) {
				maxstep = step;
				start = node;
			    }
		    }
		}

		// track nodes backward along the incoming edges
		int node = start;
		while (node != -1) {
		    int conf = getNodeConf(node);
		    switch(getNodeType(node)) {
		    case NODE_TYPE_FRAGC:
  	                // Keeps the largest conformer index met on the path, not a count. Example:
  	                // indexes 0 and 3 give 3.
  	                limits.trackConformerCount(conf);
			break;
		    case NODE_TYPE_FINAL:
			// Only the first incoming link is checked, so every final node needs at least one.
			// Finals produced by optimization are not counted.
			if (getEdgeType(lids[node][0]) != EDGE_OPTIMIZATION)
			    limits.trackFinalCount(conf);
			break;
		    }
		    int item_edge = -1;
		    // Follows the first incoming edge that is not CONF_CONF. A node reached only by
		    // CONF_CONF edges, or by none, ends the walk.
		    for (int li = 0; li < lids[node].length; li ++) {
			int edge = lids[node][li];
			if (getEdgeType(edge) != EDGE_CONF_CONF) {
			    item_edge = edge;
			    break;
			}
		    }
		    // Minima are reset and refilled from every node of this node's step before the limits
		    // below are taken. Relative values are then measured against the best item of the same
		    // step. Example: step rmsd0 values 0.2 and 0.5, path item 0.5, giving a relRmsd0
		    // candidate of 0.3.
		    if (item_edge != -1) {
			// collect all nodes of this node's step
			int this_step = getNodeStep(node);
			int src[] = { COL_STEP };
			Object crit[] = { new Integer(this_step) };
			int[] nodes = graph.findAll(src, crit);
			limits.resetMinima();
			// process all nodes on this level
			for (int ni = 0; ni < nodes.length; ni ++) {
			    // lids is indexed by target, so these are the incoming edges of each node in the
			    // step, of any type.
			    for (int li = 0; li < lids[nodes[ni]].length; li++) {
				int link = lids[nodes[ni]][li];
				switch (getEdgeType(link)) {
				case EDGE_OPTIMIZATION:
				    FragmentAtomFuseStore.FinalDescriptor d 
					= (FragmentAtomFuseStore.FinalDescriptor) graph.getLinkValue(link,COL_VALUE);
				    limits.trackDescriptorMinimum(d,null);
				    break;
				case EDGE_RICT:
				    limits.trackItemMinima((FragmentAtomFuseItem.RICTdescItem) graph.getLinkValue(link,COL_VALUE));
				    break;
				}
			    }
			}
		    }

		    node = -1;
		    if (item_edge != -1) {
			switch (getEdgeType(item_edge)) {
			case EDGE_RICT:
			    limits.trackItemLimits((FragmentAtomFuseItem.RICTdescItem) graph.getLinkValue(item_edge,COL_VALUE));
			    break;
			case EDGE_OPTIMIZATION:
			    limits.trackDescriptorLimits((FragmentAtomFuseStore.FinalDescriptor) graph.getLinkValue(item_edge,COL_VALUE),null);
			    break;
			}
			node = graph.linkSource(item_edge);
		    }
		}
		return limits;
	    }
		



	    ////////////////////////////////////////

	    public BuildParamLog(int size) {
		// The same capacity is used for all three LDAG sizes. Example: size 5 gives 1000.
		int count = size * 200;
		this.graph = new LDAG(count, count, count);
	    }

	    public void addFragmentNodes(int conf, FragmentStore fstore) {
		// Clears the whole graph, so this must be the first call of each build.
		graph.clear();
		int fc = fstore.getConformerCount(conf);
		for (int fi = 0; fi < fc; fi ++) {
		    int fnode = graph.addSlot(4);
		    // The conf argument is stored as the step; the fragment conformer index goes in
		    // COL_CONF.
		    graph.setSlotValue(fnode,COL_STEP, new Integer(conf));
		    graph.setSlotValue(fnode,COL_TYPE, new Integer(NODE_TYPE_FRAGC));
		    graph.setSlotValue(fnode,COL_CONF, new Integer(fi));
		    graph.setSlotValue(fnode,COL_CONF+1, new Double(0.0));
		}
	    }
	    public void addFuseNodes(int conf, FragmentAtomFuseStore fstore,
				     int count, int[] indexes, int[] toConf) {
		for (int si = 0; si < count; si ++) {
		    int stateful = graph.addSlot(4);
		    graph.setSlotValue(stateful,COL_STEP, new Integer(conf));
		    graph.setSlotValue(stateful,COL_TYPE, new Integer(NODE_TYPE_FRAGC));
		    graph.setSlotValue(stateful,COL_CONF, new Integer(si));
		    graph.setSlotValue(stateful,COL_CONF+1, new Double(0.0));

		    int tarconf = fstore.getTargetConformer(fstore.getFinal(indexes[si]));
		    int srcfind[] = {COL_STEP, COL_TYPE, COL_CONF};
		    Object val[] = { new Integer(conf-1), new Integer(NODE_TYPE_FRAGC), new Integer(tarconf) };

		    int sf = graph.findLast(srcfind, val);
		    
		    // The last addLink argument matches the link columns used: 1 here (type), 2 for RICT
		    // (type, item), 3 for optimization (type, two descriptors).
		    int confLink = graph.addLink(sf, stateful, 1);
		    graph.setLinkValue(confLink,0, new Integer(EDGE_CONF_CONF));

		    int srcfind2[] = {COL_STEP, COL_TYPE, COL_CONF};
		    Object val2[] = { new Integer(conf), new Integer(NODE_TYPE_FINAL), new Integer(indexes[si]) };

		    // The final node for indexes[si] at this step must already exist, so the final and
		    // descriptor nodes of a step are added before its fuse nodes.
		    int si2 = graph.findLast(srcfind2, val2);
		    // The MERGE edge ties the fuse node to the final node it came from.
		    int to_step = graph.addLink(si2, stateful, 1);
		    graph.setLinkValue(to_step,0, new Integer(EDGE_MERGE));
		}
	    }
	    // propagation of one fragment configuration to one final state
	    public void addFinalNode(int conf, int fi, int ai) {
		int finalN = graph.addSlot(4);
		graph.setSlotValue(finalN,COL_STEP, new Integer(conf));
		graph.setSlotValue(finalN,COL_TYPE, new Integer(NODE_TYPE_FINAL));
		graph.setSlotValue(finalN,COL_CONF, new Integer(ai));
		graph.setSlotValue(finalN,COL_CONF+1, new Double(0.0));

		int srcfind[] = {COL_STEP, COL_TYPE, COL_CONF};
		Object val[] = { new Integer(conf-1), new Integer(NODE_TYPE_FRAGC), new Integer(fi) };
		
		int sf = graph.findLast(srcfind, val);
		
		int triangl = graph.addLink(sf, finalN, 1);
		graph.setLinkValue(triangl,0, new Integer(EDGE_TRIANG));
	    }

	    // RICT move to final
	    public void addRictEdge(int conf, int tconf, int ai, FragmentAtomFuseItem.RICTdescItem item) {
		int tarN = graph.addSlot(4);
		graph.setSlotValue(tarN,COL_STEP, new Integer(conf));
		graph.setSlotValue(tarN,COL_TYPE, new Integer(NODE_TYPE_FINAL));
		graph.setSlotValue(tarN,COL_CONF, new Integer(ai));
		graph.setSlotValue(tarN,COL_CONF+1, new Double(0.0));

		int srcfind[] = {COL_STEP, COL_TYPE, COL_CONF};
		Object val[] = { new Integer(conf-1), new Integer(NODE_TYPE_FRAGC), new Integer(tconf) };
		
		int sf = graph.findLast(srcfind, val);
		
		int rict = graph.addLink(sf, tarN, 2);
		graph.setLinkValue(rict,0, new Integer(EDGE_RICT));
		graph.setLinkValue(rict,COL_VALUE, item); 
	    }
	    // optimization edge from a final node to a new final node
	    public int addDescriptorNode(int conf, int tconf, int ai, FragmentAtomFuseStore.FinalDescriptor set) { 
		int tarN = graph.addSlot(4);
		graph.setSlotValue(tarN,COL_STEP, new Integer(conf));
		graph.setSlotValue(tarN,COL_TYPE, new Integer(NODE_TYPE_FINAL));
		graph.setSlotValue(tarN,COL_CONF, new Integer(ai));
		graph.setSlotValue(tarN,COL_CONF+1, new Double(0.0));

		int srcfind[] = {COL_STEP, COL_TYPE, COL_CONF};
		Object val[] = { new Integer(conf), new Integer(NODE_TYPE_FINAL), new Integer(tconf) };
		
		// The source is a final node of the same step, so optimization edges chain final to final
		// within one step.
		int sf = graph.findLast(srcfind, val);
		
		int optim = graph.addLink(sf, tarN, 3);
		graph.setLinkValue(optim,0, new Integer(EDGE_OPTIMIZATION));
		graph.setLinkValue(optim,COL_VALUE, set);
		// The returned link id is what setDescriptor needs.
		return optim;
	    }
	    public void setDescriptor(int edge, FragmentAtomFuseStore.FinalDescriptor set) {
		// Fills the third link column. printGraph prints this descriptor for every optimization
		// edge, so it must be set before printing.
		graph.setLinkValue(edge,COL_VALUE+1, set);
	    } 

	    ////////////////////////////////////////
	    public void printGraph(debugPrintout out) {
		// print by conformers, steps are horizontal direction
		
		// find and extract all steps encountered
		int maxStep = 0;
		int maxConf = 0;
		
		for (int slot = 0; slot < graph.slotCount(); slot ++) {
		    int step = ((Integer)graph.getSlotValue(slot,COL_STEP)).intValue();
		    int conf = ((Integer)graph.getSlotValue(slot,COL_CONF)).intValue();
		    if (step > maxStep) maxStep = step;
		    if (conf > maxConf) maxConf = conf;
		}
		// create data space
		int[][][] graphInfo = new int[maxStep+1][][];
		// for each step, assign x as conformers and y as depth
		int depths[] = graph.computeDepths(0);

		for (int step = 0; step <= maxStep; step ++) {
		    int firstToCheck = graph.findLastWithOne(0, new Integer(step));
		    // Depth rows per step come from the last node with that step in column 0. Every step
		    // from 0 to maxStep needs at least one node.
		    graphInfo[step] = new int[graph.depthAt(firstToCheck,0)][1];    
		}
		for (int slot = 0; slot < graph.slotCount(); slot ++) {
		    int step = ((Integer)graph.getSlotValue(slot,COL_STEP)).intValue();
		    int conf = ((Integer)graph.getSlotValue(slot,COL_CONF)).intValue();
		    // First pass stores the largest conformer index per cell in element 0. The next loop
		    // resizes each cell to that index plus one.
		    if (graphInfo[step][depths[slot]][0] < conf)
			graphInfo[step][depths[slot]][0] = conf;
		}
		for (int step = 0; step <= maxStep; step ++)
		    for (int ydepth = 0; ydepth < graphInfo[step].length; ydepth ++) {
			graphInfo[step][ydepth] = new int[graphInfo[step][ydepth][0] + 1];
			for (int xconf = 0; xconf < graphInfo[step][ydepth].length; xconf ++)
			    graphInfo[step][ydepth][xconf] = -1;
		    }
		for (int slot = 0; slot < graph.slotCount(); slot ++) {
		    int step = ((Integer)graph.getSlotValue(slot,COL_STEP)).intValue();
		    int conf = ((Integer)graph.getSlotValue(slot,COL_CONF)).intValue();
		    // When two nodes share step, depth and conformer, the later slot wins.
		    graphInfo[step][depths[slot]][conf] = slot;
		}
		out.openTable(); 
		out.openRow(); 

		out.printStyledCell(1,1,"");
		for (int step = 0; step <= maxStep; step ++)
		    out.printStyledCell(1,2*graphInfo[step].length,
					"Step: " + step);
		// Must run before sSlots is read below.
		graph.buildSourceIndex();
		// row per conformer
		for (int conf = 0; conf <= maxConf; conf ++) {
		    out.openRow(); 
		    out.printStyledCell(2,1,"" + conf);
		    for (int step = 0; step <= maxStep; step ++)
			for (int depth = 0; depth < graphInfo[step].length; depth ++) {
			    if (graphInfo[step][depth].length > conf)
				if (graphInfo[step][depth][conf] != -1) {
				    int node = graphInfo[step][depth][conf];
				    String info = "<B>" + node + "</B> ";
				    switch (((Integer)graph.getSlotValue(node,COL_TYPE)).intValue()) {
				    case NODE_TYPE_FRAGC:
					info += "<B>C</B>"; break;
				    case NODE_TYPE_FINAL:
					info += "<B>f</B>"; break;
				    }
				    
				    out.printStyledCell(2,1,info);
				    out.print("<TD><CENTER>&nbsp;");

				    for (int linki = 0; linki < graph.sSlots[node].length; linki ++) {
					int link = graph.sSlots[node][linki];
					if (((Integer)graph.getLinkValue(link,0))
					    .intValue() != EDGE_CONF_CONF) {
					    // markup by type
					    int finnum = graph.linkTarget(link);
					    switch (((Integer)graph.getLinkValue(link,0))
						    .intValue()) {
					    case EDGE_TRIANG:
						out.print("(" + finnum + ":T) "); break;
					    case EDGE_OPTIMIZATION:
						out.beginSection("(" + finnum + ":O) ");
						FragmentAtomFuseStore.FinalDescriptor fdesc1 = (FragmentAtomFuseStore.FinalDescriptor) graph.getLinkValue(link,COL_VALUE);
						FragmentAtomFuseStore.FinalDescriptor fdesc2 = 
						    (FragmentAtomFuseStore.FinalDescriptor) graph.getLinkValue(link,COL_VALUE+1);
						out.openTable();
						FragmentAtomFuseStore.FinalDescriptor.printHeader(out);
						fdesc1.printRow(0,out);
						fdesc2.printRow(1,out);
						out.closeTable();
						out.endSection();
						break;
					    case EDGE_RICT:
						out.beginSection("(" + finnum + ":R) ");
						out.println("RICT descriptor");
						FragmentAtomFuseItem.RICTdescItem item = (FragmentAtomFuseItem.RICTdescItem) graph.getLinkValue(link,COL_VALUE); 

						out.openTable();
						FragmentAtomFuseItem.RICTdescItem.printHeader(out);
						item.print(0,out);
						out.closeTable();
						out.endSection();
						break;
					    case EDGE_MERGE:
						out.print("(" + finnum + ":M) ");
						break;
					    }
					    info += ")";
					}
				    }
				    if (info == "")
					info = "...";
				    out.print("</CENTER></TD>");
				} else {
				    out.printStyledCell(2,1,"");
				    out.printCell("");
				}
			    else {
				out.printStyledCell(2,1,"");
				out.printCell("");
			    }
			}
		    out.openRow();
		    for (int step = 0; step <= maxStep; step ++)
			for (int depth = 0; depth < graphInfo[step].length; depth ++) {
			    if (graphInfo[step][depth].length > conf)
				if (graphInfo[step][depth][conf] != -1) {
				    int node = graphInfo[step][depth][conf];
				    String info = "";

				    for (int linki = 0; linki < graph.sSlots[node].length; linki ++) {
					int link = graph.sSlots[node][linki];
					// markup by type
					if (((Integer)graph.getLinkValue(link,0))
					    .intValue() == EDGE_CONF_CONF) {
					    info += "(" + graph.linkTarget(link) + ":";
					    switch (((Integer)graph.getLinkValue(link,0))
						    .intValue()) {
					    case EDGE_CONF_CONF:
						info += "CC";
						break;
					    default:
					    }
					    info +=  ") ";
					}
				    }
				    if (info == "")
					info = "...";
				    out.printCell(info);
				    
				} else 
				    out.printCell("");
			    else {
				out.printCell("");
			    }
			}
		}
		out.closeTable();
	    }

	    public void dumpGraph() {
		System.err.println("Nodes");
		for (int i = 0; i < graph.slotCount(); i ++) {
		    int step = ((Integer) graph.getSlotValue(i, COL_STEP)).intValue();
		    int conf = ((Integer) graph.getSlotValue(i, COL_CONF)).intValue();
		    int type = ((Integer) graph.getSlotValue(i, COL_TYPE)).intValue();
		    System.err.print("    " + i + "  ");
		    System.err.print(" Step: " + step);
		    System.err.print(" Conf: " + conf);
		    System.err.print(" Type: ");
		    switch (type) {
		    case NODE_TYPE_FRAGC:
			System.err.print("FRAGC"); break;
		    case NODE_TYPE_FINAL:
			System.err.print("Final"); break;
		    }
		    System.err.println();
		}
		System.err.println("Edges");
		for (int i = 0; i < graph.linkCount(); i ++) {
		    int src = graph.linkSource(i);
		    int dst = graph.linkTarget(i);
		    int type = ((Integer) graph.getLinkValue(i, 0)).intValue();
		    System.err.print("    " + i + "  ");
		    System.err.print(" Src: " + src);
		    System.err.print(" Dst: " + dst);
		    System.err.print(" Type: ");
		    switch (type) {
		    case EDGE_CONF_CONF:
			System.err.print("CONF-CONF"); break;
		    case EDGE_TRIANG:
			System.err.print("TRIANG"); break;
		    case EDGE_OPTIMIZATION:
			System.err.print("optimizationF"); break;
		    case EDGE_RICT:
			System.err.print("RICT"); break;
		    case EDGE_MERGE:
			System.err.print("MERGE to store"); break;
		    }
		    System.err.println();
		}
	    }

	    /**
	     * Absolute limits are plain maxima. Relative limits are maxima of value minus the per-step
	     * minimum. List positions are maxima of item positions and optimization step counts.
	     */
	    public static class pstore implements Cloneable {
		// Absolute limits
		public int conformerCount = 0;
		public int finalCount = 0;

		public double absRmsd0 = 0.0;
		public double absRmsd1 = 0.0;
		public double absDe = 0.0;

		// Relative limits
		public double relRmsd0 = 0.0;
		public double relRmsd1 = 0.0;
		public double relDe = 0.0;

		// internal minima
		double minF = Double.MAX_VALUE;
		double minE = Double.MAX_VALUE;
		double minDe = Double.MAX_VALUE;

		// maximal list positions
		public int maxListRmsd0 = 0;
		public int maxListRmsd1 = 0;
		public int maxListDe = 0;

		////////////////

		public void resetMinima() {
		    this.minF = Double.MAX_VALUE;
		    this.minE = Double.MAX_VALUE;
		    this.minDe = Double.MAX_VALUE;
		}

		public void trackItemLimits(FragmentAtomFuseItem.RICTdescItem item) {
		    if (this.absRmsd0 < item.rmsd0)
			this.absRmsd0 = item.rmsd0;
		    if (this.absRmsd1 < item.rmsd1)
			this.absRmsd1 = item.rmsd1;
		    
		    if (this.maxListRmsd0 < item.pos0)
			this.maxListRmsd0 = item.pos0;
		    if (this.maxListRmsd1 < item.pos1)
			this.maxListRmsd1 = item.pos1;
		    
		    if (this.relRmsd0 < (item.rmsd0 - this.minF))
			this.relRmsd0 = (item.rmsd0 - this.minF);
		    if (this.relRmsd1 < (item.rmsd1 - this.minE))
			this.relRmsd1 = (item.rmsd1 - this.minE);
		}

		public void trackItemMinima(FragmentAtomFuseItem.RICTdescItem item) {
		    if (this.minF > item.rmsd0) 
			this.minF = item.rmsd0;
		    if (this.minE > item.rmsd1) 
			this.minE = item.rmsd1;
		}

		/**
		 * The minimum for this step must be tracked first, or the relative energy difference is
		 * not updated.
		 */
		public void trackDescriptorLimits(FragmentAtomFuseStore.FinalDescriptor d, FragmentAtomFuseStore.FinalDescriptor ddev) {
		    if (this.absDe < d.energy)
			this.absDe = d.energy;
		    if (this.maxListDe < d.optSteps)
			this.maxListDe = d.optSteps;
		    if (this.relDe < (d.energy - this.minDe))
			this.relDe = (d.energy - this.minDe);
		}

		public void trackDescriptorMinimum(FragmentAtomFuseStore.FinalDescriptor d, FragmentAtomFuseStore.FinalDescriptor ddev) {
		    if (this.minDe > d.energy)
			this.minDe = d.energy;
		}

		public void trackConformerCount(int count) {
		    if (this.conformerCount < count)
			this.conformerCount = count;
		}
		public void trackFinalCount(int count) {
		    if (this.finalCount < count)
			this.finalCount = count;
		}

		public void printLimits() {
		    System.err.println("Tightest limits to reach low-energy result:");
		    System.err.println("   Conformers:      " + this.conformerCount);
		    System.err.println("   Finals:          " + this.finalCount);
		    System.err.println("  Absolute values:");
		    System.err.println("   RMSD0:           " + this.absRmsd0);
		    System.err.println("   RMSD1:           " + this.absRmsd1);
		    System.err.println("   DE before opt.:  " + this.absDe);
		    System.err.println("  Relative values:");
		    System.err.println("   DRMSD0:          " + this.relRmsd0);
		    System.err.println("   DRMSD1:          " + this.relRmsd1);
		    System.err.println("   DDE before opt.: " + this.relDe);
		    System.err.println("  Max list positions:");
		    System.err.println("   RMSD0:           " + this.maxListRmsd0);
		    System.err.println("   RMSD1:           " + this.maxListRmsd1);
		    System.err.println("   DE before opt.:  " + this.maxListDe);
		}
	    }
	}

		public static class LDAG implements Serializable {
			static final long serialVersionUID = -582320810599834827L;

			static final int SLOT_WIDTH = 2;

			static final int START_INDEX = 0;

			static final int END_INDEX = 1;

			static final int LINK_WIDTH = 4;

			static final int SOURCE_OFFSET = 0;

			static final int TARGET_OFFSET = 1;

			static final int VALUE_START = 2;

			static final int VALUE_END = 3;

			transient myList slots = null;

			transient myList links = null;

			transient myList values = null;

			transient int[] depths = null;

			transient int cachedDepthArg = -1;

			transient int[][] tLinks = null;

			transient int[][] sSlots = null;

			transient int[][] tSlots = null;

			transient int[][] sLinks = null;

			/**
			 * Longest-path relaxation over the links, repeated until a full pass changes nothing.
			 * With arg >= 0 only links whose two slots hold equal values at offset arg count; with
			 * arg < 0 every link counts. It ends only if the counted links form no cycle. Example:
			 * links 0->1 and 1->2 give depths {0, 1, 2}.
			 */
			int[] computeDepths(int arg) {
				// Cached for one arg only. addSlot and addLink clear the cache because the array
				// is sized by slotCount().
				if (depths != null && arg == cachedDepthArg) {
					return depths;
				}
				depths = new int[slotCount()];
				cachedDepthArg = arg;
				boolean ready = false;
				while (!ready) {
					ready = true;
					for (int i = 0; i < linkCount(); i++) {
						int src = linkSource(i);
						int tar = linkTarget(i);
						if (arg < 0
								|| getSlotValue(src, arg).equals(
										getSlotValue(tar, arg))) {
							if (depths[src] >= depths[tar]) {
								depths[tar] = depths[src] + 1;
								ready = false;
							}
						}
					}
				}
				return depths;
			}

			/**
			 * Returns 1 plus the largest depth among slots that share loc's value at offset arg,
			 * or among all slots when arg < 0. With depths {0, 1, 2} this is 3. With no slots it
			 * is 1.
			 */
			int depthAt(int loc, int arg) {
				int[] depths = computeDepths(arg);
				Object sv = null;
				if (arg >= 0)
					sv = getSlotValue(loc, arg);
				int retval = 0;
				for (int i = 0; i < slotCount(); i++) {
					if ((sv == null || sv.equals(getSlotValue(i, arg)))
							&& depths[i] > retval) {
						retval = depths[i];
					}
				}
				return retval + 1;

			}

			// link indices leaving each slot
			int[][] tLinks() {
				if (sSlots != null)
					return sSlots;
				buildSourceIndex();
				return sSlots;
			}

			// link indices entering each slot
			int[][] sSlots() {
				if (sLinks != null)
					return sLinks;
				buildTargetIndex();
				return sLinks;
			}

			/**
			 * Counting sort in three passes: count, then allocate and reset the counters, then
			 * fill. tSlots holds source slots and sLinks holds link indices, per target slot, in
			 * link order.
			 */
			int[][] buildTargetIndex() {
				if (tSlots != null)
					return tSlots;
				tSlots = new int[slotCount()][];
				sLinks = new int[slotCount()][];
				int[] cnt = new int[slotCount()];
				for (int i = 0; i < linkCount(); i++) {
					cnt[linkTarget(i)]++;
				}
				for (int i = 0; i < slotCount(); i++) {
					tSlots[i] = new int[cnt[i]];
					sLinks[i] = new int[cnt[i]];
					cnt[i] = 0;
				}
				for (int i = 0; i < linkCount(); i++) {
					tSlots[linkTarget(i)][cnt[linkTarget(i)]] = linkSource(i);
					sLinks[linkTarget(i)][cnt[linkTarget(i)]] = i;
					cnt[linkTarget(i)]++;
				}
				return tSlots;
			}

			/**
			 * Same scheme keyed by source: tLinks holds target slots and sSlots holds link
			 * indices.
			 */
			int[][] buildSourceIndex() {
				if (tLinks != null)
					return tLinks;
				tLinks = new int[slotCount()][];
				sSlots = new int[slotCount()][];
				int[] cnt = new int[slotCount()];
				for (int i = 0; i < linkCount(); i++) {
					cnt[linkSource(i)]++;
				}
				for (int i = 0; i < slotCount(); i++) {
					tLinks[i] = new int[cnt[i]];
					sSlots[i] = new int[cnt[i]];
					cnt[i] = 0;
				}
				for (int i = 0; i < linkCount(); i++) {
					tLinks[linkSource(i)][cnt[linkSource(i)]] = linkTarget(i);
					sSlots[linkSource(i)][cnt[linkSource(i)]] = i;
					cnt[linkSource(i)]++;
				}
				return tLinks;
			}

			private void clearCaches() {
				depths = null;
				cachedDepthArg = -1;
				tLinks = null;
				sSlots = null;
				tSlots = null;
				sLinks = null;
			}

			private void writeState(ObjectOutputStream oOut) throws IOException {
				// transient state
				oOut.defaultWriteObject();
				// Layout is three counts, then 2 ints per slot, 4 ints per link, then each value.
				// readState must read in the same order. Non-null values must be Serializable or
				// the cast throws.
				oOut.writeInt(myList.sizeOf(slots));
				oOut.writeInt(myList.sizeOf(links));
				oOut.writeInt(myList.sizeOf(values));
				for (int i = 0; i < myList.sizeOf(slots); i++) {
					int[] s = (int[]) slots.get(i);
					for (int j = 0; j < SLOT_WIDTH; j++) {
						oOut.writeInt(s[j]);
					}
				}
				for (int i = 0; i < myList.sizeOf(links); i++) {
					int[] l = (int[]) links.get(i);
					for (int j = 0; j < LINK_WIDTH; j++) {
						oOut.writeInt(l[j]);
					}
				}
				for (int i = 0; i < myList.sizeOf(values); i++) {
					Object vl = values.get(i);
					if (vl != null) {
						oOut.writeObject((Serializable) vl);
					} else {
						oOut.writeObject(null);
					}
				}
			}

			private void readState(ObjectInputStream oIn) throws IOException,
					ClassNotFoundException {
				// transient state
				oIn.defaultReadObject();
				int slotLen = oIn.readInt();
				int lnkLen = oIn.readInt();
				int valuesLen = oIn.readInt();
				slots = new myList(slotLen);
				links = new myList(lnkLen);
				values = new myList(valuesLen);
				for (int i = 0; i < slotLen; i++) {
					int[] s = new int[SLOT_WIDTH];
					for (int j = 0; j < SLOT_WIDTH; j++) {
						s[j] = oIn.readInt();
					}
					slots.add(s);
				}
				for (int i = 0; i < lnkLen; i++) {
					int[] l = new int[LINK_WIDTH];
					for (int j = 0; j < LINK_WIDTH; j++) {
						l[j] = oIn.readInt();
					}
					links.add(l);
				}
				for (int i = 0; i < valuesLen; i++) {
					Object vl = oIn.readObject();
					values.add(vl);
				}
			}

			public void setSlotValue(int slt, int offs, Serializable val) {
				int[] s = (int[]) slots.get(slt);
				// Writes past the slot's inclusive end are silently dropped.
				if (s[START_INDEX] + offs <= s[END_INDEX]) {
					values.set(s[START_INDEX] + offs, val);
				}
			}

			public Object getSlotValue(int slt, int offs) {
				int[] s = (int[]) slots.get(slt);
				return values.get(s[START_INDEX] + offs);
			}

			public void setLinkValue(int lnk, int offs, Serializable val) {
				int[] l = (int[]) links.get(lnk);
				if (l[VALUE_START] + offs <= l[VALUE_END]) {
					values.set(l[VALUE_START] + offs, val);
				}
			}

			public Object getLinkValue(int lnk, int offs) {
				int[] l = (int[]) links.get(lnk);
				return values.get(l[VALUE_START] + offs);
			}

			/**
			 * Reserves width null entries in values and records their inclusive range. With 4
			 * values and width 3 the slot is {4, 6}. Width <= 0 gives {-1, -1}.
			 */
			public int addSlot(int width) {
				clearCaches();
				int[] s = new int[2];
				if (width > 0) {
					s[0] = values.size();
					for (int i = 0; i < width; i++) {
						values.add(null);
					}
					s[1] = values.size() - 1;
				} else {
					s[0] = -1;
					s[1] = -1;
				}
				return slots.add(s);
			}

			public int addLink(int src, int tar, int width) {
				clearCaches();
				int[] l = new int[4];
				l[SOURCE_OFFSET] = src;
				l[TARGET_OFFSET] = tar;
				if (width > 0) {
					l[VALUE_START] = values.size();
					for (int i = 0; i < width; i++) {
						values.add(null);
					}
					l[VALUE_END] = values.size() - 1;
				} else {
					l[VALUE_START] = -1;
					l[VALUE_END] = -1;
				}
				return links.add(l);
			}

			public int linkSource(int lnk) {
				int[] l = (int[]) links.get(lnk);
				return l[SOURCE_OFFSET];
			}

			public int linkTarget(int lnk) {
				int[] l = (int[]) links.get(lnk);
				return l[TARGET_OFFSET];
			}

			/**
			 * Two passes so the result is exactly sized. Indices come out ascending.
			 */
			public int[] findAll(int[] offsets, Object[] value) {
				int ct = 0;
				int i = 0;
				while (i < slots.size()) {
					if (matchesSlot(i, offsets, value)) {
						ct++;
					}
					i++;
				}
				int[] matches = new int[ct];
				ct = 0;
				i = 0;
				while (i < slots.size()) {
					if (matchesSlot(i, offsets, value)) {
						matches[ct++] = i;
					}
					i++;
				}
				return matches;
			}

			/**
			 * Every listed offset must match. Empty offsets match every slot, and a null in value
			 * throws.
			 */
			boolean matchesSlot(int sloff, int[] offsets, Object[] value) {
				int[] s = (int[]) slots.get(sloff);
				boolean ok = true;
				for (int j = 0; ok && j < offsets.length; j++) {
					if (!value[j].equals(values.get(s[0] + offsets[j]))) {
						ok = false;
					}
				}
				return ok;
			}

			/**
			 * Scans from the highest slot index, so the most recently added match wins. Returns -1
			 * when nothing matches.
			 */
			public int findLast(int[] offsets, Object[] value) {
				int i = slots.size() - 1;
				while (i >= 0) {
					if (matchesSlot(i, offsets, value)) {
						return i;
					}
					i--;
				}
				return -1;
			}

			public int findLastWithOne(int offs, Object val) {
				return findLast(new int[] { offs }, new Object[] { val });
			}

			public int findLastWithTwo(int offs, Object val, int offs2,
					Object val2) {
				return findLast(new int[] { offs, offs2 }, new Object[] { val,
						val2 });
			}

			public int findLastWithThree(int offs, Object val, int offs2,
					Object val2, int offs3, Object val3) {
				return findLast(new int[] { offs, offs2, offs3 },
						new Object[] { val, val2, val3 });
			}

			public LDAG(int slotCap, int linkCap, int valueCap) {
				slots = new myList(slotCap);
				links = new myList(linkCap);
				values = new myList(valueCap);
			}

			public void clear() {
				slots.clear();
				links.clear();
				values.clear();
			}

			public int slotCount() {
				return slots.size();
			}

			public int linkCount() {
				return links.size();
			}

		}
    }

	public static class FragmentAtomFuseItem {
		int[][] pairIndices = null;

		int level;

		int nextChoice;

		int kind;

		int parentIndex = -1;

		int atomIndex = -1;

		int state = 0;

		public static final int STATE_INITIATED = 1;

		public static final int STATE_TRIANGULATION_DONE = 2;

		public static final int STATE_RICTEDD = 3;

		int dimension = 0; // number of essential coordinates.

		double[] coordinates = null;

		multiDim baseGeometry = null;

		double d2res = 0d;

		int fragAtom = -1;

		protected boolean optimized = false;

		boolean toRefine = false;

		boolean checkProximity3D = false;

		/**
		 * A longer input grows the array with 3 spare entries. Entries past the new dimension are
		 * kept but are not returned by getCoordinates.
		 */
		public void setCoordinates(double[] coo) {
			if (coo.length > coordinates.length)
				coordinates = new double[coo.length + 3];
			for (int i = 0; i < coo.length; i++) {
				coordinates[i] = coo[i];
			}
			dimension = coo.length;
		}

		/**
		 * Returns a copy of exactly dimension values, padding with 0 past the stored array.
		 */
		public double[] getCoordinates() {
			double[] ret = new double[dimension];
			int i = 0;
			while (i < dimension && i < coordinates.length) {
				ret[i] = coordinates[i];
				i++;
			}
			while (i < dimension) {
				ret[i] = 0;
				i++;
			}
			return ret;
		}

		public void setWishType(int wt) {
			parentIndex = wt;
		}

		public void setD2res(double r) {
			d2res = r;
		}

		public void setReady(boolean r) {
			optimized = r;
		}

		public boolean isReady() {
			return optimized;
		}

		/**
		 * True right after startRetry, which sets level to fragAtom + 1.
		 */
		public boolean isRetrying() {
			if (fragAtom >= 0 && fragAtom + 1 <= level) {
				return true;
			}
			return false;
		}

		public boolean hasRetryFlag() {
			if (fragAtom >= 0) {
				return true;
			}
			return false;
		}

		/**
		 * During a retry this returns the wish being retried. Otherwise it returns level, or -1
		 * once all kind wishes are used.
		 */
		public int nextWishIndex() {
			if (isRetrying()) {
				return fragAtom;
			} else {
				return level >= kind ? -1 : level;
			}
		}

		/**
		 * Refused while a retry is already pending, or on the last wish (level == kind - 1).
		 */
		public boolean startRetry() {
			if (fragAtom >= 0)
				return false; // fragAtom defines a wish to be cancelled
			if (level == kind - 1)
				return false; // else there would be nothing to be retried
			fragAtom = level;
			level++;
			return true;
		}

		/**
		 * Passes ci as widx and the current wish index as widx2, so the log stores the wish rather
		 * than ci.
		 */
		public void addChoice(int ci) {
			int idx = nextWishIndex();
			recordWishChoice(ci, idx, getNextChoice());
		}

		/**
		 * Appends (widx2, ci) at the first -1 entry of the log. Row 0 holds wishes and row 1 holds
		 * choices. A full log doubles, so 6 entries become 12 and the new half is -1. wishCount
		 * and containsWish stop at the first -1 in row 0.
		 */
		public void recordWishChoice(int widx, int widx2, int ci) {
			int i = 0;
			while (i < pairIndices[0].length && pairIndices[0][i] != -1) {
				i++;
			}
			if (i >= pairIndices[0].length) {
				// log is full: double its capacity
				int[][] newPairIndices = new int[2][2 * pairIndices[0].length];
				for (int k = 0; k < pairIndices[0].length; k++) {
					newPairIndices[0][k] = pairIndices[0][k];
					newPairIndices[1][k] = pairIndices[1][k];
				}
				for (int k = i; k < newPairIndices[0].length; k++) {
					newPairIndices[0][k] = -1;
					newPairIndices[1][k] = -1;
				}
				pairIndices = newPairIndices;
			}
			pairIndices[0][i] = widx2;
			pairIndices[1][i] = ci;

			// A retry consumes the pending retry without advancing level. A normal step advances
			// level and restarts its choice counter.
			if (isRetrying()) {
				fragAtom = -1;
			} else {
				level++;
				nextChoice = 0;
			}
			// parentIndex only ever grows to the largest widx seen.
			if (widx > parentIndex) {
				parentIndex = widx;
			}
		}

		public boolean hasMoreWishes() {
			if (kind > level) {
				return true;
			}
			return false;
		}

		public int wishCount() {
			int i = 0;
			while (i < pairIndices[0].length && pairIndices[0][i] != -1) {
				i++;
			}
			return i;
		}

		public boolean containsWish(int ci) {
			int i = 0;
			while (i < pairIndices[0].length && pairIndices[0][i] != -1) {
				if (pairIndices[0][i] == ci) {
					return true;
				}
				i++;
			}
			return false;
		}

		public int getWish(int i) {
			// Only the first level entries count as recorded; any other index gives -1.
			if (i >= 0 && i < level)
				return pairIndices[0][i];
			else
				return -1;
		}

		int nextChoice2 = 0;

		/**
		 * Retry choices use their own counter, so the normal nextChoice survives a retry.
		 */
		public void setNextChoice(int ci) {
			if (isRetrying()) {
				nextChoice2 = ci;
				return;
			} else
				nextChoice = ci;
		}

		public int getNextChoice() {
			if (isRetrying())
				return nextChoice2;
			else
				return nextChoice;
		}

		public int getChoiceAt(int j) {
			return pairIndices[1][j];
		}

		/**
		 * Copies every array element by element, so the copy can change without touching this
		 * item. state and lowestLevel are not copied: the copy stays STATE_INITIATED with
		 * lowestLevel -1. ci goes to nextChoice2 if the copy is retrying.
		 */
		public FragmentAtomFuseItem copyWithTarget(int ci) {
			FragmentAtomFuseItem ret = new FragmentAtomFuseItem(atomIndex, kind);
			if (baseGeometry != null) {
				if (ret.baseGeometry == null) {
					ret.baseGeometry = new multiDim(baseGeometry.rowCapacity,
							baseGeometry.colCapacity);
				}
				ret.baseGeometry.setVector(baseGeometry.getVector());
				for (int ij = 0; ij < baseGeometry.rows; ij++) {
					ret.baseGeometry.setRow(ij, baseGeometry.getRow(ij));
				}
			}
			if (ret.coordinates.length < coordinates.length)
				ret.coordinates = new double[coordinates.length];
			for (int i = 0; i < coordinates.length; i++) {
				ret.coordinates[i] = coordinates[i];
			}
			ret.dimension = dimension;
			ret.d2res = d2res;
			ret.level = level;
			ret.optimized = optimized;
			ret.toRefine = toRefine;
			ret.fragAtom = fragAtom;
			ret.parentIndex = parentIndex;
			ret.checkProximity3D = checkProximity3D;
			if (ret.pairIndices[0].length != pairIndices[0].length) {
				ret.pairIndices = new int[2][pairIndices[0].length];
			}
			for (int j = 0; j < 2; j++) {
				for (int i = 0; i < pairIndices[0].length; i++) {
					ret.pairIndices[j][i] = pairIndices[j][i];
				}
			}
			ret.nextChoice = nextChoice;
			ret.nextChoice2 = nextChoice2;
			ret.setNextChoice(ci);
			return ret;

		}

		public FragmentAtomFuseItem(int atomIndex, int kind) {
			this.atomIndex = atomIndex;
			this.kind = kind;
			coordinates = new double[5];
			dimension = 0;
			baseGeometry = new multiDim(5, 5);
			// The log starts with 6 entries, all set to -1 to mark them empty.
			pairIndices = new int[2][6];
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < pairIndices[0].length; j++) {
					pairIndices[i][j] = -1;
				}
			}
			state = FragmentAtomFuseItem.STATE_INITIATED;
		}

		void writeDebug(debugPrintout printout) {
			// Does nothing without an enabled printout. Output is HTML.
			if (printout == null || !printout.enabled) {
				return;
			}

			printout.println("Store id: " + lowestLevel);

			printout.println("<CENTER><B>Geometry</B></CENTER>");
			printout.println("d2res: " + d2res);
			printout.println("Dimensionality: " + dimension);
			printout.println("Coordinates:");
			printout.printVector(coordinates);
			printout.println("base:");
			baseGeometry.debugPrint(printout);

			printout.println("<CENTER><B>Choice/Wish log</B></CENTER>");
			printout
					.print("<TABLE><TR><TD><CENTER><B>Step</B></CENTER></TD><TD><CENTER><B>Wish</B></CENTER></TD><TD><CENTER><B>Choice</B></CENTER></TD></TR>");
			for (int i = 0; i < pairIndices[0].length; i++) {
				printout.print("<TR><TD><B>" + i + "</B></TD><TD>"
						+ pairIndices[0][i] + "</TD><TD>" + pairIndices[1][i]
						+ "</TD></TR>");
			}
			printout.print("</TABLE>");
			printout.println("<CENTER><B>Wish management</B></CENTER>");
			printout.println("nextwish: " + level);
			printout.println("next choice: " + nextChoice);
			printout.println("wishtype to process: " + parentIndex);
			printout.println("wlsize: " + kind);
			printout.println("<CENTER><B>ReTry management</B></CENTER>");
			printout.println("retry flag: " + fragAtom);
			printout.println("retry choice: " + nextChoice2);
			printout.println("<CENTER><B>Administrative</B></CENTER>");
			printout.println("Target conformer: " + atomIndex);
			printout.println("torefine: " + toRefine);
			printout.println("ready: " + optimized);
			printout.println("chk prox 3D: " + checkProximity3D);
			String state_dec = "N/A";
			switch (state) {
			case STATE_INITIATED:
				state_dec = "INITIATED";
				break;
			case STATE_RICTEDD:
				state_dec = "RICTEDD";
				break;
			case STATE_TRIANGULATION_DONE:
				state_dec = "TRIANGULATION DONE";
				break;
			}
			printout.println("State = " + state + " (" + state_dec + ")");

		}

		int lowestLevel = -1;
        int kind2 = 0;

        /**
         * State value set when triangulation has finished.
         */
        public static final int STATE_TRIANGULATED = 2;
        public static final int STATE_FINISHED = 3;

        /**
         * Places the atom by triangulation, processing its wishes one by one.
         */
        public void triangulate(WishList wishes, FragmentAtomFuseStore store,
                                debugPrintout printout) {
            double m_ortho, prescribedError;
            int nextWish = 0;
            MolAppletRecorder recorder = null;

            if (printout != null && printout.enabled) {
                recorder = new MolAppletRecorder("Triangulation steps", "Triangulation steps");
            }

            // The checks below run in a fixed order on each pass. An optimized atom, a 2D base
            // (handled by placeInSpace), a pending refinement, exhausted wishes, a torsion limit
            // or a determined structure each end triangulation before any wish is consumed.
            do {
                printout.printBold("Triangulation entry");

                // First of all: whether the atom is optimized.
                if (optimized) {
                    printout.println("Atom ready, break.");
                    break;
                }

                // Second: whether the base is two-dimensional, ready for +/- placement.
                if (baseGeometry.rows == 2) {
                    printout.println("Atom is ready for mres+/-, break.");
                    break;
                }

                // Whether the atom was flagged for refinement
                if (toRefine) {
                    printout.println("Refine required, break");
                    break;
                }

                if (!hasMoreWishes()) {
                    printout.println("No more wishes, break.");
                    break;
                }

                // With OPT_CP_ONETORSION, an item whose parentIndex has reached 3 takes no further
                // wishes.
                if (OPT_CP_ONETORSION) {
                    if (parentIndex >= 3) {
                        printout.println("One torsion processed, break.");
                        break;
                    }
                }

                // If all bond lengths and bond angles are assigned,
                // the structure can be considered determined
                // therefore the algorithm should halt.
                if (OPT_CP_NOTORSIONIFDETERMINED) {
                    // The structure counts as determined when the residual is near zero or the
                    // base has at least max(3, cols)-1 rows. For cols=5 that means 4 rows; for
                    // cols of 3 or less it means 2 rows.
                    if ((Math.abs(d2res) < OPT_CP_EPS) ||
                            (Math.max(3, (baseGeometry.cols)) - 1 <= baseGeometry.rows)) {
                        // Only a torsional wish (type 3) is skipped once the structure is
                        // determined; bond length and angle wishes are still processed.
                        if (wishes.getWish(nextWishIndex()).type == 3) {
                            // There is a torsional wish.
                            if (wishes.getWish(nextWishIndex()).type == 3) {
                                printout.println(
                                        "Structure determined, bond angles processed, break.");
                                break;
                            }
                        }
                    }
                }

                if (printout != null && printout.enabled) {
                    printout.printRule();
                    printout.beginSection("Atom state:");
                    writeDebug(printout);
                    printout.endSection();
                }

                // Fetch the next wish item.
                int wi = nextWishIndex();
                WishListItem wli = wishes.getWish(wi);

                if (printout != null && printout.enabled) {
                    printout.print(
                            "<TABLE border=1><TR><TD colspan=2><CENTER><B>Current Wish</B></CENTER></TD></TR>");
                    printout.print("<TR><TD>No:</TD><TD>" + wi + "</TD></TR>");
                    printout.print(
                            "<TR><TD>Choice:</TD><TD>" + getNextChoice() +
                                    "</TD></TR>");
                    printout.print(
                            "<TR><TD>Type:</TD><TD>" + wli.getTypeName() +
                                    "</TD></TR>");
                    printout.print("<TR><TD>Data:</TD><TD>" +
                            debugPrintout.formatDouble(wli.values[getNextChoice()]) +
                            "</TD></TR>");
                    printout.print("</TABLE>");
                    printout.beginSection("wish");
                    wli.printDebug(printout);
                    printout.endSection();
                }

                // If this wish has untried values, a copy aimed at the next choice is queued
                // before the current choice is applied. The copy later explores the alternative
                // placement.
                if (wli.values.length - 1 > getNextChoice()) {
                    // There is a next choice, append.
                    printout.beginSection("More choices (append)");
                    // The store's generation acts as a cap on place variants; once itemCount
                    // reaches it, further alternatives are dropped silently.
                    if (store.generation > store.itemCount()) {
                        FragmentAtomFuseItem faf = copyWithTarget(getNextChoice() +
                                1);
                        store.items.add(faf);
                        // lowestLevel of the copy is its own index in store.items.
                        faf.lowestLevel = myList.sizeOf(store.items) - 1;
                        faf.writeDebug(printout);
                    } else {
                        printout.println("Maximum place variant limit reached, no append");
                    }
                    printout.endSection();
                } // If there is another choice

                // Place according to the current choice.
                if (level == 0) {
                    // The first atom to place: look up its coordinates.
                    setCoordinates(store.fragmentStore.getCoordinates(atomIndex,
                            wli.atoms[1]));
                    // On the first placement the base vector comes from the fragment coordinates,
                    // and the residual is the wish's error evaluated at choice 0.
                    baseGeometry.setVector(store.fragmentCoords(this));
                    setD2res(wli.evaluateError(0, null, null, null, null, null));

                    setWishType(wli.type);
                    addChoice(wli.type);
                    int outcome = 1;

                    if (printout != null && printout.enabled) {
                        printout.println("Init (neighbor:" + wli.atoms[1] + ")");
                        printout.beginSection("Atom state after init");
                        writeDebug(printout);
                        printout.endSection();
                        store.writeFuseHtml(printout, this, null,
                                "" + store.atomCount2, "Atom state", null, null,
                                recorder);
                    }
                } // If first atom to place for this item
                else {
                    if (!optimized) {
                        printout.println("Triangulation step");

                        // The wish's last atom is the reference the atom is moved toward.
                        int cpraIndex = wli.getLastAtom();
                        if (printout != null && printout.enabled)
                            printout.println("target atom: " + cpraIndex);

                        if (printout != null && printout.enabled &&
                                cltracer != null) {
                            cltracer.debugFlag = true;
                            printout.beginSection("Calculating required metrid");
                        }

                        // The required metric uses nextChoice, the value chosen for this wish, not
                        // the first value.
                        double m_req = store.wishDistance(wli, nextChoice, this);

                        if (printout != null && printout.enabled) {
                            if (cltracer != null) {
                                cltracer.debugFlag = false;
                                printout.endSection();
                            }
                            printout.println("Required metrid: " +
                                    debugPrintout.formatDouble(m_req));
                        }

                        printout.beginSection("Orthogonalisation");
                        // Starting candidate is the vector from this atom to the target atom,
                        // before orthogonalisation.
                        double c_jno[] = V.subtract(store.fragmentStore.
                                getCoordinates(atomIndex, cpraIndex),
                                getCoordinates());
                        if (printout != null && printout.enabled) {
                            printout.println("Initial orthogonal candidate (c_jno - c):");
                            printout.printVector(c_jno);
                        }
                        prescribedError = 0;

                        // Schmidt orthogonalisation against the base vectors.
                        printout.println(
                                "<CENTER><B>Schmidt orthogonalisation</B></CENTER>");

                        // Gram-Schmidt step in the base metric: each base row's component is
                        // removed from c_jno, and its squared size, dX²*baseM, is added to
                        // prescribedError. The removal must finish before m_ortho is measured.
                        for (int base_i = 0; base_i < baseGeometry.rows; base_i++) {
                            double curBase_i[] = baseGeometry.getRow(base_i);

                            double dX_i = V.tripleDotMin(curBase_i, c_jno,
                                    (baseGeometry.getVector()));
                            double baseM = V.weightedSqNorm(curBase_i,
                                    (baseGeometry.getVector()));
                            prescribedError += sqr(dX_i) * baseM;

                            double delta[] = V.scale(baseM * dX_i,
                                    curBase_i);
                            V.subtractInto(c_jno, delta);
                            if (printout != null && printout.enabled) {
                                printout.println("<B>Process base vector " + base_i +
                                        "</B>");
                                printout.println(
                                        "baseM<sub>i</sub>=" +
                                        debugPrintout.formatDouble(baseM));
                                printout.println(
                                        "dX<sub>i</sub>=" +
                                        debugPrintout.formatDouble(dX_i));
                                printout.println(
                                        "M<sub>pres</sub>=" +
                                        debugPrintout.formatDouble(prescribedError));
                                printout.println("base_i:");
                                printout.printVector(curBase_i);
                                printout.println("new orthogonal candidate:");
                                printout.printVector(c_jno);
                            }
                        }

                        if (printout != null && printout.enabled) {
                            printout.println(
                                    "Orthogonal candidate after orthogonalisaton:");
                            printout.printVector(c_jno);

                            printout.println("Backcheck orthogonality");
                            for (int base_i = 0;
                                         base_i < baseGeometry.rows; base_i++) {
                                double dX_i = V.tripleDotMin(baseGeometry.getRow(base_i),
                                        c_jno, baseGeometry.getVector());
                                printout.println("<B>Process base vector " + base_i +
                                        "</B>");
                                printout.println(
                                        "dX<sub>i</sub>=" +
                                        debugPrintout.formatDouble(dX_i));
                                // A leftover component above 0.0001 after orthogonalisation only
                                // triggers a warning; placement goes on.
                                if (Math.abs(dX_i) > 0.0001) {
                                    System.err.
                                            println("Warning! Orthogonalisation mismatch!");
                                }
                            }
                        }

                        m_ortho = V.weightedSqNorm(c_jno,
                                baseGeometry.getVector());

                        if (printout != null && printout.enabled)
                            printout.println(
                                    "M_ortho = " + debugPrintout.formatDouble(m_ortho));

                        printout.endSection();

                        // At or below OPT_CP_MINORTHOCANDIDATE, the candidate adds no usable new
                        // direction, so the atom is not moved.
                        if (Math.abs(m_ortho) <= OPT_CP_MINORTHOCANDIDATE) {
                            printout.println("Singular orthogonal candidate");

                            // The wish still counts as met when the residual already equals
                            // required plus prescribed within OPT_CP_EPS. Otherwise toRefine is
                            // set, and the next loop pass breaks on it.
                            if (Math.abs(d2res - m_req - prescribedError) < OPT_CP_EPS) {
                                // No place was calculated (the metrid is singular).
                                addChoice(wli.type);
                                int outcome = 2;
                            } else {
                                toRefine = true;
                                int outcome = 3;
                            }
                        } // if d2v <<
                        else {
                            // Non-singular vector
                            printout.println("nonsingular ortho");
                            // Solves for the step along the orthogonal direction; for example,
                            // d2res=4, m_req=1, prescribedError=0 and m_ortho=2 give
                            // f=(4-1+0+2)/(2*2)=1.25.
                            double f = (d2res - m_req + prescribedError + m_ortho) /
                                    (2 * m_ortho);

                            // Subtracting -f times c_jno moves the atom forward by f times the
                            // orthogonal candidate.
                            V.subtractInto(coordinates, V.scale( -f,
                                    c_jno));
                            // The residual shrinks by m_ortho*f²; with the numbers above,
                            // 4-2*1.5625 leaves d2res=0.875. The debug table rebuilds the old
                            // value by adding this term back.
                            d2res -= m_ortho * sqr(f);
                            // The new direction is added as the next base row, scaled by
                            // 1/sqrt(|m_ortho|); m_ortho is above the singular threshold here, so
                            // the division is finite.
                            baseGeometry.setRow(baseGeometry.rows,
                                    V.scale(1 /
                                            Math.sqrt(Math.abs(m_ortho)), c_jno));

                            addChoice(wli.type);
                            int outcome = 2;

                            if (printout != null && printout.enabled) {
                                printout.println("Atom moved.");
                                printout.print(
                                        "<TABLE border=1><TR><TD colspan=2><B><CENTER>Triangulation parameters</CENTER></B></TD></TR>");
                                printout.print(
                                        "<TR><TD><B><CENTER>Data</CENTER></B></TD><TD><B><CENTER>Value</CENTER></B></TD></TR>");
                                printout.println("<TR><TD>prev. M<SUB>res</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(d2res +
                                        m_ortho * sqr(f)) + "</TD></TR>");
                                printout.println("<TR><TD>M<SUB>ortho</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(m_ortho) +
                                        "</TD></TR>");
                                printout.println("<TR><TD>M<SUB>pres</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(prescribedError) +
                                        "</TD></TR>");
                                printout.println("<TR><TD>M<SUB>req</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(m_req) +
                                        "</TD></TR>");
                                printout.println("<TR><TD>Scale f:</TD><TD>" +
                                        debugPrintout.formatDouble(f) + "</TD></TR>");
                                printout.println("<TR><TD>M<SUB>res</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(d2res) +
                                        "</TD></TR>");
                                printout.println("</TABLE>");

                                printout.beginSection("Atom state after move");
                                writeDebug(printout);
                                printout.endSection();
                                store.writeFuseHtml(printout, this, null,
                                        "" + store.atomCount2, "Atom state", null,
                                        null, recorder);

                                printout.printBold("Invoke proximity backcheck");
                                double[] f2 = null;
                                BitSet checkedBigNeighbors = new
                                        BitSet(store.firstIndices.length);
                                int bc = store.
                                        proximityCheck(this, f2, d2res, wishes,
                                        null,
                                        null, checkedBigNeighbors, null, printout);
                                printout.println("   results: " + bc);
                                // Bit 2 of the proximity result is reported as a triangulation
                                // failure. This check runs only when debug output is enabled.
                                if ((bc & 2) != 0) {
                                    System.err.println("Triangulation failed!");
                                }
                            } // printout != null && printout.enabled

                        } // if d2v >>
                    } // if not optimized
                } // else if first atom to place
            } while (true);

            // Triangulation finished for this item.
            state = STATE_TRIANGULATED;

            // Before the exit, the mandatory wishes are recorded.
            printout.printRule();
            printout.println("<B>Look for required wishes</B>");

            printout.println("There can be requires wishes");
            int nonrequired = 0;
            for (int w = 0; w < wishes.getWishCount(); w++) {
                int wtype = wishes.getWish(w).type;
                int required = 0;
                switch (wtype) {
                    case 1:
                        required = 1;
                        printout.println("Needed: BLEN");
                        break;
                    case 2:
                        if (parentIndex >= 2) {
                            required = 1;
                            printout.println("Needed: BANGL");
                        }
                        break;
                    default:
                        break;
                } // switch

                if (required != 0) {
                    // If it has not been recorded yet, record it.
                    if (!containsWish(w))
                        recordWishChoice(0, w, 0);
                }
            } // Loop for all wishes.

            if (printout != null && printout.enabled) {
                printout.printRule();
                printout.println("<B>Triangulation finished</B>");

                printout.beginSection("Atom state:");
                writeDebug(printout);
                printout.endSection();
                store.writeFuseHtml(printout, this, null, "" + store.atomCount2,
                        "Atom state", null, null, recorder);
                recorder.writeHtmlPage(printout);
            }
            return;
        } //triangulate

        /**
         * Computes the RMS error of the bond length and bond angle wishes of
         * this item.
         *
         * @return the sum of the two RMS components, which are also stored in
         *         components
         */
        public double computeError(WishList wishList, FragmentStore fragStore,
                                   double[] components) {
            double distRes = 0, angleRes = 0;
            double[] tmp;
            int numRes = 0, numRes1 = 0;

            // iterating over all wishes
            int counter = wishCount();

            // Each recorded wish is scored with the choice stored at the same position, not with
            // the current nextChoice.
            for (int i = 0; i < counter; i++) {
                WishListItem item = wishList.getWish(getWish(i));
                tmp = getCoordinates();
                int[] neighborFragmentIndices = null;
                double[] neighborCoordinates = null;
                double prescribedM = 0.0;

                switch (item.type) {
                case 1:
                    double totalError = V.sqNorm(V.subtract(
                            tmp,
                            fragStore.getCoordinates(atomIndex,
                                                     item.atoms[1])));
                    // Distance residual is the actual distance minus the wished length, squared.
                    distRes += sqr(Math.sqrt(totalError) - item.values[getChoiceAt(i)]);
                    numRes++;
                    break;
                case 2:
                    double xx = WishListItem.angleOf(tmp, fragStore.
                            getCoordinates(atomIndex, item.atoms[1]), fragStore.
                            getCoordinates(atomIndex, item.atoms[2]));
                    // The angle difference is wrapped into [-180, 180] degrees; a wish of 170
                    // against an actual -170 gives 340, which wraps to -20.
                    xx = item.values[getChoiceAt(i)] - xx;
                    while (xx > 180)xx -= 360;
                    while (xx < -180)xx += 360;
                    angleRes += sqr(xx);
                    numRes1++;
                    break;
                default:
                    break;
                }
            }

            // normalize
            if(numRes1 != 0) {
                angleRes = Math.sqrt(angleRes / numRes1);
            } else {
                angleRes = 0;
            }

            if(numRes != 0) {
                distRes = Math.sqrt(distRes / numRes);
            } else {
                distRes = 0;
            }

            // components must hold at least two entries: distance RMS first, then angle RMS. The
            // returned sum adds a length and a degree value unweighted.
            components[0] = distRes;
            components[1] = angleRes;

            return distRes + angleRes;
        }

        /**
         * When the base is two-dimensional, moves the atom out of the base
         * plane to one side and places a copy on the other side.
         */
        public void placeInSpace(FragmentAtomFuseStore fuseStore,
                                 debugPrintout printout) {
            // Acts only on a 2D base with a residual above 0.0001. With another row count and a
            // larger residual, the method does nothing.
            if (baseGeometry.rows == 2 && d2res > 0.0001) {
                printout.printBold("+/- place");

                subSpace sp = new subSpace(null);
                sp.setVectors(baseGeometry);
                sp.orthogonalize();

                // An empty orthogonal complement leaves the atom and the base unchanged.
                if (sp.orthogonal.rows != 0) {
                    if (printout != null && printout.enabled) {
                        printout.println("In-space orthogonals:");
                        sp.orthogonal.debugPrint(printout);
                    }

                    // The leftover squared residual becomes the out-of-plane offset; for
                    // d2res=0.25, the two placements sit at +0.5 and -0.5 along the new direction.
                    double scaleF = Math.sqrt(Math.abs(d2res));

                    // Move atoms there.
                    double newBase[] = sp.orthogonal.getRow(0);
                    // The out-of-plane direction becomes the third base row before the copy is
                    // made, so both mirror images share it.
                    baseGeometry.setRow(2, newBase);

                    // The copy is taken before this atom moves, so it starts from the in-plane
                    // position and is then shifted to the opposite side.
                    FragmentAtomFuseItem minusPlace = copyWithTarget(0);
                    coordinates = V.add(coordinates, V.scale(scaleF,
                            newBase));
                    minusPlace.coordinates =
                            V.add(minusPlace.coordinates,
                                  V.scale(-scaleF,
                                          newBase));

                    // If the variant cap is reached, the mirror image is discarded and only the +
                    // placement remains.
                    if (fuseStore.generation > fuseStore.itemCount()) {
                        fuseStore.items.add(minusPlace);
                        minusPlace.lowestLevel = myList.sizeOf(fuseStore.items) - 1;
                    }
                }
            } else if (d2res <= 0.0001) {
                printout.println("Atom is fine, d2res is too small to do anything.");
            }
        }
        public static final int DIM = 2;

        /**
         * Places this atom by a RICT step in internal coordinates built from its wishes. It
         * returns the RICTStep cycle value on success. It returns -1 when RICT is disabled, the
         * item is not 3D, the step fails, or the proximity check reports bit 4. log must be
         * non-null, because it is used without a check.
         */
        public int tryRict(final FuseCommandSequence F,
                           final FragmentStore fragments,
                           final FragmentAtomFuseStore store,
                           final WishList wishes,
                           final debugPrintout log) {

            log.printCentered("Try RICT");

            FragmentAtomFuseItem fai = this;
            //rict only for 3d
            if (Clean3D.OPT_CP_RICTENABLED && (fai.dimension == 3)) {
                final int selectionCount = fai.wishCount();
                int torsionsCount = 0;
                int participantsCount = wishes.getParticipantCount();
                int i;
                for (i = 0; i < wishes.getWishCount(); i++) {
                    if (wishes.getWish(i).type == 3) {
                        if (!fai.containsWish(i)) {
                            torsionsCount++;
                        }
                    }
                }

                // These counts size the arrays below exactly. The order is selected wishes with
                // their chosen value, then participants, then the type 3 wishes this item does not
                // already hold.
                final int totalWishCount = selectionCount + torsionsCount + participantsCount;

                log.println("Total number of processed wishes: " + selectionCount);
                log.println("Total number of torsion choices: " + torsionsCount);
                log.println("Total number of participant wishes: " + participantsCount);
                log.println("Total number of expected wishes: " + totalWishCount);

                int[] wishesToProcess = new int[totalWishCount];
                int[] choiceSel = new int[totalWishCount];

                int wno2;
                int tc = 0;
                for (i = 0; i < selectionCount; i++) {
                    wno2 = fai.getWish(i);
                    wishesToProcess[tc] = wno2;
                    choiceSel[tc++] = fai.getChoiceAt(i);
                }

                // Participants come after the selected wishes with choice 0, as indices -1, -2,
                // and so on.
                for (i = 0; i < participantsCount; i++) {
                    //participant wishes are referenced by negative indices
                    wishesToProcess[tc] = -i - 1;
                    choiceSel[tc++] = 0;
                }

                boolean skipToEnd = false;
                //also insert all proximity torsions at one choice
                //no need to try others
                for (i = 0; i < wishes.getWishCount(); i++) {
                    if (wishes.getWish(i).type == 3) {
                        if (!fai.containsWish(i)) {
                            wishesToProcess[tc] = i;
                            choiceSel[tc++] = 0;
                        }
                    }
                }

                //fill innerCoordinateDefinitions
                final int wn = wishesToProcess.length;
                // Each wish adds at most one definition and each pinned atom adds three, all
                // written at ic in that order. ic then becomes the internal count handed to RICT.
                final int[][] innerCoordinateDefinitions = new int[4 * wn][];
                final double[] innerCoordinateValues = new double[4 * wn];
                int ic = 0;

                //cartesian coordinates of the participant atoms
                final double[] cartesian = new double[3 * wn + 3];

                //molecule atom index -> RICT atom index
                int[] atomMapper = new int[F.molecule.atomCount];
                //RICT atom index -> molecule atom index
                int[] atomRevMapper = new int[F.molecule.atomCount];

                for (i = 0; i < atomMapper.length; i++) {
                    atomMapper[i] = -1;
                    atomRevMapper[i] = -1;
                }
                int newAtomIndex;
                newAtomIndex = 0;

                log.printCentered("Fill inner coordinate descriptors");

                for (int selNo = 0; selNo < tc; selNo++) {
                    final int selectedValue = choiceSel[selNo];

                    log.printBold("Process wish #" + wishesToProcess[selNo] + " Choice: " + selectedValue);
                    WishListItem wi = wishes.getWish(wishesToProcess[selNo]);

                    //a linear bend cannot be handled by RICT, so the step is skipped
                    if ((skipToEnd && (wi.type == 3)) ||
                            ((wi.type == 2) && (wi.values[selectedValue] == 180.0))) {
                        log.printBold("Process wish #" + wishesToProcess[selNo] + " Choice: " + selectedValue + " will be skipped due to a linear bend.");
                        // The loop stops at the first 180-degree bend, so later wishes add neither
                        // definitions nor atoms.
                        skipToEnd = true;
                        break;
                    }

                    wi.printDebug(log);

                    // Molecule atoms get RICT indices in order of first appearance across the
                    // processed wishes. The indices are therefore dense from 0 to newAtomIndex-1,
                    // and atomRevMapper inverts atomMapper.
                    int ii = 0;
                    while (ii < wi.atoms.length) {
                        if (atomMapper[wi.atoms[ii]] == -1) {
                            atomMapper[wi.atoms[ii]] = newAtomIndex;
                            atomRevMapper[newAtomIndex] = wi.atoms[ii];
                            log.println(
                                    "New RICT participant atom: " + wi.atoms[ii] + " -> " + newAtomIndex);
                            newAtomIndex++;
                        }
                        ii++;
                    }

                    // Each definition row starts with a code: 3 for distance, 4 for angle, 8 for
                    // torsion, and 16/17/18 for fixed x/y/z. The remaining entries are RICT atom
                    // indices, not molecule indices.
                    switch (wi.type) {
                        case 1:
                            //bond length
                            innerCoordinateDefinitions[ic] = new int[3];
                            innerCoordinateDefinitions[ic][0] = 3;
                            innerCoordinateDefinitions[ic][1] = atomMapper[wi.atoms[0]];
                            innerCoordinateDefinitions[ic][2] = atomMapper[wi.atoms[1]];

                            innerCoordinateValues[ic] = wi.values[selectedValue];

                            ic++;
                            break;
                        case 2:
                            //bond angle
                            innerCoordinateDefinitions[ic] = new int[4];
                            innerCoordinateDefinitions[ic][0] = 4;
                            innerCoordinateDefinitions[ic][1] = atomMapper[wi.atoms[0]];
                            innerCoordinateDefinitions[ic][2] = atomMapper[wi.atoms[1]];
                            innerCoordinateDefinitions[ic][3] = atomMapper[wi.atoms[2]];

                            // Distances stay in the wish's own unit, while angles and torsions are
                            // converted to radians. For example, 109.5 degrees becomes about
                            // 1.911.
                            innerCoordinateValues[ic] = wi.values[selectedValue] * Math.PI / 180.0;

                            ic++;
                            break;
                        case 3: {
                            //torsion
                            final double[][] v1 = new double[4][];

                            for (int j = 0; j < 4; j++) {
                                v1[j] = null;
                                switch (wi.placements[j]) {
                                    case 1:
                                        v1[j] = fai.getCoordinates();
                                        break;
                                    case 2:
                                        v1[j] = fragments.getCoordinates(fai.atomIndex, wi.atoms[j]);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            double torVal = WishListItem.torsionOf(v1[0], v1[1], v1[2], v1[3]);

                            log.println(
                                    "Actual value: " + torVal);

                            //select closest value
                            double value = 1000;

                            // Only magnitudes are compared, and the sign is taken from the current
                            // torsion, so the target keeps the side the atom is already on.
                            // Starting from 1000, the first candidate always wins when the torsion
                            // and the values lie within ±360 degrees. Example: with torVal -50 and
                            // values {60, 180}, |1000-50|=950 > |50-60|=10, so value becomes -60.
                            // Then 10 > 130 fails, so -60 stays. On a tie the earlier candidate is
                            // kept.
                            for (int j = 0; j < wi.values.length; j++) {
                                if (Math.abs(Math.abs(value) - Math.abs(torVal)) > Math.abs(Math.abs(torVal) - Math.abs(wi.values[j]))) {
                                    if (torVal < 0.0) {
                                        value = -Math.abs(wi.values[j]);
                                    } else {
                                        value = Math.abs(wi.values[j]);
                                    }
                                }
                            }

                            log.println("Nearest value: " + value);

                            innerCoordinateDefinitions[ic] = new int[5];
                            innerCoordinateDefinitions[ic][0] = 8;
                            innerCoordinateDefinitions[ic][1] = atomMapper[wi.atoms[0]];
                            innerCoordinateDefinitions[ic][2] = atomMapper[wi.atoms[1]];
                            innerCoordinateDefinitions[ic][3] = atomMapper[wi.atoms[2]];
                            innerCoordinateDefinitions[ic][4] = atomMapper[wi.atoms[3]];

                            innerCoordinateValues[ic] = value * Math.PI / 180.0;

                            ic++;

                            break;
                        }
                        default:
                            break;
                    } //switch
                }

                //fill cartesian coordinates
                log.printCentered("Fill cartesian coordinates");

                log.println("Atoms: " + newAtomIndex);

                // Molecule atoms are walked in index order, skipping those that no processed wish
                // touches.
                for (i = 0; i < F.molecule.atomCount; i++) {
                    if (atomMapper[i] == -1) {
                        continue;
                    }
                    double[] z;
                    // The atom being placed (store.atomCount2) gets no cartesian constraints.
                    // Every other participant is pinned by three (x, y, z), so only this atom can
                    // move during the step.
                    if (i == store.atomCount2) {
                        z = new double[3];
                        for (int ii = 0; ii < fai.dimension; ii++) {
                            z[ii] = fai.coordinates[ii];
                        }

                        log.printBold("Coordinates for AUP");
                    } else {

                        double[] cv = fragments.getCoordinates(fai.atomIndex, i);

                        z = new double[3];

                        for (int ii = 0; ii < fai.dimension; ii++) {
                            z[ii] = cv[ii];
                        }

                        log.printBold("Coordinates for atom " + i);

                        //fix the cartesian coordinates of atoms other than the AUP
                        for (int ii = 0; ii < 3; ii++) {
                            innerCoordinateDefinitions[ic] = new int[2];
                            switch (ii) {
                                case 0:
                                    innerCoordinateDefinitions[ic][0] = 16;
                                    break;
                                case 1:
                                    innerCoordinateDefinitions[ic][0] = 17;
                                    break;
                                case 2:
                                    innerCoordinateDefinitions[ic][0] = 18;
                                    break;
                                default:
                                    break;
                            }
                            innerCoordinateDefinitions[ic][1] = atomMapper[i];
                            innerCoordinateValues[ic] = z[ii];

                            log.println("Cartesian coordinate requirement. Atom: " + atomMapper[i] + " c.no.: " + ii + " value: " + z[ii]);

                            ic++;
                        }
                    }

                    for (int j = 0; j < 3; j++) {
                        cartesian[atomMapper[i] * 3 + j] = z[j];
                    }
                }

                log.println("Inner coordinates: " + (ic));

                log.printCentered("Invoke RICTStep");

                final int ain = newAtomIndex;
                final int icnew = ic;

                // The debug objects exist only when logging is enabled; otherwise
                // saveSnapshot writes nothing.
                final debugPrintout x = (log != null && log.enabled ? log : null);

                //offset of each atom in the cartesian array, -1 for non-participants
                final int[] z = x != null ? new int[F.molecule.atomCount] : null;
                // z holds each molecule atom's offset into cartesian (RICT index times 3, so RICT
                // atom 2 starts at 6), or -1 for non-participants. Only the HTML dump uses it.
                if (z != null) {
                    for (i = 0; i < F.molecule.atomCount; i++) {
                        if (atomMapper[i] == -1) {
                            z[i] = -1;
                        } else {
                            z[i] = atomMapper[i] * 3;
                        }
                    }
                }

                final FragmentAtomFuseStore fuseStore = (x != null ? store : null);
                final FragmentAtomFuseItem faFuseItem = (x != null ? fai : null);
                final MolAppletRecorder mar = (x != null ? new MolAppletRecorder("RICT steps", "RICT steps") : null);

                final int aupatom = store.atomCount2;

                // getCartesianCoordinates hands out the cartesian array itself, and the code below reads the
                // result back from that array.
                Optimization.RICT rict = new Optimization.RICT() {

                    @Override
                    public int getAtomCount() {
                        return ain;
                    }

                    @Override
                    public double[] getCartesianCoordinates() {
                        return cartesian;
                    }

                    @Override
                    public int getDimension() {
                        return 3;
                    }

                    @Override
                    public int getCoordinateCount() {
                        return icnew;
                    }

                    @Override
                    public int[][] getDefinitions() {
                        return innerCoordinateDefinitions;
                    }

                    @Override
                    public double[] getValues() {
                        return innerCoordinateValues;
                    }

                    @Override
                    public double[] getDeltas() {
                        double[] grad = new double[3];
                        grad[0] = 1.0;
                        grad[1] = 1.0;
                        grad[2] = 1.0;
                        return grad;
                    }

                    @Override
                    public void saveSnapshot() {
                        if (x != null) {
                            fuseStore.writeFuseHtml(x, faFuseItem, null, "" + aupatom, "RICT step", cartesian, z, mar);
                        }
                    }
                };

                final Optimization.RICTStep rictStep = new Optimization.RICTStep();
                // debugInfo is set through the class, so it is shared by every RICTStep.
                Optimization.RICTStep.debugInfo = log;

                if (log != null && log.enabled) {
                    log.println("Cartesian coordinates:");
                    log.printVector(cartesian);

                    log.beginSection("RICT parameters");

                    rictStep.printCoordinates(rict, atomRevMapper, log);

                    log.endSection();
                }

                int rslt;
                // After a linear-bend stop the RICT step is not run. rslt 0 then sends the
                // unchanged cartesian array on to the proximity check.
                if (skipToEnd) {
                    rslt = 0;
                } else {
                    rslt = rictStep.step(rict);
                }

                if (log != null) {
                    log.println("Cartesian coordinates:");
                    log.printVector(cartesian);

                    log.println("Step result: " + rslt);

                    if (mar != null) {
                        mar.writeHtmlPage(log);
                    }
                }

                if (rslt == 0) {
                    //the internal coordinate optimization ended successfully, check for proximity
                    int pc;
                    if (log != null) {
                        log.println("SUCCESS.");
                        log.println("Invoke new proximity check");
                    }

                    double[] proxCoordinates = new double[3];
                    // RICT atom 0, the first atom met in the first processed wish, is read as the
                    // new position of this item. The same three values are copied into coordinates
                    // below.
                    proxCoordinates[0] = cartesian[0];
                    proxCoordinates[1] = cartesian[1];
                    proxCoordinates[2] = cartesian[2];

                    double correction[] = new double[store.firstIndices.length];

                    pc = store.proximityCheck(fai, proxCoordinates, 0.0, wishes, null, null, null, correction, (log.enabled ? log : null));

                    boolean optRequired = false;

                    // Bit 4 rejects the placement outright. Bit 1 only marks the final item for
                    // optimization and skips the bond-length backcheck.
                    if ((pc & 4) != 0) {
                        if (log != null) {
                            log.println("Proximity error.");
                        }

                        return -1;
                    }

                    if (log != null) {
                        log.println("No <EPS proximity.");
                    }
                    boolean toReturn = false;

                    if (log != null) {
                        log.println("Backcheck bond lengths.");
                    }
                    if ((pc & 1) != 0) {
                        optRequired = true;
                    } else { //check for mismatch
                        for (i = 0; i < icnew; i++) {
                            // The mask keeps the low four bits. Bond lengths (3) match, while
                            // angles (4), torsions (8) and the cartesian fixes 16-18 (which give
                            // 0-2) do not.
                            if ((innerCoordinateDefinitions[i][0] & 15) == 3) {
                                //bond length
                                if (log != null) {
                                    log.println("Check for ICD# " + i);
                                }

                                final int targetAtom = atomRevMapper[innerCoordinateDefinitions[i][2]];

                                if (log != null) {
                                    log.println("Target atom:" + targetAtom);
                                }

                                // correction is indexed by fragment atom, so the bond's second
                                // molecule atom is first translated through store.atomMap. A
                                // correction above 0.4 in magnitude flags optimization.
                                double mismatch = (correction[store.atomMap[targetAtom]]);
                                if (log != null) {
                                    log.println("Metrid correction:" + mismatch);
                                }

                                if (Math.abs(mismatch) > 0.4) {
                                    optRequired = true;
                                    if (log != null) {
                                        log.println("Bond length mismatch: optimization required.");
                                    }
                                }
                            }
                        }
                    }

                    if (!toReturn) {
                        fai.coordinates[0] = cartesian[0];
                        fai.coordinates[1] = cartesian[1];
                        fai.coordinates[2] = cartesian[2];

                        fai.state = FragmentAtomFuseItem.STATE_RICTEDD;

                        store.newFinal(fai.lowestLevel);

                        if (log != null) {
                            log.println("Atom finalized.");
                        }

                        // This relies on newFinal having appended the new final item last.
                        if (optRequired) {
                            FragmentAtomFinalItem fi = store.getFinal(store.finalItemCount() - 1);
                            fi.optRequired = true;
                        }

                        return rictStep.cycle;
                    }
                    return -1;
                } else {
                    if (log != null) {
                        log.println("FAILED.");
                    }
                    return -1;
                }
            } else {
                return -1;
            }
        }

        /**
         * Places this atom from its squared residual d2res. A zero residual finalizes it where it
         * stands. A positive residual opens a new axis when the structure spans fewer than 3
         * dimensions. In 3D it tries ±sqrt(|d2res|) along each direction orthogonal to the base
         * geometry. Each branch rechecks isReady, so it does not act after an earlier one has
         * finished the atom.
         */
        public void placeInSpace(FragmentAtomFuseStore fuseStore, WishList wishStore, debugPrintout log) {

            int dims;

            log.printCentered("Try in-space placement");

            FragmentAtomFuseItem currentFuseItem = this;

            dims = fuseStore.countDims(currentFuseItem);
            log.println("Real D=" + dims);

            // This block is entered for d2res above -OPT_CP_EPS, that is, non-negative within
            // tolerance.
            if (!currentFuseItem.isReady() && (currentFuseItem.d2res > -OPT_CP_EPS)) {
                int proxFlag;

                log.printBold("Check for proximity");

                proxFlag = fuseStore.proximityCheck(currentFuseItem, null, currentFuseItem.d2res, wishStore, null, null, null, null, (log.enabled ? log : null));

                log.println("Check result: " + proxFlag);

                //zero residual: the atom fits into the current space
                if (!currentFuseItem.isReady() && (Math.abs(currentFuseItem.d2res) <= OPT_CP_EPS)) {

                    // Any flag other than 0 or 1 leaves the atom unplaced here.
                    if (proxFlag == 0) {

                        fuseStore.newFinal(currentFuseItem.lowestLevel);

                        log.println("No proximity/mismatch: placement done.");

                    } else if (proxFlag == 1) {

                        fuseStore.newFinal(currentFuseItem.lowestLevel).optRequired = true;
                        log.println("Proximity, no mismatch: done with optreq");
                    }
                }

                if (!currentFuseItem.isReady() && (proxFlag == 0 || proxFlag == 1) && (currentFuseItem.d2res > 0.0)) {
                    if (dims < 3) {
                        log.println("Less than 3D structure, open new dimension in D2 or D3");

                        // A 0D structure is reported but not placed.
                        if (dims == 0) {
                            System.err.println("Consistency error: 0D structure.");

                        } else if (dims == 1) {

                            log.println("1D structure, place M2RES simply.");

                            // With a 1D structure the new coordinate goes on axis 1 at distance
                            // sqrt(d2res). For example, d2res 2.25 gives 1.5.
                            currentFuseItem.coordinates[dims] = Math.sqrt(currentFuseItem.d2res);

                            fuseStore.newFinal(currentFuseItem.lowestLevel);

                        } else {

                            log.println("2D structure, place M2RES +/-");

                            // In 2D two candidates are made, with z = +sqrt(d2res) and z =
                            // -sqrt(d2res). tr holds the signs +1 and -1 in its two rows; for
                            // example, d2res 4 gives z = 2 and z = -2.
                            multiDim fcoord = new multiDim(1, 3);
                            fcoord.setValue(0, 2, Math.sqrt(currentFuseItem.d2res));
                            multiDim tr = new multiDim(2, 1);
                            tr.setValue(0, 0, 1.0);
                            tr.setValue(1, 0, -1.0);

                            fuseStore.newFinalFromDims(currentFuseItem.lowestLevel, fcoord, tr);
                        }

                        if (currentFuseItem.isReady() && (proxFlag == 1)) {
                            //set optRequired on the last final item
                            fuseStore.getFinal(fuseStore.finalItemCount() - 1).optRequired = true;
                        }
                    }
                }

                if (currentFuseItem.isReady() && (proxFlag == 1)) {
                    //set optRequired on the last final item
                    FragmentAtomFinalItem fi = fuseStore.getFinal(fuseStore.finalItemCount() - 1);
                    fi.optRequired = true;
                }
            }

            // rows < cols means the base vectors cannot span the whole space, so orthogonal
            // directions may remain.
            if ((!currentFuseItem.isReady()) && (Math.abs(currentFuseItem.d2res) >= OPT_CP_EPS) && (currentFuseItem.baseGeometry.rows < currentFuseItem.baseGeometry.cols) && (dims >= 3)) {
                log.printRule();
                log.println("<CENTER><B>In space placeme?</B></CENTER>");

                log.println("Look for bases");
                subSpace placement = new subSpace(null);

                placement.setVectors(currentFuseItem.baseGeometry);

                placement.orthogonalize();

                if (placement.orthogonal.rows != 0) {

                    if (log != null && log.enabled) {
                        log.println("In-space orthogonals:");
                        placement.orthogonal.debugPrint(log);
                    }

                    int[] canPlace = new int[2 * placement.orthogonal.rows];

                    // d2res may be negative here. The block above needs d2res > -OPT_CP_EPS, but
                    // this one only needs |d2res| >= OPT_CP_EPS. A residual of -0.01 therefore
                    // still places at distance sqrt(0.01) = 0.1.
                    double d1res = Math.sqrt(Math.abs(currentFuseItem.d2res));

                    double[] center = currentFuseItem.getCoordinates();

                    if (log != null && log.enabled) {
                        log.openTable();
                        log.printBoldColSpanCell(5, "Results:");
                        log.openRow();
                        log.printBoldCenteredCell("#");
                        log.printBoldCenteredCell("Dir");
                        log.printBoldColSpanCell(2, "Res");
                        log.printBoldCenteredCell("Action");
                        log.openRow();
                    }

                    multiDim fcoord = null;
                    FragmentAtomFinalItem lastItem = null;

                    //try both directions along every orthogonal
                    for (int i = 0; i < placement.orthogonal.rows; i++) {
                        // skal takes -1.0 and then 1.0; the next value, 3.0, ends the loop.
                        for (double skal = -1.0; skal < 1.5; skal += 2.0) {

                            //prox check for the atom and the rest of the molecule
                            int proxFlags = fuseStore.proximityCheck(currentFuseItem,
                                    V.add(center, V.scale(skal * d1res, placement.orthogonal.getRow(i))),
                                    0.0, wishStore, null, null, null, null, (log.enabled ? log : null));

                            if (log != null && log.enabled) {
                                log.printBoldCell("" + i);
                                log.printCenteredCell(skal < 0.0 ? "-" : "+");
                                log.printCenteredCell("" + proxFlags);

                                String proxdesc = "";

                                if (proxFlags == 0) {
                                    proxdesc = "OK";
                                }
                                if ((proxFlags & 1) != 0) {
                                    proxdesc += "Close ";
                                }
                                if ((proxFlags & 2) != 0) {
                                    proxdesc += "Mismatch ";
                                }
                                if ((proxFlags & 4) != 0) {
                                    proxdesc += "ZeroMetrid";
                                }
                                log.printCenteredCell(proxdesc);
                            }
                            if (proxFlags == 0 || proxFlags == 1) {
                                // The final item is created on the first acceptable candidate
                                // only. Later acceptable candidates are written into the same
                                // fcoord.
                                if (fcoord == null) {
                                    fcoord = new multiDim(2 * placement.orthogonal.rows, placement.orthogonal.rows);
                                    lastItem = fuseStore.newFinalFromDims(currentFuseItem.lowestLevel, placement.orthogonal, fcoord);
                                    log.printCell("Alloc and set");
                                } else {
                                    log.printCell("Set only");
                                }

                                fcoord.setValue(fcoord.rows, i, skal * d1res);

                                // A close-only result (flag 1) marks the latest selection of that
                                // final item for optimization.
                                if (proxFlags == 1) {
                                    log.printCell("Set optreq flag");
                                    lastItem.setOptRequiredFor(lastItem.getSelectionCount() - 1);
                                }
                            }
                            log.openRow();
                        }
                    }

                    log.closeTable();
                    if (log != null && log.enabled && lastItem != null) {
                        log.beginSection("Final item:");
                        lastItem.print(log);
                        log.endSection();
                    }
                    // Once orthogonals exist the method ends here, even if no candidate passed; in
                    // that case lastItem is null.
                    return;
                }
                log.println("No in-space orthogonals.");
            }
        }

        /**
         * Places this atom by opening new dimensions. A clean proximity check (0) uses 1D
         * placement, and any other result uses 2D placement with the per-fragment-atom
         * corrections. Each fragment atom gets a two-column row to concatenate, and the atom
         * itself gets two new coordinates.
         */
        void placeInNewDimension(FragmentAtomFuseStore store,
                                 WishList wishStore,
                                 debugPrintout log) {

            log.printCentered("Try new Dim placement");

            FragmentAtomFuseItem fa = this;

            log.printCentered("<CENTER><B>Proximity check</B></CENTER>");
            BitSet invalidAtoms = new BitSet(store.firstIndices.length);
            BitSet closeAtoms = new BitSet(store.firstIndices.length);
            final double[] correction = new double[store.firstIndices.length];
            // closeAtoms, invalidAtoms and correction are filled per fragment atom, indexed like
            // store.firstIndices.
            int pc = store.proximityCheck(fa, null, fa.d2res, wishStore, null, closeAtoms, invalidAtoms, correction, (log.enabled ? log : null));

            if (log != null && log.enabled) {
                log.beginSection("Proximity check: " + pc);

                log.print("<TABLE border=1>");
                log.print("<TR><TD><B>FragAtom</B></TD><TD><B>Atom</B></TD><TD><B>Mismatch</B></TD><TD><B>Proximity</B></TD><TD><B>Metrid corr.</B></TD></TR>");

                for (int i = 0; i < store.firstIndices.length; i++) {
                    log.println("<TR><TD>"
                            + i
                            + "</TD><TD>"
                            + store.firstIndices[i]
                            + "</TD><TD>"
                            + invalidAtoms.get(i)
                            + "</TD><TD>"
                            + closeAtoms.get(i)
                            + "</TD><TD>"
                            + correction[i]
                    );
                }

                log.print("</TABLE>");
                log.endSection();
            }

            multiDim whatToConcatenate = new multiDim(store.firstIndices.length, 2);
            double[] placedResults = new double[2];

            if (pc != 0) {
                log.beginSection("Invoke 2D placement");
                FragmentAtomFuseStore.initTwoDim(fa.d2res, store.firstIndices.length, correction, whatToConcatenate, placedResults);

                log.println("<CENTER><B>Place parameters:</B></CENTER>");
                log.println("d2res=" + fa.d2res);

                log.println("<CENTER><B>Place results:</B></CENTER>");

                log.println("New atom coordinates:");
                log.printVector(placedResults);

                log.println("New coordinates to concatenate:");
                whatToConcatenate.debugPrint(log);

                // The norms below only feed the log. The Desired column is the correction for that
                // fragment atom.
                double something;
                log.println("<CENTER><B>Check concatenated coordinates</B></CENTER>");
                //check normed value
                something = whatToConcatenate.norm(placedResults);

                log.println("M<sub>res</sub> placed: " + debugPrintout.formatDouble(something));

                //compare new distances with the desired ones
                log.openTable();
                log.openRow();

                log.printBoldCenteredCell(
                        "Atom");
                log.printBoldCenteredCell(
                        "New dM");
                log.printBoldCenteredCell(
                        "Desired");
                log.printBoldCenteredCell("diff");

                double morething;

                for (int i = 0; i < whatToConcatenate.rows; i++) {
                    log.openRow();
                    morething = whatToConcatenate.norm(V.subtract(placedResults, whatToConcatenate.getRow(i)));

                    log.printCell("" + i);
                    log.printCell("" + debugPrintout.formatDouble(morething));
                    log.printCell("" + debugPrintout.formatDouble(correction[i]));
                    log.printCell(
                            "" + debugPrintout.formatDouble(morething - correction[i]));
                }

                log.closeTable();

                log.endSection();

                FragmentAtomFinalItem fi = store.newFinalWithMetric(fa.lowestLevel, whatToConcatenate, placedResults, false);

                if (log != null && log.enabled) {
                    log.beginSection("Final item:");
                    fi.print(log);
                    log.endSection();
                }
                return;
            }

            FragmentAtomFuseStore.initSingleDim(fa.d2res, store.firstIndices.length, correction, whatToConcatenate, placedResults);
            if (log != null && log.enabled) {
                log.beginSection("Invoked 1D placement");
                log.println("<CENTER><B>Place parameters:</B></CENTER>");
                log.println("d2res=" + fa.d2res);

                log.println("<CENTER><B>Place results:</B></CENTER>");

                log.println("New atom coordinates:");
                log.printVector(placedResults);

                log.println("New coordinates to concatenate:");
                whatToConcatenate.debugPrint(log);
                log.endSection();
            }

            // The last argument is true only for a 2D item; the 2D branch above always passes
            // false.
            FragmentAtomFinalItem fi = store.newFinalWithMetric(fa.lowestLevel, whatToConcatenate, placedResults, fa.dimension == 2);

            if (log != null && log.enabled) {
                log.beginSection("Final item:");
                fi.print(log);
                log.endSection();
                log.println("Atom placement done.");
            }
        }

	// descriptors of the store items that are not ready yet
	public static class RICTdescList
	{
	    RICTdescItem items [] = null ;
	    int size = 0 ;
	    void print (debugPrintout out)
	    {
		out.openTable () ;
		RICTdescItem.printHeader (out) ;
		for (int i = 0; i < size; i ++)
		    items [i].print (i, out) ;		
		out.closeTable () ;
	    }

	    // collects a descriptor for each item of the store that is not ready
	    RICTdescList (FragmentAtomFuseStore S)
	    {
		for (int i = 0; i < S.itemCount (); i ++)
		{
		    if (!S.getItem (i).isReady ())
		    {
			size ++ ;
		    }
		}
		items = new RICTdescItem [size] ;
		// The first pass only counted, to size the array exactly. The count is reset so the second
		// pass can use it as the fill position.
		size = 0 ;
		for (int i = 0; i < S.itemCount (); i ++)
		{
		    FragmentAtomFuseItem I = S.getItem (i) ;
		    if (!I.isReady ())
		    {
			items [size ++] = new RICTdescItem (i, I) ;
		    }
		}
	    }
	    
	    // fills the RMSD values of each item and ranks the items against each other
	    void computeDescriptors (FragmentAtomFuseStore F, WishList w, FragmentStore fS)
	    {
		for (int i = 0; i < size; i ++)
		{
		    double d [] = new double [2] ;
		    F.getItem (items [i].atom).computeError (w, fS, d) ;
		    items [i].rmsd0 = d [0] ;
		    items [i].rmsd1 = d [1] ;
		}
		for (int i = 0; i < size; i ++)
		{
		    items [i].pos0 = 0 ;
		    items [i].pos1 = 0 ;
		    for (int j = 0; j < size; j ++)
		    {
			if (i != j)
			{
			    // Ties count for both items, so equal values share a rank. Example: rmsd0 of 1.0,
			    // 2.0 and 2.0 gives pos0 of 0, 2 and 2.
			    if (items [j].rmsd0 <= items [i].rmsd0)
				items [i].pos0 ++ ;
			    if (items [j].rmsd1 <= items [i].rmsd1)
				items [i].pos1 ++ ;
			}
		    }
		}
	    }

	    // sort items in ascending order by rmsd0, then by rmsd1
	    void sort ()
	    {
		if (size > 1)
		    Optimization.sort (0, size-1, new Optimization.Sortable () {
			public boolean isGreater (int i, int j)
			{
			    // Items equal in both rmsd0 and rmsd1 are not ordered against each other.
			    return items [i].rmsd0 > items [j].rmsd0 || items [i].rmsd0 == items [j].rmsd0 && items [i].rmsd1 > items [j].rmsd1
				;
			}
			public void swap (int i, int j)
			{
			    RICTdescItem R = items [i] ;
			    items [i] = items [j] ;
			    items [j] = R ;
			}
		    }) ;
	    }

	    // keep only the leading items whose rmsd0 is below the first item's rmsd0 plus 1
	    void truncate ()
	    {
		if (size > 1)
		{
		    // Relies on sort having run, so items[0] holds the smallest rmsd0. Example: 0.5, 1.2
		    // and 1.6 give a limit of 1.5, and two items are kept. A single item or an empty list
		    // is left as it is.
		    double maxRMSD = items [0].rmsd0+1 ;
		    int i = 0 ;
		    while (i < size && items [i].rmsd0 < maxRMSD) i ++ ;
		    size = i ;
		}
	    }
	}

	public static class RICTdescItem implements Serializable
	{
	    int atom = -1 ; // index of the item in the fuse store
	    int conf = -1 ; // atom index of the item
	    public double rmsd0 = -1 ;
	    public double rmsd1 = -1 ;
	    public int steps = -1 ;
	    int pos0 = -1 ;
	    int pos1 = -1 ;

	    static void printHeader (debugPrintout out)
	    {
		out.openRow () ;
		out.printBoldCenteredCell ("#")             ;
		out.printBoldCenteredCell ("atom")          ;
		out.printBoldCenteredCell ("conf")          ;
		out.printBoldCenteredCell ("RMSD0")         ;
		out.printBoldCenteredCell ("RMSD1")         ;
		out.printBoldCenteredCell ("RMSD0pos")      ;
		out.printBoldCenteredCell ("RMSD1pos")      ;
		out.printBoldCenteredCell ("RICT steps")    ;
	    }
			
	    void print (int i, debugPrintout out)
	    {
		out.openRow () ;
		out.printBoldCenteredCell (""+i) ;
	    out.printCell (""+atom) ;
	    out.printCell (""+conf) ;
	    out.printCell (debugPrintout.formatDouble (rmsd0)) ;
	    out.printCell (debugPrintout.formatDouble (rmsd1)) ;
	    out.printCell (""+pos0) ;
	    out.printCell (""+pos1) ;
		out.printCell (""+steps) ;
	    }

	    RICTdescItem (int atom, FragmentAtomFuseItem i)
	    {
		this.atom = atom ;
		conf = i.atomIndex ;
	    }
	}
	}

	public static class ConformerInfo {
		public long grinvCC = 0L;

		public int conformerCount = -1;

		public int atomCount = -1;

		public double[] energies = null;

		public double[][][] coordinates = null;

		public String[] conformerNames = null;

		public ConformerInfo() {
		}

		/**
		 * The value is kept both in this field and as a property on src.
		 */
		public void storeGrinvCC(Molecule src) {
			grinvCC = src.getGrinvCC();
			src.setPropertyObject("conformerinfogrinvcc", new Long(grinvCC));
		}

		public long getGrinvCC() {
			return grinvCC;
		}

		public ConformerInfo(Molecule struc) {
			conformerCount = 0;
			atomCount = struc.getAtomCount();
		}

		public void storeInMolecule(Molecule molecule) {
			storeGrinvCC(molecule);
			molecule.setPropertyObject("conformerinfo", this);
		}

		/**
		 * Scatters src atom i to target index targ.indexOf(src2.getAtom(i)). Needs atomCount from
		 * the Molecule constructor: the default of -1 would make the allocation throw.
		 */
		void mergeFrom(ConformerInfo src, Molecule targ, SelectionMolecule src2) {
			int i, j, k;
			// First merge. Adopts src's conformer count and leaves target atoms that src does not
			// cover at zero.
			if (loadedAtomCount == 0) {
				loadedAtomCount = src.atomCount;
				conformerCount = src.conformerCount;
				coordinates = new double[conformerCount][atomCount][3];
				energies = new double[conformerCount];
				for (i = 0; i < src.atomCount; i++) {
					int i2 = targ.indexOf(src2.getAtom(i));
					for (j = 0; j < conformerCount; j++) {
						for (k = 0; k < 3; k++) {
							coordinates[j][i2][k] = src.coordinates[j][i][k];
						}
					}
				}
				if (src.energies != null && src.energies.length >= conformerCount) {
					for (j = 0; j < conformerCount; j++) {
						energies[j] = src.energies[j];
					}
				}
			} else if (loadedAtomCount >= src.atomCount) {
				for (i = 0; i < src.atomCount; i++) {
					int i2 = targ.indexOf(src2.getAtom(i));
					for (j = 0; j < conformerCount; j++) {
						for (k = 0; k < 3; k++) {
							coordinates[j][i2][k] = src.coordinates[0][i][k];
						}
					}
				}
			} else {
				// src is larger. Existing conformer 0 is repeated across src.conformerCount
				// conformers, then src's own conformers are written over it. Energies are
				// reallocated and stay zero unless src has enough of them.
				double[][][] addobs = new double[src.conformerCount][atomCount][3];
				energies = new double[src.conformerCount];
				for (i = 0; i < atomCount; i++) {
					for (j = 0; j < src.conformerCount; j++) {
						for (k = 0; k < 3; k++) {
							addobs[j][i][k] = coordinates[0][i][k];
						}
					}
				}
				coordinates = addobs;
				conformerCount = src.conformerCount;
				loadedAtomCount = src.atomCount;
				if (src.energies != null && src.energies.length >= conformerCount) {
					for (j = 0; j < conformerCount; j++) {
						energies[j] = src.energies[j];
					}
				}
				for (i = 0; i < src.atomCount; i++) {
					int i2 = targ.indexOf(src2.getAtom(i));
					for (j = 0; j < conformerCount; j++) {
						for (k = 0; k < 3; k++) {
							coordinates[j][i2][k] = src.coordinates[j][i][k];
						}
					}
				}
			}
		}

		private int loadedAtomCount = 0;
	}

    public static class FragmentAtomFuseStore
    {
        FragmentStore fragmentStore = null ;
        FuseCommandSequence commands = null ;
        WishList wishList = null ;
        int [] firstIndices = null ;
        int [] atomMap = null ;
        int [] cachedAtoms = null ;
        int atomCount = 0 ;
	int atomCount2 ;                        // index of the center atom
        int fragIndex ;

        int generation = 0 ;

        myList items = null ;
	myList finals = null ;
	
	public double wishDistance (WishListItem w, int choice, FragmentAtomFuseItem i)
	{
	    // The metric vector runs between the item's atom and the wish's last atom. The error
	    // depends on which choice is taken.
	    return w.evaluateError (choice, fragmentStore.coordinates [i.atomIndex], null, fragmentStore.sequence.molecule, fragmentStore.getMetricVector (i.atomIndex, w.getLastAtom ()), atomMap) ;
	}

	public double [] fragmentCoords (FragmentAtomFuseItem item) {
		return fragmentStore.getMetricVector (item.atomIndex, firstIndices [0]) ;
	}

	// coordinates of the atom "index" stored for the item, or null if the atom is not in the fragment
	public double [] distancesTo (int index, FragmentAtomFuseItem item)
	{
            if (atomMap [index] < 0) return null ;
            // The number of coordinates is read per atom pair, so vectors for different atoms may
            // differ in length.
            double [] d = new double [0+fragmentStore.coordCounts [item.atomIndex][index]] ;
            for (int k = 0; k < fragmentStore.coordCounts [item.atomIndex][index]; k ++)
            {
                d [k] = fragmentStore.coordinates [item.atomIndex].getValue (index, k) ;
            }
            return d ;
	}

	// returns bit flags: 0x01 = a fragment atom outside the wishes is closer than OPT_CP_MINMET,
	// 0x02 = a wish distance is not met, 0x04 = a fragment atom is at (nearly) zero distance
	int proximityCheck (FragmentAtomFuseItem item, double coords [], double stretch, WishList w, BitSet exceptions, BitSet clashing, BitSet badguys, double M0 [], debugPrintout out)
	{
	    if (out != null)
		out.beginSection ("Proximity check invoked") ;
	    if (out != null) out.printCentered ("Proximity check") ;
	    if (coords == null)
		coords = item.coordinates ;
	    if (clashing != null)
		for (int i = 0; i < firstIndices.length; i ++)
		    clashing.clear (i) ;
	    if (badguys != null)
		for (int i = 0; i < firstIndices.length; i ++)
		    badguys.clear (i) ;
	    if (M0 != null) {
		if (M0.length < firstIndices.length)
		    System.err.println ("CONSISTENCY: mc vector too sort.") ;
		for (int i = 0; i < firstIndices.length; i ++)
		    M0 [i] = 0 ;
	    }
	    int ret = 0 ;
	    if (exceptions != null)
	    {
		for (int i = 0; i < firstIndices.length; i ++)
		    exceptions.clear (i) ;
	    }
	    else
		exceptions = new BitSet (firstIndices.length) ;
	    if (out != null) out.printCentered ("Fill and check metrid set pattern") ;
	    int wishes = item.wishCount () ;
	    for (int i = 0; i < wishes; i ++)
	    {
		int wn = item.getWish (i) ;
                if (wn < 0)
                {
                    System.err.println ("CONSISTENCY: WN<0 in proximity check.") ;
                }
		WishListItem W = w.getWish (wn) ;
                if (W == null)
                {
                    System.err.println ("CONSISTENCY: w == null in proximity check.") ;
                }
		int lastAtom = W.getLastAtom () ;
                if (lastAtom < 0 || lastAtom >= atomMap.length)
                {
                    System.err.println ("CONSISTENCY: target atom out of range.") ;
                }
		int Y = atomMap [lastAtom] ;
                if (Y < 0)
                {
                    System.err.println ("CONSISTENCY: target atom is not in the fragment!") ;
                }
		// Fragment atoms that a wish targets go into exceptions, so the clash loop below skips
		// them. This loop must therefore run before that one.
		exceptions.set (Y) ;	// now this is an "exception" 
		double m_req = wishDistance (W, item.getChoiceAt (i), item) ;
		// now compute the distance from the item
		double t [] = V.subtract (distancesTo (lastAtom, item), coords) ;
		double m_pres = V.weightedSqNorm (t, item.baseGeometry.getVector ()) + stretch ;
		if (M0 != null)
		    M0 [Y] = m_req-m_pres  ;
		if (Math.abs (m_req-m_pres) > 1e-4)
		{
		    ret |= 0x02 ;
		    if (badguys != null) badguys.set (Y) ;
		}
		if (out != null) 
		{
		    out.openTable () ;
		    out.openRow () ;
			out.printBoldColSpanCell (3, "Processed wish:") ;

		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("#") ;
			out.printCell (""+i) ;
		    
		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("Target atom") ;
			out.printCell (""+lastAtom) ;

		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("Fragment atom") ;
			out.printCell (""+Y) ;
			
		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("Mreq") ;
			out.printCell (""+m_req) ;

		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("Mpres") ;
			out.printCell (""+m_pres) ;

		    out.closeTable () ;
			out.println ("") ;
		}		
	    }
	    if (out != null) out.printCentered ("Check proximity") ;
	    for (int i = 0; i < firstIndices.length; i ++)
	    {
		if (!exceptions.get (i))
		{
		    double t [] = V.subtract (distancesTo (firstIndices [i], item), coords) ;
		    double dsq = V.weightedSqNorm (t, item.baseGeometry.getVector ()) + stretch ;
		    if (dsq < OPT_CP_MINMET)
		    {
			ret |= 0x01 ;
			if (M0 != null)
			    M0 [i] = OPT_CP_MINMET-dsq ;
			if (clashing != null)
			    clashing.set (i) ;
			// This is reached only inside the clash branch, so 0x04 is never set without 0x01.
			if (dsq < 1e-4)
			    ret |= 0x04 ;
		    }
		}
	    }
	    if (out != null) 
		out.endSection () ;
	    return ret ;
	}

	public FragmentAtomFuseStore (FragmentStore fragmentStore, FuseCommandSequence commands, WishList wishList, int atomCount2, int fragIndex, int generation)
        {
            items = new myList (generation) ;
            finals = new myList (generation) ;
            this.fragmentStore = fragmentStore ;
            this.commands = commands ;
            this.wishList = wishList ;
            this.atomCount2 = atomCount2 ;
            this.fragIndex = fragIndex ;
            this.generation = generation ;
            firstIndices = commands.getAtoms (this.fragIndex) ;
            atomMap = commands.invertAtomList (firstIndices) ;
            // With no step atoms, atomCount stays 0 and buildItems creates no items.
            if (firstIndices.length > 0)
                atomCount = this.fragmentStore.counts [firstIndices [0]] ;
        }

        void buildItems ()
        {
            for (int i = 0; i < atomCount; i ++)
            {
                FragmentAtomFuseItem F = new FragmentAtomFuseItem (i, wishList.getWishCount ()) ;
                items.add (F) ;
		// Set after add, so lowestLevel is the position of the item just added.
		F.lowestLevel = myList.sizeOf (items) - 1 ;
            }
        }
	
	int [] getAtomsWithCenter ()
	{
	    // The cache is built once, so it only holds while firstIndices and atomCount2 stay as set
	    // by the constructor.
	    if (cachedAtoms != null) return cachedAtoms ;
		
	    int [] at = new int [firstIndices.length+1] ;
	    for (int i = 0; i < firstIndices.length; i ++) at [i] = firstIndices [i] ;
	    // The center goes last. Its atomMap entry is negative, and fillMolecule uses that to tell
	    // it apart from the fragment atoms.
	    at [at.length-1] = atomCount2 ;
	    cachedAtoms = at ;
	    return at ;
	}

	void fillMolecule (FragmentAtomFinalItem final_item, int count, myMolecule m)
	{
	    int [] atoms = getAtomsWithCenter () ;
	    for (int i = 0; i < atoms.length; i ++)
	    {
		int Y = atomMap [atoms [i]] ;
		double coord [] = null ;
		if (Y < 0) // include the center
		    coord = getCoords (final_item, count)  ;
		else coord = getCoordsAt (final_item, count, Y)  ;
		int j ;
		// Coordinates are cut or zero-padded to exactly 3. Example: (x, y) becomes (x, y, 0).
		for (j = 0; j < 3 && j < coord.length; j ++)
		    m.coords [i][j] = coord [j] ;
		for (; j < 3; j ++)
		    m.coords [i][j] = 0 ;
	    }
	}
	
	// coordinates of the fragment atoms, followed by the center as the last row
	double [][] buildCoordMatrix (FragmentAtomFinalItem final_item, int count)
	{
	    int n = firstIndices.length;
	    double [][] coords = new double [n+1][coordCount (final_item)] ;
	    for (int k = 0; k < n; k ++)
		V.copyPadded (coords [k], getCoordsAt (final_item, count, k)) ;
	    V.copyPadded (coords [coords.length-1], getCoords (final_item, count)) ;
	    return coords ;
	}

	// same as buildCoordMatrix, restricted to 3 dimensions
	double [][] buildPoints3D (FragmentAtomFinalItem final_item, int count)
	{
	    int n = firstIndices.length;
	    int dim = 3 ;
	    double [][] coords = new double [n+1][dim] ;
	    for (int k = 0; k < n; k ++)
		V.copyPadded (coords [k], getCoordsAt (final_item, count, k)) ;
	    double [] q = getCoords (final_item, count) ;
    // Only a warning is printed. The center is still copied into the 3-column row.
    if (q.length != 3)
        System.err.println ("Non3D structure") ;
	    V.copyPadded (coords [coords.length-1], q) ;
	    return coords ;
	}

	double pairwiseCost (FragmentAtomFinalItem final_item, int count)
	{
	    double M [] = getWeights (final_item) ;
	    double coords [][] = buildCoordMatrix (final_item, count) ;
	    double s = 0 ;
	    // Sums over every unordered pair, the center included. Example: 3 fragment atoms plus the
	    // center give 6 pairs.
	    for (int i = 0; i < coords.length; i ++)
		for (int j = i+1; j < coords.length; j ++)
		{
		    double t [] = V.subtract (coords [i], coords [j]) ;
		    s += V.weightedSqNorm (t, M) ;
		}
	    return s ;
	}

	int finalItemCount () {
	    return finals.size () ;
	}

	int itemCount () {
	    return items.size () ;
	}
	
    FragmentAtomFinalItem getFinal (int k) {
		return (FragmentAtomFinalItem)finals.get (k) ;
	}

	FragmentAtomFinalItem lastFinal () {
	    return getFinal (finalItemCount ()-1) ;
	}

        public int countDims (FragmentAtomFuseItem newitem)
        {
	    int maxdim = -1 ;
            // k = -1 checks the item's own coordinates before those of the fragment atoms.
            for (int k = -1; k < firstIndices.length; k ++)
            {
                double [] coords = null ;
                if (k == -1) coords = newitem.getCoordinates () ;
				else coords = fragmentStore.getCoordinates (newitem.atomIndex, firstIndices [k]) ;
                int i = 0 ;
                for (int j = 0; j < coords.length; j ++)
                    if (coords [j] != 0) i = j ;
                if (i > maxdim) maxdim = i ;
            }
            // i starts at 0, so even all-zero vectors count as one dimension, and the result is at
            // least 1.
            return maxdim+1 ;
        }

	double [] getCoords (FragmentAtomFinalItem F, int coord) {
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		    return finalizedItem.getCoordinates () ;
		case 2:
		    // State 2 moves the item coordinates along row coord of directions, scaled by the
		    // solutions.
		    return V.add (finalizedItem.getCoordinates (), F.baseVectors.transformVector (F.spaceVectors.getRow (coord))) ;
		case 3:
		case 4:
		{
		    double [] g = new double [finalizedItem.dimension+F.extraRefinement.cols] ;
		    double [] h = finalizedItem.getCoordinates () ;
		    int i ;
		    for (i = 0; i < finalizedItem.dimension; i ++) g [i] = h [i] ;
		    // For state 4, coord 1 selects the copy with the appended components negated, and
		    // coord 0 the copy without. The same rule holds in getCoordsAt and getCoordsInto.
		    for (i = 0; i < F.extraRefinement.cols; i ++) g [finalizedItem.dimension+i] = (F.state==4&&coord==1?-1:1)*F.extraCoordinates [i] ;
		    return g ;
		}
		case 5:
		    // The last row of optimizedCoordinates is the center, matching the layout of
		    // getAtomsWithCenter.
		    return F.optimizedCoordinates [F.optimizedCoordinates.length-1] ;
            }
            // Any state other than 1 to 5 yields null.
            return null ;
        }
		
        // number of coordinates of the final item, -1 for an unknown state
	int coordCount (FragmentAtomFinalItem F) {
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		case 2:
		    return finalizedItem.dimension ;
		case 3:
		case 4:
		    return finalizedItem.dimension + F.extraRefinement.cols ;
		case 5:
		    return F.optimizedMetric.length ;
            }
            return -1 ;
	}

        double [] getCoordsAt (FragmentAtomFinalItem F, int coord, int atom)
        {
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		case 2:
		    return fragmentStore.getCoordinates (finalizedItem.atomIndex, firstIndices [atom]) ;
		case 3:
		case 4:
		{
		    double [] g = new double [finalizedItem.dimension+F.extraRefinement.cols] ;
		    double h [] = fragmentStore.coordinates [finalizedItem.atomIndex].getRow (firstIndices [atom]) ;
		    int i ;
		    for (i = 0; i < finalizedItem.dimension; i ++) g [i] = h [i] ;
		    for (i = 0; i < F.extraRefinement.cols; i ++) g [finalizedItem.dimension+i] = (F.state==4&&coord==1?-1:1)*F.extraRefinement.getValue (atom, i) ;
		    return g ;
		}
		case 5:
		    return F.optimizedCoordinates [atom] ;
            }
            return null ;
	}

        // coordinates of atom i taken from dim, extended by the spatial vector part of the final item
	double [] getCoordsInto (FragmentAtomFinalItem F, int x, int i, multiDim dim)
	{
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		case 2:
		{
		    double [] D = new double [finalizedItem.dimension] ;
		    double h [] = dim.getRow (i) ;
		    for (int k = 0; k < finalizedItem.dimension; k ++) D [k] = h [k] ;
		    return D ;
		}
		case 3:
		case 4:
		{
		    double [] g = new double [finalizedItem.dimension+F.extraRefinement.cols] ;
		    double h [] = dim.getRow (i) ;
		    int k ;
		    for (k = 0; k < finalizedItem.dimension; k ++) g [k] = h [k] ;
		    // x plays the role of coord in getCoords and selects the sign of the appended part.
		    for (k = 0; k < F.extraRefinement.cols; k ++) g [finalizedItem.dimension+k] = (F.state==4&&x==1?-1:1)*F.extraRefinement.getValue (i, k) ;
		    return g ;
		}
		case 5:
		    return F.optimizedCoordinates [i] ;
            }		
            return null ;
	}
	double [] getWeights (FragmentAtomFinalItem F)
	{
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		case 2:
		    return finalizedItem.baseGeometry.getVector () ;
		case 3:
		case 4:
		{
		    double [] g = new double [finalizedItem.dimension+F.extraRefinement.cols] ;
		    double h [] = finalizedItem.baseGeometry.getVector () ;
		    int i ;
		    for (i = 0; i < finalizedItem.dimension; i ++) g [i] = h [i] ;
		    // Weights of the appended components come from extraRefinement, so their length matches
		    // coordCount for states 3 and 4.
		    for (i = 0; i < F.extraRefinement.cols; i ++) g [finalizedItem.dimension+i] = F.extraRefinement.getComponent (i) ;
		    return g ;
		}
		case 5:
		    return F.optimizedMetric ;
            }		
            return null ;
	}
        FragmentAtomFuseItem getItem (int k) { return (FragmentAtomFuseItem)items.get (k) ;}

        public static void initSingleDim (double a, int N, double c [], multiDim p, double Z [])
        {
	    p.rows = N ;
	    p.cols = 1 ;
	    // The single component takes the sign of a.
	    if (a > 0) p.setComponent (0, 1) ;
	    else p.setComponent (0, -1) ;
	    double x0 = -1/(N+1)*Math.sqrt (Math.abs (a)) ;
	    Z [0] = Math.sqrt (Math.abs (a))+x0 ;
	    for (int j = 0; j < N; j ++)
		p.setValue (j, 0, x0) ;
        }

        public static void initTwoDim (double d, int N, double c [], multiDim p, double Z [])
        {
	    p.rows = N ;
	    p.cols = 2 ;
	    p.setComponent (0,  1) ;
	    p.setComponent (1, -1) ;
	    // For d near zero, the scale comes from the norm of c. Example: c = (3, 4) gives X = 25
	    // and x0 = sqrt(5) / 2, about 1.118.
	    if (Math.abs (d) < 1e-4)
	    {
		double X = 0 ;
		for (int i = 0; i < N; i ++) X += c [i] * c [i] ;
		double x0 = Math.sqrt (Math.sqrt (X)) / 2 ;
		double Q = d/(4*x0) ;
		Z [0] = +x0+Q ;
		Z [1] = +x0-Q ;
		for (int i = 0; i < N; i ++)
		{
		    p.setValue (i, 0, -(c[i]/(4*x0))) ;
		    p.setValue (i, 1, +(c[i]/(4*x0))) ;
		}
		return ;
	    }
	    double X = 0 ;
	    for (int i = 0; i < N; i ++) X += (c[i]-d)*(c[i]-d) ;
	    // Example: c = (3, 3) and d = 1 give X = 8 and x0 = 0.5 to the power 1/4, about 0.841, so
	    // Q is about 0.297.
	    double x0 = Math.sqrt (Math.sqrt ((X)/16)) ;
	    double Q = d/(4*x0) ;
	    Z [0] = Q+x0 ;
	    Z [1] = Q-x0 ;
	    for (int i = 0; i < N; i ++)
	    {
		p.setValue (i, 0, -(c[i]/(4*Q))) ;
		p.setValue (i, 1, +(c[i]/(4*Q))) ;
	    }
        }

	void dumpMolecule2 (String Fn, FragmentAtomFuseItem newitem, double [] coords, int [] a2m) {
		PrintStream O ;
		try
		{
			Molecule M2 = new Molecule () ;
			commands.molecule.molecule.clonecopy (M2) ;
			// Bonds are removed from the end, so the indices of bonds not yet visited stay valid.
			for (int i = M2.getBondCount ()-1; i >= 0; i --)
			{
				int atom1 = M2.indexOf (M2.getBond (i).getAtom1 ()) ;  //atom indices in M2's space
				int atom2 = M2.indexOf (M2.getBond (i).getAtom2 ()) ;  //atom indices in M2's space
				// A bond is kept only if both ends are fragment atoms or the center.
				if (atom1 != atomCount2 && atomMap [atom1] == -1 || atom2 != atomCount2 && atomMap [atom2] == -1)
					M2.removeEdge (M2.getBond (i)) ;
			}			
			// Opened in append mode, so repeated dumps accumulate in the same file.
			O = new PrintStream (new FileOutputStream (Fn, true)) ;
	 		double [] w = fragmentStore.getCoordinates (newitem.atomIndex, firstIndices [0]) ;
			double x = w [0] ;
			double y = w.length > 1 ? w [1] : 0 ;
			double z = w.length > 2 ? w [2] : 0 ;
			for (int j = 0; j < commands.molecule.atomCount; j ++)
			{
				MolAtom A = M2.getAtom (j) ;
				if (j != atomCount2 && atomMap [j] == -1)
				{
					A.setX (x) ;  // atoms outside the fragment are placed at the first fragment atom
					A.setY (y) ;
					A.setZ (z) ;
				}
				else
				{
					double [] q = null ;
					// a2m gives the offset of an atom's three consecutive values in the flat
					// coords array. An entry of -1 falls back to the stored coordinates.
					if (a2m != null && a2m [j] != -1)
					{
						q = new double [3] ; 
						q [0] = coords [a2m [j]  ] ;
						q [1] = coords [a2m [j]+1] ;
						q [2] = coords [a2m [j]+2] ;
					} else if (j == atomCount2)
						q = newitem.getCoordinates () ;
					else q = fragmentStore.getCoordinates (newitem.atomIndex, j) ;
					A.setX (q [0]) ;
					A.setY (q.length > 1 ? q [1] : 0) ;
					A.setZ (q.length > 2 ? q [2] : 0) ;
				} 
			}			
			M2.setDim (3) ;
			O.print (M2.toFormat ("mol")) ;
			O.close () ;
		} 
		catch (Exception E) 
		{
		}
	}

                public void writeFuseHtml(debugPrintout dbg, FragmentAtomFuseItem item, String name, String selection, String infostr, double[] dirs, int[] dims, MolAppletRecorder mapplet) {
            String s2 = null;
            int cols = 1, rows = 1;
            int hsize = 300, vsize = 300;
            int hoffs = 50, voffs = 120;
            int itemcount = 1, vrows = 1;
            // name becomes the JavaScript function name and the page and molfile names, so each
            // page needs its own. A new ID is generated when none is given.
            if (name == null) name = getNewStringID();

                    //write startpage html
            dbg.print("<script type=\"text/javascript\">\n");
            dbg.print("<!--\n");
            dbg.print("function NewWindow_"+name+"( ){\n");
            // With a single 300x300 cell the popup is 350 wide and 420 high.
            dbg.print("    MyExample=window.open(\""+name+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(cols*hsize+hoffs)+",height="+(vrows*vsize+voffs)+"\");\n");
            dbg.print("}\n");
            dbg.print("// -->\n");
            dbg.print("</script>\n");

                    dbg.print("<FORM>");
            dbg.print("<input type=\"button\" value=\""+"Show fusing atom"+"\" OnClick=\"NewWindow_"+name+"()\")\">");
            dbg.print("</FORM>");
            debugPrintHTML html = new debugPrintHTML("DEBUG/"+name+".html");

            html.printText("<CENTER>"+infostr+"</CENTER><BR>");
                    // The applet box is the cell grid plus a fixed margin: 322 by 342 for one
                    // cell.
                    html.printText("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(hsize*cols+22)+" HEIGHT="+(vsize*vrows+42)+">\n");

            html.printText("<param NAME=\"rows\" VALUE=\""+(rows)+"\">\n");
            html.printText("<param NAME=\"border\" VALUE=\"1\">\n");
            html.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            html.printText("<param NAME=\"cols\" VALUE=\""+(cols)+"\">\n");
            html.printText("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");

                    html.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");

                    html.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            html.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            html.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");

            html.printText("<param NAME=\"param\" VALUE=\":M:"+hsize+":"+vsize+":L:10\">\n");
            for (int cellindex=0;cellindex<itemcount;cellindex++)
                dumpMolecule2("DEBUG/"+name+"_conf.mol", item, dirs, dims);
            for (int cellindex=0;cellindex<itemcount;cellindex++) {
                // The caption is built once, from the first cell, and reused for every cell.
                if (s2 == null)
                    s2 = "D: "+item.dimension +" Mres="+item.d2res+" Ready: "+item.isReady();
                // The recorder receives the same file name and caption as the applet cell
                // parameter below.
                if (mapplet != null) mapplet.addRecord(name+"_conf.mol", selection, s2);
                        html.printText("<param NAME=\"cell"+cellindex+"\" VALUE=\"|"+name+"_conf.mol|"+s2+"\">\n");
                if (selection != null)
                    html.printText("<param NAME=\"selection"+cellindex+"\" VALUE=\""+selection+"\">\n");
            }

                    html.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            html.printText("</applet></CENTER>\n");

            html.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            html.close();
        }
                /**
                 * Writes one cell of a final as a full-molecule molfile and returns its coordinate
                 * count, or -1 on any failure.
                 */
                int saveConformerFile(String fname, FragmentAtomFinalItem item, int cell) {
                    int dim = -1;
                    try {
                        Molecule molecule = new Molecule();
                        commands.molecule.molecule.clonecopy(molecule);
                        // drop bonds to atoms that are not part of this fragment
                        for (int i=molecule.getBondCount()-1; i>=0; i--) {
                            // Bonds are visited from the highest index down, so removing one never
                            // shifts a bond not yet visited. A bond is kept only if each end is
                            // the fused atom atomCount2 or has a fragment mapping.
                            int i1 = molecule.indexOf(molecule.getBond(i).getAtom1());
                            int i2 = molecule.indexOf(molecule.getBond(i).getAtom2());
                            if ((i1 != atomCount2 &&  atomMap[i1]==-1) || (i2 != atomCount2 && atomMap[i2]==-1))
                                        molecule.removeEdge(molecule.getBond(i));
                        }
                        // The file is opened in append mode, so each call adds one more molfile to
                        // whatever it already holds.
                        PrintStream p = new PrintStream(new FileOutputStream(fname, true));
                    // write start file with all atoms
                        double[] coords0 = getCoordsAt(item, cell, 0);
                        // Fewer than three coordinates are padded with 0, so a 2-dimensional
                        // result is written flat in z.
                        double x0 = coords0[0];
                        double y0 = coords0.length > 1 ? coords0[1] : 0.;
                        double z0 = coords0.length > 2 ? coords0[2] : 0.;
                        for (int i=0; i<commands.molecule.atomCount; i++) {
                            MolAtom atom = molecule.getAtom(i);
                            // Atoms outside the fragment are kept but stacked on fragment atom 0
                            // of this cell. This keeps atom indices equal to the source
                            // molecule's.
                            if (i != atomCount2 && atomMap[i]==-1) {
                                atom.setX(x0);
                                atom.setY(y0);
                                atom.setZ(z0);
                                continue;
                            } else {
                                // The fused atom has no atomMap entry of its own, so its
                                // coordinates come from getCoords instead of getCoordsAt.
                                double[] coords = (i == atomCount2) ? getCoords(item, cell) : getCoordsAt(item, cell, atomMap[i]);
                                atom.setX(coords[0]);
                                atom.setY(coords.length > 1 ? coords[1] : 0.);
                                atom.setZ(coords.length > 2 ? coords[2] : 0.);
                            }
                        }
                        molecule.setDim(3);
                        p.print(molecule.toFormat("mol"));
                        // dim is set only after a complete write. Any exception makes the method
                        // return -1, which shows as D=-1 in the caption.
                        dim = coordCount(item);
                    } catch (Exception e) { }
                return dim;
            }
                /**
                 * The conformer index a final was built on, read from the item of its target atom.
                 */
                public int getTargetConformer(FragmentAtomFinalItem item) {
                    return getItem(item.targetAtom).atomIndex;
                }
                public void writeFinalsPage(debugPrintout dbg, String name, String selection) {
                    writeFinalsPage(dbg, null, name, selection);
                }
                public void writeFinalsPage(debugPrintout dbg, String name, String selection, String htmltitle) {
            String s2 = null;
            int cols = 1, rows = 1;
            int hsize = 300, vsize = 300;
            int hoffs = 50, voffs = 120;
            int mincols = 3, maxcols = 3, maxrows = 2;
            int itemcount, vrows = 1;
            itemcount = 0;
            for (int i=0; i<finalItemCount(); i++)
                itemcount += getFinal(i).getSelectionCount();
            // Worked layout for itemcount 7: rows = 7/3 + 1 = 3, vrows = min(3, 2) = 2, cols = 3.
            // The popup is then 3*300+50 = 950 wide and 2*300+120 = 720 high. For itemcount 2:
            // rows 1, vrows 1, cols 2.
            if (itemcount % mincols == 0)
                rows = (itemcount / mincols);
            else rows = (itemcount / mincols) + 1;
            vrows = maxrows;
            if (rows < maxrows) vrows = rows;
            cols = maxcols;
            if (itemcount < mincols) cols = itemcount;
            if (name == null) name = getNewStringID();

    //write startpage html
            dbg.print("<script type=\"text/javascript\">\n");
            dbg.print("<!--\n");
            dbg.print("function NewWindow_"+name+"( ){\n");
            dbg.print("    MyExample=window.open(\""+name+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(cols*hsize+hoffs)+",height="+(vrows*vsize+voffs)+"\");\n");
            dbg.print("}\n");
            dbg.print("// -->\n");
            dbg.print("</script>\n");
                    dbg.print("<FORM>");
            dbg.print("<input type=\"button\" value=\""+"Show finals"+"\" OnClick=\"NewWindow_"+name+"()\")\">");
            dbg.print("</FORM>");

            debugPrintHTML html = new debugPrintHTML("DEBUG/"+name+".html");
            html.printText("<CENTER>"+htmltitle+"</CENTER><BR>");
                    html.printText("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(hsize*cols+22)+" HEIGHT="+(vsize*vrows+42)+">\n");

            html.printText("<param NAME=\"rows\" VALUE=\""+(rows)+"\">\n");
            html.printText("<param NAME=\"border\" VALUE=\"1\">\n");
            html.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            html.printText("<param NAME=\"cols\" VALUE=\""+(cols)+"\">\n");
            html.printText("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");

                    html.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");

                    html.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            html.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            html.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");

            html.printText("<param NAME=\"param\" VALUE=\":M:"+hsize+":"+vsize+":L:10\">\n");
            // sampleid runs on across all finals, so cell indices and file names are consecutive.
            // Finals with 2 and 3 selections give cells 0 to 4, matching the itemcount summed
            // above.
            int sampleid = 0;
            for (int i=0; i<finalItemCount(); i++) {
                FragmentAtomFinalItem item = getFinal(i);
                for (int j=0; j<item.getSelectionCount(); j++) {
                    String fname = name+"_conf"+String.valueOf(sampleid)+".mol";
                    int dim = saveConformerFile("DEBUG/"+fname, item, j);

                    s2 = "Fin#: "+i+ " c: "+j+ " D="+dim + " targ.conf.: "+getTargetConformer(item);
                    html.printText("<param NAME=\"cell"+sampleid+"\" VALUE=\"|"+fname+"|"+s2+"\">\n");
                    if (selection != null)
                        html.printText("<param NAME=\"selection"+sampleid+"\" VALUE=\""+selection+"\">\n");
                    sampleid++;
                }
            }

                    html.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            html.printText("</applet></CENTER>\n");
            html.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            html.close();
        }
                FragmentAtomFinalItem newFinal(int targetatom) {
                    // The target item is marked ready before the final is created. The same holds
                    // for the two variants below.
                    getItem(targetatom).setReady(true);
                    FragmentAtomFinalItem item = new FragmentAtomFinalItem(targetatom);
    // now just push to array
                    finals.add(item);
                    return item;
                }
                FragmentAtomFinalItem newFinalWithMetric(int targetatom, multiDim mat, double[] metric, boolean manyconf) {
                    getItem(targetatom).setReady(true);
                    FragmentAtomFinalItem item = new FragmentAtomFinalItem(targetatom, mat, metric, manyconf);
    // now just push to array
                    finals.add(item);
                    return item;
                }
                FragmentAtomFinalItem newFinalFromDims(int targ, multiDim vectors, multiDim dims) {
                    getItem(targ).setReady(true);
                    FragmentAtomFinalItem item = new FragmentAtomFinalItem(targ, vectors, dims);
                    finals.add(item);
                    return item;
                }
        /**
         * Replaces the fragment's conformers with n new ones. Conformer i is built from final
         * targ[i] at choice conf[i]. Its positions come from the old conformer that final was
         * based on, and the placed atom atomCount2 is added.
         */
        void mergeFinals(int n, int[] targ, int[] conf, double[] denergy, debugPrintout debugwindow) {
            if (debugwindow != null) {
                debugwindow.beginSection("Merging finals");
                debugwindow.openTable();
                debugwindow.openRow();
                debugwindow.printBoldColSpanCell(1 + n, "Parameters:");
                    debugwindow.openRow();
                    debugwindow.printBoldCell("New conformer count:");
                    debugwindow.printColSpanCell(n, String.valueOf(n));
                debugwindow.openRow();
                    debugwindow.printBoldCell("Conformer:");
                    for (int i = 0; i < n; i++) {
                        debugwindow.printBoldCenteredCell(String.valueOf(i));
                    }
                debugwindow.openRow();
                    debugwindow.printBoldCell("Finalized atom:");
                    for (int i = 0; i < n; i++) {
                        debugwindow.printCell(String.valueOf(targ[i]));
                    }
                debugwindow.openRow();
                    debugwindow.printBoldCell("Choice:");
                    for (int i = 0; i < n; i++) {
                        debugwindow.printCell(String.valueOf(conf[i]));
                    }
                debugwindow.openRow();
                    debugwindow.printBoldCell("Denergy:");
                    for (int i = 0; i < n; i++) {
                        debugwindow.printCell(String.valueOf(denergy == null ? "N/A" : debugPrintout.formatDouble(denergy[i])));
                    }
                debugwindow.closeTable();
            }
            // From here on n never exceeds targ.length or conf.length. denergy, when given, must
            // still hold at least n entries.
            n = Math.min(targ.length, Math.min(conf.length, n));
            if (denergy != null) {
                fragmentStore.energies = new double[n];
                for (int i = 0; i < n; i++)
                    fragmentStore.energies[i] = denergy[i];
            }

            // Snapshot every old conformer's fragment coordinates before the loop below overwrites
            // fragmentStore.coordinates. New conformer i may read old conformer fconf after an
            // earlier iteration has already replaced slot fconf, so reading the live store would
            // mix old and new positions.
            int confcount = fragmentStore.counts[firstIndices[0]];
            multiDim[] lastvects = new multiDim[confcount];
            int[] lastdims = new int[confcount];
            for (int i = 0; i < lastvects.length; i++) {
                lastdims[i] = fragmentStore.coordCounts[i][firstIndices[0]];
                lastvects[i] = new multiDim(firstIndices.length, fragmentStore.coordCounts[i][firstIndices[0]]);
                for (int j = 0; j < firstIndices.length; j++) {
                    lastvects[i].setRow(j, fragmentStore.getCoordinates(i, firstIndices[j]));
                    // A dimension mismatch among fragment atoms is only reported. The merge still
                    // goes on.
                    if (lastdims[i] != fragmentStore.coordCounts[i][firstIndices[j]])
                        System.err.println("CONSISTENCY: merge dimensionality incosistence");
                }
            }
            for (int i = 0; i < n; i++) {
                if (debugwindow != null) {
                    debugwindow.printRule();
                    debugwindow.println("Place new conformer # " + i);
                }
                        // targ[i] indexes the finals list and conf[i] picks one of that final's
                        // conformations. fconf is the old conformer the final was built on, as
                        // returned by getTargetConformer.
                        FragmentAtomFinalItem fin = getFinal(targ[i]);
                        int fconf = getItem(fin.targetAtom).atomIndex;
            // Always take the old position from the snapshot, never from fragmentStore, for the
            // reason given where lastvects is filled.
            multiDim oldpos = lastvects[fconf];
            multiDim newpos = fragmentStore.coordinates[i];
            int oldlen = lastdims[fconf];
            int newlen = coordCount(fin);

            if (debugwindow != null) {
                debugwindow.println("Old target dimensionality "+oldlen);
                debugwindow.println("New dimensionality "+newlen);
                debugwindow.println("Atom under place "+atomCount2);
            }
                        //set new coords
                        newpos.setRow(atomCount2, getCoords(fin, conf[i]));
                        // The placed atom and each fragment atom end up with n conformers, each
                        // holding newlen coordinates.
                        fragmentStore.coordCounts[i][atomCount2] = newlen;
                        fragmentStore.counts[atomCount2] = n;
                        //set new metric
                        double[] finmetric = getWeights(fin);
            if (debugwindow != null) {
                debugwindow.println("Final metric:");
                debugwindow.printVector(finmetric);
                }

            // Only the first newlen metric components are stored, so finmetric must have at least
            // newlen entries.
            for (int j = 0; j < newlen; j++) {
                fragmentStore.setMetric(i, atomCount2, j, finmetric[j]);
            }
            for (int j = 0; j < firstIndices.length; j++) {
                int atn = firstIndices[j];
                // The chosen conformation's coordinates for fragment atom j are derived from the
                // old position matrix and written into new conformer i.
                double[] lastcoords2 = getCoordsInto(fin, conf[i], j, oldpos);
                for (int k = 0; k < newlen; k++) {
                    fragmentStore.coordinates[i].setValue(atn, k, lastcoords2[k]);
                    fragmentStore.setMetric(i, atn, k, finmetric[k]);
                }
                fragmentStore.coordCounts[i][atn] = newlen;
                fragmentStore.counts[atn] = n;
            }
            }
            if (debugwindow != null)
                debugwindow.endSection();
        }
                public static class FinalDescriptorArray {
                        FinalDescriptor[] descriptors = null;
                        int count = -1;

                        /**
                         * A null denergy stores -1 in every descriptor.
                         */
                        public FinalDescriptorArray(int n, int[] targ, int[] conf, int[] denergy) { // denergy can be null
                                descriptors = new FinalDescriptor[n];
                                for (int i = 0; i < n; i++) {
                                        descriptors[i] = new FinalDescriptor(targ[i], conf[i], denergy == null ? -1 : denergy[i]);
                                }
                                count = n;
                        }
                        /**
                         * One descriptor per selection of every final, in order. Finals with 2 and
                         * 1 selections give (0,0), (0,1), (1,0).
                         */
                        public FinalDescriptorArray(FragmentAtomFuseStore fuseStore) {
                                // find all finals
                            int n = 0;
                            for (int i=0; i< fuseStore.finalItemCount(); i++)
                                    n += fuseStore.getFinal(i).getSelectionCount();
                            int j = 0;
                            descriptors = new FinalDescriptor[n];
                            for (int i=0; i< fuseStore.finalItemCount(); i++)
                                for (int k=0; k<fuseStore.getFinal(i).getSelectionCount(); k++)
                                    descriptors[j++] = new FinalDescriptor(i, k, -1);
                            count = j;
                        }

                                /**
                                 * Returns false at the first torsion that differs by more than 20
                                 * degrees between the two coordinate sets.
                                 */
                                boolean checkDihedrals(double[][] coords1, double[][] coords2, int[][] dihedralcandidates, int[][] related2, debugPrintout dbg) {
                                int i1, i2, i_1, i_2;
                                double fi1, fi2, dfi;
                                for (int i = 0; i < dihedralcandidates.length; i++) {
                                        i1 = dihedralcandidates[0][i];
                                        i2 = dihedralcandidates[1][i];
                                        for (int i__1 = 0; i__1 < related2[i1].length; i__1 = i__1 + 1) {
                                                i_1 = related2[i1][i__1];
                                                for (int i__2 = 0; i__2 < related2[i2].length; i__2 = i__2 + 1) {
                                                        i_2 = related2[i2][i__2];
                                                        // A torsion needs four distinct atoms, so a pair of
                                                        // outer neighbours that is the same atom is skipped.
                                                        if (i_1 != i_2) {
                                                                fi1 = WishListItem.torsionOf(coords1[i_1], coords1[i1], coords1[i2], coords1[i_2]);
                                                                fi2 = WishListItem.torsionOf(coords2[i_1], coords2[i1], coords2[i2], coords2[i_2]);
                                                                // Bring the difference into (-180, 180]. fi1 = 170
                                                                // and fi2 = -170 give 340, which becomes -20.
                                                                dfi = (fi1 - fi2);
                                                                while (dfi > 180) dfi -= 360;
                                                                while (dfi < -180) dfi += 360;
                                                                if (dfi > 20.) {
                                                                        if ((dbg != null) && dbg.enabled)
                                                                                dbg.println("Failed dihedral: "+ i_1 +"-"+ i1+"-"+ i2+"-"+i_2+" fi1: "+fi1+" fi2: "+fi2+" dfi "+dfi);
                                                                        return false;
                                                                }
                                                        }
                                                }
                                        }
                                }
                                return true;
                        }
                        /**
                         * The slot is left null until compact() closes the gap.
                         */
                        void removeEntry(int pos) {
                                descriptors[pos] = null;
                        }
                        void compact() {
                                // remove null pointers
                                int j0, j1;
                                // Shift non-null entries down over the gaps, keeping their order.
                                // [A, null, B, null, C] with count 5 becomes [A, B, C] with count
                                // 3.
                                for (j0 = 0, j1 = 0; j1 < count; ) {
                                        while ((j0 < count) && (descriptors[j0] != null))
                                                j0++;
                                        j1 = j0;
                                        while ((j1 < count) && (descriptors[j1] == null))
                                                j1++;
                                        if (j1 < count) {
                                                descriptors[j0] = descriptors[j1];
                                                descriptors[j1] = null;
                                        }
                                }
                                count = j0;
                        }
                        /**
                         * Compares the distance between two points in the new and the old
                         * coordinates. More than 2% relative change fails.
                         */
                        boolean checkDistances2(double[] new1, double[] new2, double[] old1, double[] old2, boolean isAromatic, StringBuffer debugstring) {
                        double x, dnew, dold, dd;
                        double a2;
                        x = new1[0] - new2[0]; a2 = x*x;
                        x = new1[1] - new2[1]; a2 += x*x;
                        x = new1[2] - new2[2]; a2 += x*x;
                        dnew = Math.sqrt(a2);

                        x = old1[0] - old2[0]; a2 = x*x;
                        x = old1[1] - old2[1]; a2 += x*x;
                        x = old1[2] - old2[2]; a2 += x*x;
                        dold = Math.sqrt(a2);

                        // Non-aromatic pairs are always compared. Aromatic pairs are compared only
                        // when either distance is under 4.
                        if (!isAromatic || dnew < 4. || dold < 4.) {
                                // dd is the deviation in parts per thousand of the larger
                                // distance. dnew 2.0 and dold 2.05 give 1000*0.05/2.05 ≈ 24.4,
                                // which exceeds 20 and fails. Two zero distances give NaN, which
                                // never exceeds 20 and so passes.
                                dd = 1000. * Math.abs(dnew - dold) /
                                                               Math.max(dnew, dold) ;
                                // maximum deviation 2%
                                if (dd > 20.) {
                                        if (debugstring != null) {
                                                debugstring.append("da:"+debugPrintout.formatDouble(dnew)+" db:"+debugPrintout.formatDouble(dold)+" dev: "+debugPrintout.formatDouble(dd));
                                        }
                                        return false;
                                }
                            }
                        return true;
                }

                        // returns false if the fourth point lies nearly in the plane of the first three
                        public static boolean selectBasisPoints(double[][] points, IntegerBuffer p1, IntegerBuffer p2, IntegerBuffer p3, IntegerBuffer p4) {
                                // Starting at -1 makes the first pair win even at zero distance,
                                // so p1 and p2 are always set when there are at least two points.
                                double l = -1;
                                int i0 = 0;
                                int i1 = 0;

                                for (int i = 0; i < points.length; i++)
                                        for (int j = i + 1; j < points.length; j++) {
                                                double l2 = (V.sqNorm(V.subtract(points[i], points[j])));
                                                if (l2 > l) {
                                                        l = l2; i0 = i; i1 = j;
                                                }
                                        }
                                p1.value = i0;
                                p2.value = i1;
                                double[] s = V.subtract(points[p2.value], points[p1.value]);
                                // s keeps its length for the cross product below. s1 is its unit
                                // vector.
                                double d = 1 / Math.sqrt(V.sqNorm(s));
                                double[]s1 = V.scale(d, s);
                                // search for p3
                                    l = -1.;
                                int i3 = -1;
                                double[] v3 = null;
                                for (int i = 0; i < points.length; i++)
                                    if (i != p1.value && i != p2.value) {
                                        double[] v1 = V.subtract(points[i], points[p1.value]);
                                          // l2 := norm(v1,2)^2 - (scalar(v1,s1))^2
                                        double l2 = V.sqNorm(v1) - sqr(V.dot(s1, v1));
                                        if (l2 > l) {
                                                l = l2;
                                                i3 = i;
                                                v3 = v1;
                                        }
                                }
                                p3.value = i3;
                                // p3 with maximal distance from line 1-2
                            // normal to plane 1-2-3
                            double[] s2 = V.cross(s, v3);
                            // Unit normal of the plane through p1, p2 and p3, the point farthest
                            // from the line through the first two.
                            d = 1 / Math.sqrt(V.sqNorm(s2)); //normalize it
                            s2 = V.scale(d, s2);
                                    // now select the point whose direction deviates most from this plane
                            int i4 = -1;
                            l = 0.;
                                    for (int i = 0; i < points.length; i++)
                                            if (i != p1.value && i != p2.value && i != p3.value) {
                                                    double[] v1 = V.subtract(points[i], points[p1.value]);
                            // This is the |cosine| between the plane normal and the unit direction
                            // to point i, which is the sine of its elevation out of the plane. The
                            // 0.005 limit is about 0.29 degrees.
                            double d2 = Math.abs(V.dot(s2, V.scale(1 / Math.sqrt(V.sqNorm(v1)), v1)));
                            if ( d2 > l) {
                                l = d2; i4 = i;
                            }
                                            }
                                // With fewer than four points no candidate exists, i4 stays -1, l
                                // stays 0 and the method returns false.
                                p4.value = i4;
                            return l > 0.005;
                        }
    		
    		/**
    		 * True only if dihedrals match, the basis parity does not flip, and every atom pair
    		 * passes checkDistances2. p2 must be indexed like p1.
    		 */
    		boolean checkAllPairs(double p1[][], double p2[][], int bonds[][], int allNeighbors[][], boolean alteredGeom, debugPrintout dt) {
				

    			IntegerBuffer a1 = new IntegerBuffer();
    			IntegerBuffer a2 = new IntegerBuffer();
    			IntegerBuffer a3 = new IntegerBuffer();
    			IntegerBuffer a4 = new IntegerBuffer();
    			
    			if (!checkDihedrals(p1,p2, bonds, allNeighbors, dt)) {
    				if (null != dt && dt.enabled) {
    					dt.println("Dihedrals failed.");
    				}
    				return false;
    			}
    			
    			
    			if (selectBasisPoints(p1, a1, a2, a3, a4)) {						
					//check for parity 

					double v1 = WishListItem.tripleProduct(p1[a1.value], p1[a2.value], p1[a3.value], p1[a4.value]);
					double v2 = WishListItem.tripleProduct(p2[a1.value], p2[a2.value], p2[a3.value], p2[a4.value]);
					if (null != dt && dt.enabled) {
						dt.println("The big tetrahedron: "+a1.value +" "+ a2.value +" "+ a3.value +" "+ a4.value);
						dt.println("General parities: "+ v1 +" "+ v2);
					}
					// Triple products of opposite sign mean the basis tetrahedron is mirrored. A
					// product just below zero, down to -0.1, is tolerated so a nearly flat basis
					// does not reject a match. Without basis points this check is skipped.
					if (v1*v2 < -0.1) {
						return false;
					}
				}
				//finally, check distances!
				for (int i1 = 1; i1< p1.length; i1++) {
					// Each unordered pair is checked once, i2 < i1.
					for (int i2 = 0; i2 < i1; i2++) {
						
						// A message buffer is only built when debug output is on; otherwise
						// checkDistances2 gets null.
						StringBuffer msg = (null != dt && dt.enabled) ? new StringBuffer() : null;
						if (
							!checkDistances2( p1[i1], p1[i2], p2[i1], p2[i2],alteredGeom,msg)
						){
							if (null != msg) {
								dt.println("Mismatch. a1: "+i1+" a2: "+i2+" "+msg.toString());
							}
							return false;
						}
					}
				}
										

    			return true;
    		}

			public void removeDuplicatesWithStopper(FragmentAtomFuseStore fs, myMolecule allat, debugPrintout dt, String s, boolean alteredGeom) {
				if (null != OPT_stoppper_equivalences) OPT_stoppper_equivalences.start();
				removeDuplicates2(fs,  allat,  dt, s, alteredGeom);
				if (null != OPT_stoppper_equivalences) OPT_stoppper_equivalences.stop();
			}
			//try to remove duplicates by using grinv numbers
			void removeDuplicates2(FragmentAtomFuseStore fs, myMolecule allat, debugPrintout dt, String s, boolean alteredGeom) {
				boolean printFlag = false;
				if (null != dt && dt.enabled) {
				   printFlag = true;	
				   dt.printCentered("Remove duplicate structures");
				   dt.beginSection("Set up Grinv groups");
				   
				   allat.writeHtmlViewer(
						 myMolecule.toMolecule(allat),
						 dt,
						 null,
						 "Show fragment",
						 "msg",
						 null
					);
				}
				int[] openingValues = fs.getAtomsWithCenter();
				int grInvTmp[] = new int[openingValues.length];
				int grinvClasses = 0;
				int grinvClassCount[] = new int[openingValues.length];
				
				// A size mismatch is only reported; the method carries on with arrays sized from
				// openingValues.
				if (allat.atomCount!= openingValues.length) System.err.println("Consistency error in removeDuplicates()");
				// Atoms are grouped by equal atomDegrees value, classes in order of first
				// appearance; for values 1,3,1,2 this gives classes 1,3,2 with counts 2,1,1.
				for (int i = 0; i< allat.atomCount; i++) {
					int j = 0;
					for (; j< grinvClasses && grInvTmp[j] != allat.atomDegrees[i]; j++);
					if (j<grinvClasses) {
						grinvClassCount[j]++;						
					}else {
						grinvClasses++;
						grinvClassCount[j]++; 
						grInvTmp[j] = allat.atomDegrees[i];
					}
				}
				// Counts are reset to 0 to serve as fill cursors in the next pass, which brings
				// them back to the group sizes.
				int eqGroups[][] = new int[grinvClasses][];
				for (int i = 0; i< grinvClasses; i++) {
					eqGroups[i] = new int[grinvClassCount[i]]; 
					grinvClassCount[i]=0;
				}
				for (int i = 0; i< allat.atomCount; i++) {
					int j = 0;
					for (; j< grinvClasses && grInvTmp[j] != allat.atomDegrees[i]; j++);
					if (j<grinvClasses) {
						eqGroups[j][grinvClassCount[j]++] = i;						
					}else {
						//error here!!
						System.err.println("Error in handling grinv groups.");
					}
				}
				if (printFlag) {	
					dt.printBold("Eqgroups before sort");
					dt.openTable();
					dt.openRow();
					dt.printBoldCenteredCell("Group#");
					dt.printBoldCenteredCell("Atoms in group");
					for (int i = 0; i< grinvClasses; i++) {
						dt.openRow();
						dt.printBoldCenteredCell(""+i);
						String line = "";
						for (int j = 0; j< grinvClassCount[i]; j++) {
							line += eqGroups[i][j]+" ";
						}
						dt.printCell(line);
					}
					dt.closeTable();					
			   }
				
	
				//fill in atom2eqgroup!
				int atom2eqgroup[] = new int[allat.atomCount];
				for (int i = 0; i< eqGroups.length; i++) {
					for (int j = 0; j< eqGroups[i].length; j++) {
						atom2eqgroup[eqGroups[i][j]] = i;
					}
				}
				
				if (printFlag) {
					dt.printBold("Atom to EQgroup association");
					dt.openTable();
					dt.openRow();
					dt.printBoldCenteredCell("Atom");
					for (int i = 0; i< allat.atomCount; i++) 
						dt.printCenteredCell(""+i);
					dt.openRow();
					dt.printBoldCenteredCell("EQgroup");
					for (int i = 0; i< allat.atomCount; i++) 
						dt.printCenteredCell(""+atom2eqgroup[i]);
					dt.closeTable();
			    }
				
				//now we set up intergroup connections
				int[][] eqGroupsBonds = new int[eqGroups.length][eqGroups.length];
				//4 for a bond, 2 for a 1-3 connection, 1 for a 1-4 connection
				for (int i = 0; i< allat.bondCount; i++) {
					int ca1 = allat.bondAtoms[0][i];
					int ca2 = allat.bondAtoms[1][i];
					int cea1 = atom2eqgroup[ca1];
					int cea2 = atom2eqgroup[ca2];
					// Bonds are written with plain assignment before the 1-3 and 1-4 passes OR in
					// their bits, so the bond value 4 is never lost; moving this loop after them
					// would wipe bits 2 and 1.
					if (cea1!=cea2) { eqGroupsBonds[cea1][cea2]=eqGroupsBonds[cea2][cea1]=4;}
				}
				
				for (int i = 0; i< allat.atomCount; i++) {
					for (int j = 0; j< allat.neighbors[i].length; j++) {
						int ca1 = atom2eqgroup[allat.neighbors[i][j]];
						for (int k = j+1; k< allat.neighbors[i].length; k++) {
							int ca2 = atom2eqgroup[allat.neighbors[i][k]];
							if (ca1 !=ca2) { eqGroupsBonds[ca1][ca2] |=2; eqGroupsBonds[ca2][ca1] |=2;}
						}
					}
				}
				
				// Neighbor lists of both bond ends are crossed, so bonded and 1-3 pairs can also
				// pick up bit 1.
				for (int i = 0; i< allat.bondCount; i++) {
					int a1 = allat.bondAtoms[0][i];
					int a2 = allat.bondAtoms[1][i];
					for (int j = 0; j< allat.neighbors[a1].length; j++) {
						int ca1 = atom2eqgroup[allat.neighbors[a1][j]];
						for (int k = 0; k< allat.neighbors[a2].length; k++) {
							int ca2 = atom2eqgroup[allat.neighbors[a2][k]];
							if (ca1 !=ca2) { eqGroupsBonds[ca1][ca2] |=1; eqGroupsBonds[ca2][ca1] |=1;}
						}
					}
				}
				if (printFlag) {
					dt.printBold("EQgroups bond matrix");
					dt.openTable();
					dt.openRow();
					dt.printBoldCenteredCell("");
					for (int i = 0; i< eqGroups.length; i++) 
						dt.printCenteredCell(""+i);
					for (int i = 0; i< eqGroups.length; i++) {	
						dt.openRow();
						dt.printCenteredCell(""+i);
						for (int j = 0; j< eqGroups.length; j++) 
							dt.printCenteredCell(""+eqGroupsBonds[i][j]);
					}
					dt.closeTable();
			    }
				
				int eqGroupsOld2NewIndex[] = new int[eqGroups.length];
				int eqGroupsOld2NewIndexDone = 0;
				boolean[] eqGroupsNewIndexFlags = new boolean[eqGroups.length];
				//first add single-atom groups
				for (int i = 0; i< eqGroups.length; i++) {
					eqGroupsNewIndexFlags[i]=false;
					if (eqGroups[i].length == 1) {		
						eqGroupsNewIndexFlags[i]=true;
						eqGroupsOld2NewIndex[eqGroupsOld2NewIndexDone++] = i;
					}
				}
				
				//then add the group most strongly connected to the groups already placed, preferring smaller groups
				while(eqGroupsOld2NewIndexDone<eqGroups.length) {
					//find an anchor group
					int anchor = -1;
					int lowestGCID = 9999;
					int groupStrength = -1;
					for (int j = 0; j< eqGroups.length; j++) {
						if (!eqGroupsNewIndexFlags[j]) {		
							int groupCID = eqGroups[j].length;
							int myGroupStrength = 0;
					        for (int i = 0; i< eqGroupsOld2NewIndexDone; i++) {
								if (eqGroupsBonds[j][eqGroupsOld2NewIndex[i]] > myGroupStrength) myGroupStrength = eqGroupsBonds[j][eqGroupsOld2NewIndex[i]]; 
							}
							if (myGroupStrength > groupStrength || ( (myGroupStrength == groupStrength) && ( lowestGCID > groupCID) ) ){
								groupStrength = myGroupStrength;
								lowestGCID = groupCID;
								anchor = j;
							}
						}
						
					}
					eqGroupsNewIndexFlags[anchor]=true;	
					eqGroupsOld2NewIndex[eqGroupsOld2NewIndexDone++] = anchor;
				}
				
				//now we have a new order, create new eq groups according to this. 
				int eqGroupsNew[][] = eqGroups;
				int eqGroupsNew2[] = grinvClassCount;
				eqGroups = new int[eqGroupsNew.length][]; 
				grinvClassCount = new int[grinvClassCount.length];
				
				for (int i = 0; i<eqGroups.length; i++) {
					eqGroups[i] = eqGroupsNew[eqGroupsOld2NewIndex[i]];
					grinvClassCount[i]  = eqGroupsNew2[eqGroupsOld2NewIndex[i]];
				}
				
				if (printFlag) {					
					dt.printBold("Eqgroups after sort");
					dt.openTable();
					dt.openRow();
					dt.printBoldCenteredCell("Group#");
					dt.printBoldCenteredCell("Atoms in group");
					for (int i = 0; i< grinvClasses; i++) {
						dt.openRow();
						dt.printBoldCenteredCell(""+i);
						String line = "";
						for (int j = 0; j< grinvClassCount[i]; j++) {
							line += eqGroups[i][j]+" ";
						}
						dt.printCell(line);
					}
					dt.closeTable();		
					dt.endSection();
			    }

				//now the starting groups are loaded in!
				
				int[][] permutationTable =  new int[grinvClasses][];
				// permutationTable[k][l] is the index, within group k, of the atom of i matched to
				// atom eqGroups[k][l] of j; each finished row is a permutation of 0..length-1.
				for (int i = 0; i< grinvClasses; i++) { 
					permutationTable[i] = new int[grinvClassCount[i]];
				}
				
				// Each later entry i is compared with every earlier entry j; only non-null pairs
				// whose energies differ by less than 10.0 are checked. p1 is built once per i.
				for (int i=1; i<count; i++) {
					FragmentAtomFinalItem fafi = null;
					double[][] p1 = null;
					for (int j=0; j<i; j++) {
						if (descriptors[i]!=null && descriptors[j]!=null) {//not null final descriptors!						
							if (Math.abs(descriptors[i].energy - descriptors[j].energy) < 10.0) {
								if (fafi == null) {
									fafi = fs.getFinal(descriptors[i].finalNo);
									p1= fs.buildPoints3D(fafi, descriptors[i].selection);
								}
								double p2[][] = fs.buildPoints3D(fs.getFinal(descriptors[j].finalNo), descriptors[j].selection);
								String name = "Comp: "+i+"-"+j;
								if (printFlag) {
									dt.beginSection(name);
								}
								boolean equalFlag = false, goOn = true;
								int gp = 0, gep = 0;
								permutationTable[gp][gep]=0;
								
								//check permutations
								if (null != Clean3D.cleanCanceller) {        						 
									// Returning on cancellation skips compact() at the end.
									if (Clean3D.cleanCanceller.isCancelled()) {
										return;
									}       						
								}
								
								// Depth-first search over per-group permutations. Each new pair
								// (atom of i, atom of j) is accepted only if its distances to
								// every pair fixed earlier agree in p1 and p2, so a mismatch
								// prunes all permutations sharing that prefix.
								while (goOn) {
									boolean goOn2 = true, equalFlag2 = false;
									while (goOn2) {
										if (null != Clean3D.cleanCanceller) {        						 
											if (Clean3D.cleanCanceller.isCancelled()) {
												return;
											}       						
										}
										if (printFlag) {	
											dt.printBold("Check permutation at gp="+gp+" gep="+gep);
											dt.openTable();
											dt.openRow();
											dt.printBoldCell("EQgroup #");
											for (int k = 0; k<=gp; k++)  {
												dt.printBoldColSpanCell((k==gp) ? (gep+1) : (permutationTable[k].length), ""+k);
											}												
											dt.openRow();
											dt.printBoldCell("Atom in i");
											for (int k = 0; k<=gp; k++)  {
												for (int l = 0; l< ((k==gp)?(gep+1):permutationTable[k].length); l++) {
													dt.printCenteredCell(""+eqGroups[k][permutationTable[k][l]]);
												}
											}
											dt.openRow();
											dt.printBoldCell("Atom in j");
											for (int k = 0; k<permutationTable.length; k++)  {
												for (int l = 0; l< ((k==gp)?(gep+1):permutationTable[k].length); l++) {
													dt.printCenteredCell(""+eqGroups[k][l]);
												}
											}
											dt.closeTable();
							        	}
										equalFlag2 = true;
										int a1i = eqGroups[gp][permutationTable[gp][gep]];
										int a1j = eqGroups[gp][gep];
										int k1 = 0;
										
			
										// Within the current group only positions before gep are
										// compared, which excludes the new atom itself; at (0,0)
										// nothing is compared and the first pair always passes.
										for (; equalFlag2 && k1<=gp; k1++) {
											for (int l1 = 0; equalFlag2 && l1 < ((k1==gp)?(gep):permutationTable[k1].length); l1++) {
												int a2i = eqGroups[k1][permutationTable[k1][l1]];
												int a2j = eqGroups[k1][l1];
			
												StringBuffer msg = (printFlag) ? (new StringBuffer()) : null; 
												if (
													!checkDistances2( p1[a1i], p1[a2i], p2[a1j], p2[a2j], alteredGeom, msg )
													) {
													equalFlag2 = false;
													if (null != msg) {
														dt.println("Mismatch. a1i: "+a1i+" a2i: "+a2i+" a1j: "+a1j+" a2j: "+a2j+" "+msg.toString());
													}
							        			}											
											}
										}
			
										if (!equalFlag2) {
											goOn2=false; 
										}else {
			
											if (gp==permutationTable.length-1 && gep== permutationTable[gp].length-1) {
												//passed it all. compare permutated atoms from p1 vs p2 now!
												goOn2=false; equalFlag = true;
											}else {
												//start the next group, or advance within the current one
												if (gep== permutationTable[gp].length-1) {
													gp++;
													gep = 0;
													permutationTable[gp][gep]=0;
													
												}else {
													gep++;
													permutationTable[gp][gep]=0;
													//skip values already used in this group
													boolean valid = false;
													while (!valid) {
														valid = true;
														for (int j1 = 0; j1<gep; j1++) {
															if (permutationTable[gp][gep]==permutationTable[gp][j1]) {valid = false; permutationTable[gp][gep]++;break;}
														}
													}	
												}
												
											}
										}
									}
			
									if (null != Clean3D.cleanCanceller) {        						 
										if (Clean3D.cleanCanceller.isCancelled()) {
											return;
										}       						
									}
			
									if (equalFlag) {
										if (printFlag) {
											dt.printRule();
											dt.println("Entering deep check");
											dt.println("Permutation table:");
											dt.openTable();
											dt.openRow();
											dt.printBoldCell("EQgroup #");
											for (int k = 0; k<permutationTable.length; k++)  {
												dt.printBoldColSpanCell(permutationTable[k].length, ""+k);
											}
											dt.openRow();
											dt.printBoldCell("Atom in i");
											for (int k = 0; k<permutationTable.length; k++)  {
												for (int l = 0; l< permutationTable[k].length; l++) {
													dt.printCenteredCell(""+eqGroups[k][permutationTable[k][l]]);
												}
											}
											dt.openRow();
											dt.printBoldCell("Atom in j");
											for (int k = 0; k<permutationTable.length; k++)  {
												for (int l = 0; l< permutationTable[k].length; l++) {
													dt.printCenteredCell(""+eqGroups[k][l]);
												}
											}
											dt.closeTable();
										}
										//map each atom of j to its permuted atom of i
										int[] atomMap = new int[p1.length];
										for (int k = 0; k< atomMap.length; k++) {
											atomMap[k] = k;
										}
										for (int k = 0; k<permutationTable.length; k++)  {
											for (int l = 0; l< permutationTable[k].length; l++) {
												atomMap[eqGroups[k][l]] = eqGroups[k][permutationTable[k][l]];
											}
										}
										double[][] p1Permuted = new double[p1.length][];
										for (int k = 0; k< p1.length; k++) {
											p1Permuted[k] = p1[atomMap[k]];
										}
										// Distances alone cannot tell a structure from its mirror
										// image, so a full distance match is followed by the
										// dihedral and parity check; only when that also passes is
										// the search stopped.
										if (checkAllPairs(p1Permuted, p2, allat.bondAtoms, allat.neighbors, alteredGeom, dt)) {
											goOn = false;break;
										}
										equalFlag = false;
									}
			
									if (null != Clean3D.cleanCanceller) {        						 
										if (Clean3D.cleanCanceller.isCancelled()) {
											return;
										}       						
									}
			
									//advance to the next permutation, stepping back to earlier positions when needed
									boolean nextFound = false, exhausted = false;
									
									// Steps to the next permutation: try a larger unused value at
									// the current position, else step back one position, crossing
									// into the previous group's last position. Positions left
									// behind keep stale values, which are reset to 0 when reached
									// again.
									while (!nextFound && !exhausted) {
										if (null != Clean3D.cleanCanceller) {        						 
											if (Clean3D.cleanCanceller.isCancelled()) {
												return;
											}       						
										}
										boolean nextInside = true, nextInside2;
										do {
											nextInside2 = false;
											// The last position of a group is never raised on its
											// own, because the values before it leave only one
											// choice for it.
											nextInside = nextInside && gep<permutationTable[gp].length-1 && permutationTable[gp][gep]<permutationTable[gp].length-1;
											if (nextInside) {
												nextInside2 = true;
												permutationTable[gp][gep]++;											
												for (int j1 = 0; j1<gep; j1++) {
													if (permutationTable[gp][j1]==permutationTable[gp][gep]) {nextInside2 = false;break;}
												}
											}
										} while (!nextInside2 && nextInside);
										if (nextInside) {
											nextFound = true;
										}else if (gp==0 &&gep== 0) {
											// Position (0,0) cannot advance, so every permutation
											// has been tried and the pair is not a duplicate.
											exhausted = true;
										}else if (gep== 0) {
											gp--;
											gep = permutationTable[gp].length-1;
										}else {
											gep--;
										}
			
									}
									if (null != Clean3D.cleanCanceller) {        						 
										if (Clean3D.cleanCanceller.isCancelled()) {
											return;
										}       						
									}
									if (exhausted) {
				        				equalFlag = false;
				        				break;
				        			}
			
								}
								
								if (null != Clean3D.cleanCanceller) {        						 
									if (Clean3D.cleanCanceller.isCancelled()) {
										return;
									}       						
								}
			
								// The later entry i is the one removed, so the earlier entry j is
								// kept.
								if (equalFlag) { //entry i duplicates entry j, remove it
			        				if (printFlag) {
			        					dt.printCentered(" MATCH");										
			        					name += "MATCH, remove "+i;
			        					
			        				}
			        				removeEntry(i);
			        			}
			
			        			if (printFlag) {
			        				if (equalFlag) {
			        					dt.endSectionLabel(name);
			        				}else {
			        					dt.endSection();
			        				}
			        			}
								
							}
						}
						
					}
				}
				if (printFlag) {					
					dt.println("End of eqcheck");
					for (int tmpI = 0; tmpI< count; tmpI++) {
						dt.println("descriptors[ "+tmpI+" ] is "+(descriptors[tmpI] == null ? "null" : "not null"));
					}
		    	}
				
				

				compact();

				
			}
			
			public void fillProximityFlags(FragmentAtomFuseStore fs, myMolecule allat, debugPrintout dt) {
				// A disabled printer is turned into null, so later checks only need to test for
				// null.
				if (dt !=null && !dt.enabled) dt = null;
				if (null !=dt) {
					dt.printBold("Fill proximity OK fields");        						
				}
				
				//mark atom pairs sharing a common neighbor (1-3 pairs)
				boolean[][] isJoined13 = new boolean[allat.atomCount][allat.atomCount];
				int[][] bndPartners = allat.getNeighbours();
				for (int ba = 0; ba< allat.atomCount; ba++) {
					for (int ia1 = 0; ia1< bndPartners[ba].length; ia1++) {
						for (int ia2 = 0; ia2< bndPartners[ba].length; ia2++) {
							isJoined13[bndPartners[ba][ia1]][bndPartners[ba][ia2]] = true;
						}
					}
				}
				
				// Every entry below count is dereferenced without a null check, so none may be
				// null here.
				for (int t = 0; t< count; t++) {
					if (null !=dt) {
						dt.printBold("Check: final item: "+descriptors[t].finalNo+" sel: "+descriptors[t].selection);        						
					}
					// allat is refilled for each descriptor, so during the pair loop its
					// coordinates are those of descriptors[t].
					fs.fillMolecule(fs.getFinal(descriptors[t].finalNo), descriptors[t].selection,allat);
					boolean passedProximityCheck = true;
					for (int i = 0; i< allat.atomCount; i++) {
						for (int j = i+1; j<allat.atomCount; j++) {
							if (allat.bondIndex[i][j]==-1) {//atoms are not joined!
								//squared distance limit: 2.0 in general, 1.0 for H-H pairs,
								//1.5 for 1-3 joined pairs with one hydrogen
								double dist = V.sqNorm(V.subtract(allat.coords[i], allat.coords[j]));
								double expectedUpperLimit = 2.0;
								if (allat.atomicNumbers[i]==1 && allat.atomicNumbers[j]==1) {//checking H-H pair
									expectedUpperLimit = 1.0;
								}
								
								// H-H pairs keep their 1.0 limit, because the test requires a
								// limit above 1.0.
								if (expectedUpperLimit>1.0 && (allat.atomicNumbers[i]==1 || allat.atomicNumbers[j]==1)){
									if (isJoined13[i][j]) {
										expectedUpperLimit = 1.5;
									}
								}
								if (dist<expectedUpperLimit) {//atoms are too close
									passedProximityCheck = false;
									if (null !=dt && dt.enabled) {
										dt.printBold("Failed: "+i+"-"+j+"; M="+dist+" limit="+expectedUpperLimit+" Atoms13="+isJoined13[i][j]);        						
									}
								}
							}

						}
					}
					descriptors[t].proxOk = passedProximityCheck;
				}
				
			}

      public void checkStereoAndEnergy(FragmentAtomFuseStore molStore, final myMolecule atomIdentity, debugPrintout printout) {

        if (printout != null && printout.enabled){
          printout.printBold("Fill stereoOK and Dreiding energy fields");
          printout.beginSection("Molecule fragment:");
          atomIdentity.printDebugInfo(printout);
          printout.endSection();
          printout.println("Init force dield");
        }

        printout.beginSection("Invoke Dreiding constructor");
        Opt3D.Dreiding force = new Opt3D.Dreiding(atomIdentity, printout);
        printout.endSection();

        for (int i = 0; i < count; i++){
          printout.printBold("Check: final item: " + descriptors[i].finalNo + " sel: " + descriptors[i].selection);
          molStore.fillMolecule(molStore.getFinal(descriptors[i].finalNo), descriptors[i].selection, atomIdentity);
          printout.beginSection("Check stereo");
          // The query reads atomIdentity.coords, so fillMolecule must run first for each final.
          boolean stereoOk = atomIdentity.stereoCriteria.check(new StereoCriteriaList.coordinateQuery(){

                          public double[] getCoordinates(int atom) { return atomIdentity.coords[atom]; }
                          public boolean isPresent(int atom) { return true; }

                        }, printout);
          printout.endSection();
          printout.println("Stereo OK:" + stereoOk);
          descriptors[i].stereoOk = stereoOk;
          printout.beginSection("Invoke Dreiding energy");
          descriptors[i].energy = force.energy();
          printout.endSection();
        }
        // rank each descriptor by how many others have lower or equal energy
        for (int i = 0; i < count; i++){ descriptors[i].optSteps = 0;
            for (int j = 0; j < count; j++){ if (i == j) continue;
              if (descriptors[j].energy <= descriptors[i].energy) descriptors[i].optSteps++;
            }
        }

      }

      public int getCount() { return count; }

      public int[] getFinalNumbers() { int[] result = new int[count]; for (int i = 0; i < count; i++){ result[i] = descriptors[i].finalNo; } return result;}
      public int[] getSelections() { int[] result = new int[count]; for (int i = 0; i < count; i++){ result[i] = descriptors[i].selection; } return result; }
      public double[] getEnergies() { double[] result = new double[count]; for (int i = 0; i < count; i++){ result[i] = descriptors[i].energy; } return result; }

      void swapDescriptors(int i, int j) { FinalDescriptor tmp = descriptors[i]; descriptors[i] = descriptors[j]; descriptors[j] = tmp; }

      public void sortDescriptors() {

        // Entries with stereoOk and proxOk set move toward the front. Among entries with equal
        // flags, lower energy comes first.
        Optimization.sort(0, count - 1, new Optimization.Sortable(){

                                          public boolean isGreater(int i, int j) {

                          boolean stereoIJ = !descriptors[i].stereoOk && descriptors[j].stereoOk;
                          boolean stereoJI = descriptors[i].stereoOk == descriptors[j].stereoOk;
                          boolean proxIJ = !descriptors[i].proxOk && descriptors[j].proxOk;
                          boolean proxJI = descriptors[i].proxOk == descriptors[j].proxOk;
                          boolean energyIJ = stereoJI && proxJI && (descriptors[i].energy > descriptors[j].energy);

                          return (stereoIJ || proxIJ || energyIJ);

                                          }

                                          public void swap(int i, int j) {

                                            swapDescriptors(i, j);

                                          }

                                        });

      }

      public void keepStereoOk(boolean lastRelaxation) {

        // This relies on sortDescriptors having run, so stereo-valid entries form a leading run.
        // The array must hold at least one entry.
        if (descriptors[0].stereoOk){
          int i;
          for (i = 0; i < count; i++){ if (!descriptors[i].stereoOk) break; }

          count = i;

        } else if (!lastRelaxation) count = 0;

      }

    public void keepProxOk() {
      // Same leading-run truncation as keepStereoOk, but with no exception: a failing first entry
      // always clears the list.
      if (descriptors[0].proxOk){
        int i;
        for (i = 0; i < count; i++){ if (!descriptors[i].proxOk) break; }

        count = i;

      } else count = 0;
    }

      public void printAll(debugPrintout printout) {

        printout.openTable();

        FinalDescriptor.printHeader(printout);

        for (int i = 0; i < count; i++){

          descriptors[i].printRow(i, printout);

        }

        printout.closeTable();

      }
        } 
        FuseCommandSequence commandSequences = null;
        int[] functionStages = null;
        int[] globalToLocal = null;
        int[] atomBlockIDs = null;
        int functionStageProcessed = 0;
        int stageStart;
        int stageEnd;
        int fuseStoreGeneration = 0;

        
        myList finalConformersStore = null;
        
        myList finalDescriptorsStore = null;

    FuseCommandSequence fuseSequence = null;
    int[] inverseAtomMap = null;
    int[] keptAtoms = null;

    public static class FinalDescriptor implements Serializable{
    int finalNo = -1; int selection = -1; double energy = 0.0; boolean stereoOk = false; boolean proxOk = false; int optSteps = -1; int listPosition = -1;
        public FinalDescriptor(int finalNo, int selection, int listPosition) { this.finalNo = finalNo; this.selection = selection; this.listPosition = listPosition;  }

        public static void printHeader(debugPrintout printout) {

          printout.openRow();
          printout.printBoldCenteredCell("Final descriptors");
          printout.openRow();
          printout.printBoldCenteredCell("#"); printout.printBoldCenteredCell("Final no"); printout.printBoldCenteredCell("Final sel"); printout.printBoldCenteredCell("Energy");
          printout.printBoldCenteredCell("Stereo OK"); printout.printBoldCenteredCell("prox OK"); printout.printBoldCenteredCell("Opt steps"); printout.printBoldCenteredCell("List pos.");

        }

        public void printRow(int index, debugPrintout printout) {

          printout.openRow();
          printout.printBoldCenteredCell("" + index); printout.printCenteredCell("" + finalNo); printout.printCenteredCell("" + selection); printout.printCenteredCell(debugPrintout.formatDouble(energy));
          printout.printCenteredCell("" + stereoOk); printout.printCenteredCell("" + proxOk); printout.printCenteredCell("" + listPosition); printout.printCenteredCell("" + optSteps);

        }

  }
    }

    public static class FragmentAtomFinalItem {

      int targetAtom = -1; boolean optRequired = false; boolean[] optRequiredPerSelection = null;

      public final static int STATE_DONE = 1; public final static int STATE_IN_SPACE = 2; public final static int STATE_EXTRA_PLUS = 3; public final static int STATE_EXTRA_PLUS_MINUS = 0x04;
      public final static int STATE_OPTIMIZED = 0x05;
      int state = 0x0;
      double[] extraCoordinates = null;
      double[][] optimizedCoordinates = null; double[] optimizedMetric = null;
      multiDim extraRefinement = null;
      multiDim baseVectors = null;
      multiDim spaceVectors = null;

      public boolean getOptRequired() { return optRequired; }
      /**
       * Falls back to the item-wide flag when no per-selection entry exists for this selection.
       */
      public boolean isOptRequiredFor(int selection) { if (optRequiredPerSelection != null && selection >= 0 && selection < optRequiredPerSelection.length){ return optRequiredPerSelection[selection]; } else return optRequired; }
      /**
       * Grows to at least twice the selection or twice the selection count. Example: selection 3
       * with a selection count of 1 and no array gives length max(0, 6, 2) = 6.
       */
      public void setOptRequiredFor(int selection) { optRequired = true; if (optRequiredPerSelection != null && optRequiredPerSelection.length > selection) { optRequiredPerSelection[selection] = true; } else { int oldLength = 0; if (optRequiredPerSelection != null){ oldLength = optRequiredPerSelection.length; } boolean[] grown = new boolean[Math.max(oldLength,Math.max(selection*2, getSelectionCount()*2))]; if (optRequiredPerSelection != null) for (int k = 0; k < oldLength; k++){ grown[k] = optRequiredPerSelection[k]; } grown[selection] = true; optRequiredPerSelection = grown; } }

      public FragmentAtomFinalItem() {}
      public FragmentAtomFinalItem(int targetAtom) {	this.targetAtom = targetAtom; state = STATE_DONE;        }
      public FragmentAtomFinalItem(int targetAtom, multiDim extraRefinement, double[] extraCoordinates, boolean plusMinus) { this.targetAtom = targetAtom; state = plusMinus? STATE_EXTRA_PLUS_MINUS: STATE_EXTRA_PLUS;
		this.extraCoordinates = extraCoordinates;
		this.extraRefinement = extraRefinement;  }

      public FragmentAtomFinalItem(int targetAtom, multiDim baseVectors, multiDim spaceVectors) { this.targetAtom = targetAtom; state = STATE_IN_SPACE; this.baseVectors = baseVectors; this.spaceVectors = spaceVectors;  }

      public FragmentAtomFinalItem(int targetAtom, double[][] optimizedCoordinates, double[] optimizedMetric) { this.targetAtom = targetAtom; state = STATE_OPTIMIZED; this.optimizedCoordinates = optimizedCoordinates; this.optimizedMetric = optimizedMetric; }
      /**
       * PLUS_MINUS offers two placements and IN_SPACE offers one per row of spaceVectors. State 0,
       * left by the default constructor, matches no case and yields 0.
       */
      public int getSelectionCount(){ switch(state){
     case STATE_DONE: return 1;
     case STATE_EXTRA_PLUS: return 1;
     case STATE_EXTRA_PLUS_MINUS: return 2;
     case STATE_IN_SPACE: return spaceVectors.rows;
     case STATE_OPTIMIZED: return 1;
   }
   return 0;
      }

   void print(debugPrintout printout) { printout.println("Target atom: " + targetAtom); printout.println("Selections:  " + getSelectionCount()); printout.println("Optimization required: " + optRequired);
       printout.println("Optimization required for selections:");
       if (optRequiredPerSelection != null){ for (int i = 0; i < optRequiredPerSelection.length; i++){ printout.println("" + i +": " + optRequiredPerSelection[i]); } }
       else printout.println("null");
       switch(state){
         case STATE_DONE: printout.println("State: DONE");
         break;
         case STATE_IN_SPACE: printout.println("STATE: In-Space placement"); printout.println("Orthogonal base:"); baseVectors.debugPrint(printout); printout.println("In space vectors (base linear combinations):"); spaceVectors.debugPrint(printout);
         break;
         case STATE_EXTRA_PLUS: case STATE_EXTRA_PLUS_MINUS: printout.println("Extra atom coordinates. Placement:" + ((state == STATE_EXTRA_PLUS)? "PLUS": "PLUS/MINUS")); printout.println("Extra atom coordinates:");
         printout.printVector(extraCoordinates); printout.println("Extra refinement coordniates:"); extraRefinement.debugPrint(printout);
         break;
         case STATE_OPTIMIZED: printout.println("Optimized"); printout.println("Optimized metric and coordinates:"); printout.printMatrixWithHeader(optimizedCoordinates, optimizedMetric);
         break;
       }
      }

     }

  public static class FuseCommandSequence {

    public static final int NONE = 0x0;
    public static final int ATOM_TYPE = -1; public static final int ATTACH_ATOM = -2; public static final int JOIN_FRAGMENTS = -3;
    public static final int NEW_PAIR_SIDE = -1; public static final int ATTACH_SIDE = -2;

    public static final int CHAIN_STEP = 1; public static final int STEP_2 = 0x02; public static final int RING_CLOSE_STEP = 3; public static final int STEP_4 = 0x04;
    public static final int STEP_5 = 0x05;

    public static final int MODE_1 = 1; public static final int MODE_2 = 2;

    public myMolecule molecule = null;

    public int[] fwdRef = null; public int[] atomRefs = null; public int[] atomCount = null;
    public int stepCount = 0;

    public int[] stepKind = null; public int[] op1Ref = null; public int[] op2Ref = null;

    public int[] layerType = null; public int[] stepFlags = null;

    /**
     * Maps a step kind to its operand types. ATOM_TYPE is an atom index and ATTACH_ATOM is a step
     * index. A pair step has two atoms, an attach step has an atom then a step, and a join step
     * has two steps.
     */
    public int getFirstKind(int step) { return ((stepKind[step] == ATOM_TYPE || stepKind[step] == ATTACH_ATOM)? ATOM_TYPE:       ((stepKind[step] == JOIN_FRAGMENTS)? ATTACH_ATOM: NONE)); }
    public int getSecondKind(int step) { return ((stepKind[step] == ATOM_TYPE)? ATOM_TYPE: ((stepKind[step] == ATTACH_ATOM || stepKind[step] == JOIN_FRAGMENTS)?   ATTACH_ATOM: NONE)); }

    // follows the first operand down to an atom reference
    public int getRepresentativeAtom(int step) {
      // For an attach step the first operand is already an atom, so the loop does not run and the
      // attached atom is returned. Join steps are followed down through their first operand.
      for (; getFirstKind(step) != ATOM_TYPE; step = op1Ref[step]) {
        if (getSecondKind(step) == ATOM_TYPE) return op2Ref[step];
      }
      return op1Ref[step];
    }

    private void collectAtoms(int[] atoms, int step, int[] position) {
      // Order is this step's own atoms, then depth-first through the first operand, then the
      // second.
      if (getFirstKind(step) == ATOM_TYPE) atoms[position[0]++] = op1Ref[step];
      if (getSecondKind(step) == ATOM_TYPE) atoms[position[0]++] = op2Ref[step];
      if (getFirstKind(step) == ATTACH_ATOM) collectAtoms(atoms, op1Ref[step], position);
      if (getSecondKind(step) == ATTACH_ATOM) collectAtoms(atoms, op2Ref[step], position);
    }

    public int[] getAtoms(int step) {
      // atomCount[step] must equal the number of atoms reachable from the step, or collectAtoms
      // writes past the array or leaves trailing zeros.
      int[] atoms = new int[atomCount[step]];
      // A one-element array, so the recursive calls share and advance one write position.
      int[] position = new int[1];
      position[0] = 0;
      collectAtoms(atoms, step, position);
      return atoms;
    }

    // maps each molecule atom to its index in the given list, -1 if absent
    public int[] invertAtomList(int[] atoms) {
      int[] index = new int[molecule.atomCount];
      for (int i = 0; i < molecule.atomCount; i++) index[i] = -1;
      // Indices must be valid atoms. If an atom appears twice, its last position wins.
      for (int i = 0; i < atoms.length; i++) index[atoms[i]] = i;
      return index;
    }

    void buildSequence(myMolecule mol) {
      this.molecule = mol;
      if (molecule.atomCount > 1) {
        // An n-atom molecule needs n-1 steps because every pair, attach or join step merges two
        // pieces into one. Joins reach n-1 only if bonds connect all fragments.
        stepCount = molecule.atomCount - 1;
        stepKind = new int[stepCount];
        op1Ref = new int[stepCount];
        op2Ref = new int[stepCount];
        layerType = new int[stepCount];
        stepFlags = new int[stepCount];
        fwdRef = new int[stepCount];
        atomCount = new int[stepCount];
        int step = 0;
        atomRefs = new int[molecule.atomCount];
        for (int k = 0; k < stepCount; k++) { atomCount[k] = 0; fwdRef[k] = -1; atomRefs[k] = 0; }
        boolean[] placed = new boolean[molecule.atomCount];
        for (int k = 0; k < placed.length; k++) placed[k] = false;
        // pair up bonded atoms that are both still unplaced
        boolean paired = true;
        // Repeats passes until one pass pairs nothing. Each bond is tried in index order, so
        // earlier bonds claim atoms first.
        while (paired) {
          paired = false;
          for (int bond = 0; bond < molecule.bondCount; bond++) {
            if (!placed[molecule.bondAtoms[0][bond]] && !placed[molecule.bondAtoms[1][bond]]) {
              stepKind[step] = ATOM_TYPE;
              op1Ref[step] = molecule.bondAtoms[0][bond];
              atomRefs[molecule.bondAtoms[0][bond]] = step;
              op2Ref[step] = molecule.bondAtoms[1][bond];
              atomRefs[molecule.bondAtoms[1][bond]] = step;
              atomCount[step] = 2;
              step++;
              placed[molecule.bondAtoms[0][bond]] = true;
              placed[molecule.bondAtoms[1][bond]] = true;
              paired = true;
            }
          }
        }
        // attach each remaining atom to the smallest neighbouring fragment
        boolean attached = true;
        while (attached) {
          attached = false;
          int atom;
          for (atom = 0; atom < molecule.atomCount && placed[atom]; atom++) {}
          if (atom < molecule.atomCount) {
            int bestStep = 0;
            int bestSize = 0;
            for (int n = 0; n < molecule.neighbors[atom].length; n++) {
              int root = atomRefs[molecule.neighbors[atom][n]];
              if (root >= 0) {
                // fwdRef points from a step to the step that consumed it, so following it until -1
                // gives the newest fragment that holds the neighbour.
                for (; fwdRef[root] != -1; root = fwdRef[root]) {}
                // A real fragment has at least two atoms, so a bestSize of 0 means no neighbour
                // fragment has been seen yet.
                if (bestSize == 0 || bestSize > atomCount[root]) {
                  bestSize = atomCount[root];
                  bestStep = root;
                }
              }
            }
            stepKind[step] = ATTACH_ATOM;
            op1Ref[step] = atom;
            atomRefs[atom] = step;
            op2Ref[step] = bestStep;
            fwdRef[bestStep] = step;
            atomCount[step] = 1 + bestSize;
            step++;
            placed[atom] = true;
            attached = true;
          }
        }
        // join fragments along bonds, smallest combined size first
        for (; step < stepCount; step++) {
          // Starts above any possible sum of two fragment sizes, so the first bond between
          // different fragments always wins. On equal sums the earlier bond is kept.
          int bestSize = molecule.atomCount + 10;
          int firstRoot = 0;
          int secondRoot = 0;
          for (int bond = 0; bond < molecule.bondCount; bond++) {
            int root1;
            for (root1 = atomRefs[molecule.bondAtoms[0][bond]]; fwdRef[root1] != -1; root1 = fwdRef[root1]) {}
            int root2;
            for (root2 = atomRefs[molecule.bondAtoms[1][bond]]; fwdRef[root2] != -1; root2 = fwdRef[root2]) {}
            // Equal roots mean both atoms of the bond are already in one fragment, so joining them
            // would close a ring.
            if (root1 != root2 && atomCount[root1] + atomCount[root2] < bestSize) {
              bestSize = atomCount[root1] + atomCount[root2];
              firstRoot = root1;
              secondRoot = root2;
            }
          }
          stepKind[step] = JOIN_FRAGMENTS;
          op1Ref[step] = firstRoot;
          op2Ref[step] = secondRoot;
          fwdRef[firstRoot] = step;
          fwdRef[secondRoot] = step;
          atomCount[step] = bestSize;
        }
      }
    }

    void buildSequenceChecked(myMolecule mol) {
      this.molecule = mol;
      if (molecule.atomCount > 1) {
        stepCount = molecule.atomCount - 1;
        stepKind = new int[stepCount];
        op1Ref = new int[stepCount];
        op2Ref = new int[stepCount];
        layerType = new int[stepCount];
        stepFlags = new int[stepCount];
        fwdRef = new int[stepCount];
        atomCount = new int[stepCount];
        int step = 0;
        atomRefs = new int[molecule.atomCount];
        for (int k = 0; k < stepCount; k++) { atomCount[k] = 0; fwdRef[k] = -1; atomRefs[k] = 0; }
        boolean[] placed = new boolean[molecule.atomCount];
        for (int k = 0; k < placed.length; k++) placed[k] = false;
        // start from a single bonded pair
        boolean searching = true;
        // This loop stops only once a bond with two unplaced atoms is found and one pair is made.
        while (searching) {
          for (int bond = 0; bond < molecule.bondCount && searching; bond++) {
            if (!placed[molecule.bondAtoms[0][bond]] && !placed[molecule.bondAtoms[1][bond]]) {
              stepKind[step] = ATOM_TYPE;
              op1Ref[step] = molecule.bondAtoms[0][bond];
              atomRefs[molecule.bondAtoms[0][bond]] = step;
              op2Ref[step] = molecule.bondAtoms[1][bond];
              atomRefs[molecule.bondAtoms[1][bond]] = step;
              atomCount[step] = 2;
              step++;
              placed[molecule.bondAtoms[0][bond]] = true;
              placed[molecule.bondAtoms[1][bond]] = true;
              searching = false;
            }
          }
        }
        // attach remaining atoms while a neighbouring fragment is found
        boolean attached = true;
        // Only the lowest-index unplaced atom is tried each pass. If it has no neighbour fragment,
        // attaching stops and the remaining steps stay unfilled, since no join phase follows.
        while (attached) {
          attached = false;
          int atom;
          for (atom = 0; atom < molecule.atomCount && placed[atom]; atom++) {}
          if (atom < molecule.atomCount) {
            int bestStep = 0;
            int bestSize = 0;
            for (int n = 0; n < molecule.neighbors[atom].length; n++) {
              int root = atomRefs[molecule.neighbors[atom][n]];
              if (root >= 0) {
                for (; fwdRef[root] != -1; root = fwdRef[root]) {}
                if (bestSize == 0 || bestSize > atomCount[root]) {
                  bestSize = atomCount[root];
                  bestStep = root;
                }
              }
            }
            if (bestSize != 0) {
              stepKind[step] = ATTACH_ATOM;
              op1Ref[step] = atom;
              atomRefs[atom] = step;
              op2Ref[step] = bestStep;
              fwdRef[bestStep] = step;
              atomCount[step] = 1 + bestSize;
              step++;
              placed[atom] = true;
              attached = true;
            }
          }
        }
      }
    }

    /**
     * Any other mode, or a molecule of at most one atom, leaves the step arrays null and stepCount
     * 0.
     */
    public FuseCommandSequence(myMolecule mol, debugPrintout debug, int mode) {
      if (mode == MODE_1) buildSequenceChecked(mol);
      else if (mode == MODE_2) buildSequence(mol);
      else if (mode == 3) generateSequence(mol, debug);
    }


        void generateSequence(myMolecule mol, debugPrintout printout) {

            molecule = mol;

            boolean verbose = false;

            boolean debugMode = printout != null && printout.enabled;

            /* Nothing to sequence below two atoms */
            if (molecule.atomCount <= 1)
                return;

            if (debugMode) {
                printout.beginSection("Sequence generation");
                // Verbose output is only possible when debugMode is on.
                verbose = printout.enabled;
            }

            String molFileName = "seqgen.mol";

            // The molecule is appended to DEBUG/seqgen.mol. Any write failure is swallowed so
            // sequencing continues.
            if (verbose) {
                Molecule outMol = new Molecule();
                mol.molecule.clonecopy(outMol);
                outMol.clean(2, "");
                try {
                    PrintStream out = new PrintStream(new FileOutputStream("DEBUG/" + molFileName, true));
                    out.print(outMol.toFormat("mol"));
                    out.close();
                } catch (Exception e) {
                }
            }

            if (verbose)
                writeAppletPage(printout, molFileName, "seqgen", "Given molecule", null, null, 1, "Show given molecule");

            // The first step places two atoms and every later step attaches one. For example, 6
            // atoms give 5 steps.
            stepCount = molecule.atomCount - 1;

            stepKind = new int[stepCount];
            op1Ref = new int[stepCount];
            op2Ref = new int[stepCount];

            layerType = new int[stepCount];

            stepFlags = new int[stepCount];

            /* [i] Reference of the next step */
            fwdRef = new int[stepCount];

            /* [i] Number of atoms placed if returned to position i */
            atomCount = new int[stepCount];

            int[] atomClass = new int[molecule.atomCount];
            int[] atomSub = new int[molecule.atomCount];
            int[] layerNo = new int[molecule.atomCount];
            int layerCount = 0;

            boolean hasRings = false;

            int i = 0;

            int tmpStep = 0;
            // These arrays are indexed by placement position, except atomToStep, which is indexed
            // by atom; -1 means not yet placed.
            int[] atomToStep = new int[molecule.atomCount];
            int[] stepToAtom = new int[molecule.atomCount];
            int[] stepType = new int[molecule.atomCount];
            for (i = 0; i < molecule.atomCount; i++) {
                atomToStep[i] = -1;
                stepToAtom[i] = -1;
            }


            if (verbose)
                printout.printCentered("Atom classification");

            // A molecule with rings starts at the best-scoring ring atom, and an acyclic one
            // starts at activeIndex.
            if (molecule.rings.length > 0)
                hasRings = true;

            // Atoms with neither bit 12 nor bit 13 set keep class 0.
            for (int j = 0; j < molecule.atomCount; j++) {

                /**
                 * Sequencing atom classification:
                 * 1 - chain atom
                 * 2 - ring atom
                 * 3 - inter-ring chain backbone atom
                 */

                switch (molecule.atomFlags[j] & myMoleculeConstants.ATOM_CLASS_MASK) {
                    case myMoleculeConstants.BACKBONE_ATOM_FLAG:
                        atomClass[j] = 3;
                        break;
                    case myMoleculeConstants.BIT12:
                        atomClass[j] = 1;
                        break;

                    case myMoleculeConstants.BIT13:
                        atomClass[j] = 2;
                        break;


                }

                // A chain atom gets a subclass only when every neighbour has bit 4 set and none
                // has bit 5 set. Hydrogen then gets 2, and an atom with exactly one non-hydrogen
                // neighbour gets 1. All others stay 0.
                if (atomClass[j] == 1) {

                    int nter = 0;
                    boolean psp2ter = false;
                    for (int l = 0; l < molecule.neighbors[j].length; l++) {
                        int l1 = molecule.neighbors[j][l];
                        if ((molecule.atomFlags[l1] & myMoleculeConstants.BIT5) != 0) {
                            psp2ter = true;
                        }
                        if ((molecule.atomFlags[l1] & myMoleculeConstants.BIT4) == 0) {
                            psp2ter = true;
                        }
                        if (molecule.atomicNumbers[l1] != 1) {
                            nter++;
                        }
                    }
                    if (psp2ter == false) {
                        if (molecule.atomicNumbers[j] == 1) {
                            atomSub[j] = 2;
                        } else if (nter == 1) {
                            atomSub[j] = 1;
                        }
                    }

                }


            }

            if (verbose) {
                String[] as = new String[1];
                for (i = 1; i <= 5; i++) {
                    as[0] = null;
                    for (int j = 0; j < molecule.atomCount; j++)
                        if (i <= 3 && atomClass[j] == i || i > 3 && atomClass[j] == 1 && atomSub[j] == i - 3) {
                            if (as[0] == null)
                                as[0] = "" + j;
                            else
                                as[0] = as[0] + "," + j;
                        }


                    String key = "";
                    String label = "";
                    switch (i) {
                        case 1:
                            key = "chains";
                            label = "chain atoms";
                            break;
                        case 2:
                            key = "rings";
                            label = "ring atoms";
                            break;
                        case 3:
                            key = "ircbb";
                            label = "inter-ring chain backbones";
                            break;
                        case 4:
                            key = "chains4";
                            label = "Chain end atom with no-P SP3 n";
                            break;
                        case 5:
                            key = "chains5";
                            label = "H atom with no-P SP3 n";
                            break;
                    }

                    int noDotSign = 1;
                    writeAppletPage(printout, molFileName, key, null, null, as, noDotSign, label);
                }
                if (molecule.activeIndex != -1) {
                    String[] as0 = new String[1];
                    as0[0] = "" + molecule.activeIndex;
                    int noDotSign = 1;
                    writeAppletPage(printout, molFileName, "chct", null, null, as0, noDotSign,
                            "chain center candidate");
                }

            }


            if (hasRings) {

                /* Ring handling */

                if (verbose)
                    printout.printCentered("Ring handling: ring placement center");

                if (verbose)
                    printout.println("Find ring placement centrum...");


                int spc = -1; /* Selected placement center */
                int sbscore = -1;
                int sbnl6b, sbnl7t;
                int sbnl7b;
                int sbnl8t;
                int sbscore2 = -1;
                int[] scorepp;

                scorepp = new int[molecule.atomCount];

                // Only ring-class atoms are scored. The terms are weighted by powers of ten, so a
                // higher term outranks any lower one while the lower counts stay below ten.
                // Example: 2 flagged ring neighbours, 3 ring neighbours, flag 8 set on the atom,
                // altValues 1 and 3 neighbours give -1 + 2 + 30 + 100 + 1000 = 1131.
                for (i = 0; i < molecule.atomCount; i++) {
                    scorepp[i] = -1;
                    if (atomClass[i] == 2) {
                        int ringNeighbors = 0;
                        int nl6b;
                        int nl7b;

                        boolean f6b = molecule.isFlag8Set(i);
                        boolean f7b = false;
                        int numOfL7b = 0;
                        for (int j = 0; j < molecule.neighbors[i].length; j++) {
                            if (atomClass[molecule.neighbors[i][j]] == 2) {
                                ringNeighbors++;
                                f7b = molecule.isFlag8Set(molecule.neighbors[i][j]);
                                if (f7b)
                                    numOfL7b++;
                            }
                        }

                        int lev = 1; // 0x01;

                        nl6b = numOfL7b;
                        scorepp[i] += nl6b * lev;
                        lev *= 10; // 10
                        nl7b = ringNeighbors;
                        scorepp[i] += nl7b * lev;
                        lev *= 10; // 100

                        if (f6b) scorepp[i] += lev;
                        lev *= 10; // 1000
                        scorepp[i] += molecule.altValues[i] * lev;

                        lev *= 10; // 10000

                        if (molecule.neighbors[i].length > 4)
                            scorepp[i] += lev;

                        if (verbose)
                            printout.println("Atomic params for " +
                                    i + ": " + molecule.neighbors[i].length + " " + ringNeighbors +
                                    " " + numOfL7b + " " + f6b);


                        // The comparison is strict, so ties keep the lowest-indexed atom.
                        if (scorepp[i] > sbscore2) {

                            spc = i;

                            sbnl7t = ringNeighbors;
                            sbnl6b = molecule.altValues[i];
                            sbnl7b = numOfL7b;
                            sbscore2 = scorepp[i];

                        }
                    }
                }

                // The chosen start atom is placement position 0 and forms layer 1.
                layerCount++;
                stepToAtom[tmpStep] = spc;
                atomToStep[stepToAtom[tmpStep]] = tmpStep;
                layerNo[stepToAtom[tmpStep]] = layerCount;

                if (verbose)
                    printout.println("<B>Step:</B> " + tmpStep + " <B>Atom:</B> " + stepToAtom[tmpStep]);

                tmpStep++;

                if (verbose)
                    writeAppletPage(printout, molFileName, "ringcentrum", null, null, new String[]{"" + spc}, 1, "Ring place centrum");
            } else {


                /* Chain handling */

                if (verbose)
                    printout.printCentered("Chain init");

                if (verbose)
                    printout.println("Place chain center candidate");

                layerCount++;
                stepToAtom[tmpStep] = molecule.activeIndex;
                atomToStep[stepToAtom[tmpStep]] = tmpStep;
                layerNo[stepToAtom[tmpStep]] = layerCount;
                if (verbose)
                    printout.println("<B>Step:</B> " + tmpStep + " <B>Atom:</B> " + stepToAtom[tmpStep]);
                tmpStep++;
            }

            if (verbose)
                printout.printCentered("Place atom layers");

            int ringToBuild = -1;


            boolean task = true;

            // Each pass tags every unplaced atom that has a placed neighbour, then places one
            // layer of them. The loop ends on the first pass where no such atom exists.
            while (task) {

                task = false;

                int[] nc = new int[molecule.atomCount];
                int sm = 0;

                if (verbose)
                    printout.printCentered("Next layer");

                // With no current ring, pick a partly placed ring with the fewest unplaced atoms;
                // on ties the first ring wins. A ring with no placed atoms, or with none unplaced,
                // is never chosen.
                if (ringToBuild == -1) {
                    int bri = -1;
                    int bsr = -1;
                    int bns = -1;

                    for (int ri = 0; ri < molecule.rings.length; ri++) {
                        int ns = 0;
                        int ps = 0;
                        for (int k = 0; k < molecule.rings[ri].length; k++) {
                            if (atomToStep[molecule.rings[ri][k]] == -1)
                                ns++;
                            else
                                ps++;
                        }
                        int rs = ns + ps;
                        if (bri == -1 && ns > 0 && ps > 0 || (bri != -1 && ns > 0 && ps > 0 && ns < bns)) {
                            bri = ri;
                            bns = ns;
                            bsr = rs;
                        }
                    }
                    ringToBuild = bri;

                    if (verbose) printout.println("RingToBuild test. RingToBuild = " + ringToBuild +
                                " sr=" + bri + " srns=" + bns);

                } else {
                    // Keep the current ring unless another partly placed ring has fewer unplaced
                    // atoms.
                    int ns = 0;
                    int ris = 0;
                    for (int l = 0; l < molecule.rings[ringToBuild].length; l++)
                        if (atomToStep[molecule.rings[ringToBuild][l]] == -1)
                            ris++;
                    int ar = 0;
                    ar = molecule.rings[ringToBuild].length;
                    for (int ri = 0; ri < molecule.rings.length; ri++) {
                        ns = 0;
                        int nd = 0;
                        for (int l = 0; l < molecule.rings[ri].length; l++)
                            if (atomToStep[molecule.rings[ri][l]] == -1)
                                ns++;
                            else
                                nd++;
                        if (ns < ris && ns > 0 && nd > 0) {
                            ris = ns;
                            ringToBuild = ri;
                            if (verbose)
                                printout.println("Found a better ringToBuld (" + ringToBuild + "), ns: " + ns);

                        }
                    }
                }

                if (verbose) {
                    printout.openTable();
                    printout.openRow();
                    printout.printBoldColSpanCell(5, "Neighbor scan");
                    printout.openRow();
                    printout.printBoldCenteredCell("#");

                    printout.printBoldCenteredCell("rb");
                    printout.printBoldCenteredCell("nrb");
                    printout.printBoldCenteredCell("l6b");
                    printout.printBoldCenteredCell("l7b");
                    printout.printBoldCenteredCell("l8b");
                    printout.printBoldCenteredCell("Flag");
                    printout.printBoldCenteredCell("RingToBuild");

                    printout.printBoldCenteredCell("HAS PSPEC 2L neigh.");

                }

                BitSet nidx = null, ligandRepr = null;

                // Codes follow the layer legend printed below: 1 undefined, 2 chain, 3 irbb, 4
                // rscenter, 5 rc, 6 rspan, 7 rtbuildspan, 8 SP2rtbspan, 9 parity ligand, 10
                // higher-order parity ligand. Only unplaced atoms are coded.
                for (int j = 0; j < molecule.atomCount; j++) {


                    if (atomToStep[j] == -1) {

                        int nrb = 0;
                        int rb = 0;
                        int ns = 0;
                        int al5b = 0;
                        int pl = 0;

                        boolean hasLigand = false;
                        boolean collectSet = false;


                        String s = "";

                        for (int k = 0; k < molecule.neighbors[j].length; k++) {

                            int a1 = molecule.neighbors[j][k];

                            s += "nno=" + k + " (a1:" + a1 + ") ";
                            if (atomToStep[a1] != -1) {
                                s += "bno=" + molecule.neighborBonds[j][k];
                                int bflag = molecule.bondFlags[molecule.neighborBonds[j][k]];
                                s += "p, bf= " + bflag + " ";
                                // Bonds to placed atoms are split by bit 5 of the bond flags into
                                // rb (set) and nrb (clear).
                                if ((bflag & myMoleculeConstants.AROMATIC_FLAG) != 0)
                                    rb++;
                                else
                                    nrb++;



                                // A placed neighbour with flag 32 that already has two or more
                                // placed neighbours makes this atom a parity ligand.
                                if (molecule.isFlag32Set(a1)) {
                                    int alig = 0;
                                    for (int k1 = 0; k1 < molecule.neighbors[a1].length; k1++) {
                                        if (atomToStep[molecule.neighbors[a1][k1]] != -1)
                                            alig++;
                                    }
                                    if (alig >= 2) {
                                        hasLigand = true;
                                    }
                                }

                                // A placed neighbour with five or more neighbours, or with atomic
                                // number above 10, is recorded as a centre in ligandRepr, and this
                                // atom is recorded in nidx. Both sets are fresh on each pass and
                                // are created only when first needed.
                                if (molecule.neighbors[a1].length >= 5 || molecule.atomicNumbers[a1] > 10) {
                                    collectSet = true;
                                    if (ligandRepr == null) {
                                        ligandRepr = new BitSet(molecule.atomCount);
                                        nidx = new BitSet(molecule.atomCount);
                                    }
                                    ligandRepr.set(a1);

                                }

                            } else {
                                // Unplaced neighbours only carry a code if they have a lower
                                // index, because nc is filled in ascending atom order during this
                                // pass. The ns, al5b and pl counts therefore see earlier atoms
                                // only.
                                if (nc[a1] == 6)
                                    ns++;
                                else if (nc[a1] == 7)
                                    al5b++;
                                else if (nc[a1] == 8)
                                    pl++;

                            }

                        }

                        // Only atoms touching the placed part get a code. Setting task here forces
                        // another pass.
                        if (rb > 0 || nrb > 0) {

                            nc[j] = 1;
                            task = true;

                            if (rb == 0 && nrb == 1 && atomClass[j] == 1)
                                nc[j] = 2;
                            else if (rb == 0 && nrb == 1 && atomClass[j] == 3)
                                nc[j] = 3;
                            else if (rb == 0 && nrb == 1 && atomClass[j] == 2)
                                nc[j] = 4;
                            else if (rb > 1 && nrb == 0 && atomClass[j] == 2)
                                nc[j] = 5;
                            else if (rb == 1 && nrb == 0 && atomClass[j] == 2) {

                                boolean fr = false;
                                if (ringToBuild != -1)
                                    for (int k = 0; k < molecule.atomRings[j].length; k++)
                                        if (molecule.atomRings[j][k] == ringToBuild) {
                                            fr = true;
                                            break; // k
                                        }


                                // Code 7 is given to an atom in ringToBuild when no lower-indexed
                                // unplaced neighbour already holds code 7.
                                boolean fl7b = fr && al5b == 0;
                                if (fl7b)
                                    nc[j] = 7;

                                if (fr && pl == 0) {
                                    /*calculate 8b flag here*/
                                    boolean fr1 = false;
                                    // If this atom has flag 8, any ring-class neighbour with flag
                                    // 8 qualifies, whether placed or not. Otherwise only placed
                                    // neighbours with flag 8 count.
                                    if (molecule.isFlag8Set(j)) {
                                        for (int k = 0; k < molecule.neighbors[j].length; k++) {
                                            int nk = molecule.neighbors[j][k];
                                            if (atomClass[nk] == 2)
                                                if (molecule.isFlag8Set(nk))
                                                    fr1 = true;
                                        }
                                    } else {
                                        for (int k = 0; k < molecule.neighbors[j].length; k++) {
                                            int nk = molecule.neighbors[j][k];
                                            if (atomToStep[nk] != -1)
                                                if (molecule.isFlag8Set(nk))
                                                    fr1 = true;
                                        }
                                    }
                                    if (fr1) {
                                        nc[j] = 8;
                                    }
                                }

                                // Code 6 is the fallback for a ring atom bonded to one placed
                                // atom; it is given only when no lower-indexed neighbour already
                                // holds code 6.
                                if (nc[j] != 7 && nc[j] != 8 && ns == 0)
                                    nc[j] = 6;
                            }
                            // Parity ligand overrides every code except ring closure 5.
                            if (hasLigand && nc[j] != 5)
                                nc[j] = 9;

                            // Code 10 overrides every other code, and the atom is added to the
                            // candidate set.
                            if (collectSet) {
                                nc[j] = 10;
                                nidx.set(j);
                            }

                            // sm tracks the largest layer code, but once a 5 is seen it stays 5.
                            // Codes 7, 5, 9 in atom order give 5, and codes 9, 5 also end at 5.
                            if (nc[j] > sm && sm != 5 || nc[j] == 5)
                                sm = nc[j];
                            // Only a warning is printed; sequencing continues.
                            if (nc[j] == 1 && rb + ns <= 1) {
                                System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
                            }
                        }

                        if (verbose) {
                            printout.openRow();
                            printout.printBoldCenteredCell("" + j);
                            printout.printCell("" + rb);
                            printout.printCell("" + nrb);
                            printout.printCell("" + ns);

                            printout.printCell("" + al5b);
                            printout.printCell("" + pl);
                            printout.printCell("" + nc[j]);
                            printout.printCell("" + ringToBuild);
                            printout.printCell(s);

                            printout.printCell("" + hasLigand);
                        }
                    }
                }
                if (verbose)
                    printout.closeTable();



                if (sm == 1)
                    System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");

                // For ring closure only one code-5 atom lying in ringToBuild is kept: the
                // highest-indexed one. If none lies in that ring, every code-5 atom stays tagged.
                if (sm == 5 && ringToBuild != -1) {
                    int sa = -1;
                    for (i = 0; i < molecule.atomCount; i++) {
                        if (nc[i] == 5) {
                            for (int l = 0; l < molecule.atomRings[i].length; l++)
                                if (molecule.atomRings[i][l] == ringToBuild) {
                                    sa = i;
                                    break;
                                }
                        }
                    }
                    // Every other tagged atom is cleared so only the closing atom is placed.
                    if (sa != -1)
                        for (i = 0; i < molecule.atomCount; i++) {
                            if (i != sa)
                                nc[i] = 0;
                        }
                }

                // Only chain atoms with the smallest atomSub are placed in this layer. With
                // subclasses 0, 1 and 2 present, only those with 0 go now, and the others wait for
                // later layers.
                if (sm == 2) {
                    int mlvl = 10;
                    for (i = 0; i < nc.length; i++) {
                        if (nc[i] == 2) {
                            if (atomSub[i] < mlvl)
                                mlvl = atomSub[i];
                        }
                    }
                    for (i = 0; i < nc.length; i++) {
                        if (nc[i] == 2) {
                            if (atomSub[i] > mlvl)
                                nc[i] = 0;
                        }

                    }
                }


                boolean breakAfterAnyPlacement = false;
                // These layer types place a single atom per pass, so each new atom updates the
                // neighbour scan before the next one is chosen.
                if (sm == 1 || sm == 4 || sm == 9 || sm == 5) {
                    breakAfterAnyPlacement = true;
                }


                // ringToBuild is carried to the next pass only after a span layer (7 or 8) inside
                // that ring; otherwise the next pass chooses a ring again.
                if (sm != 7 && sm != 8) {
                    if (ringToBuild != -1) {
                        ringToBuild = -1;
                        if (verbose)
                            printout.println("<B>Disable ringToBuild</B>");

                    }
                }


                if (verbose) {
                    printout.println("Max flag: " + sm);
                    printout.println("OnlyOne: " + breakAfterAnyPlacement);
                    printout.println("Layerflags: (" +
                            "1: undefined/" +
                            "2: chain/" +
                            "3:irbb/" +
                            "4:rscenter/" +
                            "5:rc/" +
                            "6:rspan/" +
                            "7:rtbuildspan/" +
                            "8:SP2rtbspan/" +
                            "9:parity ligand/" +
                            "10:higher oredr parity ligand)");
                    printout.printIntVector(nc);
                }


                if (task) {

                    if (verbose)
                        printout.println("Place atoms");

                    layerCount++;


                    if (sm == 10) {
                        if (verbose) printout.printBold("HOP ligand sequencing");
                        int[] x = collectSets(ligandRepr);
                        int[] y = collectSets(nidx);


                        BitSet bs = new BitSet(molecule.atomCount);
                        for (i = 0; i < x.length; i++) {
                            int ii = x[i];
                            for (int k1 = 0; k1 < molecule.neighbors[ii].length; k1++) {
                                if (atomToStep[molecule.neighbors[ii][k1]] != -1) {
                                    bs.set(molecule.neighbors[ii][k1]);
                                }
                            }
                        }
                        int[] xx = collectSets(bs);

                        if (verbose) {
                            printout.println("HOP centers");
                            printout.printIntVector(x);
                            printout.println("HOP layer");
                            printout.printIntVector(y);

                            printout.println("placed HOP ligands");
                            printout.printIntVector(xx);
                        }

                        /**
                         * calculate opposites
                         */
                        int[][] op = new int[y.length][];
                        for (i = 0; i < y.length; i++) {
                            BitSet bb = new BitSet(molecule.atomCount);
                            int ai = y[i];


                            // An opposite of candidate ai is any other neighbour of a bonded
                            // centre whose weight shares a low-byte bit with the weight of the
                            // centre–ai bond.
                            for (int j = 0; j < x.length; j++) {
                                int bai = x[j];
                                if (molecule.bondIndex[ai][bai] == -1)
                                    continue;
                                int bwo = molecule.getWeight(bai, ai);


                                for (int k = 0; k < molecule.neighbors[bai].length; k++) {
                                    int lj = molecule.neighbors[bai][k];
                                    if (lj == ai) continue;
                                    int bwi = molecule.getWeight(bai, lj);
                                    if ((bwi & bwo &
                                            molecule.getLowByteMask()) != 0) {
                                        bb.set(lj);
                                    }

                                }
                            }
                            op[i] = collectSets(bb);
                        }

                        if (verbose) {
                            printout.println("Opposites list");
                            printout.openTable();
                            printout.openRow();
                            printout.printBoldCenteredCell("#");
                            printout.printBoldCenteredCell("layer a.");
                            printout.printBoldCenteredCell("Opposites");
                            for (i = 0; i < op.length; i++) {
                                printout.openRow();
                                printout.printBoldCenteredCell("" + i);
                                printout.printCenteredCell("" + y[i]);
                                String s = "";
                                for (int j = 0; j < op[i].length; j++)
                                    s = s + op[i][j] + " ";
                                printout.printCell(s);

                            }
                            printout.closeTable();
                        }

                        // Greedy order: each round places the unplaced candidate with the fewest
                        // already placed opposites. Ties go to the earliest in y. Every candidate
                        // in y is placed in this layer.
                        BitSet existing = new BitSet(y.length);
                        for (i = 0; i < y.length; i++) {
                            int mv = -1;
                            int mo = molecule.atomCount + 1;
                            for (int j = 0; j < y.length; j++) {
                                if (atomToStep[y[j]] == -1) {

                                    /* count the already placed opposites */
                                    int ni1 = 0;
                                    for (int k1 = 0; k1 < op[j].length; k1++)
                                        if (atomToStep[op[j][k1]] != -1)
                                            ni1++;


                                    if (mv == -1 || ni1 < mo) {
                                        mv = y[j];
                                        mo = ni1;
                                    }
                                }
                            }
                            // If no unplaced candidate is left, the method returns with the step
                            // arrays only partly filled.
                            if (mv == -1) {
                                System.err.println("Consistency error in sequencing. ");
                                return;
                            }

                            stepType[tmpStep] = sm;
                            stepToAtom[tmpStep] = mv;
                            atomToStep[stepToAtom[tmpStep]] = tmpStep;

                            layerNo[stepToAtom[tmpStep]] = layerCount;


                            // tmpStep counts placement positions, which run one ahead of build
                            // steps, so tmpStep - 1 is the build step that will attach this atom.
                            // MODE_1 marks every step of a higher-order ligand group and MODE_2
                            // marks its last one. tmpStep is at least 1 here because the start
                            // atom is always placed before any layer.
                            stepFlags[tmpStep - 1] |= MODE_1;

                            if (i == y.length - 1)
                                stepFlags[tmpStep - 1] |= MODE_2;

                            if (verbose)
                                printout.println("<B>Step:</B> " + tmpStep + " <B>Atom:</B> " + stepToAtom[tmpStep]);
                            tmpStep++;
                        }

                    } else {

                        // Atoms with the winning code are placed in ascending index order; only
                        // the first is placed when a single placement is required.
                        for (int i2 = 0; i2 < molecule.atomCount; i2++) {

                            if (nc[i2] == sm) {

                                stepType[tmpStep] = sm;
                                stepToAtom[tmpStep] = i2;
                                atomToStep[stepToAtom[tmpStep]] = tmpStep;

                                layerNo[stepToAtom[tmpStep]] = layerCount;
                                if (verbose)
                                    printout.println("<B>Step:</B> " + tmpStep + " <B>Atom:</B> " + stepToAtom[tmpStep]);
                                tmpStep++;
                                if (breakAfterAnyPlacement) {
                                    if (verbose)
                                        printout.println("One atom placed, exiting.");
                                    break;
                                } // if only one atom placed
                            }
                        }
                    }


                    if (verbose) {
                        String[] as = new String[2];
                        as[0] = as[1] = null;
                        for (i = 0; i < molecule.atomCount; i++) {
                            if (layerNo[i] == layerCount) {
                                if (as[0] == null)
                                    as[0] = "" + i;
                                else
                                    as[0] = as[0] + "," + i;
                            }
                            if (atomToStep[i] != -1) {
                                if (as[1] == null)
                                    as[1] = "" + i;
                                else
                                    as[1] = as[1] + "," + i;
                            }
                        }
                        writeAppletPage(printout, molFileName, "atomlayer" + layerCount, null, null, as, 2,
                                "show layer " + layerCount);
                    }


                }
            }

            if (verbose) {
                printout.printRule();
                printout.printCentered("Placement sequence done.");
                printout.openTable();
                printout.openRow();
                printout.printBoldColSpanCell(molecule.atomCount + 1, "States");
                printout.openRow();
                printout.printBoldCenteredCell("Number:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + i);

                // flag
                printout.openRow();
                printout.printBoldCenteredCell("Atomflag:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + atomClass[i]);

                printout.openRow();
                printout.printBoldCenteredCell("Layerno:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + layerNo[i]);


                printout.openRow();
                printout.printBoldCenteredCell("AtomToStep:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + atomToStep[i]);

                printout.openRow();
                printout.printBoldCenteredCell("StepToAtom:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + stepToAtom[i]);

                printout.closeTable();
            }

            if (verbose) {
                String[] as1 = new String[layerCount];
                for (i = 0; i < layerCount; i++) {
                    as1[i] = null;
                    for (int j = 0; j < molecule.atomCount; j++)
                        if (layerNo[j] <= i + 1) {
                            if (as1[i] == null)
                                as1[i] = "" + j;
                            else
                                as1[i] = as1[i] + "," + j;
                        }
                }
                writeAppletPage(printout, molFileName, "finallayers", null, null, as1, layerCount, "show final layers ");
            }

            if (verbose)
                printout.println("Build sequence");

            int fwdPos = 0;

            atomRefs = new int[molecule.atomCount];
            for (i = 0; i < stepCount; i++) {

                atomCount[i] = 0;
                fwdRef[i] = -1;

                atomRefs[i] = 0;

            }

            // At least two atoms exist here because of the early return above.
            int fat = stepToAtom[0];
            int sat = stepToAtom[1];

            // The opening step places the first atom pair, so it starts with two atoms.
            stepKind[fwdPos] = ATOM_TYPE;
            op1Ref[fwdPos] = fat;
            atomRefs[fat] = fwdPos;
            op2Ref[fwdPos] = sat;
            atomRefs[sat] = fwdPos;
            atomCount[fwdPos] = 2;
            fwdPos++;

            /** BUILD SEQUENCE */
            for (; fwdPos < stepCount; fwdPos++) {

                // Step 0 consumed the first two placed atoms, so build step k attaches the atom
                // placed at position k+1. For four atoms: step 0 places positions 0 and 1, step 1
                // places position 2, and step 2 places position 3.
                int at = stepToAtom[fwdPos + 1];

                // MODE_1 has the same value as CHAIN_STEP, so codes not listed below default to a
                // chain step.
                layerType[fwdPos] = MODE_1;
                switch (stepType[fwdPos + 1]) {
                    case 2: /* chain atom */
                        layerType[fwdPos] = MODE_1;
                        break;
                    case 3:
                        layerType[fwdPos] = STEP_4;
                        break;
                    case 4:
                        layerType[fwdPos] = STEP_5;
                        break;
                    case 5:
                        layerType[fwdPos] = RING_CLOSE_STEP;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        layerType[fwdPos] = MODE_2;
                        break;
                    case 9: /* parity ligand */
                    case 10:/* higher order parity ligand */

                        switch (atomClass[at]) {
                            case 2:
                                layerType[fwdPos] = MODE_2;
                                break;
                            case 3:
                                layerType[fwdPos] = STEP_4;
                                break;
                        }

                        // A ligand step takes the previous step's layer type unless it is STEP_4
                        // after a CHAIN_STEP, or MODE_2 after a CHAIN_STEP or STEP_4. A class-1
                        // ligand keeps the default value 1, so it always inherits. The zero check
                        // skips inheritance from step 0, whose layer type is never set.
                        int pcode = layerType[fwdPos - 1];
                        int ncode = layerType[fwdPos];
                        if (pcode != 0) {
                            if (ncode == CHAIN_STEP ||
                                    (ncode == STEP_4 && pcode != CHAIN_STEP) ||
                                    (ncode == MODE_2 && pcode != CHAIN_STEP && pcode != STEP_4)) {
                                layerType[fwdPos] = pcode;
                            }
                        }
                        break;
                }

                stepKind[fwdPos] = ATTACH_ATOM;
                op1Ref[fwdPos] = at;
                atomRefs[at] = fwdPos;
                // op2Ref holds the previous step index, not an atom index. fwdRef links each step
                // to its successor, and atomCount is cumulative: step k holds k + 2 atoms, so
                // atomCount[3] is 5.
                op2Ref[fwdPos] = fwdPos - 1;
                fwdRef[fwdPos - 1] = fwdPos;
                atomCount[fwdPos] = 1 + atomCount[fwdPos - 1];

            }

            if (debugMode)
                printout.endSection();
        }
		public static final int RING_STEP = 2;

		// operand kind -2 means the operand refers to another command (a fragment)
		void printCommand(debugPrintout printer, String indent, int commandIdx) {
			int atoms[] = null;
			
			printer.print("<B>[cmd: " + commandIdx + "] atoms: " + atomCount[commandIdx] + 
					" fwd ref: " + fwdRef[commandIdx] + "</B> Atom list: ");

			atoms = getAtoms(commandIdx);
			for(int j = 0; j < atoms.length; j++) {
				printer.print(atoms[j] + " ");
			}
			printer.print("<BR>");
			
			printer.print(indent + "......|<BR>");
			if(getFirstKind(commandIdx) == ATOM_TYPE) {
				printer.print(indent + "......+-[ATOM] id: " + op1Ref[commandIdx] + "<BR>");
			}
			// Kind -2 means op1Ref holds another command index, so the tree is printed by
			// recursion, and the indent grows by one level each time.
			if(getFirstKind(commandIdx) == -2) {
				printer.print(indent + "......+-");
				printCommand(printer, indent + "......|", op1Ref[commandIdx]);
			}
			printer.print(indent + "......|<BR>");
			
			if(getSecondKind(commandIdx) == ATOM_TYPE) {
				printer.print(indent + "......+-[ATOM] id: " + op2Ref[commandIdx] + "<BR>");
			}
			if(getSecondKind(commandIdx) == -2) {
				printer.print(indent + "......+-");
				// The second operand's subtree is drawn without the bar in its indent because it
				// is the last branch under this command.
				printCommand(printer, indent + ".......", op2Ref[commandIdx]);
			}
		}

		void printReferenceSequence(debugPrintout printer) {
			printer.println("Reference sequence:");
			printer.print("<TABLE BORDER=1><TR><TD ROWSPAN = 2 >#</TD><TD COLSPAN=2><CENTER><B>OP1</B></CENTER></TD>" +
                                        "<TD COLSPAN=2><CENTER><B>OP2</B></CENTER></TD><TD COLSPAN=2><CENTER><B>INFO</B></CENTER></TD>" +
                                        "<TD ROWSPAN = 2>StepFlag</TD><TD ROWSPAN = 2>StepDesc</TD>" +
                                        "</TR>");
			printer.print("<TR><TD>Type</TD><TD>Ref</TD><TD>Type</TD><TD>Ref</TD><TD>FW_REF</TD><TD>Atoms</TD></TR>");
			for(int i = 0; i < stepCount; i++) {
				String typeStr = "";
				// Values outside 0..5 leave the description empty, just like 0.
				switch(layerType[i]) {
				case 0:
					//no type
					break;
				case 1:
					typeStr = "CHAIN atom fuse to fragment";
					break;
				case 2:
					typeStr = "RING atom fuse to fragment";
					break;
				case 3:
					typeStr = "RING CLOSE atom fuse to fragment";
					break;
				case 4:
					typeStr = "INTER RING BACKBONE atom fuse to fragment";
					break;
				case 5:
					typeStr = "RINGSET CENTER atom fuse to fragment";
					break;
				}

				String desc = "";
				int flags = stepFlags[i];
				// Bits 1 and 2 are independent, so one step may carry both descriptions.
				if((flags & 1) != 0) {
					desc += "HOP layer atom; ";
				}
				if((flags & 2) != 0) {
					desc += "HOP layer final; ";
				}

				printer.print("<TR><TD>" + i + "</TD><TD>");
				if(getFirstKind(i) == ATOM_TYPE) {
					printer.print("A");
				}
				if(getFirstKind(i) == -2) {
					printer.print("F");
				}
				printer.print("</TD><TD>" + op1Ref[i] + "</TD><TD>");
				
				if(getSecondKind(i) == ATOM_TYPE) {
					printer.print("A");
				}
				if(getSecondKind(i) == -2) {
					printer.print("F");
				}
				printer.print("</TD><TD>" + op2Ref[i] + "</TD><TD>" +
						fwdRef[i] + "</TD><TD>" + atomCount[i] + "</TD>" +
						"<TD>" + layerType[i] + " (" + typeStr + ")</TD>" +
						"<TD>" + stepFlags[i] + " (" + desc + ")</TD>" +
						"</TR>");
			}
			printer.print("</TABLE>");
			
			printer.println("Atom references:");
			printer.printIntVector(atomRefs);
			printer.println("Glue tree:");
			printer.print("<TT>");
			// The last step is taken as the root of the glue tree, so stepCount must be at least 1
			// here.
			printCommand(printer, "&nbsp;", stepCount - 1);
			printer.print("</TT>");
		}


		/**
		 * Writes structures to HTML debug file and a button opening it to the debug output.
		 */
		public void writeAppletPage(debugPrintout debugPrinter, String molstr, String baseName, String caption, 
				String cellData[], String selection[], int molCount, String buttonLabel) {
			int rows;
			int columns;
			int visibleRows;
			String fileName = baseName + ".html";
			
			// Cells are laid out three per row, and at most two rows show at once. For example,
			// molCount 7 gives rows 3, visibleRows 2 and columns 3.
			rows = (int)Math.ceil((double)molCount / 3);
			visibleRows = rows > 2 ? 2 : rows;
					
			columns = molCount < 3 ? molCount : 3; 
			
			debugPrintHTML out = new debugPrintHTML("DEBUG/" + fileName);
			
			out.printText("<CENTER>" + (caption == null ? "" : caption) + "</CENTER><BR>");
			// Each cell takes 300 pixels, plus margins. With 7 molecules the applet is 3*300+22 =
			// 922 wide and 2*300+42 = 642 high.
			out.printText("<CENTER><applet " + 
					"CODEBASE=\"../../../..\" " +
					"ARCHIVE=\"marvin.jar\" " + 
					"CODE=\"MView\" " + 
					"WIDTH=" + (columns * 300 + 20 + 2) +
					" HEIGHT=" + (visibleRows * 300 + 40 + 2) + ">\n");
			out.printText("<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
			out.printText("<param NAME=\"border\" VALUE=\"1\">\n");
			out.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
			out.printText("<param NAME=\"cols\" VALUE=\"" + columns + "\">\n");
			out.printText("<param NAME=\"visibleRows\" VALUE=\"" + visibleRows + "\">\n");
			out.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");
			out.printText("<param NAME=\"navmode\" VALUE=\"rotZ\">\n");
			out.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
			out.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
			out.printText("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
			// Every cell shows the same molstr; only the cell data after the second bar differs.
			for(int i = 0; i < molCount; i++) {
				String tmpcelldata = "";
				// A null or short cellData gives empty cell data, and an absent or null selection
				// entry writes no parameter.
				if (cellData != null && i < cellData.length) {
					tmpcelldata = cellData[i];
				}

				out.printText("<param NAME=\"cell" + i + "\" VALUE=\"|" + 
						molstr + "|" + tmpcelldata + "\">\n");
				if (selection != null && i < selection.length && selection[i] != null) {
					out.printText("<param NAME=\"selection" + i + "\" VALUE=\""
							+ selection[i] + "\">\n");
				}
			}
			out.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
			
			out.printText("</applet></CENTER>\n");
			out.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
			
			out.close();
			
			//write the javascript
			debugPrinter.print("<script type=\"text/javascript\">\n");
			debugPrinter.print("<!--\n");
			// baseName becomes part of a JavaScript function name. It must be valid in an
			// identifier and unique within the page, or a later function with the same name
			// replaces this one.
			debugPrinter.print("function NewWindow_" + baseName + "( ){\n");
			
			// The popup is 28 pixels wider and 78 taller than the applet, so the 7-molecule
			// example gives 950 by 720. Every button opens into the one window named "xname".
			debugPrinter.print("    MyExample=window.open(\"" + baseName + ".html\"," +
					"\"xname\"," +
					"\"directories=no,location=no,menubar=no,resizable=yes," +
					"status=no,toolbar=no,scrollbars=yes," +
					"width=" + (columns * 300 + 20 + 30) + "," +
					"height=" + (visibleRows * 300 + 80 + 40) + "\");\n");
			debugPrinter.print("}\n");
			debugPrinter.print("// -->\n");
			debugPrinter.print("</script>\n");
			debugPrinter.print("<FORM>");
			debugPrinter.print("<input type=\"button\" " + 
					"value=\"" + buttonLabel + "\" " +
					"OnClick=\"NewWindow_" + baseName + "()\")\">");
			debugPrinter.print("</FORM>");
		}

  }

	public static class FragmentStore {
		public FuseCommandSequence sequence;
		int atomCount;
		public	int multiCount;
		public	double[] energies;
		public  multiDim[] coordinates;
		
		public  multiDim metrics;
		public  int[]   counts;
		public  int[][] coordCounts;
		public  int[]   groupIds;
		public  int     maxDim = 3;

		public int getDefaultIndex(boolean debug) {return -1;}
		
		// conf == -1 writes every conformer, otherwise only the given one
		int writeConformerFile(String fileName, int conf) {
		 int maxD = 0;
			
		try {
			Molecule selected = new Molecule();
			sequence.molecule.molecule.clonecopy(selected);			
			// Bonds are walked from the end so that removing one does not shift the indexes still
			// to be visited.
			for (int i = selected.getBondCount()-1 ;  i>= 0; i--) {
				int b1 = selected.indexOf(selected.getBond(i).getAtom1());
				int b2 = selected.indexOf(selected.getBond(i).getAtom2());
				// A bond is kept only when both atoms carry the same non-negative group id. Bonds
				// that leave or lie outside a group are dropped from the written copy.
				if (groupIds[b1] < 0 || groupIds[b1] != groupIds[b2])
				  selected.removeEdge(selected.getBond(i));
			}
			
			
			// The file is opened for appending, so every conformer written here, and any earlier
			// content, ends up in the same file.
			PrintStream pout = new PrintStream(new FileOutputStream(fileName,true));
			// When conf is -1, this runs from 0 to the conformer count of the first step's first
			// operand atom. Otherwise it runs exactly once, with cnt equal to conf.
			for (int cnt = conf == -1 ? 0 : conf; conf == -1? cnt < counts[sequence.op1Ref[0]]:
			                 cnt == conf; cnt++) {
				 double max_x = coordinates[cnt].getValue(0,0);
				 for (int i = 1; i < sequence.molecule.atomCount; i++)
				   if (max_x < coordinates[cnt].getValue(i, 0)) 
				     max_x = coordinates[cnt].getValue(i, 0);
				 
				 // Atoms outside any group are all placed on atom 0's position in this conformer.
				 // Y and z are zero when atom 0 has fewer than two coordinates.
				 double x = coordinates[cnt].getValue(0,0);
				 double y = (coordCounts[cnt][0] < 2)? 0 :  coordinates[cnt].getValue(0,1);
				 double z = (coordCounts[cnt][0] < 2)? 0 :  coordinates[cnt].getValue(0,2);
				 for (int iter = 0; iter < sequence.molecule.atomCount; iter++) {
   				
					 MolAtom at = selected.getAtom(iter);
					 int maxDim =  coordCounts[cnt][iter];
					 if (groupIds[iter] < 0) {
						 at.setX(x); at.setY(y); at.setZ(z);
					 } else {
						 // maxD is the largest coordinate dimension seen among grouped atoms over
						 // all written conformers. It stays 0 if nothing was written.
						 if (maxDim > maxD) maxD = maxDim;
						 at.setX(coordinates[cnt].getValue(iter, 0));
						 // Coordinates beyond the atom's stored dimension are written as 0.
						 at.setY((maxDim < 2)? 0 : coordinates[cnt].getValue(iter,1));
						 at.setZ((maxDim < 3)? 0 : coordinates[cnt].getValue(iter,2));
					 }
				 }
				 selected.setDim(3);
  		  pout.print(selected.toFormat("mol"));
			}
		} catch (Exception error) {};
		return maxD;
	  }
    
		void    exportTo(ConformerInfo info) {
      if (info == null) return;
      
			info.atomCount = atomCount;
			// The conformer count is taken from atom 0. Each exported atom is read at indexes 0 to
			// 2, so it must hold three coordinates in every conformer.
			info.conformerCount = counts[0];
      info.coordinates = new double[info.conformerCount][info.atomCount][3];
      for (int i = 0; i < info.conformerCount; i++) {
        for (int j = 0; j < info.atomCount; j++) {
           double[] tmp = getCoordinates(i, j);
           for (int d = 0; d < 3; d++) info.coordinates[i][j][d] = tmp[d];
        }        
      }
      info.energies = new double[info.conformerCount];
      // Without stored energies, the exported energies stay all zero.
      if (energies != null)
        for (int i = 0; i < info.conformerCount; i++) info.energies[i] = energies[i];
  	}
		
		void writeAllConformers(String fileName) {
			writeConformerFile(fileName,-1);
		}
		
		public void writeHtmlViewer(debugPrintout stream, String backgroundImage, String htmlLabel) {
      writeHtmlViewerWithTitle(stream,null,backgroundImage,htmlLabel);
		}
				
		public void writeHtmlViewerWithTitle(debugPrintout stream, 
		                                 String windowTitle, 
		                                 String backgroundImage,
		                                 String htmlLabel) {
		  // rowNum is the number of conformers divided by 3, rounded up, so 7 conformers give 3
		  // rows. The visible grid is capped at 2 rows and 3 columns. With 3 columns and 2 rows,
		  // the window is 950 by 720.
		  int rowNum  = ( counts[sequence.op1Ref[0]] % 3 == 0)?  counts[sequence.op1Ref[0]]/3 :  counts[sequence.op1Ref[0]]/3+1;
		  int showRow = 2; if (rowNum < showRow) showRow = rowNum;
		  int showCol = 3;  if ( counts[sequence.op1Ref[0]] < showCol) showCol =  counts[sequence.op1Ref[0]];
		  
			// The title becomes part of the script function name, the HTML file name and the mol
			// file names. It must therefore fit in a script identifier and differ between viewers
			// on one page.
			if (windowTitle == null) windowTitle = Clean3D.getNewStringID();
		  
			final String windowName = windowTitle;
		  stream.print("<script type=\"text/javascript\">\n");
		  stream.print("<!--\n");
		  stream.print("function NewWindow_"+windowName+"( ){\n");
		  stream.print("    MyExample=window.open(\""+windowName+".html"+
		               "\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,"+
		               "width="+(300*showCol+50)+","+"height="+(300*showRow+120)+"\");\n");
		  stream.print("}\n");
		  stream.print("// -->\n");
		  stream.print("</script>\n");
		  stream.print("<FORM>");
		  stream.print("<input type=\"button\" value=\"Show fragments\" "+
		               "OnClick=\"NewWindow_"+windowName+"()\")\">");
		  stream.print("</FORM>");
		   debugPrintHTML applet = new debugPrintHTML("DEBUG/"+windowName+".html");
		   applet.printText("<CENTER>"+htmlLabel+"</CENTER><BR>");
		   applet.printText("<CENTER>"+
		               "<applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" "+
		               "WIDTH="+(showCol*300+22)+" HEIGHT="+(showRow*300+42)+">\n");
		   applet.printText("<param NAME=\"rows\" VALUE=\""+rowNum+"\">\n");
		   applet.printText("<param NAME=\"border\" VALUE=\"1\">\n");
		   applet.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
		   applet.printText("<param NAME=\"cols\" VALUE=\""+showCol+"\">\n");
		   applet.printText("<param NAME=\"visibleRows\" VALUE=\""+showRow+"\">\n");
		   applet.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");
		   applet.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
		   applet.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
		
		   applet.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
		   applet.printText("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
			for (int conf = 0; conf < counts[sequence.op1Ref[0]]; conf++) {
				
				String fileName = windowName + "_conf"+conf + ".mol";
				
				// Each conformer gets its own file. The writer appends, so a reused name adds to
				// the old content.
				int maxDim = writeConformerFile("DEBUG/"+fileName,conf);
			  
				String label = "C: "+ conf + " (maxD="+maxDim+")";
				applet.printText("<param NAME=\"cell"+conf+"\" VALUE=\"|"+fileName+"|"+label+"\">\n");
			  if (backgroundImage != null)
				  applet.printText("<param NAME=\"selection"+conf+"\" VALUE=\""+backgroundImage+"\">\n");
			}
				applet.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
				applet.printText("</applet></CENTER>\n");
				applet.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
				applet.close();
		}
		
		
		public void printStoreState(debugPrintout output) {
			if (output == null || !output.enabled) return;
			int maxDim = 0;
			// Here maxDim is the largest per-atom conformer count, used as the column span. The
			// field this.maxDim is printed separately.
			for (int i = 0; i < atomCount; i++) 
				if (counts[i] > maxDim) maxDim = counts[i];
			
			
			output.beginSection("State of fragment store");
			output.println("<CENTER><B>Static info</B></CENTER>");
			output.println("atoms=  "+atomCount);
			output.println("multi=  "+multiCount);
			output.println("maxDim= "+this.maxDim);
			
			output.printCentered("Dreiding energy");
				if (energies != null) {
					output.openTable();
					output.openRow();
			    output.printBoldCenteredCell("Conformer:");
					for (int i = 0; i < energies.length; i++) output.printBoldCenteredCell(""+i);
					output.openRow();
					output.printBoldCenteredCell("Energy:");
		    	for (int i = 0; i < energies.length; i++) 
						output.printBoldCenteredCell(debugPrintout.formatDouble(energies[i]));
					output.closeTable();
				} else output.printBold("N/A");
								
			output.println("<CENTER><B>Atom-based info info</B></CENTER>");
			output.print("<TABLE border=1>");
    	output.print("<TR><TD rowspan=3><B>Atom</B></TD rowspan=3><TD rowspan=3><B>Confs</B></TD><TD rowspan=3><B>FCMD</TD><TD colspan="+(maxDim)+"><B>Coordinates</B></TD></TR>");
			output.print("<TR><TD colspan="+(maxDim)+"><B>Metric vector</B></TD></TR>");
						
			output.print("<TR>");
			for (int i = 0; i < maxDim; i++) output.print("<TD>"+i+"</TD>");
			output.print("</TR>");
			for (int atom = 0; atom < atomCount; atom++) {
				output.print("<TR><TD rowspan=2>"+atom+"</TD><TD rowspan=2>"+counts[atom]+"</TD><TD rowspan=2>"+groupIds[atom]+"</TD>");
					for (int cnt = 0; cnt < counts[atom]; cnt++) {
    			
						// coordCounts is indexed by conformer first, then by atom.
						output.print("<TD><TT>"+coordCounts[cnt][atom]+"D "+"</TT>");
							for (int i=0; i < coordCounts[cnt][atom]; i++) 
								output.print(debugPrintout.formatDouble(coordinates[cnt].getValue(atom, i))+" ");
							output.print("</TD>");
						
					}							
				output.print("</TR>");
				output.print("<TR>");
					for (int cnt = 0; cnt < counts[atom]; cnt++) {
    				 int ind = cnt*atomCount+atom;
						output.print("<TD><TT>"+coordCounts[cnt][atom]+"D "+"</TT>");
							for (int i=0; i < coordCounts[cnt][atom]; i++) 
								output.print(debugPrintout.formatDouble(metrics.getValue(ind, i))+" ");	
							output.print("</TD>");
						
					}
				output.print("</TR>");
			
	}
  output.print("</TABLE>");

  output.endSection();
}

   	
		boolean checkStereo(debugPrintout output) {
			output.beginSection("Stereo backcheckcheck ");
			boolean isOK = true; 
			for (int cnt = 0; cnt < counts[sequence.op1Ref[0]]; cnt++) {
				output.printBold("Check conformer "+cnt); 
				final int fixedCnt = cnt;
				boolean stereoOK = false;
				stereoOK = sequence.molecule.stereoCriteria.check(

						 new StereoCriteriaList.coordinateQuery() {
					// The loop counter is copied into a final field so the anonymous query can use
					// it.
					private final int conformer = fixedCnt;
					
				public double[] getCoordinates(int atom) {
					 // An atom with no conformers reports null coordinates and counts as absent.
					 if (counts[atom] != 0) 
						 return FragmentStore.this.getCoordinates(conformer, atom);
					 else return null;
				}
				public boolean isPresent(int atom) {
					return counts[atom] > 0;
				}
			}, output);
			
			if (!stereoOK) output.printBold("FAILED"); 
			// Checking continues after a failure, so every failing conformer is reported.
			isOK &= stereoOK;
			
		}//for conformer
			
			if (!isOK) output.endSectionLabel("Stereo check: FAILED");
			else       output.endSection();	
		
			return isOK;
		}//checkStereo
		
		
		void printInnerCoordinates(debugPrintout output) {
			output.beginSection("Inner coordinates");
			
			// The header spans the largest conformer count among all atoms.
			int activeConformers = 0;
			for (int i = 0; i < atomCount; i++) 
				if (counts[i] > activeConformers) activeConformers = counts[i];
			
			output.println("<B><CENTER>Bond length</CENTER></B>");
   		output.openTable();
			// First row
			output.openRow();
     	output.printStyledCell(2,1,"#");
		  output.printStyledCell(2,1,"Atom1");
			output.printStyledCell(2,1,"Atom2");
			output.printStyledCell(2,1,"Type");
			output.printStyledCell(1,activeConformers,"length");
			// Second row
			output.openRow();
			for (int i=0; i < activeConformers; i++) output.printBoldCenteredCell(""+i);
			for (int bond=0; bond < sequence.molecule.bondCount; bond++) {
				int b1 = sequence.molecule.bondAtoms[0][bond];
				int b2 = sequence.molecule.bondAtoms[1][bond];
				// Only bonds inside one non-negative group are listed, matching the bonds kept in
				// the written mol files.
				if (groupIds[b1] == groupIds[b2] && groupIds[b1] >= 0) {
					
				output.openRow();
				output.printBoldCenteredCell(""+bond);
				output.printCenteredCell(""+b1);
				output.printCenteredCell(""+b2);
				output.printCenteredCell(""+sequence.molecule.bondFlags[bond]);
					
				for (int cnt =0; cnt < counts[b1]; cnt++) {
					double[] a = getCoordinates(cnt, b1);
					double[] b = getCoordinates(cnt, b2); 
					// The pair is measured with the metric vector of its first atom.
					double[] w = getMetricVector(cnt, b1);
					
					// Math.abs keeps sqrt defined if the weighted square norm comes out negative.
					double dist = Math.sqrt(Math.abs(Clean3D.V.weightedSqNorm(V.subtract(a, b), w)));
					output.printCell(debugPrintout.formatDouble(dist));
				}
			}}
			output.closeTable();
			

			output.println("<B><CENTER>Bond angles</CENTER></B>");
   		output.openTable();
			// First row
			output.openRow();
		  output.printStyledCell(2,1,"Atom1");
			output.printStyledCell(2,1,"Atom2");
			output.printStyledCell(2,1,"Atom3");
			output.printStyledCell(2,1,"Flags<SUB>Atom2</SUB>");
			output.printStyledCell(1,activeConformers,"Angle");
			// Second row
			output.openRow();
			for (int i=0; i < activeConformers; i++) output.printBoldCenteredCell(""+i);
			for (int center=0; center < sequence.molecule.atomCount; center++) 
					for (int at1 = 0; at1 < sequence.molecule.neighbors[center].length-1; at1++)
						for (int at2 = at1+1; at2 < sequence.molecule.neighbors[center].length; at2++) {

					int b1 = sequence.molecule.neighbors[center][at1];
					int b3 = sequence.molecule.neighbors[center][at2];
					if (groupIds[b1] == groupIds[center] && groupIds[center] == groupIds[b3] && groupIds[b1] >= 0) {	
						output.openRow();
						output.printBoldCenteredCell(""+b1);
						output.printBoldCenteredCell(""+center);
						output.printBoldCenteredCell(""+b3);
						output.printCenteredCell(""+sequence.molecule.atomFlags[center]);
							
						for (int cnt =0; cnt < counts[b1]; cnt++) {
							double[] a = getCoordinates(cnt, b1);
							double[] b = getCoordinates(cnt, center); 
							double[] c = getCoordinates(cnt, b3); 
							double[] w = getMetricVector(cnt, b1);
							double aL = Math.sqrt(Math.abs(
													Clean3D.V.weightedSqNorm(V.subtract(a, b), w)));
							double bL = Math.sqrt(Math.abs(
													Clean3D.V.weightedSqNorm(V.subtract(b, c), w)));
							double cL = Math.sqrt(Math.abs(
													Clean3D.V.weightedSqNorm(V.subtract(a, c), w)));
							
					    
							// The angle at the center follows the law of cosines. With sides 1, 1
							// and the square root of 2 it gives 90 degrees. A zero-length side
							// gives NaN.
							double angle =  Math.acos((aL*aL+bL*bL-cL*cL)/(2*aL*bL))*180/Math.PI;
							output.printCell(debugPrintout.formatDouble(angle));
						}
			}}
			output.closeTable();
	
			output.println("<B><CENTER>Dihedral angles</CENTER></B>");
   		output.openTable();
			// First row
			output.openRow();
		  output.printStyledCell(2,1,"Atom1");
			output.printStyledCell(2,1,"Atom2");
			output.printStyledCell(2,1,"Atom3");
			output.printStyledCell(2,1,"Atom4");
			output.printStyledCell(1,activeConformers,"Angle");
			// Second row
			output.openRow();
			for (int i=0; i < activeConformers; i++) output.printBoldCenteredCell(""+i);
			// Paths at1-b1-b2-b3 are enumerated while skipping immediate backtracking, so each
			// torsion is listed once from each end.
			for (int at1=0; at1 < sequence.molecule.atomCount; at1++) 
				for (int lvl1 = 0; lvl1 < sequence.molecule.neighbors[at1].length; lvl1++) {
					int b1 = sequence.molecule.neighbors[at1][lvl1];
					for (int lvl2 = 0; lvl2 < sequence.molecule.neighbors[b1].length; lvl2++) {
						int b2 = sequence.molecule.neighbors[b1][lvl2];
						if (b2 == at1) continue;
						for (int lvl3 = 0; lvl3 < sequence.molecule.neighbors[b2].length; lvl3++) {
							int b3 = sequence.molecule.neighbors[b2][lvl3];
							if (b3 == b1) continue;
							if (groupIds[at1] == groupIds[b1] && groupIds[b1] == groupIds[b2] 
							        && groupIds[b2] == groupIds[b3] && groupIds[at1] >= 0) {
							  
									output.openRow();
									output.printBoldCenteredCell(""+at1);
									output.printBoldCenteredCell(""+b1);
									output.printBoldCenteredCell(""+b2);
									output.printBoldCenteredCell(""+b3);
									
									for (int cnt =0; cnt < counts[at1]; cnt++) {
										double[] a = getCoordinates(cnt, at1);
										double[] b = getCoordinates(cnt, b1); 
										double[] c = getCoordinates(cnt, b2); 
										double[] d = getCoordinates(cnt, b3); 
										double torsion = WishListItem.torsionOf(a, b, c, d);
							
										output.printCell(debugPrintout.formatDouble(torsion));
									}
									
			}}}}		output.closeTable();
			output.println("<B><CENTER>Full inner distance matrix</CENTER></B>");
   		output.openTable();
			// First row
			output.openRow();
		  output.printStyledCell(2,1,"Atom1");
			output.printStyledCell(2,1,"Atom2");
			output.printStyledCell(1,counts[0],"Metrid/distance");
			// Second row
			output.openRow();
			for (int i=0; i < activeConformers; i++) output.printBoldCenteredCell(""+i);
			for (int atom1 = 0; atom1 < atomCount; atom1++) 
				for (int atom2 = atom1+1; atom2 < atomCount; atom2++) {
					if (groupIds[atom1] == groupIds[atom2] && groupIds[atom1] >= 0) {
					output.openRow();
					output.printBoldCenteredCell(""+atom1);
					output.printBoldCenteredCell(""+atom2);
					if (groupIds[atom1] == groupIds[atom2]) {
						for (int cnt =0; cnt < counts[atom1]; cnt++) {
							double[] a = getCoordinates(cnt, atom1);
							double[] b = getCoordinates(cnt, atom2); 
							double[] w = getMetricVector(cnt, atom1);
							// The squared weighted distance is shown with its square root in
							// parentheses.
							double d = Clean3D.V.weightedSqNorm(V.subtract(a, b), w);
							output.printCell(debugPrintout.formatDouble(d) +" ("+debugPrintout.formatDouble(Math.sqrt(Math.abs(d)))+")");
				}}}}
			
			output.closeTable();
			output.endSection();
		}
			
		public void markGroupAtoms(int stepId){
			// Kind -1 tags the two operand atoms. Kind -2 tags the op1 atom plus the atoms of the
			// op2 step. Kind -3 tags the atoms of both operand steps. A later call overwrites
			// earlier ids, and other kinds change nothing.
			if (sequence.stepKind[stepId] == -1) {
			  groupIds[sequence.op1Ref[stepId]] = stepId;
			  groupIds[sequence.op2Ref[stepId]] = stepId;
			} else if (sequence.stepKind[stepId] == -2) {
				groupIds[sequence.op1Ref[stepId]] = stepId;
			 	int[] atoms =  sequence.getAtoms(sequence.op2Ref[stepId]);
			 	for (int i=0; i < atoms.length; i++)
				   groupIds[atoms[i]] = stepId;
			} 
			if (sequence.stepKind[stepId] == -3) {
					int[] atoms = sequence.getAtoms(sequence.op1Ref[stepId]);
			  	for (int i = 0; i < atoms.length; i++)
			  		groupIds[atoms[i]] = stepId;
			  	atoms       = sequence.getAtoms(sequence.op2Ref[stepId]);
			  	for (int i = 0; i < atoms.length; i++)
			  		groupIds[atoms[i]] = stepId;
		  	}

		}
		
		public double[] getMetricVector(int conformer, int atom) {
			double[] ret = new double[coordCounts[conformer][atom]];
			int ind = conformer*atomCount+atom;
      for (int i = 0; i < ret.length; i++) 
      	ret[i] = metrics.getValue(ind, i);
			return ret;
		}
		
		public void setMetric(int conformer, int atom, int coord, double v) {
			metrics.setValue(conformer*atomCount+atom,coord,v);
		}
		
		
		/**
		 * The atom is first mapped to its fragment atom, whose count is returned.
		 */
		public int getConformerCount(int atom) {
			int atom1 = sequence.getRepresentativeAtom(atom);
			return counts[atom1];
		}
  
  public double[] getCoordinates(int conformer, int atom) {
  	// The array length is the atom's stored dimension count in that conformer, so callers may get
  	// fewer than three values.
  	double[] ret = new double[coordCounts[conformer][atom]];
  	for (int i = 0; i < ret.length; i++)
  		ret[i] = coordinates[conformer].getValue(atom,i);
  	return ret;
  }
	
		
		public FragmentStore (FuseCommandSequence sequence, int conformerCount) {
			this.sequence   = sequence;
			atomCount       = this.sequence.molecule.atomCount;
			multiCount      = conformerCount;
			coordinates     =	new multiDim[multiCount];
			for (int i = 0; i < multiCount; i++) 
			  coordinates[i] = new multiDim(atomCount,3);
	
			// Metrics form one flat table with a row per (conformer, atom) at
			// conformer*atomCount+atom. With 10 atoms, conformer 2 of atom 3 is row 23. Reading
			// coordinates[0] requires conformerCount to be at least 1.
			metrics        =  new multiDim(atomCount*multiCount, coordinates[0].colCapacity);
			counts         =	new int[atomCount];
			coordCounts    =	new int[multiCount][atomCount];
			groupIds       =	new int[atomCount];
			
			for (int i = 0; i < atomCount; i++) {
				counts[i] = 0;
				for (int j=0; j < multiCount; j++)
					coordCounts[j][i] = 0;
				// A group id of -1 marks an atom that is not yet in any group. Counts start at
				// zero until conformers are stored.
				groupIds[i] = -1;	
			}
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
                fragmentAtoms = store.sequence.getAtoms(i);
            }
            if (mapping != null) {
                atomMap = mapping;
            } else {
                atomMap = store.sequence.invertAtomList(fragmentAtoms);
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
         * Writes the getAtomCoords array back to the coordinate source. Before setup this does
         * nothing.
         */
        public void storeAtom(int i) {
            if (state == STATE_READY) {
                if (mapped) {
                    i = fragmentAtoms[i];
                }
                for (int j = 0; j < dimCount; j++) {
                    coordSource.setValue(i, j, buffer[j]);
                }

            }
        }

        public void loadAtom(int i) {
            loadCoords(i, buffer);
        }

        /**
         * With up to 3 dimensions the points are copied directly, and loadCoords zero-fills the
         * unused components of each 3-wide row. With more dimensions, point 0 is placed at the
         * origin and the others are expressed through the basis built from the metric. coords and
         * atomIndices must already exist through getTmpCoords and getTmpAtoms.
         */
        public void loadTmpCoords(int i) {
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

        public void reset() {
        }

        public double[] getAtomCoords() {
            if (buffer == null) {
                buffer = new double[dimCount];
            }
            return buffer;
        }

        /**
         * Four rows of three matches the at most four points that loadTmpCoords writes.
         */
        public double[][] getTmpCoords() {
            if (coords == null) {
                coords = new double[4][3];
            }
            return coords;
        }

        public int[] getTmpAtoms() {
            if (atomIndices == null) {
                atomIndices = new int[4];
            }
            return atomIndices;
        }

        public int[] getAtomicNumbers() {
            return atomTypes;
        }

        public int[] getBondAtom1() {
            return bondAtom1;
        }

        public int[] getBondAtom2() {
            return bondAtom2;
        }

        public int[][] getNeighbourBondOrders() {
            return neighborBondOrders;
        }

        /**
         * Returns the fragment-local bond index, or -1 if j is not bonded to i within the
         * fragment.
         */
        public int getBond(int i, int j) {
            int k = -1;
            for (int l = 0; l < neighborAtoms[i].length && k == -1; l++) {
                if (neighborAtoms[i][l] == j) {
                    k = neighborBonds[i][l];
                }
            }

            return k;
        }

        public int[] getBondOrders() {
            return bondTypes;
        }

        public int[][] getNeighbours() {
            return neighborAtoms;
        }

        public double[][] getForces() {
            if (tmpCoords == null) {
                tmpCoords = new double[4][3];
            }
            return tmpCoords;
        }

        public int[][] getNeighbourBonds() {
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
         * Lazily allocated, four entries, and it serves as the atom index list for loadTmpCoords.
         */
        public int[] getTmpAtoms() {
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
         * These methods do nothing until both getTmpAtoms and getTmpCoords have allocated their
         * arrays.
         */
        public void loadTmpCoords(int i) {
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
         * Reads into the array from getAtomCoords, which must have been called first.
         */
        public void loadAtom(int i) {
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
        public void storeAtom(int i) {
            if (atomDegree != null && bondAngleCache != null) {
                double point[] = getPoint(i);
                for (int j = 0; j < 3; j++) {
                    point[j] = atomVdw[j];
                }

            }
        }

        public void reset() {
        }

        public double[][] getTmpCoords() {
            if (bondAngleCache == null) {
                bondAngleCache = new double[4][3];
            }
            return bondAngleCache;
        }

        public double[] getAtomCoords() {
            if (atomVdw == null) {
                atomVdw = new double[3];
            }
            return atomVdw;
        }

        public int[] getAtomicNumbers() {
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
                if (Clean3D.myMolecule.hasFlag(bondFlags[i], myMoleculeConstants.AROMATIC)) {
                    return 3;
                }
                if (Clean3D.myMolecule.hasFlag(bondFlags[i], myMoleculeConstants.ATOM_FLAG_2)) {
                    return 4;
                }
                if (Clean3D.myMolecule.hasFlag(bondFlags[i], myMoleculeConstants.ATOM_FLAG_4)) {
                    return 6;
                } else {
                    return 2;
                }
            } else {
                return 2;
            }
        }

        public int[] getBondOrders() {
            if (bondTypesAll == null) {
                buildGraph();
            }
            return bondTypesAll;
        }

        public int getBond(int i, int j) {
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

        public int[][] getNeighbours() {
            if (neighborAtomsAll == null) {
                buildGraph();
            }
            return neighborAtomsAll;
        }

        public int[][] getNeighbourBonds() {
            if (neighborBondsAll == null) {
                buildGraph();
            }
            return neighborBondsAll;
        }

        public int[][] getNeighbourBondOrders() {
            if (neighborBondOrders == null) {
                buildGraph();
            }
            return neighborBondOrders;
        }

        public double[][] getForces() {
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
        public int activeIndex = -1;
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

		public double bondAngle(int a0, int a1, int a2, StereoCriteriaList.coordinateQuery atomQuery) {
			debugPrintout printout = null;
			if (Clean3D.cltracer != null && Clean3D.cltracer.debugFlag) {
				printout = Clean3D.cltracer.getVisiblePrintout();
			}

			if (printout != null) {
				printout.printBold("Bond angle");
				printout.println("a0-a1-a2: "+a0+" "+a1+" "+a2);
			}
			//exact forced angles are in first priority
			if (forcedAngles != null && forcedAngles[a1] != null) {
				int i0 = a0;
				int i2 = a2;
				// Forced angles are matched with the smaller end atom first, so the pair is
				// ordered the same way before lookup.
				if (a0 > a2) {
					i0 = a2;
					i2 = a0;
				}
				for (int forceAngleIndex = 0; forceAngleIndex < forcedAngles[a1].length; forceAngleIndex++) {
					if (angleFirstAtoms[a1][forceAngleIndex] == i0 &&
						angleLastAtoms[a1][forceAngleIndex] == i2) {
						if (printout != null)
							printout.println("Forced angle="+forcedAngles[a1][forceAngleIndex]);
						return forcedAngles[a1][forceAngleIndex];
					}
				}
			}
			// Without ring data the method answers -1. The subset constructor never sets rings or
			// altValues, so a new molecule answers -1 until they are filled in.
			if (bondIndex != null && altValues != null && rings != null) {
				// Both a0-a1 and a1-a2 must be bonds, since bondIndex holds -1 for unbonded pairs.
				// The names refer to those two bonds being aromatic, not to the atoms.
				boolean a0aromatic = hasFlag(bondFlags[bondIndex[a0][a1]], myMoleculeConstants.AROMATIC);
				boolean a2aromatic = hasFlag(bondFlags[bondIndex[a1][a2]], myMoleculeConstants.AROMATIC);
				if (a0aromatic && a2aromatic) {
					if (printout != null)
						printout.println("Aromatic rings");
					//if a0, a1 and a2 share an aromatic ring, use the smallest one
					int bestRing = -1;
					int bestRingSize = 0;
					// altValues[a] is used as the number of rings listed in atomRings[a].
					for (int a0r = 0; a0r < altValues[a0]; a0r++) {
						int ringIndex = atomRings[a0][a0r];
						if ((ringFlags[ringIndex]&myMoleculeConstants.AROMATIC_RING_FLAG)!=0) {
							for (int a1r = 0; a1r < altValues[a1]; a1r++) {
								if (atomRings[a1][a1r]==ringIndex) {
									for (int a2r = 0; a2r < altValues[a2]; a2r++) {
										if (atomRings[a2][a2r]==ringIndex) {
											int ringSize = rings[ringIndex].length;
											if (bestRing==-1 || ringSize < bestRingSize) {
												bestRing = ringIndex;
												bestRingSize = ringSize;
											}
										}
									}
								}
							}
						}
					}
					if (printout != null)
						printout.println("Smallest common ring ID="+bestRing+" size="+bestRingSize);
					if (bestRing != -1) {
						// Integer division truncates: size 6 gives 180-60=120, size 5 gives
						// 180-72=108, and size 7 gives 180-51=129.
						return (180-360/bestRingSize);
					} else {
						//other aromatic rings
              			int bestA0ring = -1;
              			int bestA0ringSource = 0;
						int bestA2ring = -1;
						int bestA2ringSource = 0;
						for (int a0r = 0; a0r < altValues[a0]; a0r++) {
							int ringIndex = atomRings[a0][a0r];
							if ((ringFlags[ringIndex]&myMoleculeConstants.AROMATIC_RING_FLAG)!=0) {
								for (int a1r = 0; a1r < altValues[a1]; a1r++) {
									if (ringIndex==atomRings[a1][a1r]) {
										int ringSize = rings[ringIndex].length;
										if (bestA0ring == -1 || bestA0ringSource > ringSize) {
											bestA0ring = ringIndex;
											bestA0ringSource = ringSize;
										}
									}
								}
							}
						}
                        // A size of 0 means a0-a1 shares no aromatic ring, so any shared ring is
                        // taken instead.
                        if (bestA0ringSource==0) {
                        	//if no aromatic
                            for (int a0r = 0; a0r < altValues[a0]; a0r++) {
                                int ringIndex = atomRings[a0][a0r];
                                for (int a1r = 0; a1r < altValues[a1]; a1r++) {
                                    if (ringIndex == atomRings[a1][a1r]) {
                                        int ringSize = rings[ringIndex].length;
                                        if (bestA0ring == -1 || bestA0ringSource > ringSize) {
                                            bestA0ring = ringIndex;
                                            bestA0ringSource = ringSize;
                                        }
                                    }
                                }
                            }
                        }

						for (int a1r = 0; a1r < altValues[a1]; a1r++) {
							int ringIndex = atomRings[a1][a1r];
							if ((ringFlags[ringIndex]&myMoleculeConstants.AROMATIC_RING_FLAG)!=0) {
								for (int a2r = 0; a2r < altValues[a2]; a2r++) {
									if (ringIndex==atomRings[a2][a2r]) {
										int ringSize = rings[ringIndex].length;
										if (bestA2ring == -1 || bestA2ringSource > ringSize) {
											bestA2ring = ringIndex;
											bestA2ringSource = ringSize;
										}
									}
								}
							}
						}
						if (bestA2ringSource==0) {
							//if no aromatic
							for (int a1r = 0; a1r < altValues[a1]; a1r++) {
								int ringIndex = atomRings[a1][a1r];
								for (int a2r = 0; a2r < altValues[a2]; a2r++) {
									if (ringIndex==atomRings[a2][a2r]) {
										int ringSize = rings[ringIndex].length;
										if (bestA2ring == -1 || bestA2ringSource > ringSize) {
											bestA2ring = ringIndex;
											bestA2ringSource = ringSize;
										}
									}
								}
							}
						}
						if (bestA0ringSource==0)
							bestA0ringSource = 6;

						if (bestA2ringSource==0)
							bestA2ringSource = 6;
						// Each side adds 360/ring size in integer division. Rings of 6 and 6 give
						// 60+60=120, and rings of 5 and 6 give 72+60=132. A side with no shared
						// ring counts as 6.
						return (360/bestA0ringSource + 360/bestA2ringSource);
					}
				} else {
					//bond angles based on geometries
					int ligCfg = atomFlags[a1]&myMoleculeConstants.CONFIG_MASK; //the geometry
					int degree = getDegree(a1);

					int a0index = -1;
					int a2index = -1;
					// Neighbor positions stay -1 for degree 4 or less, so the square, octahedral,
					// bipyramid and pyramid rules rely on degree above 4. The swap keeps a0index
					// <= a2index, which the square rule depends on.
					if (degree > 4) {
						a0index = findNeighborIndex(a1,a0); //calculated only for 5-6 coord geometries
						a2index = findNeighborIndex(a1,a2);
						if (a2index < a0index) {
							int swap = a0index;
							a0index = a2index;
							a2index = swap;
						}
					}
					if (printout != null)
						printout.println("Angle based on ligCfg="+ligCfg);
					switch (ligCfg) {
						case myMoleculeConstants.GEOMETRY_SQUARE:
							// Positions 0 and 1 are linear. A pair with only one of them is at 90,
							// and two other positions are at 120.
							if (a0index == 0 && a2index == 1)
								return 180;
							else if (a0index == 0 || a2index == 0 ||
								a0index == 1 || a2index == 1)
								return 90;
							else
								return 120;
						case myMoleculeConstants.ATOM_CONF_OCTAHEDRAL:
							// Indices differing only in bit 0 form a linear pair, so (0,1), (2,3)
							// and (4,5) give 180. For example, 2&6 == 3&6 gives 180, while 1&6=0
							// and 2&6=2 give 90.
							if ((a0index&6) == (a2index&6))
								return 180;
							else
								return 90;
						case myMoleculeConstants.ATOM_CONF_TRI_BIPYRAMID:
							// Treats each index as a 3-bit cube corner and counts the differing
							// bits. One bit gives 70.52878, two give 109.47122 and three give 180.
							// For example, indices 0 and 7 give 0^7=7, three bits, so 180.
							int conf1 = a0index ^ a2index;
							int bitCount = (((conf1&1)==0) ? 0 : 1) + (((conf1&2)==0) ? 0 : 1) + (((conf1&4)==0) ? 0 : 1);
							if (bitCount == 1)
								return 70.52878;
							else if (bitCount == 2)
								return 109.47122;
							else
								return 180;
						case myMoleculeConstants.ATOM_CONF_TOP_PYRAMID:
						{
							//opposite positions give a linear angle
							if ((a0index+a2index)==11)
								return 180;
							int simpleMap[][]=new int[2][4];
							for (int i=0;i<2;i++) {
								for (int j=0;j<4;j++)
									simpleMap[i][j]=-1;
								int map5=(i==0)?a0index:a2index;//may be 0-11
								switch(map5) {
									case 0:
										simpleMap[i][0]=0;
										simpleMap[i][2]=1;
										break;
									case 1:
										simpleMap[i][0]=1;
										simpleMap[i][1]=0;
										break;
									case 2:
										simpleMap[i][1]=5;
										simpleMap[i][2]=0;
										break;
									case 3:
										simpleMap[i][2]=2;
										simpleMap[i][3]=0;
										break;
									case 4:
										simpleMap[i][1]=1;
										simpleMap[i][3]=1;
										break;
									case 5:
										simpleMap[i][0]=2;
										simpleMap[i][3]=2;
										break;
									case 6:
										simpleMap[i][0]=5;
										simpleMap[i][3]=5;
										break;
									case 7:
										simpleMap[i][1]=4;
										simpleMap[i][3]=4;
										break;
									case 8:
										simpleMap[i][2]=5;
										simpleMap[i][3]=3;
										break;
									case 9:
										simpleMap[i][1]=2;
										simpleMap[i][2]=3;
										break;
									case 10:
										simpleMap[i][0]=4;
										simpleMap[i][1]=3;
										break;
									case 11:
										simpleMap[i][0]=3;
										simpleMap[i][2]=4;
										break;
								}
							}
							int diffBondIndex=-1;
							for (int i=0;i<4;i++) {
								if (simpleMap[0][i]>=0 && simpleMap[1][i]>=0) {
									diffBondIndex=i;
									break;
								}
							}
							if (diffBondIndex>=0) {
								switch (Math.abs(simpleMap[0][diffBondIndex]-simpleMap[1][diffBondIndex])) {
									case 1:
										return 60;
									case 2:
										return 120;
									case 3:
										return 180;
									case 4:
										return 120;
									case 5:
										return 60;
								}
							}
							return 90;
						}
						case myMoleculeConstants.ATOM_CONF_TETRAHEDRAL:
							// The BIT4, BIT3 and BIT2 flags force 4, 3 and 2 coordination
							// regardless of the actual degree.
							if (((atomFlags[a1]&myMoleculeConstants.BIT4)!=0) || degree==4) {
								return 109.47122;
							} else if (((atomFlags[a1]&myMoleculeConstants.BIT3) != 0) || degree==3) {
								//planar rules overwrite the rule below
								for (int ni=0;ni<neighbors[a0].length;ni++) {
									for (int ni2=0;ni2<neighbors[a1].length;ni2++) {
										for (int ni3=0;ni3<neighbors[a2].length;ni3++) {
											if (neighbors[a0][ni]==neighbors[a1][ni2] && neighbors[a0][ni]==neighbors[a2][ni3]) {
												//they are all in the same plane
												return 120;
											}
										}
									}
								}
								// With known coordinates, the remaining turn is split evenly. For
								// example, a known angle of 100 to another neighbor gives
								// (360-100)/2=130. If both a0 and a2 have coordinates, a2 is used,
								// and the last matching other neighbor wins.
								if (atomQuery != null && atomQuery.isPresent(a1)) {
									int Ano = -1;
									if (atomQuery.isPresent(a0))
										Ano = a0;
									if (atomQuery.isPresent(a2))
										Ano = a2;
									if (Ano != -1) {
										int posNeighborIndex = -1;
										for (int ni = 0; ni < neighbors[a1].length; ni++) {
											int atno = neighbors[a1][ni];
											if (atno != a0 && atno != a2) {
												if (atomQuery.isPresent(atno))
													posNeighborIndex = atno;
											}
										}
										if (posNeighborIndex != -1) {
											double Ang = WishListItem.angleOf(atomQuery.getCoordinates(Ano),
												atomQuery.getCoordinates(a1),
												atomQuery.getCoordinates(posNeighborIndex));
											Ang = (360 - Ang) / 2;
											return Ang;
										}
									}
								}
								return 120;
							} else if ((atomFlags[a1]&myMoleculeConstants.BIT2) != 0 || degree==2) {
								return 180;
							}
						default: //the most common, tetrahedral
							return 109.47122;
					}
				}
			} else {
				return -1;
			}
		}

		public myMolecule(int[] atomIndices, int[] atomMap_, myMolecule original, debugPrintout dbgOut) {
			molecule = null;

			// Without a map, one is built with -1 for left-out atoms. A supplied map must agree
			// with atomIndices.
			if (atomMap_ == null) {
				//map original atom indices to new ones, -1 where the atom is left out
				atomMap_ = new int[original.atomCount];
				for (int i = 0; i < original.atomCount; i++) {
					atomMap_[i] = -1;
				}

				for (int i = 0; i < atomIndices.length; i++) {
					atomMap_[atomIndices[i]] = i;
				}
			}
			atomMap = atomMap_;
			if (dbgOut != null) dbgOut.printCentered("Construct molecule");

			// The original must have stereo criteria, since they are projected through the same
			// map.
			stereoCriteria = original.stereoCriteria.cloneWithProjection(atomMap_, dbgOut);
			atomCount = atomIndices.length;

			//nodecreation
			atomicNumbers = new int[atomCount];
			atomFlags = new int[atomCount];
			coords = new double[atomCount][3];
			atomDegrees = new int[atomCount];

			for (int i = 0; i < atomCount; i++) {
				atomDegrees[i] = original.atomDegrees[atomIndices[i]];
				atomicNumbers[i] = original.atomicNumbers[atomIndices[i]];
				atomFlags[i] = original.atomFlags[atomIndices[i]];
				for (int or=0;or<3;or++)
					coords[i][or] = original.coords[atomIndices[i]][or];
			}

			bondCount = 0;
			neighbors = new int[atomCount][];
			for (int i = 0; i < atomCount; i++) {
				// calculate neighbors
				int nNeigh = 0;
				for (int j = 0; j < original.neighbors[atomIndices[i]].length; j++) {
					// Each kept bond is counted once from each end, hence the halving below.
					if (atomMap_[original.neighbors[atomIndices[i]][j]] >= 0) {
						nNeigh++;
						bondCount++;
					}
				}
				neighbors[i] = new int[nNeigh];
				int neigh = 0;
				for (int j = 0; j < original.neighbors[atomIndices[i]].length; j++) {
					if (atomMap_[original.neighbors[atomIndices[i]][j]] >= 0) {
						neighbors[i][neigh++] = atomMap_[original.neighbors[atomIndices[i]][j]];
					}
				}
			}
			// calculate bonds
			bondCount /= 2;
			bondFlags = new int[bondCount];
			bondAtoms = new int[2][bondCount];
			int bondCounter = 0;
			for (int i = 0; i < original.bondCount; i++) {
				int first = atomMap_[original.bondAtoms[0][i]];
				int last = atomMap_[original.bondAtoms[1][i]];
				if (first >= 0 && last >= 0) {
					int bond = bondCounter++;
					bondFlags[bond] = original.bondFlags[i];
					bondAtoms[0][bond] = first;
					bondAtoms[1][bond] = last;
				}
			}

			neighborBonds = new int[neighbors.length][];
			for (int i = 0; i < neighborBonds.length; i++) {
				neighborBonds[i] = new int[neighbors[i].length];
			}
			// Fills both directions of each bond, so neighborBonds[i][k] is the bond to
			// neighbors[i][k].
			for (int i = 0; i < bondCount; i++) {
				for (int j = 0; j < 2; j++) {
					int src = bondAtoms[1 - j][i];
					int dst = bondAtoms[j][i];
					int dstIndex = 0;
					for (dstIndex = 0; dstIndex < neighborBonds[src].length; dstIndex++) {
						if (neighbors[src][dstIndex] == dst) {
							break;
						}
					}
					if (dstIndex == neighborBonds[src].length) {
						System.err.println("CRITICAL ERROR IN MOLECULE CONSISTENCE");
					} else {
						neighborBonds[src][dstIndex] = i;
					}
				}
			}
			// Square table of atomCount by atomCount. Unbonded pairs stay -1.
			bondIndex = new int[atomCount][atomCount];
			for (int i = 0; i < atomCount; i++) {
				for (int j = 0; j < atomCount; j++) {
					bondIndex[i][j] = -1;
				}
			}
			for (int i = 0; i < bondCount; i++) {
				bondIndex[bondAtoms[0][i]][bondAtoms[1][i]] = i;
				bondIndex[bondAtoms[1][i]][bondAtoms[0][i]] = i;
			}
		}

		public int[][] expandRings(SelectionMolecule myMol, debugPrintout dbgOut) {
			// Progress messages are sent only while this option equals 1.
			if (Clean3D.OPT_UI_PROGRESSWINDOW == 1) {
				ProgressTool.logMessage("Get SSSR");
			}
			int[][] sssrPaths = myMol.getSSSR();
			if (Clean3D.OPT_UI_PROGRESSWINDOW == 1) {
				ProgressTool.logMessage("Expand SSSR");
			}

			// bonds that occur an odd number of times in the SSSR rings
			BitSet bondC = new BitSet(bondCount);

			if (dbgOut != null) dbgOut.printCentered("Entering SSSR expansion");
			if (dbgOut != null) dbgOut.printCentered("SSSR edge sum calculation");
			for (int i = 0; i < sssrPaths.length; i++) {
				for (int j = 0; j < sssrPaths[i].length; j++) {
					int last;
					if (j == 0) {
						last = sssrPaths[i][sssrPaths[i].length - 1];
					} else {
						last = sssrPaths[i][j - 1];
					}
					int first = sssrPaths[i][j];
					int bondIndex_ = bondIndex[last][first];
					if (bondC.get(bondIndex_)) {
						bondC.clear(bondIndex_);
					} else {
						bondC.set(bondIndex_);
					}
				}
			}

			// count the marked edges at each atom
			if (dbgOut != null) dbgOut.printCentered("New rings atoms calculation");
			int atomBondCount[]=new int[atomCount];
			for (int i=0;i<bondCount;i++) {
				if (bondC.get(i)) {
					int n0 = bondAtoms[0][i];
					int n1 = bondAtoms[1][i];
					atomBondCount[n0]++;
					atomBondCount[n1]++;
					if (dbgOut!=null)
						dbgOut.println("New edge#"+i+" "+n0+"-"+n1);
				}
			}
			if (dbgOut != null) {
				dbgOut.print("Atom edge connections");
				dbgOut.printIntVector(atomBondCount);
			}

			myList newRings = new myList(sssrPaths.length);
			if (dbgOut != null) dbgOut.printCentered("Look for new rings");
			for (int i = 0; i < atomCount; i++) {
				// Each pass removes 2 from every walked atom, valid or not, and atom i is always
				// walked, so the loop ends.
				while (atomBondCount[i] > 0) { // there are marked bonds at the atom
					if (dbgOut != null) dbgOut.printBold("New ring candidate. Base atom: "+i);
					// walk along the marked bonds
					BitSet walk = new BitSet(atomCount);
					int[] walkN = new int[atomCount];
					int currentNode = i;

					int walkSize = 0;
					boolean ringComplete = false;
                    boolean isInvalid=false;
                    while (!ringComplete) {
						walk.set(currentNode);
						walkSize++;
						int numberOfBackConnections=0;
						boolean hasFinalBToBN=false;
						int nextNode = -1;
                        for (int j=0;j<neighbors[currentNode].length;j++) {
                            int neighbor=neighbors[currentNode][j];
                            int nodeAtomBondCount=atomBondCount[neighbor];
                            // Atoms whose marked bonds are used up are ignored. If several
                            // unvisited marked neighbors exist, the last one is followed.
                            if (nodeAtomBondCount>0) {
                                if (bondC.get(neighborBonds[currentNode][j])) { //bond connecting atoms is the edge bond
                                    if (walk.get(neighbor)) {
                                            numberOfBackConnections++;
                                        if (neighbor==i) {
                                            hasFinalBToBN=true;
                                        }
                                    } else {
                                        nextNode=neighbor;
                                    }
                                }
                            }
                        }
                            if (dbgOut!=null)
                                dbgOut.println("btr="+numberOfBackConnections+" newano="+nextNode+" btf="+hasFinalBToBN);
                        // A walk stops at a dead end or at an atom with more than one back
                        // connection. It is kept only when the last atom links back to exactly the
                        // previous atom and the start atom.
                        if (numberOfBackConnections>1 || nextNode==-1) {
                            //atom can be only visited from one node in a ring
                            ringComplete=true;
                            isInvalid=true;
							if (numberOfBackConnections==2 && hasFinalBToBN)
								isInvalid=false;
                        }
                        else {
                            walkN[currentNode]=nextNode;
                            currentNode=nextNode;
                        }
                    }


					if (!isInvalid) {
						// Envelopes of 8 or more atoms are dropped, so fused 5-rings with an
						// 8-atom perimeter add nothing.
						if (walkSize >= 8) { // larger rings are not of interest
							isInvalid = true;
							if (dbgOut != null)
								dbgOut.println("Ring size >= 8, invalidate");
						}
					}
					if (dbgOut != null) {
						dbgOut.println("Walk completed.");
						dbgOut.println("Ring size: "+walkSize);
						dbgOut.println("Is invalid: "+isInvalid);
					}
					if (!isInvalid) {
						if (dbgOut != null) {
							dbgOut.println("Check for previous ring match");
						}
						for (int r = 0; r < sssrPaths.length + newRings.size(); r++) {
							int[] refRing;
							if (r < sssrPaths.length) {
								// sssr ring
								refRing = sssrPaths[r];
							} else {
								refRing = (int[]) newRings.get(r - sssrPaths.length);
							}
							// skip rings of another size
							if (refRing.length != walkSize) {
								continue;
							} else {
								int commons = 0;
								for (int k = 0; k < refRing.length; k++) {
									if (walk.get(refRing[k])) {
										commons++;
									}
								}
								// The same size with all atoms shared counts as a duplicate of an
								// SSSR ring or of an already added ring.
								if (commons == walkSize) {
									if (dbgOut != null) {
										dbgOut.println("Match. Invalidate");
									}
									isInvalid = true;
									break;
								}
							}
						}
						if (!isInvalid) {
							if (dbgOut != null) {
								dbgOut.println("No match.");
							}
						}
					}
					if (!isInvalid) {
						if (dbgOut != null) {
							dbgOut.println("Add ring.");
						}
						int[] newRing = new int[walkSize];
						int jElemIndex = i;
						for (int j = 0; j < walkSize; j++) {
							newRing[j] = jElemIndex;
							jElemIndex = walkN[jElemIndex];
						}
						if (dbgOut != null) dbgOut.printIntVector(newRing);
						newRings.add(newRing);
					}
					for (int j = 0; j < atomCount; j++) {
						if (walk.get(j)) {
							atomBondCount[j] -= 2;
						}
					}
				}
			}

			// SSSR rings come first, then new rings in discovery order. With no new ring, the SSSR
			// array itself is returned.
			if (newRings.size() != 0) {
				int[][] localSSSRPaths = null;
				localSSSRPaths = new int[sssrPaths.length +
					newRings.size()][];
				for (int r = 0; r < sssrPaths.length +
					newRings.size(); r++) {
					if (r < sssrPaths.length) {
						localSSSRPaths[r] = sssrPaths[r];
					} else {
						localSSSRPaths[r] = (int[]) newRings.
							get(r - sssrPaths.length);
					}
				}
				return localSSSRPaths;
			} else {
				return sssrPaths;
			}
		}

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
            selectionMolecule2.getGrinv(atomDegrees, 4);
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
                double c = dreiding.equilibriumBondLength(bondAtoms[0][i], bondAtoms[1][i]);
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

        void assignForcedAngles(debugPrintout out) {
            if (out != null) out.printCentered("Assign forced angles");

            Vector b = new Vector();
            Vector b2 = new Vector();
            int someForcedAngles = 0;

            // Without rings no angles are assigned, and the forced-angle arrays keep their
            // previous values.
            if (rings == null)
                return;

            if (out != null) out.printBold("Look for ring triangles");
            for (int ri = 0; ri < rings.length; ri++) {
                // Each three-membered ring gives one angle per vertex, taken from the bond
                // lengths. A triangle with unequal sides therefore keeps angles that still sum to
                // 180.
                if (rings[ri].length == 3) { // Ring with three atoms
                    for (int ii = 0; ii < 3; ii++) {
                        int a1 = rings[ri][ii];
                        int a2 = rings[ri][(ii + 1) % 3];
                        int a3 = rings[ri][(ii + 2) % 3];
                        double len12 = bondLengths[bondIndex[a1][a2]];
                        double len23 = bondLengths[bondIndex[a2][a3]];
                        double len13 = bondLengths[bondIndex[a3][a1]];
                        // law of cosines
                        double cosA = -Clean3D.sqr(len13) + Clean3D.sqr(len12) + Clean3D.sqr(len23);
                        // Here a2 is the vertex, so cos = (len12² + len23² - len13²) /
                        // (2·len12·len23). With all three lengths 1.5 this gives 0.5, which is 60
                        // degrees.
                        double div = 2 * len12 * len23;
                        // 60 stays when a bond length is zero, or when the lengths cannot form a
                        // triangle and push the cosine outside [-1, 1].
                        double angle = 60; // Default value
                        if (div != 0) {
                            cosA /= div;
                            if ((cosA >= -1) && (cosA <= 1))
                                angle = Math.acos(cosA) * 180.0 / Math.PI;
                        }

                        // Rows are stored as {end, center, end} with the smaller end index first.
                        // This way the same angle seen from either direction compares equal in the
                        // duplicate checks below.
                        int[] row = null;
                        if (a1 < a3)
                            row = new int[]{a1, a2, a3};
                        else
                            row = new int[]{a3, a2, a1};
                        // These rows are added before any other kind and without a duplicate
                        // check. The later loops skip triples already present, so a triangle angle
                        // always wins over a ring or ligand angle for the same triple.
                        b.add(row);
                        b2.add(new Double(angle));
                        someForcedAngles = 1;
                    }
                }
            }
            if (out != null)
                out.printBold("Look for ferrocene like substructures");
            Vector b3 = new Vector(); // rings sharing common ligands
            Vector b4 = new Vector(); // the common ligands of these rings
            for (int i2 = 0; i2 < rings.length; i2++) {
                // Only rings of at most six atoms are checked for a ligand bonded to every ring
                // atom.
                if (rings[i2].length < 7) {
                    int X = rings[i2][0];
                    // Start from a copy of the first ring atom's neighbors. -1 marks a candidate
                    // dropped because some other ring atom is not bonded to it.
                    int[] ar = new int[neighbors[X].length];
                    for (int i4 = 0; i4 < neighbors[X].length; i4++) {
                        ar[i4] = neighbors[X][i4];
                    }
                    // keep only the neighbors shared by all ring atoms
                    for (int j = 1; j < rings[i2].length; j++) {
                        int Y1 = rings[i2][j];
                        for (int k = 0; k < ar.length; k++) {
                            if (ar[k] != -1) {
                                int ok = 0;
                                for (int l = 0; l < neighbors[Y1].length; l++) {
                                    if (ar[k] == neighbors[Y1][l]) {
                                        ok = 1;
                                        break;
                                    }
                                }
                                if (ok == 0)
                                    ar[k] = -1;
                            }
                        }
                    }
                    int ok = 0;
                    for (int k = 0; k < ar.length; k++) {
                        if (ar[k] != -1)
                            ok++;
                    }
                    if (ok != 0) {
                        b3.add(new Integer(i2));
                        int[] common = new int[ok];
                        int k2 = 0;
                        for (int k3 = 0; k3 < ar.length; k3++) {
                            if (ar[k3] != -1)
                                common[k2++] = ar[k3];
                        }
                        b4.add(common);
                        if (out != null) {
                            out.println("Found " + ok + " common ligand");
                        }
                        //assign forced angles
                        double angle = 180.0 - 360 / rings[i2].length;
                        if (out != null) {
                            out.println("New bond angle in ring=" + angle);
                        }

                        // Consecutive triples go around the ring, wrapping at the end, so every
                        // ring atom is the center once.
                        for (int k = 0; k < rings[i2].length; k++) {
                            int a1 = rings[i2][k];
                            int a2 = rings[i2][(k + 1) % rings[i2].length];
                            int a3 = rings[i2][(k + 2) % rings[i2].length];
                            int[] row = null;
                            if (a1 < a3)
                                row = new int[]{a1, a2, a3};
                            else
                                row = new int[]{a3, a2, a1};
                            boolean newAngle = true;
                            // A triple already present keeps its first angle.
                            for (int k3 = 0; k3 < b.size(); k3++) {
                                int[] arr = (int[]) b.get(k3);
                                if (arr[0] == row[0]
                                        && arr[1] == row[1]
                                        && arr[2] == row[2])
                                    newAngle = false;
                            }
                            if (newAngle) {
                                b.add(row);
                                b2.add(new Double(angle));
                                someForcedAngles = 1;
                            }
                        }
                    }
                }
            }

            // Every pair of ligand-sharing rings is compared. b3 and b4 are filled together, so
            // the same position pairs a ring with its shared ligands.
            for (int i3 = 0; i3 < b3.size()-1; i3++) {
                int ringIdx = ((Integer)b3.get(i3)).intValue();
                int[] common = (int[])b4.get(i3);
                for (int i4 = i3+1; i4<b3.size(); i4++) {
                    int otherRingIdx = ((Integer)b3.get(i4)).intValue();
                    int[] otherCommon = (int[])b4.get(i4);
                    boolean intersect=false;
                    // If several ligands are shared, the last match found is used as the center.
                    int intersectIndex=-1;
                    for (int x = 0; x<common.length; x++) {
                        for (int y = 0; y<otherCommon.length; y++) {
                            if (common[x] == otherCommon[y]) {
                                intersect=true;
                                intersectIndex=common[x];
                            }
                        }
                    }
                    if (intersect) {
                        // Every atom of one ring is paired with every atom of the other, with the
                        // shared ligand as center. Each such triple gets 109 degrees unless it
                        // already has an angle.
                        for (int x = 0; x<rings[ringIdx].length; x++) {
                            for (int y = 0; y < rings [otherRingIdx].length; y++) {
                                int a1 = rings[ringIdx][x];
                                int a2 = intersectIndex;
                                int a3 = rings[otherRingIdx][y];
                                int[] row = null;
                                if (a1 < a3)
                                    row = new int[]{a1, a2, a3};
                                else
                                    row = new int[]{a3, a2, a1};
                                boolean newAngle = true;
                                for (int k3 = 0; k3 < b.size(); k3++) {
                                    int[] arr = (int[]) b.get(k3);
                                    if (arr[0] == row[0]
                                            && arr[1] == row[1]
                                            && arr[2] == row[2])
                                        newAngle = false;
                                }
                                if (newAngle) {
                                    b.add(row);
                                    b2.add(new Double(109));
                                    someForcedAngles = 1;
                                }
                            }
                        }
                    }
                }
            }
            // When no angle was found, the three arrays are left untouched.
            if (someForcedAngles != 0) {
                forcedAngles = new double[atomCount][];
                angleFirstAtoms = new int[atomCount][];
                angleLastAtoms = new int[atomCount][];
                // Rows are grouped by center atom in two passes. ac first counts rows per center
                // to size each array, is reset to zero, then serves as the write cursor. Atoms
                // that are never a center keep null rows.
                int[] ac = new int[atomCount];
                for (int i = 0; i < b.size(); i++)
                    ac[((int[]) b.get(i))[1]]++;
                for (int i = 0; i < atomCount; i++)
                    if (ac[i] != 0) {
                        forcedAngles[i] = new double[ac[i]];
                        angleFirstAtoms[i] = new int[ac[i]];
                        angleLastAtoms[i] = new int[ac[i]];
                        ac[i] = 0;
                    }
                for (int i = 0; i < b.size(); i++) {
                    int[] row = (int[]) b.get(i);
                    double angle = ((Double) b2.get(i)).doubleValue();
                    // Entry k of forcedAngles[c], angleFirstAtoms[c] and angleLastAtoms[c]
                    // describes the same angle around center c.
                    forcedAngles[row[1]][ac[row[1]]] = angle;
                    angleFirstAtoms[row[1]][ac[row[1]]] = row[0];
                    angleLastAtoms[row[1]][ac[row[1]]] = row[2];
                    ac[row[1]]++;
                }
            }
        }
        /**
         * Builds the atom to ring and bond to ring index arrays from the rings.
         */
        void buildRingIndex() {
            // Requires rings to be set, and bondIndex to hold a bond for every pair of consecutive
            // ring atoms, including the last and first.
            altValues = new int[atomCount];
            atomRings = new int[atomCount][];
            atomRingBonds = new int[atomCount][];
            auxMatrix3 = new int[atomCount][];
            // The first pass counts rings per atom to size the per-atom arrays. The second pass
            // fills them, with ofs as the write position.
            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    altValues[rings[i][j]]++;
                }
            }
            for (int i = 0; i < atomCount; i++) {
                atomRings[i] = new int[altValues[i]];
                atomRingBonds[i] = new int[altValues[i]];
                auxMatrix3[i] = new int[altValues[i]];
            }
            int[] ofs = new int[atomCount];
            for (int i = 0; i < rings.length; i++) {
                for (int prev, curNextIndex, next, j = 0; j < rings[i].length; j++) {
                    // Despite the names, prev is the current ring atom, next is the atom before it
                    // and atom is the atom after it. Example ring {4, 7, 9}: for atom 7,
                    // atomRingBonds gets 9 and auxMatrix3 gets 4; for atom 4 they get 7 and 9.
                    prev = rings[i][j];
                    curNextIndex = j - 1 < 0 ? rings[i].length - 1 : j - 1;
                    next = rings[i][curNextIndex];
                    curNextIndex = j + 1 == rings[i].length ? 0 : j + 1;
                    int atom = rings[i][curNextIndex];
                    atomRings[prev][ofs[prev]] = i;
                    atomRingBonds[prev][ofs[prev]] = atom;
                    auxMatrix3[prev][ofs[prev]] = next;
                    ofs[prev]++;
                }
            }
            // A bond shared by two rings, as in fused rings, is counted once per ring. The counts
            // size bondRings and are then reset to serve as write cursors.
            int[] bondRingCount = new int[bondCount];
            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    int a1 = rings[i][j];
                    int a2 = rings[i][(j + 1) % rings[i].length];
                    int bi = bondIndex[a1][a2];
                    bondRingCount[bi]++;
                }
            }
            bondRings = new int[bondCount][];
            for (int i = 0; i < bondCount; i++) {
                bondRings[i] = new int[bondRingCount[i]];
                bondRingCount[i] = 0;
            }
            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    int a1 = rings[i][j];
                    int a2 = rings[i][(j + 1) % rings[i].length];
                    int bi = bondIndex[a1][a2];
                    bondRings[bi][bondRingCount[bi]] = i;
                    bondRingCount[bi]++;
                }
            }
        }

        /**
         * This function modifies this atomFlags array.
         */
        void assignAtomClassification2(debugPrintout out) {

            // A disabled printer is treated as none, so no debug output work is done.
            if (out != null && (!out.enabled))
                out = null;
            if (out != null)
                out.println("Entering assignAtomClassification()");
            //Class 0: not yet classified atom
            //Class 1: chain atom
            //Class 2: ring atom
            //Class 3: inter-ring backbone atom
            int[] as = new int[atomCount];
            // deepens[i] is the chain depth: 1 for a terminal atom, and one more for each step
            // further toward the rest of the molecule.
            int[] deepens = new int[atomCount];
            // Every atom of any ring is class 2 from the start and is never reclassified.
            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    as[rings[i][j]] = 2;
                }
            }
            boolean f = true;
            // peel chain atoms level by level, starting from the terminal atoms
            for (int h = 0; f; h++) {
                // The loop stops after the first pass that classifies nothing.
                f = false;
                for (int i = 0; i < atomCount; i++) {
                    if (as[i] == 0) {
                        int g = 0;
                        int l = 0;
                        for (int j = 0; j < neighbors[i].length; j++) {
                            if (as[neighbors [i][j]] != 1) {
                                g++;// number of not chain neighbors
                            } else {
                                l = Math.max (l, deepens [neighbors [i][j]]);// get the maximum depth of neighbors
                            }
                        }
                        // At pass h an unclassified atom becomes a chain atom when at most one
                        // neighbor is not a chain atom and its deepest chain neighbor has depth
                        // exactly h. Example: ring atom R bonded to C2-C1-C0. C0 joins at pass 0
                        // (depth 1), C1 at pass 1 (depth 2) and C2 at pass 2 (depth 3). An atom
                        // with no neighbors joins at pass 0.
                        if ( g < 2 && l == h) {
                            as[i] = 1;
                            deepens[i] = l + 1;
                            // activeIndex ends as the last atom made a chain atom in the last
                            // productive pass. It keeps its previous value when no atom becomes a
                            // chain atom.
                            activeIndex = i;
                            f = true;
                        }
                    }
                }
            }
            // What is left lies between rings, or on a cycle not listed in rings, with at least
            // two neighbors that are not chain atoms.
            for (int i = 0; i < atomCount; i++) {
                if (as[i] == 0)// atoms which couldn't be classified will be type 3
                {
                    as[i] = 3;
                }
            }

            // Only bits 12 and 13 are replaced, and all other flag bits of the atom are kept.
            for (int i = 0; i < atomCount; i++) {
                int a = 0;
                switch (as[i]) {
                    case 1 :
                        a = myMoleculeConstants.BIT12;
                        break;
                    case 2 :
                        a = myMoleculeConstants.BIT13;
                        break;
                    case 3 :
                        a = myMoleculeConstants.BACKBONE_ATOM_FLAG;
                        break;
                    default :
                        break;
                }
                atomFlags[i] &= ~myMoleculeConstants.ATOM_CLASS_MASK;//clear the class bits
                atomFlags[i] |= a; //set the class bits
            }

            if (out != null) {
                out.println("Atom classification done");
                out.openTable();
                out.openRow();
                out.printBoldCenteredCell("No");
                out.printBoldCenteredCell("Flag");
                out.printBoldCenteredCell("Type");
                for (int j = 0; j < atomCount; j++) {
                    out.openRow();
                    out.printBoldCenteredCell("" + j);
                    // The masked value is 4096, 8192 or 12288, matching the cases below.
                    int a = atomFlags[j] & myMoleculeConstants.ATOM_CLASS_MASK;
                    out.printCenteredCell("" + a);
                    switch (a) {
                        case myMoleculeConstants.BIT12 :
                            out.printCenteredCell("Chain atom");
                            break;
                        case myMoleculeConstants.BIT13 :
                            out.printCenteredCell("Ring atom");
                            break;
                        case myMoleculeConstants.BACKBONE_ATOM_FLAG :
                            out.printCenteredCell("Inter-ring backbone atom");
                            break;
                        default :
                            break;
                    }
                }
            }
        }
        /**
         * Reclassifies the atoms without debug output.
         */
        void resetAtomClassification() {
            assignAtomClassification2(null);
        }
        /**
         * True only when every bit of flag is set in field. With a zero flag it is always true.
         */
        static boolean hasFlag(int field, int flag) {
            if ((field & flag) == flag) return true;
            return false;
        }
        /**
         * Counts bonds of type 2 and requires exactly two. Three or more double bonds give false.
         */
        static boolean hasTwoDoubleBonds(MolAtom atom) {
            int doubleBonds = 0;
            for (int i = 0; i < atom.getEdgeCount(); i++) {
                MolBond bond = (MolBond) atom.getEdge(i);
                if (bond.getType() == 2)
                    doubleBonds++;
            }
            return doubleBonds == 2;
        }
        /**
         * The number in each name is the bit value tested in atomFlags[i].
         */
        public boolean isFlag2Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT1);
        }
        public boolean isFlag4Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT2);
        }
        public boolean isFlag8Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT3);
        }
        public boolean isFlag16Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT4);
        }
        /**
         * These tests read bondFlags with the values 1, 2, 4 and 8. The Between forms first look
         * up the bond joining the two atoms.
         */
        public boolean isRingPropSet(int bi) {
            return (bondFlags[bi] & myMoleculeConstants.ATOM_FLAG_1) != 0;
        }
        public boolean isRingPropSetBetween(int a1, int a2) {
            return isRingPropSet (getBond(a1,a2));
        }
        
        
        
        public boolean isFusedPropSet(int bi) {
            return (bondFlags[bi] & myMoleculeConstants.ATOM_FLAG_2) != 0;
        }
        public boolean isFusedPropSetBetween(int a1, int a2) {
            return isFusedPropSet (getBond(a1,a2));
        }
        
        
        
        public boolean isBranchPropSet(int bi) {
            return (bondFlags[bi] & myMoleculeConstants.ATOM_FLAG_4) != 0;
        }
        public boolean isBranchPropSetBetween(int a1, int a2) {
            return isBranchPropSet (getBond(a1,a2));
        }
        
        
        
        public boolean isTerminalPropSet(int bi) {
            return (bondFlags[bi] & myMoleculeConstants.AROMATIC) != 0;
        }
        public boolean isTerminalPropSetBetween(int a1, int a2) {
            return isTerminalPropSet (getBond(a1,a2));
        }
        public boolean isFlag32Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT5);
        }
        
        
        
        /**
         * Atom i of tst is written to atom i of mol, so mol needs at least as many atoms, in the
         * same order. Each point is read from the getAtomCoords buffer right after loadAtom fills
         * it.
         */
        static void copyCoordinatesToMolecule(Opt3D.MolCT tst, Molecule mol) {
            double[] tmpVector = tst.getAtomCoords();
            int[] atomNumbersAll = tst.getAtomicNumbers();
            for (int i = 0; i < atomNumbersAll.length; i++) {
                MolAtom atom = mol.getAtom(i);
                tst.loadAtom(i);
                atom.setXYZ(tmpVector[0], tmpVector[1], tmpVector[2]);
            }
        }

        /**
         * Atoms are added in index order, so the bond atom indices address newMol atoms directly.
         */
        static Molecule toMolecule(Opt3D.MolCT tst) {
            Molecule newMol = new Molecule();
            int[] atomNumbersAll = tst.getAtomicNumbers();
            double[] tmpVector = tst.getAtomCoords();
            for (int i = 0; i < atomNumbersAll.length; i++) {
                MolAtom a = new MolAtom(atomNumbersAll[i]);
                tst.loadAtom(i);
                a.setXYZ(tmpVector[0], tmpVector[1], tmpVector[2]);
                newMol.add(a);
            }
            int[] a1All = tst.getBondAtom1();
            int[] a2All = tst.getBondAtom2();
            int[] btAll = tst.getBondOrders();
            for (int i = 0; i < a1All.length; i++) {
                MolBond b = new MolBond(newMol.getAtom(a1All[i]), newMol.getAtom(a2All[i]));
                // Bond type codes 2, 3, 4 and 6 map to flags 1, 4, 2 and 3. Any other type leaves
                // the flags as constructed.
                switch (btAll[i]) {
                    case 2:
                        b.setFlags(1);
                        break;
                    case 3:
                        b.setFlags(4);
                        break;
                    case 4:
                        b.setFlags(2);
                        break;
                    case 6:
                        b.setFlags(3);
                        break;
                    default:
                        break;
                }
                newMol.add(b);
            }
            return newMol;
        }

        /**
         * Appends the molecule as a molfile to a file in the DEBUG directory.
         */
        public void writeDebugMolFile(Molecule molecule, String fileName) {
            PrintStream ps = null;
            try {
                // The file is opened in append mode, so repeated calls with one name pile up
                // molfiles. Any failure, such as a missing DEBUG directory, is swallowed and the
                // call returns quietly.
                ps = new PrintStream(new FileOutputStream("DEBUG/" + fileName, true));
                ps.print(molecule.toFormat("mol"));
                ps.close();
            } catch (Exception e) {
            }
        }

        /**
         * out must not be null. This writes a script button to out and a separate HTML page
         * holding the viewer applet, and returns the molfile name.
         */
        public String writeHtmlViewer(Molecule molecule, debugPrintout out, String strF, String linkText, String addToMolFileName, MolAppletRecorder molFileStore) {
            int rows = 1;
            int visibleRows = 1;
            int cols = 1;
            // A fresh id per call keeps the script function name, page file and molfile apart
            // across calls on the same output.
            String idGUS = Clean3D.getNewStringID();
            out.print("<script type=\"text/javascript\">\n");
            out.print("<!--\n");
            out.print("function NewWindow_" + idGUS + "( ){\n");

            // With one row and one column the popup is 350 by 420 pixels, and the applet below is
            // 322 by 342.
            out.print("    MyExample=window.open(\"" + idGUS + ".html\","
                    + "\"xname\","
                    + "\"directories=no,"
                    + "location=no,"
                    + "menubar=no,"
                    + "resizable=yes,"
                    + "status=no,"
                    + "toolbar=no,"
                    + "scrollbars=yes,"
                    + "width="
                    + (cols * 300 + 50)
                    + ","
                    + "height="
                    + (visibleRows * 300 + 120)
                    + "\");\n");
            out.print("}\n");
            out.print("// -->\n");
            out.print("</script>\n");
            out.print("<FORM>");
            out.print("<input type=\"button\" value=\"" + linkText + "\" OnClick=\"NewWindow_" + idGUS + "()\")\">");
            out.print("</FORM>");
            debugPrintHTML vw = new debugPrintHTML("DEBUG/" + idGUS + ".html");
            String confFileName = idGUS + "_conf.mol";
            String strLink = addToMolFileName + " " + confFileName;
            vw.printText("<CENTER>" + strLink + "</CENTER><BR>");
            vw.printText("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" " + "WIDTH=" + (cols * 300 + 2 * 11) + " HEIGHT=" + (visibleRows * 300 + 42) + ">\n");
            vw.printText("<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
            vw.printText("<param NAME=\"border\" VALUE=\"1\">\n");
            vw.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            vw.printText("<param NAME=\"cols\" VALUE=\"" + cols + "\">\n");
            vw.printText("<param NAME=\"visibleRows\" VALUE=\"" + visibleRows + "\">\n");
            vw.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            vw.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            vw.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            vw.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            String param = ":M:300:300:L:10";
            vw.printText("<param NAME=\"param\" VALUE=\"" + param + "\">\n");
            // The molfile is appended under DEBUG with the name that the cell0 parameter refers
            // to.
            writeDebugMolFile(molecule, confFileName);
            String descriptorStX = "descriptor string";
            if (molFileStore != null) {
                molFileStore.addRecord(confFileName, strF, descriptorStX);
            }
            vw.printText("<param NAME=\"cell0\" VALUE=\"|" + confFileName + "|" + descriptorStX + "\">\n");
            // strF is passed to addRecord even when null; only the selection parameter is skipped.
            if (strF != null)
                vw.printText("<param NAME=\"selection0\" VALUE=\"" + strF + "\">\n");
            vw.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            vw.printText("</applet></CENTER>\n");
            vw.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            vw.close();
            return confFileName;
        }

        static void printForceFieldAtomsAndBonds(debugPrintout out, Opt3D.MolCT tst) {
            out.printCentered("Molecule for force field");
            out.printCentered("Atoms");
            int[] atomNumbersAll = tst.getAtomicNumbers();
            double[] tmpVector = tst.getAtomCoords();
            out.printBold("Atoms: " + atomNumbersAll.length);
            out.openTable();
            out.openRow();
            out.printBoldColSpanCell(3, "Atoms");
            out.openRow();
            out.printBoldCenteredCell("#");
            out.printBoldCenteredCell("Atomic number");
            out.printBoldColSpanCell(3, "Minkowski coordinates");
            // loadAtom must come before reading tmpVector, since every row shares that buffer.
            for (int i = 0; i < atomNumbersAll.length; i++) {
                out.openRow();
                out.printBoldCenteredCell("" + i);
                out.printCell("" + atomNumbersAll[i]);
                tst.loadAtom(i);
                for (int j = 0; j < tmpVector.length; j++)
                    out.printCell(debugPrintout.formatDouble(tmpVector[j]));
            }
            out.closeTable();
            out.printCentered("Bonds");
            int[] a1All = tst.getBondAtom1();
            int[] a2All = tst.getBondAtom2();
            int[] btAll = tst.getBondOrders();
            out.printBold("Bonds: " + a1All.length);
            out.openTable();
            out.openRow();
            out.printBoldColSpanCell(4, "Bonds");
            out.openRow();
            out.printBoldCenteredCell("#");
            out.printBoldCenteredCell("A1");
            out.printBoldCenteredCell("A2");
            out.printBoldCenteredCell("order");
            for (int i = 0; i < a1All.length; i++) {
                out.openRow();
                out.printBoldCenteredCell("" + i);
                out.printCell("" + a1All[i]);
                out.printCell("" + a2All[i]);
                out.printCell("" + btAll[i]);
            }
            out.closeTable();
        }

        static void printForceFieldInnerCoordinates(debugPrintout out, Opt3D.MolCT tst) {
            out.printCentered("Molecule for force field inner coordinates");
            out.printCentered("Bond lengths");
            int[] a1All = tst.getBondAtom1();
            int[] a2All = tst.getBondAtom2();
            double[][] bufferCoords = tst.getTmpCoords();
            // This overwrites the first two entries of the index buffer shared with tst and the
            // first two coordinate buffers, so this output call changes state in tst.
            int[] bondAindices = tst.getTmpAtoms();
            out.openTable();
            out.openRow();
            out.printBoldCenteredCell("#");
            out.printBoldCenteredCell("a0");
            out.printBoldCenteredCell("a1");
            out.printBoldCenteredCell("length");
            for (int i = 0; i < a1All.length; i++) {
                out.openRow();
                out.printBoldCenteredCell("" + i);
                out.printBoldCenteredCell("" + a1All[i]);
                out.printBoldCenteredCell("" + a2All[i]);
                // The two bond atoms go into the index buffer, and loadTmpCoords(2) loads their
                // positions into bufferCoords[0] and [1]. The printed value is the distance
                // between them.
                bondAindices[0] = a1All[i];
                bondAindices[1] = a2All[i];
                tst.loadTmpCoords(2);
                out.printCell(debugPrintout.formatDouble(Math.sqrt(V.sqNorm(V.subtract(bufferCoords[0], bufferCoords[1])))));
            }
            out.closeTable();
        }
        
        /**
         * Writes an HTML dump of every table. atomDegrees, coords, atomicNumbers, atomFlags,
         * neighbors, neighborBonds and bondIndex must be filled. The subset, ring, length, stereo,
         * phantom and fused-set tables may be null and then show as blank, "-", "N/A" or "NULL".
         * Each coords row needs at least three entries.
         */
        void printDebugInfo(debugPrintout printOut) {
            printOut.print("<CENTER><B>Atoms</B></CENTER>");
            printOut.print("Atoms: " + this.atomCount + "");
            printOut.openTable();
            printOut.openRow();
            printOut.printBoldCell("No");
            printOut.printBoldCell("Grinv");
            printOut.printBoldCell("Coord");
            printOut.printBoldCell("At.Num");
            printOut.printBoldCell("ligcfg");
            printOut.printBoldCell("Hybr");
            printOut.printBoldCell("Lig.permutation");
            printOut.printBoldCell("Req.par.");
            printOut.printBoldCell("Classification");
            printOut.printBoldCell("Rings");
            printOut.printBoldCell("Ring projection");
            printOut.printBoldCell("Next/Prev ring a.");
            for (int i = 0; i < this.atomCount; i++) {
                printOut.openRow();
                printOut.printBoldCell("" + i);
                printOut.printCell("" + this.atomDegrees[i]);
                printOut.printCenteredCell(""
                        + debugPrintout.formatDouble(this.coords[i][0])
                        + " " + debugPrintout.formatDouble(this.coords[i][1])
                        + " " + debugPrintout.formatDouble(this.coords[i][2]));
                printOut.printCenteredCell("" + this.atomicNumbers[i]);
                String tmp = "";
                // Only a single configuration bit produces a label; see LIGAND_CONFIG_MASK.
                switch (this.atomFlags[i] & myMoleculeConstants.LIGAND_CONFIG_MASK) {
                case myMoleculeConstants.CONFIG_L0:
                    tmp = "L0";
                    break;
                case myMoleculeConstants.CONFIG_L5:
                    tmp = "L5";
                    break;
                case myMoleculeConstants.CONFIG_L6:
                    tmp = "L6";
                    break;
                case myMoleculeConstants.CONFIG_L8:
                    tmp = "L8";
                    break;
                case myMoleculeConstants.CONFIG_L12:
                    tmp = "L12";
                    break;
                }
                printOut.printCell(tmp);
                // Each hybridization bit is tested on its own. An atom carrying several prints
                // them run together, e.g. "SP2UNKNOWN".
                printOut
                        .printCell(
                                ((hasFlag(this.atomFlags[i],
                                        myMoleculeConstants.HYBR_S)) ? "S" : "")
                                        + ((hasFlag(this.atomFlags[i],
                                                myMoleculeConstants.HYBR_SP)) ? "SP"
                                                : "")
                                        + ((hasFlag(this.atomFlags[i],
                                                myMoleculeConstants.HYBR_SP2)) ? "SP2"
                                                : "")
                                        + ((hasFlag(this.atomFlags[i],
                                                myMoleculeConstants.HYBR_SP3)) ? "SP3"
                                                : "")
                                        + ((hasFlag(this.atomFlags[i],
                                                myMoleculeConstants.HYBR_UNKNOWN)) ? "UNKNOWN"
                                                : ""));
                String ligPerm = "-";
                // atomSubsets, or a single row of it, may be null, and "-" then marks the atom.
                if (this.atomSubsets != null) {
                    if (this.atomSubsets[i] != null) {

                        ligPerm = "";
                        for (int j = 0; j < this.atomSubsets[i].length; j++)
                            ligPerm += this.atomSubsets[i][j] + " ";
                    }
                }
                printOut.printCell(ligPerm);
                printOut
                        .printCell((hasFlag(this.atomFlags[i],
                                myMoleculeConstants.PARITY_SPECIFIED)) ? "PARITY SPEC." : "");
                tmp = "";
                // The masked comparison keeps backbone atoms, which carry both class bits, apart
                // from plain chain or ring atoms.
                switch (this.atomFlags[i] & myMoleculeConstants.ATOM_CLASS_MASK) {
                case myMoleculeConstants.CHAIN_ATOM:
                    tmp = "chain atom";
                    break;
                case myMoleculeConstants.RING_ATOM:
                    tmp = "ring atom";
                    break;
                case myMoleculeConstants.INTER_RING_BACKBONE:
                    tmp = "inter-ring backbone";
                    break;
                }
                printOut.printCell(tmp);
                printOut
                        .printCell((this.altValues == null) ? ""
                                : "" + this.altValues[i]);
                String ringIdTable = "";
                String ringBondTable = "";
                if (this.atomRings != null) {
                    for (int j = 0; j < this.atomRings[i].length; j++) {
                        ringIdTable += this.atomRings[i][j] + " ";
                        ringBondTable += "(" + this.atomRingBonds[i][j] + "/"
                                + this.auxMatrix3[i][j] + ") ";
                    }
                }
                printOut.printCell(ringIdTable);
                printOut.printCell(ringBondTable);
            }
            printOut.closeTable();
            printOut.printBold("Forced bond angles");
            if (this.forcedAngles != null) {
                printOut.openTable();
                printOut.openRow();
                printOut.printBoldColSpanCell(4, "All forced bond angles");
                printOut.openRow();
                printOut.printBoldCell("a0");
                printOut.printBoldCell("a1");
                printOut.printBoldCell("a2");
                printOut.printBoldCell("a0-a1-a2");

                for (int i = 0; i < this.forcedAngles.length; i++) {
                    if (this.forcedAngles[i] != null) {
                        for (int j = 0; j < this.forcedAngles[i].length; j++) {
                            printOut.openRow();
                            printOut.printBoldCell("" + this.angleFirstAtoms[i][j]);
                            printOut.printBoldCell("" + i);
                            printOut.printBoldCell("" + this.angleLastAtoms[i][j]);
                            printOut.printBoldCell("" + this.forcedAngles[i][j]);
                        }
                    }
                }
                printOut.closeTable();
            } else {
                printOut.println("No forced value");
            }
            printOut.openTable();
            printOut.openRow();
            printOut.printBoldColSpanCell(4, "All desired bond angles");
            printOut.openRow();
            printOut.printBoldCell("a0");
            printOut.printBoldCell("a1");
            printOut.printBoldCell("a2");
            printOut.printBoldCell("a0-a1-a2");
            // Each unordered neighbor pair is listed once, since k starts at j + 1. An atom with 4
            // neighbors gives 4*3/2 = 6 rows, and one with a single neighbor gives none.
            for (int i = 0; i < this.atomCount; i++)
                for (int j = 0; j < this.neighbors[i].length; j++) {
                    int n1 = this.neighbors[i][j];
                    for (int k = j + 1; k < this.neighbors[i].length; k++) {
                        int n2 = this.neighbors[i][k];
                        printOut.openRow();
                        printOut.printBoldCell("" + n1);
                        printOut.printBoldCell("" + i);
                        printOut.printBoldCell("" + n2);
                        printOut.printBoldCell("" + getValueAt(n1, i, n2));
                    }
                }
            printOut.closeTable();
            printOut.print("<CENTER><B>BONDS</B></CENTER>");
            printOut.print("Bonds: " + this.bondCount + "");
            printOut
                    .print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD><TD><B>BondToRing</B></TD></TR>");
            for (int i = 0; i < this.bondCount; i++) {
                String bondRingsT = "";
                // bondRings may be null, and the cell then stays empty.
                if (this.bondRings != null) {
                    for (int j = 0; j < this.bondRings[i].length; j++)
                        bondRingsT += " " + this.bondRings[i][j];
                }
                printOut
                        .print("<TR><TD><B>"
                                + i
                                + "</B></TD><TD>"
                                + this.bondAtoms[0][i]
                                + "</TD><TD>"
                                + this.bondAtoms[1][i]
                                + "</TD><TD>"
                                + ((this.bondLengths == null) ? "N/A"
                                        : "" + this.bondLengths[i])
                                + "</TD><TD>"
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_SINGLE)) ? "1x"
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_DOUBLE)) ? "2x"
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_TRIPLE)) ? "3x"
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_AROMATIC)) ? "Ar"
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_UNKNOWN_TYPE)) ? "?"
                                        : "") + "</TD><TD>"
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_IN_RING)) ? "InRing "
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_IN_SMALL_RING)) ? "InSmallRing "
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_IN_MEDIUM_RING)) ? "InMediumRing "
                                        : "")
                                + "</TD><TD>"
                                + bondRingsT
                                + "</TD></TR>");
            }
            printOut.print("</TABLE>");
            printOut.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
            printOut
                    .print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD></TR>");
            for (int i = 0; i < this.neighbors.length; i++) {
                printOut.print("<TR><TD><B>" + i + "</B></TD><TD>");
                for (int j = 0; j < this.neighbors[i].length; j++)
                    printOut.print(this.neighbors[i][j]
                            + ((j < this.neighbors[i].length - 1) ? ", " : ""));
                printOut.print("</TD><TD>");
                for (int j = 0; j < this.neighborBonds[i].length; j++)
                    printOut
                            .print(this.neighborBonds[i][j]
                                    + ((j < this.neighborBonds[i].length - 1) ? ", "
                                            : ""));
                printOut.print("</TD></TR>");
            }
            printOut.print("</TABLE>");
            printOut.print("<CENTER><B>RINGS</B></CENTER>");
            if (this.rings != null) {
                printOut.print("Rings: " + this.rings.length + "");
                printOut
                        .print("<TABLE BORDER=1><TR><TD></TD><TD><B>Atoms</B></TD><TD><B>Flags</B></TD></TR>");
                for (int i = 0; i < this.rings.length; i++) {
                    String flags = "";
                    if (this.ringFlags != null) {
                        if ((this.ringFlags[i] & myMoleculeConstants.RING_AROMATIC) != 0)
                            flags = "AROMATIC";
                        if ((this.ringFlags[i] & myMoleculeConstants.RING_SMALL) != 0)
                            flags += "SMALL";
                    }
                    printOut.print("<TR><TD><B>" + i + "</B></TD><TD>");
                    for (int j = 0; j < this.rings[i].length; j++)
                        printOut.print(this.rings[i][j]
                                + ((j < this.rings[i].length - 1) ? ", " : ""));
                    printOut.print("</TD><TD>" + flags + "</TD></TR>");
                }
                printOut.print("</TABLE>");
            } else {
                printOut.println("N/A");
            }
            printOut.printBold("Stereo criteria list:");
            if (this.stereoCriteria != null) {
                printOut.println("Items: " + this.stereoCriteria.size());
                for (int i = 0; i < this.stereoCriteria.size(); i++) {
                    printOut.println("Item " + i + ":");
                    this.stereoCriteria.get(i).dump(printOut);
                }
            } else
                printOut.println("No list.");
            printOut.println("Use phantom atoms: " + this.inPrintMode);
            printOut.println("Atom projection table:");
            printOut.printIntVector(this.atomMap);
            printOut.println("Phantom atom list:");
            if (this.listHolder != null) {
                // Every entry is cast to PhantomAtomDescriptor, so any other object in the list
                // throws ClassCastException.
                for (int i = 0; i < myList.sizeOf(this.listHolder); i++)
                    ((StereoCriteriaList.PhantomAtomDescriptor) this.listHolder.get(i))
                            .print(printOut);
            } else
                printOut.println("NULL");
            printOut.print("<CENTER><B>Fused ring sets:</B></CENTER>");
            if (this.altIndices != null) {
                printOut.print("Ring sets: " + this.altIndices.length + "");
                printOut.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Rings</B></TD></TR>");
                for (int i = 0; i < this.altIndices.length; i++) {
                    printOut.print("<TR><TD><B>" + i + "</B></TD><TD>");
                    for (int j = 0; j < this.altIndices[i].length; j++)
                        printOut.print(this.altIndices[i][j]
                                + ((j < this.altIndices[i].length - 1) ? ", " : ""));
                    printOut.print("</TD></TR>");
                }
                printOut.print("</TABLE>");
            } else {
                printOut.println("N/A");
            }
            printOut.print("<CENTER><B>Atom-Atom to bond association</B></CENTER>");
            printOut.print("<TABLE BORDER=1>");
            printOut.print("<TR><TD></TD><TD>");
            for (int i = 0; i < this.atomCount; i++)
                printOut.print("<TD><B>" + i + "</B></TD>");
            printOut.print("</TR>");
            for (int i = 0; i < this.atomCount; i++) {
                printOut.print("<TR><TD><B>" + i + "</B></TD><TD>");

                for (int j = 0; j < this.atomCount; j++) {
                    printOut
                            .print("<TD>"
                                    + ((this.bondIndex[i][j] == -1) ? ((i % 10 == 0 || j % 10 == 0) ? "&nbsp;"
                                            : "")
                                            : this.bondIndex[i][j] + "")
                                    + "</TD>");
                }
                printOut.print("</TD></TR>");
            }
            printOut.print("</TABLE>");
            if (this.timer != null)
                printOut.println("Aromatize: " + this.timer.stop() + " ms");
        }
    }
    
    /**
     * An ordered list of stereo conditions on atom indices. Each item is checked against
     * coordinates supplied through coordinateQuery.
     */
    public static class StereoCriteriaList {
        myList items = null;
        public StereoCriteriaList(int size) {
            this.items = new myList(size);
        }
        
        public int size() {
            return this.items.size();
        }
        
        public StereoCriteriaItem get(int i) {
            return (StereoCriteriaItem) this.items.get(i);
        }
        /**
         * Each factory tags the new item with its own kind code and appends it: 1 for ordered, 2
         * for unordered, 3 for paired, 4 for paired list. The item is also returned to the caller.
         */
        public StereoCriteriaItem addOrderedItem(int a0, int a1, int a2, int a3) {
            StereoCriteriaItem item = new StereoCriteriaItem(a0, a1, a2, a3, 1);
            this.items.add(item);
            return item;
        }
        
        public StereoCriteriaItem addUnorderedItem(int a0, int a1, int a2, int a3) {
            StereoCriteriaItem item = new StereoCriteriaItem(a0, a1, a2, a3, 2);
            this.items.add(item);
            return item;
        }
        
        public StereoCriteriaItem addPairedItem(int chiralAtomIndex, int[] ligandList, boolean[] parityList) {
            StereoCriteriaItem item = new StereoCriteriaItem(chiralAtomIndex,
                    ligandList, parityList, 3);
            this.items.add(item);
            return item;
        }
        
        public StereoCriteriaItem addPairedListItem(int chiralAtomIndex, int[] ligandList, boolean[] parityList) {
            StereoCriteriaItem item = new StereoCriteriaItem(chiralAtomIndex,
                    ligandList, parityList, 4);
            this.items.add(item);
            return item;
        }
     
        /**
         * Coordinate source used when checking criteria. Both methods are keyed by atom index.
         */
        public interface coordinateQuery {
            public double[] getCoordinates(int atomIndex);
            public boolean isPresent(int atomIndex);
        }

        /**
         * Checks the criteria involving the given atom, or all criteria if the atom index is negative.
         */
        public boolean checkInvolved(coordinateQuery molecule, int atomIndex, debugPrintout dp) {
            
            if (dp != null)
                dp.printBold("Stereo check");
            // Items that are not involved, or cannot be checked, are skipped and count as
            // satisfied. An empty list, or one with nothing checkable, yields true.
            boolean ret = true;
            for (int j = 0; j < this.size(); j++) {
                StereoCriteriaItem item = this.get(j);
                if (dp != null)
                    dp.println("See criterion #" + j);
                
                if (((atomIndex < 0) || item.containsAtom(atomIndex)) && item.canCheck(molecule, dp)) {
                    if (dp != null)
                        dp.println(" Checking criterion #" + j);
                    // Using &= instead of && runs every remaining check even after one fails, so
                    // the debug output covers all criteria.
                    ret &= item.check(molecule, dp);
                } else {
                    if (dp != null)
                        dp.println("not involved or cannot check.");
                }
            }
            return ret;
        }
        /**
         * Checks every criterion, since -1 is the "all atoms" index of checkInvolved.
         */
        public boolean check(coordinateQuery molecule, debugPrintout dp) {
            return checkInvolved(molecule, -1, dp);
        }
        
        public StereoCriteriaList cloneWithProjection(int[] projection, debugPrintout dp) {
            if (dp != null) {
                dp.printBold("Clone criteria list with projection");
                dp.println("Permutation table (orig)->(new)");
                dp.printIntVector(projection);
            }
            StereoCriteriaList list = new StereoCriteriaList(this.size());
            for (int i = 0; i < this.size(); i++) {
                // permute may return null, and such items are dropped. The clone can then hold
                // fewer items than this list, and later items move to lower indices.
                StereoCriteriaItem newItem = this.get(i).permute(projection, dp);
                if (newItem != null)
                    list.items.add(newItem);
            }
                
            return list;
        }
        
        /**
         * type and indexList keep -1 and null unless set after construction. print needs indexList
         * non-null and coordinates of length at least 3.
         */
        public static class PhantomAtomDescriptor {
            
            double[] coordinates = null;
            
            int bondedAtom = -1;
            
            int type = -1;
            
            int[] indexList = null;
            
            public PhantomAtomDescriptor(double[] coordinates, int bondedAtom) {
                // Stores the caller's array reference, not a copy, so later changes to that array
                // show through.
                this.coordinates = coordinates;
                this.bondedAtom = bondedAtom;
            }
            
            public void print(debugPrintout dp) {
                dp.openTable();
                dp.openRow();
                dp.printBoldColSpanCell(2, "Phantom atom descriptor ");
                dp.openRow();
                dp.printBoldCell("Coordinates:");
                dp
                        .printCenteredCell(debugPrintout.formatDouble(this.coordinates[0])
                                + " "
                                + debugPrintout.formatDouble(this.coordinates[1])
                                + " "
                                + debugPrintout.formatDouble(this.coordinates[2]));
                dp.openRow();
                dp.printBoldCell("Bonded atom:");
                dp.printCenteredCell("" + this.bondedAtom);
                dp.openRow();
                dp.printBoldCell("Type:");
                dp.printCenteredCell("" + this.type);
                dp.openRow();
                dp.printBoldCell("Index list:");
                String indices = "";
                for (int i = 0; i < this.indexList.length; i++)
                    indices += this.indexList[i] + " ";
                dp.printCenteredCell(indices);
                dp.closeTable();
            }
        }
        
        public myList createPhantomAtoms(coordinateQuery source, debugPrintout dp) {
            if (dp != null)
                dp.println("Create phantom atom list");
            
            myList list = new myList(this.size());
            
            // Every item is handed the same list to add to, in item order.
            for (int i = 0; i < this.size(); i++)
                this.get(i).addPhantom(source, list, dp);
            return list;
        }
    }

    /**
     * Criteria for cis/trans<br>
     * CIS means abcd torsion is less than 90<br>
     * both cis and trans is calculated like TORSION<br>
     * atoms[0] contains the first atom etc...
     *
     */
    public static class StereoCriteriaItem {
        public static final int CIS = 1;
        public static final int TRANS = 2;

        public static final int EVEN = 3;
        public static final int ODD = 4;

        int type = -1;
        int[] atoms = null;

        /**
         * Leaves type -1 and atoms null. permute fills both fields before use.
         */
        public StereoCriteriaItem() {
        }
        /**
         * 4 atoms for Cis/Trans (abcd) 5 atoms for Tetrahedral (a ^bcd)
         */
        public StereoCriteriaItem(
                int a1, int a2, int a3, int a4,
                int _type) {

            atoms = new int[4];

            atoms[0] = a1;
            atoms[1] = a2;
            atoms[2] = a3;
            atoms[3] = a4;

            type = _type;

        }

        /**
         * Stores the centre in slot 0 and up to four neighbours in slots 1-4, with -1 for an
         * absent neighbour. Neighbour entries past the fourth and flags past the fourth are
         * ignored, and missing flags count as false. The slots are then sorted so that
         * false-flagged neighbours come before true-flagged ones. Within equal flags, indices run
         * ascending and -1 goes after present atoms. Example: neis {7,3,5}, pl {true,false,false}
         * gives atoms {c,3,5,-1,7}.
         */
        public StereoCriteriaItem(
                int c,
                int[] neis, boolean[] pl,
                int _type) {

            atoms = new int[5];

            atoms[0] = c;
            atoms[1] = neis.length > 0 ? neis[0] : -1;
            atoms[2] = neis.length > 1 ? neis[1] : -1;
            atoms[3] = neis.length > 2 ? neis[2] : -1;
            atoms[4] = neis.length > 3 ? neis[3] : -1;

            //bubble sort the bools with shifted indexes
            boolean tmpBoolList[] = new boolean[5];
            for (int i = 0; i < 4; i++) {
                if (i < pl.length) {
                    tmpBoolList[i+1] = pl[i];
                }
            }

            boolean flippped = true;
            // Each pass settles the last unsorted slot, so the next pass can stop one slot
            // earlier.
            int max = 4;
            while (flippped) {
                flippped = false;
                for (int i = 1; i < max; i++) {
                    if ((tmpBoolList[i] && !tmpBoolList[i + 1]) ||
                        (tmpBoolList[i] == tmpBoolList[i + 1] &&
                         atoms[i] != -1 && atoms[i + 1] != -1 &&
                         atoms[i] > atoms[i + 1]) ||
                        (tmpBoolList[i] == tmpBoolList[i + 1] &&
                         atoms[i] == -1 && atoms[i + 1] != -1)) {
                        flippped = true;
                        int tmp = atoms[i];
                        atoms[i] = atoms[i + 1];
                        atoms[i + 1] = tmp;
                        boolean tmpb = tmpBoolList[i];
                        tmpBoolList[i] = tmpBoolList[i + 1];
                        tmpBoolList[i + 1] = tmpb;
                    }
                }
                max--;
            }
            type = _type;

        }

        /**
         * check if an atom is involved in this criterion
         *
         * @param atom referenced atom
         * @return true if the atom is one of the criterion's atoms
         */
        public boolean containsAtom(int atom){
            // With an argument of -1 this is true for any criterion that has an absent slot.
            for (int i = 0; i < atoms.length; i++) {
                if(atoms[i]==atom) return true;
            }
            return false;
        }

	/**
	 * Returns a copy with atoms renumbered through mapPerm, or null if the copy can no longer be
	 * checked.
	 */
	public StereoCriteriaItem permute(int[] mapPerm,debugPrintout d){

	    StereoCriteriaItem aRetCrit = new StereoCriteriaItem();

	    aRetCrit.type = type;

	    aRetCrit.atoms = new int[atoms.length];

	    for (int i = 0; i < atoms.length; i++) {
		// Indices that are negative or beyond the map become -1.
		aRetCrit.atoms[i] = atoms[i]<mapPerm.length&&atoms[i]>=0?mapPerm[atoms[i]]:-1;
	    }

	    // The query reports every atom as present, so this only rejects slots that mapped to -1.
	    // That is any of the four cis/trans atoms, or more than one parity slot. canCheck never
	    // asks for coordinates here.
	    boolean bChk = aRetCrit.canCheck(
		    new StereoCriteriaList.coordinateQuery() {
			public boolean isPresent(int i) {
			    return true;
			}
			public double[] getCoordinates(int i) {
			    return null;
			}
		    },null
	    );

	    if(d!=null){
		d.printBold("Clone item with permutation");
		d.println("This:");
		dump(d);
		d.println("Return candidate:");
		aRetCrit.dump(d);
		d.println("Can be checked: "+bChk);
	    }

	    if (!bChk) {
		return null;
	    }
	    return aRetCrit;
	}

        public boolean canCheck(StereoCriteriaList.coordinateQuery molec,debugPrintout d) {

	    //cis/trans needs all four atoms placed, parity at least four of the five
            switch (type) {
            case CIS:
            case TRANS:
		if(d!=null){
		    d.println("can check?: Cis/Trans");
		}
		for (int i = 0; i < 4; i++) {
		    if(atoms[i]==-1||!molec.isPresent(atoms[i])) return false;
		}
            return true;
            case EVEN:
            case ODD:
	    if(d!=null){
		d.println("can check?: Parity");
	    }
	    int cntOnpresent=0;
	    for (int i = 0; i < 5; i++) {
		if(atoms[i]!=-1&&molec.isPresent(atoms[i])) {
		    cntOnpresent++;
		}
	    }
	    if(cntOnpresent>=4) return true;
                return false;
            default:
		return false;
            }
        }

	/**
	 * adds a phantom atom for a given crit
	 * with initialized xyz (undefined)
	 * @return 0 when no phantom atom is added, -1 otherwise
	 */
	public int addPhantom(StereoCriteriaList.coordinateQuery molec,myList pl,debugPrintout d){
	    if(d!=null){
		d.println("Add phantom atom for this criterion");
	    }
	    switch (type) {
	    case TRANS:
	    case CIS: //no Z needed here
		if(d!=null){
		    d.println("Cis/Trans criterion, no phantom");
		}
		return 0;
	    case EVEN:
	    case ODD:{
		if(d!=null){
		    d.println("Parity");
		}
		if(atoms[0]==-1||!molec.isPresent(atoms[0])){
		    if(d!=null){
			d.println("Central atom implicit or nonplaced");
		    }
		    return 0;
		}
		int noCount=0;
		int nonIndex=-1;
		for (int i = 1; i < 5; i++) {
		    if(atoms[i]!=-1&&molec.isPresent(atoms[i])) noCount++;
		    else nonIndex=i;
		}
		// A phantom is added only when exactly one neighbour is absent. With all four present, or
		// two or more absent, nothing is added.
		if(noCount!=3){
		    if(d!=null){
			d.println("No 3 missing");
		    }
		    return 0;
		}
		// The order of the three present neighbours depends on which slot is missing. That order
		// sets the sign of the cross product in updatePhantom, and so which side of their plane
		// the phantom lands on. EVEN reverses the side by swapping the last two.
		StereoCriteriaList.PhantomAtomDescriptor psd = new StereoCriteriaList.PhantomAtomDescriptor(new double[3],atoms[0]);
		psd.type = type;
		psd.indexList=new int[3];
		switch (nonIndex) {
		case 1:
		    psd.indexList[0]=atoms[2];
		    psd.indexList[1]=atoms[4];
		    psd.indexList[2]=atoms[3];
		    break;
		case 2:
		    psd.indexList[0]=atoms[1];
		    psd.indexList[1]=atoms[3];
		    psd.indexList[2]=atoms[4];
		    break;
		case 3:
		    psd.indexList[0]=atoms[1];
		    psd.indexList[1]=atoms[4];
		    psd.indexList[2]=atoms[2];
		    break;
		case 4:
		    psd.indexList[0]=atoms[1];
		    psd.indexList[1]=atoms[2];
		    psd.indexList[2]=atoms[3];
		    break;
		}

		if(type==EVEN){
		    int tmp=psd.indexList[1];
		    psd.indexList[1] = psd.indexList[2];
		    psd.indexList[2] = tmp;
		}

		pl.add(psd);

		if(d!=null){
		    d.println("Added item:");
		    psd.print(d);
		    d.println("Bonded atom: "+atoms[0]);
		}

		break;}
	    }
	    return -1;
	}

	/**
	 * update the coordinates of a phantom atom
	 * which is belonged to a specific stereo criteria
	 * if it is possible
	 */
	public static void updatePhantom(StereoCriteriaList.coordinateQuery molec,StereoCriteriaList.PhantomAtomDescriptor psd,debugPrintout d){
	    if(d!=null){
		d.println("Update phantom atom coordinates");
	    }
	    switch (psd.type) {
            case TRANS:
	    case CIS: //no Z needed here
		if(d!=null){
		    d.println("Cis/Trans criterion, no phantom");
		}
		return;
	    case EVEN:
	    case ODD:{
		if(d!=null){
		    d.println("Parity");
		}
		double[] pCen = molec.getCoordinates(psd.bondedAtom);
		double[] p0 = molec.getCoordinates(psd.indexList[0]);
		double[] p1 = molec.getCoordinates(psd.indexList[1]);
		double[] p2 = molec.getCoordinates(psd.indexList[2]);
		double[] v1 = V.subtract(p1,p0);
		double[] v2 = V.subtract(p2,p0);
		double[] vPh = V.cross(v1,v2);
		double vl = V.sqNorm(vPh);
		if(vl<0.0001) {
		    System.err.println("Error in phantom atoms: 0 l4v ");
		    vl=1;
		}
		// Places the phantom 1.09 from the centre along the plane normal. Example: vPh (0,0,2) has
		// squared norm 4, so the scale is 0.545 and the offset is (0,0,1.09). For near-collinear
		// atoms the scale falls back to 1.09 on the unnormalised vector.
		vl=1.09/Math.sqrt(vl);
		psd.coordinates = V.add(pCen,V.scale(vl,vPh));
		break;}
	    }
	}

	public boolean check(StereoCriteriaList.coordinateQuery molec,debugPrintout d) {

	    if(d!=null){
		d.println("Check criteria:");
		dump(d);
	    }

	    switch (type) {
            case CIS:
            case TRANS:
            {
		if(d!=null){
		    d.println("Cis/Trans");
		}
                double angle = WishListItem.torsionOf(
                    molec.getCoordinates(atoms[0]),
                    molec.getCoordinates(atoms[1]),
                    molec.getCoordinates(atoms[2]),
                    molec.getCoordinates(atoms[3])
                );
		if(d!=null){
		    d.println("Angle: "+angle);
                }
                // The thresholds read the torsion in degrees. A torsion of exactly ±90 passes
                // neither CIS nor TRANS.
                if(type==CIS) return Math.abs(angle)<90;
                else if(type==TRANS) return Math.abs(180-Math.abs(angle))<90;
                break;
            }
	    case EVEN:
            case ODD:
            {
		double[][] coords= new double[5][];
		int missingIndex=-1;
		for (int i = 0; i < 5; i++) {
		    coords[i]=(atoms[i]==-1)?null:molec.getCoordinates(atoms[i]);
		    if(coords[i]==null){
			if(missingIndex!=-1) System.err.println("Parity check consystency error!");
			missingIndex=i;
		    }
		}
		// A missing centre is taken as the mean of the four neighbours.
		if(missingIndex==0){
		    coords[0]= new double[3];
		    for (int i = 0; i < 3; i++) {
                        for (int j = 1; j < 5; j++) {
			    coords[0][i]+=coords[j][i];
			}
			coords[0][i]/=4.0;
		    }
		}
		if(missingIndex>0){
		    coords[missingIndex]=new double[3];
		    for (int i = 0; i < 3; i++) {
			for (int j = 1; j < 5; j++) {
			    if(j!=missingIndex)
			    coords[missingIndex][i]+=coords[j][i];
			}
			// Reflects the centroid of the three known neighbours through the centre. Example:
			// centre (0,0,0) and neighbour sum (3,0,0) give (-1,0,0).
			coords[missingIndex][i] = 2*coords[0][i]-coords[missingIndex][i]/3.0;
		    }
		}

                double[] v1 = V.subtract(coords[2],coords[1]);
                double[] v2 = V.subtract(coords[3],coords[1]);
                //if counter clockwise cross product will be positive will result Vector0 in the positive location
                double areaHemis = V.dot(
                                        V.subtract(coords[4],coords[0]),
                                        V.cross(v1,v2)
                                       );
		if(d!=null){
		    d.println("Actual parity: "+((areaHemis>0)?"ODD":(areaHemis<0)?"EVEN":"zero!"));
		}
		if(type==ODD) return areaHemis>0;
		if(type==EVEN) return areaHemis<0;
                break;
	    }
            }
            return false;
        }

        /**
         * dump stereo criteria as a table
         *
         */
        public void dump(debugPrintout table){
	    table.openTable();
	    table.openRow();
	    table.printBoldCenteredCell("Type:");
            String madarm = "?";
            switch (type) {
                case CIS:
                    madarm = "CIS";
		    break;
                case TRANS:
                    madarm = "TRANS";
		    break;
		case EVEN:
		    madarm = "EVEN";
		    break;
		case ODD:
		    madarm = "ODD";
                    break;
            }
	    // The type cell spans one column per atom, so both rows line up. Unknown types print "?".
	    table.printColSpanCell(atoms.length,madarm);
	    table.openRow();
	    table.printBoldCenteredCell("Atoms:");
            for (int i = 0; i < atoms.length; i++) {
                table.printCell(atoms[i]+"");
            }
	    table.closeTable();
        }

    }

    /**
     * Vector arithmetic helpers on double arrays
     */
    public static final class V {

        public static double sqNorm(double[] v){
            double r=0;
            for (int i = 0; i < v.length; i++) {
                r+=v[i]*v[i];
            }
            return r;
        }

        public static double dot(double[] v1, double[] v2){
            int n1 = v1.length;
            int n2 = v2.length;
            double r2 = 0;
            // Sums only over the shorter length.
            for(int i = 0;i<(n1<n2?n1:n2);++i)
                r2 += v1[i] * v2[i];
            return r2;
        }

        public static double[] scale(double amp,double[] A){
            int n = A.length;
            double[] r = new double[n];
            for(int i = 0;i<n;i++)
                r[i] = amp*A[i];
            return r;
        }

        /* !!! only for 3 vectors!!!
           */
        public static double[] cross(double[] v1, double[] v2){
            double[] result = new double[3];
            // Null or short inputs are padded with zeros to three components. Components past the
            // third are ignored.
            if( v1 == null )
                v1 = new double[3];
            else if( v1.length < 3) {
                double[] v = new double[3];
                for( int i = 0; i < v1.length; ++i )
                    v[i] = v1[i];
                v1 = v;
            }
            if( v2 == null )
                v2 = new double[3];
            else if( v2.length < 3) {
                double[] v = new double[3];
                for( int i = 0; i < v2.length; ++i )
                    v[i] = v2[i];
                v2 = v;
            }
            result[0] = v1[1] * v2[2] - v1[2] * v2[1];
            result[1] = v1[2] * v2[0] - v1[0] * v2[2];
            result[2] = v1[0] * v2[1] - v1[1] * v2[0];
            return result;
        }

        public static double[] add(double[] v1, double[] v2){
            double[] biger, smaller, result;
            if( v1.length < v2.length ) {
                biger = v2;
                smaller = v1;
            }
            else {
                biger = v1;
                smaller = v2;
            }
            // The result has the longer length, and the tail is copied from the longer vector.
            result = new double[biger.length];
            for( int i = 0; i < smaller.length; ++i )
                result[i] = v1[i] + v2[i];
            for( int i = smaller.length; i < biger.length; ++i )
                result[i] = biger[i];
            return result;
        }

        public static double[] subtract(double[] v1, double[] v2){
            // The shorter vector is treated as zero-padded. Example: (1,2,3)-(1,1) gives (0,1,3),
            // and (1,1)-(1,2,3) gives (0,-1,-3).
            double[] sign
                = v1.length < v2.length ? v1 : v2,
                substract = sign == v1 ? v2 : v1,
                result = new double[substract.length];
            int i;
            for( i = 0; i < sign.length; ++i  )
                result[i] = v1[i] - v2[i];
            if( substract == v1 )
                for( ; i < substract.length; ++i )
                    result[i] = substract[i];
            else
                for( ; i < substract.length; ++i )
                    result[i] = - substract[i];
            return result;
        }

        public static double[] negate(double[] v1){
            int l = v1.length;
            double[] result = new double[l];
            for( int i = 0; i < l; ++i )
                result[i] = -v1[i];
            return result;
        }

        public static void subtractInto(double a[], double b[]){
            double[] sign
                = a.length < b.length ? a : b;
            // Only the first min(a.length, b.length) components of a are changed.
            for( int i = 0; i < sign.length; ++i  )
                a[i] -= b[i];
        }

        /* triple scalar product over the length
           of the shortest of the three vectors
           */
        public static double tripleDotMin(double[] A, double[] B, double[] C){
            double tripleDot = 0;
            for(int i = 0;i<Math.min(Math.min(A.length,B.length),C.length);i++){
                tripleDot+=A[i]*B[i]*C[i];
            }
            return tripleDot;
        }

        public static double weightedSqNorm(double A[],double C[]){
            return tripleDotMin(A,A,C);
        }

        /* different from tripleDotMin because
           the length of the C vector is used
           */
        public static double tripleDot(double[] A, double[] B, double[] C){
            double tripleDot = 0;
            // Iterates over C's length, so A and B must be at least as long as C.
            for(int i = 0;i<C.length;i++){
                tripleDot+=A[i]*B[i]*C[i];
            }
            return tripleDot;
        }

        public static void divideInPlace(double[] P,double d){
            for(int i = 0;i<P.length;i++){
                // A divisor of zero is replaced by 1, leaving P unchanged.
                P[i]/=(d==0.0)?1.0:d;
            }
        }

        public static void zero(double[] dx){
            for(int i = 0;i<dx.length;i++){
                dx[i]=0;
            }
        }

	public static void copyPadded(double[] tgt, double src[]){
	    for(int i = 0;i<tgt.length&&i<src.length;i++){
                tgt[i]=src[i];
            }
	    // When tgt is longer than src, the remaining tail is zeroed.
	    for(int i = src.length;i<tgt.length;i++){
                tgt[i]=0;
            }
	}

    }

    public class coordGen {
        public SelectionMolecule mol = null;
        public multiDim coords = null;
        public double[][] dist = null;
        public int[] fixedPoints = null;
        static final int FLAG_NONE = 0;
        static final int STATE_SINGLE = 1;
        static final int STATE_PAIR = 2;
        static final int FLAG_FOUR = 4;
        public subSpace space = null;

        public coordGen(SelectionMolecule _mol,double[][] _dist,double[][] adjmat,multiDim _coord,int[] _fixedpoints){
            mol = _mol;
            dist = _dist;
            coords = _coord;
            fixedPoints = _fixedpoints;
            metricFlags = adjmat;
            checkSizes();
        }

        boolean checkSizes(){
            if(mol==null||dist==null){
                atomCount = 0;
                return false;
            }
            // Uses the smaller of the matrix size and the atom count, so all per-atom arrays stay
            // inside both. A null mol or dist leaves atomCount at 0.
            atomCount = Math.min(dist.length,mol.getAtomCount());
            return true;
        }

        public void select(int[] point,int[] selpoints){
            if(point==null||selpoints==null) return;
            // An existing space is rebased on the current coords rather than recreated. Only
            // positions whose selpoints entry is 1 are added, up to the shorter of the two arrays.
            if(space==null) space = new subSpace(coords);
            else {
                space.setBasis(coords);
            }
            for (int i = 0; i < selpoints.length&&i<point.length; i++) {
                if(selpoints[i]==1){
                    space.addIndex(point[i]);
                }
            }
            space.buildBasis();
        }

        public void selectAndFinish(int[] point,int[] selpoints){
            select(point,selpoints);
            space.orthogonalize();
        }

        //after selection

        public int[] selectedIndices(){
            // Meaningful only after select has built the space.
            int[] selIndeces=new int[space.count];
            for (int i = 0; i < space.count; i++) {
                selIndeces[i]=space.indices[i];
            }
            return selIndeces;
        }

        /**
         * return with the set of error flags:
         * 1 non-bonded atom too close, 2 bonded distance mismatch,
         * 4 negative weighted distance
         */
        public int classifyAtom(double[] p,int atom0){
            int ret = 0;
            final int maxTello=7;
            // Stops early once all three flag bits (1|2|4 = 7) are set. Only points marked 1 in
            // fixedPoints are compared, and atom0 itself is skipped.
            for (int k = 0; k < atomCount&&ret!=maxTello; k++) {
                if(fixedPoints[k]!=1||k==atom0) continue;
                // The squared distance is weighted per axis by coords.getVector(). So dist must
                // hold bonded values on the same weighted, squared scale for the 0.0001 tolerance
                // to apply.
                double ds2=V.weightedSqNorm(V.subtract(p,coords.getRow(k)),coords.getVector());
                if(isConnected(dist,k,atom0)){
                    double dsE = Math.abs(ds2-dist[k][atom0]);
                    if(dsE>0.0001){
                        debug.println(" Distance check mismatch: "+k+" "+atom0+" "+dsE);
                        ret|=2;
                    }
                } else if(ds2<1.0){
                        ret|=1;
                }
                // A weighted squared norm can go below zero only when some weight is negative.
                if(ds2<0){
                    ret|=4;

                }
            }
            return ret;
        }


        /**
         * allocates enough space for generating a new conformer
         * @return true if success
         */
        boolean allocate(){
            // On failure the earlier stepToNode, nodeToStep and partialFlags arrays are left as they were.
            if(checkSizes()){
		stepToNode = new int[atomCount];
		nodeToStep = new int[atomCount];
		partialFlags = new boolean[atomCount];

                return true;
            } else {
                return false;
            }
        }
        public double[][] metricFlags;
        public int atomCount;
        /**
         * stepToNode and nodeToStep are inverse maps between placement step and atom index, and -1
         * means "not placed". partialFlags is indexed by step, not by atom.
         */
        public int[] stepToNode;
        public int[] nodeToStep;
        public boolean[] partialFlags;

        /**
         * Builds the order in which atoms are placed: a central atom at step 0, then layers of
         * unplaced atoms bonded to already placed ones. Fills stepToNode, nodeToStep and
         * partialFlags, and does nothing when allocate() returns false.
         */
        void generatePlacementSequence() {
            if (allocate()) {
                int topAtom;
                int topAtomBonds;
                int topAtomMetrds;
                int atomBonds;
                int atomMetrds;
                int[][] btab = mol.getBtab();
                int[][] ctab = mol.getCtab();
                debug.beginSection("Generate placement sequence");
                debug.beginSection("Bond table");
                debug.printIntMatrix(btab);
                debug.endSection();
                debug.beginSection("Connection table");
                debug.printIntMatrix(ctab);
                debug.endSection();

                int step = 0;

                // -1 is the "unplaced" marker that every test below relies on, so all three arrays
                // are reset before each run.
                for (int i = 0; i < atomCount; i++) {
                    stepToNode[i] = -1;
                    nodeToStep[i] = -1;
                    partialFlags[i] = false;
                }

                //Placing centrum
                topAtom = 0;
                // Starting at -1 makes atom 0 win even with no bonds, so topAtom is always a real
                // index. Strict comparisons keep the lowest index on a full tie.
                topAtomBonds = -1;
                topAtomMetrds = 0;

                debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
                for (int i = 0; i < atomCount; i++) {
                    atomBonds = ctab[i].length;
                    atomMetrds = 0;
                    for (int j = 0; j < atomCount; j++) {
                        // Any nonzero entry counts as a distance constraint, so a zero entry means
                        // "no constraint" between the pair.
                        if (dist[i][j] != 0) {
                            atomMetrds++;
                        }
                    }
                    if ((atomBonds > topAtomBonds) || (atomBonds == topAtomBonds && atomMetrds > topAtomMetrds)) {
                        topAtom = i;
                        topAtomBonds = atomBonds;
                        topAtomMetrds = atomMetrds;
                    }
                }

                debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());

                debug.println("<CENTER><B>Classify atoms</B></CENTER>");

                //Locating outer chains
                {
                    debug.println("Layered clippping chain atoms and locate in-layer central candidates");
                    boolean inChain[] = new boolean[atomCount];
                    boolean inLayer[] = new boolean[atomCount];
                    for (int i = 0; i < atomCount; i++) {
                        inChain[i] = false;
                    }

                    boolean changed = true;
                    // Peels the molecule like leaves of a tree: each pass marks every atom with at
                    // most one unmarked neighbour. For chain 0-1-2, pass 1 marks 0 and 2, pass 2
                    // marks 1, and pass 3 changes nothing. An atom on a cycle of ctab keeps two
                    // unmarked neighbours and is never peeled.
                    while (changed) {
                        changed = false;
                        // inLayer is computed for all atoms before any is marked, so one pass
                        // peels a whole layer at once instead of cascading along a chain.
                        for (int i = 0; i < atomCount; i++) {
                            int bondFreeCount = 0;
                            for (int j = 0; j < ctab[i].length; j++) {
                                if (!inChain[ctab[i][j]]) {
                                    bondFreeCount++;
                                }
                            }
                            if (bondFreeCount <= 1) {
                                inLayer[i] = true;
                            } else {
                                inLayer[i] = false;
                            }
                        }
                        // Reset per pass, so topAtom ends as the best atom of the last pass that
                        // peeled something, i.e. the innermost chain layer. For chain 0-1-2 that
                        // is atom 1.
                        boolean firstBlood = true;
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i] && !inChain[i]) {
                                inChain[i] = true;
                                changed = true;
                                atomMetrds = 0;
                                for (int j = 0; j < atomCount; j++) {
                                    if (dist[i][j] != 0) {
                                        atomMetrds++;
                                    }
                                }
                                // Compares only within the current pass, since firstBlood resets
                                // the running best at the start of each pass.
                                if (firstBlood || ctab[i].length > topAtomBonds || (ctab[i].length == topAtomBonds && atomMetrds > topAtomMetrds)) {
                                    topAtom = i;
                                    topAtomBonds = ctab[i].length;
                                    topAtomMetrds = atomMetrds;
                                    firstBlood = false;
                                }
                            }
                        }
                        debug.print("Layer atoms: ");
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i]) {
                                debug.print(new StringBuffer().append(i).append(" ").toString());
                            }
                        }
                        debug.newLine();
                        debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                        debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                        debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());
                        debug.newLine();
                    }
                    debug.print("Chain atoms: ");
                    for (int i = 0; i < atomCount; i++) {
                        if (inChain[i]) {
                            debug.print(new StringBuffer().append(i).append(" ").toString());
                        }
                    }
                    debug.newLine();

                    debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
                    debug.println("0:  in outer chain");
                    debug.println("1:  in inter-ring chain");
                    debug.println("2+: in ring");

                    //Ranging atoms
                    int[] rangs = new int[atomCount];
                    // Peeled atoms start at 0 and all others at 1, before ring membership is
                    // added.
                    for (int i = 0; i < atomCount; i++) {
                        rangs[i] = inChain[i] ? 0 : 1;
                    }
                    int[][] sssr = mol.getSSSR();
                    // Rang is 0 for peeled atoms, 1 for unpeeled ones, plus one per SSSR ring
                    // holding the atom. In naphthalene the two shared atoms get 3 and the others
                    // 2. An unpeeled atom in no ring, linking rings, stays at 1.
                    for (int i = 0; i < (sssr.length); i++) {
                        for (int j = 0; j < (sssr[i].length); j++) {
                            rangs[sssr[i][j]]++;
                        }
                    }

                    debug.println("Atom rangs:");
                    debug.print("<TABLE><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(i).append("</TD>").toString());
                    }
                    debug.print("</TR><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(rangs[i]).append("</TD>").toString());
                    }
                    debug.println("</TR></TABLE>");

                    debug.println("<CENTER><B>Final centrum search</B></CENTER>");

                    //Orderly tidied rangs
                    int coreRang = 0;
                    for (int i = 0; i < atomCount; i++) {
                        atomBonds = ctab[i].length;
                        atomMetrds = 0;
                        for (int j = 0; j < atomCount; j++) {
                            if (dist[i][j] != 0) {
                                atomMetrds++;
                            }
                        }

                        boolean select = false;
                        // Ties are only weighed when coreRang > 0, so rang-0 atoms never replace
                        // the peeling result. In a fully acyclic molecule nothing is selected here
                        // and the centre of the innermost peeled layer stays the centrum.
                        if (coreRang < rangs[i]) {
                            select = true;
                        } else if (coreRang == rangs[i] && coreRang > 0) {
                            if (topAtomBonds < atomBonds) {
                                select = true;
                            } else if (topAtomBonds == atomBonds) {
                                if (atomMetrds > topAtomMetrds) {
                                    select = true;
                                }
                            }
                        }
                        if (select) {
                            topAtom = i;
                            topAtomBonds = ctab[i].length;
                            topAtomMetrds = atomMetrds;
                            coreRang = rangs[i];
                        }
                    }
                    debug.println(new StringBuffer("Central candidate atom: ").append(topAtom).toString());
                    debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                    debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());
                    debug.println(new StringBuffer("Centrum rang:          ").append(coreRang).toString());
                    debug.newLine();
                    debug.newLine();

                    debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");

                    // The centrum always takes step 0, and every later step is an atom bonded to
                    // an earlier one.
                    stepToNode[step] = topAtom;
                    nodeToStep[topAtom] = step;
                    step++;

                    debug.println("Place centrum");
                    debug.newLine();

                    boolean layerAgain = true;
                    // Ends after the first layer that places nothing. Atoms with no bond path to
                    // the centrum never get a placed neighbour, keep -1 in nodeToStep, and leave
                    // step below atomCount.
                    while (layerAgain) {

                        debug.println("Layer start");
                        layerAgain = false;

                        //Searching max.bounded rang
                        int rangToPlace = 0;
                        int maxRang = 0;
                        // topAtomMetrds is reused here as the partner count of the best layer
                        // candidate, not of the centrum.
                        topAtomMetrds = 0;
                        debug.println("<B>Atom parameters:</B>");
                        for (int i = 0; i < atomCount; i++) {
                            if (nodeToStep[i] == -1) {
                                // Counts whatever getNeighbours returns for this atom at the
                                // current step. The inner loop below counts only placed bonded
                                // neighbours.
                                atomMetrds = (getNeighbours(i, step, dist, ctab, nodeToStep)).length;
                                atomBonds = 0;
                                for (int j = 0; j < ctab[i].length; j++) {
                                    if (nodeToStep[ctab[i][j]] > -1) {
                                        atomBonds++;
                                    }
                                }

                                // Atoms without a placed bonded neighbour may still be printed by
                                // nothing here and cannot set rangToPlace, because line 261
                                // requires atomBonds > 0.
                                if (atomBonds > 0) {
                                    debug.print("<TABLE>");
                                    debug.print(new StringBuffer("<TR><TD><B>Atom: ").append(i).append("</B></TD><TD>").
                                        append("</B> Bonds: <B>").append(atomBonds).append("</B> Metrids: <B>").append(atomMetrds).
                                        append("</B> Rang: <B>").append(rangs[i]).append("</B></TD></TR>").toString());
                                    debug.print("<TR><TD></TD><TD>");
                                    for (int j = 0; j < atomCount; j++) {
                                        if (nodeToStep[j] != -1 && dist[i][j] != 0) {
                                            debug.println(new StringBuffer("<B>to atom ").append(j).append("</B> Placed: ").append(nodeToStep[j]).
                                                append(" Metrif: ").append(dist[i][j]).append(" (flag: ").append(metricFlags[i][j]).append(") ").toString());
                                        }
                                    }
                                    debug.println("</TD></TR></TABLE>");
                                }
                                if (rangs[i] > rangToPlace) {
                                    maxRang = rangs[i];
                                }
                                // A higher rang wins only if the atom has at least min(3, step)
                                // metric partners or beats the best count so far. With step = 1
                                // (centrum only) one partner is enough, with step = 2 two, and
                                // from step 3 on three. While the best count is under 3, more
                                // partners wins regardless of rang.
                                if ((
                                    ((atomMetrds >= Math.min(3, step)) || atomMetrds > topAtomMetrds) &&
                                    (rangs[i] > rangToPlace)
                                    ) || (
                                    (topAtomMetrds < 3) && (atomMetrds > topAtomMetrds)
                                    )) {
                                    // Only atoms bonded to an already placed atom may decide the
                                    // rang of the next layer.
                                    if (atomBonds > 0) {
                                        rangToPlace = rangs[i];
                                        topAtomMetrds = atomMetrds;
                                    }
                                }
                            }
                        }

                        debug.println(new StringBuffer("Rang to place: ").append(rangToPlace).toString());

                        //Merging atoms to place
                        boolean hasItem = false;
                        for (int i = 0; i < atomCount; i++) {
                            inLayer[i] = false;
                            // When maxRang differs from rangToPlace, hasItem admits only the
                            // lowest-index unplaced atom of that rang with a placed neighbour.
                            // When they match, every such atom joins the layer.
                            if (rangs[i] == rangToPlace && nodeToStep[i] == -1 && (maxRang == rangToPlace || !hasItem)) {
                                for (int j = 0; j < ctab[i].length; j++) {

                                    if (nodeToStep[ctab[i][j]] > -1) {
                                        hasItem = true;

                                        inLayer[i] = true;
                                        // Setting j to atomCount ends the neighbour scan once one
                                        // placed neighbour is found.
                                        j = atomCount;
                                    }
                                }
                            }
                        }
                        debug.print("Atoms to place: ");
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i]) {
                                debug.print(new StringBuffer().append(i).append(" ").toString());
                            }
                        }
                        debug.newLine();

                        //Placing coordinate layer
                        while (hasItem) {
                            hasItem = false;

                            topAtom = 0;
                            atomBonds = 0;
                            atomMetrds = 0;

                            for (int i = 0; i < atomCount; i++) {
                                if (inLayer[i]) {
                                    int candAtomMetrds = 0;
                                    for (int j = 0; j < atomCount; j++) {
                                        if (nodeToStep[j] > -1 && dist[i][j] != 0) {
                                            candAtomMetrds++;
                                        }
                                    }
                                    int candAtomBonds = 0;
                                    for (int j = 0; j < ctab[i].length; j++) {
                                        if (nodeToStep[ctab[i][j]] > -1) {
                                            candAtomBonds++;
                                        }
                                    }
                                    // !hasItem takes the first candidate. Later ones need strictly
                                    // more placed bonds, or equal bonds and strictly more placed
                                    // distance partners, so ties keep the lowest index.
                                    if (!hasItem ||
                                        (atomBonds < candAtomBonds) ||
                                        (atomBonds == candAtomBonds && atomMetrds < candAtomMetrds)) {
                                        atomBonds = candAtomBonds;
                                        atomMetrds = candAtomMetrds;
                                        topAtom = i;
                                        hasItem = true;
                                    }
                                }
                            }

                            if (hasItem) {
                                layerAgain = true;

                                debug.println(new StringBuffer("Atom #").append(topAtom).append(" B:").append(atomBonds).
                                    append(" M: ").append(atomMetrds).
                                    append("  step: ").append(step).toString());
                                // Clearing the flag removes the atom from the layer; each round
                                // places one atom, so the loop ends once the layer is empty.
                                inLayer[topAtom] = false;
                                stepToNode[step] = topAtom;
                                nodeToStep[topAtom] = step;
                                step++;
                            }

                        }

                        // Marks the last step of the layer just placed. If the centrum is step 0
                        // and a layer places three atoms, partialFlags[3] is set. The final empty
                        // layer places nothing and marks the same step again.
                        partialFlags[step - 1] = true;
                        debug.println(new StringBuffer("Partial flag set to step: ").append(step - 1).toString());
                        debug.println("Sequence");
                        debug.println("Node to step");
                        debug.printIntVector(nodeToStep);
                        debug.println("Step to Node");
                        debug.printIntVector(stepToNode);
                        debug.printRule();

                    }
                }
                debug.endSection();
            }
        }

        /**
         * Same central-atom search as generatePlacementSequence, plus a per-atom parity flag. Each
         * layer is chosen by counting placed distance partners directly, and every qualifying atom
         * of the chosen rang joins the layer.
         */
        void generatePlacementSequenceChiral() {
            if (allocate()) {
                int topAtom;
                int topAtomBonds;
                int topAtomMetrds;
                int atomBonds;
                int atomMetrds;

                int[][] btab = mol.getBtab();
                int[][] ctab = mol.getCtab();

                debug.beginSection("Generate placement sequence");
                debug.beginSection("Bond table");
                debug.printIntMatrix(btab);
                debug.endSection();
                debug.beginSection("Connection table");
                debug.printIntMatrix(ctab);
                debug.endSection();

                int step = 0;

                for (int i = 0; i < atomCount; i++) {
                    stepToNode[i] = -1;
                    nodeToStep[i] = -1;
                    partialFlags[i] = false;
                }

                //Placing centrum
                topAtom = 0;
                topAtomBonds = -1;
                topAtomMetrds = 0;

                debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
                for (int i = 0; i < atomCount; i++) {
                    atomBonds = ctab[i].length;
                    atomMetrds = 0;
                    for (int j = 0; j < atomCount; j++) {
                        if (dist[i][j] != 0) {
                            atomMetrds++;
                        }
                    }
                    if ((atomBonds > topAtomBonds) || (atomBonds == topAtomBonds && atomMetrds > topAtomMetrds)) {
                        topAtom = i;
                        topAtomBonds = atomBonds;
                        topAtomMetrds = atomMetrds;
                    }
                }

                debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());

                debug.println("<CENTER><B>Classify atoms</B></CENTER>");

                //Locating outer chains
                {
                    debug.println("Layered clippping chain atoms and locate in-layer central candidates");
                    boolean inChain[] = new boolean[atomCount];
                    boolean inLayer[] = new boolean[atomCount];
                    for (int i = 0; i < atomCount; i++) {
                        inChain[i] = false;
                    }

                    boolean changed = true;
                    while (changed) {
                        changed = false;
                        for (int i = 0; i < atomCount; i++) {
                            int bondFreeCount = 0;
                            for (int j = 0; j < ctab[i].length; j++) {
                                if (!inChain[ctab[i][j]]) {
                                    bondFreeCount++;
                                }
                            }
                            if (bondFreeCount <= 1) {
                                inLayer[i] = true;
                            } else {
                                inLayer[i] = false;
                            }
                        }
                        boolean firstBlood = true;
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i] && !inChain[i]) {
                                inChain[i] = true;
                                changed = true;
                                atomMetrds = 0;
                                for (int j = 0; j < atomCount; j++) {
                                    if (dist[i][j] != 0) {
                                        atomMetrds++;
                                    }
                                }
                                if (firstBlood || ctab[i].length > topAtomBonds || (ctab[i].length == topAtomBonds && atomMetrds > topAtomMetrds)) {
                                    topAtom = i;
                                    topAtomBonds = ctab[i].length;
                                    topAtomMetrds = atomMetrds;
                                    firstBlood = false;
                                }
                            }
                        }
                        debug.print("Layer atoms: ");
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i]) {
                                debug.print(new StringBuffer().append(i).append(" ").toString());
                            }
                        }
                        debug.newLine();
                        debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                        debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                        debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());
                        debug.newLine();
                    }
                    debug.print("Chain atoms: ");
                    for (int i = 0; i < atomCount; i++) {
                        if (inChain[i]) {
                            debug.print(new StringBuffer().append(i).append(" ").toString());
                        }
                    }
                    debug.newLine();

                    debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
                    debug.println("0:  in outer chain");
                    debug.println("1:  in inter-ring chain");
                    debug.println("2+: in ring");

                    //Ranging atoms
                    int[] rangs = new int[atomCount];
                    for (int i = 0; i < atomCount; i++) {
                        rangs[i] = inChain[i] ? 0 : 1;
                    }
                    int[][] sssr = mol.getSSSR();
                    for (int i = 0; i < (sssr.length); i++) {
                        for (int j = 0; j < (sssr[i].length); j++) {
                            rangs[sssr[i][j]]++;
                        }
                    }

                    debug.println("<CENTER><B>Locate chirality centers</B></CENTER>");

                    boolean hasChirality[] = new boolean[atomCount];
                    for (int i = 0; i < atomCount; i++) {
                        // An atom is flagged when getParity returns a nonzero value for it.
                        hasChirality[i] = (Clean3D.getParity(mol.getAtom(i)) != 0);
                    }

                    debug.println("Atom rangs and chirality:");
                    debug.print("<TABLE><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(i).append("</TD>").toString());
                    }
                    debug.print("</TR><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(rangs[i]).append("</TD>").toString());
                    }
                    debug.print("</TR><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(hasChirality[i] ? "C" : "").append("</TD>").toString());
                    }
                    debug.println("</TR></TABLE>");

                    debug.println("<CENTER><B>Final centrum search</B></CENTER>");

                    //Orderly tidied rangs
                    int coreRang = 0;
                    for (int i = 0; i < atomCount; i++) {
                        atomBonds = ctab[i].length;
                        atomMetrds = 0;
                        for (int j = 0; j < atomCount; j++) {
                            if (dist[i][j] != 0) {
                                atomMetrds++;
                            }
                        }

                        boolean select = false;
                        if (coreRang < rangs[i]) {
                            select = true;
                        } else if (coreRang == rangs[i] && coreRang > 0) {
                            if (topAtomBonds < atomBonds) {
                                select = true;
                            } else if (topAtomBonds == atomBonds) {
                                if (atomMetrds > topAtomMetrds) {
                                    select = true;
                                }
                            }
                        }
                        if (select) {
                            topAtom = i;
                            topAtomBonds = ctab[i].length;
                            topAtomMetrds = atomMetrds;
                            coreRang = rangs[i];
                        }
                    }
                    debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                    debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                    debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());
                    debug.println(new StringBuffer("Centrum rang:          ").append(coreRang).toString());
                    debug.newLine();
                    debug.newLine();

                    debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");

                    stepToNode[step] = topAtom;
                    nodeToStep[topAtom] = step;
                    step++;

                    debug.println("Place centrum");
                    debug.newLine();

                    boolean layerAgain = true;
                    while (layerAgain) {

                        debug.println("Layer start");
                        layerAgain = false;

                        //Searching max.bounded rang
                        int maxRang = 0;
                        int maxRangMetrds = 0;
                        for (int i = 0; i < atomCount; i++) {
                            int candAtomMetrds = 0;
                            for (int j = 0; j < atomCount; j++) {
                                if (nodeToStep[j] != -1 && dist[i][j] != 0) {
                                    candAtomMetrds++;
                                }
                            }
                            // Since && binds tighter than ||, this reads (enough partners &&
                            // rangs[i] > maxRang) || (maxRangMetrds < 3 && candAtomMetrds >
                            // maxRangMetrds). While the best candidate knows fewer than 3 placed
                            // partners, an atom with more partners wins even at a lower rang.
                            if (((candAtomMetrds >= Math.min(3, step)) || candAtomMetrds > maxRangMetrds) && rangs[i] > maxRang || maxRangMetrds < 3
                                && candAtomMetrds > maxRangMetrds) {
                                // The candidate only counts if it is unplaced and bonded to a
                                // placed atom. If none qualifies, maxRang stays 0 and only rang-0
                                // atoms can form the layer.
                                if (nodeToStep[i] == -1) {
                                    for (int j = 0; j < ctab[i].length; j++) {
                                        if (nodeToStep[ctab[i][j]] > -1) {
                                            maxRang = rangs[i];
                                            maxRangMetrds = candAtomMetrds;
                                            // Ends the neighbour scan at the first placed
                                            // neighbour.
                                            j = atomCount;
                                        }
                                    }
                                }
                            }
                        }

                        debug.println(new StringBuffer("Rang to place: ").append(maxRang).toString());

                        //Mergring atoms to place
                        boolean[] inlayer = new boolean[atomCount];
                        boolean hasItem = false;
                        for (int i = 0; i < atomCount; i++) {
                            inlayer[i] = false;
                            // Unlike generatePlacementSequence, every unplaced atom of maxRang
                            // with a placed neighbour joins the layer.
                            if (rangs[i] == maxRang && nodeToStep[i] == -1) {
                                for (int j = 0; j < ctab[i].length; j++) {
                                    if (nodeToStep[ctab[i][j]] > -1) {
                                        hasItem = true;
                                        inlayer[i] = true;
                                        j = atomCount;
                                    }
                                }
                            }
                        }
                        debug.print("Atoms to place: ");
                        for (int i = 0; i < atomCount; i++) {
                            if (inlayer[i]) {
                                debug.print(new StringBuffer().append(i).append(" ").toString());
                            }
                        }
                        debug.newLine();

                        //Placing coordinate layer
                        while (hasItem) {
                            hasItem = false;

                            topAtom = 0;
                            atomBonds = 0;
                            atomMetrds = 0;

                            for (int i = 0; i < atomCount; i++) {
                                if (inlayer[i]) {
                                    int candAtomMetrds = 0;
                                    for (int j = 0; j < atomCount; j++) {
                                        if (nodeToStep[j] > -1 && dist[i][j] != 0) {
                                            candAtomMetrds++;
                                        }
                                    }
                                    int candAtomBonds = 0;
                                    for (int j = 0; j < ctab[i].length; j++) {
                                        if (nodeToStep[ctab[i][j]] > -1) {
                                            candAtomBonds++;
                                        }
                                    }
                                    // Same choice as in generatePlacementSequence: most placed
                                    // bonds, then most placed distance partners, with ties going
                                    // to the lowest index.
                                    if (!hasItem ||
                                        (atomBonds < candAtomBonds) ||
                                        (atomBonds == candAtomBonds && atomMetrds < candAtomMetrds)) {
                                        atomBonds = candAtomBonds;
                                        atomMetrds = candAtomMetrds;
                                        topAtom = i;
                                        hasItem = true;
                                    }
                                }
                            }

                            if (hasItem) {
                                layerAgain = true;
                                debug.println(new StringBuffer("Atom #").append(topAtom).append(" B:").append(atomBonds).
                                    append(" M: ").append(atomMetrds).append("  step: ").append(step).toString());
                                // Removing the atom from the layer guarantees the loop ends once
                                // every layer atom is placed.
                                inlayer[topAtom] = false;
                                stepToNode[step] = topAtom;
                                nodeToStep[topAtom] = step;
                                step++;
                            }
                        }

                        // Marks the last step of each layer. An empty final layer marks the step
                        // already marked by the previous one.
                        partialFlags[step - 1] = true;
                        debug.println(new StringBuffer("Partial flag set to step: ").append(step - 1).toString());
                        debug.println("Sequence");
                        debug.println("Node to step");
                        debug.printIntVector(nodeToStep);
                        debug.println("Step to Node");
                        debug.printIntVector(stepToNode);
                        debug.printRule();
                    }
                }
                debug.endSection();
            }
        }

        /**
         * Chain atoms are given steps from the top of the sequence downward, one round per layer
         * of chain ends. Ring atoms are given steps from 0 upward, starting at the atom in the
         * most rings.
         */
        void generateSequence() {
            // If allocation fails the arrays are left untouched and no sequence is produced.
            if(!allocate()) return;

            int [][] btab = this.mol.getBtab();
            int [][] ctab = this.mol.getCtab();

            debug.beginSection("Generate placement sequence");
            debug.beginSection("Bond table");
            debug.printIntMatrix(btab);
            debug.endSection();
            debug.beginSection("Connection table");
            debug.printIntMatrix(ctab);
            debug.endSection();

            // initialize the variables to default values
            for (int i = 0; i< atomCount; i++)
            {
                // The counting loops below treat -1 as "not yet sequenced", so every slot must
                // start at -1.
                stepToNode[i] = -1;
                nodeToStep[i] = -1;
                partialFlags[i] = false;
            }

            //=======================
            // first we must clipping the free atoms
            //
            debug.beginSection("Clipping chain atoms");
            boolean more=true;
            int stepPointer = atomCount-1;
            int sp=atomCount;
            boolean []possibleNew = new boolean [atomCount];

            // Each round removes the current chain ends. The loop stops after a round that clips
            // nothing.
            while (more) {
                more = false;
                if (stepPointer >= 0) {
                    // Flags the highest still-free slot, the top of the block this round fills.
                    partialFlags[stepPointer] = true;
                }
                int clipCount=0;

                //degree of connection counting
                for (int ai=0; ai<atomCount; ai++){
                    int connectedCount = 0;
                    // Already sequenced atoms keep a count of 0 and never become candidates. An
                    // unsequenced atom with no unsequenced neighbour also scores 0 and is not
                    // clipped.
                    if (nodeToStep[ai]==-1) {
                        for (int j=0; j< ctab[ai].length; j++) {
                            if ( nodeToStep[ctab[ai][j]] == -1)
                                connectedCount++;
                        }
                    }
                    // Exactly one unsequenced neighbour marks a chain end.
                    if(connectedCount==1){
                        possibleNew[ai] = true;
                        clipCount++;
                    }
                    else {
                        possibleNew[ai] = false;
                    }
                }
                int tc = clipCount;
                while ( tc > 0) {
                    int p=-1;
                    int p_dc=-1;
                    int p_deg=-1;
                    for (int j=0; j< atomCount; j++){
                        if( possibleNew[j] ){
                            int tp_dc= 0 ;
                            int tp = 0 ;

                            for (int l=0; l< atomCount; l++){
                                if( nodeToStep[l]==-1 &&
                                    dist[j][l]!= 0){
                                    tp_dc++;
                                }
                                if( dist[j][l] != 0 ) {
                                    tp++;
                                }
                            }

                            // The first candidate is always taken. After that, the candidate wins
                            // if it has more unsequenced atoms at nonzero distance, with ties
                            // going to more nonzero distances overall.
                            if ( p_dc==-1 || p_dc < tp_dc ||
                                 ( p_dc==tp_dc && p_deg < tp )  ){
                                p_dc=tp_dc;
                                p=j;
                                p_deg=tp;
                            }
                        }
                    }
                    debug.println("sp "+stepPointer+" tc "+tc);
                    // As tc counts down, the slots stepPointer-clipCount+1 up to stepPointer are
                    // filled in order. For example, stepPointer 9 with 3 clipped fills slots 7, 8
                    // and 9.
                    stepToNode[stepPointer-tc+1] = p;
                    nodeToStep[stepToNode[stepPointer-tc+1]] = p;
                    // Clearing the flag keeps the same atom from being picked again in this round.
                    possibleNew[p] = false;
                    tc--;

                    more = true;
                    debug.println("Clipped node: " +
                                  p + "stepPointer: " + (stepPointer-tc+1));
                }
                // The next round fills the block directly below this one.
                stepPointer -= clipCount;
                //end while, there is no more clipper than remark the steps of clipping
                // in the order. the endpoints are in the first:
                // for example: stepHierarchy is : 0,1,2,*,4,3,5,*,6
                // * means end of the cip. at stepNumber 3 there is no cip like that
                // but where there is cip they are in inverse order. the 0
                // is the end of the first chain
                debug.beginSection("Sequence");
                debug.println("Node to step");
                debug.printIntVector(nodeToStep);
                debug.println("Step to Node");
                debug.printIntVector(stepToNode);
                debug.endSection();
                // we need to make new steppointer cause it's not 1+1
                // between the chains.
                int nextStepPointer = stepPointer + 1;
                debug.printRule();
            }
            debug.endSection();

            //part 2: placing the rings
            //label the atoms in the cycles by face (ring) number

            if(stepPointer >= 0){ //we have cycles to place
                debug.beginSection("Generate sequence for ring set.");
                debug.beginSection("Ranging ring atoms");
                //all the ringset will be here. we put the first one
                //at zero and go counting. so there will be many zeroes, and only in seldom cases
                //there will filled atoms on higher levels. example: lots of small rings and namely
                //one big
                int[] ringRangs = new int[atomCount];
                // Each row is one ring and holds the atom indices of that ring.
                int[][] sssrAtoms = this.mol.getSSSR(); // i,j i pointing to the ring,j pointing to its atom
                for(int i=0;i<sssrAtoms.length;i++){
                    for(int j=0;j<sssrAtoms[i].length;j++){
                        int actRef=sssrAtoms[i][j];
                        // Indices outside the atom range are reported and not counted.
                        if (actRef < atomCount) {
                            ringRangs[actRef]++;
                        }
                        else {
                            // *** not valid situation, error I would say
                            debug.error("sssrAtoms[i][j] >= nodes");
                        }
                    }
                }
                debug.println("Ring rangs:");
                debug.printIntVector(ringRangs);
                debug.endSection();
                //we have now the ringranges: how many rings each atom belongs to
                //the centrum is the one which belongs to the most rings
                debug.println("Looking for centrum node");
                int centrumNum=-1;
                int centrumRing=0;
                int centrumDegree=0;
                for (int i=0;i<atomCount;i++){
                    int ti=ctab[i].length;
                    // Because of <=, a later atom with the same ring count replaces an earlier
                    // one, so the last atom with the highest count is chosen. Since counts are
                    // never negative, atom 0 always matches when atomCount > 0.
                    if(centrumRing<=ringRangs[i]||( centrumRing==ringRangs[i] && ti>centrumDegree)){
                        centrumNum=i;
                        centrumRing=ringRangs[i];
                        centrumDegree=ti;
                    }
                }
                if (centrumNum == -1) {
                    debug.error("Not found a centrum.");
                }
                //we have the centrumNumber of center
                debug.println("Centrum node: "+centrumNum);
                //building a fix point where the addServe can point.
                int hsStep=0;
                // The centrum takes step 0, at the opposite end from the clipped chains.
                stepToNode[hsStep]=centrumNum;
                nodeToStep[stepToNode[hsStep]]=hsStep; //fix point is only one atom at the beginning
                hsStep++;
                debug.println("Generate sequence for the ringset");

                boolean again=true;
                while(again){
                    debug.println("Placement round start.");
                    again=false;
                    int overallMaximum=-1;
                    //first finding what is the ring number where we want to start
                    for (int i=0;i<atomCount;i++){
                        if(nodeToStep[i]==-1){
                            boolean cat=false;
                            for(int j=0;j<ctab[i].length && !cat;j++){
                                if(nodeToStep[ctab[i][j]]<hsStep && nodeToStep[ctab[i][j]]>=0)
                                    cat=true;
                            }
                            if (cat && ringRangs[i] > overallMaximum){
                                overallMaximum=ringRangs[i];
                            }
                        }
                    }
                    //placing out atoms. (we need to search for neareast neighbours
                    if(overallMaximum > -1){
                        debug.println("Placing atoms with ringnumber: " +
                                      overallMaximum);
                        int tcOldCount = hsStep;
                        int addServe=-1;
                        int actCatCount=-1;
                        int actDistCount=-1;

                        for (int i=0;i<atomCount;i++){
                            if(nodeToStep[i]==-1 && ringRangs[i]==overallMaximum){
                                int catCount= 0 ;
                                //may be not so ineffective
                                boolean cat=false;
                                // The loop stops at the first sequenced neighbour, so catCount is
                                // at most 1. The choice between candidates therefore rests on
                                // distanceCount.
                                for(int j=0;j<ctab[i].length && !cat;j++){
                                    if(nodeToStep[ctab[i][j]]<hsStep && nodeToStep[ctab[i][j]]>=0){
                                        cat=true;
                                        catCount++;
                                    }
                                }
                                if(cat){
                                    int distanceCount=0;
                                    for(int j=0; j<hsStep; j++) {
                                        if (nodeToStep[j]>=0) {
                                            if (dist[i][j] != 0) {
                                                distanceCount++;
                                            }
                                        }
                                    }
                                    if(addServe==-1 || actCatCount<catCount || ((actCatCount==catCount) && actDistCount < distanceCount)){
                                        addServe=i;
                                        actCatCount=catCount;
                                        actDistCount=distanceCount;
                                    }
                                }
                            }
                        }
                        // At most one atom is added per round. A round that adds one triggers
                        // another round.
                        if (addServe >= 0) {
                            again = true;
                            debug.println("Place #"+addServe+" rn:"+ringRangs[addServe]);
                            stepToNode[hsStep++]=addServe;
                        }
                        for (int y=tcOldCount;y<hsStep;y++){
                            nodeToStep[stepToNode[y]]=y;
                        }
                        // Marks the last filled step after every round.
                        partialFlags[hsStep-1] = true;

                        debug.beginSection("Sequence");
                        debug.println("Node to step");
                        debug.printIntVector(nodeToStep);
                        debug.println("Step to Node");
                        debug.printIntVector(stepToNode);
                        debug.endSection();
                        tcOldCount = hsStep;
                        debug.printRule();
                    }
                }
                debug.endSection();//cycle generation
                debug.endSection(); //placement sequence

            }
            debug.endSection();
        }

        /**
         * The placement sequence computed from the tails of the molecule to the centrum of the molecule.
         */
        void computeHierarchy(BitSet[] tails) {
            // stepToNode is first used as a per-atom counter and is only rebuilt as step-to-atom
            // at the end.
            if(!allocate()) return;

            //initialize the variables, we need a few defaults

            int[][] distMatrix = mol.getBtab();
            int[][] ctab = mol.getCtab();
            debug.beginSection("Generate placement sequence");
            debug.beginSection("Bond table");
            debug.printIntMatrix(distMatrix);
            debug.endSection();

            for (int i = 0; i < atomCount; i++) {
                partialFlags[i] = true;
                stepToNode[i] = 0;
                // -2 means not yet reached. It becomes -1 once the atom is reachable and
                // unnumbered, and then a step number.
                nodeToStep[i] = -2;
            }

            //-----------------
            //finding atom which has the most bounds. it will be the start atom
            int maxNeighCount = 0, stepCount = 0;
            int startingAtom = 0;
            // The first atom with the highest degree is chosen. If every degree is 0, atom 0 is
            // used.
            for (int i = 0; i < atomCount; i++) {
                int cDeg = ctab[i].length;
                if (cDeg > maxNeighCount) {
                    maxNeighCount = cDeg;
                    startingAtom = i;
                }
            }
            //starting point
            nodeToStep[startingAtom] = stepCount;
            stepToNode[startingAtom] = stepCount;
            stepCount++;
            //collect the step numbers into nodes away from the starting point
            for (int j = stepCount ; j < atomCount ; j++) {
                for (int i = 0; i < atomCount; i++) {
                    //extended tail cut for algorithm accelerating
                    if ( tails[startingAtom].get(i)) {
                        // Counts how many rounds atom i lies in the current atom's tail set.
                        stepToNode[i]++;
                    }
                    //extended recursivity of breadth-first building
                    if ( distMatrix[startingAtom][i] != -1 && nodeToStep[i]==-2) {
                        nodeToStep[i]++;
                    }
                }
                //find the most paths away (biggest number) atom which
                //has not yet numbered
                int mostAway = -1 , axID = -1;
                for (int k = 0; k < atomCount; k++){
                    // Among reachable, unnumbered atoms, the highest counter wins. Ties go to the
                    // lowest index.
                    if ( stepToNode[k] > mostAway && nodeToStep[k]==-1) {
                        mostAway = stepToNode[k];
                        axID = k;
                    }
                }
                startingAtom = axID;
                if (axID == -1) {
                    debug.println("ERROR! placement sequence cannot generated. " +
                                  "exiting.");
                    // This ends the whole JVM, not just this computation.
                    System.exit(1);
                }
                //finaly swithc the node to the step
                nodeToStep[startingAtom] = j;
            }

            debug.beginSection("Atom hierarchy");
            debug.printIntVector(nodeToStep);
            debug.endSection();

            //having the placement sequence for the all atoms from terminal to the centrum
            for (int i = 0; i < atomCount; i++) {
                // This assumes nodeToStep holds each step 0..atomCount-1 exactly once.
                stepToNode[nodeToStep[i]] = i;
            }
            debug.beginSection("Placement sequence");
            debug.printIntVector(stepToNode);
            debug.endSection();
            debug.endSection(); //placement sequence
        }

    }

    /**
     * Writes a simple HTML log. Text passed to the print methods is inserted as-is, so it must
     * already be valid HTML.
     */
    public static class debugPrintHTML {
        PrintWriter htfile;
        int open=0;
        /**
         * If the file cannot be opened, output goes to standard error, so later calls still have a
         * writer.
         */
        public debugPrintHTML(String filename) {
            try{
                FileWriter fw = new FileWriter(filename);
                // Autoflush applies only to println, so printText output waits for the next
                // println or flush.
                htfile = new PrintWriter( fw,true);
            }
            catch (Exception e) {
                htfile = new PrintWriter(System.err );
                htfile.println("ERROR! exception: " + e.getMessage());
            }
            htfile.println(
                    "<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>" +
                    "<BODY>");
            htfile.flush();
            open = 1;
        }

        public void printLineBr(String str) { // print with BR tag
            htfile.print(str);
            htfile.println("<BR>");
        }

        public void printRule(){
            htfile.println("<HR>");
        }
        public void printText(String str) {
            htfile.print(str);
        }

        public void printLink(String href,String name) {
            // href and name are inserted without escaping.
            htfile.println("<A HREF=\""+href+"\">" + name + "</A><BR>");
        }

        public void printLinkTarget(String href,String target, String name) {
            htfile.println("<A HREF=\"" + href + "\" target =\"" + target +
                           "\">" + name + "</A><BR>");
        }

        public void close() {
            // open guards against writing the closing tags twice. A second call does nothing.
            if ( open >= 1 ) {
                htfile.println("</BODY></HTML>");
                htfile.println("<!-- file generation closed -->");
                htfile.flush();
                htfile.close();
                open = 0;
            }
        }
    }
    static public class JacobiTransformation
    {
        public double[][] m; // current approximation of the matrix.
        public double[] e; // eigenvalues.
        public double[][] v; // eigenvectors.
        public int n; // size of the matrix.
        public int rotations; // number of Jacobi rotations.

        static final double EPS = 1.0e-5;

        /**
         * Cyclic Jacobi eigen-decomposition. The input is treated as symmetric: only its upper
         * triangle is read, and its data is copied, so the given Matrix is left unchanged. For
         * example, [[2,1],[1,2]] takes one rotation: sm=1, theta=0, t=1, c=sine≈0.7071. That gives
         * e={1,3}, and v has columns (0.707,-0.707) and (0.707,0.707).
         */
        public JacobiTransformation(Matrix m)
        {
            // A non-square input leaves n at 0 and m, e and v null.
            if (m.cols != m.rows)
            {
                System.err.println("ERROR - Jacobi! Non square matrix m given.");
                return;
            }
            this.n = m.cols;
            double b[], z[];

            this.m = new double[n][n];
            for (int j = 0; j < n; j++)
            {
                for (int k = 0; k < n; k++)
                {
                    this.m[j][k] = m.data[j][k];
                }
            }
            b = new double[n];

            z = new double[n];
            v = new double[n][n];
            for (int j = 0; j < n; j++)
            {
                for (int k = 0; k < n; k++)
                {
                    v[j][k] = 0.0f;
                }
                v[j][j] = 1.0f;
            }
            e = new double[n];

            double sm, tresh, g, h, t, theta, tau, sine, c;

            for (int j = 0; j < n; j++)
            {
                b[j] = e[j] = this.m[j][j];
                z[j] = 0.0f;
            }
            for (int iter = 1; iter <= 50; iter++)
            {
                sm = 0.0f;
                for (int j = 0; j < n - 1; j++)
                {
                    for (int k = j + 1; k < n; k++)
                    {
                        sm += Math.abs(this.m[j][k]);
                    }
                }
                // The convergence test is absolute and does not scale with the matrix. On return e
                // holds the eigenvalues in no particular order, and column j of v is the
                // eigenvector for e[j].
                if (Math.abs(sm) < EPS)
                {
                    return;
                }
                // In the first three sweeps, only elements above one fifth of the mean
                // off-diagonal magnitude are rotated. For example, n=3 and sm=0.9 give tresh =
                // 0.2*0.9/9 = 0.02. From the fourth sweep every nonzero element qualifies.
                if (iter < 4)
                {
                    tresh = 0.2 * sm / (n * n);
                } else
                {
                    tresh = 0.0f;
                }

                for (int j = 0; j < n - 1; j++)
                {
                    for (int k = j + 1; k < n; k++)
                    {
                        g = 100.0f * Math.abs(this.m[j][k]);

                        // From the fifth sweep on, an element whose 100-fold magnitude no longer
                        // changes either diagonal value in double precision is zeroed without a
                        // rotation.
                        if ((iter > 4) &&
                                (Math.abs(e[j]) + g == Math.abs(e[j])) && (Math.abs(e[k]) + g == Math.abs(e[k])))
                        {
                            this.m[j][k] = 0.0f;
                        } else if (Math.abs(this.m[j][k]) > tresh)
                        {
                            h = e[k] - e[j];
                            // When g vanishes against h, theta*theta could overflow, so t is taken
                            // as m[j][k]/h, which is 1/(2*theta).
                            if ((Math.abs(h) + g) == Math.abs(h))
                            {
                                t = this.m[j][k] / h;
                            } else
                            {
                                // theta = (e[k]-e[j]) / (2*m[j][k]). t is the smaller root of t*t
                                // + 2*theta*t - 1 = 0, the tangent of the angle that zeros
                                // m[j][k].
                                theta = 0.5f * h / this.m[j][k];
                                t = 1.0f / (Math.abs(theta) + Math.sqrt(1.0f + theta * theta));
                                if (theta < 0.0f)
                                {
                                    t = -t;
                                }
                            }
                            c = 1.0f / Math.sqrt(1 + t * t);
                            sine = t * c;
                            tau = sine / (1.0f + c);
                            h = t * this.m[j][k];
                            // z collects this sweep's diagonal changes, and b holds the diagonal
                            // at the start of the sweep.
                            z[j] -= h;
                            z[k] += h;
                            e[j] -= h;
                            e[k] += h;
                            this.m[j][k] = 0.0f;
                            // Only entries whose first index is below the second are read or
                            // updated, so each range of l keeps that order. For l<j the pair is
                            // (l,j),(l,k); between j and k it is (j,l),(l,k); above k it is
                            // (j,l),(k,l). The lower triangle of this.m keeps the input values,
                            // and the current diagonal lives in e, not in this.m.
                            for (int l = 0; l < j; l++)
                            {
                                rotate(this.m, l, j, l, k, tau, sine);
                            }
                            for (int l = j + 1; l < k; l++)
                            {
                                rotate(this.m, j, l, l, k, tau, sine);
                            }
                            for (int l = k + 1; l < n; l++)
                            {
                                rotate(this.m, j, l, k, l, tau, sine);
                            }
                            for (int l = 0; l < n; l++)
                            {
                                rotate(v, l, j, l, k, tau, sine);
                            }
                            rotations++;
                        }
                    }

                }
                for (int j = 0; j < n; j++)
                {
                    // e is rebuilt from b plus z once per sweep, so rounding from the per-rotation
                    // updates of e does not build up across sweeps.
                    e[j] = (b[j] += z[j]);
                    z[j] = 0.0f;
                }
            }
            // After 50 sweeps only this message is printed; e and v keep their last approximation.
            System.err.println("ERROR - Jacobi! Too many iterations");
        }

        /**
         * Rotates the pair g=a[i][j], h=a[k][l] to c*g - sine*h and sine*g + c*h. It uses tau =
         * sine/(1+c), because g - sine*(h + g*tau) equals c*g - sine*h with less rounding for
         * small angles.
         */
        void rotate(double[][] a, int i, int j, int k, int l, double tau, double sine)
        {
            double g = a[i][j];
            double h = a[k][l];
            a[i][j] = g - sine * (h + g * tau);
            a[k][l] = h + sine * (g - h * tau);
        }
    }


    /**
     * Text always goes to the deepest open child in the chain. Each child writes its own page and
     * frameset under DEBUG, and closed children become links in their parent's page.
     */
    static public class debugPrintout
    {
        int level; // hierarchical level of this debug printout object. pure information
        int debugLevel; // which level of messages to be printed out. This is also valid for parents and children
        public String fileName; // basic part of file name (without extensions)
        debugPrintHTML html; // object to write HTML formatted debug info (if any).
        boolean printToStderr = false; // if yes then debug messages are printed to standard error.
        String indent = ""; // indent chain

        String stackTraceText = "N/A"; // stacktrace at open if any
        int frameCounter; // number of frames already opened
        debugPrintout child = null; // current child frame if any.
        boolean hasFrames = false; // if true then includes child frames and is formated in cols manner

        int depth = 0; // token of current depth. When it reaches debugLevel the debug printing stops.

        private int verbosity = 0;
        private int errorCount = 0;
        private String firstError;
        private String title;
        private String frameFile;
        private String frameName;

        boolean enabled = false; // true if current depth is below debugLevel


        /**
         * The message is printed before output is turned off. debugLevel is lowered to the current
         * depth, so this depth and deeper print nothing until restartDebug gets the returned
         * level.
         */
        public int stopDebug()
        // stop debug information temporarily. The stopped debug level is returned to be able to restart.
        {
            println("Debug Stopped at level " + depth);
            enabled = false;
            int lastDebugLevel = debugLevel;
            debugLevel = depth;
            return lastDebugLevel;
        }

        /**
         * The message is printed after the level is restored, so it appears when that level
         * exceeds the depth.
         */
        public void restartDebug(int lastDebugLevel)
        {
            debugLevel = lastDebugLevel;
            enabled = debugLevel > depth;
            println("Debug restarted.");
        }

        public debugPrintout()
        {
            fileName = "debug";
        }

        public debugPrintout(String file)
                // default name is "debug.html"; this one uses the given file name instead.
        {
            fileName = file;
        }

        public int getDepth()
        {
            return depth;
        }

        public void setDepth(int newDepth)
        {
            depth = newDepth;
            enabled = debugLevel > depth;
        }

        public String stackTrace()
        {
            return "STACK TRACE UNAVAILABLE.";
        }

        /**
         * DEBUG is created relative to the working directory. The mkdir result is ignored, so an
         * existing directory is accepted.
         */
        public void openHtml()
                // opens and destroys any earlier file with the same name, and then sets depth to zero.
        {
            if (html != null)
            {
                html.close();
            }
            new File("DEBUG").mkdir();
            html = new debugPrintHTML("DEBUG" + File.separator + fileName + ".html");
            depth = 0;

            enabled = debugLevel > depth;
            html.printLineBr("LEVEL: " + level);
            stackTraceText = stackTrace();
        }

        /**
         * html must already be open whenever a child exists. The child's frameset is written
         * before the link to it. The link targets frameName, frame<level+1>, which is the
         * right-hand frame of this object's frameset.
         */
        private void closeFrame( String label )
        {
            enabled = debugLevel > depth;

            if( label != null ) 
                title = label;
            if (child != null)
            {
                child.writeFrameFile();
                child = null;
                
                // errorCount counts the errors routed to this child since it was opened.
                if( errorCount > 0 ) // using red background.
                { 
                    html.printText("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
                    html.printLinkTarget(frameFile, frameName, title);
                    html.printText("</TD></TR><TR><TD bgcolor=\"#ff6666\">"); 
                    html.printText("<B>" + errorCount + " ERROR(s).<B> first:<BR>" );
                    html.printText(firstError);
                    html.printLineBr("</TD></TR></TABLE>");
                }
                else
                {
                    html.printLinkTarget(frameFile, frameName, title);
                }
            }
        }
        
        public boolean isEnabled()
        {
            return enabled;
        }

        /**
         * depth grows even when no frame is opened. A new frame is named fileName_frameCounter, so
         * "debug" with counter 2 gives DEBUG/debug_2.html and debug_2_frame.html. The error count
         * for the new frame starts from zero.
         */
        public void beginSection(String label)
                // enumerating all the calls to open automatically generates IDs for the sections.
        {
            depth++;
            enabled = debugLevel > depth;

            if (debugLevel > depth)
            {
                if (child != null)
                {
                    child.beginSection(label);
                } else
                {
                    String file = fileName + "_" + frameCounter;

                    this.title = label;
                    frameFile = file + "_frame.html";
                    frameName = "frame" + (level + 1);
                    errorCount = 0;

                    if (printToStderr)
                    {
                        System.err.println(indent + label);
                    }
                    child = new debugPrintout(file);
                    child.setPrintToStderr(printToStderr);
                    child.setIndent(indent + "  ");
                    child.setLevel(level + 1);
                    child.openHtml();
                    child.println("<CENTER><B>" + label + "</CENTER></B>");
                    child.setDebugLevel(debugLevel);
                    child.setDepth(0);
                    frameCounter++;
                    hasFrames = true; // it has children with frames now.
                }
            }
            // A section at exactly debugLevel gets no frame, only an underlined label in this
            // object's own page.
            if (debugLevel == depth && html != null)
            {
                html.printLineBr("<U>" + label + "</U>");
            }
        }

        public boolean endSection()
        {
            return endSectionLabel( null );
        }
        
        /**
         * Returns true only from the innermost child that has just written its frame file. That
         * child returns before lowering its own depth, and the caller then links and drops it
         * through closeFrame. The top level (level 0) is never closed; depth never drops below 0.
         */
        public boolean endSectionLabel(String endLabel)
                // returns: true for the first level closed.
        {
            enabled = debugLevel > depth;

            if (debugLevel > depth)
            {
                if (child != null)
                {
                    if (child.endSectionLabel(endLabel) )
                    {
                        closeFrame(endLabel);
                    }
                } else
                {
                    if (level != 0)
                    {
                        if (endLabel != null)
                        {
                            println("<B>Overriden label: " + endLabel + "</B>");
                        }
                        println("<BR>\n<BR>\n<HR>\nLEVEL OPEN INVOCATION:");
                        println(stackTraceText);

                        println("LEVEL CLOSE INVOCATION:");
                        println(stackTrace());

                        writeFrameFile();
                        return true;
                    } else
                    {
                        println("ERROR! Tried to close top level!");
                        println(stackTrace());
                    }
                }
            }
            if (depth > 0)
            {
                depth--;
            }
            return false;
        }

        /**
         * Any open child is closed first, so its link reaches this page before the page is closed.
         */
        public void writeFrameFile()
                // creates the frame file with right contents.
        {
            enabled = debugLevel > depth;

            if (child != null)
            {
                closeFrame( null );
            }

            if (html != null)
            {
                html.close();
                PrintWriter f;
                try
                {
                    FileWriter fw = new FileWriter("DEBUG" + File.separator + fileName + "_frame.html");
                    f = new PrintWriter(fw, true);
                } catch (Exception e)
                {
                    f = new PrintWriter(System.err);
                    f.println("ERROR! exception: " + e.getMessage());
                }

                if (hasFrames)
                {
                    f.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
                    // Left column shows this page; the right frame is named frame<level+1> and
                    // receives the child pages opened from the links.
                    f.println("<FRAMESET cols= \"200px, *\" >");
                    f.println("<FRAME src=\"" + fileName + ".html\" name=\"frameTop" + level + "\" >");
                    f.println("<FRAME src=\"\" name=\"frame" + (level + 1) + "\" >");
                    f.println("</FRAMESET>");
                    f.println("<NOFRAMES>");
                    f.println("<P>This frameset document contains:");
                    f.println("</NOFRAMES>");
                    f.println("</FRAMESET>");
                    f.println("</HTML>");
                } else
                {
                    f.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
                    f.println("<FRAMESET cols= \"*\" >");
                    f.println("<FRAME src=\"" + fileName + ".html\" name=\"frameTop" + level + "\" >");
                    f.println("</FRAMESET>");
                    f.println("<NOFRAMES>");
                    f.println("<P>This frameset document contains:");
                    f.println("</NOFRAMES>");
                    f.println("</FRAMESET>");
                    f.println("</HTML>");
                }
                f.flush();
            }
        }

        /**
         * Closes the child frame at the object whose level equals newDepth; deeper objects are
         * reached through the chain.
         */
        public void unwindTo(int newDepth)
                // unwinds the stack at least to the newDepth level
        {
            depth = newDepth;
            enabled = debugLevel > depth;

            if (newDepth < debugLevel)
            {
                if (level == newDepth)
                {
                    if (child != null)
                    {
                        closeFrame( null );
                    }
                } else if (child != null)
                {
                    child.unwindTo(newDepth);
                }
            }
        }

        public void setLevel(int lev)
        {
            level = lev;
        }

        public void setIndent(String str)
        {
            indent = str;
        }

        public void setDebugLevel(int level)
        {
            debugLevel = level;
            enabled = debugLevel > depth;
        }

        public int getDebugLevel()
        {
            return debugLevel;
        }

        public void setPrintToStderr(boolean b)
        {
            printToStderr = b;
        }

        /**
         * Errors print whatever debugLevel and enabled are. Every level with an open child counts
         * them, and closeFrame uses the count and first message for the red link.
         */
        public void error(String text)
        {
            if (child == null)
            {
                if (html != null)
                {
                    html.printText("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
                    html.printText("<B>ERROR: " + text + "</B>");
                    html.printLineBr("</TD></TR></TABLE>");
                }
                if (printToStderr)
                {
                    System.err.println(indent + "ERROR: " + text);
                }
            } else
            {
                errorCount++;
                if( errorCount == 1 )
                {
                    firstError = text;
                }
                child.error(text);
            }
        }

        public void printRule()
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (html != null && enabled)
                    {
                        html.printRule();
                    }
                    if (printToStderr)
                    {
                        System.err.println(indent + "-----------------------------------------------------------------------------------------");
                    }
                }
                else
                {
                    child.printRule();
                }
            }
        }
        
        /**
         * Writes only at the leaf. HTML output also needs enabled, while standard error needs only
         * debugLevel > depth.
         */
        public void println(String text)
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (html != null && enabled)
                    {
                        html.printLineBr(text);
                    }
                    if (printToStderr)
                    {
                        System.err.println(indent + text);
                    }
                }
                else
                {
                    child.println(text);
                }
            }
        }

        /**
         * Affects standard error only; HTML output gets no indent.
         */
        public void printIndent()
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (printToStderr)
                    {
                        System.err.print(indent);
                    }
                }
                else
                {
                    child.printIndent();
                }
            }
        }

        public void printIndented(String text)
        {
            printIndent();
            print(text);
        }
        
        public void print(String text)
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (html != null && enabled)
                    {
                        html.printText(text);
                    }
                    if (printToStderr)
                    {
                        System.err.print(text);
                    }
                }
                else
                {
                    child.print(text);
                }
            }
        }
        
        public void printCentered(String text)
        {
            print("<CENTER><B>" + text + "</B></CENTER>\n");
        }

        public void printBold(String text)
        {
            print("<B>" + text + "</B><BR>\n");
        }

        public void openTable()
        {
            print("<TABLE border=1>");
        }

        public void closeTable()
        {
            print("</TABLE>");
        }

        public void openRow()
        {
            print("<TR>");
        }

        /**
         * A span of 0 leaves out the attribute.
         */
        public void printCellStyled(int rowSpan, int colSpan, boolean bold, boolean centered, String text)
        {
            print("<TD");
            if (rowSpan != 0)
            {
                print(" rowspan=" + rowSpan);
            }
            if (colSpan != 0)
            {
                print(" colspan=" + colSpan);
            }
            print(">");

            if (bold)
            {
                print("<b>");
            }
            if (centered)
            {
                print("<center>");
            }
            print(text);

            if (centered)
            {
                print("</center>");
            }
            if (bold)
            {
                print("</b>");
            }
            print("</TD>");
        }

        public void printColSpanCell(int colSpan, String text)
        {
            printCellStyled(0, colSpan, false, false, text);
        }

        public void printCell(String text)
        {
            printCellStyled(0, 0, false, false, text);
        }

        public void printBoldCell(String text)
        {
            printCellStyled(0, 0, true, false, text);
        }

        public void printCenteredCell(String text)
        {
            printCellStyled(0, 0, false, true, text);
        }

        public void printCenteredColSpanCell(int colSpan, String text)
        {
            printCellStyled(0, colSpan, false, true, text);
        }

        public void printBoldCenteredCell(String text)
        {
            printCellStyled(0, 0, true, true, text);
        }

        public void printBoldColSpanCell(int colSpan, String text)
        {
            printCellStyled(0, colSpan, true, true, text);
        }

        public void printStyledCell(int rowSpan, int colSpan, String text)
        {
            printCellStyled(rowSpan, colSpan, true, true, text);
        }

        public void newLine()
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    if (html != null && enabled)
                    {
                        html.printLineBr("");
                    }
                    if (printToStderr)
                    {
                        System.err.println();
                    }
                }
                else
                {
                    child.newLine();
                }
            }
        }

        public static String formatDouble(double d)
                // format double into fixed width.
        {
            return formatDoubleWidth(7, 3, d);
        }

        /**
         * Builds a pattern of len-1 characters, at least 3, with a leading space reserving the
         * sign column. For len 7 and decimalPoint 3 the pattern is "00.000", and 3.14159 gives "
         * 3.142".
         */
        public static String formatDoubleWidth(int len, int decimalPoint, double d)
                // format double into len characters wide with decimalPoint chars after the decimal point
        {
            // These special values have their own widths (5 and 4) rather than len.
            if (Double.isNaN(d))
            {
                return " NaN ";
            }
            if (d == Double.POSITIVE_INFINITY)
            {
                return "+INF";
            }
            if (d == Double.NEGATIVE_INFINITY)
            {
                return "-INF";
            }

            int s = len - 1;
            if (len < 4)
            {
                s = 3;
            }
            char[] format = new char[s];
            for (int i = 0; i < format.length; i++)
            {
                format[i] = '0';
            }

            if (decimalPoint < 0)
            {
                decimalPoint = 0;
            }
            if (decimalPoint > len - 3)
            {
                decimalPoint = len - 3;
            }
            if (decimalPoint != 0)
            {
                format[format.length - decimalPoint - 1] = '.';
            }

            // The pattern never truncates integer digits, so 12345.0 at width 7 gives "
            // 12345.000".
            NumberFormat nf = new DecimalFormat(String.valueOf(format));
            String dataStr = (d < 0.0f ? "" : " ") + nf.format(d);

            char[] ca; // leading zeros and possible - in wrong position is replaced by spaces
            ca = dataStr.toCharArray();
            if (ca != null)
            {
                int i;
                // Leading zeros become spaces, but the zero right before the point stays. -0.5
                // becomes "- 0.500" here and " -0.500" after the minus is moved.
                for (i = 1; i < ca.length - 2 && (ca[i] == '0' && ca[i + 1] != '.'); i++)
                {
                    ca[i] = ' ';
                }
                // moves the minus sign right past any spaces
                for (int j = 0; j < ca.length - 1 && ca[j] == '-' && ca[j + 1] == ' ';)
                {
                    ca[j] = ' ';
                    j++;
                    ca[j] = '-';
                }
                return String.valueOf(ca);
            } else
            {
                return dataStr;
            }
        }


        public void printMatrix(double data[][])
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    int n = data.length;
                    int n2 = 0;
                    for (int i = 0; i < n; i++)
                    {
                        if (n2 < data[i].length) n2 = data[i].length;
                    }
                    if (html != null)
                    {
                        html.printLineBr("<TABLE cols=" + n2 + ">");
                        for (int i = 0; i < n; i++)
                        {
                            html.printText("  <TR>");
                            for (int j = 0; j < data[i].length; j++)
                            {
                                html.printText("<TD align=\"right\">" + formatDouble(data[i][j]) + "</TD>");
                            }
                            html.printText("</TR>\n");
                        }
                        html.printLineBr("</TABLE>");
                    }

                    if (printToStderr)
                    {
                        for (int i = 0; i < n; i++)
                        {
                            System.err.print(indent);
                            for (int j = 0; j < data[i].length; j++)
                            {
                                System.err.print(formatDouble(data[i][j]) + " ");
                            }
                            System.err.println();
                        }
                    }
                }
                else
                {
                    child.printMatrix(data);
                }
            }
        }


        public void printIntMatrix(int data[][])
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    int n = data.length;
                    int n2 = 0;
                    for (int i = 0; i < n; i++)
                    {
                        if (n2 < data[i].length) n2 = data[i].length;
                    }
                    if (html != null)
                    {
                        html.printLineBr("<TABLE cols=" + n2 + ">");
                        for (int i = 0; i < n; i++)
                        {
                            html.printText("  <TR>");
                            for (int j = 0; j < data[i].length; j++)
                            {
                                html.printText("<TD align=\"right\">" + data[i][j] + "</TD>");
                            }
                            html.printText("</TR>\n");
                        }
                        html.printLineBr("</TABLE>");
                    }
                    if (printToStderr)
                    {
                        for (int i = 0; i < n; i++)
                        {
                            System.err.print(indent);
                            for (int j = 0; j < data[i].length; j++)
                            {
                                System.err.print(data[i][j] + " ");
                            }
                            System.err.println();
                        }
                    }
                }
                else
                {   
                    child.printIntMatrix(data);
                }
            }
        }

        public void printIntVector(int v[])
        {
            if( debugLevel > depth )
            {
                // A null vector prints "NULL" rather than a table.
                if (v == null)
                {
                    println("NULL");
                } else
                {
                    int[][] data = new int[1][0];
                    data[0] = v;
                    printIntMatrix(data);
                }
            }
        }

        public void printVector(double v[])
        {
            if( debugLevel > depth )
            {
                double[][] data = new double[1][0];
                data[0] = v;
                printMatrix(data);
            }
        }

        public void printMatrixWithHeader(double[][] data, double[] header)
        {
            if( debugLevel > depth )
            {
                // Row 1 is left as an empty array, which prints as a blank row between header and
                // data.
                double[][] data2 = new double[data.length + 2][0];
                data2[0] = header;
                for (int i = 0; i < data.length; i++)
                {
                    data2[i + 2] = data[i];
                }
                printMatrix(data2);
            }
        }

        public void printLabeledMatrix(double[][] data, double[] header, int[] rows, int[] rowFilter)
        {
            if( debugLevel > depth )
            {
                if (child == null)
                {
                    int n = data.length;
                    if (n > rows.length) n = rows.length;
                    if (n > rowFilter.length) n = rowFilter.length;

                    int n2 = 0;
                    if (header.length > n2) n2 = header.length;
                    for (int i = 0; i < n; i++)
                    {
                        if (n2 < data[i].length) n2 = data[i].length;
                    }
                    if (html != null)
                    {
                        html.printText("<TABLE cols=" + (n2 + 1) + ">");
                        html.printText("  <TR><TD></TD>");
                        for (int i = 0; i < header.length; i++)
                        {
                            html.printText("<TD align=\"right\">" + formatDouble(header[i]) + "</TD>");
                        }
                        html.printText("</TR>\n");
                        html.printText("  <TR><TD colspan=" + (n2 + 1) + ">&nbsp;</TD></TR>\n");
                        for (int i = 0; i < n; i++)
                        {
                            // rows[i] indexes both data and rowFilter, and a rowFilter value of -1
                            // hides that row.
                            if (rowFilter[rows[i]] == -1) continue;
                            html.printText("  <TR>");
                            html.printText("<TD align=\"right\">" + rows[i] + ":</TD>");
                            for (int j = 0; j < data[rows[i]].length; j++)
                            {
                                html.printText("<TD align=\"right\">" + formatDouble(data[rows[i]][j]) + "</TD>");
                            }
                            html.printText("</TR>\n");
                        }
                        html.printLineBr("</TABLE>");
                    }

                    if (printToStderr)
                    {
                        for (int i = 0; i < header.length; i++)
                        {
                            System.err.print(formatDouble(header[i]) + " ");
                        }
                        System.err.println();
                        System.err.println();
                        for (int i = 0; i < n; i++)
                        {
                            if (rowFilter[rows[i]] == -1) continue;

                            System.err.print(indent + rows[i] + ": ");
                            for (int j = 0; j < data[rows[i]].length; j++)
                            {
                                System.err.print(formatDouble(data[rows[i]][j]) + " ");
                            }
                            System.err.println();
                        }
                    }
                }
                else
                {
                    child.printLabeledMatrix(data, header, rows, rowFilter);
                }
            }
        }

        public void setVerbosity(int v)
        {
            verbosity = v;
        }

        public int getVerbosity()
        {
            return verbosity;
        }

        /**
         * With the default verbosity 0, only levels 0 and below count as verbose.
         */
        public boolean isVerbose(int v)
        {
            return (v <= verbosity);
        }
    }

    public static class subSpace {
        public multiDim basis = null;
        public multiDim vectors = null;
        public multiDim orthogonal = null;

        public int[] indices = null;
        public int count = 0;

        void allocate() {
            basis = new multiDim();
            vectors = new multiDim();
            indices = new int[100];
        }

        public subSpace() {
            allocate();
        }

        public subSpace(multiDim newBasis) {
            if (newBasis != null) {
                basis = newBasis;
                vectors = new multiDim(basis.rowCapacity, basis.colCapacity);
                indices = new int[newBasis.rowCapacity];
            }
        }

        void setVectors(multiDim v) {
            vectors = v;
        }

        public void clear() {
            if (vectors == null) {
                allocate();
            }
            count = 0;
            vectors.clear();
        }

        public void setBasis(multiDim b) {
            // clear() may call allocate(), which replaces basis, so b must be assigned afterwards
            // to survive.
            clear();
            count = 0;
            basis = b;
        }

        public void addIndex(final int index) {
            if (indices == null) {
                allocate();
            }
            if (count == indices.length) {
                // The array grows to 10 plus twice the old length, e.g. from 100 to 210.
                int[] tmp = new int[10 + indices.length * 2];
                for (int i = 0; i < count; ++i) {
                    tmp[i] = indices[i];
                }
                indices = tmp;
            }
            indices[count++] = index;
        }

        public void buildBasis() {
            if (basis == null) {
                allocate();
            }
            basis.buildBasis(vectors, indices, count);
        }

        public void addAndBuild(int i) {
            addIndex(i);
            buildBasis();
        }

        /**
         * Each unit axis is tried in turn, and what remains after projecting out vectors is kept.
         * Remainders whose norm() value is at most 1e-4 are dropped.
         */
        public void orthogonalize() {
            if (vectors == null) return;
            if (orthogonal == null) {
                int maxRow, maxCol;
                if (basis != null) {
                    maxRow = basis.rowCapacity;
                    maxCol = basis.colCapacity;
                } else {
                    maxRow = vectors.rowCapacity;
                    maxCol = vectors.colCapacity;
                }
                orthogonal = new multiDim(maxRow, maxCol);
            } else {
                orthogonal.clear();
            }
            orthogonal.setVector(vectors.getVector());
            int orthoCount = 0;
            double[] ortho = new double[vectors.cols];
            for (int i = 0; i < vectors.cols; ++i) {
                V.zero(ortho);
                ortho[i] = 1.0;
                vectors.projectCoefficients(ortho);
                if (Math.abs(vectors.norm(ortho)) > 1.0E-4) {
                    vectors.normalize(ortho);
                    boolean addOrtho = true;
                    // A candidate equal to a kept row, or to its negation, within 1e-4 per
                    // component, is skipped.
                    for (int j = 0; j < orthoCount && addOrtho; ++j) {
                        if (multiDim.isZero(V.subtract(ortho, orthogonal.getRow(j)))) {
                            addOrtho = false;
                        } else if (multiDim.isZero(V.add(ortho, orthogonal.getRow(j)))) {
                            addOrtho = false;
                        }
                    }
                    if (addOrtho) {
                        orthogonal.setRow(orthoCount, ortho);
                        ++orthoCount;
                    }
                }
            }
        }
    }

    /**
     * Rows are stored row-major in data with stride colCapacity, followed by one vector of
     * colCapacity entries at offset. Indices passed to the sizing methods are zero-based.
     */
    public static class multiDim {

        int colCapacity = 0;
        int rowCapacity = 0;
        int offset = 0;

        double[] data = null;
        int rows = 0;
        int cols = 0;

        boolean expandable = false;

        public void setExpandable(boolean e) {
            expandable = e;
        }

        /**
         * This never shrinks below the current rows and cols. It copies rows using the old stride
         * before colCapacity switches to the new one.
         */
        void ensureCapacity(int newCols, int newRows) {
            if (newCols < cols) {
                newCols = cols;
            }
            if (newRows < rows) {
                newRows = rows;
            }

            if (newCols > colCapacity || newRows > rowCapacity) {
                // the extra row after the matrix rows holds the vector
                double[] newData = new double[(newRows + 1) * newCols];
                int oldOffset = offset;
                offset = newCols * newRows;
                for (int i = 0; i < cols; ++i) {
                    newData[offset + i] = data[oldOffset + i];

                    for (int j = 0; j < rows; ++j) {
                        newData[i + j * newCols] = data[i + j * colCapacity];
                    }
                }
                colCapacity = newCols;
                rowCapacity = newRows;
                data = newData;
            }
        }

        /**
         * An index of -1 leaves that dimension unchanged. Growth is to index+1, doubled when
         * expandable: with colCapacity 3, index 3 gives 4, or 8 if expandable.
         */
        void ensureSize(int newCols, int newRows) {
            if (newCols >= colCapacity || newRows >= rowCapacity) {
                ensureCapacity((newCols >= colCapacity ? (newCols + 1) * (expandable ? 2 : 1) : colCapacity), (newRows >= rowCapacity ? (newRows + 1) * (expandable ? 2 : 1) : rowCapacity));
            }
            if (newCols >= cols) {
                for (int i = cols; i <= newCols; ++i) {
                    // New vector components start at 1.0, so after clear() a regrown vector reads
                    // as ones, not stale values.
                    data[offset + i] = 1.0;
                }
                cols = newCols + 1;
            }
            if (newRows >= rows) {
                rows = newRows + 1;
            }
        }

        public int getRows() {
            return rows;
        }

        public int getCols() {
            return cols;
        }

        /**
         * Reading past the end grows cols as a side effect.
         */
        public double getComponent(int i) {
            ensureSize(i, -1);
            return data[offset + i];
        }

        public double[] getVector() {
            double[] newVec = new double[cols];
            for (int i = 0; i < cols; ++i) {
                newVec[i] = data[offset + i];
            }

            return newVec;
        }

        public void setVector(double[] vec) {
            ensureSize(vec.length - 1, -1);
            for (int i = 0; i < vec.length; ++i) {
                data[offset + i] = vec[i];
            }
            for (int i = vec.length; i < cols; ++i) {
                data[offset + i] = 1.0;
            }
        }

        public void setComponent(int i, double value) {
            ensureSize(i, -1);
            data[offset + i] = value;
        }

        public void setValue(int row, int col, double value) {
            ensureSize(col, row);
            data[row * colCapacity + col] = value;
        }

        public void setRow(int row, double[] vec) {
            ensureSize(vec.length - 1, row);
            for (int i = 0; i < vec.length; ++i) {
                data[colCapacity * row + i] = vec[i];
            }
            for (int i = vec.length; i < cols; ++i) {
                data[colCapacity * row + i] = 0.0;
            }
        }

        public void clearRow(int row) {
            ensureSize(0, row);
            for (int i = 0; i < cols; ++i) {
                data[colCapacity * row + i] = 0.0;
            }
        }

        public double[][] toMatrix() {
            double[][] m2 = new double[rows][cols];

            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    m2[i][j] = data[i * colCapacity + j];
                }
            }
            return m2;
        }

        /**
         * Out-of-range reads return zeros and, unlike the setters, never grow the matrix.
         */
        public double[] getRow(int i) {
            double[] v = new double[cols];
            if (i >= rows || i < 0) return v;
            for (int j = 0; j < cols; ++j) {
                v[j] = data[i * colCapacity + j];
            }
            return v;
        }

        public double getValue(int row, int col) {
            if (row >= rows || row < 0 || col >= cols || col < 0) return 0.0;
            return data[row * colCapacity + col];
        }

        public void debugPrint(debugPrintout out) {
            out.printMatrixWithHeader(toMatrix(), getVector());
        }

        public multiDim(int maxRows, int maxCols) {
            rows = 0;
            cols = 0;
            ensureCapacity(maxCols, maxRows);
        }

        public multiDim() {
            rows = 0;
            cols = 0;
        }

        /**
         * The column count is the widest of vec and the rows. Short rows, and vector entries past
         * vec.length, stay zero. With no columns at all the object stays unallocated.
         */
        public multiDim(double[][] m, double[] vec) {
            int newRows = m.length;
            int newCols = vec.length;
            for (int i = 0; i < newRows; ++i) {
                if (m[i].length > newCols) {
                    newCols = m[i].length;
                }
            }
            if (newCols == 0) {
                return;
            }
            if (newRows > rowCapacity || newCols > colCapacity) {
                rows = 0;
                cols = 0;
                ensureCapacity(newCols, newRows);
            }
            rows = newRows;
            cols = newCols;
            for (int i = 0; i < vec.length; ++i) {
                data[offset + i] = vec[i];
            }
            for (int i = 0; i < m.length; ++i) {
                for (int j = 0; j < m[i].length; ++j) {
                    data[i * colCapacity + j] = m[i][j];
                }
            }
        }

        /**
         * This appends one column, sets its vector component to 1.0 and returns its index. With
         * cols 3 it returns 3 and cols becomes 4.
         */
        public int getLastIndex() {
            ensureSize(cols, -1);
            return cols - 1;
        }

        public void trim() {
        }

        /**
         * Each row's coefficient is taken after the earlier rows' V.subtractInto step on vec, so
         * row order changes the result.
         */
        public double[] projectCoefficients(double[] vec) {
            double[] result = new double[rows];
            for (int i = 0; i < rows; ++i) {
                double f = V.tripleDotMin(vec, getRow(i), getVector());
                // The coefficient's sign is flipped when the row's own V.tripleDotMin value is
                // negative.
                if (V.tripleDotMin(getRow(i), getRow(i), getVector()) < 0) {
                    f *= -1.0;
                }
                result[i] = f;
                V.subtractInto(vec, V.scale(f, getRow(i)));
            }
            return result;
        }

        public double norm(double[] vec) {
            if (vec == null || vec.length <= 0) return 0.0;
            return V.weightedSqNorm(vec, getVector());
        }

        public void normalize(double[] vec) {
            if (vec == null || vec.length <= 0) return;
            double norm = Math.sqrt(Math.abs(norm(vec)));
            // When the root is 1e-4 or below, the vector is set to zeros instead of being divided.
            double recip = (Math.abs(norm) > 1.0E-4 ? 1.0 / norm : 0);
            for (int i = 0; i < vec.length; ++i) {
                vec[i] *= recip;
            }
        }

        public multiDim createEmpty() {
            return new multiDim();
        }

        /**
         * Only the used rows and columns are zeroed. Capacity and the vector storage are kept.
         */
        public void clear() {
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    data[colCapacity * i + j] = 0.0;
                }
            }

            cols = 0;
            rows = 0;
        }

        /**
         * This computes vec times the matrix. Entries of vec past the last row contribute nothing.
         */
        public double[] transformVector(double[] vec) {
// vec is in std cs; result size = matrix.cols
            double[] retval = new double[cols];
            for (int i = 0; i < vec.length; ++i) {
                for (int j = 0; j < retval.length; ++j) {
                    retval[j] += vec[i] * getValue(i, j);
                }
            }
            return retval;
        }

        /**
         * The result goes into bVectors, using this object's rows as points and its vector as the
         * mask. With fewer than two indices bVectors gets only the mask. indices[0] is read even
         * when count is 0.
         */
        public void buildBasis(final multiDim bVectors, int[] indices, int count) {
            bVectors.clear();

            int vSize = cols;
            double[] v0 = getRow(indices[0]);
            double[] vMask = getVector();

            bVectors.setVector(vMask);
            if (count < 2) return;

            // difference vectors relative to the first selected row
            double[][] gms = new double[count - 1][vSize];
            for (int i = 1; i < count; ++i) {
                gms[i - 1] = V.subtract(getRow(indices[i]), v0);
            }

            final int rank = count - 1;
            // gram matrix of the difference vectors
            double[][] g = new double[rank][rank];
            for (int i = 0; i < rank; ++i) {
                double[] vi = gms[i];
                for (int j = 0; j < rank; ++j) {
                    double[] vj = gms[j];
                    g[i][j] = V.tripleDotMin(vi, vj, vMask);
                }
            }

            final Matrix m = new Matrix(g);
            final JacobiTransformation jt = new JacobiTransformation(m);
            final double[] evs = jt.e;
            final double[][] eigenvectors = jt.v;

            // each eigenvector with a nonzero eigenvalue gives one normalized basis vector
            int nbVec = 0;
            for (int i = 0; i < rank; ++i) {
                if (Math.abs(evs[i]) > 1.0E-4) ++nbVec;
            }
            int k = 0;
            // Near-zero eigenvalues are skipped, so coincident or dependent points add no row.
            // Each kept eigenvector combines the differences and is divided by the square root of
            // its eigenvalue. A single difference whose gram entry is 4 yields that difference
            // times 0.5.
            for (int i = 0; i < rank; ++i) {
                if (Math.abs(evs[i]) > 1.0E-4) {
                    double[] vec = new double[vSize];
                    for (int j = 0; j < rank; ++j) {
                        vec = V.add(vec, V.scale(eigenvectors[j][i], gms[j]));
                    }
                    bVectors.setRow(k, V.scale(1.0 / Math.sqrt(Math.abs(evs[i])), vec));
                    ++k;
                }
            }
        }

        /**
         * toMatrix() leaves out the mask vector, so only the basis rows come back.
         */
        public double[][] buildBasisMatrix(int[] indices) {
            final multiDim m = new multiDim(2 + indices.length, 2 + colCapacity);
            buildBasis(m, indices, indices.length);
            return m.toMatrix();
        }

        /**
         * Null and empty arrays count as zero.
         */
        public static boolean isZero(final double[] m) {
            if (m != null) {
                for (int i = 0; i < m.length; ++i) {
                    if (Math.abs(m[i]) > 1.0E-4) return false;
                }
            }
            return true;
        }
    }

	/**
	 * Geometric wishes
	 */
	public static class WishListItem {

		public static final int BOND_LENGTH_TYPE = 1;
		public static final int BOND_ANGLE_TYPE = 2;
		public static final int TORSION_TYPE = 3;

		/**
		 * Preset codes are negative so that initValues can tell them apart from positive value
		 * counts.
		 */
		public static final int PRESET_0_AND_180 = -1;
		public static final int PRESET_60_AND_180 = -2;
		public static final int PRESET_EVERY_30 = -3;
		public static final int PRESET_0_60_180 = -4;
		public static final int PRESET_0 = -5;
		public static final int PRESET_180 = -6;
		public static final int PRESET_0_15 = -9;
		public static final int PRESET_180_165 = -10;
		public static final int PRESET_30_150_180 = -11;

		public static final int PRESET_0_30_150_180 = -7;
		public static final int PRESET_0_ALT = -8;


		public int type = -1;

		public int priority = 0;
		public int[] atoms = null;

		/**
		 * These placement codes mark each atom as the one being placed, already in the fragment,
		 * or not placed yet.
		 */
		public static final int PLACE_TOPLACE = 1;
		public static final int PLACE_INFRAG = 2;
		public static final int PLACE_NONPLACED = 3;

		public int[] placements = null;

		public double[] values = null;

		/**
		 * atom1 is placed, atom2 is already in the fragment, and the wanted distance is the only
		 * value.
		 */
		public WishListItem(int atom1, int atom2, double bondDistance) {
			type = BOND_LENGTH_TYPE;

			atoms = new int[2];
			atoms[0] = atom1;
			atoms[1] = atom2;

			placements = new int[2];
			placements[0] = PLACE_TOPLACE;
			placements[1] = PLACE_INFRAG;

			values = new double[1];
			values[0] = bondDistance;
		}

		/**
		 * atom1 is placed. atom1Toplace decides whether the middle atom counts as in the fragment.
		 */
		public WishListItem(int atom1, int atom2, int atom3, boolean atom1Toplace, double angle) {
			type = BOND_ANGLE_TYPE;
			atoms = new int[3];
			atoms[0] = atom1;
			atoms[1] = atom2;
			atoms[2] = atom3;
			placements = new int[3];
			placements[0] = PLACE_TOPLACE;
			if (atom1Toplace) {
				placements[1] = PLACE_INFRAG;
			} else {
				placements[1] = PLACE_NONPLACED;
			}
			placements[2] = PLACE_INFRAG;
			values = new double[1];
			values[0] = angle;
		}


		/**
		 * In this form the middle atom is the one placed.
		 */
		public WishListItem(int atom1, int atom2, int atom3, double angle) {
			type = BOND_ANGLE_TYPE;
			atoms = new int[3];
			atoms[0] = atom1;
			atoms[1] = atom2;
			atoms[2] = atom3;
			placements = new int[3];
			placements[0] = PLACE_INFRAG;
			placements[1] = PLACE_TOPLACE;
			placements[2] = PLACE_INFRAG;
			values = new double[1];
			values[0] = angle;
		}

		void configure(int atom1, int atom2, int atom3, int atom4, int placement1, int placement2, int placement3, int placement4) {
			type = TORSION_TYPE;
			atoms = new int[4];
			atoms[0] = atom1;
			atoms[1] = atom2;
			atoms[2] = atom3;
			atoms[3] = atom4;
			placements = new int[4];
			placements[0] = placement1;
			placements[1] = placement2;
			placements[2] = placement3;
			placements[3] = placement4;
		}

		/**
		 * Any earlier values, including a preset list, are replaced by this single value.
		 */
		void setValue(double value) {
			values = new double[1];
			values[0] = value;
		}

		/**
		 * This parameter shadows the type field. A positive count allocates that many zeros. A
		 * negative preset code fills fixed angles. Zero or an unknown code leaves values
		 * unchanged.
		 */
		void initValues(int type) {

			if (type > 0) {
				values = new double[type];
				return;
			}

			switch (type) {
				case PRESET_0_AND_180:
					values = new double[2];
					values[0] = 0;
					values[1] = 180;
					break;
				case PRESET_60_AND_180:
					values = new double[2];
					values[0] = 60;
					values[1] = 180;
					break;
				case PRESET_EVERY_30:
					values = new double[7];
					values[0] = 0;
					values[1] = 30;
					values[2] = 60;
					values[3] = 90;
					values[4] = 120;
					values[5] = 150;
					values[6] = 180;
					break;
				case PRESET_0_60_180:
					values = new double[3];
					values[0] = 0;
					values[1] = 60;
					values[2] = 180;
					break;
				case PRESET_0:
					values = new double[1];
					values[0] = 0;
					break;
				case PRESET_180:
					values = new double[1];
					values[0] = 180;
					break;
				case PRESET_0_ALT:
					values = new double[1];
					values[0] = 0;
					break;
				case PRESET_0_30_150_180:
					values = new double[4];
					values[0] = 0;
					values[1] = 30;
					values[2] = 150;
					values[3] = 180;
					break;
				case PRESET_0_15:
					values = new double[2];
					values[0] = 0;
					values[1] = 15;
					break;
				case PRESET_180_165:
					values = new double[2];
					values[0] = 180;
					values[1] = 165;
					break;
				case PRESET_30_150_180:
					values = new double[3];
					values[0] = 30;
					values[1] = 150;
					values[2] = 180;
					break;
			}
		}

		public static double angleOf(double[] cc1, double[] cc2, double[] cc3) {
			double l12 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(V.subtract(cc1, cc2))));
			double l23 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(V.subtract(cc2, cc3))));
			double l13 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(V.subtract(cc1, cc3))));
			// Law of cosines. For example, l12=1, l23=1 and l13=√2 give cos 0, so the angle is 90.
			// The result is in degrees.
			double cosvalue = (sqr(l12) + sqr(l23) - sqr(l13)) / (2 * l12 * l23);
			double result = (java.lang.Math.acos(cosvalue)) * 180 / java.lang.Math.PI;
			return result;
		}

		public static double torsionOf(double[] cc1, double[] cc2, double[] cc3, double[] cc4) {


			double[] v1 = V.subtract(cc2, cc1);
			double[] v2 = V.subtract(cc3, cc2);
			double[] v3 = V.subtract(cc4, cc3);
			double[] plane1 = V.cross(v1, v2);
			double norm1 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(plane1)));
			double[] plane2 = V.cross(v2, v3);
			double norm2 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(plane2)));

			double multnorm = norm1 * norm2;

			double cosval = V.dot(plane1, plane2) / multnorm;

			// Rounding can push cosval slightly past ±1, and acos would then return NaN. The clamp
			// prevents that.
			double angle = (java.lang.Math.acos(java.lang.Math.max(-1, java.lang.Math.min(1, cosval)))) * 180 / java.lang.Math.PI;

			double auxval = V.dot(v2, V.cross(plane1, plane2));

			// The sign comes from which way plane1 × plane2 points along the central bond, so the
			// result lies in [-180, 180].
			if (auxval > 0) {
				angle *= -1;
			}


			return angle;
		}

		/**
		 * Dot product of (a-o)×(b-o) with (c-o). Its sign tells on which side of the plane through
		 * o, a and b the point c lies.
		 */
		public static double tripleProduct(double[] o, double[] a, double[] b, double[] c) {
			double[] oa = V.subtract(a, o);
			double[] ob = V.subtract(b, o);
			double[] oc = V.subtract(c, o);
			return V.dot(V.cross(oa, ob), oc);
		}


		/**
		 * Distance between the first and fourth atom of a chain, from bond lengths r1, r2, r3,
		 * angles a1, a2 and torsion t in degrees. Bond r2 lies on the x axis and the torsion turns
		 * the fourth atom around it. With all r equal to 1 and both angles 90, t=0 gives 1 and
		 * t=180 gives the square root of 5.
		 */
		public static double distanceFromInternals(double r1, double r2, double r3, double a1, double a2, double t) {

			double rr1 = sqr(r1);
			double rr2 = sqr(r2);
			double rr3 = sqr(r3);

			double subr1 = sqr(r1) + sqr(r2) - 2 * r1 * r2 * java.lang.Math.cos(deg2rad(a1));
			double subr2 = sqr(r2) + sqr(r3) - 2 * r2 * r3 * java.lang.Math.cos(deg2rad(a2));

			// (subr1 - r1² - r2²) / (2·r2) reduces to -r1·cos(a1), the projection of the first
			// bond onto the axis. subsind1 is then r1·sin(a1).
			double subcosd1 = (subr1 - rr1 - rr2) / (2 * r2);
			double subcosd2 = (subr2 - rr3 - rr2) / (2 * r2);
			double subsind1 = java.lang.Math.sqrt(rr1 - sqr(subcosd1));
			double subsind2 = java.lang.Math.sqrt(rr3 - sqr(subcosd2));

			double x = subcosd1 + r2 + subcosd2;
			double y = subsind2 * java.lang.Math.sin(deg2rad(t));
			double z = subsind2 * java.lang.Math.cos(deg2rad(t)) - subsind1;

			double r = java.lang.Math.sqrt(sqr(x) + sqr(y) + sqr(z));

			return r;
		}

		/**
		 * Squared distance between the first and the last atom of the wish,
		 * as implied by its valueno-th value.
		 */
		public double evaluateError(int valueno, multiDim metrid, double[] place, myMolecule mol, double[] weights, final int[] placedAtoms) {
			debugPrintout dbgp = null;
			if (cltracer != null && cltracer.debugFlag) {
				dbgp = cltracer.getVisiblePrintout();
			}

			// valueno is clamped into [0, values.length - 1], so out-of-range indices pick the
			// nearest stored value.
			if (valueno < 0) {
				valueno = 0;
			}
			if (valueno >= values.length) {
				valueno = values.length - 1;
			}

			StereoCriteriaList.coordinateQuery cquery = null;
			if (placedAtoms != null && metrid != null) {
				// An atom counts as present when its placedAtoms entry is not -1. Without both
				// placedAtoms and metrid, bondAngle receives a null query.
				cquery = new StereoCriteriaList.coordinateQuery() {
					public boolean isPresent(int atom) {
						return (placedAtoms[atom] != -1);
					}

					public double[] getCoordinates(int atom) {
						if (isPresent(atom)) {
							return metrid.getRow(atom);
						} else {
							return null;
						}
					}
				};
			}

			// A bond-length wish ignores the coordinates and returns the square of the wanted
			// distance.
			if (type == BOND_LENGTH_TYPE) {
				return sqr(values[valueno]);
			} else {
				if (type == BOND_ANGLE_TYPE) {

					double bl1 = 1.54;

					// With no candidate position, the first length comes from mol. Otherwise it is
					// the weighted distance measured from place.
					if (place == null) {
						bl1 = mol.getValue(atoms[0], atoms[1]);
					} else {
						double[] c1 = null;
						double[] c2 = null;
						if (placements[0] == PLACE_TOPLACE) {
							c1 = place;
						}
						if (placements[0] == PLACE_INFRAG) {
							c1 = metrid.getRow(atoms[0]);
						}

						if (placements[1] == PLACE_TOPLACE) {
							c2 = place;
						}
						if (placements[1] == PLACE_INFRAG) {
							c2 = metrid.getRow(atoms[1]);
						}
						double dv12 = V.weightedSqNorm(V.subtract(c1, c2), weights);
						if (dv12 < 0) {
							System.err.println("Negative metrid error in wish->metrid conversion!");
						}
						bl1 = java.lang.Math.sqrt(dv12);
					}

					double bl2 = 1.54;
					if (place == null) {
						if (placements[1] == PLACE_INFRAG) {
							double dv12 = V.weightedSqNorm(V.subtract(metrid.getRow(atoms[1]), metrid.getRow(atoms[2])), weights);
							if (dv12 < 0) {
								System.err.println("Negative metrid error in wish->metrid conversion!");
							}
							bl2 = java.lang.Math.sqrt(dv12);
						} else {
							bl2 = mol.getValue(atoms[1], atoms[2]);
						}
					} else {
						double[] c1 = null;
						double[] c2 = null;
						if (placements[1] == PLACE_TOPLACE) {
							c1 = place;
						}
						if (placements[1] == PLACE_INFRAG) {
							c1 = metrid.getRow(atoms[0]);
						}

						if (placements[2] == PLACE_TOPLACE) {
							c2 = place;
						}
						if (placements[2] == PLACE_INFRAG) {
							c2 = metrid.getRow(atoms[1]);
						}
						double dv12 = V.weightedSqNorm(V.subtract(c1, c2), weights);
						if (dv12 < 0) {
							System.err.println("Negative metrid error in wish->metrid conversion!");
						}
						bl2 = java.lang.Math.sqrt(dv12);
					}
					double fi = mol.bondAngle(atoms[0], atoms[1], atoms[2], cquery);

					if (dbgp != null) {
						dbgp.println("Bond angle");
						dbgp.println("bl1=" + bl1);
						dbgp.println("bl2=" + bl2);
						dbgp.println("fi=" + fi);
					}

					// The squared distance from atoms[0] to atoms[2] follows from the two lengths
					// and the angle at atoms[1].
					return sqr(bl1) + sqr(bl2) - 2 * bl1 * bl2 * java.lang.Math.cos(deg2rad(fi));
				} else {

					if (type == TORSION_TYPE) {
						double bl1 = mol.getValue(atoms[0], atoms[1]);
						double bl12 = sqr(bl1);

						double bl2 = 1.54;
						double bl22 = sqr(bl2);
						if (placements[1] == PLACE_INFRAG && placements[2] == PLACE_INFRAG) {
							bl22 = V.weightedSqNorm(V.subtract(metrid.getRow(atoms[1]), metrid.getRow(atoms[2])), weights);
							bl2 = java.lang.Math.sqrt(bl22);
						} else {
							bl2 = mol.getValue(atoms[1], atoms[2]);
							bl22 = sqr(bl2);
						}

						double bl3 = 1.54;
						double bl32 = sqr(bl3);
						if (placements[2] == PLACE_INFRAG) {
							bl32 = V.weightedSqNorm(V.subtract(metrid.getRow(atoms[2]), metrid.getRow(atoms[3])), weights);
							bl3 = java.lang.Math.sqrt(bl32);
						} else {
							bl3 = mol.getValue(atoms[2], atoms[3]);
							bl32 = sqr(bl3);
						}

						double fi1 = mol.getValueAt(atoms[0], atoms[1], atoms[2]);
						double r1312 = sqr(bl1) + sqr(bl2) - 2 * bl1 * bl2 * java.lang.Math.cos(deg2rad(fi1));

						double fi2;
						if (placements[1] == PLACE_INFRAG) {
							fi2 = V.weightedSqNorm(V.subtract(metrid.getRow(atoms[1]), metrid.getRow(atoms[3])), weights);
						} else {
							fi2 = bl22 + bl32 - 2 * bl2 * bl3 * java.lang.Math.cos(deg2rad(mol.getValueAt(atoms[1], atoms[2], atoms[3])));
						}

						// This uses the same construction as distanceFromInternals, with
						// values[valueno] as the torsion. The result stays squared, without the
						// square root. fi2 holds a squared 1-3 distance here, not an angle.
						double subcosd1 = (r1312 - bl12 - bl22) / (2 * bl2);
						double subcosd2 = (fi2 - bl32 - bl22) / (2 * bl2);
						double subsind1 = java.lang.Math.sqrt(bl12 - sqr(subcosd1));
						double subsind2 = java.lang.Math.sqrt(bl32 - sqr(subcosd2));

						double a = subcosd1 + bl2 + subcosd2;
						double b = subsind2 * java.lang.Math.sin(deg2rad(values[valueno]));
						double c = subsind2 * java.lang.Math.cos(deg2rad(values[valueno])) - subsind1;

						return sqr(a) + sqr(b) + sqr(c);
					}
				}
			}

			// An unknown type contributes zero.
			return 0.0;
		}

		/**
		 * Returns -1 when no atoms are set or the array is empty.
		 */
		public int getLastAtom() {
			if (atoms != null) {
				if (atoms.length != 0) {
					return atoms[atoms.length - 1];
				}
			}
			return -1;
		}

		public int getSecondAtom() {
			return atoms[1];
		}

		/**
		 * values must already be set, or this throws.
		 */
		public int getValueCount() {
			return values.length;
		}

		/**
		 * In this form the second torsion atom is placed and the other three are in the fragment.
		 */
		public WishListItem(int atom1, int atom2, int atom3, int atom4, double value) {
			configure(atom1, atom2, atom3, atom4, PLACE_INFRAG, PLACE_TOPLACE, PLACE_INFRAG, PLACE_INFRAG);
			setValue(value);
		}

		public WishListItem(int atom1, int atom2, int atom3, int atom4, int preset) {
			configure(atom1, atom2, atom3, atom4, PLACE_INFRAG, PLACE_TOPLACE, PLACE_INFRAG, PLACE_INFRAG);
			initValues(preset);
		}

		/**
		 * In this form the first torsion atom is placed. The flags decide whether the two middle
		 * atoms are in the fragment.
		 */
		public WishListItem(int atom1, int atom2, int atom3, int atom4, boolean atom1place, boolean atom2place, double value) {
			configure(atom1, atom2, atom3, atom4, PLACE_TOPLACE,
					atom1place ? PLACE_INFRAG : PLACE_NONPLACED,
					atom2place ? PLACE_INFRAG : PLACE_NONPLACED,
					PLACE_INFRAG);
			setValue(value);
		}

		public WishListItem(int atom1, int atom2, int atom3, int atom4, boolean atom1place, boolean atom2place, int preset) {
			configure(atom1, atom2, atom3, atom4, PLACE_TOPLACE,
					atom1place ? PLACE_INFRAG : PLACE_NONPLACED,
					atom2place ? PLACE_INFRAG : PLACE_NONPLACED,
					PLACE_INFRAG);
			initValues(preset);
		}

		public String getTypeName() {
			if (type == BOND_LENGTH_TYPE) {
				return "Bond length";
			}
			if (type == BOND_ANGLE_TYPE) {
				return "Bond angle";
			}
			if (type == TORSION_TYPE) {
				return "Torsion";
			}
			return "UNKNOWN or UNDEFINED";
		}

		public void printDebug(debugPrintout dpr) {
			dpr.println("Priotity: " + priority);
			dpr.print("<TABLE BORDER = 1 ><TR><TD><B>Type:</B></TD><TD colspan=2>");
			dpr.print(getTypeName());
			dpr.print("</TD></TR>");

			// atoms and placements have equal length from every constructor, so one table row is
			// printed per atom.
			dpr.print("<TR><TD rowspan=" + atoms.length + "><B>Atoms:</B></TD><TD>");
			for (int i = 0; i < atoms.length; i++) {
				if (i != 0) {
					dpr.print("<TR><TD>");
				}
				dpr.print(atoms[i] + "</TD><TD>");

				if (placements[i] == PLACE_INFRAG) {
					dpr.print("INFRAG");
				}
				if (placements[i] == PLACE_NONPLACED) {
					dpr.print("NONPLACED");
				}
				if (placements[i] == PLACE_TOPLACE) {
					dpr.print("TOPLACE");
				}

				dpr.print("</TD></TR>");
			}
			dpr.print("</TD></TR>");

			dpr.print("<TR><TD><B>Data(s):</B></TD><TD colspan=2>");
			for (int i = 0; i < values.length; i++) {
				dpr.print(values[i] + " ");
			}
			dpr.print("</TD></TR></TABLE>");
			dpr.newLine();
		}


	}

	/**
	 * Growable list stored in chained blocks: each block holds blockSize items,
	 * and its extra last slot links to the next block.
	 */
	public static class myList {

		private Object[] buckets = null;
		private int count = 0, blockSize = 0;

		/**
		 * Block sizes below 10 are raised to 10. Each block has one extra slot, at index
		 * blockSize, that holds the next block.
		 */
		public myList(int blockSize) {
			if (blockSize < 10) {
				blockSize = 10;
			}
			this.blockSize = blockSize;
			this.buckets = new Object[this.blockSize + 1];
			for (int i = 0; i < this.buckets.length; ++i) {
				this.buckets[i] = null;
			}
		}

		/**
		 * Only count is reset; blocks and stored objects stay until later adds overwrite them.
		 */
		public void clear() {
			this.count = 0;
		}

		public int add(Object object) {
			Object[] node = this.buckets;
			// Follows count / blockSize links, allocating any missing block. E.g. with blockSize
			// 20, count 45 lands in slot 5 of the third block.
			int level = this.count / this.blockSize;
			while (level > 0) {
				if (node[this.blockSize] == null) {
					node[this.blockSize] = new Object[this.blockSize + 1];
				}
				node = (Object[])node[this.blockSize];
				--level;
			}
			node[this.count % this.blockSize] = object;
			return this.count++;
		}

		/**
		 * Indexes are not checked against size(). Past count, a slot in an allocated block returns
		 * whatever it holds, and a block never allocated gives null.
		 */
		public Object get(int index) {
			if (index < 0) {
				return null;
			}
			Object[] node = this.buckets;
			int level = index / this.blockSize;
			while (level > 0) {
				if (node != null) {
					node = (Object[])node[this.blockSize];
				}
				--level;
			}
			if (node != null) {
				return node[index % this.blockSize];
			}
			return null;
		}

		public void swap(int a, int b) {
			Object aux = this.get(a);
			this.set(a, this.get(b));
			this.set(b, aux);
		}

		/**
		 * set never grows the list or changes count; for a negative index or an unallocated block
		 * it only prints a message.
		 */
		public void set(int index, Object object) {
			if (index < 0) {
				System.err.println("Replace non existing");
				return;
			}
			Object[] node = this.buckets;
			int level = index / this.blockSize;
			while (level > 0) {
				if (node != null) {
					node = (Object[])node[this.blockSize];
				}
				--level;
			}
			if (node != null) {
				node[index % this.blockSize] = object;
			} else {
				System.err.println("Replace non existing");
			}
		}

		public int size() {
			return this.count;
		}

		static int sizeOf(myList list) {
			return list.count;
		}
	}

	public static class WishList {

		myList wishes = null;
		myList participants = null;
		myMolecule molecule;
		debugPrintout printout;
		int atomIndex = 0;
		int fragmentId = 0;
		FragmentStore fragmentStore = null;

		public void groupWishesByTarget(final debugPrintout printout, final FragmentAtomFuseStore fragmentAtomFuseStore) {

			if (printout != null)
			{
				printout.printCentered("Group wishes by target");
				printout.println("Find best target");
			}

			int targetAtom = -1, placedAtomCount = -1;

			// The target is picked from the last atoms of type 1 wishes by counting neighbors with
			// atomMap != -1. A later candidate replaces it only with a strictly higher count. With
			// no type 1 wish, targetAtom stays -1.
			for (int w = 0; w < this.getWishCount(); ++w) {
				WishListItem wish = this.getWish(w);
				if (wish.type == 1) {
					if (printout != null) {
						printout.println("Check wish:");
						wish.printDebug(printout);
					}
					int tempTarget = wish.getLastAtom();
					int tempPlacedCount = 0;
					for (int ii = 0; ii < this.molecule.neighbors[tempTarget].length; ++ii) {
						if (fragmentAtomFuseStore.atomMap[this.molecule.neighbors[tempTarget][ii]] != -1) {
							++tempPlacedCount;
						}
						if (targetAtom == -1 || tempPlacedCount > placedAtomCount) {
							if (printout != null) {
								printout.println("New target: " + tempTarget + " with placed neighbors: " + tempPlacedCount);
							}
							targetAtom = tempTarget;
							placedAtomCount = tempPlacedCount;
						}
					}
				}
			}
			// Moves every wish whose second atom is targetAtom to the front, without keeping the
			// order of the others. On each pass, a is the first non-matching slot and b the next
			// matching slot after it; swapping fills slot a.
			int a = 0;
			while (a < this.getWishCount() && this.getWish(a).getSecondAtom() == targetAtom) {
				++a;
			}
			int b = a;
			while (b < this.getWishCount() && this.getWish(b).getSecondAtom() != targetAtom) {
				++b;
			}
			while (a < this.getWishCount() && b < this.getWishCount()) {
				this.wishes.swap(b, a);
				++a;
				while (a < this.getWishCount() && this.getWish(a).getSecondAtom() == targetAtom) {
					++a;
				}
				b = a;
				while (b < this.getWishCount() && this.getWish(b).getSecondAtom() != targetAtom) {
					++b;
				}
			}
		}

		public WishList(final myMolecule molecule, final int atomIndex, final int fragmentId, final FragmentStore fragmentStore, final debugPrintout printout)
		{
			this.molecule = molecule;
			this.atomIndex = atomIndex;
			this.fragmentId = fragmentId;
			this.fragmentStore = fragmentStore;
			// A non-null but disabled printout leaves this.printout at null, so all debug output
			// is skipped.
			if (printout != null) {
				if (printout.enabled) {
					this.printout = printout;
				}
			} else {
				this.printout = null;
			}
			this.wishes = new myList(20);
			// Bond wishes must be collected first, because collectBondAngleWishes skips any atom
			// pair already joined by a wish.
			this.collectBondWishes();
			this.collectBondAngleWishes();
			this.collectTorsionWishes();
		}

		/**
		 * Replaces any earlier participants list. Until this has run, getParticipantCount,
		 * getParticipant and getWish with a negative index throw NullPointerException.
		 */
		public void saveParticipantWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Save participant wishes");
			}
			this.participants = new myList(20);
			this.collectParticipantAngleWishes();
			this.collectParticipantTorsionWishes();
		}

		void collectBondWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for bonds between " + this.atomIndex + " - fragment # " + this.fragmentId);
			}

			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int ineighbor = this.molecule.neighbors[this.atomIndex][i];
				if (this.fragmentStore.groupIds[ineighbor] == this.fragmentId) {
					WishListItem wish = new WishListItem(this.atomIndex, ineighbor, this.molecule.getValue(this.atomIndex, ineighbor));
					this.wishes.add(wish);
					if (this.printout != null) {
						wish.printDebug(this.printout);
					}
				}
			}
		}

		void printPermutationTable(final int input[], final int target[], final int neighbor2d, final int statA_mask, final int statA_unit, final int statB_mask, final debugPrintout printout)
		{
			if ((printout != null) && printout.enabled) {
				printout.openTable();
				printout.openRow();
				printout.printStyledCell(1, 7, "Permutation table ");
				printout.openRow();
				printout.printStyledCell(2, 1, "NO");
				printout.printStyledCell(2, 1, "P");
				printout.printStyledCell(2, 1, "Bat");
				printout.printBoldColSpanCell(2, "2D");
				printout.printBoldColSpanCell(2, "1D");

				printout.openRow();
				printout.printBoldCenteredCell("value");
				printout.printBoldCenteredCell("bits");
				printout.printBoldCenteredCell("value");
				printout.printBoldCenteredCell("bits");

				for (int k = 0; k < input.length; ++k) {
					printout.openRow();
					printout.printBoldCenteredCell(k + "");
					printout.printBoldCenteredCell(target[k] + "");
					printout.printCell((target[k] / neighbor2d) + "");
					int aux = (target[k] & statA_mask) / statA_unit;
					printout.printCell(aux + "");
					String aux2 = "";
					int i = 0;
					// Lists the positions of set bits, highest first; e.g. 5 prints "2 0 ".
					while (aux != 0) {
						if ((aux & 1) != 0) {
							aux2 = i + " " + aux2;
						}
						++i;
						aux /= 2;
					}
					printout.printCell(aux2);
					aux = target[k] & statB_mask;
					printout.printCell(aux + "");
					aux2 = "";
					i = 0;
					while (aux != 0) {
						if ((aux & 1) != 0) {
							aux2 = i + " " + aux2;
						}
						++i;
						aux /= 2;
					}
					printout.printCell(aux2);
				}
				printout.closeTable();
			}
		}

		/**
		 * Matches the first and last atoms in either order, and looks only at this.wishes.
		 */
		public boolean hasWish(final int atomA, final int atomB) {
			for (int i = 0; i < this.getWishCount(); ++i) {
				WishListItem wish = this.getWish(i);
				if ((atomB == wish.getLastAtom() && atomA == wish.atoms[0]) || (atomA == wish.getLastAtom() && atomB == wish.atoms[0])) {
					return true;
				}
			}
			return false;
		}

		void collectBondAngleWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for bond angle info between " + this.atomIndex + " - fragment # " + this.fragmentId);
				this.printout.println("Round1: fill temporary list");
			}

			myList tempWishes = new myList(20);

			// The first pass takes paths through middle atoms with at most four neighbors and the
			// second pass takes the rest. The temporary list therefore starts with the former, and
			// ties in the selection below fall back on that order.
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int ineighbor = this.molecule.neighbors[this.atomIndex][i];
				if (this.molecule.neighbors[ineighbor].length <= 4) {
					for ( int j = 0; j < this.molecule.neighbors[ineighbor].length; ++j) {
						int neighbor2 = this.molecule.neighbors[ineighbor][j];
						if (neighbor2 != this.atomIndex && this.fragmentStore.groupIds[neighbor2] == this.fragmentId && (!Clean3D.OPT_CP_SKIP_NONPLACED_WISHES || this.fragmentStore.groupIds[ineighbor] == this.fragmentId)) {
							// hasWish searches only this.wishes, which holds just the bond wishes
							// at this point. Angle wishes that reach the same end atom through
							// different middle atoms are all kept, because tempWishes is not
							// searched.
							if (!this.hasWish(this.atomIndex, neighbor2)) {
								WishListItem wish = new WishListItem(this.atomIndex, ineighbor, neighbor2, this.fragmentStore.groupIds[ineighbor] == this.fragmentId, this.molecule.getValueAt(this.atomIndex, ineighbor, neighbor2));
								tempWishes.add(wish);
								if (this.printout != null) {
									this.printout.println("Add to temporary list:");
									wish.printDebug(this.printout);
								}
							} else if (this.printout != null) {
								this.printout.println("There is a defined wish for " + this.atomIndex + " - " + neighbor2 + " metrid.");
							}
						}
					}
				}
			}
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int ineighbor = this.molecule.neighbors[this.atomIndex][i];
				if (this.molecule.neighbors[ineighbor].length > 4) {
					for (int j = 0; j < this.molecule.neighbors[ineighbor].length; ++j) {
						int neighbor2 = this.molecule.neighbors[ineighbor][j];
						if (neighbor2 != this.atomIndex && this.fragmentStore.groupIds[neighbor2] == this.fragmentId && (!Clean3D.OPT_CP_SKIP_NONPLACED_WISHES || this.fragmentStore.groupIds[ineighbor] == this.fragmentId)) {
							if (!this.hasWish(this.atomIndex, neighbor2)) {
								WishListItem wish = new WishListItem(this.atomIndex, ineighbor, neighbor2, this.fragmentStore.groupIds[ineighbor] == this.fragmentId, this.molecule.getValueAt(this.atomIndex, ineighbor, neighbor2));
								tempWishes.add(wish);
								if (this.printout != null) {
									this.printout.println("Add to temporary list:");
									wish.printDebug(this.printout);
								}
							}
							else if (this.printout != null) {
								this.printout.println("There is a defined wish for " + this.atomIndex + " - " + neighbor2 + " metrid.");
							}
						}
					}
				}
			}

			// input[i] records which temporary wish sits in slot i. It is swapped in step with
			// target, so the final loop can append the wishes in the chosen order.
			int input[] = new int[tempWishes.size()];
			int target[] = new int[tempWishes.size()];
			int neighbor2D = this.molecule.getWideMask();
			int statA_mask = this.molecule.getHighByteMask();
			int statB_mask = this.molecule.getLowByteMask();
			int statA_unit = this.molecule.getByteUnit();

			for (int i = 0; i < tempWishes.size(); ++i) {
				input[i] = i;
				WishListItem wish = (WishListItem)tempWishes.get(i);
				// Packs the middle atom and a weight into one int so that target / neighbor2D
				// gives back the middle atom. This needs 0 <= getWeight(...) < getWideMask(). E.g.
				// with a mask of 1024, middle atom 7 and weight 37 give 7205, and 7205 / 1024 = 7.
				target[i] = wish.atoms[1] * neighbor2D + this.molecule.getWeight(wish.atoms[1], wish.getLastAtom());
			}
			if (this.printout != null) {
				this.printPermutationTable(input, target, neighbor2D, statA_mask, statA_unit, statB_mask, this.printout);
			}
			// Selection ordering: next comes a wish whose middle atom is not used yet,
			// otherwise the one sharing the fewest status bits with the earlier ones.
			for (int i = 1; i < input.length; ++i) {

				int targetLast = -1, statAVal = 999, statBVal = 999;
				int bw = 999;

				for (int k = i; k < input.length; ++k) {
					int same2d = 0, bestA = 0, bestB = 0;
					for (int x = 0; x < i; ++x) {
						if (target[k] / neighbor2D == target[x] / neighbor2D) {
							++same2d;
							int countA = this.molecule.countCommonBits(target[k], target[x], statA_mask);
							int countB = this.molecule.countCommonBits(target[k], target[x], statB_mask);
							if (bestA < countA) {
								bestA = countA;
							}
							if (bestB < countB) {
								bestB = countB;
							}
						}
					}
					// Once a wish with same2d == 0 is picked, statBVal and statAVal drop to 0, so
					// only another wish with an unused middle atom can replace it, and among those
					// the last one scanned wins. Before that, the strict comparisons keep the
					// earliest of equal candidates, and the 999 start values let the first
					// candidate always win.
					boolean betterAssoc = false;
					if (same2d == 0) {
						betterAssoc = true;
					} else if (bestB < statBVal) {
						betterAssoc = true;
					} else if (bestB == statBVal && bestA < statAVal) {
						betterAssoc = true;
					}
					if (betterAssoc) {
						statBVal = bestB;
						statAVal = bestA;
						targetLast = k;
						bw = same2d;
					}
				}

				int aux = target[targetLast];
				target[targetLast] = target[i];
				target[i] = aux;
				aux = input[targetLast];
				input[targetLast] = input[i];
				input[i] = aux;
			}

			if (this.printout != null) {
				this.printPermutationTable(input, target, neighbor2D, statA_mask, statA_unit, statB_mask, this.printout);
			}
			for (int i = 0; i < input.length; ++i) {
				this.wishes.add((WishListItem)tempWishes.get(input[i]));
			}
		}

		void collectParticipantAngleWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for participant bond angle info between " + this.atomIndex + " - fragment # " + this.fragmentId);
			}
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int neighbor1 = this.molecule.neighbors[this.atomIndex][i];
				// Starting j after i gives one angle wish per unordered neighbor pair, centered on
				// atomIndex.
				for (int j = i + 1; j < this.molecule.neighbors[this.atomIndex].length; ++j) {
					int neighbor2 = this.molecule.neighbors[this.atomIndex][j];
					if (this.fragmentStore.groupIds[neighbor1] == this.fragmentId && this.fragmentStore.groupIds[neighbor2] == this.fragmentId) {
						WishListItem wish = new WishListItem(neighbor1, this.atomIndex, neighbor2, this.molecule.getValueAt(neighbor1, this.atomIndex, neighbor2));
						this.participants.add(wish);
						if (this.printout != null) {
							this.printout.println("Add to participants list:");
							wish.printDebug(this.printout);
						}
					}
				}
			}
		}

		/**
		 * Writes the torsion type to result[0] and a priority from 0 to 8 to result[1], so result
		 * needs at least two slots. The pairs atom1-atom2, atom2-atom3 and atom3-atom4 must be
		 * bonded, since bondIndex is read for each of them.
		 */
		void computeTorsionPriority(final int atom1, final int atom2, final int atom3, final int atom4, final int result[])
		{
			int type = 0;
			boolean has_sp3_a2 = this.molecule.isFlag16Set(atom2), has_sp3_a3 = this.molecule.isFlag16Set(atom3);
			boolean isAro_b12 = myMolecule.hasFlag(this.molecule.bondFlags[this.molecule.bondIndex[atom1][atom2]], myMoleculeConstants.AROMATIC);
			boolean isAro_b23 = myMolecule.hasFlag(this.molecule.bondFlags[this.molecule.bondIndex[atom2][atom3]], myMoleculeConstants.AROMATIC);
			boolean isAro_b34 = myMolecule.hasFlag(this.molecule.bondFlags[this.molecule.bondIndex[atom3][atom4]], myMoleculeConstants.AROMATIC);
			// commonR12_13 means some ring holds atoms 1, 2 and 3; commonR12_14 means atoms 1, 2
			// and 4; commonR13_14 means atoms 2, 3 and 4. The R5 variants also need ring flag
			// value 2, which the printout reports as a small ring. altValues[a] bounds how many
			// atomRings[a] entries are read.
			boolean commonR12_13 = false, commonR12_14 = false, commonR13_14 = false;
			boolean commonR5_12_13 = false, commonR5_12_14 = false, commonR5_13_14 = false;

			for (int x = 0; x < this.molecule.altValues[atom1]; ++x) {
				int cRing = this.molecule.atomRings[atom1][x];
				for (int y = 0; y < this.molecule.altValues[atom2]; ++y) {
					if (this.molecule.atomRings[atom2][y] == cRing) {
						for (int y1 = 0; y1 < this.molecule.altValues[atom3]; ++y1) {
							if (cRing == this.molecule.atomRings[atom3][y1]) {
								commonR12_13 = true;
								if ((this.molecule.ringFlags[cRing] & 2) != 0) {
									commonR5_12_13 = true;
								}
							}
						}
						for (int y1 = 0; y1 < this.molecule.altValues[atom4]; ++y1) {
							if (cRing == this.molecule.atomRings[atom4][y1]) {
								commonR12_14 = true;
								if ((this.molecule.ringFlags[cRing] & 2) != 0) {
									commonR5_12_14 = true;
								}
							}
						}
					}
				}
			}
			for (int x = 0; x < this.molecule.altValues[atom2]; ++x) {
				int cRing = this.molecule.atomRings[atom2][x];
				for (int y = 0; y < this.molecule.altValues[atom3]; ++y) {
					if (this.molecule.atomRings[atom3][y] == cRing) {
						for (int y1 = 0; y1 < this.molecule.altValues[atom4]; ++y1) {
							if (cRing == this.molecule.atomRings[atom4][y1]) {
								commonR13_14 = true;
								if ((this.molecule.ringFlags[cRing] & 2) != 0) {
									commonR5_13_14 = true;
								}
							}
						}
					}
				}
			}
			if (this.printout != null) {
				this.printout.printBold("Torsion parameters:");
				this.printout.openTable();
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Atoms (AUP first):");
				this.printout.printCenteredColSpanCell(2, "" + atom1);
				this.printout.printCenteredColSpanCell(2, "" + atom2);
				this.printout.printCenteredColSpanCell(2, "" + atom3);
				this.printout.printCenteredColSpanCell(2, "" + atom4);
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Is SP3 state:");
				this.printout.printCenteredColSpanCell(2, "?");
				this.printout.printCenteredColSpanCell(2, "" + has_sp3_a2);
				this.printout.printCenteredColSpanCell(2, "" + has_sp3_a3);
				this.printout.printCenteredColSpanCell(2, "?");
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Bond aromaticity:");
				this.printout.printCenteredColSpanCell(1, "");
				this.printout.printCenteredColSpanCell(2, "" + isAro_b12);
				this.printout.printCenteredColSpanCell(2, "" + isAro_b23);
				this.printout.printCenteredColSpanCell(2, "" + isAro_b34);
				this.printout.printCenteredColSpanCell(1, "");
				this.printout.closeTable();
				this.printout.openTable();
				this.printout.openRow();
				this.printout.printBoldColSpanCell(4, "Common ring flags");
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Bonds:");
				this.printout.printBoldCenteredCell("1-2");
				this.printout.printBoldCenteredCell("1-3");
				this.printout.printBoldCenteredCell("2-3");
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Have common ring:");
				this.printout.printBoldCenteredCell("" + commonR12_13);
				this.printout.printBoldCenteredCell("" + commonR12_14);
				this.printout.printBoldCenteredCell("" + commonR13_14);
				this.printout.openRow();
				this.printout.printBoldCenteredCell("Have common small ring:");
				this.printout.printBoldCenteredCell("" + commonR5_12_13);
				this.printout.printBoldCenteredCell("" + commonR5_12_14);
				this.printout.printBoldCenteredCell("" + commonR5_13_14);
				this.printout.closeTable();
			}
			// The first matching branch decides the type. A torsion meeting the aromatic
			// common-ring test therefore gets -7 or -8 whatever its sp3 flags are.
			if ((commonR12_14 & isAro_b12) & isAro_b23 & isAro_b34) {
				if (commonR5_12_14) {
					type = -8;
				} else {
					type = -7;
				}
			} else if (!has_sp3_a2 && has_sp3_a3 || has_sp3_a2 && !has_sp3_a3) {
				type = -3;
			} else if (myMolecule.hasFlag(this.molecule.bondFlags[this.molecule.bondIndex[atom2][atom3]], myMoleculeConstants.ATOM_FLAG_64) && commonR12_14) {
				type = -4;
			} else if (has_sp3_a2 && has_sp3_a3) {
				type = -2;
			} else if (!has_sp3_a2 && !has_sp3_a3) {
				if (isAro_b23) {
					boolean doABC = true;
					boolean doCBA = true;
					boolean cBAAC = false;
					int nodeA;
					int nodeB;
					if (!isAro_b12 && !isAro_b34) {
						nodeA = 1;
						nodeB = 0;
						cBAAC = false;
					} else if (isAro_b12 && isAro_b34) {
						if (commonR12_14) {
							nodeA = 1;
							nodeB = 0;
							cBAAC = false;
						} else if (!commonR12_13 && !commonR13_14) {
							nodeA = 1;
							nodeB = 0;
							cBAAC = true;
						} else {
							nodeA = 0;
							nodeB = 1;
							cBAAC = true;
						}
					} else if (isAro_b12) {
						if (commonR12_13) {
							nodeA = 0;
							nodeB = 1;
							cBAAC = false;
						} else {
							nodeA = 1;
							nodeB = 0;
							cBAAC = false;
						}
					} else if (commonR13_14) {
						nodeA = 0;
						nodeB = 1;
						cBAAC = false;
					} else {
						nodeA = 1;
						nodeB = 0;
						cBAAC = false;
					}
					// nodeA and nodeB are always set to 1/0 or 0/1 above, so this -1 is always
					// replaced by -5, -9, -6 or -10.
					type = -1;
					if (nodeA != 0 && nodeB == 0) {
						if (cBAAC) {
							type = -9;
						} else {
							type = -5;
						}
					} else if (nodeA == 0 && nodeB != 0) {
						if (cBAAC) {
							type = -10;
						} else {
							type = -6;
						}
					}
				} else if (this.molecule.isRingPropSetBetween(atom2, atom3)) {
					type = -11;
				} else {
					type = -1;
				}
			}

			// Each later test overwrites the earlier ones, so the highest-numbered matching rule
			// wins. E.g. an sp2-sp2 torsion in a common small aromatic ring ends at 8, not 1.
			int torsionPriority = 0;

			if (this.printout != null) {
				this.printout.printBold("Assign priority:");
			}
			if (!has_sp3_a2 && !has_sp3_a3) {
				torsionPriority = 1;
				if (this.printout != null) {
					this.printout.println("SP2-SP2");
				}
			}
			if (isAro_b23) {
				torsionPriority = 2;
				if (this.printout != null) {
					this.printout.println("Aromatic bond");
				}
			}
			if (commonR12_14) {
				torsionPriority = 3;
				if (this.printout != null) {
					this.printout.println("Common ring");
				}
			}
			if (commonR5_12_14) {
				torsionPriority = 4;
				if (this.printout != null) {
					this.printout.println("Common small ring");
				}
			}
			// & binds tighter than &&, so this reads (commonR12_14 & !has_sp3_a2) && !has_sp3_a3,
			// and all three conditions must hold.
			if (commonR12_14 & !has_sp3_a2 && !has_sp3_a3) {
				torsionPriority = 5;
				if (this.printout != null) {
					this.printout.println("Common ring with SP2-SP2");
				}
			}
			if (commonR5_12_14 & !has_sp3_a2 && !has_sp3_a3) {
				torsionPriority = 6;
				if (this.printout != null) {
					this.printout.println("Common small ring with SP2-SP2");
				}
			}
			if (commonR12_14 & isAro_b12 & isAro_b23 & isAro_b34) {
				torsionPriority = 7;
				if (this.printout != null) {
					this.printout.println("Common aromatic ring");
				}
			}
			if (commonR5_12_14 & isAro_b12 & isAro_b23 & isAro_b34) {
				torsionPriority = 8;
				if (this.printout != null) {
					this.printout.println("Common aromatic small ring");
				}
			}
			result[0] = type;
			result[1] = torsionPriority;
		}

		void collectTorsionWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for torsion info between " + this.atomIndex + " - fragment # " + this.fragmentId);
			}
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				boolean fixedBond = true;
				int neighbor1 = this.molecule.neighbors[this.atomIndex][i];
				if (Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && this.fragmentStore.groupIds[neighbor1] != this.fragmentId) {
					fixedBond = false;
				}
				// Walks the path atomIndex-neighbor1-neighbor2-neighbor3. neighbor1 and neighbor2
				// need flag 8 or 16, and while OPT_CP_SKIP_NONPLACED_WISHES is set they must also
				// be in the fragment. neighbor3 must always be in the fragment.
				if (fixedBond && (this.molecule.isFlag8Set(neighbor1) || this.molecule.isFlag16Set(neighbor1))) {
					for (int j = 0; j < this.molecule.neighbors[neighbor1].length; ++j) {
						// Resetting per neighbor2 keeps one rejected neighbor2 from blocking the
						// ones after it.
						fixedBond = true;
						int neighbor2 = this.molecule.neighbors[neighbor1][j];
						if (Clean3D.OPT_CP_SKIP_NONPLACED_WISHES && this.fragmentStore.groupIds[neighbor2] != this.fragmentId) {
							fixedBond = false;
						}
						if (fixedBond && (this.molecule.isFlag8Set(neighbor2) || this.molecule.isFlag16Set(neighbor2)) && neighbor2 != this.atomIndex) {
							for (int k = 0; k < this.molecule.neighbors[neighbor2].length; ++k) {
								int neighbor3 = this.molecule.neighbors[neighbor2][k];
								if (neighbor3 != this.atomIndex && neighbor3 != neighbor1 && this.fragmentStore.groupIds[neighbor3] == this.fragmentId) {
									int torsionPriority[] = null;
									torsionPriority = new int[2];
									this.computeTorsionPriority(this.atomIndex, neighbor1, neighbor2, neighbor3, torsionPriority);
									WishListItem wish = new WishListItem(this.atomIndex, neighbor1, neighbor2, neighbor3, this.fragmentStore.groupIds[neighbor1] == this.fragmentId, this.fragmentStore.groupIds[neighbor2] == this.fragmentId, torsionPriority[0]);
									wish.priority = torsionPriority[1];
									// Goes through addWish so the torsion is ordered by priority
									// among adjacent wishes of the same type.
									this.addWish(wish);
									if (this.printout != null) {
										this.printout.printBold("Wish assigned:");
										wish.printDebug(this.printout);
									}
								}
							}
						}
					}
				}
			}
		}

		void collectParticipantTorsionWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Look for participant torsion info between " + this.atomIndex + " - fragment # " + this.fragmentId);
			}
			// Walks the path neighbor1-atomIndex-neighbor2-neighbor3 with atomIndex second, and
			// all three other atoms must be in the fragment. Each ordered neighbor pair is
			// visited, and duplicates are not checked.
			for (int i = 0; i < this.molecule.neighbors[this.atomIndex].length; ++i) {
				int neighbor1 = this.molecule.neighbors[this.atomIndex][i];
				boolean use = this.fragmentStore.groupIds[neighbor1] == this.fragmentId;
				if (use) {
					int centralAtom = this.atomIndex;
					for (int j = 0; j < this.molecule.neighbors[centralAtom].length; ++j) {
						int neighbor2 = this.molecule.neighbors[centralAtom][j];
						use = this.fragmentStore.groupIds[neighbor2] == this.fragmentId && neighbor2 != neighbor1;
						if (use) {
							for (int k = 0; k < this.molecule.neighbors[neighbor2].length; ++k) {
								int neighbor3 = this.molecule.neighbors[neighbor2][k];
								use = this.fragmentStore.groupIds[neighbor3] == this.fragmentId && neighbor3 != neighbor1 && neighbor3 != centralAtom;
								if (use) {
									int torsionPriority[] = null;
									torsionPriority = new int[2];
									this.computeTorsionPriority(neighbor1, centralAtom, neighbor2, neighbor3, torsionPriority);
									WishListItem wish = new WishListItem(neighbor1, centralAtom, neighbor2, neighbor3, torsionPriority[0]);
									this.participants.add(wish);
									if (this.printout != null) {
										this.printout.printBold("Wish assigned:");
										wish.printDebug(this.printout);
									}
								}
							}
						}
					}
				}
			}
		}

		public void printWishes() {
			if (this.printout != null) {
				this.printout.printCentered("Wish list");
				for (int i = 0; i < this.wishes.size(); ++i) {
					((WishListItem)this.wishes.get(i)).printDebug(this.printout);
				}
				if (this.participants != null) {
					this.printout.printCentered("Participants list");
					for (int i = 0; i < this.participants.size(); ++i) {
						((WishListItem)this.participants.get(i)).printDebug(this.printout);
					}
				}
			}
		}

		public int getWishCount() {
			return this.wishes.size();
		}

		public int getParticipantCount() {
			return this.participants.size();
		}

		/** Non-negative indexes address the wishes, negative ones the participants (-1 is the first). */
		public WishListItem getWish(final int index) {
			if (index >= 0) {
				return (WishListItem)this.wishes.get(index);
			}
			return (WishListItem)this.participants.get(-index - 1);
		}

		public WishListItem getParticipant(final int index) {
			return (WishListItem)this.participants.get(index);
		}

		/** Appends the wish and moves it ahead of lower-priority wishes of the same type. */
		public void addWish(final WishListItem wish) {
			this.wishes.add(wish);
			int wishIndex = this.wishes.size() - 1;
			boolean swapP = wishIndex > 0;
			while (swapP) {
				swapP = false;
				WishListItem wisha = this.getWish(wishIndex);
				WishListItem wishb = this.getWish(wishIndex-1);
				// The bubbling stops at the first wish of another type or of equal or higher
				// priority, so equal priorities keep insertion order. E.g. same-type priorities 5,
				// 1 followed by an added 4 end as 5, 4, 1.
				if (wisha.type == wishb.type && wisha.priority > wishb.priority) {
					WishListItem aux = wisha;
					this.wishes.set(wishIndex, wishb);
					this.wishes.set(wishIndex-1, aux);
					--wishIndex;
					swapP = wishIndex > 0;
				}
			}
		}
	}

	public static class MolAppletRecorder{

		myList molecules;
		myList selections;
		myList labels;

		int count = 0;
		String title="";
		String caption="";

		public MolAppletRecorder(String _title, String _caption){
			molecules = new myList(50);
			selections = new myList(50);
			labels = new myList(50);

			if (_title!=null) title=_title;
			if (_caption!=null) caption=_caption;

		}

		public void addRecord(String mol, String selection, String label){
			// A null molecule adds nothing to any list, so count still matches every list.
			if (mol==null) return;

			molecules.add(mol);

			// A null selection or label is stored as "" so the three lists stay index-aligned with
			// count.
			if (selection!=null) selections.add(selection);
			else selections.add("");


			if (label!=null) labels.add(label);
			else labels.add("");


			count++;
		}

		// Writes a button that opens a separate HTML page showing the recorded molecules in an MView applet grid.
		public void writeHtmlPage(debugPrintout out){
			// Rows are count/3 rounded up, so 7 records give 3 rows; the grid is always 3 columns
			// wide.
			int rows = count%3 == 0 ? count/3 : count/3+1;
			int vrows = 2;

			// At most 2 rows are shown at once; more rows scroll inside the applet.
			if (rows<vrows) vrows = rows;

			int cols=3;

			// With fewer than 3 records the grid narrows to fit, so 2 records give 1 row and 2
			// columns. With no records rows and cols are 0 and the window is 50 by 120.
			if (count<3) cols=count;

			int w=300;
			int h=300;


			// This ID names both the script function and the page file, so each button on one
			// output needs its own ID.
			String newID = getNewStringID();

			out.print("<script type=\"text/javascript\">\n");
			out.print("<!--\n");
			out.print("function NewWindow_"+newID+"( ){\n");
			// With 3 columns and 2 visible rows the window opens at 950 by 720.
			out.print("    MyExample=window.open(\""+newID+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(w*cols+50)+",height="+(h*vrows+120)+"\");\n");
			out.print("}\n");
			out.print("// -->\n");
			out.print("</script>\n");

			out.print("<FORM>");
			out.print("<input type=\"button\" value=\""+title+"\" OnClick=\"NewWindow_"+newID+"()\")\">");
			out.print("</FORM>");
		
			debugPrintHTML dout = new debugPrintHTML("DEBUG/"+newID+".html");
			dout.printText("<CENTER>"+caption+"</CENTER><BR>");
			dout.printText("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(w*cols+22)+" HEIGHT="+(h*vrows+42)+">\n");
			dout.printText("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
			dout.printText("<param NAME=\"border\" VALUE=\"1\">\n");
			dout.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
			dout.printText("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
			dout.printText("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
			dout.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");
			dout.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
			dout.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
			dout.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
			dout.printText("<param NAME=\"param\" VALUE=\":M:"+w+":"+h+":L:10\">\n");
			for (int i=0; i<count; i++){
				String outname = newID+"_conf"+i+".mol"; 

				String metapar = (String)labels.get(i);
				dout.printText("<param NAME=\"cell"+i+"\" VALUE=\"|"+(String)molecules.get(i)+"|"+metapar+"\">\n");


				String s = ((String)selections.get(i));
				if (s!="") dout.printText("<param NAME=\"selection"+i+"\" VALUE=\""+s+"\">\n");
			}
			dout.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
			dout.printText("</applet></CENTER>\n");
			dout.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
			
			dout.close();
		}
	}
}
