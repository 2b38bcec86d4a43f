/*
 * Check box menu item that mirrors an Action by reusing ActionMenuItem's static helpers, so it
 * gets the same accelerator, icon and name handling as a plain menu item. It carries an optional
 * user object that getComponentData returns, and it counts bindings in a shared static counter.
 * Every property change is forwarded without a gate. Serialization writes a version byte, then the
 * default fields, then the transient action.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
*       Check box menu item bound to an Action.
*/

public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem
       implements PropertyChangeListener, MActionComponent {
    private static final long serialVersionUID = 7947549730058920376L;

    /* instance counter
    */
    private static int instanceCount = 0;

    /* the owner action
     */
    private transient Action action = null;

    /* an application defined object to be attached to the
    *       created menuitem.
     */
    private transient Object userObject;

    public ActionCheckBoxMenuItem(Action action) {
        this(action, null);
    }

    /**
    *   Creates a menu item bound to the action that carries
    *       an application defined object.
     */
    ActionCheckBoxMenuItem(Action action, Object userObject) {
        super((String)action.getValue(Action.NAME));
        ActionMenuItem.initFromAction(this, action);
        action.addPropertyChangeListener(this);
        // Raised once per constructed item and lowered by each detach call, so detaching the same
        // item twice lowers it twice.
        instanceCount++;
        this.action = action;
        this.userObject = userObject;
    }

    public Object getComponentData() {
        return userObject;
    }

    public void detach() {
        instanceCount--;
        action.removePropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent e) {
        ActionMenuItem.updateFromProperty(this, e);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);//version
        out.defaultWriteObject();
        out.writeObject(action);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int v = in.readByte();//version
        // Only version 0 is accepted; a larger version byte aborts with IOException before any
        // field is read.
        if (v > 0)
            throw new IOException("Cannot deserialize menu item with future version (" + v + ")");
        in.defaultReadObject();
        action = (Action)in.readObject();
        // The shortcut is registered again after reading, without the accelerator check that
        // initFromAction makes.
        SwingUtil.registerMacShortcut(this);
    }

}
