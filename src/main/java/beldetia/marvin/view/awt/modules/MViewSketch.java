/*
 * Opens a sketch editor per molecule of a ViewPanel. The panel must arrive first; it sizes an
 * array with one lazily created SketchPanel slot per molecule. An Integer opens or reuses the
 * editor for that index and loads it from cloneDocument of the molecule's document. A Boolean is
 * forwarded to every existing editor's startstop, and "destroy" unregisters their windows and
 * drops the array.
 */
package beldetia.marvin.view.awt.modules;

import beldetia.marvin.sketch.awt.SketchPanel;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.awt.ViewPanel;
import beldetia.struc.MDocument;

public class MViewSketch extends MarvinModule {
    private ViewPanel   viewPanel = null;
    private SketchPanel[] sketchPanels = null;

    /**
     * Provides services for the MViewSketch module.
     *
     * @param info accepts ViewPanel (initializes the sketchPanels array);
     *        Integer (opens a SketchPanel with the Integer indexed molecule);
     *        Boolean (starts or stops the sketch panels);
     *        "destroy" (destroys component defined in the module)
     * @return currently nothing
     */
    public Object
    modfunc(Object info) {
        if (info instanceof ViewPanel) {
            viewPanel = (ViewPanel)info;
            sketchPanels = new SketchPanel[viewPanel.getMolCount()];
        } else if (info instanceof Integer) {
            int i = ((Integer)info).intValue();
            // stop the animation of this molecule, if animated
            if (viewPanel.isAnimated(i)) {
                // The animator's off encoding is -i-1, so molecule 2 sends "-3".
                viewPanel.animate(String.valueOf(-i-1));
            }
            // The view's window mode for this molecule is reset to 0, as closing a view frame
            // does.
            viewPanel.setWinmode(0, i);
            // Locking the module keeps creation and use of editors apart from the start/stop and
            // destroy loops.
            synchronized (this) {
                SketchPanel sp = sketchPanels[i];
                if (sp == null) {
                    sp = new SketchPanel(viewPanel, 2, i);
                    sketchPanels[i] = sp;
                    sp.setProperties(viewPanel.getProperties());
                    sp.init(viewPanel.getApplet());
                    sp.makeMyFrame();
                    sp.init(null);
                }
                MDocument myDoc = viewPanel.getDocument(i);
                if (myDoc != null) {
                    myDoc = myDoc.cloneDocument();
                }
                // A molecule with no document is loaded as null. History is then cleared and the
                // view panel's clean, background and control settings are copied in on every open,
                // not only the first.
                sp.molLoaded(myDoc != null ? myDoc.getPrimaryMolecules() : null, 0L);
                sp.clearHistory();
                sp.updateControls();
                sp.setCleanDim(viewPanel.getCleanDim());
                sp.setClean2dOpts(viewPanel.getClean2dOpts());
                sp.setClean3dOpts(viewPanel.getClean3dOpts());
                sp.setMolbg(viewPanel.getMolbg());
                sp.setScrollbars();
                sp.startstop(false);
            }
        } else if (info instanceof Boolean) {
            // The flag is passed unchanged to every editor that has been created. Slots never
            // opened stay null and are skipped.
            boolean stop = ((Boolean)info).booleanValue();
            synchronized (this) {
                for (int i = 0; i < sketchPanels.length; ++i) {
                    if (sketchPanels[i] != null) {
                        sketchPanels[i].startstop(stop);
                    }
                }
            }
        } else if (info.equals("destroy")) {
            synchronized (this) {
                for (int i = 0; i < sketchPanels.length; ++i) {
                    if (sketchPanels[i] != null) {
                        sketchPanels[i].unregWindows();
                    }
                }
                // After this, an Integer or Boolean message fails until a new ViewPanel message
                // recreates the array.
                sketchPanels = null;
            }
        }
        return null;
    }
}
