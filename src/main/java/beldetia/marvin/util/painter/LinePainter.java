/*
 * Paints bond-like lines on an AWT Graphics: plain or two-coloured strokes, pseudo-3D shaded lines
 * built from filled stripes, dashed lines, offset double and triple lines, wedge arrowheads and
 * arrow-style bonds. drawShadedLine is the core routine. drawDashedLine and drawBond pass their
 * segments through it, and it either strokes a plain line or splits the width into stripes drawn
 * by drawBondSlice. Two kinds of instance state are shared by all methods: the colours set by
 * setColors, which switch drawing into half-and-half colouring, and scratch coordinate arrays that
 * each call overwrites.
 */
package beldetia.marvin.util.painter;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.Shades;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics;

public class LinePainter {
    // Constants
    public static final int SIDE_MASK  = 6;
    /**
     * SIDE_LEFT and SIDE_RIGHT are single bits whose union is SIDE_MASK. drawWedgeLine keeps only
     * these bits of its flags.
     */
    public static final int SIDE_LEFT  = 2;
    public static final int SIDE_RIGHT = 4;
    
    // Painter and global settings
    private MolPainterCommon painter;
    /**
     * Stroke width for plain lines. Rounded to the nearest integer, it is also the stripe count of
     * a shaded line, and drawBond sizes arrowheads by it.
     */
    private double lineWidth;
    /**
     * Multiplier that turns drawDashedLine's skip and len counts into distances along the line.
     */
    private int dashUnit;
    
    // Colors for two halves of the solid line
    private Color[] colors = new Color[2];
    
    // Temporary arrays for points used in the painting
    private double[] polyX = new double[4];
    /**
     * Four-point scratch polygon shared by drawBondSlice and the wedges drawn from drawBond; its
     * contents hold only until the next drawing call.
     */
    private double[] polyY = new double[4];
    /**
     * Outline of a shaded line's end cap, 2*nLines points. drawShadedLine grows these arrays when
     * edges is requested, and drawBondSlice fills slots index and nLines+index.
     */
    private double[] edgeX = new double[1];
    private double[] edgeY = new double[1];
    
    // True when running in Netscape's Java 1.1.5 VM on Mac OS
    private static final boolean isOldNetscapeMac;
    static {
        // Compares system properties against one fixed vendor, OS and Java version. On a match,
        // drawShadedLine keeps to its plain stroked path.
        String javaVersion = System.getProperty("java.version");
        String vendor = System.getProperty("java.vendor");
        String osName = System.getProperty("os.name");
        isOldNetscapeMac = vendor.equals("Netscape Communications Corporation") &&
            osName.equals("Mac OS") && javaVersion.equals("1.1.5");
    }
    
    
    public LinePainter(MolPainterCommon painter, double lineWidth, int dashUnit) {
        this.painter = painter;
        this.lineWidth = lineWidth;
        this.dashUnit = dashUnit;
    }
    
    /**
     * A null color0 selects single-colour mode, which uses the current Graphics colour. Otherwise
     * plain lines, quads and triple lines draw their first half in color0 and their second half in
     * color1.
     */
    public void setColors(Color color0, Color color1) {
        colors[0] = color0;
        colors[1] = color1;
    }
    
