/*
 * Reads MRV input into an MDocument. readDocument skips ahead to the first molecule, reaction or
 * MDocument element. A bare molecule or reaction is read through the inherited CML readers into
 * the document's main molecule graph. An MDocument is walked by readObjects, which builds chemical
 * structures, a molecule movie and graphics; readPoints queues atom-set point references in
 * pendingAtomRefs, and attachAtomSets resolves them only after all structures are in the document.
 * References take the form "m<k>.a<j>", one-based, and findMol counts molecules across every
 * structure, reaction list and R-group member to resolve them.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * MRV molecule import.
 */
public class MrvImport extends CmlImport implements MDocumentImportIface {
    /**
     * Set by readDocument when it enters an MDocument; it is not cleared in this class, so every
     * later skipToNext on this importer scans raw lines for the closing MDocument tag instead of
     * delegating to the parent.
     */
    private boolean inMDocument = false;
    /**
     * Attribute map for the graphic being read, shared by readGraphic and readPoints. It is
     * cleared at the start of each graphic, filled from the start tag, then extended by Field
     * elements.
     */
    private Properties fieldAttributes = new Properties();
    /**
     * Flat list of pairs: an even index holds an MAtomSetPoint and the next index holds its raw
     * atomRefs string. It is null until the first such point is read and is reset to null at the
     * start of readObjects.
     */
    private Vector pendingAtomRefs;

    public MrvImport() {
	super();
    }

    /**
     * @see beldetia.marvin.util.MDocumentImportIface
     */
    public MDocument readDocument(MDocument doc) throws IOException {
    	String tag = null;
	
    	// Skips everything before the first molecule, reaction or MDocument tag; the loop also
    	// ends with a null tag when the input is exhausted.
    	while (true) {
    		tag = readTag();
    		if (tag==null) break;
            if (tag.equals("molecule") ||
                tag.equals("reaction") ||
                tag.equals("MDocument")) {
                // a closing tag that is not an empty element ends the input
                if (isClosing() && !isOpen()) return null;
                break;
            }
    		// Only an opening tag has content to skip; a stray closing tag is simply passed over.
    		if (!isClosing()) skipToEndTag(tag);
    	}

    	// A caller's document is reused and cleared, so its previous contents are lost even if
    	// nothing is found afterwards.
    	if (doc == null) {
    	    doc = new MDocument(new Molecule());
    	} else {
    	    doc.clear();
    	}
	
    	// The color lists are attributes of the MDocument start tag just read, so they must be
    	// taken here, before readObjects advances to another tag.
    	if (tag != null && tag.equals("MDocument")) {
    	    // read atom set RGB list
    	    int[][] rgbList = readRgbMap("atomSetRGB");
    	    if (rgbList != null) {
        		// Row 0 holds set IDs and row 1 the matching colors, index by index.
        		for (int i=0; i < rgbList[0].length; i++) {
        		    doc.setAtomSetRGB(rgbList[0][i], rgbList[1][i]);
        		}
    	    }
    	    // read bond set RGB list
    	    rgbList = readRgbMap("bondSetRGB");
    	    if (rgbList != null) {
        		for (int i=0; i < rgbList[0].length; i++) {
        		    doc.setBondSetRGB(rgbList[0][i], rgbList[1][i]);
        		}
    	    }
        }
        Molecule mol = (Molecule)doc.getMainMoleculeGraph();
	
    	// The end of the start tag becomes the document's start position.
    	long moloffset = getEndOffset();
        if (tag != null && tag.equals("molecule")) {
    	    // A reaction graph is replaced by a plain Molecule for a bare molecule element; any
    	    // other Molecule, including an RgMolecule, is reused.
    	    if (mol instanceof RxnMolecule) {
	    		mol = new Molecule();
	    		doc.setMainMoleculeGraph(mol);
    	    }
    	    mol.clearForImport("cml");
    	    doc.setInputFormat("cml");
    	    doc.setStartPosition(moloffset);
    	    readMol0(mol);
    	    doc.setEndPosition(getEndOffset());
        } else if (tag != null && tag.equals("reaction")) {
    	    RxnMolecule rxn = null;
	    
    	    // An existing reaction is reused directly or as the root of an R-group molecule; an
    	    // R-group molecule with a non-reaction root gets a new reaction as root and stays the
    	    // main graph.
    	    if (mol instanceof RxnMolecule) {
        		rxn = (RxnMolecule)mol;
    	    } else if (mol instanceof RgMolecule) {
        		RgMolecule rgmol = (RgMolecule)mol;
        		Molecule root = rgmol.getRoot();
        		if (root instanceof RxnMolecule) {
        		    rxn = (RxnMolecule)root;
        		} else {
        		    rgmol.setRoot(rxn = new RxnMolecule());
        		}
    	    }
    	    // Any other main graph is replaced by a new reaction.
    	    if (rxn == null) {
        		rxn = new RxnMolecule();
        		doc.setMainMoleculeGraph(rxn);
    	    }
    	    rxn.clearForImport("cml");
    	    doc.setInputFormat("cml");
    	    doc.setStartPosition(moloffset);
    	    readReaction(rxn);
    	    doc.setEndPosition(getEndOffset());
        } else if (tag != null && tag.equals("MDocument")) {
    	    // From here on, skipToNext uses line scanning for the closing MDocument tag.
    	    inMDocument = true;
    	    doc.setInputFormat("mrv");
    	    doc.setStartPosition(moloffset);
    	    readObjects(doc);
    	    doc.setEndPosition(getEndOffset());
        } else {
    	    // nothing to read: init mainMoleculeGraph and return null
    	    mol.clearForImport("cml");
    	    // Start and end positions are both set to the same offset, so the cleared result spans
    	    // no input.
    	    mol.setStartPosition(moloffset);
    	    mol.setEndPosition(moloffset);
    	    doc.setInputFormat("cml");
    	    doc.setStartPosition(moloffset);
    	    doc.setEndPosition(moloffset);
        
    	    return null;
        }
        ((Molecule)doc.getMainMoleculeGraph()).setGUIContracted(false);
        return doc;
    }

