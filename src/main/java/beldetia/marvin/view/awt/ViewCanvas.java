/*
 * Paints one molecule document into a cell of a view panel and turns mouse input and popup-menu
 * choices on that cell into view changes. A document arrives through setDocument, either directly
 * or queued with a new painter in pendingDocuments. The next update takes that queued pair, fits
 * the painter to it and draws through an offscreen image, scaled by window mode or by the panel's
 * tab scale. Mouse handlers toggle the panel's selected cell, activate a cell on double click and
 * turn drags into translations, rotations or a spin request. cachedMinimumSize must be cleared
 * whenever the document, window mode or requested scale changes, because minimumSize reads it
 * first.
 */
package beldetia.marvin.view.awt;

import beldetia.marvin.common.awt.MolCanvas;
import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * AWT canvas that draws a molecule document in a cell of a view panel.
 */
public final class ViewCanvas extends MolCanvas implements CallbackIface {

	private MDocument document;
	/**
	 * Frame index set by setAnimIndex; besides being stored here it is forwarded to the document's
	 * molecule movie.
	 */
	private int animIndex;
	private Menu popupMenu;
	/**
	 * Created by reflection in the constructor; it stays null when the popup classes are absent,
	 * and then mouseUp only shows a hint, updateCursor does nothing and no popup is shown.
	 */
	private CallbackIface popupCallback;
	private boolean windowMode = false;
	private MenuItem separatorItem = null;
	private MenuItem windowMenuItem = null;
	private CheckboxMenuItem animationMenuItem;
	private ViewPanel panel;
	/**
	 * Replaced by molIndex in setDocument; the constructor passes this initial value to
	 * addAnimationMenu.
	 */
	private int panelIndex = -2;
	private Image offscreenImage = null;
	private Graphics offscreenGraphics;
	/**
	 * Queue of {document, painter} pairs filled by setDocument; update applies only the newest
	 * pair and empties the queue, both while locked on this vector.
	 */
	private Vector pendingDocuments = new Vector();
	/**
	 * Set by mouseDrag and read and cleared by mouseUp, which uses it to tell a plain click from
	 * the end of a drag.
	 */
	private boolean dragged = false;
	/**
	 * Factor applied to the fit scale in window mode, and the scale minimumSize uses for molecule
	 * bounds in window mode.
	 */
	private double reqScale;
	/**
	 * Center of the molecule in internal coordinates.
	 */
	private DPoint3 center = null;
	/**
	 * Result reused by minimumSize until cleared by setDocument, update, setWindowMode or
	 * setReqScale.
	 */
	private Dimension cachedMinimumSize = null;
	private Dimension reqSize;
	private boolean showError;
	private MolPainter painter = null;

	/**
	 * default constructor can be used only from subclasses
	 */
	ViewCanvas() {
	}

