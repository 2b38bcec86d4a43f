package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.painter.AtomLabeller;
import beldetia.marvin.util.painter.LinePainter;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Graphics;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Helper class for joining fragments to existing molecules. When created it
 * determines possible atom-atom/atom-bond joins at the given coordinates. When
 * the <code>join()</code> method is called the joined fragments are merged into
 * the existing molecules.
 */
public class MolJoin implements Serializable {
    /**
     * For serialization only.
     */
    private static final long serialVersionUID = 1880834186820654343L;
    /** The molecule the fragment is joined to. */
    private Molecule molecule;
    /** The joined fragment. */
    private MoleculeGraph fragment;
    /** The joined fragment transformed to the good position. */
    private MoleculeGraph workingGraph = null;
    /** Molecule atoms that are candidates for a join. */
    private Vector candidateAtoms = new Vector();
    /** Molecule bonds that are not part of the fragment. */
    private Vector candidateBonds = new Vector();
    /** Pairs of atoms to be merged: either one pair or two pairs. */
    private MolAtom[] joinAtoms;
    /** Pairs of atoms which come into close contact after the fragment is
     * transformed. */
    private MolAtom[] newAtoms;
    /** Bonds that lie near the atoms to be joined. */
    private MolBond[] newBonds;
    /** How much coordinates of atoms on the same position can differ. */
    private double tolerance;
    /** Rotation angles necessary for the in-plane rotation (on a plane
     * perpendicular to the expanded Z axis). */
    private double rotationAngle = 0.0;
    /** Rotation angles necessary for the out-of-plane rotation (on the plane of
     * the expanded Z axis). */
    private double dihedralAngle = 0.0;
    /** An axis of rotation perpendicular to the expanded Z axis
     * (Px in formulas). */
    private double axisX = 0.0;
    /** An axis of rotation perpendicular to the expanded Z axis
     * (Py in formulas). */
    private double axisY = 1.0;

    private final static int SIDE_COUNT = 2; // Two sides for each join
    private final static int ATTACH_LIMIT = 3;

    /**
     * Constructs an object to encapsulate the information regarding matching
     * join points and overlapping segments in the fragment to be joined and the
     * existing molecule. After merging the to be joined atom positions, all the
     * coordinates of the fragment will be transformed using the specified
     * <code>transform</code> (already in the constructor!).
     * 
     * @param molecule_
     *        the molecule to be joined
     * @param fragment_
     *        the fragment to be joined to the molecule
     * @param precision_
     *        for location equality
     * @param tolerance_
     *        for location equality of rings
     * @param joinAtom_
     *        an atom to be used as the join atom, or <code>null</code>
     * @param transform_
     *        the fragment is transformed using this transform
     */
    public MolJoin(Molecule molecule_, MoleculeGraph fragment_, double precision_,
            double tolerance_, MolAtom joinAtom_, CTransform3D transform_) {

        Vector newAtoms_ = new Vector();

        molecule = molecule_;
        fragment = fragment_;
        tolerance = tolerance_;

        // Collect candidate atoms in fragment and molecule near enough to merge
        initCandidates(precision_, joinAtom_, transform_);

        // Without a join pair the fragment itself serves as workingGraph, and every molecule atom
        // and bond becomes a candidate again. Sgroup atoms that cannot take this fragment are
        // dropped, walking backwards because of the removal.
        if (joinAtoms == null) { // Try to join atoms to shared bonds
            workingGraph = fragment_;
            candidateAtoms = molecule_.getGraphUnion().getNodeVector();
            candidateBonds = molecule_.getGraphUnion().getEdgeVector();

            for (int i = candidateAtoms.size() - 1; i >= 0; i--) {
                if (!canJoinTo((MolAtom)candidateAtoms.elementAt(i), fragment_))
                    candidateAtoms.removeElementAt(i);
            }
        }
        else { // joinAtoms != null, i.e. there is a matching pair of atoms
            MolAtom frag2, mol2, frag3ForPlane, mol3ForPlane;
            frag2 = joinAtoms[0];
            mol2 = joinAtoms[1];

            // Out of plane rotation if there are at least 2 points in common
            // between the mol and the fragment.
            if (joinAtoms.length == 4) {
                frag3ForPlane = joinAtoms[2];
                mol3ForPlane = joinAtoms[3];

                DPoint3 frag2loc = frag2.getLocation();
                DPoint3 frag3loc = frag3ForPlane.getLocation();
                DPoint3 mol2loc = mol2.getLocation();
                DPoint3 mol3loc = mol3ForPlane.getLocation();
                // The four locations are put in the transformed frame, so the angles below are
                // measured as the atoms appear there.
                transform_.transform(frag2loc);
                transform_.transform(frag3loc);
                transform_.transform(mol2loc);
                transform_.transform(mol3loc);

                double v1x, v1y, v1z, v2x, v2y, v2z; // The two vectors to/from
                                                     // Frag2
                double len1yz2, len1xy, len1xyz, len2yz2, len2xy, len2xyz;

                v1x = frag2loc.x - frag3loc.x;
                v1y = frag2loc.y - frag3loc.y;
                v1z = frag2loc.z - frag3loc.z;
                len1yz2 = (v1x * v1x + v1y * v1y);
                len1xy = Math.sqrt(len1yz2);
                len1xyz = Math.sqrt(len1yz2 + v1z * v1z);

                v2x = mol2loc.x - mol3loc.x;
                v2y = mol2loc.y - mol3loc.y;
                v2z = mol2loc.z - mol3loc.z;
                len2yz2 = (v2x * v2x + v2y * v2y);
                len2xy = Math.sqrt(len2yz2);
                len2xyz = Math.sqrt(len2yz2 + v2z * v2z);

                // This is the cosine of the angle between the XY projections of the fragment bond
                // v1 and the molecule bond v2. With v1 = (1, 0) and v2 = (0, 2) it is 0 / (1 * 2)
                // = 0, so the angle is PI/2.
                rotationAngle = v1x * v2x + v1y * v2y;
                rotationAngle = rotationAngle / (len1xy * len2xy);

                // No need for angle > PI/2: reverse the second vector
                if (rotationAngle < 0.0) {
                    v2x = -v2x;
                    v2y = -v2y;
                    rotationAngle = -rotationAngle;
                }

                // Rounding can push the cosine just past 1, outside the domain of Math.acos.
                // Clamping here keeps the result from being NaN.
                if (rotationAngle >= 1.0) {
                    rotationAngle = 0.0;
                }
                else if (rotationAngle <= -1.0) {
                    rotationAngle = Math.PI;
                }
                else {
                    rotationAngle = Math.acos(rotationAngle);
                }

                // The test is the sign of the Z component of v1 x v2, and a positive value negates
                // the angle. With v1 = (1, 0) and v2 = (0, 2) that component is 2, so the angle
                // becomes -PI/2.
                if (v2x * v1y < v2y * v1x) { // negative turn
                    rotationAngle = -rotationAngle;
                }

                /*
                 * Calculate polar angle of the two bonds measured from the
                 * plane perpendicular to expanded Z.
                 */
                double angle1 = Math.atan2(frag2loc.z - frag3loc.z, len1xy);
                double angle2 = Math.atan2(mol2loc.z - mol3loc.z, len2xy);
                // This is the difference of the two bonds' elevations above the XY plane. A flat
                // fragment bond and a molecule bond rising at 30 degrees give PI/6.
                dihedralAngle = angle2 - angle1;

                // The tilt axis lies in the XY plane, perpendicular to v1's projection. With v1 =
                // (1, 0) the axis is (0, 1).
                axisX = -v1y / len1xy; // Normal of the first vector
                axisY = +v1x / len1xy;
            }
            // End of rotation
            newAtoms_ = transformFragment(transform_);

            // The join atoms need to be painted as well.
            for (int i = 0; i < joinAtoms.length; i++) {
                newAtoms_.addElement(joinAtoms[i]);
            }
        }

        // Collect the bonds near enough

        Vector newBonds_ = new Vector();
        // The first call tests workingGraph atoms against the candidate bonds. The second tests
        // the candidate atoms against workingGraph bonds. Atoms already paired in newAtoms_ are
        // skipped.
        CGraph cm = workingGraph.getGraphUnion();
        CGraph cf = fragment_.getGraphUnion();
        collectBondsNearAtoms(cm.getNodeVector(), candidateBonds, cf.getNodeVector(), candidateBonds,
                newBonds_, newAtoms_);
        collectBondsNearAtoms(candidateAtoms, cm.getEdgeVector(), candidateAtoms, cf.getEdgeVector(),
                newBonds_, newAtoms_);
        int size;
        // newBonds stays null when no bond was found, which getNewBonds reports.
        if ((size = newBonds_.size()) != 0) {
            newBonds = new MolBond[size];
            newBonds_.copyInto(newBonds);
        }
    }

