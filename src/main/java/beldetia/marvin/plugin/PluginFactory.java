/*
 * Turns plugin configuration entries into a sorted table of PluginRecord objects, and serves menu
 * data and lazily built plugin objects by table index. registerPlugins splits each property value
 * into up to six fields. It merges the new records with those from earlier calls, sorts them by
 * key, and then gives each record a menu name and a mnemonic that no earlier record uses; the menu
 * name also becomes the record's key. Each record builds its plugin, display, parameter panel and
 * options pane only on first request, and these depend on one another: the pane needs the panel,
 * and the panel comes either from an XML resource or from the display, which needs the plugin.
 * Parameter settings are read from and written to per-class user properties files, except when the
 * environment is security restricted.
 */
package beldetia.marvin.plugin;

import beldetia.formats.PositionedInputStream;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.plugin.gui.ParameterPanelCreator;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ProgressObserver;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

/**
 * An instance holds one record table plus the parent component and action listener given to
 * displays and options panes. Set those two before any display or pane is built, because they are
 * read at creation time.
 */
public class PluginFactory {

    /**
     * File to read plugin configurations from.
     */
    public static final String PLUGINS_FILE = "plugins.properties";

    /**
     * Indicator for plugin with parameter panel.
     */
    public static final String OPTIONS_MARK = "*";

    /**
     * Indicator for plugins that should be preloaded.
     */
    public static final String PRELOAD_FLAG = "PRELOAD";

    /**
     * Indicator for plugins that contain no parameters.
     */
    public static final String NO_PARAMS_FLAG = "NOPARAMS";

    /**
     * Shared by every factory and fetched once at class initialisation; license text for parameter
     * panels is looked up here by class name.
     */
    private static LicenseManager licenseManager = LicenseManager.getInstance();
    /**
     * Shared by all factories; loadParameterPanel uses it to build panels from XML resources.
     */
    private static ParameterPanelCreator panelCreator = null;

    private Component parentComponent = null;
    private ActionListener actionListener = null;
    /**
     * Stays null until the first registerPlugins call and is re-sorted by key after each call.
     * Indexes passed to the getters are positions in this array, so they can shift when more
     * plugins are registered.
     */
    private PluginRecord[] records = null;

    static {
        panelCreator = new ParameterPanelCreator();
    }

    public void setActionListener(ActionListener l) {
        actionListener = l;
    }

    public void setParentComponent(Component c) {
        parentComponent = c;
    }

    /**
     * Creates a standalone <code>ParameterPanelHandler</code> for
     * the specified class.
     */
    public static ParameterPanelHandler loadParameterPanel(String className) throws PluginException {
        // Keeps everything after the last dot, so a.b.Calc gives the resource
        // /xjars/CalcParameters.xml and the user file CalcParameters.properties. A name without a
        // dot is used whole.
        String shortName = className.substring(className.lastIndexOf(".") + 1);
        String propsName = shortName + "Parameters.xml";

        String urlToLoad = "/xjars/" + propsName;
        // The resource is resolved relative to this class, whose Class object is cached in
        // factoryClass after the first lookup.
        InputStream istream = Environment.getResourceStream(PluginFactory.factoryClass == null ? (PluginFactory.factoryClass = PluginFactory.loadClass("beldetia.marvin.plugin.PluginFactory")) : PluginFactory.factoryClass, urlToLoad);

        // A null result means no XML definition exists, which makes ensureParameterPanel fall back
        // to the plugin display.
        if (istream == null) {
            return null;
        }

        try {
            // This is null under security restriction or when no user file exists, and is passed
            // to the panel creator as it is.
            Properties userSettings = readUserProperties(shortName + "Parameters.properties");
            return panelCreator.createParameterPanel(new PositionedInputStream(istream), userSettings);
        } catch(IOException e) {
            throw new PluginException("Could not read user settings.", e);
        } finally {
            // The stream is closed whether or not panel creation succeeds; a failure to close is
            // ignored.
            try {
                istream.close();
            } catch(IOException e) {
                // nothing more to do
            }
        }
    }

    /**
     * Loads plugin configurations from the file <code>PluginFactory.PLUGINS_FILE</code>.
     */
    public void loadDefaultPlugins() throws PluginException {
        loadPlugins("/xjars/" + PluginFactory.PLUGINS_FILE);
    }

