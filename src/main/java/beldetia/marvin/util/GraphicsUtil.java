/*
 * Draws with double-precision coordinates and sets clip, stroke, transform and antialiasing
 * through two optional callback objects, which the class loader supplies when the class loads.
 * Each method sends an action string and an Object array to a callback if one was loaded.
 * Otherwise it either rounds coordinates to ints for the plain Graphics API or does nothing and
 * returns null. When the parallel-line methods lack a callback, they snap the lines so they stay
 * parallel after rounding.
 */
package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class GraphicsUtil {
    public final static int modeOff = 0;
    public final static int modeOn = 1;
    public final static int modeDefault = 2;

    private static CallbackIface clipCallback = null;
    private static CallbackIface graphicsCallback = null;

    static Class fontClass;

    static {
	String jvendor = System.getProperty("java.vendor");
	String jversion = System.getProperty("java.version");
	String osname = System.getProperty("os.name");

	// Java 1.0, and two specific Netscape runtimes, get no clip callback at all.
	boolean oldGraphics =
	    (jversion.startsWith("1.0") ||
	     (jvendor.equals("Netscape Communications Corporation") &&
	      (jversion.equals("1.1.2") ||
	       (jversion.equals("1.1.5") && osname.equals("Mac OS")))));
	if (!oldGraphics) {
	    CallbackIface clipCaller = null;
	    try {
		clipCaller = (CallbackIface)Class.forName("beldetia.marvin.util.U11").newInstance();
	    } catch (Exception e) {
	    }
	    clipCallback = clipCaller;
	} else {
	    clipCallback = null;
	}

	// The graphics callback is loaded only on runtimes newer than the 1.0 and 1.1 lines. A failed
	// load leaves it null, which selects the integer fallbacks below.
	if (!(jversion.startsWith("1.0") || jversion.startsWith("1.1"))) {
	    CallbackIface graphCaller = null;
	    try {
		graphCaller = (CallbackIface)Class.forName("beldetia.marvin.util.U12").newInstance();
	    } catch (Exception e) {
	    }
	    graphicsCallback = graphCaller;
	} else {
	    graphicsCallback = null;
	}
    }

    /**
     * Asks for the family name by reflection; any failure falls back to the font's logical name.
     */
    public static String getFontFamily(Font font) {
	try {
	    return (String)((fontClass!=null) ? fontClass :
			    (fontClass=classForName("java.awt.Font"))).
		getMethod("getFamily", (java.lang.Class[])null).invoke(font,
                                                    (java.lang.Object[])null);
	} catch (Exception e) {}
	return font.getName();
    }

    /**
     * Setup to draw on the Graphics surface
     */
    public static Object setClip(Graphics g, Object clip) {
	if (clipCallback != null) {
	    return clipCallback.callback("setClip", new Object [] {g, clip});
	}
	return null;
    }

    /**
     * Setup to draw on the Graphics surface
     */
    public static void setAntialias(Graphics g, boolean isAntialias) {
	if (graphicsCallback != null) {
	    graphicsCallback.callback
		("antialias",
		 new Object[] {(isAntialias ? Boolean.TRUE : Boolean.FALSE), g});
	}
    }

    /**
     * Setup to draw on the Graphics surface
     */
    public static Object setStrokeObject(Graphics g, Object stroke) {
	if (graphicsCallback != null) {
	    return graphicsCallback.callback("setStroke", new Object [] {g, stroke});
	}
	return null;
    }

    public static Object setStrokeWidth(Graphics g, double width) {
	// Cap style 2 is passed on as the default cap.
	return setStrokeWidthCap(g, width, 2);
    }

    public static Object setStrokeWidthCap(Graphics g, double width, int cap) {
	if (graphicsCallback != null) {
	    return graphicsCallback.callback("setStroke", new Object [] {g,
                        new Double(width), new Integer(cap)});
	}
	return null;
    }

    public static void setTransform(Graphics g, Object transform) {
	if (graphicsCallback != null) {
	    graphicsCallback.callback("setTransform", new Object [] {transform, g});
	}
    }


    /**
     * Setup to draw on the Graphics surface
     */
    public static Object setAffineTransform(Graphics g, double mxx, double mxy,
					    double mxo, double myx,
					    double myy, double myo) {
	if (graphicsCallback != null) {
	    return graphicsCallback.callback("setAffineTransform",
					     new Object [] {new double [] {mxx, mxy, mxo,
							       myx, myy, myo}, g});
	}
	return null;
    }

    /**
     * drawString, optionally over a rectangle filled with a background color
     */
    public static void drawStringWithBackground(Graphics g, Color bkgrColor, String atomLabel, double x, double y) {
	// The box starts at the baseline minus the ascent and is ascent+descent tall. With ascent 10,
	// descent 3 and y=20, it covers y 10 to 23. The previous colour is restored before the text is
	// drawn.
	if (bkgrColor!=null) {
	    double width = 0;
	    double boxHeight = 0;
	    Color origColor = g.getColor();
	    FontMetrics fontMetr = g.getFontMetrics();
	    int ascent = fontMetr.getAscent();
	    int descent = fontMetr.getDescent();
	    boxHeight = (double)(ascent+descent);
	    width = (double)(fontMetr.stringWidth(atomLabel));
	    g.setColor(bkgrColor);
	    g.fillRect((int)Math.round(x),
		       (int)Math.round(y - ascent),
		       (int)Math.round(width),
		       (int)boxHeight);
	    g.setColor(origColor);
	}
	if (graphicsCallback != null) {
	    graphicsCallback.callback("drawString", new Object [] {atomLabel,
                        g, new double[] {x, y}});
	} else {
	    g.drawString(atomLabel, (int)Math.round(x), (int)Math.round(y));
	}
    }


    public static void drawPolygonOutline(Graphics g, double[] xtab, double[] ytab, int npoints) {
	int[] xab;
	int[] yab;
	// Without a callback, each vertex is rounded to the nearest integer pixel. With one, the
	// doubles are passed through and npoints travels wrapped in a one-element int array.
	if (graphicsCallback == null) {
	    xab = new int[npoints];
	    yab = new int[npoints];
	    for (int it=0; it<npoints; it++) {
		xab[it] = (int)Math.round(xtab[it]);
		yab[it] = (int)Math.round(ytab[it]);
	    }
	    g.drawPolygon(xab, yab, npoints);
	} else {
	    graphicsCallback.callback("drawPolygon", new Object [] {g, xtab, ytab, new int[] {npoints}});
	}
    }

    public static void fillPolygonShape(Graphics g, double[] xtab, double[] ytab, int npoints) {
	int[] xab;
	int[] yab;
	if (graphicsCallback == null) {
	    xab = new int[npoints];
	    yab = new int[npoints];
	    for (int it=0; it<npoints; it++) {
		xab[it] = (int)Math.round(xtab[it]);
		yab[it] = (int)Math.round(ytab[it]);
	    }
	    g.fillPolygon(xab, yab, npoints);
	} else {
	    graphicsCallback.callback("fillPolygon", new Object [] {g, xtab, ytab, new int[] {npoints}});
	}
    }

    public static void drawDoubleLine(Graphics g, double x1, double y1, double x2, double y2) {
	if (graphicsCallback != null) {
	    graphicsCallback.callback("drawLineDouble", new Object [] {g, new double[] {x1, y1, x2, y2}});
	} else {
	    g.drawLine((int)Math.round(x1), (int)Math.round(y1), (int)Math.round(x2), (int)Math.round(y2));
	}
    }

    public static void drawDoubleEllipse(Graphics g, double cx, double cy, double rx, double ry) {
	if (graphicsCallback != null) {
	    graphicsCallback.callback("drawEllipseDouble", new Object [] {g, new double[] {cx, cy, rx, ry}});
	} else {
	    // Rounding the corners rather than the radius keeps edges where the exact circle would be.
	    // For cx=10.5 and rx=2, minx=9 and maxx=13, giving width 4.
	    int minx = (int)Math.round(cx - rx);
	    int miny = (int)Math.round(cy - ry);
	    int maxx = (int)Math.round(cx + rx);
	    int maxy = (int)Math.round(cy + ry);
	    g.drawOval(minx, miny, maxx-minx, maxy-miny);
	}
    }

    public static void drawTwoParallelLines(Graphics g, double x0, double y0,
					    double x1, double y1,
					    double x2, double y2,
					    double x3, double y3) {
	double[] xytab = new double[] {x0, y0, x1, y1, x2, y2, x3, y3};
	if (graphicsCallback != null) {
	    graphicsCallback.callback("draw2ParallelLines", new Object [] {g, xytab});
	} else {
	    snapLinePoints(xytab);
	    g.drawLine((int)xytab[0], (int)xytab[1], (int)xytab[2],
		       (int)xytab[3]);
	    g.drawLine((int)xytab[4], (int)xytab[5], (int)xytab[6],
		       (int)xytab[7]);
	}
    }

    public static void drawThreeParallelLines(Graphics g, double x0, double y0,
					      double x1, double y1,
					      double x2, double y2,
					      double x3, double y3,
					      double x4, double y4,
					      double x5, double y5) {
	double[] xytab = new double[] {x0, y0, x1, y1, x2, y2, x3, y3,
				       x4, y4, x5, y5};
	if (graphicsCallback != null) {
	    graphicsCallback.callback("draw3ParallelLines", new Object [] {g, xytab});
	} else {
	    snapLinePoints(xytab);
	    g.drawLine((int)xytab[0], (int)xytab[1], (int)xytab[2],
		       (int)xytab[3]);
	    g.drawLine((int)xytab[4], (int)xytab[5], (int)xytab[6],
		       (int)xytab[7]);
	    g.drawLine((int)xytab[8], (int)xytab[9], (int)xytab[10],
		       (int)xytab[11]);
	}
    }

    /**
     * Rounds the first segment's endpoints, then rebuilds each further segment from its along-line
     * and across-line offsets. These offsets are measured in the exact first line's frame, with
     * the start point taken from (x0,y0) and the end point from (x1,y1). They are then re-applied
     * along the rounded line's direction. For example, (0.4,0)-(10.4,0) snaps to (0,0)-(10,0), and
     * a start point (0.4,3) becomes (0,3). The array length should be a multiple of four.
     */
    private static void snapLinePoints(double[] xytab) {
	double x0 = xytab[0];
	double y0 = xytab[1];
	double x1 = xytab[2];
	double y1 = xytab[3];
	double dx = x1 - x0;
	double dy = y1 - y0;
	double len = Math.sqrt(dx*dx + dy*dy);
	xytab[0] = Math.round(x0);
	xytab[1] = Math.round(y0);
	xytab[2] = Math.round(x1);
	xytab[3] = Math.round(y1);
	dx = xytab[2] - xytab[0];
	dy = xytab[3] - xytab[1];
	double slen = Math.sqrt(dx*dx + dy*dy);
	// When either length is zero, only the first segment is rounded; the rest stay as given and
	// are later truncated by the int casts.
	if (len != 0 && slen != 0) {
	    double ux = (x1 - x0) / len;
	    double uy = (y1 - y0) / len;
	    double vx = (xytab[2] - xytab[0]) / slen;
	    double vy = (xytab[3] - xytab[1]) / slen;
	    for (int i = 4; i < xytab.length; i+=4) {
		double ax = xytab[i+0];
		double ay = xytab[i+1];
		double bx = xytab[i+2];
		double by = xytab[i+3];
		double arx = (ax-x0)*ux + (ay-y0)*uy;
		double bpx = (bx-x1)*ux + (by-y1)*uy;
		double apx = (ax-x0)*uy - (ay-y0)*ux;
		double bmx = (bx-x1)*uy - (by-y1)*ux;
		xytab[i+0] = Math.round(xytab[0] + vx*arx + vy*apx);
		xytab[i+1] = Math.round(xytab[1] + vy*arx - vx*apx);
		xytab[i+2] = Math.round(xytab[2] + vx*bpx + vy*bmx);
		xytab[i+3] = Math.round(xytab[3] + vy*bpx - vx*bmx);
	    }
	}
    }

    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
