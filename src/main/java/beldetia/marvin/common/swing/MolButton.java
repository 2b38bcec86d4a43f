package beldetia.marvin.common.swing;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * MolButton is a button that displays a text label, a bitmap image
 * or a molecule and accepts user clicks.
 * The button-like behaviour is obtained by the appropriate mouse listeners.
 * The button appearance (font, bevel, check mark) is painted by the
 * component itself without using the look&feel API.
 */

public class MolButton extends AbstractButton
                        implements MouseListener, MouseMotionListener {

  // lock flags
  /**
   * Disables rollover and click response.
   */
  public static final int LOCK_ALL                = 0x0001;
  /**
   * The bevel is always drawn and the background is lightened on hover.
   */
  public static final int LOCK_HIGHLIGHT          = 0x0002;

  // button kinds
  /**
   * A normal button is a momentary push button.
   */
  public static final int KIND_NONE               = 0;
  /**
   * A checkbox is drawn as a small square box with a cross when selected.
   */
  public static final int KIND_CHECK              = 1;
  /**
   * A radio button is not deselected by pressing it again.
   */
  public static final int KIND_RADIO              = 2;

  /**
   * Selected state bit.
   */
  public static final int STATE_SELECTED          = 1 << 0;
  /**
   * Hover state bit.
   */
  public static final int STATE_HOVER             = 1 << 1;
  /**
   * Disabled state bit.
   */
  public static final int STATE_DISABLED          = 1 << 2;

  /**
   * ARGB colors: full alpha for enabled images, about half alpha for disabled ones.
   */
  protected static final int OPAQUE_BLACK    = 0xff000000;
  protected static final int HALF_TRANSPARENT_BLACK = 0x7f000000;


  private static final long serialVersionUID = -1042182748993396025L;


  /**
   * Caches the Serif fonts used as a fallback, one for each style and size.
   */
  public static Vector serifFontCache = new Vector();


  /**
   * The button should occupy an invariant size.
   */
  private Dimension fixedSize = null;

  /**
   * Bitmask that defines which actions are forbidden.
   */
  private int lockFlags = 0;

  /**
   * Labels returned for the unselected and the selected state.
   */
  private String[] stateLabels = new String[2];

  /**
   * Bitmask for the following states: selected, pointing, disabled.
   * Used to set look of button.
   */
  private int stateFlags = 0;

  /**
   * Stores the state flags at the last repaint request.
   */
  private int lastStateFlags = -1;

  /**
   * The position of the cursor on the button screen.
   * These coordinates are relative to the center of the button.
   */
  private int pointerX;
  /** @see #pointerX */
  private int pointerY;
  /**
   * The position of the cursor on the button screen
   * at the previous position update event.
   */
  private int previousPointerX;
  /** @see #previousPointerX */
  private int previousPointerY;

  /**
   * Fields required for the mouse handling and the rotation.
   */
  private int enterX, enterY;
  private boolean dragged;
  /**
   * A single generator is shared by all buttons for check-mark jitter.
   */
  private static Random random = new Random();
  private boolean delayElapsed;
  private int pressX;
  private int pressY;
  private boolean clickArmed;
  private boolean pressed;
  private boolean wasSelectedOnPress;
  private int[] markCoords = new int[8];
  private boolean needsMarkRefresh = false;

  private int markSize = 0;

  /**
   * The display String of the button.
   */
  private String[] labels = new String[4];
  private String text;
  private int textAscent;
  private int textMaxWidth;
  private int textBlockHeight;
  private boolean hasText;

  /**
   * Kind of the button.
   * Should be one of the KIND_~ values. KIND_NONE by default.
   */
  private int kind = 0;




  // ----------------------------------------------------------------------------
  // image part

  /**
  * Images associated to the different states of the component.
  * Indexed by the stateFlags field.
  */
  private transient Image[] images;


  /**
  * Textual image descriptors of the associated images.
  */
  private String[] imageSpecs = new String[8];

  // endof image stuff
  // ----------------------------------------------------------------------------


  // ----------------------------------------------------------------------------
  // molecule display fields

  /**
   * The molecule to be displayed on the button.
   */
  private Molecule molecule;

  /**
   * The center of the molecule graph.
   */
  private DPoint3 center;

  /**
   * These fields store the paint area offset for each state.
   */
  private int[] offsetX = new int[4];
  /**
   * One paint offset per combination of selected and hover bits (stateFlags & 3).
   */
  private int[] offsetY = new int[4];

  /**
   * These fields store the size of the area to be painted currently.
   */
  private int paintWidth, paintHeight;

  /**
   * A painter may be associated with this object used to draw the molecule.
   * The painter can be null.
   */
  private MolPainter painter = null;



  // endof molecule display fields
  // ----------------------------------------------------------------------------


  // ----------------------------------------------------------------------------
  // rotation fields

  /**
   * Whether the molecule can be rotated with the mouse.
   */
  private boolean rotating;

  /**
   * Delay in ms after a mouse release before the rotation can start again.
   * Setting a negative value disables rotation.
   */
  private int repeatDelay = -1;

  /**
   * Rotation step in radians.
   */
  private double angleStep;

  private long nextRepeatTime;
  private boolean rotationArmed = false;
  private boolean rotationActive;
  private boolean wasRotating;
  private double currentAngle;
  private double startAngle;
  private double angleOffset;
  private transient CTransform3D rotationTransform = new CTransform3D();

  // endof rotation fields
  // ----------------------------------------------------------------------------


  /**
   * Width of the bevel around the button surface.
   */
  private static int border = 2;




  // constructors -----------------------------------------------------------

  /**
   * Constructs a button with text label.
   * @param	text the label text.
   *						set null to omit the label text.
   */
  public MolButton(String text) {
    if (text != null && text.length() == 0) {
      text = null;
    }
    // All four state labels share the text, and this.text caches the widest label for size
    // calculations.
    labels[0] = labels[1] = labels[2] = labels[3] = this.text = text;
    hasText = (text != null);
    addMouseListener(this);
    addMouseMotionListener(this);
    // Must run before anything calls hasGraphics(), which reads images[0]. All specs are still
    // null here, so every image is null.
    rebuildImages();
    // A toggle model keeps isSelected() true between press and release, which the release logic
    // relies on.
    setModel(new JToggleButton.ToggleButtonModel());
  }


  /**
   * Creates new MolButton with the given button kind.
   */
  public MolButton(String text, int kind) {
    this(text);
    this.kind = kind;
  }


  /**
   * Index 0 is for the unselected state, index 1 for the selected one. getStateLabel returns the
   * selected label only for checkbox and radio kinds.
   */
  public final void setStateLabels(String label1, String label2) {
    stateLabels[0] = label1;
    stateLabels[1] = label2;
  }

  public final void setBackground(Color color) {
    super.setBackground(color);
    MolPainter painter = getPainter();
    if (painter != null) {
      painter.getCommon().setBackground(color);
      repaint();
    }
  }


  public final void setFont(Font font) {
    super.setFont(font);
    updateFontMetrics();
  }


  // molecular graphics methods ---------------------------------------------

  /**
   * Defines the locked state behaviour.
   * @param	flags	bitmask for interaction lock based on the LOCK_~ constants
   * @see	#LOCK_ALL
   * @see	#LOCK_HIGHLIGHT
   */
  public final void setLockFlags(int flags) {
    lockFlags = flags;
  }

  /**
   * @return	the option bits currently set for
   *					the displaying painter or zero if there is no assoc. painter.
   * @see	beldetia.marvin.util.MolPainterCommon
   */
  public final int getPainterFlags() {
    MolPainter painter = getPainter();
    return (painter != null ? painter.getCommon().getOptions() : 0);
  }


  /**
   * According to the bitwise flags the painter's common object
   * is requested to change its options.
   * @param	bits		constants reflecting the modification
   * @param	mask		selects the appropriate binary values from bits
   * @see	beldetia.marvin.util.MolPainterCommon
   */
  public final void setPainterFlags(int bits, int mask) {
    MolPainter painter = getPainter();
    if (painter != null) {
      MolPainterCommon common = painter.getCommon();
      // Holds the options from before the change, so a repaint happens only if setOptionBits
      // actually changed something.
      int smallest = common.getOptions();
      common.setOptionBits(bits, mask);
      if (smallest != common.getOptions()) {
        repaint();
      }
    }
  }



  /**
   * Tells whether or not this component has a displayable image
   * or molecular graphics.
   */
  public final synchronized boolean hasGraphics() {
  	// && binds tighter than ||, so a molecule counts only when a painter is also set.
  	return (images[0] != null || molecule != null && getPainter() != null);
  }


  // button behaviour overwritten virtual methods ---------------------------

  /**
   * Sets the button kind.
   * @param	kind	KIND_NONE, KIND_RADIO or KIND_CHECK
   */
  public final void setKind(int kind) {
    this.kind = kind;
  }


  /**
   * Sets the selected state; selecting is done by a click.
   * @param	flag	expected selected status
   */
  public final void setSelected(boolean flag) {
    // The click runs outside the lock: it paints under the AWT tree lock, which layout holds while it
    // asks this button for its size, so holding both would deadlock a call from off the event thread.
    synchronized (this) {
    // The call is a no-op while LOCK_ALL is set or the selection bit already matches.
    if (
      (lockFlags & LOCK_ALL) != 0
      || ((stateFlags & STATE_SELECTED) != 0) == flag
    ) {
      return;
    }
    }

    if (flag) {
      // Selecting goes through doClick so that action listeners are notified as for a user click.
      // Deselecting only updates the model.
      doClick();
    }
    else {
      super.setSelected(flag);
    }


    synchronized (this) {
    if (flag) {
      stateFlags |= STATE_SELECTED;
      // Each new selection draws a slightly different cross.
      randomizeMarkCoords();
    }
    else {
      stateFlags &= ~STATE_SELECTED;
    }

    // Repaints only if the state differs from the one recorded at the last repaint request.
    if (stateFlags != lastStateFlags) {
      updateState();
    }
    }
  }


  /**
   * Tells whether the button is enabled, based on the state flags.
   */
  public final boolean isEnabled() {
    return (stateFlags & STATE_DISABLED) == 0;
  }

  /**
   * Sets the disabled bit of the state flags.
   */
  public final synchronized void setEnabled(boolean enabled) {
    int oldStateFlags = stateFlags;

    if (enabled) {
      stateFlags &= ~STATE_DISABLED;
    }
    else {
      stateFlags |= STATE_DISABLED;
    }

    if (stateFlags != lastStateFlags) {
      updateState();
    }
  }



  /**
   * Returns the label of the button.
   * Same as getText().
   */
  public final String getLabel() {
    return getText();
  }

  /**
   * Sets the label of the button.
   * If you want a multi-line label, use '\n'.
   * Same as setText(String).
   */
  public final void setLabel(String label) {
    setText(label);
  }


  /**
   * Returns the label of the normal state of the button.
   */
  public final String getText() {
    return labels[0];
  }


  /**
   * Sets the label of the button component for the given state
   * and updates the cached longest label.
   * If you want a multi-line label, use '\n'
   * @param	index the stateFlags of the button state for which the change counts
   * @param	text	the text to be set as label of the state
   */
  public final void setLabelAt(int index, String text) {
    boolean wasLengthChange = false;

    synchronized (this) {
      if (text != null && text.length() == 0) {
        text = null;
      }

      labels[index] = text;
      // Labels are indexed by stateFlags & 3 (selected and hover bits), so index must be 0..3. The
      // hover variant of the state gets the same label.
      labels[index | STATE_HOVER] = text;
      // Only the normal and selected labels decide whether text is shown.
      hasText = labels[0] != null || labels[1] != null;

      // Despite its name, maxHeightIndex ends up at the widest label. If the font is null it stays
      // at 0.
      int maxHeightIndex = 0, maxLineWidth = -1;
      {
        Font font = getFont();
        if (font != null) {
          FontMetrics metrics = getFontMetrics(font);

          for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
              int width = metrics.stringWidth(labels[i]);
              if (width > maxLineWidth) {
                maxLineWidth = width;
                maxHeightIndex = i;
              }
            }
          }
        }
      }

      // Compared by reference. Invalidation happens outside the lock and only when the cached
      // widest label changes.
      if (labels[maxHeightIndex] != this.text) {
        this.text = labels[maxHeightIndex];
        wasLengthChange = true;
      }
    }

    if (wasLengthChange) {
      invalidate();
    }
    repaint();
  }


  /**
   * Sets the same label for all states of the button.
   */
  public final void setText(String text) {
    synchronized (this) {
      if (text != null && text.length() == 0) {
        text = null;
      }
      labels[0] = labels[1] = labels[2] = labels[3] = this.text = text;
      hasText = (text != null);
    }
    invalidate();
    repaint();
  }

  /**
   * gets the label used for assoc. to the button state being currently set.
   * @return the state label for the actual button state
   */
  public final synchronized String getStateLabel() {
    return (stateFlags & STATE_SELECTED) != 0 && kind != KIND_NONE
                ? stateLabels[1] : stateLabels[0];
  }

  /**
   * Sets rotation "impulse" refresh delay in ms.
   * Setting a negative value disables rotation.
   */
  public final void setRepeatDelay(int delay) {
    this.repeatDelay = delay;
  }

  /**
   * Returns the angle the button rotates in one step, expressed in radians.
   * Set from the molecule property rotation.unit.
   * @return	rotation step of the molecule, in radians
   */
  public double getAngleStep() {
    return angleStep;
  }

  /**
   * Sets the amount of rotation in radians when drawing molecule.
   * Setting a null angle disables rotation.
   */
  public final void setAngleStep(double angle) {
    // A zero step disables mouse rotation.
    rotating = (angle != 0);
    this.angleStep = angle;
  }


  /**
   * Returns the minimum size of the button.
   * The checkbox case minimum size differs
   * from size returned by upperbound graphic objects.
   */
  public final synchronized Dimension getMinimumSize() {
    // With border 2, insets is 4 pixels. Text is stacked above the graphics, so heights add and
    // widths take the maximum. Example: a 50x17 text block over a 20x20 image gives 54x41.
    int insets = border * 2;
    int width = 0;
    int height = 0;
    // Also recomputes markSize and any pending check-mark coordinates, even when fixedSize ends up
    // being returned.
    updateFontMetrics();

    if (hasText) {
      width = textMaxWidth;
      height = textBlockHeight;
    }
    else if (kind != KIND_NONE && !hasGraphics()) {
      // A bare checkbox or radio is a square of markSize plus the bevel on both sides.
      width = height = insets + markSize;
    }

    Dimension upperBox = new Dimension(0, 0);
    if (images[0] != null) {
      upperBox.width = images[0].getWidth(null);
      upperBox.height = images[0].getHeight(null);
    }
    else if (molecule != null && painter != null) {
      Rectangle bounds = painter.getBounds();
      upperBox.width = bounds.width;
      upperBox.height = bounds.height;
    }

    height += upperBox.height;
    if (height < textBlockHeight) {
    	height = textBlockHeight;
    }
    return
      fixedSize != null
      ? fixedSize
      : new Dimension(
        (width > upperBox.width ? width : upperBox.width) + insets,
        height + insets
      );
  }


  /**
   * Notifies the button, that is should occupy the passed size.
   * If the param is null, the button can calculate its size on own basis.
   */
  public final synchronized void setFixedSize(Dimension fixedSize) {
    this.fixedSize = fixedSize;
  }


  /**
   * Sets the same image for the all state of the button.
   */
  public final void setAllImages(Image image) {
    for (int i = 0;  i < images.length;  i++) {
      images[i] = image;
    }
  }


  /**
   * Assigns bitmap resources base on the passed textual descriptors.
   * @param	specs bitmap descriptors used for filling up the image array
   */
  public final synchronized void setImageSpecs(String[] specs) {
    int imageIndex;
    //copy descriptors, missing ones are replaced by the first one
    for (int specIndex = 0; specIndex < specs.length; specIndex++) {
      // A null entry after the first is replaced by the first descriptor. At most eight specs fit
      // into imageSpecs.
      imageSpecs[specIndex] =
        specIndex == 0 || specs[specIndex] != null
          ? specs[specIndex] : specs[0];
    }
    //fill up potentially uninitialized array elements
    for (imageIndex = specs.length; imageIndex < 8; imageIndex++) {
      // Slots past the given specs copy slot 4 (the disabled, unselected state). With fewer than
      // five specs, they copy the first descriptor instead.
      imageSpecs[imageIndex] = imageSpecs[specs.length > 4 ? 4 : 0];
    }

    rebuildImages();
  }



  /**
   * Sets the molecule to be displayed on the button.
   */
  public synchronized void setMolecule(Molecule mol) {
    molecule = mol;
    if (mol != null) {
      center = mol.getGraphUnion().calcCenter();
      double angle = 0;
      try {
        String rotStr = mol.getProperty("rotation.unit");
        if (rotStr != null) {
          // The property is in degrees: 15 becomes about 0.2618 rad. A value that cannot be parsed
          // leaves the angle at 0.
          angle = Double.valueOf(rotStr).doubleValue() * (Math.PI / 180);
        }
      }
      catch (Exception e) {}
      // Steps of 1E-6 rad or less, including zero and negatives, leave the current step unchanged.
      if (angle > 1E-6) {
        setAngleStep(angle);
      }
    }
  }

  /**
   * Returns the painter of the button.
   * If it returns null, MolButton has no painter.
   */
  public final MolPainter getPainter() {
    return painter;
  }

  /**
   * Use this method to set the MolPainter which used to display
   * molecules.
   */
  public final synchronized void setPainter(MolPainter painter) {
    this.painter = painter;
    if (painter != null) {
      // Centralized drawing lets the painter's bounds be centered in the paint area.
      painter.setCentralized(true);
    }
  }

  /**
   * returns the stored molecule
   */
  public Molecule getMolecule() {
    return molecule;
  }

  // native overrides -------------------------------------------------------

  /**
   * @return the preferred size of the button.
   */
  public final synchronized Dimension getPreferredSize() {
    return
      fixedSize != null
      ? fixedSize
      : getMinimumSize();
  }

  /**
   * Paints the button the same way as update does.
   */
  public final void paint(Graphics graphics) {
    update(graphics);
  }

  /**
   * Paints the button on the whole component area.
   */
  public final void update(Graphics graphics) {
    Dimension size = getSize();
    paintButton(graphics, size.width, size.height, border);
  }






  /**
   * Invalidates the component and packs the window containing it.
   */
  public static void repackWindow(Component component) {
    // Packs the first Window found while climbing the parent chain. A null component does nothing.
    if (component != null) {
      component.invalidate();
    }
    //climbing up on the object hierarchy to reach the topmost window
    while (component != null) {
      if (component instanceof Window) {
        ((Window)component).pack();
        return;
      }
      component = component.getParent();
    }
  }




  /**
   * Paints a bevel around the button surface and fills the inner area.
   * Pressed state is implemented by exchanging the light directions
   * of the 3D effect.
   * @param	width the width of the button
   * @param	height the height of the button
   */
  final void paintBevel(Graphics graphics, int width, int height) {
    int state = stateFlags;
    boolean highlightEnabled = (lockFlags & LOCK_HIGHLIGHT) == 0;
    boolean unselected = (state & STATE_SELECTED) == 0;
    boolean hover = (state & STATE_HOVER) != 0;
    boolean isMarkOnly = (this.kind != KIND_NONE
      && !hasGraphics()
      && !hasText
    );
    int flatSize = 0;

    // The bevel is drawn only when unlocked and enabled, and when the button is selected, hovered,
    // or has LOCK_HIGHLIGHT. A mark-only button gets it only while hovered and not pressed.
    // Otherwise flatSize stays 0 and the fill covers the whole area.
    if ((lockFlags & LOCK_ALL) == 0
      && (state & STATE_DISABLED) == 0
      && (!highlightEnabled || !unselected || hover)
      && (!isMarkOnly || (!pressed && hover))) {
      flatSize = border;
      int[] x = new int[4];
      int[] y = new int[4];

      // top edge
      x[0] = y[0] = 0;
      x[1] = width;
      y[1] = 0;
      x[2] = width - flatSize;
      y[2] = flatSize;
      x[3] = y[3] = flatSize;

      Color oldColor = graphics.getColor();
      Color bevelOver = oldColor.brighter();
      Color bevelEdge = oldColor.darker();

      // Selected buttons swap the light and dark edges so the surface looks sunken. Both colors
      // derive from the current color, which the caller set to the background.
      graphics.setColor(!isMarkOnly && !unselected ? bevelEdge : bevelOver);
      graphics.fillPolygon(x, y, 4);

      // left edge
      x[1] = 0;
      y[1] = height;
      x[2] = flatSize;
      y[2] = height - flatSize;
      graphics.fillPolygon(x, y, 4);

      graphics.setColor(!isMarkOnly && !unselected ? bevelOver : bevelEdge);

      // right edge
      for (int index = 0; index < 4; ++index) {
        // Mirrors the left-edge polygon horizontally: x values 0,0,flat,flat become
        // width,width,width-flat,width-flat.
        x[index] = width - x[index];
      }
      graphics.fillPolygon(x, y, 4);

      // bottom edge
      x[3] = flatSize;
      y[3] = height - flatSize;
      x[0] = 0;
      y[0] = height;
      graphics.fillPolygon(x, y, 4);

      graphics.setColor(oldColor);
    }
    graphics.fillRect(flatSize, flatSize, width - (flatSize << 1), height - (flatSize << 1));
  }


  // mouse-event-handling methods -------------------------------------------

  /**
   * Delegated from mouseListener.
   */
  public final void mouseClicked(MouseEvent event) {
  }

  /**
   * Delegated from mouseListener.
   */
  public final void mouseEntered(MouseEvent event){
    if ((stateFlags & STATE_DISABLED) != 0 || (lockFlags & LOCK_ALL) != 0) {
    	return;
    }

    setPointer(event.getX(), event.getY());
    stateFlags |= STATE_HOVER;
    // A click can be armed only if the repeat delay after the last release has elapsed.
    delayElapsed = event.getWhen() >= nextRepeatTime;

    if (rotating && !dragged) {
      // When rotation is enabled, entering without a drag restarts the delay before rotation or a
      // click can start.
      nextRepeatTime = event.getWhen() + repeatDelay;
    }

    // The entry position is recorded; mousePressed arms a click only when the press happens
    // exactly where the pointer entered.
    enterX = pointerX;
    enterY = pointerY;
    if (rotationActive) {
    	rotationActive = false;
      repaint();
    }
    else {
    	updateState();
    }
  }

  /**
   * Delegated from mouseListener.
   */
  public final void mouseExited(MouseEvent event){
    int x = event != null ? event.getX() : 0;
    int y = event != null ? event.getY() : 0;

    if ((lockFlags & LOCK_ALL) != 0) return;

    setPointer(x, y);

    stateFlags &= ~STATE_HOVER;

    if (rotationArmed && !dragged) {
      rotationArmed = false;
    }
    if (rotationActive) {
      rotationActive = false;
      repaint();
    }
    else{ updateState();}
  }


  /**
   * Delegated from mouseListener.
   */
  public void mousePressed(MouseEvent event) {
    // Exact equality accepts only the plain left button with no modifier keys held. pressed is set
    // even when the button is disabled or locked.
    if (event.getModifiers() != InputEvent.BUTTON1_MASK) return;

    pressed = true;

    if ((stateFlags & STATE_DISABLED) != 0 || (lockFlags & LOCK_ALL) != 0) {
    	return;
    }

    setPointer(event.getX(), event.getY());

    wasSelectedOnPress = isSelected();

    // This calls doClick, which fires the action on press rather than on release.
    setSelected(true); // which modifies the state of the button!!

    pressX = pointerX;
    pressY = pointerY;

    clickArmed =
      delayElapsed && enterX == pressX && enterY == pressY;
  }


  /**
   * Delegated from mouseListener.
   */
  public void mouseReleased(MouseEvent event){
    if (event.getModifiers() != InputEvent.BUTTON1_MASK) {
      return;
    }

    pressed = false;

    if ((lockFlags & LOCK_ALL) != 0) {
      return;
    }

    setPointer(event.getX(), event.getY());
    // checkboxes stay selected after a rotation or drag,
    // a selected checkbox is deselected by pressing it again
    if (
      (kind == KIND_NONE || !wasRotating && !dragged)
      && (kind == KIND_NONE || wasSelectedOnPress && kind != KIND_RADIO)
    ) {
      // Normal buttons always pop back up. A radio button never deselects itself. A checkbox
      // deselects only if it was selected at press and the gesture was neither a rotation nor a
      // drag.
      setSelected(false);
    }


    dragged = false;
    rotationArmed = false;
    // Rotation may not restart until repeatDelay ms after this release.
    nextRepeatTime = event.getWhen() + repeatDelay;
    wasRotating = false;
    if (rotationActive) {
      rotationActive = false;
      repaint();
    }
    else {
    	updateState();
    }
  }


  /**
   * Delegated from mouseMotionListener.
   */
  public final void mouseMoved(MouseEvent event){
    if ((stateFlags & STATE_DISABLED) != 0 || (lockFlags & LOCK_ALL) != 0) {
      return;
    }

    setPointer(event.getX(), event.getY());

    if (
      event.getWhen() >= nextRepeatTime
      && repeatDelay >= 0 && !isSelected()
    ) {
      // Hover rotation needs the delay to have elapsed, a non-negative repeatDelay, and an
      // unselected button.
      updateRotation();
    }

    wasRotating = rotationActive;
    dragged = false;
  }


  /**
   * Delegated from mouseMotionListener.
   */
  public final void mouseDragged(MouseEvent event) {
    if (event.getModifiers() != InputEvent.BUTTON1_MASK) {
      return;
    }

    if ((stateFlags & STATE_DISABLED) != 0 || (lockFlags & LOCK_ALL) != 0) {
      return;
    }

    setPointer(event.getX(), event.getY());
    // A drag that returns to the press point is ignored and does not count as dragged.
    if (pointerX == pressX && pointerY == pressY) {
      return;
    }
    dragged = true;
    updateRotation();
    wasRotating = rotationActive;
  }



  /**
   * Paints the button: the bevel, the label, the check mark
   * and the image or the molecule placed at the center.
   */
  protected void paintButton(
    Graphics graphics, int width, int height, int pad) {
    // pad is removed on both sides; the bevel below is painted with the full size again.
    width -= pad << 1;
    height -= pad << 1;
    boolean hasGraphics = hasGraphics();
    boolean isMarkOnly = kind != KIND_NONE && !hasGraphics && !hasText;

    if (width > 0 && height > 0) {
      updateFontMetrics();

      int state = stateFlags;
      boolean isEnabled = (state & STATE_DISABLED) == 0;

      //preparing background color of the button
      Color bgCol = getBackground();

      if ((lockFlags & LOCK_ALL) == 0
        && !isMarkOnly) {
        // Exact equality: only a selected state that is neither hovered nor disabled is darkened.
        // Lightening applies only to a plain hover with LOCK_HIGHLIGHT. scaleColor clamps each
        // channel at 255.
        if (state == STATE_SELECTED) {
          bgCol = scaleColor(bgCol, 0.83); //darker
        }
        else if ((lockFlags & LOCK_HIGHLIGHT) != 0
          && state == STATE_HOVER) {
        	bgCol = scaleColor(bgCol, 1.2);  //lighter
        }
      }
      Color edgeColor = bgCol.darker();

      graphics.setFont(getFont());
      graphics.setColor(bgCol);
      paintBevel(graphics, width + (pad << 1), height + (pad << 1));


      //offset values are stored for the selected and hover state bits
      int offset = state & 3;
      offsetY[offset] = offsetX[offset] = pad;
      paintWidth = width;
      paintHeight = height;

      if (hasText) {
        graphics.setColor(isEnabled ? Color.black : edgeColor);
        int lineY = pad + textAscent;

        if (!hasGraphics) {
          // Text is centered vertically only when there is no graphic below it.
          lineY += (height - textBlockHeight) / 2;
        }

        FontMetrics metrics = graphics.getFontMetrics(getFont());

        if (labels[offset] != null) {
          StringTokenizer line = new StringTokenizer(labels[offset], "\n");
          while (line.hasMoreTokens()) {
            String text = line.nextToken();
            int width1 = metrics.stringWidth(text);
            int dx = pad;
            int anchor = GridBagConstraints.CENTER;
            Container panel = getParent();
            if (panel != null) {
              LayoutManager layout = panel.getLayout();
              if (layout != null && layout instanceof GridBagLayout) {
                anchor = ((GridBagLayout)layout).getConstraints(this).anchor;
              }
            }
            // locked buttons align the text according to the anchor
            if ((lockFlags & LOCK_ALL) != 0
              && anchor != GridBagConstraints.NORTH
              && anchor != GridBagConstraints.SOUTH
              && anchor != GridBagConstraints.CENTER) {
              if (anchor == GridBagConstraints.EAST
                || anchor == GridBagConstraints.NORTHEAST
                || anchor == GridBagConstraints.SOUTHEAST) {
                // Locked buttons under a GridBagLayout right-align text for east anchors and keep
                // the left pad for west anchors. All other cases are centered.
                dx += paintWidth - width1;
              }
            }
            else {
              dx += (paintWidth - width1) / 2;
            }

            graphics.drawString(text, dx, lineY);
            lineY += metrics.getAscent() + metrics.getDescent();
          }
        }

        // Graphics are placed below the text block and get the remaining height.
        offsetY[offset] += textBlockHeight;
        paintHeight -= textBlockHeight;
      }



      if (isMarkOnly) {
        graphics.setColor(isEnabled ? Color.black : edgeColor);
        // The box sits at 2*pad, inside the bevel. The two lines below form a cross from the
        // randomized corner coordinates.
        graphics.drawRect(pad << 1, pad << 1, markSize - 1, markSize - 1);
        if ((offset & STATE_SELECTED) != 0) {
          if (isEnabled) {
            graphics.setColor(Color.blue);
          }
          graphics.drawLine(markCoords[0], markCoords[1], markCoords[4], markCoords[5]);
          graphics.drawLine(markCoords[6], markCoords[2], markCoords[3], markCoords[7]);
        }
      }

      if (hasGraphics) {
         Graphics imageGraphics =
           graphics.create(offsetX[offset], offsetY[offset], paintWidth, paintHeight);
        MoleculeGraph graph = getMolecule();


        // The image is looked up with the full state including the disabled bit, so disabled
        // states can show their own bitmap.
        if (images[this.stateFlags] != null) {
          Image image = images[this.stateFlags];
          int imageWidth = image.getWidth(null);
          int imageHeight = image.getHeight(null);

          imageGraphics.drawImage(image, (paintWidth - imageWidth) / 2, (paintHeight - imageHeight) / 2, null);
        }
        else if (graph != null && painter != null) {
          Rectangle bounds = painter.getBounds();
          // The painter screen is set to its own bounds, and the graphics are translated to center
          // them in the paint area.
          painter.setScreen(new Dimension(bounds.width, bounds.height));
          imageGraphics.translate(
            (paintWidth - bounds.width) / 2,
            (paintHeight - bounds.height) / 2
          );
          if (rotationActive) {
            // rotational stripes around the molecule center
            int maxDim = paintWidth > paintHeight ? paintWidth : paintHeight;

            imageGraphics.setColor(edgeColor);

            double toDegree = 180D / Math.PI;
            // Fills every other sector of width angleStep, starting at the current drag angle.
            // angleStep must be positive for the loop to advance. Example: a 15 degree step gives
            // 12 filled sectors with 15 degree gaps. fillArc takes degrees.
            for (double angle = startAngle; angle < Math.PI * 2 + startAngle; angle += angleStep * 2) {
              int distX = (int)Math.round(Math.cos(angle) * maxDim);
              int distY = (int)Math.round(Math.sin(angle) * maxDim);
              Point cp = painter.calcGP(center.x, center.y, center.z);
              imageGraphics.fillArc(
                cp.x - maxDim,
                cp.y - maxDim,
                maxDim * 2,
                maxDim * 2,
                (int)(angle * toDegree),
                (int)(angleStep * toDegree)
              );
            }
          }

          // The painter background follows the darkened or lightened button color so the molecule
          // blends in.
          painter.getCommon().setBackground(bgCol);

          MDocument doc = graph.getDocument();
          if (doc != null) {
            painter.paintDocument(imageGraphics, doc, null);
          }
          else {
            painter.paintMolecule(imageGraphics, graph);
          }
        }
        // The graphics created above must be disposed here because this method created them.
        imageGraphics.dispose();
      }
    }
  }


  /**
   * Stores the passed mouse position relative to the center
   * of the paint area.
   */
  protected final void setPointer(int gx, int gy) {
    int index = stateFlags & 3;

    previousPointerX = pointerX;
    previousPointerY = pointerY;

    // Coordinates are the paint-area center minus the pointer, so values are positive left of and
    // above the center. Example: paintWidth 40, offset 2, gx 10 gives 12. The offsets of the last
    // painted state are used, and they are all 0 before the first paint.
    pointerX = paintWidth / 2 - gx + offsetX[index];
    pointerY = paintHeight / 2 - gy + offsetY[index];
  }


  /**
   * Applies the rotation resulting from
   * the movement of the mouse as a transformation to the molecule.
   */
  protected void applyTransform(CTransform3D rotationTransform) {
    molecule.transform(rotationTransform);
  }


  private void updateState() {
    repaint();
    // Records the state that was just scheduled for repainting, so later calls can skip unchanged
    // states.
    lastStateFlags = stateFlags;
  }


  /**
   * Rotates the molecule in angle steps following the pointer
   * around the center of the button.
   */
  private void updateRotation() {
    double mouseX = pointerX;
    double mouseY = -pointerY;
    double angle = Math.atan2(mouseY, mouseX);

    // Pointers closer to the center than a quarter of the paint width are ignored. With paintWidth
    // 40, any radius under 10 does nothing.
    int radius = (int)(Math.sqrt(mouseX * mouseX + mouseY * mouseY) + 0.5);
    if (!rotating || radius < paintWidth / 4) {
      return;
    }


    // The first qualifying event only arms the rotation and records the reference angle; nothing
    // turns yet.
    if (!rotationArmed) {
      rotationArmed = true;
      rotationActive = false;
      angleOffset = angle;
      startAngle = currentAngle;
    }
    else {
      double pi2 = Math.PI * 2;
      double halfAngle = angleStep / 2;

      startAngle = angle + currentAngle - angleOffset;

      // The requested turn is rounded to whole steps and wrapped into (-pi, pi]. Example: with a
      // 30 degree step, a 50 degree pointer turn rounds to 2 steps and applies 60 degrees.
      double deltaSorted = (startAngle - currentAngle) / angleStep;

      double delta = Math.IEEEremainder(angleStep * Math.round(deltaSorted), pi2);

      if (delta > Math.PI) {
      	delta -= pi2;
      }
      else if (delta <= -Math.PI) {
      	delta += pi2;
      }
      // Since delta is a multiple of the step, this is true whenever at least one whole step is
      // requested.
      if ((delta > halfAngle || delta < -halfAngle)) {
        // Rotates about the z axis through the molecule center, so the drawing turns in the screen
        // plane.
        rotationTransform.setRotation(0D, 0D, 1D, delta);
        rotationTransform.setRotationCenter(center);
        applyTransform(rotationTransform);
        currentAngle = Math.IEEEremainder(currentAngle + delta, pi2);
        if (currentAngle > Math.PI) {
          currentAngle -= pi2;
        }
        else if (currentAngle <= -Math.PI) {
          currentAngle += pi2;
        }
        // currentAngle and angleOffset move together, so the next delta is measured from the
        // position just applied.
        angleOffset += delta;
      }
      rotationActive = true;
      repaint();
    }
  }


  /**
   * Updates the cached text metrics.
   * If the sans serif font has no metrics, the Serif font
   * of the same style and size is used instead.
   */
  private synchronized void updateFontMetrics() {
    Font font = getFont();
    FontMetrics metrics = getFontMetrics(font);
    int ascent = metrics.getAscent();
    // If the sans serif font reports no metrics, a Serif font of the same style and size is used
    // instead. These fonts are shared across buttons in a static cache guarded by its own lock.
    if (ascent == 0
      && font.getFamily().equalsIgnoreCase("sansserif")) {
      Font serifFont;
      synchronized (serifFontCache) {
        Font cachedFont = null;
        //Cache search for serif font of actual type
        for (int i = 0;
            i < serifFontCache.size() && cachedFont == null; ++i) {
          Font currentFont = (Font)serifFontCache.elementAt(i);
          if (currentFont.getName().toLowerCase().equals("serif")
            && currentFont.getStyle() == font.getStyle()
            && currentFont.getSize() == font.getSize()
          ) {
            cachedFont = currentFont;
          }
        }
        if (cachedFont != null) {
          serifFont = cachedFont;
        }
        else {
          serifFont = new Font("Serif", font.getStyle(), font.getSize());
          serifFontCache.addElement(serifFont);
        }
      }
      // Uses super.setFont because this class's setFont calls back into this method.
      super.setFont(serifFont);
      metrics = getFontMetrics(serifFont);
      ascent = metrics.getAscent();
    }
    int lineCount = 0;
    if (text != null) {
      textAscent = ascent;
      textMaxWidth = 0;
      StringTokenizer token = new StringTokenizer(text, "\n");
      while (token.hasMoreTokens()) {
        int lineWidth = metrics.stringWidth(token.nextToken());

        if (lineWidth > textMaxWidth) {
          textMaxWidth = lineWidth;
        }
        ++lineCount;
      }
    }
    // Empty text still reserves one line of height.
    if (lineCount == 0) {
      lineCount = 1;
    }
    // Example: ascent 12, descent 3 and two lines give 1 + 15 * 2 = 31.
    textBlockHeight = 1 + (ascent + metrics.getDescent()) * lineCount;

    // The check box fits inside one text block minus the bevel on both sides. One line with ascent
    // 12 and descent 3 gives 16 - 4 = 12.
    markSize = textBlockHeight - (border << 1);

    if (needsMarkRefresh) {
    	randomizeMarkCoords();
    }
  }


  /**
   * Computes slightly randomized end points of the check mark lines.
   * Postponed until the mark size is known.
   */
  private synchronized void randomizeMarkCoords() {
    // Before the font is measured, markSize is 0, so the computation is deferred until
    // updateFontMetrics.
    if (markSize != 0) {
      int imgno;
      int pad = MolButton.border;
      int offset = border + markSize;

      for (imgno = 0; imgno < 8; ++imgno) {
        // nextInt() % pad lies in -(pad-1)..pad-1. With pad 2, coordinates fall in 1..3, and
        // entries 4..7 are shifted by border + markSize toward the far corner.
        markCoords[imgno] = pad + random.nextInt() % pad;
        if (imgno >= 4)  {
        	markCoords[imgno] += offset;
        }
      }
      needsMarkRefresh = false;
    }
    else {
    	needsMarkRefresh = true;
    }
  }


  private static Color scaleColor(Color color, double scale) {
    return new Color(
      Math.min((int)(color.getRed() * scale), 255),
      Math.min((int)(color.getGreen() * scale), 255),
      Math.min((int)(color.getBlue() * scale), 255)
    );
  }

  /**
   * Subtract an insets defined constant from the passed dimension.
   * @return the shrunk dimension, with zero for sizes not larger than the insets
   * @param	dim the dimension that should be shrunk
   */
  public static Dimension insetDimension(Dimension dim) {
    // Example: 10x3 with border 2 gives 6x0.
    int divu = 2 * border;
    return new Dimension(
      dim.width > divu ? dim.width - divu : 0,
      dim.height > divu ? dim.height - divu : 0
    );
  }


  /**
   * Constructs the button images based on the actually set image descriptors.
   */
  private void rebuildImages() {
  	// Images are transient, so this runs both in the constructor and after deserialization. The
  	// array is indexed by the full three-bit stateFlags value (0..7).
  	images = new Image[8];
    for (int index = 0; index < imageSpecs.length; ++index) {
      Image image = null;
      if (imageSpecs[index] != null) {
        // Specs for disabled states (bit STATE_DISABLED set) are drawn in half-transparent black,
        // all others in opaque black.
        image =
          createBitmapImage(
            imageSpecs[index],
            (index & STATE_DISABLED) == 0
            ? OPAQUE_BLACK : HALF_TRANSPARENT_BLACK
          );
      }
      images[index] = image;
    }
    // The rotation transform is transient as well and is recreated here.
    rotationTransform = new CTransform3D();
  }


  /**
   * Produces a square bitmap image from a textual descriptor.
   * The first character gives the bits per pixel, the others encode
   * the pixels in base 64 digits.
   * @param	specs descriptors used to generate the bitmap image
   * @param	color color used on the fore surface of the image
   */
  protected final Image createBitmapImage(String specs, int color) {
    // A 25-character descriptor is one header character plus 24 data characters; at 6 bits per
    // character that is 144 bits, i.e. 12x12 pixels at one bit each. Any other length is read as a
    // 20x20 bitmap.
    int wh = specs.length() == 25 ? 12 : 20;
    int pixelCount = wh * wh;
    int[] pixels = new int[pixelCount];
    int[] colorTable = new int[4];

    // The first character is a digit giving the bits per pixel ('0' is 48). It must not be '0',
    // since it is used as a divisor below.
    int bppShift = specs.charAt(0) - 48;

    // Each base-64 character carries 6 bits: 1 bit per pixel gives 6 pixels per character, 2 bits
    // give 3.
    int pixelsPerChar = 6 / bppShift;
    // The mask picks one pixel's code out of a character. colorTable has four entries, so only 1
    // or 2 bits per pixel can be looked up.
    int mask = (1 << bppShift) - 1;

    // Code 0 is fully transparent (alpha 0), code 1 is the requested foreground. Codes 2 and 3
    // stay 0, which is also fully transparent.
    colorTable[0] = 0x00ffffff;
    colorTable[1] = color;

    for (int index = 0; index < pixelCount; ++index) {
      // The +1 skips the header character.
      char value = specs.charAt((index / pixelsPerChar) + 1);
      // The order of the tests matters: 'a' > 'A' > '0' in ASCII. So 0-9 map to 0-9, A-Z to 10-35,
      // a-z to 36-61, '+' to 62 and '-' to 63.
      int code =
        value == '+' ? 62
          : value == '-' ? 63
            : value >= 'a' ? value - 'a' + 36
              : value >= 'A' ? value - 'A' + 10
                : value - '0';
      // Pixels take the low bits first. With 2 bits per pixel, 'B' (11 = 1011b) yields codes 3, 2
      // and 0 for three consecutive pixels. The shift binds tighter than the mask.
      pixels[index] = colorTable[code >> (bppShift * (index % pixelsPerChar)) & mask];
    }
    return createImage(new MemoryImageSource(wh, wh, pixels, 0, wh));
  }


  private void readObject(ObjectInputStream stream)
          throws ClassNotFoundException, IOException {
    // Transient images and the rotation transform do not survive serialization, so they are
    // rebuilt from the serialized imageSpecs.
    stream.defaultReadObject();
    rebuildImages();
  }

}
