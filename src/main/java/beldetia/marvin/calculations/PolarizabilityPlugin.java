/*
 * Computes molecular and atomic polarizability, either from a Charge calculation or, in 3D mode,
 * from a Thole model that also gives the diagonal tensor components. configure picks the mode and
 * the result tags. doCalculate hands the molecule to the engine for that mode, creating it on
 * first use. isApplicable runs that engine, computing only the parts the selected tags need.
 * Results are read back by tag through getValueAt, and getResultMolecule writes per-atom values as
 * atom labels and molecule-level values as properties.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.calculations.TholePolarizability;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates atomic and molecular polarizability.<br>
 * Stores the Property name of molecular polarizability among the results: "<B>molecular</B>".<br>
 * Stores the Property name of atomic polarizability among the results: "<B>atomic</B>".<br>
 */
public class PolarizabilityPlugin extends MajorMicrospeciesAccessorPlugin
{
	private Charge charge = null;
	private TholePolarizability thole = null;
	/**
	 * Picks the engine: true uses thole, false uses charge, and doCalculate creates only the
	 * engine it picks.
	 */
	private boolean geom3D = false;
	private static String[] allowedTypes = {
		"molecular",
		"atomic",
		"a(xx)",
		"a(yy)",
		"a(zz)"
	};
	/**
	 * Default tags; both flags below start true to match them.
	 */
	private Object[] selectedTypes = { "molecular", "atomic" };

   	private boolean atomicEnabled = true;
	private boolean molecularEnabled = true;
	
	private String[] atomLabels = null;
	
	public boolean validate(String id)
	{
		return "WQX78s1A".equals(id) || "U9t6s44o".equals(id);
	}

	public void configure(Properties props) throws PluginException
	{
		super.configure(props);

		this.geom3D = "true".equalsIgnoreCase(props.getProperty("geom3D"));

		String type = props.getProperty("type");

		// Setting geom3D to true, or choosing the type "thole", replaces any type list with
		// molecular plus the three tensor components, so atomic values are off in this mode.
		if (this.geom3D || "thole".equalsIgnoreCase(type))
		{
			type = "molecular,a(xx),a(yy),a(zz)";
			this.geom3D = true;
		}
		
		// A type list sets both flags from its explicit "molecular" or "atomic" tokens; tensor
		// tokens set neither. With no type given, selectedTypes and the flags keep their previous
		// values, so they stay in step.
		if (type != null)
		{
			this.atomicEnabled = false;
			this.molecularEnabled = false;
			StringTokenizer st = new StringTokenizer(type, ",");
			this.selectedTypes = new Object[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens())
			{
				// Tokens are lowercased before checking, so "Molecular" is accepted. Tensor tokens
				// set neither flag.
				String s = st.nextToken().toLowerCase(); 
				checkType(s, allowedTypes);
				if (s.equals("molecular"))
				{
					this.molecularEnabled = true;
				}
				else if (s.equals("atomic"))
				{
					this.atomicEnabled = true;
				}
				this.selectedTypes[i++] = s;
			}
		}				
		this.setPrecisionFromString(props.getProperty("precision"));
	}

	public void setGeom3D(boolean use3D)
	{
		// Changes which engine the next doCalculate uses; the selected tags are not adjusted.
		this.geom3D = use3D;
	}

	public void checkMolecule(Molecule mol) throws PluginException
	{
		super.checkMolecule(mol);
		if (CalculatorPlugin.hasRGroups(mol))
		{
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	}

	protected void doCalculate(Molecule mol) throws PluginException
	{
		if (this.geom3D)
		{
			if (this.thole == null)
			{
				this.thole = new TholePolarizability();
			}
			this.thole.setMolecule(mol);
		}
		else
		{
			if (this.charge == null)
			{
				this.charge = new Charge();
			}
			this.charge.initMolecule(mol);
		}
	}

	public boolean isApplicable() throws PluginException
	{
		acquireLicense();
		if (this.geom3D)
		{
			// Returns early, so the Charge engine is not touched in 3D mode.
			this.thole.calculate();
			return !this.thole.hasError();
		}
		// For example, type "molecular" alone runs only computeEnergy, and the atomic parameters
		// are not computed.
		if (this.atomicEnabled)
		{
			this.charge.compute();
		}
		if (this.molecularEnabled)
		{
			this.charge.computeEnergy();
		}
		return !this.charge.hasValenceError();
	}

	public String getWarning()
	{
		if (this.geom3D)
		{
			if (this.thole.hasError())
			{
				return "Inconsistent molecular structure.";
			}
		}
		else if (this.charge.hasValenceError())
		{
			return "Inconsistent molecular structure.";
		}
		return "";
	}

	public double getAtomicPolarizability(int i)
	{
		int index = this.mapAtomIndex(i);
		// An index of -1 from mapAtomIndex yields NaN for that atom.
		if (index == -1)
		{
			return Double.NaN; 
		}
		return this.charge.getAtomEnergyParams(index)[2];
	}

	public double getMolecularPolarizability()
	{
		// In 2D mode the molecular value is the Charge engine's energy.
		return this.geom3D ? this.thole.getPolarizability() : this.charge.getEnergy(); 
	}

	public double getTholeMolecularPolarizability()
	{
		return this.thole.getPolarizability(); 
	}
	public double[] getTholeTensor()
	{
		return this.thole.getTensor();
	}


	public Object[] getInputObjects()
	{
		return this.selectedTypes;
	}

	public int getOutputCount(Object tag)
	{
		// Atomic values give one input per mappable atom; every other tag, tensor components
		// included, is a single molecule-level value.
		return tag.toString().toLowerCase().equals("atomic") ? 1 : 2;
	}

	public int getInputCount(Object tag)
	{
		return tag.toString().toLowerCase().equals("atomic") ?
			this.getMappableAtomCount() : 1;
	}

	public Object getValueAt(Object tag, int atom)
		throws PluginException
	{
		String s = tag.toString().toLowerCase();
		if (s.equals("atomic"))
		{
			return new Double(this.getAtomicPolarizability(atom));
		}
		if (s.equals("molecular"))
		{
			return new Double(this.getMolecularPolarizability());
		}
		// Tensor tags are rejected outside 3D mode before the Thole engine is read.
		if (!this.geom3D && s.startsWith("a("))
		{
			throw new PluginException("Tensor components are only available in 3D mode: " + s);
		}
		if (s.equals("a(xx)"))
		{
			// Tensor elements 0, 1 and 2 are returned for xx, yy and zz.
			return new Double(this.getTholeTensor()[0]);
		}
		if (s.equals("a(yy)"))
		{
			return new Double(this.getTholeTensor()[1]);
		}
		if (s.equals("a(zz)"))
		{
			return new Double(this.getTholeTensor()[2]);
		}
		throw new PluginException("Invalid type: " + s);
	}

	public String formatResult(Object tag, int i, Object obj)
		throws PluginException
	{
		if (!(obj instanceof Double))
		{
			throw new PluginException("Result is not a Double object: " + obj);
		}

		return this.formatValue(((Double)obj).doubleValue());
	}

	public Molecule getResultMolecule() throws PluginException
	{
		Molecule result = this.getWorkingCopy();
		for (int i = 0; i < this.selectedTypes.length; i++)
		{
			Object t = this.selectedTypes[i];
			if (this.getOutputCount(t) == 1)
			{
				// Per-atom values go into each atom's extra label, from the last atom to the
				// first. Molecule-level values become properties named by the tag.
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
}
