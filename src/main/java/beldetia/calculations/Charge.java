/*
 * Computes partial charges for the atoms and implicit hydrogens of a molecule. prepare first
 * classifies the atoms: symbols, aromatic and other rings, functional patterns, chargeable flags,
 * and the parameter rows given by atomType and chargeType. compute then spreads each formal charge
 * over nearby atoms, smooths charge between bonded atoms over nine damped rounds, and runs a
 * second nine-round flow on bondParams rows into baseCharge. The ring and chain helpers pass their
 * results through shared fields such as chainAtoms, depth, neighborBuf, ringIndex and ringSize, so
 * each result must be read before another helper overwrites it. Further routines turn the finished
 * charges into radius-like per-atom values and a single energy, and averageTautomers averages the
 * charges over the tautomers of the molecule.
 */
package beldetia.calculations;

import java.util.Arrays;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Computes per-atom partial charges of a Molecule. Results live in three arrays of length
 * atomCount + implicitH: charge (formal charges spread out, then neighbour smoothing), baseCharge
 * (from iterateChargeFlow) and totalCharge, which updateTotalCharge keeps equal to their sum.
 * Neighbour indices at or above atomCount stand for implicit hydrogens; getSymbol reports them as
 * H and isAromatic as non-aromatic. The chain builders share chainAtoms, depth and chainLength as
 * scratch state, so each call replaces what the previous one left.
 */
public class Charge
{
    /**
     * Created by averageTautomers, which configures it, runs it and then places each of its
     * results in mol before calling compute.
     */
    private Tautomerization tautomer;

    protected Molecule mol; // Jelenlegi molekula.

    /**
     * Clone of mol taken by averageTautomers before the tautomer loop replaces mol; it becomes mol
     * again for the final compute.
     */
    private Molecule originalMol;

    public MolAtom atoms[]; // Atomok tombje.

    private MolAtom spareAtoms[];

    private int spareIndex[];

    /**
     * Per-slot accumulator sized atomCount + implicitH. smoothCharges adds a halved neighbour term
     * to it each round and copies it into charge. iterateChargeFlow zeroes its real-atom entries,
     * adds its own terms and those of distributeRingCharge, and copies it into baseCharge.
     */
    private double chargeDelta[];

    /**
     * Scratch holding the bondParams value of each ring atom selected in one distributeRingCharge
     * call. It has 28 slots to match neighborBuf and is allocated only when the molecule has an
     * aromatic ring, the only case that reaches distributeRingCharge.
     */
    private double ringCharges[];

    protected int aromRings[][]; // Aromas ciklus atomokat tarolja.

    /**
     * Result of computeEnergy: 4 times the squared sum of per-atom radii divided by the sum of
     * atomic numbers, or NaN when a valence error was already recorded.
     */
    private double energy;

    /**
     * When true, getAtomEnergyParams scales several radii by the atom's total charge.
     * computeEnergy switches it on and leaves it on.
     */
    private boolean dampedMode;

    protected boolean aromAtom[]; // true, ha az atom aromas ciklusban van.
    protected boolean nonAromAtom[]; // true, ha az atom nem aromas ciklusban van.

    /**
     * Non-aromatic rings as arrays of atom indices, in the order the molecule returns them.
     * smallestRingIndex, largestRingIndex and classifyGroup index into it.
     */
    protected int nonAromRings[][];

    /**
     * bondIndex[a][b] is the index passed to mol.getBond for the bond between atoms a and b.
     * getValenceSum counts an entry of -2 as order 1 without looking up a bond.
     */
    protected int bondIndex[][];

    public int neighbors[][]; // CH tabla: neighbors[atomindex] visszaadja azon atomok indexeit amelyek kapcsolodnak az atomhoz.

    /**
     * Formal-charge part of each slot. applyAllCharges adds to it, smoothCharges overwrites it
     * with chargeDelta every round, and applyChargeShift adds to it last.
     */
    protected double charge[];

    /**
     * Flow part of each slot. During compute only iterateChargeFlow writes it, and only for real
     * atoms; averageTautomers may later replace it with averages.
     */
    protected double baseCharge[];

    protected double totalCharge[]; // charge + baseCharge

    protected String symbols[]; // elemeknek megfelelo szimbolumokat tartalmazza.

    /**
     * Set by computeChargeShift when some formal charge lies beyond ±1; compute then runs
     * applyChargeShift after the flow.
     */
    private boolean hasChargeShift = false;

    /**
     * Part of each formal charge beyond ±1, for example 2 for +3 and -1 for -2; zero for all other
     * atoms.
     */
    private int chargeShift[] = null;

    public int atomCount; // Molekulan levo osszes atom szama.

    /**
     * Number of implicit hydrogens. Each one has a slot after the real atoms in the charge arrays
     * and appears in neighbors as an index of atomCount or more.
     */
    protected int implicitH;

    protected int ringCount; // Aromas ciklusok szama.

    /**
     * When true, prepare keeps the previous run's classification, ring links and corrections and
     * re-decides only chargeable states and the recorded special types. updateSecondPass sets it
     * after each compute in tautomer mode.
     */
    protected boolean secondPass = false;

    /**
     * 28 slots naming the ring atoms that receive a share in distributeRingCharge, with -1 for
     * empty slots. 28 is room for the four blocks of seven that selectRingAtomsAlt copies from
     * pathBuf.
     */
    private int neighborBuf[] = null;

    /**
     * Permutation of the molecule's aromatic ring indices built by initRings; position i names the
     * ring stored as aromRings[i].
     */
    private int ringOrder[];

    /**
     * 1 for oxygens marked by markOxyanionGroup and -1 for every other atom after prepare resets
     * it. assignAtomType gives a marked one-neighbour oxygen atomType 16, and distributeOverGroup
     * uses buildGroup for a marked start atom.
     */
    private int markers[];

    /**
     * 1 when an atom takes part in chains and in the bond-parameter flow, -1 when it is excluded.
     * clearChargedFlags writes 0 for flagged atoms it has used, and every test for 1 skips those
     * atoms as well.
     */
    public int chargeable[];

    /**
     * Depth of each atom from the start of the last chain search. It is 0 for atoms not reached
     * and for the start itself, and each chain builder replaces it.
     */
    private int depth[];

    /**
     * Row of elementParams1 for each atom, chosen by assignAtomType. assignDoubleSpecial and
     * applySpecialType can reset a nitrogen to 2.
     */
    protected int atomType[];

    /**
     * Row of bondParams for each chargeable atom, chosen by assignElementType and then possibly
     * changed by assignFromNeighbor or applySpecialType.
     */
    private int chargeType[];

    /**
     * For a nitrogen, the index of a bonded nitrogen (the last one scanned), else -1; filled by
     * buildRingLinks.
     */
    protected int nitrogenPartner[];

    /**
     * Group code of each atom written by classifyGroups: one of the groupCode values, or 1 or 2.
     * It is -1 when the atom is in no group.
     */
    protected int atomGroup[] = null;

    /**
     * Number shared by all atoms of one group; it indexes groupCenter, and merged patterns reuse
     * an existing number.
     */
    protected int groupId[];

    /**
     * True for atoms that classifyGroups put into a group (groupId not -1).
     */
    public boolean inFunctionalGroup[];

    /**
     * The atom each group of classifyGroups is built around, indexed by groupId.
     */
    private int groupCenter[];

    /**
     * Pattern subtype written by classifyGroups, from 10 to 22, or -1. classifyGroup looks for 18,
     * and applyAllCharges for 11 and 12.
     */
    protected int subType[];

    /**
     * Merge state used by the patterns that call findGroupPartners: 409, 410 or 411, or -1 when
     * the atom has none.
     */
    protected int groupStatus[];

    /**
     * Three triples per atom of (aromatic neighbour, ring index, ring size), filled by
     * buildRingLinksFull; -1 marks an unused triple.
     */
    protected int ringLinks[][];

    /**
     * Per-atom values that computeCorrections lowers for some aromatic nitrogens; allocated on the
     * first pass only.
     */
    public double correction[] = null;

    public double initCharge[] = null;

    /**
     * Rows indexed by aromatic-bond distance from a start atom, each holding up to seven atoms;
     * filled by collectAromaticChain.
     */
    private int pathBuf[][] = null;

    /**
     * Atoms of the last chain, followed by -1 padding for most builders. The start atom comes
     * first except in hasConjugatedChain, and each chain builder replaces the array.
     */
    public int chainAtoms[] = null;

    /**
     * Code left by assignFromNeighbor or assignDoubleSpecial (1 to 4, or 100), so applySpecialType
     * can repeat the same change on a second pass without rebuilding chains.
     */
    private int chargeReason[] = null;

    /**
     * Number of valid entries at the front of chainAtoms.
     */
    private int chainLength;

    /**
     * Set by assignAtomType when an atom with symbol H has more than one neighbour; initMolecule
     * clears it.
     */
    boolean hydrogenError;

    /**
     * Set by checkValence. While it is true, setMolecule skips compute, prepare and compute return
     * early, and computeEnergy reports NaN.
     */
    public boolean valenceError;

    /**
     * Size of the aromatic ring used by the current distributeRingCharge call, paired with
     * ringIndex. It is set by findRingSizeAndIndex or copied from a ringLinks triple.
     */
    protected int ringSize;

    protected int ringIndex;

    private boolean siliconLike;

    /**
     * Atom count of the last chain from buildChain or buildBondChain. buildChain resets it to 0
     * and leaves it at 0 when the start atom is not chargeable.
     */
    public int chainCount = 0;

    /**
     * Flags set by markChargedAtoms on four-neighbour carbons that isCarbanionLike accepts; handed
     * to the solver together with the chain.
     */
    public int chargedAtoms[];

    /**
     * 1 for four-neighbour carbons that isChargeable admitted through isTetrahedralCenter;
     * clearSiliconCheck resets some of them to 0.
     */
    public int tetrahedral[];

    /**
     * A new solver is built in applyAtomCharge for each chain of more than one atom.
     */
    private HMO hmoSolver;

    /**
     * One weight per chain atom: the sum of its squared solver coefficients over the occupied
     * columns. It is kept for the single-charge pass.
     */
    private double weights[];

    /**
     * Chain atoms matching weights, and the chainCount of that chain, kept for single-charge mode.
     */
    private int weightAtoms[] = null;

    private int weightChainCount = 0;

    /**
     * Per-call copy of bondParams that assignAtomSymbolParams rewrites.
     */
    private double[][] symbolParams = null;

    /**
     * Sum of the entries of weights, the denominator of every share in applyAtomCharge.
     */
    private double weightSum = 0.0;

    /**
     * Set by compute before the second applyAllCharges when exactly one charged carbon was
     * counted; applyAtomCharge then reuses the saved chain and weights.
     */
    private boolean singleChargeFlag = false;

    /**
     * Set by the caller. In tautomer mode charged carbons go to distributeCharge, markHalogen is
     * skipped, and secondPass stays on after compute.
     */
    private boolean tautomerMode = false;

    /**
     * Counts the charged carbons handled by applyAtomCharge; compute tests it for exactly one
     * after the first applyAllCharges.
     */
    private int chargedCount = 0;

    /**
     * These flags are raised by classifyGroups when it forms certain patterns; hasOxyNitro can be
     * read through hasOxyNitrogen.
     */
    protected boolean hasOxyNitro = false;

    protected boolean hasConjugated = false;

    protected boolean hasEther = false;

    protected boolean hasCarbonylLike = false;

    protected boolean hasAmideN = false;

    private boolean unusedFlag = false;

    boolean preserveCharges;

    /**
     * 1 for atoms chosen by markHalogen; getBondParams evaluates such atoms on a per-call copy of
     * the table with some rows rewritten. It is null until markHalogen first runs.
     */
    int ionFlag[] = null;

    /**
     * Depth limits passed to the chain builders.
     */
    protected final int levelThree = 3;
    protected final int levelTwo = 2;
    protected final int levelOne = 1;

    /**
     * Group codes that classifyGroups stores in atomGroup and the charge routines test.
     */
    protected final int groupCode100 = 100;
    protected final int groupCode200 = 200;
    protected final int groupCode300 = 300;
    protected final int groupCode400 = 400;
    protected final int groupCode500 = 500;
    protected final int groupCode600 = 600;
    protected final int groupCode700 = 700;
    protected final int groupCode800 = 800;
    protected final int groupCode900 = 900;
    protected final int groupCode1000 = 1000;
    protected final int groupCode1100 = 1100;
    protected final int groupCode1200 = 1200;
    protected final int groupCode1300 = 1300;
    protected final int groupCode1400 = 1400;

    /**
     * chargeType values; each one is a row index into bondParams.
     */
    protected final int typeCode10 = 10;
    protected final int typeCode11 = 11;
    protected final int typeCode12 = 12;
    protected final int typeCode13 = 13;
    protected final int typeCode14 = 14;
    protected final int typeCode15 = 15;
    protected final int typeCode16 = 16;
    protected final int typeCode17 = 17;
    protected final int typeCode18 = 18;
    protected final int typeCode19 = 19;
    protected final int typeCode20 = 20;
    protected final int typeCode21 = 21;
    protected final int typeCode22 = 22;

    /**
     * groupStatus values used when classifyGroups merges overlapping patterns.
     */
    protected final int statusCode409 = 409;
    protected final int statusCode410 = 410;
    protected final int statusCode411 = 411;

    /**
     * 65 rows, one per atomType from 0 to 64, each holding the coefficients a, b and c of a + b q
     * + c q^2, which getElectronegParams evaluates at an atom's charge. Row 32 and rows 42 to 64
     * share one triple. Example: row 1 gives 7.98 at q = 0 and 7.98 + 9.18 + 1.88 = 19.04 at q =
     * 1.
     */
    private static final double[][] elementParams1 = {{7.17, 6.24, -0.56}, {7.98, 9.18, 1.88}, {8.79, 9.32, 1.51},
            {10.39, 9.45, 0.73}, {11.54, 10.82, 1.36}, {12.87, 11.15, 0.85}, {15.68, 11.7, -0.27}, {14.18, 12.92, 1.39},
            {17.07, 13.79, 0.47}, {14.66, 13.85, 2.31}, {11.0, 9.69, 1.35}, {10.08, 8.47, 1.16}, {9.9, 7.96, 0.96},
            {10.14, 9.13, 1.38}, {12.32, 11.195, 1.335}, {15.68, 11.7, -0.27}, {12.76, 11.62, 1.25}, {7.1, 6.57, 2.63},
            {7.9, 6.81, 2.04}, {9.06, 7.07, 0.05}, {5.98, 6.82, 1.6}, {6.33, 7.16, 1.42}, {7.33, 7.75, 1.47},
            {7.11, 7.13, 1.3}, {6.42, 6.81, 1.32}, {11.24, 9.02, 0.26}, {9.66, 8.53, 0.73}, {9.47, 8.52, 0.93},
            {8.9, 8.23, 0.95}, {4.09, 3.805, 0.25}, {4.04, 3.88, 0.23}, {3.3, 3.99, 0.85}, {6.52, 5.45, 0.75},
            {5.37, 4.95, 0.86}, {4.47, 4.95, 0.94}, {3.8, 5.05, 1.46}, {10.88, 9.34, 1.2}, {8.79, 9.32, 1.51},
            {10.12, 8.12, 0.234}, {8.69, 7.68, 0.65}, {8.52, 7.67, 0.83}, {8.01, 7.41, 0.85}, {6.52, 5.45, 0.75},
            {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75},
            {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75},
            {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75},
            {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75},
            {6.52, 5.45, 0.75}, {6.52, 5.45, 0.75}};

    /**
     * 24 rows indexed by chargeType from 0 to 23, using the same quadratic form.
     * assignAtomSymbolParams rewrites some rows of a per-call copy at run time.
     */
    private static final double[][] bondParams = {{10.09, 11.73, 2.87}, {7.73, 8.16, 1.81}, {7.95, 9.73, 2.67},
            {5.6, 8.93, 2.94}, {10.09, 11.73, 2.87}, {5.9, 6.1, 1.26}, {4.95, 6.23, 2.03}, {6.77, 7.42, 1.57},
            {2.6, 3.8, 1.22}, {4.63, 4.28, 1.08}, {3.27, 5.05, 0.68}, {5.26, 8.4, 2.76}, {7.91, 14.76, 6.85},
            {6.6, 10.32, 3.72}, {4.54, 11.86, 7.32}, {7.34, 13.86, 9.64}, {6.5, 9.69, 5.49}, {5.2, 9.68, 4.48},
            {4.95, 8.81, 3.86}, {5.07, 5.56, 1.17}, {7.34, 13.86, 9.64}, {7.91, 8.38, 1.36}, {6.5, 9.69, 5.49},
            {4.54, 11.86, 7.32}};

    /**
     * Stores the molecule and runs compute at once unless checkValence sets valenceError. On an
     * error the charge arrays keep what the previous run left in them.
     */
    public void setMolecule(Molecule mol)
    {
        this.mol = mol;
        checkValence();
        if (!valenceError)
        {
            compute();
        }
    }

    public boolean hasValenceError()
    {
        return valenceError;
    }

    public void setPreserveCharges(boolean preserveCharges)
    {
        this.preserveCharges = preserveCharges;
    }

    /**
     * Examines only the atoms whose hasValenceError reports true, and stops at the first that
     * breaks a limit: valence above 1 for atomic number 1, above 4 for atomic numbers up to 10,
     * above 8 beyond that. Example: an atom of atomic number 7 with valence 5 passes only if it is
     * a nitrogen holding a double bond.
     */
    protected void checkValence()
    {
        // Cleared first so that an error from a previous molecule does not persist.
        valenceError = false;
        int aCount = mol.getAtomCount();
        for (int i = 0; i < aCount; i++)
        {
            MolAtom atom = mol.getAtom(i);
            if (atom.hasValenceError())
            {
                int valence = atom.getValence();
                int atno = atom.getAtno();
                if ((atno == 1) && (valence > 1))
                {
                    valenceError = true;
                    break;
                }
                else if ((atno <= 10) && (valence > 4))
                {
                    // hasDoubleBondedNitrogen is true only for a nitrogen with a type-2 bond, so
                    // every other light atom above 4 fails here.
                    if (!hasDoubleBondedNitrogen(atom))
                    {
                        valenceError = true;
                        break;
                    }
                }
                else if ((atno > 10) && (valence > 8))
                {
                    valenceError = true;
                    break;
                }
            }
        }
    }

    /**
     * Like setMolecule, but it runs no compute and it also clears hydrogenError, so compute,
     * computeEnergy or initialize2 can follow later.
     */
    public void initMolecule(Molecule mol)
    {
        this.mol = mol;
        this.hydrogenError = false;
        this.checkValence();
    }

    public Molecule getMolecule()
    {
        return mol;
    }

    public boolean hasHydrogenError()
    {
        return hydrogenError;
    }

    /**
     * The steps depend on each other. initArrays supplies atoms and neighbors for everything
     * below. Symbols must be loaded before initRings and classifyGroups call getSymbol.
     * classifyGroups reads aromAtom from initRings. isChargeable reads atomGroup and fills
     * tetrahedral, which clearSiliconCheck then reads. On a second pass the first-pass
     * classification, ringLinks and corrections are kept, and only assignChargeableRecalc runs.
     */
    public void prepare()
    {
        // The counts are read fresh from the molecule on each call, so every array allocated below
        // matches the current molecule.
        this.atomCount = mol.getAtomCount();
        this.implicitH = mol.getImplicitHcount();
        initArrays();
        // initArrays does not touch valenceError, so this test reflects the most recent
        // checkValence call.
        if (this.valenceError)
        {
            return;
        }
        // The first pass allocates and fills every classification array. pathBuf is 9 by 7 and
        // neighborBuf has 28 slots, matching the four blocks of seven copied in
        // selectRingAtomsAlt.
        if (!this.secondPass)
        {
            this.atomGroup = new int[this.atomCount];
            this.groupId = new int[this.atomCount];
            this.subType = new int[this.atomCount];
            this.groupStatus = new int[this.atomCount];
            this.initCharge = new double[this.atomCount];
            this.chargeShift = new int[this.atomCount];
            this.pathBuf = new int[9][7];
            this.neighborBuf = new int[28];
            this.tetrahedral = new int[this.atomCount];
            this.markers = new int[atomCount];
            this.chargeType = new int[this.atomCount];
            this.atomType = new int[this.atomCount];
            this.chargeReason = new int[atomCount];
            this.symbols = new String[atomCount];
            this.loadSymbols();
            this.initRings();
            this.classifyGroups();
            // Allocated only after classifyGroups and filled at once by buildRingLinks;
            // assignChargeable and the later steps can then read it.
            this.nitrogenPartner = new int[this.atomCount];
            buildRingLinks();
            // Reset before computeChargeShift so a flag left by an earlier molecule does not carry
            // over.
            this.hasChargeShift = false;
            computeChargeShift();
        }
        if (!this.secondPass)
        {
            assignChargeable();
            clearSiliconCheck();
        }
        else
        {
            // A second pass keeps the first pass's tetrahedral flags and re-decides only N, P and
            // C atoms.
            assignChargeableRecalc();
        }
        if (!this.secondPass)
        {
            // buildRingLinksFull needs getValenceSum and the aromatic ring lists, and
            // computeCorrections needs nitrogenPartner and the ring data, so both run after
            // classification and only on the first pass.
            buildRingLinksFull();
            computeCorrections();
        }
        // markers must be -1 before markOxyanions so that only this molecule's groups are marked;
        // assignAtomType in initialize reads them.
        for (int i = 0; i < this.atomCount; i++)
        {
            this.markers[i] = -1;
        }
        this.markOxyanions();
        initialize();
    }

