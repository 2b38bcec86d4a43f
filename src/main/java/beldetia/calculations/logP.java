/*
 * Estimates a partition-type value for a molecule by summing per-atom contributions and then
 * adding whole-molecule corrections. For each atom, computeAtomCounts encodes the neighbours'
 * elements and bond types into typeKey and totalDegree, getAtomTypeValue looks that key up in
 * element-specific tables, and atomContribution adds a hydrogen term from carbonTerm and an
 * optional ring term. During that loop, charged atoms are tagged in atomTypes and counted in class
 * counters; afterwards addIonCorrections, addHydrogenTerm, addHalogenTerm and addPolarTerm read
 * those counters together with pH and ionic strength. The public compute methods build an Ionizer
 * and set ionizing so that prepareCalculation reuses it. Some of them average 10 to the power of
 * each ionization state's sum, weighted by its fraction, and all of them put back the molecule
 * they saved.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class logP {
  /**
   * Working molecule for every calculation. The ionization loops temporarily replace it with each
   * state molecule, and it is restored from savedMolecule afterwards.
   */
  protected Molecule mol;
  /**
   * Supplies the pkaCalc tables (atomCodes, aromaticAtoms, groupData, atomClasses, rings) that
   * nearly every rule reads by atom index. It is rebuilt by each public compute method, or by
   * prepareCalculation when no outer calculation is running.
   */
  protected Ionizer ionizer;
  /**
   * While true, prepareCalculation keeps the Ionizer that the calling compute method already
   * configured instead of creating a new one for the current molecule.
   */
  protected boolean ionizing;
  /**
   * Copy of mol taken before a compute method neutralizes it or swaps in state molecules, so the
   * caller's structure can be put back at the end.
   */
  private Molecule savedMolecule;
  private MolAtom[] atoms;
  /**
   * Connection table: neighbors[i] lists the indices of the atoms bonded to atom i. Its length is
   * the explicit degree used throughout the rules.
   */
  protected int[][] neighbors;
  /**
   * Indexed by a pair of bonded atom indices; the value is passed to mol.getBond to read that
   * bond's type.
   */
  protected int[][] bondIndex;
  /**
   * One row per atom, filled by atomContribution: column 0 holds the atom index, column 1 the
   * value for the atom itself (or its hydrogen term when it is a hydrogen), and column 2 the value
   * per attached hydrogen.
   */
  private double[][] atomTerms;
  /**
   * Set to 1 for carbons of total degree 4 whose typeKey is 9 or 14. Only reportRingAtoms and
   * markRingWithin read it.
   */
  private int[] ringMarks;
  /**
   * Breadth-first search output. The visited atoms are held in order in pathAtoms[0..pathLength),
   * and pathDepth holds each atom's bond distance from the start (0 for unvisited or the start).
   */
  private int[] pathAtoms;
  private int pathLength;
  private int[] pathDepth;
  private int atomCount;
  /**
   * These per-neighbour tallies are reset for each atom by computeAtomCounts and combined into
   * typeKey. The names follow the counting rules in countAtomType, not necessarily the chemistry.
   */
  private int hydrogenCount;
  private int singleCarbons;
  private int otherSingleBonds;
  private int doubleCarbons;
  private int tripleCarbons;
  private int nitrogenCount;
  private int heavyTripleCount;
  private int aromaticCarbons;
  private int tripleBonds;
  /**
   * Explicit neighbours plus implicit hydrogens of the atom being typed. halogenCorrection
   * overwrites it with the degree of the halogen's carbon.
   */
  private int totalDegree;
  /**
   * Weighted sum of the neighbour tallies that selects the table entry in getAtomTypeValue and the
   * nested rules.
   */
  private int typeKey;
  /**
   * Index of the atom being typed. The helpers and countAtomType read it instead of taking it as a
   * parameter.
   */
  private int currentAtom;
  /**
   * Side output of hasConjugatedHetero and hasCarbonylNeighbor. Both reset it on entry and set it
   * when they find a multiply bonded partner.
   */
  boolean hasPolarNeighbor;
  private double eConstant;
  /**
   * ln 10, which divides Math.log results to turn them into base-10 logarithms.
   */
  private double lnTen;
  /**
   * Class counters filled in getAtomTypeValue when a charged atom is typed. Each one, except
   * oxygenCount, is incremented together with one atomTypes tag, so for example hydrogenTypeCount
   * counts the atoms tagged typeSulfur.
   */
  private int oxygenCount;
  private int chargedCount;
  private int sulfurCount;
  private int hydrogenTypeCount;
  private int carbonCount;
  private int halogenCount;
  private int chargedAtomCount;
  private int aromaticCount;
  private int alphaCount;
  /**
   * Class tag per atom, set only for charged atoms in getAtomTypeValue and left 0 otherwise.
   * sumTypeContrib searches these tags to pair oppositely classified atoms.
   */
  private int[] atomTypes;
  private int typeCarbon;
  private int typeNitrogen;
  private int typeOxygen;
  private int typeSulfur;
  private int typeHalogen;
  private int typePhosphorus;
  private int typeMetal;
  private int typeOther;
  /**
   * Running total of the current pass: the per-atom contributions followed by the corrections.
   * getLogP returns it.
   */
  private double logPSum;
  private double rawLogP;
  private double microLogP;
  private double logDValue;
  /**
   * Used only by addHydrogenTerm. The default of 0.1 applies until setPh is called.
   */
  private double ph;
  /**
   * Used only by addHalogenTerm; the default is 0.1.
   */
  private double ionicStrength;
  /**
   * Number of sites reported by Ionizer.getTotalSites. addPolarTerm adds 0.65 for each site.
   */
  private int ionizationState;
  /**
   * Set when an explicit hydrogen atom has more than one neighbour. It is reset at the start of
   * each computeNeutralLogP and exposed through isFullyTyped.
   */
  boolean hasMultiNeighborH;
  boolean hasAcidGroups;
  boolean hasBaseGroups;
  boolean hasZwitterion;
  /**
   * Side channel from hasPositiveNeighbor: it holds the matching neighbour so that the caller can
   * inspect that atom's class.
   */
  int lastIndex;
  /**
   * Sum of -0.5 for each neighbour whose atomCode is 400. It is added to the atom's value only
   * when getAtomTypeValue sets ringFlag, which happens for carbons of total degree 4.
   */
  double ringTerm;
  boolean ringFlag;
  /**
   * Indexed through getElectronegativity: 0 hydrogen, 1 carbon, 2 nitrogen, 3 oxygen, 4 fluorine,
   * 5 chlorine, 6 bromine, 7 iodine, 8 sulfur and tin, 9 selenium, 10 phosphorus. Index 1 is also
   * the polarity threshold used by countPolarNeighbors.
   */
  final double[] electronegativity;

  /**
   * Sets default conditions (pH and ionic strength of 0.1) and the fixed class tag numbers 1 to 8
   * that sumTypeContrib searches for.
   */
  public logP() {
    this.hasPolarNeighbor = false;
    ionizing = false;
    this.savedMolecule = null;
    this.eConstant = 2.718282;
    this.lnTen = 2.302585092994046;
    this.oxygenCount = 0;
    this.chargedCount = 0;
    this.sulfurCount = 0;
    this.hydrogenTypeCount = 0;
    this.carbonCount = 0;
    this.halogenCount = 0;
    this.chargedAtomCount = 0;
    this.aromaticCount = 0;
    this.typeCarbon = 1;
    this.typeNitrogen = 2;
    this.typeOxygen = 3;
    this.typeSulfur = 4;
    this.typeHalogen = 5;
    this.typePhosphorus = 6;
    this.typeMetal = 7;
    this.typeOther = 8;
    this.ph = 0.1;
    this.ionicStrength = 0.1;
    this.ionizationState = 0;
    this.hasMultiNeighborH = false;
    this.electronegativity = new double[] { 2.1, 2.5, 3.0, 3.5, 4.0, 3.0, 2.8, 2.5, 2.5, 2.4, 2.1, 1.8 };
  }

  /**
   * Stores a clone rather than the argument, so the in-place neutralization in computeLogD and
   * computeLogDAtPh acts on the clone. A null argument throws NullPointerException at the clone
   * call, and no compute method can run until this has been called.
   */
  public void setMolecule(Molecule mol) {
    this.mol = (Molecule)mol.clone();
  }

  public Molecule getMolecule() {
    return this.mol;
  }

  /**
   * Returns the live row for the atom, filled by the most recent pass. Before any pass atomTerms
   * is null, and an index at or beyond the atom count throws.
   */
  public double[] getAtomTerm(int index) {
    return this.atomTerms[index];
  }

  /**
   * Reallocates the per-atom arrays for the current molecule. This zeroes atomTypes and ringMarks
   * on every pass, so tags from a previous state molecule cannot leak into the next one.
   */
  private void initArrays() {
    this.atomCount = this.mol.getAtomCount();
    this.atomTerms = new double[this.atomCount][3];
    this.ringMarks = new int[this.atomCount];
    this.atomTypes = new int[this.atomCount];
    this.atoms = this.mol.getAtomArray();
    this.neighbors = this.mol.getCtab();
    this.bondIndex = this.mol.getBtab();
  }

  /**
   * Reads the error flag of the most recent Ionizer, so it needs a compute method to have run
   * first.
   */
  public boolean hasError() {
    return this.ionizer.pkaCalc.calculationError;
  }

  /**
   * Builds the Ionizer only for a standalone call. Under a public compute method (ionizing true)
   * it keeps that method's Ionizer, so the flags and site count stay as that method set them.
   */
  private void prepareCalculation() {
    if (!this.ionizing) {
      this.ionizer = new Ionizer();

      // Preset mode is switched on before setMolecule, and resetState runs before the flag
      // queries, so the flags reflect the freshly loaded molecule.
      this.ionizer.presetMode = true;
      this.ionizer.setMolecule(this.mol);
      this.ionizer.resetState();
      this.hasAcidGroups = this.ionizer.isComplexState();
      this.hasBaseGroups = this.ionizer.isIonizable();
      this.hasZwitterion = this.ionizer.isPolyprotic();
      setTypeCount(this.ionizer.getTotalSites());
    }

    initArrays();
    // The class counters are cleared for each pass, so the ion corrections count only atoms typed
    // in this pass, once per state molecule.
    this.alphaCount = this.aromaticCount = this.chargedAtomCount = this.halogenCount = this.carbonCount = this.hydrogenTypeCount = this.sulfurCount = this.chargedCount = this.oxygenCount = 0;
  }

  public void setPh(double ph) { this.ph = ph; }

  public void setIonicStrength(double strength)
  {
    this.ionicStrength = strength;
  }

  /**
   * Adds a pair correction for oppositely classified charged atoms. Only the first true pair in
   * the else-if chain contributes, so for example carbon-sulfur is ignored whenever the
   * hydrogen-type/carbon pair exists.
   */
  private void addIonCorrections() {
    double d = 0.0D;

    boolean hydrogenTypeWithCarbon = (this.hydrogenTypeCount > 0) & (this.carbonCount > 0);
    boolean carbonWithSulfur = (this.carbonCount > 0) & (this.sulfurCount > 0);
    boolean hydrogenTypeWithHalogen = (this.hydrogenTypeCount > 0) & (this.halogenCount > 0);
    boolean sulfurWithAlpha = (this.sulfurCount > 0) & (this.alphaCount > 0);
    boolean hydrogenTypeWithAlpha = (this.hydrogenTypeCount > 0) & (this.alphaCount > 0);
    boolean hydrogenTypeWithChargedAtom = (this.hydrogenTypeCount > 0) & (this.chargedAtomCount > 0);
    boolean hydrogenTypeWithCharged = (this.hydrogenTypeCount > 0) & (this.chargedCount > 0);
    boolean hydrogenTypeWithAromatic = (this.hydrogenTypeCount > 0) & (this.aromaticCount > 0);

    if (hydrogenTypeWithCarbon) {
      // d is the best distance-weighted score between a typeCarbon atom and a typeSulfur atom. It
      // is multiplied by the smaller of the two counts; with 3 and 1, d is added once.
      d = sumTypeContrib(1);

      if (this.hydrogenTypeCount > this.carbonCount)
        this.logPSum += d * this.carbonCount;
      else
        this.logPSum += d * this.hydrogenTypeCount;
    }
    else if (carbonWithSulfur) {
      // Pairs typeCarbon atoms with typeHalogen atoms, searching only within 10 bonds, and scales
      // by 0.7 times the smaller count.
      d = sumTypeContrib(2);
      if (this.sulfurCount > this.carbonCount)
        this.logPSum += 0.7D * d * this.carbonCount;
      else
        this.logPSum += 0.7D * d * this.sulfurCount;
    }
    else if (hydrogenTypeWithHalogen) {
      d = sumTypeContrib(3);

      if (this.hydrogenTypeCount > this.halogenCount)
        this.logPSum += d * this.halogenCount;
      else
        this.logPSum += d * this.hydrogenTypeCount;
    }
    else if (sulfurWithAlpha) {
      // Pairs typeOther atoms with typeHalogen atoms and scales by 0.25 times the smaller count.
      d = sumTypeContrib(7);
      if (this.sulfurCount > this.alphaCount)
        this.logPSum += 0.25D * d * this.alphaCount;
      else
        this.logPSum += 0.25D * d * this.sulfurCount;
    }
    else if (hydrogenTypeWithAlpha) {
      // Unlike the other branches, this scale grows with the larger count. For example,
      // hydrogenTypeCount 3 and alphaCount 2 give 0.66 × d × (1 + 0.66 × 2) = 1.5312 × d.
      d = sumTypeContrib(8);

      if (this.hydrogenTypeCount > this.alphaCount)
        this.logPSum += 0.66D * d * (1.0D + 0.66D * (this.hydrogenTypeCount - 1));
      else
        this.logPSum += 0.66D * d * (1.0D + 0.66D * (this.alphaCount - 1));
    }
    else if (hydrogenTypeWithChargedAtom) {
      // Flat 4.8 per pair with no distance search, using the smaller of the two counts.
      if (this.hydrogenTypeCount > this.chargedAtomCount)
        this.logPSum += 4.8D * this.chargedAtomCount;
      else
        this.logPSum += 4.8D * this.hydrogenTypeCount;
    }
    else if (hydrogenTypeWithCharged) {
      // sumTypeContrib case 5 shares its code with case 4 and pairs typePhosphorus atoms with
      // typeSulfur atoms.
      d = sumTypeContrib(5);

      if (this.hydrogenTypeCount > this.chargedCount)
        this.logPSum += 0.66D * d * this.chargedCount;
      else
        this.logPSum += 0.66D * d * this.hydrogenTypeCount;
    }
    else if (hydrogenTypeWithAromatic) {
      // Pairs typeMetal atoms (charged carbons) with typeSulfur atoms and scales by 0.8 times the
      // smaller count.
      d = sumTypeContrib(6);
      if (this.hydrogenTypeCount > this.aromaticCount)
        this.logPSum += 0.8D * d * this.aromaticCount;
      else
        this.logPSum += 0.8D * d * this.hydrogenTypeCount;
    }
  }

  private void addHydrogenTerm()
  {
    // pH-dependent term applied per atom in the two classes. At the default pH of 0.1: 6.27 ×
    // 0.1^0.19489 ≈ 4.0029, minus 0.1015, minus 3.902 gives about -0.0006 per atom.
    double d = 6.27D * Math.pow(this.ph, 0.19489D) - 1.015D * this.ph - 3.902D;
    int i = this.hydrogenTypeCount + this.sulfurCount;
    this.logPSum += i * d;
  }

  private void addHalogenTerm()
  {
    // The first block handles halogenCount; the second block folds that halogen total into its
    // factor and multiplies by the other five counters, so when both run the halogen total is
    // scaled rather than added separately.
    double correction = 0.0D;
    double factor;
    if (this.halogenCount != 0)
    {
      // At ionic strength 0.1 this factor is about 5.07 × 0.7610 - 0.1912 - 3.64 ≈ 0.0269 per
      // halogen-class atom.
      factor = 5.07D * Math.pow(this.ionicStrength, 0.11863D) - 1.912D * this.ionicStrength - 3.64D;
      correction = this.halogenCount * factor;
    }

    if ((this.chargedAtomCount != 0) || (this.carbonCount != 0) || (this.chargedCount != 0) || (this.oxygenCount != 0) || (this.aromaticCount != 0))
    {
      // At ionic strength 0.1 with no halogen term, the factor is 3.19 × 0.8974 + 0.1762 - 3.06 ≈
      // -0.0210 per counted atom.
      factor = correction + (3.19D * Math.pow(this.ionicStrength, 0.047D) + 1.762D * this.ionicStrength - 3.06D);
      correction = (this.chargedAtomCount + this.carbonCount + this.chargedCount + this.oxygenCount + this.aromaticCount) * factor;
    }

    this.logPSum += correction;
  }

  private void addPolarTerm() {
    // 0.65 per Ionizer site, read from the count that the compute method or prepareCalculation
    // stored through setTypeCount.
    this.logPSum += getTypeCount() * 0.65D;
  }

  /**
   * Prints, to standard output, each marked non-aromatic ring atom that no earlier search has
   * reached, along with the number of atoms its ring-restricted search visits.
   */
  private void reportRingAtoms() {
    // pathDepth is allocated once and shared by all the searches here, because markRingWithin does
    // not clear it; atoms already reached are skipped as new starting points.
    this.pathDepth = new int[this.atomCount];
    for (int i = 0; i < this.atomCount; i++) {
      if ((this.pathDepth[i] != 0) || (this.ringMarks[i] != 1) || (this.ionizer.pkaCalc.aromaticAtoms[i])) continue;
      markRingWithin(i, 10);
      System.out.println("atom  " + i + "  " + this.pathLength);
    }
  }

  /**
   * Scans every atom that carries the first class tag, runs a distance search from it, and keeps
   * the highest distance score for a second-tag atom. The score is 0 when no pair exists or when
   * the chosen kind has no case.
   */
  private double sumTypeContrib(int kind)
  {
    // Because max starts at 0, a negative score never wins, and the result is never below 0.
    double max = 0.0D;
    double value = 0.0D;

    switch (kind) {
    case 1:
      for (int i = 0; i < this.atomCount; i++) {
        if (this.atomTypes[i] != this.typeCarbon) continue;
        // Most kinds search within 15 bonds. markWithinDistance rebuilds pathAtoms and pathDepth
        // for each start atom, so maxTypeNeighbor always sees the latest search.
        markWithinDistance(i, 15);
        value = maxTypeNeighbor(this.typeSulfur);
        if (value > max) {
          max = value;
        }
      }

      return max;
    case 2:
      for (int j = 0; j < this.atomCount; j++) {
        if (this.atomTypes[j] != this.typeCarbon) continue;
        // Kind 2 alone limits the search to 10 bonds.
        markWithinDistance(j, 10);
        value = maxTypeNeighbor(this.typeHalogen);
        if (value > max) {
          max = value;
        }

      }

      return max;
    case 3:
      for (int k = 0; k < this.atomCount; k++) {
        if (this.atomTypes[k] != this.typeNitrogen) continue;
        markWithinDistance(k, 15);
        value = maxTypeNeighbor(this.typeSulfur);
        if (value > max) {
          max = value;
        }

      }

      return max;
    case 4:
    // Kinds 4 and 5 share this code and score typePhosphorus against typeSulfur.
    case 5:
      for (int m = 0; m < this.atomCount; m++) {
        if (this.atomTypes[m] != this.typePhosphorus) continue;
        markWithinDistance(m, 15);
        value = maxTypeNeighbor(this.typeSulfur);
        if (value > max) {
          max = value;
        }

      }

      return max;
    case 6:
      for (int n = 0; n < this.atomCount; n++) {
        if (this.atomTypes[n] != this.typeMetal) continue;
        markWithinDistance(n, 15);
        value = maxTypeNeighbor(this.typeSulfur);
        if (value > max) {
          max = value;
        }

      }

      return max;
    case 7:
      for (int i = 0; i < this.atomCount; i++) {
        if (this.atomTypes[i] != this.typeOther) continue;
        markWithinDistance(i, 15);
        value = maxTypeNeighbor(this.typeHalogen);
        if (value > max) {
          max = value;
        }

      }

      return max;
    case 8:
      for (int i = 0; i < this.atomCount; i++) {
        if (this.atomTypes[i] != this.typeOther) continue;
        markWithinDistance(i, 15);
        value = maxTypeNeighbor(this.typeSulfur);
        if (value > max) {
          max = value;
        }
      }

      return max;
    }
    return max;
  }

  /**
   * Scores every atom of the requested tag found by the last distance search with a quadratic in k
   * = depth - 2 and keeps the largest score. Depth 1 gives about 4.489, depth 2 gives 4.71429,
   * depth 5 gives about 4.732, and depth 15 gives about -2.327, which cannot beat the starting 0.
   */
  private double maxTypeNeighbor(int type)
  {
    double max = 0.0D;
    double value = 0.0D;

    for (int i = 0; i < this.pathLength; i++)
    {
      int j = this.pathAtoms[i];
      if (this.atomTypes[j] != type) {
        continue;
      }
      // pathDepth must come from the search that filled pathAtoms; both are replaced together by
      // markWithinDistance.
      int k = this.pathDepth[j] - 2;
      value = -0.05476D * k * k + 0.17024D * k + 4.71429D;
      if (value > max) {
        max = value;
      }

    }

    if (max < 0.0D)
      max = 0.0D;
    return max;
  }

  /**
   * Returns one atom's share of the total: the table value from getAtomTypeValue, plus a term for
   * its hydrogens, plus the ring term when ringFlag was set. The helper calls mutate shared
   * fields, so their order here matters.
   */
  private double atomContribution(int index) {
    int atno = this.atoms[index].getAtno();
    // currentAtom must be set before computeAtomCounts, because countAtomType looks up bonds from
    // currentAtom.
    this.currentAtom = index;
    this.atomTerms[index][0] = index;
    double hydrogenTerm = 0.0D;
    double ringCorrection = 0.0D;
    this.ringFlag = false;
    // Cleared so that an atom without counted hydrogens reports 0 per hydrogen rather than a value
    // from a previous pass.
    this.atomTerms[index][2] = 0.0D;

    computeAtomCounts(index);

    // getAtomTypeValue may set ringFlag, ringMarks, atomTypes and the class counters, and may
    // overwrite totalDegree, so the ring correction is read only after it.
    double typeValue = getAtomTypeValue(atno);
    ringCorrection = getRingCorrection();
    this.atomTerms[index][1] = typeValue;

    // For an explicit hydrogen atom, the table lookup falls to the default 0, and its value comes
    // from carbonTerm applied to its first neighbour as the parent. A hydrogen with no neighbours
    // throws ArrayIndexOutOfBoundsException on the lookup.
    if (atno == 1) {
      int i = this.neighbors[index][0];
      // The parent's total degree, its explicit neighbours plus implicit hydrogens, selects the
      // carbonTerm branch.
      int j = this.neighbors[i].length + this.atoms[i].getImplicitHcount();

      atno = this.atoms[i].getAtno();
      hydrogenTerm = carbonTerm(i, j, atno);
      this.atomTerms[index][1] = hydrogenTerm;
      if (this.neighbors[index].length > 1) {
        this.hasMultiNeighborH = true;
      }
    }

    // hydrogenCount holds implicit hydrogens plus hydrogen neighbours. It is reduced by
    // getExplicitHcount, and the remainder multiplies one carbonTerm value computed with
    // totalDegree and atno.
    if (this.hydrogenCount != 0) {
      this.hydrogenCount -= this.atoms[this.currentAtom].getExplicitHcount();
      hydrogenTerm = this.hydrogenCount * carbonTerm(this.currentAtom, this.totalDegree, atno);
      if (this.hydrogenCount != 0) {
        // Per-hydrogen value for reporting. For example, 3 remaining hydrogens with a total of
        // 1.3254 store 0.4418.
        this.atomTerms[index][2] = (hydrogenTerm / this.hydrogenCount);
      }
    }

    return typeValue + hydrogenTerm + ringCorrection;
  }

  private double getRingCorrection() { return this.ringFlag ? this.ringTerm : 0.0D; }

  /**
   * Resets the tallies and recomputes them from the atom's neighbours, then packs them into
   * typeKey. It must run before getAtomTypeValue for the same atom.
   */
  private void computeAtomCounts(int index)
  {
    int i = this.neighbors[index].length;
    this.tripleBonds = 0;
    this.aromaticCarbons = 0;
    this.heavyTripleCount = 0;
    this.nitrogenCount = 0;
    this.tripleCarbons = 0;
    this.doubleCarbons = 0;
    this.otherSingleBonds = 0;
    this.singleCarbons = 0;
    // Starts from implicit hydrogens; countAtomType adds each hydrogen neighbour to this count.
    this.hydrogenCount = this.atoms[index].getImplicitHcount();
    this.totalDegree = (i + this.hydrogenCount);
    this.ringTerm = 0.0D;

    for (int j = 0; j < i; j++) {
      int k = this.neighbors[index][j];
      int m = this.ionizer.pkaCalc.atomCodes[k];
      Ionizer currentIonizer = this.ionizer;
      // Each neighbour whose atomCode is 400 adds -0.5, whatever its element. The sum only counts
      // if the atom turns out to be a degree-4 carbon.
      if (m == 400) this.ringTerm += -0.5D;

      countAtomType(k);
    }

    // Worked example: 3 implicit hydrogens and one carbon neighbour over a type-1 bond without
    // aromatic bonds gives 3·1 + 1·6 = 9. Combined with a totalDegree of 4, this is the carbon
    // case that also sets ringMarks.
    this.typeKey = (this.hydrogenCount * 1 + this.singleCarbons * 6 + this.otherSingleBonds * 36 + this.doubleCarbons * 216 + this.tripleCarbons * 1296 + this.nitrogenCount * 7776 + this.heavyTripleCount * 46656 + this.aromaticCarbons * 50 + this.tripleBonds * 150);
  }

  // The rules of several elements share code: "break toX" continues with the rules listed under X.
  private double getAtomTypeValue(int atno) {
    // The labelled blocks let element cases continue into another element's rules. An unlabelled
    // break out of this switch lands on the nitrogen rules after it.
    toAluminum: {
      toSelenium: {
        toOxygen: {
          toNitrogen: switch (atno) {
          // Boron rules choose by the connectivity that pkaCalc reports for the atom, and then by
          // typeKey.
          case 5: {
            int connectivity = this.ionizer.pkaCalc.getConnectivity(this.currentAtom);
            // -0.35 for each neighbour with atomCode 1400. With two such neighbours and key 108,
            // the result is 1.1 + 1.5 × (-0.7) = 0.05.
            double correction = countNeighborCorrection(this.currentAtom);
            switch (connectivity) {
            case 3:
              switch (this.typeKey) {
              case 48:
                return 1.0D;
              case 78:
                return 1.1D;
              case 108:
                return 1.1D + 1.5D * correction;
              case 122:
                return 1.11D + 1.5D * correction;
              default:
                return 1.1D + correction;
              }
            case 4:
              switch (this.typeKey) {
              case 144:
                return -2.5D;
              default:
                return -0.5D;
              }
            case 5:
              switch (this.typeKey) {
              case 180:
                return -2.5D;
              default:
                return -0.5D;
              }
            case 9:
              return 0.28D;
            default:
              // Any other connectivity continues with the aluminium rules.
              break toAluminum;
            }
          }
          case 6:
            toCarbonDegreeTwo: {
              // Carbon routing by total degree: 2 goes straight to the last carbon table; 3 goes
              // to the charge check; 4 sets ringFlag and checks its own table first; any other
              // degree goes to the nitrogen rules.
              switch (this.totalDegree) {
              case 2:
                break toCarbonDegreeTwo;
              case 3:
                break;
              case 4:
                // Only degree-4 carbons enable the ring term, and it is set before the key is
                // known, so an unmatched degree-4 carbon still carries it into the later rules.
                this.ringFlag = true;
                switch (this.typeKey) {
                case 4:
                  return -0.6771D;
                case 9:
                  // Keys 9 and 14 mark the atom for the ring search in reportRingAtoms and
                  // markRingWithin.
                  this.ringMarks[this.currentAtom] = 1;
                  return -0.6771D;
                case 14:
                  this.ringMarks[this.currentAtom] = 1;
                  return -0.4873D;
                case 19:
                  return -0.3633D;
                case 24:
                  return -0.1366D;
                case 39:
                  return -1.0824D;
                case 44:
                  return -0.837D;
                case 49:
                  return -0.521D;
                case 53:
                  return -0.6771D;
                case 54:
                  return -0.5399D;
                case 58:
                  return -0.4873D;
                case 63:
                  return -0.3633D;
                case 68:
                  return -0.1366D;
                case 74:
                  return -0.6015D;
                case 79:
                  return -0.4042D;
                case 84:
                  return 0.4011D;
                case 88:
                  return -0.837D;
                case 93:
                  return -0.521D;
                case 98:
                  return -0.5399D;
                case 102:
                  return -0.4873D;
                case 107:
                  return -0.3633D;
                case 109:
                  return 0.3651D;
                case 112:
                  return -0.1366D;
                case 114:
                  return 0.2263D;
                case 123:
                  return -0.4042D;
                case 128:
                  return 0.4011D;
                case 137:
                  return -0.521D;
                case 142:
                  return -0.521D;
                case 144:
                  return 0.8282D;
                case 151:
                  return -0.3633D;
                case 158:
                  return 0.2263D;
                case 172:
                  return 0.4011D;
                case 200:
                  return -0.1366D;
                default:
                  break;
                }
                // A degree-4 carbon without a matching key continues with the charge check and the
                // degree-3 table below.
                break;
              default:
                break toNitrogen;
              }
              // Every charged carbon that reaches this check gets -3.4, is tagged typeMetal, and
              // is counted in aromaticCount, whatever its key.
              if (hasCharge(this.currentAtom)) {
                switch (this.typeKey) {
                case 18:
                  this.aromaticCount += 1;
                  this.atomTypes[this.currentAtom] = this.typeMetal;
                  return -3.4D;
                default:
                  this.aromaticCount += 1;
                  this.atomTypes[this.currentAtom] = this.typeMetal;
                  return -3.4D;
                }
              }
              switch (this.typeKey) {
              case 38:
                return -0.1053D;
              case 43:
                return -0.0321D;
              case 48: {
                int code = this.ionizer.pkaCalc.atomCodes[this.currentAtom];
                if (code == 1 && hasTwoLowHCarbons(this.currentAtom)) {
                }
                return 0.8255D;
              }
              case 73:
                return 0.0709D;
              case 78:
                return 0.0709D;
              case 87:
                return 0.3568D;
              case 92:
                return -0.1116D;
              case 108:
                return 0.4571D;
              case 122:
                // Key 122 adds carbonylCorrection, which is 0.6 unless the atom's code or its
                // distance-2 neighbours rule it out.
                return -0.1116D + carbonylCorrection(this.currentAtom);
              case 136:
                return -0.1116D;
              case 218:
                return -0.1053D;
              case 223:
                return -0.0681D;
              case 228:
                return -0.2287D;
              case 238:
                return -0.2287D;
              case 253:
                return -0.3665D;
              case 258:
                return -0.9188D;
              case 267:
                return 0.18D;
              case 272:
                return 0.1875D;
              case 284:
                return -0.0082D;
              case 302:
                return -0.9188D;
              case 2593:
                return 0.0068D;
              case 2598:
                return 0.16D;
              case 2628:
                return -0.1033D;
              case 2642:
                return 0.16D;
              case 3888:
                return 0.16D;
              case 9073:
                return 0.0598D;
              case 9078:
                return 0.129D;
              case 9108:
                return 0.1652D;
              case 9122:
                return 0.129D;
              case 10368:
                return 0.129D;
              case 15553:
                return 0.2975D;
              case 15558:
                return 0.9421D;
              case 15588:
                return 0.2074D;
              case 16848:
                return 0.1652D;
              case 47953:
                return -0.1774D;
              case 47958:
                return -0.2782D;
              case 47988:
                return -0.363D;
              case 48002:
                return -0.2782D;
              case 49248:
                return 0.05D;
              case 54433:
                return -0.1316D;
              case 54438:
                return 0.0498D;
              case 54468:
                return 0.1847D;
              case 55728:
                return 0.0498D;
              case 62208:
                return 0.0498D;
              case 93313:
                return 0.2975D;
              case 94608:
                return 0.0498D;
              default:
                break;
              }
            }
            // Last carbon table. It is reached by degree-2 carbons and by carbons that missed the
            // earlier tables; on a miss, the break after it leaves the element switch for the
            // nitrogen rules.
            switch (this.typeKey) {
            case 7:
              return -0.1047D;
            case 12:
              return 0.1513D;
            case 48:
              return 0.1513D;
            case 72:
              return 0.0709D;
            case 151:
              return -0.1047D;
            case 156:
              return 0.0709D;
            case 186:
              return -0.256D;
            case 200:
              return -0.15D;
            case 432:
              return 0.1513D;
            default:
              break;
            }
            break;
          // Nitrogen has no rules of its own here: leaving the switch starts the nitrogen rules.
          case 7:
            break;
          case 8:
            // Oxygen skips the nitrogen rules and starts with the oxygen rules.
            break toOxygen;
          case 9:
          case 17:
          case 35:
          case 53:
            // The four halogens share one rule set, which depends on the polarity and degree of
            // the attached carbon.
            return halogenCorrection(this.currentAtom);
          case 11:
            switch (this.typeKey) {
            case 0:
              return -0.77D;
            case 36:
              // For key 36, the value depends on whether any neighbour is an oxygen.
              if (hasOxygenNeighbor(this.currentAtom)) {
                return 0.2D;
              }
              return -1.5D;
            default:
              return 0.2D;
            }
          case 12:
            switch (this.typeKey) {
            case 0:
              return -0.57D;
            case 12:
            case 100:
              return 0.55D;
            case 42:
              return -0.345D;
            case 72:
              // The same key gives a different value when pkaCalc marks the atom aromatic.
              if (this.ionizer.pkaCalc.aromaticAtoms[this.currentAtom]) {
                return -0.55D;
              }
              return -0.8D;
            case 86:
              return -0.75D;
            default:
              return -0.75D;
            }
          case 13:
            // Aluminium continues with the shared aluminium rules at the end.
            break toAluminum;
          case 14:
            switch (this.typeKey) {
            case 24:
            case 54:
            case 68:
            case 88:
            case 112:
            case 142:
              return 1.3D;
            case 74:
            case 84:
            case 123:
            case 172:
            case 186:
              return 0.467D;
            case 109:
              return -0.55D;
            case 114:
              return 0.045D;
            case 144:
              return -0.456D;
            case 158:
              return 0.045D;
            default:
              return 0.045D;
            }
          case 15:
            switch (this.typeKey) {
            case 18:
              return 0.3308D;
            case 54:
              return -1.6251D;
            case 108:
              return 0.3308D;
            case 114:
              return 0.0236D;
            case 144:
              return 0.3308D;
            default:
              return 0.3D;
            }
          case 16:
            // Every charged sulfur is tagged typeOxygen and counted in chargedAtomCount. Only key
            // 6 gives the smaller penalty of -0.6.
            if (hasCharge(this.currentAtom)) {
              switch (this.typeKey) {
              case 6:
                this.chargedAtomCount += 1;
                this.atomTypes[this.currentAtom] = this.typeOxygen;
                return -0.6D;
              case 50:
                this.chargedAtomCount += 1;
                this.atomTypes[this.currentAtom] = this.typeOxygen;
                return -1.0D;
              default:
                this.chargedAtomCount += 1;
                this.atomTypes[this.currentAtom] = this.typeOxygen;
                return -1.0D;
              }
            }
            // A one-neighbour sulfur without hydrogens, attached to a two-neighbour carbon without
            // hydrogens, gets 1.05 whatever its key.
            if (isTerminalEthyl(this.currentAtom))
              return 1.05D;
            switch (this.typeKey) {
            case 6:
              return 0.3828D;
            case 7:
              return 0.7268D;
            case 12:
              return 0.6145D;
            case 36:
              return 0.3828D;
            case 42:
              return 0.6145D;
            case 48:
              return -0.1708D;
            case 51:
            case 56:
              return 0.8567D;
            case 84:
              return 0.3717D;
            case 92:
              return -0.1708D;
            case 100:
              return 1.35D;
            case 108:
              return -0.1708D;
            case 114:
              return 0.4852D;
            case 122:
              return -0.1708D;
            case 128:
              return 0.3717D;
            case 136:
              return -0.2708D;
            case 144:
              return 0.3717D;
            case 158:
              return 0.4852D;
            case 172:
              return 0.3717D;
            case 216:
              return 0.3828D;
            case 2592:
              return 0.72D;
            case 9072:
              return 0.3845D;
            case 15552:
              return 0.72D;
            default:
              return 0.6145D;
            }
          case 19:
            switch (this.typeKey) {
            case 36:
              if (hasOxygenNeighbor(this.currentAtom)) {
                return 0.2D;
              }
              return -1.5D;
            default:
              return 0.2D;
            }
          case 20:
            switch (this.typeKey) {
            case 0:
              return -0.57D;
            case 12:
              return -0.5D;
            default:
              return -0.5D;
            }
          case 24:
            switch (this.typeKey) {
            case 12:
            case 56:
            case 100:
              return 0.1556D;
            case 36:
              return -0.45D;
            case 42:
            case 86:
              return -0.145D;
            case 72:
              return -0.45D;
            case 108:
            case 114:
            case 144:
            case 158:
              return -0.75D;
            default:
              return -0.156D;
            }
          case 25:
            switch (this.typeKey) {
            case 12:
            case 56:
            case 100:
              return 0.1556D;
            case 36:
              return -0.45D;
            case 42:
            case 86:
              return -0.145D;
            case 72:
              return -0.45D;
            case 108:
            case 114:
            case 144:
            case 158:
              return -0.75D;
            default:
              return -0.156D;
            }
          case 26:
            switch (this.typeKey) {
            case 0:
              return -0.77D;
            case 86:
              return 0.4D;
            default:
              return 0.4D;
            }
          case 27:
            switch (this.typeKey) {
            case 0:
              return 0.23D;
            case 72:
              return -0.4D;
            case 108:
              return -0.75D;
            default:
              return -0.4D;
            }
          case 28:
            switch (this.typeKey) {
            case 12:
            case 56:
            case 100:
              return 0.1556D;
            case 36:
              return -0.75D;
            case 42:
            case 86:
              return -0.345D;
            case 72:
              return -0.75D;
            default:
              return 0.156D;
            }
          case 29:
            switch (this.typeKey) {
            case 12:
            case 56:
            case 100:
              return 0.1556D;
            case 36:
              return -0.75D;
            case 42:
            case 86:
              return -0.345D;
            case 72:
              if (this.ionizer.pkaCalc.aromaticAtoms[this.currentAtom]) {
                return -0.45D;
              }
              return -0.75D;
            default:
              return 0.156D;
            }
          case 30:
            switch (this.typeKey) {
            case 12:
            case 56:
            case 100:
              return 0.1556D;
            case 42:
            case 86:
              return -0.345D;
            case 72:
              return -0.75D;
            default:
              return 0.156D;
            }
          case 33: {
            // -0.35 for each neighbour with atomCode 1400, used only by key 108.
            double correction = countNeighborCorrection(this.currentAtom);
            switch (this.typeKey) {
            case 48:
              return 1.1D;
            case 78:
              return 0.35D;
            case 84:
              return 1.105D;
            case 86:
              return 0.4235D;
            case 108:
              return 0.75D + correction;
            case 114:
              return 0.5D;
            case 122:
              return 0.35D;
            case 136:
              return 0.5D;
            default:
              return 0.75D;
            }
          }
          case 34:
            // Selenium skips the earlier rule sets and uses only the selenium table.
            break toSelenium;
          case 38:
            switch (this.typeKey) {
            case 72:
              return -0.3D;
            default:
              return -0.3D;
            }
          case 47:
            switch (this.typeKey) {
            case 36:
              return -0.12D;
            case 86:
              return -0.73D;
            default:
              return -0.73D;
            }
          case 48:
            switch (this.typeKey) {
            case 0:
              return -0.07D;
            case 12:
              return 0.6D;
            case 42:
            case 72:
              if (this.ionizer.pkaCalc.aromaticAtoms[this.currentAtom]) {
                return 0.5656D;
              }
              return -0.5656D;
            case 86:
              return 0.345D;
            default:
              return 0.45D;
            }
          case 50: {
            // 2.5 for each sulfur neighbour. It applies only to the keys that add sulfurTerm and
            // to the default.
            double sulfurTerm = 2.5D * countSulfurNeighbors(this.currentAtom);
            switch (this.typeKey) {
            case 14:
              return -1.2D;
            case 24:
              return 2.55D;
            case 54:
              return 0.3D + sulfurTerm;
            case 74:
              return -2.0D + sulfurTerm;
            case 84:
              return -1.3D + sulfurTerm;
            case 112:
              return 1.2D;
            case 114:
              return -2.35D + sulfurTerm;
            case 144:
              return -5.5D + sulfurTerm;
            case 156:
              return -0.2D;
            case 158:
              return -2.7D + sulfurTerm;
            case 172:
              return -2.7D + sulfurTerm;
            case 186:
              return -1.66D + sulfurTerm;
            case 200:
              return 1.95D;
            default:
              return -0.5D + sulfurTerm;
            }
          }
          case 51:
            switch (this.typeKey) {
            case 18:
            case 122:
              return 0.0056D;
            default:
              return 0.0056D;
            }
          case 56:
            switch (this.typeKey) {
            case 36:
              return -0.2D;
            default:
              return -0.2D;
            }
          case 78:
            switch (this.typeKey) {
            case 36:
              return -0.1D;
            case 86:
              return 0.03D;
            case 144:
              return -0.55D;
            default:
              return 0.03D;
            }
          case 79:
            switch (this.typeKey) {
            case 36:
              return -0.1D;
            case 86:
              return 0.03D;
            case 144:
              return -0.55D;
            default:
              return 0.03D;
            }
          case 80:
            switch (this.typeKey) {
            case 0:
              return 0.62D;
            case 6:
              return 0.2456D;
            case 12:
              return 0.1456D;
            case 42:
              // For key 42, a neighbour that pkaCalc reports as hydroxyl changes the value from
              // 0.0452 to -0.7.
              if (hasHydroxylNeighbor(this.currentAtom)) {
                return -0.7D;
              }
              return 0.0452D;
            case 56:
              return 0.0D;
            case 86:
              return -0.7D;
            case 100:
              return 0.2D;
            default:
              return -0.7D;
            }
          case 81:
            switch (this.typeKey) {
            case 36:
              return -0.1D;
            case 86:
              return 0.03D;
            case 144:
              return -0.55D;
            default:
              return 0.03D;
            }
          case 82:
            switch (this.typeKey) {
            case 74:
              return 0.45D;
            case 86:
              return 0.03D;
            case 144:
              return -0.55D;
            default:
              return 0.03D;
            }
          case 83:
            switch (this.typeKey) {
            case 86:
            case 108:
              return 0.15D;
            default:
              return 0.15D;
            }
          // Elements without rules, including explicit hydrogens, contribute nothing from the
          // table.
          default:
            return 0.0D;
          }

          // nitrogen rules, also reached by carbon atoms that matched no carbon rule
          switch (this.totalDegree) {
          // Degrees 1 and 2 go straight to the charge and carbonyl checks after this switch.
          case 1:
          case 2:
            break;
          case 3:
            // Charged three-coordinate atoms are tagged here. Some keys count as hydrogenTypeCount
            // with the typeSulfur tag; keys 2593, 2598, 9078 and 9108 count as sulfurCount with
            // the typeHalogen tag.
            if (hasCharge(this.currentAtom)) {
              switch (this.typeKey) {
              case 223:
                this.hydrogenTypeCount += 1;
                this.atomTypes[this.currentAtom] = this.typeSulfur;
                return -3.1D;
              case 228:
                this.hydrogenTypeCount += 1;
                this.atomTypes[this.currentAtom] = this.typeSulfur;
                return -3.1D;
              case 267:
                this.hydrogenTypeCount += 1;
                this.atomTypes[this.currentAtom] = this.typeSulfur;
                return -2.1D;
              case 2593:
                this.sulfurCount += 1;
                this.atomTypes[this.currentAtom] = this.typeHalogen;
                return -1.3D;
              case 2598:
                this.sulfurCount += 1;
                this.atomTypes[this.currentAtom] = this.typeHalogen;
                return -4.1D;
              case 9078:
                this.sulfurCount += 1;
                this.atomTypes[this.currentAtom] = this.typeHalogen;
                return -3.1D;
              case 9108:
                this.sulfurCount += 1;
                this.atomTypes[this.currentAtom] = this.typeHalogen;
                return -1.3D;
              default:
                // An atomCode of 1200 exempts the atom from the penalty and from being counted.
                if (this.ionizer.pkaCalc.atomCodes[this.currentAtom] == 1200) {
                  return 0.15D;
                }
                this.hydrogenTypeCount += 1;
                this.atomTypes[this.currentAtom] = this.typeSulfur;
                return -3.1D;
              }
            }
            // A single-bonded neighbour that carries a double bond to oxygen or sulfur overrides
            // the key table: 0.4238 for key 57, -0.0528 otherwise.
            if (hasCarbonylNeighbor(this.currentAtom)) {
              switch (this.typeKey) {
              case 57:
                return 0.4238D;
              default:
                return -0.0528D;
              }
            }
            switch (this.typeKey) {
            case 8:
              return 0.1187D;
            case 13:
              return 0.2805D;
            case 18:
              return 0.3954D;
            case 38:
              return 0.3132D;
            case 48:
              return -0.0528D;
            case 52:
              return 0.3132D;
            case 57:
              return 0.4238D;
            case 62:
              return 0.8678D;
            case 78:
              // Key 78 has a large penalty only when pkaCalc gives the atom code 100.
              if (this.ionizer.pkaCalc.atomCodes[this.currentAtom] == 100) {
                return -2.7919D;
              }
              return 0.15D;
            case 87:
              if (hasAmideNitrogen(this.currentAtom)) {
                return 0.31D;
              }
              return -0.22D;
            case 101:
              return 0.4198D;
            case 106:
              return 0.4198D;
            case 108:
              return -2.764D;
            case 122:
              if (this.ionizer.pkaCalc.atomCodes[this.currentAtom] == 1300) {
                return -2.764D;
              }
              return 0.15D;
            case 150:
              return 0.4198D;
            case 258:
              return 0.5721D;
            case 302:
              return -1.264D;
            case 2593:
              return 0.4198D;
            case 2598:
              return 0.4198D;
            case 2628:
              if (hasDoubleBondToOxygen(this.currentAtom)) {
                return -2.764D;
              }
              return -0.1106D;
            case 3888:
              return -0.1106D;
            case 9073:
              return 0.4198D;
            case 9078:
              return 0.1198D;
            case 9122:
              return 0.1198D;
            case 15553:
              return 0.4198D;
            default:
              break;
            }
            // An unmatched degree-3 key continues with the charge and carbonyl checks below.
            break;
          case 4:
            // Every charged four-coordinate atom is tagged typeSulfur and counted before its value
            // is picked.
            if (hasCharge(this.currentAtom)) {
              this.hydrogenTypeCount += 1;
              this.atomTypes[this.currentAtom] = this.typeSulfur;
              switch (this.typeKey) {
              case 14:
                return -3.0D;
              case 19:
                return -3.1D;
              case 24:
                return -4.1D;
              case 53:
                return -2.7D;
              case 58:
                return -3.0D;
              case 63:
                return -3.1D;
              case 68:
                return -3.6D;
              case 88:
                return -3.0D;
              default:
                return -3.0D;
              }
            }
            switch (this.typeKey) {
            case 54:
              if (this.ionizer.pkaCalc.atomCodes[this.currentAtom] == 1200) {
                return 0.14D;
              }
              return -3.4D;
            case 2634:
              return -3.6D;
            default:
              // Neutral four-coordinate atoms get -3.5 unless their atomCode is exactly 1.
              if (this.ionizer.pkaCalc.atomCodes[this.currentAtom] != 1) {
                return -3.5D;
              }
              return 0.14D;
            }
          case 5:
            switch (this.typeKey) {
            case 60:
              if (hasPositiveNeighbor(this.currentAtom)) {
                // lastIndex was just set by hasPositiveNeighbor, so the class lookup refers to the
                // first neighbour with atomCode 2.
                int neighbor = getLastIndex();
                if (this.ionizer.pkaCalc.atomClasses[neighbor] == 19) {
                  return -1.4D;
                }
                if (this.ionizer.pkaCalc.atomClasses[neighbor] == 14) {
                  return -3.0D;
                }
                if (this.ionizer.pkaCalc.atomClasses[neighbor] == 20) {
                  return -3.0D;
                }
                return -4.1D;
              }
              return -3.7D;
            default:
              return -3.7D;
            }
          default:
            // Degrees outside 1 to 5 skip to the oxygen rules.
            break toOxygen;
          }
          // The charge handling for degrees 1 to 3 tags key 12 and unmatched keys as
          // typePhosphorus. Key 2592 is counted in oxygenCount without a tag.
          if (hasCharge(this.currentAtom)) {
            switch (this.typeKey) {
            case 12:
              this.chargedCount += 1;
              this.atomTypes[this.currentAtom] = this.typePhosphorus;
              return -1.5D;
            case 200:
              this.hydrogenTypeCount += 1;
              this.atomTypes[this.currentAtom] = this.typeSulfur;
              return -0.02D;
            case 2592:
              this.oxygenCount += 1;
              return -0.8D;
            default:
              // An atomCode of 400 routes a charged atom into the hydrogenTypeCount class instead.
              if (this.ionizer.pkaCalc.atomCodes[this.currentAtom] == 400) {
                this.hydrogenTypeCount += 1;
                this.atomTypes[this.currentAtom] = this.typeSulfur;
                return -0.24D;
              }
              this.chargedCount += 1;
              this.atomTypes[this.currentAtom] = this.typePhosphorus;
              return -1.5D;
            }
          }
          // A carbonyl-type neighbour fixes the value at -0.0528 before the key table is
          // consulted.
          if (hasCarbonylNeighbor(this.currentAtom)) {
            return -0.0528D;
          }
          switch (this.typeKey) {
          case 6:
            return 0.1461D;
          case 12:
            return 0.1461D;
          case 42:
            return 0.1461D;
          case 72:
            return 0.5721D;
          case 86:
            return 0.5721D;
          case 222:
            return 0.1461D;
          case 252:
            if (hasAmineHydrogen(this.currentAtom)) {
              return -0.45D;
            }
            return 0.1461D;
          case 266:
            // Adds -1.4 or -1.0 when pkaCalc's group data marks the atom with group 3, depending
            // on aromaticity of the group's third entry.
            return 0.5721D + nitroCorrection(this.currentAtom);
          case 2592:
            return -0.1106D;
          case 9072:
            if (hasNitrogenNeighbor(this.currentAtom)) {
              return -0.55D;
            }
            return -0.1106D;
          case 15552:
            return -0.1106D;
          case 47952:
            return -0.1106D;
          case 54432:
            return 0.1461D;
          default:
            break;
          }
        }

        // oxygen rules, also reached by atoms that matched no nitrogen rule
        toFallback: {
          // Oxygen-rule routing: degree 1 goes to the charge check; degree 2 checks its table
          // first; degree 3 gives -0.2; other degrees go to the selenium table.
          switch (this.totalDegree) {
          case 1:
            break;
          case 2:
            switch (this.typeKey) {
            case 7:
              // The call is made only for its side effect on hasPolarNeighbor, which the next test
              // reads.
              hasCarbonylNeighbor(this.currentAtom);
              if (this.hasPolarNeighbor) {
                return 0.486D;
              }
              return 0.1402D;
            case 12:
              if (hasCarbonylNeighbor(this.currentAtom)) {
                return 0.2712D;
              }
              return 0.172D;
            case 37:
              return -0.2102D;
            case 42:
              return 0.2712D;
            case 51:
              return 0.486D;
            case 56:
              return 0.2712D;
            case 72:
              return 0.2712D;
            case 86:
              return 0.2712D;
            case 100:
              return 0.2712D;
            case 2592:
              return 0.2712D;
            case 9072:
              return 0.2712D;
            case 15552:
              return 0.2712D;
            default:
              break;
            }
            break;
          case 3:
            break toFallback;
          default:
            break toSelenium;
          }
          // Charged atoms here are tagged typeCarbon (key 6), typeOther (key 36) or typeNitrogen
          // (others), with the matching counter incremented.
          if (hasCharge(this.currentAtom)) {
            switch (this.typeKey) {
            case 6:
              this.carbonCount += 1;
              this.atomTypes[this.currentAtom] = this.typeCarbon;
              return -3.5D;
            case 36:
              this.alphaCount += 1;
              this.atomTypes[this.currentAtom] = this.typeOther;
              return -3.45D;
            case 50:
              this.halogenCount += 1;
              this.atomTypes[this.currentAtom] = this.typeNitrogen;
              return -2.45D;
            default:
              this.halogenCount += 1;
              this.atomTypes[this.currentAtom] = this.typeNitrogen;
              return -3.0D;
            }
          }
          switch (this.typeKey) {
          case 36:
            // For key 36, the value depends on the nitrogen check in isNitroAromatic.
            if (isNitroAromatic(this.currentAtom)) {
              return 1.581D;
            }
            return -0.3514D;
          case 216:
            return -0.3514D;
          default:
            break;
          }
        }
        // Shared fallback: every atom reaching this point gets -0.2.
        switch (this.typeKey) {
        case 1:
          return -0.2D;
        default:
          return -0.2D;
        }
      }

      // selenium rules
      switch (this.typeKey) {
      case 2592:
        return 0.4845D;
      case 9072:
        return 0.4845D;
      case 15552:
        return 0.4845D;
      default:
        return 0.1473D;
      }
    }

    // aluminium rules, also used by boron atoms that matched no boron rule
    switch (this.typeKey) {
    case 48:
      return 1.85D;
    case 78:
    case 122:
      return 0.55D;
    case 108:
      if (hasSpecialNeighbor(this.currentAtom)) {
        return -0.25D;
      }
      return 0.25D;
    case 150:
      return -0.2D;
    default:
      return 1.45D;
    }
  }

  /**
   * Only atoms with atomCode 2 can earn the 0.6. Any atom exactly two bonds away whose first
   * groupData entry is 200, 500 or 600 cancels it.
   */
  private double carbonylCorrection(int atom)
  {
    int i = this.ionizer.pkaCalc.atomCodes[atom];
    Ionizer currentIonizer = this.ionizer;
    if (i != 2) {
      return 0.0D;
    }
    // This search replaces pathAtoms and pathDepth, which is acceptable because atom typing does
    // not use an earlier search.
    markWithinDistance(atom, 2);

    for (int j = 0; j < this.pathLength; j++) {
      if (this.pathDepth[this.pathAtoms[j]] != 2) {
        continue;
      }
      int k = this.ionizer.pkaCalc.groupData[this.pathAtoms[j]][0];
      if ((k == 200) || (k == 500) || (k == 600)) {
        return 0.0D;
      }
    }

    return 0.6D;
  }

  /**
   * Returns -0.35 times the number of neighbours with atomCode 1400, so three such neighbours give
   * -1.05, and none gives 0.
   */
  private double countNeighborCorrection(int atom)
  {
    int i = 0;
    for (int j = 0; j < this.neighbors[atom].length; j++) {
      int k = this.ionizer.pkaCalc.atomCodes[this.neighbors[atom][j]];
      Ionizer currentIonizer = this.ionizer;
      if (k == 1400) ++i;
    }
    return -0.35D * i;
  }

  /**
   * True as soon as any neighbour has atomCode 1400.
   */
  private boolean hasSpecialNeighbor(int atom) {
    for (int i = 0; i < this.neighbors[atom].length; i++) {
      int j = this.ionizer.pkaCalc.atomCodes[this.neighbors[atom][i]];
      Ionizer currentIonizer = this.ionizer;
      if (j == 1400) return true;
    }
    return false;
  }

  private boolean hasOxygenNeighbor(int atom) {
    for (int i = 0; i < this.neighbors[atom].length; i++) {
      int j = this.atoms[this.neighbors[atom][i]].getAtno();
      if (j == 8) return true;
    }
    return false;
  }

  /**
   * Delegates the per-neighbour test to pkaCalc.isHydroxyl and stops at the first match.
   */
  private boolean hasHydroxylNeighbor(int atom)
  {
    for (int i = 0; i < this.neighbors[atom].length; i++)
      if (this.ionizer.pkaCalc.isHydroxyl(this.neighbors[atom][i])) return true;
    return false;
  }

  /**
   * Finds the first neighbour with atomCode 2 and stores it in lastIndex before returning true.
   * The caller must read getLastIndex immediately, before another call changes it.
   */
  private boolean hasPositiveNeighbor(int atom) {
    for (int i = 0; i < this.neighbors[atom].length; i++) {
      int j = this.ionizer.pkaCalc.atomCodes[this.neighbors[atom][i]];
      Ionizer currentIonizer = this.ionizer;
      if (j != 2) continue;
      setLastIndex(this.neighbors[atom][i]);
      return true;
    }
    return false;
  }

  private void setLastIndex(int val) { lastIndex = val; }

  private int getLastIndex() { return lastIndex; }

  /**
   * Requires groupData[atom] to have at least three entries when its first entry is 3, because the
   * third entry is used as an atom index into aromaticAtoms.
   */
  private double nitroCorrection(int atom) {
    if (this.ionizer.pkaCalc.groupData[atom][0] == 3) {
      if ((this.ionizer.pkaCalc.aromaticAtoms[this.ionizer.pkaCalc.groupData[atom][2]]))
        return -1.4D;
      return -1.0D;
    }
    return 0.0D;
  }

  /**
   * True when some nitrogen neighbour is joined by a type-1 bond, is uncharged, and has exactly
   * two connections counting implicit hydrogens.
   */
  private boolean hasAmineHydrogen(int atom)
  {
    for (int i = 0; i < this.neighbors[atom].length; i++) {
      int j = this.neighbors[atom][i];
      if (this.atoms[j].getAtno() != 7) continue;
      if (this.mol.getBond(this.bondIndex[atom][j]).getType() != 1) continue;
      int charge = this.atoms[j].getCharge();
      int hCount = this.atoms[j].getImplicitHcount();
      if ((this.neighbors[j].length + hCount == 2) && (charge == 0)) return true;
    }

    return false;
  }

  private boolean hasNitrogenNeighbor(int atom) {
    for (int i = 0; i < this.neighbors[atom].length; i++) {
      int j = this.neighbors[atom][i];
      if (this.atoms[j].getAtno() == 7) return true;
    }
    return false;
  }

  /**
   * Returns true for any nitrogen neighbour, the same test as hasNitrogenNeighbor.
   */
  private boolean hasAmideNitrogen(int atom) {
    for (int i = 0; i < this.neighbors[atom].length; i++) {
      int j = this.neighbors[atom][i];
      if (this.atoms[j].getAtno() == 7) return true;
    }
    return false;
  }

  /**
   * Counts carbon neighbours whose total degree, including implicit hydrogens, is below 4, and
   * requires exactly two of them: three such carbons give false.
   */
  private boolean hasTwoLowHCarbons(int atom) {
    int i = 0;
    for (int j = 0; j < this.neighbors[atom].length; j++) {
      int k = this.neighbors[atom][j];
      if (this.atoms[k].getAtno() != 6) continue;
      int m = this.atoms[k].getImplicitHcount();
      int n = this.neighbors[k].length + m;
      if (n < 4) i++;
    }
    if (i == 2)
      return true;
    return false;
  }

  /**
   * True only when the atom has exactly one neighbour and no implicit hydrogens, and that
   * neighbour is a carbon with exactly two neighbours and no implicit hydrogens.
   */
  private boolean isTerminalEthyl(int atom) {
    int i = this.atoms[atom].getImplicitHcount();
    if ((this.neighbors[atom].length != 1) || (i != 0)) return false;
    int j = this.neighbors[atom][0];
    int k = this.atoms[j].getImplicitHcount();
    if ((this.neighbors[j].length == 2) && (k == 0) && (this.atoms[j].getAtno() == 6)) return true;
    return false;
  }

  /**
   * True as soon as any neighbour is phosphorus.
   */
  private boolean hasPhosphorusNeighbor(int atom) {
    for (int i = 0; i < this.neighbors[atom].length; i++)
      if (this.atoms[this.neighbors[atom][i]].getAtno() == 15) return true;
    return false;
  }

  /**
   * Counts neighbours whose atomic number is 16; the tin rules multiply the count by 2.5.
   */
  private int countSulfurNeighbors(int atom) {
    int i = 0;
    for (int j = 0; j < this.neighbors[atom].length; j++) {
      if (this.atoms[this.neighbors[atom][j]].getAtno() == 16) i++;
    }
    return i;
  }

  // The rules share code: "break toX" continues with the rules listed under X.
  private double halogenCorrection(int atom)
  {
    // The first neighbour decides everything. A non-carbon partner gives fixed values, and a
    // carbon partner is graded by its polar neighbour count and its degree.
    int atno = this.atoms[atom].getAtno();
    int polarCount = 0;
    try {
      // A halogen without neighbours throws here and is caught below, leaving polarCount 0 so that
      // the base values apply.
      int carbon = this.neighbors[atom][0];
      if (this.atoms[this.neighbors[atom][0]].getAtno() != 6) {
        switch (atno) {
        case 9:
          return 0.3425D;
        case 17:
          return 0.6345D;
        case 35:
          return 0.9351D;
        case 53:
          return 0.9336D;
        default:
          break;
        }
      }

      // Overwrites the shared totalDegree with the carbon's degree. atomContribution reads that
      // field afterwards for the halogen's own hydrogen term.
      this.totalDegree = (this.neighbors[carbon].length + this.atoms[carbon].getImplicitHcount());
      // Counts bond orders to neighbours more electronegative than carbon, which include the
      // halogen itself. Chlorine on a CH3 carbon gives polarCount 1 with degree 4, and so 0.9609.
      polarCount = countPolarNeighbors(carbon, this.electronegativity[1]);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // a halogen without neighbors
    }
    toFourPolar: {
      toThreePolar: {
        toTwoPolar: {
          // Polar counts 2, 3 and 4 jump to their own degree switches further down, and a count of
          // 1 continues into the base-value block. Counts above 4 cannot occur, because
          // countPolarNeighbors caps the count at 4.
          switch (polarCount) {
          case 0:
            switch (atno) {
            case 9:
              return 0.4174D;
            case 17:
              return 0.9609D;
            case 35:
              return 1.0242D;
            case 53:
              return 1.435D;
            default:
              break;
            }
            break;
          case 1:
            break;
          case 2:
            break toTwoPolar;
          case 3:
            break toThreePolar;
          case 4:
            break toFourPolar;
          default:
            return 0.0D;
          }
          toBaseValues: {
            // With one polar neighbour, degree 3 picks the higher set (0.5839 for fluorine),
            // degree 2 picks the fixed set, degree 4 repeats the zero-polar values, and other
            // degrees fall to the two-polar rules.
            switch (this.totalDegree) {
            case 2:
              break toBaseValues;
            case 3:
              break;
            case 4:
              switch (atno) {
              case 9:
                return 0.4174D;
              case 17:
                return 0.9609D;
              case 35:
                return 1.0242D;
              case 53:
                return 1.435D;
              default:
                break;
              }
              break;
            default:
              break toTwoPolar;
            }
            switch (atno) {
            case 9:
              return 0.5839D;
            case 17:
              return 0.9624D;
            case 35:
              return 1.2362D;
            case 53:
              return 1.7018D;
            default:
              break;
            }
          }
          switch (atno) {
          case 9:
            return 0.3425D;
          case 17:
            return 0.6345D;
          case 35:
            return 0.9351D;
          case 53:
            return 0.9336D;
          default:
            break;
          }
        }
        // Two polar neighbours: degree 4 uses its own set, degree 3 uses the fixed set, and other
        // degrees fall to the three-polar rules.
        switch (this.totalDegree) {
        case 3:
          break;
        case 4:
          switch (atno) {
          case 9:
            return 0.2167D;
          case 17:
            return 0.5594D;
          case 35:
            return 0.4374D;
          case 53:
            return 0.51D;
          default:
            break;
          }
          break;
        default:
          break toThreePolar;
        }
        switch (atno) {
        case 9:
          return 0.3425D;
        case 17:
          return 0.6345D;
        case 35:
          return 0.9351D;
        case 53:
          return 0.9336D;
        default:
          break;
        }
      }
      // Three polar neighbours, as on a CF3 carbon with degree 4, give 0.2792 for each fluorine.
      // Degree 3 uses the fixed set, and other degrees fall to the four-polar rules.
      switch (this.totalDegree) {
      case 3:
        break;
      case 4:
        switch (atno) {
        case 9:
          return 0.2792D;
        case 17:
          return 0.4656D;
        case 35:
          return 0.4332D;
        case 53:
          return 0.51D;
        default:
          break;
        }
        break;
      default:
        break toFourPolar;
      }
      switch (atno) {
      case 9:
        return 0.3425D;
      case 17:
        return 0.6345D;
      case 35:
        return 0.9351D;
      case 53:
        return 0.9336D;
      default:
        break;
      }
    }
    // Four polar neighbours use the fixed set for degrees 2 to 4, and 0 otherwise.
    switch (this.totalDegree) {
    case 2:
    case 3:
    case 4:
      switch (atno) {
      case 9:
        return 0.3425D;
      case 17:
        return 0.6345D;
      case 35:
        return 0.9351D;
      case 53:
        return 0.9336D;
      default:
        return 0.0D;
      }
    default:
      break;
    }
    return 0.0D;
  }

  /**
   * Value for one hydrogen on the given parent atom. Only carbon parents are graded; any other
   * element, and any unmatched combination, returns -0.326.
   */
  private double carbonTerm(int atom, int degree, int atno)
  {
    double d = -0.326D;
    switch (atno) {
    case 6:
      // A single-bonded carbon or sulfur neighbour that is multiply bonded to an atom heavier than
      // carbon gives 0.2099 before polarity is considered.
      if (hasConjugatedHetero(atom))
        return 0.2099D;
      switch (countPolarNeighbors(atom, this.electronegativity[1])) {
      case 0:
        switch (degree) {
        case 2:
          return 0.3161D;
        case 3:
          return 0.3343D;
        case 4:
          // For a saturated carbon with no polar neighbours, atoms heavier than carbon two bonds
          // away lower the value. In CH3-CH2-OH, the CH3 carbon sees one oxygen and gets 0.3695.
          switch (countHeavyNeighbors(atom)) {
          case 0:
            return 0.4418D;
          case 1:
            return 0.3695D;
          case 2:
            return 0.2697D;
          case 3:
            return 0.3647D;
          }

          return 0.3647D;
        }

        return d;
      // Cases 1 and 2 have no break: an unmatched degree falls into the next case's switch. For
      // example, one polar neighbour with degree 2 ends at -0.1488.
      case 1:
        switch (degree) {
        case 3:
          return 0.3161D;
        case 4:
          return 0.3343D;
        }
      case 2:
        switch (degree) {
        case 3:
          return -0.1488D;
        case 4:
          return 0.3161D;
        }
      case 3:
        switch (degree) {
        case 2:
          return -0.1488D;
        case 3:
          return -0.1488D;
        case 4:
          return -0.1488D;
        }
      }
    }

    return d;
  }

  /**
   * Counts paths to atoms two bonds away whose atomic number exceeds 6, skipping the start atom.
   * An atom reached through two different neighbours is counted twice.
   */
  private int countHeavyNeighbors(int atom)
  {
    int i = 0;
    for (int j = 0; j < this.neighbors[atom].length; j++) {
      int k = this.neighbors[atom][j];
      for (int m = 0; m < this.neighbors[k].length; m++) {
        int n = this.neighbors[k][m];
        if ((n == atom) || (this.atoms[n].getAtno() <= 6)) {
          continue;
        }
        i++;
      }
    }

    return i;
  }

  /**
   * Checks only carbon or sulfur neighbours joined by type-1 bonds, and looks for a bond of type
   * above 1 from them to an atom that isAromaticCharged rejects. Any such partner sets
   * hasPolarNeighbor, and a partner heavier than carbon also returns true.
   */
  private boolean hasConjugatedHetero(int atom) {
    this.hasPolarNeighbor = false;
    for (int i = 0; i < this.neighbors[atom].length; i++) {
      int j = this.neighbors[atom][i];
      int k = this.atoms[j].getAtno();
      int m = this.mol.getBond(this.bondIndex[atom][j]).getType();
      if (((k != 6) && (k != 16)) || (m != 1)) continue;
      for (int n = 0; n < this.neighbors[j].length; n++) {
        int next = this.neighbors[j][n];
        if ((this.mol.getBond(this.bondIndex[j][next]).getType() <= 1) || (isAromaticCharged(next))) continue;
        this.hasPolarNeighbor = true;
        if (this.atoms[next].getAtno() > 6) {
          return true;
        }
      }

    }

    return false;
  }

  /**
   * Only atoms with an aromatic bond can return true. Non-carbon, non-nitrogen atoms always do.
   * Nitrogen does so when it is three-connected without a +1 charge, or two-connected with a -1
   * charge, and carbon never does.
   */
  private boolean isAromaticCharged(int atom) {
    int hCount = 0;
    int atno = 0;
    if (hasAromaticBond(atom)) {
      atno = this.atoms[atom].getAtno();
      if (atno == 7) {
        hCount = this.atoms[atom].getImplicitHcount();
        double d = this.atoms[atom].getCharge();
        if ((this.neighbors[atom].length + hCount == 2) && (d == 0.0D)) return false;
        if (this.neighbors[atom].length + hCount == 3) {
          if (d == 1.0D) return false;
          return true;
        }
        if ((this.neighbors[atom].length + hCount == 2) && (d == -1.0D)) return true;
        if (hasDoubleBondToOxygen(atom)) return false;

      } else if (atno != 6) {
        return true;
      }
    }
    return false;
  }

  private boolean hasAromaticBond(int atom) {
    if (this.atoms[atom].hasAromaticBond()) return true;
    return false;
  }

  /**
   * Looks through type-1 bonds for a neighbour that has a type-2 bond to oxygen or sulfur, and
   * sets hasPolarNeighbor on the first hit.
   */
  private boolean hasCarbonylNeighbor(int atom)
  {
    this.hasPolarNeighbor = false;
    for (int j = 0; j < this.neighbors[atom].length; j++) {
      int k = this.neighbors[atom][j];
      if (this.mol.getBond(this.bondIndex[atom][k]).getType() != 1) continue;
      for (int m = 0; m < this.neighbors[k].length; m++) {
        int n = this.neighbors[k][m];
        int atno = this.atoms[n].getAtno();
        if (((atno != 8) && (atno != 16)) || (this.mol.getBond(this.bondIndex[k][n]).getType() != 2)) continue;
        this.hasPolarNeighbor = true;
        return true;
      }
    }

    return false;
  }

  /**
   * The atom's first neighbour must be nitrogen. The nitrogen's oxygen partners over bonds of type
   * above 1 are counted, and exactly one is required when the nitrogen has an aromatic bond, or
   * exactly two otherwise.
   */
  private boolean isNitroAromatic(int atom) {
    int i = this.neighbors[atom][0];
    int j = this.atoms[i].getAtno();
    int m = 0;
    if (j == 7) {
      for (int k = 0; k < this.neighbors[i].length; k++) {
        int n = this.neighbors[i][k];
        if ((this.mol.getBond(this.bondIndex[i][n]).getType() <= 1) || (this.atoms[n].getAtno() != 8)) continue;
        m++;
      }

      if (this.atoms[i].hasAromaticBond()) {
        if (m == 1) return true;
        return false;
      }
      if (m == 2) return true;
      return false;
    }
    return false;
  }

  /**
   * Sums contributions from neighbours more electronegative than the threshold: the bond type
   * value itself, except that type-4 bonds count 1, or, to nitrogen, 2 or 1 depending on the
   * nitrogen. A carbon with C=O and C-O to oxygen scores 2 + 1 = 3.
   */
  private int countPolarNeighbors(int atom, double threshold) {
    int i = 0;
    int j = 0;

    for (int m = 0; m < this.neighbors[atom].length; m++) {
      int n = this.neighbors[atom][m];
      double neighborElectronegativity = getElectronegativity(n);
      boolean hasOxygenDoubleBond = false;
      if (neighborElectronegativity <= threshold) continue;
      int bondType = this.mol.getBond(this.bondIndex[atom][n]).getType();
      if (bondType == 4) {
        int neighborAtno = this.atoms[n].getAtno();
        if (neighborAtno == 7.0D) {
          int hCount = this.atoms[n].getImplicitHcount();
          if (hasDoubleBondToOxygen(n)) hasOxygenDoubleBond = true;
          // A type-4 nitrogen counts 2 when it has two connections or a double bond to oxygen, 1
          // when it has three connections, and nothing otherwise.
          if ((this.neighbors[n].length + hCount == 2) || (hasOxygenDoubleBond == true)) {
            i += 2;
          } else if (this.neighbors[n].length + hCount == 3) {
            i++;
          }

        }
        else if (neighborAtno != 7.0D) i++;
      } else if (bondType != 4) {
        i += bondType;
      }
    }
    // Capped at 4, which bounds the polar cases in halogenCorrection and carbonTerm.
    if (i > 4) {
      i = 4;
    }
    return i;
  }

  /**
   * True when some oxygen neighbour is joined by a bond of type 2.
   */
  private boolean hasDoubleBondToOxygen(int atom) {
    for (int i = 0; i < this.neighbors[atom].length; i++)
      if (this.atoms[this.neighbors[atom][i]].getAtno() == 8) {
        int j = this.neighbors[atom][i];
        if (this.mol.getBond(this.bondIndex[atom][j]).getType() == 2) return true;
      }
    return false;
  }

  private double getElectronegativity(int atom)
  {
    switch (this.atoms[atom].getAtno())
    {
    case 1:
      return this.electronegativity[0];
    case 6:
      return this.electronegativity[1];
    case 7:
      return this.electronegativity[2];
    case 8:
      return this.electronegativity[3];
    case 9:
      return this.electronegativity[4];
    case 35:
      return this.electronegativity[6];
    case 17:
      return this.electronegativity[5];
    case 15:
      return this.electronegativity[10];
    case 53:
      return this.electronegativity[7];
    case 16:
      return this.electronegativity[8];
    case 50:
      return this.electronegativity[8];
    case 34:
      return this.electronegativity[9];
    }

    // Elements without an entry get carbon's value, so they never exceed the carbon threshold used
    // by countPolarNeighbors.
    return this.electronegativity[1];
  }

  /**
   * Any nonzero charge counts, whatever its sign or size.
   */
  private boolean hasCharge(int atom) {
    double d = this.atoms[atom].getCharge();
    if (d != 0.0D) return true;
    return false;
  }

  /**
   * Adds one neighbour to the tallies of currentAtom, according to the neighbour's element and the
   * type of the bond from currentAtom: hydrogens add to hydrogenCount, and carbons are split by
   * bond type 4, bond type 2, aromatic bond, or otherwise single.
   */
  private void countAtomType(int atom)
  {
    int atno = this.atoms[atom].getAtno();

    switch (atno) {
    case 1:
      this.hydrogenCount += 1;
      break;
    case 6:
      int j = this.mol.getBond(this.bondIndex[this.currentAtom][atom]).getType();
      if (j == 4) {
        this.tripleCarbons += 1;
        break;
      }
      if (j == 2) {
        this.doubleCarbons += 1;
        break;
      }
      if (this.atoms[atom].hasAromaticBond()) {
        this.aromaticCarbons += 1;
        break;
      }
      this.singleCarbons += 1;
      break;
    default:
      // Non-carbon neighbours: bond type 4 is split by the neighbour's connection count and
      // charge, bond type 3 adds to tripleBonds, and all other bonds add to otherSingleBonds.
      j = this.mol.getBond(this.bondIndex[this.currentAtom][atom]).getType();
      if (j == 4) {
        int hCount = this.atoms[atom].getImplicitHcount();
        // Three connections add to heavyTripleCount. Two connections add to nitrogenCount for
        // uncharged nitrogen, or to heavyTripleCount for other uncharged or -1 atoms. Any other
        // connection count adds to nitrogenCount.
        if (this.neighbors[atom].length + hCount == 3)
          this.heavyTripleCount += 1;
        else if (this.neighbors[atom].length + hCount == 2) {
          double charge = this.atoms[atom].getCharge();
          if (charge == 0.0D) {
            if (atno == 7) this.nitrogenCount += 1;
            else
              this.heavyTripleCount += 1;
          } else if (charge == -1.0D)
            this.heavyTripleCount += 1;
        }
        else this.nitrogenCount += 1;
      } else if (j == 3) {
        this.tripleBonds += 1;
      } else {
        this.otherSingleBonds += 1;
      }
      break;
    }
  }

  /**
   * Averages over the ionization states found at the isoelectric point and stores the base-10 log
   * of the fraction-weighted mean of 10^value in microLogP. It stays NaN when there are no sites
   * or the pKa range is not small.
   */
  public void computeMicrospecies() {
    this.microLogP = (0.0D / 0.0D);
    this.ionizer = new Ionizer();
    this.savedMolecule = (Molecule)this.mol.clone();
    this.ionizer.setMolecule(this.mol);
    this.ionizer.setProfileEnabled(true);
    // The Ionizer is evaluated at pH 0 before the flags and site count are read.
    this.ionizer.recalculateAtPh(0.0D);
    setTypeCount(this.ionizer.getTotalSites());
    this.hasAcidGroups = this.ionizer.isComplexState();
    this.hasBaseGroups = this.ionizer.isIonizable();
    this.hasZwitterion = this.ionizer.isPolyprotic();
    // From here on, computeNeutralLogP reuses this Ionizer instead of building one for each state
    // molecule.
    this.ionizing = true;
    if ((this.ionizer.getSiteCount() != 0) && (this.ionizer.isPkaRangeSmall()))
    {
      this.ionizer.getProfileForState(0);
      double isoelectricPoint = this.ionizer.getIsoelectricPoint();
      this.ionizer.computeFractionsAtPh(isoelectricPoint);
      this.ionizer.getStateFractions(isoelectricPoint);
      int stateCount = this.ionizer.getStateCount();
      double weightedSum = 0.0D;
      double fractionSum = 0.0D;
      for (int j = 0; j < stateCount; j++) {
        // Each state molecule becomes mol for one pass; the original is restored from
        // savedMolecule afterwards.
        this.mol = this.ionizer.getSortedStateMolecule(j);
        double neutralLogP = computeNeutralLogP();
        // A NaN value from a failed pass makes weightedSum and the result NaN. For two states with
        // values 2 and 0 at fraction 0.5 each, the sum is 50.5, which gives log10 50.5 ≈ 1.703.
        double partition = Math.pow(10, neutralLogP);
        double fraction = this.ionizer.getFractionAt(j);

        weightedSum += partition * fraction;
        fractionSum += fraction;
      }

      // Dividing by fractionSum normalizes fractions that do not add up to 1, and dividing by
      // lnTen turns the natural log into base 10.
      this.microLogP = Math.log(weightedSum / fractionSum);
      this.microLogP /= this.lnTen;
    }

    this.mol = this.savedMolecule;
    this.ionizing = false;
  }

  /**
   * Runs one pass over the current mol. It returns NaN on an Ionizer error, without touching
   * logPSum; otherwise it returns the summed atom contributions plus all four corrections.
   */
  public double computeNeutralLogP() {
    prepareCalculation();
    if (this.ionizer.pkaCalc.calculationError) return (0.0D / 0.0D);
    this.logPSum = 0.0D;
    this.hasMultiNeighborH = false;

    for (int i = 0; i < this.atomCount; i++) {
      this.logPSum += atomContribution(i);
    }
    // The corrections must follow the atom loop, because they read the class counters and tags
    // that the loop fills.
    addIonCorrections();
    addHydrogenTerm();
    addHalogenTerm();
    addPolarTerm();

    return this.logPSum;
  }

  /**
   * Neutralizes mol in place (savedMolecule keeps the original), sets up an Ionizer for the
   * neutral form, and returns one pass's total. The result is NaN when the Ionizer reports an
   * error.
   */
  public double computeLogD() {
    this.rawLogP = (0.0D / 0.0D);
    this.savedMolecule = (Molecule)this.mol.clone();
    neutralizeMolecule(this.mol);
    this.ionizer = new Ionizer();
    this.ionizer.setMolecule(this.mol);
    this.ionizer.resetState();
    setTypeCount(this.ionizer.getTotalSites());
    this.hasAcidGroups = this.ionizer.isComplexState();
    this.hasBaseGroups = this.ionizer.isIonizable();
    this.hasZwitterion = this.ionizer.isPolyprotic();
    this.ionizing = true;
    computeNeutralLogP();
    if (!this.ionizer.pkaCalc.calculationError) this.rawLogP = getLogP();
    this.mol = this.savedMolecule;
    this.ionizing = false;
    return this.rawLogP;
  }

  /**
   * Runs the full microspecies averaging on every call. getMicroLogPCorrected returns the stored
   * value without recomputing.
   */
  public double getMicroLogP() {
    computeMicrospecies();
    return this.microLogP;
  }

  /**
   * Same state averaging as computeMicrospecies, but on the neutralized molecule. When the pKa
   * range is not small, it uses a single pass on the neutralized molecule; with no sites, it uses
   * a single pass on the saved original.
   */
  public double computeLogDAtPh()
  {
    this.logDValue = 0.0D;
    this.savedMolecule = (Molecule)this.mol.clone();
    neutralizeMolecule(this.mol);
    this.ionizer = new Ionizer();
    this.ionizer.setMolecule(this.mol);
    this.ionizer.setProfileEnabled(true);
    this.ionizer.recalculateAtPh(0.0D);
    setTypeCount(this.ionizer.getTotalSites());
    this.hasAcidGroups = this.ionizer.isComplexState();
    this.hasBaseGroups = this.ionizer.isIonizable();
    this.hasZwitterion = this.ionizer.isPolyprotic();
    this.ionizing = true;

    if (this.ionizer.getSiteCount() != 0)
    {
      if (this.ionizer.isPkaRangeSmall())
      {
        this.ionizer.getProfileForState(0);
        double isoelectricPoint = this.ionizer.getIsoelectricPoint();
        this.ionizer.computeFractionsAtPh(isoelectricPoint);

        this.ionizer.getStateFractions(isoelectricPoint);
        int stateCount = this.ionizer.getStateCount();
        double weightedSum = 0.0D;
        double fractionSum = 0.0D;

        for (int j = 0; j < stateCount; j++) {
          this.mol = this.ionizer.getSortedStateMolecule(j);
          double neutralLogP = computeNeutralLogP();
          double partition = Math.pow(10, neutralLogP);
          double fraction = this.ionizer.getFractionAt(j);

          weightedSum += partition * fraction;
          fractionSum += fraction;
        }

        this.logDValue = Math.log(weightedSum / fractionSum);
        this.logDValue /= this.lnTen;
      } else {
        // With sites but a wide pKa range, the neutralized molecule is used directly, and an error
        // shows up as NaN from computeNeutralLogP.
        this.logDValue = computeNeutralLogP();
      }
    }
    else {
      // With no sites, the pass runs on the original charged structure, while the Ionizer still
      // holds the neutralized one.
      this.mol = this.savedMolecule;
      computeNeutralLogP();
      if (this.ionizer.pkaCalc.calculationError) this.logDValue = (0.0D / 0.0D);
      else this.logDValue = getLogP();
    }

    this.mol = this.savedMolecule;
    this.ionizing = false;
    return this.logDValue;
  }

  /**
   * Sets charges to zero in place by adding or removing one implicit hydrogen. Oxygen, nitrogen,
   * sulfur and phosphorus are handled at any nonzero charge, and carbon only at -1.
   */
  private void neutralizeMolecule(Molecule molecule)
  {
    int count = molecule.getAtomCount();
    for (int j = 0; j < count; j++) {
      MolAtom atom = molecule.getAtom(j);
      double charge = atom.getCharge();
      int atno = atom.getAtno();

      if (((atno == 8) || (atno == 7) || (atno == 16) || (atno == 15) || ((atno == 6) && (charge == -1.0D))) && (charge != 0.0D))
      {
        int hCount = atom.getImplicitHcount();
        // Any negative charge, -2 included, becomes 0 with one hydrogen added. A positive atom
        // without implicit hydrogens is left charged.
        if (charge < 0.0D) {
          atom.setImplicitHcount(hCount + 1);
          atom.setCharge(0);
        } else if (hCount > 0) {
          atom.setImplicitHcount(hCount - 1);
          atom.setCharge(0);
        }
      }
    }
  }

  public double getLogD() {
    return this.logDValue;
  }

  public double getLogP() {
    return this.logPSum;
  }

  public double getRawLogP() {
    return this.rawLogP;
  }

  public double getMicroLogPCorrected() {
    return this.microLogP;
  }

  /**
   * Returns the site count stored by setTypeCount, which addPolarTerm multiplies by 0.65.
   */
  private int getTypeCount() { return this.ionizationState; }

  public void setTypeCount(int count) {
    this.ionizationState = count;
  }

  public boolean hasAcidGroupsFlag() {
    return this.hasAcidGroups;
  }

  /**
   * Needs an Ionizer from an earlier calculation.
   */
  private int getIonizerState() {
    return this.ionizer.getFlagType();
  }

  public boolean hasBaseGroupsFlag() {
    return this.hasBaseGroups;
  }

  public boolean hasZwitterionFlag() {
    return this.hasZwitterion;
  }

  /**
   * Reports whether the last pass met an explicit hydrogen atom with more than one neighbour.
   */
  public boolean isFullyTyped() {
    return this.hasMultiNeighborH;
  }

  // Breadth-first search from start; records the distance of every atom up to maxDepth bonds away.
  private void markWithinDistance(int start, int maxDepth) {
    // pathDepth doubles as the visited marker, with 0 meaning not yet reached. The start atom is
    // excluded explicitly, because its depth is also 0.
    int current = start;
    int j = 0;
    this.pathDepth = new int[this.atomCount];
    this.pathAtoms = new int[this.atomCount];
    this.pathLength = 0;
    for (int k = 0; k < this.atomCount; k++) this.pathAtoms[k] = -1;
    int depth = 1;
    boolean searching = true;
    int queueIndex = 0;
    while ((depth < maxDepth + 1) & searching) {
      j = 0;
      if (current != -1) {
        int count = this.neighbors[current].length;
        for (int i3 = 0; i3 < count; i3++) {
          int next = this.neighbors[current][i3];
          // Neighbour indices at or beyond the atom count are ignored, so they are never enqueued
          // or indexed into pathDepth.
          if ((next >= this.atomCount) || (this.pathDepth[next] != 0) || (next == start)) continue;
          this.pathDepth[next] = depth;
          this.pathAtoms[this.pathLength] = next;
          this.pathLength += 1;
        }

      }

      // pathAtoms also serves as the queue: entries are read in the order found, and -1 marks the
      // end of the queue, which stops the search.
      if (this.pathAtoms[queueIndex] != -1) {
        current = this.pathAtoms[queueIndex];
        // Atoms found at maxDepth are taken off the queue but not expanded. From atom 0 on the
        // chain 0-1-2-3 with maxDepth 2, atoms 1 and 2 are reached and atom 3 is not.
        depth = this.pathDepth[current] + 1;
        searching = true;
      } else {
        searching = false;
      }
      queueIndex++;
    }

    if (this.pathLength != 0)
      this.pathDepth[start] = 0;
  }

  // Like markWithinDistance, but only walks over marked ring atoms that are not aromatic.
  private void markRingWithin(int start, int maxDepth)
  {
    // Unlike markWithinDistance, this search does not clear pathDepth, so the caller must provide
    // a fresh array and atoms reached by earlier searches stay blocked.
    int current = start;
    int j = 0;
    this.pathAtoms = new int[this.atomCount];
    this.pathLength = 0;
    for (int k = 0; k < this.atomCount; k++) this.pathAtoms[k] = -1;
    int depth = 1;
    boolean searching = true;
    int queueIndex = 0;
    while ((depth < maxDepth + 1) & searching) {
      j = 0;
      if (current != -1) {
        int count = this.neighbors[current].length;
        for (int i3 = 0; i3 < count; i3++) {
          int next = this.neighbors[current][i3];
          if ((next >= this.atomCount) || (this.pathDepth[next] != 0) || (next == start))
            continue;
          // Only ring-marked, non-aromatic atoms are queued. Any other neighbour gets depth -1, so
          // it is neither queued nor rechecked.
          if ((this.ringMarks[next] == 1) && (!this.ionizer.pkaCalc.aromaticAtoms[next]))
          {
            this.pathDepth[next] = depth;
            this.pathAtoms[this.pathLength] = next;
            this.pathLength += 1;
          }
          else this.pathDepth[next] = -1;
        }
      }

      if (this.pathAtoms[queueIndex] != -1) {
        current = this.pathAtoms[queueIndex];
        depth = this.pathDepth[current] + 1;
        searching = true;
      } else {
        searching = false;
      }
      queueIndex++;
    }
  }

  /**
   * For aromatic carbons with at least three connections, counts how many of those connections are
   * aromatic. When exactly three are, it tallies the connections whose ring, according to
   * pkaCalc.ringIndexOf, contains the carbon.
   */
  private void markAromaticHetero() {
    int i = 0;
    for (int j = 0; j < this.atomCount; j++) {
      i = 0;
      if ((!this.ionizer.pkaCalc.aromaticAtoms[j]) || (this.ionizer.pkaCalc.connections[j].length < 3) || (this.atoms[j].getAtno() != 6)) continue;
      for (int k = 0; k < this.ionizer.pkaCalc.connections[j].length; k++) {
        if ((this.ionizer.pkaCalc.connections[j][k] >= this.atomCount) || (!this.ionizer.pkaCalc.aromaticAtoms[this.ionizer.pkaCalc.connections[j][k]])) continue;
        i++;
      }

      if ((i == 4) || (i != 3)) continue;
      int inRingCount = 0;
      for (int m = 0; m < this.ionizer.pkaCalc.connections[j].length; m++)
        if ((this.ionizer.pkaCalc.connections[j][m] < this.atomCount) && (isInRing(this.ionizer.pkaCalc.ringIndexOf(this.ionizer.pkaCalc.connections[j][m]), j)))
          inRingCount++;
    }
  }

  /**
   * A ring index of -1 means no ring, which gives false. Otherwise the ring's atom list is scanned
   * linearly.
   */
  private boolean isInRing(int ring, int atom)
  {
    if (ring == -1) return false;
    for (int i = 0; i < this.ionizer.pkaCalc.rings[ring].length; i++) {
      if (this.ionizer.pkaCalc.rings[ring][i] == atom) return true;
    }
    return false;
  }
}
