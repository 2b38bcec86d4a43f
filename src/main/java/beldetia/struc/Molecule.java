package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Molecule is a MoleculeGraph extended with S-groups. This class adds handling
 * of these S-groups to MoleculeGraph.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 7275486436840296305L;

    /** Avoids re-creation at each call of getGraphUnionAsSelection(). */
    private transient SelectionMolecule selectionCache = null;
    private transient long selectionCacheStamp = 0;
    
    private transient Molecule unionCache = null;
    private transient long lastSgroupStamp = 0;

    /** Registered S-groups, children included. */
    private transient Vector sgroups = null;

    /** Start position in input file. */
    private transient long startPosition = 0;

    /** End position in input file. */
    private transient long endPosition = 0;

    /** Name or alternative id. */
    private transient String name = "";

    /** Comment line. */
    private transient String comment = "";

    /** Format used to import molecule. */
    private transient String inputFormat = null;

    /** Custom properties of the molecule. */
    transient private MPropertyContainer propertyContainer;

    /**
     * These classes are loaded on first use and then reused.
     */
    static Class atomClass, moleculeClass, selectionMoleculeClass;

    /**
     * Creates an empty molecule. Takes the input format from the model if it
     * has one. Extends the arrays with the given number of items as
     * specified.
     * 
     * @param model The model molecule (optional)
     * @param initAtom Number of new atoms to initialize
     * @param initBond Number of new bonds to initialize
     */
    public Molecule(Molecule model, int initAtom, int initBond) {
        super(model, initAtom, initBond);
        if (model != null) {
			String modelInputFormat = model.getInputFormat();
			if (modelInputFormat != null) {
				inputFormat = modelInputFormat;
			}
		}
        // Every new molecule gets its own empty property container. The input format is copied
        // only when the model has one.
        propertyContainer = new MPropertyContainer();
    }

    /**
     * Creates a molecule including only the given atom.
     * 
     * @param model The model molecule (optional)
     * @param atom The atom to include in the molecule
     */
    public Molecule(Molecule model, MolAtom atom) {
        this(model, 1, 0);
        add(atom);
    }

    /**
     * Creates a molecule including only the given bond.
     * 
     * @param model The model molecule (optional)
     * @param bond The bond to include in the molecule
     */
    public Molecule(Molecule model, MolBond bond) {
        this(model, 0, 1);
        add(bond);
    }

    /**
     * Creates an empty molecule from the given model. Sets the initial
     * capacity of the arrays to 32.
     * 
     * @param model The molecule to copy attributes from (optional)
     */
    public Molecule(Molecule model) {
        this(model, 32, 32);
    }

    /**
     * Creates an empty <code>Molecule</code> without a model.
     * 
     * @see #Molecule(Molecule)
     */
    public Molecule() {
        this(null);
    }

    public void setDim(int dim) {
        super.setDim(dim);
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            // The low two bits of dim are copied into every S-group graph.
            getSgroup(i).sgroupGraph.flags = dim & 3;
        }
    }

    public void clear() {
        super.clear();
        // This override resets only the start position. The end position, name, comment and
        // properties stay as they are.
        startPosition = 0;
    }

    //-------------------- Location, properties, input file --------------------

    /**
     * Prepares the molecule for a new import: sets the input format and clears
     * the end position, S-groups, name, comment and properties.
     * 
     * @param declaredSource The molecule format, used to set the import format.
     */
    public void clearForImport(String declaredSource) {
        setInputFormat(declaredSource);

		super.clearForImport(declaredSource);

        endPosition = 0;
        sgroups = null;
        name = "";
        comment = "";
        clearProperties();
        // The selection cache is emptied in place, not dropped.
        if (selectionCache != null) {
            selectionCache.removeAll();
        }
        unionCache = null;
    }

    /**
     * Returns the start position of the molecule in the input file,
     * but returns 0 if a molecule was not imported from an input file.
     */
    public long getStartPosition() {
        return startPosition;
    }

    /**
     * Sets the start position in the input file where this molecule's definition
     * started.
     * 
     * @param startPos The initial setting is a <code>0</code> value.
     */
    public void setStartPosition(long startPos) {
        this.startPosition = startPos;
    }

    /**
     * Returns the end position of the molecule in the input file. If the
     * molecule was not imported from a file, the return value is <code>0</code>.
     * 
     * @return Returns the end position in the import file.
     */
    public long getEndPosition() {
        return endPosition;
    }

    /**
     * Sets the imported end position in the molecule import file.
     * 
     * @param endPos The initial setting is a <code>0</code> value.
     */
    public void setEndPosition(long endPos) {
        this.endPosition = endPos;
    }

    /**
     * Returns the name or title of this molecule. Default is "".
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the molecule name.
     * Calling this method with a <code>null</code> value will be interpreted as an
     * empty <code>String</code>.
     * @param name The new name of the molecule.
     */
    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    /**
     * Returns the comment line of the molecule. The default value is "".
     */
    public final String getComment() {
        return comment;
    }

    /**
     * Sets the comment line of the molecule.
     * Calling this method with a <code>null</code> value will be interpreted as an
     * empty <code>String</code>.
     *
     * @param comment The new comment text of the current molecule.
     */
    public final void setComment(String comment) {
        this.comment = comment != null ? comment : "";
    }

    /**
     * The symbol of the most recent input format used on this molecule.
     */
    public final String getInputFormat() {
        return inputFormat;
    }

    /**
     * Sets the input format used to import this molecule.
     *
     * @param format The new input format.
     */
    public void setInputFormat(String format) {
        this.inputFormat = format;
    }

    /**
     * Returns a reference pointing to the object holding
     * custom properties.
     * @return A reference pointing to the object holding
     * custom properties.
     */
    public MPropertyContainer properties() {
        return propertyContainer;
    }

    /**
     * Removes the custom properties of this molecule.
     */
    public void clearProperties() {
        propertyContainer.clear();
    }
    
    /**
     * Returns the number of custom properties stored for the molecule.
     * @return Size of the object holding custom properties.
     */
	public int getPropertyCount() {
		return propertyContainer.size();
	}
	
	/**
	 * Returns enumeration of the property keys stored for this molecule.
	 */
    public Enumeration getPropertyKeys() {
        return propertyContainer.getKeys();
    }

    /**
     * Gets the key of property at index <code>i</code>.
     * 
     * @return key
     */
	public String getPropertyKey(int i) {
		return propertyContainer.getKey(i);
	}

    /**
     * Returns a <code>String</code> value stored for the
     * property <code>key</code>.
     */
    public String getProperty(String key) {
        return propertyContainer.getString(key);
    }

    /**
     * Returns the object value stored for the property
     * <code>key</code>.
     */
    public Object getPropertyObject(String key) {
        return propertyContainer.getObject(key);
    }

    /**
     * Sets a molecule property as a <code>String</code>.
     * @param key The property to be set.
     * @param value The new value to be associated with the property specified in <code>key</code>.
     */
    public void setProperty(String key, String value) {
        propertyContainer.setString(key, value);
    }

    /**
     * Sets a property of any type.
     * @param key The property to be set.
     * @param value The new value to be associated with the property specified in <code>key</code>.
     */
    public void setPropertyObject(String key, Object value) {
        propertyContainer.setObject(key, value);
    }

    //-------------------------- Atom label utilities --------------------------

    /**
     * Returns the code of the residue/pseudo atom referred to by the given symbol.
     */
    public static int residueTypeOf(String symbol) {
        return MolAtom.residueTypeOf(symbol);
    }

    /**
     * Returns the residue symbol for the given residue code.
     */
    public static String residueSymbolOf(int type) {
        return MolAtom.residueSymbolOf(type);
    }

    //-------------------------- Manipulative methods --------------------------

    protected void setNode0(int idx, CNode node) {
        // The old node must be read before super.setNode0 overwrites the slot.
        MolAtom oldNode = getAtom(idx);

        super.setNode0(idx, node);

        if (node instanceof SgroupAtom) {
            SgroupAtom newSgroupAtom = (SgroupAtom)node;
            SuperatomSgroup sgroup = newSgroupAtom.getSgroup();
            // The new node's S-group is registered only once. Ownership moves to this molecule
            // only when the node is that S-group's superatom.
            if (indexOf(sgroup) < 0) {
                addSgroup(sgroup, sgroup.getSuperAtom() == newSgroupAtom);
            }
        }

        if (oldNode == null || sgroups == null) {
            return;
        }

        // The loop records two things: whether the new node is already the superatom of some
        // registered S-group, and the index of the S-group whose superatom was the old node. Every
        // superatom S-group that held the old node gets the new node in the same position.
        boolean isSuperatomReplaced = false;
        int replacementIdx = -1;
        for (int i = sgroups.size() - 1; i >= 0; i--) {
            Sgroup sgroup = (Sgroup)sgroups.elementAt(i);

            if (!(sgroup instanceof SuperatomSgroup)) {
                continue;
            }

            SuperatomSgroup ssgroup = (SuperatomSgroup)sgroup;

            SgroupAtom superAtom = ssgroup.getSuperAtom();
            // Note whether the new node already is a superatom, and which
            // S-group had the old node as its superatom
            if (superAtom == node) {
                isSuperatomReplaced = true;
            } else if (superAtom == oldNode) {
                replacementIdx = i;
            }

            int found;
            if ((found = sgroup.indexOf(oldNode)) >= 0) {
                sgroup.setAtom(found, (MolAtom)node);
            }
        }

        // The S-group that lost its superatom is handled only when the new node is not already a
        // superatom here. A new SgroupAtom's own S-group then takes that slot; any other node
        // drops the S-group.
        if (!isSuperatomReplaced && replacementIdx >= 0) {
            if (node instanceof SgroupAtom) {
                // The new node is the superatom of another S-Group
                replaceSgroup(((SgroupAtom)node).getSgroup(), replacementIdx);
            } else {
                removeSgroupAt(replacementIdx);
            }
        }
    }

    /**
     * Removes a node from the graph.
     *
     * @param node The node to be removed.
     * @param asymForSgroups Flags; if bit 1 is set, the S-groups are
     *   updated as well.
     */
    public void removeNode(CNode node, int asymForSgroups) {
        int dist = indexOf(node);
        if (dist >= 0) {
            removeNodeAt(dist, asymForSgroups);
        }
    }

    /**
     * Removes a node from the graph.
     *
     * @param dist  the index of the node to be removed.
     * @param asymForSgroups Flags; if bit 1 is set, the S-groups are
     *   updated as well.
     */
    public void removeNode(int dist, int asymForSgroups) {
        removeNodeAt(dist, asymForSgroups);
    }

    private void removeNodeAt(int dist, int asymForSgroups) {
        MolAtom atom = getAtom(dist);
        // The lowest bit (value 1) of asymForSgroups selects S-group updating. This must run
        // before super.removeNode while dist still refers to this atom. Removing a superatom
        // unregisters its whole S-group first.
        if (sgroups != null && (asymForSgroups & 1) != 0) {
            if (atom instanceof SgroupAtom) {
                removeSgroupAt(sgroups.indexOf(((SgroupAtom)atom).getSgroup()));
            }

            // This walks from the end, so removing entry i leaves the lower, unvisited indices in
            // place.
            for (int i = getSgroupCount() - 1; i >= 0; i--) {
                Sgroup sgroup = getSgroup(i);
                sgroup.removeAtom(atom);
                if (sgroup.isEmpty()) {
                    removeSgroupAt(i);
                }
            }
            // An empty list is reset to null. A null list means "no S-groups", and getSgroupCount
            // treats it as 0.
            if (sgroups.size() == 0) {
                sgroups = null;
            }
        }
        super.removeNode(dist, asymForSgroups); 
    }

    /**
     * Removes a given edge from the graph.
     *
     * @param edge  the edge to be removed.
     * @param asymForSgroups Flags; if bit 1 is set, the S-groups are
     *   updated as well.
     */
    protected void removeEdge(CEdge edge, int asymForSgroups) {
        int size = edgeCount;
        for (int i = 0; i < size; i++) {
            if (edges[i] == edge) {
                removeEdgeAt(i, asymForSgroups);
                return;
            }
        }
    }

    /**
     * Removes a given edge from the graph specified by its index.
     *
     * @param dist  the index of the edge to be removed
     * @param asymForSgroups Flags; if bit 1 is set, the S-groups are
     *   updated as well.
     */
    protected void removeEdge(int dist, int asymForSgroups) {
        removeEdgeAt(dist, asymForSgroups);        
    }

    private void removeEdgeAt(int dist, int asymForSgroups) {
        // The bond is detached from the S-groups of its SgroupAtom ends while edges[dist] still
        // holds it, that is, before the superclass removes it.
        if (sgroups != null && (asymForSgroups & 1) != 0) {
            MolBond bond = (MolBond)edges[dist];
            MolAtom a1 = bond.getAtom1();
            if (a1 instanceof SgroupAtom) {
                ((SgroupAtom)a1).getSgroup().removeBond(bond);
            }
            MolAtom a2 = bond.getAtom2();
            if (a2 instanceof SgroupAtom) {
                ((SgroupAtom)a2).getSgroup().removeBond(bond);
            }
        }

        super.removeEdge(dist, asymForSgroups);
    }

    /**
     * Removes all edges from this graph. For every <code>Sgroup</code> within, the associated
     * edges are removed from the S-group's <code>sgroupGraph</code>.
     */
    public void removeAllEdges() {
        // The S-group graphs lose their edges first, then the molecule's own edges are removed.
        if (sgroups != null) {
            for (int i = 0; i < sgroups.size(); i++) {
                ((Sgroup)sgroups.elementAt(i)).removeEdges();
            }
        }
        super.removeAllEdges();
    }

    /**
     * Removes all S-groups, then everything removed by the superclass.
     * @see beldetia.struc.CGraph#clear()
     */
    public void removeAll() {
        // The list is dropped wholesale; the parent links of the dropped S-groups are not changed
        // here.
        sgroups = null;
        super.removeAll();
    }

    public boolean clean(int dim, String options, ProgressObserver po) {
        boolean guiContracted = isGUIContracted();
        if (guiContracted) {
            setGUIContracted(false);
        }
        
        try {
            // The GUI contracted state is restored in finally, so it comes back even if the
            // superclass throws.
            boolean cleaned = super.clean(dim, options, po);
            // Contraction runs only after a successful clean, and it uses flags 0.
            if (cleaned) {
                // contract SuperatomSgroups whose state is 3
                for (int i = 0; i < getSgroupCount(); i++) {
                    Sgroup sg = getSgroup(i);
                    if (sg instanceof SuperatomSgroup) {
                        SuperatomSgroup ssg = (SuperatomSgroup) sg;
                        if (ssg.getXState() == 3) {
                            ssg.contract(0);
                        }
                    }
                }
            }
            
            return cleaned;
        } finally {
            if (guiContracted) {
                setGUIContracted(true);
            }
        }
    }

    public void aromatize(int changedFlags) {
        boolean guiContracted = isGUIContracted();
        if (guiContracted) {
            setGUIContracted(false);
        }

        try {
            super.aromatize(changedFlags);
        } finally {
            if (guiContracted) {
                setGUIContracted(true);
            }
        }
    }

    public void dearomatize() {
        boolean guiContracted = isGUIContracted();
        if (guiContracted) {
            setGUIContracted(false);
        }

        try {
            super.dearomatize();
        } finally {
            if (guiContracted) {
                setGUIContracted(true);
            }
        }
    }

    public void clonecopy(CGraph model) {
        if (model instanceof Molecule) {
            Molecule useThis = (Molecule)model;
            // A Molecule target gets the fields, a property container clone and S-group clones.
            // Any other graph gets only the superclass copy.
            clonecopyWithoutSgroups(useThis);
            copySgroupsTo(useThis);
        } else {
            super.clonecopy(model);
        }
    }

    private void remapChildSgroups(Sgroup fromSgroup, Sgroup toSgroup) {
        int toSgroupChildSgroupCount = toSgroup.getChildSgroupCount();
        Molecule oldMol = fromSgroup.getParentMolecule();

        for (int i = 0; i < toSgroupChildSgroupCount; i++) {
            int j = oldMol.indexOf(fromSgroup.getChildSgroup(i));
            Sgroup childSgroup = toSgroup.getChildSgroup(i);
            childSgroup.setParentMolecule(toSgroup.getParentMolecule());
            // Puts each cloned child at the index its original has in the source molecule's list,
            // so the cloned list keeps the source order. This relies on fromSgroup and toSgroup
            // listing their children in the same order. It also needs this list to be at least as
            // long as the source list; copySgroupsTo sizes it that way beforehand.
            if (sgroups.elementAt(j) != childSgroup) {
                sgroups.setElementAt(childSgroup, j);
            }
        }

        for (int i = 0; i < toSgroupChildSgroupCount; i++) {
            remapChildSgroups(fromSgroup.getChildSgroup(i), toSgroup.getChildSgroup(i));
        }
    }

    /**
     * Fills the S-group list of this molecule with already created clones:
     * for each S-group of fromTarget, its index in toOriginal selects the
     * clone in toTarget.
     * @param fromTarget non-null, molecule whose S-group order is used
     * @param toOriginal non-null, molecule containing the original S-groups
     * @param toTarget non-null, molecule containing the clones of the
     * S-groups in toOriginal
     */
    protected final void addSgroupClones(Molecule fromTarget, 
            Molecule toOriginal, Molecule toTarget) {
        int sgroupsO = fromTarget.getSgroupCount();
        if (sgroupsO == 0) {
            return;
        }

        if (sgroups == null) {
            sgroups = new Vector();
        }

        if (sgroups.size() != sgroupsO) {
            sgroups.setSize(sgroupsO);
        }
        
        // Example: fromTarget holds [A, B], toOriginal holds [B, A] and toTarget holds [B', A'].
        // This molecule then gets [A', B']. An S-group that toOriginal does not contain leaves its
        // slot unchanged, which is null if setSize just grew the list.
        for (int i = 0; i < sgroupsO; i++) {
            int j = toOriginal.indexOf(fromTarget.getSgroup(i));
            if (j >= 0) {
                sgroups.setElementAt(toTarget.getSgroup(j), i);
            }
        }
    }

    protected void clonecopyWithoutSgroups(Molecule goal) {
        super.clonecopy(goal);
        goal.startPosition = startPosition;
        goal.endPosition = endPosition;
        goal.name = name;
        goal.comment = comment;
        goal.inputFormat = inputFormat;
        // The target gets its own clone of the container, so setting a property on one molecule
        // does not change the container of the other.
        goal.propertyContainer = (MPropertyContainer)propertyContainer.clone();
    }

    /**
     * Copies s-group data from this molecule to another one.
     */
    private void copySgroupsTo(Molecule useThis) {
        if (sgroups != null) {
            Molecule newOwner = useThis;
            if (newOwner.sgroups != null) {
                // The target list is resized to our count and every slot is nulled. A stale entry
                // then cannot survive in a slot that cloning fails to fill.
                newOwner.sgroups.setSize(sgroups.size());

                for (int i = 0; i < sgroups.size(); i++) {
                    newOwner.sgroups.setElementAt(null, i);
                }
            } else {
                newOwner.sgroups = new Vector();
                newOwner.sgroups.setSize(sgroups.size());
            }

            for (int i = 0; i < sgroups.size(); i++) {
                Sgroup sgroup = (Sgroup)sgroups.elementAt(i);
                Molecule oldOwner = sgroup.getParentMolecule();
                // Every registered S-group must be owned by this molecule before it can be cloned
                // into another one.
                if (oldOwner != this) {
                    throw new RuntimeException(this+" is not a parent of "+
                                               "child S-group "+sgroup);
                }

                // Children are skipped here because cloning the root already clones them.
                // remapChildSgroups then puts each child clone in its original slot.
                if (sgroup.getParentSgroup() == null) {
                    Sgroup sgroupClone = sgroup.cloneSgroup(newOwner, null);
                    newOwner.sgroups.setElementAt(sgroupClone, i);
                    newOwner.remapChildSgroups(sgroup, sgroupClone);
                }
            }
            
            for (int i = 0; i < getSgroupCount(); i++) {
                // Only root S-groups are cloned directly, and remapChildSgroups fills in their
                // children. A registered S-group that is not reachable from a registered root
                // leaves its slot null, and that null is reported here.
                if (useThis.getSgroup(i) == null) {
                    throw new RuntimeException("sgroups[" + i + "] == null " +
                        "in clonecopy");
                }
            }
        }
    }

    /**
     * Copies the fields of this molecule into the given graph; the property
     * container is shared, the S-groups are cloned.
     *
     * @param   model  the target object
     */
    public void clonelesscopy(CGraph model)
    {
	super.clonelesscopy(model);

	if(model instanceof Molecule)
	{
	    Molecule useThis = (Molecule) model;
	    
	    useThis.startPosition = startPosition;
	    useThis.endPosition = endPosition;
	    useThis.name = name;
	    useThis.comment = comment;
	    useThis.inputFormat = inputFormat;
            // The container is shared, so a property set on either molecule shows up in both.
            useThis.propertyContainer = propertyContainer;	
	    copySgroupsTo(useThis);
	}
    }

    public Molecule cloneMolecule() {
        // The arrays are presized to the current atom and bond counts.
        Molecule newMolecule = new Molecule(null, nodeCount, edgeCount);
        clonecopy(newMolecule);
        return newMolecule;
    }    

    /**
     * Clones the molecule.
     *
     * @return A new molecule that is a clone of the molecule this method is
     *         called on.
     */
    public final Object clone() {
        // The result always comes from cloneMolecule.
        return cloneMolecule();
    }

    //----------------------- Image and text export methods --------------------

    public MolImageSize getImageSize(String type) {
        CallbackIface module = (CallbackIface)MolExportModule.loadMarvinModule(type);
        return (MolImageSize)module.callback("getImageSize", 
                new Object[] { this, type });
    }

    /**
     * Converts into the specified <code>String</code> output format.
     * A single trailing new line character is removed.
     * @param type The export format.
     * @return the molecule in the specified format.
     */
    public final String toFormat(String type) {
        try {
            return exportToFormat(type);
        } catch (MolExportException e) {
            // Only the message is carried over; the MolExportException itself is not attached as
            // the cause.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Exports into the specified <code>String</code> output format.
     * A single trailing new line character is removed.
     * @param type Name of the export format.
     * @throws MolExportException Export failure message.
     * @return Molecule representation in the requested text format.
     */
    public final String exportToFormat(String type) throws MolExportException {
        String ret;
        Object template = exportToObject(type);
        if (template != null && template instanceof String) {
            ret = (String)template;
            int len = ret.length();
            // Only a lone newline at the very end is trimmed. Example: "a\n" becomes "a", but
            // "a\nb\n" stays unchanged because its first '\n' is at index 1, not 3.
            if (len > 0 && ret.indexOf('\n') == len - 1)
                ret = ret.substring(0, len - 1);
            return ret;
        } else {
            // Binary results and null results both give null here.
            return null;
        }
    }

    /**
     * Exports molecule into the given output format as a <code>byte array</code>.
     * A <code>String</code> result is converted.
     * @param type Export file format.
     * @return A byte array, <code>null</code> if there is no such result.
     */
    public final byte[] toBinFormat(String type) {
        try {
            return exportToBinFormat(type);
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Exporting into the given output format. Returns the export result converted
     * into a <code>byte array</code> if it is of <code>String</code> type.
     * @param type Export file format.
     * @return A byte array, even if the export returns a <code>String</code>.
     * @throws MolExportException on export failure
     */
    public final byte[] exportToBinFormat(String type) throws MolExportException {
        Object ret;
        Object o = exportToObject(type);
        if (o != null) {
            if (o instanceof String) {
                String output = (String)o;
                int len = output.length();
                byte bstart[] = new byte[len];
                for (int i = 0; i < len; i++) {
                    // Each char is narrowed to its low 8 bits. U+00E9 becomes 0xE9, and U+0151
                    // becomes 0x51.
                    bstart[i] = (byte)output.charAt(i);
                }
                ret = bstart;
            } else if (o instanceof byte[]) {
                ret = (byte[])o;
            } else {
                ret = null;
            }
        } else {
            ret = null;
        }

        return (byte[])ret;
    }

    /**
     * Exports into the given output format. The reported type may be <code>String</code>
     * or <code>byte array</code>, depending on the export format.
     * @param type Name of the export format.
     * @return Molecule representation in the requested text or binary format.
     */
    public Object toObject(String type) {
        try {
            return exportToObject(type);
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Exports into the given output format. The reported type may be <code>String</code>
     * or <code>byte array</code>, depending on the export format.
     * @param type Name of the export format.
     * @throws MolExportException on export failure
     * @return Molecule representation in the requested text or binary format.
     */
    public Object exportToObject(String type) throws MolExportException {
        MolExportModule me = MolExportModule.loadMarvinModule(type);
        // An unknown format raises MolExportException.
        if (me == null)
            throw new MolExportException("Cannot export in unknown format "+
                                         "\"" +type+"\"");

        return runExport(new Molecule[] { this }, type, me);
    }

    static Object runExport(Molecule structures[], 
                                   String type, MolExportModule me) 
                                       throws MolExportException {
        Object result, o2;
        result = me.open(type);
        StringBuffer strbuf = null;
        ByteArrayOutputStream baos = null;

        if (result != null) {
            if (result instanceof String) {
                strbuf = new StringBuffer((String)result);
            } else if (result instanceof byte[]) {
                baos = new ByteArrayOutputStream();
                try {
                    baos.write((byte[])result);
                } catch (IOException e) {
                    throw new MolExportException(
                                          "Cannot write byte array output stream");
                }
            }
        }

        for (int i = 0; i < structures.length; i++) {
            // A null from convert aborts the export with an exception, after open has run and
            // without calling close.
            if ((result = me.convert(structures[i])) == null) {
                throw new MolExportException(me + ".convert " + "returns null");
            } else if (result instanceof String) {
                // Text and binary pieces are gathered in separate buffers. If any piece was a
                // String, the String result is returned and any bytes are dropped.
                if (strbuf != null)
                    strbuf.append((String) result);
                else
                    strbuf = new StringBuffer((String) result);
            } else if (result instanceof byte[]) {
                if (baos == null)
                    baos = new ByteArrayOutputStream();
                
                try {
                    baos.write((byte[]) result);
                } catch (IOException e) {
                    throw new MolExportException(
                                          "Cannot write byte array output stream");
                }
            }
        }

        o2 = me.close();
        if (o2 != null) {
            if (o2 instanceof String) {
                if (strbuf == null) {
                    strbuf = new StringBuffer();
                }
                strbuf.append((String)o2);
            } else if (o2 instanceof byte[]) {
                if (baos == null) {
                    baos = new ByteArrayOutputStream();
                }

                try {
                    baos.write((byte[])o2);
                } catch (IOException e) {
                    throw new MolExportException(
                                          "Cannot write byte array output stream");
                }
            }
        }

        if (strbuf != null) {
            result = strbuf.toString();
        } else if (baos != null) {
            result = baos.toByteArray();
        }

        // If no piece was a String or a byte array, the last convert result is returned as it is.
        // With an empty structures array, the value from open is returned.
        return result;
    }

    /**
     * Draws this molecule with the "image:" export module of the given format.
     * @param  g  The Graphics object to be used for drawing this molecule
     * graph.
     * @param  format  The image format.
     */
    public void draw(Graphics g, String format) {
        format = "image:" + format;
        MolExportModule me = MolExportModule.loadMarvinModule(format);
        // An unknown image format draws nothing. The module must implement CallbackIface.
        if (me == null) {
            return;
        }
        
        me.open(format);
        
        /*
         * The module is called through its callback interface; the molecule,
         * the format string and the Graphics object are passed to it.
         */
        CallbackIface cb = (CallbackIface)me;
        
        cb.callback("drawMolecule", 
                                 new Object[] {this, format, g});
    }

    /**
     * Reuses the atom at the given index with the given type, or creates
     * a new atom if the index is beyond the current atoms.
     *
     * @param  type  the type of the requested MolAtom
     * @param  dist index of the node to be reused
     */
    public MolAtom reuseAtom(int type, int dist) {
	MolAtom retval;
	CNode[] tmpNodes = nodes;

	if(nodeCount > dist) {
	    retval = (MolAtom)(tmpNodes[dist]);

	    // type 116 requests an S-group atom
	    if(type == 116) {
		retval = new SgroupAtom(null);
		tmpNodes[dist] = retval;
	    } else {
		// An existing atom is reused in place only when its class is exactly MolAtom. An atom of a
		// subclass is replaced by a new MolAtom in the same slot.
		if(retval.getClass() == (atomClass == null ? 
				    (atomClass = loadClass("beldetia.struc.MolAtom")): atomClass)) {
		    // This is the optimal path
		    retval.parent = this;
		    retval.state = dist;
		    retval.reinit(type);
		} else {
		    tmpNodes[dist] = retval = new MolAtom(type);
		}
	    }
	} else {
	    if(type == 116) {
		retval = new SgroupAtom(null);
	    } else {
		retval = new MolAtom(type);
	    }

	    // Past the current count, the new atom is appended at nodeCount, not at dist, so calls
	    // must use consecutive indices. addNode0 registers the S-group of an SgroupAtom.
	    addNode0(retval);
	}

	return retval;
    }

    /**
     * For a series of calls to reuseAtom followed by exactly one call
     * to endReuse.
     * @param fullLen full (sub-)length of the arrays in question
     */
    public void endReuse(int fullLen) {
	// Atoms at fullLen and above remain in the array but are no longer counted.
	nodeCount = fullLen;

	resetCtab();
    }

    public CGraph newInstance() {
        Molecule model = new Molecule();
        makeItSimilar(model);
        return model;
    }

    /**
     * Makes the given graph similar to this one; for a molecule the input
     * format is copied as well.
     *
     * @param model The molecule which is to be the same as this one.
     */
    protected void makeItSimilar(CGraph model) {
        super.makeItSimilar(model);

        if (model instanceof Molecule) {
            ((Molecule)model).inputFormat = inputFormat; 
        }
    }

    /**
     * Returns this molecule itself.
     */
    public Molecule getSimplifiedMolecule() {
        return this;
    }

    public boolean isReaction() {
        return false;
    }

    /**
     * Checks whether the molecule consists of a single S-group, apart from
     * legal attachment atoms of a superatom S-group.
     */
    public boolean isSgroup() {
        if (getSgroupCount() == 1) {
            Sgroup sg = getSgroup(0);
            int k = 0;
            MoleculeGraph u = getGraphUnion();
            // This is true when the graph union is a single SgroupAtom, or when every atom outside
            // the one S-group is a legal attachment of a superatom S-group. Any outside atom of
            // another S-group kind gives false.
            if (u.getNodeCount() == 1 && 
                u.getAtom(0) instanceof SgroupAtom) {
                return true;
            }
            for (int i = 0; i < u.getAtomCount(); i++) {
                MolAtom atom = u.getAtom(i);
                if (sg.indexOf(atom) < 0) {
                    if (sg instanceof SuperatomSgroup) {
                        if (!((SuperatomSgroup)sg).isLegalAttachment(atom)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the ligand atoms of s-groups.
     */
    public MolAtom[] getSgroupLigands() {
        if (getSgroupCount() == 1) {
            MoleculeGraph u = getGraphUnion();
            Vector ligands = new Vector();
            for (int i = 0; i < u.getAtomCount(); i++) {
                MolAtom atom = u.getAtom(i);
                if (findSgroupOf(atom) == null) {
                    // An atom outside all S-groups counts only if it has exactly one bond and that
                    // bond leads to an S-group atom. Any other outside atom gives null. If there
                    // are no outside atoms, the result is an empty array.
                    if (atom.getEdgeCount() == 1 && 
                        findSgroupOf((MolAtom)atom.getLigand(0)) != null) {
                        ligands.addElement(atom);
                    } else {
                        return null;
                    }
                }
            }
            MolAtom[] ret = new MolAtom[ligands.size()];
            ligands.copyInto(ret);
            return ret;
        }
        return null;
    }
    
    /**
     * Find an expandable, but unexpanded s-group in this molecule.
     */
    public final Sgroup findExpandableSgroup() {
        if (sgroups != null) {
            for (int i = sgroups.size() - 1; i >= 0; i--) {
                Sgroup sgroup = (Sgroup)sgroups.elementAt(i);
                // The scan runs from the end, so the last registered matching S-group is returned.
                if (sgroup instanceof Expandable && 
                    !((Expandable)sgroup).isExpanded()) {
                    return sgroup;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Find an expandable and expanded s-group in this molecule.
     */
    public final Sgroup findContractableSgroup() {
        if (sgroups != null) {
            for (int i = sgroups.size() - 1; i >= 0; i--) {
                Sgroup sgroup = (Sgroup)sgroups.elementAt(i);
                if (sgroup instanceof Expandable && 
                    ((Expandable)sgroup).isExpanded()) {
                    return sgroup;
                }
            }
            return null;
        } else {
            return null;
        }
    }
                
    /**
     * Returns a new array of the registered s-groups.
     */
    public final Sgroup[] getSgroupArray() {
        if (sgroups == null) {
            return new Sgroup[0];
        } else {
            Sgroup[] ret = new Sgroup[sgroups.size()];
            sgroups.copyInto(ret);
            return ret;
        }
    }

    public final int getSgroupCount() {
        return sgroups == null ? 0 : sgroups.size();
    }
    
    /**
     * Provides indexed access to the s-groups.
     *
     * @return The <code>idx</code>th s-group.
     */
    public final Sgroup getSgroup(int idx) {
        // idx must be below getSgroupCount(). With no S-groups the list is null, so any call
        // fails.
        return (Sgroup)sgroups.elementAt(idx);
    }

    /**
     * Returns a new array of the registered s-groups, sorted.
     */
    public final Sgroup[] getSortedSgroups() {
        if (sgroups == null) {
            return new Sgroup[0];
        } else {
            Sgroup[] ret = new Sgroup[sgroups.size()];
            sgroups.copyInto(ret);
            Sgroup.sort(ret, 1);
            return ret;
        }
    }
    
    /**
     * Finds the position of the given <CODE>Sgroup</CODE>
     * object in the <CODE>Vector</CODE> of the S-Group
     * objects of the current molecule. If the S-Group is not
     * found in the molecule, <CODE>-1</CODE> is returned.
     * 
     * @param sgroup Sgroup object, whose position in the molecule
     *               is searched for.
     * @return The position of the requested S-Group object. 
     */
    public final int indexOf(Sgroup sgroup) {
        return sgroups != null ? sgroups.indexOf(sgroup) : -1;
    }

    /**
     * Returns the smallest sgroup that contains the given atom.
     */
    public final Sgroup findSgroupOf(MolAtom atom) {
        int ii;
        
        for (ii = getSgroupCount() - 1; ii >= 0; ii--) {
            Sgroup sg = getSgroup(ii).findSmallestSgroupOf(atom);
            if (sg != null) {
                return sg;
            }
        }
        
        return null;
    }

    /**
     * Returns the largest S-group containing the given atom, reached by walking
     * up the parents of a containing S-group as long as they contain the atom.
     */
    public final Sgroup findSgroupContaining(MolAtom atom) {
        int ii;
        
        for (ii = getSgroupCount() - 1; ii >= 0; ii--) {
            Sgroup sg = getSgroup(ii);
            if (sg.indexOf(atom) >= 0) {
                Sgroup child = sg, parent;
                // The search climbs through the parents for as long as they still contain the
                // atom.
                while ((parent = child.getParentSgroup()) != null &&
                        parent.indexOf(atom) >= 0) {
                    child = parent;
                }
                return child;
            }
        }
        
        return null;
    }

    /**
     * Returns the smallest S-group that contains the given atom as its member.
     */
    public final Sgroup findSmallestSgroupContaining(MolAtom atom) {
        int ii;
        Sgroup ret;
        
        for (ii = getSgroupCount() - 1; ii >= 0; ii--) {
            ret = getSgroup(ii).findSmallestSgroupContaining(atom);
            if (ret != null)
                return ret;
        }
        
        return null;
    }
    
    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean asym) {
        // The atom must belong to this molecule; otherwise an IllegalArgumentException is thrown.
        if (indexOf(atom) < 0) {
            throw new IllegalArgumentException("Molecule does not contain "+
                                               "atom "+atom);
        }
        // With asym false, the atom and its bonds leave sg. An S-group emptied this way is
        // unregistered, and an empty list becomes null.
        if (!asym) {
            // Remove atom and its bonds from sg.
            for (int i = atom.getEdgeCount() - 1; i >= 0; i--) {
                MolBond b = atom.getBond(i);
                sg.removeBond(b);
            }
            
            sg.removeAtom(atom);
            if (sg.isEmpty()) {                        
                int idx = sgroups.indexOf(sg);
                if (idx >= 0) {
                    removeSgroupAt(idx);
                    if (sgroups.size() == 0) {
                        sgroups = null;
                    }
                }
            }
        } else {
            // With asym true, sg is registered and owned by this molecule. A new member atom
            // brings along each bond whose other end is already in the S-group graph, without
            // adding a bond twice.
            addSgroup(sg, true);
            if (sg.indexOf(atom) < 0) {
                sg.add(atom);
                
                // Add bonds
                for (int i = 0; i < atom.getEdgeCount(); i++) {
                    MolBond b = atom.getBond(i);
                    MolAtom otherAtom = b.getOtherAtom(atom);
                    if (sg.sgroupGraph.contains(otherAtom) && 
                        !sg.sgroupGraph.contains(b)) {
                        sg.sgroupGraph.add(b);
                    }
                }
            }
        }
        
        int attach = atom.getAttach();
        // A nonzero attachment is pointed at sg when asym is true and is cleared to null
        // otherwise.
        if (attach != 0) {
            atom.setAttach(attach, asym ? sg : null);
        }
    }

    /**
     * Registers in the given molecule the s-groups of this molecule that
     * contain its atoms.
     *
     * @param toSg the molecule to register the s-groups in
     */
    protected final void reparentSgroups(Molecule toSg) {
        for (int i = 0; i < toSg.getAtomCount(); i++) {
            Sgroup s = findSgroupOf(toSg.getAtom(i));
            if (s != null) {
                // Each S-group found is registered in toSg and owned by it. An S-group found more
                // than once is registered only once.
                toSg.addSgroup(s, true);
            }
        }
    }

    public void mergeNodes(CNode node1, CNode node2) {
        MolAtom atom1 = (MolAtom)node1;
        MolAtom atom2 = (MolAtom)node2;

        // The S-group is looked up before the merge while atom2 is still present. After the merge,
        // atom1 is re-added with its bonds.
        Sgroup trySgroup = findSmallestSgroupContaining(atom2);

        if (trySgroup != null) {
            trySgroup.replaceAtom(atom2, atom1);
        }

        super.mergeNodes(node1, node2);

        if (trySgroup != null) {
            setSgroupParent(atom1, trySgroup, true);
        }
    }

    protected void addNode0(CNode newNode) {
        // For an SgroupAtom, ownership of its S-group moves here only when the atom is that
        // S-group's superatom.
        if (newNode instanceof SgroupAtom) {
            SgroupAtom sgroupAtom = (SgroupAtom)newNode;
            SuperatomSgroup sgroup = sgroupAtom.getSgroup();
            addSgroup(sgroup, sgroup.getSuperAtom() == sgroupAtom);
        } else {
            // Take over the s-group containing the node in its previous
            // parent molecule.
            CGraph parent = newNode.getParent();
            // For any other atom, the largest S-group containing it in its previous parent
            // molecule is taken over. This happens before super.addNode0, which runs last.
            if (parent != null && parent instanceof Molecule) {
                Sgroup oldSgroup = ((Molecule)parent).findSgroupContaining((MolAtom)newNode);
                if (oldSgroup != null) {
                    addSgroup(oldSgroup, true);
                }
            }
        }
        
        super.addNode0(newNode);
    }

    public final boolean contractSgroups() {
        return contractSgroupsFlagged(0);
    }

    private final boolean contractSgroupsFlagged(int f) {
        boolean ret = false;
        if (sgroups != null) {
            long preComputedGrinvs[] = null;
            // Flag value 2 keeps the grinvCC stamps of this molecule and its ancestors across the
            // contraction. It also calls restoreCache(0), even when there are no S-groups; this
            // pairs with saveCache(0) in expandSgroups under the same flag.
            if ((f & 2) != 0) {
                preComputedGrinvs = saveGrinvCCs();
            }

            // The sgroups vector may change
            for (int i = 0; i < sgroups.size(); i++) {
                Sgroup sgroup = (Sgroup)sgroups.elementAt(i);

                // Only roots need to be contracted.
                if (sgroup instanceof Expandable && 
                    sgroup.getParentSgroup() == null) {
                    // contract(f) is evaluated before "|| ret", so every root S-group is
                    // contracted even after an earlier one has returned true. Swapping the
                    // operands would short-circuit and skip the remaining roots.
                    ret = ((Expandable)sgroup).contract(f) || ret;
                }
            }

            if ((f & 2) != 0) {
                restoreGrinvCCs(preComputedGrinvs);
            }
        }

        if ((f & 2) != 0) {
            restoreCache(0);
        }

        return ret;
    }

    public final boolean expandSgroups() {
        return expandSgroups(0);
    }

    /**
     * Expands the root s-groups of this molecule.
     */
    public final boolean expandSgroups(int f) {
        boolean ret = false;

        // saveCache(0) runs before any S-group changes. contractSgroupsFlagged with the same flag
        // undoes it.
        if ((f & 2) != 0) {
            saveCache(0);
        }

        if (sgroups != null) {
            long preComputedGrinvs[] = null;
            if ((f & 2) != 0) {
                preComputedGrinvs = saveGrinvCCs();
            }

            // All roots are put into the GUI contracted state before the Expandable roots are
            // expanded.
            setGUIContracted(true);

            // The sgroups vector may change
            for (int i = 0; i < sgroups.size(); i++) {
                Sgroup sgroup = (Sgroup)sgroups.elementAt(i);
                // Only roots need to be expanded.
                if (sgroup instanceof Expandable && 
                    sgroup.getParentSgroup() == null) {
                    ret = ((Expandable)sgroup).expand(f) || ret;
                }
            }

            if ((f & 2) != 0) {
                restoreGrinvCCs(preComputedGrinvs);
            }
        }

        return ret;
    }

    public final boolean isExpandable(int f) {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof Expandable) {
                if (!((Expandable)sg).isExpanded()) {
                    return true;
                }

                int xs = sg.getXState();
                // An expanded S-group still counts as expandable when its state is 3, unless flag
                // value 2 is set.
                if (xs == 3 && (f & 2) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void setGUIContracted(boolean contract) {
        long preComputedGrinvs[] = null;
        int sgls = getSgroupCount();
        for (int i = 0; i < sgls; i++) {
            // Contracting walks the S-groups from last to first; expanding walks them from first
            // to last.
            Sgroup sg = getSgroup(contract ? (sgls - i - 1) : i);
            if (sg.getParentSgroup() == null) {
                if (preComputedGrinvs == null) {
                    preComputedGrinvs = saveGrinvCCs();
                }
                
                // Stamps are saved once, before the first root changes, and restored at the end.
                // Caches keyed on grinvCC therefore cannot see this change, which is why the
                // selection cache is dropped explicitly.
                sg.setGUIStateRecursively(contract);
                // The selection cache is no longer valid.
                selectionCache = null;
            }
        }
        
        if (preComputedGrinvs != null) {
            restoreGrinvCCs(preComputedGrinvs);
        }
    }

    public final boolean isGUIContracted() {
        for (int i = 0; i < getSgroupCount(); i++) {
            if (getSgroup(i).getXState() == 2) {
                return true;
            }
        }
        return false;
    }

    /** 
     * Ungroups the given sgroup in its parent molecule (it may be this
     * molecule), if it is registered in this molecule.
     */
    public final boolean ungroupSgroup(Sgroup sgroup) {
        int i = sgroups != null ? sgroups.indexOf(sgroup) : -1;
        if (i >= 0) {
            Molecule oldMol = sgroup.getParentMolecule();
            if (oldMol == this) {
                // An S-group registered here but owned by another molecule is ungrouped by its
                // owner.
                return ungroupSgroup(i);
            } else {
                return oldMol.ungroupSgroup(sgroup);
            }
        } else {
            return false;
        }
    }

    /**
     * Unregisters an S-group and its child S-groups from this <code>Molecule</code>.
     * If the sgroup can be expanded, it is expanded first.
     * @return <code>true</code> if ungrouping took place, <code>false</code> if this
     * molecule has no S-groups.
     */
    public final boolean ungroupSgroup(int base) {
        if (sgroups != null) {
            Sgroup sgroup = (Sgroup)sgroups.elementAt(base);
            // An expandable S-group is expanded before it is ungrouped.
            if (sgroup instanceof Expandable) {
                ((Expandable)sgroup).expand(0);
            }

            boolean recurse = false;
            // Children are ungrouped from the end. Their removal can shift base, so in that case
            // the index is looked up again.
            for (int i = sgroups.size() - 1; i >= 0; i--) {
                if (((Sgroup)sgroups.elementAt(i)).getParentSgroup() == sgroup) {
                    ungroupSgroup(i);
                    recurse = true;
                }
            }
            
            for (int i = 0; i < sgroup.getAtomCount(); i++) {
                MolAtom ma = sgroup.getAtom(i);
                if (ma.getAttach() != 0) {
                    ma.setAttach(0);
                    ma.valenceCheck();
                }
            }
            
            if (recurse) {
                removeSgroupAt(indexOf(sgroup));
            } else {
                removeSgroupAt(base);
            }

            // This returns true whenever the list exists, even if nothing changed.
            return true;
        } else {
            return false;
        }
    }

    private long[] saveGrinvCCs() {
        int depth = 1;
        CGraph ancestor = this;
        while ((ancestor = ancestor.getParent()) != null) {
            depth++;
        }

        // Index 0 holds this molecule's stamp, then come the parent, grandparent and so on.
        // Example: a molecule with a parent and a grandparent gives an array of 3.
        long ret[] = new long[depth];
        CGraph cur = this;
        for (int i = 0; i < depth; i++) {
            ret[i] = cur.getGrinvCC();
            cur = cur.getParent();
        }

        return ret;
    }

    private void restoreGrinvCCs(long preComputedGrinvs[]) {
        CGraph cur = this;
        // This walks the same parent chain as saveGrinvCCs. The chain must not change between the
        // save and the restore.
        for (int i = 0; i < preComputedGrinvs.length; i++) {
            cur.setGrinvCC(preComputedGrinvs[i]);
            cur = cur.getParent();
        }
    }

    /** 
     * This method unregisters the s-groups of the <code>Molecule</code>. 
     * @return <code>true</code> if something has happened with the grouping of s-groups in this molecule, <code>false
     * </code> otherwise.
     */
    public final boolean ungroupSgroups() {
        boolean expansionTookPlace = expandSgroups();
        MoleculeGraph unionTmp = getGraphUnion();
        int nSgroups = getSgroupCount();

        for (int i = 0; i < unionTmp.getAtomCount(); i++) {
            MolAtom atom = unionTmp.getAtom(i);

            Sgroup child = findSmallestSgroupContaining(atom);
            boolean sgroupDetected = child != null;

            // The atom leaves every S-group from the smallest one up to the root. S-groups emptied
            // this way are unregistered by setSgroupParent.
            for (; child != null; child = child.getParentSgroup()) {
                setSgroupParent(atom, child, false);
            }

            if (sgroupDetected && atom.getAttach() != 0) {
                atom.setAttach(0);
                atom.valenceCheck();
            }
        }

        // This returns true when anything was expanded or the number of S-groups changed.
        return expansionTookPlace || getSgroupCount() != nSgroups;
    }

    /**
     * Registers the s-groups of the given molecule in this molecule.
     * The same s-group is not added twice.
     */
    protected final void addSgroupsOf(Molecule singleMString) {
        Vector toNWrs = singleMString.sgroups;
        if (toNWrs != null) {
            for (int i = 0; i < toNWrs.size(); i++) {
                registerSgroup((Sgroup)toNWrs.elementAt(i));
            }
        }
    }

    /**
     * Removes the s-groups of the given molecule from this molecule.
     */
    protected final void removeSgroupsOf(Molecule singleMString) {
        Vector fromNWrs = singleMString.sgroups;
        if (fromNWrs != null) {
            // Removal runs from the end and stops if this list is null.
            for (int i = fromNWrs.size() - 1; i >= 0 && sgroups != null; i--) {
                Sgroup sgroup = (Sgroup)fromNWrs.elementAt(i);

                int base = sgroups.indexOf(sgroup);
                if (base >= 0) {
                    removeSgroupAt(base);
                }
            }
        }
    }

    protected void removeAllSgroups() {
        // The list is dropped without updating the parent links of the S-groups.
        sgroups = null;
    }

    private void addSgroup(Sgroup toSgroup, boolean dispalaceToRoot) {
        if (dispalaceToRoot) {
            toSgroup.setParentMolecule(this);
        }

        // Like setDim, this copies the low two bits of the dimension into the S-group graph.
        toSgroup.sgroupGraph.flags = getDim() & 3;
        registerSgroup(toSgroup);
    }

    private void registerSgroup(Sgroup toSgroup) {
        if (sgroups == null) {
            sgroups = new Vector();
        }
        if (!sgroups.contains(toSgroup)) {
            sgroups.addElement(toSgroup);
        }

        // Children are registered with the S-group, and the registration is passed up through
        // every parent graph that is a Molecule.
        addChildSgroups(toSgroup);
        if (parentGraph != null && parentGraph instanceof Molecule) {
            Molecule parentMolecule = (Molecule)parentGraph;
            parentMolecule.registerSgroup(toSgroup);
            parentMolecule.addChildSgroups(toSgroup);
        }
    }

    private void addChildSgroups(Sgroup toSgroup) {
        int toSgroupChildSgroupCount = toSgroup.getChildSgroupCount();
        
        for (int i = 0; i < toSgroupChildSgroupCount; i++) {
            Sgroup c = toSgroup.getChildSgroup(i);

            // A child takes the parent molecule of the S-group it belongs to.
            c.setParentMolecule(toSgroup.getParentMolecule());
            if (!sgroups.contains(c)) {
                sgroups.addElement(c);
            }
        }

        for (int i = 0; i < toSgroupChildSgroupCount; i++) {
            addChildSgroups(toSgroup.getChildSgroup(i));
        }
    }

    private void replaceSgroup(Sgroup newSgroup, int base) {
        Sgroup oldSgroup = (Sgroup)sgroups.elementAt(base);
        // The new S-group takes the old S-group's slot. The old S-group's children leave and the
        // new S-group's children join. The parent graph must also list the old S-group.
        sgroups.setElementAt(newSgroup, base);
        removeChildSgroups(oldSgroup);
        addChildSgroups(newSgroup);

        if (parentGraph != null && parentGraph instanceof Molecule) {
            Molecule parentMolecule = (Molecule)parentGraph;
            parentMolecule.replaceSgroup(newSgroup, 
                                         parentMolecule.sgroups.indexOf(oldSgroup));
        }
    }

    private void removeSgroupAt(int base) {
        Sgroup sgroup = getSgroup(base);

        // Erasing covers this list, its children and the parent graphs; then the S-group is
        // detached from its parent S-group.
        eraseSgroupAt(base);

        // remove sgroup from the subgroup list of its parent s-group
        Sgroup parent = sgroup.getParentSgroup();
        if (parent != null) {
            parent.removeChildSgroup(sgroup);
        }
    }

    private void eraseSgroupAt(int base) {
        if (sgroups != null) {
            Sgroup sgroup = (Sgroup)sgroups.elementAt(base);

            sgroups.removeElementAt(base);
            removeChildSgroups(sgroup);
            
            // The same S-group and its children are also removed from every ancestor molecule.
            if (parentGraph != null && parentGraph instanceof Molecule) {
                ((Molecule)parentGraph).removeSgroupAt(
                        ((Molecule)parentGraph).sgroups.indexOf(sgroup));
                ((Molecule)parentGraph).removeChildSgroups(sgroup);
            }
        }
    }

    private void removeChildSgroups(Sgroup sgroup) {
        for (int i = sgroup.getChildSgroupCount() - 1; i >= 0; i--) {
            Sgroup c = sgroup.getChildSgroup(i);
            // Grandchildren are removed before the child itself.
            removeChildSgroups(c);
            sgroups.removeElement(c);
        }
    }


    /**
     * The selection holds only this molecule's own atoms and bonds.
     */
    protected final SelectionMolecule getGraphUnionAsSelection() {
        SelectionMolecule u = selectionCache;
        if (u == null || 
            grinvCC != selectionCacheStamp ||
            u.getGrinvCC() != selectionCacheStamp) {
            u = selectionCache = new SelectionMolecule();
            fillSelectionMolecule(u);
	    // The stamp records grinvCC at build time. A later change to either this molecule or the
	    // cached selection invalidates the cache on the next call.
	    selectionCacheStamp = u.grinvCC = grinvCC;
        }

        // Flags and location are refreshed on every call, cache hits included. The cached instance
        // itself is returned, not a copy.
        u.flags = flags;
        u.setLocation(getLocation());
        
        return u;
    }

    /**
     * Bond length of the graph union, or of this molecule if it is its own
     * graph union.
     */
    public double bondlength() {
        MoleculeGraph u = getGraphUnion();
        return u == this ? super.bondlength() : u.bondlength();
    }

    public final CGraph[] findFrags(Class control) {
        CGraph ret[] = super.findFrags(control);
        // Null results and results that are not Molecule fragments are returned unchanged.
        if (ret == null || 
            (ret.length != 0 && (ret[0] instanceof Molecule) == false)) {
            return ret;
        }
        
        for (int i = 0; i < ret.length; i++) {
            Molecule frag = (Molecule)ret[i];
            for (int j = frag.getSgroupCount() - 1; j >= 0; j--) {
                Sgroup sgroup = frag.getSgroup(j);
                boolean found = false;
                // An S-group registered in more than one fragment is removed from all of them.
                // Example: an S-group in fragments 0 and 2 is removed from fragment 2 and then
                // from fragment 0.
                for (int k = i + 1; k < ret.length; k++) {
                    Molecule fromSrc = (Molecule)ret[k];
                    int idx = fromSrc.indexOf(sgroup);
                    if (idx >= 0) {
                        fromSrc.removeSgroupAt(idx);
                        found = true;
                    }
                }
                
                if (found) {
                    frag.removeSgroupAt(j);
                }
            }
        }
        
        return ret;
    }

    /**
     * Splits this molecule to components that are not bonded to each other.
     * The GUI contracted state of the s-groups is cleared first.
     */
    public final Molecule[] convertToFrags() {
        // The GUI contracted state is cleared and is not restored afterwards.
        setGUIContracted(false);
        CGraph[] gfrags = findFrags(moleculeClass == null ? (moleculeClass = loadClass("beldetia.struc.Molecule")) : moleculeClass);
        
        if (gfrags == null) {
            return null;
        }
        
        Molecule[] ret = new Molecule[gfrags.length];
        
        for (int i = 0; i < gfrags.length; i++) {
            ret[i] = (Molecule)gfrags[i];
        }
        
        return ret;
    }

    /**
     * Splits this molecule to the connected components.
     * @return An array of the fragments, or <code>null</code>
     * if the operation fails.
     */
    public final SelectionMolecule[] findFrags() {
        CGraph[] gfrags = 
                findFrags(selectionMoleculeClass == null ? 
                    (selectionMoleculeClass = loadClass("beldetia.struc.SelectionMolecule")) : selectionMoleculeClass);
        
        if (gfrags == null) {
            return null;
        }
        
        SelectionMolecule[] ret = new SelectionMolecule[gfrags.length];
        
        for (int i = 0; i < gfrags.length; i++) {
            ret[i] = (SelectionMolecule)gfrags[i];
        }
        
        return ret;
    }

    protected void fillSelectionMolecule(SelectionMolecule selSrc) {
        selSrc.flags = flags;

        for (int i = 0; i < getAtomCount(); i++) {
            selSrc.add(getAtom(i));
        }

        for (int i = 0; i < getBondCount(); i++) {
            selSrc.add(getBond(i));
        }
    }

    /**
     * Clears extra labels of the atoms.
     */
    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).clearExtraLabel();
        }
    }

    public double[] getVisibleCoords(MolAtom atom) {
        if (atom instanceof SgroupAtom) {
            return new double[] { 
                atom.getX(), atom.getY(), atom.getZ() 
            };
        }

        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup ssg = getSgroup(i);
            if (ssg.getType() == 0) {
                int xs = ssg.getXState();
                if ((xs == 3 || 
                     xs == 2 || 
                     xs == 0) && 
                                ssg.hasAtom(atom)) {
                    // An atom in a type-0 S-group in state 3, 2 or 0 is shown at the position of
                    // that S-group's superatom.
                    return getVisibleCoords(((SuperatomSgroup)ssg).getSuperAtom());
                }
            }
        }

        return new double[] { atom.getX(), atom.getY(), atom.getZ() };
    }
    
    /**
     * Transforms this molecule and the S-groups it is the parent of.
     */
    public void transform(CTransform3D rm, boolean setptn) {
        super.transform(rm, setptn);
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sgroup = (Sgroup)sgroups.elementAt(i);
            // Only S-groups owned by this molecule are transformed here; others are left to their
            // owner.
            if (sgroup.getParentMolecule() == this) {
                sgroup.transformByParent(rm, setptn);
            }
        }
    }
    
    private void writeObject(ObjectOutputStream os) throws IOException {
        // The layout is a version byte 0, start, end, input format, name, comment, properties, the
        // S-group count, each S-group, and a closing byte 0. readObject must read the fields in
        // exactly this order.
        os.writeByte(0);  // Version
        os.writeLong(getStartPosition());
        os.writeLong(getEndPosition());
        os.writeObject(getInputFormat());
        os.writeObject(getName());
        os.writeObject(getComment());
        propertyContainer.writeExternal(os);
        int sz = getSgroupCount();
        os.writeInt(sz);
        for (int i = 0; i < sz; i++) {
            os.writeObject(getSgroup(i));
        }
        os.writeByte(0);
    }
    
    private void readObject(ObjectInputStream is)
                throws ClassNotFoundException, IOException {
        int version = is.readByte();
        // Versions above 0 are rejected; version 0 is read.
        if (version > 0) {
            throw new IOException("Cannot deserialize molecule with future "+
                                  "version ("+version+")");
        }

        startPosition = is.readLong();
        endPosition = is.readLong();
        inputFormat = (String)is.readObject();
        name = (String)is.readObject();
        comment = (String)is.readObject();
        propertyContainer = new MPropertyContainer();
        propertyContainer.readExternal(is);
        int sz = is.readInt();
        if (sz != 0) {
            sgroups = new Vector();
        }
        
        for (int i = 0; i < sz; i++) {
            Sgroup sg = (Sgroup)is.readObject();
            sgroups.addElement(sg);

            CGraph sgg = sg.sgroupGraph;
            // An owned S-group whose graph comes back without edges has its edges regenerated.
            if (sg.getParentMolecule() == this && sgg.getEdgeCount() == 0) {
                sgg.regenEdges();
            }
        }
        
        // The closing byte is read and its value ignored.
        is.readByte();
    }

    static Class loadClass(String name){
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e){
            // A missing class surfaces as an Error, not as a checked exception.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
