package beldetia.marvin.util;

import java.awt.Graphics;
import java.awt.Shape;

/**
 * Clip helper loaded by name from GraphicsUtil: "setClip" {Graphics, Shape clip} sets the clip
 * and returns the old one.
 */
public class U11 implements CallbackIface {

    public Object callback(String name, Object arg) {
	if (name.equals("setClip")) {
	    Object[] a = (Object[]) arg;
	    Graphics g = (Graphics) a[0];
	    Shape old = g.getClip();
	    g.setClip((Shape) a[1]);
	    return old;
	}
	return null;
    }
}
