/*
 * Reads one tab-separated abbreviation record per call and builds a molecule from it. The SMILES
 * part is parsed by a shared SMILES importer, and every atom is put into one superatom group named
 * by the abbreviation. Attachment point numbers are set from the listed positions or, where none
 * is listed, from radical atoms. initMolImport must run first, since it hands the same input
 * stream to both readers.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Imports abbreviated group records.
 * <pre>
 * Each line is one record, the parts are separated by TAB characters:
 * the abbreviation, the SMILES string and at most two attachment point
 * positions (1-based atom indices).
 * Radical atoms without an attachment point are given a free attachment
 * point.
 * </pre>
 */

public class AbbrevgroupImport implements MolImportIface {

    private MolInputStream input;
    private SmilesImport smilesImport = new SmilesImport();

    public void initMolImport(MolInputStream in, String options)
        throws IOException {
        input = in;
	smilesImport.initMolImport(in, null);
    }

    public Molecule createMol() {
        return new Molecule();
    }

    public boolean skipToNext() {
        return false;
    }

    public boolean readMol(Molecule mol) throws IOException {

        mol.clearForImport("abbrevgroup");

        // Taken before the line is read, so the start position recorded on the molecule is the
        // beginning of this record's line.
        long pos = input.getFilePointer();

	String l;
	int attcount = 1;

	if ((l = input.readLine()) == null) // no more input
	    return false;

	StringTokenizer st = new StringTokenizer(l, "\t");

	String abv = st.nextToken();
	String dummy = st.nextToken(); // the SMILES string

	if (!smilesImport.readMol(dummy, mol)) return false;

	mol.setInputFormat("abbrevgroup");
	mol.setName(abv);
	mol.setProperty("abbreviation", abv);

	Sgroup sg = new SuperatomSgroup(mol);
	sg.setSubscript(abv);

	// Flags for whether attachment point 1 or 2 is already used, built from the bits of each
	// attach value, where a value of 3 sets both flags.
	int occupied_attach1 = 0;
	int occupied_attach2 = 0;

	for (int i = 1; i <= 2 && st.hasMoreTokens(); i++) {
	    String attchar = st.nextToken();
	    int attpos = -1;
	    int attval = 0;
	    try {
		attpos = Integer.parseInt(attchar);
	    } catch (NumberFormatException e) {
		throw new IOException("Attachment point number \"" + attchar +
		    "\" is not an integer");
	    }
	    if (attpos < 1 || attpos > mol.getAtomCount())
		throw new IOException("Invalid attachment point number " +
		    attpos);
	    MolAtom atom = mol.getAtom(attpos-1);
	    atom.setImplicitHcount(0); // attachment atoms get no implicit hydrogens
	    // A position listed twice becomes 3: for "2 TAB 2", atom index 1 gets attach 1 on the
	    // first pass, then 3 on the second, which marks both flags.
	    attval = (atom.getAttach() != 0) ? 3 : i;
	    atom.setAttach(attval);
	    occupied_attach1 |= (attval & 1) != 0 ? 1 : 0;
	    occupied_attach2 |= (attval & 2) != 0 ? 1 : 0;
	}

    	if (st.hasMoreTokens()) {
	    // more than two attachment points
	    throw new IOException("More than two attachment points defined");
	}

	for (int j = 0; j < mol.getAtomCount(); j++) {
	    MolAtom atom = mol.getAtom(j);
	    if (atom.getAttach() == 0) {
		int rval = atom.getRadical();
		if (rval != 0) {
		    // A radical value of 1 takes the first free point. Values 2, 6 and 10 need both points
		    // free and take 3. Any other radical value is rejected.
		    if (rval == 1) {
			if (occupied_attach1 == 0)
			    atom.setAttach(1);
			else if (occupied_attach2 == 0)
			    atom.setAttach(2);
			else
			    throw new IOException("Cannot associate attachment point " +
			    "to radical.");
		    } else if (rval == 2 || rval == 6 || rval == 10) {
			if (occupied_attach1 == 0 && occupied_attach2 == 0)
			    atom.setAttach(3);
			else
			    throw new IOException("Cannot associate attachment point " +
				"to radical.");
		    } else
			throw new IOException("Cannot associate attachment point " +
			    "to radical.");
		}
		occupied_attach1 |= (atom.getAttach() & 1) != 0 ? 1 : 0;
		occupied_attach2 |= (atom.getAttach() & 2) != 0 ? 1 : 0;
	    }

	    // Atoms with an attachment point, whether from a listed position or from a radical, lose
	    // their radical and get the default valence.
	    if (atom.getAttach() != 0) {
		atom.setRadical(0);
		atom.setValenceProp(-1); // default valence
	    }

	    // associate atom with superatom
            mol.setSgroupParent(atom, sg, true);
        }

	// The start and end file positions span exactly the one line just read.
	mol.setStartPosition(pos);
	mol.setEndPosition(input.getFilePointer());

        return true;
    }
}