    /**
     * Caches each real atom's symbol for getSymbol; implicit hydrogens have no slot, and getSymbol
     * answers H for them.
     */
    private void loadSymbols()
    {
        for (int i = 0; i < atomCount; i++)
        {
            this.symbols[i] = this.atoms[i].getSymbol();
        }
    }

    /**
     * atomType is set for every atom before any chargeable atom is examined, because isBorderAtom
     * reaches classifyGroup, which reads the atomType of other ring atoms. Each chargeable atom
     * then gets its chargeType, followed by the nitrogen special case on the first pass or the
     * recorded replay on a second pass.
     */
    private void initialize()
    {
        int i;
        for (i = 0; i < atomCount; i++)
        {
            assignAtomType(i);
        }
        for (i = 0; i < atomCount; i++)
        {
            if (this.chargeable[i] == 1)
            {
                assignElementType(i);
                if (!this.secondPass)
                {
                    assignNitrogenCharge(i);
                }
                else
                {
                    applySpecialType(i);
                }
            }
        }
    }

    /**
     * Replays the decision stored in chargeReason: codes 1 and 2 set chargeType 21 and 20, codes 3
     * and 4 add 0.2 and set 22 and 17, and 100 resets atomType to 2. It runs after
     * assignElementType, whose chargeType it overrides.
     */
    private void applySpecialType(int aIndex)
    {
        switch (this.chargeReason[aIndex])
        {
            case 1 :
                chargeType[aIndex] = this.typeCode21;
                break;
            case 2 :
                chargeType[aIndex] = this.typeCode20;
                break;
            case 3 :
                charge[aIndex] += 0.2;
                chargeType[aIndex] = this.typeCode22;
                break;
            case 4 :
                charge[aIndex] += 0.2;
                chargeType[aIndex] = this.typeCode17;
                break;
            case 100 :
                atomType[aIndex] = 2;
                break;
            default :
                break;
        }
    }

    /**
     * Acts only on a nitrogen that assignElementType gave chargeType 14, that assignAtomType gave
     * atomType 4, and that isBorderAtom accepts. hasConjugatedChain fills chainAtoms and depth up
     * to three bonds out, and the helper chosen next scans those same arrays, so no other chain
     * builder may run in between.
     */
    private void assignNitrogenCharge(int aIndex)
    {
        if (this.chargeType[aIndex] == this.typeCode14
            && this.atomType[aIndex] == 4
            && isBorderAtom(aIndex))
        {
            // A chain that reaches a listed group through chargeable atoms at depth 2 or more
            // changes the atomType; otherwise the chargeType may change instead.
            if (this.hasConjugatedChain(aIndex, this.levelThree))
            {
                assignDoubleSpecial(aIndex);
            }
            else
            {
                assignFromNeighbor(aIndex);
            }
        }
    }

    /**
     * Scans the chain in breadth-first order and stops at the first atom at depth 2 or 3 whose
     * group decides the case. Groups 1200, 100 and 400 give chargeType 21 at depth 2, or +0.2 and
     * chargeType 22 at depth 3; groups 1 and 2 give 20, or +0.2 and 17. Example: a first deciding
     * atom at depth 3 in group 1 adds 0.2 and sets chargeType 17, recorded as reason 4.
     */
    private void assignFromNeighbor(int aIndex)
    {
        boolean done = false;
        for (int i = 0; i < this.chainLength && !done; i++)
        {
            int index = this.chainAtoms[i];
            // depth still holds hasConjugatedChain's values; depth 1 marks a direct neighbour,
            // which this scan ignores.
            int a = depth[index];
            if (a == 2)
            {
                int gh = atomGroup[index];
                if (gh != this.groupCode1200 && gh != this.groupCode100 && gh != this.groupCode400)
                {
                    if (gh == 1 || gh == 2)
                    {
                        chargeType[aIndex] = this.typeCode20;
                        done = true;
                        this.chargeReason[aIndex] = 2;
                    }
                }
                else
                {
                    chargeType[aIndex] = this.typeCode21;
                    done = true;
                    this.chargeReason[aIndex] = 1;
                }
            }
            else if (a == 3)
            {
                int gh = atomGroup[index];
                if (gh != this.groupCode1200 && gh != this.groupCode100 && gh != this.groupCode400)
                {
                    if (gh == 1 || gh == 2)
                    {
                        charge[aIndex] += 0.2;
                        chargeType[aIndex] = this.typeCode17;
                        done = true;
                        this.chargeReason[aIndex] = 4;
                    }
                }
                else
                {
                    charge[aIndex] += 0.2;
                    chargeType[aIndex] = this.typeCode22;
                    done = true;
                    this.chargeReason[aIndex] = 3;
                }
            }
        }
    }

    /**
     * Same scan as assignFromNeighbor, but any chain atom at depth 2 or 3 in group 1200, 100, 400,
     * 1, 2 or 300 sets the nitrogen's atomType to 2, recorded as reason 100; chargeType is left
     * alone. The new atomType changes the nitrogen's elementParams1 row and the way classifyGroup
     * scores it.
     */
    private void assignDoubleSpecial(int aIndex)
    {
        boolean done = false;
        for (int i = 0; i < this.chainLength && !done; i++)
        {
            int j = this.chainAtoms[i];
            int b = depth[j];
            if (b == 2)
            {
                int gh = atomGroup[j];
                if (gh != this.groupCode1200 && gh != this.groupCode100 && gh != this.groupCode400)
                {
                    if (gh == 1 || gh == 2 || gh == this.groupCode300)
                    {
                        atomType[aIndex] = 2;
                        done = true;
                        this.chargeReason[aIndex] = 100;
                    }
                }
                else
                {
                    atomType[aIndex] = 2;
                    done = true;
                    this.chargeReason[aIndex] = 100;
                }
            }
            else if (b == 3)
            {
                int gh = atomGroup[j];
                if (gh != this.groupCode1200 && gh != this.groupCode100 && gh != this.groupCode400)
                {
                    if (gh == 1 || gh == 2 || gh == this.groupCode300)
                    {
                        atomType[aIndex] = 2;
                        done = true;
                        this.chargeReason[aIndex] = 100;
                    }
                }
                else
                {
                    atomType[aIndex] = 2;
                    done = true;
                    this.chargeReason[aIndex] = 100;
                }
            }
        }
    }

