/*
 * Applet that hosts a sketch editor panel and exposes its molecule, atom, property and scale
 * operations to page scripts. setMol and setPiece do not load on the caller's thread: enqueue
 * appends a command name and parameter pair to a shared Vector and wakes the loader thread started
 * in start(), which drains the pairs in processQueue. The queue and loaderThread are guarded by
 * the applet's monitor, and stop() clears loaderThread and notifies so run() drains once more and
 * exits. init() must run before start(), which uses the panel it creates.
 */
import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.sketch.awt.SketchPanel;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.applet.Applet;
import java.awt.Event;
import java.awt.GridLayout;
import java.net.URL;
import java.util.Vector;

public class MSketch extends Applet implements Runnable {

	private SketchPanel sketchPanel;
	private Vector queue = null;
	private Thread loaderThread = null;

	public void init() {
		setLayout(new GridLayout(1, 1));

		URL url = getCodeBase();
		// Locks on the Environment class object, loaded once and cached in environmentClass, so
		// only the first applet in the VM to get here sets the base URL to its code base; later
		// instances keep the existing value.
		synchronized (environmentClass == null ? (environmentClass = loadClass("beldetia.marvin.util.Environment")) : environmentClass) {
			if (Environment.getBaseUrl() == null) {
				Environment.setBaseUrl(url);
			}
		}


		add(sketchPanel = new SketchPanel());
		sketchPanel.init(this);
	}

	public void start() {
		sketchPanel.init(null);
		this.validate();
		sketchPanel.startstop(false);
		sketchPanel.setScrollbars();

		// Each start creates a new thread, and run loops only while loaderThread still refers to
		// it, so a stop/start pair retires the old thread after its final drain.
		loaderThread = new Thread(this, "Ns6JsACE-Workaround");
		loaderThread.start();
	}

	/**
	 * The first drain handles commands queued before the thread started, wait() releases the
	 * monitor so enqueue can add work and notify, and the drain after the loop handles commands
	 * queued just before stop.
	 */
	public synchronized void run() {
		processQueue();

		while (loaderThread == Thread.currentThread()) {
			processQueue();
			try {
				// A wakeup for any reason simply drains again and rechecks loaderThread.
				wait();
			} catch (InterruptedException e) {
				// nothing to do
			}
		}

		processQueue();
	}

	private synchronized void processQueue() {
		if (queue == null) {
			queue = new Vector();
		}

		// Entries come in pairs, so each command removes index 0 twice; after setMol("x", null)
		// the queue holds "setMolFromString" then {"x", null}. Pairs with an unmatched command
		// name are dropped.
		while (queue.size() != 0) {
			String cmd = (String)queue.elementAt(0);
			Object param = queue.elementAt(1);
			queue.removeElementAt(0);
			queue.removeElementAt(0);

			if (cmd.equals("setMolFromString")) {
				String[] ms = (String[])param;
				sketchPanel.setMol(ms[0], ms[1]);
			} else if (cmd.equals("setMolFromMol")) {
				Molecule[] ms = new Molecule[1];
				ms[0] = (Molecule)param;
				sketchPanel.molLoaded(ms, 0L);
			} else if (cmd.equals("setPiece")) {
				sketchPanel.startLoader((String)param, null, 131072L, false);
			}
		}
	}

	public void stop() {
		sketchPanel.startstop(true);
		synchronized (this) {
			// Nulling loaderThread makes the run loop condition false, and notifyAll wakes the
			// thread from wait so it can exit.
			loaderThread = null;
			this.notifyAll();
		}
	}

	public void destroy() {
		sketchPanel.destroy();
		if (MolPanel.NETSCAPE_CLOSE_FREEZE_BUG) {
			// workaround for the browser freezing on close
			try {
				Thread.sleep(2000);

			} catch (InterruptedException ie) {
				// nothing to do.
			}
		}
	}

	public String getAppletInfo() {
		return sketchPanel.getAppletInfo();
	}

	/* Interfaces for JavaScript */

	public boolean isEmpty() {
		Molecule mol = sketchPanel.getEditor().getMol();
		MDocument doc = mol.getDocument();
		// Empty only when both the editor molecule and its document, if it has one, are empty.
		return mol.isEmpty() && (doc == null || doc.isEmpty());
	}

