/*
 * Wraps the bond under the pointer as a pointed object. findJoin highlights it in the editor's
 * molecule when the sketch mode allows bond selection and always returns the given join unchanged;
 * getBond and getTarget return the bond, and getPoint builds a point from its two end atoms.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics;

/**
* represents a bond over which the pointer is placed
*/
public class BondPO implements PointedObject {

    private transient MolBond bond;

    public BondPO(MolBond bond) {
        this.bond = bond;
    }

    /**
    * returns with the bond over which the pointer is placed
    */
    public MolBond getBond() {
        return bond;
    }

    public MolJoin findJoin(Graphics g,
                            SketchMode sketchMode,
                            MolJoin r,
                            MoleculeGraph piece,
                            MolEditor editorAdapter) {
        if (sketchMode.isBondSelectable()) {
            // Same scale as in AtomPO and AtomPairPO, 1.54 times the editor's stick distance.
            double scale = 1.54 * editorAdapter.getStickdst();
            editorAdapter.getPainter().hilitBond(
                    editorAdapter.getMol(), bond, scale, g);
        }
        return r;
    }

    public Object getTarget() {
        return bond;
    }

    public MPoint getPoint() {
        MolAtom[] atoms = new MolAtom[2];
        atoms[0] = bond.getAtom1();
        atoms[1] = bond.getAtom2();
        return new MAtomSetPoint(atoms);
    }

}