    /**
     * Reads the children of MDocument until its closing tag. Only the first MChemicalStruct may
     * reuse the document's existing main graph; the first structure that yields a molecule becomes
     * the main graph and the first movie becomes the document's movie. All other objects are
     * appended in input order, and unknown elements are skipped.
     */
    private void readObjects(MDocument doc) throws IOException {
        boolean mainFound = false; // main molecule has already been found
        boolean movieFound = false; // movie has already been found
        // Drops references left over from an earlier read on this importer.
        pendingAtomRefs=null;

        String tag;
        // Counts MChemicalStruct elements so that only the first can be handed the existing main
        // graph.
        int numberOfStrct = 0;

        while ((tag = readTag()) != null) {
            MObject obj1 = null;
            Molecule mol = null;
            MMoleculeMovie movie = null;

            if (tag.equals("MDocument")) {
                // An opening MDocument tag nested inside the document raises an IOException.
                if (!isClosing()) throw new IOException("unexpected end of file");
                // Resolves references only now, when every structure they can name has been added.
                if (pendingAtomRefs != null) attachAtomSets(doc);
                return;
            } else if (tag.equals("propertyList")) {
                readPropertyList(doc.properties());
            } else if (tag.equals("MChemicalStruct")) {

                MoleculeGraph mainmol;
                if (numberOfStrct==0) {
                    mainmol = doc.getMainMoleculeGraph();
                } else {
                    mainmol = null;
                }

                // Only a Molecule can be refilled; otherwise readChemicalStruct builds a new
                // graph.
                if (!(mainmol instanceof Molecule)) mainmol = null;
                numberOfStrct++;

                // The result is null when the element held no molecule or reaction; a null obj1 is
                // then ignored below.
                MChemicalStruct strct = readChemicalStruct((Molecule)mainmol);
                obj1 = strct;
                if (obj1 != null) {
                    mol = (Molecule)((MChemicalStruct)obj1).getMoleculeGraph();
                }
            } else if (tag.equals("MMoleculeMovie")) {
                movie = readMoleculeMovie();
                obj1 = movie;
            } else if (tag.equals("MPolyline")) {
                obj1 = new MPolyline();
                readGraphic(obj1, tag);
            } else if (tag.equals("MEFlow")) {
                obj1 = new MEFlow();
                readGraphic(obj1, tag);
            } else if (tag.equals("MRectangle")) {
                obj1 = new MRectangle();
                readGraphic(obj1, tag);
            } else if (tag.equals("MTextBox")) {
                obj1 = new MTextBox();
                readGraphic(obj1, tag);
            } else {
                if (!isClosing()) skipToEndTag(tag);
            }
            if (obj1 == null) {
		// do nothing
            } else if (mol != null && !mainFound) {
                doc.setMainMoleculeGraph(mol);
                doc.moveMainMoleculeGraphToFront();
                mainFound = true;
            } else if (movie != null && !movieFound) {
                doc.setMoleculeMovie(movie);
                doc.moveMoleculeMovieToFront();
                movieFound = true;
            } else {
                doc.addObject(obj1);
            }
        }
        // Reached when the input ends without a closing MDocument tag; references are still
        // resolved and the method returns normally.
        if (pendingAtomRefs != null) attachAtomSets(doc);
    }