	/**
	 * Popup construction happens only when both reflective classes exist; any exception inside is
	 * caught, so the canvas still paints even when its menu is incomplete.
	 */
	ViewCanvas(ViewPanel viewpanel) {
		Class JAVA11AWT_CLASS, POPUP_MENU_CLASS;
		Menu menuTmp;
		super.setBackground(Color.lightGray);
		super.setForeground(Color.black);
		panel = viewpanel;
		// The new painter is built on the panel's shared painterCommon.
		painter = new MolPainter(viewpanel.painterCommon);
		JAVA11AWT_CLASS = MolPanel.JAVA11AWT_CLASS;
		POPUP_MENU_CLASS = MolPanel.POPUP_MENU_CLASS;
		if ((JAVA11AWT_CLASS != null) && (POPUP_MENU_CLASS != null)) {
			try {
				menuTmp = (Menu) POPUP_MENU_CLASS.newInstance();
				this.popupMenu = menuTmp;
				this.popupCallback = (CallbackIface) JAVA11AWT_CLASS.newInstance();
				// The component is handed to the callback before the popup is attached.
				this.popupCallback.callback("setComponent", this);
				this.popupCallback.callback("addPopup", popupMenu);
				// Kept in fields so setWindowMode can remove and re-add the separator and the
				// Window item later.
				separatorItem = new MenuItem("-");
				windowMenuItem = new MenuItem("Window");
				setWindowMenuItem(viewpanel.isDetachable());
				MenuItem importMenuItem;
				popupMenu.add(menuTmp = new Menu("Transform"));
				viewpanel.addTransformViewMenuItems(menuTmp);
				// With POPUP_BUG the animation items go inside the Transform submenu after a
				// separator; otherwise they go into the top-level popup and are followed by one.
				if (MolPanel.POPUP_BUG) {
					menuTmp.add(new MenuItem("-"));
				} else {
					menuTmp = popupMenu;
				}

				animationMenuItem = viewpanel.addAnimationMenu(menuTmp, panelIndex);
				if (!MolPanel.POPUP_BUG) {
					menuTmp.add(new MenuItem("-"));
				}
				viewpanel.addViewSubmenus(popupMenu);
				popupMenu.add(new MenuItem("-"));
				popupMenu.add(menuTmp = new Menu("Edit"));
				menuTmp.add(new MenuItem("Copy"));
				menuTmp.add(new MenuItem("Copy as SMILES"));
				menuTmp.add(importMenuItem = new MenuItem("Paste"));
				importMenuItem.enable(viewpanel.isImportEnabled());
				menuTmp.add(new MenuItem("-"));
				viewpanel.addEditAddOrRemoveMenu(menuTmp, true);
				viewpanel.addEditAddOrRemoveMenu(menuTmp, false);
				menuTmp.add(new MenuItem("-"));
				viewpanel.addEditCleanMenu(menuTmp);
				viewpanel.addEditBondsMenu(menuTmp);
				Menu groupsMenu;
				menuTmp.add(groupsMenu = new Menu("Groups"));
				viewpanel.makeEditSgroupMenu(groupsMenu);
				menuTmp.add(new MenuItem("-"));

				MenuItem miStructure;
				menuTmp.add(miStructure = new MenuItem("Structure"));
				// Structure is enabled only when getEditable returns a positive value.
				miStructure.enable(viewpanel.getEditable() > 0);
				menuTmp.add(new MenuItem("Source"));
			} catch (Exception ex) {
			}
		}
		// Mode 0 appends the separator and the Window item after the Edit menu, before the help
		// entries added next.
		this.setWindowMode(0);
		MolPanel.addHelpToPopup(popupMenu);
	}

	/**
	 * Tells whether the canvas is in window mode.
	 */
	boolean isWindowMode() {
		return this.windowMode;
	}

	/**
	 * Sets the window mode. In mode 0 a separator and the Window item are
	 * added to the popup menu; in other modes they are removed.
	 */
	synchronized void setWindowMode(int mode) {
		// Both items are removed first, so repeated calls never add them twice; in mode 0 they are
		// re-added at the end of the menu.
		if (this.windowMenuItem != null) {
			this.popupMenu.remove(this.separatorItem);
			this.popupMenu.remove(this.windowMenuItem);
			if (mode == 0) {
				this.popupMenu.add(this.separatorItem);
				this.popupMenu.add(this.windowMenuItem);
			}
		}
		// Any nonzero mode counts as window mode.
		this.windowMode = mode != 0;
		cachedMinimumSize = null;
	}

    public MolPainter getPainter() {
        return painter;
    }

	/**
	 * Retrieves the depicted document if any
	 */
	public MDocument getDocument() {
		return this.document;
	}

	/**
	 * Sets the document to be displayed and given parameters in the view.
	 */
	void setDocument(MDocument doc, MolPainter newPainter, int molIndex) {
		// With a painter the pair is queued and applied on the next update; without one the
		// document is swapped in at once and the current painter is kept.
		if (newPainter != null) {
			synchronized (pendingDocuments) {
				pendingDocuments.addElement(new Object[] {doc, newPainter});
			}
		} else {
			document = doc;
		}
		panelIndex = molIndex;
		// minimumSize depends on the document, so the cache is invalidated.
		cachedMinimumSize = null;
		if (animationMenuItem != null) {
		    // The checkbox is synced to the panel's animation state for the new cell index.
		    animationMenuItem.setState(panel.isAnimated(molIndex));
		}
		repaint();
	}

