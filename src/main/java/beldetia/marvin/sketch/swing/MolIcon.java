package beldetia.marvin.sketch.swing;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * This class is an icon representing a 2D molecular structure.
 * The icon objects created by this class may be used as items
 * in Swing components.
 */
public class MolIcon implements Icon, Serializable {

	private static final long serialVersionUID = -4256190830063435603L;
	private MObject object=null;
	private MDocument document=null;
	private MolPainter mol2d=null;
	private int width=0, height=0;
	
	public MolIcon(int width, int height) {
		this.width=width;
		this.height=height;
	}
	
	public MolIcon(Molecule mol, MolPainter mol2d, int width, int height) {
		this(width,height);
		document=new MDocument(mol.cloneMolecule());
		this.mol2d=mol2d;
	}
	
	public MolIcon(MObject mo, int width,int height) {
		this(width,height);
		object=mo;
	}
	
	// implements Icon.
	public void paintIcon(Component c, Graphics g, int x, int y)	{
		// Painting happens at the icon origin; translating back restores the caller's coordinate
		// system.
		g.translate(x,y);
		// A document takes precedence over an object. With neither, nothing is painted but the
		// size is still reported.
		if (document!=null) {
			mol2d.paintDocument(g,document,null);
		}
		else if (object!=null) {
			CTransform3D trans=new CTransform3D();
			trans.setIdentity();
			// Identity transform at scale 1, in black.
			object.paint(g,trans,1,Color.black,null,null);
		}
		g.translate(-x,-y);
	}
	
	// implements Icon.
	public int getIconWidth() {
		return width;
	}
	
	// implements Icon.
	public int getIconHeight() {
		return height;
	}
}
