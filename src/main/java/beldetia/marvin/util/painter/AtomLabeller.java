package beldetia.marvin.util.painter;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Objects of this class encapsulate algorithms that performs labelling (values)
 * of atoms based on their index, kind etc.
 */

public class AtomLabeller {

    /** The atom needs a hydrogen label.
     * Set if implicit or explicit hydrogens are to be shown at the atom.
     */
    public static final int FLAG_STEREO = 4;
    /** The atom has an extra label.
     * If it appears in flags then the atom has a labelling property
     * (extra label, query label, repetitions or one given by a labeller).
     */
    public static final int FLAG_HAS_LABEL = 2;
    /** The atom is displayed with an element symbol.
     * If it appears in flags then the atom label showing the element symbol etc.
     * should be visible.
     */
    public static final int FLAG_SHOW = 1;
    private MolPainterCommon painter;
    private int labellerCount;
    private AtomLabelProp[] labellers;

/**
 * Constructs the atom labeller processor.
 * @param mpc  the common functionality of the two modes of MolPainter
 */

public AtomLabeller (MolPainterCommon mpc) {
    painter = mpc;
    int options = mpc.getOptions();
    // The count starts at 1 for the stereo group labeller, which is always added. Each enabled
    // option bit and atom mapping add one more, so the array is sized exactly.
    int labellerNo = 1;
    if ((options & 0x800) != 0) {
	++labellerNo;
    }
    if ((options & 0x200) != 0) {
	++labellerNo;
    }
    if (mpc.isAtomMappingVisible()) {
        ++labellerNo;
    }
    labellers = new AtomLabelProp[labellerNo];
    if ((options & 0x800) != 0) {
	loadLabeller("AtomIndexLabeller");
    }
    // Insertion order sets the item order in the label: index, stereo group, map, then Grinv.
    addLabeller(new AtomStereoGroupLabeller());    
    if (mpc.isAtomMappingVisible()) {
        addLabeller(new AtomMapLabeller());
    }
    if ((options & 0x200) != 0) {
	loadLabeller("AtomGrinvLabeller");
    }
}

/**
 * Prepares atom labellers based on the contents of <code>mg</code>.
 * @param  mg  the graph to prepare for
 */

public void prepareGraph(MoleculeGraph mg) {
    for (int i = 0; i < labellerCount; i++) {
	labellers[i].prepareGraph(mg);
    }
}

private void loadLabeller(String name) {
    // A null from the module loader becomes a RuntimeException, so construction fails instead of
    // leaving a null slot that getLabel would hit.
    AtomLabelProp labeller = (AtomLabelProp)MarvinModule.load(name, null);
    if (labeller == null) {
	throw new RuntimeException("cannot load atom labeller module " + name);
    }
    addLabeller(labeller);    
}

private void addLabeller(AtomLabelProp labeller) {
    // Grows by one slot if the precounted size is exceeded, so slots below labellerCount stay
    // filled. The warning prints the count before the increment.
    if (labellerCount >= labellers.length) {
	AtomLabelProp[] tmp = new AtomLabelProp[labellerCount + 1];
	System.arraycopy(labellers, 0, tmp, 0, labellerCount);
	labellers = tmp;
	System.err.println("WARNING: atom labeller array size increased to " + labellerCount + " by " +
	    labeller);
    }
    labellers[labellerCount++] = labeller;
}

/**
 * Constructs the label of an atom.
 * The label has the form "_{...}" and contains comma-separated items:<ul><li>
 * the query label</li><li>
 * the items added by the atom labellers</li><li>
 * "(L[minRep]-[maxRep])" indicating repetition range</li><li>
 * the extra label</li></ul>
 * @param  atom  the atom to calculate the value for
 * @param  flags the flags returned by earlier call of getFlags() or 0
 * @return the label for the atom, or an empty string if there is nothing to show
 * @see    #getFlags
 */

public String getLabel (MolAtom atom, int flags) {
    StringBuffer q = new StringBuffer();
    q.append ("_{");
    
    String atomSymbol = "";
    int atno = atom.getAtno();
    q.append(atom.getQueryLabel());
    // The "_{" prefix is two characters, so a longer buffer means the query label added text that
    // needs a separator.
    if (q.length() > 2) {
	q.append(',');
    }
    for (int i = 0; i < labellers.length; i++) {
	labellers[i].appendLabel(q, atom, flags);
    }
    // Shown whenever the maximum is not 1; min 1 and max 3 give "(L1-3),".
    if (atom.getMaxRepetitions() != 1) {
	q.append ("(L");
	q.append (atom.getMinRepetitions());
	q.append ('-');
	q.append (atom.getMaxRepetitions());
	q.append ("),");
    }
    if (atom.getExtraLabel() != null && !atom.getExtraLabel().equals("")) {
	q.append(atom.getExtraLabel());
	q.append(",");
    }
    int len = q.length();
    if (len > 2) { // q.length()==2 means no important data in q
	// Every item ends in a comma, so the last one is dropped before closing. Query label "A" with
	// map 5 gives "_{A,5}".
	if (q.charAt(len-1) == ',') {
	    q = new StringBuffer (q.toString().substring (0, len-1));
	}	
	q.append ("}");
	return q.toString();
    } else {
	return "";
    }
}

/**
 * Computes labeling flags of an atom.
 * @param  atom  the atom to get flags for
 * @param  valErrorMode  if 0, the atom label is always shown
 * @param  rendMode  the rendering mode
 * @return a bitmask of flag elements defined in this class or 0
 * @see    #getLabel
 */

public int getFlags(MolAtom atom, int valErrorMode, int rendMode) {
    MolPainterCommon painter = this.painter;
    int flags = 0;
    int rendModeIndex = painter.getRenderingModeIndex();
    int hcount = atom.getImplicitHcount() + atom.getExplicitHcount();
    boolean needsHlabel = false;
    // Hydrogens are only considered for rendering mode indices up to 2.
    if (rendModeIndex <= 2) {
        needsHlabel = needsHydrogenLabel(atom) && (hcount != 0);
        if (needsHlabel) {
            flags |= FLAG_STEREO;
        }
    }
    int atno = atom.getAtno();
    int options = painter.getOptions();
    boolean valError = painter.isValenceErrorVisible() && painter.isSketching() && atom.hasValenceError();
    // A radical always shows the label. Otherwise rendering mode 3 hides it unless atom symbols
    // are on, and valErrorMode 0 or any listed atom property shows it.
    if (((rendMode != 3 || painter.isAtomSymbolsVisible()) &&
        ((atno != 6 && atno != 0) || valErrorMode == 0 || atom.getCharge() != 0 ||
	((needsHlabel && (((options & 4) == 0) || (atom.getImplicitHcount() != 0)))) ||
	atom.isSelected() || valError || atom.getAliasstr() != null || atom.isQuery() ||
	atom.getMassno() != 0)) || atom.getRadical() != 0) {
	    
	flags |= FLAG_SHOW;
    }
    if (needsLabel(atom)) {
        flags |= FLAG_HAS_LABEL;
    }
    return flags;
}

/**
 * True if any labeller asks for it, or the atom has a query label, a non-null extra label (even an
 * empty one) or a repetition range.
 */
private boolean needsLabel(MolAtom atom) {
    for (int i = 0; i < labellers.length; i++) {
        if (labellers[i].needsLabel(atom)) {
            return true;
        }
    }
    return !atom.getQueryLabel().equals("") || atom.getExtraLabel() != null
        || atom.getMaxRepetitions() != 1;
}

private boolean needsHydrogenLabel(MolAtom atom) {
    int atno = atom.getAtno();
    int lonepairs = atom.getBondCount() - atom.getExplicitHcount();
    // lowest two option bits select the hydrogen display mode
    int showHmode = painter.getOptions() & 3;		
    // Mode 0 never shows hydrogens and mode 3 always does. Modes 1 and 2 show them unless the atom
    // is neutral, non-radical carbon without a mass number. Mode 2 also shows them when at most
    // one bond is not to an explicit hydrogen.
    return (showHmode == 3) || (showHmode >= 1 &&
                (atno != 6 || atom.getCharge() != 0 || atom.getRadical() != 0 || atom.getMassno() != 0)) ||
                 ((showHmode == 2) && (lonepairs <= 1));
}

}
