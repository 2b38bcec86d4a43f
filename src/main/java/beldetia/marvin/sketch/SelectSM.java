/*
 * Turns mouse input into selection in a molecule editor. A press picks an atom, bond, S-group or
 * graphic object, or starts a rubber band on empty space. A drag moves a text caret, a data label,
 * the picked fragment or the band. A release applies the band or lasso, joins a dragged fragment,
 * or toggles the fragment's contents in the selection. Press, drag and release share the editor's
 * current fragment, selection molecule, selection document and move flags, plus this mode's
 * inTextBox flag. A SelectUtil helper keeps the band and lasso state and is written with a leading
 * version byte.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  SketchMode subclass for selecting atoms and bonds.
 */
@SuppressWarnings({"serial"})
public class SelectSM extends SketchMode {

    private static final long serialVersionUID = 1430844896216918052L;
    // Helper holding the rubber band and lasso polygon. The copy constructor gives each copy its
    // own instance via clone, and writeObject serializes it.
    private SelectUtil select;
    // Set when a press puts the caret into the focused text box. While it is set, mouseDragged
    // extends the caret; mouseReleased clears it once the pointer is on text.
    private boolean inTextBox;
    
    public SelectSM(MolEditor editor) {
        super(editor);
        select = new SelectUtil(editor);
    }

    // The copy gets a cloned helper rather than the same reference; inTextBox is not copied and
    // starts false.
    public SelectSM(SelectSM sm) {
        super(sm);
        select = (SelectUtil)sm.select.clone();
    }

    // True for any SelectSM, subclasses included; false for null.
    public boolean sameTarget(SketchMode sm) {
        return sm != null && sm instanceof SelectSM;
    }
    public Object clone() {
        return new SelectSM(this);
    }
    
    // Capabilities the editor queries: this mode allows group selection, bond picking, dragging
    // and rotation.
    public boolean isGroupMode() { return true; }
    public boolean isBondSelectable() { return true; }
    public boolean isDraggable() { return true; }
    public boolean isRotatable() { return true; }

