package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
* makes operations editing atoms
*/
public class AtomSM extends SketchMode {

    private static final long serialVersionUID = -5009627643303957609L;

    private transient MolAtom atom;
    private transient BondSM bondMode = null;
    private transient boolean bondPending = false;


    /**
    * @param editor  the MolEditor which will be manipulated
    * @param atom    the atom the operations must affect
    */
    public AtomSM(MolEditor editor, MolAtom atom) {
        super(editor);
        this.atom = atom;
    }

    @Override
    public boolean sameTarget(SketchMode sketchMode) {
        // Targets are compared by identity, not equality, so a cloned atom is a different target.
        return sketchMode != null
               && sketchMode instanceof AtomSM
               && ((AtomSM)sketchMode).getAtom() == this.atom;
    }

    @Override
    public Object clone() {
        // The atom is cloned so the copy never moves the atom of this mode.
        return new AtomSM(getEditor(), (MolAtom)atom.clone());
    }

    /**
     * Atom kiadásáért felelős metódus.
     * @return atom változó értékével visszatér
     */
    public MolAtom getAtom() {
        return atom;
    }

    /**
     * Letrehoz egy Molecule objektumot,ennek 0,0,0 koordinatával,
     * és a lecloneolt értékeket adja hozzá.Letrehozza az atomot és a molekulát,
     * és meghívja a moveTo(DPoint3 p) metódust a location-el a molekulára.
     * @return molekulaval ter vissza
     */
    @Override
    public Molecule toMolecule() {
        MolAtom a = (MolAtom)atom.clone();
        DPoint3 p = a.getLocation();
        // The clone is wrapped at the origin and then moved to the saved location, so the original
        // atom is left untouched.
        a.setXYZ(0.0, 0.0, 0.0);
        Molecule m = new Molecule(null, a);
        m.setDim(2);
        m.moveTo(p);
        return m;
    }

    /**
     * Csoportmuvelet.
     * @return igazzal ter vissza
     */
    @Override
    public boolean isGroupMode() {
        return true;
    }

    /**
     * Kötésválaszthatóság.
     * @return igazzal ter vissza
     */
    @Override
    public boolean isBondSelectable() {
        return true;
    }

    /**
     * Látható metódus.
     * @return hamissal ter vissza, ha a mutatott objektum kötés.
     */
    @Override
    public boolean isVisible() {
        PointedObject ob = getEditor().getPointedObject();
        // Hidden while the pointer is over a bond, because bond handling is forwarded to a BondSM
        // in that case.
        return !((ob != null) && (ob instanceof BondPO));
    }

    /**
     * Atomok húzhatóságát ellenőrző metódus.
     * @return igazzal ter vissza
     */
    @Override
    public boolean isDraggable() {
        return true;
    }

    /**
     * Belső koordináták beállítására szolgál.
     * @param location a paraméterhez tartozik
     */
    @Override
    public void onPoint(DPoint3 location) {
        // The stored atom itself is moved, not a copy.
        atom.setLocation(location);
    }

    /**
     * Részletre vonatkozó megállapításokért felelős metódus.
     * @param join új kötéseket tároló objektum
     * @param painter molekularajzoló osztály
     * @param piece molekula mely ki lesz rajzolva
     * @param current rendszer keretén belül az aktuális molekula
     * @param scale skálázási faktor
     * @param g paraméter a megjelenítéshez
     */
    @Override
    public void drawJoin(MolJoin join,
                         MolPainter painter, MoleculeGraph piece,
                         MoleculeGraph current, double scale, Graphics g) {
        // While snapping, no join preview is drawn.
        if (!isSnapping()) {
            join.paint(painter, piece, current, scale, g);
        }
    }

    /**
     * Illeszkedésért felelős metódus.
     * @return igazzal ter vissza,ha az atom is beállitás szerint a
     * legtöbb kötést tudja fogadni.
     */
    public boolean isSnapping() {
        MolEditor editor = getEditor();
        MoleculeGraph piece = editor.getPiece();
        // Snapping needs all of these: a single-atom piece with a nonzero atomic number, a pointer
        // over nothing or over an atom that can take more bonds, and a piece atom that can take
        // more bonds. Any other pointed object gives false.
        if (piece.isAtom()) {
            MolAtom a = piece.getAtom(0);
            PointedObject ob = editor.getPointedObject();
            if ((ob == null)
                    || (ob instanceof AtomPO)) {
                MolAtom oa = (ob != null) ? ((AtomPO)ob).getAtom() : null;
                if ((a != null)
                        && (a.getAtno() != 0)
                        && ((oa == null)
                            || editor.canHaveMoreBonds(oa))) {
                    return editor.canHaveMoreBonds(a);
                }

            }
        }
        return false;
    }

