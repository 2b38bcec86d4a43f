/*
 * Converts a molecule to an image with the ImageExport conversion, then encodes it as JPEG:
 * PngExport turns the image into an RGB BufferedImage, the first JPEG writer from ImageIO gets the
 * set quality, and PngExport writes the bytes.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * Exports molecules as JPEG images, encoded with javax.imageio.
 */
public class JpegExport extends ImageExport {

    /**
     * Quality, 0 (smallest file) to 100 (best image).
     */
    public int qualityValue = 90;

    public Object convert(Molecule mol) throws MolExportException {
        return doExportImage(super.convert(mol), null);
    }

    /**
     * Encodes the image as RGB, since JPEG has no alpha channel.
     */
    public byte[] doExportImage(Object src, ProgressObserver po)
                                throws MolExportException {
        BufferedImage bi = PngExport.toBufferedImage((Image) src, BufferedImage.TYPE_INT_RGB);
        Iterator it = ImageIO.getImageWritersByFormatName("jpeg");
        if (!it.hasNext()) {
            // Fails when ImageIO has no JPEG writer, instead of returning no bytes.
            throw new MolExportException("No JPEG image writer");
        }
        ImageWriter writer = (ImageWriter) it.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // The explicit mode must be set first, or ImageWriteParam refuses the quality setting.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Maps 0..100 to 0.0..1.0, so the default 90 gives 0.9.
        param.setCompressionQuality(qualityValue / 100.0f);
        return PngExport.write(writer, param, bi);
    }
}
