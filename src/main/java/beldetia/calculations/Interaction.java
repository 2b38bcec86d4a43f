/*
 * Counts hydrogen-bond donor and acceptor points per atom of a molecule and exposes them as
 * per-atom arrays, index lists and totals. calculate makes the hydrogens of the working clone
 * implicit and runs the Charge model on it. It scores donors as hydrogens on O, N and S and
 * acceptors by element minus exclusions by atom group, then maps the per-atom arrays back onto the
 * atoms of the unmodified molecule. calculateAtPh does the same for every protonation state the
 * Ionizer reports and blends them by their fraction at the given pH. calculateCharges scores the
 * molecule as given, and findAcceptors and findDonors then refine those arrays with bond and
 * charge rules; getters read shared fields, so each reflects the latest calculation.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * setMolecule must come first, since every calculation path dereferences workingMolecule.
 */
public class Interaction {
    /**
     * Molecule the next calculation reads; calculate and calculateAtPh replace it with
     * implicit-hydrogen or state copies and point it back to originalMolecule before returning.
     */
    private Molecule workingMolecule;

    /**
     * Kept between calculateAtPh calls; calculate sets it to null, which forces the next
     * calculateAtPh to prepare and ionize again.
     */
    private Ionizer ionizer;
    protected Charge chargeModel;

    /**
     * Atom count of the prepared molecule; neighbor indices at or beyond it are treated as
     * hydrogens by symbolOf and by the bond scans.
     */
    private int atomCount;
    private int[][] neighbors;  // 2D array of connectivity
    private int[][] bondIndex; // 2D array of bond indexes
    /**
     * Per-atom scores, indexed by the prepared molecule while scoring runs and by originalAtoms
     * after mapping; null until the first calculation.
     */
    private double[] donorCharges = null;
    private double[] acceptorCharges = null;
    private int[] acceptorCounts = null;
    private int[] donorCounts = null;
    /**
     * Atoms of the molecule the current tables were built from.
     */
    private MolAtom[] atoms;
    /**
     * Atom array of workingMolecule taken before hydrogens are made implicit; its length sizes
     * every per-atom array that is mapped back.
     */
    private MolAtom[] originalAtoms;

    private double[] spareValues = null;
    /**
     * Group code per atom, from the Charge model's atomGroup or, in calculateAtPh, from the
     * ionizer; compared against the type fields below.
     */
    private int[] atomTypes = null;
    /**
     * For each index of originalAtoms, that atom's index in the hydrogen-implicit working
     * molecule; a negative value leaves its mapped scores at zero.
     */
    private int[] atomMapping;
    /**
     * Totals from the last assign pass, replaced at the end of calculateAtPh by fraction-weighted
     * totals.
     */
    private double donorSum = 0;
    private double acceptorSum = 0;

    private Molecule originalMolecule;

    /**
     * Set by calculateAtPh: atoms with a nonzero score, each weighted by 0.01 times its state
     * fraction when the ionizer finds sites.
     */
    private double acceptorWeight = 0;
    private double donorWeight = 0;

    /* atom group codes compared against the charge model's atom groups */
    private int oxygenTypeA = 1100;
    private int oxygenTypeB = 2;
    private int oxygenTypeC = 600;
    /**
     * nitrogenTypeA, B and C form isNitrogenTypeAny; A and C alone make isNitrogenAcceptor.
     */
    private int nitrogenTypeA = 100;
    private int nitrogenTypeB = 1200;
    private int nitrogenTypeD = 200;
    private int nitrogenTypeE = 500;
    /**
     * Sulfur in this group loses its acceptor point in assignAcceptorCharges.
     */
    private int sulfurType = 1;
    private int nitrogenTypeC = 1300;
    /**
     * heteroTypeA and heteroTypeB qualify a non-carbon atom as a donor in isHydrogenBearing only
     * when ambiguous atoms are included.
     */
    private int heteroTypeA = 1000;
    private int heteroTypeB = 3;

    boolean modified; // set when the charge model or ionizer reports an error
    boolean includeAmbiguous; // do we include ambiguous atoms?
    /**
     * Set by isPositiveAcceptor for an ambiguous positive oxygen so that the following
     * hasDoubleBond call for the same atom also declines it.
     */
    boolean deferred;
    /**
     * True when a valence error cut the last calculation short.
     */
    boolean trivial;

    /**
     * Works on a clone of the argument and clears the error flag; earlier results stay in their
     * fields until the next calculation.
     */
    public void setMolecule(Molecule molecule) {
        workingMolecule = (Molecule) molecule.clone();
        this.modified = false;
    }

