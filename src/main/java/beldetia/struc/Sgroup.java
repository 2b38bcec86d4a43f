package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
  * Sgroup model.

 <p>Every S-group's content is a selection molecule - the structural part of the sgroup.</p>

 <p>Every S-group can have an associated parent molecule, a parent S-group and
 child S-groups.</p>
 */
public class Sgroup implements Serializable {
	private static final long serialVersionUID = -6209766549185582411L;
	
	public static final int ST_SUPERATOM = 0; 
	public static final int ST_MULTIPLE = 1;
	public static final int ST_SRU = 2;
	public static final int ST_MONOMER = 3;
	public static final int ST_MER = 4;
	public static final int ST_COPOLYMER = 5;
	public static final int ST_CROSSLINK = 6;
	public static final int ST_MODIFICATION = 7;
	public static final int ST_MIXTURE = 8;
	public static final int ST_FORMULATION = 9;
    public static final int ST_DATA = 10;
    public static final int ST_ANY = 11;
    public static final int ST_GENERIC = 12;

	public static final int SST_ALTERNATING = 1;
	public static final int SST_RANDOM = 2;
	public static final int SST_BLOCK = 3;

    public static final int SCN_EITHER_UNKNOWN = 0;
    public static final int SCN_HEAD_TO_HEAD = 1;
    public static final int SCN_HEAD_TO_TAIL = 2;


    public static final int XSTATE_NONE = 0;
    public static final int XSTATE_X = 1;
    public static final int XSTATE_C = 2;
    public static final int XSTATE_XC = 3;


    public static final int SORT_PARENT_CHILD = 1;
    public static final int SORT_CHILD_PARENT = 2; 

	
	private transient Molecule parentMolecule;
	private transient Sgroup parentSgroup;
    private transient Sgroup[] childSgroups;
	protected transient int sgroupType;
    private transient int subType = 0;
    private transient String subscript = null;
	protected transient SelectionMolecule sgroupGraph = new SelectionMolecule();
	private transient int connectivity = 0;
	
    // whether the concrete subgraph of a (sub)sgroup is expanded in GUI 
	private transient int xState = 0;


	/**
	 * New S-groups start in XSTATE_X, with no parent S-group, no children and an empty content
	 * graph.
	 */
	public Sgroup(Molecule parentMolecule, int sgroupType) {
        this(parentMolecule, sgroupType, XSTATE_X);
	}

    public Sgroup(Molecule parentMolecule, int sgroupType, int xState) {
        this.parentMolecule = parentMolecule;
        this.sgroupType = sgroupType;
        this.xState = xState;
    }

