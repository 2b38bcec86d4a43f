/*
 * Compresses molfile text with GZIPOutputStream, checks that MolInputStream detects "gzip" and
 * that MolLoader's importer reads it, then writes the molecule with toBinFormat and reads it
 * again. The base64 test MIME-encodes the same compressed data and expects the format to be
 * detected as "base64:gzip" and still read by MolfileTest.read.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Gzip-compressed molfiles.
 */
class GzipFormatTest {

    static Molecule readGzip(byte[] data) throws IOException {
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(data));
        assertEquals("gzip", in.getFormat());
        MolImportIface importer = MolLoader.createImporter(in, null);
        Molecule mol = importer.createMol();
        importer.readMol(mol);
        return mol;
    }

    @Test
    void gzipMolfileReadsAndWritesBack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bytes);
        gz.write(MolfileTest.NITROMETHANE.getBytes());
        // Closing finishes the gzip trailer before the bytes are taken.
        gz.close();
        Molecule mol = readGzip(bytes.toByteArray());
        assertEquals(4, mol.getAtomCount());
        // The first atom carries mass number 13 from the nitromethane molfile.
        assertEquals(13, mol.getAtom(0).getMassno());

        // plain "gzip" wraps a molfile
        Molecule back = readGzip(mol.toBinFormat("gzip"));
        // The round trip must give identical molfile text.
        assertEquals(mol.toFormat("mol"), back.toFormat("mol"));
        // With "gzip:1sdf" the compressed content is read back as sdf.
        assertEquals("sdf", readGzip(mol.toBinFormat("gzip:1sdf")).getInputFormat());
    }

    @Test
    void base64GzipMolfileReads() throws IOException {
        // as a page passes it: base64 text in lines of 76 chars
        String text = Base64.getMimeEncoder().encodeToString(
            MolfileTest.read(MolfileTest.NITROMETHANE).toBinFormat("gzip"));
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(text.getBytes()));
        assertEquals("base64:gzip", in.getFormat());
        Molecule mol = MolfileTest.read(text);
        assertEquals(4, mol.getAtomCount());
        assertEquals(13, mol.getAtom(0).getMassno());
    }
}
