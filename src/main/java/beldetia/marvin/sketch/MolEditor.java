package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The editor model of the sketcher. It holds the document being edited, the selection, the
 * fragment being drawn or dragged (curfrag), the pointer and the object under it, the undo
 * history and the view settings. The canvases feed it mouse gestures through
 * {@link #command(int, int)} and structure edits through the <code>edit</code> and
 * <code>abEdit</code> methods; the sketch modes work on it during a gesture.
 * <p>
 * Gesture codes of <code>command</code>: 1 moved, 2 dragged, 3 entered, 4 exited, 5 pressed,
 * 6 pressed with a click count above 1, 7 released, 8 modifiers changed. The result is above 0
 * when the canvas must repaint, above 1 when a piece was placed.
 * <p>
 * Coordinates: the pointer is kept in molecule coordinates; "screen" positions are the ones
 * transformed by the painter's rotation. Distances for hit tests and joins are the stick
 * distance times 1.54 (one standard bond).
 */
public class MolEditor implements Serializable {

    private static final long serialVersionUID = -2811407626125359137L;

    /** Pointer moves smaller than this (in pixels) after a press do not count as a drag. */
    private static final int DRAG_THRESHOLD = 3;

    /** Standard bond length in Angstroms. */
    private static final double BOND_LENGTH = 1.54;

    // ---- gesture state read and written by the sketch modes and modules

    public boolean bondrawMode = false;
    public boolean dragPending = false;
    public boolean extendingSelection = false;
    public boolean joinEnabled = false;
    public boolean keepMoveMode = false;
    public boolean moveAtomGroup = false;
    public boolean moveMolecule = false;
    public boolean pressed = false;
    public transient MolJoin currentJoin = null;
    public transient MolJoin dragJoin = null;
    public transient MolJoin joinTarget = null;
    public transient Molecule flyingAtomMol = null;
    public transient MoleculeGraph flyingBondMol = null;
    public transient Object moveState = null;
    public transient MObject movedObject = null;
    public transient Sgroup[] pntSgroups = new Sgroup[0];

    // ---- model

    private MDocument doc;
    private transient MSelectionDocument selDoc;
    private transient MDocument curfrag;
    private transient SketchMode sketchMode = null;
    private transient PointedObject pointedObject = null;
    private transient PointedObject menuObject = null;
    private transient MolBond pntbond = null;
    private transient MolPainter painter;
    private transient CallbackIface canvas;
    private transient Hashtable modules = new Hashtable();
    private transient MObjectPlugger plugger = null;
    private transient DataSgroup dataSgroupObject = null;
    private transient boolean dataSgroupLabelMoving = false;

    // ---- pointer and gesture

    private DPoint3 pointer = new DPoint3(0, 0, 0);
    private DPoint3 prevPointer = new DPoint3(0, 0, 0);
    private DPoint3 pressPointer = new DPoint3(0, 0, 0);
    private int modifiers = 0;
    private boolean dragged = false;
    private boolean active = false;
    private boolean inside = false;
    private int moveMode = 0;
    private boolean moveModePersistent = false;
    private int lastBondFlags = 1;

    // ---- history

    private transient Vector history = new Vector();
    private transient int historyPos = -1;
    private int undoDepth = 50;
    private boolean historizeEnabled = true;
    private boolean changed = false;
    private boolean changedByEditing = false;

    // ---- view and settings

    private Point corner = new Point(0, 0);
    private Dimension screen = new Dimension(0, 0);
    private double atomSize = 0.4;
    private double bondWidth = 0.18;
    private double stickdst = 0.3;
    private double mergedst = 0.1;
    private int chiralitySupport = 0;
    private boolean reactionSupported = true;
    private boolean bondDraggedAlong = false;
    private int[] allowedElements = null;
    private boolean anyAtomAllowed = true;
    private boolean queryAtomsAllowed = true;
    private boolean atomStringsAllowed = true;
    private boolean extraBondsAllowed = true;

    /**
     * Creates an editor with an empty document.
     * @param painter the painter of the canvas
     * @param canvas  receives "internalError" and "fireMolPropertyChange" callbacks
     */
    public MolEditor(MolPainter painter, CallbackIface canvas) {
        this.painter = painter;
        this.canvas = canvas;
        setDocument(new MDocument(new Molecule()));
        clearHistory();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        modules = new Hashtable();
        pntSgroups = new Sgroup[0];
        selDoc = createSelectionDocument(doc);
        curfrag = createFragmentDocument(doc);
        history = new Vector();
        clearHistory();
    }

    // =====================================================================
    // Static helpers

    /**
     * An empty selection document (with a SelectionMolecule main graph) for <code>doc</code>.
     */
    public static MSelectionDocument createSelectionDocument(MDocument doc) {
        return new MSelectionDocument(new SelectionMolecule());
    }

    /**
     * An empty fragment document (with a SelectionMolecule main graph) for <code>doc</code>.
     */
    public static MDocument createFragmentDocument(MDocument doc) {
        return new MSelectionDocument(new SelectionMolecule());
    }

    /**
     * An empty selection molecule for the graph of <code>m</code>.
     */
    public static SelectionMolecule createSelectionMolecule(Molecule m) {
        return new SelectionMolecule();
    }

    /**
     * Adds the atom and its bonds to atoms already in <code>g</code>, and marks it selected.
     */
    public static void addAtomTo(MolAtom a, CGraph g) {
        if (!g.contains(a)) {
            g.add(a);
        }
        for (int i = 0; i < a.getEdgeCount(); i++) {
            CEdge e = a.getEdge(i);
            if (!g.contains(e) && g.contains(e.getOtherNode(a))) {
                g.add(e);
            }
        }
        a.setSelected(true);
    }

    /**
     * Adds the atom to the selection unless it is already there.
     */
    public static void addAtomToSelection(MolAtom a, MoleculeGraph sel) {
        if (!sel.contains(a)) {
            addAtomTo(a, sel);
        }
    }

    private static final String[] BOND_KEYS = {
        "kot0", "kot1", "kot2", "kot3", "kot4", "kot5", "kot6", "kot7",
        "kot123", "kotup", "kotdn", "kotei", "kotct", "kotctu"
    };
    private static final int[] BOND_FLAGS = {
        0, 1, 2, 3, 4, 5, 6, 7, 1, 9, 17, 25, 98, 130
    };
    private static final String[] BOND_LABELS = {
        "Any", "Single", "Double", "Triple", "Aromatic", "Single or Double",
        "Single or Aromatic", "Double or Aromatic", "Single", "Single Up", "Single Down",
        "Single Up or Down", "Double Cis or Trans", "Double C/T or Unspec"
    };

    private static int bondKeyIndex(String key) {
        for (int i = 0; i < BOND_KEYS.length; i++) {
            if (BOND_KEYS[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A two-atom molecule with the bond of the given key (kot0..kot7, kot123, kotup, kotdn,
     * kotei, kotct, kotctu), or null for an unknown key.
     */
    public static Molecule getBondMol(String key) {
        int i = bondKeyIndex(key);
        return i < 0 ? null : BondSM.createBondMol(BOND_FLAGS[i]);
    }

    /**
     * The menu label of the bond key, or the key itself when it is unknown.
     */
    public static String getBondLabel(String key) {
        int i = bondKeyIndex(key);
        return i < 0 ? key : BOND_LABELS[i];
    }

    // =====================================================================
    // Model access

    public Molecule getMol() {
        return (Molecule)doc.getMainMoleculeGraph();
    }

    public MDocument getDocument() {
        return doc;
    }

    public MSelectionDocument getSelectionDocument() {
        return selDoc;
    }

    public SelectionMolecule getSelectionMolecule() {
        return (SelectionMolecule)selDoc.getMainMoleculeGraph();
    }

    public MDocument getCurfrag() {
        return curfrag;
    }

    public void setCurfrag(MDocument frag) {
        curfrag = frag;
    }

    /** Empties the fragment being drawn or dragged. */
    public void clearCurfrag() {
        curfrag = createFragmentDocument(doc);
    }

    public void setCurfragJoin(MolJoin j) {
        currentJoin = j;
    }

    /** The molecule of the current tool, or null. */
    public Molecule getPiece() {
        return sketchMode != null ? sketchMode.toMolecule() : null;
    }

    public MolPainter getPainter() {
        return painter;
    }

    public void setPainter(MolPainter p) {
        painter = p;
    }

    public int getMolDim() {
        int d = getMol().getDim();
        return d == 3 ? 3 : 2;
    }

    public boolean isEmpty() {
        return doc.isEmpty();
    }

    public int indexOf(MolAtom a) {
        return getMol().getGraphUnion().indexOf(a);
    }

    public int indexOf(MolBond b) {
        return getMol().getGraphUnion().indexOf(b);
    }

    /** The id of the R-group definition that contains the atom, or -1. */
    public int rgroupIdOf(MolAtom a) {
        Molecule mol = getMol();
        return mol instanceof RgMolecule ? ((RgMolecule)mol).rgroupIdOf(a) : -1;
    }

    /**
     * A copy of the selection as a molecule in a document of its own.
     */
    public Molecule getMolSelection() {
        MoleculeGraph u = getMol().getGraphUnion();
        SelectionMolecule sel = getSelectionMolecule();
        MDocument d = doc.cloneDocument();
        Molecule m = (Molecule)d.getMainMoleculeGraph();
        MoleculeGraph cu = m.getGraphUnion();
        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            MObject o = doc.getObject(i);
            if (!(o instanceof MChemicalStruct) && !selDoc.contains(o)) {
                d.removeObject(i);
            }
        }
        for (int i = u.getAtomCount() - 1; i >= 0; i--) {
            if (!sel.contains(u.getAtom(i))) {
                d.removeAtom(cu.getAtom(i));
            }
        }
        d.selectAllObjects(false);
        return m;
    }

    private void setDocument(MDocument d) {
        Molecule old = doc != null ? getMol() : null;
        doc = d;
        selDoc = createSelectionDocument(d);
        curfrag = createFragmentDocument(d);
        pointedObject = null;
        menuObject = null;
        pntbond = null;
        pntSgroups = new Sgroup[0];
        currentJoin = dragJoin = joinTarget = null;
        flyingAtomMol = null;
        flyingBondMol = null;
        dataSgroupObject = null;
        dataSgroupLabelMoving = false;
        d.selectAllObjects(false);
        if (sketchMode != null) {
            sketchMode.reset();
        }
        if (old != null && old != getMol()) {
            fireMolChange(old);
        }
    }

    private void fireMolChange(Molecule old) {
        if (canvas != null) {
            canvas.callback("fireMolPropertyChange", new Molecule[] {old, getMol()});
        }
    }

    public void internalError(Throwable t) {
        if (canvas != null) {
            canvas.callback("internalError", t);
        } else {
            t.printStackTrace();
        }
    }

    // =====================================================================
    // Modules

    private CallbackIface getModule(String name) {
        CallbackIface m = (CallbackIface)modules.get(name);
        if (m == null) {
            m = (CallbackIface)MarvinModule.load("sketch." + name, this);
            if (m == null) {
                throw new IllegalStateException("sketcher module " + name + " is missing");
            }
            m.callback("init", this);
            modules.put(name, m);
        }
        return m;
    }

    private Object callModule(String module, String command, Object arg) {
        return getModule(module).callback(command, arg);
    }

    private boolean callBoolean(String module, String command, Object arg) {
        Object r = callModule(module, command, arg);
        return r instanceof Boolean && ((Boolean)r).booleanValue();
    }

    /**
     * Calls "Module.command" of a sketcher module with the argument and returns its Integer
     * result.
     */
    public int callInteger(String cmd, Object arg) {
        int dot = cmd.indexOf('.');
        Object r = callModule(cmd.substring(0, dot), cmd.substring(dot + 1), arg);
        return r instanceof Integer ? ((Integer)r).intValue() : 0;
    }

    // =====================================================================
    // Sketch modes

    /**
     * The sketch mode of a molecule: an atom mode for a lone plain atom, a bond mode for a lone
     * bond, a graphics mode for a lone graphics object, a molecule mode otherwise.
     * @param m      the molecule
     * @param centre whether the location of the molecule is set to its centre
     * @param panel  the calling panel or null
     */
    public SketchMode createSM(Molecule m, boolean centre, Object panel) {
        if (m == null) {
            return null;
        }
        MDocument d = m.getDocument();
        if (centre || m.getLocation() == null) {
            m.setLocation(d != null ? d.calcCenter() : m.calcCenter());
        }
        boolean single = d == null || d.getObjectCount() == 1;
        if (single && m.isAtom() && !(m.getAtom(0) instanceof beldetia.struc.sgroup.SgroupAtom)) {
            return new AtomSM(this, (MolAtom)m.getAtom(0).clone());
        }
        if (single && m.isBond()) {
            return new BondSM(this, m.getBond(0).getFlags());
        }
        if (m.isEmpty() && d != null && d.getObjectCount() == 2) {
            MObject o = d.getObject(0) instanceof MChemicalStruct ? d.getObject(1) : d.getObject(0);
            String name = plugger != null ? plugger.nameOf(o) : null;
            String descr = name != null ? plugger.getCommandDescription(name) : null;
            SketchMode sm = descr != null ? loadSM(descr, panel) : null;
            if (sm instanceof MObjectSM) {
                ((MObjectSM)sm).setObject((MObject)o.clone());
                return sm;
            }
            return new MObjectSM(this, (MObject)o.clone());
        }
        return new MoleculeSM(this, m);
    }

    /**
     * Instantiates the graphics mode <code>beldetia.marvin.sketch.modules.&lt;description&gt;</code>
     * with the object its own constructor makes (the plugger's object is only the menu icon).
     */
    public SketchMode loadSM(String description, Object panel) {
        try {
            Class c = Class.forName("beldetia.marvin.sketch.modules." + description);
            SketchMode sm = (SketchMode)c.getDeclaredConstructor().newInstance();
            sm.setEditor(this);
            return sm;
        } catch (Exception ex) {
            internalError(ex);
            return null;
        }
    }

    public SketchMode getSketchMode() {
        return sketchMode;
    }

    /**
     * Sets the mode; setting the current mode again recomputes the state that depends on it.
     */
    public void setSketchMode(SketchMode sm, boolean keepFragment) {
        if (sketchMode != null && sm != sketchMode) {
            sketchMode.reset();
        }
        sketchMode = sm;
        if (sm != null) {
            sm.setEditor(this);
            sm.onPoint(getPointerPos());
            Molecule piece = sm.toMolecule();
            if (piece != null && piece.isBond()) {
                lastBondFlags = piece.getBond(0).getFlags();
            }
        }
        if (!pressed) {
            currentJoin = null;
            if (!keepFragment) {
                clearCurfrag();
            }
            refresh();
        }
    }

    public int getLastBondFlags() {
        return lastBondFlags;
    }

    /** Gives the atom of a map-number piece the next free map number. */
    public void setFreePieceMap() {
        if (sketchMode instanceof AtomSM) {
            MolAtom a = ((AtomSM)sketchMode).getAtom();
            if (a.getAtno() == 210) {
                a.setAtomMap(findFreeAtomMap());
            }
        }
    }

    /** One more than the largest atom map number in the molecule. */
    public int findFreeAtomMap() {
        MoleculeGraph u = getMol().getGraphUnion();
        int max = 0;
        for (int i = 0; i < u.getAtomCount(); i++) {
            max = Math.max(max, u.getAtom(i).getAtomMap());
        }
        return max + 1;
    }

    /** Whether the valence of the atom allows one more bond. */
    public boolean canHaveMoreBonds(MolAtom a) {
        int z = a.getAtno();
        if (z <= 0 || z > 109) {
            return z != 111;
        }
        int max = MolAtom.maxAbsOxStateOf(z);
        return max > 0 && a.twicesumbonds(false, false) / 2 + Math.abs(a.getCharge()) < max;
    }

    /** Whether a branch can be added to the atom of the molecule. */
    public boolean isBranchable(MolAtom a) {
        return getMol().getGraphUnion().contains(a) && canHaveMoreBonds(a);
    }

    // =====================================================================
    // Pointer and hit testing

    public DPoint3 getPointerPos() {
        return new DPoint3(pointer);
    }

    /**
     * Moves the pointer and finds the object under it.
     * @return whether the pointer moved or the pointed object changed
     */
    public boolean setPointerPos(DPoint3 p) {
        boolean moved = p.x != pointer.x || p.y != pointer.y || p.z != pointer.z;
        prevPointer.set(pointer);
        pointer.set(p);
        if (pressed && !dragged && distanceInPixels(pressPointer, pointer) > DRAG_THRESHOLD) {
            dragged = true;
        }
        Object oldTarget = pointedObject != null ? pointedObject.getTarget() : null;
        if (sketchMode != null) {
            sketchMode.onPoint(getPointerPos());
        }
        findPointedObject();
        Object newTarget = pointedObject != null ? pointedObject.getTarget() : null;
        if (!pressed && moved) {
            refresh();
        }
        boolean preview = !pressed && inside && (sketchMode instanceof AtomSM
                || isPlacingMode(sketchMode) || (sketchMode != null && sketchMode.isPreviewing()));
        return oldTarget != newTarget || (moved && preview);
    }

    /** Sets the pointer without a hit test. */
    public void setPointerPos0(DPoint3 p) {
        prevPointer.set(pointer);
        pointer.set(p);
    }

    private double distanceInPixels(DPoint3 a, DPoint3 b) {
        double s = painter != null ? painter.getScale() : 1;
        double dx = a.x - b.x, dy = a.y - b.y;
        return Math.sqrt(dx * dx + dy * dy) * s;
    }

    /** The pointer transformed by the painter's rotation. */
    public DPoint3 getScreenPointerPos() {
        return transformLocation(pointer);
    }

    /** The point transformed by the painter's rotation. */
    public DPoint3 transformLocation(DPoint3 p) {
        DPoint3 r = new DPoint3(p);
        if (painter != null) {
            painter.getRTransformRef().transform(r);
        }
        return r;
    }

    /** The pointer movement since the previous pointer update. */
    public DPoint3 getPointerPosDiff() {
        return new DPoint3(pointer.x - prevPointer.x, pointer.y - prevPointer.y,
                           pointer.z - prevPointer.z);
    }

    /**
     * A point of the atoms under the pointer, or a free point at the pointer.
     */
    public MPoint getMPointerPos(boolean b) {
        if (pointedObject instanceof AtomPO && isInMol(((AtomPO)pointedObject).getAtom())) {
            return new MAtomSetPoint(new MolAtom[] {((AtomPO)pointedObject).getAtom()});
        }
        if (pointedObject instanceof BondPO || pointedObject instanceof AtomPairPO) {
            return pointedObject.getPoint();
        }
        return new MPoint(pointer.x, pointer.y, pointer.z);
    }

    public PointedObject getPointedObject() {
        return pointedObject;
    }

    public void setPointedObject(PointedObject po) {
        pointedObject = po;
        if (po == null) {
            pntbond = null;
        }
    }

    public void setPntbond(MolBond b) {
        pntbond = b;
    }

    /**
     * The object of the object menu: the pointed object, else a lone selected atom or bond.
     */
    public PointedObject getObjectForMenu() {
        if (pointedObject != null && !(pointedObject instanceof AtomPO
                && !isInMol(((AtomPO)pointedObject).getAtom()))) {
            return pointedObject;
        }
        SelectionMolecule sel = getSelectionMolecule();
        if (sel.getAtomCount() == 1) {
            return new AtomPO(sel.getAtom(0));
        }
        if (sel.getAtomCount() == 2 && sel.getBondCount() == 1) {
            return new BondPO(sel.getBond(0));
        }
        return null;
    }

    /** The object under the pointer when the popup menu was asked for. */
    public PointedObject getObjectForPopup() {
        PointedObject po = pointedObject;
        if (po instanceof AtomPO && !isInMol(((AtomPO)po).getAtom())) {
            po = null;
        }
        menuObject = po;
        return po;
    }

    public Object getObjectAtPointer() {
        return pointedObject != null ? pointedObject.getTarget() : null;
    }

    public int getModifiers() {
        return modifiers;
    }

    private boolean isInMol(MolAtom a) {
        return a != null && getMol().getGraphUnion().contains(a);
    }

    private double hitDistance() {
        return stickdst * BOND_LENGTH;
    }

    private CTransform3D rtransform() {
        return painter != null ? painter.getRTransform() : new CTransform3D();
    }

    private void findPointedObject() {
        SketchMode sm = sketchMode;
        // A mode may point at an atom outside the molecule (the start of a new atom); it stays
        // pointed during the gesture unless something else is hit.
        PointedObject keep = pressed && pointedObject instanceof AtomPO
                && !isInMol(((AtomPO)pointedObject).getAtom()) ? pointedObject : null;
        MoleculeGraph g = getMol().getGraphUnion();
        DPoint3 sp = getScreenPointerPos();
        CTransform3D rt = rtransform();
        double r = hitDistance();
        MoleculeGraph frag = curfrag.getMainMoleculeGraph();
        PointedObject po = null;

        MolAtom[] atoms = sm != null ? sm.getAtoms(g) : g.getAtomArray();
        if (pressed && !frag.isEmpty()) {
            Vector v = new Vector();
            for (int i = 0; i < atoms.length; i++) {
                if (!frag.contains(atoms[i])) {
                    v.addElement(atoms[i]);
                }
            }
            atoms = new MolAtom[v.size()];
            v.copyInto(atoms);
        }
        MolAtom a = MolJoin.nearestAtomWithin(atoms, sp.x, sp.y, r, true, rt);
        if (a != null) {
            po = new AtomPO(a);
        } else if (sm == null || sm.isBondSelectable()) {
            MolBond[] bonds = sm != null ? sm.getBonds(g) : g.getBondArray();
            if (pressed && !frag.isEmpty()) {
                Vector v = new Vector();
                for (int i = 0; i < bonds.length; i++) {
                    if (!frag.contains(bonds[i].getAtom1()) && !frag.contains(bonds[i].getAtom2())) {
                        v.addElement(bonds[i]);
                    }
                }
                bonds = new MolBond[v.size()];
                v.copyInto(bonds);
            }
            MolBond b = MolJoin.nearestBond(bonds, sp.x, sp.y, r, rt);
            if (b != null) {
                po = new BondPO(b);
            }
        }
        if (po == null && sm != null) {
            // an atom group the mode offers (electron flow: a flow atom and an unbonded atom),
            // hit near its middle
            MolAtom[][] groups = sm.getAtomGroups(g);
            double gr = sm.getScale() * BOND_LENGTH;
            for (int i = 0; i < groups.length; i++) {
                double d = new MAtomSetPoint(groups[i]).distanceFrom(sp.x, sp.y, rt);
                if (d <= gr) {
                    gr = d;
                    po = new AtomPairPO(groups[i]);
                }
            }
        }
        if (po == null && painter != null) {
            // an S-group bracket, or the label of a data S-group (flag)
            DPoint3 p = new DPoint3(pointer);
            painter.calcGP(p);
            for (int k = 0; po == null && k < getMol().getSgroupCount(); k++) {
                int part = painter.findSgroupPart(getMol().getSgroup(k), p.x, p.y,
                                                  r * painter.getScale() / 2);
                if (part != 0) {
                    SgroupPO spo = new SgroupPO(getMol().getSgroup(k));
                    spo.flag = part == 2;
                    po = spo;
                }
            }
        }
        if (po == null) {
            double[] dist = new double[1];
            MObject o = findNearestObject(sp.x, sp.y, dist);
            if (o != null && dist[0] <= r && !(pressed && curfrag.contains(o))) {
                po = new MObjectPO(o);
            }
        }
        if (po == null) {
            po = keep;
        }
        // keep the same pointed object instance while its target does not change
        if (po != null && pointedObject != null && po.getClass() == pointedObject.getClass()
                && po.getTarget() == pointedObject.getTarget()) {
            po = pointedObject;
        }
        pointedObject = po;
        pntbond = po instanceof BondPO ? ((BondPO)po).getBond() : null;
        Sgroup sg = po instanceof AtomPO && isInMol(((AtomPO)po).getAtom())
                ? getMol().findSgroupContaining(((AtomPO)po).getAtom()) : null;
        pntSgroups = sg != null ? new Sgroup[] {sg} : new Sgroup[0];
    }

    /**
     * The graphics object nearest to the (rotation-transformed) point; its distance goes to
     * <code>dist[0]</code>. Returns null when the document has no graphics object.
     */
    public MObject findNearestObject(double x, double y, double[] dist) {
        MObject best = null;
        double bestd = Double.MAX_VALUE;
        CTransform3D rt = rtransform();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                continue;
            }
            double d = o.distanceFrom(x, y, rt);
            if (d < bestd) {
                bestd = d;
                best = o;
            }
        }
        if (dist != null && dist.length > 0) {
            dist[0] = bestd;
        }
        return best;
    }

    /** The object containing the selection, or the focused object. */
    public MObject getParentObject() {
        MObject o = doc.getObjectContainingSelection();
        return o != null ? o : doc.getFocus();
    }

    // =====================================================================
    // Gestures

    /**
     * Handles a mouse gesture, see the class comment for the codes.
     */
    public int command(int code, int mods) {
        SketchMode sm = sketchMode;
        int oldMods = modifiers;
        modifiers = mods;
        if (sm == null) {
            return 0;
        }
        int rc = 0;
        try {
            switch (code) {
            case 1:
                inside = true;
                rc = sm.mouseMoved(mods) ? 1 : 0;
                break;
            case 2:
                if (!pressed) {
                    return 0;
                }
                if (!dragged) {
                    return 0;
                }
                rc = sm.mouseDragged(mods) ? 1 : 0;
                break;
            case 3:
                inside = true;
                refresh();
                rc = 1;
                break;
            case 4:
                inside = false;
                if (!pressed) {
                    if (isPlacingMode(sm)) {
                        clearCurfrag();
                    }
                    currentJoin = null;
                    pointedObject = null;
                    pntbond = null;
                }
                rc = 1;
                break;
            case 5:
            case 6:
                inside = true;
                pressed = true;
                dragged = false;
                active = true;
                joinEnabled = false;
                joinTarget = null;
                dragJoin = null;
                pressPointer.set(pointer);
                menuObject = pointedObject;
                if (sm instanceof SelectSM && (mods & InputEvent.SHIFT_MASK) == 0
                        && !moveModePersistent && isPointedSelected()) {
                    if ((mods & (InputEvent.ALT_MASK | InputEvent.META_MASK)) != 0) {
                        moveAtomGroup = true;
                    } else {
                        moveMolecule = true;
                    }
                }
                rc = sm.mousePressed(code == 6, mods);
                break;
            case 7:
                if (!pressed) {
                    return 0;
                }
                if (isPlacingMode(sm) && !dragged && !moveModePersistent
                        && !curfrag.getMainMoleculeGraph().isEmpty()) {
                    placeFragment();
                }
                rc = sm.mouseReleased(mods, true);
                pressed = false;
                dragged = false;
                active = false;
                moveMolecule = false;
                moveAtomGroup = false;
                selectionChanged();
                if (isPlacingMode(sm)) {
                    refresh();
                }
                break;
            case 8:
                rc = sm.modifiersChanged(oldMods);
                break;
            default:
                break;
            }
        } catch (RuntimeException ex) {
            pressed = false;
            dragged = false;
            internalError(ex);
        }
        return rc;
    }

    private boolean isPointedSelected() {
        PointedObject po = pointedObject;
        if (po instanceof AtomPO) {
            return ((AtomPO)po).getAtom().isSelected() && isInMol(((AtomPO)po).getAtom());
        }
        if (po instanceof BondPO) {
            MolBond b = ((BondPO)po).getBond();
            return b.getAtom1().isSelected() && b.getAtom2().isSelected();
        }
        if (po instanceof MObjectPO) {
            return ((MObjectPO)po).getObject().isSelected();
        }
        return false;
    }

    /** Molecule modes (templates) place a copy of their molecule. */
    private static boolean isPlacingMode(SketchMode sm) {
        return sm instanceof MoleculeSM;
    }

    /** Joins the previewed piece into the molecule where it is. */
    private void placeFragment() {
        synchronized (getMol().getLock()) {
            MolJoin j = currentJoin != null ? currentJoin : makeJoin(curfrag.getMainMoleculeGraph(), null);
            join(j, curfrag, true, false);
            restoreNonReactionIfPossible();
            currentJoin = null;
        }
    }

    private MolJoin makeJoin(MoleculeGraph frag, MolAtom joinAtom) {
        return new MolJoin(getMol(), frag, stickdst * BOND_LENGTH, mergedst * BOND_LENGTH,
                           joinAtom, rtransform());
    }

    /**
     * Recomputes the preview of a molecule mode: a copy of the piece at the pointer and its join
     * with the molecule.
     */
    public void refresh() {
        SketchMode sm = sketchMode;
        if (isPlacingMode(sm) && !pressed && inside) {
            Molecule piece = sm.toMolecule();
            if (piece == null || piece.isEmpty() && (piece.getDocument() == null
                    || piece.getDocument().getObjectCount() <= 1)) {
                clearCurfrag();
                currentJoin = null;
                return;
            }
            Molecule copy = MoleculeSM.copyMolecule(piece);
            MDocument d = copy.getDocument();
            curfrag = d != null ? d : new MDocument(copy);
            curfrag.selectAllObjects(false);
            currentJoin = copy.isEmpty() ? null : makeJoin(copy, null);
        }
    }

    public boolean isDragged() {
        return dragged;
    }

    public void setDragged(boolean b) {
        dragged = b;
    }

    public void setActive(boolean b) {
        active = b;
    }

    /**
     * Moves the fragment of a molecule mode with the pointer and recomputes its join.
     */
    public boolean dragCurfrag(boolean b) {
        MoleculeGraph frag = curfrag.getMainMoleculeGraph();
        if (frag.isEmpty() && curfrag.getObjectCount() <= 1) {
            return false;
        }
        DPoint3 d = getPointerPosDiff();
        CTransform3D t = new CTransform3D();
        t.setTranslation(d.x, d.y, d.z);
        curfrag.transform(t);
        dragJoin = frag.isEmpty() ? null : makeJoin(frag, null);
        return true;
    }

    /**
     * Moves (move mode 0 or 1) or rotates (2: in plane, 3: in space) the dragged fragment.
     */
    public boolean handleDrag(boolean b) {
        MoleculeGraph frag = curfrag.getMainMoleculeGraph();
        if (frag.isEmpty() && curfrag.getObjectCount() <= 1) {
            return false;
        }
        DPoint3 diff = getPointerPosDiff();
        if (diff.x == 0 && diff.y == 0 && diff.z == 0) {
            return false;
        }
        CTransform3D t = new CTransform3D();
        if (moveMode == 2 || moveMode == 3) {
            DPoint3 c = new DPoint3();
            calcFragCenter(c);
            if (moveMode == 2) {
                double a0 = Math.atan2(prevPointer.y - c.y, prevPointer.x - c.x);
                double a1 = Math.atan2(pointer.y - c.y, pointer.x - c.x);
                t.setRotation(0, 0, 1, a1 - a0);
            } else {
                double len = Math.sqrt(diff.x * diff.x + diff.y * diff.y);
                t.setRotation(-diff.y, diff.x, 0, len / BOND_LENGTH);
            }
            t.setRotationCenter(c);
        } else {
            t.setTranslation(diff.x, diff.y, diff.z);
        }
        synchronized (getMol().getLock()) {
            for (int i = 0; i < frag.getAtomCount(); i++) {
                DPoint3 p = frag.getAtom(i).getLocation();
                t.transform(p);
                frag.getAtom(i).setLocation(p);
            }
            for (int i = 0; i < curfrag.getObjectCount(); i++) {
                MObject o = curfrag.getObject(i);
                if (!(o instanceof MChemicalStruct)) {
                    o.transform(t, 0);
                }
            }
            if (!frag.isEmpty()) {
                joinTarget = makeJoin(frag, null);
            }
            joinEnabled = true;
        }
        return true;
    }

    private void calcFragCenter(DPoint3 c) {
        MoleculeGraph frag = curfrag.getMainMoleculeGraph();
        if (!frag.isEmpty()) {
            frag.calcCenter(c);
        } else {
            c.set(curfrag.calcCenter());
        }
    }

    /** Whether dragging from here would start a drag and drop of the selection. */
    public boolean maybeDnDDrag() {
        return pressed && (modifiers & InputEvent.CTRL_MASK) != 0 && isPointedSelected();
    }

    public int getMoveMode() {
        return moveMode;
    }

    public void setMoveMode(int mode, boolean persistent) {
        moveMode = mode;
        moveModePersistent = mode != 0 && persistent;
    }

    public boolean isMoveModePersistent() {
        return moveModePersistent;
    }

    /**
     * Joins the fragment into the molecule through the join (made here when null).
     * @return the document of the merged atoms, or null when nothing was merged
     */
    public MDocument join(MolJoin j, MDocument frag, boolean autoArom, boolean selectAfter) {
        MoleculeGraph g = frag.getMainMoleculeGraph();
        if (g.isEmpty()) {
            moveFragmentObjects(frag);
            return null;
        }
        if (j == null) {
            j = makeJoin(g, null);
        }
        SelectionMolecule s = j.join(g, autoArom, selectAfter);
        getMol().valenceCheck();
        return s != null ? new MSelectionDocument(s) : null;
    }

    /** Graphics objects of a fragment without atoms that are not in the document are added to it. */
    private void moveFragmentObjects(MDocument frag) {
        if (frag == doc) {
            return;
        }
        for (int i = 0; i < frag.getObjectCount(); i++) {
            MObject o = frag.getObject(i);
            if (!(o instanceof MChemicalStruct) && !doc.contains(o)) {
                doc.addObject(o);
            }
        }
    }

    public void updateAfterJoin() {
        joinTarget = null;
        joinEnabled = false;
        getMol().valenceCheck();
    }

    /** A reaction without arrow becomes a plain molecule again. */
    public void restoreNonReactionIfPossible() {
        Molecule mol = getMol();
        if (mol instanceof RxnMolecule && ((RxnMolecule)mol).getReactionArrow() == null) {
            Molecule m = new Molecule();
            m.fuse(mol.getGraphUnion());
            doc.setMainMoleculeGraph(m);
        }
    }

    /**
     * Makes <code>mol</code> the fragment in flight; <code>template</code> is the piece it was
     * made from. A bond starts at the atom under the pointer, or at the pointer.
     */
    public void putMolecule(Molecule mol, Molecule template) {
        if (mol.isBond()) {
            DPoint3 start = getPointerPos();
            if (pointedObject instanceof AtomPO && isInMol(((AtomPO)pointedObject).getAtom())) {
                start = ((AtomPO)pointedObject).getAtom().getLocation();
            }
            mol.getAtom(0).setLocation(start);
            mol.getAtom(1).setLocation(start);
        }
        MDocument d = mol.getDocument();
        curfrag = d != null ? d : new MDocument(mol);
    }

    /** The molecule whose geometry the flying fragment follows. */
    public void startFlying(Molecule m) {
        flyingBondMol = m;
        dragPending = true;
    }

    /**
     * Ends a flight: a fragment still in flight lands where it is, joined to the atoms under it.
     */
    public void resetFlying() {
        MoleculeGraph g = curfrag.getMainMoleculeGraph();
        if (!g.isEmpty()) {
            synchronized (getMol().getLock()) {
                join(makeJoin(g, null), curfrag, false, false);
                restoreNonReactionIfPossible();
            }
        }
        clearCurfrag();
        flyingBondMol = null;
        currentJoin = null;
        dragPending = false;
    }

    /**
     * Moves the free end of the flying bond after the pointer: onto the atom under the pointer,
     * else one bond length from the start towards the pointer, in 15 degree steps.
     */
    public boolean joinFlying() {
        MoleculeGraph g = curfrag.getMainMoleculeGraph();
        if (!g.isBond()) {
            return false;
        }
        MolBond b = g.getBond(0);
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        DPoint3 target;
        if (pointedObject instanceof AtomPO && isInMol(((AtomPO)pointedObject).getAtom())
                && ((AtomPO)pointedObject).getAtom().getLocation().distance(a1.getLocation()) > 1e-6) {
            target = ((AtomPO)pointedObject).getAtom().getLocation();
        } else {
            double dx = pointer.x - a1.getX(), dy = pointer.y - a1.getY();
            if (dx * dx + dy * dy < 1e-12) {
                return false;
            }
            double step = Math.PI / 12;
            double ang = Math.round(Math.atan2(dy, dx) / step) * step;
            double len = MolBond.desiredLength(a1.getAtno() > 0 ? a1.getAtno() : 6,
                    a2.getAtno() > 0 ? a2.getAtno() : 6, Math.max(1, b.getType() & 3), getMolDim());
            if (len <= 0 || (b.getFlags() & MolBond.ARROW) != 0) {
                len = Math.max(BOND_LENGTH, Math.sqrt(dx * dx + dy * dy));
            }
            target = new DPoint3(a1.getX() + len * Math.cos(ang), a1.getY() + len * Math.sin(ang),
                                 a1.getZ());
        }
        if (target.distance(a2.getLocation()) < 1e-9) {
            return false;
        }
        a2.setLocation(target);
        return true;
    }

    /**
     * Starts drawing a bond between the two atoms; the first one starts at the atom under the
     * pointer if there is one.
     */
    public void startBond(MolAtom a1, MolAtom a2) {
        Molecule m = BondSM.createBondMol(lastBondFlags, a1, a2);
        putMolecule(m, null);
        flyingBondMol = (MoleculeGraph)m.clone();
        dragPending = true;
    }

    /**
     * Finishes the bond being drawn: it is joined to the atoms at its ends. A bond of no length
     * gets its second atom one bond length away in a free direction. A reaction arrow bond makes
     * the molecule a reaction instead.
     * @return false when no bond is being drawn
     */
    public boolean endB() {
        MoleculeGraph g = curfrag.getMainMoleculeGraph();
        if (g.getBondCount() == 0 || g.getAtomCount() < 2) {
            return false;
        }
        MolBond b = g.getBond(0);
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            MolAtom at1 = atomAt(a1.getLocation());
            if (a1.getLocation().distance(a2.getLocation()) < 0.1) {
                double ang = at1 != null ? freeDirection(at1) : Math.PI / 6;
                a2.setXYZ(a1.getX() + BOND_LENGTH * Math.cos(ang),
                          a1.getY() + BOND_LENGTH * Math.sin(ang), a1.getZ());
            }
            if ((b.getFlags() & MolBond.ARROW) != 0) {
                DPoint3[] arrow = new DPoint3[] {a1.getLocation(), a2.getLocation()};
                if (mol instanceof RxnMolecule) {
                    ((RxnMolecule)mol).rebuildStructures(arrow, b.getType());
                } else if (reactionSupported) {
                    doc.setMainMoleculeGraph(RxnMolecule.createReaction(mol, arrow, b.getType()));
                }
            } else {
                // ends on existing atoms keep those atoms
                MolAtom at2 = atomAt(a2.getLocation());
                if (at1 != null) {
                    a1.setAtno(0);
                }
                if (at2 != null) {
                    a2.setAtno(0);
                }
                join(makeJoin(g, null), curfrag, false, false);
                for (int i = 0; i < 2; i++) {
                    MolAtom a = i == 0 ? a1 : a2;
                    if (a.getAtno() == 0 && isInMol(a)) {
                        a.setAtno(6);
                        a.valenceCheck();
                    }
                }
                mol.setProperty("anyBondsFromCoords", null);
                restoreNonReactionIfPossible();
            }
        }
        clearCurfrag();
        flyingBondMol = null;
        flyingAtomMol = null;
        currentJoin = null;
        dragPending = false;
        historize();
        return true;
    }

    /** The atom of the molecule at this location, or null. */
    private MolAtom atomAt(DPoint3 p) {
        MoleculeGraph u = getMol().getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            if (u.getAtom(i).getLocation().distance(p) < 1e-4) {
                return u.getAtom(i);
            }
        }
        return null;
    }

    /** The direction (angle in the plane) in the middle of the widest gap between the bonds. */
    private static double freeDirection(MolAtom a) {
        int n = a.getBondCount();
        if (n == 0) {
            return Math.PI / 6;
        }
        double[] ang = new double[n];
        for (int i = 0; i < n; i++) {
            CNode l = a.getLigand(i);
            ang[i] = Math.atan2(((MolAtom)l).getY() - a.getY(), ((MolAtom)l).getX() - a.getX());
        }
        java.util.Arrays.sort(ang);
        if (n == 1) {
            return ang[0] + 2 * Math.PI / 3;
        }
        double best = -1, dir = 0;
        for (int i = 0; i < n; i++) {
            double next = i + 1 < n ? ang[i + 1] : ang[0] + 2 * Math.PI;
            if (next - ang[i] > best) {
                best = next - ang[i];
                dir = ang[i] + best / 2;
            }
        }
        return dir;
    }

    /**
     * Adds a branch to a clicked atom of the molecule.
     * @return 2 when a bond was added, otherwise 0
     */
    public int clickAtom(MolAtom a) {
        clearCurfrag();
        flyingBondMol = null;
        if (!isBranchable(a)) {
            return 0;
        }
        Object r = callModule("AtomActions", "branch", a);
        return r instanceof Integer && ((Integer)r).intValue() > 0 ? 2 : 0;
    }

    /**
     * Tries to join a copy of the piece at the pointer to the molecule.
     * @return whether a join was found
     */
    public boolean tryJoin(boolean b) {
        Molecule piece = getPiece();
        if (piece == null || piece.isEmpty()) {
            currentJoin = null;
            return false;
        }
        Molecule copy = (Molecule)piece.clone();
        MolJoin j = makeJoin(copy, null);
        boolean found = j.getJoinAtoms() != null;
        currentJoin = found ? j : null;
        return found;
    }

    // =====================================================================
    // Selection

    public boolean hasSelection() {
        return !getSelectionMolecule().isEmpty() || selDoc.getObjectCount() > 1;
    }

    public boolean isAllSelected() {
        MoleculeGraph u = getMol().getGraphUnion();
        int n = u.getAtomCount();
        if (n == 0) {
            return false;
        }
        SelectionMolecule sel = getSelectionMolecule();
        for (int i = 0; i < n; i++) {
            if (!sel.contains(u.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    public void unselect() {
        selDoc.clear();
        doc.selectAllObjects(false);
        doc.setObjectContainingSelection(null);
    }

    public void unselectAtom(MolAtom a) {
        getSelectionMolecule().removeNode(a);
        a.setSelected(false);
    }

    /** Brings the selected flags in line with the selection document. */
    public void selectionChanged() {
        doc.selectAllObjects(false);
        selDoc.selectAllObjects(true);
        if (sketchMode != null && sketchMode.getSelection() != null) {
            sketchMode.cancel();
        }
    }

    private void selectAll() {
        SelectionMolecule sel = getSelectionMolecule();
        MoleculeGraph u = getMol().getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            addAtomToSelection(u.getAtom(i), sel);
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (!(o instanceof MChemicalStruct) && !selDoc.contains(o)) {
                selDoc.addObject(o);
            }
        }
        selectionChanged();
    }

    /** For a selected chain of three atoms, the middle one. */
    public MolAtom getMiddleSelectionAtom() {
        SelectionMolecule sel = getSelectionMolecule();
        if (sel.getAtomCount() != 3) {
            return null;
        }
        for (int i = 0; i < 3; i++) {
            MolAtom a = sel.getAtom(i);
            int n = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                if (sel.contains(a.getLigand(j))) {
                    n++;
                }
            }
            if (n == 2) {
                return a;
            }
        }
        return null;
    }

    public MObject[] getSelectedMObjects() {
        Vector v = new Vector();
        for (int i = 0; i < selDoc.getObjectCount(); i++) {
            MObject o = selDoc.getObject(i);
            if (!(o instanceof MChemicalStruct)) {
                v.addElement(o);
            }
        }
        MObject[] r = new MObject[v.size()];
        v.copyInto(r);
        return r;
    }

    /** Selected atoms plus the points of the selected graphics objects. */
    public int getSelectedPointCount() {
        int n = getSelectionMolecule().getAtomCount();
        MObject[] o = getSelectedMObjects();
        for (int i = 0; i < o.length; i++) {
            n += o[i].getPointCount();
        }
        return n;
    }

    private void deleteSelection() {
        SelectionMolecule sel = getSelectionMolecule();
        Vector ligs = new Vector();
        MolAtom[] atoms = sel.getAtomArray();
        for (int i = 0; i < atoms.length; i++) {
            MolAtom a = atoms[i];
            for (int j = 0; j < a.getBondCount(); j++) {
                CNode l = a.getLigand(j);
                if (!sel.contains(l) && !ligs.contains(l)) {
                    ligs.addElement(l);
                }
            }
        }
        for (int i = 0; i < atoms.length; i++) {
            ungroupSgroupOf(atoms[i]);
            doc.removeAtom(atoms[i]);
        }
        MObject[] objs = getSelectedMObjects();
        for (int i = 0; i < objs.length; i++) {
            doc.removeObject(objs[i]);
        }
        for (int i = 0; i < ligs.size(); i++) {
            ((MolAtom)ligs.elementAt(i)).valenceCheck();
        }
        unselect();
        pointedObject = null;
        pntbond = null;
        restoreNonReactionIfPossible();
    }

    // =====================================================================
    // Edit commands

    /**
     * Edit commands without argument: 10 mode changed, 11 before a removal, 12 finish edit,
     * 13 select all, 14 unselect, 15 unselect the structure, 16/17 flip horizontally/vertically,
     * 18 delete the selection, 19 new document, 20 contract all S-groups, 21 expand all,
     * 22 ungroup all, 23 map atoms, 24 unmap atoms.
     * @return whether the structure or the selection changed
     */
    public boolean edit(int code) {
        boolean r = edit0b(code);
        if (r && code >= 16) {
            historize();
        }
        return r;
    }

    /** Like {@link #edit(int)}, without an undo step. */
    public void edit0(int code) {
        edit0b(code);
    }

    private boolean edit0b(int code) {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            switch (code) {
            case 10:
                currentJoin = dragJoin = joinTarget = null;
                joinEnabled = false;
                refresh();
                return false;
            case 11:
                pointedObject = null;
                pntbond = null;
                flyingAtomMol = null;
                flyingBondMol = null;
                clearCurfrag();
                return false;
            case 12:
                unselect();
                clearCurfrag();
                currentJoin = null;
                if (sketchMode != null) {
                    sketchMode.reset();
                }
                return false;
            case 13:
                selectAll();
                return true;
            case 14:
            case 15: {
                boolean had = hasSelection();
                if (code == 14) {
                    unselect();
                } else {
                    getSelectionMolecule().removeAll();
                    selectionChanged();
                }
                return had;
            }
            case 16:
            case 17:
                return flip(code == 16);
            case 18:
                if (!hasSelection()) {
                    return false;
                }
                deleteSelection();
                return true;
            case 19:
                setDocument(new MDocument(new Molecule()));
                return true;
            case 20:
                return callBoolean("SgroupUtil", "contractAll", null);
            case 21:
            case 22:
                return callBoolean("SgroupUtil", "expandOrUngroupAll", new Integer(code));
            case 23:
            case 24:
                return callBoolean("AtomMapper", "mapAtoms", new Integer(code));
            default:
                return false;
            }
        }
    }

    private boolean flip(boolean horizontal) {
        boolean sel = hasSelection();
        MoleculeGraph g = sel ? getSelectionMolecule() : getMol().getGraphUnion();
        if (g.isEmpty() && (sel ? getSelectedMObjects().length == 0 : doc.getObjectCount() <= 1)) {
            return false;
        }
        DPoint3 c = sel && !g.isEmpty() ? g.calcCenter() : sel ? selDoc.calcCenter() : doc.calcCenter();
        CTransform3D t = new CTransform3D();
        if (horizontal) {
            t.m00 = -1;
            t.m03 = 2 * c.x;
        } else {
            t.m11 = -1;
            t.m13 = 2 * c.y;
        }
        if (sel) {
            for (int i = 0; i < g.getAtomCount(); i++) {
                DPoint3 p = g.getAtom(i).getLocation();
                t.transform(p);
                g.getAtom(i).setLocation(p);
            }
            MObject[] o = getSelectedMObjects();
            for (int i = 0; i < o.length; i++) {
                o[i].transform(t, 0);
            }
        } else {
            doc.transform(t);
        }
        // wedges point the other way in the mirror image
        MoleculeGraph u = getMol().getGraphUnion();
        for (int i = 0; i < u.getBondCount(); i++) {
            MolBond b = u.getBond(i);
            int st = b.getFlags() & MolBond.STEREO1_MASK;
            if ((st == MolBond.UP || st == MolBond.DOWN) && g.contains(b.getAtom1())) {
                b.setFlags(st ^ MolBond.STEREO1_MASK, MolBond.STEREO1_MASK);
            }
        }
        return true;
    }

    /**
     * 10: end of a drag and drop (true: moved inside the sketcher), 11: add (true) or remove
     * explicit hydrogens, 13: absolute stereo flag.
     */
    public boolean edit(int code, boolean b) {
        Molecule mol = getMol();
        boolean r = false;
        synchronized (mol.getLock()) {
            switch (code) {
            case 10:
                clearCurfrag();
                if (b && hasSelection()) {
                    DPoint3 c = getSelectionMolecule().calcCenter();
                    CTransform3D t = new CTransform3D();
                    t.setTranslation(pointer.x - c.x, pointer.y - c.y, 0);
                    SelectionMolecule sel = getSelectionMolecule();
                    for (int i = 0; i < sel.getAtomCount(); i++) {
                        DPoint3 p = sel.getAtom(i).getLocation();
                        t.transform(p);
                        sel.getAtom(i).setLocation(p);
                    }
                    r = true;
                }
                break;
            case 11:
                mol.hydrogenize(b);
                r = true;
                break;
            case 13:
                r = mol.isAbsStereo() != b;
                mol.setAbsStereo(b);
                break;
            default:
                break;
            }
        }
        if (r) {
            historize();
        }
        return r;
    }

    /**
     * Commands on the atom, bond or S-group of the given index: 10 remove atom, 11 remove bond,
     * 12 toggle attachment point, 13/14 align the bond horizontally/vertically, 15 reaction role
     * of the selection, 16 branch, 17..20 contract/expand/ungroup/remove S-group, 21 aromatize
     * (index 1: Daylight), 22 dearomatize.
     */
    public boolean edit(int code, int i) {
        Molecule mol = getMol();
        MoleculeGraph u = mol.getGraphUnion();
        boolean r = false;
        synchronized (mol.getLock()) {
            switch (code) {
            case 10:
                if (i >= 0 && i < u.getAtomCount()) {
                    MolAtom a = u.getAtom(i);
                    unselect();
                    r = callBoolean("AtomActions", "remove", a);
                }
                break;
            case 11:
                if (i >= 0 && i < u.getBondCount()) {
                    MolBond b = u.getBond(i);
                    MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
                    ungroupSgroupOf(b);
                    getSelectionMolecule().removeEdge(b);
                    mol.removeEdge(b);
                    if (a1.getBondCount() == 0) {
                        doc.removeAtom(a1);
                    } else {
                        a1.valenceCheck();
                    }
                    if (a2.getBondCount() == 0) {
                        doc.removeAtom(a2);
                    } else {
                        a2.valenceCheck();
                    }
                    pntbond = null;
                    pointedObject = null;
                    restoreNonReactionIfPossible();
                    r = true;
                }
                break;
            case 12:
                if (i >= 0 && i < u.getAtomCount()) {
                    MolAtom a = u.getAtom(i);
                    a.setAttach(a.getAttach() == 0 ? 1 : 0);
                    r = true;
                }
                break;
            case 13:
            case 14:
                if (i >= 0 && i < u.getBondCount()) {
                    r = alignToBond(u.getBond(i), code == 13);
                }
                break;
            case 15:
                r = setReactionRole(i);
                break;
            case 16:
                if (i >= 0 && i < u.getAtomCount()) {
                    // AtomActions records the step itself
                    Object o = callModule("AtomActions", "branch", u.getAtom(i));
                    return o instanceof Integer && ((Integer)o).intValue() > 0;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 20:
                r = callBoolean("SgroupUtil", "editSgroup", new int[] {code, i});
                break;
            case 21:
                mol.aromatize(i == 1 ? 1 : 0);
                r = true;
                break;
            case 22:
                mol.dearomatize();
                r = true;
                break;
            default:
                break;
            }
        }
        if (r) {
            historize();
        }
        return r;
    }

    private boolean alignToBond(MolBond b, boolean horizontal) {
        DPoint3 p1 = b.getAtom1().getLocation(), p2 = b.getAtom2().getLocation();
        double ang = Math.atan2(p2.y - p1.y, p2.x - p1.x);
        double target = horizontal ? 0 : Math.PI / 2;
        double rot = target - ang;
        // the smaller of the two possible turns
        rot = Math.IEEEremainder(rot, Math.PI);
        if (Math.abs(rot) < 1e-9) {
            return false;
        }
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, rot);
        t.setRotationCenter(new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2));
        doc.transform(t);
        return true;
    }

    /** Moves the selected structures of a reaction to reactants (0), products (1) or agents (2). */
    private boolean setReactionRole(int role) {
        Molecule mol = getMol();
        if (!(mol instanceof RxnMolecule) || role < 0 || role > 2) {
            return false;
        }
        RxnMolecule rxn = (RxnMolecule)mol;
        SelectionMolecule sel = getSelectionMolecule();
        boolean r = false;
        for (int type = 0; type < 3; type++) {
            if (type == role) {
                continue;
            }
            for (int k = rxn.getStructureCount(type) - 1; k >= 0; k--) {
                Molecule s = rxn.getStructure(type, k);
                boolean selected = false;
                for (int a = 0; a < s.getAtomCount() && !selected; a++) {
                    selected = sel.contains(s.getAtom(a));
                }
                if (selected) {
                    rxn.removeStructure(type, k);
                    rxn.addStructure(s, role);
                    r = true;
                }
            }
        }
        return r;
    }

    /**
     * 10 atom size, 11 bond width, 12 merge distance, 13 stick distance.
     */
    public boolean edit(int code, double d) {
        switch (code) {
        case 10:
            atomSize = d;
            if (painter != null) {
                painter.setAtomSize(d);
            }
            return true;
        case 11:
            bondWidth = d;
            return true;
        case 12:
            mergedst = d;
            return true;
        case 13:
            stickdst = d;
            return true;
        default:
            return false;
        }
    }

    /**
     * S-groups from the selection: 10 superatom named s, 11 multiple group with multiplier s,
     * 12 data S-group with the settings s, 13 changes the current data S-group to s.
     */
    public boolean edit(int code, String s) {
        Molecule mol = getMol();
        boolean r = false;
        synchronized (mol.getLock()) {
            SelectionMolecule sel = getSelectionMolecule();
            switch (code) {
            case 10:
            case 11: {
                if (sel.isEmpty()) {
                    return false;
                }
                Sgroup sg;
                if (code == 10) {
                    sg = new SuperatomSgroup(mol);
                    sg.setSubscript(s);
                } else {
                    // the selection is one repeating unit, shown once with the repeat count
                    MultipleSgroup msg = new MultipleSgroup(mol, false);
                    msg.setMultiplier(Integer.parseInt(s.trim()));
                    msg.setSubscript(s.trim());
                    sg = msg;
                }
                for (int i = 0; i < sel.getAtomCount(); i++) {
                    mol.setSgroupParent(sel.getAtom(i), sg, true);
                    if (sg instanceof MultipleSgroup) {
                        ((MultipleSgroup)sg).setRepeatingUnitAtom(sel.getAtom(i), true);
                    }
                }
                unselect();
                r = true;
                break;
            }
            case 12: {
                if (sel.isEmpty()) {
                    return false;
                }
                DataSgroup dsg = new DataSgroup(mol);
                for (int i = 0; i < sel.getAtomCount(); i++) {
                    mol.setSgroupParent(sel.getAtom(i), dsg, true);
                }
                applyDataSettings(dsg, s);
                unselect();
                r = true;
                break;
            }
            case 13:
                if (dataSgroupObject != null) {
                    applyDataSettings(dataSgroupObject, s);
                    r = true;
                }
                break;
            default:
                break;
            }
        }
        if (r) {
            historize();
        }
        return r;
    }

    /**
     * Settings of the data S-group dialog, separated by U+9999: absolute placement, value,
     * detached, displayed characters (0 = all), displayed lines, field name, "none" or "mQ",
     * query operator, tag, units shown, units (U+9998 for none).
     */
    private void applyDataSettings(DataSgroup d, String s) {
        String[] f = s.split("\u9999", -1);
        d.setAbsolutePlacement(Boolean.valueOf(f[0]).booleanValue());
        d.setData(f[1]);
        d.setDataDetached(Boolean.valueOf(f[2]).booleanValue());
        d.setDisplayedChars(Integer.parseInt(f[3]));
        d.setDisplayedLines(Integer.parseInt(f[4]));
        d.setFieldName(f[5]);
        boolean query = !f[6].equals("none");
        d.setQueryCode(query ? f[6] : null);
        d.setQueryOp(query ? f[7] : null);
        d.setTag(f[8].length() > 0 ? f[8].charAt(0) : ' ');
        d.setUnitDisplayed(Boolean.valueOf(f[9]).booleanValue());
        d.setUnits(f[10].equals("\u9998") ? null : f[10]);
        if (d.isDataDetached()) {
            DPoint3 p = new DPoint3();
            d.getObjectsMiddle(p);
            d.setAbsoluteXY(p.x + 0.5, p.y - 0.5);
        }
    }

    /**
     * 4: loads the molecule (a Molecule, RgMolecule or RxnMolecule) as the document, an empty
     * molecule for null.
     */
    public boolean edit(int code, Object o) {
        if (code != 4 || o != null && !(o instanceof Molecule)) {
            return false;
        }
        Molecule m = o != null ? (Molecule)o : new Molecule();
        MDocument d = m.getDocument();
        if (d == null) {
            d = new MDocument(m);
        }
        boolean first = history.size() <= 1 && (historyPos < 0
                || ((MDocument)history.elementAt(historyPos)).isEmpty());
        setDocument(d);
        m.valenceCheck();
        if (first) {
            clearHistory();
            changed = true;
        } else {
            historize();
        }
        return true;
    }

    /**
     * 5: sets (a copy of) the mode; 6: also applies it to the selection (or to the atom under
     * the pointer).
     * @return whether the structure changed
     */
    public boolean edit(int code, SketchMode sm) {
        // the editor works on a copy, the mode of a tool button stays as it is
        sm = sm != null ? (SketchMode)sm.clone() : null;
        setSketchMode(sm, false);
        if (code != 6 || sm == null) {
            return false;
        }
        Molecule piece = sm.toMolecule();
        if (piece == null || !(piece.isAtom() || piece.isBond())) {
            return false;
        }
        boolean r = false;
        synchronized (getMol().getLock()) {
            if (hasSelection()) {
                r = callBoolean("ChangeSelection", "changeSelection", piece);
            } else if (pointedObject instanceof AtomPO && piece.isAtom()
                    && isInMol(((AtomPO)pointedObject).getAtom())) {
                MolAtom a = ((AtomPO)pointedObject).getAtom();
                MolAtom pa = piece.getAtom(0);
                if (pa.getAtno() == 0 && pa.getCharge() != 0) {
                    a.setCharge(a.getCharge() + pa.getCharge());
                    a.valenceCheck();
                    r = true;
                } else {
                    addAtomTo(a, getSelectionMolecule());
                    r = callBoolean("ChangeSelection", "changeSelection", piece);
                    unselect();
                }
            } else if (pointedObject instanceof BondPO && piece.isBond()) {
                addAtomTo(pntbond.getAtom1(), getSelectionMolecule());
                addAtomTo(pntbond.getAtom2(), getSelectionMolecule());
                r = callBoolean("ChangeSelection", "changeSelection", piece);
                unselect();
            }
        }
        if (r) {
            historize();
        }
        return r;
    }

    /**
     * Graphics object colours: 0 text, 1 line, 2 background (null resets).
     */
    public boolean edit(int kind, MObject o, Color c) {
        switch (kind) {
        case 0:
            o.setColor(c);
            break;
        case 1:
            o.setLineColor(c);
            break;
        case 2:
            o.setBackground(c);
            break;
        default:
            return false;
        }
        historize();
        return true;
    }

    /**
     * Graphics object sizes: 0 line thickness, 1 arc angle, 2/3 head/tail skip, 4/5 head/tail
     * arrow length, 6/7 head/tail arrow width.
     */
    public boolean edit(int kind, MObject o, double v) {
        if (!(o instanceof MPolyline)) {
            return false;
        }
        MPolyline p = (MPolyline)o;
        switch (kind) {
        case 0:
            p.setThickness(v);
            break;
        case 1:
            p.setArcAngle(v);
            break;
        case 2:
        case 3:
            p.setSkip(kind == 2 ? MPolyline.HEAD : MPolyline.TAIL, v);
            break;
        case 4:
        case 5:
            p.setArrowLength(kind == 4 ? MPolyline.HEAD : MPolyline.TAIL, v);
            break;
        case 6:
        case 7:
            p.setArrowWidth(kind == 6 ? MPolyline.HEAD : MPolyline.TAIL, v);
            break;
        default:
            return false;
        }
        historize();
        return true;
    }

    /**
     * Graphics objects: 0 moves the object to position v, 1 removes it, 2/3 head/tail arrow flags.
     */
    public boolean edit(int kind, MObject o, int v) {
        switch (kind) {
        case 0:
            doc.moveObject(o, v);
            break;
        case 1:
            doc.removeObject(o);
            selDoc.removeObject(o);
            if (doc.getFocus() == o) {
                doc.setFocus(null);
            }
            pointedObject = null;
            break;
        case 2:
        case 3:
            if (!(o instanceof MPolyline)) {
                return false;
            }
            ((MPolyline)o).setArrowFlags(kind == 2 ? MPolyline.HEAD : MPolyline.TAIL, v);
            break;
        default:
            return false;
        }
        historize();
        return true;
    }

    /**
     * Atom and bond properties: 20 isotope mass, 21 charge, 22 radical, 23 R-group number,
     * 24 atom stereo, 25 atom map, 27 link node repetitions, 28 bond flags (the index is a bond
     * index), 29 reaction stereo, 30 enhanced stereo (type | group number &lt;&lt; 16).
     * @return whether anything changed
     */
    public boolean abEdit(int code, int index, int value) {
        Molecule mol = getMol();
        MoleculeGraph u = mol.getGraphUnion();
        boolean r = false;
        synchronized (mol.getLock()) {
            if (code == 28) {
                if (index < 0 || index >= u.getBondCount()) {
                    return false;
                }
                MolBond b = u.getBond(index);
                if (b.getFlags() != value) {
                    ungroupSgroupOf(b);
                    CEdge e = setBondFlags(b, value);
                    ((MolAtom)e.getNode1()).valenceCheck();
                    ((MolAtom)e.getNode2()).valenceCheck();
                    r = true;
                }
            } else {
                if (index < 0 || index >= u.getAtomCount()) {
                    return false;
                }
                MolAtom a = u.getAtom(index);
                // enhanced stereo: type | group number << 16, the group number is at least 1
                int group = Math.max(1, value >> 16);
                switch (code) {
                case 20:
                    r = a.getMassno() != value;
                    break;
                case 21:
                    r = a.getCharge() != value;
                    break;
                case 22:
                    r = a.getRadical() != value;
                    break;
                case 23:
                    r = a.getAtno() != 115 || a.getRgroup() != value;
                    break;
                case 24:
                    r = (a.getFlags() & 0x1f0) != value;
                    break;
                case 25:
                    r = a.getAtomMap() != value;
                    break;
                case 27:
                    r = a.getMaxRepetitions() != value;
                    break;
                case 29:
                    r = a.getReactionStereo() != value;
                    break;
                case 30:
                    r = a.getStereoGroupType() != (value & 0xffff)
                        || a.getStereoGroupNumber() != group;
                    break;
                default:
                    return false;
                }
                if (!r) {
                    return false;
                }
                switch (code) {
                case 20:
                    a.setMassno(value);
                    break;
                case 21:
                    a.setCharge(value);
                    break;
                case 22:
                    a.setRadical(value);
                    break;
                case 23:
                    if (a.getAtno() != 115) {
                        a.setAtno(115);
                    }
                    a.setRgroup(value);
                    break;
                case 24:
                    a.setFlags(value, 0x1f0);
                    break;
                case 25:
                    a.setAtomMap(value);
                    break;
                case 27:
                    if (a.getMinRepetitions() <= 0) {
                        a.setMinRepetitions(1);
                    }
                    a.setMaxRepetitions(value);
                    break;
                case 29:
                    a.setReactionStereo(value);
                    break;
                default:
                    a.setStereoGroupType(value & 0xffff);
                    a.setStereoGroupNumber(group);
                    break;
                }
                if (r) {
                    if (code != 25 && code != 29 && code != 30) {
                        ungroupSgroupOf(a);
                    }
                    a.valenceCheck();
                }
            }
        }
        if (r) {
            historize();
        }
        return r;
    }

    /**
     * Sets the flags of the bond.
     * @return the bond now in place
     */
    public CEdge setBondFlags(MolBond b, int flags) {
        b.setFlags(flags);
        return b;
    }

    /**
     * Makes the middle atom of a selected chain of three a link node.
     */
    public boolean createLinkNode(int code, int atomIdx, int maxRep) {
        MolAtom a = atomIdx >= 0 ? getMol().getGraphUnion().getAtom(atomIdx) : getMiddleSelectionAtom();
        if (a == null) {
            return false;
        }
        SelectionMolecule sel = getSelectionMolecule();
        int k = 0;
        for (int j = 0; j < a.getBondCount() && k < 2; j++) {
            if (sel.contains(a.getLigand(j))) {
                a.setLinkNodeOuterAtom(k++, j);
            }
        }
        a.setMinRepetitions(1);
        a.setMaxRepetitions(maxRep);
        historize();
        return true;
    }

    public boolean isLinkNodeCreationPossible() {
        return getMiddleSelectionAtom() != null;
    }

    public void ungroupSgroupOf(MolAtom a) {
        MolJoin.ungroupSgroupOfAtom(a, getMol());
    }

    public void ungroupSgroupOf(MolBond b) {
        MolJoin.ungroupSgroupOfBond(b, getMol());
    }

    // =====================================================================
    // S-groups and maps

    public boolean isSgroupCreationPossible() {
        return !getSelectionMolecule().isEmpty();
    }

    public boolean isDataSgroupCreationPossible() {
        return !getSelectionMolecule().isEmpty();
    }

    /**
     * Whether an expandable S-group (touching the selection, if there is one) can be contracted
     * (<code>contract</code> true) or expanded.
     */
    public boolean hasContractableOrExpandableSgroup(boolean contract) {
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionMolecule();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup s = mol.getSgroup(i);
            if (!(s instanceof Expandable)) {
                continue;
            }
            if (((Expandable)s).isExpanded() != contract) {
                continue;
            }
            if (sel.isEmpty()) {
                return true;
            }
            for (int j = 0; j < s.getAtomCount(); j++) {
                if (sel.contains(s.getAtom(j))) {
                    return true;
                }
            }
            if (s instanceof SuperatomSgroup && sel.contains(((SuperatomSgroup)s).getSuperAtom())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUngroupableSgroup() {
        return getMol().getSgroupCount() > 0;
    }

    public boolean hasDataSgroup() {
        return getCurrentDataSgroup() != null;
    }

    public boolean hasMappedAtom() {
        MoleculeGraph u = getMol().getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            if (u.getAtom(i).getAtomMap() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The data S-group whose label is pointed at, else the data S-group of the selected (or
     * pointed) atoms, or null.
     */
    public DataSgroup getCurrentDataSgroup() {
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionMolecule();
        MolAtom pa = pointedObject instanceof AtomPO ? ((AtomPO)pointedObject).getAtom() : null;
        if (pointedObject instanceof SgroupPO && pointedObject.getTarget() instanceof DataSgroup) {
            return (DataSgroup)pointedObject.getTarget();
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof DataSgroup) {
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    if (sel.contains(sg.getAtom(j)) || sg.getAtom(j) == pa) {
                        return (DataSgroup)sg;
                    }
                }
            }
        }
        return null;
    }

    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }

    public void setDataSgroupObject(DataSgroup d) {
        dataSgroupObject = d;
    }

    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }

    public void setDataSgroupLabelMoving(boolean b) {
        dataSgroupLabelMoving = b;
    }

    /** Moves the detached label of the data S-group with the pointer. */
    public boolean moveDataSgroupLabel() {
        if (dataSgroupObject == null) {
            return false;
        }
        DPoint3 p = dataSgroupObject.getAbsoluteXY();
        DPoint3 d = getPointerPosDiff();
        dataSgroupObject.setAbsoluteXY(p.x + d.x, p.y + d.y);
        return true;
    }

    // =====================================================================
    // Graphics objects

    /** The focused text box, or null. */
    public MTextBox getFocusedMTextBox() {
        MObject f = doc.getFocus();
        return f instanceof MTextBox && doc.contains(f) ? (MTextBox)f : null;
    }

    public void setFocus(MObject o) {
        doc.setFocus(o);
    }

    /** The focus stays on a lone selected text box only. */
    public void updateFocus() {
        MObject[] o = getSelectedMObjects();
        doc.setFocus(o.length == 1 && o[0] instanceof MTextBox ? o[0] : null);
    }

    public MObjectPlugger getMObjectPlugger() {
        return plugger;
    }

    public void setMObjectPlugger(MObjectPlugger p) {
        plugger = p;
    }

    // =====================================================================
    // Settings

    /**
     * Sets which atoms and bonds may be drawn.
     * @param elements    element symbols separated by commas or spaces (null: all)
     * @param extraBonds  "false" forbids the query bonds (any, single or double, ...)
     * @param queryAtoms  "false" forbids the query atoms (lists, R-groups, pseudo atoms)
     * @param anyAtom     "false" forbids the any atom
     * @param atomStrings "false" forbids alias strings
     */
    public void initAllowedSyms(String elements, String extraBonds, String queryAtoms,
                                String anyAtom, String atomStrings) {
        allowedElements = null;
        if (elements != null && elements.trim().length() > 0) {
            java.util.StringTokenizer st = new java.util.StringTokenizer(elements, ", ;\t");
            Vector v = new Vector();
            while (st.hasMoreTokens()) {
                int z = MolAtom.numOf(st.nextToken());
                if (z > 0) {
                    v.addElement(new Integer(z));
                }
            }
            allowedElements = new int[v.size()];
            for (int i = 0; i < v.size(); i++) {
                allowedElements[i] = ((Integer)v.elementAt(i)).intValue();
            }
        }
        extraBondsAllowed = !"false".equalsIgnoreCase(extraBonds);
        queryAtomsAllowed = !"false".equalsIgnoreCase(queryAtoms);
        anyAtomAllowed = !"false".equalsIgnoreCase(anyAtom);
        atomStringsAllowed = !"false".equalsIgnoreCase(atomStrings);
    }

    /** Whether the atoms and bonds of the molecule may be drawn. */
    public boolean isAllowed(Molecule m) {
        if (m == null) {
            return true;
        }
        MoleculeGraph u = m.getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            MolAtom a = u.getAtom(i);
            int z = a.getAtno();
            if (z >= 1 && z <= 109) {
                if (allowedElements != null) {
                    boolean ok = false;
                    for (int k = 0; k < allowedElements.length && !ok; k++) {
                        ok = allowedElements[k] == z;
                    }
                    if (!ok) {
                        return false;
                    }
                }
            } else if (z == 112) {
                if (!anyAtomAllowed) {
                    return false;
                }
            } else if (z == 117) {
                if (!atomStringsAllowed) {
                    return false;
                }
            } else if (z != 0 && z != 111 && z != 116 && z < 200 && !queryAtomsAllowed) {
                return false;
            }
        }
        if (!extraBondsAllowed) {
            for (int i = 0; i < u.getBondCount(); i++) {
                int t = u.getBond(i).getType();
                if (t == 0 || t > 4) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isReactionSupported() {
        return reactionSupported;
    }

    public void setReactionSupported(boolean b) {
        reactionSupported = b;
    }

    public int getChiralitySupport() {
        return chiralitySupport;
    }

    public void setChiralitySupport(int c) {
        chiralitySupport = c;
    }

    public void setBondDraggedAlong(boolean b) {
        bondDraggedAlong = b;
    }

    public double getStickdst() {
        return stickdst;
    }

    public double getMergedst() {
        return mergedst;
    }

    public double getAtomSize() {
        return atomSize;
    }

    public double getBondWidth() {
        return bondWidth;
    }

    // =====================================================================
    // History

    /** Records the current state as an undo step. */
    public void historize() {
        if (!historizeEnabled) {
            return;
        }
        Molecule old = historyPos >= 0
                ? (Molecule)((MDocument)history.elementAt(historyPos)).getMainMoleculeGraph() : null;
        while (history.size() > historyPos + 1) {
            history.removeElementAt(history.size() - 1);
        }
        history.addElement(doc.cloneDocument());
        while (history.size() > undoDepth + 1) {
            history.removeElementAt(0);
        }
        historyPos = history.size() - 1;
        changed = true;
        changedByEditing = true;
        fireMolChange(old);
    }

    public void setHistorizeEnabled(boolean b) {
        historizeEnabled = b;
    }

    public boolean undo() {
        if (historyPos <= 0) {
            return false;
        }
        historyPos--;
        restoreHistory();
        return true;
    }

    public boolean redo() {
        if (historyPos >= history.size() - 1) {
            return false;
        }
        historyPos++;
        restoreHistory();
        return true;
    }

    private void restoreHistory() {
        setDocument(((MDocument)history.elementAt(historyPos)).cloneDocument());
        changed = true;
        changedByEditing = true;
    }

    public boolean isUndoEnabled() {
        return historyPos > 0;
    }

    public boolean isRedoEnabled() {
        return historyPos < history.size() - 1;
    }

    public int getUndo() {
        return undoDepth;
    }

    public void setUndo(int depth) {
        undoDepth = Math.max(0, depth);
        while (history.size() > undoDepth + 1 && historyPos > 0) {
            history.removeElementAt(0);
            historyPos--;
        }
    }

    /** Forgets the undo steps; the current state is the first one. */
    public void clearHistory() {
        history.removeAllElements();
        history.addElement(doc.cloneDocument());
        historyPos = 0;
    }

    public boolean hasChanged() {
        return changed;
    }

    public boolean hasChangedByEditing() {
        return changedByEditing;
    }

    public void savePerformed() {
        changed = false;
        changedByEditing = false;
    }

    // =====================================================================
    // View

    public Point getCorner() {
        return new Point(corner);
    }

    public void setCorner(Point p) {
        corner = new Point(p);
        applyView();
    }

    /** The painter shows the area whose top left corner is the scroll position. */
    private void applyView() {
        applyView(1);
    }

    /** The same, for a drawing magnified by f relative to the screen. */
    private void applyView(double f) {
        if (painter == null) {
            return;
        }
        double s = painter.getScale();
        painter.setCentralized(false);
        painter.setBounds(corner.x * f / s, -corner.y * f / s, screen.width / s, screen.height / s);
    }

    /** Bounds of the atoms and graphics objects: {minx, miny, minz, maxx, maxy, maxz}. */
    public double[] calcMolBoundsInMolCoords() {
        double[] b = MolPainter.newBox();
        boolean any = false;
        MoleculeGraph u = getMol().getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            MolPainter.addPoint(b, u.getAtom(i).getLocation());
            any = true;
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                continue;
            }
            for (int j = 0; j < o.getPointCount(); j++) {
                MolPainter.addPoint(b, o.getPoint(j).getLocation());
                any = true;
            }
        }
        return any ? b : new double[6];
    }

    /**
     * The screen rectangle of the structure and graphics objects, in pixels of the whole
     * drawing (independent of the scroll position), with room for the atom labels.
     */
    public Rectangle calcMolBoundingRectangle() {
        applyView();
        Rectangle r = null;
        MoleculeGraph u = getMol().getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            MolAtom a = u.getAtom(i);
            r = addPoint(r, painter.calcGP(a.getX(), a.getY(), a.getZ()));
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                continue;
            }
            for (int j = 0; j < o.getPointCount(); j++) {
                DPoint3 p = o.getPoint(j).getLocation();
                r = addPoint(r, painter.calcGP(p.x, p.y, p.z));
            }
        }
        if (r == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        int m = (int)Math.ceil(atomSize * painter.getScale()) + 2;
        r.grow(m, m);
        r.translate(corner.x, corner.y);
        return r;
    }

    private static Rectangle addPoint(Rectangle r, Point p) {
        if (r == null) {
            return new Rectangle(p.x, p.y, 0, 0);
        }
        r.add(p);
        return r;
    }

    /**
     * Paints the document, the fragment being drawn, the highlight of the pointed object and the
     * join, and what the sketch mode draws.
     * @param g              graphics
     * @param size           size of the drawing area
     * @param dispopts       display options of the painter
     * @param popupShowing   whether a popup menu hides the pointer
     * @param transparentBg  whether the background is left unpainted
     * @param scale          magnification relative to the screen (the scroll position is
     *                       magnified with it)
     * @param bg             background colour, or null for the painter's
     * @param observer       image observer (not used)
     */
    public void paint(Graphics g, Dimension size, int dispopts, boolean popupShowing,
                      boolean transparentBg, double scale, Color bg, Component observer) {
        MolPainter p = painter;
        // setScale sets the scale without the interactive zoom, getScale includes the zoom
        double base = 0;
        if (scale != 1) {
            double s0 = p.getScale();
            p.setScale(1);
            base = s0 / p.getScale();
            p.setScale(base * scale);
        }
        screen = new Dimension(size);
        applyView(scale);
        p.setScreen(size);
        try {
            if (!transparentBg) {
                g.setColor(bg != null ? bg : p.getCommon().getBackground());
                g.fillRect(0, 0, size.width, size.height);
            }
            Molecule mol = getMol();
            SketchMode sm = sketchMode;
            synchronized (mol.getLock()) {
                p.paintDocument(g, doc, null);
                MoleculeGraph frag = curfrag.getMainMoleculeGraph();
                if (!frag.isEmpty() && !mol.getGraphUnion().contains(frag.getAtom(0))) {
                    p.paintMolecule(g, frag);
                }
                if (sm == null || scale != 1) {
                    return;
                }
                Molecule piece = getPiece();
                if (sm instanceof AtomSM && inside && !pressed && pointedObject == null
                        && sm.isVisible() && piece != null) {
                    p.paintMolecule(g, piece);
                }
                MolJoin join = pressed && dragged && dragJoin != null ? dragJoin
                        : joinEnabled && joinTarget != null ? joinTarget : currentJoin;
                if (pointedObject != null && !popupShowing && inside) {
                    join = pointedObject.findJoin(g, sm, join, piece, this);
                }
                if (join != null && inside) {
                    sm.drawJoin(join, p, frag.isEmpty() && piece != null ? piece : frag, mol,
                                stickdst * BOND_LENGTH, g);
                }
                sm.paint(g);
                if (sm.isPreviewing()) {
                    sm.paintOverlay(g);
                }
            }
        } finally {
            if (scale != 1) {
                p.setScale(base);
                applyView();
            }
        }
    }
}
