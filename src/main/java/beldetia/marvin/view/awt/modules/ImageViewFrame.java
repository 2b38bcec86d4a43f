/*
 * Shows a single image in a window with File and Help menus. The owning ViewPanel sets the window
 * up through the "init" callback. Close, Escape and the window's destroy event all ask that panel
 * to hide the window, and every other menu item is passed to the panel's menuAction with no
 * document and index -1.
 */
package beldetia.marvin.view.awt.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.awt.ViewPanel;

import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;

public final class ImageViewFrame extends Frame implements CallbackIface {
    private   ImageViewCanvas canvas = null;
    private   ViewPanel       viewPanel = null;

    private   MenuItem        closeItem = null;

    /**
     * "init" expects an Object[] of image, ViewPanel and title, and the title may be null. If the
     * first element is not an Image, nothing is built and viewPanel stays null.
     */
    public Object
    callback(String cmd, Object what) {
        if (cmd.equals("init")) {
            Object[] infobuf = (Object[])what;
            if (infobuf[0] instanceof Image) {
                Image image = (Image)infobuf[0];
                viewPanel = (ViewPanel)infobuf[1];
                String title = (String)infobuf[2];
                if (title != null) {
                    setTitle(title);
                }
                buildUi(image);
            }
        }
        return null;
    }

    private void
    buildUi(Image image) {
        MenuBar menuBar = new MenuBar();
        Menu menu;
        setMenuBar(menuBar);

        menuBar.add(menu = new Menu("File"));
        menu.add(closeItem = new MenuItem("Close"));

        menuBar.add(menu = new Menu("Help"));
        menu.add(new MenuItem("Help"));
        menu.add(new MenuItem("About..."));
        menuBar.setHelpMenu(menu);

        setLayout(new GridLayout(1, 1));
        // Removing existing children lets a repeated init replace the old canvas instead of adding
        // a second one next to it.
        this.removeAll();
        add(canvas = new ImageViewCanvas(image));
        pack();
    }

    public boolean
    handleEvent(Event e) {
        if ((e.id == Event.WINDOW_DESTROY)&&(e.target == this)) {
            viewPanel.hideWindow(this);
            return true;
        }
        return super.handleEvent(e);
    }

    public synchronized boolean
    keyUp(Event e, int key){
        if (key == Event.ESCAPE) {
            viewPanel.hideWindow(this);
            return true;
        }
        return false;
    }

    public boolean
    action(Event evt, Object arg) {
        Object target = evt.target;
        int origCursorType = this.getCursorType();
        boolean status = true;
        // The wait cursor is shown while the action is handled, and the saved cursor type is
        // restored afterwards.
        this.setCursor(Frame.WAIT_CURSOR);

        if (target == closeItem) {
            viewPanel.hideWindow(this);
        } else {
            viewPanel.menuAction(null, target, -1);
        }
        this.setCursor(origCursorType);
        return status;
    }
}
