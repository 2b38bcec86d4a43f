/*
 * Turns a molecule graph, the root of an R-group structure, or each component of a reaction into
 * one line of SMILES text, or SMARTS text when SMARTS mode is on. writeGraph prepares the graph
 * and hands it to writeSmiles. writeSmiles builds a flat bond-flag matrix, then ranks the atoms
 * and walks them depth-first in buildDfsOrder, which fixes the output order, the branches and the
 * ring-closure numbers. With stereo on, computeBondMarks then derives slash marks for double-bond
 * geometry, and writeAtomSymbols appends the text. All intermediate arrays live in instance fields
 * and are rebuilt on each writeSmiles call, so one instance handles one graph at a time, and
 * writeReaction uses a second instance for the components. Query aromaticity and query bond
 * strings changed while writing are put back by applyQueryAromaticity at the end of writeSmiles.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.util.StringTokenizer;

public class SmilesExport extends MolExportModule implements StereoConstants {
    private static final int BIT_SINGLE = 1;
    private static final int BIT_DOUBLE = 2;
    private static final int BIT_TRIPLE = 4;
    private static final int BIT_AROMATIC = 8;
    private static final int BIT_RING = 16;
    private static final int FLAG_BIT5 = 32;
    private static final int BIT_STEREO_MARK = 64;
    private static final int BIT_STEREO_FLAG = 128;
    private static final int BIT_UP = 256;
    private static final int BIT_DOWN = 512;
    private static final int BIT_EITHER = 1024;
    private static final int BIT_QUERY = 2048;
    private static final int BIT_ATOM_CHARGE = 4096;
    private static final int BIT_ATOM_MASS = 8192;
    private static final int BIT_ATOM_H = 16384;
    private static final int BIT_ATOM_RADICAL = 32768;
    private static final int BIT_ATOM_QUERY = 65536;
    static final int BIT_CROSS = 131072;
    static final int BIT_EXTRA = 262144;
    /**
     * Flat nodeCount-by-nodeCount table filled by buildBondFlagMatrix. Entry a * n + b holds the
     * masked flags of the bond between atoms a and b, the same value sits at b * n + a, and -1
     * means no bond.
     */
    int[] bondFlagMatrix;
    /**
     * Maps output position to atom index; buildDfsOrder fills it, and smilesIndexes is its
     * inverse.
     */
    int[] atomOrder;
    /**
     * Per atom, the partner atom of each ring-closure slot; the closure numbers themselves sit in
     * ringNeighbors at the same indexes.
     */
    int[][] ringClosureNumbers;
    /**
     * Per atom, one slot per neighbor, holding a ring-closure number or -1 when free;
     * fixRingClosures fills the lowest free slots first.
     */
    int[][] ringNeighbors;
    MoleculeGraph graph;
    private int[][] neighbors;
    private int[][] bondIndexMatrix;
    /**
     * Maps atom index to output position, the inverse of atomOrder.
     */
    int[] smilesIndexes;
    private static final int RING_SIZE_LIMIT = 10;
    /**
     * Eight ints per bond, used by the stereo passes. Entry [0] is a bit set, [1] and [2] are the
     * end atoms with the earlier-written one first, [3] and [4] are neighbor counts per side, [5]
     * and [6] are the reference bond per side, and [7] is a ring-closure slot.
     */
    int[][] bondInfo;
    /**
     * Set only when stereo is off. It marks bonds lying on an SSSR ring and is read when deciding
     * whether an aromatic bond symbol can be left out.
     */
    private boolean[] ringBondFlags;
    /**
     * Per output position, the slash mark for the bond written just before that atom: bit 1 means
     * present, bit 2 means '/' rather than a backslash, and bit 4 means '?' is appended.
     */
    private int[] bondStereoMarks;
    /**
     * Per output position and ring-closure slot, a mark in the same form as bondStereoMarks, for a
     * single bond written as a ring closure.
     */
    private int[][] bondMarkMatrix;
    private static final long OPT_ATOM = 1L;
    static final long OPT_ISOMERIC = 2L;
    static final long OPT_EXPLICIT_H = 4L; // unused
    static final long OPT_QUERY = 8L;
    private static final long OPT_RING = 16L;
    private static final long OPT_STEREO = 32L;
    private static final int STATE_DOUBLE_WAIT = 6;
    /**
     * Starts as the atom invariants from GraphInvariants, used for ranking; buildDfsOrder then
     * overwrites entry pos with the flags of output position pos. Bit 1 means aromatic, 2 a branch
     * opens after, 4 a branch closes after, 8 the component ends, 16 and 32 open and close a
     * component group, and the bond type plus one is stored from bit 6 up.
     */
    long[] atomFlags;
    /**
     * Branch depth at each output position, counted before that position's own open and close
     * flags apply.
     */
    private int[] branchLevel;
    private boolean stereoEnabled = true;
    private boolean chiralityEnabled = true;
    private boolean queryStereo = false;
    private boolean ignoreDoubleStereo = false;
    boolean smartsMode = false;
    private boolean smartsStrict = false;
    boolean includeNames = false;
    private static final int FLAG_QUERY_BOND = 2048;
    private static final int STATE_SEVEN = 7;
    private static final int STATE_FOUR = 4;
    private static final int STATE_SIX = 6;
    private static final int STATE_SEVEN_ALT = 7;
    private static final int STATE_FIVE = 5;
    private boolean explicitHydrogens = false;
    private boolean symbolsOnly = false;
    private boolean useQueryFlags = false;
    /**
     * Property names from the 'T' option, appended after the SMILES text by appendProperties.
     */
    String[] propertyNames = null;
    private boolean hasDirectionalBonds = false;
    /**
     * Filled only in writeReaction, with per-component positions from mapAtomIndexes, each shifted
     * by the atom count of earlier components.
     */
    int[] cxAtomMap = null;
    /**
     * Atom to start the walk from, set by the 'I' option; a value out of range falls back to the
     * lowest-ranked atom.
     */
    private int startAtomIndex = -1;
    /**
     * Query aromaticity of each atom as read in buildDfsOrder; applyQueryAromaticity puts it back
     * onto the atoms once writing ends.
     */
    private int[] atomAromaticity = null;
    /**
     * Bonds whose query strings had their slashes swapped by rearrangeQueryBondString, so that
     * applyQueryAromaticity can swap them back.
     */
    private boolean[] swappedBondFlags = null;

    static {
        // Loads GraphInvariants by name when this class initialises; a failure is printed to
        // standard error and not rethrown.
        try {
            Class.forName("beldetia.marvin.modules.GraphInvariants");
        } catch (Exception e) {
            System.err.println("could not load module from SmilesExport: " + e.getMessage());
        }
    }

    /**
     * Returns false as soon as any check fails: an R-group structure that has R-groups, a
     * simplified molecule without absolute stereo, an atom rejected by isWritableAtom, or a bond
     * with both flag bits 8 and 16 set. Otherwise it returns true.
     */
    public boolean canBeDescribedBySmiles(Molecule molecule) {
        if (molecule instanceof RgMolecule && ((RgMolecule) molecule).getRgroupCount() > 0) {
            return false;
        } else {
            MoleculeGraph simplified = molecule.getSimplifiedMolecule();
            if (!simplified.isAbsStereo()) {
                return false;
            } else {
                int atomCount = simplified.getAtomCount();
                for (int i = 0; i < atomCount; ++i) {
                    if (!this.isWritableAtom(simplified.getAtom(i))) {
                        return false;
                    }
                }

                int bondCount = simplified.getBondCount();
                for (int i = 0; i < bondCount; ++i) {
                    MolBond bond = simplified.getBond(i);
                    if ((bond.getFlags() & 24) == 24) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    /**
     * In strict SMARTS mode every atom passes. Otherwise the atom must pass isOrganicAtom and
     * avoid atomic numbers 110, 238 and 113. It must also pass isRgroupAttachable, carry no SMARTS
     * properties other than "av", have no query string (an empty one counts as none) and have flag
     * bit 64 clear. Its query aromaticity must differ from 3, unless its atomic number is 112.
     */
    boolean isWritableAtom(MolAtom atom) {
        if (this.smartsStrict) {
            return true;
        } else {
            int atno = atom.getAtno();
            int queryAromaticity = atom.getQueryAromaticity();
            return this.isOrganicAtom(atom) && atno != 110 && atno != 238 && atno != 113 && isRgroupAttachable(atom) && !atom.hasSMARTSPropsExcluding("av") && (atom.getQuerystr() == null || "".equals(atom.getQuerystr())) && (atom.getFlags() & 64) == 0 && (queryAromaticity != 3 || queryAromaticity == 3 && atno == 112);
        }
    }

    /**
     * Accepts atomic numbers up to 109, plus the listed higher values, but only when stereo group
     * type is 0 and there is no alias string; an empty alias counts as none.
     */
    boolean isOrganicAtom(MolAtom atom) {
        int atno = atom.getAtno();
        return (atno <= 109 || atno == 112 || atno == 115 || atno == 110 || atno == 238 || atno == 113) && atom.getStereoGroupType() == 0 && (atom.getAliasstr() == null || "".equals(atom.getAliasstr()));
    }

    /**
     * Atoms other than 115 always pass. For 115 the graph two parents up is used, or that graph's
     * parent when it is not an RgMolecule, and the casts require one of them to be an RgMolecule.
     * The atom passes when there is no such graph, or when its R-group number has no definition
     * there.
     */
    static boolean isRgroupAttachable(MolAtom atom) {
        if (atom.getAtno() != 115) {
            return true;
        } else {
            CGraph parent = atom.getParent().getParent();
            if (parent == null) {
                return true;
            } else {
                RgMolecule rgMolecule = parent instanceof RgMolecule ? (RgMolecule) parent : (RgMolecule) parent.getParent();
                int rgroupIndex = rgMolecule.findRgroupIndex(atom.getRgroup());
                return rgroupIndex < 0;
            }
        }
    }

    /**
     * Resets the stereo switches and property names before super.open runs, so values from an
     * earlier open do not carry over unless set again. A format named "smarts", in any letter
     * case, turns SMARTS mode on. The method always returns null.
     */
    public Object open(String options) throws IllegalArgumentException {
        this.stereoEnabled = true;
        this.chiralityEnabled = true;
        this.propertyNames = null;
        super.open(options);
        if (this.getFormat() != null && this.getFormat().toLowerCase().equals("smarts")) {
            this.smartsMode = true;
        }

        return null;
    }

    /**
     * Returns the live atomOrder array from the last writeSmiles, not a copy; writeReaction shifts
     * its entries in place.
     */
    public int[] getOriginalAtomIndexes() {
        return this.atomOrder;
    }

    /**
     * Returns the live smilesIndexes array; the same in-place shifting applies as for
     * getOriginalAtomIndexes.
     */
    public int[] getSmilesAtomIndexes() {
        return this.smilesIndexes;
    }

    /**
     * Each recognised character consumes one position and sets a switch, while 'T' and 'I' read a
     * value up to the next comma, space or line break. The method returns the index after what it
     * consumed, or index itself when the character is not handled here. The superclass call is
     * checked with the same convention.
     */
    protected int parseOption(String options, int index) throws IllegalArgumentException {
        int parsed = super.parseOption(options, index);
        if (parsed != index) {
            return parsed;
        } else {
            char option = options.charAt(index);
            // '0' turns off both double-bond marks and chirality.
            if (option == '0') {
                this.stereoEnabled = false;
                this.chiralityEnabled = false;
                ++index;
            } else if (option == 'q') {
                this.queryStereo = true;
                ++index;
            } else if (option == 'r') {
                this.ignoreDoubleStereo = true;
                ++index;
            } else if (option == 'S') {
                this.smartsStrict = true;
                this.smartsMode = true;
                ++index;
            } else if (option == 's') {
                this.smartsMode = true;
                ++index;
            } else if (option == 'z') {
                this.symbolsOnly = true;
                ++index;
            } else if (option == 'n') {
                this.includeNames = true;
                ++index;
            } else if (option == 'h') {
                this.explicitHydrogens = true;
                ++index;
            } else if (!(this instanceof CxsmilesExport) && (option == 'e' || option == 'l' || option == 'w' || option == 'd' || option == 'f' || option == 'p' || option == 'R')) {
                ++index;
            } else if (option == 'u') {
                this.useQueryFlags = true;
                ++index;
            } else if (option == 'T') {
                int end;
                for (end = index + 1; end < options.length(); ++end) {
                    char c = options.charAt(end);
                    if (c == ',' || c == ' ' || c == '\n' || c == '\r') {
                        break;
                    }
                }

                if (end > index + 1) {
                    // Splits the value on colons, so "Ta:b" gives the names a and b. An empty
                    // value leaves propertyNames as it was.
                    StringTokenizer tokenizer = new StringTokenizer(options.substring(index + 1, end), ":");
                    int tokenCount = tokenizer.countTokens();
                    if (tokenCount > 0) {
                        this.propertyNames = new String[tokenCount];
                        for (int i = 0; i < tokenCount; ++i) {
                            this.propertyNames[i] = tokenizer.nextToken();
                        }
                    }
                }

                // Returns end, leaving the comma or whitespace for the caller.
                return end;
            }

            if (option == 'I') {
                int end;
                for (end = index + 1; end < options.length(); ++end) {
                    char c = options.charAt(end);
                    if (c == ',' || c == ' ' || c == '\n' || c == '\r') {
                        break;
                    }
                }

                if (end > index + 1) {
                    String value = options.substring(index + 1, end);
                    // Integer parsing throws NumberFormatException, a subclass of
                    // IllegalArgumentException, when the value is not a number.
                    this.startAtomIndex = new Integer(value);
                }

                return end;
            } else {
                return index;
            }
        }
    }

    /**
     * Writes the SMILES text, then the name and properties when asked for, and ends with a
     * newline; the result is the whole buffer.
     */
    public Object convert(Molecule molecule) throws MolExportException {
        this.writeGraph(molecule);
        if (this.propertyNames != null || this.includeNames) {
            appendProperties(molecule, this.propertyNames, this.stringBuffer, this.includeNames);
        }

        this.stringBuffer.append('\n');
        return this.stringBuffer.toString();
    }

    /**
     * Runs the shared preconversion, then strips explicit lone pairs. When the preconversion
     * returned the caller's own graph, that graph is cloned first, so the input is not changed.
     * The clone comes from the document's main molecule graph when there is a document.
     */
    protected MoleculeGraph preconvert(MoleculeGraph graph) {
        MoleculeGraph converted = preconvert(graph, true, 0, false);
        if (converted.hasExplicitLonePairs()) {
            if (converted == graph) {
                MDocument document = converted.getDocument();
                converted = document != null ? document.cloneMainMoleculeGraph() : (MoleculeGraph) converted.clone();
            }

            converted.removeExplicitLonePairs();
        }

        return converted;
    }

    /**
     * Clears the buffer and per-call state and preconverts. It then writes a reaction, the root of
     * an R-group structure (which may itself be a reaction), or a plain graph.
     */
    String writeGraph(MoleculeGraph graph) throws MolExportException {
        this.stringBuffer.setLength(0);
        this.atomAromaticity = null;
        this.swappedBondFlags = null;
        // Directional query bonds matter only when stereo marks are written.
        this.hasDirectionalBonds = this.stereoEnabled ? hasDirectionalQuery(graph) : false;
        // With explicit hydrogens requested, the graph is cloned, because writeSmiles removes
        // hydrogen atoms and stores H counts as query properties on the graph it is given.
        MoleculeGraph converted = this.preconvert(this.explicitHydrogens ? (MoleculeGraph) graph.clone() : graph);
        // The type test uses the original graph, but the cast applies to the preconverted one, so
        // preconversion must keep the reaction type.
        if (graph instanceof RxnMolecule) {
            this.writeReaction((RxnMolecule) converted);
        } else if (graph instanceof RgMolecule) {
            MoleculeGraph root = ((RgMolecule) converted).getRoot();
            converted = root;
            if (root instanceof RxnMolecule) {
                this.writeReaction((RxnMolecule) root);
            } else {
                this.writeSmiles(converted);
            }
        } else {
            if (converted instanceof RgMolecule) {
                converted = ((RgMolecule) converted).getRoot();
            }

            this.writeSmiles(converted);
        }

        // this.graph ends as the graph or R-group root that was written. For a reaction it is set
        // only here, because writeReaction writes the components through another instance.
        this.graph = converted;
        return this.stringBuffer.toString();
    }

    /**
     * Fixes the output order with buildDfsOrder, derives stereo marks and writes the atoms into
     * stringBuffer. It returns null when the walk cannot place every atom. The result holds only
     * this graph, because the buffer is cleared on entry.
     */
    String writeSmiles(MoleculeGraph graph) throws MolExportException {
        this.stringBuffer.setLength(0);
        this.graph = graph;
        if (this.explicitHydrogens) {
            makeExplicitHydrogensH(graph);
        }

        int atomCount = graph.getAtomCount();
        int[][] ctab = this.neighbors = graph.getCtab();
        int[][] btab = this.bondIndexMatrix = graph.getBtab();
        int[] branchStack = new int[atomCount];
        // buildBondFlagMatrix reads neighbors and bondIndexMatrix, so both must be set before it
        // runs.
        this.buildBondFlagMatrix();
        this.atomOrder = new int[atomCount];
        // The initial invariants also serve as scratch: buildDfsOrder ranks with them, then reuses
        // the array for per-position flags.
        this.atomFlags = GraphInvariants.makeInitial(graph, this.useQueryFlags, false);
        int[][] closures = this.ringNeighbors = new int[atomCount][];
        this.ringClosureNumbers = new int[atomCount][];

        // Every slot starts at -1, meaning free; fixRingClosures searches for the first -1.
        for (int i = 0; i < atomCount; ++i) {
            int degree = ctab[i].length;
            closures[i] = new int[degree];

            for (int j = degree - 1; j >= 0; --j) {
                closures[i][j] = -1;
            }

            this.ringClosureNumbers[i] = new int[degree];
        }

        // A walk that stops short leaves some atoms without a position, so writing is abandoned.
        if (this.buildDfsOrder(this.atomFlags, this.ringClosureNumbers) != atomCount) {
            return null;
        } else {
            this.smilesIndexes = new int[atomCount];

            // Example: atomOrder {2, 0, 1} gives smilesIndexes {1, 2, 0}.
            for (int i = 0; i < atomCount; ++i) {
                this.smilesIndexes[this.atomOrder[i]] = i;
            }

            // Branch depths are needed only for chirality.
            if (this.chiralityEnabled) {
                this.computeBranchIndex();
            }

            // Without stereo, ring membership comes from the SSSR: each pair of consecutive ring
            // atoms, wrapping from the last to the first, marks the bond between them.
            if (!this.stereoEnabled) {
                this.ringBondFlags = new boolean[graph.getBondCount()];
                int[][] sssr = graph.getSSSR();

                for (int i = 0; i < sssr.length; ++i) {
                    int[] ring = sssr[i];
                    int ringSize = ring.length;

                    for (int j = 0; j < ringSize; ++j) {
                        int atom1 = ring[j];
                        int atom2 = ring[(j + 1) % ringSize];
                        int bondIndex = btab[atom1][atom2];
                        this.ringBondFlags[bondIndex] = true;
                    }
                }
            } else {
                // With stereo on, computeBondMarks fills bondInfo, bondStereoMarks and
                // bondMarkMatrix.
                this.computeBondMarks(btab);
            }

            // Runs after computeBondMarks, whose marks it reads and may clear. hasDirectionalBonds
            // is true only when stereo is on, so those marks exist.
            if (this.hasDirectionalBonds) {
                this.swappedBondFlags = new boolean[graph.getBondCount()];
                this.rearrangeQueryBondString(branchStack, btab);
            }

            this.writeAtomSymbols(branchStack, this.ringClosureNumbers);
            // Restores the query aromaticity changed in buildDfsOrder and writeAtomSymbols, and
            // swaps back any query-bond slashes changed above.
            applyQueryAromaticity(graph, this.atomAromaticity, this.swappedBondFlags, this.hasDirectionalBonds);
            return this.stringBuffer.toString();
        }
    }

    /**
     * Gives every atom a distinct rank. It starts from getGrinv and uses GraphInvariants.breakTies
     * if classes remain shared. It then breaks the remaining ties one at a time until the class
     * count equals the atom count.
     */
    private void assignAtomRanks(long[] invariants, int[] ranks) {
        int length = ranks.length;
        int[][] ctab = this.neighbors;
        int classCount = this.graph.getGrinv(ranks, this.useQueryFlags ? 2 : 0);
        if (classCount != length) {
            classCount = GraphInvariants.breakTies(this.graph, invariants, ranks, classCount, false);
        }

        // break remaining ties by lowering the invariant of the first atom in a shared rank
        while (classCount != length) {
            int rank = -1;

            while (true) {
                ++rank;
                int count = 0;

                for (int i = 0; i < length; ++i) {
                    if (ranks[i] == rank) {
                        ++count;
                    }
                }

                // Stops at the lowest rank that is not held by exactly one atom.
                if (count != 1) {
                    for (int i = 0; i < length; ++i) {
                        // Rebuilds the invariants as 2 × (rank + 1), which leaves an odd gap below
                        // each value, so lowering one atom by one sets it apart from its equals
                        // without passing any lower rank. Example: ranks {0, 1, 1, 2} give {2, 4,
                        // 4, 6}; atom 1 drops to 3, and makeRanks then separates atoms 1 and 2.
                        invariants[i] = ranks[i] + 1 << 1;
                    }

                    // The first atom whose invariant equals (rank + 1) << 1 is the one lowered.
                    int target = rank + 1 << 1;
                    int index;

                    for (index = 0; invariants[index] != target; ++index) {
                    }

                    invariants[index] -= 1L;
                    classCount = GraphInvariants.makeRanks(ctab, invariants, ranks, false);
                    break;
                }
            }
        }

    }

    /**
     * Walks the graph depth-first from the lowest-ranked atom, or from the atom chosen by the 'I'
     * option, always stepping to the lowest-ranked unvisited neighbor. It records the output order
     * in atomOrder and the per-position flags in flags. Ring-closure bonds are recorded as atom
     * pairs, which fixRingClosures turns into numbered slots. Returns the number of positions
     * filled, which equals the atom count on success.
     */
    private int buildDfsOrder(long[] flags, int[][] closurePartners) {
        MoleculeGraph graph = this.graph;
        int[][] ctab = this.neighbors;
        int atomCount = ctab.length;
        this.atomAromaticity = new int[atomCount];
        int[] bondFlags = this.bondFlagMatrix;
        int pos = 0;
        int pairCount = 0;
        int stackSize = 0;
        // Room for n(n − 1) atom pairs of two ints each; duplicates are allowed until
        // removeDuplicateBonds runs.
        int[] bondPairs = new int[2 * atomCount * (atomCount - 1)];
        int[] branchStack = new int[atomCount];
        boolean[] scratch = new boolean[atomCount];
        boolean[] visited = new boolean[atomCount];
        int[] positions = new int[atomCount];
        int[] ranks = new int[atomCount];
        boolean newComponent = true;
        // Ranking reads flags as invariants before the loop starts overwriting the array position
        // by position.
        this.assignAtomRanks(flags, ranks);
        int current;
        // The 'I' start index is used only when it lies within the atom range.
        if (this.startAtomIndex >= 0 && this.startAtomIndex < this.graph.getAtomCount()) {
            current = this.startAtomIndex;
        } else {
            current = this.findLowestUnvisited(ranks, visited);
        }

        // The loop ends when every atom is placed or no start atom is left.
        while (pos < atomCount && current != -1) {
            this.atomOrder[pos] = current;
            // From here on, flags[pos] describes output position pos rather than an atom.
            flags[pos] = 0L;
            MolAtom atom = this.graph.getAtom(current);
            int component;
            // An atom whose query property "c" is above zero opens a component group at this
            // position when it starts a new component.
            if ((component = atom.getQPropAsInt("c")) > 0 && newComponent) {
                flags[pos] |= 16L;
            }

            int queryAromaticity = atom.getQueryAromaticity();
            this.atomAromaticity[current] = queryAromaticity;
            boolean hasAromaticQueryBond = false;
            // Atoms with query aromaticity 2 or 3 skip this scan. A neighboring bond of type 4,
            // written ':', sets the aromatic bit. Outside SMARTS the scan stops there; in SMARTS
            // it goes on to look for type 6 or 7 bonds, whose query forms contain ':'.
            if (queryAromaticity != 2 && queryAromaticity != 3) {
                int[] atomNeighbors = ctab[current];

                for (int j = atomNeighbors.length - 1; j >= 0; --j) {
                    // Index into the flat bond-flag matrix at row current and column neighbor; & 7
                    // keeps the bond type.
                    int bondType = bondFlags[current * atomCount + atomNeighbors[j]] & 7;
                    if ((bondType & 7) == 4) {
                        flags[pos] |= 1L;
                        if (!this.smartsMode) {
                            break;
                        }
                    } else if (bondType == 6 || bondType == 7) {
                        hasAromaticQueryBond = true;
                    }
                }
            }

            int atno = atom.getAtno();
            boolean isAnyAtom = atno == 238;
            int element = atno & 127;
            // Size of the element's first listed oxidation state, or 4 when none is listed.
            int maxOxState = MolAtom.numoxstatesOf(element) > 0 ? Math.abs(MolAtom.oxstateOf(element, 0)) : 4;
            // In SMARTS mode an atom can get query aromaticity 3. It must have no aromatic bit,
            // query string or query aromaticity, must not be a noble gas, and must not have atomic
            // number 238 or 113. It then gets 3 when its oxidation-state size exceeds 1 and
            // twicesumbonds is below 4, or when it touches a type 6 or 7 bond. writeAtomSymbols
            // then writes such an atom as [#n], for example [#6].
            if (this.smartsMode && !atom.isNobleGas() && !isAnyAtom && queryAromaticity == 0 && (flags[pos] & 1L) == 0L && atom.getQuerystr() == null && element != 113 && (maxOxState > 1 && atom.twicesumbonds(true, false) < 4 || hasAromaticQueryBond)) {
                atom.setQueryAromaticity(3);
            }

            atom.getValenceProp();
            atom.getImplicitHcount();
            positions[current] = pos;
            visited[current] = true;
            // A dead end: either the component is finished, or the walk returns to the atom that
            // opened the innermost branch.
            if (this.countUnvisited(ctab[current], visited) == 0) {
                if (stackSize <= 0) {
                    int nextComponent = 0;
                    // This is not the last atom, so a '.' follows and the walk restarts at the
                    // lowest-ranked unvisited atom.
                    if (pos != atomCount - 1) {
                        flags[pos] |= 8L;
                        current = this.findLowestUnvisited(ranks, visited);
                        nextComponent = graph.getAtom(current).getQPropAsInt("c");
                    }

                    // A change in the "c" property closes this position's component group when it
                    // had one, and lets the next atom open a new group.
                    if (component != nextComponent) {
                        newComponent = true;
                        if (component > 0) {
                            flags[pos] |= 32L;
                        }
                    } else {
                        newComponent = false;
                    }

                    // pos advances while current already holds the new start, so the loop places
                    // that atom next.
                    ++pos;
                    continue;
                }

                // The branch closes after this position, and the walk resumes from the branch
                // origin popped off the stack.
                flags[pos] |= 4L;
                --stackSize;
                current = branchStack[stackSize];
            }

            // Example: unvisited neighbors with ranks 5, 2 and 7 give the neighbor with rank 2.
            int next = this.findMinRankNeighbor(ranks, visited, ctab[current]);
            if (next == -1) {
                continue;
            }

            newComponent = false;
            int pairsBefore = pairCount;
            // If another unvisited neighbor connects to next through unvisited atoms, the bond to
            // it will be a ring closure rather than a step of the walk.
            int ringNeighbor = this.findRingPathNeighbor(current, next, visited, scratch);
            if (ringNeighbor != -1) {
                int ringBondType = bondFlags[current * atomCount + ringNeighbor] & 7;
                // A double or triple bond to that neighbor becomes the walk step instead, so the
                // ring closure falls on the other bond. Example: from A, the step to B is a single
                // bond and ring neighbor C is double-bonded; the walk goes to C, and A–B becomes
                // the closure.
                if (ringBondType == 2 || ringBondType == 3) {
                    int swap = next;
                    next = ringNeighbor;
                    ringNeighbor = swap;
                }

                // addRingBonds records the new closure pairs and returns the updated count.
                pairCount = this.addRingBonds(current, ringNeighbor, next, pairCount, bondPairs, visited, scratch);
            }

            // Example: three unvisited neighbors with one new closure leave two walk steps, so a
            // branch opens and current is pushed.
            int closuresAdded = (pairCount - pairsBefore) / 2;
            if (this.countUnvisited(ctab[current], visited) - closuresAdded > 1) {
                flags[pos] |= 2L;
                branchStack[stackSize++] = current;
            }

            // The bond about to be walked is not a ring closure, so any pair recorded for it is
            // dropped.
            pairCount = this.removeBondPair(bondPairs, pairCount, current, next);
            // Stores the bond type plus one from bit 6 up; a double bond, type 2, adds 3 << 6 =
            // 192.
            flags[pos] |= (long) ((bondFlags[current * atomCount + next] & 7) + 1 << 6);
            current = next;
            ++pos;
        }

        // Closure numbers are assigned only after a complete walk, from the deduplicated pairs.
        int uniquePairs = this.removeDuplicateBonds(bondPairs, pairCount);
        if (pos == atomCount) {
            this.fixRingClosures(uniquePairs, bondPairs, closurePartners, bondFlags, positions);
        }

        return pos;
    }

    /**
     * Appends the text for each output position in order. That text is an optional component-group
     * '(', the atom symbol with any slash before it, and the ring-closure digits. Then come ')',
     * '.', '(' and the bond symbol to the next atom, as the position flags require. branchStack
     * holds the output positions of open branch origins. Throws MolExportException for features
     * only SMARTS can express when SMARTS mode is off.
     */
    private void writeAtomSymbols(int[] branchStack, int[][] closurePartners) throws MolExportException {
        MoleculeGraph graph = this.graph;
        boolean chirality = this.chiralityEnabled;
        boolean stereo = this.stereoEnabled;
        int length = this.atomOrder.length;
        int stackSize = 0;

        for (int pos = 0; pos < length; ++pos) {
            int atomIndex = this.atomOrder[pos];
            MolAtom atom = graph.getAtom(atomIndex);
            int atno = atom.getAtno();
            long flags = this.atomFlags[pos];
            boolean aromatic = (flags & 1L) != 0L;
            int queryAromaticity = 0;
            // Component groups exist only in SMARTS; plain SMILES fails here.
            if ((flags & 16L) != 0L) {
                if (!this.smartsMode) {
                    throwUnsupported(graph);
                }

                this.stringBuffer.append('(');
            }

            // With symbolsOnly, only element symbols are written, lowercase when aromatic, with no
            // brackets, charges or validity checks; atomic numbers of 0 or below write nothing.
            if (this.symbolsOnly) {
                if (atno > 0) {
                    String symbol = MolAtom.symbolOf(atno);
                    if (aromatic) {
                        symbol = symbol.toLowerCase();
                    }

                    this.stringBuffer.append(symbol);
                }
            } else {
                // SMARTS mode accepts any atom that passes isOrganicAtom, or every atom in strict
                // mode; plain SMILES requires isWritableAtom.
                if (this.smartsMode ? !(this.smartsStrict ? true : this.isOrganicAtom(atom)) : !this.isWritableAtom(atom)) {
                    throwUnsupported(graph);
                }

                // Candidates for writing without brackets are atomic numbers 5 to 9, 15 to 17, 35,
                // 53, 112 and 117, with no radical and no valence error.
                boolean organicSubset = (atno >= 5 && atno < 10 || atno >= 15 && atno < 18 || atno == 35 || atno == 53 || atno == 112 || atno == 117) && atom.getRadical() == 0 && !atom.hasValenceError();
                if (organicSubset && !aromatic && (atno == 7 || atno == 15 || atno == 16)) {
                    int valence = atom.getValence();
                    int implicitHcount = atom.getImplicitHcount();
                    // Atomic numbers 7 and 15 need brackets when valence is 0, or when it is not 3
                    // and implicit hydrogens are present; 16 follows the same rule with valence 2.
                    // Example: valence 4 with one implicit hydrogen forces brackets.
                    if ((atno == 15 || atno == 7) && (valence != 3 && implicitHcount != 0 || valence == 0)) {
                        organicSubset = false;
                    }

                    if (atno == 16 && (valence != 2 && implicitHcount != 0 || valence == 0)) {
                        organicSubset = false;
                    }
                }

                // Atomic numbers 112 and 117 get no element symbol here: they are written 'A' in
                // SMARTS and '*' otherwise.
                String symbol = atno != 112 && atno != 117 ? MolAtom.symbolOf(atno) : this.smartsMode ? "A" : "*";
                queryAromaticity = atom.getQueryAromaticity();
                if (aromatic && queryAromaticity == 0) {
                    // In plain SMILES, atomic numbers 7, 15, 33 and 5 with implicit hydrogens keep
                    // an uppercase symbol and go into brackets instead. For 110 and 238 the symbol
                    // stays as it is, and the atom's query aromaticity is set to 1;
                    // applyQueryAromaticity puts it back later.
                    if (atno != 7 && atno != 15 && atno != 33 && atno != 5 || atom.getImplicitHcount() == 0 || this.smartsMode) {
                        if (atno != 110 && atno != 238) {
                            if (atno != 112 && atno != 117) {
                                symbol = symbol.toLowerCase();
                            } else {
                                symbol = this.smartsMode ? "a" : "*";
                            }
                        } else {
                            atom.setQueryAromaticity(1);
                        }
                    } else {
                        organicSubset = false;
                    }
                } else if (queryAromaticity == 1) {
                    if (atno != 112 && atno != 117) {
                        symbol = symbol.toLowerCase();
                    } else {
                        symbol = this.smartsMode ? "a" : "*";
                    }
                } else if (queryAromaticity == 3) {
                    if (atno != 112 && atno != 117) {
                        symbol = "[#" + String.valueOf(atno) + "]";
                    } else {
                        symbol = "*";
                    }
                }

                // A slash mark for the bond written before this atom goes in front of its symbol.
                if (stereo) {
                    int mark = this.bondStereoMarks[pos];
                    if ((mark & 1) != 0) {
                        int bufferLength = this.stringBuffer.length();
                        // When the buffer holds at least two characters and ends in an explicit
                        // '-', the slash replaces it, so the bond is not written twice.
                        if (bufferLength - 1 > 0 && this.stringBuffer.charAt(bufferLength - 1) == '-') {
                            this.stringBuffer.setCharAt(bufferLength - 1, (mark & 2) != 0 ? '/' : '\\');
                        } else {
                            this.stringBuffer.append((mark & 2) != 0 ? '/' : '\\');
                        }

                        // A '?' after the slash is allowed only in SMARTS.
                        if ((mark & 4) != 0) {
                            if (!this.smartsMode) {
                                throwUnsupported(graph);
                            }

                            this.stringBuffer.append('?');
                        }
                    }
                }

                // Keeps only the atom's flag bits under mask 0xffc0000, and adds the parity bits
                // from computeStereoFlags: 16 or 32, optionally with 64.
                int stereoFlags = atom.getFlags() & 0xffc0000;
                if (chirality) {
                    stereoFlags |= this.computeStereoFlags(this.atomOrder[pos], closurePartners);
                }

                // Charge, mass number, stereo flags or an atom map force a bracket atom even inside
                // the organic subset.
                boolean needsBrackets = atom.getCharge() != 0 || atom.getMassno() != 0 || stereoFlags != 0 || atom.getAtomMap() != 0;
                // Atomic numbers 113 and 114 count as queries, as do atoms whose low seven bits
                // equal 110, atoms with a query string, and atoms with SMARTS properties other
                // than "a". Queries are never written as the bare symbol of the first branch.
                boolean isQuery = atno > 112 && atno <= 114 || (atno & 127) == 110 || atom.getQuerystr() != null || atom.hasSMARTSPropsExcluding("a");
                if (organicSubset && !needsBrackets && !isQuery && (atno <= 109 || atno == 112 || atno == 117)) {
                    this.stringBuffer.append(symbol);
                } else if (atno == 115) {
                    CGraph parent = atom.getParent().getParent();
                    if (parent == null) {
                        if (!this.smartsMode) {
                            this.stringBuffer.append("[*]");
                        } else {
                            this.stringBuffer.append("[$([#1,*])]");
                        }
                    } else {
                        RgMolecule rgMolecule = parent instanceof RgMolecule ? (RgMolecule) parent : (RgMolecule) parent.getParent();
                        int rgroupIndex = rgMolecule.findRgroupIndex(atom.getRgroup());
                        int memberCount = rgroupIndex >= 0 ? rgMolecule.getRgroupMemberCount(rgroupIndex) : 0;
                        if (memberCount > 0) {
                            this.stringBuffer.append("[");

                            for (int m = 0; m < memberCount; ++m) {
                                this.stringBuffer.append("$(");
                                this.stringBuffer.append(rgMolecule.getRgroupMember(rgroupIndex, m).toFormat("smiles"));
                                if (m < memberCount - 1) {
                                    this.stringBuffer.append("),");
                                }
                            }

                            this.stringBuffer.append(")]");
                        } else if (!this.smartsMode) {
                            this.stringBuffer.append("[*]");
                        } else {
                            this.stringBuffer.append("[$([#1,*])]");
                        }
                    }
                } else if (atno != 111) {
                    // Atomic number 111 writes no symbol, 0 becomes [#0], and a plain 112 is
                    // written bare. Everything else is built by getAtomSymbol, with option 17 in
                    // SMARTS and 1 in SMILES, and both forms receive the stereo flags.
                    if (atno == 0) {
                        this.stringBuffer.append("[#0]");
                    } else if (atno == 112 && !needsBrackets && !isQuery) {
                        this.stringBuffer.append(symbol);
                    } else if (this.smartsMode) {
                        this.stringBuffer.append(atom.getAtomSymbol(17, stereoFlags, (int[]) null, (CTransform3D) null));
                    } else {
                        this.stringBuffer.append(atom.getAtomSymbol(1, stereoFlags, (int[]) null, (CTransform3D) null));
                    }
                }
            }

            // ring closure digits of the current atom
            int[] flagMatrix = this.bondFlagMatrix;
            int[][] btab = graph.getBtab();
            int[] closureNumbers = this.ringNeighbors[atomIndex];

            // Slots are read from the highest index down. fixRingClosures fills slots from 0
            // upward, so the digit in the highest filled slot comes first, which is the order
            // computeStereoFlags assumes.
            for (int j = closureNumbers.length - 1; j >= 0; --j) {
                int closure = closureNumbers[j];
                if (closure != -1) {
                    int partner = closurePartners[atomIndex][j];
                    int bondFlag = flagMatrix[atomIndex * length + partner];
                    int bondType = bondFlag & 7;
                    MolAtom partnerAtom = graph.getAtom(partner);
                    int partnerAromaticity = partnerAtom.getQueryAromaticity();
                    String querystr = graph.getBond(btab[atomIndex][partner]).getQuerystr();
                    if (this.smartsMode && (atom.getQuerystr() != null || partnerAtom.getQuerystr() != null)) {
                        appendBondSymbol(this.stringBuffer, bondFlag, querystr, this.smartsMode, graph);
                    }

                    // Types 1 and 4 need no symbol here; type 6 is also skipped when both atoms
                    // have query aromaticity 3.
                    if (bondType != 1 && bondType != 4 && (bondType != 6 || queryAromaticity != 3 || partnerAromaticity != 3)) {
                        appendBondSymbol(this.stringBuffer, bondFlag, querystr, this.smartsMode, graph);
                    }

                    // A single-bond closure between two aromatic atoms needs an explicit '-' so it
                    // is not read as aromatic; otherwise its slash mark from bondMarkMatrix, if
                    // any, is written.
                    if (bondType == 1) {
                        if (aromatic && (this.atomFlags[this.smilesIndexes[partner]] & 1L) != 0L) {
                            this.stringBuffer.append('-');
                        } else if (stereo) {
                            int mark = this.bondMarkMatrix[pos][j];
                            if ((mark & 1) != 0) {
                                this.stringBuffer.append((mark & 2) != 0 ? '/' : '\\');
                                if ((mark & 4) != 0) {
                                    if (!this.smartsMode) {
                                        throwUnsupported(graph);
                                    }

                                    this.stringBuffer.append('?');
                                }
                            }
                        }
                    }

                    // Closure numbers of 10 or more take the '%' prefix, for example %12.
                    if (closure >= 10) {
                        this.stringBuffer.append('%');
                    }

                    this.stringBuffer.append(closure);
                }
            }

            int nextPos = pos + 1;
            int nextAtom = nextPos < length ? this.atomOrder[nextPos] : -1;
            // Bits 4 to 7 of the position flags minus one; only the value 1 leads to the explicit
            // bond after a branch below.
            int bondField = (int) (flags >> 4 & 15L) - 1;
            boolean explicitSingle = false;
            // Closes a branch; with symbolsOnly, an empty pair "()" left behind is removed.
            if ((flags & 4L) != 0L) {
                this.stringBuffer.append(')');
                if (this.symbolsOnly) {
                    int bufferLength = this.stringBuffer.length();
                    if (this.stringBuffer.charAt(bufferLength - 2) == '(') {
                        this.stringBuffer.setLength(bufferLength - 2);
                    }
                }

                int branchStart = branchStack[stackSize - 1];
                // After a branch closes, the bond to the next atom gets an explicit '-' or slash
                // when three things hold: bondField is 1, no new branch opens here, and both the
                // next atom and the branch origin carry the aromatic bit. explicitSingle then
                // keeps the bond step below from adding a second '-' for a plain single bond.
                if (bondField == 1 && nextAtom != -1 && (flags & 2L) == 0L && (this.atomFlags[pos + 1] & this.atomFlags[branchStart] & 1L) != 0L) {
                    if (stereo) {
                        int mark = this.bondStereoMarks[pos];
                        if ((mark & 1) != 0) {
                            this.stringBuffer.append((mark & 2) != 0 ? '/' : '\\');
                            if ((mark & 4) != 0) {
                                if (!this.smartsMode) {
                                    throwUnsupported(graph);
                                }

                                this.stringBuffer.append('?');
                            }
                        } else {
                            this.stringBuffer.append('-');
                        }
                    } else {
                        this.stringBuffer.append('-');
                    }

                    explicitSingle = true;
                }
            }

            // Closes the component group recorded in buildDfsOrder; this is allowed only in
            // SMARTS.
            if ((flags & 32L) != 0L) {
                if (!this.smartsMode) {
                    throwUnsupported(graph);
                }

                this.stringBuffer.append(')');
            }

            // The last position ends the output.
            if (nextAtom == -1) {
                return;
            }

            if ((flags & 8L) != 0L) {
                this.stringBuffer.append('.');
            } else {
                // Opening a branch pushes this position. When a branch also closes here, the
                // origin on top of the stack is pushed again and popped just below, so the new
                // branch starts from the same origin, as in C(X)(Y)Z.
                if ((flags & 2L) != 0L) {
                    this.stringBuffer.append('(');
                    if ((flags & 4L) == 0L) {
                        branchStack[stackSize++] = pos;
                    } else {
                        branchStack[stackSize] = branchStack[stackSize - 1];
                        ++stackSize;
                    }
                }

                int fromPos;
                // After a branch closes, the bond to the next atom leaves from the branch origin,
                // so the atom, its aromatic bit and its query aromaticity are taken from that
                // position.
                if ((flags & 4L) != 0L) {
                    fromPos = stackSize - 1 >= 0 ? branchStack[stackSize - 1] : branchStack[stackSize];
                    --stackSize;
                    atomIndex = this.atomOrder[fromPos];
                    atom = graph.getAtom(atomIndex);
                    aromatic = (this.atomFlags[fromPos] & 1L) != 0L;
                    queryAromaticity = atom.getQueryAromaticity();
                } else {
                    fromPos = pos;
                }

                int bondFlag = flagMatrix[atomIndex * length + nextAtom];
                int bondType = bondFlag & 7;
                String querystr = graph.getBond(btab[atomIndex][nextAtom]).getQuerystr();
                MolAtom next = graph.getAtom(nextAtom);
                // In SMARTS, the bond symbol is always written when either end has a query string.
                if (this.smartsMode && (atom.getQuerystr() != null || next.getQuerystr() != null)) {
                    appendBondSymbol(this.stringBuffer, bondFlag, querystr, this.smartsMode, graph);
                } else {
                    boolean nextAromatic = (this.atomFlags[nextPos] & 1L) != 0L;
                    int nextAromaticity = next.getQueryAromaticity();
                    int bondIndex = this.bondIndexMatrix[this.atomOrder[fromPos]][nextAtom];
                    // Ring membership comes from bondInfo bit 16 when stereo is on, and from
                    // ringBondFlags otherwise.
                    boolean inRing = stereo ? (this.bondInfo[bondIndex][0] & 16) != 0 : this.ringBondFlags[bondIndex];
                    boolean nextMarked = stereo ? (this.bondStereoMarks[nextPos] & 1) != 0 : false;
                    // A single bond is written when it carries more than its type. It is also
                    // written when both ends read as aromatic, unless the next atom takes a slash
                    // mark or an explicit single was already written after a branch.
                    if (bondType == 1 && (bondFlag != 1 || (aromatic || queryAromaticity > 0 && queryAromaticity != 2) && (nextAromatic || nextAromaticity > 0 && nextAromaticity != 2) && !nextMarked && !explicitSingle)) {
                        appendBondSymbol(this.stringBuffer, bondFlag, querystr, this.smartsMode, graph);
                    }

                    // An aromatic bond, written ':', is left implicit only when it is a plain ring
                    // bond between two aromatic atoms.
                    if (bondType == 4 && (!inRing || !aromatic || !nextAromatic || bondFlag != 4)) {
                        appendBondSymbol(this.stringBuffer, bondFlag, querystr, this.smartsMode, graph);
                    }

                    // Type 6 is left implicit only for a plain bond whose two ends are each
                    // aromatic or have query aromaticity 1 or 3.
                    if (bondType == 6 && (bondFlag != 6 || !aromatic && queryAromaticity != 1 && queryAromaticity != 3 || !nextAromatic && nextAromaticity != 1 && nextAromaticity != 3)) {
                        appendBondSymbol(this.stringBuffer, bondFlag, querystr, this.smartsMode, graph);
                    }

                    // Types 0, 2, 3, 5 and 7 are always written.
                    if (bondType == 0 || bondType == 2 || bondType == 3 || bondType == 5 || bondType == 7) {
                        appendBondSymbol(this.stringBuffer, bondFlag, querystr, this.smartsMode, graph);
                    }
                }
            }
        }
    }

    /**
     * Writes one bond's symbol from its flag value. The low three bits give the type, 512 or 1024
     * add the ring prefix '@' or '!@', and 2048 means the bond's own query string is written as it
     * stands. Plain SMILES accepts only types 1 to 4 with no ring prefix and throws for anything
     * else.
     */
    static void appendBondSymbol(StringBuffer buffer, int bondFlag, String querystr, boolean smarts, MoleculeGraph graph) throws MolExportException {
        if ((bondFlag & 2048) == 2048) {
            buffer.append(querystr);
            if (!smarts) {
                throwUnsupported(graph);
            }

        } else {
            int type = bondFlag & 7;
            int ringFlag = bondFlag & 1536;
            if ((type <= 4 && type >= 1 || smarts) && (ringFlag == 0 || smarts)) {
                if (ringFlag == 512) {
                    buffer.append("@");
                } else if (ringFlag == 1024) {
                    buffer.append("!@");
                }

                if (type == 1) {
                    buffer.append("-");
                } else if (type == 2) {
                    buffer.append("=");
                } else if (type == 3) {
                    buffer.append("#");
                } else if (type == 4) {
                    buffer.append(":");
                } else if (type == 0 && ringFlag == 0) {
                    buffer.append("~");
                } else if (type == 5) {
                    // Query types repeat the ring prefix on each alternative, so type 5 with 512
                    // gives "@-,@=".
                    buffer.append("-,");
                    if (ringFlag == 512) {
                        buffer.append("@");
                    } else if (ringFlag == 1024) {
                        buffer.append("!@");
                    }

                    buffer.append("=");
                } else if (type == 6) {
                    buffer.append("-,");
                    if (ringFlag == 512) {
                        buffer.append("@");
                    } else if (ringFlag == 1024) {
                        buffer.append("!@");
                    }

                    buffer.append(":");
                } else if (type == 7) {
                    buffer.append("=,");
                    if (ringFlag == 512) {
                        buffer.append("@");
                    } else if (ringFlag == 1024) {
                        buffer.append("!@");
                    }

                    buffer.append(":");
                }

            } else {
                throwUnsupported(graph);
            }
        }
    }

    /**
     * Returns the same array as getOriginalAtomIndexes.
     */
    int[] getAtomOrder() {
        return this.atomOrder;
    }

    /**
     * Records atom–ringNeighbor as a closure pair. It also records atom–neighbor for every other
     * unvisited neighbor, except next, that has a path back to atom through unvisited atoms.
     * Returns the new pair count.
     */
    private int addRingBonds(int atom, int ringNeighbor, int next, int pairCount, int[] bondPairs, boolean[] visited, boolean[] scratch) {
        bondPairs[pairCount++] = atom;
        bondPairs[pairCount++] = ringNeighbor;
        int[] atomNeighbors = this.neighbors[atom];

        for (int i = 0; i < atomNeighbors.length; ++i) {
            int neighbor = atomNeighbors[i];
            if (neighbor != next && neighbor != ringNeighbor && !visited[neighbor] && this.findRingPathNeighbor(atom, neighbor, visited, scratch) >= 0) {
                bondPairs[pairCount++] = atom;
                bondPairs[pairCount++] = neighbor;
            }
        }

        return pairCount;
    }

    /**
     * Removes every pair equal to (atom1, atom2), in that order only, shifting later pairs down,
     * and returns the reduced count.
     */
    private int removeBondPair(int[] bondPairs, int pairCount, int atom1, int atom2) {
        int index = pairCount;

        while (index >= 2) {
            --index;
            int second = bondPairs[index];
            --index;
            if (bondPairs[index] == atom1 && second == atom2) {
                pairCount -= 2;
                System.arraycopy(bondPairs, index + 2, bondPairs, index, pairCount - index);
            }
        }

        return pairCount;
    }

    /**
     * Scans from the end and removes a pair whenever an identical pair appears earlier, so the
     * first occurrence survives; returns the reduced count.
     */
    private int removeDuplicateBonds(int[] bondPairs, int pairCount) {
        int index = pairCount;

        outer:
        while (index >= 2) {
            --index;
            int second = bondPairs[index];
            --index;
            int first = bondPairs[index];
            int other = index;

            int otherSecond;
            do {
                if (other < 2) {
                    continue outer;
                }

                --other;
                otherSecond = bondPairs[other];
                --other;
            } while (bondPairs[other] != first || otherSecond != second);

            pairCount -= 2;
            System.arraycopy(bondPairs, index + 2, bondPairs, index, pairCount - index);
        }

        return pairCount;
    }

    /**
     * Numbers the closure pairs starting from the last one recorded, which gets pairCount / 2,
     * down to 1 for the first. Each number goes into the first free slot of both atoms in
     * ringNeighbors, and each atom's partner is stored at the same slot in closurePartners.
     */
    private void fixRingClosures(int pairCount, int[] bondPairs, int[][] closurePartners, int[] bondFlags, int[] positions) {
        int[][] closures = this.ringNeighbors;
        int length = positions.length;

        for (int closure = pairCount / 2; closure > 0; --closure) {
            --pairCount;
            int atom1 = bondPairs[pairCount];
            --pairCount;
            int atom2 = bondPairs[pairCount];
            int bondType = bondFlags[atom1 * length + atom2] & 7;
            int pos1 = positions[atom1];
            int pos2 = positions[atom2];
            int[] slots = closures[atom1];

            int slot1;
            for (slot1 = 0; slot1 < slots.length && slots[slot1] != -1; ++slot1) {
            }

            slots[slot1] = closure;
            closurePartners[atom1][slot1] = atom2;
            slots = closures[atom2];

            int slot2;
            for (slot2 = 0; slot2 < slots.length && slots[slot2] != -1; ++slot2) {
            }

            slots[slot2] = closure;
            closurePartners[atom2][slot2] = atom1;
            // An atom that already holds a closure may need its numbers exchanged;
            // updateRingClosure does this.
            if (slot2 != 0) {
                this.updateRingClosure(pos1, slot1, pos2, slot2, closurePartners);
            }
        }

    }

    /**
     * Searches the atoms between the two positions for one holding the number in atom2's previous
     * slot. If one is found, atom1 takes that number, the in-between atom takes the number from
     * slot2, atom2's two partner entries are exchanged, and the check repeats one slot lower.
     * Example: atom2 holds 3 in slot 0 closing at X, and 2 in slot 1 closing at atom1; afterwards
     * X closes with 2 and atom1 with 3.
     */
    private void updateRingClosure(int pos1, int slot1, int pos2, int slot2, int[][] closurePartners) {
        int[][] closures = this.ringNeighbors;
        int atom2 = this.atomOrder[pos2];
        int atom1 = this.atomOrder[pos1];

        for (int pos = pos2 + 1; pos < pos1; ++pos) {
            int[] slots = closures[this.atomOrder[pos]];

            for (int j = 0; j < slots.length; ++j) {
                int closure = slots[j];
                if (closure != -1) {
                    int previousSlot = slot2 - 1;
                    // closures[atom2][slot2 - 1] is the number opened at atom2 just before this
                    // one.
                    if (closure == closures[atom2][previousSlot]) {
                        closures[atom1][slot1] = closures[atom2][previousSlot];
                        slots[j] = closures[atom2][slot2];
                        int swap = closurePartners[atom2][previousSlot];
                        closurePartners[atom2][previousSlot] = closurePartners[atom2][slot2];
                        closurePartners[atom2][slot2] = swap;
                        if (previousSlot > 0) {
                            this.updateRingClosure(pos1, slot1, pos2, previousSlot, closurePartners);
                        }

                        return;
                    }
                }
            }
        }

    }

    /**
     * Returns the unvisited atom with the smallest rank, taking the lowest index on ties, or -1
     * when every atom is visited.
     */
    private int findLowestUnvisited(int[] ranks, boolean[] visited) {
        int lowestRank = 0;
        int lowest = -1;

        for (int i = 0; i < ranks.length; ++i) {
            if (!visited[i] && (lowest == -1 || ranks[i] < lowestRank)) {
                lowestRank = ranks[i];
                lowest = i;
            }
        }

        return lowest;
    }

    /**
     * Works like findLowestUnvisited but over one atom's neighbor list, with ties going to the
     * earlier neighbor. The starting bound visited.length + 1 lies above any rank up to the atom
     * count.
     */
    private int findMinRankNeighbor(int[] ranks, boolean[] visited, int[] atomNeighbors) {
        int lowestRank = visited.length + 1;
        int lowest = -1;

        for (int i = 0; i < atomNeighbors.length; ++i) {
            int neighbor = atomNeighbors[i];
            if (!visited[neighbor] && ranks[neighbor] < lowestRank) {
                lowestRank = ranks[neighbor];
                lowest = neighbor;
            }
        }

        return lowest;
    }

    private int countUnvisited(int[] atomNeighbors, boolean[] visited) {
        int count = 0;

        for (int i = atomNeighbors.length - 1; i >= 0; --i) {
            if (!visited[atomNeighbors[i]]) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns the first unvisited neighbor of atom, other than next, from which next can be
     * reached through unvisited atoms; returns -1 when there is none.
     */
    private int findRingPathNeighbor(int atom, int next, boolean[] visited, boolean[] scratch) {
        int[] atomNeighbors = this.neighbors[atom];

        for (int i = 0; i < atomNeighbors.length; ++i) {
            int neighbor = atomNeighbors[i];
            if (neighbor != next && !visited[neighbor]) {
                // Each search starts from a fresh copy of visited, so atoms already placed, atom
                // included, block every path.
                System.arraycopy(visited, 0, scratch, 0, visited.length);
                if (this.isRingPathExists(atom, neighbor, next, scratch)) {
                    return neighbor;
                }
            }
        }

        return -1;
    }

    /**
     * A depth-first search that marks atoms in seen, never steps straight back to the atom it came
     * from, and succeeds as soon as it reaches target.
     */
    private boolean isRingPathExists(int from, int atom, int target, boolean[] seen) {
        for (int neighbor : this.neighbors[atom]) {
            if (neighbor != from && !seen[neighbor]) {
                seen[neighbor] = true;
                if (neighbor == target || this.isRingPathExists(atom, neighbor, target, seen)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds bondFlagMatrix over all nodes; every row is first set to -1 by copying one prepared
     * row.
     */
    private void buildBondFlagMatrix() {
        MoleculeGraph graph = this.graph;
        int nodeCount = graph.getNodeCount();
        int[][] ctab = this.neighbors;
        int[][] btab = this.bondIndexMatrix;
        int[] matrix = this.bondFlagMatrix = new int[nodeCount * nodeCount];
        int[] emptyRow = new int[nodeCount];

        for (int i = 0; i < nodeCount; ++i) {
            emptyRow[i] = -1;
        }

        for (int i = 0; i < nodeCount; ++i) {
            System.arraycopy(emptyRow, 0, matrix, i * nodeCount, nodeCount);
        }

        for (int i = 0; i < nodeCount; ++i) {
            graph.getNode(i);
            int[] atomNeighbors = ctab[i];

            for (int j = 0; j < atomNeighbors.length; ++j) {
                int neighbor = atomNeighbors[j];
                MolBond bond = graph.getBond(btab[i][neighbor]);
                // Keeps the type bits and flag bits 32, 64, 128, 512 and 1024 (mask 1767).
                int flags = bond.getFlags() & 1767;
                // A type-0 bond with a query string gets 2048, which makes appendBondSymbol write
                // that string.
                if ((flags & 7) == 0 && bond.getQuerystr() != null) {
                    flags |= 2048;
                }

                matrix[neighbor * nodeCount + i] = flags;
                matrix[i * nodeCount + neighbor] = flags;
            }
        }

    }

    /**
     * Returns parity bit 16 or 32, plus 64 when the parity has it, adjusted to the order in which
     * this atom's ligands appear in the output. Returns 0 for more than four neighbors, no parity,
     * or fewer than three real ligands.
     */
    private int computeStereoFlags(int atomIndex, int[][] closurePartners) {
        MoleculeGraph graph = this.graph;
        if (this.neighbors[atomIndex].length > 4) {
            return 0;
        }

        int placeholder = this.neighbors.length + 10;
        int length = this.neighbors.length;
        // SMARTS uses the local parity, SMILES the full parity.
        int parity = this.smartsMode ? this.graph.getLocalParity(atomIndex) : this.graph.getParity(atomIndex);
        boolean wiggly = (parity & 64) == 64;
        int parityBits = parity & 48;
        // Only parity 16 or 32 leads to a stereo mark.
        if (parityBits == 16 || parityBits == 32) {
            boolean[] ligandFlags = new boolean[2];
            int[] sorted = sortStereoNeighbors(atomIndex, ligandFlags, this.neighbors, graph);
            if (sorted[2] >= length) {
                // two hydrogen or implicit ligands: no stereo centre
                return 0;
            }
            int ligand0 = sorted[0];
            int ligand1 = sorted[1];
            int ligand2 = sorted[2];
            int ligand3 = sorted[3];
            boolean implicitLigand = ligandFlags[0];
            boolean hasHydrogen = ligandFlags[1];
            // Output position of the explicit hydrogen found by sortStereoNeighbors, used in place
            // of ligand 3.
            int hydrogenPos = hasHydrogen ? this.smilesIndexes[sorted[4]] : -1;
            // Sign of the ligands sorted by atom index, with placeholders last; it is compared
            // below with the sign of their output order.
            int sign = MolAtom.paritySign(ligand0, ligand1, ligand2, ligand3);
            int atomPos = this.smilesIndexes[atomIndex];
            int reference = -1;
            // For an atom that is not first, the reference is the ligand written nearest before
            // it, found by stepping back one position at a time. Example: an atom at position 6
            // with ligands at positions 2 and 4 gets reference 4.
            if (atomPos > 0) {
                // nearest ligand written before this atom
                int[] earlier = new int[4];
                int count = 0;
                for (int k = 0; k < 5; ++k) {
                    if (sorted[k] < length && this.smilesIndexes[sorted[k]] < atomPos) {
                        earlier[count++] = this.smilesIndexes[sorted[k]];
                    }
                }

                // Setting step to length ends the outer loop once a match is found.
                for (int step = 1; atomPos - step >= 0; ++step) {
                    for (int k = 0; k < count; ++k) {
                        if (atomPos - step == earlier[k]) {
                            reference = atomPos - step;
                            step = length;
                            break;
                        }
                    }
                }
            } else if (implicitLigand) {
                reference = atomPos;
            } else {
                // For a first atom without an implicit ligand, the reference is the partner of the
                // last filled closure slot; if there is none, it is the ligand written nearest
                // after the atom.
                int lastClosure = -1;
                int k = 0;
                int closureSlots = this.ringNeighbors[atomIndex].length;
                while (this.ringNeighbors[atomIndex][k] >= 0 && k < closureSlots) {
                    lastClosure = this.smilesIndexes[closurePartners[atomIndex][k++]];
                }

                if (lastClosure < 0) {
                    // nearest ligand written after this atom
                    int[] later = new int[4];
                    int count = 0;
                    for (int m = 0; m < 5; ++m) {
                        if (sorted[m] < length) {
                            later[count++] = this.smilesIndexes[sorted[m]];
                        }
                    }

                    for (int step = 1; atomPos + step < length; ++step) {
                        for (int m = 0; m < count; ++m) {
                            if (atomPos + step == later[m]) {
                                reference = atomPos + step;
                                step = length;
                                break;
                            }
                        }
                    }
                } else {
                    reference = lastClosure;
                }
            }

            // Closure digits follow the atom symbol directly, so closure partners count as
            // standing at atomPos + 1, + 2 and + 3, in the order their digits are written. Every
            // other later ligand moves back by the number of closures.
            int closureCount = 0;
            for (int k = 0; k < this.ringNeighbors[atomIndex].length; ++k) {
                if (this.ringNeighbors[atomIndex][k] >= 0) {
                    ++closureCount;
                }
            }

            int pos0 = this.smilesIndexes[ligand0];
            int pos1 = this.smilesIndexes[ligand1];
            int pos2 = this.smilesIndexes[ligand2];
            int pos3 = ligand3 < length ? this.smilesIndexes[ligand3] : -1;
            int order0;
            int order1;
            int order2;
            int order3;
            // Without closures, output positions are used as they are; an implicit ligand counts
            // as standing at the atom's own position, and an explicit hydrogen at its own
            // position.
            if (closureCount == 0) {
                order0 = pos0;
                order1 = pos1;
                order2 = pos2;
                order3 = implicitLigand ? atomPos : hasHydrogen ? hydrogenPos : pos3;
            } else if (closureCount == 1) {
                int firstClosure = this.smilesIndexes[closurePartners[atomIndex][0]];
                order0 = pos0 == reference ? pos0 : pos0 == firstClosure ? atomPos + 1 : pos0 < atomPos ? pos0 : pos0 + 1;
                order1 = pos1 == reference ? pos1 : pos1 == firstClosure ? atomPos + 1 : pos1 < atomPos ? pos1 : pos1 + 1;
                order2 = pos2 == reference ? pos2 : pos2 == firstClosure ? atomPos + 1 : pos2 < atomPos ? pos2 : pos2 + 1;
                order3 = implicitLigand ? atomPos
                        : hasHydrogen ? hydrogenPos < atomPos ? hydrogenPos : hydrogenPos + 1
                        : pos3 == reference ? pos3 : pos3 == firstClosure ? atomPos + 1 : pos3 < atomPos ? pos3 : pos3 + 1;
            } else if (closureCount == 2) {
                // The closure in slot 1 is written first, so its partner takes atomPos + 1.
                int firstClosure = this.smilesIndexes[closurePartners[atomIndex][1]];
                int secondClosure = this.smilesIndexes[closurePartners[atomIndex][0]];
                order0 = pos0 == reference ? pos0 : pos0 == firstClosure ? atomPos + 1 : pos0 == secondClosure ? atomPos + 2 : pos0 < atomPos ? pos0 : pos0 + 2;
                order1 = pos1 == reference ? pos1 : pos1 == firstClosure ? atomPos + 1 : pos1 == secondClosure ? atomPos + 2 : pos1 < atomPos ? pos1 : pos1 + 2;
                order2 = pos2 == reference ? pos2 : pos2 == firstClosure ? atomPos + 1 : pos2 == secondClosure ? atomPos + 2 : pos2 < atomPos ? pos2 : pos2 + 2;
                order3 = implicitLigand ? atomPos
                        : hasHydrogen ? hydrogenPos < atomPos ? hydrogenPos : hydrogenPos + 2
                        : pos3 == reference ? pos3 : pos3 == firstClosure ? atomPos + 1 : pos3 == secondClosure ? atomPos + 2 : pos3 < atomPos ? pos3 : pos3 + 2;
            } else {
                int firstClosure = this.smilesIndexes[closurePartners[atomIndex][2]];
                int secondClosure = this.smilesIndexes[closurePartners[atomIndex][1]];
                int thirdClosure = this.smilesIndexes[closurePartners[atomIndex][0]];
                order0 = pos0 == reference ? pos0
                        : pos0 == firstClosure ? atomPos + 1 : pos0 == secondClosure ? atomPos + 2 : pos0 == thirdClosure ? atomPos + 3 : pos0 < atomPos ? pos0 : pos0 + 3;
                order1 = pos1 == reference ? pos1
                        : pos1 == firstClosure ? atomPos + 1 : pos1 == secondClosure ? atomPos + 2 : pos1 == thirdClosure ? atomPos + 3 : pos1 < atomPos ? pos1 : pos1 + 3;
                order2 = pos2 == reference ? pos2
                        : pos2 == firstClosure ? atomPos + 1 : pos2 == secondClosure ? atomPos + 2 : pos2 == thirdClosure ? atomPos + 3 : pos2 < atomPos ? pos2 : pos2 + 3;
                order3 = implicitLigand ? atomPos
                        : hasHydrogen ? hydrogenPos < atomPos ? hydrogenPos : hydrogenPos + 3
                        : pos3 == reference ? pos3
                        : pos3 == firstClosure ? atomPos + 1 : pos3 == secondClosure ? atomPos + 2 : pos3 == thirdClosure ? atomPos + 3 : pos3 < atomPos ? pos3 : pos3 + 3;
            }

            // Any entry equal to the reference is replaced by placeholder + 1, which exceeds every
            // position, before the signs are compared; a different sign flips the parity.
            if (sign != MolAtom.paritySign(order0 == reference ? placeholder + 1 : order0, order1 == reference ? placeholder + 1 : order1,
                    order2 == reference ? placeholder + 1 : order2, order3 == reference ? placeholder + 1 : order3)) {
                // Swaps 16 and 32, for example ~16 & 48 = 32.
                parityBits = ~parityBits & 48;
            }

            if (wiggly) {
                parityBits |= 64;
            }

            return parityBits;
        }

        parityBits = 0;
        return parityBits;
    }

    /**
     * Returns the neighbors of atomIndex in ascending index order in entries 0 to 3. A missing
     * fourth neighbor and every hydrogen without a mass number become placeholder, which sorts
     * last. Entry 4 holds the last such hydrogen, or placeholder + 1 when there is none.
     * ligandFlags[0] reports the missing neighbor and ligandFlags[1] the hydrogen.
     */
    private static int[] sortStereoNeighbors(int atomIndex, boolean[] ligandFlags, int[][] ctab, MoleculeGraph graph) {
        int[] sorted = new int[5];
        int placeholder = ctab.length + 10;
        sorted[4] = placeholder + 1;
        int hydrogen = -1;
        // With three neighbors, the fourth entry is a placeholder for the implicit ligand.
        if (ctab[atomIndex].length == 3) {
            sorted[3] = placeholder;
            ligandFlags[0] = true;
        }

        for (int k = 0; k < ctab[atomIndex].length; ++k) {
            int neighbor = ctab[atomIndex][k];
            MolAtom atom = graph.getAtom(neighbor);
            // A hydrogen with no mass number becomes a placeholder.
            if (atom.getAtno() == 1 && atom.getMassno() == 0) {
                sorted[k] = placeholder;
                ligandFlags[1] = true;
                hydrogen = neighbor;
            } else {
                sorted[k] = neighbor;
            }
        }

        int k = 1;

        // An exchange sort over the first four entries that restarts from the front after each
        // swap. Example: {7, P, 2, 5} ends as {2, 5, 7, P}.
        do {
            if (sorted[k - 1] > sorted[k]) {
                int swap = sorted[k - 1];
                sorted[k - 1] = sorted[k];
                sorted[k] = swap;
                k = 1;
            } else {
                ++k;
            }
        } while (k < 4);

        // Entry 4 is set only after the sort, so it stays out of the ordering.
        if (ligandFlags[1]) {
            sorted[4] = hydrogen;
        }

        return sorted;
    }

    /**
     * Returns the first neighbor of atom that holds the given closure number in any slot, or -1.
     */
    private int findRingClosurePartner(int closure, int atom) {
        int[] atomNeighbors = this.neighbors[atom];
        int[][] closures = this.ringNeighbors;

        for (int i = 0; i < atomNeighbors.length; ++i) {
            int neighbor = atomNeighbors[i];
            int[] slots = closures[neighbor];

            for (int j = 0; j < slots.length; ++j) {
                if (slots[j] == closure) {
                    return neighbor;
                }
            }
        }

        return -1;
    }

    /**
     * Example: the branch-open bit at positions 1 and 3 and the close bit at position 2 give
     * levels 0, 0, 1, 0, 1.
     */
    private void computeBranchIndex() {
        int length = this.neighbors.length;
        this.branchLevel = new int[length];
        int level = 0;
        long[] flags = this.atomFlags;

        for (int i = 0; i < length; ++i) {
            this.branchLevel[i] = level;
            long atomFlag = flags[i];
            if ((atomFlag & 2L) != 0L) {
                ++level;
            }

            if ((atomFlag & 4L) != 0L) {
                --level;
            }
        }

    }

    /**
     * Derives the slash marks for double-bond geometry. In bondInfo[i][0], bit 2 marks a bond that
     * may carry a slash, bit 4 a double bond and bit 1 a bond already decided. assignBondStereo
     * classifies bonds, propagateStereo chooses slash directions, and storeBondMarks copies the
     * result per output position.
     */
    private void computeBondMarks(int[][] btab) {
        MoleculeGraph graph = this.graph;
        int[][] closures = this.ringNeighbors;
        int bondCount = graph.getBondCount();
        int[][] info = new int[bondCount][8];
        this.bondInfo = info;
        boolean hasUnspecifiedDouble = false;

        for (int i = 0; i < bondCount; ++i) {
            MolBond bond = graph.getBond(i);
            int type = bond.getType();
            int flags = bond.getFlags();
            // Single, double and type-0 bonds start as slash candidates.
            if (type == 1 || type == 2 || type == 0) {
                info[i][0] = 2;
            }

            // A double bond with flag 128 triggers the extra passes below.
            if (type == 2 && (flags & 128) == 128) {
                hasUnspecifiedDouble = true;
            }
        }

        int length = this.neighbors.length;
        this.bondStereoMarks = new int[length];
        this.bondMarkMatrix = new int[length][];

        for (int i = 0; i < length; ++i) {
            // One entry per closure slot of the atom at each position.
            this.bondMarkMatrix[i] = new int[closures[this.atomOrder[i]].length];
        }

        this.assignBondStereo(btab);

        // Clears bit 1 on every bond but keeps the candidate choices made by assignBondStereo, so
        // propagateStereo starts with all bonds undecided.
        for (int i = 0; i < info.length; ++i) {
            info[i][0] &= ~1;
        }

        this.propagateStereo();
        // The '?' markers are first set on the reference bonds of double bonds carrying 512. They
        // are then removed where a reference also serves a double bond without 512, and
        // resolveStereoConflicts walks the bonds again. A warning is printed when some such double
        // bond ends with no marked reference.
        if (hasUnspecifiedDouble) {
            this.setStereoFlagsOn();
            this.clearStereoFlags();
            this.resolveStereoConflicts();
            if (!this.hasAllStereoResolved()) {
                System.err.println("Warning: \nThe molecule has double bond with unspec flag which is supressed in the SMARTS string.");
            }
        }

        // Every bond now counts as decided, so storeBondMarks sees slash bonds as 3 in the low
        // bits.
        for (int i = 0; i < info.length; ++i) {
            info[i][0] |= 1;
        }

        // storeBondMarks copies the decided marks into bondStereoMarks and bondMarkMatrix.
        this.storeBondMarks();
    }

    /**
     * Classifies bonds in four passes: double bonds on SSSR rings, acyclic double bonds, and
     * ring-closure single bonds. The last pass handles the single bonds next to each double bond
     * still kept, leaving at most one slash candidate per side.
     */
    private void assignBondStereo(int[][] btab) {
        int[][] info = this.bondInfo;
        MoleculeGraph graph = this.graph;
        int[][] sssr = graph.getSSSR();

        for (int r = 0; r < sssr.length; ++r) {
            int[] ring = sssr[r];
            int ringSize = ring.length;
            int stereoBondCount = 0;
            int transCount = 0;

            for (int k = 0; k < ringSize; ++k) {
                int atom1 = ring[k];
                int atom2 = ring[(k + 1) % ringSize];
                int bondIndex = btab[atom1][atom2];
                MolBond bond = graph.getBond(bondIndex);
                int type = bond.getType();
                // Bit 16 marks ring membership for the later passes.
                info[bondIndex][0] |= 16;
                if (type == 2 && (info[bondIndex][0] & 2) != 0) {
                    graph.getAtom(atom1);
                    graph.getAtom(atom2);
                    int previous = ring[(k + ringSize - 1) % ringSize];
                    int next = ring[(k + 2) % ringSize];
                    int previousBond = btab[previous][atom1];
                    int nextBond = btab[atom2][next];
                    MolBond bond1 = graph.getBond(previousBond);
                    MolBond bond2 = graph.getBond(nextBond);
                    this.computeBondSides(bondIndex);
                    // When both flanking ring bonds are single, they become the references in [5]
                    // and [6]. Stereo bits 96 or 0 then drop candidacy, 64 sets 1024 unless the
                    // 'r' option is on, and 128 sets 512. Otherwise candidacy is dropped.
                    if (bond1.getType() == 1 && bond2.getType() == 1) {
                        ++stereoBondCount;
                        MolAtom previousAtom = graph.getAtom(previous);
                        MolAtom nextAtom = graph.getAtom(next);
                        info[bondIndex][5] = previousBond;
                        info[bondIndex][6] = nextBond;
                        int stereo = graph.getStereo2(bond, previousAtom, nextAtom, this.queryStereo);
                        int cisTrans = stereo & 96;
                        if (!this.ignoreDoubleStereo && cisTrans == 64) {
                            info[bondIndex][0] |= 1024;
                            ++transCount;
                        } else if (cisTrans == 96 || cisTrans == 0) {
                            info[bondIndex][0] &= ~2;
                        }

                        if ((stereo & 128) == 128) {
                            info[bondIndex][0] |= 512;
                        }
                    } else {
                        info[bondIndex][0] &= ~2;
                    }

                    // Rings of fewer than seven atoms set 64, which makes clearRedundantFlag drop
                    // candidacy unless 2048 is set.
                    if (ringSize < 7) {
                        info[bondIndex][0] |= 64;
                    }
                }
            }

            for (int k = 0; k < ringSize; ++k) {
                int atom1 = ring[k];
                int atom2 = ring[(k + 1) % ringSize];
                int bondIndex = btab[atom1][atom2];
                MolBond bond = graph.getBond(bondIndex);
                int type = bond.getType();
                int flags = info[bondIndex][0];
                if (type == 2 && (flags & 2) != 0) {
                    int previous = ring[(k + ringSize - 1) % ringSize];
                    int next = ring[(k + 2) % ringSize];
                    int updated;
                    // Calls transformCT with 64 when 1024 is set and with 32 otherwise; a result
                    // of 64 adds 131072, anything else adds 262144.
                    if (bond.transformCT(graph.getNode(previous), graph.getNode(next), (flags & 1024) != 0 ? 64 : 32) == 64) {
                        updated = flags | 131072;
                    } else {
                        updated = flags | 262144;
                    }

                    info[bondIndex][0] = updated;
                }

                this.clearRedundantFlag(bondIndex);
            }
        }

        int length = info.length;

        // For acyclic double bonds with neighbors on both sides, stereo bits 96 or 0 drop
        // candidacy and 128 sets 512.
        for (int i = 0; i < length; ++i) {
            MolBond bond = graph.getBond(i);
            if (bond.getType() == 2 && (info[i][0] & 16) == 0) {
                this.computeBondSides(i);
                if ((info[i][0] & 32) != 0) {
                    int stereo = graph.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4(), this.queryStereo);
                    int cisTrans = stereo & 96;
                    if (cisTrans == 96 || cisTrans == 0 || cisTrans == 256) {
                        info[i][0] &= ~2;
                    }

                    if ((stereo & 128) == 128) {
                        info[i][0] |= 512;
                    }
                }

                this.clearRedundantFlag(i);
            }
        }

        // Bonds not yet classed as double get their sides computed, and ring candidates are
        // checked for being closures; double bonds are marked decided.
        for (int i = 0; i < length; ++i) {
            int flags = info[i][0];
            if ((flags & 4) == 0) {
                this.computeBondSides(i);
                if ((flags & 18) == 18) {
                    this.markRingBondStereo(i);
                }
            } else {
                info[i][0] |= 1;
            }
        }

        // For each double bond that is both a candidate and decided, markNeighborBonds leaves at
        // most one slash bond per side.
        for (int i = 0; i < info.length; ++i) {
            if ((info[i][0] & 7) == 7) {
                this.markNeighborBonds(i, 1);
                this.markNeighborBonds(i, 2);
            }
        }

    }

    /**
     * Fills bondInfo for one bond unless it is already decided. [1] and [2] hold the ends,
     * earlier-written first, and [3] and [4] hold the per-side counts. Flag bits: 8 for a degree-1
     * end, 16384 for an adjacent double bond, 32768 or 65536 for a side whose bond orders sum
     * above 4, 32 for counts on both sides, and 4 for a double bond.
     */
    private void computeBondSides(int bondIndex) {
        MoleculeGraph graph = this.graph;
        int[][] ctab = this.neighbors;
        int[][] btab = this.bondIndexMatrix;
        MolBond bond = graph.getBond(bondIndex);
        int type = bond.getType();
        int[][] info = this.bondInfo;
        int flags = info[bondIndex][0];
        if ((flags & 1) == 0) {
            CNode node1 = bond.getNode1();
            CNode outer1 = null;
            CNode outer2 = null;
            int atom1 = info[bondIndex][1] = graph.indexOf(node1);
            int[] neighbors1 = ctab[atom1];
            int degree1 = neighbors1.length;
            int bondSum1 = type;
            boolean acyclicDouble = type == 2 && (flags & 16) == 0;
            boolean lowDegree1 = degree1 < 4;
            if (degree1 == 1) {
                flags |= 8;
            }

            for (int k = 0; k < degree1; ++k) {
                int otherIndex = btab[atom1][neighbors1[k]];
                MolBond other = graph.getBond(otherIndex);
                if (!bond.equals(other)) {
                    int otherType = other.getType();
                    bondSum1 += otherType;
                    // For a non-double bond, each neighboring double bond that is still a
                    // candidate counts for this side. For a double bond, each non-double neighbor
                    // counts, and a neighboring double bond sets 16384.
                    if (type != 2) {
                        if (otherType == 2 && (info[otherIndex][0] & 2) != 0) {
                            ++info[bondIndex][3];
                        }
                    } else if (otherType != 2) {
                        ++info[bondIndex][3];
                        if (acyclicDouble && degree1 == 2) {
                            outer1 = other.getOtherNode(node1);
                        }
                    } else {
                        flags |= 16384;
                    }
                }
            }

            if (bondSum1 > 4) {
                flags |= 32768;
            }

            CNode node2 = bond.getNode2();
            int atom2 = info[bondIndex][2] = graph.indexOf(node2);
            // Orders the ends by output position so that [1] is written first; the locals atom1
            // and atom2 keep the graph order.
            if (this.smilesIndexes[atom1] > this.smilesIndexes[atom2]) {
                info[bondIndex][1] = atom2;
                info[bondIndex][2] = atom1;
            }

            int[] neighbors2 = ctab[atom2];
            int degree2 = neighbors2.length;
            int bondSum2 = type;
            boolean lowDegree = lowDegree1 ? degree2 < 4 : false;
            if (degree2 == 1) {
                flags |= 8;
            }

            for (int k = 0; k < degree2; ++k) {
                int otherIndex = btab[atom2][neighbors2[k]];
                MolBond other = graph.getBond(otherIndex);
                if (!bond.equals(other)) {
                    int otherType = other.getType();
                    bondSum2 += otherType;
                    if (type != 2) {
                        if (otherType == 2 && (info[otherIndex][0] & 2) != 0) {
                            ++info[bondIndex][4];
                        }
                    } else if (otherType != 2) {
                        ++info[bondIndex][4];
                        if (acyclicDouble && degree2 == 2 && outer1 != null) {
                            outer2 = other.getOtherNode(node2);
                        }
                    } else {
                        flags |= 16384;
                    }
                }
            }

            if (bondSum2 > 4) {
                flags |= 65536;
            }

            // An acyclic double bond with two-neighbor ends whose outer atoms give stereo value 32
            // sets 1024.
            if (acyclicDouble && outer1 != null && outer2 != null && (graph.getStereo2(bond, outer1, outer2, this.queryStereo) & 96) == 32) {
                flags |= 1024;
            }

            // Next to another double bond, candidacy survives only if one side's bond orders sum
            // above 4, and in that case 16384 is cleared instead.
            if ((flags & 16384) != 0) {
                if ((flags & 98304) != 0) {
                    flags &= ~16384;
                } else {
                    flags &= ~2;
                }
            }

            // No counts on either side drops candidacy; counts on both sides set 32.
            if (info[bondIndex][3] == 0 && info[bondIndex][4] == 0) {
                flags &= ~2;
            } else if (info[bondIndex][3] > 0 && info[bondIndex][4] > 0) {
                flags |= 32;
            }

            // A double bond stays a candidate only if both ends have fewer than four neighbors and
            // neither has just one; bond flag 256 adds 2048.
            if (type == 2) {
                if (!lowDegree) {
                    flags &= ~2;
                }

                if ((flags & 8) != 0) {
                    flags &= ~2;
                }

                if ((bond.getFlags() & 256) != 0) {
                    flags |= 2048;
                }

                flags |= 4;
            }

            // A non-double bond with counts on both sides is decided at once.
            if (type != 2 && (flags & 32) != 0) {
                flags |= 1;
            }

            if ((info[bondIndex][0] & 2) == 0) {
                info[bondIndex][0] |= 1;
            }
        }

        info[bondIndex][0] = flags;
    }

    /**
     * If both ends share a closure number, the bond is written as a ring closure. The method then
     * sets 128 and stores in [7] the slot index at the end held in [2], which storeBondMarks uses
     * to address bondMarkMatrix.
     */
    private void markRingBondStereo(int bondIndex) {
        int[][] closures = this.ringNeighbors;
        int[][] info = this.bondInfo;
        int atom1 = info[bondIndex][1];
        int atom2 = info[bondIndex][2];

        for (int i = 0; i < closures[atom1].length; ++i) {
            int closure = closures[atom1][i];
            if (closure != -1) {
                for (int j = 0; j < closures[atom2].length; ++j) {
                    if (closure == closures[atom2][j]) {
                        info[bondIndex][0] |= 128;
                        info[bondIndex][7] = j;
                        return;
                    }
                }
            }
        }

    }

    /**
     * Unless 2048 is set, drops candidacy when 64 is set, or when 1024 and 16 are set without 64
     * (1104 masked to 1040). Example: flags 1042 lose bit 2 and become 1040.
     */
    private void clearRedundantFlag(int bondIndex) {
        int[] entry = this.bondInfo[bondIndex];
        int flags = entry[0];
        if ((flags & 2) != 0 && (flags & 2048) == 0 && ((flags & 64) != 0 || (flags & 1104) == 1040)) {
            flags &= ~2;
        }

        entry[0] = flags;
    }

    /**
     * Limits the bonds at one end of a double bond, side 1 or 2, to a single slash candidate. At
     * an atom with more than two neighbors, the pick goes to a ring candidate that is not a
     * closure, or else to the bond whose far atom sits one position before the atom (side 1) or
     * after it (side 2). If any neighbor is already decided, nothing is picked. Every undecided
     * neighbor becomes decided.
     */
    private void markNeighborBonds(int bondIndex, int side) {
        int[][] ctab = this.neighbors;
        int[][] btab = this.bondIndexMatrix;
        int[][] info = this.bondInfo;
        int atom = info[bondIndex][side];
        int[] atomNeighbors = ctab[atom];
        int degree = atomNeighbors.length;
        if (degree > 2) {
            int fixedCount = 0;
            int count = 0;
            int[] candidates = new int[degree];
            int chosen = -1;
            int ringChosen = -1;

            for (int k = 0; k < degree; ++k) {
                int other = btab[atom][atomNeighbors[k]];
                if (other != bondIndex) {
                    int otherFlags = info[other][0];
                    if ((otherFlags & 4) == 0) {
                        if ((otherFlags & 1) != 0) {
                            ++fixedCount;
                        } else {
                            // 146 masked to 18 means a ring bond that is still a candidate and is
                            // not a closure.
                            if ((otherFlags & 146) == 18) {
                                ringChosen = count;
                            }

                            if (ringChosen == -1) {
                                int far = info[other][1];
                                if (far == atom) {
                                    far = info[other][2];
                                }

                                // atomPos + 2·side − 3 equals atomPos − 1 for side 1 and atomPos +
                                // 1 for side 2.
                                if (this.smilesIndexes[atom] + (side << 1) - 3 == this.smilesIndexes[far]) {
                                    chosen = count;
                                }
                            }
                        }

                        candidates[count++] = other;
                    }
                }
            }

            if (ringChosen != -1) {
                chosen = ringChosen;
            }

            // A decided neighbor already settles this side, so every remaining candidate loses its
            // candidacy.
            if (fixedCount > 0) {
                chosen = -1;
            }

            boolean first = true;

            for (int m = 0; m < count; ++m) {
                int other = candidates[m];
                int otherFlags = info[other][0];
                if ((otherFlags & 1) == 0) {
                    if (chosen != -1) {
                        if (chosen != m) {
                            otherFlags &= ~2;
                        }
                    } else if (fixedCount == 0) {
                        if (first) {
                            first = false;
                        } else {
                            otherFlags &= ~2;
                        }
                    } else {
                        otherFlags &= ~2;
                    }

                    otherFlags |= 1;
                }

                info[other][0] = otherFlags;
            }

            return;
        }

        // With at most two neighbors, the other bond at this atom is marked decided. At a degree-1
        // atom the only bond is this one, and nothing changes.
        int other = btab[atom][atomNeighbors[0]];
        if (other != bondIndex) {
            info[other][0] |= 1;
        } else if (degree == 2) {
            info[btab[atom][atomNeighbors[1]]][0] |= 1;
        }

    }

    /**
     * Repeatedly takes a pending double bond. If neither side has a reference yet, the first
     * undecided candidate single bond at its first end is fixed as one through markAdjacentBonds.
     * Slash directions then spread from it and through every bond findNextPendingBond returns,
     * until no double bond is pending.
     */
    private void propagateStereo() {
        boolean mark = true;
        int[][] ctab = this.neighbors;
        int[][] btab = this.bondIndexMatrix;
        int[][] info = this.bondInfo;

        for (int pending = this.findPendingBond(); pending > -1; pending = this.findPendingBond()) {
            // 12288 covers both reference bits, so zero means no reference on either side.
            if ((info[pending][0] & 12288) == 0) {
                int atom = info[pending][1];
                int[] atomNeighbors = ctab[atom];

                for (int k = 0; k < atomNeighbors.length; ++k) {
                    int other = btab[atom][atomNeighbors[k]];
                    if ((info[other][0] & 7) == 2) {
                        this.markAdjacentBonds(other, mark);
                        break;
                    }
                }
            }

            for (int bond = pending; bond > -1; bond = this.findNextPendingBond()) {
                this.propagateFromBond(bond, mark);
            }
        }

    }

    /**
     * Returns a double bond that is a candidate but undecided (low bits equal 6). The first pass
     * prefers a bond with an end whose other bonds carry neither 4 nor 32. The second pass accepts
     * an end whose other bonds carry no 4. Returns -1 when none is left.
     */
    int findPendingBond() {
        int[][] ctab = this.neighbors;
        int[][] btab = this.bondIndexMatrix;
        int[][] info = this.bondInfo;
        int length = info.length;

        for (int i = 0; i < length; ++i) {
            if ((info[i][0] & 7) == 6) {
                int atom1 = info[i][1];
                int atom2 = info[i][2];
                boolean free1 = true;

                for (int k = 0; k < ctab[atom1].length; ++k) {
                    int neighbor = ctab[atom1][k];
                    int otherFlags = info[btab[neighbor][atom1]][0];
                    if (neighbor != atom2 && (otherFlags & 36) != 0) {
                        free1 = false;
                        break;
                    }
                }

                if (free1) {
                    return i;
                }

                boolean free2 = true;

                for (int k = 0; k < ctab[atom2].length; ++k) {
                    int neighbor = ctab[atom2][k];
                    int otherFlags = info[btab[atom2][neighbor]][0];
                    if (neighbor != atom1 && (otherFlags & 36) != 0) {
                        free2 = false;
                        break;
                    }
                }

                if (free2) {
                    return i;
                }
            }
        }

        for (int i = 0; i < length; ++i) {
            if ((info[i][0] & 7) == 6) {
                int atom1 = info[i][1];
                int atom2 = info[i][2];
                boolean free1 = true;

                for (int k = 0; k < ctab[atom1].length; ++k) {
                    int neighbor = ctab[atom1][k];
                    int otherFlags = info[btab[neighbor][atom1]][0];
                    if (neighbor != atom2 && (otherFlags & 4) != 0) {
                        free1 = false;
                    }
                }

                if (free1) {
                    return i;
                }

                boolean free2 = true;

                for (int k = 0; k < ctab[atom2].length; ++k) {
                    int neighbor = ctab[atom2][k];
                    int otherFlags = info[btab[atom2][neighbor]][0];
                    if (neighbor != atom1 && (otherFlags & 4) != 0) {
                        free2 = false;
                    }
                }

                if (free2) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns an undecided double bond that touches a decided bond at either end, or -1.
     */
    int findNextPendingBond() {
        int[][] ctab = this.neighbors;
        int[][] btab = this.bondIndexMatrix;
        int[][] info = this.bondInfo;
        int length = info.length;

        for (int i = 0; i < length; ++i) {
            if ((info[i][0] & 5) == 4) {
                int atom1 = info[i][1];
                int atom2 = info[i][2];
                boolean found1 = false;

                for (int k = 0; k < ctab[atom1].length; ++k) {
                    int neighbor = ctab[atom1][k];
                    int otherFlags = info[btab[neighbor][atom1]][0];
                    if (neighbor != atom2 && (otherFlags & 1) != 0) {
                        found1 = true;
                        break;
                    }
                }

                if (found1) {
                    return i;
                }

                boolean found2 = false;

                for (int k = 0; k < ctab[atom2].length; ++k) {
                    int neighbor = ctab[atom2][k];
                    int otherFlags = info[btab[atom2][neighbor]][0];
                    if (neighbor != atom1 && (otherFlags & 1) != 0) {
                        found2 = true;
                        break;
                    }
                }

                if (found2) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Decides a double bond and sets the directions of the candidate single bonds around it,
     * relative to its reference bond. On the reference side it compares output positions; on the
     * far side it also uses getStereo2 between the two outer atoms. A neighboring double bond
     * takes this reference instead and is handled recursively, so a conjugated chain is set in one
     * call.
     */
    private void propagateFromBond(int bondIndex, boolean mark) {
        MoleculeGraph graph = this.graph;
        int[][] ctab = this.neighbors;
        int[][] btab = this.bondIndexMatrix;
        int[][] info = this.bondInfo;
        // Uses the side whose reference is set, 4096 meaning side [1]; without 4096, side 1 is
        // used.
        int side = (info[bondIndex][0] & 4096) != 0 ? 0 : 1;
        // 12289 sets the decided bit and both reference bits.
        info[bondIndex][0] |= 12289;
        int farAtom = -1;
        MolAtom farAtomObject = null;
        int atom1 = info[bondIndex][1 + side];
        int atom2 = info[bondIndex][2 - side];
        int[] neighbors1 = ctab[atom1];
        int refBond = info[bondIndex][5 + side];
        boolean refUp = (info[refBond][0] & 256) != 0;

        for (int k = 0; k < neighbors1.length; ++k) {
            int other = btab[atom1][neighbors1[k]];
            if (other != refBond) {
                continue;
            }

            farAtom = info[other][1];
            if (farAtom == atom1) {
                farAtom = info[other][2];
            }

            farAtomObject = graph.getAtom(farAtom);
            break;
        }

        for (int k = 0; k < neighbors1.length; ++k) {
            int other = btab[atom1][neighbors1[k]];
            int otherFlags = info[other][0];
            // (flags & 3) == 2 means a candidate that is not yet decided.
            if (other != refBond && (otherFlags & 3) == 2) {
                if ((otherFlags & 4) == 0) {
                    boolean bothPlain = (otherFlags & 128) == 0 && (info[refBond][0] & 128) == 0;
                    boolean same = bothPlain && this.smilesIndexes[atom1] < this.smilesIndexes[atom2];
                    same = bothPlain || this.smilesIndexes[atom1] >= this.smilesIndexes[atom2] || this.smilesIndexes[farAtom] >= this.smilesIndexes[atom1] ? same : !same;
                    same = bothPlain || this.smilesIndexes[atom2] >= this.smilesIndexes[atom1] || this.smilesIndexes[atom1] >= this.smilesIndexes[farAtom] ? same : !same;
                    int updated;
                    // Bit 256 becomes '/' in storeBondMarks; same keeps the reference's direction,
                    // and otherwise the opposite direction is used.
                    if (same) {
                        updated = otherFlags | (refUp ? 256 : 0);
                    } else {
                        updated = otherFlags | (refUp ? 0 : 256);
                    }

                    info[other][0] = updated;
                    this.markAdjacentBonds(other, mark);
                } else {
                    boolean fromFirst = info[other][1] == atom1;
                    info[other][0] |= fromFirst ? 4096 : 8192;
                    info[other][5 + (fromFirst ? 0 : 1)] = refBond;
                    this.propagateFromBond(other, mark);
                }
            }
        }

        int[] neighbors2 = ctab[atom2];

        for (int k = 0; k < neighbors2.length; ++k) {
            int other = btab[atom2][neighbors2[k]];
            int otherFlags = info[other][0];
            if (other != bondIndex && (otherFlags & 3) == 2) {
                if ((otherFlags & 4) == 0) {
                    int far2 = info[other][1];
                    if (far2 == atom2) {
                        far2 = info[other][2];
                    }

                    MolAtom far2Atom = graph.getAtom(far2);
                    if (farAtomObject != null) {
                        boolean bothMarked = (otherFlags & 128) != 0 && (info[refBond][0] & 128) != 0;
                        boolean bothPlain = (otherFlags & 128) == 0 && (info[refBond][0] & 128) == 0;
                        // Bits 96 equal to 64 from getStereo2 between the outer atoms are read as
                        // trans.
                        boolean trans = (graph.getStereo2(graph.getBond(bondIndex), farAtomObject, far2Atom, this.queryStereo) & 96) == 64;
                        boolean first = bothMarked
                                || (this.smilesIndexes[atom1] >= this.smilesIndexes[atom2] || this.smilesIndexes[farAtom] <= this.smilesIndexes[atom1])
                                && (this.smilesIndexes[atom2] >= this.smilesIndexes[atom1] || this.smilesIndexes[far2] <= this.smilesIndexes[atom2])
                                ? trans : !trans;
                        boolean second = bothPlain
                                || (this.smilesIndexes[atom1] >= this.smilesIndexes[atom2] || this.smilesIndexes[atom2] >= this.smilesIndexes[far2])
                                && (this.smilesIndexes[atom2] >= this.smilesIndexes[atom1] || this.smilesIndexes[atom1] >= this.smilesIndexes[farAtom])
                                ? first : !first;
                        if ((bothMarked ? !second : second) ^ refUp) {
                            otherFlags |= 256;
                        }
                    }

                    info[other][0] = otherFlags;
                    this.markAdjacentBonds(other, mark);
                } else {
                    boolean fromFirst = info[other][1] == atom2;
                    info[other][0] |= fromFirst ? 4096 : 8192;
                    info[other][5 + (fromFirst ? 0 : 1)] = refBond;
                    this.propagateFromBond(other, mark);
                }
            }
        }

    }

    /**
     * Records bondIndex as the reference on the matching side of every double bond that shares one
     * of its atoms, setting 4096 with [5] or 8192 with [6]. It then marks the bond decided when
     * mark is true.
     */
    private void markAdjacentBonds(int bondIndex, boolean mark) {
        int[][] info = this.bondInfo;
        int atom1 = info[bondIndex][1];
        int atom2 = info[bondIndex][2];

        for (int i = 0; i < info.length; ++i) {
            if ((info[i][0] & 4) == 4) {
                if (info[i][1] == atom1 || info[i][1] == atom2) {
                    info[i][0] |= 4096;
                    info[i][5] = bondIndex;
                } else if (info[i][2] == atom1 || info[i][2] == atom2) {
                    info[i][0] |= 8192;
                    info[i][6] = bondIndex;
                }
            }
        }

        if (mark) {
            info[bondIndex][0] |= 1;
        }

    }

    /**
     * Mask 519 selects decided candidate double bonds that carry 512; their two reference bonds
     * get 512.
     */
    private void setStereoFlagsOn() {
        int[][] info = this.bondInfo;
        int mask = 519;

        for (int i = 0; i < info.length; ++i) {
            if ((info[i][0] & mask) == mask) {
                info[info[i][5]][0] |= 512;
                info[info[i][6]][0] |= 512;
            }
        }

    }

    /**
     * Decided candidate double bonds without 512 clear it from their references, so a reference
     * they share loses the mark set just before.
     */
    private void clearStereoFlags() {
        int[][] info = this.bondInfo;
        int expected = 7;
        int mask = 519;

        for (int i = 0; i < info.length; ++i) {
            int flags = info[i][0];
            if ((flags & mask) == expected) {
                info[info[i][5]][0] &= ~512;
                info[info[i][6]][0] &= ~512;
            }
        }

    }

    /**
     * -12290 is ~12289: this clears the decided and reference bits on every bond, then walks the
     * pending double bonds again with resolveBond.
     */
    private void resolveStereoConflicts() {
        int[][] info = this.bondInfo;
        int mask = -12290;

        for (int i = 0; i < info.length; ++i) {
            info[i][0] &= mask;
        }

        for (int pending = this.findPendingBond(); pending > -1; pending = this.findPendingBond()) {
            this.resolveBond(pending);
        }

    }

    /**
     * Marks a double bond decided and, when both references carry 512, keeps the mark only on the
     * first. References with bit 32 are decided, and the walk continues into bonds at their far
     * atoms whose flags have no bit other than 4. When one reference bit is already set, only the
     * other side is followed.
     */
    private void resolveBond(int bondIndex) {
        int[][] info = this.bondInfo;
        int flags = info[bondIndex][0];
        int refBond1 = info[bondIndex][5];
        int atom1 = info[bondIndex][1];
        int atom2 = info[bondIndex][2];
        int refBond2 = info[bondIndex][6];
        MoleculeGraph graph = this.graph;
        int[][] ctab = this.neighbors;
        int[][] btab = this.bondIndexMatrix;
        if ((flags & 12288) == 0) {
            boolean unspec1 = (info[refBond1][0] & 512) != 0;
            boolean unspec2 = (info[refBond2][0] & 512) != 0;
            boolean shared1 = (info[refBond1][0] & 32) != 0;
            boolean shared2 = (info[refBond2][0] & 32) != 0;
            if (unspec1 && unspec2) {
                info[refBond1][0] &= ~512;
            }

            info[bondIndex][0] |= 12289;
            if (shared1) {
                MolBond bond = graph.getBond(refBond1);
                info[refBond1][0] |= 1;
                int far = graph.indexOf(bond.getOtherAtom(graph.getAtom(atom1)));
                int[] farNeighbors = ctab[far];

                for (int k = 0; k < farNeighbors.length; ++k) {
                    int neighbor = farNeighbors[k];
                    int other = btab[far][neighbor];
                    if (neighbor != atom1 && (info[other][0] | 4) == 4) {
                        this.resolveBond(other);
                    }
                }
            }

            if (shared2) {
                MolBond bond = graph.getBond(refBond2);
                info[refBond2][0] |= 1;
                int far = graph.indexOf(bond.getOtherAtom(graph.getAtom(atom2)));
                int[] farNeighbors = ctab[far];

                for (int k = 0; k < farNeighbors.length; ++k) {
                    int neighbor = farNeighbors[k];
                    int other = btab[far][neighbor];
                    if (neighbor != atom2 && (info[other][0] | 4) == 4) {
                        this.resolveBond(other);
                    }
                }
            }
        } else if ((flags & 4096) == 0) {
            if ((info[refBond1][0] & 32) != 0) {
                MolBond bond = graph.getBond(refBond1);
                info[refBond1][0] |= 1;
                int far = graph.indexOf(bond.getOtherAtom(graph.getAtom(atom1)));
                int[] farNeighbors = ctab[far];

                for (int k = 0; k < farNeighbors.length; ++k) {
                    int neighbor = farNeighbors[k];
                    int other = btab[far][neighbor];
                    if (neighbor != atom1 && (info[other][0] | 4) == 4) {
                        this.resolveBond(other);
                    }
                }
            }
        } else if ((flags & 8192) == 0 && (info[refBond2][0] & 32) != 0) {
            MolBond bond = graph.getBond(refBond2);
            info[refBond2][0] |= 1;
            int far = graph.indexOf(bond.getOtherAtom(graph.getAtom(atom2)));
            int[] farNeighbors = ctab[far];

            for (int k = 0; k < farNeighbors.length; ++k) {
                int neighbor = farNeighbors[k];
                int other = btab[far][neighbor];
                if (neighbor != atom2 && (info[other][0] | 4) == 4) {
                    this.resolveBond(other);
                }
            }
        }

    }

    /**
     * Returns true unless some decided candidate double bond with 512 has neither reference marked
     * 512.
     */
    private boolean hasAllStereoResolved() {
        int[][] info = this.bondInfo;
        int mask = 519;

        for (int i = 0; i < info.length; ++i) {
            if ((info[i][0] & mask) == mask) {
                boolean resolved = false;
                if ((info[info[i][5]][0] & 512) == 512) {
                    resolved = true;
                }

                if ((info[info[i][6]][0] & 512) == 512) {
                    resolved = true;
                }

                if (!resolved) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * For each decided candidate that is not a double bond, builds a mark: 1, plus 2 for 256, plus
     * 4 for 512. The mark is stored at the position of the end written later. Closure bonds go
     * into bondMarkMatrix at the slot from [7].
     */
    private void storeBondMarks() {
        int[][] info = this.bondInfo;

        for (int i = 0; i < info.length; ++i) {
            int flags = info[i][0];
            int mark = 0;
            if ((flags & 7) == 3) {
                mark = 1;
                if ((flags & 256) != 0) {
                    mark |= 2;
                }

                if ((flags & 512) != 0) {
                    mark |= 4;
                }
            }

            if (mark != 0) {
                // [2] is the end written later, so the mark goes before that atom or among its
                // closure digits.
                int pos = this.smilesIndexes[info[i][2]];
                if ((flags & 128) == 0) {
                    this.bondStereoMarks[pos] = mark;
                } else {
                    this.bondMarkMatrix[pos][info[i][7]] = mark;
                }
            }
        }

    }

    /**
     * Writes reactants, agents and products, each through a separate SmilesExport opened with this
     * format and these options. Components within a group are joined by '.', and groups by '>'.
     * Example: two reactants, no agents and one product give A.B>>C. For a CxsmilesExport it also
     * gathers the atom order, positions and bond info of all components into arrays covering the
     * whole reaction.
     */
    private String writeReaction(RxnMolecule reaction) throws MolExportException {
        int atomCount = reaction.getAtomCount();
        int bondCount = reaction.getBondCount();
        this.atomOrder = new int[atomCount];
        this.smilesIndexes = new int[atomCount];
        this.bondInfo = new int[bondCount][8];
        int reactantCount = reaction.getReactantCount();
        int productCount = reaction.getProductCount();
        int agentEnd = reactantCount + reaction.getAgentCount();
        int componentCount = agentEnd + productCount;
        int atomOffset = 0;
        int bondAtomOffset = 0;
        int bondOffset = 0;
        this.cxAtomMap = new int[reaction.getAtomCount()];
        int mapOffset = 0;
        SmilesExport export = new SmilesExport();
        // SMARTS mode is copied before open, and open can also set it from the format.
        export.smartsMode = this.smartsMode;
        String format = this.getFormat();
        String options = this.getOptions();
        if (options != null) {
            format = format + ":" + options;
        }

        export.open(format);

        // A group with no members still gets its '>' when the next group starts at the same index.
        for (int i = 0; i < componentCount; ++i) {
            if (i == reactantCount) {
                this.stringBuffer.append(">");
            }

            if (i == agentEnd) {
                this.stringBuffer.append(">");
            }

            if (i > 0 && i != reactantCount && i != agentEnd) {
                this.stringBuffer.append('.');
            }

            MoleculeGraph component;
            if (i < reactantCount) {
                component = reaction.getReactant(i);
            } else if (i < agentEnd) {
                component = reaction.getAgent(i - reactantCount);
            } else {
                component = reaction.getProduct(i - agentEnd);
            }

            // A component the walk cannot fully place aborts the whole reaction with null.
            String smiles = export.writeSmiles(component);
            if (smiles == null) {
                return null;
            }

            this.stringBuffer.append(smiles.trim());
            // Only a CxsmilesExport collects the per-component index data.
            if (this instanceof CxsmilesExport) {
                int[] originalAtomIndexes = export.getOriginalAtomIndexes();
                int[] smilesAtomIndexes = export.getSmilesAtomIndexes();
                if (this.cxAtomMap != null) {
                    int[] mapped = this.mapAtomIndexes(component, export.atomOrder, export.ringClosureNumbers, export.ringNeighbors, export.atomFlags);

                    for (int j = 0; j < mapped.length; ++j) {
                        mapped[j] += mapOffset;
                    }

                    System.arraycopy(mapped, 0, this.cxAtomMap, mapOffset, mapped.length);
                    mapOffset += mapped.length;
                }

                // Shifts the component's arrays in place by the atom count of earlier components.
                // These arrays belong to the helper instance and are rebuilt on its next
                // writeSmiles.
                if (atomOffset > 0) {
                    for (int j = 0; j < originalAtomIndexes.length; ++j) {
                        originalAtomIndexes[j] += atomOffset;
                        smilesAtomIndexes[j] += atomOffset;
                    }
                }

                System.arraycopy(originalAtomIndexes, 0, this.atomOrder, atomOffset, originalAtomIndexes.length);
                System.arraycopy(smilesAtomIndexes, 0, this.smilesIndexes, atomOffset, originalAtomIndexes.length);
                atomOffset += originalAtomIndexes.length;
                // Bond info is shifted too: end atoms by the earlier atom count and reference
                // bonds by the earlier bond count.
                int[][] componentInfo = export.bondInfo;
                if (componentInfo != null) {
                    for (int j = 0; j < componentInfo.length; ++j) {
                        componentInfo[j][1] += bondAtomOffset;
                        componentInfo[j][2] += bondAtomOffset;
                        componentInfo[j][5] += bondOffset;
                        componentInfo[j][6] += bondOffset;
                    }

                    System.arraycopy(componentInfo, 0, this.bondInfo, bondOffset, componentInfo.length);
                    bondAtomOffset += component.getAtomCount();
                    bondOffset += component.getBondCount();
                }
            }
        }

        // Example: reactants only give A>>, and reactants with agents but no products give A>B>.
        if (componentCount == reactantCount) {
            this.stringBuffer.append(">>");
        } else if (componentCount == agentEnd) {
            this.stringBuffer.append(">");
        }

        int[] inverse = new int[reaction.getAtomCount()];

        for (int i = 0; i < inverse.length; ++i) {
            inverse[this.smilesIndexes[i]] = i;
        }

        return this.stringBuffer.toString();
    }

    /**
     * Removes the hydrogen atoms that implicitizeHydrogens can absorb. Each remaining atom gets
     * query property "H" set to the larger of its explicit hydrogen count and any existing "H"
     * value.
     */
    static void makeExplicitHydrogensH(MoleculeGraph graph) {
        int[] hydrogenCounts = new int[graph.getNodeCount()];
        int count = 0;

        for (int i = 0; i < graph.getNodeCount(); ++i) {
            MolAtom atom = graph.getAtom(i);
            atom.getImplicitHcount();
            if (!atom.isImplicitizableH(33)) {
                int queryHcount = atom.getQPropAsInt("H");
                int explicitHcount = atom.getExplicitHcount();
                hydrogenCounts[count++] = explicitHcount > queryHcount ? explicitHcount : queryHcount;
            }
        }

        graph.implicitizeHydrogens(33);
        // Counts were taken in node order, so the remaining atoms must keep that order and number;
        // a mismatch is only reported.
        if (graph.getNodeCount() != count) {
            System.err.println("Error converting Explicit H to H count");
        }

        for (int i = 0; i < graph.getNodeCount(); ++i) {
            graph.getAtom(i).setQProp("H", hydrogenCounts[i]);
        }

    }

    /**
     * Returns value unchanged unless it contains a space or tab. In that case it wraps the value
     * in double quotes and puts a backslash before each backslash or double quote. Example: the
     * value x y comes back with a quote added at each end.
     */
    private static String quoteIfSpaces(String value) {
        value.indexOf(32);
        value.indexOf(9);
        boolean hasSpace = false;

        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == ' ' || c == '\t') {
                hasSpace = true;
                break;
            }
        }

        if (!hasSpace) {
            return value;
        } else {
            StringBuffer quoted = new StringBuffer("\"");

            for (int i = 0; i < value.length(); ++i) {
                char c = value.charAt(i);
                if (c == '\\' || c == '"') {
                    quoted.append('\\');
                }

                quoted.append(c);
            }

            quoted.append("\"");
            return quoted.toString();
        }
    }

    /**
     * True when any bond's query string contains '/' or a backslash.
     */
    static boolean hasDirectionalQuery(MoleculeGraph graph) {
        for (int i = 0; i < graph.getBondCount(); ++i) {
            MolBond bond = graph.getBond(i);
            String querystr = bond.getQuerystr();
            if (querystr != null) {
                for (int j = 0; j < querystr.length(); ++j) {
                    char c = querystr.charAt(j);
                    if (c == '/' || c == '\\') {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Gives the direction of the first slash in the string: 1 for '/', 2 for a backslash, 0 when
     * neither occurs.
     */
    static int directionOfQuery(String querystr) {
        for (int i = 0; i < querystr.length(); ++i) {
            char c = querystr.charAt(i);
            if (c == '/') {
                return 1;
            }

            if (c == '\\') {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Walks the output positions with the same branch stack as writeAtomSymbols to find the bond
     * written before each next atom. When that bond is a type-0 query bond and the position has a
     * slash mark, the query string's slashes are swapped if its direction disagrees with the mark.
     * The bond is then recorded in swappedBondFlags, and the mark is cleared so no extra slash is
     * written.
     */
    public void rearrangeQueryBondString(int[] branchStack, int[][] btab) {
        MoleculeGraph graph = this.graph;
        int length = this.atomOrder.length;
        int stackSize = 0;

        for (int pos = 0; pos < length - 1; ++pos) {
            int atomIndex = this.atomOrder[pos];
            long flags = this.atomFlags[pos];
            // Mirrors the stack handling in writeAtomSymbols, so the bond found here matches the
            // bond written there.
            if ((flags & 2L) != 0L) {
                if ((flags & 4L) == 0L) {
                    branchStack[stackSize++] = pos;
                } else {
                    branchStack[stackSize] = branchStack[stackSize - 1];
                    ++stackSize;
                }
            }

            if ((flags & 4L) != 0L) {
                int fromPos = stackSize - 1 >= 0 ? branchStack[stackSize - 1] : branchStack[stackSize];
                --stackSize;
                atomIndex = this.atomOrder[fromPos];
            }

            int nextAtom = this.atomOrder[pos + 1];
            int bondIndex = btab[atomIndex][nextAtom];
            // btab gives -1 between atoms that are not bonded, as after a '.'.
            if (bondIndex != -1) {
                MolBond bond = graph.getBond(bondIndex);
                String querystr = bond.getQuerystr();
                int mark = this.bondStereoMarks[pos + 1];
                if ((mark & 1) != 0 && querystr != null && bond.getType() == 0) {
                    int direction = directionOfQuery(querystr);
                    // Mark bit 2 asks for '/', direction 1, so a query in the other direction is
                    // swapped; the cast requires the bond to be a QueryBond.
                    if ((mark & 2) != 0 && direction == 2 || (mark & 2) == 0 && direction == 1) {
                        this.swappedBondFlags[bondIndex] = true;
                        ((QueryBond) bond).setQuerystr(swapSlashes(querystr));
                    }

                    // Cleared whether or not the string was swapped, since the query string now
                    // carries the direction.
                    this.bondStereoMarks[pos + 1] = 0;
                }
            }
        }

    }

    /**
     * Swaps every '/' with a backslash and every backslash with '/'; other characters stay as they
     * are.
     */
    static String swapSlashes(String querystr) {
        char[] chars = querystr.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            if (c == '/') {
                chars[i] = '\\';
            } else if (c == '\\') {
                chars[i] = '/';
            }
        }

        return new String(chars);
    }

    /**
     * Only Molecule instances get anything appended. The name follows a space. Each property
     * follows a space when it comes first and no name was written, and a tab otherwise; a missing
     * property leaves its field empty. Example: no name, with values 1 and 2, gives a space, 1, a
     * tab, then 2.
     */
    static void appendProperties(MoleculeGraph graph, String[] names, StringBuffer buffer, boolean includeName) {
        if (graph instanceof Molecule) {
            Molecule molecule = (Molecule) graph;
            if (includeName) {
                buffer.append(" " + molecule.getName());
            }

            if (names != null) {
                for (int i = 0; i < names.length; ++i) {
                    if (i == 0 && !includeName) {
                        buffer.append(" ");
                    } else {
                        buffer.append("\t");
                    }

                    String property = molecule.getProperty(names[i]);
                    if (property != null) {
                        buffer.append(quoteIfSpaces(property));
                    }
                }
            }

        }
    }

    /**
     * In this class it returns null.
     */
    int[] mapAtomIndexes(MoleculeGraph graph, int[] order, int[][] closurePartners, int[][] closures, long[] flags) {
        return null;
    }

    /**
     * Puts back the query aromaticity values recorded in buildDfsOrder. When directional query
     * bonds were present, it also swaps back the slashes of the bonds listed in swapped.
     */
    private static void applyQueryAromaticity(MoleculeGraph graph, int[] aromaticity, boolean[] swapped, boolean swapBonds) {
        for (int i = 0; i < graph.getAtomCount(); ++i) {
            MolAtom atom = graph.getAtom(i);
            if (atom.getQueryAromaticity() != aromaticity[i]) {
                atom.setQueryAromaticity(aromaticity[i]);
            }
        }

        if (swapBonds) {
            for (int i = 0; i < graph.getBondCount(); ++i) {
                if (swapped[i]) {
                    MolBond bond = graph.getBond(i);
                    String querystr = bond.getQuerystr();
                    ((QueryBond) bond).setQuerystr(swapSlashes(querystr));
                }
            }

        }
    }

    /**
     * Always throws. The message shows the molecule in strict SMARTS form, and the cast requires
     * graph to be a Molecule.
     */
    private static void throwUnsupported(MoleculeGraph graph) throws MolExportException {
        throw new MolExportException("\nSome features of " + ((Molecule) graph).toFormat("smarts:S") + " cannot be converted to smiles/cxsmiles." + " Use the smarts or cxsmarts format.");
    }
}
