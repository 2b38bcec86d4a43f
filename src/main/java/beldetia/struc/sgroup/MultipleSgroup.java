package beldetia.struc.sgroup;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * MDL multiple Sgroup (Sgroup type MUL) support.
 */

public class MultipleSgroup extends Sgroup implements Expandable {

    /**
     * Stores the repeating subgraph. 
     */
    transient MolAtom[] repeatingUnitAtoms = new MolAtom[0];
    /**
     * Stores the attach points. 
     */
    private transient MolAtom[] attachAtoms = new MolAtom[0];
    /**
     * Stores the crossing bonds.
     */
    private transient MolBond[] crossingBonds = null;
    /**
     * Stores the crossing atoms.
     */
    private transient MolAtom[] crossingAtoms = null;
    /**
     * Stores the outside atoms. These are the atoms of the crossing bonds
     * that are outside of the MUL Sgroup.
     */
    private transient MolAtom[] outsideAtoms = null;

    private transient int multiplier;
    private transient boolean expanded = false;

    private static final long serialVersionUID = -1146464131016252826L;

    /**
     * Creates a MUL Sgroup with multiplier 1.
     *
     * @param s the parent molecule of the new Sgroup
     * @param expanded true if the group will be created in an expanded state
     */
    public MultipleSgroup(Molecule s, boolean expanded) {
        // Starts with multiplier 1, the value that expand treats as already expanded.
        super(s, 1, expanded ? 1 : 2);
        this.expanded = expanded;
        this.multiplier = 1;
    }

    /**
     * Copies another MUL group into mol. Repeating unit atoms are mapped by their index in the
     * source group's graph. Attach atoms are mapped through their position in the source repeating
     * unit, so an attach atom outside that unit stays null here.
     */
    protected MultipleSgroup(MultipleSgroup mulSgroup, Molecule mol, Sgroup parentSgroup) {
        super(mulSgroup, mol, parentSgroup);
        multiplier = mulSgroup.multiplier;
        repeatingUnitAtoms = new MolAtom[mulSgroup.repeatingUnitAtoms.length];

        for (int i = 0; i < mulSgroup.repeatingUnitAtoms.length; i++) {
            MolAtom atom = mulSgroup.repeatingUnitAtoms[i];
            int atomIdx = mulSgroup.sgroupGraph.indexOf(atom);

            repeatingUnitAtoms[i] = getAtom(atomIdx);
        }

        attachAtoms = new MolAtom[mulSgroup.attachAtoms.length];

        for (int i = 0; i < mulSgroup.attachAtoms.length; i++) {
            for (int j = 0; j < mulSgroup.repeatingUnitAtoms.length; j++) {
                if (mulSgroup.repeatingUnitAtoms[j] == mulSgroup.attachAtoms[i]) {
                    attachAtoms[i] = repeatingUnitAtoms[j];
                    break;
                }
            }
        }

        expanded = mulSgroup.expanded;
    }

