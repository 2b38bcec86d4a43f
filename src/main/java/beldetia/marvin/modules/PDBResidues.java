package beldetia.marvin.modules;

import beldetia.formats.PositionedInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Templates of PDB residues: amino acids and nucleotides built from
 * hard-coded descriptions, and custom residues added through the API.
 */
public class PDBResidues
{

    /** The three-letter name for unknown residues. */
    public static final String UNKNOWN_RESIDUE_NAME = "UNK";
    /** The residue index signaling that a residue name is not found. */
    public static final int NOT_FOUND = -1;


    /**
     * Same layout as AMINO_ACID_DATA. Every nucleotide lists P as its last heavy atom and contains
     * O3*, and loadNucleotides takes these two as the link atoms.
     */
    private static final String NUCLEOTIDE_DATA =
        "A Adenosine A 23 17 42 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N3 N6 N7 N9 O1P O2* O2P O3P O3* O4* O5* P : 1H5* 1H6 2HOP 3HOP 2H5* H1* H2 H2* 1H2* 2H2* H3* H4* H5T 2H6 H8 H3T 2HO* : O4* C2* N9 H1* , N1 =N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 H5T , O5* 1H5* 2H5* , N6 =N1 , N9 =N7 H8 ,  ,  , 1H6 2H6 ,  ,  , =P , 2HO* , P 2HOP , P 3HOP , H3T ,  , P . "
        + "C Cytidine C 21 17 39 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 N4 O1P O2 O2* O2P O3P O3* O4* O5* P : 1H4 1H5* 2HOP 3HOP 2H4 2H5* H1* H2* 1H2* 2H2* H3* H4* H5 H5T H6 H3T 2HO* : O4* C2* N1 H1* , N1 =O2 N3 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , =N3 N4 C5 , C5* O4* H4* , =C6 H5 H5T , O5* 1H5* 2H5* , N1 H6 ,  ,  , 1H4 2H4 , =P ,  , 2HO* , P 2HOP , P 3HOP , H3T ,  , P . "
        + "G Guanosine G 24 16 46 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N2 N3 N7 N9 O1P O2* O2P O3* O3P O4* O5* O6 P : 1H2 1H5* 2HOP 3HOP 2H5* H1 H1* H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* 2H2 : O4* C2* N9 H1* , N1 N2 =N3 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 , O5* 1H5* 2H5* , =O6 N1 , N9 =N7 H8 , H1 , 1H2 2H2 ,  ,  ,  , =P , 2HO* , P 2HOP , H3T , P 3HOP ,  , P . "
        + "I Inosine I 23 15 40 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N3 N7 N9 O1P O2* O2P O3* O3P O4* O5* O6 P : 1H5* 2HOP 3HOP 2H5* H1 H1* H2 H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* : O4* C2* N9 H1* , N1 =N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 , O5* 1H5* 2H5* , =O6 N1 , N9 =N7 H8 , H1 ,  ,  ,  , =P , 2HO* , P 2HOP , H3T , P 3HOP ,  , P . "
        + "T Thymidine T 21 16 37 : C1* C2 C2* C3* C4 C4* C5 C5* C5M C6 N1 N3 O1P O2 O2P O3* O3P O4 O4* O5* P : 1H2* 1H5* 1H5M 2H5M 2HOP 3HOP 2H5* H1* H3 H3* H4* H6 H3T 2H2 2H2* 3H5M : O4* C2* N1 H1* , N1 =O2 N3 , C3* 1H2* 2H2* , C4* O3* H3* , N3 =O4 C5 , C5* O4* H4* , C5M =C6 , O5* 1H5* 2H5* , 1H5M 2H5M 3H5M , N1 H6 ,  , H3 , =P ,  , P 2HOP , H3T , P 3HOP ,  ,  , P . "
        + "U Uridine U 21 13 35 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 O1P O2 O2* O2P O3* O3P O4 O4* O5* P : 1H5* 2HOP 3HOP 2H5* H1* H3 H3* H4* H5 H6 H3T H2* 2HO* : O4* C2* N1 H1* , N1 =O2 N3 , C3* O2* H2* , C4* O3* H3* , N3 =O4 C5 , C5* O4* H4* , =C6 H5 , O5* 1H5* 2H5* , N1 H6 ,  , H3 , =P ,  , 2HO* , P 2HOP , H3T , P 3HOP ,  ,  , P . ";

