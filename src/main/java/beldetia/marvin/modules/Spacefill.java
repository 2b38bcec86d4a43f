/*
 * Builds and caches shaded disc images for drawing atoms as spheres. modfunc must run first: it
 * stores the colors, painter and radius scale, clears the cache and decodes the painter options.
 * getSomething then picks a cache slot for an atom and, on a miss, draws an 8-bit indexed image
 * whose palette blends the atom color with the foreground or with white.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * This module renders the shaded sphere images of a space filling model.
 */
public class Spacefill extends MarvinModule implements DispOptConstants {
    private Color foregroundColor = null;
    private Color backgroundColor = null;
    private MolPainterCommon painter = null;
    private double radiusScale = 1;
    /**
     * Cache slots keyed by atom number, residue type, masked residue sequence or set sequence;
     * cleared by modfunc.
     */
    private transient Image[] images = null;
    private int colorBy = 0;
    private boolean ignoreMolecularModel = true;

    /**
     * Argument is Object[]{<the atom, MolAtom>, <its graph, MoleculeGraph>}.
     * Returns the corresponding image.
     */
    public Object getSomething(Object obj) {
        if (obj instanceof Object[]) {
            Object[] args = (Object[]) obj;
            MolAtom atom = (MolAtom) args[0];
            MoleculeGraph graph = (MoleculeGraph) args[1];
            int setSeq = atom.getSetSeq();
            int index;
            // Set sequence numbers take image slots from 128 up, so setSeq 1 uses 128. Residue
            // sequence numbers are masked to 0..127.
            if (setSeq != 0 && ignoreMolecularModel) {
                index = 128 + (setSeq - 1);
            } else if (colorBy == 2) {
                index = atom.getResidueType();
            } else if (colorBy == 3) {
                index = atom.getResidueSeq() & 127;
            } else {
                index = atom.getAtno();
            }
            if (images == null) {
                images = new Image[118];
            }
            if (index < 0) {
                index = 0;
            }
            // Doubles the array when index lies past its end, keeping images already drawn.
            if (index >= images.length) {
                Image[] grown = new Image[images.length * 2];
                System.arraycopy(images, 0, grown, 0, images.length);
                images = grown;
            }
            if (images[index] == null) {
                Color color = painter.getAtomColor(atom, graph.getDocument());
                int fgRed = foregroundColor.getRed();
                int fgGreen = foregroundColor.getGreen();
                int fgBlue = foregroundColor.getBlue();
                int red = color.getRed();
                int green = color.getGreen();
                int blue = color.getBlue();
                // flag is true when the atom color's channel sum exceeds the foreground's. For
                // white to pure red, k = 128 gives 255 + 0.5 * (0 - 255) + 0.5 = 128, so (255,
                // 128, 128).
                boolean flag = fgRed + fgGreen + fgBlue < red + green + blue;
                // palette running from the atom color towards the foreground color,
                // or from white to the atom color
                byte[] reds = new byte[256];
                byte[] greens = new byte[256];
                byte[] blues = new byte[256];
                for (int k = 0; k < 256; k++) {
                    double t = k / 256D;
                    if (flag) {
                        reds[k] = (byte) (red + t * (double) (fgRed - red) + 0.5D);
                        greens[k] = (byte) (green + t * (double) (fgGreen - green) + 0.5D);
                        blues[k] = (byte) (blue + t * (double) (fgBlue - blue) + 0.5D);
                    } else {
                        reds[k] = (byte) (255D + t * (double) (red - 255) + 0.5D);
                        greens[k] = (byte) (255D + t * (double) (green - 255) + 0.5D);
                        blues[k] = (byte) (255D + t * (double) (blue - 255) + 0.5D);
                    }
                }

                // Index 0 is transparent, so pixels left at 0 outside the circle don't show; the
                // highlight pixel gets 1 instead of 0 for that reason.
                IndexColorModel indexcolormodel = new IndexColorModel(8, 256, reds, greens, blues, 0);
                double radius = colorBy > 1 ? 1.5D : MolAtom.covalentRadiusOf(atom.getAtno(), 1);
                int r = (int) (radius * radiusScale + 0.5D);
                int size = 2 * r;
                byte[] pixels = new byte[size * size];
                // shading is centered on a highlight shifted by a third of the radius
                int offset = r / 3;
                int y = -r + 1;
                do {
                    if (y > r) {
                        break;
                    }
                    // Each row spans halfWidth = round(sqrt(r*r - y*y)) pixels either side of
                    // center, with p at its left end; the row y = r has halfWidth 0 and writes
                    // nothing.
                    int halfWidth = (int) (Math.sqrt(r * r - y * y) + 0.5D);
                    int p = size * (r + y) + r - halfWidth;
                    int x = -halfWidth;
                    do {
                        if (x >= halfWidth) {
                            break;
                        }
                        int dx = x + offset;
                        int dy = y + offset;
                        int dist = (int) (Math.sqrt(dx * dx + dy * dy) + 0.5D);
                        // The palette index grows by 175 / r per pixel of distance from the
                        // highlight, capped at 255: with r = 12 the highlight is at (-4, -4) and
                        // pixel (8, 8) gets 175 * 17 / 12 = 247.
                        pixels[p++] = dist <= 0 ? (byte) 1 : (byte) Math.min(175 * dist / r, 255);
                        x++;
                    } while (true);
                    y++;
                } while (true);
                images[index] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(size, size, indexcolormodel, pixels, 0, size));
            }
            return images[index];
        } else {
            return null;
        }
    }

    /**
     * Argument is Object[]{<the foreground color, Color>,
     * <the background color, Color>, <source painter, MolPainterCommon>,
     * <radius scaling, Double>}.
     */
    public Object modfunc(Object obj) {
        Object[] args = (Object[]) obj;
        foregroundColor = (Color) args[0];
        backgroundColor = (Color) args[1];
        painter = (MolPainterCommon) args[2];
        radiusScale = ((Double) args[3]).doubleValue();
        images = null;
        int options = painter.getOptions();
        // Bits 6 and 7 of the options give colorBy and bit 8 gives ignoreMolecularModel; images
        // was cleared so every sphere is redrawn with the new settings.
        colorBy = (options & 0xc0) >> 6;
        ignoreMolecularModel = (options & 0x100) != 0;
        return null;
    }
}
