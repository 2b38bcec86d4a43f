/*
 * Computes a molecule's isoelectric point and, optionally, its charge as a function of pH through
 * a shared ProteinIonization object. configure sets the pH step and the requested types,
 * doCalculate passes in the molecule, and isApplicable runs the whole calculation, after which the
 * getters read its results. Every type has one input and two outputs, and getResultMolecule stores
 * only the pI as a molecule property.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.ProteinIonization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class IsoelectricPointPlugin extends CalculatorPlugin {

  private static final String NO_ISOELECTRIC_MSG = "No isoelectric point.";

  private static final double DEFAULT_STEP2 = 0.5;

  private static String[] TYPE_NAMES = { "pI", "chargedistr" };

  public static final String CHARGE_DISTR_TYPE = "chargedistr";

  /**
   * Set by configure from the chargedistr property. It also decides the default type list and
   * whether getNote can report a missing pI.
   */
  private boolean chargeDistrEnabled = true;
  private ProteinIonization ionization = null;
  private Object[] types = {"pI", CHARGE_DISTR_TYPE};

  public IsoelectricPointPlugin() {
    super();
    ionization = new ProteinIonization();
  }

  public boolean validate(String uuid) {
    return "H3Xd8u1B".equals(uuid);
  }

  public void setProgressObserver(ProgressObserver po) {
    ionization.setProgressObserver(po);
  }

  public void configure(Properties props) throws PluginException {
    setPrecisionFromString(props.getProperty("precision"));

    double step2 = DEFAULT_STEP2;
    String str = props.getProperty("step");
    // A negative step is used by its absolute value and zero is rejected, so "-0.25" becomes 0.25.
    // A missing or empty value keeps 0.5.
    if (str != null && str.length() > 0) {
      step2 = Double.valueOf(str).doubleValue();
      if (step2 < 0) {
        step2 = -step2;
      } else if (step2 == 0) {
        throw new PluginException("Step size is zero.");
      }
    }
    setStep(step2);

    // Only the literal text false, in any case, disables the distribution. A missing property
    // leaves it enabled.
    chargeDistrEnabled = !"false".equalsIgnoreCase(props.getProperty("chargedistr"));
    str = props.getProperty("type");
    if (str == null) {
      str = chargeDistrEnabled ? "pI,chargedistr" : "pI";
    }
    // Tokens keep their original case, while getValueAt, formatResult and toDisplayString match
    // chargedistr case-insensitively.
    StringTokenizer st = new StringTokenizer(str, ",");
    types = new Object[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      str = st.nextToken();
      checkType(str, TYPE_NAMES);
      types[i++] = str;
    }
  }

  protected boolean isChargeDistrEnabled() {
    return this.chargeDistrEnabled;
  }

  public void setStep(double step) {
    ionization.setStep(step);
  }

  public void checkMolecule(Molecule mol) throws PluginException {
    super.checkMolecule(mol);
    if (hasRGroups(mol)) {
      throw new PluginException("Calculation is not defined for molecules with R-groups.");
    }
  }

  protected void doCalculate(Molecule mol) throws PluginException {
    ionization.setMolecule(mol);
  }

  /**
   * Acquires the license, then runs the full ionization calculation on the molecule set by
   * doCalculate. Returns false for an invalid structure.
   */
  public boolean isApplicable() throws PluginException {
    acquireLicense();
    ionization.calculate();
    return !ionization.isInvalid();
  }

  public String getWarning() {
    if (ionization.isInvalid()) {
      return "Inconsistent molecular structure.";
    }
    return "";
  }

  public double getIsoelectricPoint() {
    return ionization.getIsoelectricPoint();
  }

  public double[] getPhValues() {
    return ionization.getPhValues();
  }

  public double[] getChargeValues() {
    return ionization.getChargeValues();
  }

  public Object[] getInputObjects() {
    return this.types;
  }

  public int getOutputCount(Object type) {
    return 2;
  }

  public int getInputCount(Object type) {
    return 1;
  }

  public Object getValueAt(Object type, int index) throws PluginException {
    // The distribution is returned as two parallel arrays, pH values first and charges second. Any
    // other type yields the pI, which may be NaN.
    if (type.toString().equalsIgnoreCase(CHARGE_DISTR_TYPE)) {
      return new double[][]{getPhValues(), getChargeValues()};
    }
    return new Double(getIsoelectricPoint());
  }

  public String formatResult(Object type, int index, Object result) throws PluginException {
    if (type.toString().equalsIgnoreCase(CHARGE_DISTR_TYPE)) {
      if (!(result instanceof double[][])) {
        throw new PluginException("Result is not a double[][] object: " + result);
      }
      return formatTable((double[][]) result, 3);
    }
    if (!(result instanceof Double)) {
      throw new PluginException("Result is not a Double object: " + result);
    }
    double dd = ((Double) result).doubleValue();
    if (Double.isNaN(dd)) {
      return "";
    }
    return formatValue(dd);
  }

  public String toDisplayString(Object type) {
    String str = type.toString();
    if (str.equalsIgnoreCase(CHARGE_DISTR_TYPE)) {
      return "Charge";
    }
    return str;
  }

  public String getNote() {
    // Reports a missing pI only when the charge distribution is disabled.
    return !isChargeDistrEnabled() && Double.isNaN(getIsoelectricPoint()) ? NO_ISOELECTRIC_MSG : "";
  }

  public Molecule getResultMolecule() throws PluginException {
    Molecule mol = getWorkingCopy();
    double dd = getIsoelectricPoint();
    if (!Double.isNaN(dd)) {
      mol.setProperty("pI", formatValue(dd));
    } else {
      // Without a pI, the message text itself becomes the property key, with an empty value.
      mol.setProperty(NO_ISOELECTRIC_MSG, "");
    }
    return mol;
  }

  public void normalizeMolecule(Molecule mol) {
    makeHydrogensImplicit(mol);
    super.normalizeMolecule(mol);
  }
}
