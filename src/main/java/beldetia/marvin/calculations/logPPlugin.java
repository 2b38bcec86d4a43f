/*
 * Wraps a logP calculator as a plugin that reports several logP variants as molecule properties
 * and per-atom increments as atom labels. configure and setTypes fix the requested types, and
 * doCalculate hands the molecule to the calculator. isApplicable then computes only what those
 * types need and derives the active types, which getInputObjects and getResultMolecule use. The
 * variant values are held in fields between calls; getValueAt and formatResult read them or query
 * the calculator per atom.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.logP;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class logPPlugin extends CalculatorPlugin {

  private static final double defaultAnion = 0.1;
  private static final double defaultKation = 0.1;

  /**
   * The names setTypes accepts through checkType; names starting with log give whole-molecule
   * results, and the others give per-atom results.
   */
  private static String[] supportedTypes = {
                          "logP", "logPTrue", "logPMicro",
                          "logPNonionic", "logDpI",
                          "increments", "inch"};

  /**
   * Derived from requestedTypes in isApplicable. This is what getInputObjects returns.
   */
  private Object[] activeTypes = {"logPTrue"};
  /**
   * Set by setTypes from the type property, and kept when that property is missing.
   */
  private Object[] requestedTypes = {"logPTrue"};

  private logP calculator = null;
  /**
   * False only when the inch property is literally false, in any case; a missing property leaves
   * it true.
   */
  private boolean useInchHydrogens = true;

  /**
   * Results of the last isApplicable; each is reset to NaN there, so a variant that was not
   * requested stays NaN.
   */
  private double logPMicro = Double.NaN;
  private double logPNonionic = Double.NaN;
  private double logDAtPI = Double.NaN;
  private double logPTrue = Double.NaN;
  private double logPCombined = Double.NaN;

  public logPPlugin() {
    calculator = new logP();
  }

  public boolean validate(String type) {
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

    setTypes(props.getProperty("type"));
    useInchHydrogens = !"false".equalsIgnoreCase(props.getProperty("inch"));

    setPrecisionFromString(props.getProperty("precision"));
    calculator.setPh(anion);
    calculator.setIonicStrength(kation);
  }

  public void setAnion(double v) {
    calculator.setPh(v);
  }

  public void setKation(double v) {
    calculator.setIonicStrength(v);
  }

  public void setTypes(String types) throws PluginException {
    if (types != null) {
      // Tokens are split on commas only, and consecutive commas produce no empty token; checkType
      // runs on every token before it is stored.
      StringTokenizer st = new StringTokenizer(types, ",");
      requestedTypes = new Object[st.countTokens()];
      int index = 0;
      while (st.hasMoreTokens()) {
        String typ = st.nextToken();
        checkType(typ, supportedTypes);
        requestedTypes[index++] = typ;
      }
    }
  }

  public void checkMolecule(Molecule mol) throws PluginException {
    super.checkMolecule(mol);
    if (mol.isReaction()) {
      throw new PluginException(
                                "Calculation is not defined for reactions.");
    }
    if (hasRGroups(mol)) {
      throw new PluginException(
                                "Calculation is not defined for molecules with R-groups.");
    }
  }

  protected void doCalculate(Molecule mol) throws PluginException {
    calculator.setMolecule(mol);
  }

  public boolean isApplicable() throws PluginException {
    acquireLicense();
    // Clearing first keeps a value from the previous molecule from carrying over into this one.
    logPMicro = Double.NaN;
    logPNonionic = Double.NaN;
    logDAtPI = Double.NaN;
    logPTrue = Double.NaN;
    logPCombined = Double.NaN;
    for (int i = 0; i < requestedTypes.length; i++) {
      String typ = requestedTypes[i].toString();
      // logP computes the three variants and their combined value. Any other name not matched
      // below, including increments and inch, falls into the final branch and computes logPMicro.
      if (typ.equalsIgnoreCase("logP")) {
        logPNonionic = calculator.computeLogD();
        logDAtPI = calculator.getMicroLogP();
        logPMicro = calculator.computeNeutralLogP();
        logPCombined = consistentValue(logPMicro, logPNonionic, logDAtPI);
      } else {
        if (typ.equalsIgnoreCase("logPNonionic")) {
          logPNonionic = calculator.computeLogD();
        } else if (typ.equalsIgnoreCase("logDpI")) {
          logDAtPI = calculator.getMicroLogP();
        } else if (typ.equalsIgnoreCase("logPTrue")) {
          logPTrue = calculator.computeLogDAtPh();
        } else {
          logPMicro = calculator.computeNeutralLogP();
        }
      }
    }
    // Builds the active types: logP becomes a single logP entry when the variants agree, and
    // otherwise one entry per defined variant; other requested types pass through unchanged.
    Vector v = new Vector();
    for (int i = 0; i < requestedTypes.length; i++) {
      if (requestedTypes[i].toString().equalsIgnoreCase("logP")) {
        if (!Double.isNaN(logPCombined)) {
          v.addElement("logP");
        } else {
          // Example: if logPMicro and logPNonionic both format as 1.23 but logDAtPI gives 2.00,
          // the combined value is NaN and only logPNonionic and logDpI are listed.
          if (!Double.isNaN(logPMicro) &&
              !formatValue(logPMicro).equals(formatValue(logPNonionic))) {
            v.addElement("logPMicro");
          }
          if (!Double.isNaN(logPNonionic)) {
            v.addElement("logPNonionic");
          }
          if (!Double.isNaN(logDAtPI)) {
            v.addElement("logDpI");
          }
        }
      } else {
        v.addElement(requestedTypes[i]);
      }
    }
    activeTypes = new Object[v.size()];
    for (int i = 0; i < activeTypes.length; i++) {
      activeTypes[i] = v.elementAt(i);
    }
    // Applicability depends only on the calculator's error flag, not on which values came out NaN.
    return !calculator.hasError();
  }

  public String getWarning() {
    if (calculator.hasError()) {
      return "Inconsistent molecular structure.";
    } else {
      return "";
    }
  }

  public String getHelpText() {
    // Joins up to three flag messages with newlines; null means that no flag is set.
    String message = null;
    if (calculator.hasAcidGroupsFlag()) {
      message = "Aromatic nitrogen is not specified correctly.";
    }
    if (calculator.hasBaseGroupsFlag()) {
      if (message == null) {
        message = "Instable tautomeric form.";
      } else {
        message += "\n" + "Instable tautomeric form.";
      }
    }
    if (calculator.hasZwitterionFlag()) {
      if (message == null) {
        message = "Covalent hydration occurred.";
      } else {
        message += "\n" + "Covalent hydration occurred.";
      }
    }
    return message;
  }

  // Returns the first non-NaN value if all non-NaN values agree when formatted, NaN otherwise.
  private double consistentValue(double v, double v1, double v2) {
    String sv, sv1, sv2;

    sv = Double.isNaN(v) ? null : formatValue(v);
    sv1 = Double.isNaN(v1) ? null : formatValue(v1);
    sv2 = Double.isNaN(v2) ? null : formatValue(v2);

    // Example: if 1.231 and 1.234 both format as 1.23, the inputs (1.231, NaN, 1.234) return
    // 1.231, while three NaNs reach the last branch and return NaN.
    if (sv != null) {
      if (sv1 != null) {
        if (sv2 != null) {
          if (sv.equals(sv1)) {
            return (sv.equals(sv2)) ? v : Double.NaN;
          } else {
            return Double.NaN;
          }
        } else {
          return (sv.equals(sv1)) ? v : Double.NaN;
        }
      } else {
        return (sv2 != null) ? ((sv.equals(sv2)) ? v : Double.NaN) : v;
      }
    } else if (sv1 != null) {
      return (sv2 != null) ? ((sv1.equals(sv2)) ? v1 : Double.NaN) : v1;
    } else {
      return v2;
    }
  }

  public double getLogPMicro() {
    return logPMicro;
  }

  public double getLogPNonionic() {
    return logPNonionic;
  }

  public double getLogDAtPI() {
    return logDAtPI;
  }

  public double getLogPTrue() {
    return logPTrue;
  }

  public double getIncrement(int index) {
    // An unmappable atom index gives NaN; otherwise the increment is element 1 of the calculator's
    // atom term.
    int i = mapAtomIndex(index);
    if (i == -1) {
      return Double.NaN;
    } else {
      return calculator.getAtomTerm(i)[1];
    }
  }

  public Object[] getInputObjects() {
    return activeTypes;
  }

  public Object[] getRequestedTypes() {
    return requestedTypes;
  }

  public String toDisplayString(Object type) {
    String tok = type.toString();
    if (tok.equalsIgnoreCase("logPMicro")) {
      return "logP of ionic species";
    } else if (tok.equalsIgnoreCase("logPNonionic")) {
      return "logP of nonionic species";
    } else if (tok.equalsIgnoreCase("logDpI")) {
      return "logD at pI";
    } else if (tok.equalsIgnoreCase("logPTrue")) {
      return "logP";
    } else {
      return tok;
    }
  }

  public int getOutputCount(Object type) {
    // Names starting with log, in any case, give two outputs and are stored as a molecule property
    // by getResultMolecule; the rest give one output and become atom labels.
    return type.toString().toLowerCase().startsWith("log") ? 2 : 1;
  }

  public int getInputCount(Object type) {
    // Per-atom types take one input per mappable atom.
    return type.toString().toLowerCase().startsWith("log") ?
                    1 : getMappableAtomCount();
  }

  public Object getValueAt(Object type, int index) throws PluginException {
    String typ = type.toString();
    if (typ.equalsIgnoreCase("increments")) {
      return new Double(getIncrement(index));
    } else if (typ.equalsIgnoreCase("inch")) {
      int i = mapAtomIndex(index);
      if (i == -1) {
        return NOT_A_NUMBER;
      } else {
        // The value is the implicit hydrogen count times element 2 of the atom term, so 3
        // hydrogens and a term of 0.2 give 0.6.
        int nh = calculator.getMolecule().getAtom(i).getImplicitHcount();
        return new Double(nh * calculator.getAtomTerm(i)[2]);
      }
    } else if (typ.equalsIgnoreCase("logPNonionic")) {
      return new Double(logPNonionic);
    } else if (typ.equalsIgnoreCase("logDpI")) {
      return new Double(logDAtPI);
    } else if (typ.equalsIgnoreCase("logPTrue")) {
      return new Double(logPTrue);
    } else if (typ.equalsIgnoreCase("logP")) {
      return new Double(logPCombined);
    } else { // logPMicro
      return new Double(logPMicro);
    }
  }

  public String formatResult(Object type, int index, Object result) throws
      PluginException {
    String typ = type.toString();
    if (typ.equalsIgnoreCase("increments")) {
      int i = mapAtomIndex(index);
      if (i == -1) {
        return "";
      } else {
        double[] inc = calculator.getAtomTerm(i);
        // With hydrogens shown and a non-zero, non-NaN hydrogen term, the label carries both
        // parts: an increment of 0.5, a term of 0.2 and 3 hydrogens give the formatted 0.5
        // followed by the formatted 0.6 in parentheses.
        if (useInchHydrogens && inc[2] != 0 && !Double.isNaN(inc[2])) {
          int nh = calculator.getMolecule().getAtom(i).getImplicitHcount();
          return formatValue(inc[1]) + " (" + formatValue(nh * inc[2]) + ")";
        } else {
          return formatValue(inc[1]);
        }
      }
    }
    if (!(result instanceof Double)) {
      throw new PluginException(
          "Result is not a Double object: " + result);
    }
    double v = ((Double)result).doubleValue();
    // NaN always formats as empty; zero is empty only for inch, so atoms with no implicit-hydrogen
    // contribution stay unlabelled.
    if (v == 0 || Double.isNaN(v)) {
      return (typ.equalsIgnoreCase("inch") || Double.isNaN(v)) ? "" : formatValue(v);
    } else {
      return formatValue(v);
    }
  }

  public Molecule getResultMolecule() throws PluginException {
    Molecule mol = getWorkingCopy();
    for (int i = 0; i < activeTypes.length; i++) {
      Object typ = activeTypes[i];
      String val;
      if (getOutputCount(typ) == 1) {
        // Each atom gets its formatted value as an extra label, walking from the last atom to the
        // first.
        for (int j = mol.getAtomCount() - 1; j >= 0; j--) {
          val = formatResult(typ, j, getValueAt(typ, j));
          mol.getAtom(j).setExtraLabel(val);
        }
      } else {
        // Whole-molecule results are evaluated once with index 0 and stored as a property under
        // the type name.
        Object result = getValueAt(typ, 0);
        val = formatResult(typ, 0, result);
        mol.setProperty(typ.toString(), val);
      }
    }
    return mol;
  }

  public void normalizeMolecule(Molecule mol) {
    // Hydrogens are made implicit before the inherited normalization runs; the inch values are
    // computed from implicit hydrogen counts.
    makeHydrogensImplicit(mol);
    super.normalizeMolecule(mol);
  }

}
