/*
 * Builds the geometric bounds used to clean a molecule in 3D. It derives hybridization states and
 * stored parities, collects cis pairs across multiple bonds, and fills two triangular matrices:
 * one holds the squared target distance for each atom pair, the other a bound type (1 bond, 2
 * angle, 3 or 4 dihedral). computeDistanceBounds works on an aromatized clone held in the static
 * workingMolecule and fills the matrices in passes: bond lengths, then ring polygon angles and 1,4
 * ring pairs, then valence angles, then dihedrals chosen by scoring neighbor orders and rotations.
 * Angle and dihedral distances are computed from bounds already stored, so the order of the passes
 * matters. Within that method every write goes through applyBound, where a lower type may replace
 * a higher one.
 */
package beldetia.marvin.modules;

import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

class DistanceMatrixCalculator {
    static final double PI = Math.PI;

    static final double TRIGONAL_ANGLE = (Math.PI * 2 / 3);
    /**
     * 1.9106119 rad is about 109.47 degrees; getDefaultAngle returns it for SP3_STATE.
     */
    static final double TETRAHEDRAL_ANGLE = 1.9106119;
    static final double RIGHT_ANGLE = (Math.PI / 2);
    
    static final double TRIGONAL_ANGLE_ALT = (Math.PI * 2 / 3);
    /**
     * getDefaultAngle returns this for SP_STATE, giving linear neighbors. It is also the
     * axial-axial angle used for five neighbors.
     */
    static final double PI_HALF_TURN = (Math.PI);
    /**
     * Used as the fallback angle when a hybridization state has no default, and for atoms with
     * five or six neighbors.
     */
    static final double RIGHT_ANGLE_ALT = (Math.PI / 2);
    static final double PI_DIHEDRAL = (Math.PI);

    /**
     * Compared with MolBond.getType(). The ring aromaticity test also accepts types 6 and 7
     * besides 4.
     */
    static final int AROMATIC_BOND_TYPE = 4;
    static final int BOND_TYPE_SIX = 6;
    static final int BOND_TYPE_SEVEN = 7;
    static final int BOND_TYPE_FIVE = 5;
    static final int SINGLE_BOND_TYPE = 1;
    static final int DOUBLE_BOND_TYPE = 2;
    static final int TRIPLE_BOND_TYPE = 3;

    /**
     * Compared against the value returned by getStereo2 for a four-atom path across a bond.
     */
    static final int CIS_FLAG = 0x0040;
    static final int EVEN_FLAG = 0x0020;
    static final int EVEN_PARITY = 0x0020;
    static final int ODD_PARITY = 0x0010;
    /**
     * Sums to 0x70. getParity uses it to read the parity bits, and every setFlags call here passes
     * it as the mask.
     */
    static final int PARITY_MASK = (EVEN_PARITY+ODD_PARITY+CIS_FLAG);
    /**
     * Has the same value as CIS_FLAG. computeParity returns it for "no parity", and the dihedral
     * pass uses it as "not yet computed".
     */
    static final int CIS_ALT = 64;

    static final int SINGLE_STATE = 1;
    /**
     * DOUBLE_STATE has the same value 2 as SP_STATE, so the DOUBLE_STATE test in
     * assignHybridization matches atoms that were marked sp.
     */
    static final int DOUBLE_STATE = 2;
    static final int TRIPLE_STATE = 3;
    static final int SP3_STATE = 4;

    /**
     * Hybridization codes stored in atoms: 0 means unassigned, SP_STATE is 2, SP2_STATE is 3, and
     * SP3_STATE (above) is 4.
     */
    static final int ONE_STATE = 1;
    static final int SP_STATE = 2;
    static final int SP2_STATE = 3;

    static final double PI_RADIANS = Math.PI;
    /**
     * Static, so all calls share it. computeDistanceBounds sets it, and computeParity reads atoms
     * from it, so computeParity depends on a prior call of computeDistanceBounds.
     */
    static SelectionMolecule workingMolecule = null;
    Clean3D.debugPrintout printout;


    /**
     * For example, PI_RADIANS gives 180.0 and RIGHT_ANGLE gives 90.0.
     */
    public static double toDegrees(double angleInRadians) {
        return angleInRadians * 180.0 / PI_RADIANS;
    }


    /**
     * Copies the molecule's parity of each atom into that atom's flags. printout may be null, and
     * every log call checks for that.
     */
    public static void setParityInfo(SelectionMolecule mol, Clean3D.debugPrintout printout) {
        if (printout != null) { printout.beginSection("Set parity infos."); }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Only the exact values EVEN_PARITY and ODD_PARITY are stored. Any other parity value,
            // such as 0, is logged and leaves the flags as they are.
            if (mol.getParity(i) == EVEN_PARITY) {
                mol.getAtom(i).setFlags(EVEN_PARITY, PARITY_MASK);
                if (printout != null) { printout.println("Parity info: " + i + " EVEN"); }
            } else if (mol.getParity(i) == ODD_PARITY) {
                if (printout != null) { printout.println("Parity info: " + i + " ODD"); }
                mol.getAtom(i).setFlags(ODD_PARITY, PARITY_MASK);
            } else if (printout != null) { printout.println("Parity info: " + i + " " + mol.getParity(i)); }
        }
    }


    /**
     * Gives each atom a hybridization state in two passes, first from the types of its bonds and
     * then by defaulting every still unassigned atom to SP3_STATE. An atom that already has a
     * non-zero state is never changed by the bond pass.
     */
    static boolean assignHybridization(SelectionMolecule mol) {
        int nEdges = mol.getEdgeCount();
        int nNodes = mol.getNodeCount();
        MolBond mb;
        MolAtom a1;
        MolAtom a2;

        int ctable[][] = mol.getCtab();


        // Bonds are visited in edge order and an atom keeps the first state it gets. An atom on
        // both an aromatic and a triple bond therefore takes the state from whichever bond comes
        // first.
        for (int edge = 0; edge < nEdges; edge++) {
            mb = mol.getBond(edge);
            if (mb.getType() == AROMATIC_BOND_TYPE) {
                a1 = (MolAtom) mb.getNode1();
                a2 = (MolAtom) mb.getNode2();
                if (a1.getHybridizationState() == 0) { a1.setHybridizationState(SP2_STATE); }
                if (a2.getHybridizationState() == 0) { a2.setHybridizationState(SP2_STATE); }
            }
            if (mb.getType() == TRIPLE_BOND_TYPE) {
                a1 = (MolAtom) mb.getNode1();
                a2 = (MolAtom) mb.getNode2();
                if (a1.getHybridizationState() == 0) { a1.setHybridizationState(SP_STATE); }
                if (a2.getHybridizationState() == 0) { a2.setHybridizationState(SP_STATE); }
            }
            if (mb.getType() == DOUBLE_BOND_TYPE) {
                a1 = (MolAtom) mb.getNode1();
                a2 = (MolAtom) mb.getNode2();
                if (a1.getHybridizationState() == 0) {
                    // An atom with exactly two double bonds, as in the middle of a cumulated
                    // system, is made SP_STATE; with one double bond it becomes SP2_STATE.
                    if (hasTwoDoubleBonds(a1)) { a1.setHybridizationState(SP_STATE); }
                    else { a1.setHybridizationState(SP2_STATE); }
                }
                if (a2.getHybridizationState() == 0) {
                    if (hasTwoDoubleBonds(a2)) { a2.setHybridizationState(SP_STATE); }
                    else { a2.setHybridizationState(SP2_STATE); }
                }
            }
        }

        for (int ni = 0; ni < nNodes; ni++) {
            MolAtom mola = mol.getAtom(ni);
            // Because DOUBLE_STATE equals SP_STATE, an atom made sp above that has more than two
            // entries in its connection table row is reset to SP3_STATE.
            if (mola.getHybridizationState() == DOUBLE_STATE && ctable[ni].length > 2) {
                mola.setHybridizationState(SP3_STATE);
            }
            if (mola.getHybridizationState() == 0) {
                mola.setHybridizationState(SP3_STATE);
            }
        }
        // The result is true on every path.
        return true;
    }


    /**
     * Counts the atom's bonds of type 2. Only exactly two returns true, so an atom with one or
     * three double bonds gives false.
     */
    static boolean hasTwoDoubleBonds(MolAtom a) {
        MolBond mb = null;
        int db = 0;

        for (int i = 0; i < a.getEdgeCount(); i++) {
            mb = (MolBond) a.getEdge(i);
            if (mb.getType() == DOUBLE_BOND_TYPE) { db++; }
        }

        if (db == 2) { return true; }
        return false;
    }



