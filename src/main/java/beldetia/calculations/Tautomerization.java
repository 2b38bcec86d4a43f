package beldetia.calculations;

import beldetia.marvin.modules.LonePairCounter;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Keeps the whole search in mutable fields, so one instance runs one search at a time; each run
 * rebuilds the working graph and resets the counters, and results stay readable until the next
 * run.
 */
public class Tautomerization {
  /**
   * Progress sink; null disables reporting, and initProgress swaps it for a fresh instance from
   * newInstance at the start of each search.
   */
  private ProgressObserver progressObserver = null;
  /**
   * Caller's molecule; prepareGraph only clones it and reads its counts, and all edits go to
   * workGraph.
   */
  MoleculeGraph inputGraph;
  /**
   * Working copy with hydrogens made implicit and, in ionization mode with a pH, already ionized;
   * its bonds are the input orders for the search and every result molecule is cloned from it.
   */
  MoleculeGraph workGraph;
  MolAtom[] atoms;
  MolAtom[] originalAtoms;
  /**
   * Filled only when explicitHydrogens is set: for each input atom, its index in workGraph, or,
   * for a hydrogen that was folded away, a free neighbour slot at or above the working atom count
   * next to its heavy neighbour; entries left negative were not matched.
   */
  int[] atomMap;
  Interaction interaction;
  Ionizer ionizer;
  LonePairCounter lonePairCounter;
  ProteinIonization proteinIonization;
  /**
   * Neighbour table of workGraph; entries at or above atomCount stand for hydrogens, which is why
   * most loops skip neighbours with an index of atomCount or more.
   */
  int[][] neighbors;
  int[][] originalNeighbors;
  /**
   * bondIndex[a][b] is the workGraph bond index between atoms a and b, used with getBond to read
   * input orders.
   */
  int[][] bondIndex;
  int[] acceptors;
  int[] donors;
  /**
   * Donors followed by acceptors; a position in this array is the site index that serves as the
   * column of stateTable and of the per-state charge, hydrogen, lone-pair and radical rows.
   */
  int[] sites;
  int donorCount;
  int acceptorCount;
  /**
   * One row per state and one column per site index: +1 marks the receiving end (paths[state][0]),
   * -1 marks the giving start (the last path atom), and 0 marks a site the state leaves alone.
   */
  protected int[][] stateTable;
  /**
   * Atom sequence per state, stored end first: element 0 is the receiving end and the last element
   * is the giving start, as built by createDirectPath and tracePath; combined states hold two
   * paths back to back.
   */
  protected int[][] paths;
  /**
   * Paths kept for phase 3: those that could not be turned into a state directly, plus the
   * reversed copies added by recordPathResults.
   */
  protected int[][] pathResults;
  int atomCount;
  /**
   * Buffer of merged site marks, one entry per site, shared by isBalancedCombination, canCombine
   * and mergeIntoSecond.
   */
  int[] scratch;
  /**
   * Number of accepted states and also the row where the next candidate is built, so the row at
   * index resultCount is scratch until it is accepted.
   */
  int resultCount;
  /**
   * Number of filled entries in pathResults.
   */
  int pathResultCount;
  int siteCount;
  /**
   * Per atom after the last breadth-first search: [0] is 1 when the atom was reached, [1] is its
   * depth in bonds from the search origin, [2] is its parent atom. buildStateNeighbors and
   * tracePath read it, so it must still describe the current search when they run.
   */
  int[][] siteInfo;
  /**
   * 1 for atoms that can take part in a conjugated path (isConjugable), -1 otherwise.
   */
  int[] siteType;
  /**
   * Visit order of the last breadth-first search, padded with -1; only the first siteCount entries
   * are valid.
   */
  int[] queue;
  /**
   * 1 for atoms that had an aromatic bond before workGraph was dearomatized; isAromatic reads only
   * this array.
   */
  int[] aromaticFlag;
  /**
   * Per-state rows indexed by site index, except bondSumTable, which is indexed by atom because
   * checkStateTotals fills it for every atom the state covers.
   */
  int[][] chargeTable;
  int[][] hydrogenTable;
  int[][] bondSumTable;
  int[][] valenceTable;
  int[][] radicalTable;
  int[][] lonePairTable;
  /**
   * Input orders of each atom's bonds to conjugable neighbours, in neighbour-table order, compared
   * slot by slot with a state in isSameAsInput.
   */
  int[][] bondTypes;
  /**
   * SMILES text of each state, filled by removeDuplicates.
   */
  String[] smilesResults;
  /**
   * Maps a result index to a state row after removeDuplicates has compacted the list.
   */
  int[] resultIndex;
  int[] charges;
  int[] implicitHs;
  /**
   * Twice the bond-order sum of each conjugable atom, counting only bonds to conjugable
   * neighbours, and 0 for other atoms; half of it is the phase-1 bond sum that checkStateTotals
   * must preserve.
   */
  int[] twiceBondSums;
  int[] lonePairs;
  int[] radicals;
  /**
   * Valence electron count indexed by atomic number; elements left at 0 make assignBondCounts
   * reject the atom.
   */
  int[] allowedValences;
  /**
   * Neighbour-table length minus the implicit hydrogen count for each atom.
   */
  int[] freeValences;
  int[] atomicNumbers;
  double[] masses;
  /**
   * Five type slots for the giving start, set by assignPathTypes; -1 marks an unused slot, and
   * only the first flagCount slots are read.
   */
  int[] pathFlags;
  /**
   * Five matching slots for the receiving end, set by assignPathFlags; slot k of both arrays forms
   * one pathType and pathSubtype pair.
   */
  int[] flags;
  int[] acidIonizable;
  int[] baseIonizable;
  /**
   * Per state and atom, the conjugable neighbours reached by the search (null for atoms the state
   * does not cover); stateBonds holds the new order for each slot, where -100 marks an order not
   * yet assigned and 4 an aromatic bond.
   */
  int[][][] stateNeighbors;
  int[][][] stateBonds;
  /**
   * Row capacity of every per-state array; the searches stop once about pathLimit - 2 rows or
   * stored paths are used, which keeps a spare row for the candidate being built.
   */
  int pathLimit;
  int flagCount;
  /**
   * NaN means no pH, and results are then returned without pH ionization.
   */
  double pH = Double.NaN;
  /**
   * Last reported progress percentage, kept so addProgress can add to it.
   */
  double progress;
  final int UNSET = -100;
  final int MINUS_ONE = -1;
  final int PLUS_ONE = 1;
  final int ONE = 1;
  final int NEG_ONE = -1;
  final int ONE_B = 1;
  final int ONE_C = 1;
  final int TWO = 2;
  final int THREE = 3;
  final int MAX_RESULTS = 10000;
  /**
   * Set when the row or stored-path capacity is nearly reached; every search loop tests it and
   * stops.
   */
  boolean donorsExhausted;
  /**
   * When true, isOnPath and the related checks use only the state's own path; searchCharged clears
   * it so that they look at both currentPath and otherPath.
   */
  boolean searchAll;
  boolean pathPending;
  /**
   * Set in phase 3 so that getBondOrder reads orders from the base state currentPath instead of
   * the input.
   */
  boolean phaseTwo;
  /**
   * When true, breadthFirstSearch refuses the single edge from avoidB to avoidA.
   */
  boolean inPath;
  /**
   * Set by areBonded when the two atoms share an ordinary bond, meaning they are neither an
   * aromatic pair nor a pair both inside a functional group.
   */
  boolean directBond;
  /**
   * Whether charges can move between sites; see computeChargeMode.
   */
  boolean chargeMode;
  /**
   * Outcome of the last validity check; several methods reset it to false before deciding, so it
   * must be read right after the call that set it.
   */
  boolean pruned;
  /**
   * Set by mergeStateNeighbors when both combined states cover a common atom, which makes
   * buildCombinedBonds rebuild the bonds instead of copying them.
   */
  boolean multiPath;
  /**
   * Set after the donor-acceptor pairs of phase 1; from then on isPathStartValid accepts any path
   * start.
   */
  boolean phaseDone;
  /**
   * Set by breadthFirstSearch when a reached atom carries a positive charge, and always in
   * ionization mode; processPath then skips its depth-parity rule.
   */
  boolean hasPositive;
  /**
   * Set when any atom carries a radical; adds radical sites and the radical bookkeeping.
   */
  boolean radicalMode;
  /**
   * Set when extendPath or recordPath accepted at least one state.
   */
  boolean pathAdded;
  /**
   * Set by extendRemaining when a pass added a state, so that searchRemaining runs another pass.
   */
  boolean needRepeat;
  /**
   * Set by assignPathTypes for a saturated carbon start with hydrogens; canStopSearch then treats
   * the transfer as a hydrogen move.
   */
  boolean hasAnionPath;
  /**
   * True while removeDuplicates builds molecules, so that buildResultMolecule skips pH ionization
   * during the comparison.
   */
  boolean generating;
  /**
   * Type codes of the slot being processed: pathType comes from pathFlags and drives the start's
   * path bond (getEndBondOrder), and pathSubtype comes from flags and drives the end's path bond
   * (getStartBondOrder).
   */
  int pathType;
  int pathSubtype;
  final int ATOM_DONOR = 1;
  final int ATOM_ACCEPTOR = 2;
  final int TYPE_THREE = 3;
  final int TYPE_FOUR = 4;
  final int TYPE_FIVE = 5;
  final int TYPE_SIX = 6;
  final int TYPE_SEVEN = 7;
  final int TYPE_EIGHT = 8;
  final int TYPE_NINE = 9;
  final int TYPE_FIVE_ALT = 5;
  boolean allowCharges = true;
  /**
   * When true, run removes duplicate results and getResult maps indices through resultIndex.
   */
  boolean singleResult = true;
  /**
   * In ionization mode charges are the moving quantity, hydrogen counts stay as in the input, and
   * charge mode is forced on.
   */
  boolean ionizationMode = false;
  boolean keepCharges = true;
  boolean explicitHydrogens = false;
  /**
   * Enables checkPruning for results outside ionization mode.
   */
  boolean calcHydrogens = false;
  /**
   * Enables the pKa-based filters of markIonizableSites; prepareGraph turns it off in ionization
   * mode.
   */
  boolean computeIonization = false;
  /**
   * Order chosen by canDetermineBond for the current bond, or -1 to let inferBondOrder decide.
   */
  int forcedBondOrder;
  /**
   * Set by areBothBranched to an atom with more than two state neighbours (the second one if both
   * are), or to -1.
   */
  int bestDonor;
  /**
   * State row whose bonds adjustFromAdjacentPathBond reads, set by onDifferentPaths.
   */
  int referencePath;
  /**
   * State rows that the phase-dependent getters read: in phase 3 currentPath is the base state,
   * and in phase 2 the two fields hold the two states being combined.
   */
  int currentPath;
  int otherPath;
  /**
   * 1 for the direct path search, 2 for combining states, 3 for replaying stored paths; most
   * getters return input values in phase 1 and state values otherwise.
   */
  int searchPhase;
  int duplicateCount;

  public void setProgressObserver(ProgressObserver observer) {
    this.progressObserver = observer;
  }

  public void setMolecule(Molecule molecule) {
    this.inputGraph = molecule;
  }

  /**
   * Counts the unchanged working molecule as one extra result at index resultCount, so 3 states
   * give 4 and no states give 1.
   */
  public int getResultCount() {
    if (resultCount >= 1) {
      return resultCount + 1;
    }
    return 1;
  }

  public void setSingleResult(boolean value) {
    singleResult = value;
  }

  public void setIonizationMode(boolean mode) {
    ionizationMode = mode;
  }

  public void setKeepCharges(boolean value) {
    keepCharges = value;
  }

  public void setComputeIonization(boolean value) {
    computeIonization = value;
  }

  public void setExplicitHydrogens(boolean value) {
    explicitHydrogens = value;
  }

  public void setCalcHydrogens(boolean value) {
    calcHydrogens = value;
  }

  public int[] getMatchedAtomMap() {
    return atomMap;
  }

  public void setPhValue(double phValue) {
    pH = phValue;
  }

  /**
   * Returns the valence-error flag of the charge model; when it is true, run returned before any
   * search and there are no states.
   */
  public boolean isInteractionEmpty() {
    return interaction.chargeModel.valenceError;
  }

  /**
   * Index resultCount, or any index when there are no states, returns a clone of the working
   * molecule; other indices build a state, going through resultIndex when duplicates were removed.
   * With a pH set outside ionization mode, the molecule is ionized before it is returned.
   */
  public Molecule getResult(int index) {
    if (resultCount == 0) {
      Molecule molecule = (Molecule) workGraph.clone();
      if (!ionizationMode && !Double.isNaN(pH)) {
        molecule = applyIonization(molecule);
      }
      return molecule;
    }
    // Each call adds 25 / resultCount percent, so resultCount calls add 25 percent on top of the
    // 75 reached by run.
    addProgress(25.0 / resultCount);
    if (singleResult) {
      if (index == resultCount) {
        Molecule molecule = (Molecule) workGraph.clone();
        if (!ionizationMode && !Double.isNaN(pH)) {
          molecule = applyIonization(molecule);
        }
        return molecule;
      }
      // resultIndex maps the compacted result index to the state row that removeDuplicates kept.
      return buildResultMolecule(resultIndex[index]);
    }
    if (index == resultCount) {
      Molecule molecule = (Molecule) workGraph.clone();
      if (!ionizationMode && !Double.isNaN(pH)) {
        molecule = applyIonization(molecule);
      }
      return molecule;
    }
    return buildResultMolecule(index);
  }

  public void setAllowCharges(boolean value) {
    allowCharges = value;
  }

  /**
   * Builds the charge model on workGraph and reads the donor and acceptor lists; on a valence
   * error it returns before setting them, and every caller checks the flag right after.
   */
  private void initInteraction() {
    interaction = new Interaction();
    interaction.setMolecule((Molecule) workGraph);
    interaction.calculateCharges();
    if (ionizationMode) {
      interaction.setIncludeAmbiguous(true);
    } else {
      interaction.setIncludeAmbiguous(false);
    }
    if (interaction.chargeModel.valenceError) {
      return;
    }
    acceptors = interaction.findAcceptors();
    donors = interaction.findDonors();
    donorCount = donors.length;
    acceptorCount = acceptors.length;
    atomCount = workGraph.getAtomCount();
  }

  /**
   * Prints the donor and acceptor atom indices to standard output.
   */
  private void printSites() {
    System.out.println("DONOR");
    for (int index = 0; index < donorCount; index++) {
      System.out.println(new StringBuffer().append(donors[index]).append(" ").toString());
    }
    System.out.println("ACCEPTOR");
    for (int index = 0; index < acceptorCount; index++) {
      System.out.println(new StringBuffer().append(acceptors[index]).append(" ").toString());
    }
  }

  /**
   * Order matters here: aromatic flags are read before workGraph is dearomatized, atomic numbers
   * before site types, site types before bond sums and bond types (both filter on them), charges
   * before computeChargeMode, and the sites list last, so that its donor and acceptor parts match
   * the final lists.
   */
  private void prepareGraph() {
    workGraph = (Molecule) inputGraph.clone();
    int originalCount = 0;
    int originalImplicit = 0;
    // The input atoms and neighbour table are captured before hydrogens are made implicit, because
    // afterwards indexOf returns -1 for the atoms that were folded away.
    if (explicitHydrogens) {
      originalAtoms = workGraph.getAtomArray();
      originalNeighbors = workGraph.createCHtab();
      originalCount = inputGraph.getAtomCount();
      originalImplicit = inputGraph.getImplicitHcount();
    }
    workGraph.implicitizeHydrogens(63);
    if (explicitHydrogens) {
      neighbors = workGraph.createCHtab();
      atomMap = new int[originalCount + originalImplicit];
      boolean[] taken = new boolean[originalCount + originalImplicit];
      for (int idx = 0; idx < originalCount + originalImplicit; idx++) {
        atomMap[idx] = -2;
      }
      for (int idx = 0; idx < originalCount + originalImplicit; idx++) {
        taken[idx] = false;
      }
      int workCount = workGraph.getAtomCount();
      // Atoms still present keep their new index; folded hydrogens get -1 here and are resolved
      // below.
      for (int idx = 0; idx < originalAtoms.length; idx++) {
        int indexOf = workGraph.indexOf(originalAtoms[idx]);
        atomMap[idx] = indexOf;
      }
      // removed hydrogens are mapped onto the new implicit positions of their heavy neighbour
      for (int idx = 0; idx < originalAtoms.length; idx++) {
        // For example, with a working atom count of 7 and neighbors[0] = {1, 7, 8}, the first
        // folded hydrogen on atom 0 takes slot 7 and the second takes slot 8, because taken marks
        // each slot only once.
        if (workGraph.indexOf(originalAtoms[idx]) == -1) {
          int neighborIndex = originalNeighbors[idx][0];
          int neighborMapped = atomMap[neighborIndex];
          boolean found = false;
          for (int k = 0; k < neighbors[neighborMapped].length && !found; k++) {
            int candidate = neighbors[neighborMapped][k];
            if (candidate >= workCount && !taken[candidate]) {
              atomMap[idx] = candidate;
              taken[candidate] = true;
              found = true;
            }
          }
        }
      }
      // A second pass for entries still at their initial -2, which are the positions past the
      // explicit input atoms, counted by the input's implicit hydrogen total.
      for (int idx = 0; idx < originalCount + originalImplicit; idx++) {
        if (atomMap[idx] == -2) {
          int neighborIndex = originalNeighbors[idx][0];
          int neighborMapped = atomMap[neighborIndex];
          boolean found = false;
          for (int k = 0; k < neighbors[neighborMapped].length && !found; k++) {
            int candidate = neighbors[neighborMapped][k];
            if (candidate >= workCount && !taken[candidate]) {
              atomMap[idx] = candidate;
              taken[candidate] = true;
              found = true;
            }
          }
        }
      }
      // Cleared so the mapping is built once; a later run on the same instance skips it unless the
      // option is set again.
      explicitHydrogens = false;
    }
    initInteraction();
    if (interaction.chargeModel.valenceError) {
      return;
    }
    // Must come before the dearomatize calls below, which drop the aromatic bonds this step reads.
    readAromaticFlags();
    donorsExhausted = false;
    generating = false;
    // Ionization mode disables the pKa filters.
    if (ionizationMode) {
      computeIonization = false;
    }
    // The pH ionization runs on an aromatized copy; the result replaces workGraph and is
    // dearomatized on the next line.
    if (ionizationMode && !Double.isNaN(pH)) {
      ionizer = new Ionizer();
      workGraph.dearomatize();
      workGraph.aromatize(0);
      workGraph = ionizer.getMoleculeAtPh(pH, (Molecule) workGraph);
    }
    workGraph.dearomatize();
    neighbors = workGraph.createCHtab();
    bondIndex = workGraph.createBHtab();
    atoms = workGraph.getAtomArray();
    // queue holds at most one entry per atom.
    queue = new int[atomCount];
    readAtomicNumbers();
    readMasses();
    initSiteTypes();
    computeRadicals();
    readImplicitHs();
    computeBondSums();
    readLonePairs();
    computeFreeValences();
    buildBondTypes();
    readCharges();
    setAllowedValences();
    // Radical atoms join the donors and may leave the acceptors.
    if (radicalMode) {
      collectRadicalDonors();
    }
    // In ionization mode, atoms with lone pairs that are not acceptors join the donors.
    if (ionizationMode) {
      collectLonePairDonors();
    }
    // Runs after the donor lists are final, because it excludes every donor.
    collectAcceptors();
    computeChargeMode();
    // Aromatic carbons are dropped from the sites only for plain hydrogen moves.
    if (!chargeMode && !radicalMode) {
      removeNonTautomericSites();
    }
    buildSiteList();
    // Needs the final site lists and the charge model.
    if (computeIonization) {
      markIonizableSites();
    }
  }

  /**
   * Computes per-atom pKa values at pH 0 on an aromatized clone and marks with -1 the atoms barred
   * as hydrogen givers (acidIonizable) or receivers (baseIonizable); isTransferAllowed reads both
   * arrays. Atoms with no pKa, or a pKa above 17, cannot give.
   */
  private void markIonizableSites() {
    double limit = 17.0;
    Molecule molecule = (Molecule) workGraph.clone();
    int molAtomCount = molecule.getAtomCount();
    acidIonizable = new int[molAtomCount];
    baseIonizable = new int[molAtomCount];
    ionizer = new Ionizer();
    molecule.dearomatize();
    molecule.aromatize(0);
    ionizer.setMolecule(molecule);
    ionizer.setLimitSites(true);
    ionizer.setForceRecalc(true);
    ionizer.presetMode = true;
    ionizer.recalculateAtPh(0.0);
    ionizer.setLimitSites(false);
    ionizer.setForceRecalc(false);
    for (int index = 0; index < molAtomCount; index++) {
      int atomType = interaction.chargeModel.atomGroup[index];
      double pka = ionizer.getStatePka(index, -1);
      if (Double.isNaN(pka)) {
        acidIonizable[index] = -1;
      } else if (pka > limit) {
        acidIonizable[index] = -1;
      } else if (atomType == 300) {
        acidIonizable[index] = -1;
      } else if (atomType == 200 || atomType == 800 || atomType == 500 || atomType == 600 || atomType == 700) {
        if (!isAromatic(index) && pka > 7.0) {
          if (interaction.chargeModel.inFunctionalGroup[index]) {
            int center = interaction.chargeModel.getGroupCenter(index);
            int centerType = interaction.chargeModel.getAtomType(center);
            if (centerType != 200 && centerType != 100) {
              acidIonizable[index] = -1;
            }
          } else {
            acidIonizable[index] = -1;
          }
        }
      }
      if (atomType == 400) {
        baseIonizable[index] = -1;
      } else if (atomType == 2) {
        baseIonizable[index] = -1;
      } else if (atomType == 300) {
        baseIonizable[index] = -1;
      }
    }
  }

