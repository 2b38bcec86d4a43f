/*
 * Menu item bound to an Action, and home of the static helpers that the check box and radio button
 * variants also call. initFromAction copies the command, accelerator, mnemonic, icon, enabled and
 * "selected" state from the action, and hooks the action up as the item's ActionListener.
 * updateFromProperty then follows later changes to the name, selection, enabled state and
 * mnemonic. The constructor registers the item as a property listener, and detach undoes that and
 * lowers the shared instance count.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
*       Menuitem version of ActionButton.
*
*       @see ActionButton
*/

public class ActionMenuItem extends JMenuItem
       implements PropertyChangeListener, MActionComponent {
    private static final long serialVersionUID = 2939865755214258229L;

    /* instance counter
    */
    private static int instanceCount = 0;

    /* a serializable-circularity remover flag
     */
    private transient boolean active = true;

    /* the owner action
     */
    private transient Action action = null;

    /* an application defined object to be attached to the
    *       created menuitem.
     */
    private transient Object userObject;

    public ActionMenuItem(Action action) {
        this(action, null);
    }

    /**
    *   Creates a menu item bound to the action that carries
    *       an application defined object.
     */
    ActionMenuItem(Action action, Object userObject) {
        super((String)action.getValue(Action.NAME));
        initFromAction(this, action);
        action.addPropertyChangeListener(this);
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
        if (active)
            updateFromProperty(this, e);
    }

    static void initFromAction(final JMenuItem item, Action action) {
        item.setActionCommand((String)action.getValue(Action.ACTION_COMMAND_KEY));
        // An accelerator is set and registered through SwingUtil.registerMacShortcut only when the
        // action has one; a value that is not a KeyStroke throws ClassCastException.
        final KeyStroke acc_key = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
        if (acc_key != null) {
            item.setAccelerator(acc_key);
            SwingUtil.registerMacShortcut(item);
        }
        final Integer mn_key = (Integer)action.getValue(Action.MNEMONIC_KEY);
        if (mn_key != null)
            item.setMnemonic(mn_key.intValue());
        final Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
        if (icon != null)
            item.setIcon(icon);
        item.setEnabled(action.isEnabled());
        Object s = action.getValue("selected");
        // A missing or non-Boolean "selected" value leaves the item unselected.
        item.setSelected(s != null && s instanceof Boolean &&
                           ((Boolean)s).booleanValue());
        // Registering the action as the item's listener is what makes choosing the item run the
        // action's actionPerformed.
        item.addActionListener(action);
    }

    static void updateFromProperty(final JMenuItem item, final PropertyChangeEvent e) {
        final String pn = e.getPropertyName();
        final Object newValue = e.getNewValue();
        if (pn.equals(Action.NAME)) {
			// A NullPointerException raised while setting the text is logged instead of escaping
			// to the code that fired the property change.
			try {
				item.setText((String)newValue);
			}
			catch (NullPointerException npe) {
				logNullPointer(item, "setText('" + (String)newValue + "')");
			}
		}
		else if (pn.equals("selected")) {
            item.setSelected(newValue instanceof Boolean && ((Boolean)newValue).booleanValue());
        }
        else if (pn.equals("enabled")) {
            item.setEnabled(newValue instanceof Boolean && ((Boolean)newValue).booleanValue());
        }
		else if (pn.equals(Action.MNEMONIC_KEY)) {
			try {
				// A null mnemonic fails on intValue(), and the catch logs it as
				// setMnemonic('null'). For a non-null value the log shows the code as a character,
				// so 79 appears as 'O'.
				item.setMnemonic(((Integer)newValue).intValue());
			}
			catch (NullPointerException npe) {
				logNullPointer(item, "setMnemonic('" + (newValue == null ? "null" : String.valueOf((char)((Integer)newValue).intValue())) + "')");
			}
		}
    }

    private static void logNullPointer(Object item, String s) {
        // Strips the package so the message names only the simple class; for example,
        // beldetia.marvin.common.swing.ActionMenuItem becomes ActionMenuItem. With no dot, the
        // full name is kept. The hash code follows '@' in hex.
        String className = item.getClass().getName();
        int p = className.lastIndexOf('.');
        className = (p < 0) ? className : className.substring(p + 1);
		System.err.println("ActionMenuItem.propertyChange: NullPointerException catched at " +
							className + "@" + Integer.toString(item.hashCode(), 16) + "." + s);
	}

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);//version
        out.defaultWriteObject();
        out.writeObject(action);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Any version byte above 0 is rejected with IOException before the default fields are
        // read.
        int v = in.readByte();//version
        if (v > 0)
            throw new IOException("Cannot deserialize menu item with future version (" + v + ")");
        in.defaultReadObject();
        action = (Action)in.readObject();
        SwingUtil.registerMacShortcut(this);
        active = true;
    }
}
