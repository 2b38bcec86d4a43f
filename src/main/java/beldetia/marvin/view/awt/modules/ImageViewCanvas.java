/*
 * Displays one AWT Image at its natural size. The constructor blocks until the image has loaded,
 * so its width and height are known when layout asks.
 */
package beldetia.marvin.view.awt.modules;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

public final class ImageViewCanvas extends Canvas {
    private Image image = null;

    public
    ImageViewCanvas(Image im) {
        image = im;
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(image, 0);
        try {
            // Waiting here lets minimumSize read real dimensions, because getWidth and getHeight
            // report -1 while the image is still loading.
            mt.waitForAll();
        } catch (InterruptedException e) {}
    }

    public Dimension
    minimumSize() {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        return new Dimension(width, height);
    }

    public Dimension
    preferredSize() {
        return this.minimumSize();
    }

    public void
    paint(Graphics g) {
        g.drawImage(image, 0, 0, null);
    }
}
