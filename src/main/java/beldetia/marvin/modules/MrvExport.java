/*
 * Serializes a Molecule, or the whole MDocument that holds it, as an XML tree rooted at an
 * MDocument element, building on the CML writer it extends. convert walks the document's objects
 * in order: chemical structures become MChemicalStruct elements, molecule movies become a series
 * of them, and any other graphics object becomes an element named after its class with attributes,
 * Field children and points. Atom-set points refer to atoms by a document-wide molecule number
 * that writePoint derives with getMoleculeId and countMolecules, so those two methods must number
 * molecules the same way. The overridden protected methods add atom, bond, Sgroup, reaction and
 * R-group details, mostly as space-separated arrays with one token per atom and a placeholder such
 * as 0 for atoms without the property. All output goes into the inherited stringBuffer, which
 * convert clears first.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Hashtable;
import java.util.Vector;

public class MrvExport extends CmlExport {
    /**
     * Sets the inherited useAtomArray flag only after the base class has opened the output, so the
     * flag is on for every output this exporter opens.
     */
    public Object open(String outputFileName) throws IllegalArgumentException {
        Object result = super.open(outputFileName);
        useAtomArray = true;
        return result;
    }

    /**
     * Builds the whole text in the shared stringBuffer and returns it as a new String. With a
     * document, the MDocument start tag carries the set colours, followed by the document
     * properties and one element per document object in object order. Without one, the molecule
     * alone is wrapped in a single MChemicalStruct inside MDocument.
     */
    public Object convert(Molecule mol) throws MolExportException {
        StringBuffer buf = stringBuffer;
        buf.setLength(0);

        MDocument document = mol.getDocument();
        // Reused for every graphics object; it is cleared before each fill so keys from the
        // previous object or the previous step do not carry over.
        Vector attributeKeys = new Vector();

        beginTag(buf, "MDocument", 0);
        if (document != null) {
            // Set colours are attributes of MDocument itself, so they must be written before the
            // next line closes the start tag.
            writeDocumentSets(buf, document, 0);
            buf.append(">\n");

            appendPropertyList(buf, document.properties(), 1);

            for (int i = 0; i < document.getObjectCount(); ++i) {
                MObject mobj = document.getObject(i);
                if (mobj instanceof MChemicalStruct) {
                    Molecule mg = (Molecule)((MChemicalStruct)mobj).getMoleculeGraph();
                    // An empty structure is skipped unless it has at least one property, so an
                    // empty object with no properties produces no element.
                    if (!mg.isEmpty() || mg.getPropertyCount() != 0)
                        writeMoleculeStruct(buf, mg, 1);
                }
                else if (mobj instanceof MMoleculeMovie) {
                    writeMoleculeMovie(buf, (MMoleculeMovie)mobj, 1);
                }
                else {
                    // Classes from the beldetia.struc.graphics package use their simple class name
                    // as element name, e.g. beldetia.struc.graphics.X becomes X; classes from
                    // other packages keep their fully qualified name.
                    String className = mobj.getClass().getName();
                    if (className.startsWith("beldetia.struc.graphics."))
                        className = className.substring("beldetia.struc.graphics.".length());
                    beginTag(buf, className, 1);

                    attributeKeys.removeAllElements();
                    mobj.addAttributeKeys(attributeKeys);
                    for (int j = 0; j < attributeKeys.size(); ++j) {
                        String key = (String)attributeKeys.elementAt(j);
                        String val = mobj.getAttribute(key);
                        // Plain attributes whose value is null are left out rather than written
                        // empty.
                        if (val != null)
                            writeAttr(buf, key, val, 1);
                    }

                    attributeKeys.removeAllElements();
                    mobj.addCdataAttributeKeys(attributeKeys);
                    // Keys collected here become Field child elements that hold the value as
                    // character data instead of as an attribute.
                    int nCdata = attributeKeys.size();

                    int nPoints = mobj.getPointCount();
                    // With no points and no fields the element closes itself and the loop moves
                    // on, so endTag below is reached only for elements opened with '>'.
                    if (nPoints == 0 && nCdata == 0) {
                        buf.append(" />\n");
                        continue;
                    }
                    buf.append(">\n");

                    for (int j = 0; j < nCdata; ++j) {
                        String key = (String)attributeKeys.elementAt(j);
                        String val = mobj.getAttribute(key);

                        beginTag(buf, "Field", 2);
                        writeAttr(buf, "name", key);
                        buf.append('>');
                        writeData(buf, val);
                        // endTag gets indent 0 because it follows the data on the same line as the
                        // Field start tag.
                        endTag(buf, "Field", 0);
                    }

                    // Points come after all Field elements; writePoint needs the document to turn
                    // atom references into molecule numbers.
                    for (int j = 0; j < nPoints; ++j) {
                        writePoint(buf, mobj.getPoint(j), document, 2);
                    }
                    endTag(buf, className, 1);
                }
            }
        }
        else {
            // Without a document the molecule is the only MChemicalStruct, with no document
            // properties or set colours.
            buf.append(">\n");
            writeMoleculeStruct(buf, mol, 1);
        }
        endTag(buf, "MDocument", 0);

        return buf.toString();
    }

    public boolean isDocumentExport() {
        return true;
    }

    /**
     * Writes one point as a self-closing element. An MAtomSetPoint becomes an atomRefs list of
     * tokens m<molecule>.a<atom>, both 1-based, where the molecule number counts across the
     * document's objects in order; any other point writes its coordinates. Throws
     * MolExportException if an atom has no parent graph or no document object yields a slot for
     * it.
     */
    private void writePoint(StringBuffer buf, MPoint p, MDocument doc, int indent)
            throws MolExportException {
        if (p instanceof MAtomSetPoint) {
            MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();

            beginTag(buf, "MAtomSetPoint", indent);
            StringBuffer atomRefsBuf = new StringBuffer();
            for (int iAtom = 0; iAtom < atoms.length; ++iAtom) {
                int aid = -1, mid = -1;
                MolAtom a = atoms[iAtom];
                MoleculeGraph molParent = (MoleculeGraph)a.getParent();
                if (molParent == null)
                    throw new MolExportException("atom without parent: " + a);
                // Running count of molecule slots in the objects scanned so far; it becomes the
                // offset added to the slot the atom's parent has inside its own object.
                int firstMolIdOfObject = 0;
                // The atom number is the index within the atom's direct parent graph, not within
                // the whole structure.
                aid = molParent.indexOf(a);
                // The labelled break leaves the scan of all document objects as soon as a chemical
                // structure yields the slot.
                find_a:
                for (int j = 0; j < doc.getObjectCount(); ++j) {
                    MObject mo = doc.getObject(j);
                    if (mo instanceof MChemicalStruct) {
                        MChemicalStruct mcs = (MChemicalStruct)mo;
                        MoleculeGraph mg = mcs.getMoleculeGraph();
                        // An object that holds the atom but has no slot for the atom's parent
                        // leaves mid unset and still adds its slot count below.
                        if (mcs.containsAtom(a)) {
                            int smid = getMoleculeId(mg, molParent);
                            if (smid >= 0) {
                                mid = firstMolIdOfObject + smid;
                                break find_a;
                            }
                        }
                        // Example: a first struct holding a reaction with three molecules adds 3,
                        // so an atom at index 4 of the plain molecule in the next struct is
                        // written as m4.a5.
                        firstMolIdOfObject += countMolecules(mg);
                    }
                    else if (mo instanceof MMoleculeMovie) {
                        MMoleculeMovie mmm = (MMoleculeMovie)mo;
                        // Other movies add nothing to the offset, as the reader numbers the
                        // molecules of MChemicalStruct objects only.
                        if (mmm.containsAtom(a)) {
                            // a match here only ends the search within this movie
                            for (int k = 0; k < mmm.getMoleculeCount(); ++k) {
                                Molecule msub = mmm.getMolecule(k);
                                int smid = getMoleculeId(msub, molParent);
                                if (smid >= 0) {
                                    mid = firstMolIdOfObject + smid;
                                    break;
                                }
                                firstMolIdOfObject += countMolecules(msub);
                            }
                        }
                    }
                }
                // aid is negative only when the parent graph does not list the atom; mid stays -1
                // when no object yields a slot for the parent.
                if (aid < 0 || mid < 0)
                    throw new MolExportException("document does not contain " + atoms[iAtom] + " (" + iAtom + ") in MAtomSetPoint");

                if (iAtom > 0)
                    atomRefsBuf.append(' ');
                atomRefsBuf.append('m').append(mid + 1);
                atomRefsBuf.append('.').append('a').append(aid + 1);
            }
            // The list is written as one attribute after the loop, so a missing atom throws before
            // any part of atomRefs is emitted, although the start tag is already in buf.
            writeAttr(buf, "atomRefs", atomRefsBuf.toString());
        }
        else {
            beginTag(buf, "MPoint", indent);
            writeAttr(buf, "x", String.valueOf(p.getX()));
            writeAttr(buf, "y", String.valueOf(p.getY()));
            // z is written only when nonzero, so a point with z 0 carries just x and y.
            if (p.getZ() != 0)
                writeAttr(buf, "z", String.valueOf(p.getZ()));
        }
        buf.append(" />\n");
    }

    /**
     * Wraps each molecule of the movie, in order, in its own MChemicalStruct, so each movie
     * molecule takes its own slots, as writePoint counts them with countMolecules per molecule.
     */
    private void writeMoleculeMovie(StringBuffer buf, MMoleculeMovie mmm, int indent)
            throws MolExportException {
        beginTag(buf, "MMoleculeMovie", indent);
        buf.append(">\n");
        for (int k = 0; k < mmm.getMoleculeCount(); ++k) {
            writeMoleculeStruct(buf, mmm.getMolecule(k), indent + 1);
        }
        endTag(buf, "MMoleculeMovie", indent);
    }

    /**
     * Writes one MChemicalStruct: the molecule through the base class's appendMolecule, then, for
     * an RgMolecule, one Rgroup element per R-group with its members. Members go R-group by
     * R-group, member by member, the same order getMoleculeId counts them in.
     */
    private void writeMoleculeStruct(StringBuffer buf, Molecule mol, int indent)
            throws MolExportException {
        beginTag(buf, "MChemicalStruct", indent);
        buf.append(">\n");
        appendMolecule(buf, mol, indent + 1);

        if (mol instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule)mol;
            for (int i = 0; i < rgMol.getRgroupCount(); ++i) {
                int rgroupId = rgMol.getRgroupId(i);
                beginTag(buf, "Rgroup", indent + 1);
                writeAttr(buf, "rgroupID", String.valueOf(rgroupId));
                int flags = rgMol.getRlogic(i);
                // thenR comes from bits 6 to 11 of the R-logic flags; e.g. flags 0x1083 give
                // (0x1083 >> 6) & 0x3f = 2, so thenR="2", and bit 0x1000 is also set there, so
                // restH="on".
                int rthen = (flags >> 6) & 0x3f;
                if (rthen != 0)
                    writeAttr(buf, "thenR", String.valueOf(rthen), indent + 1);
                if ((flags & 0x1000) != 0)
                    writeAttr(buf, "restH", "on", indent + 1);
                String range = rgMol.getRlogicRange(i);
                // The empty range and ">0" are both left out; only other ranges are written.
                if (!range.equals("") && !range.equals(">0"))
                    writeAttr(buf, "rlogicRange", range, indent + 1);
                buf.append(">\n");
                int rgroupMembers = rgMol.getRgroupMemberCount(i);
                for (int j = 0; j < rgroupMembers; ++j) {
                    appendMolecule(buf, rgMol.getRgroupMember(i, j), indent + 2);
                }
                endTag(buf, "Rgroup", indent + 1);
            }
        }
        endTag(buf, "MChemicalStruct", indent);
    }

    /**
     * Gathers which atom and bond set numbers occur in any structure or movie molecule of the
     * document, then writes atomSetRGB and bondSetRGB as comma-separated set:#rrggbb entries. Each
     * attribute appears only when some atom, or bond, anywhere has a nonzero set number; sets
     * whose colour is -1 are left out.
     */
    private void writeDocumentSets(StringBuffer buf, MDocument d, int indent) {
        boolean[] atomSetSeqs = null, bondSetSeqs = null;

        for (int i = 0; i < d.getObjectCount(); ++i) {
            MObject mo = d.getObject(i);

            if (mo instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct)mo;
                MoleculeGraph mg = mcs.getMoleculeGraph();
                if (mg.hasAtomSet() || mg.hasBondSet()) {
                    // collectSetSeqs may allocate the arrays, so the returned arrays replace the
                    // local ones; passing the current arrays keeps the marks from earlier objects.
                    boolean[][] sets = collectSetSeqs(mg, atomSetSeqs, bondSetSeqs);
                    atomSetSeqs = sets[0];
                    bondSetSeqs = sets[1];
                }
            }
            else if (mo instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie)mo;
                for (int j = 0; j < mmm.getMoleculeCount(); ++j) {
                    MoleculeGraph mg = mmm.getMolecule(j);
                    if (mg.hasAtomSet() || mg.hasBondSet()) {
                        boolean[][] sets = collectSetSeqs(mg, atomSetSeqs, bondSetSeqs);
                        atomSetSeqs = sets[0];
                        bondSetSeqs = sets[1];
                    }
                }
            }
        }

        if (atomSetSeqs != null) {
            StringBuffer as = new StringBuffer();
            for (int s = 0, firstIdx = 1; s < atomSetSeqs.length; ++s) {
                // Atom set 0 is always considered once any atom set exists, although
                // collectSetSeqs never marks slot 0; bonds start at set 1 instead.
                if (s != 0 && !atomSetSeqs[s]) continue;
                int rgb = d.getAtomSetRGB(s);
                if (rgb != -1) {
                    // firstIdx is a first-entry flag: a comma precedes every entry after the
                    // first, e.g. sets 0 and 2 with colours 0x000000 and 0xff0000 give
                    // "0:#000000,2:#ff0000".
                    if (firstIdx == 0) as.append(',');
                    firstIdx = 0;
                    as.append(formatSetColor(s, rgb));
                }
            }
            // If every candidate colour is -1 the attribute is still written, with an empty value.
            writeAttr(buf, "atomSetRGB", as.toString(), indent);
        }

        if (bondSetSeqs != null) {
            StringBuffer bs = new StringBuffer();
            for (int s = 1, firstIdx = 1; s < bondSetSeqs.length; ++s) {
                if (!bondSetSeqs[s]) continue;
                int rgb = d.getBondSetRGB(s);
                if (rgb != -1) {
                    if (firstIdx == 0) bs.append(',');
                    firstIdx = 0;
                    bs.append(formatSetColor(s, rgb));
                }
            }
            writeAttr(buf, "bondSetRGB", bs.toString(), indent);
        }
    }

    /**
     * Marks, in 64-slot arrays, each nonzero set number found on an atom or bond of the graph
     * union of mg, allocating an array only at the first nonzero number; an array left null means
     * no such atom or bond was seen. Set numbers must be below 64 to fit. Both arrays are returned
     * together because both references may have been reassigned.
     */
    private static boolean[][] collectSetSeqs(MoleculeGraph mg,
                                               boolean[] atomSetSeqs,
                                               boolean[] bondSetSeqs) {
        MoleculeGraph union = mg.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); ++i) {
            int s = union.getAtom(i).getSetSeq();
            if (s == 0) continue;
            if (atomSetSeqs == null)
                atomSetSeqs = new boolean[64];
            atomSetSeqs[s] = true;
        }
        for (int i = 0; i < union.getBondCount(); ++i) {
            int s = union.getBond(i).getSetSeq();
            if (s == 0) continue;
            if (bondSetSeqs == null)
                bondSetSeqs = new boolean[64];
            bondSetSeqs[s] = true;
        }
        return new boolean[][] { atomSetSeqs, bondSetSeqs };
    }

    /**
     * Example: set 3 with colour 0xff gives "000000ff", whose last six digits make "3:#0000ff".
     */
    private static String formatSetColor(int setSeq, int rgbColor) {
        // left-pad the hex color with zeros to six digits
        String hexRgb = "000000" + Integer.toString(rgbColor, 16);
        return String.valueOf(setSeq) + ":#" + hexRgb.substring(hexRgb.length() - 6, hexRgb.length());
    }

    /**
     * Adds arrowType only for a nonzero arrow type, then absStereo="true" when the reaction has
     * the absolute stereo flag set.
     */
    protected void extendReactionTag(StringBuffer buf, RxnMolecule mol) {
        if (mol.getReactionArrowType() != 0)
            writeAttr(buf, "arrowType", mol.getReactionArrowTypeName());
        writeAbsStereo(buf, mol);
    }

    private void writeAbsStereo(StringBuffer buf, Molecule mol) {
        if (mol.isAbsStereo()) {
            writeAttr(buf, "absStereo", "true");
        }
    }

    /**
     * Writes the first nCats structures of reaction structure list 2 inside an agentList element,
     * each with its own properties.
     */
    protected void reactionListExtension(StringBuffer buf, RxnMolecule rxn, int indent, int nCats)
            throws MolExportException {
        beginTag(buf, "agentList", indent + 1);
        buf.append(">\n");
        for (int i = 0; i < nCats; ++i) {
            Molecule mol = rxn.getStructure(2, i);
            appendMolecule0(buf, mol, mol.properties(), indent + 2);
        }
        endTag(buf, "agentList", indent + 1);
    }

    protected void extendMoleculeTag(StringBuffer buf, Molecule mol) {
        writeAbsStereo(buf, mol);
    }

    /**
     * Only top-level Sgroups start here; writeSgroup writes each child inside its parent, so
     * starting from children too would write them twice.
     */
    protected void sgroupExtension(StringBuffer buf, Molecule mol, Hashtable ids, int indent)
            throws MolExportException {
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup.getParentSgroup() == null)
                writeSgroup(buf, sgroup, ids, indent + 1);
        }
    }

    /**
     * Writes an Sgroup as a molecule element whose id is sg followed by its 1-based index in the
     * parent molecule, the numbering sgroupRefValue also uses. Role and content depend on the
     * subclass; child Sgroups are written recursively one indent level deeper, and the element is
     * closed once they are done.
     */
    private void writeSgroup(StringBuffer buf, Sgroup sgroup, Hashtable ids, int indent)
            throws MolExportException {
        Molecule parentMol = sgroup.getParentMolecule();
        SelectionMolecule sgroupMol = sgroup.getSgroupGraph();

        beginTag(buf, "molecule", indent);
        int id = parentMol.indexOf(sgroup);
        writeAttr(buf, "id", "sg" + (id + 1));
        String role = "Sgroup";
        if (sgroup instanceof SuperatomSgroup)
            role = "SuperatomSgroup";
        else if (sgroup instanceof MultipleSgroup)
            role = "MultipleSgroup";
        else if (sgroup instanceof DataSgroup)
            role = "DataSgroup";
        writeAttr(buf, "role", role, indent);
        String subscript = sgroup.getSubscript();
        if (subscript.length() != 0 && !(sgroup instanceof DataSgroup))
            writeAttr(buf, "title", subscript, indent);
        // Each Sgroup takes the next value of the inherited molecule counter as its molID.
        ++currentMoleculeCount;
        writeAttr(buf, "molID", "m" + currentMoleculeCount);
        int nChild = sgroup.getChildSgroupCount();
        // A collapsed superatom writes its own graph as the element's content; an expanded one
        // goes to the plain branch at the end unless it is also a MultipleSgroup or DataSgroup.
        if (sgroup instanceof SuperatomSgroup && !((Expandable)sgroup).isExpanded()) {
            buf.append(">\n");
            appendMoleculeGraph(buf, sgroupMol, sgroup, ids, indent + 1);
            // With no children the element is closed here; otherwise the child loop below adds the
            // children and the end tag.
            if (nChild == 0) {
                endTag(buf, "molecule", indent);
            }
        }
        else if (sgroup instanceof MultipleSgroup) {
            MultipleSgroup mprt = (MultipleSgroup)sgroup;
            buf.append('\n');
            appendIndentSpaces(buf, indent + 1);
            buf.append("atomRefs=\"");
            // Repeating-unit atoms are referred to by their 1-based index in the parent molecule,
            // e.g. atoms at indices 0 and 4 give atomRefs="a1 a5".
            for (int i = 0; i < mprt.getRepeatingUnitAtomCount(); i++) {
                int atomId = parentMol.indexOf(mprt.getRepeatingUnitAtom(i));
                if (atomId < 0) {
                    throw new MolExportException("invalid Sgroup atom");
                }
                String atomRef = "a" + (atomId + 1);
                if (i > 0) {
                    buf.append(' ');
                }
                buf.append(atomRef);
            }
            // Without children the element closes itself; with children only the closing quote and
            // '>' are written so the children can follow.
            if (nChild == 0) {
                buf.append("\"\n");
                appendIndentSpaces(buf, indent + 1);
                buf.append("/>\n");
            } else {
                buf.append("\">");
            }
        }
        else if (sgroup instanceof DataSgroup) {
            DataSgroup dsgroup = (DataSgroup)sgroup;
            buf.append('\n');
            appendIndentSpaces(buf, indent + 1);
            writeAttr(buf, "fieldName", dsgroup.getFieldName());
            String fieldType = "";
            // Field type codes 1, 2 and 3 map to F, N and T; any other code writes no fieldType.
            if (dsgroup.getFieldType() == 1) {
                fieldType = "F";
            }
            else if (dsgroup.getFieldType() == 2) {
                fieldType = "N";
            }
            else if (dsgroup.getFieldType() == 3) {
                fieldType = "T";
            }
            if (fieldType.length() > 0) {
                writeAttr(buf, "fieldType", fieldType);
            }
            String unit = dsgroup.getUnits();
            if (unit != null && unit.length() > 0) {
                writeAttr(buf, "units", unit);
            }
            buf.append('\n');
            appendIndentSpaces(buf, indent + 1);
            // Coordinates are always written; the flags below appear only when they differ from
            // detached, absolute placement and units not displayed.
            writeAttr(buf, "x", Double.toString(dsgroup.getX()));
            writeAttr(buf, "y", Double.toString(dsgroup.getY()));
            if (!dsgroup.isDataDetached()) {
                writeAttr(buf, "dataDetached", "false");
            }
            if (!dsgroup.isAbsolutePlacement()) {
                writeAttr(buf, "placement", "Relative");
            }
            if (dsgroup.isUnitDisplayed()) {
                writeAttr(buf, "unitsDisplayed", "Unit displayed");
            }
            int c = dsgroup.getDisplayedChars();
            // displayedChars is written only when positive, displayedLines for any nonzero value.
            if (c > 0) {
                writeAttr(buf, "displayedChars", Integer.toString(c));
            }
            c = dsgroup.getDisplayedLines();
            if (c != 0) {
                writeAttr(buf, "displayedLines", Integer.toString(dsgroup.getDisplayedLines()));
            }
            char tag = dsgroup.getTag();
            // A space means no tag, so only other characters are written.
            if (tag != ' ') {
                writeAttr(buf, "tag", (new Character(tag)).toString());
            }
            int pos = dsgroup.getPos();
            if (pos != 0) {
                writeAttr(buf, "pos", Integer.toString(pos));
            }
            String qtype = dsgroup.getQueryCode();
            if (qtype != null) {
                writeAttr(buf, "queryType", qtype);
            }
            String queryOp = dsgroup.getQueryOp();
            if (queryOp != null) {
                writeAttr(buf, "queryOp", queryOp);
            }

            buf.append('\n');
            appendIndentSpaces(buf, indent + 1);
            for (int i = 0; i < dsgroup.getDataLineCount(); ++i) {
                // Data lines become fieldData, fieldData1, fieldData2 and so on; only the first
                // has no number.
                String attrNumber = (i == 0) ? "" : Integer.toString(i);
                writeAttr(buf, "fieldData" + attrNumber, dsgroup.getDataLine(i));
            }
            if (nChild == 0) {
                buf.append("\n");
                appendIndentSpaces(buf, indent + 1);
                buf.append("/>\n");
            } else {
                buf.append(">");
            }
        }
        else {
            // Any other Sgroup kind writes only the common attributes.
            buf.append((nChild == 0) ? " />\n" : ">\n");
        }

        // The end tag written here pairs with the start tag each branch above leaves open when
        // there are children.
        if (nChild != 0) {
            for (int j = 0; j < sgroup.getChildSgroupCount(); ++j) {
                writeSgroup(buf, sgroup.getChildSgroup(j), ids, indent + 1);
            }
            endTag(buf, "molecule", indent);
        }
    }

    /**
     * Writes the single-atom form of the atom attributes for atom atomIdx, using the same
     * encodings as the arrays of extendAtomArrayAttributes but leaving out each attribute that has
     * its default value. parentSgroup, when not null, supplies the molecule used to find the
     * atom's Sgroup.
     */
    protected void writeAtomExtensions(MoleculeGraph mol, StringBuffer buf, int indent,
                                       Sgroup parentSgroup, int atomIdx, Hashtable ids) {
        MolAtom a = mol.getAtom(atomIdx);

        int valenceProp = a.getValenceProp();
        int residueType = a.getResidueType();
        int residueSeq = a.getResidueSeq();
        int residueAtomId = a.getResidueAtomId();
        int atomMap = a.getAtomMap();
        int reactionStereo = a.getReactionStereo();
        int stereoGroupType = a.getStereoGroupType();

        // The written count adds explicit hydrogens to the implicit ones, e.g. 2 implicit and 1
        // explicit give hydrogenCount="3".
        if (MolExportModule.isImplicitHcountImportant(a)) {
            int hcount = a.getNonQueryImplicitHcount();
            writeAttr(buf, "hydrogenCount", String.valueOf(hcount + a.getExplicitHcount()));
        }
        if (valenceProp != -1)
            writeAttr(buf, "mrvValence", String.valueOf(valenceProp), indent);

        // Any nonzero residue field writes type and id together; an unknown type becomes UNK
        // followed by its number, e.g. UNK42, and a missing residue atom name falls back to the
        // numeric id.
        if (residueType != 0 || residueSeq != 0 || residueAtomId != 0) {
            String residueName = MolAtom.residueSymbolOf(residueType);
            if (residueName == null)
                residueName = "UNK" + residueType;
            writeAttr(buf, "residueType", residueName, indent);
            writeAttr(buf, "residueId", "r" + residueSeq, indent);
            if (residueAtomId != 0) {
                String residueAtomName = ResidueInfo.atomNameOf(residueType, residueAtomId);
                if (residueAtomName == null)
                    residueAtomName = String.valueOf(residueAtomId);
                writeAttr(buf, "residueAtomName", residueAtomName, indent);
            }
        }

        // Sgroup membership is looked up in the Sgroup's parent molecule when parentSgroup is
        // given, else in mol when it is a Molecule; with neither, no sgroupRef is written.
        Molecule parentMolecule = parentSgroup != null ?
                parentSgroup.getParentMolecule() :
                (mol instanceof Molecule ? (Molecule)mol : null);
        Sgroup atomSgroup = parentMolecule != null ? parentMolecule.findSgroupOf(a) : null;
        // An atom gets no reference to parentSgroup itself, only to a different Sgroup.
        if (atomSgroup != null && atomSgroup != parentSgroup)
            writeAttr(buf, "sgroupRef", sgroupRefValue(atomSgroup, parentMolecule), indent);

        if (atomMap != 0)
            writeAttr(buf, "mrvMap", String.valueOf(atomMap), indent);

        if (reactionStereo != 0) {
            String rs = reactionStereoName(reactionStereo);
            writeAttr(buf, "reactionStereo", rs, indent);
        }
        if (stereoGroupType != 0) {
            writeAttr(buf, "mrvStereoGroup", stereoGroupName(a), indent);
        }
        if (a.getRadical() != 0) {
            writeAttr(buf, "radical", radicalName(a), indent);
        }
        // Atoms with atno 115 carry an rgroupRef with their R-group number; atoms with atno 117
        // write mrvPseudo below instead of alias and extra label.
        if (a.getAtno() == 115) {
            writeAttr(buf, "rgroupRef", rgroupRefValue(a), indent);
        }
        if (a.getAttach() != 0) {
            writeAttr(buf, "attachmentPoint", attachmentValue(a), indent);
        }

        if (a.isQuery()) {
            writeAttr(buf, "mrvQueryProps", queryPropsValue(a), indent);
        }

        if (a.getAtno() != 117 && a.getAliasstr() != null) {
            writeEscapedAttr(buf, "mrvAlias", aliasValue(a, false), indent);
        }
        if (a.getAtno() != 117 && a.getExtraLabel() != null) {
            writeEscapedAttr(buf, "mrvExtraLabel", extraLabelValue(a, false), indent);
        }
        if (a.getAtno() == 117) {
            writeEscapedAttr(buf, "mrvPseudo", pseudoValue(a, false), indent);
        }
        if (a.getSetSeq() != 0) {
            writeEscapedAttr(buf, "mrvSetSeq", String.valueOf(a.getSetSeq()), indent);
        }

        // Link-node data is written whenever either repetition bound differs from 1, and both
        // attributes always go together.
        if (a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1) {
            writeAttr(buf, "mrvLinkNodeRep", linkNodeRepValue(a), indent);
            writeAttr(buf, "mrvLinkNodeOut", linkNodeOutValue(a, ids), indent);
        }
    }

    /**
     * Writes atom attributes in array form: a first pass over all atoms decides which arrays are
     * needed, then each needed array gets one space-separated token per atom, in atom order, with
     * a placeholder such as 0, '-' or '.' for atoms lacking the value, so positions stay aligned
     * with atom indices. Example: three atoms with map numbers 0, 5 and 0 give mrvMap="0 5 0".
     */
    protected void extendAtomArrayAttributes(MoleculeGraph mol, StringBuffer buf,
                                             int indent, Sgroup sgroup, Hashtable ids) {
        boolean valence = false;
        boolean residue = false;
        boolean map = false;
        boolean reactionStereo = false;
        boolean stereoGroup = false;
        boolean radical = false;
        boolean rgroupRef = false;
        boolean attachmentPoint = false;
        boolean queryProps = false;
        boolean alias = false, extraLabel = false;
        boolean pseudo = false;
        boolean setSeq = false;
        boolean repetition = false;
        final int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; ++i) {
            MolAtom a = mol.getAtom(i);
            final boolean isPseudo = a.getAtno() == 117;
            valence |= a.getValenceProp() >= 0;
            residue |= (a.getResidueType() != 0 || a.getResidueSeq() != 0);
            map |= (a.getAtomMap() != 0);
            reactionStereo |= (a.getReactionStereo() != 0);
            stereoGroup |= (a.getStereoGroupType() != 0);
            radical |= (a.getRadical() != 0);
            rgroupRef |= (a.getAtno() == 115);
            attachmentPoint |= (a.getAttach() != 0);
            queryProps |= a.isQuery();
            alias |= (!isPseudo && a.getAliasstr() != null);
            extraLabel |= (!isPseudo && a.getExtraLabel() != null);
            pseudo |= isPseudo;
            setSeq |= a.getSetSeq() != 0;
            repetition |= (a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1);
        }
        // Inside an Sgroup the array is written only when that Sgroup has children; at top level,
        // when any atom belongs to some Sgroup.
        boolean sgroupRef = sgroup != null && sgroup.getChildSgroupCount() != 0;
        if (sgroup == null && mol instanceof Molecule) {
            Molecule moleculeGraph = (Molecule) mol;
            for (int i = 0; i < atomCount; ++i) {
                MolAtom atom = moleculeGraph.getAtom(i);
                sgroupRef |= moleculeGraph.findSgroupOf(atom) != null;
            }
        }

        if (valence) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvValence=\"");
            for (int i = 0; i < atomCount; ++i) {
                int valenceProp = mol.getAtom(i).getValenceProp();
                if (i > 0) buf.append(' ');
                // A negative valence property is written as '-'.
                if (valenceProp < 0) buf.append('-'); else buf.append(valenceProp);
            }
            buf.append('"');
        }
        // The residue arrays come as a group of three attributes; atoms without a residue atom id
        // write 0 in residueAtomName.
        if (residue) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("residueType=\"");
            for (int i = 0; i < atomCount; ++i) {
                int residueType = mol.getAtom(i).getResidueType();
                String residueName = Molecule.residueSymbolOf(residueType);
                if (residueName == null)
                    residueName = "UNK" + residueType;
                if (i > 0) buf.append(' ');
                buf.append(residueName);
            }
            buf.append("\"\n");

            appendIndentSpaces(buf, indent);
            buf.append("residueId=\"");
            for (int i = 0; i < atomCount; ++i) {
                int residueSeq = mol.getAtom(i).getResidueSeq();
                if (i > 0) {
                    buf.append(' ');
                }
                buf.append('r').append(residueSeq);
            }
            buf.append("\"\n");

            appendIndentSpaces(buf, indent);
            buf.append("residueAtomName=\"");
            for (int i = 0; i < atomCount; ++i) {
                MolAtom a = mol.getAtom(i);
                int residueAtomId = a.getResidueAtomId();
                if (i > 0) {
                    buf.append(' ');
                }
                if (residueAtomId != 0) {
                    String residueAtomName = ResidueInfo.atomNameOf(a.getResidueType(), residueAtomId);
                    if (residueAtomName == null)
                        residueAtomName = String.valueOf(residueAtomId);
                    buf.append(residueAtomName);
                } else {
                    buf.append('0');
                }
            }
            buf.append('"');
        }
        if (map) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvMap=\"");
            for (int i = 0; i < atomCount; ++i) {
                int atomMap = mol.getAtom(i).getAtomMap();
                if (i > 0) buf.append(' ');
                buf.append(atomMap);
            }
            buf.append('"');
        }
        if (reactionStereo) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("reactionStereo=\"");
            for (int i = 0; i < atomCount; ++i) {
                int rs = mol.getAtom(i).getReactionStereo();
                if (i > 0) buf.append(' ');
                buf.append(reactionStereoName(rs));
            }
            buf.append('"');
        }
        if (stereoGroup) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvStereoGroup=\"");
            for (int i = 0; i < atomCount; ++i) {
                if (i > 0) buf.append(' ');
                buf.append(stereoGroupName(mol.getAtom(i)));
            }
            buf.append('"');
        }
        if (radical) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("radical=\"");
            for (int i = 0; i < atomCount; ++i) {
                if (i > 0) buf.append(' ');
                buf.append(radicalName(mol.getAtom(i)));
            }
            buf.append('"');
        }
        if (rgroupRef) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("rgroupRef=\"");
            for (int i = 0; i < atomCount; ++i) {
                if (i > 0) buf.append(' ');
                buf.append(rgroupRefValue(mol.getAtom(i)));
            }
            buf.append('"');
        }
        if (sgroupRef) {
            Molecule parentMolecule = sgroup != null ? sgroup.getParentMolecule() : (Molecule) mol;
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("sgroupRef=\"");
            for (int i = 0; i < atomCount; ++i) {
                MolAtom a = mol.getAtom(i);
                if (i > 0) buf.append(' ');

                // At top level every atom gets its Sgroup's sg number or 0; inside an Sgroup,
                // atoms of that same Sgroup also get 0.
                if (sgroup == null) {
                    buf.append(sgroupRefValue(parentMolecule.findSgroupOf(a), parentMolecule));
                } else {
                    Sgroup atomSgroup = sgroup.getParentMolecule().findSgroupOf(a);
                    if (atomSgroup != null && atomSgroup != sgroup) {
                        buf.append(sgroupRefValue(atomSgroup, parentMolecule));
                    } else {
                        buf.append('0');
                    }
                }
            }
            buf.append('"');
        }
        if (attachmentPoint) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("attachmentPoint=\"");
            for (int i = 0; i < atomCount; ++i) {
                if (i > 0) buf.append(' ');
                buf.append(attachmentValue(mol.getAtom(i)));
            }
            buf.append('"');
        }
        if (queryProps) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvQueryProps=\"");
            for (int i = 0; i < atomCount; ++i) {
                if (i > 0) buf.append(' ');
                buf.append(queryPropsValue(mol.getAtom(i)));
            }
            buf.append('"');
        }

        if (alias) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvAlias=\"");
            for (int i = 0; i < atomCount; ++i) {
                if (i > 0) buf.append(' ');
                // Array tokens are escaped with html=true, whereas the single-atom attributes pass
                // false and go through writeEscapedAttr.
                buf.append(aliasValue(mol.getAtom(i), true));
            }
            buf.append('"');
        }
        if (extraLabel) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvExtraLabel=\"");
            for (int i = 0; i < atomCount; ++i) {
                if (i > 0) buf.append(' ');
                buf.append(extraLabelValue(mol.getAtom(i), true));
            }
            buf.append('"');
        }
        if (pseudo) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvPseudo=\"");
            for (int i = 0; i < atomCount; ++i) {
                if (i > 0) buf.append(' ');
                buf.append(pseudoValue(mol.getAtom(i), true));
            }
            buf.append('"');
        }
        if (setSeq) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvSetSeq=\"");
            for (int i = 0; i < atomCount; ++i) {
                if (i > 0) buf.append(' ');
                buf.append(mol.getAtom(i).getSetSeq());
            }
            buf.append('"');
        }
        if (repetition) {
            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvLinkNodeRep=\"");
            for (int i = 0; i < atomCount; ++i) {
                MolAtom a = mol.getAtom(i);
                if (i > 0) buf.append(' ');
                buf.append(linkNodeRepValue(a));
            }
            buf.append('"');

            buf.append('\n');
            appendIndentSpaces(buf, indent);
            buf.append("mrvLinkNodeOut=\"");
            for (int i = 0; i < atomCount; ++i) {
                MolAtom a = mol.getAtom(i);
                if (i > 0) buf.append(' ');
                buf.append(linkNodeOutValue(a, ids));
            }
            buf.append('"');
        }
    }

    /**
     * Lists, comma-separated, the ids of the neighbours at the atom's up to two outer-link
     * positions, each an index into the atom's ligands; a position of -1 or not below the bond
     * count is skipped, and '-' stands for no links. Ids come from the ids table through
     * getAtomId.
     */
    private static String linkNodeOutValue(MolAtom a, Hashtable ids) {
        StringBuffer buf = new StringBuffer();

        int nLinks = 0;
        for (int j = 0; j < 2; ++j) {
            final int pos = a.getLinkNodeOuterAtom(j);
            if (pos == -1 || pos >= a.getBondCount()) {
                continue;
            }
            MolAtom outLig = (MolAtom)a.getLigand(pos);
            String outId = getAtomId(outLig, ids);
            if (nLinks > 0) buf.append(",");
            buf.append(outId);
            ++nLinks;
        }

        if (nLinks == 0) {
            buf.append("-");
        }

        return buf.toString();
    }

    /**
     * 1 and 2 map to Inv and Ret; any other value, 0 included, gives the placeholder 0.
     */
    private static String reactionStereoName(int reactionStereo) {
        if (reactionStereo == 1) {
            return "Inv";
        }
        else if (reactionStereo == 2) {
            return "Ret";
        }
        else {
            return "0";
        }
    }

    /**
     * Type 1 gives abs, type 3 gives and plus the group number, type 2 gives or plus the group
     * number, e.g. and1 or or2; any other type gives 0.
     */
    private static String stereoGroupName(MolAtom a) {
        final int t = a.getStereoGroupType();
        if (t == 1) {
            return "abs";
        }
        else if (t == 3) {
            return "and" + a.getStereoGroupNumber();
        }
        else if (t == 2) {
            return "or" + a.getStereoGroupNumber();
        }
        else {
            return "0";
        }
    }

    /**
     * Listed radical codes map to names; any other value, 0 included, is written as its decimal
     * number.
     */
    private static String radicalName(MolAtom a) {
        int r = a.getRadical();
        if (r == 1) {
            return "monovalent";
        }
        else if (r == 2) {
            return "divalent";
        }
        else if (r == 6) {
            return "divalent1";
        }
        else if (r == 10) {
            return "divalent3";
        }
        else if (r == 3) {
            return "trivalent";
        }
        else if (r == 7) {
            return "trivalent2";
        }
        else if (r == 11) {
            return "trivalent4";
        }
        else {
            return String.valueOf(r);
        }
    }

    /**
     * Atoms whose atno is not 115 give 0, which keeps the rgroupRef array aligned with atom
     * indices.
     */
    private static String rgroupRefValue(MolAtom a) {
        if (a.getAtno() == 115) {
            return String.valueOf(a.getRgroup());
        } else {
            return "0";
        }
    }

    /**
     * Returns sg plus the 1-based index of the Sgroup in parentMolecule, matching the id
     * writeSgroup gives its element; a null Sgroup gives 0.
     */
    private static String sgroupRefValue(Sgroup sgroup, Molecule parentMolecule) {
        if (sgroup != null) {
            int sgroupId = parentMolecule.indexOf(sgroup);
            return "sg" + (sgroupId + 1);
        } else {
            return "0";
        }
    }

    /**
     * Value 3 is written as both; any other value as its number, 0 included.
     */
    private static String attachmentValue(MolAtom a) {
        final int attach = a.getAttach();
        if (attach == 3) {
            return "both";
        } else {
            return String.valueOf(attach);
        }
    }

    /**
     * Builds the query token: an optional list or class prefix ending in ':', then ';'-separated
     * properties in the fixed letter order H, X, v, R, r, a, s, u, h, D, then rb, then str: with
     * the query string. Example: an atno-110 atom listing symbols C and N with H property 1 gives
     * "L,C,N:H1". A non-query atom, or a query atom with nothing to write, gives 0.
     */
    private static String queryPropsValue(MolAtom a) {
        int sep;
        if (a.isQuery()) {
            StringBuffer buf = new StringBuffer();
            boolean written = false;
            Integer prop;

            final int atno = a.getAtno();
            if (atno == 110 || atno == 238) {
                buf.append("L");
                int[] list = a.getList();
                if (list != null) {
                    for (int i = 0; i < list.length; ++i) {
                        // atno 110 separates list symbols with ',', atno 238 with '!', so 238 over
                        // O and S gives "L!O!S:".
                        buf.append((atno == 110) ? ',' : '!');
                        buf.append(MolAtom.symbolOf(list[i]));
                    }
                }
                buf.append(':');
                written = true;
            }
            else if (atno == 112) {
                buf.append("A:");
                written = true;
            }
            else if (atno == 113) {
                buf.append("Q:");
                written = true;
            }

            String chargeAll = "HXvRrasuhD";
            // sep is 0 until the first property is written, so the prefix's ':' is followed
            // directly by a property without ';'.
            sep = 0;
            for (int i = 0; i < chargeAll.length(); ++i) {
                String c = chargeAll.substring(i, i + 1);
                prop = (Integer)a.getQProp(c);
                if (prop != null) {
                    if (sep != 0) buf.append(';');
                    int val = prop.intValue();
                    buf.append(c);
                    // For the s property, -2 is written as '*'; rb below does the same.
                    if (c.equals("s") && val == -2) {
                        buf.append('*');
                    } else {
                        buf.append(val);
                    }
                    sep = 1;
                    written = true;
                }
            }

            prop = (Integer) a.getQProp("rb");
            if (prop != null) {
                if (sep != 0) buf.append(';');
                buf.append("rb");
                int val = prop.intValue();
                if (val == -2) {
                    buf.append('*');
                } else {
                    buf.append(val);
                }
                sep = 1;
                written = true;
            }

            String query = a.getQuerystr();
            if (query != null) {
                if (sep != 0) buf.append(';');
                buf.append("str:").append(query);
                written = true;
            }

            // written stays false only when no prefix, property or query string was added; the
            // placeholder 0 then keeps the token non-empty.
            if (written) {
                return buf.toString();
            } else {
                return "0";
            }
        } else {
            return "0";
        }
    }

    private static String aliasValue(MolAtom a, boolean html) {
        return escapedValue(a.getAliasstr(), html);
    }

    /**
     * "0" and "." are the placeholders for a missing and an empty value, so a value that is
     * literally "0" or "." is written as the character reference &#48; or &#46; to keep the two
     * apart.
     */
    private static String escapedValue(String value, boolean html) {
        if (value == null) {
            return "0";
        } else if (value.equals("0")) {
            return "&#48;";
        } else if (value.equals("")) {
            return ".";
        } else if (value.equals(".")) {
            return "&#46;";
        } else {
            StringBuffer buf = new StringBuffer();
            appendEscapedString(buf, value, html);
            return buf.toString();
        }
    }

    private static String extraLabelValue(MolAtom a, boolean html) {
        return escapedValue(a.getExtraLabel(), html);
    }

    /**
     * Applies the same placeholder and escaping rules as escapedValue to the symbol of an atno-117
     * atom; other atoms give 0.
     */
    private static String pseudoValue(MolAtom a, boolean html) {
        String sym = a.getAtno() == 117 ? a.getSymbol() : null;
        if (sym == null) {
            return "0";
        } else if (sym.equals("0")) {
            return "&#48;";
        } else if (sym.equals("")) {
            return ".";
        } else if (sym.equals(".")) {
            return "&#46;";
        } else {
            StringBuffer buf = new StringBuffer();
            appendEscapedString(buf, sym, html);
            return buf.toString();
        }
    }

    /**
     * The minimum is written only when it differs from 1, e.g. min 1 and max 3 give "3", min 2 and
     * max 4 give "2-4".
     */
    private static String linkNodeRepValue(MolAtom a) {
        StringBuffer buf = new StringBuffer();
        final int minRep = a.getMinRepetitions();
        if (minRep != 1) {
            buf.append(minRep).append('-');
        }
        buf.append(a.getMaxRepetitions());
        return buf.toString();
    }

    /**
     * queryType is always written; a QueryBond also gets mrvQueryProps, which is str: plus its
     * query string, or 0 when there is none.
     */
    protected void writeBondExtension0(StringBuffer buf, int indent, MolBond b, String bondTypeName) {
        writeAttr(buf, "queryType", bondTypeName, indent);
        if (b instanceof QueryBond) {
            writeAttr(buf, "mrvQueryProps", bondQueryPropsValue(b), indent);
        }
    }

    private static String bondQueryPropsValue(MolBond b) {
        String query = b.getQuerystr();

        if (query != null) {
            StringBuffer buf = new StringBuffer();
            buf.append("str:").append(query);
            return buf.toString();
        } else {
            return "0";
        }
    }

    protected void writeBondExtension1(StringBuffer buf, MolBond b) {
        final int bflags = b.getFlags();

        // Bits 0x600 of the bond flags hold the topology: 512 is written as ring, any other
        // nonzero value as chain. Example: flags 0x1A00 give 0x200 = 512, so topology="ring".
        int ringBits = bflags & 0x600;
        if (ringBits != 0) {
            writeAttr(buf, "topology", (ringBits == 512) ? "ring" : "chain");
        }

        // The set number is the six bits starting at bit 11; flags 0x1A00 give 0x1A00 >>> 11 = 3,
        // written as mrvSetSeq="3".
        int setSeq = (bflags >>> 11) & 0x3f;
        if (setSeq != 0) {
            writeAttr(buf, "mrvSetSeq", String.valueOf(setSeq));
        }
    }

    /**
     * Returns the 0-based slot of mol inside structure, or -1 if absent, comparing references, not
     * contents. A reaction numbers its molecules list by list in REACTION_LIST_IDS order; an
     * RgMolecule numbers its root first, one slot for a plain root or all slots of a reaction
     * root, then every R-group member group by group; any other graph has only slot 0, itself.
     * Example: a plain root with R-groups of 2 and 1 members gives root 0 and members 1, 2, 3.
     */
    protected static int getMoleculeId(MoleculeGraph structure, MoleculeGraph mol) {
        int i = 0;
        if (structure instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule)structure;
            for (int j = 0; j < REACTION_LIST_IDS.length; ++j) {
                int structureList = REACTION_LIST_IDS[j];
                int m = rxn.getStructureCount(structureList);
                // i advances once per structure across all lists, so numbering continues where the
                // previous list stopped.
                for (int k = 0; k < m; ++k, ++i) {
                    if (rxn.getStructure(structureList, k) == mol)
                        return i;
                }
            }
        }
        else if (structure instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)structure;
            Molecule base = rgmol.getRoot();
            if (base == mol)
                return i;
            else if (base instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule)base;
                int id = getMoleculeId(base, mol);
                if (id >= 0)
                    return id;
                // A reaction root that does not hold mol takes as many slots as countMolecules
                // gives it, so members start after them.
                i += countMolecules(rxn);
            }
            else
                ++i;
            for (int j = 0; j < rgmol.getRgroupCount(); ++j) {
                for (int k = 0; k < rgmol.getRgroupMemberCount(j); ++k, ++i) {
                    if (rgmol.getRgroupMember(j, k) == mol)
                        return i;
                }
            }
        }
        else {
            if (structure == mol)
                return 0;
        }
        return -1;
    }

    /**
     * Counts the molecule slots as getMoleculeId numbers them: reaction molecules, R-group members,
     * and one slot for a plain molecule or the plain root of an RgMolecule.
     */
    protected static int countMolecules(MoleculeGraph mol) {
        int nMolecules = 0;

        if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule)mol;
            for (int z = 0; z < REACTION_LIST_IDS.length; ++z) {
                nMolecules += rxn.getStructureCount(REACTION_LIST_IDS[z]);
            }
        }
        else if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            Molecule base = rgmol.getRoot();
            if (base instanceof RxnMolecule) {
                nMolecules += countMolecules(base);
            }
            else {
                ++nMolecules;
            }
            for (int z = 0; z < rgmol.getRgroupCount(); ++z) {
                nMolecules += rgmol.getRgroupMemberCount(z);
            }
        }
        else {
            // Any other graph counts as one slot, matching the single slot 0 getMoleculeId gives
            // it.
            nMolecules = 1;
        }

        return nMolecules;
    }

    protected Molecule expandBeforeWrite(Molecule mol) {
        return null;
    }

    /**
     * Names the molecule id attribute molID, the same attribute name writeSgroup writes.
     */
    protected String getMolIDString() {
        return "molID";
    }
}
