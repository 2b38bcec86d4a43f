package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class InchiExport extends MolExportModule {
    private Vector extraOptions = new Vector();
    
    // option prefix depending on OS
    private static final String optionPrefix = System.getProperty("file.separator").startsWith("\\") ? "/" : "-"; 
    
    /**
     * It writes the specified molecule into the
     * specified export output stream.
     */
    public Object convert(Molecule mol) throws MolExportException {
        String inchi = "";
        File inputTempFile=null, sdfTempFile=null, logTempFile=null, prbTempFile=null;
        try {
            // write molecule into intermediate SDfile
            String tempFilePrefix="temp_java_inchi"; 
            inputTempFile=File.createTempFile(tempFilePrefix,"in");
            sdfTempFile=File.createTempFile(tempFilePrefix,"sdf");
            logTempFile=File.createTempFile(tempFilePrefix,"log");
            prbTempFile=File.createTempFile(tempFilePrefix,"prb");
            
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sdfTempFile)); 
            try {
                bos.write(mol.toFormat("sdf:-a").getBytes(),0,mol.toFormat("sdf:-a").getBytes().length);
                bos.write("\n".getBytes(),0,"\n".getBytes().length);
            } finally {
                bos.close();
            }
            
            // run InChi conversion on intermediate SDfile
            String[] inchiArgs = new String[3 + 1 + (3 + extraOptions.size())];
            inchiArgs[0] = sdfTempFile.getCanonicalPath();
            inchiArgs[1] = inputTempFile.getCanonicalPath();
            inchiArgs[2] = logTempFile.getCanonicalPath();
            inchiArgs[3] = prbTempFile.getCanonicalPath();
            inchiArgs[3 + 1] = optionPrefix+"NoLabels";
            inchiArgs[3 + 2] = optionPrefix+"STDIO";
            inchiArgs[3 + 3] = optionPrefix+"WarnOnEmptyStructure";
            for (int i=0; i<extraOptions.size();i++) inchiArgs[7 + i] = optionPrefix+(String)extraOptions.elementAt(i);
            try {
                Inchi.runInchi(inchiArgs);
            } catch (IOException ioe) {
                throw new MolExportException(ioe.getMessage());
            } catch (Exception ioe) {
                throw new MolExportException("CInChI or parameter error.");
            }
            if (0L!=prbTempFile.length()) {
                throw new MolExportException("Could not export to InChi format.");
            } else { // read the InChi file
                BufferedInputStream br=new BufferedInputStream( new FileInputStream(inputTempFile));
                inchi="";
                byte[] buff=new byte[50];
                int t;
                while ( (t=br.read(buff,0,50)) != -1) inchi+=new String(buff,0,t);
                br.close();
            }
        } catch (MolExportException e) {
            throw e;
        } catch (IOException e) {
            throw new MolExportException("Error in temporary files: "+e.getMessage());
        } finally {
            if (inputTempFile != null) inputTempFile.delete();
            if (sdfTempFile != null) sdfTempFile.delete();
            if (logTempFile != null) logTempFile.delete();
            if (prbTempFile != null) prbTempFile.delete();
        }
        return inchi;
    }

    /**
     * To support export options in the format[:options] style,
     * this Exporter is able to read from the given string starting
     * from the given position. This method is called repeatedly
     * with the actual position until it leaves a possibly non-recognizable
     * string. In this case it indicates with ',', '\n' or '\t' and leaves
     * the rest to the super class.
     *
     * @param options the string to read from
     * @param pos the string position
     * @return the string position after reading the option
     */
    protected int parseOption(String options, int pos) {
        int n=super.parseOption(options,pos);
        if (n!=pos) return n;
        
        int i;
        for (i=pos; i<options.length(); ++i ) {
            char c=options.charAt(i);
            if (' '==c || ','==c || '\n'==c || '\t'==c) 
                break;
        }
        if (pos==i) return pos+1; // parse error, unrecognized, skipping...
        String option = options.substring(pos,i);
        if (!(option.equals("D") || 
		option.equals("EQU") || 
        	option.equals("Fnumber") || 
        	option.equals("Wnumber") || 
            option.equals("NoLabels") || 
            option.equals("OutputSDF") || 
            option.equals("STDIO") || 
            option.equals("WarnOnEmptyStructure") ||
                option.startsWith("SDF:") ||
                option.equals("CML"))
            ) { // ignore Inchi format directives...to avoid overwiting....
            extraOptions.add(option);  
        };
        return i;
    }

}