    /**
     * Attaches references of <code>MAtomSetPoint</code> objects to atoms.
     * The references are determined on the basis of atom identifiers.
     * This routine is invoked when the <code>MDocument</code> object is fully
     * read.
     */
    private void attachAtomSets(MDocument doc) throws IOException {
        // Steps over the list two entries at a time, taking each point together with its reference
        // string.
        for (int i=0; i < pendingAtomRefs.size(); i+=2) {
            MAtomSetPoint point = (MAtomSetPoint)pendingAtomRefs.elementAt(i);
            String refs = (String)pendingAtomRefs.elementAt(i+1);
            
            // References are whitespace-separated and each is split on '.'; for example "m2.a5"
            // becomes findAtom(doc, "m2", "a5"), which is atom 5 of the second counted molecule.
            StringTokenizer st = new StringTokenizer(refs);
            int n = st.countTokens();
            MolAtom[] atoms = new MolAtom[n];
            for (int j=0; j < n; j++) {
                String s = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(s,".");
                if ((atoms[j]=findAtom(doc, st2.nextToken(), st2.nextToken())) == null) {
                    // A single unresolved atom aborts the whole import.
                    throw new IOException("cannot find atom \"" + s + "\"");
                }
            }
            
            point.setAtoms(atoms);
        }
    }

    /**
     * Converts one-based references to zero-based indices: "m2" and "a5" give molno 1 and atomno
     * 4. A non-numeric suffix makes parseInt throw NumberFormatException instead of IOException.
     */
    private MolAtom findAtom(MDocument doc, String molref, String atomref) throws IOException {
        int molno, atomno;
        
        if (!molref.startsWith("m")) throw new IOException("molecule reference " + molref +
                " does not start with character `m'");
        if (!atomref.startsWith("a")) throw new IOException("atom reference " + atomref +
                " does not start with character `a'");
        
        molno = Integer.parseInt(molref.substring(1));
        atomno = Integer.parseInt(atomref.substring(1));
        if (molno < 1 || atomno < 1) throw new IOException("molecule or atom number less than 1");
        --molno; --atomno;
        MoleculeGraph mg = findMol(doc, molno);
        // Returns null when findMol finds no molecule at that position.
        return mg == null ? null : mg.getAtom(atomno);
    }

