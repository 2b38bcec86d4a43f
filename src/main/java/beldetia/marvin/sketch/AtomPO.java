package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics;

/**
* represents an atom over which the pointer is placed
*/
public class AtomPO implements PointedObject {

    private transient MolAtom atom;


    public AtomPO(MolAtom atom) {
        this.atom = atom;
    }

    /**
    * keeps the join of an atom piece if it has new bonds (and is not snapping),
    * otherwise highlights the atom and returns null
    */
    public MolJoin findJoin(Graphics g,
                            SketchMode sketchMode,
                            MolJoin r,
                            MoleculeGraph piece,
                            MolEditor editorAdapter) {
        // For a non-bond piece, r is kept when it is null, when the piece is not a single atom, or
        // when a non-snapping join brings new bonds. A null or bond piece always falls through to
        // the highlight.
        if (piece != null && !piece.isBond()) {
            if ((r == null) || !piece.isAtom()) {
                return r;
            }
            if (!sketchMode.isSnapping()) {
                MolBond[] newBonds = r.getNewBonds();
                if ((newBonds != null) && (newBonds.length != 0)) {
                    return r;
                }
            }
        }
        // The highlight radius grows with the stick distance, e.g. a stick distance of 10 gives
        // 15.4.
        double scale = 1.54 * editorAdapter.getStickdst();
        editorAdapter.getPainter().hilitAtom(atom, scale, g);
        // Returning null drops any join, so only the highlighted atom stays as the target.
        return null;
    }

    /**
    * returns with the atom whose environment is active
    */
    public MolAtom getAtom() {
        return atom;
    }

    public Object getTarget() {
        return atom;
    }

    public MPoint getPoint() {
        MolAtom[] atoms = new MolAtom[1];
        atoms[0] = atom;
        return new MAtomSetPoint(atoms);
    }
}
