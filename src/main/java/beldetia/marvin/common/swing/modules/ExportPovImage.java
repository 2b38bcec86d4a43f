/*
 * Converts a Molecule to text in the file filter's format and saves it with platform line endings,
 * or posts it. modfunc takes the molecule from a Hashtable and starts saving. createExportImage
 * builds a per-file instance that may warn about a 2D structure and about overwriting, and
 * isExportPossible reports whether the user declined. run passes the molecule to exportMolecule,
 * which converts it and hands the text to writeText.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public class ExportPovImage extends ExportImage implements Runnable {

    private Molecule molecule = null;
    /**
     * Set when the user declines either question in the constructor.
     */
    private boolean cancelled = false;

    public ExportPovImage() {
    }

    private ExportPovImage (ExportPovImage parent, String file) {
        super(parent, file);
        molecule = parent.molecule;
        
        // check for 2D molecule
        String format = getFileFilter().getFormat();
        // Only the pov format gets the warning, and only for a molecule whose getDim is at most 2.
        if (molecule.getDim() <= 2 && format.equals("pov")) {
            String message = "Are you sure you want to save this 2D structure in "
                             + format.toUpperCase() + " format?!?";
            if (JOptionPane.showConfirmDialog(getMolPanel(),
                    message,
                    "Don't save a 2D molecule in a 3D format",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                cancelled = true;
                return;
            }
        }

        // check for existing file
        File f = new File(file);
        if (f.exists() && (JOptionPane.showConfirmDialog(getMolPanel(),
                                "File " + f.getName() + " exists. Overwrite?",
                                "File exists",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)) {
            cancelled = true;
            return;
        }                        
    }

    public Object modfunc(Object data) {
        if (data instanceof Hashtable) {
            Hashtable dict = (Hashtable) data;
            // The molecule is read after super.modfunc but before saveImage, so per-file instances
            // made by createExportImage copy it.
            super.modfunc(dict);

            molecule = (Molecule) dict.get("molecule");
            saveImage();
        }
        return null;
    }

    // Runnable interface used internally
    public void run() {
        if (molecule == null) {
            return;
        }
        exportMolecule(molecule, imageFile);
    }


    private boolean exportMolecule(Molecule m, String file) {
        String outData = null;
        String format = getFileFilter().getFormat();
        try {
            // A SecurityException goes to the panel's firewallError and any other failure to
            // error; both clear molecule and leave outData null, so false is returned.
            outData = m.toFormat(format);
        } catch (SecurityException ex) {
            getMolPanel().firewallError(ex, null);
            molecule = null;
        } catch (Throwable th) {
            getMolPanel().error("Cannot convert molecule to `" + format
                    + "' format", th);
            molecule = null;
        }

        if (outData == null) {
            return false;
        }
        return writeText(file, outData);
    }

    private boolean writeText(String file, String data) {
        // the new line string depends on the platform
        String newline = System.getProperty("line.separator");

        try {
            // task 1: post the data, otherwise save to file
            if (getTask() == 1) {
                // Posted bytes use the platform default charset of String.getBytes and keep the
                // original newlines.
                postData(file, data.getBytes(), getFileFilter().getFormat());
            }
            else {
                File f = new File(file);
                getMolPanel().setImageFile(f);
                Writer out = new FileWriter(f);
                try {
                int start = 0, i;
                // Each '\n' becomes the platform separator, and a separator always ends the
                // output: a\nb is written as a, separator, b, separator; a\n gives one trailing
                // separator, and empty data gives just one separator.
                do {
                    i = data.indexOf('\n', start);
                    if (i == -1) {
                        i = data.length();
                    }
                    out.write(data.substring(start, i));
                    out.write(newline);
                    start = i + 1;
                } while (start < data.length());
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(getMolPanel(),
                    "Cannot write file " + file,
                    "Write error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    protected ExportImage createExportImage(String newFile) {
        return new ExportPovImage(this, newFile);
    }

    protected boolean isExportPossible() {
        return !cancelled;
    }
}
