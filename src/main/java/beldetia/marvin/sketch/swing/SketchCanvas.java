/*
 * Provides the drawing surface of the structure sketcher: mouse events are turned into numeric
 * commands and edits on a MolEditor, and the result is repainted. Context menus are built
 * according to what the pointer is on: an atom, a bond, an S-group, a graphics object, or nothing,
 * in which case the recent-structures menu is offered. Picks from these menus come back through
 * actionPerformed, and toggle-group picks come back through propertyChange; both apply the change
 * to the remembered menu target and then refresh the owning panel. All instances share two static
 * lists: the recently created molecules and one recent menu per canvas, and these must be kept
 * index-aligned. The canvas also draws the keyboard-completion overlay, renders the molecule into
 * off-screen images, and serves a timer-driven queue of image-save requests.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.Timer;

public final class SketchCanvas extends MolCanvas
  implements MouseListener, MouseMotionListener, PropertyChangeListener,
             ActionListener, StereoConstants, CallbackIface
{
  private static final long serialVersionUID = -6133440285863686988L;
    
  /**
   * Caps the completion rows drawn under the typed text. When there are more labels, only
   * LABEL_LIMIT - 1 are drawn and the last row shows "...", so the overlay never grows past this
   * many rows.
   */
  private static final int LABEL_LIMIT = 10;
  
  private static final ResourceBundle bundle;
  
  private static final String[] radicalLabels;
  
  private static final String[] rsLabels;
  
  private static final String[] rxnstereoLabels;
  
  /**
   * The charge menu covers -9 to +9 plus zero, which gives 1 + 2 * 9 = 19 entries.
   */
  private static final int MAX_CHARGE = 9;
  
  /**
   * The atom-map menu offers values 0 to 99. updateAtomControls leaves the map selection empty for
   * an atom whose map number is above this.
   */
  private static final int MAX_ATOM_MAP = 99;
  
  /**
   * The enhanced-stereo menu holds none, 16 OR groups, absolute and 16 AND groups, which is 2 + 2
   * * 16 = 34 entries.
   */
  private static final int MAX_ENHANCED_OR = 16;
  
  private static final int MAX_ENHANCED_AND = 16;
  
  /**
   * The shared vector of the recently created molecules.
   * 
   */
  private static Vector recentMolecules = new Vector();

  /**
   * The shared vector of the recent menus.
   * 
   */
  private static Vector recentMenus = new Vector();
  
  static {
    // Reads the bundle named after this class for the root locale. If it is missing the process
    // exits, because every label built below, including the three static label arrays, comes from
    // it.
    ResourceBundle bundle0 = null;
    try {
      // canvasClass is looked up only once and then cached, so later bundle lookups reuse the same
      // Class object.
      bundle0 = ResourceBundle.getBundle((SketchCanvas.canvasClass == null
          ? (SketchCanvas.canvasClass = classForName("beldetia.marvin.sketch.swing.SketchCanvas"))
          : SketchCanvas.canvasClass).getName(), new Locale("", ""));
    } catch (MissingResourceException e) {
      System.err.println("SketchCanvas.properties not found");
      System.exit(1);
    }
    bundle = bundle0;
    // The label arrays are loaded only after bundle is assigned, because loadLabels reads that
    // field.
    radicalLabels = loadLabels("radicalLabels");
    rsLabels = loadLabels("rsLabels");
    rxnstereoLabels = loadLabels("rxnstereoLabels");
  }
  
  /**
   * Splits one bundle entry into an array through the shared MolPanel helper; the order of the
   * array must match the value arrays given to the toggle groups in the constructor.
   */
  private static String[] loadLabels(String id) {
    return MolPanel.getSeparatedStringArrayRC(id, bundle);
  }
    
  /**
   * The maximal number of the recent menu items.
   * 
   */  
  int recentLimit = 20;
  
  // memorizing "<edit>Actions", because enabledness is set on input events
  
  private final MAction graphicsPropertiesAction;
  
  private final MAction objectPropertiesAction;
  
  private final MAction atomBranchAction;
  
  private final MAction atomRemoveAction;
  
  /**
   * The names given to these groups in the constructor ("map", "rgp", "charge", "radical",
   * "atomStereo", "rxnstereo", "enhancedStereo") are the same property names that propertyChange
   * dispatches on. Keeping them as fields lets updateAtomControls set their enabled state and
   * selection before any menu is built from them.
   */
  private final ToggleButtonActionGroup atomMapGroup;
  
  private final ToggleButtonActionGroup rgroupGroup;
  
  private final ToggleButtonActionGroup chargeGroup;
  
  private final ToggleButtonActionGroup radicalGroup;
    
  private final ToggleButtonActionGroup atomStereoGroup;
  
  private final ToggleButtonActionGroup rxnStereoGroup;
    
  private final ToggleButtonActionGroup enhancedStereoGroup;
  
  /**
   * Does the actual sketch editing. Most methods here forward to it through numeric edit or
   * command codes and then refresh the panel's scrollbars, controls and repaint.
   */
  MolEditor editor;
  
  private SketchPanel panel;
  
  /**
   * The menu containing the recent items.
   * 
   */  
  private transient JMenu recentMenu = null;
 
  /**
   * Holds the popup shown last. isPopupShowing checks whether it is visible, and while it is, the
   * mouse-move, drag and release handlers ignore input.
   */
  private transient JPopupMenu popupMenu = null;
  
  /**
   * Remembers the object that was pointed at when the popup opened, so a later menu pick acts on
   * it even after the pointer has moved. The atom, bond and graphics-object branches of
   * actionPerformed clear it once they have handled the pick.
   */
  private PointedObject menuTarget = null;
  
  /**
   * Set by buildRecentMenu and cleared by removeRecentMenu. While it is false, isPopupShowing
   * reports false no matter what popupMenu holds.
   */
  private boolean recentMenuBuilt = false;
  
  /**
   * Decides whether fillAtomMenu puts the branch and remove commands before the property submenus
   * (true) or after them (false). Picking branch or remove sets it; the other atom edits clear it.
   */
  private boolean atomPopupFlag = false;
  
  /**
   * Set when a mouse press did nothing but close an open popup, so that mouseReleased ignores the
   * release that follows and does not edit.
   */
  private boolean popupConsumedPress = false;
  
  /**
   * The preferred size of this canvas.
   * 
   */  
  private Dimension preferredSize = new Dimension(430, 350);
  
  /**
   * The width and height covered by the completion labels in the last paint. repaintLabels widens
   * its repaint area to at least this size so that labels from the previous state are erased.
   */
  private Rectangle labelBounds = new Rectangle(0, 0, 0, 0);
  
  /**
   * Arguments of the pending timer action.
   */  
  private Object[] timerArgs = null;
  
  /**
   * Queued arguments of the image saving requests.
   */  
  private Vector imageArgs = new Vector();
  
  /**
   * Cached class object of this class, used to find the resource bundle.
   * 
   */  
  static Class canvasClass;
    
  /**
   * Creates a SketchCanvas object.
   * 
   */  
  SketchCanvas(SketchPanel panel) {
    // Builds a painter on the panel's shared painter settings, gives it the panel's scale and
    // hands it to a new MolEditor. The canvas then listens to the panel (for "scale") and to its
    // own mouse events. Every action and toggle group reports back to this canvas, so later picks
    // arrive at actionPerformed or propertyChange.
    this.panel = panel;
    MolPainterCommon common = panel.painterCommon;
    MolPainter p = new MolPainter(common, 0, 0, 0, 0);
    p.setScale(panel.getScale());
    editor = new MolEditor(p, this);
    panel.addPropertyChangeListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
    
    ResourceBundle bundle1 = SketchCanvas.bundle;  
    // Both properties actions use the same "objectPropertiesLabel" resource and differ only in
    // action command. actionPerformed handles "graphicsProperties" for selected objects and
    // "objectProperties" for the object under the menu.
    graphicsPropertiesAction = new MAction("graphicsProperties", bundle1.getString("objectPropertiesLabel"), null);
    graphicsPropertiesAction.addActionListener(this);
          
    objectPropertiesAction = new MAction("objectProperties", bundle1.getString("objectPropertiesLabel"), null);
    objectPropertiesAction.addActionListener(this);
    
    atomBranchAction = new MAction("atomBranch", bundle1.getString("atomBranchLabel"), null);
    atomBranchAction.addActionListener(this);
     
    atomRemoveAction = new MAction("atomRemove", bundle1.getString("atomRemoveLabel"), null);
    atomRemoveAction.addActionListener(this);
    
        
    Object[] values;
    String[] labels;
       
    // atomMap
    
    values = new Object[MAX_ATOM_MAP + 1];
    // Value i is paired with label i. Index 0 uses the bundle's "none" label and the others read
    // "M1" to "M99", so the menu has 100 entries.
    labels = new String[MAX_ATOM_MAP + 1];
    for (int i = 0; i < labels.length; ++i) {
      values[i] = new Integer(i);
      labels[i] = i == 0 ? bundle1.getString("atomMapNoneLabel") : "M" + i;
    }
    atomMapGroup = new ToggleButtonActionGroup("map", values, labels);
    atomMapGroup.addPropertyChangeListener(this);            
    
    
    // charge
    
    values = new Object[1 + 2 * MAX_CHARGE];
    // Index 0 holds zero. Positive charges fill indexes 1 to 9, and the matching negative charge
    // goes at i + 19 / 2 = i + 9. For example, i = 1 puts +1 at index 1 and -1 at index 10, so all
    // positives come before all negatives.
    labels = new String[1 + 2 * MAX_CHARGE];
    
    values[0] = new Integer(0);
    labels[0] = "0";
    for (int i = 1; i <= MAX_CHARGE; ++i) {
      values[i] = new Integer(i);
      labels[i] = "+" + String.valueOf(i);
      values[i + labels.length / 2] = new Integer(-i);
      labels[i + labels.length / 2] = String.valueOf(-i);
    }
    chargeGroup = new ToggleButtonActionGroup("charge", values, labels);
    chargeGroup.addPropertyChangeListener(this);
    
    
    // radical
    values = new Object[]{new Integer(0), new Integer(1), new Integer(2), new Integer(6), new Integer(10),
                          new Integer(3), new Integer(7), new Integer(11)};
    // These eight values are matched to radicalLabels by position, so the bundle entry must list
    // eight labels in this order.
    labels = radicalLabels;
    radicalGroup = new ToggleButtonActionGroup("radical", values, labels);
    radicalGroup.addPropertyChangeListener(this);
        

    // R-group numbers run from 1 to 32 and have no "none" entry. propertyChange ignores a null
    // "rgp" value.
    values = new Object[32];
    labels = new String[32];
    for (int i = 0; i < labels.length; ++i) {
      values[i] = new Integer(i + 1);
      labels[i] = "R" + (i + 1);
    }
    rgroupGroup = new ToggleButtonActionGroup("rgp", values, labels);
    rgroupGroup.addPropertyChangeListener(this);
       
               
    // atomStereo
            
    atomStereoGroup = new ToggleButtonActionGroup("atomStereo",
        new Object[] { new Integer(48), new Integer(128),
                       new Integer(256) },
                       rsLabels);
    // The three values are matched to rsLabels by position. updateAtomControls selects whichever
    // one equals the chirality computed for the atom.
    atomStereoGroup.addPropertyChangeListener(this);
    
    
    // rxnstereo
    
    rxnStereoGroup = new ToggleButtonActionGroup("rxnstereo",
        new Object[] { new Integer(0),
                       new Integer(1),
                       new Integer(2) },
                       rxnstereoLabels);
    // The values 0, 1 and 2 are matched to rxnstereoLabels and compared with
    // atom.getReactionStereo() in updateAtomControls.
    rxnStereoGroup.addPropertyChangeListener(this);     
    
    
    // enhancedStereo

    
    values = new Object[2 + 2 * MAX_ENHANCED_OR];
    // Each value packs a stereo group type in its low bits and a group number shifted left by 16,
    // the same encoding that updateAtomControls rebuilds from an atom. For example, OR group 3 is
    // 2 | (3 << 16) = 196610.
    labels = new String[2 + 2 * MAX_ENHANCED_OR];
    values[0] = new Integer(0);
    labels[0] = bundle1.getString("enhancedStereoNoneLabel");
    String orLabel = bundle1.getString("enhancedStereoOrLabel");
    String andLabel = bundle1.getString("enhancedStereoAndLabel");
    for (int i = 1; i <= MAX_ENHANCED_OR; ++i) {
      values[i] = new Integer(2 | (i << 16));
      labels[i] = orLabel + i;
    }
    // The absolute entry sits at index 17, between the 16 OR entries (indexes 1 to 16) and the AND
    // entries.
    values[MAX_ENHANCED_OR + 1] = new Integer(1);
    labels[MAX_ENHANCED_OR + 1] = bundle1.getString("enhancedStereoAbsLabel");
    for (int i = MAX_ENHANCED_OR + 1; i <= MAX_ENHANCED_OR; ++i) {
      values[i + 1] = new Integer(2 | (i << 16));
      labels[i + 1] = orLabel + i;
    }
    // The AND groups fill indexes 18 to 33 with type 3. For example, AND group 1 is 3 | (1 << 16)
    // = 65539.
    for (int i = 1; i <= MAX_ENHANCED_AND; ++i) {
      values[i + MAX_ENHANCED_OR + 1] = new Integer(3 | (i << 16));
      labels[i + MAX_ENHANCED_OR + 1] = andLabel + i;
    }
    enhancedStereoGroup = new ToggleButtonActionGroup("enhancedStereo", values, labels);
    enhancedStereoGroup.addPropertyChangeListener(this);            
  }
  
  
  /**
   * Returns the molecule's name if it is set and not empty. Otherwise a single-atom molecule gives
   * that atom's symbol and any other molecule gives its formula. These strings label the recent
   * items, and addToRecent also compares them to drop duplicates.
   */
  private static String describeMolecule(Molecule m) {
    String s = m.getName();
    if (s != null && !s.equals("")) {
      return s;
    }
    if (m.isAtom()) {
      return m.getAtom(0).getAtomSymbol(1, -1, null, null);
    } else {
      return m.getFormula();
    }
  }
  
  /**
   * Deletes the recent item given by its index.
   * 
   * @param index
   *        the position of the item in the recent menu
   */
  private static void removeRecent(int index) {
    // Item index in every shared recent menu must stand for the same molecule as
    // recentMolecules[index]; callers hold the recentMolecules lock so the lists stay aligned.
    recentMolecules.removeElementAt(index);
    for (int i = 0; i < recentMenus.size(); ++i) {
      ((JMenu) recentMenus.elementAt(i)).remove(index);
    }
  }
  
  /**
   * Rebuilds the recent menu based on the recently created molecules.
   * 
   */  
  void buildRecentMenu() {
    // This canvas's previous menu is replaced in the shared list rather than added again, and
    // items are created in the same order as recentMolecules so removeRecent can delete by index.
    // The menu is disabled when there are no recent molecules.
    synchronized (recentMolecules) {
      if (recentMenu != null) {
        recentMenus.removeElement(recentMenu);
      }
      recentMenu = MolPanel.createMenu(bundle, "recentMenuLabel");
      recentMenus.addElement(recentMenu);
            
      for (int i = 0; i < recentMolecules.size(); ++i) {
        Molecule m = (Molecule) recentMolecules.elementAt(i);
        JMenuItem menuItem = new JMenuItem(describeMolecule(m));
        recentMenu.add(menuItem);
      }
      recentMenu.setEnabled(recentMenu.getItemCount() > 0);
    }
    recentMenuBuilt = true;
  } 
  
  /**
   * Removes the recent menu built for this instance from
   * the shared list of recent menus.
   * 
   */  
  void removeRecentMenu() {
    // Takes this canvas's menu out of the shared list so that later additions stop updating it.
    // Dropping popupMenu and clearing recentMenuBuilt makes isPopupShowing report false until the
    // menu is rebuilt.
    synchronized (recentMolecules) {
      if (recentMenu != null) {
        int i = recentMenus.indexOf(recentMenu);
        if (i >= 0) {
          recentMenus.removeElementAt(i);
        }
        popupMenu = null;
        recentMenu = null;
        recentMenuBuilt = false;
      }
    }
  }    
  
  /**
   * Loads the molecule <code>m</code> into the sketching area.
   * 
   * @param m
   *        the molecule object
   * @param undoable
   *        whether to rebuild the painter from the loaded structure and finish the edit
   */  
  void loadMolecule(Molecule m, boolean undoable) {
    // The molecule is always loaded through edit code 4. When undoable is true and the result is
    // not empty, a new painter picks up the loaded structure's bond width and atom size before
    // finishEdit runs. When it is false, only a repaint and a scrollbar update happen.
    editor.edit(4, m);
    if (undoable) {
      if (!editor.isEmpty()) {
        MolPainterCommon common = panel.painterCommon;
        common.setBondWidth(editor.getBondWidth());
        MolPainter p = new MolPainter(common, 0, 0, 0, 0);
        p.setScale(panel.getScale());
        p.setAtomSize(editor.getAtomSize());
        editor.setPainter(p);
      }
      finishEdit();
    } else {
      repaint();
      if (panel != null) {
        panel.setScrollbars();
      } 
    }
  }

  /**
   * Get a reference to the associated molecule editor.
   * 
   */  
  public MolEditor getEditor() {
    return editor;
  }
  
   /**
   * <p>Gets the atom size.</p>
   *   
   */  
  double getAtomSize() {
    return editor.getAtomSize();
  }
  
   /**
   * <p>Sets the atom and bond size.</p>
   * 
   */  
  void setAtomAndBondSize(double size, double bwidth) {
    // Holding the panel lock keeps the painter swap and the two size edits from interleaving with
    // other code that takes the same lock.
    synchronized (panel.getMolPanelLock()) {
      // The bond width lives on the shared painter common, so a fresh painter is built from it
      // before the sizes are applied.
      MolPainterCommon common = panel.painterCommon;
      // The bond width is set on the shared painter settings before the new painter is created
      // from them.
      common.setBondWidth(bwidth);
      MolPainter p = new MolPainter(common, 0, 0, 0, 0);
      p.setScale(panel.getScale());
      p.setAtomSize(size);
      editor.setPainter(p);
      editor.edit(10, size);
      editor.edit(11, bwidth);
      repaint();
    }
  }

  /**
   * <p>Gets the molecule in the sketching area.</p>
   *   
   */  
  Molecule getMol() {
    return editor.getMol();
  }
    
  public MolPainter getPainter() {
    return editor.getPainter();
  }
  
  /**
   * Refreshes the selection.
   *
   */
  void refreshSelection() {
    // The edit actions follow the selection state after the refresh.
    editor.edit(13);
    panel.setEditActionsEnabled(editor.hasSelection());
    repaint();
  }
  
  void unmapAtoms() {
    // After mapping or unmapping, the panel's unmap action is enabled only while some atom is
    // still mapped.
    editor.edit(24);
    panel.getUnMapAtomsAction().setEnabled(editor.hasMappedAtom());
    repaint();
  }
  
  void mapAtoms() {
    editor.edit(23);
    panel.getUnMapAtomsAction().setEnabled(editor.hasMappedAtom());
    repaint();
  }

  /**
   * Sets the top-left corner of the view area to coordinate
   * (x, y).
   * 
   */  
  void setCorner(int x, int y) {
    // Moving the corner scrolls the view; the structure coordinates stay unchanged.
    editor.setCorner(new Point(x, y));
    repaint();
  }

  /**
   * Gets the corner of the view area in document coordinates.
   * 
   */    
  Point getCorner() {
    return editor.getCorner();
  }

  /**
   * Finishes editing after a structural change.
   */
  void finishEdit() {
    // Closes an edit: the edit actions are disabled, the keyboard completion buffer is cleared,
    // and the canvas and scrollbars are refreshed. The undo, redo, load, delete and menu paths all
    // end here.
    editor.edit(12);
    panel.setEditActionsEnabled(false);
    panel.clearKeyboardInput();
    repaint();
    if (panel != null) {
      panel.setScrollbars();
    }
  }
  
  /**
   * Deletes the selection.
   * 
   */  
  void deleteSelection() {
    // Does nothing when nothing is selected, so the panel controls are not refreshed without a
    // change.
    if (editor.hasSelection()) {
      editor.edit(18);
      finishEdit();
      panel.updateControls();
    }
  }
  
  private void addToRecent() {
    // Records the structure piece just created as a recent item. The panel lock is taken before
    // the recentMolecules lock; the other paths that take both locks keep this same order.
    synchronized (panel.getMolPanelLock()) {
      Molecule piece = editor.getPiece();
      if (piece != null) {
        // Empty pieces and bare bonds are not recorded.
        if (!piece.isEmpty() && !piece.isBond()) {
          synchronized (recentMolecules) {
            if (recentLimit > 0) {
              String description = describeMolecule(piece);
              int n = recentMolecules.size();
              // A clone is stored so that later edits to the sketch do not change the recent
              // entry. Both the molecule and a new menu item go to position 0, which keeps every
              // menu aligned with the list.
              recentMolecules.insertElementAt(piece.clone(), 0);
              ++n;
              for (int i = 0; i < recentMenus.size(); ++i) {
                JMenu menu = (JMenu) recentMenus.elementAt(i);
                menu.insert(new JMenuItem(description), 0);
                menu.setEnabled(true);
              }
                                        
              // Removes older entries whose description matches the new one. For example, with
              // [C6H6, CH4] and a new "CH4": the list becomes [CH4, C6H6, CH4], n = 3; at j = 1
              // "C6H6" differs so j becomes 2; at j = 2 "CH4" matches, so it is removed and n
              // becomes 2, giving [CH4, C6H6].
              for (int i = 1, j = 1; i < n; ++i) {
                Molecule m = (Molecule) recentMolecules.elementAt(j);
                if (describeMolecule(m).equals(description)) {
                  removeRecent(j);
                  --n;
                } else {
                  ++j;
                }
              }
              // Entries past recentLimit are dropped from the end. A recentLimit of 0 or less
              // turns recording off entirely.
              while (n > recentLimit) {
                --n;
                removeRecent(n);
              }
            }
          }
        }
      }
    }
  }
  
  boolean canUndo() {
    return editor.isUndoEnabled();
  }
  
  boolean canRedo() {
    return editor.isRedoEnabled();
  }
  
  public void undo() {
    // On success, the scroll position is synced to the corner the editor restored before
    // finishing. The controls are updated even when there was nothing to undo.
    if (editor.undo()) {
      Point p = editor.getCorner();
      panel.setScrollPosition(p.x, p.y, false);    
      finishEdit();
    }
    panel.updateControls();
  }

  /**
   * <p>Finishes the redo operation.</p>
   *   
   */  
  void redo() {
    if (editor.redo()) {
      Point p = editor.getCorner();
      panel.setScrollPosition(p.x, p.y, false);    
      finishEdit();
    }
    panel.updateControls();
  }
  
  Molecule getPiece() {
    return editor.getPiece();
  }
  
  /**
   * Applies the sketch mode <code>sm</code> to the sketching area.
   * 
   */  
  void applySketchMode(SketchMode sm, boolean putAtomInContext) {
    // putAtomInContext chooses between edit codes 6 and 5. A true result means a structure was
    // placed, and it is then added to the recent list.
    boolean finished;
    finished = editor.edit(putAtomInContext ? 6 : 5, sm);
    panel.resetSketchMode(false);
    editor.edit(10);
    repaint();
    if (finished) {
      panel.updateControls();
      addToRecent();
    }
    if (panel != null) {
      panel.updateControls();
      panel.setScrollbars();
    } 
  }
  
  /**
   * <p>Paints the <code>MolCanvas</code> component with
   * the given Graphics object </p>
   *
   * @param g the Graphics object to paint on
   *
   */
  public void paint(Graphics g) {
    // Paints at scale 1 with no separate background colour, which is the on-screen path.
    paintGraphics(g, getSize(), false, 1, null);
  }
  
  /**
   * <p>Updates the <code>MolCanvas</code> component.</p>
   *
   */
  public void update(Graphics g) {
    // Overriding update to paint directly skips AWT's default clearing of the background before
    // paint.
    paintGraphics(g, getSize(), false, 1, null);
  }
  
  /**
   * <p>Does the real painting for the <code>MolCanvas</code> component.</p>
   *
   */
  public void paintGraphics(Graphics g, Dimension dim, boolean transparentBg,
                            double scale, Color backgroundColor) {
    // Whether the popup is open is passed into the editor's painting. A non-null background colour
    // also passes this canvas as an extra argument, which is what the image paths do.
    boolean popupMenuActive = isPopupShowing();
    
    MolPainter p = editor.getPainter();
    
    try {
      editor.paint(g, dim, p.getCommon().getOptions(), popupMenuActive,
          transparentBg, scale, backgroundColor, backgroundColor != null ? this : null);
    } catch (SecurityException e) {  
      // A SecurityException while painting is sent to the panel's firewall error handler instead
      // of propagating.
      panel.firewallError(e, null);
    }

    
    // The typed text is drawn in upper case over the molecule, and the completion tokens are drawn
    // underneath it.
    String s = panel.getTypedText().toUpperCase();
    if (s == null || s.length() == 0) {
      return;
    }

    FontMetrics fontMetrics = getFontMetrics(getFont());
    g.setFont(getFont());
    String[] labels = panel.getTypedTokens();
    Color fg = p.getCommon().getForeground();
    boolean bottomUp = true;
    labelBounds.width = labelBounds.height = 0;
    int labelCount = labels.length;
    boolean tooManyLabels = false;
    // For example, 12 tokens exceed the limit of 10, so 9 are drawn and row 9 shows "...".
    if (labelCount > LABEL_LIMIT) {
      tooManyLabels = true;
      labelCount = LABEL_LIMIT - 1;
    }
    if (bottomUp && labelCount > 0) {
      Color bg = p.getCommon().getBackground();
      // The label colour is the per-channel average of background and foreground. For example,
      // white on black gives (127, 127, 127).
      g.setColor(new Color((bg.getRed() + fg.getRed()) / 2,
                           (bg.getGreen() + fg.getGreen()) / 2,
                           (bg.getBlue() + fg.getBlue()) / 2));
      for (int i = 0; i < labelCount; ++i) {
        String line = labels[i];
        if (i == 0) {
          // The first token's leading characters are replaced by the upper-cased typed text. This
          // assumes the token is at least as long as the typed text.
          line = s.concat(line.substring(s.length()));
        }
        drawTextLine(line, i, g, fontMetrics, bottomUp);
      }
      if (tooManyLabels) {
        drawTextLine("...", labelCount, g, fontMetrics, bottomUp);
      }
      // After the labels are drawn, bottomUp is false, so the typed text drawn next on row 0 does
      // not enlarge labelBounds.
      bottomUp = false;
    }
    
    g.setColor(fg);
    drawTextLine(s, 0, g, fontMetrics, bottomUp);
  }

  public Image getImage(double scale) {
    synchronized (panel.getMolPanelLock()) {
      // The image is painted at the requested scale relative to the current painter scale. For
      // example, a current scale of 20 and a requested scale of 40 give 2.0, so a 100x50 bounding
      // rectangle becomes a 200x100 image.
      double currentScale = editor.getPainter().getScale();
      double saveScale = scale / currentScale;
      Point p = editor.getCorner();
      // The corner is moved to the origin so that the bounding rectangle is measured unscrolled.
      // It is restored before returning.
      editor.setCorner(new Point(0, 0));
      Rectangle r = editor.calcMolBoundingRectangle();
      Dimension dim = new Dimension((int) Math.round(saveScale * r.width), (int) Math.round(saveScale * r.height));
      
      Color saveBg = panel.getMolbg();
      Image image = panel.createBackgroundImages(dim, saveBg.getRGB(), 1)[0];
      if (image != null) {
        Graphics g = image.getGraphics();
        // move the bounding rectangle's corner to the image origin
        g.translate((int) Math.round(-saveScale * r.x), (int) Math.round(-saveScale * r.y));    
        
        // The bounding rectangle's corner is translated to the image origin so the molecule fills
        // the image.
        paintGraphics(g, dim, true, saveScale, saveBg);
        g.dispose();
      }
      
      editor.setCorner(p);
      return image;
    }
  }
  
  public Image getImage(Dimension dim) {
    synchronized (panel.getMolPanelLock()) {
      Point p = editor.getCorner();
      editor.setCorner(new Point(0, 0));
      Rectangle r = editor.calcMolBoundingRectangle();
      
      double scaleX = dim.width / (double) r.width;
      double scaleY = dim.height / (double) r.height;
      double saveScale;
      
      // The smaller axis factor keeps the aspect ratio, and the other axis is centred. For
      // example, 200x200 into a 100x50 rectangle gives scaleX = 2 and scaleY = 4, so the factor is
      // 2 and realHeight = 100; the shift is (200 - 100) / (2 * 2) = 25 units, which is 50 pixels
      // after scaling.
      if (scaleX < scaleY) {
        saveScale = scaleX;
        
        int realHeight = (int) Math.round(scaleX * r.height);

        // center by half the difference
        
        int translation = (int) Math.round((dim.height - realHeight) / (2 * saveScale));
        r.y = r.y - translation;
      } else {
        saveScale = scaleY;
        int realWidth = (int) Math.round(scaleY * r.width);

        // center by half the difference
        
        int translation = (int) Math.round((dim.width - realWidth) / (2 * saveScale));
        r.x = r.x - translation;
      }
      
      Color saveBg = panel.getMolbg();                                  
      Image image = panel.createBackgroundImages(dim, saveBg.getRGB(), 1)[0];
      if (image != null) {
        Graphics g = image.getGraphics();
        g.translate((int) Math.round(-saveScale * r.x), (int) Math.round(-saveScale * r.y));
        paintGraphics(g, dim, true, saveScale, saveBg);
        g.dispose();
      }
      
      editor.setCorner(p);
      return image;
    }
  }
  
  public double[] getBoundRectSize() {
    double[] bounds = editor.calcMolBoundsInMolCoords();
    // The two opposite corners in molecule coordinates are projected through the painter and
    // divided by its scale, giving the extent in scale-independent units. Element 0 is the width
    // and element 1 the height.
    DPoint3 p1 = new DPoint3(bounds[0], bounds[1], bounds[2]);
    DPoint3 p2 = new DPoint3(bounds[3], bounds[4], bounds[5]);
    MolPainter painter = editor.getPainter();
    painter.calcGP(p1);
    painter.calcGP(p2);
    double scale = painter.getScale();
    double[] result = new double[2];
    result[0] = (p2.x - p1.x) / scale;
    result[1] = (p2.y - p1.y) / scale;
    return result;
  }
  
  private void drawTextLine(String text, int index, Graphics g,
                            FontMetrics fontMetrics, boolean countBounds) {
    // Row index is placed one font height below the previous one. For example, ascent 12 and
    // height 15 put row 2 at y = 42. When countBounds is set, labelBounds grows to the text's
    // width and to its descent.
    int y = fontMetrics.getAscent() + index * fontMetrics.getHeight();
    g.drawString(text, 0, y);
    if (countBounds) {
      int x = fontMetrics.stringWidth(text);
      y = y + fontMetrics.getDescent();
      if (labelBounds.width < x) {
        labelBounds.width = x;
      }
      if (labelBounds.height < y) {
        labelBounds.height = y;
      }
    }        
  }
  
  void repaintLabels() {
    // The repaint area is as wide as the widest of the typed text and the first label with its
    // prefix applied.
    FontMetrics fontMetrics = getFontMetrics(getFont());
    String[] labels = panel.getTypedTokens();
    String s = panel.getTypedText().toUpperCase();
    int x = fontMetrics.stringWidth(s);
    for (int i = 0; i < labels.length; ++i) {
      String line = labels[i];
      if (i == 0) {
        line = s.concat(line.substring(s.length()));
      }
      int x1 = fontMetrics.stringWidth(line);
      if (x1 > x) {
        x = x1;
      }
    }
    
    int y = fontMetrics.getHeight();
    if (labels.length != 0) {
      // Rows are reserved for at least LABEL_LIMIT labels. For example, a height of 15 with 3
      // labels gives 150, and 14 labels give 210; with no labels only one row is repainted.
      y = y * (labels.length > LABEL_LIMIT ? labels.length : LABEL_LIMIT);
    }
        
    
    if (x < labelBounds.width) {
      x = labelBounds.width;
    }
    if (y < labelBounds.height) {
      y = labelBounds.height;
    }
    
    repaint(0, 0, x, y);
  }
  
  void simulateClick(long eventId) {
    // Sends a synthetic left-button press and release at the current pointer position, converted
    // to screen coordinates, through processEvent so that this canvas's own listeners handle them
    // like a real click. eventId is used as the event time.
    DPoint3 point = getPointerPos();
    Point p = editor.getPainter().calcGP(point.x, point.y, point.z);
    processEvent(new MouseEvent(this, MouseEvent.MOUSE_PRESSED, eventId, InputEvent.BUTTON1_MASK, p.x, p.y, 0, false));
    processEvent(new MouseEvent(this, MouseEvent.MOUSE_RELEASED, eventId, InputEvent.BUTTON1_MASK, p.x, p.y, 0, false));
  }
  
  public void mouseClicked(MouseEvent event) {
    // With a nonzero button mask, a plain left click (no Shift, no Ctrl, not a popup trigger) asks
    // the panel to reset the sketch mode.
    int mask = getButtonMask();
    int modifiers = event.getModifiers();
    if (mask != 0) {
      if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
        if ((modifiers & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)) == 0) {
          if (!event.isPopupTrigger()) {
            panel.resetSketchMode(true);
          }
        }
      }
    }
    
  }
  
  private void showRecentPopup(Component c, int x, int y) {
    synchronized (recentMolecules) {
      // Item i is given the command "recent" + i so that actionPerformed can look up
      // recentMolecules[i]. Removing the listener before adding it keeps it registered only once
      // across repeated popups.
      for (int i = 0; i < recentMolecules.size(); i++) {
        JMenuItem mi = (JMenuItem) recentMenu.getMenuComponent(i);
        mi.removeActionListener(this);
        mi.addActionListener(this);
        mi.setActionCommand("recent" + i);
      }
      JPopupMenu pm = new JPopupMenu();
      fillPopupMenu(pm, true);   
      pm.show(c, x, y);
      popupMenu = pm;
      panel.clearKeyboardInput();
      repaint();
    }
  }

  public void mousePressed(MouseEvent e) {
    // The flag and key state are reset on every press, and the pointer position is updated before
    // anything is decided.
    popupConsumedPress = false;
    panel.resetKeyPress();
    MolPanel.changeFocus(this);
    setScreenPointerPos(e.getX(), e.getY());
    // A press while a popup is open only closes it; popupConsumedPress makes the next release be
    // ignored as well.
    if (isPopupShowing()) {
      popupMenu.setVisible(false);
      popupConsumedPress = true;
      return;
    } else if (e.isPopupTrigger() && panel.arePopupMenusEnabled()) {
      showPopup(e);
      return;
    }    
    if (!MolPanel.isButton1(e)) {
      return;
    }
    
    if (getButtonMask() == 0) {
      // A double click sends command 6 and a single click command 5. A result above 0 updates the
      // scrollbars, and a result above 1 also records the new piece as a recent item.
      int editFinished = editor.command(e.getClickCount() > 1 ? 6 : 5,
          e.getModifiers());

      if (editFinished > 0) {
        panel.setScrollbars();
        if (editFinished > 1) {
          addToRecent();
        }
      }
      panel.setEditActionsEnabled(editor.hasSelection());                 
      repaint();    
    }
    beginDrag(e);
  }

  private void showAtomPopup(MolAtom atom, Component c, int x, int y) {
    MolEditor editor = getEditor();
    // When the selection document is not empty, the general selection items come first and the
    // atom items follow a separator.
    MDocument doc = editor.getSelectionDocument();
    Molecule mol = editor.getMol();
    
    updateAtomControls(atom);
    JPopupMenu pm = new JPopupMenu();
    if (!doc.isEmpty()) {
      fillPopupMenu(pm, false);
      pm.addSeparator();
    }

    // offer contraction of the S-group formed by this single atom
    Sgroup sgroup = mol.findSgroupContaining(atom);
    // A contract item is offered only when the atom forms an S-group on its own.
    if(sgroup != null && sgroup.getAtomCount() == 1){
        panel.getSgroupContractAction().addItemWithData(pm, 44, menuTarget);
        pm.addSeparator();
    }
    
    fillAtomMenu(pm, atom, true);
    MolPanel.setPopupHeavyWeight(pm);
    pm.show(c, x, y);
    popupMenu = pm;
  }

  private void showBondPopup(MolBond bond, Component c, int x, int y) {
    MolEditor editor = getEditor();
    MDocument doc = editor.getSelectionDocument();
    Molecule mol = editor.getMol();
    JPopupMenu pm = new JPopupMenu();
    if (!doc.isEmpty()) {
      fillPopupMenu(pm, false);
      pm.addSeparator();
    }
    // offer contraction of the S-group formed by the two atoms of this bond
    Sgroup sgroup = mol.findSgroupContaining(bond.getAtom1());
    // A contract item is offered only when the bond's two atoms make up the whole S-group: it has
    // 2 atoms and contains the second bond atom.
    if(sgroup != null && sgroup.getAtomCount() == 2 && sgroup.indexOf(bond.getAtom2()) >= 0){
        panel.getSgroupContractAction().addItemWithData(pm, 44, menuTarget);
        pm.addSeparator();
    }
    fillBondMenu(pm, bond);
    MolPanel.setPopupHeavyWeight(pm);
    pm.show(c, x, y);
    popupMenu = pm;
  }

  private void showSgroupPopup(Sgroup sgroup, Component c, int x, int y) {
    MolEditor editor = getEditor();
    MDocument doc = editor.getSelectionDocument();
    JPopupMenu pm = new JPopupMenu();
    if (!doc.isEmpty()) {
      fillPopupMenu(pm, false);
      pm.addSeparator();
    }
    fillSgroupMenu(pm, sgroup, true);
    MolPanel.setPopupHeavyWeight(pm);
    pm.show(c, x, y);
    popupMenu = pm;
  }
  
  private void showObjectPopup(MObject o, Component c, int x, int y) {
    MolEditor editor = getEditor();
    MDocument doc = editor.getSelectionDocument();
    JPopupMenu pm = new JPopupMenu();
    if (!doc.isEmpty()) {
      fillPopupMenu(pm, false);
      pm.addSeparator();
    }
    fillObjectMenu(pm, o, true);
    MolPanel.setPopupHeavyWeight(pm);
    pm.show(c, x, y);
    popupMenu = pm;
  }
  
  private void showPopup(MouseEvent e) {
    Component c = e.getComponent();
    int x = e.getX();
    int y = e.getY();
    // The pointed object is saved as menuTarget before the menu is built, so picks apply to it
    // after the pointer moves. Nothing under the pointer gives the recent-structures popup.
    PointedObject po = getEditor().getObjectForPopup();
    menuTarget = po;
    if (po == null) {
      showRecentPopup(c, x, y);
    } else if (po instanceof AtomPO) {
      showAtomPopup(((AtomPO) po).getAtom(), c, x, y);
    } else if (po instanceof BondPO) {
      showBondPopup(((BondPO) po).getBond(), c, x, y);
    } else if (po instanceof SgroupPO) {
      showSgroupPopup(((SgroupPO) po).getSgroup(), c, x, y);
    } else if (po instanceof MObjectPO) {
      showObjectPopup(((MObjectPO) po).getObject(), c, x, y);
    }
  }
  
  PointedObject getMenuTarget() {
    return menuTarget;
  }
  
  boolean isPopupShowing() {
    // Reports false until the recent menu has been built, even if a popup object exists.
    return recentMenuBuilt && popupMenu != null && popupMenu.isVisible();
  }

  public DPoint3 getPointerPos() {
    return editor.getPointerPos();
  }
  
  public boolean setScreenPointerPos(int x, int y) {
    // Converts screen coordinates to molecule coordinates. The boolean from the editor is used by
    // callers as a "needs repaint" hint.
    DPoint3 p = editor.getPainter().calcMolP(x, y);
    return editor.setPointerPos(p);
  }
  
  public void mouseReleased(MouseEvent e) {
    panel.resetKeyPress();
    setScreenPointerPos(e.getX(), e.getY());
    // A release that follows a press which only closed a popup, or any release while a popup is
    // open, is dropped.
    if (popupConsumedPress || isPopupShowing()) {
      return;
    } else if (e.isPopupTrigger() && panel.arePopupMenusEnabled()) {
      showPopup(e);
    } else if (!MolPanel.isButton1(e)) {
      return;
    } else if (getButtonMask() == 0) {
      // Command 7 finishes the press-drag gesture. The atom controls then follow the object now
      // under the menu, or are disabled if it is not an atom.
      int editFinished = editor.command(7, e.getModifiers());
      
      PointedObject po = editor.getObjectForMenu();
      MolAtom atom = null;
      if (po instanceof AtomPO) {
        atom = ((AtomPO) po).getAtom();
      }
      updateAtomControls(atom);
      if (editFinished > 0) {
        if (editFinished > 1) {
          addToRecent();
        }
        panel.setScrollbars();
      }
      
      repaint();
      panel.updateControls();
      panel.repaint();
    } else {
      panel.setScrollbars();
    }
  }
  
  public void mouseEntered(MouseEvent e) {
    panel.resetKeyPress();
    setScreenPointerPos(e.getX(), e.getY());
    // Commands 3 and 4 tell the editor the pointer entered or left the canvas; a repaint always
    // follows.
    editor.command(3, e.getModifiers());
    repaint();
  }
  
  public void mouseExited(MouseEvent e) {
    panel.resetKeyPress();
    setScreenPointerPos(e.getX(), e.getY());
    editor.command(4, e.getModifiers());
    repaint();
  }
  
  /**
   * <p>Handles event <code>MouseEvent.MOUSE_MOVED</code>.</p>
   * <p><code>mouseMoved()</code> is part of the consequence of the interface 
   * <code>MouseMotionListener</code></p>
   *
   * @param event MouseEvent occured
   *
   */
  public void mouseMoved(MouseEvent event) {
    panel.resetKeyPress();
    if (isPopupShowing()) {
      return;
    }
    
    // The object under the pointer is read before and after the move. A change of identity fires
    // "objectAtPointer" with the old and new objects.
    Object pointerObject = editor.getObjectAtPointer();
    boolean changed = setScreenPointerPos(event.getX(), event.getY());
    changed |= editor.command(1, event.getModifiers()) > 0;
    panel.setEditActionsEnabled(editor.hasSelection());
    if (changed) {
      repaint();
    }
        
    Object newObject = editor.getObjectAtPointer();
    if (pointerObject != newObject) {        
      panel.changeListeners.firePropertyChange("objectAtPointer", pointerObject, newObject);
    }
    
    panel.clearKeyboardInput();
  }
  
  public void mouseDragged(MouseEvent e) {
    panel.resetKeyPress();
    if (isPopupShowing()) {
      return;
    }
    int x = e.getX();
    int y = e.getY();

    
    int mask = getButtonMask();
    // A nonzero button mask transforms the view instead of editing. Mask 8 goes to
    // dragScaleOrRotate, 16 to dragRotateAroundCenter and 24 to dragRotateFree, each about the
    // document centre.
    if (mask != 0) {
      MolPainter p = getPainter();
      DPoint3 rotCenter = getRotationCenter();
      CTransform3D rt = new CTransform3D();
      rt.setIdentity();
      if (mask == 8) {
        dragScaleOrRotate(e, rt, true);
        rt.setRotationCenter(rotCenter);
        p.transform(rt, true);
      } else if (mask == 16) {
        dragRotateAroundCenter(e, rt);
        rt.setRotationCenter(rotCenter);
        p.transform(rt, false);
      } else if (mask == 24) {

        dragRotateFree(e, rt);
        rt.setRotationCenter(rotCenter);
        p.transform(rt, false);
      }
      // Setting the current sketch mode again makes the editor recompute it for the transformed
      // view.
      editor.setSketchMode(editor.getSketchMode(), false); // compute again
      
      // The start point becomes the current point so the next drag event measures from here.
      startX = x;
      startY = y;
      repaint();
      return;
    } else {

      doDragging(x, y);
      
      
      // Auto-scrolling happens first. The drag command result above 0 updates the scrollbars, and
      // a repaint happens when either the pointer or the structure changed.
      boolean changed = setScreenPointerPos(x, y);
      boolean edited = editor.command(2, e.getModifiers()) > 0;
      panel.setEditActionsEnabled(editor.hasSelection());
      if (edited) {
        panel.setScrollbars();
      }
      if (changed || edited) {      
        repaint();
      }
    }
  }

   /**
    * Uses the document centre transformed by the painter's current rotation, so rotations pivot
    * about where the molecule is drawn now.
    */
   private DPoint3 getRotationCenter() {
    DPoint3 p = editor.getDocument().calcCenter();
    // we use the painter's current transformation, not the one installed in
    // the document
    
    getPainter().getRTransformRef().transform(p);
    return p;
  }
   
  /**
   * Scrolls the panel when dragging near the border of the canvas.
   */
  public void doDragging(int x, int y) {
    // Border strips are 1/32 of each dimension. For example, a width of 640 gives sx = 20 and bx =
    // 620.
    Dimension dim = getSize();
    
    final double BORDER_RATIO = 0.03125;
    int sx = (int) (BORDER_RATIO * dim.width + 0.5);
    int bx = (int) ((1 - BORDER_RATIO) * dim.width + 0.5);
    int sy = (int) (BORDER_RATIO * dim.height + 0.5);
    int by = (int) ((1 - BORDER_RATIO) * dim.height + 0.5);
    
    int oldX = startX;
    // A strip counts if either the current point or the previous one lies in it.
    boolean left = ((x >= 0 && x < sx) || (oldX >= 0 && oldX < sx));    
    boolean right = ((x >= bx && x < dim.width) || (oldX >= bx && oldX < dim.width));
    int deltaX = 0;
    if (left || right) {
      final int FACTOR = 5;
      deltaX = FACTOR * (x - oldX);
      // Only movement toward the edge scrolls, at five times the pointer step. For example, with x
      // = 10 and oldX = 14 in the left strip, deltaX = -20 is kept; moving right there gives 0.
      if ((left && deltaX > 0) || (right && deltaX < 0)) {
        deltaX = 0;
      }
    }

    int oldY = startY;
    boolean top = ((y >= 0 && y < sy) || (oldY >= 0 && oldY < sy));
    boolean bottom = ((y >= by && y < dim.height) || (oldY >= by && oldY < dim.height));
    int deltaY = 0;
    if (top || bottom) {
      final int FACTOR = 5;
      deltaY = FACTOR * (y - oldY);    
      if ((top && deltaY > 0) || (bottom && deltaY < 0)) {
        deltaY = 0;
      }
    }
    
    // startX and startY are updated even when nothing scrolls, so the next call measures from this
    // point.
    if (deltaX != 0 || deltaY != 0) {
      panel.scrollBy(deltaX, deltaY);
    }
        
    startX = x;
    startY = y;
  }
  
  private void fillPopupMenu(JPopupMenu pm, boolean fillEdit) {
    // The flag value 44 matches the one used by the other popup fills when they act on menuTarget.
    // The transform menu is always added first, so the menu is never empty when its last component
    // is checked at the end.
    int FLAGS = 44;
    PointedObject target = menuTarget;
    MolEditor editor = getEditor();
    MDocument doc = editor.getSelectionDocument();
    MoleculeGraph mol = doc.getMainMoleculeGraph();
    
    JMenu m = panel.createTransformMenu(true);
    pm.add(m);
    
    panel.addEditMenuItems(m, true, true);
    
    // The recent menu appears only when nothing is selected.
    if (doc.isEmpty()) {
      pm.add(recentMenu);
    }
    
    pm.addSeparator();
    
    panel.addCopyPasteItems(pm, true, null);
    pm.addSeparator();

    boolean sgroupCreationPossible = editor.isSgroupCreationPossible();
    boolean hasContractable = editor.hasContractableOrExpandableSgroup(true);
    boolean hasExpandable = editor.hasContractableOrExpandableSgroup(false);
    boolean hasUngroupable = editor.hasUngroupableSgroup();
    
    // With fillEdit and at least one of contract, expand or ungroup available, the S-group items
    // go into a "groups" submenu. Otherwise only the create item is added, directly to the popup.
    if ((hasContractable || hasExpandable || hasUngroupable) && fillEdit) {
      JMenu transformmenu = MolPanel.createMenuG("groups", false);
      pm.add(transformmenu);
      if (sgroupCreationPossible) {
        panel.getSgroupCreateAction().addItemWithData(transformmenu, FLAGS, target);
      }
      if (hasContractable) {
        panel.getSgroupContractAction().addItemWithData(transformmenu, FLAGS, target);
      }
      if (hasExpandable) {
        panel.getSgroupExpandAction().addItemWithData(transformmenu, FLAGS, target);
      }
      if (hasUngroupable) {
        panel.getSgroupUngroupAction().addItemWithData(transformmenu, FLAGS, target);
      }
    } else if (sgroupCreationPossible) {
      panel.getSgroupCreateAction().addItemWithData(pm, FLAGS, target);
    }
    
    // The link-node submenu needs the editor to allow one and a selection that is not a single
    // atom; it uses the middle atom of the selection.
    if (editor.isLinkNodeCreationPossible() && mol.getAtomCount() != 1) {
      buildLinkNodeMenu(pm, editor.getMiddleSelectionAtom(), true);
    }
    
    // The add and remove menus need a single selected object or a full selection with at least one
    // atom. addSeparatorIfNeeded keeps separators from doubling.
    if ((doc.getObjectCount() == 1 || editor.isAllSelected()) && mol.getAtomCount() >= 1) {
      addSeparatorIfNeeded(pm);
      boolean enabled = true;
      panel.addEditAddMenu(pm, enabled, null);
      panel.addEditRemoveMenu(pm, enabled, null);
      addSeparatorIfNeeded(pm);
    }        
    
    if (doc.getObjectCount() == 1 && mol.isEmpty()) {
      panel.addAttributesMenu(pm, true, null);
    }
    
    if (fillEdit && editor.getSelectedMObjects().length != 0) {
      addSeparatorIfNeeded(pm);
      graphicsPropertiesAction.addItemWithData(pm, FLAGS, target);
    }
    
    if (doc.isEmpty()) {
      panel.addHelpToPopup(pm);
    }
    
    // A separator left at the end of the menu is removed.
    Component c = pm.getComponent(pm.getComponentCount() - 1);
    if (c instanceof JSeparator) {
      pm.remove(c);
    }
  }
  
  /**
   * Adds a separator at the end if the real last element is not a
   * separator.
   * 
   */
  private static void addSeparatorIfNeeded(JPopupMenu pm) {
    // Reads the last component, so the menu must not be empty.
    if (!(pm.getComponent(pm.getComponentCount() - 1) instanceof JSeparator)) {
      pm.addSeparator();
    }
  }
  
  void updateActionStates() {
    JMenu editMenu;
 
    
    // Items are matched by action command. Any item with a command other than the four listed is
    // disabled.
    if ((editMenu = panel.getEditSgroupMenu()) != null) {
      for (int i = 0; i < editMenu.getItemCount(); ++i) {
        JMenuItem mi = editMenu.getItem(i);
        if (mi == null) continue;
        String command = mi.getActionCommand();
        boolean enabled = false;
        if (command.equals("createSgroup")) {
          enabled = editor.isSgroupCreationPossible();
        } else if (command.equals("contractSgroup") || command.equals("expandSgroup")) {
          enabled = editor.hasContractableOrExpandableSgroup(command.equals("contractSgroup"));
        } else if (command.equals("ungroupSgroup")) {
          enabled = editor.hasUngroupableSgroup();
        }
        mi.setEnabled(enabled);
      }
    }

    
    panel.getUnMapAtomsAction().setEnabled(editor.hasMappedAtom());
    
    panel.getSgroupCreateAction().setEnabled(editor.isSgroupCreationPossible());
    panel.getAttachDataAction().setEnabled(editor.isDataSgroupCreationPossible());
    
    // When a data S-group exists, the current one is handed back to the editor as the target of
    // the data actions.
    boolean b = editor.hasDataSgroup();
    panel.getEditDataAction().setEnabled(b);
    panel.getDeleteDataAction().setEnabled(b);
    if (b) {
      editor.setDataSgroupObject(editor.getCurrentDataSgroup());
    }
    

    panel.getSgroupContractAction().setEnabled(editor.hasContractableOrExpandableSgroup(true));
    panel.getSgroupExpandAction().setEnabled(editor.hasContractableOrExpandableSgroup(false));
    panel.getSgroupUngroupAction().setEnabled(editor.hasUngroupableSgroup());
    panel.updateSelectionControls();
  }
  
  void selectMenuItem(JMenu menu, int value) {
    if (menu == null) {
      return;
    }
    
    // Each item's command loses its first three characters and is parsed as a number. For example,
    // "iso13" gives 13, and a non-numeric tail counts as 0. The first match is selected. Every
    // item must be a JRadioButtonMenuItem.
    int value1 = 0;
    for (int i = 0; i < menu.getItemCount(); i++) {
      JRadioButtonMenuItem item = (JRadioButtonMenuItem) menu.getItem(i);
      String command = item.getActionCommand();
      command = command.substring(3); // strip the three-letter command prefix
      try {
        value1 = Integer.parseInt(command);
      } catch (NumberFormatException e) {
        value1 = 0;
      }
      
      if (value == value1) {
        item.setSelected(true);
        break;
      }
    }
  }

  void buildIsotopeMenu(JMenu menu, MolAtom atom, boolean popup) {
    if (menu == null) {
      return;
    }
    menu.removeAll();
    if (atom == null) {
      menu.setEnabled(false);
      return;
    }
    menu.setEnabled(true);
    Vector menuItems = new Vector();
    ButtonGroup group = new ButtonGroup();
    
    // Mass numbers 0 to 299 are scanned. 0 is the "none" entry, and any mass with an isotope type
    // above 0 is listed; a type above 1 gets a " *" suffix. Each item's command is "iso" + mass.
    for (int realmass = 0; realmass < 300; realmass++) {
      int ist = MolAtom.isotopeType(atom.getAtno(), realmass);
      if (realmass == 0 || ist > 0) {
        StringBuffer str = new StringBuffer();
        if (realmass == 0) {
          str.append(bundle.getString("isotopeNoneLabel"));
        } else {
          str.append(atom.getSymbol());
          str.append('-');
          str.append(realmass);
          if (ist > 1) {
            str.append(" *");
          }
        }
        
        JRadioButtonMenuItem mi = new JRadioButtonMenuItem(str.toString());
        group.add(mi);
        mi.setActionCommand("iso" + realmass);
        mi.addActionListener(this);
        mi.setSelected(atom.getMassno() == realmass);
        menuItems.addElement(mi);
        
      }
    }
    // At most 20 rows per column: columns = ceil(n / 20) and rows = ceil(n / columns). For
    // example, 45 items give 3 columns of 15 rows.
    int columns = (menuItems.size() + 19) / 20;
    int rows = (menuItems.size() + columns - 1) / columns;
    if (popup) {
      menu.getPopupMenu().setLayout(new GridLayout(rows, columns));
    }
    for (int i = 0, j; i < (popup ? rows * columns : menuItems.size()); i++) {
      j = i;
      if (popup) {
        // The grid fills row by row, but index j reads down the columns. With 3 columns and 15
        // rows, cell i = 1 shows item 15, so column 0 holds items 0 to 14. Cells past the last
        // item are filled with empty labels.
        j = (i % columns) * rows + i / columns;
      }
      if (j >= menuItems.size()) {
        menu.add(new JLabel());
        continue;
      }
      JMenuItem mi = (JMenuItem) menuItems.elementAt(j);
      menu.add(mi);
    }
    
    // With only the "none" entry the menu is disabled.
    if (menu.getItemCount() < 2) {
      menu.setEnabled(false);
    }
  }
  
  void buildLinkNodeMenu(Container c, MolAtom atom, boolean popup) {
    // No menu is offered for unbonded atoms, S-group atoms or atomic number 111.
    if ((atom.getBondCount() == 0) || atom instanceof SgroupAtom || atom.getAtno() == 111) {
      return;
    }
    JMenu menu = MolPanel.createMenu(bundle, "linkNodeLabel", !popup);
    c.add(menu);
    
    Vector menuItems = new Vector();
    ButtonGroup group = new ButtonGroup();
    int maxRep = 0;
    // Entry 0 is "off" with a maximum of 1. Later entries run up to a maximum of 100. With a
    // minimum of 1, entry i has maximum i + 1 ("L1-2", "L1-3", ...); with a minimum of 3, entry 1
    // has maximum 3 ("L3-3"). The loop ends once a maximum of 100 has been added.
    for (int i = 0; maxRep < 100; i++) {
      int minRep = atom.getMinRepetitions();
      String actionLabel;
      if (i == 0) {
        actionLabel = MolPanel.GRESOURCES.getString("off");
        maxRep = 1;
      } else {
        maxRep = minRep == 1 ? i + 1 : minRep + i - 1;
        actionLabel = "L" + minRep + "-" + maxRep;
      }
      
      JRadioButtonMenuItem mi = new JRadioButtonMenuItem(actionLabel);
      group.add(mi);
      mi.setActionCommand("linkNodeMaxRep" + maxRep);
      mi.addActionListener(this);
      mi.setSelected(atom.getMaxRepetitions() == maxRep);
      menuItems.addElement(mi);
    }
    
    int columns = (menuItems.size() + 19) / 20;
    int rows = (menuItems.size() + columns - 1) / columns;
    
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
     menu.getPopupMenu().setLayout(gridbag);
     
     for (int i = 0; i < menuItems.size(); i++) {
       // The grid-bag layout is column-major with the same row count rule as the isotope menu. For
       // example, 100 entries give 5 columns of 20 rows.
       constraints.gridy = i % rows; 
       constraints.gridx = i / rows;
       gridbag.setConstraints(menu.add((JMenuItem) menuItems.elementAt(i)), constraints);
     }
  }

  void fillAtomMenu(JPopupMenu pm, MolAtom atom, boolean popup) {
    PointedObject target = popup ? menuTarget : null;
    int FLAGS = popup ? 44 : 0;

    int atno = atom.getAtno();
    boolean isLinkNode = (atno == 115);
    boolean showRest = !(isLinkNode || atom instanceof SgroupAtom);
    boolean showLinkNode = (atno == 111);
    
    // atomPopupFlag decides whether the branch and remove commands lead the menu here or trail it
    // at the end of the method.
    if (atomPopupFlag) {
      addAtomCommands(pm, atom, FLAGS);
      
      if (!showLinkNode && !(atom instanceof SgroupAtom)) {
        pm.addSeparator();
      }
    }
    
    // R-group entries are offered when the atom already has atomic number 115 or when the editor
    // would allow such an atom. S-group atoms and atomic number 111 never get them.
    boolean isRgp = isLinkNode;
    if (!isRgp && !isRgp) {
      // if it is allowed a R group to be attached
      MolAtom rgroupAtom = new MolAtom(115);
      isRgp = editor.isAllowed(new Molecule(null, rgroupAtom));
    }
    if (showLinkNode || (atom instanceof SgroupAtom)) { // R group is not valid for SgroupAtoms.
      isRgp = false;
    }    

    Molecule mol = editor.getMol();
    
    if (showRest && !showLinkNode) {
      int chirality;
      try {
        // Chirality is computed on the uncontracted graph, and contraction is restored in the
        // finally block even if the computation throws.
        mol.setGUIContracted(false);
        MoleculeGraph parent;
        MoleculeGraph g = mol.getGraphUnion();
        int idx = g.indexOf(atom);        
        // When the graph union is not a Molecule, a clone is fused into a new molecule instance,
        // and the index is found again through the cloned atom because the fused copy has its own
        // indexes.
        if (!(g instanceof Molecule) && idx >= 0) {
          g = (MoleculeGraph) g.clone();
          MolAtom atom1 = g.getAtom(idx);
          parent = (Molecule) mol.newInstance();
          parent.fuse(g);
          idx = parent.indexOf(atom1);
        } else {
          parent = g;
        }

        chirality = idx < 0 ? 0 :
          parent.getChirality(idx);
      } finally {
        mol.setGUIContracted(true);
      }
      JMenu stereomenu = MolPanel.createMenu(bundle, "atomStereoLabel", !popup);
      pm.add(stereomenu);
      // The R/S submenu appears only for a chiral atom when the editor's chirality support is
      // nonzero.
      if (chirality != 0 && editor.getChiralitySupport() != 0) {
        JMenu m = MolPanel.createMenu(bundle, "rsLabel", !popup);
        stereomenu.add(m);
        atomStereoGroup.addToMenuLayoutWithValue(m, 0, FLAGS, target);        
      }
      
      JMenu m = MolPanel.createMenu(bundle, "rxnStereoLabel", !popup);
      stereomenu.add(m);
      rxnStereoGroup.addToMenuLayoutWithValue(m, 0, FLAGS, target);
      
      m = MolPanel.createMenu(bundle, "enhancedStereoLabel", !popup);
      stereomenu.add(m);
      enhancedStereoGroup.addToMenuLayoutWithValue(m, 17, FLAGS, target);
      
      m = MolPanel.createMenu(bundle, "chargeLabel", !popup);
      pm.add(m);
      // The charge group gets 1 added to the shared flags; the other groups receive the flags
      // unchanged.
      chargeGroup.addToMenuLayoutWithValue(m, 10, 1 | FLAGS, target);
      
      m = MolPanel.createMenu(bundle, "radicalLabel", !popup);
      pm.add(m);
      radicalGroup.addToMenuLayoutWithValue(m, 0, FLAGS, target);
      
      m = MolPanel.createMenu(bundle, "isotopeLabel", !popup);
      pm.add(m);
      buildIsotopeMenu(m, atom, true);
    }
    
    // Atom mapping is offered for mappable atoms, or for atoms that already carry a map number so
    // it can be cleared.
    if (atom.isMappable() || atom.getAtomMap() != 0) {
      JMenu m = MolPanel.createMenu(bundle, "atomMapLabel", !popup);
      pm.add(m);
      atomMapGroup.addToMenuLayoutWithValue(m, 20, FLAGS, target);
    }
    int rgroupId = editor.rgroupIdOf(atom);
    // An atom in an R-group or an S-group gets a single attachment-point checkbox with command
    // "apo" instead of the R-group submenu.
    if (rgroupId >= 0 || mol.findSgroupContaining(atom) != null) {
      JMenu groupMenu = new JMenu("Group");
      pm.add(groupMenu);
      groupMenu.getPopupMenu().setLayout(new GridLayout(1, 1));
      JCheckBoxMenuItem mi = new JCheckBoxMenuItem("* Attachment Point");
      mi.setActionCommand("apo");
      mi.addActionListener(this);
      mi.setState(atom.getAttach() != 0);
      groupMenu.add(mi);
    } else if (isRgp) {
        JMenu m = MolPanel.createMenu(bundle, "rgroupLabel", !popup);
      pm.add(m);
      rgroupGroup.addToMenuLayoutWithValue(m, 8, FLAGS, target);
    }
    buildLinkNodeMenu(pm, atom, popup);
    
    
    if (!atomPopupFlag) {
      if (!showLinkNode && !(atom instanceof SgroupAtom)) {
        pm.addSeparator();
      }
      addAtomCommands(pm, atom, FLAGS);
    }
  }
  
  private void updateAtomControls(MolAtom atom) {
    // Synchronizes the toggle groups and actions with atom before a menu is built. A null atom
    // disables them all.
    boolean isAtom = atom != null;
    atomBranchAction.setEnabled(isAtom && editor.isBranchable(atom));
    atomRemoveAction.setEnabled(isAtom);
    rxnStereoGroup.setEnabled(isAtom);
    enhancedStereoGroup.setEnabled(isAtom);
    rgroupGroup.setEnabled(isAtom);
    atomMapGroup.setEnabled(isAtom);
    chargeGroup.setEnabled(isAtom);
    radicalGroup.setEnabled(isAtom);
    if (atom != null) {
      Molecule mol = editor.getMol();
      int chirality;
      try {
        mol.setGUIContracted(false);
        MoleculeGraph parent;
        MoleculeGraph g = mol.getGraphUnion();
        int idx = g.indexOf(atom);        
        if (!(g instanceof Molecule) && idx >= 0) {
          g = (MoleculeGraph) g.clone();
          MolAtom atom1 = g.getAtom(idx);
          parent = (Molecule) mol.newInstance();
          parent.fuse(g);
          idx = parent.indexOf(atom1);
        } else {
          parent = g;
        }

        chirality = idx < 0 ? 0 :
          parent.getChirality(idx);
      } finally {
        mol.setGUIContracted(true);
      }
      
      if (chirality != 0) {
        atomStereoGroup.setEnabled(true);
        atomStereoGroup.setSelectedValue(new Integer(chirality));
      } else {
        atomStereoGroup.setEnabled(false);
      }
      rxnStereoGroup.setSelectedValue(new Integer(atom.getReactionStereo()));
      int stereogroup = atom.getStereoGroupType();
      // OR and AND stereo groups are encoded as in the constructor. A group number above 32767
      // would reach the sign bit when shifted by 16 (32768 << 16 is negative), so it maps to -1,
      // which means no selection.
      if (stereogroup == 2 || stereogroup == 3) {
        int stereogroupNumber = atom.getStereoGroupNumber();
        if (stereogroupNumber <= 32767) {
          stereogroup |= stereogroupNumber << 16;
        } else {
          stereogroup = -1;
        }
      }
      enhancedStereoGroup.setSelectedValue(stereogroup != -1 ? new Integer(stereogroup) : null);
      // The R-group selection is set only for atoms with atomic number 115; other atoms clear it.
      rgroupGroup.setSelectedValue(atom.getAtno() == 115 ? new Integer(atom.getRgroup()) : null);
      int atomMap = atom.getAtomMap();
      // A map number above 99 has no menu entry, so the selection is cleared.
      atomMapGroup.setSelectedValue(atomMap <= MAX_ATOM_MAP ? new Integer(atomMap): null);
      chargeGroup.setSelectedValue(new Integer(atom.getCharge()));
      radicalGroup.setSelectedValue(new Integer(atom.getRadical()));
    } else {
      atomStereoGroup.setEnabled(false);
    }
  }
  
  private void addAtomCommands(JPopupMenu pm, MolAtom atom, int FLAGS) {
    // Bit 0x20 of the flags selects menuTarget as the target. The popup value 44 = 0x2c contains
    // it, while 0 does not.
    PointedObject target = (FLAGS & 0x20) != 0 ? menuTarget : null;

    if (atom instanceof SgroupAtom) {
      panel.getSgroupExpandAction().addItemWithData(pm, FLAGS, target);
      panel.getSgroupUngroupAction().addItemWithData(pm, FLAGS, target);
      pm.addSeparator();
    }
    
    int atno = atom.getAtno();
    // Atoms with atomic numbers 115 or 111 and S-group atoms get no branch command; remove is
    // always added.
    if (atno != 115 && atno != 111 && !(atom instanceof SgroupAtom)) {
      atomBranchAction.addItemWithData(pm, FLAGS, target);
    }
    atomRemoveAction.addItemWithData(pm, FLAGS, target);
  }
  
  void fillBondMenu(JPopupMenu pm, MolBond bond) {
    Vector menuItems = new Vector();
    // The spec has records of four colon-separated fields: label, action, item type, bond
    // resource. A "+" moves on to the next container (the popup, "More", "Attributes"), and a "-"
    // asks for a separator before the next added item.
    StringTokenizer tk = new StringTokenizer("*:kot1:R0:*:*:kot2:R0:*:*:kot3:R0:*:*:kot4:R0:*:+:*:kotup:R0:*:*:kotdn:R0:*:*:kotei:R0:*:*:kotct:R0:*:*:kotctu:R0:*:-:*:kot5:R0:*:*:kot6:R0:*:*:kot7:R0:*:*:kot0:R0:*:+:Stereo Search:kotsc:C:258:-:In Ring:kotrng:C:513:In Chain:kotchn:C:1025", ":");
    String id, action, itemType, bondmolResource;
    Molecule bondmol;
    JMenuItem mi0;
    
    
    JComponent[] mm = new JComponent[4];
    mm[0] = pm;
    mm[1] = new JMenu("More");
    mm[2] = new JMenu("Attributes");
    mm[3] = new JMenu("Align");
    int component = 0;
    int itemCounter = 0;
    int sepCounter = 0;
    
    ButtonGroup[] bgs = new ButtonGroup[2];
    bgs[0] = new ButtonGroup();
    bgs[1] = new ButtonGroup();
    MolPainter painter = MolPainter.createBondPainter();

    while (tk.hasMoreTokens()) {
      id = tk.nextToken();
      // Moving to a new container resets both counters, so a pending separator is dropped there.
      if (id.equals("+")) {
        ++component;
        sepCounter = itemCounter = 0;
        continue;
      }
      if (id.equals("-")) {
        sepCounter = 1;
        continue;
      }
      action = tk.nextToken();
      itemType = tk.nextToken();
      bondmolResource = tk.nextToken();      
      // A "*" label is taken from the editor's bond label for the action. A "*" resource takes the
      // editor's bond molecule; any other resource is parsed as an int for BondSM.createBondMol.
      if (id.equals("*")) {
        id = MolEditor.getBondLabel(action);
      }
      if(bondmolResource.equals("*")){
        bondmol = MolEditor.getBondMol(action);
      } else {
        bondmol = BondSM.createBondMol(Integer.parseInt(bondmolResource));
      }
    
      // Only bond types the editor allows are added. A separator is added only when the container
      // already holds an item.
      if (editor.isAllowed(bondmol)) {
        if (sepCounter != 0) {
          if (itemCounter > 0) {
            mm[component].add(new JSeparator());
          }
          sepCounter = 0;
        }
        // "R" plus a digit makes a radio item in the button group of that index; any other type
        // makes a checkbox.
        if (itemType.startsWith("R")) {
          JRadioButtonMenuItem mi = new JRadioButtonMenuItem(id);
          int groupIndex = itemType.charAt(1) - '0';
          bgs[groupIndex].add(mi);
          mi0 = mi;
        } else {
          JCheckBoxMenuItem mi = new JCheckBoxMenuItem(id);
          mi0 = mi;
        }
        // The icon painter takes the container's background so the bond icon blends with the menu.
        painter.getCommon().setBackground(mm[component].getBackground());
        mi0.setIcon(new MolIcon(bondmol, painter, 30, 10));
        mi0.addActionListener(this);                   
        mi0.setActionCommand(action);        
            
        mm[component].add(mi0);
        menuItems.addElement(mi0);
        ++itemCounter;
      }
    }
    mi0 = new JMenuItem("Horizontal");
    mi0.addActionListener(this);
    mi0.setActionCommand("halignToBond");
    mm[3].add(mi0);
    mi0 = new JMenuItem("Vertical");
    mi0.addActionListener(this);
    mi0.setActionCommand("valignToBond");
    mm[3].add(mi0);
    
    // Index 0 is the popup itself, which is not a JMenu, so only "More" and "Attributes" are
    // added, and only if they are not empty. The align menu and the remove item are always added.
    for (int i = 0; i < 3; i++) {
      if (mm[i] instanceof JMenu && ((JMenu) mm[i]).getMenuComponentCount() > 0) {
        pm.add(mm[i]);
      }
    }
    pm.addSeparator();
    pm.add(mm[3]);
    pm.addSeparator();
    mi0 = new JMenuItem("Remove");
    mi0.addActionListener(this);
    mi0.setActionCommand("kotrm");
    pm.add(mi0);

    updateBondMenuSelection(bond, menuItems);
  }

  private static void updateBondMenuSelection(MolBond bond, Vector menuItems) {
    String action;
    JMenuItem mi;
    
    // The flags are split into the fields the masks name: bits 0 to 2 (ctn), 0x18 (wedge), 0xe0
    // (ctt) and 0x600 (rng).
    int flags = bond.getFlags();
    int ctn = (flags & 7);
    int wedge = (flags & 0x18);
    int ctt = (flags & 0xe0);
    int rng = (flags & 0x600);
    for (int i = 0; i < menuItems.size(); i++) {
      mi = (JMenuItem) menuItems.elementAt(i);
      action = mi.getActionCommand();
      
      if (mi instanceof JRadioButtonMenuItem) {
        // With no wedge or ctt bits, the radio item "kot" + ctn is selected. For example, ctn = 2
        // selects "kot2".
        if (wedge == 0 && ctt == 0) {
          mi.setSelected(action.equals("kot" + ctn));
          continue;
        }
        // Wedge values 8, 16 and 24 apply only when ctn is 1. ctt = 96, or any ctt with bit 0x80,
        // applies only when ctn is 2.
        if (ctn == 1) {
          if (wedge == 8) {
            mi.setSelected(action.equals("kotup"));
          } else if (wedge == 16) {
            mi.setSelected(action.equals("kotdn"));
          } else if (wedge == 24) {
            mi.setSelected(action.equals("kotei"));
          }
        } else if (ctn == 2) {
          if (ctt == 96) {
            mi.setSelected(action.equals("kotct"));
          } else if ((ctt & 0x80) != 0) {
            mi.setSelected(action.equals("kotctu"));
          }
        }
      } else { // is JCheckBoxMenuItem
        if (action.equals("kotsc")) {
          mi.setSelected((flags & 0x100) != 0);
          // The stereo-search checkbox follows bit 0x100 and is disabled for ctn 1 or 6. This
          // matches actionPerformed, which clears that bit for "kot1" and "kot6".
          mi.setEnabled(ctn != 1 && ctn != 6);
        } else if (action.equals("kotrng")) {
          mi.setSelected(rng == 512);
        } else if (action.equals("kotchn")) {
          mi.setSelected(rng == 1024);
        }
      }
    }        
  }
    
  void fillSgroupMenu(JPopupMenu pm, Sgroup sgroup, boolean popup) {
    PointedObject target = popup ? menuTarget : null;

    // Popup menus get 0x2c (44, the same value the other popup fills use) and act on menuTarget;
    // non-popup menus get 0x10 and no target.
    int FLAGS = 0;
    if (popup) {
      FLAGS |= 0x2c;
    } else {
      FLAGS |= 0x10;
    }
    
    // Delete is offered only when the editor's pointed object is an S-group. Both data actions are
    // enabled by whether a data S-group exists.
    if (sgroup instanceof DataSgroup) {
      panel.getEditDataAction().addItemWithData(pm, FLAGS, target);
       PointedObject po = editor.getPointedObject();
        if(po!= null && po instanceof SgroupPO){
            panel.getDeleteDataAction().addItemWithData(pm, FLAGS, target);
        }
      boolean dataSgroupExists = editor.hasDataSgroup();
      panel.getEditDataAction().setEnabled(dataSgroupExists);
      panel.getDeleteDataAction().setEnabled(dataSgroupExists);
      editor.setDataSgroupObject(editor.getCurrentDataSgroup());        
    } else {
      // An expanded group gets contract and a collapsed one gets expand; ungroup and remove are
      // always added for non-data groups.
      if (sgroup instanceof Expandable) {
        if (((Expandable) sgroup).isExpanded()) {
          panel.getSgroupContractAction().addItemWithData(pm, FLAGS, target);
        }
        if ((sgroup instanceof Expandable && !((Expandable) sgroup).isExpanded())) {
          panel.getSgroupExpandAction().addItemWithData(pm, FLAGS, target);
        }
      }
      
      panel.getSgroupUngroupAction().addItemWithData(pm, FLAGS, target);
      pm.addSeparator();
      panel.getSgroupRemoveAction().addItemWithData(pm, FLAGS, target);
    }
  }

  void fillObjectMenu(JPopupMenu pm, MObject o, boolean mainMenu) {
    PointedObject target = mainMenu ? menuTarget : null;
    int FLAGS = mainMenu ? 44 : 0;
    JMenuItem mi;
    
    // Only polylines get the properties item. Front, back and remove are added for any object.
    if (o instanceof MPolyline) {
      objectPropertiesAction.addItemWithData(pm, FLAGS, target);
    }
    pm.addSeparator();
    
    mi = MolPanel.createMenuItem(bundle, "objectToFrontLabel", !mainMenu);
    mi.setActionCommand("objectToFront");
    mi.addActionListener(this);
    pm.add(mi);
    mi = MolPanel.createMenuItem(bundle, "objectToBackLabel", !mainMenu);
    mi.setActionCommand("objectToBack");
    mi.addActionListener(this);
    pm.add(mi);
    pm.addSeparator();
    mi = MolPanel.createMenuItem(bundle, "objectRemoveLabel", !mainMenu);
    mi.setActionCommand("removeObject");
    mi.addActionListener(this);
    pm.add(mi);
  }
  
    
  public void actionPerformed(ActionEvent event) {
    Object s = event.getSource();
    // Timer events come from queueSaveImage. Each event takes one queued format/title pair in FIFO
    // order.
    if (s instanceof Timer) { 
      Object[] args = timerArgs;
      if (args != null && args[0].equals("saveImage")) {

        try {
          Dimension dim = getSize();        
          Object[] params = new Object[4];
          String format;
          String title;
          
          // The pair is taken under the queue lock because queueSaveImage adds to it under the
          // same lock.
          synchronized (imageArgs) {
            format = (String) imageArgs.elementAt(0);
            imageArgs.removeElementAt(0);
            title = (String) imageArgs.elementAt(0);
            imageArgs.removeElementAt(0);
          }
                
          // createInitialImages fills params with the user scale (Double), an image option, a
          // background Color and a user Dimension, which is how they are read below.
          Object[] images = panel.createInitialImages(dim, format, params, editor.getPainter().getScale(), 1);
    
          if (images != null) {
            double userScale = ((Double) params[0]).doubleValue();
            Object imageOption = params[1];
    
            Color bg = (Color) params[2];
            Dimension userDim = (Dimension) params[3];
            Graphics g;
            Color savedBg;
            // A Graphics is painted directly with no background colour. An Image gets its own
            // graphics and the background, which is disposed after painting.
            if (images[0] instanceof Graphics) {
              g = (Graphics) images[0];
              savedBg = null;
            } else {
              g = ((Image) images[0]).getGraphics();
              savedBg = bg;
            }
                  
            // the editor paints at a magnification relative to the screen scale
            paintGraphics(g, dim, true, userScale / editor.getPainter().getScale(), savedBg);
            // The scale passed is relative to the current screen scale. For example, a user scale
            // of 40 at a painter scale of 20 paints at 2.0.
            if (!(images[0] instanceof Graphics)) {
              g.dispose();
            }
            panel.showSaveImageDialog(null, images, format, title, imageOption, userScale, bg, userDim);
          }
        } catch (OutOfMemoryError e) {
          panel.error("Image size error.\nReduce the scale parameter's value.", e);
        }
      }
      return;
    }
    
    boolean done;
    MolAtom atom = null;
    MolBond bond = null;
    // menuTarget takes priority and the editor's menu object is the fallback; propertyChange uses
    // the opposite order.
    PointedObject po = menuTarget;
    if (po == null) {
      po = editor.getObjectForMenu();
    }
    if (po != null) {
      if (po instanceof AtomPO) {
        atom = ((AtomPO) po).getAtom();
      } else if (po instanceof BondPO) {
        bond = ((BondPO) po).getBond();
      } else if (po instanceof SgroupPO) {
        ((SgroupPO) po).getSgroup();
      }
    }
    
    
    done = false;
    String command = event.getActionCommand();
    if (command == null) {
      return;
    }
    
    // Atom branch. The atom index is taken before the edit, and every path here ends with
    // finishEdit and clears the target.
    if (atom != null) {
      int atomIndex = editor.indexOf(atom);
   
      if (s instanceof JRadioButtonMenuItem) {
        int actionType = 0;
        // "iso" + mass and "linkNodeMaxRep" + max are parsed and applied with action types 20 and
        // 27. An IllegalArgumentException from the editor is reported; an unparsable number is
        // silently ignored.
        if (command.startsWith("iso") || command.startsWith("linkNodeMaxRep")) {
          int offset;
          if (command.startsWith("iso")) {
            offset = "iso".length();
            actionType = 20;
          } else {
            offset = "linkNodeMaxRep".length();
            actionType = 27; // linknodemaxrep
          }
          try {
            int information = Integer.parseInt(command.substring(offset));
            editor.abEdit(actionType, atomIndex, information);
            repaint();
            panel.updateDetachedThumbnail();
          } catch (NumberFormatException ex) {
          } catch (IllegalArgumentException ex) {
            panel.error(ex.getMessage(), ex);
          }
          atomPopupFlag = false;
          done = true;
        }
      } else if (s instanceof JCheckBoxMenuItem) { // attachment point
        // The checkbox command "apo" toggles the attachment point through edit 12.
        if (command.equals("apo")) {
          editor.edit(12, atomIndex);
        }
        atomPopupFlag = false;
        done = true;
        repaint();
      } else if (command.equals("atomBranch")) {
        atomIndex = editor.indexOf(atom);
        if (atomIndex >= 0) {
          editor.edit(16, atomIndex);
          repaint();
          panel.updateDetachedThumbnail();
        }
        atomPopupFlag = true;
        done = true;
      } else if (command.equals("atomRemove")) { // remove atom
        editor.edit(11);
        atomIndex = editor.indexOf(atom);        
        editor.edit(10, atomIndex);
        repaint();
        panel.updateDetachedThumbnail();
        atomPopupFlag = true;
        done = true;
      }
      finishEdit();
      panel.updateControls();
      menuTarget = null;
    } else if (bond != null) {
      // Bond branch. New flags are built from the current ones and applied with a single
      // abEdit(28, ...).
      int bondIndex = editor.indexOf(bond);
      if (s instanceof JRadioButtonMenuItem || s instanceof JCheckBoxMenuItem) { // bond menu select
        JMenuItem selectedMenuItem = ((JMenuItem) s);
        int flags = bond.getFlags();
        int mol_flag = -1;
        int ring_flag = -1;
        // Bit 0x100 is kept by default. "kot1" and "kot6" clear it, matching
        // updateBondMenuSelection, which disables stereo search for those types.
        int mol0_flag = flags & 0x100;
        if (command.equals("kotrng")) {
          ring_flag = 512;
        } else if (command.equals("kotchn")) {
          ring_flag = 1024;
        } else if (command.equals("kot0")) {
          mol_flag = 0;
        } else if (command.equals("kot1")) {
          mol_flag = 1;
          mol0_flag = 0;
        } else if (command.equals("kot2")) {
          mol_flag = 2;
        } else if (command.equals("kot3")) {
          mol_flag = 3;
        } else if (command.equals("kot4")) {
          mol_flag = 4;
        } else if (command.equals("kot5")) {
          mol_flag = 5;
        } else if (command.equals("kot6")) {
          mol_flag = 6;
          mol0_flag = 0;
        } else if (command.equals("kot7")) {
          mol_flag = 7;
        } else if (command.equals("kotup")) {
          mol_flag = 9;
        } else if (command.equals("kotdn")) {
          mol_flag = 17;
        } else if (command.equals("kotei")) {
          mol_flag = 25;
        } else if (command.equals("kotct")) {
          mol_flag = 98;
        } else if (command.equals("kotctu")) {
          mol_flag = 130;
        }
        if (mol_flag != -1) {
          // The low 9 bits are replaced. For example, "kotup" gives 9 = 1 | 8, which is type 1
          // with wedge 8 and is read back as "kotup"; "kotct" gives 98 = 2 | 96, and "kotctu"
          // gives 130 = 2 | 128.
          flags = (flags & ~0x1ff) | (mol0_flag | mol_flag);
          done = true;
        }
        
        if (command.equals("kotsc")) {
          if (((JCheckBoxMenuItem) selectedMenuItem).getState()) {
            flags |= 0x100;
          } else {
            flags &= ~0x100;
          }
          done = true;
        }
        if (ring_flag != -1) {
          // Unchecking clears the ring bits only when they hold that item's value. For example,
          // unchecking "In Ring" with rng = 512 gives 0, but with 1024 it changes nothing.
          if (!((JCheckBoxMenuItem) selectedMenuItem).getState()) { // deselection
            ring_flag = ring_flag == (bond.getFlags() & 0x600) ? 0 : -1;
          }
          if (ring_flag != -1) {
            flags = (flags & ~0x600) | ring_flag;
          }
          done = true;
        }
        if (editor.abEdit(28, bondIndex, flags)) {
          repaint();
        }
      } else if (s instanceof JMenuItem && command != null) {
        // Remove and the align commands look up the bond index after edit 11 or in place, and do
        // nothing if the bond is gone. The align commands use edit 13 for horizontal and 14 for
        // vertical.
        if (command.equals("kotrm")) {
          editor.edit(11);
          bondIndex = editor.indexOf(bond);
          if (bondIndex >= 0) {
            editor.edit(11, bondIndex);
            repaint();
            done = true;
          }
        } else if (command.equals("halignToBond") || command.equals("valignToBond")) {
          bondIndex = editor.indexOf(bond);
          if (bondIndex >= 0) {
            int type;
            if (command.equals("halignToBond")) {
              type = 13;
            } else {
              type = 14;
            }
            editor.edit(type, bondIndex);
            repaint();
            panel.setScrollbars();
            done = true;
          }
        }
      }
      panel.updateControls();
      menuTarget = null;
    } else if (po != null && po instanceof MObjectPO) {
      // The dialog module is loaded by name and driven through callbacks; if loading returns null
      // nothing is shown.
      MObject obj = ((MObjectPO) po).getObject();
      if (command.equals("objectProperties")) {
        CallbackIface iface = (CallbackIface) MarvinModule.load("sketch.swing.MObjectPropertiesDialog", panel);
        if(iface != null) {
            iface.callback("setSketchPanel", panel);
            iface.callback("setMObjects", obj);
            iface.callback("show", null);
        }
      } else if (command.equals("objectToFront")) {
        // To front moves the object to the last index in the document and to back moves it to
        // index 0; remove uses edit 1.
        editor.edit(0, obj, editor.getDocument().getObjectCount()-1);
      } else if (command.equals("objectToBack")) {
        editor.edit(0, obj, 0);
      } else if (command.equals("removeObject")) {
        editor.edit(1, obj, 0);
      }
      
      repaint();
      menuTarget = null;
    } else if (command.equals("graphicsProperties")) {
      // The selection path does not use menuTarget; it opens the properties dialog for every
      // selected graphics object at once.
      MObject[] objects = editor.getSelectedMObjects();
      if (objects.length != 0) {
        CallbackIface iface = (CallbackIface) MarvinModule.load("sketch.swing.MObjectPropertiesDialog", panel);
        if(iface != null) {
            iface.callback("setSketchPanel", panel);
            iface.callback("setMObjects", objects);
            iface.callback("show", null);
        }
      }
      repaint();
      menuTarget = null;
    } else if (command.startsWith("recent")) {
      try {
        // The index comes from the "recent" + i command set in showRecentPopup. The stored
        // molecule is moved to the pointer before a sketch mode is created from it.
        int index = Integer.parseInt(command.substring("recent".length()));
        Molecule m = (Molecule) recentMolecules.elementAt(index);
        m.moveTo(editor.getPointerPos());
        SketchMode sm = editor.createSM(m, false, panel);

        // If the panel does not take the mode through a button, it is applied here directly.
        if (!panel.pressButton(sm, false)) {
          applySketchMode(sm, false);
        }
        done = true;
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    } else if (command.startsWith("linkNodeMaxRep")) {
      try {
        // With no atom target, the link node is created through createLinkNode with index -1.
        int maxrep = Integer.parseInt(command.substring("linkNodeMaxRep".length()));
        editor.createLinkNode(27, -1, maxrep);
        repaint();
        panel.updateDetachedThumbnail();
      } catch (NumberFormatException ex) {
      } catch (IllegalArgumentException ex) {
        panel.error(ex.getMessage(), ex);
      }
      atomPopupFlag = false;
      done = true;
    }    
    
    if (done) {
      panel.requestKeyboardFocus();
    }
  }
  
  
  public void propertyChange(PropertyChangeEvent event) {
    String property = event.getPropertyName();
    Object newValue = event.getNewValue();
    // "scale" comes from the panel and rescales the painter; it is handled before any atom lookup.
    if (property.equals("scale")) {
      double value = ((Double) newValue).doubleValue();
      MolPainter painter = editor.getPainter();
      if (painter != null) {
        painter.setScale(value);
        repaint();
      }
      return;
    }

    MolAtom atom = null;
    // The editor's menu object takes priority and menuTarget is the fallback. Only atom targets
    // are edited.
    PointedObject po = editor.getObjectForMenu();
    if (po == null) {
      po = menuTarget;
    }
    if (po instanceof AtomPO) {
      atom = ((AtomPO) po).getAtom();
    } 
    if (atom != null) {
      int atomIndex = editor.indexOf(atom);
      int actionType;
      boolean done;
      
      done = true;
      if (property.equals("charge")) {
        actionType = 21;
        int charge = ((Integer) newValue).intValue();
        // Charge and radical edits are skipped when the value is unchanged, which avoids a
        // needless edit.
        if (charge != atom.getCharge()) {
          editor.abEdit(actionType, atomIndex, charge);
          repaint();
          panel.updateDetachedThumbnail();
        }
      } else if (property.equals("radical")) {
        actionType = 22;
        int radical = ((Integer) newValue).intValue();
        if (radical != atom.getRadical()) {
          editor.abEdit(actionType, atomIndex, radical);
          repaint();
          panel.updateDetachedThumbnail();
        }
      } else if (property.equals("map")) {
        // A null map or R-group value is ignored, so clearing a selection does not edit the atom.
        if (newValue != null) {
          actionType = 25;
          int number = ((Integer) newValue).intValue();
          editor.abEdit(actionType, atomIndex, number);
          repaint();
          panel.updateDetachedThumbnail();
        }
      } else if (property.equals("rgp")) {
        if (newValue != null) {
          actionType = 23;
          int number = ((Integer) newValue).intValue();
          editor.abEdit(actionType, atomIndex, number);
          repaint();
          panel.updateDetachedThumbnail();
        }
      } else if (property.equals("atomStereo")) {
        actionType = 24;
        int value = ((Integer) newValue).intValue();
        editor.abEdit(actionType, atomIndex, value);
        repaint();
        panel.updateDetachedThumbnail();
      } else if (property.equals("rxnstereo")) {
        actionType = 29;
        int value = ((Integer) newValue).intValue();
        editor.abEdit(actionType, atomIndex, value);
        repaint();
        panel.updateDetachedThumbnail();
      } else if (property.equals("enhancedStereo")) {
        actionType = 30;
        int value = ((Integer) newValue).intValue();
        editor.abEdit(actionType, atomIndex, value);
        repaint();
        panel.updateDetachedThumbnail();
      } else {
        done = false;
      }
      if (done) {
        atomPopupFlag = false;
        panel.updateControls();
        panel.requestKeyboardFocus();
      }
    }
  }

  
  void setCanvasSize(Dimension dim) {
    // The stored dimension is returned as is by getPreferredSize.
    preferredSize = dim;
  }

  public Dimension getPreferredSize() {
    return preferredSize;
  }

  
  void performEditAt(int index) {
    try {
      // Like the other performEdit methods, it repaints the molecule component and updates the
      // controls; a SecurityException goes to the firewall handler.
      editor.edit(21, index);
      panel.repaintMolComponent(0);
      panel.updateControls();
    } catch (SecurityException e) {
      panel.firewallError(e, null);
    }
  }
  
  void performEditNoIndex() {
    try {
      editor.edit(22, -1);
      panel.repaintMolComponent(0);
      panel.updateControls();
    } catch (SecurityException e) {
      panel.firewallError(e, null);
    }
  }
  
  /**
   * Performs the edit action of the given type with a boolean argument.
   * 
   * @param actionType
   *        the edit action type
   * @param newState
   *        the argument of the edit action
   */
  void performEditFlag(int actionType, boolean newState) {
    try {
      editor.edit(actionType, newState);
      panel.repaintMolComponent(0);
      panel.updateControls();
    } catch (SecurityException e) {
      panel.firewallError(e, null);
    }
  }  
  
  void cleanMolecule(int dim) {
    try {
      // The clean works on the main molecule of a cloned document, and the result is loaded back
      // with edit 4 as in loadMolecule.
      Molecule m = ((Molecule) (editor.getDocument().cloneDocument()).getMainMoleculeGraph());
    
      String opts = panel.getCleanOpts(dim);
      MDialogProgressMonitor renderInProgressDialog = new MDialogProgressMonitor(panel, "Cleaning...");
      MolEditor editor = getEditor();
      // a 2D clean of the whole document resets the view rotation
      if (dim == 2 && (editor.isAllSelected() || !editor.hasSelection())) {
        CTransform3D t = new CTransform3D();
        t.setIdentity();
        editor.getPainter().setRTransform(t);
      }

      // The progress dialog is given to the clean so progress is shown during it.
      m.clean(dim, opts, renderInProgressDialog);
      
      editor.edit(4, m);
      panel.updateControls();
    } catch (SecurityException e) {
      panel.firewallError(e, null);
    } catch (Throwable e) {
      // Any other failure is reported with the dimension in the message, for example "Error in
      // module Clean2D".
      panel.error("Error in module Clean" + dim + "D", e);
    }
  }
  
  void queueSaveImage(String format, String title) {
    // The format and title are queued as a pair; the order of format then title must match the
    // order in which actionPerformed removes them.
    synchronized (imageArgs) {
      imageArgs.addElement(format);
      imageArgs.addElement(title);
    }
        
    // A one-shot 20 ms Swing timer defers the save to the event dispatch thread, where
    // actionPerformed handles it through the Timer branch.
    Timer timer = new Timer(20, this);
    timerArgs = new Object[]{"saveImage"};
    timer.setRepeats(false);
    timer.start();
  }  
  
   public Object callback(String funcName, Object info)
  {
    // "canbeDnDdrag" returns TRUE only when the editor allows a drag and no popup is open; any
    // other case returns null.
    if(funcName.equals("canbeDnDdrag")) {
      if (editor.maybeDnDDrag() && !isPopupShowing()) {
        return new Boolean(true);
      }
    } else if (funcName.equals("fireMolPropertyChange")) {
      // info must be a two-element array holding the old molecule at index 0 and the new one at
      // index 1.
      Molecule[] mq = (Molecule[])info;
      PropertyChangeSupport changeListeners = panel.changeListeners;
      if (changeListeners != null) {
        changeListeners.firePropertyChange("mol", mq[0], mq[1]);
      }
    } else if (funcName.equals("internalError")) {
      panel.error("Internal error.", (Throwable) info);
    }
    return null;
  }
  
  private void writeObject(ObjectOutputStream out) throws java.lang.ClassNotFoundException, IOException
  {
    // Runs under the panel lock, or a fresh lock object when there is no panel. The popup is
    // dropped and the canvas stops listening to the panel during default serialization, then
    // listens again afterwards.
    MolPanel mp = panel;
    synchronized (mp != null ? mp.getMolPanelLock() : new Object()) {
      if (this.panel != null) {
        popupMenu = null;
        this.panel.removePropertyChangeListener(this);
      }
 
      out.defaultWriteObject();
      
      if (this.panel != null) {
        this.panel.addPropertyChangeListener(this);
      }
        
      // Rebuilds the recent menu after serialization, which also replaces this canvas's entry in
      // the shared list.
      buildRecentMenu();
    }
  }

  static Class classForName(String className) {
    try {
       // Turns a missing class into NoClassDefFoundError so that the static initializer needs no
       // checked-exception handling.
       return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }  

}