    // Returns 1 when the press only placed a text caret, otherwise 0, including after a
    // double-click.
    public int mousePressed(boolean doubleClick, int modifiers) {
        MolEditor e = getEditor();
        MSelectionDocument selDoc = e.getSelectionDocument();
        
        // In persistent move mode the text box is ignored, so every press starts a move.
        if (!e.isMoveModePersistent()) {
            MTextBox mtb = e.getFocusedMTextBox();
            if (mtb != null) {
                // A negative position means the pointer is not on the text, so the press falls
                // through to normal selection.
                int caretPos = mtb.determinePosition(e.getPointerPos(), false);
                if (caretPos >= 0) {
                    mtb.setCursorPos(caretPos, false);
                    inTextBox = true;
                    return 1;
                }
            }
        }
        
        Molecule mol = e.getMol();
        SelectionMolecule selmol = e.getSelectionMolecule();
        boolean shiftClick = (modifiers & InputEvent.SHIFT_MASK) != 0;

        PointedObject pobj;

        // All reads and changes of the molecule and selection below happen under the molecule
        // lock.
        synchronized (mol.getLock()) {

            pobj = e.getPointedObject();

            // The move branch runs when move mode is persistent, or when a group or molecule move
            // flag is set and the pointer is not on an internally selectable object. For example,
            // moveAtomGroup set with the pointer on empty space drags the current selection.
            if (e.isMoveModePersistent() ||
                    ((e.moveAtomGroup || e.moveMolecule) && (
                        pobj == null ||
                        !(pobj instanceof MObjectPO) ||
                        !((MObjectPO)pobj).getObject().isInternalSelectable()))) {

                if (!e.isMoveModePersistent()) {
                    // Mode 2 for an atom group, 1 for a molecule, 0 otherwise; moveAtomGroup wins
                    // when both flags are set.
                    e.setMoveMode(e.moveAtomGroup ? 2 : (e.moveMolecule ? 1 : 0), false);
                }
                selmol.regenEdges();

                // The new fragment document's main graph is filled from the selection molecule by
                // clonelesscopy.
                e.setCurfrag(MolEditor.createFragmentDocument(e.getDocument()));

                MDocument mdoc = e.getCurfrag();
                selmol.clonelesscopy(mdoc.getMainMoleculeGraph());

                // MChemicalStruct objects are skipped, so structures enter the fragment only
                // through the selected atoms copied above.
                for (int i = 0; i < selDoc.getObjectCount(); i++) {
                    MObject mobj = selDoc.getObject(i);
                    if (!(mobj instanceof MChemicalStruct))
                        mdoc.addObject(mobj);
                }

            } else {
                
                // Clicking on an atom, bond, S-group or object, optionally with shift
                if (pobj != null) {
                    // Each kind goes to its own select method: shift toggles membership, while a
                    // plain click replaces the selection and prepares a fragment to drag.
                    if (pobj instanceof AtomPO) {
                        selectAtom(((AtomPO)pobj).getAtom(), shiftClick);
                    } else if (pobj instanceof BondPO) {
                        selectBond(((BondPO)pobj).getBond(), shiftClick);
                    } else if (pobj instanceof SgroupPO) {
                        selectSgroup(((SgroupPO)pobj).getSgroup(), shiftClick, ((SgroupPO)pobj).flag);
                    } else if (pobj instanceof MObjectPO) {
                        selectObject(((MObjectPO)pobj).getObject(), shiftClick);
                    }
                } else {
                    // Empty space starts a rubber band that drags grow and the release applies.
                    select.startRectangle();
                }
            }

            // A double-click discards what the single press set up (move flags, fragment,
            // selection, band and lasso), then selects the whole fragment or object nearest the
            // pointer.
            if (doubleClick) {
                
                e.moveMolecule = false;
                e.moveAtomGroup = false;
                e.setMoveMode(0, false);
                e.clearCurfrag();
                selDoc.selectAllObjects(false);
                selDoc.clear();

                select.lassoPolygon = null;
                select.rubberBand = null;

                // Select the fragment or object nearest to the pointer.
                DPoint3 org = e.getPointerPos();
                // Search radius is 1.54 times the stick distance; a stick distance of 10 gives
                // 15.4.
                double cutoff = e.getStickdst()*1.54;
                MolAtom atoms[] = mol.getAtomArray();
                CTransform3D rt = e.getPainter().getRTransform();
                // Lookup order: nearest atom within the radius, else the first atom of the nearest
                // bond within it, else the nearest object from findNearestObject.
                CNode nearatom = MolJoin.nearestAtomWithin(atoms, org.x, org.y, cutoff, true, rt);
                MObject nearobj = null;
                if (nearatom == null) {
                    CEdge edge = null;
                    if ((edge = MolJoin.nearestBond(mol.getBondArray(), org.x, org.y, cutoff, rt)) != null) {
                        nearatom = edge.getNode1();
                    }
                }
                if (nearatom == null) {
                    // One-element array handed to findNearestObject; its content is not read
                    // afterwards.
                    double minx[] = new double[1];
                    nearobj = e.findNearestObject(org.x, org.y, minx);
                }
                if (nearatom != null) {
                    // findFrag collects the connected fragment containing the atom, located by its
                    // index in the graph union, into a temporary selection molecule that is then
                    // fused into the selection.
                    SelectionMolecule temp = MolEditor.createSelectionMolecule(mol);
                    CGraph graph = mol.getGraphUnion();
                    graph.findFrag(graph.indexOf(nearatom), temp);
                    selmol.fuse(temp);
                } else if (nearobj != null) {
                    // The contains check keeps an already selected object from being added twice.
                    if (!selDoc.contains(nearobj)) {
                        selDoc.addObject(nearobj);
                    }
                }
                // Listeners are notified even when nothing was found near the pointer.
                e.selectionChanged();
            }
        }
        return 0;
    }