	/**
	 * Copy constructor. Creates an S-group from the S-group <code>sgroup</code>
	 * with the same attributes and cloned structure, whose atom and bond
	 * references are set to the new parent molecule or parent S-group.
	 * 
	 * @param sgroup S-group to copy
	 * @param parentMolecule new parent molecule
	 * @param parentSgroup new parent S-group
	 */
	protected Sgroup(Sgroup sgroup, Molecule parentMolecule, Sgroup parentSgroup) {
		// A new parent S-group must belong to the same new parent molecule. Child S-groups are
		// cloned below with this S-group as their parent, and they run the same check.
		if (parentSgroup != null && parentSgroup.getParentMolecule() != parentMolecule) {
			throw new IllegalArgumentException("new parent molecule differs from the new parent S-group's parent molecule");
		}
		this.sgroupGraph = sgroup.cloneStructure();
		this.sgroupType = sgroup.sgroupType;
		this.subType = sgroup.subType;
		this.connectivity = sgroup.connectivity;
		this.subscript = sgroup.subscript;
		this.parentMolecule = parentMolecule;
		this.parentSgroup = parentSgroup;
        this.xState = sgroup.xState;

		// maintaining references
		for (int i=0; i<sgroup.sgroupGraph.getAtomCount(); i++) {
			MolAtom patom = sgroup.sgroupGraph.getAtom(i);
			int pindex = (sgroup.parentMolecule != null)?sgroup.parentMolecule.indexOf(patom):-1;
			MolAtom atom = null;
			if (pindex >= 0) { // if atom has parent fix the local selection refs
				if (parentMolecule != null) {
					atom = parentMolecule.getAtom(pindex);
					sgroupGraph.setNode(i, atom); // replacing child node with atom
				}
			} else {
				pindex = (sgroup.parentSgroup == null)?-1:sgroup.parentSgroup.indexOf(patom);
				if (pindex >= 0) { // if atom has parent S-group then setup also parent S-group reference
					atom = this.parentSgroup.getAtom(pindex);
					sgroupGraph.setNode(i, atom); 
				} else {
					// if atom's parent is the same S-group fix the edges
					atom = getAtom(i);
					for (int j=0; j<atom.getEdgeCount(); j++) {
						CEdge pedge = atom.getEdge(j);
						int eindex = sgroup.sgroupGraph.indexOf(pedge); 
						if (eindex >= 0) atom.edges[j] = sgroupGraph.getEdge(eindex); // replace it
					}
				}
			}
			// updating attach reference
			int attach = (atom != null) ? atom.getAttach() : 0;

			// An attach reference that named the copied S-group is moved to this copy, so the copy
			// does not refer back to the original.
			if (attach != 0 && patom.getAttachParentSgroup() == sgroup) { // attach S-group of the original atom is the old sgroup
				atom.setAttach(attach, this);
			}
		}

		// if parent molecule is specified update edge parents (otherwise use the old references)
		if (parentMolecule != null) {
			// Edges are mapped by index like the atoms. Edges not in the old parent molecule keep
			// their cloned instances.
			for (int i=0; i<sgroup.sgroupGraph.getEdgeCount(); i++) {
				CEdge pedge = sgroup.sgroupGraph.getEdge(i);
				int pindex = (sgroup.parentMolecule != null)?sgroup.parentMolecule.indexOf(pedge):-1;
				if (pindex >= 0) {
					sgroupGraph.edges[i] = parentMolecule.getEdge(pindex);
				}
			}			
		}
		
		// Children are cloned after parentMolecule is set, so their parent-molecule check passes.
		// cloneSgroup can be overridden, so each child keeps its own class.
		if (sgroup.childSgroups != null ) {
            this.childSgroups = new Sgroup[sgroup.childSgroups.length];
            for (int i=0; i<this.childSgroups.length; i++) {
                this.childSgroups[i] = sgroup.childSgroups[i].cloneSgroup(parentMolecule, this);
			}
		} else {
            this.childSgroups = null;
		}
	}

    /**
     * Sets the content of this S-group.
     *
     * @param sgroupGraph the S-group content
     * @see Sgroup#add
     * @see Sgroup#cloneStructure
     * @see Sgroup#createMolecule
     */
    public void setSgroupGraph(SelectionMolecule sgroupGraph) {
        // The given graph is stored as is, not copied. Atoms with a nonzero attach value are
        // rebound to this S-group.
        this.sgroupGraph = sgroupGraph;
        for (int i = 0; i< sgroupGraph.getAtomCount(); i++) {
			MolAtom atom = sgroupGraph.getAtom(i);
			int attach = atom.getAttach();
			if (attach != 0) {
				atom.setAttach(attach, this);
			}
        }
    }

    /**
     * Returns the content of this S-group.
     *
     * @return a copy of the S-group content
     */
    public SelectionMolecule getSgroupGraph() {
        // A new SelectionMolecule is built on each call, so adding or removing nodes in the result
        // leaves this S-group's graph unchanged.
        SelectionMolecule sm = new SelectionMolecule();
        sm.fuse(sgroupGraph);
        return sm;
    }
 
	protected final void setParentMolecule(Molecule parentMolecule) {
		this.parentMolecule = parentMolecule;
	}
	/**
	 * Returns the parent molecule of the S-group.
	 * 
	 * @return parent molecule
	 */
	public final Molecule getParentMolecule() {
		return parentMolecule;
	}
	
	public final int getChildSgroupCount() {
		return (this.childSgroups != null)?this.childSgroups.length:0;
	}
	
