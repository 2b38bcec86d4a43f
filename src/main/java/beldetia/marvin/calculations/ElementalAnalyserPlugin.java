/*
 * Exposes whole-molecule elemental data from an ElementalAnalyser: masses, formulas, compositions
 * and atom counts. configure sets the result types, precision, single-fragment mode and an
 * optional atomic and mass number filter for counts; checkMolecule rejects reactions and R-group
 * molecules, and doCalculate hands the molecule to the analyser. getValueAt picks a value by type
 * name, formatResult turns it into text with type-specific precision defaults, and
 * getResultMolecule stores each result as a molecule property.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.ElementalAnalyser;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class
ElementalAnalyserPlugin extends CalculatorPlugin {
   /**
    * Names configure accepts; getValueAt also matches spaced aliases such as isotope formula.
    */
   private static String[] knownTypes = {
      "mass",
      "exactmass",
      "formula",
      "isotopeformula",
      "dotdisconnectedformula",
      "composition",
      "isotopecomposition",
      "atomcount"
   };
   
   /**
    * Default result types, replaced only when configure sees a type property.
    */
   private Object[] types = {
      "mass",
      "exactmass", 
      "formula", 
      "composition"
   };

   private ElementalAnalyser analyser;
   
   /**
    * -1 means no precision was configured, letting composition and mass formatting fall back to
    * their own defaults.
    */
   private int precision = -1;
   private int atomicNumber = -1;
   private int massNumber = -1;

   private boolean single = false;
   
   public ElementalAnalyserPlugin() {
      analyser = new ElementalAnalyser();
   }

   public void configure(Properties props) throws PluginException {
      single = "true".equalsIgnoreCase(props.getProperty("single"));
      
      // Precision and count filters are reset on each call so values from an earlier configuration
      // do not carry over.
      precision = -1;
      atomicNumber = -1;
      massNumber = -1;

      String value = props.getProperty("type");
      if (value != null) {
         StringTokenizer st = new StringTokenizer(value, ","); 
         types = new Object[st.countTokens()];
         for (int ind = 0; st.hasMoreTokens();) {
            String t = st.nextToken();
            
            // The spaced alias is normalised before checkType, since knownTypes lists only
            // exactmass.
            if (t.equalsIgnoreCase("exact mass")) {
               t = "exactmass";
            }

            checkType(t, knownTypes);
            types[ind++] = t;
         }
      }

      String precisionVal = props.getProperty("precision");
      if (precisionVal != null) {
         // Integer.parseInt throws NumberFormatException on non-numeric text, which is not wrapped
         // in PluginException here.
         precision = Integer.parseInt(precisionVal);
      }
      
      setPrecisionFromString(precisionVal);
      
      String atomicNumberVal = props.getProperty("z");
      if (atomicNumberVal != null) {
         atomicNumber = Integer.parseInt(atomicNumberVal);
      }

      // atno is read after z and so wins when both are given; massno likewise overrides m.
      atomicNumberVal = props.getProperty("atno");
      if (atomicNumberVal != null) {
         atomicNumber = Integer.parseInt(atomicNumberVal);
      }
      
      String massNumberVal = props.getProperty("m");
      if (massNumberVal != null) {
         massNumber = Integer.parseInt(massNumberVal);
      }

      massNumberVal = props.getProperty("massno");
      if (massNumberVal != null) {
         massNumber = Integer.parseInt(massNumberVal);
      }
   }

   /**
    * Multiple fragments are refused only when single=true was configured.
    */
   public boolean allowsMultipleFragments() {
      return !single;
   }

   public void checkMolecule(Molecule mol) throws PluginException {
      super.checkMolecule(mol);
      if (mol.isReaction()) {
         throw new PluginException("Calculation result is not defined for reactions.");  
      } else if (hasRGroups(mol)) {
         throw new PluginException("Calculation result is not defined for molecules with R-groups.");  
      }
   }

   protected void doCalculate(Molecule mol) throws PluginException {
      analyser.setMolecule(mol);
   }

   public double getMass() {
      return analyser.getMolecularMass();
   }

   public double getExactMass() {
      return analyser.getNaturalMass();
   }

   public String getFormula() {
      return analyser.getFormula(); 
   }

   public String getIsotopeFormula() {
      return analyser.getIsotopeFormula();
   }

   public String getDotDisconnectedFormula() {
      return analyser.getFragmentFormula();
   }

   public String getComposition() {
      // Two decimals unless a precision was configured.
      int prec = precision >= 0 ? precision : 2;
      return analyser.getElementalComposition(prec);
   }

   public String getIsotopeComposition() {
      int prec = precision >= 0 ? precision : 2;
      return analyser.getIsotopeComposition(prec);
   }

   public int getAtomCount() {
      return analyser.getTotalCount();
   }

   public int getElementAtomCount(int atno) {
      return analyser.getCount(atno);
   }

   public int getIsotopeAtomCount(int atno, int massno) {
      return analyser.getIsotopeCount(atno, massno);
   }
   
   public Object getValueAt(Object type, int index) throws PluginException {
      String t = type.toString();
      if (t.equalsIgnoreCase("mass")) {
         return new Double(getMass());
      } else if (t.equalsIgnoreCase("exactmass")) {
         return new Double(getExactMass());
      } else if (t.equalsIgnoreCase("formula")) {
         return getFormula();
      } else if (t.equalsIgnoreCase("isotopeformula") || t.equalsIgnoreCase("isotope formula")) {
         return getIsotopeFormula();
      } else if (t.equalsIgnoreCase("dotdisconnectedformula") || t.equalsIgnoreCase("dot-diconnected formula")) {
         return getDotDisconnectedFormula();
      } else if (t.equalsIgnoreCase("composition")) {
         return getComposition();
      } else if (t.equalsIgnoreCase("isotopecomposition") || t.equalsIgnoreCase("isotope composition")) {
         return getIsotopeComposition();
      } else if (t.equalsIgnoreCase("atomcount") || t.equalsIgnoreCase("atom count")) {
         // No atomic number counts all atoms; an atomic number with a mass number counts that
         // isotope; an atomic number alone counts the element. A mass number without an atomic
         // number is ignored.
         if (atomicNumber < 0) {
            return new Integer(getAtomCount());
         } else if (massNumber >= 0) {
            return new Integer(getIsotopeAtomCount(atomicNumber, massNumber));
         } else {
            return new Integer(getElementAtomCount(atomicNumber));
         }
      } else {
         throw new PluginException("Unknown type: " + type);
      }
   }

   /**
    * Parses Z or Z.M, e.g. 6.13 gives atno 6 and massno 13 and so the isotope count; null or a
    * non-positive atno gives the total count, a non-positive massno the element count. Non-numeric
    * parts raise PluginException.
    */
   public Object getValueByIndex(Object type, String indexString) throws PluginException {
      int atno = -1;
      int massno = -1;

      if (indexString != null) {
         try {
            int dotPos = indexString.indexOf(".");
            if (dotPos != -1) {
               massno = Integer.parseInt(indexString.substring(dotPos + 1));
               atno = Integer.parseInt(indexString.substring(0, dotPos));
            } else {
               atno = Integer.parseInt(indexString);
            }
         } catch(NumberFormatException e) {
            throw new PluginException("Argument string is invalid: " + indexString);
         }
      }

      if (atno > 0) {
         if (massno > 0) {
            return new Integer(analyser.getIsotopeCount(atno, massno));
         } else {
            return new Integer(analyser.getCount(atno));
         }
      } else {
         return new Integer(analyser.getTotalCount());
      }
   }

   public String formatResult(Object type, int atomIndex, Object result) throws PluginException {
      String t = type.toString();
      if (t.equalsIgnoreCase("mass")) {
         // Without a configured precision, masses are shown with 3 digits and exact masses with 6.
         if (precision == -1) {
            setPrecisionAndMode(3, true);
         }
         return formatValue(((Double)result).doubleValue());
      } 
      if (t.equalsIgnoreCase("exactmass") || t.equalsIgnoreCase("exact mass")) {
         if (precision == -1) {
            setPrecisionAndMode(6, true);
         }
         return formatValue(((Double)result).doubleValue());
      }
      // Formulas, compositions and counts are returned as their toString text.
      return result.toString();
   }

   public int getInputCount(Object type) {
      return 1;
   }

   public int getOutputCount(Object type) {
      return 2;
   }

   public Object[] getInputObjects() {
      return types;
   }

   /**
    * Example: with atomicNumber 6 and massNumber 13 the atomcount label is Atom count, then the
    * symbol from MolAtom.symbolOf(6) in parentheses, then (m=13); unknown types come back
    * lowercased.
    */
   public String toDisplayString(Object type) {
      String t = type.toString().toLowerCase();
      if (t.equals("mass")) {
         return "Mass";
      } else if (t.equals("exactmass")) {
         return "Exact mass";
      } else if (t.equals("formula")) {
         return "Formula";
      } else if (t.equals("isotopeformula")) {
         return "Isotope formula";
      } else if (t.equals("dotdisconnectedformula")) {
         return "Dot-disconnected formula";
      } else if (t.equals("composition")) {
         return "Composition";
      } else if (t.equals("isotopecomposition")) {
         return "Isotope composition";
      } else if (t.equals("atomcount")) {
         String display = "Atom count";
         if (atomicNumber != -1) {
            display += " (" + MolAtom.symbolOf(atomicNumber) + ")";
         }
         if (massNumber != -1) {
            display += " (m=" + massNumber + ")";
         }
         return display;
      } else {
         return t;
      }
   }

   public boolean isApplicable() throws PluginException {
      return true;
   }

   /**
    * Stores each selected type's formatted result as a molecule property named after the type;
    * index 0 is passed since getValueAt ignores the index for every type.
    */
   public Molecule getResultMolecule() throws PluginException {
      Molecule mol = getWorkingCopy();
      for (int i = 0; i < types.length; ++i) {
         Object type = types[i];
         Object result = getValueAt(type, 0);
         mol.setProperty(type.toString(), formatResult(type, 0, result));
      }
      return mol;
   }

   /**
    * Left empty, so the molecule passed in is not changed here.
    */
   public void normalizeMolecule(Molecule mol) {

   }
}
