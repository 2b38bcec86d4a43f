/*
 * Shows one image at its natural size. The constructor blocks on a MediaTracker until the image is
 * loaded, so the width and height reported as minimum and preferred size are the image's real
 * dimensions.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

import javax.swing.JComponent;

public final class ImageViewCanvas extends JComponent {

    private Image image = null;


    public ImageViewCanvas(Image image1) {
        image = image1;
        final MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);
        try {
            tracker.waitForAll();
        } catch (InterruptedException e) {
        }
    }


    public Dimension getMinimumSize() {
        final int iw = image.getWidth(null);
        final int ih = image.getHeight(null);

        return new Dimension(iw, ih);
    }


    public Dimension getPreferredSize() {
        return getMinimumSize();
    }


    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, null);
    }

}
