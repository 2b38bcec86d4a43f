package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

public class Clean3D extends MarvinModule implements CallbackIface {
    double[][][] coordinateSets;

    /**
     * Atom and bond flag bits.
     */
    public static class myMoleculeConstants {
        /**
         * 31 covers BIT0 to BIT4; BIT5 lies outside it.
         */
        public final static int ALL_FLAGS = 31;
        public final static int BIT0 = 1<<0;
        public final static int BIT1 = 1<<1;
        public final static int BIT2 = 1<<2;
        public final static int BIT3 = 1<<3;
        public final static int BIT4 = 1<<4;
        public final static int BIT5 = 1<<5;
        /**
         * 3968 is 128 + 256 + 512 + 1024 + 2048, the bits FLAG_128 to FLAG_2048.
         */
        public final static int CONFIG_MASK = 3968;
        public final static int FLAG_128 = 1<<7;
        public final static int FLAG_256 = 1<<8;
        public final static int FLAG_512 = 1<<9;
        public final static int FLAG_1024 = 1<<10;
        public final static int FLAG_2048 = 1<<11;
        // Mask of the atom classification bits
        public final static int ATOM_CLASS_MASK = 3<<12;
        public final static int BIT12 = 1<<12;
        public final static int BIT13 = 1<<13;
        /**
         * Both class bits are set, so this has the same value as ATOM_CLASS_MASK.
         */
        public final static int BACKBONE_ATOM_FLAG = BIT12|BIT13;

        public static int ATOM_FLAG_1 = 1;
        public static int ATOM_FLAG_2 = 2;
        public static int ATOM_FLAG_4 = 4;
        public static int AROMATIC = 8;
        public static int ATOM_FLAG_16 = 16;
        public static int AROMATIC_FLAG = 32;
        public static int ATOM_FLAG_64 = 64;
        public static int ATOM_FLAG_128 = 128;

        public static int AROMATIC_RING_FLAG = 1;

        public final static int BIT1_COPY = 2;

    }

    /**
     * Molecule representation with ring and angle data used by the 3D cleaning.
     */
    public static class myMolecule implements Opt3D.MolCT {

        Stopper timer = null;

        public int atomCount = 0;
        public int[] atomFlags = null;
        public int[] atomDegrees = null;
        // Set to the last atom classified as chain atom
        public int activeIndex = -1;
        public int bondCount = 0;
        public int[] bondFlags = null;
        // Indexed by the bond index
        public double[] bondLengths = null;
        // The neighbor atom indices
        public int[][] neighbors = null;
        // The bond index between two atoms
        public int[][] bondIndex = null;
        /**
         * Forced bond angles (in degrees) for each central atom.
         */
        public double[][] forcedAngles = null;
        // First end atoms of the forced angles
        public int[][] angleFirstAtoms = null;
        // Last end atoms of the forced angles
        public int[][] angleLastAtoms = null;
        /**
         * Each ring is represented by its member atoms.
         */
        public int[][] rings = null;
        /**
         * Number of rings containing each atom.
         */
        public int[] altValues = null;
        /**
         * Rings containing each atom.
         */
        public int[][] atomRings = null;
        /**
         * For each atom and ring: the next atom of the ring.
         */
        public int[][] atomRingBonds = null;
        /**
         * For each atom and ring: the previous atom of the ring.
         */
        public int[][] auxMatrix3 = null;
        /**
         * Rings containing each bond.
         */
        public int[][] bondRings = null;
        myList listHolder = null;
        double[][] bondAngleCache = null;

        double[] atomVdw = null;
        int[] atomDegree = null;
        int[] atomCharge = null;

        public int[] bondTypesAll = null;