    /**
     * Each entry reads: name, full name, one-letter code, then the heavy atom, hydrogen and bond
     * counts, then ':'. Next come the heavy atom names, ':', the hydrogen names, ':', and one
     * comma-separated bond list per heavy atom in the same order, ended by '.'. A neighbor
     * prefixed with '=' gives a double bond, otherwise a single bond, and each bond is listed
     * under one atom only. Example GLY: C=O, C-CA, CA-N, CA-1HA, CA-2HA, N-H gives its 6 bonds.
     * Every amino acid lists C, CA, N first, so C is atom 0 and N is atom 2.
     */
    private static final String AMINO_ACID_DATA =
        "ALA Alanine A 5 5 11 : C CA N O CB : H HA 1HB 2HB 3HB : =O CA , CB N HA , H ,  , 1HB 2HB 3HB . "
        + "ARG Arginine R 11 13 24 : C CA N O CB CG CD CZ NE NH1 NH2 : H HA 1HB 2HB 1HG 2HG 1HD 2HD HE 1HH1 2HH1 1HH2 2HH2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , NE 1HD 2HD , NE -NH1 =NH2 , HE , 1HH1 2HH1 , 1HH2 2HH2 . "
        + "ASN Asparagine N 8 6 14 : C CA N O CB CG OD1 ND2 : H HA 1HB 2HB 1HD2 2HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =OD1 -ND2 ,  , 1HD2 2HD2 . "
        + "ASP Aspartic_acid D 8 6 14 : C CA N O CB CG OD1 OD2 : H HA 1HB 2HB HD1 HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =OD1 OD2 , HD1 , HD2 . "
        + "ASX ASP/ASN_ambiguous B 8 5 13 : C CA N O CB CG AD1 AD2 : H HA 1HB 2HB HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =AD1 AD2 ,  , HD2 . "
        + "CYS Cystein C 6 5 11 : C CA N O CB SG : H HA 1HB 2HB HG : =O CA , CB N HA , H ,  , SG 1HB 2HB , HG . "
        + "GLN Glutamine Q 9 8 17 : C CA N O CB CG CD OE1 NE2 : H HA 1HB 2HB 1HG 2HG 1HE2 2HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =OE1 -NE2 ,  , 1HE2 2HE2 . "
        + "GLU Glutamic_acid E 9 7 16 : C CA N O CB CG CD OE1 OE2 : H HA 1HB 2HB 1HG 2HG HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =OE1 -OE2 ,  , HE2 . "
        + "GLX GLN/GLU_ambiguous Z 9 7 17 : C CA N O CB CG CD AE1 AE2 : H HA 1HB 2HB 1HG 2HG HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =AE1 -AE2 ,  , HE2 . "
        + "GLY Glycine G 4 3 6 : C CA N O : H 1HA 2HA : =O CA , N 1HA 2HA , H . "
        + "HIS Histidine H 10 8 19 : C CA N O CB CG ND1 CE1 CD2 NE2 : H HA 1HB 2HB HD1 HD2 HE1 HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , ND1 =CD2 , =CE1 HD1 , NE2 HE1 , NE2 HD2 , HE2 . "
        + "ILE Isoleucine I 8 11 19 : C CA N O CB CG1 CG2 CD1 : H HA HB 1HG1 2HG1 1HG2 2HG2 3HG2 1HD1 2HD1 3HD1 : =O CA , CB N HA , H ,  , CG1 CG2 HB , CD1 1HG1 2HG1 , 1HG2 2HG2 3HG2 , 1HD1 2HD1 3HD1 . "
        + "LEU Leucine L 8 11 19 : C CA N O CB CG CD1 CD2 : H HA 1HB 2HB HG 1HD1 2HD1 3HD1 1HD2 2HD2 3HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD1 CD2 HG , 1HD1 2HD1 3HD1 , 1HD2 2HD2 3HD2 . "
        + "LYS Lysine K 9 13 22 : C CA N O CB CG CD CE NZ : H HA 1HB 2HB 1HG 2HG 1HD 2HD 1HE 2HE 1HZ 2HZ 3HZ : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , CE 1HD 2HD , NZ 1HE 2HE , 1HZ 2HZ 3HZ . "
        + "MET Methionine M 8 9 16 : C CA N O CB CG SD CE : H HA 1HB 2HB 1HG 2HG 1HE 2HE 3HE : =O CA , CB N HA , H ,  , CG 1HB 2HB , SD 1HG 2HG , CE , 1HE 2HE 3HE . "
        + "PHE Phenylalanine F 11 9 21 : C CA N O CB CG CD1 CD2 CE1 CE2 CZ : H HA 1HB 2HB HD1 HD2 HE1 HE2 HZ : =O CA , CB N HA , H ,  , CG 1HB 2HB , -CD1 =CD2 , =CE1 HD1 , -CE2 HD2 , CZ HE1 , =CZ HE2 , HZ . "
        + "PRO Proline P 7 8 16 : C CA N O CB CG CD : H HA 1HB 2HB 1HG 2HG 1HD 2HD : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , N 1HD 2HD . "
        + "SER Serine S 6 5 10 : C CA N O CB OG : H HA 1HB 2HB HG : =O CA , CB N HA , H ,  , OG 1HB 2HB , HG . "
        + "THR Threonine T 7 7 14 : C CA N O CB CG2 OG1 : H HA HB HG1 1HG2 2HG2 3HG2 : =O CA , CB N HA , H ,  , CG2 OG1 HB , 1HG2 2HG2 3HG2 , HG1 . "
        + "TRP Tryptophan W 14 10 23 : C CA N O CB CG CD1 CD2 CE2 CE3 CZ2 CZ3 CH2 NE1 : H HA 1HB 2HB HD1 HE1 HE3 HZ2 HZ3 HH2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =CD1 -CD2 , NE1 HD1 , =CE2 -CE3 , CZ2 NE1 , =CZ3 HE3 , =CH2 HZ2 , CH2 HZ3 , HH2 , HE1 . "
        + "TYR Tyrosine Y 12 9 20 : C CA N O CB CG CD1 CD2 CE1 CE2 CZ OH : H HA 1HB 2HB HD1 HD2 HE1 HE2 HH : =O CA , CB N HA , H ,  , CG 1HB 2HB , -CD1 =CD2 , =CE1 HD1 , CE2 HD2 , CZ HE1 , =CZ HE2 , -OH , HH . "
        + "VAL Valine V 7 9 16 : C CA N O CB CG1 CG2 : H HA HB 1HG1 2HG1 3HG1 1HG2 2HG2 3HG2 : =O CA , CB N HA , H ,  , CG1 CG2 HB , 1HG1 2HG1 3HG1 , 1HG2 2HG2 3HG2 . "; // end of data



