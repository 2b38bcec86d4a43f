package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class Clean3D extends MarvinModule implements CallbackIface
{
    boolean debugInitiated = false;
    Molecule orig;
    MoleculeGraph ORIG;
    Molecule orig_clone = null;
    
    public static boolean disableDevelFeatures = false;
	public static ProgressObserver po = null;
	public static ProgressTool.ExtendedCanceller cleanCanceller = null;
    public static long OPT_timelimit = 0;
    public static boolean OPT_timelimit_given = false;

    public static final BooleanBuffer pocancelled = new BooleanBuffer();

  	public static class ProgressTool
    {
    	static boolean cancelRequested2 = false;
        static boolean cancelRequested = false;
    	static boolean finished = false;
        public static void logMessage(String msg) { }
        
    	static boolean active = false;

    	public static interface Canceller{
        	public boolean isCancelled();
        	public boolean isAborted();

    	}
    	/**
    	 * isCancelled is true if cancel() was called or the wrapped canceller reports it. inner
    	 * must be non-null.
    	 */
    	public static class ExtendedCanceller implements Canceller{
    		Canceller inner = null;
    		boolean cancelled = false; 
    		public ExtendedCanceller(Canceller inner){
    			this.inner=inner;
    		}    		
    		public boolean isAborted(){
    			return inner.isAborted();
    		}
    		public void cancel(){
    			cancelled = true;
    		}    		
            public boolean isCancelled(){
            	return cancelled || inner.isCancelled();
            }
            public Canceller getWrapped(){
            	return inner;
            }
    	}
    	
    	public static interface Pinger{
    		public void ping();
    	}

    	static FragmentStore activeStore = null;
    	
    	public static void startProgress() 
    	{
    	}
    	
    	public static void endProgress() 
    	{
    	}
    	
        public static void setStep(int s) { }
        
        public static void reset()
    	{
    	}
        public static void setProgress(int current,int total) { }
        
        public static void flush()
    	{                            
    	}    	
    	public static void stopTimer()
    	{
    	}
    	public static void cancelProgress()
    	{
    	}
    }

    public static class Stopper
	{
		long startTime = 0;
		long elapsed = 0;
		boolean stopped = true;
		public Stopper()
		{
			this(true);
		}
		/**
		 * Stopper(false) makes a stopped timer with 0 elapsed, to be started later.
		 */
		public Stopper(boolean start)
		{
			if (start) start();
	    }
		public void start()
		{
			// start() does nothing while running, and stop() adds each interval, so repeated
			// start/stop pairs sum up.
			if (stopped){
				startTime = System.currentTimeMillis();
				stopped = false;
			}
		}
		public long getElapsed(){
			// A running timer adds the current interval. Example: 500 ms stored and started 200 ms
			// ago gives 700.
			return stopped ? elapsed : elapsed + System.currentTimeMillis() - startTime;
		}
		public long stop(){
			if (!stopped){
				stopped = true;
				elapsed += System.currentTimeMillis() - startTime;
			}
			return elapsed;
		}
	}
    
    public static int postep = 0;

    boolean OPT_fillMolWithConformers = false;
    boolean OPT_hydrogenize = false;
    boolean OPT_prehydrogenize = false;
    
    boolean OPT_storetimestamps = false;
    public static Stopper OPT_stoppper_equivalences = null;
    
    int OPT_cleanerToUse = 0;
    int OPT_clean3Dmolecules = 0;
    int OPT_optimization = 0;
    boolean OPT_CALCENERGY = false;
    boolean OPT_STOREENERGY = false;
    
    static double OPT_CP_MINMET = 2.0;
    public static double OPT_CP_EPS  = 0.0001;
    public static boolean OPT_CP_ONETORSION = true;

    public static int OPT_UI_PROGRESSWINDOW = 1;
    public static boolean OPT_UI_NOCHOOSERDIALOG = true;

    
    public static Tracer cltracer = null;
    public static debugPrintout cldebug = null;
    
    debugPrintout debug = new debugPrintout();
    public static debugPrintout debug_legacy = null;
    
    
    boolean OPT_DEBUG_SKIPBUILD = false;
    boolean OPT_DEBUG_BUILDPARAMLOG = false;
    String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";
    boolean OPT_DEBUG_WRITEFINALS = false; 
    String OPT_DEBUG_FINALSFILEPREFIX = "conformers";
    String OPT_DEBUG_SAMESUFFIX = null;
    
    String OPT_DEBUG_EXPORTFAILED = "smiles";
    
    

    /**
     * Indexed together with OPT_LIMITS_NAMES. The L and o options accept only 0..3.
     */
    public static final double[] OPT_LIMITS_VALUES= {0.01, 0.001, 0.0001, 0.00001};
    public static final String[] OPT_LIMITS_NAMES= {"very loose ", "normal     ", "strict     ", "very strict"};
    
    public static int OPT_LIMITS_DEFAULT = 1;
    
    public static int OPT_LIMITS_PREOPT = 1;
    public static int OPT_LIMITS_LASTOPT = 1;
    public static int OPT_LIMITS_LASTOPTCA = 1;
    public static int OPT_LIMITS_FINALOPT = 1;
    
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
        		int pLevel = (int)(tokens[t][1].charAt(0) - '0');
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
            		int N = Integer.parseInt((String)tokens[t][1]);
            		p.fragMultiChain = p.fragMultiRing = p.fragMultiRingBeforeClose = N;
            	}

            	if (paramsNum >= 2){
            		int N = Integer.parseInt((String)tokens[t][2]);
            		p.fragMultiRing = p.fragMultiRingBeforeClose = N;
            	}

            	if (paramsNum >= 3){
            		int N = Integer.parseInt((String)tokens[t][3]);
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
            
            // A canceller is built when there is a time limit or an observer. A deadline of 0
            // means only the observer can stop the clean.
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
            }
           
            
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
            		orig.setProperty ("Energy",""+((double)Math.rint(E*100)/100.0d));            	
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
            debug.println();
            throw e;
        }
        
        // debug is restored to the plain printout so it is not left pointing at the tracer's
        // printout.
        if (cltracer != null) debug = debug_legacy;
        
        debug.println();
        
        if (cldebug !=null)
        	cldebug.println();
        
        
        return orig;
    }
}
