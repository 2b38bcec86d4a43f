package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;

/**
 * Wraps a non-null MObject as a pointed object. Because null is rejected at construction,
 * getTarget and getObject return null only if the transient field is not restored after
 * serialization.
 */
public class MObjectPO implements PointedObject {

    private transient MObject object;


    public MObjectPO(MObject object) {
        if (object == null)
            throw new NullPointerException(
                "MObjectPO cannot be constructed with a null MObject");
        
        this.object = object;
    }

	/**
     * Highlights the graphical object when the sketch mode asks for it.
	 *
     * @param g graphics context used for highlighting
	 * @param sm current sketch mode, decides whether to highlight
	 * @param join Join previously calculated
	 * @param mol Molecule representation of the current view 
     * @param me {@link MolEditor editor } object, uses
     *  to determine document and painter.
	 * @return the given join
	 */

    public MolJoin findJoin(Graphics g, SketchMode sm, MolJoin join,
                            MoleculeGraph mol, MolEditor me)
    {		
        // The join is returned unchanged. Only rotatable modes highlight the object.
        if (sm.isRotatable()) {
            // do highlighting
            me.getPainter().hilitObject(me.getDocument(), object, g);
        }
        return join;
    }

    public Object getTarget() {
        return object;
    }

    public beldetia.struc.MPoint getPoint() {
        // Null unless the wrapped object is itself an MPoint.
        return (object instanceof MPoint) ? (MPoint)object : null;
    }    
    
    public MObject getObject() {
        return object;
    }
}
