/*
 * Adds and removes explicit hydrogens and lone-pair atoms on a molecule graph, dispatched by the
 * string command given to callback. Add paths work on the graph union: they compute a per-atom
 * count, then place new atoms in 3D, in 2D, or without coordinates, and route every new bond
 * through attachAtom so selections and S-groups stay consistent. Remove paths walk atoms from the
 * highest index down so that removals do not shift atoms still to be visited. The GUI-contracted
 * flag of the owning Molecule is cleared for the duration of any command and then restored.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;

import java.util.Vector;

public class Hydrogenize implements CallbackIface, StereoConstants {
    /**
     * Add and remove Hydrogen Atoms and lone pairs Callback method.
     */
    public Object callback(String cmd, Object par) {
        // par must be an Object array whose first element is the graph; "rm" also reads an Integer
        // at index 1 as the atomic number to implicitize. Any other command returns null.
        Object retpar = null;
        Object[] act = (Object[]) par;
        MoleculeGraph mol = (MoleculeGraph) act[0];
        boolean addExtra = false;
        Molecule superMol = findMolecule(mol);
        if (superMol != null) {
            if (superMol.isGUIContracted()) {
                superMol.setGUIContracted(false);
                addExtra = true;
            }
        }
        // The finally block restores the contracted state even if an add or remove throws, so a
        // failing command never leaves the molecule expanded.
        try {
            if (cmd.equals("add")) {
                if (mol.getDim() == 2) added2DH(mol);
                else addHydrogens(mol, 1);
                retpar = mol;
            } else if (cmd.equals("rm")) {
                removeImplicitHydrogens(mol, ((Integer) act[1]).
                        intValue());
                retpar = mol;
            } else if (cmd.equals("addLP")) {
                addHydrogens(mol, 111);
                retpar = mol;
            } else if (cmd.equals("rmLP")) {
                removeExplicitAtoms(mol, 111);
                retpar = mol;
            }
        } finally {
            if (addExtra) {
                superMol.setGUIContracted(true);
            }
        }
        return retpar;
    }

    /**
     * Adds explicit Hydrogen atoms to a 2D molecule, cleans the new atoms
     * and restores the old parities.
     *
     * @see #addHydrogens
     */
    private void added2DH(MoleculeGraph mol) {
        // New hydrogens are appended after the existing atoms, so indices 0..aaSize-1 still name
        // the original atoms after adding.
        mol = mol.getGraphUnion();
        int aaSize = mol.getAtomArray().length;

        // Storing old parity
        int[] sel = new int[aaSize];
        int[] parity = new int[aaSize];
        for (int _i = 0; _i < aaSize; _i++) {
            sel[_i] = _i;
            parity[_i] = mol.getParity(_i);
        }
        // Added Hs
        addHydrogens(mol, 1);

        // Clean molecule without stereo and setting old parity
        int[] np = new int[mol.getAtomCount()];
        System.arraycopy(parity, 0, np, 0, aaSize);
        mol.partialClean(2, sel, null);
        mol.setParity(np);
    }

    /**
     * Add atoms(hydrogens, lone pairs...) to a Molecule
     *
     * @param mol add atoms to this molecule
     */
    private void addHydrogens(MoleculeGraph mol, int atno) {
        // ctab row i lists the neighbours of atom i, and row i is passed to the 2D lone-pair
        // placement.
        mol = mol.getGraphUnion();
        MolAtom[] aa = mol.getAtomArray();
        int[][] ctab = mol.getCtab();
        int dim = mol.getDim();
        boolean is2d3d = (dim == 2 || dim == 3);
        int[] valArr = new int[aa.length];
        if (atno == 1) {
            for (int i = 0; i < valArr.length; i++) {
                // The stored implicit H count is used first; only when it is zero is the count
                // derived as valence property minus half of twicesumbonds. For example, 4 - 6/2
                // gives 1 hydrogen to add.
                valArr[i] = aa[i].getImplicitHcount();
                if (valArr[i] == 0) {
                    valArr[i] = aa[i].getValenceProp() -
                            aa[i].twicesumbonds(true, false) / 2;
                }
            }
        } else {
            // Lone-pair counts come from a separately loaded module, indexed like the atom array.
            valArr = getLonePairCounts(mol);

        }

        for (int i = 0; i < aa.length; i++) {
            MolAtom a = aa[i];
            int aAtno = a.getAtno();
            // Atoms of the type being added are skipped, so hydrogens never receive hydrogens.
            if (aAtno == atno) {
                continue;
            }

            a.valenceCheck();

            int val = valArr[i]; // number of atoms to add

            // Hydrogens are added only where the count is positive; lone pairs (atno 111) go
            // through for every atom, and a zero count makes the placement loops run zero times.
            if (!(atno == 1 && val > 0 || atno == 111)) {
                continue;
            }

            if (is2d3d) { // 2D or 3D works
                // Bond length
                double bl = mol.getDesiredLength(aAtno, 1, 1);

                if (dim == 3) { // 3D
                    hydr3d(atno, mol, a, val, bl);
                } else { // 2D
                    if (atno == 1) { // Only Hydrogens

                        // Simple 2D handling - only for Hydrogens
                        for (int ii = 1; ii <= val; ii++) {
                            attachAtom(a, new MolAtom(1), mol);
                        }
                    } else {
                        // Lone Pairs
                        addBranchAtoms2D(atno, mol, a, val, bl, ctab[i]);
                    }
                }
            } else { // No 2D or 3D coordinates

                for (int j = 0; j < val; j++) {
                    attachAtom(a, new MolAtom(atno), mol);
                }
            }

            if (atno == 1) {
                // Once its hydrogens are explicit, the atom's implicit count is zeroed so they are
                // not counted twice.
                a.setImplicitHcount(0);
            }

            a.valenceCheck();
        }
    }

    private static int[] getLonePairCounts(MoleculeGraph mol) {
        int[] result = null;
        // If the module cannot be loaded, null is returned.
        CallbackIface lpc = (CallbackIface) MarvinModule.load("LonePairCounter", null);
        if (lpc != null) {
            result = (int[])lpc.callback("getLonePairCount", mol);
        }
        return result;
    }

    /**
     * Attach Atom to an Atom
     *
     * @param a1 the atom to attach to
     * @param a2 the new atom
     * @param mol
     */
    private static void attachAtom(MolAtom a1, MolAtom a2, MoleculeGraph mol) {
        MolBond nb = new MolBond(a1, a2);

        // Check if molecule is part of a selection. If yes add to the original molecule
        // too.
        if (mol instanceof SelectionMolecule) {
            // When the target is a selection, the atom and bond are also added to the graph that
            // owns a1, unless that graph is the selection itself.
            CGraph orig = (MoleculeGraph) a1.getParent();
            if (orig != mol) {
                orig.add(a2);
                orig.add(nb);
            }
        }

        mol.add(a2);
        mol.add(nb);

        //keeping Hs in the s-groups
        Molecule mol2 = findMoleculeOf(mol, a1);
        if (mol2 != null) {
            Sgroup sg = mol2.findSmallestSgroupContaining(a1);
            if (sg != null) {
                mol2.setSgroupParent(a2, sg, true);
            }
        }
    }

    /**
     * Finds the Molecule which contains this molecule graph.
     */
    private static Molecule findMolecule(MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            return (Molecule) mol;
        } else {
            // For a non-Molecule graph, the first atom whose parent is a Molecule decides the
            // result; an empty graph yields null.
            for (int i = 0; i < mol.getAtomCount(); ++i) {
                CNode node = mol.getAtom(i);
                if (node.getParent() instanceof Molecule) {
                    return (Molecule) node.getParent();
                }
            }
        }
        return null;
    }

    /**
     * Finds the Molecule in which this atom is contained.
     */
    private static Molecule findMoleculeOf(MoleculeGraph fragment, MolAtom atom) {
        MoleculeGraph p = fragment;
        // The fragment itself wins over the atom's parent when it is already a Molecule.
        if (p instanceof Molecule) {
            return (Molecule) p;
        }
        if (atom.getParent() instanceof Molecule) {
            return (Molecule) atom.getParent();
        }
        return null;
    }

    /**
     * Converts the implicitizable explicit Hs of the molecule to implicit ones
     */
    private static void removeImplicitHydrogens(MoleculeGraph mol, int atno) {
        mol = mol.getGraphUnion();
        MolAtom[] aa = mol.getAtomArray();

        // Saving old parity
        int[] parity = new int[aa.length];
        for (int _i = 0; _i < aa.length; _i++) {
            parity[_i] = mol.getParity(_i);
        }

        int implHc;
        int i;
        int flags = -3;
        int removedAtomCount = 0;
        // The backward walk means each removal only shifts indices above i, which have already
        // been handled.
        for (i = aa.length - 1; i >= 0; i--) {
            MolAtom a = aa[i];
            if (a.isImplicitizableH(atno)) {

                // A bonded hydrogen hands its count to its single ligand; an unbonded one (as in
                // H2) is simply removed.
                if (a.getBondCount() > 0) {
                    // Fix stereo!
                    MolAtom l = (MolAtom) a.getLigand(0);
                    MolBond b = a.getBond(0);
                    MolBond ab = null;

                    MolBond fixbond = null;
                    // Stereo is adjusted only when the ligand has exactly three edges, and at most
                    // one bond is changed, because the loop stops once fixbond is set.
                    if (l.getEdgeCount() == 3) {
                        for (int ii = 0; ii < l.getEdgeCount() && fixbond == null; ii++) {
                            b = l.getBond(ii);
                            ab = a.getBond(0);

                            if (b == ab) {
                                continue;
                            }
                            // Bits masked by 0x60 equal to 64 or 32 select the bond; XOR with 0x60
                            // swaps those two values, for example 64 becomes 32, and this happens
                            // only when the removed atom is one of the bond's CT atoms.
                            int stereo = b.getFlags() & 0xe0;
                            int down = stereo & 0x60;

                            CNode opposite = b.getOtherAtom(l);
                            if ((down == 64 || down == 32) && opposite.getEdgeCount() >= 2) {
                                fixbond = b;
                                MolAtom a1 = b.getCTAtom1(), a4 = b.getCTAtom4();
                                if (a1 == a || a4 == a) {
                                    fixbond.setStereo2Flags(a1, a4, stereo ^ 0x60);
                                }
                            }
                        }
                    }

                    // The implicit count is read before removal and written back plus one
                    // afterwards.
                    implHc = l.getImplicitHcount();
                    removeNodeAt(mol, i, flags);
                    l.setImplicitHcount(implHc + 1);
                } else {// Single atom (H2)
                    removeNodeAt(mol, i, flags);

                }

                // adjusting parity
                System.arraycopy(parity, i + 1, parity, i, parity.length - 1 - i);
                removedAtomCount++;
            }
        }

        // adjusting and setting parity
        int[] np = new int[aa.length - removedAtomCount];
        System.arraycopy(parity, 0, np, 0, np.length);
        mol.setParity(np);


    }

    /**
     * Removes the node at the specified position, and updates the original molecule as well if necessary.
     */
    private static void removeNodeAt(MoleculeGraph mol, int index, int flags) {
        // For a selection, the node's edges are removed from the selection first, then the node is
        // removed from its owning graph, and finally it is removed by index from the selection
        // itself.
        if (mol instanceof SelectionMolecule) {
            CNode node = mol.getAtom(index);
            MoleculeGraph orig = (MoleculeGraph) node.getParent();
            for (int i = node.getEdgeCount() - 1; i >= 0; --i) {
                mol.removeEdge(node.getEdge(i));
            }
            orig.removeNode(node, flags);
        }
        mol.removeNode(index, flags);
    }

    /**
     * Remove explicit atoms
     *
     */
    private void removeExplicitAtoms(MoleculeGraph mol, int atno) {
        // Atoms come from the graph union, but removal is done on mol through removeAtom.
        MolAtom[] aa = mol.getGraphUnion().getAtomArray();
        Vector v = null;
        for (int i = aa.length - 1; i >= 0; i--) {
            MolAtom a = aa[i];
            if (a.getAtno() == atno) {
                // Neighbours of a different type are collected for a valence check afterwards; a
                // ligand bonded to several removed atoms is added once for each.
                for (int j = 0; j < a.getEdgeCount(); j++) {
                    MolAtom l = (MolAtom) a.getLigand(j);
                    if (l.getAtno() != atno) {
                        if (v == null) {
                            v = new Vector(a.getEdgeCount());
                        }
                        v.addElement(l);
                    }
                }
                // Only hydrogens increment the first ligand's implicit count; lone pairs are
                // removed without changing it.
                if (a.getEdgeCount() > 0) {
                    MolAtom l = (MolAtom) a.getLigand(0);
                    int implHc = l.getImplicitHcount();
                    removeAtom(a, mol);
                    if (atno == 1) {
                        l.setImplicitHcount(implHc + 1);
                    }
                } else {
                    removeAtom(a, mol);
                }
            }
        }

        if (v != null) {
            mol.valenceCheck(v);
        }
    }


    /**
     * Removes the atom, and updates the original molecule as well if necessary.
     */
    private static void removeAtom(MolAtom atom, MoleculeGraph mol) {
        // For a selection, the atom is also removed from its owning graph.
        if (mol instanceof SelectionMolecule) {
            MoleculeGraph orig = (MoleculeGraph) atom.getParent();
            orig.removeNode(atom);
        }
        mol.removeNode(atom);
    }


    /**
     * Adds Atoms to 2D molecule
     *
     * @param atno
     * @param mol
     * @param a
     * @param count   Number of atoms.
     * @param bl      Bond Length of new bond
     * @param neibArr Neighbours
     */
    private static void addBranchAtoms2D(int atno, MoleculeGraph mol, MolAtom a,
            int count, double bl, int[] neibArr) {
        double x, y, z;
        // arr[0] is the starting angle and arr[1] the step, both in radians, as passed to Math.cos
        // and Math.sin.
        double[] arr = AtomBranchCoords.getBranchAngles(a, count);
        double begAngle = arr[0];
        double coeff = arr[1];
        for (int i = 1; i <= count; i++) {
            // The index starts at 1, so the first atom sits one step past begAngle. For example,
            // begAngle 0, step π/2 and count 2 give angles π/2 and π. The new atom keeps the
            // parent's z.
            double angle = begAngle + i * coeff;
            x = a.getX() + bl * Math.cos(angle);
            y = a.getY() + bl * Math.sin(angle);
            z = a.getZ();
            attachAtom(a, new MolAtom(atno, x, y, z), mol);
        }
    }

    /**
     * Adds atoms in 3D around "anumber" atom
     */
    public static void hydr3d(int atno, MoleculeGraph mol, MolAtom anumber, int h, double bl) {
        // The count is capped so the atom ends with at most four neighbours. For example, 3
        // existing edges and h = 2 reduce h to 1, and 4 edges return without adding anything.
        int nmax = 4;
        int hnum = anumber.getEdgeCount();

        if (hnum + h > nmax) {
            h = nmax - hnum;
        }
        if (h < 1) {
            return;
        }
        // a single new atom on a terminal atom is placed as one of three branches
        DPoint3[] p = AtomBranchCoords.getBranchPoints(anumber, hnum == 1 && h == 1 ? 3 : h, bl);
        // Only the first h points are used, so in the terminal case two of the three computed
        // points are left unused.
        for (int i = 0; i < h; ++i) {
            attachAtom(anumber, new MolAtom(atno, p[i].x, p[i].y, p[i].z), mol);
        }
    }

    /**
     * Returns a signed volume spanned by the first three neighbours of the atom,
     * with z offsets taken from the wedge bonds.
     */
    private static double stereoVolume(MolAtom a, int[] adj, double x, double y,
            double z, MoleculeGraph mol) {

        // Requires at least three bonds on a and three indices in adj; the x and y parts are the
        // neighbour positions taken relative to (x, y).
        double tmp;
        double xd, yd, zd;

        xd = mol.getAtom(adj[0]).getX() - x;
        yd = mol.getAtom(adj[0]).getY() - y;
        zd = 0;
        double ax = xd, ay = yd, az = zd;

        xd = mol.getAtom(adj[1]).getX() - x;
        yd = mol.getAtom(adj[1]).getY() - y;
        zd = 0;
        double bx = xd, by = yd, bz = zd;

        xd = mol.getAtom(adj[2]).getX() - x;
        yd = mol.getAtom(adj[2]).getY() - y;
        zd = 0;
        double cx = xd, cy = yd, cz = zd;

        int zvajz;
        // Each z offset starts at -z and is raised by 1 for a bond whose stereo1 value is 8 and
        // lowered by 1 for 16.
        tmp = -z;
        zvajz = a.getBond(0).getStereo1(a);
        if (zvajz != 0)
            if (zvajz == 8) {
                tmp += 1;
            } else if (zvajz == 16) {
                tmp -= 1;
            }
        double dz = tmp;

        tmp = -z;
        zvajz = a.getBond(1).getStereo1(a);
        if (zvajz != 0)
            if (zvajz == 8) {
                tmp += 1;
            } else if (zvajz == 16) {
                tmp -= 1;
            }
        double ez = tmp;

        tmp = -z;
        zvajz = a.getBond(2).getStereo1(a);
        if (zvajz != 0)
            if (zvajz == 8) {
                tmp += 1;
            } else if (zvajz == 16) {
                tmp -= 1;
            }
        double fz = tmp;

        // This is the determinant of the rows (ax, ay, dz), (bx, by, ez) and (cx, cy, fz); its
        // sign follows the handedness of the three neighbours, and az, bz and cz do not enter it.
        return
                (ay * ez - dz * by) * cx +
                        (dz * bx - ax * ez) * cy +
                        (ax * by - ay * bx) * fz;
    }

}
