/*
 * Tracks a lasso or rubber-band selection gesture in the sketch editor and turns it into a
 * selection. startSelection or startRectangle begins the gesture at the pointer. updateSelection
 * is called as the pointer moves and refills the private selectionDoc with the atoms and objects
 * that the shape encloses. applySelection then merges that result into the editor's selection
 * document and resets the gesture, while clearSelection drops it instead. Shapes are kept in
 * integer units of the pointer position times 1000, and atom or object points are brought into the
 * same units through the painter's R transform before hit-testing.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SelectUtil implements Cloneable, Serializable {

    private final static long serialVersionUID = 4143211204478415057L;

    /**
     * Shared with clones; writeObject writes it explicitly, which is why the field is transient.
     */
    private transient MolEditor editor;

    /**
     * Candidate selection built by the current gesture; each update that changes the shape empties
     * and refills it, and deserialization rebuilds it from the editor's document instead of
     * reading it.
     */
    transient MDocument selectionDoc;
    
    /**
     * When non-null it holds at least one point: startSelection adds the first one, and readObject
     * turns a zero count into null.
     */
    public transient Polygon lassoPolygon = null;
    /**
     * Kept with non-negative width and height in pointer units times 1000; set from startRectangle
     * until applySelection or clearSelection.
     */
    public transient Rectangle rubberBand = null;
    /**
     * Fixed corner of the rubber band; updateSelection spans the band from here to the pointer.
     */
    transient Point dragStart = null;
    
    public SelectUtil(MolEditor editor) {
        this.editor = editor;
        selectionDoc = MolEditor.createSelectionDocument(this.editor.getDocument());
    }
    
    /**
     * The copy shares the editor and selectionDoc with this instance, so clearing one clears the
     * other's candidate selection; only the shapes and dragStart go into new objects.
     */
    public Object clone() {
        SelectUtil s = new SelectUtil(editor);
        s.selectionDoc = selectionDoc;
        if (lassoPolygon != null) {
            s.lassoPolygon = new Polygon
                (lassoPolygon.xpoints, lassoPolygon.ypoints, 
                 lassoPolygon.npoints);
        }
        if (rubberBand != null) {
            s.rubberBand = new Rectangle(rubberBand.x, rubberBand.y, 
                                         rubberBand.width, rubberBand.height);
        }
        if (dragStart != null) {
            s.dragStart = new Point(dragStart.x, dragStart.y);
        }
        return s;
    }

    public void startSelection(int mouseMask) {
        rubberBand = null;
        
        // Without Shift and with something already selected, editor.edit0(14) runs instead; with
        // Shift held, or with nothing selected, a lasso starts at the pointer.
        if ((mouseMask & MouseEvent.SHIFT_MASK) == 0 
            && !editor.getSelectionDocument().isEmpty()) {
            editor.edit0(14);
        } else {
		    DPoint3 v = editor.getScreenPointerPos();
		    // Scaling by 1000 keeps three decimals of the pointer position in integer coordinates,
		    // for example x 1.2345 becomes 1235.
		    int screenX = (int) Math.round(v.x * 1000.0);
		    int screenY = (int) Math.round(v.y * 1000.0);
            lassoPolygon = new Polygon();
            lassoPolygon.addPoint(screenX, screenY);
        }
    }

    public void startRectangle() {
        // A lasso already in progress takes precedence, so no band is started.
        if (lassoPolygon == null) {
		    DPoint3 v = editor.getScreenPointerPos();
		    int screenX = (int) Math.round(v.x * 1000.0);
		    int screenY = (int) Math.round(v.y * 1000.0);
            dragStart = new Point(screenX, screenY);
            // The band starts as a zero-size rectangle at the press point.
            rubberBand = new Rectangle(dragStart.x, dragStart.y, 0, 0);
        }
    }

    /**
     *  Returns true if the selection document was changed
     *  (rubber band or lasso moved).
     */
    public boolean updateSelection() {
        DPoint3 v = editor.getScreenPointerPos();
        boolean change = false;

        int screenX = (int) Math.round(v.x * 1000.0);
        int screenY = (int) Math.round(v.y * 1000.0);
        MDocument doc = editor.getDocument();
        CGraph selectionGraph = selectionDoc.getMainMoleculeGraph();
        
        if (lassoPolygon != null) {
            int dx = lassoPolygon.xpoints[lassoPolygon.npoints-1] - screenX;
            int dy = lassoPolygon.ypoints[lassoPolygon.npoints-1] - screenY;
            // A lasso point is added only when the pointer is more than 10 units (0.01 before
            // scaling) from the last point: last point (1000, 2000) and pointer (1008, 2005) give
            // 64 + 25 = 89, so nothing changes. Needs at least one point, which startSelection
            // guarantees.
            if (dx*dx + dy*dy > 100) {
                selectionDoc.clear();
                lassoPolygon.addPoint(screenX, screenY);
                lassoPolygon = new Polygon
                    (lassoPolygon.xpoints, lassoPolygon.ypoints, 
                     lassoPolygon.npoints);
                     
                // Fewer than three points enclose no area, so the candidate selection stays empty,
                // yet the update still reports a change.
                if (lassoPolygon.npoints > 2) {
                    CTransform3D rt = editor.getPainter().getRTransformRef();
                    DPoint3 point = new DPoint3();
                    int pointCount, x, y;
                    for (int i = 0; i < doc.getObjectCount(); ++i) {
                        MObject mobj = doc.getObject(i);
                        // Chemical structures are selected atom by atom, any other object only as
                        // a whole when all its points are enclosed.
                        if (mobj instanceof MChemicalStruct) {
                            // The graph union is used so that atoms of every fragment are tested;
                            // each atom location is transformed into the same scaled screen units
                            // as the lasso.
                            MoleculeGraph mol = ((MChemicalStruct)mobj).getMoleculeGraph().getGraphUnion();
                            pointCount = mol.getAtomCount();
                            for (int j = 0; j < pointCount; ++j) {
                                MolAtom atom = mol.getAtom(j);
                                atom.getLocation(point);
                                rt.transform(point);
                                x = (int) Math.round(point.x * 1000.0);
                                y = (int) Math.round(point.y * 1000.0);
                                if (lassoPolygon.inside(x,y)) {
                                    selectionGraph.add(atom);
                                }
                            }
                        } else if (isEnclosedByPolygon(mobj, lassoPolygon)) {
                            selectionDoc.addObject(mobj);
                        }
                    }
                }
                change = true;
            }
        } else if (rubberBand != null) {
            int x = dragStart.x;
            int y = dragStart.y; 
            int w = screenX - x;
            int h = screenY - y; 
            // Flips a backward drag so the rectangle has non-negative size: dragStart (500, 500)
            // and pointer (300, 800) give x 300, w 200, y 500, h 300.
            if (w < 0) {
                x += w;
                w = -w;
            }
            if (h < 0) {
                y += h;
                h = -h;
            }
            Rectangle newRubberBand = new Rectangle(x, y, w, h);
            // The candidate selection is recomputed only when the band differs from the previous
            // one.
            if (!newRubberBand.equals(rubberBand)) {
                selectionDoc.clear();
                rubberBand = newRubberBand;
                
                CTransform3D rt = editor.getPainter().getRTransformRef();
                DPoint3 point = new DPoint3();
                int pointCount;
                
                for (int i = 0; i < doc.getObjectCount(); ++i) {
                    MObject mobj = doc.getObject(i);
                    if (mobj instanceof MChemicalStruct) {
                        MoleculeGraph mol = ((MChemicalStruct)mobj).getMoleculeGraph().getGraphUnion();
                        pointCount = mol.getAtomCount();
                        for (int j = 0; j < pointCount; ++j) {
                            MolAtom atom = mol.getAtom(j);
                            atom.getLocation(point);
                            rt.transform(point);
                            x = (int) Math.round(point.x * 1000.0);
                            y = (int) Math.round(point.y * 1000.0);
                            if (rubberBand.inside(x, y)) {
                                selectionGraph.add(atom);
                            }
                        }
                    } else if (isEnclosedByRectangle(mobj, rubberBand)) {
                        selectionDoc.addObject(mobj);
                    }
                }
                change = true;
            }
        }
        // Runs on every call, even when the shape did not change.
        selectionGraph.regenEdges();
        
        // An object marked as containing the selection is unmarked in both documents, which also
        // counts as a change.
        MObject oldSelectedObj = doc.getObjectContainingSelection();
        if (oldSelectedObj != null) {
            doc.setObjectContainingSelection(null);
            editor.getSelectionDocument().setObjectContainingSelection(null);
            change = true;
        }
        return change;
    }

    public void applySelection() {
        // The final pointer position is folded in first, so the merged selection matches where the
        // gesture ended.
        updateSelection();
        MDocument selDoc2 = editor.getSelectionDocument();
        MoleculeGraph selMol2 = selDoc2.getMainMoleculeGraph();

        for (int i = 0, n = selectionDoc.getObjectCount(); i < n; ++i) {
            MObject mobj = selectionDoc.getObject(i);
            if (mobj instanceof MChemicalStruct) {
                // Every atom of each chemical structure in the candidate document goes to the
                // editor's selection molecule through MolEditor.addAtomToSelection.
                MoleculeGraph mol = ((MChemicalStruct)mobj).getMoleculeGraph();
                int pointCount = mol.getAtomCount();
                for (int j = 0; j < pointCount; ++j) {
                    MolAtom atom = mol.getAtom(j);
                    MolEditor.addAtomToSelection(atom, selMol2);
                }
            } else {
                // add unless already contained
                if (!selDoc2.contains(mobj)) {
                    selDoc2.addObject(mobj);
                }
            }
        }

        // The editor is notified before the local state is reset; dragStart is left alone, as
        // updateSelection reads it only while rubberBand is set.
        editor.selectionChanged();
        
        selectionDoc.clear();
        lassoPolygon = null;
        rubberBand = null;
    }

    /**
     * Abandons the gesture without touching the editor's selection.
     */
    public void clearSelection() {
        selectionDoc.clear();
        lassoPolygon = null;
        rubberBand = null;
    }
    
	public void paintSelection(Graphics g) {
	    // Nothing is drawn unless a gesture is in progress; graphics hints are switched on for the
	    // shapes and off again afterwards.
	    if (lassoPolygon != null || rubberBand != null) {
	        MolPainter painter = editor.getPainter(); 
			MolPainterCommon common = painter.getCommon();
			common.applyGraphicsHints(g, true);
	        g.setColor(common.getSelectionColor());
	        if (lassoPolygon != null) {
		        drawPolygon(g, lassoPolygon, painter);
		    }
	        if (rubberBand != null) {
		        drawRectangle(g, rubberBand, painter);	    		    
		    }
			common.applyGraphicsHints(g, false);
	    }
	}

	/**
	 * Clears the selected flag of every object in the editor's document, then, if either the
	 * editor's selection document or the candidate one holds anything, sets it on all objects of
	 * both.
	 */
	public void syncObjectSelection() {

		final MDocument doc = editor.getDocument();
		
		doc.selectAllObjects(false);
		
		//set the selected flag of the selected objects
		final MDocument selectionDoc = editor.getSelectionDocument();
        // This local selectionDoc is the editor's and shadows the field, so the candidate document
        // is reached as this.selectionDoc.
        final MoleculeGraph moleculeInSelDocument = selectionDoc.getMainMoleculeGraph();
        final MoleculeGraph moleculeInSelectionDoc = this.selectionDoc.getMainMoleculeGraph();
        if (!selectionDoc.isEmpty() || !this.selectionDoc.isEmpty()) {
            final CGraph selData = new SelectionMolecule();
            moleculeInSelDocument.clonelesscopy(selData);
            // While the editor is extending the selection or dragging, the candidate atoms are
            // fused into the copy of the editor's selection molecule.
            if (editor.extendingSelection || editor.isDragged()) {
                selData.fuse(moleculeInSelectionDoc);
            }
						
			selectionDoc.selectAllObjects(true);
            this.selectionDoc.selectAllObjects(true);
        }
	}

    /**
     * True only if every point of the object, transformed and scaled like the lasso, lies inside
     * the polygon; an object with no points counts as enclosed.
     */
    private boolean isEnclosedByPolygon(MObject g, Polygon p) {
        // all points of the object must lie inside
        int i, n = g.getPointCount();
        int x, y;
        CTransform3D rtr = editor.getPainter().getRTransformRef();
        DPoint3 loc;
        for (i = 0; i < n; ++i) {
            loc = g.getPoint(i).getLocation();
            rtr.transform(loc);
            x = (int) Math.round(loc.x * 1000.0);
            y = (int) Math.round(loc.y * 1000.0);
            if (!p.inside(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as isEnclosedByPolygon, against the rectangle.
     */
    private boolean isEnclosedByRectangle(MObject g, Rectangle r) {
        // all points of the object must lie inside
        int i, n = g.getPointCount();
        int x, y;
        CTransform3D rtr = editor.getPainter().getRTransformRef();
        DPoint3 loc;
        for (i = 0; i < n; ++i) {
            loc = g.getPoint(i).getLocation();
            rtr.transform(loc);
            x = (int) Math.round(loc.x * 1000.0);
            y = (int) Math.round(loc.y * 1000.0);
            if (!r.inside(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True while a lasso or band is in progress, even before it encloses anything.
     */
    public boolean hasSelection () {
        return rubberBand != null || lassoPolygon != null;
    }

    /**
     * Undoes the scaling by 0.001, maps both corners through the inverse R transform and calcGP
     * into graphics coordinates, and draws the four edges.
     */
    static private void drawRectangle(Graphics g, Rectangle r, MolPainter mp) {
		DPoint3 lefttop = new DPoint3(r.x * 0.001, r.y * 0.001, 0);
		DPoint3 rightbottom = new DPoint3((r.x + r.width) * 0.001
                                          , (r.y + r.height) * 0.001, 0);
        CTransform3D itr = mp.getInvRTransformRef();
		itr.transform(lefttop);
		itr.transform(rightbottom);
		mp.calcGP(lefttop);
		mp.calcGP(rightbottom);
		drawLine(g, lefttop.x, lefttop.y, rightbottom.x, lefttop.y);
		drawLine(g, rightbottom.x, lefttop.y, rightbottom.x, rightbottom.y);
		drawLine(g, rightbottom.x, rightbottom.y, lefttop.x, rightbottom.y);
		drawLine(g, lefttop.x, rightbottom.y, lefttop.x, lefttop.y);
    }

	static private void drawPolygon(Graphics g, Polygon p, MolPainter mp) {
		int[] xpoints = new int[p.npoints];
		int[] ypoints = new int[p.npoints];
		
	    DPoint3 point = new DPoint3();
        CTransform3D itr = mp.getInvRTransformRef();
        MolPainterCommon common = mp.getCommon();
		double prevx = 0;
		double prevy = 0;
		// Runs npoints + 1 times with a wrapped index, so the last pass returns to the first point
		// and closes the outline; that closing edge is drawn in the highlight color. Needs at
		// least one point, which the lasso field guarantees.
		for (int i = 0; i <= p.npoints; ++i) {
			point.x = p.xpoints[i%p.npoints] * 0.001;
			point.y = p.ypoints[i%p.npoints] * 0.001;
			point.z = 0;
	        itr.transform(point);
	        mp.calcGP(point);
			if (i != 0) {
				if (i == p.npoints) {
			        g.setColor(common.getHighlightColor());
				}
				drawLine(g, prevx, prevy, point.x, point.y);
			}
			prevx = point.x;
			prevy = point.y;
		}
	}

	static private void drawLine(Graphics g, double x0, double y0, double x1,
								 double y1) {
        int ix0 = (int) Math.round(x0);
        int iy0 = (int) Math.round(y0);
        int ix1 = (int) Math.round(x1);
        int iy1 = (int) Math.round(y1);
        // Any Throwable from Graphics.drawLine is caught and logged to standard error, so one
        // failing segment does not stop the rest of the outline.
        try {
            g.drawLine(ix0, iy0, ix1, iy1);
        } catch (Throwable t) {
            System.err.println("Graphics.drawLine bug "+x0+" "+y0+" "+x1+" "+y1+" " + t.getMessage());
        }
	}

    /**
     * Layout: version byte 0; the editor; the lasso point count (0 for no lasso) followed by x,y
     * pairs; a flag word with bit 1 for the band and bit 2 for dragStart; then the flagged values.
     * readObject must read in this order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeByte(0);

        s.writeObject(editor);
        if (lassoPolygon != null) {
            s.writeInt(lassoPolygon.npoints);
            for (int i = 0; i < lassoPolygon.npoints; ++i) {
                s.writeInt(lassoPolygon.xpoints[i]);
                s.writeInt(lassoPolygon.ypoints[i]);
            }
        } else {
            s.writeInt(0);
        }

        int prop = 0;
        if (rubberBand != null) {
            prop |= 1;
        }
        if (dragStart != null) {
            prop |= 2;
        }
        s.writeInt(prop);

        if ((prop & 1) != 0) {
            s.writeInt(rubberBand.x);
            s.writeInt(rubberBand.y);
            s.writeInt(rubberBand.width);
            s.writeInt(rubberBand.height);
        }

        if ((prop & 2) != 0) {
            s.writeInt(dragStart.x);
            s.writeInt(dragStart.y);
        }
    }

    private void readObject(ObjectInputStream s)
            throws ClassNotFoundException, IOException {
        int i, n;

        // Only version 0 is understood; the rest must follow the layout given at writeObject.
        int version = s.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }

        editor = (MolEditor) s.readObject();
        // A fresh, empty candidate document is made from the restored editor's document, so a
        // pending candidate selection is not restored.
        selectionDoc = MolEditor.createSelectionDocument(editor.getDocument());

        int p = s.readInt();
        // A count of 0 means no lasso.
        if (p != 0) {
            int[] x = new int[p];
            int[] y = new int[p];
            for (i = 0; i < p; ++i) {
                x[i] = s.readInt();
                y[i] = s.readInt();
            }
            lassoPolygon = new Polygon(x, y, p);
        } else {
            lassoPolygon = null;
        }


        int x, y, w, h;

        // Fields whose flag bit is clear stay at their default null.
        n = s.readInt();

        if ((n & 1) != 0) {
            x = s.readInt();
            y = s.readInt();
            w = s.readInt();
            h = s.readInt();
            rubberBand = new Rectangle(x, y, w, h);
        }

        if ((n & 2) != 0) {
            x = s.readInt();
            y = s.readInt();
            dragStart = new Point(x, y);
        }
    }
}
