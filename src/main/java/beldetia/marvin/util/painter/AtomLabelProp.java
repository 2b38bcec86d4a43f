package beldetia.marvin.util.painter;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Base class for atom labelling properties.
 */

public abstract class AtomLabelProp {

    /**
     * Returns the flag indicating that the atom has an extra label.
     * @return the flag
     */

    public boolean needsLabel(MolAtom atom) {
	// Default is true, so a subclass that does not override this makes getFlags report
	// FLAG_HAS_LABEL for every atom, whatever appendLabel adds.
	return true;
    }

    /**
     * Prepares internal variables etc. based on a molecule graph.
     * @param  mg  the graph to prepare for
     */

    public void prepareGraph(MoleculeGraph mg) {
    }

    /**
     * Adds stuff to the atom label (which has the form "_{...}") being constructed.
     * The buffer <code>s</code> may already contain some data, so the new
     * data should be appended to it. The suggested form of the added string is
     * like "substuff,", i.e. each added item is followed by a comma.
     * @param       s   the buffer to complete
     * @param       atom the atom to complete label for
     * @param       flags  a bitmask of FLAG_xxx constants in AtomLabeller
     */

    public abstract void appendLabel(StringBuffer s, MolAtom atom, int flags);

}