    /**
     * Reads one MChemicalStruct up to its closing tag. rxnmol is the graph that may be refilled,
     * or null. Only the first molecule or reaction element builds the struct, and a following
     * Rgroup element wraps the result in an R-group molecule.
     */
    private MChemicalStruct readChemicalStruct(Molecule rxnmol) throws IOException {
        MChemicalStruct mcs = null;
        String tag;
        Molecule rgmol = null;
        readingLoop:
        while ((tag = readTag()) != null) {
            if (tag.equals("MChemicalStruct") && isClosing()) {
                break readingLoop;
            } else if (tag.equals("molecule")) {
                if (rgmol == null) {
                        // The given graph is refilled for a molecule element unless it is null or
                        // a reaction; in those cases a new Molecule is used.
                        if (rxnmol == null || (rxnmol instanceof RxnMolecule)) rgmol = new Molecule();
                        else rgmol = rxnmol;
                        rgmol.clearForImport("mrv");
                        readMol0(rgmol);
                        mcs = new MChemicalStruct(rgmol);
                }
            } else if (tag.equals("reaction")) {
                if (rgmol == null) {
                    RxnMolecule rxn;
                    // Picks the reaction to fill: a new one, the given reaction, or the root of a
                    // given R-group molecule (a new root if the existing root is not a reaction).
                    // In each case the struct wraps the reaction itself.
                    if (rxnmol==null) {
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                    } else if (rxnmol instanceof RxnMolecule) {
                        rxn = (RxnMolecule)rxnmol;
                        rxn.clearForImport("mrv");
                    } else if (rxnmol instanceof RgMolecule) {
                        RgMolecule rgroup = (RgMolecule)rxnmol;
                        if (rgroup.getRoot() instanceof RxnMolecule) {
                            rxn = (RxnMolecule)rgroup.getRoot();
                        } else {
                            rxn = new RxnMolecule();
                            rgroup.setRoot(rxn);
                        }
                        // Clears the R-group wrapper, which also holds the reaction root, rather
                        // than the reaction alone.
                        rgroup.clearForImport("mrv");
                    } else {
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                    }
                    
                    readReaction(rxn);
                    rgmol = rxn;
                    mcs = new MChemicalStruct(rxn);
                }
            } else if (tag.equals("Rgroup")) {
                // An Rgroup must come after the structure it decorates.
                if (mcs == null) {
                    throw new IOException("<molecule> or <reaction> tag must precede <Rgroup>");
                }
                // readRgroup may return a new struct wrapping an RgMolecule, so both mcs and rgmol
                // are refreshed.
                mcs = readRgroup(mcs);
                rgmol = (Molecule)mcs.getMoleculeGraph();
            } else {
                if (!isClosing()) skipToEndTag(tag);
            }
        }
        // A null tag means the input ended before the closing MChemicalStruct tag.
        if (tag == null) {
            throw new IOException("unexpected end of file");
        }
        return mcs;
    }

    /**
     * Collects one frame per MChemicalStruct, in input order, each read into a fresh graph by
     * passing null; a movie with no structures yields an empty frame array.
     */
    private MMoleculeMovie readMoleculeMovie() throws IOException {
        Vector frames = new Vector();
        String tag;
        
        readingLoop:
        while ((tag = readTag()) != null) {
            if (tag.equals("MMoleculeMovie") && isClosing()) {
                break readingLoop;
            } else if (tag.equals("MChemicalStruct")) {
                MChemicalStruct strct = readChemicalStruct(null);
                if (strct != null) frames.addElement(strct.getMoleculeGraph());
            } else {
                if (!isClosing()) skipToEndTag(tag);
            }
        }
        if (tag == null) throw new IOException("unexpected end of file");
        Molecule[] frames_array = new Molecule[frames.size()];
        frames.copyInto(frames_array);
        return new MMoleculeMovie(frames_array);
    }

