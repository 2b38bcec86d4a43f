package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Chemical structure object of the <tt>MDocument</tt> data model.
 * In <tt>MChemicalStruct</tt> objects only one <tt>MoleculeGraph</tt> is 
 * represented.
 * @see MoleculeGraph
 * @see MObject
 */
public class MChemicalStruct extends MObject {
	private transient MoleculeGraph graph;
	
	private static final long serialVersionUID = 7098670860634457343L;
	
	/**
	 * Constructs an <tt>MChemicalStruct</tt> object holding the given <tt>MoleculeGraph</tt>.
	 */
	public MChemicalStruct(MoleculeGraph newgraph) {
		super(null,null,null);
		graph = newgraph;
	}

	
	/**
	 * Clones the graph so the copy does not share atoms with the original.
	 */
	protected MChemicalStruct(MChemicalStruct cs) {
		super(cs);
		graph = (MoleculeGraph)cs.getMoleculeGraph().clone();
	}

	
	/**
	 * Returns the graph representing this MChemicalStruct.
	 **/
	public MoleculeGraph getMoleculeGraph() { 
		return graph; 
	}

	/**
	 * Clones the object.
	 */
	public Object clone() { return new MChemicalStruct(this); } 

	public boolean isEmpty(){
		return graph.isEmpty();
	}
	
	public int getPointCount() { 
		return graph.getAtomCount(); 
	}

	public MPoint getPoint(int pointIndex) {
		return new MPoint(graph.getAtom(pointIndex).getLocation());
	}	
	
	public boolean containsAtom(MolAtom atom) { return graph.contains(atom); }

	/**
	 * Transforms the atoms by the transformation passed in the argument.
	 */
	public void transform(CTransform3D transform, int cacheFlag) { graph.transform(transform); }
		
	/**
	 * Calculates the center of the MolAtoms.
	 */
	public void calcCenter(DPoint3 center) { graph.calcCenter(center); }

	/**
	 * Calculates the distance of the object from the given point (<tt>x</tt>,<tt>y</tt>).
	 * It transforms the object by <tt>trans</tt> before.
	 */
	public double distanceFrom(double x, double y, CTransform3D trans) {
		return distanceFrom(graph,x,y,trans);
	}

	/**
	 * Gives the smallest 2D distance, in x and y only after trans is applied, to any atom or to
	 * the inside of any bond. An empty graph gives Double.MAX_VALUE. Example: for a bond from
	 * (0,0) to (2,0) and the point (1,1), scalar1=1 and scalar2=-1, so the perpendicular distance
	 * is 1, which beats the atom distances of about 1.41.
	 */
	public static double distanceFrom(MoleculeGraph graph, double x, double y, CTransform3D trans){
		double min = Double.MAX_VALUE;
		MoleculeGraph mg = graph.getGraphUnion();
		DPoint3 pt = new DPoint3();
		for (int i = 0; i < mg.getAtomCount(); i++){
			mg.getAtom(i).getLocation(pt);
			if (trans != null)
				trans.transform(pt);
			double dx = pt.x-x;
			double dy = pt.y-y;
			double distance = Math.sqrt(dx*dx+dy*dy);
			if (distance < min)
				min = distance;
		}

		pt = new DPoint3();
		DPoint3 pt2 = new DPoint3();
		for (int i = 0; i < mg.getBondCount(); i++){
			MolBond bond = mg.getBond(i);
			MolAtom atom1 = bond.getAtom1();
			MolAtom atom2 = bond.getAtom2();
			atom1.getLocation(pt);
			atom2.getLocation(pt2);
			if (trans != null){
				trans.transform(pt);
				trans.transform(pt2);
			}
			double dx1 = x - pt.x;
			double dy1 = y - pt.y;
			double dx2 = x - pt2.x;
			double dy2 = y - pt2.y;
			double vx = pt2.x - pt.x;
			double vy = pt2.y - pt.y;
			// For a zero-length bond the division gives NaN. Both scalar tests then fail, so that
			// bond is skipped.
			double length = Math.sqrt(vx*vx+vy*vy);
			vx /= length;
			vy /= length;
			// finding if the point is between the ends of the bond
			double scalar1 = dx1*vx+dy1*vy;
			double scalar2 = dx2*vx+dy2*vy;
			// The bond only counts when the projected point lies strictly between its two ends.
			// Otherwise the atom distances already cover it.
			if (scalar1 > 0 && scalar2 < 0){
				// perpendicular distance from the bond line
				double distance = Math.abs(dx1*(-vy)+dy1*vx);
				if (distance < min)
					min = distance;
			}
		}
		return min;
	}
	
	
	public void setSelected(boolean sel){
		super.setSelected(sel);
		setSelected(graph,sel);
	}
	
	/**
	 * Selection is applied per atom across the graph union.
	 */
	public static void setSelected(MoleculeGraph mg, boolean sel){
		mg = mg.getGraphUnion();
		for (int i = 0; i < mg.getAtomCount(); i++)
			mg.getAtom(i).setSelected(sel);
	}
	
	public boolean hasSelection(){
		return hasSelection(graph);
	}
	
	public static boolean hasSelection(MoleculeGraph g){
		g = g.getGraphUnion();
		for (int i = 0; i < g.getAtomCount(); i++){
			if (g.getAtom(i).isSelected())
				return true;
		}
		return false;
	}
	
	/**
	 * Clears only the atoms; the object's own selected flag is left as it is.
	 */
	public void unselectContents(){
		MoleculeGraph g = graph.getGraphUnion();
		for (int i = 0; i < g.getAtomCount(); i++){
			g.getAtom(i).setSelected(false);
		}
	}
	
	
	/**
	 * The graph is transient and is written after a version byte. Version 0 is the only one
	 * readObject accepts.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeByte(0);  // version
		out.writeObject(graph);
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte version = in.readByte();
		if (version > 0)
			throw new IOException("Cannot deserialize molecule graph object with future version ("+version+")");
		graph = (MoleculeGraph)in.readObject();
	}
}
