/*
 * Renders a molecule through ImageExport into an AWT image and encodes it as an uncompressed
 * 24-bit BMP byte array. doExportImage grabs the pixels, writes a 14-byte file header and a
 * 40-byte DIB header in little-endian order, then writes the rows bottom-up in BGR order, padded
 * to 4-byte multiples. When an observer is given, it reports one progress step per row.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class MsbmpExport extends ImageExport {
    public Object convert(Molecule mol) throws MolExportException {
        // The parent's result is cast to an Image and then encoded without progress reporting.
        Image image = (Image)super.convert(mol);
        return doExportImage(image,null);
    }

    public byte[] doExportImage(Object src,ProgressObserver observer) throws MolExportException {
        // Create byte arrays from RGB image
	Image img = (Image)src;
        int nc = img.getWidth(null);
        int nr = img.getHeight(null);
        // Receives one int per pixel in row-major order, in the default ARGB model PixelGrabber
        // uses for int arrays.
        int[] pixels_aux = new int[nc*nr];
        
        if (observer != null) {
            observer.initProgressMonitor("Writing "+nc+"x"+nr+" BMP",0,nr);
        }
        
        PixelGrabber pg = new PixelGrabber(img,0,0,nc,nr,pixels_aux,0,nc);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            throw new MolExportException("Image fetch interrupted in BMP export");
        }
        // The ABORT bit is set when the fetch was aborted or failed.
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            throw new MolExportException("Image fetch aborted or errored in BMP export");
        }
        
        final int BYTES_PER_PIXEL = 3;
        
        // calculate the number of bytes to pad each row to multiple of 4
        int padBytes = (4*((BYTES_PER_PIXEL*nc+3)/4))-(nc * BYTES_PER_PIXEL);
        final int HEADER_SIZE = 54;

        // Total size is the 54 header bytes plus nr padded rows.
        byte[] bmpbytes = new byte[HEADER_SIZE + (nr*(nc * BYTES_PER_PIXEL + padBytes))];
        // Create header for file
        int k = 0;
        
        // 14 bytes BMP header
        
        bmpbytes[k++] = 'B';
        bmpbytes[ k++ ] = 'M';
        // size of file
        bmpbytes[ k++ ] = (byte)(bmpbytes.length & 0x000000FF);
        bmpbytes[ k++ ] = (byte)((bmpbytes.length & 0x0000FF00)>>8);
        bmpbytes[ k++ ] = (byte)((bmpbytes.length & 0x00FF0000)>>16);
        bmpbytes[ k++ ] = (byte)((bmpbytes.length & 0xFF000000)>>24);
        // unused
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        // offset bytes of pixel data
        bmpbytes[ k++ ] = HEADER_SIZE;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        
        // 40 bytes Windows DIB header
        bmpbytes[ k++ ] = 40;       // size of DIB header
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        
        bmpbytes[ k++ ] = (byte)(nc & 0x000000FF);
        bmpbytes[ k++ ] = (byte)((nc & 0x0000FF00)>>8);
        bmpbytes[ k++ ] = (byte)((nc & 0x00FF0000)>>16);
        bmpbytes[ k++ ] = (byte)((nc & 0xFF000000)>>24);

        // A positive height marks the rows as stored bottom-up, which is why the loop below flips
        // them.
        bmpbytes[ k++ ] = (byte)(nr & 0x000000FF);
        bmpbytes[ k++ ] = (byte)((nr & 0x0000FF00)>>8);
        bmpbytes[ k++ ] = (byte)((nr & 0x00FF0000)>>16);
        bmpbytes[ k++ ] = (byte)((nr & 0xFF000000)>>24);
        
        // Number of frame = 1
        bmpbytes[ k++ ] = 1;
        bmpbytes[ k++ ] = 0;

        // Bits per pixel  = 24 BGR format
        bmpbytes[ k++ ] = 24;
        bmpbytes[ k++ ] = 0;

        // compression (0=none)
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        // image size including pad bytes in original orientation
        bmpbytes[ k++ ] = (byte)((bmpbytes.length-HEADER_SIZE) & 0x000000FF);
        bmpbytes[ k++ ] = (byte)(((bmpbytes.length-HEADER_SIZE) & 0x0000FF00)>>8);
        bmpbytes[ k++ ] = (byte)(((bmpbytes.length-HEADER_SIZE) & 0x00FF0000)>>16);
        bmpbytes[ k++ ] = (byte)(((bmpbytes.length-HEADER_SIZE) & 0xFF000000)>>24);

        // X and Y direction resolution
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;

        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;

        // number of colors
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;

        // important colors
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;
        bmpbytes[ k++ ] = 0;

        // assemble image in BMP
        for (int row = 0; row < nr; row++) {
            // convert RGB to BGR and flip vertically
            for (int col = 0; col < nc; col++) {
                // BMP row 0 is the image's bottom row: with nr = 3, row 0 reads source row 2. The
                // alpha byte is dropped.
                int clr = pixels_aux[(nr-row-1)*nc+col];
                bmpbytes[ k++ ] = (byte)(clr & 0x000000FF);	// blue
                bmpbytes[ k++ ] = (byte)((clr & 0x0000FF00)>>8);	// green
                bmpbytes[ k++ ] = (byte)((clr & 0x00FF0000)>>16);	// red
            }
            // add pad bytes
            for (int i=0;i < padBytes;i++) {
                bmpbytes[k++] = 0;
            }
            
            if (observer != null) {
                // Progress runs from 1 to nr, matching the range set at the start.
                observer.setProgressValue(row+1);
            }
        }
        return bmpbytes;
    }
}
