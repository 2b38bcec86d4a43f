/*
 * Reads PDB data through one PDBReader kept for the importer's lifetime. initMolImport binds the
 * input stream and applies options. Each readMol then reads the next macromolecule and has the
 * reader convert it into the caller's Molecule. A static helper reads a single macromolecule
 * directly from a file path.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads PDB format.
 */

public class PdbImport implements MolImportIface {
    
    private PDBReader reader = null;
    
    /**
     * Creates the Importer.
     */
    public PdbImport () {
	reader = new PDBReader ();
    }
    
    public void initMolImport (MolInputStream input, String options) 
	throws IOException {
	
	reader.setInput (input);
	
	applyOptions (options);
    }
    
    /* 
     * Applies the options stored in this String.
     */
    
    private void applyOptions (String options) {
	// Options are comma-separated; only the exact token b is recognised, enabling bond type fixing
	// on the reader, and other tokens are ignored.
	if (options == null)
	    return;
	
	StringTokenizer tok = new StringTokenizer (options, ",");
	while (tok.hasMoreTokens ()) {
	    String command = tok.nextToken ();
	    
	    if (command.equals ("b"))
		reader.setFixBondTypes (true);
	    
	}
    }
    
    /**
     * Returns false once no further macromolecule is read. Molecule errors reach the caller as an
     * IOException carrying the original message. The start and end stream positions bracket the
     * data consumed for this molecule.
     */
    public boolean readMol (Molecule mol) throws IOException {
	
	mol.clearForImport ("pdb");
	
	mol.setStartPosition (reader.getFilePointer());
	
	try {
	    MacroMolecule macro = read();
	    if (macro == null)
		return false;
	    convert (macro, mol);
	} catch (MacroMolecule.BadMoleculeException bme) {
	    throw new IOException (bme.getMessage());
	}
	
	mol.setEndPosition (reader.getFilePointer());
	
	return true;
    }
    
    public Molecule createMol () {
	return new Molecule();
    }
    
    /**
     * Advances the stream one molecule.
     * @return true is succeeded
     */
    public boolean skipToNext () {
	return reader.skipToNext();
    }
    
    public MacroMolecule read() throws IOException, 
	MacroMolecule.BadMoleculeException {
	return reader.read();
    }

    public void convert (MacroMolecule macro, Molecule mol) {
	reader.convert (macro, mol);
    }
    
    public static MacroMolecule read (String file) throws IOException, 
	MacroMolecule.BadMoleculeException {

	PDBReader local = new PDBReader();
	FileInputStream fis = new FileInputStream (file);
	// The file stream is closed even when reading fails.
	try {
	    local.setInput (new MolInputStream 
			    (new BufferedInputStream 
			     (fis)));
	    return local.read();
	} finally {
	    fis.close();
	}
    }
}