    /**
     * Must equal the number of entries in NUCLEOTIDE_DATA. With fewer entries the tokenizer runs
     * out during class loading, and extra entries are never read.
     */
    private static final int NUCLEOTIDE_COUNT = 6;
    /**
     * Must equal the number of entries in AMINO_ACID_DATA. Indices 0..21 are amino acids, 22..27
     * nucleotides, and custom residues come after those.
     */
    private static final int AMINO_ACID_COUNT = 22;

    /** Maximum number of residues that can be added through the API. */
    public static final int MAX_CUSTOM_RESIDUES = 100;

    private static Molecule[] residues = null;
    private static float[][] charges = null;
    private static Hashtable residueIndices = new Hashtable();
    /**
     * Atom ids shared by all residues. Each distinct name gets the next id, starting at 1, in
     * order of first appearance.
     */
    private static Hashtable atomIds = new Hashtable();
    /**
     * Name-to-index map of the residue being parsed. The loaders replace it before each
     * buildResidue so that atom names of different residues do not mix.
     */
    private static Hashtable atomIndices = null;
    private static Hashtable[] atomIndicesByResidue = new Hashtable[128];
    /** Link atom indices of the nucleotides: [nucleotide][0=O3*|1=last heavy atom] */
    private static int[][] linkAtoms = new int[NUCLEOTIDE_COUNT][2];
    /**
     * Indexed by residue index minus 28. [0] holds the index of atom "C" and [1] that of atom "N",
     * as set by addAtom.
     */
    private static int[][] customLinkAtoms = new int[MAX_CUSTOM_RESIDUES][2];

    /**
     * Parser state shared by readHeader, readAtoms and readBonds. It is valid only while one
     * residue is being built, so parsing is not reentrant.
     */
    private static String residueName = new String();
    private static String residueFullName = new String();
    private static String residueCode = new String();
    private static int heavyAtomCount = 0;
    private static int hydrogenCount = 0;
    private static int bondCount = 0;
    private static Tokenizer tokenizer = null;

    static Class loaderClass;

    static {
        residues = new Molecule[128];
        // Amino acids must load before nucleotides. buildResidue takes each index from the size of
        // residueIndices, and that index must match the slot in residues[]. A failed check during
        // this load surfaces as ExceptionInInitializerError.
        loadAminoAcids();
        loadNucleotides();
    }

    public static boolean isAminoAcid(String name) {
        Integer index = (Integer) residueIndices.get(name);
        return index != null && index.intValue() < AMINO_ACID_COUNT;
    }

