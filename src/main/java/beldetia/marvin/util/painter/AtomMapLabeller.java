/*
 * Appends an atom's map number and reaction stereo marker (Inv or Ret) to its label, each followed
 * by a comma.
 */
package beldetia.marvin.util.painter;

import beldetia.struc.MolAtom;

class AtomMapLabeller extends AtomLabelProp {

public boolean needsLabel(MolAtom atom) {
    return (atom.getAtomMap() != 0 && !hasMapInQueryLabel(atom))
	|| (atom.getReactionStereo() != 0);
}

public void appendLabel(StringBuffer b, MolAtom atom, int flags) {
    int map = atom.getAtomMap();
    if (map != 0 && !hasMapInQueryLabel(atom)) {
        b.append(map);
        b.append(",");
    }
    int r = atom.getReactionStereo();
    if (r != 0) {
        b.append(r == 1 ? "Inv" : "Ret");
        b.append(",");
    }
}

/**
 * For "X:12" the next-to-last char '1' is a digit and a colon exists, so this is true; the colon
 * may be anywhere.
 */
private boolean hasMapInQueryLabel(MolAtom atom) {
    String s = atom.getQueryLabel();
    return s != null && s.length() >= 2
        && Character.isDigit(s.charAt(s.length()-2))
        && s.lastIndexOf(':') != -1;
} 

}
