package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface {

    public static class myMoleculeConstants {

        // Hybridization flags of an atom
        public static final int HYBRIDIZATION_MASK = 0x001f;

        public static final int HYBR_UNKNOWN = 0x0001;

        public static final int HYBR_S = 0x0002;

        public static final int HYBR_SP = 0x0004;

        public static final int HYBR_SP2 = 0x0008;

        public static final int HYBR_SP3 = 0x0010;

        public static final int PARITY_SPECIFIED = 0x0020;

        // Ligand configuration of an atom
        public static final int LIGAND_CONFIG_MASK = 0x0f80;

        public static final int CONFIG_L0 = 0x0080;

        public static final int CONFIG_L5 = 0x0100;

        public static final int CONFIG_L6 = 0x0200;

        public static final int CONFIG_L8 = 0x0400;

        public static final int CONFIG_L12 = 0x0800;

        // Classification of an atom
        public static final int ATOM_CLASS_MASK = 0x3000;

        public static final int CHAIN_ATOM = 0x1000;

        public static final int RING_ATOM = 0x2000;

        /**
         * INTER_RING_BACKBONE is CHAIN_ATOM and RING_ATOM together (0x1000 | 0x2000 = 0x3000).
         * Read the class by masking with ATOM_CLASS_MASK and comparing the result. A bare bit test
         * for CHAIN_ATOM or RING_ATOM would also match backbone atoms.
         */
        public static final int INTER_RING_BACKBONE = 0x3000;

        // Bond flags
        public static int BOND_SINGLE = 0x0001;

        public static int BOND_DOUBLE = 0x0002;

        public static int BOND_TRIPLE = 0x0004;

        public static int BOND_AROMATIC = 0x0008;

        public static int BOND_UNKNOWN_TYPE = 0x0010;

        public static int BOND_IN_RING = 0x0020;

        public static int BOND_IN_SMALL_RING = 0x0040;

        public static int BOND_IN_MEDIUM_RING = 0x0080;

        // Ring flags
        public static int RING_AROMATIC = 0x0001;

        public static final int RING_SMALL = 0x0002;

    }
    
    public static class myMolecule implements Opt3D.MolCT {
        Stopper timer = null;
        
        public int atomCount = 0;
        
        public int atomicNumbers[] = null;
        
        public int atomFlags[] = null;
        
        public double coords[][] = null;
        
        public int graphInvariants[] = null;
        
        public int activeIndex = -1;
        
        public int bondCount = 0;
        
        public int bondFlags[] = null;
        
        /**
         * Indexed [end][bond]: bondAtoms[0][i] and bondAtoms[1][i] are the two atoms of bond i.
         * The outer length is 2, not bondCount.
         */
        public int bondAtoms[][] = null;
        
        public double bondLengths[] = null;
        
        /**
         * neighbors[i] and neighborBonds[i] are parallel: the j-th neighbor of atom i is reached
         * through bond neighborBonds[i][j].
         */
        public int neighbors[][] = null;
        
        public int neighborBonds[][] = null;
        
        /**
         * An atomCount by atomCount matrix of bond numbers, where -1 means the two atoms are not
         * bonded.
         */
        public int bondIndex[][] = null;
        
        /**
         * Indexed by the central atom: forcedAngles[i][j] is the angle
         * angleFirstAtoms[i][j]-i-angleLastAtoms[i][j]. The three tables share their shape, and a
         * row may be null, in which case it is skipped.
         */
        public double forcedAngles[][] = null;
        
        public int angleFirstAtoms[][] = null;
        
        public int angleLastAtoms[][] = null;
        
        public int atomSubsets[][] = null;
        
        public int rings[][] = null;
        
        public int ringFlags[] = null;
        
        public int fusedRingSets[][] = null;
        
        public int ringCounts[] = null;
        
        /**
         * atomRings, atomRingBonds and atomRingNeighbors are parallel per atom. When atomRings is
         * set, every row of all three must be non-null for the debug dump.
         */
        public int atomRings[][] = null;
        
        public int atomRingBonds[][] = null;
        
        public int atomRingNeighbors[][] = null;
        
        public int bondRings[][] = null;
        
        StereoCriteriaList stereoCriteria = null;
        
        boolean usePhantomAtoms = false;
        
        myList phantomAtoms = null;
        
        int[] atomMap = null;

        /**
         * Writes an HTML dump of every table. graphInvariants, coords, atomicNumbers, atomFlags,
         * neighbors, neighborBonds and bondIndex must be filled. The subset, ring, length, stereo,
         * phantom and fused-set tables may be null and then show as blank, "-", "N/A" or "NULL".
         * Each coords row needs at least three entries.
         */
        void printDebugInfo(debugPrintout printOut) {
            printOut.write("<CENTER><B>Atoms</B></CENTER>");
            printOut.write("Atoms: " + this.atomCount + "");
            printOut.beginTable();
            printOut.newRow();
            printOut.headerCell("No");
            printOut.headerCell("Grinv");
            printOut.headerCell("Coord");
            printOut.headerCell("At.Num");
            printOut.headerCell("ligcfg");
            printOut.headerCell("Hybr");
            printOut.headerCell("Lig.permutation");
            printOut.headerCell("Req.par.");
            printOut.headerCell("Classification");
            printOut.headerCell("Rings");
            printOut.headerCell("Ring projection");
            printOut.headerCell("Next/Prev ring a.");
            for (int i = 0; i < this.atomCount; i++) {
                printOut.newRow();
                printOut.headerCell("" + i);
                printOut.cell("" + this.graphInvariants[i]);
                printOut.valueCell(""
                        + debugPrintout.formatDouble(this.coords[i][0])
                        + " " + debugPrintout.formatDouble(this.coords[i][1])
                        + " " + debugPrintout.formatDouble(this.coords[i][2]));
                printOut.valueCell("" + this.atomicNumbers[i]);
                String tmp = "";
                // Only a single configuration bit produces a label; see LIGAND_CONFIG_MASK.
                switch (this.atomFlags[i] & myMoleculeConstants.LIGAND_CONFIG_MASK) {
                case myMoleculeConstants.CONFIG_L0:
                    tmp = "L0";
                    break;
                case myMoleculeConstants.CONFIG_L5:
                    tmp = "L5";
                    break;
                case myMoleculeConstants.CONFIG_L6:
                    tmp = "L6";
                    break;
                case myMoleculeConstants.CONFIG_L8:
                    tmp = "L8";
                    break;
                case myMoleculeConstants.CONFIG_L12:
                    tmp = "L12";
                    break;
                }
                printOut.cell(tmp);
                // Each hybridization bit is tested on its own. An atom carrying several prints
                // them run together, e.g. "SP2UNKNOWN".
                printOut
                        .cell(
                                ((hasFlag(this.atomFlags[i],
                                        myMoleculeConstants.HYBR_S)) ? "S" : "")
                                        + ((hasFlag(this.atomFlags[i],
                                                myMoleculeConstants.HYBR_SP)) ? "SP"
                                                : "")
                                        + ((hasFlag(this.atomFlags[i],
                                                myMoleculeConstants.HYBR_SP2)) ? "SP2"
                                                : "")
                                        + ((hasFlag(this.atomFlags[i],
                                                myMoleculeConstants.HYBR_SP3)) ? "SP3"
                                                : "")
                                        + ((hasFlag(this.atomFlags[i],
                                                myMoleculeConstants.HYBR_UNKNOWN)) ? "UNKNOWN"
                                                : ""));
                String ligPerm = "-";
                // atomSubsets, or a single row of it, may be null, and "-" then marks the atom.
                if (this.atomSubsets != null) {
                    if (this.atomSubsets[i] != null) {

                        ligPerm = "";
                        for (int j = 0; j < this.atomSubsets[i].length; j++)
                            ligPerm += this.atomSubsets[i][j] + " ";
                    }
                }
                printOut.cell(ligPerm);
                printOut
                        .cell((hasFlag(this.atomFlags[i],
                                myMoleculeConstants.PARITY_SPECIFIED)) ? "PARITY SPEC." : "");
                tmp = "";
                // The masked comparison keeps backbone atoms, which carry both class bits, apart
                // from plain chain or ring atoms.
                switch (this.atomFlags[i] & myMoleculeConstants.ATOM_CLASS_MASK) {
                case myMoleculeConstants.CHAIN_ATOM:
                    tmp = "chain atom";
                    break;
                case myMoleculeConstants.RING_ATOM:
                    tmp = "ring atom";
                    break;
                case myMoleculeConstants.INTER_RING_BACKBONE:
                    tmp = "inter-ring backbone";
                    break;
                }
                printOut.cell(tmp);
                printOut
                        .cell((this.ringCounts == null) ? ""
                                : "" + this.ringCounts[i]);
                String ringIdTable = "";
                String ringBondTable = "";
                if (this.atomRings != null) {
                    for (int j = 0; j < this.atomRings[i].length; j++) {
                        ringIdTable += this.atomRings[i][j] + " ";
                        ringBondTable += "(" + this.atomRingBonds[i][j] + "/"
                                + this.atomRingNeighbors[i][j] + ") ";
                    }
                }
                printOut.cell(ringIdTable);
                printOut.cell(ringBondTable);
            }
            printOut.endTable();
            printOut.heading("Forced bond angles");
            if (this.forcedAngles != null) {
                printOut.beginTable();
                printOut.newRow();
                printOut.spanHeader(4, "All forced bond angles");
                printOut.newRow();
                printOut.headerCell("a0");
                printOut.headerCell("a1");
                printOut.headerCell("a2");
                printOut.headerCell("a0-a1-a2");

                for (int i = 0; i < this.forcedAngles.length; i++) {
                    if (this.forcedAngles[i] != null) {
                        for (int j = 0; j < this.forcedAngles[i].length; j++) {
                            printOut.newRow();
                            printOut.headerCell("" + this.angleFirstAtoms[i][j]);
                            printOut.headerCell("" + i);
                            printOut.headerCell("" + this.angleLastAtoms[i][j]);
                            printOut.headerCell("" + this.forcedAngles[i][j]);
                        }
                    }
                }
                printOut.endTable();
            } else {
                printOut.line("No forced value");
            }
            printOut.beginTable();
            printOut.newRow();
            printOut.spanHeader(4, "All desired bond angles");
            printOut.newRow();
            printOut.headerCell("a0");
            printOut.headerCell("a1");
            printOut.headerCell("a2");
            printOut.headerCell("a0-a1-a2");
            // Each unordered neighbor pair is listed once, since k starts at j + 1. An atom with 4
            // neighbors gives 4*3/2 = 6 rows, and one with a single neighbor gives none.
            for (int i = 0; i < this.atomCount; i++)
                for (int j = 0; j < this.neighbors[i].length; j++) {
                    int n1 = this.neighbors[i][j];
                    for (int k = j + 1; k < this.neighbors[i].length; k++) {
                        int n2 = this.neighbors[i][k];
                        printOut.newRow();
                        printOut.headerCell("" + n1);
                        printOut.headerCell("" + i);
                        printOut.headerCell("" + n2);
                        printOut.headerCell("" + getValueAt(n1, i, n2));
                    }
                }
            printOut.endTable();
            printOut.write("<CENTER><B>BONDS</B></CENTER>");
            printOut.write("Bonds: " + this.bondCount + "");
            printOut
                    .write("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD><TD><B>BondToRing</B></TD></TR>");
            for (int i = 0; i < this.bondCount; i++) {
                String bondRingsT = "";
                // bondRings may be null, and the cell then stays empty.
                if (this.bondRings != null) {
                    for (int j = 0; j < this.bondRings[i].length; j++)
                        bondRingsT += " " + this.bondRings[i][j];
                }
                printOut
                        .write("<TR><TD><B>"
                                + i
                                + "</B></TD><TD>"
                                + this.bondAtoms[0][i]
                                + "</TD><TD>"
                                + this.bondAtoms[1][i]
                                + "</TD><TD>"
                                + ((this.bondLengths == null) ? "N/A"
                                        : "" + this.bondLengths[i])
                                + "</TD><TD>"
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_SINGLE)) ? "1x"
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_DOUBLE)) ? "2x"
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_TRIPLE)) ? "3x"
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_AROMATIC)) ? "Ar"
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_UNKNOWN_TYPE)) ? "?"
                                        : "") + "</TD><TD>"
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_IN_RING)) ? "InRing "
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_IN_SMALL_RING)) ? "InSmallRing "
                                        : "")
                                + ((hasFlag(this.bondFlags[i],
                                        myMoleculeConstants.BOND_IN_MEDIUM_RING)) ? "InMediumRing "
                                        : "")
                                + "</TD><TD>"
                                + bondRingsT
                                + "</TD></TR>");
            }
            printOut.write("</TABLE>");
            printOut.write("<CENTER><B>CTAB and BLIST</B></CENTER>");
            printOut
                    .write("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD></TR>");
            for (int i = 0; i < this.neighbors.length; i++) {
                printOut.write("<TR><TD><B>" + i + "</B></TD><TD>");
                for (int j = 0; j < this.neighbors[i].length; j++)
                    printOut.write(this.neighbors[i][j]
                            + ((j < this.neighbors[i].length - 1) ? ", " : ""));
                printOut.write("</TD><TD>");
                for (int j = 0; j < this.neighborBonds[i].length; j++)
                    printOut
                            .write(this.neighborBonds[i][j]
                                    + ((j < this.neighborBonds[i].length - 1) ? ", "
                                            : ""));
                printOut.write("</TD></TR>");
            }
            printOut.write("</TABLE>");
            printOut.write("<CENTER><B>RINGS</B></CENTER>");
            if (this.rings != null) {
                printOut.write("Rings: " + this.rings.length + "");
                printOut
                        .write("<TABLE BORDER=1><TR><TD></TD><TD><B>Atoms</B></TD><TD><B>Flags</B></TD></TR>");
                for (int i = 0; i < this.rings.length; i++) {
                    String flags = "";
                    if (this.ringFlags != null) {
                        if ((this.ringFlags[i] & myMoleculeConstants.RING_AROMATIC) != 0)
                            flags = "AROMATIC";
                        if ((this.ringFlags[i] & myMoleculeConstants.RING_SMALL) != 0)
                            flags += "SMALL";
                    }
                    printOut.write("<TR><TD><B>" + i + "</B></TD><TD>");
                    for (int j = 0; j < this.rings[i].length; j++)
                        printOut.write(this.rings[i][j]
                                + ((j < this.rings[i].length - 1) ? ", " : ""));
                    printOut.write("</TD><TD>" + flags + "</TD></TR>");
                }
                printOut.write("</TABLE>");
            } else {
                printOut.note("N/A");
            }
            printOut.heading("Stereo criteria list:");
            if (this.stereoCriteria != null) {
                printOut.note("Items: " + this.stereoCriteria.size());
                for (int i = 0; i < this.stereoCriteria.size(); i++) {
                    printOut.line("Item " + i + ":");
                    this.stereoCriteria.get(i).dump(printOut);
                }
            } else
                printOut.note("No list.");
            printOut.line("Use phantom atoms: " + this.usePhantomAtoms);
            printOut.line("Atom projection table:");
            printOut.writeArray(this.atomMap);
            printOut.line("Phantom atom list:");
            if (this.phantomAtoms != null) {
                // Every entry is cast to PhantomAtomDescriptor, so any other object in the list
                // throws ClassCastException.
                for (int i = 0; i < myList.sizeOf(this.phantomAtoms); i++)
                    ((StereoCriteriaList.PhantomAtomDescriptor) this.phantomAtoms.get(i))
                            .print(printOut);
            } else
                printOut.note("NULL");
            printOut.write("<CENTER><B>Fused ring sets:</B></CENTER>");
            if (this.fusedRingSets != null) {
                printOut.write("Ring sets: " + this.fusedRingSets.length + "");
                printOut.write("<TABLE BORDER=1><TR><TD></TD><TD><B>Rings</B></TD></TR>");
                for (int i = 0; i < this.fusedRingSets.length; i++) {
                    printOut.write("<TR><TD><B>" + i + "</B></TD><TD>");
                    for (int j = 0; j < this.fusedRingSets[i].length; j++)
                        printOut.write(this.fusedRingSets[i][j]
                                + ((j < this.fusedRingSets[i].length - 1) ? ", " : ""));
                    printOut.write("</TD></TR>");
                }
                printOut.write("</TABLE>");
            } else {
                printOut.note("N/A");
            }
            printOut.write("<CENTER><B>Atom-Atom to bond association</B></CENTER>");
            printOut.write("<TABLE BORDER=1>");
            printOut.write("<TR><TD></TD><TD>");
            for (int i = 0; i < this.atomCount; i++)
                printOut.write("<TD><B>" + i + "</B></TD>");
            printOut.write("</TR>");
            for (int i = 0; i < this.atomCount; i++) {
                printOut.write("<TR><TD><B>" + i + "</B></TD><TD>");

                for (int j = 0; j < this.atomCount; j++) {
                    printOut
                            .write("<TD>"
                                    + ((this.bondIndex[i][j] == -1) ? ((i % 10 == 0 || j % 10 == 0) ? "&nbsp;"
                                            : "")
                                            : this.bondIndex[i][j] + "")
                                    + "</TD>");
                }
                printOut.write("</TD></TR>");
            }
            printOut.write("</TABLE>");
            if (this.timer != null)
                printOut.note("Aromatize: " + this.timer.stop() + " ms");
        }
    }
    double[][][] coordinateSets;
    
    /**
     * An ordered list of stereo conditions on atom indices. Each item is checked against
     * coordinates supplied through coordinateQuery.
     */
    public static class StereoCriteriaList {
        myList items = null;
        public StereoCriteriaList(int size) {
            this.items = new myList(size);
        }
        
        public int size() {
            return this.items.size();
        }
        
        public StereoCriteriaItem get(int i) {
            return (StereoCriteriaItem) this.items.get(i);
        }
        /**
         * Each factory tags the new item with its own kind code and appends it: 1 for ordered, 2
         * for unordered, 3 for paired, 4 for paired list. The item is also returned to the caller.
         */
        public StereoCriteriaItem addOrderedItem(int a0, int a1, int a2, int a3) {
            StereoCriteriaItem item = new StereoCriteriaItem(a0, a1, a2, a3, 1);
            this.items.add(item);
            return item;
        }
        
        public StereoCriteriaItem addUnorderedItem(int a0, int a1, int a2, int a3) {
            StereoCriteriaItem item = new StereoCriteriaItem(a0, a1, a2, a3, 2);
            this.items.add(item);
            return item;
        }
        
        public StereoCriteriaItem addPairedItem(int chiralAtomIndex, int[] ligandList, boolean[] parityList) {
            StereoCriteriaItem item = new StereoCriteriaItem(chiralAtomIndex,
                    ligandList, parityList, 3);
            this.items.add(item);
            return item;
        }
        
        public StereoCriteriaItem addPairedListItem(int chiralAtomIndex, int[] ligandList, boolean[] parityList) {
            StereoCriteriaItem item = new StereoCriteriaItem(chiralAtomIndex,
                    ligandList, parityList, 4);
            this.items.add(item);
            return item;
        }
     
        /**
         * Coordinate source used when checking criteria. Both methods are keyed by atom index.
         */
        public interface coordinateQuery {
            public double[] getCoordinates(int atomIndex);
            public boolean isPresent(int atomIndex);
        }

        /**
         * Checks the criteria involving the given atom, or all criteria if the atom index is negative.
         */
        public boolean checkInvolved(coordinateQuery molecule, int atomIndex, debugPrintout dp) {
            
            if (dp != null)
                dp.heading("Stereo check");
            // Items that are not involved, or cannot be checked, are skipped and count as
            // satisfied. An empty list, or one with nothing checkable, yields true.
            boolean ret = true;
            for (int j = 0; j < this.size(); j++) {
                StereoCriteriaItem item = this.get(j);
                if (dp != null)
                    dp.line("See criterion #" + j);
                
                if (((atomIndex < 0) || item.containsAtom(atomIndex)) && item.canCheck(molecule, dp)) {
                    if (dp != null)
                        dp.note(" Checking criterion #" + j);
                    // Using &= instead of && runs every remaining check even after one fails, so
                    // the debug output covers all criteria.
                    ret &= item.check(molecule, dp);
                } else {
                    if (dp != null)
                        dp.note("not involved or cannot check.");
                }
            }
            return ret;
        }
        /**
         * Checks every criterion, since -1 is the "all atoms" index of checkInvolved.
         */
        public boolean check(coordinateQuery molecule, debugPrintout dp) {
            return checkInvolved(molecule, -1, dp);
        }
        
        public StereoCriteriaList cloneWithProjection(int[] projection, debugPrintout dp) {
            if (dp != null) {
                dp.heading("Clone criteria list with projection");
                dp.note("Permutation table (orig)->(new)");
                dp.writeArray(projection);
            }
            StereoCriteriaList list = new StereoCriteriaList(this.size());
            for (int i = 0; i < this.size(); i++) {
                // permute may return null, and such items are dropped. The clone can then hold
                // fewer items than this list, and later items move to lower indices.
                StereoCriteriaItem newItem = this.get(i).permute(projection, dp);
                if (newItem != null)
                    list.items.add(newItem);
            }
                
            return list;
        }
        
        /**
         * type and indexList keep -1 and null unless set after construction. print needs indexList
         * non-null and coordinates of length at least 3.
         */
        public static class PhantomAtomDescriptor {
            
            double[] coordinates = null;
            
            int bondedAtom = -1;
            
            int type = -1;
            
            int[] indexList = null;
            
            public PhantomAtomDescriptor(double[] coordinates, int bondedAtom) {
                // Stores the caller's array reference, not a copy, so later changes to that array
                // show through.
                this.coordinates = coordinates;
                this.bondedAtom = bondedAtom;
            }
            
            public void print(debugPrintout dp) {
                dp.beginTable();
                dp.newRow();
                dp.spanHeader(2, "Phantom atom descriptor ");
                dp.newRow();
                dp.headerCell("Coordinates:");
                dp
                        .valueCell(debugPrintout.formatDouble(this.coordinates[0])
                                + " "
                                + debugPrintout.formatDouble(this.coordinates[1])
                                + " "
                                + debugPrintout.formatDouble(this.coordinates[2]));
                dp.newRow();
                dp.headerCell("Bonded atom:");
                dp.valueCell("" + this.bondedAtom);
                dp.newRow();
                dp.headerCell("Type:");
                dp.valueCell("" + this.type);
                dp.newRow();
                dp.headerCell("Index list:");
                String indices = "";
                for (int i = 0; i < this.indexList.length; i++)
                    indices += this.indexList[i] + " ";
                dp.valueCell(indices);
                dp.endTable();
            }
        }
        
        public myList createPhantomAtoms(coordinateQuery source, debugPrintout dp) {
            if (dp != null)
                dp.line("Create phantom atom list");
            
            myList list = new myList(this.size());
            
            // Every item is handed the same list to add to, in item order.
            for (int i = 0; i < this.size(); i++)
                this.get(i).addPhantom(source, list, dp);
            return list;
        }
    }
    
}
