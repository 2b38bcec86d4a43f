package beldetia.marvin.sketch.awt;

import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.Molecule;

/**
 * A button that can hold a molecule on its face and a SketchMode for the
 * operation represented by the button.
 */
public class SketchButton extends MolButton {

    private SketchMode mode3;
    private SketchMode transformMode = null;


    public SketchButton(String s, int width, SketchMode sm) {
        super(s, width);
        // setMode may be overridden. Overrides run here before the subclass's own fields are
        // initialised, so they must not depend on them.
        setMode(sm);
    }


    //--------------------------------------------
    // SKETCHMODE MANAGEMENT
    //--------------------------------------------


    /**
     * resets the SketchMode.
     * A Molecule is built from the new mode and the molecule is painted on the button.
     * Subclasses may put additional restrictions on mode3
     * @param sm the new SketchMode
     */
    public void setMode(SketchMode sm) {
        // The mode is stored even when it yields no molecule. In that case the button keeps
        // showing its previous molecule.
        mode3 = sm;
        Molecule mol = sm.toMolecule();
        if(mol != null) setMolecule(mol);
    }


    /**
     * Refer to {@link #mode3}.
     * @return the SketchMode
     */
    public SketchMode getMode() {
        return mode3;
    }


    /**
     * If the SketchMode also acts like a transformation, then this field keeps it
     */
    public SketchMode getTransformMode() {
        return transformMode;
    }


    /**
     * related to {@link #transformMode}
     */
    public void setTransformMode(SketchMode mode) {
        transformMode = mode;
    }


    /**
     * if the SketchMode also acts like a transformation, then the molecule
     * on the button is transformed as well. Applies the same transformation
     * as super does to the molecule on the button.
     */
    protected void transformMolecule(CTransform3D transform) {
        super.transformMolecule(transform);
        SketchMode tmode = transformMode;
        // The transform is applied to the molecule returned by the transform mode, in addition to
        // the one on the button face.
        if(tmode != null) {
            Molecule tmol = tmode.toMolecule();
            if(tmol != null) tmol.transform(transform);
        }
    }
}
