package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * MolImport for InChI format
 */
public class InchiImport implements MolImportIface  {
    private static final String optionPrefix = System.getProperty("file.separator").startsWith("\\") ? "/" : "-"; 
    private static String tempFilePrefix="temp_java_inchi";
    private  File inputFile;
    private  File sdfFile;
    private  File logFile;
    private  File problemFile;
    private  MolInputStream input;
    private Vector extraOptions;
    
    /**
     * <dl>
     *   <dt>input</dt>
     *   <dd>the input stream where the file comes from with
     *      a file specific stream.</dd>
     *   <dt>options</dt>
     *   <dd>the import options that may be format dependent.
     *       When multiple options are specified they are
     *       delimited by one of the ' ', ',' or '\t' characters.</dd>
     * </dl>
     */
    public void initMolImport(MolInputStream inp, String options) {
        input=inp;
        extraOptions= new Vector();
        extraOptions.clear();
    }

    /**
     * Reads a molecule from the input stream and
     * returns true if and only if it finds a new
     * molecule. This method can be invoked initially
     * only after an initMolImport(MolInputStream,String)
     * was called.
     *
     */
    public boolean readMol(Molecule mol) throws IOException {
        // try to find a line beginning with InChi = and an AuxInfo=
        String inchi=null;
        while (inchi==null){
            inchi=input.readLine();
            if (inchi==null) return false;
            if (!inchi.startsWith("InChI=")) {
                inchi=null;
            }
        }
        String auxInfo=null;
        while (auxInfo==null){
            auxInfo=input.readLine();
            if (auxInfo==null) {
                throw new IOException("InChI without AuxInfo.");
            }
            if (!auxInfo.startsWith("AuxInfo=")) {
                auxInfo=null;
            }
        }
        
        // run InChi conversion into an intermediate SDfile
        deleteTempFiles();
        inputFile=File.createTempFile(tempFilePrefix,"in");
        sdfFile=File.createTempFile(tempFilePrefix,"sdf");
        logFile=File.createTempFile(tempFilePrefix,"log");
        problemFile=File.createTempFile(tempFilePrefix,"prb");
        inputFile.deleteOnExit();
        sdfFile.deleteOnExit();
        logFile.deleteOnExit();
        problemFile.deleteOnExit();
        
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(inputFile));
        bos.write((inchi+"\n"+auxInfo+"\n").getBytes(),0,(inchi+"\n"+auxInfo+"\n").getBytes().length);
        bos.write("\n".getBytes(),0,"\n".getBytes().length);
        bos.close();
        
        
        String[] inchiArgs = new String[3 + 1 + (3 + extraOptions.size())];
        inchiArgs[0] = inputFile.getCanonicalPath();
        inchiArgs[1] = sdfFile.getCanonicalPath();
        inchiArgs[2] = logFile.getCanonicalPath();
        inchiArgs[3] = problemFile.getCanonicalPath();
        inchiArgs[3 + 1] =optionPrefix+"OutputSDF";
        inchiArgs[3 + 2] =optionPrefix+"STDIO";
        inchiArgs[3 + 3] =optionPrefix+"WarnOnEmptyStructure";
        for (int i=0; i<extraOptions.size();i++) inchiArgs[7 + i] = optionPrefix+(String)extraOptions.elementAt(i);
        
        Inchi.runInchi(inchiArgs);
        if (0L!=problemFile.length()) {
            BufferedInputStream br=new BufferedInputStream( new FileInputStream(problemFile));
            String msg="Error in InChI format:\n";
            byte[] buff=new byte[50];
            int t;
            while ( (t=br.read(buff,0,50)) != -1) msg+=new String(buff,0,t);
            br.close();
            throw new IOException(msg);
        }
        if (0L==sdfFile.length()) {
            throw new IOException("Empty InChI molecule.");
        }

        FileInputStream fis = new FileInputStream(sdfFile);
        try {
            MolInputStream mis = new MolInputStream(fis,"sdf");
            MolImportIface internalSDFImport=(MolImportIface)MarvinModule.load("MolImport",null);
            internalSDFImport.initMolImport(mis,null);
            internalSDFImport.readMol(mol);
        } finally {
            fis.close();
        }
        deleteTempFiles();

        return true;
    }

    private void deleteTempFiles() {
        if (inputFile!=null) inputFile.delete();
        if (sdfFile!=null) sdfFile.delete();
        if (logFile!=null) logFile.delete();
        if (problemFile!=null) problemFile.delete();
    }

    /**
     * Returns an empty Molecule.
     */
    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Skipping is not supported; always returns false.
     */
    public boolean skipToNext() {
        return false;
    }


}
