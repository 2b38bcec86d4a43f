/*
 * Exposes the major microspecies at a set pH, or the enumerated microspecies, their count and
 * their fractions, through the tag-based result interface. configure picks one result tag.
 * doCalculate stores the molecule, and isApplicable marks the run and enumerates states when
 * needed. The getters then read from the stored molecule and the shared Ionizer, and each one
 * throws if isApplicable has not been called. getValueAt dispatches tags to those getters, and
 * formatResult turns the results into strings.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Calculates the major microspecies at a given pH, or the microspecies
 * and their distribution.
 */
public class MajorMicrospeciesPlugin extends MajorMicrospeciesAccessorPlugin
{
	private static String runFirstMessage =
		"Call run() before getting results.";
	private static String pHUnsetMessage =
		"Microspecies are calculated only if pH is not set.";
	private static String pHSetMessage =
		"Major microspecies are calculated only if pH is set.";
	private static String distributionPHMessage =
		"Microspecies distribution is calculated only if pH is set.";
	private static String notAvailableMessagePrefix =
		"Microspecies distribution calculation is not available in ";

	private static String[] allowedTypes = { "major-ms", "ms", "ms-count", "ms-distr" };
	/**
	 * Holds exactly one tag; configure overwrites element zero, and getInputObjects returns this
	 * same array.
	 */
	private Object[] selectedTypes = { "major-ms" };

	private Molecule molecule = null;
	private boolean ran = false;

	private String format = "smiles";
	private boolean distributionEnabled = false;

	public boolean validate(String id)
	{
		return "H3Xd8u1B".equals(id);
	}

	public void configure(Properties props) throws PluginException
	{
		super.configure(props);

		// Only "true" in any case enables this; the "ms" and "ms-distr" types below enable it as
		// well.
		this.distributionEnabled = "true".equalsIgnoreCase(props.getProperty("msdistr"));

		String type = props.getProperty("type");
		// A missing or unmatched type keeps the earlier selection; matches are case-insensitive
		// and are stored lowercased.
		if ("major-ms".equalsIgnoreCase(type) || "ms-count".equalsIgnoreCase(type))
		{
			this.selectedTypes[0] = type.toLowerCase();
		}
		else if ("ms".equalsIgnoreCase(type) || "ms-distr".equalsIgnoreCase(type))
		{
			this.selectedTypes[0] = type.toLowerCase();
			this.distributionEnabled = true;
		}

		this.format = props.getProperty("format");
		if (this.format == null)
		{
			this.format = "smiles";
		}
	}

	protected void doCalculate(Molecule mol) throws PluginException
	{
		// getMajorMicrospecies later clones this stored molecule.
		this.molecule = mol;
		ionizer.setMolecule(mol);
	}

	public boolean isApplicable() throws PluginException
	{
		acquireLicense();
		// Every result getter checks this flag before it reads anything.
		this.ran = true;
		double pH = this.getValue2();

		// With pH set and distribution off, no enumeration runs and the result is the stored
		// molecule. For example, pH 7.4 without msdistr skips this block. A NaN pH enumerates all
		// states. pH 7.4 with msdistr=true enumerates the states and then computes fractions at
		// 7.4.
		if (this.distributionEnabled || Double.isNaN(pH))
		{
			// Hydrogens are made implicit on the stored molecule itself before it goes to the
			// ionizer.
			CalculatorPlugin.makeHydrogensImplicit(this.molecule);

			ionizer.setMolecule(this.molecule);
			ionizer.enumerateStates();

			if (this.distributionEnabled && !Double.isNaN(pH))
			{
				ionizer.getStateFractions(pH);
			}
		}
		return !ionizer.isEmpty();
	}
	
	public Molecule getMajorMicrospecies() throws PluginException
	{
		if (Double.isNaN(this.getValue2()))
		{
			throw new PluginException(pHSetMessage);
		}
		if (this.ran)
		{
			// A clone is ungrouped, so the stored molecule keeps its S-groups.
			Molecule msp = (Molecule)this.molecule.clone();
			msp.ungroupSgroups();
			return msp;
		}
		else
		{
			throw new PluginException(runFirstMessage);	
		}
	}