	/**
	 * Repaints the component.
	 */
	public void paint(Graphics gc) {
		update(gc);
	}

	/**
	 * Updates the graphical context and repaints the component.
	 */
	public void update(Graphics gc) {

		synchronized (pendingDocuments) {
			Dimension size = this.reqSize;

			//== detecting a possible document/params pair associated with this update
			int listSize = pendingDocuments.size() - 1;

			if (listSize >= 0) {
				Object[] data = (Object[]) pendingDocuments.elementAt(listSize);
				MDocument pdoc = (MDocument) data[0];
				this.document = pdoc;
				cachedMinimumSize = null;
				if (data.length > 1) {
					MolPainter mp = (MolPainter) data[1];
					this.painter = mp;
					// The new painter is fitted to the requested size reqSize, not to the current
					// component size.
					getPainter().setBoundsFor(pdoc);
					getPainter().setScreen(size);
					getPainter().setScale(getPainter().maxScale(size));
				}
				pendingDocuments.removeAllElements();
			}
		} //synchronized pendingDocuments

		Dimension size = size();
		int height = size.height,
				width = size.width;

		MolPainter mp = getPainter();

		// An empty area, a missing painter or a missing panel leaves just a background fill.
		if ((width == 0) || (height == 0) || (mp == null) || (this.panel == null)) {
			//== nothing to repaint
			gc.setColor(getBackground());
			gc.fillRect(0, 0, size.width, size.height);
			return;
		}

		// The offscreen buffer is rebuilt only when the component size changes; the old image is
		// flushed and its graphics disposed first.
		if ((this.offscreenImage == null)
				|| (this.offscreenImage.getWidth(null) != width)
				|| (this.offscreenImage.getHeight(null) != height)) {
			if (this.offscreenImage != null) {
				this.offscreenImage.flush();
				this.offscreenGraphics.dispose();
			}
			this.offscreenImage = createImage(width, height);
			this.offscreenGraphics = this.offscreenImage.getGraphics();
		}

		Graphics offg = this.offscreenGraphics;
		Color molbg = panel.getMolbg();
		offg.setColor(molbg);
		offg.fillRect(0, 0, width, height);

		if (this.getDocument() == null || showError) {
			int asc = offg.getFontMetrics().getAscent();
			int nexty = asc;
			int desc = offg.getFontMetrics().getDescent();
			if (showError) {
				// The first message line depends on whether a document exists; the second line is
				// drawn one ascent-plus-descent lower.
				String line1 = this.getDocument() == null ?
						"cannot read molecule; " + "invalid format" :
						"cannot read applet parameters";

				offg.drawString(line1, 0, nexty);
				nexty += desc + asc;
				offg.drawString("see Java Console", 0, nexty);
			} else {
				offg.drawString("no molecule found", 0, asc);
			}
		} else {
			mp.setScreen(size);
			double scale;
			// In window mode the scale fits minimumSize into the area and then multiplies by
			// reqScale. For 400x300 pixels and a 200x200 minimum, s1=2 and s2=1.5, so scale is
			// 1.5*reqScale. The result is also stored in the panel's canvasScales at this cell's
			// index.
			if (this.windowMode) {
				Dimension reqSize1 = this.minimumSize();
				double s1 = (double) width / reqSize1.width;
				double s2 = (double) height / reqSize1.height;
				scale = Math.min(s1, s2) * this.reqScale;
				this.panel.canvasScales[this.panelIndex] = (float) scale;
			} else {
				double ts = this.panel.tabScale;
				// A positive panel tabScale wins; otherwise the painter's fit scale for the
				// current size is used.
				scale = ts > 0 ? ts : mp.maxScale(size);
			}
			mp.setScale(scale);
			try {
				mp.paintDocument(offg, this.getDocument(), null);
			} catch (SecurityException ex) {
				panel.firewallError(ex, null);
			}
		}

		// corner marks of the selected cell
		if (panel.selectable && (panel.getSelectedIndex() == this.panelIndex)) {
			// The mark colour is chosen to contrast with the molecule background.
			offg.setColor(MolPainterCommon.isBrightColor(molbg) ? Color.blue : Color.orange);
			int x0 = 1,
					y0 = 1,	x1 = x0 + width / 10, y1 = y0 + height / 10;
			for (int i = 0; i < 4; ++i) {
				if ((i & 1) == 1) {
					x0 = width - 1 - x0;
					x1 = width - 1 - x1;
				}
				if (i == 2) {
					y0 = height - 1 - y0;
					y1 = height - 1 - y1;
				}
				offg.drawLine(x0, y0, x1, y0);
				offg.drawLine(x0, y0, x0, y1);
			}
		}

		if (this.offscreenImage != null) {
			gc.drawImage(this.offscreenImage, 0, 0, null);
		}
	}

