package beldetia.struc.graphics;

import beldetia.struc.CEdge;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The class of polylines representing electron flow in chemical reactions. 
 * Its end points may refer to atoms or bonds through <tt>MAtomSetPoint</tt> objects.
 */
public class MEFlow extends MPolyline {
	public static final int E_SOURCE = 0;
	public static final int E_SINK = 1;

	private static final long serialVersionUID = 891769518407563834L;
	/**
	 * Creates an empty EFlow object with a full arrow head.
	 */
	public MEFlow(){
		// 2 is neither E_SOURCE nor E_SINK, so the head gets flags 0, which is the full arrow.
		this(null,null,2);
	}

	public MEFlow(int flowType){
		this(null,null,flowType);
	}

	/**
	 * Creates an EFlow object between the given points with the given flow type.
	 * Other parts of the graphics attributes will be set to default.
	 */
	public MEFlow(MPoint pt1, MPoint pt2, int FLOWTYPE){
		super(pt1,pt2,null,null);
		// Only E_SINK gives a half head, which getNumElectrons reports as one electron. Any other
		// flow type gives two.
		setArrowFlags(MPolyline.HEAD, FLOWTYPE == E_SINK ? ARROW_HALF_LEFT : 0);
		setArrowLength(MPolyline.HEAD, 0.6);
		setArrowWidth(MPolyline.HEAD, 0.5);
		setArcAngle(150.0);
	}

	/**
	 * Returns the number of transferred electrons.
	 */
	public int getNumElectrons(){
		int headFlag = getArrowFlags(MPolyline.HEAD) & MPolyline.ARROW_HALF_MASK;
		return (headFlag == MPolyline.ARROW_HALF_LEFT || headFlag == MPolyline.ARROW_HALF_RIGHT) ? 1 : 2; 
	}
	
	protected MEFlow(MEFlow flow){
		super(flow);
	}

	public Object clone(){
		return new MEFlow(this);
	}

	/**
	 * Returns null for an out-of-range end or a plain point, and the atom for a one-atom set.
	 * Otherwise it returns the edge between the first two atoms, or the atom array if they are not
	 * joined. An empty set would throw.
	 */
	public Object getMolObject(int end){
		MPoint p = end < getPointRefCount() ? getPointRef(end) : null;
		if(p != null && p instanceof MAtomSetPoint){
			MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
			if(atoms.length == 1)
				return atoms[0];
			CEdge edge = atoms[0].getEdgeTo(atoms[1]);
			return edge != null ? edge : atoms;
		}
		return null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only a version byte is written because this class adds no fields of its own.
		out.writeByte(0);  // version
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte version = in.readByte();
		if (version > 0)
			throw new IOException("Cannot deserialize EFlow object with future version ("+version+")");
	}
}
