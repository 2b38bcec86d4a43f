/*
 * Serializes molecules, reactions and R-group queries to MDL molfile text, building each result in
 * the inherited stringBuffer. open must run before convert, because convert reads the kind,
 * compression flag and date stamp that open sets; parseOption records a V2 or V3 choice in the
 * version field. convert clears the buffer, and appendStructure picks the record layout and sets
 * the scale field, which every later coordinate of that structure is multiplied by. Each
 * connection table is first passed through expandedCopy, then the V2000 or V3000 writers append
 * atoms, bonds, properties, S-groups and stereo groups, using small helpers for fixed-width
 * columns, base 64 digits and continued lines.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Writes MDL molfiles (V2000 and V3000), SDfiles, Rxnfiles, RDfiles and
 * RGfiles, and their compressed forms (csmol, cssdf, csrxn, csrdf, csrgf),
 * in the layout that MolImport reads.
 * <p>
 * Format names: mol, sdf, rxn, rdf, rgf, with the "cs" prefix for the
 * compressed atom and bond blocks. Options: <code>V2</code> forces V2000,
 * <code>V3</code> V3000 (the default is V2000, or V3000 for more than 999
 * atoms or bonds), and the generic options of MolExportModule.
 * <p>
 * A reaction is written as a Rxnfile and an R-group query with R-groups as an
 * RGfile (V2000) or a V3000 molfile with RGROUP blocks, whatever the format
 * name. Contracted S-groups are expanded in the output; S-groups that were
 * expanded are marked so that they are read back expanded.
 */
public class MolExport extends MolExportModule implements StereoConstants {

    /**
     * Output kinds stored in kind by open; convert and appendStructure branch on them.
     */
    private static final int MOL = 0;
    private static final int SDF = 1;
    private static final int RXN = 2;
    private static final int RDF = 3;
    private static final int RGF = 4;

    /** 2D coordinates are written with this bond length (MolImport's default). */
    private static final double MOLFILE_BOND_LENGTH = 0.825;

    /**
     * Indexed directly by Sgroup.getType(), so a type value must lie in 0 to 12 or the lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] SGROUP_TYPES = {
        "SUP", "MUL", "SRU", "MON", "MER", "COP", "CRO", "MOD", "MIX", "FOR",
        "DAT", "ANY", "GEN"
    };

    /**
     * Indexed by the S-group subtype; index 0 is null, so both writers only emit subtypes 1 to 3.
     */
    private static final String[] SGROUP_SUBTYPES = { null, "ALT", "RAN", "BLO" };

    /**
     * Indexed by the S-group connectivity; the writers skip index 0, so "EU" is never written.
     */
    private static final String[] CONNECTIVITIES = { "EU", "HH", "HT" };

    /** Digits of the compressed (base 64) atom and bond blocks. */
    private static final String BASE64 =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+-";

    /**
     * One of MOL, SDF, RXN, RDF or RGF, set by open from the format name with any "cs" prefix
     * removed.
     */
    private int kind;
    /**
     * True for the "cs" formats: V2000 atom and bond lines are then written as base 64 digits
     * instead of columns.
     */
    private boolean compressed;
    /** 2, 3 or 0 (V2000 unless V3000 is needed) */
    private int version;
    /** Coordinate factor of the structure being written. */
    private double scale;
    /**
     * Stamp in MMddyyHHmm form, set once per open and reused in every header and in the RGfile and
     * RDfile headers.
     */
    private String date;

    public MolExport() {
    }

    /**
     * Reads the format name and the options.
     * @return the RDfile header for rdf, null otherwise
     */
    public Object open(String fmt) throws IllegalArgumentException {
        // Without this reset an earlier V2 or V3 choice would remain in force for this open.
        version = 0;
        super.open(fmt);
        // A null or empty format name falls back to a plain molfile.
        String name = getFormat() != null && getFormat().length() != 0
            ? getFormat().toLowerCase() : "mol";
        compressed = name.startsWith("cs");
        if (compressed) {
            // "csrxn" becomes "rxn" here, so the kind checks below handle compressed and plain
            // names alike.
            name = name.substring(2);
        }
        if (name.equals("mol")) {
            kind = MOL;
        } else if (name.equals("sdf")) {
            kind = SDF;
        } else if (name.equals("rxn")) {
            kind = RXN;
        } else if (name.equals("rdf")) {
            kind = RDF;
        } else if (name.equals("rgf")) {
            kind = RGF;
        } else {
            throw new IllegalArgumentException("Unknown molfile format \""
                                               + getFormat() + "\"");
        }
        // Locale.US keeps the digits ASCII, so the date always fills exactly ten header columns.
        date = new SimpleDateFormat("MMddyyHHmm", Locale.US).format(new Date());
        if (kind == RDF) {
            // Only RDfiles get a file-level header; it is returned once here, and each convert
            // call then yields one record.
            return "$RDFILE 1\n$DATM    " + date + "\n";
        }
        return null;
    }

    /**
     * Reads the V2 and V3 options.
     */
    protected int parseOption(String options, int pos)
            throws IllegalArgumentException {
        // Generic options are tried first; an unchanged position means the parent did not
        // recognise the text at pos.
        int p = super.parseOption(options, pos);
        if (p != pos) {
            return p;
        }
        if (options.charAt(pos) == 'V') {
            // A 'V' at the very end of the options gives c = 0, which fails the check below with
            // the same message as a bad digit.
            char c = pos + 1 < options.length() ? options.charAt(pos + 1) : 0;
            if (c != '2' && c != '3') {
                throw new IllegalArgumentException("V2 or V3 expected in \""
                                                   + options + "\"");
            }
            // '2' becomes 2 and '3' becomes 3; both characters are consumed, so "V3" moves pos
            // forward by two.
            version = c - '0';
            return pos + 2;
        }
        // Returning pos unchanged tells the caller that this option was not recognised here
        // either.
        return pos;
    }

    /**
     * Writes one structure: a molfile or a record of an SDfile or RDfile.
     */
    public Object convert(Molecule mol) throws MolExportException {
        // Everything below writes the molecule that preconvert returns, not necessarily the one
        // passed in.
        mol = preconvert(mol);
        StringBuffer sb = stringBuffer;
        // The buffer is shared by all append methods, so it is emptied to keep one call's output
        // free of the previous result.
        sb.setLength(0);
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (kind == RXN && rxn == null) {
            throw new MolExportException("Not a reaction");
        }
        if (kind == RDF) {
            // An RDfile record starts with $RFMT for a reaction and $MFMT otherwise, and its data
            // fields follow as $DTYPE/$DATUM pairs.
            sb.append(rxn != null ? "$RFMT\n" : "$MFMT\n");
            appendStructure(mol);
            appendRdfData(mol);
        } else {
            appendStructure(mol);
            // A reaction given to the sdf format is written as a bare Rxnfile, with no data fields
            // and no "$$$$" terminator.
            if (kind == SDF && rxn == null) {
                appendSdfData(mol);
                sb.append("$$$$\n");
            }
        }
        return sb.toString();
    }

