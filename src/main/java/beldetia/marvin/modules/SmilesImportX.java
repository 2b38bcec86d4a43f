/*
 * Reads a reaction SMILES line into a reaction molecule, splits an input line into tokens, and
 * fills in missing '/' or '\' bond symbols around double bonds in a parsed graph. parseComponents
 * needs the importer's reactantsEnd, agentsEnd and productsEnd to be set already; it cuts the line
 * at them and passes each component to the importer's preprocess and parseMolecule.
 * applyBondSymbols finds each slash-bearing bond's text in the SMILES and, through the two assign
 * helpers and findMatchingBracket, marks the slash bond on the far side of a nearby '='.
 */
package beldetia.marvin.modules;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

/**
 * Helper routines for SmilesImport: reaction SMILES parsing, tokenizing of the
 * input line and assignment of bond direction symbols.
 */
public class SmilesImportX {
    /**
     * Returns false without parsing when molecule is neither an RxnMolecule nor an RgMolecule; an
     * RgMolecule reuses its reaction root or gets a new one. The result is true only if every
     * component parsed, and importer.nextPos is left just past productsEnd, or 0 when nothing
     * follows it.
     */
    static boolean parseComponents(SmilesImport importer, String s, Molecule molecule) throws IOException {
        RxnMolecule rxnmolecule = null;
        RgMolecule rgmolecule = null;
        if (molecule instanceof RxnMolecule) {
            rxnmolecule = (RxnMolecule) molecule;
        } else if (molecule instanceof RgMolecule) {
            rgmolecule = (RgMolecule) molecule;
            Molecule root = rgmolecule.getRoot();
            if (root instanceof RxnMolecule) {
                rxnmolecule = (RxnMolecule) root;
            } else {
                rxnmolecule = new RxnMolecule();
                rgmolecule.setRoot(rxnmolecule);
            }
            rgmolecule.setDim(0);
            rgmolecule.setInputFormat(molecule.getInputFormat());
        }
        if (rxnmolecule == null) {
            return false;
        }
        rxnmolecule.setDim(0);
        // parts indexed by structure role: reactants, products, agents
        String[] parts = new String[3];
        int reactantsEnd = importer.reactantsEnd;
        int agentsEnd = importer.agentsEnd;
        int productsEnd = importer.productsEnd;
        // With reactantsEnd and agentsEnd at the two '>' signs and productsEnd just past the
        // products, "A>B>C" gives parts {"A", "C", "B"}, and k is passed to addStructure as the
        // role.
        parts[0] = s.substring(0, reactantsEnd);
        parts[1] = s.substring(agentsEnd + 1, productsEnd);
        parts[2] = s.substring(reactantsEnd + 1, agentsEnd);
        boolean flag = true;
        int j = 0;
        for (int k = 0; k < 3; k++) {
            int end = 0;
            int start = 0;
            do {
                // An empty part adds no structure; end < 0 means the previous component had no '.'
                // after it and was the last.
                if (end < 0 || start >= parts[k].length()) {
                    break;
                }
                String component = null;
                if (parts[k].charAt(start) == '(') {
                    // a parenthesized group forms a single component
                    int depth = 1;
                    int length = parts[k].length();
                    end = start + 1;
                    do {
                        switch (parts[k].charAt(end)) {
                            case ')':
                                depth--;
                                break;

                            case '(':
                                depth++;
                                break;
                        }
                    } while (++end < length && depth != 0);

                    // For "(A.B).C" the scan stops with end = 5, just past the ')' at 4, so "A.B"
                    // is one component and start = 6 skips the '.' after the bracket.
                    if (depth == 0) {
                        component = parts[k].substring(start + 1, end - 1);
                        start = end + 1;
                    } else {
                        throw new IOException("Unmatched closing branch bracket in SMILES string at character " + end);
                    }
                } else {
                    // "A." stops after "A" because start reaches the part's length, while "A..B"
                    // yields an empty component that is still parsed.
                    end = parts[k].indexOf('.', start);
                    if (end >= 0) {
                        component = parts[k].substring(start, end);
                    } else {
                        component = parts[k].substring(start);
                    }
                    start = end + 1;
                }
                Molecule molecule1 = new Molecule();
                importer.preprocess(component);
                // A component that fails still becomes a structure; the failure only clears flag.
                flag &= importer.parseMolecule(component, molecule1);
                if (molecule1.isAbsStereo()) {
                    rxnmolecule.setAbsStereo(true);
                }
                molecule1.setInputFormat(rxnmolecule.getInputFormat());
                rxnmolecule.addStructure(molecule1, k);
            } while (true);
        }

        importer.nextPos = (s.length() > productsEnd) ? productsEnd + 1 : 0;
        if (rgmolecule != null) {
            rgmolecule.setRoot(rxnmolecule);
            if (rxnmolecule.isAbsStereo()) {
                rgmolecule.setAbsStereo(true);
            }
        }
        return flag;
    }

