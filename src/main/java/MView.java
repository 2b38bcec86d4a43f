import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.awt.ViewPanel;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.applet.Applet;
import java.awt.Color;
import java.awt.GridLayout;
import java.net.URL;
import java.util.Vector;

/** Applet wrapper for a ViewPanel.
 * <P>
 * Reads the <em>animate</em> and <em>debug</em> applet parameters.
 */

public class MView extends Applet implements Runnable {

	/** The panel containing the view widget */
	private ViewPanel viewPanel;

	private String animation = null;

	private Vector queue = null;
	private Thread loaderThread = null;

	private int debugLevel = 0;

	public void init() {

		setLayout(new GridLayout(1, 1));

		URL url = getCodeBase();
		// The null check and the call after it run under one lock on the Environment class object,
		// which every applet instance locking on it shares, so only one caller at a time passes
		// the check.
		synchronized (environmentClass == null ? (environmentClass = loadClass("beldetia.marvin.util.Environment")) : environmentClass) {
			if (Environment.getBaseUrl() == null) {
				Environment.setBaseUrl(url);
			}
		}

		add(viewPanel = new ViewPanel());

		viewPanel.init(this);

		animation = EncodingUtil.decodeJavascriptEscaped(getParameter("animate"));
		
		String dtmp = getParameter("debug");
		// A missing or non-numeric "debug" parameter leaves debugLevel at 0. Any value above 0
		// traces the loader thread and setM on standard error.
		try { debugLevel = Integer.parseInt(EncodingUtil.decodeJavascriptEscaped(dtmp)); }
		catch (Exception ex) {}
	}

	public void start() {
		viewPanel.init(null);

		loaderThread = new Thread(this, "Ns6JsACE-Workaround");
		loaderThread.start();

		viewPanel.startstop(false);
		// On the first start this holds the "animate" parameter, and later the name saved by
		// stop(). A null value starts nothing.
		if (animation != null) viewPanel.animate(animation);
	}

	/**
	 * This method holds the monitor except inside wait(), so setM and animate block while a batch
	 * is loaded. The first call also creates the queue if nothing was queued yet.
	 */
	public synchronized void run() {
		processQueue();

		// stop() clears loaderThread, so this thread exits even when start() has already made a
		// newer one. An interrupt only leads to another drain and wait.
		while (loaderThread == Thread.currentThread()) {
			if (debugLevel > 0) System.err.println("MView.run(): loader thread is running");
			processQueue();
			if (debugLevel > 0) System.err.println("MView.run(): loader thread is waiting");
			try {
				wait();
			} catch (InterruptedException e) {
				// nothing to do
			}
		}

		// Drains commands queued between the last wake-up and stop().
		processQueue();
	}

	private synchronized void processQueue() {
		if (queue == null) {
			queue = new Vector();
		}

		// Records vary in length. "animate" takes one argument, while "setMFromString" and
		// "setMFromMol" take two. The name is removed first and each branch removes its own
		// arguments, so a name with no branch here leaves its arguments at the head, where they
		// are read as the next name.
		while (queue.size() != 0) {

			String cmd = (String)queue.elementAt(0);
			queue.removeElementAt(0);

			if (cmd.equals("animate")) {
				String s = (String)queue.elementAt(0);
				queue.removeElementAt(0);
				animation = s;
				viewPanel.animate(s);
			} else if (cmd.equals("setMFromString")) {
				int si = ((Integer)queue.elementAt(0)).intValue();
				String [] ms = (String[])queue.elementAt(1);
				queue.removeElementAt(0);
				queue.removeElementAt(0);
				viewPanel.setM(si, ms[0], ms[1]);
			} else if (cmd.equals("setMFromMol")) {
				int si = ((Integer)queue.elementAt(0)).intValue();
				Molecule m = (Molecule)queue.elementAt(1);
				queue.removeElementAt(0);
				queue.removeElementAt(0);
				Molecule [] mols = new Molecule[1];
				mols[0] = m;
				viewPanel.molLoaded(mols, si);
			}
		}
	}

	public void stop() {
		// stop the animation while the applet is stopped;
		// the animation name is kept for the next start
		if ((animation = viewPanel.getAnimated()) != null) viewPanel.animate("off");
		viewPanel.startstop(true);
		synchronized (this) {
			loaderThread = null;
			this.notifyAll();
		}
	}

	public void destroy() {
		viewPanel.unregWindows();
		if (MolPanel.NETSCAPE_CLOSE_FREEZE_BUG) {
			// workaround for the browser freezing on close
			try {
				// Blocks destroy() for two seconds before it returns.
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				// nothing to do.
			}
		}
	}

	public String getAppletInfo() {
		return viewPanel.getAppletInfo();
	}

