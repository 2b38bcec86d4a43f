package beldetia.marvin.plugin;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Abstract base class for implementing Marvin Calculator plugins.<br>
 * <br>
 * Subclasses implement {@link #doCalculate} to perform the calculation and
 * {@link #isApplicable} to tell whether the last molecule could be handled.
 * Results are accessed through {@link #getInputObjects} and the
 * <code>getValueAt</code> / <code>formatResult</code> family of methods.
 */

public abstract class CalculatorPlugin {
    private static final int bufferSize = 1024;

    /**
     * Resource directory of the jar files in which plugin classes reside.
     */
    public static final String jarDirectory = "/xjars";

    /**
     * Name of the <em>Plugin-Class</em> attribute of manifest files, which
     * specifies name for the main class to use as a plugin.
     */
    public static final String pluginClassAttribute = "Plugin-Class";

    private static final String keyString = "&Io-xDq@g>;]YdfbbChH^w#zXS";

    private static final String [] keyParts = { 
        "Tr68I9W3", "U9t6s44o", "8UaWG5h8"
	};

    private static final String [] altKeyParts = { 
	"wwA7Vy15", "WQX78s1A", "WQX78s1A"
    };

    /*
     * Messages commonly used by plugins.
     */
    protected static final String INCONSISTENT_STRUCTURE_MSG =
            "Inconsistent molecular structure.";
    protected static final String AROMATIC_NITROGEN_MSG =
            "Aromatic nitrogen is not specified correctly.";
    protected static final String UNSTABLE_TAUTOMER_MSG =
            "Instable tautomeric form.";
    protected static final String HYDRATION_MSG =
            "Covalent hydration occurred.";

    /**
     * Default calculation mode.
     */
    protected static final int DEFAULT_MODE = 1;

    /**
     * Shared license manager.
     */
    protected static LicenseManager licenseManager= LicenseManager.getInstance();

    /**
     * Red color.
     */
    public static final int RED = 0x00FF0000;

    /**
     * Blue color.
     */
    public static final int BLUE = 0x000000FF;

    /**
     * Default padding.
     */
    protected static final int PADDING = 32;

    /**
     * Calculation modes.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;

    /**
     * Boxed NaN value.
     */
    protected static final Double NOT_A_NUMBER = new Double(Double.NaN);

    /**
     * Default step.
     */
    public static final double DEFAULT_STEP = 0.1;

    
    /**
     * Class loader that loaded the plugin class, or <code>null</code>.
     */
    private ClassLoader classLoader = null;

    /**
     * Molecule loaded for calculation.
     */
    private Molecule lastMolecule = null;

    /**
     * Whether the original input molecule is kept; if not, working copies
     * are dearomatized.
     */
    private boolean useOriginal = true;

    /**
     * Whether the plugin is enabled.
     */
    private boolean enabled = false;

    /**
     * License state of the plugin; -1 means validated.
     */
    private int licenseState = -2;

    /**
     * Decimal formatter for outputing double numbers in number of decimal
     * digits given by {@link #precision} setting.
     */
    private DecimalFormat decimalFormat = new DecimalFormat();

    /**
     * Field position needed for interoperation with DecimalFormat.
     */
    private FieldPosition fieldPosition = new FieldPosition(0);

    /**
     * Number of decimal digits in output number.
     */
    private int precision = 2;

    /**
     * Map for converting atom indices from original molecule atom indices
     * to the indices used in the processed molecule.
     * If <code>null</code> then they are the same.
     */
    private int[] atomIndexMap = null;

    /**
     * Number of atoms whose indices can be mapped by {@link #mapAtomIndex}.
     */
    private int atomCount = 0;


    /**
     * Cached class object of CalculatorPlugin.
     */
    static Class ownClass;

    /**
     * Creates an URL object, which points to a resource in the jar directory,
     * which contains jar files for plugins.
     *
     * @param name name of the resource relative to the jar directory
     * @return URL object, which can be used as a class path for class loaders
     */
    public static URL getJarResource(String name) {
        if (ownClass == null) {
            ownClass = classForName("beldetia.marvin.plugin.CalculatorPlugin");
        }
        // The leading slash makes the path absolute, so it resolves from the classpath root rather
        // than from this package. For example, "calc.jar" becomes "/xjars/calc.jar". The result is
        // null when no such resource exists.
        return ownClass.getResource(jarDirectory + '/' + name);
    }

    /**
     * Cached class object of String.
     */
    static Class stringClass;

    /**
     * Reads an attribute from the manifest file of a jar file.
     *
     * @param attr name of the attribute, e.g. {@link #pluginClassAttribute}
     * @param jar  name of the jar file relative to the jar directory
     * @return value of the attribute in the jar file's manifest file,
     *         <code>null</code> if it is not defined
     * @throws PluginException Marvin plugin related exception.
     */
    public static String readManifestAttribute(String attr, String jar)
            throws PluginException {
        try {
	    //jarDirectory: "/xjars"
            URL url= getJarResource(jar);
            if (url == null) {
                throw new PluginException("Plugin JAR not found: " + jar);
            }
            String name= url.getFile();
            JarFile jf= new JarFile(name);
            try {
                Manifest m= jf.getManifest();
                Attributes atr= m.getMainAttributes();
                return atr.getValue(attr);
            } finally {
                jf.close();
            }
        }
        catch (IOException e) {
            // I/O failures are wrapped so that callers deal with a single exception type.
            throw new PluginException(e);
        }
    }

    /**
     * Instantiates a calculator plugin class from the specified class name or
     * loads its main class from the specified jar file. Jar files must reside
     * in the directory {@link #jarDirectory}. Main class either must be
     * explicitly specified, or should be specified by the {@link
     * #pluginClassAttribute} attribute.
     *
     * @param className plugin class name, or <code>null</code>
     * @param jarName   relative path of the JAR file containing the main class,
     *                  or  <code>null</code>
     * @return newly instantiated calculator plugin
     * @throws PluginException Marvin plugin related exception.
     */
    public static CalculatorPlugin createPlugin(String className,
                                                String jarName)
            throws PluginException {
        // An explicit class name takes priority; the jar manifest is read only when no name is
        // given.
        if (className == null) {
            if (jarName == null) {
                throw new PluginException(
		       "No plugin class name and no plugin JAR specified.");
            }
            className = CalculatorPlugin.readManifestAttribute(
					pluginClassAttribute, jarName);
            if (className == null) {
                throw new PluginException(
		       "No plugin class name specified.");
            }
        }

        Class newClass = null;
        ClassLoader loader = null;
        // The classpath is searched first, so a class found there wins over a copy inside the jar.
        try {
            // try to find class in the classpath
            newClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // otherwise try to load class from the jar
            if (jarName != null) {
                URL url = CalculatorPlugin.getJarResource(jarName);
                if (url == null) {
                    // do nothing, due to class not found exception
                } else {
                    // A new loader is created per call. It delegates to the system class loader
                    // first, so classes the application already sees stay shared.
                    loader = new URLClassLoader(new URL[] { url });
                    try {
                        newClass = loader.loadClass(className);
                    } catch (ClassNotFoundException ex) {
                        // do nothing, due to class not found exception
                    }
                }
            }
        }

        // Reached when the class was found neither on the classpath nor in the jar, including when
        // the jar resource is absent.
        if (newClass == null) {
            throw new PluginException(
	    "Plugin class not found: " + className);
        }

        CalculatorPlugin plugin = null;
        try {
            // The class needs an accessible no-argument constructor. A class that is not a
            // CalculatorPlugin ends in ClassCastException, which is wrapped below.
            plugin = (CalculatorPlugin) newClass.newInstance();
        }
        catch (InstantiationException e) {
            throw new PluginException(e);
        }
        catch (IllegalAccessException e) {
            throw new PluginException(e);
        }
        catch (SecurityException e) {
            throw new PluginException(e);
        }
        catch (ClassCastException e) {
            throw new PluginException(e);
        }

        // The loader is kept so that findClass can resolve other classes from the same jar. It
        // stays null when the class came from the classpath.
        plugin.classLoader = loader;
        return plugin;
    }

    /**
     * Finds a class associated with a plugin instance. Can help to load
     * resources from the same jar file, from which the plugin's main
     * class was loaded.
     *
     * @param name name of one of the classes of the plugin
     * @return the class object, or <code>null</code> if it is not found
     * @throws PluginException Marvin plugin related exception.
     */
    public final Class findClass(String name) throws PluginException {
        Class newClass = null;
        try {
            // Uses the same lookup order as createPlugin: classpath first, then the plugin's own
            // jar loader if there is one.
            newClass = Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            if (classLoader != null) {
                try {
                    newClass = classLoader.loadClass(name);
                }
                catch (ClassNotFoundException ex) {
                    newClass = null;
                }
            }
        }
        return newClass;
    }

    /**
     * Tests whether a molecule contains R-groups or pseudo atoms.
     *
     * @param m molecule to test
     * @return <code>true</code> if the molecule contains R-groups,
     *         <code>false</code> otherwise
     */
    protected static boolean hasRGroups(Molecule m) {
        // Only RgMolecule instances are inspected; any other Molecule yields false without
        // scanning its atoms.
        if (m instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) m;
            if (rgMol.getRgroupCount() > 0) {
                return true;
            }
            for (int i = m.getAtomCount() - 1; i >= 0; --i) {
                if (rgMol.getAtom(i).getAtno() == 115) { // pseudo
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Converts hydrogen atoms in a molecule into implicit hydrogens.
     */
    protected static void makeHydrogensImplicit(Molecule m) {
        m.implicitizeHydrogens(63);
    }

    /**
     * Strips white space characters from the given string.
     *
     * @param inp string to strip
     * @return result string
     */
    protected static String stripWhitespace(String inp) {
        // inp must not be null. Example: " a b\t" gives "ab".
        StringBuffer sb = new StringBuffer();
        int len = inp.length();
        char c;
        for (int i = 0; i < len; ++i) {
            c = inp.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return new String(sb);
    }

    /**
     * Returns the input objects (result types) of the plugin.
     * Returns <code>null</code> by default.
     */
    public Object[] getInputObjects() {
        return null;
    }

    /**
     * Validates a license key. The default implementation accepts any key.
     * 
     * @param s license key
     * @return true if the key is valid
     */
    public boolean validate(String s) {
        return true;
    }

    /**
     * Checks validators of the entire plugin class hierarchy.
     *
     * @return <code>true</code> if no validators found,
     *         or if all validators returned <code>true</code>
     * @throws PluginException Marvin plugin related exception.
     */
    public final boolean checkValidators() throws PluginException
    {

        // Once registerLicense or acquireLicense has marked the plugin validated, the class
        // hierarchy is not walked again.
        if (licenseState == -1) {
            return true;
        }
        Class clazz = getClass();
        Class thisClass = getClass();
        if (CalculatorPlugin.ownClass == null) {
            CalculatorPlugin.ownClass =
                classForName("beldetia.marvin.plugin.CalculatorPlugin");
        }
        // Walks from the runtime class up to, but excluding, CalculatorPlugin, so the base
        // validate that accepts any key is never consulted here. Abstract classes are skipped
        // because they cannot be instantiated.
        while (!CalculatorPlugin.ownClass.equals(clazz)) {
            if ((clazz.getModifiers() & Modifier.ABSTRACT) == 0) {
                Method method = null;
                try {
                    if (stringClass == null) {
                        stringClass =
                                classForName("java.lang.String");
                    }
                    // Only classes that declare their own validate(String) take part; inherited
                    // ones are not looked up again.
                    method = clazz.getDeclaredMethod(
                            "validate", new Class [] { stringClass });
                } catch (NoSuchMethodException e) {
                }
                if (method != null) {
                    try {
                        // For an ancestor class, a fresh instance is built through its no-argument
                        // constructor. Each validator is given the key stored under its own class.
                        CalculatorPlugin validator = (clazz.equals(thisClass)) ?
                            this : (CalculatorPlugin) clazz.newInstance();
                        // The first validator that rejects its key ends the walk with false.
                        if (!validator.validate(
                                licenseManager.getLicenseKey(clazz))) {
                            return false;
                        }
                    } catch (Exception e) {
                        // Any failure, including one from an ancestor's constructor, is reported
                        // as a PluginException.
                        throw new PluginException(e);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return true;
    }

    /**
     * Registers a license key for this plugin, if it is accepted by
     * {@link #validate}.
     *
     * @param lic a license key
     * @return <code>true</code> if the license key was accepted,
     *         <code>false</code> otherwise
     */
    public final boolean registerLicense(String lic) {
        // Null or empty keys are rejected before validate is called.
        if (lic == null || lic.length() == 0) {
            return false;
        }
        if (validate(lic)) {
            // The key is stored under the runtime class, which is the same key checkValidators
            // later fetches for that class.
            licenseManager.setLicenseKey(getClass(), lic);
            licenseState = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the license keys through the license manager.
     */
    public final void releaseLicense() {
        licenseManager.saveKeys();
    }

    /**
     * Checks licence for registration.
     * 
     * @throws PluginException
     *             Marvin exception
     */
    protected final void acquireLicense() throws PluginException {
        if (licenseState != -1) {
            // While not validated, the check is repeated on every call. On failure, the state
            // becomes whatever the manager's counter registration returns.
            licenseState = (checkValidators()) ? -1
                    : licenseManager.registerCounter(getClass(), 1);
        }
        try {
            // Runs on every call, whether or not the plugin is validated. A LicenseException is
            // rethrown as a PluginException carrying code 10.
            licenseManager.recordCall(licenseState);
        } catch (LicenseException e) {
            throw new PluginException(
                    e, 10);
        }
    }


    /**
     * Checks whether the given type is a valid type for the calculator.
     * 
     * @param type
     *            the type to check
     * @param valid
     *            list of valid types
     * @throws PluginException
     *             if the given type is not one of the valid types
     */
    protected void checkType(String type, String[] valid)
            throws PluginException {
        int i = 0;
        // Matching ignores case. An empty valid array always ends in the exception; type must not
        // be null.
        for (; i < valid.length; ++i) {
            if (type.equalsIgnoreCase(valid[i])) {
                return;
            }
        }
        throw new PluginException(("Invalid type: " + type));
    }

    /**
     * Gets number of decimal digits in output numbers.
     *
     * @return number of decimal digits in output numbers
     */
    public final int getPrecision() {
        return precision;
    }

    /**
     * Sets number of decimal digits in output numbers.
     *
     * @param p number of decimal digits in output numbers
     */
    protected final void setPrecisionFromString(String p) {
        // Grouping is switched off even when p is null or cannot be parsed.
        decimalFormat.setGroupingUsed(false);
        if (p != null) {
            try {
                // "inf" means 10 digits with trailing zeros dropped. An unparsable string is
                // reported on stderr and leaves the previous precision in place.
                if (!p.equals("inf")) {
                    setPrecisionAndMode(Integer.parseInt(p), true);
                }
                else {
                    setPrecisionAndMode(10, false);
                }
            }
            catch (NumberFormatException e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets number of decimal digits in output numbers.
     *
     * @param p number of decimal digits in output numbers
     */
    public final void setPrecision(int p) {
        setPrecisionAndMode(p, true);
    }

    /**
     * Sets number of decimal digits in output numbers and display mode.
     * {@link #precision} default value is 2.
     *
     * @param p          number of decimal digits in output numbers
     * @param fixedWidth whether to show fixed number of digits always, or
     *                   till the last nonzero one
     */
    public final void setPrecisionAndMode(int p, boolean fixedWidth) {
        decimalFormat.setGroupingUsed(false);
        // The value is stored as given, even when zero or negative.
        precision = p;
        if (p > 0) {
            StringBuffer sb = new StringBuffer("###0.");
            // 0x30 is the character '0' (digit always shown) and 0x23 is '#' (digit shown only if
            // nonzero). For p = 3, fixed width gives "###0.000", so 1.5 prints as "1.500";
            // otherwise it gives "###0.###", so 1.5 prints as "1.5".
            int mask = fixedWidth ? 0x30 : 0x23;
            for (int i = 0; i < p; ++i) {
                sb.append((char) mask);
            }
            decimalFormat.applyPattern(new String(sb));
        }
        else {
            // With p <= 0, values are rounded to integers.
            decimalFormat.applyPattern("###0");
        }
    }

    /**
     * Formats a double value as string by {@link #decimalFormat}.
     *
     * @param val value to format
     * @return value formatted as string, or empty string if it is NaN
     */
    public final String formatValue(double val) {
        // NaN becomes an empty string, so missing values leave blank cells instead of a NaN
        // symbol.
        return Double.isNaN(val) ? "" : decimalFormat.format(val);
    }

    /**
     * Formats a double value as string by {@link #decimalFormat},
     * left-padded with spaces so that the decimal point is at the given
     * position.
     *
     * @param val value to format
     * @param padding position of the decimal point
     * @return value formatted as string, padded
     */
    public final String formatValuePadded(double val, int padding) {
        String s = formatValue(val);
        // Without a decimal point (integer pattern or an empty NaN result), the whole string
        // counts as the integer part.
        int point = s.indexOf(".");
        if (point == -1) {
            point = s.length();
        }

        StringBuffer sb = new StringBuffer();
        // Example: "12.50" with padding 5 has its point at 2, so 3 spaces are added, giving "
        // 12.50". When the integer part is already longer than padding, nothing is added.
        for (int i = point; i < padding; ++i) {
            sb.append(' ');
        }
        sb.append(s);
        return new String(sb);
    }

    /**
     * Formats a double value as string by {@link #decimalFormat},
     * and appends to a string buffer.
     *
     * @param val value to format
     * @param sb buffer to append string into
     * @return value formatted as string, appended to the buffer
     */
    public final StringBuffer formatValueInto(double val, StringBuffer sb) {
        // NaN appends nothing and returns the same buffer.
        return Double.isNaN(val) ? sb :
                decimalFormat.format(val, sb, fieldPosition);
    }

    /**
     * Formats 2-dimensional double array, which stores data for a plot,
     * showing each item in one line separated by tabulators.
     *
     * @param x array of values: the first dimension must have 2 elements
     * @param padding number of spaces to reserve for integer part
     * @return formatted string
     */
    public final String formatTable(double[][] x, int padding) {
        StringBuffer sb = new StringBuffer();
        // x[0] sets the row count, so x[1] must have at least as many entries. Each row is
        // "x<TAB>y" with no trailing newline.
        for (int j = 0; j < x[0].length; ++j) {
            if (j > 0) {
                sb.append("\n");
            }
            sb.append(formatValuePadded(x[0][j], padding) + "\t" +
                    formatValuePadded(x[1][j], padding));
        }
        return new String(sb);
    }

    /**
     * Sets progress observer for notifying
     *
     * @param progressObserver progress observer to notify about changes
     */
    public void setProgressObserver(ProgressObserver progressObserver) {}

    /**
     * Calculates the defined value for the given molecule, working on a
     * preprocessed copy.
     *
     * @param m molecule on which the value is calculated
     * @return the molecule kept for later use
     * @throws PluginException Marvin plugin related exception.
     */
    public final Molecule calculate(Molecule m)
            throws PluginException {
        return calculate(m, true);
    }

    /**
     * Calculates the defined value for the given molecule.
     *
     * @param m           molecule on which the value is calculated
     * @param multiSource whether to work on a preprocessed copy of the
     *                    molecule
     * @return the molecule kept for later use
     * @throws PluginException Marvin plugin related exception.
     */
    public Molecule calculate(Molecule m, boolean multiSource)
            throws PluginException {
        return calculate(m, multiSource, true);
    }

    /**
     * Calculates the defined value for the given molecule.
     *
     * @param m           molecule on which the value is calculated
     * @param multiSource whether to work on a preprocessed copy of the
     *                    molecule
     * @param original    whether to keep the original molecule
     * @return the input molecule if <code>original</code> is set,
     *         otherwise the molecule used in the calculation
     * @throws PluginException Marvin plugin related exception.
     */
    public Molecule calculate(Molecule m, boolean multiSource,
                              boolean original) throws PluginException {
        Molecule pm = m;
        // The working copy is cleared of properties, extra labels and atom/bond set numbers; the
        // caller's molecule is left untouched. Note that original is passed on as
        // prepareMolecule's multiSource, so the index map is built only when the original is kept.
        if (multiSource) {
            pm = prepareMolecule(m, original);
            pm.clearProperties();
            pm.clearExtraLabels();
            pm.setAtomSetSeqs(0);
            pm.setBondSetSeqs(0);
        } else {
            // Without preprocessing, indices map to themselves across all input atoms.
            atomIndexMap = null;
            atomCount = m.getAtomCount();
        }
        doCalculate(pm);
        // Set only after doCalculate succeeds. If it throws, lastMolecule and useOriginal keep
        // their previous values, while the index map has already been replaced.
        useOriginal = original;
        // When the processed copy is kept, it has been aromatized, which is why getWorkingCopy
        // dearomatizes it.
        lastMolecule = original ? m : pm;
        return lastMolecule;
    }

    /**
     * Processes molecule before calculation: takes the largest fragment
     * unless multiple fragments are allowed, and normalizes it.
     *
     * @param m           molecule
     * @param multiSource whether to build the atom index map from the
     *                    original atom indices
     * @return preprocessed molecule
     * @throws PluginException Marvin plugin related exception.
     */
    protected Molecule prepareMolecule(Molecule m, boolean multiSource)
            throws PluginException {
        int atomCountLocal;
        // Clones first so that fragment removal and normalization never change the caller's
        // molecule.
        m = (Molecule) m.clone();
        atomCountLocal = m.getAtomCount();
        Vector atoms = null;
        if (multiSource) {
            // Atom objects are recorded before fragment selection so they can be located again in
            // the reduced molecule.
            atoms = new Vector(atomCountLocal);
            for (int i = 0; i < atomCountLocal; ++i) {
                atoms.addElement(m.getAtom(i));
            }
        }

        if (!allowsMultipleFragments() && m.getFragCount() > 1) {
            // keep the largest fragment
            CGraph [] mv = m.findFrags(m.getClass());
            CGraph cg = mv[0];
            int sv = cg.getNodeCount();
            for (int i = 1; i < mv.length; ++i) {
                if (mv[i].getNodeCount() > sv) {
                    cg = mv[i];
                    sv = cg.getNodeCount();
                }
            }
            m = (Molecule) cg;
        }
        normalizeMolecule(m);
        // The map is taken after fragment selection and normalization but before processMolecule.
        // Overrides of processMolecule must therefore keep atom numbering for the map to stay
        // valid.
        if (multiSource) {
            atomCount = atomCountLocal;
            atomIndexMap = new int [atomCount];
            for (int i = 0; i < atomCount; i++) {
                MolAtom atom = (MolAtom) atoms.elementAt(i);
                atomIndexMap[i] = m.indexOf(atom);
            }
        }
        m = processMolecule(m);
        // Without a map, the mappable count is the processed molecule's own atom count.
        if (!multiSource) {
            atomCount = m.getAtomCount();
            atomIndexMap = null;
        }
        return m;
    }

    /**
     * Defines additional operations applied to the preprocessed molecule.
     * By default does nothing.
     *
     * @param m molecule to process
     * @return preprocessed molecule
     * @throws PluginException Marvin plugin related exception.
     */
    protected Molecule processMolecule(Molecule m)
            throws PluginException {
        return m;
    }

    /**
     * Creates a working copy of the last loaded molecule.
     *
     * @return a clone working copy of the last loaded molecule
     */
    protected Molecule getWorkingCopy() {
        // Requires a prior calculate; before that lastMolecule is null.
        Molecule m = (Molecule) lastMolecule.clone();
        if (!useOriginal) {
            m.dearomatize();
        }
        return m;
    }

    /**
     * Whether more than one fragment may be kept. By default only the
     * largest fragment is kept.
     */
    public boolean allowsMultipleFragments() {
        return false;
    }

    /**
     * Tells whether this plugin skips molecule preprocessing.
     * Returns <code>false</code> by default.
     *
     * @return <code>true</code> if plugin requires no preprocessing,
     *         <code>false</code> otherwise
     */
    protected boolean isSkipPreprocessing() {
        return false;
    }

    /**
     * Configures calculation using the given parameters.
     *
     * @param props storage for calculation parameters
     * @throws PluginException Marvin plugin related exception.
     */
    public void configure(Properties props)
            throws PluginException {
    }

    /**
     * Gets second value, if it makes sense.
     *
     * @return second value, or <code>NaN</code>
     */
    public double getValue2() {
        return Double.NaN;
    }

    /**
     * Checks whether the given molecule is a valid input for the
     * calculator. Query molecules are rejected.
     *
     * @param m molecule to check.
     * @throws PluginException Marvin plugin related exception.
     */
    public void checkMolecule(Molecule m)
            throws PluginException {
        if (m.isQuery()) {
            throw new PluginException(
	    "Calculation result is not defined for query molecules.");
        }
    }

    /**
     * Performs actual calculations. Subclasses must implement this method, and
     * specify code which calculates values that may be requested through other
     * methods.
     *
     * @param m molecule on which the value is calculated
     * @throws PluginException Marvin plugin related exception.
     */
    protected abstract void doCalculate(Molecule m)
            throws PluginException;

    /**
     * Checks whether the last applied molecule is applicable for calculation.
     *
     * @return <code>true</code> if the last applied molecule is applicable for
     *         calculation, <code>false</code> otherwise
     * @throws PluginException Marvin plugin related exception.
     */
    public abstract boolean isApplicable()
            throws PluginException;

    /**
     * Whether there are neither warnings nor notes.
     *
     * @return <code>true</code> if there are no messages, <code>false</code> otherwise
     */
    public boolean hasNoMessages() {
        // Overrides of getWarning and getNote must not return null.
        return getWarning().length() == 0 && getNote().length() == 0;
    }

    /**
     * Gets warning returned by calculator plugin, which describes
     * why it could not perform calculation.
     *
     * @return warning message, or empty string if everything is ok
     */
    public String getWarning() {
        return "";
    }

    /**
     * Gets note returned by calculator plugin. A note gives additional
     * information, the result is still valid.
     *
     * @return note, or empty string if there is none
     */
    public String getNote() {
        return "";
    }

    /**
     * Gets help text to be shown when user requests help about some plugin.
     *
     * @return help text, or null if none
     */
    public String getHelpText() {
        return null;
    }

    /**
     * Converts a field into string for displaying.
     * Default implementation returns the field's string form.
     *
     * @param field object specifying some value available through this plugin
     * @return field represented as a string
     */
    public String toDisplayString(Object field) {
        return field.toString();
    }

    /**
     * Counts output values of the calculator.
     *
     * @return number of output values, by default returns 2
     */
    public int getOutputCount(Object obj) {
        return 2;
    }

    /**
     * Counts inputs of the calculator.
     *
     * @return number of inputs, by default returns 1
     */
    public int getInputCount(Object obj) {
        return 1;
    }

    /**
     * Gets output value specified by an input object and an index.
     *
     * @param index number of the field
     * @return field's object, <code>null</code> by default
     * @throws PluginException Marvin plugin related exception.
     */
    public Object getValueAt(Object obj, int index)
            throws PluginException {
        return null;
    }

    /**
     * Converts calculator data to user readable strings.
     * 
     * @param idx
     *            index of the value
     * @param lang
     *            additional parameter
     * @return formatted string, or <code>null</code> if invalid
     */
    public String formatResult(Object full, int idx, Object lang)
            throws PluginException {
        return null;
    }

    /**
     * Converts calculator data to user readable strings.
     * By default yields the same result as {@link #formatResult}.
     * 
     * @param idx
     *            index of the value
     * @param lang
     *            additional parameter
     * @return formatted string, or <code>null</code> if invalid
     */
    public String describeResult(Object full, int idx, Object lang)
            throws PluginException {
        return formatResult(full, idx, lang);
    }

    /**
     * Gets an integer result.
     * 
     * @param idx
     *            index of the value
     * @param lang
     *            additional parameter
     * @return integer result, zero by default
     */
    public int getIntResult(Object full, int idx, Object lang)
            throws PluginException {
        return 0;
    }

    /**
     * Gets a long integer result.
     * 
     * @param idx
     *            index of the value
     * @param lang
     *            additional parameter
     * @return long result, by default the integer result
     */
    public long getLongResult(Object full, int idx, Object lang)
            throws PluginException {
        return getIntResult(full, idx, lang);
    }

    /**
     * Whether the result is valid.
     * 
     * @param full
     *            input object
     * @param idx
     *            index of the value
     * @param lang
     *            additional parameter
     * @return <code>false</code> by default
     */
    public boolean isResultValid(Object full, int idx, Object lang)
            throws PluginException {
        return false;
    }

    /**
     * Gets result value by an index given as a string.
     * 
     * @param lang
     *            index as a string, or <code>null</code> for 0
     * @return result value
     */
    public Object getValueByIndex(Object full, String lang)
            throws PluginException {
        // lang is parsed as a decimal index. A non-numeric string throws an unchecked
        // NumberFormatException.
        return getValueAt(full, ((lang != null) ? Integer.parseInt(lang) : 0));
    }

    /**
     * Returns the prepared result molecule.
     *
     * @return a molecule with the calculation result, <code>null</code>
     *         by default
     * @throws PluginException by calculator specified exceptions
     */
    public Molecule getResultMolecule() throws PluginException {
        return null;
    }

    /**
     * Counts output values for the first input object.
     *
     * @return number of output values
     */
    public int getFirstOutputCount() {
        // getInputObjects returns null by default, so the "first" helpers need an override that
        // returns a non-empty array.
        return getOutputCount(getInputObjects()[0]);
    }

    /**
     * Counts inputs for the first input object.
     */
    public int getFirstInputCount() {
        return getInputCount(getInputObjects()[0]);
    }

    /**
     * Gets value by index for the first input object.
     *
     * @param index one of the values'specific indices,
     *              from 0 to getFirstOutputCount()-1
     * @return the value
     */
    public Object getFirstValueAt(int index)
            throws PluginException {
        return getValueAt(getInputObjects()[0], index);
    }

    /**
     * Gets value by an index given as a string for the first input object.
     *
     * @param type index as a string
     * @return calculator's output value
     * @throws PluginException Marvin plugin related exception.
     */
    public Object getValueByName(String type)
            throws PluginException {
        return getValueByIndex(getInputObjects()[0], type);
    }

    /**
     * Formats the result for the first input object.
     * 
     * @param index    one of the values'specific indices
     * @param paramKey additional parameter
     * @return formatted string
     */
    public String formatFirstResult(int index, Object paramKey)
            throws PluginException {
        return formatResult(getInputObjects()[0], index, paramKey);
    }

    /**
     * Formats the result for the first input object.
     */
    public String formatResultAt(int index, Object inputObject)
            throws PluginException {
        // inputObject is passed on as the extra parameter, not as the input object.
        return formatFirstResult(index, inputObject);
    }

    /**
     * Gets an integer result for the first input object.
     * 
     * @param index
     *            one of the values'specific indices, from
     *            <code>0 .. getFirstOutputCount()-1</code>
     * @param inputObject
     *            additional parameter
     * @return integer value
     */
    public int getIntResultAt(int index, Object inputObject)
            throws PluginException {
        return getIntResult(getInputObjects()[0], index, inputObject);
    }

    /**
     * Gets a long result for the first input object.
     * 
     * @param index
     *            one of the values'specific indices, from
     *            <code>0 .. getFirstOutputCount()-1</code>
     * @param lang
     *            additional parameter
     * @return long value
     */
    public long getLongResultAt(int index, Object lang)
            throws PluginException {
        // Goes through the int result, so an override of getLongResult is not used on this path.
        return getIntResultAt(index, lang);
    }

    /**
     * Gets the number of atoms whose indices can be mapped by
     * {@link #mapAtomIndex}.
     *
     * @return number of atoms
     */
    public final int getMappableAtomCount() {
        return atomCount;
    }

    /**
     * Maps an atom index from original molecule atom numbering to the atom
     * numbering used in the processed molecule.
     * 
     * @param atom index of an atom in original molecule
     * @return index used in the processed molecule
     * @see CGraph#indexOf
     */
    public final int mapAtomIndex(int atom) {
        // There is no bounds check; atom must be in 0 .. getMappableAtomCount()-1 when a map
        // exists.
        return (atomIndexMap == null) ? atom : atomIndexMap[atom];
    }

    /**
     * Aromatizes the molecule and makes zwitterions neutral.
     *
     * @param m molecule
     */
    public void normalizeMolecule(Molecule m) {
        // Aromatization runs before neutralization, so charge patterns are matched on the
        // aromatized form.
        m.aromatize(0);
        neutralizeZwitterions(m);
    }

    /**
     * Makes neutral the following charged groups:
     * <p/>
     * <ul>
     * <li>positively charged nitrogen and negatively charged oxygen attached
     * by single bond</li>
     * <li>positively charged sulfur with a single-bonded negatively charged
     * oxygen and at least two single-bonded neutral carbons</li>
     * </ul>
     * The bond is made double and both charges are removed.
     *
     * @param m molecule, in which atoms must be neutralized
     */
    protected static void neutralizeZwitterions(Molecule m) {
        MolAtom atom;
        MolAtom ligand;
        MolBond edge;
        int count;
        int atno;
        int chrg;

        // Only bonds and charges change, never the atom count, so the indices stay stable during
        // the scan.
        for (int i = m.getAtomCount() - 1; i >= 0; --i) {
            atom = m.getAtom(i);
            atno = atom.getAtno();
            chrg = atom.getCharge();
            if (atno == 7 && chrg == 1) { // positively charged nitrogen atom
                // find negatively charged oxygen atom attached
                // by a single bond
                for (int j = atom.getEdgeCount() - 1; j >= 0; --j) {
                    ligand = (MolAtom) atom.getLigand(j);
                    if (ligand.getAtno() == 8) {
                        edge = (MolBond) atom.getEdge(j);
                        // Type 1 is a single bond. At most one oxygen per nitrogen is converted,
                        // because of the break.
                        if (edge.getType() == 1 &&
                                ligand.getCharge() == -1) {
                            makeDoubleBond(atom, ligand, edge);
                            break;
                        }
                    }
                }
            }
            else if (atno == 16 && chrg == 1) {
                // positively charged sulfur: find negatively charged
                // oxygen attached by a single bond
                count = 0;
                edge = null;
                MolAtom oxygen = null;
                // If several oxygens qualify, the last one met wins; since the scan runs downward,
                // that is the lowest ligand index. Example: S+ bearing one O- and two neutral CH3
                // groups becomes S=O.
                for (int j = atom.getEdgeCount() - 1; j >= 0; --j) {
                    ligand = (MolAtom) atom.getLigand(j);
                    if (ligand.getAtno() == 8) { // oxygen found
                        MolBond e = (MolBond) atom.getEdge(j);
                        if (e.getType() == 1 &&
                                ligand.getCharge() == -1) {
                            edge = e;
                            oxygen = ligand;
                        }
                    } else if (ligand.getAtno() == 6) { // attached carbon found
                        MolBond e = (MolBond) atom.getEdge(j);
                        if (e.getType() == 1 &&
                                ligand.getCharge() == 0) {
                            ++count;
                        }
                    }
                }
                // Both conditions must hold; a lone S+–O- with fewer than two neutral
                // single-bonded carbons is left charged.
                if (edge != null && count >= 2) {
                    // make attached oxygen doubly bonded
                    makeDoubleBond(atom, oxygen, edge);
                }
            }
        }
    }

    /**
     * Converts the single bond between a charged atom and a charged oxygen
     * into a double bond and removes both charges.
     *
     * @param charged sulfur or nitrogen atom
     * @param oxygen  oxygen atom
     * @param edge    bond between the two atoms
     */
    private static void makeDoubleBond(MolAtom charged, MolAtom oxygen,
                                       MolBond edge) {
        // Bond type 2 is double. Valences are checked only after both the bond order and the
        // charges are final.
        edge.setType(2);
        charged.setCharge(0);
        oxygen.setCharge(0);
        charged.valenceCheck();
        oxygen.valenceCheck();
    }

    /**
     * Returns class from a name.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class is turned into an Error, since the names passed here are expected
            // always to be present.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