    /**
     * starts placing the atom of the piece; over a bond the bond mode
     * does the work
     * @return 0, 1 vagy 2
     */
    @Override
    public int mousePressed(boolean doubleClick, int modifiers) {
        MolEditor editor = getEditor();
        editor.edit0(14);
        MoleculeGraph piece = editor.getPiece();
        MolAtom anchor = (piece.isAtom()) ? piece.getAtom(0) : null;

        PointedObject ob = editor.getPointedObject();
        // Over a bond, the work goes to one BondSM that is created lazily and reused. bondPending
        // makes the next mouseReleased forward the release to it.
        if (ob instanceof BondPO) {
            // ha az aktuális objektum egy kötés
            BondSM bondMode = this.bondMode;
            if (bondMode == null) {
                bondMode = new BondSM(editor, editor.getLastBondFlags());
                this.bondMode = bondMode;
            }
            bondPending = true;
            return bondMode.mousePressed(doubleClick, modifiers);
        }

        MolAtom oldatm = (ob == null || !(ob instanceof AtomPO)) ?
                         null : ((AtomPO)ob).getAtom();
        // Returns 1 without a bond preview when the piece is not a single atom or its atomic
        // number is 0.
        if ((anchor == null) || (anchor.getAtno() == 0)) {
            // A piece without element (a charge, say) clicked on an atom is put there, so that
            // resetFlying joins it to the atom.
            boolean onAtom = (anchor != null) && (oldatm != null);
            if (onAtom) {
                Molecule m = toMolecule();
                m.moveTo(oldatm.getLocation());
                editor.putMolecule(m, null);
            }
            editor.resetFlying();
            if (onAtom) {
                editor.historize();
            }
            return 1;
        }
        // && binds tighter than ||, so this reads as: the pointed atom is full, or there is no
        // pointed atom and the piece atom is full.
        if ((oldatm != null) && !editor.canHaveMoreBonds(oldatm) ||
                (oldatm == null) && !editor.canHaveMoreBonds(piece.getAtom(0))) {
            editor.resetFlying();
            return 2;
        }

        synchronized (editor.getMol().getLock()) {
            MolAtom oldatm2;
            // Over an existing atom, a placeholder atom at the origin stands in. Otherwise a clone
            // of the piece atom becomes the pointed object.
            if (oldatm != null) {
                oldatm2 = new MolAtom(0);
                oldatm2.setXYZ(0.0, 0.0, 0.0);
            } else {
                oldatm2 = (MolAtom)piece.getAtom(0).clone();
                editor.setPointedObject(new AtomPO(oldatm2));
            }

            MolAtom newatm = (MolAtom)piece.getAtom(0).clone();

            // Returning 0 here keeps the pointed object set above.
            if (!isSnapping()) {
                return 0;
            }
            Molecule m = BondSM.createBondMol(
                                 editor.getLastBondFlags(), oldatm2, newatm);
            editor.flyingAtomMol = toMolecule();

            // newatm is moved to the origin only after the bond molecule is built from it and
            // before the molecule is cloned.
            newatm.setXYZ(0.0, 0.0, 0.0);
            editor.putMolecule((Molecule)m.clone(), m);
            editor.startFlying((Molecule)m.clone());
        }
        return 1;
    }

