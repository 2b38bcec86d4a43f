/*
 * Wraps a Tautomerization engine as a calculator plugin that yields several structures for one
 * input: single structures by index, an array of all of them, or their count. configure sets the
 * result tags, the symmetry filter and the pH on the engine. doCalculate hands over the molecule,
 * isApplicable runs the engine, and the getters read its results by index. Subclasses set the
 * engine's mode in their constructors.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public abstract class MultiformPlugin extends CalculatorPlugin
{
	/**
	 * Created in the constructor and shared with subclasses, which adjust its mode.
	 */
	protected Tautomerization tautomerification = null;

	private static final String noStructuresMessage = "No multiple structures.";
	
	private static String[] allowedTypes = { "structure", "structures", "count" };
	/**
	 * Default result tag when no "type" property is given.
	 */
	private Object[] selectedTypes = { "structure" };

	/**
	 * When true, allowsMultipleFragments reports false.
	 */
	private boolean singleStructure = false;
	
	public MultiformPlugin()
	{
		this.tautomerification = new Tautomerization();
	}

	public boolean validate(String id)
	{
		return "abS2j34T".equals(id);
	}

	public boolean allowsMultipleFragments()
	{
		return !this.singleStructure;
	}

	public void setProgressObserver(ProgressObserver observer)
	{
		this.tautomerification.setProgressObserver(observer);
	}

	public void configure(Properties props) throws PluginException
	{
		this.singleStructure = "true".equalsIgnoreCase(
			props.getProperty("single"));
		String type = props.getProperty("type");
		if (type != null)
		{
			StringTokenizer st = new StringTokenizer(type, ",");
			// A new array replaces the default, sized by the comma-separated tokens, so
			// "structure,count" yields two tags. Each token passes checkType before it is stored,
			// and tokens keep their case, which getValueAt ignores.
			selectedTypes = new Object[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens())
			{
				String s = st.nextToken(); 
				checkType(s, allowedTypes);
				selectedTypes[i++] = s;
			}
		}

		// Filtering stays on unless the property is "false" in any case.
		this.setSymmetryFilter(
			!"false".equalsIgnoreCase(props.getProperty("symfilter")));

		boolean considerpH =
			!"false".equalsIgnoreCase(props.getProperty("considerpH"));
		// Stays NaN when pH is missing or considerpH is "false", and NaN is what the engine then
		// receives.
		double pH = Double.NaN;
		if (considerpH)
		{
			String sPH = props.getProperty("pH");
			if (sPH != null && sPH.length() > 0)
			{
				pH = Double.valueOf(sPH).doubleValue();
			}
		}
		this.setPH(pH);
	}
	
	public void setSymmetryFilter(boolean filtered)
	{
		this.tautomerification.setSingleResult(filtered);
	}

	public void setPH(double pH)
	{
		this.tautomerification.setPhValue(pH);
	}

	public void checkMolecule(Molecule mol) throws PluginException
	{
		super.checkMolecule(mol);
		if (CalculatorPlugin.hasRGroups(mol))
		{
			throw new PluginException("Calculation is not defined for molecules with R-groups.");
		}
	}

	protected void doCalculate(Molecule mol) throws PluginException
	{
		this.tautomerification.setMolecule(mol);
	}

	public boolean isApplicable() throws PluginException
	{
		acquireLicense();
		this.tautomerification.run();
		// Reports applicable whenever the engine run returns without an exception.
		return true;
	}
		
	public int getStructureCount()
	{
		return this.tautomerification.getResultCount();
	}
	
	public Molecule getStructure(int i)
	{
		return this.tautomerification.getResult(i);
	}

	public Molecule[] getStructures()
	{
		int count = this.getStructureCount();
		Molecule[] mols = new Molecule[count];
		// Results are copied in index order, from 0 to count minus 1.
		for (int i = 0; i < mols.length; i++)
		{
			mols[i] = this.tautomerification.getResult(i);
		}
		return mols;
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
		// Only "structure" has one input per result; "structures" and "count" each deliver one
		// value. With 3 results, "structure" is asked for indices 0 to 2.
		return tag.toString().equalsIgnoreCase("structure") ?
			this.getStructureCount() : 1;
	}

	public Object getValueAt(Object tag, int index)
		throws PluginException
	{
		String s = tag.toString();
		if (s.equalsIgnoreCase("structure"))
		{
			return this.getStructure(index);
		}
		if (s.equalsIgnoreCase("structures"))
		{
			return this.getStructures();
		}
		if (s.equalsIgnoreCase("count"))
		{
			return new Integer(this.getStructureCount());
		}
		throw new PluginException("Unknown type: " + tag);
	}

	public String formatResult(Object tag, int index, Object result)
		throws PluginException
	{
		if (result instanceof Molecule)
		{
			// Molecules are always written as SMILES here, whatever the configuration.
			return ((Molecule)result).toFormat("smiles");
		}
		if (result instanceof Molecule[])
		{
			Molecule[] ms = (Molecule[])result;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < ms.length; i++)
			{
				// SMILES strings are separated by a single space.
				if (i > 0)
				{
					sb.append(' ');
				}
				sb.append(ms[i].toFormat("smiles"));
			}
			return sb.toString();
		}
		if (result instanceof Integer)
		{
			return result.toString();
		}
		throw new PluginException("Result should be a molecule or integer object\n" +
			"instead of: " + result);
	}

	public String getHelpText()
	{
		// Returns null whenever more than the input structure exists.
		return this.getStructureCount() <= 1 ? noStructuresMessage : null;
	}

	public void normalizeMolecule(Molecule mol)
	{
		// Normalizes the input in place before calculation: first aromatize, then neutralize
		// zwitterions.
		mol.aromatize(1);
		CalculatorPlugin.neutralizeZwitterions(mol);
	}
}
