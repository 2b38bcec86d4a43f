/*
 * Keeps a JButton in step with the Action it is built from. The constructor copies the action's
 * command, mnemonic, enabled and "selected" state onto the button, adds the action as the button's
 * ActionListener, and registers the button for the action's property changes. Later "selected" and
 * "enabled" changes then flow back through propertyChange until detach removes that registration.
 * The action field is transient and is written by hand after the default fields, so writeObject
 * and readObject must keep the same order.
 */
package beldetia.marvin.common.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JButton;

public class ActionButton
    extends JButton implements PropertyChangeListener, MActionComponent {
    private static final long serialVersionUID = 2230794873504101456L;

    /* not-serializable circularity remover flag
     */
    private transient boolean active = true;

    /* the owner action
     */
    private transient Action action;

    public ActionButton(Action action) {
        // A NAME value that is not a String throws ClassCastException here, before any listener is
        // registered.
        super((String)action.getValue(Action.NAME));
        initFromAction(this, action);
        action.addPropertyChangeListener(this);
        this.action = action;
    }

    /**
     * Buttons carry no application data, so an MAction fired from a button records null as its
     * last source.
     */
    public Object getComponentData() {
        return null;
    }

    public void detach() {
        action.removePropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (active)
            updateFromProperty(this, e);
    }


    static void initFromAction(final JButton button, Action action) {
        button.setActionCommand((String)action.getValue(Action.ACTION_COMMAND_KEY));
        final Integer mn_key = (Integer)action.getValue(Action.MNEMONIC_KEY);
        if (mn_key != null)
            button.setMnemonic(mn_key.intValue());
        button.setEnabled(action.isEnabled());
        Object s = action.getValue("selected");
        button.setSelected(s != null && s instanceof Boolean &&
                           ((Boolean)s).booleanValue());
        button.addActionListener(action);
    }

    static void updateFromProperty(final JButton button, final PropertyChangeEvent e) {
        final String pn = e.getPropertyName();
        // Only "selected" and "enabled" are mirrored, and any other property, including the name,
        // leaves the button unchanged; a new value that is not a Boolean clears the flag.
        if (pn.equals("selected")) {
            Object s = e.getNewValue();
            button.setSelected(s instanceof Boolean &&
                               ((Boolean)s).booleanValue());
        }
        else if (pn.equals("enabled")) {
            Object s = e.getNewValue();
            button.setEnabled(s instanceof Boolean &&
                              ((Boolean)s).booleanValue());
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);//version
        out.defaultWriteObject();
        out.writeObject(action);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.readByte();//version
        in.defaultReadObject();
        action = (Action)in.readObject();
        active = true;
    }}