    public static boolean isNucleotide(String name) {
        Integer index = (Integer) residueIndices.get(name);
        return index != null && index.intValue() >= AMINO_ACID_COUNT
            && index.intValue() < AMINO_ACID_COUNT + NUCLEOTIDE_COUNT;
    }

    public static boolean containsResidue(String name) {
        return residueIndices.containsKey(name);
    }

    public static boolean isCustomResidue(String name) {
        Integer index = (Integer) residueIndices.get(name);
        return index != null && index.intValue() >= AMINO_ACID_COUNT + NUCLEOTIDE_COUNT;
    }

    public static boolean isCustomIndex(int index) {
        return index >= AMINO_ACID_COUNT + NUCLEOTIDE_COUNT;
    }

    public static int getResidueIndex(String name) {
        Integer index = (Integer) residueIndices.get(name);
        return index != null ? index.intValue() : NOT_FOUND;
    }

    public static String getResidueName(int residue) {
        return residues[residue].getName();
    }

    /**
     * Returns the index of the atom in the molecule template
     * used by the residue.
     */
    public static int getAtomIndex(int residue, String atomName) {
        Integer i = (Integer) atomIndicesByResidue[residue].get(atomName);
        if (i != null) { return i.intValue(); }
        return NOT_FOUND;
    }

    public static int getAtomCount(int residue) {
        return residues[residue].getAtomCount();
    }

    public static int getHeavyAtomCount(int residue) {
        MoleculeGraph mol = residues[residue];
        return mol.getAtomCount() - mol.getExplicitHcount();
    }

    public static int getHydrogenCount(int residue) {
        return residues[residue].getExplicitHcount();
    }

    public static Molecule getMolecule(int residue) {
        return residues[residue];
    }

    /**
     * Returns the atomic number from the molecule template of the residue.
     */
    public static int getAtomicNumber(int residue, int atom) {
        return residues[residue].getAtom(atom).getAtno();
    }

    /**
     * Returns a human readable description of
     * a specific atom (index) of a residue.
     */
    public static String describeAtom(int i, int r, char chain, int residueType) {
        // Atom CA of ALA, with r 12 and chain 'A', gives "CA ALA-12A".
        Molecule mol = residues[residueType];
        return mol.getAtom(i).getExtraLabel()
            + " "
            + mol.getName() + "-" + r + chain;
    }

    /** Tells if atom idx of the residue is a hydrogen. */
    public static boolean isHydrogen(int residue, int idx) {
        // Relies on hydrogens being stored after all heavy atoms, as the parser adds them. For a
        // custom residue this holds only if its hydrogens were added last.
        MoleculeGraph mol = residues[residue];
        return idx >= (mol.getAtomCount() - mol.getExplicitHcount());
    }

    /**
     * Gets the atomic number of a link atom of the residue type.
     * @param residue residue index
     * @param link 1 or 2
     */
    public static int getLinkAtomicNumber(int residue, int link) {
        // Amino acid link 1 is atom 0 (C, carbon) and link 2 is atom 2 (N, nitrogen). Nucleotide
        // link 1 is O3* and link 2 is the last heavy atom, P.
        if (residue < AMINO_ACID_COUNT) {
            return link == 1 ? 6 : 7;
        } else if (residue < AMINO_ACID_COUNT + NUCLEOTIDE_COUNT) {
            return residues[residue].getAtom(linkAtoms[residue - AMINO_ACID_COUNT][link - 1]).getAtno();
        } else {
            return residues[residue].getAtom(customLinkAtoms[residue - AMINO_ACID_COUNT - NUCLEOTIDE_COUNT][link - 1]).getAtno();
        }
    }

    /**
     * Gets the index of a link atom of the residue type.
     * @param residue residue index
     * @param link 1 or 2
    */
    public static int getLinkAtomIndex(int residue, int link) {
        if (residue < AMINO_ACID_COUNT) {
            return link == 1 ? 0 : 2;
        } else if (residue < AMINO_ACID_COUNT + NUCLEOTIDE_COUNT) {
            return linkAtoms[residue - AMINO_ACID_COUNT][link - 1];
        } else {
            return customLinkAtoms[residue - AMINO_ACID_COUNT - NUCLEOTIDE_COUNT][link - 1];
        }
    }

    /**
     * Returns the link count for the residue index.
     */
    public static int getLinkCount(int residue) {
        return residue < AMINO_ACID_COUNT ? 1 : 3;
    }

    /**
     * Returns the number of explicit hydrogens on the
     * specified atom of a residue.
     */
    public static int getExplicitHydrogenCount(int residue, int atom) {
        return residues[residue].getAtom(atom).getExplicitHcount();
    }

