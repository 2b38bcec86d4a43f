package beldetia.struc;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Superclass for all objects that can build up a drawing.
 * <code>MObject</code>-s have own coordinates if the object is a leaf,
 * or it can get them from other objects. */

public abstract class MObject implements Serializable, Cloneable {
   /**
    * The color fields and selected are transient. writeObject and readObject store the colors in
    * their own format, and selected reads back as false.
    */
   private static final long serialVersionUID = 2435517510938087080L;

   public static final int PAINT_ANTIALIAS = 1; ///< Antialias flag for painting method.
   public static final int PAINT_FOCUSED = 2; ///< Focused flag for painting method.

   public static final int TRANSFORM_DISTORT = 1; ///< Distorted transformation flag.

   private transient Color color; ///< Object's main color.
   private transient Color lineColor; ///< Line color of the object.

   private transient Color background; ///< Object's background color.

   private transient boolean selected; ///< <code>true</code> if the object is selected.

   /**
    * Constructor. */

   protected MObject(Color c, Color lc, Color bg) {
      // Any color may be null, which means the object has no such color.
      color = c;
      lineColor = lc;
      background = bg;

      selected = false;
   }

   /**
    * Copy constructor. */

   protected MObject(MObject mo) {
      color = mo.color;
      lineColor = mo.lineColor;
      background = mo.background;

      selected = mo.selected;
   }

   /**
    * Create an identical object. */

   public abstract Object clone();

   /**
    * Tests whether the object is empty.
    *
    * @return <code>true</code> if the object is empty. */

   public boolean isEmpty() {
      return false;
   }

   /**
    * Tests whether the object is child of another object.
    *
    * @param mo the possible parent.
    * @return <code>true</code> if the object is child of <code>mo</code>. */

   public boolean isChildOf(MObject mo) {
      return false;
   }

   /**
    * Checks the validity of the object.
    *
    * @param md the parental document.
    * @param invalid diagnostics vector in which the problem-solving notes
    * are stored.
    * @return <code>true</code> if the object is valid. */

   public boolean checkValidity(MDocument md, Vector invalid) {
      return true;
   }

   /**
    * Remove a child from the object.
    * Do nothing if the object can not have any child.
    *
    * @param mo the object to be removed. */

   public void removeChild(MObject mo) {
   }

   /**
    * Checks whether the current object contains the given atom,
    * or, if the current object is an atom, it is that atom. */

   public boolean containsAtom(MolAtom ma) {
      return false;
   }

   /**
    * Replaces atom references to the given atom by references to another one. */

