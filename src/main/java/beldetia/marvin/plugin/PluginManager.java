/*
 * Connects a MolPanel to a PluginFactory through callbacks named by string. init builds the
 * factory from the comma-separated toolfiles parameter, or from the default plugins file when that
 * parameter is absent, and reports load failures through the panel's error callback. Menu-related
 * callbacks go straight to the factory; any other name goes to a CalculatorPluginManager created
 * on first use.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Callback-compatible interface to <code>PluginFactory</code>.
 */
public class PluginManager implements CallbackIface {

    private static final String TOOLFILES_PARAM = "toolfiles";

    private PluginFactory factory = null;
    private CalculatorPluginManager calculatorManager = null;
    private MolPanel panel = null;

    /**
     * Every name except init needs a successful init first, since factory is null before it and
     * after a failed one. The init callback returns this manager on success and null otherwise.
     */
    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            return init((MolPanel)arg) ? this : null;
        } else if (name.equals("saveParameterSettings")) {
            factory.saveParameterSettings();
            return null;
        } else if (name.equals("saveLicenses")) {
            factory.saveLicenses();
            return null;
        } else if (name.equals("getCount")) {
            // Integer arguments are indexes into the factory's sorted record table.
            return new Integer(factory.getCount());
        } else if (name.equals("getMenu")) {
            return factory.getMenuName(((Integer)arg).intValue());
        } else if (name.equals("getKey")) {
            return factory.getKey((Integer)arg);
        } else if (name.equals("getOptionsKey")) {
            return factory.getOptionsKey(((Integer)arg).intValue());
        } else if (name.equals("getMnemonic")) {
            return new Character(factory.getMnemonic(((Integer)arg).intValue()));
        } else {
            // The rest is delegated to calculator manager, which has
            // more plugin-specific functionality

            if (calculatorManager == null) {
                // Created once and kept, so it keeps the factory and panel that were current when
                // it was created, even if init runs again.
                calculatorManager = new CalculatorPluginManager(factory, panel);
            }

            return calculatorManager.callback(name, arg);
        }
    }

    public boolean init(MolPanel panel) {
        this.panel = panel;
        factory = new PluginFactory();

        // Parse parameter

        String toolFiles = (String)panel.callback("getParameter", TOOLFILES_PARAM);

        if (toolFiles != null) {
            // For example, a,b/c.properties yields the resources /a and /b/c.properties; every
            // file is registered into the same factory, so their records accumulate.
            StringTokenizer stok = new StringTokenizer(toolFiles, ",");

            while(stok.hasMoreTokens()) {
                String s = stok.nextToken();

                if (!s.startsWith("/")) {
                    s = "/" + s;
                }

                Properties props = loadConfig(s);

                // Missing or unreadable files are skipped; loadConfig has already reported them.
                if (props == null) {
                    continue;
                }

                try {
                    factory.registerPlugins(props);
                } catch(PluginException pe) {
                    // A malformed file is reported and the remaining files are still processed.
                    panel.callback("error", new Object[] {pe, "Could not load Tools menu from: " + s});
                }
            }
        } else {
            try {
                factory.loadDefaultPlugins();
            } catch(PluginException pe) {
                panel.callback("error", new Object[] {pe, "Could not load default Tools menu from:\n/xjars/" + PluginFactory.PLUGINS_FILE});
            }
        }

        // A factory without records is dropped, so init reports failure.
        if (factory.getCount() == 0) {
            factory = null;
        }

        return factory != null;
    }

    /**
     * Unlike PluginFactory.readConfig, returns null rather than empty properties when the resource
     * is missing or unreadable. A missing file is only printed to standard error, while a read
     * error is also passed to the panel.
     */
    private Properties loadConfig(String fileName) {
        Properties props = new Properties();

        InputStream istream = Environment.getResourceStream(PluginManager.managerClass == null ? (PluginManager.managerClass = PluginManager.loadClass("beldetia.marvin.plugin.PluginManager")) : PluginManager.managerClass, fileName);
        
        if (istream != null) {
            try {
                props.load(new BufferedInputStream(istream));
            } catch(IOException ioe) {
                panel.callback("error", new Object[] {ioe, "Could not load config file: " + fileName});
                return null;
            } finally {
                try {
                    istream.close();
                } catch(IOException ioe) {
                }
            }
        } else {
            System.err.println("Config file not found: " + fileName);
            return null;
        }

        return props;
    }

    static Class managerClass;

    /**
     * Used only to fill managerClass; a missing class becomes an error.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
