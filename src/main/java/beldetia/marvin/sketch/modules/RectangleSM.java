/*
 * Implements a rectangle drawing tool for the sketch editor. A first press stores startPoint, and
 * then either a second press or a release away from the press position fixes the opposite corner.
 * That corner is the MPoint under the pointer if there is one, otherwise the pointer position.
 * setRectanglePoints turns the two corners into four corners on the working MRectangle, a clone of
 * it is added to the document, and the editor historizes. While startPoint is set, mouseMoved,
 * mouseDragged and isPreviewing return true and paintOverlay draws the outline; serialization
 * saves only the two transient points.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A tool for drawing a rectangle.
 */
public class RectangleSM extends MObjectSM {

    private static final long serialVersionUID = 7651042804024754357L;

    /**
     * Always the same reference as getObject(); setObject, the copy constructor and readObject keep
     * the two in step.
     */
    private transient MRectangle rectangle;

    /**
     * The first corner: set by the first press and cleared after a rectangle is added, on a double
     * click or by reset, so a non-null value marks a rectangle in progress.
     */
    protected transient MPoint startPoint = null;
    /**
     * The pointer position at the last press, which mouseReleased uses to tell a drag from a
     * click.
     */
    protected transient MPoint endPoint = null;


    public RectangleSM() {
        this(new MRectangle());
    }

    /**
     * The points are cloned so the copy does not share them, and rectangle is re-read from
     * getObject() after the parent constructor so it matches the object the copy holds.
     */
    public RectangleSM(RectangleSM sm) {
        super(sm);
        this.startPoint = sm.startPoint != null ? (MPoint)sm.startPoint.clone() : null;
        this.endPoint = sm.endPoint != null ? (MPoint)sm.endPoint.clone() : null;
        this.rectangle = (MRectangle)getObject();
    }

    protected RectangleSM(MRectangle object) {
        super(null, object);
        this.rectangle = object;
    }


    /**
     * The cast runs after super.setObject, so an object that is not an MRectangle is already
     * stored when the ClassCastException is thrown.
     */
    public void setObject(MObject object) {
        super.setObject(object);
        this.rectangle = (MRectangle)object;
    }


    /**
     * Clears any unfinished changes from previous tool-operation.
     */
    public void reset() {
        super.reset();
        startPoint = null;
        endPoint = null;
    }


    public MRectangle getRectangle() {
        return rectangle;
    }

    public Object clone() {
        return new RectangleSM(this);
    }


    // === drawing ===

    public int mousePressed(boolean doubleClick, int modifiers) {
        // Returns 2 only when a rectangle was added; a double click, a first press or a zero-size
        // rectangle all return 0.
        MolEditor editor = getEditor();
        editor.getDocument();
        MPoint pnt = editor.getMPointerPos(false);
        // The field records the pointer at press; mouseReleased compares against it to detect a
        // drag.
        endPoint = pnt;
        if (doubleClick) {
            // A double click cancels a rectangle in progress without adding anything.
            startPoint = null;
            return 0;
        }
        // The first press of a pair only records the starting corner.
        if (startPoint == null) {
            startPoint = pnt;
            return 0;
        }
        // This local shadows the field, so the field keeps the press position while the local
        // holds the snapped target corner.
        MPoint endPoint = getTargetPoint();
        // Equal corners add nothing and keep startPoint, so the next press tries again from the
        // same start.
        if (endPoint.equals(startPoint)) {
            return 0;
        }

        setRectanglePoints(startPoint, endPoint);
        // A clone is added so the working rectangle can be reused for the next drawing.
        addToDocument(cloneRectangle());

        startPoint = null;
        editor.historize();
        return 2;
    }


    public int mouseReleased(int modifiers, boolean historize) {
        MolEditor editor = getEditor();
        editor.getDocument();
        MPoint pnt = editor.getMPointerPos(false);

        // Example: press at (10,10) sets both fields; a release still at (10,10) equals endPoint
        // and returns 0, leaving the second press to finish, while a release at (40,30) adds a
        // rectangle.
        if (startPoint == null || endPoint == null || pnt.equals(endPoint)) {
            return 0;
        }

        MPoint endPoint = getTargetPoint();
        if (endPoint.equals(startPoint)) {
            return 0;
        }

        setRectanglePoints(startPoint, endPoint);
        addToDocument(cloneRectangle());

        startPoint = null;
        editor.historize();
        return 2;
    }


    protected void addToDocument(MObject object) {
        getEditor().getDocument().addObject(object);
    }


    protected final MRectangle cloneRectangle() {
        return (MRectangle)rectangle.clone();
    }


