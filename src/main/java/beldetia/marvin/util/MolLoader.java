package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads molecules in a separate thread from an input stream, a file, a URL or
 * a string of molecule file contents. If a result vector was requested, the
 * contents are passed to the RasMol scripter module instead.
 * MolLoaderFinished is called on the callback when this thread is done.
 */
public class MolLoader implements Runnable {

    public static final int FLAG_MULTISET = 1;

    public static final long UNSET_ID = -1L;

    final public static long INVALID_ID = -2L;

    final public static int MOL_RANGE_START = 0x10000;

    final public static int HIGH_BIT = 0x80;
    final public static int BYTE_MASK = 0xFF;

    public static final int MOL_RANGE_END = MOL_RANGE_START + 0x100;

    public static final int LEGACY_RANGE_END = MOL_RANGE_START + 0x100;

    final public static int RANGE_END_PLUS_ONE = MOL_RANGE_END + 1;

    // formats read by the Mol importer
    private static final String[] MOL_FORMATS;

    private static final String[] ALL_EXTENSIONS;

    private static final String[] IMPORT_FORMATS;

    private static int instanceCount = 0;

    // the loading thread for this object
    private Thread thread = null;

    // flag indicating that this loader has been cancelled
    private boolean cancelled = false;

    // the base URL of the molecule resource to load
    private URL url = null;

    private InputStream inputStream = null;

    // the file of the molecule resource to load
    private File file = null;

    /** the URL of the molecule resource to load */
    private URL sourceUrl = null;

    /** the molecule file contents to load */
    private String content = null;

    /** the file name or URL string the molecules are loaded from */
    private String source = null;

    /** the format prefix of the format string given to the constructor */
    private String defaultFormat = null;

    // the array of molecules loaded
    private Molecule[] molecules = null;

    /**
     * if this is nonnull, the contents are passed to the RasMol scripter
     * instead of being loaded as molecules
     */
    private Vector molVector;

    /** the callback object */
    private CallbackIface callback;

    /** the identifier of this loader */
    private long loaderId;

    /** the name of the module shown on a load error */
    private String moduleName;

    private String format;

    private volatile boolean stopped = false;

    private boolean flag;

    private int debugLevel = 0;

    static {
        StringTokenizer tokens = new StringTokenizer(
                "mrv abbrevgroup csmol csrdf csrxn cssdf t cxsmiles cxsmarts "
                + "cxsmi cxsma jtf mol rd rdf rxn sd sdf cml mol2 syb pdb smi smiles "
                + "sma smarts xyz cub cube inchi");
        int n = tokens.countTokens();
        // The first n entries are the plain extensions and the next n the same with ".gz"; 30
        // tokens give 60 entries, and "a.mol.gz" yields "mol.gz".
        ALL_EXTENSIONS = new String[2 * n];
        for (int i = 0; i < n; i++) {
            String ext = tokens.nextToken();
            ALL_EXTENSIONS[i] = ext;
            ALL_EXTENSIONS[n + i] = ext + ".gz";
        }

        StringTokenizer tokens1 = new StringTokenizer(
                "mol csmol sdf cssdf rgf csrgf " +
                "rxn csrxn rdf csrdf");
        MOL_FORMATS = new String[tokens1.countTokens()];
        for (int i = 0; tokens1.hasMoreTokens(); i++) {
            MOL_FORMATS[i] = tokens1.nextToken();
        }

        tokens = new StringTokenizer(
                "mrv abbrevgroup csmol csrdf csrxn cssdf cxsmiles cxsmarts "
                + "mol rdf rgf rxn sdf cml sybyl pdb smiles smarts xyz cube inchi");
        n = tokens.countTokens();
        IMPORT_FORMATS = new String[n];
        for (int i = 0; i < n; i++) {
            IMPORT_FORMATS[i] = tokens.nextToken();
        }
    }