	/**
	 * Handles the event when mouse cursor enters the canvas area.
	 */
	public synchronized boolean mouseEnter(Event ev, int x, int y) {
		if (this.panel != null) {
			this.panel.showStatus("Right click for menu");
		}
		return true;
	}

	/**
	 * Handles the event when mouse cursor exits the canvas area.
	 */
	public synchronized boolean mouseExit(Event ev, int x, int y) {
		if (this.panel != null) {
			this.panel.showStatus("");
		}
		return true;
	}

	/**
	 * Handles mouse down events.
	 */
	public boolean mouseDown(Event ev, int x, int y) {
		synchronized (this) {
			// Called before any early return, so every press starts a drag.
			this.startDrag(ev);
			// A Boolean true argument, with popup support present, selects this cell and opens the
			// popup; the double-click check below is then skipped.
			if (this.popupCallback != null && ev.arg != null && ev.arg instanceof Boolean
					&& ((Boolean) ev.arg).booleanValue()) {
				this.panel.setSelectedIndex(this.panelIndex);
				this.popupCallback.callback("showPopup", new Integer(0));
				return true;
			}
		}
		// A double click without the meta modifier activates this cell in the panel.
		if (((ev.modifiers & Event.META_MASK) == 0) && this.panel != null && ev.clickCount == 2) {
			this.panel.activateCell(this.panelIndex);
		}
		return true;
	}

	/**
	 * Handles the mouse up event which is generated after finishing a mouse click.
	 */
	public boolean mouseUp(Event ev, int x, int y) {
		boolean dr, rc;
		CallbackIface p = this.popupCallback;
		synchronized (this) {
			dr = this.dragged;
			this.dragged = false;
			if (this.panel == null) {
				return false;
			}
			if (p != null && ev.arg != null && ev.arg instanceof Boolean && ((Boolean) ev.arg).booleanValue()) {
				this.panel.setSelectedIndex(this.panelIndex);
				p.callback("showPopup", new Integer(0));
				return true;
			}
		}
		// A meta click without popup support only puts a usage hint in the status line.
		if (((ev.modifiers & Event.META_MASK) != 0) && p == null) {
			this.panel.showStatus(this.windowMode ? "Old browser: try drag, Shift-drag, Ctrl-drag" : "Old browser: try double click");
			return true;
		}
		// The selection toggles on a non-meta release that is a single click or does not end a
		// drag. A clickCount of 2 after a drag does not toggle.
		rc = ((ev.modifiers & Event.META_MASK) == 0) && (ev.clickCount == 1 || !dr);
		if (rc) {
			// Locking the panel makes reading and setting the selected index one step for code
			// that also locks on the panel.
			synchronized (this.panel) {
				int k;
				k = this.panelIndex;
				// clicking the selected cell again deselects it
				if (this.panel.getSelectedIndex() == k) {
					k = -1;
				}
				this.panel.setSelectedIndex(k);
			}
		}
		return rc;
	}

