package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A class representing a molecular bond.
 * <p>
 * This class is a subclass of {@link CEdge}.
 *
 */
public class MolBond extends CEdge implements StereoConstants {
	private static final long serialVersionUID = 6532576325442840116L;
	/**
	 * The C-C bond length in Angstroms (1.54).
	 */
	public static final double CCLENGTH = 1.54;

	/**
	 * The bond types are represented by the first 3 bits of the 'flags'
	 * in MolBond.
	 */
	public static final int TYPE_MASK  = 3+4;
	/**
	 * The type uses bits 0-2 (TYPE_MASK = 7). AROMATIC is 4; the composite query types are 5, 6
	 * and 7.
	 */
	public static final int AROMATIC   = 4;
	public static final int SINGLE_OR_DOUBLE   = 1+4;
	public static final int SINGLE_OR_AROMATIC = 2+4;
	public static final int DOUBLE_OR_AROMATIC = 3+4;

	public static final int ANY = 0;

	/**
	 * The 4th and 5th bits represent stereobonds.
	 */
	public static final int UP = 8;
	public static final int DOWN = 16;


    /**
	 * Bit of the flags signalling that an arrow is shown instead of a plain line.
	 */
    public static final int ARROW = 0x40000000;

    /**
     * STEREO1_MASK = 24 covers UP (8) and DOWN (16).
     */
    public static final int STEREO1_MASK = 8+16;


    public static final int STEREO2_CARE=256;


    /**
     * 8+16+256+64+32+128 = 504. This covers the stereo1 bits, the stereo2 bits 32/64/128 and
     * STEREO2_CARE.
     */
    public static final int STEREO_MASK=8+16+STEREO2_CARE+64+32+128;


    /* ******************* Topology ******************* */

    /**
	 * This bit is set if the bond is part of one or more rings.
	 */
    public static final int TOPOLOGY_RING = 0x200;

    /**
	 * This bit is set if the bond is not the part of any ring.
	 */
    public static final int TOPOLOGY_CHAIN = 0x400;

    /**
     * 0x200|0x400 = 0x600, bits 9 and 10.
     */
    public static final int TOPOLOGY_MASK = TOPOLOGY_RING|TOPOLOGY_CHAIN;


    /* ******************* Sequence ******************* */

    /**
	 * Bit offset of "set sequence" property.
	 * Six bits (the 0x3F mask) of the flags starting at this offset help
	 * marking bonds for several purposes.
	 */
    public static final int SETSEQ_OFF = 11;

    /**
	 * Maximum value of "set sequence" property.
	 */
    public static final int SETSEQ_MAX = 0x3F;


    static final int[] orderValues = new int[] { 0, 2, 4, 6, 3, 2, 2, 4 };
    static final boolean[] singleFlags = new boolean[] { true, true, false, false, true, false, true, false };
    static final boolean[] doubleFlags = new boolean[] { false, false, true, false, false, false, false, true };

    /**
     * Built once on first use by desiredLength and shared by all bonds.
     */
    private static volatile double[][][] lengthTable = null;

	/**
	 * Not serialized by default. writeObject/readObject store a compact form instead.
	 */
	private transient int flags;

	/**
	 * Create a new bond.
	 *
	 * @param atom1 the first atom
	 * @param atom2 the second atom
	 * @param flags the flag bits of the bond
	 */
	public MolBond(MolAtom atom1, MolAtom atom2, int flags) {
		super(atom1, atom2);
		this.flags = flags;
	}

	protected MolBond(MolBond prot) {
		super(prot);
		flags = prot.flags;
	}

	/**
	 * Create a new single bond.
	 *
	 * @param atom1 the first atom
	 * @param atom2 the second atom
	 */
	public MolBond(MolAtom atom1, MolAtom atom2) {
		// Flags 1 puts 1 in the type bits and clears every other bit.
		this(atom1, atom2, 1);
	}

	/**
	 * Get the first atom of the bond.
	 */
	public MolAtom getAtom1() {
		return (MolAtom)node1;
	}

