/*
 * Builds two small test molecules, a charged 2D amino acid with a wedge and a 3D chain of three
 * heavy atoms, and checks the image and vector exports by measuring their output instead of
 * comparing it with stored files. Raster output is decoded back into a BufferedImage, through
 * ImageIO or by hand for raw PPM bytes, and judged by counting pixels near given colours. SVG is
 * parsed as XML and POV text is split on its sphere blocks. The option string after the format
 * name is varied between otherwise equal calls so each assertion isolates one option. Reaction
 * arrows come from MRV text read through MrvExportTest.read and are probed along the middle pixel
 * column.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.util.painter.TextGraphics;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Molecule painting through the image exports of Molecule.toBinFormat / toFormat.
 */
class ImagePaintExportTest {

    /** Alanine zwitterion in 2D: a wedge, a double bond, N+ and O-. */
    static Molecule alanine() {
        Molecule m = new Molecule();
        MolAtom ca = new MolAtom(6, 0, 0, 0), n = new MolAtom(7, -1.3, 0.75, 0);
        MolAtom cb = new MolAtom(6, 0, -1.5, 0), c = new MolAtom(6, 1.3, 0.75, 0);
        MolAtom o1 = new MolAtom(8, 1.3, 2.25, 0), o2 = new MolAtom(8, 2.6, 0, 0);
        n.setCharge(1);
        o2.setCharge(-1);
        // The array order fixes the atom indices: 0 is the alpha carbon and 2 the methyl carbon,
        // which setColorsOptionPaintsAtomSets relies on when it tags indices 0 and 2.
        MolAtom[] atoms = {ca, n, cb, c, o1, o2};
        for (int i = 0; i < atoms.length; i++) {
            m.add(atoms[i]);
        }
        m.add(new MolBond(ca, n, 1));
        // Bond order 1 is combined with the UP flag, making the alpha carbon the only stereo
        // centre, which chiral_all then labels.
        m.add(new MolBond(ca, cb, 1 | MolBond.UP));
        m.add(new MolBond(ca, c, 1));
        m.add(new MolBond(c, o1, 2));
        m.add(new MolBond(c, o2, 1));
        m.setDim(2);
        // Runs after every atom and bond has been added, so the check sees the finished
        // connectivity and the set charges.
        m.valenceCheck();
        return m;
    }

