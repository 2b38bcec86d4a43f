/*
 * Keeps a chemical document as an ordered list of graphical objects, with a main chemical
 * structure and an optional molecule movie as the special entries. Constructors, cloning and
 * deserialization all fill the same object list. They also point each contained graph's
 * parentDocument back at the document. Editing methods (replacing the main graph or movie,
 * removing atoms, objects or nodes) keep that list, the highlight list, the focus and the
 * selection holder in step. Export picks the molecules to hand to a loaded export module. Custom
 * writeObject/readObject store every transient field in a versioned layout that must be read back
 * in exactly the order it is written.
 */
package beldetia.struc;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/** The <tt>MDocument</tt> class holds the main chemical structure, an optional
 *  molecule movie and the other graphical objects of a document.
 */
public class MDocument implements Cloneable, Serializable {
    
	private static final long serialVersionUID = 553557622036381832L;

	//  True while the document is being written to a stream.
	private transient boolean serializing = false;

    /**
     * Ordered list of MObject entries; later entries come after earlier ones, and the
     * move...ToFront methods push an entry to the end.
     */
    protected transient Vector objects;
    /**
     * The main structure, normally also an element of objects; removeObject(int) sets it to null
     * when that entry is removed.
     */
    protected transient MChemicalStruct mainMChemicalStruct;
    /**
     * Null when the document has no movie; otherwise the movie is also kept as an element of
     * objects.
     */
    protected transient MMoleculeMovie mainMMoleculeMovie;
    
    /**
     * Created lazily by highlight and reset to null by unhighlight once empty, so null means
     * nothing is highlighted.
     */
    private transient Vector highlightedObjects;
    private transient MObject focusObject;
    private transient MObject draggedObject;
    private transient String inputFormat;
    /**
     * Stored and returned as given; they are kept through cloning and serialization.
     */
    private transient long startPosition, endPosition;
    private transient MPropertyContainer properties;
    
    protected transient MObject objectContainingSelection;
    /**
     * Per-set packed RGB values, 64 slots once created by a setter, where -1 marks a set with no
     * colour.
     */
    private transient int[] atomSetRGBs = null, bondSetRGBs = null;
    /**
     * Lazily built Color caches for the RGB arrays; they are neither cloned nor serialized and are
     * rebuilt on demand by the colour getters.
     */
    private transient Color[] atomSetColors = null, bondSetColors = null;
    

    /** Create a document that stores its main structure
     *  in the supplied MoleculeGraph.
     */
    public MDocument(MoleculeGraph g) {

        // The list starts with the main structure as its only entry, and there is no movie.
        objects = new Vector();
        mainMChemicalStruct = new MChemicalStruct(g);
        mainMMoleculeMovie = null;
        properties = new MPropertyContainer();

        // Back-link so the graph can find its owning document.
        g.parentDocument = this;
        
        objects.addElement(mainMChemicalStruct);
    }
    
    /**
     * Builds a document whose main structure is a new empty Molecule, with the given molecules as
     * the frames of the main movie; the structure comes first in the list and the movie second.
     */
    public MDocument(Molecule[] mols) {

        objects = new Vector();
        Molecule mj = new Molecule();
        mainMChemicalStruct = new MChemicalStruct(mj);
        mainMMoleculeMovie = new MMoleculeMovie(mols);
        properties = new MPropertyContainer();

        // Both the empty main molecule and every movie frame are linked back to this document.
        mj.parentDocument = this;
        for (int i = 0; i < mols.length; i++) {
            mols[i].parentDocument = this;
        }

        objects.addElement(mainMChemicalStruct);
        objects.addElement(mainMMoleculeMovie);
    }
    
    public MDocument(MDocument md) {
        this(md, true);
    }

