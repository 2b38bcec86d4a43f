package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

/**
 * Builds 3D coordinates step by step from a fuse command sequence. Each step keeps several
 * candidate conformers and optimizes the chosen ones with Dreiding energies. Cancellation,
 * progress and tracing live in static fields, so every build in the process shares them.
 */
public class Clean3D extends MarvinModule implements CallbackIface {

   /**
    * Optimization mode passed to the minimizer.
    */
   int OPT_TO_USE = 48 ;

   double[][][] coordinateSets = null ;

   /**
    * Observer for progress values
    */
   public static ProgressObserver po = null;

   /**
    * Canceller for building the molecule
    */
   public static ProgressTool.ExtendedCanceller cleanCanceller = null ;

   /**
    * Progress value for progress observer
    */
   public static int postep = 0 ;

  /**
   * Whether the last build step keeps more than one conformer.
   */
  boolean OPT_fillMolWithConformers = false;

  /**
   * Progress reporting mode; 1 enables the progress messages.
   */
  public static int OPT_UI_PROGRESSWINDOW = 1;

  /**
   * Whether the optimiser starts paused.
   */
  boolean OPT_UI_OPTIMISER_PAUSED = false;

  /**
   * Tracer object for logging.
   */
  public static Tracer cltracer = null;
  /**
   * Debug print facility
   */
  public static debugPrintout cldebug = null;

  /**
   * Standard debug print facility
   */
  debugPrintout debug = new debugPrintout();

  /**
   * Legacy debug printout handed to the tracer.
   */
  public static debugPrintout debug_legacy = null;

  /**
   * Skip the build loop.
   */
 boolean OPT_DEBUG_SKIPBUILD = false;

  /**
   * Suffix for an extra duplicate removal pass; null disables it.
   */
 String OPT_DEBUG_SAMESUFFIX = null;

  /**
   * Table of the limit values of the minimizer.
   */
 public static final double[] OPT_LIMITS_VALUES = { 1.e-2, 1.e-3, 1.e-4, 1.e-5 };

  /**
  * Index of limit used by optimization in last build step.
  */
 public static int OPT_LIMITS_LASTOPT = 1;

 /**
  * Index of limit used by optimization in last build step when all conformers are kept.
  */
 public static int OPT_LIMITS_LASTOPTCA = 1;

 /**
  * Index of limit used in the optimizations before the last step.
  */
 public static int OPT_LIMITS_PREOPT = 1;

  /**
   * Write all final conformers to allfinalconformers.mol.
   */
  boolean OPT_DF_WRITEALLFINALCONFORMERS = false;

    /**
   * progress tool wrapper
   */
  static public class ProgressTool {

    public interface Canceller {
      public boolean isCancelled();
      public boolean isAborted();
    }

    public interface Pinger {
      public void ping();
    }
    /**
     * Static flags shared by the build and the optimizer's canceller. They are process-wide, not
     * per build.
     */
    static boolean cancelRequested2 = false;
 static boolean cancelRequested = false;

 static boolean finished = false;
 static boolean active = false;
 static FragmentStore activeStore = null;
  /**
   * Cancelled when cancel() was called or the wrapped canceller says so. Aborting is always
   * delegated, so the wrapped canceller must not be null.
   */
  public static class ExtendedCanceller implements Canceller {
      Canceller inner = null;
      boolean cancelled = false;

      public ExtendedCanceller(Canceller c) {
          this.inner = c;
      }

      public boolean isAborted() {
          return inner.isAborted();
      }

      public void cancel() {
          cancelled = true;
      }

      public boolean isCancelled() {
          return cancelled || inner.isCancelled();
      }

      public Canceller getWrapped() {
        return this.inner;
      }
  }
    /**
     * These hooks have empty bodies, so calls to them change no state.
     */
    static public void logMessage(String m) {
    }

    static public void setProgress(int value, int all) {
    }
    static public void reset() {
    }

    static public void setStep(int step) {
    }

    static public void startProgress() {
    }
    static public void endProgress() {
    }

    static public void flush() {
    }


    static public void stopTimer() {
    }

