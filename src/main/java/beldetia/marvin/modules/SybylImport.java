package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads Sybyl MOL format as {@link SybylExport} writes it: a counts line (the atom count in 4
 * columns, " MOL", the bond count and the name), then the atom lines and the bond lines.
 */
public class SybylImport implements MolImportIface {

    protected MolInputStream reader;

    public SybylImport() {
    }

    public void initMolImport(MolInputStream reader, String options)
            throws IOException {
        this.reader = reader;
    }

    /**
     * Returns false at end of input or at a blank line where a counts line should be.
     */
    public boolean readMol(Molecule mol) throws IOException {
        mol.setStartPosition(reader.getFilePointer());
        String line = reader.readLine();
        if (line == null || line.trim().length() == 0) {
            return false;
        }
        try {
            int atomCount = Integer.parseInt(line.substring(0, 4).trim());
            // The bond count and the name follow " MOL".
            String[] counts = line.substring(8).trim().split("\\s+", 2);
            mol.clearForImport("sybyl");
            mol.setName(counts.length > 1 ? counts[1].trim() : "");
            readAtoms(mol, atomCount, 1);
            readBonds(mol, Integer.parseInt(counts[0]));
        } catch (NumberFormatException ex) {
            throw new IOException(reader.getLineCount() + ": error in line");
        }
        mol.setEndPosition(reader.getFilePointer());
        return true;
    }

    public Molecule createMol() {
        return new Molecule();
    }

    public boolean skipToNext() {
        return false;
    }

    /**
     * Reads the atom lines, where the atom number is the first field and x, y, z the third to
     * fifth. The element is the part of the Sybyl atom type field before the '.', e.g. "C" of
     * "C.ar". The molecule is 2D when every z is 0, as in molfiles.
     */
    protected void readAtoms(Molecule mol, int atomCount, int typeField)
            throws IOException {
        boolean zcoord = false;
        for (int i = 0; i < atomCount; ++i) {
            String[] f = readFields();
            String type = f[typeField];
            int dot = type.indexOf('.');
            MolAtom a = mol.reuseAtom(MolAtom.numOf(dot < 0 ? type : type.substring(0, dot)), i);
            double z = Double.parseDouble(f[4]);
            a.setXYZ(Double.parseDouble(f[2]), Double.parseDouble(f[3]), z);
            zcoord |= z != 0;
        }
        mol.endReuse(atomCount);
        mol.setDim(zcoord ? 3 : 2);
    }

    /**
     * Reads the bond lines: bond number, the numbers of the two atoms and the type. Type "ar" is
     * aromatic, a number is the bond order, and the other Sybyl types ("am", "du", "un", "nc")
     * give single bonds.
     */
    protected void readBonds(Molecule mol, int bondCount) throws IOException {
        for (int i = 0; i < bondCount; ++i) {
            String[] f = readFields();
            String type = f[3];
            int order = type.equals("ar") ? MolBond.AROMATIC
                    : Character.isDigit(type.charAt(0)) ? Integer.parseInt(type) : 1;
            mol.add(new MolBond(mol.getAtom(Integer.parseInt(f[1]) - 1),
                    mol.getAtom(Integer.parseInt(f[2]) - 1), order));
        }
        mol.valenceCheck();
    }

    /**
     * Reads a line and splits it at blanks.
     */
    protected String[] readFields() throws IOException {
        return readLine().trim().split("\\s+");
    }

    /**
     * Reads a line of a molecule, which must not end there.
     */
    protected String readLine() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new IOException(reader.getLineCount() + ": file truncated");
        }
        return line;
    }
}
