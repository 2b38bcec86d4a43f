/*
 * Reads cube text through MolInputStream, which must detect the format as "cube", and through the
 * importer that MolLoader creates with option "V". It then checks the VolumetricData object that
 * the importer stores under the property "VOLUMETRIC_DATA". A round trip through toFormat("cube")
 * must keep the comments, the axis vectors and the grid values.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Cube files with volumetric data.
 */
class CubeFormatTest {

    /**
     * Two comment lines, then the atom count and origin, three axis lines each giving a point
     * count and step vector, one atom line and 2×1×3 = 6 values; z runs fastest, so 1.0 and −0.25
     * are x 0 at z 0 and z 1, and 4.0 is x 1 at z 0.
     */
    static final String CUBE = "first comment\nsecond comment\n"
        + "    1    0.000000    0.000000    0.000000\n"
        + "    2    0.500000    0.000000    0.000000\n"
        + "    1    0.000000    0.500000    0.000000\n"
        + "    3    0.000000    0.000000    0.500000\n"
        + "    6    6.000000    1.000000    2.000000    3.000000\n"
        + "  1.00000E0 -2.50000E-1  3.00000E0  4.00000E0  5.00000E0  6.00000E0\n";

    static Molecule readCube(String text) throws IOException {
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(text.getBytes()));
        assertEquals("cube", in.getFormat());
        MolImportIface importer = MolLoader.createImporter(in, "V");
        Molecule mol = importer.createMol();
        importer.readMol(mol);
        return mol;
    }

    @Test
    void volumetricDataReadsAndWritesBack() throws IOException {
        Molecule mol = readCube(CUBE);
        assertEquals(6, mol.getAtom(0).getAtno());
        VolumetricData vd = (VolumetricData) mol.getPropertyObject("VOLUMETRIC_DATA");
        assertNotNull(vd);
        assertEquals("second comment", vd.secondComment);
        // Index 2 holds the x count of 2 from the first axis line.
        assertEquals(2, vd.pointCounts[2]); // x count; counts are stored z, y, x
        assertEquals(-0.25f, vd.values[1][0][0]); // [z][y][x]
        assertEquals(4.0f, vd.values[0][0][1]);

        String out = mol.toFormat("cube");
        VolumetricData back = (VolumetricData) readCube(out).getPropertyObject("VOLUMETRIC_DATA");
        assertEquals("first comment", back.firstComment);
        // The x component of the first axis vector.
        assertEquals(0.5f, back.axisVectors[0][0]);
        // Compares both x positions at every z after the round trip.
        for (int i = 0; i < 3; ++i) {
            assertEquals(vd.values[i][0][0], back.values[i][0][0]);
            assertEquals(vd.values[i][0][1], back.values[i][0][1]);
        }
    }

    @Test
    void orbitalRecordIsNotReadAsData() throws IOException {
        // a negative atom count adds an orbital record after the atom lines
        Molecule mol = readCube(CUBE.replace("comment\n    1", "comment\n   -1")
            .replace("\n  1.00000E0", "\n    1    5\n  1.00000E0"));
        VolumetricData vd = (VolumetricData) mol.getPropertyObject("VOLUMETRIC_DATA");
        assertEquals(1.0f, vd.values[0][0][0]);
        assertEquals(4.0f, vd.values[0][0][1]);
    }
}