    /**
     * Adds one R-group to the struct's graph. The first Rgroup wraps the existing graph as the
     * root of a new RgMolecule in a new struct; later Rgroups find the RgMolecule and add to it.
     */
    private MChemicalStruct readRgroup(MChemicalStruct mcs) throws IOException {
        String tag;
        Molecule rgmain = (Molecule)mcs.getMoleculeGraph();
        RgMolecule rgmol;
        if (rgmain instanceof RgMolecule) {
            rgmol = (RgMolecule)rgmain;
        } else {
            rgmol = new RgMolecule();
            rgmol.clearForImport("mrv");
            rgmol.setRoot(rgmain);
            mcs = new MChemicalStruct(rgmol);
        }

        int rgid;
        // All Rgroup attributes are read from the start tag before the loop advances. A missing
        // rgroupID makes parseInt(null) throw NumberFormatException, which is reported as ID
        // "null".
        String str = getDecodedAttribute("rgroupID");
        try {
            rgid = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new IOException("Rgroup ID \"" + str + "\" is not an integer");
        }
        
        String thenR = getDecodedAttribute("thenR");
        String restH = getDecodedAttribute("restH");
        String rlogicRange = getDecodedAttribute("rlogicRange");
        
        readingLoop:
        while ((tag = readTag()) != null) {
            if (tag.equals("Rgroup") && isClosing()) {
                break readingLoop;
            } else if (tag.equals("molecule")) {
                Molecule rgfrag = new Molecule();
                rgfrag.clearForImport("cml");
                readMol0(rgfrag);
                // Each molecule child is one member of the group, and the group's logic is set
                // again with the same values after every member.
                rgmol.addRgroup(rgid, rgfrag);
                setRlogic(rgmol, rgid, thenR, restH, rlogicRange);
            } else {
                if (!isClosing()) skipToEndTag(tag);
            }
        }
        if (tag == null) {
            throw new IOException("unexpected end of file");
        }
        return mcs;
    }
    
    /**
     * Packs the R-logic word: bits 0 to 5 hold the group ID, bits 6 to 11 the thenR group, and bit
     * 12 (4096) the restH flag. For example, rgid 1, thenR "2" and restH "on" give 1 | 128 | 4096
     * = 4225.
     */
    private static void setRlogic(RgMolecule rgmol, int rgid,
                                 String thenR, String restH,
                                 String rlogicRange) throws IOException {
        rgid &= 0x3f;
        
        int rlogic = 0;
        int rc = 0;
        // A missing thenR counts as 0; a non-integer value is an error.
        if (thenR != null) {
            try {
                rc = Integer.parseInt(thenR);
            } catch (NumberFormatException e) {
                throw new IOException("invalid thenR value");
            }
        }
        rc &= 0x3f;
        rlogic |= (rc << 6);

        int rh = 0;
        // Only "on", "1" or "true", matched case-sensitively, set the flag.
        if (restH != null &&
            (restH.equals("on") || restH.equals("1") || restH.equals("true"))) {
            rh = 4096;
        }
        rlogic |= rh;
        rlogic |= rgid;
        int index = rgmol.findRgroupIndex(rgid);
        rgmol.setRlogic(index, rlogic);
        if (rlogicRange != null) rgmol.setRlogicRange(index, rlogicRange);
    }

    /**
     * Tag attributes are copied first and Field values are added into the same map by readPoints,
     * so a Field overrides a tag attribute of the same name. Every entry is then applied, and an
     * IllegalArgumentException from setAttribute is reported as an IOException.
     */
    private void readGraphic(MObject obj, String tag) throws IOException {
        fieldAttributes.clear();
        copyAttributes(fieldAttributes);
        MPoint[] points = readPoints(tag);
        
        Enumeration keys = fieldAttributes.keys();
        try {
            while (keys.hasMoreElements()) {
                String name = (String)keys.nextElement();
                obj.setAttribute(name,fieldAttributes.getProperty(name));
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex.getMessage());
        }
        
        // The points read are set only when obj is an MPolyline.
        if (obj instanceof MPolyline) {
            ((MPolyline)obj).setPoints(points);
        }

    }
    
