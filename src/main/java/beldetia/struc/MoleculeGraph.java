package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A molecule graph: atoms ({@link MolAtom}) and bonds ({@link MolBond}) with
 * a dimension, a location and a parent document. Base of {@link Molecule}
 * and {@link SelectionMolecule}.
 * <p>
 * Ring perception, aromatization, hydrogen handling, stereo parities,
 * graph invariants and cleaning are delegated to modules loaded by
 * {@link MarvinModule}.
 */
public class MoleculeGraph extends CGraph implements StereoConstants {
    private static final long serialVersionUID = -2548716853027473529L;

    /** Bit of flags: the chiral flag (absolute stereo). */
    private static final int ABS_STEREO = 4;

    /** The document containing this graph, or null. */
    transient MDocument parentDocument = null;

    /** Bits 0-1: dimension; bit 2: absolute stereo. */
    protected int flags = 0;

    private DPoint3 location = null;

    /** Parity module bound to this graph (re-initialized on change). */
    private transient MarvinModule parityModule = null;

    /** Parity module for the per-atom computations (never bound). */
    private transient MarvinModule localParityModule = null;

    /** Set by adjustMultiChiralFlag. */
    private transient boolean multiChiral = false;

    public MoleculeGraph() {
        super();
    }

    /**
     * Creates a graph with the given parent and initial capacities.
     */
    public MoleculeGraph(MoleculeGraph parent, int nAtoms, int nBonds) {
        super(parent, nAtoms, nBonds);
    }

    //------------------------------ atoms and bonds ------------------------------

    public MolAtom getAtom(int i) {
        return (MolAtom)getNode(i);
    }

    public int getAtomCount() {
        return getNodeCount();
    }

    public MolBond getBond(int i) {
        return (MolBond)getEdge(i);
    }

    public int getBondCount() {
        return getEdgeCount();
    }

