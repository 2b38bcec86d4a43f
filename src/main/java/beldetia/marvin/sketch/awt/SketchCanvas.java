/*
 * Turns mouse and menu events into edits of a molecule held by a MolEditor, and paints the result
 * through an off-screen buffer with the panel's keyboard text drawn on top. Each mouse handler
 * converts the pixel position to molecule coordinates, stores it as the editor's pointer, and
 * sends a numbered command; events whose arg is Boolean true instead open one of four popup menus,
 * chosen by what lies under the pointer. The action method routes the chosen item to
 * recent-structure, transform, atom, bond or object handling. A history of recently placed
 * structures lives in static vectors shared by every canvas, so every canvas's Recent menu is kept
 * in step under a lock on the shared molecule list. Most changes end with a repaint and a refresh
 * of the owning SketchPanel's controls, scrollbars or overview.
 */
package beldetia.marvin.sketch.awt;

import beldetia.marvin.common.awt.MolCanvas;
import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class SketchCanvas extends MolCanvas implements StereoConstants , CallbackIface {
    /**
     * At most this many lines of keyboard text are drawn; a longer list shows one line fewer plus
     * an ellipsis line. invalidateTextArea also uses it as the minimum repaint height, counted in
     * lines.
     */
    private static final int maxLabelLines = 10;
    private static final int maxHistoryDepth = 16;
    private MolEditor editor;
    /**
     * Shared by all canvases. recentItemLists and recentMenus hold one entry per canvas with built
     * popups, at the same index, and each item list runs parallel to recentMolecules, so entry k
     * of every list names molecule k. removeRecentAt relies on this alignment.
     */
    private static Vector recentItemLists = new Vector();
    private static Vector recentMolecules = new Vector();
    private static Vector recentMenus = new Vector();
    /**
     * Filled in the static block with eight label/value pairs. The Radical submenu lists the
     * labels in this order, so an item's position in that menu indexes radicalValues directly.
     */
    private static final String[] radicalLabels;
    private static final int[] radicalValues;
    /**
     * Set by mouseDrag once the pointer leaves the press position. When a modifier mask is active,
     * mouseUp uses it to choose between refreshing the scrollbars and re-applying the panel's edit
     * mode.
     */
    private boolean dragging = false;
    /**
     * Largest number of recent structures kept. pushRecentMolecule truncates the history to this
     * size and records nothing when it is zero or less.
     */
    int historyCapacity;
    /**
     * Main popup items whose enabled state follows the editor. They stay null until
     * rebuildPopupMenus creates them.
     */
    MenuItem cutItem;
    MenuItem copyItem;
    MenuItem copySmilesItem;
    MenuItem atomMapsEditItem;
    MenuItem createGroupItem;
    Menu linkNodeMenu;
    MenuItem[] transformItems;
    CheckboxMenuItem optionItem;
    private SketchPanel panel;
    private Menu recentMenu;
    /**
     * Created by reflection in rebuildPopupMenus; the four popups are registered with it and shown
     * through it. While it is null, no mouse event opens a popup.
     */
    private CallbackIface popupCallback;
    private Menu mainPopup;
    private Menu atomPopup;
    private Menu bondPopup;
    private Menu objectPopup;
    /**
     * Maps bond-menu labels to their internal keys. buildBondMenu refills it and getMenuKey reads
     * it, so action recognises bond items by key rather than by display text.
     */
    private Hashtable menuKeys;
    /**
     * The object that was under the pointer when the last popup opened. action prefers it over
     * editor.getObjectForMenu, and the handlers reset it to null after use.
     */
    private PointedObject popupObject;
    /**
     * This canvas's Recent menu items, parallel to recentMolecules; action maps a chosen item to
     * its molecule by its index in this vector.
     */
    private Vector recentMenuItems;
    private Dimension preferredSize;
    /**
     * Extent of the keyboard text drawn in the last paint. drawTextLine grows it and
     * invalidateTextArea reads it, so that old text is covered by the repaint.
     */
    private Rectangle textBounds;
    /**
     * Off-screen image for double buffering. update recreates it whenever the canvas size changes,
     * and finalize releases it.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * The previous mouse-down event, kept only while MolPanel.MACJAVA115AWT is set so that click
     * counts can be reset.
     */
    private Event lastEvent;

    static {
        // Pairs of label and radical value separated by '|'. The loop reads a label token and then
        // a value token, so the string must hold exactly eight pairs to fit the arrays. For
        // example, the pair Divalent Triplet|10 fills radicalLabels[4] and sets radicalValues[4] =
        // 10.
        String spec = "Off|0|Monovalent|1|Divalent|2|Divalent Singlet|6|Divalent Triplet|" + "10|Trivalent|3|Trivalent Doublet|7|Trivalent Quartet|11";
        StringTokenizer st = new StringTokenizer(spec, "|");
        radicalLabels = new String[8];
        radicalValues = new int[8];
        int i = 0;
        while (st.hasMoreTokens()) {
            radicalLabels[i] = st.nextToken();
            try {
                int value = Integer.parseInt(st.nextToken());
                radicalValues[i] = value;
            } catch (NumberFormatException e) {
                // nem lenne szabad elofordulnia ...
            }
            i++;
        }
    }

    /**
     * Creates a canvas for editing the molecule of the given sketch panel.
     */
    SketchCanvas(SketchPanel sp) {
        historyCapacity = 20;
        cutItem = null;
        copyItem = null;
        copySmilesItem = null;
        atomMapsEditItem = null;
        createGroupItem = null;
        linkNodeMenu = null;
        transformItems = null;
        optionItem = null;
        recentMenu = null;
        popupCallback = null;
        mainPopup = null;
        atomPopup = null;
        bondPopup = null;
        objectPopup = null;
        menuKeys = new Hashtable();
        popupObject = null;
        recentMenuItems = new Vector();
        // The canvas reports 430 by 350 as its preferred size until setPreferredCanvasSize
        // replaces it.
        preferredSize = new Dimension(430, 350);
        textBounds = new Rectangle(0, 0, 0, 0);
        lastEvent = null;
        panel = sp;
        // The first painter is built from the panel's shared painterCommon at the panel's current
        // scale. setMolecule and setAtomAndBondSize later replace it with painters that also carry
        // an atom size and a wire thickness.
        MolPainter mp = new MolPainter(sp.painterCommon, 0, 0, 0, 0);
        mp.setScale(panel.getScale());
        editor = new MolEditor(mp, this);
    }

    /**
     * Returns the editor's current painter; setMolecule and setAtomAndBondSize may replace it, so
     * callers should not keep it across those calls.
     */
    public MolPainter getPainter() {
        return editor.getPainter();
    }

    /**
     * Notifies the popup helper, if one exists, before focus moves to this canvas.
     */
    void giveFocus() {
        if (popupCallback != null) {
            popupCallback.callback("hallga", null);
        }
        MolPanel.changeFocus(this);
    }

    public Dimension getSize() {
        try {
            return super.getSize();
        }
        catch (NoSuchMethodError re) {
            // runtimes without Component.getSize()
            return size();
        }
    }

    /**
     * Returns the display label of a molecule: its name, or else the atom
     * symbol or the formula.
     */
    private static String moleculeLabel(Molecule mol) {
        // A null or empty name falls back to the symbol of atom 0 for a single-atom molecule, and
        // to the formula otherwise. This label is also the identity pushRecentMolecule uses to
        // drop duplicates from the history.
        String s = mol.getName();
        if (s == null || s.equals("")) {
            if (mol.isAtom()) {
                MolAtom a = mol.getAtom(0);
                s = a.getAtomSymbol(1, -1, null, null);
            } else {
                s = mol.getFormula();
            }
        }
        return s;
    }

    /**
     * Removes entry i from every canvas's item list, from the shared molecules and from every
     * Recent menu, keeping the parallel lists aligned. Its only caller holds the recentMolecules
     * lock.
     */
    private static void removeRecentAt(int i) {
        for (int j = 0; j < recentItemLists.size(); j++) {
            Vector v = (Vector)recentItemLists.elementAt(j);
            v.removeElementAt(i);
        }
        recentMolecules.removeElementAt(i);
        for (int j = 0; j < recentMenus.size(); j++) {
            Menu m = (Menu)recentMenus.elementAt(j);
            m.remove(i);
        }
    }

    /**
     * Builds the popup menus and registers them with the popup handler.
     */
    void rebuildPopupMenus() throws InstantiationException, IllegalAccessException {
        // Locks the shared history, so no other canvas can push or remove entries while this
        // canvas re-registers its Recent menu.
        synchronized (recentMolecules) {
            int i;
            recentMenuItems.setSize(0);
            // Any earlier registration of this canvas's Recent menu is removed first, so a rebuild
            // leaves one entry per canvas in recentMenus and recentItemLists.
            if (recentMenu != null) {
                i = recentMenus.indexOf(recentMenu);
                if (i >= 0) {
                    recentMenus.removeElementAt(i);
                    recentItemLists.removeElementAt(i);
                }
            }
            // The popup and AWT helper classes come from MolPanel and are created by reflection.
            // When either class is null the method returns at once: the canvas then has no popups,
            // and the atom, bond and object menus at the end are not filled.
            Class pc = MolPanel.POPUP_MENU_CLASS;
            if (pc == null) {
                return;
            }
            mainPopup = (Menu)pc.newInstance();
            atomPopup = (Menu)pc.newInstance();
            bondPopup = (Menu)pc.newInstance();
            objectPopup = (Menu)pc.newInstance();
            Class ic = MolPanel.JAVA11AWT_CLASS;
            if (ic == null) {
                return;
            }
            popupCallback = (CallbackIface)ic.newInstance();
            popupCallback.callback("setComponent", this);
            // The new Recent menu goes to the end of recentMenus, and its item list goes to the
            // end of recentItemLists further down, still under the same lock, so both land at the
            // same index.
            recentMenus.addElement(recentMenu = new Menu("Recent"));


            Menu transformMenu = new Menu("Transform");
            mainPopup.add(transformMenu);
            transformItems = panel.addTransformSelectionMenuItems(transformMenu);
            transformMenu.add(panel.createFlipMenu());
            transformMenu.add(new MenuItem("-"));
            panel.addTransformViewMenuItems(transformMenu);

            mainPopup.add(recentMenu);
            // The popups are registered in the order main, atom, bond, object. showPopup picks
            // context numbers 0 to 3 for nothing, atom, bond and object in that same order.
            popupCallback.callback("addPopup", mainPopup);
            popupCallback.callback("addPopup", atomPopup);
            popupCallback.callback("addPopup", bondPopup);
            popupCallback.callback("addPopup", objectPopup);

            recentItemLists.addElement(recentMenuItems);
            // One item per stored molecule, in history order, so item k of recentMenuItems names
            // recentMolecules[k].
            for (i = 0; i < recentMolecules.size(); i++) {
                Molecule mol = (Molecule)recentMolecules.elementAt(i);
                MenuItem item = new MenuItem(moleculeLabel(mol));
                recentMenu.add(item);
                recentMenuItems.addElement(item);
            }
            SketchPanel.setMenuItemEnabled(recentMenu, recentMolecules.size() > 0);
            mainPopup.add(new MenuItem("-"));
            mainPopup.add(copyItem = new MenuItem("Copy"));
            mainPopup.add(copySmilesItem = new MenuItem("Copy as SMILES"));
            mainPopup.add(cutItem = new MenuItem("Cut"));
            mainPopup.add(new MenuItem("Paste"));
            mainPopup.add(new MenuItem("Select All"));
            mainPopup.add(new MenuItem("-"));
            mainPopup.add(createGroupItem = new MenuItem("Create Group..."));
            linkNodeMenu = new Menu("Link Node");
            mainPopup.add(linkNodeMenu);
            mainPopup.add(new MenuItem("-"));
            // addEditAddOrRemoveMenu is called twice, first with true and then with false, and
            // each returned submenu gets its own Atom Maps item; only the second of these is kept
            // in atomMapsEditItem.
            Menu editMenu = panel.addEditAddOrRemoveMenu(mainPopup, true);
            editMenu.add(new MenuItem("Atom Maps"));
            editMenu = panel.addEditAddOrRemoveMenu(mainPopup, false);
            atomMapsEditItem = new MenuItem("Atom Maps");
            editMenu.add(atomMapsEditItem);

            mainPopup.add(new MenuItem("-"));
            optionItem = panel.addAttributesMenu(mainPopup);
            MolPanel.addHelpToPopup(mainPopup);

            // These states reflect the editor at build time; updateEditMenu recomputes them later.
            final boolean selec = editor.hasSelection();
            SketchPanel.setMenuItemEnabled(copyItem, selec);
            SketchPanel.setMenuItemEnabled(copySmilesItem, selec);
            SketchPanel.setMenuItemEnabled(cutItem, selec);
            SketchPanel.setMenuItemEnabled(createGroupItem, editor.isSgroupCreationPossible());
            boolean lnc = editor.isLinkNodeCreationPossible();
            SketchPanel.setMenuItemEnabled(linkNodeMenu, lnc);
            if (lnc) {
                updateLinkNodeMenu(linkNodeMenu, editor.getMiddleSelectionAtom());
            }
        }
        // These menus are filled after the history lock is released; they read the editor but not
        // the shared history.
        fillAtomMenu(atomPopup);
        buildBondMenu(bondPopup, true);
        fillAppearanceMenu(objectPopup);
    }

    /**
     * Builds the fixed skeleton of the atom popup. Charge and Radical get their checkbox items
     * here, while Isotope, the Stereo submenus, Map, R-group and Link Node are left empty for
     * updateAtomMenu to fill each time the popup opens. The R/S submenu exists only when the
     * editor reports nonzero chirality support, which is why updateAtomMenu checks it for null.
     */
    void fillAtomMenu(Menu am) {
        String s;
        Menu r;
        am.add(r = new Menu("Charge"));
        // Tokens keep their surrounding spaces, as in " +1 ", so the sign sits at index 1 and the
        // single digit at index 2. updateAtomMenu and handleAtomItem read charges from those two
        // positions, which limits the list to magnitudes 0 to 9. The first token "  0 " has a
        // space at index 1 and so reads as charge 0.
        StringTokenizer chs = new StringTokenizer("  0 , +1 , -1 , +2 , -2 , +3 , -3 , +4 , "
                                                  + "-4 , +5 , -5 , +6 , -6 , +7 , -7 , +8 , -8 , +9 , -9 ", ",");
        while (chs.hasMoreTokens()) {
            s = chs.nextToken();
            r.add(new CheckboxMenuItem(s));
        }
        am.add(r = new Menu("Radical"));
        for (int i = 0; i < radicalValues.length; i++) {
            r.add(new CheckboxMenuItem(radicalLabels[i]));
        }
        am.add(new Menu("Isotope"));
        am.add(r = new Menu("Stereo"));
        if (editor.getChiralitySupport() != 0) {
            r.add(new Menu("R/S"));
        }
        r.add(new Menu("Reaction"));
        r.add(new Menu("Enhanced"));
        am.add(new Menu("Map"));
        am.add(new Menu("R-group"));
        am.add(new Menu("Link Node"));
        am.add(new MenuItem("-"));
        am.add(r = new Menu("Group"));
        r.add(new MenuItem("Contract"));
        r.add(new MenuItem("Expand"));
        r.add(new MenuItem("Ungroup"));
        am.add(new MenuItem("Branch"));
        am.add(new MenuItem("Remove"));
    }

    /**
     * Color and Line start with a Use Default Color item and Background starts with Transparent.
     * The thirteen colour items are the same in all three submenus, so handleObjectItem tells
     * which property to change from the parent submenu's label.
     */
    void fillAppearanceMenu(Menu objectPopup) {
        Menu r;
        objectPopup.add(r = new Menu("Color"));
        r.add("Use Default Color");
        addColorItems(r);
        objectPopup.add(r = new Menu("Line"));
        r.add("Use Default Color");
        addColorItems(r);
        objectPopup.add(r = new Menu("Background"));
        r.add("Transparent");
        addColorItems(r);
        objectPopup.add(new MenuItem("-"));
        objectPopup.add(new MenuItem("To Front"));
        objectPopup.add(new MenuItem("To Back"));
        objectPopup.add(new MenuItem("-"));
        objectPopup.add(new MenuItem("Remove"));
    }

    /**
     * Each label here must match a branch in handleObjectItem, which maps it to the java.awt.Color
     * constant of the same name.
     */
    private static void addColorItems(Menu r) {
        r.add("White");
        r.add("Light Gray");
        r.add("Gray");
        r.add("Dark Gray");
        r.add("Black");
        r.add("Red");
        r.add("Pink");
        r.add("Orange");
        r.add("Yellow");
        r.add("Green");
        r.add("Magenta");
        r.add("Cyan");
        r.add("Blue");
    }

    void prepareObjectMenu(Menu m, MObject o) {
        // no actions currently
    }

    /**
     * Scans only the direct items of am, from last to first, so with duplicate labels the last one
     * wins. A null menu, or no match, gives null; nested submenus are not searched.
     */
    private static MenuItem findMenuItem(Menu am, String s) {
        if (am != null) {
            for (int i = am.countItems() - 1; i >= 0; i--) {
                MenuItem mi = am.getItem(i);
                String ms = mi.getLabel();
                if (ms != null && ms.equals(s)) {
                    return mi;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Looks up the Group submenu of am and then the item s inside it. The cast assumes the Group
     * entry is a Menu, which is how fillAtomMenu creates it.
     */
    private static MenuItem findGroupItem(Menu am, String s) {
        if (am != null) {
            Menu am2 = (Menu)findMenuItem(am, "Group");
            return findMenuItem(am2, s);
        }
        return null;
    }

    /**
     * Undoes rebuildPopupMenus for this canvas. It drops this canvas's slot in the shared recent
     * lists, tells the popup helper to release its popups, and nulls the references so mouse
     * events stop opening popups. Nothing happens if the Recent menu was never created.
     */
    void clearPopupMenus() {
        synchronized (recentMolecules) {
            if (recentMenu != null) {
                int i = recentMenus.indexOf(recentMenu);
                if (i >= 0) {
                    recentMenus.removeElementAt(i);
                    recentItemLists.removeElementAt(i);
                }
                popupCallback.callback("fuldugasz", null);
                mainPopup = null;
                atomPopup = null;
                bondPopup = null;
                objectPopup = null;
                recentMenu = null;
                popupCallback = null;
            }
        }
    }

    /**
     * Hands the molecule to the editor with edit 4, then either prepares it for editing or only
     * shows it. In edit mode a non-empty molecule gets a fresh painter that uses the editor's bond
     * width and atom size; the wire thickness is set on the shared painterCommon before that
     * painter is built.
     */
    void setMolecule(Molecule mol, boolean editMode) {
        editor.edit(4, mol);
        if (editMode) {
            if (!editor.isEmpty()) {
                final MolPainterCommon pc = panel.painterCommon;
                pc.setWireThickness(editor.getBondWidth());
                MolPainter mp = new MolPainter(pc, 0, 0, 0, 0);
                mp.setScale(panel.getScale());
                mp.setAtomSize(editor.getAtomSize());
                editor.setPainter(mp);
            }
            applyEditAndRepaint();
        } else {
            // Outside edit mode only the display and the scrollbars are refreshed.
            repaint();
            if (panel != null) {
                panel.setScrollbars();
            }
        }
    }

    public MolEditor getEditor() {
        return editor;
    }

    /**
     * Does nothing when the editor has no painter.
     */
    void setPainterScale(double scale) {
        MolPainter mp = editor.getPainter();
        if (mp != null) {
            mp.setScale(scale);
            repaint();
        }
    }

    /**
     * Replaces the painter with one that carries the new sizes, then passes the same two values to
     * the editor through edits 10 and 11, so the painter and the editor receive the same numbers.
     */
    synchronized void setAtomAndBondSize(double atomSize, double px) {
        MolPainterCommon pc = panel.painterCommon;
        // The bond width goes into the wire thickness of the shared painterCommon before the
        // painter that reads it is built.
        pc.setWireThickness(px);
        MolPainter mp = new MolPainter(pc, 0, 0, 0, 0);
        mp.setScale(panel.getScale());
        mp.setAtomSize(atomSize);
        editor.setPainter(mp);
        editor.edit(10, atomSize);
        editor.edit(11, px);
        repaint();
    }

    Molecule getMolecule() {
        return editor.getMol();
    }

    /**
     * Clears the selection.
     */
    void clearSelection() {
        editor.edit(13);
        panel.setEditItemsEnabled(editor.hasSelection());
        repaint();
    }

    /**
     * Runs editor edit 23 and repaints; applyEdit24 does the same with edit 24.
     */
    void applyEdit23() {
        editor.edit(23);
        repaint();
    }

    void applyEdit24() {
        editor.edit(24);
        repaint();
    }

    /**
     * Moves the editor's view corner to (px, py). getCorner returns that point, which undo and
     * redo use to position the scrollbars.
     */
    void setCorner(int px, int py) {
        editor.setCorner(new Point(px, py));
        repaint();
    }

    Point getCorner() {
        return editor.getCorner();
    }

    
    
    /**
     * The usual follow-up to a structural change: edit 12 goes to the editor, the panel's edit
     * items are disabled, and the canvas and the scrollbars are refreshed.
     */
    void applyEditAndRepaint() {
        editor.edit(12);
        panel.setEditItemsEnabled(false);
        repaint();
        if (panel != null) {
            panel.setScrollbars();
        }
    }

    /**
     * Acts only when there is a selection; it then runs edit 18, followed by the usual refresh and
     * an update of the panel controls.
     */
    void deleteIfSelected() {
        if (editor.hasSelection()) {
            editor.edit(18);
            applyEditAndRepaint();
            panel.updateControls();
        }
    }

    /**
     * Puts a copy of the editor's current piece at the top of the shared history and adds a
     * matching item to the top of every canvas's Recent menu. It then removes older entries with
     * the same label and trims the history to historyCapacity. A piece that is null, empty, or for
     * which isBond is true is not recorded.
     */
    private void pushRecentMolecule() {
        synchronized (panel) {
            Molecule piece = editor.getPiece();
            if (piece == null || piece.isEmpty() || piece.isBond()) {
                return;
            }
            synchronized (recentMolecules) {
                if (historyCapacity <= 0) {
                    return;
                }
                String label = moleculeLabel(piece);
                // roffset tracks the history length as entries are added and removed.
                int i, roffset = recentMolecules.size();
                recentMolecules.insertElementAt(piece.clone(), 0);
                roffset++;
                for (i = 0; i < recentMenus.size(); i++) {
                    Vector itemList = (Vector)recentItemLists.elementAt(i);
                    Menu rm = (Menu)recentMenus.elementAt(i);
                    MenuItem item = new MenuItem(label);
                    rm.insert(item, 0);
                    SketchPanel.setMenuItemEnabled(rm, true);
                    itemList.insertElementAt(item, 0);
                }
                // Starting at index 1 skips the new entry, and i advances only past entries that
                // stay. Example: history A,B,C plus a new B gives B,A,B,C with roffset 4. A stays
                // (i becomes 2), the second B is removed (roffset becomes 3), and C stays, leaving
                // B,A,C.
                i = 1;
                for (int j = 1; j < roffset; j++) {
                    Molecule m = (Molecule)recentMolecules.elementAt(i);
                    if (moleculeLabel(m).equals(label)) {
                        removeRecentAt(i);
                        roffset--;
                    } else {
                        i++;
                    }
                }
                // Truncate to the history capacity.
                while (roffset > historyCapacity) {
                    roffset--;
                    removeRecentAt(roffset);
                }
            }
        }
    }

    boolean canUndo() {
        return editor.isUndoEnabled();
    }

    boolean canRedo() {
        return editor.isRedoEnabled();
    }

    /**
     * When the editor undoes a step, the scrollbars are moved to the editor's restored corner
     * before the refresh. The panel controls are updated in every case, so the undo and redo
     * buttons follow the editor's new state.
     */
    void undo() {
        if (editor.undo()) {
            Point pt = editor.getCorner();
            panel.updateScrollbars(pt.x, pt.y, false);
            applyEditAndRepaint();
        }
        panel.updateControls();
    }

    void redo() {
        if (editor.redo()) {
            Point pt = editor.getCorner();
            panel.updateScrollbars(pt.x, pt.y, false);
            applyEditAndRepaint();
        }
        panel.updateControls();
    }

    /**
     * Sends the sketch mode to the editor with edit 6 for a preview and edit 5 otherwise. Only a
     * true result also updates the controls at once and records the editor's piece in the recent
     * history.
     */
    void applyMode(SketchMode sm, boolean preview) {
        boolean b = editor.edit(preview ? 6 : 5, sm);
        panel.applyEditMode(false);
        editor.edit(10);
        repaint();
        if (b) {
            panel.updateControls();
            pushRecentMolecule();
        }
        if (panel != null) {
            panel.updateControls();
            panel.setScrollbars();
        }
    }

    /**
     * Goes straight to update, so every paint draws the whole buffered image.
     */
    public void paint(Graphics g) {
        update(g);
    }

    /**
     * Double-buffered painting. The molecule is drawn into the off-screen image and the pending
     * keyboard text is drawn over it; the finished image is then copied to g in one step.
     */
    public void update(Graphics g) {
        Dimension size = size();
        // The buffer is recreated only when the canvas size differs from the image size; the old
        // image and its Graphics are released first.
        if (bufferImage == null
            || bufferImage.getWidth(null) != size.width
            || bufferImage.getHeight(null) != size.height) {
            if (bufferImage != null) {
                bufferImage.flush();
                bufferGraphics.dispose();
            }
            bufferImage = createImage(size.width, size.height);
            bufferGraphics = bufferImage.getGraphics();
        }
        MolPainter mp = editor.getPainter();
        bufferGraphics.setColor(mp.getCommon().getBackground());
        bufferGraphics.fillRect(0, 0, size.width, size.height);
        // A SecurityException thrown while the editor paints is reported through the panel, and
        // the frame is still finished with whatever was already drawn.
        try {
            editor.paint(bufferGraphics, size, mp.getCommon().getOptions(), false, false, 1, null, null);
        }
        catch (SecurityException se) {
            panel.firewallError(se, null);
        }

        // s is the typed text in upper case; ss holds the strings from getKeyboardStrings, drawn
        // one per line.
        String s = panel.getKeyboardString().toUpperCase();
        if (s != null && s.length() != 0) {
            FontMetrics f = getFontMetrics(getFont());
            bufferGraphics.setFont(getFont());
            String[] ss = panel.getKeyboardStrings();
            Color baseC = mp.getCommon().getForeground();
            textBounds.width = 0;
            textBounds.height = 0;
            int lines = ss.length;
            boolean ellips = false;
            if (lines > maxLabelLines) {
                lines = maxLabelLines - 1;
                ellips = true;
            }
            boolean measure = true;
            if (lines > 0) {
                final Color bkg = mp.getCommon().getBackground();
                // The list is drawn in the midpoint of the background and foreground colours. A
                // white background and a black foreground give (127, 127, 127), so the list reads
                // as a dimmer layer under the typed text.
                Color textC =
                    new Color((bkg.getRed() + baseC.getRed()) / 2,
                              (bkg.getGreen() + baseC.getGreen()) / 2,
                              (bkg.getBlue() + baseC.getBlue()) / 2);
                bufferGraphics.setColor(textC);
                for (int i = 0; i < lines; i++) {
                    String s2 = ss[i];
                    // On the first line, the typed text replaces the first s.length() characters
                    // of ss[0]: typed "BR" with ss[0] "Bromo" gives "BRomo". ss[0] must be at
                    // least as long as s.
                    if (i == 0) {
                        s2 = s.concat(s2.substring(s.length()));
                    }
                    drawTextLine(s2, i, bufferGraphics, f, measure);
                }
                if (ellips) {
                    drawTextLine("...", lines, bufferGraphics, f, measure);
                }
                measure = false;
            }
            bufferGraphics.setColor(baseC);
            drawTextLine(s, 0, bufferGraphics, f, measure);
        }
        g.drawImage(bufferImage, 0, 0, null);
    }

    private void drawTextLine(String s, int lineNumber, Graphics g, FontMetrics f, boolean measure) {
        int width = f.stringWidth(s);
        int y = f.getAscent() + lineNumber * f.getHeight();
        g.drawString(s, 0, y);
        if (measure) {
            y += f.getDescent();
            if (textBounds.width < width) {
                textBounds.width = width;
            }
            if (textBounds.height < y) {
                textBounds.height = y;
            }
        }
    }

    /**
     * Repaints only the top-left area that holds keyboard text. The width is the widest of the
     * typed string and the merged lines; the height is the line height times the larger of the
     * string count and 10, or a single line when there are no strings. Both are raised to the last
     * paint's textBounds so that earlier text is erased too; for example, 3 strings at height 15
     * give 150.
     */
    void invalidateTextArea() {
        FontMetrics f = getFontMetrics(getFont());
        String[] ss = panel.getKeyboardStrings();
        String s = panel.getKeyboardString().toUpperCase();
        int w = f.stringWidth(s);
        for (int i = 0; i < ss.length; i++) {
            String s2 = ss[i];
            if (i == 0) {
                s2 = s.concat(s2.substring(s.length()));
            }
            int ww = f.stringWidth(s2);
            if (ww > w) {
                w = ww;
            }
        }

        int h = f.getHeight();
        if (ss.length != 0) {
            h *= (ss.length > maxLabelLines) ? ss.length : maxLabelLines;
        }
        if (w < textBounds.width) {
            w = textBounds.width;
        }
        if (h < textBounds.height) {
            h = textBounds.height;
        }
        repaint(0, 0, w, h);
    }

    /**
     * Converts the editor's pointer position from molecule coordinates to canvas pixels and
     * delivers a synthetic press and release there with the given time, so the normal mouseDown
     * and mouseUp paths run.
     */
    void postClickAt(long when) {
        DPoint3 mp = editor.getPointerPos();
        Point p = editor.getPainter().calcGP(mp.x, mp.y, mp.z);
        deliverEvent(new Event(this, when, Event.MOUSE_DOWN, p.x, p.y, 0, 0));
        deliverEvent(new Event(this, when, Event.MOUSE_UP, p.x, p.y, 0, 0));
    }

    public boolean mouseDown(Event evt, int x, int y) {
        this.dragging = false;
        // Every event handler here locks the panel, so pointer updates and edit commands from
        // different handlers do not interleave with panel work that locks the same object.
        synchronized (panel) {
            MolPanel.changeFocus(this);
            // The pointer is stored in molecule coordinates before any branch, so a popup and an
            // edit command both see where the press happened.
            DPoint3 p = editor.getPainter().calcMolP(x, y);
            editor.setPointerPos(p);
            startDrag(evt);
            // A Boolean true in evt.arg requests the popup. The check also needs popupCallback, so
            // without built popups such presses fall through to normal editing.
            if (popupCallback != null && evt.arg != null && evt.arg instanceof Boolean
                && ((Boolean)evt.arg).booleanValue()) {
                showPopup();
                return true;
            }
            // Presses with the meta or alt modifier are left unhandled by returning false.
            if ((evt.modifiers & (Event.META_MASK | Event.ALT_MASK)) != 0) {
                return false;
            }

            // The Mac Java 1.1.5 AWT keeps counting clicks: restart the count
            // for a click elsewhere or more than 500 ms after the last one.
            if (MolPanel.MACJAVA115AWT) {
                if (lastEvent != null) {
                    if (evt.when - lastEvent.when > 500
                        || evt.x != lastEvent.x || evt.y != lastEvent.y) {
                        evt.clickCount = 1;
                    }
                }
                lastEvent = evt;
            }
            // Edit commands run only when the inherited modifier mask is 0; a double click sends
            // command 6 instead of 5. A result above 0 refreshes the scrollbars, and a result
            // above 1 also records the piece in the recent history.
            if (getModifierMask() == 0) {
                int editCmd = (evt.clickCount > 1) ? 6 : 5;
                int result = editor.command(editCmd, evt.modifiers);
                if (result > 0) {
                    panel.setScrollbars();
                    if (result > 1) {
                        pushRecentMolecule();
                    }
                }
                panel.setEditItemsEnabled(editor.hasSelection());
                repaint();
            }
            return true;
        }
    }

    /**
     * Chooses the context from the pointed object: 0 for none or an unrecognised kind, 1 for an
     * atom, 2 for a bond, 3 for another object. The matching popup is refreshed for that object
     * first, and popupObject is kept so that action applies the chosen item to it even if the
     * pointer has moved.
     */
    private void showPopup() {
        int ctx = 0;
        PointedObject po = editor.getObjectForPopup();
        if (po != null) {
            if (po instanceof AtomPO) {
                MolAtom a = ((AtomPO)po).getAtom();
                popupObject = po;
                updateAtomMenu(atomPopup, a);
                ctx = 1;
            } else if (po instanceof BondPO) {
                MolBond b = ((BondPO)po).getBond();
                popupObject = po;
                updateBondMenu(bondPopup, b);
                ctx = 2;
            } else if (po instanceof MObjectPO) {
                MObject o = ((MObjectPO)po).getObject();
                popupObject = po;
                prepareObjectMenu(objectPopup, o);
                ctx = 3;
            }
        }
        popupCallback.callback("showPopup", new Integer(ctx));
    }

    public boolean mouseUp(Event evt, int x, int y) {
        synchronized (panel) {
            DPoint3 p = editor.getPainter().calcMolP(x, y);
            editor.setPointerPos(p);
            // Mirrors mouseDown's popup and modifier checks before finishing the gesture with
            // command 7. The method always returns false, which lets AWT pass the event on to the
            // parent container.
            if (popupCallback != null && evt.arg != null && evt.arg instanceof Boolean
                && ((Boolean)evt.arg).booleanValue()) {
                showPopup();
                return true;
            }
            if ((evt.modifiers & (Event.META_MASK | Event.ALT_MASK)) != 0) {
                return false;
            }

            if (getModifierMask() == 0) {
                editor.hasSelection();
                int result = editor.command(7, evt.modifiers);
                if (result > 0) {
                    if (result > 1) {
                        pushRecentMolecule();
                    }
                    panel.setScrollbars();
                }
                repaint();
                panel.updateControls();

                // The whole panel is repainted, except when the Mac 1.1.5 AWT flag is set.
                if (!MolPanel.MACJAVA115AWT) {
                    panel.repaint();
                }
            } else if (this.dragging) {
                panel.setScrollbars();
            } else {
                panel.applyEditMode(true);
            }
        }
        return false;
    }

    public boolean mouseEnter(Event evt, int x, int y) {
        synchronized (panel) {
            DPoint3 p = editor.getPainter().calcMolP(x, y);
            // mouseEnter sends command 3 and mouseExit sends command 4, each after storing the
            // pointer position.
            editor.setPointerPos(p);
            editor.command(3, evt.modifiers);
            repaint();
        }
        return true;
    }

    public boolean mouseExit(Event evt, int x, int y) {
        synchronized (panel) {
            DPoint3 p = editor.getPainter().calcMolP(x, y);
            editor.setPointerPos(p);
            editor.command(4, evt.modifiers);
            repaint();
        }
        return true;
    }

    public boolean mouseMove(Event evt, int x, int y) {
        synchronized (panel) {
            DPoint3 p = editor.getPainter().calcMolP(x, y);
            // Repaints only when storing the pointer reports a change or command 1 returns above
            // 0, so most plain moves do not redraw the buffer. The keyboard buffer is reset after
            // the panel lock is released.
            boolean b = editor.setPointerPos(p);
            b |= editor.command(1, evt.modifiers) > 0;
            panel.setEditItemsEnabled(editor.hasSelection());
            if (b) {
                repaint();
            }
        }
        panel.resetKeyboard();
        return true;
    }

    public boolean mouseDrag(Event evt, int x, int y) {
        // startX and startY hold the last handled pointer position. Both branches move them to the
        // current point, so each event applies only the change since the previous one.
        if (x != startX || y != startY) {
            this.dragging = true;
        }
        synchronized (panel) {
            int mod = getModifierMask();
            // A nonzero modifier mask turns the drag into a transform of the view around the
            // molecule's centre: mask 8 uses the rotate-or-scale step, 16 the twist and 24 the
            // trackball, and any other value leaves the identity. Only mask 8 passes true to the
            // painter's transform.
            if (mod != 0) {
                {
                    MolPainter mp = getPainter();
                    DPoint3 center = getMoleculeCenter();
                    CTransform3D trans = new CTransform3D();
                    trans.setIdentity();
                    if (mod == 8) {
                        applyDragRotateOrScale(evt, trans, true);
                        trans.setRotationCenter(center);
                        mp.transform(trans, true);
                    } else if (mod == 16) {
                        applyTwistRotation(evt, trans);
                        trans.setRotationCenter(center);
                        mp.transform(trans, false);
                    } else if (mod == 24) {
                        applyTrackballRotation(evt, trans);
                        trans.setRotationCenter(center);
                        mp.transform(trans, false);
                    }
                }
                startX = x;
                startY = y;
                repaint();
            } else {
                // scroll when the pointer nears the edge
                autoScroll(x, y);
                // autoScroll has already moved startX and startY. The position then goes to the
                // editor as command 2, and a result above 0 also refreshes the scrollbars.
                DPoint3 p = editor.getPainter().calcMolP(x, y);
                boolean b = editor.setPointerPos(p);
                boolean aboutMol = editor.command(2, evt.modifiers) > 0;
                panel.setEditItemsEnabled(editor.hasSelection());
                if (aboutMol) {
                    panel.setScrollbars();
                }
                if (b || aboutMol) {
                    repaint();
                }
            }
        }
        return true;
    }

    /**
     * Centre of the document, passed through the painter's rotation transform so that it matches
     * the rotated view the drag transforms act on.
     */
    private DPoint3 getMoleculeCenter() {
        DPoint3 c = editor.getDocument().calcCenter();
        getPainter().getRTransformRef().transform(c);
        return c;
    }

    /**
     * Scrolls the panel when the pointer, or its previous position, lies in a band along an edge
     * that is 1/32 of the canvas size wide. It scrolls by five times the pointer's movement, and
     * only toward that edge. With width 640 the bands are x < 20 and x >= 620: moving from 15 to
     * 10 gives dx = -25 and scrolls left, while moving from 10 to 15 gives 25, which is zeroed.
     */
    private void autoScroll(int x, int y) {
        Object lock;
        // Uses the AWT tree lock where it is available; a runtime whose Component lacks
        // getTreeLock throws here, and the panel serves as the lock instead.
        try {
            lock = getTreeLock();
        }
        catch (Throwable e) {
            lock = panel;
        }
        synchronized (lock) {
            Dimension size = size();
            double eps = 1.0 / 32;
            int x1 = (int)(eps * size.width + 0.5);
            int x2 = (int)((1 - eps) * size.width + 0.5);
            int y1 = (int)(eps * size.height + 0.5);
            int y2 = (int)((1 - eps) * size.height + 0.5);
            int dx = 0, dy = 0;
            boolean av = x >= 0 && x < x1 || startX >= 0 && startX < x1;
            boolean nh = x >= x2 && x < size.width || startX >= x2 && startX < size.width;
            if (av || nh) {
                dx = 5 * (x - startX);
                if (av && dx > 0 || nh && dx < 0) {
                    dx = 0;
                }
            }
            av = y >= 0 && y < y1 || startY >= 0 && startY < y1;
            nh = y >= y2 && y < size.height || startY >= y2 && startY < size.height;
            if (av || nh) {
                dy = 5 * (y - startY);
                if (av && dy > 0 || nh && dy < 0) {
                    dy = 0;
                }
            }
            if (dx != 0 || dy != 0) {
                panel.scrollBy(dx, dy);
            }
            startX = x;
            startY = y;
        }
    }

    /**
     * Recomputes enabled states from the editor. Items in the panel's Edit menu are matched by
     * label, and any label not listed is disabled. After that the popup's group and link-node
     * items and the transform items are updated, the transform items following the selection.
     */
    public void updateEditMenu() {
        Menu em = panel.getEditMenu();
        if (em != null) {
            for (int i = 0; i < em.countItems(); i++) {
                MenuItem mi = em.getItem(i);
                String label = mi.getLabel();
                boolean enabled = false;
                boolean contract = label.equals("Contract");
                if (label.equals("Create...")) {
                    enabled = editor.isSgroupCreationPossible();
                } else if (contract || label.equals("Expand")) {
                    enabled = editor.hasContractableOrExpandableSgroup(contract);
                } else if (label.equals("Ungroup")) {
                    enabled = editor.hasUngroupableSgroup();
                }
                SketchPanel.setMenuItemEnabled(mi, enabled);
            }

        }
        SketchPanel.setMenuItemEnabled(createGroupItem, editor.isSgroupCreationPossible());
        boolean lnc = editor.isLinkNodeCreationPossible();
        SketchPanel.setMenuItemEnabled(linkNodeMenu, lnc);
        if (lnc) {
            updateLinkNodeMenu(linkNodeMenu, editor.getMiddleSelectionAtom());
        }
        final MenuItem[] menuItems = transformItems;
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                final MenuItem menuItem = menuItems[i];
                SketchPanel.setMenuItemEnabled(menuItem, editor.hasSelection());
            }
        }

    }

    /**
     * Fills and enables the atom popup for atom a just before it is shown. Submenus are found by
     * label, so the labels must match those in fillAtomMenu. The flags pseudo, notextend and
     * queryorrgroup decide what applies: charge, radical, isotope, R/S, reaction and enhanced
     * stereo are all disabled when notextend or queryorrgroup holds.
     */
    void updateAtomMenu(Menu menu, MolAtom a) {
        int number = a.getAtno();
        boolean pseudo = (number == 115);
        boolean notextend = pseudo || (a instanceof SgroupAtom);
        boolean queryorrgroup = (number == 111);
        Menu chargeMenu = null;
        Menu radicalMenu = null;
        Menu isotopeMenu = null;
        Menu nodeMenu = null;
        Menu atomMapMenu = null;
        Menu reactionStereoMenu = null;
        Menu stereoMenu = null;
        Menu enhancedStereoMenu = null;
        Menu radicalGroupMenu = null;
        for (int i = 0; i < menu.countItems(); i++) {
            MenuItem m = menu.getItem(i);
            String g = m.getLabel();

            if (m instanceof Menu) {
                Menu submenu = (Menu)m;
                if (g.equals("Charge")) {
                    chargeMenu = submenu;
                } else if (g.equals("Radical")) {
                    radicalMenu = submenu;
                } else if (g.equals("Isotope")) {
                    isotopeMenu = submenu;
                } else if (g.equals("Link Node")) {
                    nodeMenu = submenu;
                } else if (g.equals("Map")) {
                    atomMapMenu = submenu;
                } else if (g.equals("R-group")) {
                    radicalGroupMenu = submenu;
                } else if (g.equals("Stereo")) {
                    for (int j = 0; j < submenu.countItems(); j++) {
                        MenuItem mi = submenu.getItem(j);
                        String s = mi.getLabel();
                        if (s.equals("R/S")) {
                            stereoMenu = (Menu)mi;
                        } else if (s.equals("Reaction")) {
                            reactionStereoMenu = (Menu)mi;
                        } else if (s.equals("Enhanced")) {
                            enhancedStereoMenu = (Menu)mi;
                        }
                    }
                }
            }
        }
        SketchPanel.setMenuItemEnabled(chargeMenu, !notextend && !queryorrgroup);
        SketchPanel.setMenuItemEnabled(radicalMenu, !notextend && !queryorrgroup);
        SketchPanel.setMenuItemEnabled(isotopeMenu, !notextend && !queryorrgroup);
        // Link Node needs an atom with at least one bond that is neither an SgroupAtom nor of the
        // queryorrgroup kind.
        SketchPanel.setMenuItemEnabled(nodeMenu, !(a instanceof SgroupAtom) && !queryorrgroup && a.getBondCount() > 0);
        if (!notextend && !queryorrgroup) {
            Menu cm = chargeMenu;
            for (int i = 0; i < cm.countItems(); i++) {
                // A label such as " -3 " has its sign at index 1 and its digit at index 2, giving
                // z = -3. "  0 " has a space at index 1 and keeps z = 0. The checkbox that matches
                // the atom's charge is ticked.
                CheckboxMenuItem mi = (CheckboxMenuItem)cm.getItem(i);
                String g = mi.getLabel();
                int z = 0;
                char c1 = g.charAt(1);
                if (c1 == '-' || c1 == '+') {
                    z = g.charAt(2) - '0';
                    if (c1 == '-') {
                        z = -z;
                    }
                }
                SketchPanel.setCheckboxMenuItemState(mi, a.getCharge() == z);
            }
            Menu rm = radicalMenu;
            // Radical items were added in radicalValues order, so item i is ticked when the atom's
            // radical equals radicalValues[i].
            for (int i = 0; i < rm.countItems(); i++) {
                CheckboxMenuItem mi = (CheckboxMenuItem)rm.getItem(i);
                SketchPanel.setCheckboxMenuItemState(mi, a.getRadical() == radicalValues[i]);
            }
            Menu im = isotopeMenu;
            clearMenu(im);
            // Mass numbers 0 to 299 are tried. 0 becomes Off; any other number gets an item only
            // when MolAtom.isotopeType returns above 0, labelled symbol-mass, with " *" appended
            // when it returns above 1. handleAtomItem later parses the number between the '-' and
            // the space.
            for (int i = 0; i < 300; i++) {
                int types = MolAtom.isotopeType(number, i);
                if (i == 0 || types > 0) {
                    StringBuffer sb = new StringBuffer();
                    if (i == 0) {
                        sb.append("Off");
                    } else {
                        sb.append(a.getSymbol());
                        sb.append('-');
                        sb.append(i);
                        if (types > 1) {
                            sb.append(" *");
                        }
                    }

                    CheckboxMenuItem mi = new CheckboxMenuItem(sb.toString());
                    SketchPanel.setCheckboxMenuItemState(mi, a.getMassno() == i);
                    im.add(mi);
                }
            }
        }
        // R-groups are allowed for pseudo atoms, or when the editor accepts a molecule holding a
        // single new MolAtom(115).
        boolean rgroupAllowed = pseudo;
        if (!rgroupAllowed) {
            MolAtom at = new MolAtom(115);
            Molecule mol = new Molecule(null, at);
            rgroupAllowed = editor.isAllowed(mol);
        }
        boolean enableRgroup = rgroupAllowed & !queryorrgroup & !(a instanceof SgroupAtom);
        int mapNumber = a.getAtomMap();
        Menu am = atomMapMenu;
        clearMenu(am);
        CheckboxMenuItem mi = new CheckboxMenuItem("Off");
        SketchPanel.setCheckboxMenuItemState(mi, 0 == mapNumber);
        am.add(mi);
        // Map items M1 to M32 are offered only for mappable atoms. An unmappable atom that already
        // has a map keeps the menu enabled with just Off, so that its map can still be cleared.
        if (a.isMappable()) {
            for (int i = 1; i <= 32; i++) {
                String g = "M" + i;
                mi = new CheckboxMenuItem(g);
                SketchPanel.setCheckboxMenuItemState(mi, i == mapNumber);
                am.add(mi);
            }
        }
        SketchPanel.setMenuItemEnabled(atomMapMenu, a.isMappable() || a.getAtomMap() != 0);
        Molecule mol = editor.getMol();
        int s = 0;
        // Chirality is read with GUI contraction switched off, and the finally block switches it
        // back on even if the lookup throws. An atom not found in the graph union gets 0.
        try {
            mol.setGUIContracted(false);
            MoleculeGraph mg = mol.getGraphUnion();
            int idx = mg.indexOf(a);
            if (idx >= 0) {
                s = mg.getChirality(idx);
            }
        }
        finally {
            mol.setGUIContracted(true);
        }
        // The R/S submenu is rebuilt only for an atom with nonzero chirality while chirality
        // support is on; otherwise it is disabled if fillAtomMenu created it.
        if (editor.getChiralitySupport() != 0 && s != 0 && !notextend
            && !queryorrgroup) {
            Menu sm = stereoMenu;
            clearMenu(sm);
            sm.add(mi = new CheckboxMenuItem("Off"));
            SketchPanel.setCheckboxMenuItemState(mi, s == 48);
            sm.add(mi = new CheckboxMenuItem("R"));
            SketchPanel.setCheckboxMenuItemState(mi, s == 128);
            sm.add(mi = new CheckboxMenuItem("S"));
            SketchPanel.setCheckboxMenuItemState(mi, s == 256);
            SketchPanel.setMenuItemEnabled(sm, true);
        } else if (stereoMenu != null) {
            SketchPanel.setMenuItemEnabled(stereoMenu, false);
        }
        if (!notextend && !queryorrgroup) {
            int rs = a.getReactionStereo();
            Menu rm = reactionStereoMenu;
            clearMenu(rm);
            CheckboxMenuItem rsm = new CheckboxMenuItem("Off");
            SketchPanel.setCheckboxMenuItemState(rsm, rs == 0);
            rm.add(rsm);

            rsm = new CheckboxMenuItem("Inversion");
            SketchPanel.setCheckboxMenuItemState(rsm, rs == 1);
            rm.add(rsm);
            rsm = new CheckboxMenuItem("Retention");
            SketchPanel.setCheckboxMenuItemState(rsm, rs == 2);
            rm.add(rsm);
            SketchPanel.setMenuItemEnabled(rm, true);
        } else {
            SketchPanel.setMenuItemEnabled(reactionStereoMenu, false);
        }
        if (!notextend && !queryorrgroup) {
            int sgt = a.getStereoGroupType();
            int sgn = a.getStereoGroupNumber();
            Menu enhanced = enhancedStereoMenu;
            clearMenu(enhanced);
            CheckboxMenuItem esm = new CheckboxMenuItem("Off");
            SketchPanel.setCheckboxMenuItemState(esm, sgt == 0);
            enhanced.add(esm);
            esm = new CheckboxMenuItem("Absolute");
            SketchPanel.setCheckboxMenuItemState(esm, sgt == 1);
            enhanced.add(esm);
            // Stereo groups 1 to 16 each get an OR item and an AND item; handleAtomItem packs the
            // choice as type | number << 16.
            for (int i = 1; i <= 16; i++) {
                esm = new CheckboxMenuItem(String.valueOf(i) + " OR");
                SketchPanel.setCheckboxMenuItemState(esm, sgt == 2 && sgn == i);
                enhanced.add(esm);

                esm = new CheckboxMenuItem(String.valueOf(i) + " AND");
                SketchPanel.setCheckboxMenuItemState(esm, sgt == 3 && sgn == i);
                enhanced.add(esm);
            }
            SketchPanel.setMenuItemEnabled(enhanced, true);
        } else {
            SketchPanel.setMenuItemEnabled(enhancedStereoMenu, false);
        }

        if (enableRgroup) {
            int rgroup = a.getRgroup();
            Menu rrg = radicalGroupMenu;
            clearMenu(rrg);
            // An atom for which the editor returns no R-group id gets the items R1 to R32;
            // otherwise the submenu offers only the attachment-point toggle.
            if (editor.rgroupIdOf(a) < 0) {
                for (int i = 1; i <= 32; i++) {
                    String g = "R" + i;
                    mi = new CheckboxMenuItem(g);
                    SketchPanel.setCheckboxMenuItemState(mi, i == rgroup);
                    rrg.add(mi);
                }
            } else {
                CheckboxMenuItem ss = new CheckboxMenuItem("* Attachment Point");
                SketchPanel.setCheckboxMenuItemState(ss, a.getAttach() != 0);
                rrg.add(ss);
            }
        }
        SketchPanel.setMenuItemEnabled(radicalGroupMenu, enableRgroup);
        updateLinkNodeMenu(nodeMenu, a);
        // Contract is enabled when a is in an expanded Expandable group. Expand is enabled when a
        // is an SgroupAtom or is in a group that is not expanded. Ungroup and the Group submenu
        // itself are enabled when either of the two is.
        boolean enabled = false;
        MenuItem mi2;
        if ((mi2 = findGroupItem(menu, "Contract")) != null) {
            Sgroup sg = editor.getMol().findSgroupContaining(a);
            boolean b2 = (sg != null && (sg instanceof Expandable) && ((Expandable)sg).isExpanded());
            SketchPanel.setMenuItemEnabled(mi2, b2);
            enabled = enabled || b2;
        }
        if ((mi2 = findGroupItem(menu, "Expand")) != null) {
            boolean b2 = (a instanceof SgroupAtom);
            if (!b2) {
                Sgroup sg = editor.getMol().findSgroupContaining(a);
                b2 = (sg != null && (sg instanceof Expandable) && !((Expandable)sg).isExpanded());
            }
            SketchPanel.setMenuItemEnabled(mi2, b2);
            enabled = enabled || b2;
        }
        if ((mi2 = findGroupItem(menu, "Ungroup")) != null) {
            SketchPanel.setMenuItemEnabled(mi2, enabled);
        }

        Menu m2 = (Menu)findMenuItem(menu, "Group");
        if (m2 != null) {
            SketchPanel.setMenuItemEnabled(m2, enabled);
        }
        if ((mi2 = findMenuItem(menu, "Branch")) != null) {
            SketchPanel.setMenuItemEnabled(mi2, editor.isBranchable(a));
        }
    }

    /**
     * Rebuilds the link-node choices only while the menu is enabled, using a's repetition range (1
     * to 1 when a is null). The items run from Off up to a top count of 20: with min 1 they are
     * Off, L1-2 ... L1-20, and with min 3 they are Off, L3-3 ... L3-20. The item whose upper bound
     * equals the current maximum is ticked, and Off is ticked when the maximum is 1.
     */
    private void updateLinkNodeMenu(Menu nodeMenu, MolAtom a) {
        if (nodeMenu == null) {
            return;
        }
        if (nodeMenu.isEnabled()) {
            int min = (a == null) ? 1 : a.getMinRepetitions();
            int max = (a == null) ? 1 : a.getMaxRepetitions();
            Menu nm = nodeMenu;
            clearMenu(nm);
            int to = 0;
            for (int i = 0; to < 20; i++) {
                String label;
                if (i == 0) {
                    label = "Off";
                    to = 1;
                } else {
                    to = (min == 1) ? i + 1 : min + i - 1;
                    label = "L" + min + "-" + to;
                }
                CheckboxMenuItem mi = new CheckboxMenuItem(label);
                SketchPanel.setCheckboxMenuItemState(mi, max == to);
                nm.add(mi);
            }
        }
    }

    /**
     * Builds the bond popup from a colon-separated spec, read in triples of label, key and
     * parameter. A label of "*" takes its text from MolEditor.getBondLabel(key). A parameter of
     * "*" builds the test molecule with MolEditor.getBondMol(key); any other parameter builds it
     * with BondSM.createBondMol on that number. An item is added only if editor.isAllowed accepts
     * the test molecule, and its label is then mapped to its key in menuKeys.
     */
    void buildBondMenu(Menu basemenu, boolean typemenu) {
        menuKeys.clear();
        // "+" starts the next section (0 is Type or the base menu, 1 is More, 2 is Attributes),
        // and "-" asks for a separator before the next item added. menuKeys is cleared first, so
        // each rebuild starts from an empty map.
        StringTokenizer st = new StringTokenizer("*:kot1:*:*:kot2:*:*:kot3:*:*:kot4:*:+:*:kotup:*:*:kotdn:*:*:kotei:*:*:kotct:*:*:kotctu:*:-:*:kot5:*:*:kot6:*:*:kot7:*:*:kot0" + ":*:+:Stereo Search:kotsc:258:-:In Ring:kotrng:513:In Chain:kotchn:1025", ":");
        Menu[] menus = new Menu[4];
        // When POPUP_BUG and typemenu are both set, the first section goes into a separate Type
        // submenu instead of straight into basemenu.
        menus[0] = (typemenu && MolPanel.POPUP_BUG) ? new Menu("Type") : basemenu;
        menus[1] = new Menu("More");
        menus[2] = new Menu("Attributes");
        menus[3] = new Menu("Align");
        menuKeys.put("More", "more");
        menuKeys.put("Attributes", "attributes");
        int separator = 0;
        int section = 0;
        int icount = 0;
        while (st.hasMoreTokens()) {
            String label = st.nextToken();
            if (label.equals("+")) {
                section++;
                icount = 0;
                separator = 0;
                continue;
            }
            if (label.equals("-")) {
                separator = 1;
                continue;
            }
            String m = st.nextToken();
            String p = st.nextToken();
            if (label.equals("*")) {
                label = MolEditor.getBondLabel(m);
            }
            Molecule test = null;
            if (p.equals("*")) {
                test = MolEditor.getBondMol(m);
            } else {
                test = BondSM.createBondMol(Integer.parseInt(p));
            }
            if (editor.isAllowed(test)) {
                // A pending separator is added only when the section already has an item, so no
                // section begins with a separator.
                if (separator != 0) {
                    if (icount > 0) {
                        menus[section].add(new MenuItem("-"));
                    }
                    separator = 0;
                }
                CheckboxMenuItem mi = new CheckboxMenuItem(label);
                menuKeys.put(label, m);
                menus[section].add(mi);
                icount++;
            }
        }
        MenuItem mi2;
        menuKeys.put("Horizontal", "halignToBond");
        menus[3].add(mi2 = new MenuItem("Horizontal"));
        menuKeys.put("Vertical", "valignToBond");
        menus[3].add(mi2 = new MenuItem("Vertical"));
        // Only sections that received at least one item are attached to basemenu; Align is always
        // attached, after a separator.
        for (int i = 0; i < 3; i++) {
            if (menus[i] != basemenu && menus[i].countItems() > 0) {
                basemenu.add(menus[i]);
            }
        }
        basemenu.add(new MenuItem("-"));
        basemenu.add(menus[3]);
        basemenu.add(new MenuItem("-"));
        mi2 = new MenuItem("Remove");
        menuKeys.put("Remove", "kotrm");
        basemenu.add(mi2);
    }

    /**
     * Ticks the bond items that match b's flags, recursing into submenus. The flags split into the
     * low three bits (pattern), bits 0x18 (place), bits 0xe0 (style) and bits 0x600 (env). With
     * place and style both 0, the item with key "kot" plus pattern is ticked, so pattern 2 ticks
     * kot2. The other cases match the codes action writes: 9, 17 and 25 tick kotup, kotdn and
     * kotei; 98 ticks kotct; pattern 2 with style bit 0x80 ticks kotctu.
     */
    void updateBondMenu(Menu bm, MolBond b) {
        int flags = b.getFlags();
        int pattern = flags & 7;
        int place = (flags & 0x18);
        int style = (flags & 0xe0);
        int env = flags & 0x600;
        for (int i = 0; i < bm.countItems(); i++) {
            MenuItem mi = bm.getItem(i);
            // The key comes from menuKeys, so any item whose label has no entry gets null and is
            // left alone unless it is a submenu.
            String label = getMenuKey(mi);
            if (mi instanceof Menu) {
                updateBondMenu((Menu)mi, b);
            } else if (mi instanceof CheckboxMenuItem && label != null) {
                CheckboxMenuItem cmi = (CheckboxMenuItem)mi;
                if (place == 0 && style == 0) {
                    SketchPanel.setCheckboxMenuItemState(cmi, label.equals("kot" + pattern));
                } else if (pattern == 1) {
                    if (place == 8) {
                        SketchPanel.setCheckboxMenuItemState(cmi, label.equals("kotup"));
                    } else if (place == 16) {
                        SketchPanel.setCheckboxMenuItemState(cmi, label.equals("kotdn"));
                    } else if (place == 24) {
                        SketchPanel.setCheckboxMenuItemState(cmi, label.equals("kotei"));
                    }
                } else if (pattern == 2) {
                    if (style == 96) {
                        SketchPanel.setCheckboxMenuItemState(cmi, label.equals("kotct"));
                    } else if ((style & 0x80) != 0) {
                        SketchPanel.setCheckboxMenuItemState(cmi, label.equals("kotctu"));
                    }
                }
                // Stereo Search mirrors bit 0x100 and is disabled for patterns 1 and 6. In Ring is
                // ticked for env 512 and In Chain for env 1024.
                if (label.equals("kotsc")) {
                    SketchPanel.setCheckboxMenuItemState(cmi, (flags & 0x100) != 0);
                    SketchPanel.setMenuItemEnabled(cmi, pattern != 1 && pattern != 6);
                } else if (label.equals("kotrng")) {
                    SketchPanel.setCheckboxMenuItemState(cmi, env == 512);
                } else if (label.equals("kotchn")) {
                    SketchPanel.setCheckboxMenuItemState(cmi, env == 1024);
                }
            }
        }
    }

    /**
     * Translates an item label into its bond key; a null label, or one with no entry, gives null.
     */
    private String getMenuKey(MenuItem item) {
        String ms = item.getLabel();
        if (ms == null) {
            return null;
        } else {
            return (String)menuKeys.get(ms);
        }
    }

    /**
     * Applies an atom popup choice to atom a, located by its index in the editor. Submenu items
     * are recognised by their parent's label and parsed back from the labels that updateAtomMenu
     * and fillAtomMenu wrote. After that, top-level Contract, Expand, Ungroup, Branch and Remove
     * items are matched by their own label. It returns false only for a Help item; every other
     * path refreshes the controls, clears popupObject and returns true.
     */
    private boolean handleAtomItem(MolAtom a, Object target) {
        int forAtom = editor.indexOf(a);
        MenuItem mi = (MenuItem)target;
        String mil = mi.getLabel();
        // Plain items count as checked; for checkboxes the state after the click decides, so
        // unticking an isotope or map item sends 0.
        boolean mis = true;
        if (mi instanceof CheckboxMenuItem) {
            mis = ((CheckboxMenuItem)mi).getState();
        }
        Menu pi = (Menu)mi.getParent();
        String parentLabel = null;
        if (pi != null) {
            parentLabel = pi.getLabel();
            if (parentLabel.equals("Isotope")) {
                int newIsotope = 0;
                int i = mil.indexOf('-');
                if (i >= 0) {
                    int i2 = mil.indexOf(' ');
                    if (i2 < 0) {
                        i2 = mil.length();
                    }
                    try {
                        // "C-13 *" yields the text between the '-' and the space, 13; "Off" has no
                        // '-' and sends 0.
                        newIsotope = (mis ? Integer.parseInt(mil.substring(i + 1, i2)) : 0);
                    }
                    catch (NumberFormatException nfe) {
                    }
                }
                editor.abEdit(20, forAtom, newIsotope);
                repaint();
                panel.updateOverview();
            } else if (parentLabel.equals("Link Node")) {
                // "L1-5" sends 5. "Off" has no '-', so indexOf gives -1, the whole label fails to
                // parse, and the default 1 is sent. If the editor rejects the value with an
                // IllegalArgumentException, it is reported through panel.error.
                int arg = 1;
                int i = mil.indexOf('-');
                try {
                    arg = Integer.parseInt(mil.substring(i + 1));
                }
                catch (NumberFormatException nfe) {
                }
                try {
                    editor.abEdit(27, forAtom, arg);
                }
                catch (IllegalArgumentException iae) {
                    panel.error(iae.getMessage(), iae);
                }
                repaint();
                panel.updateOverview();
            } else if (parentLabel.equals("Charge")) {
                // " +2 " gives 2 and " -2 " gives '0' - '2' = -2; "  0 " matches neither sign and
                // sends 0.
                char cc = mil.charAt(1);
                int q = 0;
                if (cc == '-') {
                    q = '0' - mil.charAt(2);
                } else if (cc == '+') {
                    q = mil.charAt(2) - '0';
                }
                editor.abEdit(21, forAtom, q);
                repaint();
                panel.updateOverview();
            } else if (parentLabel.equals("Radical")) {
                // The item's position in the Radical submenu is its index into radicalValues.
                for (int i = 0; i < pi.countItems(); i++) {
                    if (pi.getItem(i) == mi) {
                        editor.abEdit(22, forAtom, radicalValues[i]);
                        repaint();
                        panel.updateOverview();
                        break;
                    }
                }
            } else if (parentLabel.equals("Map")) { // remain silent if cannot parse
                int map = 0;
                try {
                    if (!mil.equals("Off") && mis) {
                        // "M7" sends 7, while Off or an unticked item sends 0. A label that fails
                        // to parse changes nothing.
                        map = Integer.parseInt(mil.substring(1));
                    }
                    editor.abEdit(25, forAtom, map);
                    repaint();
                    panel.updateOverview();
                }
                catch (NumberFormatException nfe) {
                }
            } else if (parentLabel.equals("Reaction")) {
                if (mil.equals("Off")) {
                    editor.abEdit(29, forAtom, 0);
                } else if (mil.equals("Inversion")) {
                    editor.abEdit(29, forAtom, 1);
                } else {
                    editor.abEdit(29, forAtom, 2);
                }
            } else if (parentLabel.equals("Enhanced")) {
                if (mil.equals("Off")) {
                    editor.abEdit(30, forAtom, 0);
                } else if (mil.equals("Absolute")) {
                    editor.abEdit(30, forAtom, 1);
                } else if (mil.endsWith(" OR") || mil.endsWith(" AND")) {
                    // "3 OR" becomes type 2 with number 3 and is sent as 2 | 3 << 16 = 196610.
                    int stereoGroupType = (mil.endsWith(" OR")) ? 2 : 3;
                    int number = Integer.parseInt(mil.substring(0, mil.indexOf(' ')));
                    editor.abEdit(30, forAtom,
                                  stereoGroupType | (number << 16));
                }
            } else if (parentLabel.equals("R-group")) {
                if (mil.startsWith("*")) {
                    editor.edit(12, forAtom);
                } else {
                    try {
                        // "R4" sends 4; a label that fails to parse is ignored.
                        int rNumber = Integer.parseInt(mil.substring(1));
                        editor.abEdit(23, forAtom, rNumber);
                        repaint();
                        panel.updateOverview();
                    }
                    catch (NumberFormatException nfe) {
                    }
                }
            } else if (parentLabel.equals("R/S")) {
                int s;
                Molecule mol = editor.getMol();
                // The chirality is read as in updateAtomMenu, with contraction restored in
                // finally. A non-chiral atom only gets a message on standard error. Otherwise R
                // sends 128, S sends 256 and Off sends 48.
                try {
                    mol.setGUIContracted(false);
                    MoleculeGraph mg = mol.getGraphUnion();
                    int idx = mg.indexOf(a);
                    s = (idx >= 0) ? mg.getChirality(idx) : 0;
                }
                finally {
                    mol.setGUIContracted(true);
                }
                if (s == 0) {
                    System.err.println("Not a Chiral atom!");
                } else {
                    if (mil.equals("R")) {
                        s = 128;
                    } else if (mil.equals("S")) {
                        s = 256;
                    } else if (mil.equals("Off")) {
                        s = 48;
                    }
                    editor.abEdit(24, forAtom, s);
                    repaint();
                    panel.updateOverview();
                }
            } else if (parentLabel.equals("Help")) {
                return false;
            }
        }

        // For an SgroupAtom the group is taken from the atom itself; otherwise the group
        // containing the atom is looked up. The group's index in the molecule is sent with 18 for
        // Expand, 17 for Contract and 19 for Ungroup.
        if (mil.equals("Contract") || mil.equals("Expand") || mil.equals("Ungroup")) {
            Molecule mol = editor.getMol();
            Sgroup sg = null;
            if (a instanceof SgroupAtom) {
                SgroupAtom sga = (SgroupAtom)a;
                sg = sga.getSgroup();
            } else {
                sg = mol.findSgroupContaining(a);
            }
            int sgroup = mol.indexOf(sg);
            int cmd = -1;
            if (mil.equals("Expand")) {
                cmd = 18;
            } else if (mil.equals("Contract")) {
                cmd = 17;
            } else if (mil.equals("Ungroup")) {
                cmd = 19;
            }
            editor.edit(cmd, sgroup);
            repaint();
            panel.updateControls();
        } else if (mil.equals("Branch")) {
            forAtom = editor.indexOf(a);
            if (forAtom >= 0) {
                editor.edit(16, forAtom);
                panel.updateOverview();
            }
        } else if (mil.equals("Remove")) {
            // The atom's index is read again after edit 11, and edit 10 runs only when the atom is
            // still found at index 0 or above.
            editor.edit(11);
            forAtom = editor.indexOf(a);
            if (forAtom >= 0) {
                editor.edit(10, forAtom);
                panel.updateOverview();
            }
        }
        panel.updateControls();
        popupObject = null;
        return true;
    }

    /**
     * Applies an object popup choice to o. To Front moves it to the last position in the
     * document's object list, To Back moves it to position 0, and Remove sends edit 1. A colour
     * item picks a java.awt.Color by its label, and the parent submenu decides which property
     * receives it: 0 for Color, 1 for Line, 2 for Background. The reset items send null, and
     * unrecognised items return false.
     */
    private boolean handleObjectItem(MObject o, Object target) {
        MenuItem mi = (MenuItem)target;
        String mil = mi.getLabel();
        Menu pi = (Menu)mi.getParent();
        if (mil.equals("To Front")) {
            editor.edit(0, o, editor.getDocument().getObjectCount() - 1);
            repaint();
            return true;
        } else if (mil.equals("To Back")) {
            editor.edit(0, o, 0);
            repaint();
            return true;
        } else if (mil.equals("Remove")) {
            editor.edit(1, o, 0);
            repaint();
            return true;
        }
        if (pi != null) {
            String ps = pi.getLabel();
            Color c = null;
            if (mil.equals("Use Default Color")) {
                if (ps.equals("Color")) {
                    editor.edit(0, o, (Color)null);
                    repaint();
                    return true;
                } else if (ps.equals("Line")) {
                    editor.edit(1, o, (Color)null);
                    repaint();
                    return true;
                }
            } else if (mil.equals("Transparent")) {
                if (ps.equals("Background")) {
                    editor.edit(2, o, (Color)null);
                    repaint();
                    return true;
                }
            } else if (mil.equals("White")) {
                c = Color.white;
            } else if (mil.equals("Light Gray")) {
                c = Color.lightGray;
            } else if (mil.equals("Gray")) {
                c = Color.gray;
            } else if (mil.equals("Dark Gray")) {
                c = Color.darkGray;
            } else if (mil.equals("Black")) {
                c = Color.black;
            } else if (mil.equals("Red")) {
                c = Color.red;
            } else if (mil.equals("Pink")) {
                c = Color.pink;
            } else if (mil.equals("Orange")) {
                c = Color.orange;
            } else if (mil.equals("Yellow")) {
                c = Color.yellow;
            } else if (mil.equals("Green")) {
                c = Color.green;
            } else if (mil.equals("Magenta")) {
                c = Color.magenta;
            } else if (mil.equals("Cyan")) {
                c = Color.cyan;
            } else if (mil.equals("Blue")) {
                c = Color.blue;
            }
            if (c != null) {
                if (ps.equals("Color")) {
                    editor.edit(0, o, c);
                    repaint();
                    return true;
                } else if (ps.equals("Line")) {
                    editor.edit(1, o, c);
                    repaint();
                    return true;
                } else if (ps.equals("Background")) {
                    editor.edit(2, o, c);
                    repaint();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches menu selections, and the order of the checks matters. Recent-history items are
     * checked first, then Transform submenu items, then atom, bond and object handling. The target
     * object is popupObject or, when that is null, the editor's object for the menu bar; the
     * Attributes checkbox comes last. Submenu headers are consumed by returning true, and targets
     * that are not menu items return false.
     */
    public boolean action(Event evt, Object arg) {
        Object target = evt.target;
        int recentIndex = -1;
        MolAtom a = null;
        MolBond b = null;
        MObject o = null;
        if (!(target instanceof MenuItem)) {
            return false;
        }
        if (target instanceof Menu) {
            return true;
        }

        PointedObject po = popupObject;
        if (po == null) {
            po = editor.getObjectForMenu();
        }
        if (po != null) {
            if (po instanceof AtomPO) {
                a = ((AtomPO)po).getAtom();
            } else if (po instanceof BondPO) {
                b = ((BondPO)po).getBond();
            } else if (po instanceof MObjectPO) {
                o = ((MObjectPO)po).getObject();
            }
        }
        // A recent item gives its stored molecule, moved to the pointer, as a new sketch mode. The
        // panel's button press is tried first, and applyMode is the fallback when that press
        // returns false.
        recentIndex = recentMenuItems.indexOf(target);
        if (recentIndex >= 0) {
            Molecule mol = (Molecule)recentMolecules.elementAt(recentIndex);
            mol.moveTo(editor.getPointerPos());
            SketchMode sm = getEditor().createSM(mol, false, panel);
            if (!panel.pressButton(sm, false)) {
                applyMode(sm, false);
            }
            return true;
        }
        String g = getMenuKey((MenuItem)target);

        if (target instanceof MenuItem) {
            MenuItem mi = (MenuItem)target;
            Menu m = null;
            if (mi.getParent() != null && (mi.getParent() instanceof Menu)) {
                m = (Menu)mi.getParent();
            }
            if (m != null) {
                // The three move-mode labels checked here leave the panel's edit mode and switch
                // the editor's move mode to 1, 2 or 3. Any other Transform item falls through to
                // the handling below.
                if (m.getLabel().equals("Transform")) {
                    String s = mi.getLabel();

                    int movemode = 0;
                    if (s.equals("Drag Selection")) {
                        movemode = 1;
                    } else if (s.equals("Rotate in 2D")) {
                        movemode = 2;
                    } else if (s.equals("Rotate in 3D'")) {
                        movemode = 3;
                    }
                    if (movemode != 0) {
                        panel.applyEditMode(false);
                        editor.setMoveMode(movemode, true);
                        return true;
                    }
                }
            }
        }

        if (a != null) {
            return handleAtomItem(a, target);
        }
        // Bond items need a key from menuKeys. recentIndex is reused here to hold the bond's index
        // in the editor.
        if (b != null && g != null) {
            recentIndex = editor.indexOf(b);
            if (target instanceof CheckboxMenuItem) {
                CheckboxMenuItem mi = (CheckboxMenuItem)target;
                int bf = b.getFlags();
                int newType = -1;
                int newEnv = -1;
                // newStyle keeps bit 0x100 of the old flags, except that kot1 and kot6 clear it,
                // and the chosen type replaces the low nine bits. Example: old flags 0x102 with
                // kotup give (0x102 & ~0x1ff) | (9 | 0x100) = 0x109.
                int newStyle = bf & 0x100;
                if (g.equals("kotrng")) {
                    newEnv = 512;
                } else if (g.equals("kotchn")) {
                    newEnv = 1024;
                } else if (g.equals("kot0")) {
                    newType = 0;
                } else if (g.equals("kot1")) {
                    newType = 1;
                    newStyle = 0;
                } else if (g.equals("kot2")) {
                    newType = 2;
                } else if (g.equals("kot3")) {
                    newType = 3;
                } else if (g.equals("kot4")) {
                    newType = 4;
                } else if (g.equals("kot5")) {
                    newType = 5;
                } else if (g.equals("kot6")) {
                    newType = 6;
                    newStyle = 0;
                } else if (g.equals("kot7")) {
                    newType = 7;
                } else if (g.equals("kotup")) {
                    newType = 9;
                } else if (g.equals("kotdn")) {
                    newType = 17;
                } else if (g.equals("kotei")) {
                    newType = 25;
                } else if (g.equals("kotct")) {
                    newType = 98;
                } else if (g.equals("kotctu")) {
                    newType = 130;
                }
                if (newType != -1) {
                    bf = (bf & ~0x1ff) | (newType | newStyle);
                }
                if (g.equals("kotsc")) {
                    if (mi.getState()) {
                        bf |= 0x100;
                    } else {
                        bf &= ~0x100;
                    }
                }
                // Ticking In Ring or In Chain sets that environment. Unticking clears the
                // environment only when it is the one currently set, so unticking In Chain on a
                // bond with env 512 leaves it unchanged.
                if (newEnv != -1) {
                    if (!mi.getState()) {
                        newEnv = (newEnv == (b.getFlags() & 0x600)) ? 0 : -1;
                    }
                    if (newEnv != -1) {
                        bf = (bf & ~0x600) | newEnv;
                    }
                }
                // All changes go to the editor as a single flag word through abEdit 28, and the
                // canvas repaints only when that call returns true.
                if (editor.abEdit(28, recentIndex, bf)) {
                    repaint();
                }
            } else if (target instanceof MenuItem && g != null) {
                // Remove runs edit 11 and then, if the bond is still found, edit 11 with its
                // index. The alignment items send 13 for horizontal or 14 for vertical and refresh
                // the scrollbars.
                if (g.equals("kotrm")) {
                    editor.edit(11);
                    recentIndex = editor.indexOf(b);
                    if (recentIndex >= 0) {
                        editor.edit(11, recentIndex);
                    }
                } else if (g.equals("halignToBond") || g.equals("valignToBond")) {
                    recentIndex = editor.indexOf(b);
                    if (recentIndex >= 0) {
                        int cmd = g.equals("halignToBond") ? 13 : 14;
                        editor.edit(cmd, recentIndex);
                        repaint();
                        panel.setScrollbars();
                    }
                }
            }
            panel.updateControls();
            popupObject = null;
            return true;
        }
        if (o != null) {
            // popupObject is cleared before the object handler runs, so it is cleared even when
            // the item is not recognised.
            popupObject = null;
            return handleObjectItem(o, target);
        }
        if (target instanceof CheckboxMenuItem) {
            CheckboxMenuItem cmi = (CheckboxMenuItem)target;
            String mil = cmi.getLabel();
            Menu pi = (Menu)cmi.getParent();
            String ps = (pi != null) ? pi.getLabel() : null;
            // A checkbox in the Attributes menu whose label starts with Absolute Stereo (CHIRAL)
            // sends its state to the editor as edit 13.
            if (mil.startsWith("Absolute Stereo (CHIRAL)") && ps.startsWith("Attributes")) {
                editor.edit(13, cmi.getState());
                panel.updateControls();
            }
        }
        return false;
    }

    /**
     * Releases the off-screen image and its Graphics if update ever created them.
     */
    protected void finalize() throws Throwable {
        if (bufferImage != null) {
            bufferImage.flush();
            bufferGraphics.dispose();
        }
        super.finalize();
    }

    /**
     * preferredSize returns this same Dimension object, so later changes to pref change the
     * reported size.
     */
    void setPreferredCanvasSize(Dimension pref) {
        preferredSize = pref;
    }

    public Dimension preferredSize() {
        return preferredSize;
    }

    /**
     * setCharge, clearRadical and applyToggle share one pattern: a single editor edit, then a
     * refresh of the overview and controls, with any SecurityException reported through
     * firewallError.
     */
    void setCharge(int value) {
        try {
            editor.edit(21, value);
            panel.updateOverview();
            panel.updateControls();
        }
        catch (SecurityException se) {
            panel.firewallError(se, null);
        }
    }

    void clearRadical() {
        try {
            editor.edit(22, -1);
            panel.updateOverview();
            panel.updateControls();
        }
        catch (SecurityException se) {
            panel.firewallError(se, null);
        }
    }

    void applyToggle(int cmd, boolean state) {
        try {
            editor.edit(cmd, state);
            panel.updateOverview();
            panel.updateControls();
        }
        catch (SecurityException se) {
            panel.firewallError(se, null);
        }
    }

    /**
     * Cleans a clone of the document's main molecule graph with the panel's options for the
     * scheme, then loads the result back with edit 4. The editor's current molecule is therefore
     * replaced only after the clean succeeds. Any other failure is reported as an error in module
     * Clean plus the scheme number, such as Clean2D.
     */
    void cleanStructure(int scheme) {
        try {
            Molecule mol = (Molecule)editor.getDocument().cloneDocument().getMainMoleculeGraph();
            String opts = panel.getCleanOpts(scheme);

            // Before a 2D clean of the whole structure, the view rotation is reset to identity.
            MolEditor editor = getEditor();
            // Scheme 2 with everything or nothing selected counts as the whole structure; with a
            // partial selection the view rotation is kept.
            if (scheme == 2 && (editor.isAllSelected() || !editor.hasSelection())) {
                CTransform3D id = new CTransform3D();
                id.setIdentity();
                editor.getPainter().setRTransform(id);
            }
            mol.clean(scheme, opts);

            // The field is named explicitly here; it refers to the same MolEditor that the local
            // variable got from getEditor.
            this.editor.edit(4, mol);
            panel.updateControls();
        }
        catch (SecurityException se) {
            panel.firewallError(se, null);
        }
        catch (Throwable se) {
            panel.error("Error in module Clean" + scheme + "D", se);
        }
    }

    /**
     * The editor receives this canvas as its callback when it is constructed. Only internalError
     * is handled, shown through panel.error with data as the Throwable, and every call returns
     * null.
     */
    public Object callback(String name, Object data) {
        if (name.equals("internalError")) {
            panel.error("Internal error.", (Throwable)data);
        }
        return null;
    }

    /**
     * Removes items from last to first, so each removal leaves the indices of the remaining items
     * valid.
     */
    private static void clearMenu(Menu am) {
        for (int i = am.countItems() - 1; i >= 0; i--) {
            am.remove(i);
        }
    }
}