    // Draws a single line segment but with coloring/shading and taking
    // into account the line width
    public void drawShadedLine(Graphics g, double x0, double y0, double z0,
            double x1, double y1, double z1, Shades shades, boolean edges) {
        // A NaN endpoint coordinate takes the other endpoint's value, so the segment degenerates
        // instead of spreading NaN. y1 is replaced whenever it is NaN; x is replaced only when
        // exactly one side is NaN.
        if (isNaN(y1))
            y1 = y0;
        if (isNaN(x1) && !isNaN(x0))
            x1 = x0;
        else if (isNaN(x0) && !isNaN(x1))
            x0 = x1;

        double lineWidth = this.lineWidth;
        int renderMode = painter.getRenderingModeIndex();
        // rendering modes up to 1 are drawn with plain lines
        if ((lineWidth < 1.5) || 
                (renderMode <= 1) ||
                (shades == null) || 
                (isOldNetscapeMac)) {
            // Plain path: stroke at lineWidth, then restore the previous stroke. The second half
            // ends at 2*xm - x0, which equals x1; for (0,0)-(10,4) the halves meet at (5,2).
            Object origStroke = GraphicsUtil.setStrokeWidth(g, lineWidth);
            if (colors[0] == null)
                GraphicsUtil.drawDoubleLine(g, x0, y0, x1, y1);
            else {
                double xm = (x0 + x1)/2.0;
                double ym = (y0 + y1)/2.0;
                g.setColor(colors[0]);
                GraphicsUtil.drawDoubleLine(g, x0, y0, xm, ym);
                g.setColor(colors[1]);
                GraphicsUtil.drawDoubleLine(g, xm, ym, 2*xm - x0, 2*ym - y0);
            }
            GraphicsUtil.setStrokeObject(g, origStroke);
            return;
        }
        
        // Ensure that the second endpoint is in front
        if ((z0 > z1) && (colors[0] == null)) {
            double tmp = x0; x0 = x1; x1 = tmp;
            tmp = y0; y0 = y1; y1 = tmp;
            tmp = z0; z0 = z1; z1 = tmp;
        }
        
        // With two colours, xd and yd are half the projected vector, so stripes span only the
        // first half of the segment.
        double xd = (colors[0] != null) ? (x1 - x0)/2 : x1 - x0;
        double yd = (colors[0] != null) ? (y1 - y0)/2 : y1 - y0;
        double l = Math.sqrt(xd * xd + yd * yd);
        // A segment with no projected length draws nothing, even if its z values differ.
        if (l == 0) return;
        int nLines = (int) (lineWidth + 0.5);
        if (nLines == 0) nLines = 1;
        // (xn, yn, zd) is the direction scaled to unit 3D length and (nx, ny) the unit screen
        // normal. (nz, nw) is that normal tilted by the depth slope, which drawBondSlice uses to
        // bulge stripe edges into a round cross-section.
        double zd = z1 - z0;
        l = Math.sqrt(l * l + zd * zd);
        double xn = xd / l;
        double yn = yd / l;
        zd  /= l;
        l = Math.sqrt(xn * xn + yn * yn);
        double nx = yn / l;
        double ny = -xn / l;
        double nz = zd * xn / l;
        double nw = zd * yn / l;
        // Every stripe sets its own colour, so the caller's colour is saved here and restored at
        // the end.
        Color prevColor = g.getColor();

        if (edges && (edgeX.length < 2 * nLines)) {
            edgeX = new double[2 * nLines];
            edgeY = new double[2 * nLines];
        }

        // Paint order is inner stripes first (skipping the middle), then the middle, then the two
        // rims with fill=true, so the rims and their outlines land on top. For nLines=4 the order
        // is slice 1, then 2, then 0 and 3.
        for (int i = 1; i < (nLines - 1); i++) {
            if (i != nLines/2)
                drawBondSlice(i, nLines, x0, y0, xd, yd, zd, nx, ny, nz, nw,
                              shades, g, false, edges);
        }
       
        if (nLines > 2)
            drawBondSlice(nLines/2, nLines, x0, y0,  xd, yd, zd,
                          nx, ny, nz, nw, shades, g, false, edges);
        drawBondSlice(0, nLines, x0, y0, xd, yd, zd,
                      nx, ny, nz, nw, shades, g, true, edges);
        if (nLines > 1) {
            drawBondSlice(nLines - 1, nLines, x0, y0,  xd, yd, zd,
                          nx, ny, nz, nw, shades, g, true, edges);
        }

        // The cap's shade grows with how much the line faces the viewer: zd=0 gives 0.2 and zd=1
        // gives 1.0. Values for zd below -0.25 are clamped to 0.
        if (edges) {
            double val = 0.2 + 0.8 * zd;
            if (val < 0)
                val = 0;
            g.setColor(shades.getShade(val));
            GraphicsUtil.fillPolygonShape(g, edgeX, edgeY, 2 * nLines);
        }
        g.setColor(prevColor);
    }
    
