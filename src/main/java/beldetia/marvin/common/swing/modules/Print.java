/*
 * Prints a molecule, a document or a whole MolPanel, and is driven entirely through string
 * callbacks. callback stores the target and the drawing settings in fields. Its "print" command
 * shows the page and print dialogs, wraps this object as the only page of a Book and runs the
 * printer job, which then calls print(Graphics, PageFormat, int). That method either paints the
 * molecule or document with a MolPainter centred on the paper, or redraws the panel's child
 * components scaled to fit the imageable area. The frame itself only appears as a warning window
 * when printing is refused, and closes itself after two seconds through run() or when the user
 * closes it.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Prints a molecule or document. 
 * <p>
 * Callbacks:
 * <table border="1" width= "100%">
 *   <tr>
 *      <td><b>Command</b></td>
 *      <td><b>Argument</b></td>
 *      <td><b>Action</b></td>
 *   </tr>
 *   <tr>
 *     <td>setMol</td>
 *     <td>Molecule to print</td>
 *     <td rowspan="2">Set the document or molecule to print.<br>
 *        If a MolPanel was set, the whole panel is printed instead.</td>
 *   </tr>
 *   <tr>
 *   <td>setDocument</td>
 *     <td><code>MDocument</code></td>
 *   </tr>
 *   <tr>
 *     <td>setMolPanel</td>
 *     <td><code>MolPanel</code></td>
 *     <td rowspan="4">Set various properties</td>
 *   </tr>
 *   <tr>
 *     <td>setDispopts</td>
 *     <td><code>Integer</code> DispOpts</td>
 *   </tr>
 *   <tr>
 *     <td>setAtomSize
 *     <td><code>Double</code> AtomSize</td>
 *   </tr>
 *   <tr>
 *     <td>setBondWidth
 *     <td><code>Double</code> BondWidth</td>
 *   </tr>
 *   <tr>
 *     <td>print</td>
 *     <td> </td>
 *     <td>Show a Print dialog and print the Document/Molecule.</td>
 *   </tr>
 * </table>
 */
