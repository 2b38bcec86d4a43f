/*
 * Holds a selection molecule as a document. The copy constructor replaces each chemical structure
 * in the copied object list with its clone, moving the parent document and main-structure
 * references to the clones. The object add, remove and set methods keep mainMChemicalStruct and
 * highlighting in step with the list.
 */
package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

/**
 * Document holding a selection molecule.
 */

public class MSelectionDocument extends MDocument {
	private static final long serialVersionUID = 2379294894434293119L;

	public MSelectionDocument(SelectionMolecule sm) {
		super(sm);
	}

	/**
	 * Clones a document. The chemical structures are cloned too.
	 */
	public MSelectionDocument(MSelectionDocument x) {
		super(x, false);
		for (int i = 0; i < objects.size(); ++i) {
			MObject itemi = (MObject)objects.elementAt(i);
			if (itemi instanceof MChemicalStruct) {
				MChemicalStruct mcsi = (MChemicalStruct)itemi;
				MChemicalStruct mcsiclone = (MChemicalStruct)mcsi.clone();
				objects.setElementAt(mcsiclone, i);
				// Only a graph that pointed at the source document is repointed at this copy;
				// other graphs keep their parent.
				if (mcsi.getMoleculeGraph().parentDocument == x) {
					mcsiclone.getMoleculeGraph().parentDocument = this;
				}
				// The identity check makes the main-structure field follow its own clone.
				if (mcsi == x.mainMChemicalStruct) {
					mainMChemicalStruct = mcsiclone;
				}
				MoleculeGraph mgi = mcsi.getMoleculeGraph();
				MoleculeGraph mgclone = mcsiclone.getMoleculeGraph();
				// The cloned graph is emptied, then refilled by fusing the source graph.
				mgclone.clear();
				mgclone.fuse(mgi);
			}
		}
	}

	public MDocument cloneDocument() {
		return new MSelectionDocument(this);
	}


	/************************* object handling ****************************/

	public void addObject(MObject mobj) {
		objects.addElement(mobj);
	}

	public void removeObject(MObject mobj) {
		int n = objects.indexOf(mobj);
		if (n >= 0) {
			removeObject(n);
		}
	}

	/**
	 * Removes an object from the object set, forgets the main chemical structure
	 * if it was removed, and unhighlights the object.
	 */
	public void removeObject(int n) {
		MObject mobj = getObject(n);
		// The reference is dropped before removal, so it never names an object outside the list.
		if (mobj == mainMChemicalStruct) {
			mainMChemicalStruct = null;
		}
		objects.removeElementAt(n);
		unhighlight(mobj);
	}

	public void setObject(MObject mobj, int n) {
		MObject old = getObject(n);
		// Setting the same object again changes nothing, so it stays highlighted.
		if (old != mobj) {
			unhighlight(old);
			objects.setElementAt(mobj, n);
		}
	}

	public void clear() {
		objectContainingSelection = null;
		objects.removeAllElements();
        // This line and the next need a non-null main structure; otherwise the next line throws
        // NullPointerException.
        objects.addElement(mainMChemicalStruct);
        mainMChemicalStruct.getMoleculeGraph().removeAll();
		unhighlightAll();
	}
}
