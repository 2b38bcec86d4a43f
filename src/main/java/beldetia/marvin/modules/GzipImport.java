/*
 * Reads molecules from gzip-compressed input by decompressing the stream and handing it to an
 * importer that MolLoader picks for the format named in the options. initMolImport must run first;
 * every other method forwards to that importer or goes through its readMol.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipImport implements MDocumentImportIface
{
    private MolInputStream inputStream;
    private MolImportIface reader;
    private int loadFlags;
    
    public GzipImport() {
        this.loadFlags = 0;
    }
    
    @Override
    public void initMolImport(final MolInputStream molInputStream, final String options) throws IOException {
        final String[] formatAndOptions = MolLoader.splitFormatPrefix(options);
        this.loadFlags = MolLoader.extractMultisetFlag(formatAndOptions);
        final MolInputStream inputStream = new MolInputStream(new GZIPInputStream(molInputStream), formatAndOptions[0]);
        this.reader = MolLoader.createImporter(inputStream, formatAndOptions[1]);
        this.inputStream = inputStream;
    }
    
    @Override
    public boolean readMol(final Molecule molecule) throws IOException {
        // With load flag bit 1 set, reading goes through MolLoader.readAllMolecules and counts only
        // when that returns the given molecule.
        if ((this.loadFlags & 0x1) != 0x0) {
            return MolLoader.readAllMolecules(this.reader, molecule) == molecule && molecule != null;
        }
        return this.reader.readMol(molecule);
    }
    
    @Override
    public MDocument readDocument(final MDocument mDocument) throws IOException {
        if (this.reader instanceof MDocumentImportIface) {
            return ((MDocumentImportIface)this.reader).readDocument(mDocument);
        }
        // Importers without document support are read one molecule at a time into the main graph
        // of the given document, or of a new one holding an RgMolecule. The document's positions
        // are copied from that molecule, and null signals that nothing more was read.
        MDocument document = mDocument;
        if (document == null) {
            document = new MDocument(new RgMolecule());
        }
        final Molecule molecule = (Molecule)document.getMainMoleculeGraph();
        if (this.readMol(molecule)) {
            document.setStartPosition(molecule.getStartPosition());
            document.setEndPosition(molecule.getEndPosition());
        }
        else {
            document = null;
        }
        return document;
    }
    
    @Override
    public Molecule createMol() {
        return this.reader.createMol();
    }
    
    @Override
    public boolean skipToNext() {
        return this.reader.skipToNext();
    }
    
    @Override
    public MolInputStream getMolInputStream() {
        // Document importers report their own stream; otherwise the decompressing wrapper made in
        // initMolImport is returned.
        return (this.reader instanceof MDocumentImportIface) ? ((MDocumentImportIface)this.reader).getMolInputStream() : this.inputStream;
    }
}
