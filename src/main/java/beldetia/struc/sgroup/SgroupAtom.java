/*
 * Represents a superatom S-group as one MolAtom that keeps a reference to its SuperatomSgroup. The
 * atom's bonds are kept index-aligned with the group's attach atoms: adding an edge picks an
 * attach atom for it, and removing an edge drops the attach atom at the same index. clone clones
 * the group and points the group back at the copy, while cloneFromSgroupCopy shares the group.
 * addBonds and reconnectEdges move bond ends between this atom and the group's inner atoms.
 * Serialization writes a version byte and then the transient group.
 */
package beldetia.struc.sgroup;

import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Type of atom holding a superatom S-group.
 * This super-atom can be substituted by the structure contained in
 * the S-group; it looks 'logically' as an atom for users.
 */
public class SgroupAtom extends MolAtom {
    private static final long serialVersionUID = -3185634359981637075L;
    
    /**
     * Belonging S-group.
     */
    transient SuperatomSgroup sgroup;

    /**
     * The group must be non-null, because symbol rendering, transform, edge handling and atom
     * counting all dereference it.
     */
    public SgroupAtom(final SuperatomSgroup sgr) {
        super(116);
        this.sgroup = sgr;
    }

    public SuperatomSgroup getSgroup() {
        return this.sgroup;
    }

