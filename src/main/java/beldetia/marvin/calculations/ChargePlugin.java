/*
 * Exposes per-atom partial charges from a Charge calculator as plugin results. configure reads the
 * type list, implh, resonance and precision; doCalculate hands the molecule to Charge, and
 * isApplicable then acquires a license and runs the computation, so results exist only after both.
 * getValueAt routes a type name to a getter that translates atom indexes through mapAtomIndex, and
 * formatResult turns the numbers into text, optionally with the implicit hydrogen share.
 * getResultMolecule writes those texts as atom labels.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class
ChargePlugin extends MajorMicrospeciesAccessorPlugin {

   /**
    * Type names configure accepts; implh is handled by getValueAt but is not listed here.
    */
   private static String[] validTypes = {
      "total",
      "pi",
      "sigma",
      "aromaticsystem",
      "aromaticsystemtotal",
      "aromaticsystemsigma",
      "aromaticsystempi",
      "aromaticring",
      "aromaticringtotal",
      "aromaticringsigma",
      "aromaticringpi"
   };

   private Charge charge = null;

   /**
    * Types to compute, default total; getResultMolecule labels atoms with the first entry only.
    */
   private Object[] selectedTypes = {"total"};

   private String[] labels = null;

   /**
    * Cleared only by implh=false, while resonance is set only by resonance=true; any other value
    * leaves each at its default.
    */
   private boolean implicitHydrogens = true;
   private boolean resonance = false;

   public ChargePlugin() {
      charge = new Charge();
   }

   public boolean validate(String featureString) {
      return "WQX78s1A".equals(featureString);
   }

   public void configure(Properties props) throws PluginException {
      super.configure(props);

      String value = props.getProperty("type");
      if (value != null) {
         StringTokenizer st = new StringTokenizer(value, ","); 
         // Sized by the token count and filled in order; each token has whitespace stripped and
         // must pass checkType against validTypes.
         selectedTypes = new Object[st.countTokens()];
         for (int ind = 0; st.hasMoreTokens();) {
            String t = CalculatorPlugin.stripWhitespace(st.nextToken());
            checkType(t, validTypes);
            selectedTypes[ind++] = t;
         }
      }
      
      implicitHydrogens = !"false".equalsIgnoreCase(
         props.getProperty("implh")
      );
      
      resonance = "true".equalsIgnoreCase(props.getProperty("resonance"));
      
      setPrecisionFromString(props.getProperty("precision"));
   }

   protected void doCalculate(Molecule mol) throws PluginException {
      charge.initMolecule(mol);
   }

   /**
    * Runs the computation prepared by doCalculate, averaging over tautomers when resonance is on;
    * every getter reads these results, so this call comes first. Returns false on a valence error,
    * which getWarning then reports.
    */
   public boolean isApplicable() throws PluginException {
      acquireLicense();

      if (resonance) {
         charge.averageTautomers();
      } else {
         charge.compute();
      }

      return !charge.hasValenceError();
   }

   public String getWarning() {
      if (charge.hasValenceError()) {
         return "Inconsistent molecular structure."; 
      } 
      return "";
   }

   /**
    * Each getter maps the caller's atom index through mapAtomIndex and returns NaN when it gives
    * -1, so unmappable atoms never reach the Charge object.
    */
   public double getTotalCharge(int atomIndex) {
      atomIndex = mapAtomIndex(atomIndex);
      if (atomIndex == -1) {
         return Double.NaN;
      }
      return charge.getTotalCharge(atomIndex);
   }

   public double getSigmaCharge(int atomIndex) {
      atomIndex = mapAtomIndex(atomIndex);
      if (atomIndex == -1) {
         return Double.NaN;
      }
      return charge.getCharge(atomIndex); 
   }

   public double getPiCharge(int atomIndex) {
      atomIndex = mapAtomIndex(atomIndex);
      if (atomIndex == -1) {
         return Double.NaN;
      }
      return charge.getBaseCharge(atomIndex); 
   }


   public double getImplicitHydrogens(int atomIndex) {
      atomIndex = mapAtomIndex(atomIndex);
      if (atomIndex == -1) {
         return Double.NaN;
      }
      return charge.implicitHydrogenCharge(atomIndex); 
   }

   /**
    * Component 0 selects the total; getTypeCode supplies 1 and 2 for the sigma and pi variants.
    */
   public double getAromaticSystemTotal(int atomIndex) {
      return getAromaticSystemCharge(atomIndex, 0);
   }

   public double getAromaticSystemCharge(int atomIndex, int type) {
      atomIndex = mapAtomIndex(atomIndex);
      if (atomIndex == -1) {
         return Double.NaN;
      }
      return charge.ringChargeSum(atomIndex, type); 
   }

   public double getAromaticRingTotal(int atomIndex) {
      return getAromaticRingCharge(atomIndex, 0);
   }

   public double getAromaticRingCharge(int atomIndex, int type) {
      atomIndex = mapAtomIndex(atomIndex);
      if (atomIndex == -1) {
         return Double.NaN;
      }
      return charge.atomRingChargeSum(atomIndex, type); 
   }

   public Object[] getInputObjects() {
      return selectedTypes;
   }

   public int getOutputCount(Object type) {
      return 1;
   }

   public int getInputCount(Object type) {
      return getMappableAtomCount();
   }
   
   public Object getValueAt(Object type, int atomIndex) throws PluginException {
      // Exact names are tested first, then aromatic names by substring with their suffix turned
      // into a component code, e.g. aromaticringpi gives the ring charge with code 2.
      String t = type.toString().toLowerCase();
      if (t.equals("sigma")) {
         return new Double(getSigmaCharge(atomIndex));
      } 
      if (t.equals("pi")) {
         return new Double(getPiCharge(atomIndex));
      }
      if (t.equals("total")) {
         return new Double(getTotalCharge(atomIndex));
      }
      if (t.indexOf("aromaticsystem") != -1) {
         return new Double(getAromaticSystemCharge(atomIndex, getTypeCode(t)));
      }
      if (t.indexOf("aromaticring") != -1) {
         return new Double(getAromaticRingCharge(atomIndex, getTypeCode(t)));
      }
      if (t.equals("implh")) {
         return new Double(getImplicitHydrogens(atomIndex));
      }
      throw new PluginException("Unknown type: " + type);
   }
   
   // charge component code: 1 = sigma, 2 = pi, 0 = total
   private static int getTypeCode(String type) {
      // Example: aromaticsystemsigma gives 1, aromaticsystempi gives 2, aromaticring or
      // aromaticringtotal gives 0.
      if (type.indexOf("sigma") != -1) {
         return 1;
      }
      if (type.indexOf("pi") != -1) {
         return 2;
      }
      return 0;
   }

   /**
    * A NaN value formats as empty text; for total and sigma with implicit hydrogens on, the
    * hydrogen charge is appended in parentheses after the value, unless that charge is NaN.
    */
   public String formatResult(Object type, int atomIndex, Object result) throws PluginException {
      if (!(result instanceof Double)) {
         throw new PluginException("Result is not a Double object: " + result);
      }
      double chargeVal = ((Double)result).doubleValue();

      String  format = Double.isNaN(chargeVal) ? "" : formatValue(chargeVal);

      String t = type.toString().toLowerCase();
      if (implicitHydrogens && !t.equals("pi") && t.indexOf("aromaticsystem") == -1 
         && t.indexOf("aromaticring") == -1 && !t.equals("implh"))
      {
         atomIndex = mapAtomIndex(atomIndex);
         if (atomIndex == -1) {
            return format;
         } 
         double implh = charge.implicitHydrogenCharge(atomIndex);
         return format + (Double.isNaN(implh)
            ? "" 
            : " (" + formatValue(implh) + ")"); 
      }
      return format;
   }

   /**
    * Labels every atom of the working copy with the formatted value of the first selected type;
    * atoms that map to -1 get an empty label.
    */
   public Molecule getResultMolecule() throws PluginException {
      Molecule mol = getWorkingCopy();
      Object type = selectedTypes[0];
      for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
         Object result = getValueAt(type, i);
         String value = formatResult(type, i, result);
         mol.getAtom(i).setExtraLabel(value);
      }
      return mol;
   }
}