    // Draws two (or, for width 3, three) parallel lines around the given
    // segment and takes into account the line width
    public void drawOffsetLine(Graphics g, double x0, double y0,
                double x1, double y1, double offset, double lineWidth,
                int width) {
        // The direction is normalised so that offset is measured in coordinate units.
        double dx = x1 - x0;
        double dy = y1 - y0;
        double l = Math.sqrt(dx*dx + dy*dy);
        dx /= l;
        dy /= l;

        // Side lines sit at start ± (offset*dy, -offset*dx). Example: for (0,0)-(10,0) with offset
        // 4, width 2 gives lines at y=-2 and 2, and width 3 gives y=-4, 0 and 4.
        if (width == 2) 
            offset /= 2.0;
        l = offset * dy ;
        double dy2 = -offset * dx;
        dx = l;
        double dx0 =  x0 + dx;
        double dy0 =  y0 + dy2;
        double dx1 =  x1 - x0;
        double dy1 =  y1 - y0;
        // dx, dy become the start of the opposite line, the mirror of (dx0, dy0) through (x0, y0).
        // (dx1, dy1) is the segment vector added to each start.
        dx = x0 + (x0 - dx0);  dy = y0 + (y0 - dy0);  
        if (width == 3) {
            drawSplitPolygon(g, x0, y0, x1, y1, dx0, dy0, dx0 + dx1, 
                             dy0 + dy1, dx, dy, dx + dx1, dy + dy1, lineWidth);
        } else {
            drawQuad(g, dx0, dy0, dx0 + dx1, dy0 + dy1, 
                     dx, dy, dx + dx1, dy + dy1, lineWidth);
        }
    }

    // Draws two parallel lines (possibly with two colors) and takes into
    // account the line width
    public void drawQuad(Graphics g, double x0, double y0, double x1, double y1,
                         double x2, double y2, double x3, double y3, double lineWidth) {
        // Points 0-1 and 2-3 are the two lines. With two colours, each line splits at its own
        // midpoint so both change colour at the same place.
        Object origStroke = GraphicsUtil.setStrokeWidth(g, lineWidth);
        if (colors[0] == null)
            GraphicsUtil.drawTwoParallelLines(g, x0, y0, x1, y1, x2, y2, x3, y3);
        else {
            double xm01 = (x0 + x1)/2.0;
            double ym01 = (y0 + y1)/2.0;
            double xm23 = (x2 + x3)/2.0;
            double ym23 = (y2 + y3)/2.0;
            g.setColor(colors[0]);
            GraphicsUtil.drawTwoParallelLines(g, x0, y0, xm01, ym01, x2, y2, xm23, ym23);
            g.setColor(colors[1]);
            GraphicsUtil.drawTwoParallelLines(g, xm01, ym01, x1, y1, xm23, ym23, x3, y3);
        }
        GraphicsUtil.setStrokeObject(g, origStroke);
    }
    
    // Draws three parallel lines (possibly split into two colors in the
    // middle) and takes into account the line width
    private void drawSplitPolygon(Graphics g, 
                                  double x0, double y0, double x1, double y1,
                                  double x2, double y2, double x3, double y3,
                                  double x4, double y4, double x5, double y5, double lineWidth) {
        Object origStroke = GraphicsUtil.setStrokeWidth(g, lineWidth);
        if (colors[0] == null) 
            GraphicsUtil.drawThreeParallelLines(g, x0, y0, x1, y1,
                                                x2, y2, x3, y3, x4, y4, x5, y5);
        else {
            double xm01 = (x0 + x1)/2.0;
            double ym01 = (y0 + y1)/2.0;
            double xm23 = (x2 + x3)/2.0;
            double ym23 = (y2 + y3)/2.0;
            double xm45 = (x4 + x5)/2.0;
            double ym45 = (y4 + y5)/2.0;
            g.setColor(colors[0]);
            GraphicsUtil.drawThreeParallelLines(g, x0, y0, xm01, ym01, 
                                                x2, y2, xm23, ym23, x4, y4, xm45, ym45);
            g.setColor(colors[1]);
            GraphicsUtil.drawThreeParallelLines(g,  xm01, ym01, x1, y1, 
                                                xm23, ym23, x3, y3, xm45, ym45, x5, y5);
        }
        GraphicsUtil.setStrokeObject(g, origStroke);
    }
    
