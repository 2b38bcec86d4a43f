package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsBondTreeParser;
import beldetia.marvin.modules.smarts.TokenMgrError;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads SMILES and SMARTS strings, one structure per line. The structure is followed by an optional
 * CXSMILES extension block <code>|...|</code> and a name. A line with two '&gt;' signs is a
 * reaction; it needs an RxnMolecule or an RgMolecule to be read into.
 * <p>
 * Import options: "s" reads SMARTS, "d" makes "H" in SMARTS atom expressions an H count instead
 * of a hydrogen atom.
 */
public class SmilesImport implements MolImportIface, CallbackIface, StereoConstants {

    /**
     * Bond symbols that carry a direction. The index of a query string in this table is its
     * bondSymbolIndex.
     */
    private static final String[] DIRECTION_SYMBOLS = { "/", "\\", "/?", "\\?" };

    /**
     * Radical values of the CXSMILES "^1" to "^7" fields.
     */
    private static final int[] CX_RADICALS = { 0, 1, 2, 6, 10, 3, 7, 11 };

    /**
     * Marks the implicit hydrogen (or lone pair) in the written ligand order of a chiral atom.
     */
    private static final Object IMPLICIT_LIGAND = new Object();

    private MolInputStream input;
    private boolean smarts = false;
    private boolean marvinCompMode = true;
    private SmartsAtomQuerifier querifier = null;

    /**
     * Positions of the first and second '&gt;' of a reaction and the end of its products, set
     * before SmilesImportX.parseComponents.
     */
    int reactantsEnd;
    int agentsEnd;
    int productsEnd;

    /**
     * Where the text after the structure starts, or 0 if nothing follows it.
     */
    int nextPos;

    // State of the string being parsed, reset by preprocess.

    /**
     * String position of a bond symbol to the index of the bond written there, -1 elsewhere.
     */
    private int[] bondAt;
    private Vector atoms;
    /**
     * Per atom, its ligands in written order: atoms, IMPLICIT_LIGAND or a RingBond not yet
     * closed.
     */
    private Vector ligands;
    /**
     * Per atom: 0, or 1 for '@' and 2 for '@@'.
     */
    private Vector chiralities;
    /**
     * Per atom: the H count of a bracket atom, -1 for an organic subset atom, -2 for a SMARTS atom.
     */
    private Vector hcounts;
    /**
     * Per atom: written in lower case, or with query aromaticity 1 in SMARTS.
     */
    private Vector aromatics;
    /**
     * Per atom: whether an atom precedes it in its chain, the first ligand in its written order.
     */
    private Vector preceded;
    /**
     * Directional single bonds: {bond, atom written before the symbol, atom after, +1 for '/' or -1}.
     */
    private Vector directions;
    /**
     * Aromatic bonds written without a symbol, which become single unless they lie in a ring.
     */
    private Vector implicitAromatic;

    /**
     * An open ring closure.
     */
    private static class RingBond {
        int atom;
        String symbol;
        int symbolPos;
    }

    public void initMolImport(MolInputStream in, String options) throws IOException {
        input = in;
        smarts = false;
        marvinCompMode = true;
        if (options != null) {
            for (int i = 0; i < options.length(); ++i) {
                char c = options.charAt(i);
                if (c == 's') {
                    smarts = true;
                } else if (c == 'd') {
                    marvinCompMode = false;
                }
            }
        }
    }

    /**
     * A line may hold a reaction, which needs an RgMolecule (or RxnMolecule) to be read into.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    public boolean skipToNext() {
        try {
            return input.readLine() != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the next non-empty line.
     */
    public boolean readMol(Molecule mol) throws IOException {
        long pos;
        String line;
        do {
            pos = input.getFilePointer();
            line = input.readLine();
            if (line == null) {
                return false;
            }
        } while (line.trim().length() == 0);
        readMol(line, mol);
        mol.setStartPosition(pos);
        mol.setEndPosition(input.getFilePointer());
        return true;
    }

    /**
     * The format name the molecule gets.
     */
    String getFormatName() {
        return smarts ? "smarts" : "smiles";
    }

