/*
 * Provides the shared base of the molecule viewing and sketching panels. The display options live
 * as bit fields in the shared painterCommon object; the menu toggle groups are kept in step with
 * those bits, and changed values are written to a lowercase-keyed properties table and to
 * UserSettings. The constructor builds all actions and groups. init then runs in stages
 * (INIT_STAGE applies parameters, START_STAGE calls molStart), and each call advances initStage.
 * Molecules load through MolLoader objects held in molLoaders, and the "MolLoaderFinished"
 * callback may cache their results and starts a waiting loader. Cleaning, plugin and cursor work
 * is queued in taskQueue and taken one item per run() call. Most setters synchronize on the panel
 * lock and fire events through changeListeners, which must already exist when they run.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MolInputStream;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Base panel of the Marvin molecule viewing and sketching components.
 * It handles display options, menus, actions, loading and settings.
 *<HR>
 */
public abstract class MolPanel
    extends JPanel implements CallbackIface, Runnable,
    ClipboardOwner,
    KeyListener, ActionListener, PropertyChangeListener, DispOptConstants, ParentPanelIface {

	private static final long serialVersionUID = -19578023165217718L;
    /**
     * version information
     */
    public final static String mver = "4.0.5";

    /**
     * initialization stages and cleaning dimensions
     */
    protected final static int
        INIT_STAGE = 0,
        START_STAGE = 1,
        CLEAN_DIM_2D = 2,
        CLEAN_DIM_3D = 3;

    /**
     * Netscape closing freezes the system
     */
    public final static boolean NETSCAPE_CLOSE_FREEZE_BUG;
    /**
     * there is a focus setting bug in Netscape + Mac OSX
     */
    public static final boolean NETSCAPE_FOCUS_CRASH_BUG;

    /**
     * non-null in a Java 2 environment
     */
    protected static CallbackIface callbackHandler;

    /**
     * main resource bundle containing resources used in various projects
     */
    public static final ResourceBundle GRESOURCES = getResourceBundle("beldetia/marvin/dict");

    /**
     * Bundle named after this class's fully qualified name; every label array read in the static
     * block comes from it, as do most action texts.
     */
    private static final ResourceBundle classBundle;
    /**
     * Read from the newThreadBugDesc key. It is shown when a loader hits a SecurityException and
     * when testNewThreadBug cannot construct a Thread.
     */
    private static final String newThreadBugDescription;

    /**
     * Set on the panel at INIT_STAGE.
     */
    private static Font defaultFont = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Handed out by getSmallFont.
     */
    private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * Menu labels in the same order as DispOptConstants.hydrogenDisplayNames; implicitHGroup pairs
     * them by position.
     */
    private static final String[] implicitHLabels;
    /**
     * Indexed by drag mode number in initNavmodeGroup, not by the position of the mode in
     * navmodeValues.
     */
    private static final String[] navmodeLabels;
    /**
     * Parallel to atomColorSchemeNames; used for colorSchemeGroup and for filling
     * colorSchemeNames.
     */
    private static final String[] colorSchemeLabels;
    /**
     * Maps each atom color scheme name to its localized label; filled once in the static block and
     * read only by getColorSchemeName.
     */
    private static final Hashtable colorSchemeNames;
    /**
     * Parallel to DispOptConstants.displayStyleNames for renderingGroup.
     */
    private static final String[] renderingLabels;
    /**
     * Labels for the display quality values 0 and 1 that initActions builds dispQualityGroup from.
     */
    private static final String[] dispQualityLabels;
    /**
     * Labels for clean2dGroup; clean2dOptValues holds the option strings at the same positions,
     * which setClean2dOpts searches to find the selected index.
     */
    private static final String[] clean2dOptLabels;
    private static final String[] clean2dOptValues;
    /**
     * Same pairing as the 2D arrays, for clean3dGroup and setClean3dOpts.
     */
    private static final String[] clean3dOptLabels;
    private static final String[] clean3dOptValues;
    /**
     * Labels in the order of DispOptConstants.chiralitySupportNames for chiralityGroup.
     */
    private static final String[] chiralitySupportLabels;

    /**
     * Class objects cached lazily through loadClassByName the first time each is needed; later
     * uses take the cached value from the conditional expressions.
     */
    static Class molPanelClass;
    static Class doubleClass;
    static Class jMenuClass;
    static Class jMenuItemClass;

    /**
     * initialization in static block
     */
    static {
        // GRESOURCES is declared above this block, so its initializer runs first; it is itself
        // loaded while GRESOURCES is still null, so getLocales returns null for that one call.
        // Here GRESOURCES is set, and its LOCALES entry, if present, takes part in loading this
        // bundle.
        classBundle = getResourceBundle((molPanelClass==null? (molPanelClass = loadClassByName("beldetia.marvin.common.swing.MolPanel")): molPanelClass).getName());

        String jvmver = System.getProperty("java.version");
        String osname = System.getProperty("os.name");
        String osver = System.getProperty("os.version");
        // The browser property may be denied under a security manager; the SecurityException is
        // swallowed and browserver stays null, which makes the focus crash flag false.
        String browserver = null;
        try {
            browserver = System.getProperty("browser");
        } catch (SecurityException e) {}
        // All four conditions must hold: a browser property is present, the OS is Mac OS, its
        // version starts with 10.2 and the JVM version starts with 1.3.1. changeFocus and
        // allowKeyListener consult the result.
        NETSCAPE_FOCUS_CRASH_BUG = browserver != null && Environment.isMacOs
            && osver.startsWith("10.2") && jvmver.startsWith("1.3.1");
        // True only for the exact JVM version string, not for any other 1.1 release.
        NETSCAPE_CLOSE_FREEZE_BUG = jvmver.equals("1.1.5");
        // ResourceBundle.getString throws MissingResourceException for an absent key, which would
        // abort class initialization.
        newThreadBugDescription = classBundle.getString("newThreadBugDesc");

        // On JVMs other than 1.1 the handler class is created by name. Any failure while loading
        // or instantiating it is swallowed and leaves callbackHandler null. loadCursorImage and
        // showWindow both go through this handler.
        if (!jvmver.startsWith("1.1")) {
            CallbackIface handler = null;
            try {
                handler = (CallbackIface) Class.forName("beldetia.marvin.util.U12")
                    .newInstance();
            } catch (Exception ex) {}
            callbackHandler = handler;
        } else {
            callbackHandler = null;
        }

        // Each entry is parsed by getSeparatedStringArrayRC, whose first character defines the
        // separator for the rest of the value.
        implicitHLabels = getClassStringArray("implicitHLabels");
        navmodeLabels = getClassStringArray("navmodeLabels");
        colorSchemeLabels = getClassStringArray("colorSchemeLabels");
        renderingLabels = getClassStringArray("renderingLabels");
        dispQualityLabels = getClassStringArray("dispQualityLabels");
        clean2dOptLabels = getClassStringArray("clean2dOptLabels");
        clean2dOptValues = getClassStringArray("clean2dOpts");
        clean3dOptLabels = getClassStringArray("clean3dOptLabels");
        clean3dOptValues = getClassStringArray("clean3dOpts");
        chiralitySupportLabels = getClassStringArray("chiralitySupportOptLabels");

        colorSchemeNames = new Hashtable();

        // Pairs names and labels by index, so colorSchemeLabels needs at least as many entries as
        // atomColorSchemeNames; a shorter array throws ArrayIndexOutOfBoundsException during class
        // initialization.
        for (int i=0; i<DispOptConstants.atomColorSchemeNames.length; i++) {
            colorSchemeNames.put(DispOptConstants.atomColorSchemeNames[i],
                    colorSchemeLabels[i]);
        }

    }

    /**
     * Shorthand that parses an entry from classBundle rather than from a caller-supplied bundle.
     */
    private static String[] getClassStringArray(String key) { // Utility method.
        return getSeparatedStringArrayRC(key, classBundle);
    }

    /**
     * method for parsing a resource entry containing separated values
     *  @param key identifier for the entry to retrieve
     *  @param bundle resource bundle
     *  @return <}>String[]</} array parsed from the resource entry
     *  The first character of the resource entry value
     *  sets the separator character.
     */
    public static String[] getSeparatedStringArrayRC(String key, ResourceBundle bundle) {
        // getString throws MissingResourceException if the key is absent. An empty value makes
        // substring(1) throw StringIndexOutOfBoundsException.
        String items = bundle.getString(key);
        // Example: the value "|a|b|c" gives the separator "|" and the tokens a, b, c.
        // StringTokenizer skips adjacent separators, so "|a||b" yields two items, not three.
        StringTokenizer st = new StringTokenizer(items.substring(1),
                items.substring(0, 1));
        // countTokens is taken before any token is read, so the array length matches exactly the
        // number of nextToken calls in the loop.
        String[] itemArray = new String[st.countTokens()];

        for (int i = 0; i < itemArray.length; i++) {
            itemArray[i] = st.nextToken();
        }

        return itemArray;
    }

    /**
     * Set in the constructor before initActions runs; when it is false the SVG save and post
     * actions are created disabled. An applet panel sets it to true without looking the class up.
     */
    private boolean batikAvailable;

    private boolean popupMenusEnabled = true;
    /**
     * Set by addToolsMenu. handlePluginAction disables it while a plugin runs on a background
     * thread, and run re-enables it in a finally block.
     */
    private transient JMenu toolsMenu = null;

    /**
     * Set from the "devel" parameter in applyParameters.
     */
    public boolean experimentalEnabled = false;

    /**
     * Either 2 or 3. It picks the clean options molLoaded applies and the module name in its error
     * text. cleanAsync sets it from the digit in its command.
     */
    private int cleanDim = 2;

    /**
     * Holds the display option bit field (getOptions), the hiddenLayers mask, colors, fonts and
     * sizes; each display getter here reads from it, and loaded molecules get colors from it.
     */
    public final MolPainterCommon painterCommon = new MolPainterCommon();
    private Color molbg; // immediate, local, current value
    /**
     * Set to true in propertyChange when the color scheme group moves to a different index;
     * nothing in this class resets it.
     */
    protected boolean colorSchemeChanged = false; //true if this color scheme setting is edited

    /**
     * Created lazily by ensureChangeListeners. setInvisibleSets, setBondWidth, setFile,
     * setAutoScale, setDebug and fireDispoptChanges use it without that check, so they require an
     * earlier INIT_STAGE or another call that ensures it.
     */
    public PropertyChangeSupport changeListeners = null;

    /**
     * Stage that the no-argument init() runs next; init(int) sets it to the stage just run plus
     * one.
     */
    protected int initStage = INIT_STAGE;

    /**
     * Null for standalone panels. When set, getParameter falls back to applet parameters, URLs
     * resolve against its code or document base, and help opens in the browser.
     */
    protected JApplet applet = null;
    protected boolean autoScale = false;
    /**
     * Passed to the bond regeneration dialog and read back after it returns, together with
     * guessBonds and maxBonds.
     */
    protected double bondFudge = 1.12;
    protected boolean guessBonds = false;
    /**
     * 256 limits, each set to Integer.MAX_VALUE in the constructor; showRegenBondsDialog replaces
     * the whole array with the one the dialog returns.
     */
    protected int[] maxBonds = new int[256];
    /**
     * External listeners added through addActionListener. Each is also attached to every action by
     * registerActionListener, and fireActionEvent calls them directly.
     */
    protected Vector actionListeners = new Vector();
    /**
     * Fallbacks used by getHelpURL and getQuickHelpURL when the help parameters give no resource;
     * if both are null, makeHelpMenu leaves that item out.
     */
    protected URL defaultHelpURL = null, defaultQuickHelpURL = null;

    /**
     * Source string and cursor of the tokenizer used by nextToken and rewindToken; tokenPos points
     * at the separator before the next token.
     */
    protected String tokenSource;
    protected int tokenPos;
    /**
     * Command carried out by actionPerformed when the one-shot Timer from scheduleCommand fires; a
     * second scheduleCommand before the tick overwrites it.
     */
    protected String pendingCommand = null;

    /**
     * Set when the constructor's parent is another MolPanel. Such a panel shares the parent's
     * applet and, unless given its own, its UserSettings, and setSaveIniEnabled refuses it.
     */
    private MolPanel parentPanel;

    /**
     * Loaders created and not yet finished or removed. Access is synchronized on the vector
     * itself. It is transient, so readObject rebuilds it through initCollections.
     */
    private transient Vector molLoaders;
    /**
     * Zero means off. A positive value passes true and a negative value passes false to aromatize
     * or hydrogenize in molLoaded. importConv sets the sign.
     */
    private int autoAromatize = 0;
    private int autoHydrogenize = 0;
    /**
     * When true, molLoaded cleans every loaded molecule, not only those of dimension 0.
     */
    private boolean autoClean = false;
    /**
     * Parameters and current settings with lowercase keys. getParameter reads it before the
     * applet, and setPropertyValue and setProperties write to it.
     */
    private Properties properties = new Properties();

    private UserSettings userSettings;

    private boolean loadingEnabled = true;
    /**
     * Limits the incompatible-class warning in callback to one showing per panel.
     */
    private boolean incompatibleWarned = false;
    /**
     * Above 0, cache hits and stores are printed; above 2, each token read by nextToken is printed
     * too.
     */
    private int debugLevel = 0;
    /**
     * Stays "DEFAULT" until set; showEditMolfile replaces DEFAULT with the document's input
     * format, or "mrv" when the document has none.
     */
    private String format = "DEFAULT";

    /**
     * Reused by showEditMolfile once created; closeEditSource clears it so the next call builds a
     * new module.
     */
    private CallbackIface editMolfileModule = null; // the module for Edit Source
    private long lastBrowserOpenTime = 0; // for netscape firewall error popup launch prevention

    /**
     * FIFO of work items for run(). Each producer adds one item and starts one thread or
     * invokeLater, so each run call removes exactly one item. Items are String[] {message, title}
     * pairs or Object[] arrays with a command name first.
     */
    private Vector taskQueue = new Vector();
    private Vector pendingEvents = new Vector();

    private File file = null; // file used for loading
    private File directory = null; // directory used for loading or saving
    private File imageFile = null; // file used for saving an image

    /**
     * When true, exit merges external changes to the stored settings file and writes it; only a
     * top-level panel can enable it.
     */
    private boolean saveIniEnabled = false;

    /**
     * Both are set from parameters, relative to the document base inside an applet. A non-null
     * imageSaveURL makes makeSaveImageMenu offer the post actions once the save actions are
     * disabled.
     */
    private URL imageSaveURL = null;
    private URL imageShowURL = null;

    /**
     * Created on first use by saveLoad and kept, so later dialogs start from the same module.
     */
    private transient CallbackIface loadSaveModule = null; // the module for save dialog box
    private transient CallbackIface multiMoleculeSaveModule = null;

    /**
     * Option dialogs cached per format by createInitialImages; imageExportModule serves any format
     * other than png, jpeg and svg.
     */
    private transient MarvinModule imageExportModule = null;
    private transient MarvinModule pngExportModule = null;
    private transient MarvinModule jpegExportModule = null;
    private transient MarvinModule svgExportModule = null;

    /**
     * Per-format availability apart from permissions; setSaveEnabled combines it with the result
     * of the write check.
     */
    private boolean[] saveImageEnabled;
    /**
     * Both arrays follow the format order "jpeg msbmp png ppm pov svg"; command names are
     * "saveimg" or "postimg" followed by the upper-case format, for example saveimgPNG.
     */
    private MAction[] saveImageActions;
    private MAction[] postImageActions;

    /**
     * The first constructor argument of each action is its action command, which actionPerformed
     * and the listeners match on.
     */
    private MAction copyAction;
    private MAction copySmilesAction;
    private MAction pasteAction;
    private MAction editSourceAction;
    private MAction editPreferencesAction;
    private MAction helpAction;
    private MAction quickHelpAction;
    private MAction aboutJVMAction;
    private MAction aboutMarvinAction;
    private MAction chooseBackgroundAction;
    private MAction whiteBackgroundAction;
    private MAction blackBackgroundAction;
    private MAction aromatizeAction, aromatizeDaylightAction,
        dearomatizeAction, regenBondsAction;
    private MAction hydrogenizeAction, dehydrogenizeAction;
    private MAction contractSgroupAction, expandSgroupAction;
    private MAction clean2dAction, clean2dWedgeBondsAction, clean3dAction, clean3dSelConfAction;

    /**
     * Six groups in a fixed order: implicit H, navmode, color scheme, rendering, quality,
     * chirality. The mask table in syncToggleStates follows the same order.
     */
    private ToggleButtonActionGroup[] dispoptGroups;
    private ToggleButtonActionGroup implicitHGroup;
    protected ToggleButtonActionGroup navmodeGroup;
    /**
     * Drag mode numbers this panel offers, in menu order; navmodeGroup entry i stands for
     * navmodeValues[i].
     */
    private int[] navmodeValues;
    /**
     * When non-null, replaces the menu label of drag mode 0.
     */
    private String defaultNavmodeLabel = null;
    private ToggleButtonActionGroup colorSchemeGroup;
    private ToggleButtonActionGroup renderingGroup;
    private ToggleButtonActionGroup dispQualityGroup;
    private ToggleButtonActionGroup chiralityGroup;

    /**
     * Nine flag actions in the same order as the flag table in syncToggleStates.
     */
    private ToggleButtonAction[] toggleActions;
    private ToggleButtonAction setColoringEnabledAction;
    private ToggleButtonAction atomSymbolsVisibleAction;
    private ToggleButtonAction explicitHAction;
    private ToggleButtonAction grinvAction;
    private ToggleButtonAction atomNumbersVisibleAction;
    private ToggleButtonAction atomMappingVisibleAction;
    private ToggleButtonAction lonePairsVisibleAction;
    private ToggleButtonAction blensAction;
    private ToggleButtonAction ezVisibleAction;

    /**
     * Values are clean option strings; the selection follows userSettings through setClean2dOpts
     * and setClean3dOpts.
     */
    private ToggleButtonActionGroup clean2dGroup;
    private ToggleButtonActionGroup clean3dGroup;
    /**
     * Selected by default in initActions; getDragToSpin returns its state.
     */
    private ToggleButtonAction dragToSpinAction;

    /**
     * Maps each registered Window to 1 when it should be shown or to a value below 1 when hidden.
     * Access is synchronized on the table itself. startstop, setSkin and readObject iterate it.
     */
    private Hashtable windowStates = new Hashtable();
    /**
     * Maps a source string to the Molecule[] loaded from it. It is filled in MolLoaderFinished and
     * read by the "getFromMolCache" callback, and startstop skips sources already present.
     */
    private Hashtable molCache = new Hashtable();
    /**
     * Set from the "cacheMols" parameter; when true every finished array result is cached, not
     * only the loadMols id range.
     */
    private boolean cacheMols = false;
    /**
     * Cursor computed by setHourglassCursor and applied later through getCursorOf on the event
     * thread.
     */
    private Cursor cursor = null;
    /**
     * Indexed by drag mode number (the navmode bits shifted right by 3); entries 1 and 3 hold
     * image cursors, the rest the default.
     */
    protected final Cursor[] cursors;
    /**
     * Nesting count of beginHourglass calls; getCurrentCursor returns the wait cursor while it is
     * above 0, so every begin needs a matching end.
     */
    private int hourglassDepth = 0;

    /**
     * Makes the Java version warning run once, after the first init call finishes.
     */
    private boolean initialized = false;
    /**
     * Transient; initCollections creates it in the constructor and again in readObject, and
     * getMolPanelLock creates it if still null.
     */
    private transient Object panelLock;
    /**
     * Defaults 10.0 and 0.0 are set in applyParameters before the animFPS and animDelay parameters
     * are read.
     */
    private double animFps;
    private double animDelay;

    /**
     * One clipboard shared by panels, set on the first getMClipboard call.
     */
    private static Clipboard sharedClipboard = null;

    /**
     * Null when no plugin configuration is found or the manager's init callback returns null;
     * every plugin menu path checks it.
     */
    private transient CallbackIface pluginManager = null;
    /**
     * Parallel arrays indexed by plugin; an options entry is null when that plugin has no options
     * key.
     */
    private transient MAction[] pluginMenuActions;
    private transient MAction[] pluginOptionsActions;

    /**
     * Location saved by beginKeyPress for comparison in endKeyPress; null means no key press is
     * being tracked.
     */
    private Point keyPressPoint = null;

    /**
     * module for JavaScript communication
     */
    protected transient MarvinModule javaScripterModule = null; // for JavaScript support

    /**
     * constructor
     */
    public MolPanel(Component parentComponent, int cleanDim,
            UserSettings userSettings, int[] navmodeValues, String defaultNavmodeLabel) {

        // Field initializers such as painterCommon have already run, so the painter's background
        // can be read here.
        this.molbg = painterCommon.getBackground(); // to have a non-null value

        this.userSettings = userSettings;
        this.navmodeValues = navmodeValues;
        this.defaultNavmodeLabel = defaultNavmodeLabel;

        // A null parent or an applet parent makes this a top-level panel. Only without an applet
        // is a fresh UserSettings loaded from storage. It registers through addListener, while a
        // child panel uses addPropertyChangeListener, and destroy undoes each accordingly.
        if (parentComponent == null || parentComponent instanceof JApplet) {
            parentPanel = null;
            // The cast succeeds for null as well, so a standalone panel ends up with a null
            // applet.
            applet = (JApplet) parentComponent;
            if (userSettings == null) {
                this.userSettings = new UserSettings();
                if (applet == null) {
                    this.userSettings.loadSettings();
                }
            }
            this.userSettings.addListener(this);
        } else if (parentComponent instanceof MolPanel) {
            parentPanel = (MolPanel)parentComponent;
            applet = parentPanel.getApplet();
            if (userSettings == null) {
                this.userSettings = parentPanel.userSettings;
            }
            this.userSettings.addPropertyChangeListener(this);
        }

        // For applets with templates enabled, the key built here is "tmpls128". An existing stored
        // value is kept; otherwise the built-in custom template path is used.
        if (applet != null && isMyTemplatesEnabled()) {
            Properties props = new Properties();
            this.userSettings.loadSettingsInto(props);
            final String propertyKey = "tmpls" + String.valueOf(128);
            final String propertyValue = props.getProperty(propertyKey);
            if (propertyValue != null) {
                this.userSettings.setProperty(propertyKey, propertyValue);
            } else {
                this.userSettings.setProperty(propertyKey, "*My Templates*beldetia/marvin/templates/custom.t");
            }
        }

        // The class lookup runs only without an applet. ClassNotFoundException leaves the flag
        // false, while an applet reaches the assignment directly.
        batikAvailable = false;
        try {
            if (applet == null) {
                Class.forName("org.apache.batik.svggen.SVGGraphics2D");
            }
            batikAvailable = true;
        } catch (ClassNotFoundException ex) {}

        // Copies the settings into properties with lowercase keys, so getParameter sees them
        // before any applet parameter.
        this.userSettings.copyPropertiesLowerCase(properties);

        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        for (int i=0; i<maxBonds.length; i++) maxBonds[i] = Integer.MAX_VALUE;

        // initActions creates every action and group that registerActionListener below touches,
        // and reads userSettings for the clean options, so it must come after userSettings is set
        // and before that registration.
        initActions();
        // Also creates a new panel lock, replacing any lock object that getMolPanelLock created
        // during initActions.
        initCollections();
        setCleanDim(cleanDim);

        // All eight slots start as the default cursor; only slots 1 and 3 are replaced with
        // images.
        cursors = new Cursor[8];
        cursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        for (int i=1; i<cursors.length; i++) cursors[i] = cursors[0];

        cursors[1] = loadCursorImage("zoomrot_32x32.png");
        cursors[3] = loadCursorImage("rot3d_32x32.png");

        // The panel listens to its own actions but is not added to actionListeners, so
        // fireActionEvent does not call it.
        registerActionListener((ActionListener)this);

    }

    /**
     * loads cursor
     */
    private Cursor loadCursorImage(String name) {
        // Hands cursor creation to callbackHandler with the image URL and this panel;
        // Class.getResource returns null when the image is not on the classpath.
        return (Cursor) callbackHandler.callback("createCursor",
                new Object[] {
                    getClass().getResource("/beldetia/marvin/common/images/" + name),
                    this });
    }

    /**
     * returns the parent panel, or null
     */
    protected MolPanel getParentPanel() {
        return this.parentPanel;
    }

    /**
     * method for initialization after constructing
     * <br>
     */
    public void init() {
        // Successive calls step through the stages: the first runs INIT_STAGE, the second
        // START_STAGE.
        init(initStage);
    }

    /**
     * initialization method
     *  @param stage Current stage of initialization.
     */
    public void init(int stage) {
        Throwable err = null;
        String msg = null;

        // The debug parameter is parsed before the try block, so a non-numeric value throws
        // NumberFormatException out of init instead of being reported by error below.
        if (stage == INIT_STAGE) {
            ensureChangeListeners();
            setFont(defaultFont);
            String parameter;
            if ((parameter = getParameter("debug")) != null) {
                setDebug(Integer.parseInt(parameter));
            }
        }
        try {
            // A stage other than INIT_STAGE or START_STAGE runs nothing here but still advances
            // initStage below.
            switch (stage) {
            case INIT_STAGE:
                if (debugLevel != 0) System.err.println("INIT");
                applyParameters();
                checkReadPermission();
                checkWritePermission();
                break;
            case START_STAGE:
                if (debugLevel != 0) System.err.println("START");
                molStart();
                break;
            }

        } catch (NumberFormatException e) {
            msg = "cannot read an applet parameter: \"".concat(e.getMessage())
                .concat("\" is not a number");
            err = e;

        } catch (Throwable t) { // catch other errors
            err = t;

        }
        // On any failure the panel's child components are removed before the error frame is shown.
        if (err != null) {
            removeAll();
            error(msg, err);
        }
        // Advances even after an error, so the next init() moves on to the following stage.
        initStage = stage + 1;
        if (!initialized) {
            checkJavaVersion();
            initialized = true;
        }
    }

    /**
     * a check for Java 1.4.1_01 Windows bug
     */
    private void checkJavaVersion() {
        // Shows the warning only for that exact version string on Windows.
        String jv = System.getProperty("java.version");
        if (jv.equals("1.4.1_01") && Environment.isWindows) {
            JOptionPane.showMessageDialog(this,
                    "You are using Marvin with a buggy Java environment (1.4.1_01).\n"+
                    "This can cause severe errors during running. Please upgrade\n"+
                    "your Java environment or select another one to run Marvin.",
                    "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * exposes the lock object for external synchronization
     */
    public Object getMolPanelLock() {
        // Normally set already by initCollections; it is created here only if still null, for
        // example while the constructor is running.
        if (panelLock == null) {
            panelLock = new Object();
        }
        return panelLock;
    }

    /**
     * On start, loads the molecules of the "loadMols" parameter and shows
     * the registered windows again; on stop, hides them.
     *  @param stop Set it to <B>true</B> to close windows.
     */
    public void startstop(boolean stop) {
        // On start, loads the sources listed in loadMols; on both start and stop, it shifts each
        // registered window's state by one and applies it.
        String loadMols;

        if (!stop && (loadMols = getParameter("loadMols")) != null) {
            // The leading comma makes ',' the separator for nextToken. Example: "a.mol, b.mol"
            // gives the trimmed tokens a.mol and b.mol with ids 196608 and 196609.
            setTokenText(",".concat(loadMols));
            String str;
            // Ids from 196608 fall in the range [196608, 262144) that MolLoaderFinished caches, so
            // these sources are cached after loading.
            for (int i2 = 196608; (str = nextTrimmedToken()) != null; i2++) {
                if (!molCache.containsKey(str)) {
                    startLoader(str, null, i2, false);
                }
            }
        }
        // States are capped at 1. Example: a shown window (1) goes to 0 on stop and is hidden; on
        // start it returns to 1 and is shown. A window already at 0 goes to -1 on stop and needs
        // two starts to reappear.
        synchronized (windowStates) {
            Enumeration enumeration = windowStates.keys();
            while (enumeration.hasMoreElements()) {
                Window comp = (Window)enumeration.nextElement();
                int state = ((Integer)windowStates.get(comp)).intValue();
                if (stop) {
                    --state;
                } else {
                    ++state;
                }
                if (state > 1) {
                    state = 1;
                }
                if (state == 1) {
                    showWindow(comp);
                } else {
                    // Only the value of an existing key changes, so the Hashtable's key set is
                    // untouched while the enumeration runs.
                    windowStates.put(comp, new Integer(state));
                    comp.setVisible(false);
                    comp.dispose();
                }
            }
        }
    }

    /**
     * closing all other frames
     * (convenience method)
     */
    public void closeWindows() {
        disposeAllWindows();
    }

    public boolean isLoadingEnabled() {
        return loadingEnabled;
    }

    public void setLoadingEnabled(boolean loadingEnabled) {
        this.loadingEnabled = loadingEnabled;
    }

    /**
     * In this class exit is never vetoed.
     */
    public boolean isExitCanceled() {
        return false;
    }

    /**
     * destroys other frames and unregisters from the user settings
     */
    public void destroy() {
        // removeListener runs for every panel; a child panel, which registered as a property
        // change listener, is also removed from that list.
        closeWindows();
        userSettings.removeListener(this);
        if (parentPanel != null) {
            userSettings.removePropertyChangeListener(this);
        }
    }

    public void exit() {
        exit(true);
    }

    public void exit(boolean destroy) {
        // For applets with templates enabled, the template packs are saved even when ini saving is
        // off.
        boolean saveLauncherTemplatePacks = applet != null && isMyTemplatesEnabled();

        // Saving runs only when this panel is the settings object's sole listener. mergeChanges
        // fills loadedProperties and the changed key list from the stored file and returns true
        // when that file differs.
        if (userSettings.listenerCount()==1 && (saveIniEnabled || saveLauncherTemplatePacks)) {
            // setSaveIniEnabled cannot be called for child components,
            // so userSettings most likely belongs to the topmost component here
            try {
                Properties loadedProperties = new Properties();
                Vector changed = new Vector();
                if (saveIniEnabled && userSettings.mergeChanges(loadedProperties, changed)) {
                    //Stored file has an external change
                    boolean replaceStored = true;
                    // The dialog appears only when at least one changed key is listed; with an
                    // empty list the stored file is overwritten without asking.
                    if (changed.size()!= 0) {
                        StringBuffer msg = new StringBuffer();
                        msg.append("User preferences file changed, probably by another Marvin process.\n" +
                                "Changes:\n");
                        for (int i = 0; i < changed.size(); i++) {
                            String key = (String) changed.elementAt(i);
                            String changedValue = loadedProperties.getProperty(key);
                            String description = UserSettings.getLocalizedString(key, changedValue);
                            msg.append("    - ");
                            msg.append(description);
                            msg.append('\n');
                        }
                        msg.append("Overwrite?");
                        int retcode =
                        JOptionPane.showConfirmDialog(this, msg.toString(),
                                "User Preferences File Changed",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);

                        // JOptionPane.YES_OPTION and OK_OPTION share the value 0, so answering Yes
                        // overwrites the stored file.
                        replaceStored = retcode == JOptionPane.OK_OPTION;
                    }
                    if (replaceStored) {
                        userSettings.saveToFile("Marvin parameters");
                    }
                }
                else if (saveLauncherTemplatePacks) {
                    userSettings.saveSettings("Marvin parameters", true);
                }
            } catch (Exception ex) {
                System.err.println("Marvin cannot save properties file");
                ex.printStackTrace();
            }
        }
        // Plugin parameters and licenses are saved whether or not the settings file was written.
        if (pluginManager != null) {
            pluginManager.callback("saveParameterSettings", null);
            pluginManager.callback("saveLicenses", null);
        }
        if (destroy) {
            destroy();
        }
    }

    /**
     * Each window is hidden, disposed and detached from changeListeners before the table is
     * cleared.
     */
    protected final void disposeAllWindows() {
        synchronized (windowStates) {
            Enumeration enumeration = windowStates.keys();
            while (enumeration.hasMoreElements()) {
                disposeWindow((Window)enumeration.nextElement());
            }
            windowStates.clear();
        }
    }

    /**
     * Removes the window from the table first, so startstop never shows it again.
     */
    public final void unregWindow(Window w) {
        synchronized (windowStates) {
            windowStates.remove(w);
            disposeWindow(w);
        }
    }

    /**
     * State 1 marks the window as shown for startstop. Frames are un-minimized through
     * callbackHandler when one exists.
     */
    public final void showWindow(Window w) {
        synchronized (windowStates) {
            windowStates.put(w, new Integer(1));
            if (w instanceof Frame && callbackHandler != null) {
                callbackHandler.callback("unminimizeFrame", w);
            }
            w.setVisible(true);
        }
    }

    /**
     * State 0 means a later start shows the window again; a null window is ignored.
     */
    public final void hideWindow(Window w) {
        if (w != null) {
            synchronized (windowStates) {
                windowStates.put(w, new Integer(0));
                w.setVisible(false);
                w.dispose();
            }
        }
    }

    public final JApplet getApplet() {
        return applet;
    }

    /**
     * Keys are lowercased as they are copied. The settings are then copied in as well, and
     * INIT_STAGE runs again, reapplying every parameter.
     */
    public void setProperties(Properties props) {
        Enumeration enumeration = props.propertyNames();
        String current;
        while (enumeration.hasMoreElements()) {
            current = (String)enumeration.nextElement();
            properties.put(current.toLowerCase(), props.getProperty(current));
        }
        userSettings.copyPropertiesLowerCase(properties);
        init(INIT_STAGE);
    }

    /**
     * The copy keeps callers from changing the panel's table.
     */
    public final Properties getProperties() {
        return (Properties)properties.clone();
    }

    /**
     *  the lowercase is useful for lowercase JavaScript parameters
     */
    public final String getParameter(String param) {
        // Names may be joined with '|', and the first one with a value wins. Example:
        // "background|bgcolor" returns background's value if set, else bgcolor's. Each name is
        // looked up in properties, then in the applet. Values are decoded from JavaScript escapes.
        param = param.toLowerCase();
        StringTokenizer st = new StringTokenizer(param, "|");
        String value;
        while (st.hasMoreTokens()) {
            param = st.nextToken();
            value = properties.getProperty(param);
            if (value == null && applet != null) {
                // A child panel returns null at once for "mol" or any "cell" name missing from its
                // own table, without trying later alternatives.
                if (parentPanel != null) {
                    // jump over mol, cell params for implicitly made
                    // MolPanels
                    if (param.equals("mol") || param.startsWith("cell"))
                        return null;
                }
                value = applet.getParameter(param);
            }
            if (value != null) {
                return EncodingUtil.decodeJavascriptEscaped(value);
            }
        }
        return null;
    }

    /**
     * The listener is added to Component's own support and to changeListeners, which the setters
     * here fire through. Unless it is this panel, it is also registered with userSettings and so
     * receives settings events too.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        synchronized (getMolPanelLock()) {
            ensureChangeListeners();
            super.addPropertyChangeListener(listener);
            changeListeners.addPropertyChangeListener(listener);
            if (listener!=this && userSettings!=null) {
                userSettings.addPropertyChangeListener(listener);
            }
        }
    }

    /**
     * Mirrors addPropertyChangeListener, but removes from userSettings even when the listener is
     * this panel.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        synchronized (getMolPanelLock()) {
            super.removePropertyChangeListener(listener);
            ensureChangeListeners();
            changeListeners.removePropertyChangeListener(listener);
            userSettings.removePropertyChangeListener(listener);
        }
    }

    /**
     * Recursion covers nested submenus; components that are neither JPopupMenu nor JMenu are
     * ignored.
     */
    public static void setPopupHeavyWeight(Component menuComp) {
        JPopupMenu popup = null;
        if (menuComp instanceof JPopupMenu) {
            popup = (JPopupMenu) menuComp;
        } else if (menuComp instanceof JMenu) {
            popup = ((JMenu) menuComp).getPopupMenu();
        }
        if (popup != null) {
            popup.setLightWeightPopupEnabled(false);
            for (int i=0; i < popup.getComponentCount(); i++) {
                setPopupHeavyWeight(popup.getComponent(i));
            }
        }
    }

    /**
     * A listener already present is ignored, so it is never attached twice to the same actions.
     */
    public void addActionListener(ActionListener listener) {
        synchronized (getMolPanelLock()) {
            if (actionListeners.contains(listener)) return;
            actionListeners.addElement(listener);

            registerActionListener(listener);
        }
    }

    /**
     * Attaches to the image actions, the fixed actions, both clean groups and any plugin actions,
     * skipping null option entries. The display option groups are absent; they report through
     * propertyChange.
     */
    private void registerActionListener(ActionListener listener) {
        int i;
        for (i=0; i<saveImageActions.length; i++) {
            saveImageActions[i].addActionListener(listener);
        }
        for (i=0; i<postImageActions.length; i++) {
            postImageActions[i].addActionListener(listener);
        }
        copyAction.addActionListener(listener);
        copySmilesAction.addActionListener(listener);
        pasteAction.addActionListener(listener);
        editSourceAction.addActionListener(listener);
        editPreferencesAction.addActionListener(listener);
        helpAction.addActionListener(listener);
        quickHelpAction.addActionListener(listener);
        aboutJVMAction.addActionListener(listener);
        aboutMarvinAction.addActionListener(listener);

        chooseBackgroundAction.addActionListener(listener);
        whiteBackgroundAction.addActionListener(listener);
        blackBackgroundAction.addActionListener(listener);

        aromatizeAction.addActionListener(listener);
        aromatizeDaylightAction.addActionListener(listener);
        dearomatizeAction.addActionListener(listener);
        regenBondsAction.addActionListener(listener);
        hydrogenizeAction.addActionListener(listener);
        dehydrogenizeAction.addActionListener(listener);
        contractSgroupAction.addActionListener(listener);
        expandSgroupAction.addActionListener(listener);
        clean2dAction.addActionListener(listener);
        clean2dWedgeBondsAction.addActionListener(listener);
        clean3dAction.addActionListener(listener);
        clean3dSelConfAction.addActionListener(listener);

        clean2dGroup.addActionListener(listener);
        clean3dGroup.addActionListener(listener);

        dragToSpinAction.addActionListener(listener);
        if (pluginMenuActions != null) {
            for (i=0; i<pluginMenuActions.length; i++) {
                pluginMenuActions[i].addActionListener(listener);
            }
        }
        if (pluginOptionsActions != null) {
            for (i=0; i<pluginOptionsActions.length; i++) {
                if (pluginOptionsActions[i] != null) {
                    pluginOptionsActions[i].addActionListener(listener);
                }
            }
        }
    }

    /**
     * Mirrors registerActionListener under the panel lock; removing a listener that was never
     * added has no effect.
     */
    public void removeActionListener(ActionListener listener) {
        synchronized (getMolPanelLock()) {
            actionListeners.removeElement(listener);
            int i;
            for (i=0; i<saveImageActions.length; i++) {
                saveImageActions[i].removeActionListener(listener);
            }
            for (i=0; i<postImageActions.length; i++) {
                postImageActions[i].removeActionListener(listener);
            }
            copyAction.removeActionListener(listener);
            copySmilesAction.removeActionListener(listener);
            pasteAction.removeActionListener(listener);
            editSourceAction.removeActionListener(listener);
            editPreferencesAction.removeActionListener(listener);
            helpAction.removeActionListener(listener);
            quickHelpAction.removeActionListener(listener);
            aboutJVMAction.removeActionListener(listener);
            aboutMarvinAction.removeActionListener(listener);

            chooseBackgroundAction.removeActionListener(listener);
            whiteBackgroundAction.removeActionListener(listener);
            blackBackgroundAction.removeActionListener(listener);

            aromatizeAction.removeActionListener(listener);
            aromatizeDaylightAction.removeActionListener(listener);
            dearomatizeAction.removeActionListener(listener);
            regenBondsAction.removeActionListener(listener);
            hydrogenizeAction.removeActionListener(listener);
            dehydrogenizeAction.removeActionListener(listener);
            contractSgroupAction.removeActionListener(listener);
            expandSgroupAction.removeActionListener(listener);
            clean2dAction.removeActionListener(listener);
            clean2dWedgeBondsAction.removeActionListener(listener);
            clean3dAction.removeActionListener(listener);
            clean3dSelConfAction.removeActionListener(listener);

            clean2dGroup.removeActionListener(listener);
            clean3dGroup.removeActionListener(listener);

            dragToSpinAction.removeActionListener(listener);
            if (pluginMenuActions != null) {
                for (i=0; i<pluginMenuActions.length; i++) {
                    pluginMenuActions[i].removeActionListener(listener);
                }
            }
            if (pluginOptionsActions != null) {
                for (i=0; i<pluginOptionsActions.length; i++) {
                    if (pluginOptionsActions[i] != null) {
                        pluginOptionsActions[i].removeActionListener(listener);
                    }
                }
            }
        }
    }

    /**
     * The new color is stored as a hex string. Molecules are repainted only when it differs from
     * the old one or the old one was null; c must be non-null for the comparison.
     */
    public void setBackground(Color c) {
        synchronized (getMolPanelLock()) {
            Color oldc = super.getBackground();
            super.setBackground(c);
            setPropertyValue("background", makeColorString(c));
            if (changeListeners != null) {
                changeListeners.firePropertyChange("background", oldc, c);
            }
            if (oldc == null || !c.equals(oldc)) {
                repaintMolecules();
            }
        }
    }

    public abstract int getMolCount();

    public abstract MDocument getDocument(int index);

    public abstract void repaintMolComponent(int id);

    protected abstract String getHelpParameterName();

    protected abstract String getQuickHelpParameterName();


    public Color getMolbg() {
        return this.molbg;
    }

    /**
     * Updates the painter's background together with molbg; as in setBackground, repainting
     * happens only when the color actually changes.
     */
    public void setMolbg(Color c) {
        synchronized (getMolPanelLock()) {
            Color oldc = molbg;
            MolPainterCommon painter = painterCommon;
            molbg = c;
            painter.setBackground(c);
            if (changeListeners != null) {
                changeListeners.firePropertyChange("molbg", oldc, c); // immediate, local, current value
            }
            if (oldc == null || !c.equals(oldc)) {
                repaintMolecules();
            }
        }
    }

    /**
     * Stores the preference only; it neither changes the current molbg nor repaints.
     */
    public final void setSketchMolbg(Color c) {
        synchronized (getMolPanelLock()) {
            setPropertyValue("sketchMolbg", makeColorString(c));
            userSettings.setSketchMolbg(c);
        }
    }

    public final void setViewMolbg2d(Color c) {
        synchronized (getMolPanelLock()) {
            setPropertyValue("viewMolbg2d", makeColorString(c));
            userSettings.setViewMolbg2d(c);
        }
    }

    public final void setViewMolbg3d(Color c) {
        synchronized (getMolPanelLock()) {
            setPropertyValue("viewMolbg3d", makeColorString(c));
            userSettings.setViewMolbg3d(c);
        }
    }

    public abstract Color getDefaultMolbg();

    public abstract void setDefaultMolbg(Color c);

    public int getDispopts() {
        return painterCommon.getOptions();
    }

    /**
     * Central setter for the option bits. With store, the changed groups are written to settings
     * and properties; with syncToggles, the menu toggles are updated. Menu handlers pass
     * syncToggles false, since their toggle already shows the new state.
     */
    public void setDispopts(int dispopts, boolean store, boolean syncToggles) {
        synchronized (getMolPanelLock()) {
            int olddispopts = painterCommon.getOptions();
            painterCommon.setOptions(dispopts);

            if (syncToggles) syncToggleStates();
            if (store) syncDispoptSettings(olddispopts, dispopts);
            if (fireDispoptChanges(olddispopts)) {
                repaintMolecules();
            }

            // Bits 3 to 5 choose the drag mode and so the cursor from cursors, so a mode change
            // refreshes the cursor.
            if ((olddispopts & 0x38) != (dispopts & 0x38)) {
                updateHourglassCursor();
            }
        }
    }

    public String getImplicitH() {
        return painterCommon.getImplicitHydrogenMode();
    }

    /**
     * The index goes into bits 0 and 1 unshifted; an unknown mode name makes
     * implicitHydrogenModeIndex throw.
     */
    public void setImplicitH(String mode) {
        int shiftedMode = MolPainterCommon.implicitHydrogenModeIndex(mode);

        // & binds tighter than |, so this is (options & ~3) | shiftedMode. Example: options 0x405
        // and mode 2 give 0x404 | 2 = 0x406.
        setDispopts(painterCommon.getOptions() & ~3 | shiftedMode, false, true);
    }

    public void setSketchImplicitH(String c) {
        MolPainterCommon.implicitHydrogenModeIndex(c); // it throws an IllegalArgumentException, if necessary
        setPropertyValue("sketchImplicitH", c);
        userSettings.setSketchImplicitH(c);
    }

    public void setViewImplicitH(String c) {
        MolPainterCommon.implicitHydrogenModeIndex(c); // it throws an IllegalArgumentException, if necessary
        setPropertyValue("viewImplicitH", c);
        userSettings.setViewImplicitH(c);
    }

    protected abstract String getDefaultImplicitHPropertyName();

    public abstract String getDefaultImplicitH();

    public abstract void setDefaultImplicitH(String c);

    public boolean getExplicitH() {
        return painterCommon.isShowHydrogens();
    }

    public void setExplicitH(boolean flag) {
        // Bit 2 of the option field holds the explicit hydrogen flag.
        int newBit = flag ? 4 : 0;
        synchronized (getMolPanelLock()) {
            setDispopts(((painterCommon.getOptions() & ~4)
                    | newBit), false, true);
        }
    }

    public void setViewExplicitH(boolean c) {
        setPropertyValue("viewExplicitH", c ? "on" : "off");
        userSettings.setViewExplicitH(c);
    }

    /**
     * With a null property name, syncDispoptSettings does not store changes to bit 2 in this
     * class.
     */
    public boolean getDefaultExplicitH() {
        return true;
    }

    public void setDefaultExplicitH(boolean b) {}

    public String getDefaultExplicitHPropertyName() {
        return null;
    }

    public String getAnyBond() {
        return painterCommon.getAnyBondStyle();
    }

    /**
     * Changes only the painter's any-bond style; nothing is stored and the menu toggles are not
     * resynchronized.
     */
    public void setAnyBond(String mode) {
        synchronized (getMolPanelLock()) {
            int olddispopts = painterCommon.getOptions();
            painterCommon.setAnyBondStyle(mode);
            if (fireDispoptChanges(olddispopts)) {
                repaintMolecules();
            }
        }
    }

    public void setSketchAnyBond(String c) {
        // The call only validates the name (its result is discarded) before the value is stored.
        MolPainterCommon.anyBondStyleBits(c);
        setPropertyValue("sketchAnyBond", c);
        userSettings.setSketchAnyBond(c);
    }

    public void setViewAnyBond(String c) {
        MolPainterCommon.anyBondStyleBits(c);
        setPropertyValue("viewAnyBond", c);
        userSettings.setViewAnyBond(c);
    }

    public abstract String getDefaultAnyBond();

    public abstract String getDefaultAnyBondPropertyName();

    public boolean isAtomSetVisible(int setn) {
        // A set bit in hiddenLayers means hidden. Example: setn 3 tests mask 8. A long shift uses
        // only the low six bits of the distance, so setn 64 tests the same bit as 0.
        return ((painterCommon.hiddenLayers & (1L << setn)) == 0);
    }

    public void setAtomSetVisible(int setn, boolean b) {
        synchronized (getMolPanelLock()) {
            long i = painterCommon.hiddenLayers;
            long mask = 1L << setn;

            // b true clears the set's bit and b false sets it, then setInvisibleSets applies the
            // new mask.
            setInvisibleSets(b ? (i & ~mask) : (i | mask));
        }
    }

    public long getInvisibleSets() {
        return painterCommon.hiddenLayers;
    }

    /**
     * Fires "invisibleSets" and repaints only when the mask actually changes.
     */
    public void setInvisibleSets(long invisibles) {
        synchronized (getMolPanelLock()) {
            long oldinvisibles = painterCommon.hiddenLayers;
            if (oldinvisibles != invisibles) {
                painterCommon.hiddenLayers = invisibles;
                changeListeners.firePropertyChange("invisibleSets", new Long(oldinvisibles),
                        new Long(invisibles));
                repaintMolecules();
            }
        }
    }

    public Color getAtomSetColor(int setn) {
        // A null document asks for the panel-wide color rather than one from a document.
        return painterCommon.getAtomSetColor(setn, (MDocument)null);
    }

    public void setAtomSetColor(int setn, Color c) {
        synchronized (getMolPanelLock()) {
            // c must be non-null; repainting happens only when the color differs.
            if (!c.equals(painterCommon.getAtomSetColor(setn, (MDocument)null))) {
                painterCommon.setAtomSetColor(setn, c);
                repaintMolecules();
            }
        }
    }

    public Color getBondSetColor(int setn) {
        return painterCommon.getBondSetColor(setn, (MDocument)null);
    }

    public void setBondSetColor(int setn, Color c) {
        synchronized (getMolPanelLock()) {
            // Bond set numbers must be 1 to 63; applyParameters writes bond set colors straight
            // into the painter and so skips this check.
            if (setn < 1 || setn > 63) {
                throw new IllegalArgumentException("invalid bond set sequence number " +
                        setn);
            }
            if (!c.equals(painterCommon.getBondSetColor(setn, (MDocument)null))) {
                painterCommon.setBondSetColor(setn, c);
                repaintMolecules();
            }
        }
    }

    /**
     * Stored in the settings only; the current drag mode is not changed.
     */
    public void setViewNavmode2d(String c) {
        userSettings.setViewNavmode2d(c);
    }

    public void setViewNavmode3d(String c) {
        userSettings.setViewNavmode3d(c);
    }

    public abstract void setDefaultNavmode(String c);

    public String getNavmode() {
        // Example: options 0x18 give (0x18 >> 3) & 7 = 3, the fourth drag mode name.
        return DispOptConstants.mouseDragModeNames[painterCommon.getOptions() >> 3 & 7];
    }

    public void setNavmode(String mode) {
        int thisMode;

        // navmodeIndexOf returns the value already shifted into bits 3 to 5; a name it does not
        // know gives -1 and an IllegalArgumentException.
        if ((thisMode = navmodeIndexOf(mode)) >= 0) {
            synchronized (getMolPanelLock()) {
                setDispopts((painterCommon.getOptions() & ~0x38) | thisMode, false, true);
            }
        } else {
            throw new IllegalArgumentException("setNavmode(\"" + mode +
                    "\"): bad argument");
        }
    }

    /**
     * @return the index of a DispOptConstants.mouseDragModeNames string, bitshifted
     */
    private static int navmodeIndexOf(String mode) {
        // Example: the third name (index 2) returns 2 << 3 = 16.
        for (int i = 0; i < DispOptConstants.mouseDragModeNames.length; i++) {
            if (DispOptConstants.mouseDragModeNames[i].equals(mode)) {
                return i << 3;
            }
        }
        return -1;
    }

    protected abstract void refreshView();

    /**
     * Only settings and properties change here; the painter's atom size is not set directly.
     */
    public void setAtomsize(double a) {
        synchronized (getMolPanelLock()) {
            userSettings.setAtomSize(a);
            setPropertyValue("atomsize", String.valueOf(a));
        }
    }

    public double getBondWidth() {
        synchronized (getMolPanelLock()) {
            return painterCommon.getBondWidth();
        }
    }

    /**
     * The painter is updated before the event fires, so listeners read the new width.
     */
    public void setBondWidth(double a) {
        synchronized (getMolPanelLock()) {
            Double oldValue = new Double(painterCommon.getBondWidth());
            painterCommon.setBondWidth(a);
            setPropertyValue("bondWidth", String.valueOf(a));
            changeListeners.firePropertyChange("bondWidth", oldValue, new Double(a));
        }
    }

    /**
     * Only the family name goes into properties, while the painter and settings get the whole
     * font.
     */
    public void setAtomFont(Font f) {
        synchronized (getMolPanelLock()) {
            painterCommon.getPlainFont();

            painterCommon.setFonts(f);
            userSettings.setAtomFont(f);
            setPropertyValue("atomFont", f.getFamily());
        }
    }

    public boolean getAutoScale() {
        synchronized (getMolPanelLock()) {
            return this.autoScale;
        }
    }

    /**
     * changeListeners must already exist.
     */
    public void setAutoScale(boolean b) {
        synchronized (getMolPanelLock()) {
            Boolean oldValue = new Boolean(this.autoScale);

            this.autoScale = b;
            setPropertyValue("autoscale", String.valueOf(b));
            changeListeners.firePropertyChange("autoscale",
                    oldValue, new Boolean(b));
        }
    }

    public void setWireThickness(double a) {
        synchronized (getMolPanelLock()) {
            painterCommon.setWireThickness(a);
            userSettings.setWireThickness(a);
            setPropertyValue("wireThickness", String.valueOf(a));
        }
    }

    public void setStickThickness(double a) {
        synchronized (getMolPanelLock()) {
            painterCommon.setStickThickness(a);
            userSettings.setStickThickness(a);
            setPropertyValue("stickThickness", String.valueOf(a));
        }
    }

    public double getBallRadius() {
        synchronized (getMolPanelLock()) {
            return painterCommon.getBallRadius();
        }
    }

    public void setBallRadius(double a) {
        synchronized (getMolPanelLock()) {
            painterCommon.setBallRadius(a);
            userSettings.setBallRadius(a);
            setPropertyValue("ballRadius", String.valueOf(a));
        }
    }

    public String getFormat() {
        return this.format;
    }

    /**
     * Ensures changeListeners itself because showEditMolfile can call it before init has run.
     */
    public void setFormat(String format) {
        synchronized (getMolPanelLock()) {
            ensureChangeListeners();
            String oldValue = this.format;
            this.format = format;
            setPropertyValue("format", format);
            // The embedded assignment stores the same value already set above, so the event
            // carries the old and the new format.
            this.changeListeners.firePropertyChange("format", oldValue, this.format = format);
        }
    }

    public int getChiralitySupport() {
        return painterCommon.getChiralitySupport();
    }

    /**
     * Bits 14 and 15 hold the chirality index, so val should be 0 to 3. Example: 2 << 14 = 0x8000.
     * A larger value reaches bit 16, where the E/Z flag lives.
     */
    public void setChiralitySupport(int val) {
        synchronized (getMolPanelLock()) {
            setDispopts((painterCommon.getOptions() & ~0xc000)
                    | (val << 14),
                    true, true);
        }
    }

    public boolean isAtomSymbolsVisible() {
        // Bit 0x400 is the atom symbol flag; the E/Z and bond length flags below use bits 0x10000
        // and 0x2000.
        return (painterCommon.getOptions() & 0x400) != 0;
    }

    public void setAtomSymbolsVisible(boolean v) {
        int newBit = v ? 0x400 : 0;

        synchronized (getMolPanelLock()) {
            setDispopts(((painterCommon.getOptions() & ~0x400)
                        | newBit), false, true);
        }
    }

    public boolean isEzVisible() {
        return (painterCommon.getOptions() & 0x10000) != 0;
    }

    public void setEzVisible(boolean v) {
        int newBit = v ? 0x10000 : 0;

        synchronized (getMolPanelLock()) {
            setDispopts(((painterCommon.getOptions() & ~0x10000)
                        | newBit) , false, true);
        }
    }

    public boolean isBondLengthVisible() {
        return (painterCommon.getOptions() & 0x2000) != 0;
    }

    public void setBondLengthVisible(boolean v) {
        int newBit = v ? 0x2000 : 0;

        synchronized (getMolPanelLock()) {
            setDispopts(((painterCommon.getOptions() & ~0x2000)
                        | newBit) , false, true);
        }
    }

    public final void startLoader(String url, String mformat,
            long uniqueId, boolean isEmpty) {
        InputStream in = null;
        // A null or blank url does nothing, not even the hourglass.
        if (url != null && url.trim().length() != 0) {
            if (!isEmpty) {
                // Without a format, a brace suffix is split off the url; a missing suffix becomes
                // "", so createLoader still sees a non-null format.
                if (mformat == null) {
                    String[] ffs = MolLoader.splitBraceSuffix(url);
                    url = ffs[0];
                    mformat = (ffs[1] != null) ? ffs[1] : "";
                }
                in = openResource(url);
            }
            // Each loader holds one hourglass level. It ends here on failure, when a newer loader
            // with the same id replaces it, in finishLoaders, or in MolLoaderFinished.
            beginHourglass();
            MolLoader ml = null;
            try {
                ml = createLoader(in, url, uniqueId, mformat, isEmpty);
            } catch (SecurityException e) {
                error("Cannot load molecule file " + url + "\n\n" +
                        newThreadBugDescription, e);
            } catch (MalformedURLException e) {
                error("Cannot form valid URL for molecule file loading.\n" +
                        "Filename: " + url + "\n" +
                        "Internal molecule id: " + uniqueId, e);
            } finally {
                // With no loader created the level is released and the method returns. Because the
                // return is inside finally, any other exception thrown by createLoader is
                // discarded as well.
                if (ml == null) {
                    endHourglass();
                    return;
                }
            }
            int supposeds;

            // Older loaders with the same id are cleared and removed first; their hourglass levels
            // end after the lock is released.
            synchronized (molLoaders) {
                supposeds = removeLoadersInRange(uniqueId, uniqueId);
                molLoaders.addElement(ml);
                // A loader that still has to fetch its data starts on its own thread only while
                // fewer than two loaders are running; otherwise it waits for MolLoaderFinished to
                // start it. A loader that already has content runs right away on this thread.
                if (!ml.hasContent()) {
                    int startedLoaders = 0;
                    for (int i = 0; i < molLoaders.size(); i++) {
                        if (((MolLoader)molLoaders.elementAt(i)).isRunning()) ++startedLoaders;
                    }
                    if (startedLoaders < 2) {
                        ml.start();
                    }
                } else {
                    ml.run();
                }
            }
            for (int i = 0; i < supposeds; i++) {
                endHourglass();
            }
        }
    }

    public double getAnimFPS() {
        synchronized (getMolPanelLock()) {
            return this.animFps;
        }
    }

    /**
     * changeListeners must already exist; no range check is applied.
     */
    public void setAnimFPS(double animFPS) {
        synchronized (getMolPanelLock()) {
            Double oldValue = new Double(this.animFps);
            this.animFps = animFPS;
            Double newValue = new Double(this.animFps);
            changeListeners.firePropertyChange("animFPS", oldValue, newValue);
        }
    }

    public double getAnimDelay() {
        synchronized (getMolPanelLock()) {
            return this.animDelay;
        }
    }

    public void setAnimDelay(double animDelay) {
        synchronized (getMolPanelLock()) {
            Double oldValue = new Double(this.animDelay);
            this.animDelay = animDelay;
            Double newValue = new Double(this.animDelay);
            changeListeners.firePropertyChange("animDelay", oldValue, newValue);
        }
    }

    public MAction getCopyAction() { return copyAction; }
    public MAction getCopySMILESAction() { return copySmilesAction; }
    public MAction getPasteAction() { return pasteAction; }
    public MAction getEditSourceAction() { return editSourceAction; }
    public MAction getEditPreferencesAction() { return editPreferencesAction; }
    public ToggleButtonAction getDragToSpinAction() { return dragToSpinAction; }

    protected abstract void repaintMolecules();

    /**
     * Writes the name of each group whose bits changed to both settings and properties. Groups:
     * bits 0-1 implicit H, 2 explicit H, 6-7 color scheme, 17-19 rendering, 21-22 any bond, 20
     * down wedge, 14-15 chirality.
     */
    private void syncDispoptSettings(int olddispopts, int dispopts) {
        String key;
        String value;

        if ((dispopts & 3) != (olddispopts & 3)) {
            userSettings.setProperty(key = getDefaultImplicitHPropertyName(),
                    value = DispOptConstants.hydrogenDisplayNames[dispopts & 3]);
            setPropertyValue(key, value);
        }
        if ((dispopts & 4) != (olddispopts & 4)) {
            // A null property name, as in this class, skips storing the explicit hydrogen flag.
            if ((key = getDefaultExplicitHPropertyName()) != null) {
                value = (dispopts & 4) != 0 ? "on" : "off";
                userSettings.setProperty(key, value);
                setPropertyValue(key, value);
            }
        }
        if ((dispopts & 0xc0) != (olddispopts & 0xc0)) {
            userSettings.setProperty(key = getColorSchemePropertyName(),
                    value = DispOptConstants.atomColorSchemeNames[
                    (dispopts & 0xc0) >> 6]);
            setPropertyValue(key, value);
        }
        if ((dispopts & 0xe0000) != (olddispopts & 0xe0000)) {
           userSettings.setProperty(key = getDefaultRenderingPropertyName(),
                    value = DispOptConstants.displayStyleNames[
                    (dispopts & 0xe0000) >> 17]);
            setPropertyValue(key, value);
        }
        if ((dispopts & 0x600000) != (olddispopts & 0x600000)) {
            // Also skipped when the subclass returns no property name for the any-bond style.
            if ((key = getDefaultAnyBondPropertyName()) != null) {
                userSettings.setProperty(key,
                        value = DispOptConstants.anyBondStyleNames[
                        (dispopts & 0x600000) >> 21]);
            setPropertyValue(key, value);
            }
        }
        if ((dispopts & 0x100000) != (olddispopts & 0x100000)) {
            userSettings.setProperty(key = "downWedge", value =
                    DispOptConstants.downWedgeNames[
                    (dispopts & 0x100000) >> 20]);
            setPropertyValue(key, value);
        }

        if ((dispopts & 0xc000) != (olddispopts & 0xc000)) {
            userSettings.setProperty(key ="chiralitySupport",
                value =
                DispOptConstants.chiralitySupportNames[
                (dispopts & 0xc000) >> 14]);
            setPropertyValue(key, value);
        }
    }

    /**
     * Returns false and fires nothing when the bits are unchanged. Otherwise it fires one event
     * per option, but PropertyChangeSupport drops events whose old and new values are equal and
     * non-null, so only changed options reach listeners.
     */
    protected boolean fireDispoptChanges(int olddispopts) {
        int dispopts = painterCommon.getOptions();

        if (olddispopts == dispopts) return false;
        changeListeners.firePropertyChange("implicitH",
                DispOptConstants.hydrogenDisplayNames[olddispopts & 3],
                DispOptConstants.hydrogenDisplayNames[dispopts & 3]);
        changeListeners.firePropertyChange("explicitH",
                new Boolean((olddispopts & 4) != 0),
                new Boolean((dispopts & 4) != 0));
        changeListeners.firePropertyChange("navmode",
                DispOptConstants.mouseDragModeNames[olddispopts >> 3 & 7],
                DispOptConstants.mouseDragModeNames[dispopts >> 3 & 7]);
        changeListeners.firePropertyChange("colorScheme",
                DispOptConstants.atomColorSchemeNames[(olddispopts & 0xc0) >> 6],
                DispOptConstants.atomColorSchemeNames[(dispopts & 0xc0) >> 6]);

        changeListeners.firePropertyChange("setColoringEnabled",
                new Boolean((olddispopts & 0x100) != 0),
                new Boolean((dispopts & 0x100) != 0));

        changeListeners.firePropertyChange("grinv",
                new Boolean((olddispopts & 0x200) != 0),
                new Boolean((dispopts & 0x200) != 0));

        changeListeners.firePropertyChange("atomNumbersVisible",
                new Boolean((olddispopts & 0x800) != 0),
                new Boolean((dispopts & 0x800) != 0));

        changeListeners.firePropertyChange("atomMappingVisible",
                new Boolean((olddispopts & 0x1000) != 0),
                new Boolean((dispopts & 0x1000) != 0));

        changeListeners.firePropertyChange("lonePairsVisible",
                new Boolean((olddispopts & 0x1000000) != 0),
                new Boolean((dispopts & 0x1000000) != 0));

        changeListeners.firePropertyChange("blens",
                new Boolean((olddispopts & 0x2000) != 0),
                new Boolean((dispopts & 0x2000) != 0));

        changeListeners.firePropertyChange("ezVisible",
                new Boolean((olddispopts & 0x10000) != 0),
                new Boolean((dispopts & 0x10000) != 0));

        changeListeners.firePropertyChange("atomSymbolsVisible",
                new Boolean((olddispopts & 0x400) != 0),
                new Boolean((dispopts & 0x400) != 0));

        changeListeners.firePropertyChange("rendering",
                DispOptConstants.displayStyleNames[(olddispopts & 0xe0000) >> 17],
                DispOptConstants.displayStyleNames[(dispopts & 0xe0000) >> 17]);

        changeListeners.firePropertyChange("dispQuality",
                new Integer((olddispopts & 0x800000) >> 23),
                new Integer((dispopts & 0x800000) >> 23));

        changeListeners.firePropertyChange("downWedge",
                DispOptConstants.downWedgeNames[(olddispopts & 0x100000) >> 20],
                DispOptConstants.downWedgeNames[(dispopts & 0x100000) >> 20]);

        changeListeners.firePropertyChange("anyBond",
                DispOptConstants.anyBondStyleNames[(olddispopts & 0x600000) >> 21],
                DispOptConstants.anyBondStyleNames[(dispopts & 0x600000) >> 21]);

        int oldindex = (olddispopts & 0xc000) >> 14;
        int newindex = (dispopts & 0xc000) >> 14;
        // Chirality is compared explicitly; other properties rely on PropertyChangeSupport
        // dropping equal values.
        if (oldindex != newindex) {
            this.changeListeners.firePropertyChange("chiralitySupport",
                    new Integer(oldindex), new Integer (newindex));
        }

        return true;
    }

    private void syncToggleStates() {
        // Sets every group and flag action from the painter's current bits without firing option
        // changes through this panel.
        int dispopts = painterCommon.getOptions();
        // mask and shift pairs of the display option groups
        int[] masksAndShifts = {
            3, 0,
            0, 3,
            0xc0, 6,
            0xe0000, 17,
            0x800000, 23,
            0xc000, 14 };
        int val;

        ensureChangeListeners();
        for (int i=0; i<dispoptGroups.length; i++) {
            // The navmode pair has mask 0 and is skipped here, because its group index is a
            // position in navmodeValues, found below.
            int andbits = masksAndShifts[2*i];

            // Example: rendering bits 0x40000 give 0x40000 >> 17 = 2.
            val = (dispopts & andbits) >> masksAndShifts[2*i+1];

            if (andbits != 0) dispoptGroups[i].setSelectedIndex(val);
        }

        int allNavModeBits = dispopts & 0x38;
        int selectedNavModeValue = allNavModeBits >> 3;
        int navindex = -1;
        // navindex stays -1 when the panel does not offer the current mode; with repeated values
        // the last match wins.
        for (int i=0; i<navmodeValues.length; i++) {
            if (navmodeValues[i] == selectedNavModeValue) navindex = i;
        }
        navmodeGroup.setSelectedIndex(navindex);

        int[] flags = {
            0x100,
            4,
            0x400,
            0x200,
            0x800,
            0x1000,
            0x1000000,
            0x2000,
            0x10000 };
        for (int i=0; i<flags.length; i++) {
            boolean setflag = (dispopts & flags[i]) != 0;
            toggleActions[i].setSelected(setflag);
        }
        // The implicit hydrogen choices are enabled only for simple rendering modes.
        implicitHGroup.setEnabled(painterCommon.isSimpleRendering());
    }

    private InputStream openResource(String url) {
        InputStream in = null;
        // Only plain file names are looked up on the classpath; anything else returns null so
        // createLoader loads it as a URL.
        if (MolLoader.isFileName(url)) {
            beginHourglass();
            try {
                Object comp = (applet != null) ? (Object)applet : (Object)this;
                String adjustedUrl = url;

                // Without an applet the name is made absolute, so "a.mol" becomes "/a.mol" at the
                // classpath root; an applet resolves a relative name against its own class's
                // package.
                if (applet == null && !url.startsWith("/")) {
                    adjustedUrl = "/".concat(url);
                }
                in = comp.getClass().getResourceAsStream(adjustedUrl);
            } catch (Exception e) {
            } finally {
                endHourglass();
            }
        }
        return in;
    }

    /**
     * Returns each molecule read, or one merged molecule when the multiset flag is set, or null
     * after an error or when nothing was read. Errors are reported in dialogs, and the file stream
     * is closed on every path once it is open.
     */
    protected Molecule[] loadMolFile(File file, String mformat) {
        MolInputStream min = null;
        MolImportIface is = null;
        FileInputStream fis = null;
        int opts = 0;
        try {
            String[] ffs = MolLoader.splitFormatPrefix(mformat);
            opts = MolLoader.extractMultisetFlag(ffs);
            fis = new FileInputStream(file);
            min = new MolInputStream(fis, ffs[0]);
            is = MolLoader.createImporter(min, ffs[1], debugLevel);
        } catch (SecurityException e) {
            JOptionPane.showMessageDialog(this,
                    "Cannot load file " + file.getName() + ":\n" + e.toString(),
                    "Security error", JOptionPane.ERROR_MESSAGE);
        } catch (IncompatibleClassChangeError err) {
            callback("error", err);
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(this,
                    "File " + file.getName() + " not found", "File not found",
                    JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this,
                    "Cannot read file " + file.getName() + "\n" +
                    e.toString(), "File not found", JOptionPane.ERROR_MESSAGE);
        }
        if (is != null) {
            RgMolecule mol = new RgMolecule();
            try {
                if ((opts & 1) == 0) {
                    Vector mols = new Vector();
                    // A new RgMolecule is created only after a successful read, so the last,
                    // unfilled instance is dropped.
                    while (is.readMol(mol)) {
                        mols.addElement(mol);
                        mol = new RgMolecule();
                    }
                    if (mols.size() > 0) {
                        Molecule[] molarray= new Molecule[mols.size()];
                        mols.copyInto(molarray);
                        return molarray;
                    }
                } else {
                    Molecule mol2;
                    if ((mol2 = MolLoader.readAllMolecules(is, mol)) != null) {
                        Molecule[] molarray = new Molecule[1];
                        molarray[0] = mol2;
                        return molarray;
                    }
                }
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this,
                        "Cannot read file " + file.getName() + "\n" + "Error in line " +
                        min.getLineCount() + "\n" + e.toString(), "Read error",
                        JOptionPane.ERROR_MESSAGE);
            } finally {
                closeStream(fis);
            }
        } else {
            closeStream(fis);
        }
        return null;
    }

    /**
     * Failures on close are ignored so that cleanup never throws.
     */
    private static void closeStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private MolLoader createLoader(InputStream in, String filename, long uniqueId,
            String mformat, boolean isEmpty) throws MalformedURLException, SecurityException {
        MolLoader ml = null;
        // Ids 65536 to 65791 get "S" added as an extra format option. Examples: null becomes "S",
        // "" becomes "S", and "mol" becomes "mol,S".
        if (uniqueId >= 65536L && uniqueId < 65792L) {
            if (mformat == null) mformat = "S";
            else {
                if (mformat.length() > 0) mformat = mformat + ",";
                mformat = mformat + "S";
            }
        }

        // Without a stream the loader fetches the file itself. The base is null standalone, the
        // code base for template paths and the document base otherwise.
        if (in == null) {
            URL context = (applet == null) ? null
                : filename.startsWith("beldetia/marvin/templates/")
                    ? applet.getCodeBase() : applet.getDocumentBase();
            ml = new MolLoader(context, filename, uniqueId, this, mformat, isEmpty);
        } else {
            String[] ffs = MolLoader.splitFormatPrefix(mformat);
            // When the format has no prefix, one is derived from the file extension; a prefix f
            // with options o is rebuilt as "f:o".
            if (ffs[0] == null && (ffs[0] = MolLoader.formatFromExtension(filename))!=null) {
                    mformat = ffs[0] + ":";
                    if (ffs[1]!= null) {
                        mformat = mformat + ffs[1];
                    }
            }
            ml = new MolLoader(in, mformat, uniqueId, this, isEmpty);
        }

        ml.setModuleName("common.swing.ExceptionFrame");
        return ml;
    }

    /**
     * Used by subclasses to drop pending loaders for a range of ids and release their hourglass
     * levels.
     */
    protected final void finishLoaders(long minId, long maxId) {
        int supposeds = removeLoadersInRange(minId, maxId);
        for (int i = 0; i < supposeds; i++) {
            endHourglass();
        }
    }

    /**
     * Both ends of the range are inclusive. The list is walked backwards so removals do not shift
     * entries not yet checked. Each removed loader is cleared, and the count is returned so
     * callers can end that many hourglass levels.
     */
    private final int removeLoadersInRange(long minId, long maxId) {
        int supposeds = 0;

        synchronized (molLoaders) {
            for (int i = molLoaders.size()-1; i >= 0; i--) {
                MolLoader oldML = (MolLoader) molLoaders.elementAt(i);
                long id;
                if ((id = oldML.getLoaderId()) >= minId && id <= maxId) {
                    molLoaders.removeElementAt(i);
                    ++supposeds;
                    oldML.clear();
                }
            }
        }
        return supposeds;
    }

    public File getFile() { return this.file; }

    /**
     * A directory clears the file and becomes the directory; a plain file also sets its parent
     * directory. The "file" event carries the argument even when it was a directory.
     */
    public final void setFile(File file) {
        synchronized (getMolPanelLock()) {
            File oldFile = this.file;
            if (file == null) {
                this.file = null;
                setDirectory(null);
            } else if (file.isDirectory()) {
                this.file = null;
                setDirectory(file);
            } else {
                this.file = file;
                String parent = file.getParent();
                setDirectory((parent != null) ? new File(parent) : null);
            }
            changeListeners.firePropertyChange("file", oldFile, file);
        }
    }

    public File getDirectory() { return this.directory; }

    /**
     * changeListeners must already exist, since setFile and the load/save module call this.
     */
    public final void setDirectory(File directory) {
        synchronized (getMolPanelLock()) {
            File oldDir = this.directory;
            this.directory = directory;
            changeListeners.firePropertyChange("directory", oldDir, directory);
        }
    }

    public File getImageFile() { return imageFile; }

    public URL getImageSaveURL() {
        return this.imageSaveURL;
    }

    public void setImageSaveURL(URL url) {
        this.imageSaveURL = url;
    }

    public URL getImageShowURL() {
        return this.imageShowURL;
    }

    public void setImageShowURL(URL url) {
        this.imageShowURL = url;
    }

    public final void setImageFile(File imageFile) {
        synchronized (getMolPanelLock()) {
            File oldFile = this.imageFile;
            this.imageFile = imageFile;
            changeListeners.firePropertyChange("imageFile", oldFile, imageFile);
        }
    }

    /**
     * String-keyed entry point for modules and loaders; unknown commands return null.
     */
    public Object callback(String cmd, Object v) {
        if (cmd.equals("hourglass")) {
            // v must be non-null; commands other than "begin" and "end" still return TRUE.
            if (v.equals("begin")) {
                beginHourglass();
            } else if (v.equals("end")) {
                endHourglass();
            }
            return Boolean.TRUE;
        } else if (cmd.equals("setFileFromLoadSave")) {
            // Needs loadSaveModule to exist; the change is then announced to the external action
            // listeners with the command "file".
            setFile((File)loadSaveModule.callback("getFile", null));
            fireActionEvent(new ActionEvent(this, 0, "file"));
        } else if (cmd.equals("error")) {
            // v is a SecurityException, an IncompatibleClassChangeError, or an Object[] holding a
            // Throwable and then a String message or a URL.
            if (v instanceof SecurityException) {
                firewallError((SecurityException)v, null);
            } else if (v instanceof IncompatibleClassChangeError) {
                synchronized (getMolPanelLock()) {
                    if (incompatibleWarned) return null;
                    incompatibleWarned = true;
                }
                System.err.println("Incompatible classes. Check your CLASSPATH.");
                Throwable e = (Throwable)v;
                e.printStackTrace();
                taskQueue.addElement(new String[] { "I loaded a class file that " +
                    "is incompatible with me.\nYou might have the Marvin class " +
                    "library in your CLASSPATH,\nand it interferes with my classes.\n" +
                    "Please do not use global CLASSPATH settings!",
                    "Incompatible class loaded" });
                // The warning pair is queued and run() is scheduled on the event thread, where it
                // takes the first queued item and shows the dialog.
                SwingUtilities.invokeLater(this);
            } else {
                Object[] array = (Object[])v;
                if (array[0] instanceof Throwable) {
                    Throwable ex = (Throwable)array[0];
                    if (array[1] instanceof String) {
                        error((String)array[1], ex);
                    } else if (array[1] instanceof URL) {
                        URL url = (URL)array[1];
                        // With a URL, the Throwable is cast to SecurityException, and the URL's
                        // protocol picks the help page.
                        firewallError((SecurityException)ex, url.getProtocol());
                    }
                }
            }

        } else if (cmd.equals("getFromMolCache")) {
            Object o = molCache.get(v);
            if (o != null && debugLevel > 0) {
                System.err.println("CACHE --> " + v);
            }
            return o;
        } else if (cmd.equals("MolLoaderFinished")) {
            MolLoader finisher = (MolLoader) v;
            long finisherId = finisher.getLoaderId();
            File file = finisher.getFile();
            // A finished loader with id 0 and a file sets that file as current only on its
            // cancelled delivery, and tells the load/save module about it.
            if (file != null && finisherId == 0) {
                if (finisher.isCancelled()) {
                    synchronized (getMolPanelLock()) {
                        setFile(file);
                        if (loadSaveModule != null)
                            loadSaveModule.callback("setFile", file);
                    }
                }
            }
            // The first delivery releases the loader and hands it to the event thread; the second
            // (cancelled, loads nothing) is left to the subclasses, which place the result.
            if (!finisher.isCancelled()) {
                // Example: id 196608 is cacheable, while 262144 is already outside the range.
                boolean isCacheable = finisherId >= 196608L
                    && finisherId < 262144L;
                // Only results given as an array are cached; a loader that produced a vector is
                // not.
                if (finisher.getMolVector() == null) {
                    Molecule[] mol = finisher.getMolecules();
                    String cacheKey = finisher.getSource();
                    if ((isCacheable || cacheMols) && cacheKey != null && mol != null) {
                        int osize = molCache.size();
                        molCache.put(cacheKey, mol);
                        if (debugLevel > 0 && molCache.size() > osize) {
                            System.err.println("CACHE <-- " + cacheKey);
                        }
                    }
                }
                synchronized (molLoaders) {
                    int osize = molLoaders.size();
                    molLoaders.removeElement(finisher);
                    // A loader no longer in the list returns early, without ending an hourglass
                    // level or being dispatched again.
                    if (molLoaders.size() != osize - 1) {
                        return new Object();
                    }
                    // Starts the first loader still waiting, taking the finished loader's running
                    // slot.
                    Enumeration e = molLoaders.elements();
                    while (e.hasMoreElements()) {
                        MolLoader ml = (MolLoader)(e.nextElement());
                        if (!ml.isRunning()) {
                            ml.start();
                            break;
                        }
                    }
                }
                // Its hourglass level ends as it leaves molLoaders (a subclass may clear the loader
                // before the second delivery). The finished loader is run again on the event
                // dispatch thread with this panel as its callback.
                endHourglass();
                finisher.cancelAndSetCallback(this);
                SwingUtilities.invokeLater(finisher);
            }

        } else if (cmd.equals("getParameter")) {
            return getParameter((String) v);
        } else if (cmd.equals("setAutoScale")) {
            setAutoScale(((Boolean)v).booleanValue());
        } else if (cmd.equals("getApplet")) {
            return getApplet();
        } else if (cmd.equals("getDebug")) {
            return new Integer(debugLevel);
        }
        return null;
    }

    /**
     * Calls the listeners in the order they were added, on the caller's thread.
     */
    private void fireActionEvent(ActionEvent evt) {
        for (int i=0; i<actionListeners.size(); i++) {
            ((ActionListener)actionListeners.elementAt(i)).actionPerformed(evt);
        }
    }

    public void setMarvinViewVisible(boolean sketchOnly, MDocument sketchDoc, String mfilter,
            String warnings) {
        // The view frame module is configured entirely through callbacks; a SecurityException
        // while loading it leaves cfi null, so nothing is configured.
        synchronized (getMolPanelLock()) {
            new JFrame("Title");

            CallbackIface cfi = null;
            try {
                cfi = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", this);
            } catch (SecurityException e) {
                firewallError(e, null);
            }
            if (cfi!=null) {
                cfi.callback("setIndex", new Integer(0));
                cfi.callback("setMolPanel", this);
                cfi.callback("setSketchDoc", sketchDoc);
                cfi.callback("setText", mfilter);
                cfi.callback("newPanel", new Object[] { new Integer(sketchOnly ? 3 : 2), warnings });
            }
        }
    }

    /**
     * Takes one queued item per call and throws if the queue is empty. Cursor items are applied on
     * the event thread, and this thread waits for them. String[] items become an error dialog.
     * Other Object[] items run a command with the hourglass shown.
     */
    public final void run() {
        String[] warnings = null;
        Object bunch;
        synchronized (taskQueue) {
            bunch = taskQueue.elementAt(0);
            taskQueue.removeElementAt(0);
        }
        // The cursor check comes first, then String[] before the general Object[] case, because a
        // String[] is also an Object[].
        if (bunch instanceof Object[] && ((Object[])bunch)[0].equals("MRV-setCursor")) {
            final Component comp = (Component)(((Object[])bunch)[1]);
            try {
                // invokeAndWait cannot be called from the event thread, which is why
                // setHourglassCursor queues cursor items for a separate thread.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        setCursorOf(MolPanel.this, getCursorOf(MolPanel.this), comp);
                    }
                });
            } catch (InterruptedException e) {
                System.err.println("MolPanel.run: invokeAndWait: " + e.toString());
            } catch (InvocationTargetException e) {
                System.err.println("MolPanel.run: invokeAndWait: " + e.toString());
            }

        } else if (bunch instanceof String[]) {
            String[] strings = (String[])bunch;
            warnings = strings;

        } else if (bunch instanceof Object[]) {
            Object[] data = (Object[])bunch;
            beginHourglass();
            try {
                if (data[0].equals("clean")) {
                    cleanMolecules(((Integer)(data[1])).intValue());
                } else if (data[0].equals("clean3dSelConf")) {
                    clean3dConformers(((Integer)(data[1])).intValue(), (Molecule)data[2]);
                } else if (data[0].equals("clean2dWedgeBonds")) {
                    int dim = (((Integer)(data[1])).intValue());
                    Molecule mol = (Molecule)data[2];
                    // The changed molecule reaches updateMol only when the wedge bond cleaning
                    // reports success.
                    boolean done = mol.stereoClean();
                    if (done) {
                        updateMol(dim, mol);
                    } else
                        error("Unsuccessful wedge bonds cleaning", new Exception("Unsuccessful wedge bonds cleaning"));
                } else if (data[0].equals("showOptions")) {
                    String id = (String)(data[1]);
                    pluginManager.callback("showOptions", id);
                } else if (data[0].equals("runPlugin")) {
                    String id = (String)(data[1]);
                    Molecule mol = (Molecule)(data[2]);
                    Integer idx = (Integer)(data[3]);
                    try {
                        pluginManager.callback("runPlugin",
                                new Object[] { id, mol, idx });
                    } finally {
                        toolsMenu.setEnabled(true);
                    }
                }
            } finally {
                endHourglass();
            }
        }
        if (warnings != null) {
            JOptionPane.showMessageDialog(null, warnings[0], warnings[1],
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public final void lostOwnership(Clipboard clip, Transferable trans) {
        if (debugLevel > 0) System.err.println("lostOwnership");
    }

    /**
     * A Timer tick with a pendingCommand runs deferred work such as dialogs, after the event that
     * scheduled it has finished. Any other event is dispatched on its action command.
     */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        String pendingCommand = this.pendingCommand;
        String actionCommand = evt.getActionCommand();

        if (source instanceof Timer && pendingCommand != null) {
            if (pendingCommand.equals("choosebg")) {
                Color choosecolor = JColorChooser.showDialog(this, "Choose Background Color",
                            painterCommon.getBackground());
                if (choosecolor != null) {
                    setDefaultMolbg(choosecolor);
                    setMolbg(choosecolor);
                }

            } else if (pendingCommand.startsWith("regenBonds")) {
                int dim;
                try {
                    // "regenBonds" has 10 characters, so "regenBonds3" gives 3; a non-numeric rest
                    // is printed and ignored.
                    dim = Integer.parseInt(pendingCommand.substring(10));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                showRegenBondsDialog(dim);

            } else if (pendingCommand.equals("missingBatikError")) {
                JOptionPane.showMessageDialog(this,
                        "Cannot export Scalable Vector Graphics without the Apache Batik\n" +
                        "library (http://xml.apache.org/batik).", "Cannot export SVG",
                        JOptionPane.ERROR_MESSAGE);

            } else if (pendingCommand.startsWith("clean-")) {
                try {
                    // "clean-" has 6 characters, so "clean-2" cleans in 2D; bad numbers are
                    // ignored.
                    cleanMolecules(Integer.parseInt(pendingCommand.substring(6)));
                } catch (NumberFormatException nfe) {
                }
            }
        } else if (actionCommand != null) {
            if (actionCommand.equals("whitebg")) {
                setDefaultMolbg(Color.white);
                setMolbg(Color.white);
            } else if (actionCommand.equals("blackbg")) {
                setDefaultMolbg(Color.black);
                setMolbg(Color.black);
            } else if (actionCommand.equals("choosebg")) {
                // The color chooser opens later from the timer path above.
                scheduleCommand("choosebg");
            } else if (actionCommand.equals("preferences")) {
                try {
                    CallbackIface cfi = (CallbackIface) MarvinModule.load(
                            "common.swing.Preferences", this);
                    cfi.callback("setMolPanel", this);
                    cfi.callback("show", null);
                } catch (SecurityException ex) {
                    firewallError(ex, null);
                }
            } else if (actionCommand.equals("help")) {
                showHelp(0);
            } else if (actionCommand.equals("quickHelp")) {
                showHelp(1);
            } else if (actionCommand.equals("aboutMarvin")) {
                showHelp(2);
            } else if (actionCommand.equals("aboutJVM")) {
                showHelp(3);
            }
        }
    }

    /**
     * returns the clipboard object proper for the current environment
     */
    public Clipboard getMClipboard() {
        // The system clipboard is used when allowed, otherwise a private local one. Either choice
        // is cached in sharedClipboard for later calls.
        Clipboard clip;
        synchronized (getClass()) {
            if ((clip = sharedClipboard) == null) {
                try {
                    sharedClipboard =
                        (clip = Toolkit.getDefaultToolkit().getSystemClipboard());
                } catch (SecurityException e) {
                    System.err.println("Warning: Cannot access system clipboard" +
                            " -> using local");
                    sharedClipboard = (clip = new Clipboard("Marvin"));
                }
            }
        }
        return clip;
    }

    /**
     * copies the selected text of an MTextBox, or else the main molecule,
     * to the clipboard
     */
    public void setMClipboardMol(MDocument mdoc, MolPainter painter, String targetFormat)
            throws SecurityException {
        // Selected text inside a text box goes to the clipboard as plain text. Otherwise the main
        // molecule is copied through the selection module for the target format, which needs a
        // non-null mdoc.
        MObject mobj = mdoc == null ? null : mdoc.getObjectContainingSelection();
        if (mobj != null && mobj instanceof MTextBox) {
            MTextBox mtextbox = (MTextBox)mobj;
            StringSelection contents = new StringSelection(mtextbox.getSelectedString());
            getMClipboard().setContents(contents, null);
            return;

        }
        CallbackIface selectionModule = (CallbackIface) MarvinModule.load(
                targetFormat.equals("smiles")
                ? "common.swing.MolSelectionSmi" : "common.swing.MolSelection",
                this);

        Object[] data = new Object[5];
        Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();
        // The molecule's lock is held while the copy module serializes it.
        synchronized (mol.getLock()) {
            data[0] = mol;
            data[1] = new Integer(debugLevel);
            data[2] = this;
            data[3] = painter;
            data[4] = targetFormat;

            selectionModule.callback("copy", data);
        }
    }

    public Molecule getMClipboardMol() throws SecurityException {
        // Pasting always goes through the general selection module, whatever format is on the
        // clipboard.
        CallbackIface currentChemicalSelection = (CallbackIface) MarvinModule.load(
                "common.swing.MolSelection", this);
        Object[] params = new Object[2];
        params[0] = new Integer(debugLevel);
        params[1] = this;
        return (Molecule)currentChemicalSelection.callback("paste", params);
    }

    public abstract String getProgName();

    public abstract String getAboutPath();

    public URL getAboutURL()
    {
        // In an applet the path resolves against the code base, otherwise as an absolute classpath
        // resource. Any failure gives null.
        String s = getAboutPath();
        if (applet != null)
        {
            try
            {
	            return new URL(applet.getCodeBase(), s);
            } catch (MalformedURLException malformedurlexception)
            {
            }
        } else
        {
            try
            {
	            return getClass().getResource("/" + s);
            } catch (SecurityException e)
            {
	            return null;
            }
        }
        return null;
    }

    private URL getParameterURL(String name) {
        // A leading slash is added so the path resolves from the classpath root; a
        // SecurityException is printed and gives null.
        String path = getParameter(name);
        if (path != null) {
            if (!path.startsWith("/")) {
                path = "/".concat(path);
            }
            try {
                return getClass().getResource(path);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    private URL getHelpURL() {
        // The parameter named by the subclass takes priority, with defaultHelpURL as the fallback.
        URL helpURL = getParameterURL(getHelpParameterName());
        if (helpURL==null) helpURL = defaultHelpURL;
        return helpURL;
    }

    private URL getQuickHelpURL() {
        URL quickHelpURL = getParameterURL(getQuickHelpParameterName());
        if (quickHelpURL==null) quickHelpURL = defaultQuickHelpURL;
        return quickHelpURL;
    }

    protected final JMenu addMenuAfter(ResourceBundle bundle, String text,
            String menuName, String afterMenuName) {
        // Requires a menu bar. An existing menu called menuName is relabeled; otherwise a new one
        // is inserted right after the menu called afterMenuName. Returns null if neither name is
        // found. The menu returned is always emptied.
        JMenuBar bar = getMenuBar();
        JMenu menuToFill = null;
        int index = -1;

        // The loop stops at the first menuName match, so afterMenuName is found only when it comes
        // before menuName.
        for (int i=0; i<bar.getMenuCount() && menuToFill==null; i++) {
            JMenu m = bar.getMenu(i);
            String name;
            if ((name = m.getName()) != null) {
                if (name.equals(menuName)) menuToFill = m;
                else if (name.equals(afterMenuName)) index = i;
            }
        }

        if (menuToFill == null) {
            if (index < 0) return null;
            menuToFill = createMenu(bundle, text);
            menuToFill.setName(menuName);
            bar.add(menuToFill, index + 1);
            setMenuBar(bar);
        } else SwingUtil.setLocalizedText(menuToFill, bundle, text);
        menuToFill.removeAll();
        return menuToFill;
    }

    protected final void removeMenuByName(String name) {
        // Removes only the first menu with that name and reinstalls the bar.
        JMenuBar bar = getMenuBar();
        if (bar==null) return;
        for (int i=0; i<bar.getMenuCount(); i++) {
            String menuName = bar.getMenu(i).getName();
            if (menuName != null && menuName.equals(name)) {
                bar.remove(i);
                setMenuBar(bar);
                return;
            }
        }
    }

    public JMenu addEditCleanMenu(Container menucontainer, boolean popup, Object menucallback) {
        // Each of the 2D and 3D submenus holds its clean action, the option radio group, and then
        // the wedge-bond or conformer action, with separators between them.
        int optsHasMaxWidth = popup ? 44 : 0;
        ensureChangeListeners();
        JMenu submenu;

        JMenu menu;
        menucontainer.add(menu = createMenuG("clean", !popup));

        menu.add(submenu = new JMenu("2D"));
        if (!popup) submenu.setMnemonic('2');
        clean2dAction.addItemWithData(submenu, optsHasMaxWidth, menucallback);
        submenu.addSeparator();
        clean2dGroup.addToMenuLayoutWithValue(submenu, 0, optsHasMaxWidth, menucallback);
        submenu.addSeparator();
        clean2dWedgeBondsAction.addItemWithData(submenu, optsHasMaxWidth, menucallback);

        menu.add(submenu = new JMenu("3D"));
        if (!popup) submenu.setMnemonic('3');
        clean3dAction.addItemWithData(submenu, optsHasMaxWidth, menucallback);
        submenu.addSeparator();
        clean3dGroup.addToMenuLayoutWithValue(submenu, 0, optsHasMaxWidth, menucallback);
        submenu.addSeparator();
        clean3dSelConfAction.addItemWithData(submenu, optsHasMaxWidth, menucallback);
        return menu;
    }

    public void addEditBondsMenu(Container menucontainer, boolean popup, Object menucallback) {
        int optsHasMaxWidth = popup ? 44 : 0;
        JMenu menu;
        // Builds the aromatize, Daylight aromatize and dearomatize items, then the bond
        // regeneration item after a separator.
        menucontainer.add(menu = createMenuG("bonds", !popup));
        aromatizeAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        aromatizeDaylightAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        dearomatizeAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        menu.addSeparator();
        regenBondsAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
    }

    public JMenu addEditAddMenu(Container menucontainer, boolean popup, Object menucallback) {
        int optsHasMaxWidth = popup ? 44 : 0;
        JMenu menu;
        menucontainer.add(menu = createMenu(classBundle, "editAddMenuLabel", !popup));
        hydrogenizeAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        return menu;
    }

    public JMenu addEditRemoveMenu(Container menucontainer, boolean popup, Object menucallback) {
        int optsHasMaxWidth = popup ? 44 : 0;
        JMenu menu;
        menucontainer.add(menu = createMenu(classBundle, "editRemoveMenuLabel", !popup));
        dehydrogenizeAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        return menu;
    }

    public JMenu addEditSgroupMenu(Container menucontainer, boolean popup, Object menucallback) {
        int optsHasMaxWidth = popup ? 44 : 0;
        JMenu menu;
        menucontainer.add(menu = createMenuG("groups", !popup));
        contractSgroupAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        expandSgroupAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        return menu;
    }

    public JMenu addEditDataMenu(Container menucontainer, boolean popup, Object menucallback) {
        int optsHasMaxWidth = popup ? 44 : 0;
        JMenu menu;
        menucontainer.add(menu = createMenuG("data", !popup));
        return menu;
    }

    /**
     * Returns null without a plugin manager. The Tools menu is kept so plugin runs can disable it,
     * and the options submenu lists only plugins that have an options action.
     */
    public JMenu addToolsMenu(Container menucontainer, Object menucallback) {
        if (pluginManager == null) return null;
        JMenu submenu;

        toolsMenu = (submenu = createMenuG("tools"));
        if (menucontainer != null) menucontainer.add(submenu);
        JMenu optionsMenu = createMenuG("optionsMenu");

        for (int i=0; i<pluginMenuActions.length; i++) {
            pluginMenuActions[i].addItemWithData(submenu, 0, menucallback);
        }
        submenu.addSeparator();
        submenu.add(optionsMenu);

        for (int i=0; i<pluginOptionsActions.length; i++) {
            if (pluginOptionsActions[i] != null) {
                pluginOptionsActions[i].addItemWithData(optionsMenu, 0, menucallback);
            }
        }
        return submenu;
    }

    public void addViewSubmenus(Container menucontainer, boolean popup, Object menucallback) {
        // Builds four menus with fixed names (display.view, colors.view, hydrogens.view,
        // misc.view) that can be found by name later, then syncs the toggles so the new items show
        // the current state.
        int optsHasMaxWidth = popup ? 44 : 0;
        ensureChangeListeners();
        JMenu menu;

        menucontainer.add(menu = createMenuG("display", !popup));
        menu.setName("display.view");
        atomSymbolsVisibleAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        menu.addSeparator();
        renderingGroup.addToMenuLayoutWithValue(menu, 0, optsHasMaxWidth, menucallback);
        menu.addSeparator();

        JMenu submenu;
        menu.add(submenu = createMenu(classBundle, "viewDisplayQualityMenuLabel", !popup));
        dispQualityGroup.addToMenuLayoutWithValue(submenu, 0, optsHasMaxWidth, menucallback);

        menucontainer.add(menu = createMenuG("colors", !popup));
        menu.setName("colors.view");
        colorSchemeGroup.addToMenuLayoutWithValue(menu, 0, optsHasMaxWidth, menucallback);
        setColoringEnabledAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        menu.addSeparator();
        chooseBackgroundAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        whiteBackgroundAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        blackBackgroundAction.addItemWithData(menu, optsHasMaxWidth, menucallback);

        menucontainer.add(menu = createMenuG("hydrogens", !popup));
        menu.setName("hydrogens.view");
        // A plain item used as a heading above the implicit hydrogen choices.
        menu.add(new JMenuItem("Implicit:"));
        implicitHGroup.addToMenuLayoutWithValue(menu, 0, optsHasMaxWidth, menucallback);
        menu.addSeparator();
        explicitHAction.addItemWithData(menu, optsHasMaxWidth, menucallback);

        menucontainer.add(menu = createMenuG("misc", !popup));
        menu.setName("misc.view");
        addMiscMenuItems(menu, popup, menucallback);
        syncToggleStates();
    }

    public void addHelpToPopup(Container popup) {
        // Adds a separator and a help submenu to a popup; a null container is ignored.
        if (popup != null) {
            popup.add(new JSeparator());
            JMenu helpMenu = createMenuG("help", false);
            popup.add(helpMenu);
            makeHelpMenu(helpMenu, true, null);
        }
    }

    public JMenu addHelpMenu(Container popup, boolean isPopup, Object menucallback) {
        JMenu menu;
        popup.add(menu = createMenuG("help", !isPopup));
        makeHelpMenu(menu, isPopup, menucallback);
        return menu;
    }

    public void makeHelpMenu(Container menucontainer, boolean isPopup, Object menucallback) {
        // Help and quick help items appear only when their URL resolves; the about items are
        // always added.
        int optsHasMaxWidth = isPopup ? 44 : 0;
        if (getHelpURL()!= null) {
            helpAction.addItemWithData(menucontainer, optsHasMaxWidth, menucallback);
        }
        if (getQuickHelpURL()!= null) {
            quickHelpAction.addItemWithData(menucontainer, optsHasMaxWidth, menucallback);
        }
        menucontainer.add(new JSeparator());
        aboutJVMAction.addItemWithData(menucontainer, optsHasMaxWidth, menucallback);
        aboutMarvinAction.addItemWithData(menucontainer, optsHasMaxWidth, menucallback);
    }

    /**
     * appends more options to a View submenu
     * @param menu -- the parent menu
     * @param popup -- true if this code was called to make a popup menu
     */
    private void addMiscMenuItems(JMenu menu, boolean popup, Object menucallback) {
        // Six flag items, then a chirality submenu named "chirality.misc.view" after a separator.
        int optsHasMaxWidth = popup ? 44 : 0;
        atomNumbersVisibleAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        atomMappingVisibleAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        lonePairsVisibleAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        grinvAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        ezVisibleAction.addItemWithData(menu, optsHasMaxWidth, menucallback);
        blensAction.addItemWithData(menu, optsHasMaxWidth, menucallback);

        menu.add(new JSeparator());
        JMenu submenu;
        menu.add(submenu = createMenuG("chirality", !popup));
        submenu.setName("chirality.misc.view");
        chiralityGroup.addToMenuLayoutWithValue(submenu, 0,
                optsHasMaxWidth, menucallback);
    }

    public JMenu addSaveImageMenu(Container menucontainer, Object menucallback) {
        JMenu menu;
        menucontainer.add(menu = createMenuG("saveImage", true));
        makeSaveImageMenu(menu, menucallback);
        return menu;
    }

    public void makeSaveImageMenu(Container menucontainer, Object menucallback) {
        // The post actions are used when checkWritePermission has disabled the save actions and an
        // upload URL is set.
        final MAction[] actions = (!saveImageActions[0].isEnabled()
                && imageSaveURL != null)
            ? postImageActions : saveImageActions;

        for (int i=0; i<actions.length; i++) {
            actions[i].addItemWithData(menucontainer, 0, menucallback);
        }
    }

    public JMenu createTransformMenu(boolean popup) {
        return createMenu(classBundle, "transformMenuLabel", !popup);
    }

    public void addTransformViewMenuItems(JMenu transformMenu, boolean popup, Object menucallback) {
        int optsHasMaxWidth = popup ? 44 : 0;

        // The menu is followed by a toggle sync, so the current drag mode is shown checked.
        navmodeGroup.addToMenuLayoutWithValue(transformMenu, 0,
                optsHasMaxWidth, menucallback);

        syncToggleStates();
    }

    /**
     * throws away the menu items from the container and detaches
     * the action components among them
     */
    public static void removeFromActionsRecursively(Container cont) {
        // Walks backwards so removals do not shift items not yet visited. For a JMenu the popup
        // items are used instead of its own children. Nested menus are emptied before they are
        // removed.
        if (cont == null) return;
        int count = cont.getComponentCount();
        if (cont instanceof JMenu) count = ((JMenu)cont).getItemCount();

        for (int i=count; i-- > 0; ) {
            Component comp = (cont instanceof JMenu)
                    ? ((JMenu)cont).getItem(i) : cont.getComponent(i);
            if (comp instanceof JMenu)
                removeFromActionsRecursively((Container)comp);
            if (comp instanceof MActionComponent)
                ((MActionComponent)comp).detach();

            cont.remove(i);
        }
    }

    /**
     * removes the menu item listeners of the display option and clean option groups
     */
    public void cleanupActionGroups() {
        // Frees the menu item listeners of the six display groups and both clean groups, so menus
        // being thrown away no longer drive them.
        for (int i=0; i<dispoptGroups.length; i++)
            dispoptGroups[i].removeMenuItemListeners();
        clean2dGroup.removeMenuItemListeners();
        clean3dGroup.removeMenuItemListeners();
    }

    /**
     * The dimension used for cleaning: 2 or 3.
     */
    public int getCleanDim() {
        return this.cleanDim;
    }

    public void setCleanDim(int cleanDim) {
        this.cleanDim = cleanDim;
    }

    /**
     * @param dim The dimension specifies which cleaning option is requested: 2 or 3
     * @return the clean3dOpts option for 3, the clean2dOpts option otherwise
     */
    public String getCleanOpts(int dim) {
        // Any dimension other than 3 returns the 2D options.
        return dim == 3 ? userSettings.getClean3dOpts() : userSettings.getClean2dOpts();
    }

    public String getClean2dOpts() {
        return userSettings.getClean2dOpts();
    }

    public void setClean2dOpts(String options) {
        // index stays -1 when the string is not one of the predefined values; the string is stored
        // in the settings anyway and no radio item is selected.
        int index = -1;
        for (int i=0; i<clean2dOptValues.length && index<0; i++)
            if (clean2dOptValues[i].equals(options)) index = i;

        synchronized (getMolPanelLock()) {
            userSettings.setClean2dOpts(options);
            clean2dGroup.setSelectedIndex(index);
        }
    }

    public String getClean3dOpts() {
        return userSettings.getClean3dOpts();
    }

    public void setClean3dOpts(String options) {
        int index = -1;
        for (int i=0; i<clean3dOptValues.length && index<0; i++)
            if (clean3dOptValues[i].equals(options)) index = i;

        synchronized (getMolPanelLock()) {
            userSettings.setClean3dOpts(options);
            clean3dGroup.setSelectedIndex(index);
        }
    }

    public void closeEditSource(Window editSourceFrame) {
        // Clearing the module makes the next showEditMolfile build a fresh one.
        unregWindow(editSourceFrame);
        editMolfileModule = null;
    }

    public void closePreferences(CallbackIface preferencesDialog) {}

    /**
     * Opens an Edit Molfile frame.
     */
    protected void showEditMolfile(MDocument mdoc, int dim) {
        // The module is built once and reused. On first use a "DEFAULT" format is replaced by the
        // document's input format, or "mrv" if it has none, so mdoc must be non-null then.
        CallbackIface emf = editMolfileModule;
        try {
            if (emf == null) {
                emf = (CallbackIface) MarvinModule.load("common.swing.EditMolfileFrame", this);
                if (format.equals("DEFAULT")) {
                    String mdocFormat = mdoc.getInputFormat();
                    setFormat((mdocFormat != null) ? mdocFormat : "mrv");
                }
                emf.callback("setMolPanel", this);
                editMolfileModule = emf;
            }
        } catch (SecurityException e) {
            firewallError(e, null);
            return;
        }
        emf.callback("setIndex", new Integer(dim));

        emf.callback("show", mdoc);
    }

    protected void cleanAsync(String command, int i) {
        // The sixth character is the dimension digit: "clean2d" gives 2. Any command of six or
        // more characters sets cleanDim, but only "clean2d" and "clean3d" queue work.
        setCleanDim(command.charAt(5) - '0');

        if (command.equals("clean2d") || command.equals("clean3d")) {
            taskQueue.addElement(new Object[] { "clean", new Integer(i) });
            new Thread(this).start();
        }
    }

    protected void clean2dWedgeBondsAsync(int i, Molecule mol) {
        // An empty or null molecule is reported at once instead of being queued.
        if (mol == null || mol.isEmpty()) {
            error("No molecule to clean",
                    new Exception("No molecule to clean"));
        } else {
            taskQueue.addElement(new Object[] { "clean2dWedgeBonds",
                    new Integer(i), mol });
            new Thread(this).start();
        }
    }

    public abstract void updateMol(int dim, Molecule mol);

    public abstract void updateConformerGrinvCC(Molecule mol);

    private Molecule[] calcConformers(Molecule mol) {
        // A SecurityException or any other failure is reported, and null is returned.
        try {
            CallbackIface engine;
            engine = (CallbackIface) MarvinModule.load("Clean3D", this);
            return (Molecule[])engine.callback("calcConformers", mol);

        } catch (SecurityException err) {
            firewallError(err, null);
        } catch (Throwable err) {
            error("Error.", err);
        }
        return null;
    }

    protected void queueClean3dSelConf(int i, Molecule mol) {
        // Queues a conformer search for the cell's molecule; it runs in clean3dConformers on a new
        // thread.
        if (mol == null || mol.isEmpty()) {
            error("No conformer: no molecule", new Exception("No conformer: no molecule"));
        } else {
            taskQueue.addElement(new Object[] { "clean3dSelConf",
                    new Integer(i), mol });
            new Thread(this).start();
        }
    }

    private void clean3dConformers(int sourceCell, Molecule sourceMol) {
        // With no conformers, a clone is cleaned in 3D and the search tried once more. Several
        // results open a chooser; a single one goes straight to updateMol; an empty array opens a
        // chooser with no entries.
        Molecule[] conformers = calcConformers(sourceMol);
        if (conformers == null) {
            MDocument mdoc = sourceMol.getDocument();
            Molecule mol = mdoc != null
                    ? mdoc.cloneMainMolecule() : sourceMol.cloneMolecule();
            mol.clean(3, "S{conformers}", new MDialogProgressMonitor(this, "Cleaning..."));
            conformers = calcConformers(mol);
        }
        if (conformers != null) {
            if (conformers.length != 1) {
                String[] nam2 = new String[conformers.length];
                for (int i = 0; i < conformers.length; i++) {
                    nam2[i] = classBundle.getString("clean3dConf") + ":" + i;
                    Object energy = conformers[i].getPropertyObject("conformerinfoenergy");
                    // Only a Double energy is shown, rounded to two places: 12.3456 becomes
                    // rint(1234.56) / 100 = 12.35.
                    if (energy != null && (doubleClass == null
                                ? (doubleClass = loadClassByName("java.lang.Double"))
                                : doubleClass).isInstance(energy)) {
                        nam2[i] = new StringBuffer().append(nam2[i]).append(
                                " ").append(classBundle.getString("clean3dConfEnergy")).append(
                                ": ").append(Math.rint(((Double)energy).doubleValue() * 100.0) / 100.0).
                                toString();
                    }
                }
                try {
                    CallbackIface cfi = (CallbackIface) MarvinModule.load(
                            "view.swing.MolsFrame", this);
                    cfi.callback("setTitle", classBundle.getString("clean3dConfFrameTitle"));
                    cfi.callback("setSelectButton", classBundle.getString(
                            "clean3dConfFrameSelButtonLabel"));
                    cfi.callback("setMolPanel", this);
                    cfi.callback("setSourceCell", new Integer(sourceCell));
                    cfi.callback("setMols", conformers);
                    cfi.callback("setLabels", nam2);
                    cfi.callback("build", null);
                    cfi.callback("show", null);

                } catch (SecurityException se) {
                    firewallError(se, null);
                }
            } else {
                updateMol(sourceCell, conformers[0]);
            }
        }
    }

    protected void refillGrinvCc(Molecule mol) {
        try {
            CallbackIface engine;
            engine = (CallbackIface) MarvinModule.load("Clean3D", this);
            engine.callback("refillgrinvcc", mol);
        } catch (SecurityException err) {
            firewallError(err, null);
        } catch (Throwable err) {
            error("Error.", err);
        }
    }

    /**
     * Queues a plugin command ("plugin_" prefixed) for a background thread:
     * showing the plugin options or running the plugin on the molecule of a cell.
     */
    protected void handlePluginAction(String cmd, int cellA) {
        // An id starting with '*' opens that plugin's options. Any other id runs the plugin on the
        // molecule from callback("getMol"), for which this class has no branch and returns null,
        // so running a plugin needs a subclass that answers it.
        if (cmd.startsWith("plugin_") && pluginManager != null) {
            Object[] data = null;
            String id = cmd.substring("plugin_".length());
            if (id.charAt(0) == '*') {
                id = id.substring(1);
                data = new Object[] { "showOptions", id };
            } else {
                Integer cellAi;
                Molecule mol = (Molecule)
                    callback("getMol", (cellAi = new Integer(cellA)));
                if (mol == null) return;
                // Disabled until run's finally re-enables it, so a second plugin cannot start from
                // the menu meanwhile.
                toolsMenu.setEnabled(false);
                data = new Object[] { "runPlugin", id, mol, cellAi };
            }
            taskQueue.addElement(data);
            new Thread(this).start();
        }
    }

    public void showStatus(String s) {
        if (applet != null) applet.showStatus(s);
    }

    protected void showHelp(int arg) {
        // 0 is help, 1 quick help, 2 about, 3 the JVM dialog. Without an applet the URL opens in
        // the help window, otherwise in a new browser window; other values give a null URL.
        beginHourglass();
        try {
            URL url = null;
            if (arg==0) url = getHelpURL();
            else
            if (arg==1) url = getQuickHelpURL();
            else
            if (arg==2) url = getAboutURL();


            if (arg==3) {
                CallbackIface aboutJVMDialog = (CallbackIface) MarvinModule.load(
                        "common.swing.AboutJVM", this);
                aboutJVMDialog.callback("show", this);

            } else
            if (applet == null) {
                CallbackIface mhelpWindow = (CallbackIface) MarvinModule.load(
                        "common.swing.Help", this);
                mhelpWindow.callback("setMolPanel", this);
                mhelpWindow.callback("showURL", url);
            } else {
                applet.getAppletContext().showDocument(url, "_blank");
            }
        } catch (SecurityException e) {
            firewallError(e, null);
        } finally {
            endHourglass();
        }

    }

    /**
     * convenience method for menu creation
     * @param menuinfo table containing entries separated by / characters
     * groups = forgetBonds / b / ...
     * @param cont menu or popup where the entries are to be inserted
     */
    public static JMenuItem[] addmis(String menuinfo, Container cont, ActionListener l) {
        // Builds plain menu items.
        return addmis(menuinfo, cont, l, false);
    }

    public static JCheckBoxMenuItem[] addcbmis(String menuinfo, Container cont, ActionListener l) {
        // The cast works only because isCheck true makes addmis build a JCheckBoxMenuItem array.
        return (JCheckBoxMenuItem[]) addmis(menuinfo, cont, l, true);
    }

    /**
     * convenience method for menulike popup menu construction
     * @param menusTable table containing entries separated by / characters
     * groups = forgetBonds / b / ...
     * @param popupcont popup or menu where the entries are to be inserted
     */
    public static JMenuItem[] addmis(String menusTable, Container popupcont,
            ActionListener l, boolean isCheck) {
        // Entries are triples label/command/mnemonic, and "-" alone adds a separator. Example:
        // "Open/open/O/-/Save/save/ " adds Open with mnemonic O, a separator, and Save with none.
        // A missing field takes the next label.
        Vector v = new Vector();

        StringTokenizer st = new StringTokenizer(menusTable, "/");
        JMenuItem mi;
        String str, cmd, accel;
        SecurityManager security = System.getSecurityManager();

        while (st.hasMoreTokens()) {
            str = st.nextToken();
            if (str.equals("-")) {
                if (popupcont instanceof JPopupMenu) {
                    ((JPopupMenu)popupcont).addSeparator();
                } else {
                    ((JMenu)popupcont).addSeparator();
                }
                continue;
            }
            mi = isCheck ? new JCheckBoxMenuItem(str) : new JMenuItem(str);
            if (popupcont instanceof JPopupMenu) {
                ((JPopupMenu)popupcont).add(mi);
            } else {
                ((JMenu)popupcont).add(mi);
            }
            mi.setName(cmd = st.nextToken());
            mi.setActionCommand(cmd);
            if (!(accel = st.nextToken()).equals("") && !accel.equals(" ")) {
                mi.setMnemonic(accel.charAt(0));
            }
            mi.addActionListener(l);
            // Under a security manager, open and save items are disabled when a read or write
            // check fails.
            if (security != null) {
                try {
                    if (cmd.equals("open")) { // disable illegal options for applets
                        security.checkRead("test.mol");
                    } else if (cmd.equals("save") || cmd.equals("saveAs")
                            || cmd.startsWith("saveimg")) {
                        security.checkWrite("test.mol");
                    }
                } catch (SecurityException e) {
                    mi.setEnabled(false);
                }
            }
            v.addElement(mi);
        }
        if (isCheck) {
            JCheckBoxMenuItem[] array = new JCheckBoxMenuItem[v.size()];
            v.copyInto(array);
            return array;
        } else {
            JMenuItem[] array = new JMenuItem[v.size()];
            v.copyInto(array);
            return array;
        }
    }

    public final void beginHourglass() {
        // The cursor is refreshed only when the depth goes from 0 to 1, so nested calls cost
        // nothing.
        synchronized (getMolPanelLock()) {
            if (++hourglassDepth <= 1) updateHourglassCursor();
        }
    }

    public final void endHourglass() {
        // Refreshes when the depth reaches 0, or drops below it after an unmatched end.
        synchronized (getMolPanelLock()) {
            if (--hourglassDepth <= 0) updateHourglassCursor();
        }
    }

    private void openUrl(String file) {
        // Allows at most one browser window every 5 seconds; it needs an applet, and firewallError
        // calls it only when one exists.
        long time = System.currentTimeMillis();
        if (time - lastBrowserOpenTime > 5000 || lastBrowserOpenTime == 0) {
            // at most one browser window in 5 seconds
            lastBrowserOpenTime = time;
            try {
                URL url = new URL (applet.getCodeBase(), file);
                applet.getAppletContext().showDocument(url, "_blank");
            } catch (MalformedURLException b) {
                b.printStackTrace();
            }
        }
    }

    public void firewallError(SecurityException e, String protocol) {
        // Always printed. With an applet, a help page about file access opens when the protocol,
        // or else the code base, is "file", and about network access otherwise.
        e.printStackTrace();
        if (applet != null) {
            URL codeBase = applet.getCodeBase();
            String help;
            if ( (protocol == null && codeBase.getProtocol().equals("file"))
             || (protocol != null && protocol.equals("file")) ) {
                help = "beldetia/marvin/filesecurity.html";
            } else {
                help = "beldetia/marvin/firewall.html";
            }
            openUrl(help);
        }
    }

    public void error(String msg, Throwable e) {
        error(msg, e, false);
    }

    public void error(String msg, Throwable error, boolean isModal) {
        Object e;
        try {
            // Shows the error in the exception frame module; an incompatible class while loading
            // it goes back through callback("error").
            e = MarvinModule.load("common.swing.ExceptionFrame", this);
            ((CallbackIface)e).callback("setMessage", msg);
            ((CallbackIface)e).callback("setException", error);
            ((CallbackIface)e).callback("setModal", new Boolean(isModal));
            ((CallbackIface)e).callback("show", this);
        } catch (SecurityException securityerror) {
            firewallError(securityerror, null);
        } catch (IncompatibleClassChangeError err) {
            callback("error", err);
        }
    }

    public static void testNewThreadBug() {
        // The thread is only constructed, never started, to see whether a SecurityException is
        // raised.
        try {
            Thread t = new Thread();
        } catch (SecurityException exc) {
            JOptionPane.showMessageDialog(null, newThreadBugDescription+"\n\n\n"+
                exc.getClass().getName()+":\n"+exc.getMessage(),
                "JVM bug", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Method to determine the colors of atoms.
     */
    public String getColorScheme() {
        return painterCommon.getColorScheme();
    }

    /**
     * Color changes are fired through fireDispoptChanges; the scheme is not stored in the settings
     * here.
     */
    public void setColorScheme(String mode) {
        synchronized (getMolPanelLock()) {
            int olddispopts = painterCommon.getOptions();
            painterCommon.setColorScheme(mode);
            syncToggleStates();
            if (fireDispoptChanges(olddispopts)) {
                repaintMolecules();
            }
        }
    }

    /** Method defining whether set coloring is enabled. */
    public boolean isSetColoringEnabled() {

        return painterCommon.isAtomSetColoring();
    }

    public void setSetColoringEnabled(boolean flag) {

        // Unlike setColorScheme, this runs without the panel lock.
        int olddispopts = painterCommon.getOptions();
        painterCommon.setAtomSetColoring(flag);
        syncToggleStates();
        if (fireDispoptChanges(olddispopts)) {
            repaintMolecules();
        }
    }

    public void setSketchColorScheme(String c) {
        synchronized (getMolPanelLock()) {
            setPropertyValue("sketchColorScheme", c);
            userSettings.setSketchColorScheme(c);
        }
    }

    public void setViewColorScheme(String c) {
        synchronized (getMolPanelLock()) {
            setPropertyValue("viewColorScheme", c);
            userSettings.setViewColorScheme(c);
        }
    }

    protected abstract String getColorSchemePropertyName();

    public abstract String getDefaultColorScheme();

    public abstract void setDefaultColorScheme(String c);

    public String getRendering() {
        return painterCommon.getRenderingMode();
    }

    public void setRendering(String mode) {
        // Validated before any state changes, so a bad name leaves the panel untouched.
        MolPainterCommon.renderingModeBits(mode); // just check the argument validity

        int olddispopts = painterCommon.getOptions();

        synchronized (getMolPanelLock()) {
            painterCommon.setRenderingMode(mode);
            syncToggleStates();
            if (fireDispoptChanges(olddispopts)) {
                repaintMolecules();
            }
        }
    }

    public void setSketchRendering(String c) {
        MolPainterCommon.renderingModeBits(c); // this will throw the exception
        setPropertyValue("sketchRendering", c);
        userSettings.setSketchRendering(c);
    }

    public void setViewRendering2d(String c) {
        MolPainterCommon.renderingModeBits(c); // this will throw the exception
        setPropertyValue("viewRendering2d", c);
        userSettings.setViewRendering2d(c);
    }

    public void setViewRendering3d(String c) {
        MolPainterCommon.renderingModeBits(c); // this will throw the exception
        setPropertyValue("viewRendering3d", c);
        userSettings.setViewRendering3d(c);
    }

    public abstract String getDefaultRendering();

    public abstract void setDefaultRendering(String c);

    public abstract String getDefaultRenderingPropertyName();

    public int getDispQuality() {
        return painterCommon.getDisplayQuality();
    }

    public void setDispQuality(int val) {
        synchronized (getMolPanelLock()) {
            int olddispopts = painterCommon.getOptions();
            painterCommon.setDisplayQuality(val);
            setPropertyValue("dispQuality", String.valueOf(val));
            syncToggleStates();
            if (fireDispoptChanges(olddispopts)) {
                repaintMolecules();
            }
        }
    }

    public void setDownWedge(String c) {
        synchronized (getMolPanelLock()) {
            int olddispopts = painterCommon.getOptions();
            painterCommon.setDownWedge(c);
            int dispopts = painterCommon.getOptions();
            syncToggleStates();
            setPropertyValue("downWedge", c);
            userSettings.setDownWedge(c);
            // Repaints only when bit 20 changes; no property change event is fired for the down
            // wedge here.
            if ((olddispopts & 0x100000) != (dispopts & 0x100000)) {
                repaintMolecules();
            }
        }
    }

    public void setBondDraggedAlong(boolean c) {
        synchronized (getMolPanelLock()) {
            setPropertyValue("bondDraggedAlong", String.valueOf(c));
            userSettings.setBondDraggedAlong(c);
        }
    }

    public void setValenceErrorVisible(boolean c) {
        synchronized (getMolPanelLock()) {
            setPropertyValue("valenceErrorVisible", String.valueOf(c));
            userSettings.setValenceErrorVisible(c);
        }
    }

    public void setReactionErrorVisible(boolean c) {
        synchronized (getMolPanelLock()) {
            setPropertyValue("reactionErrorVisible", String.valueOf(c));
            userSettings.setReactionErrorVisible(c);
        }
    }

    public boolean isAtomNumbersVisible() {
        return painterCommon.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean c) {
        int olddispopts = painterCommon.getOptions();
        painterCommon.setAtomNumbersVisible(c);
        setPropertyValue("atomNumbersVisible", String.valueOf(c));
        syncToggleStates();
        if (fireDispoptChanges(olddispopts)) {
            repaintMolecules();
        }
    }

    public boolean isAtomMappingVisible() {
        return painterCommon.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean c) {
        int olddispopts = painterCommon.getOptions();
        painterCommon.setAtomMappingVisible(c);
        setPropertyValue("atomMappingVisible", String.valueOf(c));
        syncToggleStates();
        if (fireDispoptChanges(olddispopts)) {
            repaintMolecules();
        }
    }

    public boolean areLonePairsVisible() {
        return painterCommon.isLonePairsVisible();
    }

    public void setLonePairsVisible(boolean c) {
        int olddispopts = painterCommon.getOptions();
        painterCommon.setLonePairsVisible(c);
        setPropertyValue("lonePairsVisible", String.valueOf(c));
        syncToggleStates();
        if (fireDispoptChanges(olddispopts)) {
            repaintMolecules();
        }
    }

    public boolean isGrinvVisible() {
        return painterCommon.isGrinvVisible();
    }

    public void setGrinvVisible(boolean c) {
        int olddispopts = painterCommon.getOptions();
        painterCommon.setGrinvVisible(c);
        setPropertyValue("grinv", String.valueOf(c));
        syncToggleStates();
        if (fireDispoptChanges(olddispopts)) {
            repaintMolecules();
        }
    }

    public boolean arePopupMenusEnabled() {
        return this.popupMenusEnabled;
    }

    /**
     * Uses the boolean overload of firePropertyChange; changeListeners must exist.
     */
    public void setPopupMenusEnabled(boolean c) {
        boolean oldValue = arePopupMenusEnabled();
        this.popupMenusEnabled = c;
        setPropertyValue("popupMenusEnabled", String.valueOf(c));
        this.changeListeners.firePropertyChange("popupMenusEnabled", oldValue, c);
    }

    public void setDragToSpin(boolean dragToSpin) {
        synchronized (getMolPanelLock()) {
            dragToSpinAction.setSelected(dragToSpin);
        }
    }

    public boolean getDragToSpin() { return dragToSpinAction.getSelected(); }

    public int getAutoAromatize() { return autoAromatize; }
    public void setAutoAromatize(int autoAromatize) { this.autoAromatize = autoAromatize;
        }

    public int getAutoHydrogenize() { return autoHydrogenize; }
    public void setAutoHydrogenize(int autoHydrogenize) {
        this.autoHydrogenize = autoHydrogenize; }

    public boolean getAutoClean() { return autoClean; }
    public void setAutoClean(boolean autoClean) { this.autoClean = autoClean;
        }

    public int getDebug() { return debugLevel; }
    /**
     * init ensures changeListeners before it calls this for the debug parameter.
     */
    public void setDebug(int debugLevel) {
        Integer oldValue = new Integer(this.debugLevel);
            this.debugLevel = debugLevel;
            setPropertyValue("debug", String.valueOf(debugLevel));
        changeListeners.firePropertyChange("debug", oldValue,
                new Integer(debugLevel));
    }

    public abstract Object[] getLoadSaveArgs(File f, String s, String s1,
            Molecule m);

    public final void saveLoad(File f, String ss, String s, Molecule m) {
        // The module is built once, starting at the current file or else the directory.
        // getLoadSaveArgs then supplies the command for each call.
        if (loadSaveModule == null) {
            loadSaveModule = (CallbackIface) MarvinModule.load("common.swing.LoadSave",this);
            if (loadSaveModule != null) {
                loadSaveModule.callback("setMolPanel", this);
                File dir = this.file != null ? this.file : this.directory;
                if (dir != null) {
                    loadSaveModule.callback("setFile", dir);
                }
            }
        }

        Object[] args = getLoadSaveArgs(f, ss, s, m);
        loadSaveModule.callback("setCommand", args);
    }

    public final void showMultiMoleculeSaveDialog(Molecule[] mols) {
        // Built once, starting at the current directory; each call hands the molecules to the
        // dialog.
        if (multiMoleculeSaveModule == null) {
            multiMoleculeSaveModule = (CallbackIface) MarvinModule.load(
                    "common.swing.MultiMoleculeSave",this);
            if (multiMoleculeSaveModule != null) {
                multiMoleculeSaveModule.callback("setMolPanel", this);

                                File dir = this.directory;
                                if (dir != null) {
                                    multiMoleculeSaveModule.callback("setFile", dir);
                                }
            }
        }
        multiMoleculeSaveModule.callback("setMols", mols);
    }

    public Image[] createBackgroundImages(Dimension dim, int bg, int nof) {
        String JAVAVERSION = System.getProperty("java.version");
        int[] buffer = new int[dim.width*dim.height];
        int i;

        // Every pixel of the buffer holds bg. Each image comes from the CreateImage module when it
        // is available, otherwise from createImage, and the background is painted on each image
        // that is not null.
        for (i=0; i<buffer.length; i++) buffer[i] = bg;
        for (i=dim.width; i<buffer.length; i+=dim.width)
            System.arraycopy(buffer, 0, buffer, i, dim.width);

        MemoryImageSource memoryImageSource =
            new MemoryImageSource(dim.width, dim.height, buffer, 0, dim.width);
        Image[] images = new Image[nof];
        CallbackIface callbackHandler = null;
        Object[] params = new Object[] { dim, new Integer(bg) };
        if (!JAVAVERSION.startsWith("1.1")) { // for 1.2 and above
            callbackHandler = (CallbackIface) MarvinModule.load("CreateImage", null);
        }
        for (i=0; i<images.length; i++) {
            if (callbackHandler != null)
                images[i] = (Image)callbackHandler.callback(null, params);
            else
                images[i] = createImage(dim.width, dim.height);
            if (images[i] != null) {
                Image bgImage = createImage(memoryImageSource);
                Graphics bgg = images[i].getGraphics();
                bgg.drawImage(bgImage, 0,0, null);
                bgg.dispose();
                bgImage.flush();
            }
        }
        return images;
    }

    public final Object[] createInitialImages(Dimension imageSize,
            String currentGraphicsFormat, Object[]args, double mag, int renderMode) {
        // can return null

        MarvinModule exportBean;

        // The option dialog is cached per format. A missing SVG module schedules an error and
        // returns null. The returned images come from modfunc, and args, which must have at least
        // 4 slots, receives magnification, export module, background and size.
        if (currentGraphicsFormat.equals("png")) {
            if ((exportBean = pngExportModule) == null) {
                exportBean = (MarvinModule) MarvinModule.load("common.swing.PngExportOptsDialog",this);
                pngExportModule = exportBean;
            }
        } else
        if (currentGraphicsFormat.equals("jpeg")) {
            if ((exportBean = jpegExportModule) == null) {
                exportBean = (MarvinModule) MarvinModule.load("common.swing.JpegExportOptsDialog",this);
                jpegExportModule = exportBean;
            }
        } else
        if (currentGraphicsFormat.equals("svg")) {
            if ((exportBean = svgExportModule) == null) {
                try {
                    exportBean = (MarvinModule) MarvinModule.load("common.swing.SvgExportOptsDialog",this);
                } catch (NoClassDefFoundError e) {}
                if (exportBean == null) {
                    scheduleCommand("missingBatikError");
                    return null;
                }
                svgExportModule = exportBean;
            }
        } else if ((exportBean = imageExportModule) == null) {
            exportBean = (MarvinModule) MarvinModule.load("common.swing.ImageExportOptsDialog",this);
            imageExportModule = exportBean;
        }

        Object[] images = (Object[]) exportBean.modfunc(new Object[] {
            imageSize, new Double(mag), getMolbg(), this, currentGraphicsFormat, new Integer(renderMode) });

        args[0] = exportBean.modfunc("getMag");
        args[1] = exportBean.modfunc("createExportModule");
        args[2] = exportBean.modfunc("getBackground");
        args[3] = exportBean.modfunc("getImageSize");
        return images;
    }

    public final void showSaveImageDialog(Molecule mol, Object[] prinfo, String graphicsFormat, String requestedGraphicsFormat,
            Object exportModule, double mag, Color bgColor, Dimension imageSize) {
        // Export2dImage receives the prepared images when prinfo is given; otherwise
        // ExportPovImage receives the molecule.
        Hashtable name2moldata = new Hashtable();
        name2moldata.put("molPanel", this);
        name2moldata.put("format", graphicsFormat);
        name2moldata.put("task", requestedGraphicsFormat);
        if (exportModule!=null) {
            name2moldata.put("exportModule", exportModule);
        }
        MarvinModule macroMoleculeDrawingOps;
        if (prinfo != null) {
            macroMoleculeDrawingOps = (MarvinModule)
                    MarvinModule.load("common.swing.Export2dImage", this);
	        name2moldata.put("images", prinfo);
        } else {
            macroMoleculeDrawingOps = (MarvinModule)
                    MarvinModule.load("common.swing.ExportPovImage", this);
            name2moldata.put("molecule", mol);
        }
        if (macroMoleculeDrawingOps != null) {
            macroMoleculeDrawingOps.modfunc(name2moldata);
        }
    }

    public static String makeColorString(Color c) {
        return UserSettings.colorToHex(c);
    }

    /**
     * True when neither button 2 nor button 3 is in the modifiers, including when no button is
     * pressed.
     */
    public static boolean isButton1(InputEvent evt) {
        return (evt.getModifiers() &
                (InputEvent.BUTTON2_MASK|InputEvent.BUTTON3_MASK)) == 0;
    }

    public static int getNavMode(Object nav) {
        // Returns the unshifted index and falls back to 0 for an unknown name, unlike
        // navmodeIndexOf, which returns -1.
        for (int i=0; i<DispOptConstants.mouseDragModeNames.length; i++) {
            if (DispOptConstants.mouseDragModeNames[i].equals(nav))
                return i;
        }
        return 0;
    }

    public void molLoaded(Molecule[] mols, long allPurposeId) {
        // A null array is ignored. For each molecule in turn: mark it GUI contracted, apply the
        // import conversions, clean it if it has dimension 0 or autoClean is on, and color it. An
        // exception stops the remaining molecules.
        if (mols != null) {
            try {
                beginHourglass();
                int autoaromatize = getAutoAromatize();
                int autohydrogenize = getAutoHydrogenize();
                for (int k=0; k<mols.length; k++) {
                    Molecule mol = mols[k];
                    if (mol != null) {
                        mol.setGUIContracted(true);
                        if (autoaromatize != 0) mol.aromatize(autoaromatize > 0);
                        if (autohydrogenize != 0) mol.hydrogenize(autohydrogenize > 0);
                        if ((mol.getDim() == 0) || getAutoClean()) {
                            mol.clean(cleanDim, getCleanOpts(cleanDim));
                        }
                        painterCommon.applyColorsTo(mol);
                    }
                }
            } catch (SecurityException e) {
                firewallError(e, null);
            } catch (Throwable error) {
                error("Error in module Clean" + cleanDim + "D", error);
            } finally {
                endHourglass();
            }
        }
    }

    /**
     * Parameters are applied in order, so later ones can override earlier ones; parsing errors
     * propagate to init's handler.
     */
    protected void applyParameters() throws Throwable {
        String parameter;

        if (applet != null && isMyTemplatesEnabled()) {
            setLoadingEnabled(true);
        }

        if ((parameter = getParameter("devel")) != null) {
            experimentalEnabled = parseBoolean(parameter);
        }

        if ((parameter = getParameter("background|bgcolor")) != null &&
                parameter.length()!= 0) {
            // Only values starting with '#' are used, decoded as hex colors.
            if (parameter.charAt(0) == '#') {
                setBackground(Color.decode(parameter));
            }
        }
        if ((parameter = getParameter("cleanDim")) != null) {
            setCleanDim(Integer.parseInt(parameter));
        }
        if ((parameter = getParameter("cleanOpts")) != null) {
            // The general cleanOpts applies to the current cleanDim, so it must follow cleanDim.
            // For 3D, the short forms O0 and OD map to S{fast} and S{fine}.
            if (cleanDim==3) {
                if (parameter.equals("O0")) {
                    parameter = "S{fast}";
                } else if (parameter.equals("OD")) {
                    parameter = "S{fine}";
                }
                setClean3dOpts(parameter);

            } else {
                setClean2dOpts(parameter);
            }
        }
        // The dimension-specific parameters come after cleanOpts and so override it.
        if ((parameter = getParameter("clean2dOpts")) != null) {
            setClean2dOpts(parameter);
        }
        if ((parameter = getParameter("clean3dOpts")) != null) {
            if (parameter.equals("O0")) {
                parameter = "S{fast}";
            } else if (parameter.equals("OD")) {
                parameter = "S{fine}";
            }
            setClean3dOpts(parameter);
        }

        // Falls back to the applet's background when the panel has none.
        Color bg = getBackground();
        if (bg == null && applet!=null) bg = applet.getBackground();
        if ((parameter = getParameter("sketchMolbg")) != null &&
                parameter.length()!= 0 && parameter.charAt(0) == '#') {
            setSketchMolbg(Color.decode(parameter));
        } else {
            setSketchMolbg(bg);
        }
        if ((parameter = getParameter("viewMolbg2d")) != null
                && parameter.length()!= 0 && parameter.charAt(0) == '#') {
            setViewMolbg2d(Color.decode(parameter));
        } else
        if (cleanDim != 3) setViewMolbg2d(bg);

        if ((parameter = getParameter("viewMolbg3d")) != null
                && parameter.length()!= 0 && parameter.charAt(0) == '#') {
            setViewMolbg3d(Color.decode(parameter));
        } else {
            setViewMolbg3d(Color.black);
        }

        // molbg overrides all three stored backgrounds and the current one; without it the
        // subclass default is used.
        if ((parameter = getParameter("molbg")) != null && parameter.length()!= 0
                && parameter.charAt(0) == '#') {
            bg = Color.decode(parameter);

            setSketchMolbg(bg);
            setViewMolbg2d(bg);
            setViewMolbg3d(bg);

            setMolbg(bg);
        } else {
            setMolbg(getDefaultMolbg());
        }

        if ((parameter = getParameter("atomFont")) != null) {
            setAtomFont(new Font(parameter, Font.PLAIN, 12));
        }
        if ((parameter = getParameter("atomsize")) != null) {
            setAtomsize(Double.valueOf(parameter).doubleValue());
        }
        if ((parameter = getParameter("bondWidth")) != null) {
            setBondWidth(Double.valueOf(parameter).doubleValue());
        }
        if ((parameter = getParameter("wireThickness")) != null) {
            setWireThickness(Double.valueOf(parameter).doubleValue());
        }
        if ((parameter = getParameter("stickThickness")) != null) {
            setStickThickness(Double.valueOf(parameter).doubleValue());
        }
        if ((parameter = getParameter("ballRadius")) != null) {
            setBallRadius(Double.valueOf(parameter).doubleValue());
        }

        if ((parameter = getParameter("sketchArrowHeadLength")) != null) {
            userSettings.setSketchArrowHeadLength(Double.valueOf(parameter).doubleValue());
        }
        if ((parameter = getParameter("sketchArrowHeadWidth")) != null) {
            userSettings.setSketchArrowHeadWidth(Double.valueOf(parameter).doubleValue());
        }
        if ((parameter = getParameter("sketchArrowTailLength")) != null) {
            userSettings.setSketchArrowTailLength(Double.valueOf(parameter).doubleValue());
        }
        if ((parameter = getParameter("sketchArrowTailWidth")) != null) {
            userSettings.setSketchArrowTailWidth(Double.valueOf(parameter).doubleValue());
        }
        if ((parameter = getParameter("molFormat")) != null) {
            format = parameter;
        }

        if ((parameter = getParameter("showSets")) != null) {
            setTokenText(",".concat(parameter));
            // Starts with all 64 sets hidden and shows only those listed. Example: "0,2" leaves
            // ~(1 | 4) set, so only sets 0 and 2 are visible. Tokens are not trimmed, so " 2"
            // throws NumberFormatException.
            long hiddenlayers = -1L;
            for (String str; (str = nextToken())!=null; ) {
                hiddenlayers &= ~(1L << Integer.parseInt(str));
            }
            painterCommon.hiddenLayers = hiddenlayers;
        }

        if ((parameter = getParameter("preload")) != null) {
            setTokenText(",".concat(parameter));
            String str;

            // A module that cannot be loaded is reported but does not stop the remaining ones.
            while ((str = nextToken()) != null) {

                    try {
                        if (MarvinModule.load(str, this)==null) {
                            System.err.println("Cannot preload module: ".concat(str));
                        }
                    } catch (SecurityException e) {
                        firewallError(e, null);
                    }
            }
        }

        if ((parameter = getParameter("cacheMols")) != null) {
            cacheMols = parseBoolean(parameter);
        }

        if ((parameter = getParameter("imageSaveURL")) != null) {
            imageSaveURL = (applet!=null)
                    ? new URL(applet.getDocumentBase(), parameter)
                    : new URL(parameter);
        }

        if ((parameter = getParameter("imageShowURL")) != null) {
            imageShowURL = (applet!=null)
                    ? new URL(applet.getDocumentBase(), parameter)
                    : new URL(parameter);
        }

        if ((parameter = getParameter("sketchColorScheme")) != null) {
            setSketchColorScheme(parameter);
        }

        if ((parameter = getParameter("viewColorScheme")) != null) {
            setViewColorScheme(parameter);
        }

        if ((parameter = getParameter("colorScheme")) != null) {
            setColorScheme(parameter);
        } else {
            setColorScheme(getDefaultColorScheme());
        }

        if ((parameter = getParameter("setColoringEnabled")) != null) {
            setSetColoringEnabled(parseBoolean(parameter));
        }

        if ((parameter = getParameter("sketchRendering")) != null) {
            setSketchRendering(parameter);
        }
        if ((parameter = getParameter("viewRendering2d")) != null) {
            setViewRendering2d(parameter);
        }
        if ((parameter = getParameter("viewRendering3d")) != null) {
            setViewRendering3d(parameter);
        }

        // rendering sets all three stored renderings as well as the current one.
        if ((parameter = getParameter("rendering")) != null) {
            setSketchRendering(parameter);
            setViewRendering2d(parameter);
            setViewRendering3d(parameter);

            setRendering(parameter);
        } else {
            setRendering(getDefaultRendering());
        }

        if ((parameter = getParameter("dispQuality")) != null) {
            setDispQuality(Integer.parseInt(parameter));
        }

        if ((parameter = getParameter("bondDraggedAlong")) != null) {
            setBondDraggedAlong(parseBoolean(parameter));
        }

        /*
         * simpView=0 -> bondDraggedAlong=true
         * simpView=1 -> bondDraggedAlong=false
         * if there is a simpView parameter, it overrides
         * the bondDraggedAlong parameter
         */
        if ((parameter = getParameter("simpView")) != null) {
            setBondDraggedAlong(Integer.parseInt(parameter)==0);
        }

        if ((parameter = getParameter("downWedge")) != null) {
            setDownWedge(parameter);
        }
        if ((parameter = getParameter("valenceErrorVisible")) != null) {
            setValenceErrorVisible(parseBoolean(parameter));
        }
        if ((parameter = getParameter("reactionErrorVisible")) != null) {
            setReactionErrorVisible(parseBoolean(parameter));
        }

        if ((parameter = getParameter("atomNumbersVisible")) != null) {
            setAtomNumbersVisible(parseBoolean(parameter));
        }

        // When the parameter is absent, atom mapping is shown.
        if ((parameter = getParameter("atomMappingVisible")) != null) {
            setAtomMappingVisible(parseBoolean(parameter));
        } else {
            setAtomMappingVisible(true);
        }

        if ((parameter = getParameter("lonePairsVisible")) != null) {
            setLonePairsVisible(parseBoolean(parameter));
        }

        if ((parameter = getParameter("grinv")) != null) {
            setGrinvVisible(new Boolean(parameter).booleanValue());
        }
        if ((parameter = getParameter("skin")) != null) {
            if (Environment.isUrlFallbackEnabled()) {
                setSkin(parameter);
            }
        }

        if ((parameter = getParameter("autoscale")) != null) {
            setAutoScale(parseBoolean(parameter));
        }

        if ((parameter = getParameter("sketchAnyBond")) != null) {
            setSketchAnyBond(parameter);
        }
        if ((parameter = getParameter("viewAnyBond")) != null) {
            setViewAnyBond(parameter);
        }
        if ((parameter = getParameter("anyBond")) != null) {
            setAnyBond(parameter);
        } else {
            setAnyBond(getDefaultAnyBond());
        }

        if ((parameter = getParameter("importConv")) != null) {
            int sign;
            // Characters within a token apply left to right, and a sign affects the letters after
            // it. Example: "+a-H c" sets aromatize 1, hydrogenize -1 and clean on.
            for (StringTokenizer st1 = new StringTokenizer(parameter, ", \t"); st1.hasMoreTokens(); ) {
                String s1 = st1.nextToken();
                sign = 1;
                for (int j = 0; j < s1.length(); j++) {
                    char c = s1.charAt(j);
                    if (c == '+' || c == '-') {
                        sign = c == '+' ? 1 : -1;
                    } else if (c == 'a') {
                        setAutoAromatize(sign);
                    } else if (c == 'H') {
                        setAutoHydrogenize(sign);
                    } else if (c == 'c') {
                        setAutoClean(true);
                    }
                }
            }
        }
        if ((parameter = getParameter("sketchImplicitH")) != null) {
            setSketchImplicitH(parameter);
        }
        if ((parameter = getParameter("viewImplicitH")) != null) {
            setViewImplicitH(parameter);
        }
        if ((parameter = getParameter("implicitH")) != null) {
            setImplicitH(parameter);
        } else {
            setImplicitH(getDefaultImplicitH());
        }

        if ((parameter = getParameter("viewExplicitH")) != null) {
            setViewExplicitH(parseBoolean(parameter));
        }
        if ((parameter = getParameter("explicitH")) != null) {
            setExplicitH(parseBoolean(parameter));
        } else {
            setExplicitH(getDefaultExplicitH());
        }

        if ((parameter = getParameter("viewNavmode2d")) != null) {
            setViewNavmode2d(parameter);
        }
        if ((parameter = getParameter("viewNavmode3d")) != null) {
            setViewNavmode3d(parameter);
        }
        if ((parameter = getParameter("navmode")) != null) {
            setNavmode(parameter);
        }

        if ((parameter = getParameter("chiralitySupport")) != null) {
            // Names are matched against chiralitySupportNames, and the index found is the chirality
            // value; unknown names are ignored.
            for (int i = DispOptConstants.chiralitySupportNames.length-1; i>=0; i--) {
                if (DispOptConstants.chiralitySupportNames[i].equals(parameter)) {
                    setChiralitySupport(i);
                    break;
                }
            }
        }

        if ((parameter = getParameter("ezVisible")) != null) {
            setEzVisible(parseBoolean(parameter));
        }

        if ((parameter = getParameter("bondLengthVisible")) != null) {
            setBondLengthVisible(parseBoolean(parameter));
        }

        if ((parameter = getParameter("label|atomSymbolsVisible")) != null) {
            setAtomSymbolsVisible(parseBoolean(parameter));
        } else {
            setAtomSymbolsVisible(true);
        }

        int i;
        // Sets 0 to 63 are read; an atom set color accepts either of two parameter names.
        for (i = 0; i <= 63; i++) {
            parameter = getParameter("setColor" + i + "|atomSetColor" + i);
            if (parameter != null && parameter.length() != 0) {
                if (parameter.charAt(0) == '#') {
                    painterCommon.setAtomSetColor(i, Color.decode(parameter));
                }
            }
        }
        for (i = 0; i <= 63; i++) {
            parameter = getParameter("bondSetColor" + i);
            if (parameter != null && parameter.length() != 0) {
                if (parameter.charAt(0) == '#') {
                    painterCommon.setBondSetColor(i, Color.decode(parameter));
                }
            }
        }

        // Reset to its default on every INIT_STAGE run before the parameter is read.
        animFps = 10.0;

        if ((parameter = getParameter("animFPS")) != null) {
            animFps = Double.valueOf(parameter).doubleValue();
        }

        animDelay = 0.0;

        if ((parameter = getParameter("animDelay")) != null) {
            animDelay = Double.valueOf(parameter).doubleValue();
        }
    }

    /**
     * Hook for START_STAGE; nothing happens here.
     */
    protected void molStart() {}

    protected void checkWritePermission() {
        try {
            SecurityManager sm = System.getSecurityManager();
            // Without a security manager, saving is always enabled.
            if (sm !=null) sm.checkWrite("test.mol");
            setSaveEnabled(true);
        } catch (SecurityException e) {
            setSaveEnabled(false);
        }
    }

    protected void checkReadPermission() {
        try {
            SecurityManager sm = System.getSecurityManager();
            // Without a security manager, loading is enabled.
            if (sm != null) sm.checkRead("test.mol");
            setLoadEnabled(true);
        } catch (SecurityException e) {
            setLoadEnabled(false);
        }
    }

    protected void setLoadEnabled(boolean b) {}
    protected void setSaveEnabled(boolean saveable) {
        // A format that is unavailable, such as SVG without Batik, stays disabled even with write
        // permission.
        for (int i=0; i<saveImageActions.length; i++) {
            saveImageActions[i].setEnabled(saveImageEnabled[i] && saveable);
        }
    }

    protected boolean showRegenBondsDialog(int i) {
        try {
            // The dialog gets the current bond values, which are read back after show returns; a
            // null module returns false.
            CallbackIface cfi = (CallbackIface) MarvinModule.load("common.swing.RegenBonds", this);
            if (cfi != null) {
                cfi.callback("show", new Object[] {
                    this, new Integer(i), new Double(bondFudge), new Boolean(guessBonds), maxBonds });
                bondFudge =
                    ((Double)cfi.callback("getBondFudge", null)).doubleValue();
                guessBonds =
                    ((Boolean)cfi.callback("getGuessBonds", null)).booleanValue();
                maxBonds = (int[])cfi.callback("getMaxBonds", null);
                return true;
            }
        } catch (SecurityException ex) {
            firewallError(ex, null);
        }
        return false;

    }

    protected void applyAromaticityMode(Molecule[] mols, String cmd) {
        // Holds the panel lock, then each molecule's lock in turn. An unknown cmd changes nothing.
        // Elements must be non-null.
        synchronized (getMolPanelLock()) {
            if (mols == null) {
                return;
            }
            for (int i=0; i<mols.length; i++) {
                Molecule mol;
                synchronized ((mol = mols[i]).getLock()) {
                    if (cmd.equals("dearomatize")) mol.dearomatize();
                    else if (cmd.equals("aromatize")) mol.aromatize(0);
                    else if (cmd.equals("aromatizeDaylight")) mol.aromatize(1);
                }
            }
        }
    }

    protected void dearomatizeMolecules(Molecule[] mols) {
        synchronized (getMolPanelLock()) {
            if (mols == null) {
                return;
            }
            for (int i=0; i<mols.length; i++) {
                Molecule mol;
                synchronized ((mol = mols[i]).getLock()) {
                    mol.aromatize(false);
                }
            }
        }
    }

    public static void setColors(Container container, Color bg, Color fg) {
        // Applied to the container and then to every descendant, depth first.
        container.setBackground(bg);
        container.setForeground(fg);
        for (int i=0; i<container.getComponentCount(); i++) {
            Component comp = container.getComponent(i);
            comp.setBackground(bg);
            comp.setForeground(fg);
            if (comp instanceof Container) {
                setColors((Container)comp, bg, fg);
            }
        }
    }

    protected static void setMenuListeners(JMenu menu, ActionListener listener, boolean remove) {
        // Items bound to actions are skipped, since their listeners are managed through the
        // actions.
        Component[] menucomps = menu.getMenuComponents();
        for (int i=0; i<menucomps.length; i++) {
            if (menucomps[i] instanceof JMenuItem) {
                JMenuItem comp = (JMenuItem)menucomps[i];
                if (comp instanceof JMenu) {
                    setMenuListeners((JMenu)comp, listener, remove);
                } else if (!(comp instanceof ActionMenuItem)
                        && !(comp instanceof ActionCheckBoxMenuItem)
                        && !(comp instanceof ActionRadioButtonMenuItem)) {
                    if (remove) comp.removeActionListener(listener);
                    else comp.addActionListener(listener);
                }
            }
        }
    }

    /**
     * Stores a user-adjustable setting in the properties table, or removes it
     * if the value is null.
     */
    protected final void setPropertyValue(String key, String value) {
        // properties can still be null when Swing calls a setter from the JPanel constructor,
        // before this class's field initializers have run, so that case is skipped.
        Hashtable properties = this.properties;
        if (properties != null) {
            if (value!=null) {
                properties.put( key.toLowerCase(), value);
            } else {
                properties.remove( key.toLowerCase() );
            }
        }
    }

    public Cursor getCurrentCursor() {
        // Example: drag mode bits 0x08 give index 1, the first image cursor.
        return (hourglassDepth > 0) ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
            : cursors[(getDispopts() & 0x38) >> 3];
    }

    protected void updateHourglassCursor() {
        setHourglassCursor(this);
    }

    protected final void setHourglassCursor(Component c) {
        // The cursor is computed now but applied from a new thread through run, which waits on the
        // event thread. If no thread can be created, the item just queued is taken back and
        // applied directly.
        while (c != null && !(c instanceof Window)) {
            c = c.getParent();
        }
        if (c != null) {
            cursor = getCurrentCursor();
            taskQueue.addElement(new Object[] { "MRV-setCursor", c });
            try {
                new Thread(this, "MRV-setCursor").start();
            } catch (SecurityException e) {
                System.err.print("security -> cannot start cursor setting thread" +
                        " -> DEADLOCK danger...");
                System.err.flush();
                Component comp;
                synchronized (taskQueue) {
                    comp = (Component)(((Object[])taskQueue.elementAt(0))[1]);
                    taskQueue.removeElementAt(0);
                }
                applyCursor(cursor, comp);
                System.err.println(" survived!");
            }
        }
    }

    /**
     * Called when the cursor changes.
     * @param cursor the new cursor
     */
    protected abstract void onCursorChanged(Cursor cursor);

    private void applyCursor(Cursor cursor, Component c) {
        // Only default and wait cursors are set on this panel and on the window; any other cursor
        // sets the default there. onCursorChanged always receives the requested cursor.
        int cursorType = (cursor != null) ? cursor.getType() : Cursor.DEFAULT_CURSOR;

        if (cursorType == Cursor.DEFAULT_CURSOR || cursorType == Cursor.WAIT_CURSOR) {
            setCursor(cursor);
            c.setCursor(cursor);
        } else {
            Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            setCursor(defaultCursor);
            c.setCursor(defaultCursor);
        }
        onCursorChanged(cursor);
    }

    public String getTokenText() {
        return this.tokenSource;
    }

    public final void setTokenText(String s) {
        // The first character of s becomes the separator; tokenPos 0 points at it.
        this.tokenSource = s;
        this.tokenPos = 0;
    }

    /**
     * @return String token found, not trimmed
     */
    public final String nextToken() {
        // tokenSource starts with its own separator character, and tokenPos points at the
        // separator before the next token. Example: after setTokenText(",a,b"), calls return "a", then
        // "b", then null. setTokenText(",") yields one empty string, then null.
        if (tokenSource == null) return null;
        // The next separator after the current position ends the token; if there is none, the
        // token runs to the end and is the last.
        int start = tokenPos + 1;
        boolean last = false;

        int j = tokenSource.indexOf(tokenSource.charAt(0), start);
        if (j == -1) {
            j = tokenSource.length();
            last = true;
        }
        String str = tokenSource.substring(start, tokenPos = j);

        if (str.indexOf("M  END") == -1) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                sb.append(c);
            }
            str = sb.toString();
        }
        // Clearing the source after the last token makes every later call return null and turns
        // rewindToken into a no-op.
        if (last) tokenSource = null;
        // Tokens longer than 60 characters are printed as their first 40 and last 20 characters.
        if (debugLevel > 2) {
            System.err.print("word at char ");
            System.err.print(start);
            System.err.print(": \"");
            if (str.length() > 60) {
                System.err.print(str.substring(0, 40));
                System.err.print("...");
                System.err.print(str.substring(str.length() - 20));
            } else {
                System.err.print(str);
            }
            System.err.println('"');
        }
        return str;
    }

    /**
     * Same as nextToken but trimmed; null still means the source is exhausted.
     */
    public final String nextTrimmedToken() {
        // Only the returned copy is trimmed.
        String s = nextToken();
        if (s != null) return s.trim();
        return null;
    }

    /**
     * reads the next token from the source, but returns a default
     * value if there is no token or it is zero length
     * @return String token found, trimmed
     */
    public final String nextNonEmptyTokenOr(String defaultStr) {
        // Example: with the source ",,x", the first call returns the default for the empty token
        // and the second returns "x".
        String str = nextTrimmedToken();
        if (str == null || str.length()== 0) {
            str = defaultStr;
        }
        return str;
    }

    /**
     * reads the next token from the source, returning null if there was
     * no next token, a default value if the present token was zero length
     * @return String token found, trimmed
     */
    public final String nextTokenOrDefault(String str) {
        // Unlike nextNonEmptyTokenOr, this tells the end of input (null) apart from an empty token
        // (the default).
        String s = nextTrimmedToken();
        if (s == null) {
            return s;
        }
        if (s.length()== 0) {
            return str;
        }
        return s;
    }

    /**
     * Steps tokenPos back to the separator before the token just read, so the next nextToken returns
     * that token again. Does nothing after the last token, because the source has been cleared.
     */
    public final void rewindToken() {
        // Example: after ",a,b" returns "a", tokenPos is 2. It steps to 1 ('a') and then 0 (','),
        // so the next call returns "a" again.
        String source = tokenSource;
        if (source == null) return;
        while (source.charAt(--tokenPos) != source.charAt(0)) {
        }
    }

    /**
     * Performs the cleaning requested by a clean command.
     */
    protected abstract void cleanMolecules(int paramInt);

    protected static boolean parseBoolean(String s) {
        // Case-insensitive: "true", "on" and "all" count as true; anything else, including null,
        // is false.
        if (s != null) {
            s = s.toLowerCase();
            return s.equals("true") || s.equals("on") || s.equals("all");
        }
        return false;
    }

    private Point getScreenLocation() {
        // Returns the location of the topmost ancestor, not a sum of offsets, so it tracks where
        // the top window sits.
        Point p = null;
        for (Component comp = this; comp != null; comp = comp.getParent()) {
            p = comp.getLocation();
        }
        return p;
    }

    public void beginKeyPress() {
        keyPressPoint = getScreenLocation();
    }

    public void resetKeyPress() {
        keyPressPoint = null;
    }

    public boolean endKeyPress() {
        // True only when a key press started and the window has not moved since.
        if (keyPressPoint != null) {
            Point p1 = getScreenLocation();
            return keyPressPoint.equals(p1);
        }
        return false;
    }

    public Image getImage(String filename) {
        Image img = null;

        // An applet resolves the name against its document base, and a malformed URL gives null;
        // otherwise the name is a local file path.
        if(applet != null) {
            try {
                URL url = new URL(applet.getDocumentBase(), filename);
                img = applet.getImage(url);
            } catch(MalformedURLException e) {
            }
        } else {
            Toolkit kit = Toolkit.getDefaultToolkit();
            img = kit.getImage(filename);
        }

        return img;
    }

    private void disposeWindow(Window window) {
        // Windows that listen to property changes are detached before being hidden and disposed.
        if (window instanceof PropertyChangeListener && changeListeners != null) {
            changeListeners.removePropertyChangeListener((PropertyChangeListener)window);
        }
        window.setVisible(false);
        window.dispose();
    }

    private void ensureChangeListeners() {
        if (changeListeners == null) changeListeners = new PropertyChangeSupport(this);
    }

    protected void scheduleCommand(String command) {
        // A one-shot 20 ms Timer calls actionPerformed, which sees the Timer as source and runs
        // pendingCommand.
        pendingCommand = command;
        Timer t = new Timer(20, this);
        t.setRepeats(false);
        t.start();
    }

    private void initActions() {
        // Six formats give six save actions and six post actions, each labeled from classBundle
        // under "saveimg" plus the upper-case format.
        StringTokenizer st = new StringTokenizer("jpeg msbmp png ppm pov svg");
        int count = st.countTokens();
        saveImageEnabled = new boolean[count];
        saveImageActions = new MAction[count];
        postImageActions = new MAction[count];

        for (int i=0; i<count; i++) {
            String format = st.nextToken();
            String formatUpper = format.toUpperCase();
            String key = "saveimg" + formatUpper;
            String text = classBundle.getString(key);
            saveImageEnabled[i] = true;
            saveImageActions[i] =
                new MAction(key, text, null);
            postImageActions[i] =
                new MAction("postimg" + formatUpper, text, null);

            if (format.equals("svg") && !batikAvailable) {
                saveImageEnabled[i] = false;
                saveImageActions[i].setEnabled(false);
                postImageActions[i].setEnabled(false);
            }
        }
        copyAction = new MAction("copy", GRESOURCES.getString("copy"),
                    SwingUtil.getMenuShortcut(KeyEvent.VK_C));
        copySmilesAction = new MAction("copySMILES",
                    GRESOURCES.getString("copySMILES"),
                    SwingUtil.getMenuShortcut(KeyEvent.VK_L));        
        pasteAction = new MAction("paste", GRESOURCES.getString("paste"),
                    SwingUtil.getMenuShortcut(KeyEvent.VK_V));
        editSourceAction = new MAction("source", GRESOURCES.getString("source"));
        editPreferencesAction = new MAction("preferences",
                    GRESOURCES.getString("preferences"));
        helpAction = new MAction("help", GRESOURCES.getString("helpContents"));
        quickHelpAction = new MAction("quickHelp", GRESOURCES.getString("helpQuick"));
        aboutJVMAction = new MAction("aboutJVM", GRESOURCES.getString("aboutJVM"));
        aboutMarvinAction = new MAction("aboutMarvin", GRESOURCES.getString("aboutMarvin"));

        chooseBackgroundAction = new MAction("choosebg",
                    classBundle.getString("colorsBackgroundLabel"));
        whiteBackgroundAction = new MAction("whitebg",
                    classBundle.getString("colorsWhiteLabel"));
        blackBackgroundAction = new MAction("blackbg",
                    classBundle.getString("colorsBlackLabel"));

        aromatizeAction =
            new MAction("aromatize", GRESOURCES.getString("bondsAromatize"));
        aromatizeDaylightAction =
            new MAction("aromatizeDaylight", GRESOURCES.getString("bondsAromatizeDaylight"));
        dearomatizeAction =
            new MAction("dearomatize", GRESOURCES.getString("bondsDearomatize"));
        regenBondsAction =
            new MAction("regenBonds", GRESOURCES.getString("bondsRegen"));

        hydrogenizeAction =
            new MAction("hydrogenize", classBundle.getString("hAtomsLabel"));
        dehydrogenizeAction =
            new MAction("dehydrogenize", classBundle.getString("hAtomsLabel"));
        contractSgroupAction = new MAction("contractSgroup", GRESOURCES.getString("sgroupContract"));
        expandSgroupAction = new MAction("expandSgroup", GRESOURCES.getString("sgroupExpand"));

        clean2dAction = new MAction("clean2d", classBundle.getString("clean2dLabel"),
                    SwingUtil.getMenuShortcut(KeyEvent.VK_2));
        clean2dWedgeBondsAction = new MAction("clean2dWedgeBonds",
                    classBundle.getString("clean2dWedgeBondsLabel"),
                    SwingUtil.getMenuShortcut(KeyEvent.VK_B));
        clean3dAction = new MAction("clean3d", classBundle.getString("clean3dLabel"),
                    SwingUtil.getMenuShortcut(KeyEvent.VK_3));
        clean3dSelConfAction = new MAction("clean3dSelConf",
                    classBundle.getString("clean3dSelConfLabel"),
                    SwingUtil.getMenuShortcut(KeyEvent.VK_F));

        // The painter's starting options choose the initial selection of each group.
        int dispopts = getDispopts();
        String jvmVersion = System.getProperty("java.version");

        implicitHGroup = new ToggleButtonActionGroup("implicitH",
                DispOptConstants.hydrogenDisplayNames, implicitHLabels);
        implicitHGroup.setSelectedIndex(dispopts & 3);

        // Needs navmodeValues and defaultNavmodeLabel, which the constructor sets before calling
        // initActions.
        initNavmodeGroup(dispopts);

        colorSchemeGroup = new ToggleButtonActionGroup("colorScheme",
                DispOptConstants.atomColorSchemeNames, colorSchemeLabels);
        colorSchemeGroup.setSelectedIndex((dispopts & 0xc0) >> 6);
        renderingGroup = new ToggleButtonActionGroup("rendering",
                DispOptConstants.displayStyleNames, renderingLabels);
        renderingGroup.setSelectedIndex((dispopts & 0xe0000) >> 17);
        Object[] dispquals = new Object[] {
            new Integer(0),
            new Integer(1) };
        dispQualityGroup = new ToggleButtonActionGroup("dispQuality",
                dispquals, dispQualityLabels);

        dispQualityGroup.setSelectedIndex((dispopts & 0x800000) >> 23);
        // The quality choice is disabled on 1.1 JVMs.
        dispQualityGroup.setEnabled(!jvmVersion.startsWith("1.1"));

        chiralityGroup = new ToggleButtonActionGroup("chiralitySupport",
            DispOptConstants.chiralitySupportNames, chiralitySupportLabels);

        chiralityGroup.setSelectedIndex((dispopts & 0xc000) >> 14);

        (dispoptGroups = new ToggleButtonActionGroup[6])[0] = implicitHGroup;
        dispoptGroups[1] = navmodeGroup;
        dispoptGroups[2] = colorSchemeGroup;
        dispoptGroups[3] = renderingGroup;
        dispoptGroups[4] = dispQualityGroup;
        dispoptGroups[5] = chiralityGroup;

        for (int i=0; i<dispoptGroups.length; i++) {
            dispoptGroups[i].addPropertyChangeListener(this);
        }

        setColoringEnabledAction = new ToggleButtonAction("setColoringEnabled",
                classBundle.getString("setColoringLabel"));
        explicitHAction = new ToggleButtonAction("explicitH",
                classBundle.getString("explicitHLabel"));
        atomSymbolsVisibleAction = new ToggleButtonAction("atomSymbolsVisible",
                classBundle.getString("atomSymbolsVisibleLabel"));
        grinvAction = new ToggleButtonAction("grinv",
                classBundle.getString("grinvLabel"));
        atomNumbersVisibleAction = new ToggleButtonAction("atomNumbersVisible",
                classBundle.getString("atomNumbersVisibleLabel"));
        atomMappingVisibleAction = new ToggleButtonAction("atomMappingVisible",
                classBundle.getString("atomMappingVisibleLabel"));
        lonePairsVisibleAction = new ToggleButtonAction("lonePairsVisible",
                classBundle.getString("lonePairsVisibleLabel"));
        blensAction = new ToggleButtonAction("blens",
                classBundle.getString("blensLabel"));
        ezVisibleAction = new ToggleButtonAction("ezVisible",
                classBundle.getString("ezVisibleLabel"));

        toggleActions = new ToggleButtonAction[9];
        toggleActions[0] = setColoringEnabledAction;
        toggleActions[1] = explicitHAction;
        toggleActions[2] = atomSymbolsVisibleAction;
        toggleActions[3] = grinvAction;
        toggleActions[4] = atomNumbersVisibleAction;
        toggleActions[5] = atomMappingVisibleAction;
        toggleActions[6] = lonePairsVisibleAction;
        toggleActions[7] = blensAction;
        toggleActions[8] = ezVisibleAction;

        for (int i=0; i<toggleActions.length; i++) {
            toggleActions[i].addPropertyChangeListener(this);
        }

        clean2dGroup = new ToggleButtonActionGroup("clean2d",
                clean2dOptValues, clean2dOptLabels);
        clean3dGroup = new ToggleButtonActionGroup("clean3d",
                clean3dOptValues, clean3dOptLabels);

        // The clean groups are selected before this panel listens to them, so the initial
        // selection does not come back through propertyChange.
        setClean2dOpts(userSettings.getClean2dOpts());
        setClean3dOpts(userSettings.getClean3dOpts());
        clean2dGroup.addPropertyChangeListener(this);
        clean3dGroup.addPropertyChangeListener(this);

        dragToSpinAction = new ToggleButtonAction("dragToSpin",
                classBundle.getString("animDragToSpinLabel"));

        dragToSpinAction.setSelected(true);

        // Plugin menus are built only after a manager has loaded.
        if ((pluginManager == null) && hasPluginConfig()) loadPluginManager();
        if (pluginManager != null) initPluginMenus();
    }

    private boolean hasPluginConfig() {
    	// A plugin configuration resource on the classpath is enough; otherwise the "toolfiles"
    	// parameter decides.
    	InputStream is = Environment.getResourceStream(getClass(), "/xjars/plugins.properties");
    	if (is != null) {
    		try {
    			is.close();
    			return true;
    		} catch (IOException e) {
    			System.err.println("Error reading plugin configuration:\n/xjars/plugins.properties.");
    			return false;
    		}
    	}
    	return getParameter("toolfiles") != null;
    }

    private void initNavmodeGroup(int dispopts) {
        // Names and labels follow navmodeValues; drag mode 0 can take defaultNavmodeLabel as its
        // label.
        final String[] navmodeKeys = new String[navmodeValues.length];
        final String[] navmodeNames = new String[navmodeValues.length];
        int navmodeIndex = -1;

        for (int i=0; i<navmodeValues.length; i++) {
            final int modeNumber = navmodeValues[i];

            navmodeKeys[i] = DispOptConstants.mouseDragModeNames[modeNumber];
            if (modeNumber == 0 && defaultNavmodeLabel != null) {
                navmodeNames[i] = defaultNavmodeLabel;
            } else {
                navmodeNames[i] = navmodeLabels[modeNumber];
            }
            if (((dispopts & 0x38) >> 3) == modeNumber) {
                navmodeIndex = i;
            }
        }
        navmodeGroup = new ToggleButtonActionGroup(
            "navmode", navmodeKeys, navmodeNames);
        navmodeGroup.setSelectedIndex(navmodeIndex);
        for (int i=0; i<navmodeValues.length; i++) {
            // Accelerators: mode 0 (mask 0) gets F5, mode 1 (mask 8) F6, and mode 3 (mask 24) F7;
            // other modes get none.
            int mask = navmodeValues[i] << 3;
            KeyStroke accel = null;
            if (mask == 0) accel = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
            else if (mask == 8)
                accel = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
            else if (mask == 24)
                accel = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
            if (accel != null) navmodeGroup.setAccelerator(i, accel);
        }
    }

    private void initCollections() {
        // Rebuilds the transient loader list and lock, used by the constructor and after
        // deserialization.
        molLoaders = new Vector();
        panelLock = new Object();
    }

    private void loadPluginManager() {
        // A manager whose init callback returns null is dropped; any exception during loading
        // leaves it null.
        try {
            pluginManager = (CallbackIface)Class.forName(
                    "beldetia.marvin.plugin.PluginManager").newInstance();
            if (pluginManager.callback("init", this) == null) pluginManager = null;
        } catch (Exception exc) {}
    }

    private void initPluginMenus() {
        // A mnemonic is written as a quoted prefix that getLabelResource can strip. Example: 'R'
        // and "Run" give "'R'Run". Commands are "plugin_" followed by the key.
        int count = ((Integer)pluginManager.callback("getCount", null)).intValue();
        pluginMenuActions = new MAction[count];
        pluginOptionsActions = new MAction[count];
        int i;
        for (i=0; i<count; i++) {
            Integer idx = new Integer(i);
            String text = (String)pluginManager.callback("getMenu", idx);
            String key = (String)pluginManager.callback("getKey", idx);
            String optionsKey =
                (String)pluginManager.callback("getOptionsKey", idx);
            Character mnemonic =
                (Character)pluginManager.callback("getMnemonic", idx);
            if (mnemonic != null) {
                text = new StringBuffer().append("'").append(
                    mnemonic.charValue()).append("'").append(text).toString();
            }
            pluginMenuActions[i]=
                new MAction("plugin_" + key, text, null);
            pluginOptionsActions[i] = (optionsKey != null)
                ? new MAction("plugin_" + optionsKey, text, null)
                : (MAction)null;
        }
    }

    private void readObject(ObjectInputStream s)
            throws ClassNotFoundException, IOException {
        // Transient collections are rebuilt, toggles resynchronized, and each registered window
        // shown only if its stored state is non-zero.
        s.defaultReadObject();
        initCollections();
        syncToggleStates();
        Window frame;
        Integer stateO;

        Enumeration enumeration = windowStates.keys();
        while (enumeration.hasMoreElements()) {
            frame = (Window)enumeration.nextElement();
            stateO = (Integer)windowStates.get(frame);
            frame.setVisible(stateO != null && stateO.intValue()!= 0);
        }
    }

    /**
     * Changes the Look&Feel to the given class name and updates this panel,
     * the applet, the enclosing window and the registered windows.
     *  @return boolean Returns true if the setLookAndFeel call was successful.
     */
    public boolean setSkin(String lf) {
        // If the look and feel cannot be set, false is returned and nothing is updated. Otherwise
        // the applet, this panel, the enclosing window and every registered window are refreshed,
        // with the registered ones packed.
        Vector changedComps = new Vector();

        try {
            UIManager.setLookAndFeel(lf);
            userSettings.setProperty("skin", lf);
            setPropertyValue("skin", lf);
        } catch (Exception e) {
            return false;
        }

        if (applet != null) {
            SwingUtilities.updateComponentTreeUI(applet);
            applet.validate();
            changedComps.addElement(applet);
        }
        SwingUtilities.updateComponentTreeUI(this);
        this.validate();
        changedComps.addElement(this);
        Component window = this;

        while (window != null && !(window instanceof Window)) {
            window = window.getParent();
        }
        if (window!=null && !changedComps.contains(window)) {
            SwingUtilities.updateComponentTreeUI(window);
            window.validate();
        }

        Enumeration enumeration = windowStates.keys();

        while (enumeration.hasMoreElements()) {
            try {
                window = (Window)enumeration.nextElement();
                if (!changedComps.contains(window)) {
                    SwingUtilities.updateComponentTreeUI((Window)window);
                    ((Window)window).pack();
                    changedComps.addElement(window);
                }
            } catch (ClassCastException e) {}
        }
        return true;
    }

    public static String getColorSchemeName(String colorScheme) {
        return (String)colorSchemeNames.get(colorScheme);
    }

    public boolean isSaveIniEnabled() {
        return saveIniEnabled;
    }

    /**
     * Enables saving the user settings file on exit.
     * Not allowed for child panels.
     */
    public void setSaveIniEnabled(boolean enable) {
        // Child panels share settings with their parent, so only a top-level panel may write the
        // settings file.
        if (getParentPanel()!=null) {
            throw new IllegalArgumentException("Cannot enable ini file saving for child window");
        }
        saveIniEnabled = enable;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) { this.userSettings = userSettings; }


    public void propertyChange(PropertyChangeEvent e) {
        // A missing painter means the call came during construction and is ignored. Menu groups
        // and toggles call setDispopts with store true and syncToggles false. Settings events
        // resync the clean groups.
        if (painterCommon==null) return; // not yet initialized

        String bean = e.getPropertyName();
        Object value = e.getNewValue();
        Object source = e.getSource();
        if (bean.equals("downWedge")) {
            painterCommon.setDownWedge((String)value);
            repaintMolecules();
        } else if (bean.equals("atomFont")) {
            setAtomFont((Font)value);
            repaintMolecules();
        } else if (bean.equals("atomsize")) {
            setAtomsize(((Double)value).doubleValue());
            repaintMolecules();
        } else if (bean.equals("wireThickness")) {
            painterCommon.setWireThickness(((Double)value).doubleValue());
            repaintMolecules();
        } else if (bean.equals("stickThickness")) {
            painterCommon.setStickThickness(((Double)value).doubleValue());
            repaintMolecules();
        } else if (bean.equals("ballRadius")) {
            painterCommon.setBallRadius(((Double)value).doubleValue());
            repaintMolecules();
        } else if (source instanceof ToggleButtonActionGroup) {
            ToggleButtonActionGroup group = (ToggleButtonActionGroup)source;
            int val = group.getSelectedIndex();
            int dispopts = getDispopts();

            if (bean.equals("implicitH")) {
                setDispopts((dispopts & ~3)
                        | val, true, false);
            } else if (bean.equals("navmode")) {
                String navmode = (String)value;
                int thisMode;
                // An unknown navmode name falls back to mode 0.
                if ((thisMode = navmodeIndexOf(navmode)) < 0) {
                    thisMode = 0;
                }
                setDispopts((dispopts & ~0x38)
                        | thisMode, true, false);
                setDefaultNavmode(navmode);

            } else if (bean.equals("colorScheme")) {
                int oldIndex = (dispopts & 0xc0) >> 6;
                setDispopts((dispopts & ~0xc0)
                    | (val << 6), true, false);
                if (val != oldIndex) {
                    this.colorSchemeChanged = true;
                }
            } else if (bean.equals("rendering")) {
                setDispopts((dispopts & ~0xe0000)
                        | (val << 17),
                        true, false);
                setDefaultRendering((String)value);
                implicitHGroup.setEnabled(painterCommon.isSimpleRendering());
            } else if (bean.equals("dispQuality")) {
                setDispopts((dispopts & ~0x800000)
                        | (val << 23),
                    true, false);
            } else if (bean.equals("chiralitySupport")) {
                setChiralitySupport(val);

            } else if (bean.equals("clean2d")) {
                setClean2dOpts((String)value);

            } else if (bean.equals("clean3d")) {
                setClean3dOpts((String)value);
            }

        } else if (source instanceof ToggleButtonAction) {
            ToggleButtonAction action = (ToggleButtonAction)source;
            String key = action.getActionCommand();
            boolean selected = action.getSelected();

            int dispopts = getDispopts();

            if (key.equals("atomSymbolsVisible")) {
                setDispopts((dispopts & ~0x400)
                    | (selected ? 0x400 : 0), true, false);
            } else if (key.equals("setColoringEnabled")) {
                setDispopts((dispopts & ~0x100)
                    | (selected ? 0x100 : 0), true, false);
            } else if (key.equals("explicitH")) {
                setDispopts((dispopts & ~4)
                    | (selected ? 4 : 0), true, false);
            } else if (key.equals("atomNumbersVisible")) {
                setDispopts((dispopts & ~0x800)
                    | (selected ? 0x800 : 0), true, false);
            } else if (key.equals("atomMappingVisible")) {
                setDispopts((dispopts & ~0x1000)
                    | (selected ? 0x1000 : 0), true, false);
            } else if (key.equals("lonePairsVisible")) {
                setDispopts((dispopts & ~0x1000000)
                    | (selected ? 0x1000000 : 0), true, false);
            } else if (key.equals("grinv")) {
                setDispopts((dispopts & ~0x200)
                    | (selected ? 0x200 : 0), true, false);
            } else if (key.equals("blens")) {
                setDispopts((dispopts & ~0x2000)
                    | (selected ? 0x2000 : 0), true, false);
            } else if (key.equals("ezVisible")) {
                setDispopts((dispopts & ~0x10000)
                    | (selected ? 0x10000 : 0), true, false);
            }
        } else if (source == userSettings) {
            if (bean.equals("clean2dOpts")) {
                setClean2dOpts(userSettings.getClean2dOpts());
            } else if (bean.equals("clean3dOpts")) {
                setClean3dOpts(userSettings.getClean3dOpts());
            }
        }
    }

    /**
     * returns the small font
     */
    public Font getSmallFont() {
        return smallFont;
    }

    /**
     * returns the lowest component-tree object, from which a menu bar
     * can be obtained
     * the return value is either null
     * or a JRootPane object
     * or a JFrame object
     */
    private Component findMenuBarHolder() {
        // Walks up from the root pane to the first root pane or frame that has a menu bar; null if
        // none.
        for (Component c = getRootPane(); c != null; c = c.getParent()) {
            JMenuBar bar = null;
            if (c instanceof JRootPane) bar = ((JRootPane)c).getJMenuBar();
            if (c instanceof JFrame) bar = ((JFrame)c).getJMenuBar();
            if (bar != null) return c;
        }
        return null;
    }

    protected JMenuBar getMenuBar() {
        // Returns null when no ancestor holds a menu bar.
        Component c = findMenuBarHolder();
        if (c == null) return null;
        if (c instanceof JRootPane) return ((JRootPane)c).getJMenuBar();
        if (c instanceof JFrame) return ((JFrame)c).getJMenuBar();
        return null;
    }

    protected void setMenuBar(JMenuBar bar) {
        // Does nothing when there is no holder, so a bar cannot be added to a component tree
        // without one.
        Component c = findMenuBarHolder();
        if (c != null) {
            if (c instanceof JRootPane) ((JRootPane)c).setJMenuBar(bar);
            else if (c instanceof JFrame) ((JFrame)c).setJMenuBar(bar);
        }
    }

    public static JMenu createMenu(ResourceBundle bundle, String key) {
        // Uses GRESOURCES in the createMenuG variants and the given bundle here; the flag defaults
        // to true.
        return (JMenu)createMenuComponent(bundle, key,
                jMenuClass==null ? (jMenuClass = loadClassByName("javax.swing.JMenu")) : jMenuClass, true);
    }

    public static JMenu createMenu(ResourceBundle bundle, String key, boolean optsHasMaxWidth) {
        return (JMenu)createMenuComponent(bundle, key,
            jMenuClass==null ? (jMenuClass = loadClassByName("javax.swing.JMenu")) : jMenuClass, optsHasMaxWidth);
    }

    public static JMenu createMenuG(String key) {
        return (JMenu)createMenuComponent(GRESOURCES, key,
                jMenuClass==null ? (jMenuClass = loadClassByName("javax.swing.JMenu")) : jMenuClass, true);
    }

    public static JMenu createMenuG(String key, boolean optsHasMaxWidth) {
        return (JMenu)createMenuComponent(GRESOURCES, key,
                jMenuClass==null ? (jMenuClass = loadClassByName("javax.swing.JMenu")) : jMenuClass, optsHasMaxWidth);
    }

    public static JMenuItem createMenuItem(ResourceBundle bundle, String key) {
        return createMenuComponent(bundle, key,
                jMenuItemClass==null ? (jMenuItemClass = loadClassByName("javax.swing.JMenuItem"))
                : jMenuItemClass, true);
    }

    protected static String getLocales() {
    	// A missing LOCALES entry leaves null.
    	String ret = null;
    	if (GRESOURCES != null) {
    		try {
    			ret = GRESOURCES.getString("LOCALES");
    		} catch (MissingResourceException e) {
    			// ret stays null
    		}
    	}
    	return ret;
    }

    public static ResourceBundle getResourceBundle(String resourceName) {
        // Locale choice is left to CommandPlugger.loadBundle.
        return CommandPlugger.loadBundle(resourceName, getLocales());
    }

    public static JMenuItem createMenuItem(ResourceBundle bundle,
            String key, boolean optsHasMaxWidth) {
        return createMenuComponent(bundle, key,
                jMenuItemClass==null ?
                (jMenuItemClass = loadClassByName("javax.swing.JMenuItem")) :
                jMenuItemClass, optsHasMaxWidth);
    }

    private static JMenuItem createMenuComponent(ResourceBundle bundle, String key,
            Class itemClass, boolean hasMaxWidth) {
        // Any reflection or resource failure returns null.
        try {
            JMenuItem component = (JMenuItem)(itemClass.newInstance());
            SwingUtil.setLocalizedButton(component, bundle, key, hasMaxWidth);
            return component;
        } catch (Exception e) {
            return null;
        }
    }

    /**
    * Strips the mnemonic prefix (a character enclosed in ' quotes), if present,
    * from the resource string corresponding to the specified key.
    *
    * @param key for the resource string
    * @return text for the resource string
    */

    public static String getLabelResource(ResourceBundle bundle, String key) {
        // Example: "'F'File" returns "File". The value must be longer than 3 characters, so "'F'"
        // alone is returned unchanged.
        String string = bundle.getString(key);
        if (string.startsWith("'") && string.length()> 3
                && string.charAt(2) == '\'') {
            return string.substring(3);
        }
        return string;
    }

    public static final boolean changeFocus(Component comp) {
        // With the focus crash flag set, no focus is requested and false is returned.
        if (!NETSCAPE_FOCUS_CRASH_BUG) {
            comp.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * The condition amounts to the flag being set and comp not being a Window; only then is no
     * listener added. True is returned either way.
     */
    public static final boolean allowKeyListener(Component comp, KeyListener listener) {
        // the key listener is not added when the focus crash bug is present
        if (NETSCAPE_FOCUS_CRASH_BUG && (!(comp instanceof Window)
                || !NETSCAPE_FOCUS_CRASH_BUG)) {
            return true;
        }
        comp.addKeyListener(listener);
        return true;
    }


    /**
     * @return String[] { molecule string, format }
     */
    public static String[] trySmilingFormats(Molecule mol) throws Throwable {
        // Formats are tried in order and the first success is returned with its format name. If
        // all fail, the first exception is rethrown.
        String[] smartsOptions = { "smiles:u", "smarts",
            "cxsmiles", "cxsmarts" };
        Throwable any = null;
        for (int i=0; i<smartsOptions.length; i++) {
            try {
                return new String[] { mol.toFormat(smartsOptions[i]), smartsOptions[i] };
            } catch (Throwable t) {
                if (any == null) any = t;
            }
        }
        if (any != null) {
            throw any;
        }
        return null;
    }

    /**
     * true if a properties object imported from a loaded template can be assigned
     * to this MolPanel, or false if it should be ignored
     */
    public boolean isMyTemplatesEnabled() { return false; }

    public void js(String arg) {
        // Only works in an applet. The scripting module is loaded once and given the applet, then
        // receives each argument.
        if (applet == null) return;

        try {
            beginHourglass();
            try {
	            if (javaScripterModule == null) {
	                if ((javaScripterModule = (MarvinModule) MarvinModule.load("view.JavaScripter", this)) != null) {
	                    javaScripterModule.modfunc(applet);
	                }
	            }
            } finally {
	            endHourglass();
            }

            if (javaScripterModule != null) {
                javaScripterModule.modfunc(arg);
            }
        } catch (SecurityException e) {
            firewallError(e, null);
        }
    }

    public final String getVersion() {
        return mver;
    }

    abstract public void keyReleased(KeyEvent evt);
    abstract public void keyPressed(KeyEvent evt);
    abstract public void keyTyped(KeyEvent evt);

    /**
     * loads a class and converts {@code ClassNotFoundException} to {@code NoClassDefFoundError}
     */
    static Class loadClassByName(String className) {
        // Turns a missing class into an unchecked error, so the lazy class caches can be used
        // inside expressions.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * returns the cursor of a panel
     */
    static Cursor getCursorOf(MolPanel panel) {
        // Lets the anonymous Runnable in run read the cursor stored by setHourglassCursor.
        return panel.cursor;
    }

    /**
     * calls the {@code applyCursor} method of a panel
     */
    static void setCursorOf(MolPanel panel, Cursor cursor, Component component) {
        // Lets that Runnable call the private applyCursor.
        panel.applyCursor(cursor, component);
    }
}
