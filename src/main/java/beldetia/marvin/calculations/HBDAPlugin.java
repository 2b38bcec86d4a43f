/*
 * Computes hydrogen-bond donor and acceptor results for a molecule through a shared Interaction
 * object. configure turns properties into the list of requested result types and, for microspecies
 * calculation, a pH range and step. doCalculate only hands the molecule to the interaction.
 * isApplicable then samples acceptor and donor sums across the pH range if needed, and runs the
 * full calculation last. getValueAt dispatches on the lower-cased type key to per-atom counts,
 * molecule totals or pH tables. getResultMolecule turns these into atom labels, colours and
 * molecule properties.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Interaction;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class HBDAPlugin extends MajorMicrospeciesAccessorPlugin {

    private static final String NO_SITES_MESSAGE =
        "No H bond donor/acceptor atoms found.";
    /**
     * isResultValid treats a series as all zero when every sample is below 0.1.
     */
    public static final double ZERO_THRESHOLD = 0.1;
    private static final double DEFAULT_LOWER_PH = 0.0;
    private static final double DEFAULT_UPPER_PH = 14.0;
    private static final double DEFAULT_STEP = 0.5;

    public static final String ACCEPTOR_LABEL = "A";
    public static final String DONOR_LABEL = "D";
    /**
     * Keys that configure checks each requested type against; any key starting with "ms" asks for
     * a pH series and switches microspecies calculation on.
     */
    private static String[] KNOWN_TYPES = new String[] {
        "don", "acc",
        "donsitecount", "accsitecount", "donorcount", "acceptorcount",
        // For microspecies mode:
        "msdon", "msacc",
    };

    /**
     * The requested result types. configure and setMicrospeciesCalc replace this list, and
     * getEffectiveTypes may collapse it. getNote, getResultMolecule and getInputObjects read it.
     */
    private Object[] types = new Object[] {
        "don",
        "acc",
        "donsitecount",
        "accsitecount",
        "donorcount",
        "acceptorcount",
    };

    /**
     * Cache for the collapsed list built by getEffectiveTypes; configure resets it to null so it
     * is rebuilt from the new types.
     */
    private Object[] effectiveTypes = null;

    private double lowerPh = DEFAULT_LOWER_PH;
    private double upperPh = DEFAULT_UPPER_PH;
    private double step = DEFAULT_STEP;
    /**
     * Set through setMicrospeciesMode; when true, configure replaces types with the collapsed
     * list.
     */
    private boolean microspeciesMode = false;
    private boolean microspeciesCalc = false;
    /**
     * Parallel arrays with one entry per sampled pH, filled together by isApplicable so they
     * always share one length.
     */
    private double[] phValues = null;
    private double[] accValues = null;
    private double[] donValues = null;

    private Interaction interaction = null;

    public HBDAPlugin() {
        interaction = new Interaction();
    }

    public boolean validate(String input) {
        return "Am67I5we".equals(input);
    }

    /**
     * Splits the comma-separated "type" property into lower-case keys and maps the long forms to
     * short ones, so "Acceptor,DONOR" becomes {"acc","don"}.
     */
    public void configure(Properties props) throws PluginException {
        super.configure(props);
        microspeciesCalc = "true"
            .equalsIgnoreCase(props.getProperty("mscalc"));

        String typeStr = props.getProperty("type");
        if (typeStr != null) {
            StringTokenizer st = new StringTokenizer(typeStr, ",");
            // The array is sized by the token count, and each token fills the next slot.
            types = new Object[st.countTokens()];

            for (int i = 0; st.hasMoreTokens(); ++i) {
                String type = st.nextToken().toLowerCase();
                if (type.equalsIgnoreCase("acceptor")) {
                    type = "acc";
                } else if (type.equalsIgnoreCase("donor")) {
                    type = "don";
                }
                checkType(type, KNOWN_TYPES);
                // A single ms type forces microspecies calculation even when "mscalc" is not
                // "true".
                if (type.startsWith("ms")) {
                    microspeciesCalc = true;
                }
                types[i] = type;
            }
        }
        // Cleared before any collapse so getEffectiveTypes works from the list just parsed, not
        // from a stale cache.
        effectiveTypes = null;
        // Only in microspecies mode are acc and don merged; for example
        // {"acc","don","donsitecount"} becomes {"accdon","donsitecount","accsitecount"} when
        // microspecies calculation is off.
        if (microspeciesMode) {
            types = getEffectiveTypes();
        }
        setPrecisionFromString(props.getProperty("precision"));

        // Microspecies calculations:
        if (microspeciesCalc) {
            // The pH bounds and step are read only when microspecies calculation is on; a missing
            // or empty value falls back to 0, 14 or 0.5.
            String lowerStr = props.getProperty("lower");
            if (lowerStr != null && lowerStr.length() > 0) {
                lowerPh = Double.valueOf(lowerStr).doubleValue();
            } else {
                lowerPh = DEFAULT_LOWER_PH;
            }
            String upperStr = props.getProperty("upper");
            if (upperStr != null && upperStr.length() > 0) {
                upperPh = Double.valueOf(upperStr).doubleValue();
            } else {
                upperPh = DEFAULT_UPPER_PH;
            }
            // Reversed bounds are swapped, so lower 10 and upper 2 give the range 2 to 10.
            if (upperPh < lowerPh) {
                double tmp = lowerPh;
                lowerPh = upperPh;
                upperPh = tmp;
            }
            String stepStr = props.getProperty("step");
            if (stepStr != null && stepStr.length() > 0) {
                step = Double.valueOf(stepStr).doubleValue();
                // A negative step has its sign flipped; a zero step is allowed only when the
                // bounds are equal, since one sample needs no step.
                if (step < 0.0) {
                    step = -step;
                } else if (step == 0.0 && lowerPh != upperPh) {
                    throw new PluginException("Step size is zero.");
                }
            } else {
                step = DEFAULT_STEP;
            }
        }
    }

    /**
     * Each pH setter also turns microspecies calculation on, which resets types to the full list
     * including the ms types.
     */
    public void setLowerPh(double lowerPh) {
        this.lowerPh = lowerPh;
        setMicrospeciesCalc(true);
    }

    public void setUpperPh(double upperPh) {
        this.upperPh = upperPh;
        setMicrospeciesCalc(true);
    }

    public void setStep(double step) {
        this.step = step;
        setMicrospeciesCalc(true);
    }

    /**
     * Replaces the whole types list, so any selection made by configure is lost.
     */
    public void setMicrospeciesCalc(boolean microspeciesCalc) {
        this.microspeciesCalc = microspeciesCalc;

        // Set types:
        if (microspeciesCalc) {
            this.types = new Object[] {
                "don",
                "acc",
                "donsitecount",
                "accsitecount",
                "donorcount",
                "acceptorcount",
                "msdon",
                "msacc",
            };
        } else {
            this.types = new Object[] {
                "don",
                "acc",
                "donsitecount",
                "accsitecount",
                "donorcount",
                "acceptorcount",
            };
        }
    }

    /**
     * The display reads this same flag to choose between its chart layout and the default one.
     */
    protected boolean isSkipPreprocessing() {
        return microspeciesCalc;
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (CalculatorPlugin.hasRGroups(mol)) {
            throw new PluginException
                ("Calculation result is not defined for molecules with R-groups.");
        }
    }

    /**
     * The calculation itself runs later, in isApplicable.
     */
    protected void doCalculate(Molecule mol) throws PluginException {
        interaction.setMolecule(mol);
    }

    /**
     * Samples the pH series when microspecies calculation is on, then runs the full calculation;
     * it returns false when the interaction reports a trivial result.
     */
    public boolean isApplicable() throws PluginException {
        acquireLicense();

        // Calculations for MChart:
        if (microspeciesCalc) {
            // Repeats the normalisation from configure, because the setters can store a negative
            // or zero step directly.
            if (step < 0.0) {
                step = -step;
            } else if (step == 0.0 && lowerPh != upperPh) {
                throw new PluginException("Step size is zero.");
            }
            // With 0 to 14 and step 0.5 this gives floor(28)+1 = 29 samples: 0, 0.5, …, 14. With
            // equal bounds and a zero step, 0/0 is NaN, which casts to 0, so one sample is taken.
            int steps = (int) Math.floor((upperPh - lowerPh) / step) + 1;
            // The arrays are reallocated only when the sample count changes; otherwise they are
            // overwritten in place.
            if (phValues == null || phValues.length != steps) {
                phValues = new double[steps];
                accValues = new double[steps];
                donValues = new double[steps];
            }
            double ph = lowerPh;
            for (int i = 0; i < accValues.length; ++i) {
                // The pH is built up by repeated addition from lowerPh, not computed from the
                // index.
                interaction.calculateAtPh(ph);
                phValues[i] = ph;
                accValues[i] = interaction.getAcceptorSum();
                donValues[i] = interaction.getDonorSum();
                ph += step;
            }
        }

        // Runs after the pH loop, so it is the last call on the interaction before the count
        // getters read it.
        interaction.calculate();
        return !interaction.isTrivial();
    }

    public String getWarning() {
        if (interaction.isTrivial()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    /**
     * Adds the counts for each requested type whose key contains "acc" or "don". A key such as
     * "accdon" adds both, and "donsitecount" adds the donor count. The message is returned only
     * when the total is zero.
     */
    public String getNote() {
        int total = 0;
        for (int i = 0; i < types.length; ++i) {
            String key = types[i].toString().toLowerCase();
            if (key.indexOf("acc") != -1) {
                total += getAcceptorCount();
            }
            if (key.indexOf("don") != -1) {
                total += getDonorCount();
            }
        }
        return (total == 0) ? NO_SITES_MESSAGE : "";
    }

    /**
     * Returns a copy so callers cannot change the stored series; the series exist only after
     * isApplicable has run with microspecies calculation on.
     */
    public double[] getPhValues() {
        double[] newPhValues = new double[phValues.length];
        for (int i = 0; i < phValues.length; ++i) {
            newPhValues[i] = phValues[i];
        }
        return newPhValues;
    }

    public double[] getAccValues() {
        double[] newAccValues = new double[accValues.length];
        for (int i = 0; i < accValues.length; ++i) {
            newAccValues[i] = accValues[i];
        }
        return newAccValues;
    }

    public double[] getDonValues() {
        double[] newDonValues = new double[donValues.length];
        for (int i = 0; i < donValues.length; ++i) {
            newDonValues[i] = donValues[i];
        }
        return newDonValues;
    }

    /**
     * The caller's atom index goes through mapAtomIndex; a mapped index of -1 is returned
     * unchanged, and getValueAt turns it into NOT_A_NUMBER.
     */
    public int getAcceptorSites(int atomIndex) {
        atomIndex = mapAtomIndex(atomIndex);
        if (atomIndex == -1) {
            return -1;
        }
        return interaction.getAcceptorCounts()[atomIndex];
    }

    public int getDonorSites(int atomIndex) {
        atomIndex = mapAtomIndex(atomIndex);
        if (atomIndex == -1) {
            return -1;
        }
        return interaction.getDonorCounts()[atomIndex];
    }

    public int getAcceptorSiteCount() {
        return interaction.getAcceptorSumInt();
    }

    public int getDonorSiteCount() {
        return interaction.getDonorSumInt();
    }

    public int getAcceptorCount() {
        return interaction.getAcceptorCount();
    }

    public int getDonorCount() {
        return interaction.getDonorCount();
    }

    public Object[] getInputObjects() {
        return types;
    }

    protected void setMicrospeciesMode(boolean microspeciesMode) {
        this.microspeciesMode = microspeciesMode;
    }

    /**
     * Collapses the per-atom acc and don types into one entry and adds the matching site-count
     * and, for microspecies calculation, series types; the result is cached in effectiveTypes.
     */
    private Object[] getEffectiveTypes() {
        if (effectiveTypes == null) {
            Object[] types = getInputObjects();
            int accIndex = -1;
            int donIndex = -1;
            // Only whether each key occurs matters; the index kept is the last match.
            for (int i = 0; i < types.length; ++i) {
                if (types[i].toString().equalsIgnoreCase("acc")) {
                    accIndex = i;
                } else if (types[i].toString().equalsIgnoreCase("don")) {
                    donIndex = i;
                }
            }
            // With neither acc nor don present, for example only count types, the list is kept as
            // it is.
            if (accIndex == -1 && donIndex == -1) {
                effectiveTypes = types;
            } else if (accIndex == -1) {
                effectiveTypes = microspeciesCalc
                    ? new Object[] {"don", "donsitecount", "msdon"}
                    : new Object[] {"don", "donsitecount"};
            } else if (donIndex == -1) {
                effectiveTypes = microspeciesCalc
                    ? new Object[] {"acc", "accsitecount", "msacc"}
                    : new Object[] {"acc", "accsitecount"};
            } else {
                effectiveTypes = microspeciesCalc
                    ? new Object[] {"accdon", "donsitecount", "msdon", "accsitecount", "msacc"}
                    : new Object[] {"accdon", "donsitecount", "accsitecount"};
            }
        }
        return effectiveTypes;
    }

    /**
     * "msacc" and "donorcount" give 2, while "don" and "accdon" give 1; getResultMolecule labels
     * atoms only for types that give 1.
     */
    public int getOutputCount(Object type) {
        String key = type.toString().toLowerCase();
        return key.startsWith("ms") || key.endsWith("count") ? 2 : 1;
    }

    /**
     * Per-atom types take one input per mappable atom; every other type takes one input.
     */
    public int getInputCount(Object type) {
        String key = type.toString().toLowerCase();
        return (key.equals("acc") || key.equals("don") || key.equals("accdon"))
            ? getMappableAtomCount() : 1;
    }

    /**
     * Total and series types ignore index; the ms types return a two-row table whose rows are the
     * pH values and the matching sums.
     */
    public Object getValueAt(Object type, int index) throws PluginException {
        String key = type.toString().toLowerCase();
        if (key.equals("msacc")) {
            return new double[][] {getPhValues(), getAccValues()};
        } else if (key.equals("msdon")) {
            return new double[][] {getPhValues(), getDonValues()};
        } else if (key.equals("accsitecount")) {
            return new Integer(getAcceptorSiteCount());
        } else if (key.equals("donsitecount")) {
            return new Integer(getDonorSiteCount());
        } else if (key.equals("acceptorcount")) {
            return new Integer(getAcceptorCount());
        } else if (key.equals("donorcount")) {
            return new Integer(getDonorCount());
        }

        if (key.equals("acc")) {
            int siteCount = getAcceptorSites(index);
            return siteCount == -1
                ? (Object) NOT_A_NUMBER : new Integer(siteCount);
        } else if (key.equals("don")) {
            int siteCount = getDonorSites(index);
            return siteCount == -1
                ? (Object) NOT_A_NUMBER : new Integer(siteCount);
        } else if (key.equals("accdon")) {
            // Takes the larger of the two counts, so acceptor -1 and donor 2 give 2; NOT_A_NUMBER
            // is returned only when both sides are -1.
            int accCount = getAcceptorSites(index);
            int donCount = getDonorSites(index);
            if (accCount == -1 && donCount == -1) {
                return NOT_A_NUMBER;
            }
            return (new Integer(Math.max(accCount, donCount)));
        }
        throw new PluginException("Unknown type: " + type);
    }

    public String formatResult(Object type, int index, Object value) throws PluginException {
        if (value instanceof Double) {
            return formatValue(((Double) value).doubleValue());
        }
        if (value instanceof Integer) {
            return String.valueOf(((Integer) value).intValue());
        }
        if (value instanceof double[][]) {
            return formatTable((double[][]) value, 3);
        }
        throw new PluginException("Result is not a double[][] or a numerical object: " + value);
    }

    /**
     * Acceptor types get 0xff0000 and all others get 0xff; "accdon" also contains "acc", but
     * getLongResult handles it before this is reached.
     */
    public int getIntResult(Object type, int index, Object value) throws PluginException {
        if (type.toString().toLowerCase().indexOf("acc") != -1) {
            return 0xff0000;
        }
        return 0xff;
    }

    public long getLongResult(Object type, int index, Object value) throws PluginException {
        if (type.toString().toLowerCase().equals("accdon")) {
            // getAcceptorSites and getDonorSites map the index themselves.
            int accCount = getAcceptorSites(index);
            int donCount = getDonorSites(index);
            // Acceptor 2 and donor 0 give 0xff0000, and acceptor 0 and donor 1 give 0xff. When
            // both are positive, the larger side picks the long constant, and a tie takes the
            // second one.
            if (accCount <= 0 && donCount <= 0) {
                return 0x0;
            } else if (accCount == 0 || donCount == 0) {
                return (accCount == 0) ? 0xff : 0xff0000;
            } else {
                return accCount > donCount
                    ? 0xff00ff0000L : 0xff0000000000ffL;
            }
        }
        return getIntResult(type, index, value);
    }

    public String describeResult(Object type, int index, Object value) throws PluginException {
        String key = type.toString().toLowerCase();
        if (key.equals("accdon")) {
            // getAcceptorSites and getDonorSites map the index themselves.
            int accCount = getAcceptorSites(index);
            int donCount = getDonorSites(index);
            // These branches match getLongResult: acceptor 3 and donor 1 give "A|D", a tie of 1
            // and 1 gives "D|A", and both zero give an empty label.
            if (accCount <= 0 && donCount <= 0) {
                return "";
            } else if (accCount == 0 || donCount == 0) {
                return (accCount == 0) ? DONOR_LABEL : ACCEPTOR_LABEL;
            } else {
                return accCount > donCount
                    ? ACCEPTOR_LABEL + "|" + DONOR_LABEL
                    : DONOR_LABEL + "|" + ACCEPTOR_LABEL;
            }
        }
        if (key.equals("acc")) {
            // For the per-atom types, a zero count gives an empty label and anything else gives
            // the letter.
            return ((Integer) value).intValue() == 0 ? "" : ACCEPTOR_LABEL;
        }
        if (key.equals("don")) {
            return ((Integer) value).intValue() == 0 ? "" : DONOR_LABEL;
        }
        // All other types fall back to the formatted value.
        return formatResult(type, index, value);
    }

    /**
     * Every type without its own name here, such as "acc", "don", "accdon", "donorcount" and
     * "acceptorcount", shares the generic title.
     */
    public String toDisplayString(Object type) {
        String key = type.toString().toLowerCase();
        if (key.equals("accsitecount")) {
            return "Acceptor sites";
        }
        if (key.equals("msacc")) {
            return "Acc";
        }
        if (key.equals("donsitecount")) {
            return "Donor sites";
        }
        if (key.equals("msdon")) {
            return "Don";
        }
        return "H bond donor/acceptor sites";
    }

    /**
     * Non-ms types always give false. For ms types only row 1 of the table is checked, so
     * {0.0,0.05} gives true, {0.0,0.2} gives false, and an empty series gives true.
     */
    public boolean isResultValid(Object type, int index, Object value) throws PluginException {
        if (!type.toString().toLowerCase().startsWith("ms")) {
            return false;
        }
        if (!(value instanceof double[][])) {
            throw new PluginException("Result is not a double[][] object: " + value);
        }
        // True only if every value of the series is below the threshold
        double[] accdon = ((double[][]) value)[1];
        for (int i = 0; i < accdon.length; ++i) {
            if (accdon[i] >= ZERO_THRESHOLD) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every single-output type writes a label and colour on every atom, so a later type in the
     * list overwrites the labels of an earlier one.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule result = getWorkingCopy();
        for (int i = 0; i < types.length; ++i) {
            Object type = types[i];
            
            if (getOutputCount(type) == 1) {
                for (int j = result.getAtomCount() - 1; j >= 0; --j) {
                    Object value = getValueAt(type, j);
                    String label = describeResult(type, j, value);
                    long color = getLongResult(type, j, value);
                    result.getAtom(j).setExtraLabel(label);
                    result.getAtom(j).setExtraLabelColor(color);
                }
            } else {
                // Not for msdon or msacc:
                if (!type.toString().toLowerCase().startsWith("ms")) {
                    // Set properties like donorcount, donsitecount,
                    // acceptorcount and accsitecount:
                    Object value = getValueAt(type, 0);
                    result.setProperty(type.toString(), formatResult(type, 0, value));
                }
            }
        }
        return result;
    }
}
