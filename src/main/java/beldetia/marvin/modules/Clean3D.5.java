package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface
{
    boolean DOOPTIMIZE = true;
    boolean SKIPFINALOPT = false;
    int OPT_TO_USE = 48;
    boolean performanceLog = false;
    double [][][] M; // distance bound matrices of the current fragment
    Molecule orig;  /* The whole molecule, which have to be cleaned */
    Molecule orig_clone = null;  /* A clone of the original molecule, printed when cleaning fails */
    MoleculeGraph ORIG;
    SelectionMolecule molfrag; /*A fragment of orig */
    
    /**
     * These statics are shared by every instance, so concurrent cleans share one progress counter
     * and one cancel flag.
     */
    public static ProgressObserver po=null;
    public static int postep=0;
    public static int pomaxstep=-1;
    public static final BooleanBuffer pocancelled = new BooleanBuffer();
	
    boolean OPT_fillMolWithConformers = false;
    
    public static int OPT_UI_PROGRESSWINDOW = 1;

    public static Tracer cltracer = null; 
    public static debugPrintout cldebug = null; /* TRACE specific printouts! */
    
	debugPrintout debug = new debugPrintout();
	public static debugPrintout debug_legacy = null; 
	
	
    boolean OPT_DEBUG_BUILDPARAMLOG = false;
    String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";    
    boolean OPT_DEBUG_WRITEFINALS = false;
    String OPT_DEBUG_FINALSFILEPREFIX = "conformers"; /* Output file name will be conformers.[fragmentnumber].mol */
	
    String OPT_DEBUG_EXPORTFAILED = "smiles";
	

    public static final double[] OPT_LIMITS_VALUES = new double[] {0.01, 0.001, 0.0001, 0.00001};
    public static int OPT_LIMITS_DEFAULT = 1;
	
	
	boolean MERGETOBUILDMOL = false;


    public static class ProgressTool {
        /**
         * Only cancelRequested2 is read in this class: startClean2 stops when it is set.
         */
        static boolean cancelRequested2 = false;
    	static boolean cancelRequested = false;
    	static boolean finished=false;
    	static boolean active=false;
    	static FragmentStore activeStore=null;
    	public static void flush() {}
    	public static void reset() {}
    	public static void logMessage(String msg) {}
    	public static void startProgress() {}
    	public static void endProgress() {}
    	public static void setStep(int step) {}
    	public static void setProgress(int s, int max) {}
    	public static void stopTimer() { }
    	public static void cancelProgress() { }
        
   	    public static interface Canceller {
   	        boolean isCancelled();
   	        boolean isAborted();
   	    }
    	public static interface Pinger {
    		void ping();
    	}
    	/**
    	 * A local cancel() marks this wrapper as cancelled without touching the wrapped canceller,
    	 * whose own cancel state still counts. Aborts come only from the wrapped canceller.
    	 */
    	public static class ExtendedCanceller implements Canceller
    	{
    		Canceller inner = null;
            boolean cancelled = false;
    		public ExtendedCanceller(Canceller wrapped) { inner = wrapped; }
    		public boolean isAborted() { return inner.isAborted(); }
    		public void cancel() { cancelled = true; }
            public boolean isCancelled() { return (cancelled || inner.isCancelled()); }
    		public Canceller getWrapped() { return inner; }
       	};
    }
    

    public static class Stopper
    {
        long startTime = 0;
        long elapsed = 0;
        boolean stopped = true;
        
        /**
         * Starting a running stopper does nothing, so the start time is not reset.
         */
        public void start() { if(stopped) { startTime = System.currentTimeMillis(); stopped = false; } }
        public Stopper() { start(); }
        public Stopper(boolean startNow) { if(startNow) start(); }
        
        public long getElapsed()
        {
            if(stopped) return elapsed;
            return elapsed + System.currentTimeMillis() - startTime;
        }
        
        /**
         * Elapsed time accumulates across start/stop pairs. A second stop returns the same total
         * without adding to it.
         */
        public long stop()
        {
            if(!stopped) 
            {
                stopped = true;
                elapsed += System.currentTimeMillis() - startTime;
            }
            return elapsed;
        }
    }

    public static class CleanParams implements Cloneable
    {
        int defaultLimit = 50;
        int fragMultiRingBeforeClose = 50;
        int fragMultiRing = 50;
        int fragMultiChain = 20;
        boolean acceptStereoNok = false;
        
        /**
         * The fields are primitives, so the shallow copy from super.clone() is independent of the
         * original. Returns null if cloning fails.
         */
        public Object clone() 
        {
            try {
                return super.clone();
            }
            catch(Exception e) { }
            return null;
        }
        
        public void dump(debugPrintout D)
        {
            D.printBold("CleanParams:");
            D.println("FRAGMULTI CHAIN: " + this.fragMultiChain);
            D.println("FRAGMULTI RING: " + this.fragMultiRing);
            D.println("FRAGMULTI RING before close: " + this.fragMultiRingBeforeClose);
            D.println("Accept stereo NOK: " + this.acceptStereoNok);
        }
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
			val = d.calculateEnergy();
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
}
