/*
 * Connects one AWT component to drag-and-drop as a drag source, a drop target or both, chosen by
 * bit flags, and passes selected events to a handler. The handler comes lazily from
 * MarvinModule.load with the instance's name and callback, and receives "init" with this DnD after
 * a successful load. After that it gets "dragGestureRecognized", "dragOver", "dragDropEnd" and
 * "drop" with the AWT event, while the other listener methods only write debug output. The
 * transient AWT objects and handler are rebuilt after deserialization.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Drag&Drop behaviour implementation class.
 */
public class DnD implements Serializable, DragGestureListener, DragSourceListener, DropTargetListener {
    private static final long serialVersionUID = -5098079184957405432L;

	/* DnD flag for drag source
     */
    public static final int DRAG_SOURCE = 1;

    /* DnD flag for drop target
     */
    public static final int DROP_TARGET = 1 << 1;

    /* the component that implements the drag&drop behaviour
     */
    private Component component = null;

    /* callback object passed to the loaded event handler module
     */
    private CallbackIface callback = null;

    /* the MolPanel container for this DnD component
     */
    private MolPanel panel = null;

    /* identifies the dnd instance for event listener implementation
     */
    private String name = null;

    /* flags for drag source and drop target selection
     */
    private int flags = 0;

    /* allowed actions for drag source, e.g. "ACTION_COPY|ACTION_MOVE"
     */
    private String actionSpec = null;

    /* for debugging purposes
     */
    private int debugLevel = 0;

    /* event listener instance
     */
    private transient CallbackIface handler = null;

    private transient DropTarget dropTarget;

    private transient DragSource dragSource;

    public DnD(String name, Component component, CallbackIface callback,
               MolPanel panel, int flags, String actionSpec, int debugLevel) {
        // The action spec is kept only when DRAG_SOURCE is set, since only initDragSource reads
        // it, both here and again in readObject.
        this.name = name;
        this.component = component;
        this.callback = callback;
        this.panel = panel;
        this.flags = flags;
        if ((flags & DRAG_SOURCE) != 0) {
            this.actionSpec = actionSpec;
            initDragSource();
        }
        if ((flags & DROP_TARGET) != 0) {
            initDropTarget();
        }
        this.debugLevel = debugLevel;
    }

    public Component getComponent() {
        return component;
    }

    public CallbackIface getCallback() {
        return callback;
    }

    public MolPanel getPanel() {
        return panel;
    }

    public DragSource getDragSource() {
        return dragSource;
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    /**
     * Output appears only for a positive debug level and is prefixed with "dnd.<name>: ".
     */
    public void debug(String mess) {
        if (debugLevel > 0)
            System.err.println("dnd." + name + ": " + mess);
    }

    /**
     * A drag starts only if the handler starts it; this class never calls startDrag.
     */
    public void dragGestureRecognized(DragGestureEvent e) {
        debug("[Source] dragGestureRecognized");
        CallbackIface cb = getHandler();
        if (cb != null) {
            cb.callback("dragGestureRecognized", e);
        }
    }

    public void dragEnter(DragSourceDragEvent e) {
        debug("[Source] dragEnter");
    }

    public void dragEnter(DropTargetDragEvent e) {
        debug("[Target] dragEnter");
        // Every entering drag is accepted for copy or move whatever its data, so any later check
        // can only come from the handler's "dragOver" and "drop" calls.
        e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dragOver(DragSourceDragEvent e) {
        debug("[Source] dragOver");
    }

    public void dragOver(DropTargetDragEvent e) {
        CallbackIface cb = getHandler();
        if (cb != null) {
            cb.callback("dragOver", e);
        }
        debug("[Target] dragOver");
    }

    public void dragExit(DragSourceEvent e) {
        debug("[Source] dragExit");
    }

    public void dragExit(DropTargetEvent e) {
        debug("[Target] dragExit");
    }

    public void dragDropEnd(DragSourceDropEvent e) {
        CallbackIface cb = getHandler();
        if (cb != null) {
            cb.callback("dragDropEnd", e);
        }
    }

    public void drop(DropTargetDropEvent e) {
        CallbackIface cb = getHandler();
        if (cb != null) {
            debug("DROP");
            cb.callback("drop", e);
        }
    }

    public void dropActionChanged(DragSourceDragEvent e) {
        debug("[Source] dragActionChanged");
    }

    public void dropActionChanged(DropTargetDragEvent e) {
        debug("[Target] dropActionChanged");
    }

    private void initDragSource() {
        int action = 0;
        // Whitespace is removed first by tokenizing on it and joining the pieces, then the rest is
        // split on '|'. For "ACTION_COPY | ACTION_MOVE" that gives COPY (1) | MOVE (2) = 3.
        // Unknown names are ignored, an empty spec yields 0, and a null spec throws
        // NullPointerException.
        StringTokenizer tt = new StringTokenizer(actionSpec, " \t\n\r");
        StringBuffer tb = new StringBuffer();
        while (tt.hasMoreTokens())
            tb.append(tt.nextToken());
        tt = new StringTokenizer(tb.toString(), "|");
        while (tt.hasMoreTokens()) {
            String t = tt.nextToken();
            if (t.equals("ACTION_COPY")) {
                action |= DnDConstants.ACTION_COPY;
            } else if (t.equals("ACTION_MOVE")) {
                action |= DnDConstants.ACTION_MOVE;
            }
        }
        // Each instance has its own DragSource, and its recognizer reports gestures on the
        // component to dragGestureRecognized.
        dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(component, action, this);
    }

    private void initDropTarget() {
        dropTarget = new DropTarget(component, this);
        component.setDropTarget(dropTarget);
    }

    private CallbackIface getHandler() {
        if (handler == null) {
            // If loading yields null, handler stays null and every later event retries the load; a
            // module that is not a CallbackIface throws ClassCastException.
            handler = (CallbackIface)MarvinModule.load(name, callback);
            if (handler != null) {
                handler.callback("init", this);
            }
        }
        return handler;
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException,
            IOException {
        // Component, callback and panel return with the default data, so they must be
        // serializable; the transient drag source and drop target are recreated from the saved
        // flags and action spec.
        ois.defaultReadObject();
        if ((flags & DRAG_SOURCE) != 0) {
            initDragSource();
        }
        if ((flags & DROP_TARGET) != 0) {
            initDropTarget();
        }
    }
}
