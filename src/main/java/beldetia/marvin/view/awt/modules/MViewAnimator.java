/*
 * Rotates molecules shown in a ViewPanel on a background thread and steps the frames of their
 * movies. modfunc must receive the panel first. After that, "animate ..." strings add or remove
 * molecule indices in animatedIndices and set the per-molecule flags, and Object[] messages set
 * per-molecule or default rotation parameters. A rotator thread is started when the list becomes
 * non-empty. It exits at its next loop check once the list is empty, because rotatorThread is then
 * null. animatedIndices is the monitor guarding the list, the flag and parameter arrays and the
 * thread reference shared with that thread.
 */
package beldetia.marvin.view.awt.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.awt.ViewCanvas;
import beldetia.marvin.view.awt.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.util.StringTokenizer;
import java.util.Vector;

public class MViewAnimator extends MarvinModule
                           implements Runnable {
    private ViewPanel   viewPanel      = null; // the main ViewPanel instance
    private Vector      unusedList     = null;
    /**
     * Molecule indices currently animated, in the order they were turned on. Its lock guards every
     * piece of state shared with the rotator thread.
     */
    private Vector      animatedIndices = new Vector();
    /**
     * Used when a molecule has no parameters of its own. Element 0 is multiplied by elapsed
     * seconds to give the rotation angle, so 2π/10 is one turn every ten seconds. Elements 1 to 3
     * are passed with the angle to CTransform3D.setRotation.
     */
    private double[]    defaultRotation = {2.0*Math.PI/10.0, 0.0, 1.0, 0.0};
    /**
     * Per-molecule parameter arrays indexed by molecule. A null entry, or an index past the end,
     * falls back to defaultRotation.
     */
    private double[][]  rotationParams = null;
    private short[]     animatedFlags  = null; // one element for every molecule in viewPanel
    /**
     * run keeps looping only while its own thread equals this field, so replacing or nulling it
     * retires the running rotator.
     */
    private Thread      rotatorThread  = null;


    /**
     * Get information from the MViewAnimator module.
     *
     * @param key accepts String(s):<BR>
     *        "getAnimated" - the result is an Integer list (comma-separated list of 0-based indices of
     *                        the animated molecules)<BR>
     *        Integer - the result is a Boolean indicating if the Integer indexed molecule is animated
     */
    public Object
    getSomething(Object key) {
        // Joins the indices with commas, e.g. "0,2" when molecules 0 and 2 are animated. An empty
        // list gives an empty string.
        if (key.equals("getAnimated")) {
            StringBuffer result = new StringBuffer();
            synchronized (animatedIndices) {
                int max = animatedIndices.size();
                if (max > 0) {
                    for (int i = 0; i < max; ++i) {
                        Integer inum = (Integer)animatedIndices.elementAt(i);
                        if (i > 0) {
                            result.append(",");
                        }
                        result.append(inum);
                    }
                }
            }
            return result.toString();
        } else if (key instanceof Integer) {
            int i = ((Integer)key).intValue();
            // Before any molecule has been animated the flag array is null, and any index beyond
            // it reports false.
            if ((animatedFlags != null)&&(i < animatedFlags.length)) {
                return new Boolean(animatedFlags[i] != 0);
            }
            return new Boolean(false);
        }
        return null;
    }

    /**
     * Provides services for the MViewAnimator module.
     *
     * @param info accepts ViewPanel, String or
     *        Object[2] (where the first member is the index and the second is the rotation parameter array)
     * @return currently nothing
     */
    public Object
    modfunc(Object info) {
        // The panel must be set before any string or array message, since both call its methods.
        if (info instanceof ViewPanel) {
            viewPanel = (ViewPanel)info;
        } else if (info instanceof String) {
            String command = (String)info;
            // Each token n ≥ 0 turns molecule n on, and a negative token -n-1 turns molecule n
            // off. So "animate 2,-1" starts molecule 2 and stops molecule 0.
            if (command.startsWith("animate ")) {
                command = command.substring(8);
                synchronized(animatedIndices) {
                    // "off" expands to the off token of every molecule, e.g. "-1,-2,-3" for three
                    // molecules, and "all" expands to "0,1,2".
                    if (command.equals("off")) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < viewPanel.getMolCount(); ++i) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append(String.valueOf(-i-1));
                        }
                        command = sb.toString();
                    } else if (command.equals("all")) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < viewPanel.getMolCount(); ++i) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append(String.valueOf(i));
                        }
                        command = sb.toString();
                    }
                    // Commas and any whitespace both separate tokens.
                    StringTokenizer st = new StringTokenizer(command, ", \t\r\n");
                    while (st.hasMoreTokens()) {
                        try {
                            int i = Integer.parseInt(st.nextToken());
                            boolean turnOn = (i >= 0);
                            if (!turnOn) { i = -i - 1; }
                            Integer inum = new Integer(i);
                            // indexOf compares Integers by value, so asking twice to turn the same
                            // molecule on or off changes nothing the second time.
                            int index = animatedIndices.indexOf(inum);
                            ViewCanvas    canvas = viewPanel.getCanvas(i);
                            if (index < 0) {
                                if (turnOn) {
                                    // not yet animated
                                    animatedIndices.addElement(inum);
                                    // Sized to the molecule count at first use, grown when a later molecule is added.
                                    if ((animatedFlags == null)||(i >= animatedFlags.length)) {
                                        // The new array is at least as long as the molecule count
                                        // and i+1, and earlier flags are copied across.
                                        short[] flags = new short[Math.max(viewPanel.getMolCount(), i + 1)];
                                        if (animatedFlags != null) {
                                            System.arraycopy(animatedFlags, 0, flags, 0, animatedFlags.length);
                                        }
                                        animatedFlags = flags;
                                    }
                                    animatedFlags[i] = (short)1;
                                    // The molecule's canvas is told that rotation started, and it
                                    // is told below when rotation stopped.
                                    canvas.callback("startrot", null);
                                }
                            } else {
                                if (!turnOn) {
                                    // previously animated
                                    animatedIndices.removeElementAt(index);
                                    animatedFlags[i] = (short)0;
                                    canvas.callback("stoprot", null);
                                }
                            }
                        } catch (Exception e) {
                            e = null; // ignore the exception
                        }
                    }
                }
            }
            // This runs after every string message, not only after animate commands, so the thread
            // is started or released to match the current list.
            synchronized (animatedIndices) {
                // start the rotator thread if needed, or let it finish when nothing is animated
                startOrStopRotator(false);
            }
        } else if (info instanceof Object[]) {
            // Element 0 is the molecule index and element 1 its parameter array. A negative index
            // makes element 1 (if non-null) the default and then stores it as molecule 0's
            // parameters too; e.g. {-1, p} sets both.
            Object[] infobuf = (Object[])info;
            if (infobuf[0] instanceof Integer) {
                int molecules = ((Integer)infobuf[0]).intValue();
                synchronized(animatedIndices) {
                    if (molecules < 0) {
                        if (infobuf[1] != null) {
                            defaultRotation = (double[])infobuf[1];
                        }
                        molecules = 0;
                    }
                    if ((rotationParams == null)||(molecules >= rotationParams.length)) {
                        // init or grow the array
                        double[][] params = new double[Math.max(viewPanel.getMolCount(), molecules + 1)][];
                        if (rotationParams != null) {
                            System.arraycopy(rotationParams, 0, params, 0, rotationParams.length);
                        }
                        rotationParams = params;
                    }
                    // A one-element message stores null, which makes that molecule use
                    // defaultRotation again.
                    rotationParams[molecules] = (infobuf.length > 1) ? (double[])infobuf[1] : null;
                }
            }
        }
        return null;
    }

    /**
     * Animate the selected molecule(s).
     */
    public void
    run() {
        // local variables
        double[]       rotation    = null;
        Thread         thisThread  = Thread.currentThread();
        ViewCanvas     canvas      = null;
        MDocument      doc         = null;

        if (thisThread == null) {
            return;
        }

        // The molecule count is read once; angles starts at that size and grows as molecules are added.
        int     molCount = viewPanel.getMolCount();
        DPoint3 dp = new DPoint3(0.0, 0.0, 0.0);
        CTransform3D rmatrix = new CTransform3D();

        long    timeNow;
        long    refTime = System.currentTimeMillis();

        double[] angles  = new double[molCount];
        int      waitMS  = (int)(1000.0/1 + 0.5);
        int      delay   = (int)(0*1 + 0.5);
        boolean  anim    = false;
        int      animIdx = 0;
        int      aniMax  = 0;

        // Each pass reads the panel's timing settings and applies the current rotation to each
        // animated canvas. It then sleeps off the rest of the frame period, turns elapsed time
        // into new angles, and finally repaints rotated canvases or steps their movies.
        while (thisThread == rotatorThread) {
            double fps = viewPanel.getAnimFPS();
            // The period is rounded milliseconds, e.g. 25 fps gives 40 ms. delay turns
            // getAnimDelay into a frame count, e.g. 0.5 at 25 fps gives 13.
            waitMS  = (int)(1000.0/fps + 0.5);
            delay   = (int)(viewPanel.getAnimDelay()*fps + 0.5);
            anim    = viewPanel.isAnimSync();
            aniMax  = 0;
            animIdx = 0;
            synchronized (animatedIndices) {
                for (int k = 0; k < animatedIndices.size(); ++k) {
                    int n = ((Integer)animatedIndices.elementAt(k)).intValue();
                    canvas = viewPanel.getCanvas(n);
                    if (canvas != null) {
                        doc = viewPanel.getDocument(n);
                        rotation = ((rotationParams != null)&&(n < rotationParams.length)) ? rotationParams[n] : null;
                        if (doc != null) {
                            // Only canvases with their own parameters, or those showing a single
                            // frame, are rotated. Multi-frame movies without parameters are only
                            // stepped.
                            if ((rotation != null)||(canvas.getAnimLength() == 1)) {
                                if (rotation == null) {
                                    rotation = defaultRotation;
                                }
                                // The rotation center is the canvas's transformed center, so the
                                // molecule turns about its own middle.
                                canvas.calcTransformedCenter(dp);
                                // A molecule added after this thread sized the angle array gets
                                // angle 0 until the array is grown further down.
                                double angle = (n < angles.length) ? angles[n] : 0.0;
                                rmatrix.setRotation(rotation[1], rotation[2], rotation[3], angle);
                                rmatrix.setRotationCenter(dp);
                                canvas.transform(rmatrix);
                            }
                        }
                    }
                }
                // In synchronized mode every movie uses the longest animation length and the
                // current frame of the first animated molecule.
                if (anim) {
                    for (int k = 0; k < animatedIndices.size(); ++k) {
                        int n = ((Integer)animatedIndices.elementAt(k)).intValue();
                        canvas = viewPanel.getCanvas(n);
                        aniMax = Math.max(aniMax, canvas.getAnimLength());
                    }
                    if (animatedIndices.size() > 0) {
                        animIdx = ((Integer)animatedIndices.elementAt(0)).intValue();
                        animIdx = viewPanel.getCanvas(animIdx).getAnimIndex();
                    }
                }
            }
            timeNow = System.currentTimeMillis();
            // Time already spent since the last reference point is taken off the period, e.g. 40
            // ms minus 15 ms of work sleeps 25 ms. If the work took longer than the period, there
            // is no sleep.
            waitMS -= (int)(timeNow - refTime);
            if (waitMS > 0) {
                try {
                    Thread.sleep(waitMS);
                } catch (InterruptedException e) {
                    // ignore
                }
                // The clock is advanced by the planned sleep instead of being read again.
                timeNow += waitMS;
            }
            synchronized (animatedIndices) {
                double elTime = 0.001*(timeNow - refTime);
                for (int k = 0; k < animatedIndices.size(); ++k) {
                    int n = ((Integer)animatedIndices.elementAt(k)).intValue();
                    if (n >= angles.length) {
                        double[] grown = new double[n + 1];
                        System.arraycopy(angles, 0, grown, 0, angles.length);
                        angles = grown;
                    }
                    rotation = ((rotationParams != null)&&(n < rotationParams.length)) ? rotationParams[n] : null;
                    if (rotation == null) {
                        rotation = defaultRotation;
                    }
                    // Only the time since the previous pass is used, so each pass applies an
                    // increment. For example, 0.04 s at 2π/10 gives about 0.025.
                    angles[n] = elTime*rotation[0];
                }
                // Moving the reference point here makes both the next increment and the next sleep
                // measure from this moment.
                refTime = timeNow;
                // repaint rotated canvases, step the movies
                for (int k = 0; k < animatedIndices.size(); ++k) {
                    int n = ((Integer)animatedIndices.elementAt(k)).intValue();
                    canvas = viewPanel.getCanvas(n);
                    int movielen = 0;
                    if (canvas != null) {
                        movielen = canvas.getAnimLength();
                    }
                    // A single-frame canvas is repainted to show its new rotation, while a movie
                    // moves on by one frame.
                    if (movielen == 1) {
                        canvas.repaint();
                    } else if (movielen > 1) {
                        int idx = 0;
                        if (anim) {
                            // synchronized: use the shared frame index and the longest animation length
                            idx = animIdx;
                            movielen = aniMax;
                        } else {
                            idx = canvas.getAnimIndex();
                        }
                        // The index wraps at length plus delay. With 10 frames and a delay of 13
                        // it runs through 0 to 22, and values 10 to 22 count out the delay before
                        // frame 0 comes back.
                        canvas.setAnimIndex((idx + 1)%(movielen + delay));
                    }
                }
            }
        }
    }

    /**
     * Callers hold the animatedIndices lock. With force, a new thread is started even if one is
     * running, and the old one ends because rotatorThread no longer refers to it.
     */
    private void
    startOrStopRotator(boolean force) {
        if (animatedIndices.size() != 0) {
            if ((rotatorThread == null)||(force)) {
                rotatorThread = new Thread(this, "MRV-3d-rotator");
                rotatorThread.start();
            }
        } else {
            // Clearing the reference lets the running thread leave its loop after its current
            // pass.
            rotatorThread = null;
        }
    }
}
