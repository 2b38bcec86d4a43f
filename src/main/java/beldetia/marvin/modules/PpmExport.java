/*
 * Turns a molecule image into PPM bytes by running PpmEncoder into an in-memory stream; encoder
 * IOExceptions surface as MolExportException with the same message.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Used to export molecules in the PPM (Netpbm portable pixmap format).
 */
public class PpmExport extends ImageExport {
    
    /**
     * The superclass's conversion result is taken as the image; no progress observer is passed
     * here.
     */
    public Object convert (Molecule mol) throws MolExportException {
        Image img = (Image) super.convert (mol);
	ByteArrayOutputStream out = new ByteArrayOutputStream ();
        try {
            new PpmEncoder (img, out, null).encode();
        } catch (IOException ioe) {
            throw new MolExportException (ioe.getMessage());
        }
        return out.toByteArray();
    }
    
    /**
     * Same encoding for an already rendered image, reporting progress to po, which can cancel the
     * export.
     */
    public byte [] doExportImage (Object img, ProgressObserver po) 
	throws MolExportException {
	
	ByteArrayOutputStream out = new ByteArrayOutputStream ();
        try {
            new PpmEncoder ((Image)img, out, po).encode();
        } catch (IOException ioe) {
            throw new MolExportException (ioe.getMessage());
        }
        return out.toByteArray();
	
    }
    
}
