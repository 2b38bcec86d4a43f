/*
 * Parses reaction files in both the V2000 and V3000 $RXN layouts, R-group files, and V3000
 * connection-table blocks into RxnMolecule, RgMolecule and Molecule objects, driving a MolImport
 * that holds the input stream, the current line and a column cursor. The file-level readers check
 * header lines, then hand each component either to a nested MolImport's readMolfile or to
 * readCtabV3000, which walks the COUNTS, atom, bond, S-group, collection and other blocks in turn.
 * The low-level readers share state only through currentLine and column: readLogicalLine loads a
 * joined line and resets column to 0, and each of readInt, readDouble and readToken moves column
 * past what it consumed, so they must be called in the field order of the line. layoutReaction and
 * inheritRootProperties are separate post-processing steps on an already built molecule.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.formats.PositionedInputStream;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helper functions for MolImport: Rxnfile, RGfile and V3000 molfile parsing.
 */
class MolImportX implements StereoConstants {

    /**
     * Cached Class object used by markRepeatingUnitAtoms to split graphs into fragments; it stays
     * null until the first call that needs it and is then reused by every later call.
     */
    static Class selectionMoleculeClass = null;

    /**
     * Collects every non-null property as an interleaved key/value pair, and the first
     * Molecule-valued property found becomes the root. With an RgMolecule target and a
     * non-RgMolecule root, the root is attached through setRoot. In every other case the root's
     * contents are copied into mol with clonecopy, and the saved pairs are then written back, so
     * the properties held before the copy stay on mol. When no property holds a Molecule, mol is
     * left unchanged.
     */
    static void inheritRootProperties(Molecule mol) {
        Enumeration i = mol.getPropertyKeys();
        Molecule molRoot = null;
        Vector v = new Vector();

        while (i.hasMoreElements()) {
            String key = (String)i.nextElement();
            Object val = mol.getPropertyObject(key);

            if (val != null) {
                if (molRoot == null && val instanceof Molecule) {
                    molRoot = (Molecule)val;
                }
                v.addElement(key);
                v.addElement(val);
            }
        }
        if (molRoot != null) {
            if (mol instanceof RgMolecule &&
                !(molRoot instanceof RgMolecule)
                   ) {
                ((RgMolecule)mol).setRoot(molRoot);
            } else {
                molRoot.clonecopy(mol);
            }
            // Steps by two because v holds key, value, key, value in that order.
            for (int j = 0; j < v.size(); j += 2) {
                mol.setPropertyObject((String)v.elementAt(j), v.elementAt(j + 1));
            }
        }
    }

