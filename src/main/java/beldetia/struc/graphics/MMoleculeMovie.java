package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents an animation of <tt>Molecule</tt>s. Each frame is a <tt>Molecule</tt>;
 * points and distances are taken from the current frame.
 */
public class MMoleculeMovie extends MObject {
	
	private static final long serialVersionUID = 6476041884742537582L;

	private transient Molecule[] molecules;
	private transient int currentFrameIndex;
	
	
	/**
	 * Constructs a <tt>MMoleculeMovie</tt> data model object on the <tt>Molecule</tt>s 
	 * passed in the argument.
	 */
	public MMoleculeMovie(Molecule[] newmolecules){
		super(null,null,null);	
		currentFrameIndex=0;
		// A null or empty input is replaced by one empty frame, so there is always a current frame
		// and isEmpty can test molecules[0].
		if (newmolecules==null || newmolecules.length==0){
			molecules=new Molecule[1];
			molecules[0]=new Molecule();
		}
		else{
			int Count=newmolecules.length;
			molecules=new Molecule[Count];
			// Copies the array only; the Molecule objects are shared with the caller.
			System.arraycopy(newmolecules,0,molecules,0,Count); 
		}
	}

	/**
	 * A protected normal copy constructor used internally by clone.
	 * A separate copy of molecules is used.
	 */
	protected MMoleculeMovie(MMoleculeMovie animation) {
		super(animation);
		currentFrameIndex=animation.currentFrameIndex;
		int Count=animation.molecules.length;
		molecules=new Molecule[Count];
		// Each frame is cloned, so the copy can be transformed or selected independently.
		for (int i=0;i<Count;i++){
			molecules[i]=(Molecule)(animation.molecules[i].clone());
		}
	}

	/**
	 * Retrieves the number of frames.
	 */
	public int getMoleculeCount(){
		return molecules.length;
	}
	
	
	/**
	 * Retrieves the <tt>i</tt>-th frame.
	 */
	public Molecule getMolecule(int i){
		return molecules[i];
	}

	/**
	 * Retrieves the frames.
	 */
	public Molecule[] getMolecules(){
		// A new array of the same Molecule objects.
		Molecule[] retmolecules=new Molecule[molecules.length];
		System.arraycopy(molecules,0,retmolecules,0,retmolecules.length); 
		return retmolecules;
	}

	/**
	 * Retrieves the index of the current frame. 
	 */
	public int getCurrentFrameIndex() {
		return currentFrameIndex;
	}


	/**
	 * Sets the index of the current frame.
	 */
	public void setCurrentFrameIndex(int newFrameIndex) {
		currentFrameIndex = newFrameIndex;
	}


	/**
	 * Retrieves the current frame of the animation.
	 */
	public Molecule getCurrentMolecule(){
		return molecules[currentFrameIndex];
	}

	
	/**
	 * Clones the object.
	 */
	public Object clone() {
		return new MMoleculeMovie(this);
	}


	public boolean isEmpty(){
		return molecules.length == 1 && molecules[0].isEmpty();
	}
	
	
	public int getPointCount() { 
		return molecules[currentFrameIndex].getAtomCount(); 
	}

	public MPoint getPoint(int pointIndex) {
		MoleculeGraph mg = molecules[currentFrameIndex];
		return new MPoint(mg.getAtom(pointIndex).getLocation());
	}	

	/**
	 * Checks every frame, whereas the point and distance methods use only the current frame.
	 */
	public boolean containsAtom(MolAtom atom) { 
		for (int k=0;k<molecules.length;k++){
			if (molecules[k].contains(atom)) return true;
		}
		return false;
	}

	/**
	 * Transforms the atoms of all frames by the transformation passed in the argument.
	 */
	public void transform(CTransform3D ctrans, int formFlag) { 
		// All frames are transformed together so they stay aligned when the current frame changes.
		for (int k=0;k<molecules.length;k++){
			molecules[k].transform(ctrans); 
		}
	}
		
	/**
	 * Calculates the approximate center of the frames.
	 * The centers of the molecule frames are added to <tt>center</tt>,
	 * which is then divided by the number of frames.
	 */
	public void calcCenter(DPoint3 center) { 
		DPoint3 tmpcenter = new DPoint3(0,0,0);
		int count = molecules.length;
		for (int k=0;k<count;k++){
			molecules[k].calcCenter(tmpcenter);
			center.x += tmpcenter.x;
			center.y += tmpcenter.y;
			center.z += tmpcenter.z;
		}
		
		center.x /= count;
		center.y /= count;
		center.z /= count;
	}

	/**
	 * Calculates distance of the current frame of the animation from the given point (<tt>x</tt>,<tt>y</tt>).
	 * It transforms the object by <tt>trans</tt>.
	 */
	public double distanceFrom(double x, double y, CTransform3D trans) {
		return MChemicalStruct.distanceFrom(molecules[currentFrameIndex],x,y,trans);	
	}
	
	public void setSelected(boolean sel){
		super.setSelected(sel);
		for (int k=0;k<molecules.length;k++){
			MChemicalStruct.setSelected(molecules[k],sel);
		}
	}
	
	public boolean hasSelection(){
		for (int k=0;k<molecules.length;k++){
			if (MChemicalStruct.hasSelection(molecules[k])) return true;
		}
		return false;
	}

	public void unselectContents(){
		for (int k=0;k<molecules.length;k++){
			MChemicalStruct.setSelected(molecules[k],false);
		}
	}

	
	/**
	 * currentFrameIndex is not written, so after readObject it is 0.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeByte(0);  // version
		out.writeInt(molecules.length);
		for (int i = 0; i < molecules.length; i++){
			out.writeObject(molecules[i]);
		}
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte version = in.readByte();
		if (version > 0)
			throw new IOException("Cannot deserialize molecule animation with future version ("+version+")");
		
		
		int n = in.readInt();
		molecules = new Molecule[n];
		for (int i = 0; i < n; i++){
			molecules[i] = (Molecule)in.readObject();
		}
	}

}
