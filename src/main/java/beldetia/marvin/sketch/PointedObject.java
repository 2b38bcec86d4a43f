package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;

/**
 * A PointedObject is a pair of a moveable object, and a selected part of it.
 */
public interface PointedObject {

    MolJoin findJoin(Graphics g, SketchMode sm, MolJoin join, MoleculeGraph mol, MolEditor editor);

    /**
     * The moveable object of the pair.
     */
    Object getTarget();

    /**
     * The selected part of the target.
     */
    MPoint getPoint();

}