    /**
     * Lays components out on the x axis only when the two reference components share the same
     * bounding-rectangle center, for example when every component was read at the origin. The
     * reference pair is the first reactant and first product, otherwise the first two reactants,
     * otherwise the first two products. With a single component in total, rc and pc both remain at
     * (0,0,0) and are equal, so that component is still placed. With no components at all, the
     * block at the rcount/pcount test is skipped and nothing moves.
     */
    static void layoutReaction(Molecule mol) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn == null) {
            return;
        }

        DPoint3 rc = new DPoint3(0, 0, 0);
        DPoint3 pc = new DPoint3(0, 0, 0);
        int rcount = rxn.getReactantCount();
        int pcount = rxn.getProductCount();

        if (rcount > 0 && pcount > 0) {
            rxn.getReactant(0).calcOutRectCenter(rc);
            rxn.getProduct(0).calcOutRectCenter(pc);
        } else if (rcount > 1) {
            rxn.getReactant(0).calcOutRectCenter(rc);
            rxn.getReactant(1).calcOutRectCenter(pc);
        } else if (pcount > 1) {
            rxn.getProduct(0).calcOutRectCenter(rc);
            rxn.getProduct(1).calcOutRectCenter(pc);
        }

        // Distinct centers mean the components already occupy different places, so their
        // coordinates are kept as read.
        if (!rc.equals(pc)) {
            return;
        }

        if (rcount > 0 || pcount > 0) {
            double gap = 2.0;
            double x;

            if (rcount > 0) {
                // Reactants are placed from the last one backwards, ending left of the origin.
                // Trace with gap 2 and a last reactant of width 4: x starts at -4, wi2 is 2, so
                // its center is -6 and its right edge is -4; x then becomes -10. A previous
                // reactant of width 2 gets center -11, leaving exactly 2 units between -10 and -8.
                x = -rxn.getReactant(rcount - 1).calcWidth();
                for (int i = rcount - 1; i >= 0; i--) {
                    double wi2 = rxn.getReactant(i).calcWidth() / 2;
                    x -= wi2;
                    rxn.getReactant(i).moveTo(new DPoint3(x, 0.0, 0.0));
                    x -= (wi2 + gap);
                }
            }
            // Products start at x = gap and go left to right. A first product of width 4 gets
            // center 4, so its left edge is at 2 and there are 6 units between it and the
            // reactants' right edge at -4.
            x = gap;
            for (int i = 0; i < pcount; i++) {
                double wi2 = rxn.getProduct(i).calcWidth() / 2;
                x += wi2;
                rxn.getProduct(i).moveTo(new DPoint3(x, 0.0, 0.0));
                x += (wi2 + gap);
            }
        }
    }

    /* returns the combined MDL flags of the reaction components, or -1 if not a Rxnfile */
    static int readRxnfile(MolImport cti, Molecule mol)
    throws IOException {
        // An RxnMolecule target is filled directly. An RgMolecule target is cleared and reuses its
        // root when that root is a reaction, otherwise it gets a new RxnMolecule that becomes its
        // root at the end. Any other target type throws.
        RxnMolecule rxn = null;
        RgMolecule rgf = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule)mol;
            rxn.setInputFormat("rxn");
        } else if (mol instanceof RgMolecule) {
            rgf = (RgMolecule)mol;
            rgf.clearForImport("rxn");
            Molecule root = rgf.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule)root;
            } else {
                rxn = new RxnMolecule();
            }
            rxn.setInputFormat("rxn");
        }
        if (rxn == null) {
            throw new IOException("Cannot read Rxnfile, argument is not a RxnMolecule");
        }

        MolInputStream is = cti.input;
        // The first three raw lines are read straight from the stream, and only l[0] is checked
        // for the $RXN marker.
        String[] l = new String[3];
        for (int i = 0; i < 3; i++) {
            l[i] = is.readLine();
            if (l[i] == null) {
                return -1;
            }
        }
        if (!l[0].startsWith("$RXN")) {
            return -1;
        }
        cti.readLine(); // comment

        // The comment line goes to the reaction and, for RGfile input, also to the enclosing
        // RgMolecule.
        rxn.setComment(cti.currentLine);
        if (rgf != null) {
            rgf.setComment(cti.currentLine);
        }
        cti.readLine(); // counts line
        cti.column = 0;
        // The counts line is read as fixed three-character fields: reactants, products, agents. A
        // missing or negative agent count becomes 0. Component i is a reactant for i < r, a
        // product for r <= i < pos, and an agent up to end. With r=2, p=1, a=1, indices 0 and 1 go
        // to structure type 0, index 2 to type 1, and index 3 to type 2.
        int r = cti.readInt(3);
        int p = cti.readInt(3);
        int a = cti.readInt(3);
        a = a < 0 ? 0 : a;
        int pos = r + p;
        int end = pos + a;
        int mdlflags = 0;
        // molecule flags

        MolImport molimp = new MolImport();
        molimp.parseImportOptions(is, "b1.54");

        for (int i = 0; i < end; i++) {
            // The $MOL separator may already be cti.currentLine, left there by the previous
            // component's read through the copy below. Otherwise the next raw line must be $MOL.
            if (cti.currentLine == null ||
                !cti.currentLine.startsWith("$MOL")) {
                String line = is.readLine();
                if (line == null) {
                    throw new IOException("Unexpected end of Rxnfile before " +
                                          (i < r ? "reactant " + (i + 1) :
                                           "product " + (i - r + 1)));
                }
                if (!line.startsWith("$MOL")) {
                    throw new IOException("Unexpected line in Rxnfile ($MOL expected)");
                }
            }

            // The component header lines are read through cti and passed to the nested readMolfile
            // as preparsed; null means the input ended.
            Object[] preparsed = cti.readHeaderLines();
            if (preparsed == null) {
                throw new IOException("Unexpected end of Rxnfile");
            }
            Molecule m = new Molecule();

            try {
                molimp.parseImportOptions(is, "b1.54");
                int molflags = molimp.readMolfile(m, preparsed, null, null, null);
                // Copying the nested importer's current line back is what lets the next iteration
                // find a $MOL line that the component reader has already consumed.
                cti.currentLine = molimp.currentLine; cti.column = 0 ;
                if (molflags < 0) {
                    throw new IOException("Reactant or product in bad format");
                }
                // Flags of all components are ORed, so one component with bit 1 set is enough to
                // switch the reaction format to "csrxn" below. The nonnegative molflags value also
                // indexes formatNames.
                mdlflags |= molflags;
                m.setInputFormat(MolImport.formatNames[molflags]);
                rxn.addStructure(m, i < r ? 0 : i < pos ? 1 : 2);
            } catch (NumberFormatException e) {
                throw new IOException("Cannot read Rxnfile, molecule is not in MDL mol format");
            }
        }
        if ((mdlflags & 1) != 0) {
            rxn.setInputFormat("csrxn");
            if (rgf != null) {
                rgf.setInputFormat("csrgf");
            }
        }

        // The valence check runs once, after every component has been added.
        rxn.valenceCheck();

        if (rgf != null) {
            rgf.setRoot(rxn);
        }

        cti.molfileVersion = 2;
        return mdlflags;
    }

    /** Reads a V3000 Rxnfile. Returns 4, or -1 if not a V3000 Rxnfile. */
    static int readRxnfileV3000(MolImport cti, Molecule mol)
    throws IOException {
        // The type dispatch matches readRxnfile, except that the input format is set once, after a
        // usable reaction has been found.
        RxnMolecule rxn = null;
        RgMolecule rgf = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule)mol;
        } else if (mol instanceof RgMolecule) {
            rgf = (RgMolecule)mol;
            rgf.clearForImport("rxn:V3");
            Molecule root = rgf.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule)root;
            } else {
                rxn = new RxnMolecule();
            }
        }
        if (rxn == null) {
            throw new IOException("Cannot read extended reaction file, argument is not a RxnMolecule");
        }
        rxn.setInputFormat("rxn:V3");

        // As in readRxnfile, three raw header lines come first; only a first line beginning with
        // "$RXN V3000" is accepted, anything else returns -1.
        PositionedInputStream is = cti.input;
        String[] l = new String[3];
        for (int i = 0; i < 3; i++) {
            l[i] = is.readLine();
            if (l[i] == null) {
                return -1;
            }
        }
        if (!l[0].startsWith("$RXN V3000")) {
            return -1;
        }

        cti.readLine();
        rxn.setComment(cti.currentLine);
        if (rgf != null) {
            rgf.setComment(cti.currentLine);
        }

        // From here on, lines are read as logical lines with their prefix removed and continuation
        // lines joined.
        String line = readLogicalLine(cti); /* rxn counts line */
        if (line == null || !line.startsWith("COUNTS ")) {
            throw new IOException("COUNTS line expected");
        }
        // Column 7 is just past "COUNTS ". The agent count may be -1 when absent: BEGIN AGENT then
        // reads no structures, and a missing AGENT block raises no error.
        cti.column = 7;
        int[] counts = new int[3];
        counts[0] = readInt(cti);
        counts[1] = readInt(cti);
        counts[2] = readInt(cti);

        if (counts[0] < 0 || counts[1] < 0) {
            throw new IOException("Numbers in COUNTS line are missing or negative");
        }

        line = readLogicalLine(cti);
        // Blocks must appear in the order REACTANT, PRODUCT, AGENT. A block may be omitted only
        // when its count is zero; a block with count zero is still accepted and read as empty.
        // After each block the next logical line is loaded so the following det entry is tested
        // against it.
        String[] det = { "REACTANT", "PRODUCT", "AGENT" };
        for (int i = 0; i < det.length; i++) {
            if (line != null && line.startsWith("BEGIN " + det[i])) {
                for (int j = 0; j < counts[i]; j++) {
                    line = readLogicalLine(cti);         // BEGIN CTAB
                    if (!line.startsWith("BEGIN CTAB")) {
                        throw new IOException("BEGIN CTAB expected");
                    }
                    Molecule m = new Molecule();
                    readCtabV3000(cti, m);
                    m.setInputFormat("rxn:V3");
                    // The block index i maps to structure type 0, 1 or 2 in the same way as the
                    // component index in readRxnfile.
                    rxn.addStructure(m, i == 0 ? 0 : i == 1 ? 1 : 2);
                }
                line = readLogicalLine(cti);     // END REACTANT
                if (line == null || !line.startsWith("END " + det[i])) {
                    throw new IOException("END " + det[i] + " expected");
                }
                line = readLogicalLine(cti);
            } else {
                if (counts[i] > 0) {
                    throw new IOException(det[i] + " block expected");
                }
            }
        }

        // At least one line must follow the component blocks, either an R-group block or the
        // closing lines.
        if (line == null) {
            throw new IOException("Unexpected end of file");
        }

        // readRgroupV3000 leaves cti.currentLine on the line after END RGROUP, which is re-tested
        // here, so consecutive R-group blocks are all read. Only an RgMolecule target can hold
        // them.
        while (line != null && line.startsWith("BEGIN RGROUP ")) {
            if (rgf != null) {
                readRgroupV3000(cti, rgf);
            } else {
                throw new IOException("Cannot read Rgroups into RxnMolecule, use RgMolecule instead");
            }
            line = cti.currentLine;
        }

        cti.checkMolEnd();

        line = cti.currentLine;
        // When the current line begins another $RXN record, putBackLine is called on the stream
        // before returning, so a later read can begin at that record.
        if (line != null && line.startsWith("$RXN")) {
            // sequentially process more molecules in one file
            is.putBackLine();
        }
        rxn.valenceCheck();

        if (rgf != null) {
            rgf.setRoot(rxn);
        }

        // Unlike readRxnfile, the return value is the fixed 4 rather than combined component
        // flags.
        cti.molfileVersion = 3;
        return 4;
    }

    /**
     * Returns false when fewer than three lines exist or the first line lacks "$MDL ". Structural
     * errors further on throw, and true is returned otherwise. The expected sequence is: $MDL,
     * $MOL, $HDR, header lines, $END HDR, $CTAB, a root molfile or Rxnfile, $END CTAB, any number
     * of $RGP blocks (id line, one or more $CTAB ... $END CTAB members, $END RGP), and optionally
     * $END MOL.
     */
    static boolean readRgfile(MolImport cti, Molecule mol,
                              boolean readDataFields)
    throws IOException {

        if (!(mol instanceof RgMolecule)) {
            throw new IOException("Cannot read RGfile, argument is not RgMolecule");
        }
        RgMolecule rgf = (RgMolecule)mol;

        MolInputStream is = cti.input;
        String[] l = new String[3];
        for (int i = 0; i < 3; i++) {
            l[i] = is.readLine();
            if (l[i] == null) {
                return false;
            }
        }
        if (!l[0].startsWith("$MDL ")) {
            // File is not in RGfile format
            return false;
        }
        if (!l[1].equals("$MOL") || !l[2].equals("$HDR")) {
            throw new IOException("Not in MDL RGfile format");
        }

        int i, flags;
        String s;

        MolImport molimp = new MolImport();
        molimp.parseImportOptions(is, "b1.54");
        // The header lines are read once and passed as preparsed to the root and to every R-group
        // member.
        Object[] preparsed = molimp.readHeaderLines();

        for (i = 0; i < 2; i++) {
            if ((l[i] = is.readLine()) == null) {
                throw new IOException("Unexpected end of RGfile");
            }
        }
        if (!l[0].equals("$END HDR") || !l[1].equals("$CTAB")) {
            throw new IOException("Bad RGfile");
        }

        // logicalRlogics is a two-slot output (logic flag, range string) reused for each logic
        // line. mdlFlags and ranges are parallel vectors holding one entry per line. They are
        // applied only after all R-groups are read, because findRgroupIndex can resolve an R-group
        // only once its members exist.
        Object[] logicalRlogics = new Object[2];
        Vector mdlFlags = new Vector();
        Vector ranges = new Vector();
        // The first line of the root block is peeked and put back, so readRxnfile or readMolfile
        // still reads it.
        String line = is.readLine(); // first line of a $CTAB block
        is.putBackLine();

        if (line.equals("$RXN")) {
            // With a reaction root, the "M  LOG" lines that follow the reaction are read here one
            // by one. On the molfile path, the vectors are passed to readMolfile instead.
            flags = readRxnfile(molimp, rgf);
            while (true) {
                if (molimp.currentLine == null) {
                    throw new IOException("Unexpected end of RGfile after the root structure (a reaction)");
                } else if (!molimp.currentLine.startsWith("M  LOG")) {
                    break;
                }

                readRlogic(molimp, 0, false, logicalRlogics);
                mdlFlags.addElement(logicalRlogics[0]);
                ranges.addElement(logicalRlogics[1]);

                molimp.readLine();      // next line
            }
        } else {
            flags = molimp.readMolfile(rgf, preparsed, logicalRlogics,
                                       mdlFlags, ranges);
            if (flags < 0) {
                throw new IOException("Root structure in bad format");
            }
        }

        // Bit 1 of the root flags selects "csrgf" over "rgf".
        mol.setInputFormat((flags & 1) != 0 ? "csrgf" : "rgf");

        if (molimp.currentLine == null) {
            throw new IOException("Unexpected end of RGfile after the root structure");
        }
        if (!molimp.currentLine.equals("$END CTAB")) {
            throw new IOException("Bad RGfile");
        }
        s = is.readLine();

        while (s != null && s.equals("$RGP")) {
            if ((s = is.readLine()) == null) {
                throw new IOException("Unexpected end of RGfile");
            }
            try {
                i = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw new IOException("Rgroup id is not an integer");
            }
            s = is.readLine();

            while (s != null && s.equals("$CTAB")) {
                Molecule rgroup = new Molecule();
                // The nested importer is re-initialised on the stream for each R-group member
                // before it reads a molfile.
                molimp.initMolImport(is, "b1.54");
                if (molimp.readMolfile(rgroup, preparsed,
                                       null, null, null) < 0) {
                    throw new IOException("Rgroup in bad format");
                }
                rgf.addRgroup(i, rgroup);
                // A null current line passes this check; end of input is then reported by the null
                // test on s after the member loop.
                if (molimp.currentLine != null &&
                    !molimp.currentLine.equals("$END CTAB")) {
                    throw new IOException("Bad RGfile");
                }
                s = is.readLine();
            }

            if (s == null) {
                throw new IOException("Unexpected end of RGfile");
            }
            if (!s.equals("$END RGP")) {
                throw new IOException("Bad RGfile");
            }
            s = is.readLine();
        }

        for (i = 0; i < mdlFlags.size(); i++) {
            int flag = ((Integer)mdlFlags.elementAt(i)).intValue();
            // The low six bits of a logic flag carry the number placed there by readRlogic, which
            // is used to look up the R-group. Logic lines naming an R-group that has no members
            // are skipped, and IllegalArgumentException from the setters is rethrown as
            // IOException.
            int rgind = rgf.findRgroupIndex(flag & 63);
            if (rgind >= 0) {
                String range = (String)ranges.elementAt(i);
                try {
                    rgf.setRlogic(rgind, flag);
                    rgf.setRlogicRange(rgind, range);
                } catch (IllegalArgumentException e) {
                    throw new IOException(e.getMessage());
                }
            }
        }
        rgf.valenceCheck();

        // $END MOL is optional. When it is present, the next line is read through cti and SDF data
        // fields follow if requested. Both branches report success.
        if (s != null && s.equals("$END MOL")) {
            cti.readLine();      // next line
            if (readDataFields) {
                cti.readSdfDataFields(rgf, flags);
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Reads a V3000 CTAB and the line that follows it.
     */
    static void readCtabBlock(MolImport cti, Molecule mol)
    throws IOException {
        // The extra logical line read afterwards is left in cti.currentLine for the caller to
        // inspect.
        readCtabV3000(cti, mol);
        readLogicalLine(cti);
    }

    /**
     * Reads from the COUNTS line through END CTAB. The COUNTS fields are atoms, bonds, S-groups,
     * 3D objects and the chiral flag. readInt returns -1 for a missing field, so fewer than five
     * numbers fail the nonnegative check. A sixth number is read and discarded.
     */
    private static void readCtabV3000(MolImport cti, Molecule mol)
    throws IOException {
        /* counts line */
        String line = readLogicalLine(cti);
        if (!line.startsWith("COUNTS ")) {
            throw new IOException("COUNTS line missing from V30 CTAB");
        }
        cti.column=7;
        int n = readInt(cti);
        int m = readInt(cti);
        int nsgr = readInt(cti);
        int n3d = readInt(cti);
        int chiralFlag = readInt(cti);

        if (n<0 || m<0 || nsgr<0 || n3d<0 || chiralFlag<0) {
            throw new IOException("Bad COUNTS: less than 5 nonnegative numbers specified");
        }
        mol.setAbsStereo(chiralFlag != 0);

        readInt(cti);

        /* atoms block */
        if (!readLogicalLine(cti).startsWith("BEGIN ATOM") &&
            n == 0) {
            /* No atom block and no atoms. */
            mol.endReuse(n);
            // With zero atoms and no atom block, the molecule is finalised with endReuse(0) and
            // the CTAB ends here without an END CTAB line being read.
            return;
        }

        // al[i] holds the atom number from the i-th atom line minus one; readBondBlock translates
        // bond endpoints through it.
        int[] al = readAtomBlock(cti, mol, n);

        /* bonds block */
        line = readLogicalLine(cti);
        if (line != null && line.startsWith("BEGIN BOND")) {
            readBondBlock(cti, mol, m, al);
            line = readLogicalLine(cti);
        }

        // The remaining blocks are dispatched by prefix until END CTAB. Unrecognised BEGIN blocks
        // are skipped up to their END line, and any other line is an error. Column 8 is just past
        // "LINKNODE".
        for (; line != null && !line.startsWith("END CTAB");
               line = readLogicalLine(cti)) {
            if (line.startsWith("LINKNODE")) {
                cti.column += 8;
                readLinkNodes(cti, mol);
            } else if (line.startsWith("BEGIN SGROUP")) {
                readSgroupBlock(cti, mol, nsgr);
            } else if (line.startsWith("BEGIN OBJ3D")) {
                skipObj3dBlock(cti, n3d);
            } else if (line.startsWith("BEGIN COLLECTION")) {
                readCollectionBlock(cti, mol);
            } else if (line.startsWith("BEGIN ")) {
                // Skip other blocks up to their END line.
                String tag = line.substring(6).trim();
                while (line != null && !line.startsWith("END " + tag)) {
                    line = readLogicalLine(cti);
                }
                if (line == null) {
                    throw new IOException("Premature end of file");
                }
            } else {
                throw new IOException("Unexpected line in CTAB");
            }
        }
        if (line == null) {
            throw new IOException("Premature end of file");
        }

        mol.endReuse(n);
    }

    /**
     * Adds the outermost of the given S-groups as children of a parent S-group.
     * S-groups contained in another S-group of the vector are removed from it.
     *
     * @param mol Parent S-group.
     * @param sgroups Imported SGroups vector
     * @throws IOException Failed to link S-Groups..
     */
    static void addNestedSgroups(Sgroup mol, Vector sgroups)
    throws IOException {
        // The first pass keeps only outermost groups. A group whose atoms all lie in another group
        // of the vector is removed, provided the container has strictly more atoms; otherwise an
        // exception is thrown, so two groups with identical atom sets always throw. j runs
        // downwards so removals do not shift later j. When a removed index lies below i, i is
        // decremented so that sgr1 keeps its place. Trace for [B(2 atoms), A(5 atoms containing
        // B)]: at i=1, B at j=0 is removed, i becomes 0, and the loop ends with [A].
        for (int i = 0; i < sgroups.size(); i ++) {
            Sgroup sgr1 = (Sgroup)sgroups.elementAt(i);
            int n1 = sgr1.getAtomCount();
            for (int j = sgroups.size() - 1; j >= 0; j --) {
                if (i != j) {
                    Sgroup sgr2 = (Sgroup)sgroups.elementAt(j);
                    int n2 = sgr2.getAtomCount();
                    if (sgr1.containsAllAtomsOf(sgr2)) {
                        if (n2 < n1) {
                            sgroups.removeElementAt(j);
                            if (j < i) {
                                i --;
                            }
                        } else {
                            throw new IOException("a parent S-group does not have greater number of atoms than its child");
                        }
                    }
                }
            }
        }

        for (int i = 0; i < sgroups.size(); i ++) {
            Sgroup sgr2 = (Sgroup)sgroups.elementAt(i);
            mol.addChildSgroup(sgr2);
        }
    }

    /** Marks repeating unit atoms of a multiple Sgroup. */
    static void markRepeatingUnitAtoms(MultipleSgroup sg) {
        // Runs only when no repeating-unit atom is set yet. The S-group graph is split into
        // fragments, one representative is kept for each set of similar fragments (the first one
        // met), and all atoms of the representatives are marked. With fragments f0, f1 and f2,
        // where f2 is similar to f0, the atoms of f0 and f1 are marked and those of f2 are not.
        if (sg.getRepeatingUnitAtomCount() == 0) {
            if (selectionMoleculeClass == null) {
                selectionMoleculeClass = classForName("beldetia.struc.SelectionMolecule");
            }
            CGraph[] frags = sg.getSgroupGraph().findFrags(selectionMoleculeClass);
            Vector v = new Vector();
            v.addElement(frags[0]);
            for (int i = 1; i < frags.length; ++i) {
                int j;
                for (j = 0; j < v.size(); ++j) {
                    if (((CGraph)v.elementAt(j)).isSimilarTo(frags[i])) {
                        break;
                    }
                }
                if (j == v.size()) {
                    v.addElement(frags[i]);
                }
            }

            for (int i = 0; i < v.size(); ++i) {
                CGraph fr = (CGraph)v.elementAt(i);
                for (int atomIdx = 0; atomIdx < fr.getNodeCount(); atomIdx++) {
                    sg.setRepeatingUnitAtom((MolAtom)fr.getNode(atomIdx), true);
                }
            }
        }
    }

    //====== ===== ===== ===== =====
    //======= basic parsing methods ======
    //====== ===== ===== ===== =====

    static void readRlogic(MolImport cti, int i, boolean v3000, Object[] outRlogic)
    throws IOException {
        // Column 6 lies just past both "M  LOG" and "RLOGIC". Nothing further is read when
        // outRlogic is null.
        cti.column = 6;

        if (outRlogic != null) {
            String ranges;
            int rgroup, restriction, logic;
            // In V3000 the two numbers are free-format and the range is the rest of the line after
            // one separator character. The i argument is kept as the first field of the logic
            // value.
            if (v3000) {
                rgroup = readInt(cti);
                restriction = readInt(cti);

                String currentLine = cti.currentLine;
                int column = cti.column;
                if (currentLine.length() >= column + 1) {
                    ranges = currentLine.substring(column + 1).trim();
                } else {
                    ranges = ">0";
                }
            } else {
                // In V2000 the fields are fixed-width (3, then 4, 4 and 4 characters) and the
                // range starts at character 24. The parsed value replaces the i argument.
                cti.readInt(3);      // skip
                i = cti.readInt(4);  // atom

                rgroup = cti.readInt(4);
                restriction = cti.readInt(4);

                String currentLine = cti.currentLine;

                if (currentLine.length() > 24) {
                    ranges = currentLine.substring(24).trim();
                } else {
                    ranges = ">0";        // default R-logic range
                }
            }

            // Surrounding double quotes are stripped only when both are present, and a lone quote
            // character is an error. For example, "\"\"" becomes the empty string and then the
            // default ">0".
            if (ranges.startsWith("\"")) {
                if (ranges.length() == 1) {
                    throw new IOException("Invalid R-logic range " + ranges);
                }
                if (ranges.endsWith("\"")) {
                    ranges = ranges.substring(1, ranges.length() - 1);
                }
            }

            // Both numbers are cut to six bits and the restriction becomes a single flag. For i=3,
            // rgroup=1 and a nonzero restriction: 3 | (1 << 6) | 4096 = 4163.
            i &= 63;
            rgroup &= 63;
            restriction = (restriction != 0) ? 4096 : 0;

            if (ranges.length() == 0 || ranges.equals("\"\"")) {
                ranges = ">0";
            }
            logic = i | (rgroup << 6) | restriction;
            outRlogic[0] = new Integer(logic);
            outRlogic[1] = ranges;
        }
    }

    /**
     * Each atom line holds the atom number, type, x, y and z, the atom map, and then optional
     * KEY=value tokens. Atoms are reused by their position i in the block, while al keeps the file
     * number. A nonzero z sets dimension 3. When every atom has x and y within 0.00005 of zero and
     * z zero, the dimension becomes 0; otherwise it is raised to at least 2. With no atoms, onedim
     * stays 1 and the dimension becomes 0.
     */
    static int[] readAtomBlock(MolImport cti, Molecule mol, int n)
    throws IOException, NumberFormatException {
        double dim3_x, dim3_y, dim3_z;
        int onedim = 1;
        boolean twodim;
        int atno;
        String token;
        MolAtom atom;
        int al[] = new int[n];   //cross reference array

        for (int i = 0; i < n; ++i) {
            readLogicalLine(cti);            // reads an atom line
            atno = readInt(cti);             // atom number

            al[i] = atno - 1;
            atom = mol.reuseAtom(0, i);
            readAtomType(cti, atom);
            dim3_x = readDouble(cti);
            dim3_y = readDouble(cti);
            dim3_z = readDouble(cti);
            atom.setXYZ(dim3_x, dim3_y, dim3_z);
            // The charge is set to 0 first, so an atom without a CHG token ends up uncharged.
            atom.setCharge(0);
            twodim = dim3_x > -0.00005 && dim3_x < 0.00005 &&
                     dim3_y > -0.00005 && dim3_y < 0.00005;
            if (dim3_z < -0.00005 || dim3_z > 0.00005) {
                mol.setDim(3);
                twodim = false;
            }
            onedim &= twodim ? 1 : 0;
            atom.setAtomMap(readInt(cti));

            while ((token=readToken(cti))!=null)     // optional atom properties
                if (token.startsWith("CHG=")) {
                    // A leading plus sign is skipped, so CHG=+2 and CHG=2 both give 2.
                    atom.setCharge(Integer.parseInt
                                   (token.substring(token.charAt(4) == '+' ? 5 : 4)));
                } else if (token.startsWith("RAD=")) {
                    MolImport.setRadicalType(atom, Integer.parseInt(token.substring(4)));
                } else if (token.startsWith("MASS=")) {
                    atom.setMassno(Integer.parseInt(token.substring(5)));
                } else if (token.startsWith("VAL=")) {
                    // File value -1 is stored as 0 and file value 0 as -1; other values pass
                    // through unchanged.
                    int val = Integer.parseInt(token.substring(4));
                    switch (val) {
                    case -1: val = 0; break;
                    case 0: val = -1; break;
                    }
                    atom.setValenceProp(val);
                } else if (token.startsWith("HCOUNT=")) {
                    // The same swap is applied, and only nonnegative results are stored, so
                    // HCOUNT=0 leaves the implicit count untouched while HCOUNT=-1 sets 0.
                    int hcount = Integer.parseInt(token.substring(7));
                    switch (hcount) {
                    case -1: hcount = 0; break;
                    case 0: hcount = -1; break;
                    }
                    if (hcount >= 0) {
                        atom.setImplicitHcount(hcount);
                    }
                } else if (token.startsWith("ATTCHPT=")) {
                    int attchpt = Integer.parseInt(token.substring(8));
                    // ATTCHPT=-1 is stored as 3.
                    if (attchpt == -1) {
                        attchpt = 3;
                    }
                    atom.setAttach(attchpt);
                } else if (token.startsWith("RGROUPS=")) {
                    // Only the token after the RGROUPS= token is used. For RGROUPS=(1 2) that
                    // token is "2)", so R-group 2 is set.
                    token = readToken(cti);
                    if (token.endsWith(")")) {
                        token = token.substring(0, token.length() - 1);
                    }
                    atom.setRgroup(Integer.parseInt(token));
                } else if (token.startsWith("INVRET=")) {
                    atom.setReactionStereo(Integer.parseInt(token.substring(7)));
                } else if (token.startsWith("SUBST=")) {// substitution count query property
                    // For SUBST and RBCNT, 0 means no query property and -1 is stored as 0. For
                    // UNSAT, only 0 is skipped. Unrecognised tokens are ignored.
                    int atom_substitution_count = Integer.parseInt(token.substring(6));
                    if (atom_substitution_count == 0) {
                        continue;
                    } else if (atom_substitution_count == -1) {
                        atom_substitution_count = 0;
                    }
                    atom.setQProp("s", atom_substitution_count);
                } else if (token.startsWith("UNSAT=")) {// unsaturated query property
                    int atom_unsaturated = Integer.parseInt(token.substring(6));
                    if (atom_unsaturated == 0) {
                        continue;
                    }
                    atom.setQProp("u", atom_unsaturated);
                } else if (token.startsWith("RBCNT=")) {// ring membership query property
                    int ring_membership_count = Integer.parseInt(token.substring(6));
                    if (ring_membership_count == 0) {
                        continue;
                    } else if (ring_membership_count == -1) {
                        ring_membership_count = 0;
                    }
                    atom.setQProp("rb", ring_membership_count);
                }
        }

        if (onedim != 0) {
            mol.setDim(0);
        } else if (mol.getDim() < 2) {
            mol.setDim(2);
        }
        // The line after the last atom must begin with END ATOM.
        readLogicalLine(cti);
        if (!cti.currentLine.startsWith("END ATOM")) {
            throw new IOException("Atom block does not end with `END ATOM'");
        }
        return al;
    }

    static void readBondBlock(MolImport cti, Molecule mol, int m, int[] al)
    throws IOException, NumberFormatException {
        // Each bond line holds a bond number (ignored), type, two atom numbers and optional
        // tokens. Type 8 is stored as 0, and types outside 1 to 8 throw. Atom numbers must lie
        // between 1 and the atom count and must differ. flags starts as the type, and CFG, TOPO
        // and STBOX OR further bits into it; for example type 2 with CFG=1 gives 2 | 8 = 10.
        int type, atom1, atom2, flags;
        String token;

        for (int i = 0; i < m; ++i) {
            readLogicalLine(cti);
            readInt(cti);            // bond number
            if ((type = readInt(cti))==8) {
                type = 0;
            } else if (type < 1 || type > 8) {
                throw new IOException("Bad bond type "+type);
            }
            flags = type;
            atom1 = readInt(cti); atom2 = readInt(cti);
            if (atom1<1 || atom1 > al.length
                || atom2<1 || atom2 > al.length
                || atom1==atom2)
                throw new IOException
                ("Invalid atom indices in bond definition ("+atom1+", "+atom2+")");
            // Bond atom number k is replaced by al[k-1], the number read on the k-th atom line
            // minus one, and that value is used as an index into mol.
            atom1 = al[atom1-1] ; atom2 = al[atom2-1];
            while ((token=readToken(cti))!=null) {     // optional bond properties
                if (token.startsWith("CFG=")) {
                    switch (token.charAt(4)) {
                    case '1': flags |= 8;  break;
                    case '2': flags |= 24; break;
                    case '3': flags |= 16; break;
                    }
                } else if (token.startsWith("TOPO=")) {
                    switch (token.charAt(5)) {
                    case '1': flags |= 512; break;
                    case '2': flags |= 1024; break;
                    }
                } else if (token.startsWith("STBOX=")) {
                    if (token.charAt(6) == '1') {
                        flags |= 256;
                    }
                }
            }
            MolAtom a1 = mol.getAtom(atom1), a2 = mol.getAtom(atom2);
            // A second bond between the same two atoms is dropped, so the first line for a pair
            // wins.
            if (!a1.isBoundTo(a2)) {
                mol.add(new MolBond(a1, a2, flags));
            }
        }
        readLogicalLine(cti);
        if (!cti.currentLine.startsWith("END BOND")) {
            throw new IOException("Bond block does not end with `END BOND'");
        }
    }

    /** Reads a LINKNODE line: minimum and maximum repetitions, the number of
     *  pairs, then the atom and outer node index of each pair.
     */
    private static void readLinkNodes(MolImport cti, Molecule mol)
    throws NumberFormatException {
        int repUnitBegin;
        int repUnitEnd;
        int pairCount;
        int atomIndex;
        int nodeIndex;
        CNode node;
        MolAtom atom;

        // Every pair on the line receives the same minimum and maximum. Atom numbers are
        // one-based. A node number of 0 is stored as outer index -1; any other number is stored as
        // the node's ligand index relative to the atom.
        repUnitBegin = readInt(cti);
        repUnitEnd = readInt(cti);
        pairCount = readInt(cti);
        for (int pairIdx = 0; pairIdx < pairCount; pairIdx++) {
            atomIndex = readInt(cti);
            nodeIndex = readInt(cti);
            atom = mol.getAtom(atomIndex-1);
            atom.setMinRepetitions(repUnitBegin);
            atom.setMaxRepetitions(repUnitEnd);
            node = nodeIndex == 0 ? null : mol.getNode(nodeIndex-1);
            atom.setLinkNodeOuterAtom(pairIdx,
                                      nodeIndex == 0 ? -1 : atom.getLigandIndex(node));
        }
    }

    /**
     * Reads nsgr lines. Each holds an S-group number (ignored), a type code looked up in
     * sgroupTypeCodes, and tokens. Atoms listed under ATOMS or PATOMS get the group as parent and
     * the line position i as residue sequence. PARENT references are saved as (group, index) pairs
     * and linked only after all lines are read, so a parent may appear after its child. Top-level
     * groups then receive consecutive residue numbers and every group is processed before END
     * SGROUP is checked.
     */
    private static void readSgroupBlock(MolImport cti, Molecule mol, int nsgr)
    throws IOException, NumberFormatException {
        String token;
        int atom1, natoms;
        Sgroup sg;
        MolAtom[] atomsv;
        Vector parentSgroups = new Vector();

        for (int i = 0; i < nsgr; ++i) {
            readLogicalLine(cti);
            readInt(cti);        // sgroup number
            token = readToken(cti);
            Integer sgtype = (Integer)MolImport.sgroupTypeCodes.get(token);
            if (sgtype == null) {
                throw new IOException("Unknown S-group type \"" + token + "\"");
            }
            sg = cti.createSgroup(mol, sgtype.intValue());

            while ((token=readToken(cti))!=null) {
                if (token.startsWith("ATOMS=(")) {
                    atomsv = parseAtomList(cti, mol, token);
                    for (int j = 0; j < atomsv.length; ++j) {
                        mol.setSgroupParent(atomsv[j], sg, true);
                        atomsv[j].setResidueSeq(i);
                    }
                } else if (token.startsWith("PATOMS=(")) {
                    MultipleSgroup msg = (MultipleSgroup)sg;
                    // The PATOMS count may be attached, as in "PATOMS=(3", or come as the next
                    // token, as in "PATOMS=( 3"; the last index may carry the closing parenthesis.
                    String ind = token.substring(8);
                    if (ind.length() == 0) {
                        ind = readToken(cti);
                        if (ind.endsWith(")")) {
                            ind = ind.substring(0, ind.length() - 1);
                        }
                    }
                    natoms = Integer.parseInt(ind);
                    for (int j = 0; j < natoms; ++j) {
                        ind = readToken(cti);
                        if (j == natoms - 1 && ind.endsWith(")")) {
                            ind = ind.substring(0, ind.length() - 1);
                        }
                        atom1 = Integer.parseInt(ind);
                        MolAtom a = mol.getAtom(atom1-1);
                        mol.setSgroupParent(a, sg, true);
                        msg.setRepeatingUnitAtom(a, true);
                        a.setResidueSeq(i);
                    }
                } else if (token.startsWith("LABEL=")) {
                    sg.setSubscript(token.substring(6));
                } else if (token.startsWith("MULT=")) {
                    int mult = Integer.parseInt(token.substring(5));
                    ((MultipleSgroup)sg).setMultiplier(mult);
                } else if (token.startsWith("CONNECT=")) {
                    sg.setConnectivity(MolImport.parseConnectivity(token.substring(8)));
                } else if (token.startsWith("PARENT=")) {
                    atom1 = Integer.parseInt(token.substring(7));
                    parentSgroups.addElement(sg);
                    // The parent number is stored zero-based and resolved later against mol's
                    // S-group list.
                    parentSgroups.addElement(new Integer(atom1 - 1));
                } else if (token.startsWith("ESTATE=")) {  // expanded/contracted token
                    // Only the value E records the group in cti.expandedSgroups, and the table is
                    // created on the first such group.
                    if (token.substring(7).equals("E")) {
                        if (cti.expandedSgroups == null) {
                            cti.expandedSgroups = new Hashtable();
                        }
                        cti.expandedSgroups.put(sg, Boolean.TRUE);
                    }
                } else if (token.startsWith("CBONDS=")) {
                    // ignored
                } else if (token.startsWith("FIELDNAME=")) {
                    String name = token.substring(10);
                    ((DataSgroup)sg).setFieldName(name);
                } else if (token.startsWith("FIELDINFO=")) {
                    String str = token.substring(10);
                    DataSgroup dsg = (DataSgroup)sg;
                    String type, units;
                    // The first two characters are the field type and the rest are the units. "F
                    // mmol" gives type "F " and units "mmol"; a string of two or fewer characters,
                    // such as "Fx", gives type "  " and units "Fx".
                    if (str.length() > 2) {
                        type = str.substring(0, 2);
                        units = str.substring(2);
                    } else {
                        type = "  ";
                        units = str;
                    }
                    dsg.setFieldType(type);
                    if (units != null && !units.equals("")) {
                        dsg.setUnits(units);
                    }
                } else if (token.startsWith("FIELDDISP=")) {
                    String s = token.substring(10);
                    cti.readDataSgroupLayout((DataSgroup)sg, s);
                } else if (token.startsWith("QUERYTYPE=")) {
                    String code = token.substring(10);
                    ((DataSgroup)sg).setQueryCode(code);
                } else if (token.startsWith("QUERYOP=")) {
                    String s = token.substring(8);
                    ((DataSgroup)sg).setQueryOp(s);
                } else if (token.startsWith("FIELDDATA=")) {
                    String value = token.substring(10);
                    ((DataSgroup)sg).addDataLine(value);
                }
            }
        }

        // link parent-child Sgroups
        for (int i = 0; i < parentSgroups.size(); i += 2) {
            Sgroup child = (Sgroup)parentSgroups.elementAt(i);
            Sgroup parent = mol.getSgroup(((Integer)parentSgroups.elementAt(i + 1)).intValue());
            parent.addChildSgroup(child);
        }

        // Set residue numbers of top-level S-groups and process each S-group.

        int parentless_sgroup_counter = 0 ;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg1 = mol.getSgroup(i);

            if (sg1.getParentSgroup() == null) {
                MolImport.setResidueNumbers(sg1, parentless_sgroup_counter);
                parentless_sgroup_counter++;
            }

            cti.processSgroup(sg1);
        }

        readLogicalLine(cti);              // END SGROUP
        if (!cti.currentLine.startsWith("END SGROUP")) {
            throw new IOException("S-group block does not end with `END SGROUP'");
        }
    }

    /**
     * Column 12 lies just past "BEGIN RGROUP", where the R-group number starts. Until END RGROUP,
     * each line is either RLOGIC or a member CTAB. When several RLOGIC lines appear, the last one
     * overwrites the earlier ones. Logic is applied only when an RLOGIC line was read and the
     * R-group has members. The line after END RGROUP is then loaded, which readRxnfileV3000 tests
     * for further R-group blocks.
     */
    static void readRgroupV3000(MolImport cti, RgMolecule mol)
    throws IOException {
        Object[] logicalRlogics = new Object[2];
        cti.column = 12;
        int rgroup = readInt(cti);

        String line = readLogicalLine(cti); // begin ctab or rlogic
        while (!line.startsWith("END RGROUP")) {
            if (line.startsWith("RLOGIC")) {
                readRlogic(cti, rgroup, true, logicalRlogics);
            } else if (line.startsWith("BEGIN CTAB")) {
                Molecule m = new Molecule();
                readCtabV3000(cti, m);
                m.setInputFormat("mol:V3");
                mol.addRgroup(rgroup, m);
            } else {
                throw new IOException("RLOGIC or BEGIN CTAB expected");
            }
            line = readLogicalLine(cti);
        }

        int logic = logicalRlogics[0] == null ? 0 : ((Integer)logicalRlogics[0]).intValue();
        int rgind = logicalRlogics[0] == null ? -1 : mol.findRgroupIndex(rgroup);
        if (rgind >= 0) {
            String range = (String)logicalRlogics[1];
            try {
                mol.setRlogic(rgind, logic);
                mol.setRlogicRange(rgind, range);
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
        }
        readLogicalLine(cti);            // line after END RGROUP
    }

    /**
     * Exactly n3d lines are skipped regardless of their content, and the next line must then begin
     * with END OBJ3D.
     */
    private static void skipObj3dBlock(MolImport cti, int n3d)
    throws IOException, NumberFormatException {
        for (int i = 0; i < n3d; ++i)        // skip 3D feature lines
            readLogicalLine(cti);
        readLogicalLine(cti);                // END OBJ3D
        if (!cti.currentLine.startsWith("END OBJ3D")) {
            throw new IOException("3D block does not end with `END OBJ3D'");
        }
    }

    /**
     * Reads lines until END COLLECTION. A STEABS line gives type 1 with group number 1. STEREL and
     * STERAC read a positive group number directly after the keyword, as in STEREL1, because
     * column 13 is the end of the keyword. Stereo lines accept only ATOMS lists. HILITE marks the
     * listed atoms and bonds with set sequence 1 and ignores other tokens. Other collection lines
     * are ignored.
     */
    private static void readCollectionBlock(MolImport cti, Molecule mol)
    throws IOException, NumberFormatException {
        String token;
        MolAtom[] atomsv;
        MolBond[] bondsv;

        String line = readLogicalLine(cti);
        while (line != null && !line.startsWith("END COLLECTION")) {
            if (line.startsWith("MDLV30/STE")) {
                // stereo group types: 1 absolute, 2 OR, 3 AND
                int type;
                int num = 1;

                if (line.startsWith("MDLV30/STEABS ")) {
                    type = 1;
                    cti.column = 14;
                } else if (line.startsWith("MDLV30/STEREL")) {
                    type = 2;
                    cti.column = 13;
                    num = readInt(cti);
                } else if (line.startsWith("MDLV30/STERAC")) {
                    type = 3;
                    cti.column = 13;
                    num = readInt(cti);
                } else {
                    throw new IOException("Invalid stereo group specification");
                }
                if ((type == 2 || type == 3) && num <= 0) {
                    throw new IOException("Invalid stereo group number");
                }

                while ((token = readToken(cti)) != null) {
                    if (!token.startsWith("ATOMS=(")) {
                        throw new IOException("Unexpected token " + token);
                    }
                    atomsv = parseAtomList(cti, mol, token);
                    for (int i = 0; i < atomsv.length; ++i) {
                        atomsv[i].setStereoGroupType(type);
                        atomsv[i].setStereoGroupNumber(num);
                    }
                }
            } else if (line.startsWith("MDLV30/HILITE ")) {
                cti.column = 13;
                while ((token = readToken(cti)) != null) {
                    if (token.startsWith("ATOMS=(")) {
                        atomsv = parseAtomList(cti, mol, token);
                        for (int i = 0; i < atomsv.length; ++i) {
                            atomsv[i].setSetSeq(1);
                        }
                    } else if (token.startsWith("BONDS=(")) {
                        bondsv = parseBondList(cti, mol, token);
                        for (int i = 0; i < bondsv.length; ++i) {
                            bondsv[i].setSetSeq(1);
                        }
                    }
                }
            }
            line = readLogicalLine(cti);
        }
        if (line == null) {
            throw new IOException("Premature end of file");
        }
    }

    /**
     * "ATOMS=(" and "BONDS=(" are both seven characters, so the count follows at index 7, either
     * attached or in the next token. The count must lie between 0 and the atom count. Trace for
     * "ATOMS=(2 5 7)": the count is 2, the tokens are "5" and "7)", and the atoms at zero-based
     * indices 4 and 6 are returned.
     */
    private static MolAtom[] parseAtomList
     (MolImport cti, MoleculeGraph mol, String token)
    throws IOException {
        String ind = token.substring(7);
        if (ind.length() == 0) {
            ind = readToken(cti);
            if (ind.endsWith(")")) {
                ind = ind.substring(0, ind.length() - 1);
            }
        }
        int natoms = Integer.parseInt(ind);
        if (natoms < 0 || natoms > mol.getAtomCount()) {
            throw new IOException("Invalid atom count in atom list (" + natoms + ")");
        }
        MolAtom[] atomsv = new MolAtom[natoms];
        for (int j = 0; j < natoms; ++j) {
            ind = readToken(cti);
            if (j == natoms - 1 && ind.endsWith(")")) {
                ind = ind.substring(0, ind.length() - 1);
            }
            atomsv[j] = mol.getAtom(Integer.parseInt(ind) - 1);
        }
        return atomsv;
    }

    private static MolBond[] parseBondList
     (MolImport cti, MoleculeGraph mol, String token)
    throws IOException {
        // Works like parseAtomList, with the count checked against the bond count and bonds looked
        // up instead of atoms.
        String ind = token.substring(7);
        if (ind.length() == 0) {
            ind = readToken(cti);
            if (ind.endsWith(")")) {
                ind = ind.substring(0, ind.length() - 1);
            }
        }
        int nbonds = Integer.parseInt(ind);
        if (nbonds < 0 || nbonds > mol.getBondCount()) {
            throw new IOException("Invalid bond count in bond list (" + nbonds + ")");
        }
        MolBond[] bondsv = new MolBond[nbonds];
        for (int j = 0; j < nbonds; ++j) {
            ind = readToken(cti);
            if (j == nbonds - 1 && ind.endsWith(")")) {
                ind = ind.substring(0, ind.length() - 1);
            }
            bondsv[j] = mol.getBond(Integer.parseInt(ind) - 1);
        }
        return bondsv;
    }

    // ----- atom block - low level tools

    /**
     * Skip blank characters until a parsable one.
     * Result may be directly accessed at mi.currentLine.charAt(mi.column).
     *
     * @param mi MolImport which holds the currentLine and column.
     *
     * @return Parsable character found.
     */
    private static boolean skipBlanks(MolImport mi) {
        String line = mi.currentLine;
        int column = mi.column;

        // Returns false only when column is already past the end of the line. The scan stops on
        // the last character even if it is blank, so a line ending in blanks returns true with
        // column on a blank; readToken then yields null and readInt yields -1.
        if (column >= line.length()) {
            return false;
        }

        char c = line.charAt(column);
        while ((c == ' ' || c == '\t') && (column < line.length() - 1)) {
            ++column;
            c = line.charAt(column);
        }
        mi.column = column;
        return column<line.length();
    }

    /**
     * Skip characters in current token.
     * The ending char of the token may be accessed at
     * mi.currentLine.charAt(mi.column- 1)
     * following this method invocation.
     *
     * @param mi MolImport which holds the currentLine and column.
     *
     * @return The index of the first character after the skipped token.
     *
     * @throws IOException Unclosed quotation mark found.
     */
    private static int skipToken(MolImport mi) throws IOException {
        String line = mi.currentLine;
        int column = mi.column;
        char c = line.charAt(column);

        // A quoted section is skipped as a whole, so blanks inside quotes do not end the token. In
        // LABEL="a b" the token runs to the closing quote.
        while (c != ' ' && c != '\t' &&
               c != '\n' && c != '\r') {
            if (c == '"') {
                column = line.indexOf('"', column + 1); // skip past closing quote mark
                if (column == -1) {
                    throw new IOException("Unclosed quotation mark.");
                }
                /* A doubled quote mark inside a quoted string stands for
                 * one quote mark: keep searching for the closing one.
                 */
                if (column + 1 < line.length() &&
                    line.charAt(column + 1) == '"'
                       ) {
                    ++column;
                    continue;
                }
            }

            ++column;
            if (column >= line.length()) {
                return column;
            }
            c = line.charAt(column);
        }

        return column;
    }

    /**
     * Parse an integer in the current line at mi.column.
     * Skip initial blanks.
     * After parsing, the next character which follows the integer may be
     * accessed at currentLine.charAt(column).
     *
     * @param mi MolImport which holds the currentLine and column.
     *
     * @return Integer parsed or -1 if could not parse.
     */
    private static int readInt(MolImport mi) {
        // Only unsigned digits are accepted. A minus sign or any other character returns -1 and
        // leaves column in front of it, so a negative field reads the same as a missing one. For "
        // 12 x", the result is 12 and column stops on the space after 12.
        if (!skipBlanks(mi)) {
            return -1;
        }
        String l = mi.currentLine;
        int col = mi.column;

        char c = l.charAt(col);
        int val = 0;
        if (c>='0' && c<='9') {
            while (c>='0' && c<='9') {
                val = val * 10 + (c - '0');
                if (++col >= l.length()) {
                    break;
                }
                c = l.charAt(col);
            }
            mi.column = col;
            return val;
        } else {
            return -1;
        }
    }

    /**
     * Parse a double in the current line at mi.column.
     * Skip initial blanks and plus sign if any.
     * After parsing, column will point at the next char to the double.
     *
     * @param mi MolImport which holds the currentLine and column.
     *
     * @return Parsed floating point number or 0.0 if could not parse.
     */
    private static double readDouble(MolImport mi) {
        // Digits, '.', '-', 'e' and 'E' are consumed as one run, so "-1.2E-3" is read whole. A run
        // such as "1.2.3" makes Double.valueOf throw NumberFormatException, which readAtomBlock
        // declares. A field that does not start like a number gives 0.0 without moving column.
        if (!skipBlanks(mi)) {
            return 0.0;
        }

        String l = mi.currentLine;
        int col = mi.column;
        char c = l.charAt(col);

        if (c == '+') {         // skip plus sign
            ++col;
            mi.column = col;
            if (col >= l.length()) {
                return 0.0;
            }
            c = l.charAt(col);
        }

        if (!((c >= '0' && c <= '9') || c == '.' || c == '-')) {
            return 0.0;
        }

        int paramStart = col;
        while ((c >= '0' && c <= '9') ||
               c == '.' || c == '-' || c == 'e' || c == 'E'
                  ) {
            if (++col >= l.length()) {
                break;
            }
            c = l.charAt(col);
        }
        mi.column = col;

        return Double.valueOf(l.substring(paramStart, col)).doubleValue();
    }

    /**
     * @return next word in cti.currentLine
     */
    private static String readToken(MolImport cti) throws IOException {
        // Returns null when only blanks remain. The raw token keeps its quotes until removeQuotes
        // runs.
        if (!skipBlanks(cti)) {
            return null;
        }
        String line = cti.currentLine;
        int paramStart = cti.column;

        int column = skipToken(cti);    // now column ==wordEnd
        cti.column = column;

        String val;
        if (column > paramStart) {
            val = line.substring(paramStart, column);

            // Remove quote marks; a doubled quote mark stands for one.

            val = removeQuotes(val);
        } else {
            val = null;
        }
        return val;
    }

    /**
     * Each single quote mark is removed, and a doubled quote keeps one mark. The search resumes
     * after the kept mark, so it is not removed again. "\"x y\"" becomes x y, and a""b becomes
     * a"b.
     */
    private static String removeQuotes(String string) {
        int beginIndex = 0;
        int quoteIndex;

        while ((quoteIndex = string.indexOf("\"", beginIndex)) != -1) {
            if (quoteIndex + 1 < string.length() &&
                string.charAt(quoteIndex + 1) == '"') {
                beginIndex = quoteIndex + 1;
            } else {
                beginIndex = quoteIndex;
            }

            string = string.substring(0, quoteIndex) + string.substring(quoteIndex + 1);
        }

        return string;
    }

    /**
     * Reads the next atom type from cti.currentLine and sets the atom number,
     * atom list or alias of the atom.
     *
     * @param cti MolImport which holds the currentLine and column.
     * @param atom the atom to set.
     */
    private static void readAtomType(MolImport cti, MolAtom atom)
    throws IOException {
        if (!skipBlanks(cti)) {
            throw new IOException("Cannot read atom type");
        }
        String styp;
        String l = cti.currentLine;
        int paramStart = cti.column, wordEnd;
        char quot = l.charAt(paramStart);

        // An unquoted type runs up to the next space. A type quoted with ' or " runs up to the
        // matching quote, and column is set just past it.
        if (quot != '\'' && quot != '"') {
            wordEnd = paramStart;
            char c = l.charAt(wordEnd);
            while (c != ' ' && wordEnd < l.length()) {
                ++wordEnd;
                if (wordEnd < l.length()) {
                    c = l.charAt(wordEnd);
                }
            }
        } else {
            paramStart++;
            wordEnd = paramStart;
            if (wordEnd >= l.length()) {
                throw new IOException("Cannot read atom type");
            }
            char c = l.charAt(wordEnd);
            while (c != quot && wordEnd < l.length()) {
                ++wordEnd;
                if (wordEnd < l.length()) {
                    c = l.charAt(wordEnd);
                }
            }
        }
        cti.column = wordEnd + 1;
        styp = l.substring(paramStart, wordEnd);
        // List syntax needs a bracketed part, as in "[C,N]" or "NOT[C,N]". The elements between
        // the first [ and the first ] are converted by MolAtom.numOf, and an unknown element
        // throws. The NOT form and the plain form get different atom numbers, with the element
        // numbers held as the list.
        if (styp.startsWith("NOT") || styp.startsWith("[")) {
            /* not a single atom, but a list or not a list (NOT) */
            int[] list;
            int atno = styp.startsWith("NOT") ? 238 : 110;
            int idx = styp.indexOf('[');
            int idx2 = styp.indexOf(']');
            if (idx >= 0 && idx2 >= 0 && idx <= idx2) {
                String str = styp.substring(idx + 1, idx2);
                StringTokenizer st = new StringTokenizer(str, ",");
                list = new int[st.countTokens()];

                for (int j = 0; j < list.length; j++) {
                    str = st.nextToken().trim();
                    list[j] = MolAtom.numOf(str);
                    if (list[j] < 0) {
                        throw new IOException("unknown atom type \"" +
                                              str + "\"");
                    }
                }
            } else {
                throw new IOException("atom list with " +
                                      "unmatched square bracket");
            }

            atom.setAtno(atno);
            atom.setList(list);
        } else {
            /*
             * Found a simple atom with no charge, radical or parity mentioned.
             */
            int anumber = MolAtom.numOf(styp);
            if (anumber == 0) {
                anumber = 117;
            }
            atom.setAtno(anumber);
            atom.setMassnoIfKnown(styp);
            if (anumber == 117) {
                atom.setAliasstr(styp);
            }
        }
    }

    // ----- molfile other blocks
    private static String readLogicalLine(MolImport mi)
    throws IOException {
        // The first seven characters of each physical line are dropped. A trailing backslash, with
        // or without \r or \n, is removed first. A line then ending in '-' is joined with the next
        // one without the '-': "M  V30 BEGIN AT-" followed by "M  V30 OM" gives "BEGIN ATOM". A
        // null line or one shorter than seven characters is returned as read, so callers may find
        // such a raw short line in currentLine.
        StringBuffer all = new StringBuffer();

        while (true) {
            String s = mi.input.readLine();
            if (s == null || s.length() < 7) {
                /* end of file, or a line too short to carry data after the prefix */
                mi.currentLine = s;
                mi.column = 0;
                return mi.currentLine;
            }

            s = s.substring(7);

            if (s.endsWith("\\\r\n")) {
                /* DOS file format: "\" + "\r\n" */
                s = s.substring(0, s.length() - 3);
            } else if (s.endsWith("\\\r") ||
                       s.endsWith("\\\n")) {
                /* "\" + "\r" or "\" + "\n" */
                s = s.substring(0, s.length() - 2);
            } else if (s.endsWith("\\")) {
                /* UNIX file format */
                s = s.substring(0, s.length() - 1);
            }

            if (s.endsWith("-")) {
                /* remove continuation mark before appending string from the next line */
                all.append(s.substring(0, s.length() - 1));
            } else {
                all.append(s);
            }
            if (!s.endsWith("-")) {
                break;
            }
        }
        mi.currentLine = all.toString();
        mi.column = 0;
        return mi.currentLine;
    }

    /**
     * Loads a class by name.
     *
     * @param aClassName - name of the class to find in the classpath
     * @return the class
     * @throws NoClassDefFoundError if the class is not found
     */
    static Class classForName(String aClassName) {
        // The checked exception is turned into an error, so callers need no throws clause.
        try {
            return Class.forName(aClassName);
        } catch (ClassNotFoundException aCause) {
            throw new NoClassDefFoundError(aCause.getMessage());
        }
    }

}
