package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;

import java.util.Hashtable;

/**
 * Exports molecules and reactions in CML, the counterpart of CmlImport: a
 * <code>&lt;molecule&gt;</code> element holds a propertyList, the atoms
 * (<code>&lt;atom&gt;</code> elements, or one <code>&lt;atomArray&gt;</code>
 * whose attributes list a value per atom) and a bondArray. A reaction holds
 * its reactantList and productList. The hooks (extend..., ...Extension,
 * writeAtomExtensions) write nothing here; MrvExport fills them in.
 */
public class CmlExport extends MolExportModule implements StereoConstants {
    protected static final int[] REACTION_LIST_IDS = CmlImport.REACTION_LIST_IDS;

    /** The order attribute by bond type; a query type gets its first order. */
    private static final String[] ORDER_NAMES = {"1", "1", "2", "3", "A", "1", "1", "2"};

    /** The queryType attribute by bond type, null for plain orders. */
    private static final String[] QUERY_TYPE_NAMES = {"Any", null, null, null, null, "SD", "SA", "DA"};

    /** Lines are broken before an attribute that would run past this column. */
    private static final int LINE_WIDTH = 80;

    /** Atoms are written in one atomArray element instead of atom elements. */
    protected boolean useAtomArray;

    /** Number of molecule elements written since open, numbering their ids. */
    protected int currentMoleculeCount;

    /**
     * Returns the XML declaration as the header. There is no enclosing
     * element, since the import reads the molecule elements at the top.
     */
    public Object open(String fmtAndOptions) throws IllegalArgumentException {
        useAtomArray = false;
        super.open(fmtAndOptions);
        currentMoleculeCount = 0;
        return "<?xml version=\"1.0\"?>\n";
    }

    /**
     * Reads option 'A': atoms in one atomArray element.
     */
    protected int parseOption(String options, int pos) throws IllegalArgumentException {
        int p = super.parseOption(options, pos);
        if (p == pos && options.charAt(pos) == 'A') {
            useAtomArray = true;
            ++p;
        }
        return p;
    }

    public Object convert(Molecule mol) throws MolExportException {
        StringBuffer buf = stringBuffer;
        buf.setLength(0);
        appendMolecule(buf, preconvert(mol), 0);
        return buf.toString();
    }

