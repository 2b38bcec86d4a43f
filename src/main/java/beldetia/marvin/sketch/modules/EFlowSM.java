/*
 * Sketching state that draws curved electron-flow arrows (MEFlow) between atoms or bonds, building
 * on the polyline drawing of LineSM. Once a start point is set, every mouse move or drag appends
 * the pointer position to pathPoints. updateArc then fits a circle through the start, the latest
 * point and a chosen middle point to decide which side the arrow bends to. When the arrow is
 * finished, createPolyline builds a new MEFlow with the template's electron count, and
 * applyProperties adjusts its curvature and end setbacks. getAtoms, getBonds and getAtomGroups
 * derive atom and bond sets from the start point's atoms when a start point is set.
 */
package beldetia.marvin.sketch.modules;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Drawing class for double electron flow.
 *
 */
public class EFlowSM extends LineSM {
	private static final long serialVersionUID = 7628926124658632381L;

	/**
	 * flow holds the template returned by getObject, cast to MEFlow; setObject and the
	 * constructors refresh it.
	 */
	private transient MEFlow flow;

	/** pointer positions collected during move */
	private transient Vector pathPoints;

	public EFlowSM() {
		this(2);
	}

	public EFlowSM(EFlowSM sm) {
		super(sm);
		flow = (MEFlow)getObject();
		// Each recorded point is cloned into a new Vector, so the path of the copy can grow
		// separately from the original.
		if (sm.pathPoints != null) {
			pathPoints = new Vector();
			for (int i = 0; i < sm.pathPoints.size(); i++) {
				DPoint3 point = (DPoint3)sm.pathPoints.elementAt(i);
				pathPoints.addElement(point.clone());
			}
		}
	}