    /**
     * Writes a molecule, reaction or R-group query in the form it needs.
     */
    private void appendStructure(Molecule mol) throws MolExportException {
        // For an R-group query the root structure decides the version and the coordinate scale,
        // and it is the root that gets written as the main table.
        RgMolecule rg = (mol instanceof RgMolecule) ? (RgMolecule) mol : null;
        Molecule root = (rg != null) ? rg.getRoot() : mol;
        boolean v3 = useV3000(root);
        // Only 2D V2000 output is rescaled; for example a 1.54 long bond becomes 1.54 * 0.825 /
        // 1.54 = 0.825. V3000 and 3D coordinates keep factor 1.0.
        scale = (!v3 && root.getDim() == 2) ? MOLFILE_BOND_LENGTH / 1.54 : 1.0;
        // The rgf format forces the R-group layout even for a query with no R-group definitions;
        // other formats use it only when definitions exist.
        if (rg != null && (rg.getRgroupCount() > 0 || kind == RGF)) {
            if (v3) {
                if (root instanceof RxnMolecule) {
                    appendRxnV3000((RxnMolecule) root, rg);
                } else {
                    appendHeader(rg);
                    appendCtabV3000(root, rg);
                }
            } else {
                // V2000 R-group queries, including those whose root is a reaction, are always
                // written as an RGfile.
                appendRgfile(rg);
            }
        } else if (root instanceof RxnMolecule) {
            if (v3) {
                appendRxnV3000((RxnMolecule) root, null);
            } else {
                appendRxnV2000((RxnMolecule) root);
            }
        } else {
            appendHeader(mol);
            if (v3) {
                appendCtabV3000(root, null);
            } else {
                appendCtabV2000(root, null);
            }
        }
    }

    private boolean useV3000(Molecule m) {
        // An explicit V option overrides the size test below.
        if (version != 0) {
            return version == 3;
        }
        // For a reaction each component is tested separately, because every component gets its own
        // V2000 counts line.
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        if (rxn != null) {
            for (int t = 0; t < RxnMolecule.TYPE_COUNT; ++t) {
                for (int i = 0; i < rxn.getStructureCount(t); ++i) {
                    Molecule c = rxn.getStructure(t, i);
                    // V2000 counts use three-digit columns, so 999 is the largest count that fits;
                    // 1000 atoms in any one component switches the whole output to V3000.
                    if (c.getAtomCount() > 999 || c.getBondCount() > 999) {
                        return true;
                    }
                }
            }
            return false;
        }
        // For example, 999 atoms and 1000 bonds gives V3000; 999 of each stays V2000.
        return m.getAtomCount() > 999 || m.getBondCount() > 999;
    }

    //----------------------------------------------------------- records

    private void appendHeader(Molecule mol) {
        StringBuffer sb = stringBuffer;
        String name = mol.getName();
        // The three header lines are always written, with an empty line for a missing name or
        // comment, so later lines stay at fixed positions.
        sb.append(name != null ? name : "").append('\n');
        // The dimension is appended as a number, giving for example "2D" at the end of the program
        // line.
        sb.append("  Beldetia").append(date).append(mol.getDim()).append("D\n");
        String comment = mol.getComment();
        sb.append(comment != null ? comment : "").append('\n');
    }

    private void appendSdfData(Molecule mol) {
        StringBuffer sb = stringBuffer;
        for (Enumeration e = mol.getPropertyKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = mol.getProperty(key);
            // Properties whose string value is null are skipped entirely, with no empty data item.
            if (value != null) {
                // Each data item is a ">  <key>" line, the value, and a blank line that ends the
                // item.
                sb.append(">  <").append(key).append(">\n");
                sb.append(value).append("\n\n");
            }
        }
    }

    private void appendRdfData(Molecule mol) throws MolExportException {
        StringBuffer sb = stringBuffer;
        for (Enumeration e = mol.getPropertyKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Object value = mol.getPropertyObject(key);
            // A molecule-valued property is written as a nested molfile or Rxnfile after "$DATUM
            // $MFMT" or "$DATUM $RFMT".
            if (value instanceof Molecule) {
                Molecule m = (Molecule) value;
                sb.append("$DTYPE ").append(key).append('\n');
                sb.append(RxnMolecule.getReaction(m) != null
                          ? "$DATUM $RFMT\n" : "$DATUM $MFMT\n");
                // appendStructure sets scale for the nested structure, so the outer structure's
                // value is saved and restored around it.
                double s = scale;
                appendStructure(m);
                scale = s;
            } else if (value != null) {
                sb.append("$DTYPE ").append(key).append('\n');
                // Any other non-null value is written through toString on one $DATUM line.
                sb.append("$DATUM ").append(value.toString()).append('\n');
            }
        }
    }

    private void appendRxnV2000(RxnMolecule rxn) {
        StringBuffer sb = stringBuffer;
        sb.append("$RXN\n");
        appendHeader(rxn);
        // The counts line has reactants and products in three-column fields; the agent field is
        // added only when there is at least one agent, so a 2-reactant, 1-product reaction gives "
        // 2  1".
        appendInt(rxn.getReactantCount(), 3);
        appendInt(rxn.getProductCount(), 3);
        if (rxn.getAgentCount() > 0) {
            appendInt(rxn.getAgentCount(), 3);
        }
        sb.append('\n');
        // Components are written in the order reactants, products, agents, matching the order of
        // the counts.
        int[] types = { RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS };
        for (int t = 0; t < types.length; ++t) {
            for (int i = 0; i < rxn.getStructureCount(types[t]); ++i) {
                Molecule m = rxn.getStructure(types[t], i);
                sb.append("$MOL\n");
                appendHeader(m);
                // Each component is written with the scale chosen for the whole reaction and with
                // no R-logic.
                appendCtabV2000(m, null);
            }
        }
    }