	/**
	 * Handles mouse drag events. 
	 */
	public boolean mouseDrag(Event ev, int x, int y) {

		double[] spinM = null;
		boolean doSpin = this.panel.isAnimated(this.panelIndex);

		synchronized (this) {
			this.dragged = true;
			if (this.panel == null) {
				return true;
			}
			if (this.getDocument() != null && !this.getDocument().isEmpty()) {
				this.size();
				double scale = getPainter().getScale();
				DPoint3 ctr;
				CTransform3D t = new CTransform3D();
				t.setIdentity();
				// Ctrl or mask 0 translates, Shift or mask 8 rotates or scales, 16 twists and 24
				// uses the trackball; any other mask leaves t as the identity.
				int modeMask = this.getModifierMask();
				ctr = this.computeRotationCenter(modeMask);
				if (((ev.modifiers & Event.CTRL_MASK) != 0) || (modeMask == 0)) {
					// Screen y grows downward, hence startY - y. Dividing by scale turns pixels
					// into molecule units: 30 pixels right at scale 15 moves 2 units.
					t.setTranslation((double) (x - this.startX) / scale, (double) (this.startY - y) / scale, 0);
				} else {
					if (((ev.modifiers & Event.SHIFT_MASK) != 0) || (modeMask == 8)) {
						this.applyDragRotateOrScale(ev, t, true);
						t.setRotationCenter(ctr);
					} else if (modeMask == 16) {
						this.applyTwistRotation(ev, t);
						t.setRotationCenter(ctr);
					} else if (modeMask == 24) {
						this.applyTrackballRotation(ev, t);
						// When the cell is animated, the trackball drag becomes a spin request
						// instead of a transform. Its speed is 500*totalAngle divided by the
						// elapsed time (at least 1), and its axis is (totalDragY, totalDragX, 0).
						if (doSpin) {
							long et = Math.max(1, this.getElapsedTime(ev));
							spinM = new double[]{500.0 * totalAngle / et, totalDragY, totalDragX, 0};
						}
						t.setRotationCenter(ctr);
					}
				}
				if (spinM == null) {
					this.transform(t);
				}
			}
		}
		if (spinM != null) {
			// The spin is handed to the panel outside the canvas lock.
			this.panel.setSpin(this.panelIndex, spinM);
		}
		this.repaint();
		// Moving the start point makes the next drag event measure only its own delta.
		this.startX = x;
		this.startY = y;
		return false;
	}

	/**
	 * Sets the center of the molecule, specified in the native molecular
	 * coordinate system.
	 */
	public void setCenter(DPoint3 c) {
		this.center = c;
	}

	/**
	 * Computes the center of the molecule transformed into screen coordinates.
	 * It is simply a transformation of a center point that was previously
	 * set by setCenter().
	 */
	public synchronized void calcTransformedCenter(DPoint3 result) {
		// setCenter must have been called first; with a null center these reads throw
		// NullPointerException.
		result.x = this.center.x;
		result.y = this.center.y;
		result.z = this.center.z;
		this.painter.getRTransform().transform(result);
	}

	private DPoint3 computeRotationCenter(int modeMask) {
		DPoint3 ctr;
		ctr = new DPoint3();
		this.calcTransformedCenter(ctr);
		// Outside trackball mode the center is moved to the middle of the canvas and z is scaled
		// by the painter scale over 1.54. The point is then mapped back through the inverted
		// transform matrix and passed through the painter's rotation transform.
		if (modeMask != 24) {
			ctr.x = this.getSize().width / 2;
			ctr.y = this.getSize().height / 2;
			ctr.z *= (this.getPainter().getScale() / 1.54);
			CTransform3D mtx = this.getPainter().getTransformMatrix();
			CTransform3D inv = new CTransform3D(mtx);
			inv.invert();
			inv.transform(ctr);
			this.getPainter().getRTransformRef().transform(ctr);
		}
		return ctr;
	}

	/**
	 * Transforms (e.g. translates, rotates, scales)the molecule depicted by this
	 * ViewCanvas.
	 */
	public synchronized void transform(CTransform3D t) {
		this.getPainter().transform(t, false);
	}

