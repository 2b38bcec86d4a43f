import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * Applet: display read-only molecules.
 */
public class JMView extends JApplet
implements Runnable, FocusListener 
{
    private ViewPanel viewPanel;
    /**
     * Remembered animation setting. It is filled from the "animate" parameter, from animate()
     * calls, and in stop() from the panel's current state, so start() can resume it.
     */
    private String animation = null;
    /**
     * Entries vary in length: "animate" is followed by one string, while "setMFromString" and
     * "setMFromMol" are followed by an index and one data object. Producers and processQueue()
     * must agree on these counts.
     */
    private Vector queue=null;
    /**
     * run() keeps looping only while this names the running thread. stop() clears it to end the
     * loop.
     */
    private Thread workerThread=null;
    private int debugLevel = 0;
    
    static
    {
	SwingUtil.enableMacShortcuts();
	MolPanel.testNewThreadBug();
	Environment.setUrlFallbackEnabled(true);
    }

    static Class environmentClass;
    
    public void init() 
    {
	URL codeBase=getCodeBase();

	// Locks on the Environment Class object so the codebase is passed only once, while
	// Environment.getBaseUrl() still returns null.
	synchronized (environmentClass != null?  environmentClass
		      : (environmentClass = loadClass("beldetia.marvin.util.Environment")))
	    {
		if (Environment.getBaseUrl()==null) Environment.setBaseUrl(codeBase);
	    }

	Container content=getContentPane();
	content.setLayout(new GridLayout(1, 1));
	content.add(viewPanel = new ViewPanel(this,2,null));
	viewPanel.init();
	
	String value=EncodingUtil.decodeJavascriptEscaped(getParameter("animate"));
	animation = value;

	// A missing or non-numeric "debug" parameter throws inside the try and leaves debugLevel at 0.
	value=getParameter("debug");
	try
	    {
		debugLevel=Integer.parseInt(EncodingUtil.decodeJavascriptEscaped(value));
	    }
	catch (Exception e)
	    {
	    }
    }

    public void start() 
    {
	viewPanel.init();
	{
	    // A new worker starts on every start(). An older worker exits once workerThread no longer
	    // refers to it.
	    workerThread = new Thread(this, "Ns6JsACE-Workaround");
	    workerThread.start();
	}
	
	viewPanel.startstop(false);
	addFocusListener(this);
	
	// Resumes the setting saved in init(), by animate(), or by the last stop().
	if (animation!=null) 
	    viewPanel.animate(animation);
    }

    /**
     * Holds the monitor except while in wait(), so setM(), animate() and other synchronized
     * callers block while a batch runs.
     */
    public synchronized void run() 
    {
	processQueue();
	while (workerThread==Thread.currentThread()) 
	    {
		if (debugLevel>0)
		    System.err.println("MView.run(): loader thread is running");
		processQueue();
		if (debugLevel>0)
		    System.err.println("MView.run(): loader thread is waiting");
		try {
		    wait();
		} catch (InterruptedException e) {}
	    }
	// Runs actions queued after stop() cleared workerThread.
	processQueue();
    }

    /** Runs the queued actions; each action name is followed by its arguments. */
    private synchronized void processQueue() 
    {
	if (queue==null) queue=new Vector();
	while (queue.size()!=0)
	    {
		// The action name is removed first, and each branch then removes exactly as many arguments
		// as that action carries.
		String action=(String)queue.elementAt(0);
		queue.removeElementAt(0);
		if (action.equals("animate"))
		    {
			String anim=(String)queue.elementAt(0);
			queue.removeElementAt(0);
			animation = anim;
			viewPanel.animate(anim);
		    }
		else
		if (action.equals("setMFromString"))
		    {
			Object data1=queue.elementAt(0);
			Object data2=queue.elementAt(1);
			queue.removeElementAt(0);
			queue.removeElementAt(0);
			int index=((Integer)data1).intValue();
			String[] data2s=(String[])data2;
			viewPanel.setM(index,data2s[0],data2s[1]);
		    }
		else
		if (action.equals("setMFromMol"))
		    {			
			Object data1=queue.elementAt(0);
			Molecule mol=(Molecule)queue.elementAt(1);
			queue.removeElementAt(0);
			queue.removeElementAt(0);
			int index=((Integer)data1).intValue();
			Molecule[] molr=new Molecule[1]; molr[0]=mol;
			viewPanel.molLoaded(molr,index);
		    }
	    }
    }
    public void stop() 
    {
	// Saves the current animation before switching it off, so the next start() resumes it. A null
	// result means start() will not animate.
	if ((animation=viewPanel.getAnimated())!=null) viewPanel.animate("off");
	viewPanel.startstop(true);

	// Clearing workerThread under the monitor and notifying wakes the waiting worker, so it leaves
	// its loop.
	synchronized (this)
	    {
		workerThread=null;
		notifyAll();
	    }
	
	// Paired with addFocusListener() in start(), so repeated start/stop cycles do not stack
	// listeners.
	removeFocusListener(this); 
    }

    /** Applet destructor: clean up window usage. */
    public void destroy() 
    {
	viewPanel.closeWindows();

	/* Wait a while on browsers affected by the Netscape close freeze bug. */
	
	if (MolPanel.NETSCAPE_CLOSE_FREEZE_BUG)
	    {
		try {Thread.sleep(2000);}
		catch (InterruptedException e) {}
	    }
    }

    // API functions
    public String getAppletInfo() 
    {
	return viewPanel.getAppletInfo();
    }
        
    public synchronized void animate(String opts)
    {
	if (queue==null) queue=new Vector();
	queue.addElement("animate");
	queue.addElement(opts);
	// Without a worker the request waits in the queue until the next start().
	if (workerThread!=null) notifyAll();
    }

    public boolean isEmpty(int mindex) 
    {
	MDocument doc=viewPanel.getDocument(mindex);
	return doc==null || doc.isEmpty();
    }

    /**
     * Returns the molecule in the given format, or null if there is none.
     */
    public String getM(int mindex, String ex) 
    {
	String acc = null;
	viewPanel.beginHourglass();
	try
	    {
		MDocument doc=viewPanel.getDocument(mindex);
		// Returns null when there is no document at the index, when it has no main molecule, or
		// when the export fails.
		Molecule mol=(doc==null)?null:((Molecule)doc.getMainMoleculeGraph());
		if (mol != null)
		    acc = mol.toFormat(ex);
	    }
	catch (SecurityException e)
	    {
		viewPanel.firewallError(e,null);
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
	    }
	finally
	    {
		viewPanel.endHourglass();
	    }
	return acc;
    }

    // Molecule properties
    public String getMProperty(int mindex, String key)
    {
	MDocument doc=viewPanel.getDocument(mindex);
	Molecule mol=(doc==null)?null:((Molecule)doc.getMainMoleculeGraph());
	return mol==null?null:mol.getProperty(key);
    }

    public void setMProperty(int mindex, String key, String value) 
    {
	// Setters go through getMolecule(), which may create an empty molecule for a valid index.
	// Getters never create one.
	Molecule mol=getMolecule("setMProperty",mindex);
	if (mol != null)
	    mol.setProperty(key, value);
    }

    public int getMPropertyCount(int mindex) 
    {
	MDocument doc=viewPanel.getDocument(mindex);
	Molecule mol=(doc==null)?null:((Molecule)doc.getMainMoleculeGraph());
	return mol==null?0:mol.getPropertyCount();
    }

    public String getMPropertyKey(int mindex, int atindex) 
    {
	MDocument doc=viewPanel.getDocument(mindex);
	Molecule mol=(doc==null)?null:((Molecule)doc.getMainMoleculeGraph());
	return mol==null?null:mol.getPropertyKey(atindex);
    }

    // Atom properties
    public void setAtomAlias(int mindex, int atindex, String alias) 
    {
	Molecule mol=getMolecule("setAtomAlias",mindex);
	if (mol!=null)
	    {
		MolAtom atom=getAtom("setAtomAlias",mol,atindex);
		if (atom!=null)
		    {
			atom.setAliasstr(alias);
			viewPanel.repaint();
		    }
	    }
    }

    public String getAtomAlias(int mindex, int atindex) 
    {
	MDocument doc=viewPanel.getDocument(mindex);
	Molecule mol=(doc==null)?null:doc.getPrimaryMolecule();
	if (mol!=null)
	    {
		MolAtom atom=getAtom("getAtomAlias",mol,atindex);
		return atom==null?null:atom.getAliasstr();
	    }
	else
	    return null;
    }

    public void setAtomExtraLabel(int mindex, int atindex, String label) 
    {
	Molecule mol=getMolecule("setAtomExtraLabel",mindex);
	if (mol!=null)
	    {
		MolAtom atom=getAtom("setAtomExtraLabel",mol,atindex);
		if (atom!=null)
		    {
			atom.setExtraLabel(label);
			viewPanel.repaint();
		    }
	    }
    }

    public String getAtomExtraLabel(int mindex, int atindex) 
    {
	MDocument doc=viewPanel.getDocument(mindex);
	Molecule mol=(doc==null)?null:doc.getPrimaryMolecule();
	if (mol!=null)
	    {
		MolAtom atom=getAtom("getAtomExtraLabel",mol,atindex);
		return atom==null?null:atom.getExtraLabel();
	    }
	else
	    return null;
    }

    // molecular property calculation
    public double getMolMass(int mindex)
    {
	MDocument doc=viewPanel.getDocument(mindex);
	MoleculeGraph mol=(doc==null)?null:((Molecule)doc.getMainMoleculeGraph());
	// Mass and exact mass are 0 when there is no molecule. The formula is "" in that case.
	return mol==null?0:mol.getMass();
    }

    public double getMolExactMass(int mindex)
    {
	MDocument doc=viewPanel.getDocument(mindex);
	MoleculeGraph mol=(doc==null)?null:((Molecule)doc.getMainMoleculeGraph());
	return mol==null?0:mol.getExactMass();
    }

    public String getMolFormula(int mindex)
    {
	MDocument doc=viewPanel.getDocument(mindex);
	MoleculeGraph mol=(doc==null)?null:((Molecule)doc.getMainMoleculeGraph());
	return mol==null?"":mol.getFormula();
    }

    public void addMol(String mol) 
    {
	addMol(mol, null);
    }
    
    public void addMol(String mol, String opts) 
    {
	// addMol() and setMol() differ only in the index passed, -2 or -1. Both are queued like
	// setM().
	setM(-2,mol,opts);
    }

    public void setMol(String mol) 
    {
	setMol(mol, null);
    }
    
    public void setMol(String mol, String opts) 
    {
	setM(-1,mol,opts);
    }

    public void setM(int mindex,String mol) 
    {
	setM(mindex,mol, null);
    }

    public synchronized void setM(int mindex,String mol, String opts)
    {
	// Null, empty or single-space input is replaced by the fixed default text below, so the loader
	// always gets non-empty text.
	if (mol == null || mol.equals("") || mol.equals(" ")) 
	    {
		mol = "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n";
	    }
	
	if (queue==null) queue=new Vector();
	// Three elements per entry: the action name, an Integer index, and a String[] of molecule text
	// and options.
	queue.addElement("setMFromString");
	queue.addElement(new Integer(mindex));
	queue.addElement(new String[]{mol,opts});
	
	if (debugLevel>0)
	    System.err.println("MView.setM("+mindex+", ...): notifying loader thread");
	if (workerThread!=null) notifyAll();
    }

    public String getL(int i) 
    {
	return viewPanel.getL(i);
    }

    public void setL(int i, String label) 
    {
	viewPanel.setL(i, label);
    }

    public boolean getC(int cid) 
    {
	return viewPanel.getC(cid);
    }

    public void setC(int cid, boolean ck) 
    {
	viewPanel.setC(cid, ck);
    }

    public void setActionB(int bid, String act) 
    {
	viewPanel.setActionB(bid, act);
    }
    
    public void setActionC(int cid, boolean ck, String act) 
    {
	// Packs the checkbox id and state into one key. For example, cid 3 with ck true gives 7, and
	// with ck false gives 6.
	viewPanel.setActionC((cid<<1)|(ck?1:0),act);
    }

    public String getT(int tid) 
    {
	return viewPanel.getT(tid);
    }
    
    public void setT(int tid, String txt)
    {
	viewPanel.setT(tid,txt);
    }
    
    public int getCellCount() 
    {
	return viewPanel.getCellCount();
    }

    public int getSelectedIndex() 
    {
	return viewPanel.getSelectedCellIndex();
    }

    public void setSelectedIndex(int menuIndex) 
    {
	viewPanel.setSelectedCellIndex(menuIndex);
    }

    // methods for select atoms
    /** Returns the number of atoms in a molecule */
    public int getAtomCount(int mindex)
    {
	// Any failure, including a bad index, yields 0 instead of an exception.
	try
	    {
		MDocument doc=viewPanel.getDocument(mindex);
		CGraph mol=(doc==null)?null:doc.getPrimaryMolecule();
		return mol==null?0:mol.getNodeCount();
	    }
	catch (Exception e)
	    {
		return 0;
	    }
    }
    
    /** Selects all atoms of a molecule*/
    public boolean selectAllAtoms(int mindex, boolean select)
    {
	// True only if the panel accepted the call. Bad arguments are printed, not thrown.
	try
	    {
		viewPanel.selectAllAtoms(mindex,select);
		return true;
	    }
	catch (IllegalArgumentException e)
	    {
		System.err.println("cannot selectAllAtoms: "+e.toString());
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
	    }
	return false;
    }

    /** Selects  an atom of a molecule*/
    public boolean selectAtom(int mindex, int atindex, boolean select)
    {
	try
	    {
		viewPanel.selectAtom(mindex,atindex, select);
		return true;
	    }
	catch (IllegalArgumentException e)
	    {
		System.err.println("cannot selectAtom: "+e.toString());
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
	    }
	return false;
    }
    
    /** Returns whether an atom is selected or not*/
    public boolean isSelected(int mindex, int atIndex)
    {
	MDocument doc=viewPanel.getDocument(mindex);
	Molecule mol=(doc==null)?null:doc.getPrimaryMolecule();
	if (mol!=null)
	    {
		MolAtom atom=getAtom("isSelected",mol,atIndex);
		// False for a missing molecule, an out-of-range atom index, or an unselected atom.
		return atom!=null && atom.isSelected();
	    }
	else
	    return false;
    }
    
    // Scriptix API functions - Data set specific
    /** Returns whether a data set is visible or not
     *  @param atindex the index of the data set
     */
    public boolean isAtomSetVisible(int atindex)
    {
	return viewPanel.isAtomSetVisible(atindex);
    }
    
    /** Sets the visibility property of a data set
     *  @param atindex the index of the data set
     *  @param visible visibility property will be set to this value
     */
    public void setAtomSetVisible(int atindex, boolean visible)
    {
	viewPanel.setAtomSetVisible(atindex,visible);
    }
    
    /** Set the color of a data set
     *  @param atindex the index of the data set
     *  @param rgb RGB value of the new color, as in java.awt.Color constructors
     */
    public void setAtomSetColor(int atindex, int rgb)
    {
	// Only the low 24 bits are used and the colour is opaque. For example, 0x00FF00 gives pure
	// green.
	viewPanel.setAtomSetColor(atindex,new Color(rgb));
    }
    
    /** Sets the sequence of a data set
     *  @param atindex the index of the data set
     *  @param seqStart start of the sequence
     *  @param seqEnd end of the sequence
     *  @return false if setting the sequence failed
     */
    public boolean setAtomSetSeq(int atindex, int seqStart, int seqEnd)
    {
	try
	    {
		// Any exception is printed and reported as false instead of propagating.
		viewPanel.getViewHandler().setPosition(atindex,seqStart,seqEnd);
		return true;
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
		return false;
	    }
    }
    
    /** Sets the color of a bond data set
     */
    public void setBondSetColor(int bindex, int rgb)
    {
	viewPanel.setBondSetColor(bindex,new Color(rgb));
    }
    
    /** Sets a sequence within the bond data set on a specified position
     *  @param bindex the index of the bond data set
     *  @param mindex the molecule index
     *  @param pos position of the subsequence
     *  @param seq the new value
     *  @return false if setting the sequence failed
     */
    public boolean setBondSetSeq(int bindex, int mindex, int pos, int seq)
    {
	try
	    {
		viewPanel.getViewHandler().setBounds(bindex,mindex,pos,seq);
		return true;
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
		return false;
	    }
    }
    
    /** Sets all sequences within the bond data set
     *  @param bindex the index of the bond data set
     *  @param mindex the molecule index
     *  @return false if setting the sequences failed
     */
    public boolean setBondSetSeqAll(int bindex, int mindex)
    {
	try
	    {
	    viewPanel.getViewHandler().setOffset(bindex,mindex);
	    return true;
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
		return false;
	    }
    }
    
    // Scriptix API functions - versions for compatibility
    /** Returns the visibility of an atom data set
     *  of this particular applet
     *  @param atindex the index of the atom data set
     */
    public boolean isSetVisible(int atindex)
    {
	// Older names kept for script compatibility. They delegate unchanged.
	return isAtomSetVisible(atindex);
    }
    
    /** Sets the visibility property of an atom data set
     *  @param atindex the index of the atom data set
     *  @param visible visibility property will be set to this value
     */
    public void setSetVisible(int atindex, boolean visible)
    {
	setAtomSetVisible(atindex,visible);
    }
    
    /** Set the color of an atom data set
     *  @param atindex the index of the atom data set
     *  @param rgb RGB value of the new color, as in java.awt.Color constructors
     */
    public void setSetColor(int atindex, int rgb)
    {
	setAtomSetColor(atindex,rgb);
    }
    
    /** Sets the sequence of an atom data set
     *  @param atindex the index of the atom data set
     *  @param seqStart start of the sequence
     *  @param seqEnd end of the sequence
     */
    public boolean setSetSeq(int atindex, int seqStart, int seqEnd)
    {
	return setAtomSetSeq(atindex,seqStart,seqEnd);
    }
    
    public double getTabScale(int tindex) 
    {
	return viewPanel.getTabScale(tindex);
    }

    public double getBestTabScale(int tindex) 
    {
	return viewPanel.getBestTabScale(tindex);
    }

    public double getBestTabScale() 
    {
	return viewPanel.getBestTabScale();
    }

    // ----------------------------------------------------

    /** Returns the molecule at the index, creating an empty one if a valid slot has none. */
    private Molecule getMolecule(String propname, int mindex)
    {
	MDocument doc=viewPanel.getDocument(mindex);
	Molecule mol=(doc==null)?null:((Molecule)doc.getMainMoleculeGraph());
	if (mol==null)
	    {
		// A new molecule is created only for an index in the range 0 to getMolCount() minus 1.
		// Other indices are reported on stderr and give null.
		if (mindex<0 || mindex>=viewPanel.getMolCount())
		    {
			System.err.println(propname+": invalid molecule index "+mindex);
			return null;
		    }
		mol=new Molecule();
		// Stores the new empty molecule in the panel so later calls find it.
		viewPanel.updateMol(mindex,mol);
	    }
	return mol;
    }

    private MolAtom getAtom(String propname, Molecule mol, int atindex)
    {
	// Valid atom indices run from 0 to getAtomCount() minus 1. Anything else is reported with the
	// caller's name and gives null.
	if (atindex<0 || atindex>=mol.getAtomCount())
	    {
		System.err.println(propname+": invalid atom index "+atindex);
		return null;
	    }
	return mol.getAtom(atindex);
    }

    // Listener functions
    /** FocusEvent listener method */
    public void focusGained(FocusEvent evt)
    {
	//for use accelerator keys when keyboard focuses to the applet
	addKeyListener(viewPanel);
    }
    
    /** FocusEvent listener method */
    public void focusLost(FocusEvent evt)
    {
	// Paired with focusGained(), so viewPanel gets key events only while the applet has focus.
	removeKeyListener(viewPanel);
    }

    // Helper function
    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    // Turns the checked ClassNotFoundException into an Error so the lookup can sit inside the
	    // synchronized expression in init().
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
