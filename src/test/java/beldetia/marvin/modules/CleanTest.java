/*
 * Tests Molecule.clean and partialClean, which give coordinates to molecules built without any,
 * and the Clean3D module's conformer search. build makes all-carbon graphs with single bonds; dist
 * and angle measure the result, and assertBondsAndSpacing checks each bond length against an open
 * range and requires every pair of atoms to be more than 1.0 apart. The first argument of clean
 * chooses 2D or 3D, and the option string chooses a variant such as conformer preparation or a
 * time limit.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class CleanTest {

    /** n carbons without coordinates, bonds given as pairs of atom indexes. */
    static Molecule build(int n, int... bonds) {
        // Indexes are zero-based and taken in pairs; an odd-length bonds array would throw at
        // bonds[i + 1].
        Molecule m = new Molecule();
        for (int i = 0; i < n; i++) {
            m.add(new MolAtom(6));
        }
        for (int i = 0; i < bonds.length; i += 2) {
            m.add(new MolBond(m.getAtom(bonds[i]), m.getAtom(bonds[i + 1]), 1));
        }
        return m;
    }

    /** Cyclohexane (atoms 0-5) carrying a propyl chain (6-8). */
    static Molecule propylcyclohexane() {
        // Ring bonds 0-1 through 5-0, then the chain 0-6, 6-7, 7-8.
        return build(9, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0, 0, 6, 6, 7, 7, 8);
    }

    static double dist(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static double angle(MolAtom a, MolAtom center, MolAtom b) {
        double c = dist(a, center), d = dist(b, center), e = dist(a, b);
        // Law of cosines: with both arms 1.54 and the far side 1.54·√3 ≈ 2.667, the cosine is
        // (2.372 + 2.372 − 7.115) / 4.743 = −0.5, which gives 120 degrees.
        return Math.toDegrees(Math.acos((c * c + d * d - e * e) / (2 * c * d)));
    }

    static void assertBondsAndSpacing(Molecule m, double min, double max) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            double d = dist(b.getAtom1(), b.getAtom2());
            assertTrue(d > min && d < max, "bond " + i + " length " + d);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                // Each pair is checked once, j > i, bonded atoms included.
                assertTrue(dist(m.getAtom(i), m.getAtom(j)) > 1.0, "atoms " + i + " and " + j + " overlap");
            }
        }
    }

    @Test
    void clean2DLaysOutRingsAndChains() {
        // naphthalene (0-9) with an ethyl group (10-11) on atom 0
        Molecule m = build(12, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0, 4, 6, 6, 7, 7, 8, 8, 9, 9, 3, 0, 10, 10, 11);
        assertTrue(m.clean(2, null));
        assertBondsAndSpacing(m, 1.5, 1.58);
        // ring atoms sit on regular hexagons: every atom of the first ring is as far from its centre
        double cx = 0, cy = 0;
        for (int i = 0; i < 6; i++) {
            cx += m.getAtom(i).getX() / 6;
            cy += m.getAtom(i).getY() / 6;
        }
        for (int i = 0; i < 6; i++) {
            double r = Math.hypot(m.getAtom(i).getX() - cx, m.getAtom(i).getY() - cy);
            // A regular hexagon's circumradius equals its side, so 1.54 bonds give a radius of
            // 1.54.
            assertEquals(1.54, r, 0.01);
        }
        assertEquals(120, angle(m.getAtom(5), m.getAtom(0), m.getAtom(1)), 1);
    }

    @Test
    void clean2DKeepsSmilesStereo() throws Exception {
        // a 0D molecule holds its parity in the atom flags; clean must turn it into a wedge
        Molecule m = SmilesTest.read("N[C@@H](C)C(=O)O", "smiles");
        // The SMILES is written before cleaning, and the "@" check shows the compared text really
        // carries stereo.
        String before = m.toFormat("smiles").trim();
        assertTrue(m.clean(2, null));
        assertEquals(before, m.toFormat("smiles").trim());
        assertTrue(before.contains("@"), before);
    }

    @Test
    void clean2DOptionTwoIsAccepted() {
        // Standard error goes into a buffer during the clean and is restored in the finally block
        // even when the assertion throws.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf));
        try {
            assertTrue(build(3, 0, 1, 1, 2).clean(2, "2"));
        } finally {
            System.setErr(err);
        }
        assertFalse(buf.toString().contains("bad Clean2D option"), buf.toString());
    }

    @Test
    void partialCleanKeepsFixedAtoms() {
        Molecule m = propylcyclohexane();
        // The first clean gives the atoms that will be held fixed their coordinates.
        m.clean(2, null);
        int n = m.getAtomCount();
        double[][] before = new double[n][];
        int[] fixed = new int[n];
        for (int i = 0; i < n; i++) {
            before[i] = new double[] {m.getAtom(i).getX(), m.getAtom(i).getY()};
            // Every original atom, indexes 0 to n − 1, is listed as fixed.
            fixed[i] = i;
        }
        // new atoms without coordinates, as Hydrogenize adds them
        for (int k : new int[] {2, 3, 8, 8}) {
            MolAtom o = new MolAtom(8);
            m.add(o);
            m.add(new MolBond(m.getAtom(k), o, 1));
        }
        m.partialClean(2, fixed, null);
        for (int i = 0; i < n; i++) {
            assertEquals(before[i][0], m.getAtom(i).getX(), 1e-9);
            assertEquals(before[i][1], m.getAtom(i).getY(), 1e-9);
        }
        // The range is wider than for pure carbon because of the new C-O bonds.
        assertBondsAndSpacing(m, 1.3, 1.6);
    }

    @Test
    void clean3DGivesSensibleGeometry() {
        Molecule m = propylcyclohexane();
        assertTrue(m.clean(3, null));
        assertBondsAndSpacing(m, 1.45, 1.65);
        // ring, ring-to-chain and chain angles are tetrahedral-like
        assertEquals(111, angle(m.getAtom(0), m.getAtom(1), m.getAtom(2)), 8);
        assertEquals(111, angle(m.getAtom(1), m.getAtom(0), m.getAtom(6)), 8);
        assertEquals(111, angle(m.getAtom(6), m.getAtom(7), m.getAtom(8)), 8);
        // not flat: the chair puts ring atoms off the mean plane
        double zmin = Double.MAX_VALUE, zmax = -Double.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            zmin = Math.min(zmin, m.getAtom(i).getZ());
            zmax = Math.max(zmax, m.getAtom(i).getZ());
        }
        assertTrue(zmax - zmin > 0.3);
    }

    @Test
    void old3DCleanerOptionWorks() {
        Molecule m = propylcyclohexane();
        assertTrue(m.clean(3, "c{1}"));
        assertBondsAndSpacing(m, 1.3, 1.8);
    }

    /** Cleans m for conformers, then asks the engine for them as the conformer dialog does. */
    private static Molecule[] calcConformers(Molecule m) {
        // The molecule is cleaned with "S{conformers}" before the engine, loaded by name, is asked
        // through its "calcConformers" callback.
        assertTrue(m.clean(3, "S{conformers}"));
        CallbackIface engine = (CallbackIface) MarvinModule.load("Clean3D", null);
        return (Molecule[]) engine.callback("calcConformers", m);
    }

    @Test
    void calcConformersGivesSeveralForFlexibleChain() {
        Molecule[] conformers = calcConformers(build(6, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5));
        assertNotNull(conformers);
        assertTrue(conformers.length > 1);
        for (Molecule c : conformers) {
            assertEquals(6, c.getAtomCount());
            assertBondsAndSpacing(c, 1.45, 1.65);
        }
    }

    @Test
    void calcConformersWithSingleAtomFirst() {
        // a counter-ion as the first fragment, then a flexible chain
        Molecule[] conformers = calcConformers(build(7, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6));
        assertNotNull(conformers);
        assertTrue(conformers.length > 1);
    }

    @Test
    void cleanAfterTimedOutCleanRunsWithoutLimit() {
        // Fifty-eight entries make 29 bonds that link atoms 0 to 29 into one chain.
        int[] chain = new int[58];
        for (int i = 0; i < 29; i++) {
            chain[2 * i] = i;
            chain[2 * i + 1] = i + 1;
        }
        // a conformer search on a long chain takes several seconds, so one second runs out
        build(30, chain).clean(3, "S{conformers}[timelimit]{1}");
        Molecule m = propylcyclohexane();
        // The later clean, on a different molecule, must still give full geometry after the
        // earlier run hit its time limit.
        m.clean(3, "[timelimit]{0}");
        assertBondsAndSpacing(m, 1.45, 1.65);
    }
}