  /**
   * Removes aromatic carbons from both lists and keeps the order; heteroatoms and non-aromatic
   * atoms stay.
   */
  private void removeNonTautomericSites() {
    int[] kept = new int[donorCount];
    int count = 0;
    for (int index = 0; index < donorCount; index++) {
      int site = donors[index];
      if (isAromatic(site)) {
        if (atomicNumbers[site] != 6) {
          kept[count] = site;
          count++;
        }
      } else {
        kept[count] = site;
        count++;
      }
    }
    donorCount = count;
    donors = new int[donorCount];
    for (int index = 0; index < donorCount; index++) {
      donors[index] = kept[index];
    }
    int[] keptAcceptors = new int[acceptorCount];
    int acceptorKept = 0;
    for (int index = 0; index < acceptorCount; index++) {
      int site = acceptors[index];
      if (isAromatic(site)) {
        if (atomicNumbers[site] != 6) {
          keptAcceptors[acceptorKept] = site;
          acceptorKept++;
        }
      } else {
        keptAcceptors[acceptorKept] = site;
        acceptorKept++;
      }
    }
    acceptorCount = acceptorKept;
    acceptors = new int[acceptorCount];
    for (int index = 0; index < acceptorCount; index++) {
      acceptors[index] = keptAcceptors[index];
    }
  }

  /**
   * Fills the valence electron counts of main-group elements: 1 for hydrogen and the alkali
   * metals, 2 for beryllium down to radium, 3 for boron, 4 for carbon and silicon, 5 for nitrogen,
   * phosphorus and arsenic, 6 for oxygen through tellurium, 7 for the halogens and 8 for the noble
   * gases.
   */
  private void setAllowedValences() {
    allowedValences = new int[120];
    allowedValences[1] = 1;
    allowedValences[3] = 1;
    allowedValences[11] = 1;
    allowedValences[19] = 1;
    allowedValences[37] = 1;
    allowedValences[55] = 1;
    allowedValences[87] = 1;
    allowedValences[4] = 2;
    allowedValences[12] = 2;
    allowedValences[20] = 2;
    allowedValences[38] = 2;
    allowedValences[56] = 2;
    allowedValences[88] = 2;
    allowedValences[5] = 3;
    allowedValences[6] = 4;
    allowedValences[14] = 4;
    allowedValences[7] = 5;
    allowedValences[15] = 5;
    allowedValences[33] = 5;
    allowedValences[8] = 6;
    allowedValences[16] = 6;
    allowedValences[34] = 6;
    allowedValences[52] = 6;
    allowedValences[9] = 7;
    allowedValences[17] = 7;
    allowedValences[35] = 7;
    allowedValences[53] = 7;
    allowedValences[85] = 7;
    allowedValences[2] = 8;
    allowedValences[10] = 8;
    allowedValences[18] = 8;
    allowedValences[36] = 8;
    allowedValences[54] = 8;
    allowedValences[86] = 8;
  }

  /**
   * Rebuilds the acceptor list in atom order from every atom that is not a donor and is either
   * already an acceptor or passes isAcceptorSite, so the donor and acceptor lists never share an
   * atom.
   */
  private void collectAcceptors() {
    int[] found = new int[atomCount];
    int count = 0;
    for (int index = 0; index < atomCount; index++) {
      if (!isDonor(index)) {
        if (!isAcceptor(index)) {
          if (isAcceptorSite(index)) {
            found[count] = index;
            count++;
          }
        } else {
          found[count] = index;
          count++;
        }
      }
    }
    acceptorCount = count;
    acceptors = new int[acceptorCount];
    for (int index = 0; index < acceptorCount; index++) {
      acceptors[index] = found[index];
    }
  }

  /**
   * Counts the electrons around a conjugable atom: twice its conjugable bond sum, two per lone
   * pair, two per hydrogen, and twice the order of each bond to a non-conjugable neighbour. Below
   * 8, or exactly 8 with a charge above +1, the atom can take more. For example, a carbon with one
   * single bond to a conjugable atom, two hydrogens and no lone pairs counts 2 + 0 + 4 = 6 and
   * becomes an acceptor.
   */
  private boolean isAcceptorSite(int site) {
    if (siteType[site] == -1) {
      return false;
    }
    int valence = lonePairs[site];
    int bondSum = twiceBondSums[site] + 2 * valence + 2 * implicitHs[site];
    for (int k = 0; k < neighbors[site].length; k++) {
      int other = neighbors[site][k];
      if (other < atomCount && siteType[other] == -1) {
        bondSum += 2 * workGraph.getBond(bondIndex[site][other]).getType();
      }
    }
    if (bondSum < 8) {
      return true;
    }
    if (bondSum == 8 && charges[site] > 1) {
      return true;
    }
    return false;
  }

  /**
   * Donors become every radical atom plus the old donors, in atom order; acceptors keep their
   * order but drop any radical atom that is also a donor.
   */
  private void collectRadicalDonors() {
    int[] found = new int[atomCount];
    int count = 0;
    for (int index = 0; index < atomCount; index++) {
      if (radicals[index] != 0) {
        found[count] = index;
        count++;
      } else if (isDonor(index)) {
        found[count] = index;
        count++;
      }
    }
    donorCount = count;
    donors = new int[donorCount];
    for (int index = 0; index < donorCount; index++) {
      donors[index] = found[index];
    }
    int[] foundAcceptors = new int[atomCount];
    int acceptorFound = 0;
    for (int index = 0; index < atomCount; index++) {
      if (radicals[index] != 0) {
        if (isAcceptor(index) && !isDonor(index)) {
          foundAcceptors[acceptorFound] = index;
          acceptorFound++;
        }
      } else if (isAcceptor(index)) {
        foundAcceptors[acceptorFound] = index;
        acceptorFound++;
      }
    }
    acceptorCount = acceptorFound;
    acceptors = new int[acceptorCount];
    for (int index = 0; index < acceptorCount; index++) {
      acceptors[index] = foundAcceptors[index];
    }
  }

  /**
   * Rebuilds the donors in atom order from the old donors plus the non-acceptor atoms with a
   * nonzero lone-pair count, except those of atom group 1400.
   */
  private void collectLonePairDonors() {
    int[] found = new int[atomCount];
    int count = 0;
    for (int index = 0; index < atomCount; index++) {
      if (isDonor(index)) {
        found[count] = index;
        count++;
      } else if (lonePairs[index] != 0 && !isAcceptor(index)) {
        int atomType = interaction.chargeModel.atomGroup[index];
        if (atomType != 1400) {
          found[count] = index;
          count++;
        }
      }
    }
    donorCount = count;
    donors = new int[donorCount];
    for (int index = 0; index < donorCount; index++) {
      donors[index] = found[index];
    }
  }

  private void readCharges() {
    charges = new int[atomCount];
    for (int index = 0; index < atomCount; index++) {
      charges[index] = atoms[index].getCharge();
    }
  }

  /**
   * Charge mode needs a negatively charged site and a positively charged site with a multiple or
   * aromatic bond, each having a conjugable neighbour and being a donor or acceptor. allowCharges
   * set to false turns it off, and ionization mode always turns it on. For example, an anion with
   * no matching cation keeps it off.
   */
  private void computeChargeMode() {
    chargeMode = false;
    boolean negativeFound = false;
    boolean positiveFound = false;
    for (int index = 0; index < atomCount; index++) {
      if (charges[index] != 0 && hasChargedNeighbor(index) && (isDonor(index) || isAcceptor(index))) {
        chargeMode = true;
        if (charges[index] < 0) {
          negativeFound = true;
        } else if (charges[index] > 0 && hasDoubleBondNeighbor(index)) {
          positiveFound = true;
        }
      }
    }
    if (!allowCharges) {
      chargeMode = false;
    }
    if (!positiveFound || !negativeFound) {
      chargeMode = false;
    }
    if (ionizationMode) {
      chargeMode = true;
    }
  }

  /**
   * True when any heavy neighbour is joined by an order above 1 or is aromatic; hydrogen entries
   * are skipped.
   */
  private boolean hasDoubleBondNeighbor(int site) {
    for (int k = 0; k < neighbors[site].length; k++) {
      int other = neighbors[site][k];
      if (other < atomCount) {
        if (workGraph.getBond(bondIndex[site][other]).getType() > 1) {
          return true;
        }
        if (isAromatic(other)) {
          return true;
        }
      }
    }
    return false;
  }

