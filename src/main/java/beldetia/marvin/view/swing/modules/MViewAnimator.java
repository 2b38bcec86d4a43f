/*
 * Spins selected molecule cells of a ViewPanel on a background thread. modfunc is the command
 * entry: a ViewPanel argument binds the panel, strings switch spinning per cell, reset or tear
 * down state, clone for saving or step one frame, and Object[] arguments set per-cell spin arrays
 * or round a cell's speed. State changes from commands happen under the lock on animated, which
 * the rotator's loop through rotateStep also takes while it reads the list, applies rotations and
 * advances frame indices. The loop runs only while its thread is the current rotator, so clearing
 * or replacing rotator ends it.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Animator for the views of a ViewPanel.
 * Rotates the animated molecules of the panel on a separate thread.
 */
public class MViewAnimator extends MarvinModule implements Runnable {
    private ViewPanel viewPanel;
    private Vector pending = null;
    /**
     * Indices of spinning cells in the order they were turned on; this Vector is also the lock for
     * spin state shared with the rotator thread.
     */
    private Vector animated = new Vector();
    /**
     * Used for any cell that has no entry of its own in spinParams.
     */
    private double[] defaultSpin; // angular velocity [rad/sec], rotation axis
    /**
     * Per-cell arrays in the same layout as defaultSpin, grown on demand; null entries fall back
     * to defaultSpin.
     */
    private double[][] spinParams = null;
    /**
     * Nonzero at a cell's index while that cell is spinning; reported by getSomething for Integer
     * arguments.
     */
    private short[] spinFlags = null;
    /**
     * Angle in radians to apply to each cell on the next frame; sized to the panel's cell count
     * when the rotator starts or a clone is made.
     */
    private double[] angles = null;
    /**
     * run loops only while this names its thread, so setting it to null stops the loop; being
     * transient, it is null after deserialization.
     */
    private transient Thread rotator = null;
    /**
     * When nonnegative, only this cell is rotated and time advances by a fixed frame step instead
     * of the clock; set on clones made for saving.
     */
    private int target = -1;
    /**
     * Millisecond times of the previous and current frame; their difference sets each frame's
     * angle.
     */
    private long lastTime;
    private long frameTime;


    public MViewAnimator() {
        modfunc("init");
    }


    /**
     * The copy shares pending, defaultSpin, spinParams and spinFlags with the source, but gets its
     * own animated list, a new zeroed angles array of the same length, and no rotator thread.
     */
    public MViewAnimator(MViewAnimator copy) {
        viewPanel = copy.viewPanel;
        pending = copy.pending;
        animated = (Vector) copy.animated.clone();
        defaultSpin = copy.defaultSpin;
        spinParams = copy.spinParams;
        if (copy.angles != null) {
            angles = new double[copy.angles.length];
        } else {
            angles = null;
        }
        spinFlags = copy.spinFlags;
        target = copy.target;
        lastTime = copy.lastTime;
        frameTime = copy.frameTime;
    }


    public Object getSomething(Object argx) {
        if (argx instanceof String) {
            String arg = (String) argx;

            // Returns the spinning cell indices as a comma-separated list in turn-on order, or an
            // empty string when none spin.
            if (arg.equals("getAnimated")) {
                StringBuffer anim = new StringBuffer();
                synchronized (animated) {
                    int n = animated.size();
                    if (n > 0) {
                        for (int i = 0; i < n; i++) {
                            Integer state = (Integer) animated.elementAt(i);
                            if (i > 0) {
                                anim.append(",");
                            }
                            anim.append(state);
                        }
                    }
                }

                return anim.toString();
            } else if (arg.startsWith("spinAnimLength")) {
                int index;
                try {
                    index = Integer.parseInt(arg.substring(14));
                } catch (NumberFormatException e) {
                    return new Integer(0);
                }

                double[] p = null;
                if (spinParams != null && index < spinParams.length) {
                    p = spinParams[index];
                }
                if (p == null) {
                    p = defaultSpin;
                }
                int length = 0;
                double fps = viewPanel.getAnimFPS();
                if (fps > 0 && p[0] != 0) {
                    length = (int) Math.round(2 * Math.PI * fps / p[0]);
                }
                return new Integer(length);
            }
        } else if (argx instanceof Integer) {
            int index = ((Integer) argx).intValue();
            short[] spinFlags_ = spinFlags;
            if (spinFlags_ != null && index < spinFlags_.length) {
                return new Boolean(spinFlags_[index] != 0);
            } else {
                return new Boolean(false);
            }
        }
        return null;
    }


