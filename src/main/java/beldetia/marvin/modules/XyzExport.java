package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Exports structures in XYZ format.
 *
 * <p>The export format consists of the following parts in this order:</p>
 *
 * <ul>
 * <li>number of atoms</li>
 * <li>molecule title</li>
 * <li>atom description (one line per atom) in the following format:<i>atom_symbol x y z</i>
 *   <ul>
 *     <li><i>x</i>, <i>y</i>, <i>z</i> coordinates: up to 5 decimal digits after the decimal point.</li>
 *     <li>Every coordinate is printed in a 15 character length space. If the coordinate contains less than 9
 *         significant digits then space is added at the beginning.</li>
 *  </ul>
 * </li>
 * </ul>
 *
 * <pre>
 *  XyzExport xyz = new XyzExport();
 *  String result = (String) xyz.convert(molecule);
 * </pre>
 *
 *
 * @see beldetia.marvin.util.MolExportModule
 */

public class XyzExport extends MolExportModule {

    /**
     * Converts a molecule into XYZ format.
     * @param   molecule    Molecule to export.
     * @return  A string with the atom count, the molecule name and one line
     *              per atom with its symbol and coordinates (x, y, z).
     */
    public Object convert(Molecule molecule) {
        // The shared buffer is cleared, so output from an earlier call does not carry into this
        // one.
        StringBuffer sb = this.stringBuffer;
        sb.setLength(0);
        molecule = preconvert(molecule);
        int atomCount = molecule.getNodeCount();
        sb.append(String.valueOf(atomCount));
        sb.append("\n");
        sb.append(molecule.getName());
        sb.append("\n");
        for (int i = 0; i < atomCount; ++i) {
            MolAtom atom = molecule.getAtom(i);
            String elem = atom.getSymbol();
            // Right-aligns the symbol in 3 columns, e.g. "C" gets two leading spaces.
            sb.append("   ".substring(elem.length()));
            sb.append(elem);
            double x = atom.getX();
            double y = atom.getY();
            double z = atom.getZ();
            appendCoordinate(x);
            appendCoordinate(y);
            appendCoordinate(z);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Converts this molecule to 3D, since XYZ is a 3D only format.
     * Expands molecule's s-groups.
     */
    protected Molecule preconvert(Molecule orig) {
        Molecule mol = super.preconvert(orig);
        // Copies when the superclass returned the caller's object, so setting 3D and expanding
        // s-groups leave the input unchanged.
        if (mol == orig) {
            mol = mol.cloneMolecule();
        }
        mol.setDim(3);
        mol.expandSgroups();
        return mol;
    }

    /**
     * Appends a 15 character long, 100000 decimal precision
     * representation of the double to the sb StringBuffer
     *
     * @param dc    the coordinate to print
     */
    private void appendCoordinate(double dc) {
        double dix = Math.abs(dc);
        int i = (int) dix;
        // The fraction is rounded to 5 digits. A round-up to 100000 carries into the integer part:
        // 1.999996 gives i = 2 and the last five digits "00000".
        int im = (int)((dix - (double) i) * 100000.0D + 0.5D);
        if (im == 100000) {
            ++ i;
        }
        String s = "00000".concat(String.valueOf(im));
        int len = s.length();
        s = (dc < 0.0D ? "         -" : "          ").concat(String.valueOf(i).concat(".").concat(
                s.substring(len - 5, len)));
        len = s.length();
        // Keeps the last 15 chars, leaving 9 columns for sign and integer digits; e.g. -3.5 gives
        // "       -3.50000".
        s = s.substring(len - 15, len);
        stringBuffer.append(s);
    }

}