	/* Interfaces for JavaScript */

	/**
	 * Queues an animation request for the loader thread.
	 * Use 'off' to disable animation.
	 *
	 * @param name the name of an animation
	 */

	public synchronized void animate(String name) {
		// Queues a two-element record, the command name and the animation name. Notifies only when
		// a loader thread exists.
		if (queue == null) { queue = new Vector(); }
		queue.addElement("animate");
		queue.addElement(name);

		if (loaderThread != null) {
			this.notifyAll();
		}
	}

	/** Returns true if the specified panel cell does not contain any molecule. */
	public boolean isEmpty (int index) {
		MDocument mdoc = viewPanel.getDocument(index);
		return mdoc == null || mdoc.isEmpty();
	}

	/**
	 * Returns null when the cell has no molecule as well as on any failure. The hourglass is ended
	 * in every case.
	 */
	public String getM(int si, String formatName) {
		String result = null;
		viewPanel.beginHourglass();
		try {
			MDocument mdoc = viewPanel.getDocument(si);
			MoleculeGraph mol = (mdoc != null ? mdoc.getMainMoleculeGraph() : null);
			if (mol != null) {
				result = ((Molecule)mol).toFormat(formatName);
			}
		} catch (SecurityException se) {
			viewPanel.firewallError(se, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			viewPanel.endHourglass();
		}
		return result;
	}

	public String getMProperty(int si, String key) {
		MDocument mdoc = viewPanel.getDocument(si);
		MoleculeGraph mol = (mdoc != null ? mdoc.getMainMoleculeGraph() : null);
		String result = mol != null ? ((Molecule)mol).getProperty(key) : null;
		return result;
	}

	public void setMProperty(int si, String key, String value) {
		Molecule mol = getOrCreateMolecule("setMProperty", si);
		if (mol != null) mol.setProperty(key, value);
	}

	public int getMPropertyCount(int si) {
		MDocument mdoc = viewPanel.getDocument(si);
		MoleculeGraph mol = (mdoc != null ? mdoc.getMainMoleculeGraph() : null);
		return mol != null ? ((Molecule)mol).getPropertyCount() : 0;
	}

	public String getMPropertyKey(int si, int index) {
		MDocument mdoc = viewPanel.getDocument(si);
		MoleculeGraph mol = (mdoc != null ? mdoc.getMainMoleculeGraph() : null);
		return mol != null ? ((Molecule)mol).getPropertyKey(index) : null;
	}

	public void setAtomAlias(int si, int atomid, String alias) {
		Molecule mol = getOrCreateMolecule("setAtomAlias", si);
		if (mol != null) {
			MolAtom matom = getAtomAt("setAtomAlias", mol, atomid);
			if (matom != null) {
				matom.setAliasstr(alias);
				// Repaints only after an atom was changed. A bad index just prints a message.
				viewPanel.repaint();
			}
		}
	}

	public String getAtomAlias(int si, int atomid) {
		MDocument mdoc = viewPanel.getDocument(si);
		MoleculeGraph mol = (mdoc != null ? (MoleculeGraph)mdoc.getPrimaryMolecule() : null);
		if (mol != null) {
			MolAtom matom = getAtomAt("getAtomAlias", ((Molecule)mol), atomid);
			return matom != null ? matom.getAliasstr() : null;
		} else {
			return null;
		}
	}

	public void setAtomExtraLabel(int si, int atomid, String extraLabel) {
		Molecule mol = getOrCreateMolecule("setAtomExtraLabel", si);
		if (mol != null) {
			MolAtom matom = getAtomAt("setAtomExtraLabel", mol, atomid);
			if (matom != null) {
				matom.setExtraLabel(extraLabel);
				viewPanel.repaint();
			}
		}
	}

	public String getAtomExtraLabel(int si, int atomid) {
		MDocument mdoc = viewPanel.getDocument(si);
		MoleculeGraph mol = (mdoc != null ? (MoleculeGraph)mdoc.getPrimaryMolecule() : null);
		if (mol != null) {
			MolAtom matom = getAtomAt("getAtomExtraLabel", ((Molecule)mol), atomid);
			return matom != null ? matom.getExtraLabel() : null;
		} else {
			return null;
		}
	}

	public double getMolMass(int si) {
		MDocument mdoc = viewPanel.getDocument(si);
		MoleculeGraph mol = (mdoc != null ? (Molecule)mdoc.getMainMoleculeGraph() : null);
		return mol != null ? mol.getMass() : 0.0;
	}

	public double getMolExactMass(int si) {
		MDocument mdoc = viewPanel.getDocument(si);
		MoleculeGraph mol = (mdoc != null ? (Molecule)mdoc.getMainMoleculeGraph() : null);
		return mol != null ? mol.getExactMass() : 0.0;
	}

	public String getMolFormula(int si) {
		MDocument mdoc = viewPanel.getDocument(si);
		MoleculeGraph mol = (mdoc != null ? (Molecule)mdoc.getMainMoleculeGraph() : null);
		// An absent molecule gives "" here but 0.0 from the mass getters.
		return mol != null ? mol.getFormula() : "";
	}

	/**
	 * Add a molecule to a new cell.
	 *
	 * @param mol molecule string to display
	 *
	 * @see #setMol(String)
	 */
	public void addMol(String mol) {
		addMol(mol, null);
	}

	/**
	 * Add a molecule to a new cell.
	 *
	 * @param mol molecule string to display
	 * @param formatName format of the molecule string, may be null
	 *
	 * @see #setMol(String,String)
	 */
	public void addMol(String mol, String formatName) {
		// The index travels in the queued record to viewPanel.setM, which gets -2 from here and -1
		// from setMol.
		setM(-2, mol, formatName);
	}

	/**
	 * Load a molecule into the current cell.
	 *
	 * @param mol molecule string to display
	 *
	 * @see #addMol(String)
	 */
	public void setMol(String mol) {
		setMol(mol, null);
	}

	/**
	 * Load a molecule into the current cell.
	 *
	 * @param mol molecule string to display
	 * @param formatName format of the molecule string, may be null
	 *
	 * @see #addMol(String,String)
	 */
	public void setMol(String mol, String formatName) {
		setM(-1, mol, formatName);
	}

	/** see setMol(String mol) */
	public void setM(int si, String mol) {
		setM(si, mol, null);
	}

	/** see setMol(String mol, String formatName) */
	public synchronized void setM(int si, String mol, String formatName) {
		if (mol == null || mol.equals("") || mol.equals(" ")) {
			// load an empty molecule instead
			mol = "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n";
		}

		if (queue == null) { queue = new Vector(); }
		queue.addElement("setMFromString");
		queue.addElement(new Integer(si));
		queue.addElement(new String[] { mol, formatName } );

		if (debugLevel > 0) System.err.println("MView.setM(" + si + ", ...): notifying loader thread");

		// Without a loader thread the record stays queued until a thread made by the next start()
		// drains it.
		if (loaderThread != null) {
			this.notifyAll();
		}
	}

	public String getL(int si) {
		return viewPanel.getL(si);
	}

	public void setL(int si, String text) {
		viewPanel.setL(si, text);
		this.validate();	// must revalidate in applet
	}

	public boolean getC(int si) {
		return viewPanel.getC(si);
	}

	public void setC(int si, boolean on) {
		viewPanel.setC(si, on);
	}

	/**
	 * Set an action for cell B.
	 *
	 * @param si cell index
	 * @param action the action string
	 *
	 * @see #setActionC(int,boolean,String)
	 */
	public void setActionB(int si, String action) {
		viewPanel.setActionB(si, action);
	}

	/**
	 * Set an action for cell C; the index and the check box state are
	 * packed into one value.
	 *
	 * @param si cell index
	 * @param on C check box state
	 * @param action the action string
	 *
	 * @see #setActionB(int,String)
	 */
	public void setActionC(int si, boolean on, String action) {
		// The low bit holds the check box state and the index is shifted above it, so si 3 gives 7
		// when on and 6 when off.
		viewPanel.setActionC((si << 1) | (on ? 1 : 0), action);
	}

	public String getT(int si) {
		return viewPanel.getT(si);
	}

	public void setT(int si, String text) {
		viewPanel.setT(si, text);
	}

	public int getCellCount() {
		return viewPanel.getCellCount();
	}

	/** Returns the index of the selected panel cell. */
	public int getSelectedIndex() {
		return viewPanel.getSelectedIndex();
	}

	/**
	 * Set the current panel cell.
	 *
	 * @param si selected index
	 */
	public void setSelectedIndex(int si) {
		viewPanel.setSelectedIndex(si);
	}

	public int getAtomCount(int si) {
		try {
			// Any exception, including one from a bad cell index, gives 0, the same as an empty
			// cell.
			MDocument mdoc = viewPanel.getDocument(si);
			CGraph mol = (mdoc != null ? mdoc.getPrimaryMolecule() : null);
			int count = (mol != null ? mol.getNodeCount() : 0);
			return count;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Select / deselect all atoms in the document.
	 *  @param si index pointing to a panel cell
	 *  @param selected true / false
	 */
	public boolean selectAllAtoms(int si, boolean selected) {
		// Both failures return false. An IllegalArgumentException prints a one-line message and
		// anything else prints a stack trace.
		try {
			viewPanel.selectAllAtoms(si, selected);
			return true;
		} catch (IllegalArgumentException iae) {
			System.err.println("cannot selectAllAtoms: " + iae.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** Select / deselect the specified atom.
	 *  @param si index pointing to a panel cell
	 *  @param ai index of the atom to be selected/deselected
	 *  @param selected true / false
	 */
	public boolean selectAtom(int si, int ai, boolean selected) {
		try {
			viewPanel.selectAtom(si, ai, selected);
			return true;
		} catch (IllegalArgumentException iae) {
			System.err.println("cannot selectAtom: " + iae.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isSelected(int si, int atomid) {
		MDocument mdoc = viewPanel.getDocument(si);
		MoleculeGraph mol = (mdoc != null ? (MoleculeGraph)mdoc.getPrimaryMolecule() : null);
		if (mol != null) {
			MolAtom matom = getAtomAt("isSelected", (Molecule)mol, atomid);
			// An out-of-range atom index counts as not selected.
			return matom != null && matom.isSelected();
		} else {
			return false;
		}
	}

	public boolean isAtomSetVisible(int si) {
		return viewPanel.isAtomSetVisible(si);
	}

	public void setAtomSetVisible(int si, boolean visible) {
		viewPanel.setAtomSetVisible(si, visible);
	}

	public void setAtomSetColor(int si, int color) {
		// The int is read as 0xRRGGBB with full opacity, so 0xFF0000 is red. Bits above the lowest
		// 24 are ignored.
		viewPanel.setAtomSetColor(si, new Color(color));
	}

	public boolean setAtomSetSeq(int si, int seqId, int start) {
		try {
			viewPanel.setAtomSetSeq(si, seqId, start);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void setBondSetColor(int si, int color) {
		viewPanel.setBondSetColor(si, new Color(color));
	}

	public boolean setBondSetSeq(int si, int seqId, int start, int step) {
		try {
			viewPanel.setBondSetSeq(si, seqId, start, step);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public boolean setBondSetSeqAll(int seqId, int start) {
		try {
			viewPanel.setBondSetSeqAll(seqId, start);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/* Older names of the atom set methods */

	/** Same as isAtomSetVisible */
	public boolean isSetVisible(int si) {
		return isAtomSetVisible(si);
	}

	/** Same as setAtomSetVisible */
	public void setSetVisible(int si, boolean visible) {
		setAtomSetVisible(si, visible);
	}

	/** Same as setAtomSetColor */
	public void setSetColor(int si, int color) {
		setAtomSetColor(si, color);
	}

	/** Same as setAtomSetSeq */
	public boolean setSetSeq(int si, int seqId, int start) {
		return setAtomSetSeq(si, seqId, start);
	}

	/**
	 * Returns the scale factor in the specified cell.
	 */
	public double getTabScale(int si) {
		return viewPanel.getTabScale(si);
	}

	/**
	 * Returns the best scale factor for the document in the specified cell.
	 */
	public double getBestTabScale(int si) {
		return viewPanel.getBestTabScale(si);
	}

	/**
	 * Returns the best scale factor for the document in the selected cell.
	 */
	public double getBestTabScale() {
		return viewPanel.getBestTabScale();
	}

	public void setVisible(boolean b) {
		show(b);
	}

	/** Returns the molecule in the indexed panel; if the molecule item does not exist,
	 * a new empty molecule is created in the panel.
	 *
	 * @param caller primitive method calling this one
	 * @param si panel index
	 */
	private Molecule getOrCreateMolecule(String caller, int si) {
		// Only the setters use this. The getters return null, 0 or "" instead of creating a
		// molecule. A new molecule is made only for an index from 0 to getMolCount()-1, and it is
		// stored with updateMol so later calls find it.
		MDocument mdoc = viewPanel.getDocument(si);
		Molecule mol = (mdoc != null ? (Molecule)mdoc.getMainMoleculeGraph() : null);
		if (mol == null) {
			if (si < 0 || si >= viewPanel.getMolCount()) {
				System.err.println(caller + ": invalid molecule index " + si);
				return null;
			}
			viewPanel.updateMol(si, mol = new Molecule());
		}
		return mol;
	}

	/** Returns the i'th atom from a molecule; if index is out of bounds, an error
	 *  message is printed and null is returned.
	 *
	 * @param caller primitive method calling this one
	 * @param mol a valid molecule
	 * @param idx atom index
	 */
	private MolAtom getAtomAt(String caller, Molecule mol, int idx) {
		// With 5 atoms, indices 0 to 4 pass. Anything else is reported under the caller's name.
		if (idx >= 0 && idx < mol.getAtomCount()) {
			return mol.getAtom(idx);
		} else {
			System.err.println(caller + ": invalid atom index " + idx);
			return null;
		}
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
