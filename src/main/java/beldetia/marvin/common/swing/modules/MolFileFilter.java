/*
 * Builds a Swing file-chooser filter for one chemical or image file format. The constructor maps
 * the format name to a description, a main extension and extra accepted suffixes, then adds the
 * suffix list to the description. accept compares lowercased file names against those suffixes,
 * and the getters return the raw format string, the finished description and the main extension.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.MolLoader;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class MolFileFilter extends FileFilter
{
  /**
   * Suffixes with their leading dot that accept compares with the end of the file name; the entry
   * "*" matches any file.
   */
  private Vector m_vAccepted = new Vector();
  private String m_description;
  private String m_format;
  /**
   * Without a leading dot, and empty only for ALL_STRUCTURE_FILES.
   */
  private String m_extension;

  public MolFileFilter(String format)
  {
    m_format = format;

    String sFormatWithoutFlags = format;
    int nSeparator = format.indexOf(':');
    if(nSeparator!=-1)
      sFormatWithoutFlags = format.substring(0,nSeparator);


    // The whole string is compared, so "mol:V3" and "rxn:V3" have branches of their own, while
    // other flagged forms fall through to the generic case at the end.
    if (format.equals("mrv"))
    {
      m_description = "BeldeTia Marvin Documents";
      m_extension = "mrv";
    }
    else if (format.equals("cssdf"))
    {
      m_description = "BeldeTia Compressed SDfiles";
      m_extension = "cssdf";
    }
    else if (format.equals("csrdf"))
    {
      m_description = "BeldeTia Compressed RDfiles";
      m_extension = "csrdf";
    }
    else if (format.equals("csmol"))
    {
      m_description = "BeldeTia Compressed Molfiles";
      m_extension = "csmol";
    }
    else if (format.equals("csrxn"))
    {
      m_description = "BeldeTia Compressed Rxnfiles";
      m_extension = "csrxn";
    }
    else if (format.equals("cxsmiles") )
    {
      m_description = "BeldeTia Extended SMILES files";
      m_vAccepted.addElement(".cxsmi");
      m_extension = "cxsmiles";
    }
    else if (format.equals("cxsmarts"))
    {
      m_description = "BeldeTia Extended SMARTS files";
      m_vAccepted.addElement(".cxsma");
      m_extension = "cxsmarts";
    }
    else if (format.equals("cml"))
    {
      m_description = "CML files";
      m_extension = "cml";
    }
    else if (format.equals("gzip"))
    {
      m_description = "GZIPped files";
      m_extension = "gz";
    }
    else if (format.equals("mol"))
    {
      m_description = "MDL Molfiles";
      m_extension = "mol";
    }
    else if (format.equals("mol:V3"))
    {
      m_description = "MDL Extended Molfiles";
      m_extension = "mol";
    }
    else if (format.equals("rxn"))
    {
      m_description = "MDL Rxnfiles";
      m_extension = "rxn";
    }
    else if (format.equals("rxn:V3"))
    {
      m_description = "MDL Extended Rxnfiles";
      m_extension = "rxn";
    }
    else if (format.equals("pdb"))
    {
      m_description = "PDB files";
      m_extension = "pdb";
    }
    else if (format.equals("pov"))
    {
      m_description = "POVRay files";
      m_extension = "pov";
    }
    else if (format.equals("sdf"))
    {
      m_description = "MDL SDfiles";
      m_vAccepted.addElement(".sd");
      m_extension = "sdf";
    }
    else if (format.equals("rdf"))
    {
      m_description = "MDL RDfiles";
      m_vAccepted.addElement(".rd");
      m_extension = "rdf";
    }
    else if (format.equals("smiles"))
    {
      m_description = "SMILES files";
      m_vAccepted.addElement(".smi");
      m_extension = "smiles";
    }
    else if (format.equals("smarts"))
    {
      m_description = "Query SMARTS files";
      m_vAccepted.addElement(".sma");
      m_extension = "smarts";
    }
    else if (format.equals("abbrevgroup"))
    {
      m_description = "SMILES Abbreviated Groups";
      m_extension = "abbrevgroup";
    }
    else if (format.equals("sybyl"))
    {
      // Sybyl files keep "mol" as their main extension and add ".syb"; the main extension is
      // placed in front of ".syb" further down.
      m_vAccepted.addElement(".syb");
      m_description = "Sybyl Molfiles";
      m_extension = "mol";
    }
    else if (format.equals("xyz"))
    {
      m_description = "XYZ files";
      m_extension = "xyz";
    }
    else if(format.equals("cube"))
    {
      m_description = "Gaussian Cube files";
      m_vAccepted.addElement(".cub");
      m_extension = "cube";
    }
    else if (format.equals("inchi"))
    {
      m_description = "IUPAC InChI files";
      m_extension = "inchi";
    }
    else if (format.equals("ALL_STRUCTURE_FILES"))
    {
      m_description = "All structure files";
      // MolLoader fills the list here, and the empty extension stops any main extension from being
      // inserted below.
      MolLoader.addExtensionSuffixes(m_vAccepted);
      m_extension = "";
    }
    else
    {
      // An unknown format name (png, jpeg, svg, ...) is used as the extension as it stands.
      m_description = format.toUpperCase() + " files";
      m_extension = format;
    }
    
    if (m_extension.length() != 0) {
        // Put at index 0 so the main extension comes first; for example "sdf" gives [".sdf",
        // ".sd"].
        m_vAccepted.insertElementAt("." + m_extension, 0);
    }
    
    /* Sets the description string */
    StringBuffer sb = new StringBuffer(m_description);
    
    // For example "sdf" gives "MDL SDfiles (*.sdf *.sd)" and "png" gives "PNG files (*.png)";
    // ALL_STRUCTURE_FILES leaves out the list, which MolLoader may make long.
    if (!format.equals("ALL_STRUCTURE_FILES"))
    {
      sb.append(" (");
      for (int i=0; i<m_vAccepted.size(); i++)
      {
        sb.append('*');
        sb.append((String)m_vAccepted.elementAt(i));
        if (i<m_vAccepted.size()-1)
          sb.append(' ');
      }
      sb.append(')');
    }
    m_description = sb.toString();
  }
  
  public boolean accept(File f)
  {
    if(f != null) 
    {
      // Directories are accepted so the chooser can still browse through folders.
      if(f.isDirectory())
        return true;
        
      // Lowercased so that "X.SDF" matches ".sdf"; the suffixes are compared exactly as they are
      // stored.
      String extension = f.getName().toLowerCase();
      
      for (int i=0; i<m_vAccepted.size(); i++)
      {
        String s = (String)m_vAccepted.elementAt(i);
        if (extension.endsWith(s) || s.equals("*"))
          return true;
      }
      return false;
    } 
    return false;
  }

  public String getDescription()
  {
    return m_description;
  }
  
  public String getFormat()  {
    // Returns the string given to the constructor, including any ":V3" flag.
    return m_format;
  }
  
 /**
  * Returns common extension for this filter. 
  *   
  */ 
  public String getExtension() 
  {
    // For example "mol" for both "mol" and "mol:V3", and empty for ALL_STRUCTURE_FILES.
    return m_extension;
  }
  
}