	/**
	 * With no children the array is null, so callers must check getChildSgroupCount first.
	 */
	public final Sgroup getChildSgroup(int index) {
		return this.childSgroups[index];
	}
	
	/**
	 * The array grows by one per add and keeps insertion order. A child already under this or
	 * another parent is rejected, and the child's parent link is set here.
	 */
	public final void addChildSgroup(Sgroup sgroup) {
		if (sgroup.parentSgroup == null) {
			Sgroup[] childs; 
			if (this.childSgroups == null) {
				childs = new Sgroup[1];
				childs[0] = sgroup;
			} else {
				childs = new Sgroup[this.childSgroups.length+1];
				System.arraycopy(this.childSgroups, 0, childs, 0, childs.length-1);
				childs[childs.length-1] = sgroup;
			}
			this.childSgroups = childs;
			sgroup.parentSgroup = this;
		} else if (sgroup.parentSgroup == this) {
			throw new IllegalArgumentException("Sgroup already added");
		} else {
			throw new IllegalArgumentException("Sgroup cannot be added to more than one parent");
		}
	}

	/**
	 * Removal keeps the order of the remaining children. For example, removing index 1 of three
	 * copies index 0 and then index 2 into a two-element array. Removing the last child sets the
	 * array back to null.
	 */
	final void removeChildSgroup(Sgroup sgroup) {
		if (sgroup.parentSgroup == this) {
			int index = -1;
			if (this.childSgroups != null) {
				for (int i=0; i<this.childSgroups.length; i++) {
					if (this.childSgroups[i] == sgroup) {
						index = i;
						break;
					}
				}
			}
			if (index < 0) {
				throw new IllegalArgumentException("Sgroup cannot be found in children list of its parent");
			} else {
				if (this.childSgroups.length == 1) {
					this.childSgroups = null;
				} else {
					Sgroup[] childs = new Sgroup[this.childSgroups.length-1]; 
					System.arraycopy(this.childSgroups, 0, childs, 0, index);
					System.arraycopy(this.childSgroups, index+1, childs, index, childs.length-index);
					this.childSgroups = childs;
				}
			}
			sgroup.parentSgroup = null;
		} else if (sgroup.parentSgroup == null) {
			throw new IllegalArgumentException("Sgroup already added");
		} else {
			throw new IllegalArgumentException("Sgroup cannot be removed from children list of non-parent group");
		}	
		
	}
	/**
	 * Finds the smallest S-group in this S-group tree that contains the
	 * specified atom.
	 * 
	 * @param sp sgroup atom or parent atom
	 * @return the smallest S-group of this S-group or subS-group which contains
	 * the specified atom, or null if this S-group does not contain it
	 * 
	 */
	public final Sgroup findSmallestSgroupContaining(MolAtom sp) {
        // Children are searched depth first in their stored order, so with overlapping children
        // the first match wins. This S-group is returned only when no child contains the atom.
        if (indexOf(sp)<0) {
        	return null;
		} 
        
        for (int i=0; i<this.getChildSgroupCount(); i++) {
        	Sgroup csg = this.getChildSgroup(i).findSmallestSgroupContaining(sp);
        	if (csg != null) {
                return csg;
        	}
        }
        
        return this;
	}

	/**
	 * Same search as findSmallestSgroupContaining, but it tests membership through hasAtom, which
	 * subclasses may override.
	 */
	public final Sgroup findSmallestSgroupOf(MolAtom patom) {
        if (!hasAtom(patom)) {
        	return null;
		} 
        
        for (int i=0; i<this.getChildSgroupCount(); i++) {
        	Sgroup csg = this.getChildSgroup(i).findSmallestSgroupOf(patom);
        	if (csg != null) {
                return csg;
        	}
        }
        
        return this;
	}

	public final Sgroup getParentSgroup() {
		return this.parentSgroup;
	}
	
	/**
	 * Returns the state how the S-group should be drawn in GUI.
	 * 
	 * @return state how this S-group should be shown
	 */
	public final int getXState() {
		return this.xState;
	}
	