    // Draws a dashed line made of shaded segments
    public void drawDashedLine(double x0, double y0, double z0,
            double x1, double y1, double z1, int skip, int len, Graphics g, Shades shades) {
        // Endpoints are ordered so the dash pattern starts at the smaller z.
        if (z0 > z1) {
            double tmp = x0; x0 = x1; x1 = tmp;
            tmp = y0; y0 = y1; y1 = tmp;
            tmp = z0; z0 = z1; z1 = tmp;
        }
        // A len of Integer.MAX_VALUE means a solid line, drawn shaded with edges.
        if (len == Integer.MAX_VALUE) {
            drawShadedLine(g, x0, y0, z0, x1, y1, z1, shades, true);
            return;
        }

        // mask0 is the dash period and mask1 the dash length. Example: dashUnit 2, skip 3 and len
        // 1 give a period of 6 and a dash of 3.
        int mask0 = skip  * dashUnit;
        int mask1 = (len + 1) * dashUnit - 1;

        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;

        // Only the projected length is tested for zero; l then becomes the 3D length used for
        // stepping.
        double l = (dx * dx + dy * dy);
        if (l == 0) return;
        l = Math.sqrt(l + dz * dz);

        double xphase = dx / l;
        double yphase = dy / l;
        double zphase = dz / l;
        double xm0 = mask0 * xphase;
        double ym0 = mask0 * yphase;
        double zm0 = mask0 * zphase;
        double xm1 = mask1 * xphase;
        double ym1 = mask1 * yphase;
        double zm1 = mask1 * zphase;

        // n full periods fit and l keeps the remainder. With l=20 and the example above, n=3 and
        // the remainder is 2, so dashes of 3 start at 0, 6 and 12, and a dash of 2 starts at 18.
        int n = (int) (l / mask0);
        l = l - (n * mask0);
        
        double curX = x0;
        double curY = y0;
        double curZ = z0;
        for (int i = 0; i < n; i++) {
            curX = x0 + xm0 * i;
            curY = y0 + ym0 * i;
            curZ = z0 + zm0 * i;
            drawShadedLine(g, curX, curY, curZ, curX + xm1, curY + ym1, curZ + zm1, shades, true);
        }
        curX = x0 + xm0 * n;
        curY = y0 + ym0 * n;
        curZ = z0 + zm0 * n;
        // The last dash is cut to the remainder unless the remainder can hold a full dash.
        if (l >= mask1) {
            drawShadedLine(g, curX, curY, curZ, curX + xm1, curY + ym1, curZ + zm1, shades, true);
        } else {
            drawShadedLine(g, curX, curY, curZ, curX + l * xphase, curY + l * yphase,
                          curZ + l * zphase, shades, true);
        }
    }
    
    // Draws a bond
    public void drawBond(Graphics g, DPoint3 p1, DPoint3 p2, boolean edges, int style) {
        // scale0 turns a length in lineWidth units into a fraction of the 3D bond vector. The
        // early return below keeps its value at l=0 from being used.
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double scale0 = lineWidth / l;

        if (l == 0) 
            return;
        
        // Graphics hints are switched on for the whole bond and off at the end, even for styles
        // that draw nothing.
        painter.applyGraphicsHints(g, true);
        Shades shades = painter.getAtomShades((MolAtom) null, null);
        
        switch (style) {
            case 0:
            case 1: {
                // The head is 9*lineWidth long, and width 1/4.5 of that gives a base half-width of
                // 2*lineWidth; with lineWidth 1 the head is 9 long and 4 wide. Style 1 also
                // shortens the shaft at p1 and puts a second head there, tip at p1.
                double width = 1.0/4.5;
                
                scale0 *= 9.0;
                DPoint3 wedgeStart = new DPoint3(p2.x - dx * scale0, p2.y - dy * scale0, p2.z - dz * scale0);
                DPoint3 sp1 = p1;
                if (style == 1) {
                    sp1 = new DPoint3(p1.x + dx * scale0, p1.y + dy * scale0, p1.z + dz * scale0);
                }
                drawShadedLine(g, sp1.x, sp1.y, sp1.z, wedgeStart.x, wedgeStart.y, wedgeStart.z, shades, edges);
                drawWedgeLine(g, wedgeStart, p2, width, polyX, polyY, 0);
                if (style == 1)
                    drawWedgeLine(g, sp1, p1, width, polyX, polyY, 0);
                break;
            }
            case 2:
            case 3: {
                // Two lines run offset to either side of the bond, each with a one-sided barb
                // 12*lineWidth back and 8*lineWidth out, and char1Width works out to 4.8*scale0.
                // In style 2 both barbs meet at p2 and the lines stop short by 4.8*lineWidth. In
                // style 3 the barbs sit at opposite ends and point opposite ways.
                double wingWidth = 1.6 * scale0;
                double char2Width = 8.0 * scale0;
                double char2Len = 12.0 * scale0;
                double char1Width = 2.0 * wingWidth * char2Len / char2Width;
                
                // first side line and its arrow stroke
                DPoint3 s1 = new DPoint3(p1.x + dy * wingWidth, p1.y - dx * wingWidth, p1.z);
                DPoint3 e1 = new DPoint3(p2.x + dy * wingWidth, p2.y - dx * wingWidth, p2.z);
                DPoint3 tip1 = (style == 2) ? p2 : e1;
                DPoint3 tail1 = new DPoint3(tip1.x - dx * char2Len + dy * char2Width,
                                            tip1.y - dy * char2Len - dx * char2Width,
                                            tip1.z - dz * char2Len);
                DPoint3 sp2 = (style == 2)
                        ? new DPoint3(e1.x - dx * char1Width, e1.y - dy * char1Width, e1.z - dz * char1Width)
                        : e1;
                drawShadedLine(g, s1.x, s1.y, s1.z, sp2.x, sp2.y, sp2.z, shades, edges);
                drawShadedLine(g, tail1.x, tail1.y, tail1.z, tip1.x, tip1.y, tip1.z, shades, edges);
                
                // second side line and its arrow stroke
                DPoint3 s2 = new DPoint3(p1.x - dy * wingWidth, p1.y + dx * wingWidth, p1.z);
                DPoint3 e2 = new DPoint3(p2.x - dy * wingWidth, p2.y + dx * wingWidth, p2.z);
                DPoint3 tip2 = (style == 2) ? p2 : s2;
                DPoint3 tail2 = (style == 2)
                        ? new DPoint3(tip2.x - dx * char2Len - dy * char2Width,
                                      tip2.y - dy * char2Len + dx * char2Width,
                                      tip2.z - dz * char2Len)
                        : new DPoint3(tip2.x + dx * char2Len - dy * char2Width,
                                      tip2.y + dy * char2Len + dx * char2Width,
                                      tip2.z + dz * char2Len);
                DPoint3 sp4 = (style == 2)
                        ? new DPoint3(e2.x - dx * char1Width, e2.y - dy * char1Width, e2.z - dz * char1Width)
                        : e2;
                drawShadedLine(g, s2.x, s2.y, s2.z, sp4.x, sp4.y, sp4.z, shades, edges);
                drawShadedLine(g, tail2.x, tail2.y, tail2.z, tip2.x, tip2.y, tip2.z, shades, edges);
                break;
            }
            default:
                break;
        }
        painter.applyGraphicsHints(g, false);
    }