    public boolean isTrivial() {
        return trivial;
    }

    public Molecule getWorkingMolecule() {
        return workingMolecule;
    }

    private void implicitizeHydrogens(final Molecule mol) {
        // Changes mol in place, so callers needing the explicit-hydrogen form must capture it
        // first, as prepareMolecule does.
        mol.implicitizeHydrogens(32 + 31);
    }

    private void ionizeMolecule(Molecule molecule) {
        // The ionizer gets its own copy and is run once at pH 0; calculateAtPh later asks this
        // same ionizer for fractions at its own pH.
        Molecule molC = (Molecule) molecule.clone();
        this.ionizer = new Ionizer();
        this.ionizer.setMolecule(molC);
        this.ionizer.setProfileEnabled(true);
        this.ionizer.recalculateAtPh(0);
        if (ionizer.isError()) {
            this.modified = true;
        }
        // Group codes now come from the ionizer, not the Charge model, and stay in use for every
        // state molecule scored later.
        this.atomTypes = this.ionizer.getPkaOrder();
    }

    /**
     * Integer scoring of the molecule as a whole: counts are the mapped per-atom scores truncated
     * to int, while the sums keep their doubles.
     */
    public void calculate() {
        // Captures originalMolecule and the atom mapping and makes hydrogens implicit, so the
        // Charge model and the tables below see the same atoms.
        prepareMolecule();
        // A null ionizer forces the next calculateAtPh to prepare and ionize afresh.
        this.ionizer = null;

        this.trivial = false;

        chargeModel = new Charge();
        chargeModel.initMolecule(workingMolecule);
        chargeModel.prepare();
        this.atomTypes = chargeModel.atomGroup;

        if (chargeModel.hasHydrogenError()) {
            this.modified = true;
        }

        // On a valence error no scoring runs: the charge arrays stay zero from prepareMolecule,
        // and both count arrays are zero, sized to the original atoms.
        if (chargeModel.valenceError) {
            workingMolecule = this.originalMolecule;
            // and set arrays to zeroed arrays
            this.acceptorCounts = new int[this.originalAtoms.length];
            this.donorCounts = new int[this.originalAtoms.length];
            this.trivial = true;
            return;
        }

        // assign donors:
        assignDonorHydrogens();
        // acceptors
        assignAcceptorCharges();

        // Scores so far are indexed by the implicit-hydrogen molecule; mapping moves them onto
        // originalAtoms, leaving removed hydrogens at zero.
        mapChargesToOriginal(this.acceptorCharges, this.donorCharges);
        workingMolecule = this.originalMolecule;

        // refresh arrays
        int atomC = workingMolecule.getAtomCount();
        this.acceptorCounts = new int[atomC];
        this.donorCounts = new int[atomC];

        for (int i = 0; i < atomC; i++) {
            // Truncation toward zero; the scores here are whole numbers anyway, being sums of +1
            // and -1 steps, so a mapped acceptor score of 2.0 becomes 2.
            acceptorCounts[i] = (int) acceptorCharges[i];
            donorCounts[i] = (int) donorCharges[i];
        }
    }

