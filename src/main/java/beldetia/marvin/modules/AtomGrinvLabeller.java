package beldetia.marvin.modules;

import beldetia.marvin.util.painter.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Labels each atom with its graph invariant (rank), so that atoms of the same
 * symmetry class get the same number. AtomLabeller loads it when the graph
 * invariants are shown.
 */
public class AtomGrinvLabeller extends AtomLabelProp {

    private MoleculeGraph graph;
    private int[] grinv;

    public void prepareGraph(MoleculeGraph mg) {
        graph = mg;
        grinv = new int[mg.getAtomCount()];
        mg.getGrinv(grinv);
    }

    public void appendLabel(StringBuffer b, MolAtom atom, int flags) {
        int i = graph.indexOf(atom);
        if (i >= 0 && i < grinv.length) {
            b.append(grinv[i]);
            b.append(',');
        }
    }
}