    /** Ethanol heavy atoms in 3D. */
    static Molecule ethanol3D() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, -1.2, -0.3, 0.1), c2 = new MolAtom(6, 0.2, 0.4, -0.2);
        MolAtom o = new MolAtom(8, 1.3, -0.4, 0.3);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2, 1));
        m.add(new MolBond(c2, o, 1));
        m.setDim(3);
        m.valenceCheck();
        return m;
    }

    /**
     * ImageIO.read returns null when no installed reader recognises the bytes, so a broken export
     * shows up as a NullPointerException in the caller rather than as an IOException.
     */
    static BufferedImage image(byte[] b) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(b));
    }

    /** Pixels whose red, green and blue are each within tol of those of rgb. */
    static int count(BufferedImage im, int rgb, int tol) {
        int n = 0;
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                int p = im.getRGB(x, y);
                // Channels are taken by shift and mask and alpha is ignored; for example p =
                // 0xFF1E0A00 against rgb 0x000000 with tol 60 gives differences 30, 10 and 0, so
                // the pixel counts.
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) <= tol
                    && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) <= tol
                    && Math.abs((p & 255) - (rgb & 255)) <= tol) {
                    n++;
                }
            }
        }
        return n;
    }

    static void assertShowsMolecule(BufferedImage im) {
        // A 300 by 300 image has 90000 pixels, so the background check below leaves fewer than
        // 10000 for bonds and labels.
        assertEquals(300, im.getWidth());
        assertEquals(300, im.getHeight());
        // The ink colours use a tolerance of 60 so pixels that are only near the exact shade still
        // count, while white is held to 10.
        assertTrue(count(im, 0x000000, 60) > 300, "bonds and carbon labels are drawn in black");
        assertTrue(count(im, 0xff0000, 60) > 50, "oxygens are red");
        assertTrue(count(im, 0x333399, 60) > 20, "the nitrogen is blue");
        assertTrue(count(im, 0xffffff, 10) > 80000, "the background is white");
    }

    @Test
    void pngShowsTheMolecule() throws IOException {
        assertShowsMolecule(image(alanine().toBinFormat("png:w300,h300")));
    }

    @Test
    void jpegAndBmpShowTheMolecule() throws IOException {
        Molecule m = alanine();
        // The same thresholds must hold for lossy JPEG output, which is why every colour check in
        // assertShowsMolecule counts with a tolerance.
        assertShowsMolecule(image(m.toBinFormat("jpeg:w300,h300")));
        assertShowsMolecule(image(m.toBinFormat("msbmp:w300,h300")));
    }

    @Test
    void chiralityOptionLabelsTheStereoCentre() throws IOException {
        // the (R) label stands on the annotation color, yellow
        assertEquals(0, count(image(alanine().toBinFormat("png:w300,h300")), 0xffff00, 0));
        assertTrue(count(image(alanine().toBinFormat("png:w300,h300,chiral_all")), 0xffff00, 0) > 50);
    }

    @Test
    void selectionInsideALaterSegmentStartsAfterTheTextBeforeIt() {
        Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 20);
        FontMetrics fm = g.getFontMetrics(f);
        // in "AB^{CD}", C starts the superscript segment and D is one character into it
        int[] atC = {4, 1, 0, 0, 0, 0, 0}, atD = {5, 1, 0, 0, 0, 0, 0};
        // Each array goes both to the constructor and as the last argument of drawLayout; element
        // 0 is the index in the markup, 4 for C and 5 for D, and element 5 holds a horizontal
        // position after the call.
        new TextGraphics("AB^{CD}", atC).drawLayout(0, 0, 0, g, null, 1.0, f, fm, f, fm, f, fm, atC);
        new TextGraphics("AB^{CD}", atD).drawLayout(0, 0, 0, g, null, 1.0, f, fm, f, fm, f, fm, atD);
        // The same font and metrics fill all three font slots, so the superscript has no size
        // change and D must lie exactly one C width right of C.
        assertEquals(atC[5] + fm.stringWidth("C"), atD[5]);
    }

    @Test
    void ppmShowsTheMolecule() {
        byte[] b = alanine().toBinFormat("ppm:w300,h300");
        String header = "P6\n300 300\n255\n";
        // The header is plain ASCII, so decoding the first bytes with the default charset
        // reproduces it.
        assertEquals(header, new String(b, 0, header.length()));
        // For 300 by 300 this is 15 header bytes plus 270000 pixel bytes, three per pixel with no
        // padding.
        assertEquals(header.length() + 3 * 300 * 300, b.length);
        BufferedImage im = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int i = 0, k = header.length(); i < 300 * 300; i++, k += 3) {
            // Pixels run row by row, so pixel i sits at column i % 300 and row i / 300; each byte
            // is masked with 255 because Java bytes are signed, turning -1 into 255.
            im.setRGB(i % 300, i / 300, (b[k] & 255) << 16 | (b[k + 1] & 255) << 8 | (b[k + 2] & 255));
        }
        assertShowsMolecule(im);
    }

    @Test
    void svgIsWellFormedWithTheBonds() throws Exception {
        byte[] b = alanine().toBinFormat("svg:w300,h300");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Stops the parser from fetching an external DTD when the output carries a DOCTYPE.
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(b));
        assertEquals("svg", doc.getDocumentElement().getNodeName());
        // five bonds, the double bond as two lines
        assertTrue(doc.getElementsByTagName("line").getLength() >= 6);
        assertTrue(doc.getElementsByTagName("text").getLength() >= 3);
    }

    @Test
    void spacefillSvgEmbedsTheShadedAtoms() {
        // the shaded balls go in as PNG images
        String svg = new String(ethanol3D().toBinFormat("svg:w200,h200,spacefill"));
        assertTrue(svg.contains("data:image/png;base64,"));
    }

    @Test
    void povHasASpherePerAtom() {
        String pov = alanine().toFormat("pov");
        assertTrue(pov.startsWith("camera {"));
        // Splitting yields one piece more than the matches as long as text follows the last one,
        // so subtracting one gives six, one sphere per alanine atom; the brace is escaped because
        // split takes a regular expression.
        assertEquals(6, pov.split("sphere \\{").length - 1);
    }

    @Test
    void ballAndStickDiffersFromSpacefill() throws IOException {
        Molecule m = ethanol3D();
        BufferedImage ball = image(m.toBinFormat("png:w200,h200,ballstick"));
        BufferedImage fill = image(m.toBinFormat("png:w200,h200,spacefill"));
        // Bulk reads of the whole 200 by 200 area with a scan width of 200, compared element by
        // element.
        int[] a = ball.getRGB(0, 0, 200, 200, null, 0, 200);
        int[] b = fill.getRGB(0, 0, 200, 200, null, 0, 200);
        assertFalse(Arrays.equals(a, b));
        // 3D molecules get a black background; the spheres cover more of it in spacefill
        assertTrue(count(fill, 0, 8) < count(ball, 0, 8));
        // The wide tolerance of 90 lets the shaded reds of the ball count.
        assertTrue(count(ball, 0xff0000, 90) > 20, "the oxygen ball is red");
    }

    @Test
    void unknownImageFormatIsAnError() {
        Molecule m = alanine();
        // Both an unknown format name and a five-digit colour option must raise
        // IllegalArgumentException instead of producing an image.
        assertThrows(IllegalArgumentException.class, () -> m.toBinFormat("gifx:w300,h300"));
        assertThrows(IllegalArgumentException.class, () -> m.toBinFormat("png:w300,#12345"));
    }

    @Test
    void setColorsOptionPaintsAtomSets() throws IOException {
        Molecule m = alanine();
        // Both tagged atoms are carbons, so without setcolors they stay black and no exact blue
        // appears.
        m.getAtom(0).setSetSeq(3);
        m.getAtom(2).setSetSeq(3);
        // set 3 is pure blue; without the option the atoms keep their element colors
        assertEquals(0, count(image(m.toBinFormat("png:w300,h300")), 0x0000ff, 0));
        assertTrue(count(image(m.toBinFormat("png:w300,h300,setcolors")), 0x0000ff, 0) > 50);
    }

    @Test
    void colorOptionEndsAtTheLastHexDigit() throws IOException {
        // "H_off" right after the color is the next option, not part of the color
        BufferedImage im = image(alanine().toBinFormat("png:w300,h300,#ffff00H_off"));
        // More than 50000 of the 90000 pixels in exact yellow shows the background took the
        // colour.
        assertTrue(count(im, 0xffff00, 0) > 50000);
    }

    @Test
    void documentArrowIsPainted() throws IOException {
        Molecule m = alanine();
        byte[] plain = m.toBinFormat("png:w300,h300");
        // The export is still called on the molecule, not on the document, yet the arrow is drawn,
        // so building the MDocument links the molecule to it.
        MDocument doc = new MDocument(m);
        MPolyline arrow = new MPolyline(new MPoint(-1, -1, 0), new MPoint(2, -1, 0));
        arrow.setArrowLength(MPolyline.HEAD, 0.5);
        arrow.setArrowWidth(MPolyline.HEAD, 0.3);
        doc.addObject(arrow);
        BufferedImage withArrow = image(m.toBinFormat("png:w300,h300"));
        // At least 100 extra dark pixels beyond the plain image must come from the arrow line and
        // its head.
        assertTrue(count(withArrow, 0, 60) > count(image(plain), 0, 60) + 100);
    }

    /** Dark runs down the middle column, and dark pixels left of it. */
    static int[] arrowAt(String arrowType) throws IOException {
        // One carbon on each side, at x -4 and x 4, so the arrow falls between them around column
        // 200 of the 400-pixel-wide image.
        Molecule rxn = MrvExportTest.read("<MDocument><MChemicalStruct><reaction arrowType=\"" + arrowType
            + "\"><reactantList><molecule><atomArray atomID=\"a1\" elementType=\"C\" x2=\"-4\" y2=\"0\"/>"
            + "</molecule></reactantList><productList><molecule><atomArray atomID=\"a1\" elementType=\"C\""
            + " x2=\"4\" y2=\"0\"/></molecule></productList></reaction></MChemicalStruct></MDocument>", "mrv");
        BufferedImage im = image(rxn.toBinFormat("png:w400,h200"));
        // left counts dark pixels in columns 0 to 199, where a head at the arrow's start would add
        // ink.
        int runs = 0, left = count(im.getSubimage(0, 0, 200, 200), 0, 60);
        for (int y = 1; y < 200; y++) {
            // Each 1 by 1 sub-image counts 0 or 1, so this fires on a light-to-dark step going
            // down; a column dark at rows 99 to 100 and at row 110 gives two runs.
            if (count(im.getSubimage(200, y, 1, 1), 0, 60) > count(im.getSubimage(200, y - 1, 1, 1), 0, 60)) {
                runs++;
            }
        }
        return new int[] {runs, left};
    }

    @Test
    void reactionArrowIsDrawnByItsType() throws IOException {
        int[] plain = arrowAt("DEFAULT"), resonance = arrowAt("RESONANCE");
        int[] retro = arrowAt("RETROSYNTHETIC"), equilibrium = arrowAt("EQUILIBRIUM");
        assertEquals(1, plain[0]);
        assertEquals(1, resonance[0]);
        assertEquals(2, retro[0], "the retrosynthetic arrow has two lines");
        assertEquals(2, equilibrium[0], "the equilibrium arrow has two lines");
        // The reactant drawing is the same in all four images, so left-half differences come from
        // the arrows alone.
        assertTrue(resonance[1] > plain[1] + 20, "the resonance arrow has a head at its start");
        assertTrue(equilibrium[1] > retro[1] + 10, "the lower equilibrium line has a half head at its start");
    }

    @Test
    void detachedDataLabelIsInsideTheImage() throws IOException {
        Molecule m = MrvExportTest.read("ethane\n  hand    2D\n\n"
            + "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\nM  STY  1   1 DAT\nM  SAL   1  1   1\nM  SDT   1 note\n"
            + "M  SDD   1     0.0000   -3.0000    DA    ALL  1       0\nM  SED   1 hello\nM  END\n",
            "mol");
        BufferedImage im = image(m.toBinFormat("png:w200,h200"));
        // "hello", three bond lengths below the bond
        assertTrue(count(im.getSubimage(0, 150, 200, 50), 0x000000, 60) > 20);
    }
}
