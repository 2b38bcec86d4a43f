package beldetia.marvin.sketch.awt;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Event;
import java.awt.Menu;
import java.awt.MenuItem;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * a button that can show a popup menu for the bond buttons in
 * the sketcher's toolbar.
 * see also: MolButton
 */
public class BondButton extends MenuButton {
    private SketchPanel sketchPanel;
    private Hashtable labelCache = new Hashtable();
    private Hashtable menuItemBonds = new Hashtable();


    /**
     * The popup built here is discarded; getPopupCallback builds a fresh one on every mouse press.
     */
    public BondButton(SketchPanel sketchPanel, BondSM sm) {
        super("", 2, sm);
        this.sketchPanel = sketchPanel;
        buildPopupMenu();
    }


    /**
     * handles the menu events
     * @param evt is an AWT event sent by Java
     * @param arg is preliminary information
     * @return true if the event was recognised
     */
    public boolean action(Event evt, Object arg) {
        Object target = evt.target;
        String s = (String)menuItemBonds.get(target);
        // Targets that are not bond items of the current popup are passed on to the superclass.
        if(s == null) return super.action(evt, arg);
        MoleculeGraph g = MolEditor.getBondMol(s);
        // The new mode takes the first bond of the molecule that MolEditor builds for the item's
        // token.
        BondSM sm = new BondSM(sketchPanel.getEditor(),g.getBond(0));
        setMode(sm);
        sketchPanel.setSketchMode(sm, false, false, false, true);
        repaint();
        return true;
    }


    //--------------------------------------------
    // POPUP MENU CONSTRUCTION
    //--------------------------------------------

    protected CallbackIface getPopupCallback() {
        return buildPopupMenu();
    }


    /**
     * This method builds the popup menu of the bond button from the list of
     * bond types allowed by the editor; "-" entries become separators.
     */
    private CallbackIface buildPopupMenu() {
        CallbackIface popupMenuCB = newCallbackInstance();
        Menu popupMenu = newPopupMenu();
        if(popupMenuCB == null || popupMenu == null) return null;
        popupMenuCB.callback("addPopup", popupMenu );

        // Each token is passed to MolEditor.getBondMol and getBondLabel as it stands. A "-" marks
        // a separator between groups.
        StringTokenizer st = new StringTokenizer("kot123 kot4 - kotup kotdn kotei kotct kotctu - kot5 kot6 kot7 kot0");
        MolPainter molpainter = new MolPainter( new MolPainterCommon(), -0.8470000000000001, 0.385, 3.08, 0.77);
        molpainter.setScale(24.);

        // j counts the entries added, separators included. j2 is the value j had at the last
        // separator. At the start, j2 == j-1, which suppresses a leading separator.
        int j = 0;
        int j2 = -1;
        // The menu is rebuilt on each press, so old items must be dropped. Keys are MenuItem
        // instances, looked up by identity in action.
        menuItemBonds.clear();
        while(st.hasMoreTokens()) {
            String s = st.nextToken();
            if(s.equals("-"))
            {
                // Skip the separator if nothing was added since the last one. This keeps a group
                // with no allowed bonds from leaving two separators in a row.
                if(j2 != j-1) popupMenu.addSeparator();
                j2 = j++;
            } else {
                Molecule mol = MolEditor.getBondMol(s);
                if(sketchPanel.getEditor().isAllowed(mol))
                {
                    String label = MolEditor.getBondLabel(s);
                    MenuItem item = new MenuItem(label);
                    menuItemBonds.put(item, s);
                    popupMenu.add(item);
                    j++;
                }
            }
        }
        return popupMenuCB;
    }
}