    /**
    * performs adding the atom (whose environment is displayed)
    * to the molecule being edited
    */
    @Override
    public int mouseReleased(int modifiers, boolean historize) {
        MolEditor editor = getEditor();
        // Persistent move mode swallows the release.
        if (editor.isMoveModePersistent()) {
            return 0;
        }
        Object lock = editor.getMol().getLock();
        // The forwarded release is used once. bondPending is cleared before delegating.
        if (bondPending) {
            bondPending = false;
            BondSM bondMode = this.bondMode;
            if (bondMode != null) {
                return bondMode.mouseReleased(modifiers, historize);
            }
        }
        int rc = 0;
        PointedObject ob;
        MDocument curfrag = editor.getCurfrag();
        if (!curfrag.isEmpty() && editor.flyingAtomMol != null) {
            synchronized(lock) {
                // Assumes the main molecule of the fragment has at least one bond. Its first atom
                // is the reference point.
                DPoint3 refLoc = editor.transformLocation(curfrag.getMainMoleculeGraph().getBond(0).getAtom1().getLocation());
                DPoint3 pointerloc = editor.getScreenPointerPos();
                double delx = refLoc.x - pointerloc.x;
                double dely = refLoc.y - pointerloc.y;
                // Squared distances are compared to avoid a square root. With a stick distance of
                // 10 the limit is 15.4, so a drag ending farther than that from the bond start
                // counts as moving away.
                double r2 = 1.54 * editor.getStickdst();
                ob = editor.getPointedObject();
                MolAtom a = (ob == null || !(ob instanceof AtomPO)) ? null : ((AtomPO)ob).getAtom();
                if ((a == null) || (editor.isDragged() && (delx * delx + dely * dely > r2 * r2))) {
                    if (editor.endB()) {
                        editor.dragPending = false;
                        return 2;
                    }
                    if (a != null && !editor.isDragged()) {
                        rc = editor.clickAtom(a);
                    }
                } else {
                    // Otherwise the flying atom is dropped at the pointer, the flying state is
                    // cleared, and the step is recorded in history.
                    editor.flyingAtomMol.moveTo(pointerloc);
                    editor.putMolecule(editor.flyingAtomMol, toMolecule());
                    editor.flyingAtomMol = null;
                    editor.flyingBondMol = null;
                    editor.resetFlying();
                    editor.historize();
                    if (atom.getAtno() == 210) {
                        editor.setFreePieceMap();
                    }
                    return 2;
                }
            }
        } else {
            boolean empty = curfrag.isEmpty();
            synchronized(lock) {
                MolJoin join = editor.currentJoin;
                // Joins only on a drag into an empty fragment with a pending join. The fragment
                // and the flying bond are always cleared.
                if (editor.isDragged() && empty && join != null) {
                    editor.join(join, curfrag, false, false);
                    editor.restoreNonReactionIfPossible();
                }
                curfrag.clear();
                editor.flyingBondMol = null;
                editor.setMoveMode(0, false);
                editor.moveState = null;
                rc = 2;
            }
            // History is recorded only for a left press that had a non-empty fragment.
            if (historize && !empty) {
                editor.historize();
            }
        }
        editor.dragPending = false;
        return rc;
    }

    @Override
    public boolean mouseMoved(int modifiers) {
        bondPending = false;
        getEditor().setActive(false);
        return true;
    }

    /**
    * returns false for a flying pseudo or empty atom,
    * otherwise lets the editor try to connect the flying piece
    */
    @Override
    public boolean mouseDragged(int modifiers) {
        bondPending = false;
        MolEditor editor = getEditor();
        if (editor.flyingAtomMol != null && editor.flyingAtomMol.isAtom()) {
            MolAtom atom = editor.flyingAtomMol.getAtom(0);
            // Atomic numbers 209, 210 and 0 never join. Other single flying atoms skip tryJoin and
            // go straight to joinFlying.
            if (atom.getAtno() == 209
                    || atom.getAtno() == 210
                    || atom.getAtno() == 0) {
                return false;
            }
        } else if (editor.tryJoin(false)) {
            return true;
        }
        return (editor.flyingAtomMol != null) ? editor.joinFlying() : false;
    }

    @Override
    public int modifiersChanged(int oldModifiers) {
        MolEditor editor = getEditor();
        int modifiers = editor.getModifiers();
        // Acts only when bit 1 of oldModifiers is set and bit 1 of the modifiers is clear.
        if (((oldModifiers & 1) != 0)
                && ((modifiers & 1) == 0)) {

            if (atom instanceof SgroupAtom) {
                // A clone of the group's parent is ungrouped, centred, and moved to the atom, then
                // handed to a MoleculeSM. Returning 1 signals that the mode changed.
                Molecule m = (Molecule)((SgroupAtom)atom).getSgroup().getParentMolecule().clone();
                m.ungroupSgroups();
                DPoint3 p = new DPoint3();
                m.calcCenter(p);
                m.setLocation(p);
                m.moveTo(atom.getLocation());
                editor.setSketchMode(new MoleculeSM(this, m), false);
                return 1;
            }
        }
        return 0;
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        // Version byte 0, then the atom. readObject must read them in this same order.
        stream.writeByte(0);
        stream.writeObject(atom);
    }

    private void readObject(ObjectInputStream stream)
            throws ClassNotFoundException, IOException {
        byte version = stream.readByte();
        // Only versions above 0 are rejected, so negative bytes are accepted as well.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("
                                  + version
                                  + ")");
        }
        atom = (MolAtom)stream.readObject();
    }

}
