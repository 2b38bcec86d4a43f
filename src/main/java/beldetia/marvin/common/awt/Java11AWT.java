/*
 * Translates AWT 1.1 listener events into AWT 1.0 style calls on one target component and its
 * parents. A caller first sends "setComponent" through callback, which registers this object for
 * mouse events and, through "hallga", for key and window events up the parent chain; "fuldugasz"
 * removes those registrations. Each listener method turns the event into an Event with toEvent, or
 * builds one directly, and walks from the component through getParent until a handler returns
 * true. Shared fields keep the press point, the last pointer position and the last event type,
 * used to drop repeated moves and paired exit/enter events and to place popups.
 */
package beldetia.marvin.common.awt;

import beldetia.marvin.util.CallbackIface;

import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * AWT 1.0 component emulator over AWT 1.1 implementation.
 */

public class Java11AWT implements CallbackIface, MouseListener,
				  MouseMotionListener, KeyListener,
				  ActionListener, ItemListener, WindowListener {

    /**
     * Set by "setComponent"; most callback branches and every mouse, key and action handler
     * dereference it, so "setComponent" must come before them.
     */
    private Component component = null;

    /**
     * Popup menus in the order "addPopup" received them; "showPopup" picks one by this index.
     */
    private Vector popups = new Vector();

    /**
     * Event constant of the last dispatched event; mouseEntered compares it with MOUSE_EXIT.
     */
    private int eventType = 0;
    /**
     * The press point is where popups open; the last point is used to skip events with unchanged
     * coordinates.
     */
    private int pressX, pressY, lastX, lastY;

    public synchronized Object callback (String name, Object arg) {
	if (name.equals ("setComponent")) {
	    component = (Component) arg;
	    // Removing before adding keeps a repeated "setComponent" from registering this listener
	    // twice.
	    component.removeMouseListener (this);
	    component.addMouseListener (this);
	    component.removeMouseMotionListener (this);
	    component.addMouseMotionListener (this);
	    callback ("hallga", null);
	} else if (name.equals ("addPopup")) {
	    PopupMenu popup = (PopupMenu) arg;
	    popups.addElement (popup);
	    // Adding the popup to the component lets show position it relative to that component.
	    component.add (popup);
	} else if (name.equals ("showPopup")) {
	    int ev = ((Integer)arg).intValue();
	    // An index at or beyond the list size is ignored.
	    if (ev < popups.size()) {
		showPopupMenu ((PopupMenu)(popups.elementAt (ev)));
	    }
	} else if (name.startsWith ("TextArea")) {
	    try {
		// The suffix after "TextArea" is the column count: "TextArea40" gives 1 row and 40
		// columns, "TextArea0" gives 0 rows; a non-numeric suffix prints the trace and returns
		// null.
		int len = Integer.parseInt (name.substring (8));
		return new TextArea ("", len > 0 ? 1 : 0, len, 3);
	    } catch (Exception exc) {
		exc.printStackTrace();
	    }
	} else if (name.startsWith ("crsr_")) {
	    name = name.substring (5);
	    // Any suffix other than the three names keeps cursor id 0.
	    int cursorId = 0;
	    if (name.equals ("wait")) {
		cursorId = 3;
	    } else if (name.equals ("move")) {
		cursorId = 13;
	    } else if (name.equals ("resize")) {
		cursorId = 8;
	    }
	    component.setCursor (Cursor.getPredefinedCursor (cursorId));
	} else if (name.equals ("hallga")) {
	    // The walk stops at the first Applet, so its containers get no listeners; each Frame
	    // passed also gets the window listener.
	    Component cmp = component;
	    while (cmp != null) {
		cmp.removeKeyListener (this);
		allowKeyListener (cmp, this);
		if (cmp instanceof Frame) {
		    Frame win = (Frame) cmp;
		    win.removeWindowListener (this);
		    win.addWindowListener (this);
		} else if (cmp instanceof Applet) {
		    break;
 		}
		cmp = cmp.getParent();
	    }
	} else if (name.equals ("fuldugasz")) {
	    // Unsets item listeners in every popup, including submenus.
	    for (int i = 0; i < popups.size(); i++) {
		setMenuListeners ((Menu) popups.elementAt (i), true);
	    }
	    Component cmp = component;
	    cmp.removeMouseListener (this);
	    cmp.removeMouseMotionListener (this);
	    /* Key listeners are kept on Java version 1.3.0_01 */
	    String version = System.getProperty ("java.version");
	    boolean bugInJ33V1 = version != null &&
		version.equals ("1.3.0_01");
	    while (cmp != null) {
		if (!bugInJ33V1) {
		    cmp.removeKeyListener (this);
		}
		if (cmp instanceof Frame) {
		    Frame window = (Frame) cmp;
		    window.removeWindowListener (this);
		} else if (cmp instanceof Applet) {
		    break;
		}
		cmp = cmp.getParent();
	    }    
	} else if (name.equals ("tekercselotabla")) {
	    return new ScrollPane();
	}
	return null;
    }

    /**
     * The key char comes only from a KeyEvent and the coordinates only from a MouseEvent;
     * otherwise they stay 0. Source, time, id and modifiers are copied, and the Event arg is null.
     */
    private static Event toEvent (InputEvent event) {
	char ch = 0;
	if (event instanceof KeyEvent) {
	    ch = ((KeyEvent)event).getKeyChar();
	}
	int x = 0, y = 0;
	if (event instanceof MouseEvent) {
	    x = ((MouseEvent)event).getX();
	    y = ((MouseEvent)event).getY();
	}
	Event result = 
	    new Event (event.getSource(), event.getWhen(), event.getID(),
		       x, y, ch, event.getModifiers(), null);
	if (event instanceof MouseEvent) {
	    result.clickCount = ((MouseEvent)event).getClickCount();
	}
	return result;
    }

    /**
     * Recurses into submenus; checkbox items take the item listener, other items the action
     * listener unless the label is empty, null or "-".
     */
    private void setMenuListeners (Menu popup, boolean unset) {
	for (int i = 0; i < popup.getItemCount(); i++) {
	    MenuItem item = popup.getItem (i);
	    String label = item.getLabel();
	    if (label == null) {
		label = "";
	    }
	    if (item instanceof Menu) {
		setMenuListeners ((Menu) item, unset);
	    } else if (item instanceof CheckboxMenuItem) {
		CheckboxMenuItem checkbox = (CheckboxMenuItem)item;
		if (unset) {
		    checkbox.removeItemListener (this);
		} else {
		    checkbox.addItemListener (this);
		}
	    } else if (label.length() > 0 && !label.equals ("-")) {
		if (unset) {
		    item.removeActionListener (this);
		} else {
		    item.addActionListener (this);
		}
	    }
	}
    }

    private void showPopupMenu (PopupMenu popup) {
	component.repaint();
	// Removing then adding keeps repeated shows from stacking duplicate listeners on the same
	// items.
	setMenuListeners (popup, true);
	setMenuListeners (popup, false);
	popup.show (component, pressX, pressY);
    }

    /* -- MouseListener --- */

    public void mousePressed (MouseEvent event) {
	pressX = lastX = event.getX();
	pressY = lastY = event.getY();
	Event ev = toEvent (event);
	// A Boolean true arg marks a popup trigger when popups exist; otherwise arg stays null here,
	// while mouseReleased always sets a Boolean.
	if (event.isPopupTrigger() && popups.size() > 0) {
	    ev.arg = new Boolean (true);
	}
	Component cmp = component;
	while (cmp != null) {
	    // Dispatch stops at the first component whose mouseDown returns true.
	    if (cmp.mouseDown (ev, pressX, pressY)) {
		break;
	    }
	    cmp = cmp.getParent();
	}
	eventType = Event.MOUSE_DOWN;
    }

    public void mouseReleased (MouseEvent event) {
	lastX = event.getX();
	lastY = event.getY();
	Event ev = toEvent (event);
	if (event.isPopupTrigger() && popups.size() > 0) {
	    ev.arg = new Boolean (true);
	} else {
	    ev.arg = new Boolean (false);
	}
	Component cmp = component;
	while (cmp != null) {
	    if (cmp.mouseUp (ev, lastX, lastY)) {
		break;
	    }
	    cmp = cmp.getParent();
	}
	// The press point moves to the release point, so a later popup opens there.
	pressX = lastX;
	pressY = lastY;
	eventType = Event.MOUSE_UP;
    }

    public void mouseClicked (MouseEvent event) {
    }

    public void mouseExited (MouseEvent event) {
	lastX = event.getX();
	lastY = event.getY();
        eventType = Event.MOUSE_EXIT;
	Dimension dim = component.getSize();
	String osName = System.getProperty ("os.name");
	// When os.name is "Linux", an exit is forwarded only if the pointer is outside the bounds:
	// with size 100x50, an exit at (40,20) is dropped; other systems always forward it.
	if (lastX < 0 || lastX >= dim.width ||
	    lastY < 0 || lastY >= dim.height ||
	    !osName.equals ("Linux")) {
	    component.mouseExit (toEvent (event), lastX, lastY);
	}
    }

    public void mouseEntered (MouseEvent event) {
	int x = event.getX();
	int y = event.getY();
	Dimension dim = component.getSize();
	// An enter is skipped when it follows an exit at the same point inside the bounds, matching
	// the exit dropped on Linux.
	if (!(x == lastX && y == lastY && eventType == Event.MOUSE_EXIT &&
	      x >= 0 && x < dim.width && y >= 0 && y < dim.height)) {
	    component.mouseEnter (toEvent (event), x, y);
	}
	lastX = x;
	lastY = y;
	eventType = Event.MOUSE_ENTER;
    }

    /* -- MouseMotionListener --- */

    public void mouseMoved (MouseEvent event) {
	int x = event.getX();
	int y = event.getY();
	// Events with unchanged coordinates are dropped and do not update eventType.
	if (x != lastX || y != lastY) {
	    lastX = x;
	    lastY = y;
	    component.mouseMove (toEvent (event), x, y);
	    eventType = Event.MOUSE_MOVE;
	}
    }

    public void mouseDragged (MouseEvent event) {
	int x = event.getX();
	int y = event.getY();
	if (x != lastX || y != lastY) {
	    lastX = x;
	    lastY = y;
	    component.mouseDrag (toEvent (event), x, y);
	    eventType = Event.MOUSE_DRAG;
	}
    }

    /* --- KeyListener --- */

    public void keyTyped (KeyEvent event) {
    }

    public void keyPressed (KeyEvent event) {
	Component cmp = component;
	while (cmp != null) {
	    if (cmp.keyDown (toEvent (event), event.getKeyChar())) {
		break;
	    }
	    cmp = cmp.getParent();
	}
        eventType = Event.KEY_PRESS;
    }

    public void keyReleased (KeyEvent event) {
	Component cmp = component;
	while (cmp != null) {
	    if (cmp.keyUp (toEvent (event), event.getKeyChar())) {
		break;
	    }
	    cmp = cmp.getParent();
	}
        eventType = Event.KEY_RELEASE;
    }

    /* --- ActionListener --- */

    public void actionPerformed (ActionEvent event) {
	Component cmp = component;
	// The Event has id 0 and a null arg, so action receives null with the menu item as target.
	Event e = new Event (event.getSource(), 0, null);
	while (cmp != null) {
	    if (cmp.action (e, e.arg)) {
		break;
	    }
	    cmp = cmp.getParent();
	}
        eventType = Event.ACTION_EVENT;
    }

    public void itemStateChanged (ItemEvent event) {
	Component cmp = component;
	Event e = new Event (event.getSource(), 0, null);
	while (cmp != null) {
	    // Checkbox item changes reach components through action, the same way as menu actions.
	    if (cmp.action (e, e.arg)) {
		break;
	    }
	    cmp = cmp.getParent();
	}
        eventType = Event.ACTION_EVENT;
    }

    /* --- WindowListener --- */

    public void windowOpened (WindowEvent event) {
    }

    public void windowClosing (WindowEvent event) {
	Component cmp = component;
	// A closing window reaches the chain as a WINDOW_DESTROY Event through handleEvent.
	Event e = new Event (event.getSource(), Event.WINDOW_DESTROY, null);
	while (cmp != null) {
	    if (cmp.handleEvent (e)) {
		break;
	    }
	    cmp = cmp.getParent();
	}
    }

    public void windowClosed (WindowEvent event) {
    }

    public void windowIconified (WindowEvent event) {
    }

    public void windowDeiconified (WindowEvent event) {
    }

    public void windowActivated (WindowEvent event) {
    }

    public void windowDeactivated (WindowEvent event) {
    }

    public static final boolean allowKeyListener (Component component,
						  KeyListener listener) {
	// The listener is added when the flag is false or the component is a Window; the method
	// returns true in both branches.
	if (!MolPanel.NETSCAPE_FOCUS_CRASH_BUG ||
	    (component instanceof Window &&
	     MolPanel.NETSCAPE_FOCUS_CRASH_BUG)) {
	    component.addKeyListener (listener);
	    return true;
	}
	return true;
    }
}