	/**
	 * Sets the X-state of the S-group. Throws IllegalArgumentException
	 * if the state change is unsupported by the S-group.
	 * 
	 * @param xState
	 * @throws IllegalArgumentException
	 */
	public final void setXState(int xState) throws IllegalArgumentException {
		// Changes go through contract and expand, so subclasses can react to them. Option 4 ends
		// in XSTATE_X and option 6 in XSTATE_XC; going from X to XC contracts first. Pairs not
		// listed, including any with XSTATE_NONE, leave the state unchanged.
		int sgroupXState = getXState();
		if (sgroupXState == xState) return;
		if (sgroupXState == Sgroup.XSTATE_C) {
			if (xState == Sgroup.XSTATE_X) {
				expand(4);
			} else if (xState == Sgroup.XSTATE_XC) {
				expand(6);
			}
		} else if (sgroupXState == Sgroup.XSTATE_X) {
			if (xState == Sgroup.XSTATE_C) {
				contract(4);
			} else if (xState == Sgroup.XSTATE_XC) {
				contract(4);
				expand(6);
			}
		} else if (sgroupXState == Sgroup.XSTATE_XC) {
			if (xState == Sgroup.XSTATE_C) {
				contract(6);
			} else if (xState == Sgroup.XSTATE_X) {
				contract(4);
				expand(4);
			}
		}
	}
	
    /**
     * Sets the X-state of the S-group only for this S-group.
     * 
     * @param xState
     */
    protected void setXState0(int xState) {
        this.xState = xState;
    }
    
    /**
     * Changes the GUI state of the whole S-group tree (recursively).
     * 
     * @param visible if <code>true</code> then S-groups in {@link #XSTATE_XC} state are set to
     * {@link #XSTATE_C}, otherwise S-groups in {@link #XSTATE_C} state are set to {@link #XSTATE_XC}.
     * @throws IllegalArgumentException if a state change is unsupported
     */
    public final void setGUIStateRecursively(boolean visible) throws IllegalArgumentException {
        // Going visible processes the children before this S-group. Going hidden processes this
        // S-group first, then the children.
        if (visible) {
            for (int i=0; i<this.getChildSgroupCount(); i++) {
    			Sgroup child = this.getChildSgroup(i);
                child.setGUIStateRecursively(visible);
            }
    		if (this.getXState() == Sgroup.XSTATE_XC) {
    			this.setXState(Sgroup.XSTATE_C);
    		}
        } else {
    		if (this.getXState() == Sgroup.XSTATE_C) {
    			this.setXState(Sgroup.XSTATE_XC);
    		}
            for (int i=0; i<this.getChildSgroupCount(); i++) {
    			Sgroup child = this.getChildSgroup(i);
                child.setGUIStateRecursively(visible);
            }
        }
    }
    
    /**
	 * Expands the S-group in GUI.
	 * @param option flag bit vector with options 
     * @return <code>true</code> if the S-group expansion was applied.
	 * @exception IllegalArgumentException if the <code>option</code>
	 * is not supported.
	 */
    protected boolean expand(int option) throws IllegalArgumentException {
    	// Bit 1 turns a non-X S-group into XSTATE_NONE; otherwise bit 2 picks XSTATE_XC over
    	// XSTATE_X. For example, option 6 gives XSTATE_XC and option 4 gives XSTATE_X.
    	if (this.xState != Sgroup.XSTATE_X && (option & 1) != 0) {
        	this.xState = Sgroup.XSTATE_NONE;
    	} else {
        	this.xState = ((option & 2) != 0)?Sgroup.XSTATE_XC:Sgroup.XSTATE_X;
    	}
        return true;
    }
    
    /**
	 * Contracts the S-group in GUI.
	 * @param option flag bit vector with options 
     * @return <code>true</code> if the S-group contraction was applied.
	 * @exception IllegalArgumentException if the <code>option</code>
	 * is not supported.
	 */
    protected boolean contract(int option) throws IllegalArgumentException {
        // Always sets XSTATE_C whatever the option; subclasses may read the bits.
        this.xState = Sgroup.XSTATE_C;
        return true;
    }
    