	/**
	 * Handles the events that belong to the pop-up menu.
	 */
	public boolean action(Event ev, Object arg) {
		boolean rc;
		String copyType = null;
		MDocument mdoc = this.getDocument();
		Object tar = ev.target;
		// Returns before beginHourglass, so there is no unmatched endHourglass.
		if (this.panel == null) {
			return false;
		}
		this.panel.beginHourglass();
		if (tar instanceof MenuItem) {
			String item = ((MenuItem) tar).getLabel();
			if (item.startsWith("Copy")) {
				// Exactly "Copy" copies as mol; any other label starting with "Copy", such as
				// "Copy as SMILES", copies as smiles.
				copyType = item.equals("Copy") ? "mol" : "smiles";
				try {
					this.panel.setMClipboardMol(mdoc, copyType);
				} catch (SecurityException ex) {
					panel.firewallError(ex, null);
				} finally {
					this.panel.endHourglass();
				}
				return true;
			} else if (item.startsWith("Paste")) {
				try {
					String cbm = MolPanel.getMClipboardString();
					// An empty clipboard leaves the cell unchanged; otherwise the clipboard text
					// is loaded into this cell.
					if (cbm != null) {
						this.panel.setM(panelIndex, cbm, null);
					}
				} finally {
					this.panel.endHourglass();
				}
				return true;
			}
		}
		try {
			// The Window item switches the panel to winmode 1 for this cell; every other target
			// goes to the panel's menuAction.
			if (tar == this.windowMenuItem) {
				this.panel.setWinmode(1, this.panelIndex);
				rc = true;
			} else {
				rc = this.panel.menuAction(this.getDocument(), tar, this.panelIndex);
			}
		} finally {
			this.panel.endHourglass();
		}
		return rc;
	}

	/**
	 * Sets the requested scale of the view.
	 */
	public synchronized void setReqScale(double sc) {
		this.reqScale = sc;
		cachedMinimumSize = null;
	}

	/**
	 *  Sets the requested size of the view.
	 */
	public synchronized void setReqSize(Dimension size) {
		this.reqSize = size;
		// A new requested size refits the current painter to the document and to that size.
		if (this.painter != null) {
			this.painter.setBoundsFor(this.document);
			this.painter.setScreen(size);
			this.painter.setScale(this.painter.maxScale(size));
		}
	}

	/**
	 * Retrieves the minimum size of the view.
	 */
	public Dimension minimumSize() {
		double scale;
		Dimension result;
		double tabScale = this.panel != null ? this.panel.tabScale : -1;
		boolean dobounds = (this.panel != null && this.panel.getCellCount() == 1);
		// Molecule bounds are used only in window mode, or with a positive tabScale in a
		// single-cell panel; otherwise the result is reqSize. In window mode each side is at least
		// 200, so bounds of 150x320 give 200x320. A missing document caches reqSize.
		if (this.windowMode || (tabScale > 0 && dobounds)) {
			scale = this.windowMode ? this.reqScale : tabScale;
			result = this.cachedMinimumSize;
			if (result == null) {
				if (this.document == null) {
					result = this.reqSize;
				} else {
					Rectangle r = this.painter.getBoundsFor(this.document, scale);
					result = new Dimension(
							this.windowMode && r.width < 200 ? 200 : r.width,
							this.windowMode && r.height < 200 ? 200 : r.height);
				}
				cachedMinimumSize = result;
			}
		} else {
			result = this.reqSize;
		}
		return result;
	}

	/**
	 * For the view canvas, returns the same as the minimum size.
	 */
	public Dimension preferredSize() {
		return minimumSize();
	}