        void assignForcedAngles(debugPrintout out) {
            if (out != null) out.printCentered("Assign forced angles");

            Vector b = new Vector();
            Vector b2 = new Vector();
            int someForcedAngles = 0;

            // Without rings no angles are assigned, and the forced-angle arrays keep their
            // previous values.
            if (rings == null)
                return;

            if (out != null) out.printBold("Look for ring triangles");
            for (int ri = 0; ri < rings.length; ri++) {
                // Each three-membered ring gives one angle per vertex, taken from the bond
                // lengths. A triangle with unequal sides therefore keeps angles that still sum to
                // 180.
                if (rings[ri].length == 3) { // Ring with three atoms
                    for (int ii = 0; ii < 3; ii++) {
                        int a1 = rings[ri][ii];
                        int a2 = rings[ri][(ii + 1) % 3];
                        int a3 = rings[ri][(ii + 2) % 3];
                        double len12 = bondLengths[bondIndex[a1][a2]];
                        double len23 = bondLengths[bondIndex[a2][a3]];
                        double len13 = bondLengths[bondIndex[a3][a1]];
                        // law of cosines
                        double cosA = -Clean3D.sqr(len13) + Clean3D.sqr(len12) + Clean3D.sqr(len23);
                        // Here a2 is the vertex, so cos = (len12² + len23² - len13²) /
                        // (2·len12·len23). With all three lengths 1.5 this gives 0.5, which is 60
                        // degrees.
                        double div = 2 * len12 * len23;
                        // 60 stays when a bond length is zero, or when the lengths cannot form a
                        // triangle and push the cosine outside [-1, 1].
                        double angle = 60; // Default value
                        if (div != 0) {
                            cosA /= div;
                            if ((cosA >= -1) && (cosA <= 1))
                                angle = Math.acos(cosA) * 180.0 / Math.PI;
                        }

                        // Rows are stored as {end, center, end} with the smaller end index first.
                        // This way the same angle seen from either direction compares equal in the
                        // duplicate checks below.
                        int[] row = null;
                        if (a1 < a3)
                            row = new int[]{a1, a2, a3};
                        else
                            row = new int[]{a3, a2, a1};
                        // These rows are added before any other kind and without a duplicate
                        // check. The later loops skip triples already present, so a triangle angle
                        // always wins over a ring or ligand angle for the same triple.
                        b.add(row);
                        b2.add(new Double(angle));
                        someForcedAngles = 1;
                    }
                }
            }
            if (out != null)
                out.printBold("Look for ferrocene like substructures");
            Vector b3 = new Vector(); // rings sharing common ligands
            Vector b4 = new Vector(); // the common ligands of these rings
            for (int i2 = 0; i2 < rings.length; i2++) {
                // Only rings of at most six atoms are checked for a ligand bonded to every ring
                // atom.
                if (rings[i2].length < 7) {
                    int X = rings[i2][0];
                    // Start from a copy of the first ring atom's neighbors. -1 marks a candidate
                    // dropped because some other ring atom is not bonded to it.
                    int[] ar = new int[neighbors[X].length];
                    for (int i4 = 0; i4 < neighbors[X].length; i4++) {
                        ar[i4] = neighbors[X][i4];
                    }
                    // keep only the neighbors shared by all ring atoms
                    for (int j = 1; j < rings[i2].length; j++) {
                        int Y1 = rings[i2][j];
                        for (int k = 0; k < ar.length; k++) {
                            if (ar[k] != -1) {
                                int ok = 0;
                                for (int l = 0; l < neighbors[Y1].length; l++) {
                                    if (ar[k] == neighbors[Y1][l]) {
                                        ok = 1;
                                        break;
                                    }
                                }
                                if (ok == 0)
                                    ar[k] = -1;
                            }
                        }
                    }
                    int ok = 0;
                    for (int k = 0; k < ar.length; k++) {
                        if (ar[k] != -1)
                            ok++;
                    }
                    if (ok != 0) {
                        b3.add(new Integer(i2));
                        int[] common = new int[ok];
                        int k2 = 0;
                        for (int k3 = 0; k3 < ar.length; k3++) {
                            if (ar[k3] != -1)
                                common[k2++] = ar[k3];
                        }
                        b4.add(common);
                        if (out != null) {
                            out.println("Found " + ok + " common ligand");
                        }
                        //assign forced angles
                        double angle = 180.0 - 360 / rings[i2].length;
                        if (out != null) {
                            out.println("New bond angle in ring=" + angle);
                        }

                        // Consecutive triples go around the ring, wrapping at the end, so every
                        // ring atom is the center once.
                        for (int k = 0; k < rings[i2].length; k++) {
                            int a1 = rings[i2][k];
                            int a2 = rings[i2][(k + 1) % rings[i2].length];
                            int a3 = rings[i2][(k + 2) % rings[i2].length];
                            int[] row = null;
                            if (a1 < a3)
                                row = new int[]{a1, a2, a3};
                            else
                                row = new int[]{a3, a2, a1};
                            boolean newAngle = true;
                            // A triple already present keeps its first angle.
                            for (int k3 = 0; k3 < b.size(); k3++) {
                                int[] arr = (int[]) b.get(k3);
                                if (arr[0] == row[0]
                                        && arr[1] == row[1]
                                        && arr[2] == row[2])
                                    newAngle = false;
                            }
                            if (newAngle) {
                                b.add(row);
                                b2.add(new Double(angle));
                                someForcedAngles = 1;
                            }
                        }
                    }
                }
            }

            // Every pair of ligand-sharing rings is compared. b3 and b4 are filled together, so
            // the same position pairs a ring with its shared ligands.
            for (int i3 = 0; i3 < b3.size()-1; i3++) {
                int ringIdx = ((Integer)b3.get(i3)).intValue();
                int[] common = (int[])b4.get(i3);
                for (int i4 = i3+1; i4<b3.size(); i4++) {
                    int otherRingIdx = ((Integer)b3.get(i4)).intValue();
                    int[] otherCommon = (int[])b4.get(i4);
                    boolean intersect=false;
                    // If several ligands are shared, the last match found is used as the center.
                    int intersectIndex=-1;
                    for (int x = 0; x<common.length; x++) {
                        for (int y = 0; y<otherCommon.length; y++) {
                            if (common[x] == otherCommon[y]) {
                                intersect=true;
                                intersectIndex=common[x];
                            }
                        }
                    }
                    if (intersect) {
                        // Every atom of one ring is paired with every atom of the other, with the
                        // shared ligand as center. Each such triple gets 109 degrees unless it
                        // already has an angle.
                        for (int x = 0; x<rings[ringIdx].length; x++) {
                            for (int y = 0; y < rings [otherRingIdx].length; y++) {
                                int a1 = rings[ringIdx][x];
                                int a2 = intersectIndex;
                                int a3 = rings[otherRingIdx][y];
                                int[] row = null;
                                if (a1 < a3)
                                    row = new int[]{a1, a2, a3};
                                else
                                    row = new int[]{a3, a2, a1};
                                boolean newAngle = true;
                                for (int k3 = 0; k3 < b.size(); k3++) {
                                    int[] arr = (int[]) b.get(k3);
                                    if (arr[0] == row[0]
                                            && arr[1] == row[1]
                                            && arr[2] == row[2])
                                        newAngle = false;
                                }
                                if (newAngle) {
                                    b.add(row);
                                    b2.add(new Double(109));
                                    someForcedAngles = 1;
                                }
                            }
                        }
                    }
                }
            }
            // When no angle was found, the three arrays are left untouched.
            if (someForcedAngles != 0) {
                forcedAngles = new double[atomCount][];
                angleFirstAtoms = new int[atomCount][];
                angleLastAtoms = new int[atomCount][];
                // Rows are grouped by center atom in two passes. ac first counts rows per center
                // to size each array, is reset to zero, then serves as the write cursor. Atoms
                // that are never a center keep null rows.
                int[] ac = new int[atomCount];
                for (int i = 0; i < b.size(); i++)
                    ac[((int[]) b.get(i))[1]]++;
                for (int i = 0; i < atomCount; i++)
                    if (ac[i] != 0) {
                        forcedAngles[i] = new double[ac[i]];
                        angleFirstAtoms[i] = new int[ac[i]];
                        angleLastAtoms[i] = new int[ac[i]];
                        ac[i] = 0;
                    }
                for (int i = 0; i < b.size(); i++) {
                    int[] row = (int[]) b.get(i);
                    double angle = ((Double) b2.get(i)).doubleValue();
                    // Entry k of forcedAngles[c], angleFirstAtoms[c] and angleLastAtoms[c]
                    // describes the same angle around center c.
                    forcedAngles[row[1]][ac[row[1]]] = angle;
                    angleFirstAtoms[row[1]][ac[row[1]]] = row[0];
                    angleLastAtoms[row[1]][ac[row[1]]] = row[2];
                    ac[row[1]]++;
                }
            }
        }
        /**
         * Builds the atom to ring and bond to ring index arrays from the rings.
         */
        void buildRingIndex() {
            // Requires rings to be set, and bondIndex to hold a bond for every pair of consecutive
            // ring atoms, including the last and first.
            altValues = new int[atomCount];
            atomRings = new int[atomCount][];
            atomRingBonds = new int[atomCount][];
            auxMatrix3 = new int[atomCount][];
            // The first pass counts rings per atom to size the per-atom arrays. The second pass
            // fills them, with ofs as the write position.
            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    altValues[rings[i][j]]++;
                }
            }
            for (int i = 0; i < atomCount; i++) {
                atomRings[i] = new int[altValues[i]];
                atomRingBonds[i] = new int[altValues[i]];
                auxMatrix3[i] = new int[altValues[i]];
            }
            int[] ofs = new int[atomCount];
            for (int i = 0; i < rings.length; i++) {
                for (int prev, curNextIndex, next, j = 0; j < rings[i].length; j++) {
                    // Despite the names, prev is the current ring atom, next is the atom before it
                    // and atom is the atom after it. Example ring {4, 7, 9}: for atom 7,
                    // atomRingBonds gets 9 and auxMatrix3 gets 4; for atom 4 they get 7 and 9.
                    prev = rings[i][j];
                    curNextIndex = j - 1 < 0 ? rings[i].length - 1 : j - 1;
                    next = rings[i][curNextIndex];
                    curNextIndex = j + 1 == rings[i].length ? 0 : j + 1;
                    int atom = rings[i][curNextIndex];
                    atomRings[prev][ofs[prev]] = i;
                    atomRingBonds[prev][ofs[prev]] = atom;
                    auxMatrix3[prev][ofs[prev]] = next;
                    ofs[prev]++;
                }
            }
            // A bond shared by two rings, as in fused rings, is counted once per ring. The counts
            // size bondRings and are then reset to serve as write cursors.
            int[] bondRingCount = new int[bondCount];
            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    int a1 = rings[i][j];
                    int a2 = rings[i][(j + 1) % rings[i].length];
                    int bi = bondIndex[a1][a2];
                    bondRingCount[bi]++;
                }
            }
            bondRings = new int[bondCount][];
            for (int i = 0; i < bondCount; i++) {
                bondRings[i] = new int[bondRingCount[i]];
                bondRingCount[i] = 0;
            }
            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    int a1 = rings[i][j];
                    int a2 = rings[i][(j + 1) % rings[i].length];
                    int bi = bondIndex[a1][a2];
                    bondRings[bi][bondRingCount[bi]] = i;
                    bondRingCount[bi]++;
                }
            }
        }

        /**
         * This function modifies this atomFlags array.
         */
        void assignAtomClassification2(debugPrintout out) {

            // A disabled printer is treated as none, so no debug output work is done.
            if (out != null && (!out.enabled))
                out = null;
            if (out != null)
                out.println("Entering assignAtomClassification()");
            //Class 0: not yet classified atom
            //Class 1: chain atom
            //Class 2: ring atom
            //Class 3: inter-ring backbone atom
            int[] as = new int[atomCount];
            // deepens[i] is the chain depth: 1 for a terminal atom, and one more for each step
            // further toward the rest of the molecule.
            int[] deepens = new int[atomCount];
            // Every atom of any ring is class 2 from the start and is never reclassified.
            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    as[rings[i][j]] = 2;
                }
            }
            boolean f = true;
            // peel chain atoms level by level, starting from the terminal atoms
            for (int h = 0; f; h++) {
                // The loop stops after the first pass that classifies nothing.
                f = false;
                for (int i = 0; i < atomCount; i++) {
                    if (as[i] == 0) {
                        int g = 0;
                        int l = 0;
                        for (int j = 0; j < neighbors[i].length; j++) {
                            if (as[neighbors [i][j]] != 1) {
                                g++;// number of not chain neighbors
                            } else {
                                l = Math.max (l, deepens [neighbors [i][j]]);// get the maximum depth of neighbors
                            }
                        }
                        // At pass h an unclassified atom becomes a chain atom when at most one
                        // neighbor is not a chain atom and its deepest chain neighbor has depth
                        // exactly h. Example: ring atom R bonded to C2-C1-C0. C0 joins at pass 0
                        // (depth 1), C1 at pass 1 (depth 2) and C2 at pass 2 (depth 3). An atom
                        // with no neighbors joins at pass 0.
                        if ( g < 2 && l == h) {
                            as[i] = 1;
                            deepens[i] = l + 1;
                            // activeIndex ends as the last atom made a chain atom in the last
                            // productive pass. It keeps its previous value when no atom becomes a
                            // chain atom.
                            activeIndex = i;
                            f = true;
                        }
                    }
                }
            }
            // What is left lies between rings, or on a cycle not listed in rings, with at least
            // two neighbors that are not chain atoms.
            for (int i = 0; i < atomCount; i++) {
                if (as[i] == 0)// atoms which couldn't be classified will be type 3
                {
                    as[i] = 3;
                }
            }

            // Only bits 12 and 13 are replaced, and all other flag bits of the atom are kept.
            for (int i = 0; i < atomCount; i++) {
                int a = 0;
                switch (as[i]) {
                    case 1 :
                        a = myMoleculeConstants.BIT12;
                        break;
                    case 2 :
                        a = myMoleculeConstants.BIT13;
                        break;
                    case 3 :
                        a = myMoleculeConstants.BACKBONE_ATOM_FLAG;
                        break;
                    default :
                        break;
                }
                atomFlags[i] &= ~myMoleculeConstants.ATOM_CLASS_MASK;//clear the class bits
                atomFlags[i] |= a; //set the class bits
            }

            if (out != null) {
                out.println("Atom classification done");
                out.openTable();
                out.openRow();
                out.printBoldCenteredCell("No");
                out.printBoldCenteredCell("Flag");
                out.printBoldCenteredCell("Type");
                for (int j = 0; j < atomCount; j++) {
                    out.openRow();
                    out.printBoldCenteredCell("" + j);
                    // The masked value is 4096, 8192 or 12288, matching the cases below.
                    int a = atomFlags[j] & myMoleculeConstants.ATOM_CLASS_MASK;
                    out.printCenteredCell("" + a);
                    switch (a) {
                        case myMoleculeConstants.BIT12 :
                            out.printCenteredCell("Chain atom");
                            break;
                        case myMoleculeConstants.BIT13 :
                            out.printCenteredCell("Ring atom");
                            break;
                        case myMoleculeConstants.BACKBONE_ATOM_FLAG :
                            out.printCenteredCell("Inter-ring backbone atom");
                            break;
                        default :
                            break;
                    }
                }
            }
        }
        /**
         * Reclassifies the atoms without debug output.
         */
        void resetAtomClassification() {
            assignAtomClassification2(null);
        }
        /**
         * True only when every bit of flag is set in field. With a zero flag it is always true.
         */
        static boolean hasFlag(int field, int flag) {
            if ((field & flag) == flag) return true;
            return false;
        }
        /**
         * Counts bonds of type 2 and requires exactly two. Three or more double bonds give false.
         */
        static boolean hasTwoDoubleBonds(MolAtom atom) {
            int doubleBonds = 0;
            for (int i = 0; i < atom.getEdgeCount(); i++) {
                MolBond bond = (MolBond) atom.getEdge(i);
                if (bond.getType() == 2)
                    doubleBonds++;
            }
            return doubleBonds == 2;
        }
        /**
         * The number in each name is the bit value tested in atomFlags[i].
         */
        public boolean isFlag2Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT1);
        }
        public boolean isFlag4Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT2);
        }
        public boolean isFlag8Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT3);
        }
        public boolean isFlag16Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT4);
        }
        /**
         * These tests read bondFlags with the values 1, 2, 4 and 8. The Between forms first look
         * up the bond joining the two atoms.
         */
        public boolean isRingPropSet(int bi) {
            return (bondFlags[bi] & myMoleculeConstants.ATOM_FLAG_1) != 0;
        }
        public boolean isRingPropSetBetween(int a1, int a2) {
            return isRingPropSet (findNeighborBond(a1,a2));
        }
        
        
        
        public boolean isFusedPropSet(int bi) {
            return (bondFlags[bi] & myMoleculeConstants.ATOM_FLAG_2) != 0;
        }
        public boolean isFusedPropSetBetween(int a1, int a2) {
            return isFusedPropSet (findNeighborBond(a1,a2));
        }
        
        
        
        public boolean isBranchPropSet(int bi) {
            return (bondFlags[bi] & myMoleculeConstants.ATOM_FLAG_4) != 0;
        }
        public boolean isBranchPropSetBetween(int a1, int a2) {
            return isBranchPropSet (findNeighborBond(a1,a2));
        }
        
        
        
        public boolean isTerminalPropSet(int bi) {
            return (bondFlags[bi] & myMoleculeConstants.AROMATIC) != 0;
        }
        public boolean isTerminalPropSetBetween(int a1, int a2) {
            return isTerminalPropSet (findNeighborBond(a1,a2));
        }
        public boolean isFlag32Set(int i) {
            return hasFlag (atomFlags [i], myMoleculeConstants.BIT5);
        }
        
        
        
        /**
         * Atom i of tst is written to atom i of mol, so mol needs at least as many atoms, in the
         * same order. Each point is read from the getTmpVector buffer right after loadPoint fills
         * it.
         */
        static void copyCoordinatesToMolecule(Opt3D.MolCT tst, Molecule mol) {
            double[] tmpVector = tst.getTmpVector();
            int[] atomNumbersAll = tst.getAtomNumbersAll();
            for (int i = 0; i < atomNumbersAll.length; i++) {
                MolAtom atom = mol.getAtom(i);
                tst.loadPoint(i);
                atom.setXYZ(tmpVector[0], tmpVector[1], tmpVector[2]);
            }
        }

        /**
         * Atoms are added in index order, so the bond atom indices address newMol atoms directly.
         */
        static Molecule toMolecule(Opt3D.MolCT tst) {
            Molecule newMol = new Molecule();
            int[] atomNumbersAll = tst.getAtomNumbersAll();
            double[] tmpVector = tst.getTmpVector();
            for (int i = 0; i < atomNumbersAll.length; i++) {
                MolAtom a = new MolAtom(atomNumbersAll[i]);
                tst.loadPoint(i);
                a.setXYZ(tmpVector[0], tmpVector[1], tmpVector[2]);
                newMol.add(a);
            }
            int[] a1All = tst.getBondAtomA();
            int[] a2All = tst.getBondAtomB();
            int[] btAll = tst.getBondTypesAll();
            for (int i = 0; i < a1All.length; i++) {
                MolBond b = new MolBond(newMol.getAtom(a1All[i]), newMol.getAtom(a2All[i]));
                // Bond type codes 2, 3, 4 and 6 map to flags 1, 4, 2 and 3. Any other type leaves
                // the flags as constructed.
                switch (btAll[i]) {
                    case 2:
                        b.setFlags(1);
                        break;
                    case 3:
                        b.setFlags(4);
                        break;
                    case 4:
                        b.setFlags(2);
                        break;
                    case 6:
                        b.setFlags(3);
                        break;
                    default:
                        break;
                }
                newMol.add(b);
            }
            return newMol;
        }

        /**
         * Appends the molecule as a molfile to a file in the DEBUG directory.
         */
        public void writeDebugMolFile(Molecule molecule, String fileName) {
            PrintStream ps = null;
            try {
                // The file is opened in append mode, so repeated calls with one name pile up
                // molfiles. Any failure, such as a missing DEBUG directory, is swallowed and the
                // call returns quietly.
                ps = new PrintStream(new FileOutputStream("DEBUG/" + fileName, true));
                ps.print(molecule.toFormat("mol"));
                ps.close();
            } catch (Exception e) {
            }
        }

        /**
         * out must not be null. This writes a script button to out and a separate HTML page
         * holding the viewer applet, and returns the molfile name.
         */
        public String writeHtmlViewer(Molecule molecule, debugPrintout out, String strF, String linkText, String addToMolFileName, MolAppletRecorder molFileStore) {
            int rows = 1;
            int visibleRows = 1;
            int cols = 1;
            // A fresh id per call keeps the script function name, page file and molfile apart
            // across calls on the same output.
            String idGUS = Clean3D.getNewStringID();
            out.print("<script type=\"text/javascript\">\n");
            out.print("<!--\n");
            out.print("function NewWindow_" + idGUS + "( ){\n");

            // With one row and one column the popup is 350 by 420 pixels, and the applet below is
            // 322 by 342.
            out.print("    MyExample=window.open(\"" + idGUS + ".html\","
                    + "\"xname\","
                    + "\"directories=no,"
                    + "location=no,"
                    + "menubar=no,"
                    + "resizable=yes,"
                    + "status=no,"
                    + "toolbar=no,"
                    + "scrollbars=yes,"
                    + "width="
                    + (cols * 300 + 50)
                    + ","
                    + "height="
                    + (visibleRows * 300 + 120)
                    + "\");\n");
            out.print("}\n");
            out.print("// -->\n");
            out.print("</script>\n");
            out.print("<FORM>");
            out.print("<input type=\"button\" value=\"" + linkText + "\" OnClick=\"NewWindow_" + idGUS + "()\")\">");
            out.print("</FORM>");
            debugPrintHTML vw = new debugPrintHTML("DEBUG/" + idGUS + ".html");
            String confFileName = idGUS + "_conf.mol";
            String strLink = addToMolFileName + " " + confFileName;
            vw.printText("<CENTER>" + strLink + "</CENTER><BR>");
            vw.printText("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" " + "WIDTH=" + (cols * 300 + 2 * 11) + " HEIGHT=" + (visibleRows * 300 + 42) + ">\n");
            vw.printText("<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
            vw.printText("<param NAME=\"border\" VALUE=\"1\">\n");
            vw.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            vw.printText("<param NAME=\"cols\" VALUE=\"" + cols + "\">\n");
            vw.printText("<param NAME=\"visibleRows\" VALUE=\"" + visibleRows + "\">\n");
            vw.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            vw.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            vw.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            vw.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            String param = ":M:300:300:L:10";
            vw.printText("<param NAME=\"param\" VALUE=\"" + param + "\">\n");
            // The molfile is appended under DEBUG with the name that the cell0 parameter refers
            // to.
            writeDebugMolFile(molecule, confFileName);
            String descriptorStX = "descriptor string";
            if (molFileStore != null) {
                molFileStore.addRecord(confFileName, strF, descriptorStX);
            }
            vw.printText("<param NAME=\"cell0\" VALUE=\"|" + confFileName + "|" + descriptorStX + "\">\n");
            // strF is passed to addRecord even when null; only the selection parameter is skipped.
            if (strF != null)
                vw.printText("<param NAME=\"selection0\" VALUE=\"" + strF + "\">\n");
            vw.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            vw.printText("</applet></CENTER>\n");
            vw.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            vw.close();
            return confFileName;
        }

        static void printForceFieldAtomsAndBonds(debugPrintout out, Opt3D.MolCT tst) {
            out.printCentered("Molecule for force field");
            out.printCentered("Atoms");
            int[] atomNumbersAll = tst.getAtomNumbersAll();
            double[] tmpVector = tst.getTmpVector();
            out.printBold("Atoms: " + atomNumbersAll.length);
            out.openTable();
            out.openRow();
            out.printBoldColSpanCell(3, "Atoms");
            out.openRow();
            out.printBoldCenteredCell("#");
            out.printBoldCenteredCell("Atomic number");
            out.printBoldColSpanCell(3, "Minkowski coordinates");
            // loadPoint must come before reading tmpVector, since every row shares that buffer.
            for (int i = 0; i < atomNumbersAll.length; i++) {
                out.openRow();
                out.printBoldCenteredCell("" + i);
                out.printCell("" + atomNumbersAll[i]);
                tst.loadPoint(i);
                for (int j = 0; j < tmpVector.length; j++)
                    out.printCell(debugPrintout.formatDouble(tmpVector[j]));
            }
            out.closeTable();
            out.printCentered("Bonds");
            int[] a1All = tst.getBondAtomA();
            int[] a2All = tst.getBondAtomB();
            int[] btAll = tst.getBondTypesAll();
            out.printBold("Bonds: " + a1All.length);
            out.openTable();
            out.openRow();
            out.printBoldColSpanCell(4, "Bonds");
            out.openRow();
            out.printBoldCenteredCell("#");
            out.printBoldCenteredCell("A1");
            out.printBoldCenteredCell("A2");
            out.printBoldCenteredCell("order");
            for (int i = 0; i < a1All.length; i++) {
                out.openRow();
                out.printBoldCenteredCell("" + i);
                out.printCell("" + a1All[i]);
                out.printCell("" + a2All[i]);
                out.printCell("" + btAll[i]);
            }
            out.closeTable();
        }

        static void printForceFieldInnerCoordinates(debugPrintout out, Opt3D.MolCT tst) {
            out.printCentered("Molecule for force field inner coordinates");
            out.printCentered("Bond lengths");
            int[] a1All = tst.getBondAtomA();
            int[] a2All = tst.getBondAtomB();
            double[][] bufferCoords = tst.getBufferCoords();
            // This overwrites the first two entries of the index buffer shared with tst and the
            // first two coordinate buffers, so this output call changes state in tst.
            int[] bondAindices = tst.getTmpIndices();
            out.openTable();
            out.openRow();
            out.printBoldCenteredCell("#");
            out.printBoldCenteredCell("a0");
            out.printBoldCenteredCell("a1");
            out.printBoldCenteredCell("length");
            for (int i = 0; i < a1All.length; i++) {
                out.openRow();
                out.printBoldCenteredCell("" + i);
                out.printBoldCenteredCell("" + a1All[i]);
                out.printBoldCenteredCell("" + a2All[i]);
                // The two bond atoms go into the index buffer, and fillCoords(2) loads their
                // positions into bufferCoords[0] and [1]. The printed value is the distance
                // between them.
                bondAindices[0] = a1All[i];
                bondAindices[1] = a2All[i];
                tst.fillCoords(2);
                out.printCell(debugPrintout.formatDouble(Math.sqrt(Vector3D.sqNorm(Vector3D.subtract(bufferCoords[0], bufferCoords[1])))));
            }
            out.closeTable();
        }
    }

}
