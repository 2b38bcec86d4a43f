/*
 * Sketch mode for bonds: a template bond's flags decide what a press does, and a location set by
 * onPoint places the two-atom molecule that toMolecule builds through createBondMol. A press over
 * an existing bond rewrites that bond's flags under the molecule lock and then historizes; with an
 * empty current fragment a press elsewhere starts a new bond, while a non-empty one is ended
 * through endB. The release either ends the flying bond or clicks the atom underneath.
 * singleBondClicked and stereoPending carry state between presses of one gesture and mouseMoved
 * clears both.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
* handles bond operations
*/
public class BondSM extends SketchMode
        implements StereoConstants {

    private static final long serialVersionUID = 6282033706405196916L;

    /**
     * Template bond; only its flags and type are read when a press edits a bond.
     */
    private transient MolBond bond;
    /**
     * Passed to moveTo by toMolecule; onPoint replaces it.
     */
    private transient DPoint3 location = new DPoint3(0.0, 0.0, 0.0);
    /**
     * Set by a press on a bond with a type-1 template; lets later presses step the bond's type
     * even when it no longer matches the template.
     */
    private boolean singleBondClicked = false;
    /**
     * Set when a type-1 template turns a type-2 bond into type 1; the next step from type 1 then
     * goes to 3 instead of 2.
     */
    private boolean stereoPending = false;

    /**
    * @param editor  the MolEditor which will be manipulated
    * @param flags   bond type and stereo
    */
    public BondSM(MolEditor editor, int flags) {
        super(editor);
        // The template starts without atoms.
        bond = new MolBond(null, null, flags);
    }

    public BondSM(MolEditor editor, MolBond bond) {
        super(editor);
        this.bond = bond;
    }

    public int getType() {
        return bond.getType();
    }

    public void setType(int type) {
        bond.setType(type);
    }

    /**
     * Compares bond identity, so a clone never counts as the same target.
     */
    public boolean sameTarget(SketchMode sketchMode) {
        return sketchMode != null
               && sketchMode instanceof BondSM
               && ((BondSM)sketchMode).bond == this.bond;
    }

    /**
     * The copy gets a cloned bond and location, so sameTarget treats it as a different target.
     */
    public Object clone() {
        MolBond b = (MolBond)bond.clone();
        BondSM sketchMode = new BondSM(getEditor(), b);
        sketchMode.location = (DPoint3)location.clone();
        return sketchMode;
    }

    public Molecule toMolecule() {
        Molecule m = createBondMol(bond.getFlags());
        m.moveTo(location);
        return m;
    }

    public void onPoint(DPoint3 P) {
        // Stores a clone of the point rather than the caller's object.
        location = (DPoint3)P.clone();
    }

    /**
    * creates a Molecule containing a single bond
    */
    public static Molecule createBondMol(int bondFlags) {
        // Atoms at x = -0.77 and +0.77 make a bond 1.54 long centred at the origin, which
        // toMolecule then moves to location.
        return createBondMol(
                       bondFlags, new MolAtom(-0.77, 0.0), new MolAtom(+0.77, 0.0));
    }

    /**
    * creates a new bond, wraps it into a molecule
    */
    public static Molecule createBondMol(
            int bondFlags, MolAtom atom1, MolAtom atom2) {
        // Builds the bond from the two given atoms first, then adds both atoms to the molecule
        // created around that bond.
        MolBond betize = new MolBond(atom1, atom2, bondFlags);
        Molecule m = new Molecule(null, betize);
        m.add(atom1);
        m.add(atom2);
        // drawn on the plane: what it is joined to becomes 2D too
        m.setDim(2);
        return m;
    }

    @Override
    public boolean isGroupMode() {
        return true;
    }

    @Override
    public boolean isBondSelectable() {
        return true;
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    public void drawJoin(MolJoin join,
                         MolPainter painter,
                         MoleculeGraph piece, MoleculeGraph current, double scale, Graphics g) {
        join.paint(painter, piece, current, scale, g);
    }

    @Override
    public int mousePressed(boolean doubleClick, int modifiers) {
        MolEditor editor = getEditor();
        // In persistent move mode the press does nothing and returns 0.
        if (editor.isMoveModePersistent()) {
            return 0;
        }
        CGraph mol = editor.getMol();
        editor.getSelectionMolecule();

        int rc = 0;
        boolean changed = false;
        editor.setMoveMode(0, false);
        boolean empty = editor.getCurfrag().isEmpty();
        // A non-empty current fragment means a bond is already being placed; the press tries to
        // end it and reports 2 only when endB succeeds.
        if (!empty) {
            if (editor.endB()) {
                rc = 2;
            }
        } else {
            synchronized (mol.getLock()) {
                editor.edit0(14);
                PointedObject ob = editor.getPointedObject();
                MolBond b = (ob != null && (ob instanceof BondPO))
                            ? ((BondPO)ob).getBond() : null;
                if (b != null) {
                    // Fields of the template flags: the low three bits (mask 7), bits 3 to 8
                    // (0x01f8), bits 9 and 10 (0x0600) and bit 8 (0x0100); the same masks are
                    // applied to the pointed bond's flags.
                    int cur_type = bond.getFlags() & 7;
                    int cur_stereo = bond.getFlags() & 0x01f8;
                    int cur_cistrans = bond.getFlags() & 0x0600;
                    int cur_updown = bond.getFlags() & 0x0100;

                    int bond_type = b.getFlags() & 7;
                    int bond_stereo = b.getFlags() & 0x01f8;
                    int bond_stereo1 = b.getFlags() & 0x01f8;
                    int bond_cistrans = b.getFlags() & 0x0600;
                    int bond_updown = b.getFlags() & 0x0100;
                    if (cur_stereo != 0) {
                        if (cur_updown == 0) {
                            // A bond that already has the template's type and a matching non-zero
                            // 0x01f8 field is swapped instead of having the template flags applied
                            // again.
                            if (bond_type == cur_type
                                    && bond_stereo1 == cur_stereo
                                    && bond_stereo != 0) {
                                b.swap();
                            } else {
                                b.setType(cur_type);
                                b.setFlags(bond.getFlags(), 0x00f8);
                            }
                        } else {
                            // With bit 0x0100 set in the template, that bit is toggled on the
                            // bond: set if it was clear, cleared if it was set. The bond's type is
                            // replaced unless the template type is 1.
                            int newFlags = b.getFlags();
                            if (cur_type != 1) {
                                newFlags = (b.getFlags() & ~7) | cur_type;
                            }
                            b.setFlags(bond_updown == 0 ? newFlags | cur_updown
                                       : newFlags & ~cur_updown
                            );
                        }
                    } else if (cur_cistrans != 0) { //double bond
                        // Toggles the 0x0600 field: a bond that already has the template's value
                        // gets 0, any other gets the template's value.
                        b.setFlags(bond_cistrans == cur_cistrans ? 0 : cur_cistrans, 0x0600);
                        if (cur_type != 1) {
                            b.setType(cur_type);
                        }
                    } else {
                        // clicking the same plain bond again steps its type
                        if ((bond_type == cur_type || singleBondClicked)
                                && bond_type >= 1
                                && bond_type < 3
                                && bond_stereo == 0) {
                            b.setFlags(0, 0x01f8);
                            if (stereoPending && bond_type == 1) {
                                bond_type = 3;
                                stereoPending = false;
                            } else {
                                bond_type++;
                            }
                            b.setType(bond_type);
                        } else {
                            if (cur_type == 1) {
                            	if (bond_type == 2 && !singleBondClicked) {
                            		stereoPending = true;
                            	}
                            }
                            
                            // bond_updown holds at most bit 0x0100 of the bond; for template types
                            // 1 and 6 it is zeroed before being passed with mask 0x01f8.
                            if (cur_type == 1 || cur_type == 6) {
                                bond_updown = 0;
                            }
                            b.setFlags(bond_updown, 0x01f8);
                            b.setType(cur_type);
                        }
                    }
                    // Stays set until mouseMoved, so later clicks in the same gesture step the type.
                    if (cur_type == 1) {
                        singleBondClicked = true;
                    }

                    // Runs after every kind of change to the pressed bond, before the history
                    // entry is made.
                    editor.ungroupSgroupOf(b);

                    rc = 2;
                    changed = true;
                } else {
                    // No bond under the pointer: two element-0 atoms at the pointer position start
                    // a new bond, unless the pointed atom has no free attach points, in which case
                    // nothing starts and 0 is returned.
                    DPoint3 pointerLocation = editor.getPointerPos();
                    MolAtom a1 = new MolAtom(0,
                                             pointerLocation.x, pointerLocation.y, pointerLocation.z);
                    MolAtom a2 = new MolAtom(0,
                                             pointerLocation.x, pointerLocation.y, pointerLocation.z);
                    MolAtom patm = (ob != null && ob instanceof AtomPO)
                                   ? ((AtomPO)ob).getAtom() : null;
                    if (patm == null || MolJoin.hasFreeAttachPoints(patm)) {
                        editor.startBond(a1, a2);
                    }
                }
            }
        }
        // Runs outside the lock, and only after an existing bond was edited; starting or ending a
        // bond here makes no history entry.
        if (changed) {
            editor.historize();
        }
        return rc;
    }

    @Override
    public int mouseReleased(int modifiers, boolean historize) {
        MolEditor editor = getEditor();
        MDocument curfrag = editor.getCurfrag();
        // With an empty current fragment the release only clears dragPending and returns 0.
        if (!curfrag.isEmpty()) {
            double delx, dely;
            synchronized (editor.getMol().getLock()) {
                // Compared in screen coordinates: the first atom of bond 0 of the fragment,
                // transformed by the editor, against the screen pointer position, using squared
                // distances. Example: stick distance 20 gives r2 = 30.8, so a drag ending with
                // squared distance over 948.64 tries endB.
                DPoint3 refLoc = editor.transformLocation(curfrag.getMainMoleculeGraph().getBond(0).
                                                    getAtom1().getLocation());
                DPoint3 pointerloc = editor.getScreenPointerPos();
                delx = refLoc.x - pointerloc.x;
                dely = refLoc.y - pointerloc.y;
            }
            double r2 = 1.54 * editor.getStickdst();
            if ((editor.getPointedObject() == null)
                    || (editor.isDragged() && (delx * delx + dely * dely > r2 * r2))) {
                if (editor.endB()) {
                    editor.dragPending = false;
                    return 2;
                }
            }
            PointedObject ob = editor.getPointedObject();
            // Reached when endB was not tried or failed; a click without drag on an atom passes it
            // to clickAtom, whose result is ignored, and 0 is still returned.
            if (ob != null && ob instanceof AtomPO
                    && !editor.isDragged()) {
                editor.clickAtom(((AtomPO)ob).getAtom());
            }
        }
        editor.dragPending = false;
        return 0;
    }

    @Override
    public boolean mouseMoved(int modifiers) {
        MolEditor editor = getEditor();
        MDocument curfrag = editor.getCurfrag();
        editor.setActive(false);
        // While the fragment's main graph is a bond, every move offers it to joinFlying; the
        // gesture state is reset after that.
        if (curfrag.getMainMoleculeGraph().isBond()) {
            editor.joinFlying();
        }
        singleBondClicked = false;
        stereoPending = false;
        return true;
    }

    /**
    * if the current fragment is a single bond,
    * lets the editor try to connect it
    */
    @Override
    public boolean mouseDragged(int modifiers) {
        MolEditor editor = getEditor();
        MoleculeGraph mol = editor.getCurfrag().getMainMoleculeGraph();
        // Only a fragment of exactly two atoms and one bond is joined; any other shape returns
        // false.
        if (mol.getAtomCount() == 2 && mol.getBondCount() == 1) {
            return editor.joinFlying();
        }
        return false;
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        // Version byte 0, the bond, then x, y and z as doubles; readObject must read them in this
        // same order.
        stream.writeByte(0);
        stream.writeObject(bond);
        stream.writeDouble(location.x);
        stream.writeDouble(location.y);
        stream.writeDouble(location.z);
    }

    private void readObject(ObjectInputStream stream)
            throws ClassNotFoundException, IOException {
        byte version = stream.readByte();
        // A version above 0 is rejected with an IOException before anything else is read.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("
                                  + version
                                  + ")");
        }
        bond = (MolBond)stream.readObject();
        double x = stream.readDouble();
        double y = stream.readDouble();
        double z = stream.readDouble();
        location = new DPoint3(x, y, z);
    }

}
