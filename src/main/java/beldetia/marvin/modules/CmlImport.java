/*
 * Reads CML molecules and reactions into Molecule objects by walking XML tags with the tag reader
 * inherited from XmlImport. readMol finds the next molecule or reaction element. readReaction
 * sorts each component molecule into a role, and readMol0 and readMoleculeBody fill one molecule
 * from atom, bond, array, property and nested Sgroup elements. Atoms are created as soon as they
 * are read, while bonds, atom parities and link-node references by atom ID are queued in the top
 * context of contextStack and resolved only once the molecule's atoms are known. Each molecule
 * element pushes nine containers and pops them in a finally block.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class for reading CML documents.
 * It can read <code>&lt;atomArray&gt;</code> and
 * <code>&lt;bondArray&gt;</code> elements.
 * <p>
 * Atom and Sgroup IDs, residue sequences, atom parities and pending bonds
 * are kept in contexts stored on a stack. A new context is pushed for every
 * <code>&lt;molecule&gt;</code> element and popped at its end. When the
 * molecule is an Sgroup within another molecule, the atom and Sgroup IDs
 * of the outer context are copied into the new one.
 */
public class CmlImport extends XmlImport implements MolImportIface, StereoConstants {
    /**
     * Tag names of the three component lists inside a reaction element. readReaction matches a tag
     * against this array and takes the entry at the same index of REACTION_LIST_IDS as the role,
     * so the two arrays must keep the same length and order.
     */
    protected static final String[] REACTION_LIST_STRINGS = {
        "reactantList",
        "agentList",
        "productList"
    };

    /**
     * Role IDs passed to RxnMolecule.addStructure, parallel to REACTION_LIST_STRINGS: reactantList
     * gives 0, agentList gives 2 and productList gives 1.
     */
    protected static final int[] REACTION_LIST_IDS = {
        0,
        2,
        1
    };

    /** Stores contexts of atom and Sgroup IDs. */
    private Vector contextStack = new Vector();

    /** Dimension of the molecule. */
    private int dimension;

    /** Contains linknodeOuter atom refs. */
    private boolean hasLinkNodeOuter = false;


    /**
     * Initializes the import routine.
     * 
     * @param in  the stream providing the data file
     * @param fileName  the potential name of the data file
     * @throws IOException  if some I/O error occurs
     */
    public void initMolImport(MolInputStream in, String fileName) throws IOException {
        // fileName is not used; the stream is handed to reset, and the tag reading in readMol
        // works on it.
        reset(in);
    }


    /**
     * Reads a molecule object, which can be a plain molecule or a reaction.
     *
     * @param mol  molecule object reference to store the result in
     * @return  <code>true</code> if a molecule is actually read;
     *          <code>false</code> if there are no molecules to read
     * @exception IOException  if the CML input is corrupted,
     *              or there was an I/O error
     */
    public boolean readMol(Molecule mol) throws IOException {
        // The target is cleared before scanning, so even a false return leaves it cleared, with
        // its start and end positions set to the end offset.
        mol.clearForImport("cml");

        String tagName = null;

        boolean ret = false;

        // Tags other than molecule or reaction are skipped with their whole contents when they
        // start, and passed over when they close, so a closing tag of an enclosing element does
        // not stop the search.
        while ((tagName = readTag()) != null) {
            if (tagName.equals("molecule") || tagName.equals("reaction")) {
                // A molecule or reaction end tag here means no further element of that kind starts
                // before it, so nothing is read and false is returned.
                if (isClosing() && !isOpen()) {
                    return false;
                }

                break;
            } else if (!isClosing()) {
                skipToEndTag(tagName);
            }
        }

        if (tagName != null && tagName.equals("molecule")) {
            readMol0(mol);

            ret = true;
        } else if (tagName != null && tagName.equals("reaction")) {
            RxnMolecule rxn = null;

            // A reaction can only be stored in a RxnMolecule: either mol itself or the root of an
            // RgMolecule. A root that is not a reaction is replaced by a new empty RxnMolecule,
            // and any other Molecule type makes the call fail with an IOException.
            if (mol instanceof RxnMolecule) {
                rxn = (RxnMolecule) mol;
            } else if (mol instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule) mol;
                Molecule   root  = rgmol.getRoot();

                if (root instanceof RxnMolecule) {
                    rxn = (RxnMolecule) root;
                } else {
                    rxn = new RxnMolecule();

                    rgmol.setRoot(rxn);
                }
            }

            if (rxn == null) {
                throw new IOException(
                    "cannot read reaction into non-reaction molecule object");
            }

            readReaction(rxn);

            ret = true;
        } else {
            // When the input ends without a molecule or reaction, both positions are set to the
            // current end offset, so the empty result still has a defined location.
            mol.setStartPosition(getEndOffset());
            mol.setEndPosition(getEndOffset());
        }

        if (ret) {
            // Only a successful read clears the GUI contracted flag; an empty result keeps
            // whatever clearForImport left.
            mol.setGUIContracted(false);
        }

