/*
 * Wraps a single Image as clipboard content that offers just one data flavor, imageFlavor.
 */
package beldetia.marvin.common.swing.modules;

/**
 * java.awt.datatransfer.Transferable implementation.
 */

public class ImageSelection implements java.awt.datatransfer.Transferable, java.awt.datatransfer.ClipboardOwner {

    /**
     * Its MIME type and class match the standard Java image flavor, so DataFlavor.equals treats
     * the two as the same flavor.
     */
    public static final java.awt.datatransfer.DataFlavor imageFlavor = new java.awt.datatransfer.DataFlavor("image/x-java-image; class=java.awt.Image", "Image");

    private java.awt.Image image = null;

    public ImageSelection(java.awt.Image i) {
        image = i;
    }

    public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException {
        // Returns the wrapped image, which may be null, for imageFlavor, and throws for any other
        // flavor.
        if(flavor.equals(imageFlavor))
            return image;
        else
            throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
    }

    public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
        return new java.awt.datatransfer.DataFlavor[] {imageFlavor};
    }

    public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
        return imageFlavor.equals(flavor);
    }

    public void lostOwnership(java.awt.datatransfer.Clipboard clipboard, java.awt.datatransfer.Transferable contents) {
      // we could set image to null
    }
}