    private void appendRxnV3000(RxnMolecule rxn, RgMolecule rg) {
        StringBuffer sb = stringBuffer;
        sb.append("$RXN V3000\n");
        appendHeader(rxn);
        int r = rxn.getReactantCount();
        int p = rxn.getProductCount();
        int a = rxn.getAgentCount();
        // For example, 2 reactants, 1 product and no agents gives "COUNTS 2 1"; the agent count
        // appears only when it is positive.
        appendV30("COUNTS " + r + " " + p + (a > 0 ? " " + a : ""));
        String[] names = { "REACTANT", "PRODUCT", "AGENT" };
        int[] types = { RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS };
        for (int t = 0; t < types.length; ++t) {
            int n = rxn.getStructureCount(types[t]);
            // Empty component groups get no BEGIN/END block at all.
            if (n > 0) {
                appendV30("BEGIN " + names[t]);
                for (int i = 0; i < n; ++i) {
                    appendCtabBlockV3000(rxn.getStructure(types[t], i));
                }
                appendV30("END " + names[t]);
            }
        }
        if (rg != null) {
            // R-group definitions of a query whose root is a reaction are placed after the
            // components, before the closing "M  END".
            appendRgroupsV3000(rg);
        }
        sb.append("M  END\n");
    }

    private void appendRgfile(RgMolecule rg) {
        StringBuffer sb = stringBuffer;
        Molecule root = rg.getRoot();
        // RGfile layout: a revision line with the date, the root in a $HDR/$CTAB section, then one
        // $RGP section per R-group holding each member in its own $CTAB.
        sb.append("$MDL  REV  1 ").append(date).append('\n');
        sb.append("$MOL\n$HDR\n");
        appendHeader(rg);
        sb.append("$END HDR\n$CTAB\n");
        if (root instanceof RxnMolecule) {
            // A reaction root has no properties block of its own for R-logic, so the LOG lines
            // follow the whole Rxnfile inside the $CTAB section.
            appendRxnV2000((RxnMolecule) root);
            for (int i = 0; i < rg.getRgroupCount(); ++i) {
                appendRlogicV2000(rg, i);
            }
        } else {
            // For a plain root the R-logic is written by appendCtabV2000 inside the root's
            // properties block.
            appendCtabV2000(root, rg);
        }
        sb.append("$END CTAB\n");
        for (int i = 0; i < rg.getRgroupCount(); ++i) {
            sb.append("$RGP\n");
            // The R-group id goes in a four-column field on the line after "$RGP".
            appendInt(rg.getRgroupId(i), 4);
            sb.append('\n');
            for (int j = 0; j < rg.getRgroupMemberCount(i); ++j) {
                sb.append("$CTAB\n");
                appendCtabV2000(rg.getRgroupMember(i, j), null);
                sb.append("$END CTAB\n");
            }
            sb.append("$END RGP\n");
        }
        sb.append("$END MOL\n");
    }

    private void appendRlogicV2000(RgMolecule rg, int i) {
        // The R-logic value packs the R-group id, a second id and the RESTH flag; the masks and
        // shift below take them apart.
        int logic = rg.getRlogic(i);
        stringBuffer.append("M  LOG  1");
        appendInt(logic & RgMolecule.RG_ID_MASK, 4);
        appendInt((logic & RgMolecule.RG_ID2_MASK) >> RgMolecule.RG_ID2_OFF, 4);
        // The RESTH bit becomes 1 or 0, and the range text follows after three blanks.
        appendInt((logic & RgMolecule.RG_RESTH) != 0 ? 1 : 0, 4);
        stringBuffer.append("   ").append(rg.getRlogicRange(i)).append('\n');
    }

    //----------------------------------------------------------- V2000