    /**
     * Both corners go through the painter's R transform, their x and y are sorted into min and
     * max, and z is averaged. The four corners are built as (minX,maxY), (maxX,maxY), (maxX,minY),
     * (minX,minY), mapped back and set on the rectangle. Example: (5,1) and (2,4) give (2,4),
     * (5,4), (5,1), (2,1).
     */
    protected void setRectanglePoints(MPoint p1, MPoint p2) {
        MolEditor editor = getEditor();
        MolPainter painter = editor.getPainter();
        CTransform3D T = painter.getRTransform();

        DPoint3 pnt13 = p1.getLocation();
        DPoint3 pnt23 = p2.getLocation();
        T.transform(pnt13);
        T.transform(pnt23);
        double x13 = pnt13.x;
        double y13 = pnt13.y;
        double x23 = pnt23.x;
        double y23 = pnt23.y;
        // All four corners share the mean z, so the rectangle lies in one plane in the transformed
        // space.
        double z3 = (pnt13.z + pnt23.z) / 2;

        double x13r, y13r, x23r, y23r;
        if (x13 < x23) {
            x13r = x13;
            x23r = x23;
        } else {
            x13r = x23;
            x23r = x13;
        }
        if (y13 < y23) {
            y13r = y13;
            y23r = y23;
        } else {
            y13r = y23;
            y23r = y13;
        }

        pnt13.x = x13r;
        pnt13.y = y23r;
        pnt13.z = z3;
        pnt23.x = x23r;
        pnt23.y = y23r;
        pnt23.z = z3;
        DPoint3 pnt21 = new DPoint3(x23r, y13r, z3);
        DPoint3 pnt11 = new DPoint3(x13r, y13r, z3);

        MPoint[] pnts = new MPoint[4];
        pnts[0] = new MPoint(pnt13);
        pnts[1] = new MPoint(pnt23);
        pnts[2] = new MPoint(pnt21);
        pnts[3] = new MPoint(pnt11);

        // T is handed to getInvRTransform and then used to map every corner back before it is
        // stored.
        painter.getInvRTransform(T);
        for (int i = 0; i < pnts.length; i++) {
            pnts[i].transform(T, 0);
        }

        rectangle.setPoints(pnts);
    }


    public boolean mouseMoved(int modifiers) {
        return startPoint != null;
    }


    public boolean mouseDragged(int modifiers) {
        return startPoint != null;
    }


    public boolean isPreviewing() {
        return startPoint != null;
    }


    /**
     * Requires startPoint to be set, as isPreviewing reports. Both corners are converted with
     * calcGP and rounded to pixels, and four lines are drawn in the foreground colour.
     */
    public void paintOverlay(Graphics g) {
        MolPainter painter = getEditor().getPainter();
        DPoint3 pnt13 = startPoint.getLocation();
        DPoint3 pnt23 = getTargetPoint().getLocation();
        painter.calcGP(pnt13);
        painter.calcGP(pnt23);

        int x13 = (int)Math.round(pnt13.x);
        int y13 = (int)Math.round(pnt13.y);
        int x23 = (int)Math.round(pnt23.x);
        int y23 = (int)Math.round(pnt23.y);
        g.setColor(painter.getCommon().getForeground());
        g.drawLine(x13, y13, x23, y13);
        g.drawLine(x23, y13, x23, y23);
        g.drawLine(x23, y23, x13, y23);
        g.drawLine(x13, y23, x13, y13);
    }


    /**
     * Snaps to a point object under the pointer when there is one, so a corner can land exactly on
     * it.
     */
    private MPoint getTargetPoint() {
        MolEditor editor = getEditor();
        Object currObj = editor.getObjectAtPointer();
        MObject mobj = ((currObj != null) && (currObj instanceof MObject)) ? (MObject)currObj : null;
        if ((mobj != null) && (mobj instanceof MPoint)) {
            return (MPoint)mobj;
        }
        return editor.getMPointerPos(false);
    }


    // ===  SERIALIZABLE  ===

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Layout is a version byte, an int of flags (0x2 start set, 0x4 end set), then x, y, z
        // doubles for each set point. readObject must read in this order.
        final int version = 0;
        oos.writeByte(version);

        int flags = 0;
        if (startPoint != null) flags |= 0x2;
        if (endPoint != null) flags |= 0x4;
        oos.writeInt(flags);

        if ((flags & 0x2) != 0) {
            oos.writeDouble(startPoint.getX());
            oos.writeDouble(startPoint.getY());
            oos.writeDouble(startPoint.getZ());
        }
        if ((flags & 0x4) != 0) {
            oos.writeDouble(endPoint.getX());
            oos.writeDouble(endPoint.getY());
            oos.writeDouble(endPoint.getZ());
        }
    }

    private void readObject(ObjectInputStream ois)
                throws ClassNotFoundException, IOException {
        // Versions above 0 are refused, so only the layout written by writeObject is read.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object " +
                                  "with future version (" + version + ")");
        }
        int flags = ois.readInt();
        if ((flags & 0x2) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            startPoint = new MPoint(x, y, z);
        } else {
            startPoint = null;
        }
        if ((flags & 0x4) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            endPoint = new MPoint(x, y, z);
        } else {
            endPoint = null;
        }

        // The transient rectangle is not serialized, so it is restored from getObject() to keep it
        // in step.
        rectangle = (MRectangle)getObject();
    }

}
