package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

/**
 * Exports abbreviated group records.
 * <pre>
 * Each record is written in a single line, the parts are separated by one TAB character:
 *
 * NAME   SMILES   [attachment point positions]
 *
 * The attachment points are identified by their atom position in the SMILES string.
 * The first atom is position 1, the second is position 2, etc.
 * An atom carrying attachment point 3 has its position written twice.
 * </pre>
 */
public class AbbrevgroupExport extends MolExportModule {

    SmilesExport smilesExport = new SmilesExport();

    /**
     * Empty constructor.
     */
    public AbbrevgroupExport() {
    }

    /**
     * Initializes the exporter.
     */
    public Object open(String s) throws IllegalArgumentException {
        super.open(s);
        smilesExport.open(null);
        return null;
    }

    public Object convert(Molecule mol) throws MolExportException {

        // Reset the shared buffer so each call returns only the lines of this molecule.
        stringBuffer.setLength(0);

	// Export each super atom group as a separate line, and if no such
	// group exists, export the entire molecule as a single record.

        if (mol.getSgroupCount() != 0) {
	    for (int i = 0; i < mol.getSgroupCount(); i++) {
		Sgroup sgroup = mol.getSgroup(i);
		writeAbbrevLine(sgroup.cloneStructure(), sgroup.getSubscript());
	    }
	} else {
	    String abv = mol.getProperty("abbreviation");
	    if (abv == null) abv = "Noname";
	    writeAbbrevLine(mol, abv);
	}
	return stringBuffer.toString();
    }

    private void writeAbbrevLine(MoleculeGraph mol, String abv)
	throws MolExportException {

	stringBuffer.append(abv);
	stringBuffer.append('\t');
	String rec = smilesExport.writeGraph(mol);
	int order[] = smilesExport.getAtomOrder();
	// Drop the trailing newline so the attachment positions stay on the same record line.
	if (rec.endsWith("\n"))  rec = rec.substring(0, rec.length()-1);
	stringBuffer.append(rec);

	// Indexed by attachment value 1 to 3; index 0 stays unused.
	int sapos[] = new int[4];

	for (int i = 0; i < mol.getAtomCount(); i++) {
	    int sa = mol.getAtom(i).getAttach();
	    if (sa > 0)
		for (int j = 0; j < order.length; j++)
		    if (order[j] == i) {
			// Store the 1-based output position: if atom i was written third, order[2] is i and
			// the position stored is 3.
			sapos[sa] = j+1;
			break;
		    }
	}

	for (int i = 1; i < sapos.length; i++)
	    if (sapos[i] > 0) {
		stringBuffer.append('\t');
		stringBuffer.append(String.valueOf(sapos[i]));
		// Value 3 means both points sit on one atom; writing its position twice makes the importer
		// set value 3 again.
		if (i == 3) {
		    stringBuffer.append('\t');
		    stringBuffer.append(String.valueOf(sapos[i]));
		}
	    }
	stringBuffer.append('\n');
    }

}