    public Object modfunc(Object argx) {
        if (argx instanceof ViewPanel) {
            viewPanel = (ViewPanel) argx;
        } else if (argx instanceof String) {
            String arg = (String) argx;

            // Clears all spin state and restores the default spin; with rotator cleared, a running
            // loop exits after its current step.
            if (arg.equals("init")) {
                synchronized (animated) {
                    pending = null;
                    animated.removeAllElements();
                    spinFlags = null;
                    rotator = null;
                    defaultSpin = new double[]{0.6283185307179586, 0., 1., 0.};  // rotates around Y axis once in ten seconds
                }
            } else if (arg.equals("destroy")) {
                synchronized (animated) {
                    pending = null;
                    animated.removeAllElements();
                    spinFlags = null;
                    rotator = null;
                    return null;
                }
            } else if (arg.startsWith("animate ")) {
                arg = arg.substring(8);
                synchronized (animated) {
                    // off and all expand into that encoding; with three cells off becomes
                    // "-1,-2,-3" and all becomes "0,1,2".
                    if (arg.equals("off")) {
                        StringBuffer all = new StringBuffer();
                        for (int i = 0; i < viewPanel.getMolCount(); i++) {
                            if (i > 0) {
                                all.append(",");
                            }
                            all.append(String.valueOf((-i) - 1));
                        }
                        arg = all.toString();
                    } else if (arg.equals("all")) {
                        StringBuffer all = new StringBuffer();
                        for (int i = 0; i < viewPanel.getMolCount(); i++) {
                            if (i > 0) {
                                all.append(",");
                            }
                            all.append(String.valueOf(i));
                        }
                        arg = all.toString();
                    }
                    // Tokens may be split by commas or whitespace; a token that fails to parse, or
                    // any exception while applying it, is skipped and the rest still run.
                    StringTokenizer st = new StringTokenizer(arg, ", \t\r\n");
                    while (st.hasMoreTokens()) {
                        try {
                            int i = Integer.parseInt(st.nextToken());
                            boolean spin = i >= 0;
                            i = spin ? i : -i - 1;
                            Integer iBuff = new Integer(i);
                            int j = animated.indexOf(iBuff);
                            // The handler is told the requested state even when it already
                            // matches; the canvas is only called when the state changes.
                            viewPanel.getViewHandler().setSpinning(i, spin);
                            final ViewCanvas c = viewPanel.getCanvas(i);
                            if (j < 0) {
                                // not animated yet
                                if (spin) {
                                    // spinFlags and angles grow to cover index i, at least to the
                                    // panel's cell count, keeping old entries; angles stays null
                                    // until the rotator or a clone creates it.
                                    if (spinFlags == null) {
                                        spinFlags = new short[viewPanel.getMolCount()];
                                    } else if (i >= spinFlags.length) {
                                        short[] grown = new short[Math.max(i + 1, viewPanel.getMolCount())];
                                        System.arraycopy(spinFlags, 0, grown, 0, spinFlags.length);
                                        spinFlags = grown;
                                    }
                                    if (angles != null && i >= angles.length) {
                                        double[] grownAngles = new double[Math.max(i + 1, viewPanel.getMolCount())];
                                        System.arraycopy(angles, 0, grownAngles, 0, angles.length);
                                        angles = grownAngles;
                                    }
                                    spinFlags[i] = 1;
                                    animated.addElement(iBuff);
                                    c.callback("startrot", null);
                                }
                            } else {
                                // already animated
                                if (!spin) {
                                    // Removing the cell from animated means later frames neither
                                    // rotate it nor advance its frame index.
                                    animated.removeElementAt(j);
                                    spinFlags[i] = 0;
                                    c.callback("stoprot", null);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (arg.startsWith("cloneForSaving")) {
                // cloneForSaving<n> returns a copy that renders only cell n, or every cell if the
                // suffix is not a number, with zeroed angles; this animator's thread is left
                // running.
                MViewAnimator clone = new MViewAnimator(this);
                try {
                    clone.target = Integer.parseInt(arg.substring(14));
                } catch (NumberFormatException e) {
                    clone.target = -1;
                }
                clone.angles = new double[viewPanel.getMolCount()];
                return clone;
            } else if (arg.equals("next")) {
                // Advances one frame on the calling thread with fresh scratch objects.
                rotateStep(new CTransform3D(), new DPoint3(0.0, 0.0, 0.0), null);
                return null;
            }
            // After init, animate or any other string that reaches here, a rotator is started when
            // cells spin and none is set, or cleared when no cell spins.
            synchronized (animated) {
                restartRotator(false);
            }
        } else if (argx instanceof Object[]) {
            Object[] args = (Object[]) argx;
            // Expects {Integer index, command or spin array}: "stopSpin" and "quantSpin" go to
            // reportSpin, anything else becomes that cell's spin array.
            if (args[0] instanceof Integer) {
                int i = ((Integer) args[0]).intValue();
                synchronized (animated) {
                    if (args[1].equals("stopSpin")) {
                        reportSpin(i, true);
                    } else if (args[1].equals("quantSpin")) {
                        reportSpin(i, false);
                    } else {
                        // A negative index also replaces defaultSpin with a copy of args[1] when
                        // it is non-null, and stores the array for cell 0.
                        if (i < 0) {
                            if (args[1] != null) {
                                defaultSpin = ((double[]) args[1]).clone();
                            }
                            i = 0;
                        }
                        if (spinParams == null || i >= spinParams.length) {
                            double[][] grown = new double[Math.max(i + 1, viewPanel.getMolCount())][];
                            if (spinParams != null) {
                                System.arraycopy(spinParams, 0, grown, 0, spinParams.length);
                            }
                            spinParams = grown;
                        }
                        // The array is stored as passed, not copied, so the caller's later changes
                        // to it affect the spin.
                        spinParams[i] = args.length > 1 ? (double[]) args[1] : null;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Runs under the animated lock. Gives the cell its own spin array seeded from defaultSpin if
     * it has none, then either zeroes its speed or rounds it so a whole number of turns fits the
     * canvas's animation length, and reports the result in a dialog.
     */
    private void reportSpin(int index, boolean justStopping) {
        String increment = null;
        final ViewCanvas c = viewPanel.getCanvas(index);

        double[] p = null;
        if (spinParams != null && index < spinParams.length) {
            p = spinParams[index];
        }
        if (p == null) {
            p = new double[defaultSpin.length];
            System.arraycopy(defaultSpin, 0, p, 0, defaultSpin.length);
            if (spinParams == null || index >= spinParams.length) {
                double[][] grown = new double[Math.max(index + 1, viewPanel.getMolCount())][];
                if (spinParams != null) {
                    System.arraycopy(spinParams, 0, grown, 0, spinParams.length);
                }
                spinParams = grown;
            }
            spinParams[index] = p;
        }
        if (c != null) {
            int length = c.getAnimLength();
            if (justStopping) {
                // stop rotating
                p[0] = 0.;
            } else {
                // number of whole circles
                if (length > 0) {
                    double fps = viewPanel.getAnimFPS();
                    if (fps > 0) {
                        // A length of 1 is first replaced by the frames of one full turn at the
                        // current speed.
                        if (length == 1 && p[0] > 0) {
                            // convert speed to full circle length
                            length = (int) Math.round(2 * Math.PI * fps / p[0]);
                        }
                        // With fps 25, length 100 and speed 1 rad/s, 100·1/(2π·25) ≈ 0.637 rounds
                        // to 1 turn, so the new speed is 2π·25/100 ≈ 1.571 rad/s.
                        int nturns = (int) Math.round(length * p[0] / (2 * Math.PI * fps));
                        double anew = 2 * Math.PI * fps * nturns / length;
                        if (p[0] != anew) {
                            increment = "Number of rotations changed to the closest integer.\n"
                                    + "Old value: " + ((p[0] / fps / (2 * Math.PI)) * length)
                                    + "/" + length + " frames\n"
                                    + "New value: " + nturns + "/" + length + " frames";
                            p[0] = anew;
                        } else {
                            increment = "Number of rotations not changed.\n"
                                    + "Value: " + nturns + "/" + length + " frames";
                        }
                    }
                }
            }
        }
        // Only the rounding request shows a dialog; "Not spinning." appears when there is no
        // canvas, no positive length or no positive fps.
        if (!justStopping) {
            if (increment == null) {
                increment = "Not spinning.";
            }
            JOptionPane.showMessageDialog(null, increment);
        }
    }


    /**
     * One frame: rotates each spinning cell by its pending angle about its transformed center,
     * sleeps out the rest of the frame period, computes the next angles from the elapsed time,
     * then advances each canvas's frame index and repaints. The lock is released during the sleep
     * so commands are not blocked.
     */
    private void rotateStep(CTransform3D rotation, DPoint3 c, Thread thread) {
        double fps = viewPanel.getAnimFPS();
        // delta is the frame period in milliseconds and skip is the delay times fps, both rounded;
        // at 25 fps and a delay of 2, delta is 40 and skip is 50.
        int delta = (int) (1000. / fps + .5e0);
        int skip = (int) (viewPanel.getAnimDelay() * fps + .5e0);
        boolean anisync = viewPanel.isAnimSync();
        int length = 0;
        int index0 = 0;
        synchronized (animated) {
            for (int i = 0; i < animated.size(); i++) {
                int index = ((Integer) animated.elementAt(i)).intValue();
                // With a target set, all other cells are left unrotated.
                if (target >= 0 && target != index) {
                    ;
                } else {
                    ViewCanvas document = viewPanel.getCanvas(index);
                    if (document != null) {
                        MDocument mol = viewPanel.getDocument(index);
                        double[] p = spinParams != null && index < spinParams.length ? spinParams[index] : null;
                        double a = angles[index];
                        // Cells that have no spin array and an animation length other than 1 are
                        // skipped this frame.
                        if (p == null) {
                            // only the default spin can be 1-step
                            if (document.getAnimLength() == 1) {
                                p = defaultSpin;
                            }
                        }
                        if (mol != null && p != null) {
                            document.calcTransformedCenter(c);
                            rotation.setRotation(p[1], p[2], p[3], a);
                            rotation.setRotationCenter(c);
                            document.transform(rotation);
                        }
                    }
                }
            }
            // The shared length and start index are used below so every spinning canvas steps to
            // the same frame index.
            if (anisync && target < 0) {
                // synchronized animation: longest animation and index of the first one
                for (int i = 0; i < animated.size(); i++) {
                    int index = ((Integer) animated.elementAt(i)).intValue();
                    ViewCanvas canvas = viewPanel.getCanvas(index);
                    int l = canvas != null ? canvas.getAnimLength() : 0;
                    if (l > length) {
                        length = l;
                    }
                }
                if (animated.size() > 0) {
                    int index = ((Integer) animated.elementAt(0)).intValue();
                    ViewCanvas canvas = viewPanel.getCanvas(index);
                    if (canvas != null) {
                        index0 = canvas.getAnimIndex();
                    }
                }
            }
        }
        long now;
        if (target >= 0) {
            // special case: synchronous rendering for a single canvas
            frameTime += delta;
        } else {
            frameTime = now = System.currentTimeMillis();
            // The sleep covers only what remains of delta since the last frame, so a slow frame is
            // not delayed further; frameTime becomes the current time plus any sleep.
            int waitTime = delta - (int) (now - lastTime);
            if (waitTime > 0) {
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                }
                frameTime += waitTime;
            }
        }
        synchronized (animated) {
            // dt is in seconds, so 40 ms at 0.5 rad/s gives 0.02 rad; each angle is the increment
            // for the next frame, not a running total.
            double dt = 1.e-3 * (frameTime - lastTime);
            for (int i = 0; i < animated.size(); i++) {
                int index = ((Integer) animated.elementAt(i)).intValue();
                double[] p = spinParams != null && index < spinParams.length ? spinParams[index] : null;
                if (p == null) {
                    p = defaultSpin;
                }
                angles[index] = dt * p[0];
            }
            lastTime = frameTime;
            // A target clone returns here without advancing frame indices or repainting.
            if (target >= 0) {
                return;
            }
            for (int i = 0; i < animated.size(); i++) {
                int index = ((Integer) animated.elementAt(i)).intValue();
                ViewCanvas document = viewPanel.getCanvas(index);
                int l = document != null ? document.getAnimLength() : 0;
                if (l > 1) {
                    int k;
                    if (anisync) {
                        l = length;
                        k = index0;
                    } else {
                        k = document.getAnimIndex();
                    }
                    // Indices cycle from 0 to l + skip − 1; with l 100 and skip 50, index 149
                    // wraps to 0.
                    document.setAnimIndex((k + 1) % (l + skip));
                }
                viewPanel.repaintMolComponent(index);
            }
        }
    }


    /**
     * Allocates zeroed angles for the current cell count and resets the clock, then steps frames
     * until rotator no longer names this thread.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        if (thread == null) {
            return;
        }
        angles = new double[viewPanel.getMolCount()];
        CTransform3D t = new CTransform3D();
        DPoint3 c = new DPoint3(0.0, 0.0, 0.0);
        lastTime = System.currentTimeMillis();
        frameTime = lastTime;
        while (thread == rotator) {
            rotateStep(t, c, thread);
        }
    }


    /**
     * kill forces a new thread even when one is set; the old loop then ends because it is no
     * longer rotator.
     */
    private void restartRotator(boolean kill) {
        if (animated.size() == 0) {
            rotator = null;
        } else if (rotator == null || kill) {
            rotator = new Thread(this, "MRV-3d-rotator");
            rotator.start();
        }
    }


// ---------------------------- transient -----------------------------------------

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // rotator is null after reading, so a deserialized animator with spinning cells starts its
        // own thread here.
        restartRotator(true);
    }

}
