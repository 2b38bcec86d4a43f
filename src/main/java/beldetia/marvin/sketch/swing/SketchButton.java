/*
 * Button bound to a sketch mode; when the mode yields a molecule, it becomes the button's
 * displayed molecule, and a null result keeps the previous one.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.Molecule;

public class SketchButton extends MolButton {

	private SketchMode mode;

	public SketchButton(String label, int type, SketchMode mode) {
		super(label,type);
		setMode(mode);
	}
	
	public SketchMode getMode() {
		return mode;
	}
	
	public void setMode(SketchMode sm) {
		mode=sm;
		Molecule mol=mode.toMolecule();
		if (mol!=null) {
			setMolecule(mol);
		}
	}
	
}
