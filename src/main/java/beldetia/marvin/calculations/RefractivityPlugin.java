/*
 * Computes molar refractivity and per-atom increments with the Refractivity engine and presents
 * them through the tag-based result interface. configure chooses the tags and whether increment
 * labels also show a second value in brackets. doCalculate hands the molecule to the engine,
 * isApplicable runs it, and the getters read the total or one atom's increment array.
 * getResultMolecule writes the per-atom strings as atom labels and the total as a molecule
 * property.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Refractivity;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Stores the Property name of refractivity among the results: "<B>refractivity</B>"
 */
public class RefractivityPlugin extends CalculatorPlugin
{
	private static String[] allowedTypes = { "refractivity", "increments", "inch" };
	/**
	 * configure always replaces this, and falls back to "refractivity" when no type is given.
	 */
	private Object[] selectedTypes = { "refractivity" };

	private Refractivity refractivityCalc = null;
	private boolean inchEnabled = true;
	
	public RefractivityPlugin()
	{
		this.refractivityCalc = new Refractivity();
	}

	public boolean validate(String id)
	{
		return "u78oo2Bc".equals(id);
	}

	public void configure(Properties props) throws PluginException
	{
		String type = props.getProperty("type");
		if (type == null)
		{
			type = "refractivity";
		}
		type = type.toLowerCase();
		StringTokenizer st = new StringTokenizer(type, ",");
		// A String array is built here, and getInputObjects returns it as Object[].
		this.selectedTypes = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens())
		{
			String s = st.nextToken().toLowerCase(); 
			checkType(s, allowedTypes);
			this.selectedTypes[i++] = s;
		}

		// On unless the value is "false"; it only affects how "increments" are formatted.
		this.inchEnabled = !"false".equalsIgnoreCase(props.getProperty("inch"));

		this.setPrecisionFromString(props.getProperty("precision"));
	}

	public void checkMolecule(Molecule mol)
		throws PluginException
	{
		super.checkMolecule(mol);
		// After the superclass checks, reactions and molecules with R-groups are rejected.
		if (mol.isReaction())
		{
			throw new PluginException("Calculation is not defined for reactions.");
		}
		if (CalculatorPlugin.hasRGroups(mol))
		{
			throw new PluginException(
				"Calculation is not defined for molecules with R-groups.");
		}
	}

	protected void doCalculate(Molecule mol) throws PluginException
	{
		this.refractivityCalc.setMolecule(mol);
	}

	public boolean isApplicable() throws PluginException
	{
		acquireLicense();
		this.refractivityCalc.calculate();
		return !this.refractivityCalc.hasError();
	}

	public String getWarning()
	{
		if (this.refractivityCalc.hasError())
		{
			return "Inconsistent molecular structure.";
		}
		return "";
	}	

	public double getRefractivity()
	{
		return this.refractivityCalc.getRefractivity(); 
	}

	public double getIncrement(int i)
	{
		int index = this.mapAtomIndex(i);
		if (index == -1)
		{
			return Double.NaN; 
		}
		// Index 1 of the atom's array is returned here and index 2 by getInch. An index of -1 from
		// mapAtomIndex gives NaN.
		double[] vals = this.refractivityCalc.getAtomIncrements(index);
		return vals[1];
	}

	public double getInch(int i)
	{
		int index = this.mapAtomIndex(i);
		if (index == -1)
		{
			return Double.NaN; 
		}
		double[] vals = this.refractivityCalc.getAtomIncrements(index);
		return vals[2];
	}

	public Object[] getInputObjects()
	{
		return this.selectedTypes;
	}

	public String toDisplayString(Object type)
	{
		String s = type.toString();
		// Only "refractivity" gets a capitalised display name; other tags are shown as given.
		return s.equalsIgnoreCase("refractivity") ? "Refractivity" : s;
	}

	public int getOutputCount(Object tag)
	{
		// The total is one molecule-level value; the two per-atom tags take one input per mappable
		// atom.
		return tag.toString().toLowerCase().equals("refractivity") ?
			2 : 1;
	}

	public int getInputCount(Object tag)
	{
		return tag.toString().toLowerCase().equals("refractivity") ?
			1 : this.getMappableAtomCount();
	}

	public Object getValueAt(Object tag, int atom)
		throws PluginException
	{
		String s = tag.toString().toLowerCase();
		if (s.equals("refractivity"))
		{
			return new Double(this.getRefractivity());
		}
		if (s.equals("increments"))
		{
			return new Double(this.getIncrement(atom));
		}
		if (s.equals("inch"))
		{
			return new Double(this.getInch(atom));
		}
		throw new PluginException("Unknown type: " + s);
	}

	public String formatResult(Object tag, int atom, Object obj)
		throws PluginException
	{
		String type = tag.toString().toLowerCase();
		if (type.equalsIgnoreCase("increments"))
		{
			// Increments ignore obj and reread the engine array, so both values can be shown. With
			// inch enabled, an increment of 1.5 and a second value of 0.3 give "1.5 (0.3)" in
			// formatValue's precision. If the second value is zero or NaN, only the increment is
			// shown, and unmapped atoms get an empty string.
			int index = this.mapAtomIndex(atom);
			if (index == -1)
			{
				return "";
			}
			double[] vals = this.refractivityCalc.getAtomIncrements(index);
			if (this.inchEnabled && vals[2] != 0 && !Double.isNaN(vals[2]))
			{
				return this.formatValue(vals[1]) + " (" +
					this.formatValue(vals[2]) + ")";
			}
			return this.formatValue(vals[1]);
		}
		else if (!(obj instanceof Double))
		{
			throw new PluginException("Result is not a Double object: " + obj);
		}

		double value = ((Double)obj).doubleValue();
		// For "inch", a zero or NaN value prints as an empty string, which leaves the atom label
		// blank; the other tags print zero as a number.
		if ((value == 0 || Double.isNaN(value)) && type.equalsIgnoreCase("inch"))
		{
			return "";
		}

		return this.formatValue(value);
	}

	public Molecule getResultMolecule() throws PluginException
	{
		Molecule result = this.getWorkingCopy();
		for (int i = 0; i < this.selectedTypes.length; i++)
		{
			Object t = this.selectedTypes[i];
			if (this.getOutputCount(t) == 1)
			{
				for (int j = result.getAtomCount() - 1; j >= 0; j--)
				{
					String s = this.formatResult(t, j, this.getValueAt(t, j));
					result.getAtom(j).setExtraLabel(s);
				}
			}
			else
			{
				Object value = this.getValueAt(t, 0);
				String s = this.formatResult(t, 0, value);
				result.setProperty(t.toString(), s);
			}
		}
		return result;
	}

	public void normalizeMolecule(Molecule mol)
	{
		// Hydrogens are made implicit before the superclass normalization runs.
		CalculatorPlugin.makeHydrogensImplicit(mol);
		super.normalizeMolecule(mol);
	}
}
