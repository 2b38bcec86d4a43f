/*
 * Opens and manages sketch panels for the molecules of a view panel, with one panel per molecule
 * index that is created on the first request and reused afterwards. modfunc acts on the type of
 * its argument. A ViewPanel must come first, to size the panel array. An Integer loads a copy of
 * that molecule into its sketch panel, a Boolean starts or stops every panel created so far, and
 * "destroy" exits them.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

/**
 * Sketches the molecule.
 */
public class MViewSketch extends MarvinModule {
	private ViewPanel viewPanel = null;
	private SketchPanel[] panels = null;

	public MViewSketch() {}
	
    /**
     * MarvinModule modfunc implementation
	 * @param data - Boolean - startstop of the panels
	                 Integer - index of the molecule to sketch
	                 String - "destroy" closes the panels
	                 ViewPanel - initialize
     */
	public Object modfunc (Object data) {
		if (data instanceof ViewPanel) {
			viewPanel = (ViewPanel)data;
			// One slot per molecule of the panel; a slot stays null until that index is first
			// sketched.
			panels = new SketchPanel[viewPanel.getMolCount()];
		} else if (data instanceof Integer) {
			int index = ((Integer)data).intValue();
			// An animated molecule is stopped first; index 2, for example, sends "-3" to animate.
			if (viewPanel.isAnimated(index))
				viewPanel.animate(String.valueOf(-index-1));
			viewPanel.setWinmode(0, index);
			SketchPanel panel;
			synchronized(panels) {
				panel = panels[index];
				// A panel is built, given the view's properties and a frame of its own, and
				// initialised only on the first request for that index.
				if (panel == null) {
					panel = new SketchPanel(viewPanel, 
								 2,
								 index, null, null);
					panels[index] = panel;
					panel.setProperties(viewPanel.getProperties());
					panel.makeMyFrame();
					panel.init();
				}
				MDocument doc = viewPanel.getDocument(index);
				MDocument cloneDoc = null;
				// The sketch receives a clone of the view's document, or null when the cell has
				// none, and its undo history is cleared after loading.
				if (doc != null) {
					cloneDoc = doc.cloneDocument();
				}
				panel.molLoaded(cloneDoc != null ? cloneDoc.getPrimaryMolecules() : null, 0L);
				panel.clearHistory();
				panel.updateControls();
				panel.setCleanDim(viewPanel.getCleanDim());
				panel.setScrollbars();
				panel.startstop(false);
			}
		} else if (data instanceof Boolean) {
			boolean stop = ((Boolean)data).booleanValue();
			synchronized(panels) {
				// Only panels that have already been created are started or stopped.
				for (int i = 0; i < panels.length; ++i) {
					if (panels[i] != null) {
						panels[i].startstop(stop);
					}
				}
			}
		} else if (data.equals("destroy")) {
			synchronized(panels) {
				for (int i = 0; i < panels.length; ++i) {
					if (panels[i] != null) {
						panels[i].exit();
					}
				}
				// After destroy the array is dropped, so none of these panels is reused.
				panels = null;
			}
		}
		return null;
    }

}
