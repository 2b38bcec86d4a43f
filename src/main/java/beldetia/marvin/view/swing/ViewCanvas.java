/*
 * Shows one molecule document cell of a ViewPanel in a Swing canvas and handles its painting,
 * mouse rotation, translation and scaling, popup menu, image saving and animation frames.
 * Documents handed in by setDocument wait in pendingDocs, and only the last one is swapped in at
 * the start of the next paintGraphics. A mouse press records the start of a drag. Each drag event
 * then builds a CTransform3D for the painter and copies the painter's rotation transform into
 * rTransform, which rewind and image saving restore. scheduleImages queues a file name and type
 * and starts a one-shot Timer whose actionPerformed paints the frames to save. The panel supplies
 * the background, rendering mode, scale and selection state.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.graphics.MMoleculeMovie;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

public class ViewCanvas extends MolCanvas
  implements MouseListener, MouseMotionListener, ActionListener,
             PropertyChangeListener, CallbackIface {
  private static final long serialVersionUID = 3979819797881974530L;

  //------------------------------fields

  private MAction windowAction;

  /**
   * Document currently painted; replaced from pendingDocs in paintGraphics, or cleared at once by
   * setDocument when it gets a null painter.
   */
  private MDocument document;
  private boolean inWin = false;
  /**
   * Last popup shown; kept so the next press can hide it, and so drags and DnD are refused while
   * it is visible.
   */
  private transient JPopupMenu popupMenu;

  protected ViewPanel panel;

  private transient DnD dnd;

  /**
   * Compared with the panel's selected cell and passed to every per-cell panel call; the
   * panel-only constructor sets it to -2.
   */
  private int cellIndex;
  /**
   * Flat queue of file name and type strings, added in pairs by scheduleImages and removed two at
   * a time by the Timer branch of actionPerformed.
   */
  private Vector pendingArgs = new Vector();
  /**
   * Zoom factor used only in window mode: multiplied into the fit ratio in paintGraphics and used
   * for the bounds in getPreferredSize.
   */
  double reqScale;
  private DPoint3 center = null;
  /**
   * Cleared whenever the window mode, reqScale, reqSize or the panel's tabScale property changes,
   * so getPreferredSize recomputes it.
   */
  private Dimension cachedPreferredSize = null;
  private Dimension reqSize = null;
  /**
   * When true, paintGraphics draws an error message instead of the document.
   */
  boolean invalidParams;
  private MolPainter painter;
  /**
   * Queue of {document, painter} arrays; paintGraphics applies only the last entry and discards
   * the rest.
   */
  private Vector pendingDocs = new Vector();

  /**
   * Rotation transform captured at each press that is not a popup trigger; handed out by the
   * "getSavedTransform" callback and null until the first such press.
   */
  private transient CTransform3D savedTransform;
  /**
   * Baseline copy of the painter's rotation transform, taken when a queued document is applied,
   * after each drag and at animation frame 0; rewind and image saving put it back.
   */
  private transient CTransform3D rTransform = null;
  
  /**
   * Set by mouseDragged when it lowers the display quality; the next paintGraphics raises it again
   * and clears the flag.
   */
  private boolean pendingRestore = false;

  //------------------------------construction

  public ViewCanvas() {
    // Leaves panel null, so initTransient registers no listener and creates no DnD, and
    // windowAction stays null.
    initTransient();
  }

  /**
   * Creates a canvas without a document.
   */
  public ViewCanvas(ViewPanel panel) {
    // Starts with no document; the painter is built on the panel's shared painterCommon.
    this(panel, null, new MolPainter(panel.painterCommon), -2);
  }

  /**
   * @param cellIndex  index of the cell shown by this canvas
   */
  public ViewCanvas(ViewPanel panel,
                    MDocument doc, MolPainter painter, int cellIndex) {
    super();
    windowAction =
      new MAction("window", ViewPanel.resources.getString("windowMenuLabel"));
    windowAction.addActionListener(this);

    this.panel = panel;
    this.document = doc;
    this.painter = painter;
    this.cellIndex = cellIndex;
    addMouseListener(this);
    addMouseMotionListener(this);
    // Runs after panel is assigned, because the listener registration and DnD creation inside it
    // are skipped while panel is null.
    initTransient();

    // Starts in embedded mode, which also clears the cached preferred size.
    setWinmode(0);
  }

  public boolean isSelected() {
    return panel.getSelectedCellIndex() == cellIndex;
  }

  /**
   * Removes or adds the mouse listeners according to the new enabled state.
   * @param b true if the canvas becomes enabled
   */
  public void setEnabled(boolean b) {
    // The old state is read before super changes it, so listeners are added or removed only on a
    // real transition; the constructor has already added them, and adding them again would double
    // every event.
    boolean en = isEnabled();
    super.setEnabled(b);
    if (en && !b) {
      removeMouseListener(this);
      removeMouseMotionListener(this);
    } else if (!en && b) {
      addMouseListener(this);
      addMouseMotionListener(this);
    }
  }

  public boolean isInWin() {
    return inWin;
  }

  public synchronized void setWinmode(int winmode) {
    // Any nonzero mode counts as window mode.
    inWin = winmode != 0;
    cachedPreferredSize = null;
  }

  public MAction getWindowAction() {
    return windowAction;
  }

  public MolPainter getPainter() {
    return painter;
  }

  public MDocument getDocument() {
    return document;
  }

  public void setDocument(MDocument doc, MolPainter painter,
                          int cellIndex) {
    // A non-null painter queues the pair, and the document becomes visible only at the next paint.
    // A null painter clears the document at once, but entries queued earlier stay in pendingDocs.
    if (painter != null) {
      synchronized (pendingDocs) {
        pendingDocs.addElement(new Object [] { doc, painter });
      }
    } else {
      document = null;
    }
    // The cell index changes immediately in both branches.
    this.cellIndex = cellIndex;
  }

  //------------------------------painting

  public void paint(Graphics g) {
    // Reads document into a local once and paints the movie's current frame, so painting keeps the
    // animation position unchanged.
    MDocument doc = document;
    MMoleculeMovie mMovie = doc != null ? doc.getMoleculeMovie() : null;
    paintGraphics(g, getSize(), false, 1.0, null,
                  mMovie != null ? mMovie.getCurrentFrameIndex() : 0);
  }

  /**
   * Does the same work as paint; paintGraphics fills the background itself.
   */
  public void update(Graphics g) {
    MDocument doc = document;
    MMoleculeMovie mMovie = doc != null ? doc.getMoleculeMovie() : null;
    paintGraphics(g, getSize(), false, 1.0, null,
                  mMovie != null ? mMovie.getCurrentFrameIndex() : 0);
  }

  /**
   * Applies the most recently set pending document, then paints the
   * document (or a status message) onto the given graphics.
   */
  public synchronized void paintGraphics(Graphics g0, Dimension size,
                           boolean screenShot, double userImageScale, Color bg, int animIndex) {
    // With three documents queued, only the third is applied and all three entries are removed.
    // The painter is fitted to the canvas size qSize rather than the size argument: bounds,
    // screen, then the largest fitting scale. Its rotation transform is copied into rTransform as
    // the baseline for rewind and saving.
    synchronized (pendingDocs) {
      Dimension qSize = getSize();
      int n = pendingDocs.size()-1;
      if (n >= 0) {
        Object [] ar = (Object [])pendingDocs.elementAt(n);
        MDocument doc = (MDocument)ar[0];
        this.document = doc;
        MMoleculeMovie mMovie = doc != null ? doc.getMoleculeMovie() : null;
        // An applied movie starts at the frame index passed in.
        if (mMovie != null)
          mMovie.setCurrentFrameIndex(animIndex);
        if (ar.length>1) {
          MolPainter painter = (MolPainter)ar[1];
          this.painter = painter;
          painter.setBoundsFor(doc);
          painter.setScreen(qSize);
          painter.setScale(painter.maxScale(qSize));
          if (rTransform == null)
            rTransform = new CTransform3D();
          this.painter.getRTransform(rTransform);
        }
        pendingDocs.removeAllElements(); // all but the last one wasted
      }
    }
    MolPainter painter = this.painter;

    // With a zero-sized area, no painter or no panel, only the component background is filled.
    if (size.width <= 0 || size.height <= 0 ||
        painter == null || panel == null) {
      g0.setColor(getBackground());
      g0.fillRect(0, 0, size.width, size.height);
      return;
    }

    int dim = getPrimaryDim();
    Color bgr = panel.getMolbg(dim);
    String mode = panel.getRendering(dim);
    MDocument doc = document;

    painter.getCommon().setBackground(bgr);
    // Screenshots skip the fill so saved images keep the background set up by the saving code. A
    // disabled canvas is shown in a darker shade of a bright background or a lighter shade of a
    // dark one.
    if (!screenShot) {
      if (!isEnabled()) {
        if (MolPainterCommon.isBrightColor(bgr))
          bgr = bgr.darker();
        else
          bgr = bgr.brighter();
      }
      g0.setColor(bgr);
      g0.fillRect(0, 0, size.width, size.height);
    }
    // A background is passed only from image saving into Image objects; the callback is cleared
    // again after painting.
    if (bg != null)
      painter.getCommon().setCallback(bg, this);
    else
      painter.getCommon().setCallback(null, null);

    if (doc == null || invalidParams) {
      int asc = g0.getFontMetrics().getAscent(),
        dsc = g0.getFontMetrics().getDescent();

      // With invalidParams and no document, the message points to the molecule format; with a
      // document, to the parameters.
      if (invalidParams) {
        g0.drawString((doc == null) ? "cannot read molecule; invalid format" : "cannot read applet parameters", 0, asc);
        g0.drawString("see Java Console", 0, 2*asc+dsc);
      } else {
        g0.drawString("no molecule found", 0, asc);
      }

    } else {
      double scale;
      // In window mode the fit ratio is scaled by reqScale. For a preferred size of 200x200, a
      // size of 400x300 and reqScale 1.5, the scale is min(2, 1.5)*1.5 = 2.25, which is also
      // reported to the view handler as the cell's zoom.
      if (inWin) {
        Dimension sz = getPreferredSize();
        scale = Math.min((double)size.width/sz.width, (double)size.height/sz.height)*reqScale;
        panel.getViewHandler().setZoomAt(cellIndex, scale);

      } else {
        // A positive tab scale overrides fitting; otherwise the largest scale that fits the size
        // is used.
        double s = panel.getTabScale();
        scale = s > 0 ? s :
          painter.maxScale(size);
      }
      painter.setScreen(size);
      painter.setScale(scale);

      // temporarily switch to the panel's rendering mode
      String orig = painter.getCommon().getRenderingMode();
      // The panel's rendering mode is switched in only for this call, and the finally block
      // restores the original even when paintDocument throws SecurityException.
      try {

      painter.getCommon().setRenderingMode(mode);
      painter.paintDocument(g0, doc, null);

      } catch (SecurityException se) {
        panel.firewallError(se, null);
      } finally {
        painter.getCommon().setRenderingMode(orig);
      }
    }
    // The four-corner selection marks are traced as follows. At i=0 the mark is top-left. At i=1 x
    // is mirrored, giving top-right. At i=2 y is mirrored, giving bottom-right. At i=3 x is
    // mirrored back, giving bottom-left. For width 100, x=1 and x1=11 become 98 and 88.
    if (panel.isSelectable() && isSelected() && !screenShot) {
      // selection marks in the four corners
      g0.setColor(MolPainterCommon.isBrightColor(bgr) ? Color.blue : Color.orange);
      int x = 1, y = x, x1 = x+size.width/10, y1 = x+size.height/10;
      for (int i=0; i<4; ++i) {
        if (i%2 == 1) {
          x = size.width-1-x;
          x1 = size.width-1-x1;
        }
        if (i == 2) {
          y = size.height-1-y;
          y1 = size.height-1-y1;
        }
        g0.drawLine(x, y, x1, y);
        g0.drawLine(x, y, x, y1);
      }
    }

    // Cleared here so the callback set above does not outlive this paint.
    painter.getCommon().setCallback(null, null);

    // Puts back the display quality that mouseDragged switched off, once the first drag frame has
    // been painted.
    if (pendingRestore) {
      painter.getCommon().setDisplayQuality(1);
      pendingRestore = false;
    }

  }

  /**
   * @return  dimension of the primary molecule, or 0 if there is no document
   */
  int getPrimaryDim() {
    // Returns 0 without a document; the value selects the panel's background and rendering mode.
    MDocument doc = document;
    return doc != null ?
      doc.getPrimaryMolecule().getDim() : 0;
  }

  //------------------------------mouse functions

  public void mouseEntered(MouseEvent e) {
    panel.showStatus("Right click for menu");
  }

  public void mouseExited(MouseEvent e) {
    panel.showStatus("");
  }

  public void mouseClicked(MouseEvent e) {
    // Only plain button-1 clicks count, with no other modifier bits. A double click is forwarded
    // to the panel. A single click toggles selection: clicking the selected cell sets the index to
    // -1. It runs under the panel lock so the read and the write are not interleaved with other
    // holders of that lock.
    int m = e.getModifiers(),
      n = e.getClickCount();
    if ((m&~e.BUTTON1_MASK) == 0) {
      if (n == 2) {
        panel.doubleClick(cellIndex);
      } else
      if (n == 1) {
        synchronized (panel.getMolPanelLock()) {
          int i = cellIndex;
          if (panel.getSelectedCellIndex() == i)
            i = -1;
          panel.setSelectedCellIndex(i);
        }
      }

    }
  }

  public void mouseReleased(MouseEvent e) {
    // Popup triggers may arrive on release as well as on press, so both handlers check for them.
    // The repaint is skipped while the cell is animated.
    panel.resetKeyPress();
    if (e.isPopupTrigger() && panel.arePopupMenusEnabled()) {
      panel.setSelectedCellIndex(cellIndex);
      showPopupMenu(e);
    }
    if (!panel.isAnimated(cellIndex))
      repaint();
  }

  public synchronized void mousePressed(MouseEvent e) {
    // beginDrag runs on every press, before any drag event of that press.
    requestAppletFocus();
    panel.resetKeyPress();
    panel.updateCleanDim(this);
    beginDrag(e);
    boolean popup = e.isPopupTrigger() && panel.arePopupMenusEnabled();

    // A press while a popup is visible only closes it; otherwise a popup trigger selects this cell
    // and opens a new menu.
    if (isPopupShowing()) {
      popupMenu.setVisible(false);
      popupMenu = null;
    } else
    if (popup) {
      panel.setSelectedCellIndex(cellIndex);
      showPopupMenu(e);
    }

    // Captures the rotation transform at the start of a drag, for the "getSavedTransform"
    // callback.
    if (!popup) {
      savedTransform = painter.getRTransform();
    }
  }

  private void requestAppletFocus() {
    Component p = null;
    // Focus is requested only when some ancestor is an Applet, and then on the panel's applet
    // rather than on the ancestor found.
    for (p=getParent(); p != null; p=p.getParent()) {
      if (p instanceof Applet) {
        panel.getApplet().requestFocus();
        break;
      }
    }
  }

  private boolean isPopupShowing() {
    return popupMenu != null && popupMenu.isVisible();
  }

  private void showPopupMenu(MouseEvent e) {
    // Builds a new menu on each trigger. The window item appears only in embedded mode and is
    // enabled only when the panel is detachable. The animation and edit items are synced to the
    // panel's state just before showing.
    JPopupMenu menu = new JPopupMenu();
    JMenu transformMenu;
    menu.add(transformMenu = panel.createTransformMenu(true));
    panel.addTransformViewMenuItems(transformMenu, true, null);
    panel.addAnimationMenu(menu, true, cellIndex, null);
    menu.addSeparator();

    panel.addViewSubmenus(menu, true, null);
    menu.addSeparator();

    JMenu menuE;
    menu.add(menuE = MolPanel.createMenuG("edit", false));
    panel.makeEditMenu(menuE, true, null);

    panel.addPrintMenu(menu, true, null);
    if (!inWin) {
      menu.addSeparator();
      windowAction.addItem(menu, 44);
      windowAction.setEnabled(panel.isDetachable());
      menu.addSeparator();
    }
    panel.addHelpMenu(menu, true, null);

    MolPanel.setPopupHeavyWeight(menu);

    // bring the menu items in line with the panel's current state
    panel.setAnimMenuItems(panel.isAnimated(cellIndex), panel.getAnimLength(cellIndex));
    panel.setEditMenuItems();
    menu.show(e.getComponent(), e.getX(), e.getY());
    // Kept so the next press can hide it and drags are ignored while it is shown.
    popupMenu = menu;
  }

  public void mouseMoved(MouseEvent e) {
    panel.resetKeyPress();
  }

  public void mouseDragged(MouseEvent e) {
    panel.resetKeyPress();
    boolean animated = panel.isAnimated(cellIndex);
    int mod = e.getModifiers();
    double [] spin = null;

    // The drag mode follows the keys and buttons. Ctrl, or no button, translates. Shift or button
    // 2 scales or rotates. Button 1 alone rotates around the center. Buttons 1 and 2 together
    // rotate freely. Nothing happens without a non-empty document, or while the popup is showing.
    synchronized (this) {
      MDocument doc = document;
      if (doc != null && !doc.isEmpty() && !isPopupShowing()) {
        // Display quality 1 is turned off for the drag. pendingRestore makes the next paintGraphics
        // turn it back on.
        if (painter.getCommon().getDisplayQuality() == 1) {
          pendingRestore = true;
          painter.getCommon().setDisplayQuality(0);
        }
        getSize();
        double scale = painter.getScale();
        int mask = getButtonMask();
        DPoint3 center = getRotationCenter(mask);
        CTransform3D tr;
        int x = e.getX(), y = e.getY();

        tr = new CTransform3D();
        tr.setIdentity();
        if ((mod&e.CTRL_MASK) != 0 || mask == 0) {
          // Pixel movement is divided by the scale, and y is negated because screen y grows
          // downward. Moving from (100,100) to (110,90) at scale 20 translates by (0.5, 0.5, 0).
          tr.setTranslation((x-startX)/scale, (startY-y)/scale, 0);
        } else

        if ((mod&e.SHIFT_MASK) != 0 || mask == e.BUTTON2_MASK) {
          dragScaleOrRotate(e, tr, true);
          tr.setRotationCenter(center);
        } else
        if (mask == e.BUTTON1_MASK) {
          dragRotateAroundCenter(e, tr);
          tr.setRotationCenter(center);
        } else
        if (mask == (e.BUTTON1_MASK|e.BUTTON2_MASK)) {
          dragRotateFree(e, tr);
          tr.setRotationCenter(center);
          // Drag-to-spin on an animated cell turns the free rotation into a spin rate rather than
          // a transform. The interval is at least 1 to avoid division by zero. With totalAngle 0.2
          // over 100 ms, spin[0] = 500*0.2/100 = 1.0.
          if (animated && panel.getDragToSpin()) {
            long interval = Math.max(getElapsedTime(e), 1);
            spin = new double [4];
            spin[0] = 500.0*totalAngle/interval;
            spin[1] = totalDy;
            spin[2] = totalDx;
            spin[3] = 0;
          }
        }
        // Applies the transform only when no spin was made, and updates the rTransform baseline.
        if (spin == null) {
          transform(tr);
          if (rTransform == null)
            rTransform = new CTransform3D();
          painter.getRTransform(rTransform);
        }
      }
    }
    // setSpin is called outside the canvas lock.
    if (spin != null)
      panel.setSpin(cellIndex, spin);
    repaint();
    // The start point moves on each event, so every drag step uses the movement since the previous
    // event.
    startX = e.getX();
    startY = e.getY();
  }

  /**
   * Returns the center of rotation. Unless both buttons are dragged, the
   * screen center is transformed back into the molecule's coordinate system.
   */
  private DPoint3 getRotationCenter(int mask) {
    // Starts from the panel's transformed center. For any button mask other than both buttons, x
    // and y become the screen center in pixels and z is rescaled. The point is then mapped through
    // the inverse of the painter's transform matrix and through its rotation transform.
    DPoint3 center = new DPoint3();
    panel.calcTransformedCenter(cellIndex, center);
    if (mask != (MouseEvent.BUTTON1_MASK|MouseEvent.BUTTON2_MASK)) {
      CTransform3D tr, tr0;
      center.x = getSize().width / 2;
      center.y = getSize().height / 2;
      center.z *= painter.getScale() / 1.54;
      tr = painter.getTransformMatrix();
      tr0 = new CTransform3D(tr);
      tr0.invert();
      tr0.transform(center);
      painter.getRTransformRef().transform(center);
    }
    return center;
  }

  protected DPoint3 getCenter() {
    return center;
  }

  public void setCenter(DPoint3 c) {
    center = c;
  }

  /**
   * Copies the center into c and applies the painter's rotation transform.
   * Does nothing if no center is set.
   */
  public synchronized void calcTransformedCenter(DPoint3 c) {
    // Works on the caller's point so the stored center is never transformed; c is left untouched
    // when no center is set.
    DPoint3 cen = center;
    if (cen != null) {
      c.x = cen.x;
      c.y = cen.y;
      c.z = cen.z;
      painter.getRTransform().transform(c);
    }
  }

  public synchronized void transform(CTransform3D tr) {
    painter.transform(tr, false);
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    String cmd = e.getActionCommand();

    // A Timer source comes from scheduleImages. It takes the oldest file name and type pair from
    // pendingArgs.
    if (source instanceof Timer) {
      // invoked from save menu
      try {

      Dimension size = getSize();
      String fn, type;
      synchronized(pendingArgs) {
        fn = (String)pendingArgs.elementAt(0);
        pendingArgs.removeElementAt(0);
        type = (String)pendingArgs.elementAt(0);
        pendingArgs.removeElementAt(0);
      }
      double scale;
      Color bgr;
      Dimension anim = null;
      int frames = getAnimLength();
      Object [] images;
      MarvinModule mv;

      Object [] proc = new Object [4];
      // A cell that is not animated saves one frame. An animated cell whose movie has one molecule
      // saves the panel's spin animation length instead.
      if (!panel.isAnimated(cellIndex))
        frames = 1;
      else
      if (frames == 1)
        frames = panel.getSpinAnimLength(cellIndex);

      // createInitialImages fills proc with the scale as a Double, the format, the background
      // Color and the animation Dimension. A null result means nothing is painted or saved.
      images = panel.createInitialImages(size, fn, proc, painter.getScale(), frames);
      if (images != null) {
        scale = ((Double)proc[0]).doubleValue();
        Object format = proc[1];
        mv = panel.getSavingClone(cellIndex);
        bgr = (Color)proc[2];
        anim = (Dimension)proc[3];
        synchronized (this) {
          // Restores the rotation baseline so saved frames start from it.
          if (rTransform != null)
            painter.setRTransform(rTransform);
          Graphics g;
          Color bg;
          int animIndex;
          for (int i=0; i<frames; ++i) {
            // Graphics targets are painted without a callback background. Image targets get their
            // own Graphics and the chosen background.
            if (images[0] instanceof Graphics) {
              g = (Graphics)images[i];
              bg = null;
            } else {
              g = ((Image)images[i]).getGraphics();
              bg = bgr;
            }
            // A single frame keeps the current animation index; otherwise frame i paints index i,
            // and mv advances once per frame before it is painted.
            animIndex = (frames==1) ? getAnimIndex() : i;
            if (mv != null)
              mv.modfunc("next");
            paintGraphics(g, size, true, scale, bg, animIndex);
          }
        }
        panel.showSaveImageDialog(null, images, fn, type, format, scale, bgr, anim);
        }

      } catch (OutOfMemoryError ome) {
        panel.error("Image size error.\nReduce the scale parameter's value.", ome);
      }

    } else
    if (cmd != null) {
      // The hourglass is ended in finally, even if switching to window mode throws.
      if (cmd.equals("window")) {
        panel.beginHourglass();
        try {
          panel.setWinmode(1, cellIndex);
        } finally {
          panel.endHourglass();
        }
      }
    }
  }

  //--------------------------------------------------
  //------------------------------after-creation behavior
  //--------------------------------------------------

  public synchronized void setReqScale(double scale) {
    reqScale = scale;
    cachedPreferredSize = null;
  }

  public synchronized void setReqSize(Dimension size) {
    // Unless the panel scales tabs automatically, the painter is fitted to the requested size at
    // once.
    boolean autoScale =
      (panel != null && panel.getAutoTabScale());
    reqSize = size;
    MolPainter painter = this.painter;
    if (painter != null && !autoScale) {
      painter.setBoundsFor(document);
      painter.setScreen(size);
      painter.setScale(painter.maxScale(size));
    }
    cachedPreferredSize = null;
  }

  /**
   * The size is computed in window mode, or when a positive tab scale is set without auto scaling
   * on a single-cell panel. Otherwise reqSize is returned, and an exception is thrown if it was
   * never set.
   */
  public Dimension getPreferredSize() {
    double s = panel != null ? panel.getTabScale() : -1;
    boolean autoScale =
      (panel != null && panel.getAutoTabScale());
    boolean only = panel != null && panel.getCellCount() == 1;
    boolean calc = (inWin || (s > 0 && !autoScale && only));
    if (!calc) {
      if (reqSize == null)
        throw new RuntimeException("ViewCanvas.getPreferredSize() returns null because setReqSize had not been called");
      return reqSize;
    }
    double scale = inWin ? reqScale : s;
    Dimension size = cachedPreferredSize;
    if (size == null) {
      MDocument doc = document;
      // The result is cached until one of the setters or a tabScale change clears it; without a
      // document, reqSize is cached.
      if (doc == null)
        size = reqSize;
      else {
        Rectangle r = painter.getBoundsFor(doc, scale);
        // In window mode each side is at least 200, so bounds of 150x300 give 200x300.
        size = new Dimension(inWin && r.width < 200 ? 200 : r.width,
                             inWin && r.height < 200 ? 200 : r.height);

      }
      cachedPreferredSize = size;

    }
    return size;
  }

  /**
   * The minimum size equals the preferred size.
   */
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  void clean(int dimension) {
    // Any failure is reported through the panel rather than thrown; the module name reads "Clean"
    // plus the dimension plus "D".
    try {
      panel.clean0(cellIndex, dimension, true, null);
      repaint();
    } catch (SecurityException se) {
      panel.firewallError(se, null);
    } catch (Throwable t) {
      panel.error("Error in module "+("Clean"+dimension+"D"), t);
    }
  }

  public int getCellIndex() {
    return cellIndex;
  }

  //--------------------------------------------------
  //------------------------------animation/show
  //--------------------------------------------------

  public int getAnimLength() {
    // Returns 1 when there is no document or no movie.
    MDocument doc = document;
    MMoleculeMovie mMovie = doc != null ?
      doc.getMoleculeMovie() : null;
    return mMovie != null ? mMovie.getMoleculeCount() : 1;
  }

  public void rewind() {
    synchronized (this) {
      // Dereferences document without a null check, so it needs a document set. It goes back to
      // frame 0 and restores the rotation baseline.
      MMoleculeMovie mMovie = document.getMoleculeMovie();
      if (mMovie != null)
        mMovie.setCurrentFrameIndex(0);
      if (rTransform != null)
        painter.setRTransform(rTransform);
    }
    repaint();
  }

  public void setAnimIndex(int index) {
    synchronized (this) {
      MMoleculeMovie mMovie = document.getMoleculeMovie();
      if (mMovie != null)
        mMovie.setCurrentFrameIndex(index);
      // Reaching frame 0 records the current rotation as the baseline that rewind restores.
      if (index == 0) {
        if (rTransform == null)
          rTransform = new CTransform3D();
        painter.getRTransform(rTransform);
      }
    }
    repaint();
  }

  public int getAnimIndex() {
    // Needs a document set; returns 0 without a movie.
    MMoleculeMovie mMovie = document.getMoleculeMovie();
    return mMovie != null ? mMovie.getCurrentFrameIndex() : 0;
  }

  public Object callback(String cmd, Object arg) {
    // Returns null for every command except "canbeDnDdrag" (when allowed), "getSavedTransform" and
    // "getIndex".
    if (cmd.equals("setTransform")) {
      painter.setRTransform((CTransform3D)arg);
      repaint();
    } else
    if (cmd.equals("canbeDnDdrag")) {
      // Bits 3 to 5 of the panel's display options, shifted down to a value from 0 to 7. Dragging
      // is allowed only when they are all zero, a document is set and no popup is showing.
      int nav = (panel.getDispopts()&0x38) >> 3;
      MDocument doc = document;
      if (doc != null && !isPopupShowing() &&
          nav == 0)
        return new Boolean(true);
    } else
    if (cmd.equals("startrot")) {
      // The rotation command is forwarded to the frame the view handler holds for this cell, if
      // there is one, after the panel marks the cell animated if needed.
      CallbackIface canvas = (CallbackIface)panel.getViewHandler().getFrame(cellIndex);
      panel.setAnimatedIfNeeded(cellIndex);
      if (canvas != null)
        canvas.callback(cmd, arg);
    } else
    if (cmd.equals("stoprot")) {
      CallbackIface canvas = (CallbackIface)panel.getViewHandler().getFrame(cellIndex);
      panel.setAnimatedIfNeeded(cellIndex);
      if (canvas != null) {
        canvas.callback(cmd, arg);
      }
    } else
    if (cmd.equals("getSavedTransform")) { // can be null !
      return savedTransform;

    } else
    if (cmd.equals("getIndex")) {
      return new Integer(cellIndex);

    } else
    if (cmd.equals("debug")) {
      int level = panel.getDebug();
      DnD dnd = this.dnd;
      if (dnd != null)
        dnd.setDebugLevel(level);
    }
    return null;
  }

  void scheduleImages(String fn, String type) {
    // Each call adds one pair and starts one 20 ms single-shot timer, so every timer firing
    // consumes one pair in queue order.
    synchronized(pendingArgs) {
      pendingArgs.addElement(fn);
      pendingArgs.addElement(type);
    }
    Timer timer;
    (timer = new Timer(20, this)).setRepeats(false);
    timer.start();
  }

  public synchronized DnD getDnD() {
    // Created lazily and only once; it stays null without a panel or when java.version starts with
    // "1.1".
    if (dnd == null && panel != null && !System.getProperty("java.version").startsWith("1.1")) {
      dnd =
        new DnD("view.swing.ViewDnD", this, panel, panel, 3, "ACTION_COPY", panel.getDebug());
    }
    return dnd;
  }

  public void propertyChange(PropertyChangeEvent e) {
    String elementName = e.getPropertyName();
    e.getNewValue();

    if (elementName.equals("navmode")) {
      setCursor(panel.getCurrentCursor());
    } else
    if (elementName.equals("tabScale")) {
      // A tab scale change invalidates the cached preferred size; a navigation mode change updates
      // the cursor.
      cachedPreferredSize = null;
    }
  }

  public void initCellRendering() {
    // Drops both transform baselines, so the next document load or drag records new ones.
    rTransform = null;
    savedTransform = null;
  }

  public void initTransient() {
    // Registers the listener and rebuilds the DnD handler. Called from the constructors and again
    // after writeState.
    if (panel != null)
      panel.addPropertyChangeListener(this);
    dnd = null;
    if (panel != null)
      getDnD();
  }

  protected void release() {
    // Undoes the registrations made by the constructor and initTransient.
    panel.removePropertyChangeListener(this);
    windowAction.removeActionListener(this);
  }

  /**
   * Drops the reference to the popup menu.
   */
  public void removePopupMenu() {
    popupMenu = null;
  }

  /**
   * Writes the fields with the property change listener and the DnD
   * handler detached, then restores them.
   */
  private synchronized void writeState(ObjectOutputStream outputStream)
    throws ClassNotFoundException, IOException {
    // The listener and the DnD handler are detached while the fields are written, then reattached
    // by initTransient.
    if (panel != null)
      panel.removePropertyChangeListener(this);
    dnd = null;

    outputStream.defaultWriteObject();
    initTransient();
  }

}
