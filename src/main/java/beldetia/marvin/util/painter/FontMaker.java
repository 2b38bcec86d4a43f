/*
 * Builds and caches AWT fonts by style and size, then derives a six-font set for drawing a
 * molecule at a given scale. createFonts scales four base sizes, fetches each through getFont and
 * adds two bold fonts from the first size; the static cache is shared by all callers.
 */
package beldetia.marvin.util.painter;

import java.awt.Font;
import java.awt.Graphics;

/**
 * Calculates the set of fonts that appear in picture of a molecule.
 * Scaling picture generated may result in using fonts of various sizes.
 */

public class FontMaker {

    // 2-dim structure: style,size
    private static Font[][] fontCache = new Font[Font.BOLD+Font.ITALIC+1][];
    private static Object LOCK = new Object();

    /**
     * Removes all the fonts from the cache.
     */

    public static void clearCache() {
	// Rows become empty arrays, so the next getFont for a style grows that row to size+1.
	fontCache = new Font[Font.BOLD+Font.ITALIC+1][0];
    }

    public static Font getFont(int style, int size, Font fa) {
	synchronized (LOCK) {
	    Font[] fonts = fontCache[style];
	    if (fonts == null) {
		fonts = fontCache[style] = new Font[size+1];
	    } else if (size >= fonts.length) {
		fonts = new Font[size+1];
		System.arraycopy(fontCache[style], 0, fonts, 0,
		    fontCache[style].length);
		fontCache[style] = fonts;
	    }
	    Font font = fonts[size];
	    if (font == null) {
		font = fonts[size] =  new Font(fa.getName(), style, size);
	    }
	    return font;
	}
    }

    public static Font[] createFonts(Graphics og, Font[] f,
	    double baseFontSize, double scale, Font fa) {

        double[] fs = new double[4];
        int[] fStyles = new int[4];
        fs[0] = baseFontSize;
        fs[1] = baseFontSize;
        fs[2] = baseFontSize / 1.3;
        fs[3] = baseFontSize / 1.3;
        fStyles[3] = Font.PLAIN;
        fStyles[2] = Font.PLAIN;
        fStyles[0] = Font.PLAIN;
        fStyles[1] = Font.ITALIC;

        Font[] fonts = new Font[6];

        System.arraycopy(f, 0, fonts, 0, f.length);

        for (int s = 0; s <= 3; ++s) {
            // Rounds to nearest: base 12 at scale 1.5 gives 18; sizes cap at 1200, and below 2
            // give null.
            int sdouble = (int)(scale * fs[s] + 0.5);
            if (sdouble > 1200) sdouble = 1200;
            if (fs[s] < 0 || sdouble < 2) { // skip if font is too small
                fonts[s] = null;
                continue;
            }
            if (fonts[s] == null || fonts[s].getSize() != sdouble) {
                fonts[s] = getFont(fStyles[s], sdouble, fa);
            }
        }
	
        // If any smaller or italic font is missing, the base font is dropped too, so the bold
        // fonts are not recomputed.
        if (fonts[1] == null || fonts[2] == null || fonts[3] == null) {
            fonts[0] = null;
        }

        if (fonts[0] != null) {
            fonts[4] = getFont(Font.BOLD, fonts[0].getSize(), fa);
            // Bold header is 18/12 of the base size in integer math: base 12 gives 18.
            fonts[5] = getFont(Font.BOLD, fonts[0].getSize()*18/12, fa);
        }
        return fonts;
    }
}
