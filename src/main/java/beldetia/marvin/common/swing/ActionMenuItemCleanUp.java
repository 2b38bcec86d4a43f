/*
 * Detaches an MActionComponent from its action when the menu holding it goes away. The constructor
 * walks up from the container. If it reaches a JMenuBar, it waits for the top-level JMenu to be
 * removed from the bar or from the container's parent; otherwise it waits for the enclosing popup
 * to close. In both cases it stops listening after detaching.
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

class ActionMenuItemCleanUp
    implements PopupMenuListener, ContainerListener {
    private Container container;
    private JPopupMenu popupMenu = null;
    private JMenu menu = null;
    private Container parentContainer = null;
    private Container menuBar = null;
    private MActionComponent item;

    public ActionMenuItemCleanUp(Container container, MActionComponent item) {
        this.container = container;
        this.item = item;
        Component c = container, m = null;
        // Example: for an item in File's popup, the popup sets popupMenu and moves to its invoker
        // File, which becomes m. File's parent is the bar, so menu becomes File. Submenus pass
        // through further popups, which leaves menu at the top-level JMenu.
        while (c != null) {
            if (c instanceof JPopupMenu) {
                popupMenu = (JPopupMenu)c;
                c = popupMenu.getInvoker();
                if (c instanceof JMenu) {
                    m = c;
                }
                continue;
            }
            if (c instanceof JMenu) {
                m = c;
                popupMenu = ((JMenu)m).getPopupMenu();
                c = c.getParent();
                continue;
            }
            if (c instanceof JMenuBar) {
                menuBar = (JMenuBar)c;
                menu = (JMenu)m;
                parentContainer = container.getParent();
                if (parentContainer != null)
                    parentContainer.addContainerListener(this);
                menuBar.addContainerListener(this);
                return;
            }
            // A container outside any JPopupMenu or JMenu chain leaves popupMenu null, so the line
            // after the loop throws NullPointerException.
            c = null;
        }
        popupMenu.addPopupMenuListener(this);
    }

    public void componentAdded(ContainerEvent e) {
    }

    public void componentRemoved(ContainerEvent e) {
        if (e.getChild() == menu) {
            detachItem();
            if (parentContainer != null)
                parentContainer.removeContainerListener(this);
            if (menuBar != null)
                menuBar.removeContainerListener(this);
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        detachItem();
        popupMenu.removePopupMenuListener(this);
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    private void detachItem() {
        item.detach();
    }
}
