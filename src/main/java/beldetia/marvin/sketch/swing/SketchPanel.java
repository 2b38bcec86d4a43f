/*
 * Builds the sketcher panel: a SketchCanvas with its own scrollbars in the centre and a dockable
 * JToolBar of atom, bond, edit, zoom, help and template buttons, kept in two parallel
 * component/constraint lists, one per toolbar orientation. Menu actions, toolbar mouse releases
 * and key releases all end up as calls on the canvas's MolEditor, while pressButton and releaseAll
 * keep the button that matches the current sketch mode highlighted. Templates, extra templates and
 * abbreviation groups arrive asynchronously through startLoader, and callback dispatches each
 * finished loader by its numeric id. Inside an applet the panel can move into its own JFrame and
 * leave a thumbnail button behind; shared state is mostly touched under getMolPanelLock,
 * abbreviation data under abbrevLock.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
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
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.CGraph;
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
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ToolBarUI;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * Registers itself as the listener for its own toolbar buttons, the canvas (mouse and resize),
 * both scrollbars, every MAction it creates, and the detached sketch frame and periodic window
 * when they close.
 */
public class SketchPanel extends MolPanel implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener {
	private static final long serialVersionUID = 4141149488082011428L;
	/**
	 * Handed to the superclass constructor together with noneLabel, so both must be filled by the
	 * static block before any instance is built.
	 */
	private static final int[] transformModes;
	private static final String noneLabel;
	/**
	 * Column indices into each templates row. Column 0 holds the menu name and column 1 the loader
	 * source; column 3 (no constant) gets a Boolean once the template is laid out as a grid, which
	 * makes it open in its own window, and column 4 holds that window's CallbackIface after it is
	 * created.
	 */
	private static final int TEMPLATE_NAME = 0;
	private static final int TEMPLATE_SOURCE = 1;
	private static final int TEMPLATE_RESERVED = 2;
	private static final int TEMPLATE_FRAME = 4;
	/**
	 * Must stay above the static block, which reads it for noneLabel: static initialisers run in
	 * source order.
	 */
	private static final ResourceBundle resources = MolPanel.getResourceBundle(SketchPanel.class.getName());
	private MAction newAction;
	private MAction openAction;
	private MAction closeAction;
	private MAction saveAction;
	private MAction saveAsAction;
	private MAction printAction;
	private MAction undoAction;
	private MAction redoAction;
	private MAction cutAction;
	private MAction selectAllAction;
	private MAction hflipAction;
	private MAction vflipAction;
	private ToggleButtonAction absStereoAction;
	private MAction rlogicAction;
	private MAction createSgroupAction;
	private MAction attachDataAction;
	private MAction editDataAction;
	private MAction deleteDataAction;
	private MAction expandSgroupAction2;
	private MAction contractSgroupAction2;
	private MAction ungroupSgroupAction;
	private MAction removeSgroupAction;
	private MAction mapAtomsAction;
	private MAction unmapAtomsAction;
	private ToggleButtonAction detachModeAction;
	private ToggleButtonAction moreVisibleAction;
	private ToggleButtonAction toolbarVisibleAction;
	/**
	 * One entry per command of the registered MObjectPlugger; registerPlugger replaces the array,
	 * and the add/remove listener loops walk it.
	 */
	private MAction[] pluginActions = null;
	private MAction openMView2DAction;
	private MAction openMView3DAction;
	private ToggleButtonActionGroup selectionMoveGroup;
	private SketchCanvas canvas = null;
	/**
	 * Guards abbrevGroups, allTemplateMolecules and the keyboard input setters. It is transient,
	 * so readObject recreates it before the rebuild methods synchronize on it; synchronizing on a
	 * null field would throw.
	 */
	private transient Object abbrevLock = new Object();
	private transient KeyboardInput keyboardInput;
	private boolean menubarEnabled = true;
	/**
	 * When true, closing the detached sketch frame with its close box also puts the sketcher back
	 * into the applet's own content pane.
	 */
	private boolean undetachByX = true;
	private JFrame sketchFrame = null;
	/**
	 * Thumbnail button shown in the applet's content pane while the sketcher is detached; created
	 * lazily by setDetachedLayout.
	 */
	private MolButton detachedButton = null;
	/**
	 * Painter shared by the detached thumbnail and autoScale; autoScale uses its maxScale to find
	 * the zoom that fits the molecule into the canvas.
	 */
	private MolPainter thumbnailPainter = null;
	private JToolBar toolbar;
	private boolean verticalToolbar;
	/**
	 * Set to true only when the Shift key itself is the key pressed; pressing any other key clears
	 * it, so only a lone Shift press and release cycles the move mode in keyReleased.
	 */
	private boolean shiftDown = false;
	private boolean ctrlDown = false;
	/**
	 * Template table with 256 rows of 5 columns. Rows below templateCount are the toolbar and menu
	 * templates; rows 128 to 255 are user slots whose specs are saved in the user settings and
	 * whose S-groups feed the abbreviation groups. Row i is loaded with loader id 65536 + i.
	 */
	private Object[][] templates = new Object[256][5];
	private JPanel extraTemplatePanel;
	private String extraTemplatesSource = null;
	private Molecule[] defaultAbbrevGroups = null;
	private String abbrevGroupsSource = null;
	/**
	 * Indexed by slot number minus 128, so slot 128 maps to 0 and slot 255 to 127;
	 * storeTemplateMolecules fills both this and templateMoleculeSets.
	 */
	private Molecule[][] templateAbbrevGroups = new Molecule[128][];
	private Molecule[][] templateMoleculeSets = new Molecule[128][];
	/**
	 * Merged list built by rebuildAbbrevGroups, unique by S-group subscript ignoring case; passed
	 * to the keyboard input and to the More window.
	 */
	private Molecule[] abbrevGroups = null;
	private Molecule[] allTemplateMolecules = null;
	private JMenu appletFileMenu = null;
	private JMenu appletEditMenu = null;
	private JMenu appletViewMenu = null;
	private JMenu appletToolsMenu = null;
	private JMenu appletInsertMenu = null;
	private JMenu appletHelpMenu = null;
	/**
	 * Index 0 is the S-group menu of the applet or root pane menu bar (buildType 0), index 1 that
	 * of the detached frame's menu bar (buildType 1); getEditSgroupMenu picks by isDetached.
	 */
	private JMenu[] sgroupMenus = new JMenu[2];
	/**
	 * Indexed [template][buildType]; the two check box items of one template always have their
	 * state copied onto each other in handleTemplateMenuItem.
	 */
	private JCheckBoxMenuItem[][] templateMenuItems;
	private JPanel[] templatePanels;
	/**
	 * Index of the template panel currently shown in the toolbar's template area; starts at 0, the
	 * first template, which loadTemplates loads eagerly.
	 */
	private int selectedTemplate;
	private int templateCount;
	private JPanel templateArea;
	/**
	 * Both lists hold alternating entries, a Component followed by its GridBagConstraints;
	 * setVerticalToolbar reads them two at a time, so every added component must be followed by
	 * its constraints.
	 */
	private Vector horizontalItems;
	private Vector verticalItems;
	/**
	 * Buttons that releaseAll deselects and pressButton searches for the current mode. pressButton
	 * casts every element to SketchButton; the More button is kept out so it is never deselected
	 * by a mode change.
	 */
	private Vector sketchButtons = new Vector();
	private MolButton moreButton;
	private BondButton bondButton;
	private ReactionButton reactionButton;
	private MolButton selectButton;
	private MolButton eraseButton = null;
	private MolButton copyButton = null;
	/**
	 * Image sets that setEditActionsEnabled swaps onto the copy button: copyImages while there is
	 * a selection, pasteImages otherwise.
	 */
	private String[] copyImages = null;
	private String[] pasteImages = null;
	private JPanel zoomPanel;
	private MolButton zoomInButton;
	private MolButton zoomOutButton;
	private MolButton autoscaleButton;
	private MolButton undoButton;
	private MolButton redoButton;
	private MolButton helpButton;
	private CallbackIface periodicFrame;
	private JScrollBar horizontalScrollBar;
	private JScrollBar verticalScrollBar;
	/**
	 * While false, the next setScrollPosition ignores the requested position and centres the view
	 * on the molecule bounds; setMol and autoScale clear it.
	 */
	private boolean scrollInitialized;
	private Font atomButtonFont = new Font("SansSerif", Font.BOLD, 12);
	private Font helpFont = new Font("SansSerif", Font.BOLD, 18);
	private Font smallButtonFont = new Font("SansSerif", Font.BOLD, 10);
	private Font templateFont = new Font("SansSerif", Font.BOLD, 8);
	private Font zoomLabelFont = new Font("SansSerif", Font.PLAIN, 10);
	/**
	 * Current zoom scale; stays 0 until applyParameters, which first sets 26.4 as the default.
	 */
	private double scale = 0.0;
	/**
	 * Non-negative when this sketcher edits one molecule of a parent viewer; leaving window mode
	 * then hands the document back through getParentPanel instead of hiding a frame.
	 */
	private int mviewIndex;
	private JRootPane menuRootPane;
	private transient DnD dnd = null;
	private CallbackIface rlogicDialog = null;
	private CallbackIface sgroupCreationDialog = null;
	private CallbackIface attachDataDialog = null;
	private String molLoaderFinishedEvent = null;
	/**
	 * Record the last action from a menu item or Action and its time, so keyReleased can drop the
	 * release of the mnemonic key that fired it.
	 */
	private transient ActionEvent lastMenuAction = null;
	private transient long lastActionTime = 0L;
	/**
	 * Start at -1000 and -1 so the very first isExitCanceled call shows the dialog.
	 */
	private transient long lastExitDialogTime = -1000L;
	private transient int lastExitDialogResult = -1;

	static {
		// Fixed transform mode list given to the superclass constructor.
		transformModes = new int[3];
		transformModes[0] = 0;
		transformModes[1] = 1;
		transformModes[2] = 3;
		noneLabel = resources.getString("viewTransformNoneLabel");
	}

	public SketchPanel(Component desktop, int flags, int iMViewIndex, JRootPane rootPane, UserSettings settings) {
		super(desktop, flags, settings, transformModes, noneLabel);
		// Clears option bits 0x38 (bits 3 to 5) of the shared painter; the trailing "| 0" adds
		// nothing. resetSketchMode clears the same bits through setDispopts.
		this.painterCommon.setOptions(this.painterCommon.getOptions() & ~0x38 | 0);
		this.painterCommon.setSketching(true);
		// The canvas must exist before registerPlugger, initActions and KeyboardInput, because
		// they all reach the editor through canvas.getEditor().
		this.canvas = new SketchCanvas(this);
		// registerPlugger fills pluginActions, which registerActionListener iterates a few lines
		// later, so the order must stay.
		registerPlugger(new MObjectPlugger());
		initActions();
		initDragAndDropCollections();
		registerActionListener(this);
		this.mviewIndex = iMViewIndex;
		this.menuRootPane = rootPane;
		this.keyboardInput = new KeyboardInput(getEditor());
		setLayout(new BorderLayout());
		Container canvasPanel = new JPanel(new BorderLayout());
		canvasPanel.add(this.canvas, "Center");
		// JScrollBar(1) is vertical, JScrollBar(0) horizontal; allowKeyListener lets key events
		// reaching the scrollbars come to this panel, which matters because requestKeyboardFocus
		// focuses the horizontal bar inside an applet.
		canvasPanel.add(this.verticalScrollBar = new JScrollBar(1), "East", 0);
		this.verticalScrollBar.addAdjustmentListener(this);
		MolPanel.allowKeyListener(this.verticalScrollBar, this);
		canvasPanel.add(this.horizontalScrollBar = new JScrollBar(0), "South", 1);
		this.horizontalScrollBar.addAdjustmentListener(this);
		MolPanel.allowKeyListener(this.horizontalScrollBar, this);
		add(canvasPanel, "Center");
		GridBagLayout layout = new GridBagLayout();
		this.toolbar = new JToolBar();
		// On Java 1.5 the toolbar background is replaced by a plain Color with the same RGB; a
		// plain Color is not a UIResource, so a later look-and-feel installation leaves it in
		// place. setSkin repeats this after switching to Metal.
		if (System.getProperty("java.version").startsWith("1.5")) {
			Color background = this.toolbar.getBackground();
			if (background != null) {
				int rgb = background.getRGB();
				Color color = new Color(rgb);
				this.toolbar.setBackground(color);
			}
		}
		// Orientation changes made by dragging the toolbar come back through propertyChange, which
		// rebuilds the toolbar layout with setVerticalToolbar.
		this.toolbar.addPropertyChangeListener(this);
		this.toolbar.setLayout(layout);
		this.verticalItems = new Vector();
		this.horizontalItems = new Vector();
		// Atom buttons and edit buttons are added to both item lists first; the zoom and help
		// entries use relative (-1) positions, so they follow whatever was placed before them.
		buildAtomButtons();
		buildEditButtons();
		this.templateArea = new JPanel();
		this.templateArea.setLayout(new GridLayout(1, 1));
		// Horizontal layout: the template area starts at column 5, row 2 (under the edit buttons,
		// which occupy rows 0 and 1), spans the remaining columns (gridwidth 0 is REMAINDER), is
		// two rows tall and takes all spare width; fill 1 is BOTH.
		GridBagConstraints horizontalConstraints = new GridBagConstraints();
		horizontalConstraints.gridx = 5;
		horizontalConstraints.gridy = 2;
		horizontalConstraints.gridwidth = 0;
		horizontalConstraints.gridheight = 2;
		horizontalConstraints.weightx = 1.0D;
		horizontalConstraints.fill = 1;
		this.horizontalItems.addElement(this.templateArea);
		this.horizontalItems.addElement(horizontalConstraints);
		this.extraTemplatePanel = new JPanel();
		GridBagConstraints verticalConstraints = new GridBagConstraints();
		// Vertical layout mirrors this: column 2, row 5 downwards to the end, taking all spare
		// height.
		verticalConstraints.gridx = 2;
		verticalConstraints.gridy = 5;
		verticalConstraints.gridwidth = 3;
		verticalConstraints.gridheight = 0;
		verticalConstraints.weighty = 1.0D;
		verticalConstraints.fill = 1;
		this.verticalItems.addElement(this.templateArea);
		this.verticalItems.addElement(verticalConstraints);
		// Fills the toolbar from the horizontal list. The template area still has its GridLayout
		// here, so the GridBag branch of setVerticalToolbar, which would index templatePanels, is
		// skipped.
		setVerticalToolbar(false);
		addPropertyChangeListener(this);
		// Cleared just before initDragAndDrop so a fresh DnD helper is created.
		this.dnd = null;
		initDragAndDrop();
		this.canvas.addMouseListener(this);
		this.canvas.addComponentListener(this);
		addMouseListener(this);
	}

	/**
	 * Steps through the three selection move modes on each call, skipping disabled ones, and
	 * leaves move mode entirely after the last. With one selected point only item 0 is enabled:
	 * from -1 it goes to 0 (translate); the next call finds 1 and 2 disabled, reaches 3, clears
	 * the selection and sets editor move mode 0. With nothing selected item 0 is disabled and
	 * nothing happens.
	 */
	protected void cycleMoveMode() {
		this.navmodeGroup.setSelectedIndex(-1);
		if (this.selectionMoveGroup.getItemEnabled(0)) {
			int nextIndex = this.selectionMoveGroup.getSelectedIndex() + 1;
			while (nextIndex < 3 && !this.selectionMoveGroup.getItemEnabled(nextIndex)) {
				nextIndex++;
			}
			if (nextIndex < 3) {
				this.selectionMoveGroup.setSelectedIndex(nextIndex);
				applyMoveMode();
			} else  {
				this.selectionMoveGroup.setSelectedIndex(-1);
				getEditor().setMoveMode(0, false);
				resetSketchMode(false);
				this.canvas.repaint();
			}
		}
	}

	/**
	 * Cycles the navigation mode index -1, 0, 1 and back to -1: below 1 the index is incremented,
	 * otherwise it is reset.
	 */
	protected void refreshView() {
		int index = this.navmodeGroup.getSelectedIndex();
		this.navmodeGroup.setSelectedIndex((index < 1)?(index + 1):(-1));
	}

	/**
	 * Keeps the File menu's open action in step with the superclass flag; setSaveEnabled does the
	 * same for save and save as.
	 */
	protected void setLoadEnabled(boolean enabled) {
		super.setLoadEnabled(enabled);
		this.openAction.setEnabled(enabled);
	}

	protected void setSaveEnabled(boolean enabled) {
		super.setSaveEnabled(enabled);
		this.saveAction.setEnabled(enabled);
		this.saveAsAction.setEnabled(enabled);
	}

	/**
	 * Parses a fixed spec in which each button label is followed by four grid numbers (column,
	 * row, width, height); for example Cl at column 4, row 1, one cell. Labels of up to two
	 * characters are padded with spaces, so "C" shows as " C ". Each button's mode is chosen from
	 * its label: charge, bond, More, or an element symbol.
	 */
	private void buildAtomButtons() {
		setTokenText(":H:0:0:1:1:C:1:0:1:1:N:2:0:1:1:O:3:0:1:1:F:4:0:1:1:-:0:1:1:1:+:1:1:1:1:P:2:1:1:1:S:3:1:1:1:Cl:4:1:1:1:Br:4:2:1:1:I:4:3:1:1:Bond:0:2:2:2:More:2:2:2:2");
		while (this.tokenSource != null) {
			MolPainter painter = null;
			Dimension size = new Dimension(22, 19);
			Font font = this.atomButtonFont;
			String label = nextToken();
			String symbol = label;
			if (label.length() <= 2) {
				label = " " + label + " ";
			}
			int atno = 0;
			int charge = 0;
			MolButton button = null;
			String toolTip;
			// The minus and plus buttons carry an atom with atomic number 0 and charge -1 or +1,
			// so their AtomSM changes only the charge.
			if (symbol.equals("-")) {
				charge = -1;
				toolTip = "Decrease charge [-]";
			} else if (symbol.equals("+")) {
				charge = 1;
				toolTip = "Increase charge [+]";
			} else if (symbol.equals("Bond")) {
				toolTip = "Draw with single bonds or increase bond type [1]";
				painter = MolPainter.createBondPainter();
				painter.getCommon().setBondsOnly(true);
				size = null;
				font = this.smallButtonFont;
				BondSM bondMode = new BondSM(getEditor(), 1);
				button = this.bondButton = new BondButton(this, bondMode);
				button.setSelected(true);
				setSketchMode(bondMode, false, false, false, false);
			} else if (symbol.equals("More")) {
				// Its enabled state copies moreVisibleAction, so initActions must run before this
				// method.
				this.moreButton = button = new MolButton("More", 1);
				toolTip = "More atom and bond types [Ctrl-M]";
				size = null;
				this.moreButton.setEnabled(this.moreVisibleAction.isEnabled());
			} else  {
				// Any other label is taken as an element symbol; its tooltip is the element name
				// from MolAtom.nameOf.
				atno = MolAtom.numOf(symbol);
				toolTip = MolAtom.nameOf(atno);
			}
			AtomSM atomMode = null;
			if (atno != 0 || charge != 0) {
				MolAtom atom = new MolAtom(atno, 0.0D, 0.0D, 0.0D);
				if (charge != 0) {
					atom.setCharge(charge);
				}
				atomMode = new AtomSM(getEditor(), atom);
			}
			if (button == null && atomMode != null) {
				button = new SketchButton(label, 2, atomMode);
			}
			if (toolTip != null) {
				button.setToolTipText(toolTip);
			}
			button.setBackground(getBackground());
			button.setFont(font);
			button.setPainter(painter);
			button.setFixedSize(size);
			button.addMouseListener(this);
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = 1;
			// Every label must be followed by four integers in the spec, otherwise
			// Integer.parseInt fails.
			constraints.gridx = Integer.parseInt(nextNonEmptyTokenOr(""));
			constraints.gridy = Integer.parseInt(nextNonEmptyTokenOr(""));
			constraints.gridwidth = Integer.parseInt(nextNonEmptyTokenOr(""));
			constraints.gridheight = Integer.parseInt(nextNonEmptyTokenOr(""));
			// The same constraints object goes into both lists, so the atom block keeps one
			// position in both toolbar orientations.
			this.horizontalItems.addElement(button);
			this.horizontalItems.addElement(constraints);
			this.verticalItems.addElement(button);
			this.verticalItems.addElement(constraints);
			// The More button opens a window rather than choosing a mode, so it stays out of
			// sketchButtons.
			if (button != this.moreButton) {
				this.sketchButtons.addElement(button);
			}
		}
	}

