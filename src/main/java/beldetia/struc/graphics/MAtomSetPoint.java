/*
 * Represents a point whose coordinates are the centroid of a set of atoms, so the point follows
 * the atoms as they move. The getters average the atom coordinates, and setXYZ shifts every atom
 * by the same offset. checkValidity and finishCloning tie the atoms to the MChemicalStruct objects
 * of a document. Because the atom array is transient, custom serialization writes a version byte,
 * the count and then each atom.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class MAtomSetPoint extends MPoint{

	/**
	 * Never null after construction or deserialization; every setter and constructor stores a
	 * fresh array, but the MolAtom objects themselves are shared.
	 */
	private transient MolAtom[] atoms;

	private static final long serialVersionUID = 5932389976054063500L;
	

	public MAtomSetPoint(){
		super(0,0,0);
		this.atoms = new MolAtom[0];
	}

	
	public MAtomSetPoint(MolAtom[] atoms) {
		super(0,0,0);
		this.atoms = new MolAtom[atoms.length];
		System.arraycopy(atoms,0,this.atoms,0,atoms.length);
	}
		
	public MAtomSetPoint(MAtomSetPoint point) {
		super(point);
		atoms = new MolAtom[point.atoms.length];
		System.arraycopy(point.atoms,0,atoms,0,point.atoms.length);
	}
		
	/**
	 * Compares atoms by reference and in order, so the same atoms in a different order are not
	 * equal; only then is the superclass comparison applied.
	 */
	public boolean equals(MAtomSetPoint pt) {
		if (atoms.length != pt.atoms.length)
			return false;
		
		for (int i = 0; i < atoms.length; i++){
			if (atoms[i] != pt.atoms[i])
  			return false;
		}
		
		return super.equals(pt);
	}
	
	// implementing MPoint
	public boolean equals(MPoint pt) {
		return (pt instanceof MAtomSetPoint)&&equals((MAtomSetPoint)pt);
	}
	    
	// java.lang.Object methods
	public boolean equals(Object o) {
		return (o instanceof MAtomSetPoint) && equals((MAtomSetPoint)o);
	}

	public Object clone() { return new MAtomSetPoint(this); } 

	
	/**
	 * Sets the atom array object.
	 * The parameters' array objects is copied into the
	 * internal array object.
	 * @see #getAtoms
	 */
	public void setAtoms(MolAtom[] otherAtoms) {
		atoms = new MolAtom[otherAtoms.length];
		System.arraycopy(otherAtoms,0,atoms,0,otherAtoms.length);
	}

	
	/**
	 * Returns a copy of atoms contained by the set.
	 * @see #setAtoms
	 */
	public MolAtom[] getAtoms() {
		MolAtom[] ret = new MolAtom[atoms.length];
		System.arraycopy(atoms,0,ret,0,atoms.length);
		return ret;
	}

	
	public boolean containsAtom(MolAtom atom) {
		for (int i = 0; i < atoms.length; i++){
			if (atoms[i] == atom)
				return true;
		}
		return false;
	}
	
	/**
	 * Replaces every occurrence of oldAtom, not just the first one.
	 */
	public void replaceAtom(MolAtom oldAtom, MolAtom newAtom){
		for (int i = 0; i < atoms.length; i++){
			if (atoms[i] == oldAtom)
				atoms[i] = newAtom;
		}
	}

	
	public double getX() {
		double sum = 0;
		for (int i = 0; i < atoms.length; i++){
			sum += atoms[i].getX();
		}
		// With an empty atom array this is 0/0, giving NaN; the same holds for getY and getZ.
		return (sum / atoms.length);
	}

	public double getY() {
		double sum = 0;
		for (int i = 0; i < atoms.length; i++){
			sum += atoms[i].getY();
		}
		return (sum / atoms.length);
	}

	public double getZ() {
		double sum = 0;
		for (int i = 0; i < atoms.length; i++){
			sum += atoms[i].getZ();
		}
		return (sum / atoms.length);
	}

	/**
	 * All three deltas are taken before any atom moves, since moving atoms changes the centroid.
	 * For example, atoms at x=0 and x=2 have centroid 1; setXYZ(4,...) gives a delta of 3, moving
	 * them to 3 and 5.
	 */
	public void setXYZ(double x, double y, double z) {
		// find delta and move as a unit
		double deltaX = x - getX();
		double deltaY = y - getY();
		double deltaZ = z - getZ();
		for (int i = 0; i < atoms.length; i++){
			MolAtom atom = atoms[i];
			atom.setXYZ(atom.getX() + deltaX, atom.getY() + deltaY, atom.getZ() + deltaZ);
		}
	}

	/**
	 * The index is ignored; the result is a new point over the same atoms.
	 */
	public MPoint getPoint(int pointIdx) { 
		return new MAtomSetPoint(atoms); 
	}

	/**
	 * Coordinates come only from the atoms, so transforming those atoms moves this point.
	 */
	public void transform(CTransform3D transform, int opt) {
		// not transformable
	}
	
	public boolean isTransformable() {
		return false;
	}

	/**
	 * Checks every atom instead of stopping at the first miss, so all atoms missing from the
	 * document's structures get recorded.
	 */
	public boolean checkValidity(MDocument doc, Vector deletedObjects) {
		boolean ret = true;
		
		// loop through all the atoms
		for (int i = 0; i < atoms.length; i++){
			boolean found = false;
			for (int j = 0; j < doc.getObjectCount() && !found; j++){
				MObject obj = doc.getObject(j);
				if ((obj instanceof MChemicalStruct) && (obj.containsAtom(atoms[i])))
					found = true;
			}
			if (!found){
				if (deletedObjects != null){
					// The contains check keeps each missing atom from being added twice.
					if (!deletedObjects.contains(atoms[i]))
						deletedObjects.addElement(atoms[i]);
				}
				ret = false;
			}
		}
		return ret;
	}

	
	/**
	 * Maps each atom to its copy by position: the index in the source graph union selects the atom
	 * at the same index in dst's object j. This requires dst to hold a matching MChemicalStruct at
	 * j. Atoms not found are left unchanged.
	 */
	public void finishCloning(MDocument src, MDocument dst) {
    for (int i = 0; i < atoms.length; i++){
			boolean found = false;
			for (int j = 0; j < src.getObjectCount() && !found; j++){
				MObject obj = src.getObject(j);
				if (obj instanceof MChemicalStruct){
					int idx = ((MChemicalStruct)obj).getMoleculeGraph().getGraphUnion().indexOf(atoms[i]);
					if (idx >= 0){
						MoleculeGraph mg = ((MChemicalStruct)dst.getObject(j)).getMoleculeGraph().getGraphUnion();
						atoms[i] = mg.getAtom(idx);
						found = true;
					}
				}
			}
    }
  }

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeByte(0);  // version
		
		out.writeInt(atoms.length);
		for (int i = 0; i < atoms.length; i++){
			out.writeObject(atoms[i]);
		}
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte version = in.readByte();
		// Data written by a newer format is rejected rather than misread.
		if (version > 0)
			throw new IOException("Cannot deserialize point object with future version ("+version+")");
		
		int n = in.readInt();
		atoms = new MolAtom[n];
		for (int i = 0; i < n; i++){
			atoms[i] = (MolAtom)in.readObject();
		}
	}

}
