/*
 * Reads XYZ molecules. Each readMol call takes an atom count line, a name line and one "symbol x y
 * z" line per atom, fills the given molecule and passes it to bondsFromCoords.calc. initMolImport
 * must run first, because it sets the reader and bondsFromCoords. The helpers share a cursor over
 * the current line: readLine loads a line and resets pos, skipSpaces and findTokenEnd bound a
 * whitespace-delimited token, and the parse methods consume it.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

public class XyzImport implements MolImportIface {

    private String line;
    private int pos;
    /**
     * Counts every line this instance reads and is never reset, so error messages count across
     * molecules.
     */
    private int lineNo;
    protected MolInputStream reader;
    protected BondsFromCoords bondsFromCoords;


    public XyzImport() {
    }

    
    /**
     * Each option position is offered to bondsFromCoords.parseOption; when it does not advance,
     * one char is skipped.
     */
    public void initMolImport(MolInputStream reader, String options)
            throws IOException {
        this.reader = reader;
        bondsFromCoords = new BondsFromCoords();
        bondsFromCoords.initParser();
        if (options != null) {
            int pos = 0;
            while (pos < options.length()) {
                char ch = options.charAt(pos);
                int newpos = bondsFromCoords.parseOption(options, pos);
                if (newpos != pos) {
                    pos = newpos;
                } else {
                    pos++;
                }
            }
        }
    }

    /**
     * Returns false at end of input, or when a blank line comes where the count is expected; '#'
     * lines before the count are skipped. Example: for "3", "water" and three atom lines, i
     * reaches 2 = sz - 1 on the third atom, so no further line is read, and i ends at 3, which
     * equals sz. Input that ends before sz atoms throws.
     */
    public boolean readMol(Molecule mol) throws IOException {
        try {
            mol.setStartPosition(reader.getFilePointer());
            String nline;
            while (true) {
                nline = readLine();
                if (nline == null) {
                    return false;
                }
                nline = nline.trim();
                if (nline.length() == 0) { // Empty line ends reading
                    break;
                }
                if (nline.charAt(0) == '#') { // Comment line
                    continue;
                }
                break;
            }
            int sz = -1;
            String name = "";
            if (nline.length() > 0) {
                sz = readAtomCount();
                if (sz < 0) {
                    throw new IOException("Atom count is negative: " + sz);
                }
                nline = readLine();
                if (nline == null) {
                    throw new IOException(
                            "Cannot read molecule name line in XYZ file");
                }
                int idx = nline.indexOf('\t');
                if (idx < 0) {
                    idx = nline.length();
                }
                name = nline.substring(0, idx).trim();
                nline = sz == 0 ? null : readLine();
                mol.clearForImport("xyz");
                mol.setName(name);
                mol.setDim(3);
                int i = 0;
                int atno;
                String[] sym = new String[1];
                while (nline != null) {
                    atno = parseAtomSymbol(sym);
                    double x = readCoord();
                    double y = readCoord();
                    double z = readCoord();
                    MolAtom a = mol.reuseAtom(atno, i);
                    a.setMassnoIfKnown(sym[0]);
                    a.setXYZ(x, y, z);
                    // The line after the last atom is not read, so the next readMol call starts
                    // there.
                    nline = i >= sz - 1 && sz >= 0 ? null : readLine();
                    ++i;
                }
                if (sz >= 0 && sz != i) {
                    throw new IOException(
                            lineNo +
                            ": file truncated, " +
                            "only " + i +
                            " atoms be read from " + sz
                    );
                }
                mol.endReuse(i);
                mol.setEndPosition(reader.getFilePointer());
                bondsFromCoords.calc(mol);
                return true;
            }
        } catch (NumberFormatException ex) {
            throw new IOException(lineNo + ": error in line");
        }
        return false;
    }


    public Molecule createMol() {
        return new Molecule();
    }

    public boolean skipToNext() {
        return false;
    }

    /**
     * Moves pos past spaces, tabs, CR and LF; the labeled block only ends the loop.
     */
    protected void skipSpaces() {
        String s = line;
        int i;
        block:
        {
            for (i = pos; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\t' ||
                        c == '\r' || c == '\n') {
                    continue;
                }
                break block;
            }
        }
        pos = i;
    }

    /**
     * Returns the index of the next whitespace char or the line end; pos is left unchanged.
     */
    protected int findTokenEnd() {
        String s = line;
        int i;
        block:
        {
            for (i = pos; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\t' ||
                        c == '\r' || c == '\n') {
                    break block;
                }
            }
        }
        return i;
    }

    /**
     * Tries three spellings of the token: the first char uppercased plus the next char as written,
     * then the first char uppercased plus the rest lowercased, then, for tokens of two or more
     * chars, the first char alone. For "c12" these are "C1", "C12" and "C". It returns the first
     * nonzero MolAtom.numOf result, or 0, with the last spelling tried left in sym[0]. An empty
     * token leaves sym[0] null.
     */
    private int parseAtomSymbol(String[] sym) {
        skipSpaces();
        String s = line;
        int i = pos;
        int epos = findTokenEnd();
        int no = 0;
        if (i < epos) {
            String s1 = s.substring(i, i + 1).toUpperCase();
            int sz = epos > i + 2 ? i + 2 : epos;
            String symbol;
            sym[0] = symbol = s1 + s.substring(i + 1, sz);
            no = MolAtom.numOf(symbol);
            if (no == 0) {
                sym[0] = symbol = s1 + s.substring(i + 1, epos).toLowerCase();
                no = MolAtom.numOf(symbol);
            }
            if (no == 0 && sz == i + 2) {
                sym[0] = s1;
                no = MolAtom.numOf(s1);
            }
            pos = epos;
        } else {
            sym[0] = null;
        }
        return no;
    }

    /**
     * Throws if the token is missing or is not an integer, for example "3.0".
     */
    protected int readAtomCount() throws IOException {
        skipSpaces();
        int i = pos;
        int epos = findTokenEnd();
        if (i < epos) {
            try {
                String token = line.substring(i, epos);
                pos = epos;
                return Integer.valueOf(token);
            } catch (NumberFormatException ex) {
                throw new IOException("line " + lineNo + ": cannot read an integer");
            }
        }
        throw new IOException("line " + lineNo + ": integer missing");
    }

    protected double readCoord() throws IOException {
        return readCoord(false);
    }

    /**
     * Uses Double.valueOf, so a value such as "1e-3" is accepted. With nextLineInd set and no
     * token left, one more line is read and tried once.
     */
    protected double readCoord(boolean nextLineInd)
            throws IOException {
        skipSpaces();
        int i = pos;
        int epos = findTokenEnd();
        if (i < epos) {
            try {
                String token = line.substring(i, epos);
                pos = epos;
                return Double.valueOf(token);
            } catch (NumberFormatException ex) {
                throw new IOException("line " + lineNo + ": cannot read a coordinate");
            }
        }
        if (nextLineInd && readLine() != null) {
            return readCoord(false);
        }
        throw new IOException("line " + lineNo + ": coordinate missing");
    }

    /**
     * Each call counts the line and puts pos at its start; it returns null at end of input.
     */
    protected String readLine() throws IOException {
        lineNo++;
        pos = 0;
        return line = reader.readLine();
    }
}