    // Returns 1 when the release only finishes a text caret drag, 2 after a join, else 0. Unless
    // move mode is persistent, it always ends by clearing the move flags and mode.
    public int mouseReleased(int modifiers, boolean historize) {

        MolEditor editor = getEditor();
        // Drops the dragged object that a plain click on an object set in selectObject.
        editor.getDocument().setDraggedObject(null);
        MTextBox mtb = editor.getFocusedMTextBox();
        // Acts only when the press began in the text box; the second argument to setCursorPos is
        // false on press and true on drag and release.
        if (!editor.isMoveModePersistent() && mtb != null && inTextBox) {
            int pos = mtb.determinePosition(editor.getPointerPos(), false);
            if (pos >= 0) {
                mtb.setCursorPos(pos, true);
                inTextBox = false;
                return 1;
            }
        }
        int ret = 0;

        Object mollock = editor.getMol().getLock();
        MDocument selDoc = editor.getSelectionDocument();
        MoleculeGraph selmol = selDoc.getMainMoleculeGraph();

        // Ends a data label move begun in selectSgroup: no fragment exists for it, so the flags
        // are cleared and history is recorded.
        if (editor.isDataSgroupLabelMoving()) {

            editor.setDataSgroupLabelMoving(false);
            editor.setDataSgroupObject(null);
            editor.historize();
            ret = 0;

        } else if (!editor.isMoveModePersistent() && editor.getCurfrag().isEmpty()) {

            // An empty fragment outside persistent move mode means the press started a band, a
            // lasso or nothing to drag.
            synchronized (mollock) {
                // A band with no drag and no lasso is a plain click and goes to startSelection
                // with the modifiers; any lasso, or a dragged band, is committed by
                // applySelection.
                if (select.lassoPolygon == null && (select.rubberBand == null || !editor.isDragged())) {
                    if (!editor.isDragged() && select.rubberBand != null) {
                        select.startSelection(modifiers);
                    }
                } else {
                    select.applySelection();
                }
            }

        } else {

            // The dropped fragment is joined to joinTarget, and the resulting document replaces
            // the fragment when join returns one.
            if (editor.joinEnabled) {
                synchronized (mollock) {
                    MDocument mdoc = editor.join(
                            editor.joinTarget, editor.getCurfrag(), true, false);
                    if (mdoc != null) editor.setCurfrag(mdoc);
                    editor.restoreNonReactionIfPossible();
                    editor.updateAfterJoin();


                    MoleculeGraph curfrag = editor.getCurfrag().
                            getMainMoleculeGraph();
                    // A joined fragment already inside the selection clears the pointed atom and
                    // bond. Otherwise a one-atom fragment becomes the pointed atom and a one-bond
                    // fragment the pointed bond.
                    if (selmol.contains(curfrag)) {
                        editor.setPointedObject(null);
                        editor.setPntbond(null);
                    } else {
                        if (curfrag.isAtom()) {
                            MolAtom atom = curfrag.getAtom(0);
                            editor.setPointedObject(new AtomPO(atom));
                        } else {
                            editor.setPointedObject(null);
                        }
                        editor.setPntbond(curfrag.isBond() ?
                                curfrag.getBond(0) : null);
                    }
                    editor.keepMoveMode = false;
                }
                // History is recorded only when the caller asks for it.
                if (historize) {
                    editor.historize();
                }
                // Tells the caller a join took place.
                ret = 2;
            } else if (!editor.isMoveModePersistent()) {
                // Without a join, the press fragment is toggled. A structure whose atoms are all
                // selected has them removed, otherwise they are added. Any other object is added
                // if absent.
                synchronized (mollock) {
                    MDocument mdoc = editor.getCurfrag();
                    for (int i = 0; i < mdoc.getObjectCount(); i++) {
                        MObject mobj = mdoc.getObject(i);
                        if (mobj instanceof MChemicalStruct) {
                            MoleculeGraph fragment = ((MChemicalStruct)mobj).getMoleculeGraph();
                            int nf = fragment.getAtomCount();
                            // A one-atom fragment already selected gets unselected; an unselected
                            // one gets selected. An empty fragment is left unchanged.
                            if (selmol.contains(fragment)) {
                                for (int k = 0; k < nf; k++) {
                                    selmol.removeNode(fragment.getAtom(k));
                                }
                            } else if (nf != 0) {
                                for (int k = 0; k < nf; k++) {
                                    MolEditor.addAtomTo(fragment.getAtom(k), selmol);
                                }
                                clearObjectContainingSelection();
                            }
                        } else if (!selDoc.contains(mobj)) {
                            selDoc.addObject(mobj);
                        }
                    }
                    editor.selectionChanged();
                }
            } else if (!editor.keepMoveMode) {
                // In persistent move mode without a join, move mode is reset unless keepMoveMode
                // asks to keep it.
                editor.setMoveMode(0, false);
            }

            // The fragment survives the release only in persistent move mode.
            if (!editor.isMoveModePersistent()) editor.clearCurfrag();
        }
        
        if (!editor.isMoveModePersistent()) {
            editor.moveMolecule = false;
            editor.moveAtomGroup = false;
            editor.setMoveMode(0, false);
        }
        // keepMoveMode lasts for a single release.
        editor.keepMoveMode = false;
        return ret;
    }