/*################################################################
 *###--------------------------------------------------------------------------###
 *##                   Stereo types of bonds and angles                       ##
 *#--------------------------------------------------------------------------#*/


    /**
     * This function collects the lists of the cis related neighbors across the non-single
     * bonds. The collected information is placed into an array of BitSets
     * (one for every atom). The cis related neighbors of A will have the corresponding bit 
     * turned on in the BitSet of A. One cis bond means the corresponding bits in the two neighbor
     * atoms are set (there are 2 bits turned on among the bitsets).
     */
    static BitSet[] getCisTransSets(SelectionMolecule mol, Clean3D.debugPrintout printout) {
        // printout is dereferenced with no null check here, unlike in setParityInfo, so callers
        // must pass a non-null one.
        printout.beginSection("Get C/T info");
        int nNodes = mol.getNodeCount();
        int nEdges = mol.getEdgeCount();
        int atoms_ctable[][] = mol.getCtab();
        printout.println("Initialize BitSet array");
        BitSet [] cisTransStereo = new BitSet[nNodes];
        // One BitSet per atom, each indexed by atom index, so the result answers whether c and d
        // are cis in either direction.
        for (int i = 0; i < nNodes; i++) { cisTransStereo[i] = new BitSet(nNodes); }

        printout.println("Walk through bonds");
        for (int edge = 0; edge < nEdges; edge++) {
            int a = mol.indexOf(mol.getBond(edge).getAtom1());
            int b = mol.indexOf(mol.getBond(edge).getAtom2());
            // Every non-single bond is examined, including aromatic ones; getStereo2 decides
            // whether any neighbor pair is cis.
            if (mol.getBond(edge).getType() != SINGLE_BOND_TYPE) {
                for (int ni = 0; ni < atoms_ctable[a].length; ni++) {
                    int c = atoms_ctable[a][ni];
                    for (int nj = 0; nj < atoms_ctable[b].length; nj++) {
                        int d = atoms_ctable[b][nj];
                        // Skipping the bond partner on each side keeps the path a real four-atom
                        // chain c-a-b-d.
                        if(c != b && d != a) {
                            // For bond 1=2 with neighbor 0 on atom 1 and neighbor 3 on atom 2, a
                            // CIS result sets bit 3 in set 0 and bit 0 in set 3.
                            if (mol.getStereo2(c, a, b, d) == CIS_FLAG) {
                                printout.println(c+ "-" +a+ "-" +b+ "-" +d+ ": CIS");
                                cisTransStereo[c].set(d); 
                                cisTransStereo[d].set(c);
                            }
                        }
                    }
                }
            }
        }
        printout.endSection();
        return cisTransStereo;
    }


    /**
     * Fills the bound matrices with bond length, angle and dihedral constraints
     * and collects for every atom the atoms it is constrained to.
     */
    static void computeDistanceBounds(double d[][][], BitSet cisTransStereo[],
        BitSet atomReachable[], SelectionMolecule optMolecule, Clean3D.debugPrintout printout) {
        Clean3D.debugPrintout dbo = printout;
        
        // work on an aromatized clone so the bonds of the given molecule stay unchanged
        workingMolecule = (SelectionMolecule)optMolecule.clone();
        workingMolecule.aromatize(true);

        int atom_count = workingMolecule.getNodeCount();
        int bond_count = workingMolecule.getEdgeCount();

        int[][] GEN = new int[atom_count][];
        int[][] atoms_ctable = workingMolecule.getCtab();
        int[][] atoms_btable = new int[atom_count][];
        workingMolecule.getBtab();

        dbo.println("<CENTER><B>Bond lengths</B></CENTER>");
        // Marks bonds treated as rigid. In the dihedral pass they get exact type 3 bounds, and
        // sides with equal slot counts start eclipsed instead of staggered.
        BitSet isBoundSet = new BitSet(bond_count);
        int atom12[];
        for (int edge = 0; edge < bond_count; edge++) {
            double bondLength = workingMolecule.getDesiredLength(workingMolecule.getBond(edge));
            atom12 = new int[]{workingMolecule.indexOf(workingMolecule.getBond(edge).getAtom1()),
                           workingMolecule.indexOf(workingMolecule.getBond(edge).getAtom2())};
            dbo.println(""+atom12[0]+ "-" +atom12[1]+ " (" +workingMolecule.getBond(edge).getType()+ "): "  + bondLength);
            // Type 1 with btype 1 replaces any stored angle or dihedral bound for the pair, but
            // not a bond bound already stored for it.
            applyBound(d, atom12, bondLength, 1, 1, dbo);
            // multiple bonds and single bonds between two sp2 atoms are marked
            boolean bothSP2 = false;
            if (workingMolecule.getAtom(atom12[0]).getHybridizationState() == SP2_STATE
                 && workingMolecule.getAtom(atom12[1]).getHybridizationState() == SP2_STATE) {
                bothSP2 = true;
            }
            // Aromatic bonds count here as well, because any type other than 1 passes the test.
            if (workingMolecule.getBond(edge).getType() != SINGLE_BOND_TYPE || bothSP2) {
                isBoundSet.set(edge);
            }    
        }

        dbo.println("<CENTER><B>Walk through the rings</B></CENTER>");
        // za2 holds pairs that scoring keeps close and that get exact dihedral bounds: 1,4 pairs
        // in rings of 4 to 8 atoms, and later the cis pairs. zb2 holds 1,4 pairs of rings with 9
        // or more atoms, which get the bound but no scoring penalty.
        BitSet[] za2 = new BitSet[atom_count];
        for (int i = 0; i < atom_count; i++) { za2[i] = new BitSet(atom_count); }
        BitSet[] zb2 = new BitSet[atom_count];
        for (int i = 0; i < atom_count; i++) { zb2[i] = new BitSet(atom_count); }
        // Indexed by bond, not atom: a set bit means the bond lies on some SSSR ring.
        BitSet isRingNodeSet = new BitSet(bond_count);
        
        // ring atom lists and the bonds along each SSSR ring
        int rx[][] = workingMolecule.getSSSR();
        // Symmetric atom-by-atom lookup of bonds, so the bond between two ring neighbors is found
        // in either order.
        CEdge[][] edges = new CEdge[workingMolecule.getAtomCount()][workingMolecule.getAtomCount()];
        CEdge ce;
        for (int k = 0; k < workingMolecule.getEdgeCount(); k++) {
            ce = workingMolecule.getEdge(k);
            edges[workingMolecule.indexOf(ce.getNode1())][workingMolecule.indexOf(ce.getNode2())] = ce;
            edges[workingMolecule.indexOf(ce.getNode2())][workingMolecule.indexOf(ce.getNode1())] = ce;
        }
        CEdge bx[][] = new CEdge[rx.length][0];
        for (int k = 0; k < bx.length; k++) {
            bx[k] = new CEdge[rx[k].length];
            for (int l = 0; l < bx[k].length; l++) {
                // bx[k][l] is the bond from ring atom l to the next ring atom, with the last
                // wrapping to the first. For a ring of size n the list therefore has n bonds.
                bx[k][l] = edges[rx[k][l]][rx[k][(l +1) % bx[k].length]];
            }
        }
        // bond or angle related calculation within the rings
        for (int k = 0; k < rx.length; k++) {
            int size = rx[k].length;
            boolean isAromatic = true;
            for (int l = 0; l < size; l++) {
                // A ring counts as aromatic only if every one of its bonds has type 4, 6 or 7.
                isAromatic = (isAromatic
                    && (((MolBond) bx[k][l]).getType() == AROMATIC_BOND_TYPE
                    || ((MolBond) bx[k][l]).getType() == BOND_TYPE_SIX
                    || ((MolBond) bx[k][l]).getType() == BOND_TYPE_SEVEN));
                // mark ring atoms in 1,4-position (separately for rings of 9 or more atoms)
                if (size > 3 && size < 9) {
                    int a = rx[k][l];
                    // In a six-membered ring, positions 0 and 3 are paired. In a four-membered
                    // ring, (l + 3) % 4 is the previous atom, so bonded neighbors get marked.
                    int b = rx[k][(l + 3) % size];
                    za2[a].set(b);
                    za2[b].set(a);
                }
                if (size >= 9) {
                    int a = rx[k][l];
                    int b = rx[k][(l + 3) % size];
                    zb2[a].set(b);
                    zb2[b].set(a);
                }
            }
            // aromatic rings and rings smaller than 5 get the angles of a regular polygon
            if (isAromatic || size < 5) {
                // interior angle of the regular polygon
                double minder = PI_RADIANS - 2.0 * Math.PI / size;
                // Interior angle PI - 2*PI/size: 60 degrees for 3, 90 for 4, 108 for 5, 120 for 6.
                for (int l = 0; l < size; l++) {
                    // Bonds of aromatic and small rings are marked rigid, so their dihedrals get
                    // exact type 3 bounds.
                    isBoundSet.set(workingMolecule.indexOf((MolBond) bx[k][l]));
                    if (isAromatic || size < 5) {
                        atom12 = new int[]{ rx[k][(l + size - 1) % size], rx[k][l], rx[k][(l + 1) % size]};
                        dbo.println(""+atom12[0]+ "-" +atom12[1]+ "-" +atom12[2]+ ": " + toDegrees(minder));
                        // btype 2 replaces a stored angle bound. For an atom shared by two such
                        // rings, the later ring's angle wins for the same neighbor pair, while
                        // bond bounds stay.
                        applyBound(d, atom12, minder, 2, 2, dbo);
                    }
                }
            } // if isAromatic

            String str2new = "";
            if (isAromatic) {
                str2new = k + " Ar ";
            } else {
                str2new = k + "    ";
            }
            for (int l = 0; l < rx[k].length; l++) {
                str2new = str2new + " - " + rx[k][l] + " (" + ((MolBond) bx[k][l]).getType() + ")";
            } // for l
            dbo.println(str2new);
            for (int l = 0; l < rx[k].length; l++) {
                // Every ring bond is recorded here, aromatic or not. The dihedral pass uses this
                // to wrap torsions and to leave most ring pairs to the ring constraints.
                isRingNodeSet.set(workingMolecule.indexOf((MolBond) bx[k][l]));
            } // for l
        } // for k

        // set angle constraints between the neighbors of every atom
        dbo.println("<CENTER><B>Walk through atoms to assign angles</B></CENTER>");
        for (int cntr = 0; cntr < atom_count; cntr++) {
            dbo.println("<B>Atom: " + cntr + "</B>");
            int bbb[] = new int[]{0, cntr, 0};
            // A state with no default, such as 0, gives 0.0 and falls back to a right angle below.
            double defangle = getDefaultAngle(workingMolecule.getAtom(cntr).getHybridizationState());
            if (defangle == 0.0) {
                dbo.println("Default angle not found for center "+cntr);
                defangle = RIGHT_ANGLE_ALT;
            }
            // for atoms with 5 or 6 neighbors the default angle is the right angle
            if (atoms_ctable[cntr].length == 5 || atoms_ctable[cntr].length == 6) {
                defangle = RIGHT_ANGLE_ALT;
            }
            // For a planar three-neighbor atom, angles already bound, for example by a ring, are
            // subtracted from a full turn and the rest is split evenly.
            if (workingMolecule.getAtom(cntr).getHybridizationState() == SP2_STATE
                && atoms_ctable[cntr].length == 3) {
                // spread the rest of the full turn evenly over the angles not yet constrained
                double restSphere = 2.0 * PI_RADIANS;
                int undefinedAngle = 3;
                for (int l = 0; l < atoms_ctable[cntr].length; l++) {
                    bbb[0] = atoms_ctable[cntr][l];
                    for (int m = 0; m < l; m++) {
                        bbb[2] = atoms_ctable[cntr][m];
                        // A positive bound type between two neighbors means their distance is
                        // already set. computeAngle turns the stored squared distances back into
                        // the angle at the center.
                        if (getBoundType(d, bbb[0], bbb[2]) > 0.0) {
                            double aatt = computeAngle(d, bbb, 3, 2);
                            undefinedAngle--;
                            restSphere -= aatt;
                        }
                    }
                }
                // An aromatic five-ring atom with one exocyclic neighbor has one bound ring angle
                // of 108 degrees. That leaves 252 degrees over two angles, so 126 each; with
                // nothing bound, 360/3 gives 120.
                defangle = restSphere / undefinedAngle;
            }
            // set default angles for atoms with at most four neighbors
            if (atoms_ctable[cntr].length <= 4) {
                for (int l = 0; l < atoms_ctable[cntr].length; l++) {
                    bbb[0] = atoms_ctable[cntr][l];
                    for (int m = 0; m < l; m++) {
                        bbb[2] = atoms_ctable[cntr][m];
                        dbo.println(""+bbb[0]+ "-" +bbb[1]+ "-" +bbb[2]+ ": " + workingMolecule.getAtom(cntr).getHybridizationState()+ " " +toDegrees(defangle));
                        applyBound(d, bbb, defangle, 2, 1, dbo);
                    }
                }
            // set angles for atoms with more than four neighbors
            } else {
                // Only pairs with m < l are visited, so each neighbor pair is handled once.
                for (int l = 0; l < atoms_ctable[cntr].length; l++) {
                    bbb[0] = atoms_ctable[cntr][l];
                    for (int m = 0; m < l; m++) {
                        boolean alt2 = false;
                        if (atoms_ctable[cntr].length == 6) {
                            // With six neighbors, a pair whose positions differ by 3 is treated as
                            // opposite. It is logged as ignored and gets no bound.
                            alt2 = (m + 3 == l);
                            defangle = RIGHT_ANGLE;
                        }
                        if (atoms_ctable[cntr].length == 5) {
                            // With five neighbors, positions 0 and 1 are axial: the pair (1,0)
                            // gets 180 degrees. A pair with one axial position gets 90, and pairs
                            // among positions 2 to 4 get 120.
                            if ((m + l) == 1) {
                                defangle = PI_HALF_TURN;
                            } else if (m <= 1) {
                                defangle = RIGHT_ANGLE;
                            } else {
                                defangle = TRIGONAL_ANGLE;
                            }
                        }
                        // more than six neighbors: placed alternately above and below a circle
                        // around the center, the angle comes from the unit vectors
                        if (atoms_ctable[cntr].length > 6) {
                            // Despite its name, cosPHI holds the elevation angle of 30 degrees.
                            // Neighbor l sits at azimuth 2*PI*l/n, alternately above and below the
                            // equator.
                            double cosPHI = Math.PI / 6.0;
                            double lambda1 = (double)l / (double)(atoms_ctable[cntr].length) * 2.0 * Math.PI;
                            double u1 = Math.sin(lambda1) * Math.cos(cosPHI);
                            double v1 = Math.cos(lambda1) * Math.cos(cosPHI);
                            double w1 = ((l % 2 == 0) ? 1.0 : -1.0) * Math.sin(cosPHI);
                            double lambda2 = (double)m / (double)(atoms_ctable[cntr].length) * 2.0 * Math.PI;
                            double u2 = Math.sin(lambda2) * Math.cos(cosPHI);
                            double v2 = Math.cos(lambda2) * Math.cos(cosPHI);
                            double w2 = ((m % 2 == 0) ? 1.0 : -1.0) * Math.sin(cosPHI);
                            // With eight neighbors and l=1, m=0, the dot product is about 0.28,
                            // giving about 73.7 degrees.
                            double spherical_angle = u1 * u2 + w1 * w2 + v1 * v2;
                            // Clamped because rounding can push the dot product just outside the
                            // domain of acos.
                            if (spherical_angle > 1.0) { spherical_angle = 1.0; }
                            if (spherical_angle < -1.0) { spherical_angle = -1.0; }
                            defangle = Math.acos(spherical_angle);
                        }
                        if (alt2) {
                            dbo.println(""+l+" "+m+" ignored ");
                        } else {
                            bbb[2] = atoms_ctable[cntr][m];
                            dbo.println(""+bbb[0]+ "-" +bbb[1]+ "-" +bbb[2]+ ": " + workingMolecule.getAtom(cntr).getHybridizationState()+ " " + toDegrees(defangle));
                            applyBound(d, bbb, defangle, 2, 1, dbo);
                        }
                    }
                }
            }
        }
        
        // set dihedral angles on the basis of currently defined constraints
        dbo.println("<CENTER><B>Walk through the bonds (dihedrals)</B></CENTER>");
        for (int edge = 0; edge < bond_count; edge++) {
            dbo.println("<B>Bond "+ edge+"</B>");
            int abc[] = new int[]{0, workingMolecule.indexOf(workingMolecule.getBond(edge).getAtom1()), workingMolecule.indexOf(workingMolecule.getBond(edge).getAtom2()), 0};
            // Number of angular slots on each side of the bond: the larger of the state's expected
            // substituent count and the real neighbor count minus the partner. An sp3 atom with
            // one other neighbor still gets 3 slots.
            int b_count = Math.max(hybridizationIndex(workingMolecule.getAtom(abc[1]).getHybridizationState()), atoms_ctable[abc[1]].length -
                1);
            int c_count = Math.max(hybridizationIndex(workingMolecule.getAtom(abc[2]).getHybridizationState()), atoms_ctable[abc[2]].length -
                1);
            // Bonds to a terminal atom give a zero factor and are skipped. So are sides with 4 or
            // more slots, which happens only with 5 or more neighbors.
            if ((b_count * c_count * (atoms_ctable[abc[1]].length - 1) * (atoms_ctable[abc[2]].length - 1) > 0)
                && b_count < 4 && c_count < 4) {
                dbo.println("Dihedrals are processed for bond:"+abc[1]+
                    "("+b_count+ "," + (atoms_ctable[abc[1]].length - 1)+")-"
                    +abc[2]+"("+c_count+","+(atoms_ctable[abc[2]].length - 1)+")");
                // b_nindex and c_nindex list the real neighbors first, followed by -1 placeholders
                // that fill the remaining slots.
                int b_nindex[] = new int[b_count];
                int c_nindex[] = new int[c_count];
                int l = 0;
                for (int k = 0; k < atoms_ctable[abc[1]].length; k++) {
                    if (atoms_ctable[abc[1]][k] != abc[2]) {
                        b_nindex[l] = atoms_ctable[abc[1]][k];
                        l++;
                    } // if
                }
                // unused neighbor slots are marked with -1
                for (int k = atoms_ctable[abc[1]].length - 1; k < b_count; k++) {
                    b_nindex[k] = -1;
                }
                l = 0;
                for (int k = 0; k < atoms_ctable[abc[2]].length; k++) {
                    if (atoms_ctable[abc[2]][k] != abc[1]) {
                        c_nindex[l] = atoms_ctable[abc[2]][k];
                        l++;
                    }
                }
                for (int k = atoms_ctable[abc[2]].length - 1; k < c_count; k++) {
                    c_nindex[k] = -1;
                }
                // constraints for CIS stereo bonds
                if (workingMolecule.getBond(edge).getType() != SINGLE_BOND_TYPE) {
                    for (int i = 0; i < atoms_ctable[abc[1]].length - 1; i++) {
                        for (int j = 0; j < atoms_ctable[abc[2]].length - 1; j++) {
                            // A cis pair makes the bond rigid and is added to za2. Scoring then
                            // keeps the pair close, and its dihedral gets an exact type 3 bound.
                            if (cisTransStereo[b_nindex[i]].get(c_nindex[j])) {
                                isBoundSet.set(edge);
                                dbo.println(""+b_nindex[i] + "-"+abc[1]+ "-" +abc[2]+ "-" +c_nindex[j]+ ": CIS");
                                za2[b_nindex[i]].set(c_nindex[j]);
                                za2[c_nindex[j]].set(b_nindex[i]);
                            }
                        } // for j
                    } // for i
                     dbo.println("Higher order bond:"+abc[1]+
                    "("+b_count+ "," + (atoms_ctable[abc[1]].length - 1)+")-"
                    +abc[2]+"("+c_count+","+(atoms_ctable[abc[2]].length - 1)+")");
                }

                // Twelve samples rotate the far side in 30 degree steps. This is used when the two
                // sides have different slot counts.
                int samples = 12;
                double start2_from = 0.0;
                // Rigid bonds get dihedral type 3. Other bonds get type 4, which a later type 3
                // bound may replace.
                int exact = 3;
                double step1 = 2.0 * Math.PI / b_count;
                double index1[] = new double[b_count];
                for (int i = 0; i < b_count; i++) {
                    index1[i] = i * step1;
                }

                double step2 = 2.0 * Math.PI / c_count;
                // For an sp3-sp3 single bond (3 and 3 slots), samples becomes 3 and the far side
                // starts at 60 degrees, giving staggered positions 60, 180 and 300 against 0, 120
                // and 240. For a double bond (2 and 2, rigid), the start stays 0, so only planar
                // arrangements are tried.
                if (b_count == c_count) {
                    samples = c_count;
                    if (!isBoundSet.get(edge)) {
                        start2_from = step2 / 2.0;
                    }
                } // if b=c
                if (!isBoundSet.get(edge)) { exact = 4; }

                double index2[] = new double[c_count];
                for (int i = 0; i < c_count; i++) {
                    index2[i] = start2_from + i * step2;
                }

                // b_seq[k] is the slot placed at angular position k, and b_counter[k] counts how
                // many values position k has tried. Together they step through orders of the
                // slots.
                int b_seq[] = new int[b_count];
                int b_counter[] = new int[b_count];
                int k1 = 0;
                // first makes the first scored configuration count as best. last_error and first
                // are not reset per order, so the best is taken over all orders and rotations of
                // this bond.
                boolean first = true;
                // b_test / c_test: the atom has no parity information yet
                boolean b_test = true;

                // An atom that already carries EVEN or ODD parity is not re-assigned later. Its
                // parity instead filters the neighbor orders.
                if (getParity(workingMolecule.getAtom(abc[1])) == EVEN_PARITY || getParity(workingMolecule.getAtom(abc[1])) == ODD_PARITY) {
                    b_test = false;
                } // parity1

                int b_parity = CIS_ALT;
                boolean c_test = true;
                if (getParity(workingMolecule.getAtom(abc[2])) == EVEN_PARITY || getParity(workingMolecule.getAtom(abc[2])) == ODD_PARITY) {
                    c_test = false;
                } // parity2

                int c_parity = CIS_ALT;

                int c_seq[];
                double last_error = 0.0; // smallest deviation found so far

                // enumerate the orders of the neighbors on both sides of the bond
                while (b_counter[0] <= b_count && b_nindex[b_seq[0]] >= 0) {
                    // Moves position k1 past any slot already used at an earlier position. Setting
                    // i to -1 restarts the scan at 0 after each bump.
                    for (int i = 0; i < k1; i++) {
                        if (b_seq[i] == b_seq[k1]) {
                            b_seq[k1]++;
                            i = -1;
                        } // same
                    } // for i
                    b_counter[k1]++;
                    k1 = k1 + 1;
                    // All positions are filled, so the far side's orders are enumerated for this
                    // near-side order.
                    if (k1 == b_count) {
                        c_seq = new int[c_count];
                        int c_counter[] = new int[c_count];
                        int k2 = 0;
                        while (c_counter[0] <= c_count && c_nindex[c_seq[0]] >= 0) {
                            for (int i = 0; i < k2; i++) {
                                if (c_seq[i] == c_seq[k2]) {
                                    c_seq[k2]++;
                                    i = -1;
                                } // same
                            } // for i
                            c_counter[k2]++;
                            k2 = k2 + 1;

                            if (k2 == c_count) {
                                dbo.printIndent();
                                for (int i = 0; i < b_count; i++) { dbo.print(" " + b_nindex[b_seq[i]]); }
                                dbo.print(" -"); 
                                for (int i = 0; i < c_count; i++) { dbo.print(" " + c_nindex[c_seq[i]]); }
                                dbo.newLine();
                                // faulty stays true, and the order is scored, unless a three-slot
                                // side with stored parity disagrees with the parity this order
                                // implies.
                                boolean faulty = true;
                                // skip neighbor orders that contradict a known atom parity
                                if (b_count == 3) {
                                    if (!b_test && (getParity(workingMolecule.getAtom(abc[1])) != computeParity(false, abc[2], b_seq, b_nindex))) {
                                        faulty = false;
                                    }
                                }
                                if (faulty && c_count == 3) {
                                    if (!c_test && (getParity(workingMolecule.getAtom(abc[2])) != computeParity(true, abc[1], c_seq, c_nindex))) {
                                        faulty = false;
                                    }
                                }
                                dbo.print(" Parity check: " + abc[1] + ":" + getParity(workingMolecule.getAtom(abc[1])) + "-" +
                                    computeParity(false, abc[2], b_seq, b_nindex));
                                dbo.println(" | " + abc[2] + ":" + getParity(workingMolecule.getAtom(abc[2])) + "-" +
                                    computeParity(true, abc[1], c_seq, c_nindex));

                                if (faulty) {
                                    // Angle between successive rotations of the far side: 30
                                    // degrees for 12 samples, 120 for 3.
                                    double start2 = 2.0 * Math.PI / samples;
                                    double offset2 = 0.0;
                                    for (int sample = 0; sample < samples; sample++) {
                                        double cumulated_dihedral_deviation = 0.0;
                                        for (int n1 = 0; n1 < b_count; n1++) {
                                            int nbr1 = b_nindex[b_seq[n1]];
                                            for (int n2 = 0; n2 < c_count; n2++) {
                                                int nbr2 = c_nindex[c_seq[n2]];
                                                if (nbr1 >= 0 && nbr2 >= 0) {
                                                    abc[0] = nbr1;
                                                    abc[3] = nbr2;
                                                    // Squared distance between the two end atoms at the
                                                    // torsion set by their slot angles and the current
                                                    // rotation.
                                                    double dist2 = computeDihedral(d, abc, index1[n1] - (index2[n2] + sample * start2));
                                                    // distant end atoms are preferred, 1,4 ring and cis pairs are kept close
                                                    if (!za2[nbr1].get(nbr2) && abc[0] != abc[3]) {
                                                        cumulated_dihedral_deviation -= dist2;
                                                    } else {
                                                        cumulated_dihedral_deviation += 10.0 * dist2;
                                                    }
                                                }
                                            } // for n2
                                        } // for n1
                                        if (first || cumulated_dihedral_deviation < last_error) {
                                            first = false;
                                            last_error = cumulated_dihedral_deviation;
                                            offset2 = sample * start2;
                                            // The parity implied by the best order so far is kept.
                                            // Sides without stored parity receive it after the
                                            // enumeration.
                                            if (b_count == 3) {
                                                b_parity = computeParity(false, abc[2], b_seq, b_nindex);
                                            }
                                            if (c_count == 3) {
                                                c_parity = computeParity(true, abc[1], c_seq, c_nindex);
                                            }
                                            // set the dihedrals of the best configuration so far
                                            boolean hidden_bond = false;
                                            for (int n1 = 0; n1 < b_count; n1++) {
                                                int nbr1 = b_nindex[b_seq[n1]];
                                                for (int n2 = 0; n2 < c_count; n2++) {
                                                    int nbr2 = c_nindex[c_seq[n2]];
                                                    if (nbr1 >= 0 && nbr2 >= 0) {
                                                        abc[0] = nbr1;
                                                        abc[3] = nbr2;
                                                        // For ring bonds the torsion is wrapped into
                                                        // -PI..PI; for other bonds the raw slot difference
                                                        // is used.
                                                        double tau = angleDifference(isRingNodeSet.get(edge), index1, index2, n1, n2, sample * start2);
                                                        if (isRingNodeSet.get(edge)) {
                                                            dbo.println("R " + toDegrees(tau));
                                                        } else {
                                                            dbo.println("  " + toDegrees(tau));
                                                        }
                                                        if (!hidden_bond) {
                                                            // za2 and zb2 pairs get an exact type 3 bound that
                                                            // replaces any stored dihedral bound.
                                                            if (za2[nbr1].get(nbr2) || zb2[nbr1].get(nbr2)) {
                                                                applyBound(d, abc, tau, 3, 2, dbo);
                                                            } else {
                                                                // other pairs of ring bonds are left to the ring constraints
                                                                if (!isRingNodeSet.get(edge)) {
                                                                    // On a non-ring bond, the first pair of real atoms
                                                                    // gets a bound of the bond's exact type.
                                                                    applyBound(d, abc, tau, exact, 2, dbo);
                                                                }
                                                            }
                                                        } // if hidden_bond
                                                        // On a non-ring bond, hidden_bond stops further
                                                        // writes after the first real pair in this
                                                        // configuration. On a ring bond every za2 or zb2
                                                        // pair is still examined.
                                                        if (!isRingNodeSet.get(edge)) {
                                                            hidden_bond = true;
                                                        }
                                                    }
                                                } // for n2
                                            } // for n1
                                        }
                                    } // for sample
                                    if (isRingNodeSet.get(edge)) {
                                        dbo.println("R +/-" + Math.abs(toDegrees(offset2 + index2[0])) + " " + last_error);
                                    } else {
                                        dbo.println("     " + toDegrees(offset2 + index2[0]) + " " + last_error);
                                    }
                                }
                                // Backs up over far-side positions that have tried all their
                                // values or hold a placeholder. It resets them, then advances the
                                // last position that still has values left.
                                k2 = k2 - 1;
                                while ((c_counter[k2] == c_count - k2 || c_nindex[c_seq[k2]] < 0) && k2 > 0) {
                                    c_counter[k2] = 0;
                                    c_seq[k2] = 0;
                                    k2 = k2 - 1;
                                } // while
                                // Position k2 has c_count - k2 values available in total, so it
                                // advances only while it has tried fewer than that.
                                if (c_counter[k2] < c_count - k2) { c_seq[k2]++; }
                            } // k2
                        } // while k2
                        // Same backtracking for the near side. Once position 0 runs out of values,
                        // or shows a placeholder, the outer loop ends.
                        k1 = k1 - 1;
                        while ((b_counter[k1] == b_count - k1 || b_nindex[b_seq[k1]] < 0) && k1 > 0) {
                            b_counter[k1] = 0;
                            b_seq[k1] = 0;
                            k1 = k1 - 1;
                        } // while
                        if (b_counter[k1] < b_count - k1) { b_seq[k1]++; }
                    } // k1
                } // while k1

                // atoms without parity get the parity of the best configuration
                if (b_test) {
                    // Parity is set only if an order was scored on a three-slot side and that
                    // order had no tied ranks.
                    if (b_count == 3 && b_parity != CIS_ALT) {
                        workingMolecule.getAtom(abc[1]).setFlags(b_parity, PARITY_MASK);
                        dbo.println("Set parity: " + abc[1] + " " + getParity(workingMolecule.getAtom(abc[1])));
                    }
                }

                if (c_test) {
                    if (c_count == 3 && c_parity != CIS_ALT) {
                        workingMolecule.getAtom(abc[2]).setFlags(c_parity, PARITY_MASK);
                        dbo.println("Set parity: " + abc[2] + " " + getParity(workingMolecule.getAtom(abc[2])));
                    }
                }
            } // end of bond dihedral calculation
        } // for edge
        
        // every atom reaches itself and the atoms it has a bound with
        for (int atom1 = 0; atom1 < atom_count; atom1++) {
            // The caller supplies the array; each entry is replaced by a fresh BitSet. A positive
            // bound type means the pair is constrained, and the diagonal gives -1, so each atom is
            // set explicitly.
            atomReachable[atom1] = new BitSet(atom_count);
            atomReachable[atom1].set(atom1);
            for (int atom2 = 0; atom2 < atom_count; atom2++) {
                if (getBoundType(d, atom1, atom2) > 0.0) {
                    atomReachable[atom1].set(atom2);
                }
            }
        }
        
        // copy the atom flags (including the parities set above) back to the given molecule
        for (int i = 0; i < atom_count; i++) {
            int flags = workingMolecule.getAtom(i).getFlags();
            // Uses the same atom index in the clone and the given molecule, passing PARITY_MASK to
            // setFlags.
            optMolecule.getAtom(i).setFlags(flags, PARITY_MASK);
        }
    } // end of method computeDistanceBounds


    /**
     * Returns the dihedral between the given neighbor positions; for ring bonds
     * the result is wrapped into the range -PI..PI.
     */
    static double angleDifference(boolean useRingAngles, double angles1[], double angles2[], int n1, int n2, double offset2) {
        // n1 and n2 select slot angles and offset2 is the rotation of the far side. The result is
        // the torsion passed to applyBound.
        double tau_new = 0.0;
        if (useRingAngles) {
            double inc1 = angles1[n1] - (angles2[n2] + offset2);
            // For example, 0 minus 4*PI/3 gives -4*PI/3, which wraps to 2*PI/3.
            while (inc1 > PI_RADIANS) { inc1 -= 2.0 * PI_RADIANS; }
            while (inc1 < -PI_RADIANS) { inc1 += 2.0 * PI_RADIANS; }

            double inc2 = angles1[n1] - (angles2[n2] + offset2 - 2.0 * angles2[0]);
            while (inc2 > PI_RADIANS) { inc2 -= 2.0 * PI_RADIANS; }
            while (inc2 < -PI_RADIANS) { inc2 += 2.0 * PI_RADIANS; }

            tau_new = inc1;
        } else {
            tau_new = angles1[n1] - (angles2[n2] + offset2);
        }
        return tau_new;
    }


    /**
     * Returns the parity bits of the atom flags.
     */
    static int getParity(MolAtom atom) {
        // Flags 0x20 combined with unrelated bits give 0x20. With none of the three bits set the
        // result is 0.
        return (atom.getFlags() & PARITY_MASK);
    }


    /**
     * Parity of a center from the order of its three neighbors and the bond partner.
     * Missing neighbors and hydrogens without mass number rank last; equal ranks
     * give CIS_ALT (no parity).
     */
    static int computeParity(boolean even, int center, int[] seq, int[] nindex) {
        // Atom ids serve as ranks: the three neighbors in seq order plus the bond partner are
        // ranked by id. The count of swaps needed to sort them flips the starting value of even.
        int parity = CIS_ALT;
        if (seq.length == 3 && nindex.length == 3) {
            int[] ids = {nindex[seq[0]], nindex[seq[1]], nindex[seq[2]], center};
            for (int n = 0; n < 4; n++) {
                // A -1 placeholder ranks last.
                if (ids[n] == -1) {
                    ids[n] = Integer.MAX_VALUE;
                } else if (workingMolecule.getAtom(ids[n]).getAtno() == 1 && workingMolecule.getAtom(ids[n]).getMassno() == 0) {
                    ids[n] = Integer.MAX_VALUE;
                }
            }
            int[] rank = {0, 0, 0, 0};
            int count = 4;
            for (int n1 = 0; n1 < count; n1++) {
                for (int n2 = 0; n2 < count; n2++) {
                    if (n1 != n2) {
                        // Any tie returns CIS_ALT at once, because the order is then undefined.
                        if (ids[n1] == ids[n2]) {
                            return parity;
                        }
                        // rank[n1] ends as the number of smaller ids. For ids {5, 2, 9, 7} this
                        // gives ranks {1, 0, 3, 2}.
                        if (ids[n1] > ids[n2]) {
                            rank[n1]++;
                        }
                    }
                }
            }
            // every swap needed to sort the ranks flips the parity
            for (int n1 = 0; n1 < count - 1; n1++) {
                // For ranks {1, 0, 3, 2}, swapping positions 0 and 1, then 2 and 3, flips even
                // twice, so the input value is returned.
                if (rank[n1] != n1) {
                    for (int n2 = n1 + 1; n2 < count; n2++) {
                        if (rank[n2] == n1) {
                            even = !even;
                            int tmp = rank[n1];
                            rank[n1] = rank[n2];
                            rank[n2] = tmp;
                        }
                    }
                }
            }
            return even ? EVEN_PARITY : ODD_PARITY;
        }
        return parity;
    }


    /**
     * Writes the bond bound from atom0 to each neighbor and the angle bound from atom0 to each
     * neighbor's neighbor, calling setBound directly with no priority check. Every touched atom is
     * recorded in atom_row.
     */
    static void setBoundsFromAtom(double[][][] d, int atom0, BitSet atom_row, SelectionMolecule hgMolecule, int atoms_ctable[][], int bond_ctable[][], Clean3D.debugPrintout dbo) {
        atom_row.set(atom0);
        for (int k = 0; k < atoms_ctable[atom0].length; k++) {
            int atom1 = atoms_ctable[atom0][k];
            if (atom1 != atom0) {
                MolAtom mola = hgMolecule.getAtom(atom1);
                double bondLength = hgMolecule.getDesiredLength(hgMolecule.getBond(bond_ctable[atom0][atom1]));
                // A stored bond bound (type 1) is kept; any other type, or none, is overwritten
                // with the squared desired length.
                if (getBoundType(d, atom1, atom0) != 1.0) {
                    setBound(d, atom0, atom1, bondLength * bondLength, 1);
                    atom_row.set(atom1);
                    dbo.println(""+atom0+"-"+atom1);
                }                   
                for (int i = 0; i < atoms_ctable[atom1].length; i++) {
                    int atom2 = atoms_ctable[atom1][i];
                    MolAtom mola2 = hgMolecule.getAtom(atom2);
                    MolBond bond = hgMolecule.getBond(bond_ctable[atom1][atom2]);
                    double angle = getDefaultAngle(mola.getHybridizationState());
                    double bondLength2 = hgMolecule.getDesiredLength(bond);
                    // Only an empty slot or a dihedral bound is replaced by an angle. When atom2
                    // is atom0 itself, getBoundType returns -1, so that pair is skipped.
                    if (getBoundType(d, atom2, atom0) == 0.0 || getBoundType(d, atom2, atom0) > 2.0) {
                        dbo.println(""+atom0+"-"+atom1+"-"+atom2);
                        // Law of cosines at atom1 using its default angle. Two 1.5 bonds at the
                        // tetrahedral angle give 2.25 + 2.25 + 1.5 = 6.0, a distance of about
                        // 2.45.
                        double x = bondLength2 * Math.sin(angle);
                        double y = bondLength2 * Math.cos(angle);
                        setBound(d, atom0, atom2, x * x + (bondLength - y) * (bondLength - y), 2);
                        atom_row.set(atom2);
                    }
                }
            }
        } // for k
    } // setBoundsFromAtom


    /**
     * Returns the default bond angle of a hybridization state, 0 if unknown.
     */
    static double getDefaultAngle(int hybridization) {
        if (hybridization == SP_STATE) { return PI_HALF_TURN; }
        if (hybridization == SP2_STATE) { return TRIGONAL_ANGLE; }
        if (hybridization == SP3_STATE) { return TETRAHEDRAL_ANGLE; }
        return 0.0;
    }

    /**
     * Returns the number of neighbors besides the bond partner expected for a hybridization state.
     */
    static int hybridizationIndex(int hybridization) {
        // Used as the slot count for a side of a bond in the dihedral pass: sp 1, sp2 2, sp3 3,
        // and 0 for any other state.
        int hx = 0;
        if (hybridization == SP_STATE) { hx = 1; }
        else if (hybridization == SP2_STATE) { hx = 2; }
        else if (hybridization == SP3_STATE) { hx = 3; }
        return hx;
    }

    /**
     * Returns the angle at the middle atom of abc computed from the squared distances.
     */
    static double computeAngle(double ddd[][][], int abc[], int anum, int type) {
        double alpha = 0.0;
        double a, b, c;

        // a, b and c are squared distances, so the cosine is (a + b - c) / (2 * sqrt(a*b)). Two
        // sides of squared length 2.25 with 6.75 across give -0.5, which is 120 degrees. Any other
        // anum or type returns 0.
        if (anum == 3 && type == 2) {
            a = getDistance(ddd, abc[0], abc[1]);
            b = getDistance(ddd, abc[1], abc[2]);
            c = getDistance(ddd, abc[0], abc[2]);
            double tform = (a + b - c) / (2.0 * Math.sqrt(a * b));
            // Rounding can push the cosine past 1 in magnitude; it is snapped to 1 or -1 so acos
            // stays defined.
            if (Math.abs(tform) > 1.0) {
                tform = Math.signum(tform);
            }
            alpha = Math.acos(tform);
        } // if anum*type
        return alpha;
    }

    /**
     * Squared distance of the end atoms of a dihedral from the three bond lengths,
     * the two bond angles and the torsion angle.
     */
    static double squaredTorsionDistance(double dist1, double dist2, double dist3, double angle12, double angle23, double tau) {
        // Middle bond along x from the second atom at the origin, first atom in the xy plane, last
        // atom rotated by tau about x. Lengths 1.5, 1.34, 1.5 at 120 degree angles give about 8.07
        // at tau 0 (cis) and about 14.82 at tau PI (trans).
        double dx1 = dist2 - dist1 * Math.cos(angle12) - dist3 * Math.cos(angle23);
        double dy1 = dist3 * Math.sin(angle23) * Math.cos(tau) - dist1 * Math.sin(angle12);
        double dz1 = dist3 * Math.sin(angle23) * Math.sin(tau);
        return dx1 * dx1 + dy1 * dy1 + dz1 * dz1;
    }


    static double squaredTorsionDistanceAlt(double dist1, double dist2, double dist3, double angle12, double angle23, double tau) {
        // Same formula as squaredTorsionDistance. computeDihedral and applyBound call this one.
        double dx1 = dist2 - dist1 * Math.cos(angle12) - dist3 * Math.cos(angle23);
        double dy1 = dist3 * Math.sin(angle23) * Math.cos(tau) - dist1 * Math.sin(angle12);
        double dz1 = dist3 * Math.sin(angle23) * Math.sin(tau);
        return dx1 * dx1 + dy1 * dy1 + dz1 * dz1;
    }

    /**
     * Squared 1-4 distance of the abcd dihedral for the torsion angle tau.
     */
    static double computeDihedral(double[][][] d, int abcd[], double tau) {
        // Bond lengths are square roots of the stored squared distances, and both bond angles are
        // read back from stored bounds. The result is only meaningful once those bonds and angles
        // are set.
        return squaredTorsionDistanceAlt(Math.sqrt(getDistance(d, abcd[0], abcd[1])), Math.sqrt(getDistance(d, abcd[1], abcd[2])), Math.sqrt(getDistance(d, abcd[2], abcd[3])), computeAngle(d, new int[]{abcd[0], abcd[1], abcd[2]}, 3, 2), computeAngle(d, new int[]{abcd[1], abcd[2], abcd[3]}, 3, 2), tau);

    }


    static int getOtherNeighbor(int first, int second, int u, int atoms_ctable[][]) {
        int sec_virt=-1;
        // Only for an atom u with exactly two neighbors: returns the neighbor other than first, or
        // -1 when u has any other neighbor count.
        if (atoms_ctable[u].length == 2) { sec_virt = (atoms_ctable[u][0] == first ? atoms_ctable[u][1] : atoms_ctable[u][0]); }
        return sec_virt;
    }


    // Stores the squared distance radius1 and the bound type btype of an atom pair
    // in the upper triangles of the bound matrices.
    static void setBound(double[][][] d, int atom_row, int atom_col, double radius1, int btype) {
        // Unlike applyBound, this writes unconditionally and overwrites whatever bound the pair
        // had.
        int atom0 = Math.min(atom_row, atom_col);
        int atom1 = Math.max(atom_row, atom_col);
        d[0][atom0][atom1 - atom0 - 1] = radius1;
        d[1][atom0][atom1 - atom0 - 1] = btype;
    }



    /**
     * Sets the squared distance of the end atoms of a bond (inc 1), an angle (inc 2)
     * or a dihedral (inc 3, 4) unless a stronger bound is already stored.
     */
    static void applyBound(double[][][] ddd, int[] sxy, double tau, int inc, int btype, Clean3D.debugPrintout dbo) {
        // tau is a bond length for inc 1, a bond angle for inc 2, and a torsion for inc 3 or 4. sc
        // is the number of atoms in sxy that the bound spans.
        int sc = 2;
        double metrid = 0.0;
        double arm1, arm2, sq_htm;

        if (inc == 1) {
            metrid = tau * tau;
        }

        if (inc == 2) {
            sc = 3;
            arm1 = getDistance(ddd, sxy[0], sxy[1]);
            arm2 = getDistance(ddd, sxy[1], sxy[2]);
            // Law of cosines on squared arms: sqrt(arm1*arm2) is the product of the two lengths.
            // Arms of 2.25 at 120 degrees give 6.75.
            sq_htm = arm1 + arm2 - 2.0 * Math.sqrt(arm1 * arm2) * Math.cos(tau);
            metrid = sq_htm;
        } // if inc == 2

        if (inc == 4 || inc == 3) {
            sc = 4;
            arm1 = Math.sqrt(getDistance(ddd, sxy[0], sxy[1]));
            arm2 = Math.sqrt(getDistance(ddd, sxy[1], sxy[2]));
            sq_htm = Math.sqrt(getDistance(ddd, sxy[2], sxy[3]));
            double tau3 = computeAngle(ddd, new int[]{sxy[0], sxy[1], sxy[2]}, 3, 2);
            double tau4 = computeAngle(ddd, new int[]{sxy[1], sxy[2], sxy[3]}, 3, 2);
            metrid = squaredTorsionDistanceAlt(arm1, arm2, sq_htm, tau3, tau4, tau);
        } // if inc == 4

        for (int i = 0; i < sc; i++) {
            for (int j = 0; j < i; j++) {
                // A repeated atom, such as both ends of a dihedral in a three-membered ring,
                // writes nothing.
                if (sxy[i] == sxy[j]) {
                    return;
                }
            }
        }

        // The bound is stored between the two end atoms of the chain, ordered to address the upper
        // triangle.
        int atom0 = Math.min(sxy[0], sxy[sc - 1]);
        int atom1 = Math.max(sxy[0], sxy[sc - 1]);
        dbo.println("setMetridM: "+atom0+" "+atom1+" "+inc+" "+metrid);
        double ctrl = getBoundType(ddd, atom0, atom1);
        // if there are no bounds, or the new one meets the hierarchical constraints:
        // replace it else keep the old
        if (ctrl <= 0.0 || btype == 3 ||
            (btype == 1 && ctrl > inc) ||
            (btype == 2 && ctrl >= inc)) {
            computeAngle(ddd, sxy, sc, inc);
            ddd[0][atom0][atom1 - atom0 - 1] = metrid;
            ddd[1][atom0][atom1 - atom0 - 1] = inc;
        } else {
            // A refused write is logged only if it would have changed the stored value or type.
            if (getDistance(ddd, atom0, atom1) != metrid || inc != ctrl) {
                dbo.println("Setting the desired metrid was unsuccessful.");
            }
        }
    } // applyBound



    /**
     * This return the square distances, which are neccessary for the triangle smoothing.
     */
    static double getDistance(double[][][] ddd, int atom0, int atom1) {
        // Row atom0 holds the pairs with every higher index, at column atom1 - atom0 - 1, so the
        // pair (2,5) is read from d[0][2][2]. Argument order does not matter, and an atom paired
        // with itself gives 0.
        if (atom0 == atom1) {
            return 0.0;
        } else if (atom0 < atom1) {
            return ddd[0][atom0][atom1 - atom0 - 1];
        } else {
            return ddd[0][atom1][atom0 - atom1 - 1];
        }
    }

    /**
     * Getting the bound type from the bound table.
     */
    static double getBoundType(double[][][] ddd, int atom0, int atom1) {
        if (atom0 == atom1) {
            // A positive value is a bound type, 1 to 4. Callers test for a value above 0 to mean
            // that a bound exists.
            return -1.0; // invalid case
        } else if (atom0 < atom1) {
            return ddd[1][atom0][atom1 - atom0 - 1];
        } else {
            return ddd[1][atom1][atom0 - atom1 - 1];
        }
    }

} // end of class DistanceMatrixCalculator
