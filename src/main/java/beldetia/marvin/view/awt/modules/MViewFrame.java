/*
 * A top-level window that shows the molecule at one index of a ViewPanel, configured through
 * string callbacks. setIndex, setViewPanel, setApplet, setMolPanel, setSketchDoc and setText store
 * state. newPanel then builds a private one-cell ViewPanel for the sketch document, while
 * setViewCanvas instead adopts an existing canvas, and init builds the menus from the panel.
 * Close, copy, copy as SMILES and paste are handled here, and every other menu item goes to the
 * panel's menuAction with this frame's document and index.
 */
package beldetia.marvin.view.awt.modules;

import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.awt.ViewCanvas;
import beldetia.marvin.view.awt.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MMoleculeMovie;

import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.util.Properties;

public final class MViewFrame extends Frame implements CallbackIface {
    private   MDocument sketchDoc  = null;
    private   ViewPanel viewPanel  = null;
    private   ViewCanvas viewCanvas = null;
    private   Applet    applet     = null;
    private   MolPanel  molPanel = null;

    /**
     * Position of this frame's molecule in viewPanel. It is used for selection, window mode, frame
     * lookup, paste and menu actions.
     */
    private   int       index = 0;
    private   String    text = null;

    private   MenuItem  copyItem        = null;
    private   MenuItem  copySmilesItem  = null;
    private   MenuItem  pasteItem       = null;
    private   MenuItem  closeItem       = null;
    private   CheckboxMenuItem  rotateItem      = null;

    /**
     * Order matters. "init" calls viewPanel methods, so setViewPanel or newPanel must come first.
     * newPanel also needs molPanel, applet and the sketch document set beforehand, and text if a
     * text cell is wanted.
     */
    public Object
    callback(String cmd, Object what) {
        if (cmd.equals("setIndex")) {
            index = ((Integer)what).intValue();
        } else if (cmd.equals("setViewPanel")) {
            viewPanel = (ViewPanel)what;
        } else if (cmd.equals("setViewCanvas")) {
            // layout the ViewCanvas AND the information TextArea
            layoutWithInfo(viewCanvas = (ViewCanvas)what, null);
        } else if (cmd.equals("init")) {
            buildMenuBar();
        } else if (cmd.equals("setTitle")) {
            // The title falls back from the main molecule's name, to the current molecule of the
            // document's movie, to a fixed string.
            String title;
            MDocument doc = (MDocument)what;
            Molecule mol = (Molecule)doc.getMainMoleculeGraph();
            if (mol != null) {
                title = mol.getName();
            } else {
                title = "";
            }
            if (title.length() == 0) {
                MMoleculeMovie mm = doc.getMoleculeMovie();
                if (mm != null) {
                    title = mm.getCurrentMolecule().getName();
                }
            }
            if (title.length() == 0) {
                title = "MarvinView ";
            }
            setTitle(title);
        } else if (cmd.equals("startrot")) {
            // startrot and stoprot only keep the rotate checkbox in step with the animation state,
            // so init must have created it first.
            rotateItem.setState(true);
        } else if (cmd.equals("stoprot")) {
            rotateItem.setState(false);
        } else if (cmd.equals("setApplet")) {
            applet = (Applet)what;
        } else if (cmd.equals("setMolPanel")) {
            molPanel = (MolPanel)what;
        } else if (cmd.equals("setSketchDoc")) {
            sketchDoc = ((MDocument)what).cloneDocument();
        } else if (cmd.equals("setText")) {
            text = (String)what;
        } else if (cmd.equals("newPanel")) {
            // construct ViewPanel with one canvas and set properties
            int dim = ((Integer)what).intValue();
            viewPanel = new ViewPanel(molPanel, dim);
            Properties props = molPanel.getProperties();
            // A one-by-one grid makes the new panel show only this frame's molecule.
            props.put("rows", "1");
            props.put("cols", "1");
            props.put("visibleRows", "1");
            props.put("visibleCols", "1");
            if (text != null) {
                // With text set, a different layout and param pair is used. The dimension-specific
                // background (e.g. viewmolbg3d when dim is 3), if present, also replaces molbg and
                // background.
                String layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
                String param = ":M:10:10:T:12b";
                props.put("layout", layout);
                props.put("param", param);
                String bg = props.getProperty("viewmolbg" + dim + "d");
                if (bg != null) {
                    props.put("molbg", bg);
                    props.put("background", bg);
                }
            } else {
                props.put("layout", ":1:1:M:1:0:1:1:c:b:1:1");
                props.put("param", ":M:10:10");
            }
            viewPanel.setProperties(props);
            viewPanel.init(applet);
            viewPanel.setDetachable(false);
            if (text != null) {
                // Cell 0's text is set after init, once the panel exists with its layout.
                viewPanel.setT(0, text);
            }
            viewPanel.startstop(false);
            viewCanvas = viewPanel.getCanvas(0);
            viewCanvas.setReqSize(new Dimension(0, 1));

            // layout the ViewCanvas AND the information TextArea
            layoutWithInfo(viewPanel, sketchDoc);

            viewPanel.setClean3dOpts(molPanel.getCleanOpts(3));
            viewPanel.setClean2dOpts(molPanel.getCleanOpts(2));
            // If the sketch's primary molecule has a different dimension from the requested one,
            // it is cleaned to that dimension with molPanel's options for it.
            MoleculeGraph deptr_mol = sketchDoc.getPrimaryMolecule();
            if (dim != deptr_mol.getDim()) {
                deptr_mol.clean(dim, molPanel.getCleanOpts(dim));
            }
            Molecule[] mols = new Molecule[1];
            mols[0] = (Molecule)sketchDoc.getMainMoleculeGraph();
            // Only the main molecule graph is loaded into the new panel.
            viewPanel.molLoaded(mols, 0L);
            viewPanel.startstop(false);
        }
        return null;
    }