    /**
     * Loads the plugin configuration from the specified file.
     */
    public void loadPlugins(String toolFileName) throws PluginException {
        try {
            // A missing resource yields empty properties rather than an error, so registration
            // still runs and only re-sorts and renames the existing records.
            Properties props = readConfig(toolFileName);
            registerPlugins(props);
        } catch(IOException ioe) {
            throw new PluginException("Could not read plugin properties: " + toolFileName, ioe);
        }
    }

    /**
     * Registers plugins from the specified <code>Properties</code> object.
     * The 'key' identifies the plugin, the first character of the value is
     * the delimiter that separates the fields following it.
     * <p><i>Syntax:</i><br>
     * &lt;delimiter&gt;&lt;class&gt;[&lt;delimiter&gt;&lt;jar name&gt;
     * [&lt;delimiter&gt;&lt;menu name&gt;[&lt;delimiter&gt;&lt;mnemonic&gt;
     * [&lt;delimiter&gt;&lt;NOPARAMS&gt;[&lt;delimiter&gt;&lt;PRELOAD&gt;]]]]]
     */
    public void registerPlugins(Properties props) throws PluginException {
        // New records are appended after the existing ones; nothing here removes a record whose
        // key is already present.
        ArrayList list = new ArrayList();

        if (records != null) {
            list.addAll(Arrays.asList(records));    // Save old records
        }

        Enumeration propEnum = props.propertyNames(); 
        while(propEnum.hasMoreElements()) {
            String key = (String)propEnum.nextElement();
            String nameStr = props.getProperty(key);
            // The first character of the value is the field separator, e.g. '|' in
            // |a.b.Calc|calc.jar|Calculator|C.
            char separator = nameStr.charAt(0);
            String[] fields = new String[6];
            int start = 1;
            int i = 0;
            int len = nameStr.length();

            // Parse subfields
            for(int j = 1; j <= len; j++) {
                // j runs one past the end so that the last field is closed at j == len. Tracing
                // the example above gives a.b.Calc, calc.jar, Calculator and C, and leaves fields
                // 4 and 5 null.
                if (j == len || nameStr.charAt(j) == separator) {
                    // A seventh field aborts the whole call. Because records is assigned only at
                    // the end, the previous table is kept and the records parsed so far in this
                    // call are discarded.
                    if (i >= fields.length) {
                        throw new PluginException("Too many fields in configuration\nline: " + key + "=" + nameStr);
                    }
                    
                    // Adjacent separators produce an empty string, which the PluginRecord
                    // constructor turns into null for the class and jar fields.
                    fields[i++] = nameStr.substring(start, j);
                    start = j + 1;
                }
            }

            // field0: class, field1: jar, field2: menu name, field3: mnemonic source, field4: NOPARAMS, field5: PRELOAD
            PluginRecord rec = new PluginRecord(key, fields[0], fields[1], fields[2], fields[3], !NO_PARAMS_FLAG.equalsIgnoreCase(fields[4]));

            // Missing fields 4 and 5 are null, and equalsIgnoreCase(null) is false. A plugin
            // therefore has parameters and is not preloaded unless those fields read NOPARAMS or
            // PRELOAD, in any letter case.
            list.add(rec);

            if (PRELOAD_FLAG.equalsIgnoreCase(fields[5])) {
                try {
                    // Preloading builds only the plugin object. A failure is printed to standard
                    // error and the record stays registered, so creating the plugin is tried again
                    // on first use.
                    PluginRecord.preload(rec);
                } catch (PluginException pe) {
                    System.err.println("Could not preload plugin: " + rec.key + " - " + fields[1]);
                    System.err.println(pe);
                    pe.printStackTrace();
                }
            }
        }

        records = new PluginRecord[list.size()];
        list.toArray(records);
        // Sorting before naming means that a record earlier in key order keeps the plain menu name
        // and gets the first choice of mnemonic.
        Arrays.sort(records);
        // This must follow the sort, because name and mnemonic conflicts are resolved only against
        // records earlier in the array.
        assignMenuNames();
    }

