package beldetia.struc.sgroup;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An S-group that can be shown either as its own atoms (expanded) or collapsed into the single
 * node superAtom (contracted). In contracted state attachAtoms runs parallel to the bonds of
 * superAtom: entry i is the group atom behind bond i.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
	private static final long serialVersionUID = 2968529752634209305L;

	transient MolAtom[] attachAtoms = new MolAtom[] {};
	transient SgroupAtom superAtom = new SgroupAtom(this);
	private transient boolean expanded = false;
	// the original indices of the atoms of the group in the parent molecule
	// is set when contracting and used when expanding
	private transient int[] originalIndices = null;

	public SuperatomSgroup(Molecule mol) {
		this(mol, true);
	}

	public SuperatomSgroup(Molecule mol, boolean expanded) {
		super(mol, 0, (expanded) ? 1 : 2);
		this.expanded = expanded;
	}

	protected SuperatomSgroup(SuperatomSgroup sg, Molecule mol, Sgroup par) {
		super(sg, mol, par);

		// clone the attach atoms
		this.setAttachAtoms(new MolAtom[sg.attachAtoms.length]);
		for (int i = 0; i < sg.attachAtoms.length; ++i) {
			// first get the index of the original attach atom...
			MolAtom a = sg.attachAtoms[i];
			// This relies on the clone's graph keeping the same atom order as the source, so index
			// ai picks the matching cloned atom.
			int ai = sg.sgroupGraph.indexOf(a);
			// ...then use that index to get the cloned attach atom from the
			// clone's SelectionMolecule
			this.attachAtoms[i] = this.getAtom(ai);
		}
		this.superAtom = null;
		if (par != null) {
			// First, try the parent's superAtom
			int spar = sg.getParentSgroup().indexOf(sg.superAtom);
			if (spar >= 0) {
				// parent SUP is found
				this.superAtom = (SgroupAtom) par.getAtom(spar);
			}
		}
		this.expanded = sg.expanded;

		if (mol != null) {
			// see if mol contains sg - assume index will be the same
			CGraph g = sg.getParentMolecule();
			int sind = (g != null) ? g.indexOf(sg.superAtom) : -1;
			if (sind >= 0) {
				// mol contains sgroup
				SgroupAtom superAtom2 = (SgroupAtom) mol.getNode(sind);
				// assign sg to superatom
				superAtom2.sgroup = this;
				// The superatom found through the parent S-group and the one found by index in the
				// molecule must be the same object, otherwise the copy would be split between two
				// nodes.
				if (this.superAtom != null && this.superAtom != superAtom2) {
					throw new RuntimeException(
							"superatom in parent S-group is different than superatom in parent molecule");
				}
				this.superAtom = superAtom2;
			}
		}

		// if clone can not be associated with parent, create own super atom
		if (this.superAtom == null) { // even if par is null
			this.superAtom = sg.superAtom.cloneFromSgroupCopy();
		}

		// Always set the back link, whichever branch chose the superatom.
		this.superAtom.sgroup = this;
	}

	public final SgroupAtom getSuperAtom() {
		return this.superAtom;
	}

	/**
	 * Returns an array with the attachment atoms of this superatom. The first
	 * element corresponds to the attachment point with order 1, the second
	 * element to the one with order 2, and so on.
	 */
	public final MolAtom[] getAttachAtoms() {
		// Returns a copy, so callers can change the result without touching attachAtoms.
		MolAtom[] ret = new MolAtom[this.attachAtoms.length];
		System.arraycopy(this.attachAtoms, 0, ret, 0, ret.length);
		return ret;
	}

	/**
	 * returns the graph of this sgroup. Unlike in the superclass, the order of
	 * attachment atoms are guaranteed to be the same as in getAttachAtoms().
	 */
	public SelectionMolecule getSgroupGraph() {
		SelectionMolecule g = super.getSgroupGraph();
		// make sure the order of the atoms in the graph is the same as in the
		// attachAtoms array
		int count2 = Math.min(this.attachAtoms.length, g.getAtomCount());
		// Swaps attachment atom i to graph index i. Example: attachAtoms [C5, C2], graph [C2, C3,
		// C5] becomes [C5, C3, C2], then [C5, C2, C3]. The min keeps the loop in range when there
		// are more attachment atoms than graph atoms.
		for (int i = 0; i < count2; ++i) {
			MolAtom atom2 = attachAtoms[i];
			int ai2 = g.indexOf(atom2);
			if (ai2 < 0)
				throw new RuntimeException(
						"invalid SuperatomSgroup: attachment atom is not in the graph");
			if (i != ai2) {
				g.swapNodes(i, ai2);
			}
		}
		return g;
	}

	public void setSgroupGraph(SelectionMolecule g) {
		super.setSgroupGraph(g);
		// update attachAtoms (Superatom-specific)
		// this method assumes that the attachment atoms of the graph are
		// numbered from 0 to n-1 exclusively
		if (!this.expanded) {
			// Relies on getSgroupGraph() order: the first cnt atoms, one per superatom bond, are
			// the attachment atoms.
			int cnt = this.superAtom.getEdgeCount();
			this.setAttachAtoms(new MolAtom[cnt]);
			for (int i = 0; i < cnt; ++i) {
				this.attachAtoms[i] = g.getAtom(i);
			}
		}
	}

	public Sgroup cloneSgroup(Molecule mol, Sgroup par) {
		return new SuperatomSgroup(this, mol, par);
	}

	/**
	 * replaces a child atom and updates the graph belonging to this sgroup. If
	 * this atom was an attachment atom, it will be replaced in corresponding
	 * list item as well.
	 */
	public final void setAtom(int i, MolAtom a) {
		// Read before super.setAtom replaces it, so attachAtoms entries pointing at the old atom
		// can still be matched.
		MolAtom old = this.sgroupGraph.getAtom(i);
		super.setAtom(i, a);
		sgroupGraph.setNode(i, a);
		for (int j = 0; j < this.attachAtoms.length; ++j) {
			if (this.attachAtoms[j] == old) {
				this.attachAtoms[j] = a;
			}
		}
	}

	public final void removeAtom(MolAtom a) {
		super.removeAtom(a);
		removeAttachAtom(a);
	}

	public final void removeBond(MolBond b) {
		super.removeBond(b);
		// A bond's index in superAtom equals its attachment atom's index, so both are removed at
		// the same position.
		int brest = superAtom.indexOf(b);
		if (brest >= 0) {
			superAtom.notifyEdgeRemoved(brest);
			removeAttachAtomAt(brest);
		}
	}

	/**
	 * In contracted state the bonds of the superatom are the crossing bonds.
	 */
	public MolBond[] findCrossingBonds() {
		if (this.expanded) {
			return super.findCrossingBonds();
		} else { // contracted
			MolBond[] ret = new MolBond[this.superAtom.getBondCount()];
			for (int i = 0; i < ret.length; ++i) {
				ret[i] = this.superAtom.getBond(i);
			}
			return ret;
		}
	}

	/** In contracted state every crossing atom is the superatom. */
	public MolAtom[] getCrossingAtoms(MolBond[] allbnds) {
		if (this.expanded) {
			return super.getCrossingAtoms(allbnds);
		} else { // contracted
			MolAtom[] ret = new MolAtom[allbnds.length];
			for (int i = 0; i < ret.length; ++i) {
				ret[i] = this.superAtom;
			}
			return ret;
		}
	}

	public boolean hasBrackets() {
		return this.expanded;
	}

	public boolean hasAtom(MolAtom atom) {
		if (super.hasAtom(atom))
			return true;
		if (atom instanceof SgroupAtom)
			return ((SgroupAtom) atom).getSgroup() == this;
		return false;
	}

	/**
	 * Replaces this superatom with the original atoms and bonds.
	 */
	public final boolean expand(int opt) throws IllegalArgumentException {
		boolean ret = false;
		if (!this.expanded) {
			if (!this.isVisible())
				throw new IllegalArgumentException(
						"cannot expand invisible group");
			Molecule mol = getParentMolecule();
			// Taken before removal, because the fallback below puts the first group atom back into
			// this slot.
			int superIndex = mol.indexOf(this.superAtom);
			MolBond[] bonds = superAtom.reconnectEdges(attachAtoms);
			int[] indices = new int[bonds.length];
			// Bond indices are recorded now; removing the superatom drops these bonds from the
			// molecule.
			int[] newOrder = sortBondsByIndex(bonds, indices, mol);
			// remove superAtom so that its bonds will be removed
			removeGroupedAtom(mol, this.superAtom, null);
			for (Sgroup s = this.getParentSgroup(); s != null; s = s
					.getParentSgroup()) {
				s.removeAtom(this.superAtom);
			}
			// insert atoms
			boolean origPlace = false;
			// Original places are used only if every stored index is a valid insert position as
			// the molecule grows, and the first stored index equals superIndex shifted once for
			// each stored index below it. A stored -1 from contract() always forces the fallback.
			if (this.originalIndices != null) {
				origPlace = true;
				int mcount = mol.getAtomCount();
				int[] indperm = this.originalIndices;
				int diff = superIndex;
				for (int i = indperm.length - 1; i >= 0; --i) {
					int j = indperm[i];
					if (j < 0 || j > mcount) {
						origPlace = false;
						break;
					}
					if (j < diff)
						++diff;
					++mcount;
				}
				// the insert function requires the insert index of the first
				// atom
				origPlace &= indperm[0] == diff;
			}

			if (origPlace) {
				for (int i = this.originalIndices.length - 1; i >= 0; --i) {
					mol.insertNode(this.originalIndices[i], this.getAtom(i));
				}
			} else {
				// Fallback: the first atom takes the superatom's slot and the rest are appended.
				mol.insertNode(superIndex, this.getAtom(0));
				for (int i = 1; i < this.getAtomCount(); ++i) {
					mol.add(this.getAtom(i));
				}
			}
			// The group atoms go into every ancestor, which the superatom was removed from above.
			for (Sgroup pp = getParentSgroup(); pp != null; pp = pp
					.getParentSgroup()) {
				for (int i = 0; i < getAtomCount(); ++i) {
					pp.add(this.getAtom(i));
				}
			}
			SelectionMolecule g = this.sgroupGraph;
			// Bit 2 of opt skips the coordinate callback. A SecurityException propagates; any
			// other load failure is printed and, like a null callback, leaves coordinates unchanged.
			if (mol.getDim() != 0 && (opt & 2) == 0) {
				CallbackIface coordCallback = null;
				try {
					coordCallback = (CallbackIface) MarvinModule.load(
							"SuperatomSgroupCoords", null);
				} catch (SecurityException ex) {
					throw ex;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (coordCallback != null) {
					coordCallback.callback("setMol", mol);
					coordCallback.callback("setSgroupBonds", bonds);
					coordCallback.callback("setSgroupGraph", g);
					coordCallback.callback("expand", this);
				}
			}
			for (int i = 0; i < g.getEdgeCount(); ++i)
				mol.add(g.getEdge(i));

			// fix affected bond indices
			for (int i = 0; i < newOrder.length; i++) {
				int indx = newOrder[i];
				mol.insertEdge(indices[indx], bonds[indx]);

			}

			// fix attach atom valences
			for (int i = 0; i < this.attachAtoms.length; ++i) {
				// The attachment atoms gained bonds back, so their valence is checked again.
				this.attachAtoms[i].valenceCheck(0);
			}
			// In expanded state the list stays empty; contract() rebuilds it from the crossing
			// bonds.
			this.setAttachAtoms(new MolAtom[] {});
			this.expanded = true;
			ret = super.expand(opt);
		}

		// Bit 4 of opt stops recursion. The child's call comes first in the || so every child is
		// expanded.
		if ((opt & 4) == 0) {
			for (int i = 0; i < getChildSgroupCount(); ++i) {
				Sgroup ch = getChildSgroup(i);
				if (ch instanceof Expandable) {
					ret = ((Expandable) ch).expand(opt) || ret;
				}
			}
		}
		return ret;
	}

	/** returns true if this superatom is expanded */
	public final boolean isExpanded() {
		return this.expanded;
	}

	/**
	 * Collapses this superatom to a single graph node.
	 */
	public final boolean contract(int opt) throws IllegalArgumentException {
		if (!this.isVisible())
			throw new IllegalArgumentException(
					"cannot contract invisible group");
		boolean ret = false;
		// Children are contracted before this group, so a nested superatom is already a single
		// node when this group's atoms are removed.
		if ((opt & 4) == 0) {
			for (int i = 0; i < getChildSgroupCount(); ++i) {
				Sgroup ch = this.getChildSgroup(i);
				if (ch instanceof Expandable) {
					ret = ((Expandable) ch).contract(opt) || ret;
				}
			}
		}
		if (this.expanded) {
			Molecule mol = getParentMolecule();
			MolBond[] crossingBonds = findCrossingBonds();
			MolAtom[] crossingAtoms = getCrossingAtoms(crossingBonds);
			// One attachment atom per crossing bond, in bond order, which matches the order of the
			// superatom's bonds.
			this.setAttachAtoms(crossingAtoms);
			superAtom.addBonds(attachAtoms, crossingBonds);
			// Use the smallest index of this group's atoms as insert index
			// for the superatom node.
			int superIndex = mol.getAtomCount();
			// copy atom indices so they can be later used while expanding
			if (this.originalIndices == null
					|| this.originalIndices.length != getAtomCount()) {
				this.originalIndices = new int[getAtomCount()];
			}
			// Snapshot taken before removal, so the sgroup graph's edges can be put back in this
			// order.
			CEdge[] originalEdges = mol.getEdgeArray();
			for (int i = 0; i < getAtomCount(); ++i) {
				MolAtom atm = this.getAtom(i);
				int ii = mol.indexOf(atm);
				if (ii >= 0 && ii < superIndex) {
					superIndex = ii;
				}
				this.removeAtomFromMolecule(atm, crossingBonds);
				this.originalIndices[i] = ii;
				for (Sgroup s = this.getParentSgroup(); s != null; s = s
						.getParentSgroup()) {
					s.removeAtom(atm);
				}
			}
			SelectionMolecule g = this.sgroupGraph;
			if (mol.getDim() != 0 && (opt & 2) == 0) {
				CallbackIface coordCallback = null;
				try {
					coordCallback = (CallbackIface) MarvinModule.load(
							"SuperatomSgroupCoords", null);
				} catch (SecurityException ex) {
					throw ex;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (coordCallback != null) {
					coordCallback.callback("setMol", mol);
					coordCallback.callback("setSgroupBonds", crossingBonds);
					coordCallback.callback("setSgroupGraph", g);
					coordCallback.callback("contract", this);
				}
			}

			mol.insertNode(superIndex, superAtom);
			Sgroup ps = this.getParentSgroup();
			if (ps != null) {
				ps.add(superAtom);
			}
			for (int i = 0; i < crossingBonds.length; ++i)
				mol.add(crossingBonds[i]);
			g.regenEdges();
			// sort edges in the same order as the original molecule
			g.sortEdgesAccordingTo(originalEdges);
			this.expanded = false;
			ret = super.contract(opt);
		}
		return ret;
	}

	/**
	 * Removes an atom of this group from the molecule. If that atom is the node of a contracted
	 * nested superatom, the nested group's attachAtoms are restored afterwards.
	 */
	private void removeAtomFromMolecule(MolAtom a, MolBond[] crossingBonds) {
		Molecule mol = this.getParentMolecule();
		SuperatomSgroup superized = a instanceof SgroupAtom ? ((SgroupAtom) a)
				.getSgroup()
				: null;
		// superatom's attachAtoms must be kept when collapsing other Sgroups
		MolAtom[] attachAtomsBackup = (superized != null)
				? superized.getAttachAtoms()
				: null;
		removeGroupedAtom(mol, a, crossingBonds);
		if (attachAtomsBackup != null)
			superized.setAttachAtoms(attachAtomsBackup);
	}

	/**
	 * Brute force sorting of the order of the bond indices of the atoms of the
	 * S-group in the parent molecule. This is needed to make sure the atoms
	 * expand into the original indices in the original bond order.
	 */
	private static int[] sortBondsByIndex(MolBond[] b, int[] indices,
			MoleculeGraph mol) {
		// Returns the positions of b sorted by the bonds' current molecule index and fills indices
		// as a side output. Example: indices [7, 3, 5] gives [1, 2, 0].
		int[] indperm = new int[b.length];
		for (int i = 0; i < indperm.length; ++i) {
			indperm[i] = i;
		}
		for (int i = 0; i < b.length; ++i) {
			indices[i] = mol.indexOf(b[i]);
		}
		for (int i = 0; i < b.length - 1; ++i) {
			for (int j = i + 1; j < b.length; ++j) {
				MolBond bb = b[indperm[j]];
				if (indices[indperm[j]] < indices[indperm[i]]) {
					// swapping indices
					int cc = indperm[i];
					indperm[i] = indperm[j];
					indperm[j] = cc;
				}
			}
		}
		return indperm;
	}

	public final boolean isContracted() {
		return !this.expanded;
	}

	public boolean isBracketVisible() {
		return false;
	}

	public boolean areChildSgroupsVisible() {
		return this.expanded && super.areChildSgroupsVisible();
	}

	public final MolAtom[] getLegalAttachAtoms() {
		// Indexed by attach order, so getAttach() must be 0 to 3. At most one atom is kept per
		// order, and the result is ordered 1, 2, 3.
		MolAtom[] tmpret = new MolAtom[4]; // all possible attach points
		int retcount = 0;
		for (int i = 0; i < this.sgroupGraph.getAtomCount(); ++i) {
			MolAtom a = this.sgroupGraph.getAtom(i);
			int att = a.getAttach();
			if (att != 0 && tmpret[att] == null) {
				tmpret[att] = a;
				++retcount;
			}
		}

		MolAtom[] ret = new MolAtom[retcount];
		int cc = 0;
		for (int i = 0; i < tmpret.length; ++i) {
			if (tmpret[i] != null) {
				ret[cc++] = tmpret[i];
			}
		}

		return ret;
	}

	/**
	 * returns true if the atom is bound to one of the legal attachment atoms.
	 */
	public final boolean isLegalAttachment(MolAtom a) {
		MolAtom[] legal = this.getLegalAttachAtoms();
		boolean ret = false;
		for (int i = 0; i < legal.length && !ret; ++i) {
			if (legal[i].isBoundTo(a))
				return true;
		}
		return false;
	}

	/**
	 * Removes legal attach atoms (see getLegalAttachAtoms()) that have free
	 * bonds already used for grouping another superatom.
	 */
	public final MolAtom[] getFreeLegalAttachAtoms() {
		MolAtom[] filteredLegal = this.getLegalAttachAtoms();
		int legalCount = filteredLegal.length;
		for (int i = 0; i < filteredLegal.length; ++i) {
			MolAtom a = filteredLegal[i];
			int usedcount = 0;
			for (int j = 0; j < a.getBondCount(); ++j) {
				MolAtom lig = (MolAtom) a.getLigand(j);
				// Counts bonds leaving the group. An atom with attach order 3 may have one such
				// bond, any other atom none.
				if (this.indexOf(lig) < 0) {
					++usedcount;
				}
			}

			if ((usedcount == 1 && a.getAttach() != 3)
					|| usedcount > 1) {
				filteredLegal[i] = null;
				--legalCount;
				continue;
			}

			int attcount = 0;
			// The same limit applies to how often the atom already appears in attachAtoms.
			for (int j = 0; j < this.attachAtoms.length; ++j) {
				if (this.attachAtoms[j] == filteredLegal[i])
					++attcount;
			}
			if ((attcount == 1 && a.getAttach() != 3)
					|| attcount > 1) {
				filteredLegal[i] = null;
				--legalCount;
			}
		}

		MolAtom[] ret = new MolAtom[legalCount];
		for (int i = 0, ii = 0; i < filteredLegal.length; ++i) {
			if (filteredLegal[i] != null)
				ret[ii++] = filteredLegal[i];
		}
		return ret;
	}

	public Molecule createMolecule() {
		Molecule mol = super.createMolecule();
		SuperatomSgroup newS = (SuperatomSgroup) mol.getSgroup(0);
		MolAtom[] crossingAtoms = getCrossingAtoms(findCrossingBonds());
		boolean[] ids = new boolean[crossingAtoms.length];
		// flags the attachment orders already present in the graph
		boolean[] attachOrderFlags = new boolean[4];
		// Indexed by getAttach(), so attach orders must be 0 to 3.
		for (int i = 0; i < sgroupGraph.getAtomCount(); ++i)
			attachOrderFlags[sgroupGraph.getAtom(i).getAttach()] = true;
		int firstAtomAttachOrder = 1;
		if (attachOrderFlags[1]) {
			if (attachOrderFlags[2])
				firstAtomAttachOrder = 3;
			else
				firstAtomAttachOrder = 2;
		} else
			firstAtomAttachOrder = 1;
		for (int i = 0; i < crossingAtoms.length; ++i) {
			crossingAtoms[i] = newS.getAtom(this
					.indexOf(crossingAtoms[i]));
		}
		// An unmarked crossing atom with several crossing bonds gets order 3. A single one gets
		// the next free order from 1 and 2, and after 2 no more are given. Atoms that already have
		// an order keep it.
		for (int i = 0; i < crossingAtoms.length; ++i) {
			MolAtom a = crossingAtoms[i];
			if (ids[i])
				continue;
			ids[i] = true;
			int atomcount = 1;
			for (int j = 0; j < crossingAtoms.length; ++j) {
				if (!ids[j] && crossingAtoms[j] == a) {
					ids[j] = true;
					++atomcount;
				}
			}
			if (a.getAttach() != 0)
				continue;
			if (atomcount > 1) {
				a.setAttach(3, newS);
			} else {
				if (firstAtomAttachOrder <= 2) {
					a.setAttach(firstAtomAttachOrder, newS);
					++firstAtomAttachOrder;
					if (attachOrderFlags[firstAtomAttachOrder])
						firstAtomAttachOrder = 3;
				}
			}
			// In contracted state each atom with an order is added once to the copy's attachAtoms.
			if (!this.expanded && a.getAttach() != 0) {
				int i2 = 0;
				for (; i2 < newS.attachAtoms.length; ++i2) {
					if (newS.attachAtoms[i2] == a)
						break;
				}
				if (i2 == newS.attachAtoms.length) {
					newS.addAttachAtom(a);
				}
			}
		}
		return mol;
	}

	protected void addAttachAtom(MolAtom a) {
		MolAtom[] newArr = new MolAtom[this.attachAtoms.length + 1];
		System.arraycopy(this.attachAtoms, 0, newArr, 0, this.attachAtoms.length);
		newArr[this.attachAtoms.length] = a;
		this.setAttachAtoms(newArr);
	}

	/**
	 * call this if cross bonds have changed!
	 * 
	 * @param crossingAtoms
	 */
	private void setAttachAtoms(MolAtom[] crossingAtoms) {
		this.attachAtoms = crossingAtoms;
	}

	private void removeAttachAtom(MolAtom a) {
		// Walks backwards so removing an entry does not skip the next one. Every occurrence is
		// removed.
		for (int i = this.attachAtoms.length - 1; i >= 0; --i) {
			if (this.attachAtoms[i] == a) {
				removeAttachAtomAt(i);
			}
		}
	}

	void removeAttachAtomAt(int i) {
		// i must be a valid index. Example: length 3, i = 0 moves two entries down and shrinks to
		// 2.
		int total = this.attachAtoms.length;
		if (i < total - 1) {
			int topush = total - 1 - i;
			System.arraycopy(this.attachAtoms, i + 1, this.attachAtoms, i,
					topush);
		}
		--total;
		MolAtom[] newArr = new MolAtom[total];
		System.arraycopy(this.attachAtoms, 0, newArr, 0, total);
		this.setAttachAtoms(newArr);
	}

	/**
	 * Updates {@link #attachAtoms} when the atom is replaced by an other atom.
	 */
	public final void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
		super.replaceAtom(oldAtom, newAtom);
		if (this.attachAtoms != null)
			for (int i = 0; i < this.attachAtoms.length; i++)
				if (this.attachAtoms[i] == oldAtom)
					this.attachAtoms[i] = newAtom;
	}

	/**
	 * Change / checks / updates attach atoms in case of graph modification.
	 * 
	 * @return the updated crossing bond list.
	 */
	public final MolBond[] updateSgroupCrossings() {
		MolBond[] newCrossingBonds = this.findCrossingBonds();
		this.setAttachAtoms(this.getCrossingAtoms(newCrossingBonds));
		return newCrossingBonds;
	}

	public String toString() {
		String s = super.toString();
		return s + "[" + this.getSubscript() + "]";
	}

	// serialization of the superatom state

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Layout: version, attachment count and atoms, superatom, expanded flag, then index count
		// and indices.
		byte version = 1;
		out.writeByte(version);
		out.writeInt(attachAtoms.length);
		for (int i = 0; i < attachAtoms.length; i++)
			out.writeObject(attachAtoms[i]);
		out.writeObject(superAtom);
		out.writeBoolean(expanded);

		int len = (originalIndices != null) ? originalIndices.length : 0;
		out.writeInt(len);
		// A null originalIndices is written as length 0.
		for (int i = 0; i < len; i++)
			out.writeInt(originalIndices[i]);
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException,
			IOException {
		byte version = in.readByte();
		if (version > 1)
			throw new IOException(
					"Cannot deserialize superatom Sgroup with future version ("
							+ version + ")");
		int len = in.readInt();
		attachAtoms = new MolAtom[len];
		for (int i = 0; i < len; i++)
			attachAtoms[i] = (MolAtom) in.readObject();
		superAtom = (SgroupAtom) in.readObject();
		expanded = in.readBoolean();
		// Version 0 streams have no index data. Length 0 leaves originalIndices null, so an empty
		// array reads back as null.
		if (version > 0) {
			len = in.readInt();
			if (len > 0) {
				originalIndices = new int[len];
				for (int i = 0; i < len; i++)
					originalIndices[i] = in.readInt();
			}
		}
	}
}