    static public void cancelProgress() {
    }
  }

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
}


  /**
   * Parameters for cleaning/building large molecules
   */
  public static class CleanParams implements Cloneable
  {

    /**
     * Default multiplicity limit
     */
    int defaultLimit = 50;

    /**
     * Multiplicity limit before multi ring closing
     */
    int fragMultiRingBeforeClose = 50;

    /**
     * Multiplicity limit within ring
     */
    int fragMultiRing = 50;

    /**
     * Multiplicity limit for chain
     */
    int fragMultiChain = 20;

    /**
     * Accept stereoNOK conformers (default: false)
     */
    boolean acceptStereoNok = false;

    /**
     * All fields are primitives, so the shallow copy from Object.clone is fully independent. Null
     * is returned only if cloning throws.
     */
    public Object clone() {
      try {
      return super.clone();
      } catch (Exception e) {
        return null;
      }
    }

    public void dump(debugPrintout debug) {
      debug.printBold("CleanParams:");
      debug.println("FRAGMULTI CHAIN: " + fragMultiChain);
      debug.println("FRAGMULTI RING: " + fragMultiRing);
      debug.println("FRAGMULTI RING before close: " + fragMultiRingBeforeClose);
      debug.println("Accept stereo NOK: " + acceptStereoNok);
    }
  }

  /**
   * Builds the coordinates of the molecule by processing the fuse sequence.
   * Returns 1 on success, 2 if the build failed and 3 if it was cancelled.
   */
  int makeCoords2(myMolecule molecule, ConformerInfo ci,
                  CleanCheck.BuildParamLog bplog,
                  String conformersOutputFile, CleanParams params) {
    int n;

    // An empty molecule needs no coordinates, and a single atom goes to the origin. Both return
    // success.
    if (molecule.atomCount == 0)
      return 1;

    if (molecule.atomCount == 1) {
      molecule.coords[0][0] = 0.;
      molecule.coords[0][1] = 0.;
      molecule.coords[0][2] = 0.;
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
              debug.printText("<TD><CENTER>");
              debug.beginSection("" + currentItem.atomIndex);
              debug.printText("</CENTER></TD>");
            }

            debug.println("<CENTER><B>Start triangulation</B></CENTER>");

            currentItem.placeInNewDimension(wl, fuseData ,debug);
            currentItem.placeInSpace(fuseData ,wl, debug );

            debug.endSection();
            debug.printCenteredCell("" + currentItem.isReady());

            if (currentItem.isReady()) {

              debug.printBoldCenteredCell("" + fuseData.lastFinal().getOptRequired());

              FragmentAtomFinalItem fa = fuseData.lastFinal();

              debug.printText("<TD><CENTER>");
              debug.beginSection("" + (fuseData.finalItemCount() - 1));
              fa.print(debug);
              debug.endSection();
              debug.printText("</CENTER></TD>");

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
              item.placeRemaining(fuseData, debug );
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

            debug.printText("<TD><CENTER>");
            debug.beginSection("xxxx");

            int steps = item.tryRict( sequence, r, fuseData, wl, debug);
            rlist.items[i].steps = steps;

            debug.endSectionLabel("" + (item.isReady()?"in " + steps:"-"));
            debug.printText("</CENTER></TD>");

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
              debug.printColSpanCellBold(5, "Ring close heuristic");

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
            energy_sumall[m] = dreiding.evaluate();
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
                  double h = VectorOps.weightedSqNorm(VectorOps.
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

                molf.updatePhantoms(debug);

                boolean spec_debug = debug != null && debug.enabled;

                if (spec_debug) {
                  debug.beginSection("Phantom atom list:");

                  for (int xx5 = 0; xx5 < myList.sizeOf(molf.listHolder); ++xx5) {

                    ( (StereoCriteriaList.PhantomAtomDescriptor) molf.
                     listHolder.get3(xx5)).print(debug);
                  }
                  debug.endSection();

                  debug.beginSection("Molecule with phantoms:");
                  myMolecule.printWithPhantoms(debug, molf);
                  debug.endSection();

                  debug.beginSection("Inner coordinates:");
                  myMolecule.printInnerCoordinates(debug, molf);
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
                        double ee=VectorOps.sqNorm(VectorOps.subtract(molf.coords[iy],molf.coords[iy2]));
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
                  bplogi[xx] = bplog.addOptimizationEdge(fuseStep, selection_fin2[x], finalIndex, a.descriptors[x]);
                }

                selection_fin2[xx] = myList.sizeOf(fuseData.finals) - 1;
                sel_fin2[xx] = 0;
                oscomp[xx] = o1.resultCode;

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

          if (VectorOps.sqNorm(VectorOps.subtract(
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
}
