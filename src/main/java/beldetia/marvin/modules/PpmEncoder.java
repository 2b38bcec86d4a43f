/*
 * Encodes pixels from an AWT ImageProducer as a binary PPM (P6) stream. encode registers this
 * object as consumer and blocks until imageComplete or a write failure calls signalDone, then
 * rethrows any stored error. The header is written when the first pixels arrive, using the size
 * from setDimensions. With the top-down, left-to-right hint, rows are written as they come;
 * otherwise the image is gathered in pixelBuffer and written at completion. The optional
 * ProgressObserver is updated during writing and may cancel the export.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.ProgressObserver;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class PpmEncoder implements ImageConsumer {

    protected OutputStream out;
    private ImageProducer producer;
    private int width = -1;
    private int height = -1;
    private int hints = 0;
    /**
     * Set on the first storePixels call so that the header is written once.
     */
    private boolean headerWritten = false;
    /**
     * The condition encode waits on; only signalDone clears it.
     */
    private boolean productionActive;
    /**
     * Failure recorded by producer callbacks and rethrown from encode on the calling thread.
     */
    private IOException error;
    private static final ColorModel defaultModel = ColorModel.getRGBdefault();
    private Hashtable properties = null;
    private ProgressObserver progressObserver = null;
    private int progress;
    // set, if data are written not ordered by rows
    private boolean buffered = false;
    /**
     * Holds width * height ARGB values in buffered mode, stored row after row.
     */
    private int [] pixelBuffer;


    public PpmEncoder (Image image, OutputStream o, ProgressObserver co) 
	throws IOException {

	this (image.getSource(), o, co);
    }

    public PpmEncoder (ImageProducer producer, OutputStream o, ProgressObserver co) 
	throws IOException {

	this.producer = producer;
	this.out = o;
	progressObserver = co;
    }

    /**
     * Producer callbacks may run on another thread; wait() releases the monitor so signalDone can
     * clear productionActive and notify. Interrupts are ignored and the loop keeps waiting.
     */
    public synchronized void encode() throws IOException {
	productionActive = true;
	error = null;
	producer.startProduction (this);
	while (productionActive) {
	    try {
		this.wait();
	    } catch (InterruptedException e) {
	    }
	}
	if (error != null)
	    throw error;
    }
    
    private void storePixels (int x, int y, int w, int h, 
			      int [] argbPixels,
			      int offset,
			      int scansize) throws IOException {
	
	if (!headerWritten) {
	    headerWritten = true;
	    writeHeader (this.width, this.height);
	    if ((hints & TOPDOWNLEFTRIGHT) == 0) {
		// pixels may not arrive in row order, so data are written only when the image is complete
		buffered = true;
		pixelBuffer =  new int [width * height];
	    }
	}
	if (buffered) {
	    // Each delivered row i is copied to offset (y + i) * width + x; for example, x 2, y 1 and
	    // width 10 put the first row at index 12.
	    for (int i = 0; i < h; i++) 
		System.arraycopy (argbPixels, offset + i * scansize, 
				  pixelBuffer, (y + i) * width + x, w);
	} else 
	    writeRows (x, y, w, h, argbPixels, offset, scansize);
    }

    /**
     * Writes the buffer content to disc, used only in buffered mode
     */

    private void flushBuffer() throws IOException {
	// Writes the gathered image as all rows at once and drops the buffer; does nothing in direct
	// mode.
	if (buffered) {
	    writeRows (0, 0, this.width, this.height, pixelBuffer, 0, 
		 this.width);
	    pixelBuffer = null;
	    buffered = false;
	}
    }

    /**
     * signal about image generation has finished
     * error may point to an exception
     * can be called by other threads
     */

    private synchronized void signalDone() {
	productionActive = false;
	notifyAll();
    }

    /*
     * ImageConsumer implementation
     */

    public void setDimensions (int width, int height) {
	// Also restarts the progress count and sizes the progress monitor to one step per scanline.
	this.width = width;
	this.height = height;
	if (progressObserver != null)
            progressObserver.initProgressMonitor(new StringBuffer()
            .append("Writing ")
            .append(height)
            .append(" scanlines").toString(), 0, height);
	progress = 0;
    }

    public void setProperties (Hashtable props) {
	this.properties = props;
    }

    public void setColorModel (ColorModel model) {}	

    public void setHints (int flags) {
	this.hints = flags;	
    }

    public void setPixels (int x, int y, int w, int h,
		    ColorModel model,
		    byte []  pixels,
		    int offset,
		    int scansize) {
	
	// Converts one row at a time into default ARGB; the mask turns the signed byte into a 0-255
	// colour index.
	int [] argbPixels = new int [w];

	for (int i = 0; i < h; i++) {
	    int ptr = offset + i * scansize;
	    for (int j = 0; j < w; j++) {
		argbPixels [j] = model.getRGB (pixels [ptr + j] & 0xff);
	    }
	    try {
		storePixels (x, y + i, w, 1, argbPixels, 0, w);
	    } catch (IOException ioe) {
		// After a write failure the rest of this call is skipped and encode is released to rethrow
		// it.
		error = ioe;
		signalDone();
		return;
	    }
	}
    }

    public void setPixels (int x, int y, int w, int h,
			   ColorModel model,
			   int [] pixels,
			   int offset,
			   int scansize) {

	// Pixels already in the default RGB model go straight through; any other model is converted
	// row by row, as in the byte variant.
	if (model != defaultModel) {
	    int [] argbPixels = new int [w];

	    for (int i = 0; i < h; i++) {
		int ptr = offset + i * scansize;
		for (int j = 0; j < w; j++) {
		    argbPixels [j] = model.getRGB (pixels [ptr + j]);
		}
		try {
		    storePixels (x, y + i, w, 1, argbPixels, 0, w);
		} catch (IOException ioe) {
		    error = ioe;
		    signalDone();
		    return;
		}
	    }
	    return;
	}

	try {
	    storePixels (x, y, w, h, pixels, offset, scansize);
	} catch (IOException ioe) {
	    error = ioe;
	    signalDone();
	    return;
	}
    }

    public void imageComplete (int status) {	
        if (progressObserver != null)
	    progressObserver.setProgressValue (progress = height);
	// Detaches from the producer before the remaining data are written.
	producer.removeConsumer (this);
	// An aborted or failed image becomes an IOException. Otherwise the buffered image is written
	// and the finish hook runs. In both cases encode is released.
	if (status == IMAGEABORTED || status == IMAGEERROR) {
	    error = new IOException (status == IMAGEERROR ? "image error" : "image aborted");
	} else {
	    try {
		flushBuffer();
		finish();
	    } catch (IOException ioe) {
		error = ioe;
	    }
	}	
	signalDone();
    }
		

    /**
     * The PPM header is the magic P6, then width and height, then maximum channel value 255, each
     * followed by a newline.
     */
    void writeHeader (int width, int height) throws IOException {
	writeString (out, "P6\n");
	writeString (out, width + " " + height + "\n");
        writeString (out, "255\n");

    }

    /**
     * getBytes uses the platform default charset; the header holds only ASCII letters, digits and
     * spaces.
     */
    static void writeString (OutputStream out, String str) throws IOException {
	out.write (str.getBytes());
    }

    /**
     *
     * @exception IOException - if an I/O error has occurred
     */

    void writeRows (int x, int y, int w, int h, int [] argbPixels,
		       int offset, int scansize) throws IOException {

	byte buffer [] = new byte [3 * w];
	
	for (int i = 0; i < h; i++) {
	    int ptr = offset + i * scansize;
	    for (int j = 0; j < w; j++) {
		// Alpha is dropped; the red, green and blue bytes come from bits 16-23, 8-15 and 0-7.
		buffer [3 * j] = (byte) ((argbPixels [ptr + j] & 0xff0000) >> 16);
		buffer [3 * j + 1] = (byte) ((argbPixels [ptr + j] & 0xff00) >> 8);
		buffer [3 * j + 2] = (byte) (argbPixels [ptr + j] & 0xff);
	    }
	    out.write (buffer);
	    // progress counts rows written, and the observer is asked only on every fourth row. A
	    // false answer detaches the consumer and releases encode with an export cancelled error.
	    if (progressObserver != null &&
		( ++progress & 3) == 0 // testing every 4 lines
		) {
		if (!progressObserver.setProgressValue (progress)) {
		    producer.removeConsumer (this);
		    error = new IOException ("export cancelled");
		    signalDone();
		}
	    }
	}
    }

    /**
     * Empty hook, called after all pixels are written and before encode is released.
     */
    void finish() throws IOException {
    }
}
