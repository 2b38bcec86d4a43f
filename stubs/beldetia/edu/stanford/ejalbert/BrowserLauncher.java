/*
 * Stand-in for the bundled third-party browser launcher (a library that opens a URL in the
 * user's web browser, renamed into this package). This small replacement hands the URL on to
 * java.awt.Desktop.
 */
package beldetia.edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class BrowserLauncher {

    /**
     * Opens the URL in the system's default browser.
     * @throws IOException if there is no browser to hand it to, or it cannot be started
     */
    public static void openURL(String url) throws IOException {
        if (!Desktop.isDesktopSupported()
            || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No web browser available to open " + url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URL: " + url);
        }
    }
}
