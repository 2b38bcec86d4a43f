package beldetia.marvin.common.swing;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A JComponent with added interactive drag/click features.
 * Classes that extend MolCanvas can provide <tt>MouseListener</tt>(s)
 * <tt>MouseMotionListener</tt>(s) that use the methods like e.g.
 * dragScaleOrRotate(), dragRotateAroundCenter() to perform
 * rotation or scaling of the displayed item.
 */
public abstract class MolCanvas extends JComponent {
    private static final long serialVersionUID = -5462802359996287421L;

    protected int startX;
    protected int startY;
    protected double totalAngle;
    protected double totalDx;
    protected double totalDy;

    private long pressTime;

    public abstract MolPainter getPainter();

    /**
     * Begin new drag.
     *
     * @param e dragging MouseEvent.
     */
    protected void beginDrag(MouseEvent e) {
        startX = e.getX();
        startY = e.getY();
        pressTime = e.getWhen();
        totalAngle = 0;
        totalDy = 0;
        totalDx = 0;
    }

    protected int getButtonMask() {
        // Keeps only bits 0x08, 0x10 and 0x20 of the painter flags, so callers can compare the
        // result against those bits directly.
        return getPainter().getCommon().getOptions() & 0x38;
    }

    protected long getElapsedTime(MouseEvent e) {
        return (e.getWhen() - pressTime);
    }

    /**
     * Each call sets xf to the change since beginDrag(), measured from startX/startY rather than
     * from the previous event.
     */
    protected void dragScaleOrRotate(MouseEvent e, CTransform3D xf, boolean canRotate) {
        Dimension dim = getSize();
        double dx = e.getX() - startX;
        double dy = e.getY() - startY;
        double scale;

        // A mostly vertical drag, or any drag when rotation is off, scales; otherwise it rotates
        // about the z axis. Ties (|dx| == |dy|) scale.
        if (Math.abs(dx) <= Math.abs(dy) || !canRotate) {
            // The factor is clamped to ±10%, e.g. dy = 50 on a 250-pixel-high canvas gives 0.2,
            // clamped to 0.1, so setScale(1.1).
            scale = dy / dim.height;
            if (scale > 0.1) {
                scale = 0.1;
            }
            if (scale < -0.1) {
                scale = -0.1;
            }
            xf.setScale(1.0 + scale);
        } else {
            // Dividing by the painter scale makes the angle per pixel smaller when the view is
            // zoomed in.
            xf.setRotation(0, 0, 1.0, 0.5 * dx / getPainter().getScale());
        }
    }

    protected void dragRotateAroundCenter(MouseEvent e, CTransform3D xf) {
        Dimension dim = getSize();
        double scale = getPainter().getScale();
        double dx = e.getX() - dim.width / 2;
        double dy = (dim.height / 2) - e.getY();
        double h = Math.sqrt(dx * dx + dy * dy);
        double phi;
        double vx;
        double vy;

        // dx,dy is normalized to the direction from the center to the mouse point
        if (h >= 1.0) {
            dx /= h;
            dy /= h;
        }

        // vx,vy is the mouse drag vector
        vy = 0.5 * (startY - e.getY());
        vx = 0.5 * (e.getX() - startX);

        // phi is the cross product of the center-to-mouse direction and the drag vector
        phi = (dx * vy - dy * vx) / scale;
        xf.setRotation(0, 0, 1.0, phi);
    }

    protected void dragRotateFree(MouseEvent e, CTransform3D xf) {
        double scale = getPainter().getScale();
        // The axis swaps the mouse deltas: vertical motion feeds x and horizontal motion feeds y.
        // h is the rotation angle.
        double dx = (e.getY() - startY) * 0.5 / scale;
        double dy = (e.getX() - startX) * 0.5 / scale;
        double h = Math.sqrt(dx * dx + dy * dy);

        // The totals build up over the whole drag and are cleared only by beginDrag().
        totalAngle += h;
        totalDx += dx;
        totalDy += dy;
        xf.setRotation(dx, dy, 0, h);
    }
}
