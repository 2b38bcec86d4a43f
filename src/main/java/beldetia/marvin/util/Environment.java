/*
 * Reads platform facts once, when the class loads: the operating system, whether a security
 * manager blocks property access, and whether the runtime is newer than the 1.x line up to 1.3. It
 * also keeps a shared base URL used to load resources that the class loader cannot supply.
 */
package beldetia.marvin.util;

import java.io.InputStream;
import java.net.URL;

public class Environment {
  public static final boolean isMacOs;
  public static final boolean isWindows;

  public static final boolean securityRestricted;
  public static final boolean isModernJava;

  private static URL baseUrl = null;
  /**
   * Only stored and returned by the two accessors below.
   */
  private static boolean urlFallbackEnabled = false;

  static {
    String osName = System.getProperty("os.name");
    isMacOs = osName.startsWith("Mac OS");
    isWindows =	osName.startsWith("Windows");

    // Becomes true only when an installed security manager refuses to let "user.home" be read; any
    // Throwable from that check counts as a refusal.
    boolean hasSecurity = false;
    try {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
	sm.checkPropertyAccess("user.home");
      }
    } catch (Throwable e) {
      hasSecurity = true;
    }
    securityRestricted = hasSecurity;

    String javaVersion = System.getProperty("java.version");
    isModernJava = ! (   javaVersion.startsWith("1.3")
		      || javaVersion.startsWith("1.2")
		      || javaVersion.startsWith("1.1")
		      || javaVersion.startsWith("1.0")
		      );
  }

  public static void setUrlFallbackEnabled(boolean flag) {
    urlFallbackEnabled = flag;
  }

  public static boolean isUrlFallbackEnabled() { return urlFallbackEnabled; }

  public static URL getBaseUrl() { return baseUrl; }
  public static void setBaseUrl(URL url) { baseUrl = url; }

  /**
   * Tries the class's own resource lookup first. If that gives nothing and a base URL is set, it
   * opens the resource relative to that URL. Every failure is swallowed, so the caller gets null
   * rather than an exception.
   */
  public static InputStream getResourceStream(Class cls, String resource) {
    InputStream is = null;
    try {
      is = cls.getResourceAsStream(resource);
    } catch (Exception e) {
    }
    if (is == null && baseUrl != null) {
      try {
	// A leading slash is dropped so that "/images/x.gif" resolves as "images/x.gif" under the base
	// URL's directory, not from the server root. An empty name throws here and ends in a null
	// result.
	if (resource.charAt(0) == '/')
	  resource = resource.substring(1);
	is = (new URL(baseUrl, resource)).openStream();
      } catch (Exception e) {
      }
    }
    return is;
  }
}
