package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Molecule import module: reads the structures of a stream one by one.
 */
public interface MolImportIface {

    /**
     * Initializes the import from the stream with the given options.
     */
    void initMolImport(MolInputStream in, String options) throws IOException;

    /**
     * Reads the next structure into the given molecule.
     * @return false at the end of the input
     */
    boolean readMol(Molecule m) throws IOException;

    /**
     * Creates a molecule of the type the next structure needs
     * (a reaction or an R-group query for example).
     */
    Molecule createMol();

    /**
     * Skips to the next structure.
     * @return false at the end of the input
     */
    boolean skipToNext();
}