	/**
	 * Places the reaction button and then five buttons, two grid cells each: horizontally at
	 * columns 5, 7, 9, 11, 13, 15 on row 0, vertically at rows 4, 6, 8, 10, 12, 14 in column 0.
	 * The order is reaction, select, erase, copy, undo, redo; zoom and help are appended
	 * afterwards.
	 */
	private void buildEditButtons() {
		int gridx = 5;
		int gridy = 4;
		MolEditor editor = getEditor();
		this.reactionButton = new ReactionButton(this, 0);
		this.reactionButton.addMouseListener(this);
		this.sketchButtons.addElement(this.reactionButton);
		GridBagConstraints horizontalConstraints = new GridBagConstraints();
		horizontalConstraints.fill = 3;
		horizontalConstraints.weighty = 1.0D;
		horizontalConstraints.gridwidth = 2;
		horizontalConstraints.gridheight = 2;
		horizontalConstraints.gridx = gridx;
		horizontalConstraints.gridy = 0;
		this.horizontalItems.addElement(this.reactionButton);
		this.horizontalItems.addElement(horizontalConstraints);
		GridBagConstraints verticalConstraints = new GridBagConstraints();
		verticalConstraints.gridwidth = 2;
		verticalConstraints.gridheight = 2;
		verticalConstraints.gridx = 0;
		verticalConstraints.gridy = gridy;
		this.verticalItems.addElement(this.reactionButton);
		this.verticalItems.addElement(verticalConstraints);
		gridx += 2;
		gridy += 2;
		setTokenText(": Erase :Rubber::::::");
		MolButton[] editButtons = new MolButton[4];
		editButtons[0] = this.selectButton = new SketchButton(" Select ", 2, new SelectSM(editor));
		editButtons[1] = this.copyButton = new MolButton(" Copy ");
		editButtons[2] = this.undoButton = new MolButton(" Undo ");
		editButtons[3] = this.redoButton = new MolButton(" Redo ");
		this.sketchButtons.addElement(this.selectButton);
		this.selectButton.setToolTipText("Select atoms; move or rotate selection [Esc]");
		this.undoButton.setToolTipText("Undo [Ctrl-Z]");
		this.redoButton.setToolTipText("Redo [Ctrl-Y]");
		String[] signs = new String[8];
		signs[0] = "1000CpC300WWF06y0Gm33W6u2ImR4m4HmG010840WX004200mmW0y0600G000CpC3000";
		signs[1] = "1000mCpS000XF00y08m3ZX6u4Im34maGmG610G400W00220Omm01y0000800WpCp0000";
		signs[2] = "10360pc12488GWW012248miP0CO00E00u00m700E00H40H4104080W0010208We80890";
		signs[3] = "10360pc12488GWW012248miP0CO00E00u00m700E00I20YY02080G0W002040G4H04G0";
		signs[4] = "100000000000000000G00W100700+30y-1m-F0+-1m1F06m1G0600u000300C0000000";
		signs[5] = "100000000000000000G00W100700+-Fy--m--3+-Fm100600G0000000000000000000";
		signs[6] = "1000000000000000000W000600u00y70+-0y-3u-7m3EW3O06W0S00m0003000000000";
		signs[7] = "1000000000000000000W000600u0--7y--m--3--700E00O00W000000000000000000";
		// buttons counts the non-erase buttons 0 to 3, and signIndex = buttons * 2 selects their
		// image pair: select uses signs 0 and 1, copy 2 and 3, undo 4 and 5, redo 6 and 7. The
		// first of each pair goes into slots 0 and 4, the second into slot 2.
		int buttons = 0;
		String[] images = new String[5];
		for (int i = 0; i < 5; i++) {
			MolButton button;
			if (i != 1) {
				int signIndex = buttons << 1;
				images[0] = signs[signIndex];
				images[4] = signs[signIndex];
				images[2] = signs[signIndex | 1];
				button = editButtons[buttons];
				button.setImageSpecs(images);
				buttons++;
			} else  {
				// At i == 1 the erase button is made with a RubberSM and joins sketchButtons;
				// copy, undo and redo are plain buttons and are not modes.
				this.eraseButton = button = new SketchButton(" Erase ", 2, new RubberSM(editor));
				button.setToolTipText("Rubber [Delete]");
				images[0] = "1000000000000000000m70WW00n402Wtv0U7SuTEW080201408800V00000000000000";
				images[2] = "1000000000000000000+00440Oc0024tHGS72nT4408G0OW00110u300000000000000";
				images[3] = "100000000000000000u30GG0WP208G0711S84mHG0W01W120440WF000000000000000";
				images[1] = images[3];
				button.setImageSpecs(images);
				this.sketchButtons.addElement(button);
			}
			button.setBackground(getBackground());
			button.setFont(this.smallButtonFont);
			button.addMouseListener(this);
			// The images array is reused for every button. Erase fills slots 1 and 3, which the
			// following copy button does not set, so without this reset those slots would carry
			// over.
			for (int j = 0; j < images.length; j++) {
				images[j] = null;
			}
			GridBagConstraints buttonHorizontal = new GridBagConstraints();
			buttonHorizontal.fill = 3;
			buttonHorizontal.weighty = 1.0D;
			buttonHorizontal.gridwidth = 2;
			buttonHorizontal.gridheight = 2;
			buttonHorizontal.gridx = gridx;
			buttonHorizontal.gridy = 0;
			this.horizontalItems.addElement(button);
			this.horizontalItems.addElement(buttonHorizontal);
			GridBagConstraints buttonVertical = new GridBagConstraints();
			buttonVertical.gridwidth = 2;
			buttonVertical.gridheight = 2;
			buttonVertical.gridx = 0;
			buttonVertical.gridy = gridy;
			this.verticalItems.addElement(button);
			this.verticalItems.addElement(buttonVertical);
			gridx += 2;
			gridy += 2;
		}
		// pasteImages reuses signs 2 and 3, the set the copy button gets at build time, so the
		// copy button shows the paste images until setEditActionsEnabled(true) switches to
		// copyImages.
		this.copyImages = new String[5];
		this.copyImages[0] = "10220YY02080G0W002040G4H04H00E00y10W300E00360pc12488GWW012248miP0CO0";
		this.copyImages[4] = this.copyImages[0];
		this.copyImages[2] = "10140H4104080W0010208We808900E00y10W300E00360pc12488GWW012248miP0CO0";
		this.pasteImages = new String[5];
		this.pasteImages[0] = this.pasteImages[4] = signs[2];
		this.pasteImages[2] = signs[3];
		buildZoomButtons();
		buildHelpButton();
	}

	/**
	 * Builds a separate GridBag panel: a "Zoom" label across three columns on row 0, anchored
	 * NORTH (11), and zoom in, autoscale and zoom out on row 1. The panel itself is placed at a
	 * relative position after the preceding toolbar item.
	 */
	private void buildZoomButtons() {
		GridBagLayout layout = new GridBagLayout();
		this.zoomPanel = new JPanel(layout);
		MolButton zoomLabel = new MolButton("Zoom");
		zoomLabel.setFont(this.zoomLabelFont);
		zoomLabel.setLockFlags(1);
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridwidth = 3;
		labelConstraints.anchor = 11;
		labelConstraints.gridx = 0;
		labelConstraints.gridy = 0;
		this.zoomPanel.add(zoomLabel);
		layout.setConstraints(zoomLabel, labelConstraints);
		this.zoomInButton = new MolButton(null);
		String[] images = new String[5];
		images[0] = "107mOGI8Yel8YGIuOS7E07020";
		this.zoomInButton.setImageSpecs(images);
		this.zoomInButton.setToolTipText("Zoom in");
		this.zoomInButton.addMouseListener(this);
		GridBagConstraints zoomInConstraints = new GridBagConstraints();
		zoomInConstraints.gridx = 0;
		zoomInConstraints.gridy = 1;
		this.zoomPanel.add(this.zoomInButton);
		layout.setConstraints(this.zoomInButton, zoomInConstraints);
		this.autoscaleButton = new MolButton(null);
		images[0] = "1m3CC482G2G48O6m3W1W1W1W1";
		this.autoscaleButton.setImageSpecs(images);
		this.autoscaleButton.setToolTipText("Autoscale");
		this.autoscaleButton.addMouseListener(this);
		GridBagConstraints autoscaleConstraints = new GridBagConstraints();
		autoscaleConstraints.gridx = 1;
		autoscaleConstraints.gridy = 1;
		this.zoomPanel.add(this.autoscaleButton);
		layout.setConstraints(this.autoscaleButton, autoscaleConstraints);
		this.zoomOutButton = new MolButton(null);
		String[] zoomOutImages = new String[5];
		zoomOutImages[0] = "1u0632214z5142267uE0S0u0G";
		this.zoomOutButton.setImageSpecs(zoomOutImages);
		this.zoomOutButton.setToolTipText("Zoom out");
		this.zoomOutButton.addMouseListener(this);
		GridBagConstraints zoomOutConstraints = new GridBagConstraints();
		zoomOutConstraints.gridx = 2;
		zoomOutConstraints.gridy = 1;
		this.zoomPanel.add(this.zoomOutButton);
		layout.setConstraints(this.zoomOutButton, zoomOutConstraints);
		GridBagConstraints horizontalConstraints = new GridBagConstraints();
		horizontalConstraints.gridx = -1;
		horizontalConstraints.gridy = 0;
		horizontalConstraints.gridwidth = 3;
		horizontalConstraints.gridheight = 2;
		this.horizontalItems.addElement(this.zoomPanel);
		this.horizontalItems.addElement(horizontalConstraints);
		GridBagConstraints verticalConstraints = new GridBagConstraints();
		verticalConstraints.gridx = 0;
		verticalConstraints.gridy = -1;
		verticalConstraints.gridwidth = 2;
		verticalConstraints.gridheight = 3;
		this.verticalItems.addElement(this.zoomPanel);
		this.verticalItems.addElement(verticalConstraints);
	}

	/**
	 * Horizontally the help button is anchored EAST (13) and stretched vertically (fill 3);
	 * vertically it is anchored SOUTH (15) and stretched horizontally (fill 2), so it sits at the
	 * far end of the toolbar.
	 */
	private void buildHelpButton() {
		this.helpButton = new MolButton(" ? ");
		this.helpButton.setToolTipText("Help");
		this.helpButton.setFont(this.helpFont);
		this.helpButton.addMouseListener(this);
		GridBagConstraints horizontalConstraints = new GridBagConstraints();
		horizontalConstraints.anchor = 13;
		horizontalConstraints.fill = 3;
		horizontalConstraints.gridwidth = 1;
		horizontalConstraints.gridheight = 2;
		horizontalConstraints.gridx = -1;
		horizontalConstraints.gridy = 0;
		this.horizontalItems.addElement(this.helpButton);
		this.horizontalItems.addElement(horizontalConstraints);
		GridBagConstraints verticalConstraints = new GridBagConstraints();
		verticalConstraints.anchor = 15;
		verticalConstraints.fill = 2;
		verticalConstraints.gridwidth = 2;
		verticalConstraints.gridheight = 1;
		verticalConstraints.gridx = 0;
		verticalConstraints.gridy = -1;
		this.verticalItems.addElement(this.helpButton);
		this.verticalItems.addElement(verticalConstraints);
	}

	public String getAppletInfo() {
		return "MarvinSketch/Swing " + "4.0.5" + ", (C) 1998-2006 Example Software";
	}

	public String getProgName() {
		return "MarvinSketch/Swing";
	}

	public String getAboutPath() {
		return "beldetia/marvin/help/about-sketch.html";
	}

	/**
	 * Reads applet parameters and applies them in dependency order: editor limits and distances,
	 * scale, toolbar placement, templates, then the menu bar and detached layout. Parse, class
	 * loading and URL errors propagate as Throwable.
	 */
	protected void applyParameters() throws Throwable {
		this.scale = 26.4D;
		super.applyParameters();
		double stickdst = 0.3D;
		double mergedst = 0.1D;
		String scaleParam;
		if ((scaleParam = getParameter("scale|mag")) != null) {
			this.scale = Double.valueOf(scaleParam).doubleValue();
		}
		String menubarParam;
		if ((menubarParam = getParameter("menubar")) != null) {
			this.menubarEnabled = MolPanel.parseBoolean(menubarParam);
		}
		String undetachParam;
		if ((undetachParam = getParameter("undetachByX")) != null) {
			this.undetachByX = MolPanel.parseBoolean(undetachParam);
		}
		String stickdstParam;
		if ((stickdstParam = getParameter("stickdst")) != null) {
			stickdst = Double.valueOf(stickdstParam).doubleValue();
		}
		String mergedstParam;
		if ((mergedstParam = getParameter("mergedst")) != null) {
			mergedst = Double.valueOf(mergedstParam).doubleValue();
		}
		int undo = 50;
		String undoParam;
		if ((undoParam = getParameter("undo")) != null) {
			undo = Integer.parseInt(undoParam);
		}
		MolEditor editor = getEditor();
		// Allowed symbols are set before enableSyms further down, which disables every toolbar
		// button whose molecule the editor then rejects.
		editor.initAllowedSyms(getParameter("elements"), getParameter("extraBonds"), getParameter("queryAtoms"), getParameter("anyatom"), getParameter("atomStrings"));
		String reactionParam;
		if ((reactionParam = getParameter("reactionSupport")) != null) {
			editor.setReactionSupported(MolPanel.parseBoolean(reactionParam));
		}
		this.canvas.setAtomAndBondSize(getUserSettings().getAtomSize(), getBondWidth());
		setStickdst(stickdst);
		setMergedst(mergedst);
		setUndo(undo);
		this.canvas.setBackground(this.painterCommon.getBackground());
		// The field is zeroed before calling setScale so the "scale" property change reports old
		// 0; PropertyChangeSupport drops events whose old and new values are equal, so listeners
		// would otherwise miss the initial scale.
		double oldDpmm = this.scale;
		this.scale = 0.0D;
		setScale(oldDpmm);
		String moreParam;
		if ((moreParam = getParameter("moreEnabled")) != null) {
			this.moreVisibleAction.setEnabled(MolPanel.parseBoolean(moreParam));
			this.moreButton.setEnabled(MolPanel.parseBoolean(moreParam));
		}
		if (this.applet != null) {
			URL codeBase = this.applet.getCodeBase();
			this.defaultHelpURL = new URL(codeBase, "beldetia/marvin/help/sketch-index.html");
			this.defaultQuickHelpURL = new URL(codeBase, "beldetia/marvin/help/sketch.html");
		}
		boolean detach = false;
		boolean show = false;
		String detachParam;
		// Parses the lower-cased detach value. Example "show,size=500x400": "show" turns detached
		// mode on and makes the frame open, begin points just past "size=", width is read up to
		// the 'x' (500) and height up to the next ',' or the end (400). "hide" detaches without
		// opening the frame. A "size=" without an 'x' makes substring fail.
		if ((detachParam = getParameter("detach")) != null) {
			String detachLower = detachParam.toLowerCase();
			setDetachedMode(show = detachLower.indexOf("show") != -1);
			detach = show || detachLower.indexOf("hide") != -1;
			int begin = detachLower.indexOf("size=");
			if (begin != -1) {
				begin += 5;
				int end = detachLower.indexOf('x', begin);
				int width = Integer.parseInt(detachLower.substring(begin, end));
				end++;
				int heightEnd;
				if ((heightEnd = detachLower.indexOf(',', end)) == -1) {
					heightEnd = detachLower.length();
				}
				int height = Integer.parseInt(detachLower.substring(end, heightEnd));
				this.canvas.setCanvasSize(new Dimension(width, height));
			}
		}
		int orientation = 0;
		String verticalParam;
		// Only sets the orientation here; the toolbar is re-added on the west side below when the
		// orientation is vertical.
		if ((verticalParam = getParameter("verticalbar")) != null && MolPanel.parseBoolean(verticalParam)) {
			this.toolbar.setOrientation(1);
			orientation = 1;
		}
		String autoscaleParam;
		if ((autoscaleParam = getParameter("autoscale")) != null) {
			this.autoScale = MolPanel.parseBoolean(autoscaleParam);
		}
		String viewonlyParam;
		if ((viewonlyParam = getParameter("viewonly")) != null) {
			// viewonly=true unselects toolbarVisibleAction, which keeps the toolbar from being
			// re-added a few lines below.
			this.toolbarVisibleAction.setSelected(!MolPanel.parseBoolean(viewonlyParam));
		}
		String pluggerParam;
		if ((pluggerParam = getParameter("graphicsPlugger")) != null) {
			registerPlugger((MObjectPlugger)Class.forName(pluggerParam).newInstance());
		}
		// Removing first avoids adding the toolbar twice and lets it be reattached on the side
		// matching the orientation.
		remove(this.toolbar);
		if (isToolbarVisible()) {
			add(this.toolbar, (orientation != 0)?"West":"North", 0);
		}
		enableSyms();
		// templatePanels is cleared under the panel lock so no other code uses the old panel array
		// while the template table is refilled; loadTemplates creates the new array.
		synchronized (getMolPanelLock()) {
			this.templatePanels = null;
		}
		// Ten built-in templates as alternating name and source tokens; each pair fills one row.
		StringTokenizer tokenizer = new StringTokenizer("Generic:beldetia/marvin/templates/generic.t:Rings:beldetia/marvin/templates/rings.t:Amino Acids:beldetia/marvin/templates/aminoacids.t:Polycyclics:beldetia/marvin/templates/polycyclics.t:Aromatics:beldetia/marvin/templates/aromatics.t:Bridged Polycycles:beldetia/marvin/templates/bridged_polycycles.t:Bicycles:beldetia/marvin/templates/bicycles.t:Crown Ethers:beldetia/marvin/templates/crown_ethers.t:Cycloalkanes:beldetia/marvin/templates/cycloalkanes.t:Fullerenes:beldetia/marvin/templates/fullerenes.t", ":");
		this.templateCount = 0;
		while (tokenizer.hasMoreTokens()) {
			this.templates[this.templateCount][TEMPLATE_NAME] = tokenizer.nextToken();
			this.templates[this.templateCount][TEMPLATE_SOURCE] = tokenizer.nextToken();
			this.templateCount++;
		}
		this.abbrevGroupsSource = "beldetia/marvin/templates/default.abbrevgroup";
		// Parameters tmpls0 to tmpls255 overwrite rows. If any is given, templateCount becomes the
		// highest given index plus one: tmpls2 alone gives a count of 3 (two defaults and the
		// replaced row 2), while tmpls12 gives 13 with rows 10 and 11 empty, which buildMenuBar
		// skips because their names are null.
		int lastTemplate = -1;
		for (int i = 0; i < this.templates.length; i++) {
			String templateParam = getParameter("tmpls" + i);
			if (templateParam != null) {
				setTokenText(templateParam);
				this.templates[i][TEMPLATE_NAME] = nextToken();
				this.templates[i][TEMPLATE_SOURCE] = nextToken();
				lastTemplate = i;
			}
		}
		String extraParam;
		if ((extraParam = getParameter("xtmpls")) != null) {
			this.extraTemplatesSource = extraParam;
		}
		String abbrevParam;
		if ((abbrevParam = getParameter("abbrevgroups")) != null) {
			this.abbrevGroupsSource = abbrevParam;
		}
		if (lastTemplate >= 0) {
			this.templateCount = lastTemplate + 1;
		}
		if (this.templateCount > 0) {
			// Sized here because buildMenuBar stores each template's check box items into it.
			this.templateMenuItems = new JCheckBoxMenuItem[this.templateCount][2];
		}
		if (this.menubarEnabled) {
			buildMenuBar(this.menuRootPane, 0);
		}
		// Applies the detach parameter; with "show" setWinmode also opens the frame.
		setDetachedLayout(detach);
		if (show) {
			setWinmode(true);
		}
		validate();
		setScrollbars();
	}