public class Print extends JFrame 
                implements CallbackIface, Runnable, 
                WindowListener, Printable {
    
	/**
	 * No setup happens here; the frame stays hidden unless showPrintingDisabled is called.
	 */
	public Print() {}
	
    /**
     * Rendering defaults handed to MolPainterCommon and MolPainter in print; replaced by the
     * setAtomSize, setBondWidth and setDispopts callbacks.
     */
    protected double atomSize = 0.4;
    protected double bondWidth = 0.18;
    protected int displayOptions = 0;
    
    /**
     * When non-null, print takes the panel branch and ignores molecule and document.
     */
    protected MolPanel molPanel = null;
    /** molecule to print */
    private Molecule molecule = null;
    /** document to print */
    private MDocument document = null;
    
    //-------------------------------------------------------------------------
    
    /* (non-Java-doc)
     * @see java.awt.print.Printable#print(Graphics, PageFormat, int)
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        // The printable area is rounded up to whole units, e.g. an imageable width of 451.3
        // becomes 452.
        Dimension imageableSize = new Dimension(
                (int)Math.ceil(pageFormat.getImageableWidth()), 
                (int)Math.ceil(pageFormat.getImageableHeight()));
        // The full paper size is used for centring in the molecule branch and for the margin
        // offset in the panel branch.
        Dimension paperSize = new Dimension(
                (int)Math.ceil(pageFormat.getWidth()), 
                (int)Math.ceil(pageFormat.getHeight()));
            // Molecule or document printing 
        if (molPanel == null) {
            // A new painter is built for each page request, so settings changed by callbacks
            // between jobs take effect on the next print.
            MolPainterCommon mpc = new MolPainterCommon();
            mpc.setBackground(Color.white);
            mpc.setOptions(displayOptions);
            mpc.setBondWidth(bondWidth);
            MolPainter mp = new MolPainter(mpc);
            mp.setAtomSize(atomSize);
            // Bounds always come from molecule, even when the document is painted; setMol and
            // setDocument set both fields, so one of them must run before printing.
            mp.setBoundsFor(molecule, false);
            // Uses 90% of the largest scale that fits the imageable size, leaving a margin around
            // the drawing.
            mp.setScale(0.90 * mp.maxScale(imageableSize));
            Rectangle rect = mp.getBounds();
            // Centres the scaled drawing on the whole paper, e.g. paper width 612 and drawing
            // width 400 give a shift of 106.
            graphics.translate((paperSize.width - rect.width) / 2, 
                               (paperSize.height - rect.height) / 2);
            // A document set through setMol or setDocument takes precedence; a molecule with no
            // document is painted alone.
            if (document != null) {
                mp.paintDocument(graphics, document, null);
            } else {
                mp.paintMolecule(graphics, molecule);
            }
            // Any pageIndex gets PAGE_EXISTS; the Book built in callback holds exactly one page,
            // so only index 0 is requested.
            return Printable.PAGE_EXISTS;
        }
            // ---- Printing the whole MolPanel component -----------
        Color bg = molPanel.getBackground();
        // The panel background is switched to white for printing and restored at the end; the
        // graphics colour then fills the panel area.
        molPanel.setBackground(Color.white);
        graphics.setColor(molPanel.getBackground());        
        // getSize returns a new Dimension, so subtracting the scroll bars below changes only this
        // local copy, not the panel.
        Dimension origSize = molPanel.getSize();
        
        // Half of each paper margin, e.g. paper 612 wide with imageable width 468 gives an offset
        // of 72.
        Dimension offset = new Dimension(
                (int)Math.ceil((paperSize.width - imageableSize.width) / 2.0), 
                (int)Math.ceil((paperSize.height - imageableSize.height) / 2.0));

            // Substract the size of the scrollbars before printing
        Component[] components = molPanel.getComponents();
            // All scroll bars on the panel is suppossed to be vertical or
            // horizontal
        for (int i = 0; i < components.length; i++) {
            // Scroll bars are not printed, so their thickness is removed from the size that is
            // scaled.
            if (components[i] instanceof JScrollBar || 
                components[i] instanceof Scrollbar) 
            {
                // Orientation is judged by shape: a bar wider than tall is horizontal and takes
                // away height, otherwise it takes away width.
                if (components[i].getSize().width > 
                    components[i].getSize().height) 
                {
                    origSize.height -= components[i].getSize().height;
                } else {
                    origSize.width -= components[i].getSize().width;
                }
            }
        }
        
        // One uniform scale, the smaller ratio, keeps the panel's proportions and fits both
        // directions; e.g. imageable 468x648 and panel 600x400 give scaleX 0.78 and scaleY 1.62,
        // so 0.78.
        double scaleX = (double)imageableSize.width / origSize.width;
        double scaleY = (double)imageableSize.height / origSize.height;
        double scale = (scaleX < scaleY) ? scaleX : scaleY;
        
        Point loc = new Point(offset.width, offset.height);
        // Width is the limiting side, so leftover vertical space is split evenly; with the numbers
        // above loc.y = ceil((648 - 312) / 2) + 72 = 240.
        if (scaleX < scaleY) {
           if (scaleY > 1) {
               loc.y = (int) Math.ceil(
                       ((double)imageableSize.height - 
                               origSize.height * scale) / 2.0) + offset.height;
           }
        }
        else {
           // Height is the limiting side, so leftover horizontal space is split evenly on the x
           // axis instead.
           if (scaleX > 1) {
               loc.x = (int) Math.ceil(
                       ((double)imageableSize.width - 
                               origSize.width * scale) / 2.0) + offset.width;
           }
        }
            // fill the background of the scaled panel area
        graphics.fillRect(loc.x, loc.y,
                (int) Math.ceil(origSize.width * scale) + 3,
                (int) Math.ceil(origSize.height * scale));

            //--- Place new components into place
        for (int i = 0; i < components.length; i++) {
                // If it was not a scroll bar
            if (!(components[i] instanceof JScrollBar ||
                  components[i] instanceof Scrollbar)) 
            {
                // Size, font, position and button content are saved per component so the live
                // panel can be put back after drawing.
                Dimension originalSize = components[i].getSize();
                Font originalFont = null;
                Point originalPos = components[i].getLocation();
                Image buttonImage = null;
                String buttonText = null;
                int buttonTextFontSize =-1;
                
                // ViewCanvas children are resized to the scaled size before painting; a one-pixel
                // line keeps its thickness, e.g. 300x1 at 0.78 becomes 234x1.
                if (components[i] instanceof ViewCanvas) {
                    if (originalSize.height == 1) {
                        components[i].setSize(
                            (int) Math.ceil(originalSize.width * scale), 1);
                    } else if (originalSize.width == 1) {
                        components[i].setSize(
                            1, (int) Math.ceil(originalSize.height * scale));
                    } else{
                        components[i].setSize(
                            (int) Math.ceil(originalSize.width * scale),
                            (int) Math.ceil(originalSize.height * scale));
                    }
                } else if (components[i] instanceof MolButton) {
                    // Text buttons are later drawn as plain text in a scaled font; image buttons
                    // are first captured as an image.
                    buttonText = ((MolButton)components[i]).getText();
                    if (buttonText != null) {
                        originalFont = ((MolButton)components[i]).getFont();
                        // Font size is scaled and rounded up, e.g. 12 at 0.78 gives 10.
                        buttonTextFontSize = (int) Math.ceil(
                                originalFont.getSize() * scale);
                    } else {
                        // The capture happens before setSize, so the image holds the button at its
                        // unscaled size and is stretched when drawn.
                        buttonImage = components[i].createImage(
                                components[i].getWidth(), 
                                components[i].getHeight());
                        components[i].paint(buttonImage.getGraphics());
                    }
                    components[i].setSize(
                            (int) Math.ceil(originalSize.width * scale),
                            (int) Math.ceil(originalSize.height * scale));
                }
                
                // Each component's position is scaled and shifted to the origin where the panel is
                // drawn on the page.
                int x = (int) Math.ceil(originalPos.x * scale) + loc.x;
                int y = (int) Math.ceil(originalPos.y * scale) + loc.y;
                if (!(components[i] instanceof MolButton))
                {
                    // Translating to the component's spot lets it paint in its own coordinates;
                    // translating back keeps the origin unchanged for the next component.
                    graphics.translate(x, y);
                    components[i].paint(graphics);
                    components[i].setSize(originalSize);
                    graphics.translate(-x, -y);
                    
                } else if (buttonText != null) {
                    Color bak = graphics.getColor();
                    graphics.setColor(Color.black);
                    graphics.setFont(new Font(originalFont.getName(), 
                            originalFont.getStyle(), buttonTextFontSize));
                    // The baseline is placed one font size below the scaled top so the text sits
                    // inside the button's area.
                    graphics.drawString(buttonText, x, y+buttonTextFontSize);
                    graphics.setColor(bak);
                } else {
                    // The captured image is stretched to the component's current, already scaled,
                    // width and height.
                    graphics.drawImage(buttonImage, x, y,
                        components[i].getWidth(), components[i].getHeight(), 
                        null);
                    buttonImage.flush();
                }
                // Every non-scrollbar child is restored to its original size after drawing.
                components[i].setSize(originalSize);
            }
        }
        
        // The original background is put back after the panel has been drawn.
        molPanel.setBackground(bg);
        return Printable.PAGE_EXISTS;
    }
    
    /* (non-Java-doc)
     * @see beldetia.marvin.util.CallbackIface#callback(String, Object)
     */
    public Object callback(String command, Object parameter) {
        // Commands are matched by exact string; an unknown command does nothing, and every branch
        // ends by returning null.
        if (command.equals("setMolPanel")) {  
        	molPanel =(MolPanel)parameter;          	
        } else if (command.equals("print")) {  
            PrinterJob printerJob;
            try {
            	// Obtaining a job can throw SecurityException where printing is not permitted; the
            	// warning window is shown instead.
            	printerJob = PrinterJob.getPrinterJob();
            	}
            catch(SecurityException e)
            	{
            	showPrintingDisabled();
            	return(null);
            	}
            //pageDialog returns the same instance if the dialog was cancelled
            PageFormat defaultPage = new PageFormat();
            PageFormat pageFormat = printerJob.pageDialog(defaultPage);
            if (pageFormat != defaultPage) {
                // This object is the Book's only Printable, so the job renders a single page with
                // the format chosen in the page dialog.
                Book book = new Book();
                book.append(this, pageFormat);
                printerJob.setPageable(book);
                // printDialog returns false when the user cancels, and then nothing is printed.
                if (printerJob.printDialog()) { 
                    try {
                        if (molecule != null) {
                            // The job runs while holding the molecule's lock, so code
                            // synchronizing on the same lock waits until printing ends.
                            synchronized (molecule.getLock()) {
                                printerJob.print();
                            }
                        } else {
                            printerJob.print();
                        }
                    } catch(SecurityException e) {
                    	// A security failure during printing is reported through the panel if one
                    	// is set, otherwise through the warning window.
                    	if (molPanel != null) {
                    	    molPanel.firewallError(e,null);
                    	} else {
                    	    showPrintingDisabled();
                    	}
                    } catch(PrinterException e) {
                        // Other printer failures are only written to the error stream.
                        e.printStackTrace();
                    }
                }
            }
        } else if (command.equals("setAtomSize")) {
            atomSize = ((Double)parameter).doubleValue();
        } else if (command.equals("setBondWidth")) {
            bondWidth = ((Double)parameter).doubleValue();
        } else if (command.equals("setDispopts")) {
            // The Integer argument is auto-unboxed into the display options.
            displayOptions = (Integer) parameter;
        } else if (command.equals("setMol")) {
            molecule = (Molecule)parameter;
            // The molecule's own document is also taken, so print paints that document when
            // getDocument returns one.
            document = molecule.getDocument();
        } else if (command.equals("setDocument")) {
            document = (MDocument)parameter;
            // The main molecule graph is kept because print computes bounds and scale from
            // molecule even for a document.
            molecule = (Molecule) document.getMainMoleculeGraph();
        }
        return null;
    }
    
    //-------------------------------------------------------------------------
    
    /* (non-Java-doc)
     * @see java.awt.event.WindowListener#windowOpened(WindowEvent)
     */
    public void windowOpened(WindowEvent evt) {}
    
    /* (non-Java-doc)
     * @see java.awt.event.WindowListener#windowClosed(WindowEvent)
     */
    public void windowClosed(WindowEvent evt) {}
    
    /* (non-Java-doc)
     * @see java.awt.event.WindowListener#windowIconified(WindowEvent)
     */
    public void windowIconified(WindowEvent evt) {}
    
    /* (non-Java-doc)
     * @see java.awt.event.WindowListener#windowDeiconified(WindowEvent)
     */
    public void windowDeiconified(WindowEvent evt) {}
    
    /* (non-Java-doc)
     * @see java.awt.event.WindowListener#windowActivated(WindowEvent)
     */
    public void windowActivated(WindowEvent evt) {}
    
    /* (non-Java-doc)
     * @see java.awt.event.WindowListener#windowDeactivated(WindowEvent)
     */
    public void windowDeactivated(WindowEvent evt) {}
    
    /* (non-Java-doc)
     * @see java.awt.event.WindowListener#windowClosing(WindowEvent)
     */
    public synchronized void windowClosing(WindowEvent evt) {
        // Hides and releases the warning window when the user closes it; this object is its own
        // window listener.
        setVisible(false);
        dispose();
    }
    
    /* (non-Java-doc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Runs on the thread started by showPrintingDisabled and closes the warning after two
        // seconds; an interruption leaves the window open.
        try {
            Thread.sleep(2000);
            setVisible(false);
            dispose();
        } catch (InterruptedException e) {
        }
    }

    //-------------------------------------------------------------------------   

    public Image img;
    
    /**
     * Builds a small "Warning" frame with a centred label, sized 300 by 100, shows it, and starts
     * a thread that closes it later.
     */
    protected void showPrintingDisabled() {
        Container c = getContentPane();
        c.setLayout(new GridLayout(1, 1));
        JPanel pp = new JPanel();
        c.add(pp);
        pp.setBackground(new Color(0x800000));
        pp.setLayout(new GridLayout(1, 1));
        JLabel mes = new JLabel("Printing not allowed");
        mes.setHorizontalAlignment(JLabel.CENTER);
        mes.setVerticalAlignment(JLabel.CENTER);
        mes.setFont(new Font("Times", Font.BOLD, 18));
        mes.setForeground(new Color(0xffffff));
        pp.add(mes);
        getRootPane().setPreferredSize(new Dimension(300, 100));
        setTitle("Warning");
        // Registering this object makes windowClosing dispose the frame when its close button is
        // used.
        addWindowListener(this);
        pack();
        setVisible(true);     
        Thread th;
        // The thread runs run(), which hides the warning after its two second delay.
        th = new Thread(this);
        th.start();
        }
    }
