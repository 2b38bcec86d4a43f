/*
 * Single-electron variant of EFlowSM, built with electron count 1; clone copies it as the same
 * type.
 */
package beldetia.marvin.sketch.modules;

/**
 * Drawing class for single electron flow.
 *
 */
public class EFlow1SM extends EFlowSM {
	private static final long serialVersionUID = 1470167400244882010L;

	public EFlow1SM() {
		super(1);
	}

	public EFlow1SM(EFlow1SM sm) {
		super(sm);
	}
	
	@Override
	public Object clone() {
		return new EFlow1SM(this);
	}
}