    /**
     * Splits s from start into tokens: plain tokens end at tab, CR, LF or the end of s,
     * double-quoted tokens may hold any of these, and spaces, tabs and line breaks between tokens
     * are skipped.
     * A given vector is cleared and filled. Otherwise an empty array comes back when no token is
     * found.
     */
    static String[] tokenize(SmilesImport importer, int start, String s, Vector vector, Molecule molecule) throws IOException {
        if (vector != null) {
            vector.removeAllElements();
        }
        int end = -1;
        outer:
        for (int pos = start; pos < s.length(); pos++) {
            char ch = s.charAt(pos);
            switch (ch) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    continue;

                case '"':
                    // quoted token, backslash escapes '\\' and '"'
                    pos++;
                    for (end = pos; end < s.length(); end++) {
                        char c = s.charAt(end);
                        if (c != '\\' || end + 1 >= s.length()) {
                            if (c != '"') {
                                continue;
                            }
                            if (vector == null) {
                                vector = new Vector();
                            }
                            vector.addElement(s.substring(pos, end));
                            pos = end;
                            continue outer;
                        }
                        char escaped = s.charAt(end + 1);
                        if (escaped != '\\' && escaped != '"') {
                            continue;
                        }
                        // Removing the backslash moves the escaped character to index end, so
                        // end++ steps over it and an escaped quote never closes the token: quoted
                        // a\"b yields a"b.
                        s = s.substring(0, end) + s.substring(end + 1);
                    }

                    continue;

                // A '|' before any token goes to parseExtension, whose returned position the loop
                // steps past by one; after a token, '|' starts a plain token.
                case '|':
                    if (vector == null || vector.size() == 0) {
                        pos = importer.parseExtension(pos + 1, s, molecule);
                        continue;
                    }
                    break;
            }
            // plain token up to a tab, line break or the end of the string
            for (end = pos + 1; end <= s.length(); end++) {
                char c = end == s.length() ? '\0' : s.charAt(end);
                if (c == '\t' || c == '\r' || c == '\n' || c == 0) {
                    if (vector == null) {
                        vector = new Vector();
                    }
                    vector.addElement(s.substring(pos, end));
                    // pos = end then leaves pos on the last token character, so the outer pos++
                    // lands on the terminator, which is skipped as whitespace.
                    end--;
                    break;
                }
            }

            pos = end;
        }