    /**
     * Returns true if the given atom is in the repeating part of the MUL Sgroup.
     *
     * @param atom SCAT to test
     * @return true if atom is part of the MUL Sgroup
     */
    public final boolean isRepeatingUnitAtom(MolAtom atom) {
        for (int i = 0; i < repeatingUnitAtoms.length; i++) {
            if (atom == repeatingUnitAtoms[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * <p>Counts the attach points given by a repeating unit atom, based on
     * its attach value and the number of its outside bonds:</p>
     * <ul>
     * <li>If the atom has more than one outside bond, or its attach value
     * is 3, it counts as two attach points.
     * <li>Otherwise, if it has one outside bond, or its attach value is
     * not 0, it counts as one attach point.
     * <li>In every other case it is not an attach point.
     * </ul>
     *
     * @param atom atom that should be tested
     * @param bondsV the vector where the outside bonds must be added, nullable
     * @return the number of attach points (0, 1 or 2)
     */
    private int countAttachBonds(MolAtom atom, Vector bondsV) {
        if (!isRepeatingUnitAtom(atom)) {
            return 0;
        }

        // The attach value is mapped to a count: 0 gives 0, 3 gives 2, and any other value gives
        // 1.
        int attach = (atom.getAttach() == 0) ? 0
                : ((atom.getAttach() == 3) ? 2 : 1);
        int cnt = 0;

        for (int j = 0; j < atom.getBondCount(); j++) {
            MolBond b = atom.getBond(j);
            MolAtom a = b.getOtherAtom(atom);

            // A bond counts as outside when its far end is not a repeating unit atom, which
            // includes bonds to expanded copies. Each bond is added to bondsV at most once.
            if (!isRepeatingUnitAtom(a)) {
                if (bondsV != null && !bondsV.contains(b)) {
                    bondsV.addElement(b);
                }

                cnt++;
            }
        }

        // Example: two outside bonds, or attach value 3, give 2. One outside bond with attach
        // value 0 gives 1. No outside bond with attach value 0 gives 0.
        return ((cnt <= 1) && (attach != 2))
                ? (((cnt != 1) && (attach != 1)) ? 0 : 1)
                : 2;
    }

    /**
     * Computes the crossing bonds, the crossing atoms and the outside atoms
     * of this MUL Sgroup.
     */
    private void updateCrossingInfo() {
        // The three arrays are parallel: outsideAtoms[i] is the far end of crossingBonds[i] as
        // seen from crossingAtoms[i].
        crossingBonds = findCrossingBonds();
        crossingAtoms = getCrossingAtoms(crossingBonds);
        outsideAtoms = new MolAtom[crossingBonds.length];

        for (int i = 0; i < crossingBonds.length; i++) {
            MolBond b = crossingBonds[i];
            MolAtom a = crossingAtoms[i];

            outsideAtoms[i] = b.getOtherAtom(a);
        }
    }

    /**
     * Returns the number of atoms in the repeating part of the MUL Sgroup. 
     *
     * @return number of atoms in the repeating part of the MUL Sgroup
     */
    public final int getRepeatingUnitAtomCount() {
        return repeatingUnitAtoms.length;
    }

    /**
     * Provides access of repeating unit atoms.
     *
     * @param i index of the atom
     * @return the repeating unit atom
     */
    public final MolAtom getRepeatingUnitAtom(int i) {
        return repeatingUnitAtoms[i];
    }

    /**
     * Sets the given SCAT to be a repeating unit atom of the MUL Sgroup.
     * If the expanded form of the MUL Sgroup is available, then the
     * multiplier is updated based on the atom counts of repeating parts.
     *
     * @param atom SCAT to act on
     * @param newstate true if atom must become repeating unit atom, false otherwise
     */
    public final void setRepeatingUnitAtom(MolAtom atom, boolean newstate) {
        if (isRepeatingUnitAtom(atom) == newstate) {
            return;
        }

        if (newstate) {
            MolAtom[] rau1 = new MolAtom[repeatingUnitAtoms.length + 1];
            System.arraycopy(repeatingUnitAtoms, 0, rau1, 0, repeatingUnitAtoms.length);
            rau1[repeatingUnitAtoms.length] = atom;
            repeatingUnitAtoms = rau1;

            if (!sgroupGraph.contains(atom)) {
                sgroupGraph.add(atom);
            }
        } else {
            repeatingUnitAtoms = removeAtomFrom(repeatingUnitAtoms, atom);
        }

        // The expanded group holds every copy, so the count divides into whole units. Example: 12
        // atoms with 4 repeating atoms gives multiplier 3. Integer division drops a remainder. An
        // empty unit leaves the multiplier unchanged.
        if (expanded && (repeatingUnitAtoms.length != 0)) {
            multiplier = getAtomCount() / repeatingUnitAtoms.length;
        }
    }

    /**
     * Returns a new array without any occurrence of atom, keeping the order of the rest. The input
     * array is not modified.
     */
    private static final MolAtom[] removeAtomFrom(MolAtom[] array, MolAtom atom) {
        int cnt = 0;

        for (int i = 0; i < array.length; i++) {
            if (array[i] != atom) {
                cnt += 1;
            }
        }

        MolAtom[] newArray = new MolAtom[cnt];
        int j = 0;

        for (int i = 0; i < array.length; i++) {
            if (array[i] != atom) {
                newArray[j++] = array[i];
            }
        }

        return newArray;
    }

    /**
     * Returns the multiplier number of the MUL Sgroup, or the number of
     * the repeats after expansion.
     *
     * @return the multiplier
     */
    public final int getMultiplier() {
    	return multiplier;
    }

    /**
     * Sets the multiplier number of the MUL Sgroup. Not called by expand
     * and contract.
     *
     * @param num multiplier number in the range 1..(2^31 - 1)
     */
    public final void setMultiplier(int num) {
        if (num < 1) {
            throw new IllegalArgumentException("Invalid multiple group multiplier " +
                num);
        }

        multiplier = num;
    }

    public Sgroup newInstance() {
        return new MultipleSgroup(null, expanded);
    }

    /**
     * Keeps the repeating unit pointing at the replacing atom, so later identity checks still find
     * it.
     */
    @Override
    public final void setAtom(int i, MolAtom atom) {
        MolAtom oldAtom = sgroupGraph.getAtom(i);
        super.setAtom(i, atom);
        sgroupGraph.setNode(i, atom);

        for (int j = 0; j < repeatingUnitAtoms.length; j++) {
            if (repeatingUnitAtoms[j] == oldAtom) {
                repeatingUnitAtoms[j] = atom;
            }
        }
    }

    @Override
    public final void removeAtom(MolAtom atom) {
        super.removeAtom(atom);
        // The atom also leaves the repeating unit and the attach atoms. In an expanded group this
        // can recompute the multiplier.
        attachAtoms = removeAtomFrom(attachAtoms, atom);
        setRepeatingUnitAtom(atom, false);
    }

    @Override
    public final void replaceAtom(MolAtom atom, MolAtom newAtom) {
        // The crossing arrays are null outside an expansion, so every array is checked before it
        // is rewritten.
        if (repeatingUnitAtoms != null) {
            for (int i = 0; i < repeatingUnitAtoms.length; i++) {
                if (repeatingUnitAtoms[i] == atom) {
                    repeatingUnitAtoms[i] = newAtom;
                }
            }
        }

        if (attachAtoms != null) {
            for (int i = 0; i < attachAtoms.length; i++) {
                if (attachAtoms[i] == atom) {
                    attachAtoms[i] = newAtom;
                }
            }
        }

        if (crossingAtoms != null) {
            for (int i = 0; i < crossingAtoms.length; i++) {
                if (crossingAtoms[i] == atom) {
                    crossingAtoms[i] = newAtom;
                }
            }
        }

        super.replaceAtom(atom, newAtom);
    }

    @Override
    public Sgroup cloneSgroup(Molecule sub, Sgroup sc) {
        return new MultipleSgroup(this, sub, sc);
    }

    public void setSubscript(String s) {
        try {
            // The parsed int is stored through setMultiplier, which rejects values below 1.
            setMultiplier(Integer.parseInt(s));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                "Bad multiple group subscript, not an integer");
        }
    }

    public String getSubscript() {
        // An expanded group shows no subscript, because its copies are drawn explicitly.
        return expanded ? "" : String.valueOf(multiplier);
    }

    public final boolean expand(int mode) {
        boolean ret = false;

        // A group that is already expanded, or that has multiplier 1, is contracted first, but
        // only when mode bit 1 is set. Otherwise nothing changes and false is returned.
        if ((multiplier == 1) || expanded) {
            if ((mode & 1) != 0) {
                contract(0);

                if (multiplier == 1) {
                    // a group with multiplier 1 is treated as expanded
                    expanded = true;
                }
            } else {
                return false;
            }
        }

        if (!expanded) {
            if (!isVisible()) {
                throw new IllegalArgumentException(
                    "cannot expand invisible group");
            }

            Molecule mol = getParentMolecule();
            SelectionMolecule sgout = sgroupGraph;
            sgout.regenEdges();
            // Attach atoms and crossing info must be computed while the graph still holds a single
            // unit, before any copy exists.
            updateAttachAtoms();
            updateCrossingInfo();

            // Crossing bonds are cut before cloning so no copy carries them. They are rebuilt
            // below only at the ends of the chain.
            for (int i = 0; i < crossingBonds.length; i++) {
                mol.removeEdge(crossingBonds[i]);
            }

            MoleculeGraph[] newgraph = new MoleculeGraph[multiplier - 1];
            newgraph[0] = sgout;

            for (int i = 0; i < (multiplier - 1); i++) {
                // Each clone relies on keeping the atom order of sgout. Later code pairs atoms
                // across copies by index.
                MoleculeGraph a = (SelectionMolecule) sgout.clone();

                //restore original attach points in atoms
                for (int j = 0; j < a.getAtomCount(); j++)
                    a.getAtom(j).setAttach(0);

                newgraph[i] = a;
                mol.fuse(a);
            }

            // Chain order is: first clone, the original unit, then the remaining clones. The
            // original sits at index 1, which shiftCopies uses as its base.
            MoleculeGraph[] newgraph2 = new MoleculeGraph[multiplier];
            newgraph2[0] = newgraph[0];
            newgraph2[1] = sgout;

            for (int i = 2; i < multiplier; i++) {
                newgraph2[i] = newgraph[i - 1];
            }

            int ai0 = (attachAtoms.length > 0) ? sgout.indexOf(attachAtoms[0]) : 
                -1;
            // With one attach atom, ai1 equals ai0, so consecutive copies are joined through the
            // same atom.
            int ai1 = (attachAtoms.length > 1) ? sgout.indexOf(attachAtoms[1]) : 
                ai0;

            if (attachAtoms.length != 0) {
                // Copies are repositioned only for molecules with coordinates (dim not 0) and when
                // mode bits 1 and 2 are both clear.
                if (!(mol.getDim() == 0) && ((mode & 3) == 0)) {
                    // reshape graphs 
                    shiftCopies(newgraph2, 1, ai0, ai1);
                }

                // Joins copy i-1 at ai1 to copy i at ai0 with a single bond. The bond also belongs
                // to the group graph.
                for (int i = 1; i < multiplier; i++) {
                    MolAtom a1 = newgraph2[i - 1].getAtom(ai1);
                    MolAtom a2 = newgraph2[i].getAtom(ai0);
                    MolBond b = new MolBond(a1, a2, 1);
                    mol.add(b);
                    sgout.add(b);
                }
            } else {
                if (!(mol.getDim() == 0) && ((mode & 3) == 0)) {
                    shiftCopies(newgraph2, 1, -1, -1);
                }
            }

            //connect the outside
            for (int i = 0; (i < crossingBonds.length) && (i < 2); i++) {
                int oldindex = sgout.indexOf(crossingAtoms[i]);
                MolAtom outside = outsideAtoms[i];
                MolAtom[] beginP = new MolAtom[attachAtoms.length];
                // The chain ends are the ai0 atom of the first copy and the ai1 atom of the last
                // copy.
                beginP[0] = newgraph2[0].getAtom(ai0);

                if (beginP.length == 2) {
                    beginP[1] = newgraph2[newgraph2.length - 1].getAtom(ai1);
                }

                MolAtom atom = null;

                //choose the atom that the outside atom is bonded to
                if (beginP.length == 1) {
                    if (mol.getGraphUnion().contains(outside)) {
                        atom = beginP[0];
                    }
                } else {
                    // Both ends come from the same unit atom, so geometry decides which end each
                    // outside atom gets.
                    if (ai0 == ai1) {
                        if (crossingBonds.length != 1) {
                            //determine the nearest atom in place to form new bond
                            double dist0 = 0;
                            double dist1 = 0;
                            MolAtom[] outside2 = outsideAtoms;

                            // dist0 sums squared distances for the straight pairing (outside 0 to
                            // end 0, outside 1 to end 1). dist1 sums them for the crossed pairing.
                            // Bond i takes the end from the cheaper pairing.
                            for (int j = 0; j < 2; j++) {
                                double dx = outside2[j].getX() -
                                    beginP[j].getX();
                                double dy = outside2[j].getY() -
                                    beginP[j].getY();
                                double dz = outside2[j].getZ() -
                                    beginP[j].getZ();
                                dist0 += ((dx * dx) + (dy * dy) + (dz * dz));
                                dx = outside2[j].getX() -
                                    beginP[(1 - j)].getX();
                                dy = outside2[j].getY() -
                                    beginP[(1 - j)].getY();
                                dz = outside2[j].getZ() -
                                    beginP[(1 - j)].getZ();
                                dist1 += ((dx * dx) + (dy * dy) + (dz * dz));
                            }

                            atom = beginP[(dist0 > dist1) ? (1 - i) : i];
                        } else {
                            //determine the nearest attach point
                            double dx = outside.getX() - beginP[0].getX();
                            double dy = outside.getY() - beginP[0].getY();
                            double dz = outside.getZ() - beginP[0].getZ();
                            double dist0 = (dx * dx) + (dy * dy) + (dz * dz);
                            dx = outside.getX() - beginP[1].getX();
                            dy = outside.getY() - beginP[1].getY();
                            dz = outside.getZ() - beginP[1].getZ();

                            double dist1 = (dx * dx) + (dy * dy) + (dz * dz);
                            // With a single crossing bond, the outside atom goes to the nearer
                            // end. A tie goes to the first end.
                            atom = (dist0 == dist1) ? beginP[0]
                                                    : ((dist0 < dist1) ? beginP[0]
                                                                       : beginP[1]);
                        }
                    } else {
                        // Distinct attach atoms: the outside atom reconnects at the end whose
                        // attach index matches its old crossing atom. No match means it stays
                        // unbonded.
                        atom = (oldindex == ai0) ? beginP[0]
                                                 : ((oldindex == ai1) ? beginP[1]
                                                                      : null);
                    }
                }

                if (atom != null) {
                    mol.add(new MolBond(outside, atom, 1));
                }
            }

            // These arrays describe the contracted layout and would be stale once the copies
            // exist.
            crossingBonds = null;
            crossingAtoms = null;
            outsideAtoms = null;

            // Clone atoms and bonds join this group's graph. Their atoms are also added to every
            // ancestor group, so enclosing groups contain the copies.
            for (int i = 0; i < (multiplier - 1); i++) {
                for (int n = 0; n < newgraph[i].getAtomCount(); n++) {
                    MolAtom atom = newgraph[i].getAtom(n);
                    sgout.add(atom);

                    Sgroup ancestor = getParentSgroup();

                    while (ancestor != null) {
                        ancestor.add(atom);
                        ancestor = ancestor.getParentSgroup();
                    }
                }

                for (int n = 0; n < newgraph[i].getBondCount(); n++) {
                    sgout.add(newgraph[i].getBond(n));
                }
            }

            expanded = true;

            // With mode bit 1 set and an x-state other than 1, the state is reset to 0 directly
            // and the base expand is skipped.
            if ((getXState() != 1) && ((mode & 1) != 0)) {
                super.setXState0(0);
                ret = true;
            } else {
                ret = super.expand(mode);
            }
        }

        // Children expand after this group, so they see the expanded graph. In contract the order
        // is reversed.
        if ((mode & 4) == 0) {
            // mode flag 4 skips the child groups
            for (int i = 0; i < getChildSgroupCount(); i++) {
                Sgroup sg = getChildSgroup(i);

                if (sg instanceof Expandable) {
                    ret = (((Expandable) sg).expand(mode) || ret);
                }
            }
        }

        return ret;
    }

    /**
     * This method updates the attachAtoms array. Before the sgroupGraph changes
     * the attachAtoms array must be regenerated with this method.
     */
    private void updateAttachAtoms() {
        MoleculeGraph smap = sgroupGraph;
        Vector newattach = new Vector();

        //collect the atoms that are not attach points yet
        for (int i = 0; i < smap.getAtomCount(); i++) {
            MolAtom a = smap.getAtom(i);

            int j;

            for (j = 0; j < attachAtoms.length && attachAtoms[j] != a; j++) {
            }

            if (j == attachAtoms.length) {
                int cnt = countAttachBonds(a, null);

                for (j = 0; j < cnt; j++) {
                    newattach.addElement(a);
                }
            }
        }

        for (int i = 0; i < attachAtoms.length; i++) {
            newattach.addElement(attachAtoms[i]);
        }

        attachAtoms = new MolAtom[newattach.size()];
        newattach.copyInto(attachAtoms);
    }

    /**
     * Moves every copy of the part given by smap to the right position. 
     *
     * @param ng graph array
     * @param base index in the graph array
     * @param ai0 index of the first attach point 
     * @param ai1 index of the second attach point
     */
    private void shiftCopies(MoleculeGraph[] ng, int base, int ai0, int ai1) {
        MolAtom beginA = (ai0 >= 0) ? ng[base].getAtom(ai0) : null; //attach points
        MolAtom endA = (ai1 >= 0) ? ng[base].getAtom(ai1) : null;

        // Anchors are always taken from ng[1], the original unit in expand's chain order.
        DPoint3 begin = getAnchorPoint(ai0, ng[1]);
        DPoint3 end = getAnchorPoint(ai1, ng[1]);

        double dx;
        double dy;
        double dz;

        // With one attach point or none, copies are laid out along x at the unit width plus 1.54.
        // Example: x from 0 to 3 gives a step of 4.54.
        if (beginA == endA) {
            double startP = Double.MAX_VALUE;
            double endP = -Double.MAX_VALUE;

            for (int i = 0; i < ng[base].getAtomCount(); i++) {
                double acx = ng[base].getAtom(i).getX();

                if (acx < startP) {
                    startP = acx;
                }

                if (acx > endP) {
                    endP = acx;
                }
            }

            dx = (endP - startP) + 1.54;
            dy = 0;
            dz = 0;
        } else {
            dx = end.x - begin.x;
            dy = end.y - begin.y;
            dz = end.z - begin.z;

            double size = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));

            // The anchors coincide, so no direction exists and nothing is moved.
            if (size == 0) {
                return;
            }
        }

        //reposition the others to the vector
        for (int i = 0; i < ng.length; i++) {
            if (i == base) {
                continue;
            }

            for (int j = 0; j < ng[i].getAtomCount(); j++) {
                MolAtom baseA = ng[base].getAtom(j);
                MolAtom shiftA = ng[i].getAtom(j);
                // Copy i is offset by (i - base) steps. With base 1, copy 0 moves one step back
                // and copy 2 moves one step forward.
                shiftA.setXYZ(baseA.getX() + (dx * (i - base)),
                    baseA.getY() + (dy * (i - base)),
                    baseA.getZ() + (dz * (i - base)));
            }
        }

    //move the fragments on the other side of the crossing bonds
    if ((ai0 >= 0) && (ai1 >= 0)) {
            MoleculeGraph mg = getParentMolecule().getGraphUnion();
            int[] fragIds = mg.getFragIds();
            Vector shiftings = new Vector();

            // Each fragment is moved at most once, even if several outside atoms belong to it.
            for (int ii = 0; ii < outsideAtoms.length; ++ii) {
                int fragId = mg.indexOf(outsideAtoms[ii]);

                if (fragId >= 0) {
                    fragId = fragIds[fragId];
                } else {
                    // Outside atoms missing from the graph union all share the key fragIds.length,
                    // so they are handled once, together.
                    fragId = fragIds.length; //free atom
                }

                Integer fid = new Integer(fragId);

                if (!shiftings.contains(fid)) {
                    shiftings.addElement(fid);

                    MolAtom a = crossingAtoms[ii];
                    int atomIdx = ng[base].indexOf(a);
                    double movex = 0;
                    double movey = 0;
                    double movez = 0;
                    boolean start = false;
                    boolean end_ = false;

                    if ((ai0 == ai1) && (outsideAtoms.length == 2)) {
                        //both crossing bonds start from the same attach point
                        MolAtom b0 = (outsideAtoms.length > 0) ? outsideAtoms[0]
                                                               : null;
                        MolAtom b1 = (outsideAtoms.length > 1) ? outsideAtoms[1]
                                                               : null;
                        boolean q = false;

                        //check is going reverse direction
                        if ((b0 != null) && (b1 != null)) {
                            // A negative dot product means outside atom 1 lies against the shift
                            // direction relative to atom 0. The start and end roles are then
                            // swapped.
                            q = (((b1.getX() - b0.getX()) * dx)
                                    + ((b1.getY() - b0.getY()) * dy)
                                    + ((b1.getZ() - b0.getZ()) * dz)) < 0;
                        }

                        start = (!q && (ii == 0)) || (q && (ii == 1));
                        end_ = (!q && (ii == 1)) || (q && (ii == 0));
                    } else {
                        start = atomIdx == ai0;
                        end_ = atomIdx == ai1;
                    }

                    // The start-side fragment moves back to the first copy. The end-side fragment
                    // moves forward to the last copy. Example with 4 copies and base 1: start
                    // moves -dx, end moves +2dx. If both flags hold, the end move wins.
                    if (start) {
                        movex = -(base * dx);
                        movey = -(base * dy);
                        movez = -(base * dz);
                    }

                    if (end_) {
                        movex = (ng.length - base - 1) * dx;
                        movey = (ng.length - base - 1) * dy;
                        movez = (ng.length - base - 1) * dz;
                    }

                    moveFragment(mg, fragIds, fragId, movex, movey, movez,
                        ng[base]);
                }
            }
        }
    }

    /**
     * Moves every atom with fragment id fid by (x, y, z), except atoms in dontMove.
     */
    private static void moveFragment(MoleculeGraph mol, int[] fragids,
        int fid, double x, double y, double z, MoleculeGraph dontMove) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);

