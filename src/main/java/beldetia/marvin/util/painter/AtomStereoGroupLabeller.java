/*
 * Adds the stereo group name to an atom label when the atom's stereo group type is nonzero.
 */
package beldetia.marvin.util.painter;

import beldetia.struc.MolAtom;

class AtomStereoGroupLabeller extends AtomLabelProp {

public boolean needsLabel(MolAtom atom) {
    return atom.getStereoGroupType() != 0;
}

/*
 * Appends the stereo group label ("abs", "or[n]" or "and[n]").
 */

public void appendLabel(StringBuffer b, MolAtom atom, int flags) {
    int s = atom.getStereoGroupType();
    if (s != 0) {
        String ls = null;
        if (s == 2) {
            ls = "or" + atom.getStereoGroupNumber();
        } else if (s == 3) {
            ls = "and" + atom.getStereoGroupNumber();
        } else {
            ls = "abs";
        }
        b.append(ls);
        b.append(',');
    }    
}

}
