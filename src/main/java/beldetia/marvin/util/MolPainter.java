package beldetia.marvin.util;

import beldetia.marvin.util.painter.AtomLabeller;
import beldetia.marvin.util.painter.FontMaker;
import beldetia.marvin.util.painter.LinePainter;
import beldetia.marvin.util.painter.TextGraphics;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Draws molecules and documents onto a Graphics, in 2D (labels, multiple bonds, wedges) or in the
 * 3D rendering modes (wireframe, sticks, ball and stick, spacefill).
 * <p>
 * Coordinates: a model point p is rotated by the R transform, then mapped to the screen by the
 * scale (pixels per Angstrom, times the interactive zoom), with y flipped so that the top of the
 * bounds (given in rotated coordinates) lands at the top of the screen. The screen z is the
 * rotated z times the scale, so a larger z is nearer to the viewer.
 */
public class MolPainter implements DispOptConstants, StereoConstants, Serializable {

    private static final long serialVersionUID = -3530916612450839126L;
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private MolPainterCommon common;

    /** The rotation (and translation) applied to the model before it is drawn. */
    private CTransform3D rTransform = new CTransform3D();
    private transient CTransform3D invRTransform;

    private boolean boundsSet = false;
    /** Bounds in rotated coordinates: left x, top y, width, height. */
    private double boundX, boundY, boundW, boundH;

    private double scale = 1;
    /** Interactive magnification on top of the scale. */
    private double zoom = 1;
    private Dimension screen = null;
    private boolean centralized = false;

    /** Atom label size in Angstroms. */
    private double atomSize = 0.4;

    /** Plain, italic, small, small, bold, large bold fonts for the current scale. */
    private transient Font[] fonts;
    private transient double fontsScale;

    // Screen coordinates of the atoms of the graph painted last (see recalcScreenCoords).
    private transient MoleculeGraph coordMol;
    private transient double[] atomX, atomY, atomZ;
    /** Label clearance radius of each atom in pixels, 0 if it has no label. */
    private transient double[] labelR;

    private transient double[] xbuf;
    private transient double[] ybuf;
    private transient MarvinModule lonePairPainter;

    public MolPainter(MolPainterCommon c) {
        common = c;
    }

    public MolPainter(MolPainterCommon c, double x, double yTop, double w, double h) {
        common = c;
        setBounds(x, yTop, w, h);
    }

    /**
     * A painter with its own common object, bounded for a bond of the default length; used for
     * the bond tool icons.
     */
    public static MolPainter createBondPainter() {
        return new MolPainter(new MolPainterCommon(), -0.9, 0.3, 1.8, 0.6);
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public static Font makeFont(int style, int size, MolPainterCommon c) {
        return FontMaker.getFont(style, size, c.getPlainFont());
    }

    /**
     * Forgets the scaled fonts, so the next paint builds them in the family of the common object.
     */
    public void resetFonts() {
        fonts = null;
        FontMaker.clearCache();
    }

    public void setAtomSize(double size) {
        atomSize = size;
        fonts = null;
    }

    // ---------------------------------------------------------------- bounds, scale and screen

    public boolean areBoundsSet() {
        return boundsSet;
    }

    public void setBounds(double x, double yTop, double w, double h) {
        boundX = x;
        boundY = yTop;
        boundW = w;
        boundH = h;
        boundsSet = true;
    }

    /**
     * Bounds of the whole document: the molecules and the points of the graphics objects.
     */
    public void setBoundsFor(MDocument doc) {
        double[] b = calcBounds(doc);
        setBounds(b[0], b[1], b[2], b[3]);
    }

    /**
     * Bounds of a molecule. With rotationInvariant, the bounds are the square around the circle
     * that holds the molecule in every orientation about its centre.
     */
    public void setBoundsFor(MoleculeGraph mol, boolean rotationInvariant) {
        double[] box = newBox();
        addGraph(box, mol);
        double m = margin(mol);
        if (rotationInvariant && box[0] <= box[3]) {
            double cx = (box[0] + box[3]) / 2, cy = (box[1] + box[4]) / 2;
            double cz = (box[2] + box[5]) / 2;
            MoleculeGraph u = mol.getGraphUnion();
            DPoint3 p = new DPoint3();
            double r = 0;
            for (int i = 0; i < u.getAtomCount(); i++) {
                rotated(u.getAtom(i), p);
                double dx = p.x - cx, dy = p.y - cy, dz = p.z - cz;
                r = Math.max(r, Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
            r += m;
            setBounds(cx - r, cy + r, 2 * r, 2 * r);
            return;
        }
        double[] b = boxToBounds(box, m);
        setBounds(b[0], b[1], b[2], b[3]);
    }

    /**
     * Pixel size of the bounded area at the current scale.
     */
    public Rectangle getBounds() {
        double s = getScale();
        return new Rectangle(0, 0, (int) Math.ceil(s * boundW), (int) Math.ceil(s * boundH));
    }

    /**
     * Pixel size of a document at the given scale.
     */
    public Rectangle getBoundsFor(MDocument doc, double s) {
        double[] b = calcBounds(doc);
        return new Rectangle(0, 0, (int) Math.ceil(s * b[2]), (int) Math.ceil(s * b[3]));
    }

    /**
     * The largest scale at which the bounds fit into the given area.
     */
    public double maxScale(Dimension d) {
        double sx = boundW > 0 ? d.width / boundW : Double.MAX_VALUE;
        double sy = boundH > 0 ? d.height / boundH : Double.MAX_VALUE;
        double s = Math.min(sx, sy);
        return s == Double.MAX_VALUE ? scale : s;
    }

    public void setScale(double s) {
        scale = s;
    }

    /**
     * The current scale in pixels per Angstrom, including the interactive zoom.
     */
    public double getScale() {
        return scale * zoom;
    }

    public void setScreen(Dimension d) {
        screen = d;
    }

    public void setCentralized(boolean b) {
        centralized = b;
    }

    /**
     * Resets the magnification set by zooming with the mouse.
     */
    public void initZoom() {
        zoom = 1;
    }

    private double[] calcBounds(MDocument doc) {
        double[] box = newBox();
        if (doc == null) { // an empty viewer cell
            return boxToBounds(box, margin(null));
        }
        MoleculeGraph main = doc.getMainMoleculeGraph();
        addGraph(box, main);
        MMoleculeMovie movie = doc.getMoleculeMovie();
        if (movie != null && main.isEmpty()) {
            main = movie.getCurrentMolecule();
            addGraph(box, main);
        }
        DPoint3 p = new DPoint3();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct || o instanceof MMoleculeMovie) {
                continue;
            }
            for (int j = 0; j < o.getPointCount(); j++) {
                MPoint mp = o.getPoint(j);
                p.x = mp.getX();
                p.y = mp.getY();
                p.z = mp.getZ();
                rTransform.transform(p);
                addPoint(box, p);
            }
        }
        return boxToBounds(box, margin(main));
    }

    /** An empty box {minx, miny, minz, maxx, maxy, maxz} for {@link #addPoint}. */
    public static double[] newBox() {
        return new double[] {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                             -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    }

    public static void addPoint(double[] box, DPoint3 p) {
        box[0] = Math.min(box[0], p.x);
        box[1] = Math.min(box[1], p.y);
        box[2] = Math.min(box[2], p.z);
        box[3] = Math.max(box[3], p.x);
        box[4] = Math.max(box[4], p.y);
        box[5] = Math.max(box[5], p.z);
    }

    private void addGraph(double[] box, MoleculeGraph mol) {
        MoleculeGraph u = mol.getGraphUnion();
        DPoint3 p = new DPoint3();
        for (int i = 0; i < u.getAtomCount(); i++) {
            rotated(u.getAtom(i), p);
            addPoint(box, p);
        }
        addDataLabels(box, mol);
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null && !mol.isEmpty()) {
            DPoint3[] arrow = rxn.getReactionArrow();
            for (int i = 0; i < arrow.length; i++) {
                if (arrow[i] != null) {
                    p.x = arrow[i].x;
                    p.y = arrow[i].y;
                    p.z = arrow[i].z;
                    rTransform.transform(p);
                    addPoint(box, p);
                }
            }
        }
    }

    /**
     * The data labels as paintData places them (see getDataLabelBox), in rotated model units.
     * The label font grows with the scale, so its extent at any scale, divided by that scale,
     * is the same.
     */
    private void addDataLabels(double[] box, MoleculeGraph mol) {
        double s = 100;
        Font f = mol instanceof Molecule ? FontMaker.createFonts(null, new Font[0], atomSize, s,
            common.getPlainFont())[0] : null;
        for (int k = 0; f != null && k < ((Molecule) mol).getSgroupCount(); k++) {
            Sgroup sg = ((Molecule) mol).getSgroup(k);
            if (!(sg instanceof DataSgroup) || !sg.isVisible()) {
                continue;
            }
            DataSgroup d = (DataSgroup) sg;
            LineMetrics lm = f.getLineMetrics("0", FRC);
            DPoint3 p = new DPoint3();
            if (d.isDataDetached()) {
                p = d.getAbsoluteXY();
                rTransform.transform(p);
            } else {
                double[] g = newBox();
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    if (isVisible(sg.getAtom(j))) {
                        rotated(sg.getAtom(j), p);
                        addPoint(g, p);
                    }
                }
                if (g[0] > g[3]) {
                    continue;
                }
                p.x = g[3] + 0.45;
                p.y = g[1] - 0.45 - lm.getAscent() / 2 / s;
            }
            int n = shownDataLines(d);
            double w = labelWidth(f, d, n);
            p.y += lm.getAscent() / s;
            addPoint(box, p);
            p.x += w / s;
            p.y -= n * lm.getHeight() / s;
            addPoint(box, p);
        }
    }