	public String getSuperscript() {
		// The codes match SCN_HEAD_TO_HEAD and SCN_HEAD_TO_TAIL. Every other value gives an empty
		// string.
		if (this.connectivity == 1) {
			return "hh";
        }
        if (this.connectivity == 2) {
			return "ht";
        }
        if (this.connectivity == 0) {
			return "";
        }
        return "";
    }
    
	public String getSubscript() {
		// An explicit subscript wins, even an empty one. Null falls back to the defaults chosen by
		// type and subtype.
		if (this.subscript != null) {
			return this.subscript;
		}
        if (sgroupType == Sgroup.ST_DATA) {
            return "";
        }
        if (subType == Sgroup.SST_RANDOM) {
			return "ran";
		}
		return "n";
    }
    
	/* Sets the sub-script string of the S-group.
	 * @param subscript the S-group subscript string. Null sets the default S-group 
	 * subscript.
	 * @see #getSubscript()
	 */
    public void setSubscript(String subscript) {
		this.subscript = subscript;
	}
    
    public int getType() {
		return this.sgroupType;
	}
    
	public int getSubType() {
		return subType;
	}
	
	public void setSubType(int subType) {
		this.subType = subType;
	}
	
	public int getConnectivity() {
		return this.connectivity;
	}
	
	public void setConnectivity(int connectivity) {
		this.connectivity = connectivity;
	}
	
	
	/**
	 * Identifies whether the bracket graphic for the S-group should be drawn
	 * or not.
	 * 
	 * @return always true
	 */
	public boolean hasBrackets() {
		return true; 
	}
	
	/**
	 * Returns a clone of the S-group structure after regenerating its edges.
	 * 
	 * @return content the cloned S-group structure
	 * 	
	 * @see #getAtomArray()
	 */
	public final SelectionMolecule cloneStructure() {
        // Edges are regenerated on this S-group's own graph before cloning, so the call changes
        // this graph too.
        sgroupGraph.regenEdges();
		return (SelectionMolecule) this.sgroupGraph.clone(); // need cloned to avoid shared nodes
	}
	
	/**
	 * Creates a molecule from a clone of the complete S-group.
	 * 
	 * @return S-group as a molecule 
	 */
	public Molecule createMolecule() {
		final Molecule mol = new Molecule();
		// Cloning with null parents keeps the clone's own nodes instead of remapping them to a
		// parent. Each atom of the new molecule is then tagged with the cloned S-group.
		Sgroup sgroup = this.cloneSgroup(null, null);
		mol.fuse(sgroup.sgroupGraph);
		for (int i = 0; i < mol.getAtomCount(); i++) {
			mol.setSgroupParent(mol.getAtom(i), sgroup, true);
		}
        return mol;
	}
		
	/**
	 * Returns the contained atom nodes of this selection.
	 *  
	 * @return array of atoms
	 *
	 * @see #countAllAtoms
     * @see #cloneStructure
	 * @see #getAtom
	 */	
	public final MolAtom[] getAtomArray() {
		return this.sgroupGraph.getAtomArray();
	}

	/**
	 * The content atom at the specified index in the selection.
	 * 
	 * @param node the node index
	 * @return atom which stands behind the selection node
	 * 
	 * @see #countAllAtoms()
	 */
	public final MolAtom getAtom(int node) {
		return (MolAtom) this.sgroupGraph.getNode(node);
	}

	/**
	 * Calculates and returns the number of all contained atoms of this selection,
	 * summing the atom counts of the contained atoms.
	 * 
	 * @return atom count
	 * 
	 * @see #getAtomArray()
     * @see #cloneStructure
	 * @see #getAtom(int)
	 */
	public final int countAllAtoms() {
		int cnt = 0;
		// Sums each atom's own countAllAtoms, so the result can differ from getAtomCount.
		for (int i=this.sgroupGraph.getNodeCount()-1; i>=0; i--) {
			MolAtom atom = this.sgroupGraph.getAtom(i);
			cnt += atom.countAllAtoms();
		}
		return cnt;
	}

	public final boolean isEmpty() {
		return this.sgroupGraph.getAtomCount() == 0;
	}
	