    /**
     * @param inputStream The actual inputStream used as the source.
     * @param format The format string, optionally with a ":"-terminated format prefix.
     * @param loaderId The identifier of this molecule loader.
     * @param callback the callback for the module that called this constructor
     **/
    public MolLoader(InputStream inputStream,
            String format, long loaderId, CallbackIface callback,
            boolean keepResult) {
        this.loaderId = loaderId;
        this.callback = callback;
        // The callback must answer "getDebug" with an Integer; null or another type makes the
        // constructor throw.
        this.debugLevel = ((Integer) callback.callback("getDebug",
                null)).intValue();
        String[] parts = splitFormatPrefix(format);
        this.defaultFormat = parts[0];
        this.format = format;
        this.molVector = keepResult ? new Vector() : null;
        this.inputStream = inputStream;
        instanceCount++;
    }

    /**
     * @param url The base URL for <code>source</code> if it is a relative URL, or <code>null</code>.
     * @param source A file name, a URL or the molecule file contents.
     * @param loaderId The identifier of this molecule loader.
     * @param callback the callback for the module that called this constructor
     * @see #setSource
     */
    public MolLoader(URL url, String source, long loaderId,
            CallbackIface callback, String format, boolean keepResult) throws MalformedURLException {
        this.loaderId = loaderId;
        this.callback = callback;
        this.debugLevel = ((Integer) callback.callback("getDebug",
                null)).intValue();
        setSource(url, source, format, keepResult);
        instanceCount++;
    }

    /**
     * Starts the loading thread.
     */
    public synchronized void start() {
        // Only the first call starts a thread; later calls do nothing while the field is set.
        if (thread == null) {
            thread = new Thread(this, "MRV-MolLoader(" + loaderId + ")");
            thread.start();
        }
    }

    /**
     * returns <code>true</code> iff its thread is running
     */
    public boolean isRunning() {
        // Reading the field once keeps the null check and isAlive on the same thread object while
        // clear() may null the field.
        Thread thread = this.thread;
        return thread != null && thread.isAlive();
    }

