package beldetia.marvin.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

/** An Action with an action command and optional KeyStroke.
*       Extends Action functionalities:
*       - handles puffer mnemonics (syntax that puffer uses to specify
*       mnemonics) and the [DO:] and [WHAT:] label parts
*       - can be appended to or inserted into menus and popups
*       - notifies its own ActionListeners with its action command
*/
public class MAction extends AbstractAction {
    private static final long serialVersionUID = 7192487516820206101L;

	/* flag for detaching the created menu item from this action
    *       when its menu is closed or removed, see ActionMenuItemCleanUp
    */
    public static final int CLEANUP_FLAG = 4;

    /* flag for clearing the mnemonic key of the menu item
     */
    public static final int NO_MNEMONIC_FLAG = 1 << 3;

    /** reserved flag, not examined by this class
    */
    public static final int FLAG_32 = 1 << 5;

    /** sets applyFlags()-time menu item name to PURRfy 'do' (verb) text
     */
    public static final int NAME_FLAG = 1 << 4;

    /** sets applyFlags()-time menu item name to PURRfy 'what' (noun clause)
    *    text (existing by WHAT: keyword in fact)
     */
    public static final int HINT_FLAG = 1 << 6;

    /**
    *       the default flag set for building menus and popups
     *  @see #applyFlags
     */
    public static final int DEFAULT_FLAGS = FLAG_32 | NO_MNEMONIC_FLAG | CLEANUP_FLAG;

    /** registered ActionListeners
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * The action command
     */
    private String actionCommand;

    /**
    * PURRfied name strings
     * @see #parseLabel
     * @see #applyFlags
     */
    private String doText = null;
    private String whatText = null;

    /**
    * component data of the last MActionComponent source
     * @see #actionPerformed
     */
    private transient Object lastSource = null;

    /**
     * Construct an MAction from a menu label, ActionCommand and no accelSpec
	 */
    public MAction(String actionCommand, String label) {
        this(actionCommand, label, null);
    }

    /**
     * Construct an MAction from a menu label, ActionCommand and proper keyStroke (or null)
     */
    public MAction(String actionCommand, String label, KeyStroke accel) {
		// label must be non-null.
		parseLabel(label);
        setActionCommand(actionCommand);
        if (accel != null)
			putValue(Action.ACCELERATOR_KEY, accel);
    }

    /**
    * Sets the action command
     * @see #actionCommand
     */
    public void setActionCommand(String aActionCommand) {
        actionCommand = aActionCommand;
        putValue(Action.ACTION_COMMAND_KEY, aActionCommand);
    }

    /**
    * gets the action command
     * @see #actionCommand
     */
    public String getActionCommand() {
		return actionCommand;
    }

        /**
         * parseLabel parses puffer's syntax for full purrfied action names.
     * @param label puffer's syntax for full purrfied action names. Eg:
     * action Label = 'M'ActionName[DO:]do text.[WHAT:]do what text.
         * - the mnemonic is stored as the MnemonicKey value,
         * - the name before the tags is stored as the Name value,
         * - #doText stores do text
         * - #whatText stores do what text
     */
    public void parseLabel(String label) {
        // A "'x'" prefix sets the mnemonic, upper-cased, only if at least one character follows
        // it: "'o'Open" gives 'O' and "Open", while "'o'" alone stays the whole name.
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            putValue(Action.MNEMONIC_KEY, new Integer(Character.toUpperCase(label.charAt(1))));
            label = label.substring(3);
        }
        else {
            // Reparsing clears any mnemonic left from an earlier label.
            putValue(Action.MNEMONIC_KEY, null);
        }