    /**
     * For each record with a menu name, picks a name and a mnemonic not used by an earlier record
     * and stores the name as the key too. Records without a menu name keep their key and mnemonic.
     */
    private void assignMenuNames() {
        for(int i = 0; i < records.length; i++) {
            String mname = records[i].menuName;
            String msource = null;

            if (mname == null) {
                continue;
            }

            // The scan restarts from 0 after every rename, because the new name could match a
            // record already checked. For example, with earlier names Tools and Tools 1, a third
            // Tools becomes Tools 1 and then Tools 2.
            for(int j = 0, n = 1; j < i;) {
                if (mname.equals(records[j].menuName)) {
                    // Suffixes are always built on the original name, not on the previous
                    // candidate, so they never stack up as Tools 1 2.
                    mname = records[i].menuName + " " + n++;
                    j = 0;
                } else {
                    j++;
                }
            }

            char mnem = ' ';
            msource = records[i].mnemonicSource;

            if (msource != null) {
                int msLength = msource.length();
                // An empty source leaves the mnemonic as a space, which stands for no mnemonic.
                mnem = msLength > 0 ? msource.charAt(0) : ' ';
                char ucMnem = Character.toUpperCase(mnem);

                // Walks the source characters in order, skipping any o or O and any character that
                // matches an earlier record's mnemonic case-insensitively, and restarts the check
                // after each skip. Running out of characters gives a space. For example, source
                // Options with an earlier mnemonic P skips O, then p, and yields t.
                for(int j = 0, n = 1; (j < i || ucMnem == 'O') && mnem != ' ';) {
                    if (ucMnem == 'O' || ucMnem == Character.toUpperCase(records[j].mnemonic)) {
                        mnem = n < msLength ? msource.charAt(n) : ' ';
                        ucMnem = Character.toUpperCase(mnem);
                        j = 0;
                        n++;
                    } else {
                        j++;
                    }
                }
            }

            records[i].menuName = mname;
            // Later lookups through indexOfKey and getOptionsKey therefore see the unique menu
            // name, not the property key.
            records[i].key = mname;
            records[i].mnemonic = mnem;
        }
    }

    /**
     * Unlike readUserProperties, a missing resource is not an error here: an empty Properties is
     * returned after a message on standard error.
     */
    private Properties readConfig(String fileName) throws IOException {
        Properties props = new Properties();

        InputStream istream = Environment.getResourceStream(PluginFactory.factoryClass == null ? (PluginFactory.factoryClass = PluginFactory.loadClass("beldetia.marvin.plugin.PluginFactory")) : PluginFactory.factoryClass, fileName);
        
        if (istream != null) {
            try {
                props.load(new BufferedInputStream(istream));
            } finally {
                istream.close();
            }
        } else {
            System.err.println("Config file not found: " + fileName);
        }

        return props;
    }

    /**
     * Returns null rather than empty properties, both under security restriction and when the
     * dotfile is missing; read errors propagate as IOException.
     */
    private static Properties readUserProperties(String filename) throws IOException {
        if (Environment.securityRestricted) {
            return null;
        }

        File propsFile = DotfileUtil.getFile(filename);
    
        if (!propsFile.exists()) {
            return null;
        }

        Properties props = new Properties();
        InputStream istream = new FileInputStream(propsFile);
        try {
            props.load(new BufferedInputStream(istream));
        } finally {
            istream.close();
        }
        
        return props;
    }

    /**
     * Stores the parameter settings of all plugins in their
     * user properties files.
     */
    public synchronized void saveParameterSettings() {
        // Needs registered records. Each record writes its file only if its parameter panel was
        // ever built.
        for(int i = 0; i < records.length; i++) {
            records[i].saveParameters(); 
        }
    }

    public final synchronized void saveLicenses() {
        LicenseManager.getInstance().saveKeys();
    }

    /**
     * Gets the number of registered <code>PluginRecord</code>s.
     */
    public int getCount() {
        // records is null until the first registerPlugins call, so this getter and the other
        // index-based getters need a prior registration.
        return records.length;
    }

    /**
     * Gets the menu name of the plugin at the specified index.
     */
    public String getMenuName(int index) {
        return records[index].menuName;
    }

