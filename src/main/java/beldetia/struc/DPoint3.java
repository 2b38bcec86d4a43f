/*
 * Holds a mutable 3D point of doubles with value equality, distance and planar angle helpers, and
 * an external serialized form of three doubles. The fields are transient because writeExternal and
 * readExternal handle them directly.
 */
package beldetia.struc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A point with double precision 3D coordinates. */


public class DPoint3 implements Cloneable, Externalizable {
   private static final long serialVersionUID = 0L;

   public transient double x;

   public transient double y;

   public transient double z;

   /**
    * Externalizable deserialization needs this public no-argument constructor, and then calls
    * readExternal to fill the fields.
    */
   public DPoint3() {
     x = 0;
     y = 0;
     z = 0;
   }

   public DPoint3(DPoint3 p) {
     this.x = p.x;
     this.y = p.y;
     this.z = p.z;
   }

   public DPoint3(double x, double y, double z) {
     this.x = x;
     this.y = y;
     this.z = z;
   }

   public void set(DPoint3 p) {
     x = p.x;
     y = p.y;
     z = p.z;
   }

   public boolean equals(Object o) {
     if (o instanceof DPoint3) {
       DPoint3 p = (DPoint3)o;
       return x == p.x && y == p.y && z == p.z;
     } else {
       return false;
     }
   }

   public int hashCode() {
     // Adding 0.0 turns -0.0 into 0.0, so points that equals treats as equal (where -0.0 == 0.0)
     // also get the same hash.
     long bits = Double.doubleToLongBits(x + 0.0);
     bits = bits * 31 + Double.doubleToLongBits(y + 0.0);
     bits = bits * 31 + Double.doubleToLongBits(z + 0.0);
     return (int)(bits ^ (bits >>> 32));
   }

   public final double distance(DPoint3 pt) {
     double dx = x - pt.x;
     double dy = y - pt.y;
     double dz = z - pt.z;
     return Math.sqrt(dx*dx + dy*dy + dz*dz);
   }

   /**
    * Returns the angle in radians from this point to (xx, yy), ignoring z.
    */
   public final double angle2D(double xx, double yy) {
         double dx = xx - x;
         double dy = yy - y;
         // A target within 1e-7 on both axes counts as coincident, so dx=1e-8, dy=-1e-8 gives 0
         // rather than -π/4.
         if (dx < -1e-7 || dx > 1e-7 || dy < -1e-7 || dy > 1e-7) {
           return Math.atan2(dy, dx);
         } else {
           return 0;
         }
   }

   public Object clone() {
     return new DPoint3(x, y, z);
   }

   public String toString() {
     return new StringBuffer("DPoint3(").append(x).append(", ").append(y).
             append(", ").append(z).append(")").toString();
   }

   public void writeExternal(ObjectOutput out) throws IOException {
     out.writeDouble(x);
     out.writeDouble(y);
     out.writeDouble(z);
   }

   /**
    * Reads in the same x, y, z order that writeExternal writes.
    */
   public void readExternal(ObjectInput in) throws IOException,
          ClassNotFoundException {
     x = in.readDouble();
     y = in.readDouble();
     z = in.readDouble();
   }

}