    /**
     * {x, yTop, width, height} of a box grown by m on each side; an empty box gives a square of
     * side 2m around the origin.
     */
    private static double[] boxToBounds(double[] box, double m) {
        if (box[0] > box[3]) {
            return new double[] {-m, m, 2 * m, 2 * m};
        }
        return new double[] {box[0] - m, box[4] + m, box[3] - box[0] + 2 * m,
                             box[4] - box[1] + 2 * m};
    }

    /**
     * Room around the atom centres: the labels, or the spheres in the ball and stick and the
     * spacefill modes.
     */
    private double margin(MoleculeGraph mol) {
        double m = 1.5 * atomSize + 0.1;
        int ri = common.getRenderingModeIndex();
        if (ri >= 3 && mol != null) {
            MoleculeGraph u = mol.getGraphUnion();
            double rmax = 0;
            for (int i = 0; i < u.getAtomCount(); i++) {
                int atno = u.getAtom(i).getAtno();
                if (atno > 0 && atno <= 108) {
                    rmax = Math.max(rmax, MolAtom.covalentRadiusOf(atno, 1));
                }
            }
            if (ri == 3) {
                rmax *= common.getBallRadius();
            }
            m = Math.max(m, rmax + 0.1);
        }
        return m;
    }

    // ----------------------------------------------------------------------- transforms

    public CTransform3D getRTransform() {
        return new CTransform3D(rTransform);
    }

    public void getRTransform(CTransform3D out) {
        out.set(rTransform);
    }

    public CTransform3D getRTransformRef() {
        return rTransform;
    }

    public void setRTransform(CTransform3D t) {
        rTransform.set(t);
    }

    public void setIdentityTransform() {
        rTransform.setIdentity();
    }

    public void getInvRTransform(CTransform3D out) {
        out.set(rTransform);
        out.invert();
    }

    public CTransform3D getInvRTransformRef() {
        if (invRTransform == null) {
            invRTransform = new CTransform3D();
        }
        getInvRTransform(invRTransform);
        return invRTransform;
    }

    /**
     * The model to screen matrix: R, then the scale, the y flip and the placement of the bounds
     * on the screen.
     */
    public CTransform3D getTransformMatrix() {
        double s = getScale();
        double offX = 0, offY = 0;
        if (centralized && screen != null) {
            offX = (screen.width - s * boundW) / 2;
            offY = (screen.height - s * boundH) / 2;
        }
        CTransform3D t = new CTransform3D();
        t.m00 = s;
        t.m11 = -s;
        t.m22 = s;
        t.m03 = offX - s * boundX;
        t.m13 = offY + s * boundY;
        t.mul(rTransform);
        return t;
    }

    /**
     * Composes a mouse transform, given in rotated coordinates, into R. In zoom mode the scale
     * part of t changes the magnification instead.
     */
    public void transform(CTransform3D t, boolean zoomMode) {
        if (zoomMode) {
            double f = Math.abs(t.getScale());
            if (f > 0 && Math.abs(f - 1) > 1e-9) {
                zoom *= f;
                return;
            }
        }
        CTransform3D r = new CTransform3D(t);
        r.mul(rTransform);
        rTransform.set(r);
    }

    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    /**
     * Model to screen coordinates, in place.
     */
    public void calcGP(DPoint3 p) {
        getTransformMatrix().transform(p);
    }

    /**
     * Screen to model coordinates, on the plane z = 0 of the rotated coordinates.
     */
    public DPoint3 calcMolP(int x, int y) {
        CTransform3D t = getTransformMatrix();
        t.invert();
        DPoint3 p = new DPoint3(x, y, 0);
        t.transform(p);
        return p;
    }

    private void rotated(MolAtom a, DPoint3 p) {
        p.x = a.getX();
        p.y = a.getY();
        p.z = a.getZ();
        rTransform.transform(p);
    }

    /**
     * Computes and keeps the screen coordinates of the atoms of a graph, used by bondLine.
     */
    public void recalcScreenCoords(MoleculeGraph mol) {
        MoleculeGraph u = mol.getGraphUnion();
        int n = u.getAtomCount();
        coordMol = u;
        atomX = new double[n];
        atomY = new double[n];
        atomZ = new double[n];
        labelR = new double[n];
        CTransform3D t = getTransformMatrix();
        DPoint3 p = new DPoint3();
        for (int i = 0; i < n; i++) {
            MolAtom a = u.getAtom(i);
            p.x = a.getX();
            p.y = a.getY();
            p.z = a.getZ();
            t.transform(p);
            atomX[i] = p.x;
            atomY[i] = p.y;
            atomZ[i] = p.z;
        }
    }

    /**
     * Screen point of an atom: cached by recalcScreenCoords, or computed.
     */
    private DPoint3 screenPoint(MolAtom a) {
        int i = coordMol != null ? coordMol.indexOf(a) : -1;
        if (i >= 0 && i < atomX.length) {
            return new DPoint3(atomX[i], atomY[i], atomZ[i]);
        }
        DPoint3 p = a.getLocation();
        calcGP(p);
        return p;
    }

    /**
     * Current 2D bond line width in pixels.
     */
    public double getLineThickness() {
        return Math.max(1.0, 0.2 * common.getBondWidth() * getScale());
    }

    public int getLineThicknessAsInt() {
        return Math.max(1, (int) Math.round(getLineThickness()));
    }

    private double bondSpacing() {
        return Math.max(common.getBondWidth() * getScale(), 3 * getLineThickness());
    }

    // ----------------------------------------------------------------------------- fonts