            if ((fragids[i] == fid) && !dontMove.contains(a)) {
                a.setXYZ(a.getX() + x, a.getY() + y, a.getZ() + z);
            }
        }
    }

    /**
     * Returns the midpoint of the crossing bond at the given attach atom. It falls back to a
     * branch point when there is no matching crossing bond. Returns null for a negative index.
     */
    private DPoint3 getAnchorPoint(int idx, MoleculeGraph bmap) {
        if (idx < 0) {
            return null;
        } else {
            MolAtom iatom = bmap.getAtom(idx);

            if ((crossingAtoms == null) || (crossingAtoms.length == 0)) {
                return getBranchPoint(iatom, bmap);
            }

            // Any atom other than crossingAtoms[0] is paired with the second crossing bond, if one
            // exists.
            int nidx = (crossingAtoms[0] == iatom) ? 0 : 1;

            if (nidx >= crossingAtoms.length) {
                return getBranchPoint(iatom, bmap);
            }

            DPoint3 loc1 = crossingAtoms[nidx].getLocation();
            DPoint3 loc2 = outsideAtoms[nidx].getLocation();

            return new DPoint3((loc1.x + loc2.x) / 2.0, 
            		(loc1.y + loc2.y) / 2.0, (loc1.z + loc2.z) / 2.0);
        }
    }

    /**
     * Returns a point, from which the group is replicated.
     * (Not a coordinate of an atom)
     */
    private DPoint3 getBranchPoint(MolAtom a,
        MoleculeGraph mol) {
        CallbackIface c = (CallbackIface) MarvinModule.load(
                "AtomBranchCoords", null);

        int dim = mol.getDim();
        Object[] jobPar = new Object[] { a, new Double(0.77) };

        if (dim == 2) {
            return (DPoint3) c.callback("branch2d", jobPar);
        } else if (dim == 3) {
            return (DPoint3) c.callback("branch3d", jobPar);
        } else {
            // Without 2D or 3D coordinates, the atom's own location is used.
            return a.getLocation();
        }
    }

    /**
     * Moves the fragments given by <code>shiftings</code> vector
     * The vector contains triplets of records.
     */
    private void moveFragments(Vector shiftings) {
        //moves the fragment by atoms
        MoleculeGraph mg = getParentMolecule().getGraphUnion();
        int[] fragIds = mg.getFragIds();
        Vector done = new Vector();

        for (int ii = 0; ii < shiftings.size(); ii += 3) {
            MolAtom atom = (MolAtom) shiftings.elementAt(ii);
            MolAtom beginP = (MolAtom) shiftings.elementAt(ii + 1);
            DPoint3 newP = (DPoint3) shiftings.elementAt(ii + 2);

            double dx = beginP.getX() - newP.x;
            double dy = beginP.getY() - newP.y;
            double dz = beginP.getZ() - newP.z;

            int fragId = fragIds[mg.indexOf(atom)];

            Integer fid = new Integer(fragId);

            if (!done.contains(fid)) {
                done.addElement(fid);

                for (int i = 0; i < mg.getAtomCount(); i++) {
                    MolAtom a = mg.getAtom(i);

                    if ((fragIds[i] == fragId) && !sgroupGraph.contains(a)) {
                        a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
                    }
                }
            }
        }
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Contracts the MUL Sgroup if it is in an expanded state,
     * otherwise does nothing. During the contraction the state is
     * recorded for the group and subgroup elements and every copy
     * is deleted from the molecule. This state will be restored
     * during the next expansion.
     *
     * @param mode expansion mode
     * @return true when the Molecule was changed
     */
    public final boolean contract(int mode) {
        if (!isVisible()) {
            throw new IllegalArgumentException(
                "cannot contract invisible group");
        }

        boolean ret = false;

        // Children contract first, while this group still holds all copies.
        if ((mode & 4) == 0) {
            // mode flag 4 skips the child groups
            for (int i = 0; i < getChildSgroupCount(); i++) {
                Sgroup sg = getChildSgroup(i);

                if (sg instanceof Expandable) {
                    ret = (((Expandable) sg).contract(mode) || ret);
                }
            }
        }

        Molecule mol = getParentMolecule();

        if (expanded) {
            //loop back on the attach atoms
            Vector attlist = new Vector();

            Vector obonds = new Vector();

            // Rebuilds the attach atoms from the expanded graph. Outside bonds, including bonds
            // between copies, are collected for removal.
            for (int i = getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = getAtom(i);
                int cnt = countAttachBonds(atom, obonds);

                for (int j = 0; j < cnt; j++) {
                    attlist.addElement(atom);
                }
            }

            attachAtoms = new MolAtom[attlist.size()];
            attlist.copyInto(attachAtoms);

            MolBond[] bonds = findCrossingBonds();
            MolAtom[] crossingAtoms = getCrossingAtoms(bonds);

            //remove the outbond edges
            for (int i = 0; i < obonds.size(); i++) {
                mol.removeEdge((MolBond) obonds.elementAt(i));
            }

            for (int i = 0; i < bonds.length; i++) {
                mol.removeEdge(bonds[i]);
            }

            Vector newBonds = new Vector();

            for (int i = 0; i < bonds.length; i++) {
                int oldIdx = sgroupGraph.indexOf(crossingAtoms[i]);
                // Maps an atom index inside any copy back to the same position in the first unit.
                // This relies on the copies being stored unit after unit. Example: 4 atoms per
                // unit and index 9 gives 1.
                oldIdx = oldIdx % repeatingUnitAtoms.length;

                MolAtom outsideA = bonds[i].getOtherAtom(crossingAtoms[i]);

                MolAtom newatom = null;

                for (int j = 0; j < attachAtoms.length; j++) {
                    if (oldIdx == sgroupGraph.indexOf(attachAtoms[j])) {
                        newatom = attachAtoms[j];

                        break;
                    }
                }

                if (newatom != null) {
                    newBonds.addElement(outsideA);
                    newBonds.addElement(newatom);
                    // The location is saved now, because the crossing atom may be deleted below.
                    newBonds.addElement(crossingAtoms[i].getLocation());
                }
            }

            // Descending order keeps removeNode(i) from shifting indices not yet visited. Every
            // atom outside the repeating unit is removed from the molecule and from all ancestors.
            for (int i = getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = getAtom(i);

                if (!isRepeatingUnitAtom(atom)) {
                    Sgroup.removeGroupedAtom(mol, atom, null);
                    sgroupGraph.removeNode(i);

                    Sgroup ancestor = getParentSgroup();

                    while (ancestor != null) {
                        ancestor.removeAtom(atom);
                        ancestor = ancestor.getParentSgroup();
                    }
                }
            }

            // Fragments are moved before the bonds are created, while the saved locations still
            // describe the old layout.
            if (mol.getDim() != 0) {
                //move the atoms to the position
                moveFragments(newBonds);
            }

            //create the bonds
            for (int i = 0; i < newBonds.size(); i += 3) {
                MolAtom a1 = (MolAtom) newBonds.elementAt(i);
                MolAtom a2 = (MolAtom) newBonds.elementAt(i + 1);
                mol.add(new MolBond(a2, a1));
            }

            expanded = false;

            ret = super.contract(mode);
        }

        return ret;
    }

    /**
     * Returns true if the group is in a contracted, or collapsed state.
     *
     * @return true if the group is in a contracted
     */
    public final boolean isContracted() {
        return (!expanded);
    }

    public boolean isBracketVisible() {
        return !expanded;
    }

    /**
     * Shifts the tail left over index and drops the last slot. index must be within 0..length-1.
     */
    private void removeRepeatingUnitAtom(int index) {
        int cnt = repeatingUnitAtoms.length;

        if (index < (cnt - 1)) {
            // only if index < cnt-1 
            System.arraycopy(repeatingUnitAtoms, index + 1, repeatingUnitAtoms,
                index, cnt - 1 - index);
        }

        cnt--;

        MolAtom[] newRAU = new MolAtom[cnt];
        System.arraycopy(repeatingUnitAtoms, 0, newRAU, 0, cnt);
        repeatingUnitAtoms = newRAU;
    }

    /**
     * Layout: version byte, multiplier, repeating unit atoms, then each attach atom as its index
     * in the repeating unit, then the expanded flag. readObject must read in the same order. Each
     * attach atom is expected to be a repeating unit atom.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version byte
        out.writeInt(multiplier);
        out.writeInt(repeatingUnitAtoms.length);

        for (int i = 0; i < repeatingUnitAtoms.length; i++) {
            out.writeObject(repeatingUnitAtoms[i]);
        }

        out.writeInt(attachAtoms.length);

        for (int i = 0; i < attachAtoms.length; i++) {
            MolAtom atom = attachAtoms[i];

            for (int j = 0; j < repeatingUnitAtoms.length; j++) {
                if (repeatingUnitAtoms[j] == atom) {
                    out.writeInt(j);

                    break;
                }
            }
        }

        out.writeBoolean(expanded);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        byte version = in.readByte();

        // Only version 0 is accepted.
        if (version > 0) {
            throw new IOException("Cannot deserialize multiple Sgroup with " +
                "future version (" + version + ")");
        }

        multiplier = in.readInt();

        int cnt = in.readInt();
        repeatingUnitAtoms = new MolAtom[cnt];

        for (int i = 0; i < cnt; i++) {
            repeatingUnitAtoms[i] = (MolAtom) in.readObject();
        }

        cnt = in.readInt();
        attachAtoms = new MolAtom[cnt];

        for (int i = 0; i < cnt; i++) {
            int idx = in.readInt();
            // Indices refer to the repeating unit array read just above.
            attachAtoms[i] = repeatingUnitAtoms[idx];
        }

        expanded = in.readBoolean();
    }
}