        return ret;
    }


    /**
     * Reads the contents of the <code>&lt;reaction&gt;</code> element.
     * @param rxn the reaction object we put the results into
     */
    protected final void readReaction(RxnMolecule rxn) throws IOException {
        // The start position is the end offset of the opening reaction tag, taken before any child
        // tag moves the reader.
        rxn.setStartPosition(getEndOffset());

        String att;

        if ((att = getDecodedAttribute("title")) != null) {
            rxn.setName(att);
        }

        if ((att = getDecodedAttribute("arrowType")) != null) {
            rxn.setReactionArrowType(att);
        }

        // absolute stereo attribute
        readAbsStereo(rxn);

        String tagName;

        // Loops tag by tag until the reaction end tag. A nested reaction start tag is rejected,
        // and reaching the end of input without the end tag throws "unexpected end of file" after
        // the loop.
        while ((tagName = readTag()) != null) {
            if (tagName.equals("reaction")) {
                if (!isClosing()) {
                    throw new IOException("<reaction> cannot be nested");
                }

                // end of reaction
                rxn.setEndPosition(getEndOffset());

                return;
            }

            if (tagName.equals("propertyList")) {
                readPropertyList(rxn.properties());

                continue;
            }

            boolean isCorrectTag = false;

            // Each list element is read up to its own end tag. Inside it, only molecule elements
            // become components, each in a fresh Molecule marked as CML, and other nested start
            // tags are skipped. Each component raises the reaction dimension to its own if larger,
            // so a 2D reactant and a 3D product give dimension 3.
            for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
                String  tagStr  = REACTION_LIST_STRINGS[i];

                if (tagName.equals(tagStr)) {
                    int roleID = REACTION_LIST_IDS[i];

                    while ((tagName = readTag()) != null) {
                        if (tagName.equals("molecule")) {
                            Molecule tmpmol = new Molecule();
                            tmpmol.setInputFormat("cml");

                            readMol0(tmpmol);

                            rxn.addStructure(tmpmol, roleID);
                            // the reaction takes the largest dimension of its components
                            if (tmpmol.getDim() > rxn.getDim()) {
                                rxn.setDim(tmpmol.getDim());
                            }
                        } else if (tagName.equals(tagStr)) {
                            if (!isClosing()) {
                                throw new IOException("<" + tagStr +
                                    "> cannot be nested");
                            }

                            break;
                        } else if (!isClosing()) {
                            skipToEndTag(tagName);
                        }
                    }

                    isCorrectTag = true;
                }
            }

            // Unrecognised end tags are ignored, while unrecognised start tags are skipped
            // together with their contents.
            if (isCorrectTag || isClosing()) {
                continue;
            }

            skipToEndTag(tagName);
        }

        throw new IOException("unexpected end of file");
    }


    /**
     * Reads the body of the <code>&lt;molecule&gt;</code> element.
     */
    protected final void readMol0(Molecule mol) throws IOException {
        // The link-node flag and the dimension belong to one molecule, so both are reset before
        // the body is read. readAtom and readAtomArray only ever raise dimension, and its final
        // value is written back after the body ends.
        hasLinkNodeOuter = false;
        mol.setStartPosition(getEndOffset());

        String title = getDecodedAttribute("title");

        if (title != null) {
            mol.setName(title);
        }

        // absolute stereo attribute
        readAbsStereo(mol);

        dimension = 0; // this ensures to overwrite initial dim info in molecule
        mol.setDim(0);
        readMoleculeBody(mol, null);
        mol.setDim(dimension);
        mol.setEndPosition(getEndOffset());
    }


    /**
     * When the absStereo attribute is absent, the molecule's flag is left unchanged. When it is
     * present, only the exact text "true" sets it; any other text, such as "TRUE" or "1", clears
     * it.
     */
    private void readAbsStereo(Molecule mol) {
        String att = getDecodedAttribute("absStereo");

        if (att != null) {
            mol.setAbsStereo(att.equals("true"));
        }
    }


    /**
     * Returns a new RgMolecule object.
     */
    public Molecule createMol() {
        // readMol accepts an RgMolecule both for plain molecules and for reactions, where the
        // reaction is stored as its root.
        return new RgMolecule();
    }


    /**
     * Attempts to skip to the end of the current molecule in the input.
     */
    public boolean skipToNext() {
        String line;

        try {
            // Works on raw text lines rather than tags. It returns true after the first line that
            // contains a molecule end tag anywhere, and false at end of input or when reading
            // fails, since the IOException is swallowed.
            while ((line = input.readLine()) != null) {
                if (line.trim().indexOf("</molecule>") >= 0) {
                    return true;
                }
            }
        } catch (IOException e) {
            ;
        }

        return false;
    }


    /**
     * Reads the contents of the <code>&lt;molecule&gt;</code> element.
     * @param mol the molecule object we put the results into
     * @param parent parent Sgroup, if any (for <code>&lt;molecule&gt;</code>
     *        elements within a &lt;SuperatomSgroup&gt;)
     */
    private void readMoleculeBody(Molecule mol, Sgroup parent)
        throws IOException {
        String     tagName;

        // Hashtables and Vectors for storing IDs.
        initContexts(parent != null);

        // bondsFound becomes true once queued bonds have been added to the molecule. From then on,
        // any further bond or bondArray element throws "bonds already specified".
        boolean   bondsFound = false;
        // Each atom element adds one to atomCount, while an atomArray replaces it with its own
        // count. The final value is passed to endReuse when the body ends.
        int       atomCount = 0;
        // The depth counters track whether the reader is inside a propertyList, an atomArray or a
        // bondArray. An array tag is only counted outside a propertyList and outside the other
        // array. The checks after the branches reject a depth above 1 or below 0, so arrays cannot
        // nest and every end tag needs a matching start tag.
        int       propDepth = 0, atomArrayDepth = 0, bondArrayDepth = 0;

        try {
            while ((tagName = readTag()) != null) {
                // Only the end tag of this molecule ends the loop. Nested molecule elements are
                // handed to readSgroup, which reads or skips their contents.
                if (tagName.equals("molecule") && isClosing() && !isOpen()) {
                    break; // end of molecule element -> we're ready
                }

                if (tagName.equals("propertyList")) {
                    if (atomArrayDepth == 0 && bondArrayDepth == 0) {
                        if (isClosing()) {
                            propDepth--;
                        } else {
                            propDepth++;
                        }
                    }
                } else if (tagName.equals("atomArray")) {
                    // An empty atomArray tag is read at once. A start tag is also read from its
                    // attributes and then opens the depth, so atom elements inside it can follow.
                    if (propDepth == 0 && bondArrayDepth == 0) {
                        if (isOpen()) {
                            atomCount = readAtomArray(mol, parent);
                        } else if (isClosing()) {
                            atomArrayDepth--;
                        } else {
                            atomCount = readAtomArray(mol, parent);
                            atomArrayDepth++;
                        }
                    }
                } else if (tagName.equals("bondArray")) {
                    if (bondsFound) {
                        throw new IOException("bonds already specified");
                    }

                    if (propDepth == 0 && atomArrayDepth == 0) {
                        if (isOpen()) {
                            // An empty bondArray must carry atomRefs1, atomRefs2 and order, while
                            // a start tag may leave them out. In both cases its bonds are only
                            // queued, not yet created.
                            readBondArrayAttributes(true);
                        } else if (isClosing()) {
                            bondArrayDepth--;
                        } else {
                            readBondArrayAttributes(false);
                            bondArrayDepth++;
                        }
                    }
                } else if (tagName.equals("molecule")) {
                    // Queued bonds are added to mol before the nested molecule is handled, so the
                    // nested element works on a molecule that already holds them. A true result
                    // here forbids any later bond definitions in this body.
                    bondsFound |= addPendingBonds(mol);

                    readSgroup(tagName, mol, parent);
                } else if (tagName.equals("property")) { // <property>-inside-<propertyList>, else skip
                    // Properties placed directly in the molecule, or in one level of propertyList,
                    // are stored on the molecule. Deeper ones and end tags are not read here.
                    if ((propDepth == 0 || propDepth == 1) && !isClosing()) {
                        readProperty(tagName, mol.properties());
                    }
                } else if (tagName.equals("atom")) {
                    // readStereo is true unless the tag also closes the element, so an atom with
                    // contents has its atomParity children read. The continue bypasses the depth
                    // checks, since atom tags never change the depths.
                    readAtom(mol, !isClosing(), parent);

                    atomCount++;

                    continue;
                } else if (tagName.equals("bond")) {
                    if (bondsFound) {
                        throw new IOException("bonds already specified");
                    }

                    // As with atoms, a bond tag with contents has its bondStereo children read,
                    // and the bond is only queued here.
                    readBond(!isClosing());

                    continue;
                } else if (!isClosing() && atomArrayDepth == 0 &&
                        bondArrayDepth == 0) {
                    // Other start tags outside the arrays are skipped with their contents. Inside
                    // an array they are left to the loop, so their children are still seen as
                    // tags.
                    skipToEndTag(tagName);
                } // Ignore the rest.

                if (atomArrayDepth > 1) {
                    throw new IOException("<atomArray> cannot be nested");
                } else if (atomArrayDepth < 0) {
                    throw new IOException(
                        "</atomArray> closing without opening");
                }

                if (bondArrayDepth > 1) {
                    throw new IOException("<bondArray> cannot be nested");
                } else if (bondArrayDepth < 0) {
                    throw new IOException(
                        "</bondArray> closing without opening");
                }

                if (atomArrayDepth == 1) {
                    if (tagName.equals("atom")) {
                        readAtom(mol, !isClosing(), parent);

                        atomCount++;
                    }
                } else if (bondArrayDepth == 1) {
                    if (tagName.equals("bond")) {
                        if (bondsFound) {
                            throw new IOException("bonds already specified");
                        }

                        readBond(!isClosing());
                    }
                }
            }

            // Any bonds still queued are added first, and then endReuse receives the atom count.
            // Parities and link-node references come afterwards because both are stored as ligand
            // indexes, which exist only once all atoms and bonds are in place. valenceCheck runs
            // last, on the finished graph.
            addPendingBonds(mol);
            mol.endReuse(atomCount);

            applyAtomParities(mol);

            applyLinkNodeOuterAtoms(mol);

            mol.valenceCheck();
        } finally {
            // The context pushed by initContexts is popped even when an IOException leaves the
            // body early, so the nine-entry layout of contextStack stays aligned for the caller.
            popContext();
        }
    }


    // LINKNODE_OUTER0 and LINKNODE_OUTER1 attributes might refer to atoms
    // whose IDs were not yet met in the parsing. Handle them in a post-process
    // step.
    private void applyLinkNodeOuterAtoms(Molecule mol) {
        if (!hasLinkNodeOuter) {
            return;
        }

        // The ID map is fetched lazily, only when some atom carries a deferred reference.
        Hashtable atomMap = null;

        for (int i = 0, n = mol.getAtomCount(); i < n; ++i) {
            MolAtom atom = mol.getAtom(i);
            Object  id;

            // The query property holds the atom ID text stored by setLinkNodeOuter. It is turned
            // into the index of that atom among this atom's ligands and then cleared, so the
            // temporary property does not remain on the atom.
            if ((id = atom.getQProp("LINKNODE_OUTER0")) != null) {
                if (atomMap == null) {
                    atomMap = getAtomIdMap();
                }

                atom.setLinkNodeOuterAtom(0,
                    atom.getLigandIndex((MolAtom) atomMap.get(id)));
                atom.setQProp("LINKNODE_OUTER0", null);
            }

            if ((id = atom.getQProp("LINKNODE_OUTER1")) != null) {
                if (atomMap == null) {
                    atomMap = getAtomIdMap();
                }

                atom.setLinkNodeOuterAtom(1,
                    atom.getLigandIndex((MolAtom) atomMap.get(id)));
                atom.setQProp("LINKNODE_OUTER1", null);
            }
        }
    }


    /**
     * Reads the attributes of an empty or opening <code>bondArray</code> tag.
     * @param mandatory Whether the <code>atomRefs1</code>,
     *        <code>atomRefs2</code> and <code>order</code> attributes
     *        are required in the tag
     */
    private void readBondArrayAttributes(boolean mandatory)
        throws IOException {
        String att;

        // Each attribute is a whitespace-separated list whose tokens are appended to the queues,
        // so token k of atomRefs1, atomRefs2 and order together describe the k-th bond. Unequal
        // counts are only detected later, in addPendingBonds.
        if ((att = getDecodedAttribute("atomRefs1")) != null) {
            StringTokenizer st = new StringTokenizer(att);
            Vector          v = getBondBeginIds();

            while (st.hasMoreTokens()) {
                v.addElement(st.nextToken());
            }
        } else if (mandatory) {
            throw new IOException("Empty <bondArray> tag must have an " +
                "atomRefs1 attribute");
        }

        if ((att = getDecodedAttribute("atomRefs2")) != null) {
            StringTokenizer st = new StringTokenizer(att);
            Vector          v = getBondEndIds();

            while (st.hasMoreTokens()) {
                v.addElement(st.nextToken());
            }
        } else if (mandatory) {
            throw new IOException("Empty <bondArray> tag must have an " +
                "atomRefs2 attribute");
        }

        if ((att = getDecodedAttribute("order")) != null) {
            StringTokenizer st = new StringTokenizer(att);
            Vector          orderVector = getBondOrders();
            Vector          queryVector = getBondQueryProps();

            // Each order token is parsed onto a zero bitfield, so "S D 1" queues 1, 2 and 1. A
            // one-element array holding null is queued alongside each order, which marks the bond
            // as plain rather than a query bond.
            while (st.hasMoreTokens()) {
                att = st.nextToken();

                orderVector.addElement(
                    new Integer(parseBondOrder(att, 0)));
                queryVector.addElement(new Object[1]);
            }
        } else if (mandatory) {
            throw new IOException("Empty <bondArray> tag must have an " +
                "order attribute");
        }
    }


    /**
     * Reads a <code>&lt;propertyList&gt;</code>.
     */
    protected void readPropertyList(MPropertyContainer mpc)
        throws IOException {
        String tagName;

        // Reads property elements until the propertyList end tag. Other start tags are skipped
        // with their contents, and other end tags are ignored.
        while ((tagName = readTag()) != null) {
            if (tagName.equals("property")) {
                if (!isClosing()) {
                    readProperty(tagName, mpc);
                }
            } else if (tagName.equals("propertyList") && isClosing()) {
                return;
            } else if (!isClosing()) {
                skipToEndTag(tagName);
            }
        }
    }


    /**
     * The selection is emptied and then refilled from the whitespace-separated atomRefs IDs of the
     * current tag, looked up in the current context; an unknown ID throws. A molecule element with
     * contents is then skipped to its end tag, so the caller must not skip it again.
     */
    private void readSelectionAtomRefs(SelectionMolecule sel)
        throws IOException {
        Hashtable  atomMap = getAtomIdMap();

        sel.removeAll();

        String     att;

        if ((att = getDecodedAttribute("atomRefs")) != null) {
            StringTokenizer st = new StringTokenizer(att);

            while (st.hasMoreTokens()) {
                String  id = st.nextToken();
                MolAtom selAtom = (MolAtom) atomMap.get(id);

                if (selAtom != null) {
                    sel.add(selAtom);
                } else {
                    throw new IOException("unknown atom ID \"" + id + "\"");
                }
            }
        }

        if (!isOpen()) {
            skipToEndTag("molecule");
        }
    }


    /**
     * Reads the array form, in which each attribute holds one token per atom. atomID sets the
     * count: token i gets atom slot i through reuseAtom and is entered in both ID maps. Without
     * atomID nothing is read and 0 is returned. Every other attribute is matched by position,
     * token k to atom k, and i advances even when a token fails to parse, so later tokens stay
     * aligned.
     */
    private int readAtomArray(Molecule mol, Sgroup parent)
        throws IOException {
        String        att;

        if ((att = getDecodedAttribute("atomID")) != null) {
            StringTokenizer st = new StringTokenizer(att);
            MolAtom         atom;
            String          id;
            int             i = 0;
            Hashtable       atomMap = getAtomIdMap();
            Hashtable       revMap = getAtomToIdMap();

            while (st.hasMoreTokens()) {
                id = st.nextToken();

                atom = mol.reuseAtom(6, i);

                atomMap.put(id, atom);
                revMap.put(atom, id);

                i++;
            }

            final int atomCount = i;

            if ((att = getDecodedAttribute("elementType")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    final String str = st.nextToken();

                    setElement(mol.getAtom(i), str);

                    i++;
                }
            }

            // isRgroupRef records which atoms got a positive rgroupRef, because resolveSuperatom
            // treats those atoms differently. It stays null when the attribute is absent, which
            // counts as false for every atom.
            boolean[] isRgroupRef = null;

            if ((att = getDecodedAttribute("rgroupRef")) != null) {
                isRgroupRef = new boolean[mol.getAtomCount()];

                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    final String str = st.nextToken();

                    isRgroupRef[i] = setRgroup(mol.getAtom(i), str);

                    i++;
                }
            }

            // sgroupRef is handled after elementType and rgroupRef, since resolveSuperatom reads
            // the atom's element and R-group flag. It comes before attachmentPoint, which looks up
            // the smallest Sgroup containing the atom.
            if ((att = getDecodedAttribute("sgroupRef")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    final String str = st.nextToken();

                    resolveSuperatom(mol, i, str, parent,
                        (isRgroupRef == null) ? false : isRgroupRef[i]);

                    i++;
                }
            }

            if ((att = getDecodedAttribute("attachmentPoint")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    final String str = st.nextToken();

                    setAttachmentPoint(mol.getAtom(i), str, mol);

                    i++;
                }
            }

            if ((att = getDecodedAttribute("isotope")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    final String str = st.nextToken();

                    // A non-numeric isotope token leaves that atom's mass number unchanged.
                    try {
                        final int iso = Integer.parseInt(str);
                        mol.getAtom(i).setMassno(iso);
                    } catch (NumberFormatException e) {
                        ;
                    }

                    i++;
                }
            }

            if ((att = getDecodedAttribute("formalCharge")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    String str = st.nextToken();

                    try {
                        // A leading plus sign is removed first, so "+1", "1" and "-1" give 1, 1
                        // and -1. A token that still fails to parse leaves the charge as it was.
                        if (str.startsWith("+")) {
                            str = str.substring(1);
                        }
                        final int charge = Integer.parseInt(str);
                        mol.getAtom(i).setCharge(charge);
                    } catch (NumberFormatException e) {
                        ;
                    }
                    i++;
                }
            } else { // set all charges to zero

                // Without formalCharge, every atom in mol gets charge 0, not only the atoms named
                // in atomID.
                for (i = 0; i < mol.getAtomCount(); i++) {
                    mol.getAtom(i).setCharge(0);
                }

            }

            if ((att = getDecodedAttribute("hydrogenCount")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    final String str = st.nextToken();

                    try {
                        final int hcount = Integer.parseInt(str);
                        atom = mol.getAtom(i);
                        // hydrogenCount is the total count, so the implicit count is what remains
                        // after the atom's explicit hydrogens. For example, a total of 3 with 1
                        // explicit hydrogen gives 2.
                        atom.setImplicitHcount(hcount -
                            atom.getExplicitHcount());
                    } catch (NumberFormatException e) {
                        ;
                    }
                    i++;
                }
            }

            if ((att = getDecodedAttribute("mrvValence")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    final String str = st.nextToken();

                    // A "-" token is a placeholder for an atom without a valence setting and is
                    // skipped.
                    if (!str.equals("-")) {
                        try {
                            final int valence = Integer.parseInt(str);
                            mol.getAtom(i).setValenceProp(valence);
                        } catch (NumberFormatException e) {
                            ;
                        }
                    }

                    i++;
                }
            }

            // residueType is applied before residueAtomName because the atom name is looked up by
            // the atom's residue type.
            if ((att = getDecodedAttribute("residueType")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setResidueType(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            if ((att = getDecodedAttribute("residueId")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                // Residue IDs become sequence numbers through the context's residue map, so the
                // same ID text always gives the same number within one molecule.
                Hashtable seqMap = getResidueSeqMap();

                while (st.hasMoreTokens()) {
                    setResidueSeq(mol.getAtom(i), st.nextToken(), seqMap);

                    i++;
                }
            }

            if ((att = getDecodedAttribute("residueAtomName")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setResidueAtomName(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            if ((att = getDecodedAttribute("mrvMap")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    final String str = st.nextToken();

                    try {
                        final int map = Integer.parseInt(str);
                        mol.getAtom(i).setAtomMap(map);
                    } catch (NumberFormatException e) {
                        ;
                    }

                    i++;
                }
            }

            if ((att = getDecodedAttribute("reactionStereo")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setReactionStereo(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            if ((att = getDecodedAttribute("mrvStereoGroup")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setStereoGroup(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            if ((att = getDecodedAttribute("radical")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setRadical(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            if ((att = getDecodedAttribute("mrvQueryProps")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setQueryProps(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            // The alias, extra label, pseudo atom, set sequence and link-node attributes are read
            // undecoded and split on whitespace. parseLabelText and setPseudoAtom decode each
            // label token afterwards.
            if ((att = getAttribute("mrvAlias")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setAlias(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            if ((att = getAttribute("mrvExtraLabel")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setExtraLabel(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            if ((att = getAttribute("mrvPseudo")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setPseudoAtom(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            if ((att = getAttribute("mrvSetSeq")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    // mrvSetSeq tokens are parsed without a catch, so a non-numeric token ends the
                    // import with a NumberFormatException.
                    final int seq = Integer.parseInt(st.nextToken());

                    mol.getAtom(i).setSetSeq(seq);

                    i++;
                }
            }

            if ((att = getAttribute("mrvLinkNodeRep")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setRepetitionRange(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            // Link-node outer references may name atoms by ID. Those are kept as query properties
            // and resolved by applyLinkNodeOuterAtoms after the body is read.
            if ((att = getAttribute("mrvLinkNodeOut")) != null) {
                st = new StringTokenizer(att);
                i = 0;

                while (st.hasMoreTokens()) {
                    setLinkNodeOuter(mol.getAtom(i), st.nextToken());

                    i++;
                }
            }

            // Attribute names are built from a letter and the dimension: coord 0, 1 and 2 with dim
            // 2 and 3 give x2, y2, z2, x3, y3 and z3. Any 2D attribute raises dimension to at
            // least 2, and any 3D attribute sets it to 3, even when all values are zero. 3D values
            // are applied after 2D ones, so they win. A token that is not a number leaves that
            // coordinate unchanged.
            double[] coords = new double[3];

            // coordinate attributes x2, y2, x3, y3, z3
            for (int dim = 2; dim <= 3; dim++) {
                for (int coord = 0; coord < coords.length; coord++) {
                    if ((att = getDecodedAttribute("" +
                                    (char) ('x' + coord) +
                                    dim)) != null) {
                        if (dim == 2 && dimension < 2) {
                            dimension = 2;
                        } else if (dim == 3) {
                            dimension = 3;
                        }

                        st = new StringTokenizer(att);
                        i = 0;

                        atom = null;

                        while (st.hasMoreTokens()) {
                            att = st.nextToken();
                            atom = mol.getAtom(i);

                            try {
                                double value = Double.valueOf(att).doubleValue();

                                if (coord == 0) {
                                    atom.setX(value);
                                } else if (coord == 1) {
                                    atom.setY(value);
                                } else {
                                    atom.setZ(value);
                                }
                            } catch (NumberFormatException e) {
                                ;
                            }

                            i++;
                        }
                    }
                }
            }

            // The returned count is the number of atomID tokens, which readMoleculeBody uses as
            // its atom count.
            return atomCount;
        } else {
            return 0;
        }
    }


    /**
     * Parses "first,second" or a single value into the two outer atom references, each -1 when not
     * given. Numbers are stored directly. A part starting with "a" is an atom ID kept in a query
     * property and flagged, so applyLinkNodeOuterAtoms can resolve it once all atoms and bonds
     * exist. For example, "2,a5" sets outer 0 to 2 and leaves outer 1 at -1 with "a5" pending; "-"
     * sets both to -1.
     */
    private void setLinkNodeOuter(MolAtom atom, String str) {
        int     comma = str.indexOf(',');
        int     outer0 = -1;
        int     outer1 = -1;

        if (comma > 0) {
            String out0 = str.substring(0, comma);

            if (out0.startsWith("a")) {
                // special case: a#### atom ID, resolved after all atoms are read
                atom.setQProp("LINKNODE_OUTER0", out0);
                hasLinkNodeOuter = true;
            } else {
                outer0 = Integer.parseInt(out0);
            }

            String out1 = str.substring(comma + 1);

            if (out1.startsWith("a")) {
                // special case: a#### atom ID, resolved after all atoms are read
                atom.setQProp("LINKNODE_OUTER1", out1);
                hasLinkNodeOuter = true;
            } else {
                outer1 = Integer.parseInt(out1);
            }
        } else if (!str.equals("-")) {
            outer0 = Integer.parseInt(str);
        }

        atom.setLinkNodeOuterAtom(0, outer0);
        atom.setLinkNodeOuterAtom(1, outer1);
    }


    /**
     * Turns the bond queues of the current context into MolBond objects on mol. With an empty
     * queue it returns false and changes nothing. The four queues must have equal size, and every
     * atom ID must be known to the context; otherwise an IOException is thrown. The queues are
     * emptied afterwards, so each bond is added only once, and true is returned.
     */
    private boolean addPendingBonds(Molecule mol) throws IOException {
        Vector refs1Vector = getBondBeginIds();
        Vector refs2Vector = getBondEndIds();
        Vector orderVector = getBondOrders();
        Vector queryVector = getBondQueryProps();

        final int size = refs1Vector.size();

        if (size == 0) {
            return false;
        }

        if (refs2Vector.size() != size || orderVector.size() != size ||
                queryVector.size() != size) {
            throw new IOException("Bond arrays must have equal size");
        }

        Hashtable map = getAtomIdMap();

        for (int i = 0; i < size; i++) {
            String  begin, end;
            MolAtom beginAtom, endAtom;

            begin = (String) refs1Vector.elementAt(i);
            end = (String) refs2Vector.elementAt(i);

            beginAtom = (MolAtom) map.get(begin);
            endAtom = (MolAtom) map.get(end);

            if (beginAtom == null || endAtom == null) {
                throw new IOException("Atom " +
                    ((beginAtom == null) ? begin : end) +
                    " does not exist in bond definition " +
                    begin + "-" + end);
            }

            int order = 0;

            if (orderVector.size() != 0) {
                order = ((Integer) orderVector.elementAt(i)).intValue();
            }

            // Each query entry is a one-element array. A null element gives a plain bond, and
            // entries from a bondArray are always null. A non-null string is "0" or starts with
            // "str:" and gives a query bond. Both take the order bits (type, topology, stereo).
            String queryProps = (String) ((Object[]) queryVector.elementAt(i))[
                    0];

            MolBond bond;

            // A query bond receives the whole bitfield through setFlags after construction, while
            // a plain bond receives it through its constructor.
            if (queryProps != null) {
                bond = createQueryBond(beginAtom, endAtom, queryProps);
                bond.setFlags(order);
            } else {
                bond = new MolBond(beginAtom, endAtom, order);
            }

            // An explicit hydrogen reduces the implicit hydrogen count of its neighbour.
            if (beginAtom.getAtno() == 1) {
                int ih = endAtom.getNonQueryImplicitHcount();

                // The count never goes below zero: for example, 1 becomes 0, and a further
                // hydrogen neighbour then changes nothing.
                if (ih > 0) {
                    endAtom.setNonQueryImplicitHcount(ih - 1);
                }
            }

            if (endAtom.getAtno() == 1) {
                int ih = beginAtom.getNonQueryImplicitHcount();

                if (ih > 0) {
                    beginAtom.setNonQueryImplicitHcount(ih - 1);
                }
            }

            mol.add(bond);
        }

        refs1Vector.removeAllElements();
        refs2Vector.removeAllElements();
        orderVector.removeAllElements();
        queryVector.removeAllElements();

        return true;
    }


    /**
     * Reads a <code>&lt;molecule&gt;</code> element within another
     * molecule (an Sgroup).
     * 
     * @param tagName name of the currently opening tag
     * @param outer the outer molecule
     * @param parent parent Sgroup, or <code>null</code> if none
     */
    private void readSgroup(String tagName,
                            Molecule outer,
                            Sgroup parent) throws IOException {
        // Sgroup objects are created earlier by resolveSuperatom when atoms name an sgroupRef, and
        // they are stored under that ID. This nested molecule element finds the object through its
        // id or molID and fills it in or replaces it according to its role. Elements without an
        // ID, with another role or with an unknown ID add nothing.
        Hashtable sgroupMap = getSgroupMap();
        String att = getDecodedAttribute("role");

        String id = getMolID();

        if ((id != null) && (att != null) &&
                    (att.equals("Sgroup") ||
                    att.equals("SuperatomSgroup") ||
                    att.equals("MultipleSgroup") ||
                    att.equals("DataSgroup"))) {
            Sgroup sgr = (Sgroup) sgroupMap.get(id);
            if (sgr == null) { // unknown Sgroup ID: skip the element
                if (!isOpen()) {
                    skipToEndTag(tagName);
                }

                return;
            }

            // When the element appears inside a SuperatomSgroup body, its Sgroup becomes a child
            // of that body's Sgroup.
            if (parent != null) {
                parent.addChildSgroup(sgr);
            }

            String title = getDecodedAttribute("title");

            if (title != null) {
                sgr.setSubscript(title);
            }

            if (att.equals("MultipleSgroup")) {
                SelectionMolecule mul = new SelectionMolecule();

                readSelectionAtomRefs(mul);

                // The Sgroup holds every repeated copy, while atomRefs names one repeating unit.
                // When both counts are equal there is a single copy and the old subscript is kept.
                // Otherwise the multiplier is the integer quotient, so 6 Sgroup atoms and 2
                // referenced atoms give 3.
                MolAtom[] sgrAtoms = sgr.getAtomArray();
                MolAtom[] mulAtoms = mul.getAtomArray();

                boolean singleRef = mulAtoms.length == sgrAtoms.length;

                // Remove all references to the enclosed molecule's atoms and bonds first
                for (int i = 0; i < sgrAtoms.length; i++) {
                    outer.setSgroupParent(sgrAtoms[i], sgr, false);
                }

                // Make a MultipleSgroup for the selected atoms
                MultipleSgroup multi = new MultipleSgroup(outer, !singleRef);

                // Set multiply count and subscript
                if (singleRef) {
                    multi.setSubscript(sgr.getSubscript());
                } else {
                    multi.setMultiplier(
                        sgrAtoms.length / mulAtoms.length);
                }

                // Make this multiply group the parent of all atoms and bonds
                for (int i = 0; i < sgrAtoms.length; i++) {
                    outer.setSgroupParent(sgrAtoms[i], multi, true);
                }
                // and make the repetition unit reflect this fact
                for (int i = 0; i < mulAtoms.length; i++) {
                    multi.setRepeatingUnitAtom(mulAtoms[i], true);
                }

                // Replace original Sgroup with the multiply group
                sgroupMap.put(id, multi);

                // readSelectionAtomRefs has already skipped the element's contents, so the method
                // returns before the skip at its end.
                return;
            } else if (att.equals("SuperatomSgroup") && !isOpen()) {
                // the whole Sgroup contents are read by readMoleculeBody
                Molecule childMol = new Molecule();
                // The body of a non-empty SuperatomSgroup element is read as a molecule of its
                // own, with this Sgroup as parent. The result is fused into the Sgroup graph,
                // followed by the atoms that its child Sgroups show. readMoleculeBody leaves the
                // reader on this element's end tag, so the final skip is not taken.
                readMoleculeBody(childMol, sgr);

                SelectionMolecule sgraph = sgr.getSgroupGraph();
                sgraph.fuse(childMol);

                for (int child = 0; child < sgr.getChildSgroupCount();
                             child++) {
                    addSgroupAtoms(sgraph, sgr.getChildSgroup(child));
                }

                sgr.setSgroupGraph(sgraph);
            } else if (att.equals("DataSgroup")) {
                // The generic Sgroup is replaced by a DataSgroup on outer. Its atoms are first
                // detached from the old Sgroup and then attached to the new one, and the map entry
                // is switched so that later references find the data group.
                DataSgroup dsgr = new DataSgroup(outer);
                MolAtom[] sgrAtoms = sgr.getAtomArray();

                // Remove all references to the enclosed molecule's atoms and bonds
                for (int i = 0; i < sgrAtoms.length; i++) {
                    outer.setSgroupParent(sgrAtoms[i], sgr, false);
                }
                // Make this data group the parent of all atoms and bonds
                for (int i = 0; i < sgrAtoms.length; i++) {
                    outer.setSgroupParent(sgrAtoms[i], dsgr, true);
                }

                // Attribute defaults: dataDetached is true unless it is "false" in any letter
                // case, placement is absolute unless it is exactly "Relative", and units are shown
                // only for the exact text "Unit displayed". x and y are parsed with
                // Double.valueOf.
                dsgr.setFieldName(getDecodedAttribute("fieldName"));
                dsgr.setFieldType(getDecodedAttribute("fieldType"));
                dsgr.setUnits(getDecodedAttribute("units"));
                dsgr.setX(Double.valueOf(getDecodedAttribute("x")));
                dsgr.setY(Double.valueOf(getDecodedAttribute("y")));
                dsgr.setDataDetached(
                    !"false".equalsIgnoreCase(
                    getDecodedAttribute("dataDetached")));
                dsgr.setAbsolutePlacement(
                    !"Relative".equals(getDecodedAttribute("placement")));
                dsgr.setUnitDisplayed(
                    "Unit displayed".equals(getDecodedAttribute(
                    "unitsDisplayed")));

                Integer x;

                // Integer attributes that are left out keep the DataSgroup's own values, and for
                // tag only the first character is kept.
                if ((x = getIntAttribute("displayedChars")) != null) {
                    dsgr.setDisplayedChars(x.intValue());
                }

                if ((x = getIntAttribute("displayedLines")) != null) {
                    dsgr.setDisplayedLines(x.intValue());
                }

                if ((att = getDecodedAttribute("tag")) != null) {
                    dsgr.setTag(att.charAt(0));
                }

                if ((x = getIntAttribute("pos")) != null) {
                    dsgr.setPos(x.intValue());
                }

                dsgr.setQueryCode(getDecodedAttribute("queryType"));
                dsgr.setQueryOp(getDecodedAttribute("queryOp"));

                // data lines: fieldData, fieldData1, fieldData2, ...
                for (int suffix = 0; (att =
                                     getDecodedAttribute("fieldData" +
                                     (suffix == 0 ? "" : ("" + suffix)))) !=
                            null; suffix++) {
                    // The names are tried in order, and the loop stops at the first missing one,
                    // so a gap in the numbering ends the data.
                    dsgr.addDataLine(att);
                }

                // Replace original Sgroup with the data group
                sgroupMap.put(id, dsgr);
            }
        }

        // A start tag whose contents were not consumed above is skipped to its end tag. This
        // covers, for example, a DataSgroup with children or an element of another role. Empty
        // elements and end tags need nothing more.
        if (!isOpen() && !isClosing()) {
            skipToEndTag(tagName);
        }
    }


    /**
     * id takes priority; molID is used only when id is missing, and null is returned when neither
     * is present.
     */
    protected String getMolID() {
        // molecule's ID in <molecule id=...> or <molecule molID=...>
        String ret = getDecodedAttribute("id");

        if (ret == null) {
            ret = getDecodedAttribute("molID");
        }

        return ret;
    }


    /**
     * Adds to sgraph the atoms through which sgr and, recursively, all its descendants appear.
     * These are every atom of an expanded Expandable group, the superatom of a contracted
     * SuperatomSgroup, or the repeating unit atoms of a contracted MultipleSgroup. A group that is
     * not Expandable adds no atoms itself, but its children are still visited.
     */
    private static void addSgroupAtoms(SelectionMolecule sgraph,
        Sgroup sgr) {
        if (sgr instanceof Expandable) {
            Expandable expSgr = (Expandable)sgr;
            if (expSgr.isExpanded()) {
                for (int a = 0; a < sgr.getAtomCount(); a++) {
                    sgr.getAtom(a);
                    sgraph.add(sgr.getAtom(a));
                }
            } else {
                if (sgr instanceof SuperatomSgroup) {
                    sgraph.add(((SuperatomSgroup) sgr).getSuperAtom());
                } else if (sgr instanceof MultipleSgroup) {
                    MultipleSgroup multi = (MultipleSgroup) sgr;

                    for (int a = 0; a < multi.getRepeatingUnitAtomCount();
                                 a++) {
                        sgraph.add(multi.getRepeatingUnitAtom(a));
                    }
                }
            }
        }

        for (int a = 0; a < sgr.getChildSgroupCount(); a++) {
            addSgroupAtoms(sgraph, sgr.getChildSgroup(a));
        }
    }


    /**
     * Reads a <code>&lt;property&gt;</code> element.
     * 
     * @param tagName name of the currently opening tag
     * @param mpc the property container to store the property in
     */
    private void readProperty(String tagName,
                              MPropertyContainer mpc) throws IOException {
        // The property name comes from dictRef, or from title when dictRef is missing.
        String att;

        if ((att = getDecodedAttribute("dictRef")) == null) {
            att = getDecodedAttribute("title");
        }

        String property = att;
        String value = null;

        // propDepth starts at 1 for the property tag already read, and the loop ends at its
        // matching end tag. Every scalar start tag at scalar depth 1, including one inside a
        // nested property, is read as text and stored under this property's name, so the last one
        // wins. With no name, the text is read but dropped.
        int propDepth = 1;
        int scalarDepth = 0;

        while ((tagName = readTag()) != null) {
            if (tagName.equals("property")) {
                if (isClosing()) {
                    // end of <property>
                    if (--propDepth == 0) {
                        break;
                    }
                } else {
                    propDepth++; // nested <property>
                }
            } else if (tagName.equals("scalar")) {
                if (isClosing()) {
                    scalarDepth--;
                } else {
                    scalarDepth++;
                    if (scalarDepth == 1) {
                        value = readText();

                        if (property != null) {
                            mpc.setString(property, value);
                        }
                    }
                }
            }
        }
    }


    /**
     * Create and initialize a new atom.
     * @param mol the molecule to add the atom to
     * @param readStereo whether the atom element has contents to read
     *        (atom parities)
     * @param parent parent Sgroup, or <code>null</code> if none
     */
    private void readAtom(Molecule mol,
                          boolean readStereo, Sgroup parent)
        throws IOException {
        // The atom is found by its id in the current context, so a repeated id updates the same
        // atom. A new atom gets slot atomMap.size(), which numbers IDs in order of first
        // appearance and also counts IDs copied from an outer molecule.
        String   id = getDecodedAttribute("id");
        Hashtable atomMap = getAtomIdMap();
        Hashtable revMap = getAtomToIdMap();

        MolAtom  atom = (MolAtom) atomMap.get(id);

        if (atom == null) {
            atom = mol.reuseAtom(6, atomMap.size());

            atomMap.put(id, atom);
            revMap.put(atom, id);
        }

        // All attributes are fetched before readAtomParities, because that call reads further tags
        // and moves the reader past this atom tag.
        String elementType = getDecodedAttribute("elementType");
        Integer formalCharge = getIntAttribute("formalCharge");
        Integer hydrogenCount = getIntAttribute("hydrogenCount");
        Integer mrvValence = getIntAttribute("mrvValence");
        Integer isotope = getIntAttribute("isotope");
        String residueType = getDecodedAttribute("residueType");
        String residueId = getDecodedAttribute("residueId");
        String residueAtomName = getDecodedAttribute("residueAtomName");

        String x2Str = getDecodedAttribute("x2");
        String y2Str = getDecodedAttribute("y2");
        String x3Str = getDecodedAttribute("x3");
        String y3Str = getDecodedAttribute("y3");
        String z3Str = getDecodedAttribute("z3");
        
        // Coordinates start from the atom's current values. 3D attributes are applied after 2D
        // ones and win, and a value that is not a number ends the import with an IOException.
        double x = atom.getX();
        double y = atom.getY();
        double z = atom.getZ();
        try {
            if (x2Str != null) {
                x = Double.valueOf(x2Str).doubleValue();
            }
            if (y2Str != null) {
                y = Double.valueOf(y2Str).doubleValue();
            }
            if (x3Str != null) {
                x = Double.valueOf(x3Str).doubleValue();
            }
            if (y3Str != null) {
                y = Double.valueOf(y3Str).doubleValue();
            }
            if (z3Str != null) {
                z = Double.valueOf(z3Str).doubleValue();
            }
        } catch (NumberFormatException e) {
            throw new IOException("invalid property value");
        }

        Integer mapNumber = getIntAttribute("mrvMap");
        String reactionStereo = getDecodedAttribute("reactionStereo");
        String stereoGroup = getDecodedAttribute("mrvStereoGroup");
        String radical = getDecodedAttribute("radical");

        String rgroupRef = getDecodedAttribute("rgroupRef");
        String sgroupRef = getDecodedAttribute("sgroupRef");

        String attachmentPoint = getDecodedAttribute("attachmentPoint");
        String queryProps = getDecodedAttribute("mrvQueryProps");

        // Non-standard strings
        String alias = getAttribute("mrvAlias");
        String extraLabel = getAttribute("mrvExtraLabel");
        String pseudo = getAttribute("mrvPseudo");
        String setSeq = getAttribute("mrvSetSeq");
        String linkNodeRep = getAttribute("mrvLinkNodeRep");
        String linkNodeOut = getAttribute("mrvLinkNodeOut");

        if (readStereo) {
            readAtomParities(atom);
        }

        if (elementType != null) {
            setElement(atom, elementType);
        }

        boolean isRgroupRef = false;

        if (rgroupRef != null) {
            isRgroupRef = setRgroup(atom, rgroupRef);
        }

        // elementType and rgroupRef are applied first because resolveSuperatom uses them. It may
        // return a superatom in place of the atom, and every later setting goes to the returned
        // object.
        if (sgroupRef != null) {
            atom = resolveSuperatom(mol,
                                    mol.indexOf(atom),
                                    sgroupRef,
                                    parent,
                                    isRgroupRef);
        }

        // attachmentPoint is applied after sgroupRef, so that the smallest Sgroup containing the
        // atom already exists.
        if (attachmentPoint != null) {
            setAttachmentPoint(atom, attachmentPoint, mol);
        }

        if (formalCharge != null) {
            atom.setCharge(formalCharge.intValue());
        }

        // As in readAtomArray, the implicit count is the total hydrogenCount minus the explicit
        // hydrogens.
        if (hydrogenCount != null) {
            final int expHcount = atom.getExplicitHcount();
            atom.setImplicitHcount(hydrogenCount.intValue() - expHcount);
        }

        if (mrvValence != null) {
            atom.setValenceProp(mrvValence.intValue());
        }

        if (isotope != null) {
            atom.setMassno(isotope.intValue());
        }

        if (residueType != null) {
            setResidueType(atom, residueType);
        }

        if (residueId != null) {
            setResidueSeq(atom, residueId, getResidueSeqMap());
        }

        // The atom name is looked up by residue type, so it is applied after residueType.
        if (residueAtomName != null) {
            setResidueAtomName(atom, residueAtomName);
        }

        if (mapNumber != null) {
            atom.setAtomMap(mapNumber.intValue());
        }

        if (reactionStereo != null) {
            setReactionStereo(atom, reactionStereo);
        }

        if (stereoGroup != null) {
            setStereoGroup(atom, stereoGroup);
        }

        if (radical != null) {
            setRadical(atom, radical);
        }

        // Handle query properties
        if (queryProps != null) {
            setQueryProps(atom, queryProps);
        }

        // Set alias (BeldeTia extension)
        if (alias != null) {
            setAlias(atom, alias);
        }

        // Set extra label (BeldeTia extension)
        if (extraLabel != null) {
            setExtraLabel(atom, extraLabel);
        }

        // Set pseudo atom (BeldeTia extension)
        if (pseudo != null) {
            setPseudoAtom(atom, pseudo);
        }

        // The value is parsed without a catch, so non-numeric text ends the import with a
        // NumberFormatException.
        if (setSeq != null) {
            atom.setSetSeq(Integer.parseInt(setSeq));
        }

        if (linkNodeRep != null) {
            setRepetitionRange(atom, linkNodeRep);
        }

        if (linkNodeOut != null) {
            setLinkNodeOuter(atom, linkNodeOut);
        }

        //	    Set the new coordinates
        if ((x != 0 || y != 0) && dimension < 2) {
            dimension = 2;
        }
        if (z != 0) {
            dimension = 3;
        }

        // A nonzero x or y raises the dimension to at least 2, and a nonzero z sets it to 3, so an
        // atom at the origin changes nothing. The molecule's dimension is updated after every
        // atom.
        mol.setDim(dimension);

        atom.setXYZ(x, y, z);
    }


    /**
     * Consumes the atom element's children up to the atom end tag. atomParity children are
     * recorded, and any other tag is passed over without skipping its contents.
     */
    private void readAtomParities(MolAtom atom) throws IOException {
        String tagName;

        while ((tagName = readTag()) != null) {
            if (tagName.equals("atom") && isClosing()) {
                return;
            } else if (tagName.equals("atomParity")) {
                readAtomParity(atom);
            }
        }
    }


    /**
     * Stores the atomRefs4 IDs followed by the element text in one array keyed by atom. For
     * example, atomRefs4="a1 a2 a3 a4" with text "1" gives {"a1","a2","a3","a4","1"}. The IDs stay
     * unresolved here, and the next tag must be the atomParity end tag.
     */
    private void readAtomParity(MolAtom atom)
        throws IOException {
        String atomRefs4 = getDecodedAttribute("atomRefs4");

        if (atomRefs4 == null) {
            throw new IOException("atomParity: atomRefs4 attribute missing");
        }

        StringTokenizer st = new StringTokenizer(atomRefs4);
        String[]        parities = new String[st.countTokens() + 1];

        for (int i = 0; i < parities.length - 1; i++) {
            parities[i] = st.nextToken();
        }

        String contents = readToken();

        if (contents == null) {
            throw new IOException("unexpected end of file");
        }

        parities[parities.length - 1] = contents;

        getAtomParityMap().put(atom, parities);

        if ((contents = readTag()) == null ||
                !contents.equals("atomParity")) {
            throw new IOException("</atomParity> expected");
        }
    }


    // Atom parities cannot be resolved until all atoms are loaded.
    private void applyAtomParities(MoleculeGraph mol) {
        Hashtable  map = getAtomParityMap();
        Hashtable  atomMap = getAtomIdMap();

        MolAtom    atom;
        Object[]   parities;
        Enumeration keys = map.keys();

        while (keys.hasMoreElements()) {
            atom = (MolAtom) keys.nextElement();
            parities = (Object[]) map.get(atom);

            // Each referenced ID becomes the index of that atom among the central atom's ligands,
            // and the last array entry holds the parity text.
            int[] ligands = new int[parities.length - 1];

            for (int i = 0; i < ligands.length; i++) {
                ligands[i] = atom.getLigandIndex(
                    (MolAtom) atomMap.get(parities[i]));
            }

            String contents = (String) parities[ligands.length];

            int    stereo1 = 0;

            // The text gives +1 or -1, and any other text gives 0. paritySign is called on the
            // ligand indexes, with Integer.MAX_VALUE as the fourth entry when only three are
            // listed, and other counts give 0. The product selects the parity: text "-1" with a
            // sign of -1 gives 1 and so 32, opposite signs give 16, and any zero gives 0.
            if (contents.equals("1")) {
                stereo1 = 1;
            } else if (contents.equals("-1")) {
                stereo1 = -1;
            }

            int stereo2 = 0;

            if (ligands.length == 3) {
                stereo2 = MolAtom.paritySign(ligands[0],
                                             ligands[1],
                                             ligands[2],
                                             Integer.MAX_VALUE);
            } else if (ligands.length == 4) {
                stereo2 = MolAtom.paritySign(ligands[0],
                                             ligands[1],
                                             ligands[2],
                                             ligands[3]);
            }

            int stereo = stereo1 * stereo2;

            mol.setParity(mol.indexOf(atom),
                          (stereo == 1) ? 32 :
                          ((stereo == -1) ? 16 : 0));
        }
    }


    /**
     * Read a &lt;bond&gt; tag.
     * @param mandatory Whether the bond element has contents to read
     *        (bond stereo)
     */
    private void readBond(boolean mandatory) throws IOException {
        // Builds the bond bitfield step by step. order sets the low three bits, topology sets the
        // 0x600 bits, queryType sets the low three bits again and so overrides order, and
        // mrvSetSeq sets the 0x1f800 bits. bondStereo children then adjust the stereo bits. The
        // bond is queued with its two atom IDs and query props, to be created later by
        // addPendingBonds.
        String begin1 = null, begin2 = null;
        String att;

        att = getDecodedAttribute("order");

        // Query type of a bond (attribute <code>queryType</code>).
        String queryType = getDecodedAttribute("queryType");
        String queryProps = getDecodedAttribute("mrvQueryProps"); // our own

        int order = 0;

        String atomRefs = getDecodedAttribute("atomRefs2");

        if (atomRefs != null) {
            StringTokenizer st = new StringTokenizer(atomRefs);

            // Only the first two IDs of atomRefs2 are used.
            begin1 = st.nextToken();
            begin2 = st.nextToken();
        }

        if (att != null) {
            order = parseBondOrder(att, order);
        }

        String topology = getDecodedAttribute("topology");

        if (topology != null) {
            order = parseTopology(topology, order);
        }

        if (queryType != null) {
            order = parseQueryBondType(queryType, order);
        }

        att = getDecodedAttribute("mrvSetSeq");

        if (att != null) {
            // mrvSetSeq is shifted into the six bits of 0x1f800 after they are cleared, so 3 gives
            // 3 << 11 = 0x1800, and values 0 to 63 fit.
            order &= ~0x1f800;
            order |= (Integer.parseInt(att) << 11);
        }

        if (mandatory) {
            String tagName;

            while ((tagName = readTag()) != null) {
                if (tagName.equals("bond") && isClosing()) {
                    break;
                } else if (tagName.equals("bondStereo")) {
                    if ((att = getDecodedAttribute("convention")) != null) {
                        String att2;

                        if ((att2 = getDecodedAttribute("conventionValue")) ==
                                null) {
                            throw new IOException("no conventionValue specified");
                        }

                        // The flag goes into whichever of the masks 0x18 and 0xe0 contains all its
                        // bits, and that mask is cleared first. Value 6 gives 16, which fits 0x18.
                        // Value 3 gives 96, which lies outside 0x18 but inside 0xe0. An unlisted
                        // value gives 0, which fits 0x18 and so clears those bits.
                        if (att.toLowerCase().equals("mdl")) {
                            try {
                                int mdlOrder = Integer.parseInt(att2);
                                int stereoFlag = mdlBondStereoFlag(mdlOrder);

                                if (stereoFlag == (stereoFlag & 0x18)) {
                                    order &= ~0x18;
                                    order |= stereoFlag;
                                } else if (stereoFlag ==
                                        (stereoFlag & 0xe0)) {
                                    order &= ~0xe0;
                                    order |= stereoFlag;
                                }
                            } catch (NumberFormatException e) {
                                ;
                            }
                        } else if (att.equals("BeldeTia")) {
                            // BeldeTia's own stereo settings in CML
                            order &= ~0x1f8;
                            order |= parseBeldeTiaStereo(att2);
                        }

                        continue;
                    } else if ((att = readToken()) != null) {
                        // In the text form, W and H put 8 or 0x10 into the 0x18 bits, while C and
                        // T switch between 0x40 and 0x20. Other text leaves the bitfield
                        // unchanged, and the bondStereo end tag must follow immediately.
                        if (att.equals("W")) {
                            order &= ~0x18;
                            order |= 8;
                        } else if (att.equals("H")) {
                            order &= ~0x18;
                            order |= 0x10;
                        } else if (att.equals("C")) {
                            order &= ~0x20;
                            order |= 0x40;
                        } else if (att.equals("T")) {
                            order &= ~0x40;
                            order |= 0x20;
                        }
                    } else {
                        throw new IOException("unexpected end of file");
                    }

                    // check for </bondStereo>
                    if ((tagName = readTag()) == null ||
                            !tagName.equals("bondStereo")) {
                        throw new IOException("</bondStereo> expected");
                    }

                    continue;
                }
            } // end while
        }

        // This check runs after the children are read, so a bond without atomRefs2 still consumes
        // its contents before failing.
        if (begin1 == null || begin2 == null) {
            throw new IOException("Less than two atomRefs defined");
        }

        getBondBeginIds().addElement(begin1);
        getBondEndIds().addElement(begin2);
        getBondOrders().addElement(new Integer(order));
        // Query props are wrapped in a one-element array so that a missing value can be queued as
        // null, which addPendingBonds turns into a plain bond.
        getBondQueryProps().addElement(new Object[] {queryProps}
        );
    }


    /**
     * Parses a bond order string.
     * @param att attribute value
     * @param bfld order bitfield
     * @return the order bitfield with the order properly set
     */
    private static int parseBondOrder(String att,
                                      int bfld) throws IOException {
        // Only the low three bits are replaced. S, D, T and A give 1 to 4, and any other text must
        // be an integer, which is ORed in without masking.
        int ret = bfld & ~7;

        if (att.equals("S")) {
            ret |= 1;
        } else if (att.equals("D")) {
            ret |= 2;
        } else if (att.equals("T")) {
            ret |= 3;
        } else if (att.equals("A")) {
            ret |= 4;
        } else {
            try {
                ret |= Integer.parseInt(att);
            } catch (NumberFormatException e) {
                throw new IOException(
                    "order must be S, D, T, A or an integer");
            }
        }

        return ret;
    }


    /**
     * Parses a bond query type string.
     * @param att attribute value
     * @param bfld order bitfield
     * @return the order bitfield with the order properly set
     */
    private static int parseQueryBondType(String att,
                                          int bfld) throws IOException {
        // Works like parseBondOrder: SD, SA and DA give 5, 6 and 7, Any leaves the low bits at 0,
        // and an integer is ORed in.
        int bfld2 = bfld & ~7;

        if (att.equals("SD")) {
            bfld2 |= 5;
        } else if (att.equals("SA")) {
            bfld2 |= 6;
        } else if (att.equals("DA")) {
            bfld2 |= 7;
        } else if (att.equals("Any")) {
            bfld2 |= 0;
        } else {
            try {
                bfld2 |= Integer.parseInt(att);
            } catch (NumberFormatException e) {
                throw new IOException("unknown query type \"" + att +
                    "\", must be SD, SA, DA, Any or an integer");
            }
        }

        return bfld2;
    }


    /**
     * Parse an atom chain topology attribute.
     * @param att attribute value
     * @param bfld order bitfield
     * @return the order bitfield with the topology properly set
     * @exception IOException if the topology does not match any of the
     *            canonical topologies
     */
    private static int parseTopology(String att,
                                     int bfld) throws IOException {
        // Both topology bits are cleared first, so "ring" gives 0x200 and "chain" gives 0x400,
        // with all other bits kept; any other text throws.
        int bfld2 = bfld & ~0x600;

        if (att.equals("ring")) {
            bfld2 |= 0x200;
        } else if (att.equals("chain")) {
            bfld2 |= 0x400;
        } else {
            throw new IOException("unknown topology \"" + att +
                "\", must be \"ring\" or \"chain\"");
        }

        return bfld2;
    }


    /**
     * Sets the atom number according to the element type set.
     */
    private static void setElement(MolAtom atom, String elementType) {
        // "R" is handled before MolAtom.numOf. Its number is the one resolveSuperatom checks to
        // recognise link nodes.
        if (elementType.equals("R")) {
            atom.setAtno(115);
        } else {
            atom.setAtno(MolAtom.numOf(elementType));
        }
    }


    /**
     * Sets the residue type.
     */
    private static void setResidueType(MolAtom atom, String resType) {
        // When residueTypeOf does not know the name, "UNK" followed by digits gives that number,
        // so "UNK25" gives 25. Plain "UNK" or non-numeric text stays 0.
        int resInt = Molecule.residueTypeOf(resType);

        if (resInt == 0) {
            if (resType.startsWith("UNK") && resType.length() != 3) {
                try {
                    // UNK followed by a residue type number
                    resInt = Integer.parseInt(resType.substring(3));
                } catch (NumberFormatException e) {
                    ;
                }
            }
        }

        atom.setResidueType(resInt);
    }


    /**
     * Sets the residue atom ID.
     */
    private static void setResidueAtomName(MolAtom atom, String resAtomName) {
        // Needs the residue type to be set already. If the name is not known, it falls back to
        // parsing a number, and unknown text leaves 0.
        int resAtomId = ResidueInfo.atomIdOf(atom.getResidueType(), resAtomName);

        if (resAtomId == 0) {
            try {
                resAtomId = Integer.parseInt(resAtomName);
            } catch (NumberFormatException e) {
                ;
            }
        }

        atom.setResidueAtomId(resAtomId);
    }


    /**
     * Sets the residue sequence.
     */
    private static void setResidueSeq(MolAtom atom, String resSeq,
                                      Hashtable seqMap) {
        // "0" means no residue. Other IDs get sequence numbers in order of first appearance, so
        // "A7", "B2", "A7" give 1, 2, 1.
        if (resSeq.equals("0")) {
            atom.setResidueSeq(0);
        } else {
            Integer val = (Integer) seqMap.get(resSeq);

            if (val == null) {
                val = new Integer(seqMap.size() + 1);
                seqMap.put(resSeq, val);
            }

            atom.setResidueSeq(val);
        }
    }


    /**
     * Sets the atom reaction stereo.
     */
    private static void setReactionStereo(MolAtom atom, String stereo) {
        // "Inv" gives 1, "Ret" gives 2, and any other text gives 0.
        int rct = 0;

        if (stereo.equals("Inv")) {
            rct = 1;
        } else if (stereo.equals("Ret")) {
            rct = 2;
        }

        atom.setReactionStereo(rct);
    }


    /**
     * Sets the atom stereo group.
     */
    private static void setStereoGroup(MolAtom atom, String stereoGroup) {
        // A prefix is followed by a number: "and2" gives type 3 with number 2, "or1" gives type 2
        // with number 1, "abs" gives type 1, and anything else gives type 0. A missing or
        // non-numeric number leaves the atom's group number as it was.
        if (stereoGroup.equals("abs")) {
            atom.setStereoGroupType(1);
        } else if (stereoGroup.startsWith("and")) {
            atom.setStereoGroupType(3);

            try {
                atom.setStereoGroupNumber(Integer.parseInt(
                    stereoGroup.substring(3)));
            } catch (NumberFormatException e) {
                ;
            }
        } else if (stereoGroup.startsWith("or")) {
            atom.setStereoGroupType(2);

            try {
                atom.setStereoGroupNumber(Integer.parseInt(
                    stereoGroup.substring(2)));
            } catch (NumberFormatException e) {
                ;
            }
        } else {
            atom.setStereoGroupType(0);
        }
    }


    /**
     * Sets the atom radical.
     */
    private static void setRadical(MolAtom atom, String radical) {
        // Named forms map to fixed codes, with divalent3 and triplet both giving 10. Other text is
        // parsed as a number, and non-numeric text gives 0.
        if (radical.equals("monovalent")) {
            atom.setRadical(1);
        } else if (radical.equals("divalent")) {
            atom.setRadical(2);
        } else if (radical.equals("divalent1")) {
            atom.setRadical(6);
        } else if (radical.equals("divalent3")) {
            atom.setRadical(10);
        } else if (radical.equals("triplet")) {
            atom.setRadical(10);
        } else if (radical.equals("trivalent")) {
            atom.setRadical(3);
        } else if (radical.equals("trivalent2")) {
            atom.setRadical(7);
        } else if (radical.equals("trivalent4")) {
            atom.setRadical(11);
        } else {
            int intRadical = 0;

            try {
                intRadical = Integer.parseInt(radical);
            } catch (NumberFormatException e) {
                ;
            }

            atom.setRadical(intRadical);
        }
    }


    /**
     * Sets the atom R group.
     */
    private static boolean setRgroup(MolAtom atom, String rgroupStr)
        throws IOException {
        // Returns true only for a positive number, which is also set on the atom. 0 means no R
        // group, while negative or non-numeric values throw.
        int rgroup = 0;

        try {
            rgroup = Integer.parseInt(rgroupStr);
        } catch (NumberFormatException e) {
            throw new IOException("invalid rgroupRef");
        }

        if (rgroup > 0) {
            atom.setRgroup(rgroup);

            return true;
        } else if (rgroup < 0) {
            throw new IOException(
                "negative rgroupRef values are not allowed");
        } else {
            return false;
        }
    }


    /**
     * Guarantees that an atom has an associated Sgroup, and returns a
     * reference to that atom.
     */
    private MolAtom resolveSuperatom(MoleculeGraph mol,
                                     int idx,
                                     String sgroupRef,
                                     Sgroup parent,
                                     boolean isRgroup) {
        // A reference of "0" leaves the atom outside any Sgroup.
        if (sgroupRef.equals("0")) {
            // leave atom as is
            return mol.getAtom(idx);
        }

        MolAtom atom = mol.getAtom(idx);

        // An atom counts as a link node when setElement gave it the number for "R" and no positive
        // rgroupRef was set.
        boolean isLinkNode = !isRgroup && atom.getAtno() == 115;

        Hashtable sgroupMap = getSgroupMap();
        SuperatomSgroup sgr = (SuperatomSgroup) sgroupMap.get(sgroupRef);

        // When a nested SuperatomSgroup body is read, the Sgroup lives in the parent Sgroup's
        // molecule; otherwise it lives in mol itself.
        Molecule parentMol = (parent != null) ? parent.getParentMolecule() :
            ((mol instanceof Molecule) ? ((Molecule) mol) : null);

        // The group is created on first reference and stored under its ID, so later atoms with the
        // same sgroupRef and the matching readSgroup call find the same object.
        if (sgr == null) {
            sgr = new SuperatomSgroup(parentMol, !isLinkNode);
            sgroupMap.put(sgroupRef, sgr);
        }

        if (isLinkNode) {
            // Replace the atom with the superatom of the Sgroup.
            SgroupAtom sa = sgr.getSuperAtom();

            // Both ID maps are rewired so that the old atom's ID now names the superatom. Queued
            // bonds, parities and link-node references that use this ID then attach to the
            // superatom.
            Hashtable  revMap = getAtomToIdMap();
            Hashtable  idMap = getAtomIdMap();

            MolAtom    oldAtm = mol.getAtom(idx);

            Object     id = revMap.get(oldAtm);
            revMap.remove(oldAtm);

            mol.setNode(idx, sa);

            revMap.put(sa, id);
            idMap.put(id, sa);

            return sa;
        }

        // Any other atom stays in place and becomes a member of the Sgroup.
        parentMol.setSgroupParent(atom, sgr, true);

        return atom;
    }


    /**
     * Sets the attachment point of an atom.
     */
    private static void setAttachmentPoint(MolAtom atom,
                                           String attachmentPoint,
                                           MoleculeGraph mol)
        throws IOException {
        // "both" gives 3, and 1 and 2 are used as given; each is stored with the smallest Sgroup
        // containing the atom. 0 clears the attachment with a null Sgroup, and other values throw.
        if (attachmentPoint.equals("both")) {
            atom.setAttach(3, findSmallestSgroup(atom, mol));
        } else {
            int attachValue = 0;

            try {
                attachValue = Integer.parseInt(attachmentPoint);
            } catch (NumberFormatException e) {
                throw new IOException("invalid attachmentPoint value");
            }

            if (attachValue < 0 || attachValue > 2) {
                throw new IOException("invalid attachmentPoint value " +
                    attachValue);
            }

            atom.setAttach(attachValue,
                (attachValue > 0) ? findSmallestSgroup(atom, mol) : null);
        }
    }


    private static Sgroup findSmallestSgroup(MolAtom atom, MoleculeGraph mol) {
        // Sgroups can only be looked up on a Molecule; for any other graph null is used.
        return (mol instanceof Molecule) ?
            (((Molecule) mol).findSmallestSgroupContaining(atom)) : null;
    }


    /**
     * Sets the query properties of an atom as in a SMARTS or the MDL MOL
     * format.
     */
    private static void setQueryProps(MolAtom atom, String queryProps)
        throws IOException {
        // The format is an optional prefix, an optional trailing query string after "str:", and
        // ';'-separated properties; "0" means none. For example, "L,C,N:H1;rb2" makes the atom a
        // list of C and N, then sets H to 1 and rb to 2.
        if (queryProps.equals("0")) {
            return;
        }

        int startIdx = 0;

        if (queryProps.startsWith("L!") ||
                queryProps.startsWith("L,")) {
            // elements of the atom list up to the ':'
            startIdx = queryProps.indexOf(':');

            if (startIdx < 0) {
                startIdx = queryProps.length();
            }

            // The character after 'L' is the list separator:
            // ',' for an atom list and '!' for a NOT list
            setAtomList(atom, queryProps.charAt(1),
                queryProps.substring(2, startIdx));
        } else if (queryProps.startsWith("A:")) {
            // atom without symbol
            startIdx = 1;

            // "A:" here and "Q:" below each set a fixed element number, and their properties start
            // after the colon at index 1.
            atom.setAtno(112);
        } else if (queryProps.startsWith("Q:")) {
            startIdx = 1;

            atom.setAtno(113);
        }

        // Everything after "str:" is kept as the atom's query string and removed before the
        // properties are parsed.
        int querystrIndex = queryProps.indexOf("str:");

        if (querystrIndex >= 0) {
            atom.setQuerystr(queryProps.substring(querystrIndex + 4));

            queryProps = queryProps.substring(0, querystrIndex);
        }

        if (startIdx == queryProps.length()) {
            // Nothing present besides symbol
            return;
        }

        if (startIdx > 0) {
            queryProps = queryProps.substring(startIdx + 1);
        }

        StringTokenizer st = new StringTokenizer(queryProps, ";");
        String          atomProp = "HXvRraushD";
        int             propIdx;

        while (st.hasMoreTokens()) {
            queryProps = st.nextToken();
            int value = 0;

            // A property is recognised by its first letter in "HXvRraushD". Its key is the letters
            // up to the first digit, sign or '*', and the rest is an integer value. "s-1" and
            // "rb-1" give 0, while "s*" and "rb*" give -2; other non-integers throw. The key "v"
            // sets the valence property instead of a query property.
            if ((propIdx = atomProp.indexOf(queryProps.charAt(0))) < 0) {
                // Unknown property: skipped.
                continue;
            }
            for (startIdx = 0; startIdx < queryProps.length(); startIdx++) {
                final char c = queryProps.charAt(startIdx);

                if (c == '*' || c == '-' || c == '+' || (c >= '0' && c <= '9')) {
                    break;
                }
            }

            String key = queryProps.substring(0, startIdx);

            if (queryProps.equals("s-1") || queryProps.equals("rb-1")) {
                value = 0;
            } else if (queryProps.equals("s*") || queryProps.equals("rb*")) {
                value = -2;
            } else {
                try {
                    value = Integer.parseInt(queryProps.substring(startIdx));
                } catch (NumberFormatException e) {
                    throw new IOException(
                        "SMARTS or MDL property does not have an integer argument");
                }
            }

            if (key.equals("v")) {
                // valence property
                atom.setValenceProp(value);
            } else {
                atom.setQProp(key, value);
            }
        }
    }


    /**
     * Creates a bond within the molecule, which represents the query
     * string as its query properties.
     */
    private static MolBond createQueryBond(MolAtom begin,
                                           MolAtom end,
                                           String mrvQueryProps)
        throws IOException {
        // "str:" followed by query text gives a QueryBond carrying that text, and "0" gives a
        // QueryBond without one; anything else throws.
        if (mrvQueryProps.startsWith("str:")) {
            return new QueryBond(begin, end, mrvQueryProps.substring(4));
        } else if (mrvQueryProps.equals("0")) {
            // no query string: the query is in the bond type and topology
            return new QueryBond(begin, end);
        }

        throw new IOException("invalid mrvQueryProps \"" + mrvQueryProps +
            "\"");
    }


    /**
     * Sets the atom alias.
     */
    private static void setAlias(MolAtom atom, String alias) {
        String labelStr = parseLabelText(atom, alias);

        if (labelStr != null) {
            atom.setAliasstr(labelStr);
        }
    }


    /**
     * Sets the extra label.
     */
    private static void setExtraLabel(MolAtom atom, String label) {
        String labelStr = parseLabelText(atom, label);

        if (labelStr != null) {
            atom.setExtraLabel(labelStr);
        }
    }


    private static String parseLabelText(MolAtom atom, String str) {
        // "0" returns null, so the caller sets no label. Otherwise entities are decoded. For the
        // atom number that "A:" sets, a quoted label longer than two characters loses its quotes,
        // so "'OH'" gives "OH". "." stands for an empty label.
        if (str.equals("0")) {
            return null;
        }

        String labelStr = decodeEntities(str);

        if (atom.getAtno() == 112 &&
                labelStr.length() > 2 && labelStr.startsWith("'") &&
                labelStr.endsWith("'")) {
            // Quotation marks are removed for A atom
            return labelStr.substring(1, labelStr.length() - 1);
        } else if (labelStr.equals(".")) {
            // Dot goes for empty string
            return "";
        }

        return labelStr;
    }


    /**
     * Sets the pseudo atom label.
     */
    private static void setPseudoAtom(MolAtom atom, String pseudo) {
        // "0" means no pseudo atom. Otherwise the atom gets a fixed number and the decoded label,
        // with "." standing for an empty label.
        if (pseudo.equals("0")) {
            return;
        }
        atom.setAtno(117);

        atom.setAliasstr(pseudo.equals(".") ? "" : decodeEntities(pseudo));
    }


    /**
     * Sets query atom list.
     */
    private static void setAtomList(MolAtom atom, char mode, String listStr)
        throws IOException {
        // mode is both the separator and the list kind: ',' selects one list number and any other
        // character selects another. Each element must resolve to a number from 1 to 109,
        // otherwise the call throws. For example, "C,N" gives the numOf values of C and N.
        StringTokenizer tok = new StringTokenizer(listStr, String.valueOf(mode));

        atom.setAtno((mode == ',') ? 110 : 238);

        Vector v = new Vector();

        while (tok.hasMoreElements()) {
            String  str = tok.nextToken();
            int     atno = MolAtom.numOf(str);

            if (atno < 1 || atno > 109) {
                throw new IOException("unknown element in list");
            }

            v.addElement(new Integer(atno));
        }

        int[] list = new int[v.size()];

        for (int i = 0; i < list.length; i++) {
            list[i] = ((Integer) v.elementAt(i)).intValue();
        }

        atom.setList(list);
    }


    /**
     * Returns the stereo bitfield according to the MDL convention.
     * @param order the MDL bond stereo value
     * @return the stereo bits of a bond bitfield
     */
    private static int mdlBondStereoFlag(int order) {
        // MDL values 1, 6, 4 and 3 map to 8, 16, 24 and 96, and all other values map to 0.
        // readBond picks the mask to replace from the bits of the result.
        if (order == 1) {
            return 8;
        }
        if (order == 6) {
            return 16;
        }
        if (order == 4) {
            return 24;
        }
        if (order == 3) {
            return 96;
        }

        return 0;
    }


    /**
     * Parses a BeldeTia-specific stereo setting.
     * @param att stereo parity settings
     * @return the stereo parity bitfield
     */
    private static int parseBeldeTiaStereo(String att) {
        // Comma-separated flags are ORed together: C gives 0x40, T gives 0x20, CTUnspec gives 0x80
        // and CARE gives 0x100, while unknown tokens are ignored. For example, "T,CARE" gives
        // 0x120. All of these lie within 0x1f8, which readBond clears first.
        int ret = 0;
        StringTokenizer st = new StringTokenizer(att, ",");

        while (st.hasMoreTokens()) {
            att = st.nextToken();

            if (att.equals("C")) {
                ret |= 0x40;
            } else if (att.equals("T")) {
                ret |= 0x20;
            } else if (att.equals("CTUnspec")) {
                ret |= 0x80;
            } else if (att.equals("CARE")) {
                ret |= 0x100;
            }
        }

        return ret;
    }


    private static void setRepetitionRange(MolAtom atom, String repStr) {
        // "first-last" gives both bounds, so "2-5" gives 2 and 5. A single "3" gives a minimum of
        // 1 and a maximum of 3. A dash at position 0 is not taken as a separator, and non-numeric
        // parts throw a NumberFormatException.
        int first = 1, last = 1;
        int dashPos = repStr.indexOf('-');

        if (dashPos > 0) {
            first = Integer.parseInt(repStr.substring(0, dashPos));
            last = Integer.parseInt(repStr.substring(dashPos + 1));
        } else {
            last = Integer.parseInt(repStr);
        }

        atom.setMinRepetitions(first);
        atom.setMaxRepetitions(last);
    }


    /**
     * Pushes five Hashtables and then four Vectors; this order fixes the getter offsets from
     * size()-9 to size()-1. The outer maps are fetched before the push, because the getters always
     * read the top context.
     */
    private void initContexts(boolean pushStack) {
        Hashtable mapAtom = null, mapSgroup = null;

        if (pushStack) {
            mapAtom = getAtomIdMap();
            mapSgroup = getSgroupMap();
        }

        // A new context for every <molecule> element.
        contextStack.addElement(new Hashtable());
        contextStack.addElement(new Hashtable());
        contextStack.addElement(new Hashtable());
        contextStack.addElement(new Hashtable());
        contextStack.addElement(new Hashtable());
        contextStack.addElement(new Vector());
        contextStack.addElement(new Vector());
        contextStack.addElement(new Vector());
        contextStack.addElement(new Vector());

        // If pushStack==true, then copy references created in outer molecule to the new inner molecule
        if (pushStack) {
            Hashtable mapAtom1 = getAtomIdMap();
            Hashtable mapAtom2 = getAtomToIdMap();
            Hashtable mapSgroup1 = getSgroupMap();

            // The atom-to-ID map is rebuilt from the outer ID map rather than copied. The residue,
            // parity and bond containers start empty. Entries added inside do not reach the outer
            // maps, but the atom and Sgroup objects themselves are shared.
            for (Enumeration keys = mapAtom.keys(); keys.hasMoreElements();) {
                String id = (String) keys.nextElement();
                Object  atom = mapAtom.get(id);

                mapAtom1.put(id, atom);
                mapAtom2.put(atom, id);
            }
            for (Enumeration keys = mapSgroup.keys(); keys.hasMoreElements();) {
                String id = (String) keys.nextElement();
                mapSgroup1.put(id, mapSgroup.get(id));
            }
		}
    }


    private void popContext() {
        // Removes exactly the nine containers pushed by initContexts, which uncovers the outer
        // context.
        contextStack.setSize(contextStack.size() - 9);
    }


    /**
     * Returns the ID-to-atom map, the first of the nine entries. With two contexts the size is 18,
     * so this reads index 9.
     */
    private Hashtable getAtomIdMap() {
        return (Hashtable)
            contextStack.elementAt(contextStack.size() - 9);
    }


    private Hashtable getAtomToIdMap() {
        return (Hashtable)
            contextStack.elementAt(contextStack.size() - 8);
    }


    /**
     * Maps residue ID text to the Integer sequence number assigned by setResidueSeq.
     */
    private Hashtable getResidueSeqMap() {
        return (Hashtable)
            contextStack.elementAt(contextStack.size() - 7);
    }


    /**
     * Maps Sgroup IDs to Sgroups. Entries are added by resolveSuperatom and replaced by
     * readSgroup.
     */
    private Hashtable getSgroupMap() {
        return (Hashtable)
            contextStack.elementAt(contextStack.size() - 6);
    }


    /**
     * Maps each atom to the raw parity array built by readAtomParity.
     */
    private Hashtable getAtomParityMap() {
        return (Hashtable)
            contextStack.elementAt(contextStack.size() - 5);
    }


    /**
     * Holds the begin atom IDs of queued bonds; entry k of the four bond Vectors describes the
     * same bond.
     */
    private Vector getBondBeginIds() {
        return (Vector)
            contextStack.elementAt(contextStack.size() - 4);
    }


    private Vector getBondEndIds() {
        return (Vector)
            contextStack.elementAt(contextStack.size() - 3);
    }


    /**
     * Holds the order bitfields of queued bonds as Integer objects.
     */
    private Vector getBondOrders() {
        return (Vector)
            contextStack.elementAt(contextStack.size() - 2);
    }


    /**
     * Holds one-element Object arrays containing mrvQueryProps text, or null for a plain bond.
     */
    private Vector getBondQueryProps() {
        return (Vector)
            contextStack.elementAt(contextStack.size() - 1);
    }

}