    /**
     * Reads point children until the element named endTag. An MAtomSetPoint starts with no atoms
     * and is queued with its reference string for attachAtomSets. Field elements go into
     * fieldAttributes, and other tags are passed over.
     */
    private MPoint[] readPoints(String endTag) throws IOException {
        String tag;
        Vector pointVector = new Vector();
        readingLoop:
        while ((tag = readTag()) != null) {
            if (tag.equals("MAtomSetPoint")) {
        	String atomRefs = getDecodedAttribute("atomRefs");
            	MAtomSetPoint point = new MAtomSetPoint();
            	pointVector.addElement(point);
            	if (pendingAtomRefs==null) {
                    pendingAtomRefs = new Vector();
            	}
            	pendingAtomRefs.addElement(point);
            	pendingAtomRefs.addElement(atomRefs);
            } else if (tag.equals("MPoint")) {
                String xStr = getDecodedAttribute("x");
                String yStr = getDecodedAttribute("y");
                String zStr = getDecodedAttribute("z");
                // don't complain about possibly invalid parameters
                double x = 0, y = 0, z = 0;
                try {
                    if (xStr != null) x = Double.valueOf(xStr).doubleValue();
                    if (yStr != null) y = Double.valueOf(yStr).doubleValue();
                    if (zStr != null) z = Double.valueOf(zStr).doubleValue();
                } catch (NumberFormatException ex) {}
                pointVector.addElement(new MPoint(x,y,z));
            } else if (tag.equals("Field")) {
        	String name = getDecodedAttribute("name");
            	String value = readText();
            	fieldAttributes.put(name,value);
            	// A Field must contain only text followed directly by its closing tag.
            	String endFieldTag = readTag();
            	if (endFieldTag == null ||
                        !endFieldTag.equals("Field") || !isClosing()) {
                    throw new IOException("</Field> expected, " + endFieldTag + " found");
            	}
            } else if (tag.equals(endTag)) break readingLoop;
        }
        if (tag == null) {
        	throw new IOException("unexpected end of file");
        }
        // An opening tag with the same name as endTag ends the loop too, and it is rejected here.
        if (isClosing()) {
        	MPoint[] terminalPoints = new MPoint[pointVector.size()];
        	pointVector.copyInto(terminalPoints);
        	return terminalPoints;
        } else {
        	throw new IOException("nesting is not allowed");
        }
    }

    /**
     * @see beldetia.marvin.util.MDocumentImportIface
     */
    public boolean skipToNext() {
    	// In MDocument mode it reads raw lines until one contains the closing MDocument tag in any
    	// letter case and returns true; end of input or an IOException returns false.
    	if (inMDocument) {
    	    try {
        		while (true) {
        		    String line = input.readLine();
        		    if (line==null) break;
        		    line = line.trim();
        		    String lc = line.toLowerCase();
        		    if (lc.indexOf("</MDocument>".toLowerCase()) >= 0) return true;
        		}
    	    } catch (IOException ex) {
    	    }
    	} else return super.skipToNext();
    	return false;
    }
    
    /**
     * @see beldetia.marvin.util.MDocumentImportIface
     */
    public MolInputStream getMolInputStream() {
	// Throws ClassCastException if the input is not a MolInputStream.
	return (MolInputStream)input;
    }

    /**
     * Reads a property of <code>MDocument</code> specifying IDs and colors
     * of atom or bond sets. Format is "id:#rrggbb, id2:#rrggbb, ...".
     */
    private int[][] readRgbMap(String attrname) throws IOException {
    	// For example "1:#ff0000, 2:#00ff00" gives IDs {1, 2} and colors {0xff0000, 0x00ff00};
    	// commas and whitespace separate entries. An empty value gives arrays of length 0, and a
    	// missing attribute gives null.
    	String rgbList = getDecodedAttribute(attrname);
    	if (rgbList == null) return null;
    	StringTokenizer st = new StringTokenizer(rgbList, ", \t\n\r");
    	int n = st.countTokens();
    	int rgbList_int[][] = new int[2][n];
    	for (int i=0; i < n; i++) {
    	    String tok = st.nextToken();
    	    int colonloc = tok.indexOf(':');
    	    if (colonloc < 0) throw new IOException("MDocument property \"" + attrname + "\" is in bad format");
    	    rgbList_int[0][i] = Integer.parseInt(tok.substring(0,colonloc));
    	    // The character after the colon must be '#', and the rest of the token is parsed as
    	    // hexadecimal.
    	    if (tok.charAt(colonloc+1) != '#') {
        		throw new IOException("MDocument property \"" + attrname + "\" is in bad format," +
        		    " hexadecimal number expected");
    	    }
    	    rgbList_int[1][i] = Integer.parseInt(tok.substring(colonloc+2),16);
    	}
    	return rgbList_int;
    }

