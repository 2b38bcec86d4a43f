package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A sketching state for drawing polylines. Polylines can be attached to MAtomSetPoints.
 *
 */
public class LineSM extends MObjectSM {
	private static final long serialVersionUID = -3027378722557760362L;
	
	/** flag to add new polyline as segment to the existing one */
	public static final int SEGMENT_MODE   = 1 << 0;
	/**
	 * In SEGMENT_MODE each new segment extends the last document object instead of adding a
	 * separate line.
	 */
	private transient int mode;

	/** starting point of the tracked line, or null */
	private transient MPoint startPoint = null;

	/** first segment added? */
	private transient boolean segmentAdded = false;

	/** last pointer position */
	private transient MPoint lastPointerPos = null;

	/** template whose properties are copied to the created polylines */
	private transient MPolyline polyline = null;

	/**
	 * Set by hit tests and cleared by setStartPoint. A release at the same position while pressed
	 * cancels the line.
	 */
	private transient boolean pressed = false;
	
	/**
	 * Object being dragged instead of drawn. While non-null, group mode, bond selection and
	 * rotation are off.
	 */
	private transient MObject movingObject = null;

	public LineSM() {
		this(new MPolyline(), 0);
	}

	/**
	 * Points are cloned, and polyline is taken from the base object so it matches getObject.
	 */
	public LineSM(LineSM sm) {
		super(sm);
		mode = sm.mode;
		startPoint = sm.startPoint != null ? (MPoint)sm.startPoint.clone() : null;
		lastPointerPos = sm.lastPointerPos != null ? (MPoint)sm.lastPointerPos.clone() : null;
		pressed = sm.pressed;
		segmentAdded = sm.segmentAdded;
		polyline = (MPolyline)getObject();
	}

