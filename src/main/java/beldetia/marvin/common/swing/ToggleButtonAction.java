/*
 * A menu action with an on/off state: it stores the state, republishes it as the "selected" value
 * so property listeners such as ToggleButtonActionGroup can react, and builds check-box menu items
 * bound to itself. When one of its buttons fires, the button's checked state is copied into the
 * action before the normal action handling runs.
 */
package beldetia.marvin.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class ToggleButtonAction extends MAction {
    private static final long serialVersionUID = 3577603063753471241L;

    private boolean selected;

    public ToggleButtonAction(String key, String name, KeyStroke accel) {
        super(key, name, accel);
    }

    public ToggleButtonAction(String key, String name) {
        super(key, name, null);
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        // Only a real change is stored and published, so setting the same value twice sends
        // nothing; the group relies on this to keep its own setSelected calls from echoing back
        // into it.
        if (selected != value) {
            selected = value;
            putValue("selected", value ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    public Component addItem(Container menu, int flags) {
        return addItemWithData(menu, flags, null);
    }

    public Component addItemWithData(Container menu, int flags, Object data) {
        ActionCheckBoxMenuItem mi = new ActionCheckBoxMenuItem(this, data);

        applyFlags(mi, flags);
        menu.add(mi);
        // Bit 4 of flags attaches an ActionMenuItemCleanUp to the new item.
        if ((flags & 4) != 0) {
            new ActionMenuItemCleanUp(menu, mi);
        }
        return mi;
    }

    public void insertItem(Container menu, int index, int flags) {
        ActionCheckBoxMenuItem mi = new ActionCheckBoxMenuItem(this);

        applyFlags(mi, flags);
        if (menu instanceof JMenu) {
            ((JMenu) menu).insert(mi, index);
        } else if (menu instanceof JPopupMenu) {
            ((JPopupMenu) menu).insert(mi, index);
        } else {
            // Only JMenu and JPopupMenu offer a positional insert, so any other container is
            // rejected instead of getting the item appended.
            throw new ClassCastException("ActionCheckBoxMenuItem cannot be inserted into " + menu);
        }

        if ((flags & 4) != 0) {
            new ActionMenuItemCleanUp(menu, mi);
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Events from sources that are not buttons leave the state unchanged.
        if (src instanceof AbstractButton) {
            setSelected(((AbstractButton) src).isSelected());
        }
        super.actionPerformed(e);
    }
}
