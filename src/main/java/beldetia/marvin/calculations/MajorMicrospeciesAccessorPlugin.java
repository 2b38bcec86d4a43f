/*
 * Adds an optional pH to a calculator plugin so that its input can be replaced by the major
 * microspecies at that pH. configure and setPH set the pH, and NaN means no conversion.
 * prepareMolecule raises a flag for the length of the superclass preparation, and processMolecule
 * converts only while that flag is raised and pH is set. The shared Ionizer keeps the state of the
 * last conversion, which getWarning and getCalculationMessages read afterwards.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Base class for plugins that can run their calculation on the major
 * microspecies of the input molecule at a given pH.
 */
public abstract class MajorMicrospeciesAccessorPlugin extends CalculatorPlugin
{
	/**
	 * Identifiers that validate accepts at this level.
	 */
	private static final String[] knownIds = {
		"H3Xd8u1B",
		"WQX78s1A",
		"Am67I5we",
		"a1R28g56",
		"U9t6s44o",
		"i9R4dslX"
	};

	/**
	 * NaN means no pH is set, so processMolecule leaves the molecule unchanged.
	 */
	private double pH = Double.NaN;
	
	protected Ionizer ionizer = null;
	private ProteinIonization proteinIonization = null;

	// set while prepareMolecule runs, so that processMolecule converts to the microspecies at pH
	private boolean inMicrospeciesCalc = false;
	
	public MajorMicrospeciesAccessorPlugin()
	{
		this.ionizer = new Ionizer();
	}

	public boolean validate(String id)
	{
		for (int i = 0; i < knownIds.length; i++)
		{
			// A null id never matches, so it returns false.
			if (knownIds[i].equals(id)) return true;
		}
		return false;
	}

	public void configure(Properties props) throws PluginException
	{
		// Reset first, so a configuration without pH, or with microspecies set to "false", clears
		// any earlier pH.
		this.pH = Double.NaN;

		// A missing property, or any value other than "false" in any case, enables the conversion.
		boolean microspecies = !"false".equalsIgnoreCase(props.getProperty("microspecies"));		
		if (microspecies)
		{
			String sPH = props.getProperty("pH");
			if (sPH != null && sPH.length() > 0)
			{
				// A value that is not a number throws NumberFormatException out of configure.
				this.pH = Double.valueOf(sPH).doubleValue();
			}
		}
	}

	public void setPH(double pH)
	{
		this.pH = pH;
	}

	public double getValue2()
	{
		return this.pH;
	}

	protected Molecule prepareMolecule(Molecule mol, boolean copy) throws PluginException
	{
		// Saving the value and restoring it, rather than clearing it, keeps the flag right if
		// prepareMolecule is entered again while already running.
		boolean cached = inMicrospeciesCalc;
		inMicrospeciesCalc = true;
		mol = super.prepareMolecule(mol, copy);
		inMicrospeciesCalc = cached;
		return mol;
	}

	protected final Molecule processMolecule(Molecule mol) throws PluginException
	{
		if (inMicrospeciesCalc && !Double.isNaN(pH))
		{
			mol = ionizer.getMoleculeAtPh(pH, mol);
			if (ionizer.isEmpty())
			{
				throw new PluginException("Inconsistent molecular structure.");
			}
			if (ionizer.isReduced())
			{
				// The ProteinIonization is created on first need and then reused, and it applies a
				// second ionization at the same pH.
				if (proteinIonization == null)
				{
					proteinIonization = new ProteinIonization();
				}
				mol = proteinIonization.ionizeAtPh(pH, mol);
			}
		}
		return mol;
	}

	public String getWarning()
	{
		return ionizer.isEmpty() ? "Inconsistent molecular structure." : "";
	}

	public String getCalculationMessages()
	{
		String msg = "";
		if (ionizer.isReduced())
		{
			msg += "The number of ionizable atoms (" + ionizer.getInitialSiteCount() +
				") exceeds the specified limit (" + ionizer.getMaxSites() + ").";
		}
		if (ionizer.isEmpty())
		{
			// Both messages can appear, separated by a newline.
			if (msg.length() > 0)
			{
				msg += "\n";
			}
			msg += "Inconsistent molecular structure.";
		}
		return msg;
	}

	public void checkMolecule(Molecule mol) throws PluginException
	{
		super.checkMolecule(mol);
		if (CalculatorPlugin.hasRGroups(mol))
		{
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	}

	public void normalizeMolecule(Molecule mol)
	{
		if (!Double.isNaN(this.pH))
		{
			CalculatorPlugin.makeHydrogensImplicit(mol);
		}
		super.normalizeMolecule(mol);
	}
}
