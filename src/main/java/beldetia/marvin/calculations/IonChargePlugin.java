/*
 * Computes partial atom charges of a molecule after ionizing it at a configured pH, either for the
 * dominant ionized form or for every form above a minimum percentage. configure sets the pH, the
 * site limit, the mode and the charge variant. doCalculate passes the molecule to the Ionizer, and
 * isApplicable enumerates states, computes their fractions and feeds the chosen forms to the
 * shared Charge object. getValueAt then reads per-atom values, and getResultMolecule writes them
 * as atom labels.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.calculations.Ionizer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class IonChargePlugin extends CalculatorPlugin {

  private static final int ACCEPTOR_TYPE = 0;
  private static final int DONOR_TYPE = 1;
  private static final int DEFAULT_MAX_IONS = 8;
  private static final double DEFAULT_PH = 7.0;

  private double pH = DEFAULT_PH;
  /**
   * A negative value means single-form mode. Any value given by min-percent switches to multi-form
   * mode, where getValueAt returns rows of the precomputed results array.
   */
  private double minPercent = -1;
  private Ionizer ionizer = null;
  private Charge charge = null;
  private int chargeType = DONOR_TYPE;
  private Object types[] = new Object[] {"charge"};
  /**
   * Indexed [atom][form] and filled only in multi-form mode.
   */
  private double[][] results = null;

  public IonChargePlugin() {
    super();
    this.ionizer = new Ionizer();
    this.charge = new Charge();
  }

  public boolean validate(String uuid) {
    return "WQX78s1A".equals(uuid) || "8UaWG5h8".equals(uuid);
  }

  public void configure(Properties props) throws PluginException {
    String str = props.getProperty("pH");
    if (str != null && str.length() > 0) {
      pH = Double.valueOf(str).doubleValue();
    } else {
      pH = DEFAULT_PH;
    }

    // Negative limits are clamped to 0. An unparsable number throws NumberFormatException from
    // Integer.valueOf.
    int max = DEFAULT_MAX_IONS;
    str = props.getProperty("max-ions");
    if (str != null && str.length() > 0) {
      max = Integer.valueOf(str).intValue();
      if (max < 0) {
        max = 0;
      }
    }
    ionizer.setMaxSites(max);

    str = props.getProperty("min-percent");
    if (str != null && str.length() > 0) {
      minPercent = Double.valueOf(str).doubleValue();
      types[0] = "charges";
    } else {
      minPercent = -1;
      types[0] = "charge";
    }

    str = props.getProperty("charge-type");
    // Case-insensitive prefix test: "acceptor" or "ACC" selects the acceptor variant. Anything
    // else, including a missing value, selects donor.
    chargeType = (str != null && str.toUpperCase().startsWith("ACC")) ? ACCEPTOR_TYPE : DONOR_TYPE;

    setPrecisionFromString(props.getProperty("precision"));
  }

  public void checkMolecule(Molecule mol) throws PluginException {
    super.checkMolecule(mol);
    if (hasRGroups(mol)) {
      throw new PluginException("Calculation result is not defined for molecules with R-groups.");
    }
  }

  protected void doCalculate(Molecule mol) throws PluginException {
    ionizer.setMolecule(mol);
  }

  public boolean isApplicable() throws PluginException {
    acquireLicense();
    ionizer.enumerateStates();
    ionizer.getStateFractions(pH);
    if (minPercent >= 0) {  // charges of the microspecies above the minimum percentage
      int stateCount = ionizer.getStateCount();
      int n = 0;
      // Counts leading states by index until the first whose fraction is below the threshold, and
      // uses the same index later for getSortedStateMolecule. For example fractions 70, 25, 5 with
      // min-percent 10 give n = 2.
      while (n < stateCount && !(ionizer.getFractionAt(n) < minPercent)) {
        n++;
      }
      int len = ionizer.getMolecule().getAtomCount();
      results = new double[len][n];
      for (int i = 0; i < n; i++) {
        charge.initMolecule(ionizer.getSortedStateMolecule(i));
        charge.compute();
        for (int j = 0; j < len; j++) {
          // Acceptor mode reads chargeWithHydrogens and donor mode reads getTotalCharge, the same
          // choice getValueAt makes in single-form mode.
          results[j][i] = (chargeType == ACCEPTOR_TYPE) 
              ? charge.chargeWithHydrogens(j) : charge.getTotalCharge(j);
        }
      }
    } else {
      charge.initMolecule(ionizer.getDominantMolecule());
      charge.compute();
    }
    // Returns false when the ionizable sites exceed the limit or no state was produced. getWarning
    // explains each case on its own line.
    return !ionizer.isReduced() && !ionizer.isEmpty();
  }

  public String getWarning() {
    String warning = "";
    if (ionizer.isReduced()) {
      warning += "The number of ionizable atoms (" + ionizer.getInitialSiteCount() + 
          ") exceeds the specified limit (" + ionizer.getMaxSites() + ").";
    }
    if (ionizer.isEmpty()) {
      if (warning.length() > 0) {
        warning += "\n";
      }
      warning += "Inconsistent molecular structure.";
    }
    return warning;
  }

  public Object[] getInputObjects() {
    return types;
  }

  public int getOutputCount(Object type) {
    return 1;
  }

  public int getInputCount(Object type) {
    return getMappableAtomCount();
  }

  public Object getValueAt(Object type, int index) throws PluginException {
    index = mapAtomIndex(index);
    if (minPercent >= 0) {
      // Unmapped atoms give an empty array, which formatResult renders as an empty string.
      return (index != -1) ? results[index] : new double[0];
    }
    if (index != -1) {
      return (chargeType == ACCEPTOR_TYPE) 
      ? new Double(charge.chargeWithHydrogens(index)) 
      : new Double(charge.getTotalCharge(index));
    }
    return NOT_A_NUMBER;
  }

  public String formatResult(Object type, int index, Object result) throws PluginException {
    if (result instanceof Double) {
      double dd = ((Double) result).doubleValue();
      return Double.isNaN(dd) ? "" : formatValue(dd);
    }
    if (result instanceof double[]) {
      String str = "";
      double dd[] = (double[]) result;
      // Joins values with commas in form order, and a NaN leaves an empty slot. For example two
      // forms give "a,b".
      for (int i = 0; i < dd.length; i++) {
        if (i > 0) {
          str += ",";
        }
        str += Double.isNaN(dd[i]) ? "" : formatValue(dd[i]);
      }
      return str;
    }
    throw new PluginException("Result is not a Double object or double array: " + result);
  }

  /**
   * The atom charges as atom labels of the input molecule.
   */
  public Molecule getResultMolecule() throws PluginException {
    Molecule mol = getWorkingCopy();
    for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
      mol.getAtom(i).setExtraLabel(formatResult(types[0], i, getValueAt(types[0], i)));
    }
    return mol;
  }

  public void normalizeMolecule(Molecule mol) {
    // Hydrogens are made implicit before the superclass normalization runs.
    makeHydrogensImplicit(mol);
    super.normalizeMolecule(mol);
  }
}