    /** Sets the <code>joinAtoms</code> array to contain <code>m1, m2</code> or
     * <code>m1, m2, m3, m4</code>, depending on <code>m3 == null</code>. */
    private void setJoinAtoms(MolAtom m1, MolAtom m2, MolAtom m3, MolAtom m4) {
        // As initCandidates fills it, [0] and [2] are molecule atoms and [1] and [3] their
        // fragment twins.
        joinAtoms = new MolAtom[m3 == null ? 2 : 4];
        joinAtoms[0] = m1;
        joinAtoms[1] = m2;
        if (m3 != null) {
            joinAtoms[2] = m3;
            joinAtoms[3] = m4;
        }
    }

    /**
     * Merges the fragment and the molecule atom-by-atom in <code>jnDoc</code>.
     */
    private Vector mergeAtoms(SelectionMolecule jnDoc, MoleculeGraph molFrag) {
        Vector newAtnos = new Vector(); // The atoms new to the molecule after
                                        // the join
        Vector jnSel = new Vector();
        // Side 0 merges joinAtoms and side 1 merges newAtoms. In both, the even-index atom goes to
        // mergeAtom as atStay and the odd-index atom as other.
        for (int side = 0; side < SIDE_COUNT; side++) {
            MolAtom[] jnArray = (side == 0 ? joinAtoms : newAtoms);
            if (jnArray == null)
                continue;
            // The fragment atoms take the positions computed on workingGraph, matched by index.
            // This happens once, before any merge, and only when joinAtoms is set.
            if (side == 0) {
                MoleculeGraph fg = fragment.getGraphUnion();
                MoleculeGraph wg = workingGraph.getGraphUnion();
                for (int i = 0; i < fg.getAtomCount(); i++) {
                    MolAtom fgat = fg.getAtom(i);
                    fgat.setLocation(wg.getAtom(i).getLocation());
                }
            }

            // Special case: fuse bond group attach point to molecule atom
            // as a new bond

            if (fragment.getAtomCount() == 2 && fragment.getBondCount() == 1
                    && jnDoc.getAtomCount() == 2 && jnDoc.getBondCount() == 1 && jnArray.length == 4
                    && jnArray[1].getAtno() == 0 && jnArray[3].getAtno() == 0) {

                MolBond fragBond = fragment.getBond(0);
                MolBond bondProps = fragBond;
                MolBond newBond = new MolBond(jnArray[0], jnArray[2], bondProps.getFlags());
                jnDoc.removeAll();
                int i = molecule.indexOf(newBond);
                if (i < 0)
                    molecule.add(newBond);
                else
                    molecule.setEdge(i, newBond);
                newAtnos.addElement(newBond.getNode1());
                newAtnos.addElement(newBond.getNode2());
                ungroupSgroupOfBond(newBond, molecule);
                jnDoc.add(newBond.getNode1());
                jnDoc.add(newBond.getNode2());
                jnDoc.add(newBond);
                continue;
            }

            // Special case: fuse bond group attach point to molecule atom as a
            // new atom, if the other fragment atom is not in the molecule

            if (fragment.getAtomCount() == 2 && fragment.getBondCount() == 1
                    && jnDoc.getAtomCount() == 2 && jnDoc.getBondCount() == 1 && jnArray.length == 2
                    && jnArray[0].getAttach() != 0 && jnArray[1].getAtno() == 0
                    && !molecule.contains(fragment.getBond(0).getOtherAtom(jnArray[1]))) {

                MolBond fragBond = fragment.getBond(0);
                MolBond bondProps = fragBond;
                MolAtom fragAtom = fragment.getBond(0).getOtherAtom(jnArray[1]);
                fragment.removeEdge(fragBond);
                jnDoc.removeAll();

                MolBond newBond = new MolBond(jnArray[0], fragAtom, bondProps.getFlags());
                molecule.add(fragAtom);
                molecule.add(newBond);
                continue;
            }

            // For each pair, the atom that is not kept leaves jnDoc. Bonds of the kept atom whose
            // other end is in jnDoc are added, so the selection still holds the bonds among its
            // atoms.
            for (int j = 0; j < jnArray.length; j += 2) {
                MolAtom atFrag = jnArray[j];
                MolAtom atMol = jnArray[j + 1];
                MolAtom merged = mergeAtom(atFrag, atMol, molFrag);
                if (atFrag != atMol) {
                    jnDoc.removeNode(merged == atFrag ? atMol : atFrag);
                    if (!jnDoc.contains(merged))
                        jnDoc.add(merged);

                    // Replace the bonds in the doc.
                    for (int k = 0; k < merged.getBondCount(); k++) {
                        CEdge edge = merged.getBond(k);
                        if (!jnDoc.contains(edge) && jnDoc.contains(edge.getOtherNode(merged)))
                            jnDoc.add(edge);
                    }
                }
                newAtnos.addElement(merged);
                ungroupSgroupOfAtom(merged, molecule);
            }
        }
        return newAtnos;
    }

    /**
     * Copies the properties of <code>smolAtom</code> onto <code>atom</code>,
     * which remains after the merge.
     */
    private static void copyAtomProperties(MolAtom atom, MolAtom smolAtom) {
        if (smolAtom == null || smolAtom == atom)
            return;
        int prevAtno = atom.getAtno();
        int atno = smolAtom.getAtno();
        int smolMap = smolAtom.getAtomMap();
        boolean map = (smolMap == 0 || atom.isMappable());
        boolean canBlowUpAtom = atno == 0 && smolAtom.getEdgeCount() == 0;
        int doCharge = smolAtom.getCharge();
        int doRadical = smolAtom.getRadical();
        // Each flag marks an unbonded atno-0 atom that carries exactly one thing: only a charge,
        // only query properties, or only a valence. For those the target keeps its radical.
        // Otherwise it takes smolAtom's radical, zero included.
        boolean canBlowUpAtom1 = canBlowUpAtom && !smolAtom.hasQProps()
                && smolAtom.getValenceProp() == 0 && doRadical == 0 && doCharge != 0;
        boolean canBlowUpAtom2 = canBlowUpAtom && smolAtom.hasQProps()
                && smolAtom.getValenceProp() == 0 && doRadical == 0 && doCharge == 0;
        boolean canBlowUpAtom3 = canBlowUpAtom && !smolAtom.hasQProps()
                && smolAtom.getValenceProp() != 0 && doRadical == 0 && doCharge == 0;
        // Location and implicit H count are set before the early return, so the two R-group atom
        // types get them too.
        atom.setLocation(smolAtom.getLocation());
        atom.setImplicitHcount(0);

        // Special case of the two atomtype R groups
        if (atno == 209 || atno == 210) {
            if (map)
                atom.setAtomMap(smolMap);
            return;
        }

        if (map && atom.getAtomMap() == 0)
            atom.setAtomMap(smolMap);
        String molquerystr = atom.getQuerystr();
        String smolquerystr = smolAtom.getQuerystr();
        // An unbonded atno-112 atom with a query string is handled as atno 0 from here on. The
        // target therefore keeps its element and may receive the query string below.
        if (atno == 112 && smolquerystr != null && smolAtom.getBondCount() == 0)
            atno = 0;
        if (molquerystr != null)
            molquerystr = atom.getQuerystr();

        if (smolquerystr != null)
            smolquerystr = smolAtom.getQuerystr();
        // Only flag bit 8 is merged. It is the OR of both atoms, cleared when both have a nonzero
        // atno and neither is a query.
        int flags = (atom.getFlags() | smolAtom.getFlags()) & 8;
        if (prevAtno != 0 && atno != 0 && !atom.isQuery() && !smolAtom.isQuery())
            flags = 0;
        // Charges add: a +1 target joined with a -1 atom gives 0. When smolAtom's atno is 115,
        // only smolAtom's charge is kept.
        atom.setCharge(doCharge + (atno == 115 ? 0 : atom.getCharge()));
        if (!canBlowUpAtom1 && !canBlowUpAtom2 && !canBlowUpAtom3)
            atom.setRadical(doRadical);
        atom.setFlags(flags, 8);
        mergeQueryProperties(atom, smolAtom);

        String aliasstr = smolAtom.getAliasstr();
        if (aliasstr != null && aliasstr.length() != 0)
            atom.setAliasstr(aliasstr);
        if (atom.getAttach() == 0)
            atom.setAttach(smolAtom.getAttach());
        // Element, R-group, mass number and list come over only from an atom with nonzero atno; an
        // atno-0 atom leaves the target's own.
        if (atno != 0) {
            atom.setAtno(atno);
            atom.setRgroup(smolAtom.getRgroup());
            atom.setMassno(smolAtom.getMassno());
            atom.setList(smolAtom.getList());
        }
        if (atno == 0 && smolAtom.getCharge() == 0 && !smolAtom.hasQProps()
                && smolAtom.getBondCount() == 0 && molquerystr == null && smolquerystr != null)
            atom.setQuerystr(smolquerystr);

        // If both atoms are in the same stereo group, the stereo group is
        // reset, otherwise the one of smolAtom is taken.

        int stereoGroupType = smolAtom.getStereoGroupType();
        // Stereo groups are looked at only for an atno-0 atom. A shared group is reset to type 0,
        // number 1.
        if (atno == 0 && stereoGroupType != 0) {
            int stereoGroupNumber = smolAtom.getStereoGroupNumber();
            if (atom.getStereoGroupType() == stereoGroupType
                    && atom.getStereoGroupNumber() == stereoGroupNumber) {
                atom.setStereoGroupType(0);
                atom.setStereoGroupNumber(1);
            }
            else {
                atom.setStereoGroupType(stereoGroupType);
                atom.setStereoGroupNumber(stereoGroupNumber);
            }
        }
    }

