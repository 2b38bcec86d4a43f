/*
 * Computes a molecule's polar surface area through a TPSA calculator. configure sets the output
 * precision, and checkMolecule rejects reactions and molecules with R-groups. doCalculate only
 * hands the molecule to the calculator. isApplicable acquires the licence, runs the calculation
 * and reports whether the structure is consistent. The getters then read the area from that run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.TPSA;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class TPSAPlugin extends MajorMicrospeciesAccessorPlugin {

	/**
	 * This single name is returned as the input object and used as the property key on the result
	 * molecule.
	 */
	private Object[] propertyNames = { "PSA" };

	private TPSA tpsaCalculator = null;

	public TPSAPlugin() {
		tpsaCalculator = new TPSA();
	}

	public boolean validate(String inputId) {
		// Only this exact licence key is accepted. A null key gives false.
		return "i9R4dslX".equals(inputId);
	}

	public void configure(Properties props) throws PluginException {
		super.configure(props);
		// Precision comes from the "precision" property and is set after the parent has taken its
		// settings.
		setPrecisionFromString(props.getProperty("precision"));
	}

	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		if (mol.isReaction()) {
			throw new PluginException(
					"Calculation is not defined for reactions.");
		} else if (CalculatorPlugin.hasRGroups(mol)) {
			throw new PluginException(
					"Calculation is not defined for molecules with R-groups.");
		}
	}

	protected void doCalculate(Molecule mol) throws PluginException {
		// Stores the molecule without computing, so the area is only available after isApplicable
		// has run the calculation.
		tpsaCalculator.setMolecule(mol);
	}

	public boolean isApplicable() throws PluginException {
		acquireLicense();
		tpsaCalculator.calculate();
		// Returns false when the calculator flags the structure as inconsistent; getWarning
		// reports the same flag.
		return !tpsaCalculator.isInconsistent();
	}

	public String getWarning() {
		if (tpsaCalculator.isInconsistent()) {
			return "Inconsistent molecular structure.";
		} else {
			return "";
		}
	}

	public Object[] getInputObjects() {
		return propertyNames;
	}

	public int getOutputCount(Object input) {
		return 2;
	}

	public int getInputCount(Object input) {
		return 1;
	}

	public double getPolarSurfaceArea() {
		return tpsaCalculator.getSurfaceArea();
	}

	public Object getValueAt(Object input, int n) throws PluginException {
		// Both the input and the index are ignored, so every call boxes the current area.
		return new Double(getPolarSurfaceArea());
	}

	public String formatResult(Object input, int n, Object result)
			throws PluginException {
		// Any other result type, such as a String, is rejected rather than formatted.
		if (!(result instanceof Double)) {
			throw new PluginException(
					"Result is not a Double object: " + result);
		}
		double newResult = ((Double) result).doubleValue();
		return formatValue(newResult);
	}

	public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getWorkingCopy();
		// The working copy carries the area under the key "PSA", formatted with the configured
		// precision.
		mol.setProperty(propertyNames[0].toString(),
				formatValue(getPolarSurfaceArea()));
		return mol;
	}
}
