package beldetia.marvin.common.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
*   Radio button menu item bound to an Action.
 */

class ActionRadioButtonMenuItem extends JRadioButtonMenuItem
    implements PropertyChangeListener, MActionComponent {
    private static final long serialVersionUID = 5384729187647889557L;

    /* instance counter
    */
    private static int instanceCount = 0;

    /* a serializable-circularity remover flag
     */
    private transient boolean active = true;

    /* the owner action
     */
    private transient Action action = null;

    /* an application defined object that is attached to the
    *       created radiobutton menuitem and specifies user data
    *       regarding to the given radiobutton menuitem
     */
    private transient Object userObject;

    public ActionRadioButtonMenuItem(Action action) {
        this(action, null);
    }

    /**
    *   Creates a menu item bound to the action that carries
    *       an application defined object.
     */
    ActionRadioButtonMenuItem(Action action, Object userObject) {
        super((String)action.getValue(Action.NAME));
        // Same setup as ActionMenuItem: command, accelerator, mnemonic, icon, enabled and
        // "selected" state.
        ActionMenuItem.initFromAction(this, action);
        action.addPropertyChangeListener(this);
        // Counted per class; decremented only by detach().
        instanceCount++;
        this.action = action;
        this.userObject = userObject;
    }

    public Object getComponentData() {
        return userObject;
    }

    public void detach() {
        instanceCount--;
        // After this the item no longer follows the action's state changes.
        action.removePropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (active)
            ActionMenuItem.updateFromProperty(this, e);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);//version
        out.defaultWriteObject();
        out.writeObject(action);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int v = in.readByte();//version
        // Only version 0 is written; higher versions are rejected.
        if (v > 0)
            throw new IOException("Cannot deserialize menu item with future version (" + v + ")");
        in.defaultReadObject();
        // userObject is transient and comes back null.
        action = (Action)in.readObject();
        SwingUtil.registerMacShortcut(this);
        // Transient flags read back as false, so this is needed for the item to follow property
        // changes again.
        active = true;
    }

}
