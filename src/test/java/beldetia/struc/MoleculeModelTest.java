/*
 * Builds molecules atom by atom and checks formula and mass, aromaticity, ring perception,
 * hydrogen handling, superatom S-groups, stereo parity and chirality, enhanced stereo groups,
 * valence checks, serialization, bond order from length, cloning and R-group fusion. The helpers
 * atom and bond add each new atom or bond to the molecule at once, so a later bond joins atoms
 * that are already present. ring, ethanol and bromochlorofluoromethane build on them and call
 * setDim(2) only after all atoms and bonds are in place. Each test builds its own molecule, so the
 * tests share no state.
 */
package beldetia.struc;

import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The core molecule model, driven through Molecule as the program calls it.
 */
class MoleculeModelTest {

    /**
     * The atom gets z = 0. The tests assume atoms keep the order in which they were added, for
     * example when they look up atom 1 with getAtom(1).
     */
    private static MolAtom atom(Molecule m, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno, x, y, 0);
        m.add(a);
        return a;
    }

    /**
     * The type may carry stereo flags ORed into the order, as in 1 | MolBond.UP for a wedged
     * single bond.
     */
    private static MolBond bond(Molecule m, MolAtom a, MolAtom b, int type) {
        MolBond bd = new MolBond(a, b, type);
        m.add(bd);
        return bd;
    }

    /** Ring of n carbons, bonds alternating single/double when kekule is set. */
    private static MolAtom[] ring(Molecule m, int n, boolean kekule) {
        MolAtom[] a = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            // Atoms sit on a circle of radius 1.4 at angle 2πi/n. For n = 6 the steps are 60°, and
            // a[0] lands at (1.4, 0).
            double t = 2 * Math.PI * i / n;
            a[i] = atom(m, 6, 1.4 * Math.cos(t), 1.4 * Math.sin(t));
        }
        for (int i = 0; i < n; i++) {
            // The modulo makes the last bond join a[n-1] back to a[0], closing the ring. With
            // kekule set, even i gets a double bond, so for n = 6 bonds 0, 2 and 4 are double.
            bond(m, a[i], a[(i + 1) % n], kekule && i % 2 == 0 ? 2 : 1);
        }
        m.setDim(2);
        return a;
    }

    /**
     * Only heavy atoms, C-C-O, are built, so the six hydrogens of the formula must come from
     * implicit counts: 3 on the first carbon, 2 on the second and 1 on the oxygen.
     */
    private static Molecule ethanol() {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0);
        MolAtom c2 = atom(m, 6, 1.3, 0.75);
        MolAtom o = atom(m, 8, 2.6, 0);
        bond(m, c1, c2, 1);
        bond(m, c2, o, 1);
        m.setDim(2);
        return m;
    }

    @Test
    void ethanolBuiltAtomByAtomGivesFormulaAndMasses() {
        Molecule m = ethanol();
        assertEquals("C2H6O", m.getFormula());
        // Average mass 2·12.011 + 6·1.008 + 15.999 ≈ 46.07. Monoisotopic mass 2·12 + 6·1.007825 +
        // 15.994915 ≈ 46.0419.
        assertEquals(46.07, m.getMass(), 0.01);
        assertEquals(46.0419, m.getExactMass(), 0.0005);
    }

    @Test
    void kekuleBenzeneAromatizesAndDearomatizes() {
        Molecule m = new Molecule();
        ring(m, 6, true);
        m.aromatize();
        for (int i = 0; i < 6; i++) {
            assertEquals(MolBond.AROMATIC, m.getBond(i).getType());
        }
        // dearomatize must return a valid Kekulé form: every bond single or double, three doubles
        // in all, and one implicit H on each carbon.
        m.dearomatize();
        int doubles = 0;
        for (int i = 0; i < 6; i++) {
            int t = m.getBond(i).getType();
            assertTrue(t == 1 || t == 2);
            doubles += t == 2 ? 1 : 0;
            assertEquals(1, m.getAtom(i).getImplicitHcount());
        }
        assertEquals(3, doubles);
        assertEquals("C6H6", m.getFormula());
    }

    @Test
    void naphthaleneHasTwoSixRings() {
        Molecule m = new Molecule();
        // The chain b0..b3 runs from a[0] to a[1], giving a second ring a0-b0-b1-b2-b3-a1. With 10
        // atoms and 11 bonds the smallest set of smallest rings has 11 − 10 + 1 = 2 rings, each of
        // six atoms.
        MolAtom[] a = ring(m, 6, false);
        MolAtom p = a[0];
        MolAtom[] b = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            b[i] = atom(m, 6, 3 + i, 1);
            bond(m, i == 0 ? p : b[i - 1], b[i], 1);
        }
        bond(m, b[3], a[1], 1);
        int[][] sssr = m.getSSSR();
        assertEquals(2, sssr.length);
        assertEquals(6, sssr[0].length);
        assertEquals(6, sssr[1].length);
    }

    @Test
    void explicitHydrogensAreAddedAndRemoved() {
        Molecule m = ethanol();
        // hydrogenize(true) turns the 6 implicit hydrogens into atoms, giving 3 + 6 = 9 atoms.
        // hydrogenize(false) removes them again, and the formula must not change.
        m.hydrogenize(true);
        assertEquals(9, m.getAtomCount());
        assertEquals(0, m.getImplicitHcount());
        m.hydrogenize(false);
        assertEquals(3, m.getAtomCount());
        assertEquals(6, m.getImplicitHcount());
        assertEquals("C2H6O", m.getFormula());
    }

    @Test
    void superatomSgroupContractsAndExpands() {
        // acetic acid, with C(=O)OH abbreviated as COOH
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0);
        MolAtom c2 = atom(m, 6, 1.54, 0);
        MolAtom o1 = atom(m, 8, 2.3, 1.3);
        MolAtom o2 = atom(m, 8, 2.3, -1.3);
        bond(m, c1, c2, 1);
        bond(m, c2, o1, 2);
        bond(m, c2, o2, 1);
        m.setDim(2);
        // c2, o1 and o2 go into the S-group while c1 stays outside, so c1-c2 is the only bond
        // crossing the group border.
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.setSubscript("COOH");
        m.setSgroupParent(c2, sg, true);
        m.setSgroupParent(o1, sg, true);
        m.setSgroupParent(o2, sg, true);

        // Contracting replaces the three grouped atoms with one superatom: 4 atoms become 2 (c1
        // and the superatom, at index 1), and 3 bonds become the 1 crossing bond.
        assertTrue(m.contractSgroups());
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
        assertSame(sg.getSuperAtom(), m.getAtom(1));

        // Expanding must restore all 4 atoms and 3 bonds. The formula counts implicit hydrogens, 3
        // on the methyl and 1 on the OH, giving C2H4O2.
        assertTrue(m.expandSgroups());
        assertEquals(4, m.getAtomCount());
        assertEquals(3, m.getBondCount());
        assertEquals("C2H4O2", m.getFormula());
    }

    /** CHFClBr with the F on a wedge. */
    private static Molecule bromochlorofluoromethane() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, 0, 0);
        MolAtom f = atom(m, 9, 0, 1.5);
        MolAtom cl = atom(m, 17, 1.3, -0.75);
        MolAtom br = atom(m, 35, -1.3, -0.75);
        // The UP flag makes the C-F bond a wedge, which gives the central carbon at index 0 its
        // configuration.
        bond(m, c, f, 1 | MolBond.UP);
        bond(m, c, cl, 1);
        bond(m, c, br, 1);
        m.setDim(2);
        return m;
    }

    @Test
    void stereoCentreGetsParityFromWedge() {
        Molecule m = bromochlorofluoromethane();
        // Masking with PARITY_EITHER keeps only the parity bits, and the wedge must fix the parity
        // to odd or even.
        int p = m.getParity(0) & StereoConstants.PARITY_EITHER;
        assertTrue(p == StereoConstants.PARITY_ODD || p == StereoConstants.PARITY_EVEN, "parity " + p);
        assertEquals(StereoConstants.CHIRALITY_S, m.getChirality(0));
        // setFlags with STEREO1_MASK replaces the wedge with a hashed bond on the same C-F bond.
        // The test expects the new masked parity to be p XORed with PARITY_EITHER, so turning the
        // wedge over must change the parity.
        m.getBond(0).setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
        assertEquals(StereoConstants.PARITY_EITHER ^ p, m.getParity(0) & StereoConstants.PARITY_EITHER);
    }

    @Test
    void ungroupedStereoCentreJoinsAnAndGroup() {
        Molecule m = bromochlorofluoromethane();
        // The molecule has one stereo centre, carbon 0. convert must return 1 and put that carbon
        // into an AND group, while the fluorine at index 1 stays ungrouped.
        assertEquals(1, beldetia.util.EnhStereoConverter.convert(m, false, 0));
        assertEquals(StereoConstants.STGRP_AND, m.getAtom(0).getStereoGroupType());
        assertEquals(StereoConstants.STGRP_NONE, m.getAtom(1).getStereoGroupType());
    }

    @Test
    void fiveValentCarbonReportsValenceError() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, 0, 0);
        for (int i = 0; i < 4; i++) {
            // Four carbons are placed at angles 0 to 3 radians at unit distance. Four single bonds
            // fill carbon's valence without an error.
            bond(m, c, atom(m, 6, Math.cos(i), Math.sin(i)), 1);
        }
        assertFalse(c.hasValenceError());
        // A fifth single bond must be reported as a valence error, and the implicit hydrogen count
        // must then drop to 0 rather than go negative.
        bond(m, c, atom(m, 6, 2, 2), 1);
        assertTrue(c.hasValenceError());
        assertEquals(0, c.getImplicitHcount());
    }

    // ---- faults in the rules these rest on ----

    @Test
    void aromaticNitrogenWithThreeBondsIsValid() {
        // N-methylpyrrole with aromatic ring bonds
        Molecule m = new Molecule();
        MolAtom[] r = ring(m, 5, false);
        for (int i = 0; i < 5; i++) {
            // All five ring bonds are set to aromatic before atom 0 becomes nitrogen. The nitrogen
            // then has two aromatic ring bonds and one single bond to the methyl added next.
            m.getBond(i).setType(MolBond.AROMATIC);
        }
        r[0].setAtno(7);
        bond(m, r[0], atom(m, 6, 2.8, 0), 1);
        // valenceCheck is run after the atom and bond changes so that hasValenceError and the
        // hydrogen count reflect them. The nitrogen must be valid and carry no hydrogen.
        m.valenceCheck();
        assertFalse(r[0].hasValenceError());
        assertEquals(0, r[0].getImplicitHcount());
    }

    @Test
    void serializationKeepsAtomsAndBonds() throws Exception {
        Molecule m = ethanol();
        m.setName("ethanol");
        // grinvOptions is a public field, and the round trip must keep its value as well as the
        // atoms, bonds, name and dimension.
        m.grinvOptions = 5;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream oo = new ObjectOutputStream(bo);
        oo.writeObject(m);
        oo.close();
        Molecule r = (Molecule)new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
        assertEquals(3, r.getAtomCount());
        assertEquals(2, r.getBondCount());
        assertEquals("ethanol", r.getName());
        assertEquals(2, r.getDim());
        assertEquals("C2H6O", r.getFormula());
        // The first bond joins c1 and c2. Java serialization restores shared references within one
        // stream, so the bond's second atom must be the very object at atom index 1.
        assertSame(r.getAtom(1), r.getBond(0).getAtom2());
        assertEquals(5, r.grinvOptions);
    }

    @Test
    void bondOrderFollowsLength() {
        Molecule m = new Molecule();
        MolAtom a = atom(m, 6, 0, 0);
        MolAtom b = atom(m, 6, 1.54, 0);
        MolBond bd = bond(m, a, b, 1);
        // a stays at the origin, so the bond length equals b's x: 1.54, 1.34 and 1.20 are typical
        // C-C single, double and triple bond lengths, and they must map to orders 1, 2 and 3.
        assertEquals(1, bd.calcOrderFromLength());
        b.setX(1.34);
        assertEquals(2, bd.calcOrderFromLength());
        b.setX(1.20);
        assertEquals(3, bd.calcOrderFromLength());
    }

    @Test
    void bondDiffersFromPlainEdge() {
        MolAtom a = new MolAtom(6), b = new MolAtom(6);
        // A MolBond and a CEdge on the same two atoms must not count as having equal properties.
        assertFalse(new MolBond(a, b).haveEqualProperties(new CEdge(a, b)));
    }

    @Test
    void selectionCloneOwnsItsAtoms() {
        Molecule m = ethanol();
        SelectionMolecule sel = new SelectionMolecule();
        sel.fuse(m);
        SelectionMolecule c = (SelectionMolecule)sel.clone();
        // The clone must hold its own atom objects: its atom 0 is not found in the original
        // selection (-1), but is found in the clone at index 0.
        assertEquals(-1, sel.indexOf(c.getAtom(0)));
        assertEquals(0, c.indexOf(c.getAtom(0)));
    }

    @Test
    void clonedDataSgroupKeepsItsOwnData() {
        Molecule m = ethanol();
        DataSgroup dsg = new DataSgroup(m);
        dsg.setData("first");
        // After cloning, setting data on the copy must leave the original's data unchanged, so the
        // two S-groups must not share their data.
        DataSgroup copy = (DataSgroup) dsg.cloneSgroup(m, null);
        copy.setData("second");
        assertEquals("first", dsg.getData());
        assertEquals("second", copy.getData());
    }

    @Test
    void fusingAddsAnUnknownRgroupAsNew() {
        RgMolecule target = new RgMolecule();
        target.setRoot(ethanol());
        RgMolecule source = new RgMolecule();
        source.setRoot(new Molecule());
        source.addRgroup(1, ethanol());
        // The target has no R-group 1, so fusing must add the source's R-group as a new one, with
        // its single ethanol member of 3 atoms.
        target.fuse(source);
        assertEquals(1, target.getRgroupCount());
        assertEquals(3, target.getRgroupMember(0, 0).getAtomCount());
    }
}
