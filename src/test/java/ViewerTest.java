/*
 * Starts the viewer applets through AppletHost with grid, table, script or file parameters and
 * checks them through their public methods, which are reached by reflection. It also reads the
 * applet's private viewPanel field and drives the dialogs found in the window tree. Molecule files
 * are written as SDF into a per-test temporary directory. Since cells load on other threads, each
 * check polls through waitFor, and the class-wide timeout runs each test on its own thread, capped
 * at 60 seconds. The applet field set by each test is torn down by close, which also disposes
 * every window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.AppletHost;
import beldetia.marvin.common.awt.MolButton;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The JavaScript interface of the two viewer applets, started the way a page starts them
 * (through the applet host, under Xvfb): a grid of three cells with a label and a check box each.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ViewerTest {

    /**
     * The applet of the running test; one test never sets it, and close then skips stop and
     * destroy.
     */
    private Applet applet;

    /**
     * Fills a fixed parameter list of one row by three columns; cell i goes into slot 6 + i as
     * "cell" + i, so at most three cells fit and unused slots stay empty strings.
     */
    private void view(String cls, String... cells) throws Exception {
        String[] p = new String[] {"selectable=true", "height=300", "rows=1", "cols=3",
            "layout=:3:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:0:C:2:0:1:1:c:n:0:0",
            "param=:M:180:200:L:12b:C:10:-", "", "", ""};
        for (int i = 0; i < cells.length; i++) {
            p[6 + i] = "cell" + i + "=" + cells[i];
        }
        applet = AppletHost.start(cls, p);
    }

    @AfterEach
    void close() throws InterruptedException {
        // bounded, so that a hung event thread fails the next test instead of blocking the run
        Thread t = new Thread(() -> {
            if (applet != null) {
                applet.stop();
                applet.destroy();
            }
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        // A daemon thread does not keep the JVM alive if teardown hangs; after 20 seconds the join
        // gives up and the test run goes on.
        t.setDaemon(true);
        t.start();
        t.join(20000);
    }

    /** Calls a public method of the applet, as the page's script does. */
    private Object js(String name, Object... args) {
        // Checked exceptions are wrapped in RuntimeException, so js can be called inside
        // BooleanSupplier lambdas. The first method with that name and argument count is used; an
        // unknown name raises IllegalArgumentException.
        try {
            for (java.lang.reflect.Method m : applet.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return m.invoke(applet, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // At most 100 polls, 100 ms apart, then one asserted check, so a condition still false
        // after about ten seconds fails the test.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cond.getAsBoolean());
    }

    @ParameterizedTest
    @ValueSource(strings = {"MView", "JMView"})
    void javaScriptCallsReachTheCells(String cls) throws Exception {
        view(cls, "|CCO|Ethanol|off|on|1||", "|c1ccccc1|Benzene|off|on|0||", "|");
        // Cells load on their own; benzene's six atoms in cell 1 show it has loaded before the
        // other checks run.
        waitFor(() -> Integer.valueOf(6).equals(js("getAtomCount", 1)));
        assertEquals(3, js("getCellCount"));
        assertEquals("CCO", js("getM", 0, "smiles"));
        assertEquals("C6H6", js("getMolFormula", 1));
        // 2 × 12.011 + 6 × 1.008 + 15.999 = 46.069 for C2H6O.
        assertEquals(46.07, (Double) js("getMolMass", 0), 0.01);

        // setM and addMol go through the queue thread; addMol fills the free cell
        js("setM", 1, "c1ccncc1");
        // The third cell was given as "|" with no molecule, so the added isopropanol (C3H8O) lands
        // in cell 2, and cell 1 becomes pyridine (C5H5N).
        js("addMol", "CC(C)O");
        waitFor(() -> "C5H5N".equals(js("getMolFormula", 1)) && "C3H8O".equals(js("getMolFormula", 2)));
        assertEquals("CCO", js("getM", 0, "smiles"));

        assertEquals("Benzene", js("getL", 1));
        js("setL", 1, "Pyridine");
        assertEquals("Pyridine", js("getL", 1));
        // The field after "on" is 1 for ethanol and 0 for benzene, which getC reports as true and
        // false.
        assertEquals(true, js("getC", 0));
        assertEquals(false, js("getC", 1));
        js("setC", 1, true);
        assertEquals(true, js("getC", 1));

        // The arguments are cell, atom index and flag; only atom 2 of cell 1 becomes selected,
        // which the next two checks confirm in both directions.
        js("selectAtom", 1, 2, true);
        assertEquals(true, js("isSelected", 1, 2));
        assertEquals(false, js("isSelected", 1, 0));
        assertEquals(false, js("isSelected", 0, 2));

        js("setMProperty", 0, "name", "ethanol");
        assertEquals("ethanol", js("getMProperty", 0, "name"));

        // atom 1 of cell 0 goes to atom set 1, which gets a colour
        js("setAtomSetColor", 1, 0xff0000);
        assertEquals(true, js("setAtomSetSeq", 0, 1, 1));
        // Ethanol's three atoms give sequence values 0, 1, 0, with only atom 1 in set 1.
        assertTrue(((String) js("getM", 0, "mrv")).contains("mrvSetSeq=\"0 1 0\""));

        // "0" starts animating cell 0 and "off" stops it; both take effect later, so isAnimated is
        // polled.
        js("animate", "0");
        waitFor(() -> isAnimated(0));
        js("animate", "off");
        waitFor(() -> !isAnimated(0));
    }

    private Component viewPanel() throws Exception {
        // getDeclaredField looks only in the applet's own class; setAccessible allows reading the
        // private field.
        java.lang.reflect.Field f = applet.getClass().getDeclaredField("viewPanel");
        f.setAccessible(true);
        return (Component) f.get(applet);
    }

    private boolean isAnimated(int cell) {
        try {
            Object panel = viewPanel();
            // Called by reflection, since the AWT and Swing panels are used through different
            // types.
            return (Boolean) panel.getClass().getMethod("isAnimated", int.class).invoke(panel, cell);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void arrowKeyMovesTheSelectedCell() throws Exception {
        view("JMView", "|CCO|Ethanol|off|on|0||", "|c1ccccc1|Benzene|off|on|0||", "|CC|Ethane|off|on|0||");
        // Ethane in cell 2 having its two atoms is taken as the sign that loading has finished.
        waitFor(() -> Integer.valueOf(2).equals(js("getAtomCount", 2)));
        js("setSelectedIndex", 0);
        Component panel = viewPanel();
        // The key event is handled on the event thread and invokeAndWait returns only afterwards,
        // so the selection read next has already moved right, from cell 0 to cell 1.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED)));
        assertEquals(1, js("getSelectedIndex"));
    }

    @Test
    void tableViewReloadsRecordsWithTwoMoleculeColumns() throws Exception {
        // one row per record; the second molecule column shows the (missing) "other" property
        applet = AppletHost.start("JMView", new String[] {"width=500", "height=300",
            "viewHandler=TableView:M,M:other", "mol=CCO\nc1ccccc1\n"});
        // Two records times two molecule columns make four cells, in row order: 0 is ethanol, 1 is
        // its "other" column, 2 is benzene, 3 is benzene's "other".
        waitFor(() -> Integer.valueOf(4).equals(js("getCellCount")));
        assertEquals("c1ccccc1", js("getM", 2, "smiles"));
        js("setMol", "CC(C)O\nC1CCCCC1\n");
        // After setMol replaces the records, cell 2 holds row 1's molecule, cyclohexane, and cell
        // 0 holds isopropanol.
        waitFor(() -> "C1CCCCC1".equals(js("getM", 2, "smiles")));
        assertEquals("CC(C)O", js("getM", 0, "smiles"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"MView", "JMView"})
    void missingCellFileShowsAnError(String cls) throws Exception {
        view(cls, "|no-such-file.mol|Missing|off|on|0||", "|CCO|Ethanol|off|on|0||");
        // Waiting for the good cell first lets the check on the missing cell run after loading has
        // ended; the applet must still sit in its parent afterwards.
        waitFor(() -> Integer.valueOf(3).equals(js("getAtomCount", 1)));
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && text(w).contains("not found")) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(0, js("getAtomCount", 0));
        assertFalse(applet.getParent() == null);
    }

    @ParameterizedTest
    @ValueSource(strings = {"MView", "JMView"})
    void badMoleculeShowsAnErrorAndTheViewerStillLoads(String cls) throws Exception {
        Throwable[] uncaught = new Throwable[1];
        // A default handler catches exceptions thrown on other threads, such as the event thread.
        // It is cleared again before the assertion, which requires that none occurred.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught[0] = e);
        // The SMILES has unclosed branches and a ring bond that never closes, so it cannot be
        // parsed.
        applet = AppletHost.start(cls, new String[] {"mol=C1CC((("});
        Window[] error = new Window[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && text(w).contains("cannot be loaded")) {
                    error[0] = w;
                }
            }
            return error[0] != null;
        });
        // closed as a user closes it, which lets a later error window show
        SwingUtilities.invokeLater(() -> error[0].dispatchEvent(
                new WindowEvent(error[0], WindowEvent.WINDOW_CLOSING)));
        js("setM", 0, "CCO");
        waitFor(() -> Integer.valueOf(3).equals(js("getAtomCount", 0)));
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(null, uncaught[0]);
    }

    @Test
    void errorFrameSentInitThenShowHasOneCloseButtonThatCloses() throws Exception {
        // The frame is built and driven on its own through callback names, with no applet started:
        // init, then the message, then show.
        beldetia.marvin.common.awt.modules.ExceptionFrame frame = new beldetia.marvin.common.awt.modules.ExceptionFrame();
        frame.callback("init", null);
        frame.callback("setMessage", "Failed.");
        frame.callback("show", null);
        java.util.List<MolButton> buttons = findAll(frame, MolButton.class);
        // The click uses the old AWT Event API, delivered through mouseDown on the event thread at
        // the first button.
        SwingUtilities.invokeAndWait(() -> frame.mouseDown(new java.awt.Event(buttons.get(0), java.awt.Event.MOUSE_DOWN, null), 0, 0));
        assertEquals(1, buttons.size());
        assertFalse(frame.isShowing());
    }

    /**
     * JUnit injects a fresh directory for each test; sdf writes its files there.
     */
    @TempDir
    Path dir;

    /** A 3D C-C-O molfile; z moves the oxygen, so frames of a movie differ. */
    private static String mol(double z) {
        // Each atom line has three %10.4f coordinates and the element left-aligned in three
        // columns. The counts line gives 3 atoms and 2 bonds, 1-2 and 2-3. For example, mol(0.8)
        // places the oxygen at (2.0, 1.4, 0.8).
        String atom = "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0%n";
        return String.format("ethanol%n  test%n%n  3  2  0  0  0  0  0  0  0  0999 V2000%n"
                + atom + atom + atom + "  1  2  1  0  0  0  0%n  2  3  1  0  0  0  0%nM  END%n",
                0.0, 0.0, 0.0, "C", 1.5, 0.0, 0.3, "C", 2.0, 1.4, z, "O");
    }

    /** Writes the molecules as one SDF file and gives its path. */
    private String sdf(String name, double... zs) throws Exception {
        // Each molfile is followed by a $$$$ line, the SDF record separator; three z values give a
        // file of three records.
        StringBuilder b = new StringBuilder();
        for (double z : zs) {
            b.append(mol(z)).append("$$$$\n");
        }
        return Files.writeString(dir.resolve(name), b).toString();
    }

    private ViewPanel swingPanel() throws Exception {
        return (ViewPanel) viewPanel();
    }

    private static BufferedImage paint(JComponent c) throws Exception {
        // The image takes the component's current size, so the component must already be laid out;
        // BufferedImage rejects a zero width or height.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> c.paint(img.getGraphics()));
        return img;
    }

    private static int[] pixels(BufferedImage img) {
        // Row-major int pixels, with the scan size equal to the width.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test
    void gridShowsCellsWithLabels() throws Exception {
        // Two rows by two columns gives four cells although only three are filled; the labels are
        // shown as MolButton text.
        applet = AppletHost.start("MView", new String[] {"rows=2", "cols=2",
            "layout=:2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:0", "param=:M:150:150:L:12b",
            "cell0=|CCO|Ethanol", "cell1=|c1ccccc1|Benzene", "cell2=|CC|Ethane"});
        waitFor(() -> Integer.valueOf(2).equals(js("getAtomCount", 2)));
        assertEquals(4, js("getCellCount"));
        assertTrue(findAll(applet, MolButton.class).stream().anyMatch(b -> "Benzene".equals(b.getText())));
    }

    @ParameterizedTest
    @ValueSource(strings = {"MView", "JMView"})
    void headerWithLabelAndImageLoads(String cls) throws Exception {
        // the header cells hold a label before an image; the body cells hold no image
        applet = AppletHost.start(cls, new String[] {"rows=2", "cols=2",
            "layoutH=:1:2:L:0:0:1:1:c:n:0:0:I:0:1:1:1:c:n:0:0", "paramH=:L:12b:I",
            "layout=:1:1:M:0:0:1:1:c:b:1:1", "param=:M:150:150", "cell2=|CCO", "cell3=|CC"});
        // With the header row, parameters cell2 and cell3 are read back through js indices 0 and
        // 1.
        waitFor(() -> Integer.valueOf(2).equals(js("getAtomCount", 1)));
        assertEquals(3, js("getAtomCount", 0));
    }

    @Test
    void visibleCountsAloneSizeTheGrid() throws Exception {
        // Without rows and cols, the 2 × 2 visible counts alone give four cells, with cell 3
        // filled.
        applet = AppletHost.start("MView", new String[] {"visibleRows=2", "visibleCols=2",
            "cell0=|CCO", "cell3=|CC"});
        waitFor(() -> Integer.valueOf(2).equals(js("getAtomCount", 3)));
        assertEquals(4, js("getCellCount"));
    }

    @Test
    void sdfFileIsShownAsTableRows() throws Exception {
        applet = AppletHost.start("JMView", new String[] {"viewHandler=TableView:M",
            "mol=" + sdf("three.sdf", 0, 0.5, 1)});
        waitFor(() -> Integer.valueOf(3).equals(js("getCellCount")));
        JTable table = find(applet, JTable.class);
        assertEquals(3, table.getRowCount());
        // The column holds molecule arrays, not single molecules.
        assertEquals(Molecule[].class, table.getColumnClass(0));
    }

    @Test
    void renderingModesPaintDifferently() throws Exception {
        applet = AppletHost.start("JMView", new String[] {"mol=" + sdf("one.sdf", 0.8)});
        waitFor(() -> Integer.valueOf(3).equals(js("getAtomCount", 0)));
        ViewPanel panel = swingPanel();
        // Painting the canvas once gives it its document before the mode checks.
        paint(panel.getCanvas(0)); // the canvas takes its document when painted
        js("setSelectedIndex", 0); // a selected 3D cell puts the panel in 3D, as a click does
        assertEquals(3, panel.getCleanDim());
        int[][] images = new int[3][];
        String[] modes = {"wireframe", "ballstick", "spacefill"};
        for (int i = 0; i < modes.length; i++) {
            String mode = modes[i];
            SwingUtilities.invokeAndWait(() -> panel.setRendering(mode));
            assertEquals(mode, panel.getRendering());
            images[i] = pixels(paint(panel.getCanvas(0)));
        }
        // Each mode's pixels must differ from the one before it, so every change of rendering has
        // to reach the painted image.
        assertFalse(Arrays.equals(images[0], images[1]));
        assertFalse(Arrays.equals(images[1], images[2]));
    }

    @Test
    void multiFrameFileIsAnimated() throws Exception {
        applet = AppletHost.start("JMView", new String[] {"cell0=|" + sdf("frames.sdf", 0, 0.5, 1, 1.5)});
        // Four SDF records with different oxygen z values become four animation frames; the frame
        // index must then change on its own.
        waitFor(() -> isAnimated(0));
        ViewPanel panel = swingPanel();
        assertEquals(4, panel.getAnimLength(0));
        int first = panel.getCanvas(0).getAnimIndex();
        waitFor(() -> panel.getCanvas(0).getAnimIndex() != first);
    }

    @Test
    void scriptTurnsOnSpacefill() throws Exception {
        // the script parameter holds the commands themselves; a path with '/' or '.' is quoted.
        // The AWT canvas paints with its painter's rendering, which the script sets.
        String mol = new File(sdf("one.sdf", 0.8)).toURI().toString();
        // The script holds commands separated by newlines; the file URI is quoted because it
        // contains '/' and '.'.
        applet = AppletHost.start("MView", new String[] {"script=load \"" + mol + "\"\nspacefill\n"});
        waitFor(() -> Integer.valueOf(3).equals(js("getAtomCount", 0)));
        beldetia.marvin.view.awt.ViewPanel panel = (beldetia.marvin.view.awt.ViewPanel) viewPanel();
        waitFor(() -> "spacefill".equals(panel.getPainter(0).getCommon().getRenderingMode()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"PNG", "MSBMP"})
    void imageIsSaved(String format) throws Exception {
        applet = AppletHost.start("JMView", new String[] {"mol=" + sdf("one.sdf", 0.8)});
        waitFor(() -> Integer.valueOf(3).equals(js("getAtomCount", 0)));
        ViewPanel panel = swingPanel();
        File out = dir.resolve("out." + format.toLowerCase()).toFile();
        // The action command is "saveimg" plus the format, as the menu sends it; the event is
        // queued so that the modal dialogs it opens do not block.
        SwingUtilities.invokeLater(() -> panel.actionPerformed(
                new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "saveimg" + format)));
        // the menu's path: the options dialog (OK), then the file chooser
        waitFor(() -> clickIn(dialog(), "OK"));
        waitFor(() -> {
            // The chooser is shown inside a JDialog, so it is looked for in the showing dialog.
            JFileChooser ch = dialog() == null ? null : find(dialog(), JFileChooser.class);
            if (ch != null) {
                SwingUtilities.invokeLater(() -> {
                    ch.setSelectedFile(out);
                    ch.approveSelection();
                });
            }
            return ch != null;
        });
        waitFor(() -> out.length() > 0);
        // The file may already be non-empty while still being written, so reading is retried until
        // ImageIO decodes it.
        BufferedImage img = waitForImage(out);
        int[] px = pixels(img);
        // More than one distinct pixel value means something was drawn on the background.
        assertTrue(Arrays.stream(px).distinct().count() > 1);
    }

    @ParameterizedTest
    @ValueSource(strings = {"MView", "JMView"})
    void cellOpensInTheSketcherWindow(String cls) throws Exception {
        applet = AppletHost.start(cls, new String[] {"editable=1", "mol=CCO"});
        waitFor(() -> Integer.valueOf(3).equals(js("getAtomCount", 0)));
        Object panel = viewPanel();
        // Edit > Structure: the AWT cell menu item, the Swing panel's "msketch" command
        if (panel instanceof ViewPanel) {
            js("setSelectedIndex", 0);
            SwingUtilities.invokeLater(() -> ((ViewPanel) panel).actionPerformed(
                    new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "msketch")));
        } else {
            beldetia.marvin.view.awt.ViewPanel awt = (beldetia.marvin.view.awt.ViewPanel) panel;
            SwingUtilities.invokeLater(() -> awt.menuAction(awt.getDocument(0), new MenuItem("Structure"), 0));
        }
        Window[] sketcher = new Window[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The sketcher window is known by ethanol's formula, C2H6O, in its editor.
                if (w.isShowing() && "C2H6O".equals(sketchedFormula(w))) {
                    sketcher[0] = w;
                    return true;
                }
            }
            return false;
        });
        // Disposed on the event thread; the wait confirms it is no longer showing.
        SwingUtilities.invokeLater(sketcher[0]::dispose);
        waitFor(() -> !sketcher[0].isShowing());
    }

    /** The formula of the molecule in the sketcher's editor within the window, or null. */
    private static String sketchedFormula(Window w) {
        // The first Swing or AWT SketchPanel in tree order supplies the formula.
        for (Component c : findAll(w, Component.class)) {
            if (c instanceof beldetia.marvin.sketch.swing.SketchPanel) {
                return ((beldetia.marvin.sketch.swing.SketchPanel) c).getEditor().getMol().getFormula();
            }
            if (c instanceof beldetia.marvin.sketch.awt.SketchPanel) {
                return ((beldetia.marvin.sketch.awt.SketchPanel) c).getEditor().getMol().getFormula();
            }
        }
        return null;
    }

    private static BufferedImage waitForImage(File f) throws InterruptedException {
        BufferedImage[] img = new BufferedImage[1];
        waitFor(() -> {
            try {
                // ImageIO.read gives null when no reader recognizes the data, and a read error
                // counts as not ready, so a half-written file keeps the loop polling.
                return (img[0] = ImageIO.read(f)) != null;
            } catch (Exception e) {
                return false;
            }
        });
        return img[0];
    }

    private static JDialog dialog() {
        // The first showing JDialog in getWindows order, or null when none is showing.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private static boolean clickIn(Container c, String label) {
        if (c == null) {
            return false;
        }
        for (AbstractButton b : findAll(c, AbstractButton.class)) {
            if (label.equals(b.getText())) {
                // The click is queued, not run here, since it may open a modal chooser.
                SwingUtilities.invokeLater(b::doClick);
                return true;
            }
        }
        return false;
    }

    private static <T> T find(Component c, Class<T> type) {
        java.util.List<T> all = findAll(c, type);
        // findAll walks the whole tree first; the first element is the outermost match in
        // pre-order.
        return all.isEmpty() ? null : all.get(0);
    }

    private static <T> java.util.List<T> findAll(Component c, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        // The component itself is included before its children, depth-first.
        if (type.isInstance(c)) {
            out.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                out.addAll(findAll(k, type));
            }
        }
        return out;
    }

    private static String text(Component c) {
        StringBuilder b = new StringBuilder();
        // Label and text-component texts from the whole tree are joined with no separator, so
        // contains can also match across two pieces.
        if (c instanceof JLabel) {
            b.append(((JLabel) c).getText());
        } else if (c instanceof JTextComponent) {
            b.append(((JTextComponent) c).getText());
        } else if (c instanceof TextComponent) {
            b.append(((TextComponent) c).getText());
        } else if (c instanceof Label) {
            b.append(((Label) c).getText());
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                b.append(text(k));
            }
        }
        return b.toString();
    }
}