    // Shift toggles the atom in the selection molecule and leaves no fragment. A plain click
    // clears the selection and builds a fragment holding just this atom, which mouseReleased then
    // moves or toggles into the selection.
    private void selectAtom(MolAtom atom, boolean shiftClick) {       
        MolEditor e = getEditor();
        // The atom's selected flag serves as membership in the selection molecule.
        boolean isAtomInSelMol = atom.isSelected();
        if (shiftClick) {
            if (isAtomInSelMol) {
                e.unselectAtom(atom);
            } else {
                MolEditor.addAtomTo(atom, e.getSelectionMolecule());
                clearObjectContainingSelection();
            }
            e.clearCurfrag();

        } else {
            e.unselect();                    
            e.setCurfrag(MolEditor.createFragmentDocument(e.getDocument()));
            MoleculeGraph mg = e.getCurfrag().getMainMoleculeGraph();                    
            MolEditor.addAtomTo(atom, mg);
            clearObjectContainingSelection();
        }        
    }
    
    private void selectBond(MolBond bond, boolean shiftClick) {
        MolEditor e = getEditor();
        
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        // A bond counts as selected only when both end atoms are, so a shift-click with one end
        // selected adds both ends.
        boolean isBondInSelMol = atom1.isSelected() && atom2.isSelected();
        if (shiftClick) {

            if (isBondInSelMol) {
                e.unselectAtom(atom1);
                e.unselectAtom(atom2);
            } else {
                MolEditor.addAtomTo(atom1, e.getSelectionMolecule());
                MolEditor.addAtomTo(atom2, e.getSelectionMolecule());
                clearObjectContainingSelection();
            }
            e.clearCurfrag();
        } else { 
            e.unselect();    

            e.setCurfrag(MolEditor.createFragmentDocument(e.getDocument()));
            MoleculeGraph mg = e.getCurfrag().getMainMoleculeGraph();
            MolEditor.addAtomTo(atom1, mg);
            MolEditor.addAtomTo(atom2, mg);
            clearObjectContainingSelection();
        }       
    }

    // Works like selectAtom over all the group's atoms. A group with no atoms counts as selected,
    // because the flag starts true and nothing clears it.
    private void selectSgroup(Sgroup sgroup, boolean shiftClick, boolean isFlagOn) {
        MolEditor e = getEditor();
        
        boolean isSgroupInSelMol = true;
        for (int i = 0; i < sgroup.getAtomCount(); i++) {
            isSgroupInSelMol &= sgroup.getAtom(i).isSelected();
        }
        if (shiftClick) {
            if (isSgroupInSelMol) {
                for (int i = 0; i < sgroup.getAtomCount(); i++) {
                    e.unselectAtom(sgroup.getAtom(i));
                }
            } else {
                for (int i = 0; i < sgroup.getAtomCount(); i++) {
                    MolEditor.addAtomTo(sgroup.getAtom(i), e.getSelectionMolecule());
                    clearObjectContainingSelection();
                }
            }           
            e.clearCurfrag();
        } else {

        	// When sgroup tag is selected, move tag instead of Sgroup
        	if (isFlagOn) {
        		// isFlagOn must only be true for a DataSgroup, as this cast requires.
        		DataSgroup dataSgroup = (DataSgroup)sgroup;
        		if (dataSgroup.isDataDetached()) {
				e.unselect();
				e.setDataSgroupLabelMoving(true);
				e.setDataSgroupObject(dataSgroup);
                        	// Only a detached data label is moved, and no fragment is created for
                        	// it. The release finishes the move in mouseReleased.
                        	return;
        		}
        	}
            e.unselect();
            e.setCurfrag(MolEditor.createFragmentDocument(e.getDocument()));
            CGraph sgmol = e.getCurfrag().getMainMoleculeGraph();

            for (int i = 0; i < sgroup.getAtomCount(); i++) {
                MolEditor.addAtomTo(sgroup.getAtom(i), sgmol);
                clearObjectContainingSelection();
            }

            sgmol.regenEdges();
        }
    }

