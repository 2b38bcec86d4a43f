/*
 * Acts as a drag handle for one rectangle: a corner (index 0-3) or an edge midpoint (4-7), holding
 * a back-reference to the rectangle that made it. Moving the handle with setXYZ or transform
 * reshapes the rectangle so that its edges stay parallel to their old directions. addNotify and
 * removeNotify keep the rectangle's selection counters, and isSelectableNow reads them so that
 * only one handle is selectable while a selection is held. Equality depends on the rectangle and
 * index, not on coordinates.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class MRectanglePoint extends MPoint {
    private static final long serialVersionUID = -3067277054033050963L;

    /**
     * The handle index; cornerIndex and rectangle are transient, and only cornerIndex is written
     * by the custom serialization.
     */
    private transient byte cornerIndex;
    transient MRectangle rectangle;
    
    public MRectanglePoint(MRectangle rect, int idx, double x, double y, double z) {
        super(x, y, z);
        cornerIndex = (byte)idx;
        rectangle = rect;
    }

    public MRectanglePoint(MRectangle rect, int idx, MPoint src) {
        super(src);
        cornerIndex = (byte)idx;
        rectangle = rect;
    }

    public MRectanglePoint(MPoint src) {
        super(src);
        cornerIndex = 0;
        rectangle = null;
    }
    
    /**
     * A copy drops the rectangle link, so a clone is never selectable and is not a child of any
     * rectangle.
     */
    protected MRectanglePoint(MRectanglePoint src) {
        super(src);
        cornerIndex = src.cornerIndex;
        rectangle = null;
    }

	@Override
    public boolean equals(Object obj) {
        return (obj instanceof MRectanglePoint) && equals((MRectanglePoint)obj); 
    }
    
    /**
     * Two handles built by separate getPointRef calls for the same rectangle and index compare
     * equal.
     */
    public boolean equals(MRectanglePoint rp) {
        return (cornerIndex==rp.cornerIndex) && rectangle==rp.rectangle;
    }
    
	@Override
    public Object clone() {
        return new MRectanglePoint(this);
    }

	@Override
    public boolean isSelectableNow() {
        MRectangle rect = rectangle;
        // A handle is selectable only when the whole rectangle is not selected and either no
        // handle is selected or this index is the selected one.
        return rect!=null && !rect.isSelected() && 
            (rect.selectionRefCount==0 || rect.selectedCorner==cornerIndex);
    }

    /**
     * Checks if this object belongs to the specified owner object.
     */
	@Override
    public boolean isChildOf(MObject owner) {
        return rectangle==owner;
    }
    
	@Override
    public void addNotify() {
        // Records this index as selected and counts the notification.
        rectangle.selectedCorner = cornerIndex;
        rectangle.selectionRefCount++;        
    }
    
	@Override
    public void removeNotify() {
        // selectedCorner resets only when the last notification is removed.
        if(--rectangle.selectionRefCount==0) {
            rectangle.selectedCorner = 0;
        }
    }

	@Override
    public void setXYZ(double x, double y, double z) {
        super.setXYZ(x, y, z);
        updateRectangle();
    }
    
	@Override
    public void transform(CTransform3D t, int transformFlags) {
        super.transform(t, transformFlags);
        updateRectangle();
    }    
    
    /**
     * Reshapes the rectangle around this handle's new position. d is the unit direction of edge
     * 0→1 and w that of edge 3→0. The displacement from the handle's old spot is split into its d
     * and w parts. Only the corners next to the moved handle shift, so the opposite side stays
     * fixed.
     */
    private void updateRectangle() {
        MRectangle rect = rectangle;
        // update width, height and angle
        MPoint[] p = new MPoint[4]; 
        for(int i = 0; i<p.length; ++i) {
            p[i] = rect.getPoint(i);
        }
        double dx, dy, dabs, wx, wy, wabs;
        dx = (p[1].getX()-p[0].getX()); 
        dy = (p[1].getY()-p[0].getY());
        dabs = Math.sqrt(dx*dx + dy*dy);
        dx /= dabs;
        dy /= dabs;
        wx = (p[0].getX()-p[3].getX()); 
        wy = (p[0].getY()-p[3].getY());
        wabs = Math.sqrt(wx*wx + wy*wy);
        wx /= wabs;
        wy /= wabs;
        double pdx, pdy, pwx, pwy, pabs;
        byte corner = cornerIndex;
        MPoint mp1, mp2;
        if(corner<4) {
            // update corners            
            pdx = getX() - p[corner].getX();
            pdy = getY() - p[corner].getY();
            mp1 = p[(corner+1)&3];
            mp2 = p[(corner+3)&3];
            // For even corners the neighbours swap, so mp1 is always the neighbour that takes the
            // d part and mp2 the one that takes the w part.
            if((corner&1)==0) {
                // reverse
                MPoint tmp = mp1;
                mp1 = mp2;
                mp2 = tmp;
            }
        } else {
            mp1 = p[corner&3];
            mp2 = p[(corner+1)&3]; 
            pdx = getX() - ((mp1.getX() + mp2.getX())/2);
            pdy = getY() - ((mp1.getY() + mp2.getY())/2);
        }
        // Example: corners (0,0),(4,0),(4,2),(0,2) and corner 2 dragged to (5,3) give d=(1,0),
        // w=(0,-1), a d part (1,0) and a w part (0,1). Corner 1 becomes (5,0) and corner 3 becomes
        // (0,3).
        pabs = (pdx*wx + pdy*wy);
        pwx = pabs*wx;
        pwy = pabs*wy;
        pabs = pdx*dx + pdy*dy;
        pdx = pabs*dx;
        pdy = pabs*dy;
        if(corner<4) {
            p[corner].setXYZ(getX(), getY(), getZ());
            mp1.setXYZ(mp1.getX()+pdx, mp1.getY()+pdy, mp1.getZ());
            mp2.setXYZ(mp2.getX()+pwx, mp2.getY()+pwy, mp2.getZ());
        } else {
            // Midpoints 4 and 6 sit on edges parallel to d, so they move across them along w; 5
            // and 7 keep the d part, so dragging 5 from (4,1) to (6,1.5) moves corners 1 and 2
            // right by 2.
            if((corner&1)==0) {
                // move along width
                pdx = pwx;
                pdy = pwy;
            }
            mp1.setXYZ(mp1.getX()+pdx, mp1.getY()+pdy, mp1.getZ());
            mp2.setXYZ(mp2.getX()+pdx, mp2.getY()+pdy, mp2.getZ());
        }
        rect.setPoints(p);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // serialization version
        out.writeByte(0);
        out.writeByte(cornerIndex);
    }
 
    /**
     * The rectangle link is not restored, so a deserialized handle stays unlinked until code that
     * is not shown sets it.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        if(version>0) {
            throw new IOException("Cannot deserialize point object with future version ("+version+")");
        }
        cornerIndex = in.readByte();
    }
}
