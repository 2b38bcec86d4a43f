/*
 * Runs an AWT molecule sketcher: a canvas with its own scrollbars, a toolbar of atom, charge,
 * bond, erase, select, clipboard, undo, redo, zoom and help buttons, and rows of template buttons
 * grouped into panels that a chooser row switches between. Each tool button carries a SketchMode;
 * clicks and key presses reach canvas.applyMode through mouseUp, keyUp or pressButton, while
 * releaseAll keeps a single tool pressed. Template groups, extra templates, abbreviation groups
 * and molecules arrive asynchronously from startLoader, and callback("MolLoaderFinished") routes
 * each result by its loader id to populateTemplatePanel, the abbreviation-group list or molLoaded.
 * startPanel relies on the layout that applyParameters builds through buildLayout, and setWinmode
 * moves the panel between the applet, a separate SketchFrame and an overview button showing the
 * current molecule. Most public methods synchronize on the panel itself, while abbreviation-group
 * hand-offs use a separate lock object.
 */
package beldetia.marvin.sketch.awt;

import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.common.awt.MolPanel;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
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
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class SketchPanel extends MolPanel {
   /**
    * Read from the undetachByX parameter; when false, toggleDetachedWindow calls only
    * setWinmode(false) instead of the full applyWinmode path.
    */
   private boolean undetachEnabled = true;
   private SketchFrame sketchFrame = null;
   /**
    * Overview button that takes the panel's place in the applet while the sketcher sits in its own
    * frame; created by updateHostContainer and drawn with mPainter by updateOverview.
    */
   private MolButton mButton = null;
   /**
    * Painter for the overview button and for autoScale bounds; created on demand by createPainter,
    * so callers other than updateOverview check it for null.
    */
   private MolPainter mPainter = null;
   private Panel alternatePanel;
   private Panel primaryPanel;
   /**
    * Flat list of pairs for the normal layout: each component at an even index is followed by its
    * GridBagConstraints at the next index, and rebuildButtonLayout and the removal loops step
    * through it by two.
    */
   private Vector primaryComponents = new Vector();
   /**
    * Same pair layout as primaryComponents, holding the positions used while the rearrange button
    * is pressed; only the element, bond, erase, reaction and toolbar buttons are listed here.
    */
   private Vector alternateComponents = new Vector();
   /**
    * Buttons whose pressed state releaseAll and pressButton manage; template buttons are added by
    * populateTemplatePanel and removed again when their panel is refilled, and the More button is
    * never added.
    */
   private Vector sketchButtons = new Vector();
   private Panel sideButtonsPanel;
   /**
    * One row per template group: column 0 label, 1 source path, 2 chooser button, 3 a Boolean set
    * when the group has endrow breaks and is shown in its own window, 4 that window. startPanel
    * reads at most tmpls0 to tmpls99, so row 100 never gets a button, which ends the chooser loop
    * in mouseUp.
    */
   private Object[][] templateSlots = new Object[101][5];
   /**
    * Index 0 holds the chooser row of group buttons; index n + 1 holds the buttons of group n.
    */
   private Panel[] templatePanels;
   /**
    * Buttons from the xtmpls extra templates; selectTemplatePanel puts them left of the current
    * group whenever they exist.
    */
   private Panel fixedPanel;
   private Molecule[] cachedMolecules = null;
   /**
    * Source for the xtmpls parameter, loaded with id 65792.
    */
   private String extraTemplatesUrl = null;
   private Molecule[] abbrevGroupMolecules = null;
   /**
    * Defaults to the bundled abbreviation-group file in startPanel, may be replaced by the
    * abbrevgroups parameter, and is loaded with id 65793.
    */
   private String abbrevGroupsUrl = null;
   private MolButton templateGroupButton;
   /**
    * A group index into templateSlots, not a templatePanels index, which is one higher.
    */
   private int selectedTemplateIndex;
   private Panel templatePanelHolder;
   private MolButton detachButton;
   private MolButton rearrangeButton;
   private MolButton viewOnlyButton;
   private MolButton moreWindowButton;
   private BondButton bondButton;
   private ReactionButton reactionButton;
   private MolButton selectButton;
   private MolButton eraseButton = null;
   private MolButton copyButton = null;
   /**
    * copyButton shows copyGlyphs while there is a selection and pasteGlyphs otherwise; see
    * setEditItemsEnabled.
    */
   private String[] copyGlyphs = null;
   private String[] pasteGlyphs = null;
   private Panel zoomPanel;
   private MolButton zoomInButton;
   private MolButton zoomOutButton;
   private MolButton autoscaleButton;
   private MolButton undoButton;
   private MolButton redoButton;
   private MolButton helpButton;
   private boolean moreEnabled = true;
   private SketchCanvas canvas;
   /**
    * Guards handing abbrevGroupMolecules to the More window and the keyboard input, apart from the
    * monitor of the panel itself.
    */
   private Object lock = new Object();
   private KeyboardInput keyboardInput;
   /**
    * Loaded on first show by setMoreVisible and always addressed through CallbackIface messages
    * such as setMol and releaseAll.
    */
   private Frame moreWindow;
   private boolean moreVisible = false;
   private Scrollbar horizontalScrollbar;
   private Scrollbar verticalScrollbar;
   /**
    * False makes the next updateScrollbars centre on the molecule and set it to true; while true,
    * scrollbar values are kept and ranges only widen to contain them.
    */
   private boolean scrollCentered;
   private Font buttonFont;
   private Font helpFont;
   private Font smallFont2;
   private Font tinyFont;
   private Font plainFont;
   /**
    * Set to 26.4 by applyParameters unless scale or mag is given, then changed by zoom buttons and
    * autoScale.
    */
   private double scaleFactor;
   /**
    * Zero or more when the panel belongs to a parent container, which setWinmode sends the
    * molecule back to with this index; -1 for a standalone panel.
    */
   private int mvIndex;
   /**
    * Null for a standalone panel; addViewSubmenus adds viewer items only then, and setWinmode
    * casts it to CallbackIface when mvIndex is set.
    */
   private Container parentContainer;
   /**
    * Dialogs loaded on demand; an existing one is unregistered or closed before a new one replaces
    * it.
    */
   private CallbackIface rlogicDialog = null;
   private CallbackIface sgroupDialog = null;
   /**
    * Set by destroy; afterwards loader callbacks return early and molLoaded does nothing.
    */
   private boolean destroyed = false;
   /**
    * Name from the molLoaderFinishedEvent parameter, run through runScripter on a new thread after
    * each molecule load.
    */
   private String loaderFinishedEvent = null;
   /**
    * Cache filled on first use by isBondOrPolyline.
    */
   static Class mPolylineClass;

   public String getAppletInfo() {
      return "MarvinSketch/AWT ".concat("4.0.5").concat(", (C) 1998-2006 Example Labs Inc.");
   }

   public String getProgName() {
      return "MarvinSketch/AWT";
   }

   /**
    * A standalone panel: no parent, panel type 2 and mvIndex -1.
    */
   public SketchPanel() {
      this((MolPanel)null, 2, -1);
   }

   public SketchPanel(MolPanel parent, int panelType, int mvIndex) {
      super(parent, panelType);
      // Style 1 is Font.BOLD and 0 Font.PLAIN.
      this.buttonFont = new Font("Helvetica", 1, 12);
      this.helpFont = new Font("Helvetica", 1, 18);
      this.smallFont2 = new Font("Helvetica", 1, 10);
      this.tinyFont = new Font("Helvetica", 1, 8);
      this.plainFont = new Font("Helvetica", 0, 10);
      this.parentContainer = parent;
      this.mvIndex = mvIndex;
      this.canvas = new SketchCanvas(this);
      // The plugger is installed on the editor before KeyboardInput is built from that editor.
      this.installPlugger(new MObjectPlugger());
      this.keyboardInput = new KeyboardInput(this.getEditor());
      // -57 is the complement of 56, so option bits 8, 16 and 32 are cleared; the "| 0" leaves the
      // result unchanged.
      this.painterCommon.setOptions(this.painterCommon.getOptions() & -57 | 0);
      this.painterCommon.setSketching(true);
   }

   public void startPanel() {
      synchronized(this) {
         // Default groups come from one colon-separated string of label and path pairs; each loop
         // pass fills one slot, giving four slots here.
         int maxindex = 0;
         StringTokenizer st = new StringTokenizer("Generic:beldetia/marvin/templates/generic.t:Rings:beldetia/marvin/templates/rings.t:Amino Acids:beldetia/marvin/templates/aminoacids.t:Polycyclics:beldetia/marvin/templates/polycyclics.t", ":");

         while(st.hasMoreTokens()) {
            this.templateSlots[maxindex][0] = st.nextToken();
            this.templateSlots[maxindex][1] = st.nextToken();
            ++maxindex;
         }

         this.abbrevGroupsUrl = "beldetia/marvin/templates/default.abbrevgroup";
         // Highest N of a tmplsN parameter found so far, or -1 when none has been seen.
         int grandma = -1;

         // Gaps before the first tmplsN parameter are skipped, and the scan stops at the first
         // missing one after that. Example: tmpls1 and tmpls2 present, tmpls3 missing gives
         // grandma 2 and three groups, with slot 0 still holding the default first group.
         for(int child = 0; child < 100; ++child) {
            String param = this.getParameter("tmpls".concat(String.valueOf(child)));
            if (param == null) {
               if (grandma >= 0) {
                  break;
               }
            } else {
               // Each tmplsN value is tokenized with the panel's own tokenizer into a label and a
               // source.
               this.setTokenText(param);
               this.templateSlots[child][0] = this.nextToken();
               this.templateSlots[child][1] = this.nextToken();
               grandma = child;
            }
         }

         String extraUrl;
         if ((extraUrl = this.getParameter("xtmpls")) != null) {
            this.extraTemplatesUrl = extraUrl;
         }

         String aaUrl;
         if ((aaUrl = this.getParameter("abbrevgroups")) != null) {
            this.abbrevGroupsUrl = aaUrl;
         }

         // Any tmplsN parameter replaces the default count, so defaults past the last parameter
         // are ignored.
         if (grandma >= 0) {
            maxindex = grandma + 1;
         }

         if (maxindex > 0) {
            // One more panel than groups, for the chooser row at index 0.
            this.templatePanels = new Panel[maxindex + 1];
            this.templatePanels[0] = new Panel();
            // Panel index 0 shows the chooser row; this needs templatePanelHolder, which
            // buildLayout creates.
            this.selectTemplatePanel(0);
            GridBagLayout gb = new GridBagLayout();
            this.templatePanels[0].setLayout(gb);
            GridBagConstraints gc = new GridBagConstraints();
            gc.weightx = 1.0D;
            gc.weighty = 1.0D;
            gc.fill = 1;
            gc.gridx = 0;
            gc.gridy = 0;

            // One chooser button per group in a single row, each with an empty panel that is
            // filled when the group is first loaded.
            for(int i = 0; i < maxindex; ++i) {
               String lbl = (String)this.templateSlots[i][0];
               MolButton b = new MolButton(lbl, 1);
               b.setFont(this.tinyFont);
               this.templateSlots[i][2] = b;
               this.templatePanels[0].add(b);
               gb.setConstraints(b, gc);
               ++gc.gridx;
               this.templatePanels[i + 1] = new Panel();
               if (i == 0) {
                  // Only the first group is loaded now, with id 65536 for slot 0; the others load
                  // on their first click in mouseUp.
                  this.startLoader((String)this.templateSlots[0][1], (String)null, 65536L, false);
                  b.setPressed(true);
               }
            }

            if (this.extraTemplatesUrl != null) {
               // Id 65792 makes populateTemplatePanel fill fixedPanel instead of a group panel.
               this.startLoader(this.extraTemplatesUrl, (String)null, 65792L, false);
            }

            if (this.abbrevGroupsUrl != null) {
               // Id 65793 makes callback store the result as abbreviation groups.
               this.startLoader(this.abbrevGroupsUrl, (String)null, 65793L, false);
            }
         }
      }

      String eventName;
      if ((eventName = this.getParameter("molLoaderFinishedEvent")) != null) {
         this.loaderFinishedEvent = eventName;
      }

      String mol;
      if ((mol = this.getParameter("mol")) != null) {
         // Loader id 0 ends in molLoaded, which calls setMol.
         this.startLoader(mol, (String)null, 0L, false);
      }

   }

   /**
    * The canvas is read before super.startstop runs. Stopping clears the popup menus; starting
    * rebuilds them, except on JAVA10AWT, and any failure during the rebuild is ignored.
    */
   public void startstop(boolean stop) {
      SketchCanvas tmpCanvas = this.canvas;
      super.startstop(stop);
      if (tmpCanvas != null) {
         if (stop) {
            tmpCanvas.clearPopupMenus();
         } else if (!JAVA10AWT) {
            try {
               tmpCanvas.rebuildPopupMenus();
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Thickness of a scrollbar: the horizontal bar's preferred height, else the vertical bar's
    * preferred width, else 0 before the bars exist.
    */
   public int getScrollbarExt() {
      if (this.horizontalScrollbar != null) {
         return this.horizontalScrollbar.preferredSize().height;
      } else {
         return this.verticalScrollbar != null ? this.verticalScrollbar.preferredSize().width : 0;
      }
   }

   public void setScrollbars() {
      this.setScrollbars(false);
   }

   /**
    * Does nothing until buildLayout has created both bars; otherwise reuses their current values.
    */
   public synchronized void setScrollbars(boolean centerMol) {
      if (this.horizontalScrollbar != null && this.verticalScrollbar != null) {
         this.updateScrollbars(this.horizontalScrollbar.getValue(), this.verticalScrollbar.getValue(), centerMol);
      }

   }

   /**
    * Scrollbar ranges span the molecule bounds widened by half the canvas size on each side, so
    * the view corner can move until either edge of the molecule reaches the canvas centre. Local
    * names are reused below: after the bounds step hMin and vMax are the horizontal value limits,
    * hMax and skechPanelvExtent the vertical ones.
    */
   synchronized void updateScrollbars(int hValue, int vValue, boolean centerMol) {
      if (this.canvas != null) {
         Dimension csize = this.canvas.size();
         // A canvas that has no area yet leaves scrollbars and corner unchanged.
         if (csize.width > 0 && csize.height > 0) {
            double vPos = 1.0D;
            double hPos = vPos;
            int hMax;
            int vMax;
            // With centerMol, the current values become fractions of the old value range so the
            // same relative position can be restored in the new one; vPos holds the horizontal
            // fraction and hPos the vertical one.
            if (centerMol) {
               int hMin = this.horizontalScrollbar.getMinimum();
               int vMin = this.verticalScrollbar.getMinimum();
               hMax = this.horizontalScrollbar.getMaximum();
               vMax = this.verticalScrollbar.getMaximum();
               // Unless OLD_AWT_BUG, a scrollbar maximum includes the visible amount, which is
               // taken off here to get the range the value can reach.
               if (!OLD_AWT_BUG) {
                  hMax -= csize.width;
                  vMax -= csize.height;
               }

               // Example: minimum -100, maximum 500 and canvas width 400 give values from -100 to
               // 100, so a value of 0 becomes 0.5.
               vPos = (double)(hValue - hMin) / (double)(hMax - hMin);
               hPos = (double)(vValue - vMin) / (double)(vMax - vMin);
            }

            // Example: bounds x 100 and width 200 on a 400 wide canvas give a horizontal value
            // range from -100 (hMin) to 100 (vMax).
            Rectangle bounds = this.getEditor().calcMolBoundingRectangle();
            int hMin = bounds.x - csize.width / 2;
            hMax = bounds.y - csize.height / 2;
            vMax = hMin + bounds.width;
            int skechPanelvExtent = hMax + bounds.height;
            if (this.scrollCentered) {
               if (centerMol) {
                  // The stored fraction is mapped into the new range and rounded to nearest; 0.5
                  // in -100 to 100 gives 0.
                  hValue = (int)(vPos * (double)(vMax - hMin) + (double)hMin + 0.5D);
                  vValue = (int)(hPos * (double)(skechPanelvExtent - hMax) + (double)hMax + 0.5D);
               }

               // A value outside the new range widens the range instead of moving the view.
               if (hValue < hMin) {
                  hMin = hValue;
               } else if (hValue >= vMax) {
                  vMax = hValue + 1;
               }

               if (vValue < hMax) {
                  hMax = vValue;
               } else if (vValue >= skechPanelvExtent) {
                  skechPanelvExtent = vValue + 1;
               }
            } else {
               // First update after scrollCentered was cleared: values go to the middle of the
               // range, (100 + -100) / 2 = 0 in the example.
               hValue = (vMax + hMin) / 2;
               vValue = (skechPanelvExtent + hMax) / 2;
               this.scrollCentered = true;
            }

            // Adds the visible amount back onto the maximum, so the example ends as setValues(0,
            // 400, -100, 500).
            if (!OLD_AWT_BUG) {
               vMax += csize.width;
               skechPanelvExtent += csize.height;
            }

            this.horizontalScrollbar.setValues(hValue, csize.width, hMin, vMax);
            this.verticalScrollbar.setValues(vValue, csize.height, hMax, skechPanelvExtent);
            // The canvas corner always follows the final scrollbar values.
            this.canvas.setCorner(hValue, vValue);
         }
      }
   }

   /**
    * Setting scrollCentered keeps the shifted values instead of recentering; the new values may
    * widen the ranges.
    */
   void scrollBy(int hDiff, int vDiff) {
      int hValue = this.horizontalScrollbar.getValue();
      int vValue = this.verticalScrollbar.getValue();
      this.scrollCentered = true;
      this.updateScrollbars(hValue + hDiff, vValue + vDiff, false);
   }

   public synchronized boolean handleEvent(Event evt) {
      Object target = evt.target;
      if (this.canvas == null) {
         return false;
      } else {
         Point pt = this.canvas.getCorner();
         // AWT event ids: 501 is MOUSE_DOWN, 601 to 605 the scrollbar line, page and absolute
         // events.
         switch (evt.id) {
            // Undo, redo and help act on mouse down; mouseUp returns false for undo, redo and the
            // canvas after refreshing the overview.
            case 501:
               changeFocus(this);
               if (target == this.undoButton) {
                  this.canvas.undo();
                  this.updateOverview();
               } else if (target == this.redoButton) {
                  this.canvas.redo();
                  this.updateOverview();
               } else if (target == this.helpButton) {
                  this.showHelpPage(2);
               }

               return true;
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
               // evt.arg carries the new scrollbar value as an Integer; the corner is moved
               // directly without recomputing ranges.
               if (target == this.horizontalScrollbar) {
                  this.canvas.setCorner((Integer)evt.arg, pt.y);
               } else if (target == this.verticalScrollbar) {
                  this.canvas.setCorner(pt.x, (Integer)evt.arg);
               }

               return true;
            default:
               return super.handleEvent(evt);
         }
      }
   }

   private void installPlugger(MObjectPlugger plugger) {
      // The plugger's locale list is cleared before it is handed to the editor.
      plugger.setLocaleList(null);
      this.getEditor().setMObjectPlugger(plugger);
   }

   private MObjectPlugger getPlugger() {
      return this.getEditor().getMObjectPlugger();
   }

   void resetKeyboard() {
      this.keyboardInput.reset();
   }

   /**
    * Sends freshly loaded abbreviation groups to the More window, if open, and to the keyboard
    * input for completion.
    */
   private void refreshAbbrevGroups() {
      synchronized(this.lock) {
         this.initAbbrevGroupsInMore();
         this.keyboardInput.setSubscriptMolecules(this.abbrevGroupMolecules);
      }
   }

   public void initAbbrevGroupsInMore() {
      synchronized(this.lock) {
         // Read once into a local so the null check and the callback see the same array.
         Molecule[] copy = this.abbrevGroupMolecules;
         if (this.moreWindow != null && copy != null) {
            CallbackIface iface = (CallbackIface)this.moreWindow;
            iface.callback("initAbbrevGroups", copy);
         }

      }
   }

   String getKeyboardString() {
      return this.keyboardInput.getInputText();
   }

   String[] getKeyboardStrings() {
      return this.keyboardInput.getMatches();
   }

   /**
    * Control keys arrive as control characters: 1 and Ctrl-Home (1000) clear the selection, 3
    * copies, 12 copies as SMILES, 22 pastes, 24 cuts, 25 redoes and 26 undoes. Unmodified keys go
    * to the keyboard input, whose result may become a sketch mode or a template placement at the
    * pointer.
    */
   public synchronized boolean keyUp(Event evt, int key) {
      boolean result = false;
      MolEditor ed = this.getEditor();
      DPoint3 pos = ed.getPointerPos();
      if (evt.controlDown()) {
         boolean handled = true;
         switch (key) {
            case 1:
            case 1000:
               this.canvas.clearSelection();
               break;
            case 3:
               this.clipboardAction(1);
               break;
            case 12:
               this.clipboardAction(2);
               break;
            case 22:
               this.clipboardAction(0);
               break;
            case 24:
               this.clipboardAction(3);
               break;
            case 25:
               this.canvas.redo();
               break;
            case 26:
               this.canvas.undo();
               break;
            default:
               handled = false;
         }

         // Any control key, handled or not, resets typed input.
         this.keyboardInput.reset();
         return handled;
      } else if (evt.metaDown()) {
         // Meta with backspace (8) is also undo.
         if (key == 8) {
            this.canvas.undo();
            result = true;
         }

         this.keyboardInput.reset();
         return result;
      } else {
         SketchMode sm;
         switch (key) {
            case 10:
               // Enter only continues when a newline was inserted or a completion exists; it then
               // reaches applyCompletion below, because key 10 is excluded from typed characters.
               if (this.keyboardInput.insertNewline() || this.keyboardInput.hasCompletion()) {
                  break;
               }

               this.keyboardInput.reset();
               return true;
            // Escape applies any pending edit and falls back to the select tool.
            case 27:
               this.canvas.applyEditAndRepaint();
               this.keyboardInput.reset();
               sm = new SelectSM(this.getEditor());
               return this.pressButton(sm, false);
         }

         // AWT key codes: 1000 Home, 1001 End, 1004 to 1007 Up, Down, Left and Right; the shift
         // state is passed through.
         if (key == 1000) {
            this.keyboardInput.moveCursorHome(evt.shiftDown());
         } else if (key == 1001) {
            // End on text that cannot move further takes the offered completion instead.
            if (!this.keyboardInput.moveCursorEnd(evt.shiftDown())) {
               this.keyboardInput.applyCompletion();
            }
         } else if (key == 1006) {
            this.keyboardInput.moveCursorLeft(evt.shiftDown());
         } else if (key == 1007) {
            this.keyboardInput.moveCursorRight(evt.shiftDown());
         } else if (key == 1004) {
            this.keyboardInput.moveCursorUp(evt.shiftDown());
         } else if (key == 1005) {
            this.keyboardInput.moveCursorDown(evt.shiftDown());
         } else if (key == 1025) {
            // 1025 is Insert; controlDown() is always false here because control keys returned
            // earlier.
            if (this.keyboardInput.copySelection(evt.controlDown())) {
               this.canvas.repaint();
               return true;
            }
         } else if (key == 127) {
            if (this.keyboardInput.deleteChar(evt.shiftDown())) {
               this.canvas.repaint();
               return true;
            }

            // Delete that the input did not consume is passed on as a typed character 127.
            this.keyboardInput.onKeyTyped('\u007f', this);
         } else if (key != 10 && key != 9) {
            this.keyboardInput.onKeyTyped((char)key, this);
         } else {
            this.keyboardInput.applyCompletion();
         }

         sm = this.keyboardInput.getSketchMode();
         int repeat = this.keyboardInput.getRepeatCount();
         if (sm != null) {
            Molecule moleculeForMode = sm.toMolecule();
            // A mode whose molecule the editor does not allow is ignored, yet the key still counts
            // as handled.
            boolean allowed = moleculeForMode == null || ed.isAllowed(moleculeForMode);
            if (allowed) {
               sm.onPoint(pos);
               this.pressButton(sm, false);
            }

            return true;
         } else if (repeat > 0) {
            // A repeat count of n places the nth button of the current template group, the same
            // number populateTemplatePanel shows in brackets.
            this.placeTemplate(repeat - 1, pos.x, pos.y);
            return true;
         } else {
            this.canvas.repaint();
            return false;
         }
      }
   }

   /**
    * Sets the reaction button to the role most of the selected atoms lie in, or back to arrows
    * when that cannot be decided.
    */
   void updateReactionButton() {
      MolEditor ed = this.getEditor();
      Molecule mol = ed.getMol();
      RxnMolecule rxn = null;
      // The reaction may be the root of an R-group molecule or the molecule itself.
      if (mol instanceof RgMolecule) {
         Molecule root = ((RgMolecule)mol).getRoot();
         if (root instanceof RxnMolecule) {
            rxn = (RxnMolecule)root;
         }
      } else if (mol instanceof RxnMolecule) {
         rxn = (RxnMolecule)mol;
      }

      SelectionMolecule sel = ed.getSelectionMolecule();
      if (rxn != null && !sel.isEmpty()) {
         int reactantWeight = 0;
         int agentWeight = 0;
         int productWeight = 0;

         int i;
         int j;
         // Any selected atom outside the reaction, or with a bond outside the selection, means
         // arrows.
         for(i = sel.getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = sel.getAtom(i);
            if (!rxn.contains(atom)) {
               this.reactionButton.showArrows();
               return;
            }

            for(j = atom.getEdgeCount() - 1; j >= 0; --j) {
               if (!sel.contains(atom.getEdge(j))) {
                  this.reactionButton.showArrows();
                  return;
               }
            }

            // Each selected atom votes by the region its coordinates fall in: 0 reactant, 1 agent,
            // 2 product.
            switch (rxn.determineType(atom.getX(), atom.getY(), atom.getZ())) {
               case 0:
                  ++reactantWeight;
                  break;
               case 1:
                  ++agentWeight;
                  break;
               case 2:
                  ++productWeight;
            }
         }

         int maxWeight = Math.max(productWeight, Math.max(reactantWeight, agentWeight));
         // Ties favour reactant, then agent; two reactant and two product atoms give role 0.
         i = maxWeight == reactantWeight ? 0 : (maxWeight == agentWeight ? 1 : 2);
         this.reactionButton.setRole(i);
      } else {
         this.reactionButton.showArrows();
      }

   }

   /**
    * Flips the edit commands between selection and no-selection states: menu items are enabled,
    * the erase button reads Cut or Erase, and the copy button reads Copy or Paste with matching
    * glyphs.
    */
   void setEditItemsEnabled(boolean enable) {
      String s;
      if (this.sketchFrame != null) {
         setMenuItemEnabled(this.sketchFrame.cutItem, enable);
         setMenuItemEnabled(this.sketchFrame.copyItem, enable);
         setMenuItemEnabled(this.sketchFrame.copySmilesItem, enable);
      }

      // cutItem stands for all three canvas menu items, which are built together.
      if (this.canvas.cutItem != null) {
         setMenuItemEnabled(this.canvas.copyItem, enable);
         setMenuItemEnabled(this.canvas.copySmilesItem, enable);
         setMenuItemEnabled(this.canvas.cutItem, enable);
      }

      if (this.eraseButton != null) {
         s = enable ? "  Cut  " : " Erase ";
         // Mode 2 without a selection and 0 with one; the same text goes to both toggle states.
         this.eraseButton.setMode(!enable ? 2 : 0);
         this.eraseButton.setText(0, s);
         this.eraseButton.setText(1, s);
      }

      if (this.copyButton != null) {
         s = enable ? " Copy  " : " Paste ";
         this.copyButton.setText(0, s);
         this.copyButton.setText(1, s);
         this.copyButton.setColor(this.getBackground());
         String[] glyphs = enable ? this.copyGlyphs : this.pasteGlyphs;
         this.copyButton.setEncodedImages(glyphs);
      }

      if (this.reactionButton != null) {
         this.updateReactionButton();
      }

      // Relayout only once the toolbar built by buildToolbar and buildMainButtons exists.
      if (this.eraseButton != null && this.copyButton != null && this.reactionButton != null) {
         this.validate();
      }

   }

   Menu getEditMenu() {
      return this.sketchFrame != null ? this.sketchFrame.groupsMenu : null;
   }

   public SketchCanvas getCanvas() {
      return this.canvas;
   }

   BondButton getBondButton() {
      return this.bondButton;
   }

   public MolEditor getEditor() {
      return this.canvas.getEditor();
   }

   public MolButton getMButton() {
      return this.mButton;
   }

   public double getScale() {
      // Painter scale of the sketch canvas, changed by setScale, zoom buttons and autoScale.
      return this.scaleFactor;
   }

   public void setScale(double s) {
      SketchCanvas seScroller = this.canvas;
      this.scaleFactor = s;
      // Only the field and the canvas painter change; scrollbars are not recomputed here.
      seScroller.setPainterScale(s);
   }

   public synchronized void setAutoScale(boolean on) {
      super.setAutoScale(on);
      if (on) {
         // Turning autoscale on fits the molecule right away; turning it off keeps the current
         // scale.
         this.autoScale();
      }

   }

   public synchronized void setAtomsize(double v) {
      super.setAtomsize(v);
      // Atom size and the shared bond width go to the canvas together, then ranges are recomputed.
      this.canvas.setAtomAndBondSize(v, this.painterCommon.getBondWidth());
      this.setScrollbars();
   }

   public synchronized void setAtomFont(Font f) {
      super.setAtomFont(f);
      if (this.mPainter != null) {
         // The overview painter gets the font only if it has been created; the editor painter
         // always does.
         this.mPainter.getCommon().setFonts(f);
         this.mPainter.resetFonts();
      }

      this.getEditor().getPainter().resetFonts();
   }

   public void setAtomSetColor(int index, Color c) {
      MDocument doc = this.canvas.getMolecule().getDocument();
      if (doc != null) {
         // A null colour is stored in the document as -1.
         doc.setAtomSetRGB(index, c != null ? c.getRGB() : -1);
      }

      super.setAtomSetColor(index, c);
   }

   public void setBondSetColor(int index, Color c) {
      MDocument doc = this.canvas.getMolecule().getDocument();
      if (doc != null) {
         doc.setBondSetRGB(index, c != null ? c.getRGB() : -1);
      }

      super.setBondSetColor(index, c);
   }

   /**
    * Installs a molecule as the whole sketch, recentering scrollbars and updating controls,
    * overview and, with autoscale on, the scale.
    */
   public void setMol(Molecule m, boolean refreshOverview) {
      if (m != null) {
         MDocument oldDoc = m.getDocument();
         // A molecule with a document is replaced by cloneMainMolecule() of that document,
         // otherwise by cloneMolecule().
         m = oldDoc != null ? oldDoc.cloneMainMolecule() : m.cloneMolecule();
      }

      this.validate();
      synchronized(this) {
         // Cleared so the next scrollbar update centres on the new molecule.
         this.scrollCentered = false;
         this.canvas.setMolecule(m, false);
         this.updateControls();
      }

      this.updateOverview();
      if (this.getAutoScale()) {
         this.autoScale();
      }

   }

   public synchronized void setMol(String source, String mime) {
      // Text source goes to the loader with id 0; null or blank source clears the sketch through
      // molLoaded(null, 0), which calls setMol(null).
      if (source != null && source.trim().length() != 0) {
         this.startLoader(source, mime, 0L, false);
      } else {
         this.molLoaded((Molecule[])null, 0L);
      }

   }

   /**
    * Applies a mode built from a molecule; centerMol moves it to the origin, resetBondLength
    * rescales it, and changeSelection releases tool buttons when the mode is not a plain atom or
    * bond.
    */
   public synchronized void setSketchMode(SketchMode sk, boolean centerMol, boolean resetBondLength, boolean skipCallback, boolean changeSelection) {
      SketchMode esk = sk;
      Molecule m = sk.toMolecule();
      MDocument doc = null;
      if (m != null) {
         doc = m.getDocument();
         // Identity transform built up from the optional translation and scale, then applied to
         // the document or the molecule.
         CTransform3D xform = new CTransform3D();
         xform.setIdentity();
         DPoint3 c;
         if (centerMol) {
            c = doc != null ? doc.calcCenter() : m.calcCenter();
            m.setLocation(c);
            // The centre comes from the document when there is one, so its other objects move
            // along.
            xform.setTranslation(-c.x, -c.y, -c.z);
         }

         if (resetBondLength) {
            // Scales so that bondlength() becomes 1.54: a value of 0.77 gives a factor of 2.
            // Values up to 5.0E-5 leave the size unchanged.
            double r = m.bondlength();
            if (r > 5.0E-5D) {
               xform.setScale(1.54D / r);
            }
         }

         if (doc != null) {
            doc.transform(xform);
         } else {
            m.transform(xform);
         }

         // A single non-query atom alone in its document becomes a plain atom mode.
         if (m.isAtom() && !m.getAtom(0).isQuery() && (doc == null || doc.getObjectCount() == 1)) {
            esk = new AtomSM(this.getEditor(), m.getAtom(0));
         }
      }

      // Plain atoms and single bonds go through pressButton so a matching toolbar button lights
      // up; everything else is applied directly.
      if (m != null && (m.isBond() || m.isAtom() && !m.getAtom(0).isQuery() && !m.isSgroup()) && (doc == null || doc.getObjectCount() == 1)) {
         this.pressButton(esk, skipCallback);
      } else {
         this.canvas.applyMode(esk, true);
         if (changeSelection) {
            // Only the select button survives the release, and only for a select mode.
            this.releaseAll(esk instanceof SelectSM ? this.selectButton : null);
            if (!skipCallback && this.moreWindow != null) {
               CallbackIface iface = (CallbackIface)this.moreWindow;
               iface.callback("releaseAll", (Object)null);
            }
         }
      }

   }

   /**
    * With changeMode the editor reapplies its current sketch mode; option bits 8, 16 and 32 are
    * always cleared.
    */
   void applyEditMode(boolean changeMode) {
      if (changeMode) {
         MolEditor ed = this.getEditor();
         ed.setSketchMode(ed.getSketchMode(), false);
      }

      this.setDispopts(this.getDispopts() & -57);
   }

   public void setChiralitySupport(int chiralitySupported) {
      // The setting goes to the panel, the editor and, once created, the overview painter.
      super.setChiralitySupport(chiralitySupported);
      this.getEditor().setChiralitySupport(chiralitySupported);
      MolPainter p = this.mPainter;
      if (p != null) {
         p.getCommon().setChiralitySupport(chiralitySupported);
      }

   }

   /**
    * Disables each tool button whose molecule the editor's allowed symbols reject; buttons without
    * a molecule are left alone.
    */
   public synchronized void enableSyms() {
      MolEditor ed = this.getEditor();

      for(int i = this.sketchButtons.size() - 1; i >= 0; --i) {
         Object o = this.sketchButtons.elementAt(i);
         if (o instanceof MolButton) {
            MolButton b = (MolButton)o;
            Molecule m = b.getMolecule();
            if (m != null) {
               b.setEnabled(ed.isAllowed(m));
            }
         }
      }

   }

   /**
    * Places button id of the current group at (x, y); ids beyond the group's count do nothing.
    */
   private synchronized void placeTemplate(int id, double x, double y) {
      if (this.templatePanels != null) {
         // selectedTemplateIndex is a group index, so its panel is one slot higher.
         Container c = this.templatePanels[this.selectedTemplateIndex + 1];
         if (id < c.countComponents()) {
            MolButton b = (MolButton)c.getComponent(id);
            if (this.moreWindow != null) {
               CallbackIface iface = (CallbackIface)this.moreWindow;
               iface.callback("releaseAll", (Object)null);
            }

            this.releaseAll(b);
            b.setPressed(true);
            // The button's molecule is cloned, so the button keeps its own copy, then centred on
            // (x, y).
            Molecule m = (Molecule)b.getMolecule().clone();
            m.setLocation(m.calcCenter());
            DPoint3 location = new DPoint3(x, y, 0.0D);
            m.moveTo(location);
            MolEditor ed = this.getEditor();
            SketchMode tsk = ed.createSM(m, false, this);
            this.canvas.applyMode(tsk, false);
         }
      }

   }

   /**
    * Applies a mode and presses the toolbar button that matches it; returns false when the editor
    * forbids the molecule or no button matches, in which case every button is released.
    */
   public synchronized boolean pressButton(SketchMode sk, boolean skipCallback) {
      Molecule m = sk != null ? sk.toMolecule() : null;
      if (m != null && !this.getEditor().isAllowed(m)) {
         return false;
      } else {
         // Read before applyMode, which may change the selection.
         boolean hasSelection = this.getEditor().hasSelection();
         int atno = 0;
         int charge = 0;
         if (m != null && m.isAtom()) {
            MolAtom a = m.getAtom(0);
            atno = a.getAtno();
            charge = a.getCharge();
         }

         // The More window is told first, unless the call came from it.
         if (!skipCallback && this.moreWindow != null) {
            CallbackIface iface = (CallbackIface)this.moreWindow;
            iface.callback("setMol", m);
         }

         // endHourglass runs in finally so a failing applyMode still restores the cursor.
         this.beginHourglass();

         try {
            this.canvas.applyMode(sk, true);
         } finally {
            this.endHourglass();
         }

         for(int i = 0; i < this.sketchButtons.size(); ++i) {
            SketchButton b = (SketchButton)this.sketchButtons.elementAt(i);
            SketchMode osk = b.getMode();
            MoleculeGraph pb = b.getMolecule();
            if (osk.sameTarget(sk)) {
               // Pressing select again while select is active and atoms are selected re-enters
               // select mode with button release instead of just pressing it.
               if (sk.isSelecting() && this.selectButton.isPressed() && hasSelection) {
                  this.setSketchMode(new SelectSM(this.getEditor()), false, false, false, true);
               } else {
                  this.releaseAll(b);
                  b.setPressed(true);
               }

               return true;
            }

            if (pb != null && m != null) {
               int ob_atno = -1;
               int ob_charge = 0;
               if (pb.isAtom()) {
                  MolAtom a = pb.getAtom(0);
                  ob_atno = a.getAtno();
                  ob_charge = a.getCharge();
               }

               // Atom buttons match on element and charge; bond buttons match when both first
               // bonds have equal flags. A bond mode keeps atno 0 and a bond button keeps -1, so
               // they never match as atoms.
               if (atno == ob_atno && charge == ob_charge || m.isBond() && pb.isBond() && m.getBond(0).getFlags() == pb.getBond(0).getFlags()) {
                  this.releaseAll(b);
                  b.setPressed(true);
                  return true;
               }
            }
         }

         this.releaseAll((MolButton)null);
         return false;
      }
   }

   /**
    * Unpresses every tool button except the given one; null releases all. The select button is
    * also unpressed unless it is the exception.
    */
   public synchronized void releaseAll(MolButton except) {
      for(int i = 0; i < this.sketchButtons.size(); ++i) {
         MolButton b = (MolButton)this.sketchButtons.elementAt(i);
         if (b != except) {
            b.setPressed(false);
         }
      }

      if (except != this.selectButton && this.selectButton != null) {
         this.selectButton.setPressed(false);
      }

   }

   synchronized void updateOverview() {
      // Needs the overview button, which updateHostContainer creates together with mPainter.
      if (this.canvas != null && this.mButton != null) {
         Molecule m = this.canvas.getMolecule();
         this.mPainter.setBoundsFor(m, false);
         // The overview is sized to fit the applet's content area.
         Dimension preferredSize = MolButton.getContentSize(this.applet.size());
         this.mPainter.setScreen(preferredSize);
         this.mPainter.setScale(this.mPainter.maxScale(preferredSize));
         // 0.2617993877991494 equals pi/12 radians, which is 15 degrees.
         this.mButton.setRotationStep(0.2617993877991494D);
         this.mButton.setMolecule(m);
         this.mButton.setPainter(this.mPainter);
         this.mButton.repaint();
      }

   }

   public boolean isMoreVisible() {
      return this.moreVisible;
   }

   /**
    * Shows or hides the More window; does nothing if the state already matches.
    */
   public synchronized void setMoreVisible(boolean is) {
      if (this.moreVisible != is) {
         this.moreVisible = is;
         // The window is loaded and initialised on first show only, then given the current piece
         // as its molecule.
         if (this.moreWindow == null && is) {
            this.beginHourglass();

            try {
               this.moreWindow = (Frame)MarvinModule.load("sketch.awt.PeriodicFrame", this);
               CallbackIface iface = (CallbackIface)this.moreWindow;
               iface.callback("init", new Object[]{this, this.viewOnlyButton});
               iface.callback("setMol", this.getEditor().getPiece());
            } catch (SecurityException e) {
               this.firewallError(e, null);
               this.moreVisible = false;
               this.moreWindowButton.setPressed(false);
               return;
            } finally {
               this.endHourglass();
            }
         }

         // Focus goes to the window being shown, or back to the panel when it hides.
         if (is) {
            this.showWindow(this.moreWindow);
            this.moreWindow.pack();
            changeFocus(this.moreWindow);
         } else {
            this.hideWindow(this.moreWindow);
            changeFocus(this);
         }

         this.moreWindowButton.setPressed(is);
      }
   }

   /**
    * Handles tool and control buttons on release: selection-dependent clipboard buttons first,
    * then layout buttons, zoom, template groups and finally sketch buttons.
    */
   public synchronized boolean mouseUp(Event evt, int x, int y) {
      Object target = evt.target;
      if (target == null) {
         return false;
      } else {
         MolEditor ed = this.getEditor();
         // With a selection, the reaction button in kind 1 assigns its chosen role and the erase
         // and copy buttons cut or copy; without one, the copy button pastes.
         if (ed.hasSelection()) {
            if (target == this.reactionButton) {
               if (this.reactionButton.getKind() == 1) {
                  ed.edit(15, this.reactionButton.getSelectedIndex());
                  this.canvas.applyEditAndRepaint();
                  this.updateOverview();
                  return true;
               }
            } else if (target == this.eraseButton || target == this.copyButton) {
               this.clipboardAction(target == this.copyButton ? 1 : 3);
               return true;
            }
         } else if (target == this.copyButton) {
            this.clipboardAction(0);
            return true;
         }

         // Undo, redo and the canvas only refresh the overview and return false; handleEvent
         // already acted on mouse down.
         if (target != this.undoButton && target != this.redoButton && target != this.canvas) {
            if (!(target instanceof MolButton)) {
               return false;
            } else {
               MolButton button = (MolButton)target;
               MolButton button2;
               // The detach button's new pressed state decides between frame and applet.
               if (button == this.detachButton) {
                  this.applyWinmode(button.isPressed());
                  button.mouseExit((Event)null, 0, 0);
               } else if (button == this.viewOnlyButton || button == this.rearrangeButton) {
                  // Both lists are walked so each listed component is removed from its panel
                  // before rebuildButtonLayout adds them for the new arrangement.
                  for(int i = 0; i < this.primaryComponents.size(); i += 2) {
                     this.primaryPanel.remove((Component)this.primaryComponents.elementAt(i));
                  }

                  for(int i = 0; i < this.alternateComponents.size(); i += 2) {
                     this.alternatePanel.remove((Component)this.alternateComponents.elementAt(i));
                  }

                  this.primaryPanel.removeAll();
                  this.sideButtonsPanel.removeAll();
                  this.rebuildButtonLayout();
                  this.validate();
                  this.setScrollbars();
                  button.mouseExit((Event)null, 0, 0);
               } else {
                  if (button == this.moreWindowButton) {
                     this.setMoreVisible(!this.moreVisible);
                     return true;
                  }

                  double zoomChange;
                  // The zoom factors are reciprocals, so zooming in once and out once restores the
                  // scale; setScrollbars(true) keeps the same relative scroll position.
                  if (button == this.zoomInButton || button == this.zoomOutButton) {
                     if (button == this.zoomInButton) {
                        zoomChange = 1.148698354997035D;
                     } else {
                        zoomChange = 0.8705505632961241D;
                     }

                     this.scaleFactor *= zoomChange;
                     this.canvas.setPainterScale(this.scaleFactor);
                     this.setScrollbars(true);
                  } else if (button == this.autoscaleButton) {
                     this.autoScale();
                  } else if (button == this.templateGroupButton) {
                     // Pressed shows the chooser row (panel 0); released returns to the selected
                     // group's panel.
                     this.selectTemplatePanel(button.isPressed() ? 0 : this.selectedTemplateIndex + 1);
                     button.mouseExit((Event)null, 0, 0);
                     return true;
                  }
               }

               // Template group buttons: the loop ends at the first row without a button.
               for(int i = 0; (button2 = (MolButton)this.templateSlots[i][2]) != null; ++i) {
                  if (button == button2) {
                     if (button.isPressed()) {
                        // A group panel still empty is loaded with id 65536 + i; its callback
                        // fills and selects it.
                        if (this.templatePanels[i + 1].countComponents() == 0) {
                           this.startLoader((String)this.templateSlots[i][1], (String)null, 65536L + i, false);
                        } else {
                           this.selectTemplatePanel(i + 1);
                        }

                        this.templateGroupButton.setPressed(false);
                        button.mouseExit((Event)null, 0, 0);
                     } else if (this.templateSlots[i][3] == null) {
                        this.templateGroupButton.setPressed(false);
                        this.selectTemplatePanel(this.selectedTemplateIndex + 1);
                        button.setPressed(true);
                        button.mouseExit((Event)null, 0, 0);
                     } else {
                        Frame f = (Frame)this.templateSlots[i][4];
                        if (f != null) {
                           this.hideWindow(f);
                        }
                     }

                     return true;
                  }
               }

               // Zoom and autoscale fall through to here and return false because they are not
               // sketch buttons.
               if (!(button instanceof SketchButton)) {
                  return false;
               } else {
                  this.applet.showStatus(button.getToggleLabel());
                  boolean alreadyPressed = button.isPressed();
                  this.releaseAll(button);
                  // A tool that now reads as not pressed leaves the select button pressed instead.
                  if (button != this.selectButton && !alreadyPressed) {
                     this.selectButton.setPressed(true);
                  }

                  if (this.moreWindow != null) {
                     CallbackIface iface;
                     // A pressed tool sends its molecule to the More window; otherwise the window
                     // releases its buttons.
                     if (alreadyPressed) {
                        iface = (CallbackIface)this.moreWindow;
                        iface.callback("setMol", button.getMolecule());
                     } else {
                        iface = (CallbackIface)this.moreWindow;
                        iface.callback("releaseAll", (Object)null);
                     }
                  }

                  button.getMolecule();
                  SketchMode sk = null;
                  if (button instanceof SketchButton) {
                     // A transform mode, when the button has one, wins over its drawing mode.
                     sk = ((SketchButton)button).getTransformMode();
                     if (sk == null) {
                        sk = ((SketchButton)button).getMode();
                     }
                  }

                  this.canvas.applyMode(sk, true);
                  this.updateOverview();
                  return true;
               }
            }
         } else {
            this.updateOverview();
            return false;
         }
      }
   }

   void toggleDetachedWindow() {
      // Full switch back to the page only when undetaching is allowed and the detach button is
      // enabled.
      if (this.undetachEnabled && this.detachButton.isEnabled()) {
         this.applyWinmode(false);
      } else {
         this.setWinmode(false);
      }

   }

   /**
    * Moves the panel between applet and frame, then relayouts the applet and refreshes scrollbars
    * and menus.
    */
   private void applyWinmode(boolean hideOnStart) {
      this.setWinmode(hideOnStart);
      this.updateHostContainer(hideOnStart);
      this.applet.validate();
      this.setScrollbars();
      this.updateMenus();
   }

   /**
    * Requires abbrevGroupMolecules to be loaded; the first group whose first S-group subscript
    * equals abbr becomes the active mode at the pointer and closes the More window.
    */
   public void selectAbbrevGroup(String abbr) {
      for(int i = 0; i < this.abbrevGroupMolecules.length; ++i) {
         Molecule abbrevGroupMolecule = this.abbrevGroupMolecules[i];
         if (abbrevGroupMolecule.getSgroup(0).getSubscript().equals(abbr)) {
            MolEditor ed = this.getEditor();
            this.keyboardInput.normalizeMolecule(abbrevGroupMolecule);
            abbrevGroupMolecule.moveTo(ed.getPointerPos());
            SketchMode tsk = ed.createSM(abbrevGroupMolecule, false, this);
            this.pressButton(tsk, false);
            this.setMoreVisible(false);
            break;
         }
      }

   }

   protected void applyCleanMenu(int cleanMode) {
      MolEditor ed = this.getEditor();
      this.canvas.cleanStructure(this.getCleanDim());
      // A partial selection keeps the scroll position; a full or empty selection recentres.
      this.scrollCentered = ed.hasSelection() && !ed.isAllSelected();
      this.setScrollbars();
      this.updateOverview();
   }

   protected void toggleWedgeBonds(int mode) {
      try {
         MolEditor ed = this.getEditor();
         Molecule m = ed.getMol();
         // A failed stereo clean is reported through the generic Throwable handler with the same
         // message.
         if (!m.stereoClean()) {
            throw new Exception("Unsuccessful wedge bonds cleaning");
         }

         ed.edit(4, (Object)m);
         this.updateControls();
      } catch (SecurityException e) {
         this.firewallError(e, (String)null);
      } catch (Throwable e) {
         this.error("Unsuccessful wedge bonds cleaning", e);
      }

      // Cleared in every outcome so the next scrollbar update recentres.
      this.scrollCentered = false;
      this.updateOverview();
   }

   /**
    * Dispatches menu items by label and parent label after giving menuAction the first chance;
    * always returns true and always ends the hourglass.
    */
   public boolean action(Event evt, Object arg) {
      Object o = evt.target;
      final MolEditor ed = this.getEditor();
      MDocument molsel = ed.getDocument();
      int single = 0;
      // With a selection, menuAction gets the selection's document and 131073; otherwise the whole
      // document and 0.
      if (ed.hasSelection()) {
         molsel = ed.getMolSelection().getDocument();
         single = 131073;
      }

      this.beginHourglass();

      try {
         // Bit 1048576 (1 << 20) is compared before and after; a change is copied into every
         // template button with that mask.
         int dispopts = this.getDispopts() & 1048576;
         if (this.menuAction(molsel, o, single)) {
            int _dispopts = this.getDispopts() & 1048576;
            if (_dispopts != dispopts) {
               for(int i = 0; i < this.templatePanels.length; ++i) {
                  Panel p = this.templatePanels[i];
                  if (p != null) {
                     for(int j = 0; j < p.countComponents(); ++j) {
                        Component c = p.getComponent(j);
                        if (c instanceof MolButton) {
                           ((MolButton)c).setPaintOption(_dispopts, 1048576);
                        }
                     }
                  }
               }
            }

            return true;
         }

         if (o instanceof MenuItem) {
            MenuItem mi = (MenuItem)o;
            String label = mi.getLabel();
            MenuItem parent = (MenuItem)mi.getParent();
            String parentText = parent != null ? parent.getLabel() : null;
            if (label.equals("Create Group...")) {
               this.showSgroupDialog();
            } else if (parentText.equals("Link Node")) {
               // Count is the number after the last - is not searched; the first - is. Example:
               // "a-3" gives 3; text that is not a number keeps 1.
               int count = 1;
               int idx1 = label.indexOf(45);

               try {
                  count = Integer.parseInt(label.substring(idx1 + 1));
               } catch (NumberFormatException e) {
               }

               try {
                  ed.createLinkNode(27, -1, count);
               } catch (IllegalArgumentException e) {
                  this.error(e.getMessage(), e);
               }

               this.canvas.updateEditMenu();
               this.canvas.repaint();
               this.updateOverview();
            } else if (parentText != null && parentText.startsWith("Group")) {
               if (label.startsWith("Create...")) {
                  this.showSgroupDialog();
               } else if (!label.startsWith("Contract") && !label.startsWith("Expand")) {
                  if (label.startsWith("Ungroup")) {
                     ed.edit(22);
                     this.updateControls();
                     this.canvas.repaint();
                  }
               } else {
                  // Exactly "Contract" gives edit 20; any other Contract or Expand label gives 21.
                  int operType = label.equals("Contract") ? 20 : 21;
                  ed.edit(operType);
                  this.updateControls();
                  this.canvas.repaint();
               }
            } else if (label.equals("New")) {
               ed.edit(19);
               this.updateOverview();
               this.updateControls();
               this.canvas.repaint();
            } else if (label.equals("Close")) {
               this.setWinmode(false);
            } else if (label.startsWith("Undo")) {
               // Undo, redo and select-all lock the panel because action itself is not
               // synchronized.
               synchronized(this) {
                  this.canvas.undo();
               }
            } else if (label.startsWith("Redo")) {
               synchronized(this) {
                  this.canvas.redo();
               }
            } else if (label.startsWith("Select All")) {
               synchronized(this) {
                  // Switches to the select tool, then clearSelection, as Ctrl-A does in keyUp.
                  this.pressButton(new SelectSM(this.getEditor()), false);
                  this.canvas.clearSelection();
               }

               this.updateMenus();
            } else if (label.startsWith("Paste")) {
               this.clipboardAction(0);
            } else if (label.startsWith("Copy")) {
               // Exactly "Copy" copies as mrv; any other Copy label copies as SMILES.
               this.clipboardAction(label.equals("Copy") ? 1 : 2);
            } else if (label.startsWith("Cut")) {
               this.clipboardAction(3);
            } else if ((label.startsWith("Horizontal") || label.startsWith("Vertical")) && parentText != null && parentText.startsWith("Flip")) {
               // Edit 16 flips horizontally, 17 vertically.
               ed.edit(label.startsWith("Horizontal") ? 16 : 17);
               this.canvas.repaint();
               this.updateOverview();
            } else if ((label.equals("Aromatize") || label.equals("Daylight Aromatize") || label.startsWith("Dearomatize")) && parentText != null && parentText.startsWith("Bonds")) {
               if (label.equals("Aromatize")) {
                  this.canvas.setCharge(0);
               } else if (label.equals("Daylight Aromatize")) {
                  this.canvas.setCharge(1);
               } else if (label.equals("Dearomatize")) {
                  this.canvas.clearRadical();
               }
            } else {
               String cmd;
               if (label.startsWith("Explicit H Atoms") && parentText != null) {
                  // The same label under a parent not starting with "Add" passes false.
                  this.canvas.applyToggle(11, parentText.startsWith("Add"));
               } else if (label.startsWith("Absolute Stereo") && parentText != null && parentText.startsWith("Attributes")) {
                  ed.edit(13, ((CheckboxMenuItem)o).getState());
                  this.updateControls();
               } else if (label.startsWith("R-logic")) {
                  // Any previous R-logic dialog is unregistered before a new one is loaded and
                  // shown with the current molecule.
                  CallbackIface rd = this.rlogicDialog;
                  if (rd != null) {
                     this.unregWindow((Frame)rd);
                  }

                  this.rlogicDialog = (CallbackIface)MarvinModule.load("sketch.awt.RlogicDialog", this);
                  rd = this.rlogicDialog;
                  rd.callback("setSketchPanel", this);
                  rd.callback("show", ed.getMol());
               } else if ((cmd = findPluginCommand(this.getPlugger(), label, parentText)) != null) {
                  SketchMode sk = ed.loadSM(cmd, this);
                  this.setSketchMode(sk, false, false, false, true);
               } else if (label.equals("Atom Maps")) {
                  if (parentText.equals("Add")) {
                     this.canvas.applyEdit23();
                     this.updateControls();
                  } else if (parentText.equals("Remove")) {
                     this.canvas.applyEdit24();
                     this.updateControls();
                  }
               } else if (label.endsWith("D Viewer")) {
                  this.setMarvinViewVisible(label.startsWith("Open 3D"));
               } else {
                  // Any unmatched item goes to the canvas.
                  this.canvas.action(evt, this);
               }
            }
         }

         return true;
      } finally {
         this.endHourglass();
      }
   }

   public MenuItem[] addTransformSelectionMenuItems(Menu menu) {
      MenuItem[] mis = new MenuItem[3];
      menu.add(mis[0] = new MenuItem("Drag Selection"));
      menu.add(mis[1] = new MenuItem("Rotate in 2D"));
      menu.add(mis[2] = new MenuItem("Rotate in 3D'"));
      return mis;
   }

   public void addTransformViewMenuItems(Menu menu) {
      // The four modes pair in order with the four entries of the label list in
      // addTransformMenuItems.
      int[] modes = new int[]{0, 1, -1, 3};
      this.addTransformMenuItems(menu, modes);
   }

   protected void addTransformMenuItems(Menu menu, int[] mode) {
      MolPanel.addmis(this.navModeItems, true, menu, "|None/Normal Sketching|Zoom/Rotate|Rotate about Z|Rotate in 3D", mode);
      // Item states are synced from the current painter options.
      this.setDispopts(this.painterCommon.getOptions());
   }

   /**
    * Adds one item per plugin command, placing it in a submenu for its folder or directly in fmenu
    * when the folder is empty.
    */
   public void addMObjectPlugins(Menu fmenu) {
      CommandPlugger plugger = this.getPlugger();
      Hashtable folderMenus = new Hashtable();

      for(int i = 0; i < plugger.getCommandCount(); ++i) {
         String id = plugger.getCommandName(i);
         String parent = plugger.getCommandFolder(id);
         Menu parentMenu = fmenu;
         if (!parent.equals("")) {
            parentMenu = getOrCreateMenu(plugger, fmenu, folderMenus, parent);
         }

         String name = stripMenuPrefix(plugger.getCommandLabel(i));
         parentMenu.add(new MenuItem(name));
      }

   }

   /**
    * Creates each folder menu once, caching it by id; parents are built first. Example: "/a/b"
    * needs "/a", whose last separator is at 0, so "/a" hangs from the root menu.
    */
   private static Menu getOrCreateMenu(CommandPlugger plugger, Menu rootMenu, Hashtable folderMenus, String folderId) {
      Menu m = (Menu)folderMenus.get(folderId);
      if (m == null) {
         // the first character of a folder id is its path separator
         char sep = folderId.charAt(0);
         int slashIndex = folderId.lastIndexOf(sep);
         Menu parentMenu = rootMenu;
         if (slashIndex > 0) {
            parentMenu = getOrCreateMenu(plugger, rootMenu, folderMenus, folderId.substring(0, slashIndex));
         }

         String name = plugger.getFolderBundleByName(folderId).getString(folderId);
         name = stripMenuPrefix(name);
         m = new Menu(name);
         parentMenu.add(m);
         folderMenus.put(folderId, m);
      }

      return m;
   }

   /**
    * Finds the command whose shown label is menuItemText and whose folder label is parentMenuText;
    * commands with no folder match under "Insert". Returns the command description or null.
    */
   private static String findPluginCommand(CommandPlugger plugger, String menuItemText, String parentMenuText) {
      if (parentMenuText == null) {
         return null;
      } else {
         for(int i = 0; i < plugger.getCommandCount(); ++i) {
            String plugId = plugger.getCommandName(i);
            String plugName = plugger.getCommandLabel(i);
            if (stripMenuPrefix(plugName).equals(menuItemText)) {
               String folderId = plugger.getCommandFolder(plugId);
               if (folderId.equals("") && parentMenuText.equals("Insert")) {
                  return plugger.getCommandDescription(plugId);
               }

               String folderName = stripMenuPrefix(plugger.getFolderLabelByName(folderId));
               if (parentMenuText.equals(folderName)) {
                  return plugger.getCommandDescription(plugId);
               }
            }
         }

         return null;
      }
   }

   // removes a leading quoted prefix ('...') from a menu label
   private static String stripMenuPrefix(String name) {
      // Example: "'x'Label" has its second quote at 2, giving "Label"; "''Label" has it at 1 and
      // stays unchanged.
      if (name.startsWith("'")) {
         int apostropheIndex = name.indexOf(39, 1);
         if (apostropheIndex >= 2) {
            name = name.substring(apostropheIndex + 1);
         }
      }

      return name;
   }

   private void showSgroupDialog() {
      // Only one group dialog exists at a time; the old one is closed first.
      if (this.sgroupDialog != null) {
         this.closeSgroupCreationDialog(this.sgroupDialog);
      }

      CallbackIface sg = (CallbackIface)MarvinModule.load("sketch.awt.SgroupCreationDialog", this);
      this.sgroupDialog = sg;
      sg.callback("setSketchPanel", this);
      sg.callback("show", this.canvas.getMolecule());
   }

   /**
    * true moves the panel into its own frame and presses the overview button; false returns the
    * molecule to a parent or hides the frame.
    */
   public synchronized void setWinmode(boolean hideOnStart) {
      this.detachButton.setPressed(hideOnStart);
      if (hideOnStart) {
         this.updateHostContainer(true);
         this.makeMyFrame();
         this.mButton.setPressed(true);
         this.applet.validate();
         this.setScrollbars();
      } else {
         // The current canvas size becomes the preferred size before the panel leaves the frame.
         this.canvas.setPreferredCanvasSize(this.canvas.size());
         if (this.mButton != null) {
            this.mButton.setPressed(false);
         }

         if (this.mvIndex >= 0) {
            // A panel with a parent stops and hands the molecule, its index and the changed flag
            // back.
            this.startstop(true);
            CallbackIface iface = (CallbackIface)this.parentContainer;
            MolEditor ed = this.getEditor();
            iface.callback("setMol", new Object[]{this.canvas.getMolecule(), new Integer(this.mvIndex), new Boolean(ed.hasChanged())});
         } else {
            this.hideWindow(this.sketchFrame);
         }
      }

      this.canvas.giveFocus();
      if (this.autoScale) {
         this.autoScale();
      }

   }

   /**
    * Creates the overview painter on first use, adding bit 1024. An
    * empty molecule leaves the scale unchanged. Scrollbar thickness is subtracted only when the
    * canvas has a non-zero area.
    */
   public void autoScale() {
      if (this.mPainter == null) {
         this.createPainter((Molecule)null, (Dimension)null);
         MolPainterCommon common = this.mPainter.getCommon();
         common.setOptions(common.getOptions() | 1024);
      }

      Molecule mol = this.canvas.getMolecule();
      if (mol != null) {
         // Molecules without atoms keep the current scale.
         if (mol.getGraphUnion().getAtomCount() > 0) {
            this.mPainter.setBoundsFor(mol, false);
            Dimension canvasSize = this.canvas.getSize();
            if (canvasSize.width * canvasSize.height > 0) {
               canvasSize.width -= this.getScrollbarExt();
               canvasSize.height -= this.getScrollbarExt();
            }

            // The scale that fits the molecule into the canvas less scrollbar thickness; scrolling
            // then recentres.
            this.setScale(this.mPainter.maxScale(canvasSize));
            this.scrollCentered = false;
            this.setScrollbars();
         }
      }
   }

   public boolean isReactionErrorVisible() {
      return this.painterCommon.isReactionErrorVisible();
   }

   public synchronized void setReactionErrorVisible(boolean on) {
      super.setReactionErrorVisible(on);
      this.painterCommon.setReactionErrorVisible(on);
   }

   public boolean isValenceErrorVisible() {
      return this.painterCommon.isValenceErrorVisible();
   }

   public synchronized void setValenceErrorVisible(boolean on) {
      super.setValenceErrorVisible(on);
      this.painterCommon.setValenceErrorVisible(on);
   }

   public void setMarvinViewVisible(boolean visible) {
      this.setMarvinViewVisible(visible, this.getEditor().getDocument(), (String)null, (String)null);
   }

   /**
    * Options go to the panel, the shared painter settings and the overview painter when it exists.
    */
   public synchronized void setDispopts(int dispopts) {
      super.setDispopts(dispopts);
      this.painterCommon.setOptions(dispopts);
      if (this.canvas != null) {
         this.canvas.repaint();
      }

      if (this.mPainter != null) {
         if (this.mPainter.getCommon() != null) {
            this.mPainter.getCommon().setOptions(dispopts);
         }

         if (this.mButton != null) {
            this.mButton.repaint();
         }
      }

   }

   /**
    * Handles loader completion, repaint, getMol and getSketchPanel messages after the superclass
    * had its chance; a non-null superclass result wins.
    */
   public Object callback(String message, Object val) {
      Object ret = super.callback(message, val);
      if (ret != null) {
         return ret;
      } else {
         boolean finished = false;
         if (message.equals("MolLoaderFinished")) {
            synchronized(this) {
               MolLoader ml = (MolLoader)val;
               Molecule[] mols0 = ml.getMolecules();
               long index = ml.getLoaderId();
               // Results that arrive after destroy are dropped before the loader is cleared.
               if (this.destroyed) {
                  return null;
               }

               // 65536 + n: template group n, 65792: extra templates, 65793: abbreviation groups
               if (index >= 65536L && index <= 65792L) {
                  this.populateTemplatePanel(mols0, index);
               } else if (index == 65793L) {
                  this.abbrevGroupMolecules = mols0;
                  this.refreshAbbrevGroups();
               } else if (index < 196608L || index >= 262144L) {
                  this.molLoaded(mols0, index);
                  finished = true;
               }

               // The loader is cleared after every handled id.
               ml.clear();
               // On MACJAVA115AWT the whole button layout is rebuilt after each load, as in
               // mouseUp.
               if (MACJAVA115AWT) {
                  for(int i = 0; i < this.primaryComponents.size(); i += 2) {
                     this.primaryPanel.remove((Component)this.primaryComponents.elementAt(i));
                  }

                  for(int i = 0; i < this.alternateComponents.size(); i += 2) {
                     this.alternatePanel.remove((Component)this.alternateComponents.elementAt(i));
                  }

                  this.primaryPanel.removeAll();
                  this.sideButtonsPanel.removeAll();
                  this.rebuildButtonLayout();
                  this.validate();
                  this.setScrollbars();
                  this.canvas.validate();
                  this.refreshView();
               }
            }
         } else if (message.equals("repaint")) {
            this.canvas.repaint();
         } else if (message.equals("getMol")) {
            // A clone is returned with GUI contraction turned off, leaving the sketch itself
            // untouched.
            Molecule mol = (Molecule)this.canvas.getMolecule().clone();
            mol.setGUIContracted(false);
            return mol;
         } else if (message.equals("getSketchPanel")) {
            return this;
         }

         // The event only follows molLoaded, and runs on its own thread.
         if (finished && this.applet != null) {
            final String eventName = this.loaderFinishedEvent;
            if (this.loaderFinishedEvent != null) {
               Thread thread = new Thread() {
                  public void run() {
                     SketchPanel.this.runScripter(eventName);
                  }
               };
               thread.start();
            }
         }

         return null;
      }
   }

   /**
    * Fills a group panel, or fixedPanel for id 65792, with buttons for the loaded molecules, then
    * shows the panel.
    */
   private void populateTemplatePanel(Molecule[] molecules, long num) {
      GridBagLayout gb = new GridBagLayout();
      Panel p;
      int slot;
      // Extra templates go into a new panel tied to the current group.
      if (num == 65792L) {
         slot = this.selectedTemplateIndex;
         p = new Panel();
      } else {
         // The low byte of the id is the group: 65538 gives slot 2 and panel 3.
         slot = (int)(num & 255L);
         p = this.templatePanels[slot + 1];
         if (p == null) {
            this.templatePanels[slot + 1] = p = new Panel();
         }
      }

      // Old buttons leave sketchButtons so releaseAll no longer touches them.
      for(int i = p.countComponents() - 1; i >= 0; --i) {
         this.sketchButtons.removeElement(p.getComponent(i));
      }

      p.removeAll();
      p.setLayout(gb);

      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 0;
      gc.gridy = 0;
      gc.fill = 1;
      gc.weighty = 1.0D;
      gc.weightx = 1.0D;
      boolean incomplete = false;
      if (molecules != null) {
         MolButton[] buttons = this.createMoleculeButtons(molecules);

         int i;
         for(i = 0; i < molecules.length; ++i) {
            MolButton b = buttons[i];
            gb.setConstraints(b, gc);
            p.add(b);
            this.sketchButtons.addElement(b);
            ++gc.gridx;
            // An endrow property starts a new row and marks the group for its own window.
            if (molecules[i].getProperty("endrow") != null) {
               gc.gridx = 0;
               ++gc.gridy;
               incomplete = true;
            }
         }

         // Single-row groups get their 1-based position in brackets for the first nine buttons;
         // the third reads "name [3-3]".
         if (!incomplete && num != 65792L) {
            for(i = 0; i < molecules.length && i < 9; ++i) {
               MolButton b = (MolButton)p.getComponent(i);
               String ctrltext = b.getToggleLabel() + " [" + (i + 1) + "-" + (i + 1) + "]";
               b.setLabels(ctrltext, ctrltext);
            }
         }
      }

      if (num == 65792L) {
         this.fixedPanel = p;
      } else if (incomplete) {
         this.templateSlots[slot][3] = new Boolean(true);
      }

      // For extra templates slot is the current group, so its panel is shown again with
      // fixedPanel.
      this.selectTemplatePanel(slot + 1);
   }

   public void clearHistory() {
      this.getEditor().clearHistory();
   }

   public void molLoaded(Molecule[] mols, long index) {
      // Ignored until the panel has children and after destroy.
      if (this.countComponents() != 0 && !this.destroyed) {
         super.molLoaded(mols, index);
         Molecule mol = mols != null && mols.length > 0 ? mols[0] : null;
         // Id 0 replaces the sketch; 131072 makes the first molecule the active mode as is, 131073
         // centres it first, as pasting does.
         if (index == 0L) {
            this.setMol(mol, true);
         } else if (index == 131072L) {
            this.setSketchMode(this.getEditor().createSM(mol, true, this), false, false, false, true);
         } else if (index == 131073L) {
            this.setSketchMode(this.getEditor().createSM(mol, true, this), true, false, false, true);
         }

      }
   }

   public void makeMyFrame() {
      // The frame is built once, with undo, redo and cut-copy items matching the editor.
      if (this.sketchFrame == null) {
         this.sketchFrame = new SketchFrame(this);
         MolEditor ed = this.getEditor();
         setMenuItemEnabled(this.sketchFrame.undoItem, ed.isUndoEnabled());
         setMenuItemEnabled(this.sketchFrame.redoItem, ed.isRedoEnabled());
         boolean sel = ed.hasSelection();
         setMenuItemEnabled(this.sketchFrame.cutItem, sel);
         setMenuItemEnabled(this.sketchFrame.copyItem, sel);
         setMenuItemEnabled(this.sketchFrame.copySmilesItem, sel);
      }

      this.sketchFrame.add(this);
      this.sketchFrame.pack();
      this.refreshCursor();
      this.showWindow(this.sketchFrame);
      changeFocus(this);
   }

   public int getMVIndex() {
      return this.mvIndex;
   }

   public synchronized void setBondDraggedAlong(boolean set) {
      super.setBondDraggedAlong(set);
      this.getEditor().setBondDraggedAlong(set);
   }

   /**
    * Refreshes edit menu states and the frame's dynamic menu for the object under the pointer:
    * atom (not S-group atom), bond, other object, or none.
    */
   private void updateMenus() {
      this.canvas.updateEditMenu();
      if (this.sketchFrame != null) {
         MolEditor ed = this.getEditor();
         setMenuItemEnabled(this.sketchFrame.undoItem, ed.isUndoEnabled());
         setMenuItemEnabled(this.sketchFrame.redoItem, ed.isRedoEnabled());
         this.sketchFrame.setEditItemsEnabled(ed.hasSelection());
         PointedObject target = ed.getObjectForMenu();
         MolAtom atom = target != null && target instanceof AtomPO ? ((AtomPO)target).getAtom() : null;
         if (atom != null && !(atom instanceof SgroupAtom)) {
            Menu m = this.sketchFrame.replaceDynamicMenu("Atom");
            this.canvas.fillAtomMenu(m);
            this.canvas.updateAtomMenu(m, atom);
         } else {
            MolBond bond;
            if (target != null && target instanceof BondPO) {
               bond = ((BondPO)target).getBond();
               Menu m = this.sketchFrame.replaceDynamicMenu("Bond");
               this.canvas.buildBondMenu(m, false);
               this.canvas.updateBondMenu(m, bond);
            } else if (target != null && target instanceof MObjectPO) {
               MObject mobj = ((MObjectPO)target).getObject();
               Menu m = this.sketchFrame.replaceDynamicMenu("Object");
               this.canvas.fillAppearanceMenu(m);
               this.canvas.prepareObjectMenu(m, mobj);
            } else {
               this.sketchFrame.removeDynamicMenu();
            }
         }
      }

   }

   /**
    * Syncs buttons and menus with the editor: undo and redo, edit items, absolute stereo checks,
    * atom map items, the bond button and the overview.
    */
   public synchronized void updateControls() {
      this.updateMenus();
      MolEditor ed = this.getEditor();
      if (this.undoButton != null) {
         this.undoButton.setEnabled(ed.isUndoEnabled());
      }

      if (this.redoButton != null) {
         this.redoButton.setEnabled(ed.isRedoEnabled());
      }

      this.setEditItemsEnabled(ed.hasSelection());
      boolean abs = ed.getMol().isAbsStereo();
      if (this.sketchFrame != null && this.sketchFrame.modeCheckItem != null) {
         setCheckboxMenuItemState(this.sketchFrame.modeCheckItem, abs);
      }

      if (this.canvas.optionItem != null) {
         setCheckboxMenuItemState(this.canvas.optionItem, abs);
      }

      boolean mapped = ed.hasMappedAtom();
      if (this.sketchFrame != null) {
         setMenuItemEnabled(this.sketchFrame.atomMapsItem, mapped);
      }

      setMenuItemEnabled(this.canvas.atomMapsEditItem, mapped);
      MoleculeGraph pb = ed.getPiece();
      // A non-arrow bond piece makes the bond button the pressed tool here and in the More window.
      if (pb != null && pb.isBond()) {
         if (!pb.getBond(0).isArrow()) {
            this.releaseAll(this.bondButton);
            if (this.moreWindow != null) {
               CallbackIface iface = (CallbackIface)this.moreWindow;
               iface.callback("releaseAll", (Object)null);
            }

            this.bondButton.setPressed(true);
         }
      }

      this.updateOverview();
   }

   public void destroy() {
      // Set first so loader callbacks arriving during teardown are dropped.
      this.destroyed = true;
      this.unregWindows();
      this.removeAll();
   }

   /**
    * Reads applet parameters, pushes editor and painter settings, then builds and arranges the
    * layout.
    */
   protected void applyParameters() throws Throwable {
      // Default scale before the superclass applies its parameters.
      this.scaleFactor = 26.4D;
      super.applyParameters();
      double stickdst0 = 0.3D;
      double mergedst = 0.1D;
      String scale;
      if ((scale = this.getParameter("scale|mag")) != null) {
         this.scaleFactor = Double.valueOf(scale);
      }

      String undetach;
      if ((undetach = this.getParameter("undetachByX")) != null) {
         this.undetachEnabled = parseBoolean(undetach);
      }

      String stickdst;
      if ((stickdst = this.getParameter("stickdst")) != null) {
         stickdst0 = Double.valueOf(stickdst);
      }

      String mergeDistance;
      if ((mergeDistance = this.getParameter("mergedst")) != null) {
         mergedst = Double.valueOf(mergeDistance);
      }

      int undo = 50;
      String param;
      if ((param = this.getParameter("undo")) != null) {
         undo = Integer.parseInt(param);
      }

      double bondWidth = this.painterCommon.getBondWidth();
      MolEditor ed = this.getEditor();
      // Atom size, bond width, stickdst and mergedst go to the editor as edits 10, 11, 13 and 12;
      // defaults are 0.3 and 0.1.
      ed.edit(10, this.atomSize);
      ed.edit(11, bondWidth);
      ed.edit(13, stickdst0);
      ed.edit(12, mergedst);
      MolPainter painter = ed.getPainter();
      painter.setAtomSize(this.atomSize);
      painter.getCommon().setBondWidth(bondWidth);
      painter.setScale(this.scaleFactor);
      this.canvas.setBackground(this.getBackground());
      String moreEnableds;
      if ((moreEnableds = this.getParameter("moreEnabled")) != null) {
         this.moreEnabled = parseBoolean(moreEnableds);
      }

      String autoscale;
      if ((autoscale = this.getParameter("autoscale")) != null) {
         this.autoScale = parseBoolean(autoscale);
      }

      URL docBase = this.applet.getCodeBase();
      this.helpURL = new URL(docBase, "beldetia/marvin/help/sketch-index.html");
      this.quickHelpURL = new URL(docBase, "beldetia/marvin/help/sketch.html");
      String rx;
      if ((rx = this.getParameter("reactionSupport")) != null) {
         ed.setReactionSupported(parseBoolean(rx));
      }

      // Allowed symbols are set before buildLayout so enableSyms below can grey out buttons.
      ed.initAllowedSyms(this.getParameter("elements"), this.getParameter("extraBonds"), this.getParameter("queryAtoms"), this.getParameter("anyatom"), this.getParameter("atomStrings"));
      this.buildLayout();
      this.getEditor().setUndo(undo);
      boolean visible = false;
      boolean invisible = false;
      String detach;
      // "show" detaches at once; "hide" or "show" put the overview button in the applet.
      if ((detach = this.getParameter("detach")) != null) {
         detach = detach.toLowerCase();
         this.detachButton.setPressed(visible = detach.indexOf("show") != -1);
         invisible = visible || detach.indexOf("hide") != -1;
         // optional "size=WxH" part, terminated by a comma or the end
         int isize = detach.indexOf("size=");
         if (isize != -1) {
            isize += 5;
            // Example "show,size=400x300": the size starts at 10, x is at 13, so w is 400, no
            // comma follows 14, so h is 300.
            int ie = detach.indexOf(120, isize);
            int w = Integer.parseInt(detach.substring(isize, ie));
            if ((isize = detach.indexOf(44, ++ie)) == -1) {
               isize = detach.length();
            }

            int h = Integer.parseInt(detach.substring(ie, isize));
            this.canvas.setPreferredCanvasSize(new Dimension(w, h));
         }
      }

      String value;
      if ((value = this.getParameter("verticalbar")) != null) {
         this.rearrangeButton.setPressed(parseBoolean(value));
      }

      if ((value = this.getParameter("viewonly")) != null) {
         this.viewOnlyButton.setPressed(parseBoolean(value));
      }

      if ((value = this.getParameter("graphicsPlugger")) != null) {
         MObjectPlugger plugger = (MObjectPlugger)Class.forName(value).newInstance();
         this.installPlugger(plugger);
      }

      // Buttons are arranged after verticalbar and viewonly have set their toggles.
      this.rebuildButtonLayout();
      this.enableSyms();
      this.updateHostContainer(invisible);
      if (visible) {
         this.setWinmode(true);
      }

      this.validate();
      this.setScrollbars(false);
      changeFocus(this);
   }

   /**
    * The cursor is requested for the applet and, when it exists, the frame.
    */
   protected void refreshCursor() {
      super.requestCursor(this.applet);
      SketchFrame sketchFrame;
      if ((sketchFrame = this.sketchFrame) != null) {
         super.requestCursor(sketchFrame);
      }

   }

   protected void refreshView() {
      Component c;
      if ((c = this.canvas) != null) {
         c.repaint();
      }

   }

   Menu createFlipMenu() {
      Menu menu = new Menu("Flip");
      menu.add(new MenuItem("Horizontal"));
      menu.add(new MenuItem("Vertical"));
      return menu;
   }

   /**
    * Returns the checkbox so the caller can keep its state in sync with updateControls.
    */
   CheckboxMenuItem addAttributesMenu(Menu menu) {
      Menu attributes = new Menu("Attributes");
      menu.add(attributes);
      CheckboxMenuItem result;
      attributes.add(result = new CheckboxMenuItem("Absolute Stereo (CHIRAL)"));
      attributes.add(new MenuItem("-"));
      attributes.add(new MenuItem("R-logic..."));
      return result;
   }

   protected final void addMiscMenuItems(Menu miscMenu) {
      super.addMiscMenuItems(miscMenu);
   }

   public void addViewSubmenus(Menu viewMenu) {
      super.addViewSubmenus(viewMenu);
      // Viewer items appear only for a standalone panel.
      if (this.parentContainer == null) {
         viewMenu.add(new MenuItem("-"));
         viewMenu.add(new MenuItem("Open 2D Viewer"));
         viewMenu.add(new MenuItem("Open 3D Viewer"));
      }

   }

   /**
    * Also used by showSgroupDialog to close a previous dialog.
    */
   public void closeSgroupCreationDialog(CallbackIface dialog) {
      this.unregWindow((Frame)dialog);
      this.sgroupDialog = null;
      this.updateControls();
      this.canvas.repaint();
   }

   /**
    * Lays out button panels on row 0, horizontal scrollbar on row 1, canvas and vertical scrollbar
    * on row 2, and a side column of three toggles; button positions are stored in the pair lists
    * for rebuildButtonLayout.
    */
   private void buildLayout() {
      GridBagConstraints gc = new GridBagConstraints();
      GridBagLayout gb = new GridBagLayout();
      this.setLayout(gb);
      this.buildMainButtons(gb, gc);
      this.buildToolbar(gc);
      GridBagLayout sgbl = new GridBagLayout();
      this.templatePanelHolder = new Panel();
      this.templatePanelHolder.setLayout(sgbl);
      // These constraints go to the group button inside templatePanelHolder: column 2, filling
      // vertically.
      gc.gridx = 2;
      gc.gridy = 0;
      gc.gridheight = 1;
      gc.weightx = 0.0D;
      gc.weighty = 1.0D;
      gc.fill = 3;
      this.templateGroupButton = new MolButton(" < ", 1);
      this.templateGroupButton.setFont(this.buttonFont);
      this.templateGroupButton.setLabels("Choose a template group", (String)null);
      sgbl.setConstraints(this.templateGroupButton, gc);
      // templatePanelHolder spans columns 5 to 19 on row 2 of primaryPanel, anchored north-west.
      GridBagConstraints tgc = new GridBagConstraints();
      tgc.weightx = 1.0D;
      tgc.gridx = 5;
      tgc.gridy = 2;
      tgc.gridwidth = 15;
      tgc.gridheight = 2;
      tgc.anchor = 18;
      tgc.fill = 1;
      this.primaryComponents.addElement(this.templatePanelHolder);
      this.primaryComponents.addElement(tgc.clone());
      tgc.anchor = 10;
      tgc.fill = 1;
      tgc.weighty = 1.0D;
      tgc.weightx = 1.0D;
      tgc.gridx = 1;
      tgc.gridy = 2;
      tgc.gridwidth = 1;
      tgc.gridheight = 1;
      // The canvas takes all extra space.
      gb.setConstraints(this.canvas, tgc);
      this.add(this.canvas);
      tgc.weighty = 0.0D;
      tgc.weightx = 0.0D;
      tgc.fill = 2;
      tgc.gridy = 1;
      // Scrollbar(0) is horizontal; it sits on row 1 above the canvas and fills horizontally.
      this.horizontalScrollbar = new Scrollbar(0);
      gb.setConstraints(this.horizontalScrollbar, tgc);
      this.add(this.horizontalScrollbar);
      tgc.fill = 3;
      tgc.gridx = 2;
      tgc.gridy = 2;
      // Scrollbar(1) is vertical, right of the canvas, filling vertically.
      this.verticalScrollbar = new Scrollbar(1);
      gb.setConstraints(this.verticalScrollbar, tgc);
      this.add(this.verticalScrollbar);
      // Column 2, rows 0 and 1, above the vertical scrollbar.
      this.sideButtonsPanel = new Panel();
      tgc.fill = 1;
      tgc.gridheight = 2;
      tgc.gridy = 0;
      gb.setConstraints(this.sideButtonsPanel, tgc);
      this.add(this.sideButtonsPanel);
      this.detachButton = new MolButton("", 1);
      this.detachButton.setLabels("Move sketchboard to new window", "Back to web page");
      this.detachButton.setFlags(4);
      Dimension appletSize = this.applet.size();
      // Detaching is offered only when the applet class is named MSketch and is at least 400 by
      // 300.
      this.detachButton.setEnabled(this.applet.getClass().getName().equals("MSketch") && appletSize.width >= 400 && appletSize.height >= 300);
      String msg = "Rearrange buttons";
      this.rearrangeButton = new MolButton("", 1);
      this.rearrangeButton.setLabels(msg, msg);
      this.rearrangeButton.setFlags(12);
      this.viewOnlyButton = new MolButton("", 1);
      this.viewOnlyButton.setLabels("Visualization mode - hide buttons", "Editing mode - show buttons");
      this.viewOnlyButton.setFlags(36);
   }

   /**
    * Creates the element, charge, bond, More and erase buttons from the token text and records
    * each one's two positions.
    */
   private void buildMainButtons(GridBagLayout gb, GridBagConstraints gc) {
      this.primaryPanel = new Panel();
      this.primaryPanel.setLayout(new GridBagLayout());
      this.alternatePanel = new Panel();
      this.alternatePanel.setLayout(new GridBagLayout());
      // each button: label, then x, y, width, height in the primary and in the alternate layout
      this.setTokenText(":H:0:0:1:1:0:0:1:1:C:1:0:1:1:1:0:1:1:N:2:0:1:1:0:1:1:1:O:3:0:1:1:1:1:1:1:F:4:0:1:1:0:2:1:1:-:0:1:1:1:0:5:1:1:+:1:1:1:1:1:5:1:1:P:2:1:1:1:1:2:1:1:S:3:1:1:1:0:3:1:1:Cl:4:1:1:1:1:3:1:1:del:9:0:2:2:0:12:2:2:Br:4:2:1:1:0:4:1:1:Bond:0:2:2:2:0:6:2:1:More:2:2:2:2:0:7:2:1:I:4:3:1:1:1:4:1:1");
      gc.anchor = 11;
      gc.fill = 1;
      gc.gridx = 1;
      gc.gridy = 0;
      gb.setConstraints(this.primaryPanel, gc);
      this.add(this.primaryPanel);
      gc.gridheight = 3;
      gc.gridx = 0;
      gc.gridy = 0;
      gb.setConstraints(this.alternatePanel, gc);
      this.add(this.alternatePanel);
      MolEditor ed = this.getEditor();

      while(this.tokenText != null) {
         MolPainter p = null;
         Dimension size = new Dimension(22, 19);
         Font font = this.buttonFont;
         String label = this.nextToken();
         String key = label;
         // Short labels are padded, so "H" reads " H ".
         if (label.length() <= 2) {
            label = " ".concat(label).concat(" ");
         }

         int atno = 0;
         int charge = 0;
         String tip = null;
         MolButton b = null;
         if (key.equals("-")) {
            tip = "Decrease charge [-]";
            // The charge buttons draw with an atom of number 0 carrying charge -1 or 1.
            charge = -1;
         } else if (key.equals("+")) {
            tip = "Increase charge [+]";
            charge = 1;
         } else if (key.equals("Bond")) {
            tip = "Draw with single bonds or increase bond type [1]";
            p = MolPainter.createBondPainter();
            p.getCommon().setBondsOnly(true);
            size = null;
            font = this.smallFont2;
            BondSM sk = new BondSM(ed, 1);
            BondButton bb = new BondButton(this, sk);
            b = this.bondButton = bb;
            // The single-bond tool starts pressed and active on the canvas.
            this.bondButton.setPressed(true);
            this.canvas.applyMode(sk, true);
         } else if (key.equals("More")) {
            b = this.moreWindowButton = new MolButton("More", 1);
            this.moreWindowButton.setLabels("More atom and bond types, Periodic Table of Elements [Ctrl-M]", "Hide More window");
            size = null;
            // When moreEnabled is false the button stays but is disabled.
            if (!this.moreEnabled) {
               this.moreWindowButton.setEnabled(false);
            }
         } else if (label.equals("del")) {
            b = this.eraseButton = new SketchButton(" Erase ", 2, new RubberSM(ed));
            tip = "Rubber [Delete]";
            size = null;
            font = this.smallFont2;
            String[] eraseGlyphs = new String[]{"1000000000000000000m70WW00n402Wtv0U7SuTEW080201408800V00000000000000", "100000000000000000u30GG0WP208G0711S84mHG0W01W120440WF000000000000000", "1000000000000000000+00440Oc0024tHGS72nT4408G0OW00110u300000000000000", "100000000000000000u30GG0WP208G0711S84mHG0W01W120440WF000000000000000", null};
            b.setColor(this.getBackground());
            b.setEncodedImages(eraseGlyphs);
         } else {
            // Other tokens are element symbols; the tooltip uses the element name.
            atno = MolAtom.numOf(key);
            tip = MolAtom.nameOf(atno) + " atom";
         }

         SketchMode sk = null;
         if (atno != 0 || charge != 0) {
            MolAtom a = new MolAtom(atno, 0.0D, 0.0D, 0.0D);
            if (charge != 0) {
               a.setCharge(charge);
            }

            sk = new AtomSM(ed, a);
         }

         if (b == null && sk != null) {
            b = new SketchButton(label, 2, sk);
         }

         if (tip != null) {
            b.setLabels(tip, tip);
         }

         b.setFont(font);
         b.setPainter(p);
         b.setFixedSize(size);
         // The More button is not a tool, so releaseAll must not touch it.
         if (b != this.moreWindowButton) {
            this.sketchButtons.addElement(b);
         }

         // Four numbers for the primary position, then four for the alternate one.
         gc.gridx = Integer.parseInt(this.nextNonEmptyTokenOr(""));
         gc.gridy = Integer.parseInt(this.nextNonEmptyTokenOr(""));
         gc.gridwidth = Integer.parseInt(this.nextNonEmptyTokenOr(""));
         gc.gridheight = Integer.parseInt(this.nextNonEmptyTokenOr(""));
         this.primaryComponents.addElement(b);
         this.primaryComponents.addElement(gc.clone());
         gc.gridx = Integer.parseInt(this.nextNonEmptyTokenOr(""));
         gc.gridy = Integer.parseInt(this.nextNonEmptyTokenOr(""));
         gc.gridwidth = Integer.parseInt(this.nextNonEmptyTokenOr(""));
         gc.gridheight = Integer.parseInt(this.nextNonEmptyTokenOr(""));
         this.alternateComponents.addElement(b);
         this.alternateComponents.addElement(gc.clone());
      }

   }

   /**
    * Places the reaction, select, copy, undo and redo buttons two columns wide on row 0, with
    * their alternate positions down column 0.
    */
   private void buildToolbar(GridBagConstraints gc) {
      // Trace: reaction at columns 5-6, select 7-8, a gap at 9-10, copy 11-12, undo 13-14, redo
      // 15-16, zoom 17 and help 18; alternate rows run 8, 10, 14, 16 and 18.
      int col = 5;
      int altcol = 8;
      this.reactionButton = new ReactionButton(this, 0);
      this.sketchButtons.addElement(this.reactionButton);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = 3;
      gbc.weighty = 1.0D;
      gbc.gridwidth = 2;
      gbc.gridheight = 2;
      gbc.gridx = col;
      gbc.gridy = 0;
      this.primaryComponents.addElement(this.reactionButton);
      this.primaryComponents.addElement(gbc);
      GridBagConstraints agbc = new GridBagConstraints();
      agbc.gridwidth = 2;
      agbc.gridheight = 2;
      agbc.gridx = 0;
      agbc.gridy = altcol;
      this.alternateComponents.addElement(this.reactionButton);
      this.alternateComponents.addElement(agbc);
      col += 2;
      altcol += 2;
      MolButton[] b = new MolButton[4];
      int i = 0;
      b[i++] = this.selectButton = new SketchButton(" Select ", 2, new SelectSM(this.getEditor()));
      b[i++] = this.copyButton = new MolButton(" Copy ", 0);
      b[i++] = this.undoButton = new MolButton(" Undo ", 0);
      b[i++] = this.redoButton = new MolButton(" Redo ", 0);
      this.sketchButtons.addElement(this.selectButton);
      this.selectButton.setLabels("Select atoms; move or rotate selection [Esc]", "Release this button to get into drawing mode");
      this.undoButton.setLabels("Undo [Ctrl-Z]", (String)null);
      this.redoButton.setLabels("Redo [Ctrl-Y]", (String)null);
      String[] g = new String[]{"1000CpC300WWF06y0Gm33W6u2ImR4m4HmG010840WX004200mmW0y0600G000CpC3000", "1000mCpS000XF00y08m3ZX6u4Im34maGmG610G400W00220Omm01y0000800WpCp0000", "10360pc12488GWW012248miP0CO00E00u00m700E00H40H4104080W0010208We80890", "10360pc12488GWW012248miP0CO00E00u00m700E00I20YY02080G0W002040G4H04G0", "100000000000000000G00W100700+30y-1m-F0+-1m1F06m1G0600u000300C0000000", "100000000000000000G00W100700+-Fy--m--3+-Fm100600G0000000000000000000", "1000000000000000000W000600u00y70+-0y-3u-7m3EW3O06W0S00m0003000000000", "1000000000000000000W000600u0--7y--m--3--700E00O00W000000000000000000"};
      gc.gridwidth = 2;
      gc.gridheight = 2;
      String[] token = new String[]{null, null, null, null, null};

      for(i = 0; i < 4; ++i) {
         int offset;
         // Before the copy button, one extra two-column step opens the gap.
         if (i == 1) {
            offset = col + 2;
            altcol += 2;
            col = offset;
         }

         // Button i takes glyphs 2i for slots 0 and 4 and 2i + 1 for slot 2.
         offset = i << 1;
         token[0] = g[offset];
         token[4] = g[offset];
         token[2] = g[offset | 1];
         MolButton mb = b[i];
         mb.setFont(this.smallFont2);
         mb.setColor(this.getBackground());
         mb.setEncodedImages(token);

         for(int j = 0; j < token.length; ++j) {
            token[j] = null;
         }

         gc.gridx = col;
         gc.gridy = 0;
         this.primaryComponents.addElement(mb);
         this.primaryComponents.addElement(gc.clone());
         gc.gridx = 0;
         gc.gridy = altcol;
         this.alternateComponents.addElement(mb);
         this.alternateComponents.addElement(gc.clone());
         col += 2;
         altcol += 2;
      }

      this.copyGlyphs = new String[5];
      this.copyGlyphs[0] = "10220YY02080G0W002040G4H04H00E00y10W300E00360pc12488GWW012248miP0CO0";
      this.copyGlyphs[4] = this.copyGlyphs[0];
      this.copyGlyphs[2] = "10140H4104080W0010208We808900E00y10W300E00360pc12488GWW012248miP0CO0";
      this.pasteGlyphs = new String[5];
      // The paste glyphs are the same ones the copy button got above.
      this.pasteGlyphs[0] = this.pasteGlyphs[4] = g[2];
      this.pasteGlyphs[2] = g[3];
      this.buildZoomPanel(gc);
      this.buildHelpButton(gc);
   }

   private void buildZoomPanel(GridBagConstraints gc) {
      this.zoomPanel = new Panel();
      GridBagLayout gbl = new GridBagLayout();
      this.zoomPanel.setLayout(gbl);
      // The panel is stored now; its constraints are appended at the end of this method,
      // completing the pair.
      this.primaryComponents.addElement(this.zoomPanel);
      MolButton label = new MolButton("Zoom");
      label.setFont(this.plainFont);
      label.setFlags(1);
      gc.gridheight = 1;
      gc.gridwidth = 3;
      gc.gridx = 0;
      gc.gridy = 0;
      this.zoomPanel.add(label);
      gbl.setConstraints(label, gc);
      this.zoomInButton = new MolButton((String)null);
      this.zoomInButton.setLabels("Zoom in", (String)null);
      String[] g = new String[]{"107mOGI8Yel8YGIuOS7E07020", null, null, null, null};
      this.zoomInButton.setColor(this.getBackground());
      this.zoomInButton.setEncodedImages(g);
      // These weight and width settings stay in the shared gc and carry into buildHelpButton.
      gc.weightx = 0.05D;
      gc.gridwidth = 1;
      gc.gridy = 1;
      gbl.setConstraints(this.zoomInButton, gc);
      this.zoomPanel.add(this.zoomInButton);
      this.zoomOutButton = new MolButton((String)null);
      this.zoomOutButton.setLabels("Zoom Out", (String)null);
      String[] g2 = new String[]{"1u0632214z5142267uE0S0u0G", null, null, null, null};
      this.zoomOutButton.setColor(this.getBackground());
      this.zoomOutButton.setEncodedImages(g2);
      gc.gridwidth = 1;
      gc.gridy = 1;
      gc.gridx = 2;
      gbl.setConstraints(this.zoomOutButton, gc);
      this.zoomPanel.add(this.zoomOutButton);
      this.autoscaleButton = new MolButton((String)null);
      this.autoscaleButton.setLabels("Autoscale", (String)null);
      String[] g3 = new String[]{"1m3CC482G2G48O6m3W1W1W1W1", null, null, null, null};
      this.autoscaleButton.setColor(this.getBackground());
      this.autoscaleButton.setEncodedImages(g3);
      gc.gridx = 1;
      gbl.setConstraints(this.autoscaleButton, gc);
      this.zoomPanel.add(this.autoscaleButton);
      // Zoom panel goes to column 17 spanning both rows.
      gc.gridx = 17;
      gc.gridy = 0;
      gc.gridwidth = 1;
      gc.gridheight = 2;
      this.primaryComponents.addElement(gc.clone());
   }

   private void buildHelpButton(GridBagConstraints gc) {
      this.helpButton = new MolButton(" ? ");
      this.helpButton.setLabels("Help", (String)null);
      this.helpButton.setFont(this.helpFont);
      gc.anchor = 13;
      gc.fill = 3;
      gc.gridwidth = 1;
      gc.gridheight = 2;
      gc.gridx = 18;
      gc.gridy = 0;
      // Help sits at column 18, anchored east, with the weight left by buildZoomPanel.
      this.primaryComponents.addElement(this.helpButton);
      this.primaryComponents.addElement(gc.clone());
   }

   /**
    * Fills the panels for the current toggles: view-only shows only its own toggle, rearranged
    * moves buttons into alternatePanel, otherwise everything goes into primaryPanel.
    */
   private void rebuildButtonLayout() {
      boolean viewOnly = this.viewOnlyButton.isPressed();
      this.sideButtonsPanel.setLayout(new GridLayout(viewOnly ? 1 : 3, 1));
      if (!viewOnly) {
         int i;
         GridBagLayout gbl;
         Component m;
         // Rearranged leaves primaryPanel with zoom, templates and help in one row.
         if (this.rearrangeButton.isPressed()) {
            this.alternatePanel.setLayout(gbl = new GridBagLayout());

            for(i = 0; i < this.alternateComponents.size(); i += 2) {
               m = (Component)this.alternateComponents.elementAt(i);
               gbl.setConstraints(m, (GridBagConstraints)this.alternateComponents.elementAt(i + 1));
               this.alternatePanel.add(m);
            }

            this.primaryPanel.setLayout(gbl = new GridBagLayout());
            GridBagLayout pgbl = (GridBagLayout)this.primaryPanel.getLayout();
            GridBagConstraints pgbc = new GridBagConstraints();
            pgbc.gridx = 0;
            pgbc.gridy = 0;
            pgbc.weightx = 0.2D;
            pgbc.weighty = 1.0D;
            pgbc.fill = 1;
            pgbl.setConstraints(this.zoomPanel, pgbc);
            this.primaryPanel.add(this.zoomPanel);
            pgbc.weightx = 1.0D;
            pgbc.gridx = 1;
            pgbl.setConstraints(this.templatePanelHolder, pgbc);
            this.primaryPanel.add(this.templatePanelHolder);
            pgbc.weightx = 0.05D;
            pgbc.fill = 3;
            pgbc.anchor = 13;
            pgbc.gridx = 2;
            pgbl.setConstraints(this.helpButton, pgbc);
            this.primaryPanel.add(this.helpButton);
         } else {
            this.primaryPanel.setLayout(gbl = new GridBagLayout());

            for(i = 0; i < this.primaryComponents.size(); i += 2) {
               m = (Component)this.primaryComponents.elementAt(i);
               gbl.setConstraints(m, (GridBagConstraints)this.primaryComponents.elementAt(i + 1));
               this.primaryPanel.add(m);
            }
         }

         // Detach and rearrange toggles are hidden in view-only mode.
         this.sideButtonsPanel.add(this.detachButton);
         this.sideButtonsPanel.add(this.rearrangeButton);
      }

      this.sideButtonsPanel.add(this.viewOnlyButton);
      String jv = System.getProperty("java.version");
      // Java 1.0 AWT or version 1.1 needs an explicit layout pass.
      if (JAVA10AWT || jv.equals("1.1")) {
         this.layout();
      }

   }

   /**
    * Builds one tool button per molecule, centred at the origin and drawn with a small painter;
    * all non-bond buttons share one scale.
    */
   private MolButton[] createMoleculeButtons(Molecule[] molecules) {
      MolButton[] buttons = new MolButton[molecules.length];
      double normScale = Double.MAX_VALUE;
      boolean breakLine = false;

      for(int i = 0; i < molecules.length; ++i) {
         Molecule m = molecules[i];
         if (m.getProperty("endrow") != null) {
            breakLine = true;
         }

         if (m.getNodeCount() == 2) {
            MolAtom a0 = m.getAtom(0);
            MolAtom a1 = m.getAtom(1);
            int atno = a0.getAtno();
            // Two atoms of the same number, 0 or 6, get no implicit hydrogens.
            if (atno == a1.getAtno() && (atno == 0 || atno == 6)) {
               a0.setImplicitHcount(0);
               a1.setImplicitHcount(0);
            }
         }

         MoleculeGraph mg = m.getGraphUnion();

         for(int a = 0; a < mg.getAtomCount(); ++a) {
            MolAtom ma = mg.getAtom(a);
            // Flag bits under mask 8 are set to 0 on each atom.
            ma.setFlags(0, 8);
         }

         DPoint3 center = m.calcCenter();
         CTransform3D tr = new CTransform3D();
         tr.setTranslation(-center.x, -center.y, -center.z);
         m.transform(tr);
         m.setLocation(new DPoint3(0.0D, 0.0D, 0.0D));
         MolPainterCommon common = new MolPainterCommon();
         common.setWireThickness(0.125D);
         common.setBondWidth(0.2D);
         common.setSmoothLines(false);
         MolPainter painter = new MolPainter(common);
         painter.setAtomSize(0.8D);
         // The fixed options always get bit 1048576 from the panel, as action keeps them in sync.
         int dispOptions = 8389636;
         dispOptions |= this.getDispopts() & 1048576;
         painter.getCommon().setOptions(dispOptions);
         painter.setBoundsFor(m, true);
         // Bonds and lone polylines use scale 18; the others feed the smallest scale that fits 200
         // by 35, but only before the first endrow.
         if (isBondOrPolyline(m)) {
            painter.setScale(18.0D);
         } else if (!breakLine) {
            Dimension size = new Dimension(200, 35);
            double scale = painter.maxScale(size);
            if (scale < normScale) {
               normScale = scale;
            }
         }

         // Label from the first S-group subscript when ligands exist, else the abbreviation
         // property.
         String abbr = null;
         if (m.getSgroupLigands() != null) {
            abbr = m.getSgroup(0).getSubscript();
         }

         if (abbr == null) {
            abbr = m.getProperty("abbreviation");
         }

         SketchMode sk = this.getEditor().createSM(m, false, this);
         MolButton b = new SketchButton(abbr, 2, sk);
         b.setFont(this.tinyFont);
         String name = m.getName();
         b.setClickDelay(500);
         b.setPainter(painter);
         b.setLabels(name, name);
         buttons[i] = b;
      }

      // Any endrow gives scale 12; otherwise the smallest fit is rounded, unless that drops below
      // 5: 17.6 becomes 18, 4.3 stays 4.3.
      double si = 12.0D;
      if (!breakLine) {
         si = Math.round(normScale);
         if (si < 5.0D) {
            si = normScale;
         }
      }

      for(int i = 0; i < molecules.length; ++i) {
         if (!isBondOrPolyline(molecules[i])) {
            buttons[i].getPainter().setScale(si);
         }
      }

      return buttons;
   }

   private static boolean isBondOrPolyline(Molecule m) {
      MDocument doc = m.getDocument();
      // True for a bond, or a document holding only one MPolyline.
      return m.isBond() || doc != null && doc.containsOnlyOne(mPolylineClass == null ? (mPolylineClass = loadClassByName("beldetia.struc.graphics.MPolyline")) : mPolylineClass);
   }

   /**
    * Takes a panel index: 0 shows the chooser row, n shows group n - 1.
    */
   private void selectTemplatePanel(int i) {
      i = i - 1;
      if (i >= 0) {
         // A group with its own window opens that window, loading it on first use, and the holder
         // keeps showing the current group.
         if (this.templateSlots[i][3] != null) {
            Frame tf;
            if ((tf = (Frame)this.templateSlots[i][4]) != null) {
               this.showWindow(tf);
            } else {
               CallbackIface iface = null;
               this.beginHourglass();

               try {
                  iface = (CallbackIface)MarvinModule.load("sketch.awt.TemplateFrame", this);
               } catch (SecurityException e) {
                  this.firewallError(e, null);
               } finally {
                  this.endHourglass();
               }

               if (iface != null) {
                  iface.callback("createAndShow", new Object[]{this.templateSlots[i][0], this.templatePanels[i + 1], this, this.templateSlots[i][2]});
                  this.templateSlots[i][4] = iface;
               }
            }

            i = this.selectedTemplateIndex;
         }

         // The previous group's chooser button is released on switching.
         if (this.selectedTemplateIndex != i) {
            ((MolButton)this.templateSlots[this.selectedTemplateIndex][2]).setPressed(false);
            this.selectedTemplateIndex = i;
         }
      }

      GridBagLayout gbl = (GridBagLayout)this.templatePanelHolder.getLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      this.templatePanelHolder.removeAll();
      gbc.fill = 3;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weighty = 1.0D;
      // Extra templates come first with no stretch; the chosen panel takes the rest, then the
      // group button.
      if (this.fixedPanel != null && this.fixedPanel.countComponents() != 0) {
         gbc.weightx = 0.0D;
         this.templatePanelHolder.add(this.fixedPanel);
         gbl.setConstraints(this.fixedPanel, gbc);
      }

      Container p = this.templatePanels[i + 1];
      gbc.fill = 1;
      gbc.gridx = 1;
      gbc.weightx = 1.0D;
      gbl.setConstraints(p, gbc);
      this.templatePanelHolder.add(p);
      this.templatePanelHolder.add(this.templateGroupButton);
      this.validate();
      this.templatePanelHolder.validate();
   }

   /**
    * Swaps applet content between the panel and the overview button; panels with a parent are left
    * alone.
    */
   private synchronized void updateHostContainer(boolean hideOnStart) {
      Applet applet = this.applet;
      if (this.getMVIndex() >= 0) {
         return;
      }
      if (hideOnStart) {
         Molecule m = this.canvas.getMolecule();
         MolButton b = this.mButton;
         Dimension bSize = MolButton.getContentSize(applet.size());
         if (b == null) {
            this.updateOverview();
            b = this.mButton = new MolButton((String)null, 1);
            this.mButton.setFlags(2);
            b.setLabels("Click to see sketcher window", "Click to hide sketcher window");
            b.setBackground(this.getBackground());
            b.setFixedSize(bSize);
         }

         if (this.mPainter == null) {
            this.createPainter(m, bSize);
         }

         b.setMolecule(m);
         b.setPainter(this.mPainter);
         // The panel is removed from the applet only when it is its single child.
         if (applet.countComponents() == 1 && applet.getComponent(0) == this) {
            applet.removeAll();
         }

         if (applet.countComponents() == 0) {
            applet.add(b);
         }

         this.updateOverview();
      } else {
         if (this.sketchFrame != null) {
            this.sketchFrame.removeAll();
         }

         // Any other single child, the overview button, makes room for the panel.
         if (applet.countComponents() == 1 && applet.getComponent(0) != this) {
            applet.removeAll();
         }

         if (applet.countComponents() == 0) {
            applet.add(this);
         }
      }

      this.canvas.giveFocus();
   }

   /**
    * op 0 pastes, 1 copies as mrv, 2 as SMILES, 3 cuts.
    */
   private synchronized void clipboardAction(int op) {
      if (op == 0) {
         String clip = getMClipboardString();
         if (clip != null) {
            // An empty sketch takes the clipboard as its molecule; otherwise it is loaded with
            // 131073 and becomes a centred mode to place.
            if (this.getEditor().isEmpty()) {
               this.setMol(clip, (String)null);
            } else {
               this.startLoader(clip, (String)null, 131073L, false);
            }
         }
      } else {
         try {
            String mime = op == 2 ? "smiles" : "mrv";
            MDocument st = this.getEditor().getMolSelection().getDocument();
            setMClipboardMol(st, mime);
         } catch (SecurityException e) {
            this.firewallError(e, null);
         }

         // Cutting deletes after copying and switches edit items to the no-selection state.
         if (op == 3) {
            this.canvas.deleteIfSelected();
            this.setEditItemsEnabled(false);
         }

         this.canvas.applyEditAndRepaint();
         this.updateOverview();
      }

   }

   /**
    * A new painter copying chirality support, bond width and atom size from the panel; bounds and
    * scale are set only when given.
    */
   private void createPainter(Molecule indicator, Dimension size) {
      MolPainterCommon common = new MolPainterCommon();
      common.setChiralitySupport(this.painterCommon.getChiralitySupport());
      common.setBondWidth(this.painterCommon.getBondWidth());
      MolPainter painter = new MolPainter(common);
      painter.setAtomSize(this.atomSize);
      if (indicator != null) {
         painter.setBoundsFor(indicator, false);
      }

      if (size != null) {
         painter.setScreen(size);
         painter.setScale(painter.maxScale(size));
      }

      this.mPainter = painter;
   }

   protected String getHelpParameterName() {
      return "sketchHelp";
   }

   protected String getQuickHelpParameterName() {
      return "sketchQuickHelp";
   }

   /**
    * Null items are skipped and a NullPointerException from the item is swallowed.
    */
   public static final void setMenuItemEnabled(MenuItem mi, boolean enable) {
      if (mi != null) {
         try {
            mi.enable(enable);
         } catch (NullPointerException e) {
         }
      }

   }

   public static final void setCheckboxMenuItemState(CheckboxMenuItem mi, boolean enable) {
      if (mi != null) {
         try {
            mi.setState(enable);
         } catch (NullPointerException e) {
         }
      }

   }

   static Class loadClassByName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         // A missing class becomes NoClassDefFoundError with the same message.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
