package beldetia.marvin.modules;

import beldetia.marvin.util.painter.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Labels each atom with its number in the graph (the index plus one).
 * AtomLabeller loads it when the atom numbers are shown.
 */
public class AtomIndexLabeller extends AtomLabelProp {

    private MoleculeGraph graph;

    public void prepareGraph(MoleculeGraph mg) {
        graph = mg;
    }

    public void appendLabel(StringBuffer b, MolAtom atom, int flags) {
        int i = graph.indexOf(atom);
        if (i >= 0) {
            b.append(i + 1);
            b.append(',');
        }
    }
}
