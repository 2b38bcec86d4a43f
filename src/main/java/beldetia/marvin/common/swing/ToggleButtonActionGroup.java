/*
 * Keeps a set of toggle actions mutually exclusive, mapping each action index to an entry of
 * values and publishing the chosen value under one property name. A selection can come from code
 * through setSelectedIndex or setSelectedValue, or from an action reporting "selected" true
 * through propertyChange. Both paths clear the previous action, or the hidden empty action when
 * nothing was chosen, and then fire a property change with the old and new values. Action events
 * from any member action are passed on to the group's own listeners. Radio menu items for the
 * actions can be laid out in a grid inside a menu, with optional clean-up when the menu is
 * dismissed.
 */
package beldetia.marvin.common.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

public class ToggleButtonActionGroup implements PropertyChangeListener, Serializable, ActionListener {
    private static final long serialVersionUID = 5722808204737522586L;

    public final static int FILL_COLUMNS_FIRST = 1;
    public final static int FILL_ROWS_FIRST = 2;

    private boolean enabled;
    /**
     * Index into actions and values, or -1 when nothing is selected; emptyAction stands for that
     * -1 state.
     */
    private int selectedIndex;
    private Object[] values;
    /**
     * Represents "no selection"; it has no index in actions and, unlike the indexed actions, gets
     * no action listener.
     */
    private ToggleButtonAction emptyAction;
    private ToggleButtonAction[] actions;
    private PropertyChangeSupport changeSupport;
    private EventListenerList listenerList = new EventListenerList();

    private String fPropertyName;
    /**
     * Holds the hidden empty radio items, one per addToMenuLayoutWithValue call, until
     * removeMenuItemListeners drops them.
     */
    private Vector menuItems;

    {
        enabled = true;
        // The group starts with no selection, so every action starts deselected and emptyAction
        // starts selected.
        selectedIndex = -1;
    }

    public ToggleButtonActionGroup(String propertyName, Object[] values, String[] labels) {
        fPropertyName = propertyName;
        this.values = values;
        actions = new ToggleButtonAction[values.length];
        // createActions runs before changeSupport exists, so it must not trigger a change event.
        // Each action goes from false to false, which setSelected ignores, and emptyAction is
        // switched on before the group listens to it. labels needs at least values.length entries.
        createActions(propertyName, labels, enabled);
        changeSupport = new PropertyChangeSupport(this);
        menuItems = new Vector();
    }

    private void createActions(String propertyName, String[] labels, boolean enabled) {
        for (int i = 0; i < actions.length; ++i) {
            // Keys are the property name, a dash and the index, e.g. name-2 for index 2.
            actions[i] = new ToggleButtonAction(propertyName + "-" + i, labels[i]);
            actions[i].setSelected(i == selectedIndex);
            actions[i].setEnabled(enabled);
            actions[i].addPropertyChangeListener(this);
            actions[i].addActionListener(this);
        }
        emptyAction = new ToggleButtonAction("empty", "");
        emptyAction.setSelected(true);
        emptyAction.addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (actions == null) {
            return;
        }
        Object src = e.getSource();
        String name = e.getPropertyName();
        Object value = e.getNewValue();

        // Only changes to true matter; the false events sent while the previous action is cleared
        // reach this test and are ignored.
        if (name.equals("selected") && src instanceof ToggleButtonAction && value.equals(Boolean.TRUE)) {
            for (int i = 0; i < actions.length; ++i) {
                if (actions[i] == src) {
                    boolean isChanged;
                    int oldSel = selectedIndex;

                    if (oldSel == i) {
                        isChanged = false;
                    } else {
                        isChanged = true;
                        // The index is updated before the setSelected calls, so nested events see
                        // the new state. actions[i].setSelected(true) does nothing here because
                        // that action already reported itself selected.
                        selectedIndex = i;
                        if (oldSel >= 0) {
                            actions[oldSel].setSelected(false);
                        } else {
                            emptyAction.setSelected(false);
                        }
                        actions[i].setSelected(true);
                    }

                    // fire event
                    if (isChanged) {
                        changeSupport.firePropertyChange(fPropertyName, (oldSel >= 0) ? values[oldSel]
                                : null, (i >= 0) ? values[i] : null);
                    }
                    return;
                }
            }
            // Reached when the source is none of the indexed actions; only emptyAction turning on
            // while something is selected clears the selection.
            int oldSel = selectedIndex;

            if (emptyAction == src && oldSel >= 0) {
                selectedIndex = -1;
                actions[oldSel].setSelected(false);
                emptyAction.setSelected(true);
                changeSupport.firePropertyChange(fPropertyName, values[oldSel], null);
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        ActionEvent newEvent = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        Object source = e.getSource();

        // The listener array holds class/listener pairs, hence the step of 2 from the end. A
        // single new event is built lazily, with the original source and the group's property name
        // as command, and is shared by all listeners.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // Lazily create the event:
                if (newEvent == null) {
                    newEvent = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, fPropertyName,
                            e.getModifiers());
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(newEvent);
            }
        }
    }