    /**
     * Writes the counts line, the atom and bond blocks and the properties
     * block up to "M  END". The R-logic of <code>rg</code> is added when it
     * is not null.
     */
    private void appendCtabV2000(Molecule m0, RgMolecule rg) {
        StringBuffer sb = stringBuffer;
        // expanded is sized by the S-group count of the molecule as given, and expandedCopy fills
        // it before any contracted group is expanded.
        boolean[] expanded = new boolean[m0.getSgroupCount()];
        Molecule m = expandedCopy(m0, expanded);
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        appendInt(na, 3);
        appendInt(nb, 3);
        // The counts line is atoms, bonds, two zero fields, the chiral flag (1 only when the
        // molecule is absolute stereo), five more zero fields, "999" and the version tag.
        sb.append("  0  0");
        appendInt(m.isAbsStereo() ? 1 : 0, 3);
        sb.append("  0  0  0  0  0999 V2000\n");

        // Stereo care is a bond flag but is written per atom: both atoms of each double bond with
        // STEREO2_CARE get a 1 in their atom line.
        boolean[] stereoCare = new boolean[na];
        for (int i = 0; i < nb; ++i) {
            MolBond b = m.getBond(i);
            if (b.getType() == 2 && (b.getFlags() & MolBond.STEREO2_CARE) != 0) {
                stereoCare[m.indexOf(b.getAtom1())] = true;
                stereoCare[m.indexOf(b.getAtom2())] = true;
            }
        }

        for (int i = 0; i < na; ++i) {
            MolAtom a = m.getAtom(i);
            int atno = a.getAtno();
            // A compressed atom line holds x, y and, only in 3D, z as four base 64 digits each,
            // then the low 7 bits of the atomic number as two digits; no other atom columns are
            // written.
            if (compressed) {
                appendBase64(coordinate(a.getX()), 4);
                appendBase64(coordinate(a.getY()), 4);
                if (m.getDim() == 3) {
                    appendBase64(coordinate(a.getZ()), 4);
                }
                appendBase64(atno & 0x7f, 2);
                sb.append('\n');
                continue;
            }
            appendDouble(a.getX() * scale, 10);
            appendDouble(a.getY() * scale, 10);
            appendDouble(a.getZ() * scale, 10);
            sb.append(' ');
            appendLeft(v2000Symbol(a), 3);
            sb.append(" 0");
            int ch = a.getCharge();
            // Charges -3 to 3 map to the column code 4 - charge, so +1 gives 3 and -1 gives 5;
            // zero or charges beyond that range give 0 and rely on the CHG lines below.
            appendInt(ch >= -3 && ch <= 3 && ch != 0 ? 4 - ch : 0, 3);
            int parity = a.getFlags() & PARITY_MASK;
            // Parity flags map odd to 1, even to 2, either to 3 and anything else to 0.
            appendInt(parity == PARITY_ODD ? 1 : parity == PARITY_EVEN ? 2
                      : parity == PARITY_EITHER ? 3 : 0, 3);
            sb.append("  0");
            appendInt(stereoCare[i] ? 1 : 0, 3);
            int val = a.getValenceProp();
            // A negative valence property means unset and writes 0, and a valence of 0 writes 15;
            // other values go in unchanged.
            appendInt(val < 0 ? 0 : val == 0 ? 15 : val, 3);
            sb.append("  0  0  0");
            // Atom map and reaction stereo (inversion or retention) fill the last numbered
            // columns.
            appendInt(a.getAtomMap(), 3);
            appendInt(a.getReactionStereo(), 3);
            sb.append("  0\n");
        }

        for (int i = 0; i < nb; ++i) {
            MolBond b = m.getBond(i);
            // Bond lines refer to atoms by one-based index in the expanded molecule.
            int a1 = m.indexOf(b.getAtom1()) + 1;
            int a2 = m.indexOf(b.getAtom2()) + 1;
            int type = b.getType();
            int stereo = bondStereo(b);
            if (compressed) {
                appendBase64(a1, 2);
                appendBase64(a2, 2);
                // A compressed bond is two two-digit atom indexes and one digit packing the type
                // in bits 0 to 2 and the stereo code above them; for example type 1 with stereo 6
                // gives 1 | 48 = 49.
                appendBase64(type | (stereo << 3), 1);
                sb.append('\n');
                continue;
            }
            appendInt(a1, 3);
            appendInt(a2, 3);
            // Bond type 0 is written as 8.
            appendInt(type == 0 ? 8 : type, 3);
            appendInt(stereo, 3);
            sb.append("  0");
            int topo = b.getFlags() & MolBond.TOPOLOGY_MASK;
            // Ring topology writes 1, chain topology 2, anything else 0.
            appendInt(topo == MolBond.TOPOLOGY_RING ? 1
                      : topo == MolBond.TOPOLOGY_CHAIN ? 2 : 0, 3);
            sb.append("  0\n");
        }

        for (int i = 0; i < na; ++i) {
            MolAtom a = m.getAtom(i);
            String alias = a.getAliasstr();
            // Atoms with atomic number 117 always get an "A" line, with an empty alias when none
            // is set; the alias is put in single quotes only in uncompressed output.
            if (a.getAtno() == 117) {
                alias = (alias == null) ? "" : compressed ? alias : "'" + alias + "'";
            }
            if (alias != null) {
                sb.append("A  ");
                appendInt(i + 1, 3);
                sb.append('\n').append(alias).append('\n');
            }
            String extra = a.getExtraLabel();
            // An extra label is written on a "V" line only when it is non-empty.
            if (extra != null && extra.length() != 0) {
                sb.append("V  ");
                appendInt(i + 1, 3);
                sb.append(' ').append(extra).append('\n');
            }
        }

        // values is reused for every atom property below; each loop rewrites all entries, so
        // nothing carries over between properties.
        int[] values = new int[na];
        for (int i = 0; i < na; ++i) {
            values[i] = m.getAtom(i).getCharge();
        }
        // CHG lists every nonzero charge, including those already coded in the atom line.
        appendAtomProperty("CHG", values);
        for (int i = 0; i < na; ++i) {
            values[i] = radicalCode(m.getAtom(i).getRadical());
        }
        appendAtomProperty("RAD", values);
        for (int i = 0; i < na; ++i) {
            values[i] = m.getAtom(i).getMassno();
        }
        appendAtomProperty("ISO", values);
        for (int i = 0; i < na; ++i) {
            // Only atoms with atomic number 115 contribute an R-group number; others are zero and
            // are left out of the RGP lines.
            values[i] = m.getAtom(i).getAtno() == 115 ? m.getAtom(i).getRgroup() : 0;
        }
        appendAtomProperty("RGP", values);
        // R-logic goes after the RGP lines, and only when the caller passed the query.
        if (rg != null) {
            for (int i = 0; i < rg.getRgroupCount(); ++i) {
                appendRlogicV2000(rg, i);
            }
        }
        for (int i = 0; i < na; ++i) {
            values[i] = m.getAtom(i).getAttach();
        }
        appendAtomProperty("APO", values);
        // For the substitution and ring bond counts, a negative query value is left out, 0 is
        // written as -1 and positive counts as they are.
        appendQueryProperty(m, "s", "SUB", values);
        appendQueryProperty(m, "rb", "RBC", values);
        for (int i = 0; i < na; ++i) {
            int u = m.getAtom(i).getQPropAsInt("u");
            // Unsaturation is written only for positive values.
            values[i] = (u > 0) ? u : 0;
        }
        appendAtomProperty("UNS", values);
        for (int i = 0; i < na; ++i) {
            MolAtom a = m.getAtom(i);
            int[] list = a.getList();
            // Atomic numbers 110 and 238 carry an atom list; 238 writes the T flag and 110 writes
            // F, followed by each element symbol left-aligned in four columns.
            if ((a.getAtno() == 110 || a.getAtno() == 238) && list != null) {
                sb.append("M  ALS");
                appendInt(i + 1, 4);
                appendInt(list.length, 3);
                sb.append(a.getAtno() == 238 ? " T " : " F ");
                for (int j = 0; j < list.length; ++j) {
                    appendLeft(MolAtom.symbolOf(list[j]), 4);
                }
                sb.append('\n');
            }
            if (a.isLinkNode()) {
                sb.append("M  LIN  1");
                appendInt(i + 1, 4);
                appendInt(a.getMaxRepetitions(), 4);
                for (int k = 0; k < 2; ++k) {
                    int l = a.getLinkNodeOuterAtom(k);
                    // A link node has two outer-atom slots, each given as a ligand index; a
                    // negative index writes 0, and otherwise the ligand is turned into its
                    // one-based atom index.
                    appendInt(l < 0 ? 0 : m.indexOf((MolAtom) a.getLigand(l)) + 1, 4);
                }
                sb.append('\n');
            }
        }
        // S-groups are written from the expanded molecule, with expanded marking those that must
        // be read back as expanded.
        appendSgroupsV2000(m, expanded);
        sb.append("M  END\n");
    }

