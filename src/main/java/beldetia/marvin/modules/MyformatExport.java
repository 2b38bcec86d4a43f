/*
 * Writes a molecule as plain text: its name, the atom count, one tab-separated line per atom with
 * symbol, x and y, then the bond count, and one line per bond giving both atoms' one-based indices
 * and the bond type.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class MyformatExport extends MolExportModule {
    public Object convert(Molecule mol) {
	StringBuffer sb = stringBuffer;
	// The inherited buffer is reused, so it is emptied to drop the previous call's output.
	sb.setLength(0);
	sb.append(mol.getName()); sb.append('\n');
	sb.append(String.valueOf(mol.getAtomCount())); sb.append('\n');
	for (int i=0; i < mol.getAtomCount(); i++) {
	    MolAtom atom = mol.getAtom(i);
	    sb.append(atom.getSymbol()); sb.append('\t');
	    sb.append(String.valueOf(atom.getX())); sb.append('\t');
	    sb.append(String.valueOf(atom.getY())); sb.append('\n');
	}
	sb.append(String.valueOf(mol.getBondCount())); sb.append('\n');
	for (int i=0; i < mol.getBondCount(); i++) {
	    MolBond bond = mol.getBond(i);
	    // indexOf is zero-based, so 1 is added to make the indices one-based.
	    sb.append(String.valueOf(mol.indexOf(bond.getNode1())+1));
	    sb.append('\t');
	    sb.append(String.valueOf(mol.indexOf(bond.getNode2())+1));
	    sb.append('\t');
	    sb.append(String.valueOf(bond.getType()));
	    sb.append('\n');
	}
	return sb.toString();
    }
}