	/**
	 * Get the second atom.
	 */
	public MolAtom getAtom2() {
		return (MolAtom)node2;
	}

	/**
	 * Get the other atom in the bond.
	 */
	public final MolAtom getOtherAtom(MolAtom otatom) {
		return (MolAtom)getOtherNode(otatom);
	}

	/**
	 * Return the bond length in Angstroms.
	 */
	public final double getLength() {
		if (node1 != null && node2 != null) {
			MolAtom atom1 = (MolAtom)node1;
			MolAtom atom2 = (MolAtom)node2;
			double dx = atom1.xCoordinate - atom2.xCoordinate;
			double dy = atom1.yCoordinate - atom2.yCoordinate;
			double dz = atom1.zCoordinate - atom2.zCoordinate;
			return Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
		return 0.0;
	}

	public final int getFlags() {
		return flags;
	}

	/**
	 * Set flags of the bond. All bits are set to the specified value.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		incrementAncestorCounts();
	}

	/**
	 * Set the flags of the bond. The bits in mask are set to the
	 * corresponding bits of value.
	 */
	public void setFlags(int value, int mask) {
		// Example: flags 10 (1010b), value 5, mask 3 gives (10 & ~3) | (5 & 3) = 8 | 1 = 9.
		this.flags = (flags & ~mask) | (value & mask);
		incrementAncestorCounts();
	}

	/**
	 * Get the bond type.
	 * Possible values are SINGLE, DOUBLE, TRIPLE, AROMATIC, SINGLE_OR_DOUBLE,
	 * SINGLE_OR_AROMATIC, DOUBLE_OR_AROMATIC and ANY.
	 */
	public final int getType() {
		return flags & TYPE_MASK;
	}

	/**
	 * Set the bond type.
	 */
	public void setType(int type) {
		// Only the type bits change. The valence checks and count updates run only when both atoms
		// are set.
		flags = (flags & ~TYPE_MASK) | (type & TYPE_MASK);
		if (node1 != null && node2 != null) {
			((MolAtom)node1).valenceCheck();
			((MolAtom)node2).valenceCheck();
			incrementAncestorCounts();
		}
	}

	/**
	 * Get the set sequence number.
	 */
	public final int getSetSeq() {
		// Example: flags 10241 (5<<11 | 1) gives 5.
		return (flags >> SETSEQ_OFF) & SETSEQ_MAX;
	}

	/**
	 * Set the set sequence number.
	 */
	public final void setSetSeq(int setSeq) {
		// Only the low 6 bits are kept, so 65 stores 1. Unlike setFlags, no ancestor counts are
		// incremented.
		flags = (flags & ~(SETSEQ_MAX << SETSEQ_OFF)) |
			(setSeq & SETSEQ_MAX) << SETSEQ_OFF;
	}

	/**
	 * Returns true if the ARROW bit for this bond is set. This bit signals that the bond should be
	 * drawn as an &quot;arrow&quot; on screen.
	 */
	public final boolean isArrow() {
		return (flags & ARROW) != 0;
	}

	/**
	 * Evaluate the bond length and assign the bond order accordingly.
	 *
	 * @return the assigned bond order.
	 */
	public int calcOrderFromLength() {
		double length = getLength();
		int at1 = getAtom1().getAtno();
		int at2 = getAtom2().getAtno();
		// Atomic numbers outside 0..53 give order 1 without consulting allowedBondOrders.
		if (at1 < 0 || at1 >= 54 || at2 < 0 || at2 >= 54) {
			return 1;
		}
		boolean[] values = MolAtom.allowedBondOrders[at1][at2];
		// The thresholds are the midpoints between the desired lengths of neighbouring orders.
		double d1 = desiredLength(at1, at2, 1, 3);
		double d2 = desiredLength(at1, at2, 2, 3);
		if (values[3]) { // triple allowed
			if (length < (d2 + desiredLength(at1, at2, 3, 3)) / 2) {
				return 3;
			}
		} else if (values[2]) { // double allowed
		} else {
			return 1;
		}
		if (length < (d1 + d2) / 2) {
			return 2;
		}
		return 1;
	}

	/**
	 * Calculate bond order by valence theory.
	 * Calculation is based on the electronegativity, valence and charge of the
	 * two atoms.
	 *
	 * @return the assigned bond order.
	 */
	public final int calcOrderFromValence() {
		MolAtom ata1 = (MolAtom)node1;
		MolAtom ata2 = (MolAtom)node2;
		int atno1 = ata1.getAtno();
		int atno2 = ata2.getAtno();
		if (ata1.isNobleGas() || ata2.isNobleGas()) {
			return 0;
		}
		if (atno1 == 1 || atno2 == 1) { // H
			return 1;
		}
		int negp1 = ata1.getRelativeNegativity();
		int negp2 = ata2.getRelativeNegativity();
		// A zero negativity takes the opposite sign of the partner's, so the two atoms act as
		// opposite poles. If both are zero, both stay 0 and take the posOxOf branch.
		if (negp1 == 0) {
			negp1 = -negp2;
		}
		if (negp2 == 0) {
			negp2 = -negp1;
		}
		int v1 = ata1.getValence();
		int v2 = ata2.getValence();
		int chg1 = ata1.getCharge();
		int chg2 = ata2.getCharge();
		int lowch1, lowch2;
		if (negp1 < 0) {
			lowch1 = chg1 - v1 + -MolAtom.negOxOf(atno1);
		} else {
			lowch1 = MolAtom.posOxOf(atno1) - chg1 - v1;
		}
		if (negp2 < 0) {
			lowch2 = chg2 - v2 + -MolAtom.negOxOf(atno2);
		} else {
			lowch2 = MolAtom.posOxOf(atno2) - chg2 - v2;
		}
		int type = getType();
		// Each atom proposes the current type plus its charge room. Only 1..3 counts as in range.
		int newch1 = type + lowch1;
		int newch2 = type + lowch2;
		int over = 0;
		if (newch1 < 1 || newch1 > 3) {
			over|=1;
		}
		if (newch2 < 1 || newch2 > 3) {
			over|=2;
		}
		// Integer division rounds toward zero: 2 and 3 give 2. If both are out of range, 0 and -1
		// give 0, so the result is 1; 4 and 5 give 4, so the result is 3.
		int compromise = (newch1 + newch2) / 2;
		if (over == (1|2)) { // both out of range
			return compromise < 1 ? 1 : 3;
		} else if (over == 2) {
			return newch1;
		} else if (over == 1){
			return newch2;
		} else {
			return compromise;
		}
	}


	/************* Clone + compatibility *****************/

	public MolBond cloneBond(MolAtom ata1, MolAtom ata2) {
		return new MolBond(ata1, ata2, flags);
	}

	public final CEdge cloneEdge(CNode n1, CNode n2) {
		return cloneBond((MolAtom)n1, (MolAtom)n2);
	}

	public Object clone() {
		return new MolBond(this);
	}

	/**
	 * Calculate the desired bond length at a given strictness level and
	 * assuming a specific bond order.
	 *
	 * @param an1 the atomic number of the first atom
	 * @param an2 the atomic number of the second atom
	 * @param order the desired bond order
	 * @param strictness requested strictness level; below 3 the C-C bond length
	 * is returned, otherwise a table based on covalent radii is used. Unknown
	 * atomic numbers are treated as carbon.
	 */
	public static double desiredLength(int an1, int an2, int order, int strictness) {
		// Below strictness 3 the atoms and the order are ignored.
		if (strictness < 3) {
			return CCLENGTH;
		}
		double[][][] lengthTable0 = lengthTable;
		if (lengthTable0 == null) {
			// Lazy set-up under a lock on MolBond's Class. The second null check inside the lock
			// lets only the first caller build the table.
			synchronized ( (cachedClass == null) ? (cachedClass = classForName("beldetia.struc.MolBond")) : cachedClass) {
				if ( (lengthTable0 = lengthTable) == null) {
					initLengthTable();
					lengthTable0 = lengthTable;
				}
			}
		}
		double len = -1;
		// Atomic numbers below 1 or beyond the table are treated as carbon (6). The order is
		// masked to 0..7 to index the third dimension.
		if (an1 < 1 || an1 >= lengthTable0.length) {
			an1 = 6;
		}
		if (an2 < 1 || an2 >= lengthTable0[an1].length) {
			an2 = 6;
		}
		len = lengthTable0[an1][an2][order&MolBond.TYPE_MASK];
		return len;
	}


	/* ****************** Stereo flags **************** */

	/**
	 * Get the 1st bit of the stereo flags.
	 * The 1st bit represents the 3D appearence of the edge with
	 * respect to node1.
	 */
	public final int getStereo1(CNode fromNode) {
		int s1 = flags & STEREO1_MASK;
		// Seen from node2, UP and DOWN swap. 0 and both-bits-set are returned unchanged.
		if (fromNode == node2) {
			if (s1 == UP) {
				s1 = DOWN;
			} else if (s1 == DOWN) {
				s1 = UP;
			}
		}
		return s1;
	}

	/**
	 * Get the first atom of the CT tuple in this bond.
	 * @return the atom connected to node1 except node2, or null if there is no such atom
	 */
	public final MolAtom getCTAtom1() {
		CNode other = null;
		int edgeCount = 0;
		// Only ligands 0 and 1 are checked. This is enough because at most one of them can be
		// node2. Which neighbour is returned depends on the ligand order of node1.
		if ( (edgeCount = node1.getEdgeCount()) > 0) {
			other = node1.getLigand(0);
			if (other == node2) {
				other = (edgeCount > 1) ? node1.getLigand(1) : null;
			}
		}
		return (MolAtom)other;
	}

	/**
	 * Get the second atom of the CT tuple in this bond.
	 * @return the atom connected to node2 except node1, or null if there is no such atom
	 */
	public final MolAtom getCTAtom4() {
		CNode other = null;
		int edgeCount = 0;
		if ( (edgeCount = node2.getEdgeCount()) > 0) {
			other = node2.getLigand(0);
			if (other == node1) {
				other = (edgeCount > 1) ? node2.getLigand(1) : null;
			}
		}
		return (MolAtom)other;
	}

	/**
	 * Set the stereo2 flags. stereo2 represents the 3D relative
	 * orientation of the substituents connected to the
	 * edges that are connected to thic edge.
	 *
	 * @param substit1 the first substituent (not necessarily node1.)
	 * @param substit4 the last substiuent (not necessarily node2.)
	 * @param stereo2 the new value
	 */
	public void setStereo2Flags(CNode substit1, CNode substit4, int stereo2) {
		// Only the stereo2 bits 0xe0 (32, 64, 128) change.
		flags = (flags & ~0xe0) | transformCT(substit1, substit4, (stereo2 & 0xe0));
		incrementAncestorCounts();
	}

	/**
	 * Return the stereo2 flag transformed to the current CT atoms
	 * from the specified substituents.
	 */
	public int transformCT(CNode substit1, CNode substit4, int stereo2Flags) {
		// XOR with 0x60 swaps 32 and 64. It is applied only when exactly one of them is set, so 0
		// and 96 pass through.
		int s2 = stereo2Flags & 0x60;
		if (s2 == 64 || s2 == 32) {
			MolAtom a1 = getCTAtom1();
			MolAtom a4 = getCTAtom4();
			if (a1 == a4 &&
			    ( (substit1 == a1 && substit4 != a1) || (substit1 != a1 && substit4 == a1))) {
				s2 ^= 0x60;
			} else {
				// Each side whose CT atom is not among the substituents flips the value once. Two
				// flips cancel out.
				if (a1 != substit1 && a1 != substit4) {
					s2 ^= 0x60;
				}
				if (a4 != substit4 && a4 != substit1) {
					s2 ^= 0x60;
				}
			}
		}
		return (stereo2Flags & ~0x60) | s2;
	}

	/**
	 * Return the stereo2 value from the current 3D orientation of the
	 * CT atoms of this bond.
	 *
	 * @return 0 if any of the CT atoms is missing.
	 */
	public int calcStereo2() {
		return calcStereo2(getCTAtom1(), getCTAtom4());
	}


    /**
	 * Calculate stereo2flags by the 3D coordinates. See setStereo2Flags().
	 * Returns 96 if the arrangement is (nearly) collinear, 0 if an atom is missing.
	 */
    public int calcStereo2(MolAtom atom1, MolAtom atom4) {
		MolAtom atom2 = (MolAtom)node1;
		MolAtom atom3 = (MolAtom)node2;
		if (atom1 == null || atom2 == null || atom3 == null || atom4 == null) {
			return 0;
		}
		double x1 = atom1.xCoordinate - atom2.xCoordinate;
		double y1 = atom1.yCoordinate - atom2.yCoordinate;
		double z1 = atom1.zCoordinate - atom2.zCoordinate;
		double x2 = atom3.xCoordinate - atom2.xCoordinate;
		double y2 = atom3.yCoordinate - atom2.yCoordinate;
		double z2 = atom3.zCoordinate - atom2.zCoordinate;
		double x3 = atom4.xCoordinate - atom3.xCoordinate;
		double y3 = atom4.yCoordinate - atom3.yCoordinate;
		double z3 = atom4.zCoordinate - atom3.zCoordinate;
		double f = x1*x2 + y1*y2 + z1*z2;
		double h = x1*x3 + y1*y3 + z1*z3;
		double lenb2 = x2*x2 + y2*y2 + z2*z2;
		double g = x2*x3 + y2*y3 + z2*z3;
		// The sign of D picks 32 or 64. When D² is small relative to the product of the squared
		// lengths, the result is 96.
		double D = f*g - h*lenb2;
		if (D * D < lenb2*lenb2 * (x1*x1 + y1*y1 + z1*z1) * (x3*x3 + y3*y3 + z3*z3) * 5.77e-05) {
			return 96;
		}
		return D > 0 ? 32 : 64;
    }


    /**
	 * Step up the wedge sign of a bond. Wedge up, down and neutral are the three possible states.
	 * Change the stereo flags of this bond only.
	 * Return false if the resulting bond is neutral.
	 */
    public boolean stepWedge() {
		// Cycle: UP to DOWN, DOWN to neutral, anything else to UP. Each step goes through
		// setFlags.
		if ( (flags & STEREO1_MASK) == UP) {
			setFlags(DOWN, STEREO1_MASK);
		} else if ( (flags & STEREO1_MASK) == DOWN) {
			setFlags(0, STEREO1_MASK);
			return false;
		} else {
			setFlags(UP, STEREO1_MASK);
		}
		return true;
    }

    /**
	 * Step up the wedge sign of a bond in an array that contains the
	 * bonds of a chiral node.
	 * If the array is empty return false.
	 * If all bonds have neutral sign, then the first is made up.
	 * Otherwise up, down and neutral orders are executed in a cyclic
	 * way.
	 */
    public static boolean stepWedge(MolBond bonds[]) {
		if (bonds.length == 0) {
			return false;
		}
		int i = 0;
		// Finds the first bond with any stereo1 bit set. If there is none, starts at bond 0.
		for ( ; i < bonds.length && (bonds[i].getFlags() & STEREO1_MASK) == 0; ++i) {
			;
		}
		if (i == bonds.length) {
			i = 0;
		}
		if (bonds[i].stepWedge() == false) {
			// When a bond returns to neutral, the next bond is stepped instead. After the last
			// bond, false reports that the group is neutral.
			if (i < bonds.length - 1) {
				bonds[i + 1].stepWedge();
			} else {
				return false;
			}
		}
		return true;
    }


    //* ******************** overridden CEdge methods ********************** */

    public String getQuerystr() {
		return null;
    }


    public boolean haveEqualProperties(CEdge e) {
		if (e instanceof MolBond && super.haveEqualProperties(e)) {
			MolBond m = (MolBond)e;
			return flags == m.flags;
		} else {
			return false;
		}
    }


    /**
	 * Return true if this bond overrides the other bond at merging
	 * two MoleculeGraphs.
	 */
    protected boolean overridesAtMerge(CEdge e) {
		int ct = getType();
		// Aromatic always wins. Types 0..3 win only over a lower type. Composite types 5..7 defer
		// to CEdge.
		if (ct == MolBond.AROMATIC) {
			return true;
		} else if (ct < MolBond.AROMATIC) {
			return ct > ((MolBond)e).getType();
		} else {
			return super.overridesAtMerge(e);
		}
    }

    public final boolean isQuery() {
		// Query bonds are type 0 (ANY) or 5..7, bonds with a query string, and bonds with a
		// topology bit.
		return getType() < 1 || getType() > 4 || getQuerystr() != null || (getFlags()&TOPOLOGY_MASK) != 0;
    }


    /**
	 * Return true if the three points defined by coordinates of node1, node2 and atom are collinear.
	 * node1 and node2 must have coordinates.
     * The tolerance angle (the angle deviating from 180 deg) is defined by tolerance constant, which is the sin^2 value of the tolerance angle.
     */
    public boolean isCollinear(MolAtom atom) {
		double x1 = ((MolAtom)node1).getX();
		double y1 = ((MolAtom)node1).getY();
		double z1 = ((MolAtom)node1).getZ();
		double x2 = ((MolAtom)node2).getX();
		double y2 = ((MolAtom)node2).getY();
		double z2 = ((MolAtom)node2).getZ();
		double x3 = atom.getX();
		double y3 = atom.getY();
		double z3 = atom.getZ();
		double nx1 = x1 - x3;
		double ny1 = y1 - y3;
		double nz1 = z1 - z3;
		double nx2 = x1 - x2;
		double ny2 = y1 - y2;
		double nz2 = z1 - z2;
		double tolerance = 0.0076;  // = .. = 1 - cos(5)^2
		// Cross product for vectors 1 and 2:
		double cx = ny1 * nz2 - nz1 * ny2;
		double cy = nz1 * nx2 - nx1 * nz2;
		double cz = nx1 * ny2 - ny1 * nx2;
		// Angle between vector 1 and 2: need not be calculated.
		// Sin^2 of this angle:
		return cx * cx + cy * cy + cz * cz < (nx1 * nx1 + ny1 * ny1 + nz1 * nz1) * (nx2 * nx2 + ny2 * ny2 + nz2 * nz2) * tolerance;
    }


    private static void initLengthTable() {
		// Indexed by two atomic numbers (0..108) and the order 0..7. The default is the sum of the
		// two covalent radii.
		double[][][] lengthTable = new double[109][109][8];
		for (int order=0; order < 8; ++order) {
			for (int i = 0; i < lengthTable.length; ++i) {
				double r1 = MolAtom.covalentRadiusOf(i, order);
				lengthTable[i][i][order] = 2 * r1;
				for (int j = i + 1; j < lengthTable[i].length; ++j) {
					double r2 = MolAtom.covalentRadiusOf(j, order);
					lengthTable[i][j][order] = r1 + r2;
				}
			}
		}
		// special rules for some bonds:
		lengthTable[1][1][1] = 0.74;// H2
		// Overrides must put the smaller atomic number first. The mirroring loop below overwrites
		// [j][i] with [i][j] for i < j.
		lengthTable[1][6][1] = 1.09;// CH4
		lengthTable[1][7][1] = 1.01;// NH3
		lengthTable[1][17][1] = 1.27;// HCl
		lengthTable[1][35][1] = 1.41;// HBr
		lengthTable[1][53][1] = 1.61;// HI
		lengthTable[7][7][1] = 1.45;// N2H4
		lengthTable[8][8][1] = 1.48;// H2O2
		lengthTable[8][8][2] = 1.21;// O2, O3
		lengthTable[9][9][1] = 1.42; // F2

		lengthTable[6][7][2] = 1.32; // C=N
		lengthTable[6][7][3] = 1.16; // C#N

		// Completing the table
		for (int i = 0; i < lengthTable.length; ++i) {
			for (int j = i + 1; j < lengthTable[i].length; ++j) {
				for (int order = 0; order < lengthTable[i][j].length; ++order) {
					lengthTable[j][i][order] = lengthTable[i][j][order];
				}
			}
		}
		// The shared field is assigned only after the table is complete.
		MolBond.lengthTable = lengthTable;
	}

	/**
	 * Writes the bond flags in a compact versioned format.
	 */
	 private void writeObject(ObjectOutputStream s) throws IOException {
		 // Layout: version byte, type byte, stereo byte, topology/arrow byte, then the set
		 // sequence as an int. Flag bits not listed here are not stored.
		 s.writeByte(1); // format version
		 int flags = getFlags();
		 s.writeByte((flags & TYPE_MASK));
		 byte b1 = 0;
		 if ( (flags & (UP)) != 0) {
			 b1|=1;
		 }
		 if ( (flags & (DOWN)) != 0) {
			 b1|=1<<1;
		 }
		 if ( (flags & 0x40) != 0) {
			 b1|=1<<2;
		 }
		 if ( (flags & 0x20) != 0) {
			 b1|=1<<3;
		 }
		 if ( (flags & 0x80) != 0) {
			 b1|=1<<4;
		 }
		 if ( (flags & (STEREO2_CARE)) != 0) {
			 b1|=1<<5;
		 }
		 s.writeByte(b1);
		 b1 = 0;
		 if ( (flags & (TOPOLOGY_RING)) != 0) {
			 b1|=1;
		 }
		 if ( (flags & (TOPOLOGY_CHAIN)) != 0) {
			 b1|=1<<1;
		 }
		 if ( (flags & ARROW) != 0) {
			b1|=1<<2;
		}
		 s.writeByte(b1);
		 s.writeInt(getSetSeq());
	 }

	 private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		 int fv = s.readByte();
		 // Version 0 streams carry no set-sequence int. Versions above 1 are rejected.
		 if (fv > 1) { // see writeObject for format versions
			throw new IOException("Cannot deserialize bond with future version (" + fv + ")");
		}
		 int newflags = s.readByte() & TYPE_MASK;
		 byte b1 = s.readByte();
		 if ( (b1 & 1) != 0) {
			 newflags|=UP;
		 }
		 if ( (b1 & (1<<1)) != 0) {
			 newflags|=DOWN;
		 }
		 if ( (b1 & (1<<2)) != 0) {
			 newflags|=0x40;
		 }
		 if ( (b1 & (1<<3)) != 0) {
			 newflags|=0x20;
		 }
		 if ( (b1 & (1<<4)) != 0) {
			 newflags|=0x80;
		 }
		 if ( (b1 & (1<<5)) != 0) {
			 newflags|=STEREO2_CARE;
		 }
		 b1 = s.readByte();
		 if ( (b1 & 1) != 0) {
			 newflags|=TOPOLOGY_RING;
		 }
		 if ( (b1 & (1<<1)) != 0) {
			 newflags|=TOPOLOGY_CHAIN;
		 }
		if ( (b1 & (1 << 2)) != 0) {
			newflags |= ARROW;
		}

		 if (fv > 0) {
			 newflags|=(s.readInt() & SETSEQ_MAX) << SETSEQ_OFF;
		 }
		 // setFlags also increments ancestor counts.
		 setFlags(newflags);
	 }
	 static Class cachedClass;
	 /**
	  * A missing class becomes an unchecked NoClassDefFoundError, so the synchronized expression
	  * in desiredLength needs no try block.
	  */
	 static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	 }
}