    // Shift on an unselected object removes its selected children, then adds it unless it or an
    // ancestor is already selected. Shift on a selected object removes it. A plain click builds a
    // fragment holding the object and marks it as dragged.
    private void selectObject(MObject obj, boolean shiftClick) {
        MolEditor e = getEditor();

        boolean isObjectInSelection = obj.isSelected();
        MDocument selDoc = e.getSelectionDocument();

        if (shiftClick) {

            if (!isObjectInSelection) {
                boolean isNewObjSel = false;
                // The scan runs backwards so removing by index does not skip the next entry.
                for (int i = selDoc.getObjectCount() - 1; i >= 0; i--) {
                    MObject mo = selDoc.getObject(i);
                    if (mo.isChildOf(obj)) {
                        selDoc.removeObject(i);
                    } else if (obj == mo || obj.isChildOf(mo)) {
                        isNewObjSel = true;
                    }
                }
                       
                if (!isNewObjSel) {
                    selDoc.addObject(obj);
                    clearObjectContainingSelection();
                }
            } else {
                selDoc.removeObject(obj);
                obj.setSelected(false);
            }
            e.updateFocus();
            e.clearCurfrag();
        } else {
            PointedObject pobj = e.getPointedObject();
            MObject parentObj = e.getParentObject();
            // The selection is kept only when the pointed object is a child of the editor's parent
            // object; every other plain click clears it first.
            if (!(pobj != null && parentObj != null && pobj instanceof MObjectPO && ((MObjectPO)pobj).getObject().isChildOf(parentObj))) {
                e.unselect();
            }
            e.setCurfrag(MolEditor.createFragmentDocument(e.getDocument()));
            e.getCurfrag().addObject(obj);
            e.getDocument().setDraggedObject(obj);
        }        
    }

    // Acts only while a lasso exists. Without shift and with a non-empty selection, edit0(14) runs
    // before the lasso is updated. Returns true if either step reports a change.
    public boolean mouseMoved(int modifiers) {
        MolEditor e = getEditor();
        boolean isHit = false;
        if (select.lassoPolygon != null) {
            if ((modifiers & InputEvent.SHIFT_MASK) == 0 && !e.getSelectionDocument().isEmpty()) {
                e.edit0(14);
                isHit = true;
            }
            isHit |= select.updateSelection();
        }
        return isHit;
    }

    // Tries in order: text caret, data label, handleDrag, then the rubber band. The first that
    // reports a change ends the call.
    public boolean mouseDragged(int modifiers) {

        MolEditor e = getEditor();
        if (inTextBox) {
            MTextBox mtb = e.getFocusedMTextBox();
            if (mtb != null) {
                int pos = mtb.determinePosition(e.getPointerPos(), true);
                if (pos >= 0) {
                    mtb.setCursorPos(pos, true);
                    return true;
                }
            }
        }
        if (e.isDataSgroupLabelMoving()) {
        	if (e.moveDataSgroupLabel()) {
        		return true;
        	}
        }
        if (e.handleDrag(false)) {
            return true;
        }
        boolean ret = false;
        if (select.rubberBand != null) {
            // Same shift rule as mouseMoved, applied to the rubber band.
            if ((modifiers & InputEvent.SHIFT_MASK) == 0 && !e.getSelectionDocument().isEmpty()) {
                e.edit0(14);
                ret = true;
            }
            ret |= select.updateSelection();
        }
        return ret;
    }

    // Clears the band and lasso state kept by the helper.
    public void reset() {
        select.clearSelection();
    }

    public void drawJoin(MolJoin join, MolPainter painter, 
            MoleculeGraph fromStruct, MoleculeGraph toStruct, 
            double origZoom, Graphics g) {
        join.paint(painter, fromStruct, toStruct, origZoom, g);
    }

    public void paint(Graphics g) {
        select.paintSelection(g);
    }

    // Brings the helper's object selection back in line with the documents.
    public void cancel() {
        select.syncObjectSelection();
    }

    // Returns the helper itself, so callers change this mode's band and lasso state directly.
    public SelectUtil getSelection() {
        return select;
    }

    // Called whenever atoms or objects are added to the selection; clears the object containing
    // the selection in both the document and the selection document.
    private void clearObjectContainingSelection() {        
        getEditor().getDocument().setObjectContainingSelection(null);
        getEditor().getSelectionDocument().setObjectContainingSelection(null);
    }
    
    // Writes version byte 0 and then the helper; inTextBox is not written and comes back false.
    private void writeObject(ObjectOutputStream os) throws IOException {
        os.writeByte(0); // version
        os.writeObject(select);
    }

    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        byte version = is.readByte();
        // A higher version byte fails with an IOException; version 0 and below are read.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }
        this.select = (SelectUtil)is.readObject();
    }
}