    /**
     * Needs viewPanel and index set, since most submenus are filled by the panel and the rotate
     * item is created for this index.
     */
    private void
    buildMenuBar() {
        MenuBar menuBar = new MenuBar();
        Menu menu;
        setMenuBar(menuBar);

        // Menu "File"
        menuBar.add(menu = new Menu("File"));
        menu.add(closeItem = new MenuItem("Close"));

        // Menu "Edit"
        menuBar.add(menu = new Menu("Edit"));
        menu.add(copyItem = new MenuItem("Copy"));
        menu.add(copySmilesItem = new MenuItem("Copy as SMILES"));
        menu.add(pasteItem = new MenuItem("Paste"));
        // Paste is enabled only when the panel allows importing molecules.
        pasteItem.enable(viewPanel.isImportEnabled());

        menu.add(new MenuItem("-"));

        // Cleaning
        viewPanel.addEditCleanMenu(menu);

        menu.add(new MenuItem("-"));

        // Add atoms
        viewPanel.addEditAddOrRemoveMenu(menu, true);
        // remove atoms
        viewPanel.addEditAddOrRemoveMenu(menu, false);

        menu.add(new MenuItem("-"));

        // Bonds/Edit Bonds Menu
        viewPanel.addEditBondsMenu(menu);

        // Bonds/Edit Groups Menu
        Menu bgMenu = null;
        menu.add(bgMenu = new Menu("Groups"));
        viewPanel.makeEditSgroupMenu(bgMenu);

        menu.add(new MenuItem("-"));
        MenuItem concoord = new MenuItem("Structure");
        // Structure is enabled only when getEditable is positive. Like Source and Preferences, it
        // is handled by the panel's menuAction.
        boolean editable = viewPanel.getEditable() > 0;
        concoord.enable(editable);
        menu.add(concoord);
        menu.add(new MenuItem("Source"));

        menu.add(new MenuItem("-"));
        menu.add(new MenuItem("Preferences..."));

        // Specific "View" Menu
        menuBar.add(menu = new Menu("View"));

        // Transform submenu
        Menu transMenu;
        menu.add(transMenu = new Menu("Transform"));
        viewPanel.addTransformViewMenuItems(transMenu);

        rotateItem = viewPanel.addAnimationMenu(menu, index);

        menu.add(new MenuItem("-"));

        viewPanel.addViewSubmenus(menu);

        // Menu "Help"
        menuBar.add(menu = new Menu("Help"));
        MolPanel.makeHelpMenu(menu);
        menuBar.setHelpMenu(menu);
    }