	/**
	 * After the superclass merges the properties, every tmplsN property updates template row N;
	 * names whose suffix is not an integer are ignored. Templates are reloaded when loading is
	 * allowed.
	 */
	public void setProperties(Properties properties) {
		super.setProperties(properties);
		properties = getProperties();
		Enumeration names = properties.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			if (name.startsWith("tmpls")) {
				try {
					setTemplates(Integer.parseInt(name.substring(5)), properties.getProperty(name));
				} catch (NumberFormatException e) {}
			}
		}
		if (isLoadingEnabled()) {
			loadTemplates();
		}
	}

	/**
	 * The first character of spec is the separator. "*Rings*rings.t" gives name "Rings" and source
	 * "rings.t"; without a second separator the name becomes "noname" and the source is the whole
	 * spec. An empty spec has no first character and fails. A "tmplsN" property change is fired,
	 * and rows 128 to 255 are also saved in the user settings.
	 */
	public void setTemplates(int index, String spec) {
		char separator = spec.charAt(0);
		String separatorString = String.valueOf(separator);
		String oldValue = separatorString + this.templates[index][TEMPLATE_NAME] + separatorString + this.templates[index][TEMPLATE_SOURCE];
		int separatorIndex = spec.indexOf(separator, 1);
		if (separatorIndex >= 0) {
			this.templates[index][TEMPLATE_NAME] = spec.substring(1, separatorIndex);
			this.templates[index][TEMPLATE_SOURCE] = spec.substring(separatorIndex + 1);
		} else  {
			this.templates[index][TEMPLATE_NAME] = "noname";
			this.templates[index][TEMPLATE_SOURCE] = spec;
		}
		String newValue = separatorString + this.templates[index][TEMPLATE_NAME] + separatorString + this.templates[index][TEMPLATE_SOURCE];
		firePropertyChange("tmpls" + index, oldValue, newValue);
		if (index >= 128 && index <= 255) {
			getUserSettings().setProperty("tmpls" + index, newValue);
		}
	}

	/**
	 * Keeps sketchButtons in step with the panel: a button that is now inside the panel is added
	 * once, one that left it is removed. Then the panel's templates are stored again, noting
	 * whether the changed button's molecule has S-groups.
	 */
	public void templateChanged(TemplateButton button, JPanel panel) {
		if (panel.isAncestorOf(button)) {
			if (!this.sketchButtons.contains(button)) {
				this.sketchButtons.addElement(button);
			}
		} else  {
			this.sketchButtons.removeElement(button);
		}
		Molecule molecule = button.getMolecule();
		templateChanged(panel, (molecule != null && molecule.getSgroupCount() != 0));
	}

	/**
	 * Finds the row of the changed panel and stores its molecules again as concatenated "cssdf"
	 * text in a "*name*data" spec; since '*' is the separator, the name ends at the first '*'
	 * after it. User slots with S-groups also rebuild the abbreviation groups. An unknown panel
	 * changes nothing.
	 */
	public void templateChanged(JPanel panel, boolean hasSgroups) {
		JPanel[] panels = this.templatePanels;
		if (panels != null) {
			for (int i = 0; i < panels.length; i++) {
				if (panel == panels[i]) {
					Molecule[] molecules = getTemplateMolecules(panel);
					StringBuffer buffer = new StringBuffer();
					for (int j = 0; j < molecules.length; j++) {
						buffer.append(molecules[j].toFormat("cssdf"));
					}
					setTemplates(i, "*" + this.templates[i][TEMPLATE_NAME] + "*" + buffer.toString());
					if (hasSgroups && i >= 128 && i <= 255) {
						storeTemplateMolecules(i, molecules);
					}
					return;
				}
			}
		}
	}

	/**
	 * A missing format or DEFAULT is replaced by the format the current molecule was read in, when
	 * that is known.
	 */
	public String getFormat() {
		String format = super.getFormat();
		if (format == null) {
			format = "DEFAULT";
		}
		if (format.equals("DEFAULT")) {
			String inputFormat = this.canvas.getEditor().getMol().getInputFormat();
			if (inputFormat != null) {
				return inputFormat;
			}
		}
		return format;
	}

	public MAction getCloseAction() {
		return this.closeAction;
	}

	public MAction getCutAction() {
		return this.cutAction;
	}

	public MAction getSgroupCreateAction() {
		return this.createSgroupAction;
	}

	public MAction getSgroupExpandAction() {
		return this.expandSgroupAction2;
	}

	public MAction getSgroupContractAction() {
		return this.contractSgroupAction2;
	}

	public MAction getSgroupUngroupAction() {
		return this.ungroupSgroupAction;
	}

	public MAction getSgroupRemoveAction() {
		return this.removeSgroupAction;
	}

	public MAction getAttachDataAction() {
		return this.attachDataAction;
	}

	public MAction getEditDataAction() {
		return this.editDataAction;
	}

	public MAction getDeleteDataAction() {
		return this.deleteDataAction;
	}

	public MAction getUnMapAtomsAction() {
		return this.unmapAtomsAction;
	}

	/**
	 * Templates are loaded first; the "mol" parameter then goes through loader id 0, which
	 * callback hands to molLoaded to replace the edited molecule.
	 */
	public void molStart() {
		if (isLoadingEnabled()) {
			loadTemplates();
			String eventParam;
			if ((eventParam = getParameter("molLoaderFinishedEvent")) != null) {
				this.molLoaderFinishedEvent = eventParam;
			}
			String molParam;
			if ((molParam = getParameter("mol")) != null) {
				startLoader(molParam, null, 0L, false);
			}
		}
	}

	/**
	 * The recent-files menu is removed on stop and rebuilt on start, both under the panel lock.
	 */
	public void startstop(boolean stop) {
		synchronized (getMolPanelLock()) {
			SketchCanvas canvas = this.canvas;
			super.startstop(stop);
			if (canvas != null) {
				if (stop) {
					canvas.removeRecentMenu();
				} else  {
					canvas.buildRecentMenu();
				}
			}
		}
	}

	/**
	 * Closes the More window and hides every template window. Clearing column 4 means the next
	 * show creates a new window, and both check box items of that template are unchecked.
	 */
	public void closeWindows() {
		setMoreVisible(false);
		for (int i = 0; i < this.templates.length; i++) {
			if (this.templates[i] == null) {
				continue;
			}
			CallbackIface tmplFrame = (CallbackIface)this.templates[i][4];
			if (tmplFrame != null) {
				tmplFrame.callback("hide", null);
				this.templates[i][4] = null;
				JCheckBoxMenuItem[] items = this.templateMenuItems[i];
				for (int j = 0; j < items.length; j++) {
					if (items[j] != null) {
						items[j].setState(false);
					}
				}
			}
		}
		super.closeWindows();
	}

	/**
	 * Asks only when the edited molecule has changes and is not empty. A "yes" answer (0) is
	 * remembered, and later calls return false without asking. A "no" makes the call return true;
	 * a second call within 100 ms reuses it, and after that the dialog is shown again. Option type
	 * 0 is YES_NO and message type 2 a warning.
	 */
	public boolean isExitCanceled() {
		MolEditor editor = this.canvas.getEditor();
		if (editor.hasChangedByEditing() && !editor.isEmpty()) {
			if (System.currentTimeMillis() - this.lastExitDialogTime >= 100L && this.lastExitDialogResult != 0) {
				int result = JOptionPane.showConfirmDialog(this, "Do you really want to close?", "Molecule Changed", 0, 2);
				this.lastExitDialogTime = System.currentTimeMillis();
				this.lastExitDialogResult = result;
				return result != 0;
			}
			return this.lastExitDialogResult != 0;
		}
		return false;
	}

	public void destroy() {
		removePropertyChangeListener(this.canvas);
		super.destroy();
	}

	public void exit() {
		exit(true);
	}

	/**
	 * Saves the sketcher's molecule background and implicit hydrogen mode in the user settings,
	 * and the color scheme only if it changed, before the superclass exits.
	 */
	public void exit(boolean force) {
		UserSettings settings = getUserSettings();
		settings.setSketchMolbg(getMolbg());
		if (this.colorSchemeChanged) {
			settings.setSketchColorScheme(getColorScheme());
		}
		settings.setSketchImplicitH(getImplicitH());
		super.exit(force);
	}

	/**
	 * Validating first lays out pending toolbar changes, such as relabelled edit buttons, before
	 * painting.
	 */
	public void paint(Graphics g) {
		validate();
		super.paint(g);
	}

	/**
	 * Outside listeners get the events of every action and the move group as well; the list in
	 * registerActionListener must stay the same as the one in removeActionListener.
	 */
	public void addActionListener(ActionListener listener) {
		synchronized (getMolPanelLock()) {
			super.addActionListener(listener);
			registerActionListener(listener);
		}
	}

	private final void registerActionListener(ActionListener listener) {
		this.newAction.addActionListener(listener);
		this.openAction.addActionListener(listener);
		this.closeAction.addActionListener(listener);
		this.saveAction.addActionListener(listener);
		this.saveAsAction.addActionListener(listener);
		this.printAction.addActionListener(listener);
		this.undoAction.addActionListener(listener);
		this.redoAction.addActionListener(listener);
		this.cutAction.addActionListener(listener);
		this.selectAllAction.addActionListener(listener);
		this.hflipAction.addActionListener(listener);
		this.vflipAction.addActionListener(listener);
		this.absStereoAction.addActionListener(listener);
		this.rlogicAction.addActionListener(listener);
		this.createSgroupAction.addActionListener(listener);
		this.expandSgroupAction2.addActionListener(listener);
		this.contractSgroupAction2.addActionListener(listener);
		this.ungroupSgroupAction.addActionListener(listener);
		this.removeSgroupAction.addActionListener(listener);
		this.attachDataAction.addActionListener(listener);
		this.editDataAction.addActionListener(listener);
		this.deleteDataAction.addActionListener(listener);
		this.mapAtomsAction.addActionListener(listener);
		this.unmapAtomsAction.addActionListener(listener);
		this.detachModeAction.addActionListener(listener);
		this.moreVisibleAction.addActionListener(listener);
		this.toolbarVisibleAction.addActionListener(listener);
		for (int i = 0; i < this.pluginActions.length; i++) {
			this.pluginActions[i].addActionListener(listener);
		}
		this.openMView2DAction.addActionListener(listener);
		this.openMView3DAction.addActionListener(listener);
		this.selectionMoveGroup.addActionListener(listener);
	}

	public void removeActionListener(ActionListener listener) {
		synchronized (getMolPanelLock()) {
			super.removeActionListener(listener);
			this.newAction.removeActionListener(listener);
			this.openAction.removeActionListener(listener);
			this.closeAction.removeActionListener(listener);
			this.saveAction.removeActionListener(listener);
			this.saveAsAction.removeActionListener(listener);
			this.printAction.removeActionListener(listener);
			this.undoAction.removeActionListener(listener);
			this.redoAction.removeActionListener(listener);
			this.cutAction.removeActionListener(listener);
			this.selectAllAction.removeActionListener(listener);
			this.hflipAction.removeActionListener(listener);
			this.vflipAction.removeActionListener(listener);
			this.absStereoAction.removeActionListener(listener);
			this.rlogicAction.removeActionListener(listener);
			this.createSgroupAction.removeActionListener(listener);
			this.expandSgroupAction2.removeActionListener(listener);
			this.contractSgroupAction2.removeActionListener(listener);
			this.ungroupSgroupAction.removeActionListener(listener);
			this.removeSgroupAction.removeActionListener(listener);
			this.attachDataAction.removeActionListener(listener);
			this.editDataAction.removeActionListener(listener);
			this.deleteDataAction.removeActionListener(listener);
			this.mapAtomsAction.removeActionListener(listener);
			this.unmapAtomsAction.removeActionListener(listener);
			this.detachModeAction.removeActionListener(listener);
			this.moreVisibleAction.removeActionListener(listener);
			this.toolbarVisibleAction.removeActionListener(listener);
			for (int i = 0; i < this.pluginActions.length; i++) {
				this.pluginActions[i].removeActionListener(listener);
			}
			this.openMView2DAction.removeActionListener(listener);
			this.openMView3DAction.removeActionListener(listener);
			this.selectionMoveGroup.removeActionListener(listener);
		}
	}

	public void windowOpened(WindowEvent event) {
	}

	/**
	 * Closing the sketch frame leaves window mode, restores the applet layout when undetachByX is
	 * set and detaching is enabled, and in an applet that allows user templates calls exit(false)
	 * so the settings are saved. Closing the periodic window unselects More.
	 */
	public void windowClosing(WindowEvent event) {
		synchronized (getMolPanelLock()) {
			Object source = event.getSource();
			if (source == this.sketchFrame) {
				setWinmode(false);
				if (this.undetachByX && this.detachModeAction.isEnabled()) {
					setDetachedLayout(false);
				}
				if (this.applet != null && isMyTemplatesEnabled()) {
					exit(false);
				}
				return;
			} else if (source == this.periodicFrame.callback("getWindow", null)) {
				setMoreVisible(false);
			}
		}
	}

	public void windowClosed(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowActivated(WindowEvent event) {
	}

	public void windowDeactivated(WindowEvent event) {
	}

	/**
	 * The R-logic dialog is forgotten when closed, so the next "rlogic" command loads a new one;
	 * the S-group and data dialogs stay referenced and are reused.
	 */
	public void closeRlogicDialog(Window window) {
		unregWindow(window);
		this.rlogicDialog = null;
	}

	public void closeSgroupCreationDialog(Window window) {
		unregWindow(window);
		updateControls();
		this.canvas.repaint();
	}

	public void closeAttachDataDialog(Window window) {
		unregWindow(window);
		updateControls();
		this.canvas.repaint();
	}

	/**
	 * Records when the action happened, works out which atom, bond or S-group it refers to (for
	 * S-group commands), shows the hourglass and lets the superclass handle it first. Then the
	 * command string is dispatched. Template check box items and the move mode group are checked
	 * at the end, and endHourglass in finally balances the begin.
	 */
	public void actionPerformed(ActionEvent e) {
		this.lastActionTime = System.currentTimeMillis();
		Object source = e.getSource();
		if (source instanceof JMenuItem || source instanceof Action) {
			this.lastMenuAction = e;
		}
		MAction action = (source instanceof MAction)?((MAction)source):(null);
		MolEditor editor = this.canvas.getEditor();
		Molecule mol = editor.getMol();
		// With a selection, only the selected part is used for POV image export.
		if (editor.hasSelection()) {
			mol = editor.getMolSelection();
		}
		Sgroup sgroup = null;
		// A popup action remembers the object it was opened on; otherwise the object the editor
		// currently offers for the menu is used.
		PointedObject pointed = (action != null)?((PointedObject)action.getLastSource()):(null);
		if (pointed == null) {
			pointed = editor.getObjectForMenu();
		}
		if (pointed != null) {
			if (pointed instanceof AtomPO) {
				MolAtom atom = ((AtomPO)pointed).getAtom();
				if (atom instanceof SgroupAtom) {
					sgroup = ((SgroupAtom)atom).getSgroup();
				}
			} else if (pointed instanceof BondPO) {
				((BondPO)pointed).getBond();
			} else if (pointed instanceof SgroupPO) {
				sgroup = ((SgroupPO)pointed).getSgroup();
			}
		}
		beginHourglass();
		super.actionPerformed(e);
		try {
			String command = e.getActionCommand();
			if (command == null) {
				command = "";
			}
			// Toggle actions are handled by their own selected state; the return for moreVisible
			// is still covered by the finally that ends the hourglass.
			if (source instanceof ToggleButtonAction) {
				boolean selected = ((ToggleButtonAction)source).getSelected();
				if (command.equals("moreVisible")) {
					synchronized (getMolPanelLock()) {
						applyMoreVisible(selected);
					}
					return;
				} else if (command.equals("toolbarVisible")) {
					updateToolbarVisibility(selected);
				} else if (command.equals("detachMode")) {
					// Switching window mode rebuilds the content pane, so the parent and the
					// applet menu bar are revalidated and repainted before listeners are told and
					// the canvas action states are refreshed.
					synchronized (getMolPanelLock()) {
						setWinmode(selected);
						setDetachedLayout(selected);
						Container parent = getParent();
						if (parent != null) {
							parent.validate();
						}
						if (this.applet != null) {
							Component menuBar = this.applet.getJMenuBar();
							if (menuBar != null) {
								menuBar.repaint();
							}
						}
						fireDetachMode(selected);
						this.canvas.updateActionStates();
					}
				} else if (command.equals("absc")) {
					editor.edit(13, selected);
					updateControls();
				} else if (command.equals("clean2d") || command.equals("clean3d")) {
					cleanAsync(command, 0);
				}
			} else if (command.equals("rlogic")) {
				CallbackIface dialog = this.rlogicDialog;
				if (dialog == null) {
					dialog = (CallbackIface)MarvinModule.load("sketch.swing.RlogicDialog", this);
					dialog.callback("setSketchPanel", this);
					this.rlogicDialog = dialog;
				}
				dialog.callback("show", editor.getMol());
			} else if (command.equals("undo")) {
				synchronized (getMolPanelLock()) {
					this.canvas.undo();
				}
			} else if (command.equals("redo")) {
				synchronized (getMolPanelLock()) {
					this.canvas.redo();
				}
			} else if (command.equals("new")) {
				editor.edit(19);
				this.canvas.repaint();
				updateDetachedThumbnail();
				updateControls();
			} else if (command.equals("close")) {
				if (!isExitCanceled()) {
					setWinmode(false);
				}
			} else if (command.equals("open") || command.equals("save") || command.equals("saveAs")) {
				// Open, save and save as share one dialog path; getLoadSaveArgs passes the
				// molecule only for save operations.
				saveLoad(null, null, command, editor.getMol());
			} else if (command.startsWith("saveimg") || command.startsWith("postimg")) {
				// The image format follows the seven-letter prefix: "saveimgPNG" gives "png" with
				// operation "save". POV output goes through a dialog; other formats are queued on
				// the canvas.
				String imageFormat = command.substring(7).toLowerCase();
				String operation = command.startsWith("saveimg")?"save":"post";
				if (imageFormat.equals("pov")) {
					showSaveImageDialog(mol, null, "pov", operation, null, 0.0D, null, null);
				} else {
					this.canvas.queueSaveImage(imageFormat, operation);
				}
			} else if (command.equals("print")) {
				CallbackIface print = (CallbackIface)MarvinModule.load("common.swing.Print", this);
				if (print != null) {
					print.callback("setAtomSize", new Double(getUserSettings().getAtomSize()));
					print.callback("setBondWidth", new Double(getBondWidth()));
					print.callback("setDispopts", new Integer(this.painterCommon.getOptions()));
					print.callback("setDocument", editor.getDocument());
					// The hourglass is ended while the print dialog is open and started again
					// afterwards, so the endHourglass in finally still balances.
					endHourglass();
					try {
						print.callback("print", this);
					} finally {
						beginHourglass();
					}
				}
			} else if (command.equals("selectAll")) {
				synchronized (getMolPanelLock()) {
					pressButton(new SelectSM(getEditor()), false);
					this.canvas.refreshSelection();
				}
				rebuildObjectMenu();
			} else if (command.equals("cut") || command.startsWith("copy")) {
				// Clipboard codes: 3 cut, 1 copy, 2 for any other command starting with "copy"
				// (copied as SMILES), 0 paste.
				performClipboardAction(command.equals("cut") ? 3 : (command.equals("copy") ? 1 : 2));
			} else if (command.equals("paste")) {
				performClipboardAction(0);
			} else if (command.equals("source")) {
				showEditMolfile(editor.getDocument(), 0);
			} else if (command.equals("clean2d") || command.equals("clean3d")) {
				cleanAsync(command, 0);
			} else if (command.equals("clean2dWedgeBonds")) {
				cleanWedgeBonds();
			} else if (command.equals("clean3dSelConf")) {
				cleanSelectedConformer();
			} else if (command.equals("hflip")) {
				editor.edit(16);
				this.canvas.repaint();
				updateDetachedThumbnail();
			} else if (command.equals("vflip")) {
				editor.edit(17);
				this.canvas.repaint();
				updateDetachedThumbnail();
			} else if (command.equals("aromatize")) {
				this.canvas.performEditAt(0);
			} else if (command.equals("aromatizeDaylight")) {
				this.canvas.performEditAt(1);
			} else if (command.equals("dearomatize")) {
				this.canvas.performEditNoIndex();
			} else if (command.equals("regenBonds")) {
				scheduleCommand("regenBonds0");
			} else if (command.equals("hydrogenize")) {
				this.canvas.performEditFlag(11, true);
			} else if (command.equals("dehydrogenize")) {
				this.canvas.performEditFlag(11, false);
			} else if (command.equals("mapAtoms")) {
				this.canvas.mapAtoms();
			} else if (command.equals("unmapAtoms")) {
				this.canvas.unmapAtoms();
			} else if (command.equals("createSgroup")) {
				CallbackIface dialog = this.sgroupCreationDialog;
				if (dialog == null) {
					dialog = (CallbackIface)MarvinModule.load("sketch.swing.SgroupCreationDialog", this);
					dialog.callback("setSketchPanel", this);
					this.sgroupCreationDialog = dialog;
				}
				dialog.callback("show", editor.getMol());
			} else if (command.equals("expandSgroup") || command.equals("contractSgroup") || command.equals("ungroupSgroup") || command.equals("removeSgroup")) {
				// With a pointed S-group the editor gets an edit code plus the group's index;
				// without one, ungroup and expand send their own unindexed codes and the rest send
				// 20.
				if (sgroup != null) {
					int sgroupIndex = editor.getMol().indexOf(sgroup);
					if (command.equals("contractSgroup")) {
						editor.edit(17, sgroupIndex);
					} else if (command.equals("expandSgroup")) {
						editor.edit(18, sgroupIndex);
					} else if (command.equals("ungroupSgroup")) {
						editor.edit(19, sgroupIndex);
					} else if (command.equals("removeSgroup")) {
						editor.edit(20, sgroupIndex);
					}
				} else if (command.equals("ungroupSgroup")) {
					editor.edit(22);
				} else  {
					editor.edit(command.equals("expandSgroup")?21:20);
				}
				rebuildObjectMenu();
				this.canvas.repaint();
				updateDetachedThumbnail();
			} else if (command.equals("attachData")) {
				CallbackIface dialog = this.attachDataDialog;
				if (dialog == null) {
					dialog = (CallbackIface)MarvinModule.load("sketch.swing.AttachDataDialog", this);
					dialog.callback("setSketchPanel", this);
					this.attachDataDialog = dialog;
				}
				// Attach and edit share one dialog module: attach passes no data S-group and
				// editor action 12, edit passes the current data S-group and action 13.
				dialog.callback("setDataSgroup", null);
				dialog.callback("setEditorAction", new Integer(12));
				dialog.callback("show", editor.getMol());
			} else if (command.equals("editData")) {
				CallbackIface dialog = this.attachDataDialog;
				if (dialog == null) {
					dialog = (CallbackIface)MarvinModule.load("sketch.swing.AttachDataDialog", this);
					dialog.callback("setSketchPanel", this);
					this.attachDataDialog = dialog;
				}
				dialog.callback("setDataSgroup", editor.getDataSgroupObject());
				dialog.callback("setEditorAction", new Integer(13));
				dialog.callback("show", editor.getMol());
			} else if (command.equals("deleteData")) {
				DataSgroup dataSgroup = editor.getDataSgroupObject();
				if (dataSgroup != null) {
					editor.edit(19, editor.getMol().indexOf(dataSgroup));
					rebuildObjectMenu();
					this.canvas.repaint();
				}
			} else if (command.startsWith("openMView")) {
				setMarvinViewVisible(command.endsWith("3D"));
			} else if (command.startsWith("plugin_")) {
				handlePluginAction(command, 0);
			} else  {
				// Commands described by the graphics plugger become a sketch mode via loadSM.
				// Other radio menu items, except look-and-feel choices, are forwarded to the
				// canvas, which may not accept them; the ClassCastException that raises is
				// ignored.
				String description;
				if ((description = getMObjectPlugger().getCommandDescription(command)) != null) {
					setSketchMode(editor.loadSM(description, this), false, false, false, true);
				} else if (!command.endsWith("LookAndFeel") && source instanceof JRadioButtonMenuItem) {
					try {
						this.canvas.actionPerformed(e);
					} catch (ClassCastException ex) {
					}
				}
			}
			// Move mode group items share the command "selectionMove"; the chosen index is applied
			// after the dispatch above.
			if (command.equals("selectionMove")) {
				applyMoveMode();
			}
			handleTemplateMenuItem(source);
		} catch (SecurityException ex) {
			firewallError(ex, null);
		} finally {
			endHourglass();
		}
	}

	/**
	 * Group index 0, 1 and 2 become editor move modes 1, 2 and 3; with index -1 nothing changes
	 * and the sketch mode is left alone.
	 */
	private void applyMoveMode() {
		MolEditor editor = getEditor();
		int moveMode = 0;
		int selectedIndex = this.selectionMoveGroup.getSelectedIndex();
		if (selectedIndex == 0) {
			moveMode = 1;
		} else if (selectedIndex == 1) {
			moveMode = 2;
		} else if (selectedIndex == 2) {
			moveMode = 3;
		}
		if (moveMode != 0) {
			resetSketchMode(false);
			editor.setMoveMode(moveMode, true);
			this.canvas.repaint();
		}
	}

	/**
	 * Checks the source against both menu bars' items (i = buildType). Checking a template whose
	 * panel is still empty starts its loader with id 65536 + j, and the loader result shows it;
	 * otherwise it is shown at once. Unchecking a toolbar template (no grid marker in column 3)
	 * re-checks the item, so the toolbar always shows one template; unchecking a grid template
	 * hides its window. The other menu's item then copies the state.
	 */
	private void handleTemplateMenuItem(Object source) {
		for (int i = 0; i < 2; i++) {
			synchronized (getMolPanelLock()) {
				for (int j = 0; j < this.templateCount; j++) {
					JCheckBoxMenuItem[] items = this.templateMenuItems[j];
					if (source == items[i]) {
						Object[] template = this.templates[j];
						JCheckBoxMenuItem item = (JCheckBoxMenuItem)source;
						if (item.getState()) {
							if (this.templatePanels[j].getComponentCount() == 0) {
								startLoader((String)template[TEMPLATE_SOURCE], null, 65536 + j, false);
							} else  {
								showTemplateFrame(j);
							}
						} else if (template[3] == null) {
							item.setState(true);
						} else  {
							((CallbackIface)template[4]).callback("hide", null);
						}
						JCheckBoxMenuItem otherItem = items[1 - i];
						if (otherItem != null) {
							otherItem.setState(item.getState());
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Counts TemplateButton children first to size the array, then copies their molecules in panel
	 * order; other components are skipped.
	 */
	public Molecule[] getTemplateMolecules(JPanel panel) {
		int count = 0;
		for (int i = 0; i < panel.getComponentCount(); i++) {
			if (panel.getComponent(i) instanceof TemplateButton) {
				count++;
			}
		}
		Molecule[] molecules = new Molecule[count];
		int j = 0;
		for (int i = 0; i < panel.getComponentCount(); i++) {
			Component component = panel.getComponent(i);
			if (component instanceof TemplateButton) {
				molecules[j++] = ((TemplateButton)component).getMolecule();
			}
		}
		return molecules;
	}

	/**
	 * Key codes 16 and 17 are Shift and Control. beginKeyPress here pairs with endKeyPress in the
	 * Shift branch of keyReleased.
	 */
	public void keyPressed(KeyEvent event) {
		int keyCode = event.getKeyCode();
		this.shiftDown = keyCode == 16;
		this.ctrlDown = keyCode == 17;
		updateModifiers(event.getModifiers());
		beginKeyPress();
	}

	public void keyTyped(KeyEvent event) {
	}

	void clearKeyboardInput() {
		this.keyboardInput.reset();
	}

	/**
	 * Mask 11 covers SHIFT (1), CTRL (2) and ALT (8). The editor is told only when these bits
	 * differ from its own, and the panel repaints when that command returns non-zero.
	 */
	private void updateModifiers(int modifiers) {
		MolEditor editor = getEditor();
		int editorModifiers = editor.getModifiers();
		int mask = 11;
		if (((editorModifiers & mask) != (modifiers & mask)) && editor.command(8, (modifiers & mask)) != 0) {
			repaint();
		}
	}

	/**
	 * Walks the user slots from the highest down and then the defaults; the first group with a
	 * given subscript wins, ignoring case. A slot group with subscript "Ph" therefore hides a
	 * default "PH". The result goes to the More window and the keyboard input, and a missing
	 * keyboard input is created on the way.
	 */
	private void rebuildAbbrevGroups() {
		synchronized (this.abbrevLock) {
			Vector groups = new Vector();
			for (int i = this.templateAbbrevGroups.length - 1; i >= 0; i--) {
				Molecule[] molecules = this.templateAbbrevGroups[i];
				if (molecules != null) {
					for (int j = 0; j < molecules.length; j++) {
						addUniqueSubscriptGroup(groups, molecules[j]);
					}
				}
			}
			if (this.defaultAbbrevGroups != null) {
				for (int i = 0; i < this.defaultAbbrevGroups.length; i++) {
					addUniqueSubscriptGroup(groups, this.defaultAbbrevGroups[i]);
				}
			}
			this.abbrevGroups = new Molecule[groups.size()];
			groups.copyInto(this.abbrevGroups);
			initAbbrevGroupsInMore();
			if (this.keyboardInput == null) {
				this.keyboardInput = new KeyboardInput(getEditor());
			}
			this.keyboardInput.setSubscriptMolecules(this.abbrevGroups);
		}
	}

	/**
	 * Concatenates the user slots' molecules from slot 255 down without removing duplicates, and
	 * hands them to the keyboard input as abbreviations.
	 */
	private void rebuildTemplateMolecules() {
		synchronized (this.abbrevLock) {
			Vector molecules = new Vector();
			for (int i = this.templateMoleculeSets.length - 1; i >= 0; i--) {
				Molecule[] set = this.templateMoleculeSets[i];
				if (set != null) {
					for (int j = 0; j < set.length; j++) {
						molecules.addElement(set[j]);
					}
				}
			}
			this.allTemplateMolecules = new Molecule[molecules.size()];
			molecules.copyInto(this.allTemplateMolecules);
			if (this.keyboardInput == null) {
				this.keyboardInput = new KeyboardInput(getEditor());
			}
			this.keyboardInput.setAbbreviations(this.allTemplateMolecules);
		}
	}

	public void initAbbrevGroupsInMore() {
		synchronized (this.abbrevLock) {
			if (this.periodicFrame != null) {
				this.periodicFrame.callback("initAbbrevGroups", this.abbrevGroups);
			}
		}
	}

	/**
	 * Each molecule must have an S-group 0 with a subscript; the linear search compares
	 * lower-cased subscripts and keeps the first molecule it meets.
	 */
	private static void addUniqueSubscriptGroup(Vector groups, Molecule molecule) {
		String subscript = molecule.getSgroup(0).getSubscript().toLowerCase();
		for (int i = 0; i < groups.size(); i++) {
			Molecule other = (Molecule)groups.elementAt(i);
			if (other.getSgroup(0).getSubscript().toLowerCase().equals(subscript)) {
				return;
			}
		}
		groups.addElement(molecule);
	}

	/**
	 * Unique by abbreviation or name, ignoring case; molecules with neither are not added.
	 */
	private static void addUniqueAbbreviation(Vector groups, Molecule molecule) {
		String abbreviation = getAbbreviationOrName(molecule);
		if (abbreviation.length() == 0) {
			return;
		}
		String lowerAbbreviation = abbreviation.toLowerCase();
		for (int i = 0; i < groups.size(); i++) {
			Molecule other = (Molecule)groups.elementAt(i);
			abbreviation = getAbbreviationOrName(other);
			if (abbreviation.toLowerCase().equals(lowerAbbreviation)) {
				return;
			}
		}
		groups.addElement(molecule);
	}

	/**
	 * Prefers a non-empty "abbreviation" property, then the name, and returns "" rather than null.
	 */
	private static String getAbbreviationOrName(Molecule molecule) {
		String abbreviation = molecule.getProperty("abbreviation");
		if (abbreviation == null || abbreviation.length() == 0) {
			abbreviation = molecule.getName();
		}
		if (abbreviation == null) {
			abbreviation = "";
		}
		return abbreviation;
	}

	private static void addUniqueSubscriptItem(Vector groups, Molecule molecule) {
		String subscript = molecule.getSgroup(0).getSubscript().toLowerCase();
		for (int i = 0; i < groups.size(); i++) {
			Molecule other = (Molecule)groups.elementAt(i);
			if (other.getSgroup(0).getSubscript().toLowerCase().equals(subscript)) {
				return;
			}
		}
		groups.addElement(molecule);
	}

	/**
	 * Finds the group whose subscript matches exactly, including case, normalises it, moves it to
	 * the pointer, makes it the current sketch mode and closes the More window. Without a match
	 * nothing happens.
	 */
	public void selectAbbrevGroup(String subscript) {
		for (int i = 0; i < this.abbrevGroups.length; i++) {
			Molecule mol = this.abbrevGroups[i];
			if (mol.getSgroup(0).getSubscript().equals(subscript)) {
				MolEditor editor = this.canvas.getEditor();
				this.keyboardInput.normalizeMolecule(mol);
				mol.moveTo(editor.getPointerPos());
				pressButton(editor.createSM(mol, false, this), false);
				setMoreVisible(false);
				return;
			}
		}
	}

	String getTypedText() {
		return this.keyboardInput.getInputText();
	}

	String[] getTypedTokens() {
		return this.keyboardInput.getMatches();
	}

	/**
	 * Handles each key release under the panel lock: it drops a menu mnemonic's own release,
	 * routes control and meta keys, edits the typed text or moves its cursor, and finally turns
	 * the typed text into a sketch mode or a template placement at the pointer.
	 */
	public void keyReleased(KeyEvent event) {
		synchronized (getMolPanelLock()) {
			updateModifiers(event.getModifiers());
			int keyCode = event.getKeyCode();
			if (this.lastMenuAction != null && (this.lastMenuAction.getSource() instanceof JMenuItem || this.lastMenuAction.getSource() instanceof Action)) {
				Object source = this.lastMenuAction.getSource();
				int mnemonic;
				if (source instanceof MAction) {
					mnemonic = ((MAction)source).getMnemonic();
				} else {
					if (!(source instanceof JMenuItem)) {
						throw new RuntimeException("action source class not handled " + source);
					}
					// A mnemonic character between 1 and 255 is upper-cased because VK codes for
					// letters equal the upper-case characters: mnemonic 'o' becomes 79, VK_O.
					char mnemonicChar = (char)((JMenuItem)source).getMnemonic();
					mnemonic = mnemonicChar > '\0' && mnemonicChar <= '\u00ff' ? (int)Character.toUpperCase(mnemonicChar) : (int)mnemonicChar;
				}
				// ignore the key release belonging to a menu mnemonic just used
				if (mnemonic == keyCode && event.getWhen() - this.lastActionTime < 200L) {
					this.lastMenuAction = null;
					this.lastActionTime = 0L;
					return;
				}
			}
			DPoint3 pointerPosition = this.canvas.getPointerPos();
			char keyChar = event.getKeyChar();
			boolean shift = (event.getModifiers() & 1) != 0;
			MolEditor editor = getEditor();
			// Ctrl+C and Ctrl+Insert (67, 155) copy the selected typed text, and Ctrl+X (88) cuts
			// it or else feeds a delete character. Every Ctrl combination then resets the keyboard
			// input, so a Ctrl shortcut never adds to the typed text.
			if (event.isControlDown()) {
				switch (keyCode) {
					case 67: /*cntrl-C*/
					case 155: /*cntrl-ins*/
						if (this.keyboardInput.copySelection(true)) {
							copyTypedText();
							return;
						}
						break;
					case 88: /*cntrl-X*/
						if (this.keyboardInput.deleteChar(true)) {
							copyTypedText();
							return;
						}
						this.keyboardInput.onKeyTyped('\u007f', this);
						break;
					default:
						break;
				}
				this.keyboardInput.reset();
				return;
			}
			if (event.isMetaDown()) {
				// Meta+Backspace (8) is undo; any other meta combination only resets the typed
				// text.
				if (keyCode == 8) { // META + BACKSPACE
					this.canvas.undo();
				}
				this.keyboardInput.reset();
				return;
			}
			switch (keyCode) {
				case KeyEvent.VK_TAB:
				case KeyEvent.VK_END:
					// Tab and End move the cursor to the end; if it cannot move, the pending
					// completion is applied instead.
					if (!this.keyboardInput.moveCursorEnd(shift)) {
						this.keyboardInput.applyCompletion();
					}
					break;
				case KeyEvent.VK_ENTER:
					// If no newline is inserted, Enter applies a pending completion or else acts
					// like a mouse click at the pointer.
					if (!this.keyboardInput.insertNewline()) {
						if (this.keyboardInput.hasCompletion()) {
							this.keyboardInput.applyCompletion();	/* apply current completion */
							break;
						}
						this.keyboardInput.reset();
						this.canvas.simulateClick(event.getWhen());
						return;
					}
					break;
				case KeyEvent.VK_SHIFT:
					// Cycles the move mode only for a Shift press that was not combined with
					// another key (shiftDown) and that endKeyPress accepts.
					if (this.shiftDown && endKeyPress()) {
						cycleMoveMode();
					}
					return;
				case KeyEvent.VK_ESCAPE:
					// Escape finishes the current edit, drops the typed text and switches to
					// select mode.
					this.canvas.finishEdit();
					this.keyboardInput.reset();
					pressButton(new SelectSM(editor), false);
					return;
				case KeyEvent.VK_HOME:
					this.keyboardInput.moveCursorHome(shift);
					break;
				case KeyEvent.VK_LEFT:
					this.keyboardInput.moveCursorLeft(shift);
					break;
				case KeyEvent.VK_UP:
					this.keyboardInput.moveCursorUp(shift);
					break;
				case KeyEvent.VK_RIGHT:
					this.keyboardInput.moveCursorRight(shift);
					break;
				case KeyEvent.VK_DOWN:
					this.keyboardInput.moveCursorDown(shift);
					break;
				// 116 is F5: the editor rebuilds its current sketch mode and the display option
				// bits are reset.
				case 116: /*F5 = cleanup*/
					resetSketchMode(true);
					return;
				case KeyEvent.VK_DELETE:
					// Shift+Delete cuts the selected typed text; plain Delete removes a selected
					// character first. Otherwise a delete character (127) is fed to the input.
					if (shift) {
						if (this.keyboardInput.deleteChar(true)) {
							copyTypedText();
							return;
						}
					} else if (this.keyboardInput.deleteChar(false)) {
						this.canvas.repaint();
						return;
					}
					this.keyboardInput.onKeyTyped('\u007f', this);
					break;
				case KeyEvent.VK_INSERT:
					// Shift+Insert pastes into the focused text box; plain Insert copies the typed
					// selection.
					if (shift) {
						pasteIntoTextBox(editor.getFocusedMTextBox());
						break;
					}
					if (this.keyboardInput.copySelection(false)) {
						this.canvas.repaint();
					}
					break;
				default:
					if (keyCode == KeyEvent.VK_DELETE) {
						keyChar = '\u007f';
						if (this.keyboardInput.deleteChar(shift)) {
							this.canvas.repaint();
							return;
						}
					}
					this.keyboardInput.onKeyTyped(keyChar, this);
					break;
			}
			// If the typed text now names something, its sketch mode is applied at the pointer,
			// unless the editor disallows that molecule. If not, a repeat count n places template
			// n-1 of the selected panel at the pointer; placeTemplate ignores indices past the
			// last button.
			SketchMode sm = this.keyboardInput.getSketchMode();
			int repeat = this.keyboardInput.getRepeatCount();
			if (sm != null) {
				Molecule molecule = sm.toMolecule();
				if (molecule == null || editor.isAllowed(molecule)) {
					sm.onPoint(pointerPosition);
					pressButton(sm, false);
				}
			} else {
				if (repeat > 0) {
					placeTemplate(repeat - 1, pointerPosition.x, pointerPosition.y);
					return;
				}
				this.canvas.repaint();
			}
		}
	}

	/**
	 * The reaction button offers product assignment only when the selection lies inside a reaction
	 * and contains every bond of its selected atoms; otherwise it shows the reactant role. The
	 * role is the most common atom type in the selection, and ties favour reactants, then
	 * products: 2 reactant and 2 product atoms give 0.
	 */
	void updateReactionButtonState() {
		MolEditor editor = this.canvas.getEditor();
		Molecule piece = editor.getMol();
		RxnMolecule rxn = null;
		if (piece instanceof RgMolecule) {
			Molecule root = ((RgMolecule)piece).getRoot();
			if (root instanceof RxnMolecule) {
				rxn = (RxnMolecule)root;
			}
		} else if (piece instanceof RxnMolecule) {
			rxn = (RxnMolecule)piece;
		}
		SelectionMolecule sel = editor.getSelectionMolecule();
		if (rxn == null || sel.isEmpty()) {
			this.reactionButton.setReactant();
			return;
		}
		int cntReactants = 0;
		int cntProducts = 0;
		int cntAgents = 0;
		for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom = sel.getAtom(i);
			if (!rxn.contains(atom)) {
				this.reactionButton.setReactant();
				return;
			}
			for (int j = atom.getEdgeCount() - 1; j >= 0; j--) {
				if (!sel.contains(atom.getEdge(j))) {
					this.reactionButton.setReactant();
					return;
				}
			}
			switch (rxn.determineType(atom.getX(), atom.getY(), atom.getZ())) {
				case 0:
					cntReactants++;
					break;
				case 1:
					cntProducts++;
					break;
				case 2:
					cntAgents++;
					break;
				default:
					break;
			}
		}
		int maxcnt = Math.max(cntAgents, Math.max(cntReactants, cntProducts));
		this.reactionButton.setProduct(maxcnt == cntReactants ? 0 : (maxcnt == cntProducts ? 1 : 2));
	}

	/**
	 * With a selection the erase and copy buttons read "Cut" and "Copy"; without one they read
	 * "Erase" and "Paste" and the copy button shows pasteImages. Validation relays out the toolbar
	 * because the label widths change.
	 */
	void setEditActionsEnabled(boolean enabled) {
		getCopyAction().setEnabled(enabled);
		getCopySMILESAction().setEnabled(enabled);
		this.cutAction.setEnabled(enabled);
		if (this.eraseButton != null) {
			String buttonLabel = enabled ? "  Cut  " : " Erase ";
			this.eraseButton.setKind(!enabled ? 2 : 0);
			this.eraseButton.setLabelAt(0, buttonLabel);
			this.eraseButton.setLabelAt(1, buttonLabel);
		}
		if (this.copyButton != null) {
			String buttonLabel = enabled ? " Copy  " : " Paste ";
			this.copyButton.setLabelAt(0, buttonLabel);
			this.copyButton.setLabelAt(1, buttonLabel);
			this.copyButton.setImageSpecs(enabled ? this.copyImages : this.pasteImages);
		}
		if (this.reactionButton != null) {
			updateReactionButtonState();
		}
		if (this.copyButton != null || this.eraseButton != null) {
			validate();
		}
	}

	/**
	 * Thickness of the scrollbars, taken from the horizontal bar's height when it exists;
	 * autoScale subtracts it from the canvas size.
	 */
	public int getScrollbarExt() {
		if (this.horizontalScrollBar != null) {
			return this.horizontalScrollBar.getHeight();
		} else if (this.verticalScrollBar != null) {
			return this.verticalScrollBar.getWidth();
		} else  {
			return 0;
		}
	}

	public void setScrollbars() {
		setScrollbars(false);
	}

	/**
	 * Reapplies the scrollbars' current values, so ranges follow a changed molecule or canvas
	 * size.
	 */
	public void setScrollbars(boolean keepRelative) {
		synchronized (getMolPanelLock()) {
			if (this.horizontalScrollBar != null && this.verticalScrollBar != null) {
				int x = this.horizontalScrollBar.getValue();
				int y = this.verticalScrollBar.getValue();
				setScrollPosition(x, y, keepRelative);
			}
		}
	}

	/**
	 * Sets the scroll range to the molecule bounds, shifted by half the canvas, and widens it to
	 * include the requested position. Example: canvas 400x300 and bounds x=100, y=50, 600x400 give
	 * left -100, top -100, right 500, bottom 300; uninitialised, the view is centred at (200,
	 * 100). The horizontal bar gets value 200, extent 400, minimum -100 and maximum 900. A canvas
	 * with no size yet is skipped.
	 */
	void setScrollPosition(int newpx, int newpy, boolean keepRelative) {
		synchronized (getMolPanelLock()) {
			Dimension size = this.canvas.getSize();
			if (size.width <= 0 || size.height <= 0) {
				return;
			}
			double relativeX = 1.0D;
			double relativeY = 1.0D;
			// keepRelative keeps the same fraction of the old range: with minimum 0 and usable
			// maximum 400, position 100 is 0.25 and maps to a quarter of the new left-to-right
			// span.
			if (keepRelative) {
				int minX = this.horizontalScrollBar.getMinimum();
				int minY = this.verticalScrollBar.getMinimum();
				int maxX = this.horizontalScrollBar.getMaximum() - size.width;
				int maxY = this.verticalScrollBar.getMaximum() - size.height;
				relativeX = (double)(newpx - minX) / (maxX - minX);
				relativeY = (double)(newpy - minY) / (maxY - minY);
			}
			Rectangle bounds = getEditor().calcMolBoundingRectangle();
			int left = bounds.x - size.width / 2;
			int top = bounds.y - size.height / 2;
			int right = left + bounds.width;
			int bottom = top + bounds.height;
			if (this.scrollInitialized) {
				if (keepRelative) {
					newpx = (int)(relativeX * (right - left) + left + 0.5D);
					newpy = (int)(relativeY * (bottom - top) + top + 0.5D);
				}
				if (newpx < left) {
					left = newpx;
				} else if (newpx >= right) {
					right = newpx + 1;
				}
				if (newpy < top) {
					top = newpy;
				} else if (newpy >= bottom) {
					bottom = newpy + 1;
				}
			} else  {
				newpx = (right + left) / 2;
				newpy = (bottom + top) / 2;
				this.scrollInitialized = true;
			}
			// Listeners are detached while the values change, so this change does not come back
			// through adjustmentValueChanged.
			this.horizontalScrollBar.removeAdjustmentListener(this);
			this.verticalScrollBar.removeAdjustmentListener(this);
			this.horizontalScrollBar.setValues(newpx, size.width, left, right + size.width);
			this.verticalScrollBar.setValues(newpy, size.height, top, bottom + size.height);
			this.horizontalScrollBar.addAdjustmentListener(this);
			this.verticalScrollBar.addAdjustmentListener(this);
			this.canvas.setCorner(newpx, newpy);
		}
	}

	/**
	 * Marks scrolling as initialised so the shifted position is kept instead of being recentred.
	 */
	void scrollBy(int dx, int dy) {
		int x = this.horizontalScrollBar.getValue();
		int y = this.verticalScrollBar.getValue();
		this.scrollInitialized = true;
		setScrollPosition(x + dx, y + dy, false);
	}

	/**
	 * Scrollbar moves shift the canvas corner along that bar's axis only, keeping the other
	 * coordinate.
	 */
	public void adjustmentValueChanged(AdjustmentEvent event) {
		synchronized (getMolPanelLock()) {
			Point corner = this.canvas.getCorner();
			Object source = event.getSource();
			switch (event.getAdjustmentType()) {
				case AdjustmentEvent.TRACK:
				case AdjustmentEvent.UNIT_DECREMENT:
				case AdjustmentEvent.UNIT_INCREMENT:
				case AdjustmentEvent.BLOCK_DECREMENT:
				case AdjustmentEvent.BLOCK_INCREMENT:
					if (source == this.horizontalScrollBar) {
						this.canvas.setCorner(event.getValue(), corner.y);
					} else if (source == this.verticalScrollBar) {
						this.canvas.setCorner(corner.x, event.getValue());
					}
					break;
				default:
					break;
			}
		}
	}

	public boolean isDetached() {
		return this.detachModeAction.getSelected();
	}

	public boolean isMoreVisible() {
		return this.moreVisibleAction.getSelected();
	}

	/**
	 * Does nothing when the state already matches; otherwise the toggle action is updated first,
	 * then the window.
	 */
	public void setMoreVisible(boolean visible) {
		synchronized (getMolPanelLock()) {
			if (isMoreVisible() == visible) {
				return;
			}
			this.moreVisibleAction.setSelected(visible);
			applyMoreVisible(visible);
		}
	}

	/**
	 * Loads the periodic window module on first show under the hourglass, giving it this panel and
	 * the current piece before packing it. The More button and the "moreVisible" property follow
	 * the requested state even when the module cannot be loaded.
	 */
	private void applyMoreVisible(boolean visible) {
		Boolean oldValue = new Boolean(!visible);
		Boolean newValue = new Boolean(visible);
		if (this.periodicFrame == null && visible) {
			beginHourglass();
			try {
				this.periodicFrame = (CallbackIface)MarvinModule.load("sketch.swing.PeriodicFrame", this);
				if (this.periodicFrame != null) {
					this.periodicFrame.callback("setSketchPanel", this);
					this.periodicFrame.callback("setMol", getPiece());
					((Window)this.periodicFrame.callback("getWindow", null)).pack();
				}
			} catch (SecurityException e) {
				firewallError(e, null);
			} finally {
				endHourglass();
			}
		}
		if (this.periodicFrame != null) {
			this.periodicFrame.callback(visible ? "show" : "hide", null);
		}
		this.moreButton.setSelected(visible);
		changeListeners.firePropertyChange("moreVisible", oldValue, newValue);
	}

	/**
	 * Prepares the sketch mode's molecule: centring moves it (or its document) to the origin, and
	 * rescaling sets its bond length to 1.54 (length 0.77 is scaled by 2). Lengths up to 0.00005
	 * are not rescaled. A single non-query atom alone in its document becomes an AtomSM. Single
	 * bonds and plain atoms go through pressButton to light their toolbar button; anything else is
	 * applied directly, with the erase or select button highlighted for those modes.
	 */
	public void setSketchMode(SketchMode sketchMode, boolean center, boolean rescale, boolean keepPeriodic, boolean release) {
		synchronized (getMolPanelLock()) {
			Molecule mol = (sketchMode != null) ? sketchMode.toMolecule() : null;
			MDocument doc = (mol != null) ? mol.getDocument() : null;
			if (mol != null) {
				CTransform3D tr = new CTransform3D();
				tr.setIdentity();
				if (center) {
					DPoint3 ctr = (doc != null) ? doc.calcCenter() : mol.calcCenter();
					mol.setLocation(ctr);
					tr.setTranslation(-ctr.x, -ctr.y, -ctr.z);
				}
				if (rescale && mol.bondlength() > 0.00005D) {
					tr.setScale(1.54D / mol.bondlength());
				}
				if (doc != null) {
					doc.transform(tr);
				} else  {
					mol.transform(tr);
				}
				MolAtom atom = mol.isAtom() ? mol.getAtom(0) : null;
				if (atom != null && !atom.isQuery() && (doc == null || doc.getObjectCount() == 1)) {
					sketchMode = new AtomSM(getEditor(), atom);
				}
			}
			if (mol != null && (mol.isBond() || (mol.isAtom() && !mol.getAtom(0).isQuery() && !mol.isSgroup())) && (doc == null || (doc.getObjectCount() == 1))) {
				pressButton(sketchMode, keepPeriodic);
			} else  {
				this.canvas.applySketchMode(sketchMode, true);
				MolButton button = null;
				if (sketchMode instanceof RubberSM) {
					button = this.eraseButton;
				} else if (sketchMode instanceof SelectSM) {
					button = this.selectButton;
				}
				if (button != null) {
					button.setSelected(true);
				}
				if (release) {
					releaseAll(button);
					if (!keepPeriodic && this.periodicFrame != null) {
						this.periodicFrame.callback("releaseAll", null);
					}
				}
			}
		}
	}

	/**
	 * With reconstruct the editor reapplies its current sketch mode; either way display bits 0x38
	 * are cleared without changing the defaults.
	 */
	void resetSketchMode(boolean reconstruct) {
		if (reconstruct) {
			MolEditor editor = getEditor();
			editor.setSketchMode(editor.getSketchMode(), false);
		}
		setDispopts(getDispopts() & ~0x38, false, true);
	}

	/**
	 * Only direct toolbar children carrying a molecule are checked, so atom and bond buttons are
	 * greyed out for elements the editor disallows.
	 */
	public void enableSyms() {
		MolEditor editor = getEditor();
		for (int i = 0; i < this.toolbar.getComponentCount(); i++) {
			Component component = this.toolbar.getComponent(i);
			if (component instanceof MolButton) {
				MolButton molButton = (MolButton)component;
				Molecule molecule = molButton.getMolecule();
				if (molecule != null) {
					molButton.setEnabled(editor.isAllowed(molecule));
				}
			}
		}
	}

	/**
	 * Takes the button at index in the selected template panel, releases all other buttons, and
	 * places a clone of its molecule centred on (x, y), so the button's own molecule is not moved.
	 * Indices past the last button are ignored.
	 */
	private void placeTemplate(int index, double x, double y) {
		synchronized (getMolPanelLock()) {
			if (this.templatePanels == null) {
				return;
			}
			Container container = this.templatePanels[this.selectedTemplate];
			if (index < container.getComponentCount()) {
				MolButton button = (SketchButton)container.getComponent(index);
				if (this.periodicFrame != null) {
					this.periodicFrame.callback("releaseAll", null);
				}
				releaseAll(button);
				button.setSelected(true);
				Molecule molCopy = button.getMolecule().cloneMolecule();
				molCopy.setLocation(molCopy.calcCenter());
				molCopy.moveTo(new DPoint3(x, y, 0.0D));
				SketchMode sketchMode = getEditor().createSM(molCopy, false, this);
				this.canvas.applySketchMode(sketchMode, true);
			}
		}
	}

	/**
	 * Applies the mode under the hourglass and lights the matching button. A button matches when
	 * its mode has the same target, or its atom has the same atomic number and charge, or both are
	 * single bonds with equal flags. Pressing select again while select is lit and atoms are
	 * selected resets to a fresh select mode. Returns false when the editor disallows the molecule
	 * or no button matches; then every button is released.
	 */
	public boolean pressButton(SketchMode sketchMode, boolean keepPeriodic) {
		synchronized (getMolPanelLock()) {
			Molecule molecule = sketchMode.toMolecule();
			if (molecule != null && !getEditor().isAllowed(molecule)) {
				return false;
			}
			boolean selected = getEditor().hasSelection();
			int atno = 0;
			int charge = 0;
			if (molecule != null && molecule.isAtom()) {
				MolAtom atom = molecule.getAtom(0);
				atno = atom.getAtno();
				charge = atom.getCharge();
			}
			if (!keepPeriodic && this.periodicFrame != null) {
				this.periodicFrame.callback("setMol", molecule);
			}
			beginHourglass();
			try {
				this.canvas.applySketchMode(sketchMode, true);
			} finally {
				endHourglass();
			}
			for (int i = 0; i < this.sketchButtons.size(); i++) {
				SketchButton button = (SketchButton)this.sketchButtons.elementAt(i);
				SketchMode mode = button.getMode();
				MoleculeGraph molecule2 = button.getMolecule();
				int atno2 = -1;
				int charge2 = 0;
				if (mode.sameTarget(sketchMode)) {
					if (sketchMode.isSelecting() && this.selectButton.isSelected() && selected) {
						setSketchMode(new SelectSM(getEditor()), false, false, false, false);
					} else  {
						releaseAll(button);
						button.setSelected(true);
					}
					return true;
				}
				if (molecule2 != null && molecule != null) {
					if (molecule2.isAtom()) {
						MolAtom atom = molecule2.getAtom(0);
						atno2 = atom.getAtno();
						charge2 = atom.getCharge();
					}
					if ((atno == atno2 && charge == charge2) || (molecule.isBond() && molecule2.isBond() && molecule.getBond(0).getFlags() == molecule2.getBond(0).getFlags())) {
						releaseAll(button);
						button.setSelected(true);
						return true;
					}
				}
			}
			releaseAll(null);
			return false;
		}
	}

	/**
	 * Deselects every sketch button except buttonToKeep; null deselects them all.
	 */
	public void releaseAll(MolButton buttonToKeep) {
		for (int i = 0; i < this.sketchButtons.size(); i++) {
			MolButton button = (MolButton)this.sketchButtons.elementAt(i);
			if (button != buttonToKeep) {
				button.setSelected(false);
			}
		}
		if (buttonToKeep != this.selectButton && this.selectButton != null) {
			this.selectButton.setSelected(false);
		}
	}

	/**
	 * Refits the thumbnail to the size of its container and repaints it; the angle step
	 * 0.2617993877991494 equals π/12.
	 */
	void updateDetachedThumbnail() {
		synchronized (getMolPanelLock()) {
			if (this.detachedButton != null) {
				Molecule molecule = this.canvas.getMol();
				Container parent = this.detachedButton.getParent();
				if (parent != null) {
					this.thumbnailPainter.setBoundsFor(molecule, false);
					Dimension dimension = MolButton.insetDimension(parent.getSize());
					this.thumbnailPainter.setScreen(dimension);
					this.thumbnailPainter.setScale(this.thumbnailPainter.maxScale(dimension));
				}
				this.detachedButton.setAngleStep(0.2617993877991494D);
				this.detachedButton.setMolecule(molecule);
				this.detachedButton.setPainter(this.thumbnailPainter);
				this.detachedButton.repaint();
			}
		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void mouseClicked(MouseEvent event) {
	}

	/**
	 * Undo and redo act on press; the release of those buttons only refreshes the thumbnail.
	 */
	public void mousePressed(MouseEvent event) {
		resetKeyPress();
		synchronized (getMolPanelLock()) {
			Object source = event.getSource();
			requestKeyboardFocus();
			if (source == this.undoButton) {
				this.canvas.undo();
			} else if (source == this.redoButton) {
				this.canvas.redo();
			}
		}
	}

	/**
	 * Walks up the parents: a frame or dialog gets the focus and the walk stops. An applet gives
	 * the focus to the horizontal scrollbar and the walk continues, so an enclosing frame can take
	 * it over.
	 */
	public void requestKeyboardFocus() {
		Container container = getParent();
		while (container != null) {
			if (container instanceof JFrame || container instanceof JDialog || container instanceof JApplet) {
				if (!(container instanceof JApplet)) {
					MolPanel.changeFocus(container);
					return;
				} else  {
					MolPanel.changeFocus(this.horizontalScrollBar);
				}
			}
			container = container.getParent();
		}
	}

	/**
	 * Reacts only to a plain left click (modifiers 16, BUTTON1_MASK alone) on an enabled button.
	 * With a selection, the reaction button in product role applies its index and the erase and
	 * copy buttons cut or copy; without one, the copy button pastes. Then help, thumbnail refresh,
	 * More, zoom and autoscale are handled, and sketch buttons toggle their mode.
	 */
	public void mouseReleased(MouseEvent event) {
		resetKeyPress();
		synchronized (getMolPanelLock()) {
			Object source = event.getSource();
			if (source == null) {
				return;
			}
			if (source instanceof MolButton && !((MolButton)source).isEnabled()) {
				return;
			}
			if (event.getModifiers() != 16) {
				return;
			}
			MolEditor editor = this.canvas.getEditor();
			if (editor.hasSelection()) {
				if (source == this.reactionButton) {
					// Only a reaction button in the product role applies its index to the selection;
					// otherwise handling falls through.
					if (this.reactionButton.getRole() == ReactionButton.PRODUCT) {
						editor.edit(15, this.reactionButton.getIndex());
						this.canvas.finishEdit();
						updateDetachedThumbnail();
						return;
					}
				} else if (source == this.eraseButton || source == this.copyButton) {
					// The copy button copies (1) and the erase button cuts (3) the selection.
					performClipboardAction((source == this.copyButton) ? 1 : 3);
					return;
				}
			} else if (source == this.copyButton) {
				performClipboardAction(0);
				return;
			}
			if (source == this.eraseButton && editor.hasSelection()) {
				performClipboardAction(3);
				return;
			}
			if (source == this.helpButton) {
				showHelp(2);
				return;
			}
			if (source == this.undoButton || source == this.redoButton || source == this.canvas) {
				updateDetachedThumbnail();
				return;
			}
			if (!(source instanceof MolButton)) {
				return;
			}
			MolButton button = (MolButton)source;
			if (button == this.moreButton) {
				setMoreVisible(!isMoreVisible());
				return;
			}
			if (button == this.zoomInButton || button == this.zoomOutButton) {
				double zoomfactor;
				if (button == this.zoomInButton) {
					// 1.148698354997035 is 2^(1/5) and the zoom-out factor is its reciprocal, so
					// five zoom-ins double the scale and one zoom-in followed by one zoom-out
					// restores it.
					zoomfactor = 1.148698354997035D;
				} else  {
					zoomfactor = 0.8705505632961241D;
				}
				setScale(getScale() * zoomfactor);
				setScrollbars(true);
			}
			if (button == this.autoscaleButton) {
				autoScale();
			}
			if (!(button instanceof SketchButton)) {
				return;
			}
			// The button's own state after the click decides the result: still selected applies
			// its mode, deselected clears the mode with null. The periodic window mirrors this
			// with the button's molecule or a release.
			boolean selected = button.isSelected();
			releaseAll(button);
			if (this.periodicFrame != null) {
				if (selected) {
					this.periodicFrame.callback("setMol", button.getMolecule());
				} else  {
					this.periodicFrame.callback("releaseAll", null);
				}
			}
			SketchMode mode = null;
			if (button instanceof SketchButton) {
				// A template button may supply its own sketch mode; otherwise the button's stored
				// mode is used.
				if (button instanceof TemplateButton) {
					mode = ((TemplateButton)button).getSketchMode();
				}
				if (mode == null) {
					mode = ((SketchButton)button).getMode();
				}
			}
			setSketchMode(selected ? mode : null, false, false, false, false);
			updateDetachedThumbnail();
		}
	}

	/**
	 * The old value is whether the panel is already the sketch frame's content, or, without a
	 * frame, true outside an applet. Entering window mode in an applet detaches into the frame.
	 * Leaving it closes More and then either hands the document, index and changed flag to the
	 * parent viewer or hides the frame. The close action is enabled in window mode and outside
	 * applets, and autoscaling reruns when enabled.
	 */
	public void setWinmode(boolean winmode) {
		synchronized (getMolPanelLock()) {
			Boolean oldValue;
			if (this.sketchFrame != null) {
				oldValue = new Boolean(this.sketchFrame.getContentPane() == this);
			} else  {
				oldValue = new Boolean(this.applet == null);
			}
			if (this.applet != null || this.mviewIndex >= 0) {
				setDetachedMode(winmode);
			}
			if (winmode) {
				if (this.applet != null) {
					setDetachedLayout(true);
					makeMyFrame();
					if (this.detachedButton != null) {
						this.detachedButton.setSelected(true);
					}
					this.applet.validate();
					setScrollbars();
				}
				this.closeAction.setEnabled(true);
			} else  {
				setMoreVisible(false);
				if (this.applet != null) {
					this.canvas.setCanvasSize(this.canvas.getSize());
					if (this.detachedButton != null) {
						this.detachedButton.setSelected(false);
					}
				}
				if (this.mviewIndex >= 0) {
					startstop(true);
					Object[] args = new Object[3];
					args[0] = this.canvas.getMol().getDocument();
					args[1] = new Integer(this.mviewIndex);
					args[2] = new Boolean(this.canvas.getEditor().hasChanged());
					getParentPanel().callback("setMol", args);
				} else if (this.sketchFrame != null) {
					hideWindow(this.sketchFrame);
				}
				this.closeAction.setEnabled((this.applet == null));
			}
			changeListeners.firePropertyChange("winmode", oldValue, new Boolean(winmode));
			if (this.autoScale) {
				autoScale();
			}
		}
	}

	/**
	 * The molecule is passed only for operations starting with "save"; for opening, slot 3 stays
	 * null.
	 */
	public Object[] getLoadSaveArgs(File file, String url, String operation, Molecule mol) {
		Object[] args = new Object[4];
		args[0] = file;
		args[1] = url;
		args[2] = operation;
		args[3] = operation.startsWith("save") ? mol : null;
		return args;
	}

	/**
	 * After the superclass, dispatches loader results by id: 196608 to 262143 are ignored, 65536
	 * to 65792 become template buttons, 65793 becomes the default abbreviation groups, and any
	 * other id is a molecule load that also triggers the applet's JavaScript event. A cancelled
	 * loader is ignored. Also answers "getMol" with a clone that is not GUI-contracted and
	 * "getSketchPanel" with this panel.
	 */
	public Object callback(String action, Object data) {
		boolean loaderFinished = data instanceof MolLoader && !((MolLoader)data).isCancelled();
		Object result = super.callback(action, data);
		boolean notifyAppletListeners = false;
		if (result != null) {
			return result;
		}
		if (action.equals("setFileFromLoadSave")) {
			synchronized (getMolPanelLock()) {
				Molecule molecule = (Molecule)((CallbackIface)data).callback("getMol", null);
				if (molecule != null) {
					Molecule[] molecules = new Molecule[1];
					molecules[0] = molecule;
					molLoaded(molecules, 0L);
				}
			}
			return null;
		}
		if (action.equals("savePerformed")) {
			getEditor().savePerformed();
			return null;
		}
		if (action.equals("MolLoaderFinished")) {
			if (!loaderFinished) {
				return null;
			}
			MolLoader loader = (MolLoader)data;
			long jobType = loader.getLoaderId();
			if (jobType >= 196608L && jobType < 262144L) {
				return null;
			}
			Molecule[] molecules = loader.getMolecules();
			if (jobType >= 65536L && jobType <= 65792L) {
				loadTemplateButtons(molecules, jobType);
			} else if (jobType == 65793L) {
				this.defaultAbbrevGroups = molecules;
				rebuildAbbrevGroups();
			} else {
				molLoaded(molecules, jobType);
				notifyAppletListeners = true;
			}
			loader.clear();
		} else {
			if (action.equals("getMol")) {
				Molecule molecule = getMol().cloneMolecule();
				molecule.setGUIContracted(false);
				return molecule;
			}
			if (action.equals("getSketchPanel")) {
				return this;
			}
		}
		if (notifyAppletListeners && this.applet != null) {
			// The JavaScript call runs on a new thread rather than on the thread that delivered
			// the loader result.
			final String event = this.molLoaderFinishedEvent;
			if (this.molLoaderFinishedEvent != null) {
				new Thread() {
					public void run() {
						SketchPanel.this.js(event);
					}
				}.start();
			}
		}
		return null;
	}

	/**
	 * Builds a new panel from the loaded molecules and swaps it in for the old one, after
	 * detaching the old buttons' listeners and dropping them from sketchButtons. Id 65792 targets
	 * the extra template panel; other ids target template row (id & 0xff). If templatePanels was
	 * replaced while loading, the result is dropped.
	 */
	private void loadTemplateButtons(Molecule[] molecules, long loadType) {
		if (molecules == null) {
			return;
		}
		TemplateButton[] buttons = createTemplateButtons(molecules, loadType);
		JPanel panel = new JPanel();
		JPanel[] panels = this.templatePanels;
		Vector buttonList = new Vector();
		panel.setLayout(new BoxLayout(panel, (this.verticalToolbar ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS)));
		// Low eight bits of the id: 65536 + 3 gives index 3. For 65792 (0x10100) this is 0, but
		// that id is sent to the extra panel instead.
		int index = (int)(loadType & 0xffL);
		GridBagLayout gBag = new GridBagLayout();
		Container target;
		if (loadType == 65792L) {
			target = this.extraTemplatePanel;
		} else  {
			if ((panels = this.templatePanels) == null) {
				return;
			}
			target = panels[index];
		}
		if (target != null) {
			for (int i = target.getComponentCount() - 1; i >= 0; i--) {
				Component component = target.getComponent(i);
				component.removeMouseListener(this);
				this.sketchButtons.removeElement(component);
			}
		}
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.fill = GridBagConstraints.BOTH;
		gc.weighty = 1.0D;
		gc.weightx = 1.0D;
		// Row 128, the first user slot, always uses the grid layout; any molecule with an "endrow"
		// property also switches to grid and starts a new row after itself.
		boolean gridLayout = index == 128;
		if (molecules != null) {
			for (int i = 0; i < molecules.length; i++) {
				TemplateButton button = buttons[i];
				gBag.setConstraints(button, gc);
				buttonList.addElement(button);
				if (!this.sketchButtons.contains(button)) {
					this.sketchButtons.addElement(button);
				}
				gc.gridx++;
				if (molecules[i].getProperty("endrow") != null) {
					gc.gridx = 0;
					gc.gridy++;
					gridLayout = true;
				}
			}
			// In a one-row toolbar template the first nine buttons get a keyboard hint in their
			// tooltips, like " [3-3]" for the third.
			if (!gridLayout && target != this.extraTemplatePanel) {
				for (int i = 0; i < molecules.length && i < 9; i++) {
					JComponent component = (MolButton)buttonList.elementAt(i);
					int number = i + 1;
					component.setToolTipText(component.getToolTipText() + " [" + number + "-" + number + "]");
				}
			}
		}
		if (gridLayout) {
			// The grid marker in column 3 makes showTemplateFrame open this template in its own
			// window instead of the toolbar.
			this.templates[index][3] = new Boolean(true);
			panel.setLayout(gBag);
		}
		if (target == this.extraTemplatePanel) {
			this.extraTemplatePanel = panel;
		} else  {
			panels[index] = panel;
		}
		synchronized (getMolPanelLock()) {
			if (panels != null) {
				if (this.templatePanels != panels) {
					return;
				}
				// Ids 65664 to 65791 are user slots 128 to 255; their molecules also feed the
				// abbreviation groups and the keyboard abbreviations, and they are not shown on
				// load.
				if (loadType >= 65664L && loadType <= 65791L) {
					storeTemplateMolecules((int)(loadType - 65536L), molecules);
				}
			}
		}
		// The buttons are added and the frame shown outside the panel lock: both take the tree
		// lock, which setMol takes before the panel lock.
		if (panels != null) {
				for (int i = 0; i < buttonList.size(); i++) {
					panel.add((Component)buttonList.elementAt(i));
				}
				if (loadType < 65664L || loadType > 65791L) {
					showTemplateFrame(index);
				}
		}
	}

	/**
	 * Collects each molecule's S-groups as separate molecules for the abbreviation groups, then
	 * stores the molecules themselves; index must be 128 to 255 because slot 128 maps to array
	 * index 0.
	 */
	private void storeTemplateMolecules(int index, Molecule[] molecules) {
		Vector groups = new Vector();
		for (int i = 0; i < molecules.length; i++) {
			for (int j = 0; j < molecules[i].getSgroupCount(); j++) {
				groups.addElement(molecules[i].getSgroup(j).createMolecule());
			}
		}
		Molecule[] groupMolecules = new Molecule[groups.size()];
		groups.copyInto(groupMolecules);
		this.templateAbbrevGroups[index - 128] = groupMolecules;
		rebuildAbbrevGroups();
		this.templateMoleculeSets[index - 128] = molecules;
		rebuildTemplateMolecules();
	}

	/**
	 * Ignored when the panel has no child components. Id 0 replaces the edited molecule; 131072
	 * makes the first molecule the sketch mode as it is, and 131073 does the same but centres it
	 * first.
	 */
	public void molLoaded(Molecule[] molecules, long loadType) {
		if (getComponentCount() == 0) {
			return;
		}
		Molecule molecule = (molecules != null && molecules.length > 0) ? molecules[0] : null;
		super.molLoaded(molecules, loadType);
		if (loadType == 0L) {
			setMol(molecule, true);
		} else if (loadType == 131072L) {
			setSketchMode(getEditor().createSM(molecule, true, this), false, false, false, true);
		} else if (loadType == 131073L) {
			setSketchMode(getEditor().createSM(molecule, true, this), true, false, false, true);
		}
	}

	public void updateMol(int molIndex, Molecule molecule) {
		setMol(molecule, false);
	}

	/**
	 * The frame is created once, with its own menu bar (buildType 1), and this panel then becomes
	 * its content pane each time the frame is shown.
	 */
	public void makeMyFrame() {
		if (this.sketchFrame == null) {
			this.sketchFrame = new JFrame();
			this.sketchFrame.setTitle("MarvinSketch");
			this.sketchFrame.getContentPane().setLayout(new GridLayout(1, 1));
			this.sketchFrame.addWindowListener(this);
			MolPanel.allowKeyListener(this.sketchFrame, this);
			buildMenuBar(this.sketchFrame.getRootPane(), 1);
		}
		setDetachedMode(true);
		this.sketchFrame.setContentPane(this);
		this.sketchFrame.pack();
		updateHourglassCursor();
		showWindow(this.sketchFrame);
		MolPanel.changeFocus(this.sketchFrame);
	}

	/**
	 * Reacts to four properties: toolbar orientation rebuilds the toolbar layout, an "ancestor"
	 * change of the thumbnail button resizes it to its container, "downWedge" updates the painter
	 * flag bit 0x100000 on every template button, and "chiralitySupport" passes a level to the
	 * editor and the thumbnail painter.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		String propertyName = event.getPropertyName();
		Object newValue = event.getNewValue();
		Object eventSource = event.getSource();
		Component source = (eventSource instanceof Component) ? (Component)eventSource : null;
		if (propertyName.equals("orientation")) {
			boolean isVertical = ((Integer)newValue).intValue() == BoxLayout.Y_AXIS;
			if (source == this.toolbar) {
				setVerticalToolbar(isVertical);
			}
		} else if (propertyName.equals("ancestor")) {
			Container molContainer = source.getParent();
			if (molContainer != null && source == this.detachedButton) {
				synchronized (getMolPanelLock()) {
					Dimension molDimension = molContainer.getSize();
					this.detachedButton.setFixedSize(molDimension);
					updateDetachedThumbnail();
					molContainer.validate();
				}
			}
		} else if (propertyName.equals("downWedge")) {
			int downWedgeBits = MolPainterCommon.downWedgeBits(newValue);
			JPanel[] panels = this.templatePanels;
			if (panels != null) {
				synchronized (getMolPanelLock()) {
					for (int i = 0; i < panels.length; i++) {
						Container panel = panels[i];
						for (int j = 0; j < panel.getComponentCount(); j++) {
							Component component = panel.getComponent(j);
							if (component instanceof MolButton) {
								((MolButton)component).setPainterFlags(downWedgeBits, 1048576);
							}
						}
					}
				}
			}
		} else if (propertyName.equals("chiralitySupport")) {
			// The value may be one of the DispOptConstants names, giving its index, or a number;
			// anything else is ignored.
			int chiralitySupport = -1;
			for (int i = DispOptConstants.chiralitySupportNames.length - 1; i >= 0 && chiralitySupport == -1; i--) {
				if (DispOptConstants.chiralitySupportNames[i].equals(newValue)) {
					chiralitySupport = i;
				}
			}
			if (chiralitySupport == -1) {
				try {
					chiralitySupport = Integer.valueOf(newValue.toString()).intValue();
				} catch (NumberFormatException e) {
					return;
				}
			}
			this.canvas.getEditor().setChiralitySupport(chiralitySupport);
			MolPainter painter = this.thumbnailPainter;
			if (painter != null) {
				painter.getCommon().setChiralitySupport(chiralitySupport);
			}
		}
	}

	public void componentResized(ComponentEvent e) {
		if (e.getSource() == this.canvas) {
			setScrollbars();
		}
	}

	public void componentShown(ComponentEvent e) {
		if (e.getSource() == this.canvas) {
			setScrollbars();
		}
	}

	public void componentMoved(ComponentEvent componentEvent) {
	}

	public void componentHidden(ComponentEvent componentEvent) {
	}

	public MolButton getMButton() {
		return this.detachedButton;
	}

	public int getMVIndex() {
		return this.mviewIndex;
	}

	/**
	 * Edits a clone of the molecule, or of its document's main molecule, so the caller's object
	 * stays untouched. Scrolling is recentred. The tree lock is taken before the panel lock, the
	 * order loadTemplateButtons relies on.
	 */
	public void setMol(Molecule molecule, boolean reinit) {
		if (molecule != null) {
			MDocument doc = molecule.getDocument();
			molecule = ((doc != null) ? doc.cloneMainMolecule() : molecule.cloneMolecule());
		}
		synchronized (getTreeLock()) {
			synchronized (getMolPanelLock()) {
				this.scrollInitialized = false;
				this.canvas.loadMolecule(molecule, false);
				updateControls();
			}
		}
		updateDetachedThumbnail();
		if (getAutoScale()) {
			autoScale();
		}
	}

	/**
	 * A null or blank source clears the sketcher through molLoaded with id 0; otherwise the source
	 * is loaded asynchronously with id 0.
	 */
	public void setMol(String source, String format) {
		if (source == null || source.trim().length() == 0) {
			molLoaded(null, 0L);
		} else  {
			startLoader(source, format, 0L, false);
		}
	}

	public void setMol(File file, String fmt) {
		saveLoad(file, fmt, "open", null);
	}

	public Molecule getMol() {
		return this.canvas.getMol();
	}

	/**
	 * The sketcher has one molecule, so only index 0 returns a document.
	 */
	public MDocument getDocument(int gridIdx) {
		if (gridIdx == 0) {
			return this.canvas.getMol().getDocument();
		}
		return null;
	}

	public void repaintMolComponent(int index) {
		if (index == 0) {
			this.canvas.repaint();
			updateDetachedThumbnail();
		}
	}

	public int getMolCount() {
		return 1;
	}

	public Molecule getPiece() {
		return this.canvas.getPiece();
	}

	public Object getObjectAtPointer() {
		return this.canvas.getEditor().getObjectAtPointer();
	}

	/**
	 * After the superclass, the options reach the main painter and the thumbnail painter, and both
	 * views are redrawn.
	 */
	public void setDispopts(int dispopts, boolean setDefault, boolean willRepaint) {
		super.setDispopts(dispopts, setDefault, willRepaint);
		this.painterCommon.setOptions(dispopts);
		if (this.thumbnailPainter != null) {
			MolPainterCommon common = this.thumbnailPainter.getCommon();
			if (common != null) {
				common.setOptions(dispopts);
			}
		}
		updateDetachedThumbnail();
		if (this.canvas != null) {
			this.canvas.repaint();
		}
	}

	public void setAutoScale(boolean autoScale) {
		synchronized (getMolPanelLock()) {
			super.setAutoScale(autoScale);
			if (autoScale) {
				autoScale();
			}
		}
	}

	public void setAtomsize(double d) {
		synchronized (getMolPanelLock()) {
			super.setAtomsize(d);
			this.canvas.setAtomAndBondSize(d, getBondWidth());
			setScrollbars();
		}
	}

	public void setBondWidth(double d) {
		synchronized (getMolPanelLock()) {
			super.setBondWidth(d);
			this.canvas.setAtomAndBondSize(getUserSettings().getAtomSize(), d);
			setScrollbars();
		}
	}

	public void setAtomFont(Font font) {
		synchronized (getMolPanelLock()) {
			super.setAtomFont(font);
			if (this.thumbnailPainter != null) {
				this.thumbnailPainter.getCommon().setFonts(font);
				this.thumbnailPainter.resetFonts();
			}
			getEditor().getPainter().resetFonts();
		}
	}

	public double getScale() {
		return this.scale;
	}

	/**
	 * Stores the value as the "scale" property and fires a change from the previous value; callers
	 * such as applyParameters and the zoom buttons rely on the event.
	 */
	public void setScale(double newScale) {
		Double oldScale = new Double(this.scale);
		this.scale = newScale;
		setPropertyValue("scale", String.valueOf(newScale));
		changeListeners.firePropertyChange("scale", oldScale, new Double(newScale));
	}

	public double getStickdst() {
		return this.canvas.getEditor().getStickdst();
	}

	public void setStickdst(double d) {
		MolEditor editor = this.canvas.getEditor();
		Double oldDistance = new Double(editor.getStickdst());
		editor.edit(13, d);
		setPropertyValue("stickdst", String.valueOf(d));
		changeListeners.firePropertyChange("stickdst", oldDistance, new Double(d));
		this.canvas.repaint();
	}

	public double getMergedst() {
		synchronized (getMolPanelLock()) {
			return this.canvas.getEditor().getMergedst();
		}
	}

	public void setMergedst(double d) {
		synchronized (getMolPanelLock()) {
			MolEditor editor = this.canvas.getEditor();
			Double oldDistance = new Double(editor.getMergedst());
			editor.edit(12, d);
			setPropertyValue("mergedst", String.valueOf(d));
			changeListeners.firePropertyChange("mergedst", oldDistance, new Double(d));
			this.canvas.repaint();
		}
	}

	public int getUndo() {
		return this.canvas.getEditor().getUndo();
	}

	/**
	 * Sets the editor's undo depth, records it as the "undo" property and refreshes the undo and
	 * redo controls.
	 */
	public void setUndo(int i) {
		synchronized (getMolPanelLock()) {
			MolEditor editor = this.canvas.getEditor();
			Integer oldValue = new Integer(editor.getUndo());
			editor.setUndo(i);
			this.canvas.getEditor().setUndo(i);
			setPropertyValue("undo", String.valueOf(i));
			changeListeners.firePropertyChange("undo", oldValue, new Integer(i));
			updateControls();
		}
	}

	public void clearHistory() {
		synchronized (getMolPanelLock()) {
			this.canvas.getEditor().clearHistory();
		}
	}

	public void setValenceErrorVisible(boolean visible) {
		synchronized (getMolPanelLock()) {
			this.painterCommon.setValenceErrorVisible(visible);
			super.setValenceErrorVisible(visible);
		}
	}

	public void setReactionErrorVisible(boolean visible) {
		synchronized (getMolPanelLock()) {
			this.painterCommon.setReactionErrorVisible(visible);
			super.setReactionErrorVisible(visible);
		}
	}

	public void setMarvinViewVisible(boolean visible) {
		setMarvinViewVisible(visible, getEditor().getDocument(), null, null);
	}

	public void setBondDraggedAlong(boolean bondDraggedAlong) {
		synchronized (getMolPanelLock()) {
			this.canvas.getEditor().setBondDraggedAlong(bondDraggedAlong);
			super.setBondDraggedAlong(bondDraggedAlong);
		}
	}

	public boolean getReactionSupport() {
		return getEditor().isReactionSupported();
	}

	/**
	 * Fires "reactionSupport" only when the value changes, enabling or disabling the reaction
	 * button with it.
	 */
	public void setReactionSupport(boolean support) {
		synchronized (getMolPanelLock()) {
			MolEditor editor = getEditor();
			boolean supported = editor.isReactionSupported();
			Boolean oldValue = new Boolean(supported);
			if (supported != support) {
				Boolean newValue = new Boolean(support);
				editor.setReactionSupported(support);
				if (this.reactionButton != null) {
					this.reactionButton.setEnabled(support);
				}
				changeListeners.firePropertyChange("reactionSupport", oldValue, newValue);
			}
		}
	}

	public void setDebug(int level) {
		super.setDebug(level);
		DnD dnd = this.dnd;
		if (dnd != null) {
			dnd.setDebugLevel(level);
		}
	}

	/**
	 * The toolbar may float outside this panel, so when it is not a descendant it is coloured
	 * separately.
	 */
	public void setBackground(Color color) {
		synchronized (getMolPanelLock()) {
			super.setBackground(color);
			setBackgroundRecursive(this, color);
			JComponent tb = this.toolbar;
			if (tb != null && !isAncestorOf(tb)) {
				tb.setBackground(color);
				setBackgroundRecursive(tb, color);
			}
		}
	}

	protected void onCursorChanged(Cursor newCursor) {
		if (this.canvas != null) {
			this.canvas.setCursor(newCursor);
		}
	}

	public void setAtomSetColor(int set, Color c) {
		MDocument doc = getMol().getDocument();
		if (doc != null) {
			doc.setAtomSetRGB(set, (c != null) ? c.getRGB() : -1);
		}
		super.setAtomSetColor(set, c);
	}

	public void setBondSetColor(int set, Color c) {
		MDocument doc = getMol().getDocument();
		if (doc != null) {
			doc.setBondSetRGB(set, (c != null) ? c.getRGB() : -1);
		}
		super.setBondSetColor(set, c);
	}

	/**
	 * Switching to Metal on Java 1.5 repeats the constructor's replacement of the toolbar
	 * background by a plain Color.
	 */
	public boolean setSkin(String laf) {
		boolean success = super.setSkin(laf);
		if (this.toolbar != null && laf.equals("javax.swing.plaf.metal.MetalLookAndFeel")) {
			String javaVersion = System.getProperty("java.version");
			if (this.toolbar != null && javaVersion.startsWith("1.5")) {
				Color background = this.toolbar.getBackground();
				Color color = new Color(background.getRGB());
				this.toolbar.setBackground(color);
			}
		}
		return success;
	}

	/**
	 * Sets the colour on every descendant except the SketchCanvas, which keeps the molecule
	 * background, but still recurses into it.
	 */
	private static void setBackgroundRecursive(Container container, Color color) {
		for (int i = container.getComponentCount() - 1; i >= 0; i--) {
			Component component = container.getComponent(i);
			if (!(component instanceof SketchCanvas)) {
				component.setBackground(color);
			}
			if (component instanceof Container) {
				setBackgroundRecursive((Container)component, color);
			}
		}
	}

	protected String getHelpParameterName() {
		return "sketchHelp";
	}

	protected String getQuickHelpParameterName() {
		return "sketchQuickHelp";
	}

	public Color getDefaultMolbg() {
		return getUserSettings().getSketchMolbg();
	}

	public void setDefaultMolbg(Color color) {
		getUserSettings().setSketchMolbg(color);
	}

	protected String getColorSchemePropertyName() {
		return "sketchColorScheme";
	}

	public String getDefaultColorScheme() {
		return getUserSettings().getSketchColorScheme();
	}

	public void setDefaultColorScheme(String scheme) {
		setSketchColorScheme(scheme);
	}

	public String getDefaultImplicitH() {
		return getUserSettings().getSketchImplicitH();
	}

	public void setDefaultImplicitH(String defaultImplicitH) {
		setSketchImplicitH(defaultImplicitH);
	}

	protected String getDefaultImplicitHPropertyName() {
		return "sketchImplicitH";
	}

	public String getDefaultRendering() {
		return getUserSettings().getSketchRendering();
	}

	public void setDefaultRendering(String rendering) {
		setSketchRendering(rendering);
	}

	private String currentNavmode(int i) {
		return getNavmode();
	}

	public void setDefaultNavmode(String navmode) {
	}

	public String getDefaultRenderingPropertyName() {
		return "sketchRendering";
	}

	public String getDefaultAnyBond() {
		return getUserSettings().getSketchAnyBond();
	}

	public String getDefaultAnyBondPropertyName() {
		return "sketchAnyBond";
	}

	/**
	 * Translation needs at least one selected point and the two rotations at least two; flipping
	 * is enabled only when there is a non-empty molecule.
	 */
	void updateSelectionControls() {
		MolEditor editor = getEditor();
		if (editor.getMoveMode() == 0) {
			this.selectionMoveGroup.setSelectedIndex(-1);
		}
		int selectedPointCount = editor.getSelectedPointCount();
		this.selectionMoveGroup.setItemEnabled(0, (selectedPointCount > 0));
		this.selectionMoveGroup.setItemEnabled(1, (selectedPointCount > 1));
		this.selectionMoveGroup.setItemEnabled(2, (selectedPointCount > 1));
		CGraph mol = editor.getMol();
		boolean disabled = !(mol != null && !mol.isEmpty());
		this.hflipAction.setEnabled(!disabled);
		this.vflipAction.setEnabled(!disabled);
	}

	/**
	 * Shows an "object" menu after the "view" menu for whatever the editor points at, labelled and
	 * filled by kind: atom, S-group atom, bond, S-group or data S-group, or graphics object.
	 * Without such an object the menu is removed.
	 */
	private void rebuildObjectMenu() {
		this.canvas.updateActionStates();
		PointedObject objectForMenu = this.canvas.getEditor().getObjectForMenu();
		JMenu objectMenu;
		String menuName = "view";
		if (objectForMenu != null) {
			if (objectForMenu instanceof AtomPO) {
				MolAtom atom = ((AtomPO)objectForMenu).getAtom();
				if (atom instanceof SgroupAtom) {
					objectMenu = addMenuAfter(resources, "sgroupObjectMenuLabel", "object", menuName);
				} else  {
					objectMenu = addMenuAfter(resources, "atomObjectMenuLabel", "object", menuName);
				}
				this.canvas.fillAtomMenu(objectMenu.getPopupMenu(), atom, false);
			} else if (objectForMenu instanceof BondPO) {
				MolBond bond = ((BondPO)objectForMenu).getBond();
				objectMenu = addMenuAfter(resources, "bondObjectMenuLabel", "object", menuName);
				this.canvas.fillBondMenu(objectMenu.getPopupMenu(), bond);
			} else if (objectForMenu instanceof SgroupPO) {
				Sgroup sgroup = ((SgroupPO)objectForMenu).getSgroup();
				String key = (sgroup instanceof DataSgroup) ? "dataObjectMenuLabel" : "sgroupObjectMenuLabel";
				objectMenu = addMenuAfter(resources, key, "object", menuName);
				this.canvas.fillSgroupMenu(objectMenu.getPopupMenu(), sgroup, false);
			} else if (objectForMenu instanceof MObjectPO) {
				MObject object = ((MObjectPO)objectForMenu).getObject();
				objectMenu = addMenuAfter(resources, "objectObjectMenuLabel", "object", menuName);
				this.canvas.fillObjectMenu(objectMenu.getPopupMenu(), object, false);
			}
		} else  {
			removeMenuByName("object");
		}
	}

	/**
	 * Syncs menus, absolute stereo, undo, redo, edit buttons and atom mapping with the editor.
	 * When the current piece is a bond that is not an arrow, the bond button is lit and the
	 * periodic window released.
	 */
	public void updateControls() {
		rebuildObjectMenu();
		MolEditor editor = this.canvas.getEditor();
		this.absStereoAction.setSelected(this.canvas.getMol().isAbsStereo());
		synchronized (getMolPanelLock()) {
			boolean undoEnabled = editor.isUndoEnabled();
			this.undoAction.setEnabled(undoEnabled);
			if (this.undoButton != null) {
				this.undoButton.setEnabled(undoEnabled);
			}
			boolean redoEnabled = editor.isRedoEnabled();
			this.redoAction.setEnabled(redoEnabled);
			if (this.redoButton != null) {
				this.redoButton.setEnabled(redoEnabled);
			}
			setEditActionsEnabled(editor.hasSelection());
			MoleculeGraph piece = editor.getPiece();
			if (piece != null && piece.isBond() && !piece.getBond(0).isArrow()) {
				releaseAll(this.bondButton);
				if (this.periodicFrame != null) {
					this.periodicFrame.callback("releaseAll", null);
				}
				this.bondButton.setSelected(true);
			}
			this.unmapAtomsAction.setEnabled(getEditor().hasMappedAtom());
		}
		updateDetachedThumbnail();
	}

	/**
	 * After cleaning, scroll position is kept only when part of the molecule was selected;
	 * otherwise it is recentred on the cleaned molecule.
	 */
	protected void cleanMolecules(int index) {
		MolEditor editor = getEditor();
		this.canvas.cleanMolecule(getCleanDim());
		this.scrollInitialized = (editor.hasSelection() && !editor.isAllSelected());
		setScrollbars();
		updateDetachedThumbnail();
	}

	protected boolean showRegenBondsDialog(int index) {
		boolean result = super.showRegenBondsDialog(index);
		if (result) {
			MolEditor editor = getEditor();
			editor.edit(4, editor.getMol());
		}
		return result;
	}

	protected void updateHourglassCursor() {
		synchronized (getMolPanelLock()) {
			super.setHourglassCursor(this);
			super.setHourglassCursor(this.applet);
		}
	}

	protected void repaintMolecules() {
		Component canvas = this.canvas;
		if (canvas != null) {
			canvas.repaint();
		}
	}

	public JMenu addEditAddMenu(Container container, boolean popup, Object data) {
		JMenu menu = super.addEditAddMenu(container, popup, data);
		// Menu post flags 64 always, plus 32 | 8 | 4 = 44 for popups, giving 108;
		// addEditRemoveMenu and the flip and attribute menus use the same popup flags.
		int menuPostId = 64;
		if (popup) {
			menuPostId |= 32 | 8 | 4;
		}
		this.mapAtomsAction.addItemWithData(menu, menuPostId, data);
		this.attachDataAction.addItemWithData(menu, menuPostId, data);
		return menu;
	}

	public JMenu addEditRemoveMenu(Container container, boolean popup, Object data) {
		JMenu menu = super.addEditRemoveMenu(container, popup, data);
		int menuPostId = 64;
		if (popup) {
			menuPostId |= 32 | 8 | 4;
		}
		this.unmapAtomsAction.addItemWithData(menu, menuPostId, data);
		// Unmapping and data deletion are enabled only when the editor has a mapped atom or a data
		// S-group.
		this.unmapAtomsAction.setEnabled(getEditor().hasMappedAtom());
		this.deleteDataAction.addItemWithData(menu, menuPostId, data);
		this.deleteDataAction.setEnabled(getEditor().hasDataSgroup());
		return menu;
	}

	void addFlipMenu(Container menu, boolean popup, Object data) {
		JMenu flipMenu = MolPanel.createMenuG("flip", !popup);
		menu.add(flipMenu);
		int menuPostId = popup ? (32 | 8 | 4) : 0;
		this.hflipAction.addItemWithData(flipMenu, menuPostId, data);
		this.vflipAction.addItemWithData(flipMenu, menuPostId, data);
	}

	void addAttributesMenu(Container menu, boolean popup, Object data) {
		JMenu attributesMenu = MolPanel.createMenuG("attributes", !popup);
		int menuPostId = popup ? (32 | 8 | 4) : 0;
		menu.add(attributesMenu);
		this.absStereoAction.addItemWithData(attributesMenu, menuPostId, data);
		MoleculeGraph mol = this.canvas.getMol();
		this.absStereoAction.setSelected(mol.isAbsStereo());
		// The R-logic item is added only when the editor allows a molecule made of an atom with
		// number 115.
		MolAtom atom = new MolAtom(115);
		if (getEditor().isAllowed(new Molecule(null, atom))) {
			attributesMenu.addSeparator();
			this.rlogicAction.addItemWithData(attributesMenu, menuPostId, data);
		}
	}

	/**
	 * Updates the detach toggle and fires "detachMode" only when the state changes.
	 */
	private void setDetachedMode(boolean winmode) {
		synchronized (getMolPanelLock()) {
			if (isDetached() == winmode) {
				return;
			}
			this.detachModeAction.setSelected(winmode);
			fireDetachMode(winmode);
		}
	}

	private void fireDetachMode(boolean detachMode) {
		synchronized (getMolPanelLock()) {
			Boolean oldValue = new Boolean(!detachMode);
			Boolean newValue = new Boolean(detachMode);
			changeListeners.firePropertyChange("detachMode", oldValue, newValue);
		}
	}

	private boolean isToolbarVisible() {
		return this.toolbarVisibleAction.getSelected();
	}

	/**
	 * A floating toolbar is docked again or, when hiding, removed; a docked one is removed and,
	 * when showing, re-added on the side matching its orientation. "toolbarVisible" is fired
	 * either way.
	 */
	private void updateToolbarVisibility(boolean visible) {
		synchronized (getMolPanelLock()) {
			Boolean oldValue = new Boolean(!visible);
			Boolean newValue = new Boolean(visible);
			boolean vertical = this.toolbar.getOrientation() == 1;
			ToolBarUI toolBarUI = this.toolbar.getUI();
			if (toolBarUI instanceof BasicToolBarUI && ((BasicToolBarUI)toolBarUI).isFloating()) {
				((BasicToolBarUI)toolBarUI).setFloating(visible, null);
				if (!visible) {
					remove(this.toolbar);
					validate();
				}
			} else  {
				remove(this.toolbar);
				if (visible) {
					add(this.toolbar, vertical ? "West" : "North", 0);
				}
				validate();
			}
			changeListeners.firePropertyChange("toolbarVisible", oldValue, newValue);
		}
	}

	/**
	 * Refills the toolbar from the list for the chosen orientation. Once the template area uses a
	 * GridBagLayout, the extra template panel goes first along the new axis and the last template
	 * component is placed after it.
	 */
	private void setVerticalToolbar(boolean vertical) {
		synchronized (getMolPanelLock()) {
			this.verticalToolbar = vertical;
			GridBagLayout layout = new GridBagLayout();
			this.toolbar.removeAll();
			this.toolbar.setLayout(layout);
			Enumeration items = (vertical ? this.verticalItems : this.horizontalItems).elements();
			while (items.hasMoreElements()) {
				Component component = (Component)items.nextElement();
				GridBagConstraints constraints = (GridBagConstraints)items.nextElement();
				this.toolbar.add(component);
				layout.setConstraints(component, constraints);
			}
			LayoutManager areaLayout = this.templateArea.getLayout();
			if (areaLayout != null && areaLayout instanceof GridBagLayout) {
				int boxLayoutAxis = (vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS);
				GridBagLayout gl = (GridBagLayout)areaLayout;
				int position = 0;
				Container extraPanel;
				if ((extraPanel = this.extraTemplatePanel) != null) {
					extraPanel.setLayout(new BoxLayout(extraPanel, boxLayoutAxis));
					GridBagConstraints constraints = gl.getConstraints(extraPanel);
					constraints.gridx = 0;
					constraints.gridy = 0;
					if (vertical) {
						constraints.weightx = 1.0D;
						constraints.weighty = 0.0D;
					} else  {
						constraints.weightx = 0.0D;
						constraints.weighty = 1.0D;
					}
					gl.setConstraints(extraPanel, constraints);
					position++;
				}
				Container templatePanel;
				// Requires templatePanels to exist; the GridBag branch is only reached after
				// selectTemplatePanel, which needs the panels, has run.
				if ((templatePanel = this.templatePanels[this.selectedTemplate]) != null) {
					templatePanel.setLayout(new BoxLayout(templatePanel, boxLayoutAxis));
				}
				int count = this.templateArea.getComponentCount();
				if (count > 0) {
					Container last = (Container)this.templateArea.getComponent(count - 1);
					GridBagConstraints constraints = gl.getConstraints(last);
					if (vertical) {
						constraints.gridx = 0;
						constraints.gridy = position;
					} else  {
						constraints.gridx = position;
						constraints.gridy = 0;
					}
					gl.setConstraints(last, constraints);
				}
			}
		}
	}

	JMenu getEditSgroupMenu() {
		return this.sgroupMenus[isDetached() ? 1 : 0];
	}

	private void attachComponent(JComponent sketchPane) {
	}

	/**
	 * Grid templates are shown in their own window, created from the TemplateFrame module on first
	 * use and stored in column 4; the toolbar then keeps the current panel. Otherwise the toolbar
	 * switches to the requested panel. The switch runs later on the event thread and is skipped if
	 * templatePanels has been cleared in the meantime.
	 */
	private void showTemplateFrame(int index) {
		beginHourglass();
		try {
			if (this.templates[index][3] != null) {
				CallbackIface frame = (CallbackIface)this.templates[index][4];
				if (frame != null) {
					frame.callback("show", null);
				} else  {
					frame = (CallbackIface)MarvinModule.load("sketch.swing.TemplateFrame", this);
					if (frame != null) {
						frame.callback("createAndShow", new Object[] { this.templates[index][TEMPLATE_NAME], this.templatePanels[index], this, this.templateMenuItems[index], new Boolean(isTemplateSlot(index)) });
					}
					this.templates[index][4] = frame;
				}
				// a template shown in its own frame keeps the current toolbar panel
				index = this.selectedTemplate;
			}
			final int panelIndex = index;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (templatePanels != null) {
						selectTemplatePanel(panelIndex);
						repaint();
					}
				}
			});
		} catch (SecurityException e) {
			firewallError(e, null);
		} finally {
			endHourglass();
		}
		repaint();
	}

	private void selectTemplatePanel(int index) {
		// Switching to another template unchecks both menu items of the previous one.
		if (this.selectedTemplate != index) {
			for (int i = 0; i < 2; i++) {
				JCheckBoxMenuItem item = this.templateMenuItems[this.selectedTemplate][i];
				if (item != null) {
					item.setState(false);
				}
			}
			this.selectedTemplate = index;
		}
		// Rebuilds the template area: the extra template panel first, when it has buttons,
		// stretched across the toolbar, then the selected template panel wrapped in a one-cell
		// grid that takes all remaining space in both directions.
		GridBagLayout layout = new GridBagLayout();
		this.templateArea.removeAll();
		this.templateArea.setLayout(layout);
		GridBagConstraints vc = new GridBagConstraints();
		vc.gridx = 0;
		vc.gridy = 0;
		if (this.extraTemplatePanel.getComponentCount() != 0) {
			this.extraTemplatePanel.setBackground(getBackground());
			this.extraTemplatePanel.setLayout(new BoxLayout(this.extraTemplatePanel, (this.verticalToolbar ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS)));
			this.templateArea.add(this.extraTemplatePanel);
			vc.weightx = this.verticalToolbar ? 1.0D : 0.0D;
			vc.weighty = this.verticalToolbar ? 0.0D : 1.0D;
			vc.fill = this.verticalToolbar ? GridBagConstraints.HORIZONTAL : GridBagConstraints.VERTICAL;
			layout.setConstraints(this.extraTemplatePanel, vc);
			if (this.verticalToolbar) {
				vc.gridy += 1;
			} else {
				vc.gridx += 1;
			}
		}
		Container panel = new JPanel();
		panel.setLayout(new GridLayout(1, 1));
		JPanel templatePanel = this.templatePanels[this.selectedTemplate];
		templatePanel.setBackground(getBackground());
		templatePanel.setLayout(new BoxLayout(templatePanel, (this.verticalToolbar ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS)));
		panel.add(templatePanel);
		this.templateArea.add(panel);
		vc.weightx = 1.0D;
		vc.weighty = 1.0D;
		vc.fill = GridBagConstraints.BOTH;
		layout.setConstraints(panel, vc);
	}

	private static boolean isTemplateSlot(int index) {
		return (index >= 128 && index <= 255);
	}

	/**
	 * Only applets that are not a parent viewer's cell detach. Detached, the applet shows the
	 * thumbnail button and its menu bar keeps only View and Help. Undetached, this panel returns
	 * to the applet and the menu bar is rebuilt in order, with Insert put back at position 3. The
	 * thumbnail's mouse listener is the applet, cast to MouseListener.
	 */
	private void setDetachedLayout(boolean detachedLayout) {
		synchronized (getMolPanelLock()) {
			if (getMVIndex() >= 0 || this.applet == null) {
				return;
			}
			if (detachedLayout) {
				Molecule molecule = this.canvas.getMol();
				MolButton button = this.detachedButton;
				Dimension size = MolButton.insetDimension(this.applet.getContentPane().getSize());
				if (button == null) {
					this.detachedButton = button = new MolButton(null, 1);
					button.setLockFlags(2);
					button.addMouseListener((MouseListener)this.applet);
					button.setToolTipText("Click to show/hide sketcher window");
					button.setBackground(getBackground());
					button.setFixedSize(size);
				}
				if (this.thumbnailPainter == null) {
					createMViewPainter(molecule, size);
				}
				button.setMolecule(molecule);
				button.setPainter(this.thumbnailPainter);
				this.applet.setContentPane(button);
				if (this.menubarEnabled) {
					buildMenuBar(this.applet.getRootPane(), 0);
				} else  {
					this.applet.setJMenuBar(null);
				}
				updateDetachedThumbnail();
			} else  {
				this.applet.setContentPane(this);
				this.applet.removeKeyListener(this);
				MolPanel.allowKeyListener(this.applet, this);
				MolPanel.changeFocus(this.applet);
			}
			JMenuBar menuBar = this.applet.getRootPane().getJMenuBar();
			if (menuBar != null) {
				if (detachedLayout) {
					if (this.appletFileMenu != null) {
						menuBar.remove(this.appletFileMenu);
					}
					if (this.appletEditMenu != null) {
						menuBar.remove(this.appletEditMenu);
					}
					if (this.appletInsertMenu != null) {
						menuBar.remove(this.appletInsertMenu);
					}
					if (this.appletToolsMenu != null) {
						menuBar.remove(this.appletToolsMenu);
					}
				} else  {
					menuBar.removeAll();
					if (this.appletFileMenu != null) {
						menuBar.add(this.appletFileMenu);
					}
					if (this.appletEditMenu != null) {
						menuBar.add(this.appletEditMenu);
					}
					if (this.appletViewMenu != null) {
						menuBar.add(this.appletViewMenu);
					}
					if (this.appletInsertMenu != null) {
						menuBar.add(this.appletInsertMenu, 3);
					}
					if (this.appletToolsMenu != null) {
						menuBar.add(this.appletToolsMenu);
					}
					if (this.appletHelpMenu != null) {
						menuBar.add(this.appletHelpMenu);
					}
				}
			}
			this.applet.validate();
		}
	}

	/**
	 * Centres every template molecule on the origin and builds its button. Buttons in one row get
	 * a common scale: the smallest maxScale for a 200x35 area among the non-line templates,
	 * rounded. Minima 14.2, 11.6 and 20 give 12 for all, while a minimum of 3.4 rounds to 3, which
	 * is below 5, so 3.4 is kept. Line templates and rows using "endrow" keep their own scales.
	 */
	private TemplateButton[] createTemplateButtons(Molecule[] molecules, long loadType) {
		boolean removable = isTemplateSlot((int)(loadType - 65536L));
		TemplateButton[] buttons = new TemplateButton[molecules.length];
		double minScale = Double.MAX_VALUE;
		boolean hasEndrow = false;
		for (int i = 0; i < molecules.length; i++) {
			Molecule molecule = molecules[i];
			if (molecule.getProperty("endrow") != null) {
				hasEndrow = true;
			}
			// Two-atom templates whose atoms share atomic number 0 or 6 are drawn without implicit
			// hydrogens.
			if (molecule.getNodeCount() == 2) {
				MolAtom atom = molecule.getAtom(0);
				MolAtom atom2 = molecule.getAtom(1);
				int atno = atom.getAtno();
				if (atno == atom2.getAtno() && (atno == 0 || atno == 6)) {
					atom.setImplicitHcount(0);
					atom2.setImplicitHcount(0);
				}
			}
			MoleculeGraph graph = molecule.getGraphUnion();
			for (int j = 0; j < graph.getAtomCount(); j++) {
				graph.getAtom(j).setFlags(0, 8);
			}
			DPoint3 center = molecule.calcCenter();
			CTransform3D trans = new CTransform3D();
			trans.setTranslation(-center.x, -center.y, -center.z);
			molecule.transform(trans);
			molecule.setLocation(new DPoint3(0.0D, 0.0D, 0.0D));
			MolPainter templatePainter = createTemplatePainter(molecule);
			buttons[i] = makeTemplateButton(molecule, templatePainter, removable);
			if (!isLineTemplate(molecule) && !hasEndrow) {
				double templateScale = templatePainter.maxScale(new Dimension(200, 35));
				if (templateScale < minScale) {
					minScale = templateScale;
				}
			}
		}
		if (!hasEndrow) {
			double roundedScale = Math.round(minScale);
			if (roundedScale < 5.0D) {
				roundedScale = minScale;
			}
			for (int i = 0; i < molecules.length; i++) {
				if (!isLineTemplate(molecules[i])) {
					buttons[i].getPainter().setScale(roundedScale);
				}
			}
		}
		return buttons;
	}

	/**
	 * Removable buttons (user slots 128 to 255) also accept drag and drop, so templates can be
	 * added or removed by dragging.
	 */
	private TemplateButton makeTemplateButton(Molecule molecule, MolPainter templatePainter, boolean removable) {
		TemplateButton button = new TemplateButton(molecule.getProperty("abbreviation"), this, molecule);
		button.setBackground(getBackground());
		button.setFont(this.templateFont);
		button.setRepeatDelay(500);
		button.setPainter(templatePainter);
		button.setToolTipText(molecule.getName());
		button.addMouseListener(this);
		button.setRemovable(removable);
		if (removable) {
			initTemplateDragAndDrop(button);
		}
		return button;
	}

	/**
	 * A single bond, or a document containing exactly one polyline, counts as a line template and
	 * is drawn at scale 18 instead of 12.
	 */
	private static boolean isLineTemplate(Molecule molecule) {
		MDocument doc = molecule.getDocument();
		return molecule.isBond() || (doc != null && doc.containsOnlyOne(MPolyline.class));
	}

	private MolPainter createTemplatePainter(Molecule molecule) {
		MDocument doc = molecule.getDocument();
		MolPainterCommon common = new MolPainterCommon();
		if (!molecule.isBond()) {
			common.setWireThickness(0.125D);
			common.setBondWidth(0.2D);
		}
		common.setSmoothLines(false);
		MolPainter templatePainter = new MolPainter(common);
		templatePainter.setAtomSize(0.8D);
		// Fixed template options 0x800404, plus only bit 0x100000 from the current display
		// options; propertyChange updates the same bit on existing buttons.
		int dispopts = 0x800404 | getDispopts() & 0x100000;
		templatePainter.getCommon().setOptions(dispopts);
		if (molecule.isEmpty() && (doc == null || doc.isEmpty())) {
			templatePainter.setBounds(0.0D, 0.0D, 5.0D, 5.0D);
		} else  {
			templatePainter.setBoundsFor(molecule, true);
		}
		templatePainter.setScale(isLineTemplate(molecule) ? 18.0D : 12.0D);
		return templatePainter;
	}

	public TemplateButton createTemplateButton(boolean removable) {
		Molecule emptyMolecule = new Molecule();
		return makeTemplateButton(emptyMolecule, createTemplatePainter(emptyMolecule), removable);
	}

	/**
	 * Codes: 0 paste, 1 copy, 2 copy as SMILES, 3 cut. Paste goes into a focused text box when
	 * there is one; otherwise the clipboard molecule replaces an empty drawing (id 0) or is
	 * centred as a new sketch mode (id 131073). Copy and cut work on selected text when a text box
	 * has it; otherwise the selection is brought into the painter's view transform before it is
	 * copied.
	 */
	private void performClipboardAction(int clipbAction) {
		synchronized (getMolPanelLock()) {
			MolEditor editor = getEditor();
			try {
				if (clipbAction == 0) {
					MTextBox textBox = editor.getFocusedMTextBox();
					if (textBox != null) {
						pasteIntoTextBox(textBox);
					} else  {
						Molecule[] pasted = new Molecule[1];
						pasted[0] = getMClipboardMol();
						if (pasted[0] != null) {
							Molecule mol = this.canvas.getMol();
							boolean empty = true;
							if (mol != null) {
								MDocument doc = mol.getDocument();
								empty = doc != null ? doc.isEmpty() : mol.isEmpty();
							}
							molLoaded(pasted, empty ? 0 : 131073);
						}
					}
				} else  {
					MTextBox textBox = editor.getFocusedMTextBox();
					if (textBox != null && textBox.hasSelection()) {
						if (clipbAction == 1) {
							this.keyboardInput.copySelection(true);
						} else if (clipbAction == 3) {
							this.keyboardInput.deleteChar(true);
						}
						copyTypedText();
					} else  {
						MoleculeGraph selection = editor.getMolSelection();
						MolPainter painter = editor.getPainter();
						selection.transform(painter.getRTransformRef());
						setMClipboardMol(selection.getDocument(), painter, (clipbAction == 2) ? "smiles" : "default");
						if (clipbAction == 3) {
							this.canvas.deleteSelection();
							setEditActionsEnabled(false);
						}
						this.canvas.finishEdit();
						updateDetachedThumbnail();
					}
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				firewallError(e, null);
			}
		}
	}

	/**
	 * Created only on runtimes whose version does not start with "1.1"; an existing helper is
	 * returned unchanged.
	 */
	private DnD initDragAndDrop() {
		synchronized (getMolPanelLock()) {
			if (this.dnd == null && !System.getProperty("java.version").startsWith("1.1")) {
				this.dnd = new DnD("sketch.swing.SketchDnD", this.canvas, this, this, 3, "ACTION_COPY | ACTION_MOVE", getDebug());
			}
			return this.dnd;
		}
	}

	private void initTemplateDragAndDrop(MolButton button) {
		synchronized (getMolPanelLock()) {
			if (!System.getProperty("java.version").startsWith("1.1")) {
				new DnD("sketch.swing.TemplateButtonDnD", button, this, this, 2, null, getDebug());
			}
		}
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

	/**
	 * Finishes pending template loads (ids 65536 to 65792) before making a fresh panel array. Only
	 * the first template and the filled user slots are loaded now; other templates load when first
	 * chosen from the menu. Extra templates and abbreviation groups follow when they have sources.
	 */
	private void loadTemplates() {
		synchronized (getMolPanelLock()) {
			finishLoaders(65536L, 65792L);
			int count = this.templateCount;
			if (count > 0) {
				JPanel[] panels = new JPanel[count];
				for (int i = 0; i < count; i++) {
					panels[i] = new JPanel();
				}
				this.templatePanels = panels;
				startLoader((String)this.templates[0][TEMPLATE_SOURCE], null, 65536L, false);
				for (int i = 128; i <= 255; i++) {
					String source = (String)this.templates[i][TEMPLATE_SOURCE];
					if (source != null) {
						startLoader(source, null, 65536 + i, false);
					}
				}
			} else {
				this.templatePanels = null;
			}
			if (this.extraTemplatesSource != null) {
				startLoader(this.extraTemplatesSource, null, 65792L, false);
			}
			if (this.abbrevGroupsSource != null) {
				startLoader(this.abbrevGroupsSource, null, 65793L, false);
			}
		}
	}

	/**
	 * buildType 0 builds the applet or root pane menu bar, 1 the detached frame's; each is only
	 * built when rootPane is the matching one. Menus built with type 0 are remembered so
	 * setDetachedLayout can remove and restore them. The viewer items appear only when the viewer
	 * class exists and there is no parent panel, and the detach item only in the JMSketch applet;
	 * in the frame's menu it is enabled only when the applet is at least 400x300.
	 */
	private void buildMenuBar(JRootPane rootPane, int buildType) {
		if (rootPane == null) {
			return;
		}
		JRootPane frameRootPane = (this.sketchFrame != null) ? this.sketchFrame.getRootPane() : null;
		JMenuBar jMenuBar = new JMenuBar();
		if ((buildType == 1 && frameRootPane != null && rootPane == frameRootPane) || (buildType == 0 && this.menubarEnabled && rootPane != frameRootPane)) {
			if (getMenuBar() != null) {
				setMenuBar(jMenuBar);
			} else  {
				rootPane.setJMenuBar(jMenuBar);
			}
			buildFileMenu(jMenuBar, buildType);
			buildEditMenu(jMenuBar, buildType);
			JMenu viewMenu;
			jMenuBar.add(viewMenu = MolPanel.createMenuG("view"));
			viewMenu.setName("view");
			if (buildType == 0) {
				this.appletViewMenu = viewMenu;
			}
			JMenu transformMenu = createTransformMenu(false);
			viewMenu.add(transformMenu);
			addTransformViewMenuItems(transformMenu, false, null);
			addViewSubmenus(viewMenu, false, null);
			viewMenu.addSeparator();
			boolean viewAvailable;
			try {
				Class.forName("beldetia.marvin.view.swing.ViewPanel");
				viewAvailable = getParentPanel() == null;
			} catch (ClassNotFoundException e) {
				viewAvailable = false;
			}
			if (viewAvailable) {
				this.openMView2DAction.addItem(viewMenu, 0);
				this.openMView3DAction.addItem(viewMenu, 0);
			}
			if (this.applet != null && this.applet.getClass().getName().equals("JMSketch")) {
				this.detachModeAction.addItem(viewMenu, 0);
				if (buildType != 0) {
					Dimension appletSize = this.applet.getSize();
					this.detachModeAction.setEnabled((appletSize.width >= 400 && appletSize.height >= 300));
				}
			}
			this.moreVisibleAction.addItem(viewMenu, 0);
			this.toolbarVisibleAction.addItem(viewMenu, 0);
			JMenu insertMenu;
			jMenuBar.add(insertMenu = MolPanel.createMenuG("insert"));
			if (buildType == 0) {
				this.appletInsertMenu = insertMenu;
			}
			if (this.templateCount > 0) {
				JMenu templateMenu;
				insertMenu.add(templateMenu = MolPanel.createMenu(resources, "insertTemplateMenuLabel"));
				for (int i = 0; i < this.templateCount; i++) {
					String templateName = (String)this.templates[i][TEMPLATE_NAME];
					if (templateName != null) {
						JCheckBoxMenuItem item = new JCheckBoxMenuItem(templateName);
						this.templateMenuItems[i][buildType] = item;
						templateMenu.add(item);
						item.addActionListener(this);
						Window window = null;
						if (this.templates[i][4] != null) {
							window = (Window)((CallbackIface)this.templates[i][4]).callback("getWindow", null);
						}
						if (i == this.selectedTemplate || (window != null && window.isShowing())) {
							item.setState(true);
						}
					}
				}
			}
			addPluginMenus(insertMenu);
			JMenu toolsMenu = addToolsMenu(jMenuBar, null);
			if (toolsMenu != null && buildType == 0) {
				this.appletToolsMenu = toolsMenu;
			}
			JMenu helpMenu = addHelpMenu(jMenuBar, false, null);
			helpMenu.setName("help");
			if (buildType == 0) {
				this.appletHelpMenu = helpMenu;
			}
			try {
				jMenuBar.setHelpMenu(helpMenu);
			} catch (Error e) {
			}
			rootPane.validate();
		}
		MolPanel.setColors(jMenuBar, getBackground(), getForeground());
	}

	/**
	 * Popups with at most one selected point omit the move mode items. Flipping is left out for a
	 * document with at most one object whose main graph is empty or a single atom, when shown in a
	 * popup or with view items. Separators go only between groups that are both present.
	 */
	protected void addEditMenuItems(JMenu menu, boolean popup, boolean withView) {
		MolEditor editor = getEditor();
		MDocument document = editor.getSelectionDocument();
		if (document.isEmpty()) {
			document = editor.getDocument();
		}
		MoleculeGraph mainGraph = document.getMainMoleculeGraph();
		boolean showMoveItems = !(popup && editor.getSelectedPointCount() <= 1);
		boolean showFlipMenu = !(document.getObjectCount() <= 1 && (mainGraph.isEmpty() || mainGraph.isAtom()) && (popup || withView));
		if (showMoveItems) {
			int menuPostId = popup ? (32 | 8 | 4) : 0;
			this.selectionMoveGroup.addToMenuLayout(menu, 0, menuPostId);
		} else if (withView) {
			addTransformViewMenuItems(menu, popup, null);
		}
		if (showFlipMenu) {
			if (!showMoveItems && withView) {
				menu.addSeparator();
			}
			addFlipMenu(menu, popup, null);
		}
		if (showMoveItems && withView) {
			if (showFlipMenu) {
				menu.addSeparator();
			}
			addTransformViewMenuItems(menu, popup, null);
		}
	}

	private void buildFileMenu(JMenuBar menuBar, int buildType) {
		JMenu fileMenu = MolPanel.createMenuG("file");
		fileMenu.setName("file");
		if (buildType == 0) {
			this.appletFileMenu = fileMenu;
		}
		menuBar.add(fileMenu);
		this.newAction.addItem(fileMenu, 0);
		this.openAction.addItem(fileMenu, 0);
		this.closeAction.addItem(fileMenu, 0);
		fileMenu.addSeparator();
		this.saveAction.addItem(fileMenu, 0);
		this.saveAsAction.addItem(fileMenu, 0);
		addSaveImageMenu(fileMenu, null);
		fileMenu.addSeparator();
		this.printAction.addItem(fileMenu, 0);
	}

	private void buildEditMenu(JMenuBar menuBar, int buildType) {
		JMenu editMenu = MolPanel.createMenuG("edit");
		editMenu.setName("edit");
		menuBar.add(editMenu);
		if (buildType == 0) {
			this.appletEditMenu = editMenu;
		}
		this.undoAction.addItem(editMenu, 0);
		this.redoAction.addItem(editMenu, 0);
		editMenu.addSeparator();
		addCopyPasteItems(editMenu, false, null);
		editMenu.addSeparator();
		JMenu transformMenu = createTransformMenu(false);
		editMenu.add(transformMenu);
		addEditMenuItems(transformMenu, false, false);
		addEditCleanMenu(editMenu, false, null);
		editMenu.add(new JSeparator());
		addEditAddMenu(editMenu, false, null);
		addEditRemoveMenu(editMenu, false, null);
		editMenu.add(new JSeparator());
		addEditBondsMenu(editMenu, false, null);
		JMenu sgroupMenu;
		this.sgroupMenus[buildType] = sgroupMenu = addEditSgroupMenu(editMenu, false, null);
		this.createSgroupAction.insertItem(sgroupMenu, 0, 16);
		sgroupMenu.insertSeparator(1);
		sgroupMenu.addSeparator();
		this.ungroupSgroupAction.addItem(sgroupMenu, 0);
		addAttributesMenu(editMenu, false, null);
		editMenu.add(new JSeparator());
		getEditSourceAction().addItem(editMenu, 0);
		editMenu.addSeparator();
		getEditPreferencesAction().addItem(editMenu, 0);
		if (this.canvas != null) {
			this.canvas.updateActionStates();
		}
	}

	/**
	 * In popups, copy as SMILES needs a non-empty selection that is one object or everything;
	 * paste and select all need an empty selection. The main menu always shows all of them.
	 */
	void addCopyPasteItems(Container menu, boolean popup, Object data) {
		int menuPostId = popup ? (32 | 8 | 4) : 0;
		MolEditor editor = getEditor();
		MDocument selectionDoc = editor.getSelectionDocument();
		CGraph selectionGraph = selectionDoc.getMainMoleculeGraph();
		getCopyAction().addItemWithData(menu, menuPostId, data);
		if (!popup || (selectionDoc.getObjectCount() == 1 || editor.isAllSelected()) && !selectionGraph.isEmpty()) {
			getCopySMILESAction().addItemWithData(menu, menuPostId, data);
		}
		this.cutAction.addItemWithData(menu, menuPostId, data);
		if (!popup || selectionDoc.isEmpty()) {
			getPasteAction().addItemWithData(menu, menuPostId, data);
		}
		if (!popup || selectionDoc.isEmpty()) {
			this.selectAllAction.addItemWithData(menu, menuPostId, data);
		}
	}

	/**
	 * The new painter copies the main painter's display options and the user's atom size, and fits
	 * the molecule into size when both are given.
	 */
	private void createMViewPainter(Molecule molecule, Dimension size) {
		MolPainterCommon common = new MolPainterCommon();
		common.setOptions(this.painterCommon.getOptions());
		MolPainter painter = new MolPainter(common);
		painter.setAtomSize(getUserSettings().getAtomSize());
		if (molecule != null) {
			painter.setBoundsFor(molecule, false);
		}
		if (size != null) {
			painter.setScreen(size);
			painter.setScale(painter.maxScale(size));
		}
		this.thumbnailPainter = painter;
	}

	/**
	 * Moves the selected typed text to the Marvin clipboard; returns false when nothing is
	 * selected.
	 */
	private boolean copyTypedText() {
		String text = this.keyboardInput.takeSelectedText();
		if (text != null) {
			StringSelection selection = new StringSelection(text);
			getMClipboard().setContents(selection, null);
			return true;
		}
		return false;
	}

	/**
	 * Pasted text is recorded in the undo history; when the clipboard has no text, the text box
	 * edit is finished instead.
	 */
	private boolean pasteIntoTextBox(MTextBox textBox) {
		if (textBox != null) {
			CallbackIface molSelection = (CallbackIface)MarvinModule.load("common.swing.MolSelection", this);
			Object[] args = new Object[2];
			args[0] = new Integer(getDebug());
			args[1] = this;
			String text = (String)molSelection.callback("pasteString", args);
			if (text != null) {
				textBox.addString(text);
				getEditor().historize();
				this.canvas.repaint();
				return true;
			}
			this.canvas.finishEdit();
		}
		return false;
	}

	/**
	 * Fits the whole molecule into the canvas minus the scrollbar thickness, for example a 420x320
	 * canvas with 20-pixel bars gives 400x300, and recentres scrolling. The thumbnail painter is
	 * created lazily here with atom symbols shown and all implicit hydrogens. An empty molecule
	 * leaves the scale unchanged.
	 */
	public void autoScale() {
		if (this.thumbnailPainter == null) {
			createMViewPainter((Molecule)null, (Dimension)null);
			MolPainterCommon common = this.thumbnailPainter.getCommon();
			if (!common.isAtomSymbolsVisible()) {
				common.setOptions(common.getOptions() | 0x400);
			}
			common.setImplicitHydrogenMode("all");
		}
		Molecule mol = this.canvas.getMol();
		if (mol == null) {
			return;
		}
		if (mol.getGraphUnion().getAtomCount() > 0) {
			this.thumbnailPainter.setBoundsFor(mol, false);
			Dimension ext = this.canvas.getSize();
			if (ext.width * ext.height > 0) {
				ext.width -= getScrollbarExt();
				ext.height -= getScrollbarExt();
			}
			setScale(this.thumbnailPainter.maxScale(ext));
			this.scrollInitialized = false;
			setScrollbars();
		}
	}

	protected void cleanWedgeBonds() {
		clean2dWedgeBondsAsync(0, getMol());
	}

	protected void cleanSelectedConformer() {
		queueClean3dSelConf(0, getMol());
	}

	public void updateConformerGrinvCC(Molecule molecule) {
		refillGrinvCc(molecule);
	}

	private void initActions() {
		// Shortcuts use the platform menu key; new uses menu key plus Delete, and save as adds
		// Shift (mask 1) to the save shortcut.
		this.newAction = new MAction("new", MolPanel.GRESOURCES.getString("new"), SwingUtil.getMenuShortcut(KeyEvent.VK_DELETE));
		this.openAction = new MAction("open", MolPanel.GRESOURCES.getString("open"), SwingUtil.getMenuShortcut(KeyEvent.VK_O));
		this.closeAction = new MAction("close", MolPanel.GRESOURCES.getString("close"), SwingUtil.getMenuShortcut(KeyEvent.VK_W));
		this.closeAction.setEnabled((this.applet == null));
		this.saveAction = new MAction("save", MolPanel.GRESOURCES.getString("save"), SwingUtil.getMenuShortcut(KeyEvent.VK_S));
		this.saveAsAction = new MAction("saveAs", MolPanel.GRESOURCES.getString("saveAs"), KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | 1));
		this.printAction = new MAction("print", MolPanel.GRESOURCES.getString("print"), SwingUtil.getMenuShortcut(KeyEvent.VK_P));
		this.undoAction = new MAction("undo", MolPanel.GRESOURCES.getString("undo"), SwingUtil.getMenuShortcut(KeyEvent.VK_Z));
		this.redoAction = new MAction("redo", MolPanel.GRESOURCES.getString("redo"), SwingUtil.getMenuShortcut(KeyEvent.VK_Y));
		this.cutAction = new MAction("cut", MolPanel.GRESOURCES.getString("cut"), SwingUtil.getMenuShortcut(KeyEvent.VK_X));
		this.selectAllAction = new MAction("selectAll", MolPanel.GRESOURCES.getString("selectAll"), SwingUtil.getMenuShortcut(KeyEvent.VK_A));
		this.hflipAction = new MAction("hflip", resources.getString("flipHorizontalLabel"));
		this.vflipAction = new MAction("vflip", resources.getString("flipVerticalLabel"));
		this.createSgroupAction = new MAction("createSgroup", resources.getString("sgroupCreateLabel"));
		this.expandSgroupAction2 = new MAction("expandSgroup", resources.getString("sgroupExpandLabel"));
		this.contractSgroupAction2 = new MAction("contractSgroup", resources.getString("sgroupContractLabel"));
		this.ungroupSgroupAction = new MAction("ungroupSgroup", resources.getString("sgroupUngroupLabel"));
		this.removeSgroupAction = new MAction("removeSgroup", resources.getString("sgroupRemoveLabel"));
		this.attachDataAction = new MAction("attachData", resources.getString("attachDataLabel"));
		this.editDataAction = new MAction("editData", resources.getString("editDataLabel"));
		this.deleteDataAction = new MAction("deleteData", resources.getString("deleteDataLabel"));
		this.mapAtomsAction = new MAction("mapAtoms", resources.getString("mapAtomsLabel"));
		this.unmapAtomsAction = new MAction("unmapAtoms", resources.getString("mapAtomsLabel"));
		this.absStereoAction = new ToggleButtonAction("absc", resources.getString("attributeAbscLabel"));
		this.rlogicAction = new MAction("rlogic", resources.getString("attributeRlogicLabel"));
		this.openMView2DAction = new MAction("openMView2D", resources.getString("openMView2dLabel"));
		this.openMView3DAction = new MAction("openMView3D", resources.getString("openMView3dLabel"));
		this.detachModeAction = new ToggleButtonAction("detachMode", resources.getString("windowSketcherLabel"));
		this.moreVisibleAction = new ToggleButtonAction("moreVisible", resources.getString("windowMoreLabel"), SwingUtil.getMenuShortcut(KeyEvent.VK_M));
		this.toolbarVisibleAction = new ToggleButtonAction("toolbarVisible", resources.getString("toolbarVisibleLabel"));
		this.toolbarVisibleAction.setSelected(true);
		// The three move mode items share the command "selectionMove"; their indices 0 to 2 are
		// what applyMoveMode and cycleMoveMode use.
		this.selectionMoveGroup = new ToggleButtonActionGroup("selectionMove", new String[] { "selectionMoveTranslate", "selectionMoveRotZ", "selectionMoveRot3D" }, MolPanel.getSeparatedStringArrayRC("selectionMoveLabels", resources));
	}

	private void initDragAndDropCollections() {
		this.abbrevLock = new Object();
	}

	private MObjectPlugger getMObjectPlugger() {
		return this.canvas.getEditor().getMObjectPlugger();
	}

	/**
	 * Installs the plugger on the editor and makes one MAction per command, labelled from the
	 * command's resource bundle. Commands backed by an MObject get an icon from a clone scaled by
	 * 14.9 on each axis, with polylines thinned to 1, drawn into a 20x15 icon.
	 */
	private void registerPlugger(MObjectPlugger plugger) {
		plugger.setLocaleList(MolPanel.getLocales());
		this.canvas.getEditor().setMObjectPlugger(plugger);
		this.pluginActions = new MAction[plugger.getCommandCount()];
		for (int i = 0; i < plugger.getCommandCount(); i++) {
			String commandName = plugger.getCommandName(i);
			ResourceBundle bundle = plugger.getCommandBundle(i);
			MAction mAction = new MAction(commandName, bundle.getString(commandName));
			Object commandObject = plugger.getCommandObject(i);
			if (commandObject != null && commandObject instanceof MObject) {
				MObject iconObject = (MObject)((MObject)commandObject).clone();
				CTransform3D transform = new CTransform3D();
				transform.setIdentity();
				transform.m22 = 14.9D;
				transform.m11 = 14.9D;
				transform.m00 = 14.9D;
				iconObject.transform(transform, 0);
				if (iconObject instanceof MPolyline) {
					((MPolyline)iconObject).setThickness(1.0D);
				}
				mAction.putValue("SmallIcon", new MolIcon(iconObject, 20, 15));
			}
			this.pluginActions[i] = mAction;
		}
	}

	/**
	 * Plugin commands with an empty folder go straight into the Insert menu; others go into nested
	 * submenus shared through the table.
	 */
	private void addPluginMenus(JMenu parentMenu) {
		CommandPlugger plugger = getMObjectPlugger();
		Hashtable menus = new Hashtable();
		for (int i = 0; i < plugger.getCommandCount(); i++) {
			String menuFolder = plugger.getCommandFolder(plugger.getCommandName(i));
			JMenu menu = parentMenu;
			if (!menuFolder.equals("")) {
				menu = getOrCreateMenu(plugger, parentMenu, menus, menuFolder);
			}
			this.pluginActions[i].addItem(menu, 0);
		}
	}

	/**
	 * The folder's first character is its separator: for "/A/B" the last separator is at 2, so
	 * "/A" is created first; in "/A" the last separator is at 0, so it hangs directly under the
	 * parent menu. Menus are cached by their full path, so each is made once.
	 */
	private static JMenu getOrCreateMenu(CommandPlugger plugger, JMenu parentMenu, Hashtable menus, String folder) {
		JMenu menu = (JMenu)menus.get(folder);
		if (menu == null) {
			int lastSeparator = folder.lastIndexOf(folder.charAt(0));
			JMenu parent = parentMenu;
			if (lastSeparator > 0) {
				parent = getOrCreateMenu(plugger, parentMenu, menus, folder.substring(0, lastSeparator));
			}
			parent.add(menu = MolPanel.createMenu(plugger.getFolderBundleByName(folder), folder));
			menus.put(folder, menu);
		}
		return menu;
	}

	/**
	 * Transient fields are null after deserialisation, so the lock comes first, then drag and
	 * drop, then the keyboard abbreviation data; finally dialogs and the More window that were
	 * referenced are shown again.
	 */
	private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
		stream.defaultReadObject();
		initDragAndDropCollections();
		this.dnd = null;
		initDragAndDrop();
		rebuildAbbrevGroups();
		rebuildTemplateMolecules();
		this.canvas.buildRecentMenu();
		if (this.rlogicDialog != null) {
			this.rlogicDialog.callback("show", this.canvas.getMol());
		}
		if (this.sgroupCreationDialog != null) {
			this.sgroupCreationDialog.callback("show", this.canvas.getMol());
		}
		if (this.attachDataDialog != null) {
			this.attachDataDialog.callback("show", this.canvas.getMol());
		}
		if (this.periodicFrame != null && isMoreVisible()) {
			showWindow((Window)this.periodicFrame.callback("getWindow", null));
		}
	}

	protected void finalize() throws Throwable {
		if (getDebug() != 0) {
			System.err.println("SketchPanel#" + hashCode() + " died");
		}
		super.finalize();
	}

	/**
	 * User templates are allowed only when the environment is not security restricted.
	 */
	public boolean isMyTemplatesEnabled() {
		return !Environment.securityRestricted;
	}
}
