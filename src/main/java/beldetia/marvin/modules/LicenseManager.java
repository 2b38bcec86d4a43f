package beldetia.marvin.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides methods to store license keys and make counts for different
 * licenses. This class is a singleton, its instance is retrieved by
 * {@link #getInstance}. The keys are stored in a file called
 * <code>licenses.dat</code> which is kept in the user's dot-file
 * directory.
 */
public class LicenseManager {

    /**
     * License key file. Keys are saved to this file in the user's dot-file
     * directory.
     */
    private static final String LICENSE_FILE = "licenses.dat";

    /**
     * Alternative license key file, read only if the first one gave no keys.
     */
    private static final String LICENSE_TEXT_FILE = "licenses.txt";

    /**
     * Resource in the jar that stores the license groups.
     */
    private static final String GROUPS_FILE = "g.dat";

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * instance.
     */
    private static LicenseManager instance = null;

    /**
     * List of call counters for different components.
     */
    private Vector counters = new Vector();

    /**
     * Maps a class name or a group name to its license key.
     */
    private Properties licenseKeys = new Properties();

    /**
     * Maps class names to license group names.
     */
    private Properties groups = new Properties();

    /**
     * License key modification status. It is set when a license key is
     * changed and becomes <code>false</code> after saving.
     */
    private boolean modified = false;

    /**
     * Decodes a string that starts with the "$CxCr$" marker; other strings
     * are returned unchanged. Returns <code>null</code> if the ASCII encoding
     * is not supported.
     */
    private String decrypt(String line) {
        // Encoded layout is a 6-character marker, a 20-character seed, the content, then 6
        // trailing characters that are dropped. The minimum of 32 is 6 + 20 + 6, so the shortest
        // accepted string has empty content.
        if (line.startsWith("$CxCr$") && line.startsWith("$CxCr$")
                                        && line.length() >= 32) {
            try {
                byte seed[] = line.substring(6, 26).getBytes("ASCII");
                byte cont[] = line.substring(26, line.length() - 6).getBytes("ASCII");
                for (int i = 0; i < cont.length; i++) {
                    // Each content byte is shifted back by the seed byte at the same position
                    // modulo 20, wrapping within the 96 codes 32..127. For example, content 40
                    // with seed 100 gives 40 - 32 - 100 = -92, then +96 = 4, then +32 = 36.
                    int ec = cont[i] - 32 - seed[i % seed.length];
                    while (ec < 0)
                        ec += 96;
                    ec += 32;
                    cont[i] = (byte)ec;
                }
                return new String(cont, "ASCII");
            } catch (UnsupportedEncodingException ex) {
            
            }
            // Reached only when the ASCII charset is unavailable.
            return null;
        }
        // Strings without the marker, or shorter than 32 characters, pass through unchanged.
        return line;
    }

    /**
     * Returns the instance of <code>LicenseManager</code>.
     */
    public synchronized static LicenseManager getInstance() {
        if (instance == null)
            instance = new LicenseManager();
        return instance;
    }

    private LicenseManager() {
        loadGroups();
        loadLicenses(LICENSE_FILE); // first try licenses.dat
        // licenses.txt is read only when licenses.dat gave no key at all, from either the jar or
        // the dot-file.
        if (licenseKeys.isEmpty()) {
            loadLicenses(LICENSE_TEXT_FILE);
        }
    }

    /**
     * Jar keys load first and dot-file keys second. Properties.load overwrites entries, so a
     * dot-file key replaces a jar key with the same name.
     */
    private void loadLicenses(String fileName) {
        // first try the jar
        InputStream in = Environment.getResourceStream(classRef == null ? 
                     (classRef = loadClass("beldetia.marvin.modules.LicenseManager")) : classRef, 
                     "/beldetia/" + fileName);
        if (in != null) {
            loadKeys(in);
            try {
                in.close();
            } catch (IOException ioe) {}
        }
        // The dot-file directory is not read when security is restricted. A missing file is
        // ignored silently.
        if (!Environment.securityRestricted) {
            in = null;
            try {
                File file = DotfileUtil.getFile(fileName);
                in = new FileInputStream(file);
                loadKeys(in); // we were successful so we put the keys into the properties
                try {
                    in.close();
                } catch (IOException ioe) {}
            } catch (FileNotFoundException fnex) {
            }
        }
    }
    
    private void loadGroups() {
        InputStream in = Environment.getResourceStream(classRef == null ? 
                         (classRef = loadClass("beldetia.marvin.modules.LicenseManager")) : classRef, 
                         "/beldetia/" + GROUPS_FILE);
        if (in == null) {
            return;
        }
        final int BSIZE = 50;
        byte[] buf = new byte[BSIZE];
        int len;
        StringBuffer sb = new StringBuffer();
        try {
            while ((len = in.read(buf)) != -1) {
                sb.append(new String(buf, 0, len, "ASCII"));
            }
            in.close();
        } catch (IOException ioe) {
            System.err.println("Could not load license groups.");
            return;
        }

        // The whole resource is decoded as one string, then split on commas into class=group
        // pairs.
        String line = decrypt(new String(sb));
        StringTokenizer st = new StringTokenizer(line, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int ind = token.indexOf("=");
            // The split is at the first '=', so a group name may itself contain '='.
            String key = token.substring(0, ind);
            String value = token.substring(ind + 1);
            groups.put(key, value);
        }
    }

    /**
     * Loads license keys from an {@link InputStream}.
     *
     * @param  in  the <code>InputStream</code> containing the keys.
     */
    final public void loadKeys(InputStream in) {
        // The stream is closed here, so the close calls made by callers afterwards do nothing
        // further.
        try {
            licenseKeys.load(new BufferedInputStream(in));
            in.close();
        } catch (IOException ioex) {
            System.err.println("Could not load license key file: " +
                               DotfileUtil.getFile(LICENSE_FILE).getPath());
            System.err.println(ioex);
        }
    }

    /**
     * Saves license keys to a file. The keys are stored in the user's
     * dot-file directory under the name <code>licenses.dat</code>.
     */
    final synchronized public void saveKeys() {
        if (Environment.securityRestricted || !modified)
            return;

        try {
            OutputStream out = DotfileUtil.openOutput(LICENSE_FILE);
            licenseKeys.store(out, "license keys");
            out.close();
            // Cleared only after a successful store. On IOException it stays true, so a later call
            // tries again.
            modified = false;
        } catch (IOException ioex) {
            throw new LicenseException("Could not save license key file: " +
                                       DotfileUtil.getFile(LICENSE_FILE).getPath());
        }
    }

    /**
     * Set a license key for a class.
     *
     * @param  clazz  the class
     * @param  key    the license key for the class
     */
    final public void setLicenseKey(Class clazz, String key) {
        setLicenseKey(clazz.getName(), key);
    }

    /**
     * Set a license key for a class.
     *
     * @param  name  the name of the class
     * @param  key   the license key for the class
     */
    final synchronized public void setLicenseKey(String name, String key) {
        // Overwrites any earlier key. It is used by checks at once but is persisted only by
        // saveKeys.
        licenseKeys.put(name, key);
        modified = true;
    }

    /**
     * True if there are no keys stored in LicenseManager
     */
    public boolean hasNoKeys() {
        return licenseKeys.isEmpty();
    }

    /**
     * Retrieves the license key for a given class.
     *
     * @param  clazz  a class
     * @return        the license key
     */
    final public String getLicenseKey(Class clazz) {
        return getLicenseKey(clazz.getName());
    }

    /**
     * Retrieves the appropriate license key for a given class.
     *
     * @param  name  the name of a class
     * @return       the license key
     */
    final synchronized public String getLicenseKey(String name) {
        // A key stored under the class's group wins. The class's own key is used only when there
        // is no group or the group has no key.
        String licenseKey = null;
        String group = (String)groups.getProperty(name);
        if (group != null) {
            licenseKey = (String)licenseKeys.getProperty(group);
        }
        if (licenseKey == null) {
            licenseKey = (String)licenseKeys.getProperty(name);
        }
        return licenseKey;
    }

    /**
     * Checks if there is a valid license key for a certain class.
     *
     * @param  clazz         the class
     * @param  compileTime   the compile-time license key embedded in the class
     */
    final public boolean checkLicense(Class clazz, String compileTime) {
        return checkLicense(clazz.getName(), compileTime);
    }

    /**
     * Checks if there is a valid license for a certain class.
     *
     * @param  className     name of the class
     * @param  compileTime   the compile-time license key embedded in the class
     */
    final synchronized public boolean checkLicense(String className,
                                                   String compileTime) {
        // A null compile-time key means the class needs no license. An empty one means no stored
        // key can ever satisfy it.
        if (compileTime == null) {
            return true;
        }
        if (compileTime.length() == 0) {
            return false;
        }

        // Checks the class key before the group key, the reverse of getLicenseKey. Either match is
        // enough.
        String runTime = (String)licenseKeys.getProperty(className);
        // key stored directly under the class name
        if (compileTime.equals(runTime)) {
            return true;
        }

        String group = (String)groups.getProperty(className);
        if (group != null && compileTime.equals(licenseKeys.getProperty(group))) {
            return true;
        }
        return false;
    }

    /**
     * Registers a counter for a certain type of calls. A detailed description
     * of the counter is not available so the message will contain the
     * class name without the package name.
     *
     * @param   clazz     the class of which call will be counted
     * @param   maxCount  the maximal number of allowed calls
     * @return            a key used for addressing the counter
     */
    final public int registerCounter(Class clazz, int maxCount) {
        // An empty compile-time key never passes checkLicense, so this always registers or returns
        // a counter.
        return registerCounter(clazz, "", maxCount);
    }

    /**
     * Registers a counter for a certain type of calls. A detailed description
     * of the counter is not available so the message will contain the
     * class name without the package name.
     *
     * @param   clazz        the class of which call will be counted
     * @param   compileTime  the compile-time license key
     * @param   maxCount     the maximal number of allowed calls
     * @return               a key used for addressing the counter
     */
    final public int registerCounter(Class clazz, String compileTime,
                                     int maxCount) {
        String className = clazz.getName();
        // "a.b.Foo" gives "Foo". A name without a dot gives lastIndexOf -1 + 1 = 0, so the whole
        // name is kept.
        return registerCounter(clazz, compileTime, maxCount,
                               className.substring(className.lastIndexOf(".")
                                                   + 1));
    }

    /**
     * A counter can be initialized by extra information for the exception.
     *
     * @param clazz        the class to be checked
     * @param compileTime  hash for the class to be checked
     * @param maxCount     maximal number of calls
     * @param counterName  this name will be part of the counter's exception
     * @return             the identifier for recording calls, or -1 if a
     *                     valid license was found
     */
    final synchronized public int registerCounter(Class clazz, String compileTime,
                                                  int maxCount,
                                                  String counterName) {
        // Licensed classes get -1 and no counter. recordCall ignores -1.
        if (checkLicense(clazz, compileTime)) {
            return -1;
        }

        // check if a counter was already registered
        for (int i = counters.size() - 1; i >= 0; i--) {
            Class counterClass = CallCounter.getCounterClass((CallCounter)
                                                             counters.
                                                             elementAt(i));
            if (counterClass.equals(clazz)) {
                return i;
            }
        }

        CallCounter cc = new CallCounter(clazz, counterName, maxCount);
        counters.addElement(cc);
        // Ids are indices into counters. Entries are never removed, so an id stays valid.
        return counters.size() - 1;
    }

    /**
     * Records a call for a target. Nothing is counted for the id -1, which
     * {@link #registerCounter} returns when a valid license was found. If the
     * maximal number of calls has been reached, a LicenseException is thrown.
     *
     * @param  id  the code of the counter returned by
     *               {@link #registerCounter}
     */
    final public void recordCall(int id) throws LicenseException {
        // An id not obtained from registerCounter makes Vector.elementAt throw
        // ArrayIndexOutOfBoundsException.
        if (id == -1) {
            return;
        }
        ((CallCounter)counters.elementAt(id)).recordCall();
    }

    /**
     * Records several calls for a target. Nothing is counted for the id -1,
     * which {@link #registerCounter} returns when a valid license was found.
     * If the maximal number of calls has been reached, a LicenseException is
     * thrown.
     *
     */
    final public void recordCall(int id, int callCount) throws LicenseException {
        if (id == -1) {
            return;
        }
        ((CallCounter)counters.elementAt(id)).addCalls(callCount);
    }

    /**
     * A special class that is responsible for counting calls of a certain type.
     */
    class CallCounter {

        private Class counterClass = null;
        private String counterName = null;
        private int maxCalls = 0;
        private int callCount = 0;

        /**
         * Constructs a new call counter which will count a certain type of
         * calls. The calls will be characterized by the class of their targets.
         * 
         * @param cClass the class which targets will be counted
         * @param cName name for the message of the exception
         * @param maxCalls max. number of calls
         */
        public CallCounter(Class cClass, String cName, int maxCalls) {
            counterClass = cClass;
            counterName = cName;
            this.maxCalls = maxCalls;
        }

        private String buildMessage() {
            String ln1 = "No valid license key has been found for " +
                    counterName + ".";
            String ln2 = "The maximal number of calls (" + maxCalls +
                    ") without a license key has been reached.";
            String ln3 = "Please contact sales@vendor.example to obtain a " +
                    "license key.";
            String ln4 = "Students and academic researchers can obtain " +
                    "license keys for free";
            String ln5 = "through our Academic Package, for more information";
            String ln6 = "please visit: http://www.vendor.example.";
            return ln1 + "\n" + ln2 + "\n" +
                    "\n" +
                    ln3 + "\n" +
                    ln4 + "\n" +
                    ln5 + "\n" +
                    ln6;
        }
    
        /**
         * Records a call.
         * @throws beldetia.marvin.modules.LicenseException if
         * the limit of calls have been overreached
         */
        public void recordCall() throws LicenseException {
            addCalls(1);
        }
    
        /**
         * Records calls.
         * @param callCount number of calls
         * @throws beldetia.marvin.modules.LicenseException if
         * the limit of calls have been overreached
         */
        public synchronized void addCalls(int callCount)
                                throws LicenseException {
            // Once past the limit the count stops growing, and every later call throws. With
            // maxCalls 3, calls 1 to 3 pass, the 4th sets the count to 4 and throws, and later
            // calls leave it at 4 and throw. A batch that crosses the limit throws even if part of
            // it would fit.
            if (this.callCount <= maxCalls) {
                this.callCount += callCount;
            }
            if (this.callCount > maxCalls) {
                throw new LicenseException(buildMessage());
            }
        }
    
        static Class getCounterClass(CallCounter cc) {
            return cc.counterClass;
        }
    }
    

    /*
     * Resolves a class by name, rethrowing a missing class as
     * NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    /**
     * Filled on first use by loadGroups or loadLicenses. A second resolution yields the same
     * Class, so an unsynchronized race only repeats the lookup.
     */
    static Class classRef;
}