    public String getKey(int index) {
        return records[index].key;
    }

    public String getOptionsKey(int index) {
        // The result is the key prefixed with OPTIONS_MARK, e.g. *Calculator, or null for plugins
        // registered with NOPARAMS.
        return records[index].hasParameters ? OPTIONS_MARK + records[index].key : null;
    }

    public char getMnemonic(int index) {
        return records[index].mnemonic;
    }

    /**
     * Gets the <code>ParameterPanelHandler</code> of the plugin at the
     * specified index.
     */
    public ParameterPanelHandler getParameterPanelHandler(int index)
        throws PluginException 
    {
        return records[index].getParameterPanel();
    }

    /**
     * Gets the <code>OptionsPane</code> of the plugin at the
     * specified index.
     */
    public OptionsPane getOptionsPane(int index) throws PluginException {
        return records[index].getOptionsPane();
    }

    /**
     * Gets the <code>CalculatorPlugin</code> of the plugin at the
     * specified index.
     */
    public CalculatorPlugin getPlugin(int index) throws PluginException {
        return records[index].getPlugin();
    }

    /**
     * Gets the <code>CalculatorPluginDisplay</code> of the plugin at the
     * specified index.
     */
    public CalculatorPluginDisplay getPluginDisplay(int index)
        throws PluginException 
    {
        return records[index].getPluginDisplay();
    }

    /**
     * Tests whether the plugin at the specified index has parameters.
     */
    public boolean hasParameters(int index) {
        return records[index].hasParameters;
    }

    /**
     * Tests whether the plugin at the specified index already has an
     * <code>OptionsPane</code> allocated.
     */
    public boolean hasOptionsPane(int index) {
        // Reads the field directly, so checking does not build the pane the way getOptionsPane
        // would.
        return PluginRecord.peekOptionsPane(records[index]) != null;
    }