   public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
   }

   /**
    * Tells whether the object can be rotated, moved, or distorted
    * with the mouse. */

   public boolean isTransformable() {
      return true;
   }

   /**
    * Tells whether the object can be selected with the screen tool. */

   public boolean isInternalSelectable() {
      return false;
   }

   /**
    * Tells whether the object can be selected at the moment with the screen tool. */

   public boolean isSelectableNow() {
      return true;
   }

   /**
    * Add these objects to the GUI. */

   public void addNotify() {
   }

   /**
    * Remove these objects from the GUI. */

   public void removeNotify() {
   }

   /**
    * Returns the number of points used to define the position of the object. */

   public abstract int getPointCount();

   /**
    * Returns a point of the object. Changing the coordinates of the returned point does NOT
    * affect the position of the object. Use <code>getPointRef()</code> for that purpose.
    * The sequence numbers of the points are "local", numbers of points do not follow each other
    * from one object to another for different <code>MObject</code>-s.
    *
    * @param n serial code of the point.
    * @return the point with the given serial code. */

   public abstract MPoint getPoint(int n);

   /**
    * Returns the number of references to points used to define the position of the object. */

   public int getPointRefCount() {
      return 0;
   }

   /**
    * Returns a reference to a point belonging to the object. <code>MPoint</code> objects
    * are unique, therefore a matrix operation or a translation applied to the point
    * affects all objects referencing that point.
    *
    * @param n serial code of this point.
    * @return the point with the given serial code.
    * @throws ArrayIndexOutOfBoundsException if the object has no point references. */

   public MPoint getPointRef(int n) {
      // Agrees with the zero count from getPointRefCount. Subclasses that report references must
      // override both methods.
      throw new ArrayIndexOutOfBoundsException("No point references in object");
   }

   /**
    * Add the identifier tags of the object's attributes to the list.
    *
    * @param keys vector to collect keys to. */

   public void addAttributeKeys(Vector keys) {
      // These keys are the ones that getAttribute and setAttribute handle.
      keys.addElement("color");
      keys.addElement("background");
      keys.addElement("lineColor");
   }

   /**
    * Add additional tags of the object's attributes to the list.
    *
    * @param keys vector to collect keys to. */

   public void addCdataAttributeKeys(Vector keys) {
   }

   /**
    * Return the value of the specified attribute as a string. */

   public String getAttribute(String key) {
      // Unknown keys return null, and unset colors return null through makeColorString. A null key
      // throws NullPointerException.
      if (key.equals("color"))
         return makeColorString(color);
      else if (key.equals("background"))
         return makeColorString(background);
      else if (key.equals("lineColor"))
         return makeColorString(lineColor);
      else
         return null;
   }

   /**
    * Set the value of a specified attribute.
    * If the value string can not be parsed, <CODE>IllegalArgumentException</CODE> is thrown.
    *
    * @param key name of the attribute.
    * @param value value string of the attribute.
    * @throws <code>IllegalArgumentException</code> if the attribute can not be converted. */

   public void setAttribute(String key, String value) {
      // Unknown keys are ignored. A malformed value throws IllegalArgumentException from
      // makeColor, and the old color is kept.
      if (key.equals("color"))
         color = makeColor(value);
      else if (key.equals("background"))
         background = makeColor(value);
      else if (key.equals("lineColor"))
         lineColor = makeColor(value);
   }

   /**
    * Transform the object by using the given transformation matrix.
    *
    * @param tr affine transformation to be applied.
    * @param flags transformation flags, e.g. <code>TRANSFORM_DISTORT</code>. */

   public abstract void transform(CTransform3D tr, int flags);

   /**
    * Calculate center of the object. */

   public abstract void calcCenter(DPoint3 center);

   /**
    * Calculate the distance of the object from a point given by coordinates
    * <code>(x,y)</code>.
    *
    * @param x coordinate of the point we are looking for.
    * @param y coordinate of the point we are looking for.
    * @return distance from the point <code>(x,y)</code> */

   public double distanceFrom(double x, double y) {
      // A null transform means the distance is measured in the object's own coordinates.
      return distanceFrom(x, y, null);
   }

   /**
    * Calculate the distance of the object from a point given by coordinates
    * <code>(x,y)</code>.
    *
    * @param x coordinate of the point we are looking for.
    * @param y coordinate of the point we are looking for.
    * @param tr temporal projection matrix to calculate screen position of the internal points.
    * @return distance from the point <code>(x,y)</code> */

   public abstract double distanceFrom(double x, double y, CTransform3D tr);

   /**
    * Draw the object.
    *
    * @param g a <code>java.awt.Graphics</code> object.
    * @param tr the surface-plane projection matrix.
    * @param paintFlags bit combination of PAINT_ANTIALIAS and PAINT_FOCUSED
    * @param color drawing color.
    * @param selectionColor color of selected objects.
    * @param bg background color. */

   public void paint(Graphics g, CTransform3D tr, int paintFlags,
        Color color, Color selectionColor, Color bg) {
      // The base class only selects the drawing color. A null color leaves the current color of g
      // in place.
      if (color != null)
         g.setColor(color);
   }

   /**
    * Tell whether the object is selected by the screen tool. */

   public boolean isSelected() {
      return selected;
   }

   /**
    * Selects or unselects the object by the screen tool. */

   public void setSelected(boolean sel) {
      selected = sel;
   }

   /**
    * Unselect all selected content of the object, if there is any. */

   public void unselectContents() {
   }

   /**
    * Get color set for the object. */

   public Color getColor() {
      return color;
   }

   /**
    * Set color of the object. */

   public void setColor(Color c) {
      color = c;
   }

   /**
    * Get the line color set for the object. */

   public Color getLineColor() {
      return lineColor;
   }

   /**
    * Set the line color of the object. */

   public void setLineColor(Color lineColor) {
      this.lineColor = lineColor;
   }

   /**
    * Tells whether the object has color property. */

   public boolean hasColor() {
      return false;
   }

   /**
    * Tells whether the object has line color property. */

   public boolean hasLineColor() {
      return false;
   }

   /**
    * Tells whether the object has background color property. */

   public boolean hasBackground() {
      return false;
   }

   /**
    * Get background color set for the object. */

   public Color getBackground() {
      return background;
   }

   /**
    * Set background color of the object. */

   public void setBackground(Color bg) {
      background = bg;
   }

   /**
    * Performs tasks that must be done after cloning objects.
    *
    * @param doc the destination document for the objects.
    * @param origDoc the original document where the objects have been cloned
    * from. */

   public void finishCloning(MDocument doc, MDocument origDoc) {
   }

   /*
    * Serialization methods. */

   private void writeObject(ObjectOutputStream oos) throws IOException {
      // version

      oos.writeByte(0);

      // 0x01: is color defined, 0x02: is lineColor defined, 0x04: is background defined

      byte contentFlags = 0;

      if (color != null)
         contentFlags |= 0x01;
      if (lineColor != null)
         contentFlags |= 0x02;
      if (background != null)
         contentFlags |= 0x04;

      oos.writeByte(contentFlags);

      // getRGB includes alpha, but readObject rebuilds with Color(int), which gives an opaque
      // color.
      if ((contentFlags & 0x01) != 0)
         oos.writeInt(color.getRGB());
      if ((contentFlags & 0x02) != 0)
         oos.writeInt(lineColor.getRGB());
      if ((contentFlags & 0x04) != 0)
         oos.writeInt(background.getRGB());
   }

   private void readObject(ObjectInputStream ois)
      throws ClassNotFoundException, IOException {
      // Only version 0 exists. Higher versions are rejected so that a stream with a newer layout
      // is not misread.
      int version = ois.readByte();

      if (version > 0)
         throw new IOException("Cannot deserialize paintable object " + "with future version (" + version + ")");

      byte contentFlags = ois.readByte();
      int rgb;

      if ((contentFlags & 0x01) == 0) {
         color = null;
      } else {
         rgb = ois.readInt();
         color = new Color(rgb);
      }

      if ((contentFlags & 0x02) == 0) {
         lineColor = null;
      } else {
         rgb = ois.readInt();
         lineColor = new Color(rgb);
      }

      if ((contentFlags & 0x04) == 0) {
         background = null;
      } else {
         rgb = ois.readInt();
         background = new Color(rgb);
      }
   }

   /**
    * converts color string to color */

   protected static Color makeColor(String colorStr) {
      // The expected form is "#" followed by hex digits, as in "#ff0000". A null string throws
      // NullPointerException.
      if (!colorStr.startsWith("#")) {
         throw new IllegalArgumentException("bad color value " + colorStr);
      }
      try {
         // Color(int) ignores bits above the low 24. Hex too large for an int, such as
         // "#ffffffff", fails here and becomes IllegalArgumentException.
         int colorValue = Integer.parseInt(colorStr.substring(1), 16);
         return new Color(colorValue);
      } catch (NumberFormatException nfe) {
         throw new IllegalArgumentException("bad color value " + colorStr);
      }
   }

   /**
    * Converts color to a color string. */

   protected static String makeColorString(Color color) {
      if (color == null) {
         return null;
      }
      // Left-pads to exactly six hex digits and drops alpha: blue 0x0000ff gives "ff", then
      // "#0000ff". The result parses back with makeColor.
      String colorStr = "000000" + Integer.toString(0xffffff & color.getRGB(), 16);
      return "#" + colorStr.substring(colorStr.length() - 6, colorStr.length());
   }
}