	/**
	 * Clones the S-group for the specified new parent molecule and parent S-group.
	 * 
	 * @param newMolecule new parent molecule
	 * @param newParentSgroup new parent S-group
	 * @return new created S-group
	 */
	public Sgroup cloneSgroup(Molecule newMolecule, Sgroup newParentSgroup) {
		return new Sgroup(this, newMolecule, newParentSgroup);
	}
	
	/**
	 * Returns the number of contained atoms of this selection.
	 * @return node count
     * @see #cloneStructure
	 * @see #indexOf(MolAtom)
	 */
	public final int getAtomCount() {
		return this.sgroupGraph.getAtomCount();
	}

	/**
	 * Returns the index of the specified atom if found in the associated S-group
	 * selection structure otherwise -1 
	 * 
	 * @param atom specified parent atom
	 * @return index of the parent atom
	 * 
	 * @see #getAtomCount()
	 */
	public int indexOf(MolAtom atom) {
		return this.sgroupGraph.indexOf(atom);
	}
	
	public boolean hasAtom(MolAtom atom) {
		return indexOf(atom) >= 0;
	}

	/**
	 * Returns whether all atoms of the specified <code>sgroup</code> are
	 * contained in this S-group.
	 * 
	 * @param sgroup specified S-group
	 * @return true if all atoms of the specified sgroup are contained in this S-group,
	 * false if not or if the specified sgroup has no atoms
	 */
	public boolean containsAllAtomsOf(Sgroup sgroup) {
		int cnt = sgroup.getAtomCount();
		// An empty S-group is never counted as contained, although it has no atom outside this
		// one.
		if (cnt == 0) return false;
		for (int i=0; i<cnt; i++) {
			if (indexOf(sgroup.getAtom(i)) < 0) {
				return false;
			}
		}
		return true;
	}
	
	public void add(MolAtom node) {
		this.sgroupGraph.add(node);
	}
	
	/**
	 * Replaces the node at the specified index with the specific atom instance.
	 * No edges are recalculated.
	 * 
	 * @param pindex node index
	 * @param atom the replacement atom
	 */
	public void setAtom(int pindex, MolAtom atom) {
		this.sgroupGraph.setNode(pindex, atom);
	}
	
	/**
	 * Removes all edges of the selection.
	 */
	public void removeEdges() {
		this.sgroupGraph.removeAllEdges();
	}
	
	/**
	 * Removes the specified atom node and its edges from the selection.
	 * 
	 * @param atom removable atom
	 */
	public void removeAtom(MolAtom atom) {
		// Edges are removed before the node, while the atom still lists them.
		for (int i=0; i<atom.getEdgeCount(); i++) {
			this.sgroupGraph.removeEdge(atom.getEdge(i));
		}
		this.sgroupGraph.removeNode(atom);
	}

	protected void removeBond(MolBond bond) {
		this.sgroupGraph.removeEdge(bond);
	}

	
	/**
	 * Replaces the specified atom with the replacement atom in this S-group
	 * and in its parent S-groups. No edges are recalculated.
	 * 
	 * @param atom the atom to replace
	 * @param replatom the replacement atom
	 */
	public void replaceAtom(MolAtom atom, MolAtom replatom) {
		// The parent chain is walked even when this S-group lacks the atom.
		int pindex = this.sgroupGraph.indexOf(atom);
		if (pindex >= 0) {
			this.sgroupGraph.setNode(pindex, replatom);
		}
		if (this.parentSgroup != null) {
			this.parentSgroup.replaceAtom(atom, replatom);
		}
	}

	/**
	 * Returns the bonds that cross the boundary of the selection node set.
	 * 
	 * @return array of bonds that cross the boundary of the selection node set
	 */
	public MolBond[] findCrossingBonds() {
		Vector vv = new Vector();
		// Only bonds leading to atoms outside the graph are kept. Just one endpoint of such a bond
		// lies inside, so each crossing bond is listed once, in atom order and then edge order.
		for (int i = 0; i < this.sgroupGraph.getAtomCount(); i++) {
			MolAtom a = this.sgroupGraph.getAtom(i);
			for (int n = 0; n < a.getEdgeCount(); n++) {
				MolBond b = a.getBond(n);
				MolAtom oa = b.getOtherAtom(a);
				if (!sgroupGraph.contains(oa)) {
					vv.addElement(b);
				}
			}
		}
		MolBond[] ba = new MolBond[vv.size()];
		vv.copyInto(ba);
		return ba;
	}