  // true if a neighbour can take part in conjugation
  private boolean hasChargedNeighbor(int site) {
    for (int k = 0; k < neighbors[site].length; k++) {
      int other = neighbors[site][k];
      if (other < atomCount && siteType[other] == 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Donors fill positions 0 to donorCount - 1 and acceptors follow, so a site index below
   * donorCount always means a donor.
   */
  private void buildSiteList() {
    int index = 0;
    int second = 0;
    sites = new int[donorCount + acceptorCount];
    for (; index < donorCount; index++) {
      sites[index] = donors[index];
    }
    while (index < donorCount + acceptorCount) {
      sites[index] = acceptors[second];
      index++;
      second++;
    }
  }

  private void readImplicitHs() {
    implicitHs = new int[atomCount];
    for (int site = 0; site < atomCount; site++) {
      implicitHs[site] = atoms[site].getImplicitHcount();
    }
  }

  /**
   * Starts from the atom's twicesumbonds value and removes twice each bond to a non-conjugable
   * heavy neighbour; checkStateTotals compares half of it with the sum of state bond orders, which
   * leave those neighbours out as well.
   */
  private void computeBondSums() {
    twiceBondSums = new int[atomCount];
    for (int index = 0; index < atomCount; index++) {
      if (siteType[index] != -1) {
        twiceBondSums[index] = atoms[index].twicesumbonds(false, false);
        for (int k = 0; k < neighbors[index].length; k++) {
          int other = neighbors[index][k];
          if (other < atomCount && siteType[other] == -1) {
            int type = workGraph.getBond(bondIndex[index][other]).getType();
            twiceBondSums[index] -= 2 * type;
          }
        }
      } else {
        twiceBondSums[index] = 0;
      }
    }
  }

  /**
   * Neighbour-table length minus implicit hydrogens; the aromatic ring rules look for the values 2
   * and 3.
   */
  private void computeFreeValences() {
    freeValences = new int[atomCount];
    for (int index = 0; index < atomCount; index++) {
      freeValences[index] = neighbors[index].length - atoms[index].getImplicitHcount();
    }
  }

  private void readAtomicNumbers() {
    atomicNumbers = new int[atomCount];
    for (int index = 0; index < atomCount; index++) {
      atomicNumbers[index] = atoms[index].getAtno();
    }
  }

  private void readMasses() {
    masses = new double[atomCount];
    for (int index = 0; index < atomCount; index++) {
      masses[index] = atoms[index].getMass();
    }
  }

  /**
   * Records aromaticity while workGraph still has aromatic bonds; prepareGraph dearomatizes right
   * after, so all later code relies on these flags.
   */
  private void readAromaticFlags() {
    aromaticFlag = new int[atomCount];
    for (int index = 0; index < atomCount; index++) {
      if (workGraph.getAtom(index).hasAromaticBond()) {
        aromaticFlag[index] = 1;
      }
    }
  }

  /**
   * Counts first so that each row has exactly the conjugable-neighbour length, then stores the
   * orders in neighbour order.
   */
  private void buildBondTypes() {
    bondTypes = new int[atomCount][];
    for (int index = 0; index < atomCount; index++) {
      int count = 0;
      for (int k = 0; k < neighbors[index].length; k++) {
        if (neighbors[index][k] < atomCount && siteType[neighbors[index][k]] != -1) {
          count++;
        }
      }
      bondTypes[index] = new int[count];
      int second = 0;
      for (int k = 0; k < neighbors[index].length; k++) {
        int other = neighbors[index][k];
        if (other < atomCount && siteType[other] != -1) {
          bondTypes[index][second] = workGraph.getBond(bondIndex[index][other]).getType();
          second++;
        }
      }
    }
  }

  /**
   * The array returned by the lone-pair module's callback replaces the one allocated here; its
   * entries are per atom.
   */
  private void readLonePairs() {
    lonePairs = new int[atomCount];
    lonePairCounter = new LonePairCounter();
    lonePairs = (int[]) lonePairCounter.callback("getLonePairCount", workGraph);
  }

  /**
   * Maps each atom's radical code to a radical count (codes 1, 2 and 3 give 1, 2 and 3; codes 6
   * and 10 give 2; codes 7 and 11 give 3; any other code gives 0) and turns on radical mode if any
   * count is nonzero. Atoms with atomic number 111 stay at 0.
   */
  private void computeRadicals() {
    radicalMode = false;
    radicals = new int[atomCount];
    for (int index = 0; index < atomCount; index++) {
      if (atomicNumbers[index] != 111) {
        int radicalValue;
        switch (atoms[index].getRadical()) {
          case 1:
            radicalValue = 1;
            break;
          case 2:
            radicalValue = 2;
            break;
          case 3:
            radicalValue = 3;
            break;
          case 6:
            radicalValue = 2;
            break;
          case 7:
            radicalValue = 3;
            break;
          case 10:
            radicalValue = 2;
            break;
          case 11:
            radicalValue = 3;
            break;
          default:
            radicalValue = 0;
            break;
        }
        if (radicalValue != 0) {
          radicalMode = true;
        }
        radicals[index] = radicalValue;
      }
    }
  }

  /**
   * Puts the search flags into their phase-1 setting.
   */
  private void resetSearchFlags() {
    searchAll = true;
    phaseTwo = false;
    phaseDone = false;
    searchPhase = 1;
  }

  /**
   * Phase 1 tries every donor-to-acceptor pair, and in charge or radical mode also acceptor to
   * donor. Then, with phaseDone set, it tries donor pairs and acceptor pairs, in both directions
   * in charge or radical mode and in one direction otherwise. Each trySearchPath call may add
   * states at row resultCount.
   */
  private void searchDonorAcceptorPaths() {
    resetSearchFlags();
    for (int donor = 0; donor < donorCount && !donorsExhausted; donor++) {
      for (int acceptorIndex = 0; acceptorIndex < acceptorCount && !donorsExhausted; acceptorIndex++) {
        int acceptor = acceptors[acceptorIndex];
        trySearchPath(donors[donor], acceptor);
        if (chargeMode || radicalMode) {
          int donorSite = donors[donor];
          trySearchPath(acceptors[acceptorIndex], donorSite);
        }
      }
    }
    phaseDone = true;
    // From here on isPathStartValid no longer checks the end's path bond.
    for (int donor = 0; donor < donorCount - 1 && !donorsExhausted; donor++) {
      for (int other = donor + 1; other < donorCount && !donorsExhausted; other++) {
        int otherDonor = donors[other];
        trySearchPath(donors[donor], otherDonor);
        if (chargeMode || radicalMode) {
          int donorSite = donors[donor];
          trySearchPath(donors[other], donorSite);
        }
      }
    }
    for (int acceptorIndex = 0; acceptorIndex < acceptorCount - 1 && !donorsExhausted; acceptorIndex++) {
      for (int other = acceptorIndex + 1; other < acceptorCount && !donorsExhausted; other++) {
        int otherAcceptor = acceptors[other];
        trySearchPath(acceptors[acceptorIndex], otherAcceptor);
        if (chargeMode || radicalMode) {
          int acceptorSite = acceptors[acceptorIndex];
          trySearchPath(acceptors[other], acceptorSite);
        }
      }
    }
    // With at least one state found, the stored paths are doubled with their reversed copies, so
    // that phase 3 can replay each of them in both directions.
    if (resultCount != 0 && !donorsExhausted) {
      recordPathResults(pathResultCount);
    }
  }

  /**
   * Fills the start-side slots for a transfer whose giving atom is site, the last path atom. A
   * radical start whose end bond (first to second atom) is multiple gets 1 in slot 0, and any
   * radical start gets 8 in slot 4. Plain mode sets slot 0 to 3 for a saturated start with
   * hydrogens. Charge or radical mode sets slot 0 to 3, 2 or 6 from the start's charge, saturation
   * and path bond. Ionization mode reads five slots and fills 3, 2 and 6 independently, so one
   * path can give several states.
   */
  private void assignPathTypes(int site, int pathIndex) {
    pathFlags = new int[5];
    for (int k = 0; k < 5; k++) {
      pathFlags[k] = -1;
    }
    // secondLast is the start's neighbour on the path; first and second form the end's path bond.
    int secondLast = paths[pathIndex][paths[pathIndex].length - 2];
    int first = paths[pathIndex][0];
    int second = paths[pathIndex][1];
    int freeValence = getFreeValence(site);
    hasAnionPath = false;
    flagCount = 1;
    if (radicalMode && getRadicalValue(site) > 0) {
      pathFlags[4] = 8;
      if (getBondOrder(first, second) > 1) {
        pathFlags[0] = 1;
      }
    }
    if (ionizationMode) {
      flagCount = 5;
      int charge = getCharge(site);
      int bondOrder = getCurrentBondOrder(site, secondLast);
      if (freeValence > 0) {
        pathFlags[1] = 3;
      }
      if (charge < 0) {
        if (freeValence > 0) {
          pathFlags[1] = 3;
        } else if (bondOrder > 1) {
          pathFlags[2] = 2;
          if (pathFlags[0] == 1) {
            pathFlags[3] = 6;
          }
        }
      }
      if (bondOrder > 1) {
        if (charge == 0 || charge > 0) {
          pathFlags[2] = 2;
        }
        if (pathFlags[0] == 1) {
          pathFlags[3] = 6;
        }
      }
      if (charge == 0) {
        if (isSaturated(site)) {
          if (atomicNumbers[site] != 6 && freeValence > 0) {
            pathFlags[1] = 3;
          }
        } else if (bondOrder > 1) {
          pathFlags[2] = 2;
        }
      }
    } else if (!chargeMode && !radicalMode) {
      // For path [O, C, N], an amide nitrogen with one hydrogen, single bonds only and a lone pair
      // is saturated, is not carbon and has free valence and a hydrogen, so slot 0 becomes 3; a
      // saturated carbon with hydrogens would also set hasAnionPath.
      if (isSaturated(site)) {
        if (atomicNumbers[site] == 6 && getValence(site) != 0) {
          hasAnionPath = true;
          pathFlags[0] = 3;
        } else if (freeValence > 0 && getValence(site) != 0) {
          pathFlags[0] = 3;
        }
      }
    } else {
      int charge = getCharge(site);
      int bondOrder = getBondOrder(site, secondLast);
      if (pathFlags[0] != 1) {
        if (charge < 0) {
          if (freeValence != 0) {
            if (isChargeFree(site)) {
              pathFlags[0] = 3;
            } else if (bondOrder > 1) {
              pathFlags[0] = 2;
            }
          } else if (bondOrder > 1) {
            pathFlags[0] = 2;
          }
        } else if (charge == 0) {
          if (isSaturated(site)) {
            if (atomicNumbers[site] == 6 && getValence(site) != 0) {
              hasAnionPath = true;
              pathFlags[0] = 3;
            } else if (freeValence > 0) {
              pathFlags[0] = 3;
            }
          } else if (bondOrder > 1) {
            pathFlags[0] = 2;
          }
        }
      } else if (bondOrder > 1 && site == second) {
        pathFlags[0] = 6;
      }
    }
  }

  /**
   * False only for an aromatic atom that has a multiple bond; saturated atoms and non-aromatic
   * atoms count as free.
   */
  private boolean isChargeFree(int site) {
    if (isAromatic(site) && !isSaturated(site)) {
      return false;
    }
    return true;
  }

  // true if the current transfer moves a hydrogen between the path ends
  private boolean canStopSearch(int site) {
    // Never true in ionization mode. Otherwise true when the start is a saturated carbon with
    // hydrogens (hasAnionPath), or for type 3 with subtype 3 when the start is not negative and
    // has hydrogens. Every caller passes the start, the last path atom.
    if (!ionizationMode) {
      if (hasAnionPath) {
        return true;
      }
      if (pathType == 3 && pathSubtype == 3) {
        if (getCharge(site) < 0) {
          return false;
        }
        if (getValence(site) != 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Picks the end-side subtype for site, the receiving end (path element 0). It is 3 when the
   * end's path bond is multiple, and 4 when the end has no lone pair or radical and room below its
   * octet. A positive end with a multiple path bond gets 4 or 5 by saturation, or -2 on a two-atom
   * path. The chosen value is then copied into each start slot, with the adjustments below.
   */
  private void assignPathFlags(int site, int pathIndex) {
    int second = paths[pathIndex][1];
    int last = paths[pathIndex][paths[pathIndex].length - 1];
    flags = new int[5];
    for (int k = 0; k < 5; k++) {
      flags[k] = -1;
    }
    int endType = -1;
    boolean assigned = false;
    int reversed = -2;
    boolean hasRadical = false;
    if (!chargeMode && !radicalMode) {
      if (getBondOrder(site, second) > 1) {
        endType = 3;
        assigned = true;
      } else if (isNeutralEndpoint(site, pathIndex)) {
        endType = 4;
        assigned = true;
      }
    } else {
      if (getRadicalValue(site) > 0) {
        hasRadical = true;
      }
      if (getCharge(site) > 0) {
        if (getBondOrder(site, second) > 1) {
          if (last == second) {
            endType = reversed;
            assigned = true;
          } else {
            if (isSaturated(site)) {
              endType = 4;
            } else {
              endType = 5;
            }
            assigned = true;
          }
        } else {
          endType = 4;
          assigned = true;
        }
      } else if (getBondOrder(site, second) > 1) {
        endType = 3;
        assigned = true;
      } else if (isNeutralEndpoint(site, pathIndex)) {
        endType = 4;
        assigned = true;
      }
    }
    // With no rule matching, 3 is the default.
    if (!assigned) {
      endType = 3;
    }
    // Type 8 survives only on a two-atom path to a radical end, and type 6 only on a two-atom
    // path; against a -2 end, type 3 becomes 4 and any other type becomes 5. endType only ever
    // holds 3, 4, 5 or -2, so a type-1 slot on a two-atom path is always cleared.
    for (int slot = 0; slot < flagCount; slot++) {
      if (pathFlags[slot] == 8) {
        if (last == second && hasRadical) {
          flags[slot] = 8;
        } else {
          pathFlags[slot] = -1;
        }
      } else if (pathFlags[slot] == 3 && endType == reversed) {
        flags[slot] = 4;
      } else if (pathFlags[slot] == 6) {
        if (last == second) {
          flags[slot] = 6;
        } else {
          pathFlags[slot] = -1;
        }
      } else if (endType == reversed) {
        flags[slot] = 5;
      } else {
        flags[slot] = endType;
      }
      if (pathFlags[slot] == 1 && last == second && endType != 1) {
        pathFlags[slot] = -1;
        flags[slot] = -1;
      }
    }
  }

  /**
   * True when the site has no lone pair and no radical and countValenceBonds stays under the octet
   * limit of canHoldCharge.
   */
  private boolean isNeutralEndpoint(int site, int pathIndex) {
    if (getFreeValence(site) == 0 && getRadicalValue(site) == 0 && canHoldCharge(site, countValenceBonds(site, pathIndex))) {
      return true;
    }
    return false;
  }

  /**
   * Electron count from the phase-dependent bond sum and hydrogen count plus the bonds to
   * non-conjugable neighbours, all doubled. For example, a carbon with a bond sum of 3 and no
   * hydrogen gives 6, which canHoldCharge accepts.
   */
  private int countValenceBonds(int site, int pathIndex) {
    int total = 2 * getBondSum(site) + 2 * getValence(site);
    for (int k = 0; k < neighbors[site].length; k++) {
      int neighbor = neighbors[site][k];
      if (neighbor < atomCount && siteType[neighbor] == -1) {
        total += 2 * workGraph.getBond(bondIndex[site][neighbor]).getType();
      }
    }
    return total;
  }

  // electrons around the site in the given state
  private int countStateElectrons(int site, int state) {
    // Returns -1 for an atom that is not a site. The bond sum comes from bondSumTable, which is
    // indexed by atom; hydrogens, lone pairs, radicals and unpaired counts come from rows indexed
    // by site index, with radicals read only in radical mode and unpaired counts only in charge or
    // radical mode.
    int atomIndex = findSiteIndex(site);
    if (atomIndex == -1) {
      return -1;
    }
    int radicalCount = 0;
    int unpaired = 0;
    if (radicalMode) {
      radicalCount = radicalTable[state][atomIndex];
    }
    if (chargeMode || radicalMode) {
      unpaired = lonePairTable[state][atomIndex];
    }
    int pairs = valenceTable[state][atomIndex];
    int total = 2 * bondSumTable[state][site] + 2 * hydrogenTable[state][atomIndex];
    for (int k = 0; k < neighbors[site].length; k++) {
      int neighbor = neighbors[site][k];
      if (neighbor < atomCount && siteType[neighbor] == -1) {
        total += 2 * workGraph.getBond(bondIndex[site][neighbor]).getType();
      }
    }
    return total + (radicalCount + 2 * pairs + unpaired);
  }

  /**
   * Octet limit: atoms up to neon must stay below 8 electrons and heavier atoms below 12.
   */
  private boolean canHoldCharge(int site, int value) {
    if (atomicNumbers[site] <= 10) {
      if (value < 8) {
        return true;
      }
    } else if (value < 12) {
      return true;
    }
    return false;
  }

  /**
   * Sites off the state's path and radical sites pass. Atoms up to neon pass with exactly 8
   * electrons, or with fewer only if they are carbon; heavier atoms pass with any even count. For
   * example, a neutral nitrogen left with 6 fails and a sulfur with 10 passes.
   */
  private boolean isValenceAcceptable(int siteIndex, int state) {
    int site = getSiteAtom(siteIndex);
    if (!isOnPath(site, state)) {
      return true;
    }
    if (radicalMode && getRadicalValue(site) > 0) {
      return true;
    }
    int electrons = countStateElectrons(site, state);
    if (atomicNumbers[site] <= 10) {
      if (electrons == 8) {
        return true;
      }
      if (electrons < 8) {
        if (atomicNumbers[site] == 6) {
          return true;
        }
        return false;
      }
    } else if (!isOdd(electrons)) {
      return true;
    }
    return false;
  }

  /**
   * Turns a traced path into one or more states. The candidate row resultCount gets the end mark
   * +1 and the start mark -1, the type slots are computed once, and each slot with a type builds
   * bonds and checks totals; an accepted slot advances resultCount, and the marks are applied
   * again on the new row for the next slot. The path is saved for phase 3 once if no slot was
   * accepted, and also after an accepted one in charge or radical mode; a refused transfer saves
   * it at once.
   */
  private void extendPath(int start, int end, int sourcePath) {
    int state = resultCount;
    int endIndex = findSiteIndex(end);
    int startIndex = findSiteIndex(start);
    stateTable[state][endIndex] = 1;
    stateTable[state][startIndex] = -1;
    boolean candidateRecorded = false;
    boolean added = false;
    assignPathTypes(start, state);
    assignPathFlags(end, state);
    pathAdded = false;
    pathSubtype = -1;
    pathType = -1;
    if (isTransferAllowed(start, end, state)) {
      for (int slot = 0; slot < flagCount && !donorsExhausted; slot++) {
        pathType = pathFlags[slot];
        pathSubtype = flags[slot];
        pathPending = false;
        pathAdded = false;
        if (pathType != -1) {
          // For the first slot, target and source are the same row and copyPath does nothing;
          // later rows get a copy of the path.
          copyPath(state, sourcePath);
          // Needs siteInfo from the breadth-first search that was just run for this path.
          buildStateNeighbors(state);
          if (checkStateTotals(state)) {
            recordPath(state, start, end);
          }
        }
        if (!pathAdded && !candidateRecorded) {
          pathPending = true;
          recordCandidate(start, end, state);
          candidateRecorded = true;
        }
        if (pathAdded) {
          added = true;
          if (!candidateRecorded && (chargeMode || radicalMode)) {
            pathPending = true;
            recordCandidate(start, end, state);
            candidateRecorded = true;
          }
          state = resultCount;
          stateTable[state][endIndex] = 1;
          stateTable[state][startIndex] = -1;
        }
      }
      // The row prepared for a further slot but not used is cleared, so the next candidate starts
      // with zero marks.
      clearStateRow(state);
    } else {
      clearStateRow(state);
      pathPending = true;
      recordCandidate(start, end, state);
    }
    // Two rows are kept free at the end of the tables.
    if (resultCount >= pathLimit - 2) {
      donorsExhausted = true;
    }
    // pathAdded is reset for each slot, so it is restored here to report whether any slot
    // succeeded, which processPath reads.
    if (added) {
      pathAdded = true;
    }
  }

  /**
   * Copies only into an empty row; a path already in target is kept.
   */
  private void copyPath(int target, int source) {
    if (paths[target] == null) {
      int length = paths[source].length;
      paths[target] = new int[length];
      for (int k = 0; k < length; k++) {
        paths[target][k] = paths[source][k];
      }
    }
  }

  /**
   * Builds the charge row (in charge mode), hydrogen row and lone-pair rows of the new state, runs
   * checkPruning if enabled, and counts the state only if it passed and matches neither an earlier
   * state nor the input. recordValenceRows resets pruned first, so a failed electron assignment at
   * either end also rejects the state.
   */
  private void recordPath(int state, int start, int end) {
    if (chargeMode) {
      recordChargeRow(state);
    }
    recordHydrogenRow(state);
    recordValenceRows(state);
    if (ionizationMode) {
      // Pruning checks run only with keepCharges in ionization mode, or with calcHydrogens
      // otherwise.
      if (keepCharges && !pruned) {
        checkPruning(state);
      }
    } else if (calcHydrogens && !pruned) {
      checkPruning(state);
    }
    if (!pruned && !isPathAlreadyKnown(state)) {
      resultCount++;
      pathAdded = true;
    }
  }

  /**
   * Sets pruned when any whole-state rule fails, then scans the sites until one fails a per-site
   * rule; pruned is never cleared here, so earlier failures stand.
   */
  private void checkPruning(int state) {
    int total = donorCount + acceptorCount;
    if (hasExtraRadicals(state)) {
      pruned = true;
    }
    // The aromatic rule is skipped in ionization mode.
    if (!ionizationMode && hasBadAromaticAtom(state)) {
      pruned = true;
    }
    if (hasExcessiveCharge(state)) {
      pruned = true;
    }
    if (hasBadBridge(state)) {
      pruned = true;
    }
    for (int site = 0; site < total && !pruned; site++) {
      if (!isValenceAcceptable(site, state)) {
        pruned = true;
      }
      if (hasAdjacentLikeCharges(site, state)) {
        pruned = true;
      }
      if (hasAdjacentCarbonCharges(site, state)) {
        pruned = true;
      }
      if (isUnfavoredChargeTransfer(site, state)) {
        pruned = true;
      }
    }
  }

  /**
   * Rejects a state that leaves an aromatic carbon neutral with no double bond to an aromatic
   * neighbour and none to a more electronegative non-aromatic neighbour. It also rejects one that
   * leaves an aromatic nitrogen with no lone pair, no negative charge and no aromatic double bond,
   * unless isTerminalSite holds.
   */
  private boolean hasBadAromaticAtom(int state) {
    for (int site = 0; site < atomCount; site++) {
      if (stateNeighbors[state][site] != null && isAromatic(site)) {
        if (atomicNumbers[site] == 6) {
          if (getChargeValue(site, state) == 0 && !hasAromaticDoubleBond(site, state)
              && !hasMoreElectronegativeDoublePartner(site, state)) {
            return true;
          }
        } else if (atomicNumbers[site] == 7) {
          if (getPathChargeAt(site, state) == 0 && getChargeValue(site, state) >= 0
              && !hasAromaticDoubleBond(site, state) && !isTerminalSite(site, state)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private boolean hasAromaticDoubleBond(int site, int state) {
    for (int k = 0; k < stateNeighbors[state][site].length; k++) {
      int neighbor = stateNeighbors[state][site][k];
      if (stateBonds[state][site][k] == 2 && isAromatic(neighbor)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares the electronegativity values from MolAtom across each double bond to a non-aromatic
   * neighbour.
   */
  private boolean hasMoreElectronegativeDoublePartner(int site, int state) {
    for (int k = 0; k < stateNeighbors[state][site].length; k++) {
      int neighbor = stateNeighbors[state][site][k];
      if (stateBonds[state][site][k] == 2 && !isAromatic(neighbor)) {
        int siteElectroneg = MolAtom.electronegOf(atomicNumbers[site]);
        if (MolAtom.electronegOf(atomicNumbers[neighbor]) > siteElectroneg) {
          return true;
        }
      }
    }
    return false;
  }

  // single bonds only and a positive charge
  private boolean isTerminalSite(int site, int state) {
    // Bonds to hydrogens are skipped; for an atom the state does not cover, getStateBondOrder
    // falls back to the input orders.
    for (int k = 0; k < neighbors[site].length; k++) {
      int neighbor = neighbors[site][k];
      if (neighbor < atomCount && getStateBondOrder(site, neighbor, state) != 1) {
        return false;
      }
    }
    if (getChargeValue(site, state) > 0) {
      return true;
    }
    return false;
  }

  /**
   * Rejects any site up to neon that carries a charge of magnitude 2 or more.
   */
  private boolean hasExcessiveCharge(int state) {
    int total = donorCount + acceptorCount;
    for (int index = 0; index < total; index++) {
      int site = getSiteAtom(index);
      if (atomicNumbers[site] <= 10) {
        int chargeValue = getChargeValue(site, state);
        if (chargeValue >= 2 || chargeValue <= -2) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Rejects a functional-group site with two or more multiple bonds to functional-group
   * neighbours; sites the state does not cover are skipped.
   */
  private boolean hasBadBridge(int state) {
    int total = donorCount + acceptorCount;
    for (int index = 0; index < total; index++) {
      int site = getSiteAtom(index);
      int bridgeCount = 0;
      if (interaction.chargeModel.inFunctionalGroup[site] && stateNeighbors[state][site] != null) {
        for (int k = 0; k < neighbors[site].length; k++) {
          int neighbor = neighbors[site][k];
          if (neighbor < atomCount && interaction.chargeModel.inFunctionalGroup[neighbor]
              && getStateBondOrder(site, neighbor, state) >= 2) {
            bridgeCount++;
          }
        }
        if (bridgeCount >= 2) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * In radical mode, rejects a state whose summed radical and unpaired counts over the sites
   * exceed the input radical total.
   */
  private boolean hasExtraRadicals(int state) {
    if (radicalMode) {
      int total = donorCount + acceptorCount;
      int sumValue = 0;
      int sumRadicals = 0;
      for (int index = 0; index < total; index++) {
        int site = getSiteAtom(index);
        sumValue += getRadicalAt(site, state) + lonePairTable[state][index];
        sumRadicals += radicals[site];
      }
      if (sumValue > sumRadicals) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Rejects a charged site next to an atom of the same sign; neighbours that are not sites use
   * their input charge.
   */
  private boolean hasAdjacentLikeCharges(int site, int state) {
    int siteAtom = getSiteAtom(site);
    int charge = getChargeValue(siteAtom, state);
    if (charge == 0) {
      return false;
    }
    for (int k = 0; k < neighbors[siteAtom].length; k++) {
      int neighbor = neighbors[siteAtom][k];
      if (neighbor < atomCount) {
        int neighborCharge = getChargeValue(neighbor, state);
        if (charge < 0 && neighborCharge < 0 || charge > 0 && neighborCharge > 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Rejects a charged carbon site next to a carbon carrying a different nonzero charge, such as a
   * cation beside an anion.
   */
  private boolean hasAdjacentCarbonCharges(int site, int state) {
    int siteAtom = getSiteAtom(site);
    int charge = getChargeValue(siteAtom, state);
    if (charge == 0) {
      return false;
    }
    for (int k = 0; k < neighbors[siteAtom].length; k++) {
      int neighbor = neighbors[siteAtom][k];
      if (neighbor < atomCount) {
        int neighborCharge = getChargeValue(neighbor, state);
        if (charge != neighborCharge && neighborCharge != 0 && atomicNumbers[siteAtom] == 6
            && atomicNumbers[siteAtom] == atomicNumbers[neighbor]) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * In phase 2 it always answers true, so whenever checkPruning reaches the site loop for a
   * combined state, that state is pruned. Otherwise, when both path ends are charged and the slot
   * is type 2 with subtype 3, the transfer is refused unless the end (element 0) is more
   * electronegative than the start. The site argument does not change the answer.
   */
  private boolean isUnfavoredChargeTransfer(int site, int state) {
    if (searchPhase == 2) {
      return true;
    }
    int length = paths[state].length;
    int last = paths[state][length - 1];
    int first = paths[state][0];
    int chargeLast = getChargeValue(last, state);
    int chargeFirst = getChargeValue(first, state);
    if (chargeLast != 0 && chargeFirst != 0 && pathType == 2 && pathSubtype == 3) {
      int firstElectroneg = MolAtom.electronegOf(atomicNumbers[first]);
      int lastElectroneg = MolAtom.electronegOf(atomicNumbers[last]);
      if (firstElectroneg < lastElectroneg) {
        return true;
      }
      if (firstElectroneg == lastElectroneg) {
        return true;
      }
    }
    return false;
  }

  // stores the reversed copies of the first recorded paths
  private void recordPathResults(int limit) {
    // limit is the count at call time, so only the original paths are reversed and appended after
    // them; a path [a, b, c] gains the copy [c, b, a].
    for (int index = 0; index < limit && !donorsExhausted; index++) {
      int length = pathResults[index].length;
      pathResults[pathResultCount] = new int[length];
      for (int k = 0; k < length; k++) {
        pathResults[pathResultCount][k] = pathResults[index][length - 1 - k];
      }
      pathResultCount++;
      if (pathResultCount >= pathLimit - 2) {
        donorsExhausted = true;
      }
    }
  }

  /**
   * Phase 2 merges pairs of existing states whose site marks do not clash into new states. The
   * first round tries all ordered pairs; each later round pairs every state only with those added
   * in the previous round, and rounds stop when one adds nothing. For example, if phase 1 gives
   * rows 0 to 2 and round one adds rows 3 and 4, round two tries first 0 to 4 against second 3 and
   * 4.
   */
  private void searchCharged() {
    searchPhase = 2;
    if (this.resultCount != 0) {
      searchAll = false;
      int count = this.resultCount;
      boolean again = true;
      int previous = 0;
      while (again && !donorsExhausted) {
        boolean added = false;
        for (int first = 0; first < count && !donorsExhausted; first++) {
          for (int second = previous; second < count && !donorsExhausted; second++) {
            if (first != second) {
              // currentPath and otherPath tell the phase-2 getters which two rows to read.
              currentPath = first;
              otherPath = second;
              if (canCombine(first, second)) {
                combineStates(first, second);
                // combineStates leaves pruned set when a check fails; only a passing combination
                // advances resultCount.
                if (!pruned) {
                  this.resultCount++;
                  if (this.resultCount > pathLimit - 2) {
                    donorsExhausted = true;
                  }
                  added = true;
                }
              }
            }
          }
        }
        if (!added) {
          again = false;
          continue;
        }
        previous = count;
        count = this.resultCount;
      }
    }
  }

  /**
   * Phase 3 replays every stored path on top of every state, with phaseTwo set so that bond orders
   * come from the base state; passes repeat while the last pass added a state. With no states it
   * does nothing.
   */
  private void searchRemaining() {
    phaseTwo = true;
    searchAll = true;
    searchPhase = 3;
    needRepeat = true;
    if (resultCount == 0) {
      needRepeat = false;
    }
    while (needRepeat) {
      needRepeat = false;
      for (int index = 0; index < pathResultCount && !donorsExhausted; index++) {
        extendRemaining(index, resultCount);
      }
    }
  }

  /**
   * Builds candidates starting at row resultCount. For each base state the path can be applied to,
   * each typed slot copies the base's atoms, reassigns bonds and checks totals. An accepted state
   * keeps its row and the path is loaded into the next one; a rejected state's row is cleared and
   * loaded again. resultCount changes only at the end, so the range of bases stays fixed, while
   * isPathAlreadyKnown still compares against the rows added in this call.
   */
  private void extendRemaining(int pathIndex, int state) {
    loadPathResult(pathIndex, state);
    for (int base = 0; base < resultCount && !donorsExhausted; base++) {
      if (tryExtendPathRemaining(pathIndex, base, state)) {
        for (int slot = 0; slot < flagCount && !donorsExhausted; slot++) {
          pathType = pathFlags[slot];
          pathSubtype = flags[slot];
          if (pathType != -1) {
            copyStateRowTo(base, state);
            if (!pruned) {
              resetStateBonds(state);
              assignPathBonds(state);
              if (checkStateTotals(state)) {
                finishPath(base, state);
                if (!pruned && !isPathAlreadyKnown(state)) {
                  state++;
                  if (state < pathLimit - 2) {
                    loadPathResult(pathIndex, state);
                    needRepeat = true;
                  } else {
                    needRepeat = false;
                    donorsExhausted = true;
                  }
                } else {
                  // finishPath merged the base marks into this row, so they are cleared before the
                  // path is loaded again.
                  clearStateRow(state);
                  loadPathResult(pathIndex, state);
                }
              }
            }
          }
        }
      }
    }
    // The last prepared row is never accepted, so it is cleared.
    clearStateRow(state);
    resultCount = state;
  }

  /**
   * Prints one stored path as atom indices on one line.
   */
  private void printPathResult(int index) {
    System.out.print(new StringBuffer().append("  NO= ").append(index).append("    ").toString());
    for (int k = 0; k < pathResults[index].length; k++) {
      System.out.print(new StringBuffer().append(pathResults[index][k]).append(" ").toString());
    }
    System.out.println();
  }

  /**
   * Derives the new state's rows from the base, optionally prunes, and then merges the base's site
   * marks into the new row, with the new path's marks taking precedence. The merge comes after the
   * checks, which read the base marks through currentPath.
   */
  private void finishPath(int base, int state) {
    if (chargeMode) {
      deriveChargeRow(base, state);
    }
    deriveHydrogenRow(base, state);
    recordValenceRows(state);
    if (ionizationMode) {
      if (keepCharges && !pruned) {
        checkPruning(state);
      }
    } else if (calcHydrogens && !pruned) {
      checkPruning(state);
    }
    mergeIntoSecond(base, state);
  }

  /**
   * Two states match when they cover the same atoms with equal neighbour counts and agree on
   * hydrogens, on charges in charge mode, on radicals in radical mode, and on every bond order
   * except bonds between two aromatic atoms, which may differ. A state equal to the input also
   * counts as known.
   */
  private boolean isPathAlreadyKnown(int state) {
    for (int earlier = 0; earlier < state; earlier++) {
      boolean differs = false;
      for (int site = 0; site < atomCount && !differs; site++) {
        if (stateBonds[state][site] != null) {
          if (stateBonds[earlier][site] != null) {
            int length = stateBonds[earlier][site].length;
            if (length == stateBonds[state][site].length) {
              if (chargeMode && getChargeValue(site, state) != getChargeValue(site, earlier)) {
                differs = true;
              }
              if (getHydrogenCount(site, state) != getHydrogenCount(site, earlier)) {
                differs = true;
              }
              if (radicalMode && getRadicalAt(site, state) != getRadicalAt(site, earlier)) {
                differs = true;
              }
              for (int k = 0; k < length && !differs; k++) {
                if (stateBonds[earlier][site][k] != stateBonds[state][site][k]) {
                  int neighbor = stateNeighbors[earlier][site][k];
                  if (!isAromatic(site) || !isAromatic(neighbor)) {
                    differs = true;
                  }
                }
              }
            }
          } else {
            differs = true;
          }
        } else if (stateBonds[earlier][site] != null) {
          differs = true;
        }
      }
      if (!differs) {
        return true;
      }
    }
    if (isSameAsInput(state)) {
      return true;
    }
    return false;
  }

  /**
   * True when every atom the state covers has the input bond count, charge, hydrogens, radical and
   * bond orders, again ignoring bonds between two aromatic atoms.
   */
  private boolean isSameAsInput(int state) {
    for (int site = 0; site < atomCount; site++) {
      if (stateBonds[state][site] != null) {
        int length = bondTypes[site].length;
        if (length != stateBonds[state][site].length) {
          return false;
        }
        if (charges[site] != getChargeValue(site, state)) {
          return false;
        }
        if (implicitHs[site] != getHydrogenCount(site, state)) {
          return false;
        }
        if (radicals[site] != getRadicalAt(site, state)) {
          return false;
        }
        for (int k = 0; k < length; k++) {
          if (bondTypes[site][k] != stateBonds[state][site][k]) {
            int neighbor = stateNeighbors[state][site][k];
            if (!isAromatic(site) || !isAromatic(neighbor)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Decides whether the stored path loaded in row state can be applied to base state base. The
   * transfer must be allowed with at least one typed slot, every inner acceptor must have a
   * multiple path bond in the base, no inner donor may sit between two single path bonds, and no
   * inner atom may hold an off-path multiple bond after a single path bond. The types are computed
   * with the start as the last path atom, as in extendPath.
   */
  private boolean tryExtendPathRemaining(int pathIndex, int base, int state) {
    // Sets currentPath so that the phase-3 getters and getBondOrder read the base state.
    currentPath = base;
    int first = paths[state][0];
    int last = paths[state][paths[state].length - 1];
    assignPathTypes(last, state);
    assignPathFlags(first, state);
    if (!isTransferAllowed(last, first, state)) {
      return false;
    }
    int typed = 0;
    for (int slot = 0; slot < flagCount; slot++) {
      if (flags[slot] != -1) {
        typed++;
      }
    }
    if (typed == 0) {
      return false;
    }
    int length = pathResults[pathIndex].length;
    boolean valid = true;
    for (int k = 1; k < length - 1 && valid; k++) {
      int node = pathResults[pathIndex][k];
      if (isAcceptor(node) && !isDoubleNode(node, state)) {
        valid = false;
      }
    }
    for (int k = 1; k < length - 1 && valid; k++) {
      int node = pathResults[pathIndex][k];
      if (isDonor(node) && isReversePathBridge(node, state)) {
        valid = false;
      }
    }
    for (int k = 1; k < length - 1 && valid; k++) {
      if (!isPathEndpointFree(pathResults[pathIndex][k], state)) {
        valid = false;
      }
    }
    return valid;
  }

  /**
   * False only when both path bonds of node are single; node must be an inner path atom so that
   * both neighbours exist.
   */
  private boolean isDoubleNode(int node, int state) {
    int prev = getPrevOnPath(node, state);
    int next = getNextOnPath(node, state);
    int prevBond = getBondOrder(node, prev);
    int nextBond = getBondOrder(node, next);
    if (prevBond == 1 && nextBond == 1) {
      return false;
    }
    return true;
  }

  /**
   * Exact opposite of isDoubleNode.
   */
  private boolean isReversePathBridge(int node, int state) {
    int prev = getPrevOnPath(node, state);
    int next = getNextOnPath(node, state);
    int prevBond = getBondOrder(node, prev);
    int nextBond = getBondOrder(node, next);
    if (prevBond == 1 && nextBond == 1) {
      return true;
    }
    return false;
  }

  /**
   * Used by the phase-3 ring rule for an aromatic donor: in charge mode a negative donor qualifies
   * and a positive one does not, a radical qualifies, and otherwise the donor qualifies only when
   * none of its bonds is multiple.
   */
  private boolean canPairRecheck(int site, int state) {
    if (chargeMode) {
      if (getCharge(site) < 0) {
        return true;
      }
      if (getCharge(site) > 0) {
        return false;
      }
    }
    if (getRadicalValue(site) > 0) {
      return true;
    }
    for (int k = 0; k < stateNeighbors[state][site].length; k++) {
      if (getBondOrder(stateNeighbors[state][site][k], site) > 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * In charge mode a positive site gives true and a negative one false; otherwise any multiple
   * bond gives true.
   */
  private boolean hasExcessCharge(int site, int state) {
    if (chargeMode) {
      if (getCharge(site) < 0) {
        return false;
      }
      if (getCharge(site) > 0) {
        return true;
      }
    }
    for (int k = 0; k < stateNeighbors[state][site].length; k++) {
      if (getBondOrder(stateNeighbors[state][site][k], site) > 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * For a site, returns the state's lone-pair row entry; for other atoms, the input lone pairs.
   */
  private int getPathChargeAt(int site, int state) {
    int atomIndex = findSiteIndex(site);
    if (atomIndex != -1) {
      return valenceTable[state][atomIndex];
    }
    return lonePairs[site];
  }

  private int getRadicalAt(int site, int state) {
    if (!radicalMode) {
      return radicals[site];
    }
    int atomIndex = findSiteIndex(site);
    if (atomIndex != -1) {
      return radicalTable[state][atomIndex];
    }
    return radicals[site];
  }

  /**
   * Phase 1 reads the input, phase 3 reads the base state currentPath, and phase 2 reads whichever
   * of the two combined states marks the site, currentPath first, falling back to the input.
   * getCharge, getValence and getBondSum follow the same pattern.
   */
  private int getRadicalValue(int site) {
    if (searchPhase == 1) {
      return radicals[site];
    }
    if (searchPhase == 3) {
      return getRadicalAt(site, currentPath);
    }
    if (searchPhase == 2) {
      int atomIndex = findSiteIndex(site);
      if (atomIndex != -1) {
        if (stateTable[currentPath][atomIndex] != 0) {
          return getRadicalAt(site, currentPath);
        }
        if (stateTable[otherPath][atomIndex] != 0) {
          return getRadicalAt(site, otherPath);
        }
      }
    }
    return radicals[site];
  }

  /**
   * Only charge mode keeps per-state charges; otherwise, and for atoms that are not sites, the
   * input charge is returned.
   */
  private int getChargeValue(int site, int state) {
    if (!chargeMode) {
      return charges[site];
    }
    int atomIndex = findSiteIndex(site);
    if (atomIndex != -1) {
      return chargeTable[state][atomIndex];
    }
    return charges[site];
  }

  private int getCharge(int site) {
    if (searchPhase == 1) {
      return charges[site];
    }
    if (searchPhase == 3) {
      return getChargeValue(site, currentPath);
    }
    if (searchPhase == 2) {
      int atomIndex = findSiteIndex(site);
      if (atomIndex != -1) {
        if (stateTable[currentPath][atomIndex] != 0) {
          return getChargeValue(site, currentPath);
        }
        if (stateTable[otherPath][atomIndex] != 0) {
          return getChargeValue(site, otherPath);
        }
      }
    }
    return charges[site];
  }

  /**
   * In ionization mode hydrogens never move, so the input count is returned.
   */
  private int getHydrogenCount(int site, int state) {
    if (ionizationMode) {
      return implicitHs[site];
    }
    int atomIndex = findSiteIndex(site);
    if (atomIndex != -1) {
      return hydrogenTable[state][atomIndex];
    }
    return implicitHs[site];
  }

  /**
   * Returns a hydrogen count: always the input value in ionization mode, otherwise chosen by phase
   * as in getRadicalValue.
   */
  private int getValence(int site) {
    if (ionizationMode) {
      return implicitHs[site];
    }
    if (searchPhase == 1) {
      return implicitHs[site];
    }
    if (searchPhase == 3) {
      return getHydrogenCount(site, currentPath);
    }
    if (searchPhase == 2) {
      int atomIndex = findSiteIndex(site);
      if (atomIndex != -1) {
        if (stateTable[currentPath][atomIndex] != 0) {
          return getHydrogenCount(site, currentPath);
        }
        if (stateTable[otherPath][atomIndex] != 0) {
          return getHydrogenCount(site, otherPath);
        }
      }
    }
    return implicitHs[site];
  }

  /**
   * Phase 1 halves the stored doubled sum; state lookups use bondSumTable, which is indexed by
   * atom.
   */
  private int getBondSum(int site) {
    if (searchPhase == 1) {
      return twiceBondSums[site] / 2;
    }
    if (searchPhase == 3) {
      return bondSumTable[currentPath][site];
    }
    if (searchPhase == 2) {
      int atomIndex = findSiteIndex(site);
      if (atomIndex != -1) {
        if (stateTable[currentPath][atomIndex] != 0) {
          return bondSumTable[currentPath][site];
        }
        if (stateTable[otherPath][atomIndex] != 0) {
          return bondSumTable[otherPath][site];
        }
      }
    }
    return twiceBondSums[site] / 2;
  }

  /**
   * Lone pairs by phase; in a state the count is the lone-pair row plus half the unpaired row, so
   * 1 pair and 2 unpaired give 2. Atoms that are not sites always use the input.
   */
  private int getFreeValence(int site) {
    int atomIndex = findSiteIndex(site);
    if (atomIndex == -1) {
      return lonePairs[site];
    }
    if (searchPhase == 1) {
      return lonePairs[site];
    }
    if (searchPhase == 3) {
      return valenceTable[currentPath][atomIndex] + lonePairTable[currentPath][atomIndex] / 2;
    }
    if (searchPhase == 2 && atomIndex != -1) {
      if (stateTable[currentPath][atomIndex] != 0) {
        return valenceTable[currentPath][atomIndex] + lonePairTable[currentPath][atomIndex] / 2;
      }
      if (stateTable[otherPath][atomIndex] != 0) {
        return valenceTable[otherPath][atomIndex] + lonePairTable[otherPath][atomIndex] / 2;
      }
    }
    return lonePairs[site];
  }

  /**
   * Same off-path multiple-bond test as in processPath, applied to one inner atom.
   */
  private boolean isPathEndpointFree(int site, int state) {
    for (int k = 0; k < neighbors[site].length; k++) {
      int neighbor = neighbors[site][k];
      if (neighbor < atomCount && !isOnPath(neighbor, state)) {
        int order = getBondOrder(site, neighbor);
        if ((order == 2 || order == 3) && getBondOrder(getPrevOnPath(site, state), site) == 1) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Marks the stored path's first atom +1 and its last atom -1 and gives the row a fresh copy of
   * the path, so later edits leave pathResults intact.
   */
  private void loadPathResult(int pathIndex, int state) {
    int length = pathResults[pathIndex].length;
    int first = findSiteIndex(pathResults[pathIndex][0]);
    int last = findSiteIndex(pathResults[pathIndex][length - 1]);
    stateTable[state][first] = 1;
    stateTable[state][last] = -1;
    paths[state] = new int[pathResults[pathIndex].length];
    for (int k = 0; k < pathResults[pathIndex].length; k++) {
      paths[state][k] = pathResults[pathIndex][k];
    }
  }

  /**
   * Copies the base state's neighbour lists into target and leaves target's bonds to be
   * reassigned; the candidate is pruned unless the base covers both ends of the new path. For
   * example, a base covering atoms 3 to 7 with a path from 2 to 5 counts one end and is pruned.
   */
  private void copyStateRowTo(int source, int target) {
    stateNeighbors[target] = new int[atomCount][];
    stateBonds[target] = new int[atomCount][];
    int first = paths[target][0];
    int last = paths[target][paths[target].length - 1];
    int endpoints = 0;
    pruned = false;
    for (int site = 0; site < atomCount; site++) {
      if (stateNeighbors[source][site] != null) {
        stateNeighbors[target][site] = new int[stateNeighbors[source][site].length];
        for (int k = 0; k < stateNeighbors[source][site].length; k++) {
          stateNeighbors[target][site][k] = stateNeighbors[source][site][k];
        }
        if (site == first || site == last) {
          endpoints++;
        }
      }
    }
    if (endpoints != 2) {
      pruned = true;
    }
  }

  /**
   * Runs the full search: prepares the graph, returns early on a valence error, and searches only
   * when donors and acceptors both exist or charge mode has at least one site. pathLimit is the
   * fourth power of the larger site count, or the square of donors times acceptors when the counts
   * are equal; it is adjusted in charge mode, tripled in charge or radical mode and clamped to 50
   * through 10000. For example, 3 donors and 2 acceptors give 81, and equal counts of 2 give 16,
   * which is raised to 50.
   */
  public void run() {
    prepareGraph();
    resultCount = 0;
    pathResultCount = 0;
    duplicateCount = 0;
    if (interaction.chargeModel.valenceError) {
      return;
    }
    if (donorCount > 0 && acceptorCount > 0 || (acceptorCount > 0 || donorCount > 0) && chargeMode) {
      initProgress();
      setProgress(10.0);
      workGraph.getAtomCount();
      if ((donorCount > acceptorCount ? donorCount - acceptorCount : acceptorCount - donorCount) != 0) {
        if (donorCount > acceptorCount) {
          pathLimit = donorCount * donorCount * (donorCount * donorCount);
        } else {
          pathLimit = acceptorCount * acceptorCount * (acceptorCount * acceptorCount);
        }
      } else {
        pathLimit = donorCount * acceptorCount * (donorCount * acceptorCount);
      }
      if (donorCount == 0) {
        pathLimit = acceptorCount * acceptorCount * (acceptorCount * acceptorCount);
      } else if (acceptorCount == 0) {
        pathLimit = donorCount * donorCount * (donorCount * donorCount);
      } else if (chargeMode) {
        if (acceptorCount > donorCount) {
          pathLimit = acceptorCount * acceptorCount * (donorCount * acceptorCount);
        } else if (donorCount > acceptorCount) {
          pathLimit = donorCount * donorCount * (acceptorCount * donorCount);
        }
      }
      if (chargeMode || radicalMode) {
        pathLimit = 3 * pathLimit;
      }
      if (pathLimit > 10000) {
        pathLimit = 10000;
      }
      if (pathLimit < 50) {
        pathLimit = 50;
      }
      int total = donorCount + acceptorCount;
      // Every per-state table gets pathLimit rows; stateTable rows start at zero, and the other
      // rows are allocated per state as needed.
      stateTable = new int[pathLimit][total];
      pathResults = new int[pathLimit][];
      paths = new int[pathLimit][];
      stateNeighbors = new int[pathLimit][][];
      stateBonds = new int[pathLimit][][];
      chargeTable = new int[pathLimit][];
      hydrogenTable = new int[pathLimit][];
      bondSumTable = new int[pathLimit][];
      valenceTable = new int[pathLimit][];
      radicalTable = new int[pathLimit][];
      lonePairTable = new int[pathLimit][];
      scratch = new int[total];
      // Phases run in the order 1, 2, 3; phases 2 and 3 only combine or extend states found
      // earlier.
      searchDonorAcceptorPaths();
      setProgress(35.0);
      searchCharged();
      if (pathResultCount == 0) {
        setProgress(65.0);
      } else {
        setProgress(40.0);
      }
      searchRemaining();
      setProgress(70.0);
      // Duplicates are removed only after all phases, because phases 2 and 3 index the full state
      // list.
      if (singleResult) {
        removeDuplicates();
      }
      setProgress(75.0);
      if (resultCount == 0) {
        setProgress(100.0);
      }
    }
  }

  /**
   * Replaces the observer with a new instance set to a 0 to 100 range before reporting 0.
   */
  private void initProgress() {
    if (progressObserver != null) {
      progressObserver = progressObserver.newInstance();
      progressObserver.initProgressMonitor("calculation in progress ...", 0, 100);
    }
    setProgress(0.0);
  }

  /**
   * Reports the value truncated to an int.
   */
  private void setProgress(double value) {
    this.progress = value;
    if (progressObserver != null) {
      progressObserver.setProgressValue((int) this.progress);
    }
  }

  private void addProgress(double delta) {
    setProgress(progress + delta);
  }

  /**
   * Clears only the site marks; the other per-state rows are overwritten when the row is reused.
   */
  private void clearStateRow(int state) {
    int total = donorCount + acceptorCount;
    for (int k = 0; k < total; k++) {
      stateTable[state][k] = 0;
    }
  }

  /**
   * Restricts the state to the atoms reached by the last breadth-first search: each reached atom
   * gets its reached neighbours in neighbour-table order, and all orders start unassigned before
   * assignPathBonds fills them. It must run before the next search replaces siteInfo.
   */
  private void buildStateNeighbors(int state) {
    stateNeighbors[state] = new int[atomCount][];
    stateBonds[state] = new int[atomCount][];
    for (int site = 0; site < atomCount; site++) {
      if (siteInfo[site][0] == 1) {
        int count = 0;
        for (int k = 0; k < neighbors[site].length; k++) {
          int neighbor = neighbors[site][k];
          if (neighbor < atomCount && siteInfo[neighbor][0] == 1) {
            count++;
          }
        }
        stateNeighbors[state][site] = new int[count];
        int slot = 0;
        for (int k = 0; k < neighbors[site].length; k++) {
          int neighbor = neighbors[site][k];
          if (neighbor < atomCount && siteInfo[neighbor][0] == 1) {
            stateNeighbors[state][site][slot] = neighbor;
            slot++;
          }
        }
      }
    }
    resetStateBonds(state);
    assignPathBonds(state);
  }

  /**
   * Fixes the two end bonds from the slot codes, mirrored into both atoms' lists, then applies the
   * aromatic ring rules, propagation and defaults. For an amide path [O, C, N] with type 3 and
   * subtype 3, O=C drops to 1 and C-N rises to 2, giving the imidic acid form once the hydrogen
   * row moves a hydrogen from N to O.
   */
  private void assignPathBonds(int state) {
    int first = paths[state][0];
    int second = paths[state][1];
    int slot = findNeighborSlot(first, second, state);
    stateBonds[state][first][slot] = getStartBondOrder(first, second);
    int backSlot = findNeighborSlot(second, first, state);
    stateBonds[state][second][backSlot] = getStartBondOrder(first, second);
    int length = paths[state].length;
    int beforeLast = paths[state][length - 2];
    int last = paths[state][length - 1];
    int endSlot = findNeighborSlot(beforeLast, last, state);
    stateBonds[state][beforeLast][endSlot] = getEndBondOrder(beforeLast, last);
    int endBackSlot = findNeighborSlot(last, beforeLast, state);
    stateBonds[state][last][endBackSlot] = getEndBondOrder(beforeLast, last);
    // The ring rules need the end bonds already set, because some of them only act on atoms with
    // nothing assigned.
    assignRingBonds(state, last);
    propagateBonds(state);
    assignRemainingBonds(state);
  }

  /**
   * Settles bonds around the aromatic atoms of the state. An atom with nothing assigned that is a
   * saturated donor or radical, saturated with two free valences, or saturated and neutral with
   * three, gets all its bonds: default orders (single between aromatic atoms) in phases 1 and 2,
   * the base state's orders in phase 3. The path's last atom is exempt from this rule in phases 1
   * and 3. In phase 1, an atom whose assigned bonds all lead to non-aromatic atoms gets its
   * aromatic bonds at input order.
   */
  private void assignRingBonds(int state, int last) {
    if (searchPhase == 1) {
      for (int site = 0; site < atomCount; site++) {
        if (isAromatic(site) && stateNeighbors[state][site] != null) {
          boolean assignAll = false;
          boolean assignAromatic = false;
          boolean saturated = isSaturated(site);
          if (!allBondsUnset(state, site)) {
            if (hasOnlyNonAromaticAssigned(state, site)) {
              assignAromatic = true;
            }
          } else if (site != last) {
            if (isDonor(site) && saturated) {
              assignAll = true;
            } else if (getRadicalValue(site) > 0 && saturated) {
              assignAll = true;
            } else if (freeValences[site] == 2) {
              if (saturated) {
                assignAll = true;
              }
            } else if (freeValences[site] == 3 && saturated && getCharge(site) == 0) {
              assignAll = true;
            }
          }
          if (assignAll) {
            for (int k = 0; k < stateNeighbors[state][site].length; k++) {
              int neighbor = stateNeighbors[state][site][k];
              stateBonds[state][site][k] = getDefaultBondOrder(site, neighbor);
              int slot = findNeighborSlot(neighbor, site, state);
              stateBonds[state][neighbor][slot] = stateBonds[state][site][k];
            }
            continue;
          }
          if (assignAromatic) {
            for (int k = 0; k < stateNeighbors[state][site].length; k++) {
              int neighbor = stateNeighbors[state][site][k];
              if (isAromatic(neighbor)) {
                stateBonds[state][site][k] = getCurrentBondOrder(site, neighbor);
                int slot = findNeighborSlot(neighbor, site, state);
                stateBonds[state][neighbor][slot] = stateBonds[state][site][k];
              }
            }
          }
        }
      }
      return;
    }
    if (searchPhase == 2) {
      for (int site = 0; site < atomCount; site++) {
        if (isAromatic(site) && stateNeighbors[state][site] != null) {
          boolean assignAll = false;
          boolean saturated = isSaturated(site);
          if (allBondsUnset(state, site)) {
            if (isDonor(site) && saturated) {
              assignAll = true;
            } else if (getRadicalValue(site) > 0 && saturated) {
              assignAll = true;
            } else if (freeValences[site] == 2) {
              if (saturated) {
                assignAll = true;
              }
            } else if (freeValences[site] == 3 && saturated && getCharge(site) == 0) {
              assignAll = true;
            }
          }
          if (assignAll) {
            for (int k = 0; k < stateNeighbors[state][site].length; k++) {
              int neighbor = stateNeighbors[state][site][k];
              stateBonds[state][site][k] = getDefaultBondOrder(site, neighbor);
              int slot = findNeighborSlot(neighbor, site, state);
              stateBonds[state][neighbor][slot] = stateBonds[state][site][k];
            }
          }
        }
      }
      return;
    }
    if (searchPhase == 3) {
      for (int site = 0; site < atomCount; site++) {
        if (isAromatic(site) && stateNeighbors[state][site] != null) {
          boolean assignAll = false;
          boolean saturated = isSaturated(site);
          if (allBondsUnset(state, site) && site != last) {
            if (isDonor(site) && saturated) {
              // Phase 3 also asks canPairRecheck on the base state before fixing a donor.
              if (canPairRecheck(site, currentPath)) {
                assignAll = true;
              }
            } else if (getRadicalValue(site) > 0 && saturated) {
              assignAll = true;
            } else if (freeValences[site] == 2) {
              if (saturated) {
                assignAll = true;
              }
            } else if (freeValences[site] == 3 && saturated && getCharge(site) == 0) {
              assignAll = true;
            }
          }
          if (assignAll) {
            for (int k = 0; k < stateNeighbors[state][site].length; k++) {
              stateBonds[state][site][k] = getStateBond(site, k, currentPath);
              int neighbor = stateNeighbors[state][site][k];
              int slot = findNeighborSlot(neighbor, site, state);
              stateBonds[state][neighbor][slot] = stateBonds[state][site][k];
            }
          }
        }
      }
    }
  }

  /**
   * True when no bond of site has been assigned yet.
   */
  private boolean allBondsUnset(int state, int site) {
    for (int k = 0; k < stateNeighbors[state][site].length; k++) {
      if (stateBonds[state][site][k] != -100) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when at least one bond is assigned, none of the assigned ones leads to an aromatic atom,
   * and no unassigned bond joins two path atoms.
   */
  private boolean hasOnlyNonAromaticAssigned(int state, int site) {
    boolean assigned = false;
    for (int k = 0; k < stateNeighbors[state][site].length; k++) {
      int neighbor = stateNeighbors[state][site][k];
      if (stateBonds[state][site][k] != -100) {
        if (isAromatic(neighbor)) {
          return false;
        }
        assigned = true;
      } else if (bothOnPath(site, neighbor, state)) {
        return false;
      }
    }
    return assigned;
  }

  /**
   * True when every heavy bond is single, reading the phase-dependent order and falling back to
   * the input where the state has none.
   */
  private boolean isSaturated(int site) {
    for (int k = 0; k < neighbors[site].length; k++) {
      int neighbor = neighbors[site][k];
      if (neighbor < atomCount) {
        int order = getCurrentBondOrder(neighbor, site);
        if (order == -1) {
          order = workGraph.getBond(bondIndex[neighbor][site]).getType();
        }
        if (order != 1) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * New order for the start's path bond: types 1 and 3 raise it by one, types 2 and 6 lower it,
   * and type 8 keeps it; an aromatic input bond becomes 2, 1 or the current order instead. An
   * unknown type returns -1, which checkStateTotals rejects.
   */
  private int getEndBondOrder(int atom, int other) {
    int order = getBondOrder(atom, other);
    if (order > 3) {
      if (pathType == 1) {
        return 2;
      }
      if (pathType == 2) {
        return 1;
      }
      if (pathType == 3) {
        return 2;
      }
      if (pathType == 6) {
        return 1;
      }
      if (pathType == 8) {
        return getCurrentBondOrder(other, atom);
      }
    } else {
      if (pathType == 1) {
        return order + 1;
      }
      if (pathType == 2) {
        return order - 1;
      }
      if (pathType == 3) {
        return order + 1;
      }
      if (pathType == 6) {
        return order - 1;
      }
      if (pathType == 8) {
        return order;
      }
    }
    return -1;
  }

  /**
   * New order for the receiving end's path bond: subtype 4 raises it, subtypes 3, 5 and 6 lower
   * it, and subtype 8 keeps it; from an aromatic input, 4 gives 2 and the lowering codes give 1.
   * Unknown codes return -1.
   */
  private int getStartBondOrder(int atom, int other) {
    int order = getBondOrder(atom, other);
    if (order > 3) {
      if (pathSubtype == 4) {
        return 2;
      }
      if (pathSubtype == 5) {
        return 1;
      }
      if (pathSubtype == 3) {
        return 1;
      }
      if (pathSubtype == 6) {
        return 1;
      }
      if (pathSubtype == 8) {
        return getCurrentBondOrder(atom, other);
      }
    } else {
      if (pathSubtype == 4) {
        return order + 1;
      }
      if (pathSubtype == 5) {
        return order - 1;
      }
      if (pathSubtype == 3) {
        return order - 1;
      }
      if (pathSubtype == 6) {
        return order - 1;
      }
      if (pathSubtype == 8) {
        return order;
      }
    }
    return -1;
  }

  /**
   * Returns the stored slot value without a bounds check.
   */
  private int getStateBond(int site, int slot, int state) {
    return stateBonds[state][site][slot];
  }

  /**
   * Records in bestDonor an atom with more than two state neighbours (the second atom if both have
   * that many), and answers true only when both are branched.
   */
  private boolean areBothBranched(int atom, int other, int state) {
    int branched = 0;
    this.bestDonor = -1;
    if (stateNeighbors[state][atom].length > 2) {
      branched++;
      this.bestDonor = atom;
    }
    if (stateNeighbors[state][other].length > 2) {
      branched++;
      this.bestDonor = other;
    }
    if (branched == 2) {
      return true;
    }
    return false;
  }

  /**
   * Neighbour count left after the state neighbours, plus the adjusted hydrogen count.
   */
  private int getOpenValence(int site, int state) {
    return freeValences[site] - stateNeighbors[state][site].length + getAdjustedHydrogens(site, state);
  }

  /**
   * True when either atom already has a multiple bond assigned, so that inferBondOrder makes this
   * one single. Otherwise it counts assigned bonds, padded by the open valence, and needs at least
   * one on the unbranched side, or more than one on the branched atom itself.
   */
  private boolean isBondDeterminedByNeighbors(int atom, int other, int state) {
    int length = stateBonds[state][atom].length;
    int assignedAtom = 0;
    int assignedOther = 0;
    for (int k = 0; k < length; k++) {
      if (stateBonds[state][atom][k] != -100) {
        assignedAtom++;
        if (stateBonds[state][atom][k] > 1) {
          return true;
        }
      }
    }
    if (assignedAtom != 0) {
      assignedAtom += getOpenValence(atom, state);
    }
    int otherLength = stateBonds[state][other].length;
    for (int k = 0; k < otherLength; k++) {
      if (stateBonds[state][other][k] != -100) {
        assignedOther++;
        if (stateBonds[state][other][k] > 1) {
          return true;
        }
      }
    }
    if (assignedOther != 0) {
      assignedOther += getOpenValence(other, state);
    }
    if (bestDonor == -1) {
      if (assignedAtom >= 1 || assignedOther >= 1) {
        return true;
      }
    } else {
      if (bestDonor == atom && (assignedOther >= 1 || assignedAtom > 1)) {
        return true;
      }
      if (bestDonor == other && (assignedAtom >= 1 || assignedOther > 1)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when either atom has a multiple bond assigned, or either has at most one bond left
   * unassigned.
   */
  private boolean isBondDeterminedAtBranch(int atom, int other, int state) {
    int assignedAtom = 0;
    int assignedOther = 0;
    int length = stateBonds[state][atom].length;
    for (int k = 0; k < length; k++) {
      if (stateBonds[state][atom][k] != -100) {
        assignedAtom++;
        if (stateBonds[state][atom][k] > 1) {
          return true;
        }
      }
    }
    int otherLength = stateBonds[state][other].length;
    for (int k = 0; k < otherLength; k++) {
      if (stateBonds[state][other][k] != -100) {
        assignedOther++;
        if (stateBonds[state][other][k] > 1) {
          return true;
        }
      }
    }
    if (assignedOther < otherLength - 1 && assignedAtom < length - 1) {
      return false;
    }
    return true;
  }

  /**
   * Accepts every pair.
   */
  private boolean isBondAllowed(int atom, int other) {
    return true;
  }

  /**
   * Gives each bond still unassigned its default order and mirrors it; after touching an aromatic
   * atom, propagation runs again, since one fixed bond can settle the rest of a ring.
   */
  private void assignRemainingBonds(int state) {
    for (int site = 0; site < atomCount; site++) {
      if (stateNeighbors[state][site] != null) {
        for (int k = 0; k < stateNeighbors[state][site].length; k++) {
          if (stateBonds[state][site][k] == -100) {
            int neighbor = getNeighbor(site, k, state);
            stateBonds[state][site][k] = getDefaultBondOrder(site, neighbor);
            int slot = findNeighborSlot(neighbor, site, state);
            stateBonds[state][neighbor][slot] = stateBonds[state][site][k];
            if (isAromatic(site) || isAromatic(neighbor)) {
              propagateBonds(state);
            }
          }
        }
      }
    }
  }

  /**
   * Input order between two non-aromatic atoms; 1 whenever either atom is aromatic.
   */
  private int getDefaultBondOrder(int atom, int other) {
    if (!isAromatic(atom) && !isAromatic(other)) {
      return getBondOrder(atom, other);
    }
    return 1;
  }

  /**
   * Prints each state bond with 1-based atom numbers.
   */
  private void printStateBonds(int state) {
    System.out.println();
    for (int site = 0; site < atomCount; site++) {
      if (stateBonds[state][site] != null) {
        for (int k = 0; k < stateBonds[state][site].length; k++) {
          int neighbor = getNeighbor(site, k, state);
          System.out.println(new StringBuffer().append("T =").append(state).append("  a1=").append(site + 1)
              .append(" a2=").append(neighbor + 1).append(" btype = ").append(stateBonds[state][site][k]).toString());
        }
      }
    }
    System.out.println();
  }

  /**
   * Decides by alternation, counting only orders 1 and 2: a double bond already at either atom
   * forces single; a single bond at either atom allows double when both atoms can take one, else
   * it forces single; with neither, the bond stays unassigned (-100). For example, bonds {1,
   * unset} on atom and {unset, 1} on other, with both atoms able, give 2.
   */
  private int inferBondOrder(int atom, int other, int state) {
    boolean needsSingle = false;
    boolean canBeDouble = false;
    for (int k = 0; k < stateBonds[state][atom].length; k++) {
      if (stateBonds[state][atom][k] == 2) {
        needsSingle = true;
      } else if (stateBonds[state][atom][k] == 1) {
        if (canTakeDoubleBond(state, atom) && canTakeDoubleBond(state, other)) {
          canBeDouble = true;
        } else {
          needsSingle = true;
        }
      }
    }
    for (int k = 0; k < stateBonds[state][other].length; k++) {
      if (stateBonds[state][other][k] == 2) {
        needsSingle = true;
      } else if (stateBonds[state][other][k] == 1) {
        if (canTakeDoubleBond(state, other) && canTakeDoubleBond(state, atom)) {
          canBeDouble = true;
        } else {
          needsSingle = true;
        }
      }
    }
    if (needsSingle) {
      return 1;
    }
    if (canBeDouble) {
      return 2;
    }
    return -100;
  }

  /**
   * A pair combines when the marks balance, no site is marked the same way in both, the merged
   * marks are not already a state, and the merged bonds pass the totals check; scratch holds the
   * merged marks from isBalancedCombination.
   */
  private boolean canCombine(int first, int second) {
    if (isBalancedCombination(first, second) && !hasOverlap(first, second) && !isKnownState(scratch)) {
      if (!buildCombinedBonds(first, second)) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * A site marked with the same sign in both states is an overlap; opposite signs, or a mark in
   * only one state, are allowed.
   */
  private boolean hasOverlap(int first, int second) {
    int total = donorCount + acceptorCount;
    for (int k = 0; k < total; k++) {
      if ((stateTable[first][k] != 0 || stateTable[second][k] != 0) && stateTable[first][k] == stateTable[second][k]) {
        return true;
      }
    }
    return false;
  }

  /**
   * For each state, the drop from its counts to the merged counts must be equal for -1 and +1
   * marks. For example, rows [+1, -1, 0, 0] and [0, 0, +1, -1] merge to counts (2, 2), a drop of
   * (-1, -1) from each, and pass; [+1, -1, 0, 0] with [0, +1, 0, -1] merges to [+1, +1, 0, -1] and
   * fails.
   */
  private boolean isBalancedCombination(int first, int second) {
    int[] firstCounts = countStates(stateTable[first]);
    int[] secondCounts = countStates(stateTable[second]);
    mergeStatesToScratch(first, second);
    int[] mergedCounts = countStates(scratch);
    if (firstCounts[0] - mergedCounts[0] == firstCounts[1] - mergedCounts[1]
        && secondCounts[0] - mergedCounts[0] == secondCounts[1] - mergedCounts[1]) {
      return true;
    }
    return false;
  }

  /**
   * Where both states mark a site, the second one wins.
   */
  private void mergeStatesToScratch(int first, int second) {
    int total = donorCount + acceptorCount;
    for (int k = 0; k < total; k++) {
      scratch[k] = 0;
      if (stateTable[first][k] != 0) {
        scratch[k] = stateTable[first][k];
      }
      if (stateTable[second][k] != 0) {
        scratch[k] = stateTable[second][k];
      }
    }
  }

  /**
   * Compares the row with the marks of every accepted state.
   */
  private boolean isKnownState(int[] row) {
    int total = donorCount + acceptorCount;
    for (int state = 0; state < resultCount; state++) {
      int matches = 0;
      boolean mismatch = false;
      for (int k = 0; k < total && !mismatch; k++) {
        if (stateTable[state][k] == row[k]) {
          matches++;
        } else {
          mismatch = true;
        }
      }
      if (matches == total) {
        return true;
      }
    }
    return false;
  }

  // counts of -1 and +1 entries
  private int[] countStates(int[] row) {
    // Index 0 holds the -1 count and index 1 the +1 count.
    int[] counts = {0, 0};
    int total = donorCount + acceptorCount;
    for (int k = 0; k < total; k++) {
      if (row[k] == -1) {
        counts[0]++;
      } else if (row[k] == 1) {
        counts[1]++;
      }
    }
    return counts;
  }

  /**
   * Builds the combined state in row resultCount from both parents; the row merges prefer the
   * state that marks a site. pruned is reset after the merges, so only checkPruning, when enabled,
   * decides.
   */
  private void combineStates(int first, int second) {
    mergeStateRows(first, second, resultCount);
    concatenatePathsToResult(first, second);
    mergeValenceRows(first, second, resultCount);
    mergeRadicalRows(first, second, resultCount);
    if (chargeMode || ionizationMode) {
      mergeChargeRows(first, second, resultCount);
    }
    mergeHydrogenRows(first, second, resultCount);
    pruned = false;
    if (ionizationMode) {
      if (keepCharges) {
        checkPruning(resultCount);
      }
    } else if (calcHydrogens) {
      checkPruning(resultCount);
    }
  }

  /**
   * Copies the nonzero marks, with the second state winning on a shared site.
   */
  private void mergeStateRows(int first, int second, int target) {
    int total = donorCount + acceptorCount;
    for (int k = 0; k < total; k++) {
      if (stateTable[first][k] != 0) {
        stateTable[target][k] = stateTable[first][k];
      }
      if (stateTable[second][k] != 0) {
        stateTable[target][k] = stateTable[second][k];
      }
    }
  }

  /**
   * Same merge as mergeStatesToScratch, written back into second, so second's marks win.
   */
  private void mergeIntoSecond(int first, int second) {
    int total = donorCount + acceptorCount;
    for (int k = 0; k < total; k++) {
      scratch[k] = 0;
      if (stateTable[first][k] != 0) {
        scratch[k] = stateTable[first][k];
      }
      if (stateTable[second][k] != 0) {
        scratch[k] = stateTable[second][k];
      }
    }
    for (int k = 0; k < total; k++) {
      stateTable[second][k] = scratch[k];
    }
  }

  /**
   * Replaces second's path with first's path followed by second's.
   */
  private void concatenatePaths(int first, int second) {
    int length = paths[first].length + paths[second].length;
    int[] joined = new int[length];
    int position;
    for (position = 0; position < paths[first].length; position++) {
      joined[position] = paths[first][position];
    }
    for (int k = 0; k < paths[second].length; k++) {
      joined[position] = paths[second][k];
      position++;
    }
    paths[second] = new int[length];
    for (int k = 0; k < length; k++) {
      paths[second][k] = joined[k];
    }
  }

  /**
   * Joins both paths so the combined row covers both; element 0 is first's receiving end and the
   * last element is second's giving start.
   */
  private void concatenatePathsToResult(int first, int second) {
    paths[resultCount] = new int[paths[first].length + paths[second].length];
    int position;
    for (position = 0; position < paths[first].length; position++) {
      paths[resultCount][position] = paths[first][position];
    }
    for (int k = 0; k < paths[second].length; k++) {
      paths[resultCount][position] = paths[second][k];
      position++;
    }
  }

  /**
   * When the two states share atoms, bonds are rebuilt from their marked sites and settled by the
   * ring rules, propagation and defaults; otherwise every atom belongs to one parent and its bonds
   * are copied. The totals check decides in both cases.
   */
  private boolean buildCombinedBonds(int first, int second) {
    stateNeighbors[resultCount] = new int[atomCount][];
    stateBonds[resultCount] = new int[atomCount][];
    mergeStateNeighbors(first, second);
    if (multiPath) {
      resetStateBonds(resultCount);
      copyEndpointBonds(first, second);
      if (pruned) {
        return false;
      }
      // last is passed as 0; the phase-2 branch of the ring rules does not use it.
      assignRingBonds(resultCount, 0);
      propagateBonds(resultCount);
      assignRemainingBonds(resultCount);
    } else {
      copyBondsFromPair(resultCount);
    }
    if (checkStateTotals(resultCount)) {
      return true;
    }
    return false;
  }

  /**
   * Each atom takes its bonds from first when first covers it, otherwise from second, mirrored
   * into the neighbour's list.
   */
  private void copyBondsFromPair(int state) {
    int first = this.currentPath;
    int second = this.otherPath;
    for (int site = 0; site < atomCount; site++) {
      if (stateNeighbors[first][site] != null) {
        stateBonds[state][site] = new int[stateNeighbors[first][site].length];
      } else if (stateNeighbors[second][site] != null) {
        stateBonds[state][site] = new int[stateNeighbors[second][site].length];
      }
    }
    for (int site = 0; site < atomCount; site++) {
      if (stateNeighbors[first][site] != null) {
        for (int k = 0; k < stateNeighbors[first][site].length; k++) {
          stateBonds[state][site][k] = stateBonds[first][site][k];
          int neighbor = getNeighbor(site, k, state);
          int slot = findNeighborSlot(neighbor, site, state);
          stateBonds[state][neighbor][slot] = stateBonds[first][site][k];
        }
      } else if (stateNeighbors[second][site] != null) {
        for (int k = 0; k < stateNeighbors[second][site].length; k++) {
          stateBonds[state][site][k] = stateBonds[second][site][k];
          int neighbor = getNeighbor(site, k, state);
          int slot = findNeighborSlot(neighbor, site, state);
          stateBonds[state][neighbor][slot] = stateBonds[second][site][k];
        }
      }
    }
  }

  /**
   * Sums the new bond orders per atom, stores them in bondSumTable, and requires the total to
   * match the phase bond sums, allowing per-site changes only at marked sites that cancel through
   * corrections. Any unassigned or non-positive order fails, and order 4 is allowed only between
   * aromatic atoms, whose atom is then taken as unchanged. In the amide example O falls from 2 to
   * 1 and N rises from 1 to 2; checkBondSumChange gives +1 and -1, so the corrections total 0 and
   * the state passes.
   */
  private boolean checkStateTotals(int state) {
    int totalBonds = 0;
    int expected = 0;
    int corrections = 0;
    bondSumTable[state] = new int[atomCount];
    for (int site = 0; site < atomCount; site++) {
      if (stateNeighbors[state][site] != null) {
        boolean hasAromatic = false;
        int nonAromatic = 0;
        int sum = 0;
        for (int k = 0; k < stateBonds[state][site].length; k++) {
          int order = stateBonds[state][site][k];
          int neighbor = stateNeighbors[state][site][k];
          if (order <= 0) {
            return false;
          }
          if (order == 4) {
            if (!isAromatic(site) || !isAromatic(neighbor)) {
              return false;
            }
            hasAromatic = true;
          } else {
            nonAromatic += stateBonds[state][site][k];
            sum += stateBonds[state][site][k];
          }
        }
        int current = getBondSum(site);
        expected += current;
        if (hasAromatic) {
          sum += current - nonAromatic;
        }
        totalBonds += sum;
        bondSumTable[state][site] = sum;
        if (sum != current) {
          if (!isInvolvedSite(state, site)) {
            return false;
          }
          // Combining never changes an atom's bond sum.
          if (searchPhase == 2) {
            return false;
          }
          corrections += checkBondSumChange(site, state, sum, current);
          if (pruned) {
            return false;
          }
        }
      }
    }
    // Phases 1 and 3 correct the total by a slot-dependent amount.
    if (searchPhase == 1 || searchPhase == 3) {
      totalBonds -= getBondSumCorrection();
    }
    if (totalBonds == expected && corrections == 0) {
      return true;
    }
    return false;
  }

  /**
   * Amount subtracted from the summed orders for transfers that change the total: type 2 with
   * subtype 3 or 5, and type 6 with subtype 6, return -2, raising the sum by 2 before the
   * comparison; type 3 with subtype 4 returns 2.
   */
  private int getBondSumCorrection() {
    if (pathType == 2 && pathSubtype == 5) {
      return -2;
    }
    if (pathType == 2 && pathSubtype == 3) {
      return -2;
    }
    if (pathType == 3 && pathSubtype == 4) {
      return 2;
    }
    if (pathType == 6 && pathSubtype == 6) {
      return -2;
    }
    return 0;
  }

  /**
   * Returns the correction for one changed site. For a hydrogen move only the ends may change, the
   * start returning -1 and the receiving end +1 so that they cancel; a change elsewhere prunes. In
   * charge mode a site whose charge changes may change freely. Other changes pass only in radical
   * mode, through allowsHigherBondSum or allowsLowerBondSum.
   */
  private int checkBondSumChange(int site, int state, int newSum, int oldSum) {
    pruned = false;
    int length = paths[state].length;
    int last = paths[state][length - 1];
    int first = paths[state][0];
    if (canStopSearch(last)) {
      if (site == last) {
        return -1;
      }
      if (site == first) {
        return 1;
      }
      pruned = true;
      return 0;
    }
    if (chargeMode && getAdjustedCharge(site, state) != getCharge(site)) {
      return 0;
    }
    if (newSum > oldSum) {
      if (allowsHigherBondSum(site, state)) {
        return 0;
      }
      pruned = true;
      return 0;
    }
    if (newSum < oldSum) {
      if (allowsLowerBondSum(site, state)) {
        return 0;
      }
      pruned = true;
      return 0;
    }
    pruned = true;
    return 0;
  }

  /**
   * In radical mode a lower sum is allowed at the receiving end of a type-1 transfer and at either
   * end of a type-6 transfer.
   */
  private boolean allowsLowerBondSum(int site, int state) {
    if (!radicalMode) {
      return false;
    }
    if (pathType == 1 && site == paths[state][0]) {
      return true;
    }
    if (pathType == 6) {
      int last = paths[state][paths[state].length - 1];
      int first = paths[state][0];
      if (site == last || site == first) {
        return true;
      }
    }
    return false;
  }

  /**
   * In radical mode a higher sum is allowed only at the start of a type-1 transfer.
   */
  private boolean allowsHigherBondSum(int site, int state) {
    if (!radicalMode) {
      return false;
    }
    if (pathType == 1 && site == paths[state][paths[state].length - 1]) {
      return true;
    }
    return false;
  }

  /**
   * The atom's order to other in the state, -1 when other is not one of its state neighbours, or
   * the input order when the state does not cover the atom.
   */
  private int getStateBondOrder(int atom, int other, int state) {
    int k = 0;
    try {
      for (; k < stateNeighbors[state][atom].length; k++) {
        if (stateNeighbors[state][atom][k] == other) {
          return stateBonds[state][atom][k];
        }
      }
      return -1;
    } catch (NullPointerException e) {
      return workGraph.getBond(bondIndex[atom][other]).getType();
    }
  }

  /**
   * Phase 1 reads the input, phase 2 looks in currentPath and then otherPath, and phase 3 looks in
   * currentPath; -1 means no state holds the bond, and isSaturated then uses the input.
   */
  private int getCurrentBondOrder(int atom, int other) {
    if (searchPhase == 1) {
      return workGraph.getBond(bondIndex[atom][other]).getType();
    }
    if (searchPhase == 2) {
      int state = this.currentPath;
      for (int pass = 0; pass < 2; pass++) {
        int k = 0;
        try {
          for (; k < stateNeighbors[state][atom].length; k++) {
            if (stateNeighbors[state][atom][k] == other) {
              return stateBonds[state][atom][k];
            }
          }
        } catch (NullPointerException e) {
        }
        state = otherPath;
      }
      return -1;
    }
    if (searchPhase == 3) {
      int k = 0;
      try {
        for (; k < stateNeighbors[this.currentPath][atom].length; k++) {
          if (stateNeighbors[this.currentPath][atom][k] == other) {
            return stateBonds[this.currentPath][atom][k];
          }
        }
        return -1;
      } catch (NullPointerException e) {
        return -1;
      }
    }
    return -1;
  }

  /**
   * Like getStateBondOrder, but also returns -1 when the state does not cover the atom.
   */
  private int findStateBondOrder(int atom, int other, int state) {
    int k = 0;
    try {
      for (; k < stateNeighbors[state][atom].length; k++) {
        if (stateNeighbors[state][atom][k] == other) {
          return stateBonds[state][atom][k];
        }
      }
      return -1;
    } catch (NullPointerException e) {
      return -1;
    }
  }

  /**
   * True when the site is marked in the state (phase 1), in the state or the base (phase 3), or in
   * either combined state (phase 2).
   */
  private boolean isInvolvedSite(int state, int site) {
    int atomIndex = findSiteIndex(site);
    if (atomIndex == -1) {
      return false;
    }
    if (searchPhase == 1) {
      if (stateTable[state][atomIndex] != 0) {
        return true;
      }
    } else if (searchPhase == 3) {
      if (stateTable[currentPath][atomIndex] != 0 || stateTable[state][atomIndex] != 0) {
        return true;
      }
    } else if (searchPhase == 2 && (stateTable[currentPath][atomIndex] != 0 || stateTable[otherPath][atomIndex] != 0)) {
      return true;
    }
    return false;
  }

  /**
   * Copies first's neighbour lists, adds second's for atoms first lacks, and sets multiPath when
   * an atom appears in both.
   */
  private void mergeStateNeighbors(int first, int second) {
    multiPath = false;
    for (int site = 0; site < atomCount; site++) {
      if (stateNeighbors[first][site] != null) {
        stateNeighbors[resultCount][site] = new int[stateNeighbors[first][site].length];
        for (int k = 0; k < stateNeighbors[first][site].length; k++) {
          stateNeighbors[resultCount][site][k] = stateNeighbors[first][site][k];
        }
      }
    }
    for (int site = 0; site < atomCount; site++) {
      if (stateNeighbors[second][site] != null) {
        if (stateNeighbors[resultCount][site] == null) {
          stateNeighbors[resultCount][site] = new int[stateNeighbors[second][site].length];
          for (int k = 0; k < stateNeighbors[second][site].length; k++) {
            stateNeighbors[resultCount][site][k] = stateNeighbors[second][site][k];
          }
          continue;
        }
        multiPath = true;
      }
    }
  }

  /**
   * Gives every covered atom a fresh bond array with all entries at -100.
   */
  private void resetStateBonds(int state) {
    for (int site = 0; site < atomCount; site++) {
      if (stateNeighbors[state][site] != null) {
        stateBonds[state][site] = new int[stateNeighbors[state][site].length];
        for (int k = 0; k < stateNeighbors[state][site].length; k++) {
          stateBonds[state][site][k] = -100;
        }
      }
    }
  }

  /**
   * Copies all bonds of first's marked sites, then second's; the combination is pruned if second
   * would change a bond already set next to a site that first marks.
   */
  private void copyEndpointBonds(int first, int second) {
    int state = this.resultCount;
    int total = donorCount + acceptorCount;
    pruned = false;
    for (int index = 0; index < total; index++) {
      if (stateTable[first][index] == 1 || stateTable[first][index] == -1) {
        int site = getSiteAtom(index);
        for (int k = 0; k < stateNeighbors[first][site].length; k++) {
          stateBonds[state][site][k] = stateBonds[first][site][k];
          int neighbor = getNeighbor(site, k, state);
          int slot = findNeighborSlot(neighbor, site, state);
          stateBonds[state][neighbor][slot] = stateBonds[first][site][k];
        }
      }
    }
    for (int index = 0; index < total && !pruned; index++) {
      if (stateTable[second][index] == 1 || stateTable[second][index] == -1) {
        int site = getSiteAtom(index);
        for (int k = 0; k < stateNeighbors[second][site].length; k++) {
          int neighbor = getNeighbor(site, k, state);
          int neighborIndex = findSiteIndex(neighbor);
          if (neighborIndex != -1 && stateTable[first][neighborIndex] != 0
              && stateBonds[second][site][k] != stateBonds[state][site][k]) {
            pruned = true;
          }
          stateBonds[state][site][k] = stateBonds[second][site][k];
          int slot = findNeighborSlot(neighbor, site, state);
          stateBonds[state][neighbor][slot] = stateBonds[second][site][k];
        }
      }
    }
  }

  // repeats until no further bond can be determined
  private void propagateBonds(int state) {
    // assigned counts the unset slots met during a pass, whether resolved or not; the loop ends
    // once two passes in a row meet the same number.
    boolean stable = false;
    int previous = 0;
    while (!stable) {
      int assigned = 0;
      for (int site = 0; site < atomCount; site++) {
        if (stateNeighbors[state][site] != null) {
          for (int k = 0; k < stateBonds[state][site].length; k++) {
            if (stateBonds[state][site][k] == -100) {
              int neighbor = getNeighbor(site, k, state);
              stateBonds[state][site][k] = determineBondOrder(site, neighbor, state);
              int slot = findNeighborSlot(neighbor, site, state);
              stateBonds[state][neighbor][slot] = stateBonds[state][site][k];
              assigned++;
            }
          }
        }
      }
      if (assigned == previous) {
        stable = true;
      } else {
        previous = assigned;
      }
    }
  }

  /**
   * Asks canDetermineBond; a forced order wins, otherwise inferBondOrder decides, and an
   * undecidable bond stays -100.
   */
  private int determineBondOrder(int atom, int other, int state) {
    forcedBondOrder = -1;
    if (canDetermineBond(atom, other, state)) {
      if (forcedBondOrder != -1) {
        return forcedBondOrder;
      }
      return inferBondOrder(atom, other, state);
    }
    return -100;
  }

  /**
   * -1 when the atom is not covered or has no such neighbour.
   */
  private int findNeighborSlot(int atom, int neighbor, int state) {
    try {
      for (int k = 0; k < stateNeighbors[state][atom].length; k++) {
        if (stateNeighbors[state][atom][k] == neighbor) {
          return k;
        }
      }
      return -1;
    } catch (NullPointerException e) {
      return -1;
    }
  }

  private int getNeighbor(int site, int slot, int state) {
    return stateNeighbors[state][site][slot];
  }

  /**
   * Tries rules in order. For a pair that is not both aromatic and lies on the path: alternation
   * decides when both atoms lie on both combined paths, the input order is kept when they lie on
   * different paths, and otherwise the bond mirrors an adjacent assigned path bond. Off-path bonds
   * keep the input order. Then bonds of the first path atom become single while searchAll is set,
   * and finally branching and neighbour counts decide whether inferBondOrder may run.
   */
  private boolean canDetermineBond(int atom, int other, int state) {
    if (!isAromatic(atom) || !isAromatic(other)) {
      if (bothOnPath(atom, other, state)) {
        if (bothOnBothPaths(atom, other)) {
          if (isBondAllowed(atom, other)) {
            return true;
          }
          return false;
        }
        if (onDifferentPaths(atom, other, state)) {
          forcedBondOrder = getBondOrder(atom, other);
          return true;
        }
        if (adjustFromAdjacentPathBond(atom, other, referencePath)) {
          return true;
        }
        return false;
      }
      if (notBothOnPath(atom, other, state)) {
        forcedBondOrder = getBondOrder(atom, other);
        return true;
      }
    }
    if (searchAll && (paths[state][0] == atom || paths[state][0] == other)) {
      forcedBondOrder = 1;
      return true;
    }
    if (areBothBranched(atom, other, state)) {
      if (isBondDeterminedAtBranch(atom, other, state)) {
        return true;
      }
      return false;
    }
    if (isBondDeterminedByNeighbors(atom, other, state)) {
      return true;
    }
    return false;
  }

  private boolean bothOnPath(int atom, int other, int state) {
    if (isOnPath(atom, state) && isOnPath(other, state)) {
      return true;
    }
    return false;
  }

  private boolean notBothOnPath(int atom, int other, int state) {
    if (isOnPath(atom, state) && isOnPath(other, state)) {
      return false;
    }
    return true;
  }

  /**
   * With searchAll it only sets referencePath to the state. Otherwise it looks for each atom in
   * currentPath and then otherPath, leaves referencePath on the last path where one was found, and
   * answers true when the two atoms were each found once, on different paths.
   */
  private boolean onDifferentPaths(int atom, int other, int state) {
    if (searchAll) {
      this.referencePath = state;
      return false;
    }
    int path = this.currentPath;
    int found = 0;
    int atomPath = -1;
    int otherAtomPath = -1;
    for (int pass = 0; pass < 2; pass++) {
      for (int k = 0; k < paths[path].length; k++) {
        if (paths[path][k] == atom) {
          found++;
          atomPath = path;
          this.referencePath = atomPath;
        }
      }
      for (int k = 0; k < paths[path].length; k++) {
        if (paths[path][k] == other) {
          found++;
          otherAtomPath = path;
          this.referencePath = otherAtomPath;
        }
      }
      path = otherPath;
    }
    if (found == 2 && atomPath >= 0 && otherAtomPath >= 0 && atomPath != otherAtomPath) {
      return true;
    }
    return false;
  }

  /**
   * Never true while searchAll is set; since isBondAllowed accepts every pair, this test alone
   * sends the bond to inferBondOrder.
   */
  private boolean bothOnBothPaths(int atom, int other) {
    if (searchAll) {
      return false;
    }
    if (isOnBothPaths(atom) && isOnBothPaths(other)) {
      return true;
    }
    return false;
  }

  /**
   * Counts occurrences in currentPath and otherPath; exactly two means the atom lies on both,
   * though two occurrences in one path also count.
   */
  private boolean isOnBothPaths(int site) {
    int path = this.currentPath;
    int found = 0;
    for (int pass = 0; pass < 2; pass++) {
      for (int k = 0; k < paths[path].length; k++) {
        if (paths[path][k] == site) {
          found++;
        }
      }
      path = otherPath;
    }
    if (found == 2) {
      return true;
    }
    return false;
  }

  /**
   * Looks first at atom, then at other, for an assigned bond to another path atom of the reference
   * state, and sets the forced order from it.
   */
  private boolean adjustFromAdjacentPathBond(int atom, int other, int state) {
    int current = atom;
    int partner = other;
    for (int pass = 0; pass < 2; pass++) {
      for (int k = 0; k < stateNeighbors[state][current].length; k++) {
        int neighbor = stateNeighbors[state][current][k];
        if (neighbor != partner && isPathAtom(neighbor, state) && stateBonds[state][current][k] != -100) {
          setAdjustedBondOrder(current, partner, k, state);
          return true;
        }
      }
      current = other;
      partner = atom;
    }
    return false;
  }

  /**
   * Alternates along the path: if the adjacent bond was lowered from its input, this one is
   * raised; otherwise a multiple bond is lowered and a single bond is kept. For example, in
   * C=C-C=O, once C=O has dropped to 1, the middle single bond becomes 2.
   */
  private void setAdjustedBondOrder(int atom, int partner, int slot, int state) {
    int order = getBondOrder(partner, atom);
    if (isBondReduced(atom, slot, state)) {
      forcedBondOrder = order + 1;
    } else if (order > 1) {
      forcedBondOrder = order - 1;
    } else {
      forcedBondOrder = order;
    }
  }

  /**
   * Compares with the input; an aromatic input bond counts as reduced only when it is now single.
   */
  private boolean isBondReduced(int atom, int slot, int state) {
    int original = getBondOrder(atom, stateNeighbors[state][atom][slot]);
    int current = stateBonds[state][atom][slot];
    if (original > 3) {
      if (current == 1) {
        return true;
      }
      return false;
    }
    if (original > current) {
      return true;
    }
    return false;
  }

  /**
   * True in phases 1 and 3 for the path's last atom.
   */
  private boolean isPathEnd(int state, int site) {
    if (searchPhase != 1 && searchPhase != 3 || site != paths[state][paths[state].length - 1]) {
      return false;
    }
    return true;
  }

  /**
   * An aromatic atom can take a double bond only when it is not saturated and is not the start of
   * a type-2 or type-6 transfer; non-aromatic atoms can, except atom groups 1000 and 1100 outside
   * ionization mode.
   */
  private boolean canTakeDoubleBond(int state, int site) {
    int atomType = interaction.chargeModel.atomGroup[site];
    if (isAromatic(site)) {
      if (pathType != 2 && pathType != 6 || !isPathEnd(state, site)) {
        if (!isSaturated(site)) {
          return true;
        }
        return false;
      }
      return false;
    }
    if (atomType != 1000 && atomType != 1100) {
      return true;
    }
    if (ionizationMode) {
      return true;
    }
    return false;
  }

  /**
   * True for atom group 1200.
   */
  private boolean isExcludedAtomType(int site) {
    if (interaction.chargeModel.atomGroup[site] == 1200) {
      return true;
    }
    return false;
  }

  /**
   * -1 for the first path atom or an atom not on the path.
   */
  private int getPrevOnPath(int site, int state) {
    int position = indexOnPath(site, state);
    if (position != -1 && position != 0) {
      return paths[state][position - 1];
    }
    return -1;
  }

  /**
   * Only for atoms before the last one; for the last atom the next position lies outside the path.
   */
  private int getNextOnPath(int site, int state) {
    int position = indexOnPath(site, state);
    if (position != -1) {
      return paths[state][position + 1];
    }
    return -1;
  }

  /**
   * First occurrence, or -1.
   */
  private int indexOnPath(int site, int state) {
    for (int k = 0; k < paths[state].length; k++) {
      if (paths[state][k] == site) {
        return k;
      }
    }
    return -1;
  }

  /**
   * Linear scan of the current list, so the answer follows the lists as prepareGraph rebuilds
   * them.
   */
  private boolean isAcceptor(int site) {
    for (int k = 0; k < acceptorCount; k++) {
      if (acceptors[k] == site) {
        return true;
      }
    }
    return false;
  }

  private boolean isDonor(int site) {
    for (int k = 0; k < donorCount; k++) {
      if (donors[k] == site) {
        return true;
      }
    }
    return false;
  }

  private int donorIndexOf(int site) {
    for (int k = 0; k < donorCount; k++) {
      if (donors[k] == site) {
        return k;
      }
    }
    return -1;
  }

  private int acceptorIndexOf(int site) {
    for (int k = 0; k < acceptorCount; k++) {
      if (acceptors[k] == site) {
        return k;
      }
    }
    return -1;
  }

  private int getSiteAtom(int index) {
    return sites[index];
  }

  /**
   * Position in sites, or -1 for atoms that are neither donor nor acceptor.
   */
  private int findSiteIndex(int site) {
    for (int k = 0; k < donorCount + acceptorCount; k++) {
      if (sites[k] == site) {
        return k;
      }
    }
    return -1;
  }

  /**
   * With searchAll only the state's own path counts; otherwise currentPath and otherPath are
   * searched and state is ignored.
   */
  private boolean isOnPath(int site, int state) {
    if (searchAll) {
      for (int k = 0; k < paths[state].length; k++) {
        if (paths[state][k] == site) {
          return true;
        }
      }
      return false;
    }
    int path = this.currentPath;
    for (int pass = 0; pass < 2; pass++) {
      for (int k = 0; k < paths[path].length; k++) {
        if (paths[path][k] == site) {
          return true;
        }
      }
      path = otherPath;
    }
    return false;
  }

  /**
   * Always checks the state's own path, whatever searchAll says.
   */
  private boolean isPathAtom(int site, int state) {
    for (int k = 0; k < paths[state].length; k++) {
      if (paths[state][k] == site) {
        return true;
      }
    }
    return false;
  }

  /**
   * Screens a transfer from the start from to the end to. It is refused when hasAnionPath is set
   * in ionization mode, by the pKa filters when enabled, and, in charge mode outside ionization,
   * when exactly one end is charged. Without radicals: negative to positive passes, like charges
   * fail, and a carbon start to a positive end needs aromatic or reactive carbon. Neutral steps
   * fail onto an aromatic end from an atom with nothing to give, and outside ionization between
   * two carbons or onto aromatic carbon; other carbon starts need a valid start and must not be
   * unsaturated neutral carbon.
   */
  private boolean isTransferAllowed(int from, int to, int state) {
    if (ionizationMode && hasAnionPath) {
      return false;
    }
    int fromCharge = getCharge(from);
    int toCharge = getCharge(to);
    if (computeIonization) {
      if (acidIonizable[from] == -1 && toCharge == 0) {
        return false;
      }
      if (baseIonizable[to] == -1) {
        return false;
      }
    }
    if (!ionizationMode && chargeMode) {
      if (toCharge != 0 && fromCharge == 0) {
        return false;
      }
      if (toCharge == 0 && fromCharge != 0) {
        return false;
      }
    }
    int fromElement = atomicNumbers[from];
    int toElement = atomicNumbers[to];
    int fromLonePairs = getFreeValence(from);
    int fromRadicals = getRadicalValue(from);
    int toRadicals = getRadicalValue(to);
    if (fromRadicals <= 0 && toRadicals <= 0) {
      if (fromCharge < 0 && toCharge > 0) {
        return true;
      }
      if (fromCharge > 0 && toCharge > 0) {
        return false;
      }
      if (fromCharge < 0 && toCharge < 0) {
        return false;
      }
      if (fromElement == 6 && toCharge > 0) {
        if (isAromatic(from)) {
          return true;
        }
        if (isReactiveCarbon(from)) {
          return true;
        }
        return false;
      }
      if (!ionizationMode && isAromatic(to) && fromCharge == 0 && fromLonePairs == 0 && fromRadicals == 0
          && getValence(from) == 0) {
        return false;
      }
      if (fromCharge >= 0 && toCharge <= 0) {
        if (fromCharge > 0 && toCharge == 0) {
          return true;
        }
        if (fromElement == 6 && toElement == 6) {
          if (ionizationMode) {
            return true;
          }
          return false;
        }
        if (fromElement == 6) {
          if (ionizationMode) {
            return true;
          }
          if (hasValidStart(state)) {
            if (isUnsaturatedNeutralCarbon(from, fromCharge)) {
              return false;
            }
            return true;
          }
          return false;
        }
        if (toElement == 6 && isAromatic(to)) {
          if (ionizationMode) {
            return true;
          }
          return false;
        }
        return true;
      }
      return true;
    }
    return true;
  }

  /**
   * True for a negative carbon in a functional group whose free valence plus hydrogen count equals
   * 2.
   */
  private boolean isCarbanionSite(int site, int charge) {
    if (atomicNumbers[site] != 6) {
      return false;
    }
    int total = freeValences[site] + getValence(site);
    if (charge < 0 && total == 2 && interaction.chargeModel.inFunctionalGroup[site]) {
      return true;
    }
    return false;
  }

  /**
   * True for a neutral carbon whose free valence plus hydrogen count is below 4.
   */
  private boolean isUnsaturatedNeutralCarbon(int site, int charge) {
    if (atomicNumbers[site] != 6) {
      return false;
    }
    int total = freeValences[site] + getValence(site);
    if (charge == 0 && total < 4) {
      return true;
    }
    return false;
  }

  /**
   * A carbon that is neutral with free valence plus hydrogens below 4, or negative with exactly 2.
   */
  private boolean isReactiveCarbon(int site) {
    int total = freeValences[site] + getValence(site);
    int charge = getCharge(site);
    if (atomicNumbers[site] == 6) {
      if (total < 4 && charge == 0) {
        return true;
      }
      if (total == 2 && charge < 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when a heavy neighbour of first also appears among second's neighbours.
   */
  private boolean haveCommonNeighbor(int first, int second) {
    for (int k = 0; k < neighbors[first].length; k++) {
      if (neighbors[first][k] < atomCount) {
        for (int n = 0; n < neighbors[second].length; n++) {
          if (neighbors[first][k] == neighbors[second][n]) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Two sites are equivalent when they share element and mass, each has a free valence of 1, their
   * charges and radicals match, and they share a neighbour; trySearchPath skips transfers between
   * them in singleResult mode.
   */
  private boolean areEquivalentSites(int first, int second) {
    if (atomicNumbers[first] != atomicNumbers[second]) {
      return false;
    }
    if (isIsotopeDifferent(first, second)) {
      return false;
    }
    if (freeValences[first] != 1) {
      return false;
    }
    if (freeValences[second] != 1) {
      return false;
    }
    if (charges[first] != charges[second]) {
      return false;
    }
    if (radicals[first] != radicals[second]) {
      return false;
    }
    if (haveCommonNeighbor(first, second)) {
      return true;
    }
    return false;
  }

  /**
   * True for the same element with different masses.
   */
  private boolean isIsotopeDifferent(int first, int second) {
    if (atomicNumbers[first] == atomicNumbers[second] && masses[first] != masses[second]) {
      return true;
    }
    return false;
  }

  /**
   * Searches a conjugated path from end back to start and hands it to processPath. Bonded atoms
   * are first tried as a two-atom path; an ordinary bond (directBond) ends the attempt there, and
   * is skipped altogether for plain hydrogen moves. Otherwise the direct edge is blocked and the
   * breadth-first search is repeated; when a traced path is rejected, its bonds are blocked one
   * after another to force other routes.
   */
  private boolean trySearchPath(int start, int end) {
    if (start == end) {
      return false;
    }
    if (!chargeMode && !radicalMode && atomicNumbers[start] == 6 && atomicNumbers[end] == 6) {
      return false;
    }
    // singleResult skips pairs of equivalent sites.
    if (singleResult && areEquivalentSites(end, start)) {
      return false;
    }
    boolean finished = false;
    int step = 0;
    int stepLimit = 0;
    int[] path = null;
    // state is the row the next candidate will use; it is read again after the direct try, which
    // may add states.
    int state = this.resultCount;
    int avoidA = -1;
    int avoidB = -1;
    int rounds = 0;
    inPath = false;
    if (areBonded(start, end)) {
      if (directBond && !chargeMode && !radicalMode) {
        return false;
      }
      if (createDirectPath(start, end)) {
        breadthFirstSearch(end, avoidA, avoidB);
        if (wasVisited(start)) {
          extendPath(start, end, state);
        }
      }
      state = this.resultCount;
      if (directBond) {
        return true;
      }
      inPath = true;
      avoidA = start;
      avoidB = end;
    }
    // retries the search with single path bonds blocked in turn
    while (!finished) {
      breadthFirstSearch(end, avoidA, avoidB);
      if (wasVisited(start)) {
        tracePath(start, end);
        if (processPath(state, start)) {
          return true;
        }
        // On the first rejection the path is saved and stepLimit is set to its length minus 3;
        // after the limit is reached the loop restarts once at step 0, and a second rejection at
        // step 0 ends the attempt.
        if (step == 0) {
          if (++rounds > 1) {
            return false;
          }
          path = new int[paths[state].length];
          for (int k = 0; k < paths[state].length; k++) {
            path[k] = paths[state][k];
          }
          stepLimit = path.length - 3;
        }
        inPath = true;
        // For paths of 5 or more atoms, step k blocks the edge path[k+2] to path[k+3], so a 6-atom
        // path blocks 2 to 3, 3 to 4 and 4 to 5 in turn; shorter paths block path[1] to path[2].
        if (stepLimit > 0) {
          if (stepLimit == 1) {
            avoidA = path[step + 2];
            avoidB = path[step + 1];
          } else {
            avoidA = path[step + 3];
            avoidB = path[step + 2];
          }
        } else {
          avoidA = path[2];
          avoidB = path[1];
        }
      } else {
        // If nothing is reached with the first block, the attempt fails; at later steps the block
        // is lifted for the next search.
        if (step == 0) {
          return false;
        }
        inPath = false;
      }
      if (++step >= stepLimit) {
        if (rounds == 1) {
          step = 0;
          inPath = true;
          continue;
        }
        finished = true;
      }
    }
    return false;
  }

  /**
   * True for odd values, negative ones included.
   */
  private boolean isOdd(int value) {
    if ((value & 1) == 1) {
      return true;
    }
    return false;
  }

  /**
   * Also resets directBond; true whenever end is a neighbour, with directBond set unless both
   * atoms are aromatic or both are in a functional group.
   */
  private boolean areBonded(int start, int end) {
    directBond = false;
    for (int k = 0; k < neighbors[start].length; k++) {
      if (neighbors[start][k] == end) {
        if (isAromatic(start) && isAromatic(end)) {
          return true;
        }
        if (interaction.chargeModel.inFunctionalGroup[start] && interaction.chargeModel.inFunctionalGroup[end]) {
          return true;
        }
        directBond = true;
        return true;
      }
    }
    return false;
  }

  /**
   * Scans the first siteCount queue entries.
   */
  private boolean wasVisited(int site) {
    boolean found = false;
    for (int k = 0; k < siteCount && !found; k++) {
      if (queue[k] == site) {
        found = true;
      }
    }
    if (!found) {
      return false;
    }
    return true;
  }

  /**
   * Creates the path [end, start] when their bond is multiple, when both carry charges, when start
   * has lone pairs, or when start is a radical.
   */
  private boolean createDirectPath(int start, int end) {
    boolean create = false;
    if (getBondOrder(start, end) != 1) {
      create = true;
    } else if (getCharge(start) != 0 && getCharge(end) != 0) {
      create = true;
    } else if (getFreeValence(start) != 0) {
      create = true;
    } else if (getRadicalValue(start) != 0) {
      create = true;
    }
    if (create) {
      paths[resultCount] = new int[2];
      paths[resultCount][0] = end;
      paths[resultCount][1] = start;
      return true;
    }
    return false;
  }

  // rebuilds the path from the search tree, starting at the end atom
  private void tracePath(int start, int end) {
    // Each depth-1 atom is tried as the second path atom, then queue entries whose parent is the
    // current atom are followed until start is met; an atom where a walk stopped is marked in used
    // and avoided on later attempts. Nothing is written when start is not reached.
    int target = start;
    int[] used = new int[atomCount];
    int[] trail = new int[atomCount];
    trail[0] = end;
    int length = 0;
    boolean found = false;
    for (int q = 0; q < siteCount && !found; q++) {
      int firstStep = queue[q];
      if (siteInfo[firstStep][1] == 1) {
        int attempt = 0;
        length = 1;
        trail[length] = firstStep;
        while (attempt < siteCount && !found) {
          int current = firstStep;
          length = 2;
          for (int r = 0; r < siteCount && !found; r++) {
            int candidate = queue[r];
            if (candidate != current && used[candidate] != -1 && siteInfo[candidate][2] == current) {
              current = candidate;
              if (current == target) {
                found = true;
              }
              trail[length] = candidate;
              length++;
            }
          }
          attempt++;
          used[current] = -1;
        }
      }
    }
    if (found) {
      paths[resultCount] = new int[length];
      for (int k = 0; k < length; k++) {
        paths[resultCount][k] = trail[k];
      }
    }
  }

  /**
   * Without a positive charge in the searched region, the start must lie an even number of bonds
   * from the end, so in [O, C, N] a start at depth 2 passes while a start at depth 3 would be
   * refused; with a positive charge, any path of three or more atoms passes. A path in which an
   * inner atom carries an off-path multiple bond after a single path bond is saved for phase 3
   * instead.
   */
  private boolean processPath(int state, int start) {
    boolean oddDepth = isOdd(siteInfo[start][1]);
    int end = paths[state][0];
    if (hasPositive) {
      if (paths[state].length < 3) {
        return false;
      }
    } else if (oddDepth) {
      return false;
    }
    if (!isPathStartValid(state)) {
      return false;
    }
    int from = 1;
    int to = paths[state].length - 1;
    for (int k = from; k < to; k++) {
      int node = paths[state][k];
      for (int n = 0; n < neighbors[node].length; n++) {
        int neighbor = neighbors[node][n];
        if (neighbor < atomCount && !isOnPath(neighbor, state)) {
          int order = getBondOrder(node, neighbor);
          if ((order == 2 || order == 3) && getBondOrder(getPrevOnPath(node, state), node) == 1) {
            pathPending = true;
            recordCandidate(start, end, state);
            return false;
          }
        }
      }
    }
    // Returns true only when extendPath accepted a state.
    extendPath(start, end, state);
    if (!pathAdded) {
      return false;
    }
    return true;
  }

  /**
   * Phase-1 donor-acceptor pairs must have a valid start; later pairs are not checked.
   */
  private boolean isPathStartValid(int state) {
    if (phaseDone) {
      return true;
    }
    return hasValidStart(state);
  }

  /**
   * The end's path bond must be multiple, except in phase 1 when the second atom is a donor or
   * acceptor, or in charge mode for a positive carbon end.
   */
  private boolean hasValidStart(int state) {
    int first = paths[state][0];
    int second = paths[state][1];
    if (chargeMode && atomicNumbers[first] == 6 && getCharge(first) > 0) {
      return true;
    }
    if (getBondOrder(second, first) == 1) {
      if (searchPhase == 1 && (isDonor(second) || isAcceptor(second))) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * True when either end has a positive input charge.
   */
  private boolean hasPositiveEnd(int state) {
    if (charges[paths[state][0]] <= 0 && charges[paths[state][paths[state].length - 1]] <= 0) {
      return false;
    }
    return true;
  }

  // aromatic bonds count as order 4
  private int getBondOrder(int atom, int other) {
    // In phase 3 (phaseTwo) the base state's order is returned; an atom the state does not cover
    // falls back to 4 or the input order, and an atom covered without that neighbour falls back to
    // the input order.
    if (phaseTwo) {
      int k = 0;
      try {
        for (; k < stateNeighbors[currentPath][atom].length; k++) {
          if (stateNeighbors[currentPath][atom][k] == other) {
            return stateBonds[currentPath][atom][k];
          }
        }
      } catch (NullPointerException e) {
        if (isAromatic(atom) && isAromatic(other)) {
          return 4;
        }
        return workGraph.getBond(bondIndex[atom][other]).getType();
      }
    } else if (isAromatic(atom) && isAromatic(other)) {
      return 4;
    }
    return workGraph.getBond(bondIndex[atom][other]).getType();
  }

  /**
   * Saves the state's path to pathResults when one is pending and room is left; it also raises the
   * stop flag when the state rows are nearly full.
   */
  private void recordCandidate(int start, int end, int state) {
    if (resultCount >= pathLimit - 2) {
      donorsExhausted = true;
    }
    if (pathPending && !donorsExhausted) {
      int length = paths[state].length;
      pathResults[pathResultCount] = new int[length];
      for (int k = 0; k < length; k++) {
        pathResults[pathResultCount][k] = paths[state][k];
      }
      pathResultCount++;
      pathPending = false;
      if (pathResultCount >= pathLimit - 2) {
        donorsExhausted = true;
      }
    }
  }

  /**
   * Marks conjugable atoms with 1 and the rest with -1.
   */
  private void initSiteTypes() {
    siteType = new int[atomCount];
    for (int index = 0; index < atomCount; index++) {
      siteType[index] = -1;
      if (isConjugable(index)) {
        siteType[index] = 1;
      }
    }
  }

  /**
   * Hydrogen never qualifies; nitrogen qualifies only when it does not have exactly four
   * neighbour-table entries; carbon with four entries qualifies only when it is a site; every
   * other element qualifies.
   */
  private boolean isConjugable(int site) {
    int element = atomicNumbers[site];
    if (element == 1) {
      return false;
    }
    if (element == 7) {
      if (neighbors[site].length != 4) {
        return true;
      }
      return false;
    }
    if (element == 6) {
      if (neighbors[site].length != 4) {
        return true;
      }
      if (!isAcceptor(site) && !isDonor(site)) {
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Breadth-first search from start over conjugable heavy atoms, recording depth and parent in
   * siteInfo and the visit order in queue; start itself is not queued, and it is marked only when
   * something was reached. The edge from avoidB to avoidA is skipped while inPath is set.
   */
  public void breadthFirstSearch(int start, int avoidA, int avoidB) {
    int current = start;
    siteCount = 0;
    hasPositive = false;
    siteInfo = new int[atomCount][3];
    for (int k = 0; k < atomCount; k++) {
      queue[k] = -1;
    }
    int depth = 1;
    boolean active = true;
    boolean blocked = false;
    int head = 0;
    // Each atom enters the queue at most once and head stops at atomCount, so the walk ends after
    // every reached atom has been expanded once.
    while (depth < atomCount + 1 && active) {
      int length = neighbors[current].length;
      for (int k = 0; k < length; k++) {
        int neighbor = neighbors[current][k];
        if (inPath) {
          blocked = false;
          if (current == avoidB && neighbor == avoidA) {
            blocked = true;
          }
        }
        if (neighbor < atomCount && !blocked && siteInfo[neighbor][0] != 1 && neighbor != start && siteType[neighbor] == 1) {
          siteInfo[neighbor][0] = 1;
          siteInfo[neighbor][1] = depth;
          siteInfo[neighbor][2] = current;
          queue[siteCount] = neighbor;
          siteCount++;
          if (charges[neighbor] > 0) {
            hasPositive = true;
          }
        }
      }
      if (queue[head] != -1) {
        current = queue[head];
        depth = siteInfo[current][1] + 1;
        active = true;
      } else {
        active = false;
      }
      head++;
      if (head == atomCount) {
        active = false;
      }
    }
    if (siteCount != 0) {
      siteInfo[start][0] = 1;
      siteInfo[start][1] = 0;
      if (charges[start] > 0) {
        hasPositive = true;
      }
    }
    // Ionization mode always reports a positive charge, which lets processPath skip the parity
    // rule.
    if (ionizationMode) {
      hasPositive = true;
    }
  }

  /**
   * Hydrogen indices, at or above atomCount, are never aromatic.
   */
  private boolean isAromatic(int site) {
    if (site >= atomCount) {
      return false;
    }
    if (aromaticFlag[site] == 1) {
      return true;
    }
    return false;
  }

  /**
   * Builds each state's molecule without pH ionization, writes it as SMILES, and keeps the first
   * of each distinct text while dropping any text equal to the working molecule's; resultIndex
   * then lists the kept rows and resultCount their number. For example, texts A, B, A, C and the
   * input's own give resultIndex 0, 1, 3 and a resultCount of 3.
   */
  private void removeDuplicates() {
    smilesResults = new String[resultCount + 1];
    resultIndex = new int[resultCount + 1];
    for (int k = 0; k <= resultCount; k++) {
      resultIndex[k] = k;
    }
    String originalSmiles = ((Molecule) workGraph.clone()).toFormat("smiles:u");
    generating = true;
    duplicateCount = 1;
    for (int index = 0; index < resultCount; index++) {
      Molecule molecule = buildResultMolecule(index);
      smilesResults[index] = molecule.toFormat("smiles:u");
      if (!isDuplicateSmiles(smilesResults[index], index) && !originalSmiles.equals(smilesResults[index])) {
        resultIndex[duplicateCount - 1] = index;
        duplicateCount++;
      }
    }
    resultCount = duplicateCount - 1;
    generating = false;
  }

  private boolean isDuplicateSmiles(String smiles, int limit) {
    for (int index = 0; index < limit; index++) {
      if (smilesResults[index].equals(smiles)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Starts from the working molecule and writes each covered bond's new order into the bond flags
   * after clearing the bits selected by 7 and 0x1f8, then sets charges, radicals and hydrogens
   * from the state rows, and ionizes at the pH unless removeDuplicates is running.
   */
  private Molecule buildResultMolecule(int index) {
    Molecule molecule = (Molecule) workGraph.clone();
    for (int site = 0; site < atomCount; site++) {
      if (stateBonds[index][site] != null) {
        for (int k = 0; k < stateBonds[index][site].length; k++) {
          int bondValue = stateBonds[index][site][k];
          int neighbor = getNeighbor(site, k, index);
          MolBond bond = molecule.getBond(bondIndex[site][neighbor]);
          bond.setFlags(bond.getFlags() & ~7 & ~0x1f8 | bondValue);
        }
      }
    }
    applyCharges(molecule, index);
    applyRadicals(molecule, index);
    applyHydrogens(molecule, index);
    if (!Double.isNaN(pH) && !ionizationMode && !generating) {
      molecule = applyIonization(molecule);
    }
    return molecule;
  }

  /**
   * Ionizes an aromatized molecule at the pH and dearomatizes the result so it matches the other
   * results.
   */
  private Molecule applyIonization(Molecule molecule) {
    ionizer = new Ionizer();
    molecule.aromatize(0);
    Molecule ionized = ionizer.getMoleculeAtPh(pH, molecule);
    ionized.dearomatize();
    return ionized;
  }

  /**
   * Only charge or radical mode changes charges, and a site's charge is written only when it
   * differs.
   */
  private void applyCharges(Molecule molecule, int state) {
    if (chargeMode || radicalMode) {
      int total = donorCount + acceptorCount;
      for (int index = 0; index < total; index++) {
        int site = getSiteAtom(index);
        MolAtom atom = molecule.getAtom(site);
        int charge = atom.getCharge();
        int chargeValue = getChargeValue(site, state);
        if (charge != chargeValue) {
          atom.setCharge(chargeValue);
        }
      }
    }
  }

  /**
   * Sets each site's radical code from its radical plus unpaired count: 0, 1 and 2 map to codes 0,
   * 1 and 6; 3 gives code 1 when the site keeps a lone pair and 3 otherwise; 4 and 5 depend on the
   * sign of the charge; larger sums give code 3.
   */
  private void applyRadicals(Molecule molecule, int state) {
    int total = donorCount + acceptorCount;
    for (int index = 0; index < total; index++) {
      int site = getSiteAtom(index);
      MolAtom atom = molecule.getAtom(site);
      switch (getRadicalAt(site, state) + lonePairTable[state][index]) {
        case 0:
          atom.setRadical(0);
          break;
        case 1:
          atom.setRadical(1);
          break;
        case 2:
          atom.setRadical(6);
          break;
        case 3:
          if (valenceTable[state][index] != 0) {
            atom.setRadical(1);
            break;
          }
          atom.setRadical(3);
          break;
        case 4: {
          int chargeValue = getChargeValue(site, state);
          if (chargeValue == 0 || chargeValue < 0) {
            atom.setRadical(0);
          } else if (chargeValue > 0) {
            atom.setRadical(6);
          }
          break;
        }
        case 5: {
          int chargeValue = getChargeValue(site, state);
          if (chargeValue == 0 || chargeValue < 0) {
            atom.setRadical(1);
          } else if (chargeValue > 0) {
            atom.setRadical(6);
          }
          break;
        }
        default:
          atom.setRadical(3);
          break;
      }
    }
  }

  /**
   * Hydrogens come from the state row, or stay as in the input in ionization mode.
   */
  private void applyHydrogens(Molecule molecule, int state) {
    int total = donorCount + acceptorCount;
    for (int index = 0; index < total; index++) {
      int site = getSiteAtom(index);
      MolAtom atom = molecule.getAtom(site);
      int implicitHcount = atom.getImplicitHcount();
      int hydrogens;
      if (ionizationMode) {
        hydrogens = implicitHs[site];
      } else {
        hydrogens = hydrogenTable[state][index];
      }
      if (implicitHcount != hydrogens) {
        atom.setImplicitHcount(hydrogens);
      }
    }
  }

  /**
   * Charge a site will have after the current transfer. Types 1 and 6, and all cases outside
   * charge mode, keep the current value. Otherwise, unless the transfer moves a hydrogen, a
   * negative start or a positive end moves one charge: the start gains +1 and the end -1, and
   * ionization mode always does so. For example, a start at -1 and an end at +1 both become 0.
   * Phase 2 reads the combined states' charge rows.
   */
  private int getAdjustedCharge(int site, int state) {
    if (!chargeMode) {
      return charges[site];
    }
    int atomIndex = findSiteIndex(site);
    if (atomIndex == -1) {
      return charges[site];
    }
    if (pathType != 1 && pathType != 6) {
      if (searchPhase == 1) {
        int last = paths[state][paths[state].length - 1];
        int first = paths[state][0];
        if (canStopSearch(last)) {
          return getCharge(site);
        }
        if (charges[last] < 0 || charges[first] > 0) {
          int lastCharge = charges[last] + 1;
          int firstCharge = charges[first] - 1;
          if (site == last) {
            return lastCharge;
          }
          if (site == first) {
            return firstCharge;
          }
        }
        if (ionizationMode) {
          int lastCharge = charges[last] + 1;
          int firstCharge = charges[first] - 1;
          if (site == last) {
            return lastCharge;
          }
          if (site == first) {
            return firstCharge;
          }
        }
        return charges[site];
      }
      if (searchPhase == 2) {
        int valueA = stateTable[currentPath][atomIndex];
        int valueB = stateTable[otherPath][atomIndex];
        if (valueA != 0) {
          return chargeTable[currentPath][atomIndex];
        }
        if (valueB != 0) {
          return chargeTable[otherPath][atomIndex];
        }
        if (chargeTable[currentPath][atomIndex] != 0) {
          return chargeTable[currentPath][atomIndex];
        }
        if (chargeTable[otherPath][atomIndex] != 0) {
          return chargeTable[otherPath][atomIndex];
        }
      } else if (searchPhase == 3) {
        int last = paths[state][paths[state].length - 1];
        int first = paths[state][0];
        if (canStopSearch(last)) {
          return getCharge(site);
        }
        int lastIndex = findSiteIndex(last);
        int firstIndex = findSiteIndex(first);
        if (chargeTable[currentPath][lastIndex] < 0 || chargeTable[currentPath][firstIndex] > 0) {
          int lastCharge = chargeTable[currentPath][lastIndex] + 1;
          int firstCharge = chargeTable[currentPath][firstIndex] - 1;
          if (site == last) {
            return lastCharge;
          }
          if (site == first) {
            return firstCharge;
          }
        }
        if (ionizationMode) {
          int lastCharge = chargeTable[currentPath][lastIndex] + 1;
          int firstCharge = chargeTable[currentPath][firstIndex] - 1;
          if (site == last) {
            return lastCharge;
          }
          if (site == first) {
            return firstCharge;
          }
        }
        return chargeTable[currentPath][atomIndex];
      }
      return charges[site];
    }
    return getCharge(site);
  }

  /**
   * Applies the rule of getAdjustedCharge to the input charges and writes the result into the
   * state's charge row.
   */
  private void recordChargeRow(int state) {
    int total = donorCount + acceptorCount;
    chargeTable[state] = new int[total];
    for (int index = 0; index < total; index++) {
      chargeTable[state][index] = charges[getSiteAtom(index)];
    }
    boolean adjust = true;
    int last = paths[state][paths[state].length - 1];
    int first = paths[state][0];
    if (pathType == 1 || pathType == 6) {
      adjust = false;
    }
    if (canStopSearch(last)) {
      adjust = false;
    }
    if (adjust) {
      if (charges[last] < 0 || charges[first] > 0) {
        int lastIndex = findSiteIndex(last);
        int firstIndex = findSiteIndex(first);
        chargeTable[state][firstIndex] = charges[first] - 1;
        chargeTable[state][lastIndex] = charges[last] + 1;
      }
      if (ionizationMode) {
        int lastIndex = findSiteIndex(last);
        int firstIndex = findSiteIndex(first);
        chargeTable[state][firstIndex] = charges[first] - 1;
        chargeTable[state][lastIndex] = charges[last] + 1;
      }
    }
  }

  /**
   * Same rule, starting from the base state's charge row.
   */
  private void deriveChargeRow(int source, int target) {
    int total = donorCount + acceptorCount;
    chargeTable[target] = new int[total];
    for (int index = 0; index < total; index++) {
      chargeTable[target][index] = chargeTable[source][index];
    }
    boolean adjust = true;
    int last = paths[target][paths[target].length - 1];
    int first = paths[target][0];
    if (pathType == 1 || pathType == 6) {
      adjust = false;
    }
    if (canStopSearch(last)) {
      adjust = false;
    }
    if (adjust) {
      int lastIndex = findSiteIndex(last);
      int firstIndex = findSiteIndex(first);
      if (chargeTable[source][lastIndex] < 0 || chargeTable[source][firstIndex] > 0) {
        chargeTable[target][lastIndex] = chargeTable[source][lastIndex] + 1;
        chargeTable[target][firstIndex] = chargeTable[source][firstIndex] - 1;
      }
      if (ionizationMode) {
        chargeTable[target][lastIndex] = chargeTable[source][lastIndex] + 1;
        chargeTable[target][firstIndex] = chargeTable[source][firstIndex] - 1;
      }
    }
  }

  /**
   * A site takes the charge of the state that marks it; an unmarked site takes the first nonzero
   * value of the two, else 0.
   */
  private void mergeChargeRows(int first, int second, int target) {
    int total = donorCount + acceptorCount;
    chargeTable[target] = new int[total];
    for (int k = 0; k < total; k++) {
      int valueA = stateTable[first][k];
      int valueB = stateTable[second][k];
      if (valueA != 0) {
        chargeTable[target][k] = chargeTable[first][k];
      } else if (valueB != 0) {
        chargeTable[target][k] = chargeTable[second][k];
      } else if (chargeTable[first][k] != 0) {
        chargeTable[target][k] = chargeTable[first][k];
      } else if (chargeTable[second][k] != 0) {
        chargeTable[target][k] = chargeTable[second][k];
      }
    }
  }

  /**
   * Copies the input hydrogens and, for hydrogen moves only, gives one to the end and takes one
   * from the start when both ends are neutral, or when the start is neutral, the end charged and
   * hasAnionPath set. Types 1, 2, 6 and 8 and ionization mode never move hydrogens. In the amide
   * example O goes from 0 to 1 and N from 1 to 0.
   */
  private void recordHydrogenRow(int state) {
    int total = donorCount + acceptorCount;
    hydrogenTable[state] = new int[total];
    for (int k = 0; k < total; k++) {
      hydrogenTable[state][k] = implicitHs[getSiteAtom(k)];
    }
    boolean adjust = true;
    int last = paths[state][paths[state].length - 1];
    int first = paths[state][0];
    if (pathType == 1 || pathType == 2 || pathType == 6 || pathType == 8) {
      adjust = false;
    }
    if (ionizationMode) {
      adjust = false;
    }
    if (!canStopSearch(last)) {
      adjust = false;
    }
    if (adjust) {
      int lastIndex = findSiteIndex(last);
      int firstIndex = findSiteIndex(first);
      if (charges[last] == 0 && charges[first] == 0) {
        hydrogenTable[state][firstIndex] = implicitHs[first] + 1;
        hydrogenTable[state][lastIndex] = implicitHs[last] - 1;
      } else if (charges[last] == 0 && charges[first] != 0 && hasAnionPath) {
        hydrogenTable[state][firstIndex] = implicitHs[first] + 1;
        hydrogenTable[state][lastIndex] = implicitHs[last] - 1;
      }
    }
  }

  /**
   * Same as recordHydrogenRow starting from the base state's row, reading the end charges from the
   * base in charge mode.
   */
  private void deriveHydrogenRow(int source, int target) {
    int total = donorCount + acceptorCount;
    hydrogenTable[target] = new int[total];
    for (int k = 0; k < total; k++) {
      hydrogenTable[target][k] = hydrogenTable[source][k];
    }
    boolean adjust = true;
    int last = paths[target][paths[target].length - 1];
    int first = paths[target][0];
    if (pathType == 1 || pathType == 2 || pathType == 6 || pathType == 8) {
      adjust = false;
    }
    if (ionizationMode) {
      adjust = false;
    }
    if (!canStopSearch(last)) {
      adjust = false;
    }
    if (adjust) {
      int lastIndex = findSiteIndex(last);
      int firstIndex = findSiteIndex(first);
      int lastCharge = charges[last];
      int firstCharge = charges[first];
      if (chargeMode) {
        lastCharge = chargeTable[source][lastIndex];
        firstCharge = chargeTable[source][firstIndex];
      }
      if (lastCharge == 0 && firstCharge == 0) {
        hydrogenTable[target][lastIndex] = hydrogenTable[source][lastIndex] - 1;
        hydrogenTable[target][firstIndex] = hydrogenTable[source][firstIndex] + 1;
      } else if (lastCharge == 0 && firstCharge != 0 && hasAnionPath) {
        hydrogenTable[target][lastIndex] = hydrogenTable[source][lastIndex] - 1;
        hydrogenTable[target][firstIndex] = hydrogenTable[source][firstIndex] + 1;
      }
    }
  }

  /**
   * Same precedence as mergeChargeRows.
   */
  private void mergeHydrogenRows(int first, int second, int target) {
    int total = donorCount + acceptorCount;
    hydrogenTable[target] = new int[total];
    for (int k = 0; k < total; k++) {
      int valueA = stateTable[first][k];
      int valueB = stateTable[second][k];
      if (valueA != 0) {
        hydrogenTable[target][k] = hydrogenTable[first][k];
      } else if (valueB != 0) {
        hydrogenTable[target][k] = hydrogenTable[second][k];
      } else if (hydrogenTable[first][k] != 0) {
        hydrogenTable[target][k] = hydrogenTable[first][k];
      } else if (hydrogenTable[second][k] != 0) {
        hydrogenTable[target][k] = hydrogenTable[second][k];
      }
    }
  }

  /**
   * Hydrogen count a site will have after the current transfer, mirroring recordHydrogenRow and
   * deriveHydrogenRow; types 1, 2, 6 and 8 keep the current count, and phase 2 reads the combined
   * states' rows.
   */
  private int getAdjustedHydrogens(int site, int state) {
    if (ionizationMode) {
      return implicitHs[site];
    }
    if (pathType != 1 && pathType != 6 && pathType != 8 && pathType != 2) {
      int atomIndex = findSiteIndex(site);
      if (atomIndex == -1) {
        return implicitHs[site];
      }
      if (searchPhase == 1) {
        int last = paths[state][paths[state].length - 1];
        int first = paths[state][0];
        if (!canStopSearch(last)) {
          return getValence(site);
        }
        if (charges[last] == 0 && charges[first] == 0) {
          int lastValue = implicitHs[last] - 1;
          int firstValue = implicitHs[first] + 1;
          if (site == last) {
            return lastValue;
          }
          if (site == first) {
            return firstValue;
          }
        } else if (charges[last] == 0 && charges[first] != 0 && hasAnionPath) {
          int lastValue = implicitHs[last] - 1;
          int firstValue = implicitHs[first] + 1;
          if (site == last) {
            return lastValue;
          }
          if (site == first) {
            return firstValue;
          }
        }
        return implicitHs[site];
      }
      if (searchPhase == 2) {
        int valueA = stateTable[currentPath][atomIndex];
        int valueB = stateTable[otherPath][atomIndex];
        if (valueA != 0) {
          return hydrogenTable[currentPath][atomIndex];
        }
        if (valueB != 0) {
          return hydrogenTable[otherPath][atomIndex];
        }
        if (hydrogenTable[currentPath][atomIndex] != 0) {
          return hydrogenTable[currentPath][atomIndex];
        }
        if (hydrogenTable[otherPath][atomIndex] != 0) {
          return hydrogenTable[otherPath][atomIndex];
        }
      } else if (searchPhase == 3) {
        int last = paths[state][paths[state].length - 1];
        int first = paths[state][0];
        if (!canStopSearch(last)) {
          return getValence(site);
        }
        int lastIndex = findSiteIndex(last);
        int firstIndex = findSiteIndex(first);
        int lastCharge = charges[last];
        int firstCharge = charges[first];
        if (chargeMode) {
          lastCharge = chargeTable[currentPath][lastIndex];
          firstCharge = chargeTable[currentPath][firstIndex];
        }
        if (lastCharge == 0 && firstCharge == 0) {
          int lastValue = hydrogenTable[currentPath][lastIndex] - 1;
          int firstValue = hydrogenTable[currentPath][firstIndex] + 1;
          if (site == last) {
            return lastValue;
          }
          if (site == first) {
            return firstValue;
          }
        } else if (lastCharge == 0 && firstCharge != 0 && hasAnionPath) {
          int lastValue = hydrogenTable[currentPath][lastIndex] - 1;
          int firstValue = hydrogenTable[currentPath][firstIndex] + 1;
          if (site == last) {
            return lastValue;
          }
          if (site == first) {
            return firstValue;
          }
        }
        return hydrogenTable[currentPath][atomIndex];
      }
      return 0;
    }
    return getValence(site);
  }

  /**
   * Radical rows are merged only in radical mode; otherwise the row stays all zero.
   */
  private void mergeRadicalRows(int source, int other, int target) {
    int total = donorCount + acceptorCount;
    radicalTable[target] = new int[total];
    if (radicalMode) {
      for (int k = 0; k < total; k++) {
        int valueA = stateTable[source][k];
        int valueB = stateTable[other][k];
        if (valueA != 0) {
          radicalTable[target][k] = radicalTable[source][k];
        } else if (valueB != 0) {
          radicalTable[target][k] = radicalTable[other][k];
        } else if (radicalTable[source][k] != 0) {
          radicalTable[target][k] = radicalTable[source][k];
        } else if (radicalTable[other][k] != 0) {
          radicalTable[target][k] = radicalTable[other][k];
        }
      }
    }
  }

  /**
   * Sites other than the two ends keep their lone pairs and radicals from the input (phase 1) or
   * from the base state; the ends are recomputed from their new bond sums. pruned starts false,
   * and the receiving end is skipped when the start has already failed.
   */
  private void recordValenceRows(int state) {
    pruned = false;
    int total = donorCount + acceptorCount;
    int last = paths[state][paths[state].length - 1];
    int first = paths[state][0];
    valenceTable[state] = new int[total];
    radicalTable[state] = new int[total];
    lonePairTable[state] = new int[total];
    for (int k = 0; k < total; k++) {
      int site = getSiteAtom(k);
      if (site != last && site != first) {
        if (searchPhase == 1) {
          valenceTable[state][k] = lonePairs[site];
          radicalTable[state][k] = radicals[site];
          lonePairTable[state][k] = 0;
        } else {
          valenceTable[state][k] = valenceTable[currentPath][k];
          radicalTable[state][k] = radicalTable[currentPath][k];
          lonePairTable[state][k] = lonePairTable[currentPath][k];
        }
      }
    }
    applyEndpointValence(last, state);
    if (!pruned) {
      applyEndpointValence(first, state);
    }
  }

  /**
   * Same precedence as mergeChargeRows, for the lone-pair row and, in charge or radical mode, the
   * unpaired row.
   */
  private void mergeValenceRows(int source, int other, int target) {
    int total = donorCount + acceptorCount;
    valenceTable[target] = new int[total];
    lonePairTable[target] = new int[total];
    for (int k = 0; k < total; k++) {
      int valueA = stateTable[source][k];
      int valueB = stateTable[other][k];
      if (valueA != 0) {
        valenceTable[target][k] = valenceTable[source][k];
      } else if (valueB != 0) {
        valenceTable[target][k] = valenceTable[other][k];
      } else if (valenceTable[source][k] != 0) {
        valenceTable[target][k] = valenceTable[source][k];
      } else if (valenceTable[other][k] != 0) {
        valenceTable[target][k] = valenceTable[other][k];
      }
    }
    if (chargeMode || radicalMode) {
      for (int k = 0; k < total; k++) {
        int valueA = stateTable[source][k];
        int valueB = stateTable[other][k];
        if (valueA != 0) {
          lonePairTable[target][k] = lonePairTable[source][k];
        } else if (valueB != 0) {
          lonePairTable[target][k] = lonePairTable[other][k];
        } else if (lonePairTable[source][k] != 0) {
          lonePairTable[target][k] = lonePairTable[source][k];
        } else if (lonePairTable[other][k] != 0) {
          lonePairTable[target][k] = lonePairTable[other][k];
        }
      }
    }
  }

  /**
   * Atoms up to neon get four orbitals; heavier atoms try four, then five, then six, until one
   * fits.
   */
  private void applyEndpointValence(int site, int state) {
    int atomIndex = findSiteIndex(site);
    int bondSum = getBondSumFor(site, atomIndex, state);
    if (atomicNumbers[site] <= 10) {
      assignBondCounts(4, site, atomIndex, bondSum, state);
    } else if (atomicNumbers[site] > 10) {
      assignBondCounts(4, site, atomIndex, bondSum, state);
      if (pruned) {
        assignBondCounts(5, site, atomIndex, bondSum, state);
        if (pruned) {
          assignBondCounts(6, site, atomIndex, bondSum, state);
        }
      }
    }
  }

  // distributes the valence electrons over the orbitals and removes the bonding ones
  private void assignBondCounts(int slots, int site, int atomIndex, int bondSum, int state) {
    // Electrons go one per orbital round-robin; extra electrons for a negative charge fill empty
    // orbitals and then half-filled ones; bonds remove one electron each from the last orbitals; a
    // positive charge takes further electrons. Neutral nitrogen with a bond sum of 3: [2,1,1,1]
    // becomes [2,0,0,0], one pair. O- with a bond sum of 1: [2,2,1,1], then [2,2,2,1], then
    // [2,2,2,0], three pairs. Any misfit sets pruned.
    pruned = false;
    int charge = getChargeValue(site, state);
    int magnitude = charge;
    if (charge < 0) {
      magnitude = -magnitude;
    }
    int element = atomicNumbers[site];
    int removedPairs = 0;
    // Elements without an entry give 0 and are rejected.
    int totalElectrons = allowedValences[element];
    if (totalElectrons == 0) {
      pruned = true;
      return;
    }
    int[] orbitals = new int[slots];
    int placed = 0;
    int cursor = 0;
    while (placed < totalElectrons) {
      orbitals[cursor]++;
      placed++;
      if (++cursor == slots) {
        cursor = 0;
      }
    }
    if (charge < 0) {
      int filled = 0;
      for (int k = slots - 1; filled < magnitude && k >= 0; k--) {
        if (orbitals[k] == 0) {
          orbitals[k]++;
          filled++;
        }
      }
      if (filled != magnitude) {
        for (int k = 0; filled < magnitude && k < slots; k++) {
          if (orbitals[k] == 1) {
            orbitals[k]++;
            filled++;
          }
        }
      }
      if (filled != magnitude) {
        pruned = true;
      }
    }
    int sumElectrons = 0;
    for (int k = 0; k < slots; k++) {
      sumElectrons += orbitals[k];
    }
    if (sumElectrons > 2 * slots) {
      pruned = true;
    }
    int position;
    for (position = slots - 1; orbitals[position] == 0; position--) {
    }
    int steps = 0;
    // Emptying a full orbital counts as a removed pair; a neutral or negative atom may lose none,
    // and a positive atom at most as many as its charge.
    while (steps < bondSum) {
      if (position >= 0) {
        if (orbitals[position] == 1) {
          orbitals[position]--;
        } else if (orbitals[position] == 2) {
          orbitals[position] -= 2;
          removedPairs++;
        }
      } else {
        pruned = true;
      }
      steps++;
      position--;
    }
    int removed = 0;
    int scan = 0;
    // The remaining positive charge takes electrons from full orbitals first, then from
    // half-filled ones.
    if (charge > 0) {
      if (removedPairs > charge) {
        pruned = true;
      }
      int needed = magnitude - removedPairs;
      int taken = 0;
      for (; removed < needed && scan < slots; scan++) {
        if (orbitals[scan] == 2) {
          orbitals[scan]--;
          removed++;
          taken++;
        }
      }
      if (taken != needed) {
        int chain = taken;
        for (int inner = 0; chain < needed && inner < slots; inner++) {
          if (orbitals[inner] == 1) {
            orbitals[inner]--;
            chain++;
            taken++;
          }
        }
      }
      if (taken != needed) {
        pruned = true;
      }
    } else if (removedPairs != 0) {
      pruned = true;
    }
    int singleCount = 0;
    int doubleCount = 0;
    for (int slot = 0; slot < slots; slot++) {
      if (orbitals[slot] == 1) {
        singleCount++;
      } else if (orbitals[slot] == 2) {
        doubleCount++;
      }
    }
    // Full orbitals go to the lone-pair row, and half-filled ones to the radical row in radical
    // mode or to the unpaired row otherwise.
    valenceTable[state][atomIndex] = doubleCount;
    if (radicalMode) {
      radicalTable[state][atomIndex] = singleCount;
    } else if (singleCount != 0) {
      lonePairTable[state][atomIndex] = singleCount;
    }
  }

  /**
   * Bond sum that assignBondCounts distributes: the state's conjugable bond orders, the hydrogens,
   * and the bonds to non-conjugable neighbours.
   */
  private int getBondSumFor(int site, int atomIndex, int state) {
    int sum = bondSumTable[state][site] + hydrogenTable[state][atomIndex];
    for (int k = 0; k < neighbors[site].length; k++) {
      int neighbor = neighbors[site][k];
      if (neighbor < atomCount && siteType[neighbor] == -1) {
        sum += workGraph.getBond(bondIndex[site][neighbor]).getType();
      }
    }
    return sum;
  }

  /**
   * Runs a search with calcHydrogens off and singleResult on, then, for each result including the
   * working molecule at the last index, recalculates pKa values at pH 0 and prints the 1-based
   * index with the smallest pKa; when the calculation overflows, the molecule goes to the protein
   * ionization instead.
   */
  public void printTautomerPkas() {
    setCalcHydrogens(false);
    setSingleResult(true);
    run();
    int total = getResultCount();
    for (int index = 0; index < total; index++) {
      Molecule molecule = getResult(index);
      molecule.aromatize(0);
      ionizer = new Ionizer();
      ionizer.setMolecule(molecule);
      ionizer.presetMode = false;
      ionizer.setLimitSites(true);
      ionizer.setForceRecalc(true);
      ionizer.presetMode = false;
      ionizer.recalculateAtPh(0.0);
      ionizer.setLimitSites(false);
      ionizer.setForceRecalc(false);
      if (ionizer.isOverflowed()) {
        proteinIonization = new ProteinIonization();
        proteinIonization.setMolecule(ionizer.getMolecule());
        proteinIonization.setPresetMode(true);
        proteinIonization.calculate();
        proteinIonization.setPresetMode(false);
        proteinIonization.evaluate();
      } else {
        double minPka = ionizer.getMinPka();
        System.out.println(new StringBuffer().append(index + 1).append(" ").append(minPka).append("  ").toString());
      }
    }
  }
}
