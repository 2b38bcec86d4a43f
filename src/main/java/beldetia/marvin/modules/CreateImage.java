/*
 * Builds an ARGB image of the requested size filled with one background colour. The callback also
 * replaces the packed int colour in the caller's argument array with a Color, so the caller gets
 * back both the image and that Color.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class CreateImage
implements CallbackIface
{
	public CreateImage()
	{ }

	public Object callback(String cmd, Object argobj)
	{
		Object[] args = (Object[])argobj;
		Dimension size = (Dimension)args[0];
		int bgcol = ((Integer)args[1]).intValue();

		// convert argb int to Color instance
		args[1] = new Color(bgcol, true);

		return createImage(size.width, size.height, bgcol);
	}

	private Image createImage(int w, int h, int bgcol)
	{
		int[] ra = new int[w]; // row array

		for (int i = 0; i < ra.length; i++)
		{
			ra[i] = bgcol;
		}

		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		for (int i = 0; i < h; i++)
		{
			// Every row is copied from the same prefilled array, so one buffer of w ints is enough
			// instead of w*h.
			bi.setRGB(0, i, w, 1, ra, 0, w);
		}

		return bi;
	}
}