    /**
     * Writes a molecule or reaction. An R-group molecule is written as its
     * root; its R-group members are left to the caller.
     */
    protected void appendMolecule(StringBuffer buf, Molecule mol, int indent)
            throws MolExportException {
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRoot() instanceof RxnMolecule) {
            mol = ((RgMolecule) mol).getRoot();
        }
        if (mol instanceof RxnMolecule) {
            appendReaction(buf, (RxnMolecule) mol, indent);
        } else {
            appendMolecule0(buf, mol, mol.properties(), indent);
        }
    }

    private void appendReaction(StringBuffer buf, RxnMolecule rxn, int indent)
            throws MolExportException {
        beginTag(buf, "reaction", indent);
        String name = rxn.getName();
        if (name != null && name.length() != 0) {
            writeAttr(buf, "title", name);
        }
        extendReactionTag(buf, rxn);
        buf.append(">\n");
        appendPropertyList(buf, rxn.properties(), indent + 1);
        for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
            int list = REACTION_LIST_IDS[i];
            int n = rxn.getStructureCount(list);
            if (n == 0) {
                continue;
            }
            // Agents (list 2) have no element in plain CML.
            if (list == 2) {
                reactionListExtension(buf, rxn, indent, n);
                continue;
            }
            String tag = CmlImport.REACTION_LIST_STRINGS[i];
            beginTag(buf, tag, indent + 1);
            buf.append(">\n");
            for (int j = 0; j < n; ++j) {
                Molecule m = rxn.getStructure(list, j);
                appendMolecule0(buf, m, m.properties(), indent + 2);
            }
            endTag(buf, tag, indent + 1);
        }
        endTag(buf, "reaction", indent);
    }

    /**
     * Writes one molecule element with the given properties.
     */
    protected void appendMolecule0(StringBuffer buf, Molecule mol, MPropertyContainer props,
                                   int indent) throws MolExportException {
        Molecule expanded = expandBeforeWrite(mol);
        if (expanded != null) {
            mol = expanded;
        }
        beginTag(buf, "molecule", indent);
        String name = mol.getName();
        if (name != null && name.length() != 0) {
            writeAttr(buf, "title", name);
        }
        writeAttr(buf, getMolIDString(), "m" + (++currentMoleculeCount));
        extendMoleculeTag(buf, mol);
        buf.append(">\n");
        appendPropertyList(buf, props, indent + 1);
        Hashtable ids = new Hashtable();
        appendMoleculeGraph(buf, mol, null, ids, indent + 1);
        sgroupExtension(buf, mol, ids, indent);
        endTag(buf, "molecule", indent);
    }

    /**
     * Writes the properties as property elements with a scalar value.
     */
    protected void appendPropertyList(StringBuffer buf, MPropertyContainer props, int indent) {
        if (props == null || props.size() == 0) {
            return;
        }
        beginTag(buf, "propertyList", indent);
        buf.append(">\n");
        for (int i = 0; i < props.size(); ++i) {
            String key = props.getKey(i);
            String value = props.getString(key);
            if (value == null) {
                continue;
            }
            beginTag(buf, "property", indent + 1);
            writeAttr(buf, "title", key);
            buf.append(">\n");
            beginTag(buf, "scalar", indent + 2);
            buf.append('>');
            writeData(buf, value);
            endTag(buf, "scalar", 0);
            endTag(buf, "property", indent + 1);
        }
        endTag(buf, "propertyList", indent);
    }

    /**
     * Writes the atoms and bonds of a graph. Atoms get ids a1, a2, ... in
     * ids, counting on from the atoms already there, so the atoms of an
     * S-group graph do not take the ids of the molecule's atoms.
     * @param sgroup the S-group whose graph this is, or null
     */
    protected void appendMoleculeGraph(StringBuffer buf, MoleculeGraph mol, Sgroup sgroup,
                                       Hashtable ids, int indent) {
        int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; ++i) {
            MolAtom a = mol.getAtom(i);
            if (ids.get(a) == null) {
                ids.put(a, "a" + (ids.size() + 1));
            }
        }
        int dim = (sgroup != null ? sgroup.getParentMolecule() : mol).getDim();
        // Atom parities are written only without coordinates, and they need atom elements.
        boolean parities = false;
        for (int i = 0; dim == 0 && i < atomCount; ++i) {
            parities |= getParity(mol, i) != 0;
        }
        if (atomCount != 0) {
            if (useAtomArray && !parities) {
                appendAtomArray(buf, mol, sgroup, ids, dim, indent);
            } else {
                beginTag(buf, "atomArray", indent);
                buf.append(">\n");
                for (int i = 0; i < atomCount; ++i) {
                    appendAtom(buf, mol, i, sgroup, ids, dim, indent + 1);
                }
                endTag(buf, "atomArray", indent);
            }
        }
        if (mol.getBondCount() != 0) {
            beginTag(buf, "bondArray", indent);
            buf.append(">\n");
            for (int i = 0; i < mol.getBondCount(); ++i) {
                appendBond(buf, mol.getBond(i), ids, indent + 1);
            }
            endTag(buf, "bondArray", indent);
        }
    }

    private static int getParity(MoleculeGraph mol, int i) {
        int p = mol.getParity(i) & PARITY_MASK;
        return (p == PARITY_ODD || p == PARITY_EVEN) ? p : 0;
    }

    private void appendAtom(StringBuffer buf, MoleculeGraph mol, int i, Sgroup sgroup,
                            Hashtable ids, int dim, int indent) {
        MolAtom a = mol.getAtom(i);
        beginTag(buf, "atom", indent);
        writeAttr(buf, "id", getAtomId(a, ids));
        writeAttr(buf, "elementType", elementType(a));
        if (a.getMassno() != 0) {
            writeAttr(buf, "isotope", String.valueOf(a.getMassno()), indent + 1);
        }
        if (a.getCharge() != 0) {
            writeAttr(buf, "formalCharge", String.valueOf(a.getCharge()), indent + 1);
        }
        if (dim == 3) {
            writeAttr(buf, "x3", formatCoord(a.getX()), indent + 1);
            writeAttr(buf, "y3", formatCoord(a.getY()), indent + 1);
            writeAttr(buf, "z3", formatCoord(a.getZ()), indent + 1);
        } else if (dim == 2) {
            writeAttr(buf, "x2", formatCoord(a.getX()), indent + 1);
            writeAttr(buf, "y2", formatCoord(a.getY()), indent + 1);
        }
        writeAtomExtensions(mol, buf, indent + 1, sgroup, i, ids);
        int parity = dim == 0 ? getParity(mol, i) : 0;
        if (parity == 0) {
            buf.append("/>\n");
            return;
        }
        // The ligands in their own order; the import multiplies the sign by their permutation.
        StringBuffer refs = new StringBuffer();
        for (int j = 0; j < a.getEdgeCount(); ++j) {
            if (j > 0) {
                refs.append(' ');
            }
            refs.append(getAtomId((MolAtom) a.getLigand(j), ids));
        }
        buf.append(">\n");
        beginTag(buf, "atomParity", indent + 1);
        writeAttr(buf, "atomRefs4", refs.toString());
        buf.append('>').append(parity == PARITY_EVEN ? "1" : "-1");
        endTag(buf, "atomParity", 0);
        endTag(buf, "atom", indent);
    }

    /**
     * Writes the atoms as one empty atomArray element, each attribute listing
     * one value per atom.
     */
    private void appendAtomArray(StringBuffer buf, MoleculeGraph mol, Sgroup sgroup,
                                 Hashtable ids, int dim, int indent) {
        int n = mol.getAtomCount();
        String[] id = new String[n], type = new String[n], iso = new String[n], charge = new String[n];
        String[] hcount = new String[n];
        String[][] coords = new String[dim][n];
        boolean isotopes = false, charges = false, hcounts = false;
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            id[i] = getAtomId(a, ids);
            type[i] = elementType(a);
            iso[i] = String.valueOf(a.getMassno());
            charge[i] = String.valueOf(a.getCharge());
            // the total count, implicit and explicit, as the import expects
            hcount[i] = String.valueOf(a.getNonQueryImplicitHcount() + a.getExplicitHcount());
            isotopes |= a.getMassno() != 0;
            charges |= a.getCharge() != 0;
            hcounts |= MolExportModule.isImplicitHcountImportant(a);
            for (int c = 0; dim >= 2 && c < dim; ++c) {
                coords[c][i] = formatCoord(c == 0 ? a.getX() : c == 1 ? a.getY() : a.getZ());
            }
        }
        beginTag(buf, "atomArray", indent);
        appendArrayAttr(buf, "atomID", id, indent + 1);
        appendArrayAttr(buf, "elementType", type, indent + 1);
        if (isotopes) {
            appendArrayAttr(buf, "isotope", iso, indent + 1);
        }
        if (charges) {
            appendArrayAttr(buf, "formalCharge", charge, indent + 1);
        }
        if (hcounts) {
            appendArrayAttr(buf, "hydrogenCount", hcount, indent + 1);
        }
        extendAtomArrayAttributes(mol, buf, indent + 1, sgroup, ids);
        for (int c = 0; dim >= 2 && c < dim; ++c) {
            appendArrayAttr(buf, (char) ('x' + c) + String.valueOf(dim), coords[c], indent + 1);
        }
        buf.append("/>\n");
    }

    /**
     * Writes a space separated list attribute on a new line.
     */
    private void appendArrayAttr(StringBuffer buf, String name, String[] values, int indent) {
        buf.append('\n');
        appendIndentSpaces(buf, indent);
        buf.append(name).append("=\"");
        for (int i = 0; i < values.length; ++i) {
            if (i > 0) {
                buf.append(' ');
            }
            buf.append(values[i]);
        }
        buf.append('"');
    }

    private void appendBond(StringBuffer buf, MolBond b, Hashtable ids, int indent) {
        String id1 = getAtomId(b.getAtom1(), ids);
        String id2 = getAtomId(b.getAtom2(), ids);
        // A bond leading out of the graph written (e.g. out of an S-group) is left out.
        if (id1 == null || id2 == null) {
            return;
        }
        int flags = b.getFlags();
        int type = b.getType();
        beginTag(buf, "bond", indent);
        writeAttr(buf, "atomRefs2", id1 + " " + id2);
        writeAttr(buf, "order", ORDER_NAMES[type]);
        if (QUERY_TYPE_NAMES[type] != null) {
            writeBondExtension0(buf, indent + 1, b, QUERY_TYPE_NAMES[type]);
        }
        writeBondExtension1(buf, b);
        int wedge = flags & MolBond.STEREO1_MASK;
        int ct = flags & (CTUMASK | CTUNKNOWN);
        if (wedge == 0 && ct == 0) {
            buf.append("/>\n");
            return;
        }
        buf.append(">\n");
        // The import's own convention clears the wedge bits too, so it comes first.
        if (ct == CIS || ct == TRANS) {
            appendBondStereo(buf, ct == CIS ? "C" : "T", indent + 1);
        } else if (ct != 0) {
            String v = ((ct & CIS) != 0 ? ",C" : "") + ((ct & TRANS) != 0 ? ",T" : "")
                    + ((ct & CTUNSPEC) != 0 ? ",CTUnspec" : "") + ((ct & CTUNKNOWN) != 0 ? ",CARE" : "");
            beginTag(buf, "bondStereo", indent + 1);
            writeAttr(buf, "convention", "BeldeTia");
            writeAttr(buf, "conventionValue", v.substring(1));
            buf.append("/>\n");
        }
        if (wedge == MolBond.UP || wedge == MolBond.DOWN) {
            appendBondStereo(buf, wedge == MolBond.UP ? "W" : "H", indent + 1);
        } else if (wedge != 0) {
            // wedge of either direction
            beginTag(buf, "bondStereo", indent + 1);
            writeAttr(buf, "convention", "MDL");
            writeAttr(buf, "conventionValue", "4");
            buf.append("/>\n");
        }
        endTag(buf, "bond", indent);
    }

    private void appendBondStereo(StringBuffer buf, String value, int indent) {
        beginTag(buf, "bondStereo", indent);
        buf.append('>').append(value);
        endTag(buf, "bondStereo", 0);
    }

    /**
     * The element symbol, "R" for R-group atoms and superatoms (read back as
     * link nodes) and "*" for atoms without a symbol.
     */
    private static String elementType(MolAtom a) {
        int atno = a.getAtno();
        if (atno == 115 || atno == 116) {
            return "R";
        }
        String s = MolAtom.symbolOf(atno);
        return s.length() != 0 ? s : "*";
    }

    /**
     * Rounds to 4 decimals.
     */
    private static String formatCoord(double x) {
        return String.valueOf(Math.round(x * 10000) / 10000.0);
    }

    protected static String getAtomId(MolAtom a, Hashtable ids) {
        return (String) ids.get(a);
    }

    /**
     * Writes "&lt;name" at the indentation; the tag is left open.
     */
    protected void beginTag(StringBuffer buf, String name, int indent) {
        appendIndentSpaces(buf, indent);
        buf.append('<').append(name);
    }

    protected void endTag(StringBuffer buf, String name, int indent) {
        appendIndentSpaces(buf, indent);
        buf.append("</").append(name).append(">\n");
    }

    protected void writeAttr(StringBuffer buf, String key, String value) {
        buf.append(' ').append(key).append("=\"");
        appendEscapedString(buf, value, false);
        buf.append('"');
    }

    /**
     * Writes an attribute, on a new line at the indentation when the current
     * line would get too long.
     */
    protected void writeAttr(StringBuffer buf, String key, String value, int indent) {
        StringBuffer v = new StringBuffer();
        appendEscapedString(v, value, false);
        writeEscapedAttr(buf, key, v.toString(), indent);
    }

    /**
     * Writes an attribute whose value is already escaped.
     */
    protected void writeEscapedAttr(StringBuffer buf, String key, String value, int indent) {
        int lineStart = buf.lastIndexOf("\n") + 1;
        if (buf.length() - lineStart + key.length() + value.length() + 4 > LINE_WIDTH) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
        } else {
            buf.append(' ');
        }
        buf.append(key).append("=\"").append(value).append('"');
    }

    /**
     * Writes text as a CDATA section. Non-ASCII chars are written as \\u
     * escapes, and "]]&gt;" is split as the import expects.
     */
    protected void writeData(StringBuffer buf, String data) {
        String s = EncodingUtil.escapeUnicode(data);
        buf.append("<![CDATA[");
        int p;
        while ((p = s.indexOf("]]>")) >= 0) {
            buf.append(s.substring(0, p)).append("]]>]]&gt;<![CDATA[");
            s = s.substring(p + 3);
        }
        buf.append(s).append("]]>");
    }

    /**
     * Appends s with the XML special chars and non-ASCII chars as character
     * references. With html set, white space is escaped too, so the value
     * can stand in a space separated list.
     */
    protected static void appendEscapedString(StringBuffer buf, String s, boolean html) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '&') {
                buf.append("&amp;");
            } else if (c == '<') {
                buf.append("&lt;");
            } else if (c == '>') {
                buf.append("&gt;");
            } else if (c == '"' || c > 126 || (html && c <= ' ')) {
                buf.append("&#").append((int) c).append(';');
            } else {
                buf.append(c);
            }
        }
    }

    protected void appendIndentSpaces(StringBuffer buf, int indent) {
        for (int i = 0; i < indent; ++i) {
            buf.append("  ");
        }
    }

    /**
     * Returns a molecule to write instead of mol, or null to write mol.
     * CML has no S-groups, so they are expanded in a copy.
     */
    protected Molecule expandBeforeWrite(Molecule mol) {
        if (mol.getSgroupCount() == 0) {
            return null;
        }
        Molecule m = mol.cloneMolecule();
        m.expandSgroups();
        return m;
    }

    /** The attribute holding the id of a molecule element. */
    protected String getMolIDString() {
        return "id";
    }

    protected void extendReactionTag(StringBuffer buf, RxnMolecule rxn) {
    }

    /**
     * Writes the agents (nCats structures of list 2) of a reaction.
     */
    protected void reactionListExtension(StringBuffer buf, RxnMolecule rxn, int indent, int nCats)
            throws MolExportException {
    }

    protected void extendMoleculeTag(StringBuffer buf, Molecule mol) {
    }

    protected void sgroupExtension(StringBuffer buf, Molecule mol, Hashtable ids, int indent)
            throws MolExportException {
    }

    /**
     * Writes further attributes of the atom element of atom atomIdx.
     */
    protected void writeAtomExtensions(MoleculeGraph mol, StringBuffer buf, int indent,
                                       Sgroup parentSgroup, int atomIdx, Hashtable ids) {
        MolAtom a = mol.getAtom(atomIdx);
        if (MolExportModule.isImplicitHcountImportant(a)) {
            writeAttr(buf, "hydrogenCount",
                    String.valueOf(a.getNonQueryImplicitHcount() + a.getExplicitHcount()), indent);
        }
    }

    /**
     * Writes further per-atom lists into the atomArray element.
     */
    protected void extendAtomArrayAttributes(MoleculeGraph mol, StringBuffer buf, int indent,
                                             Sgroup sgroup, Hashtable ids) {
    }

    /**
     * Writes the query type of a bond; only called for query bond types.
     */
    protected void writeBondExtension0(StringBuffer buf, int indent, MolBond b, String bondTypeName) {
    }

    protected void writeBondExtension1(StringBuffer buf, MolBond b) {
    }
}
