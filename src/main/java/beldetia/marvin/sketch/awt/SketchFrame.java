package beldetia.marvin.sketch.awt;

import beldetia.marvin.common.awt.MolPanel;

import java.awt.CheckboxMenuItem;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.im.InputContext;

/**
 * A frame holding a SketchPanel together with its menu bar.
 */
final class SketchFrame extends Frame {

    /////////////////////////////////////
    //    PER INSTANCE RESOURCES
    /////////////////////////////////////
    private SketchPanel panel;


    /////////////////////////////////////
    //    AUXILIARY FIELDS
    /////////////////////////////////////
    MenuItem undoItem = null;
    MenuItem redoItem = null;
    MenuItem cutItem = null;
    MenuItem copyItem = null;
    MenuItem copySmilesItem = null;
    MenuItem atomMapsItem = null;
    // transformation items in edit menu
    private MenuItem[] transformItems = null;
    Menu groupsMenu = null;
    CheckboxMenuItem modeCheckItem = null;

    private Menu dynamicMenu = null;
    private int baseMenuCount = -1;

    transient volatile InputContext inputContext = null;
    private transient Object inputContextLock = new Object();

    /////////////////////////////////////
    //     CONSTRUCTION
    /////////////////////////////////////
    SketchFrame(SketchPanel panel) {
        // Must be set before buildMenus, which calls into the panel.
        this.panel = panel;

        setTitle("MarvinSketch");
        setLayout(new GridLayout(1,1));
        // buildMenus fills the bar returned by getMenuBar, so the bar has to exist first.
        setMenuBar(new MenuBar());
        buildMenus();
    }


    /**
     * this method builds the AWT menu structures.
     * After the View menu is built, the {@link #baseMenuCount} is set to the number of currently present menus.
     * Dynamic menus will be inserted after this count.
     */
    void buildMenus() {
        MenuBar menuBar = getMenuBar();
        // Removing from the last index down keeps the remaining indices valid. This lets
        // buildMenus be called again on an existing frame.
        for(int i = menuBar.countMenus()-1; i >= 0; --i) menuBar.remove(i);

        // File menu
        Menu fileMenu = new Menu("File");
        fileMenu.add(new MenuItem("New"));
        fileMenu.add(new MenuItem("Close"));
        menuBar.add(fileMenu);

        // Edit Menu----------------------------------

        Menu editMenu;
        menuBar.add(editMenu = new Menu("Edit"));

        // Undo redo
        editMenu.add(undoItem = new MenuItem("Undo"));
        editMenu.add(redoItem = new MenuItem("Redo"));
        editMenu.add(new MenuItem("-"));

        // copy and cut
        editMenu.add(copyItem = new MenuItem("Copy"));
        editMenu.add(copySmilesItem = new MenuItem("Copy as SMILES"));
        editMenu.add(cutItem = new MenuItem("Cut"));
        editMenu.add(new MenuItem("Paste"));
        editMenu.add(new MenuItem("Select All"));
        editMenu.add(new MenuItem("-"));

        // Transform
        Menu transformMenu;
        editMenu.add(transformMenu = new Menu("Transform"));
        transformItems = panel.addTransformSelectionMenuItems(transformMenu);
        transformMenu.add(new MenuItem("-"));
        transformMenu.add(panel.createFlipMenu());

        // Clean
        panel.addEditCleanMenu(editMenu);
        editMenu.add(new MenuItem("-"));

        // Add Atom Map/ Remove Atom Map
        panel.addEditAddOrRemoveMenu(editMenu, true).add(new MenuItem("Atom Maps"));
        // Only the item in the remove submenu is kept in atomMapsItem; the add item gets no field.
        panel.addEditAddOrRemoveMenu(editMenu, false).add(atomMapsItem = new MenuItem("Atom Maps"));
        editMenu.add(new MenuItem("-"));


        // Bonds
        panel.addEditBondsMenu(editMenu);

        //Grouping...
        //save field reference to the groups menu
        Menu groupsM = groupsMenu = new Menu("Groups");
        editMenu.add(groupsM);
        groupsM.add(new MenuItem("Create..."));
        groupsM.add(new MenuItem("-"));
        panel.makeEditSgroupMenu(groupsM);
        groupsM.add(new MenuItem("-"));
        groupsM.add(new MenuItem("Ungroup"));
        editMenu.add(new MenuItem("-"));

        //Attributes
        modeCheckItem = panel.addAttributesMenu(editMenu);
        editMenu.add(new MenuItem("-"));

        // Source
        editMenu.add(new MenuItem("Source"));
        editMenu.add(new MenuItem("-"));

        //Preferences
        editMenu.add(new MenuItem("Preferences..."));

        // View menu----------------------------------

        Menu viewMenu;
        menuBar.add(viewMenu = new Menu("View"));
        Menu transformViewMenu;
        viewMenu.add(transformViewMenu = new Menu("Transform"));
        panel.addTransformViewMenuItems(transformViewMenu);
        panel.addViewSubmenus(viewMenu);
        //The menu count after which a dynamic menu is placed. Inserted menus always come after!
        baseMenuCount = menuBar.countMenus();

        // Insert menu----------------------------------

        Menu insertMenu;
        menuBar.add(insertMenu = new Menu("Insert"));
        panel.addMObjectPlugins(insertMenu);

        // Help---------------------------------------
        Menu helpMenu;
        menuBar.add(helpMenu = new Menu("Help"));
        MolPanel.makeHelpMenu(helpMenu);
        // Marks Help as the bar's help menu in addition to adding it.
        menuBar.setHelpMenu(helpMenu);
    }