    /**
     * Merges the query properties of <code>particle</code> into those of
     * <code>mainParticle</code>.
     */
    private static void mergeQueryProperties(MolAtom mainParticle, MolAtom particle) {
        int[] array = new int[1];
        int bCount = particle.getEdgeCount();
        // shBonds and nssShBonds are halves of two twicesumbonds counts, and their difference is
        // the lower bound for "H". With shBonds 1 and nssShBonds 2, "H" ranges 1..3. From
        // nssShBonds 4 upward the upper bound equals hCount.
        int shBonds = particle.twicesumbonds(false, false) / 2;
        int nssShBonds = particle.twicesumbonds(true, false) / 2;
        int hCount = nssShBonds - shBonds;
        int newH = mergeQProp(false, hCount, nssShBonds < 4 ? 4 - shBonds : hCount,
                particle.getQPropAsInt("H"), mainParticle.getQPropAsInt("H"), 0);
        // The valence lower bound is shBonds plus the new "H", or nssShBonds when "H" is unset.
        // The upper bound is 8.
        int newValC = newH >= 0 ? (shBonds + newH) : nssShBonds;
        mainParticle.setQProp("H", newH);
        mainParticle.setValenceProp(mergeQProp(false, newValC, 8, particle.getValenceProp(),
                mainParticle.getValenceProp(), 0));

        // "X" ranges from the bond count up to the element's maxAbsOxStateOf, or up to 4 when that
        // is 0.
        int toBeRepresented = MolAtom.maxAbsOxStateOf(mainParticle.getAtno());
        mainParticle.setQProp("X", mergeQProp(false, bCount, toBeRepresented == 0 ? 4 : toBeRepresented,
                particle.getQPropAsInt("X"), mainParticle.getQPropAsInt("X"), 0));

        // Particle's ring size is read only when the main atom's "R" or "r" is 255 or more.
        // Otherwise isQueryRing holds: "R" runs 0..6 with 256 at the ends and "r" runs 3..30.
        // Without it "R" runs 1..6 and "r" runs 3..sRingSize.
        int sRingSize = mainParticle.getQPropAsInt("R") < 255 && mainParticle.getQPropAsInt("r") < 255
                ? Integer.MAX_VALUE : particle.sringsize();
        boolean isQueryRing = (sRingSize == Integer.MAX_VALUE);

        mainParticle.setQProp("R", mergeQProp(isQueryRing, isQueryRing ? 0 : 1, 6,
                particle.getQPropAsInt("R"), mainParticle.getQPropAsInt("R"), 0));

        mainParticle.setQProp("r", mergeQProp(false, 3, isQueryRing ? 30 : sRingSize,
                particle.getQPropAsInt("r"), mainParticle.getQPropAsInt("r"), 1));

        mainParticle.setQProp("rb", mergeQProp(false, -2, 4, particle.getQPropAsInt("rb"),
                mainParticle.getQPropAsInt("rb"), 3));
        mainParticle.setQProp("s", mergeQProp(false, -2, 6, particle.getQPropAsInt("s"),
                mainParticle.getQPropAsInt("s"), 2));

        mainParticle.setQProp("D", mergeQProp(false, 0, 6, particle.getQPropAsInt("D"),
                mainParticle.getQPropAsInt("D"), 0));

        mainParticle.setQProp("h", mergeQProp(false, 0, 4, particle.getQPropAsInt("h"),
                mainParticle.getQPropAsInt("h"), 0));

        int atno = mainParticle.getAtno();
        int mainAromaticity = mainParticle.getQueryAromaticity();
        int particleAromaticity = particle.getQueryAromaticity();
        // An unset main aromaticity takes particle's. An atno-0 particle with value 1 advances the
        // main value 1 to 2, 2 to 3, and any other value to 0.
        if (mainAromaticity == 0)
            mainParticle.setQueryAromaticity(particleAromaticity);
        else if (particle.getAtno() == 0 && particleAromaticity == 1)
            mainParticle.setQueryAromaticity((mainAromaticity == 1 ? 2
                    : (mainAromaticity == 2 ? 3 : 0)));

        int unaturatedFlag = particle.getQPropAsInt("u");
        // A set "u" on particle toggles the main atom: unset takes particle's value, and set
        // becomes -1.
        if (unaturatedFlag != -1) {
            mainParticle.setQProp("u", mainParticle.getQPropAsInt("u") == -1 ? unaturatedFlag : -1);
        }
    }

    /**
     * Combines the query property value <code>added</code> with
     * <code>current</code> within the range <code>min..max</code>. The value
     * 255 steps the property down, 257 steps it up and 256 is kept.
     */
    private static int mergeQProp(boolean any, int min, int max, int added, int current, int mode) {
        // The step codes cycle rather than saturate. In modes 0 and 1, stepping down from unset
        // goes to max, counts down to min, then to lowValue. For "D" (min 0, max 6) that runs -1,
        // 6, 5, ..., 0, -1. When any is true, both ends of the cycle give 256, the kept value,
        // instead of -1 or min.
        int lowValue = any ? 256 : -1;
        int highValue = any ? 256 : min;
        if (added == 255) {
            // For "s" (min -2, max 6), mode 2 steps down through -1, 6, 5, ..., 1, 0, -2, -1, so
            // -2 sits between 0 and unset.
            if (mode == 2) {
                return current == -1 ? max : current == 0 ? -2 : current == min ? -1
                        : current <= min ? max : current - 1;
            }
            // Mode 3 is mode 2 with 1 skipped. For "rb" (min -2, max 4), stepping down runs -1, 4,
            // 3, 2, 0, -2, -1.
            if (mode == 3) {
                return current == -1 ? max : current == 0 ? -2 : current == 2 ? 0
                        : current == min ? -1 : current <= min ? max : current - 1;
            }
            return current > max ? -1 : current < 0 ? max : current <= min ? lowValue : current - 1;
        }
        if (added == 257) {
            // Stepping up walks the same cycles backwards. For "s" it runs -1, -2, 0, 1, ..., 6,
            // -1.
            if (mode == 2) {
                return current == -1 ? min : current == -2 ? 0 : current == max ? -1
                        : current >= max ? min : current + 1;
            }
            // For "rb" stepping up runs -1, -2, 0, 2, 3, 4, -1, again skipping 1.
            if (mode == 3) {
                return current == -1 ? min : current == -2 ? 0 : current == 0 ? 2
                        : current == max ? -1 : current >= max ? min : current + 1;
            }
            return current < 0 ? highValue : current == max ? -1 : current > max ? min : current + 1;
        }
        if (added == 256) {
            return 256;
        }
        // In mode 0 a plain value is added, an unset (negative) current counts as 0, and the sum
        // is capped at max: current 3, added 5, max 6 gives 6. Mode 1 keeps the larger of the two.
        // Modes 2 and 3 keep current. A negative added value other than the codes leaves current
        // unchanged.
        if (added >= 0) {
            if (mode == 0) {
                if (current < 0) {
                    current = 0;
                }
                if ((current += added) > max) {
                    current = max;
                }
            }
            else if (mode == 1 && (current < 0 || current < added)) {
                current = added;
            }
        }
        return current;
    }

    /**
     * Returns the joined atoms. If they are merging, only one of the returned
     * atoms remains in the molecule.
     * 
     * @return null if there is no join atom
     */
    public MolAtom[] getJoinAtoms() {
        return joinAtoms;
    }

