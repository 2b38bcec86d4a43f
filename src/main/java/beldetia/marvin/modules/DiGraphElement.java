package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * Node of the ranking tree that Parity builds around a stereo centre: an
 * atom reached along a path, a duplicate of an atom (multiple bond or ring
 * closure), or a pseudo element with a fixed value (implicit hydrogens,
 * aromatic bond sets).
 * <p>
 * The state starts as 10000 times the atomic number plus the secondary key
 * and is replaced by the ranks (1 = highest) that Parity assigns.
 */
class DiGraphElement {
    private MolAtom atom = null;
    private int state;
    private int order = 0;
    private DiGraphElement[] children = null;

    /**
     * Creates a root element.
     */
    DiGraphElement() {
        state = 0;
    }

    /**
     * Creates a pseudo element with the given value (10000 for an implicit
     * hydrogen).
     */
    DiGraphElement(int value) {
        state = value;
    }

    /**
     * Creates the element of a neighbour atom.
     *
     * @param a the atom
     * @param walked secondary key (parity or rank of the atom)
     */
    DiGraphElement(MolAtom a, int walked) {
        atom = a;
        state = 10000 * a.getAtno() + walked;
    }

    /**
     * Creates the element of an atom that is already on the path (ring
     * closure); it gets no children.
     */
    DiGraphElement(MolAtom a, int walked, boolean ringClosure) {
        this(a, walked);
    }

    /**
     * Creates the duplicate of an atom bonded by a multiple bond.
     */
    DiGraphElement(MolAtom a, boolean duplicate) {
        this(a, 0);
    }

    MolAtom getAtom() {
        return atom;
    }

    /**
     * Returns the first child of the given atom, or null.
     */
    DiGraphElement getChild(MolAtom a) {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].atom == a) {
                    return children[i];
                }
            }
        }
        return null;
    }

    DiGraphElement getChild(int i) {
        return children[i];
    }

    DiGraphElement[] getChildren() {
        return children;
    }

    void setChildren(DiGraphElement[] c) {
        children = c;
    }

    int getState() {
        return state;
    }

    /**
     * Sets the state; a state set by the ranking is also the order of the
     * element among its siblings.
     */
    void setState(int s) {
        state = s;
        order = s;
    }

    /**
     * The rank last given to the element among its siblings (1 = highest).
     */
    int getOrder() {
        return order;
    }
}
