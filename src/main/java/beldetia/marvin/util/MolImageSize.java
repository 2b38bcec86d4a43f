package beldetia.marvin.util;

/**
 * Image width, height and scale. Negative values mean "unset".
 */
public class MolImageSize {

    public int width;
    public int height;
    public double scale;

    public MolImageSize(int w, int h, double scale) {
        width = w;
        height = h;
        this.scale = scale;
    }
}
