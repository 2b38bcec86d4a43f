/*
 * Runs a single applet as a desktop program, with one object acting as both its stub and its
 * context. main takes the class name and passes the remaining name=value arguments to start. start
 * creates the applet and the host, which parses the parameters and works out the two base URLs,
 * then sets the stub. It then sizes, frames, initializes, shows and starts the applet on the Swing
 * event thread. Status text goes to a label under the applet, and closing the frame stops the
 * applet and exits the JVM.
 */
package beldetia.marvin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Runs one applet outside a browser, doing the host's part and no more:
 * <pre>java beldetia.marvin.AppletHost JMSketch width=600 height=500 mol=caffeine.mol</pre>
 * Parameters are name=value pairs whose names are matched without regard to case, as in an
 * applet tag; width and height (default 600 x 500) size the applet before init.
 * The code base is where the applet class was loaded from, the document base is the current
 * directory. showDocument opens the page in a plain window.
 */
public class AppletHost implements AppletStub, AppletContext {
    private final Applet applet;
    /**
     * Keys are lower-cased both when stored and when looked up, so a later argument with the same
     * name in any case replaces an earlier one; values keep their case.
     */
    private final Map params = new HashMap();
    private final URL codeBase;
    private final URL documentBase;
    private final Label status = new Label();

    private AppletHost(Applet applet, String[] nameValues) throws MalformedURLException {
        this.applet = applet;
        for (int i = 0; i < nameValues.length; i++) {
            int eq = nameValues[i].indexOf('=');
            // Arguments with no '=' or with '=' first (an empty name) are skipped; indexOf finds
            // the first '=', so "Mol=a=b" gives key "mol" and value "a=b".
            if (eq > 0) {
                params.put(nameValues[i].substring(0, eq).toLowerCase(Locale.ROOT),
                        nameValues[i].substring(eq + 1));
            }
        }
        URL loc = applet.getClass().getProtectionDomain().getCodeSource().getLocation();
        // A jar location becomes the jar's root URL so relative lookups resolve inside it:
        // file:/x/app.jar gives jar:file:/x/app.jar!/.
        codeBase = loc.getPath().endsWith(".jar") ? new URL("jar:" + loc + "!/") : loc;
        documentBase = new File(System.getProperty("user.dir")).toURI().toURL();
    }

    /**
     * Creates the applet, gives it this host as stub, sizes it, puts it in a Frame and calls
     * init and start.
     */
    public static Applet start(String className, String[] nameValues) throws Exception {
        final Applet applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        final AppletHost host = new AppletHost(applet, nameValues);
        // The stub must be set before init so getParameter and the base URLs answer during init.
        applet.setStub(host);
        // invokeAndWait makes start return only after the applet has been started on the event
        // thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Dimension size = new Dimension(host.intParameter("width", 600),
                        host.intParameter("height", 500));
                final Frame frame = new Frame(className);
                frame.add(applet, BorderLayout.CENTER);
                frame.add(host.status, BorderLayout.SOUTH);
                applet.setSize(size);
                // pack sizes the frame from the preferred size, so setting it here makes width and
                // height hold.
                applet.setPreferredSize(size);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        applet.stop();
                        applet.destroy();
                        frame.dispose();
                        // Closing the window ends the whole JVM, not just this frame.
                        System.exit(0);
                    }
                });
                // init runs before pack so components that init adds are counted in the frame's
                // layout.
                applet.init();
                frame.pack();
                frame.setVisible(true);
                applet.start();
            }
        });
        return applet;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: AppletHost AppletClass [name=value ...]");
            System.exit(2);
        }
        // Empty when only the class name is given, so the applet then sees no parameters.
        String[] nameValues = new String[args.length - 1];
        System.arraycopy(args, 1, nameValues, 0, nameValues.length);
        start(args[0], nameValues);
    }

    private int intParameter(String name, int def) {
        String s = getParameter(name);
        // Integer.parseInt throws on non-integers, so "width=abc" makes start fail; " 640 " gives
        // 640 after trim.
        return s == null ? def : Integer.parseInt(s.trim());
    }

    // AppletStub

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) {
        return (String) params.get(name.toLowerCase(Locale.ROOT));
    }
    public AppletContext getAppletContext() { return this; }
    /**
     * Only the applet is resized; the frame is not packed again.
     */
    public void appletResize(int width, int height) { applet.setSize(width, height); }

    // AppletContext

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
    public void showDocument(URL url) { showDocument(url, "_self"); }

    public void showDocument(final URL url, String target) {
        // The target is only logged; every call opens a new window.
        System.err.println("showDocument " + url + " " + target);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JEditorPane page = new JEditorPane();
                page.setEditable(false);
                try {
                    page.setPage(url);
                } catch (IOException e) {
                    // A page that cannot be loaded still opens a window, showing the error text
                    // instead.
                    page.setText("Cannot open " + url + ": " + e);
                }
                JFrame window = new JFrame(String.valueOf(url));
                window.getContentPane().add(new JScrollPane(page));
                window.setSize(600, 450);
                window.setVisible(true);
            }
        });
    }

    public void showStatus(String s) { status.setText(s); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return Collections.emptyIterator(); }
}
