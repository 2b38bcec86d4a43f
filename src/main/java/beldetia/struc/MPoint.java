package beldetia.struc;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This object is a paintable version of a DPoint3 object. */

public class MPoint extends MObject {

   private static final long serialVersionUID = -3067277054033050963L;

   /**
    * Transient because writeObject and readObject store the coordinates themselves. MObject stores
    * the colors separately.
    */
   private transient DPoint3 point;

   /**
    * Constructor. Create a point with the given coordinates. */

   public MPoint(double x, double y, double z) {
      // A point created from coordinates has no colors.
      super(null, null, null);
      point = new DPoint3(x, y, z);
   }

   /**
    * Constructor. Create point by using the given coordinates. */

   public MPoint(DPoint3 p) {
      this(p.x, p.y, p.z);
   }

   /**
    * Copy constructor. */

   public MPoint(MPoint mp) {
      super(mp);
      // The coordinates are copied, so a clone moves independently of the original. The colors
      // come from MObject's copy constructor.
      point = new DPoint3(mp.point);
   }

   /**
    * Tests whether the point has the same coordinates as another point. */

   public boolean equals(MPoint mp) {
      // Only coordinates are compared, not colors or selection.
      return point.equals(mp.point);
   }

   public boolean equals(Object o) {
      return o instanceof MPoint && equals((MPoint)o);
   }

   public int hashCode() {
      // Only coordinates are hashed, matching equals. Adding 0.0 turns -0.0 into 0.0.
      return (Double.valueOf(point.x + 0.0).hashCode() * 31
            + Double.valueOf(point.y + 0.0).hashCode()) * 31
            + Double.valueOf(point.z + 0.0).hashCode();
   }

   /**
    * Tells whether the point is referenced by the given object. */

   public boolean isChildOf(MObject mo) {
      // Checks identity, not equal coordinates, against each point that mo references.
      for (int i = 0; i < mo.getPointRefCount(); i++)
         if (mo.getPointRef(i) == this)
            return true;
      return false;
   }

   /**
    * Points can be selected internally,
    * so this method always returns true.
    *
    * @return true. */

   public boolean isInternalSelectable() {
      return true;
   }

   public Object clone() {
      return new MPoint(this);
   }

   /** Get x coordinate. */

   public double getX() {
      return point.x;
   }

   /** Get y coordinate. */

   public double getY() {
      return point.y;
   }

   /** Get z coordinate. */

   public double getZ() {
      return point.z;
   }


   /**
    * Get a copy of the coordinates.
    *
    * @return the coordinates. Changing the coordinates of this object does not affect the position of the point.
    * @see #getPointRef */

   public final DPoint3 getLocation() {
      // A copy, so transforming it in distanceFrom and paint never moves this point.
      return new DPoint3(getX(), getY(), getZ());
   }

   /**
    * Set the coordinates of the point. */

   public void setXYZ(double newx, double newy, double newz) {
      point.x = newx;
      point.y = newy;
      point.z = newz;
   }

   /**
    * This kind of <code>MObject</code>-s always has a single point. */

   public int getPointCount() {
      return 1;
   }

   /**
    * Returns a copy of the point. Changing the coordinates of the returned point does NOT
    * affect the position of the object. Use <code>getPointRef()</code> for that purpose.
    *
    * @param n serial code of this point, must be 0.
    * @return a copy of this point. */

   public MPoint getPoint(int n) {
      // getPointRef rejects any n other than 0, and the result is a new MPoint.
      return new MPoint(getPointRef(n));
   }

   /**
    * This kind of <code>MObject</code>-s always has a single point. */

   public int getPointRefCount() {
      return 1;
   }

   /**
    * Returns a reference to the point.
    *
    * @param n serial code of the point, must be 0.
    * @return reference to this point.
    * @throws ArrayIndexOutOfBoundsException if <code>n</code> is not 0. */

   public MPoint getPointRef(int n) {
      if (n != 0) {
         throw new ArrayIndexOutOfBoundsException("MPoint stores only one point");
      }
      return this;
   }

   /**
    * Transform the object by using the given transformation matrix. */

   public void transform(CTransform3D tr, int flags) {
      // Changes the shared coordinates in place, so every object that references this MPoint sees
      // the move.
      tr.transform(point);
   }

   /**
    * Calculates the center of the point (i.e. returns the coordinates of this point). */

   public final void calcCenter(DPoint3 center) {
      center.x = getX();
      center.y = getY();
      center.z = getZ();
   }

   /**
    * Calculate the distance of the object from a point given by coordinates
    * (x,y). The location of this point is transformed first
    * if the transformation matrix is not null.
    *
    * @param x coordinate of the point we look for (x for screen coordinate).
    * @param y coordinate of the point we look for (y for screen coordinate).
    * @param tr temporary projection matrix, or null.
    * @return distance from the point (x,y). */

   public final double distanceFrom(double x, double y, CTransform3D tr) {
      DPoint3 p0 = getLocation();
      if (tr != null) {
         tr.transform(p0);
      }
      double dx = p0.x - x;
      double dy = p0.y - y;
      return Math.sqrt(dx * dx + dy * dy);
   }

   /**
    * Draw the marked point. */

   public void paint(Graphics g, CTransform3D tr,
         int paintFlags, Color color, Color selectionColor, Color bg) {
      // The radius is 0.2 model units scaled to the screen. A scale of 50 gives r = 10 and a
      // 20-pixel circle. tr must not be null here.
      double s = tr.getScale();
      double r = 0.2 * s;

      DPoint3 p0 = getLocation();
      tr.transform(p0);

      int x0 = (int)Math.round(p0.x - r);
      int y0 = (int)Math.round(p0.y - r);
      int x1 = (int)Math.round(p0.x + r);
      int y1 = (int)Math.round(p0.y + r);
      // Taking min and abs keeps width and height non-negative even when r is negative.
      int xx = x0 < x1 ? x0 : x1;
      int yy = y0 < y1 ? y0 : y1;
      int w = Math.abs(x0 - x1);
      int h = Math.abs(y0 - y1);

      Color col0 = g.getColor();

      if ((paintFlags & PAINT_ANTIALIAS) != 0) {
         GraphicsUtil.setAntialias(g, true);
      }

      // A white fill covers what lies under the marker before the outline is drawn.
      g.setColor(Color.white);
      g.fillOval(xx, yy, w, h);

      g.setColor(isSelected() ? selectionColor
              : (color != null) ? color : col0);
      g.drawOval(xx, yy, w, h);
      // Restores the caller's color on g.
      g.setColor(col0);

      if ((paintFlags & PAINT_ANTIALIAS) != 0) {
         GraphicsUtil.setAntialias(g, false);
      }
   }

   private void writeObject(ObjectOutputStream oos) throws IOException {
      // version

      oos.writeByte(0);

      oos.writeDouble(point.x);
      oos.writeDouble(point.y);
      oos.writeDouble(point.z);
   }

   private void readObject(ObjectInputStream ois)
              throws ClassNotFoundException, IOException {
      int version = ois.readByte();

      if (version > 0)
         throw new IOException("Cannot deserialize point " + "object with future version (" + version + ")");

      double x, y, z;

      x = ois.readDouble();
      y = ois.readDouble();
      z = ois.readDouble();

      point = new DPoint3(x, y, z);
   }

}