    /**
     * Blends scores over protonation states at the given pH: per atom and in total, each state's
     * scores are weighted by its fraction times 0.01.
     */
    public void calculateAtPh(double pH) {

        double tempDonor = 0;
        double tempAcceptor = 0;
        acceptorWeight = 0;
        donorWeight = 0;
        this.trivial = false;

        // Reference equality holds only after an earlier run reset workingMolecule to
        // originalMolecule. If that run also left an ionizer, preparation and ionization are
        // skipped, and the ionizer and mapping from that run are reused.
        if (this.originalMolecule != this.workingMolecule || this.ionizer == null) {
            prepareMolecule();
            ionizeMolecule(workingMolecule);

            // Valence error from the ionizer's pKa calculation: scores stay at the zeros
            // prepareMolecule gave them and are only moved onto the original atoms.
            if (ionizer.pkaCalc.valenceError) { // we can't rely on the initialization
                remapCharges();
                this.trivial = true;
                this.workingMolecule = this.originalMolecule;
                return;
            }
        }

        // Reached also when the block above was skipped, so a reused ionizer with a valence error
        // returns the same way.
        if (ionizer.pkaCalc.valenceError) { // we can't rely on the initialization
            remapCharges();
            this.trivial = true;
            this.workingMolecule = this.originalMolecule;
            return;
        }

        // Every state contribution is scaled by this factor, so this branch reports sums and
        // weights 100 times smaller than the fraction-weighted counts; the no-site branch below
        // applies no such factor.
        double weight = 0.01;

        int siteCount = this.ionizer.getSiteCount();

        if (siteCount != 0) { // more than 0 ionizable sites were found ...

            double fractions[] = this.ionizer.getFractionsAtPh(pH);

            double[] mappedAcceptors = new double[workingMolecule.getAtomCount()];
            double[] mappedDonors = new double[workingMolecule.getAtomCount()];

            // Only the neighbor and bond tables, the atom array and the charge arrays are rebuilt
            // per state. The inner loop still uses atomCount from prepareMolecule.
            for (int i = 0; i < this.ionizer.stateCount; i++) {
                this.workingMolecule = ionizer.getMoleculeForState(i);
                // Fresh arrays per state keep one state's scores from adding into the next; only
                // the weighted copies in mappedAcceptors and mappedDonors accumulate.
                this.donorCharges = new double[this.originalAtoms.length];
                this.acceptorCharges = new double[this.originalAtoms.length];
                this.neighbors = workingMolecule.createCHtab();
                this.bondIndex = workingMolecule.createBHtab();
                this.atoms = workingMolecule.getAtomArray();

                assignDonorHydrogens();
                assignAcceptorCharges();
                // With two states at fractions 0.25 and 0.75 and donor sums 2 and 1, tempDonor
                // reaches 0.5 + 0.75 = 1.25, and the scaling after the loop makes it 0.0125.
                tempDonor += this.donorSum * fractions[i];
                tempAcceptor += this.acceptorSum * fractions[i];
                for (int j = 0; j < atomCount; j++) {
                    // An atom scored 1 as a donor in a state of fraction 0.25 gains 0.01 * 1 *
                    // 0.25 = 0.0025 here, and donorWeight gains 0.0025 for it.
                    mappedAcceptors[j] += weight * this.acceptorCharges[j] * fractions[i];
                    mappedDonors[j] += weight * this.donorCharges[j] * fractions[i];

                    if (this.acceptorCharges[j] != 0) {
                        this.acceptorWeight += weight * fractions[i]; // rather that it was <> 0 ...
                    }

                    if (this.donorCharges[j] != 0) {
                        this.donorWeight += weight * fractions[i]; // rather that it was <> 0 ...
                    }

                }
            }

            tempDonor = weight * tempDonor;
            tempAcceptor = weight * tempAcceptor;

            // The blended arrays are still indexed by the prepared molecule, so they go through
            // atomMapping like the results of calculate.
            mapChargesToOriginal(mappedAcceptors, mappedDonors);
        } else if (siteCount == 0) {
            // Equal references mean preparation was skipped above, so the tables are rebuilt
            // before scoring; otherwise those from this call's prepareMolecule are used.
            if (this.workingMolecule == this.originalMolecule) {
                prepareMolecule();
            }
            assignDonorHydrogens();
            assignAcceptorCharges();

            // Moves the scores onto originalAtoms; unlike the site branch, sums are raw counts and
            // each atom with a nonzero mapped score adds 1 to its weight.
            remapCharges();

            tempDonor = this.donorSum;
            tempAcceptor = this.acceptorSum;

            for (int j = 0; j < this.originalAtoms.length; j++) {
                if (this.acceptorCharges[j] != 0) {
                    this.acceptorWeight++;
                }
                if (this.donorCharges[j] != 0) {
                    this.donorWeight++; // rather that it was <> 0 ...
                }
            }
        }

        // Leaving workingMolecule equal to originalMolecule lets the next call reuse the ionizer
        // and makes the getters iterate over the original atoms.
        this.workingMolecule = this.originalMolecule;

        this.donorSum = tempDonor;
        this.acceptorSum = tempAcceptor;

    }

    /**
     * Both inputs are indexed by the prepared molecule; output slot i takes the value at
     * atomMapping[i], so an original atom 3 mapped to 2 reads input index 2, and an unmapped atom
     * keeps 0.
     */
    private void mapChargesToOriginal(double[] tempAcceptors2, double[] tempDonors2) {
        double tempAcceptors[];
        double tempDonors[];
        tempDonors = new double[originalAtoms.length];
        tempAcceptors = new double[originalAtoms.length];
        for (int i = 0; i < originalAtoms.length; i++) {
            int ai = this.atomMapping[i];
            if (ai >= 0) {
                tempAcceptors[i] = tempAcceptors2[ai];
                tempDonors[i] = tempDonors2[ai];
            }
        }

        this.acceptorCharges = tempAcceptors;
        this.donorCharges = tempDonors;
    }

