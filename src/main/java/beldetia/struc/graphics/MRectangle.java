/*
 * Models a rectangle as a four-point polyline and offers eight draggable handles: its corners and
 * its edge midpoints. Each getPointRef call builds a fresh MRectanglePoint holding its index. When
 * that point is moved, it reshapes this rectangle, and it records selection through the two
 * transient counters here so that a newly built handle can restore the selection. getClipObject
 * gives a screen-space Rectangle or Polygon around the shape.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 2948229815278089239L;

    /**
     * Index of the selected handle and how many selection notifications are outstanding;
     * MRectanglePoint.addNotify and removeNotify keep them, and custom serialization writes them.
     */
    transient byte selectedCorner   = 0;
    transient int selectionRefCount = 0;
    
    public MRectangle() {
        this(new MPoint(0.0, 0.0, 0.0), new MPoint(0.0, 0.0, 0.0), null, null);
    }

    public MRectangle(MPoint p1, MPoint p2, Color fg, Color bg) {
        super(true, fg, bg);
        setCorners(p1, p2);
    }

    protected MRectangle(MRectangle src) {
        super(src);
    }

    /**
     * Builds corners in the order p1, (p2.x, p1.y), p2, (p1.x, p2.y), so p1 and p2 are diagonal;
     * the two derived corners take the mean z of p1 and p2.
     */
    public void setCorners(MPoint p1, MPoint p2) {
        double z = (p1.getZ()+p2.getZ())/2.0;
        MPoint[] pts = new MPoint[4];
        pts[0] = new MPoint(p1);
        pts[1] = new MPoint(p2.getX(), p1.getY(), z);
        pts[2] = new MPoint(p2);
        pts[3] = new MPoint(p1.getX(), p2.getY(), z);
        setPoints(pts);
    }    
	
	@Override
    public Object clone() {
        // The copy constructor does not copy the selection fields, so a clone starts with none
        // selected.
        return new MRectangle(this);
    }

	@Override
    public void removeChild(MObject obj) {}
    
	@Override
    public int getPointRefCount() {
        // Indexes 0-3 are corners and 4-7 are edge midpoints.
        return 8;
    }

	@Override
    public MPoint getPointRef(int idx) {
        double x, y, z;
        if(idx<4) {
            // corners
            MPoint p = super.getPointRef(idx);
            x = p.getX();
            y = p.getY();
            z = p.getZ();
        } else {
            // edge midpoints
            MPoint p0 = super.getPointRef(idx&3);
            // Midpoint idx lies between corners idx&3 and (idx+1)&3: 4 is between 0 and 1, and 7
            // is between 3 and 0.
            MPoint p1 = super.getPointRef((idx+1)&3);
            x = (p0.getX() + p1.getX())/2.0;
            y = (p0.getY() + p1.getY())/2.0;
            z = (p0.getZ() + p1.getZ())/2.0;
        }
        MRectanglePoint p = new MRectanglePoint(this, idx, x, y, z);
        // restore selection state
        if(selectionRefCount!=0 && selectedCorner==idx) {
            p.setSelected(true);
        }
        return p;
    }
    
    /**
     * Transforms the four corners and rounds them to ints. An axis-aligned result becomes a
     * Rectangle; any other result becomes a Polygon.
     */
    protected final Object getClipObject(CTransform3D t) {
        DPoint3[] pts = new DPoint3[4];
        for(int i = 0; i<pts.length; ++i) {
            pts[i] = super.getPointRef(i).getLocation();
            t.transform(pts[i]);
        }
                
        // shrink clip to avoid overlapping edges
        double dx, dy, dabs, vx, vy;
        dx = (pts[0].x-pts[2].x); 
        dy = (pts[0].y-pts[2].y);
        dabs = Math.sqrt(dx*dx + dy*dy);
        dx /= dabs;
        dy /= dabs;
        // Each corner moves one unit further from its diagonal opposite, so the outline grows
        // about a pixel at each corner.
        pts[0].x += dx; pts[0].y += dy;
        pts[2].x -= dx; pts[2].y -= dy;        
        vx = (pts[1].x-pts[3].x); 
        vy = (pts[1].y-pts[3].y);
        dabs = Math.sqrt(vx*vx + vy*vy);
        vx /= dabs;
        vy /= dabs;
        pts[1].x += vx; pts[1].y += vy;
        pts[3].x -= vx; pts[3].y -= vy;
        int[] x = new int[pts.length];
        int[] y = new int[pts.length];
        for(int i = 0; i<pts.length; ++i) {
            x[i] = (int)Math.round(pts[i].x);
            y[i] = (int)Math.round(pts[i].y);
        }
        // axis-aligned: plain rectangle, otherwise a polygon
        if(x[0] == x[3] && x[1] == x[2] && y[0] == y[1] && y[2] == y[3]) {
            int x0 = Math.min(x[0], x[1]);
            int y0 = Math.min(y[0], y[2]);
            int x1 = Math.max(x[0], x[1]);
            int y1 = Math.max(y[0], y[2]);
            // Width and height count both end pixels: corners (10,20) and (30,40) give
            // Rectangle(10,20,21,21).
            return new Rectangle(x0, y0, x1-x0+1, y1-y0+1);
        }
        return new Polygon(x, y, x.length);
	}
    
    /**
     * Writes a version byte ahead of the selection fields; readObject refuses any version above 0.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // serialization version
        out.writeByte(0);
        out.writeByte(selectedCorner);
        out.writeInt(selectionRefCount);
    }
 
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        if(version>0) {
            throw new IOException("Cannot deserialize rectangle object with future version ("+version+")");
        }
        selectedCorner   = in.readByte();
        selectionRefCount= in.readInt();
    }
        
}
