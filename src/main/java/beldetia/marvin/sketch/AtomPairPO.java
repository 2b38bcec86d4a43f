/*
 * Wraps a pair of atoms as a pointed object. findJoin highlights both atoms only while the sketch
 * mode is locked and always hands back the join it was given, so it never replaces the current
 * join; getTarget and getPoint expose the pair.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics;

/**
* represents an atom pair whose environments are to be highlighted
*/
public class AtomPairPO implements PointedObject {

    private transient MolAtom[] atoms = new MolAtom[2];


    /**
     * Copies the first two entries into its own two-slot array, so the argument needs at least two
     * elements.
     */
    public AtomPairPO(MolAtom[] atoms) {
        this.atoms[0] = atoms[0];
        this.atoms[1] = atoms[1];
    }

    public MolJoin findJoin(Graphics g,
                            SketchMode sketchMode,
                            MolJoin r,
                            MoleculeGraph piece,
                            MolEditor editorAdapter) {
        if (sketchMode.isLocked()) {
            double scale = 1.54 * editorAdapter.getStickdst();
            editorAdapter.getPainter().hilitAtomPair(atoms[0], atoms[1],
                                                     scale, g);
        }
        return r;
    }

    public Object getTarget() {
        return atoms;
    }

    public MPoint getPoint() {
        return new MAtomSetPoint(atoms);
    }
}
