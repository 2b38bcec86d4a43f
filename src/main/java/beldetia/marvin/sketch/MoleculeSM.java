package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketch mode representing a molecule.
 */

public class MoleculeSM extends SketchMode
{
    private static final long serialVersionUID = 879978814934682047L;

    /**
     * Transient, so it is stored by writeObject instead. It may be null when set through
     * setMolecule.
     */
    protected transient Molecule molecule; // the single molecule of the SketchMode

    /**
     * This is the mode restored by modifiersChanged. Only the package constructor sets it; otherwise it
     * stays null.
     */
    private SketchMode previousMode = null; 
    
    protected MoleculeSM(MolEditor editor) {
        super(editor);
    }

    public MoleculeSM(MolEditor editor, Molecule molecule)
    {
        super(editor);
        this.molecule=molecule;
    }

    MoleculeSM(SketchMode oldMode, Molecule molecule)
    {
        this(oldMode.getEditor(), molecule);
        previousMode = oldMode;
    }

    /** 
     * Creates a new MoleculeSM that operates on
     * the cloned of the specified MoleculeSM's molecule.
     */
    public MoleculeSM(MoleculeSM other) {
        super(other);
        // copyMolecule dereferences the molecule, so the source mode must hold a non-null
        // molecule.
        this.molecule = copyMolecule(other.molecule);
    }

    //-------------------------------------------------------------------------

    public boolean sameTarget(SketchMode mode) {
        // Identity test: a clone made by copyMolecule never counts as the same target.
        return mode != null 
            && mode instanceof MoleculeSM 
            && ((MoleculeSM)mode).molecule == this.molecule;
    }

    public Object clone() {
        return new MoleculeSM(this);
    }

    /**
     * Returns the molecule of the sketch mode.
     * @return the molecule of the sketch mode, can be <tt>null</tt>.
     */
    public Molecule toMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Places the molecule on the specified point.
     */
    public void onPoint(DPoint3 point) {
        translateMolecule(point, molecule);
    }

    /**
     * Returns a copy of the molecule; if it belongs to a document,
     * the main molecule of a cloned document is returned.
     */
    public static Molecule copyMolecule(Molecule molecule)
    {
        // A molecule inside a document is copied by cloning the whole document. The result is that
        // clone's main molecule graph.
        MDocument doc = molecule.getDocument();
        if (doc != null)
            return (Molecule)((MDocument)doc.clone()).getMainMoleculeGraph();

        return (Molecule)molecule.clone();
    }

    /**
     * Places a molecule on the specified point.
     *
     * @param point location of the molecule
     * @param molecule molecule to translate
     */
    public static void translateMolecule(DPoint3 point, Molecule molecule)
    {
        MDocument doc = molecule.getDocument();
        CTransform3D ctr = new CTransform3D();
        DPoint3 location = molecule.getLocation();
        // The shift moves the molecule's location onto the point. For example, location (1,2,0)
        // and point (4,6,0) give a shift of (3,4,0).
        ctr.setTranslation(point.x - location.x,
                           point.y - location.y,
                           point.z - location.z);
        
        // Transforming the document moves everything in it together with the molecule. Without a
        // document, only the molecule moves.
        if (doc != null) {
            doc.transform(ctr);
        } else {
            molecule.transform(ctr);
        }
        molecule.setLocation(new DPoint3(point.x, point.y, point.z));
    }

    public void drawJoin(MolJoin molJoin, MolPainter painter,
        MoleculeGraph molecule, MoleculeGraph hilites, double v,
		Graphics g)
    {
        molJoin.paint(painter,molecule,hilites,v,g);
    }

    public int mousePressed(boolean doubleClick, int modifiers)
    {
        MolEditor mol = getEditor();
        mol.edit0(14);
        mol.refresh();
        return 1;
    }

    public int mouseReleased(int hitGroup, boolean historize)
    {
        MolEditor mol = getEditor();

        // In persistent move mode, it returns at once and leaves the drag and fragment state as it
        // is.
        if (mol.isMoveModePersistent())
            return 0;

        // Joining, clearing the fragment and resetting move mode happen under the molecule's lock,
        // as one step for other lock holders.
        synchronized(mol.getMol().getLock()) {
            if (mol.isDragged() && !mol.getCurfrag().isEmpty()) {
                mol.join(mol.dragJoin, mol.getCurfrag(), true, false);
                mol.restoreNonReactionIfPossible();
            }
            mol.clearCurfrag();
        
            mol.setMoveMode(0, false);
            mol.movedObject = null;
            // On every path past the persistent check, the incoming hitGroup is replaced by 2.
            hitGroup = 2;
        }

        if (historize) {
            // History is recorded after the lock is released.
            mol.historize();
        }
        mol.pressed = false;
        return hitGroup;
    }

    public boolean mouseMoved(int modifiers)
    {
        return true;
    }

    public boolean mouseDragged(int modifiers)
    {
        MolEditor mol = getEditor();
        if (mol.dragCurfrag(true)) {
            return true;
        }
        return false;
    }

    public int modifiersChanged(int oldModifiers)
    {
        MolEditor mol = getEditor();
        int modifiers = mol.getModifiers();
        // Fires only when bit 1 turns on between the old and new modifiers, not while it stays
        // held. The previous mode is then placed at this molecule's location and reinstated.
        if ((oldModifiers & 1) == 0
            && (modifiers & 1) != 0
            && previousMode != null)
        {
            previousMode.onPoint(molecule.getLocation());
            mol.setSketchMode(previousMode, false);
            return 1;
        }
        return 0;
    }

    //-------------------------------------------------------------------------
    // Serialization
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Version
        out.writeByte(0);

        out.writeObject(molecule);
    }
    
    private void readObject(ObjectInputStream in)
    throws ClassNotFoundException,IOException
    {
        byte version = in.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");

        molecule = (Molecule)in.readObject();
    }
}
