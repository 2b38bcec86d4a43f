package beldetia.marvin.modules;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads Tripos Mol2 format: the MOLECULE section (the name, then the atom and bond counts), the
 * ATOM section (atom id, atom name, x, y, z, Sybyl atom type...) and the BOND section (bond id,
 * the ids of its atoms, the bond type). Other sections are skipped.
 */
public class Sybyl2Import extends SybylImport {

    /**
     * Returns false when no further MOLECULE section follows.
     */
    public boolean readMol(Molecule mol) throws IOException {
        String line;
        do {
            mol.setStartPosition(reader.getFilePointer());
            line = reader.readLine();
            if (line == null) {
                return false;
            }
        } while (!isSection(line, "MOLECULE"));
        try {
            mol.clearForImport("sybyl2");
            mol.setName(readLine().trim());
            String[] counts = readFields();
            int bondCount = counts.length > 1 ? Integer.parseInt(counts[1]) : 0;
            skipToSection("ATOM");
            readAtoms(mol, Integer.parseInt(counts[0]), 5);
            // Without bonds the BOND section may be missing.
            if (bondCount > 0) {
                skipToSection("BOND");
            }
            readBonds(mol, bondCount);
        } catch (NumberFormatException ex) {
            throw new IOException(reader.getLineCount() + ": error in line");
        }
        mol.setEndPosition(reader.getFilePointer());
        return true;
    }

    /**
     * Reads the lines up to the "@&lt;TRIPOS&gt;" line of the section.
     */
    private void skipToSection(String name) throws IOException {
        while (!isSection(readLine(), name)) {
        }
    }

    private static boolean isSection(String line, String name) {
        return line.trim().toUpperCase().equals("@<TRIPOS>" + name);
    }
}
