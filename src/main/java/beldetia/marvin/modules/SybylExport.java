package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Exports structures in Sybyl MOL format, read back by {@link SybylImport}.
 *
 * <p>The export format consists of the following parts in this order:</p>
 *
 * <ul>
 * <li>the counts line: the atom count in 4 columns, " MOL", the bond count in 5 columns and the
 *     molecule name</li>
 * <li>one line per atom: its number, element symbol and x, y, z coordinates with 4 decimals</li>
 * <li>one line per bond: its number, the numbers of its two atoms and its type, "ar" for aromatic
 *     bonds, otherwise the bond order</li>
 * </ul>
 *
 * @see beldetia.marvin.util.MolExportModule
 */
public class SybylExport extends MolExportModule {

    /**
     * Converts a molecule into Sybyl MOL format.
     * @param   molecule    Molecule to export.
     * @return  A string with the counts line, the atom lines and the bond lines.
     */
    public Object convert(Molecule molecule) {
        StringBuffer sb = this.stringBuffer;
        sb.setLength(0);
        // S-groups are expanded, in a copy.
        molecule = (Molecule) preconvert(molecule, true, 0, true);
        int atomCount = molecule.getNodeCount();
        int bondCount = molecule.getBondCount();
        appendRight(atomCount, 4, ' ');
        sb.append(" MOL");
        appendRight(bondCount, 5, ' ');
        sb.append(' ');
        sb.append(molecule.getName());
        sb.append("\n");
        for (int i = 0; i < atomCount; ++i) {
            MolAtom atom = molecule.getAtom(i);
            appendRight(i + 1, 4, ' ');
            sb.append(' ');
            appendLeft(atom.getSymbol(), 3);
            appendRight(MolExport.formatDouble(atom.getX()), 10, ' ');
            appendRight(MolExport.formatDouble(atom.getY()), 10, ' ');
            appendRight(MolExport.formatDouble(atom.getZ()), 10, ' ');
            sb.append("\n");
        }
        for (int i = 0; i < bondCount; ++i) {
            MolBond bond = molecule.getBond(i);
            appendRight(i + 1, 4, ' ');
            appendRight(molecule.indexOf(bond.getAtom1()) + 1, 5, ' ');
            appendRight(molecule.indexOf(bond.getAtom2()) + 1, 5, ' ');
            sb.append(' ');
            int type = bond.getType();
            sb.append(type == MolBond.AROMATIC ? "ar" : String.valueOf(type));
            sb.append("\n");
        }
        return sb.toString();
    }
}