    /**
     * Returns the bonds lying near the joined atoms. These are removed on
     * join.
     * 
     * @return null if there are no such bonds
     */
    public MolBond[] getNewBonds() {
        return newBonds;
    }

    /**
     * Finds the join atoms in the molecule and the fragment, or uses
     * <code>join2</code> if it is not <code>null</code>.
     */
    private void initCandidates(double precision, MolAtom join2, CTransform3D transform) {
        // m1 is the molecule atom, m2 is the fragment atom
        MolAtom m1 = null, m2 = null;
        // distance is in/out: nearestAtom stores the distance it found. Each later molecule atom
        // must therefore be at least as close as the last match, and the last accepted atom ends
        // up in m1 and m2.
        double[] distance = { precision };
        MoleculeGraph mg = molecule.getGraphUnion(), fg = fragment.getGraphUnion();
        int mgn = mg.getAtomCount();
        // When either side has one atom or none, label hits are accepted even beyond precision.
        boolean singleTerminalPoint = mgn <= 1 || fg.getAtomCount() <= 1;
        DPoint3 ploc = new DPoint3(), ploc2 = new DPoint3();
        MolAtom p1, p2;

        // Atoms of the molecule are put in the (candidateAtoms) vector that
        // need closer inspection.
        for (int i = 0; i < mgn; i++) {
            p1 = mg.getAtom(i);
            p1.getLocation(ploc);
            transform.transform(ploc);
            if (!fragment.contains(p1)) {
                p2 = nearestAtom(fragment.getAtomArray(), ploc.x, ploc.y, distance,
                        singleTerminalPoint, transform);
                if (p2 != null && !canAttach(p1, p2))
                    p2 = null;

                // A label hit can report a distance above precision. Capping it keeps the limit
                // from ever growing past precision.
                if (distance[0] > precision) {
                    distance[0] = precision;
                }

                if (p2 == null) { // For the single point join, when above a
                                  // label
                    if (singleTerminalPoint) {
                        for (int i1 = 0; i1 < fg.getAtomCount(); i1++) {
                            p2 = fg.getAtom(i1);
                            p2.getLocation(ploc2);
                            transform.transform(ploc2);
                            if (canAttach(p1, p2) && p1.insideLabel(ploc2.x, ploc2.y)) {
                                break;
                            }
                            p2 = null;
                        }
                    }
                }
                if (p2 != null) {
                    m1 = p1;
                    m2 = p2;
                }
                candidateAtoms.addElement(p1);
            }
        }

        // Likewise for the bonds
        for (int i = 0; i < mg.getBondCount(); i++) {
            MolBond mb = mg.getBond(i);
            if (!fragment.contains(mb)) {
                candidateBonds.addElement(mb);
            }
        }

        // Now determine whether a joinatom has been found...
        if (join2 != null) m1 = m2 = join2;
        MolAtom m3 = null, m4 = null;

        // The second pair is taken from fragment ligands of m2 that lie near a molecule candidate.
        // distance shrinks on each hit, so the closest one wins. m1 and m3 are molecule atoms; m2
        // and m4 are their fragment twins.
        if (m1 != null) { // M + one of its ligands are joined?
            distance[0] = precision;
            ploc2 = new DPoint3();

            for (int i = 0; i < m2.getEdgeCount(); i++) {
                p1 = (MolAtom)m2.getLigand(i);
                p1.getLocation(ploc2);
                transform.transform(ploc2);
                if (fragment.contains(p1) && !(p1 instanceof SgroupAtom)) {
                	for (Enumeration enu = candidateAtoms.elements(); enu.hasMoreElements();) {
                        p2 = (MolAtom) enu.nextElement();
                        if (!canJoinTo(p2, fragment))
                            continue;
                        if (p2 == m1 || p2 == m2 || p2 == p1)
                            continue;
                        if (isCloserAtom(p2, ploc2.x, ploc2.y, distance, transform)
                                || (singleTerminalPoint && p2.insideLabel(ploc2.x, ploc2.y))) {
                            m3 = p2;
                            m4 = p1;
                        }
                    }
                }
            }
            // Returning here skips the bond fallback even when no second pair was found.
            setJoinAtoms(m1, m2, m3, m4);
            return;
        }

        // If no join point is found, try joining a fragment atom to a bond
        // of the molecule.

        MolBond mb;
        MolAtom omg, ofg;
        Vector pair = new Vector();

        for (int i = 0; i < mg.getBondCount(); i++) {
            mb = mg.getBond(i);
            omg = mb.getAtom1();
            ofg = mb.getAtom2();
            if (canJoinTo(omg, fragment) && canJoinTo(ofg, fragment) && !fragment.contains(omg)
                    && !fragment.contains(ofg)) {
                pair.addElement(mb);
            }
        }
        m3 = null;
        MolBond nearBond = null;
        distance[0] = precision;
        ploc2 = new DPoint3();

        // Each fragment atom is tested against the bonds while distance keeps shrinking, so the
        // fragment atom closest to any bond wins.
        for (int i = 0; i < fg.getAtomCount(); i++) {
            p1 = fg.getAtom(i);
            p1.getLocation(ploc2);
            transform.transform(ploc2);
            MolBond[] bondarray = new MolBond[pair.size()];
            pair.copyInto(bondarray);
            mb = nearestBondWithin(bondarray, ploc2.x, ploc2.y, distance, transform);
            if (mb != null) {
                m3 = p1;
                nearBond = mb;
            }
        }
        if (m3 != null) {
            MolAtom omg1 = nearBond.getAtom1(), omg2 = nearBond.getAtom2();
            DPoint3 loc4 = omg1.getLocation(), loc5 = omg2.getLocation();
            DPoint3 loc6 = m3.getLocation();
            transform.transform(loc4);
            transform.transform(loc5);
            transform.transform(loc6);
            // Squared lengths are enough to pick the nearer end. Ends at (0, 0) and (2, 0) with
            // the fragment atom at (0.5, 0.3) give 0.34 and 2.34, so omg1 is chosen.
            double x = loc4.x - loc6.x, y = loc4.y - loc6.y;
            double len4 = x * x + y * y;
            x = loc5.x - loc6.x;
            y = loc5.y - loc6.y;
            double len5 = x * x + y * y;
            // Join to the bond atom nearer to the fragment atom.
            setJoinAtoms(len4 < len5 ? omg1 : omg2, m3, null, null);
        }
    }