    /**
     * Returns the atom index of a hydrogen bonded to atom i of the residue,
     * selected by h, or -1 if there is none.
     */
    public static int getHydrogenIndex(int residue, int i, int h) {
        Molecule mol = residues[residue];
        MolAtom atom = mol.getAtom(i);

        // With counter 3, h values 0, 1 and 2 select the first, second and third bonded hydrogen,
        // and any h of 3 or more selects the first. Returns -1 when no bonded hydrogen exists.
        int counter = atom.getExplicitHcount();
        for (int b = 0; b < atom.getBondCount(); b++) {
            MolAtom nb1 = atom.getBond(b).getAtom1();
            MolAtom nb2 = atom.getBond(b).getAtom2();
            MolAtom nb = mol.indexOf(atom) == mol.indexOf(nb1) ? nb2 : nb1;
            if (nb.getAtno() == 1) { // hydrogen
                if (h == 0 || counter <= h) {
                    return mol.indexOf(nb);
                } else {
                    --h;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the label of the hydrogen atom selected the same way
     * as in getHydrogenIndex(), or null if there is none.
     */
    public static String getHydrogenLabel(int residue, int i, int h) {
        Molecule mol = residues[residue];
        MolAtom atom = mol.getAtom(i);

        int counter = atom.getExplicitHcount();
        for (int b = 0; b < atom.getBondCount(); b++) {
            MolAtom nb1 = atom.getBond(b).getAtom1();
            MolAtom nb2 = atom.getBond(b).getAtom2();
            MolAtom nb = mol.indexOf(atom) == mol.indexOf(nb1) ? nb2 : nb1;
            if (nb.getAtno() == 1) { // hydrogen
                if (h == 0 || counter <= h) {
                    return nb.getExtraLabel();
                } else {
                    --h;
                }
            }
        }
        return null;
    }

    /**
     * Gets the partial charge present in Residues.txt.
     */
    public static float getCharge(int residue, int idx) {
        // Returns 0 when loadResidueFile has not run, when the residue got no charge, or when idx
        // lies past the array. The array was sized at the atom count when the residue's first
        // charge was set.
        return charges != null && charges[residue] != null
            && charges[residue].length > idx
            ? charges[residue][idx]
            : 0.0f;
    }

    /**
     * Gets the partial charge present in Residues.txt
     * plus the charges of the bonded hydrogens.
     */
    public static float getChargeWithHydrogens(int residue, int idx) {
        // Hydrogen charges are read at their own atom indices, which lie after the heavy atoms in
        // the same array.
        if (charges != null && charges[residue] != null && charges[residue].length > idx) {
            float charge = charges[residue][idx];
            Molecule mol = residues[residue];
            MolAtom atom = mol.getAtom(idx);
            atom.getExplicitHcount();
            for (int b = 0; b < atom.getBondCount(); b++) {
                MolAtom nb1 = atom.getBond(b).getAtom1();
                MolAtom nb2 = atom.getBond(b).getAtom2();
                MolAtom nb = mol.indexOf(atom) == mol.indexOf(nb1) ? nb2 : nb1;
                if (nb.getAtno() == 1) { // hydrogen
                    charge += charges[residue][mol.indexOf(nb)];
                }
            }
            return charge;
        }
        return 0.0f;
    }

    /**
     * Creates space for a custom chemical residue.
     * @param residueName The name of the custom residue.
     * @return The index of the custom residue to be used in methods of this class.
     */
    public static int registerResidue(String residueName) {
        Integer previousIndex = (Integer) residueIndices.get(residueName);
        // A name already present, built-in or custom, returns its existing index unchanged.
        if (previousIndex != null) { return previousIndex.intValue(); }

        // residueIndices already holds the 28 built-in names, so the first custom residue gets
        // index 28 and each new name one more. Indices must stay below the 128 slots of
        // residues[].
        int index = residueIndices.size();
        residueIndices.put(residueName, new Integer(index));
        atomIndicesByResidue[index] = new Hashtable();
        residues[index] = new Molecule();
        residues[index].setName(residueName);
        return index;
    }

    /**
     * Sets the name of a custom residue, registering it if needed.
     * @param residueName The registered name of the residue.
     * @param name The name to set on the residue template.
     * @return The index of the registered residue.
     */
    public static int setResidueDisplayName(String residueName, String name) {
        if (!residueIndices.containsKey(residueName)) {
            registerResidue(residueName);
        }
        int index = ((Integer) residueIndices.get(residueName)).intValue();
        // Changes only what getResidueName returns; lookups still use the registered residueName.
        residues[index].setName(name);
        return index;
    }

    /**
     * Adds a new atom to the molecule structure.
     * @param residueName A custom chemical residue name. If the residueName has
     *           not yet been registered, it is registered.
     * @param name The name of the atom, kept as a label of the atom.
     * @param element The element of the atom; only its first letter is used.
     * @return The index of the new atom, or NOT_FOUND if the atom already exists.
     */
    public static int addAtom(String residueName, String name, String element) {
        if (!residueIndices.containsKey(residueName)) { registerResidue(residueName); }
        int residue = ((Integer) residueIndices.get(residueName)).intValue();
        Molecule mol = residues[residue];
        // An atom name may occur once per residue. A repeated name leaves the residue unchanged
        // and returns NOT_FOUND.
        int atomIndex = findAtomIndex(mol, residue, name);
        if (atomIndex == NOT_FOUND) {
            // element must be non-empty; only its first letter counts.
            MolAtom atom = createAtom(
                element.charAt(0) == 'H' ? 1 : getElementNumber(element.charAt(0)),
                name, residue);
            atom.setExtraLabel(name);
            mol.add(atom);
            atomIndex = mol.indexOf(atom);
            atomIndicesByResidue[residue].put(name, new Integer(atomIndex));
            if (name.equals("C")) { customLinkAtoms[residue - AMINO_ACID_COUNT - NUCLEOTIDE_COUNT][0] = atomIndex; }
            if (name.equals("N")) { customLinkAtoms[residue - AMINO_ACID_COUNT - NUCLEOTIDE_COUNT][1] = atomIndex; }
            return atomIndex;
        } else {
            return NOT_FOUND;
        }
    }

    /**
     * Adds a new bond between two atoms of a residue.
     */
    public static void addBond(String residueName, int atomIndex1, int atomIndex2) {
        int residue = ((Integer) residueIndices.get(residueName)).intValue();
        Molecule mol = residues[residue];
        if (mol == null) { return; }
        // Indices past the atom count are ignored without notice.
        if (atomIndex1 >= mol.getAtomCount() || atomIndex2 >= mol.getAtomCount()) { return; }
        MolAtom atom1 = mol.getAtom(atomIndex1);
        MolAtom atom2 = mol.getAtom(atomIndex2);
        MolBond bond = new MolBond(atom1, atom2);
        mol.add(bond);
    }

    /**
     * Returns the index of the atom in the molecule.
     */
    private static int findAtomIndex(
        Molecule mol, int residue, String label) {
        Integer i = (Integer) atomIndicesByResidue[residue].get(label);
        return i == null ? NOT_FOUND : i.intValue();
    }

    /**
     * Does nothing; the templates are built when the class is loaded.
     */
    public static void init()
    {
    }

    /**
     * Builds the amino acid templates from the hard-coded description.
     */
    private static void loadAminoAcids()
    {
        tokenizer = new Tokenizer(AMINO_ACID_DATA);
        for (int i = 0; i < AMINO_ACID_COUNT; ++i) {
            atomIndices = new Hashtable();
            residues[i] = buildResidue(residueIndices);
            atomIndicesByResidue[i] = atomIndices;
        }
    }

    /**
     * All nucleotide residues are read from hard-coded Strings.
     */
    private static void loadNucleotides()
    {
        tokenizer = new Tokenizer(NUCLEOTIDE_DATA);
        for (int i = 0; i < NUCLEOTIDE_COUNT; ++i) {
            atomIndices = new Hashtable();
            Molecule residue = buildResidue(residueIndices);
            residues[AMINO_ACID_COUNT + i] = residue;
            atomIndicesByResidue[AMINO_ACID_COUNT + i] = atomIndices;
            // link atoms: the last heavy atom and O3*
            int firstLinkAtomIndex = residue.getAtomCount() - residue.getExplicitHcount() - 1;
            linkAtoms[i][1] = firstLinkAtomIndex;
            linkAtoms[i][0] = findO3Index(residue);
        }
    }

    private static int findO3Index(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (mol.getAtom(i).getExtraLabel().equals("O3*")) {
                return i;
            }
        }
        // Every nucleotide entry contains O3*, so reaching this line means the data is
        // inconsistent, and check throws.
        check(false);
        return NOT_FOUND;
    }

    /**
     * Reads a residue.
     */
    private static Molecule buildResidue(Hashtable residueIndices) {

        readHeader();

        // append new residue:
        int mainIndex = residueIndices.size();
        // Residue names must be unique across the data. A repeated name would overwrite its entry,
        // leave the map smaller and shift the indices of later residues.
        residueIndices.put(residueName, new Integer(mainIndex));

        Molecule mol = new Molecule(
            null, heavyAtomCount + hydrogenCount, bondCount);
        mol.setName(residueName);
        readAtoms(mol, mainIndex);
        readBonds(mol);
        return mol;
    }

    /**
     * Reads the residue names and the atom and bond counts.
     */
    private static void readHeader()
    {
        residueName = tokenizer.nextToken();
        residueFullName = tokenizer.nextToken();
        residueCode = tokenizer.nextToken();
        heavyAtomCount = Integer.parseInt(tokenizer.nextToken());
        hydrogenCount = Integer.parseInt(tokenizer.nextToken());
        bondCount = Integer.parseInt(tokenizer.nextToken());
        // Consumes the ':' after the counts. residueFullName and residueCode are read only to step
        // past them.
        tokenizer.nextToken();
    }

    /** Create residue and record heavy atoms and hydrogens. */
    private static void readAtoms(Molecule mol, int residue) {
        for (int i = 0; i < heavyAtomCount; ++i) {
            MolAtom atom = readHeavyAtom(residue);
            mol.add(atom);
            String name = tokenizer.getLastToken();
            // The last token is the full name, such as "CA", so the map key is the name as written
            // in the data.
            atomIndices.put(name, new Integer(mol.indexOf(atom)));
        }
        // Fails when the number of names differs from the heavy atom count in the header.
        check(tokenizer.nextToken().equals(":"));

        for (int i = 0; i < hydrogenCount; ++i) {
            MolAtom atom = readHydrogenAtom(residue);
            mol.add(atom);
            String name = tokenizer.getLastToken();
            atomIndices.put(name, new Integer(mol.indexOf(atom)));
        }
        check(tokenizer.nextToken().equals(":"));
    }

    /**
     * Reads the bonds of each heavy atom until the closing '.'.
     */
    private static void readBonds(Molecule mol) {
        for (int i = 0; i < heavyAtomCount; ++i) {
            // On entry the last token is ':'. It becomes '.' once a readBond consumed the end
            // marker, so heavy atoms without a list are skipped.
            if (tokenizer.getLastToken().equals(".")) { break; }

            MolBond bond = readBond(mol, i);
            while (bond != null) {
                mol.add(bond);
                bond = readBond(mol, i);
            }
        }
        // A '.' must close the lists, so giving more lists than heavy atoms fails here.
        check(tokenizer.getLastToken().equals("."));
    }

    private static MolAtom readHeavyAtom(int residue) {
        String label = tokenizer.nextToken();
        check(!label.equals(":"));
        int atno = getElementNumber(label.charAt(0));
        check(atno != -1);
        // The residue atom id comes from the name without its element letter. "CA" gives "A",
        // "O3*" gives "3*", and "C" or "N" give an empty name, which gets no id.
        MolAtom atom = createAtom(atno, label.substring(1), residue);
        atom.setExtraLabel(label);

        return atom;
    }

    private static int getElementNumber(char code)
    {
        switch (code) {
            // 'A' maps to oxygen like 'O', so the ambiguous atoms AD1, AD2, AE1 and AE2 of ASX and
            // GLX are built as oxygen. Any other letter, including 'H', gives -1.
            case 'A': return 8;
            case 'C': return 6;
            case 'N': return 7;
            case 'O': return 8;
            case 'P': return 15;
            case 'S': return 16;
            default: return -1;
        }
    }

    /**
     * Reads a hydrogen atom. The atom name is the label without
     * the 'H' that follows the optional leading digit.
     */
    private static MolAtom readHydrogenAtom(int residue) {
        String label = tokenizer.nextToken();
        check(!label.equals(":"));
        // A leading digit 1 to 3 numbers the hydrogen, and the id name keeps the digit but drops
        // the 'H'. "1HB" gives "1B", "HA" gives "A", "H5T" gives "5T", and "H" gives an empty name
        // with no id.
        int layer = label.charAt(0) == 'H' ? 0 : (label.charAt(0) - '0');
        check(0 <= layer && layer <= 3);
        check(layer == 0
            || layer != 0
            && label.charAt(1) == 'H');
        MolAtom atom = createAtom(1,
            (layer == 0 ? "" : Integer.toString(layer))
                + label.substring(layer == 0 ? 1 : 2),
            residue);
        atom.setExtraLabel(label);

        return atom;
    }

    /**
     * Reads the next bond of atom i. Special characters ',' and '.'
     * end the bonds of the current atom.
     */
    private static MolBond readBond(Molecule mol, int i) {
        String label = tokenizer.nextToken();
        // ',' ends this atom's list and '.' ends the residue; readBonds notices the '.' through
        // getLastToken.
        if (label.equals(",") || label.equals(".")) { return null; }
        String name = label.charAt(0) == '-'
            || label.charAt(0) == '='
            ? label.substring(1) : label;
        // The neighbor must be named in the atom lists of this residue. An unknown name fails with
        // a NullPointerException on unboxing.
        int j = ((Integer) atomIndices.get(name)).intValue();

        // '-' and no prefix both give a single bond.
        int order = label.charAt(0) == '-' ? 1
            : label.charAt(0) == '=' ? 2 : 1;
        return new MolBond(mol.getAtom(i), mol.getAtom(j), order);
    }

    /**
     * Creates an atom of the residue and sets its residue atom id from the label.
     */
    private static MolAtom createAtom(int atno, String label, int residue)
    {
        MolAtom atom = new MolAtom(atno);
        registerAtomName(label);
        Integer atomIdObject = (Integer) atomIds.get(label);
        // An atom with an empty name gets no residue atom id.
        if (atomIdObject != null) { atom.setResidueAtomId(atomIdObject); }
        atom.setResidueType(residue);
        return atom;
    }

    private static void registerAtomName(String label)
    {
        if (label.length() > 0) {
            if (!atomIds.containsKey(label)) {
                Integer i = new Integer(atomIds.size() + 1);
                atomIds.put(label, i);
            }
        }
    }

    /*----------------------------------------------------------
                        Residues.txt
    ----------------------------------------------------------*/

    /**
     * Loads the partial charges from Residues.txt.
     */
    public static void loadResidueFile()
    {
        // initialise charges array
        charges = new float[residues.length][];

        try {
            // Lines are fixed-column: atom name in columns 0-2, residue name in 4-6, charge in
            // 20-27. Lines starting with '!' are skipped, and every other line must be non-empty
            // and at least 28 characters long.
            InputStream is = Environment.getResourceStream(
                loaderClass == null?
                    (loaderClass = loadClass("beldetia.marvin.modules.PDBResidues"))
                    : loaderClass,
                "/beldetia/Residues.txt");
            PositionedInputStream pis = new PositionedInputStream(is);
            String line = pis.readLine();
            while (line != null) {
                if (line.charAt(0) != '!') {
                    setResidueCharges(
                        line.substring(0, 3),
                        line.substring(4, 7),
                        Float.valueOf(line.substring(20, 28)).floatValue());
                }
                line = pis.readLine();
            }
            pis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.err.println("File Residues.txt is not found or is not readable.");
        } catch (IOException e) {
            System.err.println("File Residues.txt is not readable.");
        }
    }

    private static void setResidueCharges(
        String atomName, String residue, float charge) {
        int index = getResidueIndex(residue);
        // The residue field is always three characters, so the one-letter nucleotide names never
        // match. "***" applies the charge to every amino acid that has an atom of that name.
        if (index == NOT_FOUND && !residue.equals("***")) { return; }
        if (index == NOT_FOUND) {
            for (int i = 0; i < AMINO_ACID_COUNT; ++i) {
                setAtomCharge(i, atomName, charge);
            }
        } else {
            setAtomCharge(index, atomName, charge);
        }
    }

    private static void setAtomCharge(
        int residue, String atomName, float charge) {
        MoleculeGraph mol = getMolecule(residue);
        // Trimming removes the padding of short names such as "CA ", so they match the map keys.
        if (atomName.endsWith(" ")) { atomName = atomName.trim(); }
        int idx = getAtomIndex(residue, atomName);
        if (idx == NOT_FOUND) { return; }
        if (charges[residue] == null) {
            charges[residue] = new float[mol.getAtomCount()];
        }
        charges[residue][idx] = charge;
    }

    private static void check(boolean cond) {
        if (!cond) {
            throw new RuntimeException("Assertion failed");
        }
    }

    /**
     * String tokenizer that remembers the last returned token.
     */
    private static class Tokenizer extends StringTokenizer{
        /**
         * readAtoms reads the atom name after readHeavyAtom returns, and readBonds checks whether
         * the last readBond consumed '.'.
         */
        private String lastToken = null;
        public Tokenizer(String input) {
            // Splits on whitespace, so "  ,  ,  " yields separate ',' tokens, each closing an
            // empty bond list.
            super(input);
        }
        public String nextToken() {
            lastToken = super.nextToken();
            return lastToken;
        }
        public String getLastToken() { return lastToken; }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, so callers need not handle it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