	/**
	 * Returns the atoms of this S-group that the crossing bonds connect to.
	 * @param bonds the crossing bond set
	 * @return the atoms that belong to the S-group
	 * @throws IllegalArgumentException if a bond is not a crossing bond
	 */
	public MolAtom[] getCrossingAtoms(MolBond[] bonds) throws IllegalArgumentException {
		// The result is parallel to bonds: atoms[i] is the inside endpoint of bonds[i].
		MolAtom[] atoms = new MolAtom[bonds.length];
		for (int i = 0; i < atoms.length; i++) {
			MolBond b = bonds[i];
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			if (sgroupGraph.contains(a1)) {
				if (sgroupGraph.contains(a2)) {
					throw new IllegalArgumentException("bond["+i+"]="+b+" is not a crossing bond, the group contains both "+a1+" and "+a2);
				} else {
					atoms[i] = a1;
				}
			} else if (sgroupGraph.contains(a2)) {
				atoms[i] = a2;
			} else {
				throw new IllegalArgumentException("bond["+i+"]="+b+" is not a crossing bond, the group contains neither "+a1+" nor "+a2);
			}
		}
		return atoms;
	}

	protected static void removeGroupedAtom(MoleculeGraph mol, MolAtom atom, MolBond[] bonds) {
		// The node is removed from mol first. The atom then drops only the given bonds, or all of
		// its edges when bonds is null.
		mol.removeNode(atom, 0);
		if (bonds != null) {
			for (int i = 0; i < bonds.length; i++) {
				atom.removeEdge(bonds[i]);
			}
		} else {
			atom.removeAllEdges();
		}
	}
	
	/**
	 * Returns whether the child S-groups of this S-group are visible.
	 *  
	 * @return whether the child groups are visible
	 * @see #getXState()
	 * @see #isVisible()
	 * @see #isBracketVisible()
	 * @see #hasBrackets()
	 */
	public boolean areChildSgroupsVisible() {
		// The recursion ends at the root, which answers true, so in this class the result is
		// always true. Subclasses that override it make the result depend on the ancestors.
		Sgroup parent = getParentSgroup();
		return (parent == null || (parent != null && parent.areChildSgroupsVisible()));
	}
		
	/**
	 * Returns whether this S-group is visible, i.e. it has no parent S-group
	 * or the child S-groups of its parent are visible.
	 * 
	 * @return true if sgroup is visible
	 * 
	 * @see #areChildSgroupsVisible()
	 * @see #getXState()
	 * @see #isBracketVisible()
	 * @see #hasBrackets()
	 */
	public final boolean isVisible() {
		Sgroup parent = getParentSgroup();
		return (parent == null || (parent != null && parent.areChildSgroupsVisible()));
	}
		
	public boolean isBracketVisible() {
		// Data S-groups draw no brackets, even though hasBrackets returns true.
		return (this.sgroupType != ST_DATA);
	}
	
	/**
	 * Override it to provide custom S-group transformation by parent S-group position, angle, etc.
	 * 
	 * @param t1 transform
	 * @param cloneMat cloned matrix
	 */
	protected void transformByParent(CTransform3D t1, boolean cloneMat) {
	}