    /**
     * Maps a zero-based molecule number to a graph by walking the document's MChemicalStruct
     * objects in order. A plain graph counts 1, a reaction counts every structure in its lists,
     * and an R-group molecule counts its root (or the root reaction's structures) and then each
     * member, group by group. For a plain struct followed by a reaction with two reactants and one
     * product, number 0 is the plain graph and numbers 1 to 3 are the reaction's structures.
     */
    protected static MoleculeGraph findMol(MDocument doc, int molno) {
        int mcsno = 0;
        for (int i=0; i < doc.getObjectCount(); i++) {
            MObject obj = doc.getObject(i);
            if (obj instanceof MChemicalStruct) {
        		MoleculeGraph mg = ((MChemicalStruct)obj).getMoleculeGraph();
        		if (mg instanceof RxnMolecule) {
        		    RxnMolecule rxnmol = (RxnMolecule)mg;
        		    Molecule rctntmol = findMolInReaction(mcsno,rxnmol,molno);
        		    if (rctntmol != null) {
        			return rctntmol;
        		    } else {
        			mcsno += countStructures(rxnmol);
        		    }
        		} else if (mg instanceof RgMolecule) {
        		    RgMolecule rgmol = (RgMolecule)mg;
        		    Molecule root = rgmol.getRoot();
        		    if (root instanceof RxnMolecule) {
        			MoleculeGraph rctntmol = findMolInReaction(mcsno,(RxnMolecule)root,molno);
        			if (rctntmol != null) {
        			    return rctntmol;
        			} else {
        			    mcsno += countStructures((RxnMolecule)root);
        			}
        		    } else {
        			if (mcsno == molno) return root;
        			++mcsno;
        		    }
        		    for (int j=0; j < rgmol.getRgroupCount(); j++) {
        			for (int k=0; k < rgmol.getRgroupMemberCount(j); k++) {
        			    if (mcsno == molno) return rgmol.getRgroupMember(j,k);
        			    ++mcsno;
        			}
        		    }
        		} else {
        		    if (mcsno == molno) return mg;
        		    ++mcsno;
        		}
            }
        }
        return null;
    }

    /**
     * mcsno is the count of molecules before this reaction. Lists are tried in REACTION_LIST_IDS
     * order, for example with mcsno 1, list counts {2, 1} and molno 2, 1 + 2 > 2 selects index 1
     * of the first list.
     */
    private static Molecule findMolInReaction(int mcsno, RxnMolecule rxnmol, int molno) {
        for (int i=0; i < CmlImport.REACTION_LIST_IDS.length; i++) {
            int reactionList = CmlImport.REACTION_LIST_IDS[i];
            int count = rxnmol.getStructureCount(reactionList);
            if (mcsno + count > molno) {
        		return rxnmol.getStructure(reactionList,molno-mcsno);
            }
            mcsno += count;
        }
        return null;
    }

    /**
     * Gives the reaction's total so that findMol can step past it in one move.
     */
    private static int countStructures(RxnMolecule rxnmol) {
	    int count = 0;
        for (int i=0; i < CmlImport.REACTION_LIST_IDS.length; i++) {
            int reactionList = CmlImport.REACTION_LIST_IDS[i];
            count += rxnmol.getStructureCount(reactionList);
        }
        return count;
    }

    /**
     * Supplies the molecule identifier from the id attribute of the current tag.
     */
    protected String getMolID() {
        return getDecodedAttribute("id");
    }

}
