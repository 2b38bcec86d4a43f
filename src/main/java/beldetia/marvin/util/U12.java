/*
 * Dispatches named Java2D helper commands and returns null for unknown names. "createCursor" and
 * "unminimizeFrame" take their own arguments; every other command takes an Object[] holding the
 * Graphics. Drawing commands use double precision on a Graphics2D and fall back to rounded integer
 * calls otherwise. "setAffineTransform" and "setStroke" return the previous state so the caller
 * can restore it after drawing.
 */
package beldetia.marvin.util;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.net.URL;

/**
 * Java2D helper loaded by name from GraphicsUtil and the MolPanels. The drawing commands take
 * double coordinates; on a Graphics that is not a Graphics2D they fall back to integer calls.
 */
public class U12 implements CallbackIface {

    public Object callback(String name, Object arg) {
	if (name.equals("createCursor")) {
	    Object[] a = (Object[]) arg;
	    return createCursor((URL) a[0], (Component) a[1]);
	}
	if (name.equals("unminimizeFrame")) {
	    Frame f = (Frame) arg;
	    // Only the iconified bit is cleared, so a maximized state survives:
	    // MAXIMIZED_BOTH|ICONIFIED (6|1 = 7) becomes 6.
	    f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
	    return null;
	}
	// Every command below this point needs an Object[] argument; any other type fails this cast.
	Object[] a = (Object[]) arg;
	if (name.equals("antialias")) {
	    Graphics g = (Graphics) a[1];
	    if (g instanceof Graphics2D) {
		boolean on = ((Boolean) a[0]).booleanValue();
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, on
				    ? RenderingHints.VALUE_ANTIALIAS_ON
				    : RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, on
				    ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
				    : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, on
				    ? RenderingHints.VALUE_STROKE_PURE
				    : RenderingHints.VALUE_STROKE_DEFAULT);
	    }
	    return null;
	}
	if (name.equals("setTransform")) {
	    Graphics g = (Graphics) a[1];
	    // A null transform leaves the Graphics unchanged, as does a plain Graphics.
	    if (a[0] != null && g instanceof Graphics2D) {
		((Graphics2D) g).setTransform((AffineTransform) a[0]);
	    }
	    return null;
	}
	if (name.equals("setAffineTransform")) {
	    Graphics g = (Graphics) a[1];
	    if (!(g instanceof Graphics2D)) {
		return null;
	    }
	    double[] m = (double[]) a[0];
	    Graphics2D g2 = (Graphics2D) g;
	    AffineTransform old = g2.getTransform();
	    // {origin x, origin y, x axis x, x axis y, y axis x, y axis y}, as MTextBox passes them;
	    // the axes apply around the origin, which keeps its place, as MTextBox draws from it
	    g2.transform(new AffineTransform(m[2], m[3], m[4], m[5], m[0], m[1]));
	    // Worked example: origin (10,20), x axis (0,1) and y axis (-1,0) map the point (11,20) to
	    // (10,21), which is a quarter turn about the origin.
	    g2.translate(-m[0], -m[1]);
	    return old;
	}
	// For "drawString" the text comes first, so its Graphics is at a[1]; the other drawing
	// commands carry it at a[0].
	Graphics g = (Graphics) (name.equals("drawString") ? a[1] : a[0]);
	Graphics2D g2 = (g instanceof Graphics2D) ? (Graphics2D) g : null;
	if (name.equals("setStroke")) {
	    if (g2 == null) {
		return null;
	    }
	    Stroke old = g2.getStroke();
	    // With three elements {g, Double width, Integer cap} a round-joined stroke is built. With
	    // two elements the given Stroke is installed, or kept unchanged if it is null. The old
	    // stroke is returned in every case.
	    if (a.length > 2) {
		float w = (float) ((Double) a[1]).doubleValue();
		g2.setStroke(new BasicStroke(w, ((Integer) a[2]).intValue(),
					     BasicStroke.JOIN_ROUND));
	    } else if (a[1] != null) {
		g2.setStroke((Stroke) a[1]);
	    }
	    return old;
	}
	if (name.equals("drawString")) {
	    double[] xy = (double[]) a[2];
	    if (g2 != null) {
		g2.drawString((String) a[0], (float) xy[0], (float) xy[1]);
	    } else {
		g.drawString((String) a[0], (int) Math.round(xy[0]), (int) Math.round(xy[1]));
	    }
	    return null;
	}
	if (name.equals("drawPolygon") || name.equals("fillPolygon")) {
	    double[] xs = (double[]) a[1];
	    double[] ys = (double[]) a[2];
	    // The point count arrives as the first element of an int array, and only the first n
	    // coordinates are used.
	    int n = ((int[]) a[3])[0];
	    boolean fill = name.equals("fillPolygon");
	    if (g2 == null) {
		int[] xi = new int[n];
		int[] yi = new int[n];
		for (int i = 0; i < n; i++) {
		    xi[i] = (int) Math.round(xs[i]);
		    yi[i] = (int) Math.round(ys[i]);
		}
		if (fill) {
		    g.fillPolygon(xi, yi, n);
		} else {
		    g.drawPolygon(xi, yi, n);
		}
		return null;
	    }
	    // The path needs a first point for moveTo, so an empty polygon draws nothing.
	    if (n < 1) {
		return null;
	    }
	    Path2D.Double path = new Path2D.Double();
	    path.moveTo(xs[0], ys[0]);
	    for (int i = 1; i < n; i++) {
		path.lineTo(xs[i], ys[i]);
	    }
	    path.closePath();
	    if (fill) {
		g2.fill(path);
	    } else {
		g2.draw(path);
	    }
	    return null;
	}
	if (name.equals("drawLineDouble") || name.equals("draw2ParallelLines")
	    || name.equals("draw3ParallelLines")) {
	    double[] p = (double[]) a[1];
	    // The array holds consecutive x1, y1, x2, y2 quadruples, one line each: 8 values give two
	    // lines, and a tail of fewer than 4 values is ignored.
	    for (int i = 0; i + 3 < p.length; i += 4) {
		if (g2 != null) {
		    g2.draw(new Line2D.Double(p[i], p[i + 1], p[i + 2], p[i + 3]));
		} else {
		    g.drawLine((int) Math.round(p[i]), (int) Math.round(p[i + 1]),
			       (int) Math.round(p[i + 2]), (int) Math.round(p[i + 3]));
		}
	    }
	    return null;
	}
	if (name.equals("drawEllipseDouble")) {
	    double[] e = (double[]) a[1];
	    if (g2 != null) {
		// The array is {center x, center y, radius x, radius y}; center (5,5) with radii (2,1)
		// gives the box x 3, y 4, width 4, height 2.
		g2.draw(new Ellipse2D.Double(e[0] - e[2], e[1] - e[3], 2 * e[2], 2 * e[3]));
	    } else {
		g.drawOval((int) Math.round(e[0] - e[2]), (int) Math.round(e[1] - e[3]),
			   (int) Math.round(2 * e[2]), (int) Math.round(2 * e[3]));
	    }
	    return null;
	}
	return null;
    }

    private static Cursor createCursor(URL url, Component c) {
	if (url == null) {
	    return Cursor.getDefaultCursor();
	}
	Toolkit tk = c.getToolkit();
	Image img = tk.getImage(url);
	// The hotspot is fixed at (16,16), and the cursor is named after the URL's file part.
	return tk.createCustomCursor(img, new Point(16, 16), url.getFile());
    }
}