	/**
	 * Sorts the sgroups by child-parent or parent-child S-group
	 * association.
	 *  
	 * @param sgroups the array of S-groups
	 * @param sortMode {@link #SORT_PARENT_CHILD} or {@link #SORT_CHILD_PARENT}
	 */
	public static void sort(Sgroup[] sgroups, int sortMode) {
		// For each position i, follows links among the elements from i onward: parent links in
		// SORT_PARENT_CHILD, child links in SORT_CHILD_PARENT. The last element reached is swapped
		// into position i. For example, in parent-child mode [C, B, A], with C under B and B under
		// A, becomes [A, B, C]. Only links between members of the array count.
		for (int i=0; i<sgroups.length; i++) {
			int maxInx = i;
			Sgroup maxSgroup = sgroups[i]; 
			boolean change = true;
			while (change) {
				change = false;
				for (int j=i+1; j<sgroups.length; j++) {
					Sgroup candidate = sgroups[j]; 
					if ((sortMode == SORT_PARENT_CHILD && maxSgroup.getParentSgroup() == candidate 
							|| (sortMode == SORT_CHILD_PARENT && candidate.getParentSgroup() == maxSgroup))) {
						maxSgroup = candidate;
						maxInx = j;
						change = true;
					}
				}
			}
			sgroups[maxInx] = sgroups[i]; 
			sgroups[i] = maxSgroup; 
		}
	}

	public String toString() {
        // Object.toString gives the package-qualified class name plus a hash. Cutting at the last
        // dot leaves "Sgroup@" followed by the hash, or the subclass's own simple name.
        String longName = super.toString();
        int dotIndex = longName.lastIndexOf('.');
        return (dotIndex >= 0) ? longName.substring(dotIndex + 1) : longName;
	}

	private static boolean hasDanglingEdge(MoleculeGraph mgraph) {
		for (int i=0; i<mgraph.getNodeCount(); i++) {
			CNode node = mgraph.getNode(i);
			for (int j=0; j<node.getEdgeCount(); j++) {
				if (node.getEdge(j) == null) {
					return true;
				}
			}
		}
		return false;
	}
	

	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
	    final int LATEST_VERSION = 2;
	    out.writeByte(LATEST_VERSION);
		out.writeObject(parentMolecule);
		byte refBits = (this.parentSgroup != null)?(byte)0x01:0x00;
		if (this.childSgroups != null) refBits |= 0x02;
		out.writeByte(refBits);
		if ((refBits & 0x01) != 0) out.writeObject(this.parentSgroup);
		if ((refBits & 0x02) != 0) {
			out.writeInt(this.childSgroups.length);
			for (int i=0; i<this.childSgroups.length; i++) {
				out.writeObject(this.childSgroups[i]);
			}
		}
 		out.writeByte(getType());
		out.writeByte(getSubType());
		out.writeObject(subscript);
 		out.writeShort(getConnectivity());
		final int nc = this.sgroupGraph.getNodeCount(); 
		out.writeInt(nc);
		for (int i=0; i<nc; i++) {
			out.writeObject(this.sgroupGraph.getNode(i));
		}
        // version 2
        out.writeInt(this.xState);
	}
	
	private void readObject(java.io.ObjectInputStream in) throws ClassNotFoundException, IOException {
	    int version = in.readByte();
	    if (version > 2) {
	        throw new IOException("Cannot deserialize Sgroup with future version (" + version +")");
	    }
		this.parentMolecule = (Molecule)in.readObject();
        if (version != 0) {
    		byte refBits = in.readByte();
    		if ((refBits & 0x01) != 0) this.parentSgroup = (Sgroup)in.readObject();
    		if ((refBits & 0x02) != 0) {
    			final int childsLen = in.readInt();
    			childSgroups = new Sgroup[childsLen];
    			for (int i=0; i<childsLen; i++) {
    				childSgroups[i] = (Sgroup)in.readObject();  
    			}
    		} 
        }
		this.sgroupType = in.readByte();
		this.subType = in.readByte();
		this.subscript = (String)in.readObject();
		this.connectivity = in.readShort();
		if (version == 0) {
	        in.readObject();
		}
		final int nc = in.readInt();
		this.sgroupGraph = new SelectionMolecule();
		for (int i=0; i<nc; i++) {
			CNode node = (CNode)in.readObject();
			this.sgroupGraph.add(node);
		}
		if (!hasDanglingEdge(sgroupGraph)) {
			// edges are regenerated only if there are no dangling bonds
			this.sgroupGraph.regenEdges();
		}
        if (version > 1) {
            this.xState = in.readInt();
        }
	}
}
