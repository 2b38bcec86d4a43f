package beldetia.struc;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * An atom of a molecule graph.
 * <p>
 * Besides the chemical elements (atomic numbers 1..109) the atomic number
 * holds special codes: 0 unspecified, 110 atom list, 238 (110|128) NOT list,
 * 111 lone pair, 112 any atom ("A"), 113 hetero atom ("Q"), 115 R-group
 * atom, 116 S-group superatom, 117 pseudo atom (alias label), and 200 and
 * above the property pseudo atoms of {@link ExtraAtomProperties}.
 * <p>
 * Rarely used attributes live in a lazily allocated
 * {@link ExtraAtomProperties} object.
 */
public class MolAtom extends CNode implements StereoConstants {
    private static final long serialVersionUID = 3467245310245675421L;

    /** Atom list. */
    static final int LIST = 110;
    /** Lone pair. */
    static final int LONE_PAIR = 111;
    /** Any atom. */
    static final int ANY = 112;
    /** Hetero atom. */
    static final int HETERO = 113;
    /** R-group atom. */
    static final int RGROUP = 115;
    /** S-group superatom. */
    static final int SGROUP = 116;
    /** Pseudo atom. */
    static final int PSEUDO = 117;
    /** NOT list: LIST with bit 128 set. */
    static final int NOTLIST = LIST | 128;

    public double xCoordinate, yCoordinate, zCoordinate;

    private int atno;
    private int massno = 0;
    private int charge = 0;
    private int radical = 0;
    private int implicitHcount = 0;
    /** Sum of the bond orders computed by valenceCheck. */
    private int valence = 0;
    private boolean valenceError = false;
    private int flags = 0;
    private int hybridization = 0;
    private int atomMap = 0;
    private int attach = 0;
    private int setSeq = 0;
    private int rgroup = 0;
    private int residueType = 0;
    private int residueSeq = 0;
    private int residueAtomId = 0;
    private int reactionStereo = 0;
    private int queryAromaticity = 0;
    private int[] list = null;
    private String querystr = null;
    private long extraLabelColor = 0;
    private transient boolean selected = false;
    private ExtraAtomProperties extra = null;

