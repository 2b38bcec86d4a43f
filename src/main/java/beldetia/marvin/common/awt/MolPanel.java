/*
 * Turns applet parameters and a lowercase-keyed Properties table into display options stored in
 * one shared MolPainterCommon, and keeps checkbox menu groups in step with those option bits. It
 * also starts MolLoader threads, at most two running at once; their completion callbacks fill a
 * molecule cache keyed by file name and start the next queued loader. A static initializer checks
 * the runtime's version and vendor strings once and loads optional helper classes by name. Nested
 * beginHourglass/endHourglass calls drive a wait cursor, which a short-lived thread sets on the
 * enclosing Frame. Subclasses supply the view refresh, clean and wedge actions, the program name
 * and the help parameter names, and must call init() twice: once to read parameters, then once to
 * run startPanel().
 */
package beldetia.marvin.common.awt;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Common base of the Marvin AWT molecule panels: applet parameters,
 *  display options, menus, molecule loading and the hourglass cursor.
 */
public abstract class MolPanel extends Panel
    implements CallbackIface,  Runnable, DispOptConstants {

    public static final String mver = "4.0.5";

    /**
       Initialization stages, counted by init().
     */

    protected static final int STAGE_INIT = 0, STAGE_START = 1, STAGE_TWO = 2,
        STAGE_THREE = 3;

    /**
       True on Java 1.1.5 runtimes.
     */

    public static final boolean NETSCAPE_CLOSE_FREEZE_BUG;

    /**
     * True on Mac OS 10.2 with Java 1.3.1; changeFocus() does nothing there.
     */

    public static final boolean NETSCAPE_FOCUS_CRASH_BUG;

    /**
     *  The Java11AWT and java.awt.PopupMenu classes, null if they could not
     *  be loaded.
     */

    public static final Class JAVA11AWT_CLASS, POPUP_MENU_CLASS;

    /**
     *  Instance of the Java11AWT class, null if it could not be created.
     */

    public static final CallbackIface JAVA11AWT_OBJ;

    /**
     *  Instance of the Java11 helper class, null on Java 1.0 or if it could
     *  not be created.
     */

    static final CallbackIface java11Support;

    /**
     * Set by the static initializer only when both the vendor string and the exact version "1.1"
     * match.
     */
    public static final boolean POPUP_BUG;

    /**
     * True when java.version starts with "1.0". It stops the Java 1.1 helper from being created
     * and makes getResourceStream return null, so every load goes by URL.
     */
    protected static final boolean JAVA10_RUNTIME;

    /**
     * True on any 1.0 runtime, and on one vendor's 1.1.2 runtime or its 1.1.5 runtime on Mac OS.
     * When true, the 1.1 AWT helper and PopupMenu are never looked up, so hasPopups() returns
     * false.
     */
    public static final boolean JAVA10AWT;

    /**
     * Microsoft Java 1.0 or 1.1, or Netscape with the Java 1.0 AWT.
     */

    protected static final boolean OLD_AWT_BUG;

    /**
       Netscape Java 1.1.5 on Mac OS.
     */

    public static final boolean MACJAVA115AWT;

    /**
     *  Instance of the U12 helper class on Java 1.2 and later, otherwise null.
     */

    static CallbackIface java12Support;

    /**
     * This is the message that is shown in errors where instantiating a Thread fail.
     */

    private static final String THREAD_SECURITY_MESSAGE =
            "SecurityManager does not allow Thread creation.\n" +
            "This problem might occur in buggy JVM's such as Sun Java 1.2-1.3\n" +
            "in Netscape 6, when you start Netscape by clicking on the HTML\n" +
            "in a Microsoft Explorer window.\n\n" +
            "Please upgrade your browser if this bug disturbs you.\n" +
            "Sorry for the inconvenience.";

    /**
     * Parallel arrays filled by the static initializer. Index i of a label array is the menu text
     * for the option string at index i of the matching value array, and
     * setClean2dOpts/setClean3dOpts map an option string back to a checkbox index through them.
     */
    private static final String[]
        clean2dLabels = new String[3], clean2dOptionValues = new String[3],
        clean3dLabels = new String[2], clean3dOptionValues = new String[2];

    /**
     * Static, so every panel in the same class loader shares one value. setMClipboardMol
     * overwrites it only when an export returned a non-null string.
     */
    private static String mClipboardString = null;

    private static Font defaultFont = new Font("Helvetica", Font.PLAIN, 12),
        smallFont = new Font("Times", Font.PLAIN, 10);

    /**
     * Read once in the static block. addViewSubmenus also checks it to disable the quality items
     * on 1.0 and 1.1 runtimes.
     */
    private static String javaVersion;

    static {
        // label/value pairs of the clean option menus
        StringTokenizer st = new StringTokenizer(
            "No optimization/O0/Optimize if needed/O1/Optimize/O2", "/");
        // Each pass takes two tokens, a label and then its value, so the string must hold an even
        // token count. Here six tokens give three pairs.
        for (int i = 0; st.hasMoreTokens(); i++) {
            clean2dLabels[i] = st.nextToken();
            clean2dOptionValues[i] = st.nextToken();
        }
        // StringTokenizer never returns empty tokens, so the trailing slash adds nothing and the
        // four tokens fill exactly the two 3D pairs.
        st = new StringTokenizer("Fast/S{fast}/Fine/S{fine}/", "/");
        for (int i = 0; st.hasMoreTokens(); i++) {
            clean3dLabels[i] = st.nextToken();
            clean3dOptionValues[i] = st.nextToken();
        }

        // The return value is discarded. Operating system checks go through Environment.isMacOs
        // instead.
        System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String vendor = System.getProperty("java.vendor");
        javaVersion = System.getProperty("java.version");
        // This vendor match is combined with version checks to set several of the flags below.
        boolean netscape = vendor.equals("Netscape Communications Corporation");

        JAVA10_RUNTIME = javaVersion.startsWith("1.0");
        // && binds tighter than ||, so this reads JAVA10_RUNTIME || (vendor match && (version
        // "1.1.2" || (version "1.1.5" && Mac OS))).
        JAVA10AWT = JAVA10_RUNTIME || netscape &&
            (javaVersion.equals("1.1.2") ||
             javaVersion.equals("1.1.5") && Environment.isMacOs);
        MACJAVA115AWT = netscape && Environment.isMacOs && javaVersion.equals("1.1.5");
        NETSCAPE_FOCUS_CRASH_BUG = Environment.isMacOs &&
            osVersion.startsWith("10.2") &&
            javaVersion.equals("1.3.1");
        // With Java precedence this is (the first vendor string && (version starts with "1.0" ||
        // version equals "1.1")) || (the second vendor && JAVA10AWT).
        OLD_AWT_BUG =
            vendor.equals("Microsoft Corp.") &&
            (javaVersion.startsWith("1.0") || javaVersion.equals("1.1"))
            || netscape && JAVA10AWT;
        NETSCAPE_CLOSE_FREEZE_BUG = javaVersion.equals("1.1.5");
        POPUP_BUG = vendor.equals("Microsoft Corp.") && javaVersion.equals("1.1");

        // The helper is created by name, so a missing or failing helper class prints a stack trace
        // and leaves java11Support null. Any Throwable, including linkage errors, is caught.
        CallbackIface u = null;
        if (!JAVA10_RUNTIME) {
            try {
                u = (CallbackIface)Class.forName("beldetia.marvin.common.awt.Java11").newInstance();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        java11Support = u;

        // A local array gathers both classes because the static finals may be assigned only once;
        // they are copied at the end. If the PopupMenu lookup fails after the first class loaded,
        // JAVA11AWT_CLASS stays set while JAVA11AWT_OBJ stays null.
        Class awtClass[] = new Class[2];
        awtClass[0] = null;
        awtClass[1] = null;

        CallbackIface awtObj = null;
        if (!JAVA10AWT) {
            try {
                awtClass[0] = Class.forName("beldetia.marvin.common.awt.Java11AWT");
                awtClass[1] = Class.forName("java.awt.PopupMenu");
                awtObj = (CallbackIface)awtClass[0].newInstance();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Runtimes whose version starts with neither "1.0" nor "1.1" try the U12 helper. A failure
        // here prints nothing and leaves java12Support null.
        if (!javaVersion.startsWith("1.0") && !javaVersion.startsWith("1.1")) {
            CallbackIface u12obj = null;
            try {
                u12obj = (CallbackIface)Class.forName("beldetia.marvin.util.U12").newInstance();
            } catch (Exception e) {
                // the helper is optional
            }
            java12Support = u12obj;
        } else java12Support = null;

        JAVA11AWT_CLASS = awtClass[0];
        POPUP_MENU_CLASS = awtClass[1];
        JAVA11AWT_OBJ = awtObj;
    }

    /**
     * Needs both the PopupMenu class and the helper instance. If either failed to load in the
     * static block, popups are not offered.
     */
    public static boolean hasPopups() {
        return POPUP_MENU_CLASS != null && JAVA11AWT_OBJ != null;
    }

    /**
       Number of additional molecule viewer windows opened so far.
       Used for placing the windows.
     */

    private int molViewCount = 0;

    /**
     * Set from the "devel" parameter in applyParameters through parseBoolean.
     */
    public boolean experimentalEnabled = false;

    /**
     *  Dimension (2 or 3) used for cleaning loaded molecules.
     */

    private int cleanDim = 2;

    /**
     * These defaults equal the second value of each clean option array, so addEditCleanMenu checks
     * "Optimize if needed" and "Fine" on first build.
     */
    public String clean2dOpts = "O1", clean3dOpts = "S{fine}";

    /**
     * Holds the display option word, fonts, thicknesses, set colors and the hiddenLayers mask. The
     * setters below write into it, and most then call refreshView or setDispopts.
     */
    public final MolPainterCommon painterCommon = new MolPainterCommon();

    protected Applet applet;

    protected int debugLevel = 0;

    protected double atomSize = 0.4;

    /**
     * getHelpURL and getQuickHelpURL return these when no parameter overrides them. This class
     * never assigns them.
     */
    protected URL helpURL, quickHelpURL;

    /**
     *  Text scanned by nextToken(); its first character is the separator.
     */

    protected String tokenText;

    /**
     *  Position of the last separator found in tokenText.
     */

    protected int tokenPos;

    /**
     * Non-null for a panel created under another panel. Such a panel shares the parent's
     * Properties, gets null for "mol" and "cell..." parameters missing from them, and forwards
     * several setters to the parent.
     */
    private MolPanel parentPanel;

    /**
     * A list of {@link beldetia.marvin.util.MolLoader} started, one per molecule.
     */

    private Vector loaders = new Vector();

    /**
     * Advanced on every init() call, failed ones included. The first call reads parameters, the
     * second runs startPanel, and later calls match no case in the switch.
     */
    private int initStage = STAGE_INIT;

    /**
     * Guards the incompatible-classes branch of callback, so only the first
     * IncompatibleClassChangeError opens the help page.
     */
    private boolean incompatibleReported = false;

    /**
     *  Import conversions: positive to aromatize/add hydrogens, negative to
     *  dearomatize/remove hydrogens, 0 for none.
     */

    private int aromatizeMode = 0, hydrogenizeMode = 0;

    /**
     * Only ever set to true here, by the 'c' letter of "importConv" or by setAutoClean. While
     * true, molLoaded cleans every molecule, not only those with dimension 0.
     */
    private boolean autoClean = false;

    protected boolean autoScale = false;

    /**
     * Format name for the source editor. menuAction sets it to the document's input format, or to
     * "mrv", when it is still null.
     */
    private String format = null;

    /**
     *  Menu item groups kept in sync with the display options.
     */

    private Vector
        atomBondSetItems = new Vector(), explicitHItems = new Vector(),
        atomSymbolItems = new Vector(),
        graphInvariantItems = new Vector(), atomNumberItems = new Vector(),
        bondLengthItems = new Vector(),
        atomMappingItems = new Vector(), lonePairItems = new Vector(),
        ezLabelItems = new Vector(),
        implicitHItems = new Vector();

    /**
     * Protected because addTransformMenuItems fills it. Each element is a MenuItem[] radio group
     * whose positions follow the label string, not the menu order.
     */
    protected Vector navModeItems = new Vector();

    /**
     * Each element is one MenuItem[] built by addmis, one per menu built. The same option can
     * therefore be shown and synchronized in several menus.
     */
    private Vector
        colorItems = new Vector(), displayStyleItems = new Vector(),
        qualityItems = new Vector(),
        rsLabelItems = new Vector();

    /**
     * Each element is a CheckboxMenuItem[] from addEditCleanMenu, in the same order as the clean
     * label and value arrays.
     */
    private Vector
        clean2dItems = new Vector(),
        clean3dItems = new Vector();

    /**
     * Milliseconds of the most recent showDocumentOnce call, shown or suppressed. 0 means no call
     * yet.
     */
    private long lastErrorTime = 0;

    /**
       Nesting depth of beginHourglass()/endHourglass() calls, and the
       cursor type to be set.
     */

    private int hourglassDepth = 0, cursorType;

    /**
     * Both read 0 until applyParameters sets the defaults of 10 and 0.
     */
    private double animFps, animDelay;

    /**
       Frames waiting for their cursor to be set.
     */

    private Vector cursorRequests = new Vector();

    /**
       A value of 0 means hidden, 1 means visible.
     */

    private Hashtable windowVisibility = new Hashtable();

    /**
       Molecule cache.
       keys: file names
       values: the arrays of Molecule-s loaded from them
     */

    private Hashtable molCache = new Hashtable();

    /**
       Whether every loaded molecule is cached, not only the ones loaded
       through loadMols.
     */

    private boolean cacheAllMols = false;

    /**
     * A child panel reuses its parent's instance, so parameters and settings written by either
     * panel are seen by both.
     */
    private Properties properties;

    /**
     * The JavaScripter module, loaded on first use.
     */

    protected MarvinModule scripterModule = null;

    /**
     * cleanDim is set through the overridable setter before the Properties are chosen.
     */
    public MolPanel(MolPanel parent, int cleanDim) {
        parentPanel = parent;
        setCleanDim(cleanDim);
        properties = (parent != null) ? parent.properties : new Properties();
        // A fixed grey. init copies the panel background into the painter on its first call.
        setBackground(new Color(0xcccccc));
    }

    /**
     * Only the first call records the applet, copies the background into the painter and reads
     * "debug". A non-numeric "debug" value throws from here, before the try block, and initStage
     * does not advance.
     */
    public void init(Applet applet) {
        if (initStage == STAGE_INIT) {
            this.applet = applet;
            Color c = getBackground();
            // The applet's background is used only when the panel has none of its own.
            if (c == null && applet != null) c = applet.getBackground();

            painterCommon.setBackground(c);
            setFont(defaultFont);
            String parValue;
            if ((parValue = getParameter("debug")) != null)
                debugLevel = Integer.parseInt(parValue);
        }

        Throwable throwable = null;
        String msg = null;
        try {
            switch (initStage) {
                case STAGE_INIT:
                    if (debugLevel != 0) System.err.println("INIT");
                    applyParameters();
                    break;
                case STAGE_START:
                    if (debugLevel != 0) System.err.println("START");
                    startPanel();
                    break;
            }
        }
        catch (NumberFormatException e) {
            // Gives the user a message naming the bad value. Any other Throwable is reported with
            // a null message.
            throwable = e;
            msg = "cannot read an applet parameter: \"" + e.getMessage() +
                "\" is not a number";
        } catch (Throwable t) {
            throwable = t;
        }
        if (throwable != null) {
            // The panel's children are removed before the error frame is shown.
            removeAll();
            error(msg, throwable);
        }
        // Incremented even after a failure, so a failed parameter stage is not retried and the
        // next call runs startPanel.
        initStage++;
    }

    /**
     * On start, queues loaders for the comma-separated "loadMols" files not yet cached. Each
     * registered window's counter then moves by one, down on stop and up on start, capped at 1,
     * and the frame is shown only at exactly 1. Example: a visible window goes 1 to 0 on stop and
     * back to 1 on start. A window hidden by hideWindow goes 0 to -1 on stop and to 0 on start, so
     * it stays hidden.
     */
    public void startstop(boolean stop) {
        String parValue;
        if (!stop && (parValue = getParameter("loadMols")) != null) {
            // The leading comma makes ',' the separator that nextToken looks for.
            setTokenText("," + parValue);
            String filename;
            // IDs start at 196608 and rise by one per listed name, cached ones included. callback
            // caches any finished loader with an ID in [196608, 262144), so these results go into
            // molCache.
            int startup = 196608;
            while ((filename = nextTrimmedToken()) != null) {
                if (!molCache.containsKey(filename))
                    startLoader(filename, null, startup, false);
                startup++;
            }
        }

        synchronized (windowVisibility) {
            Frame f;
            int v;
            for (Enumeration e = windowVisibility.keys();
                 e.hasMoreElements();) {
                f = (Frame)e.nextElement();
                v = ((Integer)windowVisibility.get(f)).intValue();
                if (stop) -- v;
                else ++ v;
                if (v > 1) v = 1;
                windowVisibility.put(f, new Integer(v));
                // show(boolean) hides the frame for any count other than 1, including 0 and
                // negative values.
                f.show(v == 1);
            }
        }
    }

    /**
       Hides and disposes a window.
       Callers synchronize on windowVisibility.
     */

    private static void disposeWindow(Frame f) {
        f.hide();
        f.dispose();
    }

    /**
       Unregisters and disposes a window.
     */

    public final void unregWindow(Frame f) {
        // The entry is removed first, under the same lock, so a later startstop cannot show the
        // disposed frame again.
        synchronized (windowVisibility) {
            windowVisibility.remove(f);
            disposeWindow(f);
        }
    }

    /**
       Disposes and unregisters all registered windows.
     */

    public final void unregWindows() {
        // The enumeration only reads the table, and clear() runs after the loop under the same
        // lock, so no entry is missed.
        synchronized (windowVisibility) {
            Enumeration e = windowVisibility.keys();
            while (e.hasMoreElements()) disposeWindow((Frame)e.nextElement());
            windowVisibility.clear();
        }
    }

    /**
       Registers the window as visible, then shows and focuses it.
     */

    public final void showWindow(Frame f) {
        synchronized (windowVisibility) {
            // 1 is the visible value that startstop keeps at its cap.
            windowVisibility.put(f, new Integer(1));
            // When the 1.2 helper was loaded, the frame is passed to its "unminimizeFrame"
            // callback before it is shown.
            if (f instanceof Frame && java12Support != null)
                java12Support.callback("unminimizeFrame", f);

            f.show();
            // changeFocus skips requestFocus on the runtime flagged by NETSCAPE_FOCUS_CRASH_BUG.
            changeFocus(f);
        }
    }

    public final void hideWindow(Frame f) {
        // A null frame is ignored. Otherwise the entry becomes 0: a stop/start pair leaves it
        // hidden, but a start alone raises it to 1 and shows it.
        if (f != null)
        synchronized (windowVisibility) {
            windowVisibility.put(f, new Integer(0));
            f.hide();
        }
    }

    public Applet getApplet() {
        return applet;
    }

    /**
     * Keys are lowercased to match the lowercase lookup in getParameter. A key that differs only
     * in case replaces the earlier entry.
     */
    public void setProperties(Properties dummy) {
        Enumeration e = dummy.propertyNames();
        String keyName;
        while (e.hasMoreElements())
            properties.put((keyName = (String)e.nextElement()).toLowerCase(),
                dummy.getProperty(keyName));
    }

    public final Properties getProperties() {
        // Returns a clone, so callers cannot add or remove entries in the panel's own table.
        return (Properties)properties.clone();
    }

    /**
     * The name is lowercased and split on '|' into alternatives, tried left to right: first in
     * properties, then in the applet's parameters. The first non-null value is decoded with
     * EncodingUtil.decodeJavascriptEscaped. Example: "background|bgcolor" gives the "background"
     * value if set, else "bgcolor". In a child panel, a "mol" or "cell..." alternative missing
     * from properties returns null at once, without trying later alternatives.
     */
    public final String getParameter(String paramName) {
        String a;

        paramName = paramName.toLowerCase();
        StringTokenizer st = new StringTokenizer(paramName, "|");
        while (st.hasMoreTokens()) {
            paramName = st.nextToken();

            a = properties.getProperty(paramName);

            if (a == null && applet != null) {
                if (parentPanel != null && (
                        paramName.equals("mol") ||
                        paramName.startsWith("cell"))) return null;
                a = applet.getParameter(paramName);
            }
            if (a != null) return EncodingUtil.decodeJavascriptEscaped(a);
        }
        return null;
    }

    public Color getMolbg() {
        return painterCommon.getBackground();
    }

    public void setMolbg(Color c) {
        Color old = painterCommon.getBackground();
        painterCommon.setBackground(c);
        // A refresh happens when no color was stored before or the new color differs.
        boolean changed = old == null || !c.equals(old);
        if (changed) refreshView();
    }

    public final boolean mouseEnter(Event e, int x, int y) {
        // Only MolButton targets change the status line; a null toggle label shows as an empty
        // string. The method returns true for every target.
        if (e.target instanceof MolButton) {
            String s = ((MolButton)e.target).getToggleLabel();

            if (s == null) s = "";
            showStatus(s);
        }
        return true;
    }

    public int getDispopts() {
        return painterCommon.getOptions();
    }

    /**
     * Synchronizes every registered menu group with the new option word, then stores the word in
     * the painter. For radio groups, the checkbox at the old index (old & mask) >> shift is
     * unchecked and the one at the new index checked, when the index is within the array and the
     * item is non-null. A group whose items are all null is skipped. Flag groups each follow their
     * single bit. Last, implicit-H items are enabled only while the painter reports simple
     * rendering.
     */
    public synchronized void setDispopts(int dispopts) {
        int
                oldOptions = painterCommon.getOptions(),
                mask, sh;
        CheckboxMenuItem item;
        // radio groups: mask and shift of the option field for each group
        Vector fields[] = {
                implicitHItems, navModeItems, colorItems,
                displayStyleItems, qualityItems, rsLabelItems
        };
        // Mask and shift pairs, one pair per group in the order of fields. Example: navModeItems
        // uses mask 56 (binary 111000) and shift 3, so an option word containing 0x18 selects
        // (0x18 & 56) >> 3 = 3, entry 3 of the item array.
        int reverseIndex[] = {
            3, 0,
            56, 3,
            192, 6,
            917504, 17,
            8388608, 23,
            49152, 14
        };

        for (int i1, i2 = 0; i2 < fields.length; i2++) {
            for (i1 = 0; i1 < fields[i2].size(); i1++) {

                mask = reverseIndex[2 * i2];
                sh = reverseIndex[2 * i2 + 1];

                MenuItem items[] = (MenuItem[])fields[i2].elementAt(i1);
                boolean menuEnabled = false;
                for (int i3 = 0; i3 < items.length; i3++)
                    if (items[i3] != null) menuEnabled = true;
                if (!menuEnabled) continue;

                // The index is checked against the array length. The display style field (mask
                // 917504, shift 17) can yield 0 to 7 but its group has five items, so indexes 5 to
                // 7 leave every checkbox alone.
                if ((oldOptions & mask) >> sh < items.length)
                if ((item = (CheckboxMenuItem)items[(oldOptions & mask) >> sh]) != null)
                    item.setState(false);
                if ((dispopts & mask) >> sh < items.length)
                if ((item = (CheckboxMenuItem)items[(dispopts & mask) >> sh]) != null)
                    item.setState(true);

            }
        }

        // For flag groups each Vector element is a single CheckboxMenuItem, not an array. The bit
        // for the group at index i is entry i of the int array below.
        fields = new Vector[] {
            atomBondSetItems, explicitHItems,
            atomSymbolItems,
            graphInvariantItems, atomNumberItems,
            atomMappingItems, lonePairItems, bondLengthItems,
            ezLabelItems
        };
        // The same bits, in the same order, as flagShifts in menuAction. Both lists must stay
        // aligned with their Vector arrays.
        reverseIndex = new int[] {
            256, 4,
            1024,
            512, 2048,
            4096, 16777216, 8192, 65536
        };

        // as boolean flag fields
        for (int i1, i2 = 0; i2 < fields.length; i2++) {
            for (i1 = 0; i1 < fields[i2].size(); i1++) {
                item = (CheckboxMenuItem)fields[i2].elementAt(i1);
                if (item != null) item.setState((dispopts & reverseIndex[i2]) != 0);
            }
        }

        // Stored before the loop below, so isSimpleRendering is queried after the new word is in
        // place.
        painterCommon.setOptions(dispopts);

        for (int i = 0; i < implicitHItems.size(); i++) {
            MenuItem items[] = (MenuItem[])implicitHItems.elementAt(i);
            for (int j = 0; j < items.length; j++) {
                if (items[j] != null)
                    items[j].enable(painterCommon.isSimpleRendering());
            }
        }
    }

    /**
     * A set bit in the 64-bit hiddenLayers mask means the set is hidden. Java uses only the low
     * six bits of a long shift count, so id 64 tests bit 0.
     */
    public boolean isAtomSetVisible(int id) {
        return (painterCommon.hiddenLayers & (1L << id)) == 0;
    }

    /**
     * Clearing the bit shows the set and setting it hides it. refreshView runs only when the mask
     * actually changed.
     */
    public void setAtomSetVisible(int id, boolean v) {
        long old = painterCommon.hiddenLayers,
            hl = v ? (old &~ (1L << id)) : (old | (1L << id));
        boolean toBeSet = old != hl;
        if (toBeSet) {
            painterCommon.hiddenLayers = hl;
            refreshView();
        }
    }

    /**
     * Refreshes only when c differs from the painter's current color for this id. No range check
     * is done on id here.
     */
    public synchronized void setAtomSetColor(int id, Color c) {
        Color old = painterCommon.getAtomSetColor(id, (MDocument)null);
        boolean toBeSet = !c.equals(old);
        if (toBeSet) {
            painterCommon.setAtomSetColor(id, c);
            refreshView();
        }
    }

    public synchronized void setBondSetColor(int id, Color c) {
        // Only ids 1 to 63 are accepted. Anything else throws IllegalArgumentException before the
        // painter is touched.
        if (id < 1 || id > 63) throw new IllegalArgumentException(
            "invalid bond set sequence number " + id);
        Color old = painterCommon.getBondSetColor(id, (MDocument)null);
        boolean toBeSet = !c.equals(old);
        if (toBeSet) {
            painterCommon.setBondSetColor(id, c);
            refreshView();
        }
    }

    public synchronized double getAtomsize() {
        return atomSize;
    }

    /**
     * No refresh is triggered. A changed value is stored under "atomsize" and pushed up the parent
     * chain; each level stops when it already holds the value.
     */
    public synchronized void setAtomsize(double dbl) {
        if (atomSize != dbl) {
            atomSize = dbl;
            properties.put("atomsize", String.valueOf(dbl));
            if (parentPanel != null) parentPanel.setAtomsize(dbl);
        }
    }

    public synchronized Font getAtomFont() {
        return painterCommon.getPlainFont();
    }

    public synchronized void setAtomFont(Font font) {
        // The font's family name is stored under "baseFont".
        painterCommon.setFonts(font);
        properties.put("baseFont", GraphicsUtil.getFontFamily(font));
    }

    public synchronized double getWireThickness() {
        return painterCommon.getWireThickness();
    }

    public synchronized void setWireThickness(double dbl) {
        // Same pattern as setAtomsize: store in the painter and Properties, forward to the parent
        // only when the value changed, no refresh.
        if (painterCommon.getWireThickness() != dbl) {
            painterCommon.setWireThickness(dbl);
            properties.put("wireThickness", String.valueOf(dbl));
            if (parentPanel != null) parentPanel.setWireThickness(dbl);
        }
    }

    public synchronized double getStickThickness() {
        return painterCommon.getStickThickness();
    }

    public synchronized void setStickThickness(double thickness) {
        // Changed values reach the painter, the "stickThickness" entry and the parent panel.
        if (painterCommon.getStickThickness() != thickness) {
            painterCommon.setStickThickness(thickness);
            properties.put("stickThickness", String.valueOf(thickness));
            if (parentPanel != null) parentPanel.setStickThickness(thickness);
        }
    }

    public synchronized double getBallRadius() {
        return painterCommon.getBallRadius();
    }

    public synchronized void setBallRadius(double ballRadius) {
        // Changed values reach the painter, the "ballRadius" entry and the parent panel.
        if (painterCommon.getBallRadius() != ballRadius) {
            painterCommon.setBallRadius(ballRadius);
            properties.put("ballRadius", String.valueOf(ballRadius));
            if (parentPanel != null) parentPanel.setBallRadius(ballRadius);
        }
    }

    public String getAnyBond() {
        return painterCommon.getAnyBondStyle();
    }

    public synchronized void setAnyBond(String code) {
        int oldOpts = painterCommon.getOptions();
        painterCommon.setAnyBondStyle(code);
        // Refreshes only if setAnyBondStyle changed the option word.
        if (painterCommon.getOptions() != oldOpts) refreshView();
    }

    public boolean isBondDraggedAlong() {
        // An absent parameter means true. A present value is true only for true, on or all, as
        // decided by parseBoolean.
        String val = getParameter("bonddraggedalong");
        if (val != null) {
            try {
                return parseBoolean(val);
            } catch (NumberFormatException e) {}
        }
        return true;
    }

    public synchronized void setBondDraggedAlong(boolean v) {
        // The lowercase key lets getParameter, which lowercases names, read the value back.
        properties.put("bonddraggedalong", String.valueOf(v));
    }

    public boolean isReactionErrorVisible() {
        String val = getParameter("reactionErrorVisible");
        // An absent parameter counts as visible.
        return val == null || parseBoolean(val);
    }

    public synchronized void setReactionErrorVisible(boolean v) {
        properties.put("reactionerrorvisible", String.valueOf(v));
    }

    public boolean isValenceErrorVisible() {
        String val = getParameter("valenceErrorVisible");
        // An absent parameter counts as visible.
        return val == null || parseBoolean(val);
    }

    public synchronized void setValenceErrorVisible(boolean v) {
        properties.put("valenceerrorvisible", String.valueOf(v));
    }

    public boolean getAutoClean() {
        return autoClean;
    }

    public void setAutoClean(boolean ac) {
        autoClean = ac;
    }

    public synchronized void setAutoScale(boolean autoscale) {
        this.autoScale = autoscale;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String mname) {
        format = mname;
    }

    public synchronized void setChiralitySupport(int code) {
        // The code fills bits 14 and 15 (mask 0xc000). Example: code 2 gives 2 << 14 = 0x8000,
        // leaving every other bit of the current word unchanged.
        setDispopts((painterCommon.getOptions() &~ 0xc000) | (code << 14));
    }

    public void setEzVisible(boolean vis) {
        // 0x10000 is the bit that ezLabelItems follows in setDispopts, so the E/Z checkboxes
        // update too.
        int bit = vis ? 0x10000 : 0;

        synchronized (this) {
            setDispopts((painterCommon.getOptions() &~ 0x10000) | bit);
        }
    }

    public void setBondLengthVisible(boolean vis) {
        // 0x2000 is the bit that bondLengthItems follows, so its checkboxes update too.
        int bit = vis ? 0x2000 : 0;

        synchronized (this) {
            setDispopts((painterCommon.getOptions() &~ 0x2000) | bit);
        }
    }

    /**
     *  Starts loading a molecule file. At most two loaders run at the same
     *  time; the others wait until a running one finishes.
     */

    public final void startLoader(String filemap, String f,
            long retrieveID, boolean deferCleaning) {
        InputStream mols = null;
        // A null or blank name starts nothing and leaves the hourglass alone.
        if (filemap == null || filemap.trim().length() == 0) return;

        // When not deferring, a null format string is taken from a brace suffix of filemap via
        // splitBraceSuffix, defaulting to "", and a class-path resource stream is tried. Deferred
        // loads keep f as given and pass no stream.
        if (!deferCleaning) {
            if (f == null) {
                String parts[] = MolLoader.splitBraceSuffix(filemap);
                filemap = parts[0];
                f = parts[1] == null ? "" : parts[1];
            }
            mols = getResourceStream(filemap);
        }
        // Each created loader holds one hourglass level until callback("MolLoaderFinished") calls
        // endHourglass. A failed creation gives the level back in the finally block.
        beginHourglass();
        MolLoader loader = null;
        try {
            loader = createLoader(mols, filemap, retrieveID, f, deferCleaning);
        } catch (SecurityException e) {
            error("Cannot load molecule file " + filemap + "\n\n" + THREAD_SECURITY_MESSAGE, e);
        } catch (MalformedURLException e) {
            error("Cannot form valid URL for molecule file loading.\n" +
                    "Filename: " + filemap + "\nInternal molecule id: " + retrieveID,
                e);
        } finally {
            // A return inside finally replaces any unchecked exception thrown by createLoader, so
            // such exceptions stop here as well.
            if (loader == null) {
                endHourglass();
                return;
            }
        }

        synchronized (loaders) {
            loaders.addElement(loader);
            // A loader that already has content runs on the calling thread. Any other loader
            // starts a thread only while fewer than two listed loaders are running; otherwise it
            // waits in the list until callback starts it. Example: with two running, a third
            // waits.
            if (!loader.hasContent()) {
                int running = 0;
                for (int i2 = 0; i2 < loaders.size(); i2++) {
                    if (((MolLoader)loaders.elementAt(i2)).isRunning()) running++;
                }
                if (running < 2) loader.start();
            } else loader.run();
        }
    }

    private InputStream getResourceStream(String filemap) {
        // Returns null, meaning load by URL, on a 1.0 runtime, for names MolLoader does not treat
        // as file names, and for names already cached.
        if (JAVA10_RUNTIME || !MolLoader.isFileName(filemap) ||
                molCache.containsKey(filemap)) return null;

        InputStream mols = null;
        if (java11Support == null) {
            if (debugLevel > 1) System.err.println("Cannot get resource " + filemap + ": Java 1.1 support (U) not loaded");
        } else {
            beginHourglass();
            try {
                // Passes the name and the applet's class to the helper's "getResourceAsStream"
                // callback. Any Throwable, including one from a null applet, leaves the result
                // null.
                mols = (InputStream)java11Support.callback(
                    "getResourceAsStream", new Object[] { filemap, applet.getClass() });
            } catch (Throwable t) {
            } finally {
                endHourglass();
            }
            if (mols == null)
                if (debugLevel > 1) System.err.println("getResourceAsStream failed: " + filemap);
        }
        return mols;
    }

    private MolLoader createLoader(InputStream mols, String filemap, long retrieveID, String f, boolean deferLoading) throws MalformedURLException, SecurityException {
            MolLoader loader = null;
            URL baseURL = null;
            // IDs from 65536 to 65791 get an "S" option appended, after a comma when options
            // already exist. Example: "" becomes "S" and "x" becomes "x,S".
            if (retrieveID >= 65536L && retrieveID < 65792L) {
                if (f == null) f = "S";
                else {
                    if (f.length() > 0) f += ",";
                    f += "S";
                }
            }
            // For a stream, a missing format prefix is taken from the file extension. If that
            // gives format F and the options were O, f becomes "F:O"; if it gives nothing, f stays
            // as it was.
            if (mols != null) {
                String f2[] = MolLoader.splitFormatPrefix(f);
                if (f2[0] == null && (f2[0] = MolLoader.formatFromExtension(filemap)) != null) {
                    f = f2[0] + ":";
                    if (f2[1] != null) f += f2[1];
                }
                loader = new MolLoader(mols, f, retrieveID, this, deferLoading);
            } else {
                // Names under the templates path resolve against the code base and all others
                // against the document base. Without an applet the base URL is null.
                baseURL = applet == null ? null : (filemap.startsWith("beldetia/marvin/templates/") ? applet.getCodeBase() : applet.getDocumentBase());
                loader = new MolLoader(baseURL, filemap, retrieveID, this, f, deferLoading);
            }

            loader.setModuleName("common.awt.ExceptionFrame");
            return loader;

    }

    /**
     * Dispatches on key. "hourglass" takes "begin" or "end". "error" takes a SecurityException, an
     * IncompatibleClassChangeError or an Object[] pair. "getFromMolCache" looks up by file name.
     * "MolLoaderFinished" finishes a loader. "getParameter", "setAutoScale", "getApplet" and
     * "getDebug" forward to this panel. Any other key returns null.
     */
    public Object callback(String key, Object value) {
        if (key.equals("hourglass")) {
            if (value.equals("begin")) beginHourglass();
            else if (value.equals("end")) endHourglass();
            return Boolean.TRUE;
        } else if (key.equals("error")) {
            if (value instanceof SecurityException) {
                firewallError((SecurityException)value, null);
            } else if (value instanceof IncompatibleClassChangeError) {
                synchronized (this) {
                    // Checked and set under the lock, so two threads reporting at once still
                    // produce one report.
                    if (incompatibleReported) return null;
                    incompatibleReported = true;
                }
                System.err.println("Incompatible classes. Check your CLASSPATH.");
                ((IncompatibleClassChangeError)value).printStackTrace();
                showDocumentOnce("beldetia/marvin/incompatible-classes.html");
            } else {
                // Otherwise value is an Object[] holding {Throwable, String message} or
                // {SecurityException, URL}; in the URL case the protocol picks the help page in
                // firewallError. A value that is not an Object[] throws ClassCastException here.
                Object args[] = (Object[])value;
                if (args[0] instanceof Throwable) {
                    Throwable t = (Throwable)args[0];
                    if (args[1] instanceof String) {
                        error((String)args[1], t);
                    } else if (args[1] instanceof URL) {
                        URL u = (URL)args[1];
                        firewallError((SecurityException)t, u.getProtocol());
                    }
                }
            }
        } else if (key.equals("getFromMolCache")) {
            Object result = molCache.get(value);
            if (result != null && debugLevel > 0)
                System.err.println("CACHE --> " + value);
            return result;
        } else if (key.equals("MolLoaderFinished")) {
            MolLoader loader = (MolLoader)value;
            endHourglass();

            long retrieveID = loader.getLoaderId();
            String filemap = loader.getSource();
            Molecule mols[] = loader.getMolecules();

            boolean manipulateCache = false;
            manipulateCache |= (retrieveID >= 196608L && retrieveID < 262144L);
            manipulateCache |= cacheAllMols;
            if (manipulateCache && filemap != null && mols != null) {
                int oldSize = molCache.size();
                // put replaces any earlier array for the same file name. The debug line prints
                // only for new keys, detected by the size growing.
                molCache.put(filemap, mols);
                if (debugLevel > 0 && molCache.size() > oldSize)
                    System.err.println("CACHE <-- " + filemap);
            }

            synchronized (loaders) {
                loaders.removeElement(loader);
                loader.clear();
                // start the first waiting loader
                Enumeration e = loaders.elements();
                int activeCount = 0;
                while (e.hasMoreElements()) {
                    MolLoader mloader = (MolLoader)e.nextElement();
                    // At most one waiting loader starts per finished loader, which keeps the
                    // running count from exceeding its earlier level.
                    if (!mloader.isRunning()) {
                        mloader.start();
                        break;
                    }
                }
                return null;
            }
        } else if (key.equals("getParameter")) {
            return getParameter((String)value);
        } else if (key.equals("setAutoScale")) {
            setAutoScale(((Boolean)value).booleanValue());
        } else if (key.equals("getApplet")) {
            return getApplet();
        } else if (key.equals("getDebug")) {
            return new Integer(debugLevel);
        }
        return null;
    }

    /**
     * Loads the view frame module and configures it through callbacks in a fixed order, ending
     * with "newPanel" (3 when vis, else 2) and then "init". If the module cannot be loaded,
     * nothing is shown. The n-th window opens at ((n % 6) * 75, (n % 5) * 75); example: n = 7
     * gives (75, 150).
     */
    public synchronized void setMarvinViewVisible(boolean vis, MDocument mdoc, String mainTitle, String titlep) {
        Frame f = new Frame("Marvin View");
        CallbackIface mvf = null;

        try {
            mvf = (CallbackIface)MarvinModule.load("view.awt.MViewFrame", this);
        } catch (SecurityException e) {
            firewallError(e, null);
        }

        if (mvf != null) {
            mvf.callback("setIndex", new Integer(0));

            mvf.callback("setApplet", getApplet());

            mvf.callback("setMolPanel", this);

            mvf.callback("setSketchDoc", mdoc);
            mvf.callback("setText", mainTitle);

            mvf.callback("newPanel", new Integer(vis ? 3 : 2));
            mvf.callback("init", null);

            f = (Frame)mvf;
            if (titlep != null) f.setTitle(titlep);
            else mvf.callback("setTitle", mdoc);

            f.pack();
            f.move((molViewCount % 6) * 75, (molViewCount % 5) * 75);
            f.resize(400, 400);
            f.show();

            ++ molViewCount;
        }

    }

    /**
     *  Tries the SMILES-like formats in turn and returns the first
     *  successful export with its format name.
     */

    public static String[] trySmilingFormats(Molecule mol)
            throws Throwable {
        // Returns the first format whose export succeeds, paired with that format's name. If all
        // four fail, the first failure is rethrown.
        String smilingFormats[] = new String[] { "smiles", "smarts", "cxsmiles", "cxsmarts" };
        Throwable throwables = null;
        for (int i1 = 0; i1 < smilingFormats.length; i1++) {
            try {
                return new String[] {
                    mol.toFormat(smilingFormats[i1]),
                    smilingFormats[i1] };
            } catch (Throwable t) {
                if (throwables == null) throwables = t;
            }
        }
        if (throwables != null) throw throwables;
        return null;
    }

    /**
     * Exports the main molecule graph while holding its lock. Formats starting with "smiles" try
     * the SMILES-like formats in turn. A SecurityException is rethrown to the caller; any other
     * failure opens the error frame and leaves the clipboard string unchanged.
     */
    public void setMClipboardMol(MDocument mdoc, String format)
            throws SecurityException {
        try {
            Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();
            synchronized (mol.getLock()) {
                String mstr;
                if (format.startsWith("smiles")) {
                    String s[] = trySmilingFormats(mol);
                    mstr = s[0];
                    format = s[1];
                } else mstr = mol.toFormat(format);
                if (mstr != null) mClipboardString = mstr;
            }
        }
        catch (SecurityException e) {
            throw e;
        } catch (Throwable e) {
            error("Cannot export molecule in '" + format + "' format", e);
        }
    }

    public static String getMClipboardString() {
        return mClipboardString;
    }

    public abstract String getProgName();

    public URL getHelpURL() {
        // The parameter value resolves against the document base. A missing parameter or a
        // MalformedURLException falls back to helpURL.
        String parVal = getParameter(getHelpParameterName());
        if (parVal != null)
        try {
            return new URL(applet.getDocumentBase(), parVal);
        } catch (MalformedURLException t) {
        }
        return helpURL;
    }

    public URL getQuickHelpURL() {
        // Same rule as getHelpURL, using the quick-help parameter and quickHelpURL.
        String parVal = getParameter(getQuickHelpParameterName());
        if (parVal != null)
        try {
            return new URL(applet.getDocumentBase(), parVal);
        } catch (MalformedURLException t) {
        }
        return quickHelpURL;
    }

    /**
     * The name of the applet parameter that redefines the help URL.
     */

    protected abstract String getHelpParameterName();

    /**
     * The name of the applet parameter that redefines the quick help URL.
     */

    protected abstract String getQuickHelpParameterName();

    public static void addHelpToPopup(Menu menu) {
        // A null menu is ignored. Otherwise a separator and a "Help" submenu are appended.
        if (menu == null) return;
        menu.add(new MenuItem("-"));
        Menu submenu = new Menu("Help");
        makeHelpMenu(submenu);
        menu.add(submenu);
    }

    public static void makeHelpMenu(Menu menu) {
        if (menu == null) return;
        // store is null, so these items join no option group. menuAction recognizes them by label
        // prefix instead, and "-" becomes a separator.
        addmis(null, false, menu, "/Contents", null);
        addmis(null, false, menu, "/Quick Help" + "/-" + "/About Java VM" + "/About Marvin", null);
    }

    public void setScrollbars() { }

    public int getCleanDim() { return cleanDim; }

    public void setCleanDim(int dim) { this.cleanDim = dim; }

    public String getCleanOpts(int dim) {
        // Any dimension other than 3 gets the 2D options.
        return dim == 3 ? clean3dOpts : clean2dOpts;
    }

    public String getClean2dOpts() { return clean2dOpts; }

    public void setClean2dOpts(String o) {
        // An unknown option string leaves ind at -1. Every checkbox is then unchecked, while the
        // string is still stored and sent to the parent.
        int ind = -1;
        for (int i1 = 0; i1 < clean2dOptionValues.length && ind < 0; i1 ++)
            if ((clean2dOptionValues[i1].equals(o))) ind = i1;
        synchronized (this) {
            properties.put("clean2dOpts", this.clean2dOpts = o);
            for (int i1 = 0; i1 < clean2dItems.size(); i1++) {
                CheckboxMenuItem items[] = (CheckboxMenuItem[])clean2dItems.elementAt(i1);
                for (int i2 = 0; i2 < items.length; i2++) {
                    items[i2].setState(i2 == ind);
                }
            }
        }
        if (parentPanel != null) parentPanel.setClean2dOpts(o);
    }

    public String getClean3dOpts() { return clean3dOpts; }

    public void setClean3dOpts(String o) {
        // Same mapping as setClean2dOpts, against the two 3D values.
        int ind = -1;
        for (int i1 = 0; i1 < clean3dOptionValues.length && ind < 0; i1 ++)
            if ((clean3dOptionValues[i1].equals(o))) ind = i1;
        synchronized (this) {
            properties.put("clean3dOpts", this.clean3dOpts = o);
            for (int i1 = 0; i1 < clean3dItems.size(); i1++) {
                CheckboxMenuItem items[] = (CheckboxMenuItem[])clean3dItems.elementAt(i1);
                for (int i2 = 0; i2 < items.length; i2++) {
                    items[i2].setState(i2 == ind);
                }
            }
        }
        if (parentPanel != null) parentPanel.setClean3dOpts(o);
    }

    public synchronized void setRendering(String code) {
        // The rendering bits replace the field under mask 0xe0000 (bits 17 to 19), the same field
        // displayStyleItems follows with shift 17.
        int bits = MolPainterCommon.renderingModeBits(code);
        setDispopts((painterCommon.getOptions() &~ 0xe0000) | bits);
    }

    public synchronized void setDownWedge(String type) {
        // Searches from the last name down to index 1, so an unmatched type ends at index 0. The
        // index is shifted into bit 20 (mask 0x100000).
        int ind = DispOptConstants.downWedgeNames.length - 1;
        while (ind > 0 && !type.equals(DispOptConstants.downWedgeNames[ind])) -- ind;
        setDispopts((painterCommon.getOptions() &~ 0x100000) | (ind << 20));
        properties.put("downwedge", type);

        if (parentPanel != null) parentPanel.setDownWedge(type);
    }

    public void setAtomSymbolsVisible(boolean vis) {
        int opts = painterCommon.getOptions();
        // 0x400 is the bit that atomSymbolItems follows.
        setDispopts(vis ? (opts | 0x400) : (opts &~ 0x400));
    }

    public void setAtomNumbersVisible(boolean vis) {
        int opts = painterCommon.getOptions();
        // 0x800 is the bit that atomNumberItems follows.
        setDispopts(vis ? (opts | 0x800) : (opts &~ 0x800));
    }

    public void setAtomMappingVisible(boolean vis) {
        int opts = painterCommon.getOptions();
        // 0x1000 is the bit that atomMappingItems follows.
        setDispopts(vis ? (opts | 0x1000) : (opts &~ 0x1000));
    }

    public void setLonePairsVisible(boolean vis) {
        int opts = painterCommon.getOptions();
        // 0x1000000 is the bit that lonePairItems follows.
        setDispopts(vis ? (opts | 0x1000000) : (opts &~ 0x1000000));
    }

    /**
     *  Shows or hides the graph invariants.
     */

    public void setGrinv(boolean vis) {
        int opts = painterCommon.getOptions();
        // 0x200 is the bit that graphInvariantItems follows.
        setDispopts(vis ? (opts | 0x200) : (opts &~ 0x200));
    }

    public synchronized boolean getAutoScale() {
        return autoScale;
    }

    /**
     *  Handles the menu items created by MolPanel. Returns true if the item
     *  was handled.
     */

    public boolean menuAction(MDocument mdoc, Object obj, int index) {
        if (obj instanceof MenuItem) {
            // The returned word is discarded. The group handlers below read the options again
            // themselves.
            painterCommon.getOptions();
            String itemName = ((MenuItem)obj).getLabel();
            Menu parent = (Menu)((MenuItem)obj).getParent();
            String menuName = parent != null ? parent.getLabel() : "";
            // Labels are matched by prefix, in the order tested. Each of these branches returns
            // true, even when loading a module fails.
            if (itemName.startsWith("Source")) {
                CallbackIface ef;
                try {
                    ef = (CallbackIface)MarvinModule.load("common.awt.EditMolfileFrame", this);
                } catch (SecurityException e) {
                    firewallError(e, null);
                    return true;
                }
                // The editor needs a format. The document's input format is used once, or "mrv"
                // when it has none.
                if (format == null) {
                    String inputFormat = mdoc.getInputFormat();
                    setFormat(inputFormat != null ? inputFormat : "mrv");
                }
                ef.callback("setMolPanel", this);
                ef.callback("setIndex", new Integer(index));
                ef.callback("show", mdoc);
                return true;
            }
            if (itemName.startsWith("Preferences")) {
                try {
                    CallbackIface prefs = (CallbackIface)MarvinModule.load("common.awt.Preferences", this);
                    prefs.callback("setMolPanel", this);
                    prefs.callback("show", null);
                } catch (SecurityException e) {
                    firewallError(e, null);
                }
                return true;
            }
            if (itemName.startsWith("Contents")) {
                showHelpPage(0);
                return true;
            }
            if (itemName.startsWith("Quick Help")) {
                showHelpPage(1);
                return true;
            }
            if (itemName.startsWith("About Marvin")) {
                showHelpPage(2);
                return true;
            }
            if (itemName.startsWith("About Java")) {
                showHelpPage(3);
                return true;
            }
            // After changing the background, these two items go on to the checks below, match no
            // group, and the method returns false.
            if (itemName.equals("White background")) {
                setMolbg(new Color(0xffffff));
            } else if (itemName.equals("Black background")) {
                setMolbg(new Color(0x000000));
            } else if (menuName.equals("2D") || menuName.equals("3D")) {
                if (itemName.equals("Wedge bonds")) {
                    toggleWedgeBonds(index);
                    return true;
                }
                // dimension from the submenu label
                setCleanDim(menuName.charAt(menuName.length() - 2) - '0');
                if (itemName.equals("Clean")) applyCleanMenu(index);
            }
        }

        int j = indexOfItem(obj, clean2dItems);
        int k = indexOfItem(obj, clean3dItems);
        // j * k <= 0 holds when exactly one lookup found the item and the other returned -1.
        // Example: j = 2, k = -1 gives -2, so the third 2D option is stored. Both -1 gives 1 and
        // falls through.
        if (j * k <= 0) {
            if (j >= 0) setClean2dOpts(clean2dOptionValues[j]);
            else if (k >= 0) setClean3dOpts(clean3dOptionValues[k]);
            // Picking a clean option also runs the clean at once, with the caller's index.
            applyCleanMenu(index);
            return true;
        }

        // The groups are tried in order. The first that contains the item stores its index under
        // that group's mask and shift, and the method returns true.
        if (
            selectItemOption(obj, implicitHItems, 0, 3) != -1 ||
            selectItemOption(obj, navModeItems, 3, 56) != -1 ||
            selectItemOption(obj, colorItems, 6, 192) != -1 ||
            selectItemOption(obj, displayStyleItems, 17, 917504) != -1 ||
            selectItemOption(obj, qualityItems, 23, 8388608) != -1 ||
            selectItemOption(obj, rsLabelItems, 14, 49152) != -1) {
            // the item belonged to a group
            return true;
        }

        synchronized (this) {
            // not a group item
            Vector
                flags[] = {
                atomBondSetItems,
                explicitHItems,
                atomSymbolItems,
                graphInvariantItems,
                atomNumberItems,
                atomMappingItems,
                lonePairItems,
                bondLengthItems,
                ezLabelItems
            };
            int
                flagShifts[] = {
                256,
                4,
                1024,
                512,
                2048,
                4096,
                16777216,
                8192,
                65536
            };

            int newOpts = painterCommon.getOptions();
            for (int i = 0; i < flags.length; i++) {
                for (j = 0; j < flags[i].size(); j++) {
                    CheckboxMenuItem item = (CheckboxMenuItem)flags[i].elementAt(j);

                    if (obj == item && obj != null) {
                        // The new bit follows the checkbox's current state, and the whole word is
                        // applied through setDispopts so every copy of the item in other menus
                        // updates.
                        newOpts = (newOpts &~ flagShifts[i]) | (item.getState() ? flagShifts[i] : 0);
                        setDispopts(newOpts);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void showStatus(String msg) { applet.showStatus(msg); }

    /**
     * @param type  0:Contents, 1:QuickHelp, 2:AboutMarvin, 3:AboutVM
     */

    protected void showHelpPage(int type) {
        // The hourglass is held for the whole call. Types 0 and 1 open a URL in a "_blank" browser
        // window; 2 and 3 load a module and send it "show".
        beginHourglass();
        try {
            if (type == 0) {
                applet.getAppletContext().showDocument(getHelpURL(), "_blank");
            } else if (type == 1) {
                applet.getAppletContext().showDocument(getQuickHelpURL(), "_blank");
            } else {
                String pfx = "common.awt.";
                ((CallbackIface)MarvinModule.load(pfx + (type == 2 ? "About" : "AboutJVM"), this)).callback("show", this);
            }
        } catch (SecurityException e) {
            firewallError(e, null);
        } finally {
            endHourglass();
        }
    }

    public Menu addEditAddOrRemoveMenu(Menu menu, boolean adding) {
        // The "Explicit H Atoms" item is not handled by menuAction in this class.
        Menu adrem = new Menu(adding ? "Add" : "Remove");
        menu.add(adrem);
        adrem.add(new MenuItem("Explicit H Atoms"));
        return adrem;
    }

    public void addEditBondsMenu(Menu menu) {
        // None of these labels is handled by menuAction in this class.
        Menu bonds = new Menu("Bonds");
        menu.add(bonds);
        bonds.add(new MenuItem("Aromatize"));
        bonds.add(new MenuItem("Daylight Aromatize"));
        bonds.add(new MenuItem("Dearomatize"));
    }

    public void makeEditSgroupMenu(Menu editMenu) {
        editMenu.add(new MenuItem("Contract"));
        editMenu.add(new MenuItem("Expand"));
    }

    /**
     * Builds a "2D" submenu with Clean, the three option checkboxes and Wedge bonds, and a "3D"
     * submenu with Clean and the two options. menuAction relies on those exact submenu labels to
     * set cleanDim. Each call adds one array to each clean group.
     */
    public void addEditCleanMenu(Menu menu) {
        Menu subm, clean = new Menu("Clean");
        menu.add(clean);

        clean.add(subm = new Menu("2D"));
        subm.add(new MenuItem("Clean"));
        subm.add(new MenuItem("-"));

        CheckboxMenuItem items[] = new CheckboxMenuItem[clean2dLabels.length];
        for (int i = 0; i < clean2dLabels.length; i++) {
            subm.add(items[i] = new CheckboxMenuItem(clean2dLabels[i]));
            // The initial checks follow the current option strings, so a panel built after
            // setClean2dOpts shows the right choice.
            items[i].setState(clean2dOptionValues[i].equals(clean2dOpts));
        }
        clean2dItems.addElement(items);
        subm.add(new MenuItem("-"));
        subm.add(new MenuItem ("Wedge bonds"));
        clean.add(subm = new Menu("3D"));
        subm.add(new MenuItem("Clean"));
        subm.add(new MenuItem("-"));
        items = new CheckboxMenuItem[clean3dLabels.length];
        for (int i = 0; i < clean3dLabels.length; i++) {
            subm.add(items[i] = new CheckboxMenuItem(clean3dLabels[i]));
            items[i].setState(clean3dOptionValues[i].equals(clean3dOpts));
        }
        clean3dItems.addElement(items);

    }

    public void addViewSubmenus(Menu parent) {
        Menu m, subm;
        CheckboxMenuItem xitem;
        MenuItem items[];

        parent.add(subm = new Menu("Display"));

        subm.add(xitem = new CheckboxMenuItem("Atom Symbols (3D)"));
        atomSymbolItems.addElement(xitem);

        subm.add(new MenuItem("-"));
        items = addmis(displayStyleItems, true, subm, "/Wireframe/Wireframe with Knobs/Sticks/Ball and Stick/Spacefill", null);
        subm.add(new MenuItem("-"));
        subm.add(m = new Menu("Quality"));
        items = addmis(qualityItems, true, m, "/Low/High", null);
        // The same prefixes that gate java12Support; on those runtimes both quality choices are
        // greyed out.
        if (javaVersion.startsWith("1.0") || javaVersion.startsWith("1.1")) {
            items[0].enable(false);
            items[1].enable(false);
        }

        parent.add(m = new Menu("Colors"));
        items = addmis(colorItems, true, m, "/Monochrome/CPK/Shapely/Group", null);
        m.add(new MenuItem("-"));

        m.add(xitem = new CheckboxMenuItem("Atom/Bond Sets"));
        atomBondSetItems.addElement(xitem);
        m.add(new MenuItem("-"));
        m.add(new MenuItem("White background"));
        m.add(new MenuItem("Black background"));

        parent.add(m = new Menu("Hydrogens"));
        // A plain item used as a heading. It belongs to no group, so choosing it changes nothing
        // here.
        m.add(new MenuItem("Implicit:"));
        items = addmis(implicitHItems, true, m, "/Off/On Heteroatoms/On Hetero or Terminal/All", null);
        for (int i = 0; i < items.length; i++) {
            items[i].enable(painterCommon.isSimpleRendering());
        }
        m.add(new MenuItem("-"));
        m.add(xitem = new CheckboxMenuItem("Explicit"));
        explicitHItems.addElement(xitem);

        parent.add(m = new Menu("Misc"));
        addMiscMenuItems(m);

        // update the states of the new items
        setDispopts(painterCommon.getOptions());

    }

    /**
     * Mapping and lone-pair checkboxes take their state from the painter here. Callers such as
     * addViewSubmenus sync the rest through setDispopts afterwards.
     */
    protected void addMiscMenuItems(Menu m) {
        CheckboxMenuItem xitem;
        MenuItem items[];

        m.add(xitem = new CheckboxMenuItem("Atom Numbers"));
        atomNumberItems.addElement(xitem);
        m.add(xitem = new CheckboxMenuItem("Atom Mapping"));
        xitem.setState(painterCommon.isAtomMappingVisible());
        atomMappingItems.addElement(xitem);

        m.add(xitem = new CheckboxMenuItem("Lone Pairs"));
        xitem.setState(painterCommon.isLonePairsVisible());
        lonePairItems.addElement(xitem);

        m.add(xitem = new CheckboxMenuItem("Graph Invariants"));
        graphInvariantItems.addElement(xitem);
        m.add(xitem = new CheckboxMenuItem("E/Z Labels"));
        ezLabelItems.addElement(xitem);
        m.add(xitem = new CheckboxMenuItem("Bond Lengths"));
        bondLengthItems.addElement(xitem);

        m.add(new MenuItem("-"));

        m.add(m = new Menu("R/S Labels"));
        // Three entries map to indexes 0 to 2 of the field under mask 49152 (0xc000), shift 14.
        items = addmis(rsLabelItems, true, m, "/None/Absolute Stereo/All", null);

    }

    public abstract void addTransformViewMenuItems(Menu m);

    protected void addTransformMenuItems(Menu subm, int fullmap[]) {
        // '|' is the separator because "Zoom/Rotate" contains '/'. fullmap can reorder or drop
        // items, but group indexes still follow this label order.
        addmis(navModeItems, true, subm, "|Translate|Zoom/Rotate|Rotate about Z|Rotate in 3D", fullmap);
        setDispopts(painterCommon.getOptions());
    }

    /**
       Increments the hourglass depth; the wait cursor is requested on the
       first level.
     */

    public final synchronized void beginHourglass() {
        // Only the step from depth 0 to 1 requests a cursor. Example: begin, begin, end, end
        // requests the cursor at the first begin and the last end only.
        ++hourglassDepth;
        if (hourglassDepth <= 1) refreshCursor();
    }

    /**
     *  Decrements the hourglass depth; the cursor is refreshed when it
     *  reaches zero.
     */

    public final synchronized void endHourglass() {
        --hourglassDepth;

        // A negative depth after unmatched end calls also requests the default cursor.
        if (hourglassDepth <= 0) refreshCursor();
    }

    /**
     * Uses the file-security page when the protocol is "file", whether given directly or, when
     * null, taken from the code base; otherwise the firewall page. Pages are rate-limited by
     * showDocumentOnce, and nothing is shown without an applet.
     */
    public void firewallError(SecurityException e, String protocol) {
        e.printStackTrace();
        if (applet != null) {
            String fname;
            URL cbase = applet.getCodeBase();
            if ((protocol == null && cbase.getProtocol().equals("file")) || (protocol != null && protocol.equals("file")))
                fname = "beldetia/marvin/filesecurity.html";
            else fname = "beldetia/marvin/firewall.html";
            showDocumentOnce(fname);
        }
    }

    /**
     * Shows the message and exception in a loaded frame module. A SecurityException while loading
     * goes to firewallError. An IncompatibleClassChangeError prints the original exception and
     * goes through callback's one-time report.
     */
    public void error(String message, Throwable e) {
        try {
            CallbackIface ef = (CallbackIface)MarvinModule.load("common.awt.ExceptionFrame", this);
            ef.callback("setMessage", message);
            ef.callback("setException", e);
            ef.callback("show", this);
        } catch (SecurityException e0) {
            firewallError(e0, null);
        } catch (IncompatibleClassChangeError cce) {
            if (e != null) e.printStackTrace();
            callback("error", cce);
        }
    }

    /**
     * Serves the oldest queued frame, but reads cursorType as it is now, so a later request may
     * already have changed it. Frame.DEFAULT_CURSOR (0) is passed on to setCursorType as -1.
     */
    public final void run() {
        Frame f;
        synchronized (cursorRequests) {
            f = (Frame)cursorRequests.elementAt(0);
            cursorRequests.removeElementAt(0);
        }
        f.setCursor(cursorType);
        setCursorType(cursorType == 0 ? -1 : cursorType);
    }

    /**
     * Reads parameters in a fixed order, and later ones override earlier ones. Example:
     * "clean2dOpts" replaces the 2D value set by "cleanOpts". Color scheme, set coloring and
     * quality are gathered into one word and applied by a single setDispopts before the other
     * setters run. Number format failures reach init, which reports them.
     */
    protected void applyParameters()
            throws Throwable {
        String parValue;
        if ((parValue = getParameter("devel")) != null)
            experimentalEnabled = parseBoolean(parValue);
        // Only "#rrggbb" values are used, parsed as hex; "#ff0000" gives 0xff0000. Values without
        // a leading '#' are ignored.
        if ((parValue = getParameter("background|bgcolor")) != null && parValue.length() != 0 && parValue.charAt(0) == '#')
            setBackground(new Color(Integer.parseInt(parValue.substring(1), 16)));

        if ((parValue = getParameter("cleanDim")) != null)
            setCleanDim(Integer.parseInt(parValue));

        // Applies to whichever dimension "cleanDim" just chose, so that parameter must be read
        // first. "O0" and "OD" become the 3D strings "S{fast}" and "S{fine}".
        if ((parValue = getParameter("cleanOpts")) != null) {
            if (cleanDim == 3) {
                if (parValue.equals("O0")) parValue = "S{fast}";
                else if (parValue.equals("OD")) parValue = "S{fine}";
                setClean3dOpts(parValue);
            } else setClean2dOpts(parValue);
        }
        if ((parValue = getParameter("clean2dOpts")) != null)
            setClean2dOpts(parValue);
        if ((parValue = getParameter("clean3dOpts")) != null) {
            if (parValue.equals("O0")) parValue = "S{fast}";
            else if (parValue.equals("OD")) parValue = "S{fine}";
            setClean3dOpts(parValue);
        }

        if ((parValue = getParameter("molbg")) != null && parValue.length() != 0 && parValue.charAt(0) == '#') setMolbg(new Color(Integer.parseInt(parValue.substring(1), 16)));

        if ((parValue = getParameter("atomFont")) != null) setAtomFont(new Font(parValue, Font.PLAIN, 12));

        // Written straight to the field, unlike setAtomsize, so neither Properties nor the parent
        // panel is updated.
        if ((parValue = getParameter("atomsize")) != null)
            atomSize = Double.valueOf(parValue).doubleValue();

        if ((parValue = getParameter("bondWidth")) != null)
            painterCommon.setBondWidth(Double.valueOf(parValue).doubleValue());

        if ((parValue = getParameter("wireThickness")) != null)
            painterCommon.setWireThickness(Double.valueOf(parValue).doubleValue());

        if ((parValue = getParameter("stickThickness")) != null)
            painterCommon.setStickThickness(Double.valueOf(parValue).doubleValue());

        if ((parValue = getParameter("ballRadius")) != null)
            painterCommon.setBallRadius(Double.valueOf(parValue).doubleValue());

        if ((parValue = getParameter("molFormat")) != null) format = parValue;

        // Starts with all 64 sets hidden and clears one bit per listed id. Example: "0,2" leaves
        // bits 0 and 2 clear. An empty entry throws NumberFormatException.
        if ((parValue = getParameter("showSets")) != null) {
            setTokenText("," + parValue);
            long lval = 0xffffffffffffffffL;
            while ((parValue = nextToken()) != null)
                lval &= ~ (1L << Integer.parseInt(parValue));
            painterCommon.hiddenLayers = lval;
        }
        // Each comma-separated module name is loaded now. A null result only prints a message, so
        // the other names are still tried.
        if ((parValue = getParameter("preload")) != null) {
            setTokenText("," + parValue);
            while ((parValue = nextToken()) != null) {
                try {
                    if (MarvinModule.load(parValue, this) == null)
                        System.err.println("Cannot preload module: " + parValue);
                } catch (SecurityException e) {
                    firewallError(e, null);
                }
            }
        }

        if ((parValue = getParameter("cacheMols")) != null)
            cacheAllMols = parseBoolean(parValue);

        int dispopts = painterCommon.getOptions(), aindex;
        // An unknown scheme name gives index 0. "atomset" instead clears the scheme bits and sets
        // 0x100, the bit atomBondSetItems follows.
        if ((parValue = getParameter("colorScheme|colors")) != null) {
            aindex = 0;
            for (int i = 0; i < DispOptConstants.atomColorSchemeNames.length; i++)
                if (DispOptConstants.atomColorSchemeNames[i].equals(parValue)) {
                    aindex = i;
                    break;
                }
            if (parValue.equals("atomset"))
                dispopts = (dispopts &~ 0xc0) | 0x100;
            else dispopts = (dispopts &~ 0xc0) | (aindex << 6);
        }
        if ((parValue = getParameter("setColoringEnabled")) != null) {
            if (parseBoolean(parValue)) dispopts |= 0x100;
            else dispopts &= ~ 0x100;
        }
        // The integer is shifted into bit 23; "1" gives 0x800000. Only 0 and 1 fit the one-bit
        // mask.
        if ((parValue = getParameter("dispQuality")) != null)
            dispopts = (dispopts &~ 0x800000) | (Integer.parseInt(parValue) << 23);

        // The setters below start from the word stored here and each calls setDispopts on the
        // current word.
        setDispopts(dispopts);

        if ((parValue = getParameter("rendering")) != null)
            setRendering(parValue);

        if ((parValue = getParameter("autoscale")) != null)
            setAutoScale(parseBoolean(parValue));

        if ((parValue = getParameter("downWedge")) != null)
            setDownWedge(parValue);

        if ((parValue = getParameter("bondDraggedAlong")) != null)
            setBondDraggedAlong(parseBoolean(parValue));
        // Read after "bondDraggedAlong" and overrides it: "0" means dragged along and any other
        // number means not.
        if ((parValue = getParameter("simpView")) != null)
            setBondDraggedAlong(Integer.parseInt(parValue) == 0);

        if ((parValue = getParameter("valenceErrorVisible")) !=
                null) setValenceErrorVisible(parseBoolean(parValue));
        if ((parValue = getParameter("reactionErrorVisible")) !=
                null)
            setReactionErrorVisible(parseBoolean(parValue));

        if ((parValue = getParameter("atomNumbersVisible")) !=
                null)
            setAtomNumbersVisible(Boolean.valueOf(parValue).booleanValue());
        // When absent, atom mapping defaults to visible; atom symbols, a few lines below, do the
        // same.
        if ((parValue = getParameter("atomMappingVisible")) !=
                null)
            setAtomMappingVisible(Boolean.valueOf(parValue).booleanValue());

        else setAtomMappingVisible(true);
        if ((parValue = getParameter("lonePairsVisible")) != null)
            setLonePairsVisible(Boolean.valueOf(parValue).booleanValue());
        if ((parValue = getParameter("label|atomSymbolsVisible")) != null)
            setAtomSymbolsVisible(Boolean.valueOf(parValue).booleanValue());
        else setAtomSymbolsVisible(true);
        if ((parValue = getParameter("grinv")) != null)
            setGrinv(Boolean.valueOf(parValue).booleanValue());

        // Tokens are split on comma, space or tab. Each token starts with a '+' sign, and a sign
        // letter applies to the letters after it. Example: "-aH" sets both modes to -1, and "+a-H"
        // gives aromatize 1 and hydrogenize -1.
        if ((parValue = getParameter("importConv")) != null) {
            StringTokenizer stoken = new StringTokenizer(parValue, ", \t");
            while (stoken.hasMoreTokens()) {
                parValue = stoken.nextToken();
                // '+' or '-' sets the sign for the following letters
                int asco = 1;
                for (int j = 0; j < parValue.length(); j++)
                    switch (parValue.charAt(j)) {
                        case '+':
                        case '-':
                            asco = parValue.charAt(j) == '+' ? 1 : -1;
                            break;
                        case 'a':
                            aromatizeMode = asco;
                            break;
                        case 'H':
                            hydrogenizeMode = asco;
                            break;
                        case 'c':
                            setAutoClean(true);
                            break;

                        default:
                    }
            }
        }

        if ((parValue = getParameter("implicitH")) != null) {
            painterCommon.setImplicitHydrogenMode(parValue);
        }
        // These painter writes bypass setDispopts, so checkbox states do not follow them here.
        if ((parValue = getParameter("explicitH")) != null) {
            int bits = parseBoolean(parValue)
                ? 4
                : 0;
            painterCommon.setOptionBits(bits, 4);
        }
        // The matching name's index goes into bits 3 to 5 (mask 56); index 2 gives 16. An unknown
        // name changes nothing.
        if ((parValue = getParameter("navmode")) != null)
        for (int i1 = 0; i1 < DispOptConstants.mouseDragModeNames.length; i1++) {
        if (DispOptConstants.mouseDragModeNames[i1].equals(parValue)) {
            painterCommon.setOptionBits(i1 << 3, 56);
            break;
        }
        }
        // Names are searched from the end, and the first match is applied through
        // setChiralitySupport.
        if ((parValue = getParameter("chiralitySupport")) != null) {
            for (int i1 = DispOptConstants.chiralitySupportNames.length - 1; i1 >= 0; i1--) {
                if (DispOptConstants.chiralitySupportNames[i1].equals(parValue)) {
                    setChiralitySupport(i1);
                    break;
                }
            }
        }
        if ((parValue = getParameter("ezVisible")) != null)
            setEzVisible(parseBoolean(parValue));
        if ((parValue = getParameter("bondLengthVisible")) != null)
            setBondLengthVisible(parseBoolean(parValue));

        // Ids 0 to 63, each under two alternative names, with "setColorN" tried first. Only
        // "#"-prefixed hex values are used.
        for (int i1 = 0; i1 <= 63; i1++) {
            if ((parValue = getParameter("setColor" + i1 + "|atomSetColor" + i1)) != null && parValue.length() != 0 && parValue.charAt(0) == '#') {
                Color c = new Color(Integer.parseInt(parValue.substring(1), 16));
                painterCommon.setAtomSetColor(i1, c);
            }
        }
        for (int i1 = 0; i1 <= 63; i1++) {
            if ((parValue = getParameter("bondSetColor" + i1)) != null && parValue.length() != 0 && parValue.charAt(0) == '#') {
                Color c = new Color(Integer.parseInt(parValue.substring(1), 16));
                painterCommon.setBondSetColor(i1, c);
            }
        }
        // The defaults are reset on every call, before any parameter overrides them.
        animFps = 10;
        if ((parValue = getParameter("animFPS")) != null)
            animFps = Double.valueOf(parValue).doubleValue();
        animDelay = 0;
        if ((parValue = getParameter("animDelay")) != null)
            animDelay = Double.valueOf(parValue).doubleValue();

    }

    /**
     * Second-stage hook called by init; here it does nothing.
     */
    protected void startPanel() { }

    /**
     *  Sets the text to be tokenized. Its first character is the separator.
     */

    protected final void setTokenText(String s) {
        tokenText = s;
        tokenPos = 0;
    }

    /**
     * Returns the text between tokenPos + 1 and the next separator. When no separator follows,
     * tokenText becomes null so the next call returns null. Example: ",a,,b" yields "a", "", "b",
     * then null.
     */
    protected final String nextToken() {
        if (tokenText == null) return null;
        int p1 = tokenPos + 1;
        int p2 = tokenText.indexOf(tokenText.charAt(0), p1);
        boolean notFound = false;
        if (p2 == -1) {
            notFound = true;
            p2 = tokenText.length();
        }
        String token = tokenText.substring(p1, tokenPos = p2);

        // Tokens containing "M  END" are returned as found; all others are copied character by
        // character into a new string.
        if (token.indexOf("M  END") == -1) {
            StringBuffer buff = new StringBuffer ();
            for (int i1 = 0; i1 < token.length(); i1++) {
                buff.append(token.charAt(i1));
            }
            token = buff.toString();
        }

        if (notFound) tokenText = null;
        if (debugLevel > 2) {
            System.err.print("word at char ");
            System.err.print(p1);
            System.err.print(": \"");
            // Debug output for tokens over 60 characters shows the first 40, "..." and the last
            // 20.
            if (token.length() > 60) {
                System.err.print(token.substring(0, 40));
                System.err.print("...");
                System.err.print(token.substring(token.length() - 20));
            } else System.err.print(token);
            System.err.println('"');
        }
        return token;
    }

    protected final String nextTrimmedToken() {
        String word = nextToken();
        if (word != null) word = word.trim();
        return word;
    }

    /**
     * Blank or missing tokens give str, so this never signals the end of the text.
     */
    protected final String nextNonEmptyTokenOr(String str) {
        String word = nextTrimmedToken();
        if (word == null || word.length() == 0) word = str;
        return word;
    }

    /**
     * Unlike nextNonEmptyTokenOr, the end of the text still gives null, and only a blank token
     * gives def.
     */
    protected final String nextTokenOrDefault(String def) {
        String word = nextTrimmedToken();
        if (word == null) return null;
        else return word.length() == 0 ? def : word;
    }

    /**
     * Steps tokenPos back to the separator before the token just read, so the next nextToken
     * returns it again. Example: on ",a,b" after "a", tokenPos goes from 2 to 0. After the last
     * token tokenText is null and nothing changes.
     */
    protected final void rewindToken() {
        String s = tokenText;
        if (s == null) return;
        while (s.charAt(-- tokenPos) != s.charAt(0));
    }

    /**
     * Hook called with -1 for the default cursor and with Frame.WAIT_CURSOR otherwise.
     */
    public void setCursorType(int ct) { }

    protected void refreshCursor() {
        requestCursor(this);
    }

    /**
       Sets the wait or default cursor on the enclosing frame in a new
       thread, or directly if no thread can be started.
     */

    protected final synchronized void requestCursor(Component c) {
        while (c != null && !(c instanceof Frame)) c = c.getParent();

        // The cursor type follows the depth at the time of the request. One thread is started per
        // request. If thread creation is refused, the oldest queued request is served on the
        // calling thread.
        if (c != null) {
            cursorType = hourglassDepth > 0 ?
                Frame.WAIT_CURSOR :
                Frame.DEFAULT_CURSOR;
            cursorRequests.addElement(c);
            try {
                new Thread(this, "MRV-setCursor").start();
            } catch (SecurityException e) {
                Frame f;
                System.err.print("security -> cannot start cursor setting thread -> DEADLOCK danger...");
                System.err.flush();
                synchronized (cursorRequests) {
                    f = (Frame)cursorRequests.elementAt(0);
                    cursorRequests.removeElementAt(0);
                }
                f.setCursor(cursorType);
                setCursorType(cursorType == 0 ? -1 : cursorType);
                System.err.println(" survived!");
            }
        }
    }

    /**
     * Case-insensitive; only "true", "on" and "all" count as true. "yes", "1" and null give false.
     */
    protected static final boolean parseBoolean(String parValue) {
        if (parValue != null) {
            parValue = parValue.toLowerCase();
            return parValue.equals("true") ||
                        parValue.equals("on") || parValue.equals("all");
        } else return false;
    }

    /**
     *  Applies the import conversions and cleaning to the loaded molecules.
     */

    public void molLoaded(Molecule mols[], long retrieveID) {
        // A null array is ignored without touching the hourglass.
        if (mols == null) return;
        try {
        beginHourglass();
        // The modes are read once, so every molecule in this batch gets the same conversions.
        int aromatizeMode = this.aromatizeMode,
            hydrogenizeMode = this.hydrogenizeMode;

        for (int i1 = 0; i1 < mols.length; i1++) {
            Molecule mol = mols[i1];
            if (mol != null) {
                mol.setGUIContracted(true);
                if (aromatizeMode != 0)
                    mol.aromatize(aromatizeMode > 0);
                if (hydrogenizeMode != 0)
                    mol.hydrogenize(hydrogenizeMode > 0);
                // Cleans when the molecule has dimension 0 or autoClean is set, with the current
                // cleanDim and its options. A failure stops the loop and leaves the remaining
                // molecules unprocessed.
                if (mol.getDim() == 0 || getAutoClean())
                    mol.clean(cleanDim,
                        getCleanOpts(cleanDim));

                painterCommon.applyColorsTo(mol);
            }
        }
        } catch (SecurityException e) {
            firewallError(e, null);
        } catch (Throwable t) {
            error("Error in module Clean" + cleanDim + "D", t);
        } finally {
            endHourglass();
        }
    }

    public synchronized double getAnimFPS() {
        return animFps;
    }

    public synchronized double getAnimDelay() {
        return animDelay;
    }

    /**
     * Called from menuAction with the caller's index after a clean choice or a "Clean" item.
     */
    protected abstract void applyCleanMenu(int index);

    protected abstract void toggleWedgeBonds(int index);

    /**
     * Called by setters whose change affects drawing, such as background, layer visibility and set
     * colors.
     */
    protected abstract void refreshView();

    /**
     * With an applet, the path resolves against the document base, and a malformed URL gives null.
     * Without one, the path is handed to the default Toolkit.
     */
    protected Image loadImage(String path) {
        Image img = null;

        if (applet != null) {
                          try {
            img = applet.getImage(new URL(applet.getDocumentBase(), path));
                          } catch (MalformedURLException e) { }
        } else {
            img = Toolkit.getDefaultToolkit().getImage(path);
        }

        return img;
    }

    /**
     *  Adds menu items given in str (the first character is the separator).
     *  zritem, if not null, gives the order of the items; negative entries
     *  are skipped.
     */

    public static MenuItem[] addmis(Vector store, boolean isCheck, Menu mn, String str, int zritem[]) {
        // The first character is the separator, as in "/Low/High". With zritem, entry i both marks
        // item i absent (negative) and names which item goes to menu slot i. Example: labels A, B,
        // C with {1, 0, -1} create A and B, leave C null, and add B then A. The returned and
        // stored array keeps label order.
        String delim = str.substring(0, 1);
        str = str.substring(1);
        java.util.StringTokenizer stok = new java.util.StringTokenizer(str, delim);
        int c = stok.countTokens();
        MenuItem items[] = new MenuItem[c];
        if (store != null) store.addElement(items);
        for (int i = 0; i < c; i++) {
            String s = stok.nextToken();
            if (zritem != null && zritem[i] < 0) items[i] = null;
            else {
                MenuItem item;
                if (isCheck) item = new CheckboxMenuItem(s);
                else item = new MenuItem(s);
                items[i] = item;
            }
        }
        for (int i = 0; i < c; i++) {
            int index = zritem != null ? zritem[i] : i;
            if (index < 0) continue;
            mn.add(items[index]);
        }
        return items;
    }

    /**
     *  Returns the index of obj within its item group, or -1.
     */

    private int indexOfItem(Object obj, Vector itemFields) {
        // Returns the position within the first array that holds obj, not the Vector position, so
        // equal positions in different menus mean the same option.
        for (int i = 0; i < itemFields.size(); i++) {
            MenuItem itemGroup[] = (MenuItem[])itemFields.elementAt(i);
            for (int k = 0; k < itemGroup.length; k++)
                if (obj == itemGroup[k] && obj != null)
                    return k;
        }
        return -1;
    }

    private int selectItemOption(Object obj, Vector fields, int shift, int mask) {
        int dispopts = painterCommon.getOptions(), ind = indexOfItem(obj, fields);
        
        // & binds tighter than |, so this is (dispopts & ~mask) | (ind << shift).
        if (ind >= 0) setDispopts(dispopts &~ mask | (ind << shift));
        else return -1;
        return ind;
    }

    /**
     *  Shows a document, but not again within 5 seconds of the previous one.
     */

    private void showDocumentOnce(String fname) {
        // lastErrorTime is updated even when the page is suppressed. Example: calls at 1 s, 4 s
        // and 8 s show only the first, because each gap measured from the previous call is under 5
        // s.
        long mills = System.currentTimeMillis();
        if (mills - lastErrorTime > 5000 || lastErrorTime == 0) {
            try {
                URL u = new URL(applet.getCodeBase(), fname);

                applet.getAppletContext().showDocument(u, "_blank");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        lastErrorTime = mills;
    }

    public Font getSmallFont() { return smallFont; }

    /**
     * Returns whether focus was requested; false only on the runtime flagged by
     * NETSCAPE_FOCUS_CRASH_BUG.
     */
    public static final boolean changeFocus(Component c) {
        if (!NETSCAPE_FOCUS_CRASH_BUG) {
            c.requestFocus();
            return true;
        } else return false;
    }

    /**
     * Runs a script with the JavaScripter module.
     */

    protected void runScripter(String initScript) {
        // The module is loaded once and given the applet on creation. The hourglass covers only
        // loading. On the runtime flagged MACJAVA115AWT, the panel itself is also passed before
        // each script.
        boolean macAwt = MACJAVA115AWT;
        try {
            beginHourglass();
            try {
                if (scripterModule == null) {
                    scripterModule = (MarvinModule)MarvinModule.load("view.JavaScripter", this);
                    if (scripterModule != null) {
                        scripterModule.modfunc(applet);
                    }
                }
            } finally {
                endHourglass();
            }
            if (scripterModule != null) {
                if (macAwt) scripterModule.modfunc(this);
                scripterModule.modfunc(initScript);
            }
        } catch (SecurityException e) {
            firewallError(e, null);
        }
    }


}