    /**
     * Ignores its parameters and renders the group subscript, wrapping each digit run that follows
     * a non-digit as "_{...}". For example, "C2H5OH" gives "C_{2}H_{5}OH" and "C12" gives
     * "C_{12}". A leading digit is not wrapped, so "2H" is returned unchanged.
     */
    public String getAtomSymbol(final int f,
                                final int t,
                                final int[] acmap,
                                final CTransform3D trans) {
        String s = this.sgroup.getSubscript();
        StringBuffer sb = null;
        boolean inSubscript = false;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (Character.isDigit(c)) {
                if (i > 0 && !Character.isDigit(s.charAt(i - 1))) {
                    inSubscript = true;
                    // The buffer is created lazily, seeded with the text before the first wrapped
                    // digit, so a string with no such digit is returned as is.
                    if (null == sb) {
                        sb = new StringBuffer(s.substring(0, i));
                    }
                    sb.append("_{");
                }
            } else {
                if (inSubscript) {
                    inSubscript = false;
                    sb.append('}');
                }
            }
            if (null != sb) {
                sb.append(c);
            }
        }
        // Closes the brace when the string ends inside a digit run.
        if (inSubscript) {
            sb.append('}');
        }
        return null != sb ? sb.toString() : s;
    }

    /**
     * Calls MolAtom's removeEdge directly, bypassing this class's override, so the group's attach
     * atoms are left untouched.
     */
    void notifyEdgeRemoved(int idx) {
        super.removeEdge(idx);
    }

    /**
     * The constructor first shares this group, then copy replaces it with a clone.
     */
    public Object clone() {
        final MolAtom ret = new SgroupAtom(this.sgroup);
        ret.xCoordinate = this.xCoordinate;
        ret.yCoordinate = this.yCoordinate;
        ret.zCoordinate = this.zCoordinate;
        copy(ret);
        return ret;
    }

    protected void copy(final CNode anode) {
        super.copy(anode);
        if (anode instanceof SgroupAtom) {
            final SgroupAtom dst = (SgroupAtom)anode;
            // The cloned group's superAtom is pointed at the copy, so the new atom and the new
            // group refer to each other.
            dst.sgroup = (SuperatomSgroup)this.sgroup.cloneSgroup(null, null);
            dst.sgroup.superAtom = dst;
        }
    }

    /**
     * Create a clone as the member of the source S-group.
     * @return an {@link beldetia.struc.sgroup.SgroupAtom} instance. The caller should take care of
     * setting the corresponding Sgroup of the Sgroupatom.
     */
    public SgroupAtom cloneFromSgroupCopy() {
        // Unlike clone, the result shares this atom's group, because copyFromSgroupCopy calls
        // MolAtom's copy and skips the cloning override.
        final SgroupAtom ret = new SgroupAtom(this.sgroup);
        ret.xCoordinate = this.xCoordinate;
        ret.yCoordinate = this.yCoordinate;
        ret.zCoordinate = this.zCoordinate;
        copyFromSgroupCopy(ret);
        return ret;
    }

    /**
     * Applies the same transform to the S-group graph, so the expanded structure moves with the
     * superatom.
     */
    public void transform(final CTransform3D t3d, final boolean transformBs) {
        super.transform(t3d, transformBs);
        this.sgroup.getSgroupGraph().transform(t3d, transformBs);
    }

    /**
     * Copy attributes of the superatom, and Sgroup but not the S-group graph.
     */
    protected void copyFromSgroupCopy(SgroupAtom dst) {
        super.copy(dst);
        dst.sgroup = this.sgroup;
    }

    /**
     * With an empty group the edge is added plainly. Otherwise a new edge needs a candidate attach
     * atom: a free legal one, or failing that any attach atom bound to neither end of the edge.
     * With no candidate it throws.
     */
    protected void add(final CEdge medge) {
        if (this.sgroup.getAtomCount() == 0) {
            super.add(medge);
        } else {
            if (this.indexOf(medge) < 0) {
                final int attachNum = getEdgeCount();
                MolAtom[] cands = this.sgroup.getFreeLegalAttachAtoms();
                if (cands.length == 0) {
                    MolAtom[] allCands = this.sgroup.getAttachAtoms();
                    if (allCands.length != 0) {
                        MolAtom[] tmp = new MolAtom[allCands.length];
                        // Kept candidates are packed into tmp and then trimmed to their count.
                        int cntAlreadyUsed = 0;
                        for (int i = 0; i < allCands.length; ++i) {
                            MolAtom a = allCands[i];
                            if (a.isBoundTo(medge.getNode1()) || a.isBoundTo(medge.getNode2())) {
                                continue;
                            }
                            tmp[cntAlreadyUsed++] = a;
                        }
                        cands = new MolAtom[cntAlreadyUsed];
                        System.arraycopy(tmp, 0, cands, 0, cands.length);
                    }
                }
                if (cands.length == 0) {
                    throw new RuntimeException("Cannot add more than " + attachNum
                                               + " edges to "
                                               + this);
                }
                super.add(medge);
                // An attach atom is recorded only if the edge was really added, which keeps attach
                // atoms aligned with edge indexes.
                if (attachNum != this.getEdgeCount()) {
                    CNode otherAtom = medge.getOtherNode(this);
                    // The other end's attach number is chosen. For a superatom this is the attach
                    // of this edge in its group, or its first free legal attach atom.
                    int chosenAttnum;
                    if (otherAtom instanceof SgroupAtom) {
                        SgroupAtom osgr = (SgroupAtom)otherAtom;
                        SuperatomSgroup osg = osgr.getSgroup();
                        chosenAttnum =  osgr.getAttachOfEdge(medge);
                        if (chosenAttnum < 0) {
                            chosenAttnum = osg.getFreeLegalAttachAtoms()[0].getAttach();
                        }
                    } else {
                        chosenAttnum = ((MolAtom)otherAtom).getAttach();
                    }
                    // Prefers the first candidate whose attach number differs from the chosen one.
                    // For example, with candidates attached 1 and 2 and a chosen number of 1, the
                    // atom attached 2 is used; otherwise the first candidate is used.
                    for (int i = 0; i < cands.length; ++i) {
                        if (cands[i].getAttach() != chosenAttnum) {
                            this.sgroup.addAttachAtom(cands[i]);
                            return;
                        }
                    }
                    this.sgroup.addAttachAtom(cands[0]);
                }
            }
        }
    }

    /**
     * Relies on attachAtoms being indexed like the edges, and returns -1 when the edge is not on
     * this atom.
     */
    private int getAttachOfEdge(CEdge medge) {
        int i = indexOf(medge);
        if (i < 0) {
            return -1;
        }
        return this.sgroup.attachAtoms[i].getAttach();
    }

    /**
     * Removes the attach atom at the same index as the edge, keeping the two lists aligned.
     */
    protected void removeEdge(final int idx) {
        super.removeEdge(idx);
        this.sgroup.removeAttachAtomAt(idx);
    }

    /**
     * Adds bonds to this node.
     *
     * @param accessibleAttachAtoms the atoms which decide which end of a bond is set to this node
     * @param bonds the new bonds
     */
    void addBonds(MolAtom[] accessibleAttachAtoms, MolBond[] bonds) {
        // Ends are compared by identity: if atom1 is an accessible attach atom, node1 becomes this
        // atom, otherwise node2 does. MolAtom's add is used, so no attach atom is chosen.
        for (int i = 0; i < bonds.length; i++) {
            MolBond cMolBond = bonds[i];
            final MolAtom l = cMolBond.getAtom1();
            cMolBond.getAtom2();
            if (indexOfAtom(l, accessibleAttachAtoms) >= 0) {
                SgroupAtom.setNode1(cMolBond, this);
            } else {
                SgroupAtom.setNode2(cMolBond, this);
            }
            super.add(cMolBond);
        }
    }

    /**
     * Reconnects the edges of this node to the given atoms.
     * @param accessibleAttachAtoms the atoms which will be connected instead of the current connection.
     * @return the reconnected molbonds.
     */
    MolBond[] reconnectEdges(MolAtom[] accessibleAttachAtoms) {
        // Edge i is moved to accessibleAttachAtoms[i], which must have at least as many entries as
        // there are edges. The end that was this atom is replaced.
        MolBond[] reconnected = new MolBond[this.getEdgeCount()];
        for (int i = 0; i < reconnected.length; i++) {
            MolBond mb = (MolBond)this.getEdge(i);
            final MolAtom l = mb.getAtom1();
            mb.getAtom2();
            MolAtom sgroupReconnectTo = accessibleAttachAtoms[i];
            if (l == this) {
                SgroupAtom.setNode1(mb, sgroupReconnectTo);
            } else {
                SgroupAtom.setNode2(mb, sgroupReconnectTo);
            }
            reconnected[i] = mb;
        }
        return reconnected;
    }

    /**
     * Both setters delegate to CNode's static end setters.
     */
    protected static void setNode1(CEdge medge, CNode node) {
        CNode.setNode1(medge, node);
    }

    protected static void setNode2(CEdge medge, CNode node) {
        CNode.setNode2(medge, node);
    }

    protected void removeAllEdges() {
        super.removeAllEdges();
    }

    /**
     * The superatom counts as the atoms of its group.
     */
    protected int countAllAtoms() {
        return this.sgroup.countAllAtoms();
    }

    /**
     * Compares by identity and returns -1 when the atom is absent.
     */
    private static int indexOfAtom(MolAtom a,
                                   MolAtom[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The transient group is written by hand after a format version byte of 0.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeObject(sgroup);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        // Rejects any format newer than 0.
        if (version > 0) {
            throw new IOException("Cannot deserialize Sgroup superatom with future version (" + version + ")");
        }
        sgroup = (SuperatomSgroup) in.readObject();
    }
}
