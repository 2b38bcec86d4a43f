package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketch mode for manipulating MObjects.
 */

public class MObjectSM extends SketchMode
{
    private static final long serialVersionUID = 8408081115999010988L;

    /**
     * Not written by default serialization because it is transient. writeObject and readObject store
     * it after a version byte.
     */
    private transient MObject object; // manipulated object

    /**
     * Leaves the object null. setObject must be called before clone or toMolecule, because both
     * dereference it.
     */
    protected MObjectSM() {
    }

    public MObjectSM(MolEditor editor, MObject object) {
        super(editor);
        // The object must never be null, because clone, toMolecule and the copy constructor all
        // dereference it.
        if (object == null)
            throw new NullPointerException(
                "MObjectSM cannot be constructed with a null MObject");

        this.object = object;
    }

    protected MObjectSM(MolEditor editor) {
        super(editor);
    }

    /** 
     * Creates a new MObjectSM that operates on
     * the cloned of the specified MObjectSM's object.
     */
    protected MObjectSM(MObjectSM other) {
        super(other);
        // Cloned so that the copy does not share its target. sameTarget between a mode and its
        // clone is therefore false.
        this.object = (MObject)other.object.clone();
    }

    /**
     * Sets the object to operate on.
     */
    public void setObject(MObject object) {
        if (object == null)
            throw new NullPointerException(
                "MObjectSM cannot be constructed with a null MObject");

        this.object = object;
    }

    /**
     * Returns a new molecule whose document holds a clone of the object.
     */
    public Molecule toMolecule() {
        Molecule molecule = new Molecule();
        // Adds a clone, so the returned molecule's document never holds the object this mode
        // edits.
        new MDocument(molecule).addObject((MObject)object.clone());
        return molecule;
    }

    //-------------------------------------------------------------------------
    // Features
    
    /**
     * Returns <tt>true</tt>.
     */
	public boolean isRotatable() {
		return true;
	}

    public boolean sameTarget(SketchMode mode) {
        if (mode == null || !(mode instanceof MObjectSM)) {
            return false;
        }
        // Compares identity, not equality, so only modes holding the very same instance match.
        return ((MObjectSM)mode).object == object;
    }

	//-------------------------------------------------------------------------
    // SketchMode overidden methods

    public Object clone()
    {
        return new MObjectSM(this);
    }

	public MObject getObject() {
		return object;
	}
    
    public int mousePressed(boolean doubleClick, int modifiers)
    {
        return 0;
    }

    public int mouseReleased(int modifiers, boolean historize)
    {
        return 0;
    }

    public boolean mouseMoved(int modifiers)
    {
        return false;
    }

    public boolean mouseDragged(int modifiers)
    {
        return false;
    }

    //-------------------------------------------------------------------------
    // Serialization
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Version
        out.writeByte(0);
        
        out.writeObject(object);
    }
    
    private void readObject(ObjectInputStream in)
    throws ClassNotFoundException,IOException
    {
        // The stream layout is one version byte followed by the object. Only version 0 or lower is
        // accepted.
        byte version = in.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        object = (MObject)in.readObject();
    }
}