    /**
     * replaces the actual dynamic menu on the menubar with an new menu
     */
    Menu replaceDynamicMenu(String label) {
        // An existing dynamic menu is reused in place: relabelled and emptied from the last item
        // down, so its position does not change.
        if(dynamicMenu != null) {
            dynamicMenu.setLabel(label);
            for (int i = dynamicMenu.countItems()-1; i >= 0; --i)
                dynamicMenu.remove(i);
        }
        else {
            MenuBar menuBar = getMenuBar();
            // MenuBar can only append, so the menus after the base are taken off, the new one is
            // added, and they are put back. With 5 menus and a base of 3, ndyn is 2 (Insert and
            // Help), and the dynamic menu ends up at index 3.
            int ndyn = menuBar.countMenus() - baseMenuCount;
            Menu[] menus = new Menu[ndyn];
            Menu helpMenu = menuBar.getHelpMenu();

            //tricky...: remove all menu after baseMenuCount
            for (int i = menus.length-1; i >= 0; --i) {
                int pos = baseMenuCount + i;
                menus[i] = menuBar.getMenu(pos);
                menuBar.remove(pos);
            }

            //insert new menu into the empty space
            dynamicMenu = new Menu(label);
            menuBar.add(dynamicMenu);

            //re-add menus in proper order
            for(int i = 0; i < menus.length; ++i)
                menuBar.add(menus[i]);
            if(helpMenu != null)
                menuBar.setHelpMenu(helpMenu);
        }
        return dynamicMenu;
    }


    /**
     * deregisters the dynamic menu.
     */
    void removeDynamicMenu() {
        // The field is cleared first. The menu is found by identity; if it is no longer on the
        // bar, nothing is removed.
        Menu dmenu = dynamicMenu;
        dynamicMenu = null;
        if(dmenu != null) {
            MenuBar menuBar = getMenuBar();
            int count = menuBar.countMenus();
            for(int i = count-1; i >= 0; --i) {
                if(menuBar.getMenu(i) == dmenu) {
                    menuBar.remove(i);
                    break;
                }
            }
        }
    }


    /**
     * used to en- or disable the transformation items of the edit menu
     * @param b if true then the items will be enabled
     */
    void setEditItemsEnabled(boolean b) {
        MenuItem[] items = this.transformItems;
        // Null when the panel supplied no transform items; then there is nothing to toggle.
        if(items == null) return;
        for(int i = 0; i < items.length; ++i)
            SketchPanel.setMenuItemEnabled(items[i], b);
    }


    //--------------------------------------------
    // EVENT HANDLING
    //--------------------------------------------


    /**
     * handles the window destroy event by notifying the panel;
     * other events are passed to the super class.
     */
    public final boolean handleEvent(Event evt) {
        if(evt.id == Event.WINDOW_DESTROY) {
            // Closing the window is handed to the panel, and the frame is not disposed here.
            // Returning true stops further handling.
            panel.toggleDetachedWindow();
            return true;
        } else return super.handleEvent(evt);
    }


    /**
     * passes the menu events to the sketch panel
     * @param evt is an AWT event sent by Java
     * @param arg is preliminary information
     * @return true if the event was recognised
     */
    public boolean action(Event evt, Object arg) {
        return panel.action(evt, arg);
    }


    public InputContext getInputContext() {
        // Lazily created. The lock is only taken while the field is still null, and the second
        // check keeps two threads from both creating one.
        InputContext ic = inputContext;
        if(ic == null) {
            synchronized(inputContextLock) {
                ic = inputContext;
                if(ic == null)
                    inputContext = ic = InputContext.getInstance();
            }
        }
        return ic;
    }


    /**
     * Call an InputContext's dispose method so the InputMethod of the
     * context will be closed immediately.
     **/
    public void dispose() {
        // super.dispose runs first. The context is then disposed under the same lock used for
        // creation, and IllegalStateException from it is ignored. The field is cleared afterwards,
        // so a later getInputContext creates a new context.
        super.dispose();

        synchronized(inputContextLock) {
            if(inputContext != null) {
                try {
                    inputContext.dispose();
                } catch(IllegalStateException e) {}
                inputContext = null;
            }
        }
    }
}