    /**
     * Same mapping applied to the current charge arrays, which are first copied into arrays of
     * originalAtoms length so the output can replace them.
     */
    private void remapCharges() {
        double[] tempDonors2 = new double[this.originalAtoms.length];
        double[] tempAcceptors2 = new double[this.originalAtoms.length];

        for (int i = 0; i < this.acceptorCharges.length; i++) {
            tempAcceptors2[i] = this.acceptorCharges[i];
            tempDonors2[i] = this.donorCharges[i];
        }

        double[] tempAcceptors = new double[this.originalAtoms.length];
        double[] tempDonors = new double[this.originalAtoms.length];

        for (int i = 0; i < this.originalAtoms.length; i++) {
            int ai = this.atomMapping[i];
            if (ai >= 0) {
                tempAcceptors[i] = tempAcceptors2[ai];
                tempDonors[i] = tempDonors2[ai];
            }
        }

        this.acceptorCharges = tempAcceptors;
        this.donorCharges = tempDonors;
    }

    /**
     * Order matters: the clone and atom array are taken before hydrogens are made implicit and
     * indexOf after it, so atomMapping relates explicit-hydrogen positions to implicit ones.
     */
    private void prepareMolecule() {
        this.originalMolecule = (Molecule) this.workingMolecule.clone();
        // These are the working molecule's own atom objects, which indexOf then looks up in the
        // same molecule after implicitization.
        this.originalAtoms = this.workingMolecule.getAtomArray();
        implicitizeHydrogens(workingMolecule);
        atomMapping = new int[this.originalAtoms.length];
        for (int i = 0; i < this.originalAtoms.length; i++) {
            atomMapping[i] = workingMolecule.indexOf(originalAtoms[i]);
        }
        // Tables and counts come from the implicit molecule, while both score arrays are sized by
        // the original atom list so mapping can read them.
        this.atomCount = workingMolecule.getAtomCount();
        this.neighbors = workingMolecule.createCHtab();
        this.bondIndex = workingMolecule.createBHtab();
        this.atoms = workingMolecule.getAtomArray();
        this.donorCharges = new double[this.originalAtoms.length];
        this.acceptorCharges = new double[this.originalAtoms.length];
    }

    /**
     * Two passes, one to size the result and one to fill it, over workingMolecule's atom count;
     * null if no calculation has created the arrays yet.
     */
    public int[] getDonorIndices() {
        int[] indices = null;
        if (this.donorCharges != null) {
            int atomCount = workingMolecule.getAtomCount();
            int count = 0;
            for (int i = 0; i < atomCount; i++) {
                if (this.donorCharges[i] != 0) {
                    count++;
                }
            }
            indices = new int[count];
            int ai = 0;
            for (int i = 0; i < atomCount; i++) {
                if (this.donorCharges[i] != 0) {
                    indices[ai] = i;
                    ai++;
                }
            }
        }

        return indices;
    }

    /**
     * Filled only by calculate; calculateAtPh and calculateCharges leave it as it was.
     */
    public int[] getDonorCounts() {
        return donorCounts;
    }

    public int[] getAcceptorIndices() {
        int[] indices = null;
        if (this.acceptorCharges != null) {
            int atomCount = workingMolecule.getAtomCount();
            int count = 0;
            for (int i = 0; i < atomCount; i++) {
                if (this.acceptorCharges[i] != 0) {
                    count++;
                }
            }
            indices = new int[count];
            int ai = 0;
            for (int i = 0; i < atomCount; i++) {
                if (this.acceptorCharges[i] != 0) {
                    indices[ai] = i;
                    ai++;
                }
            }
        }

        return indices;
    }

    public int[] getAcceptorCounts() {
        return this.acceptorCounts;
    }

