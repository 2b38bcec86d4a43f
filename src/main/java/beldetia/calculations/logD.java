package beldetia.calculations;

import beldetia.struc.Molecule;

public class logD {
    private Molecule molecule;
    private Molecule workingMolecule = null;
    private logP logPCalculator;
    public double phMin = 0;
    public double phMax = 14;
    public double phStep = 1;
    private double phValues[] = null;
    /**
     * Natural log of 10, used to turn Math.log into log10.
     */
    private double ln10 = 2.302585092994046;
    public double logDValues[] = null;
    public int stepCount;
    private boolean needsInit;
    private int ionizableGroups;
    private double tolerance = 0.1;
    private double precision = 0.1;
    boolean flagged;

    /**
     * Leaves the molecule unset and needsInit false, so setMolecule must be called before
     * calculating.
     */
    public logD(){};

    /**
     * Constructs a logD object for calculation.
     *
     * @param m A pointer to a molecule object containing the molecule
     *          for which logD is to be calculated.
     */

    public logD(Molecule m) {
        molecule = m;
        needsInit = true;
        flagged = false;
    }

    /**
     * Sets a new molecule for calculation and resets the cached state.<p>
     *
     * One must call this function to set a new molecule for calculation, then
     * invoke the <code>calculate()</code> function or the <code>calculateLogDAt()</code>
     * function.
     *
     * @param m A pointer to a molecule object to set as new molecule.
     * @see logD#calculate()
     * @see logD#calculateLogDAt(double)
     */

    public void setMolecule(Molecule m) {
        molecule = m;
        needsInit = true;
        flagged = false;
    }

    /**
     * Valid only after calculate or calculateLogDAt has built logPCalculator.
     */
    public boolean isWaterSoluble() {
        return logPCalculator.ionizer.pkaCalc.waterSoluble;
    }

    public void setTolerance(double t) {
        tolerance = t;
    }