    public boolean
    handleEvent(Event e) {
        // Focus on this window, or any action event, makes this frame's molecule the panel's
        // selected one.
        if ((e.id == Event.GOT_FOCUS)&&(e.target == this)) {
            viewPanel.setSelectedIndex(index);
        } else if (e.id == Event.ACTION_EVENT) {
            viewPanel.setSelectedIndex(index);
        } else if ((e.id == Event.WINDOW_DESTROY)&&(e.target == this)) {
            viewPanel.setWinmode(0, index);
            hide();
            // After the mode is reset, the window is also unregistered if the panel no longer
            // returns a frame for this index.
            if (viewPanel.getFrame(index) == null) {
                viewPanel.unregWindow(this);
            }
            return true;
        }
        return super.handleEvent(e);
    }

    public synchronized boolean
    keyUp(Event e, int key) {
        if (key == Event.ESCAPE) {
            viewPanel.setWinmode(0, index);
            hide();
            return true;
        }
        return false;
    }

    public boolean
    action(Event evt, Object arg) {
        Object target = evt.target;
        // The displayed canvas's document is the one copied or passed to menuAction.
        MDocument doc = viewCanvas.getDocument();
        boolean status = true;
        int origCursorType = getCursorType();
        setCursor(Frame.WAIT_CURSOR);

        if (target == closeItem) {
            viewPanel.setWinmode(0, index);
            hide();
            if (viewPanel.getFrame(index) == null) {
                viewPanel.unregWindow(this);
            }
        } else if (target == copyItem) {
            // Clipboard access can throw SecurityException, which is reported through the panel's
            // firewallError instead of propagating.
            try {
            viewPanel.setMClipboardMol(doc, "mol");
            } catch (SecurityException e) {
            viewPanel.firewallError(e, null);
            }
        } else if (target == copySmilesItem) {
            try {
            viewPanel.setMClipboardMol(doc, "smiles");
            } catch (SecurityException e) {
            viewPanel.firewallError(e, null);
            }
        } else if (target == pasteItem) {
            // A null clipboard string leaves the molecule unchanged.
            String clipboardmol = MolPanel.getMClipboardString();
            if (clipboardmol != null) {
                viewPanel.setM(index, clipboardmol, null);
            }
        } else {
            viewPanel.menuAction(doc, target, index);
        }

        setCursor(origCursorType);
        return status;
    }

    /**
     * Puts the main component in a top cell that takes all extra space. If the molecule has
     * properties, a TextArea below it that does not stretch lists them as "key: value", one per
     * line. A null document falls back to the canvas's, so viewCanvas must already be set, as both
     * callers do.
     */
    private void
    layoutWithInfo(Component main, MDocument doc) {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        setLayout(gridbag);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gridbag.setConstraints(add(main), gbc);

        if (doc == null) {
            doc = viewCanvas.getDocument();
        }

        // A missing document or main molecule gives zero properties, and then no TextArea is
        // added.
        Molecule mol = ((doc != null) ? (Molecule)doc.getMainMoleculeGraph() : null);

        int propCount = ((mol != null) ? mol.getPropertyCount() : 0);
        if (propCount != 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < propCount; ++i) {
                if (i != 0) {
                    sb.append("\n");
                }
                String key = mol.getPropertyKey(i);
                sb.append(key);
                sb.append(": ");
                sb.append(mol.getProperty(key));
            }
            gbc.gridy++;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gridbag.setConstraints(add(new TextArea(sb.toString())), gbc);
        }
    }
}
