package beldetia.marvin.sketch.awt;

import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainterCommon;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Menu;

/**
 * A button that can show a popup menu.
 * The popup menu is handled through callbacks.
 */
public abstract class MenuButton extends SketchButton implements Runnable {

    /** Time to wait after mouse down on the button, before showing the popup menu, in ms. */
    private static final int POPUP_DELAY_MS = 250;

    private CallbackIface popupCallback = null;
    private long pressTime;

    private Menu popupMenu = null;
    private volatile Thread popupThread = null;



    public MenuButton(String text, int width, SketchMode sm) {
        super(text, width, sm);
    }


    /**
     * requires that <i>sm</i> must be a BondSM
     * @param sm the new BondSM
     */
    public void setMode(SketchMode sm) {
        // SketchButton's constructor calls this method, so building any MenuButton with a mode
        // that is not a BondSM throws here.
        if(sm instanceof BondSM) {
            super.setMode(sm);
            return;
        }
        throw new IllegalArgumentException("Sketch object must be a bond");
    }


    //--------------------------------------------
    // POPUP MENU HANDLING
    //--------------------------------------------


    /**
     * handles mouse press events. starts the countdown for the popup menu
     * and also calls the super class mouseDown.
     */
    public boolean mouseDown(Event evt, int x, int y) {
        pressTime = evt.when;
        boolean result = super.mouseDown(evt, x, y);

        // Asked for on every press, since subclasses may rebuild the menu each time. A null
        // callback means no popup and no thread.
        popupCallback = getPopupCallback();
        if(popupCallback != null && isPopupEnabled()) {
            // A new thread per press. It sleeps for the delay and then decides whether to show the
            // popup.
            popupThread = new Thread(this);
            popupThread.start();
        }
        return result;
    }


    /**
     * handles mouse release events. calls the super class mouseUp
     * and also tells the popup thread to stay down.
     */
    public boolean mouseUp(Event evt, int x, int y) {
        boolean result;
        if(popupThread != null) {
            // Clearing the field is the signal that the button was released. The waiting thread is
            // not woken and still waits out the delay, but it will not show the popup.
            popupThread = null;
            result = super.mouseUp(evt, x, y);
        } else {
            result = super.mouseUp(evt, x, y);
        }
        return result;
    }


    public void run() {
        // wait a fixed number of milliseconds before showing the popup
        synchronized (this) {

            try {
                // Waits up to POPUP_DELAY_MS. wait releases the monitor on this, and a notify on
                // this would end the wait early.
                wait(POPUP_DELAY_MS);
            } catch(InterruptedException e) {}

        }
        if(popupThread == Thread.currentThread()) {
            popupThread = null;
            // The popup opens only if the field still holds this thread and the button is still
            // held after the delay.
            if(isPressed()) {
                popupCallback.callback("showPopup", new Integer(0));
            }
        }
    }


    //--------------------------------------------
    // GRAPHICAL STUFF
    //--------------------------------------------


    private void drawDropTriangle(Graphics g, int w, int h, int b) {
        // The triangle side is a sixth of the shorter side minus both borders. For w=40, h=30,
        // b=2: b2=26 and tri=4. The corner moves to (37,27), giving the points (33,27), (37,27),
        // (37,23).
        int b2 = (w < h ? w : h) - 2*b;
        int tri = b2 / 6;
        w-=b + 1;
        h-=b + 1;
        Color c = getBackground();
        // Draw in a shade of the background that contrasts with it: darker on dark backgrounds,
        // brighter on light ones.
        g.setColor(MolPainterCommon.isBrightColor(c) ? c.darker() : c.brighter());
        int[] xtri = new int[3];
        int[] ytri = new int[3];
        xtri[1] = w;
        ytri[0] = h;
        xtri[2] = w;
        xtri[0] = w - tri;
        ytri[1] = h;
        ytri[2] = h - tri;
        g.fillPolygon(xtri, ytri, xtri.length);
        g.drawPolygon(xtri, ytri, xtri.length);
    }


    /**
     * paints the largest possible drop triangle in the right down corner
     * if the menu is enabled
     */
    protected void paintButton(java.awt.Graphics g, int w, int h, int borderWidth) {
        super.paintButton(g, w, h, borderWidth);
        if(isPopupEnabled()) {
            drawDropTriangle(g, w, h, borderWidth);
        }
    }



    // POPUP MENU UTILITIES
    //------------------------------------------------------------------------


    protected boolean isPopupEnabled() {
        return true;
    }
    protected abstract CallbackIface getPopupCallback();


    /**
     * creates a CallbackIface instance for using JDK1.1 object handling
     * The class object is retreived from MolPanel.
     */
    protected final CallbackIface newCallbackInstance() {
        try {
            Class class1 = MolPanel.JAVA11AWT_CLASS;
            // Without the JDK 1.1 helper class there is no callback. Callers then return null,
            // which disables the popup.
            if(class1 == null) return null;
            CallbackIface cb = (CallbackIface)class1.newInstance();
            cb.callback("setComponent", this);
            return cb;
        } catch(Exception e) {
            return null;
        }
    }


    /**
     * creates a popup menu instance for using JDK1.1 object handling
     * The class object is retreived from MolPanel.
     */
    protected final Menu newPopupMenu() {
        try {
            Class class1 = MolPanel.POPUP_MENU_CLASS;
            if(class1 == null) return null;
            return (Menu)class1.newInstance();
        } catch(Exception e) {
            return null;
        }
    }
}