	protected LineSM(MPolyline polyline, int mode) {
		super(null, polyline);
		this.polyline = polyline;
		this.mode = mode;
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#setObject(beldetia.struc.MObject)
	 */
	public void setObject(MObject o) {
		super.setObject(o);
		this.polyline = (MPolyline)o;
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#reset()
	 */
	public void reset() {
		super.reset();
		// Goes through setStartPoint so subclasses also reset their tracking state.
		setStartPoint((MPoint)null);
		lastPointerPos = null;
		segmentAdded = false;
		pressed = false;
		movingObject = null;
	}

	/**
	 * Gets the drawn line.
	 * @return The objects of this drawing.
	 */
	public MPolyline getPolyline() {
		return polyline;
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#clone()
	 */
	public Object clone() {
		return new LineSM(this);
	}

	public boolean isGroupMode() {
		return movingObject == null;
	}

	public boolean isBondSelectable() {
		return movingObject == null;
	}

	public boolean isRotatable() {
		return movingObject == null;
	}

	/**
	 * Creates or modifies the drawing according to the position and the state of the pointer.
	 *
	 * @see beldetia.marvin.sketch.MObjectSM#mousePressed(boolean, int) 
	 */
	public int mousePressed(boolean doubleClick, int modifiers) {
		int result = 0;
		MolEditor editor = getEditor();
		MDocument document = editor.getDocument();
		MPoint pos = editor.getMPointerPos(false);
		lastPointerPos = pos;
		// A double click drops the start point. With no start point, a valid pointer position
		// becomes the start. With one, a valid end adds a segment. Returns 2 after a document
		// change and 0 otherwise.
		if (doubleClick) {
			setStartPoint((MPoint)null);
			segmentAdded = false;
		} else if (startPoint == null) {
			// if no line is being edited, edit at mouse press
			if (canStartAt(pos))
				setStartPoint(pos);
		} else {
			// if a line is being edited,
			// edit if pointer has really moved
			MPoint newpos = currentPointerPos();
			if (newpos.equals(startPoint) || !canEndAt(newpos))
				return 0;
			if ((mode & SEGMENT_MODE) != 0) {
				if (segmentAdded) {
					// The last document object is taken to be the polyline being extended, and is
					// replaced by a longer copy.
					int last = document.getObjectCount() - 1;
					document.setObject(extendPolyline((MPolyline)document.getObject(last), newpos), last);
				} else {
					document.addObject(createPolyline(startPoint, newpos));
					segmentAdded = true;
				}
				// The end point becomes the next segment's start only if it is itself a valid
				// start.
				if (canStartAt(newpos))
					setStartPoint(newpos);
			} else {
				document.addObject(createPolyline(startPoint, newpos));
				setStartPoint((MPoint)null);
			}
			editor.historize();
			result = 2;
		}
		return result;
	}

	/**
	 * Finishes or cancels the drawing.
	 * If the pointer has not been moved since last paint (i.e. mouse click),
	 * the drawing is cancelled.
	 *
	 * @see beldetia.marvin.sketch.MObjectSM#mouseReleased(int, boolean) 
	 */
	public int mouseReleased(int modifiers, boolean historize) {
		MolEditor editor = getEditor();
		MDocument document = editor.getDocument();
		MPoint pos = editor.getMPointerPos(false);
		// With no line started, a pending drag is finished and historized, returning 2.
		if (startPoint == null || lastPointerPos == null) {
			if (movingObject != null) {
				movingObject = null;
				editor.historize();
				return 2;
			}
			return 0;
		} else if (pressed && pos.equals(lastPointerPos)) {
			reset();
		} else if ((mode & SEGMENT_MODE) == 0) {
			MPoint newpos = currentPointerPos();
			if (newpos.equals(startPoint) || !canEndAt(newpos))
				return 0;
			document.addObject(createPolyline(startPoint, newpos));
			setStartPoint((MPoint)null);
			editor.historize();
			return 2;
		}	
		return 0;
	}

	protected MPoint getStartPoint() {
		return startPoint;
	}

	protected void setStartPoint(MPoint startPoint) {
		this.pressed = false;
		this.startPoint = startPoint;
	}

	/**
	 * If a line has already been drawn, the line is locked and the mouse can be dragged outside the
	 * attached atom.
	 */
	public boolean mouseMoved(int modifiers) {
		// Records the press. The line stays attached to the pointer while a start point exists.
		pressed = true;
		return startPoint != null;
	}

	/**
	 * If a line has already been drawn, the line is locked and the mouse can be dragged outside the
	 * attached atom. If no line has been drawn and there is an object below the pointer, it is moved.
	 */
	public boolean mouseDragged(int modifiers) {
		pressed = true;
		if (startPoint != null)
			return true;
		if (movingObject == null) {
			// The pointed object is captured once per drag and then moved by each pointer delta.
			PointedObject po = getEditor().getPointedObject();
			if (po != null && po instanceof MObjectPO)
				movingObject = ((MObjectPO)po).getObject();
		}
		if (movingObject != null) {
			DPoint3 diff = getEditor().getPointerPosDiff();
			CTransform3D transf = new CTransform3D();
			transf.setTranslation(diff);
			movingObject.transform(transf, 1);
			return true;
		}
		return false;
	}
	
	/**
	 * @see beldetia.marvin.sketch.MObjectSM#isPreviewing()
	 */
	public boolean isPreviewing() {
		return startPoint != null;
	}

	/**
	 * @see beldetia.marvin.sketch.MObjectSM#paintOverlay(java.awt.Graphics)
	 */
	public void paintOverlay(Graphics g) {
		MolPainter painter = getEditor().getPainter();
		// Called only while previewing, so startPoint is non-null here.
		DPoint3 start = startPoint.getLocation();
		DPoint3 end = currentPointerPos().getLocation();
		CTransform3D matrix = painter.getTransformMatrix();
		MPoint p1 = new MPoint(start);
		MPoint p2 = new MPoint(end);
		MPolyline preview = new MPolyline(p1, p2);
		if (polyline != null)
			polyline.copyProperties(preview);
		preview.paint(g, matrix, 0, painter.getCommon().getForeground(), null, null);
	}

	private MPoint currentPointerPos() {
		return getEditor().getMPointerPos(false);
	}

	/**
	 * Creates a polyline that continues the given one to a new point.
	 */
	protected MPolyline extendPolyline(MPolyline oldPoly, MPoint newPoint) {
		return new MPolyline(oldPoly, newPoint);
	}

	/**
	 * Creates a polyline between two points with the template properties applied.
	 */
	protected MPolyline createPolyline(MPoint a1, MPoint a2) {
		MPolyline result = new MPolyline(a1, a2);
		applyProperties(result);
		return result;
	}

	/**
	 * Copies the template properties to the target polyline.
	 */
	protected void applyProperties(MPolyline target) {
		if (polyline != null)
			polyline.copyProperties(target);
	}

	/**
	 * Checksif the creting polyline may start at the given point.
	 * @param position The point to check
	 * @return true if the point is a correct start point for a polyline
	 */
	protected boolean canStartAt(MPoint position) {
		return isValidTarget(position);
	}

	/**
	 * Checks if the creating polyline may end at the given point.
	 * @param position The point to check
	 * @return true if the point is a correct end point for a polyline
	 */
	protected boolean canEndAt(MPoint position) {
		return isValidTarget(position);
	}

	/** rejects points on atoms with atomic number 116 */
	private static boolean isValidTarget(MPoint position) {
		if (position instanceof MAtomSetPoint) {
			MolAtom atoms[] = ((MAtomSetPoint)position).getAtoms();
			for (int i = 0; i < atoms.length; ++i)
				if (atoms[i].getAtno() == 116)
					return false;
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// state format

	private void writeObject(ObjectOutputStream s) throws IOException {
		// Writes version byte 0, then mode. readObject must read in the same order and restores the
		// transient polyline from getObject.
		s.writeByte(0);
		s.writeInt(mode);
	}

	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		int version = s.readByte();
		if (version > 0)
			throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
		mode = s.readInt();
		polyline = (MPolyline)getObject();
	}
}