    protected MDocument(MDocument md, boolean clone_graphics) {

        // Shallow copy of the list; when graphics are cloned, each element is replaced below by
        // its own clone at the same index.
        objects = (Vector) md.objects.clone();
        inputFormat = md.inputFormat;
        startPosition = md.startPosition;
        endPosition = md.endPosition;
        serializing = md.serializing;
        
        if (clone_graphics) {
            
            for (int i = 0; i < objects.size(); i++) {

                MObject o = (MObject) objects.elementAt(i);
                // The clone keeps the original's index, so indexes from md stay valid in this
                // document (used for the selection holder below).
                MObject clone = (MObject) o.clone();

                objects.setElementAt(clone, i);

                if (clone instanceof MChemicalStruct) {
                    MChemicalStruct ms = (MChemicalStruct) o;
                    MChemicalStruct ms_clone = (MChemicalStruct) clone;

                    // Only graphs that belonged to md are moved over; a graph linked to some other
                    // document keeps its link.
                    if (ms.getMoleculeGraph().parentDocument == md) {
                        ms_clone.getMoleculeGraph().parentDocument = this;
                    }

                    // The main structure is found by identity, so mainMChemicalStruct points at
                    // the clone of md's main entry.
                    if (ms == md.mainMChemicalStruct) {
                        mainMChemicalStruct = ms_clone;
                    }

                } else if (clone instanceof MMoleculeMovie) {
                    MMoleculeMovie mm = (MMoleculeMovie) o;
                    MMoleculeMovie mm_clone = (MMoleculeMovie) clone;
                    
                    // Each movie frame is relinked one by one, with the same ownership check as
                    // for structures.
                    for (int k = 0; k < mm.getMoleculeCount(); k++) {
                        
                        if (mm.getMolecule(k).parentDocument == md) {
                            mm_clone.getMolecule(k).parentDocument = this;
                        }
                    }

                    if (mm == md.mainMMoleculeMovie) {
                        mainMMoleculeMovie = mm_clone;
                    }
                }
            }
            
            properties = (MPropertyContainer) md.properties.clone();

            // finishCloning runs only after the whole list holds clones, so each clone is passed
            // both documents while every other entry is already in place.
            for (int i = 0; i < objects.size(); i++) {
                getObject(i).finishCloning(md, this);
            }

            MObject sel = md.objectContainingSelection;

            if (sel != null) {
                
                // If the selection holder is one of md's entries, its clone at the same index is
                // reused; otherwise it gets a separate clone outside the list.
                int cselidx = md.indexOf(sel);
                
                if (cselidx >= 0) {
                    objectContainingSelection = getObject(cselidx);
                } else {
                    objectContainingSelection = (MObject) sel.clone();
                }
            }
            
            if (md.atomSetRGBs != null) {
                // The RGB arrays are copied element by element so that colour edits on either
                // document do not affect the other; highlights, focus and dragged object start
                // empty.
                atomSetRGBs = new int[md.atomSetRGBs.length];
                System.arraycopy(md.atomSetRGBs, 0, atomSetRGBs, 0, md.atomSetRGBs.length);
            }
            
            if (md.bondSetRGBs != null) {
                bondSetRGBs = new int[md.bondSetRGBs.length];
                System.arraycopy(md.bondSetRGBs, 0, bondSetRGBs, 0, md.bondSetRGBs.length);
            }

        } else {
            //  Share the original graphics
            mainMChemicalStruct = md.mainMChemicalStruct;
            mainMMoleculeMovie = md.mainMMoleculeMovie;

            properties = md.properties;
            objectContainingSelection = md.objectContainingSelection;
            atomSetRGBs = md.atomSetRGBs;
            bondSetRGBs = md.bondSetRGBs;
        }
    }

    /**
     * clone, cloneMainMolecule and cloneMainMoleculeGraph all go through this method, so a
     * subclass that overrides it changes all three.
     */
    public MDocument cloneDocument() {
        return new MDocument(this);
    }
    
    public final Molecule cloneMainMolecule() {
        // The cast needs the main graph to be a Molecule.
        return (Molecule) (cloneMainMoleculeGraph());
    }
    
    public final MoleculeGraph cloneMainMoleculeGraph() {
        // The whole document is deep-copied and only its main graph is returned.
        return cloneDocument().getMainMoleculeGraph();
    }
    
    public final Object clone() {
        return cloneDocument();
    }

