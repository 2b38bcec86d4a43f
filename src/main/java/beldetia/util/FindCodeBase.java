/*
 * Derives the directory holding this code from the URL of its own class file, whether it sits in a
 * plain class directory or a jar. resourcePath loads and caches selfClass and asks it for the
 * resource URL. getCondeBase then strips the resource suffix, the "file:" scheme and, for a jar,
 * the jar name, then decodes and canonicalizes what is left. On failure it prints a message and
 * returns null.
 */
package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Determines the code base directory from the location of this class file.
 */
public class FindCodeBase {

    private static String classResourcePath = "/beldetia/util/FindCodeBase.class";

	private static String resourcePath(String resourceName)
	{
		Class this_class = (selfClass == null ? (selfClass = loadClass("beldetia.util.FindCodeBase")) : selfClass);
		URL url = this_class.getResource( resourceName);
		if( url == null)
			return null;
		else
			return url.getPath();
	}

    public static String getCodeBase() {
        String rpath = resourcePath(classResourcePath);
        if( rpath ==null)
        {
            System.err.println("The code base can not be determined.");
            return null;
        }
		
        String uriStr = rpath.substring( 0, rpath.lastIndexOf(classResourcePath));
        if(uriStr.startsWith( "file:")) {
            uriStr = uriStr.substring( "file:".length());
        }
        // Once the suffix is cut, a jar path ends in "!":
        // "file:/a/b/x.jar!/beldetia/util/FindCodeBase.class" becomes "/a/b/x.jar!" and then
        // "/a/b/".
        if(uriStr.endsWith( "!"))
        {
            String tmp = uriStr.substring( 0, uriStr.length() - 1);
            // this part removes the jar file name
            uriStr = tmp.substring( 0, tmp.lastIndexOf( "/") + 1);
        }
        // "+" is escaped first so that URLDecoder keeps a literal plus sign instead of turning it
        // into a space.
        uriStr = URLDecoder.decode( uriStr.replace( "+", "%2B"));
        File file = new File(uriStr);

        try
        {
            //check syntax
            return file.getCanonicalPath();
        }catch(IOException ignored)
        {
            System.err.println( "Incorrect code base syntax:" + uriStr);
            return null;
        }
    }

    static Class selfClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
