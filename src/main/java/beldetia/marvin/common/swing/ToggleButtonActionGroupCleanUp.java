/*
 * Releases the radio items made by ToggleButtonActionGroup once their menu is no longer in use.
 * The constructor climbs from the given menu through popup invokers and menu parents. If it
 * reaches a JMenuBar, it watches the bar and the menu's parent for removal of the outermost menu;
 * otherwise it watches the outermost popup for hiding. Either trigger calls detach on every item
 * and then unregisters this listener.
 */
package beldetia.marvin.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Detaches the radio menu items of a ToggleButtonActionGroup when their
 * popup menu becomes invisible, or when their top-level menu is removed
 * from the menu bar.
 */
class ToggleButtonActionGroupCleanUp implements PopupMenuListener, ContainerListener {
    private JMenu menu;
    private JPopupMenu popupMenu = null;
    private JMenu rootMenu = null;
    private Container parentContainer = null;
    private Container menuBar = null;
    private ActionRadioButtonMenuItem[] items;
    private ToggleButtonActionGroup group;

    public ToggleButtonActionGroupCleanUp(JMenu menu, ActionRadioButtonMenuItem[] items,
            ToggleButtonActionGroup group) {
        this.menu = menu;
        this.items = items;
        this.group = group;

        Component component = menu;
        JMenu outerMenu = null;

        // For a submenu inside a popup invoked by a button, the walk goes from the menu to its
        // parent popup and then to the button, where it stops with popupMenu set to that outer
        // popup.
        while (component != null) {
            if (component instanceof JPopupMenu) {
                popupMenu = (JPopupMenu) component;
                component = popupMenu.getInvoker();
                if (component instanceof JMenu) {
                    outerMenu = (JMenu) component;
                }
            } else if (component instanceof JMenu) {
                outerMenu = (JMenu) component;
                popupMenu = outerMenu.getPopupMenu();
                component = component.getParent();
            } else if (component instanceof JMenuBar) {
                menuBar = (JMenuBar) component;
                rootMenu = outerMenu;
                if ((parentContainer = menu.getParent()) != null) {
                    parentContainer.addContainerListener(this);
                }
                menuBar.addContainerListener(this);
                // The menu-bar branch returns here, so in that case no popup listener is added.
                return;
            } else {
                // the outermost popup was invoked by some other component
                break;
            }
        }
        popupMenu.addPopupMenuListener(this);
    }

    public void componentAdded(ContainerEvent e) {
    }

    public void componentRemoved(ContainerEvent e) {
        // Only removal of the top-level menu counts; both containers are unhooked so that the
        // clean-up runs once.
        if (e.getChild() == rootMenu) {
            cleanUp();
            if (parentContainer != null) {
                parentContainer.removeContainerListener(this);
            }
            if (menuBar != null) {
                menuBar.removeContainerListener(this);
            }
        }

    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        cleanUp();
        // Removing the listener means the items are detached only on the first hide.
        popupMenu.removePopupMenuListener(this);
    }

    private void cleanUp() {

        for (int i = 0; i < items.length; ++i) {
            items[i].detach();
        }

    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
