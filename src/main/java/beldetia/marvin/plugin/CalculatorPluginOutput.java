package beldetia.marvin.plugin;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This class calculates a plugin for one or more molecules and outputs the results.
 * <p>
 *  The default separator is the tabulator, use <tt>setSeparator</tt>
 *  to change it.
 */
public class CalculatorPluginOutput     {
  /**
   * Most methods dereference plugin, so it must be set before use.
   */
  protected CalculatorPlugin plugin = null;
  protected Properties properties = null;
  protected String separator = "\t";
  /**
   * Each calculation replaces this value with the result of isApplicable; it stays true until the
   * first calculation.
   */
  protected boolean valid = true;

  public CalculatorPluginOutput()   {
  }

  public CalculatorPluginOutput(CalculatorPlugin plug)   {
    setPlugin( plug);
  }

  /**
   *  Sets the plugin to be used for output.
   */
   public final void setPlugin( CalculatorPlugin plug)   {
    plugin = plug;
  }

  /**
   *  Gets the plugin used for output.
   */
   public final CalculatorPlugin getPlugin()   {
    return plugin;
  }

  /**
   *  Sets the string used to separate the fields of output records.
   *  Default is tabulator.
   */
  public void setSeparator( String sep)   {
    separator = sep;
  }


  /**
   * Stores the properties and configures the plugin with them.
   * @see CalculatorPlugin#configure(Properties)
   */
  public void setProperties(Properties props) throws PluginException {
    properties = props;
    plugin.configure(props);
  }

  /**
   *  Tells whether the plugin is to be processed fragment-wise
   *  even for multi-fragmented molecules.
   */
  public boolean isFragmentwise()  {
    // This always returns false here.
    return false;
  }

  /**
   *  Writes to the given output stream.
   *  Does nothing here; subclasses may override it.
   */
  public void write( OutputStream os) throws IOException  {
  }

  /**
   *  Flushes the output stream.
   */
  public void flush() throws IOException  {
  }


  /**
   *  Returns the plugin name.
   */
  public final String getName()   {
    // Returns the warning, or the note if the warning is empty. getWarning must not return null.
    String s = plugin.getWarning();
    if ( s.length() == 0)   {
      s = plugin.getNote();
    }
    return s;
  }

  /**
   *  Returns a brief description about the plugin.
   */
  public String getDescription()   {
    return plugin.getHelpText();
  }

  /**
   *  Returns the true if the structure is valid.
   */
  public final boolean getValid()   {
    return valid;
  }

  /**
   *  Returns property names separated by the separator string.
   */
  public String getHeaderLine()   {
    StringBuffer buf = new StringBuffer();
    // The header and formatResult both walk getInputObjects in the same order, so the columns line
    // up.
    Object[] outputs = plugin.getInputObjects();
    for ( int i = 0;  i < outputs.length;  i++)   {
      if ( i > 0)   {
        buf.append( separator);
      }
      buf.append( plugin.toDisplayString( outputs[ i]));
    }
    return new String( buf);
  }

  /**
   *  Performs the plugin calculation and
   *  returns the values separated by tabulators or another string
   *  set by  <tt>setSeparator</tt>.
   */
  public String formatResult( Molecule mol)  throws PluginException   {
    plugin.checkMolecule(mol);
    plugin.calculate(mol);
    valid = plugin.isApplicable();
    StringBuffer bfr = new StringBuffer();
    Object[] outputs = plugin.getInputObjects();
    for ( int i = 0;  i < outputs.length;  ++i)   {
      if ( i > 0)   {
        bfr.append( separator);
      }
      bfr.append( formatValue( outputs[ i]));
    }
    return new String( bfr);
  }

  /**
   *  Formats one output value of the plugin.
   *  If a plugin has multiple outputs of this type,
   *  the values are separated by semi-colons.
   */
  protected String formatValue( Object plug)  throws PluginException   {
    StringBuffer bfr = new StringBuffer();
    // For example, a count of 3 gives "a;b;c", and a count of 0 gives an empty field.
    int cnt = plugin.getInputCount( plug);
    for ( int i = 0;  i < cnt;  i++)   {
      if ( i > 0)   {
        bfr.append( ";");
      }
      Object value = plugin.getValueAt( plug, i);
      bfr.append( plugin.formatResult( plug, i, value));
    }
    return new String( bfr);
  }

  /**
   *  Performs the plugin calculation and returns the result molecule.
   */
  public Molecule transformMolecule(Molecule mol) throws PluginException {
    plugin.checkMolecule(mol);
    plugin.calculate(mol);
    valid = plugin.isApplicable();
    return plugin.getResultMolecule();
  }

  public int getFlags()   {
    return plugin.getFirstOutputCount();
  }

  /**
   *  Performs plugin calculation and
   *  returns its first output value at the given index as double.
   */
  public double getNumericResult( Molecule mol, String idxstr)  throws PluginException   {
    // A null idxstr means index 0; a non-integer string becomes a PluginException.
    int idx = 0;
    if ( idxstr != null)   {
      try {
        idx = Integer.parseInt( idxstr);
      } catch ( NumberFormatException ne)   {
        throw new PluginException( "Argument string format error: "+idxstr);
      }
    }
    // A fragment is split out only if bit 1 of getFlags is set, the plugin cannot take several
    // fragments, and there is more than one fragment.
    boolean sep = ( ( getFlags() & 1) != 0) &&
        !plugin.allowsMultipleFragments() && ( mol.getFragCount() > 1);
    if ( sep)   {
      // Separate the indexed fragment.
      Molecule mnew = ( Molecule)(mol).clone();
      MolAtom attrAtom = mnew.getAtom( idx);
      Molecule fmol = new Molecule();
      mnew.findFrag( idx, fmol);
      mol = fmol;
      idx = mol.indexOf( attrAtom);
    }
    plugin.checkMolecule(mol);
    plugin.calculate(mol);
    valid = plugin.isApplicable();
    Object result = plugin.getFirstValueAt( idx);
    try   {
      // A result that is not a Number is reported as a PluginException.
      return ( ( Number)result).doubleValue();
    } catch ( ClassCastException ne)   {
      throw new PluginException( "Result is not a number: "+result); //$NON-NLS-1$
    }
  }
}
