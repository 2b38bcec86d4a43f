package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Base of the molecule export modules.
 * <p>
 * An export runs as <code>open(format)</code>, then <code>convert(mol)</code>
 * for each structure, then <code>close()</code>; each call returns a String,
 * a byte array or null, and the pieces together form the output.
 * <p>
 * The format string is <code>name[:options]</code>. The options are read one
 * by one by {@link #parseOption(String, int)}; separators are
 * <code>, space \t \r \n</code>. Generic options:
 * <ul>
 * <li><code>+</code>, <code>-</code>: sign of the next option</li>
 * <li><code>a</code>: aromatize (<code>-a</code>: dearomatize)</li>
 * <li><code>H</code>: add explicit hydrogens (<code>-H</code>: remove them)</li>
 * </ul>
 */
public abstract class MolExportModule extends MarvinModule {

    /** The output buffer, reused by the conversions of the module. */
    protected StringBuffer stringBuffer = new StringBuffer();

    private String format;
    private String options;
    private int optionSign = 1;

    /** Aromatization: 1 aromatize, -1 dearomatize, 0 unchanged. */
    private int aromatization;

    /** Explicit hydrogens: 1 add, -1 remove, 0 unchanged. */
    private int hydrogens;

    /**
     * Loads the export module of a format: "mol", "sdf", "rxn" and the other
     * molfile forms give MolExport, "smarts" gives SmilesExport,
     * "cxsmarts" gives CxsmilesExport, any other "name" gives
     * <code>NameExport</code>. Options after ':' and the case of the name
     * do not matter.
     * @param fmt format, possibly with options
     * @return the module, or null if the format is unknown
     */
    public static MolExportModule loadMarvinModule(String fmt) {
        int colon = fmt.indexOf(':');
        String name = (colon >= 0 ? fmt.substring(0, colon) : fmt).toLowerCase();
        if (name.length() == 0) {
            return null;
        }
        if (name.equals("mol") || name.equals("csmol") || name.equals("sdf")
            || name.equals("cssdf") || name.equals("rxn") || name.equals("csrxn")
            || name.equals("rdf") || name.equals("csrdf") || name.equals("rgf")
            || name.equals("csrgf")) {
            name = "mol";
        } else if (name.equals("smarts")) {
            name = "smiles";
        } else if (name.equals("cxsmarts")) {
            name = "cxsmiles";
        }
        Object m = MarvinModule.load(Character.toUpperCase(name.charAt(0))
                                     + name.substring(1) + "Export", null);
        return (m instanceof MolExportModule) ? (MolExportModule) m : null;
    }

    /**
     * Whether the implicit hydrogen count of an atom must be written, since
     * it cannot be computed from the valence rules: charged atoms, radicals,
     * atoms with a set valence and aromatic heteroatoms.
     * @param a the atom
     * @return true if the count should be written
     */
    public static boolean isImplicitHcountImportant(MolAtom a) {
        int z = a.getAtno();
        if (z < 1 || z > 109) {
            return false;
        }
        return a.getCharge() != 0 || a.getRadical() != 0
            || a.getValenceProp() >= 0 || (z != 6 && a.hasAromaticBond());
    }

    /**
     * Starts the export. Reads the format name and the options.
     * @param fmtAndOptions <code>format[:options]</code>
     * @return the header of the output, null by default
     * @throws IllegalArgumentException on an unknown option
     */
    public Object open(String fmtAndOptions) throws IllegalArgumentException {
        format = null;
        options = null;
        optionSign = 1;
        aromatization = 0;
        hydrogens = 0;
        if (fmtAndOptions == null) {
            return null;
        }
        int colon = fmtAndOptions.indexOf(':');
        if (colon < 0) {
            format = fmtAndOptions;
            return null;
        }
        format = fmtAndOptions.substring(0, colon);
        options = fmtAndOptions.substring(colon + 1);
        int pos = 0;
        int len = options.length();
        while (pos < len) {
            if (" ,\t\r\n".indexOf(options.charAt(pos)) >= 0) {
                ++pos;
                continue;
            }
            int sign = optionSign;
            int p = parseOption(options, pos);
            if (p == pos) {
                throw new IllegalArgumentException("Unknown option \""
                        + options.substring(pos) + "\" in \"" + fmtAndOptions
                        + "\"");
            }
            // A sign applies to the one option after it.
            if (sign == optionSign) {
                optionSign = 1;
            }
            pos = p;
        }
        return null;
    }

    /**
     * Reads one option. Subclasses call this first and read their own
     * options when the position did not change.
     * @param options the option string
     * @param pos     the position of the option
     * @return the position after the option, or pos if it is unknown
     * @throws IllegalArgumentException on a bad option value
     */
    protected int parseOption(String options, int pos)
            throws IllegalArgumentException {
        char c = options.charAt(pos);
        if (c == '+' || c == '-') {
            optionSign = (c == '-') ? -1 : 1;
            return pos + 1;
        } else if (c == 'a') {
            aromatization = optionSign;
            return pos + 1;
        } else if (c == 'H') {
            hydrogens = optionSign;
            return pos + 1;
        }
        return pos;
    }

    /**
     * The sign of the option being read: 1, or -1 after a '-'.
     */
    protected int getOptionSign() {
        return optionSign;
    }

    /**
     * The format name given to open (the part before ':').
     */
    public String getFormat() {
        return format;
    }

    /**
     * The options given to open (the part after ':'), or null.
     */
    public String getOptions() {
        return options;
    }

    /**
     * Converts a structure.
     * @param mol the structure
     * @return the output piece, a String or a byte array
     * @throws MolExportException if the structure cannot be exported
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Finishes the export.
     * @return the end of the output, null by default
     * @throws MolExportException on failure
     */
    public Object close() throws MolExportException {
        return null;
    }

    /**
     * Whether the module exports a whole document rather than its
     * molecules one by one.
     */
    public boolean isDocumentExport() {
        return false;
    }

    /**
     * Applies the generic options to a molecule.
     * @param mol the molecule
     * @return the molecule itself when nothing changes, otherwise a clone
     */
    protected Molecule preconvert(Molecule mol) {
        return preconvert(mol, true);
    }

    /**
     * Applies the generic options to a molecule.
     * @param mol       the molecule
     * @param hydrogens whether the hydrogen option applies
     * @return the molecule itself when nothing changes, otherwise a clone
     */
    protected Molecule preconvert(Molecule mol, boolean hydrogens) {
        return (Molecule) preconvert(mol, hydrogens, 0, false);
    }

    /**
     * Applies the generic options to a molecule graph.
     * @param mol       the molecule graph
     * @param hydrogens whether the hydrogen option applies
     * @param aromMethod the aromatization method of the 'a' option
     * @param expand    whether S-groups are expanded
     * @return the graph itself when nothing changes, otherwise a clone
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol, boolean hydrogens,
                                       int aromMethod, boolean expand) {
        int h = hydrogens ? this.hydrogens : 0;
        if (aromatization == 0 && h == 0 && !(expand && mol instanceof Molecule
                && ((Molecule) mol).getSgroupCount() != 0)) {
            return mol;
        }
        MoleculeGraph m = (MoleculeGraph) mol.clone();
        if (expand && m instanceof Molecule) {
            ((Molecule) m).expandSgroups();
        }
        if (aromatization > 0) {
            m.aromatize(aromMethod);
        } else if (aromatization < 0) {
            m.dearomatize();
        }
        if (h != 0) {
            m.hydrogenize(h > 0);
        }
        return m;
    }

    /**
     * Appends a string left aligned in a field, cut to the field width.
     */
    protected void appendLeft(String s, int width) {
        int n = s.length();
        if (n >= width) {
            stringBuffer.append(s.substring(0, width));
        } else {
            stringBuffer.append(s);
            appendChars(width - n, ' ');
        }
    }

    /**
     * Appends a number right aligned in a field.
     */
    protected void appendRight(int value, int width, char pad) {
        appendRight(String.valueOf(value), width, pad);
    }

    /**
     * Appends a string right aligned in a field, padded on the left.
     */
    protected void appendRight(String s, int width, char pad) {
        appendChars(width - s.length(), pad);
        stringBuffer.append(s);
    }

    /**
     * Appends a character count times.
     */
    protected void appendChars(int count, char c) {
        for (int i = 0; i < count; ++i) {
            stringBuffer.append(c);
        }
    }
}