    /**
     * Creates an atom with the given atomic number at the origin.
     */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Creates an atom with the given atomic number and coordinates.
     */
    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
    }

    /**
     * Creates an unspecified atom (atomic number 0) at the given 2D position.
     */
    public MolAtom(double x, double y) {
        this(0, x, y, 0);
    }

    private ExtraAtomProperties extra() {
        if (extra == null) {
            extra = new ExtraAtomProperties();
        }
        return extra;
    }

    //------------------------------ coordinates ------------------------------

    public final double getX() {
        return xCoordinate;
    }

    public final double getY() {
        return yCoordinate;
    }

    public final double getZ() {
        return zCoordinate;
    }

    public void setX(double x) {
        xCoordinate = x;
        incrementAncestorCounts();
    }

    public void setY(double y) {
        yCoordinate = y;
        incrementAncestorCounts();
    }

    public void setZ(double z) {
        zCoordinate = z;
        incrementAncestorCounts();
    }

    public void setXY(double x, double y) {
        xCoordinate = x;
        yCoordinate = y;
        incrementAncestorCounts();
    }

    /**
     * Sets the coordinates. Like the other setters, this marks the parent
     * graphs changed, because the stereo parities depend on the coordinates.
     */
    public void setXYZ(double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
        incrementAncestorCounts();
    }

    public DPoint3 getLocation() {
        return new DPoint3(xCoordinate, yCoordinate, zCoordinate);
    }

    public void getLocation(DPoint3 p) {
        p.x = xCoordinate;
        p.y = yCoordinate;
        p.z = zCoordinate;
    }

    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    /**
     * Transforms the coordinates. Subclasses may transform more (e.g. the
     * S-group of a superatom) depending on the flag.
     */
    public void transform(CTransform3D t, boolean transformSubstructures) {
        DPoint3 p = getLocation();
        t.transform(p);
        setLocation(p);
    }

    //------------------------------ element ------------------------------

    public final int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
        valenceCheck();
        incrementAncestorCounts();
    }

    /**
     * Returns the element symbol, or the label of a special atom.
     */
    public String getSymbol() {
        if (atno == PSEUDO && getAliasstr() != null) {
            return getAliasstr();
        }
        if (atno == RGROUP && rgroup > 0) {
            return "R" + rgroup;
        }
        return symbolOf(atno);
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
        valenceCheck();
        incrementAncestorCounts();
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
        incrementAncestorCounts();
    }

    /**
     * Sets the mass number from an isotope symbol such as "D", "T" or "13C"
     * if it can be recognised; otherwise leaves it unchanged.
     */
    public void setMassnoIfKnown(String sym) {
        if (sym == null) {
            return;
        }
        String s = sym.trim();
        if (s.equals("D")) {
            setMassno(2);
        } else if (s.equals("T")) {
            setMassno(3);
        } else {
            int i = 0;
            while (i < s.length() && Character.isDigit(s.charAt(i))) {
                i++;
            }
            if (i > 0 && i < s.length() && i < 4) {
                setMassno(Integer.parseInt(s.substring(0, i)));
            }
        }
    }

    /**
     * Returns the mass of the atom: the isotope mass if a mass number is set,
     * otherwise the average atomic mass.
     */
    public double getMass() {
        return PeriodicSystem.getMass(atno, massno);
    }

    /**
     * Returns true for the noble gases.
     */
    public boolean isNobleGas() {
        return atno == 2 || atno == 10 || atno == 18 || atno == 36 || atno == 54
                || atno == 86;
    }

    /**
     * Electronegativity relative to carbon: negative for atoms more
     * electronegative than carbon, positive for less electronegative ones.
     */
    public int getRelativeNegativity() {
        return electronegOf(6) - electronegOf(atno);
    }

    /**
     * Whether the atom may receive an atom map number: a real element or an
     * any/hetero/list/R-group query atom, but not a lone pair, superatom or
     * property atom.
     */
    public boolean isMappable() {
        int a = atno & 127;
        return atno < 200 && a != LONE_PAIR && a != SGROUP && a != PSEUDO;
    }

    //------------------------------ radical, valence, hydrogens ------------------------------

    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
        valenceCheck();
        incrementAncestorCounts();
    }

    /**
     * Number of unpaired electrons of the radical.
     */
    public int getRadicalCount() {
        switch (radical) {
        case 1: return 1;   // monovalent
        case 2: return 2;   // divalent
        case 6: return 0;   // divalent singlet
        case 10: return 2;  // divalent triplet
        case 3: return 3;   // trivalent
        case 7: return 1;   // trivalent doublet
        case 11: return 3;  // trivalent quartet
        default: return 0;
        }
    }

    /**
     * Number of bonding positions taken by the radical.
     */
    private int radicalValence() {
        switch (radical) {
        case 1: return 1;
        case 2: case 6: case 10: return 2;
        case 3: case 7: case 11: return 3;
        default: return 0;
        }
    }

    /**
     * Returns the valence computed by the last valence check: the sum of the
     * bond orders and the implicit hydrogens.
     */
    public int getValence() {
        return valence;
    }

    /**
     * Returns the user-set valence, or -1 if it is not set.
     */
    public int getValenceProp() {
        return extra == null ? -1 : extra.getValence() - 2;
    }

    public void setValenceProp(int v) {
        if (v < 0 && extra == null) {
            return;
        }
        extra().setValence(v < 0 ? 1 : v + 2);
        valenceCheck();
    }

    public int getImplicitHcount() {
        return implicitHcount;
    }

    public void setImplicitHcount(int h) {
        implicitHcount = h;
        incrementAncestorCounts();
    }

    /**
     * Implicit H count of a non-query atom; query atoms report 0.
     */
    public int getNonQueryImplicitHcount() {
        return isQuery() ? 0 : implicitHcount;
    }

    public void setNonQueryImplicitHcount(int h) {
        if (!isQuery()) {
            setImplicitHcount(h);
        }
    }

    /**
     * Number of hydrogen atoms bonded to this atom.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < nedges; i++) {
            if (((MolAtom)getLigand(i)).atno == 1) {
                n++;
            }
        }
        return n;
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    /**
     * Twice the sum of the bond orders. Aromatic bonds count 3 halves each,
     * unless <code>aromaticByRing</code> is set: then k aromatic bonds count
     * k + 1 together, the valence they take in a ring (2 bonds give 3, a
     * fusion atom with 3 bonds gives 4).
     *
     * @param withImplicitH also add twice the implicit H count
     * @param aromaticByRing count the aromatic bonds by the ring rule
     */
    public int twicesumbonds(boolean withImplicitH, boolean aromaticByRing) {
        int sum = 0;
        int arom = 0;
        for (int i = 0; i < nedges; i++) {
            int type = ((MolBond)edges[i]).getType();
            if (type == MolBond.AROMATIC && aromaticByRing) {
                arom++;
            } else {
                sum += MolBond.orderValues[type];
            }
        }
        if (arom > 0) {
            sum += 2 * (arom + 1);
        }
        if (withImplicitH) {
            sum += 2 * implicitHcount;
        }
        return sum;
    }

    /**
     * Recomputes the implicit H count and the valence error state from the
     * bonds, the charge, the radical and the user-set valence.
     */
    public void valenceCheck() {
        valenceCheck(0);
    }

    /**
     * Recomputes the implicit H count and the valence error state.
     *
     * @param opts bit 1 keeps the current implicit H count and only checks
     *        the valence
     */
    public void valenceCheck(int opts) {
        int bonds = (twicesumbonds(false, true) + 1) / 2;
        int h = 0;
        boolean error = false;
        int vprop = getValenceProp();
        if (atno >= 1 && atno <= 109 && !isQuery()) {
            if (vprop >= 0) {
                h = vprop - bonds;
                error = h < 0;
            } else {
                int[] vals = standardValences(atno, charge);
                if (vals != null) {
                    int rad = radicalValence();
                    error = true;
                    for (int i = 0; i < vals.length; i++) {
                        int free = vals[i] - rad - bonds;
                        if (free >= 0) {
                            // only nonmetals get implicit hydrogens
                            h = isNonmetal(atno) ? free : 0;
                            error = false;
                            break;
                        }
                    }
                    // two aromatic bonds count 3 but may stand for 2 (N-methylpyrrole N, pyridone C)
                    if (error && hasAromaticBond() && vals[vals.length - 1] - rad - bonds == -1) {
                        error = false;
                    }
                }
            }
        }
        if (h < 0) {
            h = 0;
        }
        if ((opts & 1) == 0) {
            implicitHcount = h;
        }
        valence = bonds + implicitHcount;
        valenceError = error;
    }

    /**
     * Whether this is a hydrogen atom that may be converted to an implicit
     * one under the given mode. Mode bits: 1 plain H, 2 isotopes (D, T),
     * 4 charged or radical H, 8 H on a wedge bond, 16 mapped H, 32 H bonded
     * to another H or to nothing.
     */
    public boolean isImplicitizableH(int mode) {
        if (atno != 1 || isQuery()) {
            return false;
        }
        if (nedges > 1) {
            return false;
        }
        if (nedges == 0) {
            return (mode & 32) != 0;
        }
        MolBond b = (MolBond)edges[0];
        MolAtom other = b.getOtherAtom(this);
        if (b.getType() != 1 || other.atno == 1) {
            return (mode & 32) != 0 && b.getType() == 1;
        }
        if (other.atno == SGROUP || other.atno == LONE_PAIR) {
            return false;
        }
        if (massno != 0 && (mode & 2) == 0) {
            return false;
        }
        if ((charge != 0 || radical != 0) && (mode & 4) == 0) {
            return false;
        }
        if (b.getStereo1(other) != 0 && (mode & 8) == 0) {
            return false;
        }
        if (atomMap != 0 && (mode & 16) == 0) {
            return false;
        }
        return (mode & 1) != 0;
    }

    //------------------------------ bonds ------------------------------

    public final MolBond getBond(int i) {
        return (MolBond)getEdge(i);
    }

    public final int getBondCount() {
        return nedges;
    }

    public boolean hasAromaticBond() {
        for (int i = 0; i < nedges; i++) {
            if (((MolBond)edges[i]).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the edge and updates the implicit H count.
     */
    protected void add(CEdge e) {
        super.add(e);
        valenceCheck();
    }

    /**
     * Removes the edge and updates the implicit H count.
     */
    protected void removeEdge(int n) {
        super.removeEdge(n);
        valenceCheck();
    }

    //------------------------------ map, attachment, selection ------------------------------

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
        incrementAncestorCounts();
    }

    /**
     * Attachment point order: 0 none, 1 first, 2 second, 3 both.
     */
    public int getAttach() {
        return attach;
    }

    public void setAttach(int a) {
        attach = a;
        incrementAncestorCounts();
    }

    /**
     * Sets the attachment point order and the S-group that owns it.
     */
    public void setAttach(int a, Sgroup sg) {
        setAttach(a);
        if (sg != null || extra != null) {
            extra().sgroup = sg;
        }
    }

    /**
     * Returns the S-group that owns the attachment point, set by
     * {@link #setAttach(int, Sgroup)}.
     */
    public Sgroup getAttachParentSgroup() {
        return extra == null ? null : extra.sgroup;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    //------------------------------ query features ------------------------------

    /**
     * Returns the atomic numbers of an atom list, or null.
     */
    public int[] getList() {
        return list;
    }

    public void setList(int[] l) {
        setList(l, l == null ? 0 : l.length);
    }

    /**
     * Sets the atom list from the first n values of the array.
     */
    public void setList(int[] l, int n) {
        if (l == null || n <= 0) {
            list = null;
        } else {
            list = new int[n];
            System.arraycopy(l, 0, list, 0, n);
        }
        incrementAncestorCounts();
    }

    public Object getQProp(String key) {
        return extra == null ? null : extra.getProperty(key);
    }

    /**
     * Returns the integer query property, or -1 if it is absent.
     */
    public int getQPropAsInt(String key) {
        return extra == null ? -1 : extra.getIntProperty(key);
    }

    /**
     * Sets an integer query property; a negative value removes it.
     */
    public void setQProp(String key, int value) {
        setQProp(key, value < 0 ? null : (Object)new Integer(value));
    }

    /**
     * Sets a query property; null removes it.
     */
    public void setQProp(String key, Object value) {
        if (value == null && extra == null) {
            return;
        }
        extra().setProperty(key, value);
        incrementAncestorCounts();
    }

    public boolean hasQProps() {
        return extra != null && extra.properties != null && !extra.properties.isEmpty();
    }

    /**
     * Whether the atom carries a significant query property or an alias.
     */
    public boolean isQProp() {
        return extra != null && extra.hasSignificantProperties();
    }

    /**
     * Whether a query property is set whose key is not one of the
     * one-letter keys listed in <code>keys</code>.
     */
    public boolean hasSMARTSPropsExcluding(String keys) {
        if (extra == null || extra.properties == null) {
            return false;
        }
        for (Enumeration e = extra.properties.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            if (key.startsWith("LINKNODE")) {
                continue;
            }
            if (key.length() != 1 || keys.indexOf(key.charAt(0)) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Query aromaticity: 0 none, 1 aromatic, 2 aliphatic, 3 either.
     */
    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
        incrementAncestorCounts();
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
        incrementAncestorCounts();
    }

    /**
     * Stores a SMARTS atom string: the query string and the SMARTS string
     * property.
     */
    public void setSMARTS(String smarts) {
        setQProp(String.valueOf(ExtraAtomProperties.SMARTS_STRING), smarts);
        setQuerystr(smarts);
    }

    /**
     * Text label of the query features, e.g. "H2,s3,rb2"; "" if none.
     */
    public String getQueryLabel() {
        StringBuffer sb = new StringBuffer();
        if (extra != null && extra.properties != null) {
            String[] keys = {"H", "h", "D", "X", "R", "r", "rb", "s", "u", "a", "c"};
            for (int i = 0; i < keys.length; i++) {
                Object v = extra.properties.get(keys[i]);
                if (v != null) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    String val = v.toString();
                    if (keys[i].equals("a") || keys[i].equals("u")) {
                        sb.append(val.equals("0") ? "!" + keys[i] : keys[i]);
                    } else {
                        sb.append(keys[i]).append(val);
                    }
                }
            }
        }
        if (querystr != null && querystr.length() > 0) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(querystr);
        }
        return sb.toString();
    }

    /**
     * Whether the atom is a query atom: a special query atomic number, an atom
     * list, a query string or significant query properties.
     */
    public boolean isQuery() {
        int a = atno & 127;
        return atno == 0 || a == LIST || a == ANY || a == HETERO || a == 114
                || a == RGROUP || list != null || querystr != null
                || queryAromaticity != 0 || hasSMARTSPropsExcluding("");
    }

    //------------------------------ labels ------------------------------

    public String getAliasstr() {
        return extra == null ? null : extra.alias;
    }

    public void setAliasstr(String s) {
        if (s == null && extra == null) {
            return;
        }
        extra().alias = s;
        incrementAncestorCounts();
    }

    public String getExtraLabel() {
        return extra == null ? null : extra.atomValue;
    }

    public void setExtraLabel(String s) {
        if (s == null && extra == null) {
            return;
        }
        extra().atomValue = s;
    }

    public void clearExtraLabel() {
        setExtraLabel(null);
    }

    public long getExtraLabelColor() {
        return extraLabelColor;
    }

    public void setExtraLabelColor(long c) {
        extraLabelColor = c;
    }

    /**
     * Returns the label text of the atom. Option bit 1 asks for a SMILES
     * bracket atom (mass number, symbol, lower case if aromatic, stereo mark,
     * H count, charge and map), bit 16 for its SMARTS form (with the query
     * properties and the query string). The stereo flags give "@" for parity
     * bits 16 and "@@" for 32. Without bit 1 the plain symbol is returned.
     *
     * @param opts option bits
     * @param stereoFlags stereo flags (-1 for none)
     * @param acmap optional atom map numbers by atom index
     * @param t transformation of the drawing (not used by plain atoms)
     */
    public String getAtomSymbol(int opts, int stereoFlags, int[] acmap, CTransform3D t) {
        String sym = getSymbol();
        if ((opts & 1) == 0) {
            return sym;
        }
        boolean smarts = (opts & 16) != 0;
        StringBuffer sb = new StringBuffer("[");
        if (massno != 0) {
            sb.append(massno);
        }
        if (atno <= 109 && atno > 0) {
            // aromatic atoms are written in lower case, as in "[nH]"
            boolean arom = queryAromaticity == 1 || (queryAromaticity == 0 && hasAromaticBond());
            sb.append(smarts && queryAromaticity == 3 ? "#" + atno : arom ? sym.toLowerCase() : sym);
        } else if ((atno & 127) == LIST && list != null) {
            for (int i = 0; i < list.length; i++) {
                sb.append(i == 0 ? "" : atno == NOTLIST ? ";" : ",").append(atno == NOTLIST ? "!" : "");
                String e = smarts && queryAromaticity == 3 ? "#" + list[i] : symbolOf(list[i]);
                sb.append(queryAromaticity == 1 ? e.toLowerCase() : e);
            }
        } else if (smarts && atno == HETERO) {
            sb.append("!#6;!#1");
        } else {
            sb.append(smarts ? "*" : sym);
        }
        if (stereoFlags > 0) {
            int p = stereoFlags & PARITY_EITHER;
            if (p == PARITY_ODD) {
                sb.append('@');
            } else if (p == PARITY_EVEN) {
                sb.append("@@");
            }
        }
        // after an OR list the rest is joined with the low-precedence AND, as in "[N,O;H1]"
        String and = smarts && sb.indexOf(",") > 0 ? ";" : "";
        int h = smarts ? getQPropAsInt("H") : implicitHcount;
        if (h > 0) {
            sb.append(and).append('H');
            if (h > 1) {
                sb.append(h);
            }
        }
        if (charge != 0) {
            sb.append(and).append(charge > 0 ? '+' : '-');
            if (Math.abs(charge) > 1) {
                sb.append(Math.abs(charge));
            }
        }
        if (smarts) { // the query properties SmartsAtomQuerifier sets, then the rest of the expression
            String[] keys = {"R", "r", "X", "D", "h"};
            for (int i = 0; i < keys.length; i++) {
                int v = getQPropAsInt(keys[i]);
                if (v >= 0) {
                    sb.append(';').append(keys[i]).append(v == 256 ? "" : String.valueOf(v));
                }
            }
            if (querystr != null && querystr.length() > 0) {
                sb.append(';').append(querystr);
            }
        }
        int map = atomMap;
        if (acmap != null && parent != null) {
            int i = parent.indexOf(this);
            if (i >= 0 && i < acmap.length) {
                map = acmap[i];
            }
        }
        if (map > 0) {
            sb.append(':').append(map);
        }
        return sb.append(']').toString();
    }

    /**
     * Side on which the H label is drawn: 0 right, 1 left, 2 up (+y), 3
     * down. The side opposite to the mean direction of the bonds (as
     * transformed by t) is chosen; an atom without bonds or H gets 0.
     */
    public int getPreferredLabelDir(CTransform3D t, int hcount) {
        if (nedges == 0 || hcount == 0) {
            return 0;
        }
        DPoint3 p = getLocation();
        if (t != null) {
            t.transform(p);
        }
        double sx = 0, sy = 0;
        for (int i = 0; i < nedges; i++) {
            DPoint3 q = ((MolAtom)getLigand(i)).getLocation();
            if (t != null) {
                t.transform(q);
            }
            double dx = q.x - p.x, dy = q.y - p.y;
            double d = Math.sqrt(dx * dx + dy * dy);
            if (d > 0) {
                sx += dx / d;
                sy += dy / d;
            }
        }
        if (sx <= 0.1 && Math.abs(sx) >= Math.abs(sy) - 0.1) {
            return 0;
        }
        if (Math.abs(sx) >= Math.abs(sy)) {
            return sx > 0 ? 1 : 0;
        }
        return sy > 0 ? 3 : 2;
    }

    /** Screen bounds of the last painted label: x, y, width, height. */
    private transient double[] labelBounds = null;

    /**
     * Stores the screen bounds of the painted label.
     */
    public void setLabelBounds(double x, double y, double w, double h) {
        labelBounds = new double[] {x, y, w, h};
    }

    /**
     * Whether the screen point falls inside the last painted label.
     */
    public boolean insideLabel(double x, double y) {
        double[] b = labelBounds;
        return b != null && x >= b[0] && x <= b[0] + b[2] && y >= b[1] && y <= b[1] + b[3];
    }

    //------------------------------ stereo, hybridization, sets ------------------------------

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
        incrementAncestorCounts();
    }

    /**
     * Sets the bits of mask to the corresponding bits of value.
     */
    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
        incrementAncestorCounts();
    }

    /**
     * Hybridization: 0 unset, 2 sp, 3 sp2, 4 sp3.
     */
    public int getHybridizationState() {
        return hybridization;
    }

    public void setHybridizationState(int h) {
        hybridization = h;
    }

    /**
     * Stereo group type: 0 none, 1 absolute, 2 or, 3 and.
     */
    public int getStereoGroupType() {
        return extra == null ? STGRP_NONE : extra.getStereoGroupType();
    }

    public void setStereoGroupType(int type) {
        if (type == 0 && extra == null) {
            return;
        }
        extra().setStereoGroupType(type);
        incrementAncestorCounts();
    }

    /**
     * Stereo group number, starting from 1.
     */
    public int getStereoGroupNumber() {
        return extra == null ? 1 : extra.getStereoGroupNumber();
    }

    public void setStereoGroupNumber(int n) {
        extra().setStereoGroupNumber(n);
        incrementAncestorCounts();
    }

    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int r) {
        reactionStereo = r;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
        incrementAncestorCounts();
    }

    public int getMinRepetitions() {
        return extra == null ? 1 : extra.getLinkNodeMinRepetition();
    }

    public void setMinRepetitions(int n) {
        extra().setLinkNodeMinRepetition(n);
        incrementAncestorCounts();
    }

    public int getMaxRepetitions() {
        return extra == null ? 1 : extra.getLinkNodeMaxRepetition();
    }

    public void setMaxRepetitions(int n) {
        extra().setLinkNodeMaxRepetition(n);
        incrementAncestorCounts();
    }

    /**
     * Whether the atom is a link node: its repetition range is not 1..1.
     */
    public boolean isLinkNode() {
        return getMinRepetitions() != 1 || getMaxRepetitions() != 1;
    }

    /**
     * Returns the ligand index of the i-th (0 or 1) outer bond of a link
     * node, or -1.
     */
    public int getLinkNodeOuterAtom(int i) {
        return extra == null ? -1 : extra.getOuterBondIndex(i);
    }

    public void setLinkNodeOuterAtom(int i, int ligandIdx) {
        if (ligandIdx < 0 && extra == null) {
            return;
        }
        extra().setOuterBondIndex(i, ligandIdx);
    }

    public int getResidueType() {
        return residueType;
    }

    public void setResidueType(int t) {
        residueType = t;
    }

    public int getResidueSeq() {
        return residueSeq;
    }

    public void setResidueSeq(int s) {
        residueSeq = s;
    }

    public int getResidueAtomId() {
        return residueAtomId;
    }

    public void setResidueAtomId(int id) {
        residueAtomId = id;
    }

    /**
     * Atom set number used for colouring; 0 is the default set.
     */
    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    //------------------------------ copy, clone ------------------------------

    /**
     * Copies every attribute except the coordinates, the edges and the graph
     * references into dst.
     */
    protected void copy(CNode dst) {
        MolAtom a = (MolAtom)dst;
        a.atno = atno;
        a.massno = massno;
        a.charge = charge;
        a.radical = radical;
        a.implicitHcount = implicitHcount;
        a.valence = valence;
        a.valenceError = valenceError;
        a.flags = flags;
        a.hybridization = hybridization;
        a.atomMap = atomMap;
        a.attach = attach;
        a.setSeq = setSeq;
        a.rgroup = rgroup;
        a.residueType = residueType;
        a.residueSeq = residueSeq;
        a.residueAtomId = residueAtomId;
        a.reactionStereo = reactionStereo;
        a.queryAromaticity = queryAromaticity;
        a.list = list == null ? null : list.clone();
        a.querystr = querystr;
        a.extraLabelColor = extraLabelColor;
        a.selected = selected;
        if (extra != null) {
            a.extra = (ExtraAtomProperties)extra.clone();
            a.extra.sgroup = extra.sgroup;
        } else {
            a.extra = null;
        }
    }

    public Object clone() {
        MolAtom a = new MolAtom(atno, xCoordinate, yCoordinate, zCoordinate);
        copy(a);
        return a;
    }

    /**
     * Resets every attribute for reuse as a new atom of the given type. The
     * coordinates and the edges are kept.
     */
    void reinit(int atno) {
        new MolAtom(atno).copy(this);
    }

    /**
     * Number of atoms this atom stands for; a superatom counts its S-group.
     */
    protected int countAllAtoms() {
        return 1;
    }

    public boolean haveEqualProperties(CNode n) {
        if (!(n instanceof MolAtom)) {
            return false;
        }
        MolAtom a = (MolAtom)n;
        return atno == a.atno && charge == a.charge && massno == a.massno
                && radical == a.radical;
    }

    //------------------------------ static element data ------------------------------

    /**
     * Returns the atomic number of an element symbol (case sensitive,
     * surrounding blanks ignored) or the code of a special label: "D" and "T"
     * give 1, "L" 110, "LP" 111, "A" and "*" 112, "Q" 113, "R" and "R#" 115.
     * Returns 0 if the symbol is unknown.
     */
    public static int numOf(String sym) {
        String s = sym.trim();
        if (s.length() == 0) {
            return 0;
        }
        if (s.equals("D") || s.equals("T")) {
            return 1;
        } else if (s.equals("L")) {
            return LIST;
        } else if (s.equals("LP")) {
            return LONE_PAIR;
        } else if (s.equals("A") || s.equals("*")) {
            return ANY;
        } else if (s.equals("Q")) {
            return HETERO;
        } else if (s.equals("R") || s.equals("R#")) {
            return RGROUP;
        }
        if (s.length() > 2 || !Character.isUpperCase(s.charAt(0))
            || (s.length() == 2 && !Character.isLowerCase(s.charAt(1)))) {
            return 0;
        }
        int z = PeriodicSystem.getAtomicNumber(s);
        return z > 0 ? z : 0;
    }

    /**
     * Returns the element symbol or the label of a special atomic number.
     */
    public static String symbolOf(int atno) {
        if (atno >= 1 && atno <= 109) {
            return PeriodicSystem.getSymbol(atno);
        }
        switch (atno) {
        case LIST: case NOTLIST: return "L";
        case LONE_PAIR: return "LP";
        case ANY: return "A";
        case HETERO: return "Q";
        case RGROUP: return "R";
        case PSEUDO: return "*";
        default: return "";
        }
    }

    /**
     * Returns the element name, or "" for special atomic numbers.
     */
    public static String nameOf(int atno) {
        return PeriodicSystem.getName(atno);
    }

    /**
     * Pauling electronegativities in tenths (0: not known), indexed by
     * atomic number.
     */
    private static final int[] ELECTRONEG = {
        0,
        22, 0,
        10, 16, 20, 26, 30, 34, 40, 0,
        9, 13, 16, 19, 22, 26, 32, 0,
        8, 10, 14, 15, 16, 17, 16, 18, 19, 19, 19, 17, 18, 20, 22, 26, 30, 30,
        8, 10, 12, 13, 16, 22, 19, 22, 23, 22, 19, 17, 18, 20, 21, 21, 27, 26,
        8, 9, 11, 11, 11, 11, 11, 12, 12, 12, 12, 12, 12, 12, 13, 11, 13,
        13, 15, 24, 19, 22, 22, 23, 25, 20, 16, 23, 20, 20, 22, 22,
        7, 9, 11, 13, 15, 14, 14, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
        0, 0, 0, 0, 0, 0
    };

    /**
     * Returns the Pauling electronegativity in tenths (e.g. 26 for carbon),
     * or 0 if unknown.
     */
    public static int electronegOf(int atno) {
        return atno > 0 && atno < ELECTRONEG.length ? ELECTRONEG[atno] : 0;
    }

    /**
     * Common oxidation states of the elements, highest first, one entry per
     * atomic number (index 0 unused).
     */
    private static final String OXSTATES =
        " |1,-1| |1|2|3|4,2,-4|5,4,3,2,-3|-2|-1| " +
        "|1|2|3|4,-4|5,3,-3|6,4,2,-2|7,5,3,1,-1| " +
        "|1|2|3|4,3|5,4,3,2|6,3,2|7,6,4,3,2|3,2|3,2|2|2,1|2|3|4|5,3,-3|6,4,-2|7,5,1,-1|2" +
        "|1|2|3|4|5,3|6,5,4,3,2|7|8,6,4,3,2|4,3,2|4,2|1|2|3|4,2|5,3,-3|6,4,-2|7,5,1,-1|8,6,4,2" +
        "|1|2|3|4,3|3|3|3|3,2|3,2|3|4,3|3|3|3|3,2|3,2|3" +
        "|4|5|6,5,4,3,2|7,6,4,2,-1|8,6,4,3,2|6,4,3,2|4,2|3,1|2,1|3,1|4,2|5,3|4,2|7,5,3,1,-1|2" +
        "|1|2|3|4|5,4|6,5,4,3|6,5,4,3|6,5,4,3|6,5,4,3|3|4,3|3|3|3|3,2|3,2|3" +
        "|4|5|6|7|8| ";

    private static int[][] oxStates = null;

    private static synchronized int[][] oxStates() {
        if (oxStates == null) {
            int[][] t = new int[110][];
            String[] parts = OXSTATES.split("\\|", -1);
            for (int i = 0; i < t.length; i++) {
                String p = i < parts.length ? parts[i].trim() : "";
                if (p.length() == 0) {
                    t[i] = new int[0];
                } else {
                    StringTokenizer st = new StringTokenizer(p, ",");
                    t[i] = new int[st.countTokens()];
                    for (int k = 0; k < t[i].length; k++) {
                        t[i][k] = Integer.parseInt(st.nextToken());
                    }
                }
            }
            oxStates = t;
        }
        return oxStates;
    }

    private static int[] oxOf(int atno) {
        int[][] t = oxStates();
        return atno > 0 && atno < t.length ? t[atno] : new int[0];
    }

    /**
     * Number of common oxidation states of the element.
     */
    public static int numoxstatesOf(int atno) {
        return oxOf(atno).length;
    }

    /**
     * The k-th common oxidation state of the element, highest first.
     */
    public static int oxstateOf(int atno, int k) {
        return oxOf(atno)[k];
    }

    /**
     * Highest positive oxidation state, or 0 if there is none.
     */
    public static int posOxOf(int atno) {
        int[] ox = oxOf(atno);
        int m = 0;
        for (int i = 0; i < ox.length; i++) {
            m = Math.max(m, ox[i]);
        }
        return m;
    }

    /**
     * Lowest negative oxidation state (a value &lt;= 0), or 0 if there is none.
     */
    public static int negOxOf(int atno) {
        int[] ox = oxOf(atno);
        int m = 0;
        for (int i = 0; i < ox.length; i++) {
            m = Math.min(m, ox[i]);
        }
        return m;
    }

    /**
     * Largest absolute value of the common oxidation states.
     */
    public static int maxAbsOxStateOf(int atno) {
        return Math.max(posOxOf(atno), -negOxOf(atno));
    }

    /**
     * Charge of the lone ion of the element: +1 for the alkali metals, +2 for
     * the alkaline earth metals, -1 for the halogens, -2 for O, S, Se and Te,
     * +3 for Al, Ga, In and Tl, the lowest positive oxidation state for the
     * other metals and 0 for the rest.
     */
    public static int ionChargeOf(int atno) {
        int g = groupOf(atno);
        switch (g) {
        case 1: return atno == 1 ? 0 : 1;
        case 2: return 2;
        case 13: return atno == 5 ? 0 : 3;
        case 16: return atno == 8 || atno == 16 || atno == 34 || atno == 52 ? -2 : 0;
        case 17: return -1;
        case 0:
            int[] ox = oxOf(atno);
            int m = 0;
            for (int i = 0; i < ox.length; i++) {
                if (ox[i] > 0 && (m == 0 || ox[i] < m)) {
                    m = ox[i];
                }
            }
            return m;
        default: return 0;
        }
    }

    /**
     * Main group number (1, 2, 13..18) of the element, or 0 for transition
     * and inner transition metals and for special atomic numbers.
     */
    static int groupOf(int z) {
        if (z == 1) return 1;
        if (z == 2) return 18;
        int[] starts = {3, 11, 19, 37, 55, 87};
        for (int p = starts.length - 1; p >= 0; p--) {
            int s = starts[p];
            if (z >= s) {
                int next = p + 1 < starts.length ? starts[p + 1] : 119;
                int off = z - s;
                int len = next - s;
                if (z > 109) {
                    return 0;
                }
                if (off < 2) {
                    return off + 1;
                }
                int fromEnd = len - off;     // 1 for the noble gas
                if (fromEnd <= 6) {
                    return 19 - fromEnd;
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Whether the element is a nonmetal that carries implicit hydrogens.
     */
    private static boolean isNonmetal(int z) {
        switch (z) {
        case 1: case 5: case 6: case 7: case 8: case 9: case 14: case 15: case 16: case 17:
        case 32: case 33: case 34: case 35: case 51: case 52: case 53: case 85:
            return true;
        default:
            return false;
        }
    }

    /**
     * Period (row) of the element.
     */
    private static int periodOf(int z) {
        return z <= 2 ? 1 : z <= 10 ? 2 : z <= 18 ? 3 : z <= 36 ? 4 : z <= 54 ? 5 : z <= 86 ? 6 : 7;
    }

    /**
     * Allowed valences of a main group element with the given charge, lowest
     * first, or null for metals of the d and f blocks (no rule applies). The
     * charge shifts the element to its isoelectronic neighbour (N+ behaves
     * like C, O- like F).
     */
    static int[] standardValences(int z, int charge) {
        int g = groupOf(z);
        if (g == 0) {
            return null;
        }
        if (z == 1) {
            return new int[] {charge == 0 ? 1 : 0};
        }
        int ve = (g <= 2 ? g : g - 10) - charge;
        if (ve <= 0 || ve >= 8) {
            return new int[] {0};
        }
        if (ve <= 4) {
            return new int[] {ve};
        }
        int low = 8 - ve;
        if (periodOf(z) == 2) {
            return new int[] {low};
        }
        int n = (ve - low) / 2 + 1;   // e.g. ve 6: 2, 4, 6
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            v[i] = low + 2 * i;
        }
        return v;
    }

    /**
     * Single bond covalent radii in Angstroms for the elements not covered by
     * the element data file.
     */
    private static double singleRadius(int atno) {
        return PeriodicSystem.getCovalentRadius(atno);
    }

    /**
     * Covalent radius for a bond of the given type (MolBond type codes 0..7):
     * single (and any, single-or-double, single-or-aromatic) bonds use the
     * single bond radius, double bonds 87%, triple bonds 78% and aromatic
     * bonds 91% of it.
     */
    public static double covalentRadiusOf(int atno, int order) {
        double r = singleRadius(atno);
        switch (order & MolBond.TYPE_MASK) {
        case 2: case 7: return r * 0.87;
        case 3: return r * 0.78;
        case 4: return r * 0.91;
        default: return r;
        }
    }

    /**
     * Highest bond order an element forms in ordinary organic structures.
     */
    private static int maxBondOrder(int z) {
        switch (z) {
        case 6: case 7: return 3;
        case 5: case 8: case 14: case 15: case 16: case 33: case 34: case 52: return 2;
        default: return 1;
        }
    }

    /**
     * allowedBondOrders[z1][z2][k]: whether a bond of order k (2 or 3) may
     * join elements z1 and z2 (atomic numbers below 54).
     */
    static final boolean[][][] allowedBondOrders = new boolean[54][54][4];

    static {
        for (int i = 0; i < 54; i++) {
            for (int j = 0; j < 54; j++) {
                int m = Math.min(maxBondOrder(i), maxBondOrder(j));
                allowedBondOrders[i][j][0] = true;
                allowedBondOrders[i][j][1] = true;
                allowedBondOrders[i][j][2] = m >= 2;
                allowedBondOrders[i][j][3] = m >= 3;
            }
        }
    }

    /**
     * Isotope type: 0 if no such isotope is known, 1 for a natural isotope,
     * 2 for an artificial (radioactive) one.
     */
    public static int isotopeType(int atno, int massno) {
        if (atno < 1 || atno > PeriodicSystem.getElementCount() || massno <= 0) {
            return 0;
        }
        int n = PeriodicSystem.getIsotopeCount(atno);
        for (int i = 0; i < n; i++) {
            if (PeriodicSystem.getIsotope(atno, i) == massno) {
                return PeriodicSystem.getAbundance(atno, massno) > 0 ? 1 : 2;
            }
        }
        return 0;
    }

    /**
     * Parity of the permutation that sorts the four ligand indices
     * (the fourth may be -1 for an implicit ligand): 1 for even, -1 for odd.
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] v = {a, b, c, d};
        int swaps = 0;
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                if (v[i] > v[j]) {
                    swaps++;
                }
            }
        }
        return (swaps & 1) == 0 ? 1 : -1;
    }

    /** PDB residue names; the residue type is the index plus 1. */
    private static final String[] RESIDUES = {
        "ALA", "ARG", "ASN", "ASP", "ASX", "CYS", "GLN", "GLU", "GLX", "GLY",
        "HIS", "ILE", "LEU", "LYS", "MET", "PHE", "PRO", "SER", "THR", "TRP",
        "TYR", "VAL", "A", "C", "G", "I", "T", "U", "HOH"
    };

    /**
     * Returns the residue type of a PDB residue name (case insensitive), or 0
     * if it is unknown.
     */
    public static int residueTypeOf(String symbol) {
        if (symbol == null) {
            return 0;
        }
        String s = symbol.trim().toUpperCase();
        for (int i = 0; i < RESIDUES.length; i++) {
            if (RESIDUES[i].equals(s)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns the PDB residue name of a residue type, or null if unknown.
     */
    public static String residueSymbolOf(int type) {
        return type >= 1 && type <= RESIDUES.length ? RESIDUES[type - 1] : null;
    }
}
