/*
 * Shows one molecule cell of a shared view panel in its own window, or builds a new single-cell
 * view panel for a document on a background thread. The owner sets the frame up through string
 * messages to callback. The view panel, cell index and canvas have to arrive before init, which
 * builds the menu bar from the panel's menu factories and registers this frame on every menu and
 * item. Opening a menu or using an item selects this frame's cell in the panel, so panel actions
 * apply to it. Closing by window, close action or Escape resets the cell's window mode and
 * unregisters the menu bar; the panel is destroyed only when it fills the content pane, as
 * showView arranges.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Frame that displays a single molecule view.
 */
public final class MViewFrame extends JFrame
				implements CallbackIface,
					   ActionListener,
					   WindowListener, 
					   MenuListener, 
					   PropertyChangeListener,
					   KeyListener {
    /**
     * Print and close actions with the platform menu shortcuts for P and W; both report back to
     * actionPerformed.
     */
    private final MAction printAction;
    private final MAction closeAction;

    /**
     * Document received through setSketchDoc, stored as a clone; showView loads it and may clean
     * its primary molecule, so it must be set before a newPanel message.
     */
    private MDocument document;

    private ViewPanel viewPanel;
    /**
     * Cell of viewPanel that this frame shows; menu and item events select it, and closing resets
     * its window mode.
     */
    private int index;
    private ViewCanvas canvas = null;
    private JMenuItem editableItem;
    private MolPanel molPanel = null;
    /**
     * Optional caption from setText; when it is non-null, showView adds a text cell and uses a
     * per-dimension background.
     */
    private String text = null;

    public MViewFrame() {
        addWindowListener(this);

		// whatever window appears on the screen, ESC should close it
		MolPanel.allowKeyListener(this, this);

        printAction = new MAction("print",
				   MolPanel.GRESOURCES.getString("print"),
				   SwingUtil.getMenuShortcut(KeyEvent.VK_P));
        closeAction = new MAction("close",
				   MolPanel.GRESOURCES.getString("close"),
								  SwingUtil.getMenuShortcut(KeyEvent.VK_W));
        printAction.addActionListener(this);
        closeAction.addActionListener(this);
    }

    // CallbackIface
    public Object callback (String msg, Object data) {
		int anim = canvas != null ? canvas.getAnimLength() : 0;
		if (msg.equals("setIndex")) {
			index = ((Integer) data).intValue();
		} else if (msg.equals("setViewPanel")) {
			viewPanel = (ViewPanel) data;
			viewPanel.addPropertyChangeListener(this);
		} else if (msg.equals("setViewCanvas")) {
			canvas = ((ViewCanvas) data);
			// The canvas is switched to window mode 1 here, and windowClosing sets the cell back
			// to mode 0 through the panel.
			canvas.setWinmode(1);
			// Passing null makes layoutContent take the document for the property view from this
			// canvas.
			layoutContent(canvas, null);
		} else if (msg.equals("init")) {
			init();
        } else if (msg.equals("setTitle")) {
            MDocument doc = (MDocument)data;
            Molecule m = (Molecule)doc.getMainMoleculeGraph();
            String title = m == null ? "" : m.getName();
            // An empty molecule name falls back to the name of the current molecule of the
            // document's movie; if that is empty too, the title becomes "MarvinView ".
            if (title.length() == 0) {
                MMoleculeMovie mm = doc.getMoleculeMovie();
                if (mm != null)
                    title = 
                        mm.getCurrentMolecule().getName();
            }
            setTitle((title.length() > 0) ? title : "MarvinView ");
		} else if (msg.equals("startrot")) {
		    // startrot and stoprot only update the panel's animation menu items, using the
		    // animation length of this frame's cell.
		    viewPanel.setAnimMenuItems(true,
						viewPanel.getAnimLength(index));
		} else if (msg.equals("stoprot")) {
			viewPanel.setAnimMenuItems(false, 
					       viewPanel.getAnimLength(index));
		} else if (msg.equals("setMolPanel")) {
			molPanel = (MolPanel)data;
		} else if (msg.equals("setSketchDoc")) {
			document = ((MDocument)data).cloneDocument();
		} else if (msg.equals("setText")) {
			text = (String)data;
		} else if (msg.equals("newPanel")) {
			// args[0] is an Integer passed to showView as the dimension, and args[1] is an
			// optional title that may be null.
			final Object[] args = (Object[])data;
			final int ind = ((Integer)args[0]).intValue();
			final String title = (String)args[1];
			// The hourglass starts before the thread does, and the finally block ends it even when
			// showView throws.
			molPanel.beginHourglass();
			(new Thread() {
				public void run () {
					try {
						showView(ind, title);
					} finally {
						molPanel.endHourglass();
					}
				}
			}).start();
		} else if (msg.equals("setTransform")) {
			double trans = ((Double) data).doubleValue();
		}
	
		return null;
	}

    private void showView(int dim, String title) {
		// Forces a grid of one row and one column, so the new panel shows a single molecule cell.
		final Properties props = molPanel.getProperties();
		props.put("rows", "1");
		props.put("cols", "1");
		props.put("visibleRows", "1");
		props.put("visibleCols", "1");
		if (text != null) {
			props.put("layout",":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1");
			props.put("param",":M:10:10:T:12b");
			// For dimension 2 this reads viewmolbg2d; when that is set it becomes both molbg and
			// background.
			String molbg = props.getProperty("viewmolbg"+dim+"d");
			if (molbg != null) {
				props.put("molbg", molbg);
				props.put("background", molbg);
			}
		} else {
			props.put("layout", ":1:1:M:1:0:1:1:c:b:1:1");
			props.put("param", ":M:10:10");
		}

			
		// The new panel replaces whatever viewPanel referred to before, so later menus and closing
		// work on it.
		viewPanel = new ViewPanel(this, molPanel, dim, props);

		if (text != null) {
			// Text cell 0 gets the caption; this happens only when the text layout was chosen
			// above.
			viewPanel.setT(0, text);
		}

		viewPanel.startstop(false);

		// initialize canvas
		int lastCellIndex = viewPanel.getCellCount()-1;
		// The last cell's canvas is kept for printing in actionPerformed and for sizing in
		// FieldView.
		canvas = viewPanel.getCanvas(lastCellIndex);
                // Passing the document explicitly lets layoutContent show its properties before
                // setMol loads it below.
                layoutContent(viewPanel, document);

		Molecule mol = document.getPrimaryMolecule();
		// If the molecule's dimension differs from the requested one, it is cleaned to that
		// dimension with the panel's clean options for it, under a progress dialog.
		if (dim != mol.getDim()) {
			MDialogProgressMonitor pm = new MDialogProgressMonitor(viewPanel, "Cleaning...");
			mol.clean(dim, molPanel.getCleanOpts(dim), pm);
		}
		viewPanel.callback("setMol", new Object[] {document, 
				new Integer(0), new Boolean(true) });

		// Menus are built only now, once viewPanel exists.
		init();
		if (title != null) {
			setTitle(title);
		} else {
			// Without an explicit title, the title comes from the document, as for a setTitle
			// message.
			callback("setTitle", document);
        }
		setSize(400,400);


		// setLocationRelativeTo is looked up and invoked by reflection; any exception is swallowed
		// and the frame keeps its default location.
		try {
			Class[] param = new Class[1];
			param[0] = Component.class;
			Method m = JDialog.class.
				getMethod("setLocationRelativeTo", param);
			m.invoke(this, new Object[] {molPanel});
		} catch (Exception e) {}

		setVisible(true);
    }

    /**
     * Requires viewPanel to be set, through setViewPanel or showView, because every menu comes
     * from it; each call installs a new menu bar in place of the old one.
     */
    public void init() {

        Object ms = null;
	JMenu menu;
        JMenuBar mbar = new JMenuBar();
        setJMenuBar(mbar);

        // file menu
        menu = MolPanel.createMenuG("file");
	viewPanel.addSaveImageMenu(menu, ms);
	printAction.addItemWithData(menu, 0, ms);
	closeAction.addItemWithData(menu, 0, ms);

        mbar.add(menu);
            
        // edit menu
        menu = MolPanel.createMenuG("edit");
	viewPanel.makeEditMenu(menu, false, ms);
        mbar.add(menu);

        menu = MolPanel.createMenuG("view");

        JMenu transformMenu = viewPanel.createTransformMenu(false);
        menu.add(transformMenu);

        viewPanel.addTransformViewMenuItems(transformMenu, false, ms);

        viewPanel.addAnimationMenu(menu, false, index, ms);
        menu.addSeparator();
        
        viewPanel.addViewSubmenus(menu, false, ms);

        mbar.add(menu);

		// tools menu
		viewPanel.addToolsMenu(mbar, ms);

        // help menu
        menu = viewPanel.addHelpMenu(mbar, false, ms);
        // JMenuBar.setHelpMenu throws an Error in standard Swing; catching it lets the
        // registration loop below still run.
        try {
	    mbar.setHelpMenu(menu);
        } catch (Error e) {
        }

        // Registration runs last so that it covers the items the panel's factories added,
        // including the tools menu, which is added straight to the bar.
        for (int i = 0; i < mbar.getMenuCount(); ++i) {
            registerMenu(mbar.getMenu(i));
        }
	}

	//WindowListener
	public void windowOpened (WindowEvent we) {}
	public void windowClosing (WindowEvent we) {
	    // True only when the panel itself fills the content pane, as showView arranges; a frame
	    // built around a canvas through setViewCanvas leaves the shared panel alive.
	    boolean isLastWindow = (getContentPane().getComponent(0) == viewPanel);
	    viewPanel.setWinmode(0, index);
	    // Detaches the menu bar's items from the shared actions, recursively, before the panel may
	    // be destroyed.
	    MolPanel.removeFromActionsRecursively(getJMenuBar());
	    if (isLastWindow) {
			viewPanel.destroy();
	        viewPanel = null;
	    }
	}

    /**
     * Attaches this frame as menu listener on every menu and submenu, and as action listener on
     * every other item; getItem returns null for separators, which are skipped.
     */
    private void registerMenu(JMenu m) {
        m.addMenuListener(this);
        for (int i = 0; i < m.getItemCount(); ++i) {
            AbstractButton mi = m.getItem(i);
            if (mi != null) {
                if (mi instanceof JMenu) {
                    registerMenu((JMenu)mi);
                 } else {
                         mi.addActionListener(this);
                 }
             }
        }
    }

    public void windowClosed (WindowEvent we) {}
    public void windowIconified (WindowEvent we) {}
    public void windowDeiconified (WindowEvent we) {}
    public void windowActivated (WindowEvent we) {}
    public void windowDeactivated (WindowEvent we) {}

    // MenuListener
	public void menuSelected(MenuEvent e) {
		// Points the shared panel at this frame's cell before any item of the opened menu acts.
		viewPanel.setSelectedCellIndex(index);
	}
    public void menuDeselected(MenuEvent e) {}
    public void menuCanceled(MenuEvent e) {}

    // ActionListener
    public void actionPerformed (ActionEvent e) {
        // Events from menu items only select this frame's cell again; print and close below are
        // handled only for other event sources.
        if (e.getSource() instanceof JMenuItem) {
			viewPanel.setSelectedCellIndex(index);
            return;
        }
        String cmd = e.getActionCommand();
        MDocument doc = canvas.getDocument();
		viewPanel.beginHourglass();

        if (cmd.equals("close")) {
            setVisible(false);
            // The hourglass ends before windowClosing, because windowClosing may destroy viewPanel
            // and set it to null.
            viewPanel.endHourglass();
            windowClosing(null);
            return;
        } else if (cmd.equals("print")) {
            CallbackIface print = null;

			MolPanel mpanel = viewPanel;
			
            try {
				// The print module is loaded by name with the panel passed in; a SecurityException
				// is reported through firewallError and leaves print null, so printing is skipped.
				print = (CallbackIface)MarvinModule.
					load("common.swing.Print", mpanel);
			} catch (SecurityException ex) {
				mpanel.firewallError(ex, null);
            }
            if (print != null) {
                UserSettings us = mpanel.getUserSettings();
                // Atom size, bond width, display options and the main molecule of the canvas's
                // document are all passed before the print message.
                print.callback("setAtomsize",
                                new Double(us.getAtomSize()));
                print.callback("setBondWidth",
                                new Double(mpanel.getBondWidth()));
                print.callback("setDispopts",
                                new Integer(mpanel.getDispopts()));
                print.callback("setMol", doc.getMainMoleculeGraph());
            }
			// The hourglass is ended before the print call, so it is off while printing runs.
			viewPanel.endHourglass();
            if (print != null) {
                print.callback("print", this);
            }
            return;
        }
		viewPanel.endHourglass();
    }

    // PropertyChangeListener interface
    public void propertyChange(PropertyChangeEvent e) {
        String name = e.getPropertyName();
        Object val = e.getNewValue();
        Object src = e.getSource();

        // A non-zero Integer for the editable property enables editableItem and zero disables it;
        // other properties and value types are ignored.
        if (name.equals("editable") && val instanceof Integer && editableItem != null) {
            editableItem.setEnabled(((Integer)val).intValue() != 0);
        }
    }

    // KeyListener interface
    public void keyReleased (KeyEvent ev) {}
    public void keyPressed (KeyEvent ev) {
        // Escape hides the frame and then runs the same cleanup as a window close.
        if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
            setVisible(false);
            windowClosing(null);
        }
    }
    public void keyTyped(KeyEvent e) {}

    /**
     * Prepares content pane by putting the given component in it, followed
     * by a field view if the molecule has properties.
     */
    private void layoutContent(Component c1,MDocument doc) {
        Container pane = getContentPane();
		// Earlier content is removed, so each call replaces the whole layout.
		pane.removeAll();

        GridBagLayout gbl = new GridBagLayout();
        pane.setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        // Row 0 takes all the extra space; the property view below gets zero weights and keeps its
        // own height.
        gbc.weighty = 1.0;

        Component c;
        c = pane.add(c1);
        gbl.setConstraints(c, gbc);

		// With no document given, the canvas's document is used; a missing document or molecule
		// means no property view.
		if (doc == null)
			doc = canvas.getDocument();
        Molecule mol = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
        int propNum = mol != null ? mol.getPropertyCount() : 0; 

        if (propNum != 0) {
            ++ gbc.gridy;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            c = pane.add(new FieldView(mol));
            gbl.setConstraints(c, gbc);
        }
    }

    /**
     * Scrollable, read-only HTML list of a molecule's properties, with one bold key and its value
     * per line.
     */
    public class FieldView extends JScrollPane {
        JEditorPane editorPane;

        public FieldView(Molecule mol) {
            // Example: properties a=1 and b=2 produce <html><b>a:</b> 1\n<br><b>b:</b> 2</html>.
            StringBuffer sbuf = new StringBuffer("<html>");
            int propCount = mol.getPropertyCount();
            for (int i = 0; i < propCount; ++i) {
                if (i != 0) {
                    sbuf.append('\n').append("<br>");
                }
                String key = mol.getPropertyKey(i);
                sbuf.append("<b>");
                sbuf.append(key);
                sbuf.append(":</b> ");
                sbuf.append(mol.getProperty(key));
            }
            sbuf.append("</html>");
            editorPane = new JEditorPane("text/html", sbuf.toString());
            setViewportView(editorPane);
            editorPane.setEditable(false);
        }

        /**
         * Minimum height is the text height capped at half the canvas's preferred height, and
         * width 0 leaves the width to the grid's fill; text 300 with canvas 400 gives 200.
         */
        public Dimension getMinimumSize() {
            Dimension textSize = editorPane.getPreferredSize();
            Dimension canvasSize = canvas.
	        getPreferredSize();
            int h = Math.min(textSize.height, canvasSize.height/2);
            return new Dimension(0, h);
        }

        /**
         * Preferred height is capped at the full canvas height instead, so text 300 with canvas
         * 400 gives 300, and text 500 gives 400.
         */
        public Dimension getPreferredSize() {
            Dimension textSize = editorPane.getPreferredSize();
            Dimension canvasSize = canvas.
	        getPreferredSize();
            int h = Math.min(textSize.height, canvasSize.height);
            return new Dimension(0, h);
        }

		public boolean isDetachable() {return false;}
    }
}