        int p = label.indexOf("[DO:]");
        int q = label.indexOf("[WHAT:]");
        // The tags may come in either order; each text runs to the other tag or to the end, and
        // the name is what precedes the first tag. E.g. "Cut[WHAT:]selection.[DO:]cut." gives name
        // "Cut", what "selection.", do "cut.".
        if (p >= 0 && q >= 0) {
            putValue(Action.NAME, label.substring(0, Math.min(p, q)));
            doText = label.substring(p + 5, q > p ? q : label.length());
            whatText = label.substring(q + 7, p > q ? p : label.length());
        }
        else if (p >= 0) {
            putValue(Action.NAME, label.substring(0, p));
            doText = label.substring(p + 5);
            whatText = null;
        }
        else if (q >= 0) {
            putValue(Action.NAME, label.substring(0, q));
            doText = null;
            whatText = label.substring(q + 7);
        }
        else {
            putValue(Action.NAME, label);
            doText = null;
            whatText = null;
        }
    }

    private static void setItemText(JMenuItem item, String text) {
        // Do and what texts may carry their own mnemonic prefix, which sets the item's mnemonic.
        if (text.startsWith("'") && text.length() > 3 && text.charAt(2) == '\'') {
            item.setMnemonic(Character.toUpperCase(text.charAt(1)));
            text = text.substring(3);
        }
        item.setText(text);
    }

    /**
     * Applies the mnemonic and text flags to a menu item.
     */
    protected void applyFlags(JMenuItem item, int flags) {
        // Order matters: the mnemonic is cleared first so a prefix in the do or what text can set
        // it again; with both NAME_FLAG and HINT_FLAG, the what text wins as it is applied last.
        if ((flags & NO_MNEMONIC_FLAG) != 0) {
            item.setMnemonic(0);
        }
        if ((flags & NAME_FLAG) != 0 && doText != null) {
            setItemText(item, doText);
        }
        if ((flags & HINT_FLAG) != 0 && whatText != null) {
            setItemText(item, whatText);
        }
    }

    /**
    * gets the mnemonic code for an action
     */
    public int getMnemonic() {
        Integer i = (Integer)getValue(Action.MNEMONIC_KEY);
        // 0 means no mnemonic.
        return i != null ? i.intValue() : 0;
    }

    /**
    * Returns the component data of the last source of the action
    *      that was an MActionComponent.
     */
    public Object getLastSource() {
        return lastSource;
    }

    public void actionPerformed(ActionEvent event) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();

        ActionEvent aev = null; //lazy creation

        // lastSource is stored before listeners run so they can read it via getLastSource(); a
        // source that is no MActionComponent leaves the old value.
        Object src = event.getSource();
        if (src instanceof MActionComponent)
            lastSource = ((MActionComponent)src).getComponentData();

        // Process the listeners last to first, notifying
        // those that are interested in this action event
        for (int ll = listeners.length - 2; ll>=0; ll-=2) {
            // EventListenerList holds class/listener pairs, hence the step of 2; listeners run
            // last to first.
            if (listeners[ll] == (actionListenerClass == null ? (actionListenerClass = loadClass("java.awt.event.ActionListener")) : actionListenerClass)) {
                // Lazily create the event:
                if (aev == null) {
                    // One event is shared by all listeners: this action as source, its own
                    // command, and the original modifiers.
                    aev = new ActionEvent(
                        this, ActionEvent.ACTION_PERFORMED, actionCommand, event.getModifiers()
                    );
                }
                ((ActionListener)listeners[ll+1]).actionPerformed(aev);
            }
        }
    }

    /**
    * Appends to the container specified a new JMenuItem
     use (flags) to customize the menuitem
     @see #applyFlags
     */
    public Component addItem(Container c, int flags) {
        return addItemWithData(c, flags, null);
    }

    /**
    * Appends to the container specified a new JMenuItem
     use (flags) to customize the menuitem
     @see #applyFlags
     */
    public Component addItemWithData(Container c, int flags, Object data) {
        final ActionMenuItem item = new ActionMenuItem(this, data);

	applyFlags(item, flags);
	    c.add(item);
        // Without cleanup the item stays registered on this action after its menu is gone.
        if ((flags & CLEANUP_FLAG) != 0) {
	    new ActionMenuItemCleanUp(c, item);
	}
	return item;
    }

    public void insertItem(Container c, int index, int flags) {
        // Items inserted here carry no component data; only JMenu and JPopupMenu containers are
        // accepted.
        final ActionMenuItem item = new ActionMenuItem(this);
        applyFlags(item, flags);
        if (c instanceof JMenu)
            ((JMenu)c).insert(item, index);
        else if (c instanceof JPopupMenu)
            ((JPopupMenu)c).insert(item, index);
        else throw new ClassCastException("ActionMenuItem cannot be inserted into " + c);
        if ((flags & CLEANUP_FLAG) != 0) {
            new ActionMenuItemCleanUp(c, item);
        }
    }

    /**
     * Adds an ActionListener to this action.
     */
    public void addActionListener(ActionListener l) {
        listenerList.add(actionListenerClass == null ? (actionListenerClass = loadClass("java.awt.event.ActionListener")) : actionListenerClass, l);
    }

    /**
     * Removes an ActionListener from this action.
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(actionListenerClass == null ? (actionListenerClass = loadClass("java.awt.event.ActionListener")) : actionListenerClass, l);
    }

    /**
     * Filled lazily on first use.
     */
    static Class actionListenerClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