    public MolAtom[] getAtomArray() {
        int n = getAtomCount();
        MolAtom[] a = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            a[i] = getAtom(i);
        }
        return a;
    }

    public MolBond[] getBondArray() {
        int n = getBondCount();
        MolBond[] b = new MolBond[n];
        for (int i = 0; i < n; i++) {
            b[i] = getBond(i);
        }
        return b;
    }

    /**
     * Returns the graph holding all atoms and bonds; a plain graph is its own
     * union.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * Whether the graph consists of exactly one atom.
     */
    public boolean isAtom() {
        return getAtomCount() == 1 && getBondCount() == 0;
    }

    /**
     * Whether the graph consists of exactly one bond and its two atoms.
     */
    public boolean isBond() {
        return getAtomCount() == 2 && getBondCount() == 1;
    }

    /**
     * Returns the atom of this graph's union that has the same index as the
     * given atom in its own parent's union, or null.
     */
    public MolAtom findAtomClone(MolAtom a) {
        CGraph p = a.getParent();
        if (!(p instanceof MoleculeGraph)) {
            return null;
        }
        int i = ((MoleculeGraph)p).getGraphUnion().indexOf(a);
        MoleculeGraph u = getGraphUnion();
        return i >= 0 && i < u.getAtomCount() ? u.getAtom(i) : null;
    }

    //------------------------------ dimension, document, location ------------------------------

    public int getDim() {
        return flags & 3;
    }

    public void setDim(int dim) {
        flags = (flags & ~3) | (dim & 3);
    }

    /**
     * Raises the dimension of this graph to that of g.
     */
    protected void updateDim(MoleculeGraph g) {
        if (g.getDim() > getDim()) {
            setDim(g.getDim());
        }
    }

    public MDocument getDocument() {
        return parentDocument;
    }

    /**
     * Returns the location of the graph (used by reactions and R-group
     * queries), or null.
     */
    public DPoint3 getLocation() {
        return location;
    }

    public void setLocation(DPoint3 p) {
        location = p;
    }

    /**
     * Removes all atoms and bonds and resets the flags.
     */
    public void clear() {
        removeAll();
        flags = 0;
        location = null;
    }

    /**
     * Prepares the graph for a new import.
     */
    public void clearForImport(String fmt) {
        clear();
    }

    //------------------------------ geometry ------------------------------

    public void transform(CTransform3D t) {
        transform(t, true);
    }

    /**
     * Transforms the coordinates of the atoms and the location.
     *
     * @param t the transformation
     * @param alsoSubstructures passed to {@link MolAtom#transform}
     */
    public void transform(CTransform3D t, boolean alsoSubstructures) {
        // the graph's own nodes: RgMolecule and RxnMolecule transform their parts themselves
        for (int i = 0; i < nodeCount; i++) {
            ((MolAtom)nodes[i]).transform(t, alsoSubstructures);
        }
        if (location != null) { // a new point: reactions and R-group queries share one with their parts
            location = new DPoint3(location);
            t.transform(location);
        }
        incGrinvCCOnly();
    }

    public DPoint3 calcCenter() {
        DPoint3 p = new DPoint3();
        calcCenter(p);
        return p;
    }

    /**
     * Computes the mean of the atom coordinates (the origin for an empty graph).
     */
    public void calcCenter(DPoint3 p) {
        int n = getAtomCount();
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            x += a.xCoordinate;
            y += a.yCoordinate;
            z += a.zCoordinate;
        }
        if (n > 0) {
            x /= n;
            y /= n;
            z /= n;
        }
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /**
     * Computes the centre of the bounding box of the atoms.
     */
    public void calcOutRectCenter(DPoint3 p) {
        int n = getAtomCount();
        if (n == 0) {
            p.x = p.y = p.z = 0;
            return;
        }
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            double[] c = {a.xCoordinate, a.yCoordinate, a.zCoordinate};
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], c[k]);
                max[k] = Math.max(max[k], c[k]);
            }
        }
        p.x = (min[0] + max[0]) / 2;
        p.y = (min[1] + max[1]) / 2;
        p.z = (min[2] + max[2]) / 2;
    }

    /**
     * Width of the bounding box along x.
     */
    public double calcWidth() {
        int n = getAtomCount();
        if (n == 0) {
            return 0;
        }
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double x = getAtom(i).xCoordinate;
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        return max - min;
    }

    /**
     * Translates the graph so that its centre lands on p.
     */
    public void moveTo(DPoint3 p) {
        DPoint3 c = calcCenter();
        CTransform3D t = new CTransform3D();
        t.setTranslation(p.x - c.x, p.y - c.y, p.z - c.z);
        transform(t);
    }

    /**
     * Mean bond length, or {@link MolBond#CCLENGTH} if there is no bond of
     * nonzero length.
     */
    public double bondlength() {
        double sum = 0;
        int n = 0;
        for (int i = 0; i < getBondCount(); i++) {
            double len = getBond(i).getLength();
            if (len > 0) {
                sum += len;
                n++;
            }
        }
        return n > 0 ? sum / n : MolBond.CCLENGTH;
    }

    /**
     * Desired length of the bond. In 3D real bond lengths are used, otherwise
     * the uniform 2D length.
     */
    public double getDesiredLength(MolBond b) {
        return getDesiredLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getType());
    }

    public double getDesiredLength(int z1, int z2, int order) {
        return MolBond.desiredLength(z1, z2, order, getDim() == 3 ? 3 : 0);
    }

    //------------------------------ clean ------------------------------

    public boolean clean(int dim, String opts) {
        return clean(dim, opts, null);
    }

    /**
     * Calculates 2D or 3D coordinates with the Clean2D or Clean3D module.
     *
     * @return true on success
     */
    public boolean clean(int dim, String opts, ProgressObserver po) {
        Object r = null;
        if (dim == 2) {
            MarvinModule m = (MarvinModule)MarvinModule.load("Clean2D", null);
            if (m != null) {
                r = m.modfunc(new Object[] {this, opts});
            }
        } else if (dim == 3) {
            MarvinModule m = (MarvinModule)MarvinModule.load("Clean3D", null);
            if (m != null) {
                r = m.modfunc(new Object[] {this, opts, po});
            }
        }
        if (r != null) {
            setDim(dim);
            return true;
        }
        return false;
    }

    /**
     * Cleans only the atoms not listed in <code>fixed</code> (2D only; other
     * dimensions clean the whole graph).
     */
    public void partialClean(int dim, int[] fixed, String opts) {
        if (dim != 2) {
            clean(dim, opts);
            return;
        }
        MarvinModule m = (MarvinModule)MarvinModule.load("Clean2D", null);
        if (m != null) {
            m.modfunc(new Object[] {this, opts, fixed});
        }
    }

    /**
     * Re-draws the wedges so that they express the current parities.
     *
     * @return true on success
     */
    public boolean stereoClean() {
        int n = getAtomCount();
        int[] p = new int[n];
        for (int i = 0; i < n; i++) {
            p[i] = getParity(i);
        }
        for (int i = 0; i < getBondCount(); i++) {
            getBond(i).setFlags(0, MolBond.STEREO1_MASK);
        }
        return setParity(p);
    }

    //------------------------------ aromaticity ------------------------------

    public void aromatize() {
        aromatize(0);
    }

    /**
     * Aromatizes (true) or dearomatizes (false) the graph.
     */
    public void aromatize(boolean b) {
        if (b) {
            aromatize();
        } else {
            dearomatize();
        }
    }

    /**
     * Aromatizes the graph with the Aromata module.
     *
     * @param method 0 general, 1 Daylight
     */
    public void aromatize(int method) {
        CallbackIface a = (CallbackIface)MarvinModule.load("Aromata", null);
        if (a == null) {
            return;
        }
        if (method == 1) {
            a.callback("daylightAromatize", this);
        } else {
            a.callback("setMol", this);
            a.callback("aromatize", null);
        }
    }

    /**
     * Converts the aromatic bonds to alternating single and double bonds
     * (Kekul&eacute; form). Atoms that cannot take a double bond (e.g. the NH
     * of pyrrole) are left with single bonds.
     */
    public void dearomatize() {
        int n = getAtomCount();
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        boolean[] cand = new boolean[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            if (!a.hasAromaticBond()) {
                continue;
            }
            any = true;
            int[] vals = a.getAtno() >= 1 && a.getAtno() <= 109
                    ? MolAtom.standardValences(a.getAtno(), a.getCharge()) : null;
            int single = 0;
            boolean multiple = false;
            for (int k = 0; k < a.getBondCount(); k++) {
                int t = a.getBond(k).getType();
                if (t == 2 || t == 3) {
                    multiple = true;
                }
                single += (t == 2 || t == 3) ? t : 1;
            }
            int max = vals == null ? 4 : vals[0];
            cand[i] = !multiple && max - single - a.getImplicitHcount() >= 1;
        }
        if (!any) {
            return;
        }
        int[] mate = new int[n];
        for (int i = 0; i < n; i++) {
            mate[i] = -1;
        }
        // try a perfect matching first, then allow more and more unmatched atoms
        for (int skips = 0; skips <= n; skips++) {
            if (kekule(0, skips, cand, mate, ctab, btab)) {
                break;
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                int i1 = indexOf(b.getAtom1()), i2 = indexOf(b.getAtom2());
                b.setType(mate[i1] == i2 ? 2 : 1);
            }
        }
    }

    /**
     * Backtracking search for a matching of the candidate atoms along
     * aromatic bonds; at most <code>skips</code> candidates stay unmatched.
     * Carbons are matched before heteroatoms are given up.
     */
    private boolean kekule(int from, int skips, boolean[] cand, int[] mate,
                           int[][] ctab, int[][] btab) {
        int i = from;
        while (i < cand.length && (!cand[i] || mate[i] >= 0)) {
            i++;
        }
        if (i == cand.length) {
            return true;
        }
        int[] nb = ctab[i];
        for (int k = 0; k < nb.length; k++) {
            int j = nb[k];
            if (cand[j] && mate[j] < 0 && getBond(btab[i][j]).getType() == MolBond.AROMATIC) {
                mate[i] = j;
                mate[j] = i;
                if (kekule(i + 1, skips, cand, mate, ctab, btab)) {
                    return true;
                }
                mate[i] = -1;
                mate[j] = -1;
            }
        }
        if (skips > 0 && (getAtom(i).getAtno() != 6 || skips > countHetero(cand, mate, i))) {
            cand[i] = false;
            boolean ok = kekule(i + 1, skips - 1, cand, mate, ctab, btab);
            cand[i] = true;
            if (ok) {
                // keep the atom out of the matching
                mate[i] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Number of unmatched non-carbon candidates after index i.
     */
    private int countHetero(boolean[] cand, int[] mate, int i) {
        int c = 0;
        for (int k = i + 1; k < cand.length; k++) {
            if (cand[k] && mate[k] < 0 && getAtom(k).getAtno() != 6) {
                c++;
            }
        }
        return c;
    }

    /**
     * Aromatic rings of at most the given size (Daylight rules), computed
     * without changing the graph.
     */
    public int[][] getAromrings(int maxSize) {
        CallbackIface a = (CallbackIface)MarvinModule.load("Aromata", null);
        a.callback("setMol", this);
        return (int[][])a.callback("getDaylightAromRings", new Integer(maxSize));
    }

    /**
     * Rings of at most the given size that are not aromatic.
     */
    public int[][] getNonAromrings(int maxSize) {
        CallbackIface a = (CallbackIface)MarvinModule.load("Aromata", null);
        a.callback("setMol", this);
        a.callback("getDaylightAromRings", new Integer(maxSize));
        return (int[][])a.callback("getNonAromRings", null);
    }

    //------------------------------ hydrogens ------------------------------

    /**
     * Adds explicit hydrogens (true) or converts them to implicit ones
     * (false).
     */
    public void hydrogenize(boolean add) {
        CallbackIface h = (CallbackIface)MarvinModule.load("Hydrogenize", null);
        if (add) {
            h.callback("add", new Object[] {this});
        } else {
            h.callback("rm", new Object[] {this, new Integer(1)});
        }
    }

    /**
     * Converts the explicit hydrogens to implicit ones under the given mode
     * bits (see {@link MolAtom#isImplicitizableH}).
     */
    public void implicitizeHydrogens(int mode) {
        CallbackIface h = (CallbackIface)MarvinModule.load("Hydrogenize", null);
        h.callback("rm", new Object[] {this, new Integer(mode)});
    }

    public boolean hasExplicitLonePairs() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getAtno() == MolAtom.LONE_PAIR) {
                return true;
            }
        }
        return false;
    }

    public void removeExplicitLonePairs() {
        CallbackIface h = (CallbackIface)MarvinModule.load("Hydrogenize", null);
        h.callback("rmLP", new Object[] {this});
    }

    /**
     * Total number of implicit hydrogens.
     */
    public int getImplicitHcount() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            n += getAtom(i).getImplicitHcount();
        }
        return n;
    }

    /**
     * Total number of hydrogens bonded to other atoms, counted at their
     * neighbours.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            n += getAtom(i).getExplicitHcount();
        }
        return n;
    }

    //------------------------------ stereo ------------------------------

    /**
     * Returns the Parity module initialized for the current state of this
     * graph.
     */
    private MarvinModule parity() {
        MarvinModule m = parityModule;
        if (m == null) {
            m = parityModule = (MarvinModule)MarvinModule.load("Parity", null);
            m.modfunc(this);
        } else if (!isRealNodeParent() // a selection's counter misses changes of its atoms
                   || ((Long)m.modfunc(new int[] {10})).longValue() != getGrinvCC()) {
            m.modfunc(this);
        }
        return m;
    }

    /**
     * Returns the Parity module without binding it to this graph; used for
     * the per-atom computations.
     */
    private MarvinModule parityUnbound() {
        if (localParityModule == null) {
            localParityModule = (MarvinModule)MarvinModule.load("Parity", null);
        }
        return localParityModule;
    }

    /**
     * Parity of the atom: PARITY_ODD, PARITY_EVEN, PARITY_EITHER or 0.
     */
    public int getParity(int i) {
        return ((Integer)parity().modfunc(new int[] {1, i})).intValue();
    }

    /**
     * Parity of the atom computed from its own neighbours and wedges only
     * (0 for atoms without three or four neighbours); in 0D the stored parity.
     */
    public int getLocalParity(int i) {
        if (getDim() == 0) {
            return getAtom(i).getFlags() & PARITY_MASK;
        }
        return ((Integer)parityUnbound().modfunc(new Object[] {this, getAtom(i)})).intValue();
    }

    public boolean setParity(int i, int p) {
        return ((Boolean)parity().modfunc(new int[] {2, i, p})).booleanValue();
    }

    /**
     * Sets the parities of all atoms (one value per atom).
     */
    public boolean setParity(int[] p) {
        int[] a = new int[p.length + 1];
        a[0] = 6;
        System.arraycopy(p, 0, a, 1, p.length);
        return ((Boolean)parity().modfunc(a)).booleanValue();
    }

    /**
     * Chirality of the atom: CHIRALITY_R, CHIRALITY_S, PARITY_EITHER (48) for
     * a stereo centre of unknown configuration or with ligands of equal
     * priority, or 0. The descriptor is derived from the parity and the
     * priorities of the ligands, compared sphere by sphere by atomic number
     * (multiple bonds and ring closures give duplicate atoms, implicit
     * hydrogens count as hydrogen).
     */
    public int getChirality(int i) {
        int p = getParity(i) & PARITY_EITHER;
        if (p == 0) {
            return 0;
        }
        if (p == PARITY_EITHER) {
            return PARITY_EITHER;
        }
        MolAtom a = getAtom(i);
        int[] nb = getCtab()[i];
        if (nb.length < 3 || nb.length > 4
            || (nb.length == 3 && a.getImplicitHcount() == 0)) {
            return PARITY_EITHER;
        }
        int[][][] spheres = new int[nb.length][][];
        for (int k = 0; k < nb.length; k++) {
            spheres[k] = cipSpheres(i, nb[k], 8);
        }
        // the ligands in descending priority; an implicit H is the last one
        int[] idx = {-1, -1, -1, -1};
        for (int k = 0; k < nb.length; k++) {
            int rank = 0;
            for (int l = 0; l < nb.length; l++) {
                int c = compareSpheres(spheres[l], spheres[k]);
                if (c == 0 && l != k) {
                    return PARITY_EITHER;
                }
                if (c > 0) {
                    rank++;
                }
            }
            idx[rank] = getAtom(nb[k]).getAtno() == 1 ? Integer.MAX_VALUE : nb[k];
        }
        if (idx[3] < 0) {
            idx[3] = Integer.MAX_VALUE;
        }
        // parity of the index order (H last) compared to the priority order
        int sign = MolAtom.paritySign(idx[0], idx[1], idx[2], idx[3]);
        boolean odd = (p == PARITY_ODD) ^ (sign < 0);
        return odd ? CHIRALITY_R : CHIRALITY_S;
    }

    /**
     * Atomic numbers of the spheres of the branch that starts at atom lig,
     * seen from atom center, each sphere sorted in descending order.
     */
    private int[][] cipSpheres(int center, int lig, int depth) {
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        // tree nodes: atom index (-1 for a duplicate or an implicit H),
        // atomic number and parent node
        int[] atomOf = {center, lig};
        int[] atnoOf = {getAtom(center).getAtno(), getAtom(lig).getAtno()};
        int[] parentOf = {-1, 0};
        int n = 2;
        int[][] spheres = new int[depth][];
        int from = 1, to = 2;
        for (int d = 0; d < depth && from < to; d++) {
            int[] sphere = new int[to - from];
            for (int k = from; k < to; k++) {
                sphere[k - from] = atnoOf[k];
            }
            java.util.Arrays.sort(sphere);
            for (int k = 0; k < sphere.length / 2; k++) {
                int t = sphere[k];
                sphere[k] = sphere[sphere.length - 1 - k];
                sphere[sphere.length - 1 - k] = t;
            }
            spheres[d] = sphere;
            int next = to;
            for (int k = from; k < to; k++) {
                int ai = atomOf[k];
                if (ai < 0) {
                    continue;
                }
                int[] add = new int[0];
                int prev = atomOf[parentOf[k]];
                MolAtom atom = getAtom(ai);
                for (int c = 0; c < ctab[ai].length; c++) {
                    int j = ctab[ai][c];
                    int type = getBond(btab[ai][j]).getType();
                    int dups = type == 2 || type == 3 ? type - 1 : 0;
                    if (j != prev) {
                        boolean onPath = false;
                        for (int q = k; q >= 0; q = parentOf[q]) {
                            onPath |= atomOf[q] == j;
                        }
                        add = append(add, onPath ? -1 : j, getAtom(j).getAtno());
                    }
                    for (int u = 0; u < dups; u++) {
                        add = append(add, -1, getAtom(j).getAtno());
                    }
                }
                for (int h = 0; h < atom.getImplicitHcount(); h++) {
                    add = append(add, -1, 1);
                }
                for (int c = 0; c < add.length; c += 2) {
                    if (next == atomOf.length) {
                        atomOf = java.util.Arrays.copyOf(atomOf, 2 * next);
                        atnoOf = java.util.Arrays.copyOf(atnoOf, 2 * next);
                        parentOf = java.util.Arrays.copyOf(parentOf, 2 * next);
                    }
                    atomOf[next] = add[c];
                    atnoOf[next] = add[c + 1];
                    parentOf[next] = k;
                    next++;
                }
            }
            n = next;
            from = to;
            to = n;
        }
        return spheres;
    }

    private static int[] append(int[] a, int atom, int atno) {
        int[] b = java.util.Arrays.copyOf(a, a.length + 2);
        b[a.length] = atom;
        b[a.length + 1] = atno;
        return b;
    }

    /**
     * Compares two branches sphere by sphere: positive if the first one has
     * the higher priority.
     */
    private static int compareSpheres(int[][] s1, int[][] s2) {
        for (int d = 0; d < s1.length; d++) {
            int[] a = s1[d] == null ? new int[0] : s1[d];
            int[] b = s2[d] == null ? new int[0] : s2[d];
            for (int k = 0; k < Math.max(a.length, b.length); k++) {
                int x = k < a.length ? a[k] : 0;
                int y = k < b.length ? b[k] : 0;
                if (x != y) {
                    return x - y;
                }
            }
        }
        return 0;
    }

    /**
     * Local chirality used by the graph invariants: the local parity, 48 if
     * it is not determined.
     */
    public int getLocalChirality(int i, int[] cache) {
        int p = getLocalParity(i) & PARITY_EITHER;
        return p == 0 ? PARITY_EITHER : p;
    }

    /**
     * Whether more than one atom has a defined parity; set by
     * {@link #adjustMultiChiralFlag}.
     */
    public boolean isMultiChiral() {
        return multiChiral;
    }

    public void adjustMultiChiralFlag() {
        int c = 0;
        for (int i = 0; i < getAtomCount() && c < 2; i++) {
            int p = getLocalParity(i) & PARITY_EITHER;
            if (p == PARITY_ODD || p == PARITY_EVEN) {
                c++;
            }
        }
        multiChiral = c >= 2;
    }

    public int getStereo2(MolBond b) {
        return getStereo2(b, b.getCTAtom1(), b.getCTAtom4());
    }

    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        return getStereo2(b, a1, a4, false);
    }

    /**
     * Cis or trans configuration (CIS, TRANS) of the double bond relative to
     * the given ligands, CTUNSPEC if it is marked unspecified, 0 if it cannot
     * be decided.
     *
     * @param query if set, the stored flags of a 0D graph are used even when
     *        STEREO2_CARE is not set
     */
    public int getStereo2(MolBond b, CNode a1, CNode a4, boolean query) {
        if (b.getType() != 2 || a1 == null || a4 == null) {
            return 0;
        }
        int f = b.getFlags();
        if ((f & CTUNSPEC) != 0) {
            return CTUNSPEC;
        }
        MolAtom n1 = b.getAtom1();
        if (!n1.isBoundTo(a1)) {
            CNode t = a1;
            a1 = a4;
            a4 = t;
        }
        if (getDim() == 0) {
            if (!query && (f & MolBond.STEREO2_CARE) == 0 && (f & (CIS | TRANS)) == 0) {
                return 0;
            }
            return b.transformCT(a1, a4, f & (CIS | TRANS)) & (CIS | TRANS);
        }
        int s = b.calcStereo2((MolAtom)a1, (MolAtom)a4);
        return s == (CIS | TRANS) ? 0 : s;
    }

    /**
     * Stereo of the double bond a2=a3 relative to the ligands a1 and a4
     * (atom indices).
     */
    public int getStereo2(int a1, int a2, int a3, int a4) {
        int bi = getBtab()[a2][a3];
        if (bi < 0) {
            return 0;
        }
        return getStereo2(getBond(bi), getAtom(a1), getAtom(a4));
    }

    /**
     * Whether the double bond between atoms i1 and i2 can have cis/trans
     * isomers: both ends have one or two other ligands, and the bond is not
     * in a ring smaller than 8.
     */
    public boolean canBeCT(int i1, int i2) {
        int bi = getBtab()[i1][i2];
        if (bi < 0 || getBond(bi).getType() != 2) {
            return false;
        }
        int[] ends = {i1, i2};
        for (int k = 0; k < 2; k++) {
            MolAtom a = getAtom(ends[k]);
            int lig = a.getBondCount() - 1 + a.getImplicitHcount();
            if (lig < 1 || lig > 2) {
                return false;
            }
        }
        int[][] sssr = getSSSR();
        for (int r = 0; r < sssr.length; r++) {
            if (sssr[r].length < 8 && contains(sssr[r], i1) && contains(sssr[r], i2)) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the bond is part of a ring: its two atoms stay connected
     * without it.
     */
    public boolean isRingBond(int bi) {
        MolBond b = getBond(bi);
        int start = indexOf(b.getAtom1());
        int goal = indexOf(b.getAtom2());
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        boolean[] seen = new boolean[getAtomCount()];
        int[] stack = new int[getAtomCount()];
        int sp = 0;
        stack[sp++] = start;
        seen[start] = true;
        while (sp > 0) {
            int i = stack[--sp];
            for (int k = 0; k < ctab[i].length; k++) {
                int j = ctab[i][k];
                if (btab[i][j] == bi || seen[j]) {
                    continue;
                }
                if (j == goal) {
                    return true;
                }
                seen[j] = true;
                stack[sp++] = j;
            }
        }
        return false;
    }

    public boolean isAbsStereo() {
        return (flags & ABS_STEREO) != 0;
    }

    public void setAbsStereo(boolean abs) {
        flags = abs ? (flags | ABS_STEREO) : (flags & ~ABS_STEREO);
    }

    //------------------------------ invariants and tables ------------------------------

    /**
     * Computes the graph invariants (ranks) with the GraphInvariants module;
     * the result is cached until the graph changes.
     *
     * @param inv receives the rank of each atom (may be null)
     * @return the number of different ranks
     */
    public int getGrinv(int[] inv) {
        if (grinv == null || grinv.length != getAtomCount()) {
            int[] g = new int[getAtomCount()];
            nGrinv = getGrinv(g, 0);
            grinv = g;
        }
        if (inv != null) {
            System.arraycopy(grinv, 0, inv, 0, Math.min(inv.length, grinv.length));
        }
        return nGrinv;
    }

    /**
     * Computes graph invariants with options (see GraphInvariants: bit 1
     * ignores hydrogens, bit 2 refines by stereo, bit 4 adds chirality).
     */
    public int getGrinv(int[] ranks, int opts) {
        MarvinModule m = (MarvinModule)MarvinModule.load("GraphInvariants", null);
        Integer r = (Integer)m.modfunc(new Object[] {this, ranks, new Integer(opts)});
        return r.intValue();
    }

    /**
     * Graph invariants that do not depend on the hydrogens.
     */
    public void calcDehydrogenizedGrinv(int[] inv) {
        getGrinv(inv, 1);
    }

    /**
     * Connection table extended with the implicit hydrogens: atoms keep their
     * indices, and the implicit hydrogens get the indices after the atoms, in
     * atom order. Row i lists the neighbours of atom i, then its implicit
     * hydrogens; a hydrogen row lists its atom.
     */
    public int[][] createCHtab() {
        int n = getAtomCount();
        int[][] ctab = getCtab();
        int[][] t = new int[n + getImplicitHcount()][];
        int h = n;
        for (int i = 0; i < n; i++) {
            int ih = getAtom(i).getImplicitHcount();
            t[i] = new int[ctab[i].length + ih];
            System.arraycopy(ctab[i], 0, t[i], 0, ctab[i].length);
            for (int k = 0; k < ih; k++) {
                t[i][ctab[i].length + k] = h;
                t[h++] = new int[] {i};
            }
        }
        return t;
    }

    /**
     * Bond table matching {@link #createCHtab}: entry [i][j] is the bond
     * index, -1 if there is no bond, -2 between an atom and its implicit
     * hydrogen.
     */
    public int[][] createBHtab() {
        int n = getAtomCount();
        int m = n + getImplicitHcount();
        int[][] btab = getBtab();
        int[][] t = new int[m][m];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < m; j++) {
                t[i][j] = (i < n && j < n) ? btab[i][j] : -1;
            }
        }
        int h = n;
        for (int i = 0; i < n; i++) {
            int ih = getAtom(i).getImplicitHcount();
            for (int k = 0; k < ih; k++) {
                t[i][h] = t[h][i] = -2;
                h++;
            }
        }
        return t;
    }

    //------------------------------ checks, formula, sets ------------------------------

    public void valenceCheck() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).valenceCheck();
        }
    }

    /**
     * Checks the valence of the given atoms (a Vector of MolAtom).
     */
    public void valenceCheck(Vector atoms) {
        if (atoms == null) {
            valenceCheck();
            return;
        }
        for (int i = 0; i < atoms.size(); i++) {
            ((MolAtom)atoms.elementAt(i)).valenceCheck();
        }
    }

    /**
     * Keeps the ring query properties ("R" ring count, "r" smallest ring size)
     * of the given atoms (a Vector of MolAtom) consistent with the structure:
     * a property that the atom does not fulfil any more is removed.
     */
    public void qpropCheck(Vector atoms) {
        int[][] sssr = getSSSR();
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = (MolAtom)atoms.elementAt(i);
            int idx = indexOf(a);
            if (idx < 0) {
                continue;
            }
            int rings = 0;
            int smallest = 0;
            for (int r = 0; r < sssr.length; r++) {
                if (contains(sssr[r], idx)) {
                    rings++;
                    if (smallest == 0 || sssr[r].length < smallest) {
                        smallest = sssr[r].length;
                    }
                }
            }
            int qr = a.getQPropAsInt("R");
            if (qr > 0 && rings > 0 && rings > qr) {
                a.setQProp("R", -1);
            }
            int qs = a.getQPropAsInt("r");
            if (qs > 0 && smallest > 0 && smallest != qs) {
                a.setQProp("r", -1);
            }
        }
    }

    /**
     * Molecular formula in Hill order: C, H, then the other elements
     * alphabetically; without carbon all elements alphabetically.
     */
    public String getFormula() {
        int[] count = new int[110];
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            int z = a.getAtno();
            if (z >= 1 && z <= 109) {
                count[z]++;
            }
            count[1] += a.getImplicitHcount();
        }
        StringBuffer sb = new StringBuffer();
        boolean carbon = count[6] > 0;
        if (carbon) {
            appendElement(sb, 6, count[6]);
            appendElement(sb, 1, count[1]);
        }
        String[] syms = new String[109];
        for (int z = 1; z <= 109; z++) {
            syms[z - 1] = PeriodicSystem.getSymbol(z);
        }
        String[] sorted = syms.clone();
        java.util.Arrays.sort(sorted);
        for (int k = 0; k < sorted.length; k++) {
            int z = MolAtom.numOf(sorted[k]);
            if (carbon && (z == 6 || z == 1)) {
                continue;
            }
            appendElement(sb, z, count[z]);
        }
        return sb.toString();
    }

    private static void appendElement(StringBuffer sb, int z, int n) {
        if (n > 0) {
            sb.append(PeriodicSystem.getSymbol(z));
            if (n > 1) {
                sb.append(n);
            }
        }
    }

    /**
     * Molecular weight: average atomic masses (isotope masses where a mass
     * number is set) including the implicit hydrogens.
     */
    public double getMass() {
        double m = 0;
        double h = PeriodicSystem.getMass(1);
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getAtno() >= 1 && a.getAtno() <= 109) {
                m += PeriodicSystem.getMass(a.getAtno(), a.getMassno());
            }
            m += a.getImplicitHcount() * h;
        }
        return m;
    }

    /**
     * Monoisotopic mass: the mass of the most abundant natural isotope of
     * each element (the given isotope where a mass number is set), including
     * the implicit hydrogens.
     */
    public double getExactMass() {
        double m = 0;
        double h = exactMass(1, 0);
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getAtno() >= 1 && a.getAtno() <= 109) {
                m += exactMass(a.getAtno(), a.getMassno());
            }
            m += a.getImplicitHcount() * h;
        }
        return m;
    }

    private static double exactMass(int z, int massno) {
        if (massno == 0) {
            massno = PeriodicSystem.getMostFrequentNaturalIsotope(z);
        }
        double m = PeriodicSystem.getMass(z, massno);
        return m != 0 ? m : PeriodicSystem.getMass(z);
    }

    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); i++) {
            if (getBond(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    public void setAtomSetSeqs(int s) {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).setSetSeq(s);
        }
    }

    public void setBondSetSeqs(int s) {
        for (int i = 0; i < getBondCount(); i++) {
            getBond(i).setSetSeq(s);
        }
    }

    /**
     * Whether any atom or bond is a query feature.
     */
    public boolean isQuery() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            if (getBond(i).isQuery()) {
                return true;
            }
        }
        return false;
    }

    //------------------------------ copy, clone ------------------------------

    protected void fuse0(CGraph g) {
        if (g instanceof MoleculeGraph) {
            updateDim((MoleculeGraph)g);
        }
        super.fuse0(g);
    }

    /**
     * Copies the structure, the flags and the location into g.
     */
    public void clonecopy(CGraph g) {
        super.clonecopy(g);
        if (g instanceof MoleculeGraph) {
            MoleculeGraph m = (MoleculeGraph)g;
            m.flags = flags;
            m.location = location == null ? null : new DPoint3(location);
        }
    }

    public Object clone() {
        MoleculeGraph g = new MoleculeGraph();
        clonecopy(g);
        return g;
    }

    public CGraph newInstance() {
        MoleculeGraph g = new MoleculeGraph();
        makeItSimilar(g);
        return g;
    }

    /**
     * Copies the dimension and the absolute stereo flag into g.
     */
    protected void makeItSimilar(CGraph g) {
        super.makeItSimilar(g);
        if (g instanceof MoleculeGraph) {
            ((MoleculeGraph)g).flags = flags;
        }
    }

    //------------------------------ serialization ------------------------------

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeInt(flags);
        out.writeObject(location);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize molecule graph with future version (" + version + ")");
        }
        flags = in.readInt();
        location = (DPoint3)in.readObject();
    }
}