	/**
	 * Updates the cursor of this element.
	 * @param cursor cursor type, or -1 to derive it from the display options
	 */
	void updateCursor(int cursor) {
		if (this.popupCallback != null) {
			if (cursor == -1) {
				if (painter != null) {
					MolPainterCommon common = painter.getCommon();
					// Bits 3 to 5 of the display options choose the cursor: 0 move, 1 resize,
					// anything else default. For example, options 8 give o=1, a resize cursor.
					int o = (common.getOptions() >> 3) & 7;
					cursor = o == 0 ? Cursor.MOVE_CURSOR :
							o == 1 ? Cursor.N_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR;
				} else {
					cursor = Cursor.DEFAULT_CURSOR;
				}
			}
			// Cursor values other than wait, move and resize are sent as crsr_default.
			this.popupCallback.callback(
					cursor == Cursor.WAIT_CURSOR ? "crsr_wait" :
					cursor == Cursor.MOVE_CURSOR ? "crsr_move" :
					cursor == Cursor.N_RESIZE_CURSOR ? "crsr_resize" : "crsr_default",
					null);
		}
	}

	public void dispoptsChanged() {
		if (painter != null) {
			updateCursor(-1);
			repaint();
		}
	}

	protected void finalize() throws Throwable {
		if (this.offscreenImage != null) {
			this.offscreenImage.flush();
			this.offscreenGraphics.dispose();
		}
		super.finalize();
	}

	public Object callback(String action, Object param) {
		// The frame is looked up for every action. startrot and stoprot sync the animation
		// checkbox and are forwarded to the frame; getIndex returns the cell index; anything else
		// returns null.
		CallbackIface cif = (CallbackIface) this.panel.getFrame(this.panelIndex);
		CheckboxMenuItem item = this.animationMenuItem;
		if (action.equals("startrot")) {
			if (item != null) {
				item.setState(true);
			}
			if (cif != null) {
				cif.callback(action, param);
			}
		} else if (action.equals("stoprot")) {
			if (item != null) {
				item.setState(false);
			}
			if (cif != null) {
				cif.callback(action, param);
			}
		} else if (action.equals("getIndex")) {
			return new Integer(this.panelIndex);
		}
		return null;
	}

	void cleanMolecule(int dim) {
		final MDocument doc = this.getDocument();
		final MolPainter mp = getPainter();
		final int midx = this.panelIndex;
		if (doc != null) {
			MoleculeGraph mol = doc.getPrimaryMolecule();
			try {
				// After cleaning, the rotation transform is reset to the identity with its old
				// scale and re-centered. The panel receives the molecule's new center and the
				// painter bounds are refitted.
				mol.clean(dim, this.panel.getCleanOpts(dim));
				if (mp != null) {
					CTransform3D t = mp.getRTransform();
					double scale = t.getScale();
					t.setIdentity();
					DPoint3 newCenter = new DPoint3();
					this.calcTransformedCenter(newCenter);
					t.setScale(scale);
					t.setRotationCenter(newCenter);
					mp.setRTransform(t);
				}
				DPoint3 dp3Center = mol.calcCenter();
				this.panel.callback("rasmol_setCenter", new Object[]{new Integer(midx), dp3Center});
				if (mp != null) {
					mp.setBoundsFor(this.document);
				}
				this.repaint();
			} catch (SecurityException ex) {
				panel.firewallError(ex, null);
			} catch (Throwable ex) {
				// The message names the dimension, so dim 2 reports "Error in module Clean2D".
				panel.error("Error in module Clean" + dim + "D", ex);
			}
		}
	}

	public int getAnimLength() {
		MDocument doc = this.document;
		MMoleculeMovie bok = doc != null ? doc.getMoleculeMovie() : null;
		// With no document or no movie, the length is 1.
		return bok != null ? bok.getMoleculeCount() : 1;
	}

	public void setAnimIndex(int index) {
		this.animIndex = index;
		MDocument doc = this.document;
		MMoleculeMovie movie = doc != null ? doc.getMoleculeMovie() : null;
		if (movie != null) {
			// The frame index is stored even when there is no movie to move.
			movie.setCurrentFrameIndex(index);
		}
		this.repaint();
	}

	public int getAnimIndex() {
		return this.animIndex;
	}

	public void setWindowMenuItem(boolean det) {
		if (this.windowMenuItem != null) {
			// The Window item is enabled only when det is true.
			this.windowMenuItem.enable(det);
		}
	}
}