    /**
     * True for a non-aromatic atom bonded to an aromatic atom whose first ring holds a non-carbon;
     * the first such ring found decides at once. When every adjacent ring is carbon-only, the atom
     * qualifies only if it also lies in a non-aromatic ring whose largest-ring classification is
     * 200 or 100.
     */
    private boolean isBorderAtom(int i)
    {
        if (isAromatic(i))
        {
            return false;
        }
        boolean nearAromatic = false;
        for (int j = 0; j < neighbors[i].length; j++)
        {
            int k = neighbors[i][j];
            // Indices of atomCount or more are implicit hydrogens, which have no ring and are
            // skipped.
            if (k < atomCount && isAromatic(k))
            {
                int ring = findFirstRing(k);
                for (int l = 0; l < aromRings[ring].length; l++)
                {
                    if (!this.getSymbol(aromRings[ring][l]).equals("C"))
                    {
                        return true;
                    }
                }
                nearAromatic = true;
            }
        }
        // nonAromAtom marks membership in any non-aromatic ring, so largestRingIndex finds a ring
        // whenever this test passes.
        if (nearAromatic && nonAromAtom[i])
        {
            int b = this.classifyGroup(this.largestRingIndex(i));
            if (b == this.groupCode200 || b == this.groupCode100)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs prepare, spreads formal charges twice around one smoothing step, runs the
     * bond-parameter flow, and finally adds charge beyond ±1. smoothCharges copies its accumulator
     * over charge, so charges applied before it enter only through the first round's parameters;
     * the second applyAllCharges adds them again on top of the smoothed values.
     */
    public void compute()
    {
        prepare();
        if (valenceError)
        {
            return;
        }
        // ionFlag is rebuilt only outside tautomer mode; in tautomer mode any flags from an
        // earlier run stay in effect.
        if (!tautomerMode)
        {
            this.markHalogen();
        }
        this.singleChargeFlag = false;
        this.applyAllCharges();
        this.smoothCharges();
        // With exactly one charged carbon, the second pass spreads that carbon's charge over the
        // chain and weights saved in the first pass instead of solving again.
        if (this.chargedCount == 1)
        {
            this.singleChargeFlag = true;
        }
        this.applyAllCharges();
        this.iterateChargeFlow();
        if (hasChargeShift)
        {
            this.applyChargeShift();
        }
        this.updateSecondPass();
    }

    /**
     * Flags an O or S atom that has an aromatic neighbour, and any other atom of group 1400 that
     * has one. getBondParams reads the flag to pick a rewritten parameter row.
     */
    private void markHalogen()
    {
        this.ionFlag = new int[this.atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            if (!this.getSymbol(i).equals("O") && !this.getSymbol(i).equals("S"))
            {
                if (this.atomGroup[i] == this.groupCode1400 && hasAromaticNeighbor(i))
                {
                    ionFlag[i] = 1;
                }
            }
            else if (hasAromaticNeighbor(i))
            {
                ionFlag[i] = 1;
            }
        }
    }

    /**
     * Implicit hydrogens (index atomCount or more) are never aromatic and are skipped.
     */
    private boolean hasAromaticNeighbor(int i)
    {
        for (int j = 0; j < neighbors[i].length; j++)
        {
            int k = neighbors[i][j];
            if (k < atomCount && isAromatic(k))
            {
                return true;
            }
        }
        return false;
    }

    private void assignAtomSymbolParams(int i)
    {
        double[][] bondParams = this.symbolParams;
        if (this.getSymbol(i).equals("O"))
        {
            bondParams[12][0] = 4.54;
            bondParams[12][1] = 11.86;
            bondParams[12][2] = 7.32;
        }
        else if (this.getSymbol(i).equals("S"))
        {
            bondParams[13][0] = 6.6;
            bondParams[13][1] = 10.32;
            bondParams[13][2] = 3.72;
        }
        else if (this.getSymbol(i).equals("F"))
        {
            bondParams[15][0] = 4.04;
            bondParams[15][1] = 10.46;
            bondParams[15][2] = 6.02;
        }
        else if (this.getSymbol(i).equals("Cl"))
        {
            bondParams[16][0] = 5.44;
            bondParams[16][1] = 12.56;
            bondParams[16][2] = 8.22;
        }
        else if (this.getSymbol(i).equals("Br"))
        {
            bondParams[17][0] = 5.2;
            bondParams[17][1] = 9.68;
            bondParams[17][2] = 4.48;
        }
        else if (this.getSymbol(i).equals("I"))
        {
            bondParams[18][0] = 4.95;
            bondParams[18][1] = 8.81;
            bondParams[18][2] = 3.86;
        }
    }

    /**
     * Runs the Tautomerization object on the molecule, then runs compute on each result after
     * calling aromatize(1) on it, and sums totalCharge, charge and baseCharge per original slot
     * through the matched atom map. It then restores the original molecule, runs compute once more
     * to rebuild every array, and overwrites the three charge arrays with the averages. Example:
     * three tautomers giving 0.3, 0.6 and 0.0 for a slot yield 0.3.
     */
    public void averageTautomers()
    {
        // Cloned first because the loop below replaces mol with each result.
        this.originalMol = (Molecule) mol.clone();
        this.tautomer = new Tautomerization();
        this.tautomer.setMolecule(mol);
        this.tautomer.setSingleResult(false);
        this.tautomer.setIonizationMode(true);
        this.tautomer.setKeepCharges(true);
        this.tautomer.setExplicitHydrogens(true);
        this.tautomer.run();
        // atomMap[j] is the index, in each result, of the atom matching original slot j; the sum
        // arrays are sized by it.
        int[] atomMap = tautomer.getMatchedAtomMap();
        double chargeSum[] = new double[atomMap.length];
        double baseChargeSum[] = new double[atomMap.length];
        double tChargeSum[] = new double[atomMap.length];

        int result = tautomer.getResultCount();
        // A single result is treated as none: no tautomer is computed, and the final compute on
        // the original stands unchanged.
        if (result == 1)
        {
            result = 0;
        }
        for (int i = 0; i < result; i++)
        {
            mol = this.tautomer.getResult(i);
            mol.aromatize(1);
            compute();
            for (int j = 0; j < atomCount + implicitH; j++)
            {
                chargeSum[j] += this.totalCharge[atomMap[j]];
                // baseChargeSum collects charge and tChargeSum collects baseCharge; the write-back
                // below pairs them the same way, so each array gets its own average.
                baseChargeSum[j] += this.charge[atomMap[j]];
                tChargeSum[j] += this.baseCharge[atomMap[j]];
            }
        }
        this.mol = this.originalMol;
        // Cleared so the final compute reclassifies the original from scratch instead of reusing
        // the last tautomer's classification.
        this.secondPass = false;
        compute();
        // With no results the averages are skipped and the charges from the direct compute are
        // kept.
        if (result != 0)
        {
            for (int j = 0; j < atomCount + implicitH; j++)
            {
                this.totalCharge[j] = (1.0 / result) * chargeSum[j];
                this.charge[j] = (1.0 / result) * baseChargeSum[j];
                this.baseCharge[j] = (1.0 / result) * tChargeSum[j];
            }
        }
    }

    /**
     * Records the part of each formal charge beyond ±1: +3 gives 2, -2 gives -1, and charges from
     * -1 to +1 give 0.
     */
    private void computeChargeShift()
    {
        for (int i = 0; i < atomCount; i++)
        {
            int atomCharge = atoms[i].getCharge();
            if (atomCharge > 1)
            {
                chargeShift[i] = atomCharge - 1;
                hasChargeShift = true;
            }
            else if (atomCharge < -1)
            {
                chargeShift[i] = atomCharge + 1;
                hasChargeShift = true;
            }
        }
    }

    /**
     * Adds the recorded excess after the flow. For an element that reaches the clamping branch of
     * applyAllCharges, a +3 atom receives +1 there and the remaining 2 here.
     */
    private void applyChargeShift()
    {
        for (int i = 0; i < atomCount; i++)
        {
            if (chargeShift[i] != 0)
            {
                this.charge[i] += chargeShift[i];
                this.updateTotalCharge(i);
            }
        }
    }

    /**
     * In tautomer mode the next compute reuses this run's classification; otherwise every compute
     * starts from scratch.
     */
    private void updateSecondPass()
    {
        if (!tautomerMode)
        {
            secondPass = false;
        }
        else
        {
            this.secondPass = true;
        }
    }

    /**
     * Drops a carbon marked by isTetrahedralCenter when hasChargedPath, walking up to three bonds
     * through atoms with chargeable -1, reaches an atom whose group isSpecialGroup lists. It must
     * run after assignChargeable, because hasChargedPath needs a chargeable start atom and walks
     * only through -1 atoms.
     */
    private void clearSiliconCheck()
    {
        for (int i = 0; i < atomCount; i++)
        {
            if (tetrahedral[i] == 1 && hasChargedPath(i, 3))
            {
                // Both flags are cleared, so later code, including getAtomEnergyParams, no longer
                // treats the carbon as marked and the flow skips it.
                tetrahedral[i] = 0;
                chargeable[i] = -1;
            }
        }
    }

    /**
     * Asks the molecule directly, so before prepare has run for the current molecule it can differ
     * from atomCount.
     */
    public int getAtomCount()
    {
        return mol.getAtomCount();
    }

    /**
     * Any index at or above atomCount is an implicit hydrogen and reads as H; lower indices read
     * the cache filled by loadSymbols.
     */
    public String getSymbol(int i)
    {
        if (i >= atomCount)
        {
            return "H";
        }
        return symbols[i];
    }

    public double getCharge(int i)
    {
        return charge[i];
    }

    public double getBaseCharge(int atomIndex)
    {
        return baseCharge[atomIndex];
    }

    public double getTotalCharge(int atomIndex)
    {
        return totalCharge[atomIndex];
    }

    /**
     * Reallocates chargeable and sets each entry to 1 or -1 from isChargeable, so every atom is
     * decided again.
     */
    private void assignChargeable()
    {
        chargeable = new int[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            chargeable[i] = -1;
            if (isChargeable(i))
            {
                chargeable[i] = 1;
            }
        }
    }

    /**
     * Second-pass version that reuses tetrahedral instead of calling isTetrahedralCenter. N and C
     * are decided as in isChargeable. A positive P with four neighbours becomes -1 and a P without
     * positive charge becomes 1, while a positive P with another neighbour count keeps its old
     * value, as does a four-neighbour carbon still marked tetrahedral. Atoms of other elements
     * keep their first-pass value.
     */
    private void assignChargeableRecalc()
    {
        for (int i = 0; i < atomCount; i++)
        {
            if (getSymbol(i).equals("N"))
            {
                if (atomGroup[i] == this.groupCode1200)
                {
                    chargeable[i] = 1;
                }
                else if (neighbors[i].length != 4)
                {
                    chargeable[i] = 1;
                }
                else
                {
                    chargeable[i] = -1;
                }
            }
            else if (getSymbol(i).equals("P"))
            {
                if (atoms[i].getCharge() > 0)
                {
                    if (neighbors[i].length == 4)
                    {
                        chargeable[i] = -1;
                    }
                }
                else
                {
                    chargeable[i] = 1;
                }
            }
            else if (getSymbol(i).equals("C"))
            {
                if (neighbors[i].length != 4)
                {
                    chargeable[i] = 1;
                }
                else if (tetrahedral[i] != 1)
                {
                    chargeable[i] = -1;
                }
            }
        }
    }

    /**
     * Sums totalCharge over the atom's implicit-hydrogen neighbours. A sum of exactly 0.0, which
     * includes having no implicit hydrogens, is returned as NaN, so callers should test with
     * Double.isNaN.
     */
    public double implicitHydrogenCharge(int i)
    {
        double extra = 0.0;
        for (int j = 0; j < neighbors[i].length; j++)
        {
            int k = neighbors[i][j];
            if (k >= atomCount)
            {
                extra += totalCharge[k];
            }
        }
        if (extra == 0.0)
        {
            return Double.NaN;
        }
        return extra;
    }

    /**
     * Sums one charge array over the last aromatic ring that lists the atom, since findRingIndex
     * scans every ring. type 0 reads totalCharge, 1 charge and 2 baseCharge; any other type, or a
     * non-aromatic atom, gives 0.0.
     */
    public double ringChargeSum(int i, int type)
    {
        double chargeSum = 0.0;
        if (isAromatic(i))
        {
            int rIndex = findRingIndex(i);
            for (int j = 0; j < aromRings[rIndex].length; j++)
            {
                if (type == 0)
                {
                    chargeSum += totalCharge[aromRings[rIndex][j]];
                }
                else if (type == 1)
                {
                    chargeSum += charge[aromRings[rIndex][j]];
                }
                else if (type == 2)
                {
                    chargeSum += baseCharge[aromRings[rIndex][j]];
                }
            }
            return chargeSum;
        }
        return chargeSum;
    }

    /**
     * Same as ringChargeSum but over the first ring that lists the atom; the two differ only for
     * atoms shared by more than one ring.
     */
    public double atomRingChargeSum(int i, int type)
    {
        double chargeSum = 0.0;
        if (isAromatic(i))
        {
            int rIndex = findFirstRing(i);
            for (int j = 0; j < aromRings[rIndex].length; j++)
            {
                if (type == 0)
                {
                    chargeSum += totalCharge[aromRings[rIndex][j]];
                }
                else if (type == 1)
                {
                    chargeSum += charge[aromRings[rIndex][j]];
                }
                else if (type == 2)
                {
                    chargeSum += baseCharge[aromRings[rIndex][j]];
                }
            }
            return chargeSum;
        }
        return chargeSum;
    }

    /**
     * Adds the atom's own totalCharge to that of every neighbour reading as H, which covers
     * explicit and implicit hydrogens.
     */
    public double chargeWithHydrogens(int atomIndex)
    {
        double sum = getTotalCharge(atomIndex);
        for (int i = 0; i < neighbors[atomIndex].length; i++)
        {
            if (getSymbol(neighbors[atomIndex][i]).equals("H"))
            {
                sum += getTotalCharge(neighbors[atomIndex][i]);
            }
        }
        return sum;
    }

    /**
     * Loads the aromatic and non-aromatic rings, both requested with the argument 14, reorders the
     * aromatic ones through ringOrder, and marks each atom's membership in aromAtom and
     * nonAromAtom.
     */
    private void initRings()
    {
        int[][] aromrings = mol.getAromrings(14);
        this.nonAromRings = mol.getNonAromrings(14);
        ringCount = aromrings.length;

        // With no aromatic ring these arrays are not allocated; every loop below over ringCount
        // then runs zero times, and isAromatic reads false for all atoms.
        if (ringCount >= 1)
        {
            ringCharges = new double[28];
            this.aromRings = new int[ringCount][];
            ringOrder = new int[ringCount];
        }
        for (int i = 0; i < ringCount; i++)
        {
            ringOrder[i] = i;
        }
        // sort rings by size, smallest first
        for (int i = 0; i < ringCount; i++)
        {
            for (int j = i + 1; j < ringCount; j++)
            {
                // Sizes are compared by original ring index, and swapRingOrder moves ring j in
                // front of ring i within ringOrder, wherever those two values currently sit.
                if (aromrings[j].length < aromrings[i].length)
                {
                    swapRingOrder(i, j);
                }
            }
        }
        // aromRings[i] is the ring named at position i of ringOrder, so findFirstRing, getRingInfo
        // and findRingsOfAtom all meet the rings in this order.
        for (int i = 0; i < ringCount; i++)
        {
            this.aromRings[i] = new int[aromrings[ringOrder[i]].length];
            this.aromRings[i] = aromrings[ringOrder[i]];
        }

        this.aromAtom = new boolean[atomCount];
        this.nonAromAtom = new boolean[atomCount];

        for (int a = 0; a < atomCount; a++)
        {
            aromAtom[a] = false;
            nonAromAtom[a] = false;
        }
        for (int k = 0; k < ringCount; k++)
        {
            for (int j = 0; j < this.aromRings[k].length; j++)
            {
                aromAtom[this.aromRings[k][j]] = true;
            }
        }
        for (int a = 0; a < nonAromRings.length; a++)
        {
            for (int j = 0; j < nonAromRings[a].length; j++)
            {
                nonAromAtom[nonAromRings[a][j]] = true;
            }
        }
    }

    /**
     * Scores a non-aromatic ring from its chargeable, non-tetrahedral members. A nitrogen of
     * atomType 2, an atomType-4 atom outside group 1200, and an atomType 7 or 13 atom in group
     * 1000 or 2 add 2; atomType 5 adds 1; an ungrouped atom of atomType 2, 18, 22 or 26 adds 1. If
     * every member counted, not all of them were ungrouped type-2 non-nitrogens, and the score is
     * 6, 10, 14, 18 or 22, it returns 200 when a member has subType 18 and 100 otherwise; else it
     * returns the raw score.
     */
    protected int classifyGroup(int aIndex)
    {
        if (aIndex == -1)
        {
            return -1;
        }
        int groupCode = 0;
        int count = 0;
        boolean ringCode = false;
        int plainCount = 0;
        for (int k = 0; k < this.nonAromRings[aIndex].length; k++)
        {
            int i = this.nonAromRings[aIndex][k];
            if (chargeable[i] == 1 && this.tetrahedral[i] != 1)
            {
                count++;
                if (this.subType[i] == 18)
                {
                    ringCode = true;
                }
                switch (this.atomType[i])
                {
                    case 2 :
                        // atomType 2 reaches a nitrogen only through assignDoubleSpecial or
                        // applySpecialType. Such a nitrogen scores 2, while a carbon scores 1 and
                        // counts as plain only when it is ungrouped.
                        if (this.getSymbol(i).equals("N"))
                        {
                            groupCode += 2;
                            break;
                        }
                        if (this.atomGroup[i] == -1)
                        {
                            groupCode++;
                            plainCount++;
                        }
                        break;
                    case 4 :
                        if (this.atomGroup[i] != 1200)
                        {
                            groupCode += 2;
                        }
                        break;
                    case 5 :
                        groupCode++;
                        break;
                    case 7 :
                        if (this.atomGroup[i] == 1000)
                        {
                            groupCode += 2;
                            break;
                        }
                        if (this.atomGroup[i] == 2)
                        {
                            groupCode += 2;
                        }
                        break;
                    case 13 :
                        if (this.atomGroup[i] == 1000)
                        {
                            groupCode += 2;
                            break;
                        }
                        if (this.atomGroup[i] == 2)
                        {
                            groupCode += 2;
                        }
                        break;
                    case 18 :
                        if (this.atomGroup[i] == -1)
                        {
                            groupCode++;
                        }
                        break;
                    case 22 :
                        if (this.atomGroup[i] == -1)
                        {
                            groupCode++;
                        }
                        break;
                    case 26 :
                        if (this.atomGroup[i] == -1)
                        {
                            groupCode++;
                        }
                        break;
                    default :
                        break;
                }
            }
        }
        // Example: a five-member ring of two ungrouped atomType-2 carbons, one atomType-4 nitrogen
        // and two atomType-5 atoms, all chargeable, scores 1 + 1 + 2 + 1 + 1 = 6 with plainCount 2
        // of 5, so it returns 100, or 200 if any member has subType 18.
        if (count == nonAromRings[aIndex].length && plainCount != count
            && (groupCode == 6 || groupCode == 10 || groupCode == 14 || groupCode == 18 || groupCode == 22))
        {
            if (ringCode)
            {
                return groupCode200;
            }
            return groupCode100;
        }
        return groupCode;
    }

    public int getRingCount()
    {
        return this.ringCount;
    }

    /**
     * Returns 1.23 as soon as it meets the atom in a non-aromatic ring of four or five atoms.
     * Rings of other sizes are passed over and the search continues, ending in 0.0 when no ring
     * qualifies.
     */
    public double ringBondLength(int atomIndex)
    {
        for (int i = 0; i < nonAromRings.length; i++)
        {
            for (int j = 0; j < this.nonAromRings[i].length; j++)
            {
                if (this.nonAromRings[i][j] == atomIndex)
                {
                    if (this.nonAromRings[i].length == 5)
                    {
                        return 1.23;
                    }
                    if (this.nonAromRings[i].length == 4)
                    {
                        return 1.23;
                    }
                }
            }
        }
        return 0.0;
    }

    /**
     * Index in nonAromRings of the smallest ring holding atom i, keeping the first one on ties, or
     * -1 when there is none. The start value 1000 only has to exceed any ring size.
     */
    protected int smallestRingIndex(int i)
    {
        int save = 1000, res = -1;
        for (int j = 0; j < nonAromRings.length; j++)
        {
            for (int k = 0; k < nonAromRings[j].length; k++)
            {
                if (nonAromRings[j][k] == i && nonAromRings[j].length < save)
                {
                    save = nonAromRings[j].length;
                    res = j;
                }
            }
        }
        return res;
    }

    /**
     * Mirror of smallestRingIndex: the largest ring wins and the first is kept on ties. It returns
     * -1 when the atom is in no non-aromatic ring, which classifyGroup passes back as -1.
     */
    public int largestRingIndex(int i)
    {
        int save = 0, res = -1;
        for (int j = 0; j < nonAromRings.length; j++)
        {
            for (int k = 0; k < nonAromRings[j].length; k++)
            {
                if (nonAromRings[j][k] == i && nonAromRings[j].length > save)
                {
                    save = nonAromRings[j].length;
                    res = j;
                }
            }
        }
        return res;
    }

    /**
     * Counts the non-aromatic rings of six or fewer atoms that list the atom.
     */
    public int countSmallRings(int aIndex)
    {
        int count = 0;
        for (int i = 0; i < nonAromRings.length; i++)
        {
            for (int j = 0; j < nonAromRings[i].length; j++)
            {
                int k = nonAromRings[i][j], l = nonAromRings[i].length;
                if (k == aIndex && l <= 6)
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Finds the positions of the values index1 and index2 in ringOrder. When index2 sits more than
     * one place after index1, it is lifted out and reinserted at index1's position, and the
     * entries in between shift one place right. When it sits right after, the two swap; when it
     * sits before, nothing changes. Example: ringOrder {0, 1, 2} with (0, 2) becomes {2, 0, 1}.
     */
    private void swapRingOrder(int index1, int index2)
    {
        int i = 0, j = 0;
        while (ringOrder[i] != index1)
        {
            i++;
        }
        while (ringOrder[j] != index2)
        {
            j++;
        }
        if (j - i > 1)
        {
            int tmp = ringOrder[j];
            int k = 0;
            while (j - k > i)
            {
                ringOrder[j - k] = ringOrder[j - k - 1];
                k++;
            }
            ringOrder[i] = tmp;
            return;
        }
        if (j > i)
        {
            int tmp = ringOrder[i];
            ringOrder[i] = ringOrder[j];
            ringOrder[j] = tmp;
        }
    }

    /**
     * Allocates the four charge-sized arrays, with room for the implicit hydrogens and filled with
     * zeros, and rebuilds the bond and neighbour tables. The first applyAllCharges in compute
     * reads its parameters at these zero charges.
     */
    protected void initArrays()
    {
        this.chargeDelta = new double[atomCount + implicitH];
        this.atoms = mol.getAtomArray();
        this.charge = new double[atomCount + implicitH];
        this.baseCharge = new double[atomCount + implicitH];
        this.totalCharge = new double[atomCount + implicitH];
        this.bondIndex = mol.createBHtab();
        this.neighbors = mol.createCHtab();
    }

    public void setTautomerMode(boolean tautomerMode)
    {
        this.tautomerMode = tautomerMode;
    }

    /**
     * Lighter set-up that classifies the atoms without computing charges: symbols, rings, groups,
     * chargeable flags and nitrogen partners. Unlike prepare it also makes I, Br and every +1 atom
     * chargeable, and it does not allocate the charge arrays, atomType, chargeType or markers.
     */
    public void initialize2()
    {
        atomCount = mol.getAtomCount();
        implicitH = mol.getImplicitHcount();
        // tetrahedral must exist before assignChargeable, because isChargeable writes to it.
        this.tetrahedral = new int[this.atomCount];
        this.atoms = mol.getAtomArray();
        this.bondIndex = mol.createBHtab();
        this.neighbors = mol.createCHtab();
        this.atomGroup = new int[this.atomCount];
        this.groupId = new int[this.atomCount];
        this.subType = new int[this.atomCount];
        this.groupStatus = new int[this.atomCount];
        symbols = new String[atomCount];
        this.loadSymbols();
        this.initRings();
        this.classifyGroups();
        this.assignChargeable();
        this.markHalogenChargeable();
        this.markPositiveChargeable();
        this.nitrogenPartner = new int[this.atomCount];
        buildRingLinks();
    }

    /**
     * True for a four-neighbour carbon whose first aromatic neighbour, in neighbour order, has no
     * negative formal charge. Later aromatic neighbours are not examined, and a carbon with no
     * aromatic neighbour gives false.
     */
    private boolean isCarbanionLike(int i1)
    {
        if (this.getSymbol(i1).equals("C") & this.neighbors[i1].length == 4)
        {
            for (int i = 0; i < 4; i++)
            {
                int j = neighbors[i1][i];
                if (j < atomCount && isAromatic(j))
                {
                    if (this.atoms[j].getCharge() < 0)
                    {
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private void markHalogenChargeable()
    {
        for (int i = 0; i < atomCount; i++)
        {
            if (this.getSymbol(i).equals("I") || this.getSymbol(i).equals("Br"))
            {
                chargeable[i] = 1;
            }
        }
    }

    /**
     * Sets chargeable to 1 for every atom with formal charge +1, overriding any earlier -1.
     */
    private void markPositiveChargeable()
    {
        for (int i = 0; i < atomCount; i++)
        {
            if (atoms[i].getCharge() == 1)
            {
                chargeable[i] = 1;
            }
        }
    }

    /**
     * Flags the carbons isCarbanionLike accepts and makes them chargeable, builds a chain of
     * chargeable atoms from the given atom with atomCount as depth limit, then clears the flagged
     * atoms that joined it. chainAtoms, chainLength and chainCount stay set for the caller.
     */
    public void distributeFromAtom(int atom)
    {
        markChargedAtoms();
        buildChain(atom, atomCount);
        clearChargedFlags();
    }

    /**
     * Flagged atoms that joined the chain get chargeable 0, so later chains and the flow, which
     * test for 1, skip them. Flagged atoms outside the chain stay at 1.
     */
    private void clearChargedFlags()
    {
        for (int i = 0; i < this.chainLength; i++)
        {
            int atomIndex = chainAtoms[i];
            if (this.chargedAtoms[atomIndex] == 1)
            {
                chargeable[atomIndex] = 0;
                this.chargedAtoms[atomIndex] = 0;
            }
        }
    }

    /**
     * Spreads the formal charge of a carbon. Outside single-charge mode it builds a chain of
     * chargeable atoms from the carbon. When the chain has more than one atom, each member gets a
     * share proportional to a weight from the solver, and the shares sum to the formal charge.
     * Example: weights 0.5, 0.3 and 0.2 with charge -1 add -0.5, -0.3 and -0.2. If computeAlphas()
     * returns null, nothing is added for this atom. A chain of one keeps the whole charge on the
     * carbon.
     */
    private void applyAtomCharge(int atomIndex)
    {
        // Integer formal charge of the carbon; the shares below multiply it by fractional weights.
        int treeValue = atoms[atomIndex].getCharge();
        int i, j;
        if (!this.singleChargeFlag)
        {
            distributeFromAtom(atomIndex);
            // Saved with the chain so the single-charge branch can tell whether a multi-atom chain
            // was built.
            weightChainCount = this.chainCount;
            // Cleared first, so a chain whose solver yields no result leaves nothing for
            // single-charge mode to reuse.
            weightAtoms = null;
            if (this.chainCount > 1)
            {
                // The solver gets the chain and its count together with chargedAtoms, atomGroup
                // and nitrogenPartner from this class.
                hmoSolver = new HMO(mol);
                hmoSolver.setUseFormalCharges(false);
                hmoSolver.buildHamiltonian(atomCount, mol, chainAtoms, chainCount,
                    chargedAtoms, atomGroup, nitrogenPartner);
                hmoSolver.solveHamiltonian(mol);
                if (hmoSolver.computeAlphas() != null)
                {
                    double c[][] = hmoSolver.computeCoefficients();
                    int iParam = 0;
                    for (i = 0; i < chainCount + 1; i++)
                    {
                        if (hmoSolver.occupied[i] == 1)
                        {
                            iParam = i - 1;
                        }
                    }
                    // Each chain atom's weight is the sum of squared entries of its row in c over
                    // columns 0..iParam. iParam is one less than the last index whose occupied entry
                    // is 1, or stays 0 if there is none.
                    int k = 0;
                    weightSum = 0.0;
                    weights = new double[chainCount + 1];
                    for (j = 0; j < chainLength; j++)
                    {
                        int atom = chainAtoms[j];
                        // eigenIndex[atom] - 1 is the row of c that belongs to this chain atom.
                        int r = hmoSolver.eigenIndex[atom] - 1;
                        for (i = 0; i <= iParam; i++)
                        {
                            weights[k] += c[r][i] * c[r][i];
                        }
                        weightSum += weights[k];
                        k++;
                    }
                    weightAtoms = Arrays.copyOf(chainAtoms, chainLength);
                    k = 0;
                    for (j = 0; j < chainLength; j++)
                    {
                        int atom = chainAtoms[j];
                        charge[atom] += treeValue * weights[k] / weightSum;
                        k++;
                    }
                }
            }
            else
            {
                // A chain of at most one atom puts the whole charge on the carbon. That includes
                // an empty chain, which buildChain leaves when the carbon is not chargeable.
                charge[atomIndex] += treeValue;
            }
        }
        else
        {
            // Single-charge mode reuses weights, weightSum and the chain saved by the previous
            // call, so chain builders that run in between do not affect it.
            if (this.weightChainCount > 1)
            {
                int k = 0;
                for (j = 0; weightAtoms != null && j < weightAtoms.length; j++)
                {
                    int atom = weightAtoms[j];
                    charge[atom] += treeValue * weights[k] / weightSum;
                    k++;
                }
                return;
            }
            charge[atomIndex] += treeValue;
        }
    }

    /**
     * Visits each atom with a nonzero formal charge and routes the charge by element: O and S
     * through group or chain spreading, C through applyAtomCharge or distributeCharge, N and P
     * through ring, neighbour or group spreading, and any other element straight onto the atom,
     * clamped to ±1. Shares use parameters at the current charges, so the first and second calls
     * in compute split a charge differently.
     */
    public void applyAllCharges()
    {
        double value;
        for (int i = 0; i < atomCount; i++)
        {
            value = atoms[i].getCharge();
            if (value != 0.0)
            {
                if (this.getSymbol(i).equals("O") || this.getSymbol(i).equals("S"))
                {
                    // An aromatic O or S keeps its whole charge (the else branch below).
                    if (!isAromatic(i))
                    {
                        if (value < 0.0)
                        {
                            // A negative O or S whose first neighbour is aromatic, or is a carbon
                            // with a type-2 bond to C or N, first tries a bond-alternating chain
                            // of up to four bonds. If that chain holds an ungrouped nitrogen, the
                            // charge stays on the atom.
                            if (isDoubleBondedNeighborOf(i))
                            {
                                if (!this.tryDistributeGroup(i, 4))
                                {
                                    charge[i] += value;
                                    this.updateTotalCharge(i);
                                }
                            }
                            else
                            {
                                // Otherwise the charge spreads over a marked group or over a chain
                                // of up to three bonds.
                                this.distributeOverGroup(i, value, this.levelThree);
                            }
                        }
                        else if (value > 0.0)
                        {
                            this.distributeOverGroup(i, value, this.levelThree);
                        }
                    }
                    else
                    {
                        charge[i] += value;
                        updateTotalCharge(i);
                    }
                }
                else if (this.getSymbol(i).equals("C"))
                {
                    // Outside tautomer mode each charged carbon is counted for compute's
                    // single-charge test.
                    if (!tautomerMode)
                    {
                        this.applyAtomCharge(i);
                        chargedCount++;
                    }
                    else
                    {
                        distributeCharge(i, value);
                    }
                }
                else if (getSymbol(i).equals("N") || this.getSymbol(i).equals("P"))
                {
                    if (isAromatic(i))
                    {
                        this.distributeChargeAroundRing(i, value);
                    }
                    else if (value > 0.0)
                    {
                        this.spreadCharge(i, value);
                    }
                    else if (this.subType[i] != this.typeCode11 && this.subType[i] != this.typeCode12)
                    {
                        this.distributeOverGroup(i, value, this.levelTwo);
                    }
                    else
                    {
                        charge[i] += value;
                        this.updateTotalCharge(i);
                    }
                }
                else
                {
                    if (value > 1.0)
                    {
                        value = 1.0;
                    }
                    else if (value < -1.0)
                    {
                        value = -1.0;
                    }
                    charge[i] += value;
                    updateTotalCharge(i);
                }
            }
        }
    }

    private boolean isDoubleBondedNeighborOf(int atomIndex)
    {
        try
        {
            int ai = neighbors[atomIndex][0];
            if (isAromatic(ai))
            {
                return true;
            }
            if (this.getSymbol(ai).equals("C"))
            {
                for (int i = 0; i < neighbors[ai].length; i++)
                {
                    int j = neighbors[ai][i];
                    if ((this.getSymbol(j).equals("C") || this.getSymbol(j).equals("N"))
                        && this.mol.getBond(this.bondIndex[ai][j]).getType() == 2)
                    {
                        return true;
                    }
                }
                return false;
            }
        }
        catch (ArrayIndexOutOfBoundsException aio)
        {
        }
        return false;
    }

    private void spreadCharge(int atomIndex, double value)
    {
        int chainlength = 1;
        for (int i = 0; i < neighbors[atomIndex].length; i++)
        {
            int ai = neighbors[atomIndex][i];
            if ((this.getSymbol(ai).equals("N") || this.getSymbol(ai).equals("P"))
                && !hasClassifiedNeighbor(ai))
            {
                chainlength++;
            }
        }
        if (chainlength != 1)
        {
            for (int i = 0; i < neighbors[atomIndex].length; i++)
            {
                int ai = neighbors[atomIndex][i];
                if ((this.getSymbol(ai).equals("N") || this.getSymbol(ai).equals("P"))
                    && !hasClassifiedNeighbor(ai))
                {
                    charge[ai] += value / chainlength;
                    this.updateTotalCharge(ai);
                }
            }
        }
        charge[atomIndex] += value / chainlength;
        updateTotalCharge(atomIndex);
    }

    private boolean hasClassifiedNeighbor(int a)
    {
        boolean nonA = false;
        if (atomGroup[a] != -1)
        {
            return true;
        }
        for (int i = 0; i < neighbors[a].length; i++)
        {
            int index = neighbors[a][i];
            if (index < atomCount && atomGroup[index] != -1)
            {
                nonA = true;
            }
        }
        return nonA;
    }

    private void buildRingLinks()
    {
        int i, j;
        for (i = 0; i < atomCount; i++)
        {
            nitrogenPartner[i] = -1;
        }
        for (i = 0; i < atomCount; i++)
        {
            if (this.getSymbol(i).equals("N"))
            {
                for (j = 0; j < neighbors[i].length; j++)
                {
                    int s = neighbors[i][j];
                    if (this.getSymbol(s).equals("N"))
                    {
                        nitrogenPartner[i] = s;
                        nitrogenPartner[s] = i;
                    }
                }
            }
        }
    }

    private void distributeCharge(int atomIndex, double value)
    {
        int i, j;
        if (value < 0.0)
        {
            double[] ea = new double[atomCount];
            ea[atomIndex] = getElectronegParams(atomIndex)[0];
            double easum = ea[atomIndex];
            for (j = 0; j < neighbors[atomIndex].length; j++)
            {
                int k = neighbors[atomIndex][j];
                if (k < atomCount && this.atomGroup[k] == 100)
                {
                    for (i = 0; i < neighbors[k].length; i++)
                    {
                        int v = neighbors[k][i];
                        if (v != atomIndex)
                        {
                            ea[v] = getElectronegParams(v)[0];
                            easum += ea[v];
                        }
                    }
                    ea[k] = getElectronegParams(k)[0];
                    easum += ea[k];
                }
            }
            for (i = 0; i < atomCount; i++)
            {
                if (ea[i] != 0.0)
                {
                    charge[i] += value * ea[i] / easum;
                    this.updateTotalCharge(i);
                }
            }
            return;
        }
        charge[atomIndex] += value;
        updateTotalCharge(atomIndex);
    }

    private boolean tryDistributeGroup(int atomIndex, int level)
    {
        this.buildBondChain(atomIndex, level);
        int i;
        double easum = 0.0;
        double[] ea = new double[atomCount];
        for (i = 0; i < chainLength; i++)
        {
            int atom = chainAtoms[i];
            if (this.getSymbol(atom).equals("N") && this.atomGroup[atom] == -1)
            {
                return false;
            }
            ea[atom] = getElectronegParams(atom)[0];
            easum += ea[atom];
        }
        for (i = 0; i < chainLength; i++)
        {
            int atom = chainAtoms[i];
            charge[atom] += -1.0 * ea[atom] / easum;
            this.updateTotalCharge(atom);
        }
        return true;
    }

    private boolean isTautomerMode(int atomIndex)
    {
        if (this.tautomerMode)
        {
            return true;
        }
        return false;
    }

    private void distributeOverGroup(int atomIndex, double value, int level)
    {
        if (this.markers[atomIndex] != -1)
        {
            buildGroup(atomIndex);
        }
        else
        {
            buildChainBfs(atomIndex, level);
        }
        int i;
        double easum = 0.0, inverseSum = 0.0;
        double[] ea = new double[atomCount];
        for (i = 0; i < chainLength; i++)
        {
            int atom = chainAtoms[i];
            ea[atom] = getElectronegParams(atom)[0];
            easum += ea[atom];
        }
        if (value < 0.0)
        {
            for (i = 0; i < chainLength; i++)
            {
                int atom = chainAtoms[i];
                charge[atom] += value * ea[atom] / easum;
                this.updateTotalCharge(atom);
            }
            return;
        }
        if (value > 0.0)
        {
            for (i = 0; i < chainLength; i++)
            {
                inverseSum += easum / ea[chainAtoms[i]];
            }
            for (i = 0; i < chainLength; i++)
            {
                int atom = chainAtoms[i];
                charge[atom] += value * easum / (inverseSum * ea[atom]);
                this.updateTotalCharge(atom);
            }
            return;
        }
    }

    private boolean isOxyanionPair(int atomIndex, double value)
    {
        if (this.getSymbol(atomIndex).equals("O"))
        {
            int carbon = neighbors[atomIndex][0];
            if (carbon < atomCount && mol.getBond(bondIndex[carbon][atomIndex]).getType() == 1 && value == -1.0)
            {
                for (int i = 0; i < neighbors[carbon].length; i++)
                {
                    int oIndex = neighbors[carbon][i];
                    if (this.getSymbol(oIndex).equals("O") && isTerminalNeutral(oIndex, atoms[oIndex].getCharge()))
                    {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    private void buildGroup(int atomIndex)
    {
        this.chainAtoms = new int[atomCount];
        this.chainLength = 0;
        this.chainAtoms[chainLength] = atomIndex;
        chainLength++;
        int carbon = neighbors[atomIndex][0];
        this.chainAtoms[chainLength] = carbon;
        this.chainLength++;
        for (int i = 0; i < neighbors[carbon].length; i++)
        {
            int index = neighbors[carbon][i];
            if (index < atomCount && index != atomIndex && this.getSymbol(index).equals("O"))
            {
                double v = atoms[index].getCharge();
                if (v == -1.0)
                {
                    chainAtoms[chainLength] = index;
                    this.chainLength++;
                }
                else if (isTerminalNeutral(index, v))
                {
                    this.chainAtoms[chainLength] = index;
                    this.chainLength++;
                }
                else if (this.atomGroup[index] == this.groupCode300)
                {
                    this.chainAtoms[chainLength] = index;
                    this.chainLength++;
                }
            }
        }
    }

    private void markOxyanions()
    {
        double value;
        for (int i = 0; i < atomCount; i++)
        {
            if (this.getSymbol(i).equals("O"))
            {
                value = atoms[i].getCharge();
                if (value == -1.0 && this.isOxyanionPair(i, value))
                {
                    markOxyanionGroup(i);
                }
            }
        }
    }

    private void markOxyanionGroup(int index)
    {
        this.markers[index] = 1;
        int carbon = neighbors[index][0];
        double value = 0.0;
        for (int i = 0; i < neighbors[carbon].length; i++)
        {
            int j = neighbors[carbon][i];
            if (j < atomCount && j != index && this.getSymbol(j).equals("O"))
            {
                value = atoms[j].getCharge();
                if (isTerminalNeutral(j, value) || value == -1.0)
                {
                    this.markers[j] = 1;
                }
            }
        }
    }

    private boolean isTerminalNeutral(int aIndex, double v)
    {
        if (v == 0.0 && neighbors[aIndex].length == 1)
        {
            return true;
        }
        return false;
    }

    public void markChargedAtoms()
    {
        this.chargedAtoms = new int[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            if (isCarbanionLike(i))
            {
                chargeable[i] = 1;
                chargedAtoms[i] = 1;
            }
        }
    }

    private void buildChainBfs(int atomIndex, int level)
    {
        int k = atomIndex;
        this.depth = new int[atomCount];
        this.chainAtoms = new int[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            chainAtoms[i] = -1;
        }
        int j = 1;
        boolean chainContinue = true;
        int head = 0;
        chainLength = 0;
        if (chargeable[atomIndex] == 1)
        {
            chainAtoms[chainLength] = atomIndex;
            chainLength++;
        }
        else
        {
            chainContinue = false;
        }
        while (j < level + 1 && chainContinue)
        {
            if (k != -1)
            {
                int r = this.neighbors[k].length;
                for (int i = 0; i < r; i++)
                {
                    int i1 = this.neighbors[k][i];
                    if (i1 < atomCount && this.depth[i1] == 0 && i1 != atomIndex && chargeable[i1] == 1
                        && !this.isAromatic(i1) && this.atomGroup[i1] != this.groupCode1400)
                    {
                        depth[i1] = j;
                        chainAtoms[chainLength] = i1;
                        this.chainLength++;
                    }
                }
            }
            if (chainAtoms[head] != -1)
            {
                k = chainAtoms[head];
                j = depth[k] + 1;
                chainContinue = true;
            }
            else
            {
                chainContinue = false;
            }
            head++;
            if (head == atomCount)
            {
                chainContinue = false;
            }
        }
        this.depth[atomIndex] = 0;
    }

    protected void buildBondChain(int atomIndex, int level)
    {
        int k = atomIndex;
        this.depth = new int[atomCount];
        this.chainAtoms = new int[atomCount];
        int[] parentAtom = new int[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            chainAtoms[i] = -1;
        }
        int j = 1;
        boolean chainContinue = true;
        int head = 0;
        int parent = -1;
        chainLength = 0;
        if (chargeable[atomIndex] == 1)
        {
            chainAtoms[chainLength] = atomIndex;
            chainLength++;
        }
        else
        {
            chainContinue = false;
        }
        while (j < level + 1 && chainContinue)
        {
            if (k != -1)
            {
                int r = this.neighbors[k].length;
                for (int i = 0; i < r; i++)
                {
                    int i1 = this.neighbors[k][i];
                    if (i1 < atomCount && this.depth[i1] == 0 && i1 != atomIndex && chargeable[i1] == 1
                        && !this.isAromatic(i1))
                    {
                        if (parent == -1)
                        {
                            depth[i1] = j;
                            chainAtoms[chainLength] = i1;
                            parentAtom[i1] = k;
                            this.chainLength++;
                        }
                        else
                        {
                            boolean combined = false;
                            int type1 = mol.getBond(bondIndex[k][parent]).getType();
                            int type2 = mol.getBond(bondIndex[k][i1]).getType();
                            boolean onlySingle = hasOnlySingleBonds(i1);
                            // follow alternating bonds, or atoms of group 2
                            if (this.atomGroup[i1] == 2)
                            {
                                combined = true;
                            }
                            else if (type1 != type2 && !onlySingle)
                            {
                                combined = true;
                            }
                            if (combined)
                            {
                                depth[i1] = j;
                                chainAtoms[chainLength] = i1;
                                parentAtom[i1] = k;
                                this.chainLength++;
                            }
                        }
                    }
                }
            }
            if (head + 1 == atomCount)
            {
                chainContinue = false;
            }
            else if (chainAtoms[head + 1] != -1)
            {
                k = chainAtoms[head + 1];
                parent = parentAtom[k];
                j = depth[k] + 1;
                chainContinue = true;
            }
            else
            {
                chainContinue = false;
            }
            head++;
            if (head == atomCount)
            {
                chainContinue = false;
            }
        }
        this.depth[atomIndex] = 0;
        this.chainCount = this.chainLength;
    }

    protected boolean hasOnlySingleBonds(int a)
    {
        for (int i = 0; i < neighbors[a].length; i++)
        {
            int j = neighbors[a][i];
            if (j < atomCount && mol.getBond(bondIndex[j][a]).getType() != 1)
            {
                return false;
            }
        }
        return true;
    }

    public void buildChain(int atomIndex, int level)
    {
        int k = atomIndex;
        this.depth = new int[atomCount];
        this.chainAtoms = new int[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            chainAtoms[i] = -1;
        }
        int j = 1;
        boolean chainContinue = true;
        int head = 0;
        chainCount = 0;
        chainLength = 0;
        if (chargeable[atomIndex] == 1)
        {
            chainAtoms[chainLength] = atomIndex;
            chainLength++;
        }
        else
        {
            chainContinue = false;
        }
        while (j < level + 1 && chainContinue)
        {
            if (k != -1)
            {
                int r = this.neighbors[k].length;
                for (int i = 0; i < r; i++)
                {
                    int i1 = this.neighbors[k][i];
                    if (i1 < atomCount && this.depth[i1] == 0 && i1 != atomIndex && chargeable[i1] == 1)
                    {
                        depth[i1] = j;
                        chainAtoms[chainLength] = i1;
                        this.chainLength++;
                    }
                }
            }
            if (chainAtoms[head] != -1)
            {
                k = chainAtoms[head];
                j = depth[k] + 1;
                chainContinue = true;
            }
            else
            {
                chainContinue = false;
            }
            head++;
            if (head == atomCount)
            {
                chainContinue = false;
            }
        }
        if (chainLength != 0)
        {
            this.depth[atomIndex] = 0;
            this.chainCount = this.chainLength;
        }
    }

    private boolean hasChargedPath(int atomIndex, int level)
    {
        int k = atomIndex;
        boolean start = false;
        this.depth = new int[atomCount];
        this.chainAtoms = new int[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            chainAtoms[i] = -1;
        }
        int j = 1;
        boolean chainContinue = true;
        int head = 0;
        chainLength = 0;
        if (chargeable[atomIndex] == 1)
        {
            chainAtoms[chainLength] = atomIndex;
            chainLength++;
        }
        else
        {
            chainContinue = false;
        }
        while (j < level + 1 && chainContinue)
        {
            if (k != -1)
            {
                int r = this.neighbors[k].length;
                for (int i = 0; i < r; i++)
                {
                    int i1 = this.neighbors[k][i];
                    if (i1 < atomCount)
                    {
                        if (k == atomIndex)
                        {
                            start = !isAromatic(i1);
                        }
                        if (start && this.depth[i1] == 0 && i1 != atomIndex)
                        {
                            if (chargeable[i1] == -1)
                            {
                                depth[i1] = j;
                                chainAtoms[chainLength] = i1;
                                this.chainLength++;
                            }
                            else if (isSpecialGroup(i1))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
            if (chainAtoms[head] != -1)
            {
                k = chainAtoms[head];
                j = depth[k] + 1;
                chainContinue = true;
                start = true;
            }
            else
            {
                chainContinue = false;
            }
            head++;
            if (head == atomCount)
            {
                chainContinue = false;
            }
        }
        this.depth[atomIndex] = 0;
        return false;
    }

    private boolean isSpecialGroup(int aIndex)
    {
        switch (this.atomGroup[aIndex])
        {
            case 1 : return true;
            case 2 : return true;
            case 100 : return true;
            case 200 : return true;
            case 300 : return true;
            case 400 : return true;
            case 500 : return true;
            case 600 : return true;
            case 700 : return true;
            case 800 : return true;
            case 1200 : return true;
            case 1300 : return true;
            default : return false;
        }
    }

    private boolean hasConjugatedChain(int atomIndex, int level)
    {
        int k = atomIndex;
        boolean start = false, specChain = false;
        this.chainLength = 0;
        this.depth = new int[atomCount];
        this.chainAtoms = new int[atomCount];
        int[] parentAtom = new int[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            this.chainAtoms[i] = -1;
            parentAtom[i] = -1;
        }
        int j = 1;
        boolean chainContinue = true;
        int head = 0;
        if (chargeable[atomIndex] != -1)
        {
            parentAtom[k] = 1;
        }
        while (j < level + 1 && chainContinue)
        {
            if (k != -1)
            {
                int r = this.neighbors[k].length;
                for (int i = 0; i < r; i++)
                {
                    int i1 = this.neighbors[k][i];
                    if (i1 < atomCount)
                    {
                        if (k == atomIndex)
                        {
                            start = !isAromatic(i1);
                        }
                        if (start && this.depth[i1] == 0 && i1 != atomIndex)
                        {
                            depth[i1] = j;
                            chainAtoms[chainLength] = i1;
                            this.chainLength++;
                            if (chargeable[i1] != -1 && parentAtom[k] == 1)
                            {
                                parentAtom[i1] = 1;
                                if (j > 1 && isSpecialGroupInChain(i1))
                                {
                                    specChain = true;
                                }
                            }
                        }
                    }
                }
            }
            if (chainAtoms[head] != -1)
            {
                k = chainAtoms[head];
                j = depth[k] + 1;
                chainContinue = true;
                start = true;
            }
            else
            {
                chainContinue = false;
            }
            head++;
        }
        this.depth[atomIndex] = 0;
        return specChain;
    }

    private boolean isSpecialGroupInChain(int a)
    {
        switch (this.atomGroup[a])
        {
            case 1 : return true;
            case 2 : return true;
            case 100 : return true;
            case 200 : return true;
            case 300 : return true;
            case 400 : return true;
            case 500 : return true;
            case 600 : return true;
            case 700 : return true;
            case 800 : return true;
            case 1200 : return true;
            case 1300 : return true;
            default : return false;
        }
    }

    private void collectAromaticChain(int a, int level)
    {
        int k = a, m = 0;
        int[] depths = new int[atomCount], visited = new int[atomCount];
        int[] chain = new int[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            chain[i] = -1;
        }
        for (int i = 0; i < 8; i++)
        {
            pathBuf[i][0] = -1;
            pathBuf[i][1] = -1;
            pathBuf[i][2] = -1;
            pathBuf[i][3] = -1;
            pathBuf[i][4] = -1;
            pathBuf[i][5] = -1;
            pathBuf[i][6] = -1;
        }
        int j = 1, slot = 0, head = 0;
        boolean chainContinue = true;
        while (j < level + 1 && chainContinue)
        {
            if (k != -1)
            {
                int r = this.neighbors[k].length;
                for (int i = 0; i < r; i++)
                {
                    int i1 = this.neighbors[k][i];
                    if (i1 < atomCount && this.mol.getBond(this.bondIndex[i1][k]).getType() == 4
                        && visited[i1] != 1 && i1 != a)
                    {
                        depths[i1] = j;
                        visited[i1] = 1;
                        pathBuf[j][slot] = i1;
                        chain[m] = i1;
                        m++;
                        slot++;
                    }
                }
            }
            if (chain[head] != -1)
            {
                k = chain[head];
                j = depths[k] + 1;
                for (slot = 0; slot <= 6 && pathBuf[j][slot] != -1; slot++)
                {
                }
                chainContinue = true;
            }
            else
            {
                chainContinue = false;
            }
            head++;
        }
    }

    protected int findRingIndex(int i)
    {
        int j = -1;
        for (int k = 0; k < ringCount; k++)
        {
            for (int l = 0; l < aromRings[k].length; l++)
            {
                if (aromRings[k][l] == i)
                {
                    j = k;
                }
            }
        }
        return j;
    }

    public int[] getRingInfo(int i)
    {
        boolean search = true;
        int[] ringInfo = new int[] {-1, -1, -1, -1};
        for (int j = 0; search && j < ringCount; j++)
        {
            for (int k = 0; k < aromRings[j].length; k++)
            {
                if (aromRings[j][k] == i)
                {
                    search = false;
                    ringInfo[0] = j;
                }
            }
        }
        if (ringInfo[0] != -1)
        {
            int index = ringInfo[0];
            int nitrogenNum = 0;
            for (int k = 0; k < aromRings[index].length; k++)
            {
                if (!this.getSymbol(aromRings[index][k]).equals("C"))
                {
                    ringInfo[1] = 1;
                    if (this.getSymbol(aromRings[index][k]).equals("N"))
                    {
                        nitrogenNum++;
                        ringInfo[3] = aromRings[index][k];
                    }
                }
            }
            ringInfo[2] = nitrogenNum;
            return ringInfo;
        }
        return ringInfo;
    }

    protected int findFirstRing(int atomIndex)
    {
        for (int i = 0; i < ringCount; i++)
        {
            for (int j = 0; j < aromRings[i].length; j++)
            {
                if (aromRings[i][j] == atomIndex)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    protected int ringSizeOfAtom(int i)
    {
        int size = 0;
        if (isAromatic(i))
        {
            for (int j = 0; j < ringCount; j++)
            {
                for (int k = 0; k < aromRings[j].length; k++)
                {
                    if (aromRings[j][k] == i && ringSize < aromRings[j].length)
                    {
                        size = aromRings[j].length;
                        ringIndex = j;
                    }
                }
            }
            return size;
        }
        return size;
    }

    private void distributeChargeAroundRing(int atomIndex, double value)
    {
        int ringdata[] = getRingInfo(atomIndex);
        double valueSum = 0.0;
        if (ringdata[1] == 1)
        {
            int ringAtoms = aromRings[ringdata[0]].length;
            for (int i = 0; i < ringAtoms; i++)
            {
                valueSum += getElectronegParams(aromRings[ringdata[0]][i])[0];
            }
            if (value < 0.0)
            {
                for (int i = 0; i < ringAtoms; i++)
                {
                    int atomIndex1 = aromRings[ringdata[0]][i];
                    double[] params = getElectronegParams(atomIndex1);
                    charge[atomIndex1] += value * params[0] / valueSum;
                    this.updateTotalCharge(atomIndex1);
                }
            }
            if (value > 0.0)
            {
                charge[atomIndex] += value;
                this.updateTotalCharge(atomIndex);
            }
            return;
        }
    }

    public int[] getRingInfoFromEnd(int atomIndex)
    {
        boolean done = false;
        int j = ringCount - 1;
        int[] ringInfo = new int[] {-1, -1, -1, -1};
        for (; j > -1 && !done; j--)
        {
            for (int k = 0; k < aromRings[j].length && !done; k++)
            {
                if (aromRings[j][k] == atomIndex)
                {
                    ringInfo[0] = j;
                    done = true;
                }
            }
        }
        if (ringInfo[0] != -1)
        {
            int index = ringInfo[0];
            int nitrogenNum = 0;
            for (int k = 0; k < aromRings[index].length; k++)
            {
                if (!this.getSymbol(aromRings[index][k]).equals("C"))
                {
                    ringInfo[1] = 1;
                    if (this.getSymbol(aromRings[index][k]).equals("N"))
                    {
                        nitrogenNum++;
                        ringInfo[3] = aromRings[index][k];
                    }
                }
            }
            ringInfo[2] = nitrogenNum;
            return ringInfo;
        }
        return ringInfo;
    }

    private void setCharge(int atomIndex, double c)
    {
        this.charge[atomIndex] = c;
    }

    private void setBaseCharge(int atomIndex, double c)
    {
        this.baseCharge[atomIndex] = c;
    }

    private void updateTotalCharge(int atomIndex)
    {
        this.totalCharge[atomIndex] = this.baseCharge[atomIndex] + this.charge[atomIndex];
    }

    protected void findRingSizeAndIndex(int atomIndex)
    {
        this.ringSize = 0;
        if (this.isAromatic(atomIndex))
        {
            for (int k = 0; k < this.ringCount && this.ringSize == 0; k++)
            {
                for (int l = 0; l < this.aromRings[k].length; l++)
                {
                    if (this.aromRings[k][l] == atomIndex)
                    {
                        this.ringSize = this.aromRings[k].length;
                        this.ringIndex = k;
                    }
                }
            }
        }
    }

    private void distributeRingCharge(int i, double v, double n, boolean forced)
    {
        double bondSum = 0.0, nu = 0.0;
        if (this.ringSize == 5)
        {
            selectRingAtoms(i, this.ringIndex);
        }
        else if (this.ringSize != 0)
        {
            selectRingAtomsAlt(i, this.ringIndex, forced);
        }
        int k = 0;
        for (int j = 0; j < neighborBuf.length; j++)
        {
            if (neighborBuf[j] != -1)
            {
                double[] params = this.getBondParams(chargeType[neighborBuf[j]], neighborBuf[j]);
                bondSum += params[0];
                nu += 1.0 / params[0];
                this.ringCharges[k] = params[0];
                k++;
            }
        }
        k = 0;
        for (int j = 0; j < neighborBuf.length; j++)
        {
            if (neighborBuf[j] != -1)
            {
                // negative charge follows the bond parameter, positive its inverse
                double contrib = v < 0.0 ? this.ringCharges[k] / bondSum : 1.0 / (this.ringCharges[k] * nu);
                this.chargeDelta[neighborBuf[j]] += contrib * v * Math.pow(0.5, n);
                k++;
            }
        }
    }

    protected boolean isAromatic(int atomIndex)
    {
        if (atomIndex >= this.atomCount)
        {
            return false;
        }
        return this.aromAtom[atomIndex];
    }

    protected boolean isAromaticNitrogen(int atomIndex)
    {
        if (atomIndex >= this.atomCount)
        {
            return false;
        }
        if (this.aromAtom[atomIndex] && this.getSymbol(atomIndex).equals("N"))
        {
            return true;
        }
        return false;
    }

    private void smoothCharges()
    {
        int i, j, k;
        double[] maxMin;
        double n = 1.0;
        do
        {
            for (i = 0; i < atomCount + implicitH; i++)
            {
                maxMin = getElectronegParams(i);
                double v = 0.0;
                for (j = 0; j < neighbors[i].length; j++)
                {
                    k = neighbors[i][j];
                    double[] params = getElectronegParams(k);
                    if (params[0] > maxMin[0])
                    {
                        v += (params[0] - maxMin[0]) / maxMin[1];
                    }
                    else
                    {
                        v += (params[0] - maxMin[0]) / params[1];
                    }
                }
                this.chargeDelta[i] += v * Math.pow(0.5, n);
            }
            n += 1.0;
            for (int l = 0; l < atomCount + implicitH; l++)
            {
                this.setCharge(l, this.chargeDelta[l]);
                this.updateTotalCharge(l);
            }
        }
        while (n < 10.0);
    }

    public boolean isChargeable(int atomIndex)
    {
        if (this.getSymbol(atomIndex).equals("H"))
        {
            return false;
        }
        if (this.getSymbol(atomIndex).equals("I"))
        {
            return false;
        }
        if (this.getSymbol(atomIndex).equals("Br"))
        {
            return false;
        }
        if (getSymbol(atomIndex).equals("N"))
        {
            if (this.atomGroup[atomIndex] == this.groupCode1200)
            {
                return true;
            }
            if (neighbors[atomIndex].length != 4)
            {
                return true;
            }
            return false;
        }
        if (this.getSymbol(atomIndex).equals("P"))
        {
            if (atoms[atomIndex].getCharge() > 0 && neighbors[atomIndex].length == 4)
            {
                return false;
            }
            return true;
        }
        if (this.getSymbol(atomIndex).equals("C"))
        {
            if (neighbors[atomIndex].length != 4)
            {
                return true;
            }
            if (isTetrahedralCenter(atomIndex))
            {
                tetrahedral[atomIndex] = 1;
                return true;
            }
            return false;
        }
        if (!this.getSymbol(atomIndex).equals("Si") && !this.getSymbol(atomIndex).equals("Ge")
            && !this.getSymbol(atomIndex).equals("Sn"))
        {
            return true;
        }
        return false;
    }

    private boolean isTetrahedralCenter(int atomIndex)
    {
        this.siliconLike = false;
        boolean hasAromaticNeighbor = false;
        int cCount = 0;
        if (getSymbol(atomIndex).equals("C") && neighbors[atomIndex].length == 4)
        {
            for (int i = 0; i < neighbors[atomIndex].length; i++)
            {
                int j = neighbors[atomIndex][i];
                String symbol;
                if (j >= atomCount)
                {
                    symbol = "H";
                }
                else
                {
                    symbol = this.getSymbol(j);
                }
                if (isAromatic(j))
                {
                    if (atoms[j].getCharge() < 0)
                    {
                        return false;
                    }
                    cCount++;
                    hasAromaticNeighbor = true;
                }
                else
                {
                    if (!symbol.equals("C") && !symbol.equals("H"))
                    {
                        return false;
                    }
                    if (symbol.equals("C") && neighbors[j].length == 4)
                    {
                        cCount++;
                    }
                    else
                    {
                        if (!symbol.equals("H"))
                        {
                            return false;
                        }
                        cCount++;
                    }
                }
            }
            if (cCount == 4 & hasAromaticNeighbor)
            {
                siliconLike = true;
                return true;
            }
            return false;
        }
        return false;
    }

    private void buildRingLinksFull()
    {
        int i, j, k, l;
        int[] rings1;
        int[] rings2;
        this.ringLinks = new int[atomCount][9];
        for (l = 0; l < 9; l++)
        {
            for (k = 0; k < atomCount; k++)
            {
                ringLinks[k][l] = -1;
            }
        }
        for (i = 0; i < atomCount; i++)
        {
            if (this.isAromatic(i))
            {
                int neighborLen = neighbors[i].length;
                for (j = 0; j < neighborLen; j++)
                {
                    k = neighbors[i][j];
                    if (this.getValenceSum(k) == 12)
                    {
                        rings1 = findRingsOfAtom(k);
                        if (isAromaticPairAllowed(rings1))
                        {
                            rings2 = findRingsOfAtom(i);
                            boolean ok = !sharesRingAtoms(rings1, rings2);
                            for (l = 0; l < 3 && !ok; l++)
                            {
                                if (rings1[l] != rings2[l] && rings1[l] != -1)
                                {
                                    ok = true;
                                    // slots: linking atom, ring index, ring size
                                    if (ringLinks[k][0] == -1)
                                    {
                                        ringLinks[k][0] = i;
                                        ringLinks[k][1] = rings1[l];
                                        ringLinks[k][2] = aromRings[rings1[l]].length;
                                    }
                                    else if (ringLinks[k][3] == -1)
                                    {
                                        ringLinks[k][3] = i;
                                        ringLinks[k][4] = rings1[l];
                                        ringLinks[k][5] = aromRings[rings1[l]].length;
                                    }
                                    else if (ringLinks[k][6] == -1)
                                    {
                                        ringLinks[k][6] = i;
                                        ringLinks[k][7] = rings1[l];
                                        ringLinks[k][8] = aromRings[rings1[l]].length;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean sharesRingAtoms(int weights1[], int weights2[])
    {
        int sndline = 0;
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                if (weights1[j] == weights2[i] & weights1[j] != -1)
                {
                    sndline++;
                }
            }
        }
        for (int i = 0; i < 3; i++)
        {
            if (weights1[i] == -1)
            {
                sndline++;
            }
        }
        if (sndline < 3)
        {
            return true;
        }
        return false;
    }

    private boolean isAromaticPairAllowed(int weights[])
    {
        boolean accepted = true;
        int hasNitrogen = 0;
        int hasSixPlus = 0;
        int hasFiveSingleN = 0;
        for (int i = 0; i < 3; i++)
        {
            int temp = 0;
            if (weights[i] != -1)
            {
                for (int j = 0; j < aromRings[weights[i]].length; j++)
                {
                    if (!this.getSymbol(aromRings[weights[i]][j]).equals("C"))
                    {
                        temp++;
                        hasNitrogen++;
                    }
                }
                if (temp > 1)
                {
                    if (aromRings[weights[i]].length == 6)
                    {
                        hasSixPlus++;
                    }
                    if (aromRings[weights[i]].length == 5)
                    {
                        accepted = false;
                    }
                }
                else if (temp == 1)
                {
                    if (aromRings[weights[i]].length == 6)
                    {
                        hasSixPlus++;
                    }
                    if (aromRings[weights[i]].length == 5)
                    {
                        hasFiveSingleN++;
                    }
                }
            }
        }
        if (hasSixPlus > 1)
        {
            accepted = false;
        }
        else if (hasFiveSingleN == 1 & hasNitrogen == 1)
        {
            accepted = false;
        }
        else if (hasSixPlus == 1 & hasNitrogen > 1 & hasFiveSingleN == 0)
        {
            accepted = true;
        }
        else if (hasNitrogen == 0)
        {
            accepted = false;
        }
        return accepted;
    }

    private int[] findRingsOfAtom(int atomIndex)
    {
        int rIndex = 0;
        boolean found;
        int[] index = new int[] {-1, -1, -1};
        for (int i = 0; rIndex < 3 & i < ringCount; i++)
        {
            found = false;
            for (int j = 0; j < aromRings[i].length & !found; j++)
            {
                if (aromRings[i][j] == atomIndex & aromRings[i].length <= 6)
                {
                    index[rIndex] = i;
                    found = true;
                    rIndex++;
                }
            }
        }
        return index;
    }

    private void iterateChargeFlow()
    {
        double[] params, maxMin;
        double n = 1.0;
        int i, j, k;
        for (i = 0; i < this.atomCount; i++)
        {
            this.chargeDelta[i] = 0.0;
        }
        do
        {
            for (i = 0; i < atomCount; i++)
            {
                if (chargeable[i] == 1)
                {
                    params = this.getBondParams(chargeType[i], i);
                    double b = 0.0;
                    for (j = 0; j < neighbors[i].length; j++)
                    {
                        k = neighbors[i][j];
                        if (k < atomCount && chargeable[k] == 1)
                        {
                            maxMin = this.getBondParams(chargeType[k], k);
                            double diff = maxMin[0] - params[0];
                            double value = maxMin[0] > params[0] ? diff / params[1] : diff / maxMin[1];
                            if (isAromatic(i) & !isAromatic(k))
                            {
                                this.findRingSizeAndIndex(i);
                                this.distributeRingCharge(i, value, n, false);
                            }
                            else if (isAromatic(i) & isAromatic(k))
                            {
                                if (this.mol.getBond(bondIndex[k][i]).getType() != 4)
                                {
                                    if (this.areLinkedRingAtoms(i, k))
                                    {
                                        this.findRingSizeAndIndex(i);
                                        this.distributeRingCharge(i, value, n, true);
                                    }
                                }
                                else if (ringLinks[i][0] == k)
                                {
                                    ringIndex = ringLinks[i][1];
                                    ringSize = ringLinks[i][2];
                                    this.distributeRingCharge(i, value, n, true);
                                }
                                else if (ringLinks[i][3] == k)
                                {
                                    ringIndex = ringLinks[i][4];
                                    ringSize = ringLinks[i][5];
                                    this.distributeRingCharge(i, value, n, true);
                                }
                                else if (ringLinks[i][6] == k)
                                {
                                    ringIndex = ringLinks[i][7];
                                    ringSize = ringLinks[i][8];
                                    this.distributeRingCharge(i, value, n, true);
                                }
                                else
                                {
                                    b += value;
                                }
                            }
                            else
                            {
                                b += value;
                            }
                        }
                    }
                    this.chargeDelta[i] += b * Math.pow(0.5, n);
                }
            }
            n += 1.0;
            for (int l1 = 0; l1 < atomCount; l1++)
            {
                this.setBaseCharge(l1, this.chargeDelta[l1]);
                this.updateTotalCharge(l1);
            }
        }
        while (n < 10.0);
    }

    private boolean areLinkedRingAtoms(int i, int j)
    {
        if (findFirstRing(i) == findFirstRing(j))
        {
            return false;
        }
        if (hasTwoAromaticBonds(i) && hasTwoAromaticBonds(j))
        {
            return true;
        }
        return false;
    }

    private boolean hasTwoAromaticBonds(int i)
    {
        int l = 0;
        for (int k = 0; k < neighbors[i].length; k++)
        {
            int a = neighbors[i][k];
            if (isAromatic(a) && this.mol.getBond(bondIndex[i][a]).getType() == 4)
            {
                l++;
            }
        }
        if (l == 2)
        {
            return true;
        }
        return false;
    }

    protected int getValenceSum(int atomIndex)
    {
        int j = neighbors[atomIndex].length;
        int valenceSum = 0;
        for (int k = 0; k < j; k++)
        {
            int l = neighbors[atomIndex][k];
            if (this.bondIndex[atomIndex][l] == -2)
            {
                valenceSum++;
            }
            else
            {
                valenceSum += mol.getBond(this.bondIndex[atomIndex][l]).getType();
            }
        }
        return valenceSum;
    }

    private int[] selectRingAtoms(int atomIndex, int ringIndex1)
    {
        for (int l = 0; l < neighborBuf.length; l++)
        {
            neighborBuf[l] = -1;
        }
        int n1, n2, n3, n4;
        boolean n1IsN, n2IsN, n3IsN, n4IsN;
        if (ringCount == 1)
        {
            int i = 0;
            while (!isAromatic(neighbors[atomIndex][i]))
            {
                i++;
            }
            n1 = neighbors[atomIndex][i];
            i = 0;
            while (neighbors[atomIndex][i] == n1 || !isAromatic(neighbors[atomIndex][i]))
            {
                i++;
            }
            n2 = neighbors[atomIndex][i];
            i = 0;
            while (neighbors[n1][i] == atomIndex || !isAromatic(neighbors[n1][i]))
            {
                i++;
            }
            n3 = neighbors[n1][i];
            i = 0;
            while (neighbors[n2][i] == atomIndex || !isAromatic(neighbors[n2][i]))
            {
                i++;
            }
            n4 = neighbors[n2][i];
        }
        else
        {
            int i = 0;
            while (!this.isAromatic(neighbors[atomIndex][i]) || !this.isInCurrentRing(neighbors[atomIndex][i]))
            {
                i++;
            }
            n1 = neighbors[atomIndex][i];
            i = 0;
            while (neighbors[atomIndex][i] == n1 || !this.isAromatic(neighbors[atomIndex][i])
                || !this.isInCurrentRing(neighbors[atomIndex][i]))
            {
                i++;
            }
            n2 = neighbors[atomIndex][i];
            i = 0;
            while (neighbors[n1][i] == atomIndex || !this.isAromatic(neighbors[n1][i])
                || !this.isInCurrentRing(neighbors[n1][i]))
            {
                i++;
            }
            n3 = neighbors[n1][i];
            i = 0;
            while (neighbors[n2][i] == atomIndex || !this.isAromatic(neighbors[n2][i])
                || !this.isInCurrentRing(neighbors[n2][i]))
            {
                i++;
            }
            n4 = neighbors[n2][i];
        }
        n3IsN = this.getSymbol(n3).equals("N");
        n4IsN = this.getSymbol(n4).equals("N");
        n1IsN = this.getSymbol(n1).equals("N");
        n2IsN = this.getSymbol(n2).equals("N");

        if (n3IsN & neighbors[n3].length == 3)
        {
            neighborBuf[0] = n1;
            neighborBuf[1] = n3;
        }
        else if (!n3IsN & neighbors[n3].length == 2)
        {
            neighborBuf[0] = n1;
            neighborBuf[1] = n3;
        }
        else if (n4IsN & neighbors[n4].length == 3)
        {
            neighborBuf[0] = n2;
            neighborBuf[1] = n4;
        }
        else if (!n4IsN & neighbors[n4].length == 2)
        {
            neighborBuf[0] = n2;
            neighborBuf[1] = n4;
        }
        else if (n1IsN & neighbors[n1].length == 3)
        {
            neighborBuf[0] = n1;
            neighborBuf[1] = n3;
            neighborBuf[2] = n2;
        }
        else if (!n1IsN & neighbors[n1].length == 2)
        {
            neighborBuf[0] = n1;
            neighborBuf[1] = n3;
            neighborBuf[2] = n2;
        }
        else if (n2IsN & neighbors[n2].length == 3)
        {
            neighborBuf[0] = n2;
            neighborBuf[1] = n4;
            neighborBuf[2] = n1;
        }
        else if (!n2IsN & neighbors[n2].length == 2)
        {
            neighborBuf[0] = n2;
            neighborBuf[1] = n4;
            neighborBuf[2] = n1;
        }
        return this.neighborBuf;
    }

    private boolean isInCurrentRing(int atomIndex)
    {
        for (int i = 0; i < ringCount; i++)
        {
            for (int j = 0; j < aromRings[i].length; j++)
            {
                if (aromRings[i][j] == atomIndex && i == this.ringIndex)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private int[] selectRingAtomsAlt(int atomIndex, int ringIndex1, boolean forced)
    {
        for (int l = 0; l < neighborBuf.length; l++)
        {
            neighborBuf[l] = -1;
        }
        if (!forced)
        {
            if (hasHeteroInRing(ringIndex1))
            {
                fillRingAtoms(ringIndex1, atomIndex);
            }
            else if (isInSpecialRing(atomIndex))
            {
                collectAromaticChain(atomIndex, 7);
                int rows = 0;
                for (int l = 0; l < neighborBuf.length; l += 7)
                {
                    int j = 2 * rows + 1;
                    neighborBuf[l] = pathBuf[j][0];
                    neighborBuf[l + 1] = pathBuf[j][1];
                    neighborBuf[l + 2] = pathBuf[j][2];
                    neighborBuf[l + 3] = pathBuf[j][3];
                    neighborBuf[l + 4] = pathBuf[j][4];
                    neighborBuf[l + 5] = pathBuf[j][5];
                    neighborBuf[l + 6] = pathBuf[j][6];
                    rows++;
                }
            }
            else
            {
                fillRingAtoms(ringIndex1, atomIndex);
            }
        }
        else
        {
            fillRingAtoms(ringIndex1, atomIndex);
        }
        return this.neighborBuf;
    }

    private void fillRingAtoms(int ringIndex1, int atomIndex)
    {
        int n1 = neighbors[atomIndex][0];
        int n2 = neighbors[atomIndex][1];
        int n3 = neighbors[atomIndex][2];
        int index;
        for (int l = 0; l < aromRings[ringIndex1].length; l++)
        {
            index = aromRings[ringIndex1][l];
            if (index == n1)
            {
                if (neighborBuf[0] == -1)
                {
                    neighborBuf[0] = n1;
                }
                else
                {
                    neighborBuf[1] = n1;
                }
            }
            else if (index == n2)
            {
                if (neighborBuf[0] == -1)
                {
                    neighborBuf[0] = n2;
                }
                else
                {
                    neighborBuf[1] = n2;
                }
            }
            else if (index == n3)
            {
                if (neighborBuf[0] == -1)
                {
                    neighborBuf[0] = n3;
                }
                else
                {
                    neighborBuf[1] = n3;
                }
            }
        }
        boolean clear = false;
        for (int l = 0; l < aromRings[ringIndex1].length && !clear; l++)
        {
            index = aromRings[ringIndex1][l];
            clear = true;
            for (int l1 = 0; l1 < neighbors[index].length; l1++)
            {
                if (neighbors[index][l1] == neighborBuf[0])
                {
                    clear = false;
                }
                else if (neighbors[index][l1] == neighborBuf[1])
                {
                    clear = false;
                }
                else if (index == neighborBuf[0] || index == neighborBuf[1])
                {
                    clear = false;
                }
            }
            if (clear)
            {
                neighborBuf[2] = index;
            }
        }
    }

    private boolean isInSpecialRing(int atomIndex)
    {
        int j = ringCount - 1;
        boolean done = false;
        for (; j > -1 && !done; j--)
        {
            for (int k = 0; k < aromRings[j].length && !done; k++)
            {
                if (aromRings[j][k] == atomIndex)
                {
                    done = true;
                    if (hasHeteroInRing(j))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasHeteroInRing(int ringIndex1)
    {
        for (int l = 0; l < aromRings[ringIndex1].length; l++)
        {
            if (!this.getSymbol(aromRings[ringIndex1][l]).equals("C"))
            {
                return true;
            }
        }
        return false;
    }

    private void assignElementType(int atomIndex)
    {
        int neighborCount = neighbors[atomIndex].length;
        int valenceSum = this.getValenceSum(atomIndex);
        String symbol = getSymbol(atomIndex);
        if (symbol.equals("N"))
        {
            if (isAromatic(atomIndex))
            {
                if (neighborCount == 3)
                {
                    if (this.atoms[atomIndex].getCharge() == 1)
                    {
                        assignTypeWithValence(atomIndex, valenceSum, symbol);
                    }
                    else if (atomGroup[atomIndex] == this.groupCode1200)
                    {
                        assignTypeWithValence(atomIndex, valenceSum, symbol);
                    }
                    else
                    {
                        assignTypeSimple(atomIndex, symbol);
                    }
                }
                else if (this.atoms[atomIndex].getCharge() == -1)
                {
                    assignTypeSimple(atomIndex, symbol);
                }
                else
                {
                    assignTypeWithValence(atomIndex, valenceSum, symbol);
                }
            }
            else if (neighborCount < 3)
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
            else if (valenceSum == 5)
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
            else if (this.atomGroup[atomIndex] == this.groupCode1200)
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
            else
            {
                assignTypeSimple(atomIndex, symbol);
            }
        }
        else if (symbol.equals("C"))
        {
            if (neighborCount < 4)
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
            else
            {
                this.chargeType[atomIndex] = this.typeCode14;
            }
        }
        else if (symbol.equals("Si"))
        {
            assignTypeWithValence(atomIndex, valenceSum, symbol);
        }
        else if (symbol.equals("B"))
        {
            assignTypeWithValence(atomIndex, valenceSum, symbol);
        }
        else if (symbol.equals("P"))
        {
            if (valenceSum == 3)
            {
                assignTypeSimple(atomIndex, symbol);
            }
            else
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
        }
        else if (symbol.equals("As"))
        {
            assignTypeWithValence(atomIndex, valenceSum, symbol);
        }
        else if (symbol.equals("Mg"))
        {
            assignTypeWithValence(atomIndex, valenceSum, symbol);
        }
        else if (symbol.equals("Al"))
        {
            assignTypeWithValence(atomIndex, valenceSum, symbol);
        }
        else if (symbol.equals("Hg"))
        {
            assignTypeWithValence(atomIndex, valenceSum, symbol);
        }
        else if (symbol.equals("Be"))
        {
            assignTypeWithValence(atomIndex, valenceSum, symbol);
        }
        else if (symbol.equals("Na"))
        {
            assignTypeWithValence(atomIndex, valenceSum, symbol);
        }
        else if (symbol.equals("O"))
        {
            if (isAromatic(atomIndex))
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
            else if (neighborCount == 1)
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
            else if (neighborCount == 2 & valenceSum == 3)
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
            else
            {
                assignTypeSimple(atomIndex, symbol);
            }
        }
        else if (symbol.equals("S") || symbol.equals("Se"))
        {
            if (isAromatic(atomIndex))
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
            else if (neighborCount == valenceSum)
            {
                if (this.atoms[atomIndex].getCharge() == -1)
                {
                    assignTypeWithValence(atomIndex, valenceSum, symbol);
                }
                else
                {
                    assignTypeSimple(atomIndex, symbol);
                }
            }
            else
            {
                assignTypeWithValence(atomIndex, valenceSum, symbol);
            }
        }
        else if (symbol.equals("F"))
        {
            assignTypeSimple(atomIndex, symbol);
        }
        else if (symbol.equals("Cl"))
        {
            assignTypeSimple(atomIndex, symbol);
        }
        else if (symbol.equals("Br"))
        {
            assignTypeSimple(atomIndex, symbol);
        }
        else if (symbol.equals("I"))
        {
            assignTypeSimple(atomIndex, symbol);
        }
        else
        {
            assignTypeWithValence(atomIndex, valenceSum, symbol);
        }
    }

    protected void assignTypeSimple(int atomIndex, String symbol)
    {
        if (symbol.equals("O"))
        {
            this.chargeType[atomIndex] = this.typeCode12;
        }
        else if (symbol.equals("S") || symbol.equals("Se"))
        {
            this.chargeType[atomIndex] = this.typeCode13;
        }
        else if (symbol.equals("N"))
        {
            if (this.atomGroup[atomIndex] != this.groupCode500 && this.atomGroup[atomIndex] != this.groupCode700)
            {
                this.chargeType[atomIndex] = this.typeCode14;
            }
            else
            {
                this.chargeType[atomIndex] = this.typeCode20;
            }
        }
        else if (symbol.equals("P"))
        {
            this.chargeType[atomIndex] = 23;
        }
        else if (symbol.equals("F"))
        {
            this.chargeType[atomIndex] = this.typeCode15;
        }
        else if (symbol.equals("Cl"))
        {
            this.chargeType[atomIndex] = this.typeCode16;
        }
        else if (symbol.equals("Br"))
        {
            this.chargeType[atomIndex] = this.typeCode17;
        }
        else if (symbol.equals("I"))
        {
            this.chargeType[atomIndex] = this.typeCode18;
        }
    }

    private void assignTypeWithValence(int atomIndex, int valenceSum, String symbol)
    {
        int neighborCount = neighbors[atomIndex].length;
        this.chargeType[atomIndex] = 9;
        if (symbol.equals("O"))
        {
            int k = 0;
            if (this.atoms[atomIndex].getCharge() == -1)
            {
                k = 4;
            }
            this.chargeType[atomIndex] = k;
        }
        else if (symbol.equals("S") || symbol.equals("Se"))
        {
            if (neighborCount == 3)
            {
                this.chargeType[atomIndex] = 11;
            }
            else
            {
                this.chargeType[atomIndex] = 1;
            }
        }
        else if (symbol.equals("N"))
        {
            this.chargeType[atomIndex] = 2;
        }
        else if (symbol.equals("Si"))
        {
            this.chargeType[atomIndex] = 5;
        }
        else if (symbol.equals("C"))
        {
            if (this.atoms[atomIndex].getCharge() == 1)
            {
                this.chargeType[atomIndex] = 8;
            }
            else
            {
                this.chargeType[atomIndex] = 3;
            }
        }
        else if (symbol.equals("B"))
        {
            this.chargeType[atomIndex] = 6;
        }
        else if (symbol.equals("P"))
        {
            this.chargeType[atomIndex] = 7;
        }
        if (symbol.equals("As"))
        {
            this.chargeType[atomIndex] = 19;
        }
        else if (symbol.equals("Mg"))
        {
            this.chargeType[atomIndex] = 8;
        }
        else if (symbol.equals("Al"))
        {
            this.chargeType[atomIndex] = 9;
        }
        else if (symbol.equals("Hg"))
        {
            this.chargeType[atomIndex] = 9;
        }
        else if (symbol.equals("Na"))
        {
            this.chargeType[atomIndex] = 9;
        }
        else if (symbol.equals("Co"))
        {
            this.chargeType[atomIndex] = 9;
        }
        else if (symbol.equals("Be"))
        {
            this.chargeType[atomIndex] = 10;
        }
    }

    private double[] getElectronegParams(int atomIndex)
    {
        double value;
        double[] params = new double[] {0.0, 0.0};
        if (atomIndex >= atomCount)
        {
            int i = 0;
            value = this.charge[atomIndex];
            params[0] = elementParams1[i][0] + elementParams1[i][1] * value
                + elementParams1[i][2] * value * value;
            params[1] = 20.02;
        }
        else
        {
            int i = this.atomType[atomIndex];
            if (i == 0)
            {
                value = this.charge[atomIndex];
                params[0] = elementParams1[i][0] + elementParams1[i][1] * value
                    + elementParams1[i][2] * value * value;
                params[1] = 20.02;
            }
            else
            {
                value = this.baseCharge[atomIndex] + this.charge[atomIndex];
                params[0] = elementParams1[i][0] + elementParams1[i][1] * value
                    + elementParams1[i][2] * value * value;
                params[1] = elementParams1[i][0] + elementParams1[i][1] + elementParams1[i][2];
            }
        }
        return params;
    }

    /**
     * Evaluates the same quadratic on the bondParams row for the given type, at the atom's total
     * charge, with params[1] taken at q = 1. Example for row 0: q = 0 gives 10.09, and params[1] =
     * 10.09 + 11.73 + 2.87 = 24.69. A flagged atom uses a copy of the table with some rows
     * rewritten.
     */
    private double[] getBondParams(int type, int atomIndex)
    {
        double[] params = new double[] {0.0, 0.0};
        double value = this.baseCharge[atomIndex] + this.charge[atomIndex];
        double[] row = bondParams[type];
        if (this.ionFlag != null && this.ionFlag[atomIndex] == 1)
        {
            this.symbolParams = new double[bondParams.length][];
            for (int r = 0; r < bondParams.length; r++)
            {
                this.symbolParams[r] = bondParams[r].clone();
            }
            this.assignAtomSymbolParams(atomIndex);
            row = this.symbolParams[type];
        }
        params[0] = row[0] + row[1] * value + row[2] * value * value;
        params[1] = row[0] + row[1] + row[2];
        return params;
    }

    protected void assignAtomType(int i)
    {
        String symbol = getSymbol(i);
        atoms[i].getAtno();
        int n = neighbors[i].length;
        int valenceSum = this.getValenceSum(i);
        if (symbol.equals("H"))
        {
            this.atomType[i] = 0;
            if (n > 1)
            {
                this.hydrogenError = true;
            }
        }
        else if (symbol.equals("C"))
        {
            if (n == 4)
            {
                this.atomType[i] = 1;
            }
            else if (n == 3)
            {
                if (atoms[i].getCharge() == 1)
                {
                    this.atomType[i] = 1;
                }
                else
                {
                    this.atomType[i] = 2;
                }
            }
            else if (n == 2)
            {
                this.atomType[i] = 3;
            }
        }
        else if (symbol.equals("N"))
        {
            if (n == 4)
            {
                if (atomGroup[i] == groupCode1200)
                {
                    atomType[i] = 5;
                }
                else
                {
                    atomType[i] = 15;
                }
            }
            else if (n == 3)
            {
                if (isAromatic(i))
                {
                    int code;
                    if (atoms[i].getCharge() == 1)
                    {
                        code = 5;
                    }
                    else if (valenceSum == 10)
                    {
                        code = 5;
                    }
                    else
                    {
                        code = 14;
                    }
                    atomType[i] = code;
                }
                else if (valenceSum == 5)
                {
                    this.atomType[i] = 5;
                }
                else if (atoms[i].getCharge() == 1)
                {
                    this.atomType[i] = 5;
                }
                else if (atomGroup[i] == this.groupCode1200)
                {
                    this.atomType[i] = 5;
                }
                else
                {
                    this.atomType[i] = 4;
                }
            }
            else if (n == 2)
            {
                atomType[i] = 5;
            }
            else if (n == 1)
            {
                this.atomType[i] = 6;
            }
        }
        else if (symbol.equals("O"))
        {
            if (n == 2)
            {
                if (valenceSum == 3)
                {
                    this.atomType[i] = 7;
                }
                else
                {
                    this.atomType[i] = 7;
                }
            }
            else if (n == 1)
            {
                if (valenceSum == 1)
                {
                    this.atomType[i] = 16;
                }
                else if (this.markers[i] != -1)
                {
                    this.atomType[i] = 16;
                }
                else
                {
                    this.atomType[i] = 8;
                }
            }
        }
        else if (symbol.equals("F"))
        {
            this.atomType[i] = 9;
        }
        else if (symbol.equals("Cl"))
        {
            this.atomType[i] = 10;
        }
        else if (symbol.equals("Br"))
        {
            this.atomType[i] = 11;
        }
        else if (symbol.equals("I"))
        {
            this.atomType[i] = 12;
        }
        else if (symbol.equals("Si"))
        {
            if (n == 4)
            {
                this.atomType[i] = 17;
            }
            else if (n == 3)
            {
                this.atomType[i] = 18;
            }
            else if (n == 2)
            {
                this.atomType[i] = 19;
            }
        }
        else if (symbol.equals("B"))
        {
            if (n == 1)
            {
                this.atomType[i] = 23;
            }
            else if (n == 2)
            {
                if (!isAromatic(i))
                {
                    this.atomType[i] = 22;
                }
                else
                {
                    this.atomType[i] = 24;
                }
            }
            else if (n == 3)
            {
                this.atomType[i] = 21;
            }
            else
            {
                this.atomType[i] = 20;
            }
        }
        else if (symbol.equals("P"))
        {
            if (n == 1)
            {
                this.atomType[i] = 25;
            }
            else if (n == 2)
            {
                this.atomType[i] = 26;
            }
            else if (n == 3)
            {
                if (!isAromatic(i))
                {
                    this.atomType[i] = 28;
                }
            }
            else
            {
                this.atomType[i] = 27;
            }
        }
        else if (symbol.equals("Mg"))
        {
            if (n == 1)
            {
                this.atomType[i] = 30;
            }
            else if (n == 2)
            {
                this.atomType[i] = 29;
            }
            else
            {
                this.atomType[i] = 31;
            }
        }
        else if (symbol.equals("Al"))
        {
            if (n == 2)
            {
                this.atomType[i] = 32;
            }
            else
            {
                this.atomType[i] = 33;
            }
        }
        else if (symbol.equals("Be"))
        {
            if (n == 1)
            {
                this.atomType[i] = 34;
            }
            else if (n == 2)
            {
                this.atomType[i] = 35;
            }
        }
        else if (symbol.equals("S") || symbol.equals("Se"))
        {
            if (n == 3)
            {
                this.atomType[i] = 37;
            }
            else if (n == 1 || n == 4)
            {
                this.atomType[i] = 36;
            }
            else if (n == 2)
            {
                if (isAromatic(i))
                {
                    this.atomType[i] = 36;
                }
                else
                {
                    this.atomType[i] = 13;
                }
            }
        }
        else if (symbol.equals("As"))
        {
            if (n == 1)
            {
                this.atomType[i] = 38;
            }
            else if (n == 2)
            {
                this.atomType[i] = 39;
            }
            else if (n == 3)
            {
                if (!isAromatic(i))
                {
                    this.atomType[i] = 41;
                }
            }
            else
            {
                this.atomType[i] = 40;
            }
        }
        else if (symbol.equals("Se"))
        {
            this.atomType[i] = 42;
        }
        else if (symbol.equals("Hg"))
        {
            this.atomType[i] = 43;
        }
        else if (symbol.equals("Na"))
        {
            this.atomType[i] = 44;
        }
        else if (symbol.equals("Co"))
        {
            this.atomType[i] = 45;
        }
        else if (symbol.equals("Ca"))
        {
            this.atomType[i] = 46;
        }
        else if (symbol.equals("Bi"))
        {
            this.atomType[i] = 47;
        }
        else if (symbol.equals("Cd"))
        {
            this.atomType[i] = 48;
        }
        else if (symbol.equals("Fe"))
        {
            this.atomType[i] = 49;
        }
        else if (symbol.equals("Ag"))
        {
            this.atomType[i] = 50;
        }
        else if (symbol.equals("Pb"))
        {
            this.atomType[i] = 51;
        }
        else if (symbol.equals("K"))
        {
            this.atomType[i] = 52;
        }
        else if (symbol.equals("Ba"))
        {
            this.atomType[i] = 53;
        }
        else if (symbol.equals("Sr"))
        {
            this.atomType[i] = 54;
        }
        else if (symbol.equals("Zn"))
        {
            this.atomType[i] = 55;
        }
        else if (symbol.equals("Ni"))
        {
            this.atomType[i] = 56;
        }
        else if (symbol.equals("Tl"))
        {
            this.atomType[i] = 57;
        }
        else if (symbol.equals("Sb"))
        {
            this.atomType[i] = 58;
        }
        else if (symbol.equals("Cu"))
        {
            this.atomType[i] = 59;
        }
        else if (symbol.equals("Mn"))
        {
            this.atomType[i] = 60;
        }
        else if (symbol.equals("Au"))
        {
            this.atomType[i] = 61;
        }
        else if (symbol.equals("Cr"))
        {
            this.atomType[i] = 62;
        }
        else if (symbol.equals("Pt"))
        {
            this.atomType[i] = 63;
        }
        else
        {
            this.atomType[i] = 64;
        }
    }

    public double[] getAtomParams(int i)
    {
        double[] elrad = new double[] {0.314, 1.294, 1.428, 1.8, 1.393, 1.435, 1.262, 1.22, 1.304, 1.29, 1.216,
            1.099, 1.046, 1.42, 3.077, 4.82, 3.0, 2.496, 2.982, 2.967, 1.8, 4.0, 3.5, 1.046};
        String symbol = getSymbol(i);
        double[] params = new double[] {0.0, 0.0, 0.0};
        int n = neighbors[i].length;
        int atno;
        if (i < atomCount)
        {
            atno = atoms[i].getAtno();
        }
        else
        {
            atno = 1;
        }
        params[1] = atno;
        if (symbol.equals("H"))
        {
            params[0] = elrad[0];
            params[2] = 0.394384 / atno;
            return params;
        }
        if (symbol.equals("C"))
        {
            switch (n)
            {
                case 2 :
                    params[0] = (1.0 + 3.0 * (-0.1234 - this.getTotalCharge(i))) * elrad[4];
                    params[2] = 4.0 * params[0] * params[0] / atno;
                    return params;
                case 3 :
                    if (isAromatic(i))
                    {
                        params[0] = (1.0 + 3.0 * (-0.0622 - this.getTotalCharge(i))) * elrad[2];
                        if (this.isAromatic(neighbors[i][0]) & this.isAromatic(neighbors[i][1])
                            & this.isAromatic(neighbors[i][2]))
                        {
                            params[0] = elrad[3];
                        }
                    }
                    else
                    {
                        params[0] = elrad[2];
                    }
                    params[2] = 4.0 * params[0] * params[0] / atno;
                    return params;
                case 4 :
                    params[0] = elrad[1];
                    params[2] = 6.697744 / atno;
                    return params;
                default :
                    break;
            }
        }
        else
        {
            if (symbol.equals("F"))
            {
                params[0] = (1.0 + 3.0 * (-0.2545 - this.getTotalCharge(i))) * elrad[12];
                params[2] = 4.0 * params[0] * params[0] / atno;
                return params;
            }
            if (symbol.equals("Cl"))
            {
                params[0] = (1.0 + 3.0 * (-0.1303 - this.getTotalCharge(i))) * elrad[13];
                params[2] = 4.0 * params[0] * params[0] / atno;
                return params;
            }
            if (symbol.equals("Br"))
            {
                params[0] = (1.0 + 3.0 * (-0.0964 - this.getTotalCharge(i))) * elrad[14];
                params[2] = 4.0 * params[0] * params[0] / atno;
                return params;
            }
            if (symbol.equals("I"))
            {
                params[0] = (1.0 + 3.0 * (-0.09 - this.getTotalCharge(i))) * elrad[15];
                params[2] = 4.0 * params[0] * params[0] / atno;
                return params;
            }
            if (symbol.equals("P"))
            {
                params[0] = elrad[16];
                params[2] = 36.0 / atno;
                return params;
            }
        }
        if (symbol.equals("O"))
        {
            int index;
            switch (n)
            {
                case 1 :
                    if (this.atoms[i].getCharge() == -1)
                    {
                        index = 20;
                    }
                    else
                    {
                        index = 10;
                    }
                    params[0] = elrad[index];
                    params[2] = 4.0 * params[0] * params[0] / atno;
                    return params;
                case 2 :
                    if (isAromatic(i))
                    {
                        index = 11;
                    }
                    else
                    {
                        index = 9;
                    }
                    params[0] = elrad[index];
                    params[2] = 4.0 * params[0] * params[0] / atno;
                    return params;
                default :
                    break;
            }
        }
        else
        {
            if (symbol.equals("N"))
            {
                switch (n)
                {
                    case 1 :
                        params[0] = elrad[8];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    case 2 :
                        params[0] = elrad[6];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    case 3 :
                    {
                        int index;
                        if (isAromatic(i))
                        {
                            index = 7;
                        }
                        else if (atomGroup[i] != this.groupCode1300 && atomGroup[i] != this.groupCode100)
                        {
                            index = 5;
                        }
                        else
                        {
                            index = 12;
                        }
                        params[0] = elrad[index];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    }
                    case 4 :
                        params[0] = 0.2;
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    default :
                        params[0] = elrad[5];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                }
            }
            if (symbol.equals("S") || symbol.equals("Se"))
            {
                switch (n)
                {
                    case 1 :
                        params[0] = elrad[19];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    case 2 :
                        if (this.isAromatic(i))
                        {
                            params[0] = (1.0 + 5.0 * (-0.231 - this.getTotalCharge(i))) * elrad[18];
                            params[2] = 4.0 * params[0] * params[0] / atno;
                        }
                        else
                        {
                            params[0] = (1.0 + 1.0 * (-0.1968 - this.getTotalCharge(i))) * elrad[17];
                            params[2] = 4.0 * params[0] * params[0] / atno;
                        }
                        return params;
                    default :
                        break;
                }
            }
        }
        if (params[0] == 0.0)
        {
            params[0] = 0.5 * (0.1493 * atno + 0.713);
        }
        params[2] = 4.0 * params[0] * params[0] / atno;
        return params;
    }

    private void classifyGroups()
    {
        int groupCount = 0;
        this.groupCenter = new int[atomCount];
        this.inFunctionalGroup = new boolean[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            this.atomGroup[i] = -1;
            this.groupId[i] = -1;
            this.subType[i] = -1;
            this.groupStatus[i] = -1;
        }
        // nitrogen neighbours of the centre atom and their kind
        int[] nitrogens = {-1, -1, -1, -1, -1, -1};
        int[] nitrogenKinds = {-1, -1, -1, -1, -1, -1};
        // chalcogen neighbours of the centre atom bound to two heavy atoms
        int[] etherAtoms = {-1, -1, -1, -1, -1, -1};
        int aromaticMark = 1;
        int plainMark = 2;
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++)
        {
            if (neighbors[atomIndex].length == 1 && atoms[atomIndex].getCharge() != -1)
            {
                String symbol = getSymbol(atomIndex);
                int center = neighbors[atomIndex][0];
                boolean aromaticN = false;
                boolean etherFound = false;
                boolean chalcogen = false;
                boolean hydroxyFound = false;
                boolean nitrogenFound = false;
                boolean nitrogenCenter = false;
                boolean singleTerminal = false;
                boolean terminalN = false;
                boolean secondTerminal = false;
                boolean halogen = false;
                int etherAtom = -1;
                int hydroxyAtom = -1;
                int secondTerminalAtom = -1;
                int nCount = 0;
                int carbonAtom = -1;
                int etherCount = 0;
                for (int k = 0; k < 6; k++)
                {
                    nitrogenKinds[k] = -1;
                    nitrogens[k] = -1;
                    etherAtoms[k] = -1;
                }
                if (!symbol.equals("H") && center < atomCount)
                {
                    if (symbol.equals("O") || symbol.equals("S"))
                    {
                        if (getSymbol(center).equals("N"))
                        {
                            nitrogenCenter = true;
                        }
                        chalcogen = true;
                        for (int k = 0; k < neighbors[center].length; k++)
                        {
                            int neighbor = neighbors[center][k];
                            if (neighbor != atomIndex && neighbor < atomCount)
                            {
                                String neighborSymbol = getSymbol(neighbor);
                                if (!neighborSymbol.equals("O") && !neighborSymbol.equals("S"))
                                {
                                    if (neighborSymbol.equals("N"))
                                    {
                                        if (neighbors[neighbor].length == 3 && atoms[neighbor].getCharge() != 1)
                                        {
                                            nitrogenFound = true;
                                            nitrogens[nCount] = neighbor;
                                            nitrogenKinds[nCount] = plainMark;
                                            for (int l = 0; l < neighbors[neighbor].length; l++)
                                            {
                                                if (isAromatic(neighbors[neighbor][l]))
                                                {
                                                    aromaticN = true;
                                                    nitrogenKinds[nCount] = aromaticMark;
                                                }
                                            }
                                            nCount++;
                                        }
                                    }
                                    else if (neighborSymbol.equals("C"))
                                    {
                                        carbonAtom = neighbor;
                                    }
                                }
                                else if (neighbors[neighbor].length == 2)
                                {
                                    int kind = classifyBondedPair(neighbor);
                                    if (kind == this.groupCode900)
                                    {
                                        hydroxyAtom = neighbor;
                                        hydroxyFound = true;
                                    }
                                    else if (kind == this.groupCode1000)
                                    {
                                        etherAtom = neighbor;
                                        etherFound = true;
                                        etherAtoms[etherCount] = etherAtom;
                                        etherCount++;
                                    }
                                }
                                else if (neighbors[neighbor].length == 1)
                                {
                                    int neighborCharge = atoms[neighbor].getCharge();
                                    if (neighborCharge == 0)
                                    {
                                        secondTerminal = true;
                                        secondTerminalAtom = neighbor;
                                    }
                                    else if (neighborCharge > 0)
                                    {
                                        secondTerminal = true;
                                        secondTerminalAtom = neighbor;
                                    }
                                }
                            }
                        }
                    }
                    else if (symbol.equals("N"))
                    {
                        terminalN = true;
                    }
                    else if (symbol.equals("F") || symbol.equals("Cl") || symbol.equals("Br") || symbol.equals("I"))
                    {
                        halogen = true;
                    }
                }
                if (nitrogenCenter)
                {
                    singleTerminal = hasEtherNeighbor(center);
                }
                if (nitrogenFound && secondTerminal)
                {
                    atomGroup[atomIndex] = this.groupCode800;
                    groupId[atomIndex] = groupCount;
                    atomGroup[center] = this.groupCode800;
                    groupId[center] = groupCount;
                    atomGroup[secondTerminalAtom] = this.groupCode800;
                    groupId[secondTerminalAtom] = groupCount;
                    int n0 = nitrogens[0];
                    atomGroup[n0] = this.groupCode800;
                    groupId[n0] = groupCount;
                    groupCount++;
                }
                else if (nitrogenFound && (etherFound || hydroxyFound) && !aromaticN)
                {
                    atomGroup[atomIndex] = this.groupCode600;
                    groupId[atomIndex] = groupCount;
                    subType[atomIndex] = 16;
                    int linked = etherFound ? etherAtom : hydroxyAtom;
                    atomGroup[linked] = this.groupCode600;
                    groupId[linked] = groupCount;
                    subType[linked] = 16;
                    int n0 = nitrogens[0];
                    atomGroup[n0] = this.groupCode600;
                    groupId[n0] = groupCount;
                    subType[n0] = 16;
                    atomGroup[center] = this.groupCode600;
                    groupId[center] = groupCount;
                    subType[center] = 16;
                    groupCount++;
                }
                else if (nitrogenFound && (etherFound || hydroxyFound) && aromaticN)
                {
                    atomGroup[atomIndex] = this.groupCode700;
                    groupId[atomIndex] = groupCount;
                    subType[atomIndex] = 15;
                    int linked = etherFound ? etherAtom : hydroxyAtom;
                    atomGroup[linked] = this.groupCode700;
                    groupId[linked] = groupCount;
                    subType[linked] = 15;
                    int n0 = nitrogens[0];
                    atomGroup[n0] = this.groupCode700;
                    groupId[n0] = groupCount;
                    subType[n0] = 15;
                    atomGroup[center] = this.groupCode700;
                    groupId[center] = groupCount;
                    subType[center] = 15;
                    groupCount++;
                }
                else if (nitrogenFound && aromaticN && nCount == 1)
                {
                    int type = getSymbol(atomIndex).equals("O") ? 13 : 11;
                    atomGroup[atomIndex] = this.groupCode500;
                    atomGroup[nitrogens[0]] = this.groupCode500;
                    atomGroup[center] = this.groupCode500;
                    int[] group = findGroupPartners(atomIndex, nitrogens, center);
                    if (group[0] == -1)
                    {
                        groupId[atomIndex] = groupCount;
                        groupId[nitrogens[0]] = groupCount;
                        groupId[center] = groupCount;
                        subType[atomIndex] = type;
                        subType[nitrogens[0]] = type;
                        subType[center] = type;
                        groupStatus[atomIndex] = this.statusCode409;
                        groupStatus[nitrogens[0]] = this.statusCode409;
                        groupStatus[center] = this.statusCode409;
                        groupCount++;
                    }
                    else if (group[0] == this.statusCode409)
                    {
                        for (int k = 0; k < atomCount; k++)
                        {
                            if (groupId[k] == group[2])
                            {
                                subType[k] = type;
                                groupStatus[k] = this.statusCode410;
                            }
                        }
                        groupStatus[atomIndex] = this.statusCode410;
                        groupStatus[nitrogens[0]] = this.statusCode410;
                        groupStatus[center] = this.statusCode410;
                        subType[atomIndex] = group[1];
                        subType[nitrogens[0]] = group[1];
                        subType[center] = group[1];
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[center] = group[2];
                    }
                    else if (group[0] == this.statusCode410)
                    {
                        groupStatus[atomIndex] = group[0];
                        groupStatus[nitrogens[0]] = group[0];
                        groupStatus[center] = group[0];
                        subType[atomIndex] = group[1];
                        subType[nitrogens[0]] = group[1];
                        subType[center] = group[1];
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[center] = group[2];
                    }
                    else if (group[0] == this.statusCode411)
                    {
                        for (int k = 0; k < atomCount; k++)
                        {
                            if (groupId[k] == group[2])
                            {
                                subType[k] = type;
                                groupStatus[k] = this.statusCode410;
                            }
                        }
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[center] = group[2];
                        subType[atomIndex] = type;
                        subType[nitrogens[0]] = type;
                        subType[center] = type;
                        groupStatus[atomIndex] = this.statusCode410;
                        groupStatus[nitrogens[0]] = this.statusCode410;
                        groupStatus[center] = this.statusCode410;
                    }
                }
                else if (nitrogenFound && aromaticN && nCount == 2)
                {
                    int type = getSymbol(atomIndex).equals("O") ? 10 : 12;
                    atomGroup[atomIndex] = this.groupCode500;
                    atomGroup[center] = this.groupCode500;
                    atomGroup[nitrogens[0]] = nitrogenKinds[0] == aromaticMark ? this.groupCode500 : this.groupCode200;
                    atomGroup[nitrogens[1]] = nitrogenKinds[1] == aromaticMark ? this.groupCode500 : this.groupCode200;
                    int[] group = findGroupPartners(atomIndex, nitrogens, center);
                    if (group[0] == -1)
                    {
                        groupId[atomIndex] = groupCount;
                        groupId[nitrogens[0]] = groupCount;
                        groupId[nitrogens[1]] = groupCount;
                        groupId[center] = groupCount;
                        subType[atomIndex] = type;
                        subType[nitrogens[0]] = type;
                        subType[nitrogens[1]] = type;
                        subType[center] = type;
                        groupStatus[atomIndex] = this.statusCode411;
                        groupStatus[nitrogens[0]] = this.statusCode411;
                        groupStatus[nitrogens[1]] = this.statusCode411;
                        groupStatus[center] = this.statusCode411;
                        groupCount++;
                    }
                    else if (group[0] != this.statusCode410 && group[0] != this.statusCode409)
                    {
                        if (group[0] == this.statusCode411)
                        {
                            for (int k = 0; k < atomCount; k++)
                            {
                                if (groupId[k] == group[2])
                                {
                                    subType[k] = type;
                                    groupStatus[k] = this.statusCode409;
                                }
                            }
                            groupId[atomIndex] = group[2];
                            groupId[nitrogens[0]] = group[2];
                            groupId[nitrogens[1]] = group[2];
                            groupId[center] = group[2];
                            subType[atomIndex] = type;
                            subType[nitrogens[0]] = type;
                            subType[nitrogens[1]] = type;
                            subType[center] = type;
                            groupStatus[atomIndex] = this.statusCode409;
                            groupStatus[nitrogens[0]] = this.statusCode409;
                            groupStatus[nitrogens[1]] = this.statusCode409;
                            groupStatus[center] = this.statusCode409;
                        }
                    }
                    else
                    {
                        if (group[0] == this.statusCode409)
                        {
                            for (int k = 0; k < atomCount; k++)
                            {
                                if (groupId[k] == group[2])
                                {
                                    subType[k] = type;
                                    groupStatus[k] = this.statusCode410;
                                }
                            }
                        }
                        groupStatus[atomIndex] = this.statusCode410;
                        groupStatus[nitrogens[0]] = this.statusCode410;
                        groupStatus[nitrogens[1]] = this.statusCode410;
                        groupStatus[center] = this.statusCode410;
                        subType[atomIndex] = group[1];
                        subType[nitrogens[0]] = group[1];
                        subType[nitrogens[1]] = group[1];
                        subType[center] = group[1];
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[nitrogens[1]] = group[2];
                        groupId[center] = group[2];
                    }
                }
                else if (nitrogenFound && chalcogen && nCount == 1 && !nitrogenCenter)
                {
                    int type = getSymbol(atomIndex).equals("O") ? 13 : 11;
                    atomGroup[atomIndex] = this.groupCode200;
                    atomGroup[nitrogens[0]] = this.groupCode200;
                    atomGroup[center] = this.groupCode200;
                    int[] group = findGroupPartners(atomIndex, nitrogens, center);
                    if (group[0] == -1)
                    {
                        groupId[atomIndex] = groupCount;
                        groupId[nitrogens[0]] = groupCount;
                        groupId[center] = groupCount;
                        subType[atomIndex] = type;
                        subType[nitrogens[0]] = type;
                        subType[center] = type;
                        groupStatus[atomIndex] = this.statusCode409;
                        groupStatus[nitrogens[0]] = this.statusCode409;
                        groupStatus[center] = this.statusCode409;
                        groupCount++;
                    }
                    else if (group[0] == this.statusCode409)
                    {
                        for (int k = 0; k < atomCount; k++)
                        {
                            if (groupId[k] == group[2])
                            {
                                subType[k] = type;
                                groupStatus[k] = this.statusCode410;
                            }
                        }
                        groupStatus[atomIndex] = this.statusCode410;
                        groupStatus[nitrogens[0]] = this.statusCode410;
                        groupStatus[center] = this.statusCode410;
                        subType[atomIndex] = group[1];
                        subType[nitrogens[0]] = group[1];
                        subType[center] = group[1];
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[center] = group[2];
                    }
                    else if (group[0] == this.statusCode410)
                    {
                        groupStatus[atomIndex] = group[0];
                        groupStatus[nitrogens[0]] = group[0];
                        groupStatus[center] = group[0];
                        subType[atomIndex] = group[1];
                        subType[nitrogens[0]] = group[1];
                        subType[center] = group[1];
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[center] = group[2];
                    }
                    else if (group[0] == this.statusCode411)
                    {
                        for (int k = 0; k < atomCount; k++)
                        {
                            if (groupId[k] == group[2])
                            {
                                subType[k] = type;
                                groupStatus[k] = this.statusCode410;
                            }
                        }
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[center] = group[2];
                        subType[atomIndex] = type;
                        subType[nitrogens[0]] = type;
                        subType[center] = type;
                        groupStatus[atomIndex] = this.statusCode410;
                        groupStatus[nitrogens[0]] = this.statusCode410;
                        groupStatus[center] = this.statusCode410;
                    }
                }
                else if (nitrogenFound && chalcogen && nCount == 2 && !nitrogenCenter)
                {
                    int type = getSymbol(atomIndex).equals("O") ? 13 : 11;
                    atomGroup[atomIndex] = this.groupCode200;
                    atomGroup[nitrogens[0]] = this.groupCode200;
                    atomGroup[nitrogens[1]] = this.groupCode200;
                    atomGroup[center] = this.groupCode200;
                    int[] group = findGroupPartners(atomIndex, nitrogens, center);
                    if (group[0] == -1)
                    {
                        groupId[atomIndex] = groupCount;
                        groupId[nitrogens[0]] = groupCount;
                        groupId[nitrogens[1]] = groupCount;
                        groupId[center] = groupCount;
                        subType[atomIndex] = type;
                        subType[nitrogens[0]] = type;
                        subType[nitrogens[1]] = type;
                        subType[center] = type;
                        groupStatus[atomIndex] = this.statusCode409;
                        groupStatus[nitrogens[0]] = this.statusCode409;
                        groupStatus[nitrogens[1]] = this.statusCode409;
                        groupStatus[center] = this.statusCode409;
                        groupCount++;
                    }
                    else if (group[0] == this.statusCode409)
                    {
                        for (int k = 0; k < atomCount; k++)
                        {
                            if (groupId[k] == group[2])
                            {
                                subType[k] = type;
                                groupStatus[k] = this.statusCode410;
                            }
                        }
                        groupStatus[atomIndex] = this.statusCode410;
                        groupStatus[nitrogens[0]] = this.statusCode410;
                        groupStatus[nitrogens[1]] = this.statusCode410;
                        groupStatus[center] = this.statusCode410;
                        subType[atomIndex] = group[1];
                        subType[nitrogens[0]] = group[1];
                        subType[nitrogens[1]] = group[1];
                        subType[center] = group[1];
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[nitrogens[1]] = group[2];
                        groupId[center] = group[2];
                    }
                    else if (group[0] == this.statusCode410)
                    {
                        groupStatus[atomIndex] = group[0];
                        groupStatus[nitrogens[0]] = group[0];
                        groupStatus[nitrogens[1]] = group[0];
                        groupStatus[center] = group[0];
                        subType[atomIndex] = group[1];
                        subType[nitrogens[0]] = group[1];
                        subType[nitrogens[1]] = group[1];
                        subType[center] = group[1];
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[nitrogens[1]] = group[2];
                        groupId[center] = group[2];
                    }
                    else if (group[0] == this.statusCode411)
                    {
                        for (int k = 0; k < atomCount; k++)
                        {
                            if (groupId[k] == group[2])
                            {
                                subType[k] = type;
                                groupStatus[k] = this.statusCode410;
                            }
                        }
                        groupId[atomIndex] = group[2];
                        groupId[nitrogens[0]] = group[2];
                        groupId[nitrogens[1]] = group[2];
                        groupId[center] = group[2];
                        subType[atomIndex] = type;
                        subType[nitrogens[0]] = type;
                        subType[nitrogens[1]] = type;
                        subType[center] = type;
                        groupStatus[atomIndex] = this.statusCode410;
                        groupStatus[nitrogens[0]] = this.statusCode410;
                        groupStatus[nitrogens[1]] = this.statusCode410;
                        groupStatus[center] = this.statusCode410;
                    }
                }
                else if (hydroxyFound && singleTerminal)
                {
                    atomGroup[atomIndex] = this.groupCode300;
                    groupId[atomIndex] = groupCount;
                    atomGroup[hydroxyAtom] = this.groupCode300;
                    groupId[hydroxyAtom] = groupCount;
                    atomGroup[center] = this.groupCode300;
                    groupId[center] = groupCount;
                    groupCount++;
                }
                else if (etherFound && singleTerminal)
                {
                    atomGroup[atomIndex] = 2;
                    groupId[atomIndex] = groupCount;
                    subType[atomIndex] = 14;
                    atomGroup[etherAtom] = 2;
                    groupId[etherAtom] = groupCount;
                    subType[etherAtom] = 14;
                    atomGroup[center] = 2;
                    groupId[center] = groupCount;
                    subType[center] = 14;
                    hasConjugated = true;
                    groupCount++;
                }
                else if (singleTerminal)
                {
                    atomGroup[atomIndex] = this.groupCode1200;
                    groupId[atomIndex] = groupCount;
                    atomGroup[center] = this.groupCode1200;
                    groupId[center] = groupCount;
                    groupCount++;
                }
                else if (nitrogenCenter)
                {
                    int code = this.groupCode100;
                    if (carbonAtom != -1 && isAromatic(carbonAtom))
                    {
                        code = this.groupCode1300;
                    }
                    atomGroup[atomIndex] = code;
                    groupId[atomIndex] = groupCount;
                    atomGroup[center] = code;
                    groupId[center] = groupCount;
                    atomGroup[secondTerminalAtom] = code;
                    groupId[secondTerminalAtom] = groupCount;
                    hasOxyNitro = true;
                    groupCount++;
                }
                else if (terminalN)
                {
                    atomGroup[atomIndex] = this.groupCode400;
                    groupId[atomIndex] = groupCount;
                    atomGroup[center] = this.groupCode400;
                    groupId[center] = groupCount;
                    hasAmideN = true;
                    groupCount++;
                }
                else if (etherFound && chalcogen)
                {
                    int k = 0;
                    if (secondTerminal)
                    {
                        int status;
                        if (getSymbol(center).equals("S"))
                        {
                            status = 19;
                        }
                        else
                        {
                            status = 20;
                        }
                        atomGroup[atomIndex] = 2;
                        groupId[atomIndex] = groupCount;
                        subType[atomIndex] = status;
                        atomGroup[center] = 2;
                        groupId[center] = groupCount;
                        subType[center] = status;
                        for (; etherAtoms[k] != -1 && k < 6; k++)
                        {
                            atomGroup[etherAtoms[k]] = 2;
                            groupId[etherAtoms[k]] = groupCount;
                            subType[etherAtoms[k]] = status;
                        }
                    }
                    else
                    {
                        atomGroup[atomIndex] = 2;
                        groupId[atomIndex] = groupCount;
                        atomGroup[etherAtom] = 2;
                        groupId[etherAtom] = groupCount;
                        atomGroup[center] = 2;
                        groupId[center] = groupCount;
                        if (getSymbol(atomIndex).equals("S"))
                        {
                            subType[atomIndex] = 22;
                            subType[etherAtom] = 22;
                            subType[center] = 22;
                        }
                        else
                        {
                            subType[atomIndex] = 14;
                            subType[etherAtom] = 14;
                            subType[center] = 14;
                        }
                    }
                    hasConjugated = true;
                    groupCount++;
                }
                else if (hydroxyFound && chalcogen)
                {
                    atomGroup[atomIndex] = this.groupCode300;
                    groupId[atomIndex] = groupCount;
                    subType[atomIndex] = 17;
                    atomGroup[hydroxyAtom] = this.groupCode300;
                    groupId[hydroxyAtom] = groupCount;
                    subType[hydroxyAtom] = 17;
                    atomGroup[center] = this.groupCode300;
                    groupId[center] = groupCount;
                    subType[center] = 17;
                    groupCount++;
                }
                else if (chalcogen)
                {
                    int status;
                    if (getSymbol(atomIndex).equals("O"))
                    {
                        status = 21;
                    }
                    else
                    {
                        status = 18;
                    }
                    atomGroup[atomIndex] = 1;
                    atomGroup[center] = 1;
                    groupId[center] = groupCount;
                    groupId[atomIndex] = groupCount;
                    subType[atomIndex] = status;
                    subType[center] = status;
                    hasCarbonylLike = true;
                    groupCount++;
                }
                if (halogen)
                {
                    atomGroup[atomIndex] = this.groupCode1400;
                    groupId[atomIndex] = groupCount;
                    groupCount++;
                }
                // A group built on this terminal atom is centred on its neighbour when the
                // neighbour joined it, otherwise on the atom itself.
                if (groupId[atomIndex] != -1)
                {
                    groupCenter[groupId[atomIndex]] = (center < atomCount
                        && groupId[center] == groupId[atomIndex]) ? center : atomIndex;
                }
            }
            else if (neighbors[atomIndex].length == 2 && atomGroup[atomIndex] == -1)
            {
                String symbol = getSymbol(atomIndex);
                if (symbol.equals("S") || symbol.equals("O"))
                {
                    if (atoms[atomIndex].getCharge() == 1)
                    {
                        int nitrogen = this.findNitrogenNeighbor(atomIndex);
                        if (nitrogen != -1)
                        {
                            atomGroup[atomIndex] = this.groupCode1200;
                            groupId[atomIndex] = groupCount;
                            atomGroup[nitrogen] = this.groupCode1200;
                            groupId[nitrogen] = groupCount;
                            groupCount++;
                        }
                    }
                    else
                    {
                        atomGroup[atomIndex] = this.classifyBondedPair(atomIndex);
                        groupId[atomIndex] = groupCount;
                        if (atomGroup[atomIndex] == this.groupCode1000)
                        {
                            this.hasEther = true;
                            if (isBothAromatic(atomIndex))
                            {
                                atomGroup[atomIndex] = this.groupCode1100;
                                groupId[atomIndex] = groupCount;
                            }
                        }
                        groupCount++;
                    }
                    if (groupId[atomIndex] != -1)
                    {
                        groupCenter[groupId[atomIndex]] = atomIndex;
                    }
                }
            }
        }
        for (int i = 0; i < atomCount; i++)
        {
            inFunctionalGroup[i] = groupId[i] != -1;
        }
        this.propagateGroup();
    }

    /**
     * Returns the atom at the centre of the group that atom i belongs to; i must be in a group
     * (inFunctionalGroup).
     */
    public int getGroupCenter(int i)
    {
        return groupCenter[groupId[i]];
    }

    /**
     * Returns the group code (atomGroup) of atom i.
     */
    public int getAtomType(int i)
    {
        return atomGroup[i];
    }

    private void propagateGroup()
    {
        for (int i = 0; i < atomCount; i++)
        {
            if (this.atomGroup[i] == this.groupCode900)
            {
                for (int j = 0; j < neighbors[i].length; j++)
                {
                    int k = neighbors[i][j];
                    if (k < atomCount && (this.atomGroup[k] == 1
                        || this.atomGroup[k] == this.groupCode300
                        || this.atomGroup[k] == this.groupCode1200))
                    {
                        atomGroup[i] = atomGroup[k];
                    }
                }
            }
        }
    }

    private int[] findGroupPartners(int atomIndex, int[] list, int n2)
    {
        int[] group = new int[] {-1, -1, -1};
        if (groupStatus[atomIndex] != -1)
        {
            group[0] = this.groupStatus[atomIndex];
            group[1] = this.subType[atomIndex];
            group[2] = this.groupId[atomIndex];
            return group;
        }
        if (list[0] != -1 && this.groupStatus[list[0]] != -1)
        {
            group[0] = this.groupStatus[list[0]];
            group[1] = this.subType[list[0]];
            group[2] = this.groupId[list[0]];
            return group;
        }
        if (list[1] != -1 && this.groupStatus[list[1]] != -1)
        {
            group[0] = this.groupStatus[list[1]];
            group[1] = this.subType[list[1]];
            group[2] = this.groupId[list[1]];
            return group;
        }
        if (this.groupStatus[atomIndex] != n2)
        {
            group[0] = this.groupStatus[n2];
            group[1] = this.subType[n2];
            group[2] = this.groupId[n2];
            return group;
        }
        return group;
    }

    private int findNitrogenNeighbor(int atomIndex)
    {
        String symbol1 = "";
        String symbol2 = "";
        if (neighbors[atomIndex][0] < atomCount)
        {
            symbol1 = this.getSymbol(neighbors[atomIndex][0]);
        }
        if (neighbors[atomIndex][1] < atomCount)
        {
            symbol2 = this.getSymbol(neighbors[atomIndex][1]);
        }
        if (symbol1.equals("N"))
        {
            return neighbors[atomIndex][0];
        }
        if (symbol2.equals("N"))
        {
            return neighbors[atomIndex][1];
        }
        return -1;
    }

    private boolean hasEtherNeighbor(int carbonIndex)
    {
        int count = 0;
        for (int i = 0; i < neighbors[carbonIndex].length; i++)
        {
            int neighbor = neighbors[carbonIndex][i];
            if ((this.getSymbol(neighbor).equals("O") || this.getSymbol(neighbor).equals("S"))
                && (neighbors[neighbor].length == 1 & atoms[neighbor].getCharge() != -1))
            {
                count++;
            }
        }
        if (count == 1)
        {
            return true;
        }
        return false;
    }

    private boolean hasDoubleBondedNitrogen(MolAtom atom)
    {
        if (atom.getSymbol().equals("N"))
        {
            int bondCount = atom.getBondCount();
            for (int i = 0; i < bondCount; i++)
            {
                if (atom.getBond(i).getType() == 2)
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean isBothAromatic(int atomIndex)
    {
        if (isAromatic(neighbors[atomIndex][0]) & isAromatic(neighbors[atomIndex][1]))
        {
            return true;
        }
        return false;
    }

    private int classifyBondedPair(int atomIndex)
    {
        int ai0 = neighbors[atomIndex][0];
        int ai1 = neighbors[atomIndex][1];
        if (!this.getSymbol(ai0).equals("H") && !this.getSymbol(ai1).equals("H"))
        {
            return groupCode1000;
        }
        return groupCode900;
    }

    public boolean hasOxyNitrogen()
    {
        return this.hasOxyNitro;
    }

    private void computeCorrections()
    {
        this.correction = new double[atomCount];
        for (int i = 0; i < atomCount; i++)
        {
            if (this.atomGroup[i] == this.groupCode1400)
            {
                if (neighbors[i].length >= 1)
                {
                    int j = neighbors[i][0];
                    if (this.isAromatic(j))
                    {
                        int[] ringdata = this.getRingInfo(j);
                        if (ringdata[1] != -1 && (aromRings[ringdata[0]].length == 6 & ringdata[2] == 1))
                        {
                            this.correction[ringdata[3]] -= 0.8;
                        }
                    }
                }
            }
            else if (this.getSymbol(i).equals("N") && this.isAromatic(i))
            {
                this.correction[i] -= nitrogenCorrection(i);
            }
        }
    }

    private double nitrogenCorrection(int atomIndex)
    {
        int ringIndex1 = -1, ringIndex2 = -1;
        boolean found = false;
        boolean first = true;
        for (int i = 0; i < ringCount; i++)
        {
            for (int j = 0; j < this.aromRings[i].length; j++)
            {
                if (this.aromRings[i][j] == atomIndex)
                {
                    found = true;
                    ringIndex2 = i;
                    if (first)
                    {
                        ringIndex1 = i;
                        first = false;
                    }
                }
            }
        }
        if (found)
        {
            int nCount = 0;
            int atomIndex1 = 0, atomIndex2 = 0;
            for (int i = 0; i < this.aromRings[ringIndex1].length; i++)
            {
                int ad = this.aromRings[ringIndex1][i];
                if (this.getSymbol(ad).equals("N"))
                {
                    if (++nCount == 1)
                    {
                        atomIndex1 = ad;
                    }
                    if (nCount == 2)
                    {
                        atomIndex2 = ad;
                    }
                }
            }
            if (nCount == 2 && this.nitrogenPartner[atomIndex1] == -1
                && !this.sharesNeighbor(atomIndex1, atomIndex2))
            {
                if (this.aromRings[ringIndex2].length == 6)
                {
                    return 2.4;
                }
                return 1.2;
            }
            return 0.0;
        }
        return 0.0;
    }

    private boolean sharesNeighbor(int index1, int index2)
    {
        int n = -1;
        int atomIndex1 = neighbors[index1][0];
        int atomIndex2 = neighbors[index1][1];
        boolean three = false;
        if (this.neighbors[index1].length == 3)
        {
            three = true;
            n = neighbors[index1][2];
        }
        for (int i = 0; i < neighbors[index2].length; i++)
        {
            int k = neighbors[index2][i];
            if (atomIndex1 == k || atomIndex2 == k)
            {
                return true;
            }
            if (three && n == k)
            {
                return true;
            }
        }
        return false;
    }

    public void computeEnergy()
    {
        if (valenceError)
        {
            this.energy = Double.NaN;
            return;
        }
        double energy = 0.0;
        int div = 0;
        this.energy = 0.0;
        this.dampedMode = true;
        this.compute();
        for (int i = 0; i < atomCount + implicitH; i++)
        {
            double[] params = this.getAtomEnergyParams(i);
            energy += params[0];
            div = (int) (div + params[1]);
        }
        this.energy = 4.0 * energy * energy / div;
    }

    public double getEnergy()
    {
        return this.energy;
    }

    public double[] getAtomEnergyParams(int i)
    {
        double[] params = new double[] {0.0, 0.0, 0.0};
        if (this.valenceError)
        {
            return params;
        }
        double[] elrad = new double[] {0.314, 1.294, 1.428, 1.8, 1.393, 1.435, 1.262, 1.22, 1.304, 1.29, 1.216,
            1.099, 1.046, 3.13, 5.577, 8.82, 3.0, 3.496, 2.982, 3.967, 1.29, 1.29, 3.5, 1.32, 1.38, 1.47, 1.333,
            1.32, 1.15, 1.25, 1.3, 1.25, 1.316, 3.5};
        String symbol1 = getSymbol(i);
        int n = neighbors[i].length;
        int atno;
        if (i < atomCount)
        {
            atno = atoms[i].getAtno();
        }
        else
        {
            atno = 1;
        }
        params[1] = atno;
        if (symbol1.equals("H"))
        {
            params[0] = elrad[0];
            params[2] = 0.394384 / atno;
            return params;
        }
        if (symbol1.equals("C"))
        {
            switch (n)
            {
                case 2 :
                    if (atomGroup[i] == 400 && !hasAromaticBond(i))
                    {
                        if (!this.hasImplicitOrHNeighbor(i))
                        {
                            params[0] = elrad[30];
                        }
                        else
                        {
                            params[0] = elrad[4];
                        }
                    }
                    else
                    {
                        params[0] = elrad[4];
                    }
                    params[2] = 4.0 * params[0] * params[0] / atno;
                    return params;
                case 3 :
                    if (isAromatic(i))
                    {
                        if (dampedMode)
                        {
                            params[0] = (1.0 + 0.05 * (-0.0622 - this.getTotalCharge(i))) * elrad[2];
                        }
                        else
                        {
                            params[0] = elrad[2];
                        }
                        if (this.isAromatic(neighbors[i][0]) && this.isAromatic(neighbors[i][1])
                            && this.isAromatic(neighbors[i][2]))
                        {
                            if (hasTwoAromaticCarbons(i))
                            {
                                params[0] = elrad[3];
                            }
                            else
                            {
                                params[0] = elrad[2];
                            }
                        }
                    }
                    else if (this.hasAromaticBond(i) && this.atomGroup[i] == -1)
                    {
                        params[0] = elrad[25];
                    }
                    else if (hasAromaticBond(i) && this.atomGroup[i] == this.groupCode200)
                    {
                        params[0] = elrad[27];
                    }
                    else
                    {
                        params[0] = elrad[2];
                    }
                    params[2] = 4.0 * params[0] * params[0] / atno;
                    return params;
                case 4 :
                    if (tetrahedral[i] == 1)
                    {
                        params[0] = elrad[31];
                    }
                    else
                    {
                        params[0] = elrad[1];
                    }
                    params[2] = 6.697744 / atno;
                    return params;
                default :
                    break;
            }
        }
        else
        {
            if (symbol1.equals("F"))
            {
                if (dampedMode)
                {
                    if (this.hasAromaticBond(i))
                    {
                        params[0] = (1.0 + 0.1 * (-0.1656 - this.getTotalCharge(i))) * elrad[12];
                    }
                    else
                    {
                        params[0] = (1.0 - 0.05 * (-0.2545 - this.getTotalCharge(i))) * elrad[12];
                    }
                }
                else
                {
                    params[0] = elrad[12];
                }
                params[2] = 4.0 * params[0] * params[0] / atno;
                return params;
            }
            if (symbol1.equals("Cl"))
            {
                if (dampedMode)
                {
                    if (this.hasAromaticBond(i))
                    {
                        params[0] = (1.0 - 0.25 * (-0.1303 - this.getTotalCharge(i))) * elrad[13];
                    }
                    else
                    {
                        params[0] = (1.0 - 0.05 * (-0.1303 - this.getTotalCharge(i))) * elrad[13];
                    }
                }
                else
                {
                    params[0] = elrad[13];
                }
                params[2] = 4.0 * params[0] * params[0] / atno;
                return params;
            }
            if (symbol1.equals("Br"))
            {
                if (dampedMode)
                {
                    if (this.hasAromaticBond(i))
                    {
                        params[0] = (1.0 - 0.25 * (-0.0964 - this.getTotalCharge(i))) * elrad[14];
                    }
                    else
                    {
                        params[0] = (1.0 - 0.05 * (-0.0964 - this.getTotalCharge(i))) * elrad[14];
                    }
                }
                else
                {
                    params[0] = elrad[14];
                }
                params[2] = 4.0 * params[0] * params[0] / atno;
                return params;
            }
            if (symbol1.equals("I"))
            {
                if (dampedMode)
                {
                    if (this.hasAromaticBond(i))
                    {
                        params[0] = (1.0 - 0.25 * (-0.09 - this.getTotalCharge(i))) * elrad[15];
                    }
                    else
                    {
                        params[0] = (1.0 - 0.05 * (-0.09 - this.getTotalCharge(i))) * elrad[15];
                    }
                }
                else
                {
                    params[0] = elrad[15];
                }
                params[2] = 4.0 * params[0] * params[0] / atno;
                return params;
            }
            if (symbol1.equals("P"))
            {
                params[0] = elrad[16];
                params[2] = 36.0 / atno;
                return params;
            }
        }
        if (symbol1.equals("O"))
        {
            switch (n)
            {
                case 1 :
                {
                    int index = 10;
                    if (this.atoms[i].getCharge() == -1)
                    {
                        index = 20;
                    }
                    else if (atomGroup[i] == 1)
                    {
                        if (hasTwoAromaticCarbons(neighbors[i][0]))
                        {
                            index = 32;
                        }
                    }
                    else if (atomGroup[i] == this.groupCode1300 || atomGroup[i] == this.groupCode100)
                    {
                        index = 23;
                    }
                    params[0] = elrad[index];
                    params[2] = 4.0 * params[0] * params[0] / atno;
                    return params;
                }
                case 2 :
                {
                    int index = 9;
                    if (isAromatic(i))
                    {
                        index = 11;
                    }
                    else if (atomGroup[i] == 1100)
                    {
                        index = 26;
                    }
                    else if (atomGroup[i] == 300)
                    {
                        index = 28;
                    }
                    else if (atomGroup[i] == 900 && !hasOnlyHydrogenNeighbors(i))
                    {
                        index = 29;
                    }
                    params[0] = elrad[index];
                    params[2] = 4.0 * params[0] * params[0] / atno;
                    return params;
                }
                default :
                    break;
            }
        }
        else
        {
            if (symbol1.equals("N"))
            {
                switch (n)
                {
                    case 1 :
                        params[0] = elrad[8];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    case 2 :
                        params[0] = elrad[6];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    case 3 :
                    {
                        int index;
                        if (isAromatic(i))
                        {
                            index = 7;
                        }
                        else if (atomGroup[i] != this.groupCode1300 && atomGroup[i] != this.groupCode100)
                        {
                            if (atomGroup[i] != this.groupCode200 && atomGroup[i] != this.groupCode500)
                            {
                                if (this.hasChargedCarbonNeighbor(i))
                                {
                                    index = 7;
                                }
                                else if (this.hasAromaticBond(i))
                                {
                                    index = 7;
                                }
                                else if (this.atoms[i].getCharge() == 1)
                                {
                                    index = 6;
                                }
                                else if (nitrogenPartner[i] != -1)
                                {
                                    index = 24;
                                }
                                else
                                {
                                    index = 5;
                                }
                            }
                            else
                            {
                                index = 7;
                            }
                        }
                        else
                        {
                            index = 7;
                        }
                        params[0] = elrad[index];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    }
                    case 4 :
                        params[0] = 1.2;
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    default :
                        params[0] = elrad[5];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                }
            }
            if (symbol1.equals("S") || symbol1.equals("Se"))
            {
                switch (n)
                {
                    case 1 :
                        if (dampedMode)
                        {
                            params[0] = (1.0 - 0.05 * (-0.17 - this.getTotalCharge(i))) * elrad[19];
                        }
                        else
                        {
                            params[0] = elrad[19];
                        }
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    case 2 :
                        if (this.isAromatic(i))
                        {
                            if (dampedMode)
                            {
                                params[0] = (1.0 - 0.05 * (-0.231 - this.getTotalCharge(i))) * elrad[18];
                            }
                            else
                            {
                                params[0] = elrad[18];
                            }
                            params[2] = 4.0 * params[0] * params[0] / atno;
                        }
                        else
                        {
                            if (dampedMode)
                            {
                                if (this.hasAromaticBond(i))
                                {
                                    params[0] = (1.0 - 0.05 * (-0.131 - this.getTotalCharge(i))) * elrad[17];
                                }
                                else
                                {
                                    params[0] = (1.0 - 0.05 * (-0.1968 - this.getTotalCharge(i))) * elrad[17];
                                }
                            }
                            else
                            {
                                params[0] = elrad[17];
                            }
                            params[2] = 4.0 * params[0] * params[0] / atno;
                        }
                        return params;
                    case 3 :
                    case 4 :
                        params[0] = elrad[33];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                    default :
                        params[0] = elrad[17];
                        params[2] = 4.0 * params[0] * params[0] / atno;
                        return params;
                }
            }
        }
        if (params[0] == 0.0)
        {
            params[0] = 0.1493 * atno + 0.713;
        }
        params[2] = 4.0 * params[0] * params[0] / atno;
        return params;
    }

    private boolean hasImplicitOrHNeighbor(int atomIndex)
    {
        for (int i = 0; i < neighbors[atomIndex].length; i++)
        {
            int j = neighbors[atomIndex][i];
            if (j >= atomCount)
            {
                return true;
            }
            if (this.getSymbol(j).equals("H"))
            {
                return true;
            }
        }
        return false;
    }

    private boolean hasOnlyHydrogenNeighbors(int atomIndex)
    {
        for (int i = 0; i < neighbors[atomIndex].length; i++)
        {
            int j = neighbors[atomIndex][i];
            if (j < atomCount && !this.getSymbol(j).equals("H"))
            {
                return false;
            }
        }
        return true;
    }

    private boolean hasChargedCarbonNeighbor(int atomIndex)
    {
        for (int i = 0; i < neighbors[atomIndex].length; i++)
        {
            int j = neighbors[atomIndex][i];
            if (j < atomCount && this.chargeable[j] == 1 && this.getSymbol(j).equals("C"))
            {
                return true;
            }
        }
        return false;
    }

    public void setDampedMode(boolean dampedMode)
    {
        this.dampedMode = dampedMode;
    }

    private boolean hasAromaticBond(int atomIndex)
    {
        for (int i = 0; i < neighbors[atomIndex].length; i++)
        {
            int j = neighbors[atomIndex][i];
            if (j < atomCount && isAromatic(j))
            {
                return true;
            }
        }
        return false;
    }

    private boolean hasTwoAromaticCarbons(int atomIndex)
    {
        int l = 0;
        for (int i = 0; i < neighbors[atomIndex].length; i++)
        {
            int j = neighbors[atomIndex][i];
            if (j < atomCount && this.getSymbol(j).equals("C") && isAromatic(j))
            {
                l++;
            }
        }
        if (l >= 2)
        {
            return true;
        }
        return false;
    }
}
