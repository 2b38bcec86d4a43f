/*
 * Builds a color ramp of a fixed number of steps between a start and an end color the first time
 * it is used, then maps a position to one step.
 */
package beldetia.marvin.util;

import java.awt.Color;
import java.io.Serializable;

public class Shades implements Serializable {
    private static final long serialVersionUID = 1261126851166546916L;
    private Color startColor;
    private Color endColor;
    private int steps;
    private Color [] shades;

    public Shades(Color endColor, Color startColor, int steps){

	this.endColor = endColor;
	this.startColor = startColor;
	this.steps = steps;
    }

    /**
     * No steps are set here, so steps is 0; getShade then computes index 0 for positions 0 to 1
     * and always returns this color.
     */
    public Shades(Color color){
	shades = new Color[1];
	shades[0] = color;
    }

    //position has range 0.0-1.0
    public Color getShade(double position){
	// Truncation keeps position 1.0 in range: with 64 steps it gives 63.99, so index 63.
	int i = (int)(position * (steps - 0.01));
	if(shades == null){
	    shades = new Color[steps];
	    Color color1 = startColor;
	    Color color2 = endColor;
	    int r1 = color1.getRed();
	    int g1 = color1.getGreen();
	    int b1 = color1.getBlue();
	    int r2 = color2.getRed();
	    int g2 = color2.getGreen();
	    int b2 = color2.getBlue();
	    int n = shades.length - 1;
	    shades[0] = color1;
	    shades[n] = color2;
	    for(int k=1; k<n; k++){
		double t = ((double)k)/n;
		shades[k] = new Color((int)(r1+(r2-r1)*t+0.5),
		    (int)(g1+(g2-g1)*t+0.5),
		    (int)(b1+(b2-b1)*t+0.5));
	    }
	    startColor = null;
	    endColor = null;
	}
	return shades[i];
    }

	
}
