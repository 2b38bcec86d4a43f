package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Exports molecules as PNG images, encoded with javax.imageio.
 */
public class PngExport extends ImageExport {

    /**
     * 24 for RGB, 32 for RGB with the alpha channel.
     */
    public int bitsPerPixel = 24;

    /**
     * Deflate compression level, 0 (none) to 9 (best).
     */
    public int compressionLevel = 6;

    public Object convert(Molecule mol) throws MolExportException {
        return doExportImage(super.convert(mol), null);
    }

    /**
     * Encodes the image. The alpha channel is kept with 32 bits per pixel or when the background
     * given in the options is translucent.
     */
    public byte[] doExportImage(Object src, ProgressObserver po)
                                throws MolExportException {
        Image img = (Image) src;
        boolean alpha = bitsPerPixel == 32
            || (backgroundColor != null && backgroundColor.getAlpha() != 255);
        BufferedImage bi = toBufferedImage(img, alpha
                                           ? BufferedImage.TYPE_INT_ARGB
                                           : BufferedImage.TYPE_INT_RGB);
        Iterator it = ImageIO.getImageWritersByFormatName("png");
        if (!it.hasNext()) {
            throw new MolExportException("No PNG image writer");
        }
        ImageWriter writer = (ImageWriter) it.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(1.0f - compressionLevel / 9.0f);
        }
        return write(writer, param, bi);
    }

    /**
     * Copies the image into a BufferedImage of the given type, or returns it as it is when it
     * already has that type.
     */
    static BufferedImage toBufferedImage(Image img, int type) {
        if (img instanceof BufferedImage && ((BufferedImage) img).getType() == type) {
            return (BufferedImage) img;
        }
        BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), type);
        Graphics g = bi.getGraphics();
        // translucent pixels go over white when the target has no alpha
        g.drawImage(img, 0, 0, type == BufferedImage.TYPE_INT_RGB ? Color.white : null, null);
        g.dispose();
        return bi;
    }

    /**
     * Writes the image with the writer into a byte array.
     */
    static byte[] write(ImageWriter writer, ImageWriteParam param, BufferedImage bi)
                        throws MolExportException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bi, null, null), param);
            ios.close();
        } catch (IOException e) {
            throw new MolExportException(e.getMessage());
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
