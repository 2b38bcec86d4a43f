/*
 * Finds and opens per-user files under a directory in the user's home, named by the shared static
 * dirName, which setDirName changes for every later call. getBaseDir builds that directory and
 * getFile walks slash-separated names below it, while openOutput, openInput and lastModified join
 * the name to it directly. openOutput also creates any missing parent directories through
 * ensureParentDir.
 */
package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * A class to allow attachment of dotfiles to the Package.
 */

public class DotfileUtil
{
	private static String dirName = "beldetia";

	public static File getBaseDir()
	{
		String fileSeparator = System.getProperty("file.separator");
		String userHome = System.getProperty("user.home");

		// With a '/' separator the directory name gets a leading dot, e.g. ".beldetia" under
		// user.home. Otherwise the name is used as it is.
		String dirName1 = fileSeparator.equals("/") ? new StringBuffer().append(".").append(dirName).toString() : dirName;

		return resolvePath(new File(userHome), dirName1);
	}
 
    public static File getFile(String fileName)
	{
		return resolvePath(getBaseDir(), fileName);
	}
	
	public static OutputStream openOutput(String fname) throws IOException
	{
		// Only output creates directories; openInput on a missing file leaves the
		// FileNotFoundException to FileInputStream.
		File f = new File(getBaseDir(), fname);
		ensureParentDir(f);
		return new FileOutputStream(f);
	}

	public static InputStream openInput(String fname) throws IOException
	{
		File f = new File(getBaseDir(), fname);
		return new FileInputStream(f);
	}

	public static long lastModified(String fname)
	{
		File f = new File(getBaseDir(), fname);
		return f.lastModified();
	}

	public static String getDirName()
	{
		return dirName;
	}

	public static void setDirName(String dname)
	{
		dirName = dname;
	}

	/**
	 * Each "/"-separated token becomes one child level, so "a//b" gives path/a/b with the empty
	 * token dropped, and a name with no tokens returns path unchanged.
	 */
	private static File resolvePath(File path, String dirName1)
	{
		StringTokenizer st = new StringTokenizer(dirName1, "/");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			path = new File(path, s);
		}
		return path;
	}

	private static void ensureParentDir(File f) throws IOException
	{
		String parent = f.getParent();
		if (parent == null) {
			throw new IOException("Cannot create parent directory");
		}
		File pf = new File(parent);
		boolean dirCreated = false;
		try {
			if (!pf.isDirectory()) {
				// not a directory, let's see if exists
				if (pf.exists()) {
					throw new IOException("Parent is not a directory");
				}
				dirCreated = pf.mkdir();
			} else {
				return;
			}
		} catch (SecurityException ioe) {
			ioe.printStackTrace();
		}
		// Reached when mkdir failed, for example because a higher directory is missing, or after a
		// SecurityException; the recursion creates the ancestors first, then the retry must
		// succeed.
		if (!dirCreated) {
			ensureParentDir(pf);
			if (!pf.mkdir()) {
				throw new IOException("Cannot create parent directory");
			}
		}
	}
}