    /**
     * Set the source of the molecules, but do not start loading.
     * @param url The base URL for <code>source</code> if it is a relative URL, or <code>null</code>.
     * @param source A file name, a URL or the molecule file contents.
     * @see #MolLoader
     * @see #start
     */
    private void setSource(URL url, String source, String format, boolean keepResult) throws MalformedURLException {

        this.format = format;
        this.url = url;
        this.molVector = keepResult ? new Vector() : null;
        // An empty or null source finishes at once: MolLoaderFinished is called from within the
        // constructor, with one empty RgMolecule unless keepResult.
        if (source == null || source.equals("")) {
            stopped = true;
            if (!keepResult) {
                molecules = new Molecule[1];
                molecules[0] = new RgMolecule();
            }
            callback.callback("MolLoaderFinished", this);
        } else {
            // Without a base URL an existing local file wins over every other reading of source;
            // errors from File are ignored and the string is tried as a URL or contents.
            if (url == null) {
                File file = null;
                try {
                    file = new File(source);
                    if (file.exists()) {
                        this.file = file;
                        this.source = source;
                        return;
                    }
                } catch (Exception ex) {
                }
            }

            // Script contents are taken as they are, without the file name or molfile checks
            // below.
            if (keepResult) {
                this.content = source;
            } else {
                boolean multiline;
                if (isFileName(source)) {
                    if (url == null) {
                        // new URL throws MalformedURLException for a name without protocol, and it
                        // propagates out of the constructor.
                        this.sourceUrl = new URL(source);
                    } else {
                        this.sourceUrl = new URL(url, source);
                    }
                    this.source = source;
                } else {
                    // multiline is true when the string has no line breaks; only then do
                    // backslashes become '\n', otherwise they are dropped. The one-line string
                    // a\b\M  END becomes a, b and M  END on separate lines.
                    multiline = source.indexOf('\r') == -1 &&
                                source.indexOf('\n') == -1;
                    // if the string contains a recognizable molfile part, each \
                    // becomes a line break in a single-line string and is
                    // removed otherwise
                    int i = source.indexOf("M  END");
                    // i > 2 keeps charAt(i - 3) in range. A backslash up to three characters
                    // before "M  END" marks molfile contents with escaped line breaks.
                    if (i > 2 &&
                        (source.charAt(i - 1) == '\\' ||
                         source.charAt(i - 2) == '\\' ||
                         source.charAt(i - 3) == '\\')) {
                        StringBuffer buf = new StringBuffer();
                        for (int j = 0; j < source.length(); j++) {
                            char ch = source.charAt(j);
                            if (ch != '\\') {
                                buf.append(ch);
                            } else if (multiline) {
                                buf.append('\n');
                            }
                        }
                        source = buf.toString();
                    }
                    this.content = source;
                }
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancels the loading. MolLoaderFinished is called on the given callback
     * when the thread runs.
     */
    public void cancelAndSetCallback(CallbackIface callback) {
        // Takes effect only if run has not yet started; run reads cancelled and the callback only
        // at its start.
        cancelled = true;
        this.callback = callback;
    }

    public boolean hasContent() {
        return content != null;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Returns <code>true</code> iff <code>file</code> looks like a file name or URL.
     * This is a heuristic check for a known extension, a form
     * <name>.<ext>?<query> where <ext> is a sequence of lowercase letters, or
     * a single line that cannot be another kind of molecule source.
     */
    public static boolean isFileName(String file) {
        // Any line break means molecule contents; file must be non-null.
        if (file.indexOf('\r') >= 0 || file.indexOf('\n') >= 0) {
            return false;
        }
        int i = file.indexOf("M  END");
        if (i > 2 &&
            (file.charAt(i - 1) == '\\' ||
             file.charAt(i - 2) == '\\' ||
             file.charAt(i - 3) == '\\')) {
            return false;
        }
        // Both kinds of known extension count, so "page.html" is taken as a file name too.
        if (extensionOf(file) != null) {
            return true;
        }
        // Accepts name.ext?query where ext is only lowercase letters, e.g. "get.cgi?id=1"; the '?'
        // must be at index 2 or later, and an empty ext as in "a.?x" also passes.
        i = file.indexOf('?');
        if (i > 1) {
            String lowerName = file.substring(0, i).toLowerCase();
            int j = lowerName.lastIndexOf('.');
            if (j != -1) {
                j++;
                while (j < i) {
                    char ch = lowerName.charAt(j);
                    if (ch < 'a' || ch > 'z') {
                        break;
                    }
                    j++;
                }
                if (j == i) {
                    return true;
                }
            }
        }
        // brackets are not taken as part of a file name
        for (int j = 0; j < file.length(); j++) {
            if ("()[]".indexOf(file.charAt(j)) >= 0) {
                return false;
            }
        }
        // may be (C)XSMARTS
        if (MolInputStream.canBeSMARTS(file)) {
            return false;
        }
        // may be an abbreviated group
        if (MolInputStream.canBeAbbrevgroup(file)) {
            return false;
        }
        // may be a ChIME string
        if (MolInputStream.canBeChime(file)) {
            return false;
        }
        // Any other single line is taken as a file name or URL.
        return true;
    }

    /**
     * @return a String array of 2: [the string before the last braced part<br>
     *     contents of the last {...} or (...), or <code>null</code>]
     */
    public static String[] splitBraceSuffix(String format) {
        int i = -1;
        String[] ret = new String[2];
        String brace = null;
        // A trailing ')' is left alone when the whole string could be SMARTS. E.g. "sdf{x}" gives
        // ["sdf", "x"]; unbalanced brackets give [format, null]. format must be non-null.
        if (format.endsWith("}") ||
            (format.endsWith(")") && !MolInputStream.canBeSMARTS(format))) {
            i = findMatchingOpen(format);
        }
        if (i >= 0) {
            brace = format.substring(i + 1, format.length() - 1);
            format = format.substring(0, i);
        }
        ret[0] = format;
        ret[1] = brace;
        return ret;
    }

    /**
     * Scans back from the last character, counting closing against opening brackets of that kind,
     * and returns the index where they balance or -1; e.g. "mol{a{b}}" gives 3. Called only when
     * the last character is '}' or ')'.
     */
    private static int findMatchingOpen(String format) {
        char ch1 = format.charAt(format.length() - 1);
        char ch0 = (ch1 == '}') ? '{' : ((ch1 == ')') ? '(' : 0);
        int n = 0;
        for (int i = format.length() - 1; i >= 0; i--) {
            char ch = format.charAt(i);
            if (ch == ch1) {
                n++;
            } else if (ch == ch0) {
                n--;
            }
            if (n == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return ret array of 2: [format prefix or <code>null</code><br>
     *     the rest of the format string]<br>
     *     The prefix is the part before the first ":" if it consists of lowercase
     *     letters and digits. A format string without ":" that is a known import
     *     format is returned as prefix with an empty rest.
     */
    public static String[] splitFormatPrefix(String format) {
        // E.g. "sdf:-a" gives ["sdf", "-a"], ":x" gives [null, "x"], "Mol:x" gives [null, "Mol:x"]
        // because of the uppercase letter, "smiles" gives ["smiles", ""], and null gives [null,
        // null].
        String[] ret = new String[2];
        //no separation is done in case there is no prefix
        ret[1] = format;
        if (format != null) {
            int i = format.indexOf(':');
            if (i == 0) {
                ret[1] = format.substring(1);
            } else if (i > 0) {
                for (int j = 0; j < i; j++) {
                    char ch = format.charAt(j);
                    if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))) {
                        return ret;
                    }
                }
                ret[0] = format.substring(0, i);
                ret[1] = format.substring(i + 1);
            } else {
                // Only IMPORT_FORMATS names count as a bare prefix, so "smi" stays [null, "smi"].
                for (int j = 0; j < IMPORT_FORMATS.length; j++) {
                    if (IMPORT_FORMATS[j].equals(format)) {
                        ret[0] = format;
                        ret[1] = "";
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Removes a leading "MULTISET" and the following separators from the
     * second element of <code>data</code>.
     * @return either 0 or FLAG_MULTISET
     */
    public static int extractMultisetFlag(String[] data) {
        // data needs at least two elements. E.g. "MULTISET, x" gives FLAG_MULTISET and "x";
        // leading spaces, commas and semicolons are removed even without MULTISET.
        int ret = 0;
        String arg = data[1];
        if (arg != null) {
            int i = 0;
            if (arg.startsWith("MULTISET")) {
                ret |= FLAG_MULTISET;
                i = 8;
            }
            for (; i < arg.length(); i++) {
                char ch = arg.charAt(i);
                if (ch > ' ' && ch != ',' && ch != ';') {
                    break;
                }
            }
            data[1] = arg.substring(i);
        }
        return ret;
    }

    /**
     * Checks <code>origFile</code> whether it contains an "enc{xxx}" argument, if it
     * does, it returns [the encoding argument<br><code>origFile</code> without the argument],
     * otherwise it returns [null<br>origFile].
     */
    public static String[] extractEncoding(String origFile) {
        if (origFile == null) {
            return null;
        }
        StringBuffer file = new StringBuffer();
        // Only the first "enc{" is used, ending at the next '}'; e.g. "sdfenc{UTF-8}x" gives
        // ["UTF-8", "sdfx"]. Without a closing brace nothing is removed.
        int i = origFile.indexOf("enc{");
        if (i >= 0) {
            int j = origFile.indexOf("}", i + 1);
            if (j >= 0) {
                file.append(origFile.substring(0, i));
                String enc = origFile.substring(i + 4, j);
                file.append(origFile.substring(j + 1));
                return new String[]{enc, file.toString()};
            }
        }
        return new String[]{null, origFile};
    }

    public static void checkEncoding(String enc) throws IllegalArgumentException {
        if (enc == null) {
            return;
        }
        String str = "TEST";
        // getBytes throws UnsupportedEncodingException for an unknown charset name, rethrown as
        // IllegalArgumentException; null passes as no encoding.
        try {
            str.getBytes(enc);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException("Encoding \"" + enc + "\" is not supported");
        }
    }

    /**
     * Adds the ".[extension]" strings to <code>v</code> for every known extension.
     */
    public static void addExtensionSuffixes(Vector v) {
        for (int i = 0; i < ALL_EXTENSIONS.length; i++) {
            v.addElement("." + ALL_EXTENSIONS[i]);
        }
    }

    /**
     * Returns the number of loader instances not yet finalized.
     */
    public static int instanceCount() {
        return instanceCount;
    }

    public static String formatFromExtension(String document) {
        if (document != null) {
            String lowerName = document.toLowerCase();
            // Only SMILES and SMARTS style names map to a format, always the cx variant; anything
            // else gives null.
            if (lowerName.endsWith(".smiles")) {
                return "cxsmiles";
            } else if (lowerName.endsWith(".smarts")) {
                return "cxsmarts";
            } else if (lowerName.endsWith(".smi")) {
                return "cxsmiles";
            } else if (lowerName.endsWith(".sma")) {
                return "cxsmarts";
            } else if (lowerName.endsWith(".cxsmiles")) {
                return "cxsmiles";
            } else if (lowerName.endsWith(".cxsmarts")) {
                return "cxsmarts";
            } else if (lowerName.endsWith(".cxsmi")) {
                return "cxsmiles";
            } else if (lowerName.endsWith(".cxsma")) {
                return "cxsmarts";
            }
        }
        return null;
    }

    /**
     * @return the molecule file extension (without the dot) if
     *     <code>document</code> ends with one, the ".extension" string if it
     *     ends with another known extension, <code>null</code> otherwise.
     */
    public static String extensionOf(String document) {
        // document must be non-null. A result without a dot tells a molecule extension from the
        // dotted other ones.
        String lowerName = document.toLowerCase();
        for (int i = 0; i < ALL_EXTENSIONS.length; i++) {
            String ext = "." + ALL_EXTENSIONS[i];
            if (lowerName.endsWith(ext)) {
                return ALL_EXTENSIONS[i];
            }
        }
        StringTokenizer tokens = new StringTokenizer(
                "xml txt html htm cgi gif jpg jpeg msbmp png ppm svg svgz pov");
        while (tokens.hasMoreTokens()) {
            String ext = "." + tokens.nextToken();
            if (lowerName.endsWith(ext)) {
                return ext;
            }
        }
        return null;
    }

    /**
     * Creates an importer for the format of the input stream, with
     * <code>format</code> as import options.
     */
    public static MolImportIface createImporter(MolInputStream is,
            String format) throws IOException, SecurityException {
        return createImporter(is, format, 0, false);

    }

    public static MolImportIface createImporter(MolInputStream is,
            String format, int debugLevel) throws IOException, SecurityException {
        return createImporter(is, format, debugLevel, false);
    }

    private static MolImportIface createImporter(MolInputStream is,
            String format, int debugLevel, boolean xsg)
            throws IOException, SecurityException {
        String imFormat = is.getFormat();
        Throwable ex = null;

        try {
            // Options after ':' in the detected format are dropped before the class is chosen.
            int i = imFormat.indexOf(':');
            if (i >= 0) {
                imFormat = imFormat.substring(0, i);
            }
            if (imFormat.equals("gzip")) {
                String str = System.getProperty("java.version");
                if (str != null && str.startsWith("1.0")) {
                    throw new IOException(
                            "Gzipped files can only be imported in Java 1.1 and " +
                            "later JVMs");
                }
            }

            // The class name comes from the format, e.g. "pdb" gives
            // beldetia.marvin.modules.PdbImport; Mol-family formats, plain "mol" included, share
            // MolImport.
            String className;
            if (imFormat.equals("mol") || imFormat.equals("csmol") ||
                imFormat.equals("sdf") || imFormat.equals("cssdf") ||
                imFormat.equals("rgf") || imFormat.equals("csrgf") ||
                imFormat.equals("rxn") || imFormat.equals("csrxn") ||
                imFormat.equals("rdf") || imFormat.equals("csrdf")) {
                className = "Mol";
                if (xsg) {
                    format = (format == null) ? "Xsg" : "Xsg," + format;
                }
            } else if (imFormat.equals("smarts")) {
                className = "Smiles";
                // For SMARTS formats "s" is prepended directly to the options, with no separator,
                // unlike Xsg.
                format = (format == null) ? "s" : "s" + format;
            } else if (imFormat.equals("cxsmarts")) {
                className = "Cxsmiles";
                format = (format == null) ? "s" : "s" + format;
            } else {
                className = imFormat.substring(0, 1).toUpperCase() +
                             imFormat.substring(1);
            }
            className = "beldetia.marvin.modules." + className + "Import";
            MolImportIface importer = (MolImportIface) Class.forName(className).
                                      newInstance();
            importer.initMolImport(is, format);
            return importer;
        } catch (SecurityException sex) {
            throw sex;
        } catch (Throwable ex2) {
            ex = ex2;
        }

        if (debugLevel > 1) {
            System.err.println("Could not create importer module: " + ex);
            ex.printStackTrace();
        }
        // IOException and IncompatibleClassChangeError are rethrown as they are; anything else,
        // such as an unknown class, becomes an IOException naming the format.
        if (ex instanceof IncompatibleClassChangeError) { // fatal error
            throw (IncompatibleClassChangeError) ex;
        } else if (ex instanceof IOException) {
            throw (IOException) ex;
        } else {
            throw new IOException("Cannot import file in format " + imFormat);
        }
    }

    public void run() {

        // The callback is taken once and the field cleared, so a callback set by
        // cancelAndSetCallback after this point is not used by this run.
        CallbackIface callBack = null;
        callBack = callback;
        this.callback = null;

        // A cancelled loader loads nothing but still reports MolLoaderFinished, to the callback
        // given at cancellation (none after clear()).
        if (cancelled) {
            if (callBack != null) {
                callBack.callback("MolLoaderFinished", this);
            }
            return;
        }

        // stopped is set by clear() or by an empty source; a stopped loader ends without
        // MolLoaderFinished, which the empty-source case already sent from setSource.
        if (stopped) {
            return;
        }

        // The molecule cache is asked only for file and URL sources loaded as molecules; string
        // contents and script runs always read the stream.
        if (molVector == null && source != null) {
            String modifSource = source;
            molecules = (Molecule[]) callBack.callback("getFromMolCache",
                    modifSource);
            if (molecules != null) {
                callBack.callback("MolLoaderFinished", this);
                return;
            }
        }

        try {
            try {
                if (inputStream == null) {
                    if (file != null) {
                        inputStream = new FileInputStream(file);
                    } else if (sourceUrl != null) {
                        try {
                            inputStream =
                            sourceUrl.openConnection().getInputStream();
                        } catch (SecurityException ex) {
                            // After a SecurityException inputStream stays null, so nothing is
                            // loaded, but MolLoaderFinished is still sent at the end.
                            callBack.callback("error", ex);
                        }
                    } else if (content != null) {
                        inputStream = new StringBufferInputStream(content);
                    } else {
                        throw new IOException(
                                "argument is not recognized as a URL or a string of "
                                + "molfile contents");
                    }
                }
                // Returning here still passes through the finally block, which closes the stream
                // just opened.
                if (stopped) {
                    return;
                } else if (inputStream != null) {
                    if (molVector == null) {
                        loadMolecules();
                    } else {
                        runRasMol(callBack);
                    }
                }
            } catch (Throwable ex) {
                if (debugLevel > 1) {
                    System.err.println("Could not run molecule loader: " + ex);
                    ex.printStackTrace();
                }

                // After clear() errors are dropped without a message; IncompatibleClassChangeError
                // goes to the caller's "error" instead of an error module.
                if (stopped) {
                    return;
                } else if (ex instanceof IncompatibleClassChangeError) {
                    // fatal error
                    callBack.callback("error", ex);
                    return;
                }
                CallbackIface errorModule = null;
                try {
                    errorModule = moduleName == null ? null
                            : (CallbackIface) MarvinModule.load(moduleName, callBack);
                } catch (SecurityException sex) {
                    if (stopped) {
                        return;
                    } else {
                        callBack.callback("error", sex);
                    }
                }
                if (errorModule != null) {
                    StringBuffer message = new StringBuffer();
                    message.append(molVector == null ? "Molfile" : "Script");
                    if (ex instanceof FileNotFoundException) {
                        message.append(" not found.\n");
                    } else {
                        message.append(
                                " cannot be loaded because an error occured:\n");
                        message.append(ex.toString()).append('\n');
                    }

                    // The loader id is shown in hex, e.g. id 65536 gives "#10000".
                    message.append("\n#").append(Long.toHexString(loaderId));
                    if (sourceUrl != null) {
                        message.append(" = ").append(sourceUrl.toString());
                    }

                    errorModule.callback("setMessage", message.toString());
                    errorModule.callback("setException", ex);
                    errorModule.callback("show", callBack);
                }
            }
        } finally {
            // The stream is closed whatever happened, including a stream passed to the
            // constructor.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
        }

        if (stopped) {
            return;
        }
        callBack.callback("MolLoaderFinished", this);
    }

    /**
     * Reads all molecules of the importer and fuses them into <code>molecule</code>,
     * numbering the atom sets of the further molecules from 1.
     * @return <code>molecule</code>, or <code>null</code> if no molecule could be read.
     */
    public static Molecule readAllMolecules(MolImportIface importer, Molecule molecule) throws IOException {
        // With three records the second and third are fused into molecule with atom set numbers 1
        // and 2, and the end position is that of the last one read.
        Molecule next = (Molecule) molecule.newInstance();
        if (!importer.readMol(molecule)) {
            return null;
        }
        for (int i = 1; importer.readMol(next); i++) {
            next.setAtomSetSeqs(i);
            molecule.fuse(next);
            molecule.setEndPosition(next.getEndPosition());
            next = (Molecule) molecule.newInstance();
        }
        return molecule;
    }

    // drop the references to allow this object to be garbage collected
    public void clear() {
        // Results stay readable; stopped makes a running thread return at its next check without
        // calling MolLoaderFinished.
        stopped = true;
        url = null;
        inputStream = null;
        file = null;
        sourceUrl = null;
        content = null;
        source = null;
        format = null;
        callback = null;
        thread = null;
    }

    public void reset() {
        this.clear();
        // Unlike clear, also drops the loaded results.
        this.molecules = null;
        this.molVector = null;
        this.moduleName = null;
    }

    public long getLoaderId() {
        return loaderId;
    }

    public Molecule[] getMolecules() {
        return molecules;
    }

    public Vector getMolVector() {
        return molVector;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return the file name or URL string the molecules are loaded from, or
     *     <code>null</code>.
     */
    public String getSource() {
        return source;
    }

    public boolean isXyzMultiMol() {
        Molecule[] molecules = this.molecules;
        // molecules must be set; true only for more than one molecule whose first came from xyz.
        if (molecules.length > 1 && molecules[0] != null) {
            String format = molecules[0].getInputFormat();
            if (format != null) {
                return format.equals("xyz");
            }
        }
        return false;
    }

    private void loadMolecules() throws Exception {
        String[] fmt = splitFormatPrefix(format);
        int mode = extractMultisetFlag(fmt);
        // Format fallback order: the prefix in format, then defaultFormat, then one derived from
        // the source extension; it may stay null.
        if (fmt[0] == null) {
            if (defaultFormat != null) {
                fmt[0] = defaultFormat;
            } else if (source != null) {
                fmt[0] = formatFromExtension(source);
            }
        }

        MolInputStream is = new MolInputStream(inputStream, fmt[0]);
        // Loader ids from MOL_RANGE_START to LEGACY_RANGE_END inclusive, 0x10000 to 0x10100 (257
        // ids), give Mol-family importers the Xsg option.
        boolean xsgraph = getLoaderId() >= MOL_RANGE_START && getLoaderId() <= LEGACY_RANGE_END;
        MolImportIface importer = createImporter(is, fmt[1], debugLevel, xsgraph);
        // Without the MULTISET flag each molecule read is kept separately; with it v is null and
        // all molecules are fused into firstMol.
        Vector v = (mode & FLAG_MULTISET) == 0 ? (new Vector()) : null;

        RgMolecule firstMol = new RgMolecule();
        RgMolecule next = firstMol;
        if (stopped) {
            return;
        }
        int i = 0;
        MDocument doc = null;
        while ((doc = readNext(importer, doc, next)) != null) {
            Molecule mol = (Molecule) doc.getMainMoleculeGraph();
            if (v != null) {
                v.addElement(mol);
                next = new RgMolecule();
                doc = new MDocument(next);
            } else if (mol == firstMol) {
                next = new RgMolecule();
            } else {
                mol.setAtomSetSeqs(i);
                firstMol.fuse(mol);
                firstMol.setEndPosition(mol.getEndPosition());
                next = new RgMolecule();
            }
            // Yielding and checking stopped after every molecule lets clear() end a long load
            // early; molecules is then left unchanged.
            Thread.yield();
            if (stopped) {
                return;
            }
            i++;
        }

        if (v != null) {
            molecules = new Molecule[v.size()];
            v.copyInto(molecules);
        } else {
            doc = new MDocument(firstMol);
            molecules = new Molecule[1];
            molecules[0] = firstMol;
        }
    }

    private static MDocument readNext(MolImportIface importer, MDocument doc,
            Molecule next) throws IOException {
        // Document importers get the previous document back; others read into next, which is
        // wrapped in a new MDocument.
        if (importer instanceof MDocumentImportIface) {
            return ((MDocumentImportIface) importer).readDocument(doc);
        } else if (importer.readMol(next)) {
            return new MDocument(next);
        }
        return null;
    }

    private static boolean isMoleculeFormat(String format) {
        int i = format.indexOf(':');
        if (i >= 0) {
            format = format.substring(0, i);
        }
        for (int j = 0; j < MOL_FORMATS.length; j++) {
            if (MOL_FORMATS[j].equals(format)) {
                return true;
            }
        }
        return false;
    }

    private void runRasMol(CallbackIface callBack) throws Exception {
        MarvinModule rasMol = null;
        Object ret = null;
        try {
            rasMol = (MarvinModule) MarvinModule.load("view.RasMolScripter", callBack);
        } catch (SecurityException ex) {
            if (stopped == true) {
                return;
            }
            callBack.callback("error", ex);
            return;
        }
        rasMol.modfunc(url);
        rasMol.modfunc(molVector);
        ret = rasMol.modfunc(inputStream);
        // An Exception returned from the stream call is rethrown so run reports it like a load
        // failure.
        if (ret != null && ret instanceof Exception) {
            throw (Exception) ret;
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        // Pairs with the increments in both constructors.
        instanceCount--;
    }

}
