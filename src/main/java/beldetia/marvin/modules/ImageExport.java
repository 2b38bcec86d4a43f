package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * The base class for exporting molecules to image formats.
 */
public class ImageExport extends MolExportModule implements DispOptConstants,
                                                            CallbackIface {

    /**
     * Default image width and height
     */
    private final int defaultSize = 200;

    /**
     * Background color given by the '#' option, or null for the default
     */
    protected Color backgroundColor;

    /**
     * ARGB value of the background color
     */
    private int backgroundRgb;

    /**
     * The specific background color when transparency is supported and requested
     */
    private Color imageColor;

    /**
     * Size of the image in screen.
     */
    private MolImageSize imageSize;

    /**
     * The selected hydrogen display 
     */
    private int hydrogenDisplay;

    /**
     * The selected atom color display 
     */
    private int atomDisplay;

    private boolean setColors;



    private int labelDisplay;

    private double atomSize;
    private double bondWidth;
    private boolean antialias;
    private int chiralSupport;


    /**
     * Initializes the exporter module with the given options.
     *
     * @param  options  The list of comma separated options.
     */
    public Object open(String options) throws IllegalArgumentException {
        imageSize = new MolImageSize(-1, -1, -1);
        backgroundRgb = 0xffffffff;
        backgroundColor = null;
        imageColor = null;

        hydrogenDisplay = -1;
        atomDisplay = -1;
        setColors = false;

        labelDisplay = -1;

        atomSize = 0.4;
        bondWidth = 0.18;
        antialias = true;
        chiralSupport = 0;

        super.open(options);
        MolImageSize sz = imageSize;

        if (sz.width < 0 && sz.height >= 0)
            sz.width = sz.height;

        if (sz.height < 0 && sz.width >= 0)
            sz.height = sz.width;

        if (sz.width < 0 && imageSize.scale < 0)
            sz.width = sz.height = defaultSize;

        return null;
    }

    /**
     * To support export options in the format[:options] style,
     * this Exporter is able to read from the given string starting
     * from the given position. This method is called repeatedly
     * with the actual position until it leaves a definitely non-recognizable
     * string. In this case it indicates with ',', '\n' or '\t' and leaves
     * the rest to the super class.
     *
     * @param  options  the string to read from
     * @param  pos  the string position
     * @return  the string position after reading the option
     */
    protected int parseOption(String options, int pos)
                              throws IllegalArgumentException {
        int epos;
        for (epos = pos;
             epos < options.length() &&
                      " ,\n\r\t".indexOf(options.charAt(epos)) < 0;
             ++epos)
            ;
        String opt = options.substring(pos, epos);
        int i;

        if (opt.startsWith("H_")) {
            if ((i = findArrayIndex(opt.substring(2), hydrogenDisplayNames)) >=
                                                                   0) {
                hydrogenDisplay = i;
                return pos + opt.length();
            } else
                return pos;
        }

        if ((i = findArrayIndex(opt, atomColorSchemeNames)) >= 0) {
            atomDisplay = i;
            return pos + opt.length();
        }

        if ((i = findArrayIndex(opt, displayStyleNames)) >= 0) {
            labelDisplay = i;
            return pos + opt.length();
        }

        if (opt.startsWith("setcolors")) {
            setColors = true;
            return pos + "setcolors".length();
        }
        if (opt.startsWith("chiral_")) {
            i = -1;
            String val = opt.substring("chiral_".length());
            for (int cnt = 0; cnt < chiralitySupportNames.length; ++cnt) {
                if (chiralitySupportNames[cnt].equals(val)) {
                    i = cnt;
                    break;
                }
            }
            if (i < 0)
                throw new IllegalArgumentException("Bad chirality support value \"" + val + "\"");
            chiralSupport = i;
            return pos + opt.length();
        }
        if (opt.startsWith("scale")) {
            try {
                double d = Double.valueOf(opt.substring("scale".length())).
                        doubleValue();
                if (d > 0.0) {
                    imageSize.scale = d;
                    return pos + opt.length();
                }
            } catch (NumberFormatException e) {}
            throw new IllegalArgumentException("Bad scale parameter \"" +
                    opt.substring("scale".length()) + "\"");
        }
        
        if (opt.startsWith("atsiz")) {
            try {
                double d = Double.valueOf(opt.substring("atsiz".length())).
                        doubleValue();
                if (d > 0.0) {
                    atomSize = d;
                    return pos + opt.length();
                }
            } catch (NumberFormatException e) {}
            throw new IllegalArgumentException("Bad atom size (atsiz) parameter \"" +
                    opt.substring("atsiz".length()) + "\"");
        }
        if (opt.startsWith("bondw")) {
            try {
                double d = Double.valueOf(opt.substring("bondw".length())).
                        doubleValue();
                if (d > 0) {
                    bondWidth = d;
                    return pos + opt.length();
                }
            } catch (NumberFormatException e) {}
            throw new IllegalArgumentException("Bad bond width (bondw) parameter \"" +
                   opt.substring("bondw".length()) + "\"");
        }
        if (opt.equals("noantialias")) {
            antialias = false;
            return pos + "noantialias".length();
        }

        int np = super.parseOption(options, pos);

        if (np != pos)
            return np;

        char ch = options.charAt(pos);

        if (ch == 'w') {
            int last = findEndInt(options, pos + 1);
            String s = options.substring(pos + 1, last);
            long z = readLong(options, pos + 1, last, 10, "Image width (w)");

            if (z < 0)
                throw new IllegalArgumentException(
                        "Negative image width (w)");
            pos = last;
            imageSize.width = (int) z;
        } else if (ch == 'h') {
            int last = findEndInt(options, pos + 1);

            long z = readLong(options, pos + 1, last, 10, "Image height (h)");

            if (z < 0)
                throw new IllegalArgumentException(
                        "Negative image height (h)");
            pos = last;
            imageSize.height = (int) z;
        } else if (ch == '#') {
            int last = findEndHex(options, pos + 1);
            long z = readLong(options, pos + 1, last, 16, "Color");

            int l = last - pos - 1;

            if (z < 0 || z > 0xffffffffl || l != 6 && l != 8)
                throw new IllegalArgumentException("Invalid color specification \"" +
                                                   options.substring(pos, last) + "\"");
            backgroundRgb = (int) (z & 0xffffffff);

            if (l == 6)
                backgroundRgb |= 0xff000000;
            backgroundColor = new Color(backgroundRgb);
            pos = last;
        }
        return pos;
    }

    /**
     * Returns the given string unchanged.
     */
    public String modifyFormat(String pathname) {
        return pathname;
    }

    /**
     * Encodes the image into bytes. This implementation returns null.
     */
    public byte[] doExportImage(Object image, ProgressObserver obs)
                                throws MolExportException {
        return null;
    }


    /**
     * Allocate an image for off-screen drawing
     */
    protected Object makeImage(Dimension bounds) throws MolExportException {
        String jversion = System.getProperty("java.version");
        if (jversion.startsWith("1.0") || jversion.startsWith("1.1"))
            throw new MolExportException("Off-screen image creation is impossible in Java 1.0 and 1.1");
        Object img = null;
        CallbackIface creator;

        if ((creator = (CallbackIface) MarvinModule.load("CreateImage", null)) !=
                null) {
            Object[] args = new Object[2];
            args[0] = bounds;
            args[1] = new Integer(backgroundRgb);
            img = creator.callback(null, args);
            if ((backgroundRgb & 0xff000000) == 0xff000000)
                imageColor = null;
            else
                imageColor = (Color) args[1];
        } else
            throw new MolExportException("Cannot load CreateImage module");
        return img;
    }


    /**
     * Converts the molecule into an image object.
     *
     * @param   mol         The molecule to paint
     * @return  the image
     * @exception  MolExportException  Error when exporting the file
     */
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);

        MolPainter mol_painter = new MolPainter(new MolPainterCommon());
        Object img = makeImage(initPainter(mol_painter, mol));

        paint(mol, mol_painter, img);
        return(img);
    }


    /**
     * Enables to draw the molecule into the given Graphics object.
     * @param   name        The name of the method to invoke.
     * For drawing only "drawMolecule" is allowed.
     * @param   args        The arguments for the invoked method.
     * The arguments have the following meaning for the given method:
     * - For drawMolecule, the arg are:
     *       args[0]: the molecule object
     *       args[1]: 2D or 3D export options as for viewer repainting
     *       args[2]: the Graphics object to draw into
     * @return  the image size for "getImageSize", otherwise null
     */
    public Object callback(String name, Object args) {
        if (name.equals("getImageSize") ||
            name.startsWith("draw")) {
            Object[] a = (Object[]) args;
            Molecule mol = (Molecule) a[0];

            open((String)a[1]);

            Dimension dim;
            mol = preconvert(mol);
            MolPainter mol_painter = new MolPainter(new MolPainterCommon());

            dim = initPainter(mol_painter, mol);
            if (name.equals("getImageSize"))
                return new MolImageSize(dim.width, dim.height, mol_painter.getScale());
            if (name.equals("drawMolecule"))
                 mol_painter.paintMolecule((java.awt.Graphics)a[2], mol);
        }
        return null;
    }

    /**
     * Prepares the molecule for exporting: S-groups are contracted and
     * molecules with less than two dimensions are cleaned in 2D. The
     * original molecule is cloned before it would be modified.
     */
    protected Molecule preconvert(Molecule origMol) {
        Molecule mol = super.preconvert(origMol, false);

        if (mol.getSgroupCount() != 0) {

            if (mol == origMol) {
                MDocument doc = origMol.getDocument();
                mol = (doc != null) ? doc.cloneMainMolecule() :
                        origMol.cloneMolecule();
            }
            mol.setGUIContracted(true);
        }

        if (mol.getDim() < 2) {
            if (mol == origMol) {
                MDocument doc = origMol.getDocument();
                mol = (doc != null) ? doc.cloneMainMolecule() :
                        origMol.cloneMolecule();
            }
            mol.clean(2, null);
        }
        return mol;
    }

    /**
     * Paint the molecule using the mol_painter on the given image.
     */
    protected void paint(Molecule mol, MolPainter mol_painter, Object img) {
        Graphics g = (img instanceof Graphics) ? (Graphics)img :
                ((Image)img).getGraphics();
        MDocument doc = mol.getDocument();

        if (doc != null)
            mol_painter.paintDocument(g, doc, null);
        else
            mol_painter.paintMolecule(g, mol);
    }

    /**
     * Initializes the given painter with the current paramaters.
     * @param painter the MolPainter object to initialize
     * @param mol the molecule to paint (whose x,y,z coordinates are set)
     */
    protected final Dimension initPainter(MolPainter painter, Molecule mol) {
        MolPainterCommon cmn = painter.getCommon();
        Color bgColor = backgroundColor;

        if (bgColor == null) {
            backgroundRgb = (mol.getDim() == 3) ? 0xff000000 : 0xffffffff;
            bgColor = new Color(backgroundRgb);
        }
        cmn.setBackground(bgColor);
        if (imageColor != null) {
            CallbackIface creator = (imageColor != null) ? 
                        (CallbackIface)MarvinModule.load("CreateImage", null) : null;
            cmn.setCallback(imageColor, creator);
        }

        boolean threed = mol.getDim() == 3;
        int dspOpt = 0;

        if (hydrogenDisplay < 0) 
            dspOpt |= 2;
        else
            dspOpt |= hydrogenDisplay;
        

        if (atomDisplay < 0) 
            dspOpt |= 0x40;
        else
            dspOpt |= atomDisplay << 6;

        if (setColors)
            dspOpt |= 0x100;

        int spec = 0;

        if (labelDisplay < 0) 
            spec |= (threed ? 3 : 0) << 17;
        else
            spec |= labelDisplay << 17;

        spec |= (chiralSupport << 14);
        cmn.setOptionBits(dspOpt | spec | 0x400, 968131);
        cmn.setWireThickness(bondWidth);
        cmn.setDisplayQuality(antialias ? 1 : 0);
        painter.setAtomSize(atomSize);
        painter.setCentralized(true);
        painter.setBoundsFor(mol, false);

        Dimension dim = new Dimension(imageSize.width, imageSize.height);

        if (imageSize.scale < 0)
            painter.setScale(painter.maxScale(dim));
        else
            painter.setScale(imageSize.scale);

        if (imageSize.width < 0) {
            Rectangle rect = painter.getBounds();

            dim = new Dimension(rect.width, rect.height);
            painter.setScreen(dim);
        } else
            painter.setScreen(dim);
        return dim;
    }

    protected static int findEndInt(String s, int pos) {
        while (pos < s.length()) {
            int z = s.charAt(pos);

            if (z < '0' || z > '9')
                return pos;
            else
                pos++;
        }
        return s.length();
    }


    protected static int findEndHex(String s, int pos) {
        while (pos < s.length()) {
            int z = s.charAt(pos);

            if ((z < '0' || z > '9') && (z < 'a' || z > 'f') &&
                (z < 'A' || z > 'F'))
                return pos;
            else
                pos++;
        }
        return s.length();
    }


    protected static long readLong(String s, int fpos, int lpos,
                                       int radix, String headerString)
                                       throws IllegalArgumentException {
        String sv = "";

        if (lpos > fpos)
            sv = s.substring(fpos, lpos);
        else
            throw new IllegalArgumentException(headerString +
                                                " argument is missing");

        try {
            return Long.parseLong(sv, radix);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(headerString +
                                                " argument " + "\"" + sv +
                                                "\"" +
                                                " is not " + (radix == 16 ? "a hexadecimal" : "a decimal")
                                                + " integer");
        }
    }

    protected static int findArrayIndex(String s, String[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i].equals(s))
                return i;
        }
        return -1;
    }

}