    // Draws a wedge (bold line going from narrow to wide) and takes into 
    // account the line width
    public static void drawWedgeLine(Graphics g, DPoint3 p0, DPoint3 p1,
                                     double width, double[] polyX, double[] polyY,
                                     int flags) {
        // The wide base is at p0 and the point is at p1.
        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;
        double dz = p1.z - p0.z;
        double oX = p1.x;
        double oY = p1.y;
        double oZ = p1.z;
        double dx0 = p0.x;
        double dy0 = p0.y;
        double dz0 = p0.z;
        
        // Multiplying width by the 3D/2D length ratio makes the base half-width equal width times
        // the full 3D length at any tilt. Example: a 3-4-12 vector (3D length 13, 2D length 5)
        // scales width by 2.6. An end-on wedge (l=0) keeps the raw width.
        double l = Math.sqrt(dx * dx + dy * dy);
        if (l != 0) {
            width *= Math.sqrt(dx * dx + dy * dy + dz * dz) / l;
        }
        // The two base corners are p0 moved by ±width along the screen normal (-dy, dx).
        double dx1 = dx0 - dy * width;
        double dy1 = dy0 + dx * width;
        double dx2 = dx0 + dy * width;
        double dy2 = dy0 - dx * width;
        
        // SIDE_LEFT keeps tip, corner 2 and p0, and SIDE_RIGHT keeps tip, p0 and corner 1. Both
        // bits collapse the base to p0. No bits gives the full triangle tip, corner 2, corner 1.
        flags = flags & SIDE_MASK;
        
        switch (flags) {
            case SIDE_LEFT :
                polyX[3] = oX; 
                polyX[1] = dx2; polyX[0] = oX; polyX[2] = dx0;
                polyY[3] = oY;
                polyY[1] = dy2; polyY[0] = oY; polyY[2] = dy0;
                break;
            case SIDE_RIGHT:
                polyX[3] = oX; 
                polyX[2] = dx1; polyX[0] = oX; polyX[1] = dx0;
                polyY[3] = oY; 
                polyY[2] = dy1; polyY[0] = oY; polyY[1] = dy0;
                break;
            case SIDE_MASK :
                polyX[3] = oX; 
                polyX[1] = dx0; polyX[0] = oX; polyX[2] = dx0;
                polyY[3] = oY; 
                polyY[1] = dy0; polyY[0] = oY; polyY[2] = dy0;
                break;
            default        :
                polyX[3] = oX; 
                polyX[1] = dx2; polyX[0] = oX; polyX[2] = dx1;
                polyY[3] = oY; 
                polyY[1] = dy2; polyY[0] = oY; polyY[2] = dy1;
                break;
        }
        // The polygon is filled with three points; the outline uses four, so slot 3, the tip
        // again, closes it.
        GraphicsUtil.fillPolygonShape(g, polyX, polyY, 3);
        GraphicsUtil.drawPolygonOutline(g, polyX, polyY, 4);
    }
    
