/*
 * Wraps an Sgroup as a pointed object for hit testing: the Sgroup is the target, there is no
 * point, and findJoin hands back the nearest join it was given.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.awt.Graphics;

/**
 *  <code>PointedObject</code> subclass for Sgroups.
 */
public class SgroupPO implements PointedObject {

    private Sgroup sgroup;
    public boolean flag = false;
    
    public SgroupPO(Sgroup sgroup) {
        this.sgroup = sgroup;
    }

    public Sgroup getSgroup() {
        return sgroup;
    }

    public MolJoin findJoin(Graphics g, SketchMode sketchMode, MolJoin nearestJoin, MoleculeGraph document, MolEditor me) {
        return nearestJoin;
    }

    public Object getTarget() {
        return sgroup;
    }

    /**
     * A group gives no single location.
     */
    public MPoint getPoint() {
        return null;
    }
}