    /**
     * Moves and (if there is a join-atom pair) rotates <code>fragment</code> to
     * match join points with the molecule. Returns a <code>Vector</code> of atom
     * pairs with every two atoms having the same location more or less.
     */
    private Vector transformFragment(CTransform3D transform) {
        double tol2 = tolerance * tolerance;
        // Molecule join atoms leave candidateAtoms so the snapping loop cannot pair them again.
        // With two pairs, the molecule bond between them also leaves candidateBonds when the
        // fragment contains a bond between their twins.
        if (joinAtoms != null) {
            candidateAtoms.removeElement(joinAtoms[0]);
            if (joinAtoms.length == 4) { // Out of plane rotation
                candidateAtoms.removeElement(joinAtoms[2]);
                if (fragment.contains(new MolBond(joinAtoms[1], joinAtoms[3]))) {
                    candidateBonds.removeElement(new MolBond(joinAtoms[0], joinAtoms[2]));
                }
            }
        }

        DPoint3 translation = new DPoint3();
        double[] dist = new double[1];
        Vector closeAtoms = new Vector();
        // The fragment's own atoms keep their coordinates here; mergeAtoms copies the clone's
        // positions back later.
        workingGraph = (MoleculeGraph)fragment.clone();
        // A bond fragment is never rotated; its atoms only get their twins' positions and the
        // snapping below. This branch reads joinAtoms[0] and [1], and the constructor calls this
        // method only when joinAtoms is set.
        if (!fragment.isBond()) { // Complete rotation
            // The factors are multiplied in this order: move to joinAtoms[0], undo transform,
            // rotate about the transformed origin, apply transform, move by minus joinAtoms[1].
            // The rotation sits between transform and its inverse because its angles were measured
            // on transformed coordinates.
            CTransform3D finalTransform = new CTransform3D();
            finalTransform.setTranslation(joinAtoms[0].getX(),
                    joinAtoms[0].getY(), joinAtoms[0].getZ());

            DPoint3 cpos = new DPoint3(0, 0, 0);
            CTransform3D transtmp = new CTransform3D(transform);
            transtmp.invert();
            finalTransform.mul(transtmp);

            // Rotation to be applied relative to the center position
            CTransform3D rotation = new CTransform3D();

            transform.transform(cpos);
            rotation.setRotation(axisX, axisY, 0.0, dihedralAngle);
            CTransform3D transtmp2 = new CTransform3D();
            transtmp2.setRotation(0, 0, 1, rotationAngle);
            rotation.mul(transtmp2);
            rotation.setRotationCenter(cpos);
            // Rotate around center and displace with mol
            finalTransform.mul(rotation);
            finalTransform.mul(transform);
            transtmp.setIdentity();
            transtmp.setTranslation(-joinAtoms[1].getX(), -joinAtoms[1].getY(), -joinAtoms[1].getZ());
            finalTransform.mul(transtmp);
            workingGraph.transform(finalTransform);
        }
        MoleculeGraph wcg = workingGraph.getGraphUnion();
        MoleculeGraph fcg = fragment.getGraphUnion();
        MolAtom a1, fa1;
        DPoint3 loc;
        // Clone and fragment atoms are paired by index, so the clone must keep the fragment's atom
        // order. Sgroup atoms are neither moved nor snapped.
        for (int i = 0; i < wcg.getAtomCount(); i++) {
            a1 = wcg.getAtom(i);
            fa1 = fcg.getAtom(i);
            if (!(fa1 instanceof SgroupAtom)) {
                // Join atoms of the fragment take the position of their twins
                if (joinAtoms != null) {
                    if (fa1 == joinAtoms[1]) {
                        loc = joinAtoms[0].getLocation();
                        a1.setLocation(loc);
                    }
                    else if (joinAtoms.length == 4 && fa1 == joinAtoms[3]) {
                        loc = joinAtoms[2].getLocation();
                        a1.setLocation(loc);
                    }
                }
                // A fragment atom that is also a molecule join atom is not snapped. This happens
                // when join2 forced both sides of a pair to one atom.
                if (joinAtoms == null
                        || joinAtoms[0] != fa1 && (joinAtoms.length < 4 || joinAtoms[2] != fa1))
                    for (int j = candidateAtoms.size() - 1; j >= 0; j--) {
                        MolAtom ca = (MolAtom)candidateAtoms.elementAt(j);
                        if (ca == fa1) {
                            candidateAtoms.removeElementAt(j);
                            continue;
                        }
                        ca = ((MolAtom)candidateAtoms.elementAt(j));
                        // Move all identical points
                        translation.x = a1.getX() - ca.getX();
                        translation.y = a1.getY() - ca.getY();
                        translation.z = a1.getZ() - ca.getZ();
                        dist[0] = translation.x * translation.x + translation.y * translation.y
                                + translation.z * translation.z;
                        if (dist[0] < tol2) {
                            a1.setLocation(ca.getLocation());
                            // closeAtoms holds pairs, molecule atom first and fragment atom
                            // second. mergeAtoms and paint read it in steps of two.
                            closeAtoms.addElement(ca);
                            closeAtoms.addElement(fa1);
                            candidateAtoms.removeElementAt(j);
                        }
                    }
            }
        }

        int size;
        // newAtoms stays null when nothing snapped, which mergeAtoms and paint treat as an empty
        // second side.
        if ((size = closeAtoms.size()) != 0) {
            newAtoms = new MolAtom[size];
            closeAtoms.copyInto(newAtoms);
        }
        return closeAtoms;
    }