    /**
     * Reads one structure line into mol.
     * @return true if every part of the structure could be read
     * @throws IOException on a syntax error
     */
    public boolean readMol(String s, Molecule mol) throws IOException {
        mol.clearForImport(getFormatName());
        int end = 0;
        while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\t') {
            ++end;
        }
        String structure = s.substring(0, end);
        boolean ok;
        reactantsEnd = structure.indexOf('>');
        if (reactantsEnd >= 0) {
            agentsEnd = structure.indexOf('>', reactantsEnd + 1);
            if (agentsEnd < 0 || structure.indexOf('>', agentsEnd + 1) >= 0) {
                throw new IOException("A reaction SMILES string needs exactly two '>' characters");
            }
            productsEnd = end;
            if (!(mol instanceof RxnMolecule) && !(mol instanceof RgMolecule)) {
                throw new IOException("Reaction SMILES cannot be read into a molecule");
            }
            ok = SmilesImportX.parseComponents(this, s, mol);
        } else {
            preprocess(structure);
            ok = parseMolecule(structure, mol);
            nextPos = end < s.length() ? end + 1 : 0;
        }
        mol.setInputFormat(getFormatName());
        if (nextPos > 0) {
            String[] tokens = SmilesImportX.tokenize(this, nextPos, s, null, mol);
            if (tokens.length > 0) {
                mol.setName(tokens[0]);
            }
        }
        return ok;
    }

    /**
     * "readSmiles" reads a SMARTS string and returns the molecule, or null if it cannot be read.
     */
    public Object callback(String name, Object arg) {
        if (name.equals("readSmiles")) {
            boolean oldSmarts = smarts;
            smarts = true;
            try {
                Molecule mol = new Molecule();
                return readMol((String) arg, mol) ? mol : null;
            } catch (IOException e) {
                return null;
            } finally {
                smarts = oldSmarts;
            }
        }
        return null;
    }

    /**
     * Index of the query string in the table of directional bond symbols, -1 if it is not one.
     */
    static int bondSymbolIndex(String querystr) {
        for (int i = 0; querystr != null && i < DIRECTION_SYMBOLS.length; ++i) {
            if (DIRECTION_SYMBOLS[i].equals(querystr)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resets the parse state for the string s.
     */
    void preprocess(String s) {
        bondAt = new int[s.length() + 1];
        for (int i = 0; i < bondAt.length; ++i) {
            bondAt[i] = -1;
        }
        atoms = new Vector();
        ligands = new Vector();
        chiralities = new Vector();
        hcounts = new Vector();
        aromatics = new Vector();
        preceded = new Vector();
        directions = new Vector();
        implicitAromatic = new Vector();
    }

    /**
     * Parses one structure (no reaction) into mol, which must be empty.
     * @throws IOException on a syntax error
     */
    boolean parseMolecule(String s, Molecule mol) throws IOException {
        int n = s.length();
        int prev = -1;
        Vector branches = new Vector();
        String bondSymbol = null;
        int bondPos = -1;
        Hashtable rings = new Hashtable();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '(') {
                if (prev < 0 || bondSymbol != null) {
                    throw error("Misplaced opening branch bracket", i);
                }
                branches.addElement(Integer.valueOf(prev));
                ++i;
            } else if (c == ')') {
                if (branches.size() == 0) {
                    throw error("Unmatched closing branch bracket", i);
                }
                if (bondSymbol != null) {
                    throw error("Missing atom after bond", i);
                }
                prev = ((Integer) branches.lastElement()).intValue();
                branches.removeElementAt(branches.size() - 1);
                ++i;
            } else if (c == '.') {
                if (bondSymbol != null) {
                    throw error("Missing atom after bond", i);
                }
                prev = -1;
                ++i;
            } else if (isBondChar(c)) {
                if (bondSymbol != null) {
                    throw error("Unexpected bond symbol", i);
                }
                int j = i + 1;
                while (j < n && isBondChar(s.charAt(j))) {
                    ++j;
                }
                bondSymbol = s.substring(i, j);
                bondPos = i;
                i = j;
            } else if ((c >= '0' && c <= '9') || c == '%') {
                if (prev < 0) {
                    throw error("Ring closure without atom", i);
                }
                int j = i + 1;
                if (c == '%') {
                    if (j < n && s.charAt(j) == '(') {
                        j = s.indexOf(')', j);
                        if (j < 0) {
                            throw error("Bad ring closure number", i);
                        }
                        ++j;
                    } else {
                        j += 2;
                    }
                }
                if (j > n) {
                    throw error("Bad ring closure number", i);
                }
                int number;
                try {
                    number = Integer.parseInt(c == '%' ? s.substring(i + 1, j).replace('(', ' ').replace(')', ' ').trim() : s.substring(i, j));
                } catch (NumberFormatException e) {
                    throw error("Bad ring closure number", i);
                }
                Integer key = Integer.valueOf(number);
                RingBond open = (RingBond) rings.remove(key);
                if (open == null) {
                    open = new RingBond();
                    open.atom = prev;
                    open.symbol = bondSymbol;
                    open.symbolPos = bondPos;
                    rings.put(key, open);
                    ligandsOf(prev).addElement(open);
                } else {
                    if (open.atom == prev) {
                        throw error("Ring closure to the same atom", i);
                    }
                    String symbol = bondSymbol;
                    int pos = bondPos;
                    int from = prev;
                    int to = open.atom;
                    if (symbol == null) {
                        symbol = open.symbol;
                        pos = open.symbolPos;
                        from = open.atom;
                        to = prev;
                    } else if (open.symbol != null && !open.symbol.equals(symbol)
                            && bondSymbolIndex(open.symbol) < 0 && bondSymbolIndex(symbol) < 0) {
                        throw error("Conflicting ring closure bond symbols", i);
                    }
                    if (atom(open.atom).isBoundTo(atom(prev))) {
                        throw error("Duplicate bond in ring closure", i);
                    }
                    Vector l = ligandsOf(open.atom);
                    l.setElementAt(atom(prev), l.indexOf(open));
                    ligandsOf(prev).addElement(atom(open.atom));
                    addBond(mol, from, to, symbol, pos);
                }
                bondSymbol = null;
                i = j;
            } else {
                int j;
                MolAtom atom;
                int hcount;
                int chirality = 0;
                boolean aromatic;
                if (c == '[') {
                    int depth = 0;
                    for (j = i; j < n; ++j) {
                        char d = s.charAt(j);
                        if (d == '[') {
                            ++depth;
                        } else if (d == ']' && --depth == 0) {
                            break;
                        }
                    }
                    if (j >= n) {
                        throw error("Unclosed bracket atom", i);
                    }
                    String content = s.substring(i + 1, j);
                    ++j;
                    atom = new MolAtom(112);
                    if (smarts) {
                        content = extractChirality(content);
                        chirality = parsedChirality;
                        querify(atom, content, i);
                        hcount = -2;
                        aromatic = atom.getQueryAromaticity() == 1;
                    } else {
                        int[] props = parseBracketAtom(content, atom, i + 1);
                        hcount = props[0];
                        chirality = props[1];
                        aromatic = props[2] != 0;
                    }
                } else {
                    j = i + 1;
                    if (j < n && ((c == 'C' && s.charAt(j) == 'l') || (c == 'B' && s.charAt(j) == 'r'))) {
                        ++j;
                    }
                    String symbol = s.substring(i, j);
                    aromatic = Character.isLowerCase(c);
                    int atno;
                    if (c == '*') {
                        atno = 112;
                    } else if (smarts && (c == 'a' || c == 'A')) {
                        atno = 112;
                    } else if (isOrganicSymbol(symbol)) {
                        atno = MolAtom.numOf(aromatic ? symbol.toUpperCase() : symbol);
                    } else {
                        throw error("Unknown atom symbol '" + c + "'", i);
                    }
                    atom = new MolAtom(atno);
                    hcount = -1;
                    if (smarts && c != '*') {
                        atom.setQueryAromaticity(aromatic ? 1 : 2);
                        hcount = -2;
                    }
                }
                int index = atoms.size();
                atoms.addElement(atom);
                ligands.addElement(new Vector());
                chiralities.addElement(Integer.valueOf(chirality));
                hcounts.addElement(Integer.valueOf(hcount));
                aromatics.addElement(Boolean.valueOf(aromatic));
                preceded.addElement(Boolean.valueOf(prev >= 0));
                mol.add(atom);
                if (prev >= 0) {
                    ligandsOf(prev).addElement(atom);
                    ligandsOf(index).addElement(atom(prev));
                    addBond(mol, prev, index, bondSymbol, bondPos);
                } else if (bondSymbol != null) {
                    throw error("Bond without a preceding atom", bondPos);
                }
                if (hcount > 0 || (hcount == -2 && chirality != 0 && atom.getQPropAsInt("H") > 0)) {
                    ligandsOf(index).addElement(IMPLICIT_LIGAND);
                }
                bondSymbol = null;
                prev = index;
                i = j;
            }
        }
        if (bondSymbol != null) {
            throw error("Missing atom after bond", bondPos);
        }
        if (branches.size() != 0) {
            throw error("Unmatched opening branch bracket", n);
        }
        if (!rings.isEmpty()) {
            throw error("Unclosed ring " + rings.keys().nextElement(), n);
        }
        finish(mol);
        if (smarts) {
            SmilesImportX.applyBondSymbols(mol, s, bondAt);
        }
        return true;
    }

    private boolean isAromatic(int atom) {
        return ((Boolean) aromatics.elementAt(atom)).booleanValue();
    }

    private static boolean isOrganicSymbol(String symbol) {
        String[] symbols = { "B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I", "b", "c", "n", "o", "p", "s" };
        for (int k = 0; k < symbols.length; ++k) {
            if (symbols[k].equals(symbol)) {
                return true;
            }
        }
        return false;
    }

    private MolAtom atom(int i) {
        return (MolAtom) atoms.elementAt(i);
    }

    private Vector ligandsOf(int i) {
        return (Vector) ligands.elementAt(i);
    }

    private boolean isBondChar(char c) {
        return smarts ? "-=#:/\\~@!&,;?".indexOf(c) >= 0 : "-=#:/\\$".indexOf(c) >= 0;
    }

    private static IOException error(String message, int pos) {
        return new IOException(message + " in SMILES string at character " + pos);
    }

    /**
     * Adds the bond between atoms a (written first) and b. The bond symbol may be null.
     */
    private void addBond(Molecule mol, int a, int b, String symbol, int pos) throws IOException {
        MolAtom atomA = atom(a);
        MolAtom atomB = atom(b);
        int flags;
        String querystr = null;
        boolean direction = symbol != null && (symbol.equals("/") || symbol.equals("\\"));
        if (symbol == null) {
            boolean aromaticA = isAromatic(a);
            boolean aromaticB = isAromatic(b);
            if (aromaticA && aromaticB) {
                flags = MolBond.AROMATIC;
            } else if (!smarts || (atomA.getQueryAromaticity() == 2 && atomB.getQueryAromaticity() == 2)) {
                flags = 1;
            } else {
                flags = MolBond.SINGLE_OR_AROMATIC;
            }
        } else if (direction) {
            flags = 1;
        } else if (!smarts) {
            int k = "-=#:".indexOf(symbol);
            if (symbol.length() != 1 || k < 0) {
                throw error("Unsupported bond symbol '" + symbol + "'", pos);
            }
            flags = k + 1;
        } else {
            flags = smartsBondFlags(symbol, pos);
            if (flags < 0) {
                flags = 0;
                querystr = symbol;
            }
        }
        MolBond bond = smarts ? new QueryBond(atomA, atomB, querystr) : new MolBond(atomA, atomB);
        bond.setFlags(flags);
        mol.add(bond);
        if (pos >= 0 && symbol != null) {
            bondAt[pos] = mol.getBondCount() - 1;
        }
        if (direction) {
            directions.addElement(new Object[] { bond, atomA, atomB, Integer.valueOf(symbol.equals("/") ? 1 : -1) });
        }
        if (symbol == null && flags == MolBond.AROMATIC) {
            implicitAromatic.addElement(bond);
        }
    }

    /**
     * Bond flags of a SMARTS bond expression that a bond type (and ring or chain topology) can
     * hold, or -1 if it must stay a query string.
     */
    private int smartsBondFlags(String symbol, int pos) throws IOException {
        SimpleNode node;
        try {
            SmartsBondTreeParser parser = new SmartsBondTreeParser(new StringReader(symbol));
            node = parser.parse();
            if (parser.peekToken(1).kind != 0) {
                throw error("Bad bond expression '" + symbol + "'", pos);
            }
        } catch (ParseException e) {
            throw error("Bad bond expression '" + symbol + "': " + e.getMessage() + "\n", pos);
        } catch (TokenMgrError e) {
            throw error("Bad bond expression '" + symbol + "': " + e.getMessage() + "\n", pos);
        }
        if (symbol.indexOf('/') >= 0 || symbol.indexOf('\\') >= 0) {
            return -1;
        }
        // Which of the types single, double, triple and aromatic, and which of ring and chain,
        // the expression accepts. Only a product of a type set and a topology set is kept.
        boolean[][] accepts = new boolean[5][2];
        int typeBits = 0;
        int ringBits = 0;
        for (int type = 1; type <= 4; ++type) {
            for (int ring = 0; ring < 2; ++ring) {
                accepts[type][ring] = bondMatches(node, type, ring == 1);
                if (accepts[type][ring]) {
                    typeBits |= 1 << type;
                    ringBits |= 1 << ring;
                }
            }
        }
        for (int type = 1; type <= 4; ++type) {
            for (int ring = 0; ring < 2; ++ring) {
                if (accepts[type][ring] != ((typeBits & 1 << type) != 0 && (ringBits & 1 << ring) != 0)) {
                    return -1;
                }
            }
        }
        int flags;
        switch (typeBits) {
            case 2: flags = 1; break;
            case 4: flags = 2; break;
            case 8: flags = 3; break;
            case 16: flags = MolBond.AROMATIC; break;
            case 6: flags = MolBond.SINGLE_OR_DOUBLE; break;
            case 18: flags = MolBond.SINGLE_OR_AROMATIC; break;
            case 20: flags = MolBond.DOUBLE_OR_AROMATIC; break;
            case 30: flags = MolBond.ANY; break;
            default: return -1;
        }
        if (ringBits == 1) {
            flags |= MolBond.TOPOLOGY_CHAIN;
        } else if (ringBits == 2) {
            flags |= MolBond.TOPOLOGY_RING;
        }
        return flags;
    }

    private static boolean bondMatches(SimpleNode node, int type, boolean ring) {
        switch (node.getId()) {
            case 1:
                for (int i = 0; i < node.getChildCount(); ++i) {
                    if (!bondMatches(node.getChild(i), type, ring)) {
                        return false;
                    }
                }
                return true;
            case 2:
                for (int i = 0; i < node.getChildCount(); ++i) {
                    if (bondMatches(node.getChild(i), type, ring)) {
                        return true;
                    }
                }
                return false;
            case 4:
                return !bondMatches(node.getChild(0), type, ring);
            default:
                String image = node.getImage();
                if (image.equals("~")) {
                    return true;
                } else if (image.equals("@")) {
                    return ring;
                }
                return "-=#:".indexOf(image) + 1 == type;
        }
    }

    /**
     * Chirality found by extractChirality: 0, 1 for '@', 2 for '@@'.
     */
    private int parsedChirality;

    /**
     * Takes a plain '@' or '@@' out of a SMARTS atom expression whose terms are all joined by
     * AND, and stores it in parsedChirality. Any other chirality stays in the expression.
     */
    private String extractChirality(String content) {
        parsedChirality = 0;
        int depth = 0;
        int at = -1;
        for (int i = 0; i < content.length(); ++i) {
            char c = content.charAt(i);
            if (c == '(') {
                ++depth;
            } else if (c == ')') {
                --depth;
            } else if (depth == 0 && (c == ',' || c == ';')) {
                return content;
            } else if (depth == 0 && c == '@' && at < 0) {
                at = i;
            }
        }
        if (at < 0 || (at > 0 && content.charAt(at - 1) == '!')) {
            return content;
        }
        int end = at + 1;
        if (end < content.length() && content.charAt(end) == '@') {
            ++end;
        }
        if (end < content.length() && (content.charAt(end) == '?' || Character.isUpperCase(content.charAt(end))
                && content.charAt(end) != 'H')) {
            return content;
        }
        parsedChirality = end - at;
        String rest = (content.substring(0, at) + "&" + content.substring(end)).replace("&&", "&");
        if (rest.startsWith("&")) {
            rest = rest.substring(1);
        }
        return rest.endsWith("&") ? rest.substring(0, rest.length() - 1) : rest;
    }

    /**
     * Applies a SMARTS atom expression to the atom through SmartsAtomQuerifier. The part it cannot
     * express as atom properties becomes the query string.
     */
    private void querify(MolAtom atom, String expression, int pos) throws IOException {
        if (querifier == null) {
            querifier = new SmartsAtomQuerifier();
        }
        querifier.callback("setMarvinCompMode", Boolean.valueOf(marvinCompMode));
        Object result = querifier.callback(expression, atom);
        if (result instanceof IllegalArgumentException) {
            throw error(((IllegalArgumentException) result).getMessage() + "\n", pos);
        }
        String rest = (String) result;
        if (rest != null && rest.length() != 0) {
            atom.setQuerystr(rest);
        }
    }

    /**
     * Reads a SMILES bracket atom: [isotope] symbol [chirality] [H count] [charge] [:class].
     * @return {H count, chirality (0, 1 for '@', 2 for '@@'), 1 if the symbol is aromatic}
     */
    private static int[] parseBracketAtom(String content, MolAtom atom, int pos) throws IOException {
        int n = content.length();
        int i = 0;
        int massno = 0;
        while (i < n && Character.isDigit(content.charAt(i))) {
            massno = 10 * massno + content.charAt(i++) - '0';
        }
        if (i >= n) {
            throw error("Missing atom symbol", pos + i);
        }
        int atno = 0;
        boolean aromatic = false;
        char c = content.charAt(i);
        if (c == '*') {
            atno = 112;
            ++i;
        } else if (Character.isUpperCase(c)) {
            if (i + 1 < n && Character.isLowerCase(content.charAt(i + 1))) {
                atno = MolAtom.numOf(content.substring(i, i + 2));
            }
            if (atno > 0 && atno <= 109) {
                i += 2;
            } else {
                atno = MolAtom.numOf(content.substring(i, i + 1));
                ++i;
            }
        } else if (Character.isLowerCase(c)) {
            aromatic = true;
            String[] symbols = { "se", "as", "te", "b", "c", "n", "o", "p", "s" };
            for (int k = 0; k < symbols.length && atno == 0; ++k) {
                if (content.startsWith(symbols[k], i)) {
                    String sym = symbols[k];
                    atno = MolAtom.numOf(Character.toUpperCase(sym.charAt(0)) + sym.substring(1));
                    i += sym.length();
                }
            }
        }
        if (atno <= 0 || (atno > 109 && atno != 112)) {
            throw error("Unknown atom symbol in [" + content + "]", pos + i);
        }
        int chirality = 0;
        if (i < n && content.charAt(i) == '@') {
            ++i;
            chirality = 1;
            if (i < n && content.charAt(i) == '@') {
                ++i;
                chirality = 2;
            } else if (content.startsWith("TH1", i) || content.startsWith("TH2", i)) {
                chirality = content.charAt(i + 2) - '0';
                i += 3;
            }
        }
        int hcount = 0;
        if (i < n && content.charAt(i) == 'H') {
            ++i;
            hcount = 1;
            if (i < n && Character.isDigit(content.charAt(i))) {
                hcount = content.charAt(i++) - '0';
            }
        }
        int charge = 0;
        if (i < n && (content.charAt(i) == '+' || content.charAt(i) == '-')) {
            char sign = content.charAt(i);
            int value = 0;
            while (i < n && content.charAt(i) == sign) {
                ++value;
                ++i;
            }
            if (value == 1 && i < n && Character.isDigit(content.charAt(i))) {
                value = 0;
                while (i < n && Character.isDigit(content.charAt(i))) {
                    value = 10 * value + content.charAt(i++) - '0';
                }
            }
            charge = sign == '+' ? value : -value;
        }
        int map = 0;
        if (i < n && content.charAt(i) == ':') {
            ++i;
            if (i >= n || !Character.isDigit(content.charAt(i))) {
                throw error("Missing atom class", pos + i);
            }
            while (i < n && Character.isDigit(content.charAt(i))) {
                map = 10 * map + content.charAt(i++) - '0';
            }
        }
        if (i != n) {
            throw error("Bad bracket atom [" + content + "]", pos + i);
        }
        atom.setAtno(atno);
        atom.setMassno(massno);
        atom.setCharge(charge);
        atom.setAtomMap(map);
        return new int[] { hcount, chirality, aromatic ? 1 : 0 };
    }

    /**
     * Completes the parsed structure: bond types, hydrogen counts, tetrahedral and double bond
     * stereo.
     */
    private void finish(Molecule mol) {
        for (int k = 0; k < implicitAromatic.size(); ++k) {
            MolBond bond = (MolBond) implicitAromatic.elementAt(k);
            if (!isRingBond(bond)) {
                bond.setFlags(smarts ? MolBond.SINGLE_OR_AROMATIC : 1, MolBond.TYPE_MASK);
            }
        }
        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom atom = atom(i);
            atom.valenceCheck();
            int hcount = ((Integer) hcounts.elementAt(i)).intValue();
            if (hcount == -1) {
                hcount = organicHcount(atom, isAromatic(i));
            }
            if (hcount >= 0 && atom.getImplicitHcount() != hcount) {
                if (atom.getAtno() >= 1 && atom.getAtno() <= 109) {
                    atom.setValenceProp((atom.twicesumbonds(false, true) + 1) / 2 + hcount);
                } else {
                    atom.setImplicitHcount(hcount);
                }
            }
        }
        boolean chiral = false;
        for (int i = 0; i < atoms.size(); ++i) {
            int chirality = ((Integer) chiralities.elementAt(i)).intValue();
            if (chirality != 0) {
                chiral |= setParity(mol, i, chirality);
            }
        }
        if (chiral) {
            mol.setAbsStereo(true);
        }
        for (int k = 0; k < mol.getBondCount(); ++k) {
            MolBond bond = mol.getBond(k);
            if (bond.getType() == 2) {
                Object[] d1 = findDirection(bond.getAtom1(), bond);
                Object[] d2 = findDirection(bond.getAtom2(), bond);
                if (d1 != null && d2 != null) {
                    int n1 = relativeDirection(d1, bond.getAtom1());
                    int n2 = relativeDirection(d2, bond.getAtom2());
                    bond.setStereo2Flags(((MolBond) d1[0]).getOtherAtom(bond.getAtom1()),
                            ((MolBond) d2[0]).getOtherAtom(bond.getAtom2()), n1 == n2 ? CIS : TRANS);
                }
            }
        }
        mol.setDim(0);
    }

    /**
     * The first directional single bond of atom, other than the double bond itself.
     */
    private Object[] findDirection(MolAtom atom, MolBond doubleBond) {
        for (int k = 0; k < directions.size(); ++k) {
            Object[] d = (Object[]) directions.elementAt(k);
            if (d[0] != doubleBond && (d[1] == atom || d[2] == atom)) {
                return d;
            }
        }
        return null;
    }

    /**
     * The direction of the substituent bond as if the substituent were written after the double
     * bond atom: "X/C" is the same as "C(\X)".
     */
    private static int relativeDirection(Object[] d, MolAtom atom) {
        int v = ((Integer) d[3]).intValue();
        return d[1] == atom ? v : -v;
    }

    /**
     * Whether the bond's ends are still connected without it.
     */
    private static boolean isRingBond(MolBond bond) {
        Vector queue = new Vector();
        Hashtable seen = new Hashtable();
        queue.addElement(bond.getAtom1());
        seen.put(bond.getAtom1(), bond);
        for (int k = 0; k < queue.size(); ++k) {
            CNode node = (CNode) queue.elementAt(k);
            for (int e = 0; e < node.getEdgeCount(); ++e) {
                CEdge edge = node.getEdge(e);
                if (edge == bond) {
                    continue;
                }
                CNode other = edge.getOtherNode(node);
                if (other == bond.getAtom2()) {
                    return true;
                }
                if (seen.get(other) == null) {
                    seen.put(other, edge);
                    queue.addElement(other);
                }
            }
        }
        return false;
    }

    /**
     * Implicit H count of an organic subset atom: up to its lowest normal valence that holds its
     * bonds. An aromatic atom takes one extra bond for its share of the ring's double bonds when
     * its valence leaves room for it, so c gets one H and n, o and s none.
     */
    private static int organicHcount(MolAtom atom, boolean aromatic) {
        int[] valences;
        switch (atom.getAtno()) {
            case 5: valences = new int[] { 3 }; break;
            case 6: valences = new int[] { 4 }; break;
            case 7: case 15: valences = new int[] { 3, 5 }; break;
            case 8: valences = new int[] { 2 }; break;
            case 16: valences = new int[] { 2, 4, 6 }; break;
            case 9: case 17: case 35: case 53: valences = new int[] { 1 }; break;
            default: return 0;
        }
        int sum = 0;
        int aromaticBonds = 0;
        for (int k = 0; k < atom.getBondCount(); ++k) {
            int type = atom.getBond(k).getType();
            if (type == MolBond.AROMATIC) {
                ++aromaticBonds;
            } else {
                sum += type;
            }
        }
        sum += aromaticBonds;
        if (aromatic && aromaticBonds > 0 && valences[0] - sum > 0) {
            ++sum;
        }
        for (int k = 0; k < valences.length; ++k) {
            if (valences[k] >= sum) {
                return valences[k] - sum;
            }
        }
        return 0;
    }

    /**
     * Sets the parity of a chiral atom from '@' or '@@' and the written order of its ligands.
     * '@' means the ligands after the first one run anticlockwise seen from the first one. That
     * is parity odd when the first ligand ranks last and the others rank in written order; the
     * parity is flipped if the atom indexes order them by an odd permutation. Hydrogens and an
     * implicit ligand rank after every atom index.
     * @return false if the atom cannot be a stereo centre
     */
    private boolean setParity(Molecule mol, int i, int chirality) {
        Vector l = (Vector) ligandsOf(i).clone();
        if (l.size() == 3 && !l.contains(IMPLICIT_LIGAND)) {
            // a lone pair stands where an implicit H would be written
            l.insertElementAt(IMPLICIT_LIGAND, ((Boolean) preceded.elementAt(i)).booleanValue() ? 1 : 0);
        }
        if (l.size() != 4) {
            return false;
        }
        int placeholder = Integer.MAX_VALUE;
        int[] keys = new int[4];
        int placeholders = 0;
        for (int k = 0; k < 4; ++k) {
            Object o = l.elementAt(k);
            if (o == IMPLICIT_LIGAND || (((MolAtom) o).getAtno() == 1 && ((MolAtom) o).getMassno() == 0)) {
                keys[k] = placeholder;
                ++placeholders;
            } else {
                keys[k] = mol.indexOf((MolAtom) o);
            }
        }
        if (placeholders > 1) {
            return false;
        }
        int parity = chirality == 1 ? PARITY_ODD : PARITY_EVEN;
        if (MolAtom.paritySign(keys[1], keys[2], keys[3], keys[0]) < 0) {
            parity = parity == PARITY_ODD ? PARITY_EVEN : PARITY_ODD;
        }
        atom(i).setFlags(parity, PARITY_MASK);
        return true;
    }

    /**
     * Reads the CXSMILES extension block from pos, just after the opening '|', into mol. Known
     * fields: coordinates "(x,y,z;...)", atom labels "$...$" ("_R1" makes an R-group atom), atom
     * values "$_AV:...$", radicals "^1:i,j", and stereo groups "a:", "o1:" and "&amp;1:".
     * Other fields are skipped.
     * @return the position of the closing '|'
     */
    int parseExtension(int pos, String s, Molecule mol) throws IOException {
        MolAtom[] order = atomsInOrder(mol);
        int n = s.length();
        int i = pos;
        while (i < n && s.charAt(i) != '|') {
            char c = s.charAt(i);
            if (c == ',') {
                ++i;
            } else if (c == '(') {
                int end = s.indexOf(')', i);
                if (end < 0) {
                    throw new IOException("Unclosed coordinate list in CXSMILES extension");
                }
                readCoordinates(s.substring(i + 1, end), order, mol);
                i = end + 1;
            } else if (c == '$') {
                int end = s.indexOf('$', i + 1);
                if (end < 0) {
                    throw new IOException("Unclosed label list in CXSMILES extension");
                }
                String text = s.substring(i + 1, end);
                boolean values = text.startsWith("_AV:");
                String[] labels = split(values ? text.substring(4) : text, ';');
                for (int k = 0; k < labels.length && k < order.length; ++k) {
                    String label = labels[k];
                    if (label.length() == 0) {
                        continue;
                    }
                    if (values) {
                        order[k].setExtraLabel(label);
                    } else if (label.startsWith("_R") && isNumber(label.substring(2))) {
                        order[k].setAtno(115);
                        order[k].setRgroup(Integer.parseInt(label.substring(2)));
                    } else {
                        order[k].setAliasstr(label);
                    }
                }
                i = end + 1;
            } else {
                int colon = i;
                while (colon < n && "(,$|:".indexOf(s.charAt(colon)) < 0) {
                    ++colon;
                }
                String key = s.substring(i, colon);
                int type = -1;
                int number = 0;
                if (key.length() == 2 && key.charAt(0) == '^' && key.charAt(1) >= '1' && key.charAt(1) <= '7') {
                    type = 0;
                    number = CX_RADICALS[key.charAt(1) - '0'];
                } else if (key.equals("a")) {
                    type = STGRP_ABS;
                } else if ((key.startsWith("o") || key.startsWith("&")) && isNumber(key.substring(1))) {
                    type = key.charAt(0) == 'o' ? STGRP_OR : STGRP_AND;
                    number = Integer.parseInt(key.substring(1));
                }
                i = colon;
                if (colon < n && s.charAt(colon) == ':') {
                    i = colon + 1;
                    // the atom list runs on while a comma is followed by a digit
                    int end = i;
                    while (end < n && (Character.isDigit(s.charAt(end))
                            || (s.charAt(end) == ',' && end + 1 < n && Character.isDigit(s.charAt(end + 1))))) {
                        ++end;
                    }
                    if (type >= 0) {
                        String[] indexes = split(s.substring(i, end), ',');
                        for (int k = 0; k < indexes.length; ++k) {
                            int a = Integer.parseInt(indexes[k]);
                            if (a >= order.length) {
                                throw new IOException("Atom index " + a + " out of range in CXSMILES extension");
                            }
                            if (type == 0) {
                                order[a].setRadical(number);
                            } else {
                                order[a].setStereoGroupType(type);
                                if (type != STGRP_ABS) {
                                    order[a].setStereoGroupNumber(number);
                                }
                            }
                        }
                    }
                    i = end;
                } else if (colon == i && colon < n && s.charAt(colon) != '|') {
                    ++i;
                }
            }
        }
        if (i >= n) {
            throw new IOException("Unclosed CXSMILES extension");
        }
        return i;
    }

    private static void readCoordinates(String text, MolAtom[] order, Molecule mol) throws IOException {
        String[] points = split(text, ';');
        int dim = 2;
        try {
            for (int k = 0; k < points.length && k < order.length; ++k) {
                String[] xyz = split(points[k], ',');
                double[] v = new double[3];
                for (int j = 0; j < xyz.length && j < 3; ++j) {
                    v[j] = xyz[j].length() == 0 ? 0 : Double.parseDouble(xyz[j]);
                }
                if (v[2] != 0) {
                    dim = 3;
                }
                order[k].setXYZ(v[0], v[1], v[2]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Bad coordinate in CXSMILES extension: " + e.getMessage());
        }
        mol.setDim(dim);
        if (dim == 2) {
            // the parities read from '@' and '@@' become wedges, as after a 2D clean of 0D input
            int[] parities = new int[mol.getAtomCount()];
            for (int k = 0; k < parities.length; ++k) {
                parities[k] = mol.getAtom(k).getFlags() & PARITY_MASK;
            }
            mol.setParity(parities);
        }
    }

    /**
     * The atoms in the order they are written: for a reaction the reactants, the agents and then
     * the products.
     */
    private static MolAtom[] atomsInOrder(Molecule mol) {
        Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        Vector v = new Vector();
        if (m instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) m;
            int[] types = { RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS };
            for (int t = 0; t < types.length; ++t) {
                for (int k = 0; k < rxn.getStructureCount(types[t]); ++k) {
                    Molecule part = rxn.getStructure(types[t], k);
                    for (int a = 0; a < part.getAtomCount(); ++a) {
                        v.addElement(part.getAtom(a));
                    }
                }
            }
        } else {
            for (int a = 0; a < m.getAtomCount(); ++a) {
                v.addElement(m.getAtom(a));
            }
        }
        MolAtom[] order = new MolAtom[v.size()];
        v.copyInto(order);
        return order;
    }

    /**
     * Splits at every separator, keeping empty pieces.
     */
    private static String[] split(String s, char separator) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); ++i) {
            if (i == s.length() || s.charAt(i) == separator) {
                v.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        String[] pieces = new String[v.size()];
        v.copyInto(pieces);
        return pieces;
    }

    private static boolean isNumber(String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return s.length() > 0;
    }
}
