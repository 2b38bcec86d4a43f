/*
 * Checks that SMILES, SMARTS and CXSMILES text reads into molecules and writes back, then queries
 * the atoms, bonds, stereo and reaction parts of the result. Every read goes through the same path
 * as the loader: read builds an importer from a byte stream, reads one record and returns the root
 * of the R-group molecule, so reaction input comes back as that root and the tests cast it. Round
 * trips compare the formula, the bond count and a second writing. Stereo is checked by reading the
 * written text again.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * SMILES, SMARTS and CXSMILES import (SmilesImport, CxsmilesImport) and export (SmilesExport,
 * CxsmilesExport).
 */
class SmilesTest {

    /** Reads the first structure of text as MolLoader does; a null format is detected. */
    static Molecule read(String text, String format) throws IOException {
        // A null format leaves the stream to detect it; the CXSMILES tests depend on this and
        // expect "cxsmiles" as the input format.
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(text.getBytes()), format, null);
        MolImportIface imp = MolLoader.createImporter(in, null);
        Molecule mol = imp.createMol();
        // A false result means no record was read, so the test fails here instead of going on with
        // an empty molecule.
        assertTrue(imp.readMol(mol));
        // The importer's molecule is an R-group molecule whose root holds the structure; for
        // reaction input that root is a reaction molecule.
        return ((RgMolecule) mol).getRoot();
    }

    @Test
    void smilesIsReadAndWrittenBackAlike() throws IOException {
        String[] smiles = { "c1ccncc1", "c1cc[nH]c1", "CC(=O)[O-].[Na+]", "[13CH3]C1CC1",
            "F/C=C\\F", "N[C@@H](C)C(=O)O" };
        // Each string is read, written, read again and written again, and the second writing must
        // equal the first, so one round reaches a fixed form even where it differs from the input
        // text.
        for (int i = 0; i < smiles.length; ++i) {
            Molecule mol = read(smiles[i], "smiles");
            String written = mol.toFormat("smiles").trim();
            Molecule again = read(written, "smiles");
            assertEquals(mol.getFormula(), again.getFormula(), written);
            assertEquals(mol.getBondCount(), again.getBondCount(), written);
            assertEquals(written, again.toFormat("smiles").trim(), smiles[i]);
        }
        // the stereo is written too: L-alanine stays S, the difluoroethene cis
        Molecule ala = read(read("N[C@@H](C)C(=O)O", "smiles").toFormat("smiles"), "smiles");
        // Atom 1 is the stereo carbon; reading the written SMILES again shows that the stereo
        // survived writing.
        assertEquals(StereoConstants.CHIRALITY_S, ala.getChirality(1));
        Molecule cis = read(read("F/C=C\\F", "smiles").toFormat("smiles"), "smiles");
        // Atoms 0 and 3 are the two fluorines and bond 1 is the double bond, so cis is measured
        // between the fluorines across it.
        assertEquals(StereoConstants.CIS, cis.getStereo2(cis.getBond(1), cis.getAtom(0), cis.getAtom(3)));
        Molecule pyridine = read("c1ccncc1", "smiles");
        // Bond 5 is the ring closure from the last atom back to the first, so aromaticity reaches
        // the closing bond too; atom 3 is the nitrogen, which carries no hydrogen.
        assertEquals(MolBond.AROMATIC, pyridine.getBond(5).getType());
        assertEquals(0, pyridine.getAtom(3).getImplicitHcount());
        // In pyrrole the bracketed nH at atom 3 keeps its one hydrogen.
        assertEquals(1, read("c1cc[nH]c1", "smiles").getAtom(3).getImplicitHcount());
        // Text after the space is taken as the molecule's name, not as SMILES.
        Molecule salt = read("CC(=O)[O-].[Na+] acetate", "smiles");
        assertEquals(-1, salt.getAtom(3).getCharge());
        assertEquals(1, salt.getAtom(4).getCharge());
        // The sodium ion is a separate part, so only the three acetate bonds count: C-C, C=O and
        // C-O.
        assertEquals(3, salt.getBondCount());
        assertEquals("acetate", salt.getName());
        Molecule ring = read("[13CH3]C1CC1", "smiles");
        assertEquals(13, ring.getAtom(0).getMassno());
        // Ring closure 1 joins atom 3 back to atom 1, which closes the cyclopropane.
        assertTrue(ring.getAtom(3).isBoundTo(ring.getAtom(1)));
    }

    /** '@' and '@@' depend on the written order of the ligands: both strings are L-alanine. */
    @Test
    void tetrahedralStereoFollowsWrittenOrder() throws IOException {
        assertEquals(StereoConstants.CHIRALITY_S, read("N[C@@H](C)C(=O)O", "smiles").getChirality(1));
        // Swapping N and the methyl in the written order turns '@@' into '@' for the same centre,
        // so this string is also S.
        assertEquals(StereoConstants.CHIRALITY_S, read("C[C@H](N)C(=O)O", "smiles").getChirality(1));
        // The same order with '@@' instead of '@' gives the mirror image, R.
        assertEquals(StereoConstants.CHIRALITY_R, read("C[C@@H](N)C(=O)O", "smiles").getChirality(1));
    }

    /** A slash before the double bond atom counts reversed, so "C(/F)=C/F" is cis. */
    @Test
    void doubleBondStereoFollowsSlashes() throws IOException {
        String[] smiles = { "F/C=C/F", "F\\C=C\\F", "F/C=C\\F", "C(/F)=C/F" };
        int[] stereo = { StereoConstants.TRANS, StereoConstants.TRANS, StereoConstants.CIS, StereoConstants.CIS };
        for (int i = 0; i < smiles.length; ++i) {
            Molecule mol = read(smiles[i], "smiles");
            // This picks the double bond, whichever of the first two bonds it is.
            MolBond db = mol.getBond(1).getType() == 2 ? mol.getBond(1) : mol.getBond(0);
            // In "C(/F)=C/F" the first fluorine is atom 1, written after its carbon; in the other
            // strings it is atom 0.
            MolAtom f1 = mol.getAtom(smiles[i].startsWith("F") ? 0 : 1);
            // In "C(/F)=C/F" the first slash stands before the fluorine and is counted reversed,
            // so the string means the same as "F\C=C/F", which is cis.
            assertEquals(stereo[i], mol.getStereo2(db, f1, mol.getAtom(3)), smiles[i]);
        }
    }

    /** An atom map alone puts an organic subset atom in brackets. */
    @Test
    void atomMapsAreWritten() throws IOException {
        String rxn = "[CH3:1][OH:2]>>[CH2:1]=[O:2]";
        // The mapped reaction must be written back unchanged, with brackets kept on the mapped
        // atoms.
        assertEquals(rxn, read(rxn, "smiles").toFormat("smiles").trim());
        Molecule acid = read("[CH3:1][C:2](=[O:3])[OH:4]", "smiles");
        assertEquals("[CH3:1][C:2](=[O:3])[OH:4]", acid.toFormat("cxsmiles").trim());
        // SMARTS output keeps the element and the map number but drops the hydrogen counts.
        assertEquals("[C:1][C:2](=[O:3])[O:4]", acid.toFormat("smarts").trim());
    }

    @Test
    void reactionSmilesGivesReactantsAgentsAndProducts() throws IOException {
        // read returns the root, which for reaction SMILES is the reaction itself.
        RxnMolecule rxn = (RxnMolecule) read("CC.O>[Pt]>CCO", "smiles");
        assertEquals(2, rxn.getReactantCount());
        // The part between the two '>' is the agent, here platinum.
        assertEquals(1, rxn.getAgentCount());
        assertEquals(1, rxn.getProductCount());
        assertEquals(3, rxn.getProduct(0).getAtomCount());
        assertEquals("CC.O>[Pt]>CCO", rxn.toFormat("smiles").trim());
    }

    @Test
    void smartsGivesQueryAtomsAndBonds() throws IOException {
        Molecule mol = read("[C;R]-,=[#7,#8]!@*", "smarts");
        MolAtom c = mol.getAtom(0);
        assertEquals(6, c.getAtno());
        assertEquals(2, c.getQueryAromaticity());
        assertEquals(256, c.getQPropAsInt("R"));
        // Atom 1 is the list [#7,#8], which has two elements.
        assertEquals(2, mol.getAtom(1).getList().length);
        assertEquals(MolBond.SINGLE_OR_DOUBLE, mol.getBond(0).getType());
        // '!@' makes bond 1 a non-ring bond, held under the topology mask.
        assertEquals(MolBond.TOPOLOGY_CHAIN, mol.getBond(1).getFlags() & MolBond.TOPOLOGY_MASK);
        // the query properties and the hetero atom are written back
        assertEquals("[C;R]-,=[#7,#8]!@*", mol.toFormat("smarts").trim());
        // The writer starts from the aromatic atom, so the two atoms swap places. The implicit
        // bond, which in SMARTS means single or aromatic, is written out as "-,:".
        assertEquals("[c,n;h1]-,:[!#6;!#1]", read("[!#6;!#1][c,n;h1]", "smarts").toFormat("smarts").trim());
        // "/?" stays a query string, and the '/' across the double bond becomes one too
        Molecule dir = read("C/C=C/?C", "smarts");
        assertEquals("/", dir.getBond(0).getQuerystr());
        assertEquals("/?", dir.getBond(2).getQuerystr());
    }

    /** The '/' across the double bond is found past a bracket atom on either side. */
    @Test
    void smartsSlashAcrossBracketAtom() throws IOException {
        // In "C/?C=[C]/C" the plain slash after the bracket atom is bond 2; in the second string
        // it is bond 0, before the bracket atom.
        assertEquals("/", read("C/?C=[C]/C", "smarts").getBond(2).getQuerystr());
        assertEquals("/", read("C/[C]=C/?C", "smarts").getBond(0).getQuerystr());
    }

    /** Coordinates are read and written in the atoms' written order, in reactions too. */
    @Test
    void cxsmilesCarriesCoordinates() throws IOException {
        // Empty third fields give 2D coordinates, and the second string's filled z values make it
        // 3D. Reaction coordinates follow the written order of reactant, agent and product, so the
        // agent oxygen is the third point, at x = 2.
        String[] cx = { "CCO |(0,0,;1.5,0,;2.25,1.3,)|", "C[NH3+] |(0,0,1.5;1,0,-1.5)|",
            "CC>O>C |(0,0,;1,0,;2,1,;3,0,)|" };
        int[] dims = { 2, 3, 2 };
        for (int i = 0; i < cx.length; ++i) {
            // The trailing " name" checks that text after the coordinate block is split off, and
            // the null format checks detection.
            Molecule mol = read(cx[i] + " name", null);
            assertEquals("cxsmiles", mol.getInputFormat());
            assertEquals(dims[i], mol.getDim());
            // The written coordinate block equals the input, so both the atom order and the number
            // formatting are kept.
            assertEquals(cx[i], mol.toFormat("cxsmiles").trim());
        }
        assertEquals(1.3, read(cx[0], null).getAtom(2).getY(), 1e-9);
        assertEquals(2.0, ((RxnMolecule) read(cx[2], null)).getAgent(0).getAtom(0).getX(), 1e-9);
    }

    /** With 2D coordinates '@' and '@@' become wedges: the chirality is kept and written back. */
    @Test
    void cxsmilesCoordinatesKeepTetrahedralStereo() throws IOException {
        String[] smiles = { "C[C@H](N)C(O)=O", "C[C@@H](N)C(O)=O" };
        int[] chirality = { StereoConstants.CHIRALITY_S, StereoConstants.CHIRALITY_R };
        for (int i = 0; i < smiles.length; ++i) {
            // Six points for the six heavy atoms C, C, N, C, O, O give a 2D layout, so the '@'
            // stereo has to pass through that geometry.
            Molecule mol = read(smiles[i] + " |(0,0,;1.3,0.75,;1.3,2.25,;2.6,0,;3.9,0.75,;2.6,-1.5,)|", null);
            assertEquals(2, mol.getDim());
            assertEquals(chirality[i], mol.getChirality(1), smiles[i]);
            // The written SMILES recovers the original '@' or '@@' from the 2D layout.
            assertEquals(smiles[i], mol.toFormat("smiles").trim());
        }
    }

    /** Two hydrogens on a carbon of a 3D structure make no stereo centre in SMARTS. */
    @Test
    void smartsOfExplicitHydrogensIn3D() throws IOException {
        // The xyz record holds the atom count 9, a name line, then one element with x, y and z per
        // line; the six hydrogens are explicit atoms.
        Molecule ethanol = MrvExportTest.read("9\nethanol\nC 0 0 0\nC 1.5 0 0\nO 2 1.35 0\n"
            + "H -0.36 1.03 0\nH -0.36 -0.5 0.9\nH -0.36 -0.5 -0.9\nH 1.86 -0.5 0.9\nH 1.86 -0.5 -0.9\n"
            + "H 2.95 1.3 0\n", "xyz");
        assertEquals(3, ethanol.getDim());
        // Every bond is written as '~' and every hydrogen as [H]; neither carbon gets a chirality
        // mark, although each carries explicit hydrogens in 3D.
        assertEquals("[H]~[#8]~[#6](~[H])(~[H])~[#6](~[H])(~[H])~[H]", ethanol.toFormat("smarts").trim());
    }

    /** Asking an aromatizer twice for the aromatic rings of naphthalene gives its two rings. */
    @Test
    void daylightAromaticRingsOfSmilesAreFoundOnce() throws IOException {
        Aromata aromata = new Aromata();
        aromata.callback("setMol", read("c1ccc2ccccc2c1", "smiles"));
        // The result of this first call is discarded; the second call must still list
        // naphthalene's two rings.
        aromata.callback("getDaylightAromRings", null);
        assertEquals(2, ((int[][]) aromata.callback("getDaylightAromRings", null)).length);
    }

    @Test
    void malformedSmilesFails() {
        // These are an unclosed ring, an unclosed branch, an unopened branch, an unknown element,
        // a doubled bond, an unclosed bracket and a stray bar; each must raise IOException.
        String[] bad = { "C1CC", "C(C", "CC)", "C[Xx]", "C==C", "[CH3", "C|" };
        for (int i = 0; i < bad.length; ++i) {
            String s = bad[i];
            assertThrows(IOException.class, () -> read(s, "smiles"), s);
        }
        // The readSmiles callback returns null instead of throwing: the bracketed "[C;R]" gives a
        // result, the unbracketed "C;R" does not.
        assertNotEquals(null, new SmilesImport().callback("readSmiles", "[C;R]"));
        assertEquals(null, new SmilesImport().callback("readSmiles", "C;R"));
    }
}
