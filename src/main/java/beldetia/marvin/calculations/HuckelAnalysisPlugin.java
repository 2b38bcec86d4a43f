/*
 * Runs the HuckelAnalysis on a molecule and exposes its results per atom or per molecule through
 * the calculator plugin interface. configure turns the type and subtype properties into a list of
 * type keys, each checked against TYPE_NAMES. doCalculate only hands the molecule to the shared
 * analysis object, and isApplicable then runs just the computations those keys need. getValueAt
 * reads the analysis arrays through mapAtomIndex, the format and describe methods turn the results
 * into text and label colors, and getResultMolecule writes them onto a working copy as atom labels
 * or molecule properties.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.HuckelAnalysis;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class HuckelAnalysisPlugin extends MajorMicrospeciesAccessorPlugin {

  private static final String NO_AROMATIC_MSG       = "No aromatic bonds found.";

  private static final String NO_DELOCALIZABLE_MSG  = "No delocalizable bonds found.";

  /**
   * Every accepted type key, and configure rejects any other through checkType. The :e and :n
   * forms are the single-sided variants of order and localization energy.
   */
  private static String[] TYPE_NAMES = {
    "order", "order:e", "order:n",
    "localizationenergy", "localizationenergy:e", "localizationenergy:n",
    "pienergy", 
    "pichargedensity", 
    "totalchargedensity",
  };
  
  private HuckelAnalysis analysis = null;
  
  /**
   * The configured type keys in order. It holds only "order" until configure replaces it, and
   * getNote reads just its first entry.
   */
  private Object[] types = { "order" };
  
  public HuckelAnalysisPlugin() {
    super();
    analysis = new HuckelAnalysis();
  }

  public boolean validate(String uuid) {
    return "a1R28g56".equals(uuid);
  }

  public void configure(Properties props) throws PluginException {
  	super.configure(props);
    
    // Code built from the subtype text: 2 if it contains "+" or "e", plus 1 if it contains "-" or
    // "n". For example "E+" gives 2 and "-" gives 1, while text matching both gives 3, which
    // applySubtype treats like 0.
    int subtype = 0;
    String str = props.getProperty("subtype");
    if (str != null) {
      str = str.toLowerCase();
      if (str.indexOf("+") != -1 || str.indexOf("e") != -1) {
        subtype += 2;  // E(+)
      }
      if (str.indexOf("-") != -1 || str.indexOf("n") != -1) {
        subtype += 1;  // Nu(-)
      }
    }
    
    str = props.getProperty("type");
    if (str == null) {
      str = "order";
    }
    str = str.toLowerCase();
    // Each comma-separated token is normalized, given the subtype suffix and validated. For
    // example type "order,pienergy" with subtype "+" yields {"order:e", "pienergy"}.
    StringTokenizer st = new StringTokenizer(str, ",");
    this.types = new String[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      String s = applySubtype(st.nextToken().toLowerCase(), subtype);
      checkType(s, TYPE_NAMES);
      this.types[i++] = s;
    }
    
    setPrecisionFromString(props.getProperty("precision"));
  }
  
  /**
   * Appends :e for subtype 2 or :n for subtype 1, but only to order and localizationenergy. Other
   * types and codes 0 or 3 pass through unchanged, so "pienergy" never gets a suffix.
   */
  private String applySubtype(String type, int subtype) {
    type = normalizeType(type);
    if (type.equals("order") || type.equals("localizationenergy")) {
      if (subtype == 2) {
        type += ":e";
      } else if (subtype == 1) {
        type += ":n";
      }
    }
    return type;
  }

  /**
   * Only text containing a space is rewritten, and the order and localization matches are loose
   * substring tests, so "aromatic order" becomes "order". Spaced text that matches nothing is
   * returned as is and then fails checkType.
   */
  private String normalizeType(String type) {  // maps spaced type names to their keys
    if (type.indexOf(" ") == -1) {
      return type;
    }
    if (type.indexOf("order") != -1) {
      return "order";
    }
    if (type.indexOf("localization") != -1) {
      return "localizationenergy";
    }
    if (type.equals("pi energy")) {
      return "pienergy";
    }
    if (type.equals("pi charge density")) {
      return "pichargedensity";
    }
    if (type.equals("total charge density")) {
      return "totalchargedensity";
    }
    return type;
  }

  /**
   * Only stores the molecule in the analysis. The computations themselves run in isApplicable, one
   * set per requested type, on whatever molecule was stored here last.
   */
  protected void doCalculate(Molecule mol) throws PluginException {
    analysis.setMolecule(mol);
  }

  /**
   * Acquires the license before any computing, then runs for each type only what its getters read.
   * The combined order and localization types need both atom and alternate energies, each
   * single-sided type needs one of them, and both density types share computeDensities. A
   * computation is called again when several types need it. Returns false when the analysis
   * reports the structure as invalid.
   */
  public boolean isApplicable() throws PluginException {
    acquireLicense();
    for (int i = 0; i < types.length; i++) {
      String tp = (String) types[i];
      if (tp.equals("order")) {
        analysis.computeAtomEnergies();
        analysis.computeAlternateEnergies();
        continue;
      }
      if (tp.equals("order:e")) {
        analysis.computeAtomEnergies();
        continue;
      }
      if (tp.equals("order:n")) {
        analysis.computeAlternateEnergies();
        continue;
      }
      if (tp.equals("localizationenergy")) {
        analysis.computeAtomEnergies();
        analysis.computeAlternateEnergies();
        continue;
      }
      if (tp.equals("localizationenergy:e")) {
        analysis.computeAtomEnergies();
        continue;
      }
      if (tp.equals("localizationenergy:n")) {
        analysis.computeAlternateEnergies();
        continue;
      }
      if (tp.equals("pienergy")) {
        analysis.computeTotalEnergy();
        continue;
      }
      if (tp.endsWith("density")) {
        analysis.computeDensities();
        continue;
      }
    }
    return !analysis.isInvalid();
  }

  public String getWarning() {
    if (analysis.isInvalid()) {
      return "Inconsistent molecular structure.";
    }
    return "";
  }

  /**
   * Returns an empty note when the analysis is valid. Otherwise the message depends only on the
   * first configured type: order or localization types get the aromatic-bonds text, and all other
   * types get the delocalizable-bonds text.
   */
  public String getNote() {
    if (analysis.isValid()) {
      return "";
    }
    String str = types[0].toString().toLowerCase();
    if (str.indexOf("order") != -1 || str.indexOf("localization") != -1) {
      return NO_AROMATIC_MSG;
    } else {
      return NO_DELOCALIZABLE_MSG;
    }
  }

  /**
   * Takes an atom index of the working molecule. mapAtomIndex gives -1 for an atom without a
   * mapping, which is returned here as -1, and formatResult and describeResult show it as an empty
   * string.
   */
  public int getOrderE(int index) {
    index = mapAtomIndex(index);
    if (index == -1) {
      return -1;
    }
    return analysis.getEnergyOrder()[index];
  }

  public int getOrderN(int index) {
    index = mapAtomIndex(index);
    if (index == -1) {
      return -1;
    }
    return analysis.getAlternateOrder()[index];
  }

  /**
   * Uses the same index mapping as getOrderE, but an unmapped atom gives NaN instead of -1.
   */
  public double getLocalizationEnergyE(int index) {
    index = mapAtomIndex(index);
    if (index == -1) {
      return Double.NaN;
    }
    return analysis.getEnergies()[index];
  }

  public double getLocalizationEnergyN(int index) {
    index = mapAtomIndex(index);
    if (index == -1) {
      return Double.NaN;
    }
    return analysis.getAlternateEnergies()[index];
  }
  
  /**
   * A single molecule-wide value, so the pienergy type has one input and is written as a molecule
   * property instead of atom labels.
   */
  public double getPiEnergy() {
    return analysis.getTotalEnergy();
  }
  
  public double getPiChargeDensity(int index) {
    index = mapAtomIndex(index);
    if (index == -1) {
      return Double.NaN;
    }
    return analysis.getChargeDensities()[index];
  }

  public double getTotalChargeDensity(int index) {
    index = mapAtomIndex(index);
    if (index == -1) {
      return Double.NaN;
    }
    return analysis.getFreeValences()[index];
  }

  public Object[] getInputObjects() {
    return this.types;
  }

  public String toDisplayString(Object type) {
    String str = type.toString().toLowerCase();
    if (str.equals("order")) {
      return "Aromatic E(+)/Nu(-) order";
    }
    if (str.equals("order:e")) {
      return "Aromatic E(+) order";
    }
    if (str.equals("order:n")) {
      return "Aromatic Nu(-) order";
    }
    if (str.equals("localizationenergy")) {
      return "Localization energy L(+)/L(-)";
    }
    if (str.equals("localizationenergy:e")) {
      return "Localization energy L(+)";
    }
    if (str.equals("localizationenergy:n")) {
      return "Localization energy L(-)";
    }
    if (str.equals("pienergy")) {
      return "Pi energy";
    }
    if (str.equals("pichargedensity")) {
      return "Pi charge density";
    }
    if (str.equals("totalchargedensity")) {
      return "Total charge density";
    }
    return str;
  }

  /**
   * Two outputs mark pienergy as molecule-level. getResultMolecule treats any count other than 1
   * by storing the result as a property instead of labelling atoms.
   */
  public int getOutputCount(Object type) {
    if (type.toString().equals("pienergy")) {
      return 2;
    }
    return 1;
  }

  /**
   * pienergy is read once, at index 0. Every other type is read once per mappable atom.
   */
  public int getInputCount(Object type) {
    if (type.toString().equals("pienergy")) {
      return 1;
    }
    return getMappableAtomCount();
  }

  /**
   * Combined types return a two-element array, E side first and Nu side second, while single types
   * return a boxed value. Unmapped atoms carry the -1 or NaN sentinels through to the formatters.
   * Unknown keys throw.
   */
  public Object getValueAt(Object type, int index) throws PluginException {
    String tp = type.toString().toLowerCase();
    if (tp.equals("order")) {
      return new int[] {getOrderE(index), getOrderN(index)};
    }
    if (tp.equals("order:e")) {
      return new Integer(getOrderE(index));
    }
    if (tp.equals("order:n")) {
      return new Integer(getOrderN(index));
    }
    if (tp.equals("localizationenergy")) {
      return new double[] {getLocalizationEnergyE(index), getLocalizationEnergyN(index)};
    }
    if (tp.equals("localizationenergy:e")) {
      return new Double(getLocalizationEnergyE(index));
    }
    if (tp.equals("localizationenergy:n")) {
      return new Double(getLocalizationEnergyN(index));
    }
    if (tp.equals("pienergy")) {
      return new Double(getPiEnergy());
    }
    if (tp.equals("pichargedensity")) {
      return new Double(getPiChargeDensity(index));
    }
    if (tp.equals("totalchargedensity")) {
      return new Double(getTotalChargeDensity(index));
    }
    throw new PluginException("Unknown type: " + type);
  }

  /**
   * Sentinels become empty text, and a pair with one missing side keeps its comma. For example
   * orders {4,-1} give "(4,)", {-1,-1} give "" and {4,2} give "(4,2)". Doubles use the configured
   * precision through formatValue.
   */
  public String formatResult(Object type, int index, Object result) throws PluginException {
    if (result instanceof Integer) {
      int order = ((Integer) result).intValue();
      if (order == -1) {
        return "";
      }
      return order + "";
    }
    if (result instanceof Double) {
      double energy = ((Double) result).doubleValue();
      if (Double.isNaN(energy)) {
        return "";
      }
      return formatValue(energy);
    }
    if (result instanceof int[]) {
      int[] orders = (int[]) result;
      if (orders[0] == -1 && orders[1] == -1) {
        return "";
      }
      if (orders[0] == -1) {
        return "(," + orders[1] + ")";
      }
      if (orders[1] == -1) {
        return "(" + orders[0] + ",)";
      }
      return "(" + orders[0] + "," + orders[1] + ")";
    }
    if (result instanceof double[]) {
      double[] energies = (double[]) result;
      if (Double.isNaN(energies[0]) && Double.isNaN(energies[1])) {
        return "";
      }
      if (Double.isNaN(energies[0])) {
        return "(," + formatValue(energies[1]) + ")";
      }
      if (Double.isNaN(energies[1])) {
        return "(" + formatValue(energies[0]) + ",)";
      }
      return "(" + formatValue(energies[0]) + "," + formatValue(energies[1]) + ")";
    }
    throw new PluginException("Invalid result object type: " + result);
  }
  
  /**
   * Builds label text for atoms. Order values are shown one higher, so {0,2} gives "1|3" and
   * {0,-1} gives "1". Localization pairs are joined with "|", and a single present side is shown
   * alone. Other types fall back to formatResult.
   */
  public String describeResult(Object type, int index, Object result) throws PluginException {
    String tp = type.toString().toLowerCase();
    if (tp.equals("order")) {
      int[] order = (int[]) result;
      if (order[0] == -1 || order[1] == -1) {
        return (order[0] != -1) ? (order[0] + 1) + "" : (order[1] != -1) ? (order[1] + 1) + "" : "";
      } else {
        return (order[0] + 1) + "|" + (order[1] + 1);
      }
    } 
    if (tp.equals("order:e") || tp.equals("order:n")) {
      int order = ((Integer) result).intValue();
      return (order != -1) ? (order + 1) + "" : "";
    }
    if (tp.equals("localizationenergy")) {
      double[] energies = (double[]) result;
      if (Double.isNaN(energies[0]) || Double.isNaN(energies[1])) {
        return (!Double.isNaN(energies[0])) ? formatValue(energies[0]) : (!Double.isNaN(energies[1])) ? formatValue(energies[1]) : "";
      } else {
        return formatValue(energies[0]) + "|" + formatValue(energies[1]);
      }
    }
    if (tp.equals("localizationenergy:e") || tp.equals("localizationenergy:n")) {
      double energy = ((Double) result).doubleValue();
      return formatValue(energy);
    }
    return formatResult(type, index, result);
  }

  /**
   * Picks a label color code by which side of the result is present: an E-side constant, a Nu-side
   * constant, a third constant when both are present, or 0 when neither is. Single-sided types
   * always return their side's constant, and other types defer to getIntResult.
   */
  public long getLongResult(Object type, int index, Object result) throws PluginException {
    String tp = type.toString().toLowerCase();
    if (tp.equals("order")) {
      int[] order = (int[]) result;
      if (order[0] == -1 || order[1] == -1) {
        return (order[0] != -1) ? 0x00FF0000 : (order[1] != -1) ? 0x000000FF : 0;
      } else {
        return 0xFF00FF0000L;
      }
    }
    if (tp.equals("order:e")) {
      return 0x00FF0000;
    }
    if (tp.equals("order:n")) {
      return 0x000000FF;
    }
    if (tp.equals("localizationenergy")) {
      double[] energies = (double[]) result;
      if (Double.isNaN(energies[0]) || Double.isNaN(energies[1])) {
        return (!Double.isNaN(energies[0])) ? 0x00FF0000 : (!Double.isNaN(energies[1])) ? 0x000000FF : 0;
      } else {
        return 0xFF00FF0000L;
      }
    }
    if (tp.equals("localizationenergy:e")) {
      return 0x00FF0000;
    }
    if (tp.equals("localizationenergy:n")) {
      return 0x000000FF;
    }
    return getIntResult(type, index, result);
  }

  /**
   * Per-atom types label every atom of the working copy with describeResult text and the
   * getLongResult color, so a later per-atom type overwrites the labels of an earlier one.
   * pienergy is stored as a molecule property under its key, formatted by formatResult.
   */
  public Molecule getResultMolecule() throws PluginException {
    Molecule mol = getWorkingCopy();
    for (int i = 0; i < types.length; i++) {
      Object type = this.types[i];
      if (getOutputCount(type) == 1) {
        for (int j = mol.getAtomCount() - 1; j >= 0; j--) {
          Object result = getValueAt(type, j);
          String str = describeResult(type, j, result);
          long lresult = getLongResult(type, j, result);
          mol.getAtom(j).setExtraLabel(str);
          mol.getAtom(j).setExtraLabelColor(lresult);
        }
      } else {
        Object result = getValueAt(type, 0);
        String str = formatResult(type, 0, result);
        mol.setProperty(type.toString(), str);
      }
    }
    return mol;
  }
}