    public void setPrecision(double p) {
        precision = p;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setPhMin(double d) {
        phMin = d;
    }

    public void setPhMax(double d) {
        phMax = d;
    }

    public void setPhStep(double d) {
        phStep = d;
    }

    public double getPhMin() {
        return phMin;
    }

    public double getPhMax() {
        return phMax;
    }

    public double getPhStep() {
        return phStep;
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * Null until calculate has run.
     */
    public double[] getPhValues() {
        return phValues; 
    }
    
    private void computePhValues() {
        double phRange = phMax - phMin;
        // A step larger than the range, a zero step or phMax below phMin all give one value at
        // phMin.
        if (phStep > phRange || phStep == 0)
            stepCount = 0;
        else
            stepCount = (int)Math.floor(phRange / phStep + 1e-9);
        phValues = new double[stepCount + 1];
        for (int i = 0; i <= stepCount; i++)
            phValues[i] = phMin + i * phStep;
    }

    /**
     * Returns pointer to array containing logD values for current structure.
     */
    public double[] getLogDValues() {
        return logDValues; 
    }

    boolean hasAcidicSites;

    /**
     * Returns whether structure has any acidic ionizable sites.
     */
    public boolean hasAcidicSites() {
        return hasAcidicSites;
    }

    boolean hasBasicSites;

    /**
     * Returns whether structure has any basic ionizable sites.
     */
    public boolean hasBasicSites() {
        return hasBasicSites;
    }

    boolean hasZwitterion;

    /**
     * Returns whether structure has a zwitterionic isomer.
     */
    public boolean hasZwitterion() {
        return hasZwitterion;
    }

    /**
     * Calculate logD values of a structure.<p>
     *
     * logD values will be calculated for all parameters set via
     * <code>setPhMin()</code>, <code>setPhMax()</code>, <code>setPhStep()</code>
     * functions.<p>
     *
     * @see logD#logD(Molecule)
     * @see logD#setMolecule(Molecule)
     * @see logD#calculateLogDAt(double)
     */
    public void calculate() {
        computePhValues();
        // Reallocated on every call to match phValues in length.
        logDValues = new double[stepCount+1];
        // Ionization states are enumerated only once per molecule, on the clone. setMolecule
        // clears needsInit to force this again.
        if (needsInit) {    // create Ionizer object (do that only once for molecule)
            // create and initialize logP object
            logPCalculator = new logP();
            logPCalculator.ionizer = new Ionizer();
            workingMolecule = (Molecule)molecule.clone();
            logPCalculator.ionizer.setMolecule(workingMolecule);
            logPCalculator.ionizer.enumerateStates();
            ionizableGroups = logPCalculator.ionizer.getSiteCount();
            hasAcidicSites = logPCalculator.ionizer.isComplexState();
            hasBasicSites = logPCalculator.ionizer.isIonizable();
            hasZwitterion = logPCalculator.ionizer.isPolyprotic();
            needsInit = false;
            logPCalculator.setPh(tolerance);
            logPCalculator.setIonicStrength(precision);
            logPCalculator.setTypeCount(logPCalculator.ionizer.getTotalSites());
            logPCalculator.ionizing = true;
        };
        if (ionizableGroups != 0) {  // we have ionizable sites
            // The first pH reads fractions directly, since getStateFractions computes pKa values
            // when needed. Later pH values must recompute fractions before reading them.
            logPCalculator.ionizer.getStateFractions(phMin); // get state list and compute pKa values if necessary
            storeLogD(0);   // calculate logD for first value of pH, using state distributions from minpH
            for (int i = 1; i <= stepCount; i++) {
                logPCalculator.ionizer.computeFractionsAtPh(phValues[i]);   // recalculates fractions from pKa values
                logPCalculator.ionizer.getStateFractions(phValues[i]);
                storeLogD(i);
            };
        } else if (ionizableGroups == 0) {  // non-ionizable molecule
            logPCalculator.mol = workingMolecule;
            double d = logPCalculator.computeNeutralLogP();
            for (int i = 0; i <= stepCount; i++)
                logDValues[i] = d;
            // Once set, flagged is cleared only by setMolecule or the constructor, never by later
            // calculations.
            if (logPCalculator.isFullyTyped())
                flagged = true;
        };
    }

    /**
     * Calculates logD at given pH.
     */

    public double calculateLogDAt(double ph) {
        double result = 0;
        if (needsInit) {    // create Ionizer object (do that only once for molecule)
            // create and initialize logP object
            logPCalculator = new logP();
            logPCalculator.ionizer = new Ionizer();
            workingMolecule = (Molecule)molecule.clone();
            logPCalculator.ionizer.setMolecule(workingMolecule);
            logPCalculator.ionizer.enumerateStates();
            ionizableGroups = logPCalculator.ionizer.getSiteCount();
            hasAcidicSites = logPCalculator.ionizer.isComplexState();
            hasBasicSites = logPCalculator.ionizer.isIonizable();
            hasZwitterion = logPCalculator.ionizer.isPolyprotic();
            needsInit = false;
            logPCalculator.setPh(tolerance);
            logPCalculator.setIonicStrength(precision);
            logPCalculator.setTypeCount(logPCalculator.ionizer.getTotalSites());
            logPCalculator.ionizing = true;
        };
        if (ionizableGroups != 0) {     // we have ionizable sites
            // The first call after setup has no pKa values yet, so only getStateFractions can run.
            if (!logPCalculator.ionizer.distributionReady)    // need to compute pKa values first
                logPCalculator.ionizer.getStateFractions(ph);
            else {
                logPCalculator.ionizer.computeFractionsAtPh(ph);        // recompute fractions from pkas for given ph
                logPCalculator.ionizer.getStateFractions(ph);
            };
            result = calculateAverage();
        } else if (ionizableGroups == 0) {      // non-ionizable molecule
            logPCalculator.mol = workingMolecule;
            result = logPCalculator.computeNeutralLogP();
            if (logPCalculator.isFullyTyped())
                flagged = true;
        };
        return result;
    }

    private void storeLogD(int i) {
        logDValues[i] = calculateAverage();
    }

    // fraction-weighted average of 10^logP over all states, returned as log10
    private double calculateAverage() {
        int stateCount = logPCalculator.ionizer.getStateCount();
        double logD;
        double sum = 0;
        double fractionSum = 0;
        double d;
        for (int i = 0; i < stateCount; i++) {
            // Leaves logPCalculator.mol pointing at the last state.
            Molecule state = logPCalculator.ionizer.getSortedStateMolecule(i);
            logPCalculator.mol = state;
            // Each state's logP becomes a linear partition coefficient before weighting, because
            // logD averages coefficients, not their logs.
            d = Math.pow(10, logPCalculator.computeNeutralLogP());
            double fraction = logPCalculator.ionizer.getFractionAt(i);
            d *= fraction;
            sum += d;
            fractionSum += fraction;
        };
        // Divides by fractionSum so the result stays right even when the fractions do not add up
        // to 1. For example, states with logP 2 and 0 at fractions 0.5 each give log10((50 + 0.5)
        // / 1) ≈ 1.70. With no states, 0/0 gives NaN.
        logD = Math.log(sum / fractionSum) / ln10;
        
        if (logPCalculator.isFullyTyped())
        	flagged = true;

        return logD;
    }
    
    public boolean isFlagged() {
    	return flagged;
    }
}
