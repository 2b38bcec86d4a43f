/*
 * Loads a native library once, in a static initializer, and exposes a single call into it. The
 * initializer looks for the platform-specific library file under the lib directory of the dotfile
 * location. If that file is unreadable, it downloads the file from the environment base URL into
 * that place, or otherwise points to the code base directory. Only a readable file is loaded, and
 * the loaded flag decides whether runInchi may call native code.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
  * The IUPAC InChi library native wrapper.
  */
public class Inchi {
    private static final int bufferSize = 1000;
    /**
     * Set only after System.load succeeds; runInchi checks it, so an unloaded library gives an
     * IOException instead of a link error on the native call.
     */
    private static boolean libraryLoaded = false;
    static {
        try {
            // look for the library in the lib directory of the dotfile location
            String libName = System.mapLibraryName("inchi");
            
            File localFile=DotfileUtil.getFile("lib"+System.getProperty("file.separator")+libName);
            if (!localFile.canRead()) { //try to obtain the inchi library from the www
                
                if (Environment.getBaseUrl()!=null) {
                    
                    BufferedInputStream is=new BufferedInputStream((new URL(Environment.getBaseUrl(),libName)).openStream() );
                    BufferedOutputStream os=null;
                    // Becomes true only after the copy is flushed and closed; otherwise the nested
                    // finally blocks close the output and delete the partial file, so a truncated
                    // copy does not pass the readability check.
                    boolean complete=false;
                    try {
                        os=new BufferedOutputStream(DotfileUtil.openOutput("lib/"+libName));
                        int chunk;
                        byte[] buffer=new byte[bufferSize];
                        while ((chunk = is.read(buffer,0,bufferSize)) != -1) {
                            os.write(buffer,0,chunk);
                        }
                        os.flush();

                        os.close();
                        complete=true;
                    } finally {
                        try {
                            is.close();
                        } finally {
                            if (!complete) {
                                try {
                                    if (os!=null) os.close();
                                } finally {
                                    localFile.delete();
                                }
                            }
                        }
                    }
                } else {
                    // Without a base URL nothing is downloaded; the code base directory is tried
                    // instead.
                    localFile=new File(FindCodeBase.getCodeBase()+System.getProperty("file.separator")+ libName);
                }
            }
            if (localFile.canRead())  {
                System.load(localFile.getPath());
                libraryLoaded=true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Calls the C version of the InChi function and throws an exception
     * if something goes wrong. 
     */
    public native void callInchiC(String[] InchiArgs);
    
    public static void runInchi(String[] inchiArgs) throws IOException {
        if (!libraryLoaded) throw new IOException("InChi library is not loaded.");
        (new Inchi()).callInchiC(inchiArgs);
    }
}
