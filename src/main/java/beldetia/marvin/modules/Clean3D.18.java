package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import java.io.Serializable;

public class Clean3D extends MarvinModule implements CallbackIface {
  double[][][] coordinateSets;

  public static class FragmentAtomFuseStore {

    FuseCommandSequence fuseSequence = null;
    WishList wishList = null;
    int[] atomMap = null;
    int[] inverseAtomMap = null;
    int[] keptAtoms = null;
    int atomCount = 0;
    int atomCount2;
    int fragIndex;
    int generation = 0;
    myList items = null;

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

    public static class FinalDescriptorArray {

      FinalDescriptor[] descriptors = null; int count = -1;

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
          descriptors[i].energy = force.computeEnergy();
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

  }

  /**
   * Mutable holder, so a callee can set value for the caller to read afterwards.
   */
  public static class BooleanBuffer { public boolean value = false; }

  public static class IntegerBuffer { public int value; }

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
            if (!placed[molecule.bonds[0][bond]] && !placed[molecule.bonds[1][bond]]) {
              stepKind[step] = ATOM_TYPE;
              op1Ref[step] = molecule.bonds[0][bond];
              atomRefs[molecule.bonds[0][bond]] = step;
              op2Ref[step] = molecule.bonds[1][bond];
              atomRefs[molecule.bonds[1][bond]] = step;
              atomCount[step] = 2;
              step++;
              placed[molecule.bonds[0][bond]] = true;
              placed[molecule.bonds[1][bond]] = true;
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
            for (root1 = atomRefs[molecule.bonds[0][bond]]; fwdRef[root1] != -1; root1 = fwdRef[root1]) {}
            int root2;
            for (root2 = atomRefs[molecule.bonds[1][bond]]; fwdRef[root2] != -1; root2 = fwdRef[root2]) {}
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
            if (!placed[molecule.bonds[0][bond]] && !placed[molecule.bonds[1][bond]]) {
              stepKind[step] = ATOM_TYPE;
              op1Ref[step] = molecule.bonds[0][bond];
              atomRefs[molecule.bonds[0][bond]] = step;
              op2Ref[step] = molecule.bonds[1][bond];
              atomRefs[molecule.bonds[1][bond]] = step;
              atomCount[step] = 2;
              step++;
              placed[molecule.bonds[0][bond]] = true;
              placed[molecule.bonds[1][bond]] = true;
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

  }

}