	/**
	 * The mode is 0, so SEGMENT_MODE is off and each flow is a single two-point arrow. EFlowSM()
	 * passes 2 electrons and EFlow1SM passes 1.
	 */
	protected EFlowSM(int numElectrons) {
		super(new MEFlow(numElectrons), 0);
		flow = (MEFlow)getObject();
		flow.setArrowWidth(MEFlow.HEAD, 0.4);
		flow.setArrowLength(MEFlow.HEAD, 0.5);
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#setObject(beldetia.struc.MObject)
	 */
	public void setObject(MObject o) {
		super.setObject(o);
		flow = (MEFlow)o;
	}

	/**
	 * Gets the drawn electron flow object.
	 * @return The objects of this drawing.
	 */
	public MEFlow getFlow() {
		return flow;
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#clone()
	 */
	public Object clone() {
		return new EFlowSM(this);
	}

	/**
	 * Sets the starting point of the drawing.
	 * @param p starting point of electron flow
	 * @see beldetia.marvin.sketch.modules.LineSM#setStartPoint(beldetia.struc.MPoint)
	 */
	protected void setStartPoint(MPoint p) {
		super.setStartPoint(p);
		// A new start point restarts the recorded path at its location and resets the bend to 120
		// degrees, keeping the sign: a previous angle of -150 becomes -120, and 0 becomes 120. A
		// null start point, which reset also sets, drops the path and so stops updateArc.
		if (p != null) {
			pathPoints = new Vector();
			pathPoints.addElement(p.getLocation());
			double sign = getPolyline().getArcAngle() >= 0 ?
				120.0 : -120.0;
			getPolyline().setArcAngle(sign);
		} else
			pathPoints = null;
	}

	/**
	 * @see beldetia.marvin.sketch.modules.LineSM#mouseMoved(int)
	 */
	public boolean mouseMoved(int modifiers) {
		if (pathPoints != null)
			updateArc();
		return super.mouseMoved(modifiers);
	}

	/**
	 * @see beldetia.marvin.sketch.modules.LineSM#mouseDragged(int) 
	 */
	public boolean mouseDragged(int modifiers) {
		if (pathPoints != null)
			updateArc();
		return super.mouseDragged(modifiers);
	}

	private void updateArc() {
		// Every call appends the pointer position, so the path grows with each move. At least
		// three points are needed to fit a circle.
		pathPoints.addElement(getEditor().getPointerPos());
		int n = pathPoints.size();
		if (n < 3)
			return;
		DPoint3 p1 = (DPoint3)pathPoints.elementAt(0),
		p3 = (DPoint3)pathPoints.elementAt(n - 1);
		double xc = (p1.x + p3.x) / 2, yc = (p1.y + p3.y) / 2,
		zc = (p1.z + p3.z) / 2,
		distance = p1.distance(p3);

		// A start and end closer than 1e-9 give no chord direction, so the bend is left as it is.
		if (distance < 1.0e-9)
			return;

		double dirx = (p3.x - p1.x) / distance,
		diry = (p3.y - p1.y) / distance,
		dirz = (p3.z - p1.z) / distance;

		DPoint3 p2 = null;
		double min = Double.MAX_VALUE;
		// Among the interior points, p2 is the one with the smallest offset from the chord
		// midpoint, with each coordinate's offset scaled by the matching component of the unit
		// chord direction. The earliest point wins ties.
		for (int i = 1; i < n - 1; ++i) {
			DPoint3 pi = (DPoint3)pathPoints.elementAt(i);
			double d = Math.sqrt(
					      (pi.x - xc) * dirx * (pi.x - xc) * dirx +
					      (pi.y - yc) * diry * (pi.y - yc) * diry +
					      (pi.z - zc) * dirz * (pi.z - zc) * dirz);
			if (p2 == null || d < min) {
				p2 = pi;
				min = d;
			}
		}

		double angle = arcAngleOf(p1, p2, p3);
		// Only the sign of the fitted sweep is used, to bend the arrow by 150 degrees to one side.
		// A zero result, for collinear points, keeps the current angle.
		if (angle != 0)
			getPolyline().setArcAngle(angle > 0 ?
			    150.0 : -150.0);
	}

	/**
	 * Fits a circle through the three points in the xy plane, ignoring z, and returns the sweep
	 * from p1 to p3 in radians. The sweep is positive when p2 lies on the way from p1 to p3 in the
	 * direction of decreasing atan2 angle, and negative otherwise.
	 */
	private double arcAngleOf(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
		double x1square = p1.x * p1.x + p1.y * p1.y,
		x2square = p2.x * p2.x + p2.y * p2.y,
		x3square = p3.x * p3.x + p3.y * p3.y;
		double A =
			(1 * x3square - 1 * x1square) * (p2.y - p1.y) -
			(1 * x2square - 1 * x1square) * (p3.y - p1.y);
		double B =
			2 * ((p3.x - p1.x) * (p2.y - p1.y) - (p3.y - p1.y) * (p2.x - p1.x));
		// B is zero when the three points are collinear and no circle exists, so 0 is returned.
		if (Math.abs(B) < 1.0e-9)
			return 0;
		double xcenter = A / B;
		// ycenter is solved from whichever chord has the larger y extent, so the division is not
		// by a near-zero y difference.
		double ycenter = (Math.abs(p2.y - p1.y) > Math.abs(p3.y - p1.y)) ?
				  (x2square - x1square - 2 * (p2.x - p1.x) * xcenter) / (2 * (p2.y - p1.y)) :
				  (x3square - x1square - 2 * (p3.x - p1.x) * xcenter) / (2 * (p3.y - p1.y));
		double radius = Math.sqrt((p1.x - xcenter) * (p1.x - xcenter) + (p1.y - ycenter) * (p1.y - ycenter));

		double angle1 = Math.atan2(p1.y - ycenter, p1.x - xcenter);
		double angle2 = Math.atan2(p2.y - ycenter, p2.x - xcenter);
		double angle3 = Math.atan2(p3.y - ycenter, p3.x - xcenter);

		double dAngle2 = angle1 - angle2;
		if (dAngle2 < 0)
			dAngle2 += 2 * Math.PI;
		double dAngle3 = angle1 - angle3;
		if (dAngle3 < 0)
			dAngle3 += 2 * Math.PI;
		return dAngle2 < dAngle3 ? dAngle3 : dAngle3 - 2 * Math.PI;
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#getAtoms(beldetia.struc.MoleculeGraph)
	 */
	public MolAtom[] getAtoms(MoleculeGraph parent) {
		MolAtom[] atoms = getFlowAtoms();
		// Two flow atoms, the ends of the starting bond, are returned as they are. Otherwise every
		// atom of the parent's graph union is returned, except those with atomic number 116.
		if (atoms != null && atoms.length == 2)
			return atoms;
		else {
			Vector atomVector = parent.getGraphUnion().getNodeVector();
			for (int i = atomVector.size() - 1; i >= 0; --i)
				if (((MolAtom)atomVector.elementAt(i)).getAtno() == 116)
					atomVector.removeElementAt(i);
			MolAtom[] result = new MolAtom[atomVector.size()];
			atomVector.copyInto(result);
			return result;
		}
	}

	/**
	 * @see beldetia.marvin.sketch.modules.LineSM#isBondSelectable()
	 */
	public boolean isBondSelectable() {
		return super.isBondSelectable();
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#getBonds(beldetia.struc.MoleculeGraph)
	 */
	public MolBond[] getBonds(MoleculeGraph parent) {
		MolAtom[] atoms = getFlowAtoms();
		// With no start point all bonds of the parent are returned, and with one start atom only
		// that atom's bonds are returned.
		if (atoms == null)
			return parent.getBondArray();
		else if (atoms.length == 1) {
			MolBond[] result = new MolBond[atoms[0].getBondCount()];
			for (int i = 0; i < result.length; ++i)
				result[i] = atoms[0].getBond(i);
			return result;
		} else {
			// The two start atoms are bonded, as canStartAt requires, so their shared bond appears
			// in both bond counts and is subtracted twice: atoms with 3 and 2 bonds give 3 + 2 - 2
			// = 3 slots.
			MolBond[] result = new MolBond[
				atoms[0].getBondCount() + atoms[1].getBondCount() - 2];
			for (int i = 0, k = 0; i < 2; ++i)
				for (int j = 0; j < atoms[i].getBondCount(); ++j) {
					MolBond bond = atoms[i].getBond(j);
					if (bond.getAtom1() == atoms[1 - i] || bond.getAtom2() == atoms[1 - i])
						continue; // Omit bond between the starting and ending atoms
					result[k++] = bond;
				}
			return result;
		}
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#isLocked()
	 */
	public boolean isLocked() {
		// The state counts as locked while a start point is set.
		return getStartPoint() != null;
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#getScale()
	 */
	public double getScale() {
		return 0.3;
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#getAtomGroups(beldetia.struc.MoleculeGraph)
	 */
	public MolAtom[][] getAtomGroups(MoleculeGraph parent) {
		MolAtom[] atoms = getFlowAtoms();
		if (atoms == null)
			return new MolAtom[][] {};
		else {
			// fillAtomGroups is called twice: first with a null target to count the pairs, then to
			// fill an array of that size.
			MolAtom[][] result = new MolAtom[fillAtomGroups(parent, atoms, null)][];
			fillAtomGroups(parent, atoms, result);
			return result;
		}
	}

	private MolAtom[] getFlowAtoms() {
		MAtomSetPoint start = (MAtomSetPoint)getStartPoint();
		return start != null ? start.getAtoms() : null;
	}

	private static int fillAtomGroups(MoleculeGraph parent, MolAtom[] flowAtoms,
					  MolAtom[][] target) {
		int count = 0;
		// Each atom that does not have atomic number 116 and is neither a flow atom nor bonded to
		// one yields one pair per flow atom. With two flow atoms and 4 such atoms, the result has
		// 8 pairs.
		for (int i = 0; i < parent.getAtomCount(); ++i) {
			MolAtom atom = parent.getAtom(i);
			if (atom.getAtno() == 116)
				continue;
			boolean isColliding = false;
			for (int j = 0; j < flowAtoms.length; ++j)
				if (flowAtoms[j] == atom || flowAtoms[j].isBoundTo(atom)) {
					isColliding = true;
					break;
				}
			if (isColliding)
				continue;
			for (int j = 0; j < flowAtoms.length; ++j) {
				MolAtom[] hit = new MolAtom[] { flowAtoms[j], atom };
				if (target != null)
					target[count] = hit;
				++count;
			}
		}
		return count;
	}

	/**
	 * @see beldetia.marvin.sketch.modules.LineSM#createPolyline(beldetia.struc.MPoint, beldetia.struc.MPoint)
	 */
	protected MPolyline createPolyline(MPoint a1, MPoint a2) {
		MEFlow flow = getFlow();
		// The new flow takes the electron count of the template flow, not a fixed value.
		MEFlow newFlow = new MEFlow(a1, a2, flow.getNumElectrons());
		applyProperties(newFlow);
		return newFlow;
	}

	/**
	 * @see beldetia.marvin.sketch.modules.LineSM#applyProperties(beldetia.struc.graphics.MPolyline)
	 */
	protected void applyProperties(MPolyline target) {
		super.applyProperties(target);
		DPoint3 p1 = target.getPointRef(0).getLocation(),
		p2 = target.getPointRef(1).getLocation();
		double length = p1.distance(p2);

		// limit curvature when the two fixed ends are close
		if (true) {
			double arcAngle = Math.abs(target.getArcAngle());
			double sign = target.getArcAngle() > 0 ? 1 : -1;
			// While the arc length (radius times angle in radians) is below 2.0, the angle moves
			// 10% closer to 360 degrees, keeping the original sign: 150 becomes 360 - 210 * 0.9 =
			// 171.
			while (target.getArcRadius() * Math.abs(arcAngle * Math.PI / 180) < 2.0) {
				arcAngle = 360 - (360 - arcAngle) * 0.9;
				target.setArcAngle(sign * arcAngle);
			}
		}

		// create setbacks
		if (true) {
			double setbackAtom1 = 0.25,
			setbackAtom2 = 0.15;
			// An end on a single atom is set back by 0.25 and an end on a two-atom set by 0.15.
			// Ends that are not atom-set points keep their skip.
			for (int i = 0; i < 2; ++i) {
				MPoint pi = target.getPointRef(i);
				if (!(pi instanceof MAtomSetPoint))
					continue;
				target.setSkip(i, ((MAtomSetPoint)pi).getAtoms().length == 1 ?
					setbackAtom1 : setbackAtom2);
			}
		}
	}

	/**
	 * @see beldetia.marvin.sketch.modules.LineSM#canStartAt(beldetia.struc.MPoint)
	 */
	protected boolean canStartAt(MPoint position) {
		if (!super.canStartAt(position))
			return false;
		if (!(position instanceof MAtomSetPoint))
			return false;
		MolAtom[] atoms = ((MAtomSetPoint)position).getAtoms();
		// A flow may start at one atom or at two atoms joined by a bond.
		return atoms.length == 1 ||
			atoms.length == 2 && atoms[0].isBoundTo(atoms[1]);
	}

	/**
	 * @see beldetia.marvin.sketch.modules.LineSM#canEndAt(beldetia.struc.MPoint)
	 */
	protected boolean canEndAt(MPoint position) {
		if (!super.canEndAt(position))
			return false;
		if (!(position instanceof MAtomSetPoint))
			return false;
		MolAtom[] atoms = ((MAtomSetPoint)position).getAtoms();
		// The end may be one atom or any two atoms, whether bonded or not.
		return atoms.length == 1 || atoms.length == 2;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// state format

	private void writeObject(ObjectOutputStream s) throws IOException {
		// Version 0 writes only this byte. readObject rejects any higher version.
		s.writeByte(0);
	}

	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		// Only this class's own version byte is read here, and versions above 0 are refused.
		int version = s.readByte();
		if (version > 0)
			throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
	}
}