    /**
     * Counts atoms with a nonzero donor score, fractions included, so after calculateAtPh an atom
     * scored in any state of nonzero fraction counts once.
     */
    public int getDonorCount() {
        int count = 0;
        if (this.donorCharges != null) {
            int atomCount = workingMolecule.getAtomCount();
            for (int i = 0; i < atomCount; i++) {
                if (this.donorCharges[i] != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getAcceptorCount() {
        int count = 0;
        if (this.acceptorCharges != null) {
            int atomCount = workingMolecule.getAtomCount();
            for (int i = 0; i < atomCount; i++) {
                if (this.acceptorCharges[i] != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Truncates toward zero: an acceptor sum of 1.9 gives 1.
     */
    public int getAcceptorSumInt() {
        return (int) acceptorSum;
    }

    public int getDonorSumInt() {
        return (int) donorSum;
    }

    /**
     * Meaning depends on the last calculateAtPh branch: fraction-weighted and scaled by 0.01 with
     * ionizable sites, a plain atom count without.
     */
    public double getAcceptorWeight() {
        return this.acceptorWeight;
    }

    public double getDonorWeight() {
        return this.donorWeight;
    }

    public double getAcceptorSum() {
        return acceptorSum;
    }

    public double getDonorSum() {
        return this.donorSum;
    }

    public double[] getAcceptorCharges() {
        return this.acceptorCharges;
    }

    public double[] getDonorCharges() {
        return this.donorCharges;
    }

    /**
     * Each O, N or S adds its hydrogen neighbors to both its own score and donorSum, so an OH
     * scores 1 and an NH2 scores 2.
     */
    private void assignDonorHydrogens() {
        this.donorSum = 0;
        int tempH = 0;

        for (int atom = 0; atom < atomCount; atom++) {
            String sy = symbolOf(atom);
            if (sy.equals("O") || sy.equals("N") || sy.equals("S")) {
                int curCount = countHydrogenNeighbors(atom);
                this.donorSum += curCount;
                this.donorCharges[atom] += curCount;
            }
        }
    }

    /**
     * Element rules add points per atom and to acceptorSum; then sulfur, nitrogen and oxygen
     * exclusions each take one point from the atom and, through tempS, tempN and tempO, from the
     * sum, keeping the two in step.
     */
    private void assignAcceptorCharges() {
        this.acceptorSum = 0;
        int tempN = 0;
        int tempO = 0;
        int tempS = 0;
        int tempCl = 0;
        int tempF = 0;

        for (int atom = 0; atom < atomCount; atom++) {
            int charge = workingMolecule.getAtom(atom).getCharge();
            String sy = symbolOf(atom);

            if (sy.equals("O")) {
                // An oxygen with charge +1 scores nothing; any other oxygen gets one point, plus a
                // second when it is not anionic and has exactly one neighbor entry, so a neutral
                // terminal oxygen scores 2 before exclusions.
                if (charge != 1) {
                    this.acceptorSum += 1;
                    acceptorCharges[atom] += 1;
                    boolean sulfo = charge != -1 & neighbors[atom].length == 1;
                    if (sulfo) {
                        this.acceptorSum += 1;
                        acceptorCharges[atom] += 1;
                    }
                }
            } else if (sy.equals("N")) {
                // Every nitrogen gets a point here; countNitrogenCharges takes it back for the
                // excluded kinds.
                this.acceptorSum += 1;
                acceptorCharges[atom] += 1;
            } else if (sy.equals("S")) {
                if (charge != 1) {
                    this.acceptorSum += 1;
                    acceptorCharges[atom] += 1;
                    // The point leaves the atom at once but is only counted in tempS, which is
                    // subtracted from acceptorSum at the end.
                    if (sumBondOrders(atom) == 6) {
                        tempS++;
                        acceptorCharges[atom] -= 1;
                    } else if (sumBondOrders(atom) == 4 & neighbors[atom].length == 2) {
                        tempS++;
                        acceptorCharges[atom] -= 1;
                    } else if (atomTypes[atom] == this.sulfurType) {
                        tempS++;
                        acceptorCharges[atom] -= 1;
                    }
                }
            } else if (sy.equals("Cl") || sy.equals("F")){
                this.acceptorSum += 1;
                acceptorCharges[atom] += 1;
            }

        }

        // These decrement acceptorCharges in place, so they must run after the element rules that
        // set the points.
        tempN = countNitrogenCharges();
        tempO = countOxygenAcceptors();

        this.acceptorSum = this.acceptorSum - tempN - tempS - tempO;
    }

    /**
     * Counts neighbor entries that symbolOf reports as H, which includes every entry at or beyond
     * atomCount.
     */
    private int countHydrogenNeighbors(int atom) {
        int foundH = 0;
        for (int n = 0; n < neighbors[atom].length; n++) {
            if (symbolOf(neighbors[atom][n]).equals("H")) {
                foundH++;
            }
        }
        return foundH;
    }

    /**
     * Indices at or beyond atomCount have no atom object and are reported as hydrogen.
     */
    private String symbolOf(int atom) {
        String r = "";
        if (atom >= atomCount) {
            r = "H";
        } else {
            r = atoms[atom].getSymbol();
        }
        return r;
    }

    private boolean isNitrogenTypeAny(int atom) {
        if (atomTypes[atom] == nitrogenTypeA || atomTypes[atom] == nitrogenTypeB || atomTypes[atom] == nitrogenTypeC) {
            return true;
        } else {
            return false;
        }

    }

    private boolean hasBondOrderNine(int atom) {
        if (sumBondOrders(atom) == 9) {
            return true;
        }
        return false;
    }

    /**
     * Exclusion order: a cation, then groups A, B or C, then, for non-anions only, a bond-order
     * sum of 9 or groups D or E; each excluded nitrogen loses one point and adds one to the
     * returned count.
     */
    private int countNitrogenCharges() {
        int tempN = 0;
        double charge = 0;

        for (int atom = 0; atom < atomCount; atom++) {
            String sy = symbolOf(atom);
            if (sy.equals("N")) {
                charge = (double) atoms[atom].getCharge();
                if (charge == 1) {
                    tempN++;
                    acceptorCharges[atom] -= 1;
                } else if (isNitrogenTypeAny(atom)) {
                    tempN++;
                    acceptorCharges[atom] -= 1;
                } else if (charge != -1) {
                    if (hasBondOrderNine(atom)) {
                        tempN++;
                        acceptorCharges[atom] -= 1;
                    } else if (atomTypes[atom] == nitrogenTypeD || atomTypes[atom] == nitrogenTypeE) {
                        tempN++;
                        acceptorCharges[atom] -= 1;
                    }
                }
            }
        }

        return tempN;
    }

    /**
     * Oxygens in group A always lose a point; groups B and C lose one only with exactly two
     * neighbor entries.
     */
    private int countOxygenAcceptors() {
        int tempO = 0;


        for (int atom = 0; atom < atomCount; atom++) {
            String sy = symbolOf(atom);
            if (sy.equals("O")) {
                if (atomTypes[atom] == oxygenTypeA) {
                    tempO++;
                    acceptorCharges[atom] -= 1;
                }
                else if (atomTypes[atom] == oxygenTypeB){
                    if (neighbors[atom].length == 2) {
                        tempO++;
                        acceptorCharges[atom] -= 1;
                    }
                }
                else if (atomTypes[atom] == oxygenTypeC){
                    if (neighbors[atom].length == 2) {
                        tempO++;
                        acceptorCharges[atom] -= 1;
                    }
                }
            }

        }

        return tempO;
    }

    /**
     * Adds the type of each bond to a neighbor; a bondIndex entry of -2 counts as 1 instead of a
     * bond lookup.
     */
    private int sumBondOrders(int atom) {
        int rad = neighbors[atom].length;
        int nsb = 0;
        for (int i = 0; i < rad; i++) {
            int neighborAtom = neighbors[atom][i];
            if (bondIndex[atom][neighborAtom] == -2) {
                nsb += 1;
            } else {
                nsb += workingMolecule.getBond(bondIndex[atom][neighborAtom]).getType();
            }
        }
        return nsb;
    }

    /**
     * Indices at or beyond atomCount are hydrogens here and report no aromatic bond.
     */
    private boolean hasAromaticBond(int atom) {
        if (atom >= atomCount) {
            return false;
        }
        if (atoms[atom].hasAromaticBond()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isModified() {
        return this.modified;
    }

    /**
     * Unlike prepareMolecule, keeps the molecule as is: no implicitization, no originalMolecule
     * and no atom mapping, and the score arrays are sized by atomCount.
     */
    private void refreshTables() {
        atomCount = workingMolecule.getAtomCount();
        neighbors = workingMolecule.createCHtab();
        bondIndex = workingMolecule.createBHtab();
        atoms = workingMolecule.getAtomArray();
        donorCharges = new double[atomCount];
        acceptorCharges = new double[atomCount];
    }

    /**
     * Scores the working molecule in its own indexing and leaves it in place, setting up the
     * tables, atoms, chargeModel and arrays that findAcceptors and findDonors read.
     */
    public void calculateCharges() {

        refreshTables();

        chargeModel = new Charge();
        chargeModel.initMolecule(workingMolecule);
        chargeModel.prepare();
        this.atomTypes = chargeModel.atomGroup;

        this.trivial = false;

        if (chargeModel.hasHydrogenError()) {
            this.modified = true;
        }

        // On a valence error the score arrays stay zero from refreshTables.
        if (chargeModel.valenceError) {
            this.trivial = true;
            return;
        }

        // assign donors:
        assignDonorHydrogens();

        // acceptors
        assignAcceptorCharges();
    }


    /**
     * Atoms with a score keep it only with a non-single bond; the others are tried in turn as
     * carbon, positive, nitrogen-group and double-bonded acceptors and set to 1.0. The collection
     * pass matches the count because each rejected scored atom is zeroed.
     */
    public int[] findAcceptors() {
        int[] indices = null;

        if (this.acceptorCharges != null) {
            int atomCount = workingMolecule.getAtomCount();
            int count = 0;

            for (int i = 0; i < atomCount; i++) {
                if (this.acceptorCharges[i] != 0) { // charge model assigned acceptor charges
                    if (this.hasNonSingleBond(i)) { // select based on bond
                        count++;
                    }
                } else if (this.isCarbonCandidate(i)) {
                    this.acceptorCharges[i] = 1.0;
                    count++;
                } else if (this.isPositiveAcceptor(i)) {
                    this.acceptorCharges[i] = 1.0;
                    count++;
                } else if (this.isNitrogenAcceptor(i)) {
                    this.acceptorCharges[i] = 1.0;
                    count++;
                } else if (this.hasDoubleBond(i)) {
                    this.acceptorCharges[i] = 1.0;
                    count++;
                }

            }

            indices = new int[count];
            int ai = 0;

            for (int i = 0; i < atomCount; i++) {
                if (this.acceptorCharges[i] != 0) {
                    indices[ai] = i;
                    ai++;
                }
            }
        }
        return indices;
    }

    /**
     * Needs a non-single bond and a positive charge; an oxygen with more than two neighbor
     * entries, or with two and no implicit hydrogen, is ambiguous and is accepted only when
     * includeAmbiguous is set.
     */
    private boolean isPositiveAcceptor(int i) {
        deferred = false;

        if (this.hasNonSingleBond(i) && atoms[i].getCharge() > 0) {
            int atno = atoms[i].getAtno();
            int implicitHcount = atoms[i].getImplicitHcount();

            if (atno == 8) { // oxygens

                if (this.neighbors[i].length > 2) { // more than two neighbors
                    if (!this.includeAmbiguous) {
                        // Deferring also blocks the double-bond fallback in findAcceptors for this
                        // atom.
                        this.deferred = true;
                        return false;
                    } else {
                        return true;
                    }
                } else if (neighbors[i].length == 2 && implicitHcount == 0) {
                    if (!this.includeAmbiguous) {
                        this.deferred = true;
                        return false;
                    } else {
                        return true;
                    }
                }

            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Read by isPositiveAcceptor and isHydrogenBearing, so set it before findAcceptors or
     * findDonors.
     */
    public void setIncludeAmbiguous(boolean n) {
        this.includeAmbiguous = n;
    }

    /**
     * Atoms with a donor score keep it only if isDonorCandidate accepts them, and the rest may be
     * added at 1.0 by isHydrogenBearing; rejected scored atoms are zeroed, so the collection pass
     * matches the count.
     */
    public int[] findDonors() {
        int[] indices = null;

        if (this.donorCharges != null) {
            int atomCount = workingMolecule.getAtomCount();
            int count = 0;

            for (int i = 0; i < atomCount; i++) {

                if (this.donorCharges[i] != 0) { // charge model assigned donor charges
                    if (isDonorCandidate(i)) { // select based on bond
                        count++;
                    }
                } else if (this.isHydrogenBearing(i)) {
                    this.donorCharges[i] = 1.0;
                    count++;
                }

            }

            indices = new int[count];
            int ai = 0;

            for (int i = 0; i < atomCount; i++) {
                if (this.donorCharges[i] != 0) {
                    indices[ai] = i;
                    ai++;
                }
            }
        }
        return indices;
    }

    /**
     * Looks up the bond to each neighbor below atomCount; for an entry at or beyond it nt keeps
     * its earlier value, starting at 0, which is not 1. Clears the atom's acceptor score when no
     * such bond is found.
     */
    private boolean hasNonSingleBond(int atom) {
        boolean foundAny = false;
        int nt = 0;

        for (int j = 0; j < neighbors[atom].length; j++) {

            int bind = neighbors[atom][j];
            if (bind < atomCount) {
                nt = this.workingMolecule.getBond(this.bondIndex[bind][atom]).getType();
            }

            if (nt != 1) {
                foundAny = true;
                break;
            }
        }

        if (!foundAny) {
            acceptorCharges[atom] = 0.0;
        }

        return foundAny;
    }

    /**
     * Same scan as hasNonSingleBond, but it needs a bond of type 2.
     */
    private boolean hasDoubleBond(int atom) {
        if (this.deferred) {
            return false;
        }

        boolean foundAny = false;
        int nt = 0;

        for (int j = 0; j < neighbors[atom].length; j++) {

            int bind = neighbors[atom][j];
            if (bind < atomCount) {
                nt = this.workingMolecule.getBond(this.bondIndex[bind][atom]).getType();
            }

            if (nt == 2) {
                foundAny = true;
                break;
            }
        }

        if (!foundAny) {
            acceptorCharges[atom] = 0.0;
        }

        return foundAny;
    }

    /**
     * Accepts only when every tested bond type is 1 or 4 and the charge is not positive, zeroing
     * the donor score on rejection; hydrogen entries reuse the last nt, starting at 0.
     */
    private boolean isDonorCandidate(int i) {

        boolean foundAny = true;
        int nt = 0;

        for (int j = 0; j < neighbors[i].length; j++) {

            int bind = neighbors[i][j];
            if (bind < atomCount) {
                nt = this.workingMolecule.getBond(this.bondIndex[bind][i]).getType();
            }
            if (nt != 1 && nt != 4) {
                foundAny = false;
                this.donorCharges[i] = 0.0;
                break;
            }
        }

        if (atoms[i].getCharge() > 0) {
            foundAny = false;
            this.donorCharges[i] = 0.0;
        }

        return foundAny;
    }

    /**
     * Nitrogen whose Charge model group is nitrogenTypeA or nitrogenTypeC.
     */
    private boolean isNitrogenAcceptor(int i) {
        if (atoms[i].getAtno() == 7) {
            if (this.chargeModel.atomGroup[i] == nitrogenTypeA) {
                return true;
            } else if (this.chargeModel.atomGroup[i] == nitrogenTypeC) {
                return true;
            }
        }

        return false;
    }

    /**
     * Carbon with other than four neighbor entries and no negative charge, such as a neutral
     * carbonyl carbon with three.
     */
    private boolean isCarbonCandidate(int i) {
        if (atoms[i].getAtno() == 6 && this.neighbors[i].length != 4) {
            // carbons without negative charge
            if (atoms[i].getCharge() >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Three ways in: a non-carbon with a listed group when ambiguous atoms are included; any
     * anion; or a carbon with four neighbor entries that has a hydrogen and either a neighbor in
     * group 1 or 100 or a neighbor in a double or triple bond.
     */
    private boolean isHydrogenBearing(int i) {

        boolean nonOxygen = false;
        boolean hasH = false;

        int atno = atoms[i].getAtno();

        // A group of -1 never qualifies by group.
        if (this.chargeModel.atomGroup[i] != -1 && this.includeAmbiguous) {

            if (atno != 6) { // not carbon
                if (this.chargeModel.atomGroup[i] == this.oxygenTypeA) {
                    return true;
                } else if (this.chargeModel.atomGroup[i] == this.heteroTypeA) {
                    return true;
                } else if (this.chargeModel.atomGroup[i] == this.heteroTypeB) {
                    return true;
                } else if (this.chargeModel.atomGroup[i] == this.oxygenTypeB && neighbors[i].length == 2) {
                    return true;
                }
            }
        }

        if (atoms[i].getCharge() < 0) {
            return true;
        }

        if (atno == 6 && neighbors[i].length == 4) { // sp3 carbons ...
            for (int j = 0; j < neighbors[i].length; j++) {

                int bind = neighbors[i][j];
                if (bind < atomCount) {
                    int at = this.chargeModel.atomGroup[bind]; // look at charge's atomgroup library

                    // 1 and 100 equal the sulfurType and nitrogenTypeA values.
                    if (at == 1 || at == 100) {
                        nonOxygen = true;
                    } else {
                        if (atoms[bind].getAtno() == 1) {
                            hasH = true;
                        }
                    }
                } else {
                    // Entries at or beyond atomCount count as hydrogens.
                    hasH = true;
                }

            }
        }

        // hasH is only ever set in the four-neighbor carbon branch, so both tests here apply to
        // such carbons alone.
        if (hasH && nonOxygen) {
            return true;
        }

        // there is a neighbor with multiple bond

        if (hasH && hasMultipleBondNeighbor(i)) {
            return true;
        }

        return false;
    }

    /**
     * Looks two bonds out: for each neighbor below atomCount it scans that neighbor's own
     * neighbors, the bond back to atom i included, for type 2 or 3 and stops at the first hit.
     */
    private boolean hasMultipleBondNeighbor(int i) {
        // true if a neighbor takes part in a double or triple bond

        boolean foundAny = false;

        int nt = 0;
        int n2 = 0;

        for (int j = 0; j < neighbors[i].length; j++) {
            int bind = neighbors[i][j];
            if (bind < atomCount) {
                for (int j2 = 0; j2 < neighbors[bind].length; j2++) {
                    n2 = neighbors[bind][j2];
                    if (n2 < atomCount) {
                        nt = this.workingMolecule.getBond(this.bondIndex[bind][n2]).getType();
                        if (nt == 2 || nt == 3) {
                            foundAny = true;
                            return foundAny;
                        }
                    }
                }
            }

        }

        return foundAny;
    }

}
