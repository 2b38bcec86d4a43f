/*
 * Sketch mode for editing one Sgroup: toMolecule builds a molecule from the group, the mouse
 * handlers do nothing and return 0 or false, and the mode reports itself as group mode and
 * draggable.
 */
package beldetia.marvin.sketch;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  <code>SketchMode</code> subclass for group editing.
 */
public class SgroupSM extends SketchMode {

    private final static long serialVersionUID = 5435507500908348259L;
    private transient Sgroup sgroup;

    public SgroupSM(MolEditor editor, Sgroup sgroup) {
        super(editor);
        this.sgroup = sgroup;
    }

    public SgroupSM(SgroupSM sm) {
        super(sm);
        // The copy takes group 0 of a molecule built by sm.sgroup.createMolecule(), not sm.sgroup
        // itself; sameTarget compares groups by identity.
        sgroup = sm.sgroup.createMolecule().getSgroup(0);
    }

    public boolean sameTarget(SketchMode sm) {
        return sm != null && sm instanceof SgroupSM && ((SgroupSM)sm).sgroup == sgroup;
    }

    public Object clone() {
        return new SgroupSM(this);
    }

    public int mouseReleased(int modifiers, boolean historize) {
        return 0;
    }

    public int mousePressed(boolean doubleClick, int modifiers) {
        return 0;
    }

    public Molecule toMolecule() {
        return sgroup.createMolecule();
    }

    public boolean isGroupMode() {
        return true;
    }

    public boolean mouseMoved(int modifiers) {
        return false;
    }

    public boolean mouseDragged(int modifiers) {
        return false;
    }

    public boolean isDraggable() {
        return true;
    }

    /**
     * Writes version byte 0 and then the group; the superclass writes the editor through its own
     * writeObject.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeByte(0);    
        s.writeObject(sgroup);
    }

    private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
        int version = s.readByte();

        // Streams with a version above 0 are rejected before anything else is read.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }

        sgroup = (Sgroup)s.readObject();
    }
}
