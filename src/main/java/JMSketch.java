/*
 * An applet that shows an editable molecule held by a SketchPanel built in init. Script-callable
 * getters read the editor's molecule directly on the caller's thread. Loading calls (setMol,
 * setPiece, postImage) go through enqueue, which appends an action name and its data as two
 * consecutive Vector entries. A worker thread started in start runs run(), which drains the queue
 * and then waits on the applet's monitor until enqueue or stop calls notifyAll. The queue,
 * workerThread and the wait/notify calls all use the lock of this applet instance.
 */
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * Applet: display an editable molecule.
 */

public class JMSketch extends JApplet
implements MouseListener, Runnable
{
    private SketchPanel sketchPanel;
    /**
     * Created lazily by enqueue or processQueue; every change happens under the instance lock and
     * adds or removes a pair, so the size stays even.
     */
    private Vector queue=null;
    /**
     * run() keeps looping only while this still names the running thread; stop clears it to end
     * the loop.
     */
    private Thread workerThread=null;
    
    static
    {
	SwingUtil.enableMacShortcuts();
	MolPanel.testNewThreadBug();
	Environment.setUrlFallbackEnabled(true);
    }
    
    public void init() {
	URL codeBase = getCodeBase();
	
	// Locks on the Environment Class object so the codebase is passed only once, while
	// Environment.getBaseUrl() still returns null, even when several instances initialise together. Two
	// threads racing to fill environmentClass get the same object, because Class.forName returns
	// one Class per loader.
	synchronized (environmentClass != null?  environmentClass
		      : (environmentClass = loadClass("beldetia.marvin.util.Environment")))
	    {
		if (Environment.getBaseUrl()==null) Environment.setBaseUrl(codeBase);
	    }
	sketchPanel = new SketchPanel(this,2,-1,getRootPane(),null);
	sketchPanel.init();
    }
    
    public void start() 
    {
	MolPanel.changeFocus(this);
	sketchPanel.init();
	
	validate();
	sketchPanel.startstop(false);
	sketchPanel.setScrollbars();
	{
	    // A new thread is started on each start; the one from an earlier start was released when
	    // stop set workerThread to null, so it leaves its loop.
	    workerThread = new Thread(this, "Ns6JsACE-Workaround");
	    workerThread.start(); 
	}
	
    }


    /**
     * Holds the monitor except inside wait, so enqueue and other synchronized methods can only get
     * in while the worker is waiting. The final processQueue runs entries added between the last
     * drain and stop.
     */
    public synchronized void run() 
    {
	processQueue();
	while (workerThread==Thread.currentThread()) 
	    {
		processQueue();
		try {
		    // Releases the lock until notifyAll; an interrupt is ignored and the loop condition is
		    // checked again.
		    wait();
		} catch (InterruptedException e) {}
	    }
	processQueue();
    }

    /** Runs the queued actions; each entry is an action name followed by its data. */
    private synchronized void processQueue() 
    {
	if (queue==null) queue=new Vector();
	while (queue.size()!=0)
	    {
		String action=(String)queue.elementAt(0);
		Object data=queue.elementAt(1);
		// Removing index 0 twice takes the name and then its data, which has shifted to index 0;
		// e.g. [setPiece, "x", postImage, "png"] becomes [postImage, "png"].
		queue.removeElementAt(0);
		queue.removeElementAt(0);
		// An action name matching none of these branches is dropped with no effect.
		if (action.equals("setMolFromString"))
		    {
			String[] data2=(String[])data;
			sketchPanel.setMol(data2[0],data2[1]);
		    }
		else
		if (action.equals("setMolFromMol"))
		    {
			// molLoaded takes an array, so the single molecule is wrapped in a one-element array.
			Molecule mol[]=new Molecule[1]; mol[0]=(Molecule)data;
			sketchPanel.molLoaded(mol,0L);
		    }
		else
		    if (action.equals("setPiece"))
			{
			    sketchPanel.startLoader((String)data,null,131072L,false);
			}
		    else
			if (action.equals("postImage"))
			    {
				// Builds the command from "postimg" plus the upper-cased target, e.g. "file" gives
				// "postimgFILE".
				ActionEvent e=new ActionEvent(new Object(),ActionEvent.ACTION_PERFORMED,"postimg"+((String)data).toUpperCase());
				sketchPanel.actionPerformed(e);
			    }
	    }
    }
    
    public void stop() 
    {
	sketchPanel.startstop(true);
	
	// Clearing workerThread and notifying under the lock wakes the waiting run(), which sees the
	// mismatch, drains once more and returns.
	synchronized (this)
	    {
		workerThread=null;
		notifyAll();
	    }
	
	if (sketchPanel.isMyTemplatesEnabled())
	    {
		sketchPanel.exit(false);
	    }
    }

    /** Applet destructor: clean up window usage. */
    public void destroy() 
    {
	sketchPanel.closeWindows();

	/* Wait a while on browsers affected by the Netscape close freeze bug. */
	
	if (MolPanel.NETSCAPE_CLOSE_FREEZE_BUG)
	    {
		try {Thread.sleep(2000L);}
		catch (InterruptedException e) {}
	    }
    }

    public String getAppletInfo() 
    {
	return sketchPanel.getAppletInfo();
    }
    
    //Scriptix API
   
    public boolean isEmpty() 
    {
	Molecule m = sketchPanel.getEditor().getMol();
	MDocument doc = m.getDocument();
	// A missing document counts as empty, so the result depends only on the molecule in that case.
	return m.isEmpty() && (doc==null || doc.isEmpty());
    }

    public String getSelectedMol(String options) 
    {
	String acc = null;
	// The hourglass is started before the try and ended in finally, so it is cleared even when the
	// export throws; on any caught exception the method returns null.
	sketchPanel.beginHourglass();
	try
	    {
		SelectionMolecule selMol = sketchPanel.getEditor().getSelectionMolecule();
		// An empty instance of the editor molecule's class receives the fused selection, so only
		// the selected part is exported.
		Molecule mol = (Molecule)sketchPanel.getEditor().getMol().newInstance();
		mol.fuse(selMol);
		acc = mol.toFormat(options);		
	    }
	catch (SecurityException e)
	    {
		sketchPanel.firewallError(e,null);
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
	    }
	finally
	    {
		sketchPanel.endHourglass();
	    }
	return acc;
    }

    // Molecule properties
    public String getMol(String options) 
    {
	String acc = null;
	sketchPanel.beginHourglass();
	try
	    {
		acc = sketchPanel.getEditor().getMol().toFormat(options);
	    }
	catch (SecurityException e)
	    {
		sketchPanel.firewallError(e,null);
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
	    }
	finally
	    {
		sketchPanel.endHourglass();
	    }
	return acc;
    }

    public String getMolProperty(String key) 
    {
	// These accessors are not queued; they act on whatever molecule the editor holds right now,
	// even if a setMol is still waiting in the queue.
	return sketchPanel.getEditor().getMol().getProperty(key);
    }

    public void setMolProperty(String key, String value) 
    {
	sketchPanel.getEditor().getMol().setProperty(key, value);
    }

    public int getMolPropertyCount() 
    {
	return sketchPanel.getEditor().getMol().getPropertyCount();
    }

    public String getMolPropertyKey(int i) 
    {
	return sketchPanel.getEditor().getMol().getPropertyKey(i);
    }

    // Atom properties
    public int getAtomCount()
    {
	return sketchPanel.getEditor().getMol().getAtomCount();
    }

    public boolean isAtomSelected(int i) 
    {
	// The index is passed straight to getAtom without a range check here.
	return sketchPanel.getEditor().getMol().getAtom(i).isSelected();
    }

    public void setAtomAlias(int i, String alias)
    {
	sketchPanel.getEditor().getMol().getAtom(i).setAliasstr(alias);
	// Repainting makes the changed alias visible at once.
	sketchPanel.repaint();
    }

    public String getAtomAlias(int i) 
    {
	return sketchPanel.getEditor().getMol().getAtom(i).getAliasstr();
    }

    public void setAtomExtraLabel(int i, String label) 
    {
	sketchPanel.getEditor().getMol().getAtom(i).setExtraLabel(label);
	sketchPanel.repaint();
    }

    public String getAtomExtraLabel(int i) 
    {
	return sketchPanel.getEditor().getMol().getAtom(i).getExtraLabel();
    }

    // molecular property calculation
    public double getMolMass() 
    {
	return sketchPanel.getEditor().getMol().getMass();
    }

    public double getMolExactMass() 
    {
	return sketchPanel.getEditor().getMol().getExactMass();
    }

    public String getMolFormula() 
    {
	return sketchPanel.getEditor().getMol().getFormula();
    }

    public void setMol(String s) 
    {
	setMol(s,null);
    }

    public void setMol(String s, String opts) 
    {
	// Only queues the load, so a getMol called right afterwards may still return the previous
	// molecule.
	enqueue("setMolFromString",new String[]{s,opts});
    }
    
    /** Retrieves the piece molecule
     *  @param options  the export format options, like in getMol()
     *  @return the String representation of the piece molecule
     */
    public String getPiece(String options) 
    {
	String acc = null;
	sketchPanel.beginHourglass();
	try
	    {
		// Only SecurityException is caught here; any other exception propagates after finally ends
		// the hourglass.
		acc = sketchPanel.getPiece().toFormat(options);
	    }
	catch (SecurityException e)
	    {
		sketchPanel.firewallError(e,null);
	    }
	finally
	    {
		sketchPanel.endHourglass();
	    }
	return acc;
    }
    
    public void setPiece(String s) 
    {
	enqueue("setPiece",s);
    }

    public void postImage(String where, String fname) 
    {
	URL orig=sketchPanel.getImageShowURL();
	// The "?where=file" of an earlier "file" post is taken off first, so it is neither appended
	// twice nor kept for another target.
	String base=(orig==null)?null:orig.toString();
	// E.g. a stored URL ending in "/show?where=file" is cut back to ".../show".
	if (base!=null && base.endsWith("?where=file"))
	    base=base.substring(0,base.length()-"?where=file".length());
	try
	    {
		// With "file", "?where=file" is appended to the image-show URL before the post is
		// queued.
		if (fname.equals("file"))
		    sketchPanel.setImageShowURL(new URL(base+"?where=file"));
		else if (base!=null)
		    sketchPanel.setImageShowURL(new URL(base));
	    }
	catch (MalformedURLException e)
	    {
		e.printStackTrace();
	    }
	// The post is queued even if building the URL failed.
	enqueue("postImage",where);
    }

    public String getImageShowURL() 
    {
	URL orig=sketchPanel.getImageShowURL();
	return orig.toString();
    }

    public void setAutoScale(boolean selected)
    {
	sketchPanel.setAutoScale(selected);
    }

    public boolean getAutoScale()
    {
	return sketchPanel.getAutoScale();
    }

    /**
     * Being synchronized, this blocks until the worker thread is waiting, i.e. until the queue has
     * been drained.
     */
    public synchronized double getScale()
    {
	return sketchPanel.getScale();
    }

    public synchronized void setScale(double scale)
    {
	sketchPanel.setScale(scale);
    }

    // Listener functions
    public void mouseEntered(MouseEvent evt)
    {
    }
    
    public void mouseExited(MouseEvent evt)
    {
    }
    
    public void mouseClicked(MouseEvent evt)
    {
    }
    
    public void mousePressed(MouseEvent evt)
    {
    }

    public void mouseReleased(MouseEvent evt)
    {
	Object o=evt.getSource();
	if (!(o instanceof MolButton))
	    return;
	MolButton button=(MolButton)o;
	// Only releases on the panel's own MButton are handled.
	if (button==null || button!=sketchPanel.getMButton())
	    return;
	// The window mode follows the button's selected state after the release, and then the button's
	// exit handler is called directly with no event.
	sketchPanel.setWinmode(button.isSelected());
	button.mouseExited(null);
    }

    private synchronized void enqueue(String action, Object data) 
    {
	if (queue==null) queue=new Vector();
	queue.addElement(action);
	queue.addElement(data);
	// Before start or after stop there is no thread to wake; the entries stay queued until the
	// next run drains them.
	if (workerThread!=null) notifyAll();
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so the call can sit inside the
     * synchronized expression in init.
     */
    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
    /**
     * Filled lazily by init and static, so all instances loaded by the same class loader share it.
     */
    static Class environmentClass;
}