    private void appendSgroupsV2000(Molecule m, boolean[] expanded) {
        StringBuffer sb = stringBuffer;
        int n = m.getSgroupCount();
        if (n == 0) {
            return;
        }
        // entries is sized for the largest list (one per S-group) and reused with a fill count k,
        // and trim passes only the filled part each time.
        String[] entries = new String[n];
        for (int i = 0; i < n; ++i) {
            // S-groups are numbered by their one-based position in the molecule; every one gets an
            // STY entry, eight per line.
            entries[i] = pad(i + 1, 4) + " " + SGROUP_TYPES[m.getSgroup(i).getType()];
        }
        appendEntries("STY", entries, 8);
        int k = 0;
        for (int i = 0; i < n; ++i) {
            Sgroup parent = m.getSgroup(i).getParentSgroup();
            if (parent != null) {
                // SPL pairs a child's number with its parent's one-based index.
                entries[k++] = pad(i + 1, 4) + pad(m.indexOf(parent) + 1, 4);
            }
        }
        // trim also limits the SPL list to the entries written here, so stale STY text left in the
        // array is never output.
        appendEntries("SPL", trim(entries, k), 8);
        k = 0;
        for (int i = 0; i < n; ++i) {
            int st = m.getSgroup(i).getSubType();
            if (st > 0 && st < SGROUP_SUBTYPES.length) {
                entries[k++] = pad(i + 1, 4) + " " + SGROUP_SUBTYPES[st];
            }
        }
        appendEntries("SST", trim(entries, k), 8);
        for (int i = 0; i < n; ++i) {
            Sgroup sg = m.getSgroup(i);
            String[] atoms = new String[sg.getAtomCount()];
            for (int j = 0; j < atoms.length; ++j) {
                atoms[j] = pad(m.indexOf(sg.getAtom(j)) + 1, 4);
            }
            // The SAL line key includes the S-group number, and atoms are listed fifteen per line.
            appendEntries("SAL" + pad(i + 1, 4), atoms, 15);
            if (sg instanceof MultipleSgroup) {
                MultipleSgroup msg = (MultipleSgroup) sg;
                atoms = new String[msg.getRepeatingUnitAtomCount()];
                for (int j = 0; j < atoms.length; ++j) {
                    atoms[j] = pad(m.indexOf(msg.getRepeatingUnitAtom(j)) + 1, 4);
                }
                // For a multiple group the atoms of one repeating unit are listed again on SPA
                // lines.
                appendEntries("SPA" + pad(i + 1, 4), atoms, 15);
            }
            String sub = sg.getSubscript();
            // Data S-groups carry no SMT label; others get one only when the subscript is
            // non-empty.
            if (sg.getType() != Sgroup.ST_DATA && sub != null && sub.length() != 0) {
                sb.append("M  SMT").append(pad(i + 1, 4)).append(' ')
                    .append(sub).append('\n');
            }
            int conn = sg.getConnectivity();
            // Connectivity is written only for types from SRU upward, never for data groups, and
            // only for codes 1 and 2.
            if (sg.getType() >= Sgroup.ST_SRU && sg.getType() != Sgroup.ST_DATA
                && conn > 0 && conn < CONNECTIVITIES.length) {
                sb.append("M  SCN  1").append(pad(i + 1, 4)).append(' ')
                    .append(CONNECTIVITIES[conn]).append('\n');
            }
            if (sg instanceof DataSgroup) {
                appendDataSgroupV2000((DataSgroup) sg, i + 1);
            }
        }
        k = 0;
        for (int i = 0; i < n; ++i) {
            if (expanded[i]) {
                entries[k++] = pad(i + 1, 4);
            }
        }
        // Expanded groups are listed on "SDS EXP" lines; with no expanded group no line is
        // written.
        appendEntries("SDS EXP", trim(entries, k), 15);
    }

    private void appendDataSgroupV2000(DataSgroup dsg, int num) {
        StringBuffer sb = stringBuffer;
        sb.append("M  SDT").append(pad(num, 4)).append(' ');
        String name = dsg.getFieldName();
        // The SDT line has fixed columns: field name 30, type 2, units 20, query code 2, then the
        // query operator up to the end of the line.
        appendLeft(name != null ? name : "", 30);
        appendLeft(fieldTypeCode(dsg), 2);
        String units = dsg.getUnits();
        appendLeft(units != null ? units : "", 20);
        String qc = dsg.getQueryCode();
        appendLeft(qc != null ? qc : "", 2);
        String op = dsg.getQueryOp();
        sb.append(op != null ? op : "").append('\n');
        sb.append("M  SDD").append(pad(num, 4)).append(' ')
            .append(dataLayout(dsg)).append('\n');
        for (int j = 0; j < dsg.getDataLineCount(); ++j) {
            String line = dsg.getDataLine(j);
            if (line == null) {
                // A null data line is written as an empty SED line, so the number of lines is
                // kept.
                line = "";
            }
            // at most 69 characters on a line: SCD lines continue, SED ends it
            while (line.length() > 69) {
                // For example a 150-character line becomes two 69-character SCD lines and an SED
                // line with the last 12.
                sb.append("M  SCD").append(pad(num, 4)).append(' ')
                    .append(line.substring(0, 69)).append('\n');
                line = line.substring(69);
            }
            sb.append("M  SED").append(pad(num, 4)).append(' ')
                .append(line).append('\n');
        }
    }

    /**
     * The field type letter of a data S-group (blank if unspecified).
     */
    private static String fieldTypeCode(DataSgroup dsg) {
        switch (dsg.getFieldType()) {
        case DataSgroup.DT_FORMATTED: return "F";
        case DataSgroup.DT_NUMERIC: return "N";
        case DataSgroup.DT_TEXT: return "T";
        default: return " ";
        }
    }

    /**
     * The display layout of a data S-group in the columns MolImport reads:
     * x, y, detached, absolute, units shown, characters, lines, tag and
     * position.
     */
    private String dataLayout(DataSgroup dsg) {
        StringBuffer sb = stringBuffer;
        // The layout is built at the end of the shared buffer with the existing helpers, then cut
        // out and the buffer set back to its old length, so earlier output stays unchanged.
        int start = sb.length();
        // The label position uses the same scale as the atom coordinates.
        appendDouble(dsg.getX() * scale, 10);
        appendDouble(dsg.getY() * scale, 10);
        sb.append("    ");
        // Flags: D detached or A attached, A absolute or R relative placement, U when units are
        // shown.
        sb.append(dsg.isDataDetached() ? 'D' : 'A');
        sb.append(dsg.isAbsolutePlacement() ? 'A' : 'R');
        sb.append(dsg.isUnitDisplayed() ? 'U' : ' ');
        sb.append("   ");
        int chars = dsg.getDisplayedChars();
        // Zero displayed characters is written as "ALL", right-aligned in three columns.
        appendRight(chars == 0 ? "ALL" : String.valueOf(chars), 3, ' ');
        appendInt(dsg.getDisplayedLines(), 3);
        sb.append("    ");
        char tag = dsg.getTag();
        // Control characters or blanks as tag become a blank, so the column width is kept.
        sb.append(tag > ' ' ? tag : ' ');
        sb.append("  ");
        sb.append(dsg.getPos());
        String s = sb.substring(start);
        sb.setLength(start);
        return s;
    }