        if (vector == null) {
            return new String[0];
        }
        String[] tokens = new String[vector.size()];
        vector.copyInto(tokens);
        return tokens;
    }

    /**
     * Gathers, in two passes, the indexes of bonds whose query string bondSymbolIndex accepts,
     * then finds each one's first unused occurrence in s, so bonds with equal strings take
     * successive occurrences. An '=' just before or after that occurrence sends the helpers to the
     * nearest slash across it; bondAt maps that slash's position in s to its bond.
     */
    static void applyBondSymbols(MoleculeGraph graph, String s, int[] bondAt) {
        int count = 0;
        for (int b = 0; b < graph.getBondCount(); b++) {
            if (SmilesImport.bondSymbolIndex(graph.getBond(b).getQuerystr()) != -1) {
                count++;
            }
        }

        int[] bondIndexes = new int[count];
        count = 0;
        for (int b = 0; b < graph.getBondCount(); b++) {
            if (SmilesImport.bondSymbolIndex(graph.getBond(b).getQuerystr()) != -1) {
                bondIndexes[count++] = b;
            }
        }

        int pos = -1;
        BitSet used = new BitSet(s.length());
        for (int n = 0; n < bondIndexes.length; n++) {
            QueryBond querybond = (QueryBond) graph.getBond(bondIndexes[n]);
            String querystr = querybond.getQuerystr();
            pos = s.indexOf(querystr);
            for (; used.get(pos); pos = s.indexOf(querystr, pos + 1)) ;
            used.set(pos);
            int eqPos = -1;
            // '=' two or three characters back means an atom, or an atom and a '(', lies between:
            // in "C=C/F" the '/' at 3 finds '=' at 1.
            if (pos - 2 >= 0 && s.charAt(pos - 2) == '=') {
                eqPos = pos - 2;
            } else if (pos - 3 >= 0 && s.charAt(pos - 3) == '=') {
                eqPos = pos - 3;
            }
            // A bracket atom there is skipped whole: in "C=[CH](/F)" the '/' at 7 sees ']' at 5,
            // findMatchingBracket walks back to '[' at 2, and '=' at 1 is taken.
            if (eqPos == -1 && pos - 2 >= 0 && s.charAt(pos - 2) == ']') {
                int match = findMatchingBracket(s, pos - 3, '[', ']', -1);
                if (match - 1 >= 0 && s.charAt(match - 1) == '=') {
                    eqPos = match - 1;
                }
            }
            if (eqPos == -1 && pos - 3 >= 0 && s.charAt(pos - 3) == ']') {
                int match = findMatchingBracket(s, pos - 4, '[', ']', -1);
                if (match - 1 >= 0 && s.charAt(match - 1) == '=') {
                    eqPos = match - 1;
                }
            }
            if (eqPos != -1) {
                assignPrecedingBondSymbol(graph, s, eqPos, bondAt);
            }
            eqPos = -1;
            int last = pos + querystr.length() - 1;
            // A symbol opening a branch, as in "C(/F)=C", belongs to the atom before '(', so the
            // '=' after the branch counts and the symbol is flipped, since in SMILES C(\F)=C means
            // F/C=C.
            if (pos - 1 >= 0 && s.charAt(pos - 1) == '(') {
                int match = findMatchingBracket(s, pos, ')', '(', 1);
                if (match != -1 && match + 1 < s.length() && s.charAt(match + 1) == '=') {
                    eqPos = match + 1;
                    querybond.setQuerystr(invertBondSlashes(querystr));
                }
            }
            // Otherwise '=' just after the next atom counts, as in "F/C=C" where last = 1 and '='
            // is at 3, or '=' just after a following bracket atom.
            if (eqPos == -1 && last + 2 < s.length() && s.charAt(last + 2) == '=') {
                eqPos = last + 2;
            }
            if (eqPos == -1 && last + 1 < s.length() && s.charAt(last + 1) == '[') {
                int match = findMatchingBracket(s, last + 2, ']', '[', 1);
                if (match != -1 && match + 1 < s.length() && s.charAt(match + 1) == '=') {
                    eqPos = match + 1;
                }
            }
            if (eqPos != -1) {
                assignFollowingBondSymbol(graph, s, eqPos, bondAt);
            }
        }
    }

    /**
     * Walks back from start - 1 over whole branches and bracket atoms to the nearest slash and
     * gives its bond that character as query string only if it has none; a walk past the start of
     * s, also reached when findMatchingBracket returns -1, sets nothing.
     */
    private static void assignPrecedingBondSymbol(MoleculeGraph graph, String s, int start, int[] bondAt) {
        int pos = start - 1;
        char ch = '\0';
        // search backwards for the nearest '/' or '\', skipping bracket atoms and branches
        outer:
        do {
            if (pos >= 0 && (ch = s.charAt(pos)) != '\\' && ch != '/') {
                switch (ch) {
                    case ')':
                        pos = findMatchingBracket(s, pos - 1, '(', ')', -1);
                        break;

                    case ']':
                        pos = findMatchingBracket(s, pos - 1, '[', ']', -1);
                        break;
                }
                pos--;
                continue;
            }
            break outer;
        } while (true);
        if (pos >= 0) {
            QueryBond querybond = (QueryBond) graph.getBond(bondAt[pos]);
            if (querybond.getQuerystr() == null) {
                querybond.setQuerystr("" + ch);
            }
        }
    }

    /**
     * Walks forward over bracket atoms to the nearest slash; parentheses are passed like other
     * characters, so a slash opening a branch after the '=' is found. A type 1 bond there gets
     * setFlags(1, 7) whether or not it already had a query string.
     */
    private static void assignFollowingBondSymbol(MoleculeGraph graph, String s, int start, int[] bondAt) {
        int length = s.length();
        int pos = start + 1;
        char ch = '\0';
        // search forwards for the nearest '/' or '\', skipping bracket atoms
        outer:
        do {
            if (pos >= length || (ch = s.charAt(pos)) == '\\' || ch == '/') {
                break outer;
            }
            if (ch == '[') {
                pos = findMatchingBracket(s, pos + 1, ']', '[', 1);
            }
            pos++;
        } while (true);
        if (pos < length) {
            QueryBond querybond = (QueryBond) graph.getBond(bondAt[pos]);
            boolean flag = querybond.getType() == 1;
            if (querybond.getQuerystr() == null) {
                querybond.setQuerystr("" + ch);
            }
            if (flag) {
                querybond.setFlags(1, 7);
            }
        }
    }

    /**
     * Scans from start by step and returns the first close character not balanced by an open one
     * met earlier in the scan, or -1 once the scan leaves s.
     */
    private static int findMatchingBracket(String s, int start, char close, char open, int step) {
        int depth = 0;
        for (int pos = start; pos >= 0 && pos < s.length(); pos += step) {
            if (s.charAt(pos) == close) {
                if (depth == 0) {
                    return pos;
                }
                depth--;
            } else if (s.charAt(pos) == open) {
                depth++;
            }
        }

        return -1;
    }

    private static String invertBondSlashes(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '/') {
                chars[i] = '\\';
            } else if (chars[i] == '\\') {
                chars[i] = '/';
            }
        }

        return new String(chars);
    }
}