    public int indexOfKey(String key) {
        // Linear search over the sorted table that returns the first match, or -1 when no key
        // matches.
        for(int i = 0; i < records.length; i++) {
            if (key.equals(records[i].key)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Holds all data related to a single plugin.
     */
    public class PluginRecord implements Comparable {

        /**
         * Holds the property key until assignMenuNames replaces it with the unique menu name.
         */
        String key = null;
        /**
         * Null when only a jar is configured; it is then filled in from the jar manifest on first
         * use.
         */
        String className = null;
        String jarName = null;
        String menuName = null;
        String mnemonicSource = null;
        /**
         * A space means no mnemonic; assignMenuNames sets the real value.
         */
        char mnemonic = ' ';
        boolean hasParameters = true;

        /**
         * Each of these four is built on first request and then reused.
         */
        private CalculatorPlugin plugin = null;
        private CalculatorPluginDisplay pluginDisplay = null;
        private ParameterPanelHandler parameterPanel = null;
        private OptionsPane optionsPane = null;

        PluginRecord(String key,
                String classWithoutApp,
                String jarName,
                String menuName,
                String mnemonicSource,
                boolean hasParameters
            ) throws PluginException {

            // Rejected only when both fields are entirely absent from the value; an empty but
            // present field passes this check and is normalised below.
            if (classWithoutApp == null && jarName == null) {
                throw new PluginException("Neither class name nor jar is specified for plugin key: " + key);
            }

            this.key = key;
            // Empty strings become null, so later checks treat them as absent.
            this.className = classWithoutApp == null || classWithoutApp.length() > 0 ? classWithoutApp : null;
            this.jarName = jarName == null || jarName.length() > 0 ? jarName : null;
            this.menuName = menuName;
            this.mnemonicSource = mnemonicSource;
            this.hasParameters = hasParameters;
        }

        /**
         * Records with a null key sort after all others. Other keys follow String.compareTo, so
         * the order is case-sensitive.
         */
        public int compareTo(Object o) {
            if (key == null) {
                return 1;
            }

            PluginRecord rec = (PluginRecord)o;

            if (rec.key == null) {
                return -1;
            } else {
                return key.compareTo(rec.key);
            }
        }

        /**
         * Nothing is written unless the parameter panel was built, and nothing is written under
         * security restriction.
         */
        public synchronized void saveParameters() {
            if (parameterPanel == null) {
                return;
            }

            if (Environment.securityRestricted) {
                return;
            }

            // className is set whenever a panel exists, because both ways of building the panel
            // resolve it first. The file name matches the one loadParameterPanel reads, e.g.
            // CalcParameters.properties.
            String filename = className.substring(className.lastIndexOf(".") + 1);

            OutputStream ostream = null;
            try {
                ostream = DotfileUtil.openOutput(filename + "Parameters.properties");

                // Errors while opening or writing are printed to standard error and not rethrown.
                // The finally block closes the stream if writing failed before the explicit close.
                parameterPanel.getProperties().store(ostream, filename + " parameter settings");
                ostream.flush();
                ostream.close();
            } catch(IOException ioe) {
                System.err.println("Could not save plugin parameter settings for: " + filename);
                System.err.println(ioe);
            } finally {
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch(IOException e) {
                        // nothing more to do
                    }
                }
            }
        }

        /**
         * Returns null for a plugin registered with NOPARAMS, since ensureParameterPanel then does
         * nothing.
         */
        public synchronized ParameterPanelHandler getParameterPanel() throws PluginException {
            ensureParameterPanel();
            return parameterPanel;
        }

        /**
         * Also returns null for NOPARAMS plugins.
         */
        public synchronized OptionsPane getOptionsPane() throws PluginException {
            ensureOptionsPane();
            return optionsPane;
        }

        public synchronized CalculatorPlugin getPlugin() throws PluginException {
            ensurePlugin();
            return plugin;
        }

        public synchronized CalculatorPluginDisplay getPluginDisplay() throws PluginException {
            ensurePluginDisplay();
            return pluginDisplay;
        }

        /**
         * The panel comes from an existing display if there is one, otherwise from an XML
         * resource, and otherwise from a newly built display.
         */
        private void ensureParameterPanel() throws PluginException {
            if (!hasParameters) {
                return;
            }

            if (parameterPanel != null) {
                return;
            }

            // Existence of display and parameter panel are dependent

            if (pluginDisplay != null) {
                parameterPanel = pluginDisplay.getParameterPanelHandler();
            } else {

                // First, try to load parameter panel definition xml from .jar

                if (className == null) {
                    // For jar-only entries, the class name is read from the jar manifest.
                    this.className = resolvePluginClass();
                }

                parameterPanel = PluginFactory.loadParameterPanel(className);

                if (parameterPanel == null) {
                    // Otherwise try to get it using display

                    ensurePluginDisplay();
                    // Building the display also builds the plugin, so this path may load the
                    // plugin class.
                    parameterPanel = pluginDisplay.getParameterPanelHandler();
                }
            }

            if (parameterPanel != null) {
                // A panel with a license field gets a back-reference to this record and the stored
                // license key for this class.
                LicenseFieldHandler lfh = parameterPanel.getLicenseHandler();
                
                if (lfh != null) {
                    lfh.setPluginRecord(this);

                    lfh.setLicenseText(getLicenseManager().getLicenseKey(className));
                }
            } else {
                // Reached when neither the XML resource nor the display supplies a panel.
                throw new PluginException("Could not load parameter panel for class: " + className);
            }
        }

        private void ensureOptionsPane() throws PluginException {
            if (!hasParameters) {
                return;
            }

            if (optionsPane != null) {
                return;
            }

            // Builds the panel first, which may throw; the pane then wraps that panel.
            if (parameterPanel == null) {
                ensureParameterPanel();
            }

            // The pane receives the record key, this title and the factory's listener as they are
            // at this moment; a missing menu name gives an empty title.
            String title = (menuName != null) ? menuName : "";
            optionsPane = new OptionsPane(key, title, parameterPanel, getActionListener(PluginFactory.this));

            if (getParentComponent(PluginFactory.this) != null) {
                try {
                    // Looks up JFrame.setLocationRelativeTo(Component) by reflection and calls it
                    // on the pane to centre it over the parent. If the pane is not a JFrame or the
                    // call fails, the exception is ignored and the pane keeps its default
                    // position.
                    java.lang.reflect.Method mtd = (frameClass == null ? (frameClass = PluginRecord.loadClass("javax.swing.JFrame")) : frameClass).getMethod("setLocationRelativeTo", new Class [] {componentClass == null ? (componentClass = PluginRecord.loadClass("java.awt.Component")) : componentClass});
                    mtd.invoke(optionsPane, new Object [] {getParentComponent(PluginFactory.this)});
                } catch (Exception e) {
                    // positioning is optional, failures are ignored
                }
            }
        }

        /**
         * Resolves a missing class name from the manifest, then creates the plugin from the class
         * name and jar.
         */
        private void ensurePlugin() throws PluginException {
            if (plugin != null) {
                return;
            }

            if (className == null) {
                this.className = resolvePluginClass();
            }

            plugin = CalculatorPlugin.createPlugin(className, jarName);
        }

        private void ensurePluginDisplay() throws PluginException {
            if (pluginDisplay != null) {
                return;
            }

            ensurePlugin();

            // Check if there is display defined in .jar

            String displayClassName = className + "Display";
            // A display class is looked up through the plugin by the name of the plugin class plus
            // Display, e.g. a.b.CalcDisplay.
            Class displayClass = plugin.findClass(displayClassName);

            if (displayClass == null) {
                // Without a plugin-specific class, the CalculatorPluginDisplay class itself is
                // instantiated.
                displayClass = displayInterfaceClass == null ? (displayInterfaceClass = PluginRecord.loadClass("beldetia.marvin.plugin.CalculatorPluginDisplay")) : displayInterfaceClass;
            }

            try {
                // Instantiation errors, and a class that is not a CalculatorPluginDisplay, are
                // wrapped in PluginException; the display is stored only after a successful cast.
                pluginDisplay = (CalculatorPluginDisplay)displayClass.newInstance();
            } catch (InstantiationException ie) {
                throw new PluginException(ie);
            } catch (IllegalAccessException iae) {
                throw new PluginException(iae);
            } catch (SecurityException se) {
                throw new PluginException(se);
            } catch (ClassCastException cce) {
                throw new PluginException(cce);
            }

            // The display is wired to the plugin, the factory's parent component and the menu
            // name, and then the plugin receives the display's progress observer.
            pluginDisplay.setPlugin(plugin);
            pluginDisplay.setComponent(getParentComponent(PluginFactory.this));
            pluginDisplay.setTitle(menuName);

            // Get progress observer

            ProgressObserver progressBar = pluginDisplay.createProgressObserver(getParentComponent(PluginFactory.this));

            plugin.setProgressObserver(progressBar);
        }

        private String resolvePluginClass() throws PluginException {
            if (jarName == null) {
                throw new PluginException("No class specified for plugin: " + key);
            }
                            
            // Used when no class name was configured. A missing jar and a missing Plugin-Class
            // attribute give the same error.
            String classResolved = CalculatorPlugin.readManifestAttribute("Plugin-Class", jarName);

            if (classResolved == null) {
                throw new PluginException("No class specified for plugin: " + key);
            }

            return classResolved;
        }

        /**
         * Turns the checked ClassNotFoundException into an error, so the class caches below can be
         * filled inside expressions without a try block.
         */
        static Class loadClass(String name) {
            try {
                return Class.forName(name);
            } catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        /**
         * Builds just the plugin object, not its display, panel or options pane.
         */
        static void preload(PluginRecord pr) throws PluginException {
            pr.ensurePlugin();
        }

        static OptionsPane peekOptionsPane(PluginRecord pr) { 
            return pr.optionsPane; 
        }

        /**
         * Class objects cached on first use by the reflective positioning code and the display
         * fallback.
         */
        static Class componentClass;
        static Class frameClass;
        static Class displayInterfaceClass;

    }

    /**
     * Cached Class of this factory, used to resolve resources under /xjars; filled on the first
     * resource lookup.
     */
    static Class factoryClass;

    static LicenseManager getLicenseManager() {
        return licenseManager;
    }

    /**
     * Read when an options pane or display is built, so a listener or parent set later does not
     * reach objects already built.
     */
    static ActionListener getActionListener(PluginFactory pf) {
        return pf.actionListener;
    }

    static Component getParentComponent(PluginFactory pf) {
        return pf.parentComponent;
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