    /**
     * Collects the <code>bonds</code> which are near to <code>atoms</code>
     * within the tolerance.
     */
    private void collectBondsNearAtoms(Vector atoms, Vector fbonds, Vector bondatoms,
            Vector bondatomsB, Vector abonds, Vector aatoms) {
        double[] distance = new double[1];
        DPoint3 position = new DPoint3();

        // atoms and bondatoms are read at the same index, as are fbonds and bondatomsB, so each
        // pair of vectors must line up. The limit is reset for each bond, which makes tolerance a
        // plain threshold rather than a nearest search.
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a1 = (MolAtom)atoms.elementAt(i);
            MolAtom bondatom = (MolAtom)bondatoms.elementAt(i);
            a1.getLocation(position);

            // Skip atoms already in contact.
            if (aatoms.contains(bondatom))
                continue;

            for (int i1 = 0; i1 < fbonds.size(); i1++) {
                MolBond mb = (MolBond)bondatomsB.elementAt(i1);
                // A bond ending at the tested atom is not counted as near it.
                if (mb.getNode1() == bondatom || mb.getNode2() == bondatom)
                    continue;
                distance[0] = tolerance;
                MolBond mb2 = (MolBond)fbonds.elementAt(i1);
                boolean t = isBondNearPoint3D(mb2.getAtom1(), mb2.getAtom2(), position.x,
                        position.y, position.z, distance, 1.0);

                if (!t || abonds.contains(mb))
                    continue;

                // Skip bonds whose atoms and the tested atom all belong to the
                // fragment.
                MolBond fmb = mb;
                if (fragment.contains(fmb.getNode1()) && fragment.contains(fmb.getNode2())
                        && fragment.contains(bondatom))
                    continue;
                abonds.addElement(fmb);
            }
        }
    }

    // ================================Drawing=================================
    /**
     * Paints marks for the join atoms and bonds with
     * <code>MolPainter</code> using the <code>g</code> Graphics object.
     * 
     * @param mp
     *        the painter to be used
     * @param mols
     *        the joined molecule
     * @param jnmols
     *        the fragment (at least its graph) to be joined
     * @param precision
     *        size of the rings
     * @param g
     *        painter surface
     */
    public void paint(MolPainter mp, MoleculeGraph mols, MoleculeGraph jnmols, double precision,
            Graphics g) {
        g.setColor(mp.getCommon().getHighlightColor());

        // Paint join points
        MolAtom mol1, mol2;
        int count3 = 0, allcount = 0;
        if (joinAtoms != null)
            allcount = count3 = joinAtoms.length;
        if (newAtoms != null)
            allcount += newAtoms.length;
        // Join pairs are ringed at precision and close-contact pairs at tolerance. i walks both
        // arrays as one sequence in steps of two.
        for (int i = 0; i < allcount; i += 2) {
            double precision1;
            if (i < count3) {
                mol1 = joinAtoms[i];
                mol2 = joinAtoms[i + 1];
                precision1 = precision;
            }
            else {
                mol1 = newAtoms[i - count3];
                mol2 = newAtoms[i + 1 - count3];
                precision1 = tolerance;
            }
            DPoint3 loc1 = mol1.getLocation(), loc2 = mol2.getLocation();
            mp.ringAround(loc1, loc2, precision1, g);
            mp.calcGP(loc1);
            mp.calcGP(loc2);
            g.drawLine((int)loc1.x, (int)loc1.y, (int)loc2.x, (int)loc2.y);
        }
        g.setColor(mp.getCommon().getHighlightColor());

        int bondsCount = (newBonds != null ? newBonds.length : 0);
        MolAtom fa;

        mp.recalcScreenCoords(mols);
        // A lone fragment atom with atno 200 or more, or with a query property, gets no bond
        // marks.
        if (fragment.isAtom()) {
            fa = fragment.getAtom(0);
            if (fa.getAtno() >= 200 || fa.isQProp()) // Rs
                bondsCount = 0;
        }
        MolPainterCommon common = mp.getCommon();
        AtomLabeller labeller = new AtomLabeller(common);
        labeller.prepareGraph(mols);

        LinePainter dm = new LinePainter(common, mp.getLineThickness(), mp
                .getLineThicknessAsInt());

        for (int i = 0; i < bondsCount; i++) {
            MolBond b = newBonds[i];
            mp.bondLine(g, dm, mols, b, 3/* Custom mode */, labeller, mols.getDim(), mols
                    .getDocument());
        }
    }

    // =========== --- reverse cleanup methods (no import/export) ==============
    /**
     * Ungroups the sgroup containing an end of <code>newBond</code>, if
     * needed.
     */
    static void ungroupSgroupOfBond(MolBond newBond, Molecule molecule) {
        MolAtom a1 = newBond.getAtom1(), a2 = newBond.getAtom2();
        Sgroup sg1 = molecule.findSgroupContaining(a1);
        Sgroup sg2 = molecule.findSgroupContaining(a2);
        if (sg1 != null || sg2 != null) {
            // A sgroup shared by both ends is ungrouped. Otherwise an end's sgroup is ungrouped
            // only when that end is not an attachment point, and the first end is checked first.
            if (sg1 == sg2 || (sg1 != null && a1.getAttach() == 0))
                molecule.ungroupSgroup(sg1);
            else if (sg2 != null && a2.getAttach() == 0)
                molecule.ungroupSgroup(sg2);
        }
    }

    /**
     * Checks if atom belongs to any sgroups. If yes, the sgroup is deleted.
     */
    static void ungroupSgroupOfAtom(MolAtom atom, Molecule molecule) {
        Sgroup sg = molecule.findSgroupContaining(atom);
        if (sg != null)
            molecule.ungroupSgroup(sg);
    }

    // ========================= Utilites ======================================
    /**
     * Merges <code>atStay</code> and <code>other</code> and returns the atom
     * that remains. Properties of the disappearing atom are copied onto the
     * remaining one where needed.
     */
    private MolAtom mergeAtom(MolAtom atStay, MolAtom other, CGraph cg) {
        if (atStay == null || atStay == other)
            return atStay;

        int atno = other.getAtno();
        // An sgroup atom in other survives and takes atStay in. A bonded atom merged into an
        // sgroup atStay leaves atStay.
        if (other instanceof SgroupAtom) {
            molecule.mergeNodes(other, atStay);
            fragment.removeNode(atStay);
            replaceNodeInGraph(atStay, other, cg);
        }
        else if (atStay instanceof SgroupAtom && other.getBondCount() != 0) {
            molecule.mergeNodes(atStay, other);
            fragment.removeNode(other);
            replaceNodeInGraph(other, atStay, cg);
            other = atStay;
        }
        // Unbonded any, query or R atom: its properties go to atStay.
        else if ((atno == 0 || atno == 112 && other.getQuerystr() != null || atno >= 200
                && atno <= 210)
                && other.getBondCount() == 0) {
            copyAtomProperties(atStay, other);
            replaceNodeInGraph(other, atStay, cg);
            return atStay;
        }
        // R atom of the R group containing atStay
        else if (atno == 115 && fragment.isAtom() && molecule instanceof RgMolecule
                && ((RgMolecule)molecule).rgroupIdOf(atStay) == other.getRgroup()) {
            replaceNodeInGraph(other, atStay, cg);
            return atStay;
        }
        else {
            // In the general case other survives. An atno-0 other first takes atStay's properties.
            if (other.getAtno() == 0)
                copyAtomProperties(other, atStay);
            other.twicesumbonds(false, false);
            molecule.mergeNodes(other, atStay);
            fragment.removeNode(atStay);
            replaceNodeInGraph(atStay, other, cg);
        }

        // Remove self-loop bonds and bonds of the remaining atom that are no
        // longer among its edges.
        MoleculeGraph mg = molecule.getGraphUnion();
        CEdge mb;
        nextbond: for (int i = mg.getBondCount() - 1; i >= 0; i--) {
            mb = mg.getBond(i);
            boolean remove = false;
            if (mb.getNode1() == mb.getNode2()) {
                remove = true;
            }
            else if (mb.getNode1() == other || mb.getNode2() == other) {
                for (int l = 0; l < other.getEdgeCount(); l++) {
                    if (other.getEdge(l) == mb)
                        continue nextbond;
                }
                remove = true;
            }
            if (remove) {
                molecule.removeEdge(mb);
                fragment.removeEdge(mb);
            }
        }
        // Remove self-loop bonds from the fragment.
        MoleculeGraph fg = fragment.getGraphUnion();
        for (int i = fg.getBondCount() - 1; i >= 0; i--) {
            mb = fg.getBond(i);
            if (mb.getNode1() == mb.getNode2()) {
                fragment.removeEdge(mb);
            }
        }
        return other;
    }

    /**
     * Joins the fragment to the molecule. Fragment atoms replace their twins
     * in the molecule.
     * 
     * @param jnFrag
     *        the fragment to be joined
     * @param autoArom
     *        whether aromatization should be applied
     * @param selectAfterFusing
     *        not used
     * @return the selection of the merged atoms, or <code>null</code> if no
     *         atoms were merged
     */
    public SelectionMolecule join(MoleculeGraph jnFrag, boolean autoArom,
            boolean selectAfterFusing) {
        MDocument jnMolDoc = molecule.getDocument(), jnFragDoc = jnFrag.getDocument();
        SelectionMolecule jnDoc = new SelectionMolecule();

        // moveObjects dereferences the target's document whenever the source has one. When the
        // fragment has a document, jnDoc and the molecule therefore get one first.
        if (jnFragDoc != null) {
            if (jnMolDoc == null) jnMolDoc = new MDocument(molecule);
            new MSelectionDocument(jnDoc);
        }

        moveObjects(jnFrag, jnDoc);
        MoleculeGraph fragmentAtomTransform = findFragmentAtoms();

        // krekule aromatizes the molecule parts touching the join when the fragment is or becomes
        // aromatic and they are not. arrom aromatizes the fragment itself when only its clone
        // showed aromatic bonds. Fragments with at most two atoms or at most two bonds are not
        // tested on a clone.
        boolean krekule, arrom = false;
        Hashtable bondmap = new Hashtable();
        // Types are saved before any aromatize so that they can be restored after the dearomatize
        // below.
        saveBondTypes(fragmentAtomTransform, bondmap);
        saveBondTypes(jnFrag, bondmap);

        if (fragmentAtomTransform.getAtomCount() > 0 && autoArom) {
            if (hasAromaticBond(jnFrag)) {
                krekule = !hasAromaticBond(fragmentAtomTransform);
            }
            else if (jnFrag.getAtomCount() > 2 && jnFrag.getBondCount() > 2) {
                MoleculeGraph mgdarom = (MoleculeGraph) jnFrag.clone();
                mgdarom.aromatize();
                krekule = hasAromaticBond(mgdarom);
                arrom = krekule;
                if (krekule) krekule = !hasAromaticBond(fragmentAtomTransform);
            }
            else {
                krekule = false;
            }
        }
        else {
            krekule = false;
        }
        // Aromatize where needed.
        if (krekule) fragmentAtomTransform.aromatize();
        if (arrom) jnFrag.aromatize();

        Vector jnAtnos = mergeAtoms(jnDoc, fragmentAtomTransform);

        // No merged atoms and the fragment is already in the molecule.
        boolean fuseOnly = jnAtnos.size() == 0
                && (jnMolDoc != null ? jnMolDoc.contains(jnFragDoc) : molecule.contains(jnFrag));

        MoleculeGraph jnFragcg = jnFrag.getGraphUnion();
        int jnFragN = jnFragcg.getAtomCount(), jnFragM = jnFragcg.getBondCount();
        MoleculeGraph molmerge = molecule.getGraphUnion();
        int molmergeN = molmerge.getAtomCount(), molmergeM = molmerge.getBondCount();

        MoleculeGraph undoJnMolecule = null;
        // When only fusing, the undo graph is the fragment. Otherwise it is the molecule part
        // containing the first atom of fragmentAtomTransform.
        if (fuseOnly) {
            undoJnMolecule = jnFragcg;
        }
        else {
            moveObjects(jnDoc, molecule);
            if (fragmentAtomTransform.getAtomCount() > 0)
                undoJnMolecule = fragmentOf(molecule, fragmentAtomTransform.getAtom(0));
            else undoJnMolecule = jnFragcg;
        }
        // Delete the bonds lying near the join atoms
        MolBond[] drawnBonds = getNewBonds();
        if (drawnBonds != null) {
            for (int i = 0; i < drawnBonds.length; i++) {
                molecule.removeEdge(drawnBonds[i]);
                jnFrag.removeEdge(drawnBonds[i]);
                undoJnMolecule.removeEdge(drawnBonds[i]);
            }
            // Refetch.
            jnFragcg = jnFrag.getGraphUnion();
        }

        if (!fuseOnly) {
            // Collect the not merged atoms having ring query properties
            Vector lrqpSubst = new Vector();
            // Unmerged atoms with an "R" or "r" query property go to qpropCheck; merged atoms go
            // to valenceCheck.
            for (int i = jnFragcg.getNodeCount() - 1; i >= 0; i--) {
                MolAtom _p = jnFragcg.getAtom(i);
                if ((_p.getQProp("R") == null && _p.getQProp("r") == null)
                        || jnAtnos.contains(_p))
                    continue;
                lrqpSubst.addElement(_p);
            }

            if (krekule) {
                undoJnMolecule.dearomatize();
                // Saved types are restored only if aromatic bonds are left after dearomatize.
                if (hasAromaticBond(undoJnMolecule)) restoreBondTypes(undoJnMolecule, bondmap);
            }
            molecule.valenceCheck(jnAtnos);
            molecule.qpropCheck(lrqpSubst);
        }
        Vector allBondCache = jnFrag.getGraphUnion().getEdgeVector();
        for (int idx = 0; idx < allBondCache.size(); idx++) {
            if (((MolBond)allBondCache.get(idx)).getType() != 0) {
                molecule.setProperty("anyBondsFromCoords", null);
                break;
            }
        }
        molmerge = molecule.getGraphUnion();
        if (molmerge.getAtomCount() != molmergeN + jnFragN
                || molmerge.getBondCount() != molmergeM + jnFragM) jnFrag.removeAll();

        return jnAtnos.size() > 0 ? jnDoc : null;
    }

    /**
     * Checks if <code>atom</code> can attach to <code>atom2</code>.
     */
    private static boolean canAttach(MolAtom atom, MolAtom atom2) {
        // After the swap the sgroup atom, if there is one, is always in atom.
        if (atom2 instanceof SgroupAtom) { // Swap atom and atom2
            MolAtom x = atom;
            atom = atom2;
            atom2 = x;
        }
        if (atom instanceof SgroupAtom) {
            MolAtom[] spts = ((SgroupAtom)atom).getSgroup().getFreeLegalAttachAtoms();
            // The other atom's bond count must not exceed the free legal attach atoms: 2 free and
            // 3 bonds fail.
            return atom2.getBondCount() <= spts.length;
        }
        return true;
    }

    /**
     * Checks if <code>atom</code> can merge to any other atom of the
     * <code>molecule</code>.
     */
    private static boolean canJoinTo(MolAtom atom, MoleculeGraph molecule) {
        if (atom instanceof SgroupAtom) {
            // An sgroup atom takes only a one-bond fragment, and only while an attachment point is
            // free.
            return molecule.isBond() && hasFreeAttachPoints(atom);
        }
        return true;
    }

    /**
     * Returns <code>true</code> if <code>atom</code> is not a sgroup
     * attachpoint, or its sgroup still has free legal attach atoms.
     */
    static boolean hasFreeAttachPoints(MolAtom atom) {
        if (atom instanceof SgroupAtom) {
            return ((SgroupAtom)atom).getSgroup().getFreeLegalAttachAtoms().length != 0;
        }
        return true;
    }

    /**
     * Returns the atom nearest to the point specified or <code>null</code> if
     * there isnt any in the specified distance.
     * 
     * @param atomArray
     *        the array of atoms
     * @param x
     *        x coordinate of hit
     * @param y
     *        y coordinate of hit
     * @param distance_
     *        [in] the distance limit; [out] the distance of the found atom
     * @param preferLabel
     *        true if the nearest atom is also accepted when the point is
     *        inside its label
     * @param transform
     *        repositions coords of the MolAtoms from <code>atomArray</code> to
     *        a virtual position
     */
    private static MolAtom nearestAtom(MolAtom[] atomArray, double x, double y, double[] distance_,
            boolean preferLabel, CTransform3D transform) {
        double distance = Double.MAX_VALUE;
        MolAtom nearestPt = null;
        for (int i = 0; i < atomArray.length; i++) {
            MolAtom testPoint = atomArray[i];
            double d = distance2D(testPoint, x, y, transform);
            if (d < distance) {
                nearestPt = testPoint;
                distance = d;
            }
        }
        // A label hit ignores the limit, and distance_ then receives the real distance, which may
        // exceed it.
        if (distance <= distance_[0] || (preferLabel && nearestPt != null && nearestPt.insideLabel(x, y))) {
            distance_[0] = distance;
            return nearestPt;
        }
        return null;
    }

    /**
     * Returns the atom nearest to the point specified or <code>null</code> if
     * there isnt any in the specified distance.
     * 
     * @param atomArray
     *        the array of atoms
     * @param x
     *        x coordinate of hit
     * @param y
     *        y coordinate of hit
     * @param distance the distance limit
     * @param preferLabel true if the nearest atom is also accepted when the
     *        point is inside its label
     * @param transform repositions coords of the MolAtoms from
     *        <code>atomArray</code> to a virtual position
     */
    public static MolAtom nearestAtomWithin(MolAtom[] atomArray, double x, double y, double distance,
            boolean preferLabel, CTransform3D transform) {
        double[] d = new double[1];
        d[0] = distance;
        return nearestAtom(atomArray, x, y, d, preferLabel, transform);
    }

    /**
     * Like {@link #nearestBond(MolBond[], double, double, double, CTransform3D)},
     * but takes the starting distance limit as an argument and saves the found
     * distance in it.
     */
    private static MolBond nearestBondWithin(MolBond[] bonds, double x, double y, double[] distance,
            CTransform3D transform) {
        MolBond nearestBond = null;
        for (int i = 0; i < bonds.length; i++) {
            MolBond testBond = bonds[i];
            // isBondNearPoint lowers the limit on every hit, so the last bond that hits is the
            // nearest.
            if (isBondNearPoint(testBond.getAtom1(), testBond.getAtom2(), x, y, distance, 1,
                    transform))
                nearestBond = testBond;
        }
        return nearestBond;
    }
    
    /**
     * Returns the bond nearest to the point specified within
     * <code>distance</code>, or <code>null</code> if there isn't any such.
     * @param bonds the array of bonds
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     * @param distance the distance limit
     * @param transform repositions coords of the MolBonds' atoms from
     *        <code>bonds</code> to a virtual position
     */
    public static MolBond nearestBond(MolBond[] bonds, double x, double y, double distance,
            CTransform3D transform) {
        double[] distArray = new double[1];
        distArray[0] = distance;
        return nearestBondWithin(bonds, x, y, distArray, transform);
    }

    /**
     * Returns the atom pair nearest to the point specified within
     * <code>distance</code>, or <code>null</code> if there isn't any such pair.
     * @param bondArray the array of atom pairs
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     * @param distance the distance limit
     * @param distance_ the allowed ratio of the point's distance from the
     *        second atom to the pair's length
     * @param transform repositions coords of the MolAtoms from
     *        <code>bondArray</code> to a virtual position
     */
    public static MolAtom[] nearestAtomPair(MolAtom[][] bondArray, double x, double y,
            double distance, double distance_, CTransform3D transform) {
        double[] dist = new double[1];
        dist[0] = distance;
        return nearestAtomPairWithin(bondArray, x, y, dist, distance_, transform);
    }

    /**
     * Like {@link #nearestAtomPair(MolAtom[][], double, double, double, double, CTransform3D)},
     * but takes the starting distance limit as an argument and saves the found
     * distance in it.
     */
    private static MolAtom[] nearestAtomPairWithin(MolAtom[][] bondArray, double x, double y,
            double[] distance, double distance_, CTransform3D transform) {
        MolAtom[] nearestAtomPair = null;
        for (int i = 0; i < bondArray.length; i++) {
            // As in nearestBondWithin, the last hit is the nearest pair.
            if (isBondNearPoint(bondArray[i][0], bondArray[i][1], x, y, distance, distance_,
                    transform)) {
                nearestAtomPair = new MolAtom[2];
                nearestAtomPair[0] = bondArray[i][0];
                nearestAtomPair[1] = bondArray[i][1];
            }
        }
        return nearestAtomPair;
    }

    /**
     * Returns the <code>atomNo</code> atoms of <code>moleculeGraph</code>
     * that are closest to the <code>x, y</code> point, removing each found
     * atom from the node vector.
     */
    private static MolAtom[] takeNearestAtoms(MoleculeGraph moleculeGraph, double x, double y,
            int atomNo, CTransform3D transform) {
        Vector atoms = moleculeGraph.getNodeVector();
        MolAtom[] nearestAtoms = new MolAtom[atomNo];
        for (int i = 0; i < nearestAtoms.length; i++) {
            int atomID = 0;
            MolAtom nearestAtom = (MolAtom) atoms.elementAt(0);
            double distance = distance2D(nearestAtom, x, y, transform);
            for (int i1 = atoms.size() - 1; i1 >= 1; i1--) {
                MolAtom testAtom = (MolAtom) atoms.elementAt(i1);
                double d = distance2D(testAtom, x, y, transform);
                boolean aa = d < distance;
                if (aa) {
                    atomID = i1;
                    nearestAtom = testAtom;
                    distance = d;
                }
            }
            // Each found atom leaves the node vector, so the next round finds the next nearest.
            // atomNo must not exceed the atom count.
            atoms.removeElementAt(atomID);
            nearestAtoms[i] = nearestAtom;
        }
        return nearestAtoms;
    }

    /**
     * Checks if <code>testPoint</code> is closer than <code>distance_</code> to
     * <code>x, y</code> and modifies <code>distance_</code> accordingly.
     */
    private static boolean isCloserAtom(MolAtom testPoint, double x, double y, double[] distance_,
            CTransform3D transform) {
        double d = distance2D(testPoint, x, y, transform);
        if (d < distance_[0]) {
            distance_[0] = d;
            return true;
        }
        return false;
    }

    /**
     * Like {@link #isCloserAtom(MolAtom, double, double, double[], CTransform3D)},
     * but uses distance in 3D.
     * @param testPoint [in]
     * @param x [in] -- point to be tested
     * @param y [in] -- point to be tested
     * @param z [in] -- point to be tested
     * @param distance_ [in/out]
     */
    private static boolean isCloserAtom3D(MolAtom testPoint, double x, double y, double z,
            double[] distance_) {
        double d = distance3D(testPoint, x, y, z);
        if (d < distance_[0]) {
            distance_[0] = d;
            return true;
        }
        return false;
    }

    /**
     * Checks if bond of <code>a1, a2</code> is nearer to <code>x, y</code> than
     * <code>distance[0]</code>. For bonds not shorter than 1.54 the point must
     * also be within longlen * length of bond from <code>a2</code>.
     */
    private static boolean isBondNearPoint(MolAtom a1, MolAtom a2, double x, double y,
            double[] distance_, double longlen, CTransform3D transform) {
        DPoint3 loc1 = a1.getLocation(), loc2 = a2.getLocation();

        transform.transform(loc1);
        transform.transform(loc2);

        // This is the length of this bond.
        double vx1 = loc2.x - loc1.x, vy1 = loc2.y - loc1.y;
        double bondLen = Math.sqrt(vx1 * vx1 + vy1 * vy1);

        // A bond shorter than 1e-8 is tested as a point at a1.
        if (bondLen < 1.e-8)
            return isCloserAtom(a1, x, y, distance_, transform);

        double l2 = loc2.x - x, m2 = loc2.y - y;
        double l1 = Math.sqrt(l2 * l2 + m2 * m2);
        // The end-distance limit applies only to bonds 1.54 long or longer.
        if (bondLen >= 1.54 && l1 > bondLen * longlen)
            return false;

        double ox = x - loc1.x, oy = y - loc1.y;
        // dist is the foot of the point on the bond, and only a foot strictly between the ends
        // counts. For bond (0, 0)-(2, 0) and point (1, 0.3) the foot is 1 and the distance 0.3.
        double dist = vx1 * ox + vy1 * oy;
        dist /= bondLen;

        if (dist > 0.0 && dist < bondLen) {
            dist = (vy1 * ox - vx1 * oy) / bondLen;
            if (dist < 0.0)
                dist = -dist;
            if (dist < distance_[0]) {
                distance_[0] = dist;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if bond of <code>a1, a2</code> is nearer to <code>x, y, z</code>
     * than <code>distance[0]</code> and the point is within longlen * length of
     * bond from <code>a2</code>.
     */
    private static boolean isBondNearPoint3D(MolAtom a1, MolAtom a2, double x, double y, double z,
            double[] distance, double longlen) {
        // 3D Coordinates!
        double vx1 = a2.getX() - a1.getX(), vy1 = a2.getY() - a1.getY(), vz1 = a2.getZ()
                - a1.getZ();
        // This is the length of this bond in the xy plane
        double bondLen = Math.sqrt(vx1 * vx1 + vy1 * vy1);

        if (bondLen < 1.e-8)
            return isCloserAtom3D(a1, x, y, z, distance);

        double l2 = a2.getX() - x, m2 = a2.getY() - y, n2 = a2.getZ() - z;
        double l1 = Math.sqrt(l2 * l2 + m2 * m2);
        // Unlike isBondNearPoint, the longlen limit applies here at any bond length.
        if (l1 > bondLen * longlen)
            return false;

        double ox = x - a1.getX(), oy = y - a1.getY(), oz = z - a1.getZ();
        double dist = vx1 * ox + vy1 * oy + vz1 * oz;
        dist /= bondLen;

        if (dist > 0.0 && dist < bondLen) {
            double crossX = (vy1 * oz - vz1 * oy) / bondLen;
            double crossY = (vz1 * ox - vx1 * oz) / bondLen;
            double crossZ = (vx1 * oy - vy1 * ox) / bondLen;
            double crossLen = Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
            if (crossLen < distance[0]) {
                distance[0] = crossLen;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the (<code>double</code>) distance of <code>atom</code> from the
     * <code>x, y</code> point (in a 2D-view).
     */
    private static double distance2D(MolAtom atom, double x, double y, CTransform3D transform) {
        DPoint3 loc = atom.getLocation();
        transform.transform(loc);
        x = loc.x - x;
        y = loc.y - y;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Like {@link #distance2D(MolAtom, double, double, CTransform3D)}, but
     * computes the distance in 3D.
     */
    private static double distance3D(MolAtom atom, double x, double y, double z) {
        x = atom.getX() - x;
        y = atom.getY() - y;
        z = atom.getZ() - z;
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Returns the fragments of the molecule containing the join atoms, without
     * the atoms of the joined fragment, together with the fragments
     * containing the atoms in close contact.
     */
    private MoleculeGraph findFragmentAtoms() {
        SelectionMolecule fragDoc = new SelectionMolecule();
        CGraph cgMol = molecule.getGraphUnion();
        int ind;
        if (joinAtoms != null) {
            for (int i = 0; i < joinAtoms.length; i++) {
                if ((ind = cgMol.indexOf(joinAtoms[i])) >= 0)
                    cgMol.findFrag(ind, fragDoc);
            }
            MolAtom p1;
            // The walk goes backwards because of the removal. Fragment atoms are removed only from
            // the join-atom parts; parts added below for newAtoms keep them.
            for (int i = fragDoc.getAtomCount() - 1; i >= 0; i--) {
                p1 = fragDoc.getAtom(i);
                if (fragment.contains(p1)) fragDoc.removeNode(i);
            }
        }
        if (newAtoms != null) {
            for (int i = 0; i < newAtoms.length; i++) {
                if ((ind = cgMol.indexOf(newAtoms[i])) >= 0)
                    cgMol.findFrag(ind, fragDoc);
            }
            return fragDoc;
        }
        return fragDoc;
    }

    /**
     * Returns the fragment of <code>doc</code> containing
     * <code>rootPoint</code>.
     */
    private static MoleculeGraph fragmentOf(MoleculeGraph doc, MolAtom rootPoint) {
        SelectionMolecule fragDoc = new SelectionMolecule();
        CGraph graph = doc.getGraphUnion();
        int idx = graph.indexOf(rootPoint);
        if (idx >= 0) graph.findFrag(idx, fragDoc);
        return fragDoc;
    }

    private static boolean hasAromaticBond(MoleculeGraph mol) {
        MoleculeGraph graph = mol.getGraphUnion();
        for (int i = 0; i < graph.getBondCount(); i++) {
            if (graph.getBond(i).getType() == MolBond.AROMATIC) return true;
        }
        return false;
    }

    private static void saveBondTypes(MoleculeGraph mol, Hashtable bondmap) {
        MoleculeGraph graph = mol.getGraphUnion();
        for (int i = 0; i < graph.getBondCount(); i++) {
            MolBond bond = graph.getBond(i);
            bondmap.put(bond, new Integer(bond.getType()));
        }
    }

    private static void restoreBondTypes(MoleculeGraph mol, Hashtable bondmap) {
        MoleculeGraph graph = mol.getGraphUnion();
        for (int i = 0; i < graph.getBondCount(); i++) {
            MolBond bond = graph.getBond(i);
            Integer val = (Integer)bondmap.get(bond);
            if (val != null) bond.setType(val.intValue());
        }
    }

    private static void replaceNodeInGraph(MolAtom atToBeRemoved, MolAtom atStay, CGraph cg) {
        int pos = cg.indexOf(atToBeRemoved);
        // The replacement happens only when the removed atom is present and the kept one is not,
        // so cg never lists an atom twice.
        boolean isNecessary = pos >= 0 && !cg.contains(atStay);
        if (isNecessary) cg.setNode(pos, atStay);
    }

    // Move objects from mgStay to mgTo, then fuse mgStay into mgTo.
    private static void moveObjects(MoleculeGraph mgStay, MoleculeGraph mgTo) {
        MDocument jndocTmp = mgStay.getDocument();
        MDocument jnMolDoc = mgTo.getDocument();
        if (jndocTmp != null) {
            Vector tbr = new Vector();
            for (int i = 0; i < jndocTmp.getObjectCount(); i++) {
                MObject mo = jndocTmp.getObject(i);
                // The struct that wraps mgStay and internal selectables stay where they are; other
                // objects move.
                if (mo instanceof MChemicalStruct
                        && ((MChemicalStruct)mo).getMoleculeGraph() == mgStay
                        || mo.isInternalSelectable()) continue;
                if (!jnMolDoc.contains(mo)) jnMolDoc.addObject(mo);
                tbr.addElement(new Integer(i));
            }
            // Indices are removed from the highest down so the lower ones stay valid.
            for (int i = tbr.size() - 1; i >= 0; i--)
                jndocTmp.removeObject(((Integer)tbr.elementAt(i)).intValue());
        }
        mgTo.fuse(mgStay);
    }
}
