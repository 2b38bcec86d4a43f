/*
 * Wraps a logD calculator as a plugin. configure reads charge settings, a pH range or a single pH,
 * and up to four reference pH values from properties, and doCalculate hands the molecule to the
 * calculator. isApplicable runs the calculation and evaluates logD at each enabled reference pH.
 * The getters then expose either the whole pH/logD series or the reference points, which
 * getValueAt packs as two-row double arrays for formatResult. The reference getters size their
 * results from the count recorded by the last isApplicable, so that call must come first.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.logD;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class logDPlugin extends CalculatorPlugin {

    private static final String logDLabel = "logD";

    private static final double defaultAnion = 0.1;
    private static final double defaultKation = 0.1;
    private static final double defaultLower = 0.0;
    private static final double defaultUpper = 14.0;
    private static final double defaultStep = 0.5;
    private static final int referenceCount = 4;
    private static final double[] defaultReferencePhs = {
                                   1.5, 5.0, 6.5, 7.4};

    /**
     * The one calculator that doCalculate, configure, the setters and every getter act on, so its
     * state carries from one call to the next.
     */
    private logD calculator = null;
    /**
     * Parallel arrays indexed by reference slot; a NaN pH marks a disabled slot, and its logD
     * entry is then left as it was.
     */
    private double[] referencePhs = new double[referenceCount];
    private double[] referenceLogDs = new double[referenceCount];

    private Object[] resultTypes = {"logD", "reflogD"};

    private int lastIndex = 0;
    /**
     * Number of non-NaN reference pHs found by the last isApplicable; it sizes the arrays built by
     * getReferencePhs and getReferenceLogDs.
     */
    private int validReferenceCount = 0;

    public logDPlugin() {
        calculator = new logD();
        for (int i = 0; i < referenceCount; i++) {
            referencePhs[i] = defaultReferencePhs[i];
            referenceLogDs[i] = Double.NaN;
        }
    }

    public boolean validate(String type) {
        // Accepts only the two fixed strings; any other value, including null, gives false.
        return "wwA7Vy15".equals(type) || "Tr68I9W3".equals(type);
    }

    public void configure(Properties props) throws PluginException {
        double anion = defaultAnion;
        String anionS = props.getProperty("anion");
        if (anionS != null && anionS.length() > 0) {
            anion = Double.valueOf(anionS).doubleValue();
        }
        double kation = defaultKation;
        String kationS = props.getProperty("kation");
        if (kationS != null && kationS.length() > 0) {
            kation = Double.valueOf(kationS).doubleValue();
        }

        // A non-empty pH key wins, and the keys lower, upper and step are then not read at all.
        String phS = props.getProperty("pH");
        if (phS != null && phS.length() > 0) {
            setPh(Double.valueOf(phS).doubleValue());
        } else {
            double lower = defaultLower;
            String lowerS = props.getProperty("lower");
            if (lowerS != null && lowerS.length() > 0) {
                lower = Double.valueOf(lowerS).doubleValue();
            }
            double upper = defaultUpper;
            String upperS = props.getProperty("upper");
            if (upperS != null && upperS.length() > 0) {
                upper = Double.valueOf(upperS).doubleValue();
            }
            // Reversed bounds are swapped, so lower=10 and upper=2 give the range 2 to 10.
            if (upper < lower) {
                double t = lower;
                lower = upper;
                upper = t;
            }
            double step = defaultStep;
            String stepS = props.getProperty("step");
            if (stepS != null && stepS.length() > 0) {
                step = Double.valueOf(stepS).doubleValue();
                // A negative step is used by its size, so -0.5 becomes 0.5; zero is rejected only
                // when the range spans more than one pH.
                if (step < 0) {
                    step = -step;
                } else if (step == 0 && lower != upper) {
                    throw new PluginException("Step size is zero.");
                }
            }
            calculator.setPhMin(lower);
            calculator.setPhMax(upper);
            calculator.setPhStep(step);
        }
        // Each call starts again from the default reference pHs; keys ref1 to ref4 override slots
        // 0 to 3, and a key that is present but empty disables its slot by setting NaN.
        for (int i = 0; i < referenceCount; i++) {
            referencePhs[i] = defaultReferencePhs[i];
            String keyword = "ref" + (i + 1);
            String ref = props.getProperty(keyword);
            if (ref != null) {
                if (ref.length() > 0) {
                    referencePhs[i] = Double.valueOf(ref).doubleValue();
                } else {
                    referencePhs[i] = Double.NaN;
                }
            }
        }

        setPrecisionFromString(props.getProperty("precision"));
        calculator.setTolerance(anion);
        calculator.setPrecision(kation);
    }

    public void setAnion(double v) {
        calculator.setTolerance(v);
    }

    public void setKation(double v) {
        calculator.setPrecision(v);
    }

    public void setLowerPh(double v) {
        calculator.setPhMin(v);
    }

    public void setUpperPh(double v) {
        calculator.setPhMax(v);
    }

    public void setStep(double v) {
        calculator.setPhStep(v);
    }

    /**
     * A single pH is expressed as a range whose minimum and maximum are equal, with a step of 1.0.
     */
    public void setPh(double v) {
        calculator.setPhMin(v);
        calculator.setPhMax(v);
        calculator.setPhStep(1.0);
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        // Base checks run first; reactions and molecules with R-groups are then rejected.
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException(
                    "Calculation result is not defined for reactions.");
        }
        if (hasRGroups(mol)) {
            throw new PluginException(
                    "Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void doCalculate(Molecule mol) throws PluginException {
        calculator.setMolecule(mol);
    }

    public boolean isApplicable() throws PluginException{
        acquireLicense();
        calculator.calculate();
        // The count is rebuilt from zero, so a reference disabled since the previous call no
        // longer counts.
        validReferenceCount = 0;
        for (int i = 0; i < referenceCount; i++) {
            if (!Double.isNaN(referencePhs[i])) {
                referenceLogDs[i] =
                                calculator.calculateLogDAt(referencePhs[i]);
                ++validReferenceCount;
            }
        }
        // A water-soluble result makes the plugin not applicable, and getWarning then reports it.
        return !calculator.isWaterSoluble();
    }

    public String getWarning() {
        if (calculator.isWaterSoluble()) {
            return "Inconsistent molecular structure.";
        } else {
            return "";
        }
    }
    public String getHelpText() {
        String message = null;
        // Up to three messages are joined with newlines; when no flag is set the method returns
        // null rather than an empty string.
        if (calculator.hasAcidicSites()) {
            message = "Aromatic nitrogen is not specified correctly.";
        }
        if (calculator.hasBasicSites()) {
            if (message == null) {
                message = "Instable tautomeric form.";
            } else {
                message += "\n" +
                           "Instable tautomeric form.";
            }
        }
        if (calculator.hasZwitterion()) {
            if (message == null) {
                message = "Covalent hydration occurred.";
            } else {
                message += "\n" +
                           "Covalent hydration occurred.";
            }
        }
        return message;
    }

    public double getLogD(double ph) throws PluginException{
        acquireLicense();
        return calculator.calculateLogDAt(ph);
    }

    public Object[] getInputObjects() {
        return resultTypes;
    }

    public double[] getReferencePhs() {
        // Skips NaN slots in order, so with ref2 disabled the result holds the pHs of slots 0, 2
        // and 3. The references must be unchanged since the last isApplicable, whose count sizes
        // the array.
        double[] result = new double[validReferenceCount];
        int count = 0;
        for (int i = 0; i < referenceCount; i++) {
            if (!Double.isNaN(referencePhs[i])) {
                result[count++] = referencePhs[i];
            }
        }
        return result;
    }

    public double[] getReferenceLogDs() {
        // Uses the same NaN test on referencePhs as getReferencePhs, so the two arrays line up
        // element by element.
        double[] result = new double[validReferenceCount];
        int count = 0;
        for (int i = 0; i < referenceCount; i++) {
            if (!Double.isNaN(referencePhs[i])) {
                result[count++] = referenceLogDs[i];
            }
        }
        return result;
    }

    public double getLogDAtFirstRef() {
        // Reads element 0 of the calculator's logD series, so an empty series throws an index
        // exception.
        return calculator.getLogDValues()[0];
    }

    public double[] getPhValues() {
        // Copies element by element, so changes to the returned array do not reach the array
        // obtained from the calculator.
        double[] v = calculator.getPhValues();
        double[] pHv = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            pHv[i] = v[i];
        }
        return pHv;
    }

    public double[] getLogDValues() {
        double[] v = calculator.getLogDValues();
        double[] lard = new double[v.length];
        for (int i = 0; i < lard.length; i++) {
            lard[i] = v[i];
        }
        return lard;
    }

    public int getOutputCount(Object type) {
        return 2;
    }

    public int getInputCount(Object type) {
        return 1;
    }

    /**
     * The index is ignored; matching is case-insensitive, with logD giving the rows {pH series,
     * logD series} and reflogD the rows {reference pHs, reference logDs}.
     */
    public Object getValueAt(Object ident, int index) throws PluginException {
        String tok = ident.toString();
        if (tok.equalsIgnoreCase("logD")) {
            return new double[][] {getPhValues(), getLogDValues()};
        } else if (tok.equalsIgnoreCase("reflogD")) {
            return new double[][] {getReferencePhs(), getReferenceLogDs()};
        } else {
            throw new PluginException ("Unknown type: " + ident);
        }
   }

    public Object getValueByIndex(Object type, String index) throws PluginException {
        // The type is ignored and the index string is read as a pH, so "7.4" yields the logD at pH
        // 7.4; the initial default is either overwritten or the method throws.
        double pH = defaultLower;
        try {
            pH = Double.parseDouble(index);
        } catch (NumberFormatException nfe) {
            throw new PluginException ("Argument string is not a pH value: "
                                       + index);
        }
        return new Double(getLogD(pH));
    }

    public String formatResult(Object type, int index, Object result) throws PluginException {
        // Only the two-row arrays from getValueAt are accepted, and formatTable turns them into a
        // table.
        if (!(result instanceof double[][])) {
            throw new PluginException ("Result is not a double[][] object: "
                                       + result);
        }
        return formatTable((double[][])result, 3);
    }

    protected Molecule getResultMolecule2() {
        Molecule mol = getWorkingCopy();
        // A 3D working copy is switched to dimension 2; other dimensions are returned as they are.
        if (mol.getDim() == 3) {
            mol.setDim(2);
        }
        return mol;
    }

    public void normalizeMolecule(Molecule mol) {
        // Hydrogens are made implicit before the inherited normalization runs.
        makeHydrogensImplicit(mol);
        super.normalizeMolecule(mol);
    }

}
