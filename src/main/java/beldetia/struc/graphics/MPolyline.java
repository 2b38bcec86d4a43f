package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.painter.LinePainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class MPolyline extends MObject {

    private static final long serialVersionUID = 4958026600768388648L;

    public static double DEFAULT_THICKNESS = 0.0625;

    /**
     *  Index of the tail end of the line in the arrow and skip properties.
     */
    public static int TAIL = 0;

    /**
     *  Index of the head end of the line in the arrow and skip properties.
     */
    public static int HEAD = 1;

    /**
     * The flag to indicate whether this spline should be closed
     */
    public static int CLOSED_FLAG = 1;

    /**
     * The flag to indicate whether the thickness property is set to a non-zero value.
     */
    public static int THICKNESS_SET_FLAG = 2;

    /*
     *  Reverse the direction of the arrow at the given end of the spline.
     */
    public static int ARROW_BACK_FLAG = 0x1;

    /**
     *  The mask of the half arrow flags.
     */
    public static int ARROW_HALF_MASK = 6;

    /**
     * Only the half of the arrow on the left side of the spline is painted (relative to the painting direction).
     */
    public static int ARROW_HALF_LEFT = 0x2;

    /**
     * Only the half of the arrow on the right side of the spline is painted (relative to the painting direction).
     */
    public static int ARROW_HALF_RIGHT = 0x4;

    /**
     * The points this polyline consists of.
     */
    private transient MPoint[] points;

    /**
     * The line thickness in user coordinates
     */
    private transient double thickness = 0.0;

    /**
     * The angle, which is subtended by this arc.
     */
    private transient double arcAngle = 0.0;

    /**
     *  An array with two elements, containing the length of the arrows on
     *  tail and head side. Zero means no arrow.
     */
    private transient double[] arrowLength = null;

    /**
     *  An array with two elements, containing the width of the arrows on
     *  tail and head side. Zero means no arrow.
     */
    private transient double[] arrowWidth = null;

    /**
     * The part of the bitmask containing this spline's flags
     */
    private transient int flags = 0;

    /**
     *  An array with two elements, containing the arrowFlags of the arrows on
     *  tail and head side.
     */
    private transient int[] arrowFlags = null;

    /**
     *  The gap distances on tail and head side, or null if neither side has one.
     */
    private transient double skip[] = null;

    public MPolyline() {
        this(null, null, null, null);
    }

    public MPolyline(MPoint a, MPoint b) {
        this(a, b, null, null);
    }

    public MPolyline(MPoint a, MPoint b, Color line, Color fill) {
        super(line, line, fill);
        // a and b must be both null or both non-null; a single null fails when it is cloned.
        if (a == null && b == null) {
            points = new MPoint[0];
        } else {
            this.points = new MPoint[2];
            points[0] = (MPoint) a.clone();
            points[1] = (MPoint) b.clone();
        }
        flags = 0;
    }

    /**
     * A simple convenience constructor to create initially empty contours.
     */
    protected MPolyline(boolean closed, Color line, Color fill) {
        super(line, line, fill);
        points = new MPoint[0];
        flags = (closed ? CLOSED_FLAG : 0);
    }

    /**
     * Points are cloned one by one, so the copy shares no point objects with rhs; copyProperties
     * then fills in everything else.
     */
    protected MPolyline(MPolyline rhs) {
        super(rhs);
        MPoint[] rhsPoints = rhs.points;
        this.points = new MPoint[rhsPoints.length];
        for (int i = 0; i < rhsPoints.length; i++) {
            points[i] = (MPoint) rhsPoints[i].clone();
        }
        rhs.copyProperties(this);
    }

    /**
     * Creates a polyline from the points of the given one followed by the given point.
     * Only the colors are taken over, the other properties are not copied.
     */
    public MPolyline(MPolyline line, MPoint point) {
        super(line.getColor(), line.getLineColor(), line.getBackground());
        MPoint[] linePoints = line.points;
        this.points = new MPoint[linePoints.length + 1];
        for (int i = 0; i < linePoints.length; i++) {
            points[i] = (MPoint) linePoints[i].clone();
        }
        points[linePoints.length] = (MPoint) point.clone();
    }

    /**
     * Copies the MPolyline's properties except its points to the parameter. This is the low level method of polyline cloning, called
     * by MPolyline.clone(). This methods is only called internally, the user should always use the clone()
     * methods.
     */
    public void copyProperties(MPolyline line) {
        line.thickness = this.thickness;
        line.arcAngle = this.arcAngle;
        // Only two entries are copied: one for the tail and one for the head.
        line.arrowLength = copyPair(this.arrowLength);
        line.arrowWidth = copyPair(this.arrowWidth);
        line.flags = this.flags;
        if (this.arrowFlags != null) {
            line.arrowFlags = new int[this.arrowFlags.length];
            System.arraycopy(this.arrowFlags, 0, line.arrowFlags, 0, this.arrowFlags.length);
        }
        if (this.skip != null) {
            line.skip = new double[this.skip.length];
            System.arraycopy(this.skip, 0, line.skip, 0, this.skip.length);
        }
    }

    public boolean isArrow() {
        return arrowFlags != null;
    }

    /**
     * Does nothing if the state is unchanged, so existing arrow values survive. Turning arrows on
     * gives zeroed tail and head pairs.
     */
    public void setArrow(boolean arrow) {
        if (arrow && isArrow() || !arrow && !isArrow()) {
            return;
        }
        if (arrow) {
            this.arrowFlags = new int[2];
            this.arrowLength = new double[2];
            this.arrowWidth = new double[2];
        } else {
            this.arrowFlags = null;
            this.arrowLength = null;
            this.arrowWidth = null;
        }
    }

    /**
     * Only the array is copied; the point objects themselves are shared with the caller.
     */
    public void setPoints(MPoint[] points) {
        this.points = new MPoint[points.length];
        System.arraycopy(points, 0, this.points, 0, points.length);
    }

    public Object clone() {
        return new MPolyline(this);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getArrowFlags(int idx) {
        return (arrowFlags != null ? arrowFlags[idx] : 0);
    }

    /**
     *  Sets the arrow flags of the given end of the spline.
     */
    public void setArrowFlags(int idx, int flag) {
        // A nonzero value creates the arrow arrays. A zero when there is no arrow is a no-op.
        if (flag != 0) {
            setArrow(true);
        }
        if (arrowFlags != null) {
            arrowFlags[idx] = flag;
        }
    }

    /**
     * The gap distance at the given end of the spline.
     */
    public double getSkip(int idx) {
        return (skip != null ? skip[idx] : 0.0);
    }

    /**
     * Sets the gap distance at the given end of the spline.
     *
     * @param skip the gap distance.
     */
    public void setSkip(int idx, double skip) {
        // The gap array is created on the first nonzero value and dropped once both ends are zero.
        // A null array is read as "no gaps" by the getters, attributes and serialization.
        if (skip != 0.0) {
            if (this.skip == null) {
                this.skip = new double[2];
            }
            this.skip[idx] = skip;
        } else if (this.skip != null) {
            if (this.skip[1 - idx] == 0.0) {
                this.skip = null;
            } else {
                this.skip[idx] = 0.0;
            }
        }

    }

    public boolean hasColor() {
        return false;
    }

    public boolean hasLineColor() {
        return true;
    }

    public boolean hasBackground() {
        return (flags & CLOSED_FLAG) != 0;
    }

    public boolean isThicknessSet() {
        return (flags & THICKNESS_SET_FLAG) != 0;
    }

    public double getThickness() {
        return isThicknessSet() ? thickness : DEFAULT_THICKNESS;
    }

    /**
     * Zero clears the flag, so getThickness falls back to DEFAULT_THICKNESS, 0.0625.
     */
    public void setThickness(double d) {
        if (d == 0.0) {
            flags &= ~THICKNESS_SET_FLAG;
        } else {
            flags |= THICKNESS_SET_FLAG;
        }
        thickness = d;
    }

    /**
     * The angle spanned by the circle part which connects start and endpoint of this line
     *
     * @return the arc angle in degrees; its sign tells on which side of the vector going from the start point
     * to the end point the arc center lies.
     */
    public double getArcAngle() {
        return arcAngle;
    }

    /**
     * Sets the angle spanned by circle part which connects the start and endpoint.
     *
     * @param arcDegree the arc angle in degrees; its sign tells on which side of the vector going from the start point
     * to the end point the arc center lies.
     */
    public void setArcAngle(double arcDegree) {
        arcAngle = arcDegree;
    }

    /**
     *  Returns the value of the polyline's arc radius.
     *  @return      the value of the polyline's arc radius, 0 in case of a straight line
     */
    public double getArcRadius() {
        // Uses only the first two points; a nonzero angle needs at least two points.
        return arcAngle != 0.0 ? arcRadiusFrom(points[0].getLocation(), points[1].getLocation(), arcAngle) : 0.0;
    }

    /**
     * The length of the front point of the arrow.
     */
    public double getArrowLength(int idx) {
        return arrowLength != null ? arrowLength[idx] : 0.0;
    }

    public void setArrowLength(int idx, double l) {
        if (l != 0.0) {
            setArrow(true);
        }
        if (arrowLength != null) {
            this.arrowLength[idx] = l;
        }
    }

    public double getArrowWidth(int idx) {
        return arrowWidth != null ? arrowWidth[idx] : 0.0;
    }

    public void setArrowWidth(int idx, double newWidth) {
        // A zero width also clears the flags and length of that end. When the other end has no
        // width either, the whole arrow is removed.
        if (newWidth == 0.0) {
            if (arrowWidth != null) {
                if (arrowWidth[1 - idx] == 0.0) {
                    setArrow(false);
                } else {
                    this.arrowFlags[idx] = 0;
                    this.arrowLength[idx] = 0.0;
                    this.arrowWidth[idx] = 0.0;
                }
            }
        } else {
            setArrow(true);
            this.arrowWidth[idx] = newWidth;
        }
    }

    public int getPointCount() {
        return points.length;
    }

    /**
     * Returns a copy; getPointRef gives the live point.
     */
    public MPoint getPoint(int i) {
        return (MPoint) points[i].clone();
    }

    public int getPointRefCount() {
        return points.length;
    }

    public MPoint getPointRef(int i) {
        return points[i];
    }

    public void transform(CTransform3D ct, int mode) {
        for (int i = 0; i < points.length; i++) {
            points[i].transform(ct, mode);
        }
        double zoom = ct.getScale();
        // Arrow sizes and gaps are scaled with the transform. Zero values do not create missing
        // arrays, so lines without arrows or gaps stay without them.
        for (int i = 0; i < 2; i++) {
            setArrowLength(i, getArrowLength(i) * zoom);
            setArrowWidth(i, getArrowWidth(i) * zoom);
            setSkip(i, getSkip(i) * zoom);
        }
        if ((mode & 1) != 0) {
            // The arc angle is recomputed only for two-point lines whose two points both report
            // not transformable, and only when mode bit 1 is set.
            if (points.length == 2 && !points[0].isTransformable()
                && !points[1].isTransformable()) {
                DPoint3 j0 = points[0].getLocation();
                DPoint3 j1 = points[1].getLocation();
                DPoint3 mid = midpoint(j0, j1);
                // Picks the middle point of the arc before the transform; after it is transformed,
                // the new arc angle is rebuilt from where it lands relative to the transformed
                // endpoints.
                DPoint3 act = getArcEndpoint(j0, j1, -arcAngle);
                ct.transform(act);
                // The z part of the cross product of the chord and the vector to the moved middle
                // point tells which side of the chord the arc now bulges to; this gives the sign
                // of the new angle.
                double orient = (j1.x - j0.x) * (act.y - j0.y) -
                    (j1.y - j0.y) * (act.x - j0.x);
                double direction = orient >= 0 ? 1 : -1;
                double a = j0.distance(mid);
                double c = j0.distance(act);
                double prev = arcAngle;
                // a is half the chord and c the distance from j0 to the arc's middle point, so a/c
                // = cos(angle/4) and angle = 4·acos(a/c) radians = acos(a/c)·720/π degrees. For a
                // semicircle, a/c = cos 45° = 0.7071 and acos gives π/4, so the result is 180.
                // When a >= c the middle point lies on the chord and the line is straight.
                arcAngle = a >= c ? 0 : direction * Math.acos(a / c) * 720 / Math.PI;
                // A sign change means the arc now bends the other way, as under a mirror
                // transform. The left and right half arrow flags are swapped so the half arrows
                // stay on the same side of the curve.
                if (prev >= 0.0 && arcAngle < 0.0
                    || prev < 0.0 && arcAngle >= 0.0) {
                    if (arrowFlags != null) {
                        setArrowFlags(0, flipArrowHalf(0));
                        setArrowFlags(1, flipArrowHalf(1));
                    }
                }
            }
        }
    }

    public void unselectContents() {
        for (int i = 0; i < points.length; i++) {
            points[i].setSelected(false);
        }
    }

    public void calcCenter(DPoint3 dest) {
        double sumx = 0.0;
        double sumy = 0.0;
        double sumz = 0.0;

        for (int i = 0; i < points.length; i++) {
            sumx += points[i].getX();
            sumy += points[i].getY();
            sumz += points[i].getZ();
        }

        // With no points this divides 0.0 by 0 and yields NaN.
        dest.x = sumx / points.length;
        dest.y = sumy / points.length;
        dest.z = sumz / points.length;
    }

    public double distanceFrom(double x, double y, CTransform3D ct) {
        return MPolylineModule.distanceToPolyline(this, x, y, ct);
    }

    public void paint(Graphics g, CTransform3D ct, int mode,
        Color forecolor, Color HLcolor, Color HLpoint) {
        // Scratch points reused for every segment; paintSegment overwrites them.
        DPoint3 start = new DPoint3(0.0, 0.0, 0.0);
        DPoint3 end = new DPoint3(0.0, 0.0, 0.0);

        // Get the background color.
        Color oldBck = getBackground();
        // Get current color.
        Color oldcolor = g.getColor();
        // Paint background if so.
        if (oldBck != null && hasFace()) {
            double[] xpoints = new double[points.length];
            double[] ypoints = new double[points.length];
            DPoint3 p = new DPoint3(0.0, 0.0, 0.0);
            for (int i = 0; i < xpoints.length; i++) {
                p.x = points[i].getX();
                p.y = points[i].getY();
                p.z = points[i].getZ();
                ct.transform(p);
                xpoints[i] = p.x;
                ypoints[i] = p.y;
            }
            g.setColor(oldBck);
            GraphicsUtil.fillPolygonShape(g, xpoints, ypoints, xpoints.length);
        }

        // Paint contours.
        if (hasOutline()) {
            boolean fReimp = ((mode & 1) != 0);
            if (fReimp) {
                GraphicsUtil.setAntialias(g, true);
            }

            // A missing line color falls back to forecolor, so the outline is always visible.
            Color lineColor = isSelected() ? HLcolor : getLineColor();
            if (lineColor == null) {
                lineColor = forecolor;
            }
            g.setColor(lineColor);
            // Thickness is in user coordinates; it is scaled to screen pixels by the transform's
            // absolute scale.
            double thickness = getThickness() * Math.abs(ct.getScale());
            Object oldStroke = GraphicsUtil.setStrokeWidth(g, thickness);
            for (int i = 1; i < points.length; i++) {
                paintSegment(g, ct, i - 1, i, start, end, oldStroke, thickness);
            }

            // A closed line gets one more segment, from the last point back to the first.
            if ((flags & CLOSED_FLAG) != 0) {
                paintSegment(g, ct, points.length - 1, 0, start, end, oldStroke,
                    thickness);
            }
            if (fReimp) {
                GraphicsUtil.setAntialias(g, false);
            }
            GraphicsUtil.setStrokeObject(g, oldStroke);
        }

        if (HLpoint != null || isSelected()) {
            Color finalHLPcolor = isSelected() ? HLcolor : HLpoint;
            // Paint points.
            for (int i = 0; i < getPointRefCount(); i++) {
                getPointRef(i).paint(g, ct, mode & 1,
                    finalHLPcolor, HLcolor, HLpoint);
            }
        }

        // Restore old color.
        g.setColor(oldcolor);
    }

    private void paintSegment(Graphics g, CTransform3D ct, int i1, int i2,
        DPoint3 start, DPoint3 end, Object oldstrokeobj, double oldstroke) {
        start.x = points[i1].getX();
        start.y = points[i1].getY();
        start.z = points[i1].getZ();

        end.x = points[i2].getX();
        end.y = points[i2].getY();
        end.z = points[i2].getZ();

        int[] tmpArrowFlags = null;
        double[] tmpArrowLength = null;
        double[] tmpArrowWidth = null;
        boolean fClosed = (flags & CLOSED_FLAG) != 0;
        double scale = Math.abs(ct.getScale());

        if (isArrow()) {
            tmpArrowFlags = new int[2];
            tmpArrowLength = new double[2];
            tmpArrowWidth = new double[2];
            for (int i = 0; i < 2; i++) {
                tmpArrowFlags[i] = getArrowFlags(i);
                tmpArrowLength[i] = getArrowLength(i) * scale;
                tmpArrowWidth[i] = getArrowWidth(i) * scale;
            }
        }

        double[] tmpSkip = null;
        if (getSkip(0) != 0.0 || getSkip(1) != 0.0) {
            tmpSkip = new double[2];
            for (int i = 0; i < 2; i++) {
                tmpSkip[i] = getSkip(i) * scale;
            }
        }

        double[] sinx = null;
        DPoint3[] astP = null;
        DPoint3[] endP = null;

        // tmpStart1 and tmpEnd1 are the same objects as start and end, so the caller's scratch
        // points are transformed in place. From here on, all distances are in screen coordinates.
        DPoint3 tmpStart1 = start;
        DPoint3 tmpEnd1 = end;
        ct.transform(tmpStart1);
        ct.transform(tmpEnd1);

        double tmpArcAngle = getArcAngle();
        boolean fArc = (tmpArcAngle != 0.0);

        if (tmpArrowWidth != null) {
            astP = new DPoint3[2];
            endP = new DPoint3[2];
            sinx = new double[2];

            double dx = end.x - start.x;
            double dy = end.y - start.y;
            double dz = end.z - start.z;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            for (int idx = 0; idx < 2; idx++) {
                // An arrow on a zero length segment, or with zero length, is dropped by zeroing
                // its width; this also avoids dividing by zero below.
                if (len == 0.0 || tmpArrowLength[idx] == 0.0) {
                    tmpArrowWidth[idx] = 0.0;
                } else {
                    // l is the arrow length as a fraction of the segment: a 10 px arrow on a 100
                    // px segment gives 0.1.
                    double l = tmpArrowLength[idx] / len;
                    // Half the width over the length, e.g. width 6 and length 10 give 0.3.
                    sinx[idx] = 0.5 * tmpArrowWidth[idx] / tmpArrowLength[idx];
                    if (idx == HEAD) {
                        astP[idx] = new DPoint3(tmpEnd1.x - l * dx,
                            tmpEnd1.y - l * dy, tmpEnd1.z - l * dz);
                        endP[idx] = new DPoint3(tmpEnd1);
                    } else {
                        astP[idx] = new DPoint3(tmpStart1);
                        endP[idx] = new DPoint3(tmpStart1.x + l * dx,
                            tmpStart1.y + l * dy, tmpStart1.z + l * dz);
                    }
                    // The line is cut back to the arrowhead's base so that it ends where the head
                    // begins.
                    if (idx == HEAD) {
                        end = astP[idx];
                    } else {
                        start = astP[idx];
                    }
                    if (fArc) {
                        // At an endpoint, the tangent meets the chord at half the arc angle; π/360
                        // turns degrees into that half angle in radians. Rotating the arrow's far
                        // point by it aligns the arrowhead with the curve instead of the chord.
                        double tmpArcAngleTmp = tmpArcAngle * Math.PI / 360;
                        if (idx == HEAD) {
                            rotatePoint(endP[idx], tmpArcAngleTmp, astP[idx]);
                        } else {
                            rotatePoint(astP[idx], -tmpArcAngleTmp, endP[idx]);
                        }
                    }
                }
            }
        }

        Object oldStroke1 = null;
        if (tmpArrowWidth != null || tmpSkip != null) {
            double[] pp1 = new double[4];
            double[] pp2 = new double[4];
            if (tmpArrowWidth != null) {
                // Arrowheads are painted with the stroke passed in from paint, the one it replaced
                // with the thickness stroke. The line stroke is set back before the segment is
                // drawn, and the stroke returned here is put back afterwards.
                oldStroke1 = GraphicsUtil.setStrokeObject(g, oldstrokeobj);
            }
            for (int idx = 0; idx < 2; idx++) {
                DPoint3 bsp = astP != null ? astP[idx] : null;
                DPoint3 bep = endP != null ? endP[idx] : null;
                if (tmpSkip != null) {
                    double dTmpAngle = arcSkipOffset(tmpSkip[idx], tmpStart1,
                        tmpEnd1, start, end, idx, bep, bsp);
                    // A nonzero skip moves the endpoint, and the arc angle is reduced by the
                    // returned offset so the drawn arc still fits the shortened ends.
                    tmpArcAngle -= dTmpAngle;
                }
                if (tmpArrowWidth != null && tmpArrowWidth[idx] != 0.0) {
                    DPoint3 tmpStart = bsp;
                    DPoint3 tmpEnd = bep;
                    // A back arrow points the other way, so tip and base are swapped. Left and
                    // right are then mirrored relative to the painting direction.
                    if ((arrowFlags[idx] & ARROW_BACK_FLAG) != 0) {
                        tmpStart = bep;
                        tmpEnd = bsp;
                        tmpArrowFlags[idx] = flipArrowHalf(idx);
                    }
                    LinePainter.paintArrowHead(g,
                        tmpStart,
                        tmpEnd,
                        sinx[idx],
                        pp1,
                        pp2,
                        tmpArrowFlags[idx]);
                }
            }
            if (tmpArrowWidth != null) {
                GraphicsUtil.setStrokeWidthCap(g, oldstroke, 0);
            }
        }

        // tmpArcAngle may have been changed by the skip offsets; only an exact zero draws a
        // straight line.
        if (tmpArcAngle == 0.0) {
            GraphicsUtil.drawDoubleLine(g, start.x, start.y, end.x, end.y);
        } else {
            drawArcSegment(g, start, end, tmpArcAngle);
        }

        if (tmpArrowWidth != null) {
            GraphicsUtil.setStrokeObject(g, oldStroke1);
        }
    }

    private double arcSkipOffset(double skip, DPoint3 start1, DPoint3 end1,
        DPoint3 start2, DPoint3 end2, int idx, DPoint3 bep, DPoint3 bsp) {
        return MPolylineModule.moveEndpoint(this, skip, start1, end1, start2,
            end2, idx, bep, bsp);
    }

    /**
     * Rotates pt about center in the xy plane by alpha radians; z is left unchanged.
     */
    static void rotatePoint(DPoint3 center, double alpha, DPoint3 pt) {
        double angle = Math.atan2(pt.y - center.y, pt.x - center.x);
        double radius = center.distance(pt);
        angle += alpha;
        pt.x = center.x + radius * Math.cos(angle);
        pt.y = center.y + radius * Math.sin(angle);
    }

    /**
     * Painting a circle arc specified by its 2 points: start and end, and its arc degree.
     */
    private static void drawArcSegment(Graphics g, DPoint3 start, DPoint3 end,
        double angle) {
        DPoint3 org = getArcCenter(start, end, angle);
        // The radius is truncated and the angles are rounded to whole degrees. The y difference is
        // reversed because screen y grows downward, and the sweep starts at the end point.
        int radius = (int) org.distance(start);
        g.drawArc((int) Math.round(org.x) - radius,
            (int) Math.round(org.y) - radius,
            2 * radius,
            2 * radius,

                  (int) Math.round(Math.atan2(org.y - end.y, end.x - org.x) *
            180 / Math.PI), (int) Math.round(angle));
    }

    //**************************   Mathematical staff   **************************

    private static DPoint3 midpoint(DPoint3 p1, DPoint3 p2) {
        return new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2,
            (p1.z + p2.z) / 2);
    }

    /**
     * Calculates the radius of the circle arc defined by its 2 end points and degree.
     */
    static double arcRadiusFrom(DPoint3 p1, DPoint3 p2, double degree) {
        return getArcCenter(p1, p2, degree).distance(p1);
    }

    /**
     * Calculates the 2D center of arc which connects the above points.
     * @param degree the degree of the arc
     * @return the center (its z coordinate is the mean of the 2 given points), see setArcAngle() for more info
     * of degree interpretation
     */
    public static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, double degree) {
        // The center lies on the chord's perpendicular bisector, half-chord·tan(90° − degree/2)
        // away from the midpoint. At 180 degrees the tan is 0 and the center is the midpoint; at
        // 90 degrees the tan is 1 and the offset equals half the chord. For negative degrees, −90
        // is used, which puts the center on the other side.
        double angle = degree > 0
            ? (90 - degree / 2) * Math.PI / 180
            : (-90 - degree / 2) * Math.PI / 180;
        DPoint3 mid = midpoint(p1, p2);
        double dx = mid.x - p1.x;
        double dy = mid.y - p1.y;
        Math.sqrt(dx * dx + dy * dy);
        double tg = Math.tan(angle);
        double x0 = mid.x - dy * tg;
        double y0 = mid.y + dx * tg;
        return new DPoint3(x0, y0, mid.z);
    }

    /**
     * Calculates the middle point of the arc which connects the given points.
     *
     * @param degree full arc angle in degrees
     * @return see also getArcCenter()
     */
    private static DPoint3 getArcEndpoint(DPoint3 p1, DPoint3 p2, double degree) {
        double angle = degree * Math.PI / 720.0;
        DPoint3 arcCenter = getArcCenter(p1, p2, degree);
        // r = (chord/2) / cos(angle/4) is the distance from an endpoint to the arc's middle point.
        // For a 180 degree arc over a chord of 2 this is 1 / 0.7071 = 1.414.
        double r = p1.distance(p2) * 0.5 / (Math.cos(angle));
        double atan = Math.atan2(p2.y - p1.y, p2.x - p1.x);
        atan += -angle;
        return new DPoint3(p1.x + r * Math.cos(atan),
            p1.y + r * Math.sin(atan), arcCenter.z);
    }

    public boolean isEmpty() {
        return points.length < 2;
    }

    /**
     * An outline is skipped only for a filled closed shape that has no line color.
     */
    public boolean hasOutline() {
        return getLineColor() != null || !hasFace();
    }

    public boolean hasFace() {
        return (flags & CLOSED_FLAG) != 0 && getBackground() != null;
    }

    public void removeChild(MObject obj) {
        if (obj instanceof MPoint) {
            for (int i = 0; i < points.length; i++) {
                // Matches by identity and removes only the first match.
                if (points[i] == obj) {
                    removePoint(i);
                    return;
                }
            }
        }
    }

    public void addAttributeKeys(Vector attrKeys) {
        final String polyKeys =
            "thickness arcAngle headSkip headFlags headLength headWidth tailSkip tailFlags tailLength tailWidth";

        super.addAttributeKeys(attrKeys);
        StringTokenizer st = new StringTokenizer(polyKeys);
        while (st.hasMoreElements()) {
            String s = (String) (st.nextElement());
            attrKeys.addElement(s);
        }
    }

    /**
     * Returns the value of the attribute with the name specified by the parameter. If the attribute is not found,
     * null is returned.
     */
    public String getAttribute(String key) {
        if (key.equals("thickness")) {
            return ((flags & THICKNESS_SET_FLAG) != 0 ? String.valueOf(
                thickness) : null);
        } else if (key.equals("arcAngle")) {
            return (arcAngle != 0.0 ? String.valueOf(arcAngle) : null);
        } else if (key.equals("headFlags")) {
            return formatArrowValue(arrowFlags, HEAD);
        } else if (key.equals("headLength")) {
            return formatArrowValue(arrowLength, HEAD);
        } else if (key.equals("headWidth")) {
            return formatArrowValue(arrowWidth, HEAD);
        } else if (key.equals("headSkip")) {
            return formatArrowValue(skip, HEAD);
        } else if (key.equals("tailFlags")) {
            return formatArrowValue(arrowFlags, TAIL);
        } else if (key.equals("tailLength")) {
            return formatArrowValue(arrowLength, TAIL);
        } else if (key.equals("tailWidth")) {
            return formatArrowValue(arrowWidth, TAIL);
        } else if (key.equals("tailSkip")) {
            return formatArrowValue(skip, TAIL);
        } else {
            return super.getAttribute(key);
        }
    }

    public void setAttribute(String key, String value) {
        if (key.equals("thickness")) {
            // Non-numeric values throw NumberFormatException.
            setThickness(Double.valueOf(value).doubleValue());
        } else if (key.equals("arcAngle")) {
            setArcAngle(Double.valueOf(value).doubleValue());
        } else if (key.equals("headFlags")) {
            setArrowFlags(HEAD, Integer.parseInt(value));
        } else if (key.equals("headLength")) {
            setArrowLength(HEAD, Double.valueOf(value).doubleValue());
        } else if (key.equals("headWidth")) {
            setArrowWidth(HEAD, Double.valueOf(value).doubleValue());
        } else if (key.equals("headSkip")) {
            setSkip(HEAD, Double.valueOf(value).doubleValue());
        } else if (key.equals("tailFlags")) {
            setArrowFlags(TAIL, Integer.parseInt(value));
        } else if (key.equals("tailLength")) {
            setArrowLength(TAIL, Double.valueOf(value).doubleValue());
        } else if (key.equals("tailWidth")) {
            setArrowWidth(TAIL, Double.valueOf(value).doubleValue());
        } else if (key.equals("tailSkip")) {
            setSkip(TAIL, Double.valueOf(value).doubleValue());
        } else {
            super.setAttribute(key, value);
        }
    }

    public boolean containsAtom(MolAtom atom) {
        for (int i = 0; i < points.length; i++) {
            if (points[i].containsAtom(atom)) {
                return true;
            }
        }
        return false;
    }

    public void replaceAtom(MolAtom old, MolAtom next) {
        for (int i = 0; i < points.length; i++) {
            points[i].replaceAtom(old, next);
        }
    }

    public boolean checkValidity(MDocument doc, Vector errors) {
        boolean val = true;
        for (int i = 0; i < points.length; i++) {
            if (!points[i].checkValidity(doc, errors)) {
                val = false;
            }
        }
        return val;
    }

    public void finishCloning(MDocument olddoc, MDocument newdoc) {
        for (int i = 0; i < points.length; i++) {
            points[i].finishCloning(olddoc, newdoc);
        }
    }

    /**
     * Points after idx shift down by one.
     */
    private void removePoint(int idx) {
        MPoint[] newpoints = new MPoint[points.length - 1];
        System.arraycopy(points, 0, newpoints, 0, idx);
        System.arraycopy(points, idx + 1, newpoints, idx,
            newpoints.length - idx);
        this.points = newpoints;
    }

    private static double[] copyPair(double[] a) {
        if (a != null) {
            double[] r = new double[2];
            r[0] = a[0];
            r[1] = a[1];
            return r;
        } else {
            return null;
        }
    }

    /**
     * Formats the value at the given end of an arrow property array, or returns null if the array is missing
     * or the value is zero. The property arrays are of different types, so both double and int arrays are handled.
     */
    private static String formatArrowValue(Object attrValues,
        int extreme) {
        if (attrValues == null) {
            return null;
        } else if (attrValues instanceof double[]) {
            double[] values = (double[]) attrValues;
            // Zero is reported as null, so ends that are not set do not show up as attributes.
            return values[extreme] != 0 ? String.valueOf(values[extreme])
                : null;
        } else if (attrValues instanceof int[]) {
            int[] values = (int[]) attrValues;
            return values[extreme] != 0 ? String.valueOf(values[extreme])
                : null;
        } else {
            throw new RuntimeException("unhandled arrow property class " +
                attrValues.getClass());
        }
    }

    /**
     * Swaps the left and right half bits and keeps all other bits: 0x3 becomes 0x5. A value with
     * both or neither half bit set is returned unchanged.
     */
    private int flipArrowHalf(int idx) {
        int tmp = arrowFlags[idx];
        int tmp2 = tmp & ARROW_HALF_MASK;
        int tmp3 = tmp & ~ARROW_HALF_MASK;
        return tmp2 == ARROW_HALF_LEFT ? tmp3 | ARROW_HALF_RIGHT :

               tmp2 == ARROW_HALF_RIGHT ? tmp3 | ARROW_HALF_LEFT :

               tmp;
    }

    /**
     * Layout: version byte 1, point count, points, flags, thickness only when its flag is set, arc
     * angle, then a mask (bit 1 = gaps, bit 2 = arrows) followed by those pairs. readObject must
     * read in the same order.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeByte(1);

        stream.writeInt(points.length);
        for (int i = 0; i < points.length; i++) {
            stream.writeObject(points[i]);
        }
        stream.writeInt(flags);
        if ((flags & THICKNESS_SET_FLAG) != 0) {
            stream.writeDouble(thickness);
        }

        stream.writeDouble(arcAngle);
        int flags1 = skip != null ? 1 : 0;
        if (isArrow()) {
            flags1 |= 2;
        }
        stream.writeInt(flags1);
        if ((flags1 & 1) != 0) {
            stream.writeDouble(skip[0]);
            stream.writeDouble(skip[1]);
        }
        if ((flags1 & 2) != 0) {
            for (int i = 0; i < 2; i++) {
                stream.writeInt(arrowFlags[i]);
                stream.writeDouble(arrowLength[i]);
                stream.writeDouble(arrowWidth[i]);
            }
        }
    }

    private void readObject(ObjectInputStream stream)
        throws ClassNotFoundException, IOException {
        byte version = stream.readByte();
        if (version > 1) {
            throw new IOException(
                "Cannot deserialize line object with future version (" + version +
                ")");
        }

        int npoints = stream.readInt();
        points = new MPoint[npoints];
        for (int i = 0; i < npoints; i++) {
            points[i] = (MPoint) stream.readObject();
        }
        flags = stream.readInt();
        if ((flags & THICKNESS_SET_FLAG) != 0) {
            thickness = stream.readDouble();
        }
        // Version 0 streams end after the thickness, leaving arc angle, gaps and arrows at their
        // defaults.
        if (version > 0) {
            arcAngle = stream.readDouble();
            int flags1 = stream.readInt();
            if ((flags1 & 1) != 0) {
                skip = new double[2];
                skip[0] = stream.readDouble();
                skip[1] = stream.readDouble();
            }
            if ((flags1 & 2) != 0) {
                // Transient fields are null after deserialization, so this allocates the arrays
                // filled below.
                setArrow(true);
                for (int i = 0; i < 2; i++) {
                    arrowFlags[i] = stream.readInt();
                    arrowLength[i] = stream.readDouble();
                    arrowWidth[i] = stream.readDouble();
                }
            }
        }

    }

}
