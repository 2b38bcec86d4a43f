package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class CleanTest {

    /** Benzene with a three-carbon chain, built atom by atom without coordinates. */
    static Molecule propylbenzene() {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[9];
        for (int i = 0; i < 9; i++) {
            a[i] = new MolAtom(6);
            m.add(a[i]);
        }
        for (int i = 0; i < 6; i++) {
            m.add(new MolBond(a[i], a[(i + 1) % 6], i % 2 == 0 ? 2 : 1));
        }
        m.add(new MolBond(a[0], a[6], 1));
        m.add(new MolBond(a[6], a[7], 1));
        m.add(new MolBond(a[7], a[8], 1));
        return m;
    }

    static double dist(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Test
    void clean2DLaysOutChainAndRing() {
        Molecule m = propylbenzene();
        assertTrue(m.clean(2, null));
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            System.err.println("bond " + i + " " + dist(b.getAtom1(), b.getAtom2()) + " desired " + m.getDesiredLength(b));
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            System.err.println(m.getAtom(i).getX() + " " + m.getAtom(i).getY() + " " + m.getAtom(i).getZ());
        }
    }

    @Test
    void clean3D() {
        Molecule m = propylbenzene();
        boolean ok = m.clean(3, null);
        System.err.println("3D ok " + ok + " dim " + m.getDim());
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            System.err.println("bond " + i + " " + dist(b.getAtom1(), b.getAtom2()));
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            System.err.println(m.getAtom(i).getAtno() + " " + m.getAtom(i).getX() + " " + m.getAtom(i).getY() + " " + m.getAtom(i).getZ());
        }
    }
}