    private Font[] fonts(Graphics g) {
        double s = getScale();
        if (fonts == null || fontsScale != s) {
            fonts = FontMaker.createFonts(g, fonts == null ? new Font[0] : fonts, atomSize, s,
                                          common.getPlainFont());
            fontsScale = s;
        }
        return fonts;
    }

    // -------------------------------------------------------------------------- painting

    /**
     * Paints every object of the document: the molecule (or the current frame of the molecule
     * movie) and the graphics objects such as arrows, text boxes and rectangles.
     */
    public void paintDocument(Graphics g, MDocument doc, Object extra) {
        common.applyGraphicsHints(g, true);
        CTransform3D tr = getTransformMatrix();
        int flags = common.getDisplayQuality() == 1 ? MObject.PAINT_ANTIALIAS : 0;
        MObject focus = doc.getFocus();
        MoleculeGraph main = doc.getMainMoleculeGraph();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                paintMolecule(g, ((MChemicalStruct) o).getMoleculeGraph(), doc);
            } else if (o instanceof MMoleculeMovie) {
                if (main.isEmpty()) {
                    paintMolecule(g, ((MMoleculeMovie) o).getCurrentMolecule(), doc);
                }
            } else {
                Color c = doc.isHighlighted(o) ? common.getHighlightColor()
                    : common.getForeground();
                // the last colour marks points (polyline ends, a text box's cursor): only the
                // focused object gets it
                o.paint(g, tr, flags | (o == focus ? MObject.PAINT_FOCUSED : 0), c,
                        common.getSelectionColor(), o == focus ? common.getBackground() : null);
            }
        }
    }

    public void paintMolecule(Graphics g, MoleculeGraph mol) {
        paintMolecule(g, mol, mol.getDocument());
    }

    private void paintMolecule(Graphics g, MoleculeGraph mol, MDocument doc) {
        if (mol.isEmpty()) {
            return;
        }
        common.applyGraphicsHints(g, true);
        MoleculeGraph u = mol.getGraphUnion();
        recalcScreenCoords(u);
        Color oldColor = g.getColor();
        int ri = common.getRenderingModeIndex();
        if (ri >= 2) {
            paint3D(g, u, doc, ri);
        } else {
            paint2D(g, u, doc, ri);
        }
        g.setColor(common.getForeground());
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            paintReactionSigns(g, rxn);
        }
        if (mol instanceof Molecule) {
            paintBrackets(g, (Molecule) mol);
            paintData(g, (Molecule) mol);
        }
        g.setColor(oldColor);
    }

    private boolean isVisible(MolAtom a) {
        return common.isAtomVisible(a) && common.isLayerVisible(a.getSetSeq());
    }

    private boolean isVisible(MolBond b) {
        return isVisible(b.getAtom1()) && isVisible(b.getAtom2());
    }

    /**
     * Line drawing: 2D molecules, and 3D molecules in the wireframe modes with depth cueing.
     */
    private void paint2D(Graphics g, MoleculeGraph m, MDocument doc, int ri) {
        boolean threeD = m.getDim() == 3;
        AtomLabeller labeller = new AtomLabeller(common);
        labeller.prepareGraph(m);
        Font[] f = fonts(g);
        int n = m.getAtomCount();
        String[][] labels = new String[n][];
        boolean lonePairs = (common.getOptions() & 0x1000000) != 0;
        boolean drawLabels = !common.isBondsOnly() && f[0] != null;
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (drawLabels && isVisible(a)) {
                labels[i] = makeLabel(g, m, i, labeller, threeD ? 3 : 0, !lonePairs);
            }
        }
        double zmin = Double.MAX_VALUE, zmax = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            zmin = Math.min(zmin, atomZ[i]);
            zmax = Math.max(zmax, atomZ[i]);
        }
        double lw = threeD ? Math.max(1.0, common.getWireThickness() * getScale())
            : getLineThickness();
        LinePainter lp = new LinePainter(common, lw, dashUnit());
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (!isVisible(b)) {
                continue;
            }
            Color[] c = bondColors(b, doc);
            if (threeD && c[2] == null) {
                c[0] = depthShade(b.getAtom1(), doc, m, zmin, zmax, c[0]);
                c[1] = depthShade(b.getAtom2(), doc, m, zmin, zmax, c[1]);
            }
            drawBond2D(g, lp, m, b, c[0], c[1], threeD ? 3 : m.getDim());
        }
        lp.setColors(null, null);
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (!isVisible(a)) {
                continue;
            }
            Color c = a.isSelected() ? common.getSelectionColor() : common.getAtomColor(a, doc);
            if (labels[i] != null) {
                drawLabel(g, labels[i], atomX[i], atomY[i], c, true);
                if (common.isValenceErrorVisible() && common.isSketching() && a.hasValenceError()) {
                    markValenceError(g, i, labels[i]);
                }
            } else if (ri == 1 || (a.isSelected() && a.getBondCount() == 0)) {
                // wireknobs: a dot at every atom without a label
                g.setColor(threeD ? depthShade(a, doc, m, zmin, zmax, c) : c);
                double r = Math.max(1.5, 1.2 * lw);
                g.fillOval((int) Math.round(atomX[i] - r), (int) Math.round(atomY[i] - r),
                           (int) Math.round(2 * r), (int) Math.round(2 * r));
            }
            if (lonePairs) {
                paintLonePairs(g, a, i, labels[i] != null, f[2]);
            }
        }
        paintAnnotations(g, m, doc);
    }

    private int dashUnit() {
        return Math.max(2, (int) Math.round(bondSpacing() / 3));
    }

    /**
     * Colors of the two halves of a bond, and a third entry that is non-null when the bond has
     * one color of its own (selection or bond set color).
     */
    private Color[] bondColors(MolBond b, MDocument doc) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        Color own = null;
        if (a1.isSelected() && a2.isSelected()) {
            own = common.getSelectionColor();
        } else if (common.isAtomSetColoring() && b.getSetSeq() != 0) {
            own = common.getBondSetColor(b.getSetSeq(), doc);
        }
        if (own != null) {
            return new Color[] {own, own, own};
        }
        return new Color[] {common.getAtomColor(a1, doc), common.getAtomColor(a2, doc), null};
    }

    /**
     * Color of an atom faded toward the background with its depth: the farthest atoms keep 35
     * percent of the color.
     */
    private Color depthShade(MolAtom a, MDocument doc, MoleculeGraph m, double zmin, double zmax,
                             Color c) {
        if (zmax - zmin < 1e-6) {
            return c;
        }
        int i = m.indexOf(a);
        double t = 0.35 + 0.65 * (atomZ[i] - zmin) / (zmax - zmin);
        return new Shades(c, common.getBackground(), 64).getShade(t);
    }

    /**
     * Draws one bond. Mode 3 ("custom") draws in the current color of g, other modes in the
     * colors of the atoms or of the bond.
     */
    public void bondLine(Graphics g, LinePainter lp, MoleculeGraph m, MolBond b, int mode,
                         AtomLabeller l, int dim, MDocument doc) {
        Color c1, c2;
        if (mode == 3) {
            c1 = c2 = g.getColor();
        } else {
            Color[] c = bondColors(b, doc);
            c1 = c[0];
            c2 = c[1];
        }
        drawBond2D(g, lp, m, b, c1, c2, dim);
    }

    /**
     * Label clearance of an atom in pixels.
     */
    private double clearance(MolAtom a) {
        int i = coordMol != null ? coordMol.indexOf(a) : -1;
        if (i >= 0 && i < labelR.length) {
            return labelR[i];
        }
        return 0;
    }

    private void drawBond2D(Graphics g, LinePainter lp, MoleculeGraph m, MolBond b,
                            Color c1, Color c2, int dim) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        DPoint3 p1 = screenPoint(a1), p2 = screenPoint(a2);
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        double r1 = clearance(a1), r2 = clearance(a2);
        if (len < 1e-6 || r1 + r2 >= len) {
            return;
        }
        double ux = dx / len, uy = dy / len;
        double nx = -uy, ny = ux;
        double x1 = p1.x + ux * r1, y1 = p1.y + uy * r1;
        double x2 = p2.x - ux * r2, y2 = p2.y - uy * r2;
        double lw = getLineThickness();
        double sp = bondSpacing();
        boolean oneColor = c1.equals(c2);
        if (oneColor) {
            lp.setColors(null, null);
            g.setColor(c1);
        } else {
            lp.setColors(c1, c2);
        }
        int flags = b.getFlags();
        int type = b.getType();
        int stereo = flags & MolBond.STEREO1_MASK;
        Object oldStroke = GraphicsUtil.setStrokeWidth(g, lw);
        if (b.isArrow()) {
            g.setColor(c1);
            lp.setColors(null, null);
            lp.drawBond(g, new DPoint3(x1, y1, 0), new DPoint3(x2, y2, 0), false, 2);
        } else if (type == 1 && stereo != 0 && dim != 3) {
            g.setColor(oneColor ? c1 : common.getForeground());
            drawStereoBond(g, x1, y1, x2, y2, stereo, sp);
        } else if (type == 2 && (flags & CTUNSPEC) != 0) {
            double h = sp / 2;
            lp.drawQuad(g, x1 + nx * h, y1 + ny * h, x2 - nx * h, y2 - ny * h,
                        x1 - nx * h, y1 - ny * h, x2 + nx * h, y2 + ny * h, lw);
        } else if (type == 1 || dim == 3 && type != 0) {
            lp.drawShadedLine(g, x1, y1, 0, x2, y2, 0, null, false);
        } else if (type == 3) {
            lp.drawOffsetLine(g, x1, y1, x2, y2, sp, lw, 3);
        } else if (type == 0) {
            String style = common.getAnyBondStyle();
            if (style.equals("solid") || style.equals("auto") && dim == 3) {
                lp.drawShadedLine(g, x1, y1, 0, x2, y2, 0, null, false);
            } else {
                g.setColor(oneColor ? c1 : common.getForeground());
                lp.setColors(null, null);
                lp.drawDashedLine(x1, y1, 0, x2, y2, 0, 4, 1, g, null);
            }
        } else {
            int side = doubleBondSide(a1, a2, p1, nx, ny);
            if (type == 2 && side == 0) {
                lp.drawOffsetLine(g, x1, y1, x2, y2, sp, lw, 2);
            } else {
                if (side == 0) {
                    side = 1;
                }
                // the second line: inside the ring or toward the substituents, shortened
                double off = side * sp;
                double cut = Math.min(0.8 * sp, 0.25 * len);
                double ix1 = x1 + nx * off + ux * (r1 > 0 ? 0 : cut);
                double iy1 = y1 + ny * off + uy * (r1 > 0 ? 0 : cut);
                double ix2 = x2 + nx * off - ux * (r2 > 0 ? 0 : cut);
                double iy2 = y2 + ny * off - uy * (r2 > 0 ? 0 : cut);
                if (type == 7) {
                    lp.drawDashedLine(x1, y1, 0, x2, y2, 0, 4, 1, g, null);
                } else {
                    lp.drawShadedLine(g, x1, y1, 0, x2, y2, 0, null, false);
                }
                if (type == 2) {
                    lp.drawShadedLine(g, ix1, iy1, 0, ix2, iy2, 0, null, false);
                } else {
                    // aromatic and the query types: the second line dashed
                    lp.drawDashedLine(ix1, iy1, 0, ix2, iy2, 0, 4, 1, g, null);
                }
            }
        }
        if ((flags & MolBond.TOPOLOGY_MASK) != 0 && fonts != null && fonts[3] != null) {
            g.setColor(common.getForeground());
            g.setFont(fonts[3]);
            String t = (flags & MolBond.TOPOLOGY_RING) != 0 ? "rng" : "chn";
            GraphicsUtil.drawStringWithBackground(g, common.getBackground(), t,
                (x1 + x2) / 2 + nx * sp, (y1 + y2) / 2 + ny * sp);
        }
        GraphicsUtil.setStrokeObject(g, oldStroke);
        lp.setColors(null, null);
    }

    /**
     * Side of the second line of a double bond: +1 or -1 along the normal (nx, ny), toward the
     * side with more neighbours, or 0 when both sides have as many.
     */
    private int doubleBondSide(MolAtom a1, MolAtom a2, DPoint3 p1, double nx, double ny) {
        int count = 0;
        MolAtom[] ends = {a1, a2};
        for (int e = 0; e < 2; e++) {
            MolAtom a = ends[e];
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom o = (MolAtom) a.getLigand(k);
                if (o == a1 || o == a2 || !isVisible(o)) {
                    continue;
                }
                DPoint3 q = screenPoint(o);
                double d = (q.x - p1.x) * nx + (q.y - p1.y) * ny;
                if (d > 1e-6) {
                    count++;
                } else if (d < -1e-6) {
                    count--;
                }
            }
        }
        return count > 0 ? 1 : count < 0 ? -1 : 0;
    }

    /**
     * Wedge (up), hashed wedge (down) or wavy line (either) from the stereo centre at (x1, y1).
     * The down wedge has its wide end at the far atom in the MDL convention and at the stereo
     * centre in the Daylight convention.
     */
    private void drawStereoBond(Graphics g, double x1, double y1, double x2, double y2,
                                int stereo, double sp) {
        double dx = x2 - x1, dy = y2 - y1;
        double len = Math.sqrt(dx * dx + dy * dy);
        double half = 0.5 * sp;
        if (xbuf == null) {
            xbuf = new double[4];
            ybuf = new double[4];
        }
        if (stereo == MolBond.UP) {
            Object s = GraphicsUtil.setStrokeWidth(g, 1.0);
            LinePainter.drawWedgeLine(g, new DPoint3(x2, y2, 0), new DPoint3(x1, y1, 0),
                                      half / len, xbuf, ybuf, 0);
            GraphicsUtil.setStrokeObject(g, s);
        } else if (stereo == MolBond.DOWN) {
            boolean daylight = common.getDownWedge().equals("daylight");
            double lw = getLineThickness();
            int n = Math.max(3, (int) (len / (2.5 * lw)));
            double nx = -dy / len, ny = dx / len;
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                double w = Math.max(0.5 * lw, half * (daylight ? 1 - t : t));
                double cx = x1 + dx * t, cy = y1 + dy * t;
                GraphicsUtil.drawDoubleLine(g, cx - nx * w, cy - ny * w, cx + nx * w, cy + ny * w);
            }
        } else {
            // either: a wavy line of half waves about a spacing long
            int n = Math.max(2, (int) Math.round(len / sp));
            int steps = 6 * n;
            double nx = -dy / len, ny = dx / len;
            double px = x1, py = y1;
            for (int i = 1; i <= steps; i++) {
                double t = (double) i / steps;
                double w = 0.5 * half * Math.sin(Math.PI * n * t);
                double cx = x1 + dx * t + nx * w, cy = y1 + dy * t + ny * w;
                GraphicsUtil.drawDoubleLine(g, px, py, cx, cy);
                px = cx;
                py = cy;
            }
        }
    }

    // ---------------------------------------------------------------------------- labels

    /**
     * Builds and measures the label of atom i: {left part, symbol, right part, extra label such
     * as the map number}, or null when the atom has no visible label. Sets the label clearance
     * labelR[i].
     */
    private String[] makeLabel(Graphics g, MoleculeGraph m, int i, AtomLabeller labeller,
                               int rendMode, boolean withCharge) {
        MolAtom a = m.getAtom(i);
        int flags = labeller.getFlags(a, a.getBondCount() == 0 ? 0 : 1, rendMode);
        if ((flags & AtomLabeller.FLAG_SHOW) == 0) {
            if ((flags & AtomLabeller.FLAG_HAS_LABEL) != 0) {
                return new String[] {"", "", "", labeller.getLabel(a, flags)};
            }
            return null;
        }
        String sym = atomSymbol(a);
        StringBuffer left = new StringBuffer();
        StringBuffer right = new StringBuffer();
        if ((flags & AtomLabeller.FLAG_STEREO) != 0) {
            int h = a.getImplicitHcount() + (common.isShowHydrogens() ? 0 : a.getExplicitHcount());
            if (h > 0) {
                String hs = h > 1 ? "H_{" + h + "}" : "H";
                double sx = 0;
                for (int k = 0; k < a.getBondCount(); k++) {
                    MolAtom o = (MolAtom) a.getLigand(k);
                    int j = m.indexOf(o);
                    if (j >= 0) {
                        sx += atomX[j] - atomX[i];
                    }
                }
                (sx > 0.1 ? left : right).append(hs);
            }
        }
        if (a.getMassno() != 0) {
            left.append("^{").append(a.getMassno()).append('}');
        }
        int charge = a.getCharge();
        if (withCharge && charge != 0) {
            int q = Math.abs(charge);
            right.append("^{").append(q > 1 ? String.valueOf(q) : "")
                 .append(charge > 0 ? '+' : '\u2013').append('}');
        }
        if (a.getRadical() != 0) {
            right.append("^{\u2022}");
        }
        String extra = (flags & AtomLabeller.FLAG_HAS_LABEL) != 0
            ? labeller.getLabel(a, flags) : "";
        String[] label = {left.toString(), sym, right.toString(), extra};
        Font[] f = fonts(g);
        double w = measure(g, sym);
        labelR[i] = Math.max(w / 2, 0.4 * f[0].getSize()) + 0.5 * getLineThickness() + 1;
        return label;
    }

    /**
     * The symbol of an atom: its alias, the superatom name, the R-group or the atom list, else
     * the element symbol.
     */
    private static String atomSymbol(MolAtom a) {
        String alias = a.getAliasstr();
        if (alias != null && alias.length() > 0) {
            return alias;
        }
        if (a instanceof SgroupAtom) {
            return a.getAtomSymbol(1, -1, null, null);
        }
        int atno = a.getAtno();
        if (atno == 115) {
            return "R" + a.getRgroup();
        }
        if (atno == 114 && a.getList() != null) {
            int[] list = a.getList();
            StringBuffer sb = new StringBuffer("[");
            for (int k = 0; k < list.length; k++) {
                sb.append(k > 0 ? "," : "").append(MolAtom.symbolOf(list[k]));
            }
            return sb.append(']').toString();
        }
        return a.getSymbol();
    }

    private int layout(Graphics g, String s, int flags, int x, int y) {
        Font[] f = fonts(g);
        return new TextGraphics(s, null).drawLayout(flags, x, y, g, common, 1.0,
            f[0], g.getFontMetrics(f[0]), f[1], g.getFontMetrics(f[1]),
            f[2], g.getFontMetrics(f[2]), null);
    }

    private double measure(Graphics g, String s) {
        return s.length() == 0 ? 0 : layout(g, s, 0, 0, 0) & 0xffff;
    }

    /**
     * Draws a label with its symbol centred on (x, y), and the extra label after it in the aux
     * color; with background, the area of the text is painted with the background first.
     */
    private void drawLabel(Graphics g, String[] label, double x, double y, Color c,
                           boolean background) {
        Font[] f = fonts(g);
        double wl = measure(g, label[0]);
        double ws = measure(g, label[1]);
        int x0 = (int) Math.round(x - wl - ws / 2);
        int y0 = (int) Math.round(y + 0.36 * f[0].getSize());
        String s = label[0] + label[1] + label[2];
        if (background && label[1].length() > 0) {
            layout(g, s + label[3], 2, x0, y0);
        }
        g.setColor(c);
        if (label[1].length() == 0) {
            // only an extra label: put it beside the atom
            x0 = (int) Math.round(x + 0.2 * f[0].getSize());
            y0 = (int) Math.round(y - 0.2 * f[0].getSize());
        } else {
            layout(g, s, 1, x0, y0);
            x0 += (int) Math.round(measure(g, s));
        }
        if (label[3].length() > 0) {
            g.setColor(common.getAuxColor());
            layout(g, label[3], 1, x0, y0);
        }
    }

    /**
     * A red line under the label of an atom with a valence error.
     */
    private void markValenceError(Graphics g, int i, String[] label) {
        Font[] f = fonts(g);
        double w = measure(g, label[0] + label[1] + label[2]);
        double x0 = atomX[i] - measure(g, label[0]) - measure(g, label[1]) / 2;
        double y0 = atomY[i] + 0.5 * f[0].getSize() + 1;
        g.setColor(Color.red);
        GraphicsUtil.drawDoubleLine(g, x0, y0, x0 + w, y0);
    }

    /**
     * Number of lone pairs from the valence electrons of a main group element.
     */
    private static int lonePairCount(MolAtom a) {
        int z = a.getAtno();
        int ve = z <= 2 ? z : z <= 10 ? z - 2 : z <= 18 ? z - 10
            : z >= 31 && z <= 36 ? z - 28 : z >= 49 && z <= 54 ? z - 46
            : z >= 81 && z <= 86 ? z - 78 : 0;
        if (ve == 0) {
            return 0;
        }
        int used = (a.twicesumbonds(true, false) + 1) / 2;
        int free = ve - a.getCharge() - used - a.getRadicalCount();
        return free > 0 ? free / 2 : 0;
    }

    private void paintLonePairs(Graphics g, MolAtom a, int i, boolean labelled, Font chargeFont) {
        int sites = lonePairCount(a);
        if (sites == 0 && a.getCharge() == 0 && a.getRadical() == 0) {
            return;
        }
        if (lonePairPainter == null) {
            lonePairPainter = (MarvinModule) MarvinModule.load("LonePairPainter", this);
        }
        double r = labelled ? labelR[i] + 1 : 0.25 * getScale();
        g.setColor(common.getForeground());
        lonePairPainter.modfunc(new Object[] {g, rTransform, a,
            new DPoint3(atomX[i], atomY[i], atomZ[i]), new Double(r), new Integer(sites),
            Boolean.valueOf(labelled), chargeFont});
    }

    /**
     * Bond lengths, R/S and E/Z labels.
     */
    private void paintAnnotations(Graphics g, MoleculeGraph m, MDocument doc) {
        int options = common.getOptions();
        int rs = common.getChiralitySupport();
        if ((options & 0x2000) == 0 && rs == 0 && !common.isEzVisible()) {
            return;
        }
        Font[] f = fonts(g);
        if (f[2] == null) {
            return;
        }
        g.setFont(f[2]);
        FontMetrics fm = g.getFontMetrics();
        Color bg = common.getAnnotationColor();
        double off = 0.35 * getScale();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (!isVisible(b)) {
                continue;
            }
            int i1 = m.indexOf(b.getAtom1()), i2 = m.indexOf(b.getAtom2());
            double mx = (atomX[i1] + atomX[i2]) / 2, my = (atomY[i1] + atomY[i2]) / 2;
            if ((options & 0x2000) != 0) {
                g.setColor(common.getForeground());
                String t = String.valueOf(Math.round(b.getLength() * 100) / 100.0);
                GraphicsUtil.drawStringWithBackground(g, bg, t, mx - fm.stringWidth(t) / 2.0,
                                                      my - 2);
            }
            if (common.isEzVisible() && b.getType() == 2 && !m.isRingBond(i)) {
                String ez = ezLabel(m, b);
                if (ez != null) {
                    g.setColor(common.getForeground());
                    GraphicsUtil.drawStringWithBackground(g, bg, ez, mx - fm.stringWidth(ez) / 2.0,
                                                          my + f[2].getSize());
                }
            }
        }
        if (rs != 0) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (!isVisible(a) || rs == 1 && !a.isSelected()) {
                    continue;
                }
                int c = m.getChirality(i);
                String t = c == CHIRALITY_R ? "(R)" : c == CHIRALITY_S ? "(S)" : null;
                if (t != null) {
                    g.setColor(common.getForeground());
                    GraphicsUtil.drawStringWithBackground(g, bg, t,
                        atomX[i] + Math.max(labelR[i], off / 2), atomY[i] - off / 2);
                }
            }
        }
    }

    /**
     * "(E)" or "(Z)" of a double bond, taking at each end the ligand of the highest atomic number
     * (null if the ligands of one end have equal numbers, or the bond has no stereo).
     */
    private static String ezLabel(MoleculeGraph m, MolBond b) {
        MolAtom l1 = topLigand(b.getAtom1(), b.getAtom2());
        MolAtom l4 = topLigand(b.getAtom2(), b.getAtom1());
        if (l1 == null || l4 == null) {
            return null;
        }
        int s = m.getStereo2(b, l1, l4);
        return s == CIS ? "(Z)" : s == TRANS ? "(E)" : null;
    }

    private static MolAtom topLigand(MolAtom a, MolAtom other) {
        MolAtom best = null;
        boolean tie = false;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom o = (MolAtom) a.getLigand(k);
            if (o == other) {
                continue;
            }
            if (best == null || o.getAtno() > best.getAtno()) {
                best = o;
                tie = false;
            } else if (o.getAtno() == best.getAtno()) {
                tie = true;
            }
        }
        return tie ? null : best;
    }

    /**
     * The sticks, ball and stick and spacefill modes: atoms and bonds painted from back to front.
     */
    private void paint3D(Graphics g, MoleculeGraph m, MDocument doc, int ri) {
        final int n = m.getAtomCount();
        int nb = ri == 4 ? 0 : m.getBondCount();
        double s = getScale();
        if (ri >= 3) {
            common.runSpacefill(s);
        }
        double stick = Math.max(1.0, common.getStickThickness() * s);
        LinePainter lp = new LinePainter(common, stick, dashUnit());
        boolean edges = common.getDisplayQuality() == 1;
        final double[] z = new double[n + nb];
        Integer[] order = new Integer[n + nb];
        for (int i = 0; i < n + nb; i++) {
            order[i] = new Integer(i);
            if (i < n) {
                z[i] = atomZ[i];
            } else {
                MolBond b = m.getBond(i - n);
                z[i] = (atomZ[m.indexOf(b.getAtom1())] + atomZ[m.indexOf(b.getAtom2())]) / 2;
            }
        }
        Arrays.sort(order, new Comparator() {
            public int compare(Object o1, Object o2) {
                int i = ((Integer) o1).intValue(), j = ((Integer) o2).intValue();
                // bonds before atoms at the same depth
                return z[i] != z[j] ? (z[i] < z[j] ? -1 : 1) : j - i;
            }
        });
        for (int k = 0; k < order.length; k++) {
            int i = order[k].intValue();
            if (i >= n) {
                MolBond b = m.getBond(i - n);
                if (!isVisible(b)) {
                    continue;
                }
                int i1 = m.indexOf(b.getAtom1()), i2 = m.indexOf(b.getAtom2());
                Color[] c = bondColors(b, doc);
                double mx = (atomX[i1] + atomX[i2]) / 2, my = (atomY[i1] + atomY[i2]) / 2;
                double mz = (atomZ[i1] + atomZ[i2]) / 2;
                lp.drawShadedLine(g, atomX[i1], atomY[i1], atomZ[i1], mx, my, mz,
                    c[2] != null ? new Shades(c[0], common.getBackground(), 64)
                    : common.getAtomShades(b.getAtom1(), doc), edges);
                lp.drawShadedLine(g, mx, my, mz, atomX[i2], atomY[i2], atomZ[i2],
                    c[2] != null ? new Shades(c[1], common.getBackground(), 64)
                    : common.getAtomShades(b.getAtom2(), doc), edges);
                continue;
            }
            MolAtom a = m.getAtom(i);
            if (!isVisible(a)) {
                continue;
            }
            if (ri >= 3) {
                Image img = common.getSpacefillImage(a, m, s);
                if (img != null) {
                    int w = img.getWidth(null), h = img.getHeight(null);
                    g.drawImage(img, (int) Math.round(atomX[i] - w / 2.0),
                                (int) Math.round(atomY[i] - h / 2.0), null);
                }
            } else {
                g.setColor(common.getAtomShades(a, doc).getShade(0.9));
                g.fillOval((int) Math.round(atomX[i] - stick / 2),
                           (int) Math.round(atomY[i] - stick / 2),
                           (int) Math.round(stick), (int) Math.round(stick));
            }
            if (a.isSelected()) {
                g.setColor(common.getSelectionColor());
                double r = Math.max(stick, 0.3 * s);
                GraphicsUtil.drawDoubleEllipse(g, atomX[i], atomY[i], r, r);
            }
        }
        if (common.isAtomSymbolsVisible() && !common.isBondsOnly()) {
            AtomLabeller labeller = new AtomLabeller(common);
            labeller.prepareGraph(m);
            if (fonts(g)[0] != null) {
                for (int i = 0; i < n; i++) {
                    if (!isVisible(m.getAtom(i))) {
                        continue;
                    }
                    String[] label = makeLabel(g, m, i, labeller, 3, true);
                    if (label != null) {
                        drawLabel(g, label, atomX[i], atomY[i], common.getForeground(), false);
                    }
                }
            }
        }
    }

    /**
     * The arrow of a reaction and the plus signs between its reactants and its products.
     */
    private void paintReactionSigns(Graphics g, RxnMolecule rxn) {
        DPoint3[] arrow = rxn.getReactionArrow();
        if (arrow[0] != null && arrow[1] != null) {
            DPoint3 p0 = new DPoint3(arrow[0]), p1 = new DPoint3(arrow[1]);
            calcGP(p0);
            calcGP(p1);
            p0.z = p1.z = 0;
            double dx = p1.x - p0.x, dy = p1.y - p0.y;
            double len = Math.sqrt(dx * dx + dy * dy);
            if (len > 0) {
                double head = Math.min(0.3 * len, 0.5 * getScale());
                double ux = dx / len * head, uy = dy / len * head;
                DPoint3 base = new DPoint3(p1.x - ux, p1.y - uy, 0);
                DPoint3 base0 = new DPoint3(p0.x + ux, p0.y + uy, 0);
                // type 1 resonance, 2 retrosynthetic, 3 equilibrium (RxnMolecule's arrow types);
                // (nx, ny) is a fifth of the head length to the left of the arrow on screen
                int type = rxn.getReactionArrowType();
                double nx = 0.2 * uy, ny = -0.2 * ux;
                Object s = GraphicsUtil.setStrokeWidth(g, getLineThickness());
                if (type == 2) {
                    // open arrow: two lines to the two strokes of the head
                    double ex = p1.x - 0.4 * ux, ey = p1.y - 0.4 * uy;
                    GraphicsUtil.drawDoubleLine(g, p0.x + nx, p0.y + ny, ex + nx, ey + ny);
                    GraphicsUtil.drawDoubleLine(g, p0.x - nx, p0.y - ny, ex - nx, ey - ny);
                    GraphicsUtil.drawDoubleLine(g, base.x + 2.5 * nx, base.y + 2.5 * ny, p1.x, p1.y);
                    GraphicsUtil.drawDoubleLine(g, base.x - 2.5 * nx, base.y - 2.5 * ny, p1.x, p1.y);
                } else if (type == 3) {
                    // forward line above, backward line below, each with the left half of a head
                    GraphicsUtil.drawDoubleLine(g, p0.x + nx, p0.y + ny, base.x + nx, base.y + ny);
                    GraphicsUtil.drawDoubleLine(g, p1.x - nx, p1.y - ny, base0.x - nx, base0.y - ny);
                } else {
                    GraphicsUtil.drawDoubleLine(g, type == 1 ? base0.x : p0.x,
                                                type == 1 ? base0.y : p0.y, base.x, base.y);
                }
                GraphicsUtil.setStrokeWidth(g, 1.0);
                if (xbuf == null) {
                    xbuf = new double[4];
                    ybuf = new double[4];
                }
                if (type == 3) {
                    LinePainter.paintArrowHead(g, new DPoint3(base.x + nx, base.y + ny, 0),
                        new DPoint3(p1.x + nx, p1.y + ny, 0), 0.3, xbuf, ybuf, LinePainter.SIDE_LEFT);
                    LinePainter.paintArrowHead(g, new DPoint3(base0.x - nx, base0.y - ny, 0),
                        new DPoint3(p0.x - nx, p0.y - ny, 0), 0.3, xbuf, ybuf, LinePainter.SIDE_LEFT);
                } else if (type != 2) {
                    LinePainter.paintArrowHead(g, base, p1, 0.3, xbuf, ybuf, 0);
                    if (type == 1) {
                        LinePainter.paintArrowHead(g, base0, p0, 0.3, xbuf, ybuf, 0);
                    }
                }
                GraphicsUtil.setStrokeObject(g, s);
            }
        }
        Font[] f = fonts(g);
        if (f[5] == null) {
            return;
        }
        g.setFont(f[5]);
        FontMetrics fm = g.getFontMetrics();
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS};
        for (int t = 0; t < types.length; t++) {
            int count = rxn.getStructureCount(types[t]);
            for (int i = 0; i + 1 < count; i++) {
                DPoint3 c0 = rxn.getCenter(types[t], i), c1 = rxn.getCenter(types[t], i + 1);
                // midway between the facing edges of the two structures, not of their centres,
                // so that the sign stays off a large structure next to a small one
                double dx = c1.x - c0.x, dy = c1.y - c0.y, len2 = dx * dx + dy * dy, s = 0.5;
                if (len2 > 0) {
                    double end = edge(rxn.getStructure(types[t], i), c0, dx, dy, 1) / len2;
                    double start = -edge(rxn.getStructure(types[t], i + 1), c0, dx, dy, -1) / len2;
                    s = end < start ? (end + start) / 2 : s;
                }
                DPoint3 p = new DPoint3(c0.x + s * dx, c0.y + s * dy, (c0.z + c1.z) / 2);
                calcGP(p);
                g.drawString("+", (int) Math.round(p.x - fm.stringWidth("+") / 2.0),
                             (int) Math.round(p.y + fm.getAscent() / 3.0));
            }
        }
    }

    /** The largest projection, times sign, of the atoms of m from o onto (dx, dy). */
    private static double edge(Molecule m, DPoint3 o, double dx, double dy, int sign) {
        double e = -Double.MAX_VALUE;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            e = Math.max(e, sign * ((a.getX() - o.x) * dx + (a.getY() - o.y) * dy));
        }
        return e;
    }

    /**
     * Brackets of the visible S-groups around the screen box of their atoms, with the subscript
     * at the lower right and the superscript at the upper right.
     */
    private void paintBrackets(Graphics g, Molecule mol) {
        int count = mol.getSgroupCount();
        Font[] f = fonts(g);
        for (int k = 0; k < count; k++) {
            Sgroup sg = mol.getSgroup(k);
            double[] box = sg.hasBrackets() && sg.isBracketVisible() && sg.isVisible()
                ? getBracketBox(sg) : null;
            if (box == null) {
                continue;
            }
            double x0 = box[0], x1 = box[2], y0 = box[1], y1 = box[3];
            double tick = 0.2 * getScale();
            g.setColor(common.getForeground());
            Object s = GraphicsUtil.setStrokeWidth(g, getLineThickness());
            GraphicsUtil.drawDoubleLine(g, x0 + tick, y0, x0, y0);
            GraphicsUtil.drawDoubleLine(g, x0, y0, x0, y1);
            GraphicsUtil.drawDoubleLine(g, x0, y1, x0 + tick, y1);
            GraphicsUtil.drawDoubleLine(g, x1 - tick, y0, x1, y0);
            GraphicsUtil.drawDoubleLine(g, x1, y0, x1, y1);
            GraphicsUtil.drawDoubleLine(g, x1, y1, x1 - tick, y1);
            GraphicsUtil.setStrokeObject(g, s);
            if (f[2] != null) {
                g.setFont(f[2]);
                String sub = sg.getSubscript(), sup = sg.getSuperscript();
                if (sub != null && sub.length() > 0) {
                    g.drawString(sub, (int) Math.round(x1 + 2),
                                 (int) Math.round(y1 + f[2].getSize() / 2.0));
                }
                if (sup != null && sup.length() > 0) {
                    g.drawString(sup, (int) Math.round(x1 + 2), (int) Math.round(y0));
                }
            }
        }
    }

    /**
     * Screen box {left, top, right, bottom} of the bracket around the visible atoms of an
     * S-group, or null if none of them is visible.
     */
    public double[] getBracketBox(Sgroup sg) {
        double[] box = newBox();
        int found = 0;
        for (int j = 0; j < sg.getAtomCount(); j++) {
            MolAtom a = sg.getAtom(j);
            if (isVisible(a)) {
                addPoint(box, screenPoint(a));
                found++;
            }
        }
        if (found == 0) {
            return null;
        }
        double pad = 0.45 * getScale();
        return new double[] {box[0] - pad, box[1] - pad, box[3] + pad, box[4] + pad};
    }

    private static int shownDataLines(DataSgroup d) {
        int n = d.getDataLineCount(), max = d.getDisplayedLines();
        return max != 0 && n > max ? max : n;
    }

    /**
     * Screen box {left, top, right, bottom, first baseline} of the shown lines of a data
     * S-group: detached data from its absolute place, attached data at the lower right of its
     * atoms. Null before the first paint or without a visible atom for attached data.
     */
    public double[] getDataLabelBox(DataSgroup d) {
        Font f = fonts != null ? fonts[0] : null;
        double[] b = d.isDataDetached() ? null : getBracketBox(d);
        if (f == null || (b == null && !d.isDataDetached())) {
            return null;
        }
        LineMetrics lm = f.getLineMetrics("0", FRC);
        double x, y;
        if (d.isDataDetached()) {
            DPoint3 p = d.getAbsoluteXY();
            calcGP(p);
            x = p.x;
            y = p.y;
        } else {
            x = b[2];
            y = b[3] + lm.getAscent() / 2;
        }
        int n = shownDataLines(d);
        double w = labelWidth(f, d, n);
        double top = y - lm.getAscent();
        return new double[] {x, top, x + w, top + n * lm.getHeight(), y};
    }

    /** Width of the widest of the first n lines of a data label in font f. */
    private static double labelWidth(Font f, DataSgroup d, int n) {
        double w = 0;
        for (int i = 0; i < n; i++) {
            w = Math.max(w, f.getStringBounds(d.getLineOnScreen(i), FRC).getWidth());
        }
        return w;
    }

    /**
     * Which part of an S-group is at the screen point, within tol pixels: 1 its bracket (as
     * painted), 2 its data label, 0 none.
     */
    public int findSgroupPart(Sgroup sg, double x, double y, double tol) {
        if (!sg.isVisible()) {
            return 0;
        }
        if (sg instanceof DataSgroup) {
            double[] b = getDataLabelBox((DataSgroup) sg);
            return b != null && x >= b[0] - tol && x <= b[2] + tol && y >= b[1] - tol
                && y <= b[3] + tol ? 2 : 0;
        }
        double[] b = sg.hasBrackets() && sg.isBracketVisible() ? getBracketBox(sg) : null;
        return b != null && y >= b[1] - tol && y <= b[3] + tol
            && (Math.abs(x - b[0]) <= tol || Math.abs(x - b[2]) <= tol) ? 1 : 0;
    }

    /** The shown lines of the data S-groups, see getDataLabelBox. */
    private void paintData(Graphics g, Molecule mol) {
        Font[] f = fonts(g);
        for (int k = 0; k < mol.getSgroupCount(); k++) {
            Sgroup sg = mol.getSgroup(k);
            double[] b = sg instanceof DataSgroup && sg.isVisible()
                ? getDataLabelBox((DataSgroup) sg) : null;
            if (b == null) {
                continue;
            }
            DataSgroup d = (DataSgroup) sg;
            int n = shownDataLines(d);
            g.setColor(common.getForeground());
            g.setFont(f[0]);
            for (int i = 0; i < n; i++) {
                g.drawString(d.getLineOnScreen(i), (int) Math.round(b[0]),
                             (int) Math.round(b[4] + i * (b[3] - b[1]) / n));
            }
        }
    }

    // ------------------------------------------------------------------------ highlighting

    /**
     * A ring of radius r (in Angstroms) around an atom.
     */
    public void hilitAtom(MolAtom a, double r, Graphics g) {
        DPoint3 p = a.getLocation();
        g.setColor(common.getHighlightColor());
        ring(g, p, r * getScale());
    }

    public void hilitAtomPair(MolAtom a, MolAtom b, double r, Graphics g) {
        g.setColor(common.getHighlightColor());
        ringAround(a.getLocation(), b.getLocation(), r, g);
    }

    /**
     * A capsule of half width r/2 (in Angstroms) around a bond.
     */
    public void hilitBond(MoleculeGraph m, MolBond b, double r, Graphics g) {
        DPoint3 p1 = b.getAtom1().getLocation(), p2 = b.getAtom2().getLocation();
        calcGP(p1);
        calcGP(p2);
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        double h = r * getScale() / 2;
        double a0 = len > 0 ? Math.atan2(dy, dx) : 0;
        int steps = 8;
        double[] xs = new double[2 * steps + 2], ys = new double[2 * steps + 2];
        for (int i = 0; i <= steps; i++) {
            double t = a0 - Math.PI / 2 + Math.PI * i / steps;
            xs[i] = p2.x + h * Math.cos(t);
            ys[i] = p2.y + h * Math.sin(t);
            xs[steps + 1 + i] = p1.x - h * Math.cos(t);
            ys[steps + 1 + i] = p1.y - h * Math.sin(t);
        }
        g.setColor(common.getHighlightColor());
        Object s = GraphicsUtil.setStrokeWidth(g, Math.max(1.0, getLineThickness()));
        GraphicsUtil.drawPolygonOutline(g, xs, ys, xs.length);
        GraphicsUtil.setStrokeObject(g, s);
    }

    /**
     * Paints a graphics object in the highlight color, with marks at its points.
     */
    public void hilitObject(MDocument doc, MObject o, Graphics g) {
        Color c = common.getHighlightColor();
        CTransform3D tr = getTransformMatrix();
        if (!(o instanceof MChemicalStruct)) {
            o.paint(g, tr, 0, c, c, common.getBackground());
        }
        g.setColor(c);
        DPoint3 p = new DPoint3();
        for (int i = 0; i < o.getPointCount(); i++) {
            MPoint mp = o.getPoint(i);
            p.x = mp.getX();
            p.y = mp.getY();
            p.z = mp.getZ();
            tr.transform(p);
            g.drawRect((int) Math.round(p.x) - 2, (int) Math.round(p.y) - 2, 4, 4);
        }
    }

    /**
     * Rings of radius r (in Angstroms) around two model points; the points are left unchanged.
     */
    public void ringAround(DPoint3 a, DPoint3 b, double r, Graphics g) {
        double rp = r * getScale();
        ring(g, new DPoint3(a), rp);
        ring(g, new DPoint3(b), rp);
    }

    private void ring(Graphics g, DPoint3 modelPoint, double rp) {
        calcGP(modelPoint);
        Object s = GraphicsUtil.setStrokeWidth(g, Math.max(1.0, getLineThickness()));
        GraphicsUtil.drawDoubleEllipse(g, modelPoint.x, modelPoint.y, rp, rp);
        GraphicsUtil.setStrokeObject(g, s);
    }

    // ---------------------------------------------------------------- 2D angle geometry

    /**
     * 2D angles (atan2) of the bonds from a to its ligands of the given indices.
     */
    public static double[] bondAngles(MolAtom a, int[] ligandIdx) {
        double[] ang = new double[ligandIdx.length];
        for (int i = 0; i < ligandIdx.length; i++) {
            MolAtom o = (MolAtom) a.getLigand(ligandIdx[i]);
            ang[i] = Math.atan2(o.getY() - a.getY(), o.getX() - a.getX());
        }
        return ang;
    }

    /**
     * Sorts the angles ascending; idx and extra (if not null) are permuted in parallel.
     */
    public static void sortAngles(double[] ang, int[] idx, int[] extra) {
        for (int i = 1; i < ang.length; i++) {
            double v = ang[i];
            int vi = idx[i];
            int ve = extra != null ? extra[i] : 0;
            int j = i - 1;
            for (; j >= 0 && ang[j] > v; j--) {
                ang[j + 1] = ang[j];
                idx[j + 1] = idx[j];
                if (extra != null) {
                    extra[j + 1] = extra[j];
                }
            }
            ang[j + 1] = v;
            idx[j + 1] = vi;
            if (extra != null) {
                extra[j + 1] = ve;
            }
        }
    }

    /**
     * Sorts the angles (see sortAngles) and returns the gap from each angle to the next one; the
     * last gap wraps around by 2 pi.
     */
    public static double[] calcAngleDiffs(double[] ang, int[] idx, int[] extra) {
        sortAngles(ang, idx, extra);
        int n = ang.length;
        double[] diff = new double[n];
        for (int i = 0; i < n; i++) {
            diff[i] = (i + 1 < n ? ang[i + 1] : ang[0] + 2 * Math.PI) - ang[i];
        }
        return diff;
    }

    /**
     * {start angle, span} of the widest free sector around an atom in 2D.
     */
    public static double[] getLargestBondAngle2D(MolAtom a) {
        int n = a.getBondCount();
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        double[] ang = bondAngles(a, idx);
        sortAngles(ang, idx, null);
        return getLargestBondAngle2D(idx, ang);
    }

    /**
     * {start angle, span} of the widest gap between sorted angles; {0, 2 pi} with no angles.
     */
    public static double[] getLargestBondAngle2D(int[] idx, double[] sortedAngles) {
        int n = sortedAngles.length;
        if (n == 0) {
            return new double[] {0, 2 * Math.PI};
        }
        double start = sortedAngles[n - 1];
        double span = sortedAngles[0] + 2 * Math.PI - sortedAngles[n - 1];
        for (int i = 0; i + 1 < n; i++) {
            double d = sortedAngles[i + 1] - sortedAngles[i];
            if (d > span) {
                span = d;
                start = sortedAngles[i];
            }
        }
        return new double[] {start, span};
    }
}
