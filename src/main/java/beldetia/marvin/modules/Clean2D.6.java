package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import java.util.Vector;

/**
 * 2D coordinate generation module.
 */
public class Clean2D
        extends MarvinModule
        implements StereoConstants {

	static final double SCALE_FACTOR = 2.0;
	private boolean debug = false;
	private int iterationLimit = 300;
	private boolean hasSelectedAtoms = false;
	private int mode2 = 1;

	MoleculeGraph graph;
	/**
	 * Indexed by bond index; bits 0x60 hold the requested stereo.
	 */
	int[] stereoFlags;
	int[] atomFlags2;
	Vector bondList;
	int[][] addedAtomNeighbors;
	/**
	 * adjacency[i] holds the atom indices bonded to atom i. bondIndex[i][j] is the graph index of
	 * the bond between atoms i and j.
	 */
	int[][] adjacency;
	int[][] bondIndex;
	Aromata aromatizer = new Aromata();


	/**
	 * Atomfeket irányitja a hullamvonalak eseteben.
	 */
	void cleanEzBond(MolBond bond, int mode)
	{
		MoleculeGraph mgraph = graph;
		CNode atom1 = (CNode)bond.getAtom1();
		CNode atom2 = (CNode)bond.getAtom2();
		if (debug)
			System.err.println("CIS-TRANS rearrangement ");

		int index1 = mgraph.indexOf(atom1);
		int index2 = mgraph.indexOf(atom2);

		if (adjacency[index1].length == 2)
		{
			// elso atom
			int x = (adjacency[index1][0] == index2) ? 1 : 0;
			int neighborAtom1 = adjacency[index1][x];
			// Only a terminal neighbour is swung here; otherwise control falls through to the
			// general handling. Because of the else-if, atom2 is examined only when atom1 does not
			// have exactly two neighbours.
			if (adjacency[neighborAtom1].length == 1)
				if (checkStereoRotation(neighborAtom1, index1, index2))
					return;
		}
		else if (adjacency[index2].length == 2)
		{
			// masodik atom esete
			int x = (adjacency[index2][0] == index1) ? 1 : 0;
			int neighborAtom1 = adjacency[index2][x];
			if (adjacency[neighborAtom1].length == 1)
				if (checkStereoRotation(neighborAtom1, index2, index1))
					return;
		}

		// More than three neighbours at either end counts as an incomplete E/Z specification and
		// is skipped.
		if (adjacency[index1].length > 3 || adjacency[index2].length > 3)
		{
			if (debug)
				System.err.println("WARNING: " +
						"Incomplete EZ specification -- ignored at atoms " + (index1 + 1)
						+ " - " + (index2 + 1));
			return;
		}

		// az 1-es bit: sztereo atom
		if ((atomFlags2[index1] & 1) != 0 &&
				(atomFlags2[index2] & 1) == 0)
		{
			// Exactly one end is flagged, so its other substituents are flipped across the bond.
			// When both or neither end is flagged, control falls through to the selection clean.
			rotateNeighbours(index1, index2);
			return;
		}
		if ((atomFlags2[index2] & 1) != 0 &&
				(atomFlags2[index1] & 1) == 0)
		{
			rotateNeighbours(index2, index1);
			return;
		}

		// The sub-clean runs only when there is no selection. It covers both bond atoms, their
		// neighbours and their bonds.
		if (!hasSelectedAtoms)
		{
			if (debug)
				System.err.println(" Creating selection  ");

			SelectionMolecule selection;
			selection = new SelectionMolecule();

			selection.add(atom1);
			selection.add(atom2);

			for (int i = 0, n = adjacency[index1].length; i < n; ++i)
			{
				MolAtom atom = mgraph.getAtom(adjacency[index1][i]);
				if (!selection.contains(atom))
					selection.add(atom);
				// Every edge of atom1 is taken by position, so this assumes atom1 has as many
				// edges as adjacency[index1] has entries.
				CEdge edge = (CEdge)atom1.getEdge(i);
				if (!selection.contains(edge))
					selection.add(edge);
			}
			for (int i = 0, n = adjacency[index2].length; i < n; ++i)
			{
				MolAtom atom = mgraph.getAtom(adjacency[index2][i]);
				if (!selection.contains(atom))
					selection.add(atom);
				CEdge edge = (CEdge)atom2.getEdge(i);
				if (!selection.contains(edge))
					selection.add(edge);
			}

			Clean2D sub = new Clean2D(selection, debug, mode);
			try
			{
				sub.runClean();
			}
			catch (Exception e)
			{
			}
			if (debug)
				System.err.println("End selection clean");
		}
	}

	/**
	 * Meghivja newman projekciot a centerAtom, neighborAtom, theAtom pontokra
	 * és elforgatja a masodikat addig amig a stereofle szerint ne lessen
	 *         O
	 *        /
	 *    N_ /_
	 *  \
	 *   N  O
	 *
	 */
	boolean checkStereoRotation(int neighborAtom, int centerAtom, int theAtom)
	{
		MoleculeGraph mgraph = graph;
		// 120 fok
		double dtheta = 2.0943951023931953;

		MolAtom atomN = mgraph.getAtom(neighborAtom);
		MolAtom atomC = mgraph.getAtom(centerAtom);
		MolAtom atomAA = mgraph.getAtom(theAtom);
		int centerBondIndex = bondIndex[centerAtom][theAtom];
		MolBond bond1 = mgraph.getBond(centerBondIndex);
		MolBond bond2 = mgraph.getBond(bondIndex[neighborAtom][centerAtom]);
		double length = mgraph.getDesiredLength(bond1);
		// When theAtom is a stereo atom, centerAtom is first moved one bond length from theAtom,
		// on the side opposite the mean of theAtom's other neighbours.
		if ((atomFlags2[theAtom] & 1) != 0)
		{
			double avgx = 0.0;
			double avgy = 0.0;
			int count = 0;
			int n = adjacency[theAtom].length;
			for (int j = 0; j < n; j++)
			{
				int index2 = adjacency[theAtom][j];
				if (index2 != centerAtom)
				{
					avgx += mgraph.getAtom(index2).getX();
					avgy += mgraph.getAtom(index2).getY();
					count++;
				}
			}
			avgx /= count;
			avgy /= count;
			double projx = atomAA.getX() - avgx;
			double projy = atomAA.getY() - avgy;
			double nx = projx;
			double ny = projy;
			double nlength = Math.sqrt(nx * nx + ny * ny);
			atomC.setXYZ(atomAA.getX() + nx / nlength * length,
					atomAA.getY() + ny / nlength * length, 0.0);
		}
		double lengtha = mgraph.getDesiredLength(bond2);
		double ax = atomAA.getX() - atomC.getX();
		double ay = atomAA.getY() - atomC.getY();

		double cosdtheta = Math.cos(dtheta);
		double sindtheta = Math.sin(dtheta);
		// This rotates the C→AA vector clockwise by dtheta. For a = (1, 0) the result is (-0.5,
		// -0.866).
		double nx = cosdtheta * ax + sindtheta * ay;
		double ny = cosdtheta * ay - sindtheta * ax;
		double nlength = Math.sqrt(nx * nx + ny * ny);

		atomN.setXYZ(atomC.getX() + nx / nlength * lengtha,
				atomC.getY() + ny / nlength * lengtha, 0.0);
		// The placement is accepted when the bond's computed stereo bits match the requested ones,
		// bits 0x60 of stereoFlags.
		if ((stereoFlags[centerBondIndex] & 0x60) ==
				bond1.calcStereo2())
			return true;

		// Second try with the opposite turn. If it also fails, atomN stays at this position and
		// false is returned.
		cosdtheta = Math.cos(-dtheta);
		sindtheta = Math.sin(-dtheta);
		nx = cosdtheta * ax + sindtheta * ay;
		ny = cosdtheta * ay - sindtheta * ax;
		nlength = Math.sqrt(nx * nx + ny * ny);

		atomN.setXYZ(atomC.getX() + nx / nlength * lengtha,
				atomC.getY() + ny / nlength * lengtha, 0.0);

		if ((stereoFlags[centerBondIndex] & 0x60) ==
				bond1.calcStereo2())
			return true;

		return false;
	}

	/**
	 *     0
	 *    ||\
	 *    N O\
	 *       N
	 *
	 *   forgassa a 0-t a 0-N pont korul
	 *
	 */
	void rotateNeighbours(int atom1, int atom2)
	{
		MoleculeGraph mgraph = graph;
		MolAtom atomC = mgraph.getAtom(atom1);
		MolAtom atomN = mgraph.getAtom(atom2);
		MoleculeGraph subgraph = new MoleculeGraph();
		// Gathers, through addAcrossBond, what is attached to atom1 through every bond except the
		// one to atom2.
		for (int i = 0, n = adjacency[atom1].length; i < n; ++i)
		{
			int atomi = adjacency[atom1][i];
			if (atomi != atom2)
			{
				MolBond bond = mgraph.getBond(bondIndex[atom1][atomi]);
				addAcrossBond(subgraph, atomC, bond);
			}
		}

		double cx = atomC.getX();
		double cy = atomC.getY();
		double nx = atomN.getX();
		double ny = atomN.getY();
		nx -= cx;
		ny -= cy;
		CTransform3D transat = new CTransform3D();
		transat.setTranslation(-cx, -cy, 0.0);
		CTransform3D transm = new CTransform3D();
		// A half turn about the in-plane atom1→atom2 axis mirrors the collected substituents
		// across the bond line. With the two translations around it, the pivot is atom1's position
		// rather than the origin.
		transm.setRotation(nx, ny, 0.0, Math.PI);
		transm.setTranslation(cx, cy, 0.0);
		// The transforms are composed so the shift to the origin acts first, then the rotation,
		// then the shift back.
		transm.mul(transat);
		subgraph.transform(transm);
		int n = subgraph.getAtomCount();
		for (int i = 0; i < n; ++i)
		{
			MolAtom atom = subgraph.getAtom(i);
			// A half turn about an in-plane axis keeps z at 0 only up to rounding, so z is reset
			// here.
			atom.setZ(0.0);
		}
	}

	static void clearBondFlags(MoleculeGraph graph)
	{
		for (int i = 0, n = graph.getBondCount(); i < n; ++i)
		{
			MolBond bond = graph.getBond(i);
			// 0x18 equals 24. Bonds with both bits set keep them; every other bond gets
			// setFlags(0, 24).
			if ((bond.getFlags() & 0x18) != 24)
				bond.setFlags(0, 24);
		}
	}

	/**
	 * Megadja az atom azon koteset, amely a megadott kotessel a masodik
	 * legnagyobb szoget zarja be.
	 */
	MolBond getWidestAngleBond(int startAtom, MolBond bond1)
	{
		MoleculeGraph mgraph = graph;
		MolAtom atomStart = mgraph.getAtom(startAtom);
		MolAtom atom1 = (MolAtom)bond1.getOtherNode(atomStart);
		double y = atom1.getY() - atomStart.getY();
		double x = atom1.getX() - atomStart.getX();

		double angle1 = Math.atan2(y, x);
		if (angle1 < 0.0)
			angle1 += 2.0 * Math.PI;
		int atomStartIndex = mgraph.indexOf(atomStart);

		Vector v = new Vector();

		for (int i = 0, n = adjacency[atomStartIndex].length; i < n; ++i)
		{
			Object[] tmp;
			tmp = new Object[2];
			MolAtom atom2 = mgraph.getAtom(adjacency[atomStartIndex][i]);
			y = atom2.getY() - atomStart.getY();
			x = atom2.getX() - atomStart.getX();

			double angle2 = Math.atan2(y, x);
			if (angle2 < 0.0)
				angle2 += 2.0 * Math.PI;
			// Counter-clockwise angle from bond1 in [0, 2π). The neighbour on bond1 itself yields
			// about 0.
			double diffa = angle2 - angle1;
			if (diffa < 0.0)
				diffa += 2.0 * Math.PI;

			Double d = new Double(diffa);
			tmp[0] = mgraph.getBond(bondIndex[atomStartIndex][adjacency[atomStartIndex][i]]);
			tmp[1] = d;
			v.addElement(tmp);
		}

		// removeElement matches the array by identity, so exactly the largest entry goes and the
		// second largest is returned. Example: neighbours at 0°, 120° and 240° from bond1 give
		// 120° as the result. startAtom needs at least two neighbours, otherwise o is null on the
		// second call.
		Object o[] = getMaxAngleEntry(v);
		v.removeElement(o);
		o = getMaxAngleEntry(v);
		return (MolBond)o[0];
	}

	Object[] getMaxAngleEntry(Vector v)
	{
		Object[] theone = null;
		int n = v.size();
		// This starts below any angle in [0, 2π). Ties keep the first entry, and an empty vector
		// yields null.
		double max = -99.0;
		for (int i = 0; i < n; ++i)
		{
			double d = ((Double)((Object[])v.elementAt(i))[1]).doubleValue();
			if (max < d)
			{
				max = d;
				theone = (Object[])v.elementAt(i);
			}
		}
		return theone;
	}

	MolBond findStereoBond(MolAtom atom)
	{
		for (int i = 0, n = atom.getEdgeCount(); i < n; ++i)
		{
			MolBond bond = (MolBond)atom.getEdge(i);
			// Returns the first bond with either bit of 0x18 set, or null.
			if ((bond.getFlags() & 0x18) != 0)
				return bond;
		}
		return null;
	}

	/**
	 * 2 vonal legkisebb tavolsaga.
	 * Ha a madvonalak metszik egymast akkor  0 tavolsagot ad vissza
	 */
	static double bondDistance(MolBond b1, MolBond b2)
	{
		double min = 999.0;
		double dist;

		// Crossing bonds count as distance 0.
		if (bondsCross(b1, b2))
			return 0;

		double x1;
		double x2;
		double x3;
		double y1;
		double y2;
		double y3;

		x1 = b1.getAtom1().getX();
		x2 = b1.getAtom2().getX();
		y1 = b1.getAtom1().getY();
		y2 = b1.getAtom2().getY();

		x3 = b2.getAtom1().getX();
		y3 = b2.getAtom1().getY();

		// u is the foot of b2's endpoint on b1, as a fraction of b1. Only feet inside the segment
		// count; otherwise 999 serves as a sentinel. Example: b1 from (0,0) to (2,0) and point
		// (1,1) give u = 0.5 and distance 1. A zero-length b1 makes u non-finite, so it never
		// counts.
		double lsq = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		double u = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lsq;

		if (u >= 0 && u <= 1)
			dist = Math.abs(((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / Math.sqrt(lsq));
		else
			dist = 999;
		min = Math.min(min, dist);

		x3 = b2.getAtom2().getX();
		y3 = b2.getAtom2().getY();
		u = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lsq;
		if (u >= 0 && u <= 1)
			dist = Math.abs(((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / Math.sqrt(lsq));
		else
			dist = 999;
		min = Math.min(min, dist);


		x1 = b2.getAtom1().getX();
		x2 = b2.getAtom2().getX();
		y1 = b2.getAtom1().getY();
		y2 = b2.getAtom2().getY();

		lsq = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);

		x3 = b1.getAtom1().getX();
		y3 = b1.getAtom1().getY();
		u = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lsq;
		if (u >= 0 && u <= 1)
			dist = Math.abs(((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / Math.sqrt(lsq));
		else
			dist = 999;
		min = Math.min(min, dist);

		x3 = b1.getAtom2().getX();
		y3 = b1.getAtom2().getY();
		u = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lsq;
		if (u >= 0 && u <= 1)
			dist = Math.abs(((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / Math.sqrt(lsq));
		else
			dist = 999;
		// ez a tavolsag csak akkor szamit, ha legfeljebb 1
		if (dist >= 0 && dist <= 1)
			min = Math.min(min, dist);
		// If any perpendicular foot lay inside a segment, that minimum is returned. Otherwise the
		// endpoint-based distances below are used.
		if (min < 998.0)
			return min;

		x1 = b1.getAtom1().getX();
		x2 = b1.getAtom2().getX();
		y1 = b1.getAtom1().getY();
		y2 = b1.getAtom2().getY();

		x3 = b2.getAtom1().getX();
		y3 = b2.getAtom1().getY();

		double distance2;

		double length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		double f = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / length;

		if (f < 0)
			dist = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		else if (f > 1)
			dist = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
		else
			dist = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / length;

		x3 = b2.getAtom2().getX();
		y3 = b2.getAtom2().getY();
		f = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / length;
		if (f < 0)
			distance2 = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		else if (f > 1)
			distance2 = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
		else
			distance2 = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / length;

		// The perpendicular branches are signed, hence abs.
		double distance = Math.min(Math.abs(dist), Math.abs(distance2));

		x1 = b2.getAtom1().getX();
		x2 = b2.getAtom2().getX();
		y1 = b2.getAtom1().getY();
		y2 = b2.getAtom2().getY();

		x3 = b1.getAtom1().getX();
		y3 = b1.getAtom1().getY();
		length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		f = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / length;
		if (f < 0)
			dist = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		else if (f > 1)
			dist = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
		else
			dist = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / length;
		x3 = b1.getAtom2().getX();
		y3 = b1.getAtom2().getY();
		f = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / length;
		if (f < 0)
			distance2 = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		else if (f > 1)
			distance2 = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
		else
			distance2 = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / length;
		distance = Math.min(distance, Math.abs(dist));
		distance = Math.min(distance, Math.abs(distance2));
		return distance;

	}

	/**
	 * Metszi e egymast a ket vonal, meredekseg szerint.
	 */
	static boolean bondsCross(MolBond b1, MolBond b2)
	{
		double epsilon = 0.01;

		MolAtom atomA = b1.getAtom1();
		MolAtom atomB = b1.getAtom2();
		MolAtom atomC = b2.getAtom1();
		MolAtom atomD = b2.getAtom2();

		// befoglalo teglalapok atfedese
		double minX1;
		double maxX1;
		double minY1;
		double maxY1;
		double minX2;
		double maxX2;
		double minY2;
		double maxY2;

		double ax = atomA.getX();
		double bx = atomB.getX();
		double ay = atomA.getY();
		double by = atomB.getY();
		double cx = atomC.getX();
		double dx = atomD.getX();
		double cy = atomC.getY();
		double dy = atomD.getY();

		minX1 = ax;
		maxX1 = bx;
		if (bx < ax)
		{
			minX1 = bx;
			maxX1 = ax;
		}

		minX2 = cx;
		maxX2 = dx;
		if (dx < cx)
		{
			minX2 = dx;
			maxX2 = cx;
		}

		if (!rangesOverlap(minX1, maxX1, minX2, maxX2))
			return false;

		minY1 = ay;
		maxY1 = by;
		if (by < ay)
		{
			minY1 = by;
			maxY1 = ay;
		}
		minY2 = cy;
		maxY2 = dy;
		if (dy < cy)
		{
			minY2 = dy;
			maxY2 = cy;
		}
		if (!rangesOverlap(minY1, maxY1, minY2, maxY2))
			return false;

		// a valodi szamitgatas
		double dxAB = bx - ax;
		double dxCD = dx - cx;
		double dyAB = by - ay;
		double dyCD = dy - cy;

		// m1 or m2 is infinite for a vertical bond, but they are used only when neither bond is
		// vertical.
		double m1 = dyAB / dxAB;
		double m2 = dyCD / dxCD;
		double x = 0.0; // a metszespont X koord-ja

		// Parallel non-vertical bonds make m1 - m2 zero, so x is infinite or NaN and the range
		// test below fails.
		if ((dxAB != 0) && (dxCD != 0))
			x = (ax * m1 - cx * m2 + cy - ay) / (m1 - m2);
		else
		{
			// fuggoleges szakasz
			if (dxAB == 0)
				x = bx;
			// If both bonds are vertical, cx wins.
			if (dxCD == 0)
				x = cx;
		}

		// Only the x coordinate of the intersection is checked, with 0.01 slack at the ends.
		if ((x >= (minX1 - epsilon)) && (x <= (maxX1 + epsilon)) &&
				(x >= (minX2 - epsilon)) && (x <= (maxX2 + epsilon)))
			return true;
		else
			return false;
	}

	/**
	 * A ket megadott szakasznak van e kozos resze
	 */
	static boolean rangesOverlap(double a, double b, double c, double d)
	{
		// Assumes a ≤ b and c ≤ d. Touching ends count, e.g. [0,1] and [1,2] overlap.
		if (a <= c)
		{
			if (b >= c)
				return true;
		}
		else // c<=a
		{
			if (a <= d)
				return true;
		}
		return false;
	}

	/**
	 * Megadja a molekula hatarolo teglalapjanak koordinatait
	 * (minx, maxx, miny, maxy).
	 */
	static double[] getBounds(MoleculeGraph mgraph)
	{
		int n = mgraph.getAtomCount();
		double[] coords = new double[4];

		// An empty graph leaves these inverted sentinels, with min above max.
		double minx = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		for (int i = 0; i < n; ++i)
		{
			if (mgraph.getAtom(i).getX() < minx)
				minx = mgraph.getAtom(i).getX();
			if (mgraph.getAtom(i).getX() > maxx)
				maxx = mgraph.getAtom(i).getX();

			if (mgraph.getAtom(i).getY() < miny)
				miny = mgraph.getAtom(i).getY();
			if (mgraph.getAtom(i).getY() > maxy)
				maxy = mgraph.getAtom(i).getY();
		}
		coords[0] = minx;
		coords[1] = maxx;
		coords[2] = miny;
		coords[3] = maxy;
		return coords;
	}

	static double[] getBounds(MoleculeGraph[] mgraph)
	{
		double[] coords = new double[4];

		double minx = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		// Empty graphs in the array do not change the result, and an empty array returns the
		// sentinels.
		for (int j = 0; j < mgraph.length; ++j)
		{
			double[] tmp = getBounds(mgraph[j]);
			minx = minx > tmp[0] ? tmp[0] : minx;
			maxx = maxx < tmp[1] ? tmp[1] : maxx;
			miny = miny > tmp[2] ? tmp[2] : miny;
			maxy = maxy < tmp[3] ? tmp[3] : maxy;
		}
		coords[0] = minx;
		coords[1] = maxx;
		coords[2] = miny;
		coords[3] = maxy;
		return coords;
	}

}