	public int getMicrospeciesCount() throws PluginException
	{
		if (this.ran)
		{
			return ionizer.getStateCount();
		}
		else
		{
			throw new PluginException(runFirstMessage);	
		}
	}

	/**
	 * Returns the microspecies with the given index.
	 * Available only if pH is not set.
	 *
	 * @param phase The index of the microspecies.
	 *
	 * @return The microspecies molecule.
	 * @throws PluginException If the calculation has not been run or pH is set.
	 */
	public Molecule getMicrospecies(int phase) throws PluginException
	{
		if (!this.ran)
		{
			throw new PluginException(runFirstMessage);
		}
		if (!Double.isNaN(this.getValue2()))
		{
			throw new PluginException(pHUnsetMessage);
		}
		// phase is passed straight through as the state index.
		return ionizer.buildStateMolecule(phase);
	}

	public Molecule getDistributionMolecule(int phase) throws PluginException
	{
		if (!this.ran)
		{
			throw new PluginException(runFirstMessage);
		}
		if (!this.distributionEnabled)
		{
			throw new PluginException(notAvailableMessagePrefix +
				this.getClass().getName());
		}
		if (Double.isNaN(this.getValue2()))
		{
			throw new PluginException(distributionPHMessage);
		}
		return ionizer.getSortedStateMolecule(phase);
	}

	public double getDistributionValue(int phase) throws PluginException
	{
		if (!this.ran)
		{
			throw new PluginException(runFirstMessage);
		}
		if (!this.distributionEnabled)
		{
			throw new PluginException(notAvailableMessagePrefix +
				this.getClass().getName());
		}
		if (Double.isNaN(this.getValue2()))
		{
			throw new PluginException(distributionPHMessage);
		}
		return ionizer.getFractionAt(phase);
	}

	public Object[] getInputObjects()
	{
		return this.selectedTypes;
	}

	public int getOutputCount(Object tag)
	{
		return 2;
	}

	public int getInputCount(Object tag)
	{
		return 1;
	}

	public Object getValueAt(Object tag, int phase)
		throws PluginException
	{
		// Tags are compared in lowercase, so mixed-case tags still match.
		String s = tag.toString().toLowerCase();
		if (s.equals("major-ms"))
		{
			return getMajorMicrospecies();
		}
		if (s.equals("ms"))
		{
			// Under "ms" the pH picks the source: without pH the enumerated microspecies, with pH
			// the distribution molecule, which also needs distribution enabled.
			if (Double.isNaN(this.getValue2()))
			{
				return getMicrospecies(phase);
			}
			return getDistributionMolecule(phase);
		}
		if (s.equals("ms-count"))
		{
			return new Integer(getMicrospeciesCount());
		}
		if (s.equals("ms-distr"))
		{
			return new Double(getDistributionValue(phase));
		}
		throw new PluginException("Unknown type: " + tag);
	}

	public String formatResult(Object tag, int i, Object obj)
		throws PluginException
	{
		if (obj instanceof Molecule)
		{
			Molecule mol = (Molecule)obj;
			// Formats starting with "smi" or "sma" get no coordinates. For other formats, a
			// molecule of dimension 0 is replaced by a 2D-cleaned clone, so the result object
			// itself is left unchanged.
			if (!format.startsWith("smi") && !format.startsWith("sma") && mol.getDim() == 0)
			{
				// 2D coordinates for non-SMILES formats
				mol = (Molecule)mol.clone();
				mol.clean(2, null);
			}
			return mol.toFormat(this.format);
		}
		if (obj instanceof Integer)
		{
			return String.valueOf(((Integer)obj).intValue());
		}
		if (obj instanceof Double)
		{
			return this.formatValue(((Double)obj).doubleValue());
		}

		throw new PluginException("Cannot convert result to String: " + obj);
	}

	public Molecule getResultMolecule() throws PluginException
	{
		if (this.ran)
		{
			// Unlike getMajorMicrospecies, this ungroups the working copy itself rather than a
			// clone.
			Molecule ms = this.getWorkingCopy();
			ms.ungroupSgroups();
			return ms;
		}
		else
		{
			throw new PluginException(runFirstMessage);	
		}

	}
}