    /**
     * Draws an arrowhead of a graphics arrow: the wide base at base, the point at tip. halfWidth
     * is half the head width over its length; halfFlags SIDE_LEFT or SIDE_RIGHT keep one half.
     */
    public static void paintArrowHead(Graphics g, DPoint3 base, DPoint3 tip,
                                      double halfWidth, double[] xbuf4, double[] ybuf4,
                                      int halfFlags) {
        drawWedgeLine(g, base, tip, halfWidth, xbuf4, ybuf4, halfFlags);
    }

    /**
     * Stripe index spans [pos1, pos2] across the width, centred on zero. Its edges are pushed out
     * by the half-chord h of a circle of diameter nLines. For nLines=4 and index 0, pos0=-1.5, the
     * edges lie at -2 and -1, and h is 0 and sqrt(3).
     */
    private void drawBondSlice(int index, int nLines, double x, double y,
                double xd, double yd, double zd, double nx, double ny,
                double nz, double nw, Shades shades, Graphics g,
                boolean fill, boolean edges) {
        double pos0 = index + 0.5 - 0.5 * nLines;
        double pos1 = pos0 - 0.5;
        double pos2 = pos0 + 0.5;
        double h1 = 0.25 * nLines * nLines - pos1 * pos1;
        double h2 = 0.25 * nLines * nLines - pos2 * pos2;
        double h = (h1 > 0) ? Math.sqrt(h1) : 0;
        double x0 = x - pos1 * nx - h * nz;
        double y0 = y - pos1 * ny - h * nw;
        h = (h2 > 0) ? Math.sqrt(h2) : 0;
        double x1 = x - pos2 * nx - h * nz;
        double y1 = y - pos2 * ny - h * nw;
        
        // Brightness peaks mid-width and fades toward the rims, flattening to 0.2 as zd nears ±1.
        // For index 0 of 4 at zd=0, val=-0.75 and the shade is 0.2+0.8*0.661 ≈ 0.73.
        double val = 2 * pos0/nLines;
        h1 = val;
        h1 = -Math.sqrt(1.0 - h1 * h1) * (1.0 - zd * zd);
        h1 = 0.2 + 0.8 * -h1;
        if (h1 < 0)
            h1 = 0;

        g.setColor(shades.getShade(h1));
        
        // The quad runs from the stripe's near edge (x0,y0)-(x1,y1) to the same edge moved by (xd,
        // yd).
        polyX[0] = x0;            polyY[0] = y0;  
        polyX[1] = x0 + xd; polyY[1] = y0 + yd;  
        polyX[2] = x1 + xd; polyY[2] = y1 + yd;  
        polyX[3] = x1;            polyY[3] = y1;  
        // draw stripe with solid color
        painter.applyGraphicsHints(g, false);
        GraphicsUtil.fillPolygonShape(g, polyX, polyY, 4);
        if (fill)
            painter.applyGraphicsHints(g, fill);
        // draw stripe outline 
        GraphicsUtil.drawPolygonOutline(g, polyX, polyY, 4);
        // Stores the stripe's far corner and its mirror through the axis at the far end; over all
        // stripes these trace the cap polygon.
        if (edges) {
            edgeX[index] = polyX[1];               edgeY[index] = polyY[1];
            edgeX[nLines + index] = x + xd + (x  - x0);  edgeY[nLines + index] = y + yd + (y - y0);
        }
    }
    
    /**
     * NaN is the only double value not equal to itself.
     */
    private static boolean isNaN(double x) {
        return (x != x);
    }
}