    public Object getSelectedValue() {
        return (selectedIndex >= 0) ? values[selectedIndex] : null;
    }

    /**
     * null clears the selection; otherwise the first equal value wins, e.g. values {A, B, A} with
     * obj A select index 0; a value not present throws.
     */
    public void setSelectedValue(Object obj) {
        if (obj == null) {
            setSelectedIndex(-1);
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(obj)) {
                setSelectedIndex(i);
                return;
            }
        }
        throw new IllegalArgumentException("Invalid value");
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int sel) {
        boolean isChanged;
        int oldSel = selectedIndex;

        if (oldSel == sel) {
            isChanged = false;
        } else {
            isChanged = true;
            // Setting the index first means the nested propertyChange from
            // actions[sel].setSelected(true) sees oldSel == sel and fires nothing, so the only
            // event for this call comes from the code below. Any negative sel clears the
            // selection.
            selectedIndex = sel;
            if (oldSel >= 0) {
                actions[oldSel].setSelected(false);
            } else {
                emptyAction.setSelected(false);
            }
            if (sel >= 0) {
                actions[sel].setSelected(true);
            } else {
                emptyAction.setSelected(true);
            }
        }

        // fire event
        if (isChanged) {
            changeSupport.firePropertyChange(fPropertyName, (oldSel >= 0) ? values[oldSel] : null,
                    (sel >= 0) ? values[sel] : null);
        }

    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setAccelerator(int i, KeyStroke accel) {
        actions[i].putValue("AcceleratorKey", accel);
    }

    public boolean getItemEnabled(int i) {
        return actions[i].isEnabled();
    }

    public void setItemEnabled(int i, boolean value) {
        actions[i].setEnabled(value);
    }

    public void setEnabled(boolean value) {
        enabled = value;
        // Applies to every action, overriding per-item states set through setItemEnabled.
        for (int i = 0; i < actions.length; ++i) {
            actions[i].setEnabled(value);
        }
    }

    public void addToMenu(JMenu menu) {
        addToMenuLayoutWithValue(menu, 0, 0, null);
    }

    public void addToMenuLayout(JMenu menu, int columnItemCount, int mode) {
        addToMenuLayoutWithValue(menu, columnItemCount, mode, null);
    }

    /**
     * mode is passed on as the layout and align flags; bit 4 also registers a clean-up for the
     * items, with emptyItem in slot 0.
     */
    public void addToMenuLayoutWithValue(JMenu menu, int columnItemCount, int mode, Object actionKey) {
        ButtonGroup group = new ButtonGroup();
        ActionRadioButtonMenuItem[] items = createRadioItems(actions, group, menu, columnItemCount,
                mode, actionKey);

        // emptyItem joins the button group but is never added to the menu, so the group has an
        // invisible member for the no-selection state.
        ActionRadioButtonMenuItem emptyItem = new ActionRadioButtonMenuItem(emptyAction, actionKey);
        group.add(emptyItem);

        menuItems.addElement(emptyItem);

        if ((mode & 4) != 0) {
            ActionRadioButtonMenuItem[] allItems = new ActionRadioButtonMenuItem[actions.length + 1];
            System.arraycopy(items, 0, allItems, 1, actions.length);
            allItems[0] = emptyItem;
            new ToggleButtonActionGroupCleanUp(menu, allItems, this);
        }
    }

    protected static ActionRadioButtonMenuItem[] createRadioItems(ToggleButtonAction[] actions,
            ButtonGroup group, JMenu menu, int maxNumberOfColumnItems, int alignFlags,
            Object actionKey) {
        int i = 0;
        ActionRadioButtonMenuItem[] items = new ActionRadioButtonMenuItem[actions.length];

        for (i = 0; i < actions.length; ++i) {
            menu.add(items[i] = new ActionRadioButtonMenuItem(actions[i], actionKey));
            actions[i].applyFlags(items[i], alignFlags);
            group.add(items[i]);
        }

        if (maxNumberOfColumnItems > 0) {
            // numberOfColumns is the ceiling of items over the column limit, and
            // numberOfItemInColums spreads the items evenly over those columns: 7 items with at
            // most 3 per column give 3 columns of 3 rows.
            int numberOfColumns = (items.length + maxNumberOfColumnItems - 1) / maxNumberOfColumnItems;
            int numberOfItemInColums = (items.length + numberOfColumns - 1) / numberOfColumns;
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();

            JPopupMenu pmenu = menu.getPopupMenu();
            pmenu.setLayout(gbl);
            for (i = 0; i < items.length; ++i) {
                // Column 0 is filled first, then later columns are filled from row 1 down, leaving
                // their row 0 empty: with 7 items and 3 rows, items 3 to 6 go to (1,1), (1,2),
                // (2,1) and (2,2).
                if ((alignFlags & FILL_COLUMNS_FIRST) != 0) {
                    if (i < numberOfItemInColums) {
                        gbc.gridx = 0;
                        gbc.gridy = i;
                    } else {
                        gbc.gridx = 1 + (i - numberOfItemInColums) / (numberOfItemInColums - 1);
                        gbc.gridy = 1 + (i - numberOfItemInColums) % (numberOfItemInColums - 1);
                    }
                } else if ((alignFlags & FILL_ROWS_FIRST) != 0) {
                    // Columns 0 and 1 are filled completely, then filling continues from row 1 of
                    // column 2: with 7 items and 3 rows, item 6 goes to (2,1).
                    if (i < 2 * numberOfItemInColums) {
                        gbc.gridx = i / numberOfItemInColums;
                        gbc.gridy = i % numberOfItemInColums;
                    } else {
                        gbc.gridx = 2 + (i - 2 * numberOfItemInColums) / (numberOfItemInColums - 1);
                        gbc.gridy = 1 + (i - 2 * numberOfItemInColums) % (numberOfItemInColums - 1);
                    }
                } else {
                    // Plain column-major fill: with 3 rows, item 4 goes to column 1, row 1.
                    gbc.gridx = i / numberOfItemInColums;
                    gbc.gridy = i % numberOfItemInColums;
                }
                gbl.setConstraints(items[i], gbc);
            }
        }
        // An empty actions array leaves the menu without items, so the menu is disabled.
        if (menu.getItemCount() < 1) {
            menu.setEnabled(false);
        }
        return items;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    public void removeMenuItemListeners() {
        Vector v = menuItems;
        // Each recorded empty item is removed as a property listener of emptyAction before the
        // list is emptied.
        for (int i = 0; i < menuItems.size(); i++) {
            PropertyChangeListener l = (PropertyChangeListener) v.elementAt(i);

            emptyAction.removePropertyChangeListener(l);

        }
        v.removeAllElements();
    }
}