    private void appendQueryProperty(Molecule m, String key, String name, int[] values) {
        for (int i = 0; i < values.length; ++i) {
            int v = m.getAtom(i).getQPropAsInt(key);
            // The query property is read as an int: negative means unset and maps to 0 so
            // appendAtomProperty leaves it out, 0 maps to -1, and positive values pass through.
            values[i] = (v < 0) ? 0 : (v == 0) ? -1 : v;
        }
        appendAtomProperty(name, values);
    }

    /**
     * Writes "M  XXX" lines for the atoms with nonzero values, 8 per line.
     */
    private void appendAtomProperty(String name, int[] values) {
        // Each entry is the one-based atom number and the value, each right-aligned in four
        // columns; for example atom 3 with charge -1 gives "   3  -1".
        int k = 0;
        String[] entries = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != 0) {
                entries[k++] = pad(i + 1, 4) + pad(values[i], 4);
            }
        }
        appendEntries(name, trim(entries, k), 8);
    }

    /**
     * Writes "M  XXX nnn entries" lines with at most max entries on a line.
     */
    private void appendEntries(String name, String[] entries, int max) {
        StringBuffer sb = stringBuffer;
        // Entries are cut into lines of at most max; for example 10 entries with max 8 give a line
        // of 8 and a line of 2, and an empty list writes nothing.
        for (int i = 0; i < entries.length; i += max) {
            int n = Math.min(max, entries.length - i);
            sb.append("M  ").append(name);
            // The entry count of the line follows the property name in three columns.
            appendInt(n, 3);
            for (int j = 0; j < n; ++j) {
                sb.append(entries[i + j]);
            }
            sb.append('\n');
        }
    }

    private static String v2000Symbol(MolAtom a) {
        int atno = a.getAtno();
        switch (atno) {
        // List atoms are written as "L", with the actual list in the ALS lines; atomic number 115
        // becomes "R#" and 117 becomes "A".
        case 110: case 238: return "L";
        case 115: return "R#";
        case 117: return "A";
        default: return MolAtom.symbolOf(atno);
        }
    }

    /**
     * The molfile stereo code of a bond: 1 up, 6 down, 4 either,
     * 3 cis or trans double bond.
     */
    private static int bondStereo(MolBond b) {
        int f = b.getFlags();
        // Both stereo-1 bits set at once means "either" and gives 4.
        switch (f & MolBond.STEREO1_MASK) {
        case MolBond.UP: return 1;
        case MolBond.DOWN: return 6;
        case MolBond.STEREO1_MASK: return 4;
        default:
            // With no wedge, a double bond with both CIS and TRANS set gives 3; anything else
            // gives 0.
            return (b.getType() == 2 && (f & (CIS | TRANS)) == (CIS | TRANS)) ? 3 : 0;
        }
    }

    /**
     * The molfile radical code: 1 singlet, 2 doublet, 3 triplet
     * (the inverse of MolImport.setRadicalType).
     */
    private static int radicalCode(int radical) {
        switch (radical) {
        // Radical values other than these three give 0, so no RAD entry is written for them.
        case 6: return 1;
        case 1: return 2;
        case 10: return 3;
        default: return 0;
        }
    }

    private int coordinate(double c) {
        // The value is scaled to units of 0.0001 and shifted by 2^23, so signed coordinates fit
        // the 24 bits of four base 64 digits; for example 1.0 with scale 1 gives 10000 + 8388608 =
        // 8398608.
        return (int) Math.round(c * scale * 10000.0) + 8388608;
    }

    //----------------------------------------------------------- V3000

    /**
     * Writes the V3000 counts line, the CTAB block, the R-groups of
     * <code>rg</code> if not null, and "M  END".
     */
    private void appendCtabV3000(Molecule m, RgMolecule rg) {
        // The V3000 counts line is fixed; the real counts go in the CTAB COUNTS line.
        stringBuffer.append("  0  0  0     0  0            999 V3000\n");
        appendCtabBlockV3000(m);
        if (rg != null) {
            appendRgroupsV3000(rg);
        }
        stringBuffer.append("M  END\n");
    }

    private void appendRgroupsV3000(RgMolecule rg) {
        for (int i = 0; i < rg.getRgroupCount(); ++i) {
            int logic = rg.getRlogic(i);
            appendV30("BEGIN RGROUP " + rg.getRgroupId(i));
            // The V3000 RLOGIC line has the second id, the RESTH flag as 0 or 1, and the range,
            // without the R-group id that BEGIN RGROUP already gives.
            appendV30("RLOGIC " + ((logic & RgMolecule.RG_ID2_MASK) >> RgMolecule.RG_ID2_OFF)
                      + " " + ((logic & RgMolecule.RG_RESTH) != 0 ? 1 : 0)
                      + " " + rg.getRlogicRange(i));
            for (int j = 0; j < rg.getRgroupMemberCount(i); ++j) {
                appendCtabBlockV3000(rg.getRgroupMember(i, j));
            }
            appendV30("END RGROUP");
        }
    }

    /**
     * Writes a CTAB from "BEGIN CTAB" to "END CTAB".
     */
    private void appendCtabBlockV3000(Molecule m0) {
        boolean[] expanded = new boolean[m0.getSgroupCount()];
        // As in V2000, counts and indexes refer to the molecule with its contracted groups
        // expanded.
        Molecule m = expandedCopy(m0, expanded);
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        int ns = m.getSgroupCount();
        appendV30("BEGIN CTAB");
        // COUNTS lists atoms, bonds, S-groups, a zero field and the chiral flag.
        appendV30("COUNTS " + na + " " + nb + " " + ns + " 0 " + (m.isAbsStereo() ? 1 : 0));
        appendV30("BEGIN ATOM");
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < na; ++i) {
            MolAtom a = m.getAtom(i);
            line.setLength(0);
            // Each atom line starts with index, type, x, y, z and atom map; the keywords after it
            // appear only when their value is set.
            line.append(i + 1).append(' ').append(v3000Type(a));
            line.append(' ').append(formatDouble(a.getX() * scale));
            line.append(' ').append(formatDouble(a.getY() * scale));
            line.append(' ').append(formatDouble(a.getZ() * scale));
            line.append(' ').append(a.getAtomMap());
            if (a.getCharge() != 0) {
                line.append(" CHG=").append(a.getCharge());
            }
            if (radicalCode(a.getRadical()) != 0) {
                line.append(" RAD=").append(radicalCode(a.getRadical()));
            }
            if (a.getMassno() != 0) {
                line.append(" MASS=").append(a.getMassno());
            }
            int val = a.getValenceProp();
            if (val >= 0) {
                // A valence of 0 is written as VAL=-1, and a negative valence is left out.
                line.append(" VAL=").append(val == 0 ? -1 : val);
            }
            if (a.getAttach() != 0) {
                // Attachment value 3 is written as -1; other nonzero values go in unchanged.
                line.append(" ATTCHPT=").append(a.getAttach() == 3 ? -1 : a.getAttach());
            }
            if (a.getAtno() == 115) {
                line.append(" RGROUPS=(1 ").append(a.getRgroup()).append(')');
            }
            if (a.getReactionStereo() != 0) {
                line.append(" INVRET=").append(a.getReactionStereo());
            }
            int q = a.getQPropAsInt("s");
            if (q >= 0) {
                // As in V2000, 0 becomes -1 for SUBST and RBCNT, and a negative value leaves the
                // keyword out.
                line.append(" SUBST=").append(q == 0 ? -1 : q);
            }
            q = a.getQPropAsInt("u");
            if (q > 0) {
                line.append(" UNSAT=").append(q);
            }
            q = a.getQPropAsInt("rb");
            if (q >= 0) {
                line.append(" RBCNT=").append(q == 0 ? -1 : q);
            }
            appendV30(line.toString());
        }
        appendV30("END ATOM");
        // The bond block is left out when there are no bonds, while the atom block is always
        // written.
        if (nb > 0) {
            appendV30("BEGIN BOND");
            for (int i = 0; i < nb; ++i) {
                MolBond b = m.getBond(i);
                int type = b.getType();
                line.setLength(0);
                line.append(i + 1).append(' ').append(type == 0 ? 8 : type);
                line.append(' ').append(m.indexOf(b.getAtom1()) + 1);
                line.append(' ').append(m.indexOf(b.getAtom2()) + 1);
                int stereo = bondStereo(b);
                // Wedge codes become CFG values: 1 becomes 1, 4 becomes 2 and 6 becomes 3; the
                // double-bond code 3 has no CFG.
                if (stereo == 1 || stereo == 4 || stereo == 6) {
                    line.append(" CFG=").append(stereo == 1 ? 1 : stereo == 4 ? 2 : 3);
                }
                int topo = b.getFlags() & MolBond.TOPOLOGY_MASK;
                if (topo == MolBond.TOPOLOGY_RING || topo == MolBond.TOPOLOGY_CHAIN) {
                    line.append(" TOPO=").append(topo == MolBond.TOPOLOGY_RING ? 1 : 2);
                }
                // Stereo care is a bond keyword here rather than a per-atom column as in V2000.
                if (type == 2 && (b.getFlags() & MolBond.STEREO2_CARE) != 0) {
                    line.append(" STBOX=1");
                }
                appendV30(line.toString());
            }
            appendV30("END BOND");
        }
        if (ns > 0) {
            appendSgroupsV3000(m, expanded);
        }
        appendStereoCollection(m);
        appendV30("END CTAB");
    }

    private void appendSgroupsV3000(Molecule m, boolean[] expanded) {
        appendV30("BEGIN SGROUP");
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < m.getSgroupCount(); ++i) {
            Sgroup sg = m.getSgroup(i);
            line.setLength(0);
            // The field after the type is written as 0.
            line.append(i + 1).append(' ').append(SGROUP_TYPES[sg.getType()]).append(" 0");
            line.append(" ATOMS=(").append(sg.getAtomCount());
            for (int j = 0; j < sg.getAtomCount(); ++j) {
                line.append(' ').append(m.indexOf(sg.getAtom(j)) + 1);
            }
            line.append(')');
            if (sg instanceof MultipleSgroup) {
                MultipleSgroup msg = (MultipleSgroup) sg;
                line.append(" PATOMS=(").append(msg.getRepeatingUnitAtomCount());
                for (int j = 0; j < msg.getRepeatingUnitAtomCount(); ++j) {
                    line.append(' ').append(m.indexOf(msg.getRepeatingUnitAtom(j)) + 1);
                }
                // A multiple group writes its repeating-unit atoms and multiplier and never a
                // LABEL.
                line.append(") MULT=").append(msg.getMultiplier());
            } else if (!(sg instanceof DataSgroup)) {
                String sub = sg.getSubscript();
                if (sub != null && sub.length() != 0) {
                    // Other non-data groups get a LABEL only when the subscript is non-empty,
                    // quoted when needed.
                    line.append(" LABEL=").append(quote(sub));
                }
            }
            int conn = sg.getConnectivity();
            if (sg.getType() >= Sgroup.ST_SRU && sg.getType() != Sgroup.ST_DATA
                && conn > 0 && conn < CONNECTIVITIES.length) {
                line.append(" CONNECT=").append(CONNECTIVITIES[conn]);
            }
            if (sg.getParentSgroup() != null) {
                line.append(" PARENT=").append(m.indexOf(sg.getParentSgroup()) + 1);
            }
            if (expanded[i]) {
                line.append(" ESTATE=E");
            }
            if (sg instanceof DataSgroup) {
                DataSgroup dsg = (DataSgroup) sg;
                String s = dsg.getFieldName();
                // Data groups always write field name and type/units, quoted so that an empty or
                // blank-containing value survives, and reuse the V2000 layout text.
                line.append(" FIELDNAME=").append(quote(s != null ? s : ""));
                s = dsg.getUnits();
                line.append(" FIELDINFO=").append(quote(fieldTypeCode(dsg) + " "
                                                        + (s != null ? s : "")));
                line.append(" FIELDDISP=").append(quote(dataLayout(dsg)));
                if (dsg.getQueryCode() != null) {
                    line.append(" QUERYTYPE=").append(quote(dsg.getQueryCode()));
                }
                if (dsg.getQueryOp() != null) {
                    line.append(" QUERYOP=").append(quote(dsg.getQueryOp()));
                }
                for (int j = 0; j < dsg.getDataLineCount(); ++j) {
                    s = dsg.getDataLine(j);
                    // Each data line becomes its own FIELDDATA keyword, so a null line still keeps
                    // its place as an empty quoted value.
                    line.append(" FIELDDATA=").append(quote(s != null ? s : ""));
                }
            }
            appendV30(line.toString());
        }
        appendV30("END SGROUP");
    }

    /**
     * Writes the enhanced stereo groups as a COLLECTION block.
     */
    private void appendStereoCollection(Molecule m) {
        // groups gathers atom numbers per collection key, and keys keeps the order in which keys
        // first appear, so output order follows atom order.
        Hashtable groups = new Hashtable();
        Vector keys = new Vector();
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            int type = a.getStereoGroupType();
            // Only stereo group types 1 to 3 are collected.
            if (type < 1 || type > 3) {
                continue;
            }
            // Type 1 shares one STEABS key without a number; types 2 and 3 add the group number,
            // as in "MDLV30/STERAC1".
            String key = type == 1 ? "MDLV30/STEABS"
                : (type == 2 ? "MDLV30/STEREL" : "MDLV30/STERAC") + a.getStereoGroupNumber();
            StringBuffer atoms = (StringBuffer) groups.get(key);
            if (atoms == null) {
                groups.put(key, atoms = new StringBuffer());
                keys.addElement(key);
            }
            atoms.append(' ').append(i + 1);
        }
        if (keys.isEmpty()) {
            return;
        }
        appendV30("BEGIN COLLECTION");
        for (int i = 0; i < keys.size(); ++i) {
            String key = (String) keys.elementAt(i);
            String atoms = groups.get(key).toString();
            // The atom count is found by counting tokens; for example atoms 3 and 5 give
            // "MDLV30/STERAC1 ATOMS=(2 3 5)".
            int n = new StringTokenizer(atoms).countTokens();
            appendV30(key + " ATOMS=(" + n + atoms + ")");
        }
        appendV30("END COLLECTION");
    }

    private static String v3000Type(MolAtom a) {
        int atno = a.getAtno();
        int[] list = a.getList();
        // A list atom becomes "[C,N]" style text, or "NOT[...]" for atomic number 238.
        if ((atno == 110 || atno == 238) && list != null) {
            StringBuffer sb = new StringBuffer(atno == 238 ? "NOT[" : "[");
            for (int i = 0; i < list.length; ++i) {
                sb.append(i > 0 ? "," : "").append(MolAtom.symbolOf(list[i]));
            }
            return sb.append(']').toString();
        }
        if (atno == 115) {
            return "R#";
        }
        if (atno == 117) {
            String alias = a.getAliasstr();
            // An alias atom is written as its alias in double quotes, or as "" when there is none.
            return "\"" + (alias != null ? alias : "") + "\"";
        }
        return MolAtom.symbolOf(atno);
    }

    /**
     * Quotes a V3000 value that contains blanks, quotes or is empty; a quote
     * mark is doubled.
     */
    private static String quote(String s) {
        // A non-empty value with no blank, tab or quote mark is returned as is; anything else is
        // wrapped in quotes.
        if (s.length() != 0 && s.indexOf(' ') < 0 && s.indexOf('"') < 0
            && s.indexOf('\t') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            sb.append(c);
            // A quote inside is doubled, so a"b becomes "a""b".
            if (c == '"') {
                sb.append('"');
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Writes a V3000 line, continued with '-' on more lines after 72
     * characters.
     */
    private void appendV30(String s) {
        StringBuffer sb = stringBuffer;
        // Each full line holds 72 characters of text plus a trailing '-'; for example 150
        // characters give lines of 72, 72 and 6.
        while (s.length() > 72) {
            sb.append("M  V30 ").append(s.substring(0, 72)).append("-\n");
            s = s.substring(72);
        }
        sb.append("M  V30 ").append(s).append('\n');
    }

    //----------------------------------------------------------- utilities

    /**
     * Returns the molecule with its contracted S-groups expanded (a copy if
     * there are any), and marks the S-groups that were expanded.
     */
    private static Molecule expandedCopy(Molecule m, boolean[] expanded) {
        boolean contracted = false;
        for (int i = 0; i < expanded.length; ++i) {
            Sgroup sg = m.getSgroup(i);
            // expanded is set from the S-group's XState, before any expansion is done below.
            expanded[i] = sg instanceof Expandable && sg.getXState() == Sgroup.XSTATE_X;
            // A copy is needed only when some expandable group is not expanded.
            contracted |= sg instanceof Expandable && !((Expandable) sg).isExpanded();
        }
        if (contracted) {
            // Expansion runs on cloneMolecule's result, not on the molecule that was passed in.
            m = m.cloneMolecule();
            m.expandSgroups();
        }
        return m;
    }

    private static String[] trim(String[] a, int n) {
        String[] b = new String[n];
        // Copies the first n entries, so a reused array can hold more than the current list.
        System.arraycopy(a, 0, b, 0, n);
        return b;
    }

    private static String pad(int value, int width) {
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer();
        // Left-pads with blanks to width and never truncates: pad(7, 4) gives "   7", while
        // pad(12345, 4) gives "12345".
        for (int i = s.length(); i < width; ++i) {
            sb.append(' ');
        }
        return sb.append(s).toString();
    }

    private void appendInt(int value, int width) {
        appendRight(value, width, ' ');
    }

    /**
     * Appends a number with 4 decimals right aligned in a field.
     */
    private void appendDouble(double d, int width) {
        appendRight(formatDouble(d), width, ' ');
    }

    static String formatDouble(double d) {
        // Rounds to four decimals and splits into integer and fraction parts; adding 10000 and
        // dropping the first digit keeps leading zeros, so 1.23456 gives 12346 and then "1.2346".
        long l = Math.round(Math.abs(d) * 10000.0);
        String frac = String.valueOf(10000 + l % 10000).substring(1);
        // The minus sign is dropped when the value rounds to zero, so -0.00004 prints as "0.0000".
        return (d < 0 && l != 0 ? "-" : "") + (l / 10000) + "." + frac;
    }

    /**
     * Appends a number as digits of base 64, least significant first.
     */
    private void appendBase64(int value, int digits) {
        for (int i = 0; i < digits; ++i) {
            // Each digit takes the next 6 bits as an index into BASE64; for example 100 with two
            // digits writes index 36 and then index 1.
            stringBuffer.append(BASE64.charAt((value >> (6 * i)) & 63));
        }
    }
}