    /**
     * Removes the node from every structure graph and from every frame of every movie in the list;
     * graphs that lack the node are still asked to remove it.
     */
    public void removeNodeFromGraphs(CNode n) {

        for (int i = 0; i < getObjectCount(); i++) {
            MObject o = getObject(i);

            if (o instanceof MChemicalStruct) {
                ((MChemicalStruct) o).getMoleculeGraph().removeNode(n);

            } else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie) o;

                for (int k = 0; k < mm.getMoleculeCount(); k++) {
                    mm.getMolecule(k).removeNode(n);
                }
            }
        }
    }

    /**
     * Sets only each top-level object's own selected flag; their contents are not touched here.
     */
    public void selectAllObjects(boolean select) {

        for (int i = 0; i < getObjectCount(); i++) {
            MObject o = getObject(i);
            o.setSelected(select);
        }
    }

    
    public MObject getObjectContainingSelection() {
        return objectContainingSelection;
    }

    
    /**
     * A non-null newSel clears the selected flag of every object, and with any argument the
     * contents of every object other than newSel are unselected; with null, object flags stay as
     * they are but all contents are cleared.
     */
    public void setObjectContainingSelection(MObject newSel) {

        for (int i = 0; i < getObjectCount(); i++) {
            MObject object = getObject(i);

            if (newSel != null) {
                object.setSelected(false);
            }
            
            if (object != newSel) {
                object.unselectContents();
            }
        }
        
        objectContainingSelection = newSel;
    }

    public boolean isHighlighted(MObject o) {
        return highlightedObjects != null && highlightedObjects.contains(o);
    }

    public void highlight(MObject o) {
        
        // Duplicates are not added, so each object is listed at most once.
        Vector v = highlightedObjects;
        if (v == null) {
            highlightedObjects = (v = new Vector());
        }

        if (!v.contains(o)) {
            v.addElement(o);
        }
    }

    public void unhighlight(MObject o) {
        
        Vector v = highlightedObjects;
        if (v != null) {
            int idx;

            if ((idx = v.indexOf(o)) >= 0) {
                v.removeElementAt(idx);
            }
            
            // Dropping the empty vector keeps the rule that null means no highlights.
            if (v.size() == 0) {
                highlightedObjects = null;
            }
        }
    }

    public void unhighlightAll() {
        highlightedObjects = null;
    }

    

    
    public MObject getDraggedObject() {
        return draggedObject;
    }

    public void setDraggedObject(MObject draggedObject) {
        this.draggedObject = draggedObject;
    }

    public MObject getFocus() {
        return focusObject;
    }

    public void setFocus(MObject focusObject) {
        this.focusObject = focusObject;
    }

    /** Returns the graph that stores the principal molecule. */ 
    public MoleculeGraph getMainMoleculeGraph() {
        return mainMChemicalStruct.getMoleculeGraph();
    }

    /**
     * Installs g as the main graph by wrapping it in a new MChemicalStruct at the old main entry's
     * index; the old entry is replaced through setObject.
     */
    public void setMainMoleculeGraph(MoleculeGraph g) {

        if (g != mainMChemicalStruct.getMoleculeGraph()) {
            int idx = indexOf(mainMChemicalStruct);
            mainMChemicalStruct = new MChemicalStruct(g);
            g.parentDocument = this;
            setObject((MObject) mainMChemicalStruct, idx);            
        }
        
        // Walks the list backwards so removeObject(idx) cannot shift entries not yet checked;
        // checkValidity fills v with atoms for which g is searched for a clone.
        Vector v = new Vector();
        for (int idx = getObjectCount() - 1; idx >= 0; idx--) {
            MObject mobj = getObject(idx);
            if (!mobj.checkValidity(this, v)) {
                
                for (int i = 0; i < v.size(); i++) {
                    MolAtom a1 = (MolAtom) v.elementAt(i);
                    MolAtom a2 = g.findAtomClone(a1);
                    // The atom is swapped in every object only when g holds a different clone of
                    // it.
                    if (a2 != a1 && a2 != null) {
                        replaceAtomInObjects(a1, a2);
                    }
                }

                // After the atom swap the object is checked again with no collector, and removed
                // if still invalid.
                v.setSize(0);                
                if (!mobj.checkValidity(this, null)) {
                    removeObject(idx);
                }
            }
        }
    }

    public MMoleculeMovie getMoleculeMovie() {
        return mainMMoleculeMovie;
    }

    //  Returns the current molecule of the movie if the principal graph is
    //  empty and a movie is present. Otherwise the principal molecule.
    public Molecule getPrimaryMolecule() {
        
        // Example: an empty main graph with a movie present gives the movie's current frame; the
        // same empty graph without a movie gives that graph.
        CGraph g = mainMChemicalStruct.getMoleculeGraph();
        
        if (g.isEmpty() && mainMMoleculeMovie != null) {
            return mainMMoleculeMovie.getCurrentMolecule();
        } else {
            // A main graph that is not a Molecule yields a new empty Molecule that is not linked
            // to this document.
            return (g instanceof Molecule) ? (Molecule) g : new Molecule();
        }
    }
    
    //  Returns the molecules of the movie if the principal graph is empty
    //  and a movie is present, or an array holding the principal molecule.
    public Molecule[] getPrimaryMolecules() {
        
        // Same choice as getPrimaryMolecule, but the whole movie or a one-element array.
        CGraph g = mainMChemicalStruct.getMoleculeGraph();
        
        if (g.isEmpty() && mainMMoleculeMovie != null) {
            return mainMMoleculeMovie.getMolecules();
        } else {
            Molecule[] molarray = new Molecule[1];
            molarray[0] = (g instanceof Molecule) ? (Molecule) g : new Molecule();
            return molarray;
        }
    }

    /**
     * Counts first, then fills an exactly sized array in list order, so the object list and movie
     * sizes must not change between the passes; structures whose graph is not a Molecule are
     * skipped.
     */
    public Molecule[] getAllMolecules() {
        
        int molcount = 0;
        
        for (int idx = 0; idx < getObjectCount(); idx++) {
            MObject mobj = getObject(idx);
            if (mobj instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) mobj).getMoleculeGraph();
                if (g instanceof Molecule) {
                    molcount++;
                }
            } else if (mobj instanceof MMoleculeMovie) {
                molcount += ((MMoleculeMovie)mobj).getMoleculeCount();
            }
        }
        
        Molecule[] mols = new Molecule[molcount];

        molcount = 0;
        for (int idx = 0; idx < getObjectCount(); idx++) {
            MObject mobj = getObject(idx);
            if (mobj instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) mobj).getMoleculeGraph();
                if (g instanceof Molecule) {
                    mols[molcount++] = (Molecule)g;
                }
            } else if (mobj instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)mobj;
                for (int i = 0; i < mm.getMoleculeCount(); i++) {
                    Molecule m = mm.getMolecule(i);
                    mols[molcount++] = m;
                }
            }
        }
        
        return mols;
    }

    /**
     * Same two passes as getAllMolecules, also skipping empty graphs and empty frames; e.g. an
     * empty main structure plus a movie of three frames, one empty, gives an array of two.
     */
    public Molecule[] getAllNonEmptyMolecules() {
        
        int molcount = 0;
        
        for (int idx = 0; idx < getObjectCount(); idx++) {
            MObject mobj = getObject(idx);
            if (mobj instanceof MChemicalStruct) {
                CGraph g = ((MChemicalStruct) mobj).getMoleculeGraph();
                if (g instanceof Molecule && !g.isEmpty()) {
                    molcount++;
                }
            } else if (mobj instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)mobj;
                for (int i = 0; i < mm.getMoleculeCount(); i++) {
                    Molecule m = mm.getMolecule(i);
                    if (!m.isEmpty()) {
                        molcount++;
                    }
                }
            }
        }
        
        Molecule[] mols = new Molecule[molcount];

        molcount = 0;
        for (int idx = 0; idx < getObjectCount(); idx++) {
            MObject mobj = getObject(idx);
            if (mobj instanceof MChemicalStruct) {
                CGraph g = ((MChemicalStruct) mobj).getMoleculeGraph();
                if (g instanceof Molecule && !g.isEmpty()) {
                    mols[molcount++] = (Molecule) g;
                }
            } else if (mobj instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)mobj;
                for (int i = 0; i < mm.getMoleculeCount(); i++) {
                    Molecule m = mm.getMolecule(i);
                    if (!m.isEmpty()) {
                        mols[molcount++] = m;
                    }
                }
            }
        }
        
        return mols;
    }
    
    /**
     * Replaces the main movie in place at the old movie's index, or appends it if the old movie
     * was not in the list; null removes the old movie's entry.
     */
    public void setMoleculeMovie(MMoleculeMovie mm) {
        
        int idx = indexOf(mainMMoleculeMovie);
        mainMMoleculeMovie = mm;
        
        if (mm != null) {
            for (int i = 0; i < mm.getMoleculeCount(); i++) {
                mm.getMolecule(i).parentDocument = this;
            }
            
            if (idx >= 0) {
                setObject((MObject) mainMMoleculeMovie, idx);
            } else {
                addObject((MObject) mainMMoleculeMovie);
            }
            
        } else if (idx >= 0) {
            removeObject(idx);
        }
        
        Vector v = new Vector();
        // The same backward validity pass as in setMainMoleculeGraph, except that each invalid
        // atom is looked up in the movie frames in order and the first clone found is used.
        for (idx = getObjectCount() - 1; idx >= 0; idx--) {
            MObject mobj = getObject(idx);
            if (!mobj.checkValidity(this, v)) {

                // With no new movie there is nothing to map atoms to, so invalid objects are
                // simply rechecked and removed.
                if (mm != null) {
                    for (int i = 0; i < v.size(); i++) {
                        MolAtom a1 = (MolAtom) v.elementAt(i);
                        MolAtom a2 = null;
                        for (int k = 0, kcnt = mm.getMoleculeCount(); k < kcnt && a2 == null; k++) {
                            a2 = mm.getMolecule(k).findAtomClone(a1);
                        }
                        if (a2 != a1 && a2 != null) {
                            replaceAtomInObjects(a1, a2);
                        }
                    }
                }

                v.setSize(0);
                if (!mobj.checkValidity(this, null)) {
                    removeObject(idx);
                }
            }
        }
    }

    public int indexOf(MObject mobj) {
        return objects.indexOf(mobj);
    }
    
    /**
     * The index is applied after removal, so it counts positions in the list without mobj.
     */
    public void moveObject(MObject mobj, int newidx) {
        
        objects.removeElement(mobj);
        objects.insertElementAt(mobj, newidx);
    }
    
    public void moveMainMoleculeGraphToFront() {
        // Moves the entry to the end of the list; nothing happens if it is absent or already last.
        int idx = objects.indexOf(mainMChemicalStruct);
        if (idx >= 0 && idx < objects.size() - 1) {
            objects.removeElementAt(idx);
            objects.addElement(mainMChemicalStruct);
        }
    }
    
    public void moveMoleculeMovieToFront() {
        if (mainMMoleculeMovie != null) {
            int idx = objects.indexOf(mainMMoleculeMovie);
            if (idx >= 0 && idx < objects.size() - 1) {
                objects.removeElementAt(idx);
                objects.addElement(mainMMoleculeMovie);
            }
        }
    }

    public boolean contains(MObject mobj) {
        return objects.contains(mobj);
    }
    
    /**
     * True when every object of md is either held here by identity or is a structure whose graph
     * is contained in one of this document's structure graphs; an empty md gives true.
     */
    public boolean contains(MDocument md) {
        
        for (int i = 0; i < md.getObjectCount(); i++) {
            
            MObject mobj = md.getObject(i);
            boolean found = contains(mobj);
            
            if (!found && mobj instanceof MChemicalStruct) {    
                //
                //  Otherwise check whether one of our graphs contains its graph.
                //
                MoleculeGraph g = ((MChemicalStruct) mobj).getMoleculeGraph();

                for (int j = 0; j < getObjectCount() && !found; j++) {
                    mobj = getObject(j);
                    if (mobj instanceof MChemicalStruct) {
                        found = ((MChemicalStruct) mobj).getMoleculeGraph().contains(g);
                    }
                }
            }
            
            if (!found) {
                return false;
            }
        }   
        
        return true;
    }

    /**
     * Empty objects are ignored; any non-empty object not of instanceClass makes the answer false
     * at once. Example: an empty structure, one non-empty structure and an empty movie, checked
     * with MChemicalStruct, gives true.
     */
    public boolean containsOnlyOne(Class instanceClass) {
        
        int count = 0;
        
        for (int i = 0; i < getObjectCount(); i++) {
         
            MObject mobj = getObject(i);
            
            if (!mobj.isEmpty()) {
                if (instanceClass.isInstance(mobj)) {
                    count++;
                } else {
                    return false;
                }
            }
        }
        
        return count == 1;
    }
    
    public void addObject(MObject mobj) {

        // Appending puts the new object last; structure graphs are linked to this document before
        // addNotify runs.
        objects.addElement(mobj);

        if (mobj instanceof MChemicalStruct) {
            ((MChemicalStruct) mobj).getMoleculeGraph().parentDocument = this;
        }        

        mobj.addNotify();
    }

    public void removeObject(MObject mobj) {
        
        // An object not in the top-level list is looked for as a child of each entry; a parent
        // left empty by the removal is removed as well.
        int idx = objects.indexOf(mobj);
        
        if (idx < 0) {
            // Walking backwards keeps the remaining indexes valid when a parent is removed.
            for (idx = getObjectCount() - 1; idx >= 0; idx--) {
                MObject pmobj = getObject(idx);
                if (mobj.isChildOf(pmobj)) {
                    pmobj.removeChild(mobj);
                    if (pmobj.isEmpty()) {
                        removeObject(idx);
                    }
                }
            }
        } else {
            removeObject(idx);
        }
    }

    public void removeObject(int idx) {

        MObject mobj = getObject(idx);

        // Only the main-structure field is reset here; mainMMoleculeMovie keeps pointing at a
        // removed movie.
        if (mobj == mainMChemicalStruct) {
            mainMChemicalStruct = null;
        }

        // The removed object is notified, dropped from the highlights and cleared as focus; the
        // selection holder and dragged object are left as they are.
        mobj.removeNotify();
        objects.removeElementAt(idx);

        unhighlight(mobj);

        if (mobj == focusObject) {                
            focusObject = null;
        }
    }

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int idx) {
        return (MObject) objects.elementAt(idx);
    }

    public void setObject(MObject newo, int idx) {

      MObject o = getObject(idx);

      // Putting the same instance back is a no-op; otherwise the old object is notified and
      // unhighlighted, and newo gets no addNotify call here.
      if (o != newo) {

        o.removeNotify();
        unhighlight(o);
        objects.setElementAt(newo, idx);
      }
    }
    
    public void removeAtom(MolAtom matom) {

        // Backwards so that removing a non-structure object holding the atom does not skip the
        // next index; structure graphs lose only the atom node.
        for (int idx = getObjectCount() - 1; idx >= 0; idx--) {
            MObject mobj = getObject(idx);
            if (mobj instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) mobj).getMoleculeGraph();
                g.removeNode(matom);
            } else if (mobj.containsAtom(matom)) {
                removeObject(idx);
            }
        }
    }
    
    /**
     * True only while writeObject runs, so package code can tell a write from other calls.
     */
    boolean isSerializing() {
        return serializing;
    }

    /** Removes the contents of the document. It becomes an empty document. */
    public void clear() {

        // Every object is notified of removal, then the list is rebuilt holding only the main
        // structure, whose graph is emptied in place, so its parent link stays valid.
        objectContainingSelection = null;
        
        for (int idx = 0; idx < getObjectCount(); idx++) {
            MObject o = getObject(idx);
            o.removeNotify();
        }

        objects.removeAllElements();
        objects.addElement(mainMChemicalStruct);
        mainMMoleculeMovie = null;

        mainMChemicalStruct.getMoleculeGraph().removeAll(); 
        unhighlightAll();
    }

    /** Query whether the document is empty (contains no graphics or molecule). */
    public boolean isEmpty() {
        CGraph g = getMainMoleculeGraph();
        // Empty means only one entry in the list, an empty main graph and no selection holder, so
        // an empty movie left in the list counts as content.
        return getObjectCount() == 1 && g.isEmpty() && objectContainingSelection == null;
    }

    public void transform(CTransform3D tr) {
        // Transform flags default to 0.
        transform(tr, 0);
    }
    
    public void transform(CTransform3D tr, int transflags) {
        for (int i = 0; i < getObjectCount(); i++) {
            getObject(i).transform(tr, transflags);
        }
    }

    /**
     * Averages the centres of all objects, skipping structures with empty graphs; e.g. centres
     * (0,0,0) and (2,4,0) give (1,2,0), and no counted objects give the origin.
     */
    public DPoint3 calcCenter() {
         
        double x = 0, y = 0, z = 0;
        int count = 0;

        // One scratch point is reused for every object and refilled by each calcCenter call.
        DPoint3 dummy = new DPoint3(0, 0, 0);
        for (int i = 0; i < getObjectCount(); i++) {
            MObject o = getObject(i);
            
            if (o instanceof MChemicalStruct) {
                if (((MChemicalStruct) o).getMoleculeGraph().isEmpty()) {
                    continue;
                }
            }

            o.calcCenter(dummy);
            x += dummy.x; y += dummy.y; z += dummy.z;
            count++;
        }

        if (count != 0) {
            return new DPoint3(x/count, y/count, z/count);
        } else {
            return new DPoint3(0, 0, 0);
        }
    }
    
    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long pos) {
        startPosition = pos;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(long pos) {
        endPosition = pos;
    }

    public final String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String new_fmt) {
        inputFormat = new_fmt;
    }

    public final String exportToFormat(String fmt) throws MolExportException {
        Object oresult = exportToObject(fmt);

        if (oresult != null && oresult instanceof String) {
            String result = (String) oresult;
            int rlen = result.length();
            
            // A single trailing newline is cut only when it is the string's first newline, so only
            // one-line output loses it; e.g. "C1CC1\n" becomes "C1CC1", while two-line output
            // stays as it is.
            if (rlen > 0 && result.indexOf('\n') == rlen - 1) {
                result = result.substring(0, rlen - 1);
            }            
            return result;           
        }
        
        return null;
    }

    public final byte[] exportToBinFormat(String fmt) throws MolExportException {
        Object oresult = exportToObject(fmt);

        if (oresult == null) {
            return null;

        } else if (oresult instanceof String) {
            String result = (String) oresult;
            // Each char is narrowed to its low 8 bits, one byte per char.
            byte[] ba = new byte[result.length()];

            for (int i = 0; i < ba.length; i++) {
                ba[i] = (byte) result.charAt(i);
            }
            
            return ba;

        } else if (oresult instanceof byte[]) {
            return (byte[]) oresult;

        } else {
            // Results that are neither String nor byte[] give null.
            return null;
        }
    }

    public Object exportToObject(String fmt) throws MolExportException {
        
        MolExportModule cpmt = MolExportModule.loadMarvinModule(fmt);

        if (cpmt == null) {
            throw new MolExportException("Cannot export document in unknown format \"" + fmt + "\"");
        }

        Molecule[] subjects = null;

        // Modules that do not export whole documents get the movie frames when a movie exists;
        // document exporters, and documents without a movie, get the main graph alone.
        if (!cpmt.isDocumentExport()) {
            MMoleculeMovie mm = getMoleculeMovie();
            subjects = (mm != null) ? mm.getMolecules() : null;
        }
     
        if (subjects == null) {
            MoleculeGraph g = getMainMoleculeGraph();
            if (g instanceof Molecule) {
                subjects = new Molecule[1];
                subjects[0] = (Molecule) g;
            }
        }

        if (subjects != null) {
            return Molecule.runExport(subjects, fmt, cpmt);
        } else {
            throw new MolExportException("Main molecule graph is not a real Molecule");
        }
    }

    public MPropertyContainer properties() {
        return properties;
    }

    public Color getAtomSetColor(int setno) {
        // The cached Color is used first; otherwise it is built from the packed RGB and stored.
        // Example: after setAtomSetRGB(3, 0xFF0000), set 3 yields red, while set 4 still holds -1
        // and yields null.
        Color c = atomSetColors != null ? atomSetColors[setno] : null;
        if (c == null && atomSetRGBs != null) {
            int rgb = atomSetRGBs[setno];
            if (rgb != -1) {
                if (atomSetColors == null) {
                    atomSetColors = new Color[atomSetRGBs.length];
                }
                atomSetColors[setno] = c = new Color(rgb);
            }
        }
        return c;
    }
    
    public int getAtomSetRGB(int setno) {
        return atomSetRGBs != null ? atomSetRGBs[setno] : -1;
    }
    
    /**
     * The first call creates 64 slots all set to -1, so setno must be 0 to 63 then; afterwards the
     * array length limits the index.
     */
    public void setAtomSetRGB(int setno, int rgb) {
        if (atomSetRGBs == null) {
            atomSetRGBs = new int[64];
            for (int i = 0; i < atomSetRGBs.length; i++) {
                atomSetRGBs[i] = -1;
            }
        }
        atomSetRGBs[setno] = rgb;
        if (atomSetColors != null) {
            // Clears the stale cached Color so the next getter rebuilds it from the new value.
            atomSetColors[setno] = null;
        }
    }
    
    /**
     * Same lazy cache as getAtomSetColor, over the bond-set arrays.
     */
    public Color getBondSetColor(int setno) {
        Color c = bondSetColors != null ? bondSetColors[setno] : null;
        if (c == null && bondSetRGBs != null) {
            int rgb = bondSetRGBs[setno];
            if (rgb != -1) {
                if (bondSetColors == null) {
                    bondSetColors = new Color[bondSetRGBs.length];
                }
                bondSetColors[setno] = c = new Color(rgb);
            }
        }
        return c;
    }
    
    public int getBondSetRGB(int setno) {
        return bondSetRGBs != null ? bondSetRGBs[setno] : -1;
    }
    
    /**
     * Same layout and invalidation as setAtomSetRGB, for bond sets.
     */
    public void setBondSetRGB(int setno, int rgb) {
        if (bondSetRGBs == null) {
            bondSetRGBs = new int[64];
            for (int i = 0; i < bondSetRGBs.length; i++) {
                bondSetRGBs[i] = -1;
            }
        }
        bondSetRGBs[setno] = rgb;
        if (bondSetColors != null) {
            bondSetColors[setno] = null;
        }
    }
        
    /**
     * Every object in the list is asked to swap the atom, whether or not it refers to it.
     */
    void replaceAtomInObjects(MolAtom oldn, MolAtom newn) {
        for (int idx = getObjectCount() - 1; idx >= 0; idx--) {
            getObject(idx).replaceAtom(oldn, newn);
        }
    }
    
    private void writeObject(ObjectOutputStream os) throws IOException {

        // The flag stays on while the objects below are written, so they can check isSerializing.
        serializing = true;

    	//  Format version
    	os.writeByte(3);
    	
    	// Layout: version byte, properties, object count and objects, main-structure index, input
    	// format, two positions, highlight indexes, flag byte, then optional parts.
    	properties.writeExternal(os);
    	
        int cnt = getObjectCount();
        os.writeInt(cnt);

        // Stays -1 when the main structure is not in the list.
        int pidx = -1;
        for (int i = 0; i < cnt; i++) {

            MObject o = getObject(i);
            os.writeObject(o);

            if (o == mainMChemicalStruct) {
                pidx = i;
            }
        }
        
        os.writeInt(pidx);
        os.writeObject(inputFormat);
        
        os.writeLong(startPosition);
        os.writeLong(endPosition);
        
        int hi_cnt = highlightedObjects == null ? 0 : highlightedObjects.size();
        os.writeInt(hi_cnt);
        
        for (int i = 0; i < hi_cnt; i++) {
            pidx = indexOf((MObject) highlightedObjects.elementAt(i));
            os.writeInt(pidx);
        }
        
        // Bit 1 marks a selection holder, 2 atom-set colours, 4 bond-set colours; e.g. a selection
        // holder plus bond colours gives 5.
        byte flags = objectContainingSelection != null ? (byte) 1 : 0;

        if (atomSetRGBs != null) {
            flags |= 2;
        }
        if (bondSetRGBs != null) {
            flags |= 4;
        }
        
        os.writeByte(flags);
        
        if ((flags & 1) != 0) {
            os.writeObject(objectContainingSelection);
        }
        
        if ((flags & 2) != 0) {
            os.writeInt(atomSetRGBs.length);
            for (int i = 0; i < atomSetRGBs.length; i++) os.writeInt(atomSetRGBs[i]);
        }

        if ((flags & 4) != 0) {
            os.writeInt(bondSetRGBs.length);
            for (int i = 0; i < bondSetRGBs.length; i++) os.writeInt(bondSetRGBs[i]);
        }
        
        serializing = false;
    }
    
    private void readObject(ObjectInputStream os)
    throws ClassNotFoundException, IOException {
        // Versions 2 and 3 are read; version 2 has no properties block and gets an empty
        // container.
        byte version = os.readByte();
    	
    	if (version < 2) {
    		throw new IOException("Cannot deserialize document stored in obsolete format (" + version + ")");
    	} else if (version > 3) {
    		throw new IOException("Cannot deserialize document with future version (" + version + ")");
    	}
    	
    	properties = new MPropertyContainer();
    	if (version > 2) {
    		properties.readExternal(os);
    	}
    	
        int cnt = os.readInt();
        objects = new Vector();
        
        for (int i = 0; i < cnt; i++) {
            // addObject relinks each structure graph to this document and sends addNotify, as for
            // objects added at run time.
            addObject((MObject) os.readObject());
        }

        int pidx = os.readInt();
        
        // A stored -1 leaves mainMChemicalStruct null.
        if (pidx >= 0) {
            mainMChemicalStruct = (MChemicalStruct) objects.elementAt(pidx);
        }

        inputFormat = (String) os.readObject();
        startPosition = os.readLong();
        endPosition = os.readLong();

        int hi_cnt = os.readInt();
        // A zero count keeps the rule that null means no highlights.
        highlightedObjects = hi_cnt == 0 ? null : new Vector();
        
        for (int i = 0; i < hi_cnt; i++) {
            int hidx = os.readInt();
            // writeObject stores -1 for a highlighted object missing from the object list.
            if (hidx >= 0) {
                highlightedObjects.addElement(getObject(hidx));
            }
        }

        byte flags = os.readByte();
        
        if ((flags & 1) != 0) {
            // Read as a separate object, so it is the same instance as a list entry only if the
            // stream shares the reference.
            objectContainingSelection = (MObject) os.readObject();
        }
        
        if ((flags & 2) != 0) {
            // Arrays take the stored length, which may differ from the 64 used by the setters.
            atomSetRGBs = new int[os.readInt()];
            for (int i = 0; i < atomSetRGBs.length; i++) atomSetRGBs[i] = os.readInt();
        }

        if ((flags & 4) != 0) {
            bondSetRGBs = new int[os.readInt()];
            for (int i = 0; i < bondSetRGBs.length; i++) bondSetRGBs[i] = os.readInt();
        }
    }
}
