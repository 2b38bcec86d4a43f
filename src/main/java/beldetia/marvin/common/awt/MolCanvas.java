package beldetia.marvin.common.awt;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Event;

/**
 * A virtual canvas for implementing a molecule view.
 * It provides a number of mouse actions that modify an affine transformation,
 *  usually in order to rotate and/or scale a molecule.
 * <p>To use this class for implementing a drawable canvas, derive from it and
 * implement the <code>paint</code> method:
 * <pre>
 * class MyCanvas extends MolCanvas {
 *     MolPainter painter;
 *
 *     ...
 *
 *     public void paint(Graphics g) {
 *         painter.draw(g, ...);
 *     }
 *
 *     public MolPainter getPainter() {
 *         return painter;
 *     }
 * }
 * </pre>
 *
 *
 */

public abstract class MolCanvas extends Canvas
{

	/** x of last significant mouse down */
	protected int startX;

	/** y of last significant mouse down */
	protected int startY;

	/**
	 * Returns the molecule painter.
	 */
	public abstract MolPainter getPainter();

	/**
	 * To be called at mouse down event.
	 */
	protected void startDrag(Event e) {
		// Clears the running totals so that the elapsed time and the trackball totals cover only
		// the drag that starts here.
		startX = e.x;
		startY = e.y;
		downTime = e.when;
		totalAngle = 0.;
		totalDragY = 0.;
		totalDragX = 0.;
	}

	/** only the bits of this mask are kept from the painter's flags */
	private final int MODIFIER_MASK = 0x38;

	/**
	 * Returns the painter's flags masked with <code>MODIFIER_MASK</code>.
	 *
	 * @return <code>flags</code> <code>&</code> <code>MODIFIER_MASK</code>
	 */
	protected int getModifierMask() {
		return (getPainter().getCommon().getOptions() & MODIFIER_MASK);
	}

	/** timestamp of mouse down event */
	private long downTime;

	/**
	 * Returns the time elapsed since the last mouse down.
	 */
	protected long getElapsedTime(Event e) {
		// This is only meaningful after startDrag has recorded downTime for the current drag.
		return e.when - downTime;
	}

	/**
	 * Applies screen rotation or scale (depending on mouse drag).
	 *
	 * <p>A mostly horizontal drag rotates around the axis perpendicular to
	 * the screen if <code>rotate</code> is set, otherwise the vertical drag
	 * scales the transform.
	 *
	 * <p>Screen mouse drag coordinates are measured with x going to right
	 * and y going to bottom of canvas.
	 */
	protected void applyDragRotateOrScale(Event e, CTransform3D t, boolean rotate) {
		Dimension d = size();
		double dragX = e.x - startX;
		double dragY = e.y - startY;

		// The drag rotates only when rotate is set and the horizontal part is strictly larger.
		// Equal or mostly vertical drags scale instead. Dividing by the painter scale makes the
		// same pixel drag turn less at higher zoom.
		if (Math.abs(dragX) > Math.abs(dragY) && rotate) {
			t.setRotation(0., 0., 1., .5 * dragX / getPainter().getScale());
			return;
		}

		// The factor is the vertical drag as a share of the canvas height, clamped to ±0.1, so one
		// call multiplies by 0.9 to 1.1. For example, 50 px on a 200 px canvas gives 0.25, which
		// is clamped to a factor of 1.1.
		double scale = dragY / d.height;
		if (scale > 0.1)
			scale = 0.1;
		if (scale < -0.1)
			scale = -0.1;
		t.setScale(1.0 + scale);
	}

	/**
	 * Applies rotation around center of canvas at mouse drag.
	 *
	 * @param e The mouse event.
	 * @param t The transform to which the rotation will be
	 *          applied. This rotation is with respect to the screen
	 *          (origin of rotation is at middle of canvas).
	 */
	protected void applyTwistRotation(Event e, CTransform3D t) {
		Dimension d = size();
		double scale = getPainter().getScale();
		// The offset is measured from the canvas centre, with y flipped so that up is positive.
		double x = e.x - d.width / 2;
		double y = d.height / 2 - e.y;    // invert with respect to y-axis
		double l = Math.sqrt(x * x + y * y);
		// The offset is normalised to a unit direction only at one pixel or more from the centre.
		// Closer points keep their raw offset, which avoids dividing by a near-zero length.
		if (l >= 1.) {
			x /= l;
			y /= l;
		}
		// get transform for twist rotation
		t.setRotation(0., 0., 1., (x * (.5 * (startY - e.y)) - y * (.5 * (e.x - startX)))
		    / scale);
	}

	/** total rotation angle from previous mouse down during current mouse drag */
	protected double totalAngle;

	/** total mouse drag in vertical direction since mouse down */
	protected double totalDragY;

	/** total mouse drag in horizontal direction since mouse down */
	protected double totalDragX;

	/**
	 * Applies trackball rotation from the drag since the last mouse down.
	 *
	 * @param e The mouse event.
	 * @param t The transform to which the rotation will be applied.
	 */
	protected void applyTrackballRotation(Event e, CTransform3D t) {
		double scale = getPainter().getScale();
		// The angle is the length of the half drag divided by the scale. For example, a 20 px drag
		// at scale 10 gives 1.0. The totals add the whole displacement since mouse down on every
		// call, not the step since the last event.
		double dSy = .5 * (e.y - startY) / scale;
		double dSx = .5 * (e.x - startX) / scale;
		double l = Math.sqrt(dSy * dSy + dSx * dSx);
		double ax = dSy, ay = dSx, az = 0.;
		totalAngle += l;
		totalDragY += dSy;
		totalDragX += dSx;
		t.setRotation(ax, ay, az, l);
	}

}