	public String getMol(String formatName) {
		String result = null;
		sketchPanel.beginHourglass();
		try {
			// Returns null on failure: SecurityException goes to firewallError, anything else is
			// printed, and the hourglass ends in finally either way.
			result = sketchPanel.getEditor().getMol().toFormat(formatName);
		} catch (SecurityException se) {
			sketchPanel.firewallError(se, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			sketchPanel.endHourglass();
		}
		return result;
	}

	public String getSelectedMol(String formatName) {
		String result = null;
		sketchPanel.beginHourglass();
		try {
			SelectionMolecule mol = sketchPanel.getEditor().getSelectionMolecule();
			// The selection is fused into a new instance made from the editor molecule, and that
			// instance is what gets exported.
			Molecule newMol = (Molecule)sketchPanel.getEditor().getMol().newInstance();
			newMol.fuse(mol);
			result = newMol.toFormat(formatName);
		} catch (SecurityException se) {
			sketchPanel.firewallError(se, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			sketchPanel.endHourglass();
		}
		return result;
	}

	public String getMolProperty(String key) {
		return sketchPanel.getEditor().getMol().getProperty(key);
	}

	public void setMolProperty(String key, String value) {
		sketchPanel.getEditor().getMol().setProperty(key, value);
	}

	public int getMolPropertyCount() {
		return sketchPanel.getEditor().getMol().getPropertyCount();
	}

	public String getMolPropertyKey(int index) {
		return sketchPanel.getEditor().getMol().getPropertyKey(index);
	}

	public int getAtomCount() {
		return sketchPanel.getEditor().getMol().getAtomCount();
	}

	public boolean isAtomSelected(int atomId) {
		return sketchPanel.getEditor().getMol().getAtom(atomId).isSelected();
	}

	public void setAtomAlias(int atomId, String alias) {
		sketchPanel.getEditor().getMol().getAtom(atomId).setAliasstr(alias);
		sketchPanel.repaint();
	}

	public String getAtomAlias(int atomId) {
		return sketchPanel.getEditor().getMol().getAtom(atomId).getAliasstr();
	}

	public void setAtomExtraLabel(int atomId, String extraLabel) {
		sketchPanel.getEditor().getMol().getAtom(atomId).setExtraLabel(extraLabel);
		sketchPanel.repaint();
	}

	public String getAtomExtraLabel(int atomId) {
		return sketchPanel.getEditor().getMol().getAtom(atomId).getExtraLabel();
	}

	public double getMolMass() {
		return sketchPanel.getEditor().getMol().getMass();
	}

	public double getMolExactMass() {
		return sketchPanel.getEditor().getMol().getExactMass();
	}

	public String getMolFormula() {
		return sketchPanel.getEditor().getMol().getFormula();
	}

	public void setAutoScale(boolean autoscale) {
		sketchPanel.setAutoScale(autoscale);
	}

	public boolean getAutoScale() {
		return sketchPanel.getAutoScale();
	}

	public void setMol(String mol) {
		setMol(mol, null);
	}

	public void setMol(String mol, String formatName) {
		enqueue("setMolFromString", new String[] { mol, formatName });
	}

	public String getPiece(String formatName) {
		String result = null;
		sketchPanel.beginHourglass();
		try {
			// Only SecurityException is caught here; other exceptions reach the caller after
			// endHourglass runs.
			result = sketchPanel.getEditor().getPiece().toFormat(formatName);
		} catch (SecurityException se) {
			sketchPanel.firewallError(se, null);
		} finally {
			sketchPanel.endHourglass();
		}
		return result;
	}

	public void setPiece(String piece) {
		enqueue("setPiece", piece);
	}

	public synchronized double getScale() {
		return sketchPanel.getScale();
	}

	public synchronized void setScale(double scale) {
		sketchPanel.setScale(scale);
	}

	public boolean mouseUp(Event e, int x, int y) {
		if (!(e.target instanceof MolButton))
			return false;

		MolButton button = (MolButton)e.target;
		// Only the panel's own button switches window mode, using its pressed state; other
		// MolButtons are still consumed by returning true.
		if (button != null && button == sketchPanel.getMButton()) {
			sketchPanel.setWinmode(button.isPressed());
			button.mouseExit(null, 0, 0);
		}
		return true;
	}

	/* Private functions */

	private synchronized void enqueue(String cmd, Object param) {
		if (queue == null) {
			queue = new Vector();
		}
		queue.addElement(cmd);
		queue.addElement(param);

		// With no loader thread, commands wait in the queue until start() launches one, whose
		// first drain runs them.
		if (loaderThread != null) {
			this.notifyAll();
		}
	}

	public void setVisible(boolean status) {
		show(status);
	}

	// loads a class by name, failing with NoClassDefFoundError if it is missing
	static Class environmentClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
